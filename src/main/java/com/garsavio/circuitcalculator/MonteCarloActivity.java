/*
 * Runs a tolerance analysis on a circuit passed in the launching intent and plots, for each
 * voltmeter row, the nominal response with the lowest and highest values reached across the runs.
 * Pressing execute first checks the input fields and writes them into circuitModel.params. A
 * background thread then solves the circuit once at nominal values. For each of sweepCount runs,
 * stepSamples moves the resistors, capacitors and inductors to nominal plus or minus their
 * tolerance, and the low/high envelopes are widened. Frequency runs use CircuitSolver and the mag*
 * arrays, time runs NonlinearStamper and the time* arrays, and the worker reaches the UI only
 * through mainHandler posts while checking the volatile running flag before each run.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.stamp.Adjustable;
import app.stamp.Capacitor;
import app.stamp.CircuitSolver;
import app.stamp.Element;
import app.stamp.Inductor;
import app.stamp.InductorOpAmp;
import app.stamp.NonlinearStamper;
import app.stamp.PhasorElement;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Sweep;
import app.stamp.Switch;
import app.stamp.VoltageSource;
import app.stamp.Voltmeter;
import math.Complex;
import model.ESeries;
import model.FrequencyUnit;
import model.Simulation;
import model.TimeUnit;
import model.UnitFormatter;
import widgets.PlotView;
import widgets.UiHelper;

import java.util.ArrayList;

public class MonteCarloActivity extends Activity
        implements View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        View.OnKeyListener,
        View.OnFocusChangeListener,
        TextView.OnEditorActionListener {

    // widgets
    private Spinner analysisSpinner;
    private PlotView chartView;
    /**
     * Execute and stop share one slot in the command bar; setRunning shows one and hides the
     * other.
     */
    private ImageButton executeButton;
    private ImageButton stopButton;
    private ImageButton resetButton;
    private ProgressBar progressBar;
    /**
     * Chooses which SettingsGroup's fields showGroupFields places into paramContainer.
     */
    private Spinner groupSpinner;
    /**
     * Holds only the fields of the selected settings group; its children are replaced on every
     * group change.
     */
    private LinearLayout paramContainer;

    // parameter views
    private EditText runsField;
    /**
     * Holds params.skipCount, which prepareRun uses as the starting offset of the sign indexes
     * when the runs cannot cover every combination.
     */
    private EditText seedField;
    /**
     * Tolerance fields are edited in percent; validateInputs stores them as fractions, so 5
     * becomes 0.05, and loadFieldsFromModel multiplies by 100 again.
     */
    private EditText resistorTolField;
    private EditText capacitorTolField;
    private EditText inductorTolField;
    /**
     * Edited in dB; validateInputs converts it to a ratio with dbVoltageRatio and requires at
     * least 1000, while loadFieldsFromModel fills it from params.inputResistance.
     */
    private EditText adcField;
    /**
     * Parsed with the MHz factor by validateInputs and filled from params.outputResistance by
     * loadFieldsFromModel.
     */
    private EditText gbwField;
    /**
     * The range fields are read both by validateInputs before a run and by
     * applyFreqRange/applyTimeRange, which only rescale the chart without solving again.
     */
    private EditText freqLowField;
    private EditText freqHighField;
    private Spinner freqLowUnit;
    private Spinner freqHighUnit;
    private EditText timeMaxField;
    private Spinner timeUnit;
    /**
     * Shared by both domains: validateInputs stores it as params.points for frequency charts and
     * as params.steps for time charts; it sits in the chart bar, not in paramContainer.
     */
    private EditText pointsField;

    /**
     * The Sweep from the "monte" extra; the nominal part lists are taken from it and resetSettings
     * copies its params back into circuitModel.
     */
    private Simulation.Sweep config = null;
    /**
     * Working Sweep built from config; its params hold the edited settings and its element list is
     * what the solvers run and what tolerances are written into.
     */
    private Simulation.Sweep circuitModel = null;
    /**
     * Each voltmeter contributes one result row per solved switch setting; countSamples multiplies
     * by this length.
     */
    private Voltmeter[] voltmeters;
    private Switch[] switches;
    /**
     * Angular frequencies in rad/s (Hz times 2π) set by allocateFreqArrays; plotResult divides by
     * 2π for the axis.
     */
    private double[] freqs = null;
    // frequency domain results
    private double[][] magA = null;
    /**
     * All frequency arrays are indexed [row][frequency]: magA holds the nominal magnitude, magB
     * the nominal phase in degrees, and the Low/High arrays (B for phase) the smallest and largest
     * values seen over all runs.
     */
    private double[][] magB = null;
    private double[][] magLow = null;
    private double[][] magLowB = null;
    private double[][] magHigh = null;
    private double[][] magHighB = null;
    // time domain results
    private double[][] timeA = null;
    /**
     * Indexed [row][step]; timeA is the nominal voltage and timeLow/timeHigh the envelope over all
     * runs.
     */
    private double[][] timeLow = null;
    private double[][] timeHigh = null;
    /**
     * Set on the UI thread when a run starts and cleared by stop, finish and onDestroy; volatile
     * so the worker thread sees the change before its next run.
     */
    private volatile boolean running = false;
    // posts UI updates from the simulation thread
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // components
    private ArrayList nominalResistors;
    /**
     * The *Params lists hold circuitModel elements that applyTolerances writes, while the nominal*
     * lists hold config elements whose values serve as the base; both are matched by position.
     */
    private ArrayList resistorParams;
    private ArrayList capacitorParams;
    private ArrayList inductorParams;
    private ArrayList nominalCapacitors;
    private ArrayList nominalInductors;
    /**
     * Chosen in prepareRun: exhaustive only when at most 16 parts exist and sweepCount reaches the
     * number of sign combinations.
     */
    private int sweepModeState = 0; // 0 = exhaustive, 1 = non-directed
    /**
     * Bitmask of sign choices for the next stepSamples call, where bit i set gives part i
     * +tolerance; capIndex and indIndex do the same for capacitors and inductors.
     */
    private int resIndex = 0;
    private int capIndex = 0;
    private int indIndex = 0;

    /**
     * Replots whichever chart type the analysis spinner shows; posted from the worker so partial
     * envelopes appear during a run.
     */
    private void analyzeSelected() {
        final Simulation.ChartType chart = (Simulation.ChartType) analysisSpinner.getSelectedItem();
        plotResult(chart);
    }

    private void showToast(int textId) {
        UiHelper.showResourceMessage(this, textId);
    }

    private void setProgressValue(int value) {
        progressBar.setProgress(value);
    }

    /**
     * Called on the worker thread; the plot itself runs later on the main looper and reads the
     * arrays the worker keeps updating, so an intermediate plot shows the envelope reached so far.
     */
    private void postResultsUpdate() {
        mainHandler.post(this::analyzeSelected);
    }

    /**
     * Lets the worker report a failure as a toast, since it cannot touch views itself.
     */
    private void postError(int textId) {
        mainHandler.post(() -> showToast(textId));
    }

    /**
     * Progress values count runs, matching progressBar.setMax(sweepCount) in startFreqRun and
     * startTimeRun.
     */
    private void postProgress(int value) {
        mainHandler.post(() -> setProgressValue(value));
    }

    /**
     * A view that still has a parent cannot be added to another ViewGroup, so each field is
     * removed from its current parent before showGroupFields re-adds it.
     */
    private void detachView(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * removeAllViews also drops the label TextViews, which showGroupFields creates anew each time.
     */
    private void clearParamViews() {
        paramContainer.removeAllViews();
        detachView(runsField);
        detachView(seedField);
        detachView(resistorTolField);
        detachView(capacitorTolField);
        detachView(inductorTolField);
        detachView(adcField);
        detachView(gbwField);
    }

    /**
     * Restores the settings carried by config, including the tolerances and run count set in
     * onCreate; loadFieldsFromModel then recreates the result arrays, so earlier results are
     * dropped.
     */
    private void resetSettings() {
        circuitModel.params.copyFrom(config.params);
        loadFieldsFromModel();
    }

    /**
     * Passing true gives the idle state (execute shown, reset enabled); false shows stop and
     * disables reset while the worker runs, and onRunComplete passes true when it ends.
     */
    private void setRunning(boolean enabled) {
        resetButton.setEnabled(enabled);
        if (enabled) {
            stopButton.setVisibility(View.GONE);
            executeButton.setVisibility(View.VISIBLE);
        } else {
            executeButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one PlotView.Sample per x point whose values are laid out row by row as nominal, low,
     * high, so two result rows give six series ordered nominal0, low0, high0, nominal1, low1,
     * high1. Frequency charts use Hz on the x axis, time charts multiples of the step size.
     */
    private void plotResult(final Simulation.ChartType chartType) {
        chartView.clearOverlays();
        // Sized for whichever domain has more points; the list still grows if more are added.
        final ArrayList<PlotView.Sample> plotData = new ArrayList<>(Math.max(freqs.length, circuitModel.params.steps));
        switch (chartType) {
            // Raw magnitudes exactly as computed by Complex.abs in runFreqMonteCarlo.
            case Magnitude_V:
                for (int i = 0; i < freqs.length; ++i) {
                    final double[] values = new double[magA.length * 3];
                    for (int j = 0, k = 0; k < values.length; ++j, k += 3) {
                        values[k] = magA[j][i];
                        values[k + 1] = magLow[j][i];
                        values[k + 2] = magHigh[j][i];
                    }
                    plotData.add(new PlotView.Sample(freqs[i] / (2 * Math.PI), values));
                }
                chartView.setData(plotData, magA.length * 3, 1, null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatSignedVolt);
                break;
            case Magnitude_times:
                for (int i = 0; i < freqs.length; ++i) {
                    final double[] values = new double[magA.length * 3];
                    for (int j = 0, k = 0; k < values.length; ++j, k += 3) {
                        values[k] = magA[j][i];
                        values[k + 1] = magLow[j][i];
                        values[k + 2] = magHigh[j][i];
                    }
                    plotData.add(new PlotView.Sample(freqs[i] / (2 * Math.PI), values));
                }
                chartView.setData(plotData, magA.length * 3, 1, null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatScientific);
                break;
            // Each of the three values is converted on its own, so the low series in dB is the dB
            // of the smallest magnitude seen.
            case Magnitude_dB:
                for (int i = 0; i < freqs.length; ++i) {
                    final double[] values = new double[magA.length * 3];
                    for (int j = 0, k = 0; k < values.length; ++j, k += 3) {
                        values[k] = UnitFormatter.voltageToDb(Math.abs(magA[j][i]));
                        values[k + 1] = UnitFormatter.voltageToDb(Math.abs(magLow[j][i]));
                        values[k + 2] = UnitFormatter.voltageToDb(Math.abs(magHigh[j][i]));
                    }
                    plotData.add(new PlotView.Sample(freqs[i] / (2 * Math.PI), values));
                }
                chartView.setData(plotData, magA.length * 3, 1, null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatScientific);
                break;
            case Magnitude_dBu:
                for (int i = 0; i < freqs.length; ++i) {
                    final double[] values = new double[magA.length * 3];
                    for (int j = 0, k = 0; k < values.length; ++j, k += 3) {
                        values[k] = UnitFormatter.voltsToDbm(magA[j][i]);
                        values[k + 1] = UnitFormatter.voltsToDbm(magLow[j][i]);
                        values[k + 2] = UnitFormatter.voltsToDbm(magHigh[j][i]);
                    }
                    plotData.add(new PlotView.Sample(freqs[i] / (2 * Math.PI), values));
                }
                chartView.setData(plotData, magA.length * 3, 1, null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatScientific);
                break;
            // Reads the magB family; low and high are the smallest and largest phase in degrees
            // seen across runs, taken point by point without unwrapping.
            case Phase_deg:
                for (int i = 0; i < freqs.length; ++i) {
                    final double[] values = new double[magB.length * 3];
                    for (int j = 0, k = 0; k < values.length; ++j, k += 3) {
                        values[k] = magB[j][i];
                        values[k + 1] = magLowB[j][i];
                        values[k + 2] = magHighB[j][i];
                    }
                    plotData.add(new PlotView.Sample(freqs[i] / (2 * Math.PI), values));
                }
                chartView.setData(plotData, magB.length * 3, 9, null, 0, UnitFormatter::formatHertz, UnitFormatter::formatDegrees);
                break;
            // Besides the curves, finds for each row the lowest point of its low envelope and the
            // highest point of its high envelope and marks them with their voltage.
            case TransientVoltage: {
                chartView.clearOverlays();
                final double step = circuitModel.params.getStepSize();
                double time = 0;
                // infMin and infMax start at plus and minus infinity so the first step replaces
                // them; xMin and xMax keep the time at which each extreme occurred.
                final double[] infMin = new double[timeA.length];
                final double[] xMin = new double[timeA.length];
                final double[] infMax = new double[timeA.length];
                final double[] xMax = new double[timeA.length];
                for (int i = 0; i < timeA.length; ++i) {
                    infMin[i] = Double.POSITIVE_INFINITY;
                    infMax[i] = Double.NEGATIVE_INFINITY;
                    xMin[i] = 0;
                    xMax[i] = 0;
                }
                for (int i = 0; i < circuitModel.params.steps; ++i) {
                    final double[] values = new double[timeA.length * 3];
                    // k advances three times per row, so the loop ends exactly when values is
                    // full.
                    for (int j = 0, k = 0; k < values.length; ++j) {
                        values[k++] = timeA[j][i];
                        final double valueMin = timeLow[j][i];
                        if (infMin[j] > valueMin) {
                            infMin[j] = valueMin;
                            xMin[j] = time;
                        }
                        values[k++] = valueMin;
                        final double valueMax = timeHigh[j][i];
                        if (infMax[j] < valueMax) {
                            infMax[j] = valueMax;
                            xMax[j] = time;
                        }
                        values[k++] = valueMax;
                    }
                    plotData.add(new PlotView.Sample(time, values));
                    // Time is accumulated by adding step, the same way runTimeSweep advances it,
                    // so plotted times line up with solved ones.
                    time += step;
                }
                for (int i = 0; i < timeA.length; ++i) {
                    chartView.addMarker(1, xMin[i], infMin[i], UnitFormatter.formatSignedVolt(infMin[i]));
                    chartView.addMarker(2, xMax[i], infMax[i], UnitFormatter.formatSignedVolt(infMax[i]));
                }
                chartView.setData(plotData, timeA.length * 3, 0, null, 0, UnitFormatter::formatSeconds, UnitFormatter::formatSignedVolt);
            }
            break;
            // Same layout as TransientVoltage but without extreme markers and with plain number
            // formatting on the y axis.
            case StepResponse: {
                chartView.clearOverlays();
                final double step = circuitModel.params.getStepSize();
                double time = 0;
                for (int i = 0; i < circuitModel.params.steps; ++i) {
                    final double[] values = new double[timeA.length * 3];
                    for (int j = 0, k = 0; k < values.length; ++j, k += 3) {
                        values[k] = timeA[j][i];
                        values[k + 1] = timeLow[j][i];
                        values[k + 2] = timeHigh[j][i];
                    }
                    plotData.add(new PlotView.Sample(time, values));
                    time += step;
                }
                chartView.setData(plotData, timeA.length * 3, 0, null, 0, UnitFormatter::formatSeconds, UnitFormatter::formatScientific);
            }
            break;
            // Estimates group delay per nominal row from neighbouring phase samples: the phase
            // drop in degrees between freqs[i-1] and freqs[i], turned into radians, times 1e6,
            // divided by the angular step df. Only one value per row is plotted, so no envelopes
            // appear, and the first frequency has no sample.
            case GroupDelay: {
                final double[] lastPhaseDiff = new double[magB.length];
                for (int i = 1; i < freqs.length; ++i) {
                    final double[] values = new double[magB.length];
                    final double df = freqs[i] - freqs[i - 1];
                    for (int j = 0; j < values.length; ++j) {
                        double phDiff = magB[j][i - 1] - magB[j][i];
                        // on a phase wrap reuse the previous difference
                        if (Math.abs(phDiff) > 90.0) {
                            // lastPhaseDiff starts at 0, so a wrap between the first two
                            // frequencies yields 0. Example: phases -170 then +175 differ by -345,
                            // more than 90 in size, so the previous difference is reused.
                            phDiff = lastPhaseDiff[j];
                        } else {
                            lastPhaseDiff[j] = phDiff;
                        }
                        // Example: a drop of 9 degrees between points 1000 rad/s apart gives
                        // 0.15708 * 1e6 / 1000, about 157.
                        values[j] = Math.toRadians(phDiff) * 1e6 / df;
                    }
                    plotData.add(new PlotView.Sample(freqs[i] / (2 * Math.PI), values));
                }
                chartView.setData(plotData, magB.length, 1, null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatScientific);
            }
            break;
        }
    }

    /**
     * Rescales the chart's x range to the typed frequency limits without solving again, each limit
     * parsed with the factor of its own unit spinner. Non-positive or unparsable limits show the
     * MonteExFreq message; equal limits are ignored silently; reversed limits are swapped, so
     * 10000 and 100 become the range 100 to 10000.
     */
    private void applyFreqRange() {
        try {
            double minimum = UnitFormatter.parseScaledValue(freqLowField
                    .getText()
                    .toString(), ((FrequencyUnit) freqLowUnit.getSelectedItem()).getFactor());
            double maximum = UnitFormatter.parseScaledValue(freqHighField
                    .getText()
                    .toString(), ((FrequencyUnit) freqHighUnit.getSelectedItem()).getFactor());
            if (minimum <= 0 || maximum <= 0) {
                throw new NumberFormatException();
            } else if (minimum == maximum) {
                return;
            }
            if (minimum > maximum) {
                // maximum, minimum = minimum, maximum
                double tmp = minimum;
                minimum = maximum;
                maximum = tmp;
            }
            chartView.updateRange(minimum, maximum);
            chartView.invalidate();
        } catch (NumberFormatException ignored) {
            UiHelper.showResourceMessage(this, R.string.MonteExFreq);
        }
    }

    /**
     * Rebuilds paramContainer for the chosen group; numeric fields share one weight so they split
     * the free width, while labels and unit spinners keep their natural width. The same EditText
     * instances are reused, so typed values survive switching groups.
     */
    private void showGroupFields(final SettingsGroup group) {
        clearParamViews();
        final LinearLayout.LayoutParams layoutGroup = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        switch (group) {
            case RunOptions:
                paramContainer.addView(UiHelper.createRightAlignedText(this, R.string.MonteLblRuns));
                paramContainer.addView(runsField, layoutGroup);
                paramContainer.addView(UiHelper.createRightAlignedText(this, R.string.MonteLblSeed));
                paramContainer.addView(seedField, layoutGroup);
                break;
            case Tolerances:
                paramContainer.addView(UiHelper.createRightAlignedText(this, R.string.MonteLblTolRes));
                paramContainer.addView(resistorTolField, layoutGroup);
                paramContainer.addView(UiHelper.createRightAlignedText(this, R.string.MonteLblTolCap));
                paramContainer.addView(capacitorTolField, layoutGroup);
                paramContainer.addView(UiHelper.createRightAlignedText(this, R.string.MonteLblTolInd));
                paramContainer.addView(inductorTolField, layoutGroup);
                break;
            case OpAmpParameters:
                paramContainer.addView(UiHelper.createRightAlignedText(this, R.string.MonteLblAdc));
                paramContainer.addView(adcField, layoutGroup);
                paramContainer.addView(UiHelper.createRightAlignedText(this, R.string.MonteLblGbw));
                paramContainer.addView(gbwField, layoutGroup);
                break;
            case FrequencyRange:
                paramContainer.addView(freqLowField, layoutGroup);
                paramContainer.addView(freqLowUnit);
                paramContainer.addView(UiHelper.createRightAlignedText(this, "…"));
                paramContainer.addView(freqHighField, layoutGroup);
                paramContainer.addView(freqHighUnit);
                break;
            case TimeRange:
                paramContainer.addView(UiHelper.createRightAlignedText(this, R.string.MonteLblTimeMax));
                paramContainer.addView(timeMaxField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                paramContainer.addView(timeUnit);
                break;
        }
    }

    /**
     * Sets the chart x range to 0..maximum; a non-positive or unparsable value shows MonteExTime.
     * Unlike applyFreqRange it catches every Exception, including a failing cast of the unit.
     */
    private void applyTimeRange() {
        try {
            final double maximum = UnitFormatter.parseScaledValue(timeMaxField
                    .getText()
                    .toString(), ((TimeUnit) timeUnit.getSelectedItem()).getFactor());
            if (maximum <= 0) {
                throw new NumberFormatException();
            }
            chartView.updateRange(0, maximum);
            chartView.invalidate();
        } catch (Exception ignored) {
            UiHelper.showResourceMessage(this, R.string.MonteExTime);
        }
    }

    /**
     * Copies circuitModel.params into the input fields and then recreates every result array with
     * countSamples rows, discarding earlier results. It must run after the views exist and before
     * plotResult is reached, since plotResult reads freqs and the rows allocated here.
     */
    private void loadFieldsFromModel() {
        runsField.setText(UnitFormatter.formatScientific(circuitModel.params.sweepCount));
        seedField.setText(UnitFormatter.formatScientific(circuitModel.params.skipCount));
        resistorTolField.setText(UnitFormatter.formatScientific(circuitModel.params.resistorTolerance * 100.0));
        capacitorTolField.setText(UnitFormatter.formatScientific(circuitModel.params.capacitorTolerance * 100.0));
        inductorTolField.setText(UnitFormatter.formatScientific(circuitModel.params.inductorTolerance * 100.0));
        gbwField.setText(UnitFormatter.formatHertz(circuitModel.params.outputResistance));
        // The stored ratio is converted to dB and rounded to four significant digits before being
        // shown.
        adcField.setText(UnitFormatter.formatScientific(UnitFormatter.roundUpSignificant(UnitFormatter.voltageToDb(circuitModel.params.inputResistance), 4)));
        {
            double lowFreq = circuitModel.params.minimum;
            freqLowField.setText(UnitFormatter.formatHertz(lowFreq));
            // The unit spinner is set to the unit that pickEntry picks for the stored value.
            freqLowUnit.setSelection(((Enum) UnitFormatter.pickEntry(FrequencyUnit.values(), lowFreq, 4)).ordinal());
        }
        {
            final double highFreq = circuitModel.params.maximum;
            freqHighField.setText(UnitFormatter.formatHertz(highFreq));
            freqHighUnit.setSelection(((Enum) UnitFormatter.pickEntry(FrequencyUnit.values(), highFreq, 4)).ordinal());
        }
        {
            final double timeMax = circuitModel.params.delta;
            timeMaxField.setText(UnitFormatter.formatSeconds(timeMax));
            timeUnit.setSelection(((Enum) UnitFormatter.pickEntry(TimeUnit.values(), timeMax, 4)).ordinal());
        }
        // The shared field shows points here; onItemSelected switches it to steps when a time
        // chart is chosen.
        pointsField.setText(Integer.toString(circuitModel.params.points));
        // Arrays for both domains are allocated so switching chart types never reaches a null row.
        int sampleCount = countSamples();
        magA = new double[sampleCount][];
        magB = new double[sampleCount][];
        magLow = new double[sampleCount][];
        magLowB = new double[sampleCount][];
        magHigh = new double[sampleCount][];
        magHighB = new double[sampleCount][];
        timeA = new double[sampleCount][];
        timeLow = new double[sampleCount][];
        timeHigh = new double[sampleCount][];
        allocateFreqArrays(circuitModel.params.points);
        allocateTimeArrays(circuitModel.params.steps);
    }

    /**
     * Recursively tries every throw of every switch from switchIndex onward, so all throw
     * combinations are solved. freqSample is the first result row for the current combination;
     * each leaf adds voltmeters.length rows. The return value is the next free row, or -1 when the
     * solver reports failure. Rows are filled in the nesting order of the switches, with the last
     * switch changing fastest.
     */
    private int sweepOpAmpSamples(final CircuitSolver solver, final Complex[][] results, int freqSample, int switchIndex) {
        if (switchIndex >= switches.length) {
            // sweep frequencies
            for (int i = 0; i < freqs.length; ++i) {
                // step returning true is treated as a solver failure and aborts the whole
                // recursion.
                if (solver.step(freqs[i])) {
                    return -1;
                }
                for (int j = 0; j < voltmeters.length; ++j) {
                    // recordReading receives the preallocated Complex for this row and frequency;
                    // runFreqMonteCarlo reads it back afterwards.
                    voltmeters[j].recordReading(results[freqSample + j][i]);
                }
            }
            return freqSample + voltmeters.length;
        }
        final Switch paramSwitch = switches[switchIndex];
        for (int i = 0; i < paramSwitch.getThrowCount(); ++i) {
            paramSwitch.setActiveThrow(i);
            freqSample = sweepOpAmpSamples(solver, results, freqSample, switchIndex + 1);
            if (freqSample < 0) {
                return -1;
            }
        }
        return freqSample;
    }

    /**
     * Time-domain counterpart of sweepOpAmpSamples: recurses over every throw of every switch and
     * at each leaf runs all params.steps time points from time 0, writing voltmeters.length rows
     * starting at timeSample. It returns the next free row, or -1 once iterate reports failure.
     * Example: two voltmeters and switches of 2 and 3 throws fill rows 0 to 11, six combinations
     * of two rows each.
     */
    private int sweepTimeSamples(final NonlinearStamper solver, final double[][] results, double step, int timeSample, int switchIndex) {
        if (switchIndex >= switches.length) {
            // sweep time
            double time = 0;
            for (int i = 0; i < circuitModel.params.steps; ++i) {
                // iterate gets increasing times starting from 0 for each switch combination.
                if (solver.iterate(time)) {
                    return -1;
                }
                for (int j = 0; j < voltmeters.length; ++j) {
                    results[timeSample + j][i] = voltmeters[j].getVoltage();
                }
                time += step;
            }
            return timeSample + voltmeters.length;
        }
        final Switch paramSwitch = switches[switchIndex];
        for (int i = 0; i < paramSwitch.getThrowCount(); ++i) {
            paramSwitch.setActiveThrow(i);
            timeSample = sweepTimeSamples(solver, results, step, timeSample, switchIndex + 1);
            if (timeSample < 0) {
                return -1;
            }
        }
        return timeSample;
    }

    /**
     * Writes argDegrees of each reading into the reused phaseArray, which must be at least as long
     * as solverResults; both have freqs.length entries in runFreqMonteCarlo.
     */
    private void fillPhases(final double[] phaseArray, final Complex[] solverResults) {
        for (int i = 0; i < solverResults.length; ++i) {
            phaseArray[i] = solverResults[i].argDegrees();
        }
    }

    /**
     * Checks the fields in a fixed order and returns the message for the first bad one, or null
     * when all pass. Accepted values are written into circuitModel.params as they are checked, so
     * a later failure keeps the earlier fields' new values. Only the frequency or the time branch
     * is checked, chosen by the argument. Integer fields are parsed as doubles and cast, so 2.9
     * runs becomes 2.
     */
    private String validateInputs(final boolean frequency) {
        // number of sweeps (1 <= value)
        try {
            int value = (int) UnitFormatter.parseValue(runsField.getText().toString());
            if (value < 1) {
                throw new NumberFormatException();
            }
            circuitModel.params.setSweepCount(value);
        } catch (Exception nfe) {
            return getString(R.string.MonteExRuns);
        }

        // seed initialization (0 <= value)
        try {
            int value = (int) UnitFormatter.parseValue(seedField.getText().toString());
            if (value < 0) {
                throw new NumberFormatException();
            }
            circuitModel.params.setSkipCount(value);
        } catch (Exception nfe) {
            return getString(R.string.MonteExSeed);
        }

        // resistor tolerance (0 <= value <= 20)
        final double percentMax = 20.0;
        try {
            double value = UnitFormatter.parseValue(resistorTolField.getText().toString());
            if (value < 0 || value > percentMax) {
                throw new NumberFormatException();
            }
            circuitModel.params.resistorTolerance = 0.01 * value;
        } catch (Exception nfe) {
            return getString(R.string.MonteExTolRes1, UnitFormatter.formatPercentPlain(percentMax));
        }

        // capacitor tolerance (0 <= value <= 20)
        try {
            double value = UnitFormatter.parseValue(capacitorTolField.getText().toString());
            if (value < 0 || value > percentMax) {
                throw new NumberFormatException();
            }
            circuitModel.params.capacitorTolerance = 0.01 * value;
        } catch (Exception nfe) {
            return getString(R.string.MonteExTolCap1, UnitFormatter.formatPercentPlain(percentMax));
        }

        // inductor tolerance (0 <= value <= 20)
        try {
            double value = UnitFormatter.parseValue(inductorTolField.getText().toString());
            if (value < 0 || value > percentMax) {
                throw new NumberFormatException();
            }
            circuitModel.params.inductorTolerance = 0.01 * value;
        } catch (Exception nfe) {
            return getString(R.string.MonteExTolInd1, UnitFormatter.formatPercentPlain(percentMax));
        }

        // GBW (0.1 * largest gain element value <= value)
        final PhasorElement element = config.findLargestGain();
        if (element != null) {
            try {
                double freq = UnitFormatter.parseScaledValue(gbwField
                        .getText()
                        .toString(), FrequencyUnit.MHz.getFactor());
                // Example: a largest gain element with real part 100 requires a parsed freq of at
                // least 10.
                if (freq < 0.1 * element.getReal()) {
                    throw new NumberFormatException();
                }
                // Nested so an ADC failure returns its own message from the inner catch; the outer
                // catch is reached only by a GBW failure.
                try {
                    // ADC (1000 <= value)
                    double gain = UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(adcField
                            .getText()
                            .toString()));
                    if (gain < 1000) {
                        throw new NumberFormatException();
                    }
                    // setLimits is called only after both values have passed.
                    circuitModel.setLimits(freq, gain);
                } catch (Exception nfe) {
                    return getString(R.string.MonteExOAGain2, UnitFormatter.formatScientific(1000),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(1000)));
                }
            } catch (Exception nfe) {
                return getString(R.string.MonteExOAGBW1, UnitFormatter.formatHertz(0.1 * element.getReal()));
            }
        }

        if (frequency) {
            // from frequency... (0 < value)
            try {
                double min = UnitFormatter.parseScaledValue(freqLowField
                        .getText()
                        .toString(), ((FrequencyUnit) freqLowUnit.getSelectedItem()).getFactor());
                // ...to frequency (minimum <= value)
                final double max = UnitFormatter.parseScaledValue(freqHighField
                        .getText()
                        .toString(), ((FrequencyUnit) freqHighUnit.getSelectedItem()).getFactor());
                // Equal limits pass here, unlike applyFreqRange, which ignores them.
                if (min <= 0 || min > max) {
                    throw new NumberFormatException();
                }
                try {
                    // points (2 <= value <= 10000)
                    int sample = (int) UnitFormatter.parseValue(pointsField.getText().toString());
                    if (sample < 2 || sample > 10000) {
                        throw new NumberFormatException();
                    }
                    // test if frequency range and sample size have change and recalculate
                    final Simulation.SweepParams params = circuitModel.params;
                    // Arrays are reallocated only when the range or count changed, so unchanged
                    // settings keep the earlier results until the worker overwrites them.
                    if (params.minimum != min || params.maximum != max || sample != params.points) {
                        params.minimum = min;
                        params.maximum = max;
                        params.points = sample;
                        allocateFreqArrays(sample);
                    }
                } catch (Exception nfe) {
                    return getString(R.string.MonteExPoints2, UnitFormatter.formatScientific(2), UnitFormatter.formatScientific(10000));
                }
            } catch (Exception nfe) {
                return getString(R.string.MonteExFreq);
            }
        } else {
            // time (0 < value)
            try {
                double total = UnitFormatter.parseScaledValue(timeMaxField
                        .getText()
                        .toString(), ((TimeUnit) timeUnit.getSelectedItem()).getFactor());
                if (total <= 0) {
                    throw new NumberFormatException();
                }
                // points (2 <= value <= 10000)
                try {
                    int sample = (int) UnitFormatter.parseValue(pointsField.getText().toString());
                    if (sample < 2 || sample > 10000) {
                        throw new NumberFormatException();
                    }
                    // test if parameters have change and recalculate
                    final Simulation.SweepParams params = circuitModel.params;
                    final double previousDelta = params.delta;
                    if (previousDelta != total || sample != params.steps) {
                        // check if step<=maxDeltaT
                        final double step = total / (double) sample;
                        double maxDeltaT = previousDelta * 2.0;
                        if (step > maxDeltaT / (double) params.points) {
                            return getString(R.string.MonteExTimeStep);
                        }
                        params.delta = total;
                        params.steps = sample;
                        allocateTimeArrays(sample);
                    }
                } catch (Exception nfe) {
                    return getString(R.string.MonteExPoints2, UnitFormatter.formatScientific(2), UnitFormatter.formatScientific(10000));
                }
            } catch (Exception nfe) {
                return getString(R.string.MonteExTime);
            }
        }
        return null;
    }

    /**
     * Gives every time row a fresh zeroed array of the new length; the row count comes from magA,
     * which loadFieldsFromModel creates with the same length as timeA.
     */
    private void allocateTimeArrays(int size) {
        for (int i = 0; i < this.magA.length; ++i) {
            this.timeA[i] = new double[size];
            this.timeLow[i] = new double[size];
            this.timeHigh[i] = new double[size];
        }
    }

    /**
     * Recomputes freqs from params.minimum and maximum with logSpace and gives every frequency row
     * a zeroed array of the same length. Rows follow values.length rather than size, so freqs and
     * the rows agree; params must already hold the new limits, as validateInputs ensures by
     * writing them first.
     */
    private void allocateFreqArrays(int size) {
        final Simulation.SweepParams params = circuitModel.params;
        final double[] values = UnitFormatter.logSpace(params.minimum, params.maximum, -size);
        for (int i = 0; i < values.length; ++i) {
            // Converted to rad/s; plotResult divides by 2π for display and GroupDelay divides by
            // differences of these angular values.
            values[i] *= 2 * Math.PI;
        }
        freqs = values;
        for (int i = 0; i < magA.length; ++i) {
            magA[i] = new double[values.length];
            magB[i] = new double[values.length];
            magLow[i] = new double[values.length];
            magLowB[i] = new double[values.length];
            magHigh[i] = new double[values.length];
            magHighB[i] = new double[values.length];
        }
    }

    /**
     * Also serves as the stop request: the worker quits before its next run, but a run already
     * being solved completes.
     */
    private void clearRunningFlag() {
        running = false;
    }

    /**
     * Stores circuitModel.params under "settings", the key onCreate restores from, so the caller
     * can pass them back on the next launch.
     */
    private void finishWithResult() {
        final Intent intent = getIntent().putExtra("settings", circuitModel.params);
        setResult(RESULT_OK, intent);
        clearRunningFlag();
        finish();
    }

    /**
     * Before a time run, replaces each Sweep element by a VoltageSource and each ResistorStamp by
     * an InductorOpAmp, both built with a first argument of 2 and the old nodes so the topology is
     * kept. downgradeComponents reverses only elements whose waveform or kind equals 2.0, so the
     * two can alternate between runs in either domain.
     */
    private void upgradeComponents() {
        for (int i = 0, size = circuitModel.elements.size(); i < size; ++i) {
            final Element element = (Element) circuitModel.elements.get(i);
            if (element instanceof Sweep) {
                circuitModel.elements.set(i, new VoltageSource(2, ((Sweep) element).getSweepValue()).setNode(0, element.getNode(0)).setNode(1, element.getNode(1)));
            }
            if (element instanceof ResistorStamp) {
                circuitModel.elements.set(i, new InductorOpAmp(2, ((ResistorStamp) element).getSweepRate()).setNode(0, element.getNode(0)).setNode(1, element.getNode(1)).setNode(2, element.getNode(2)));
            }
        }
    }

    /**
     * Before a frequency run, turns VoltageSource and InductorOpAmp elements whose waveform or
     * kind is 2.0 back into Sweep and ResistorStamp with their amplitude and nodes; elements with
     * other values stay as they are.
     */
    private void downgradeComponents() {
        for (int i = 0, size = circuitModel.elements.size(); i < size; ++i) {
            final Element element = (Element) circuitModel.elements.get(i);
            if (element instanceof VoltageSource) {
                final VoltageSource source = (VoltageSource) element;
                if (2.0 == source.getWaveform()) {
                    circuitModel.elements.set(i, new Sweep(source.getAmplitude()).setNode(0, element.getNode(0)).setNode(1, element.getNode(1)));
                }
            }
            if (element instanceof InductorOpAmp) {
                final InductorOpAmp opamp = (InductorOpAmp) element;
                if (2.0 == opamp.getKind()) {
                    circuitModel.elements.set(i, new ResistorStamp(opamp.getAmplitude()).setNode(0, element.getNode(0)).setNode(1, element.getNode(1)).setNode(2, element.getNode(2)));
                }
            }
        }
    }

    /**
     * Called on the UI thread after validation; running is set before the thread starts so the
     * worker's first check sees true.
     */
    private void startFreqRun() {
        running = true;
        progressBar.setProgress(0);
        progressBar.setMax(circuitModel.params.sweepCount);
        new Thread(this::runFreqMonteCarlo, "Simulation").start();
    }

    private void startTimeRun() {
        running = true;
        progressBar.setProgress(0);
        progressBar.setMax(circuitModel.params.sweepCount);
        new Thread(this::runTimeMonteCarlo, "Simulation").start();
    }

    /**
     * Posts the end-of-run UI reset from the worker; onRunComplete then shows execute again.
     */
    private void onRunFinished() {
        mainHandler.post(this::onRunComplete);
    }

    // Applies the current tolerance sign combination and advances to the next one.
    private void stepSamples() {
        // Mode 0 walks the sign combinations like an odometer: resIndex counts fastest, capIndex
        // advances each time it wraps, and indIndex advances when capIndex wraps. Example: 2
        // resistors and 1 capacitor give resIndex 0..3 with capIndex 0, then 0..3 with capIndex 1,
        // covering all 8 combinations before repeating.
        switch (sweepModeState) {
            case 0:
                applyTolerances(resistorParams, nominalResistors, circuitModel.params.resistorTolerance, resIndex);
                applyTolerances(capacitorParams, nominalCapacitors, circuitModel.params.capacitorTolerance, capIndex);
                applyTolerances(inductorParams, nominalInductors, circuitModel.params.inductorTolerance, indIndex);
                resIndex += 1;
                // Mode 0 is chosen only when the part total is at most 16, so these shifts stay
                // within int range.
                if (resIndex >= (1 << nominalResistors.size())) {
                    resIndex = 0;
                    capIndex += 1;
                    if (capIndex >= (1 << nominalCapacitors.size())) {
                        capIndex = 0;
                        indIndex += 1;
                        if (indIndex >= (1 << nominalInductors.size())) {
                            indIndex = 0;
                        }
                    }
                }
                break;
            // Mode 1 advances all three indexes together, each wrapping at its own 2^count, so the
            // part types cycle independently. With no parts of a type, 1 << 0 is 1, the index
            // toggles between 0 and 1 and applyTolerances changes nothing.
            case 1:
                // not directed
                if (resIndex < (1 << nominalResistors.size())) {
                    applyTolerances(resistorParams, nominalResistors, circuitModel.params.resistorTolerance, resIndex);
                    resIndex += 1;
                    if (resIndex >= (1 << nominalResistors.size())) {
                        resIndex = 0;
                    }
                }
                if (capIndex < (1 << nominalCapacitors.size())) {
                    applyTolerances(capacitorParams, nominalCapacitors, circuitModel.params.capacitorTolerance, capIndex);
                    capIndex += 1;
                    if (capIndex >= (1 << nominalCapacitors.size())) {
                        capIndex = 0;
                    }
                }
                if (indIndex < (1 << nominalInductors.size())) {
                    applyTolerances(inductorParams, nominalInductors, circuitModel.params.inductorTolerance, indIndex);
                    indIndex += 1;
                    if (indIndex >= (1 << nominalInductors.size())) {
                        indIndex = 0;
                    }
                }
                break;
        }
    }

    /**
     * Sets every adjustable part to its nominal value shifted by plus or minus the tolerance. Bit
     * i of index picks the sign for part i: 0 gives -tolerance and 1 gives +tolerance. Example:
     * with tolerance 0.01 and index 0b10, part 0 gets nominal*0.99 and part 1 gets nominal*1.01.
     * The parameters and nominals lists are matched by position, so both must list the same
     * element types in the same order. A tolerance of 0 restores the nominal values.
     */
    private void applyTolerances(final ArrayList parameters, final ArrayList nominals, double tolerance, int index) {
        for (int i = 0, size = nominals.size(); i < size; ++i) {
            final double direction = ((1 << i) & index) == 0 ? -tolerance : tolerance;
            ((Adjustable) parameters.get(i)).setNominal(((Adjustable) nominals.get(i)).getNominal() * (1.0 + direction));
        }
    }

    /**
     * Row count for the result arrays: with circuitModel.enabled every throw combination is
     * solved, giving voltmeters times the product of throw counts; otherwise each switch is
     * stepped alone, giving voltmeters times the sum. Example: 2 voltmeters and switches of 2 and
     * 3 throws give 12 or 10 rows, and no switches give voltmeters.length either way.
     */
    private int countSamples() {
        if (circuitModel.enabled) {
            // enumerate all possible combinations
            int combinations = 1;
            for (final Switch selection : switches) {
                combinations *= selection.getThrowCount();
            }
            return voltmeters.length * combinations;
        } else {
            // one sweep reference per switch
            int count = 0;
            for (final Switch selection : switches) {
                count += selection.getThrowCount();
            }
            return count <= 0 ? voltmeters.length : (voltmeters.length * count);
        }
    }

    /**
     * Returns defaultValue when the extra is missing or of another type.
     */
    private ESeries getSeriesExtra(final String name, ESeries defaultValue) {
        final Object object = getIntent().getSerializableExtra(name);
        return (object instanceof ESeries) ? (ESeries) object : defaultValue;
    }

    /**
     * Fills results for every row and returns true on a solver failure. Without switches the rows
     * are just the voltmeters; with circuitModel.enabled all combinations go through
     * sweepOpAmpSamples; otherwise each switch is stepped through its throws and set back to throw
     * 0 before the next switch. The row layout matches countSamples.
     */
    private boolean runOpAmpSweep(final CircuitSolver solver, final Complex[][] results) {
        if (switches.length < 1) {
            for (int i = 0; i < freqs.length; ++i) {
                if (solver.step(freqs[i])) {
                    return true;
                }
                for (int j = 0; j < voltmeters.length; ++j) {
                    voltmeters[j].recordReading(results[j][i]);
                }
            }
            return false;
        }
        if (circuitModel.enabled) {
            return sweepOpAmpSamples(solver, results, 0, 0) < 0;
        }
        int rowIndex = 0;
        for (final Switch paramSwitch : switches) {
            for (int j = 0; j < paramSwitch.getThrowCount(); ++j) {
                paramSwitch.setActiveThrow(j);
                for (int i = 0; i < freqs.length; ++i) {
                    if (solver.step(freqs[i])) {
                        return true;
                    }
                    for (int k = 0; k < voltmeters.length; ++k) {
                        voltmeters[k].recordReading(results[rowIndex + k][i]);
                    }
                }
                // Each throw of each switch gets its own block of voltmeters.length rows, in
                // switch order.
                rowIndex += voltmeters.length;
            }
            paramSwitch.setActiveThrow(0);
        }
        return false;
    }

    /**
     * Time-domain counterpart of runOpAmpSweep with the same row layout, writing voltages into
     * results[row][step] and restarting time at 0 for every throw.
     */
    private boolean runTimeSweep(final NonlinearStamper solver, double step, final double[][] results) {
        if (switches.length < 1) {
            double time = 0;
            for (int i = 0; i < circuitModel.params.steps; ++i) {
                if (solver.iterate(time)) {
                    return true;
                }
                for (int j = 0; j < voltmeters.length; ++j) {
                    results[j][i] = voltmeters[j].getVoltage();
                }
                time += step;
            }
            return false;
        }
        if (circuitModel.enabled) {
            return sweepTimeSamples(solver, results, step, 0, 0) < 0;
        }
        int rowIndex = 0;
        for (final Switch paramSwitch : switches) {
            for (int j = 0; j < paramSwitch.getThrowCount(); ++j) {
                paramSwitch.setActiveThrow(j);
                double time = 0;
                for (int i = 0; i < circuitModel.params.steps; ++i) {
                    if (solver.iterate(time)) {
                        return true;
                    }
                    for (int k = 0; k < voltmeters.length; ++k) {
                        results[rowIndex + k][i] = voltmeters[k].getVoltage();
                    }
                    time += step;
                }
                rowIndex += voltmeters.length;
            }
            paramSwitch.setActiveThrow(0);
        }
        return false;
    }

    /**
     * Default run count set in onCreate: 2^total parts when there are at most 8, so each sign
     * combination can run once, and 300 beyond that. Example: 3 resistors and 2 capacitors give
     * 32.
     */
    private int maxSamples() {
        final int allCombinations = nominalResistors.size() + nominalCapacitors.size() + nominalInductors.size();
        if (allCombinations > 8) {
            return 300;
        }
        return 1 << allCombinations;
    }

    /**
     * Prepares circuit and data for simulation, and it's state for versioning (Monte Carlo passes)
     */
    private void prepareRun() {
        // configuration
        sweepModeState = 0;
        resIndex = 0;
        capIndex = 0;
        indIndex = 0;

        final int resCount = nominalResistors.size();
        final int capCount = nominalCapacitors.size();
        final int indCount = nominalInductors.size();
        final int total = resCount + capCount + indCount;
        // Example: 4 parts have 16 combinations; sweepCount 16 keeps mode 0 and runs each once,
        // while sweepCount 10 switches to mode 1.
        if (total > 16 || circuitModel.params.sweepCount < (1 << total)) {
            // do not use exhaustive permutation when there are too many combinations for the runs
            sweepModeState = 1;
            // with fewer runs than combinations, start at an offset given by the seed
            int testCount = 1 << Math.max(resCount, Math.max(capCount, indCount));
            // The offset is the seed modulo the part count of each type, so seed 7 with 3
            // resistors starts resIndex at 1.
            if (testCount > circuitModel.params.sweepCount) {
                if (resCount > 0)
                    resIndex = circuitModel.params.skipCount % resCount;
                if (capCount > 0)
                    capIndex = circuitModel.params.skipCount % capCount;
                if (indCount > 0)
                    indIndex = circuitModel.params.skipCount % indCount;
            }
        }
        // reset components to their nominal values
        resistorParams = circuitModel.getElementsOf(Resistor2.class);
        capacitorParams = circuitModel.getElementsOf(Capacitor.class);
        inductorParams = circuitModel.getElementsOf(Inductor.class);
        // Tolerance 0 with index 0 gives each part nominal * (1 + 0), so the worker's first solve
        // uses nominal values; the lists are fetched after the element swap, from the current
        // element list.
        applyTolerances(resistorParams, nominalResistors, 0, 0);
        applyTolerances(capacitorParams, nominalCapacitors, 0, 0);
        applyTolerances(inductorParams, nominalInductors, 0, 0);
    }

    /**
     * Worker body for frequency charts. It solves once at nominal values into magA and magB and
     * copies them into both envelopes. Then for each of sweepCount runs it applies the next sign
     * combination, solves again and keeps the pointwise minimum and maximum of magnitude and
     * phase. It stops early when running is cleared or the solver fails, and every path ends with
     * onRunFinished.
     */
    private void runFreqMonteCarlo() {
        downgradeComponents();
        prepareRun();
        // result readings
        final double[] solverPhases = new double[freqs.length];
        // The Complex objects are created once and refilled by every sweep, so runs allocate
        // nothing.
        final Complex[][] solverValues = new Complex[magA.length][];
        for (int i = 0; i < solverValues.length; ++i) {
            solverValues[i] = new Complex[freqs.length];
            for (int j = 0; j < solverValues[i].length; ++j) {
                solverValues[i][j] = new Complex();
            }
        }
        final CircuitSolver solver = new CircuitSolver();
        solver.setup(circuitModel.elements);
        // timeNext 0 makes the first run post a plot immediately.
        long timeNext = 0;
        double[][] sampleA = this.magA;
        double[][] sampleB = this.magB;
        if (runOpAmpSweep(solver, solverValues)) {
            // simulation failed
            postError(R.string.MonteExError);
        } else {
            double[][] sampleLow = this.magLow;
            double[][] sampleLowB = this.magLowB;
            double[][] sampleHigh = this.magHigh;
            double[][] sampleHighB = this.magHighB;
            // initialize simulation results
            for (int i = 0; i < solverValues.length; ++i) {
                final Complex[] source = solverValues[i];
                fillPhases(solverPhases, source);
                final double[] dataA = sampleA[i];
                final double[] dataB = sampleB[i];
                for (int j = 0; j < source.length; ++j) {
                    dataA[j] = source[j].abs();
                    dataB[j] = solverPhases[j];
                }
                // Low and high start at the nominal values, so the envelope contains the nominal
                // curve.
                System.arraycopy(dataA, 0, sampleLow[i], 0, source.length);
                System.arraycopy(dataA, 0, sampleHigh[i], 0, source.length);
                System.arraycopy(dataB, 0, sampleLowB[i], 0, source.length);
                System.arraycopy(dataB, 0, sampleHighB[i], 0, source.length);
            }
            for (int i = 0; i < circuitModel.params.sweepCount; ++i) {
                if (!running) {
                    break;
                }
                stepSamples();
                if (runOpAmpSweep(solver, solverValues)) {
                    // simulation failed
                    postError(R.string.MonteExError);
                    break;
                }
                for (int k = 0; k < solverValues.length; ++k) {
                    final Complex[] source = solverValues[k];
                    fillPhases(solverPhases, source);
                    final double[] dataLow = sampleLow[k];
                    final double[] dataLowB = sampleLowB[k];
                    final double[] dataHigh = sampleHigh[k];
                    final double[] dataHighB = sampleHighB[k];
                    for (int f = 0; f < source.length; ++f) {
                        final double valueA = source[f].abs();
                        final double valueB = solverPhases[f];
                        if (dataLow[f] > valueA) {
                            dataLow[f] = valueA;
                        }
                        if (dataLowB[f] > valueB) {
                            dataLowB[f] = valueB;
                        }
                        if (dataHigh[f] < valueA) {
                            dataHigh[f] = valueA;
                        }
                        if (dataHighB[f] < valueB) {
                            dataHighB[f] = valueB;
                        }
                    }
                }
                // Progress is posted every run, plots at most once per second.
                postProgress(i + 1);
                long time = System.currentTimeMillis();
                if ((time - timeNext) >= 1000) {
                    timeNext = time;
                    // throttle updates to 1 fps
                    postResultsUpdate();
                }
            }
            // plot resulting graphs
            postResultsUpdate();
        }
        onRunFinished();
    }

    /**
     * Worker body for time charts, following runFreqMonteCarlo with voltages instead of magnitude
     * and phase. buildSystem is called again before every run, after the new part values are set,
     * and a true result from it or from runTimeSweep counts as failure. sample is a scratch buffer
     * reused each run; only its extremes are folded into timeLow and timeHigh.
     */
    private void runTimeMonteCarlo() {
        upgradeComponents();
        prepareRun();
        // setup circuit
        final NonlinearStamper solver = new NonlinearStamper();
        solver.setElements(circuitModel.elements);
        // Both buildSystem and the time loop use this step size, so the solved and plotted times
        // match.
        final double step = circuitModel.params.getStepSize();
        long timeNext = 0;
        final double[][] sample = new double[timeA.length][circuitModel.params.steps];
        double[][] sampleLow = this.timeLow;
        double[][] sampleHigh = this.timeHigh;
        if (solver.buildSystem(step) || runTimeSweep(solver, step, sample)) {
            // simulation failed
            postError(R.string.MonteExError);
        } else {
            // initialize simulation results
            for (int i = 0; i < sample.length; ++i) {
                System.arraycopy(sample[i], 0, timeA[i], 0, circuitModel.params.steps);
                System.arraycopy(sample[i], 0, timeLow[i], 0, circuitModel.params.steps);
                System.arraycopy(sample[i], 0, timeHigh[i], 0, circuitModel.params.steps);
            }
            for (int i = 0; i < circuitModel.params.sweepCount; ++i) {
                if (!running) {
                    break;
                }
                stepSamples();
                if (solver.buildSystem(step) || runTimeSweep(solver, step, sample)) {
                    // simulation failed
                    postError(R.string.MonteExError);
                    break;
                }
                for (int k = 0; k < sample.length; ++k) {
                    final double[] values = sample[k];
                    final double[] dataLow = sampleLow[k];
                    final double[] dataHigh = sampleHigh[k];
                    for (int f = 0; f < circuitModel.params.steps; ++f) {
                        if (dataLow[f] > values[f]) {
                            dataLow[f] = values[f];
                        }
                        if (dataHigh[f] < values[f]) {
                            dataHigh[f] = values[f];
                        }
                    }
                }
                postProgress(i + 1);
                long time = System.currentTimeMillis();
                if ((time - timeNext) >= 1000) {
                    timeNext = time;
                    // throttle updates to 1 fps
                    postResultsUpdate();
                }
            }
            // plot resulting graphs
            postResultsUpdate();
        }
        onRunFinished();
    }

    private void onRunComplete() {
        setRunning(true);
        progressBar.setProgress(0);
    }

    // EVENT MANAGEMENT

    @Override
    protected void onDestroy() {
        // Stops the worker at its next check and drops pending progress and plot posts so none
        // runs after the activity is gone.
        clearRunningFlag();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * finishWithResult stores the result and already calls finish before the default back handling
     * runs.
     */
    @Override
    public final void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * Buttons are told apart by comparing the view id with the drawable ids passed to
     * createDefaultIconButton. Execute validates first and only then switches the bar to stop and
     * starts the worker for the domain of the chosen chart.
     */
    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.drawable.ico_return:
                finishWithResult();
                break;
            case R.drawable.ico_reset:
                resetSettings();
                break;
            case R.drawable.ico_stop:
                clearRunningFlag();
                break;
            case R.drawable.ico_execute: {
                final Simulation.ChartType chartType = (Simulation.ChartType) analysisSpinner.getSelectedItem();
                // Validation runs on the UI thread before the worker starts, so any array
                // reallocation is done before the worker reads the arrays.
                final String eventResult = validateInputs(chartType.isFrequencyDomain());
                if (eventResult != null) {
                    UiHelper.showErrorMessage(this, eventResult);
                } else {
                    setRunning(false);
                    UiHelper.hideKeyboard(this);
                    if (chartType.isFrequencyDomain()) {
                        startFreqRun();
                    } else {
                        startTimeRun();
                    }
                }
                break;
            }
            case R.drawable.ico_help:
                UiHelper.showHelp(this, "MonteCarlo", null);
                break;
        }
    }


    /**
     * Builds the state before the views: config from the "monte" extra, tolerances from the
     * E-series extras (E96 for resistors, E24 otherwise), nominal part lists and a run count from
     * maxSamples. circuitModel is then built, and clamped saved settings replace its params when
     * the caller passed any. The layout is built in code, and loadFieldsFromModel fills the fields
     * and allocates results before listeners are attached.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before content is set, so the theme and no-title
        // feature come before super.onCreate and setContentView.
        setTheme(TheApp.themeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // context and initial setup
        this.config = (Simulation.Sweep) getIntent().getSerializableExtra("monte");
        // default Monte Carlo tolerances
        this.config.params.resistorTolerance = getSeriesExtra("res", ESeries.E96).getTolerance();
        this.config.params.capacitorTolerance = getSeriesExtra("cap", ESeries.E24).getTolerance();
        this.config.params.inductorTolerance = getSeriesExtra("ind", ESeries.E24).getTolerance();
        this.nominalResistors = config.getElementsOf(Resistor2.class);
        this.nominalCapacitors = config.getElementsOf(Capacitor.class);
        this.nominalInductors = config.getElementsOf(Inductor.class);
        // Set on config, so resetSettings also returns to this run count.
        this.config.params.setSweepCount(maxSamples());
        this.circuitModel = new Simulation.Sweep(this.config);
        this.voltmeters = this.circuitModel.getVoltmeters();
        this.switches = this.circuitModel.getSwitches();
        // restore previous values, if set
        final Simulation.SweepParams savedParams = (Simulation.SweepParams) getIntent().getSerializableExtra("settings");
        if (savedParams != null) {
            savedParams.clampValues();
            this.circuitModel.params.copyFrom(savedParams);
        }
        // layout
        final LinearLayout.LayoutParams layoutAll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams layoutLoose = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final LinearLayout layoutVertical = new LinearLayout(this);
        layoutVertical.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutVertical.setOrientation(LinearLayout.VERTICAL);
        layoutVertical.addView(UiHelper.createTitleView(this, getString(R.string.TitleMonte)), layoutAll);
        {
            // upper command bar
            // (back) -> [execute] [stop] [reset]
            final LinearLayout commandLayout = new LinearLayout(this);
            final LinearLayout.LayoutParams layoutJoin = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            commandLayout.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_return, this));
            commandLayout.addView(executeButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_execute, this), layoutJoin);
            commandLayout.addView(stopButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_stop, this), layoutJoin);
            commandLayout.addView(resetButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_reset, this), layoutJoin);
            commandLayout.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_help, this));
            layoutVertical.addView(commandLayout, layoutAll);
        }
        // An empty circuit keeps both run buttons disabled and shows a notice instead.
        if (circuitModel.isEmpty()) {
            executeButton.setEnabled(false);
            stopButton.setEnabled(false);
            layoutVertical.addView(UiHelper.createTitleView(this, getString(R.string.MonteHdrNotSupported)), layoutAll);
        }
        {
            // settings
            LinearLayout groups = new LinearLayout(this);
            groups.addView(UiHelper.createRightAlignedText(this, R.string.MonteLblSets), layoutLoose);
            groupSpinner = new Spinner(this);
            final ArrayList<SettingsGroup> itemList = new ArrayList<>();
            itemList.add(SettingsGroup.Tolerances);
            itemList.add(SettingsGroup.RunOptions);
            itemList.add(SettingsGroup.OpAmpParameters);
            // Range groups are offered only for domains the circuit has charts for.
            if (this.config.hasFrequencyChart()) {
                itemList.add(SettingsGroup.FrequencyRange);
            }
            if (this.config.hasTimeChart()) {
                itemList.add(SettingsGroup.TimeRange);
            }
            groupSpinner.setAdapter(UiHelper.createListAdapter(this, itemList));
            groups.addView(groupSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            layoutVertical.addView(groups, layoutAll);
        }
        // parameter composite
        paramContainer = new LinearLayout(this);
        // build parameter views
        runsField = UiHelper.createInputField(this, 1);
        seedField = UiHelper.createInputField(this, 2);
        resistorTolField = UiHelper.createInputField(this, 3);
        capacitorTolField = UiHelper.createInputField(this, 4);
        inductorTolField = UiHelper.createInputField(this, 5);
        adcField = UiHelper.createInputField(this, 6);
        gbwField = UiHelper.createInputField(this, 7);
        freqLowField = UiHelper.createInputField(this, 8);
        freqHighField = UiHelper.createInputField(this, 9);
        freqLowUnit = new Spinner(this);
        freqLowUnit.setAdapter(UiHelper.createArrayAdapter(this, FrequencyUnit.values()));
        freqHighUnit = new Spinner(this);
        freqHighUnit.setAdapter(UiHelper.createArrayAdapter(this, FrequencyUnit.values()));
        timeMaxField = UiHelper.createInputField(this, 10);
        timeUnit = new Spinner(this);
        timeUnit.setAdapter(UiHelper.createArrayAdapter(this, TimeUnit.values()));
        pointsField = UiHelper.createInputField(this, 11);
        pointsField.setHint("≤ 10000");
        // now show ...
        showGroupFields(SettingsGroup.Tolerances);
        layoutVertical.addView(paramContainer, layoutAll);
        // progress bar
        layoutVertical.addView(progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal), layoutAll);
        {
            // chart
            analysisSpinner = new Spinner(this);
            analysisSpinner.setAdapter(UiHelper.createArrayAdapter(this, this.config.chartTypes));
            LinearLayout chartLayout = new LinearLayout(this);
            chartLayout.addView(analysisSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            chartLayout.addView(UiHelper.createRightAlignedText(this, R.string.ChartLblFreqPoints), layoutLoose);
            layoutVertical.addView(chartLayout, layoutAll);
            // The points field sits in the chart bar, so it stays visible whichever settings group
            // is shown.
            chartLayout.addView(pointsField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f));
            chartView = new PlotView(this);
            layoutVertical.addView(chartView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            chartView.setMaxUsedColorsCount(3);
        }
        // start up
        setRunning(true);
        setContentView(layoutVertical);
        // Focus goes to the layout so no input field starts focused; a range field losing focus
        // later triggers onFocusChange.
        layoutVertical.setFocusableInTouchMode(true);
        layoutVertical.requestFocus();
        loadFieldsFromModel();
        // Listeners are attached after loadFieldsFromModel because the analysis spinner's handler
        // calls plotResult, which needs freqs and the result rows.
        this.groupSpinner.setOnItemSelectedListener(this);
        this.analysisSpinner.setOnItemSelectedListener(this);
        this.freqLowField.setOnFocusChangeListener(this);
        this.freqHighField.setOnFocusChangeListener(this);
        this.timeMaxField.setOnFocusChangeListener(this);
        this.freqLowField.setOnKeyListener(this);
        this.freqHighField.setOnKeyListener(this);
        this.timeMaxField.setOnKeyListener(this);
        this.freqLowField.setOnEditorActionListener(this);
        this.freqHighField.setOnEditorActionListener(this);
        this.timeMaxField.setOnEditorActionListener(this);
    }

    /**
     * Done on a range field rescales the chart; returning false leaves the default editor-action
     * handling in place.
     */
    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            if (textView == freqLowField || textView == freqHighField) {
                applyFreqRange();
            } else if (textView == timeMaxField) {
                applyTimeRange();
            }
        }
        return false;
    }

    /**
     * Leaving a range field applies it, so the chart follows edits without pressing enter.
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            if (view == freqLowField || view == freqHighField) {
                applyFreqRange();
            } else if (view == timeMaxField) {
                applyTimeRange();
            }
        }
    }

    /**
     * For the analysis spinner, shows params.points for frequency charts or params.steps for time
     * charts in the shared points field, then replots; GroupDelay leaves the field unchanged. For
     * the group spinner, swaps the parameter fields.
     */
    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        if (parent == analysisSpinner) {
            final Simulation.ChartType chartType = (Simulation.ChartType) analysisSpinner.getSelectedItem();
            switch (chartType) {
                case Magnitude_dB:
                case Magnitude_times:
                case Magnitude_V:
                case Magnitude_dBu:
                case Phase_deg:
                    pointsField.setText(Integer.toString(circuitModel.params.points));
                    break;
                case StepResponse:
                case TransientVoltage:
                    pointsField.setText(Integer.toString(circuitModel.params.steps));
                    break;
            }
            plotResult(chartType);
        } else if (parent == groupSpinner) {
            showGroupFields((SettingsGroup) groupSpinner.getSelectedItem());
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }

    /**
     * Enter keys on a range field apply it and consume the event; other keys and key-up events
     * pass through.
     */
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    if (view == freqLowField || view == freqHighField) {
                        applyFreqRange();
                        return true;
                    } else if (view == timeMaxField) {
                        applyTimeRange();
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Entries of the group spinner; toString returns a label loaded once from resources when the
     * enum is initialised, which is what the list adapter shows.
     */
    enum SettingsGroup {
        Tolerances(R.string.MonteLblTolerances),
        RunOptions(R.string.MonteLblOptions),
        OpAmpParameters(R.string.MonteLblOA),
        FrequencyRange(R.string.MonteLblFreq),
        TimeRange(R.string.MonteLblTime);
        private final String label;

        SettingsGroup(int labelResId) {
            this.label = TheApp.loadString(labelResId);
        }

        @Override
        public final String toString() {
            return label;
        }
    }
}
