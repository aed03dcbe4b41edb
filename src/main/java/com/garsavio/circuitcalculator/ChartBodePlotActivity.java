/*
 * Shows frequency-response data for one or more series from a Series passed in the launching
 * intent. It samples each series over a log-spaced sweep, then draws one of three views: a
 * magnitude chart, an unwrapped phase chart, or a table for one series. The shared arrays
 * frequencies, responses and pointLists drive every view, so frequencies must be set before
 * computeResponses, and both before updateView. Executing resamples the sweep from the edited
 * range and point count. Editing a range field alone only rescales the chart. The view mode,
 * range, point count and selected frequency go back in the result intent as a ChartSettings, to be
 * restored on the next launch.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import model.FrequencyUnit;
import model.Series;
import model.UnitFormatter;

import math.Complex;

import widgets.PlotView;
import widgets.SelectableTable;
import widgets.UiHelper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;

public final class ChartBodePlotActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener, View.OnKeyListener, TextView.OnEditorActionListener {
    /**
     * Upper bound on sweep points; the entered count is also held to at least 10 wherever it is
     * read.
     */
    private static final int MAX_POINTS = 10000;
    /**
     * Lowest frequency used for any sweep bound, which keeps log spacing away from zero and
     * negative values.
     */
    private static final double MIN_FREQ = 0.01;

    /**
     * Travels between launches as the "settings" extra. A value of -1 for startFreq or stopFreq
     * means no valid range, which makes onCreate derive a default one. pointCount is kept negative
     * and handed straight to logSpace; only its magnitude is shown to the user.
     */
    private static final class ChartSettings implements Serializable {
        private int viewMode = 0;
        private double startFreq = -1.0;
        private double stopFreq = -1.0;
        private int pointCount = -200;
        private double currentFreq = 0.0;

        /**
         * Repairs settings read from an intent. An inverted range marks stopFreq unset, and a
         * point magnitude outside 10..MAX_POINTS falls back to -200.
         */
        private void normalize() {
            viewMode = Math.max(0, viewMode);
            if(startFreq > stopFreq) stopFreq = -1.0;
            final int points = Math.abs(pointCount);
            if(points < 10 || points > MAX_POINTS) {
                pointCount = -200;
            }
        }
    }

    /**
     * A marked point of one series, with its response sampled once in onCreate and reused by every
     * redraw.
     */
    private static final class PlotPoint {

        private final double frequency;
        private final Complex response;
        private final String label;

        private PlotPoint(final double frequency, final Complex response, final String label) {
            this.frequency = frequency;
            this.response = response;
            this.label = label;
        }

    }

    /**
     * One entry per phase jump found by unwrapPhase: from this frequency upward, phaseOffset
     * degrees are added to the raw phase.
     */
    private static final class PhaseOffset {
        private final double frequency;
        private final double phaseOffset;

        private PhaseOffset(final double frequency, final double phaseOffset) {
            this.frequency = frequency;
            this.phaseOffset = phaseOffset;
        }

    }

    /**
     * Frequency the table selection centres on. It comes from ChartSettings.currentFreq, is
     * refreshed from the selected row on execute, and is returned in the result.
     */
    private double selectedFrequency = 0.0;

    //Bode plot data
    private Series bodeData = null;
    /**
     * Sweep points in ascending order, because both onCreate and onClick ensure start is below
     * stop.
     */
    private double[] frequencies = null;
    /**
     * Indexed as [series][sweep point], with the same length per series as frequencies.
     */
    private Complex[][] responses = null;
    /**
     * Marked points per series. They are built once in onCreate and not rebuilt when the sweep
     * changes.
     */
    private ArrayList[] pointLists = null;

    //Components
    private Spinner viewModeSpinner;
    private EditText freqFromEdit;
    private EditText freqToEdit;
    private EditText pointsEdit;
    private Spinner freqFromUnit;
    private Spinner freqToUnit;
    private PlotView chartView;
    private SelectableTable tableView;

    @Override
    public final void onBackPressed() {
        // The result is set before the super call, because super finishes the activity.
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
                    // Keeps the frequency of the selected row, so the rebuilt table reselects the
                    // nearest row.
                    final int row = this.tableView.getSelectedRow();
                    if (row >= 0) {
                        this.selectedFrequency = UnitFormatter.parseValue((String)this.tableView.getCellValue(row, 0));
                    }
                    // Both bounds are clamped to MIN_FREQ, so a log sweep never starts at
                    // zero or below.
                    double freqFrom = Math.max(MIN_FREQ, UnitFormatter.parseScaledValue(freqFromEdit.getText().toString(), ((FrequencyUnit)freqFromUnit.getSelectedItem()).getFactor()));
                    double freqTo = Math.max(MIN_FREQ, UnitFormatter.parseScaledValue(freqToEdit.getText().toString(), ((FrequencyUnit)freqToUnit.getSelectedItem()).getFactor()));
                    // Equal bounds leave the current sweep and view untouched, with no message.
                    if (freqFrom != freqTo) {
                        if (freqFrom > freqTo) {
                            final double f = freqFrom;
                            freqFrom = freqTo;
                            freqTo = f;
                        }
                        // The count is clamped and negated before logSpace, e.g. 50000 becomes
                        // -10000 and 3 becomes -10. An empty or non-numeric field throws
                        // NumberFormatException, which is reported below.
                        this.frequencies = UnitFormatter.logSpace(freqFrom, freqTo, -Math.max(Math.min(Integer.parseInt(pointsEdit.getText().toString()), MAX_POINTS), 10));
                        this.computeResponses();
                        // Re-renders whichever mode is selected, so the new samples appear at
                        // once.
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
        this.setTheme(TheApp.themeResId());
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        DecimalFormatSymbols.getInstance().setDecimalSeparator('.');
        //Get data
        this.bodeData = (Series)this.getIntent().getSerializableExtra("bode");
        ChartSettings chartSettings = null;
        // A missing or unreadable "settings" extra is ignored, and the defaults are used instead.
        try {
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
        //Prepare initial frequency range if needed
        if (chartSettings.startFreq < 0.0 || chartSettings.stopFreq <= chartSettings.startFreq || Math.abs(chartSettings.pointCount) < 10 || Math.abs(chartSettings.pointCount) > MAX_POINTS) {
            final double scale = this.bodeData.getScale();
            chartSettings.startFreq = Math.max(MIN_FREQ, Math.pow(10.0, Math.round(Math.log10(scale / 100.0))));
            chartSettings.stopFreq = Math.pow(10.0, Math.round(Math.log10(scale * 100.0)));
            chartSettings.pointCount = -200;
        }
        this.frequencies = UnitFormatter.logSpace(chartSettings.startFreq, chartSettings.stopFreq, chartSettings.pointCount);
        this.computeResponses();
        //Prepare lists of marked points
        this.pointLists = new ArrayList[this.bodeData.getCount()];
        for(int index = 0; index < this.pointLists.length; index++) {
            final ArrayList list = new ArrayList(4);
            final double[] frequencies = this.bodeData.getValues(index);
            if(frequencies != null) {
                list.ensureCapacity(frequencies.length);
                final Complex[] responses = this.bodeData.getSamples(index, frequencies, new Complex[frequencies.length]);
                final String[] comments = this.bodeData.getLabels(index);
                for(int ndx = 0; ndx < frequencies.length; ++ndx) {
                    list.add(new PlotPoint(frequencies[ndx], responses[ndx], comments[ndx]));
                }
            }
            this.pointLists[index] = list;
        }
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
        //View mode selection
        {
            this.viewModeSpinner = new Spinner(this);
            String [] types = new String[]{
                    this.getString(R.string.ChartLblMagDb), this.getString(R.string.ChartLblPhase), this.getString(R.string.ChartLblTable)
            };
            // With more than one series, the single table entry is replaced by one entry per
            // series, so position 2+i shows series i. With one series, position 2 shows series 0.
            if(this.bodeData.getCount() > 1) {
                types = Arrays.copyOf(types, 2 + this.bodeData.getCount());
                final String[] names = this.bodeData.getNames();
                for(int index = 0, cnt = this.bodeData.getCount(); index < cnt; index++) {
                    types[2 + index] = this.getString(R.string.ChartLblTable) + ", " + names[index];
                }
            }
            this.viewModeSpinner.setAdapter(UiHelper.createArrayAdapter(this, types));
            final LinearLayout multiColumnInputLayout = new LinearLayout(this);
            multiColumnInputLayout.addView(this.viewModeSpinner, columnLayout);
            multiColumnInputLayout.addView(UiHelper.createRightAlignedText(this, R.string.ChartLblFreqPoints), multiColumnInputLayoutParams);
            this.pointsEdit = UiHelper.createInputField(this, 3);
            this.pointsEdit.setHint("\u2264 " + MAX_POINTS);
            multiColumnInputLayout.addView(this.pointsEdit, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.3f));
            layout.addView(multiColumnInputLayout);
            this.viewModeSpinner.setOnItemSelectedListener(this);
        }
        //Data views
        layout.addView(this.chartView = new PlotView(this), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Chart and table share the remaining height; updateView shows one and hides the other.
        layout.addView(this.tableView = new SelectableTable(this, new String[]{
                this.getString(R.string.DataHdrFrequency), this.getString(R.string.DataHdrGain), this.getString(R.string.DataHdrGainDb), this.getString(R.string.DataHdrPhase)
        }), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        this.setContentView(layout);
        // Leaving a range field, pressing Enter in it or the IME Done action all call
        // applyChartRange.
        this.freqFromEdit.setOnFocusChangeListener(this);
        this.freqToEdit.setOnFocusChangeListener(this);
        this.freqFromEdit.setOnKeyListener(this);
        this.freqToEdit.setOnKeyListener(this);
        this.freqFromEdit.setOnEditorActionListener(this);
        this.freqToEdit.setOnEditorActionListener(this);
        //Settings
        this.applySettings(chartSettings);
        // The stored mode is clamped to the entries that exist. The spinner reports its selection
        // through onItemSelected, which is where updateView draws the view.
        this.viewModeSpinner.setSelection(Math.max(0, Math.min(this.viewModeSpinner.getCount() - 1, chartSettings.viewMode)));
        //Form initialization
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
    }

    @Override
    public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            if(v == this.freqFromEdit || v == this.freqToEdit) {
                this.applyChartRange();
            }
        }
        // Returning false lets the IME still run its default Done handling.
        return false;
    }

    @Override
    public final void onFocusChange(final View v, final boolean hasFocus) {
        if((v == this.freqFromEdit || v == this.freqToEdit) && !hasFocus) {
            this.applyChartRange();
        }
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        if(parent == this.viewModeSpinner) {
            this.updateView(position);
        }
    }

    @Override
    public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if(v == this.freqFromEdit || v == this.freqToEdit) {
                    this.applyChartRange();
                    // Returning true consumes the key, so the field does not handle Enter itself.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
    }

    /**
     * Adds phase markers for one series, shifted by the same unwrapping offsets as its curve.
     * Markers outside the current sweep are skipped.
     */
    private void addCorrectedPoints(final int index, final ArrayList points, final ArrayList offsets) {
        final double minX = this.frequencies[0];
        final double maxX = this.frequencies[this.frequencies.length - 1];
        for(int ndx = 0, cnt = points.size(); ndx < cnt; ndx++) {
            final PlotPoint point = (PlotPoint)points.get(ndx);
            final double x = point.frequency;
            if(x >= minX && x <= maxX) {
                //Apply phase correction
                for(int offsetIndex = offsets.size(); --offsetIndex >= 0;) {
                    if(x >= ((PhaseOffset)offsets.get(offsetIndex)).frequency) {
                        this.chartView.addMarker(index, x, point.response.argDegrees() + ((PhaseOffset)offsets.get(offsetIndex)).phaseOffset, point.label);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Recomputes every series at the current frequencies. It does nothing when no Series was
     * loaded.
     */
    private void computeResponses() {
        if(this.bodeData == null) return;
        this.responses = new Complex[this.bodeData.getCount()][];
        for(int ndx = 0; ndx < this.responses.length; ndx++) {
            this.responses[ndx] = this.bodeData.getSamples(ndx, this.frequencies, new Complex[this.frequencies.length]);
        }
    }

    private void updateView(final int mode) {
        // Hides the keyboard first, since every mode change or execute ends here.
        UiHelper.hideKeyboard(this);
        if(mode >= 2) {
            this.tableView.setVisibility(View.VISIBLE);
            this.chartView.setVisibility(View.GONE);
            // With no remembered frequency, the selection starts at the series scale.
            if(this.selectedFrequency <= 0.0) {
                if(this.bodeData != null) {
                    this.selectedFrequency = this.bodeData.getScale();
                }
            }
            // Formats frequencies with a '.' separator and no grouping, e.g. 1234.5678 becomes
            // "1234.568". onClick parses these cells back.
            final DecimalFormat freqFormat = new DecimalFormat("0.###");
            final DecimalFormatSymbols unitsOfTime = DecimalFormatSymbols.getInstance();
            unitsOfTime.setDecimalSeparator('.');
            freqFormat.setDecimalFormatSymbols(unitsOfTime);
            freqFormat.setGroupingUsed(false);
            final int freqCount = this.frequencies.length;
            int selectedRow = -1;
            // Tracks the row whose frequency is closest to selectedFrequency; the first row wins a
            // tie.
            double minDist = Double.MAX_VALUE;
            for(int ndx = 0; ndx < freqCount; ndx++) {
                final double frequency = this.frequencies[ndx];
                final Complex response = this.responses[mode - 2][ndx];
                final double dist = Math.abs(frequency - this.selectedFrequency);
                if(minDist > dist) {
                    selectedRow = ndx;
                    minDist = dist;
                }
                // Existing rows are overwritten, new ones appended, and the loop below trims the
                // surplus from the end.
                if(ndx < this.tableView.getRowCount()) {
                    this.tableView.setCellValue(ndx, 0, freqFormat.format(frequency));
                    this.tableView.setCellValue(ndx, 1, UnitFormatter.formatScientific(response.abs()));
                    this.tableView.setCellValue(ndx, 2, UnitFormatter.formatScientific(UnitFormatter.voltageToDb(response.abs())));
                    this.tableView.setCellValue(ndx, 3, UnitFormatter.formatDegrees(response.argDegrees()));
                }
                else {
                    this.tableView.addRow(new String[]{
                            freqFormat.format(frequency), UnitFormatter.formatScientific(response.abs()), UnitFormatter.formatScientific(UnitFormatter.voltageToDb(response.abs())),
                            UnitFormatter.formatDegrees(response.argDegrees())
                    });
                }
            }
            for(int rowCount = this.tableView.getRowCount(); rowCount > freqCount; ) {
                this.tableView.removeRow(--rowCount);
            }
            if(selectedRow >= 0) {
                final int rowToSelect = selectedRow;
                // Posted, so that selecting and scrolling happen after the table has processed the
                // new rows.
                this.tableView.post(new Runnable() {
                    @Override
                    public final void run() {
                        ChartBodePlotActivity.this.tableView.setRowSelection(rowToSelect);
                        ChartBodePlotActivity.this.tableView.scrollToRow(rowToSelect, 0);
                    }
                });
            }
        }
        else {
            this.tableView.setVisibility(View.GONE);
            // Chart modes drop the table rows, so the table is rebuilt in full when it is shown
            // again.
            this.tableView.clearRows();
            this.chartView.setVisibility(View.VISIBLE);
            if(mode == 0) {
                this.chartView.clearOverlays();
                // Magnitude markers are added for all series, with no check against the sweep
                // range.
                for(int index = 0; index < this.pointLists.length; index++) {
                    for(Object pointObject : this.pointLists[index]) {
                        final PlotPoint point = (PlotPoint)pointObject;
                        this.chartView.addMarker(index, point.frequency, point.response.abs(), point.label);
                    }
                }
                // One Sample per sweep point, holding the magnitude of each series.
                final ArrayList samples = new ArrayList(this.frequencies.length);
                for(int ndx = 0, cnt = this.frequencies.length; ndx < cnt; ndx++) {
                    final double [] responses = new double[this.responses.length];
                    for(int respIndex = 0; respIndex < responses.length; respIndex++) {
                        responses[respIndex] = this.responses[respIndex][ndx].abs();
                    }
                    samples.add(new PlotView.Sample(this.frequencies[ndx], responses));
                }
                final String[] names = this.bodeData.getNames();
                if(names != null) {
                    this.chartView.addLegend(names, 0);
                }
                // Per-series visibility is passed only to the magnitude chart; the phase chart
                // passes null.
                final boolean[] visibility = new boolean[this.bodeData.getCount()];
                for(int index = 0; index < visibility.length; index++) {
                    visibility[index] = this.bodeData.isVisible(index);
                }
                this.chartView.setData(samples, this.responses.length, 5, visibility, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatScientific);
            }
            else if(mode == 1) {
                final ArrayList samples = new ArrayList(this.frequencies.length);
                this.chartView.clearOverlays();
                // Laid out as [point][series], so each row can become one Sample.
                final double[][] phases = new double[this.frequencies.length][];
                for(int ndx = 0, cnt = this.frequencies.length; ndx < cnt; ndx++) {
                    phases[ndx] = new double[this.responses.length];
                }
                for(int ndx = 0; ndx < this.responses.length; ndx++) {
                    final ArrayList offsets = this.unwrapPhase(phases, ndx, this.responses[ndx]);
                    this.addCorrectedPoints(ndx, this.pointLists[ndx], offsets);
                }
                for(int ndx = 0, cnt = this.frequencies.length; ndx < cnt; ndx++) {
                    samples.add(new PlotView.Sample(this.frequencies[ndx], phases[ndx]));
                }
                final String[] names = this.bodeData.getNames();
                if(names != null) {
                    this.chartView.addLegend(names, 0);
                }
                this.chartView.setData(samples, this.responses.length, 9, null, 0.0, UnitFormatter::formatHertz, UnitFormatter::formatDegrees);
            }
        }
    }

    /**
     * Changes only the chart's displayed range; it does not resample. Equal bounds are ignored,
     * and the order of the two fields does not matter.
     */
    private void applyChartRange() {
        try {
            final double freqFrom = Math.max(MIN_FREQ, UnitFormatter.parseScaledValue(this.freqFromEdit.getText().toString(), ((FrequencyUnit)this.freqFromUnit.getSelectedItem()).getFactor()));
            final double freqTo = Math.max(MIN_FREQ, UnitFormatter.parseScaledValue(this.freqToEdit.getText().toString(), ((FrequencyUnit)this.freqToUnit.getSelectedItem()).getFactor()));
            if(freqFrom != freqTo) {
                this.chartView.updateRange(Math.min(freqFrom, freqTo), Math.max(freqFrom, freqTo));
                this.chartView.invalidate();
            }
        }
        catch(NumberFormatException e) {
            UiHelper.showErrorMessage(this, e.getMessage());
        }
    }

    /**
     * Captures the form state for the caller. Unlike onClick, the bounds are not clamped here.
     * They are kept only when startFreq is at least MIN_FREQ and below stopFreq; otherwise the -1
     * defaults stay, and the next launch derives a default range.
     */
    private Intent buildResultIntent() {
        final ChartSettings settings = new ChartSettings();
        settings.viewMode = this.viewModeSpinner.getSelectedItemPosition();
        settings.currentFreq = this.selectedFrequency;
        try {
            // Parsed first, so a bad frequency field still keeps the point count. A bad count,
            // though, leaves both bounds at -1.
            settings.pointCount = -Math.max(Math.min(Integer.parseInt(this.pointsEdit.getText().toString()), MAX_POINTS), 10);
            final double startFreq = UnitFormatter.parseScaledValue(this.freqFromEdit.getText().toString(), ((FrequencyUnit)this.freqFromUnit.getSelectedItem()).getFactor());
            final double stopFreq = UnitFormatter.parseScaledValue(this.freqToEdit.getText().toString(), ((FrequencyUnit)this.freqToUnit.getSelectedItem()).getFactor());
            if(startFreq >= MIN_FREQ && startFreq < stopFreq) {
                settings.startFreq = startFreq;
                settings.stopFreq = stopFreq;
            }
        }
        catch(final NumberFormatException e) {
            UiHelper.showErrorMessage(this, e.getMessage());
        }
        // Writes into the launching intent and returns it, so the result carries that intent's
        // other extras too.
        return this.getIntent().putExtra("settings", settings);
    }

    private void applySettings(final ChartSettings settings) {
        //From frequency
        double value = settings.startFreq;
        this.freqFromEdit.setText(UnitFormatter.formatHertz(value));
        // The unit spinner is set to the entry picked for this value; the edit field holds the
        // value as formatted by formatHertz.
        this.freqFromUnit.setSelection(UnitFormatter.pickEntry(FrequencyUnit.values(), value, 4).ordinal());
        //To frequency
        value = settings.stopFreq;
        this.freqToEdit.setText(UnitFormatter.formatHertz(value));
        this.freqToUnit.setSelection(UnitFormatter.pickEntry(FrequencyUnit.values(), value, 4).ordinal());
        //Number of points
        this.pointsEdit.setText(String.valueOf(Math.abs(settings.pointCount)));
    }

    /**
     * Fills column index of phases with the continuous phase of one series in degrees. It returns
     * the offsets list read by addCorrectedPoints. Each point's phase is its raw argument plus the
     * offset built up from earlier jumps.
     */
    private ArrayList unwrapPhase(final double [][] phases, final int index, final Complex[] responses) {
        final ArrayList offsets = new ArrayList(4);
        // The 0 Hz entry with zero offset covers everything before the first jump.
        offsets.add(new PhaseOffset(0.0, 0.0));
        final int last = responses.length - 1;
        double phaseOffset = 0.0;
        for(int ndx = 0; ndx < last; ndx++) {
            final double f1 = responses[ndx].argDegrees();
            phases[ndx][index] = f1 + phaseOffset;
            //Correct phase OY shift and/or jumps
            final double deltaPhase = responses[ndx + 1].argDegrees() - f1;
            // A step of 180 degrees or more between neighbours is treated as wrap-around, not a
            // real change.
            if(Math.abs(deltaPhase) >= 180.0) {
                // Wraps the step into [-180, 180). For example, 170 followed by -170 gives delta
                // -340 and modPhase 20, so the offset grows by 20-(-340)=360, and the next point
                // plots at 190.
                final double modPhase = deltaPhase - 360.0 * Math.floor((deltaPhase + 180.0) / 360.0);
                // A step of exactly +180 wraps to -180. It is mapped back to +180 so that it adds
                // no offset, the same as a step of -180.
                phaseOffset += (modPhase == -180.0 && deltaPhase > 0.0 ? 180.0 : modPhase) - deltaPhase;
                // Estimates the frequency of the jump by interpolating how far the phase still is
                // from 180 degrees. In the example above, (180-170)/20 puts it halfway between the
                // two sweep points.
                final double frequency = this.frequencies[ndx] + (this.frequencies[ndx + 1] - this.frequencies[ndx]) * (180.0 - Math.abs(f1)) / Math.abs(modPhase);
                offsets.add(new PhaseOffset(frequency, phaseOffset));
            }
        }
        // The last point is handled after the loop, because the loop compares each point with the
        // next one.
        phases[last][index] = responses[last].argDegrees() + phaseOffset;
        return offsets;
    }

}
