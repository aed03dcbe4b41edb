/*
 * Opens the LED resistor calculator as ToolsActivity's fragment and feeds it a tap on the
 * schematic's V shape. It types 1 into the editor dialog that opens, presses OK and reads the
 * message of the dialog shown next.
 */
package com.garsavio.tools;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;

import drawing.CompositeShape;
import drawing.Shape;
import model.UnitFormatter;
import widgets.SchematicView;

/** The LED resistor calculator, opened through ToolsActivity as CalcTypeTest opens it. */
@RunWith(RobolectricTestRunner.class)
public class LedResistorFragmentTest {
    /** A 1 V supply below the 1.5 V LED is refused with SchExMustGreaterThan1 and the LED drop. */
    @Test
    @SuppressWarnings("unchecked")
    public void supplyBelowLedShowsError() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolsActivity.class).putExtra("calc", CalcType.LedResistor.name());
        Activity activity = Robolectric.buildActivity(ToolsActivity.class, intent).setup().get();
        // Idling runs the main-thread work still pending from setup before fragment 12345 is
        // looked up.
        ShadowLooper.idleMainLooper();
        LedResistorFragment f = (LedResistorFragment) activity.getFragmentManager().findFragmentById(12345);

        // Tap V: the schematic hands the fragment its V shape.
        Field schematic = LedResistorFragment.class.getDeclaredField("schematic");
        // The schematic view and its rgbLayers are private, so reflection reads the fragment's
        // view and then its shape layers.
        schematic.setAccessible(true);
        Field layers = SchematicView.class.getDeclaredField("rgbLayers");
        layers.setAccessible(true);
        // Every layer is scanned, and each CompositeShape labelled V is handed to onEntry as a tap
        // on it would be.
        for (ArrayList<Shape> layer : (ArrayList<ArrayList<Shape>>) layers.get(schematic.get(f)))
            for (Shape s : layer)
                if (s instanceof CompositeShape && "V".equals(((CompositeShape) s).getLabel())) f.onEntry(0, s);

        // onEntry opened the editor dialog. Its input has id 1, and the positive button applies
        // the typed value.
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(1)).setText("1");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work posted by the OK click run before the newest dialog is fetched.
        ShadowLooper.idleMainLooper();

        // The latest dialog is now the error rather than the editor. The first child of its
        // content frame holds the message text.
        FrameLayout content = (FrameLayout) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatVolt(1.5)),
                     ((TextView) content.getChildAt(0)).getText().toString());
    }
}
