/*
 * Shows a computed circuit cascade as a base sheet plus one layer per stage, lets the user pick
 * resistor, capacitor and inductor tolerance series, and launches chart, tuning, Monte Carlo, BOM,
 * share and other screens from buttons and a popup menu. Computation runs in a PassTask,
 * ReviewTask or CheckTask held in runningTask, which also acts as a guard so a new task starts
 * only when none is held; each task clears it on completion or cancel when its activity is still
 * attached. The circuit comes either from the "new" intent extra, computed first by CheckTask, or
 * from the copy saveSettings writes to shared preferences on every pause. Stage choice flows from
 * the radio bar through onCheckedChanged to selectStage. Property taps arrive through onEntry, and
 * the value dialog's OK button applies them in onClick.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import converter.ComponentModel;
import converter.ParameterModel;
import app.filter.FilterModel;
import model.CalcException;
import model.Indexed;
import model.CircuitElement;
import model.CompositeElement;
import model.Component;
import model.ESeries;
import model.Schematic;
import model.Series;
import model.Simulation;
import model.Solver;
import drawing.Labeled;
import drawing.Shape;
import app.util.Listener;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * The implementation of the schematic view
 * Key operations performed by this class:
 * 1. Tolerance choice, charts launching
 * 2. Navigation between cascade stages
 * 3. Run cascade analysis tasks
 * 4. Output title line
 * 5. Preserves chart and simulation settings
 * 6. Launch different kind of charts per model type
 * */
