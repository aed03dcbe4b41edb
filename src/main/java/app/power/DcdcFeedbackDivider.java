/*
 * Sizes the two resistors of a DC–DC converter's feedback divider and reports the output voltage,
 * divider current and converter heating they lead to. loadProperties reads Vout, Vfb and Ib, and
 * every formula below reads those fields. computeAll, setSweep and setValue fill the R1/R2 pairs,
 * sweepAll rounds them to a series again, and the list methods recompute Vout, currents and power
 * from the Upper values. For Vout tuning, getOutputs offers the choice and runSweep hands a range
 * of R2 values and this element to reportEvaluated. simulate takes typed R2 and R1 back, and
 * getCircuit builds a netlist of the same divider.
 */
package app.power;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.CurrentSource;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.VoltageSource;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.Choice;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * A feedback voltage divider for a DC–DC converter.
 *
 * The relation between the divider's two resistors, the output voltage and
 * the feedback voltage is:
 *
 *                Vout = Vfb × (1 + R1 / R2) + Ib × R1
 *
 * R1 and R2 are derived from the target Vout, the feedback voltage Vfb and
 * the bias current Ib of the feedback input.
 */
final class DcdcFeedbackDivider extends CircuitElement implements Mapping, Solver, Simulation {
	/**
	 * loadCurrent and thermalResistance start at 0.1 and 100 so that RL, P and T show a value
	 * before the user sets Vi, Io or TR; every other field is filled by loadProperties.
	 */
	private double             outputVoltage, feedbackVoltage, biasCurrent, inputVoltage, loadCurrent = 0.1, thermalResistance = 100;
	/**
	 * Each resistor keeps a Lower and an Upper value, and every result is computed from Upper. In
	 * setSweep and sweepAll, Lower is the exact value and Upper is its series value. -1 means no
	 * value; for R2 it means the divider runs without R2, so the Vfb/R2 terms are skipped.
	 */
	private double r1Lower = -1, r2Lower = -1, r1Upper = -1, r2Upper = -1;

	/**
	 * Constructs a feedback voltage divider, providing a user interface
	 * for calculating the values of its resistors.
	 *
	 * @param id a unique ID
	 */
	DcdcFeedbackDivider(int id) {
		super(PowerTopology.FeedbackResistorDivider, id);
		final AbstractMap<String, Message> properties = getPropertySet();
		// The keys Out, FB and Ib are the ones loadProperties reads. Ib is in µA, and its empty
		// default becomes 0 there through getDoubleOr.
		properties.put("Out", new Message(3, R.string.DCDCInVo,    "3.3",  0.01, 10000));
		properties.put("FB",  new Message(3, R.string.DCDCInVfb,   "0.8",  0.001,  500));
		properties.put("Ib",  new Message(3, R.string.DCDCInIb,    "",  -1000, 1000)); // µA
	}

	static ArrayList buildSchematic() {
		ArrayList list = new ArrayList();
		list.add(new CompositeShape(50, 150, Shape.converterBlock, "U1", 20, -20, "Vout = Vfb × (1 + R1 / R2) + Ib × R1", 0, -125));
		list.add(new CompositeShape(300, 275, Shape.resistorVertical, "R1", 20, -25, 20, -45));
		list.add(new CompositeShape(300, 175, Shape.resistorVertical, "R2", 20, -25, 20, -45));
		list.add(new CompositeShape(100, 100, Shape.ground));
		list.add(new Line(new float[] {0, 425}, new float[] {100, 100}));
		list.add(new Line(new float[] {200, 425}, new float[] {300, 300}));
		list.add(new Line(new float[] {200, 300}, new float[] {200, 200}));
		list.add(new Junction(100, 100));
		list.add(new Junction(300, 100));
		list.add(new Junction(300, 200));
		list.add(new Junction(300, 300));
		list.add(new TextLabel("Out", 320, 310));
		list.add(new TextLabel("Vfb", 320, 200, 8));
		list.add(new TextLabel("Ib", 175, 210));
		list.add(new TextLabel("Rb", 175, 175));
		list.add(new TextLabel("I", 275, 275, 1));
		list.add(new TextLabel("W", 275, 250, 1));
		return list;
	}

