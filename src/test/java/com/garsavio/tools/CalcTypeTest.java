package com.garsavio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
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

import app.util.Listener;
import drawing.Dimension;
import drawing.Labeled;
import drawing.Shape;
import drawing.TextLabel;
import model.ESeries;
import model.LengthUnit;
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

    /** The schematic view in the fragment's layout. */
    private static SchematicView schematic(View v) {
        if (v instanceof SchematicView) return (SchematicView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SchematicView s = schematic(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    /** The text that the schematic shows under a label. */
    @SuppressWarnings("unchecked")
    private static String label(BaseToolFragment fragment, String key) throws Exception {
        View v = schematic(fragment.getView());
        Field f = SchematicView.class.getDeclaredField("rgbLayers");
        f.setAccessible(true);
        for (ArrayList<Shape> layer : (ArrayList<ArrayList<Shape>>) f.get(v))
            for (Shape s : layer) {
                if (s instanceof TextLabel && key.equals(((TextLabel) s).key)) return ((TextLabel) s).getText();
                if (s instanceof Dimension && key.equals(((Dimension) s).label)) return ((Dimension) s).getText();
            }
        return null;
    }

    /** Taps the labelled shape on the schematic, types the value in its editor and presses OK. */
    @SuppressWarnings("unchecked")
    private static void edit(BaseToolFragment fragment, String key, String text) throws Exception {
        View v = schematic(fragment.getView());
        Field f = SchematicView.class.getDeclaredField("rgbLayers");
        f.setAccessible(true);
        Shape tapped = null;
        for (ArrayList<Shape> layer : (ArrayList<ArrayList<Shape>>) f.get(v))
            for (Shape s : layer)
                if (s instanceof Labeled && key.equals(((Labeled) s).getLabel())) tapped = s;
        ((Listener) fragment).onEntry(0, tapped);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(1)).setText(text);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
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
        assertEquals(TheApp.formatString(R.string.CalcSchZ1, UnitFormatter.formatResistance(50.0)), label(f, "Z"));
    }

    /** Defaults 20 kHz, 7.75 V rms: S = sqrt(2) * 2 pi * 20 kHz * 7.75 V = 1.377 V/us. */
    @Test
    public void sineGivesSlewRate() throws Exception {
        BaseToolFragment f = open(CalcType.SlewRate);
        assertEquals(UnitFormatter.formatMicroVolt(1.377e6), label(f, "S"));
    }

    /** Defaults at 100 kHz: branch k takes I * |Z| / |Zk| of the 1 A source, 4.83 mA in C1 and 0.947 A in C3. */
    @Test
    public void capBankSharesCurrentByImpedance() throws Exception {
        BaseToolFragment f = open(CalcType.CapCurrentSharing);
        double w = 2 * Math.PI * 100e3;
        double z1 = Math.hypot(w * 1e-9 - 1 / (w * 100e-9), 0.1);
        double z2 = Math.hypot(w * 1e-9 - 1 / (w * 1e-6), 0.05);
        double z3 = Math.hypot(w * 4e-9 - 1 / (w * 100e-6), 0.08);
        double z = 1 / (1 / z1 + 1 / z2 + 1 / z3);
        assertEquals(UnitFormatter.formatAmpere(z / z1), label(f, "I1"));
        assertEquals(UnitFormatter.formatAmpere(z / z3), label(f, "I3"));
    }

    /** Defaults: the turn-off fall is the plateau Qgd * R / Vmiller plus Ciss * R * ln(Vmiller / Vth). */
    @Test
    public void gateDriveFallRunsFromPlateauToThreshold() throws Exception {
        BaseToolFragment f = open(CalcType.UnresonantGateDriving);
        double r = (Double) field(f, "roff") + 0.9;
        double fall = 21e-9 * r / 2.6 + 11.4e-9 * r * Math.log(2.6 / 2.3);
        assertEquals(TheApp.formatString(R.string.GateDriveSchDelayOffTime2, UnitFormatter.formatSeconds(fall),
                UnitFormatter.formatSeconds((Double) field(f, "tOff"))), label(f, "Toff"));
    }

    /** E6 rounds Ron up from 1.8 to 2.2 Ohm, and the turn-on times follow the new Ron + Rgate of 3.1 Ohm. */
    @Test
    public void gateDriveSeriesChangeRecomputesTheTimes() throws Exception {
        BaseToolFragment f = open(CalcType.UnresonantGateDriving);
        ((Spinner) field(f, "seriesSpinner")).setSelection(ESeries.E6.ordinal());
        ShadowLooper.idleMainLooper();
        double r = 2.2 + 0.9;
        double rise = 11.4e-9 * r * Math.log(2.2 / 1.9) + 21e-9 * r / 1.9;
        assertEquals(TheApp.formatString(R.string.GateDriveSchDelayOnTime2, UnitFormatter.formatSeconds(rise),
                UnitFormatter.formatSeconds(11.4e-9 * r * Math.log(4.5 / 2.2) + rise)), label(f, "Ton"));
    }

    /**
     * Helix at 1 GHz, 5 turns: the feed resistance 52 / sqrt(1.2) = 47.5 Ohm is shown in ohms; on the
     * second match, a 10 mm line gives the height 10 / 4 * exp(sqrt(50 * 140) / 60) = 10.08 mm.
     */
    @Test
    public void helixFeedInOhmsAndHeightFromLineDiameter() throws Exception {
        BaseToolFragment f = open(CalcType.HelicalAntenna);
        assertEquals(UnitFormatter.formatResistance(52 / Math.sqrt(1.2)), label(f, "H"));
        f.getView().findViewById(R.string.AntBtnMatch2).performClick();
        edit(f, "J", "10");
        assertEquals("*" + UnitFormatter.formatConverted(2.5 * Math.exp(Math.sqrt(7000) / 60), LengthUnit.mm, LengthUnit.mm), label(f, "E"));
    }

    /** h5 = 2 kept, h9 set to 6: h3 = 2, h8 = h3 + h5 = 4 and h7 = h8 / 2 = 2. */
    @Test
    public void dimensionsKeepH8AsH3PlusH5() throws Exception {
        BaseToolFragment f = open(CalcType.Dimensions);
        edit(f, "5", "2");
        edit(f, "9", "6");
        assertEquals(UnitFormatter.formatScientific(4.0), label(f, "8"));
        assertEquals(UnitFormatter.formatScientific(2.0), label(f, "7"));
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

    /** Yagi at 2400 MHz: the band runs from f / 1.2 = 2 GHz to f / 0.8 = 3 GHz. */
    @Test
    public void yagiBandInHertz() throws Exception {
        BaseToolFragment f = open(CalcType.Cantenna);
        ((EditText) field(f, "frequencyField")).setText("2400");
        ((View.OnClickListener) f).onClick(f.getView());
        assertEquals(UnitFormatter.formatHertz(2e9) + " … " + UnitFormatter.formatHertz(3e9), label(f, "F"));
    }

    /** Opto defaults: the LED takes Ic / CTR = (5 - 0.3) V / 20 kOhm / 0.8 = 293.75 uA; Ibias flows beside it. */
    @Test
    public void optoLedCurrentIsIcOverCtr() throws Exception {
        BaseToolFragment f = open(CalcType.CompensationOptoDiodeMaxRes);
        assertEquals("\u2264 " + UnitFormatter.formatAmpere(4.7 / 20000 / 0.8), label(f, "Id"));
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
