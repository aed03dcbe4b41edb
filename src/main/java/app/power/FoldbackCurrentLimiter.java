/*
 * Designs the resistors of a fold-back current limiter: from Vout, Vbe, the full current Im and
 * the fold-back current If, it derives R3 and the ratio k = R2/R1. loadProperties reads the four
 * inputs, and its checks keep the shared denominator If·Vout - (Im - If)·Vbe positive for the
 * later divisions. computeAll fixes R3 and picks R1 and R2, setSweep derives one of R1 and R2 from
 * the other, and sweepAll floors all three to a series again. The list methods then recompute Im,
 * If, Q1 base current and R3 power from the Upper values.
 */
package app.power;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Designs a fold-back current limiter.
 *
 * From the output voltage Vout, the base-emitter voltage Vbe, the maximum
 * output current Im and the fold-back (short circuit) current If the
 * resistors R1, R2 and R3 are computed.
 *
 * Im must be greater than If and not greater than four times If.
 */
final class FoldbackCurrentLimiter extends CircuitElement {
	private double outputVoltage, maxCurrent, foldbackCurrent, baseEmitterVoltage;
	/**
	 * Lower holds the exact value and Upper its floored series value, except after computeAll with
	 * a series, where R2's pair is the range of the chosen Quad; every result uses Upper.
	 */
	private double r1Lower = -1, r2Lower = -1, r3Lower = -1;
	private double r1Upper = -1, r2Upper = -1, r3Upper = -1;

	/**
	 *
	 * @param id a unique ID
	 */
	FoldbackCurrentLimiter(int id) {
		super(PowerTopology.FoldbackCurrentLimiting, id);
		final AbstractMap<String, Message> properties = getPropertySet();
		properties.put("Vout", new Message(3, R.string.PwrInVout,  "12",   1,  10000)); // volt
		properties.put("Vbe",  new Message(3, R.string.PwrInVbe,   "0.65", 0.01, 10)); // volt
		properties.put("Im",   new Message(3, R.string.PwrInIoutMax,  "1",   0.1, 300)); // ampere
		properties.put("If",   new Message(3, R.string.PwrInIoutFold, "0.33", 0.1, 300)); // ampere
	}

	/**
	 * @return Find Q1's base current
	 */
	private double computeQ1BaseCurrent() {
		// Divides Im·R3 - Vbe by R2. For the defaults without a series this is (2.213 - 0.65) /
		// 1235.7 Ω ≈ 1.26 mA.
		return (maxCurrent * r3Upper - baseEmitterVoltage) / r2Upper;
	}

