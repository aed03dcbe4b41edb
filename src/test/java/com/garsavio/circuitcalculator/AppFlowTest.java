package com.garsavio.circuitcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;

import app.circuit.AmplifierType;
import drawing.CompositeShape;
import drawing.TextLabel;
import model.CompositeElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;

/** The user's way: Launcher, the empty schematic screen, the wizard, and back with a designed circuit. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The shapes on the sheet by label, and their value texts. */
    private static HashMap<String, Object> shapes(SchematicActivity sheet) {
        HashMap<String, Object> found = new HashMap<>();
        ArrayList<ArrayList<?>> layers = ReflectionHelpers.getField(ReflectionHelpers.getField(sheet, "sheetView"), "rgbLayers");
        for (ArrayList<?> layer : layers)
            for (Object o : layer)
                if (o instanceof CompositeShape) found.put(((CompositeShape) o).getLabel(), o);
                else if (o instanceof TextLabel) found.put(((TextLabel) o).key, o);
        return found;
    }

    private static HashMap<String, String> shown(SchematicActivity sheet) {
        HashMap<String, String> texts = new HashMap<>();
        for (java.util.Map.Entry<String, Object> e : shapes(sheet).entrySet())
            texts.put(e.getKey(), e.getValue() instanceof TextLabel ? ((TextLabel) e.getValue()).getText()
                : ((TextLabel[]) ReflectionHelpers.getField(e.getValue(), "properties"))[0].getText());
        return texts;
    }

    @Test
    public void wizardDesignsACircuitThatTheSchematicScreenShows() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent toSchematic = shadowOf(Robolectric.buildActivity(Launcher.class).setup().get()).getNextStartedActivity();
        assertEquals(SchematicActivity.class.getName(), toSchematic.getComponent().getClassName());
        SchematicActivity empty = Robolectric.buildActivity(SchematicActivity.class, toSchematic).setup().get();

        empty.findViewById(R.drawable.ico_wizard).performClick();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, shadowOf(empty).getNextStartedActivity()).setup().get();
        // The start page opens the family's grid with the picked item; a click in the grid picks the topology.
        wizard.openItem(AmplifierType.NonInvAmplifier, null);
        find(wizard.getWindow().getDecorView(), GridView.class).performItemClick(null, AmplifierType.NonInvAmplifier.ordinal(), 0);
        ((EditText) wizard.findViewById(1)).setText("10"); // the gain
        wizard.findViewById(R.drawable.ico_apply).performClick();

        Intent toNew = shadowOf(wizard).getNextStartedActivity();
        assertEquals(AmplifierType.NonInvAmplifier, ((CompositeElement) toNew.getSerializableExtra("new")).kind);
        SchematicActivity sheet = Robolectric.buildActivity(SchematicActivity.class, toNew).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Gain 10 on E96: R2 / R1 = 10.2k / 1.13k gives 1 + 9.03 = 10.03.
        HashMap<String, String> shown = shown(sheet);
        assertEquals("1.13k", shown.get("R1"));
        assertEquals("10.2k", shown.get("R2"));
        assertTrue(shown.get("G"), shown.get("G").contains("10.03"));
        // The new circuit heads the recently used list of the wizard's start page.
        assertEquals(AmplifierType.NonInvAmplifier, TheApp.getFavorites()[0].getStage());

        // Picking E12 for resistors re-rounds the stage: 10k / 1.2k gives a gain of 9.333.
        ((android.widget.Spinner) ReflectionHelpers.getField(sheet, "resSpinner")).setSelection(model.ESeries.E12.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        shown = shown(sheet);
        assertEquals("1.2k", shown.get("R1"));
        assertEquals("10k", shown.get("R2"));

        // Tapping R2 on the sheet opens its editor; 22 kΩ entered there recomputes the stage.
        sheet.onEntry(1, (CompositeShape) shapes(sheet).get("R2"));
        android.app.AlertDialog editor = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(1)).setText("22");
        editor.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown = shown(sheet);
        // R1 follows for a gain of 10: 22k / 9 = 2.44k, nearest E12 2.2k, so the gain is 11.
        assertEquals("22k", shown.get("R2"));
        assertEquals("2.2k", shown.get("R1"));
        assertTrue(shown.get("G"), shown.get("G").contains("11,"));
    }

    @Test
    public void wizardPreselectsTheTopologyItIsGivenAndBackShowsItsGroup() {
        Enum given = app.filter.BandpassType.values()[2];
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, new Intent().putExtra("sch", given)).setup().get();
        GridView grid = find(wizard.getWindow().getDecorView(), GridView.class);
        assertEquals(given, grid.getItemAtPosition(grid.getFirstVisiblePosition() + 2));
        assertEquals(given.name(), ((SchematicPickerFragment) wizard.getFragmentManager().findFragmentById(12345)).selectedName());

        // Back shows the start page, scrolled to the group of the circuit: band-pass filters, the tenth group.
        wizard.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup page = (ViewGroup) ((ViewGroup) wizard.findViewById(12345)).getChildAt(0);
        ExpandableListView groups = (ExpandableListView) page.getChildAt(page.getChildCount() - 1);
        assertEquals(9, groups.getFirstVisiblePosition());
    }

    /** The start page and the resource list draw getOrder() and getCode() of every item they list as icons. */
    @Test
    public void everyItemOfTheStartPageHasItsIcons() {
        Class<?>[] lists = {AmplifierType.class, app.raltatec.RaltatecType.class, amplifiers.AmplifierType.class, amp.DriverType.class,
            app.circuit2.OpAmpCircuitType.class, amplifier.CurrentSourceType.class, app.obvevio.ObvevioType.class,
            app.filter.FilterType2.class, app.filter.FilterType.class, app.filter.BandpassType.class, app.filter.BandstopFilterType.class,
            app.filter.AllpassFilterType.class, app.filter.FilterKind.class, impedance.MatchingType.class, app.power.PowerTopology.class,
            converter.ConverterType.class, app.compensation.CompensationType.class, oscillator.OscillatorType.class,
            com.garsavio.tools.CalcType.class, com.garsavio.notes.NoteTopic.class};
        android.content.res.Resources res = org.robolectric.RuntimeEnvironment.getApplication().getResources();
        for (Class<?> list : lists)
            for (Object item : list.getEnumConstants()) {
                assertTrue(item.toString(), res.getDrawable(((model.Indexed) item).getOrder(), null) != null);
                assertTrue(item.toString(), res.getDrawable(((model.Indexed) item).getCode(), null) != null);
            }
    }
}
