/*
 * Relates resistance, capacitance, the cutoff frequency 1/(2πRC) and the time constant RC of an RC
 * circuit, and plots normalized charge and discharge curves. Tapping a labelled schematic part
 * calls onEntry, which copies the current value into selectedElement and opens an editor; a click
 * with the OK id reaches onClick, which passes the value to applyInput and redraws labels and
 * plot. applyInput stores the value and, steered by the state and mode fields, derives one of
 * resistance, capacitance or frequency from the other two. Negative resistance or capacitance
 * marks a value not yet set.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

import model.CalcException;
import model.Component;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Labeled;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import widgets.PlotView;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

public final class ResistorCapacitorFragment extends BaseToolFragment implements app.util.Listener, View.OnClickListener {
	private final static int
		STATE_NEW = 0,
		STATE_CAPACITOR_CHANGED = 1,
		STATE_RESISTOR_CHANGED = 2,
		STATE_RESISTANCE_CALC = 3;

	private SchematicView schematicView = null;
	private PlotView graphView = null;
	private Component selectedElement = null;

	private int mode = STATE_NEW;
	private int state = STATE_NEW;

	private double voltage = 1;
	private double resistance = -1;
	private double capacitance = -1;
	private double frequency = 0;

	/**
	 * Called after frequency changes: derives C keeping R, or R keeping C, according to state,
	 * else according to mode; from a fresh start it picks R = 1000 and derives C, so frequency
	 * 1000 gives C ≈ 159 nF.
	 */
	private void updateMode() {
		switch (state) {
			case STATE_CAPACITOR_CHANGED:
				updateCapacitance();
				state = STATE_RESISTANCE_CALC;
				mode = STATE_CAPACITOR_CHANGED;
				break;
			case STATE_RESISTOR_CHANGED:
				updateResistance();
				state = STATE_RESISTANCE_CALC;
				mode = STATE_RESISTOR_CHANGED;
				break;
			default:
				switch (mode) {
					case STATE_CAPACITOR_CHANGED:
						updateCapacitance();
						break;
					case STATE_RESISTOR_CHANGED:
						updateResistance();
						break;
					default:
						// With R and C both set and no remembered mode, the new frequency is
						// stored and neither is recalculated.
						if (hasResistorAndCapacitor())
							break;
						resistance = 1000;
						updateCapacitance();
						state = STATE_RESISTANCE_CALC;
						mode = STATE_CAPACITOR_CHANGED;
						break;
				}
				break;
		}
	}

	private ArrayList buildLabels() {
		ArrayList labels = new ArrayList();
		labels.add(new Component(null, "V", -11, voltage, voltage));
		labels.add(new Component(null, "R", 1, resistance, resistance));
		labels.add(new Component(null, "C", 4, capacitance, capacitance));
		// Reactance of C at the current frequency with a −j prefix; left empty while frequency is
		// 0, where the division would give infinity.
		labels.add(new Component(null, "Z", -49, frequency > 0 ?
				"−j " + UnitFormatter.formatResistance(1 / (2 * Math.PI * frequency * capacitance)) : ""));
		labels.add(new Component(null, "F", -49, TheApp.formatString(R.string.CalcSchCutF1,
				UnitFormatter.formatHertz(frequency))));
		labels.add(new Component(null, "T", -49, TheApp.formatString(R.string.CalcSchTime1,
				frequency > 0 ? UnitFormatter.formatSeconds(timeConstant()) : "∞")));
		return labels;
	}

	private double timeConstant() {
		return resistance * capacitance;
	}

	private boolean hasResistorAndCapacitor() {
		return resistance > 0 && capacitance > 0;
	}

	/**
	 * Plot values are fractions 0..1 of the step; formatVoltage scales them by the source voltage.
	 */
	private String formatVoltage(double x) { return UnitFormatter.formatVolt(voltage * x); }
	private static String formatTime(double x) { return UnitFormatter.formatScientific(x) + "t"; }
	private static String formatPercent(double x) { return UnitFormatter.formatPercentPlain(x * 100); }

	private void updatePlot() {
		// Calculate curves for 6 time constants:
		boolean hasCircuit = hasResistorAndCapacitor();
		// t1 is minus the time constant (or -1 without a circuit, so the axis counts time
		// constants), making exp(x / t1) a falling exponential over 6τ. Example: R = 1 kΩ, C = 1
		// µF gives τ = 1 ms and 200 samples 30 µs apart up to 5.97 ms.
		double t1 = hasCircuit ? -timeConstant() : -1;
		double t6 = hasCircuit ? -6 * t1 : 6;
		ArrayList samples = new ArrayList(200);
		double x = 0, dx = (t6 - 0) / 200;
		int count = 200;

		for (int i = 0; i < count; i++, x += dx) {
			double w = Math.exp(x / t1);
			// Charge 1 − w is series 0 and discharge w series 1, matching the legend order below.
			samples.add(new PlotView.Sample(x, new double[]{1 - w, w}));
		}

		// Calculate important points:
		graphView.clearOverlays();
		// Guides at τ and 5τ; the markers show e^-1 ≈ 36.8 % and 63.2 % at τ, and about 0.67 % and
		// 99.33 % at 5τ, in volts when a circuit exists.
		graphView.addVerticalLine(-1, -t1);
		graphView.addVerticalLine(-1, -5 * t1);
		graphView.addMarker(1, -t1, 1 / Math.E,
				hasCircuit ? UnitFormatter.formatVolt(voltage * (1 / Math.E)) : UnitFormatter.formatPercentPlain(100 / Math.E));
		graphView.addMarker(0, -t1, 1 - 1 / Math.E,
				hasCircuit ? UnitFormatter.formatVolt(voltage * (1 - 1 / Math.E)) : UnitFormatter.formatPercentPlain(100 * (1 - 1 / Math.E)));
		graphView.addMarker(1, -5 * t1, Math.exp(-5),
				hasCircuit ? UnitFormatter.formatVolt(voltage * Math.exp(-5)) : UnitFormatter.formatPercentPlain(100 * Math.exp(-5)));
		graphView.addMarker(0, -5 * t1, 1 - Math.exp(-5),
				hasCircuit ? UnitFormatter.formatVolt(voltage * (1 - Math.exp(-5))) : UnitFormatter.formatPercentPlain(100 * (1 - Math.exp(-5))));
		graphView.addLegend(new String[] {
				TheApp.loadString(R.string.CalcLblStepRespCharge),
				TheApp.loadString(R.string.CalcLblStepRespDischarge) }, 5);
		graphView.setData(samples, 2, 0, null, 0,
				hasCircuit ? UnitFormatter::formatSeconds : ResistorCapacitorFragment::formatTime,
				v -> hasCircuit ? formatVoltage(v) : formatPercent(v));
	}

	private void updateCapacitance() {
		// f = 1/(2πRC) solved for C; -1 keeps C unset while R is unset.
		capacitance = resistance > 0 ? 1 / (2 * Math.PI * frequency * resistance) : -1;
	}

	/**
	 * Values ≤ 0 are rejected for every property. Trace from defaults: F = 1000 sets R = 1000, C ≈
	 * 159 nF (state RESISTANCE_CALC); then R = 2000 keeps F, giving C ≈ 79.6 nF (state
	 * CAPACITOR_CHANGED, mode RESISTANCE_CALC); then C = 1 µF keeps R, giving f ≈ 79.6 Hz (state
	 * RESISTOR_CHANGED, mode CAPACITOR_CHANGED).
	 */
	private void applyInput(String prop, double value) throws CalcException {
		if (value <= 0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, prop));
		switch (prop) {
			case "V":	// Voltage
				voltage = value;
				break;
			case "R":	// Resistance
				resistance = value;
				switch (state) {
					case STATE_CAPACITOR_CHANGED:
						switch (mode) {
							case STATE_RESISTOR_CHANGED:
								updateFrequency();
								break;
							case STATE_RESISTANCE_CALC:
								updateCapacitance();
								break;
						}
						break;
					case STATE_RESISTANCE_CALC:
						updateCapacitance();
						state = STATE_CAPACITOR_CHANGED;
						mode = STATE_RESISTANCE_CALC;
						break;
					default:
						// With C still unset this makes frequency 0.
						updateFrequency();
						state = STATE_CAPACITOR_CHANGED;
						mode = STATE_RESISTOR_CHANGED;
				}
				break;
			case "C":	// Capacitance
				capacitance = value;
				switch (state) {
					case STATE_RESISTOR_CHANGED:
						switch (mode) {
							case STATE_CAPACITOR_CHANGED:
								updateFrequency();
								break;
							case STATE_RESISTANCE_CALC:
								updateResistance();
								break;
						}
						break;
					case STATE_RESISTANCE_CALC:
						updateResistance();
						state = STATE_RESISTOR_CHANGED;
						mode = STATE_RESISTANCE_CALC;
						break;
					default:
						updateFrequency();
						state = STATE_RESISTOR_CHANGED;
						mode = STATE_CAPACITOR_CHANGED;
						break;
				}
				break;
			case "F":	// Cutoff frequency
				frequency = value;
				updateMode();
				break;
			case "T":	// Time constant
				// From τ = RC and f = 1/(2πRC), f = 1/(2πτ); τ = 1 ms gives about 159 Hz.
				frequency = 1 / (value * (2 * Math.PI));
				updateMode();
				break;
		}
	}

	/**
	 * Returns 0 when R or C is unset; buildLabels treats 0 as no result.
	 */
	private void updateFrequency() {
		frequency = hasResistorAndCapacitor() ?
				1 / (2 * Math.PI * resistance * capacitance) : 0;
	}

	private void updateResistance() {
		resistance = capacitance > 0 ?
				1 / (2 * Math.PI * frequency * capacitance) : -1;
	}

	@Override
	public final void onEntry(int n, Shape obj) {
		if (obj instanceof Labeled) {
			String prop = ((Labeled) obj).getLabel();

			switch (prop) {
				case "V":	// Voltage
					selectedElement = new Component(null, prop, -11, voltage, voltage);
					break;
				case "R":	// Resistance
					selectedElement = new Component(null, prop, 1, resistance, resistance);
					break;
				case "C":	// Capacitance
					selectedElement = new Component(null, prop, 4, capacitance, capacitance);
					break;
				case "F":	// Cutoff frequency
					selectedElement = new Component(null, prop, -18, frequency, frequency);
					break;
				case "T":	// Time constant
					selectedElement = new Component(null, prop, -24, frequency > 0 ? timeConstant() : 1, frequency > 0 ? timeConstant() : 1);
					break;
			}

			if (selectedElement != null)
				ValueEditDialog2.showEditor(getActivity(), this, false, selectedElement, null, null, null);
		}
	}

	@Override
	public final void onRemove(int n) {
	}

	@Override
	final void resetDefaults() {
		// R and C at -1 make frequency 0, so labels show no reactance and ∞ for T, and the plot
		// uses normalized axes.
		mode = STATE_NEW;
		state = STATE_NEW;

		voltage = 1;
		resistance = -1;
		capacitance = -1;
		updateFrequency();

		schematicView.appendToLayer(buildLabels(), 0);
		schematicView.invalidate();

		updatePlot();
	}

	@Override
	public final void onClick(View v) {
		// Only a view with id BtnPropOkId applies the edit; any other click just drops the pending
		// element.
		if (v.getId() == R.string.BtnPropOkId)
			if (selectedElement != null)
				try {
					applyInput(selectedElement.name, selectedElement.baseValue);
					schematicView.appendToLayer(buildLabels(), 0);
					schematicView.invalidate();
					updatePlot();
				} catch (CalcException ex) {
					UiHelper.showErrorMessage(getActivity(), ex.getMessage());
				}
		selectedElement = null;
	}

	@Override
	public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
		Activity context = getActivity();

		ArrayList shapes = new ArrayList();
		shapes.add(new CompositeShape(50, 0, Shape.voltageSource, "V", 25, 0, 10, -40));
		shapes.add(new CompositeShape(75, 50, Shape.resistorVertical, "R", 0, 20, 25, 20));
		shapes.add(new CompositeShape(150, 0, Shape.capacitorVertical, "C", 10, 0, 10, -40));
		shapes.add(new CompositeShape(275, 0, Shape.voltageSymbol, "", 10, 25, 10, -40));
		shapes.add(new CompositeShape(50, -50, Shape.ground));
		shapes.add(new CompositeShape(150, -50, Shape.ground));
		shapes.add(new CompositeShape(275, -50, Shape.ground));
		shapes.add(new Line(new float[] { 150, 150, 275 }, new float[] { 25, 50, 50 }));
		shapes.add(new Junction(150, 50));
		shapes.add(new TextLabel("Z", 160, -60));
		shapes.add(new TextLabel("F", 25, 150));
		shapes.add(new TextLabel("T", 25, 110));

		// Passes this fragment, which implements onEntry and onRemove, as the schematic view's
		// listener.
		schematicView = new SchematicView(context, this, true);
		schematicView.setSchematic(shapes);

		// Created before resetDefaults, which calls updatePlot.
		graphView = new PlotView(context);
		resetDefaults();

		LinearLayout result = new LinearLayout(context);
		result.setOrientation(LinearLayout.VERTICAL);

		// One weighted layout shared by both views, so schematic and plot split the height
		// equally.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

		result.addView(schematicView, layoutParams);
		result.addView(graphView, layoutParams);

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return result;
	}
}
