/*
 * Sizes the resistors of an inverting op-amp driver toward a target gain and a target output
 * resistance Rout. R1 and R2 set the inverting ratio, Ro sits in series with the output, and the
 * R3/R4 divider runs from the far side of Ro back to the op-amp. loadProperties must run first,
 * because every sizing method reads gain, rout, roSet, rfb and freq from the fields it fills.
 * computeAll gives ideal values (null table) or a joint E-series search; setValue, setSweep,
 * sweepAll and simulate then revise values, and every report (listProperties, listElements,
 * getCircuit) is derived from the current r1..r4 and ro. Each resistor keeps an unrounded target
 * beside the value in use.
 */
package amp;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Switch;
import app.stamp.Voltmeter;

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
import model.OhmUnit;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.Choice;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class InvertingAmpDriver extends CircuitElement implements Solver, Simulation {

	// Calculated values before rounding
	private double r1Target = -1;
	private double r2Target = -1;
	private double r3Target = -1;
	private double r4Target = -1;
	private double roTarget = -1;

	// Values in use
	private double r1 = -1;
	private double r2 = -1;
	private double r3 = -1;
	private double r4 = -1;
	private double ro = -1;

	// Settings
	private double gain = 0; // Abs. voltage gain
	/**
	 * Must stay above Ro: Ro/rout is used as roMetric inside 1 - roMetric denominators, which
	 * reach zero when Ro equals rout.
	 */
	private double rout = 50; // Desired load driving impedance
	/**
	 * Zero or below means automatic: computeAll then starts Ro at rout/10 and searches up to 0.9
	 * rout, and getOutputs offers the Ro tuning choice only in that case.
	 */
	private double roSet = 0; // Set driver impedance
	/**
	 * Centre of every R2 search window (0.8 to 1.2 times this value); in the estimate pass of
	 * computeAll a positive value becomes R2 directly.
	 */
	private double rfb = 0; // Rfb estimate (used for E series sweeping)
	/**
	 * Passed to createFrequencySweep and multiplied into the op-amp gain-bandwidth figure.
	 */
	private double freq = 100_000.0;

	InvertingAmpDriver(int mapIndex) {
		super(DriverType.InvActTermDriver, mapIndex);
		AbstractMap properties = getPropertySet();

		// Gain and GainDb hold the same quantity; mapValues keeps them in step while either is
		// edited, and loadProperties reads only Gain. The Ro entry defaults to the automatic text,
		// which loadProperties reads with a 0.0 fallback.
		properties.put("Gain", new Message(3, R.string.AmpInGain, "0.5", 1E-3, 1E6));
		properties.put("GainDb", new Message(3, R.string.AmpInGainDb, "-6.021", -60.0, 120.0));
		properties.put("Rout", new Message(3, R.string.DrvInRout, "50", 0.001, 1.0E3));

		// Optional setting, automatic by default
		properties.put("Ro", new Message(
				3, R.string.DrvInRo, TheApp.loadString(R.string.WzdInAuto), 0.0, 1.0E3));

		properties.put("Rfb", new Message(3, R.string.DrvInRfb, "6000", 1.0, 100_000.0));

		properties.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1.0E7));
	}

	/**
	 * With R1 60000, R2 6000, R3 60000, R4 13333.3, Ro 5 and Rout 50 this is 6000 / (60000 * (0.2
	 * + 0.0000682)) ≈ 0.4998, close to a gain target of 0.5.
	 */
	private double gainNoLoad() { return r2 / (r1 * ((ro + ro) / rout + ro / (r3 + r4))); }

	/**
	 * Callers halve this before comparing it with gain; the example values give 440e6 / 440.3e6 ≈
	 * 0.9993, halved to ≈ 0.4997. With positive resistors only a negative denominator makes it
	 * negative.
	 */
	private double gainLoaded() { return ((r4 + r3) * r2) / (r1 * (ro + r4) - r2 * r3); }

	/**
	 * Shape names match the labels findProperty answers, and the four TextLabels use the keys G,
	 * Rout, R1R2 and R3R4 whose text listProperties supplies as -49 components.
	 */
	static ArrayList schematicElements() {
		final ArrayList components = new ArrayList<>();
		components.add(new CompositeShape(200f, 125f, Shape.opAmp, "U1", 40f, -10f, 40f, -100f));
		components.add(new CompositeShape(75f, 150f, Shape.resistorHorizontal, "R1", 0f, 20f, 0f, -35f));
		components.add(new CompositeShape(275f, 150f, Shape.resistorHorizontal, "R2", 0f, 20f, 0f, -35f));
		components.add(new CompositeShape(375f, 150f, Shape.resistorHorizontal, "Ro", 0f, 20f, 0f, -35f));
		components.add(new CompositeShape(75f, 0f, Shape.resistorHorizontal, "R3", 0f, 20f, 0f, -35f));
		components.add(new CompositeShape(375f, 0f, Shape.resistorHorizontal, "R4", 0f, 20f, 0f, -35f));
		components.add(new CompositeShape(50f, 0f, Shape.groundHorizontal)); // Gnd

		components.add(new Line(new float[]{0f, 50f}, new float[]{150f, 150f})); // Input lead
		components.add(new Line(new float[]{150f, 150f, 250f}, new float[]{100f, 150f, 150f}));
		components.add(new Line(new float[]{150f, 150f, 350f}, new float[]{50f, 0f, 0f}));
		components.add(new Line(new float[]{350f, 350f}, new float[]{75f, 150f}));
		components.add(new Line(new float[]{450f, 450f, 500f}, new float[]{0f, 150f, 150f}));
		components.add(new Junction(150f, 150f));
		components.add(new Junction(150f, 0f));
		components.add(new Junction(350f, 150f));
		components.add(new Junction(450f, 150f));

		components.add(new TextLabel("G", 75f, -75f));
		components.add(new TextLabel("Rout", 75f, -100f));
		components.add(new TextLabel("R1R2", 0f, 80f));
		components.add(new TextLabel("R3R4", 0f, 55f));

		return components;
	}

	/**
	 * Used both to build the simulated op-amp in getCircuit and as the minimum GBW shown for U1,
	 * so the two always agree.
	 */
	private double gainBandwidth() { return CircuitElement.multiplyAll(gain, freq, 2.0E2); }

	private double r12Parallel() { return (r1 * r2) / (r1 + r2); }

	/**
	 * Computed mode shows the halved loaded gain, otherwise the unloaded gain; a negative value
	 * can only come from gainLoaded's denominator and is shown as no solution.
	 */
	private String gainText(boolean computed) {
		final double gainUsed = computed ? gainLoaded() * 0.5 : gainNoLoad();
		if (gainUsed < 0.0) return TheApp.loadString(R.string.SchNoSolution);
		return TheApp.formatString(R.string.DrvSchGain2,
				UnitFormatter.formatScientific(gainUsed),
				UnitFormatter.formatDb(UnitFormatter.voltageToDb(gainUsed)));
	}

	private double r34Parallel() { return (r3 * r4) / (r3 + r4); }

	/**
	 * Example values give 60000 - 6000 * 60000 / 13338.3 ≈ 60000 - 26990 ≈ 33.0 kΩ.
	 */
	private double rinMin() { return r1 - r2 * r3 / (ro + r4); }

	/**
	 * Example values: (R2/R1 + 1) = 1.1, (R4/R3 + 1) ≈ 1.2222, so the denominator is 1 - 0.9 +
	 * 5/73333 ≈ 0.10007 and the result ≈ 49.97 Ω against a 50 Ω target.
	 */
	private double routCalc() {
		// The actual resistance can be negative or infinite; Ro is returned instead
		final double denominator = 1.0 - (r2 / r1 + 1.0) / (r4 / r3 + 1.0) + ro / (r3 + r4);

		if (denominator <= 0.0) return ro;
		return ro / denominator;
	}

	@Override
	public final void simulate(int id, String[] strings, double[] doubles, double[] s, double[] e)
			throws CalcException {
		// Only the gain/output-impedance tuning choice is handled; other ids leave all values
		// unchanged. strings holds the chosen row's Ro and R2, the first two columns getOutputs
		// declares, and doubles is the E-series table.
		if (id == R.string.TuneLblGainOutImp) {

			try {
				// First copy tune values
				ro = UnitFormatter.parseValue(strings[0]);
				roTarget = ro;
				r2Target = UnitFormatter.parseValue(strings[1]);
				r2 = r2Target;
				// From R2/R1 = 2 * gain * Ro/Rout, the ratio computeAll also uses; R2 6000, gain
				// 0.5, Ro 5 and Rout 50 give R1 60000.
				r1Target = r2Target / (2 * gain * (ro / rout));
				r3Target = r1Target;
				r1 = ESeries.roundToNearest(r1Target, doubles);
				r3 = r1;
				// Uses the rounded R1, which is also R3, so the divider ratio fits the R1 actually
				// in place.
				r4Target = ((r2Target / r1 + 1.0) / (1.0 - ro / rout) - 1.0) * r1;
				r4 = ESeries.roundToNearest(r4Target, doubles);
			} catch (NumberFormatException ex) {
				throw new CalcException(ex.getMessage());
			}
		}
	}

	/**
	 * Node 1 is ground; the source drives node 2, R1/R2 meet at node 3, R3/R4 at node 4, R2 and Ro
	 * at node 5, and node 6 is the load side of Ro that R4 returns to and the voltmeter reads.
	 */
	@Override
	public final Simulation.Sweep getCircuit() {
		final ArrayList circuit = new ArrayList<>();
		circuit.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
		circuit.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 3));
		circuit.add(Resistor2.create(r2).setNode(0, 3).setNode(1, 5));
		circuit.add(Resistor2.create(r3).setNode(0, 1).setNode(1, 4));
		circuit.add(Resistor2.create(r4).setNode(0, 4).setNode(1, 6));
		circuit.add(Resistor2.create(ro).setNode(0, 5).setNode(1, 6));
		circuit.add(Resistor.ofResistance(rout).setNode(0, 1).setNode(1, 7));
		// Rout runs from ground to node 7; the switch's terminals sit on nodes 7, 1 and 6, which
		// is how the load reaches the output.
		circuit.add(new Switch(1, 2).setNode(0, 7).setNode(1, 1).setNode(2, 6));
		// Pin 0 on the R1/R2 junction, pin 1 on the R3/R4 junction, pin 2 driving node 5.
		circuit.add(new OpAmp(gainBandwidth()).setNode(2, 5).setNode(1, 4).setNode(0, 3));

		circuit.add(new Ground().setNode(0, 1));
		circuit.add(new Voltmeter().setNode(0, 1).setNode(1, 6));

		return Simulation.Sweep.createFrequencySweep(circuit, freq);
	}

	/**
	 * Answers only component labels; G, Rout, R1R2 and R3R4 fall to the null default and appear
	 * only through listProperties.
	 */
	@Override
	public final Component findProperty(String label, boolean computed) {

		switch (label) {
			case "R1":
				return new Component(this, label, 1, r1Target, r1);
			case "R2":
				return new Component(this, label, 1, r2Target, r2);
			case "R3":
				return new Component(this, label, 1, r3Target, r3);
			case "R4":
				return new Component(this, label, 1, r4Target, r4);
			case "Ro":
				return new Component(this, label, 1, roTarget, ro);
			case "U1": {
				Component c = new Component(this, label, 47, TheApp.loadString(R.string.LblOA));
				// The minimum GBW detail is added only in the uncomputed view, as in
				// listProperties.
				if (!computed) {
					c.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
				}
				return c;
			}
			default:
				return null;
		}
	}

	@Override
	public final ArrayList<Component> listProperties(boolean computed) {
		final ArrayList<Component> properties = new ArrayList<>();

		properties.add(new Component(this, "R1", 1, r1Target, r1));
		properties.add(new Component(this, "R2", 1, r2Target, r2));
		properties.add(new Component(this, "R3", 1, r3Target, r3));
		properties.add(new Component(this, "R4", 1, r4Target, r4));
		properties.add(new Component(this, "Ro", 1, roTarget, ro));
		Component c = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
		if (!computed) {
			c.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
		}
		properties.add(c);
		properties.add(new Component(this, "G", -49, gainText(computed)));
		properties.add(new Component(this, "Rout", -49,
				TheApp.formatString(R.string.DrvSchRout1, UnitFormatter.formatResistance(routCalc()))));
		properties.add(new Component(this, "R1R2", -49,
				"R1 || R2 = " + UnitFormatter.formatResistance(r12Parallel())));
		properties.add(new Component(this, "R3R4", -49,
				"R3 || R4 = " + UnitFormatter.formatResistance(r34Parallel())));
		return properties;
	}

	@Override
	public final float[][] getPoints() { return new float[][]{{1f, 1f}, {1f, 1f}, {1f}, {1f}}; }

	/**
	 * In computed mode a negative halved loaded gain returns an empty list, so neither Rout nor
	 * the minimum input resistance is shown; only the uncomputed view adds the gain-bandwidth
	 * line.
	 */
	@Override
	public final ArrayList<StringPair> listElements(boolean computed) {
		final ArrayList<StringPair> results = new ArrayList<>(4);
		if (computed) {
			final double gainUsed = gainLoaded() * 0.5;
			if (gainUsed < 0.0) return results;
			results.add(new StringPair(TheApp.loadString(R.string.SchGain),
					TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gainUsed),
							UnitFormatter.formatDb(UnitFormatter.voltageToDb(gainUsed)))));
			results.add(new StringPair(TheApp.loadString(R.string.DrvRout), UnitFormatter.formatResistance(routCalc())));
			results.add(new StringPair(TheApp.loadString(R.string.DrvRinMin),
					UnitFormatter.formatResistance(rinMin())));
		} else {
			final double gainUsed = gainNoLoad();
			results.add(new StringPair(TheApp.loadString(R.string.SchGain),
					TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gainUsed),
							UnitFormatter.formatDb(UnitFormatter.voltageToDb(gainUsed)))));
			results.add(new StringPair(TheApp.loadString(R.string.DrvRout), UnitFormatter.formatResistance(routCalc())));
			results.add(new StringPair(TheApp.loadString(R.string.DrvRinMin),
					UnitFormatter.formatResistance(rinMin())));
			results.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
					UnitFormatter.formatHertz(gainBandwidth())));
		}
		return results;
	}

	@Override
	public final ArrayList listChildren(boolean computed) { return schematicElements(); }

	/**
	 * A null table gives one closed-form pass; otherwise Ro, R2, R1, R3 and R4 are searched
	 * jointly over the table.
	 */
	@Override
	public final void computeAll(double[] table, double[] t2, double[] t3) {
		if (table == null) { // Run once using estimates if E series not set
			// Use Ro = Rout / 10 unless Ro is set
			ro = roSet > 0.0? roSet : rout / 10.0;
			roTarget = ro;
			final double roMetric = ro / rout;
			final double denomHalf = 2.0 * roMetric * gain;
			if (rfb > 0) {
				r2Target = rfb;
				r1Target = rfb / denomHalf;
			} else {
				r1Target = 10_000.0;
				r2Target = 10_000.0 * denomHalf;
			}
			r3Target = r1Target;
			// Gain 0.5, Rout 50, automatic Ro, rfb 6000: Ro = 5, roMetric 0.1, denomHalf 0.1, R2
			// 6000, R1 = R3 = 60000, R4 = (1.1/0.9 - 1) * 60000 ≈ 13333.3.
			r4Target = ((denomHalf + 1.0) / (1.0 - roMetric) - 1.0) * r1Target;

			r1 = r1Target;
			r2 = r2Target;
			r3 = r1Target;
			r4 = r4Target;
			return;
		}

		// Search the E series for the combination closest to both the unloaded and the loaded gain target
		final double[] neighbors = new double[2];
		// One R2 iterator serves every Ro step and is reset after each, so each Ro sees the same
		// R2 window.
		final ESeries.ValueIterator r2Iterator = ESeries.ceilingIterator(rfb * 0.8, table);
		final double maxR2 = rfb * 1.2;

		// Automatic Ro scans 0.1 to 0.9 of rout; a fixed Ro collapses the scan to a single step.
		double startRo = roSet;
		double maxRo;
		if (startRo <= 0.0) {
			final double routUsed = rout;
			startRo = 0.1 * routUsed;
			maxRo = routUsed * 0.9;
		} else {
			maxRo = startRo;
		}
		final ESeries.ValueIterator roIterator = ESeries.ceilingIterator(startRo, table);
		final double firstRo = roIterator.current();
		double bestDelta = Double.POSITIVE_INFINITY;
		// Keeps the stop bound from sitting below the iterator's current value when a fixed Ro
		// lies between table entries.
		if (maxRo < firstRo) maxRo = firstRo;

		double testRo;
		do {
			testRo = roIterator.next();
			final double roMetric = testRo / rout;
			double testR2;
			do {
				testR2 = r2Iterator.next();
				final double r1Estimate = testR2 / ((roMetric + roMetric) * gain);
				// Both table neighbours of the ideal R1 are tried in turn, from the returned index
				// down to 0.
				int index = ESeries.roundToNearestPair(r1Estimate, table, neighbors);
				do {
					index--;
					final double r1Used = neighbors[index];
					// Required ratio R4 / R3
					final double ratio = (testR2 / r1Used + 1.0) / (1.0 - roMetric) - 1.0;
					final double r12 = r1Used * testR2 / (r1Used + testR2);
					// Equals r12 * (1 + 1/ratio); R1 60000, R2 6000 and ratio 0.2222 give r12
					// 5454.5 and r3Estimate 30000.
					final double r3Estimate = r12 / ratio + r12;
					// R3 is scanned from 0.7 to 2 times its estimate, and for each R3 the R4 scan
					// runs from 0.7 times ratio*R3 to the first value past it.
					final ESeries.ValueIterator r3Iterator = ESeries.floorIterator(r3Estimate * 0.7, table);
					final double maxR3 = r3Estimate + r3Estimate;
					double testR3;
					do {
						testR3 = r3Iterator.next();
						final double maxR4 = ratio * testR3;
						final ESeries.ValueIterator r4Iterator = ESeries.floorIterator(maxR4 * 0.7, table);
						double testR4;
						do {
							testR4 = r4Iterator.next();
							final double twoRoMetric = (testRo + testRo) / rout;
							final double r34 = testR3 + testR4;
							// Sum of the relative errors of the unloaded gain and the halved
							// loaded gain against the target, the same expressions as gainNoLoad
							// and gainLoaded.
							final double delta =
									Math.abs(testR2 / ((twoRoMetric + testRo / r34) * r1Used) / gain - 1.0)
											+ Math.abs(r34 * testR2 / ((testRo + testR4) * r1Used - testR2 * testR3)
											/ (gain + gain) - 1.0);
							// bestDelta spans all loops, so the single best combination wins;
							// strict comparison keeps the earliest one on ties.
							if (delta < bestDelta) {
								this.ro = testRo;
								// r1Target keeps the unrounded estimate while the other targets
								// take the tested table values, so a later sweepAll re-rounds R1
								// from the estimate rather than keeping r1Used.
								this.r1Target = r1Estimate;
								this.r1 = r1Used;
								this.r2Target = testR2;
								this.r2 = testR2;
								this.r3Target = testR3;
								this.r3 = testR3;
								this.r4Target = testR4;
								this.r4 = testR4;
								bestDelta = delta;
							}
						} while (testR4 <= maxR4);
					} while (testR3 < maxR3);
				} while (index > 0);
			} while (testR2 < maxR2);
			// Without this the next Ro would continue from where R2 stopped and skip the window.
			r2Iterator.reset();
		} while (testRo < maxRo);

		// A fixed Ro stays the target even if the table value in use differs.
		roTarget = !(roSet > 0.0) ? ro : roSet;
	}

	/**
	 * Zero or negative values are rejected; a valid value replaces both target and current value
	 * with no effect on the other resistors, and unknown labels are ignored.
	 */
	@Override
	public final void setValue(String label, double val) throws CalcException {
		if (val <= 0.0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
		}

		// Simply set the current value based on the text input
		switch (label) {
			default:
				break;
			case "R1":
				r1Target = val;
				r1 = val;
				break;
			case "R2":
				r2Target = val;
				r2 = val;
				break;
			case "R3":
				r3Target = val;
				r3 = val;
				break;
			case "R4":
				r4Target = val;
				r4 = val;
				break;
			case "Ro":
				roTarget = val;
				ro = val;
				break;
		}
	}

	/**
	 * Pins one resistor to val and refits the others against the current gain, rout and ro.
	 */
	@Override
	public final void setSweep(String label, double val, double[] table, double[] t2, double[] t3)
			throws CalcException {
		if (val <= 0.0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
		}

		final double roMetric = this.ro / rout;
		// The required R2/R1 ratio for the present Ro.
		final double gainRatio = (roMetric + roMetric) * gain;
		double bestError = Double.MAX_VALUE;

		switch (label) {
			case "R1":
				r1Target = val;
				r1 = val;
				// R2 follows R1 by the fixed ratio; R1 and R2 are rounded individually in the
				// mirrored case.
				r2 = ESeries.roundToNearest(r2Target = val * gainRatio, table);
				break;
			case "R2":
				r2Target = val;
				r2 = val;
				r1 = ESeries.roundToNearest(r1Target = val / gainRatio, table);
				break;
			case "R3": {
				r3Target = val;
				r3 = val;

				// R4 is scanned from 0.7 times the ideal ratio * R3 to just past it, keeping the
				// value with the smallest combined gain error.
				final double maxR4 = ((gainRatio + 1.0) / (1.0 - roMetric) - 1.0) * val;
				final ESeries.ValueIterator iterator = ESeries.floorIterator(maxR4 * 0.7, table);

				double testR4;
				do {
					testR4 = iterator.next();
					// Deviation from both the unloaded and the loaded gain
					final double gainImp = r2 / (((ro + ro) / rout + ro / (r3 + testR4)) * r1);
					final double gainDelta = Math.abs(gainImp / gain - 1.0) +
							Math.abs((testR4 + r3) * r2 / (r1 * (ro + testR4) - r2 * r3) / (gain + gain) - 1.0);
					if (gainDelta < bestError) {
						r4Target = testR4;
						r4 = testR4;
						bestError = gainDelta;
					}
				} while (testR4 <= maxR4);
				break;
			}
			case "R4": {
				r4Target = val;
				r4 = val;

				// The ideal R3 for the pinned R4; the scan covers it up to 1.5 times that value.
				final double needR3 = val / ((gainRatio + 1.0) / (1.0 - roMetric) - 1.0);
				final ESeries.ValueIterator iterator = ESeries.floorIterator(needR3, table);
				final double maxR3 = needR3 * 1.5;

				double testR3;
				do {
					testR3 = iterator.next();
					// Deviation from both the unloaded and the loaded gain
					final double gainImp = r2 / (((ro + ro) / rout + ro / (testR3 + r4)) * r1);
					final double gainDelta =
							Math.abs(gainImp / gain - 1.0) +
									Math.abs((r4 + testR3) * r2 / (r1 * (ro + r4) - r2 * testR3) / (gain + gain) - 1.0);
					if (gainDelta < bestError) {
						r3Target = testR3;
						r3 = testR3;
						bestError = gainDelta;
					}
				} while (testR3 <= maxR3);
				break;
			}
			case "Ro": {
				// Ro at or above rout would make 1 - roMetric zero or negative.
				if (val >= rout) {
					throw new CalcException(
							TheApp.formatString(R.string.DrvExRoMustLessThan1, UnitFormatter.formatResistance(rout)));
				}
				roTarget = val;
				ro = val;

				// Same R2/R1/R3/R4 search as computeAll, with Ro fixed and bestError shared across
				// all loops.
				final double[] neighbors = new double[2];
				final ESeries.ValueIterator iterator = ESeries.ceilingIterator(rfb * 0.8, table);
				final double maxR2 = rfb * 1.2;
				final double newRoMetric = ro / rout;

				double testR2;
				do {
					testR2 = iterator.next();
					final double r1Estimate = testR2 / ((newRoMetric + newRoMetric) * gain);

					int index = ESeries.roundToNearestPair(r1Estimate, table, neighbors);
					do {
						index--;
						final double r1Used = neighbors[index];

						// Required ratio R4 / R3
						final double ratio = (testR2 / r1Used + 1.0) / (1.0 - newRoMetric) - 1.0;
						final double r12 = r1Used * testR2 / (r1Used + testR2);
						final double r3Estimate = r12 / ratio + r12;
						final ESeries.ValueIterator r3Iterator = ESeries.floorIterator(r3Estimate * 0.7, table);
						final double maxR3 = r3Estimate + r3Estimate;

						double testR3;
						do {
							testR3 = r3Iterator.next();
							final double maxR4 = ratio * testR3;
							final ESeries.ValueIterator r4Iterator = ESeries.floorIterator(maxR4 * 0.7, table);

							double testR4;
							do {
								testR4 = r4Iterator.next();
								final double twoRoMetric = (ro + ro) / rout;
								final double r34 = testR3 + testR4;
								// Deviation from both the unloaded and the loaded gain
								final double gainDelta =
										Math.abs(testR2 / ((twoRoMetric + ro / r34) * r1Used) / gain - 1.0) +
												Math.abs(r34 * testR2 / ((ro + testR4) * r1Used - testR2 * testR3)
														/ (gain + gain) - 1.0);
								if (gainDelta < bestError) {
									r1Target = r1Estimate;
									this.r1 = r1Used;
									r2Target = testR2;
									this.r2 = testR2;
									r3Target = testR3;
									this.r3 = testR3;
									r4Target = testR4;
									this.r4 = testR4;
									bestError = gainDelta;
								}
							} while (testR4 <= maxR4);
						} while (testR3 < maxR3);
					} while (index > 0);
				} while (testR2 < maxR2); // Range around the Rfb estimate
				iterator.reset();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Targets are left intact, so rounding again with another table starts from the same values.
	 */
	@Override
	public final void sweepAll(double[] table, double[] t2, double[] t3) {
		r1 = ESeries.roundToNearest(r1Target, table);
		r2 = ESeries.roundToNearest(r2Target, table);
		r3 = ESeries.roundToNearest(r3Target, table);
		r4 = ESeries.roundToNearest(r4Target, table);
		ro = ESeries.roundToNearest(roTarget, table);
	}

	@Override
	public final void loadProperties(ParamMap properties) throws CalcException {
		gain = properties.getDouble("Gain");
		rout = properties.getDouble("Rout");
		roSet = properties.getDoubleOr("Ro", 0.0);
		// An automatic Ro (0.0) passes because rout must be positive, so the check only catches
		// explicit values.
		if (roSet >= rout) {
			throw new CalcException(
					TheApp.formatString(R.string.DrvExRoMustLessThan1, UnitFormatter.formatResistance(rout)));
		}
		rfb = properties.getDouble("Rfb");
		freq = properties.getDoubleOr("Freq", 100_000.0);
	}

	/**
	 * Converts between the linear and dB gain fields; Gain 0.5 gives GainDb -6.021, the pair of
	 * defaults set in the constructor.
	 */
	@Override
	public final Map mapValues(Object key, Object newValue) {
		if (key.equals("Gain")) {
			final Map<String, String> map = new HashMap<>();

			try {
				double value = UnitFormatter.parseValue(newValue.toString());

				// The dB value of a zero or negative gain is undefined, so the field is cleared
				// instead.
				if (value > 0.0) {
					value = UnitFormatter.voltageToDb(value);
					map.put("GainDb", UnitFormatter.formatScientific(value));
				} else map.put("GainDb", "");
			} catch (NumberFormatException ex) {
				map.put("GainDb", "");
			}

			return map;
		} else if (key.equals("GainDb")) {
			final Map<String, String> map = new HashMap<>();

			try {
				double value = UnitFormatter.parseValue(newValue.toString());
				value = UnitFormatter.dbVoltageRatio(value);
				map.put("Gain", UnitFormatter.formatScientific(value));
			} catch (NumberFormatException ex) {
				map.put("Gain", "");
			}

			return map;
		}

		// Keys other than the two gain fields cause no dependent updates.
		return null;
	}

	/**
	 * The tuning choice exists only with automatic Ro; its four columns are Ro, R2, gain and
	 * output resistance, matching the rows runSweep emits.
	 */
	@Override
	public final Choice[] getOutputs() {
		if (roSet > 0.0) {
			return null;
		} else {
			return new Choice[]{new Choice(R.string.TuneLblGainOutImp,
					TheApp.loadString(R.string.TuneLblGainOutImp),
					TheApp.formatString(R.string.TuneTgtGainRout3,
							UnitFormatter.formatScientific(gain),
							UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)),
							UnitFormatter.formatResistance(rout)),
					"Ro", UnitFormatter.formatResistance(ro),
					OhmUnit.values(), new String[]{"Ro", "R2", TheApp.loadString(R.string.TuneHdrGain),
					TheApp.loadString(R.string.TuneHdrRo)})};
		}
	}

	@Override
	public final void runSweep(int choiceId, double target, double[] table, double[] t2, double[] t3,
			Solver.Listener listener) {
		if (choiceId == R.string.TuneLblGainOutImp) {
			final double[] neighbors = new double[2];
			final ESeries.ValueIterator iterator = ESeries.ceilingIterator(rfb * 0.8, table);
			final double maxR2 = rfb * 1.2;

			// Ro runs from the requested value to twice it, never past 0.9 rout.
			final double maxRo = Math.min(target + target, rout * 0.9);
			final ESeries.ValueIterator roIterator = ESeries.ceilingIterator(target, table);

			while (true) {
				final double testRo = roIterator.next();
				// Also stops as soon as the listener reports it is no longer running.
				if (!(testRo <= maxRo) || !listener.isRunning()) {
					return;
				}
				final double roMetric = testRo / rout;

				double testR2;
				do {
					testR2 = iterator.next();
					int index = ESeries.roundToNearestPair(testR2 / ((roMetric + roMetric) * gain), table, neighbors);
					do {
						index--;
						final double r1Used = neighbors[index];

						final double r21 = testR2 / r1Used + 1.0;
						// The R4 that simulate would pick for this R1 and R2 with R3 equal to R1,
						// rounded to the table.
						final double r3 = ESeries.roundToNearest((r21 / (1.0 - roMetric) - 1.0) * r1Used, table);
						final double twoRoMetric = (testRo + testRo) / rout;
						final double ri = testRo / (r1Used + r3);

						// The reported gain is the gainNoLoad expression and the last column the
						// routCalc expression, both with R3 taken as R1 and R4 as r3.
						listener.onMessage(new String[]{
								UnitFormatter.formatResistance(testRo),
								UnitFormatter.formatResistance(testR2),
								UnitFormatter.formatScientific(testR2 / ((twoRoMetric + ri) * r1Used)),
								UnitFormatter.formatResistance(testRo / (1.0 - r21 / (r3 / r1Used + 1.0) + ri))});
					} while (index > 0);
				} while (testR2 < maxR2);
				// Restarts the R2 window for the next Ro.
				iterator.reset();
			}
		}
	}
}
