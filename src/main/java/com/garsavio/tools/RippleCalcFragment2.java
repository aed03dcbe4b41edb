/*
 * Shows an editable schematic whose labeled shapes carry the inputs of a ripple calculation and
 * the results derived from them. onCreateView builds the drawing, two E-series spinners and the
 * layout, then resetDefaults loads fixed inputs and runs computeRippleValues and refreshView.
 * Tapping a labeled shape in onEntry builds a Component from its current value into selectedParam
 * and opens ValueEditDialog2; the OK click passes it to setParam, which validates and stores it,
 * after which results are recomputed and buildParamList rebuilds the schematic layer. Inputs and
 * results live in the shared double fields, so computeRippleValues must run after every input
 * change and before buildParamList reads the results.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.Listener;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Labeled;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.ESeries;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

public final class RippleCalcFragment2 extends BaseToolFragment implements Listener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	private Spinner resTolSpinner = null;
	private Spinner capTolSpinner = null;
	private SchematicView circuitView = null;
	/**
	 * Parameter opened by onEntry; onClick consumes it and clears it in its finally block, so a
	 * click with no pending edit does nothing.
	 */
	private Component selectedParam = null;
	/**
	 * Inputs are set by resetDefaults and setParam; results (peakVoltage, resistorValue,
	 * capacitorValue, rippleCurrent) are written only by computeRippleValues. resistorValue and
	 * capacitorValue hold -1 when no solution exists. rippleRatio and dutyCycle are fractions,
	 * while the editor shows them as percentages.
	 */
	private double
		outputVoltage = 0.0,
		clumpValue = 0.0,
		inputVoltage = 0.0,
		seriesResistance = 0.0,
		dutyCycle = 0.0,
		switchFrequency = 0.0,
		rippleRatio = 0.0,
		peakVoltage = 0.0,
		resistorValue = 0.0,
		capacitorValue = 0.0,
		rippleCurrent = 0.0;

	public RippleCalcFragment2() {
		super();
	}

	/**
	 * Derives a current as Vi·D/(2·T1·Fsw) and the peak voltage as that current times
	 * sqrt(T1/Clump); with the defaults this gives 56/400 = 0.14 and 0.14·1195 ≈ 167.3 V. R and C
	 * are solved only when this peak exceeds the target Vc.
	 */
	private void computeRippleValues() {

		double current =
			inputVoltage * dutyCycle / (2.0 * seriesResistance * switchFrequency);
		peakVoltage = current * Math.sqrt(seriesResistance / clumpValue);

		if (peakVoltage > outputVoltage) {
			// cos(asin(Vc/peak)) equals sqrt(1-(Vc/peak)²); with the defaults, 150/167.3 = 0.896
			// gives sc ≈ 0.062.
			double sc = current * Math.cos(Math.asin(outputVoltage / peakVoltage));
			double scSquared = sc * sc;
			// R = 2·Vc²/(sc²·Fsw·T1); the defaults give 45000/0.770 ≈ 58.4 kΩ.
			double oc = outputVoltage * 2.0 * outputVoltage /
				(scSquared * switchFrequency * seriesResistance);
			resistorValue = oc;
			// C = sc²·T1/(2·ratio·Vc²); the defaults give 3.85e-6/2250 ≈ 1.71 nF.
			double cc = scSquared * seriesResistance /
				(2.0 * rippleRatio * outputVoltage * outputVoltage);
			capacitorValue = cc;
			double vc = cc * 2.0 * rippleRatio * outputVoltage / current;
			rippleCurrent = current * Math.sqrt(vc * switchFrequency / 3.0);
		}
		else {
			// The -1 sentinel marks no solution; buildParamList and getVcValue test resistorValue
			// > 0 to switch to the peak-voltage display.
			rippleCurrent = 0.0;
			resistorValue = -1.0;
			capacitorValue = -1.0;
		}
	}

	@Override
	public final void onRemove(int index) {}

	@Override
	final void resetDefaults() {
		// These defaults yield a solution: the peak of ≈ 167.3 V exceeds Vc = 150 V, Vc is above
		// the 135.3 V minimum checked in setParam, and D = 0.35 stays under getDutyMax ≈ 0.474.
		inputVoltage = 160.0;
		outputVoltage = 150.0;
		clumpValue = 0.7e-9;
		seriesResistance = 0.001;
		dutyCycle = 0.35;
		switchFrequency = 200e3;
		rippleRatio = 0.05;
		// E24 is selected in both spinners before computing, because buildParamList reads the
		// spinners to round R and C.
		resTolSpinner.setSelected(false);
		resTolSpinner.setSelection(ESeries.E24.ordinal(), false);
		capTolSpinner.setSelected(false);
		capTolSpinner.setSelection(ESeries.E24.ordinal(), false);
		computeRippleValues();
		refreshView();
	}

	@Override
	public final void onClick(View v) {

		try {

			// Only the dialog's OK button applies the edit; if setParam throws, nothing is
			// recomputed and the previous results stay shown.
			if (v.getId() == R.string.BtnPropOkId && selectedParam != null) {
				setParam(selectedParam.name, selectedParam.baseValue);
				computeRippleValues();
				refreshView();
			}
		}
		catch (CalcException x) {
			UiHelper.showErrorMessage(getActivity(), x.getMessage());
		}
		finally {
			selectedParam = null;
		}
	}

	/**
	 * The Vc shown on the schematic is the target voltage when R was solved, otherwise the peak
	 * the circuit would reach.
	 */
	private double getVcValue() {
		return resistorValue > 0.0 ? outputVoltage : peakVoltage;
	}

	/**
	 * Duty-cycle limit 1 - Fsw·π·sqrt(Clump·T1); the defaults give 1 - 2e5·π·8.37e-7 ≈ 0.474.
	 */
	private double getDutyMax() {
		return 1.0 - switchFrequency * Math.PI * Math.sqrt(clumpValue * seriesResistance);
	}

	/**
	 * Its result is used as the middle time interval in buildParamList: Vi·π·D/(2·vc·Fsw), which
	 * for the defaults with vc = 150 V is about 2.93 µs.
	 */
	private double computeRippleCurrent(double vc) {
		return inputVoltage * Math.PI * dutyCycle / (vc * 2.0 * switchFrequency);
	}

	/**
	 * 0.5·Clump·Fsw·Vi²; the defaults give 0.5·0.7e-9·2e5·25600 ≈ 1.79 W.
	 */
	private double computeLoadPower() {
		return 0.5 * clumpValue * switchFrequency * inputVoltage * inputVoltage;
	}

	/**
	 * Rebuilds every labeled value for layer 0 from the current fields. Entries with two numbers
	 * pass the computed value and, for R and C, the next value up in the selected E-series via
	 * ESeries.ceilingValue. Entries with only a string show ranges, percentages or timings.
	 */
	private ArrayList buildParamList() {
		ArrayList<Component> params = new ArrayList<Component>();
		params.add(new Component(null, "T1", 7,
			seriesResistance, seriesResistance));
		params.add(new Component(null, "Vi", -11,
			inputVoltage, inputVoltage));
		double vc = getVcValue();
		params.add(new Component(null, "Vc", -11, vc, vc));
		params.add(new Component(null, "R", 1,
			resistorValue, ESeries.ceilingValue(resistorValue, getResTolerance().getValues()))
				.addDetail(TheApp.loadString(R.string.ICPwrDissipation),
					resistorValue > 0.0 ? UnitFormatter.formatWatt(
						outputVoltage * outputVoltage / resistorValue) : ""));
		params.add(new Component(null, "C", 4,
			capacitorValue, ESeries.ceilingValue(capacitorValue, getCapTolerance().getValues()))
				.addDetail(TheApp.loadString(R.string.ICRippleCurrent),
					UnitFormatter.formatAmpere(rippleCurrent)));
		params.add(new Component(null, "Clump", 4,
			clumpValue, clumpValue));
		// With a solution, Q1 shows Vi + Vc·(1 ± ratio), for example 160 + 150·0.95 = 302.5 V up
		// to 317.5 V; otherwise it shows Vi plus the peak voltage.
		String qv = resistorValue > 0.0 ? UnitFormatter.formatVolt(
			inputVoltage + outputVoltage * (1.0 - rippleRatio)) + "\u2026" +
			UnitFormatter.formatVolt(inputVoltage + outputVoltage * (1.0 + rippleRatio)) :
			UnitFormatter.formatVolt(inputVoltage + peakVoltage);
		params.add(new Component(null, "Q1", -49, qv));
		params.add(new Component(null, "Fsw", -18,
			switchFrequency, switchFrequency));
		params.add(new Component(null, "VR", -49,
			TheApp.formatString(R.string.CSnubRipple1, UnitFormatter.formatPercentPlain(rippleRatio * 100.0))));
		params.add(new Component(null, "DC", -49,
			TheApp.formatString(R.string.CSnubDmax1, UnitFormatter.formatPercentPlain(dutyCycle * 100.0))));
		params.add(new Component(null, "P", -49,
			UnitFormatter.formatWatt(computeLoadPower())));
		// Splits one period 1/Fsw into the on time, the interval from computeRippleCurrent and the
		// remaining off time; the defaults give 1.75 µs, 2.93 µs and 5 - 1.75 - 2.93 ≈ 0.32 µs.
		double timeOn = dutyCycle / switchFrequency;
		double timeRipple = computeRippleCurrent(vc);
		double timeOff = 1.0 / switchFrequency - timeOn - timeRipple;

		// No solution only when the duty cycle is too high and no off time remains.
		if (!(dutyCycle <= getDutyMax()) && !(timeOff >= 0.0)) {
			params.add(new Component(null, "T", -49,
				TheApp.loadString(R.string.SchNoSolution)));
		}
		else {
			String s = String.format("%1$s / %2$s / %3$s",
				UnitFormatter.formatSeconds(timeOn),
				UnitFormatter.formatSeconds(timeRipple),
				UnitFormatter.formatSeconds(timeOff));
			params.add(new Component(null, "T", -49, s));
		}
		return params;
	}

	private ESeries getResTolerance() {
		return (ESeries)(resTolSpinner.getSelectedItem());
	}

	private ESeries getCapTolerance() {
		return (ESeries)(capTolSpinner.getSelectedItem());
	}

	/**
	 * Called after every input or spinner change, so the layer always reflects the current fields;
	 * invalidate then requests a redraw.
	 */
	private void refreshView() {
		circuitView.appendToLayer(buildParamList(), 0);
		circuitView.invalidate();
	}

	/**
	 * Rejects zero or negative values for every key. Vc and VR return early, while other keys fall
	 * through to the output-voltage adjustment below; an unknown key changes nothing but still
	 * runs that adjustment.
	 */
	private void setParam(String key, double value) throws CalcException {

		if (value <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));

		switch (key) {
		case "Vi":
			inputVoltage = value;
			break;
		case "T1":
			seriesResistance = value;
			break;
		case "Vc":
			// Vc must exceed π·Vi·D/(2·(1-D)); the defaults give 175.9/1.3 ≈ 135.3 V.
			double minVc = Math.PI * inputVoltage * dutyCycle / ((1.0 - dutyCycle) * 2.0);
			if (value <= minVc) throw new CalcException(
				TheApp.formatString(R.string.SchExMustGreaterThan1,	UnitFormatter.formatVolt(minVc)));
			outputVoltage = value;
			return;
		case "Fsw":
			switchFrequency = value;
			break;
		case "Clump":
			clumpValue = value;
			break;
		case "VR":
			if (value > 50.0) throw new CalcException(
				TheApp.formatString(R.string.SchExMustNotGreaterThan1, "50"));
			// VR and DC arrive as percentages from onEntry and are stored as fractions.
			rippleRatio = 0.01 * value; return;
		case "DC":
			if (value >= 100.0) throw new CalcException(
				TheApp.formatString(R.string.SchExMustLessThan1, "100"));
			dutyCycle = 0.01 * value;
			break;
		}
		// Adjust the output voltage if it is too low.
		double minVc = Math.PI * inputVoltage * dutyCycle / ((1.0-dutyCycle) * 2.0);
		// Example: raising Vi to 200 V gives a minimum of ≈ 169.1 V and a peak of ≈ 209.2 V, so Vc
		// becomes 169.1 + 0.75·40.1 ≈ 199.2 V.
		if (outputVoltage < minVc) {
			// Move the output three quarters of the way from the minimum
			// towards the peak voltage.
			double maxVc = inputVoltage * dutyCycle /
				(2.0 * seriesResistance * switchFrequency) * Math.sqrt(seriesResistance / clumpValue);
			double avgVc = minVc + (maxVc - minVc) * 0.75;
			outputVoltage = avgVc;
		}
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		// A tolerance change only re-rounds R and C in buildParamList; the computed values stay
		// the same.
		refreshView();
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {}

	@Override
	public final void onEntry(int layerIndex, Shape shape) {

		// Only the keys listed below assign selectedParam; other labels, such as R, C and Q1, do
		// not.
		if (shape instanceof Labeled) {
			String key = ((Labeled)(shape)).getLabel();

			switch (key) {
			case "T1":
				selectedParam = new Component(null, key, 7,
					seriesResistance, seriesResistance);
				break;
			case "Clump":
				selectedParam = new Component(null, key, 4,
					clumpValue, clumpValue);
				break;
			case "Fsw":
				selectedParam = new Component(null, key, -18,
					switchFrequency, switchFrequency);
				break;
			case "Vi":
				selectedParam = new Component(null, key, -11,
					inputVoltage, inputVoltage);
				break;
			case "Vc":
				selectedParam = new Component(null, key, -11,
					outputVoltage, outputVoltage);
				break;
			case "VR":
				// Percent values are offered to the editor, and setParam divides them by 100.
				selectedParam = new Component(null, key, -23,
					rippleRatio * 100.0, rippleRatio * 100.0);
				break;
			case "DC":
				selectedParam = new Component(null, key, -23,
					dutyCycle * 100.0, dutyCycle * 100.0);
				break;
			}

			if (selectedParam != null) {
				ValueEditDialog2.showEditor(getActivity(), this, false,
					selectedParam, getResTolerance(), getCapTolerance(), null);
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Activity activity = getActivity();
		ArrayList<Shape> shapes = new ArrayList<Shape>();
		// Labels of these shapes share names with the entries built in buildParamList and the keys
		// handled in onEntry.
		shapes.add(new CompositeShape(275.0f, 125.0f, Shape.npn, "Q1", -35.0f, 10.0f, 60.0f, 50.0f));
		shapes.add(new CompositeShape(250.0f, 200.0f, Shape.diode, "D1", -30.0f, 10.0f, -200.0f, -25.0f));
		shapes.add(new CompositeShape(200.0f, 275.0f, Shape.resistorVertical, "R", 20.0f, 0.0f, 20.0f, -20.0f,
			new CompositeShape.PropertySpec[] {
				new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 20.0f, -40.0f) }));
		shapes.add(new CompositeShape(100.0f, 275.0f, Shape.capacitorVertical, "C", 10.0f, 0.0f, 10.0f, -45.0f,
			new CompositeShape.PropertySpec[] {
				new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -70.0f) }));
		shapes.add(new CompositeShape(350.0f, 75.0f, Shape.capacitorVertical, "Clump", 10.0f, 0.0f, 10.0f, -45.0f));
		shapes.add(new CompositeShape(325.0f, 300.0f, Shape.transformer, "T1", 10.0f, 10.0f, -10.0f, 10.0f, 1));
		shapes.add(new CompositeShape(50.0f, 75.0f, Shape.squareSource, "Fsw", 10.0f, 25.0f, 10.0f, -40.0f));
		shapes.add(new CompositeShape(25.0f, 150.0f, Shape.voltageSource, "Vi", -30.0f, 25.0f, -25.0f, 160.0f));
		shapes.add(new CompositeShape(50.0f, 250.0f, Shape.voltageSource, "Vc", 10.0f, 25.0f, 0.0f, -75.0f));
		shapes.add(new Line(new float[] { 0.0f, 300.0f }, new float[] { 300.0f, 300.0f }));
		shapes.add(new Line(new float[] { 0.0f, 350.0f }, new float[] { 25.0f, 25.0f }));
		shapes.add(new Line(new float[] { 25.0f, 25.0f }, new float[] { 200.0f, 300.0f }));
		shapes.add(new Line(new float[] { 25.0f, 25.0f }, new float[] { 25.0f, 100.0f }));
		shapes.add(new Line(new float[] { 50.0f, 225.0f }, new float[] { 200.0f, 200.0f }));
		shapes.add(new Line(new float[] { 100.0f, 100.0f }, new float[] { 200.0f, 225.0f }));
		shapes.add(new Line(new float[] { 50.0f, 250.0f }, new float[] { 125.0f, 125.0f }));
		shapes.add(new Line(new float[] { 300.0f, 300.0f }, new float[] { 25.0f, 100.0f }));
		shapes.add(new Line(new float[] { 300.0f, 350.0f, 350.0f }, new float[] { 200.0f, 150.0f, 100.0f }));
		shapes.add(new Junction(25.0f, 25.0f));
		shapes.add(new Junction(25.0f, 300.0f));
		shapes.add(new Junction(50.0f, 25.0f));
		shapes.add(new Junction(50.0f, 300.0f));
		shapes.add(new Junction(100.0f, 200.0f));
		shapes.add(new Junction(100.0f, 300.0f));
		shapes.add(new Junction(200.0f, 200.0f));
		shapes.add(new Junction(200.0f, 300.0f));
		shapes.add(new Junction(300.0f, 25.0f));
		shapes.add(new Junction(300.0f, 200.0f));
		// Closed five-point outlines drawn in the tertiary color around the VR and DC text labels.
		shapes.add(new Line(Shape.colorTertiary, 0.1f,
			new float[] { 65.0f, 65.0f, 225.0f, 225.0f, 65.0f },
			new float[] { 130.0f, 170.0f, 170.0f, 130.0f, 130.0f }));
		shapes.add(new TextLabel("VR", 75.0f, 140.0f));
		shapes.add(new Line(Shape.colorTertiary, 0.1f,
			new float[] { 115.0f, 115.0f, 275.0f, 275.0f, 115.0f },
			new float[] { 80.0f, 120.0f, 120.0f, 80.0f, 80.0f }));
		shapes.add(new TextLabel("DC", 125.0f, 90.0f));
		shapes.add(new TextLabel("P", 360.0f, 125.0f));
		shapes.add(new TextLabel(225.0f, 0.0f, TheApp.loadString(R.string.CalcLblOnResetZeroTime), 2));
		shapes.add(new TextLabel("T", 225.0f, -25.0f, 2));

		// Both spinners list every ESeries value, so the ordinal used in resetDefaults selects the
		// matching item.
		resTolSpinner = new Spinner(activity);
		resTolSpinner.setAdapter(UiHelper.createArrayAdapter(activity, ESeries.values()));
		capTolSpinner = new Spinner(activity);
		capTolSpinner.setAdapter(UiHelper.createArrayAdapter(activity, ESeries.values()));
		circuitView = new SchematicView(activity, this, true);
		circuitView.setLayerBounds(shapes, 0.0f, -25.0f, 475.0f, 350.0f);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT; lpww1 and lpwwg use zero size with weight
		// 1, so the spinners split the row width and the schematic takes the remaining height.
		LinearLayout.LayoutParams lpwc = new LinearLayout.LayoutParams(-1, -2);
		LinearLayout.LayoutParams lpww = new LinearLayout.LayoutParams(-2, -1);
		LinearLayout.LayoutParams lpww1 = new LinearLayout.LayoutParams(0, -1, 1.0f);
		LinearLayout.LayoutParams lpwwg = new LinearLayout.LayoutParams(-1, 0, 1.0f);
		LinearLayout row = new LinearLayout(activity);
		TextView label = new TextView(activity);
		label.setText(R.string.SchLblResTol);
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		label.setTypeface(null, Typeface.BOLD);
		row.addView(label, lpww);
		row.addView(resTolSpinner, lpww1);
		label = new TextView(activity);
		label.setText(R.string.SchLblCapTol);
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
		label.setTypeface(null, Typeface.BOLD);
		row.addView(label, lpww);
		row.addView(capTolSpinner, lpww1);
		layout.addView(row, lpwc);
		layout.addView(circuitView, lpwwg);
		// Must run only after the spinners and circuitView exist, since it uses them. The
		// listeners are attached afterwards, so the default selection is applied before this
		// fragment receives selection events.
		resetDefaults();
		resTolSpinner.setOnItemSelectedListener(this);
		capTolSpinner.setOnItemSelectedListener(this);
		// Keeps the soft keyboard from resizing or panning the window under the schematic.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return layout;
	}
}
