/*
 * Implements an interactive calculator for a four-diode rectifier that feeds a capacitor. The user
 * taps a labeled part of a drawn schematic, edits its value in a dialog, and the fragment works
 * out the smallest usable capacitance and the related currents. Inputs and results live in the
 * double fields. setParameter keeps these fields consistent with each other, and recalculate then
 * derives the outputs from them. After each accepted edit the results are rebuilt as named
 * Components, applied to the schematic and redrawn. onCreateView must build the schematic before
 * resetDefaults runs, because resetDefaults applies results to it.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.util.Listener;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Dimension;
import drawing.Ellipse;
import drawing.Junction;
import drawing.Labeled;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import math.RootFinder;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

public final class RippleCalcFragment extends BaseToolFragment implements RootFinder.UnivariateFunction, Listener, View.OnClickListener
{
	/**
	 * Dialog captions used by onEntry: index 0 for Peak, 1 for RMS, 2 for Min, 3 for t, 4 for T, 5
	 * for F and 6 for P; indices 0 and 2 also appear as text in the drawing.
	 */
	private final String[] labels = new String[] {
			TheApp.loadString(R.string.BulkCapLblHPeak),
			TheApp.loadString(R.string.BulkCapLblRms),
			TheApp.loadString(R.string.BulkCapLblMin),
			TheApp.loadString(R.string.BulkCapLblHPeriod),
			TheApp.loadString(R.string.BulkCapLblPeriod),
			TheApp.loadString(R.string.BulkCapLblFreq),
			TheApp.loadString(R.string.BulkCapLblPwr),
	};
	private Activity activity = null;
	/**
	 * Component being edited; onEntry sets it and onClick reads it and then clears it.
	 */
	private Component selected = null;
	private SchematicView schematicView;
	private ArrayList schematic;
	/**
	 * Shared state: setParameter and recalculate write these fields, while buildResults and
	 * onEntry read them.
	 */
	private double peak = 0.0, rms = 0.0, min = 0.0, frequency = 0.0, period = 0.0, power = 0.0, minCapacitance = 0.0, capacitance = 0.0, rippleCurrent = 0.0, diodeCurrent = 0.0, diodeRms = 0.0;
	private double energy = 0.0, chargeCurrent = 0.0, inputCurrent = 0.0, powerFactor = 0.0;

	//
	// Capacitance calculation
	//
	private void recalculate()
	{
		// A quarter of the input period, the time from a zero crossing to the crest of one
		// rectified half wave.
		final double hPeriod = 1.0 / (4.0*frequency);
		// d is the time the voltage takes to rise from min back to peak: the quarter period minus
		// the time a sine of amplitude peak needs to reach min. With the defaults (47 Hz, peak ≈
		// 119.21, min 80) this is 5.319 ms − 2.491 ms ≈ 2.828 ms.
		final double d = hPeriod - Math.asin(min / peak) / (2.0*Math.PI*frequency);

		// Energy balance: for the rest of the half period (2·hPeriod − d) the capacitor alone
		// supplies power, so ½·C·(peak² − min²) = power·(2·hPeriod − d). With the defaults this
		// gives 2·100·7.810 ms / 7810.6 ≈ 200 µF.
		minCapacitance = 2.0*power*(hPeriod + hPeriod - d) / (peak*peak - min*min);

		// Every recalculation resets the chosen capacitance to the minimum, so the C case in
		// setParameter returns before it reaches this method.
		capacitance = minCapacitance;

		final double halfVoltage = midVoltage();
		// Load current at the mid voltage, about 100 / 99.6 ≈ 1.0 with the defaults.
		final double current = power / halfVoltage;
		// While min ≥ 0, d never exceeds hPeriod, so frequency·d ≤ 1/4 and the value under the
		// root stays at least 5/3. The defaults give frequency·d ≈ 0.133.
		rippleCurrent = current * Math.sqrt(2.0/(3.0*frequency*d) - 1);
		// The charge for a whole period is squeezed into the conduction time d, giving about 1.004
		// / 0.133 ≈ 7.55 with the defaults.
		chargeCurrent = current / (frequency*d);
		diodeRms = current / Math.sqrt(3.0*frequency*d);
		energy = 0.5*frequency*d*chargeCurrent;
		inputCurrent = diodeRms * Math.sqrt(2.0);
		powerFactor = halfVoltage * Math.sqrt(3.0*frequency*d) / peak;
	}

	//
	// Mid point voltage
	//
	private double midVoltage()
	{
		// Average of min and peak, used as the load voltage for the current estimates.
		return 0.5*(min + peak);
	}

	//
	// Capacitance based on a minimum voltage
	//
	private double capacitanceAt(double minVal)
	{
		// Same formula as recalculate, but for a trial minimum and without touching any fields, so
		// y can call it many times during bisection. The result grows without bound as minVal
		// nears peak.
		final double hPeriod = 1.0 / (4.0*frequency);
		final double d = hPeriod - Math.asin(minVal / peak) / (2.0*Math.PI*frequency);

		return 2.0*power*(hPeriod + hPeriod - d) / (peak*peak - minVal*minVal);
	}

	//
	// Total diode losses
	//
	private double diodeLoss()
	{
		return energy * diodeCurrent;
	}

	//
	// Source voltage (rectified)
	//
	private double sourceVoltage()
	{
		// Adds diodeCurrent twice to peak, which is the same sum that setParameter divides by √2
		// to get rms.
		return peak + diodeCurrent + diodeCurrent;
	}

	//
	// Build list of results
	//
	private ArrayList buildResults()
	{
		// Each entry's name matches a label placed by buildSchematic, and
		// CircuitElement.applyProperties receives the list.
		final ArrayList result = new ArrayList();

		result.add(new Component(null, "Peak", -49, UnitFormatter.formatVolt(peak)));
		result.add(new Component(null, "RMS", -49, ">" + UnitFormatter.formatVolt(rms)));
		result.add(new Component(null, "Min", -49, UnitFormatter.formatVolt(min)));
		// t shows half the period, the same way setParameter reads t.
		result.add(new Component(null, "t", -49, UnitFormatter.formatSeconds(period/2.0)));
		result.add(new Component(null, "T", -49, UnitFormatter.formatSeconds(period)));
		result.add(new Component(null, "F", -49, TheApp.formatString(R.string.BulkCapInFreq1, UnitFormatter.formatHertz(frequency))));
		result.add(new Component(null, "P", -49, TheApp.formatString(R.string.BulkCapInPwr1, UnitFormatter.formatWatt(power))));

		final double halfValue = midVoltage();
		// O pairs the mid voltage with the load current power / midVoltage.
		result.add(new Component(null, "O", -49, UnitFormatter.formatVolt(halfValue) + " / " + UnitFormatter.formatAmpere(power / halfValue)));
		result.add(new Component(null, "I", -49, UnitFormatter.formatAmpere(inputCurrent)));
		result.add(new Component(null, "PF", -49, TheApp.formatString(R.string.BulkCapSchPFC1, UnitFormatter.formatScientific(powerFactor))));

		// Only C carries both minCapacitance and the chosen value. Its two details (peak and
		// rippleCurrent) match the two PropertySpec entries on the capacitor shape.
		final Component cap = new Component(null, "C", 5, minCapacitance, capacitance);
		result.add(cap.addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(peak))
				.addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(rippleCurrent)));

		// All four diode entries share one string, since a single diodeCurrent value serves D1 to
		// D4.
		final String diodeStr = UnitFormatter.formatVolt(diodeCurrent);
		result.add(new Component(null, "D1", -49, diodeStr));
		result.add(new Component(null, "D2", -49, diodeStr));
		result.add(new Component(null, "D3", -49, diodeStr));
		result.add(new Component(null, "D4", -49, diodeStr));
		result.add(new Component(null, "D", -49,
				String.format("D: %s / %s / %s / %s / %s", UnitFormatter.formatVolt(sourceVoltage()), UnitFormatter.formatAmpere(energy), UnitFormatter.formatAmpere(diodeRms), UnitFormatter.formatAmpere(chargeCurrent), UnitFormatter.formatWatt(diodeLoss()))));

		return result;
	}

	//
	// Build schematic
	//
	private ArrayList buildSchematic()
	{
		// The waveform sits at y ≥ 0 and the circuit sits at negative y.
		final ArrayList input = new ArrayList();

		input.add(new ArrowedLine(Shape.colorFrame, 3, new float[]{0, 0, 500}, new float[]{150, 0, 0}).withArrows(2, 2));
		// Arcs are centred at x = 50, 150 and 250 with horizontal radius 50, so each hump spans
		// 100 units, matching the t dimension of 100 and the T dimension of 200.
		input.add(new Ellipse(50, 0, 50, 125, 180, 180, Shape.colorGrid, 0.1f));
		input.add(new Ellipse(150, 0, 50, 125, 180, 180, Shape.colorGrid, 0.1f));
		input.add(new Ellipse(250, 0, 50, 125, 180, 180, Shape.colorGrid, 0.1f));
		input.add(new Ellipse(50, 0, 50, 125, 213, 75, Shape.colorGrid, 7));
		input.add(new Ellipse(150, 0, 50, 125, 213, 75, Shape.colorGrid, 7));
		input.add(new Ellipse(250, 0, 50, 125, 213, 75, Shape.colorGrid, 7));
		input.add(new Line(Shape.colorGrid, 7, new float[] {64.5f, 109}, new float[] {120, 67}));
		input.add(new Line(Shape.colorGrid, 7, new float[] {164.5f, 209}, new float[] {120, 67}));
		input.add(new Line(Shape.colorGrid, 7, new float[] {264.5f, 309}, new float[] {120, 67}));
		input.add(new Dimension("t", 1, 0, 100, 0, -40));
		input.add(new Dimension("T", 1, 0, 200, 0, -80));
		// The Min height of 67 is where the straight segments end, and the Peak height of 125 is
		// the ellipses' vertical radius.
		input.add(new Dimension("Min", 3, 0, 67, 0, 325));
		input.add(new Dimension("Peak", 3, 0, 125, 0, 425));
		input.add(new TextLabel("F", 225, -40));
		input.add(new TextLabel("P", 225, -75));
		input.add(new TextLabel(400, 105, labels[0], 1));
		input.add(new TextLabel(250, 47, labels[2], 2));
		// D1 and D3 are at x = 50, while D2 and D4 are at x = 200.
		input.add(new CompositeShape(50, -150, Shape.diode, "D1", 20, 0, 50, 0));
		input.add(new CompositeShape(200, -150, Shape.diode, "D2", 20, -10, 20, -30));
		input.add(new CompositeShape(50, -225, Shape.diode, "D3", 20, -40, 50, -40));
		input.add(new CompositeShape(200, -225, Shape.diode, "D4", 20, -10, 20, -30));
		input.add(new CompositeShape(350, -200, Shape.capacitorVertical, "C", -25, 0, 10, 0, new CompositeShape.PropertySpec[] {
			new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVmax), 10, -40),
			new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -60)}));
		input.add(new TextLabel("RMS", 90, -200));
		input.add(new Line(new float[] {50, 475}, new float[] {-125, -125}));
		input.add(new Line(new float[] {50, 475}, new float[] {-275, -275}));
		input.add(new Line(new float[] {0, 50}, new float[] {-200, -200}));
		input.add(new Line(new float[] {200, 250}, new float[] {-200, -200}));
		input.add(new Line(new float[] {350, 350}, new float[] {-275, -250}));
		input.add(new Line(new float[] {350, 350}, new float[] {-175, -125}));
		input.add(new Junction(50, -200));
		input.add(new Junction(200, -200));
		input.add(new Junction(200, -275));
		input.add(new Junction(200, -125));
		input.add(new Junction(350, -275));
		input.add(new Junction(350, -125));
		input.add(new Junction(0, -200));
		input.add(new Junction(250, -200));
		input.add(new Junction(475, -125));
		input.add(new Junction(475, -275));
		input.add(new TextLabel("D", 0, -300));
		input.add(new TextLabel("PF", 0, -115));
		input.add(new TextLabel("I", 90, -225));
		input.add(new TextLabel("O", 475, -115, 1));

		return input;
	}

	//
	// Set parameter
	//
	private void setParameter(String name, double value) throws CalcException
	{
		// Each case stores the edited value and adjusts any linked field. Every case except C ends
		// in recalculate.
		switch (name) {
		case "F":
			frequency = value;
			// F, T and t keep frequency and period reciprocal; t is half the period, so t = 10 ms
			// gives a 20 ms period and 50 Hz.
			period = 1.0 / value;
			break;
		case "T":
			period = value;
			frequency = 1.0 / value;
			break;
		case "t":
			period = 2.0 * value;
			frequency = 1.0 / period;
			break;
		case "Peak":
			peak = value;
			rms = (peak + diodeCurrent + diodeCurrent) / Math.sqrt(2.0f);
			// If peak is not above min, min drops to 80% of peak so that peak² − min² stays
			// positive; for example, peak 50 with min 80 gives min 40.
			if (peak <= min)
				min = 0.8*peak;
			break;
		case "Min":
			min = value;
			if (min >= peak) {
				// Likewise, a min at or above peak lifts peak to 120% of min.
				peak = 1.2*min;
				rms = (peak + diodeCurrent + diodeCurrent) / Math.sqrt(2.0f);
			}
			break;
		case "RMS":
			rms = value;
			// RMS 85 with diodeCurrent 0.5 gives peak ≈ 120.21 − 1 = 119.21.
			peak = Math.sqrt(2.0f) * rms - (diodeCurrent + diodeCurrent);
			if (peak <= min)
				min = 0.8*peak;
			break;
		case "P":
			power = value;
			break;
		case "C":
			// A capacitance below the computed minimum throws CalcException, and onClick shows the
			// message.
			if (value < minCapacitance)
				throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatFarad(minCapacitance)));
			capacitance = value;
			// The bisection over [0, peak] solves y(x) = 0, i.e. finds the minimum voltage at
			// which capacitanceAt equals the entered capacitance. The tolerance scales with the
			// capacitance itself, so 1 mF gives 1e-8, and the search stops after at most 200
			// steps.
			min = RootFinder.bisect(this, 0, peak, value*1.0e-5, 200);

			// With the new min, the current figures from recalculate are recomputed, while
			// capacitance and minCapacitance stay unchanged.
			final double hPeriod = 1.0 / (4.0*frequency);
			final double d = hPeriod - Math.asin(min / peak) / (2.0*Math.PI*frequency);
			final double halfVoltage = midVoltage();
			final double current = power / halfVoltage;
			rippleCurrent = current * Math.sqrt(2.0/(3.0*frequency*d) - 1);
			chargeCurrent = current / (frequency*d);
			diodeRms = current / Math.sqrt(3.0*frequency*d);
			energy = 0.5*frequency*d*chargeCurrent;
			inputCurrent = diodeRms * Math.sqrt(2.0);
			powerFactor = halfVoltage * Math.sqrt(3.0*frequency*d) / peak;
			return;
		case "D1":
		case "D2":
		case "D3":
		case "D4":
			// All four diode labels write the single diodeCurrent field, and rms is refreshed from
			// the unchanged peak.
			diodeCurrent = value;
			rms = (peak + diodeCurrent + diodeCurrent) / Math.sqrt(2.0f);
			break;
		}
		recalculate();
	}

	//
	// Procedures for entry function
	//
	@Override
	public final double y(double x)
	{
		// Zero when a trial minimum needs exactly the entered capacitance. This relies on
		// setParameter storing capacitance before calling bisect.
		return capacitanceAt(x) - capacitance;
	}

	//
	// Listener
	//

	@Override
	public final void onEntry(int layer, Shape shape)
	{
		if (!(shape instanceof Labeled))
			return;

		final String name = ((Labeled)shape).getLabel();
		// Labels without a case here (O, I, PF, D) leave selected unchanged; when it is null, no
		// editor opens.
		switch (name) {
		case "F":
			selected = new Component(null, name, labels[5], -18, frequency);
			break;
		case "T":
			selected = new Component(null, name, labels[4], -24, period);
			break;
		case "t":
			selected = new Component(null, name, labels[3], -24, 0.5*period);
			break;
		case "Peak":
			selected = new Component(null, name, labels[0], -11, peak);
			break;
		case "Min":
			selected = new Component(null, name, labels[2], -11, min);
			break;
		case "RMS":
			selected = new Component(null, name, labels[1], -11, rms);
			break;
		case "P":
			selected = new Component(null, name, labels[6], -13, power);
			break;
		case "C":
			// The C editor receives minCapacitance together with the current value.
			selected = new Component(null, name, 5, minCapacitance, capacitance);
			break;
		case "D1":
		case "D2":
		case "D3":
		case "D4":
			selected = new Component(null, name, -11, diodeCurrent, diodeCurrent);
			break;
		}

		if (selected != null)
			ValueEditDialog2.showEditor(activity, this, false, selected, null, null, null);
	}

	//
	// Listener
	//
	@Override
	public final void onRemove(int index)
	{
	}

	//
	// Button listener, value entered
	//
	@Override
	public final void onClick(View v)
	{
		// Only the OK button applies the value; any other click just clears selected below.
		if (v.getId() == R.string.BtnPropOkId) {
			try {
				if (selected != null) {
					final double value = selected.baseValue;
					// Zero or negative entries are rejected for every parameter, which also keeps
					// each 1 / value in setParameter finite.
					if (value <= 0.0)
						throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, selected.name));

					setParameter(selected.name, value);
					// Results are reapplied and the view redrawn only after setParameter succeeds;
					// a CalcException skips both and shows an error instead.
					CircuitElement.applyProperties(schematic, buildResults());
					schematicView.invalidate();
				}
			} catch (CalcException e) {
				UiHelper.showErrorMessage(activity, e.getMessage());
			}
		}
		// Cleared on every click, so the next tap starts fresh.
		selected = null;
	}

	//
	// Overrides BaseToolFragment.resetDefaults()
	//
	@Override
	final void resetDefaults()
	{
		// Fields read by recalculate are set first. diodeCurrent must come before the RMS entry
		// because peak is derived from it.
		frequency = 47.0;
		period = 1.0 / frequency;
		min = 80.0;
		power = 100.0;
		diodeCurrent = 0.5;
		try {
			// Routing through setParameter derives peak, rms and every result in one pass; the
			// defaults give about 200 µF.
			setParameter("RMS", 85.0);
		} catch (CalcException e) {
			// Will not go there
		}
		CircuitElement.applyProperties(schematic, buildResults());
		schematicView.invalidate();
	}

	//
	// Fragment
	//
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = getActivity();

		schematicView = new SchematicView(activity, this, true);
		// The schematic must exist before resetDefaults applies results to it.
		schematic = buildSchematic();
		schematicView.setSchematic(schematic);
		resetDefaults();
		// Keeps the window from resizing or panning when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return schematicView;
	}
}
