/*
 * Sizes the resistors of a two-op-amp stage whose gain is split evenly between two halves: R3/R1 =
 * gain/2 and (R2+R1)/R1 = gain/2, so (R1+R2+R3)/R1 = gain. loadProperties must run first, since
 * every formula reads the gain and frequency it sets. computeAll, setSweep, setValue and simulate
 * fill the resistor fields, most keeping an unrounded value beside one rounded to the chosen
 * E-series, and sweepAll re-derives the rounded ones. The display methods format those fields,
 * getCircuit turns them into a frequency-sweep netlist, and runSweep streams alternative E-series
 * triples to a listener.
 */
package amp;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Driver built from two op-amps that turns a high-impedance single-ended
 * input into a differential output.
 */
final class DiffOutAmpCircuit extends CircuitElement implements
		Solver, Simulation {
	/**
	 * R1, R2 and R3 before E-series rounding; rGround, rFeedback and rOut hold the rounded
	 * counterparts. All resistances start at -1.0 until a sizing method sets them.
	 */
	private double r1 = -1.0;
	private double r2 = -1.0;
	private double r3 = -1.0;
	/**
	 * R1 in parallel with R3, shown as R4; rParallelSnapped holds its rounded value.
	 */
	private double rParallel = -1.0;
	/**
	 * R1 in parallel with R2, shown as Rs; no rounded copy is kept.
	 */
	private double rs = -1.0;
	/**
	 * Rounded counterparts of r1, r2 and r3, read by the gain formulas and the simulation netlist.
	 */
	private double rGround = -1.0;
	private double rFeedback = -1.0;
	private double rOut = -1.0;
	private double rParallelSnapped = -1.0;

	/**
	 * Overall voltage gain; stays 0.0 until loadProperties reads it, and the sizing formulas split
	 * it as gain/2 per half.
	 */
	private double gain = 0.0;
	/**
	 * Signal frequency for the sweep and the gain-bandwidth figure; 100 kHz unless the Freq
	 * property overrides it.
	 */
	private double frequency = 100000.0;

	DiffOutAmpCircuit(int number) {
		super(DriverType.HighImpSingleEndedToDiffOutDriver, number);
		// Each property gets a default text plus a minimum and maximum; the Gain default 2 and
		// GainDb default 6.021 form a matching pair under mapValues.
		AbstractMap pset = getPropertySet();
		pset.put("Gain", new Message(3,
				R.string.AmpInGain, "2", 2.0, 1000000.0));
		pset.put("GainDb", new Message(3,
				R.string.AmpInGainDb, "6.021", -60.0, 120.0));
		pset.put("Freq",
				new Message(3,
						R.string.AmpInFreq,
						"100k", 1.0, 1e9));
	}

	/**
	 * Streams each R1, R2, R3 triple from preferredValues whose two gain halves each land within
	 * 10% of gain/2. R1 candidates come from the iterator ESeries.ceilingIterator gives for
	 * voltageGain; the outer do-while checks the first one before testing hasNext and stops when
	 * values run out or the listener stops running.
	 */
	private void searchESeriesPairs(Solver.Listener listener,
			double voltageGain, double[] preferredValues) {
		// The search aims at half the loaded gain field; voltageGain only sets where the R1
		// iterator starts.
		double targetGain = gain / 2.0;

		double[] r1Neighbours = new double[2];
		double[] r2Neighbours = new double[2];
		ESeries.ValueIterator rgIt = ESeries.ceilingIterator(voltageGain,
				preferredValues);
		do {
			double r_g_or_fb = rgIt.current();
			// roundToNearestPair fills the neighbour array and returns how many entries it filled;
			// the inner do-while walks them from last to first.
			int r1Found = ESeries.roundToNearestPair(r_g_or_fb * targetGain,
					preferredValues, r1Neighbours);
			do {
				r1Found--;
				double r_f_or_g = r1Neighbours[r1Found];
				// Keeps an R3 candidate only if its ratio to R1 is within 10% of gain/2; e.g. gain
				// 10 and R1 1k give a 5k target, so 4.7k passes at -6%.
				if (Math.abs(r_f_or_g / r_g_or_fb / targetGain - 1.0) <= 0.1) {

					int r2Found = ESeries.roundToNearestPair(r_g_or_fb
							* (targetGain - 1.0), preferredValues,
							r2Neighbours);
					do {
						r2Found--;
						double r_f_or_out = r2Neighbours[r2Found];
						// An R2 candidate passes when R2/R1 + 1 is within 10% of gain/2, with the
						// error measured relative to gain/2.
						if (Math.abs((r_f_or_out / r_g_or_fb + 1.0 - targetGain)
								/ targetGain) <= 0.1) {
							// Reports R1, R2, R3 and the signed deviation of (R1+R2+R3)/R1 from
							// gain; e.g. 1k, 3.9k, 4.7k gives 9.6 against 10, so -4%.
							listener.onMessage(new String[] {
									UnitFormatter.formatResistance(r_g_or_fb),
									UnitFormatter.formatResistance(r_f_or_out),
									UnitFormatter.formatResistance(r_f_or_g),
									UnitFormatter
											.formatSignedPercent(((r_f_or_out + r_f_or_g) + r_g_or_fb)
													/ r_g_or_fb
													/ gain
													- 1.0) });
						}
					} while (r2Found > 0);
				}
			} while (r1Found > 0);
		} while (rgIt.hasNext() && listener.isRunning());
	}

	/**
	 * Overall gain from the rounded values; 1k, 4k and 5k give (5k+4k+1k)/1k = 10.
	 */
	private double gainFromFeedback() {
		return (rOut + rFeedback + rGround) / rGround;
	}

	/**
	 * R3 over R1 from rounded values; 5k over 1k gives 5, half the overall gain when values are
	 * exact.
	 */
	private double gainBranchRatio() {
		return rOut / rGround;
	}

	/**
	 * (R2+R1)/R1 from rounded values; 4k and 1k give 5, the other half of the gain.
	 */
	private double gainNegativeInput() {
		return (rFeedback + rGround) / rGround;
	}

    /**
     * Fixed schematic; the Rs, R1 to R4, U1 and U2 names match the ids findProperty answers to.
     */
    static ArrayList buildSchematic() {
		ArrayList circuit = new ArrayList();
		circuit.add(new CompositeShape(200.0f, 175.0f,
				Shape.opAmp, "U1", 80.0f, -30.0f, 70.0f,
				-90.0f));
		circuit.add(new CompositeShape(200.0f, -100.0f,
				Shape.opAmpFlipped, "U2", 80.0f, -30.0f,
				70.0f, -90.0f));
		circuit.add(new CompositeShape(75.0f, 150.0f,
				Shape.resistorHorizontal, "Rs", 0.0f, 20.0f, 0.0f,
				-35.0f));
		circuit.add(new CompositeShape(150.0f, 0.0f,
				Shape.resistorVertical, "R1", 20.0f, -20.0f,
				20.0f, -40.0f));
		circuit.add(new CompositeShape(275.0f, 25.0f,
				Shape.resistorHorizontal, "R2", 0.0f, 20.0f, 0.0f,
				-35.0f));
		circuit.add(new CompositeShape(275.0f, -75.0f,
				Shape.resistorHorizontal, "R3", 0.0f, 20.0f, 0.0f,
				-35.0f));
		circuit.add(new CompositeShape(75.0f, -175.0f,
				Shape.resistorHorizontal, "R4", 0.0f, 20.0f, 0.0f,
				-35.0f));
		circuit.add(new CompositeShape(50.0f, -175.0f,
				Shape.ground));
		circuit.add(new Line(new float[] { 0.0f, 50.0f }, new float[] {
				150.0f, 150.0f }));
		circuit.add(new Line(new float[] { 350.0f, 350.0f, 450.0f },
				new float[] { 25.0f, 150.0f, 150.0f }));
		circuit.add(new Line(new float[] { 350.0f, 350.0f, 450.0f },
				new float[] { -75.0f, -150.0f, -150.0f }));
		circuit.add(new Line(new float[] { 150.0f, 150.0f, 250.0f },
				new float[] { 100.0f, 25.0f, 25.0f }));
		circuit.add(new Line(new float[] { 150.0f, 150.0f, 250.0f },
				new float[] { -125.0f, -75.0f, -75.0f }));
		circuit.add(new Junction(150.0f, 25.0f));
		circuit.add(new Junction(150.0f, -75.0f));
		circuit.add(new Junction(350.0f, 125.0f));
		circuit.add(new Junction(350.0f, -150.0f));
		// These text labels share ids with the G and G2 gain components listProperties adds.
		circuit.add(new TextLabel("G", 50.0f, -250.0f));
		circuit.add(new TextLabel("G2", 50.0f, -275.0f));
		return circuit;
	}

	private double gainBandwidth() {
		// Figure shown under the minimum GBW label for each op-amp, built from the gain, the
		// frequency and a fixed factor of 50.
		return CircuitElement.multiplyAll(gain, frequency, 50.0);
	}

	private String buildNiGainLabel() {
		// U1 part is (R2+R1)/R1 and U2 part is R3/R1, both formatted in scientific notation.
		double u1g = gainNegativeInput();
		double u2g = gainBranchRatio();
		return TheApp
				.formatString(R.string.DrvSchGainNI2,
						UnitFormatter.formatScientific(u1g),
						UnitFormatter.formatScientific(u2g));
	}

	private String buildGainLabel() {
		// Overall gain shown both as a ratio and in decibels.
		double drvg = gainFromFeedback();
		return TheApp.formatString(R.string.DrvSchGain2,
				UnitFormatter.formatScientific(drvg),
				UnitFormatter.formatDb(UnitFormatter.voltageToDb(drvg)));
	}

	@Override
	public final void simulate(int tuneLabelId, String[] dimTexts,
			double[] sortedValues, double[] moe, double[] odds)
			throws CalcException {
		// Only the gain tuning output is handled; other ids leave every field unchanged. The three
		// texts are R1, R2 and R3, each stored as both its unrounded and rounded value.
		if (tuneLabelId == R.string.TuneLblGain) {
			try {
				r1 = rGround = UnitFormatter.parseValue(dimTexts[0]);
				rFeedback = r2 = UnitFormatter.parseValue(dimTexts[1]);
				rOut = r3 = UnitFormatter.parseValue(dimTexts[2]);
				// R4 is R1 parallel R3 and Rs is R1 parallel R2; e.g. 1k, 4k, 5k gives R4 833.3
				// before rounding and Rs 800.
				rParallel = r1 * r3 / (r1 + r3);
				rParallelSnapped = ESeries.roundToNearest(rParallel,
						sortedValues);
				rs = rGround * rFeedback / (rGround + rFeedback);
			} catch (NumberFormatException exc) {
				// Parse failures surface as CalcException carrying the parser's message.
				throw new CalcException(exc.getMessage());
			}
		}
	}

	@Override
	public final Simulation.Sweep getCircuit() {
		// Node 1 is ground and the sweep source sits between nodes 1 and 2; R1 joins nodes 3 and
		// 4, R2 nodes 3 and 5, R3 nodes 4 and 6, and the voltmeter reads between nodes 6 and 5,
		// the pin-2 nodes of the two op-amps.
		ArrayList components = new ArrayList();
		components.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
		components.add(
				app.stamp.Resistor2.create(rGround).setNode(0, 3).setNode(1, 4));
		components.add(
				app.stamp.Resistor2.create(rFeedback).setNode(0, 3).setNode(1, 5));
		components.add(
				app.stamp.Resistor2.create(rOut).setNode(0, 4).setNode(1, 6));
		components.add(new app.stamp.OpAmp(gainBandwidth()).setNode(2,
				5).setNode(1, 2).setNode(0, 3));
		components.add(new app.stamp.OpAmp(gainBandwidth()).setNode(
				2, 6).setNode(1, 1).setNode(0, 4));
		components.add(new app.stamp.Ground().setNode(0, 1));
		components.add(new app.stamp.Voltmeter().setNode(0, 6).setNode(1,
				5));
		// The sweep is built around the loaded frequency.
		return Simulation.Sweep.createFrequencySweep(components, frequency);
	}

	@Override
	public final Component findProperty(String elemId, boolean verbose) {
		// Each resistor reports its unrounded and rounded value; Rs reports rs twice since it has
		// no rounded copy. Unknown ids, including G and G2, give null.
		switch (elemId) {
		case "R1":
			return new Component(this, elemId, 1, r1, rGround);
		case "R2":
			return new Component(this, elemId, 1, r2, rFeedback);
		case "R3":
			return new Component(this, elemId, 1, r3, rOut);
		case "R4":
			return new Component(this, elemId, 1, rParallel,
					rParallelSnapped);
		case "Rs":
			return new Component(this, elemId, 1, rs, rs);
		case "U1":
		case "U2":
			String opAmp = TheApp.loadString(R.string.LblOA);
			Component part = new Component(this, elemId, 47, opAmp);
			// The GBW detail is added only when verbose is false.
			if (!verbose) {
				part.addDetail(
						TheApp.loadString(R.string.ICMinGBW),
						UnitFormatter
								.formatHertz(gainBandwidth()));
			}
			return part;
		default:
			return null;
		}
	}

	@Override
	public final ArrayList listProperties(boolean verbose) {
		// Same components as findProperty in a fixed order, followed by the two gain labels under
		// the ids G and G2.
		ArrayList properties = new ArrayList();
		properties.add(new Component(this, "R1", 1, r1, rGround));
		properties.add(new Component(this, "R2", 1, r2, rFeedback));
		properties.add(new Component(this, "R3", 1, r3, rOut));
		properties.add(new Component(this, "R4", 1, rParallel,
				rParallelSnapped));
		properties.add(new Component(this, "Rs", 1, rs, rs));
		String label = TheApp.loadString(R.string.LblOA);
		Component part = new Component(this, "U1", 47, label);
		if (!verbose) {
			part.addDetail(TheApp.loadString(R.string.ICMinGBW),
					UnitFormatter.formatHertz(gainBandwidth()));
		}
		properties.add(part);
		label = TheApp.loadString(R.string.LblOA);
		part = new Component(this, "U2", 47, label);
		if (!verbose) {
			part.addDetail(TheApp.loadString(R.string.ICMinGBW),
					UnitFormatter.formatHertz(gainBandwidth()));
		}
		properties.add(part);
		label = buildGainLabel();
		properties.add(new Component(this, "G", -49, label));
		label = buildNiGainLabel();
		properties.add(new Component(this, "G2", -49, label));
		return properties;
	}

	@Override
	public final float[][] getPoints() {
		return new float[][] { { 1.0f, 1.0f }, { 1.0f } };
	}

	@Override
	public final ArrayList listElements(boolean verbose) {
		ArrayList elements = new ArrayList();
		// Gain row from the rounded values; the GBW row is added only when verbose is false.
		double drvg = gainFromFeedback();
		elements.add(new StringPair(TheApp.loadString(R.string.SchGain),
				TheApp.formatString(R.string.SchGain2,
						UnitFormatter.formatScientific(drvg),
						UnitFormatter.formatDb(UnitFormatter.voltageToDb(drvg)))));
		if (!verbose) {
			elements.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
					UnitFormatter.formatHertz(gainBandwidth())));
		}
		return elements;
	}

	@Override
	public final ArrayList listChildren(boolean verbose) {
		return buildSchematic();
	}

	@Override
	public final void computeAll(double[] sortedValues, double[] moe,
			double[] odds) {
		// Without a series the values are exact with R1 fixed at 1k; e.g. gain 10 gives R2 4k, R3
		// 5k, R4 833.3 and Rs 800.
		if (sortedValues == null) {
			r1 = rGround = 1000.0;
			rFeedback = r2 = (gain / 2.0 - 1.0) * r1;
			rOut = r3 = gain / 2.0 * r1;
			rParallel = r1 * r3 / (r1 + r3);
			// No series to round to, so the rounded R4 equals the exact one.
			rParallelSnapped = rParallel;
			rs = rGround * rFeedback / (rGround + rFeedback);
		} else {
			double[] r1Neighbours = new double[2];
			double[] r2Neighbours = new double[2];
			double targetGain = gain / 2.0;
			double bestError = Double.MAX_VALUE;
			// Tries every series value as R1, with the neighbours of R1*gain/2 as R3 and those of
			// R1*(gain/2-1) as R2.
			for (double r_g_or_fb : sortedValues) {
				double targetFb = targetGain * r_g_or_fb;
				int r1Found = ESeries.roundToNearestPair(targetFb, sortedValues,
						r1Neighbours);
				do {
					r1Found--;
					double r1Candidate = r1Neighbours[r1Found];
					// The R3 error is its relative distance from R1*gain/2.
					double currentError = Math.abs(r1Candidate / targetFb
							- 1.0);
					int r2Found = ESeries.roundToNearestPair(r_g_or_fb
							* (targetGain - 1.0), sortedValues, r2Neighbours);
					do {
						r2Found--;
						double r2Candidate = r2Neighbours[r2Found];
						// Each R2 neighbour is scored as the R1 candidate's error plus its own
						// error.
						double totalError = currentError + Math.abs((r2Candidate / r_g_or_fb
								+ 1.0 - targetGain) / targetGain);
						// Strict less-than keeps the first combination found on ties.
						if (totalError < bestError) {
							bestError = totalError;
							r1 = r_g_or_fb;
							r2 = r2Candidate;
							r3 = r1Candidate;
						}
					} while (r2Found > 0);
				} while (r1Found > 0);
			}
			// The best triple keeps its ratios but is moved by the decade scale for 1k; R4 and Rs
			// are recomputed from the scaled values before sweepAll fills the rounded fields.
			double scaleFactor = ESeries.decadeScale(1000.0, sortedValues);
			r1 *= scaleFactor;
			r2 *= scaleFactor;
			r3 *= scaleFactor;
			rParallel = r1 * r3 / (r3 + r1);
			rs = r1 * r2 / (r1 + r2);
			sweepAll(sortedValues, moe, odds);
		}
	}

	@Override
	public final void setValue(String elemId, double componentValue)
			throws CalcException {
		// Negative values are rejected for every id; zero gets through only for Rs and R2. Each
		// case sets one element's unrounded and rounded value alike and leaves the others
		// unchanged.
		if (componentValue < 0.0) {
			throw new CalcException(TheApp.formatString(
					R.string.SchExInvalidVal1, new Object[] { elemId }));
		}
		switch (elemId) {
		case "Rs":
			rs = componentValue;
			break;
		case "R1":
			if (componentValue <= 0.0) {
				throw new CalcException(TheApp.formatString(
						R.string.SchExInvalidVal1, new Object[] { elemId }));
			}
			r1 = componentValue;
			rGround = componentValue;
			break;
		case "R2":
			r2 = componentValue;
			rFeedback = componentValue;
			break;
		case "R3":
			if (componentValue <= 0.0) {
				throw new CalcException(TheApp.formatString(
						R.string.SchExInvalidVal1, new Object[] { elemId }));
			}
			r3 = componentValue;
			rOut = componentValue;
			break;
		case "R4":
			if (componentValue <= 0.0) {
				throw new CalcException(TheApp.formatString(
						R.string.SchExInvalidVal1, new Object[] { elemId }));
			}
			rParallel = componentValue;
			rParallelSnapped = componentValue;
			break;
		default:
			// Other ids are only range-checked; nothing is stored.
			if (componentValue <= 0.0) {
				throw new CalcException(TheApp.formatString(
						R.string.SchExInvalidVal1, new Object[] { elemId }));
			}
			break;
		}
	}

	@Override
	public final void setSweep(String elemId, double componentValue,
			double[] sortedValues, double[] moe, double[] odds)
			throws CalcException {
		// Unlike setValue, each case re-derives the other resistors from the given one so each
		// half keeps gain/2, rounding them to sortedValues.
		if (componentValue < 0.0) {
			throw new CalcException(TheApp.formatString(
					R.string.SchExInvalidVal1, new Object[] { elemId }));
		}
		switch (elemId) {
		case "Rs":
			// A positive Rs is accepted only when gain exceeds 2; Rs 0 is stored without touching
			// the other resistors.
			if (!(gain <= 2.0 && componentValue > 0.0)) {
				rs = componentValue;
				if (componentValue > 0.0) {
					if (gain > 2.0) {
						// Since Rs is R1 parallel R2 and R2 = R1(gain/2-1), R2 = Rs*gain/2; e.g.
						// gain 10 and Rs 800 give R2 4k, R1 1k and R3 5k.
						r2 = componentValue * gain / 2.0;
						rFeedback = ESeries.roundToNearest(r2, sortedValues);
						r1 = rFeedback / (gain / 2.0 - 1.0);
						rGround = ESeries.roundToNearest(r1, sortedValues);
						r3 = rGround * gain / 2.0;
						rOut = ESeries.roundToNearest(r3, sortedValues);
						rParallel = rGround * rOut / (rGround + rOut);
						rParallelSnapped = ESeries.roundToNearest(
								rParallel, sortedValues);
					} else {
						r2 = componentValue;
						rFeedback = ESeries.roundToNearest(r2, sortedValues);
						r1 = r3 = 1000.0;
						rGround = ESeries.roundToNearest(r1, sortedValues);
						rOut = ESeries.roundToNearest(r3, sortedValues);
						rParallel = rGround * rOut / (rGround + rOut);
						rParallelSnapped = ESeries.roundToNearest(
								rParallel, sortedValues);
					}
				}
			} else {
				throw new CalcException(
						TheApp.formatString(
								R.string.SchExInvalidVal2,
								new Object[] {
										elemId,
										UnitFormatter
												.formatResistance(componentValue) }));
			}
			break;
		case "R1":
			if (componentValue <= 0.0) {
				throw new CalcException(TheApp.formatString(
						R.string.SchExInvalidVal1, new Object[] { elemId }));
			}
			// R1 is stored as given, unrounded; e.g. 1k at gain 10 gives R3 5k and R2 4k, both
			// then rounded.
			r1 = componentValue;
			rGround = componentValue;
			r3 = gain * componentValue / 2.0;
			r2 = (gain / 2.0 - 1.0) * componentValue;
			rFeedback = ESeries.roundToNearest(r2, sortedValues);
			rOut = ESeries.roundToNearest(r3, sortedValues);
			rParallel = rGround * rOut / (rGround + rOut);
			rParallelSnapped = ESeries.roundToNearest(rParallel, sortedValues);
			rs = rGround * rFeedback / (rGround + rFeedback);
			break;
		case "R2":
			// Same gate as Rs: a positive R2 needs gain above 2, while zero is also accepted, and
			// with gain at most 2 R1 and R3 fall back to 1k.
			if (!(gain <= 2.0 && componentValue > 0.0)) {
				r2 = componentValue;
				rFeedback = componentValue;
				if (gain > 2.0) {
					// e.g. gain 10 and R2 4k give R1 1k and R3 5k, computed from the unrounded R2.
					r1 = componentValue / (gain / 2.0 - 1.0);
					r3 = gain / 2.0 * r1;
				} else {
					r1 = r3 = 1000.0;
				}
				rGround = ESeries.roundToNearest(r1, sortedValues);
				rOut = ESeries.roundToNearest(r3, sortedValues);
				rParallel = rGround * rOut / (rGround + rOut);
				rParallelSnapped = ESeries.roundToNearest(rParallel, sortedValues);
				rs = rGround * rFeedback / (rGround + rFeedback);
			} else {
				throw new CalcException(
						TheApp.formatString(
								R.string.SchExInvalidVal2,
								new Object[] {
										elemId,
										UnitFormatter
												.formatResistance(componentValue) }));
			}
			break;
		case "R3":
			if (componentValue <= 0.0) {
				throw new CalcException(TheApp.formatString(
						R.string.SchExInvalidVal1, new Object[] { elemId }));
			}
			r3 = componentValue;
			rOut = componentValue;
			// R1 = 2*R3/gain, then R2 follows from the rounded R1; e.g. R3 5k at gain 10 gives R1
			// 1k and R2 4k.
			r1 = 2.0 * componentValue / gain;
			rGround = ESeries.roundToNearest(r1, sortedValues);
			r2 = (gain / 2.0 - 1.0) * rGround;
			rFeedback = ESeries.roundToNearest(r2, sortedValues);
			rParallel = rGround * rOut / (rGround + rOut);
			rParallelSnapped = ESeries.roundToNearest(rParallel, sortedValues);
			rs = rGround * rFeedback / (rGround + rFeedback);
			break;
		case "R4":
			if (componentValue <= 0.0) {
				throw new CalcException(TheApp.formatString(
						R.string.SchExInvalidVal1, new Object[] { elemId }));
			}
			rParallel = componentValue;
			rParallelSnapped = componentValue;
			// Inverts R4 = R1*R3/(R1+R3) with R3 = R1*gain/2, giving R1 = R4 + 2*R4/gain; e.g. R4
			// 833.3 at gain 10 gives R1 1k.
			r1 = 2.0 * componentValue / gain + componentValue;
			rGround = ESeries.roundToNearest(r1, sortedValues);
			r3 = gain * rGround / 2.0;
			rOut = ESeries.roundToNearest(r3, sortedValues);
			r2 = (gain / 2.0 - 1.0) * rGround;
			rFeedback = ESeries.roundToNearest(r2, sortedValues);
			rs = rGround * rFeedback / (rGround + rFeedback);
			break;
		default:
			if (componentValue <= 0.0) {
				throw new CalcException(TheApp.formatString(
						R.string.SchExInvalidVal1, new Object[] { elemId }));
			}
			break;
		}

	}

	@Override
	public final void sweepAll(double[] sortedValues, double[] moe,
			double[] odds) {
		// Rounds each unrounded value to the nearest series value; rs is left as is, and moe and
		// odds are not read.
		rGround = ESeries.roundToNearest(r1, sortedValues);
		rFeedback = ESeries.roundToNearest(r2, sortedValues);
		rOut = ESeries.roundToNearest(r3, sortedValues);
		rParallelSnapped = ESeries.roundToNearest(rParallel, sortedValues);
	}

	@Override
	public final void loadProperties(ParamMap params) throws CalcException {
		// Gain is required; Freq falls back to 100 kHz.
		gain = params.getDouble("Gain");
		frequency = params.getDoubleOr("Freq", 100000.0);
	}

	@Override
	public final Map mapValues(Object fromName, Object fromValue) {
		// Keeps Gain and GainDb in step: a positive gain maps to its decibel value, 2 giving about
		// 6.021, while a non-positive or unparsable gain clears GainDb.
		if (fromName.equals("Gain")) {
			HashMap result = new HashMap();
			try {
				double v_gain = UnitFormatter.parseValue(fromValue
						.toString());
				if (v_gain > 0.0) {
					result.put("GainDb",
							UnitFormatter.formatScientific(UnitFormatter
									.voltageToDb(v_gain)));
					return result;
				}
			} catch (NumberFormatException exc) {
				// ignore
			}
			result.put("GainDb", "");
			return result;
		}
		// Any parsable dB value converts back to a ratio; parse failures clear Gain.
		if (fromName.equals("GainDb")) {
			HashMap result = new HashMap();
			try {
				double db_in = UnitFormatter.parseValue(fromValue
						.toString());
				result.put(
						"Gain",
						UnitFormatter.formatScientific(UnitFormatter
								.dbVoltageRatio(db_in)));
				return result;
			} catch (NumberFormatException exc) {
				// ignore
			}
			result.put("Gain", "");
			return result;
		}
		// Other property names return null.
		return null;
	}

	@Override
	public final Choice[] getOutputs() {
		// One tuning output for gain; its columns are R1, R2, R3 and the deviation
		// searchESeriesPairs reports, with R1 starting at the rounded rGround.
		return new Choice[] { new Choice(R.string.TuneLblGain,
				TheApp.loadString(R.string.TuneLblGain),
				TheApp.formatString(
						R.string.TuneTgtGain2,
						UnitFormatter.formatScientific(gain),
						UnitFormatter.formatDb(UnitFormatter
								.voltageToDb(gain))),
				"R1", UnitFormatter.formatResistance(rGround),
				OhmUnit.values(), new String[] { "R1", "R2", "R3",
						TheApp.loadString(R.string.TuneHdrDev) }) };
	}

	@Override
	public final void runSweep(int tuneLabelId, double gainChoice,
			double[] sortedValues, double[] choiceDev, double[] dimDevs,
			Solver.Listener listener) {
		// Only the gain output starts a search; gainChoice sets where the R1 candidates begin.
		if (tuneLabelId == R.string.TuneLblGain) {
			searchESeriesPairs(listener, gainChoice, sortedValues);
		}
	}
}
