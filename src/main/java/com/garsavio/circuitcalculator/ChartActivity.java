package com.garsavio.circuitcalculator;

import lib.calc.filters.Filter;
import lib.calc.filters.ResponsePoint;
import lib.calc.filters.StepPoint;
import lib.calc.numbers.FrequencyUnit;
import lib.calc.numbers.Numbers;
import lib.calc.numbers.ValueFormatter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.views.ChartView;
import com.garsavio.views.TableView;
import com.garsavio.views.UiHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/** A chart window.<br>
 * Gets the state of the chart screen as input parameters.
 * Returns back a new state of the chart screen to the caller. 
 * Closes the chart window by the request.<br>
 * Input parameters: filter, chart, freq, from, to, points.
 * The ChartActivity returns resultCode RESULT_OK
 * and output parameters: chart, freq, points, from, to.
 * <p> */
public final class ChartActivity extends Activity
implements View.OnClickListener, AdapterView.OnItemSelectedListener, 
View.OnFocusChangeListener, View.OnKeyListener, TextView.OnEditorActionListener {
	/** A source of frequency characteristics data.<p> */
	private Filter filter;
	/** An array of filter frequency response.<p> */
	private ArrayList<ResponsePoint> data;
	/** An array of step response points.<p> */
	private ArrayList<StepPoint> rows;
	/** An input parameter/output result. A selected frequency point.<p> */
	private double freq;
	/** Contained chart view of the current filter frequency response.<p> */
	private ChartView chartView;
	/** Contained table view of the current filter frequency response.<p> */
	private TableView tableView;
	
	// Visible control for the user inputs.
	private Spinner fromUnitSpinner;
	private Spinner toUnitSpinner;
	private Spinner chartTypeSpinner;
	private EditText fromField;
	private EditText toField;
	private EditText pointsField;
	
	/** This method is called when the back button is pressed.<p> */
	@Override public final void onBackPressed() {
		// The current screen state is returned on Back as well as on the close button, so the
		// caller always gets RESULT_OK with the latest settings.
		setResult(RESULT_OK, buildResultIntent());
		super.onBackPressed();
	}

	@Override public final void onClick(View v) {
		switch (v.getId()) {
		case R.drawable.ico_close:
			// Return from the chart activity.
			setResult(RESULT_OK, buildResultIntent());
			finish();
			break;
		case R.drawable.ico_execute:
			// Show data series of the filter.
			UiHelper.hideKeyboard(this);
			try {
				// Get frequency point.
				int i = tableView.getSelectedRow();
				// A row selected in the table becomes the remembered frequency point, which is
				// returned as "freq" and used to pick a row the next time the table is shown.
				if (i >= 0) freq = Numbers.parse((String) tableView.getCell(i, 0));
				// Get output frequency range.
				double freqFrom = Math.max(0.01, Numbers.parseScaled(fromField.getText().toString(),
						((FrequencyUnit) fromUnitSpinner.getSelectedItem()).getMultiplier()));
				double freqTo = Numbers.parseScaled(toField.getText().toString(),
						((FrequencyUnit) toUnitSpinner.getSelectedItem()).getMultiplier());
				// A reversed or equal range recalculates nothing and shows no error.
				if (freqFrom < freqTo) {
					// Get a number of frequency points.
					int points = -Math.max(Math.min(Integer.parseInt(pointsField.getText().toString()),
							10000), 10);
					// Realize the current frequency response.
					if (filter != null) data = filter.frequencyResponse(freqFrom, freqTo, points);
					// Show a last selected chart type.
					updateChart(chartTypeSpinner.getSelectedItemPosition());
				}
			}
			catch (NumberFormatException ex) {
				UiHelper.showError(this, ex.getMessage());
			}
			// Set focus to a input field.
			pointsField.requestFocus();
			break;
		case R.drawable.ico_help:
			// Show help page for the chart activity.
			UiHelper.showHelp(this, "help", "charts");
			break;
		}
	}

	@Override protected final void onCreate(Bundle savedInstanceState) {
		// Set theme color for views, which depends on it.
		setTheme(TheApp.themeResId());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Initialize the root class of the application activity.
		super.onCreate(savedInstanceState);
		// Set decimal format.
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
		// Only this local symbols instance is changed; it is never attached to a format, so it has
		// no effect on parsing.
		dfs.setDecimalSeparator('.');
		// Get calculated filter.
		filter = (Filter) getIntent().getSerializableExtra("filter");
		// Get parameters.
		int chart = getIntent().getIntExtra("chart", 0);
		freq = getIntent().getDoubleExtra("freq", 0.0);
		double freqFrom = getIntent().getDoubleExtra("from", -1.0);
		double freqTo = getIntent().getDoubleExtra("to", -1.0);
		// A default of -200 means 200 points, using the same negative convention as the point
		// count built in buildResultIntent.
		int freqPoints = getIntent().getIntExtra("points", -200);
		// Create and set views.
		if (filter != null) {
			// A range given by the caller is used only if it is ordered and its point count
			// magnitude is strictly between 10 and 10000. Otherwise the filter's default response
			// is shown.
			data = (freqFrom >= 0 && freqTo > freqFrom && Math.abs(freqPoints) > 10
					&& Math.abs(freqPoints) < 10000)?
							filter.frequencyResponse(freqFrom, freqTo, freqPoints) : filter.defaultResponse();
			rows = filter.stepResponse();
		}
		else {
			// Without a filter both series are empty, and fillFieldsFromData leaves the fields
			// as they are.
			data = new ArrayList<ResponsePoint>(0);
			rows = new ArrayList<StepPoint>(0);
		}
		// Create view layout.
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// Add buttons line.
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		ll.addView(UiHelper.createButton(this, R.drawable.ico_close, this));
		ll.addView(UiHelper.createButton(this, R.drawable.ico_execute, this), llp);
		ll.addView(UiHelper.createButton(this, R.drawable.ico_help, this));
		mainLayout.addView(ll);
		// Add header line.
		llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		ll = new LinearLayout(this);
		ll.addView(UiHelper.createHeader(this, R.string.ChartHdrFreqFrom), llp);
		ll.addView(UiHelper.createHeader(this, R.string.ChartHdrFreqTo), llp);
		mainLayout.addView(ll);
		// Add input widgets line.
		ll = new LinearLayout(this);
		fromField = UiHelper.createNumberField(this, 1);
		fromField.setHint("> 0");
		toField = UiHelper.createNumberField(this, 2);
		toField.setHint("> 0");
		fromUnitSpinner = new Spinner(this);
		fromUnitSpinner.setAdapter(new ArrayAdapter<FrequencyUnit>(this, 
				android.R.layout.simple_spinner_item, FrequencyUnit.values()));
		toUnitSpinner = new Spinner(this);
		toUnitSpinner.setAdapter(new ArrayAdapter<FrequencyUnit>(this, 
				android.R.layout.simple_spinner_item, FrequencyUnit.values()));
		ll.addView(fromField, llp);
		ll.addView(fromUnitSpinner);
		ll.addView(toField, llp);
		ll.addView(toUnitSpinner);
		mainLayout.addView(ll);
		// Add a selectors and a points line.
		chartTypeSpinner = new Spinner(this);
		chartTypeSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				new String[] {getString(R.string.ChartLblChartGain), getString(R.string.ChartLblChartPhase),
				getString(R.string.ChartLblChartDelay), getString(R.string.ChartLblChartImpedance),
				getString(R.string.ChartLblTable), getString(R.string.ChartLblStep)}));
		ll = new LinearLayout(this);
		ll.addView(chartTypeSpinner, llp);
		TextView tv = new TextView(this);
		tv.setText(R.string.ChartLblFreqPoints);
		ll.addView(tv);
		pointsField = UiHelper.createNumberField(this, 3);
		pointsField.setHint("\u2264 10000");
		ll.addView(pointsField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f));
		mainLayout.addView(ll);
		// Add selectable chart.
		chartTypeSpinner.setOnItemSelectedListener(this);
		chartView = new ChartView(this);
		mainLayout.addView(chartView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		// Add selectable table.
		tableView = new TableView(
				this, new String[] {getString(R.string.DataHdrFrequency), getString(R.string.DataHdrGain), 
						getString(R.string.DataHdrGainDb), getString(R.string.DataHdrPhase), getString(R.string.DataHdrImpedance)});
		mainLayout.addView(tableView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		// Show chart window.
		setContentView(mainLayout);
		// Set control settings and listeners.
		fromField.setOnFocusChangeListener(this);
		toField.setOnFocusChangeListener(this);
		fromField.setOnKeyListener(this);
		toField.setOnKeyListener(this);
		fromField.setOnEditorActionListener(this);
		toField.setOnEditorActionListener(this);
		// Show charts from the input parameters.
		chartTypeSpinner.setSelection(chart);
		pointsField.requestFocus();
	}

	@Override public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false lets the editor still carry out its default Done action after the range
		// is applied.
		if (actionId == EditorInfo.IME_ACTION_DONE && (v == fromField || v == toField)) {
			applyRange();
		}
		return false;
	}

	/**
	 * Leaving the from or to field applies the range straight away, without the execute button.
	 */
	@Override public final void onFocusChange(View v, boolean hasFocus) {
		// applyRange only rescales the existing chart; new points are computed only by the execute
		// button.
		if ((v == fromField || v == toField) && !hasFocus) {
			applyRange();
		}
	}

	@Override public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent == chartTypeSpinner) {
			updateChart(position);
		}
	}

	@Override public final boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			// Apply input range.
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
			// KEYCODE_MEDIA_NEXT is treated like Enter here, and the key event is consumed only
			// for the two range fields.
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				if (v == fromField || v == toField) {
					applyRange();
					return true;
				}
				break;
			}
		}
		return false;
	}

	@Override public final void onNothingSelected(AdapterView<?> arg0) { }

	//------------------------------------------------------------------------------------------

	/** Builds and returns the result intent.<p>
	 * @return A result intent. 
	 * */
	private Intent buildResultIntent() {
		// The caller's own intent is reused, so any extra not overwritten here, such as "filter",
		// is returned unchanged.
		Intent intent = getIntent().putExtra("chart", (int) chartTypeSpinner.getSelectedItemPosition())
				.putExtra("freq", freq);
		try {
			int freqPoints = -Math.max(Math.min(Integer.parseInt(pointsField.getText().toString()),
					10000), 10);
			// "points" is stored before parsing the range, so an invalid range still returns the
			// new point count while "from" and "to" keep their input values.
			intent = intent.putExtra("points", freqPoints);
			// Get output frequency range in hertz from the current layout.
			double freqFrom = Numbers.parseScaled(fromField.getText().toString(),
					((FrequencyUnit) fromUnitSpinner.getSelectedItem()).getMultiplier());
			double freqTo = Numbers.parseScaled(toField.getText().toString(),
					((FrequencyUnit) toUnitSpinner.getSelectedItem()).getMultiplier());
			// The range is returned only when it is valid; unlike the execute path, a start below
			// 0.01 Hz is dropped rather than raised.
			if (freqFrom >= 0.01 && freqFrom < freqTo)
				intent = intent.putExtra("from", freqFrom).putExtra("to", freqTo);
		}
		catch (NumberFormatException ex) {
			// Invalid input.
			UiHelper.showError(this, ex.getMessage());
		}
		return intent;
	}
	
	/** Converts an index of a chart into a string name.<p>
	 * @param type An index of a chart as defined in the resource array. 
	 * @return A string name of the chart. 
	 * @see #chartTypeFromName(String)
	 * */
	static final String chartTypeName(int type) {
		// These indices must follow the order of the chartTypeSpinner entries in onCreate: gain,
		// phase, delay, impedance, table, step.
		switch (type) {
		case 0: return "Gain";
		case 1: return "Phase";
		case 2: return "Delay";
		case 3: return "Impedance";
		case 4: return "Table";
		case 5: return "Step";
		}
		// An unknown index yields an empty name, while an unknown name maps back to 0 (Gain), so
		// the two lookups are not exact inverses.
		return "";
	}

	/** Converts a string name of a chart into an index.<p>
	 * @param name A string name of the chart. 
	 * @return An index of the chart as defined in the resource array. 
	 * @see #chartTypeName(int)
	 * */
	static final int chartTypeFromName(String name) {
		switch (name) {
		case "Gain": return 0;
		case "Phase": return 1;
		case "Delay": return 2;
		case "Impedance": return 3;
		case "Table": return 4;
		case "Step": return 5;
		}
		return 0;
	}
	private void setInputsEnabled(boolean enable) {
		fromField.setEnabled(enable);
		toField.setEnabled(enable);
		pointsField.setEnabled(enable);
	}
	private void applyRange() {
		try {
			double freqFrom = Math.max(0.01, 
					Numbers.parseScaled(fromField.getText().toString(),
							((FrequencyUnit) fromUnitSpinner.getSelectedItem()).getMultiplier()));
			double freqTo = Numbers.parseScaled(toField.getText().toString(),
					((FrequencyUnit) toUnitSpinner.getSelectedItem()).getMultiplier());
			if (freqFrom < freqTo) {
				chartView.setRange(freqFrom, freqTo);
				chartView.invalidate();
			}
		}
		catch (NumberFormatException ex) {
			// Invalid input.
			UiHelper.showError(this, ex.getMessage());
		}
	}
	
	//------------------------------------------------------------------------------------------

	private void updateChart(int ct) {
		// The fields are refilled from the current data on every switch, so any unapplied text the
		// user typed is overwritten.
		fillFieldsFromData();
		// The frequency and point inputs do not apply to the step response, so they are disabled
		// for type 5.
		setInputsEnabled(ct != 5);
		// Initialize the view.
		LinearLayout v1 = tableView;
		if (ct == 4) {
			// Make table visible.
			v1.setVisibility(View.VISIBLE);
			chartView.setVisibility(View.GONE);
		}
		else {
			// Make chart visible.
			v1.setVisibility(View.GONE);
			// A hidden table loses its selection, so a later execute does not take a stale row as
			// the frequency point.
			tableView.clearSelection();
			chartView.setVisibility(View.VISIBLE);
		}
		switch (ct) {
			case 0: {
			//--- Gain.
			ArrayList<ChartView.Point> series = new ArrayList<>();
			for (ResponsePoint item : data) {
				series.add(new ChartView.Point(item.frequency, new double[] {item.response.magnitude()}));
			}
			chartView.setData(
					series, 1, 13, 
					Double.NEGATIVE_INFINITY, Numbers.frequencyFormatter, Numbers.gainFormatter);
			break; }
		case 1: {
			//--- Phase.
			ArrayList<ChartView.Point> series = new ArrayList<>();
			for (ResponsePoint item : data) {
				series.add(new ChartView.Point(item.frequency, new double[] {item.response.phase()}));
			}
			chartView.setData(
					series, 1, 1, 
					0.0, Numbers.frequencyFormatter, new ValueFormatter() {
						@Override public final String format(double n) {
							return Numbers.formatPhase(n);
						} });
			break; }
		case 2: {
			//--- Delay.
			ArrayList<ChartView.Point> series = new ArrayList<>();
			for (ResponsePoint item : data) {
				series.add(new ChartView.Point(item.frequency, new double[] {item.delay}));
			}
			chartView.setData(
					series, 1, 1, 0.0, Numbers.frequencyFormatter, null);
			break; }
		case 3: {
			//--- Impedance.
			ArrayList<ChartView.Point> series = new ArrayList<>();
			for (ResponsePoint item : data) {
				series.add(new ChartView.Point(item.frequency, new double[] {item.impedance}));
			}
			chartView.setData(
					series, 1, 1, 
					0.0, Numbers.frequencyFormatter, new ValueFormatter() {
						@Override public final String format(double n) {
							return Numbers.formatImpedance(n);
						} });
			break; }
		case 4:
			// If no frequency point is known, the filter's own frequency is used as the target
			// row.
			if (freq <= 0 && filter != null) freq = filter.getFrequency();
			// A fixed '.' separator without grouping keeps the frequency column readable by
			// Numbers.parse when a row is selected in onClick.
			DecimalFormat df = new DecimalFormat("0.###");
			DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
			dfs.setDecimalSeparator('.');
			df.setDecimalFormatSymbols(dfs);
			df.setGroupingUsed(false);
			// Set according to the data.
			int selectRow = -1, size = data.size();
			double minf = Double.MAX_VALUE;
			for (int i = 0; i < size; i++) {
				ResponsePoint d = data.get(i);
				// The row nearest to freq is selected, and on a tie the first such row wins.
				double f = Math.abs(d.frequency-freq);
				if (minf > f) {
					minf = f;
					selectRow = i;
				}
				// Existing rows are rewritten in place and only missing ones are added; the rows
				// left over are removed below from the end.
				if (i < tableView.getRowCount()) {
					tableView.setCell(i, 0, df.format((double) d.frequency));
					tableView.setCell(i, 1, Numbers.formatValue(d.response.magnitude()));
					tableView.setCell(i, 2, Numbers.formatValue(Numbers.toDecibels(d.response.magnitude())));
					tableView.setCell(i, 3, Numbers.formatPhase(d.response.phase()));
					tableView.setCell(i, 4, Numbers.formatImpedance(d.impedance));
				}
				else {
					tableView.addRow(new String[] {
							df.format((double) d.frequency), 
							Numbers.formatValue(d.response.magnitude()), 
							Numbers.formatValue(Numbers.toDecibels(d.response.magnitude())), 
							Numbers.formatPhase(d.response.phase()), 
							Numbers.formatImpedance(d.impedance)});
				}
			}
			int rc = tableView.getRowCount();
			while (rc > data.size()) {
				tableView.removeRow(--rc);
			}
			if (selectRow >= 0) {
				final int frow = selectRow;
				// Selection and scrolling are posted so they run after the table has been laid out
				// with its new rows.
				tableView.post(new Runnable() {
					@Override public final void run() {
						tableView.setRowSelection(frow);
						tableView.scrollToCell(frow, 0);
					} });
			}
			break;
		case 5: {
			//--- Step response.
			ArrayList<ChartView.Point> series = new ArrayList<>();
			for (StepPoint item : rows) {
				series.add(new ChartView.Point(item.time, new double[] {item.value}));
			}
			chartView.setData(
					series, 1, 0, 
					0.0, new ValueFormatter() {
						@Override public final String format(double n) {
							return Numbers.formatTime(n);
						} }, null);
			break; }
		}
	}
	
	private void fillFieldsFromData() {
		// An empty list has no range to show.
		if (data.isEmpty()) return;
		double freq = data.get(0).frequency;
		fromField.setText(Numbers.formatScaled(freq));
		fromUnitSpinner.setSelection(
				Numbers.selectUnit(FrequencyUnit.values(), freq).ordinal());
		freq = data.get(data.size()-1).frequency;
		toField.setText(Numbers.formatScaled(freq));
		toUnitSpinner.setSelection(
				Numbers.selectUnit(FrequencyUnit.values(), freq).ordinal());
		pointsField.setText(Integer.toString(data.size()));
	}

}