	/**
	 * @return Find the current of the divider really flowing at design Vout
	 */
	private double computeFeedbackCurrent() {
		// Sums Ib and the Vfb/R2 current: Vfb 0.8 V, R2 10 kΩ and Ib 0 give 80 µA. Without R2,
		// only Ib is counted.
		double current = biasCurrent;
		if (r2Upper > 0) {
			current += feedbackVoltage / r2Upper;
		}
		return current;
	}

	/**
	 * @return The power dissipated inside the converter
	 */
	private double computeDissipatedPower() {
		// With the default input of Vout + 2 V and a 0.1 A load this is 2 V × 0.1 A = 0.2 W,
		// whatever Vout is.
		return (inputVoltage - outputVoltage) * loadCurrent;
	}

	/**
	 * @param dissipatedPower The power dissipated inside the converter
	 * @return Find the temperature rise of the converter above ambient
	 */
	private double computeTempRise(double dissipatedPower) {
		// At the default thermal resistance of 100 and 0.2 W the rise is 20, shown in °C by
		// listProperties.
		return dissipatedPower * thermalResistance;
	}

	/**
	 * @return Find Vout at current R1, R2
	 */
	private double computeOutputVoltage() {
		// Applies the divider formula to the Upper values. R1 31.25 kΩ, R2 10 kΩ, Vfb 0.8 V and Ib
		// 1 µA give 0.8 + 2.5 + 0.03125 = 3.33125 V; without R2 the Vfb·R1/R2 term is dropped.
		double vout = feedbackVoltage;
		if (r2Upper > 0) {
			vout += r1Upper * feedbackVoltage / r2Upper;
		}
		vout += biasCurrent * r1Upper;
		return vout;
	}

	@Override
	public void simulate(int view, String[] editValues, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
		// Only the Vout tuning view is handled. The first edit field holds R2 and the second R1,
		// each stored as both Lower and Upper, and a parse failure becomes a CalcException.
		if (view == R.string.TuneLblVout) {
			// Regulator Vout tuning
			try {
				r2Upper = r2Lower = UnitFormatter.parseValue    (editValues[0]);
				r1Upper = r1Lower = UnitFormatter.parseValue    (editValues[1]);
			} catch (NumberFormatException e) {
				throw new CalcException(e.getMessage());
			}
		}
	}

	@Override
	public Simulation.Sweep getCircuit() {
		final ArrayList elements = new ArrayList();

		// Node 1 is ground and node 2 sits Vfb above it. Node 3 is the tap shared by R1, R2, the
		// bias current source and the op-amp, and node 4 is the far end of R1, which the voltmeter
		// reads against ground.
		elements.add(new VoltageSource     (0, feedbackVoltage).setNode(0, 1).setNode(1, 2));
		elements.add(new CurrentSource     (   biasCurrent).setNode(0, 3).setNode(1, 1));
		elements.add(Resistor2.create      (r1Upper).setNode(0, 3).setNode(1, 4));
		elements.add(Resistor2.create      (r2Upper).setNode(0, 1).setNode(1, 3));
		elements.add(new OpAmp             (1E6).setNode(2, 4).setNode(1, 2).setNode(0, 3));
		elements.add(new Ground            (      ).setNode(0, 1));
		elements.add(new Voltmeter         (      ).setNode(0, 1).setNode(1, 4));

		return Simulation.Sweep.createDefaultSweep(elements);
	}

	@Override
	public Component findProperty(String name, boolean full) {
		switch (name) {
			case "R1": return new Component(this, name, 1, r1Lower, r1Upper);
			case "R2": return new Component(this, name, 1, r2Lower, r2Upper);
			case "RL": {
				// RL has no field: it is derived as Vout / Io, so 3.3 V at the default 0.1 A reads
				// 33 Ω.
				final double resistance = outputVoltage / loadCurrent;
				return new Component(this, name, 1, resistance, resistance);
			}
			case "Vi": return new Component(this, name, -11,       inputVoltage,       inputVoltage);
			case "Io": return new Component(this, name, -12,            loadCurrent,        loadCurrent);
			case "TR": return new Component(this, name, -17,        thermalResistance,        thermalResistance);
		}
		return null;
	}

