/*
 * Plots the frequency and step responses of a FilterModel received in the launching intent, or
 * lists them in a table, and hands the viewer settings back as the activity result. onCreate
 * builds the frequency grid f, fills the shared arrays s, z, k and step from the model, then
 * builds the views; the chart-type spinner drives updateView, which reads those arrays. Editing
 * the range fields only rescales the chart through applyRange, while the execute button rebuilds f
 * and the frequency responses. Leaving through back or the return button packs the current
 * selections into a ChartSettings that a later launch reads back from its intent.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.filter.FilterModel;
import app.filter.MutableValue;
import math.Complex;
import model.FrequencyUnit;
import model.UnitFormatter;
import widgets.PlotView;
import widgets.SelectableTable;
import widgets.UiHelper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;

public final class ChartFilterActivity extends Activity implements
  View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener, View.OnKeyListener, TextView.OnEditorActionListener {
  
  private EditText fromFreqField, toFreqField, pointsField;
  private Spinner fromUnitSpinner, toUnitSpinner, chartTypeSpinner;
  private PlotView chartView;
  private SelectableTable dataTable;
  
  /**
   * Frequency the table selects on open. Zero or less means none, and updateView then uses the
   * filter's nominal value.
   */
  private double cursorFreq = 0;
  
  private FilterModel filter = null;
  /**
   * Number of response series, taken from the filter's type code. It sizes s, z and step and the
   * extra table entries of the chart spinner.
   */
  private int portCount = 0;
  
  /**
   * Shared frequency grid. Every row of s and z and the array k are indexed in step with it, so
   * replacing f needs computeResponses before any redraw.
   */
  private double[] f = null;
  private Complex[][] s = null;
  private double[][] z = null;
  private double[] k = null;
  /**
   * Step-response samples per series, on a time axis that is independent of f.
   */
  private MutableValue[][] step = null;

  public ChartFilterActivity() {
    super();
  }
  
  /**
   * Default range
   */
  private void computeDefaultRange() {
    // The range spans about two decades on each side of the nominal value, rounded to whole
    // decades and floored at 0.01. For example, a = 1000 gives 10 to 1e5, while a = 0.5 gives
    // 10^-2, which the floor keeps at 0.01.
    double a = filter.getNominalValue();
    double from = Math.max(0.01, Math.pow(10, Math.round(Math.log10(a / 100.0))));
    double to = Math.pow(10, Math.round(Math.log10(a * 100.0)));
    // The count is passed negated, the same form ChartSettings.points stores.
    f = UnitFormatter.logSpace(from, to, -200);
  }
  
  /**
   * Frequency responses
   */
  private void computeResponses() {
    s = new Complex[portCount][];
    z = new double[portCount][];
    // Each series gets its complex response and magnitudes over the same grid f. k is filled once
    // because getPhases takes no series index.
    for (int i = 0; i < portCount; i++) {
      s[i] = filter.getComplexResponses(i, f);
      z[i] = filter.getMagnitudes(i, f);
    }
    k = filter.getPhases(f);
  }
  
  /**
   * Transient responses
   */
  private void computeTransients() {
    step = new MutableValue[portCount][];
    for (int i = 0; i < portCount; i++) {
      // Each series gets 400 samples from 0 to ten over the nominal value. For a nominal value of
      // 1000, that runs from 0 to 0.01.
      step[i] = filter.getSamples(i, 0.0, 10 / filter.getNominalValue(), 400);
    }
  }

  /**
   * Construct an activity result 
   * @return activity result
   */
  private Intent buildResult() {
    ChartSettings settings = new ChartSettings();
    settings.chartIndex = chartTypeSpinner.getSelectedItemPosition();
    settings.cursorFrequency = cursorFreq;
    try {
      // The points count is clamped to 10..10000 and stored negated, so "50000" becomes -10000. If
      // this parse throws, the range parse below is skipped and the default -200 stays.
      settings.points = -Math.max(Math.min(Integer.parseInt(pointsField.getText().toString()), 10000), 10);
      double fromFreq = UnitFormatter.parseScaledValue(fromFreqField.getText().toString(), ((FrequencyUnit)fromUnitSpinner.getSelectedItem()).getFactor());
      double toFreq = UnitFormatter.parseScaledValue(toFreqField.getText().toString(), ((FrequencyUnit)toUnitSpinner.getSelectedItem()).getFactor());
      // An invalid range leaves minRange and maxRange at -1. The next onCreate then rejects them
      // and falls back to computeDefaultRange.
      if (fromFreq >= 0.01 && fromFreq < toFreq) {
        settings.minRange = fromFreq;
        settings.maxRange = toFreq;
      }
    } catch (NumberFormatException e) {
      // After a parse error the intent is still returned, carrying whatever fields were set before
      // the failure.
      UiHelper.showErrorMessage(this, e.getMessage());        
    }    
    return getIntent().putExtra("settings", settings);
  }
  
  /**
   * Shows either the table (index 5 and up, one table per series) or the chart (indices 0 to 4),
   * filling it from the arrays computed for the current grid.
   */
  private void updateView(int chartIndex) {
    UiHelper.hideKeyboard(this);
    // Index 4 is the step chart, whose time axis does not depend on the frequency fields, so they
    // are disabled there.
    setInputsEnabled(chartIndex != 4);
    if (chartIndex >= 5) {
      dataTable.setVisibility(View.VISIBLE);
      chartView.setVisibility(View.GONE);
      if (cursorFreq <= 0.0 && filter != null) {
        cursorFreq = filter.getNominalValue();
      }
      // A fixed '.' separator with no grouping keeps the frequency column readable by
      // UnitFormatter.parseValue when execute reads the selected row back.
      DecimalFormat freqFormat = new DecimalFormat("0.###");
      DecimalFormatSymbols freqSymbols = DecimalFormatSymbols.getInstance();
      freqSymbols.setDecimalSeparator('.');
      freqFormat.setDecimalFormatSymbols(freqSymbols);
      freqFormat.setGroupingUsed(false);
      int row = -1;
      double cursorDelta = Double.MAX_VALUE;
      for (int i = 0, n = f.length; i < n; i++) {
        double freq = f[i];
        double delta = Math.abs(freq - cursorFreq);        
        // Tracks the grid point nearest the cursor frequency. A strict comparison keeps the first
        // of two equally near points.
        if (cursorDelta > delta) {
          cursorDelta = delta;
          row = i;
        }
        Complex value = s[chartIndex - 5][i];        
        // Existing rows are overwritten in place and rows are only appended past the current
        // count, so the table is reused across redraws.
        if (i < dataTable.getRowCount()) {
          dataTable.setCellValue(i, 0, freqFormat.format(freq));
          dataTable.setCellValue(i, 1, UnitFormatter.formatScientific(value.abs()));
          dataTable.setCellValue(i, 2, UnitFormatter.formatScientific(UnitFormatter.voltageToDb(value.abs())));
          dataTable.setCellValue(i, 3, UnitFormatter.formatDegrees(value.argDegrees()));
          dataTable.setCellValue(i, 4, UnitFormatter.formatResistance(k[i]));
        } else {
          dataTable.addRow(new String[] {
            freqFormat.format(freq),
            UnitFormatter.formatScientific(value.abs()), 
            UnitFormatter.formatScientific(UnitFormatter.voltageToDb(value.abs())),
            UnitFormatter.formatDegrees(value.argDegrees()),
            UnitFormatter.formatResistance(k[i]),
          });
        }
      }
      // Drops surplus rows from the end when the new grid is shorter than the previous one. For
      // example, 200 rows and 50 points leaves rows 0..49.
      for (int i = dataTable.getRowCount(), n = f.length; i > n; i--) {
        dataTable.removeRow(i - 1);
      }
      if (row >= 0) {
        final int selected = row;
        // Selection and scrolling are posted so they run after the table has processed the row
        // changes made above.
        dataTable.post(new Runnable() {
          @Override
          public void run() {            
            dataTable.setRowSelection(selected);
            dataTable.scrollToRow(selected, 0);
          }          
        });
      }
    } else {
      dataTable.setVisibility(View.GONE);
      // Leaving the table clears its rows, so returning to it rebuilds every row through addRow.
      dataTable.clearRows();
      chartView.setVisibility(View.VISIBLE);
      ArrayList<PlotView.Sample> samples;
      String[] names;
      switch (chartIndex) {
      case 0:        
        chartView.clearOverlays();
        samples = new ArrayList<>(f.length);
        for (int i = 0, n = f.length; i < n; i++) {
          // One y value per series at each frequency, so every Sample carries all curves for that
          // x.
          double[] y = new double[s.length];
          for (int j = 0, m = y.length; j < m; j++) {
            y[j] = s[j][i].abs();
          }
          samples.add(new PlotView.Sample(f[i], y));
        }      
        names = filter.getLabels();
        if (names != null) {
          chartView.addLegend(names, 0);
        }
        chartView.setData(
          samples, s.length, 21,
          null, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatScientific);
        break;
      case 1:
        chartView.clearOverlays();
        samples = new ArrayList<>(f.length);
        for (int i = 0, n = f.length; i < n; i++) {
          double[] y = new double[s.length];
          for (int j = 0, m = y.length; j < m; j++) {
            y[j] = s[j][i].argDegrees();
          }
          samples.add(new PlotView.Sample(f[i], y));
        }      
        names = filter.getLabels();
        if (names != null) {
          chartView.addLegend(names, 0);
        }
        chartView.setData(
          samples, s.length, 9,
          null, 0.0, UnitFormatter::formatHertz, UnitFormatter::formatDegrees);
        break;
      case 2:
        chartView.clearOverlays();
        samples = new ArrayList<>(f.length);
        for (int i = 0, n = f.length; i < n; i++) {
          double[] y = new double[z.length];
          for (int j = 0, m = y.length; j < m; j++) {
            // Values from z are multiplied by 1e6 before plotting.
            y[j] = z[j][i] * 1e6;
          }
          samples.add(new PlotView.Sample(f[i], y));
        }      
        names = filter.getLabels();
        if (names != null) {
          chartView.addLegend(names, 0);
        }
        chartView.setData(
          samples, z.length, 1,
          null, 0.0, UnitFormatter::formatHertz, UnitFormatter::formatScientific);
        break;
      case 3:
        chartView.clearOverlays();
        samples = new ArrayList<>(f.length);
        for (int i = 0, n = f.length; i < n; i++) {
          // Only one curve is plotted here, since k has no per-series dimension.
          samples.add(new PlotView.Sample(f[i], new double[] {k[i]}));
        }      
        chartView.setData(
          samples, 1, 1,
          null, 0.0, UnitFormatter::formatHertz, UnitFormatter::formatResistance);
        break;
      case 4:
        chartView.clearOverlays();
        // The x values come from the first series' sample bases, so every series is assumed to
        // share those time points.
        samples = new ArrayList<>(step[0].length);
        for (int i = 0, n = step[0].length; i < n; i++) {
          double[] y = new double[step.length];
          for (int j = 0, m = y.length; j < m; j++) {
            y[j] = step[j][i].current;
          }
          samples.add(new PlotView.Sample(step[0][i].base, y));
        }      
        names = filter.getLabels();
        if (names != null) {
          chartView.addLegend(names, 1);
        }
        chartView.setData(
          samples, step.length, 0,
          null, 0.0, UnitFormatter::formatSeconds, UnitFormatter::formatScientific);
        break;
      default:
        break;
      }
    }
  }
  
  private void setInputsEnabled(boolean isEnabled) {
    fromFreqField.setEnabled(isEnabled);
    toFreqField.setEnabled(isEnabled);
    pointsField.setEnabled(isEnabled);
  }
  
  /**
   * Rescales the chart view only; the data arrays stay as computed, so a range wider than f shows
   * no new points until execute is pressed.
   */
  private void applyRange() {
    try {
      // Each bound is converted with its own unit spinner factor and floored at 0.01.
      double fromFreq = Math.max(0.01, UnitFormatter.parseScaledValue(fromFreqField.getText().toString(), ((FrequencyUnit)fromUnitSpinner.getSelectedItem()).getFactor()));
      double toFreq = Math.max(0.01, UnitFormatter.parseScaledValue(toFreqField.getText().toString(), ((FrequencyUnit)toUnitSpinner.getSelectedItem()).getFactor()));
      // Equal bounds are ignored, and reversed bounds are swapped, so typing from and to in either
      // order works.
      if (fromFreq != toFreq) {
        if (fromFreq > toFreq) {
          double temp = fromFreq;
          fromFreq = toFreq;
          toFreq = temp;
        }
        chartView.updateRange(fromFreq, toFreq);
        chartView.invalidate();
      }
    } catch (NumberFormatException e) {
      UiHelper.showErrorMessage(this, e.getMessage());        
    }          
  }
  
  /**
   * Writes the first and last grid frequencies and the point count into the inputs. With an empty
   * grid the fields keep their hints.
   */
  private void populateInputs() {
    if (f.length == 0) {
      return;
    }
    double value = f[0];
    fromFreqField.setText(UnitFormatter.formatHertz(value));
    // The unit spinner is set to the ordinal of the FrequencyUnit that pickEntry chooses for the
    // value.
    fromUnitSpinner.setSelection(UnitFormatter.pickEntry(FrequencyUnit.values(), value, 4).ordinal());
    value = f[f.length - 1];
    toFreqField.setText(UnitFormatter.formatHertz(value));
    toUnitSpinner.setSelection(UnitFormatter.pickEntry(FrequencyUnit.values(), value, 4).ordinal());
    pointsField.setText(Integer.toString(f.length));
  }
  
  @Override
  public void onBackPressed() {
    // The result must be set before super.onBackPressed finishes the activity, or the caller would
    // not get the settings.
    setResult(RESULT_OK, buildResult());
    super.onBackPressed();
  }  
  
  @Override
  public void onClick(View v) {
    // Buttons are told apart by their drawable id, which UiHelper.createDefaultIconButton is given
    // as the button's id.
    switch (v.getId()) {
      case R.drawable.ico_return:
        setResult(RESULT_OK, buildResult());
        finish();
        break;
      case R.drawable.ico_execute:
        try {
          // The selected table row becomes the new cursor, so after recomputing, the table
          // reselects the nearest frequency on the new grid.
          int selRow = dataTable.getSelectedRow();
          if (selRow >= 0) {
            cursorFreq = UnitFormatter.parseValue((String)dataTable.getCellValue(selRow, 0));
          }
          // Both bounds are clamped here, as in applyRange; after the swap, the smaller value
          // becomes the start.
          double fromFreq = Math.max(0.01, UnitFormatter.parseScaledValue(fromFreqField.getText().toString(), ((FrequencyUnit)fromUnitSpinner.getSelectedItem()).getFactor()));
          double toFreq = Math.max(0.01, UnitFormatter.parseScaledValue(toFreqField.getText().toString(), ((FrequencyUnit)toUnitSpinner.getSelectedItem()).getFactor()));
          if (fromFreq != toFreq) {
            if (fromFreq > toFreq) {
              double temp = fromFreq;
              fromFreq = toFreq;
              toFreq = temp;
            }
            // Unlike buildResult, the count is used positive here and negated only in the logSpace
            // call.
            int points = Math.max(Math.min(Integer.parseInt(pointsField.getText().toString()), 10000), 10);
            // Without a filter the grid is left unchanged and only the view is redrawn. The step
            // responses are never recomputed here.
            if (filter != null) {            
              f = UnitFormatter.logSpace(fromFreq, toFreq, -points);
              computeResponses();
            }
            updateView(chartTypeSpinner.getSelectedItemPosition());
          }
        } catch (NumberFormatException e) {
          UiHelper.showErrorMessage(this, e.getMessage());        
        }
        // Moving focus to the points field also takes it off a frequency field, which triggers
        // applyRange through onFocusChange.
        pointsField.requestFocus();
        break;        
      case R.drawable.ico_help:
        UiHelper.showHelp(this, "help", "charts");
        break;        
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Theme and window feature must be set before super.onCreate and setContentView.
    setTheme(TheApp.themeResId());
    requestWindowFeature(Window.FEATURE_NO_TITLE);      
    super.onCreate(savedInstanceState);
    DecimalFormatSymbols.getInstance().setDecimalSeparator('.');
    filter = (FilterModel)getIntent().getSerializableExtra("filter");
    ChartSettings settings = null;
    // A missing or unreadable settings extra falls back to a new ChartSettings with default
    // values.
    try {
      settings = (ChartSettings)getIntent().getSerializableExtra("settings");
    } catch (Exception e) {      
    }
    if (settings == null) {
      settings = new ChartSettings();
    } else {
      settings.normalize();
    }
    cursorFreq = settings.cursorFrequency;
    if (filter != null) {
      // The responses are computed before the views are built, because the spinner entries and
      // populateInputs need portCount and f.
      portCount = filter.getTypeCode();
      // The saved range is used only if it is ordered and has a point count from 10 to 10000;
      // otherwise the default decades around the center frequency are used.
      if (settings.minRange >= 0 && settings.maxRange > settings.minRange && Math.abs(settings.points) >= 10 && Math.abs(settings.points) <= 10000) {
        f = UnitFormatter.logSpace(settings.minRange, settings.maxRange, settings.points);
      } else {
        computeDefaultRange();
      }
      computeResponses();
      computeTransients();
    } else {
      // Without a filter, every array is empty, so the table and frequency charts draw nothing and
      // populateInputs returns early.
      portCount = 0;            
      f = new double[0];
      s = new Complex[0][];
      z = new double[0][];
      k = new double[0];
      step = new MutableValue[0][];
    }
    LinearLayout rootLayout = new LinearLayout(this);
    rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout buttonLayout = new LinearLayout(this);
    buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
    buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));    
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    buttonLayout.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_return, this));
    buttonLayout.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_execute, this), buttonParams);
    buttonLayout.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_help, this));
    rootLayout.addView(buttonLayout);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
    LinearLayout.LayoutParams lu = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    LinearLayout freqRow1 = new LinearLayout(this);
    freqRow1.addView(UiHelper.createHeaderView(this, R.string.ChartHdrFreqFrom), lp);
    freqRow1.addView(UiHelper.createHeaderView(this, R.string.ChartHdrFreqTo), lp);
    rootLayout.addView(freqRow1);
    LinearLayout freqRow2 = new LinearLayout(this);
    fromFreqField = UiHelper.createInputField(this, 1);
    fromFreqField.setHint("> 0");
    toFreqField = UiHelper.createInputField(this, 2);
    toFreqField.setHint("> 0");
    fromUnitSpinner = new Spinner(this);
    fromUnitSpinner.setAdapter(UiHelper.createArrayAdapter(this, FrequencyUnit.values()));
    toUnitSpinner = new Spinner(this);
    toUnitSpinner.setAdapter(UiHelper.createArrayAdapter(this, FrequencyUnit.values()));
    freqRow2.addView(fromFreqField, lp);
    freqRow2.addView(fromUnitSpinner, lu);
    freqRow2.addView(toFreqField, lp);
    freqRow2.addView(toUnitSpinner, lu);
    rootLayout.addView(freqRow2);            
    chartTypeSpinner = new Spinner(this);
    String[] chartTypes = new String[] {
      getString(R.string.ChartLblMagDb),
      getString(R.string.ChartLblPhase),
      getString(R.string.ChartLblDelay),
      getString(R.string.ChartLblImpedance),
      getString(R.string.ChartLblStep),
      getString(R.string.ChartLblTable)
    };
    // With more than one series, the single table entry at index 5 is replaced by one entry per
    // series label. The label array must therefore hold at least portCount entries.
    if (portCount > 1) {
      chartTypes = Arrays.copyOf(chartTypes, portCount + 5);
      String[] dataCols = filter.getLabels();
      for (int i = 0; i < portCount; i++) {
        chartTypes[5 + i] = getString(R.string.ChartLblTable) + ", " + dataCols[i];            
      }
    }
    chartTypeSpinner.setAdapter(UiHelper.createArrayAdapter(this, chartTypes));
    LinearLayout chartLayout = new LinearLayout(this);
    chartLayout.addView(chartTypeSpinner, lp);
    TextView pointLabel = UiHelper.createRightAlignedText(this, R.string.ChartLblFreqPoints);
    chartLayout.addView(pointLabel, lu);        
    pointsField = UiHelper.createInputField(this, 3);
    pointsField.setHint("\u2264 10000");
    chartLayout.addView(pointsField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));            
    rootLayout.addView(chartLayout);
    // The listener is attached before the selection at the end of onCreate, so that selection
    // reaches updateView through onItemSelected.
    chartTypeSpinner.setOnItemSelectedListener(this);
    chartView = new PlotView(this);
    rootLayout.addView(chartView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
    dataTable = new SelectableTable(this, new String[] {
      getString(R.string.DataHdrFrequency),
      getString(R.string.DataHdrGain),
      getString(R.string.DataHdrGainDb),
      getString(R.string.DataHdrPhase),
      getString(R.string.DataHdrImpedance)
    });
    rootLayout.addView(dataTable, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
    setContentView(rootLayout);
    fromFreqField.setOnFocusChangeListener(this);
    toFreqField.setOnFocusChangeListener(this);
    fromFreqField.setOnKeyListener(this);
    toFreqField.setOnKeyListener(this);
    fromFreqField.setOnEditorActionListener(this);
    toFreqField.setOnEditorActionListener(this);
    populateInputs();        
    // The saved chart index is clamped to the spinner's entries, since the saved value may have
    // come from a filter with more series.
    chartTypeSpinner.setSelection(Math.max(0, Math.min(chartTypeSpinner.getCount() - 1, settings.chartIndex)));
    // Focus goes to the root layout so no input field starts focused.
    rootLayout.setFocusableInTouchMode(true);
    rootLayout.requestFocus();
  }

  @Override
  public void onItemSelected(AdapterView parent, View view, int position, long id) {
    if (parent == chartTypeSpinner) {
      updateView(position);
    }
  }

  @Override
  public void onNothingSelected(AdapterView parent) {
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // Losing focus on either frequency field applies the typed range to the chart.
    if ((v == fromFreqField || v == toFreqField) && hasFocus == false) {
      applyRange();
    }
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Only key-down events from the two frequency fields are handled. Returning true consumes
    // them, so Enter does not also run the field's own handling.
    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
        (v == fromFreqField || v == toFreqField)) {
      applyRange();        
      return true;
    }
    return false;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE && (v == fromFreqField || v == toFreqField)) {
      applyRange();
    }
    // Returning false lets the default Done handling, such as closing the keyboard, still run.
    return false;
  }

  /**
   * Viewer state passed between launches as a serializable intent extra under "settings".
   */
  private static final class ChartSettings implements Serializable {
    
    private int chartIndex = 0;
    /**
     * -1 marks an unset range, which onCreate's check rejects in favor of the default range.
     */
    private double minRange = -1, maxRange = -1;
    /**
     * Stored negated, matching the count form handed to UnitFormatter.logSpace.
     */
    private int points = -200;
    private double cursorFrequency = 0;
        
    /**
     * Adjust settings to UI constraints 
     */
    private void normalize() {
      chartIndex = Math.max(0, chartIndex);
      // A reversed range is voided by clearing maxRange, so onCreate's maxRange > minRange check
      // fails and the default range is used.
      if (minRange > maxRange) {
        maxRange = -1;
      }            
      int points = Math.abs(this.points);
      // Counts outside 10..10000 in either sign revert to the default of -200.
      if (points < 10 || points > 10000) {
        this.points = -200;
      }      
    }
    
  }    
  
}
