package com.garsavio.tools;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;

import drawing.CompositeShape;
import drawing.Shape;
import drawing.TextLabel;
import model.UnitFormatter;
import widgets.SchematicView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The compound RLC calculator, opened through ToolsActivity with its CalcType. */
@RunWith(RobolectricTestRunner.class)
public class CompoundRlcTest {
    /** Taps the part on the schematic, types the value in its editor and presses OK. */
    private static void edit(SchematicFragment2 f, String label, String text) {
        f.onEntry(0, part(f, label));
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(1)).setText(text);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The part's shape on the schematic. */
    private static CompositeShape part(SchematicFragment2 f, String label) {
        SchematicView view = ReflectionHelpers.getField(f, "schematicView");
        ArrayList<ArrayList<Shape>> layers = ReflectionHelpers.getField(view, "rgbLayers");
        for (Shape s : layers.get(0))
            if (s instanceof CompositeShape && label.equals(((CompositeShape) s).getLabel2())) return (CompositeShape) s;
        return null;
    }

    /** The value that the schematic shows at the part. */
    private static String shown(SchematicFragment2 f, String label) {
        return ((TextLabel[]) ReflectionHelpers.getField(part(f, label), "properties"))[0].getText();
    }

    private static SchematicFragment2 open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolsActivity.class).putExtra("calc", CalcType.CompoundRLC.name());
        Activity activity = Robolectric.buildActivity(ToolsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (SchematicFragment2) activity.getFragmentManager().findFragmentById(12345);
    }

    /** RP2 edited twice before any other part: RP = 1k || 600 = 375 Ohm. */
    @Test
    public void secondEditOfRp2RecomputesRp() {
        SchematicFragment2 f = open();
        edit(f, "RP2", "1.5k");
        edit(f, "RP2", "600Ω");
        assertEquals(UnitFormatter.formatResistanceNoUnit(600.0), shown(f, "RP2"));
        assertEquals(UnitFormatter.formatResistanceNoUnit(375.0), shown(f, "RP"));
    }

    /** RS edited twice before any part: the second total is split equally too, 3k = 1.5k + 1.5k. */
    @Test
    public void secondEditOfRsSplitsItAgain() {
        SchematicFragment2 f = open();
        edit(f, "RS", "2k");
        edit(f, "RS", "3k");
        assertEquals(UnitFormatter.formatResistanceNoUnit(1500.0), shown(f, "RS1"));
        assertEquals(UnitFormatter.formatResistanceNoUnit(1500.0), shown(f, "RS2"));
    }

    /** LS1 set to 3 µH: its editor reads the shown value back and offers the E24 neighbours 2.7 µH, 3 µH and 3.3 µH. */
    @Test
    public void editorOffersStandardValuesNearTheShownOne() {
        SchematicFragment2 f = open();
        edit(f, "LS1", "3u");
        f.onEntry(0, part(f, "LS1"));
        ShadowLooper.idleMainLooper();
        TableRow row = (TableRow) ShadowDialog.getLatestDialog().findViewById(R.string.BtnPropCancelId).getParent();
        double[] offered = {2.7e-6, 3e-6, 3.3e-6};
        for (int i = 0; i < offered.length; i++)
            assertEquals(UnitFormatter.formatHenry(offered[i]), ((TextView) row.getChildAt(2 + i)).getText().toString());
    }
}
