/*
 * Starts each screen that SchematicActivity opens under Robolectric, with the intent extras it
 * expects, and checks what the screen shows against values taken from the same circuit. The helper
 * circuit builds and computes a circuit the way the wizard does, and start packs alternating key
 * and value extras into an intent. table, near and cell then read numbers back out of chart
 * tables. Screens that compute on a worker thread are driven by a click on the execute icon and
 * polled by awaitRun until that icon shows again. The tuning tests also route the tuning screen's
 * result back into the sheet through receiveResult.
 */
package com.garsavio.circuitcalculator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.circuit.AmplifierType;
import app.circuit2.OpAmpCircuitType;
import app.compensation.CompensationType;
import app.filter.AllpassFilterType;
import app.filter.FilterModel;
import app.filter.FilterType2;
import app.raltatec.RaltatecType;
import converter.ComponentModel;
import converter.ConverterType;
import converter.OperatingPoint;
import converter.ParameterModel;
import drawing.TextLabel;
import model.CalcException;
import model.Choice;
import model.CircuitElement;
import model.Component;
import model.CompositeElement;
import model.ESeries;
import model.LengthUnit;
import model.Message;
import model.ProxyBoard;
import model.Schematic;
import model.Series;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;
import widgets.PlotView;
import widgets.SelectableTable;
import widgets.ValueEditDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;

