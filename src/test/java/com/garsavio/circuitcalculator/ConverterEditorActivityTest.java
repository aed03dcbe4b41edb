package com.garsavio.circuitcalculator;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import converter.SwitchSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConverterEditorActivityTest {
    /** The rows show the given switch (units follow the number); an unset optional value stays empty. */
    @Test
    public void showsGivenSwitch() throws Exception {
        SwitchSpec sw = new SwitchSpec("X1", "c=1", 4.5, 40, 150e3, 150e3, 0.1, 3, 45, -5, 1e-7, 2e-7,
                1.23, 0, 0, 0, 1.3, 0, 0, 0, 0, 0, 0, 0.9, 0.5, 40);
        Intent intent = new Intent().putExtra("name", "X1").putExtra("path", "buck_zeta_sw.txt").putExtra("converter", sw);
        ConverterEditorActivity editor = Robolectric.buildActivity(ConverterEditorActivity.class, intent).setup().get();
        assertEquals("150", text(editor, R.string.ICminF).split("\u00A0")[0]);
        assertEquals("40", text(editor, R.string.ICmaxVin).split("\u00A0")[0]);
        assertEquals("", text(editor, R.string.ICIb));
        assertEquals(View.VISIBLE, ((View) editor.findViewById(R.string.ICswVe).getParent()).getVisibility());
    }

    /** "300" typed with the kHz units that the frequency rows preselect is saved as 300 kHz; a value
     *  that carries its own prefix ("100 ns" in the ns row) is not scaled again. */
    @Test
    public void savesPlainNumbersInTheSelectedUnit() throws Exception {
        Intent intent = new Intent().putExtra("name", "X2").putExtra("path", "buck_sw.txt");
        ConverterEditorActivity editor = Robolectric.buildActivity(ConverterEditorActivity.class, intent).setup().get();
        ((TextView) editor.findViewById(R.string.ICminF)).setText("300");
        ((TextView) editor.findViewById(R.string.ICmaxF)).setText("300");
        ((TextView) editor.findViewById(R.string.ICVfb)).setText("0.8");
        editor.findViewById(R.drawable.ico_save).performClick();
        SwitchSpec saved = SwitchSpec.load("buck_sw.txt", "X2");
        assertEquals(300e3, saved.minFosc, 1e-6);
        assertEquals(100e-9, saved.onTime, 1e-15);
    }

    private static String text(ConverterEditorActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }
}
