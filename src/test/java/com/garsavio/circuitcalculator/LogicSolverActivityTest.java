package com.garsavio.circuitcalculator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import drawing.TextLabel;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LogicSolverActivityTest {
    /** Cells 1 and 2 of the 2-input map set to 1 (XOR) give two AND terms joined by OR. */
    @Test
    public void xorMapBecomesSumOfProducts() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LogicSolverActivity logic = Robolectric.buildActivity(LogicSolverActivity.class).setup().get();
        Field field = LogicSolverActivity.class.getDeclaredField("schematicItems");
        field.setAccessible(true);
        ArrayList<?> items = (ArrayList<?>) field.get(logic);
        // The four value cells are the last items, in cell order; a tap cycles 0 -> 1.
        logic.onEntry(0, (TextLabel) items.get(items.size() - 3));
        logic.onEntry(0, (TextLabel) items.get(items.size() - 2));
        logic.findViewById(R.drawable.ico_logic_circuit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean found = false;
        for (Object item : items) {
            found |= item instanceof TextLabel && ((TextLabel) item).getText().endsWith("= (A & !B) | (!A & B);");
        }
        assertTrue(found);
    }
}