	@Override
	public ArrayList listProperties(boolean detailed) {
		ArrayList list = new ArrayList();

		list.add(new Component(this, "R1", 1, r1Lower, r1Upper));
		list.add(new Component(this, "R2", 1, r2Lower, r2Upper));
		// Out is the Vout the Upper resistors actually give, not the target, so it shows the
		// effect of rounding.
		final double vout = computeOutputVoltage();
		list.add(new Component(this, "Out", -49, UnitFormatter.formatVolt       (vout)));
		list.add(new Component(this, "Vfb", -49, UnitFormatter.formatVolt       (feedbackVoltage)));
		list.add(new Component(this, "Ib",   -49, UnitFormatter.formatAmpere    (biasCurrent)));
		// Rb is Vfb / Ib, so 0.8 V over 1 µA shows 800 kΩ; with Ib 0 the division is avoided and ∞
		// is shown.
		list.add(new Component(this, "Rb", -49, biasCurrent != 0 ? UnitFormatter.formatResistance (feedbackVoltage / biasCurrent) : "∞"));
		final double feedbackCurrent = computeFeedbackCurrent();
		list.add(new Component(this, "I", -49, UnitFormatter.formatAmpere    (feedbackCurrent)));
		// W multiplies the divider current by the actual Vout rather than the target.
		list.add(new Component(this, "W", -49, UnitFormatter.formatWatt(       feedbackCurrent * vout)));
		list.add(new Component(this, "Vi", -49, TheApp.formatString(R.string.DCDCSchInVi1, UnitFormatter.formatVolt       (inputVoltage))));
		list.add(new Component(this, "Io", -49, TheApp.formatString(R.string.DCDCSchInIo1, UnitFormatter.formatAmpere    (loadCurrent))));
		// RL divides the target Vout by Io, the same value findProperty returns for RL.
		list.add(new Component(this, "RL", -49, TheApp.formatString(R.string.DCDCSchInLoad1, UnitFormatter.formatResistance (outputVoltage / loadCurrent))));
		list.add(new Component(this, "TR", -49, TheApp.formatString(R.string.DCDCSchInTR1, UnitFormatter.formatScientific(thermalResistance))));
		final double dissipatedPower = computeDissipatedPower();
		list.add(new Component(this, "P", -49, TheApp.formatString(R.string.DCDCSchPwr1, UnitFormatter.formatWatt       (dissipatedPower))));
		// Temperature
		list.add(new Component(this, "T", -49, TheApp.formatString(R.string.DCDCSchHeat1, UnitFormatter.formatSignedUnitC (computeTempRise(dissipatedPower)))));

		return list;
	}

	@Override
	public ArrayList listElements(boolean detailed) {
		final ArrayList list = new ArrayList();

		final double vout = computeOutputVoltage();
		if (detailed) {
			list.add(new StringPair(TheApp.loadString(R.string.DCDCVfb),     UnitFormatter.formatVolt(feedbackVoltage)));
			// Actual Vout
			list.add(new StringPair(TheApp.loadString(R.string.PwrVout), UnitFormatter.formatVolt       (vout)));
		} else {
			// Deviation from the target in percent: an actual 3.33125 V against a 3.3 V target
			// gives (1.00947 - 1) × 100 ≈ +0.95 %.
			final double p = (vout / outputVoltage - 1) * 100;
			list.add(new StringPair(TheApp.loadString(R.string.PwrVout), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolt(vout), UnitFormatter.formatSignedPercent(p))));
		}

