/*
 * Draws the noise level that clock jitter allows across a frequency span, raised by the
 * oversampling gain, inside an Android fragment. onCreateView builds four input fields, three unit
 * spinners and a PlotView, then calls resetDefaults, which fills in defaults and runs
 * computeJitterPlot. Pressing Enter or the keyboard's Done action in any field recomputes the
 * chart. computeJitterPlot reads every input again on each call and keeps no state besides the
 * views, so it must not run before onCreateView has created them.
 */
package com.garsavio.tools;

import android.view.View;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

/* plots the jitter-limited noise level over a frequency range, including the oversampling gain */
public final class JitterFragment extends BaseToolFragment implements View.OnKeyListener,
		TextView.OnEditorActionListener {

	/**
	 * Created in onCreateView; frequencyInput holds the jitter time, which is scaled by the
	 * TimeUnit selected in jitterUnitSpinner.
	 */
	private android.widget.EditText frequencyInput,
			oversamplingInput, lowerInput, upperInput;
	private android.widget.Spinner jitterUnitSpinner, lowerUnitSpinner, upperUnitSpinner;
	private widgets.PlotView plot;

	/**
	 * Reads all fields, checks the span and replots; any NumberFormatException, including the one
	 * thrown below for invalid input, ends in an error message and leaves the previous chart
	 * untouched.
	 */
	private void computeJitterPlot() {
		try {
			final double
					period = model.UnitFormatter.parseScaledValue(frequencyInput.getText().toString(),
							((model.TimeUnit) jitterUnitSpinner.getSelectedItem()).getFactor()),
					oversamplingRate = model.UnitFormatter.parseValue(oversamplingInput.getText().toString()),
					stopFreq = model.UnitFormatter.parseScaledValue(upperInput.getText().toString(),
							((model.FrequencyUnit) upperUnitSpinner.getSelectedItem()).getFactor()),
					startFreq = model.UnitFormatter.parseValue(lowerInput.getText().toString()) *
							((model.FrequencyUnit) lowerUnitSpinner.getSelectedItem()).getFactor();

			// Every value must be positive and the span must rise: a start of 1 MHz with a stop of
			// 1 kHz is rejected here, before the chart is changed.
			if (period <= 0 || oversamplingRate <= 0 || startFreq <= 0 || stopFreq <= 0 || startFreq >= stopFreq) {
				throw new NumberFormatException(TheApp.loadString(R.string.CalcMsgInvalidInput));
			} else {
				// prepare data set

				final java.util.ArrayList<widgets.PlotView.Sample> l = new java.util.ArrayList<>();
				final String oversamplingRateString = model.UnitFormatter.formatScientific(oversamplingRate);
				// noiseFloor is the oversampling gain in dB, 10·log10(256) ≈ 24.1 dB for the
				// default rate; each point subtracts the dB value that voltageToDb gives for
				// 2π·f·period, which for 50 ps at 1 kHz is about 3.14e-7.
				final double
						noiseFloor = 10.0 * Math.log10(oversamplingRate),
						startNoise = noiseFloor - model.UnitFormatter.voltageToDb(startFreq * 2.0 * Math.PI * period),
						stopNoise = noiseFloor - model.UnitFormatter.voltageToDb(stopFreq * 2.0 * Math.PI * period);

				// The start point is added on its own because the loop below begins one step above
				// startFreq.
				l.add(new widgets.PlotView.Sample(startFreq, new double[]{startNoise}));

				// Old text boxes are removed first so repeated recalculation does not stack them.
				plot.clearOverlays();
				plot.addTextBox(0, TheApp.formatString(R.string.CalcJitterInfo2,
						model.UnitFormatter.formatSeconds(period),
						oversamplingRateString),
						3);
				// Second box lists the noise at both ends of the span, from startNoise and
				// stopNoise above.
				plot.addTextBox(0, String.format("%1$s @ %2$s\n%3$s @ %4$s",
						model.UnitFormatter.formatDb(startNoise),
						model.UnitFormatter.formatHertz(startFreq),
						model.UnitFormatter.formatDb(stopNoise),
						model.UnitFormatter.formatHertz(stopFreq)),
						0);

				// The span is cut into ten equal linear steps: from 1 kHz to 1 MHz each step is
				// 99.9 kHz, so the first loop point lies at 100.9 kHz and the loop stops once the
				// running sum passes stopFreq.
				final double steps = 10.0;
				for (double f = startFreq + ((stopFreq - startFreq) / steps);
					 f <= stopFreq;
					 f += (stopFreq - startFreq) / steps) {
					l.add(new widgets.PlotView.Sample(f, new double[]{noiseFloor - model.UnitFormatter.voltageToDb(
							f * 2.0 * Math.PI * period)}));
				}

				// The x axis is formatted as hertz and the y axis as dB.
				plot.setData(l, 1, 1, null, 0.0, model.UnitFormatter::formatHertz, model.UnitFormatter::formatDb);
			}
			return;
		} catch (NumberFormatException ex) {
			widgets.UiHelper.showErrorMessage(getActivity(), ex.getMessage());
		}
	}

	@Override
	final void resetDefaults() {
		// Defaults are 50 ps jitter, oversampling 256 and a span from 1 kHz to 1 MHz once the
		// spinners below are set.
		frequencyInput.setText("50");
		oversamplingInput.setText("256");
		lowerInput.setText("1");
		upperInput.setText("1");

		// Selections use enum ordinals, so the adapters must list the enum values in declaration
		// order, as onCreateView builds them; false skips the selection animation.
		jitterUnitSpinner.setSelection(model.TimeUnit.ps.ordinal(), false);
		lowerUnitSpinner.setSelection(model.FrequencyUnit.kHz.ordinal(), false);
		upperUnitSpinner.setSelection(model.FrequencyUnit.MHz.ordinal(), false);
		// Recomputing here draws the chart for the defaults without waiting for a key press.
		computeJitterPlot();
	}

	@Override
	public final android.view.View onCreateView(final android.view.LayoutInflater inflater,
												final android.view.ViewGroup container, final android.os.Bundle savedInstanceState) {
		android.app.Activity a = getActivity();

		frequencyInput = widgets.UiHelper.createInputField(a, 1);
		oversamplingInput = widgets.UiHelper.createInputField(a, 2);
		lowerInput = widgets.UiHelper.createInputField(a, 3);
		upperInput = widgets.UiHelper.createInputField(a, 4);
		jitterUnitSpinner = new android.widget.Spinner(a);
		jitterUnitSpinner.setAdapter(widgets.UiHelper.createArrayAdapter(a, model.TimeUnit.values()));
		lowerUnitSpinner = new android.widget.Spinner(a);
		lowerUnitSpinner.setAdapter(widgets.UiHelper.createArrayAdapter(a, model.FrequencyUnit.values()));
		upperUnitSpinner = new android.widget.Spinner(a);
		upperUnitSpinner.setAdapter(widgets.UiHelper.createArrayAdapter(a, model.FrequencyUnit.values()));

		plot = new widgets.PlotView(a);

		// lay out dialog controls
		final android.widget.LinearLayout lt = new android.widget.LinearLayout(a);
		lt.setOrientation(android.widget.LinearLayout.VERTICAL);
		// Zero width with weight 1 lets fields and headers share the row's leftover width equally.
		final android.widget.LinearLayout.LayoutParams equalWidthColumn = new android.widget.LinearLayout.LayoutParams(
				0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		final android.view.ViewGroup.LayoutParams filledRow = new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		final android.widget.LinearLayout.LayoutParams spinnerColumn = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);

		android.widget.LinearLayout row = new android.widget.LinearLayout(a);
		android.widget.TextView tv = new android.widget.TextView(a);
		tv.setText(R.string.CalcLblJitter);
		tv.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
		row.addView(tv, spinnerColumn);
		row.addView(frequencyInput, equalWidthColumn);
		row.addView(jitterUnitSpinner, spinnerColumn);
		tv = new android.widget.TextView(a);
		tv.setText(R.string.CalcLblOversampling);
		tv.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
		row.addView(tv, spinnerColumn);
		row.addView(oversamplingInput, equalWidthColumn);
		lt.addView(row, filledRow);

		row = new android.widget.LinearLayout(a);
		row.addView(widgets.UiHelper.createHeaderView(a, R.string.ChartHdrFreqFrom), equalWidthColumn);
		row.addView(widgets.UiHelper.createHeaderView(a, R.string.ChartHdrFreqTo), equalWidthColumn);
		lt.addView(row, filledRow);

		row = new android.widget.LinearLayout(a);
		row.addView(lowerInput, equalWidthColumn);
		row.addView(lowerUnitSpinner, spinnerColumn);
		row.addView(upperInput, equalWidthColumn);
		row.addView(upperUnitSpinner, spinnerColumn);
		lt.addView(row, filledRow);

		// Zero height with weight 1 gives the plot all vertical space left after the input rows.
		android.widget.LinearLayout.LayoutParams plotColumn = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
		lt.addView(plot, plotColumn);

		// Runs only after every view exists, because resetDefaults writes to the fields, spinners
		// and plot; listeners are attached afterwards.
		resetDefaults();
		// set up callbacks
		frequencyInput.setOnKeyListener(this);
		oversamplingInput.setOnKeyListener(this);
		lowerInput.setOnKeyListener(this);
		upperInput.setOnKeyListener(this);
		frequencyInput.setOnEditorActionListener(this);
		oversamplingInput.setOnEditorActionListener(this);
		lowerInput.setOnEditorActionListener(this);
		upperInput.setOnEditorActionListener(this);

		// Keeps the window from resizing when the soft keyboard opens, so the plot keeps its size.
		getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return lt;
	}

	@Override
	public final boolean onEditorAction(final android.widget.TextView v, final int actionId, final android.view.KeyEvent event) {
		// Done recomputes and then falls through to return false, so the event is not consumed and
		// is left to the system.
		switch (actionId) {
			case android.view.inputmethod.EditorInfo.IME_ACTION_DONE:
				computeJitterPlot();
			default:
				return false;
		}
	}

	@Override
	public final boolean onKey(final android.view.View v, final int keyCode, final android.view.KeyEvent event) {
		// typically triggers twice: once for ACTION_DOWN, then again for ACTION_UP -> only process ACTION_DOWN!
		switch (event.getAction()) {
			// Next, numpad Enter and Enter recompute; every path returns false so the key still
			// reaches the field.
			case android.view.KeyEvent.ACTION_DOWN: {
				switch (keyCode) {
					case android.view.KeyEvent.KEYCODE_MEDIA_NEXT:
					case android.view.KeyEvent.KEYCODE_NUMPAD_ENTER:
					case android.view.KeyEvent.KEYCODE_ENTER:
						computeJitterPlot();
					default:
						return false;
				}
			}
			default:
		}
		return false;
	}
}
