/*
 * Implements an Android screen that matches a source impedance to a load through a length of
 * transmission line, with the line length given both as a text field and on a seek bar.
 * afterTextChanged routes each change in a focused field to an update method for that field. Edits
 * to the source or load set the line impedance to the geometric mean of the two magnitudes, fix
 * the length at a quarter wave and solve the other end. Edits to the line impedance or length
 * recompute the load from the source. Code writes only to unfocused fields, so those writes are
 * not handled again as input, and resultText shows the wavelength and physical length derived from
 * frequency, velocity factor and the length fraction.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import math.Complex;
import model.LengthUnit;
import model.UnitFormatter;
import widgets.UiHelper;

public class ImpedanceMatchFragment extends BaseToolFragment implements TextWatcher, OnSeekBarChangeListener
{
	private EditText sourceReal;
	private EditText sourceImag;
	private EditText loadReal;
	private EditText loadImag;
	private EditText lineImpedance;
	/**
	 * Line length as a fraction of one wavelength, kept in step with ratioSeekBar, whose progress
	 * is this value times 100.
	 */
	private EditText ratio;
	private TextView resultText;
	private EditText velocityFactor;
	private EditText frequencyMhz;
	private SeekBar ratioSeekBar;

	/**
	 * Example: 141.42136 becomes 141.421 before it is handed to the formatter.
	 */
	private static String formatValue(double value)
	{
		// round to three decimals
		value = Math.round(value * 1e3) * 1e-3;
		return UnitFormatter.formatScientific(value);
	}

	/**
	 * Moves an impedance along a line of impedance lineImpedance that is ratio wavelengths long,
	 * returning the impedance seen at the other end.
	 */
	private static Complex transformImpedance(double lineImpedance, Complex transform, double ratio)
	{
		// A zero or negative length leaves the impedance unchanged, returned as a new Complex
		// built from the input.
		if (ratio <= 0.0)
		{
			return new Complex(transform);
		}

		// Electrical length in radians: 0.25 of a wavelength gives pi/2.
		double angle = ratio * Math.PI * 2.0;
		// At pi/2 the tangent is a very large finite number, so the result approaches
		// lineImpedance squared over the input, e.g. 100 squared over 50 gives about 200.
		double t = Math.tan(angle);

		// Following the argument pairs, this forms (Z + j*t*Z0) / (1 + Z*j*t/Z0), the line
		// equation with numerator and denominator divided by Z0.
		return new Complex(transform).addParts(0.0, t * lineImpedance).divide(new Complex(transform).multiply(0.0, t / lineImpedance).plusReal(1.0));
	}

	/**
	 * Every caller catches NumberFormatException around these reads, so a throwing read ends that
	 * update before any later field is written.
	 */
	private double parseText(EditText field)
	{
		final String txt = field.getText().toString();
		return UnitFormatter.parseValue(txt);
	}

	private void updateResults(double frequency, double factor, double ratio)
	{
		// 299792.458 is the speed of light in km/s, so factor * c / f(MHz) gives the wavelength in
		// mm. Example: 0.66 * 299792.458 / 100 = 1978.63 mm. A frequency of zero here gives an
		// infinite wavelength, since only updateFromFrequency skips values at or below zero.
		final double wavelength = factor * 299792.458 / frequency;
		// Example: 0.25 * 1978.63 gives 494.66 mm, and the phase shown is 360 * 0.25 = 90 degrees.
		final double length = ratio * wavelength;

		resultText.setText(getString(R.string.ImpMatchCable5,
				UnitFormatter.formatWithUnit(wavelength, LengthUnit.mm),
				UnitFormatter.formatConverted(wavelength, LengthUnit.mm, LengthUnit.inch),
				UnitFormatter.formatWithUnit(length, LengthUnit.mm),
				UnitFormatter.formatConverted(length, LengthUnit.mm, LengthUnit.inch),
				UnitFormatter.formatDegrees(360.0 * ratio)));
	}

	/**
	 * Transforms the source impedance through the line and writes the result into the load fields,
	 * which are not focused when this is called from an edit of another field.
	 */
	private void setLoadFields(double srcre, double srcim, double zo, double a)
	{
		final Complex z = transformImpedance(zo, new Complex(srcre, srcim), a);
		loadReal.setText(formatValue(z.re));
		loadImag.setText(formatValue(z.im));
	}

	/**
	 * Moves the cursor to the end so the user keeps typing after a replaced or clamped value.
	 */
	private static void setTextAndSelectEnd(EditText field, String text)
	{
		field.setText(text);
		field.setSelection(field.getText().length());
	}

	@Override
	public final void afterTextChanged(Editable field)
	{
		// The focus check makes only the user's typing drive updates; text that the update methods
		// write into unfocused fields also reaches here but matches no branch, which prevents a
		// feedback loop.
		try
		{
			if (field == sourceReal.getEditableText() && sourceReal.isFocused())
			{
				updateFromSource();
			}
			else if (field == sourceImag.getEditableText() && sourceImag.isFocused())
			{
				updateFromSource();
			}
			else if (field == loadReal.getEditableText() && loadReal.isFocused())
			{
				updateFromLoad();
			}
			else if (field == loadImag.getEditableText() && loadImag.isFocused())
			{
				updateFromLoad();
			}
			else if (field == lineImpedance.getEditableText() && lineImpedance.isFocused())
			{
				updateFromLineImpedance();
			}
			else if (field == ratio.getEditableText() && ratio.isFocused())
			{
				onRatioEdited();
			}
			else if (field == velocityFactor.getEditableText() && velocityFactor.isFocused())
			{
				updateFromVelocityFactor();
			}
			else if (field == frequencyMhz.getEditableText() && frequencyMhz.isFocused())
			{
				updateFromFrequency();
			}
		}
		catch (NumberFormatException e)
		{
			return;
		}
	}

	private void updateFromFrequency()
	{
		try
		{
			double frequency = parseText(frequencyMhz);
			final double factor = parseText(velocityFactor);
			final double ra = parseText(ratio);

			if (frequency <= 0)
			{
				// Keeps the wavelength division finite. The field is left as typed so that a
				// value such as 0.5 can still be entered.
				return;
			}

			// Frequency does not enter the impedance formula, so only the result text is
			// refreshed.
			updateResults(frequency, factor, ra);
		}
		catch (NumberFormatException nfe)
		{
			// ignore input that is not a number
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence field, int start, int count, int after)
	{
	}

	private void updateFromLineImpedance()
	{
		try
		{
			double zo = parseText(lineImpedance);

			// Because this field has focus, the setText below re-enters afterTextChanged and runs
			// this method again with 50, which passes this check.
			if (zo <= 0)
			{
				zo = 50;
				setTextAndSelectEnd(lineImpedance, "50.");
			}

			final double srcre = parseText(sourceReal);
			final double srcim = parseText(sourceImag);
			final double a = parseText(ratio);
			setLoadFields(srcre, srcim, zo, a);
		}
		catch (NumberFormatException e)
		{
			// ignore input that is not a number
		}
	}

	/**
	 * Called from the seek bar with a fraction in steps of 0.01, e.g. progress 37 gives 0.37; it
	 * writes the ratio field first so the text matches the bar.
	 */
	private void applyRatio(double fraction)
	{
		try
		{
			ratio.setText(UnitFormatter.formatScientific(fraction));

			final double zo = parseText(lineImpedance);
			final double sourceRe = parseText(sourceReal);
			final double sourceIm = parseText(sourceImag);
			setLoadFields(sourceRe, sourceIm, zo, fraction);

			final double frequency = parseText(frequencyMhz);
			final double factor = parseText(velocityFactor);

			updateResults(frequency, factor, fraction);
		}
		catch (NumberFormatException nfe)
		{
			// ignore input that is not a number
		}
	}

	private void updateFromLoad()
	{
		try
		{
			final double srcre = parseText(sourceReal);
			final double srcim = parseText(sourceImag);
			final double loadre = parseText(loadReal);
			final double loadim = parseText(loadImag);

			// The matching line impedance is the geometric mean of the two magnitudes, e.g. |50|
			// and |200| give sqrt(10000) = 100.
			final double sourceMagnitude = Math.hypot(srcre, srcim);
			final double load = Math.hypot(loadre, loadim);
			final double matchZ0 = Math.sqrt(sourceMagnitude * load);
			lineImpedance.setText(formatValue(matchZ0));

			final double quarterWave = 0.25;
			// A progress change set from code is reported with fromUser false, so
			// onProgressChanged does not call applyRatio here.
			ratioSeekBar.setProgress(25);
			ratio.setText("0.25");

			final double frequency = parseText(frequencyMhz);
			final double factor = parseText(velocityFactor);
			updateResults(frequency, factor, quarterWave);

			// Solves the source from the load through the same quarter-wave line; for real values
			// this is Z0 squared over the load, e.g. 100 squared over 200 = 50.
			final Complex impedance = transformImpedance(matchZ0, new Complex(loadre, loadim), quarterWave);
			sourceReal.setText(formatValue(impedance.re));
			sourceImag.setText(formatValue(impedance.im));
		}
		catch (NumberFormatException nfe)
		{
		}
	}

	private void onRatioEdited()
	{
		try
		{
			double fraction = parseText(ratio);

			// Lengths above one wavelength are clamped and the field rewritten; zero and negative
			// values pass through, and transformImpedance then returns the source unchanged.
			if (fraction > 1.0)
			{
				fraction = 1.0;
				setTextAndSelectEnd(ratio, "1");
			}

			// Example: 0.333 gives rint(33.3) = 33.
			ratioSeekBar.setProgress((int)Math.rint(fraction * 100.0));

			final double zo = parseText(lineImpedance);
			final double sourceRe = parseText(sourceReal);
			final double sourceIm = parseText(sourceImag);
			setLoadFields(sourceRe, sourceIm, zo, fraction);

			final double frequency = parseText(frequencyMhz);
			final double factor = parseText(velocityFactor);

			updateResults(frequency, factor, fraction);
		}
		catch (NumberFormatException e)
		{
			// ignore input that is not a number
		}
	}

	/**
	 * Mirrors updateFromLoad but keeps the typed source and solves the load end instead.
	 */
	private void updateFromSource()
	{
		try
		{
			final double srcre = parseText(sourceReal);
			final double srcim = parseText(sourceImag);
			final double loadre = parseText(loadReal);
			final double loadim = parseText(loadImag);

			final double sourceMagnitude = Math.hypot(srcre, srcim);
			final double load = Math.hypot(loadre, loadim);
			final double matchZ0 = Math.sqrt(sourceMagnitude * load);
			lineImpedance.setText(formatValue(matchZ0));

			final double quarterWave = 0.25;
			ratioSeekBar.setProgress(25);
			ratio.setText("0.25");

			final double frequency = parseText(frequencyMhz);
			final double factor = parseText(velocityFactor);
			updateResults(frequency, factor, quarterWave);
			setLoadFields(srcre, srcim, matchZ0, quarterWave);
		}
		catch (NumberFormatException nfe)
		{
		}
	}

	private void updateFromVelocityFactor()
	{
		try
		{
			final double frequency = parseText(frequencyMhz);
			final double a = parseText(ratio);
			double factor = parseText(velocityFactor);

			// The velocity factor is clamped to the range 0 to 1; it only affects the wavelength
			// and the length in the result text.
			if (factor < 0.0)
			{
				factor = 0.0;
				setTextAndSelectEnd(velocityFactor, "0");
			}
			else if (factor > 1.0)
			{
				factor = 1.0;
				setTextAndSelectEnd(velocityFactor, "1");
			}

			updateResults(frequency, factor, a);
		}
		catch (NumberFormatException e)
		{
		}
	}

	/**
	 * Clears focus so that text set from code in these fields is not treated as typing by
	 * afterTextChanged.
	 */
	private void clearAllFocus()
	{
		sourceReal.clearFocus();
		sourceImag.clearFocus();
		lineImpedance.clearFocus();
		resultText.clearFocus();
		velocityFactor.clearFocus();
		frequencyMhz.clearFocus();
		loadReal.clearFocus();
		loadImag.clearFocus();
	}

	/**
	 * The defaults agree with each other: a 50 ohm source through a 100 ohm quarter-wave line
	 * gives 100 squared over 50 = 200 at the load.
	 */
	@Override
	final void resetDefaults()
	{
		clearAllFocus();
		ratio.setText("0.25");
		ratioSeekBar.setProgress(25);
		loadReal.setText("200");
		loadImag.setText("0");
		lineImpedance.setText("100");
		sourceReal.setText("50");
		sourceImag.setText("0");
		velocityFactor.setText("0.66");
		frequencyMhz.setText("100");
		updateResults(100, 0.66, 0.25);
	}

	/**
	 * Builds the layout in code: the source row on top, then the line block with an arrow header
	 * beside it, holding the impedance and ratio fields, the seek bar, the cable table and the
	 * result text, and the load row at the bottom, all inside a scroll view.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		final Activity activity = getActivity();

		final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int p = dpToPx(activity, 1);
		rowParams.setMargins(p, p, p, p);
		final LinearLayout.LayoutParams fieldParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		final int sp = dpToPx(activity, 2);

		final LinearLayout srcRow = new LinearLayout(activity);
		srcRow.setBackgroundDrawable(UiHelper.createOutlineDrawable(0xFF808080, dpToPx(activity, 1)));
		srcRow.setGravity(Gravity.CENTER_VERTICAL);
		srcRow.setPadding(sp, 0, sp, 0);
		srcRow.addView(UiHelper.createRightAlignedText(activity, R.string.RLZsrcRe));
		sourceReal = UiHelper.createInputField(activity, 1);
		srcRow.addView(sourceReal, fieldParam);
		srcRow.addView(UiHelper.createRightAlignedText(activity, R.string.RLZsrcIm));
		srcRow.addView(sourceImag = UiHelper.createInputField(activity, 2), fieldParam);

		final LinearLayout transformation = new LinearLayout(activity);
		transformation.setBackgroundDrawable(UiHelper.createOutlineDrawable(0xFF808080, dpToPx(activity, 2)));
		transformation.setOrientation(LinearLayout.VERTICAL);
		transformation.setPadding(sp, 0, sp, 0);

		final LinearLayout row2 = new LinearLayout(activity);
		row2.setGravity(Gravity.CENTER_VERTICAL);
		row2.addView(UiHelper.createRightAlignedText(activity, R.string.ImpMatchLineIm));
		lineImpedance = UiHelper.createInputField(activity, 3);
		row2.addView(lineImpedance, fieldParam);
		row2.addView(UiHelper.createRightAlignedText(activity, R.string.ImpMatchRatio));
		ratio = UiHelper.createInputField(activity, 4);
		row2.addView(ratio, fieldParam);
		transformation.addView(row2, rowParams);

		ratioSeekBar = new SeekBar(activity);
		// A maximum of 100 makes each step one hundredth of a wavelength.
		ratioSeekBar.setMax(100);
		transformation.addView(ratioSeekBar, rowParams);

		final TableLayout cable = new TableLayout(activity);
		velocityFactor = UiHelper.createInputField(activity, 5);
		cable.addView(labeledRow(activity, R.string.ImpMatchVF, velocityFactor));
		frequencyMhz = UiHelper.createInputField(activity, 6);
		cable.addView(labeledRow(activity, R.string.ImpMatchFreqM, frequencyMhz));
		transformation.addView(cable);

		resultText = new TextView(activity);
		resultText.setGravity(Gravity.CENTER_HORIZONTAL);
		transformation.addView(resultText, rowParams);

		final LinearLayout loadRow = new LinearLayout(activity);
		loadRow.setBackgroundDrawable(UiHelper.createOutlineDrawable(0xFF808080, dpToPx(activity, 1)));
		loadRow.setGravity(Gravity.CENTER_VERTICAL);
		loadRow.setPadding(sp, 0, sp, 0);
		loadRow.addView(UiHelper.createRightAlignedText(activity, R.string.ImpMatchZRe));
		loadReal = UiHelper.createInputField(activity, 7);
		loadRow.addView(loadReal, fieldParam);
		loadRow.addView(UiHelper.createRightAlignedText(activity, R.string.ImpMatchZIm));
		loadRow.addView(loadImag = UiHelper.createInputField(activity, 8), fieldParam);

		sourceReal.setMinEms(8);
		sourceImag.setMinEms(8);
		loadReal.setMinEms(8);
		loadImag.setMinEms(8);
		lineImpedance.setMinEms(8);
		ratio.setMinEms(8);

		final ScrollView scroller = new ScrollView(activity);
		final LinearLayout mainLayout = new LinearLayout(activity);
		mainLayout.setPadding(sp, 0, sp, 0);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_VERTICAL);

		mainLayout.addView(srcRow, rowParams);

		final LinearLayout seekBarAndTransform = new LinearLayout(activity);
		final View arrowView = UiHelper.createHeaderView(activity, "\u25b2\n\n\n\n\u25bc");
		seekBarAndTransform.addView(arrowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		seekBarAndTransform.addView(transformation, rowParams);
		mainLayout.addView(seekBarAndTransform, rowParams);
		mainLayout.addView(loadRow, rowParams);
		scroller.addView(mainLayout);
		scroller.setFillViewport(true);
		final Window win = getActivity().getWindow();
		// Resizing the window for the soft keyboard lets the scroll view reach fields the keyboard
		// would cover.
		win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		return scroller;
	}

	/**
	 * Only drags by the user are handled; focus is cleared first so that the field writes in
	 * applyRatio are not handled as typing.
	 */
	@Override
	public final void onProgressChanged(SeekBar field, int progress, boolean fromUser)
	{
		if (fromUser)
		{
			clearAllFocus();
			applyRatio((double)progress / 100);
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar field)
	{
		// this method is empty
	}

	@Override
	public final void onStopTrackingTouch(SeekBar field)
	{
		// this method is empty
	}

	@Override
	public final void onTextChanged(CharSequence field, int start, int before, int count)
	{
	}

	/**
	 * Defaults are set before the listeners are attached, so filling the fields triggers no
	 * updates.
	 */
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState)
	{
		resetDefaults();

		sourceReal.addTextChangedListener(this);
		sourceImag.addTextChangedListener(this);
		loadReal.addTextChangedListener(this);
		loadImag.addTextChangedListener(this);
		lineImpedance.addTextChangedListener(this);
		ratio.addTextChangedListener(this);
		velocityFactor.addTextChangedListener(this);
		frequencyMhz.addTextChangedListener(this);

		ratioSeekBar.setOnSeekBarChangeListener(this);
	}
}
