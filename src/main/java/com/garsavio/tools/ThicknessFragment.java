/*
 * Computes the resistor and capacitor of a clamp network from eight entered specifications, then
 * shows the inputs and results on an interactive schematic. onCreateView builds the shapes, two
 * E-series spinners and the layout. It then calls resetDefaults, which loads the default
 * specifications and runs recalculate, which derives loadCurrent, resistance and capacitance, and
 * refreshSchematic, which pushes them onto layer 0 of the view. Tapping a labeled shape makes
 * onEntry store a pendingEdit and open the value editor; a click then reaches onClick, which
 * validates through applyValue and repeats the calculate-then-refresh pair. A spinner change only
 * refreshes, because the series is used only to round the displayed R and C values, never in
 * recalculate.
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

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

/**
 * Calculation tool for an RCD snubber that clamps the voltage spike caused by the
 * leakage inductance of a transformer.
 */
public final class ThicknessFragment extends BaseToolFragment implements app.util.Listener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	private Spinner resTolSpinner = null;
	private Spinner capTolSpinner = null;
	private widgets.SchematicView schematicView = null;
	/**
	 * Holds the component opened in the editor by onEntry until onClick reads it; onClick sets it
	 * back to null after every click, so a later click without a new tap applies nothing.
	 */
	private model.Component pendingEdit = null;

	// Specifications
	private double vOut = 0.0;       // Vo
	private double d1Voltage = 0.0;  // D1
	private double turnsRatio = 0.0; // Np / Ns
	/**
	 * Stored as a factor equal to 1 plus the entered percentage over 100; applyValue limits the
	 * percentage to 1..100, so edits keep it between 1.01 and 2.0.
	 */
	private double clampRatio = 0.0; // Kclamp
	private double leakageInductance = 0.0; // Lleak
	private double peakCurrent = 0.0;       // Ipeak
	private double switchingFrequency = 0.0;// Fsw
	/**
	 * Stored as a fraction of the entered percentage; applyValue accepts values above 0 up to 50,
	 * so it never exceeds 0.5.
	 */
	private double snubberRippleRatio = 0.0;// VR

	// Calculated
	private double loadCurrent = 0.0;
	/**
	 * Both results are written only by recalculate; buildComponentList and computeRippleCurrent
	 * read them as they are.
	 */
	private double resistance = 0.0;  // R
	private double capacitance = 0.0; // C

	@Override
	public final void onRemove(int layer)
	{
	}

	/**
	 * Maps a tapped label to an editable component seeded with the current value. Kclamp and VR
	 * are turned into percentages, so the defaults 1.5 and 0.1 appear as 50 and 10, which matches
	 * the conversion back in applyValue. Labels outside the switch leave pendingEdit as it was.
	 */
	@Override
	public final void onEntry(int layer, drawing.Shape shape)
	{
		if (shape instanceof drawing.Labeled) {
			final String label = ((drawing.Labeled) shape).getLabel();
			switch(label) {
				case "Vo":
					pendingEdit = new model.Component(null, label,
							-11, this.vOut, this.vOut);
					break;
				case "D1":
					pendingEdit = new model.Component(null, label,
							-11, this.d1Voltage, this.d1Voltage);
					break;
				case "Np / Ns":
					pendingEdit = new model.Component(null, label,
							-40, this.turnsRatio, this.turnsRatio);
					break;
				case "Kclamp":
					pendingEdit = new model.Component(null, label,
							-23, (this.clampRatio - 1.0) * 100.0,
							(this.clampRatio - 1.0) * 100.0);
					break;
				case "Lleak":
					pendingEdit = new model.Component(null, label,
							7, this.leakageInductance, this.leakageInductance);
					break;
				case "Ipeak":
					pendingEdit = new model.Component(null, label,
							-12, this.peakCurrent, this.peakCurrent);
					break;
				case "Fsw":
					pendingEdit = new model.Component(null, label,
							-18, this.switchingFrequency, this.switchingFrequency);
					break;
				case "VR":
					pendingEdit = new model.Component(null, label,
							-23, this.snubberRippleRatio * 100.0, this.snubberRippleRatio * 100.0);
					break;
			}
			if (pendingEdit != null) {
				// Passes this, the OnClickListener whose onClick applies the edit, together with
				// both selected E-series.
				widgets.ValueEditDialog2.showEditor(getActivity(), this, false, pendingEdit, getResTolerance(), getCapTolerance(), null);
			}
		}
	}

	/**
	 * Derives the three results in order, because resistance uses loadCurrent and capacitance uses
	 * both. With the defaults, loadCurrent = (12 + 0.5) · 1.5 · 6 = 112.5, resistance = 2 · 112.5
	 * · (112.5 − 75) / (1e-6 · 200e3 · 1²) = 42187.5, and capacitance = 1 / (0.1 · 200e3 ·
	 * 42187.5) ≈ 1.19e-9, since loadCurrent cancels in that quotient.
	 */
	private void recalculate()
	{
		loadCurrent = (vOut + d1Voltage) * clampRatio * turnsRatio;
		// Because clampRatio is above 1, the bracket equals (clampRatio − 1) · (Vo + D1) · Np/Ns
		// and stays positive, giving 0.5 · 75 = 37.5 with the defaults.
		resistance = 2 * loadCurrent * (loadCurrent - (vOut + d1Voltage) * turnsRatio) / (leakageInductance * switchingFrequency * peakCurrent * peakCurrent);
		capacitance = loadCurrent / (snubberRippleRatio * loadCurrent * switchingFrequency * resistance);
	}

	/**
	 * Relies on capacitance and loadCurrent from the last recalculate. With the defaults,
	 * rippleVoltage ≈ 1.19e-9 · 2 · 0.1 · 112.5 ≈ 2.67e-8, and the result is 1 · sqrt(200e3 ·
	 * 2.67e-8 / 3) ≈ 0.042 A.
	 */
	private double computeRippleCurrent()
	{
		final double rippleVoltage = capacitance * 2 * snubberRippleRatio * loadCurrent;
		return peakCurrent * Math.sqrt(switchingFrequency * (rippleVoltage / peakCurrent) / 3.0);
	}

	/**
	 * Only redraws, so callers must run recalculate first whenever a specification has changed.
	 */
	private void refreshSchematic()
	{
		// The labels of layer 0 take the current values in place on each refresh.
		schematicView.appendToLayer(buildComponentList(), 0);
		schematicView.invalidate();
	}

	/**
	 * Builds the label-to-value list from the current fields without changing them. R and C take
	 * as their second value what ESeries.ceilingValue returns for the selected series, so a
	 * spinner change alters these figures without a recalculation.
	 */
	private ArrayList<model.Component> buildComponentList()
	{
		final ArrayList<model.Component> displayValues = new ArrayList<>();

		// Components
		displayValues.add(new model.Component(null, "Lleak", 7, leakageInductance, leakageInductance));
		final model.Component r = new model.Component(null, "R", 1,
				resistance,
				model.ESeries.ceilingValue(resistance, getResTolerance().getValues()));
		// Dissipation is loadCurrent² / resistance, which is 112.5² / 42187.5 = 0.3 W with the
		// defaults.
		displayValues.add(r.addDetail(TheApp.loadString(R.string.ICPwrDissipation),
						model.UnitFormatter.formatWatt(loadCurrent * loadCurrent / resistance)));
		displayValues.add(new model.Component(null, "C", 4, capacitance,
				model.ESeries.ceilingValue(capacitance, getCapTolerance().getValues()))
				.addDetail(TheApp.loadString(R.string.ICRippleCurrent), model.UnitFormatter.formatAmpere(computeRippleCurrent()))
		);

		// Voltages
		displayValues.add(new model.Component(null, "Vo", -11, vOut, vOut));
		displayValues.add(new model.Component(null, "D1", -11, d1Voltage, d1Voltage));
		// D2 shows loadCurrent as a voltage. The Q1 entry after it shows loadCurrent · (1 ± VR) as
		// two voltages joined by an ellipsis, 101.25 to 123.75 with the defaults.
		displayValues.add(new model.Component(null, "D2", -11, loadCurrent, loadCurrent));
		// Values shown as text
		displayValues.add(new model.Component(null, "Q1",
				-49,
				model.UnitFormatter.formatVolt(loadCurrent * (1.0 - snubberRippleRatio)) + '\u2026' + model.UnitFormatter.formatVolt(loadCurrent * (1.0 + snubberRippleRatio))));
		displayValues.add(new model.Component(null, "Np / Ns",
				-49,
				model.UnitFormatter.formatScientific(turnsRatio)));
		// VR is shown back as a percentage, 10 for the default 0.1, while Kclamp below is shown as
		// the plain factor 1.5.
		displayValues.add(new model.Component(null, "VR",
				-49,
				TheApp.formatString(R.string.CSnubRipple1, model.UnitFormatter.formatPercentPlain(snubberRippleRatio * 100.0))));
		displayValues.add(new model.Component(null, "Kclamp",
				-49,
				TheApp.formatString(R.string.CSnubKclamp1, model.UnitFormatter.formatScientific(clampRatio))));
		displayValues.add(new model.Component(null, "Fsw",
				-18, switchingFrequency, switchingFrequency));
		displayValues.add(new model.Component(null, "Ipeak", -12, peakCurrent, peakCurrent));

		return displayValues;
	}

	/**
	 * Validates one entered value and stores it under its label. Every check runs before the
	 * assignment, so a rejected value throws CalcException and leaves the field unchanged. Zero
	 * and negative values are refused for all labels, and names outside the switch are ignored.
	 */
	private void applyValue(final String name, final double value) throws model.CalcException
	{
		// Validate input range
		if (value <= 0.0) {
			throw new model.CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		}
		switch(name) {
			case "Vo":
				// Output voltage
				this.vOut = value;
				break;
			case "D1":
				// D1 forward drop
				this.d1Voltage = value;
				break;
			case "Ipeak":
				// Peak current
				this.peakCurrent = value;
				break;
			case "Np / Ns":
				// Turns ratio
				this.turnsRatio = value;
				break;
			case "Kclamp":
				// The percentage must lie in 1..100 and becomes a factor: 50 gives 1 + 50 · 0.01 =
				// 1.5.
				if (value < 1.0) {
					throw new model.CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, "1"));
				}
				if (value > 100.0) {
					throw new model.CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "100"));
				}
				// Clamp voltage ratio from the entered percentage
				this.clampRatio = 1 + value * 0.01;
				break;
			case "Lleak":
				// Leakage inductance
				this.leakageInductance = value;
				break;
			case "Fsw":
				// Switching frequency
				this.switchingFrequency = value;
				break;
			case "VR":
				// The zero check above already sets the lower bound, so VR is accepted in (0, 50]
				// and stored as a hundredth of it; 10 gives 0.1.
				if (value > 50) {
					throw new model.CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "50"));
				}
				// Snubber ripple ratio
				this.snubberRippleRatio = value * 0.01;
				break;
		}
	}

	/**
	 * The cast holds because both spinners are filled from ESeries.values(). This requires
	 * onCreateView to have created the spinner.
	 */
	private model.ESeries getResTolerance()
	{
		return ((model.ESeries) resTolSpinner.getSelectedItem());
	}

	private model.ESeries getCapTolerance()
	{
		return ((model.ESeries) capTolSpinner.getSelectedItem());
	}

	/**
	 * Only redraws, because the series choice affects only the rounded R and C values, not
	 * recalculate.
	 */
	@Override
	public final void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id)
	{
		refreshSchematic();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> adapterView)
	{
		// intentionally empty
	}

	/**
	 * Restores the default specifications, sets both spinners to E24, then recalculates and
	 * redraws. It needs the spinners and schematicView to exist, so onCreateView calls it only
	 * after creating them.
	 */
	@Override
	final void resetDefaults()
	{
		// Set default output voltage, 12 volts
		this.vOut = 12.0;
		// Set default D1 forward drop, 500 mV
		this.d1Voltage = 0.5;
		// Set default turns ratio, 6:1
		this.turnsRatio = 6.0;
		// Set default clamp ratio, 1.5
		this.clampRatio = 1.5;
		// Set default leakage inductance, 1uH
		this.leakageInductance = 1e-6;
		// Set default peak current, 1A
		this.peakCurrent = 1.0;
		// Set default switching frequency, 200kHz
		this.switchingFrequency = 200e3;
		// Set default snubber ripple ratio, 10%
		this.snubberRippleRatio = 0.1;

		resTolSpinner.setSelected(false);
		// The false argument turns off the selection animation.
		resTolSpinner.setSelection(model.ESeries.E24.ordinal(), false);
		capTolSpinner.setSelected(false);
		capTolSpinner.setSelection(model.ESeries.E24.ordinal(), false);
		recalculate();
		refreshSchematic();
	}

	/**
	 * Applies pendingEdit only for the OK button id. On success it recalculates and redraws; on a
	 * CalcException it shows the message and keeps the previous results. Any click, OK or not,
	 * then clears pendingEdit.
	 */
	@Override
	public final void onClick(View view)
	{
		if (view.getId() == R.string.BtnPropOkId) {
			if (pendingEdit != null) {
				try {
					// applyValue reads Kclamp and VR as percentages, matching how onEntry seeded
					// them.
					applyValue(pendingEdit.name, pendingEdit.baseValue);
					recalculate();
					refreshSchematic();
				}
				catch (model.CalcException error) {
					widgets.UiHelper.showErrorMessage(getActivity(), error.getMessage());
				}
			}
		}
		pendingEdit = null;
	}

	/**
	 * Builds the schematic shapes, the two series spinners and a vertical layout with the spinner
	 * row above the schematic, then loads the defaults.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Activity activity = getActivity();

		final ArrayList<drawing.Shape> schematic = new ArrayList<>();

		// Schematic shapes
		schematic.add(new drawing.CompositeShape(275, 125, drawing.Shape.npn, "Q1", -35, 10, -225, 25));
		schematic.add(new drawing.CompositeShape(425, 300, drawing.Shape.diode, "D1", -30, 10, -30, -40));
		schematic.add(new drawing.CompositeShape(250, 200, drawing.Shape.diode, "D2", -35, 10, -200, -25));
		schematic.add(new drawing.CompositeShape(150, 275, drawing.Shape.resistorVertical, "R", 20, 0, 20, -20,
				new drawing.CompositeShape.PropertySpec[]{new drawing.CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 20, -40)}));
		schematic.add(new drawing.CompositeShape(50, 275, drawing.Shape.capacitorHorizontal, "C", 10, 0, 10, -45,
				new drawing.CompositeShape.PropertySpec[]{new drawing.CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -70)}));
		schematic.add(new drawing.CompositeShape(475, 250, drawing.Shape.capacitorHorizontal, "Co", -50, -20, -50, -20));
		schematic.add(new drawing.CompositeShape(175.0f, 300, drawing.Shape.inductorHorizontal, "Lleak", 0, 25, 60, 25));
		schematic.add(new drawing.CompositeShape(325, 300, drawing.Shape.transformer, "Np / Ns", -10, 10, 25, -125, 2));
		schematic.add(new drawing.CompositeShape(50, 50, drawing.Shape.squareSource, "Fsw", 10, 25, 10, -40));
		schematic.add(new drawing.CompositeShape(525, 250, drawing.Shape.voltageSymbol, "Vo", -30, 25, -50, 60));
		schematic.add(new drawing.CompositeShape(300, 50, drawing.Shape.currentSource, "Ipeak", 10, 25, 10, -40));

		// Wire
		schematic.add(new drawing.Line(new float[]{0.0f, 150.0f}, new float[]{300.0f, 300.0f}));
		// Wire
		schematic.add(new drawing.Line(new float[]{0.0f, 300.0f}, new float[]{0.0f, 0.0f}));
		// Wire
		schematic.add(new drawing.Line(new float[]{50.0f, 50.0f, 225.0f}, new float[]{225.0f, 200.0f, 200.0f}));
		// Wire
		schematic.add(new drawing.Line(new float[]{50.0f, 250.0f, 250.0f}, new float[]{100.0f, 100.0f, 125.0f}));
		// Arrow
		schematic.add(new drawing.ArrowedLine(drawing.Shape.colorGrid, new float[]{25.0f, 25.0f}, new float[]{200.0f, 300.0f}).withArrows(1, 1));
		// Wire
		schematic.add(new drawing.Line(new float[]{475.0f, 475.0f, 525.0f}, new float[]{275.0f, 300.0f, 300.0f}));
		// Wire
		schematic.add(new drawing.Line(new float[]{400.0f, 525.0f}, new float[]{200.0f, 200.0f}));

		// Junctions
		schematic.add(new drawing.Junction(50, 0));
		schematic.add(new drawing.Junction(50, 300));
		schematic.add(new drawing.Junction(150, 200));
		schematic.add(new drawing.Junction(150, 300));
		schematic.add(new drawing.Junction(300, 200));
		schematic.add(new drawing.Junction(475, 200));
		schematic.add(new drawing.Junction(475, 300));

		// Frame around the VR label
		schematic.add(new drawing.Line(drawing.Shape.colorTertiary, 0.1f, new float[]{40.0f, 40.0f, 200.0f, 200.0f, 40.0f}, new float[]{105.0f, 145.0f, 145.0f, 105.0f, 105.0f}));
		schematic.add(new drawing.TextLabel("VR", 50, 115));
		// Frame around the Kclamp label
		schematic.add(new drawing.Line(drawing.Shape.colorTertiary, 0.1f, new float[]{350.0f, 350.0f, 525.0f, 525.0f, 350.0f}, new float[]{115.0f, 155.0f, 155.0f, 115.0f, 115.0f}));
		schematic.add(new drawing.TextLabel("Kclamp", 375, 125));

		// Create the dropdown List for resistor tolerance
		resTolSpinner = new Spinner(activity);
		resTolSpinner.setAdapter(widgets.UiHelper.createArrayAdapter(activity, model.ESeries.values()));
		// Create the dropdown List for capacitor tolerance
		capTolSpinner = new Spinner(activity);
		capTolSpinner.setAdapter(widgets.UiHelper.createArrayAdapter(activity, model.ESeries.values()));

		// schematicView must exist before resetDefaults runs, because its refreshSchematic appends
		// to layer 0 of this view.
		schematicView = new widgets.SchematicView(activity, this, true);
		schematicView.setSchematic(schematic);

		final LinearLayout rootLayout = new LinearLayout(activity);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		final LinearLayout topLayout = new LinearLayout(activity);
		{
			final TextView label = new TextView(activity);
			label.setText(R.string.SchLblResTol);
			label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			label.setTypeface(null, Typeface.BOLD);
			topLayout.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Width 0 with weight 1 makes the two spinners share the row space left after the bold
		// labels.
		topLayout.addView(resTolSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		{
			final TextView label = new TextView(activity);
			label.setText(R.string.SchLblCapTol);
			label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			label.setTypeface(null, Typeface.BOLD);
			topLayout.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		topLayout.addView(capTolSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		rootLayout.addView(topLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 lets the schematic fill the height below the spinner row.
		rootLayout.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		// Runs only after the spinners and schematicView are set up, because it selects E24 on
		// both spinners and refreshes the schematic.
		resetDefaults();

		resTolSpinner.setOnItemSelectedListener(this);
		capTolSpinner.setOnItemSelectedListener(this);

		// Keep the layout unchanged when the soft keyboard appears
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return rootLayout;
	}
}
