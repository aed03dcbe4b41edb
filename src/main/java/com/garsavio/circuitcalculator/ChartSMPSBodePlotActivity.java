/*
 * Shows the open-loop response of a switching converter's control loop as a magnitude curve, a
 * phase curve or a table. onCreate takes the model from the "bode" extra and the last chart
 * settings from the "settings" extra, picks the operating point for the control mode and builds a
 * log-spaced frequency list. loopAt then fills responses by multiplying the model's power stage
 * response by the compensator of the selected design. Changing the control mode recomputes the
 * responses, changing the view only redraws, and the execute button rebuilds the frequency list
 * from the inputs. design must be chosen before any response is computed, and on leaving the
 * settings go back to the caller through buildResultIntent.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import converter.Characteristics;
import converter.ComponentModel;
import converter.OperatingPoint;

import model.FrequencyUnit;
import model.UnitFormatter;

import math.Complex;

import widgets.PlotView;
import widgets.SelectableTable;
import widgets.UiHelper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * Bode plot of a switching converter's control loop: the power stage response of the model times
 * the compensator the model designs for it, in voltage mode or in current mode.
 */
public final class ChartSMPSBodePlotActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Upper bound for the point count; the lower bound of 10 is written inline wherever the count
     * is clamped.
     */
    private static final int MAX_POINTS = 10000;
    /**
     * Lowest frequency in Hz accepted for a range end, which keeps both ends positive for the
     * logarithmic spacing.
     */
    private static final double MIN_FREQ = 0.01;

    /**
     * Settings carried between launches in intent extras, hence Serializable; frequencies of -1
     * mean that no range has been chosen yet.
     */
    private static final class ChartSettings implements Serializable {
        /**
         * Index of the view spinner: 0 magnitude, 1 phase, 2 table.
         */
        private int viewMode = 0;
        /**
         * 0 is voltage mode, 1 is current mode.
         */
        private int controlMode = 0;
        private double startFreq = -1.0;
        private double stopFreq = -1.0;
        /**
         * Stored negated; only the absolute value is shown and checked.
         */
        private int pointCount = -200;
        /**
         * Frequency of the last selected table row, used to select the nearest row again after a
         * recompute.
         */
        private double currentFreq = 0.0;

        /**
         * Repairs settings read back from an intent; viewMode gets its upper limit later, in
         * onCreate, from the spinner size.
         */
        private void normalize() {
            viewMode = Math.max(0, viewMode);
            // Only indices 0 and 1 exist in operatingPoints.
            controlMode = Math.max(0, Math.min(1, controlMode));
            // A reversed range is marked unset, which makes onCreate derive a new one from the
            // crossover.
            if(startFreq > stopFreq) stopFreq = -1.0;
            final int points = Math.abs(pointCount);
            // Out-of-range counts such as 5 or 20000 are replaced by the default 200 rather than
            // clamped.
            if(points < 10 || points > MAX_POINTS) {
                pointCount = -200;
            }
        }
    }

    /**
     * Frequency to highlight in the table; 0 or less means none yet, and updateView then uses the
     * crossover.
     */
    private double selectedFrequency = 0.0;

    //Loop data
    private ComponentModel bodeData = null;
    /**
     * One operating point per control mode, indexed by controlMode.
     */
    private final OperatingPoint[] operatingPoints = {new OperatingPoint(true), new OperatingPoint(false)};
    /**
     * operatingPoint and design are assigned only together, in selectOperatingPoint.
     */
    private OperatingPoint operatingPoint = null;
    private Characteristics design = null;
    private double[] frequencies = null;
    private Complex[] responses = null;

    //Components
    private Spinner viewModeSpinner;
    private Spinner controlModeSpinner;
    private EditText freqFromEdit;
    private EditText freqToEdit;
    private EditText pointsEdit;
    private Spinner freqFromUnit;
    private Spinner freqToUnit;
    private PlotView chartView;
    private SelectableTable tableView;

    @Override
    public final void onBackPressed() {
        // The result is set before finishing, so the caller also receives the settings when the
        // back key is used.
        this.setResult(RESULT_OK, this.buildResultIntent());
        super.onBackPressed();
    }

    @Override
    public final void onClick(final View v) {
        switch (v.getId()) {
            case R.drawable.ico_return:
                this.setResult(RESULT_OK, this.buildResultIntent());
                this.finish();
                break;
            case R.drawable.ico_execute:
                try {
                    // The selected row's frequency is read first, so the highlight carries over to
                    // the rebuilt table.
                    final int row = this.tableView.getSelectedRow();
                    if (row >= 0) {
                        this.selectedFrequency = UnitFormatter.parseValue((String)this.tableView.getCellValue(row, 0));
                    }
                    // Each end is the text scaled by its unit factor and raised to at least
                    // MIN_FREQ, so an entry of 0 becomes 0.01 Hz.
                    double freqFrom = Math.max(MIN_FREQ, UnitFormatter.parseScaledValue(freqFromEdit.getText().toString(), ((FrequencyUnit)freqFromUnit.getSelectedItem()).getFactor()));
                    double freqTo = Math.max(MIN_FREQ, UnitFormatter.parseScaledValue(freqToEdit.getText().toString(), ((FrequencyUnit)freqToUnit.getSelectedItem()).getFactor()));
                    // Equal ends give no range, and the chart is then left as it is.
                    if (freqFrom != freqTo) {
                        // Ends may be entered in either order; the count is clamped to
                        // 10..MAX_POINTS and negated like the stored count, so 5 becomes -10.
                        this.frequencies = UnitFormatter.logSpace(Math.min(freqFrom, freqTo), Math.max(freqFrom, freqTo), -Math.max(Math.min(Integer.parseInt(pointsEdit.getText().toString()), MAX_POINTS), 10));
                        this.computeResponses();
                        this.updateView(this.viewModeSpinner.getSelectedItemPosition());
                    }
                }
                catch(NumberFormatException e) {
                    UiHelper.showErrorMessage(this, e.getMessage());
                }
                this.pointsEdit.requestFocus();
                break;
            case R.drawable.ico_help:
                UiHelper.showHelp(this, "help", "charts");
                break;
        }
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        // Theme and the no-title feature are set before super.onCreate and before any content view
        // exists, as the window feature requires.
        this.setTheme(TheApp.themeResId());
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //Get data
        this.bodeData = (ComponentModel)this.getIntent().getSerializableExtra("bode");
        ChartSettings chartSettings = null;
        try {
            // Settings of another chart, or none, give the defaults.
            chartSettings = (ChartSettings)this.getIntent().getSerializableExtra("settings");
        }
        catch(Exception e) {
            //ignore exception
        }
        if (chartSettings == null) {
            chartSettings = new ChartSettings();
        }
        else {
            chartSettings.normalize();
        }
        this.selectedFrequency = chartSettings.currentFreq;
        // design must be set here, because the range fallback below reads design.crossover.
        this.selectOperatingPoint(chartSettings.controlMode);
        //Prepare initial frequency range if needed: two decades around the crossover frequency
        if (chartSettings.startFreq < 0.0 || chartSettings.stopFreq <= chartSettings.startFreq) {
            // Without a crossover (0 or less), the first value the model gives for this operating
            // point sets the scale.
            final double scale = this.design.crossover > 0.0 ? this.design.crossover : this.bodeData.getInitialValues(this.operatingPoint)[0];
            // Both ends snap to whole decades: a 3 kHz crossover gives round(log10 30) = 1, so 10
            // Hz, and round(log10 300000) = 5, so 100 kHz.
            chartSettings.startFreq = Math.max(MIN_FREQ, Math.pow(10.0, Math.round(Math.log10(scale / 100.0))));
            chartSettings.stopFreq = Math.pow(10.0, Math.round(Math.log10(scale * 100.0)));
        }
        // The stored count is already negative, the same form onClick passes to logSpace.
        this.frequencies = UnitFormatter.logSpace(chartSettings.startFreq, chartSettings.stopFreq, chartSettings.pointCount);
        this.computeResponses();
        //Form
        final LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        //Buttons
        {
            final LinearLayout buttonLayout = new LinearLayout(this);
            buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            buttonLayout.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_return, this));
            // Only the execute button has weight 1, so it takes the width left by the other two.
            buttonLayout.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_execute, this), params);
            buttonLayout.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_help, this));
            layout.addView(buttonLayout);
        }
        final LinearLayout.LayoutParams columnLayout = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        final LinearLayout.LayoutParams multiColumnInputLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        //Frequency from/to
        {
            final LinearLayout labels = new LinearLayout(this);
            labels.addView(UiHelper.createHeaderView(this, R.string.ChartHdrFreqFrom), columnLayout);
            labels.addView(UiHelper.createHeaderView(this, R.string.ChartHdrFreqTo), columnLayout);
            layout.addView(labels);
            final LinearLayout multiColumnInputLayout = new LinearLayout(this);
            this.freqFromEdit = UiHelper.createInputField(this, 1);
            this.freqFromEdit.setHint("> 0");
            this.freqToEdit = UiHelper.createInputField(this, 2);
            this.freqToEdit.setHint("> 0");
            this.freqFromUnit = new Spinner(this);
            this.freqFromUnit.setAdapter(UiHelper.createArrayAdapter(this, FrequencyUnit.values()));
            this.freqToUnit = new Spinner(this);
            this.freqToUnit.setAdapter(UiHelper.createArrayAdapter(this, FrequencyUnit.values()));
            multiColumnInputLayout.addView(this.freqFromEdit, columnLayout);
            multiColumnInputLayout.addView(this.freqFromUnit, multiColumnInputLayoutParams);
            multiColumnInputLayout.addView(this.freqToEdit, columnLayout);
            multiColumnInputLayout.addView(this.freqToUnit, multiColumnInputLayoutParams);
            layout.addView(multiColumnInputLayout);
        }
        //Control mode, named by the model's description of each operating point
        {
            final String[] modes = new String[this.operatingPoints.length];
            for(int index = 0; index < modes.length; index++) {
                modes[index] = this.bodeData.getUnit(this.operatingPoints[index]);
            }
            this.controlModeSpinner = new Spinner(this);
            this.controlModeSpinner.setAdapter(UiHelper.createArrayAdapter(this, modes));
            this.controlModeSpinner.setSelection(chartSettings.controlMode);
            layout.addView(this.controlModeSpinner);
        }
        //View mode selection
        {
            this.viewModeSpinner = new Spinner(this);
            this.viewModeSpinner.setAdapter(UiHelper.createArrayAdapter(this, new String[]{
                    this.getString(R.string.ChartLblMagDb), this.getString(R.string.ChartLblPhase), this.getString(R.string.ChartLblTable)
            }));
            final LinearLayout multiColumnInputLayout = new LinearLayout(this);
            multiColumnInputLayout.addView(this.viewModeSpinner, columnLayout);
            multiColumnInputLayout.addView(UiHelper.createRightAlignedText(this, R.string.ChartLblFreqPoints), multiColumnInputLayoutParams);
            this.pointsEdit = UiHelper.createInputField(this, 3);
            this.pointsEdit.setHint("\u2264 " + MAX_POINTS);
            multiColumnInputLayout.addView(this.pointsEdit, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.3f));
            layout.addView(multiColumnInputLayout);
        }
        //Data views
        layout.addView(this.chartView = new PlotView(this), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Table columns are frequency, gain, gain in dB and phase; updateView fills each row in
        // this order.
        layout.addView(this.tableView = new SelectableTable(this, new String[]{
                this.getString(R.string.DataHdrFrequency), this.getString(R.string.DataHdrGain), this.getString(R.string.DataHdrGainDb), this.getString(R.string.DataHdrPhase)
        }), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        this.setContentView(layout);
        //Settings
        this.freqFromEdit.setText(UnitFormatter.formatHertz(chartSettings.startFreq));
        // Each unit spinner starts on the unit that pickEntry chooses for the stored frequency.
        this.freqFromUnit.setSelection(UnitFormatter.pickEntry(FrequencyUnit.values(), chartSettings.startFreq, 4).ordinal());
        this.freqToEdit.setText(UnitFormatter.formatHertz(chartSettings.stopFreq));
        this.freqToUnit.setSelection(UnitFormatter.pickEntry(FrequencyUnit.values(), chartSettings.stopFreq, 4).ordinal());
        this.pointsEdit.setText(String.valueOf(Math.abs(chartSettings.pointCount)));
        // Clamps viewMode to the last spinner entry, the upper limit that normalize leaves open.
        this.viewModeSpinner.setSelection(Math.min(this.viewModeSpinner.getCount() - 1, chartSettings.viewMode));
        this.viewModeSpinner.setOnItemSelectedListener(this);
        this.controlModeSpinner.setOnItemSelectedListener(this);
        //Form initialization
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // A new control mode changes the design and the power stage response, so the responses are
        // recomputed before redrawing.
        if(parent == this.controlModeSpinner) {
            this.selectOperatingPoint(position);
            this.computeResponses();
            this.updateView(this.viewModeSpinner.getSelectedItemPosition());
        }
        else if(parent == this.viewModeSpinner) {
            this.updateView(position);
        }
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
    }

    private void selectOperatingPoint(final int mode) {
        // mode must be 0 or 1, matching the two entries of operatingPoints.
        this.operatingPoint = this.operatingPoints[mode];
        this.design = this.bodeData.getComponent(this.operatingPoint);
    }

    /**
     * Compensator of the design: an integrator with the design's zeros and poles (one pair for
     * type II, two for type III), scaled to the design gain at the crossover frequency. Without a
     * design the loop is the power stage alone.
     */
    private Complex compensator(final double frequency) {
        // Type 0 means no design: a unit factor leaves the power stage response unchanged.
        if(this.design.type == 0) return new Complex(1.0, 0.0);
        // Dividing by the shape's magnitude at the crossover makes the compensator's magnitude
        // there equal design.gain; for example, |shape(fc)| = 0.002 and a gain of 5 give a factor
        // of 2500.
        return this.compensatorShape(frequency).multiply(this.design.gain / this.compensatorShape(this.design.crossover).abs());
    }

    private Complex compensatorShape(final double frequency) {
        // Builds (1 + j·f/fz) / (1 + j·f/fp) / (j·f): one zero, one pole and the integrator, all
        // taken at the frequency passed in.
        final Complex shape = new Complex(1.0, frequency / this.design.zero).divide(1.0, frequency / this.design.pole).divide(0.0, frequency);
        if(this.design.type == 3) {
            shape.multiply(new Complex(1.0, frequency / this.design.zero2).divide(1.0, frequency / this.design.pole2));
        }
        return shape;
    }

    /**
     * Loop gain: the model's power stage response times the compensator.
     */
    private void computeResponses() {
        this.responses = this.loopAt(this.frequencies);
    }

    private Complex[] loopAt(final double[] frequencies) {
        // solveStep gets a fresh array sized to the frequencies; each entry of its result is then
        // multiplied by the compensator at the same frequency.
        final Complex[] loop = this.bodeData.solveStep(this.operatingPoint, frequencies, new Complex[frequencies.length]);
        for(int ndx = 0; ndx < frequencies.length; ndx++) {
            loop[ndx] = Complex.product(loop[ndx], this.compensator(frequencies[ndx]));
        }
        return loop;
    }

    /**
     * Marks the power stage poles and zeros of the model and the crossover frequency on the
     * magnitude (mode 0) or phase (mode 1) curve.
     */
    private void addMarkers(final int mode, final double[] frequencies, final String[] labels) {
        final Complex[] loop = this.loopAt(frequencies);
        for(int ndx = 0; ndx < frequencies.length; ndx++) {
            // Markers outside the plotted range are skipped; the loop is evaluated at each
            // marker's own frequency rather than read off the sampled curve.
            if(frequencies[ndx] >= this.frequencies[0] && frequencies[ndx] <= this.frequencies[this.frequencies.length - 1]) {
                // Mode 0 places the marker at the magnitude, and any other mode at the phase in
                // degrees.
                this.chartView.addMarker(0, frequencies[ndx], mode == 0 ? loop[ndx].abs() : loop[ndx].argDegrees(), labels[ndx]);
            }
        }
    }

    private void updateView(final int mode) {
        UiHelper.hideKeyboard(this);
        // Mode 2 (the table) hides the plot; the lower modes hide the table.
        if(mode >= 2) {
            this.tableView.setVisibility(View.VISIBLE);
            this.chartView.setVisibility(View.GONE);
            // Without an earlier selection, the crossover frequency is highlighted.
            if(this.selectedFrequency <= 0.0) {
                this.selectedFrequency = this.design.crossover;
            }
            // The frequency column is read back by UnitFormatter.parseValue in onClick, so it is
            // written with a '.' separator and no grouping, whatever the locale.
            final DecimalFormat freqFormat = new DecimalFormat("0.###");
            final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setDecimalSeparator('.');
            freqFormat.setDecimalFormatSymbols(symbols);
            freqFormat.setGroupingUsed(false);
            this.tableView.clearRows();
            int selectedRow = -1;
            double minDist = Double.MAX_VALUE;
            for(int ndx = 0; ndx < this.frequencies.length; ndx++) {
                final double frequency = this.frequencies[ndx];
                final Complex response = this.responses[ndx];
                // Nearest row by linear distance: with 1000 Hz selected, rows at 900 and 1200 Hz
                // pick 900; on a tie the earlier row is kept, because the test is strict.
                final double dist = Math.abs(frequency - this.selectedFrequency);
                if(minDist > dist) {
                    selectedRow = ndx;
                    minDist = dist;
                }
                this.tableView.addRow(new String[]{
                        freqFormat.format(frequency), UnitFormatter.formatScientific(response.abs()), UnitFormatter.formatScientific(UnitFormatter.voltageToDb(response.abs())),
                        UnitFormatter.formatDegrees(response.argDegrees())
                });
            }
            if(selectedRow >= 0) {
                final int rowToSelect = selectedRow;
                // Selection and scrolling are posted, so they run after the view has handled the
                // rows just added.
                this.tableView.post(new Runnable() {
                    @Override
                    public final void run() {
                        ChartSMPSBodePlotActivity.this.tableView.setRowSelection(rowToSelect);
                        ChartSMPSBodePlotActivity.this.tableView.scrollToRow(rowToSelect, 0);
                    }
                });
            }
        }
        else {
            this.tableView.setVisibility(View.GONE);
            this.tableView.clearRows();
            this.chartView.setVisibility(View.VISIBLE);
            // Old markers are removed before this mode's markers are added.
            this.chartView.clearOverlays();
            // Two marker sets that the model supplies for this operating point; each frequency is
            // paired with the label at the same index.
            this.addMarkers(mode, this.bodeData.getInitialValues(this.operatingPoint), this.bodeData.getValueLabels(this.operatingPoint));
            this.addMarkers(mode, this.bodeData.getLimits(this.operatingPoint), this.bodeData.getNodeNames(this.operatingPoint));
            // The crossover marker is drawn only when there is a design.
            if(this.design.type != 0) {
                this.addMarkers(mode, new double[]{this.design.crossover}, new String[]{TheApp.loadString(R.string.PwrLblFc)});
            }
            // One sample per frequency, holding the magnitude or the phase in degrees, depending
            // on the mode.
            final ArrayList samples = new ArrayList(this.frequencies.length);
            for(int ndx = 0; ndx < this.frequencies.length; ndx++) {
                samples.add(new PlotView.Sample(this.frequencies[ndx], new double[]{mode == 0 ? this.responses[ndx].abs() : this.responses[ndx].argDegrees()}));
            }
            if(mode == 0) {
                this.chartView.setData(samples, 1, 5, null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatScientific);
            }
            else {
                this.chartView.setData(samples, 1, 9, null, 0.0, UnitFormatter::formatHertz, UnitFormatter::formatDegrees);
            }
        }
    }

    /**
     * Always returns settings, even when parsing fails; an invalid range keeps -1, so the next
     * onCreate recomputes it.
     */
    private Intent buildResultIntent() {
        // Starts from the defaults, so a field that fails to parse leaves its default in the
        // result.
        final ChartSettings settings = new ChartSettings();
        settings.viewMode = this.viewModeSpinner.getSelectedItemPosition();
        settings.controlMode = this.controlModeSpinner.getSelectedItemPosition();
        settings.currentFreq = this.selectedFrequency;
        try {
            // The count is parsed first: invalid points text skips the frequency parsing too, and
            // both range ends stay at -1.
            settings.pointCount = -Math.max(Math.min(Integer.parseInt(this.pointsEdit.getText().toString()), MAX_POINTS), 10);
            final double startFreq = UnitFormatter.parseScaledValue(this.freqFromEdit.getText().toString(), ((FrequencyUnit)this.freqFromUnit.getSelectedItem()).getFactor());
            final double stopFreq = UnitFormatter.parseScaledValue(this.freqToEdit.getText().toString(), ((FrequencyUnit)this.freqToUnit.getSelectedItem()).getFactor());
            // Only a range that starts at MIN_FREQ or above and ends higher is kept; for example,
            // 1 kHz to 500 Hz leaves -1.
            if(startFreq >= MIN_FREQ && startFreq < stopFreq) {
                settings.startFreq = startFreq;
                settings.stopFreq = stopFreq;
            }
        }
        catch(final NumberFormatException e) {
            UiHelper.showErrorMessage(this, e.getMessage());
        }
        // The settings are put on the launching intent itself, which is then handed back as the
        // result.
        return this.getIntent().putExtra("settings", settings);
    }
}