		return list;
	}

	@Override
	public ArrayList listChildren(boolean detailed) {
		final ArrayList list = buildSchematic();
		// Input
		list.add(new Line(Shape.colorTertiary, 0.1F, new float[] {10, 10, 420, 420, 10}, new float[]{340, 500, 500, 340, 340}));
		list.add(new TextLabel("Vi", 20, 475));
		list.add(new TextLabel("Io", 40, 450));
		list.add(new TextLabel("RL", 40, 425));
		list.add(new TextLabel("TR", 20, 400));
		list.add(new TextLabel("P", 40, 375));
		list.add(new TextLabel("T", 40, 350));
		return list;
	}

	@Override
	public double evaluate(double r2) {
		final double balance = feedbackVoltage + biasCurrent * r2;
		// Solves the divider formula for R1 given R2: R1 = (Vout - Vfb)·R2 / (Vfb + Ib·R2). With
		// 3.3 V, 0.8 V, Ib 0 and R2 10 kΩ this is 2.5 × 10000 / 0.8 = 31.25 kΩ. A zero denominator
		// gives NaN instead of a division by zero.
		return balance == 0 ? Double.NaN : (outputVoltage - feedbackVoltage) * r2 / balance;
	}

	@Override
	public void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
		if (rSeries == null) {
			// Without a series, R2 is fixed at 10 kΩ and R1 comes exactly from the same formula as
			// evaluate.
			r2Lower = r2Upper = 10000;
			r1Lower = r1Upper = (outputVoltage - feedbackVoltage) * r2Upper / (feedbackVoltage + biasCurrent * r2Upper);
		} else {
			// With a series, the first Quad from closestValues, given this element and 10 kΩ,
			// supplies R2 as yMin and R1's range as xMin..xMax.
			final Quad quad = (Quad) CircuitElement.closestValues(this, 10000, rSeries).get(0);
			r2Lower = r2Upper = quad.yMin;
			r1Lower = quad.xMin;
			r1Upper = quad.xMax;
		}
	}

	@Override
	public void setValue(String name, double value) throws CalcException {
		// Every value except R2 must be positive
		if (!name.equals("R2") && value <= 0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		}
		switch (name) {
			case "Vi": inputVoltage   = value; break;
			case "Io": loadCurrent    = value; break;
			// RL is stored as the load current it implies, Io = Vout / RL.
			case "RL":  loadCurrent   = outputVoltage / value; break;
			case "TR": thermalResistance = value; break;
			// Setting R1 or R2 here leaves the other resistor unchanged; setSweep is the path that
			// recomputes the partner.
			case "R1": r1Lower = r1Upper = value; break;
			case "R2":
				// R2 bypasses the positive check above. Zero is rejected, and a negative value
				// stores -1, which removes R2 from the divider.
				if (value == 0) {
					throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
				}
				r2Lower = r2Upper = value <= 0 ? -1 : value;
				break;
		}
	}

	@Override
	public void setSweep(String name, double value, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
		// Every value except R2 must be positive
		if (!name.equals("R2") && value <= 0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		}
		switch (name) {
			case "Vi": inputVoltage   = value; break;
			case "Io": loadCurrent    = value; break;
			case "RL":  loadCurrent   = outputVoltage / value; break;
			case "TR": thermalResistance = value; break;
			case "R1": {
				// Solving the formula for R2 at a fixed R1 gives R2 = R1·Vfb / (Vout - Vfb -
				// Ib·R1). A negative remainder means Ib·R1 alone exceeds Vout - Vfb, so the error
				// names the largest usable R1, (Vout - Vfb) / Ib.
				final double remainingVoltage = outputVoltage - feedbackVoltage - biasCurrent * value;
				if (remainingVoltage < 0) {
					// R1 too large for the bias current
					throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatResistance((outputVoltage - feedbackVoltage) / biasCurrent)));
				}
				// From R1/R2 = (Vout-Vfb-R1*Ib)/Vfb
				r1Lower = r1Upper = value;
				// A remainder of exactly zero means Ib·R1 alone lifts the output to Vout, so R2 is
				// marked absent with -1.
				if (remainingVoltage                <= 0) {
					// No R2 needed
					r2Lower = r2Upper = -1;
				} else {
					// Example: Vout 3.3 V, Vfb 0.8 V, Ib 0 and R1 31.25 kΩ leave 2.5 V, so R2 =
					// 31250 × 0.8 / 2.5 = 10 kΩ before rounding.
					r2Lower = value * feedbackVoltage / remainingVoltage;
					r2Upper = ESeries.roundToNearest(r2Lower, rSeries);
				}
				break;
			}
			case "R2": {
				if (biasCurrent == 0) {
					// R2 Sweep simplified for Ib=0
					if (value <= 0) {
						throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
					}
					// R1/R2 = Vout/Vfb - 1
					r2Lower = r2Upper = value;
					// Example: 3.3 / 0.8 - 1 = 3.125, so an R2 of 10 kΩ gives an R1 of 31.25 kΩ
					// before rounding.
					r1Lower = (outputVoltage / feedbackVoltage - 1) * value;
					r1Upper = ESeries.roundToNearest(r1Lower, rSeries);
					break;
				}
				// With a non-zero Ib, a non-positive R2 is accepted and stored as -1, meaning no
				// R2.
				r2Lower = r2Upper = value <= 0 ? -1 : value;
				if (r2Lower <= 0) {
					// A negative Ib would need a negative R1, so that case is rejected.
					if (biasCurrent < 0) {
						throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
					}
					// No R2: R1 = (Vout - Vfb) / Ib
					r1Lower = (outputVoltage - feedbackVoltage) / biasCurrent;
					r1Upper = ESeries.roundToNearest(r1Lower, rSeries);
					break;
				}
				// From R1/R2 = (Vout-Vfb)/(Vfb+R2*Ib)
				final double balance = feedbackVoltage + r2Lower * biasCurrent;
				// A denominator at or below zero would make R1 infinite or negative, so that R2 is
				// rejected.
				if (balance <= 0) {
					throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
				}
				// Example: Vout 3.3 V, Vfb 0.8 V, Ib 1 µA and R2 10 kΩ give a denominator of 0.81
				// and R1 = 10000 × 2.5 / 0.81 ≈ 30.86 kΩ.
				r1Lower = value * (outputVoltage - feedbackVoltage) / balance;
				r1Upper = ESeries.roundToNearest(r1Lower, rSeries);
				break;
			}
		}
	}

	@Override
	public void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
		// Rounds the stored exact Lower values again, so a new series takes effect without
		// recomputing them.
		r1Upper = ESeries.roundToNearest(r1Lower, rSeries);
		r2Upper = ESeries.roundToNearest(r2Lower, rSeries);
	}

	@Override
	public void loadProperties(ParamMap bundle) throws CalcException {
		outputVoltage  = bundle.getDouble   ("Out");
		feedbackVoltage  = bundle.getDouble   ("FB");
		// Vfb must stay below Vout, otherwise Vout - Vfb in every R1 formula is zero or negative.
		if (feedbackVoltage >= outputVoltage) {
			throw new CalcException(TheApp.loadString(R.string.DCDCExVfbMoreUout));
		}
		// A missing Ib counts as 0, which selects the simpler Ib = 0 branch of setSweep for R2.
		biasCurrent   = bundle.getDoubleOr     ("Ib",   0) * 1E-6;
		// Vi is reset to Vout + 2 V on each load, while Io and TR keep their last values.
		inputVoltage  = outputVoltage + 2; // default input voltage
	}

	@Override
	public double combine(double a, double b) {
		// With a as R1 and b as R2, this is the fractional Vout error, Vout_actual / Vout - 1,
		// over the common denominator Vout·R2. R1 31.25 kΩ, R2 10 kΩ, Vfb 0.8 V, Ib 0 and Vout 3.3
		// V give (25000 - 25000) / 33000 = 0.
		return (feedbackVoltage * a + (biasCurrent * a - outputVoltage + feedbackVoltage) * b) / (outputVoltage * b);
	}

	@Override
	public Choice[] getOutputs() {
		// No tuning choice is offered while Vout does not exceed Vfb or there is no R2 to start
		// from.
		if (outputVoltage <= feedbackVoltage || r2Upper <= 0) {
			return null;
		}
		return new Choice[] { new Choice(R.string.TuneLblVout, TheApp.loadString(R.string.TuneLblVout), TheApp.formatString(R.string.TuneTgtVout1, UnitFormatter.formatVolt(outputVoltage)), "R2", UnitFormatter.formatResistance(r2Upper), OhmUnit.values(),  new String[] { "R2", "R1", TheApp.loadString(R.string.TuneHdrDev) }) };
	}

	@Override
	public void runSweep(int view, double value, double[] rSeries, double[] cSeries, double[] lSeries, Solver.Listener listener) {
		if (view == R.string.TuneLblVout) {
			// Regulator Vout tuning
			CircuitElement.reportEvaluated(listener, this, value, value * 10, UnitFormatter::formatResistance, rSeries);
		}
	}
}
