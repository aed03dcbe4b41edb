/*
 * Computes antenna element sizes from a frequency and a radiator diameter and shows them as labels
 * on a fixed schematic drawing. compute validates the two input fields, converts the diameter to
 * millimetres and calls setFrequency. setFrequency fills the wavelength, reduction factor and
 * lengths, all kept in millimetres, and buildLabels converts them to the display unit. The field
 * unit remembers which unit the diameter text is written in, so recalcDiameter can rewrite that
 * text when the spinner changes. onCreateView must build the views before resetDefaults runs the
 * first compute.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

import model.CalcException;
import model.Component;
import model.LengthUnit;
import model.UnitFormatter;
import drawing.ArrowedLine;
import drawing.Dimension;
import drawing.Ellipse;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import widgets.SchematicView;
import widgets.UiHelper;

public final class AntennaFragment5 extends BaseToolFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Parallel tables of seven entries: velocityFactors[i] applies at the wavelength-to-diameter
	 * ratio breakpoints[i], so breakpoints must stay strictly increasing.
	 */
	private final static double[] velocityFactors = { 0.72, 0.86, 0.9, 0.92, 0.94, 0.96, 0.98 };
	private final static double[] breakpoints = { 2, 4, 6, 10, 20, 100, 10000 };

	private EditText frequencyField = null;
	private EditText diameterField = null;
	private Spinner unitSpinner;
	private SchematicView schematicView = null;

	private double wavelength;
	private double elementLength;
	private double reflectorLength;
	private double reductionFactor;

	private double radiatorDiameter;
	private LengthUnit unit;

	/**
	 * Precondition: x >= breakpoints[0], otherwise i ends at -1 and indexing fails;
	 * lookupVelocityFactor guarantees this. y needs as many entries as breakpoints.
	 */
	private static double interpolate(double x, double[] y) {
		// Find the breakpoint segment containing x, then interpolate linearly
		int i = 0;
		// Stops at the first breakpoint above x, or at the array length when x reaches the last
		// breakpoint (x = 10000 runs off the end).
		while (breakpoints[i] <= x && ++i < breakpoints.length)
			;
		// Clamping lets x equal to the final breakpoint use the last segment; the step back then
		// selects the segment's left end. Example: x ≈ 599.6 stops at i = 6 (10000), so i becomes
		// 5 and the segment is 100..10000.
		if (i >= breakpoints.length)
			i--;
		i--;
		double next = breakpoints[i + 1];
		double prev = breakpoints[i];
		// For that segment, 0.96 + 0.02/9900 * 499.6 ≈ 0.961.
		return y[i] + (y[i + 1] - y[i])/(next - prev)*(x - prev);
	}

	/**
	 * Ratios outside 2..10000 get the fixed factors 0.7 and 0.99; the early return below 2 keeps
	 * interpolate's precondition.
	 */
	private static double lookupVelocityFactor(double x) {
		if (x < breakpoints[0])
			return 0.7;
		if (x > breakpoints[breakpoints.length - 1])
			return 0.99;
		return interpolate(x, velocityFactors);
	}

	private LengthUnit selectedUnit() {
		return (LengthUnit)unitSpinner.getSelectedItem();
	}

	@Override
	final void resetDefaults() {
		frequencyField.setText("100");
		// Default diameter is 5 mm, written in whatever unit the spinner shows.
		diameterField.setText(UnitFormatter.formatScientific(selectedUnit().apply(5, LengthUnit.mm)));
		compute();
	}

	private void setFrequency(double freq, double diameter) {
		// radiatorDiameter stores the diameter in mm; buildLabels prints it as the
		// R dimension.
		radiatorDiameter = diameter;
		// Frequency 100 gives about 2997.92, which buildLabels treats as millimetres.
		wavelength = 299792.458/freq;
		// The default 5 mm diameter gives ratio ≈ 599.6 and factor ≈ 0.961, so the element is
		// about 0.961 * 2997.92 / 4 ≈ 720.3 and the reflector 1.07 times that, about 770.7.
		reductionFactor = lookupVelocityFactor(wavelength/radiatorDiameter);
		elementLength = reductionFactor*wavelength*0.25;
		reflectorLength = elementLength*1.07;
	}

	/**
	 * Names L, R, G, W and K match the labels of the dimension and text shapes built in
	 * onCreateView; values are converted from millimetres to the unit recorded by the last compute
	 * or spinner change.
	 */
	private ArrayList buildLabels() {
		ArrayList result = new ArrayList();
		LengthUnit src = LengthUnit.mm, dst = this.unit;
		result.add(new Component(null, "L", -49,
				UnitFormatter.formatConverted(elementLength, src, dst)));
		result.add(new Component(null, "R", -49,
				UnitFormatter.formatConverted(radiatorDiameter, src, dst)));
		result.add(new Component(null, "G", -49,
				UnitFormatter.formatConverted(reflectorLength, src, dst)));
		result.add(new Component(null, "W", -49,
				TheApp.formatString(R.string.AntWavelength1,
						UnitFormatter.formatConverted(wavelength, src, dst))));
		result.add(new Component(null, "K", -49,
				TheApp.formatString(R.string.AntReduction1, UnitFormatter.formatScientific(reductionFactor))));
		return result;
	}

	private void compute () {
		try {
			double freq = UnitFormatter.parseValue(frequencyField.getText().toString());
			double diameter = UnitFormatter.parseValue(diameterField.getText().toString());
			// Recorded before validation, so this.unit changes even when the input is then
			// rejected.
			this.unit = selectedUnit();
			// Zero or negative inputs are rejected before setFrequency, which divides by both
			// values.
			if (diameter <= 0)
				throw new CalcException(TheApp.loadString(R.string.DipoleExIncorrectWire));
			if (freq <= 0)
				throw new CalcException(TheApp.formatString(R.string.AntExFreqMustGreater1,
						UnitFormatter.formatHertz(0)));
			// Converts the entered diameter from the display unit into millimetres, the unit all
			// stored lengths use.
			setFrequency(freq, LengthUnit.mm.apply(diameter, unit));
			schematicView.appendToLayer(buildLabels(), 0);
			schematicView.invalidate();
		} catch (CalcException | NumberFormatException ex) {
			UiHelper.showErrorMessage(getActivity(), ex.getMessage());
		}
	}

	@Override
	public final void onClick(View v) {
		compute();
		UiHelper.hideKeyboard(getActivity());
	}

	/**
	 * Runs on a spinner change: the diameter text is still in the previous unit this.unit, so it
	 * is converted into the new one, keeping the physical diameter; results are relabelled, not
	 * recomputed.
	 */
	private void recalcDiameter() {
		LengthUnit unit = selectedUnit();
		try {
			double val = UnitFormatter.parseValue(diameterField.getText().toString());
			diameterField.setText(UnitFormatter.formatScientific(unit.apply(val, this.unit)));
			this.unit = unit;
			schematicView.appendToLayer(buildLabels(), 0);
			schematicView.invalidate();
		} catch (NumberFormatException ex) {
			UiHelper.showErrorMessage(getActivity(), ex.getMessage());
		}
		// Repeated after the catch so the new unit is recorded even when the diameter text fails
		// to parse.
		this.unit = unit;
	}

	@Override
	public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		recalcDiameter();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> adapterView) { }

	@Override
	public final View onCreateView(LayoutInflater li, ViewGroup vg, Bundle bn) {
		Activity context = getActivity();

		frequencyField = UiHelper.createInputField(context, 1);
		diameterField = UiHelper.createInputField(context, 2);

		unitSpinner = new Spinner(context);
		unitSpinner.setAdapter(UiHelper.createArrayAdapter(context, LengthUnit.values()));
		unitSpinner.setSelected(false);
		unitSpinner.setSelection(LengthUnit.mm.ordinal(), false);

		ArrayList shapes = new ArrayList();
		shapes.add(new Line(Shape.colorGuide, 3, new float[] { 200, 200 }, new float[] { 25, 125 }));
		shapes.add(new Ellipse(200, 100, 10, 5, 0, 360, Shape.colorGuide));
		shapes.add(new Line(Shape.colorGuide, 3, new float[] { 190, 190 }, new float[] { 25, 100 }));
		shapes.add(new Line(Shape.colorGuide, 3, new float[] { 210, 210, 225 }, new float[] { 25, 100, 125 }));
		shapes.add(new Line(Shape.colorGuide, 15, new float[] { 200, 200 }, new float[] { 125, 300 }));
		shapes.add(new Ellipse(200, 125, 25, 12, 0, 360, Shape.colorGuide, 15));
		shapes.add(new Line(Shape.colorGuide, 15, new float[] { 75, 175, 180 }, new float[] { 50, 125, 125 }));
		shapes.add(new Line(Shape.colorGuide, 15, new float[] { 220, 225, 325 }, new float[] { 125, 125, 50 }));
		shapes.add(new Line(Shape.colorGuide, 15, new float[] { 50, 175, 180 }, new float[] { 0, 125, 125 }));
		shapes.add(new Line(Shape.colorGuide, 15, new float[] { 220, 225, 350 }, new float[] { 125, 125, 0 }));
		shapes.add(new Line(Shape.colorBackground, new float[] { 275, 225, 275 }, new float[] { 150, 200, 200 }));
		shapes.add(new TextLabel(260, 175, UnitFormatter.formatDegrees(42)));
		shapes.add(new TextLabel(200, 0, UnitFormatter.formatResistance(50), 2));
		shapes.add(new TextLabel("W", 200, -25, 2));
		shapes.add(new TextLabel("K", 200, -50, 2));
		shapes.add(new Dimension("L", 4, 125, 300, 200, 100));
		shapes.add(new Dimension("R", 1, 192.5f, 207.5f, 300, 325));
		shapes.add(new ArrowedLine(Shape.colorBackground, new float[] { 200, 225, 375 }, new float[] { 175, 175, 25 }).withArrows(3, 3));
		shapes.add(new TextLabel("G", 285, 125));

		// Must exist before resetDefaults, whose compute appends labels to it.
		schematicView = new SchematicView(context, null, true);
		schematicView.setSchematic(shapes);

		// Needs the fields, spinner and schematic view created above; listeners are attached only
		// afterwards.
		resetDefaults();

		// Width 0 with weight 1 makes the two input fields share the row's leftover width equally.
		LinearLayout.LayoutParams lpField = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1 );
		LinearLayout.LayoutParams lpControlPanel = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		LinearLayout.LayoutParams lpCompute = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		// Height 0 with weight 1 gives the schematic all vertical space left after the controls
		// and button.
		LinearLayout.LayoutParams lpResult = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1 );

		LinearLayout result = new LinearLayout(context);
		result.setOrientation(LinearLayout.VERTICAL);

		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(UiHelper.createRightAlignedText(context, R.string.CalcLblFreqM));
		layout.addView(frequencyField, lpField);
		layout.addView(UiHelper.createRightAlignedText(context, R.string.CalcLblDiameter));
		layout.addView(diameterField, lpField);
		layout.addView(unitSpinner);
		result.addView(layout, lpControlPanel);

		Button computeButton = new Button(context);
		computeButton.setText(R.string.CalcBtnCompute);
		result.addView(computeButton, lpCompute);
		result.addView(schematicView, lpResult);

		computeButton.setOnClickListener(this);
		unitSpinner.setOnItemSelectedListener(this);

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return result;
	}
}