	/**
	 * R3's shape carries the power-dissipation label that listProperties attaches to R3 as a
	 * detail, and the labels Vo, Ib, Im and If use the names listProperties gives its display
	 * components.
	 */
	static ArrayList buildSchematic() {
		final ArrayList schematic = new ArrayList();
		schematic.add(new CompositeShape(100, 275, Shape.opAmp, "U1", 40, -10, 40, -100));
		schematic.add(new CompositeShape(400, 175, Shape.npn, "Q1", -15, -50, -15, -50));
		schematic.add(new CompositeShape(500, 225, Shape.npnMirrored, "Q2", 30, -10, 50, -10));
		schematic.add(new CompositeShape(425, -75, Shape.resistorVertical, "R1", 20, -20, 20, -40));
		schematic.add(new CompositeShape(450, 175, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
		schematic.add(new CompositeShape(525, 150, Shape.resistorVertical, "R3", 20, -20, 20, -40,
			new CompositeShape.PropertySpec[] {new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 20, -60)}));
		schematic.add(new CompositeShape(275, 225, Shape.resistorHorizontal, "R4", 0, 20, 0, -35));
		schematic.add(new CompositeShape(525, 50, Shape.resistorVertical, "R5", 20, -20, 20, -40));
		schematic.add(new CompositeShape(525, -75, Shape.resistorVertical, "R6", 20, -20, 20, -40));
		schematic.add(new CompositeShape(75, 100, Shape.capacitorVertical, "C1", 0, 25, 0, 25));
		schematic.add(new CompositeShape(425, -150, Shape.positiveRail));
		schematic.add(new CompositeShape(525, -150, Shape.positiveRail));
		schematic.add(new Line(new float[] {0, 525, 525}, new float[] {300, 300, 275}));
		schematic.add(new Line(new float[] {0, 50}, new float[] {250, 250}));
		schematic.add(new Line(new float[] {50, 50, 525, 525}, new float[] {200, -25, -25, -50}));
		schematic.add(new Line(new float[] {125, 350, 350, 475}, new float[] {100, 100, 225, 225}));
		schematic.add(new Line(new float[] {375, 375, 700}, new float[] {125, 75, 75}));
		schematic.add(new Line(new float[] {425, 425}, new float[] {-50, 175}));
		schematic.add(new Junction(50, 100));
		schematic.add(new Junction(350, 225));
		schematic.add(new Junction(375, 225));
		schematic.add(new Junction(425, 175));
		schematic.add(new Junction(525, -25));
		schematic.add(new Junction(525, 75));
		schematic.add(new Junction(525, 175));
		schematic.add(new TextLabel(0, 260, TheApp.loadString(R.string.PwrSchVref)));
		schematic.add(new TextLabel("Vo", 700, 85, 1));
		schematic.add(new TextLabel("Ib", 415, 50, 1));
		schematic.add(new TextLabel("Im", 0, -100));
		schematic.add(new TextLabel("If", 0, -125));
		return schematic;
	}

	/**
	 * @return Find Iout at current R1, R2
	 */
	private double computeOutputCurrent() {
		// With k = R2/R1 this is ((k + 1)·Vbe + Vout·k) / R3, so Im/If = 1 + Vout·k / ((k +
		// 1)·Vbe), the relation computeAll solves for k.
		return ((r2Upper / r1Upper + 1) * baseEmitterVoltage + outputVoltage * (r2Upper / r1Upper)) / r3Upper;
	}

	/**
	 * @return Find the fold-back current If at Vbe and computed R1, R2 and R3
	 */
	private double computeFoldbackCurrent() {
		// Example for the defaults without a series: k ≈ 0.12357 and R3 ≈ 2.213 Ω give 1.12357 ×
		// 0.65 / 2.213 ≈ 0.33 A, the requested If.
		return (r2Upper / r1Upper + 1) * baseEmitterVoltage / r3Upper;
	}

	/**
	 * @return Find the power of R3 at max current
	 */
	private double computeR3Power() {
		// At 1 A and R3 ≈ 2.213 Ω this is about 2.21 W.
		return maxCurrent * maxCurrent * r3Upper;
	}

	@Override
	public Component findProperty(String name, boolean full) {
		// Only R1 and R2 are found by name; R3 and any other name yield null.
		switch (name) {
			case "R1": return new Component(this, name, 1, r1Lower, r1Upper);
			case "R2": return new Component(this, name, 1, r2Lower, r2Upper);
		}
		return null;
	}

	@Override
	public ArrayList listProperties(boolean detailed) {
		ArrayList list = new ArrayList();

		list.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)));
		list.add(new Component(this, "R1", 1, r1Lower, r1Upper));
		list.add(new Component(this, "R2", 1, r2Lower, r2Upper));
		list.add(new Component(this, "R3", 1, r3Lower, r3Upper)
			.addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(computeR3Power())));
		list.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt          (outputVoltage)));
		list.add(new Component(this, "Ib", -49, TheApp.formatString(R.string.PwrSchQ1Ib1, UnitFormatter.formatAmpere(computeQ1BaseCurrent()))));
		// Im and If are recomputed from the Upper resistors, so they show the currents the chosen
		// parts give rather than the entered targets.
		list.add(new Component(this, "Im", -49, TheApp.formatString(R.string.PwrSchImax1, UnitFormatter.formatAmpere(computeOutputCurrent()))));
		list.add(new Component(this, "If", -49, TheApp.formatString(R.string.PwrSchIfb1, UnitFormatter.formatAmpere(computeFoldbackCurrent()))));

		return list;
	}

	@Override
	public float[][] getPoints() {
		return new float[][] {{1, 1}, {1, 1}};
	}

	@Override
	public ArrayList listElements(boolean detailed) {
		ArrayList list = new ArrayList();

		// Shows the same recomputed currents as listProperties, without the surrounding text.
		list.add(new StringPair(TheApp.loadString(R.string.PwrIout), UnitFormatter.formatAmpere(computeOutputCurrent())));
		list.add(new StringPair(TheApp.loadString(R.string.PwrIfoldback), UnitFormatter.formatAmpere(computeFoldbackCurrent())));

		return list;
	}

	@Override
	public ArrayList listChildren(boolean detailed) {
		return buildSchematic();
	}

	@Override
	public void computeAll(double[] values, double[] min, double[] max) {
		// R2/R1 ratio and R3 from Im, If, Vbe and Vout
		final double drop = (maxCurrent - foldbackCurrent) * baseEmitterVoltage;
		final double denominator = foldbackCurrent * outputVoltage - drop;
		final double ratio = drop / denominator;
		r3Upper = r3Lower = baseEmitterVoltage * outputVoltage / denominator;
		// R1 starts at 10 kΩ, so without a series R2 is k × 10 kΩ ≈ 1.236 kΩ.
		r1Upper = r1Lower = 10000;
		if (values == null) {
			r2Upper = r2Lower = ratio * r1Lower;
		} else {
			// Im and If both scale with 1/R3, so rounding R3 moves both currents by the same
			// factor.
			r3Upper = ESeries.floorValue(r3Lower, values);
			// The first Quad from closestRatios for ratio k and 10 kΩ gives R1 as yMin and R2's
			// range as xMin..xMax.
			final Quad quad = (Quad) CircuitElement.closestRatios(ratio, 10000, values).get(0);
			r1Upper = r1Lower = quad.yMin;
			r2Upper = quad.xMax;
			r2Lower = quad.xMin;
		}
	}

	@Override
	public void setValue(String name, double value) throws CalcException {
		// Values cannot be entered directly; every call throws.
		throw new CalcException();
	}

	@Override
	public void setSweep(String name, double value, double[] values, double[] min, double[] max) throws CalcException {
		// Non-positive values are rejected for any name; names other than R1 and R2 then change
		// nothing.
		if (value <= 0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		}
		switch (name) {
			case "R1": {
				r1Lower = r1Upper = value;
				// R2/R1 ratio
				final double drop = (maxCurrent - foldbackCurrent) * baseEmitterVoltage;
				// R2 follows R1 by the ratio k, and R3 is left as computeAll set it.
				final double ratio = drop / (foldbackCurrent * outputVoltage - drop);
				r2Lower = ratio * r1Lower;
				r2Upper = ESeries.floorValue(r2Lower, values);
				break;
			}
			case "R2": {
				// R1 is first set to R2 and then divided by k, giving R1 = R2 / k; with k ≈
				// 0.1236, an R2 of 1.2 kΩ needs R1 ≈ 9.71 kΩ before flooring.
				r1Lower = r2Lower = r2Upper = value;
				// R2/R1 ratio
				final double drop = (maxCurrent - foldbackCurrent) * baseEmitterVoltage;
				r1Lower /= drop / (foldbackCurrent * outputVoltage - drop);
				r1Upper = ESeries.floorValue(r1Lower, values);
				break;
			}
		}
	}

	@Override
	public void sweepAll(double[] values, double[] min, double[] max) {
		// Floors each exact Lower value to the series again.
		r1Upper = ESeries.floorValue(r1Lower, values);
		r2Upper = ESeries.floorValue(r2Lower, values);
		r3Upper = ESeries.floorValue(r3Lower, values);
	}

	@Override
	public void loadProperties(ParamMap bundle) throws CalcException {
		outputVoltage     = bundle.getDouble   ("Vout");
		maxCurrent     = bundle.getDouble   ("Im");
		foldbackCurrent   = bundle.getDouble   ("If");
		baseEmitterVoltage   = bundle.getDouble   ("Vbe");
		if (outputVoltage <= baseEmitterVoltage) {
			throw new CalcException(TheApp.loadString(R.string.PwrExVoutMustBeGreaterVbe));
		}
		// Im must exceed If and be at most four times If: with If at 0.33 A, Im may go up to 1.32
		// A.
		if (maxCurrent > 4 * foldbackCurrent) {
			throw new CalcException(TheApp.formatString(R.string.PwrExIoutIfoldbackRatio1, UnitFormatter.formatScientific(4)));
		}
		if (maxCurrent <= foldbackCurrent) {
			throw new CalcException(TheApp.loadString(R.string.PwrExIoutIfoldback));
		}
		// The ratio and R3 need If×Vout to exceed (Im - If)×Vbe, i.e. Im/If below 1 + Vout/Vbe.
		if (foldbackCurrent * outputVoltage - (maxCurrent - foldbackCurrent) * baseEmitterVoltage <= 0) {
			// With Vout 1 V and Vbe 0.5 V the limit is 3, so Im/If = 3.5 clears the 4× check but
			// stops here. With 12 V and 0.65 V the limit is about 19.5, so only the 4× check can
			// fail.
			throw new CalcException(TheApp.formatString(R.string.PwrExIoutIfoldbackRatio1, UnitFormatter.formatScientific(1 + outputVoltage / baseEmitterVoltage)));
		}
	}
}