public final class SchematicActivity extends Activity
    implements
        Listener,
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        PopupMenu.OnMenuItemClickListener,
        RadioGroup.OnCheckedChangeListener,
        SelectionListener
{
/*---------------------------------------------------------------------
 * INTERNALS
 */

    private static final String CAP_ROW_KEY = "CapRow";
    /**
     * Shared preference keys, written together in saveSettings and read back in loadSettings and
     * onCreate; CIRCUIT_KEY is the only one removed when no circuit is shown.
     */
    private static final String CHART_KEY = "ChartSettings";
    private static final String CIRCUIT_KEY = "Circuit";
    private static final String IND_ROW_KEY = "IndRow";
    private static final String RES_ROW_KEY = "ResRow";
    private static final String SIM_KEY = "SimulationSettings";
    private static final String STAGE_KEY = "StageIndex";

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide which
     * returned extra to keep, and the filter, Bode and SMPS codes share one branch.
     */
    private static final int ACT_CHART_FILTER = 1;
    private static final int ACT_CHART_BODE = 2;
    private static final int ACT_CHART_SMPS = 3;
    private static final int ACT_CHART_TUNE = 4;
    private static final int ACT_CHART_MONTE = 5;

    /**
     * Recomputes one stage, or every stage when the index is not positive, after onIndexSelected
     * picks a stage; it then redisplays the stage bar and that stage.
     */
    private static final class PassTask extends ProgressTask
    {
        /**
         * Stage to compute and redisplay; zero or negative means all children of the cascade, both
         * in doInBackground and in refreshStage.
         */
        private final int mStage;

        private PassTask (final Activity act, final int stage,
                                                    final double[]  resValues,
                                                    final double[]  capValues,
                                                    final double[]  indValues)
        {
            super(act, resValues, capValues, indValues);
            mStage = stage;
        }
        /**
         * A cancelled pass redisplays like a finished one, so the sheet shows whatever values were
         * reached, and clears runningTask so later requests can start a task.
         */
        @Override protected final void onCancelled()
        {
            super.onCancelled();
            final SchematicActivity act = (SchematicActivity)activity;
            if (act != null)
            {
                act.showStages(act.circuit);
                act.refreshStage(mStage);
                act.runningTask = null;
            }
        }
        /**
         * Asks the shared cascade object to stop; doInBackground is working on that same object.
         */
        @Override protected final void cancelWork()
        {
            final SchematicActivity act = (SchematicActivity)activity;
            if (act != null)
                act.circuit.cancel();
        }
        /**
         * Rebuilds the stage bar, redraws the computed stage (or all layers when mStage is not
         * positive), then frees runningTask for the next request.
         */
        @Override protected final void onPostExecute(final Boolean flag)
        {
            super.onPostExecute(flag);
            final SchematicActivity act = (SchematicActivity)activity;
            if (act != null)
            {
                act.showStages(act.circuit);
                act.refreshStage(mStage);
                act.runningTask = null;

            }
        }
        /**
         * Uses the tolerance arrays stored by the ProgressTask constructor; vals is not read.
         * Child indices run from 0 to childListSize() inclusive, so a list size of 3 visits
         * children 0, 1, 2 and 3, child 0 being the base sheet.
         */
        @Override protected final Boolean doInBackground(final double[]... vals)
        {
            final SchematicActivity act = (SchematicActivity)activity;
            // With no activity there is nothing to compute; TRUE is still returned.
            if (act == null)
                return Boolean.TRUE;
            if (mStage <= 0)
            {
                final int n = act.circuit.childListSize();
                for (int i = 0; i <= n; ++i)
                    act.circuit.childAt(i).computeAll(resValues, capValues, indValues);
                return Boolean.TRUE;
            }
            // Only the chosen child, for example child 2 when mStage is 2.
            act.circuit.childAt(mStage).computeAll(resValues, capValues, indValues);
            return Boolean.TRUE;
        }
    }

    /**
     * Sweeps every child with newly chosen tolerance series; started from onItemSelected when any
     * spinner changes.
     */
    private static final class ReviewTask extends ProgressTask
    {
        private ReviewTask (final Activity act,
                                                final double[]  resValues,
                                                final double[]  capValues,
                                                final double[]  indValues)
        {
            super(act, resValues, capValues, indValues);
        }
        @Override protected final void onCancelled()
        {
            super.onCancelled();
            final SchematicActivity act = (SchematicActivity)activity;
            if (act != null)
            {
                // -1 makes refreshStage redraw every layer and repaint, rather than framing one
                // stage.
                act.refreshStage(-1);
                act.runningTask = null;
            }
        }
        @Override protected final void cancelWork()
        {
            final SchematicActivity act = (SchematicActivity)activity;
            if (act != null)
                act.circuit.cancel();
        }
        @Override protected final void onPostExecute(final Boolean flag)
        {
            super.onPostExecute(flag);
            final SchematicActivity act = (SchematicActivity)activity;
            if (act != null)
            {
                act.refreshStage(-1);
                act.runningTask = null;
            }
        }

        /**
         * Same inclusive 0..childListSize() range as the other tasks, but calls sweepAll instead
         * of computeAll.
         */
        @Override protected final Boolean doInBackground(final double[]... vals)
        {
            final SchematicActivity act = (SchematicActivity)activity;
            if (act != null)
            {
                final int n = act.circuit.childListSize();
                for (int i = 0; i <= n; ++i)
                    act.circuit.childAt(i).sweepAll(resValues, capValues, indValues);
            }
            return Boolean.TRUE;
        }
    }

    /**
     * Computes a circuit received through the "new" extra once in onCreate, then hands it to
     * setCircuit so the sheet, title and stage bar are built from computed values.
     */
    private static final class CheckTask extends ProgressTask
    {
        private CheckTask (final Activity act,
                                                final double[]  resValues,
                                                final double[]  capValues,
                                                final double[]  indValues)
        {
            super(act, resValues, capValues, indValues);
        }
        @Override protected final void onCancelled()
        {
            super.onCancelled();
            final SchematicActivity act = (SchematicActivity)activity;
            if (act != null)
            {
                // setCircuit also resets stageIndex, chartSettings and simulationSettings, so
                // values loadSettings restored in onCreate do not carry over to a newly received
                // circuit.
                act.setCircuit(act.circuit);
                act.runningTask = null;
            }
        }
        @Override protected final void cancelWork()
        {
            final SchematicActivity act = (SchematicActivity)activity;
            if (act != null)
                act.circuit.cancel();
        }
        @Override protected final void onPostExecute(final Boolean flag)
        {
            super.onPostExecute(flag);
            final SchematicActivity act = (SchematicActivity)activity;
            if (act != null)
            {
                act.setCircuit(act.circuit);
                act.runningTask = null;
            }
        }
        /**
         * Computes every child 0..childListSize() inclusive with the tolerance arrays captured
         * when onCreate started the task.
         */
        @Override protected final Boolean doInBackground(final double[]... vals)
        {
            final SchematicActivity act = (SchematicActivity)activity;
            if (act != null)
            {
                final int n = act.circuit.childListSize();
                for (int i = 0; i <= n; ++i)
                    act.circuit.childAt(i).computeAll(resValues, capValues, indValues);
            }
            return Boolean.TRUE;
        }
    }

    /** Background computations */
    private volatile ProgressTask runningTask;
    /** Cascade under analysis, or null */
    private CompositeElement circuit;
/*---------------------------------------------------------------------
 * FIELDS
 */

    /** Title pane */
    private TextView titleView;
    /** Resistor tolerance series chooser */
    private Spinner resSpinner;
    /** Capacitor tolerance series chooser */
    private Spinner capSpinner;
    /** Inductor tolerance series chooser */
    private Spinner indSpinner;
    /** Spreadsheet display pane */
    private SchematicView sheetView;
    /** Schematic edit button */
    private ImageButton editButton;
    /** Info display button */
    private ImageButton infoButton;
    /** Reset parameters button */
    private ImageButton resetButton;
    /** Chart invocation button */
    private ImageButton chartButton;
    /** Cascade stage selection group */
    private RadioGroup  stageGroup;
    /** Cascade stages scrolling control */
    private HorizontalScrollView stageScroll;
    /** Tolerance & range adjustment state data */
    private Component  pendingEdit;
    /** Currently selected cascade stage */
    private int stageIndex;
    /** User chart settings */
    private Serializable chartSettings;
    /** User simulation settings */
    private Serializable simulationSettings;

    /** Creates this object */
    public SchematicActivity()
    {
        // Field defaults; loadSettings replaces stageIndex and both settings objects during
        // onCreate.
        super();
        runningTask      = null;
        circuit          = null;
        stageIndex       = 0;
        chartSettings    = null;
        simulationSettings = null;
    }

    /** Restore stage, tolerance, chart and simulation settings */
    private void loadSettings()
    {
        // Same preference file that saveSettings writes and onCreate reads the saved circuit from.
        final SharedPreferences settings = getSharedPreferences("CircuitCalculator", MODE_PRIVATE);
        try
        {
            // stageIndex is read first, so it is restored even if a stored series name below fails
            // to parse.
            stageIndex = settings.getInt(STAGE_KEY, stageIndex);
            resSpinner.setSelected(false);
            // ESeries.valueOf throws for an unknown stored name, which skips the remaining
            // spinners in this block and leaves them at the selections made in onCreate; with
            // nothing stored the defaults are E96 for resistors and E24 for capacitors and
            // inductors. The false argument selects without animation.
            resSpinner.setSelection(ESeries.valueOf(settings.getString(RES_ROW_KEY, ESeries.E96.name())).ordinal(), false);
            capSpinner.setSelected(false);
            capSpinner.setSelection(ESeries.valueOf(settings.getString(CAP_ROW_KEY, ESeries.E24.name())).ordinal(), false);
            indSpinner.setSelected(false);
            indSpinner.setSelection(ESeries.valueOf(settings.getString(IND_ROW_KEY, ESeries.E24.name())).ordinal(), false);
        }
        catch (Exception e)
        {
            // Intentionally blank
        }
        try
        {
            // A missing key passes null to decodeObject; any exception while decoding leaves
            // chartSettings null.
            chartSettings = TheApp.decodeObject(settings.getString(CHART_KEY, null));
        }
        catch (Exception e)
        {
            chartSettings = null;
        }
        try
        {
            // Same rule for the Monte Carlo settings: any decode exception leaves them null.
            simulationSettings = TheApp.decodeObject(settings.getString(SIM_KEY, null));
        }
        catch (Exception e)
        {
            simulationSettings = null;
        }
    }

    /** Save favorites, circuit and tolerances to the app settings store */
    private void saveSettings()
    {
        final SharedPreferences.Editor edit = getSharedPreferences("CircuitCalculator", MODE_PRIVATE).edit();
        // Favorites are written on every save, even when no circuit is shown.
        edit.putString("Fav", TheApp.encodeObject(TheApp.getFavorites()));
        // Circuit, stage, chart, simulation and tolerance entries are written only with a circuit.
        // Without one only CIRCUIT_KEY is removed, so the older stage and tolerance entries stay
        // and loadSettings reuses them next time.
        if (circuit != null)
            edit.putString(CIRCUIT_KEY, TheApp.encodeObject(circuit))
                .putInt(STAGE_KEY, stageIndex)
                .putString(CHART_KEY, TheApp.encodeObject(chartSettings))
                .putString(SIM_KEY, TheApp.encodeObject(simulationSettings))
                .putString(CAP_ROW_KEY, ((ESeries)capSpinner.getSelectedItem()).name())
                .putString(RES_ROW_KEY, ((ESeries)resSpinner.getSelectedItem()).name())
                .putString(IND_ROW_KEY, ((ESeries)indSpinner.getSelectedItem()).name())
                ;
        else
            edit.remove(CIRCUIT_KEY);
        // apply writes asynchronously, so onPause does not wait on storage.
        edit.apply();
    }

    /** Select stage rendering state */
    private void selectStage(final int index)
    {
        // Rebuilds all layers from scratch: child 0 becomes the base sheet and children
        // 1..childListSize() become layers in order, matching setCircuit and onCreate, so layer i
        // always corresponds to child i in refreshStage and appendToLayer.
        sheetView.clearLayers();
        circuit.setStage(index);
        // Besides the -1 resets here and in setCircuit, only onRemove and loadSettings assign
        // stageIndex.
        stageIndex = -1;
        sheetView.setSheet(circuit.childAt(0).collectProperties(false));
        final int n = circuit.childListSize();
        for (int i = 1; i <= n; ++i)
            sheetView.addLayer(circuit.childAt(i).collectProperties(false));
        sheetView.refresh();
    }

    /** Redisplays the contents of a single stage, or of all stages
     * @param stage stage index, all stages if not positive
     * */
    private void refreshStage(final int stage)
    {
        // Zero or negative redraws children 0..childListSize() into their layers and repaints; a
        // positive stage only updates that layer and frames it, for example stage 2 appends child
        // 2's properties to layer 2.
        if (stage <= 0)
        {
            final int n = circuit.childListSize();
            for (int i = 0; i <= n; ++i)
            {
                final CircuitElement k = circuit.childAt(i);
                sheetView.appendToLayer(k.listProperties(false), i);
            }
            sheetView.invalidate();
        }
        else
        {
            final CircuitElement k = circuit.childAt(stage);
            sheetView.appendToLayer(k.listProperties(false), stage);
            sheetView.showFrame(stage);
        }
    }

    /** Get currently selected resistor tolerance */
    private ESeries getResTolerance()
    {
        // The casts in these getters hold because every spinner adapter is built from
        // ESeries.values() in onCreate.
        return (ESeries)resSpinner.getSelectedItem();
    }

    /** Get currently selected inductor tolerance */
    private ESeries getIndTolerance()
    {
        return (ESeries)indSpinner.getSelectedItem();
    }

    /** Get currently selected capacitor tolerance */
    private ESeries getCapTolerance()
    {
        return (ESeries)capSpinner.getSelectedItem();
    }

    /** Show cascade stages at a stage selection bar */
    private void showStages(final CompositeElement cascade)
    {
        // Button count comes from childCount, while other methods iterate childListSize(); with
        // one stage or none the bar is hidden instead.
        final int count = cascade.childCount();
        if (count <= 1)
        {
            hideStages();
            return;
        }
        stageGroup.clearCheck();
        stageGroup.removeAllViews();
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Button ids start one above the group id so onCheckedChanged can map an id back to a
        // zero-based stage: with group id 1, button i gets id 2 + i.
        final int gid = 1 + stageGroup.getId();
        for (int i = 0; i < count; ++i)
        {
            final RadioButton btn = new RadioButton(this);
            btn.setId(gid + i);
            // Labels read like "1) name", numbering from one while the stage index stays
            // zero-based.
            btn.setText(MessageFormat.format("{0}) {1}", Integer.toString(1 + i), cascade.labelFor(i)));
            stageGroup.addView(btn, params);
        }
        // Set before the first button is checked, so that check reaches onCheckedChanged and
        // selects stage 0.
        stageGroup.setOnCheckedChangeListener(this);
        final RadioButton firstButton = (RadioButton)stageGroup.getChildAt(0);
        firstButton.setChecked(true);
        stageScroll.setVisibility(View.VISIBLE);
        // Scrolls to the first button so the checked stage is in view.
        stageScroll.scrollTo(firstButton.getLeft(), firstButton.getTop());
    }

    /** Hide cascade stages navigation bar */
    private void hideStages()
    {
        stageGroup.removeAllViews();
        stageScroll.setVisibility(View.GONE);
    }

    /** Update controls enabled state */
    private void updateButtons()
    {
        // Edit, info, chart and reset need a circuit; the wizard and more buttons are left
        // enabled.
        final boolean flag = circuit != null;
        editButton.setEnabled(flag);
        infoButton.setEnabled(flag);
        chartButton.setEnabled(flag);
        resetButton.setEnabled(flag);
    }

    /** Cascade of a new circuit for review */
    private void setCircuit(final CompositeElement cascade)
    {
        // Replaces the shown circuit; null clears the sheet, title and stage bar, as the Clear
        // menu item does.
        circuit = cascade;
        sheetView.clearLayers();
        updateButtons();
        stageIndex = -1;
        // Chart and simulation settings are dropped along with the previous circuit.
        chartSettings = null;
        simulationSettings = null;
        if (cascade == null)
        {
            hideStages();
            sheetView.invalidate();
            titleView.setText("");
        }
        else
        {
            // Same layer order as selectStage: child 0 as sheet, children 1..childListSize() as
            // layers.
            sheetView.setSheet(cascade.childAt(0).collectProperties(false));
            final int n = cascade.childListSize();
            for (int i = 1; i <= n; ++i)
                sheetView.addLayer(cascade.childAt(i).collectProperties(false));
            showStages(cascade);
            sheetView.refresh();
            titleView.setText(cascade.kind.toString());
        }
    }

    /** Show the CHART button or hide it at no models available to plot */
    private void updateChartButton()
    {
        // Visible only when the orientation is fixed or the screen is large, a circuit is shown,
        // and it exposes a filter, series or component model; onConfigurationChanged and onCreate
        // rerun this.
        boolean have = (TheApp.isOrientationFixed() || TheApp.isLargeScreen()) && (circuit != null);
        if (have)
            have =  (circuit.asType(FilterModel.class) != null) ||
                    (circuit.asType(Series.class)      != null) ||
                    (circuit.asType(ComponentModel.class)  != null);
        chartButton.setVisibility(have ? View.VISIBLE : View.GONE);
    }

    /** Open a chart model */
    private void openCharts()
    {
        Intent intent;
        int code;
        Object key;
        // Models are tried in order filter, series, component model, so a cascade exposing several
        // opens the filter chart. The stored chartSettings travel along and come back through
        // onActivityResult.
        if ((key = circuit.asType(FilterModel.class)) != null)
        {
            intent = new Intent(this, ChartFilterActivity.class)
                            .putExtra("filter", (FilterModel)key)
                            .putExtra("settings", chartSettings);
            code = ACT_CHART_FILTER;
        }
        else if ((key = circuit.asType(Series.class)) != null)
        {
            intent = new Intent(this, ChartBodePlotActivity.class)
                            .putExtra("bode", (Series)key)
                            .putExtra("settings", chartSettings);
            code = ACT_CHART_BODE;
        }
        else if ((key = circuit.asType(ComponentModel.class)) != null)
        {
            intent = new Intent(this, ChartSMPSBodePlotActivity.class)
                            .putExtra("bode", (ComponentModel)key)
                            .putExtra("settings", chartSettings);
            code = ACT_CHART_SMPS;
        }
        else
            return; // No charts available
        // The result arrives in onActivityResult under the matching request code.
        startActivityForResult(intent, code);
    }

    /** Launch an instance of TUNING activity */
    private void tuneStage()
    {
        if (circuit != null)
        {
            // A cascade whose list size is 1 always tunes child 1; otherwise the stage last stored
            // in stageIndex. onActivityResult repeats this rule for ACT_CHART_TUNE so the result
            // is applied to the same child.
            final CircuitElement stage = circuit.childAt((circuit.childListSize() == 1) ? 1 : stageIndex);
            // Only Solver stages are tuned; for any other child nothing is started.
            if (stage instanceof Solver)
         {
             final Intent intent = new Intent(this, TuningActivity.class)
                 .putExtra("stage", stage)
                 .putExtra("header", stage.kind.toString())
                 .putExtra("res", getResTolerance())
                 .putExtra("cap", getCapTolerance())
                 .putExtra("ind", getIndTolerance());
                 startActivityForResult(intent, ACT_CHART_TUNE);
         }
        }
    }
/*---------------------------------------------------------------------
 * INHERITANCE
 */

    /** Invoke stage calculation program */
    @Override public final void onIndexSelected(final int stageIndex)
    {
        // Starts a pass only when no task is held; a request arriving while one runs is dropped,
        // not queued. The task clears runningTask when it finishes or is cancelled.
        if (runningTask == null)
        {
            runningTask = new PassTask(this, stageIndex,
                                                                getResTolerance().getValues(),
                                                                getCapTolerance().getValues(),
                                                                getIndTolerance().getValues());
            runningTask.execute();
        }
    }

    /** Open a property for a tolerance and/or range adjust
     * @param stage stage index
     * @param entry model property being handled */
    @Override public final void onEntry(final int stage, final Shape entry)
    {
        // Only labeled shapes map to properties; the label is looked up on the element of the
        // tapped stage.
        if (entry instanceof Labeled)
        {
            final CircuitElement element = circuit.childAt(stage);
            final Component input = element.findProperty(((Labeled)entry).getLabel(), false);
            if (input != null)
            {
                // The dialog edits a new Component built from the found property; onClick applies
                // it on OK and discards it on either button.
                pendingEdit = new Component(input);
                ValueEditDialog2.showEditor(this, this, true, pendingEdit,
                                                getResTolerance(),
                                                getCapTolerance(),
                                                getIndTolerance());
            }
        }
    }

    /** Remember the selected stage */
    @Override public final void onRemove(final int index)
    {
        // Stores the stage number later used by tuning, info, BOM, the popup menu and reverse
        // cascade.
        stageIndex = index;
    }

    /** Process chart activities results and other child activities */
    @Override protected final void onActivityResult(final int request, final int result, final Intent data)
    {
        // Results other than RESULT_OK leave every setting and the sheet unchanged.
        if (result == RESULT_OK)
            switch (request)
            {
            default:
                break;
            case ACT_CHART_FILTER:
            case ACT_CHART_BODE:
            case ACT_CHART_SMPS:
                // All three chart screens return their settings under "settings"; they are sent
                // again on the next openCharts and persisted by saveSettings.
                chartSettings = data.getSerializableExtra("settings");
                break;
            case ACT_CHART_TUNE:
                try
                {
                    // Same index rule as tuneStage, so the tuning result lands on the stage that
                    // was tuned.
                    final int index = (circuit.childListSize() == 1) ? 1 : stageIndex;
                    final CircuitElement element = circuit.childAt(index);
                    if (element instanceof Solver)
                    {
                        final Solver x = (Solver)element;
                        // tune defaults to 0 when the extra is absent; simulate recomputes the
                        // stage with the current tolerance series before its layer is redrawn and
                        // framed.
                        final int tuning = data.getIntExtra("tune", 0);
                        final String[] key = data.getStringArrayExtra("data");
                        x.simulate(tuning, key, getResTolerance().getValues(),
                                                getCapTolerance().getValues(),
                                                getIndTolerance().getValues());
                        sheetView.appendToLayer(element.listProperties(false), index);
                        sheetView.showFrame(index);
                    }
                }
                catch (CalcException ex)
                {
                    // A CalcException from simulate is reported and the layer is not redrawn.
                    UiHelper.showErrorMessage(this, ex.getMessage());
                }
                break;
            case ACT_CHART_MONTE:
                // Monte Carlo settings are kept for the next launch and persisted with the
                // circuit.
                simulationSettings = data.getSerializableExtra("settings");
                break;
            }
    }

    @Override public final void onBackPressed()
    {
        // Back reopens the wizard with the current circuit, if any, before the default handling
        // finishes this screen.
        final Intent intent = new Intent(this, WizardActivity.class);
        if (circuit != null)
            intent.putExtra("circuit", circuit);
        startActivity(intent);
        super.onBackPressed();
    }

    /** Change cascade view */
    @Override public final void onCheckedChanged(final RadioGroup group, final int id)
    {
        // Inverse of the id scheme in showStages: with group id 1, button id 5 gives stage 5 - 1 -
        // 1 = 3. clearCheck reports id -1, giving -3, which is ignored.
        final int stage = id - group.getId() - 1;
        if (stage >= 0)
            selectStage(stage);
    }

    /** Handle button clicks */
    @Override public final void onClick(final View control)
    {
        Intent intent;
        switch (control.getId())
        {
        // OK in the value dialog: apply the sweep to the stage recorded in pendingEdit, redraw
        // that layer, then fall through to clear pendingEdit. With no pending edit the click
        // returns without doing anything.
        case R.string.BtnPropOkId:
            if (pendingEdit != null)
                try
                {
                    // The stage comes from the edited component, not from stageIndex.
                    final int stageIndex = pendingEdit.chartType.stage;
                    final CircuitElement element = circuit.childAt(stageIndex);
                    element.setSweep(pendingEdit.name,
                                    pendingEdit.baseValue,
                                    getResTolerance().getValues(),
                                    getCapTolerance().getValues(),
                                    getIndTolerance().getValues());
                    final ArrayList<Component> k = element.listProperties(false);
                    sheetView.appendToLayer(k, stageIndex);
                    sheetView.invalidate();
                }
                catch (CalcException ex)
                {
                    // After a calculation error is reported the code still falls through, so the
                    // failed edit is dropped.
                    UiHelper.showErrorMessage(this, ex.getMessage());
                }
            else
                return;
            // No break;
        case R.string.BtnPropCancelId:
            pendingEdit = null;
            break;
        case R.drawable.ico_reset:
            // The reset dialog receives the cascade's list size and this activity as its listener.
            new ResetDialogBuilder(this, circuit.childListSize(), this);
            break;
        case R.drawable.ico_chart:
            openCharts();
            break;
        case R.drawable.ico_info:
            // Info opens only with a circuit and passes the remembered stage along.
            if (circuit != null)
                startActivity(new Intent(this, InformationActivity.class)
                    .putExtra("circuit", circuit)
                    .putExtra("stage", stageIndex));
            break;
        case R.drawable.ico_edit:
            if (circuit != null)
            {
                // Edit hands the whole circuit to the wizard and finishes this screen.
                intent = new Intent(this, WizardActivity.class)
                    .putExtra("circuit", circuit);
                startActivity(intent);
                finish();
            }
            break;
        case R.drawable.ico_wizard:
            // Unlike Edit, the wizard button passes only circuit.kind under "sch", not the
            // circuit.
            intent = new Intent(this, WizardActivity.class);
            if (circuit != null)
                intent.putExtra("sch", circuit.kind);
            startActivity(intent);
            finish();
            break;
        case R.drawable.ico_more:
            // Items are rebuilt on each tap from what the circuit exposes; nr is the order slot,
            // increased before each later add, so charts take slot 1, waveforms slot 2 when
            // present, and the rest follow in sequence. Without a circuit only Help is added, in
            // slot 2.
            final PopupMenu menu = new PopupMenu(this, control);
            menu.setOnMenuItemClickListener(this);
            final Menu items = menu.getMenu();
            int nr = 1;
            if (circuit != null)
            {
                if ((circuit.asType(FilterModel.class) != null) || (circuit.asType(Series.class) != null))
                    items.add(1, R.string.BtnPopCharts, 1, R.string.BtnPopCharts).setIcon(R.drawable.ico_chart);
                else if (circuit.asType(ComponentModel.class) != null)
                    items.add(1, R.string.BtnPopCharts, 1, R.string.BtnPopCharts).setIcon(R.drawable.ico_chart);
                // Waveforms always take the second slot
                if (circuit.asType(ParameterModel.class) != null)
                {
                    nr = 2;
                    items.add(1, R.string.BtnPopWaveforms, nr, R.string.BtnPopWaveforms).setIcon(R.drawable.ico_waves);
                }
                // Reverse cascade capabilities:
                int n = (circuit.childListSize() == 1) ? 1 : stageIndex;
                // n is the stage the tune and reverse items would act on, chosen by the same rule
                // as tuneStage; with several stages and stageIndex still -1 neither item is
                // offered.
                if (n >= 1)
                {
                    final CircuitElement stage = circuit.childAt(n);
                    if (stage instanceof Solver)
                        items.add(1, R.string.BtnPopTune, ++nr, R.string.BtnPopTune).setIcon(R.drawable.ico_tune);
                    try
                    {
                        // Reverse cascade is listed only when setValue("void", 10.0) on that stage
                        // completes without a CalcException.
                        stage.setValue("void", 10.0);
                        items.add(1, R.string.BtnPopReverseCascade, ++nr, R.string.BtnPopReverseCascade).setIcon(R.drawable.ico_reverse);
                    }
                    catch (CalcException ex)
                    {
                        // Intentionally blank
                    }
                }
                // Monte Carlo is offered only when the cascade exposes a Simulation.
                if (circuit.asType(Simulation.class) != null)
                    items.add(1, R.string.BtnPopMonte, ++nr, R.string.BtnPopMonte).setIcon(R.drawable.ico_monte_carlo);
                items.add(1, R.string.BtnPopBom, ++nr, R.string.BtnPopBom).setIcon(R.drawable.ico_bom);
                items.add(1, R.string.BtnPopShare, ++nr, R.string.BtnPopShare).setIcon(R.drawable.ico_share);
                items.add(1, R.string.BtnPopClear, ++nr, R.string.BtnPopClear).setIcon(R.drawable.ico_clear_sch);
                items.add(1, R.string.BtnPopResources, ++nr, R.string.BtnPopResources).setIcon(R.drawable.ico_resources);
            }
            // Help is always added, with or without a circuit.
            items.add(1, R.string.BtnPopHelp, ++nr, R.string.BtnPopHelp).setIcon(R.drawable.ico_help);
            UiHelper.addMenuIcons(this, menu);
            menu.show();
            break;
        default:
            break;
        }
    }

    /** Update the chart button on configuration change */
    @Override public final void onConfigurationChanged(final Configuration config)
    {
        // Orientation can change the chart button's visibility, so it is recomputed here.
        super.onConfigurationChanged(config);
        updateChartButton();
    }

    /** Create this object */
    @Override protected final void onCreate(final Bundle hint)
    {
        // Theme and the no-title feature are set before super.onCreate and setContentView;
        // requestWindowFeature must be called before any content is set.
        setTheme(TheApp.themeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(hint);

        // Create main UI layout
        final LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        final LinearLayout.LayoutParams wideParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(fillParams);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // Create button panel
        LinearLayout panel = new LinearLayout(this);
        // Weight 1 with zero width splits the row evenly among the edit, info, chart and reset
        // buttons, while the wizard and more buttons keep their natural width.
        final LinearLayout.LayoutParams expandParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        panel.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_wizard, this));
        panel.addView(editButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_edit, this), expandParams);
        panel.addView(infoButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_info, this), expandParams);
        panel.addView(chartButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_chart, this), expandParams);
        panel.addView(resetButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_reset, this), expandParams);
        panel.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_more, this));
        mainLayout.addView(panel, wideParams);

        // Create title view
        titleView = UiHelper.createTitleView(this, "");
        mainLayout.addView(titleView, wideParams);

        // Create cascade navigation view
        stageGroup = new RadioGroup(this);
        // Group id 1 is the base for stage button ids: showStages gives the buttons ids 2, 3, and
        // so on, and onCheckedChanged subtracts it back out.
        stageGroup.setId(1);
        stageGroup.setOrientation(LinearLayout.HORIZONTAL);
        stageScroll = new HorizontalScrollView(this);
        stageScroll.addView(stageGroup);
        // Hidden until showStages finds at least two stages.
        stageScroll.setVisibility(View.GONE);
        mainLayout.addView(stageScroll, wideParams);

        // Create tolerance selectors
        panel = new LinearLayout(this);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        resSpinner = new Spinner(this);
        capSpinner = new Spinner(this);
        indSpinner = new Spinner(this);
        resSpinner.setAdapter(UiHelper.createArrayAdapter(this, ESeries.values()));
        capSpinner.setAdapter(UiHelper.createArrayAdapter(this, ESeries.values()));
        indSpinner.setAdapter(UiHelper.createArrayAdapter(this, ESeries.values()));
        // Defaults that loadSettings may override; they also stand when stored names fail to
        // parse.
        resSpinner.setSelected(false);
        resSpinner.setSelection(ESeries.E96.ordinal(), false);
        capSpinner.setSelected(false);
        capSpinner.setSelection(ESeries.E24.ordinal(), false);
        indSpinner.setSelected(false);
        indSpinner.setSelection(ESeries.E24.ordinal(), false);
        panel.addView(UiHelper.createRightAlignedText(this, R.string.SchLblResTol));
        panel.addView(resSpinner, expandParams);
        panel.addView(UiHelper.createRightAlignedText(this, R.string.SchLblCapTol));
        panel.addView(capSpinner, expandParams);
        panel.addView(UiHelper.createRightAlignedText(this, R.string.SchLblIndTol));
        panel.addView(indSpinner, expandParams);
        mainLayout.addView(panel, wideParams);

        // Create sheet view
        sheetView = new SchematicView(this, this, true);
        mainLayout.addView(sheetView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(mainLayout);

        // Load initial user settings
        loadSettings();

        // Display starting layout
        circuit = (CompositeElement)getIntent().getSerializableExtra("new");
        try
        {
            // New circuit defined ?
            if (circuit != null)
            {
                // A new circuit is added to favorites and computed in the background; CheckTask
                // later calls setCircuit, which also clears the settings just loaded.
                TheApp.addFavorite((Indexed)circuit.kind, null);
                runningTask = new CheckTask(this,
                                                                    getResTolerance().getValues(),
                                                                    getCapTolerance().getValues(),
                                                                    getIndTolerance().getValues());
                runningTask.execute();
            }
            else
            {
                // Restores the saved circuit without recomputing, using the same layer order as
                // setCircuit. Any exception here, including having no saved circuit to decode, is
                // caught below and leaves circuit null.
                final String text = getSharedPreferences("CircuitCalculator", MODE_PRIVATE).getString(CIRCUIT_KEY, null);
                circuit = (CompositeElement)TheApp.decodeObject(text);
                sheetView.clearLayers();
                sheetView.setSheet(circuit.childAt(0).collectProperties(false));
                final int n = circuit.childListSize();
                for (int i = 1; i <= n; ++i)
                    sheetView.addLayer(circuit.childAt(i).collectProperties(false));
                showStages(circuit);
                sheetView.showFrame(stageIndex);
                titleView.setText(circuit.kind.toString());
            }
        }
        catch (Exception ex)
        {
            circuit = null;
        }

        // Establish event listeners
        capSpinner.setOnItemSelectedListener(this);
        resSpinner.setOnItemSelectedListener(this);
        indSpinner.setOnItemSelectedListener(this);

        // Update internal controls state
        updateButtons();
        updateChartButton();
    }

    /** Invoke full cascade recalculation on tolerance change */
    @Override public final void onItemSelected(final AdapterView peer, final View control, final int index,final long id)
    {
        // Changing any series reruns a full sweep only when a circuit is shown and no task is
        // held; a change made while a task runs is not picked up later.
        if ((circuit != null) && (runningTask == null))
        {
            runningTask = new ReviewTask(this,
                                                                getResTolerance().getValues(),
                                                                getCapTolerance().getValues(),
                                                                getIndTolerance().getValues());
            runningTask.execute();
        }
    }

    /** Nothing to do when the selection is cleared */
    @Override public final void onNothingSelected(final AdapterView peer)
    {
        // Intentionally blank
    }

    /** Handle popup menu selection */
    @Override public final boolean onMenuItemClick(final MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.string.BtnPopHelp:
            if (circuit != null)
            {
                // With a circuit the help topic is its kind's enum name; otherwise the general
                // schematic page.
                UiHelper.showHelp(this, circuit.kind.name(), null);
                return true;
            }
            UiHelper.showHelp(this, "help", "schematic");
            return true;
        case R.string.BtnPopResources:
            // circuit.kind is cast to Schematic, and its settings and notes are passed as encoded
            // strings.
            if (circuit != null)
                startActivity(new Intent(this, ResourceListActivity.class)
                    .putExtra("tools", TheApp.encodeObject(((Schematic)circuit.kind).getSettings()))
                    .putExtra("notes", TheApp.encodeObject(((Schematic)circuit.kind).getNotes())))
                    ;
            return true;
        case R.string.BtnPopWaveforms:
            // The waveforms item is added only when the cascade exposes a ParameterModel, and this
            // check repeats that condition.
            final Object waves = circuit.asType(ParameterModel.class);
            if (waves != null)
                startActivity(new Intent(this, WaveformsActivity.class).putExtra("Waves", (ParameterModel)waves));
            return true;
        case R.string.BtnPopCharts:
            openCharts();
            return true;
        case R.string.BtnPopTune:
            tuneStage();
            return true;
        case R.string.BtnPopMonte:
            // The Simulation's circuit, the three tolerance series and the saved settings go to
            // the Monte Carlo screen; its result returns under ACT_CHART_MONTE.
            final Object model = circuit.asType(Simulation.class);
            if (model != null)
                startActivityForResult(new Intent(this, MonteCarloActivity.class)
                    .putExtra("monte", ((Simulation)model).getCircuit())
                    .putExtra("res", getResTolerance())
                    .putExtra("cap", getCapTolerance())
                    .putExtra("ind", getIndTolerance())
                    .putExtra("settings", simulationSettings),
                    ACT_CHART_MONTE);
            return true;
        case R.string.BtnPopClear:
            // Confirmation dialog with a centered custom title; only OK clears the circuit, Cancel
            // just closes the dialog.
            final TextView title = new TextView(this);
            title.setTextAppearance(this, android.R.style.TextAppearance_DialogWindowTitle);
            title.setText(R.string.TitleConfirm);
            title.setGravity(Gravity.CENTER);
            final TextView text = new TextView(this);
            text.setText(R.string.SchMsgClearConfirm);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            new AlertDialog.Builder(this)
            .setCustomTitle(title)
            .setView(text)
            .setPositiveButton(R.string.BtnTxtOk, new DialogInterface.OnClickListener()
            {
                @Override public final void onClick(final DialogInterface dlg, final int which)
                {
                    setCircuit(null);
                }
            })
            .setNegativeButton(R.string.BtnTxtCancel, null)
            .show();
            return true;
        case R.string.BtnPopShare:
            if (circuit != null)
            {
                // The report is rendered with the Light shape theme; the current theme is restored
                // afterwards, also after an error, because the catch does not rethrow.
                Shape.applyTheme("Light");
                try
                {
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/html")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Intent.EXTRA_SUBJECT, TheApp.sanitizeFileName(circuit.kind.toString()))
                    .putExtra(Intent.EXTRA_TEXT, HtmlReport.buildCircuitReport(circuit,
                                                                                getResTolerance(),
                                                                                getCapTolerance(),
                                                                                getIndTolerance())),
                                                                                getString(R.string.TitleShareDesign)));
                }
                catch (Exception ex)
                {
                    UiHelper.showErrorMessage(this, ex.getLocalizedMessage());
                }
                Shape.applyTheme(TheApp.currentThemeName());
            }
            return true;
        case R.string.BtnPopBom:
            if (circuit != null)
                startActivity(new Intent(this, BOMActivity.class)
                    .putExtra("circuit", circuit)
                    .putExtra("stage", stageIndex));
            return true;
        case R.string.BtnPopReverseCascade:
            // Unlike tuneStage, the tolerances go as spinner positions rather than ESeries values,
            // and this screen finishes after launching.
            startActivity(new Intent(this, ReverseActivity.class)
                .putExtra("stage", circuit.childAt((circuit.childListSize() == 1) ? 1 : stageIndex))
                .putExtra("res", resSpinner.getSelectedItemPosition())
                .putExtra("cap", capSpinner.getSelectedItemPosition())
                .putExtra("ind", indSpinner.getSelectedItemPosition()));
            finish();
            return true;
        default:
            break;
        }
        // Unhandled items return false so the menu can process them elsewhere.
        return false;
    }

    /** Save settings */
    @Override protected final void onPause()
    {
        // Saving on every pause lets a later onCreate without a "new" extra restore the circuit,
        // stage and settings.
        saveSettings();
        super.onPause();
    }

    /** Cancel background work on stop */
    @Override protected final void onStop()
    {
        // Leaving the screen cancels background work; the task's onCancelled clears runningTask
        // when its activity is still attached.
        if (runningTask != null)
            runningTask.cancel(true);
        super.onStop();
    }
}