/** Each screen that SchematicActivity opens, started with the extras it gives, shows the circuit's data. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * One E24 table, passed for each of the three series arguments of computeAll when the stages
     * are computed.
     */
    private static final double[] E24 = ESeries.E24.getValues();

    /** The circuit as the wizard builds it and SchematicActivity computes it. */
    private static CompositeElement circuit(Enum kind) throws CalcException {
        // The cast assumes each kind passed in is a Schematic enum; any other enum throws
        // ClassCastException here.
        CircuitElement el = ((Schematic) kind).getChart();
        // A chart that is not already composite is wrapped in a ProxyBoard, so callers can always
        // treat the result as a CompositeElement with children.
        CompositeElement c = el instanceof CompositeElement ? (CompositeElement) el : new ProxyBoard(el);
        c.loadProperties(c.getPropertySet());
        // The bound is <=, so the loop visits childListSize() + 1 indexes; the tests below read
        // the computed stage at childAt(1).
        for (int i = 0; i <= c.childListSize(); i++) c.childAt(i).computeAll(E24, E24, E24);
        return c;
    }

    /**
     * Extras come in key and value pairs, with String keys at even indexes and values at odd ones;
     * an odd count makes extras[i + 1] run out of bounds.
     */
    private static <T extends Activity> T start(Class<T> screen, Object... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            // An Integer goes through putExtra(String, int), so the intent holds an int extra; any
            // other value must be Serializable, or the cast throws.
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (int) (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        }
        // setup() takes the activity through create, start and resume, so its views and fields
        // exist when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The first part a parts list shows: parts whose isPositive holds. */
    private static Component firstPart(CircuitElement stage) {
        // Every property that listProperties(false) yields is cast to Component; null comes back
        // when no part is positive.
        for (Object p : stage.listProperties(false)) if (((Component) p).isPositive()) return (Component) p;
        return null;
    }

    /** Shows the table view (mode) of a chart screen and returns its table. */
    private static SelectableTable table(Activity chart, String spinner, String table, int mode) {
        ((android.widget.AdapterView.OnItemSelectedListener) chart).onItemSelected(ReflectionHelpers.getField(chart, spinner), null, mode, mode);
        // The screen's own listener is called directly, with mode as both position and id, and the
        // table field read afterwards reflects the view just switched to.
        return ReflectionHelpers.getField(chart, table);
    }

    /** Value in column col of the row whose frequency is nearest to f. */
    private static double near(SelectableTable t, double f, int col) {
        // A linear scan keeps the row whose column-0 frequency lies closest to f, and ties keep
        // the earlier row. For example, with rows at 1k and 2k and f = 1.4k, row 1k wins.
        int best = 0;
        for (int i = 0; i < t.getRowCount(); i++)
            if (Math.abs(cell(t, i, 0) - f) < Math.abs(cell(t, best, 0) - f)) best = i;
        return cell(t, best, col);
    }

    private static double cell(SelectableTable t, int row, int col) {
        // Cells hold formatted text, so parseValue turns the shown string back into a number
        // before it is compared.
        return UnitFormatter.parseValue((String) t.getCellValue(row, col));
    }

    /** Lets the screen's worker thread post its rows until the screen shows its execute button again. */
    private static void awaitRun(Activity screen) throws InterruptedException {
        // At most 1000 passes of 10 ms each, about 10 s. The loop ends early once the execute icon
        // is visible again; on a timeout it returns quietly and leaves the assertions to fail.
        for (int i = 0; i < 1000 && screen.findViewById(R.drawable.ico_execute).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            // Idling the main looper runs whatever the worker has posted, so rows reach the table
            // between sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The one-pole all-pass (R1 = 91, C1 = 100 nF) has unity gain everywhere. */
    @Test
    public void filterChartTablesTheResponse() throws CalcException {
        // asType gives the circuit's FilterModel view, which the filter chart takes as its
        // "filter" extra.
        FilterModel f = (FilterModel) circuit(AllpassFilterType.AllpassOnePoleNonInv).asType(FilterModel.class);
        SelectableTable t = table(start(ChartFilterActivity.class, "filter", f), "chartTypeSpinner", "dataTable", 5);
        assertEquals(200, t.getRowCount());
        // 1 / (2π · 91 Ω · 100 nF) ≈ 17.5 kHz is the RC corner, where phase moves most; the gain
        // column must still read 1 there.
        assertEquals(1, near(t, 1 / (2 * Math.PI * 91 * 100e-9), 1), 1e-3);
    }

    /** Run again with more points over the same range, the chart draws every point. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void filterChartRedrawsWithMorePoints() throws CalcException {
        ChartFilterActivity chart = start(ChartFilterActivity.class, "filter", circuit(AllpassFilterType.AllpassOnePoleNonInv).asType(FilterModel.class));
        PlotView plot = ReflectionHelpers.getField(chart, "chartView");
        // The plot is laid out at 400 × 300 and drawn onto a real bitmap under native graphics, so
        // the test passes when both draws finish without throwing.
        plot.layout(0, 0, 400, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // First 200 points, then 300 over the same range, so the second draw has more points than
        // the first run left.
        for (String points : new String[] {"200", "300"}) {
            ((EditText) ReflectionHelpers.getField(chart, "pointsField")).setText(points);
            chart.findViewById(R.drawable.ico_execute).performClick();
            plot.draw(canvas);
        }
    }

    /** The type IIa compensator is designed for 10 dB at 5 kHz. */
    @Test
    public void bodePlotTablesTheSeries() throws CalcException {
        Series s = (Series) circuit(CompensationType.CompensationOpAmpTypeIIa).asType(Series.class);
        SelectableTable t = table(start(ChartBodePlotActivity.class, "bode", s), "viewModeSpinner", "tableView", 2);
        // Column 2 of the row nearest 5 kHz must read the designed 10, within 0.5.
        assertEquals(10, near(t, 5e3, 2), 0.5);
    }

    /** The loop gain crosses 0 dB at the crossover frequency the model designs its compensator for. */
    @Test
    public void smpsBodePlotCrossesOverAtTheDesignFrequency() throws CalcException {
        ComponentModel m = (ComponentModel) circuit(ConverterType.BuckBasic).asType(ComponentModel.class);
        ChartSMPSBodePlotActivity chart = start(ChartSMPSBodePlotActivity.class, "bode", m);
        SelectableTable t = table(chart, "viewModeSpinner", "tableView", 2);
        // The expected crossover is taken from the model's own component at OperatingPoint(true),
        // so chart and design are compared from one source.
        assertEquals(0, near(t, m.getComponent(new OperatingPoint(true)).crossover, 2), 0.5);
        chart.onBackPressed();
        // After onBackPressed the screen's intent must carry a "settings" extra.
        assertTrue(chart.getIntent().getSerializableExtra("settings") != null);
    }

    /** A stop frequency of 0 is raised to the lowest one, so each chart still sweeps positive frequencies. */
    @Test
    public void chartsSweepPositiveFrequenciesWhenTheStopIsZero() throws CalcException {
        Activity bode = start(ChartBodePlotActivity.class, "bode", circuit(CompensationType.CompensationOpAmpTypeIIa).asType(Series.class));
        Activity smps = start(ChartSMPSBodePlotActivity.class, "bode", circuit(ConverterType.BuckBasic).asType(ComponentModel.class));
        Activity filter = start(ChartFilterActivity.class, "filter", circuit(AllpassFilterType.AllpassOnePoleNonInv).asType(FilterModel.class));
        // Each row names a screen, its stop-frequency field, and the field that holds the swept
        // frequency array after execute.
        for (Object[] chart : new Object[][] {{bode, "freqToEdit", "frequencies"}, {smps, "freqToEdit", "frequencies"}, {filter, "toFreqField", "f"}}) {
            Activity screen = (Activity) chart[0];
            ((EditText) ReflectionHelpers.getField(screen, (String) chart[1])).setText("0");
            screen.findViewById(R.drawable.ico_execute).performClick();
            // Every frequency in the array, first to last, must be strictly positive.
            for (double f : (double[]) ReflectionHelpers.getField(screen, (String) chart[2]))
                assertTrue(screen.getClass().getSimpleName() + " " + f, f > 0);
        }
    }

    /** At first the waveform is shown at minimum input voltage (getStep) and full load (getMinimum). */
    @Test
    public void waveformsShowTheConvertersWaveform() throws CalcException {
        ParameterModel m = (ParameterModel) circuit(ConverterType.BuckBasic).asType(ParameterModel.class);
        WaveformsActivity w = start(WaveformsActivity.class, "Waves", m);
        // Position 0 selects the first waveform; the expected label is built from the first name
        // at getStep and getMinimum.
        w.onItemSelected(null, null, 0, 0);
        String text = ((TextView) ReflectionHelpers.getField(w, "resultText")).getText().toString();
        assertTrue(text, text.contains(m.createParameter(m.getNames()[0], m.getStep(), m.getMinimum()).label));
    }

    @Test
    public void informationListsTheInputs() throws CalcException {
        CompositeElement c = circuit(RaltatecType.ResDivider);
        // Child 3 of contentLayout is taken as the inputs table; the "stage" extra of -1 is passed
        // through as given.
        TableLayout in = (TableLayout) ((android.view.ViewGroup) ReflectionHelpers.getField(
            start(InformationActivity.class, "circuit", c, "stage", -1), "contentLayout")).getChildAt(3);
        // The first entry of the property set's iteration order must match the label in the
        // table's first row, followed by a colon.
        Message first = (Message) c.getPropertySet().values().iterator().next();
        assertEquals(first.text + ":", ((TextView) ((TableRow) in.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void bomListsTheStagesParts() throws CalcException {
        CompositeElement c = circuit(RaltatecType.ResDivider);
        // The BOM adapter is expected to list the stage itself at position 0 and its first
        // positive part at position 1.
        android.widget.Adapter bom = ReflectionHelpers.getField(start(BOMActivity.class, "circuit", c, "stage", 0), "adapter");
        assertEquals(c.childAt(1), bom.getItem(0));
        assertEquals(firstPart(c.childAt(1)).name, ((Component) bom.getItem(1)).name);
    }

    @Test
    public void reverseEditorTablesTheStage() throws CalcException {
        CircuitElement stage = circuit(RaltatecType.ResDivider).childAt(1);
        TableLayout t = ReflectionHelpers.getField(start(ReverseEditorActivity.class, "stage", stage), "table");
        // listElements(true) yields StringPairs; the first pair's first string must label the
        // table's first row.
        StringPair first = (StringPair) stage.listElements(true).get(0);
        assertEquals(first.first + ":", ((TextView) ((TableRow) t.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    /** Tune, opened from the sheet's popup, lists rows from 2k on, and each part of the picked row shows on the sheet's stage as the row shows it. */
    @Test
    public void tuningListsRowsAndThePickedOneGoesBackToTheSheet() throws Exception {
        // Running AsyncTasks inline keeps the background work of the sheet and the tuning screen
        // on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Enum kind : new Enum[]{RaltatecType.ResDivider, AmplifierType.InvAmplifier, FilterType2.LowpassTwoPoleSallenKey,
                FilterType2.LowpassTwoPoleInTheLoopFullyDiff, OpAmpCircuitType.NonInvIntegrator}) {
            SchematicActivity sheet = Robolectric.buildActivity(SchematicActivity.class, new Intent().putExtra("new", circuit(kind))).setup().get();
            // openTune returns the intent the sheet started for a result, and the tuning screen is
            // built from that same intent.
            ShadowActivity.IntentForResult toTune = openTune(sheet);
            TuningActivity tune = Robolectric.buildActivity(TuningActivity.class, toTune.intent).setup().get();
            execute(tune, false);
            SelectableTable t = ReflectionHelpers.getField(tune, "resultTable");
            assertTrue(kind.toString(), t.getRowCount() > 0);
            // The last row of the table is the one picked and applied below.
            int last = t.getRowCount() - 1;
            ((ViewGroup) ReflectionHelpers.getField(t, "rowTable")).getChildAt(last).performClick();
            tune.findViewById(R.drawable.ico_apply).performClick();
            // receiveResult hands the tuning screen's result code and intent back to the sheet, as
            // the framework would on return.
            shadowOf(sheet).receiveResult(toTune.intent, shadowOf(tune).getResultCode(), shadowOf(tune).getResultIntent());
            // The selected Choice holds the column names, which are also the part names looked up
            // on the stage.
            String[] columns = ((Choice) ((Spinner) ReflectionHelpers.getField(tune, "tuneSpinner")).getSelectedItem()).items;
            CircuitElement stage = ((CompositeElement) ReflectionHelpers.getField(sheet, "circuit")).childAt(1);
            for (int i = 0; i < columns.length; i++) {
                // Columns that name no part on the stage return null and are skipped. For the
                // others, the cell text and the part's formatted value must match once all spaces
                // and non-breaking spaces are removed.
                Component part = stage.findProperty(columns[i], false);
                if (part != null)
                    assertEquals(kind + " " + columns[i], ((String) t.getCellValue(last, i)).replaceAll("[\\s\u00A0]", ""),
                        part.formatValue().replaceAll("[\\s\u00A0]", ""));
            }
        }
    }

    /** Stop, pressed while the sweep runs, ends it at its next check: a full run from 2k gives 97 rows. */
    @Test
    public void stopEndsARunningSweep() throws Exception {
        SchematicActivity sheet = Robolectric.buildActivity(SchematicActivity.class, new Intent().putExtra("new", circuit(RaltatecType.ResDivider))).setup().get();
        TuningActivity tune = Robolectric.buildActivity(TuningActivity.class, openTune(sheet).intent).setup().get();
        // Stop is pressed right after Execute, so far fewer rows than the 97 of a full run must
        // appear.
        execute(tune, true);
        // Fewer than 10 leaves room for rows made before the sweep reaches its next check.
        assertTrue(((SelectableTable) ReflectionHelpers.getField(tune, "resultTable")).getRowCount() < 10);
    }

    /** The sheet's Tune popup item: the intent it starts TuningActivity with. */
    private static ShadowActivity.IntentForResult openTune(SchematicActivity sheet) {
        // Idling first lets the sheet finish its pending main-thread work before the popup item is
        // handled.
        shadowOf(Looper.getMainLooper()).idle();
        sheet.onMenuItemClick(new RoboMenuItem(R.string.BtnPopTune));
        return shadowOf(sheet).getNextStartedActivityForResult();
    }

    /** Enters 2k, presses Execute (and Stop at once, if asked) and waits for the run to end. */
    private static void execute(TuningActivity tune, boolean stop) throws InterruptedException {
        ((EditText) ReflectionHelpers.getField(tune, "valueEdit")).setText("2k");
        tune.findViewById(R.drawable.ico_execute).performClick();
        // Stop is clicked on the test thread straight after Execute; how many rows come out first
        // depends on when the worker checks.
        if (stop) tune.findViewById(R.drawable.ico_stop).performClick();
        awaitRun(tune);
    }

    /** The divider halves its input (1k over 1k); E96's 1 % on each resistor spreads it from 0.495 to 0.505, charted in dB. */
    @Test
    public void monteCarloRunsTheCircuitsSimulation() throws Exception {
        Simulation s = (Simulation) circuit(RaltatecType.ResDivider).asType(Simulation.class);
        // Resistors use E96 while capacitors and inductors use E24; the circuit is passed as the
        // "monte" extra.
        MonteCarloActivity monte = start(MonteCarloActivity.class, "monte", s.getCircuit(), "res", ESeries.E96, "cap", ESeries.E24, "ind", ESeries.E24);
        monte.findViewById(R.drawable.ico_execute).performClick();
        awaitRun(monte);
        Object first = ((java.util.List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(monte, "chartView"), "samples")).get(0);
        // The first sample holds the nominal gain and its two spread limits, 0.5, 0.495 and 0.505,
        // each converted by voltageToDb and matched to 1e-9.
        assertArrayEquals(new double[]{UnitFormatter.voltageToDb(0.5), UnitFormatter.voltageToDb(0.495), UnitFormatter.voltageToDb(0.505)},
            ReflectionHelpers.getField(first, "values"), 1e-9);
    }

    @Test
    public void htmlReportListsTheParts() throws CalcException {
        CompositeElement c = circuit(RaltatecType.ResDivider);
        // The report takes the three series; the name of the stage's first positive part must
        // appear in bold.
        String report = HtmlReport.buildCircuitReport(c, ESeries.E96, ESeries.E24, ESeries.E24);
        assertTrue(report, report.contains("<b>" + firstPart(c.childAt(1)).name + "</b>"));
    }
    /** OK keeps a value dialog open on text that does not parse, and closes it on a value. */
    @Test
    public void valueDialogsCloseOnlyOnAValue() throws CalcException {
        SchematicActivity sheet = Robolectric.buildActivity(SchematicActivity.class, new Intent().putExtra("new", circuit(RaltatecType.ResDivider))).setup().get();
        String part = firstPart(((CompositeElement) ReflectionHelpers.getField(sheet, "circuit")).childAt(1)).name;
        // There are two ways to open a dialog: a tap on a label that carries the part's name, or
        // ValueEditDialog2 called directly on a standalone length Component.
        for (Runnable open : new Runnable[] {() -> sheet.onEntry(1, new TextLabel(part, 0, 0)),
                () -> ValueEditDialog2.showEditor(sheet, null, false, new Component(null, "L", "L", -36, 1, LengthUnit.mm), null, null, null)}) {
            open.run();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // "k2" comes first and must leave the dialog showing, so the same dialog is reused for
            // "2k", after which it must close.
            for (String text : new String[] {"k2", "2k"}) {
                ((EditText) dialog.findViewById(1)).setText(text);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(text, text.equals("k2"), dialog.isShowing());
            }
        }
    }

    /** Without extras, the series come back from the preferences together with the saved stage. */
    @Test
    public void reverseKeepsTheRestoredSeries() throws CalcException {
        CircuitElement stage = circuit(RaltatecType.ResDivider).childAt(1);
        // The stage is stored encoded under "Reverse", and "E12" under "RevResRow", in the
        // preferences that ReverseActivity reads when it is started without extras.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("CircuitCalculator", 0).edit()
            .putString("Reverse", TheApp.encodeObject(stage)).putString("RevResRow", "E12").commit();
        ReverseActivity reverse = start(ReverseActivity.class);
        // The spinner's selected item is compared by equals with the E12 constant itself.
        assertEquals(ESeries.E12, ((android.widget.Spinner) ReflectionHelpers.getField(reverse, "resSpinner")).getSelectedItem());
        assertEquals(reverse.getString(R.string.TitleReverse1, stage.kind.toString()),
            ((TextView) ReflectionHelpers.getField(reverse, "titleView")).getText().toString());
    }

    @Test
    public void resourcesListTheCircuitsToolsAndNotes() {
        Schematic kind = RaltatecType.ResDivider;
        // Settings and notes are passed as encoded strings under "tools" and "notes".
        ResourceListActivity list = start(ResourceListActivity.class, "tools", TheApp.encodeObject(kind.getSettings()), "notes", TheApp.encodeObject(kind.getNotes()));
        // The list is taken as child 1 of the content root's first child.
        android.widget.ExpandableListView view = (android.widget.ExpandableListView) ((android.view.ViewGroup) ((android.view.ViewGroup)
            list.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(kind.getSettings().length + kind.getNotes().length, view.getExpandableListAdapter().getGroupCount());
        // Groups list the settings first and then the notes, so the first note sits at index
        // settings.length.
        assertEquals(kind.getNotes()[0], view.getExpandableListAdapter().getGroup(kind.getSettings().length));
    }
}
