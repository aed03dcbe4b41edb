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
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import model.UnitFormatter;
import model.Component;
import model.CalcException;
import model.LengthUnit;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.Ellipse;
import drawing.Shape;
import drawing.Line;
import drawing.TextLabel;
import drawing.Dimension;
import widgets.UiHelper;
import widgets.SchematicView;

import java.util.ArrayList;

public final class AntennaFragment3 extends BaseToolFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * These are wavelength-to-diameter ratios in ascending order, and each one pairs with the
	 * REDUCTION_TABLE entry at the same index. Both tables must keep the same length and order.
	 */
	private static final double[] FREQ_TABLE = {2, 4, 6, 10, 20, 100, 10000};
	private static final double[] REDUCTION_TABLE = {0.72, 0.86, 0.9, 0.92, 0.94, 0.96, 0.98};

	private EditText frequencyField = null;
	private EditText diameterField = null;
	private Spinner unitSpinner;
	private SchematicView schematic = null;

	private LengthUnit selectedUnit;
	// Calculated dimensions of the antenna, the wire diameter and the wavelength.
	// All lengths are in millimeters.
	private double lengthL, lengthJ, lengthS, lengthF, lengthT, lengthC, diameter, wavelength;
	private double reductionFactor;

	/**
	 * This method performs calculation.
	 */
	private void calculate() {
		try {
			String text = frequencyField.getText().toString();
			final double freqMhz = UnitFormatter.parseValue(text);
			text = diameterField.getText().toString();
			final double diameter = UnitFormatter.parseValue(text);
			// The unit is read before validation so that buildResults converts with the unit the
			// diameter was typed in.
			selectedUnit = getSelectedUnit();
			if (diameter <= 0) {
				throw new CalcException(TheApp.loadString(R.string.DipoleExIncorrectWire));
			} else if (freqMhz <= 0) {
				throw new CalcException(TheApp.formatString(R.string.AntExFreqMustGreater1, UnitFormatter.formatHertz(0)));
			}
			// The diameter is converted to millimeters because every stored length is kept in
			// millimeters.
			computeDimensions(freqMhz, LengthUnit.mm.apply(diameter, selectedUnit));
			schematic.appendToLayer(buildResults(), 0);
			schematic.invalidate();
		} catch (CalcException | NumberFormatException e) {
			UiHelper.showErrorMessage(getActivity(), e.getMessage());
		}
	}

	/**
	 * Convert diameter of the wire from the old unit of length measurement to the selected one.
	 */
	private void convertDiameter() {
		LengthUnit newUnit = getSelectedUnit();
		// Convert diameter of the wire and display result.
		try {
			String text = diameterField.getText().toString();
			double diameter = UnitFormatter.parseValue(text);
			// This converts from the previous unit in selectedUnit to the new one, so selectedUnit
			// must be updated only after the conversion.
			diameter = newUnit.apply(diameter, selectedUnit);
			selectedUnit = newUnit;
			text = UnitFormatter.formatScientific(diameter);
			diameterField.setText(text);
			schematic.appendToLayer(buildResults(), 0);
			schematic.invalidate();
		} catch (final NumberFormatException e) {
			UiHelper.showErrorMessage(getActivity(), e.getMessage());
		}
		// This is updated even when parsing fails, so the next conversion starts from the unit now
		// shown.
		selectedUnit = newUnit;
	}

	/**
	 * This method calculates dimensions of different parts of the antenna.
	 *
	 * @param freqMhz  Frequency in megahertz.
	 * @param diameter Diameter of the wire in millimeters.
	 */
	private void computeDimensions(final double freqMhz, final double diameter) {
		// Wavelength depends on frequency.
		wavelength = 299792.458 / freqMhz;

		// Reduction coefficient depends on the wavelength to diameter ratio.
		reductionFactor = reductionFor(wavelength / diameter);

		// Calculate lengths of all other parameters.
		lengthL = 0.75 * wavelength * reductionFactor;
		lengthJ = 0.25 * wavelength * reductionFactor;
		// The wire diameter is subtracted from this gap, so the result shrinks as the wire gets
		// thicker.
		lengthS = 0.02175 * wavelength * reductionFactor - diameter;
		lengthF = 0.025 * wavelength * reductionFactor;
		lengthT = 0.49 * wavelength * reductionFactor;
		lengthC = 0.01 * wavelength * reductionFactor;
		this.diameter = diameter;
	}

	/**
	 * Build array of items that display results of a calculation.
	 */
	private ArrayList buildResults() {
		ArrayList results = new ArrayList();

		// Prepare results.
		// Convert calculated lengths to units that user selected for input and display.
		// We assume that source units were millimeters.
		LengthUnit src = LengthUnit.mm;
		LengthUnit dest = selectedUnit;
		Component tag = new Component(null, "L", -49, UnitFormatter.formatConverted(lengthL, src, dest));
		results.add(tag);
		tag = new Component(null, "J", -49, UnitFormatter.formatConverted(lengthJ, src, dest));
		results.add(tag);
		tag = new Component(null, "T", -49, UnitFormatter.formatConverted(lengthT, src, dest));
		results.add(tag);
		tag = new Component(null, "C", -49, UnitFormatter.formatConverted(lengthC, src, dest));
		results.add(tag);
		tag = new Component(null, "R", -49, UnitFormatter.formatConverted(diameter, src, dest));
		results.add(tag);
		tag = new Component(null, "S", -49, UnitFormatter.formatConverted(lengthS, src, dest));
		results.add(tag);
		tag = new Component(null, "F", -49, UnitFormatter.formatConverted(lengthF, src, dest));
		results.add(tag);
		// Display wavelength and reduction factor.
		tag = new Component(null, "W", -49, TheApp.formatString(R.string.AntWavelength1, UnitFormatter.formatConverted(wavelength, src, dest)));
		results.add(tag);
		tag = new Component(null, "K", -49, TheApp.formatString(R.string.AntReduction1, UnitFormatter.formatScientific(reductionFactor)));
		results.add(tag);
		return results;
	}

	/**
	 * This method interpolates a table value for the given argument.
	 *
	 * @param x     Argument value.
	 * @param table Array of function values.
	 */
	private static double interpolate(double x, double[] table) {
		// Try to find argument values that sandwich the desired value.
		int j = 0;
		// This finds the first table point above x. When x equals the last point, the index steps
		// back to the last interval, so j never runs past the array.
		while (FREQ_TABLE[j] <= x) {
			if (++j >= FREQ_TABLE.length) {
				--j;
				break;
			}
		}

		// Since we found the neighbors, we can quickly interpolate.
		double r0 = FREQ_TABLE[j - 1];
		double r = FREQ_TABLE[j];
		double d0 = table[j - 1];
		double d = table[j];
		return d0 + (d - d0) / (r - r0) * (x - r0);
	}

	/**
	 * This method calculates reduction factor based on wavelength to diameter ratio.
	 *
	 * @param ratio Wavelength to diameter ratio.
	 * @return Reduction factor.
	 */
	private static double reductionFor(final double ratio) {
		// Ratios outside the table range use fixed factors, because interpolate must not be called
		// below the first point.
		if (ratio < FREQ_TABLE[0]) {
			return 0.7;
		} else if (ratio > FREQ_TABLE[FREQ_TABLE.length - 1]) {
			return 0.99;
		} else {
			return interpolate(ratio, REDUCTION_TABLE);
		}
	}

	private LengthUnit getSelectedUnit() {
		return (LengthUnit) unitSpinner.getSelectedItem();
	}

	@Override
	final void resetDefaults() {
		frequencyField.setText("100");
		// The default is 5 mm shown in the current unit. A spinner selection must already exist
		// here.
		diameterField.setText(UnitFormatter.formatScientific(getSelectedUnit().apply(5, LengthUnit.mm)));
		calculate();
	}

	/**
	 * This method is called when the user clicks the compute button.
	 * We need to handle it and perform calculation.
	 */
	@Override
	public final void onClick(final View view) {
		calculate();
		UiHelper.hideKeyboard(getActivity());
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();
		frequencyField = UiHelper.createInputField(activity, 1);
		diameterField = UiHelper.createInputField(activity, 2);

		// Unit can be any of those used in length unit enumeration.
		// We bind it to a spinner.
		unitSpinner = new Spinner(activity);
		SpinnerAdapter adapter = UiHelper.createArrayAdapter(activity, LengthUnit.values());
		unitSpinner.setAdapter(adapter);
		unitSpinner.setSelected(false);
		// Millimeters are selected before resetDefaults runs, because resetDefaults reads the
		// selected unit.
		unitSpinner.setSelection(LengthUnit.mm.ordinal(), false);
		// Set up dimensions and positions of the components that are used to display antenna.
		final ArrayList shapes = new ArrayList();
		Ellipse shape = new Ellipse(200, 100, 50, 0, 180, Shape.colorGuide, 15);
		shapes.add(shape);
		shape = new Ellipse(200, 450, 50, 180, 180, Shape.colorGuide, 15);
		shapes.add(shape);
		Line path = new Line(Shape.colorGuide, 15, new float[]{150, 150}, new float[]{100, 225});
		shapes.add(path);
		path = new Line(Shape.colorGuide, 15, new float[]{150, 150}, new float[]{250, 450});
		shapes.add(path);
		path = new Line(Shape.colorGuide, 15, new float[]{250, 250}, new float[]{100, 450});
		shapes.add(path);
		path = new Line(Shape.colorGuide, 3, new float[]{200, 200, 250}, new float[]{75, 140, 175});
		shapes.add(path);
		shape = new Ellipse(200, 125, 10, 5, 0, 360, Shape.colorGuide);
		shapes.add(shape);
		path = new Line(Shape.colorGuide, 3, new float[]{190, 190, 150}, new float[]{75, 125, 175});
		shapes.add(path);
		path = new Line(Shape.colorGuide, 3, new float[]{210, 210}, new float[]{75, 125});
		shapes.add(path);
		TextLabel label = new TextLabel(210, -50, UnitFormatter.formatResistance(50), 2);
		shapes.add(label);
		label = new TextLabel("W", 175, -75, 2);
		shapes.add(label);
		label = new TextLabel("K", 175, -100, 2);
		shapes.add(label);
		Dimension node = new Dimension("R", 4, 492.5f, 507.5f, 200, 100, -20);
		shapes.add(node);
		node = new Dimension("L", 5, 42.5f, 507.5f, 200, 300);
		shapes.add(node);
		node = new Dimension("T", 4, 250, 507.5f, 200, 50);
		shapes.add(node);
		node = new Dimension("J", 4, 42.5f, 225, 150, 50);
		shapes.add(node);
		node = new Dimension("C", 5, 225, 250, 150, 200);
		shapes.add(node);
		node = new Dimension("F", 4, 42.5f, 175, 250, 100);
		shapes.add(node);
		node = new Dimension("S", 2, 157.5f, 242.5f, 100, 10);
		shapes.add(node);

		// Set up the view where all that will be displayed.
		schematic = new SchematicView(activity, null, true);
		schematic.setSchematic(shapes);
		// Fields, spinner and schematic must all exist before resetDefaults, because calculate
		// reads and writes each of them.
		resetDefaults();

		LinearLayout group = new LinearLayout(activity);
		group.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		LinearLayout subgroup = new LinearLayout(activity);
		subgroup.setGravity(Gravity.CENTER_VERTICAL);
		TextView caption = UiHelper.createRightAlignedText(activity, R.string.CalcLblFreqM);
		subgroup.addView(caption);
		subgroup.addView(frequencyField, params);
		caption = UiHelper.createRightAlignedText(activity, R.string.CalcLblDiameter);
		subgroup.addView(caption);
		subgroup.addView(diameterField, params);
		subgroup.addView(unitSpinner);
		group.addView(subgroup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		Button button = new Button(activity);
		button.setText(R.string.CalcBtnCompute);
		group.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		group.addView(schematic, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		button.setOnClickListener(this);
		// The listener is attached only after the initial selection, so the setup does not trigger
		// a diameter conversion.
		unitSpinner.setOnItemSelectedListener(this);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return group;
	}

	/**
	 * This method does conversion of size of the selected value.
	 * We get called when user selects another unit for the measurement.
	 */
	@Override
	public final void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
		convertDiameter();
	}

	// Nothing to do here.
	@Override
	public final void onNothingSelected(final AdapterView parent) {
	}
}
