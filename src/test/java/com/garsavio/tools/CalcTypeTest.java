package com.garsavio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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
import java.util.HashSet;
import java.util.Set;

import drawing.Dimension;
import drawing.Shape;
import drawing.TextLabel;
import model.UnitFormatter;
import widgets.SchematicView;

/** One calculator of each group, opened through ToolsActivity with extra "calc" (CalcType.createFragment()). */
@RunWith(RobolectricTestRunner.class)
public class CalcTypeTest {
    private static BaseToolFragment open(CalcType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolsActivity.class).putExtra("calc", type.name());
        Activity activity = Robolectric.buildActivity(ToolsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (BaseToolFragment) activity.getFragmentManager().findFragmentById(12345);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Types into a field the way the user does: the fragments react only to the focused field. */
    private static void type(BaseToolFragment fragment, String name, String text) throws Exception {
        EditText input = (EditText) field(fragment, name);
        input.requestFocus();
        input.setText(text);
    }

    private static String text(BaseToolFragment fragment, String name) throws Exception {
        return ((TextView) field(fragment, name)).getText().toString();
    }

    /** The text that the schematic shows under a label. */
    @SuppressWarnings("unchecked")
    private static String label(BaseToolFragment fragment, String key) throws Exception {
        View v = fragment.getView();
        while (!(v instanceof SchematicView)) v = ((ViewGroup) v).getChildAt(0);
        Field f = SchematicView.class.getDeclaredField("rgbLayers");
        f.setAccessible(true);
        for (ArrayList<Shape> layer : (ArrayList<ArrayList<Shape>>) f.get(v))
            for (Shape s : layer) {
                if (s instanceof TextLabel && key.equals(((TextLabel) s).key)) return ((TextLabel) s).getText();
                if (s instanceof Dimension && key.equals(((Dimension) s).label)) return ((Dimension) s).getText();
            }
        return null;
    }

    /** 12 bits: SNR = 12 * 6.02 + 1.76 = 74.0 dB. */
    @Test
    public void adcBitsGiveSnr() throws Exception {
        BaseToolFragment f = open(CalcType.ADC);
        type(f, "bitsField", "12");
        assertEquals(74.0, UnitFormatter.parseValue(text(f, "snrField")), 0.05);
    }

    /** 1600 kHz at 50 %: T = 625 ns, on = off = 312.5 ns. */
    @Test
    public void dutyGivesOnTime() throws Exception {
        BaseToolFragment f = open(CalcType.DutyToTime);
        type(f, "dutyInput", "50");
        assertEquals(312.5, UnitFormatter.parseValue(text(f, "onTimeInput")), 1e-9);
        assertEquals(312.5, UnitFormatter.parseValue(text(f, "offTimeInput")), 1e-9);
    }

    /** 200 Ohm through an eighth wave of 100 Ohm line: (200 + j100) / (1 + j2) = 80 - j60 Ohm. */
    @Test
    public void lineTransformsLoad() throws Exception {
        BaseToolFragment f = open(CalcType.DipoleTransformation);
        type(f, "sourceReal", "200");
        type(f, "sourceImag", "0");
        type(f, "lineImpedance", "100");
        type(f, "ratio", "0.125");
        assertEquals(80, UnitFormatter.parseValue(text(f, "loadReal")), 1e-6);
        assertEquals(-60, UnitFormatter.parseValue(text(f, "loadImag")), 1e-6);
    }

    /** Defaults 1 MHz, 3.183 nF: |ZC| = 1 / (2 pi f C) = 50 Ohm = sqrt(L / C). */
    @Test
    public void lcDefaultsGiveImpedance() throws Exception {
        BaseToolFragment f = open(CalcType.PassiveLC);
        assertEquals(TheApp.formatString(R.string.CalcSchZ1, UnitFormatter.formatOhm(50.0)), label(f, "Z"));
    }

    /** Defaults 20 kHz, 7.75 V rms: S = sqrt(2) * 2 pi * 20 kHz * 7.75 V = 1.377 V/us. */
    @Test
    public void sineGivesSlewRate() throws Exception {
        BaseToolFragment f = open(CalcType.SlewRate);
        assertEquals(UnitFormatter.formatMicroVolt(1.377e6), label(f, "S"));
    }

    /** A horn below 12 dBi is refused with the existing message. */
    @Test
    public void hornGainBelowRangeShowsError() throws Exception {
        BaseToolFragment f = open(CalcType.HornAntenna);
        ((EditText) field(f, "dbiField")).setText("5");
        ((View.OnClickListener) f).onClick(f.getView());
        ShadowLooper.idleMainLooper();
        String expected = TheApp.formatString(R.string.AntExGainMustNotLess1, UnitFormatter.formatDbi(12));
        assertEquals(expected, findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), expected));
    }

    /** The tools list shows each calculator by its own string CalcTitle<name>, no two alike; so does its title bar. */
    @Test
    public void eachCalcShowsItsOwnTitle() throws Exception {
        Activity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = ((ListFragment) tools.getFragmentManager().findFragmentById(12345)).getListView();
        Resources res = tools.getResources();
        Set<String> titles = new HashSet<>();
        for (CalcType type : CalcType.all()) {
            String own = res.getString(res.getIdentifier("CalcTitle" + type.name(), "string", tools.getPackageName()));
            assertEquals(own, ((TextView) list.getAdapter().getView(type.ordinal(), null, list)).getText().toString());
            assertTrue(own, titles.add(own));
        }
        assertEquals("LED series resistor", ((TextView) field(open(CalcType.LedResistor).getActivity(), "titleView")).getText().toString());
    }

    private static String findText(View v, String wanted) {
        if (v instanceof TextView && wanted.equals(((TextView) v).getText().toString())) return wanted;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = findText(((ViewGroup) v).getChildAt(i), wanted);
                if (s != null) return s;
            }
        return null;
    }
}
