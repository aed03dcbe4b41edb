/*
 * Designs and reports a resistor network of R1, R2, R3, R4 and Ro around an op-amp, so that the
 * circuit reaches a requested voltage gain and output resistance Rout. loadProperties reads the
 * requirements. computeAll then produces ideal "Target" values, or searches preferred-value series
 * for the closest set, and stores the chosen "Value" fields. Every report, the schematic labels
 * and the frequency-sweep netlist read those Value fields. setSweep, simulate and runSweep
 * re-solve the network after the user fixes one part or tunes Ro and R4. Each path uses the same
 * closed-form gain and ratio relations.
 */
package amp;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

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

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Switch;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class NonInvertingAmpDriver
	extends CircuitElement
	implements Solver, Simulation {
	
	/**
	 * Each part has an ideal Target and a Value that the gain, Rout and netlist formulas use. All
	 * of them stay -1 until computeAll, setValue, setSweep or simulate sets them.
	 */
	private double r1Target = -1.0;
	private double r2Target = -1.0;
	private double r3Target = -1.0;
	private double r4Target = -1.0;
	private double roTarget = -1.0;
	private double r1Value = -1.0;
	private double r2Value = -1.0;
	private double r3Value = -1.0;
	private double r4Value = -1.0;
	private double roValue = -1.0;
	
	private double gain = 0.0;
	private double rout = 50.0;
	/**
	 * Zero means Ro is chosen automatically. A positive value fixes Ro and must stay below rout.
	 */
	private double roInput = 0.0;
	private double rfb = 0.0;
	private double freq = 100e3;
	
	/**
	 * Builds the static drawing. The TextLabel ids "G", "Rout", "R1R2" and "R3R4" match the ids of
	 * the label Components that listProperties returns.
	 */
	static ArrayList buildSchematic() {
		ArrayList shapes = new ArrayList();
		shapes.add(new CompositeShape(200,  125, Shape.opAmpFlipped, "U1", 40, -10, 40,-100));
		shapes.add(new CompositeShape(75,   150, Shape.resistorHorizontal, "R1",  0,  20,  0, -35));
		shapes.add(new CompositeShape(275,  150, Shape.resistorHorizontal, "R2",  0,  20,  0, -35));
		shapes.add(new CompositeShape(375,    0, Shape.resistorHorizontal, "Ro",  0,  20,  0, -35));
		shapes.add(new CompositeShape(75,     0, Shape.resistorHorizontal, "R3",  0,  20,  0, -35));
		shapes.add(new CompositeShape(275,    0, Shape.resistorHorizontal, "R4",-20, -35, 20, -35));
		shapes.add(new CompositeShape( 50,    0, Shape.groundHorizontal));
		shapes.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
		shapes.add(new Line(new float[] { 150, 150, 250 }, new float[] { 100, 150, 150 }));
		shapes.add(new Line(new float[] { 150, 150, 250 }, new float[] { 50, 0, 0 }));
		shapes.add(new Line(new float[] { 350, 350 }, new float[] { 0, 75 }));
		shapes.add(new Line(new float[] { 350, 500 }, new float[] { 150, 150 }));
		shapes.add(new Line(new float[] { 450, 450 }, new float[] { 0, 150 }));
		shapes.add(new Junction(150, 150));
		shapes.add(new Junction(450, 150));
		shapes.add(new Junction(150, 0));
		shapes.add(new Junction(350, 0));
		shapes.add(new Junction(450, 150));
		shapes.add(new TextLabel("G", 75, -75));
		shapes.add(new TextLabel("Rout", 75, -100));
		shapes.add(new TextLabel("R1R2", 0, 80));
		shapes.add(new TextLabel("R3R4", 0, 55));
		return shapes;
	}
	
	/**
	 * Gain with the rout term included. Example: Ro=5, R1=R3=20k, R2=8888.9, R4=6k, rout=50 give
	 * 1.156e10 / 5.783e9 ≈ 2.0.
	 */
	private double calcGain() {
		return rout * ((roValue + r2Value)*r3Value + r2Value*r4Value) /
			(rout*((roValue + r2Value)*r3Value - r1Value*r4Value) + (r1Value + r2Value)*r3Value*roValue);
	}
	
	/**
	 * Equals calcGain with rout taken to infinity, since both its numerator and denominator are
	 * divided by rout. With the parts above it gives about 3.995, and callers halve this to about
	 * 2.
	 */
	private double calcMaxGain() {
		return (r3Value*(roValue + r2Value) + r2Value*r4Value) /
			(r3Value*(roValue + r2Value) - r1Value*r4Value);
	}
	
	/**
	 * With the parts above: a = 1.3 and b ≈ 1.444, so a/b = 0.9. Ro/(R1+R2) ≈ 0.00017, so the
	 * denominator is about 0.1002 and the result is ≈ 49.9, close to rout = 50. A denominator of
	 * zero or below falls back to plain Ro, so no division by zero or negative result occurs.
	 */
	private double calcRout() {
		final double a = r4Value / r3Value + 1.0;
		final double b = r2Value / r1Value + 1.0;
		final double denominator = 1.0 - a / b + roValue / (r1Value + r2Value);
		if (denominator <= 0.0) {
			return roValue;
		}
		return roValue / denominator;
	}
	
	/**
	 * The result serves as the op-amp bandwidth in the netlist and as the minimum GBW shown in the
	 * reports.
	 */
	private double calcGainBandwidth() {
		return multiplyAll(gain, freq, 200.0);
	}
	
	/**
	 * Computed as R1 minus R3·(Ro+R2)/R4, using the stored Values.
	 */
	private double calcRinMin() {
		return r1Value - (r3Value * (roValue + r2Value)) / r4Value;
	}
	
	private double parallelR12() {
		return (r1Value * r2Value) / (r1Value + r2Value);
	}
	
	private double parallelR34() {
		return (r3Value * r4Value) / (r3Value + r4Value);
	}
	
	/**
	 * If max is true, the text uses half the unloaded gain, matching listElements. A negative gain
	 * is shown as the "no solution" string instead of being formatted.
	 */
	private String gainDescription(boolean max) {
		final double g;
		if (max) {
			g = calcMaxGain() * 0.5;
		} else {
			g = calcGain();
		}
		if (g < 0.0) {
			return TheApp.loadString(R.string.SchNoSolution);
		} else {
			return TheApp.formatString(R.string.DrvSchGain2,
				UnitFormatter.formatScientific(g), UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)));
		}
	}
	
	/**
	 * Registers the six user inputs, each with default text and two numeric limits. Ro defaults to
	 * the "auto" string, which loadProperties then reads as 0 through getDoubleOr.
	 */
	NonInvertingAmpDriver(final int saveId) {
		super(DriverType.NonInvActTermDriver, saveId);
		final AbstractMap props = getPropertySet();
		props.put("Gain", new Message(3,
			R.string.AmpInGain, "1", 0.501, 1e6));
		props.put("GainDb", new Message(3,
			R.string.AmpInGainDb, "0", -6.003, 120.0));
		props.put("Rout", new Message(3,
			R.string.DrvInRout, "50", 0.001, 1e3));
		props.put("Ro", new Message(3,
			R.string.DrvInRo, TheApp.loadString(R.string.WzdInAuto), 0.0, 1e3));
		props.put("Rfb", new Message(3,
			R.string.DrvInRfb, "6000", 1.0, 100e3));
		props.put("Freq", new Message(3,
			R.string.AmpInFreq, "100k", 1.0, 1e7));
	}
	
	@Override
	public final void loadProperties(final ParamMap properties)
		throws CalcException {
		gain = properties.getDouble("Gain");
		// Gain must exceed 0.5 because every solver divides by 2·alpha·(gain-0.5). At exactly 0.5,
		// R3 = R4/0 would blow up, and below 0.5 the resistor ratio turns negative.
		if (gain <= 0.5) {
			throw new CalcException();
		}
		rout = properties.getDouble("Rout");
		roInput = properties.getDoubleOr("Ro", 0.0);
		// Ro equal to rout would make 1 - ro/rout zero in the R2/R1 ratio, so Ro must stay
		// strictly below rout.
		if (roInput >= rout) {
			throw new CalcException(TheApp.formatString(R.string.DrvExRoMustLessThan1,
				UnitFormatter.formatResistance(rout)));
		}
		rfb = properties.getDouble("Rfb");
		freq = properties.getDoubleOr("Freq", 100e3);
	}
	
	@Override
	public final Map mapValues(final Object tag, final Object value) {
		if (tag.equals("Gain")) {
			final HashMap<String,String> modifications = new HashMap<String,String>();
			try {
				final double g = UnitFormatter.parseValue(value.toString());
				if (g > 0) {
					modifications.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(g)));
				} else {
					modifications.put("GainDb", "");
				}
			} catch (final NumberFormatException e) {
				modifications.put("GainDb", "");
			}
			return modifications;
		} else
		if (tag.equals("GainDb")) {
			final HashMap<String,String> modifications = new HashMap<String, String>();
			try {
				final double db = UnitFormatter.parseValue(value.toString());
				modifications.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(db)));
			} catch (final NumberFormatException e) {
				modifications.put("Gain", "");
			}
			return modifications;
		}
		return null;
	}
	
	@Override
	public final void computeAll(final double[] resistorSeries,
		final double[] capacitorSeries, final double[] inductorSeries) {
		// A null series means an exact solution is wanted. Auto Ro is rout/10, and k1 is the R4/R3
		// ratio. Example: gain=2, rout=50, Ro=5 give k1 = 2·0.1·1.5 = 0.3. Rfb=6000 then gives
		// R4=6k, R3=20k, R1=R3=20k, and R2 = 20k·(1.3/0.9 - 1) ≈ 8888.9.
		if (resistorSeries == null) {
			final double ro;
			if (roInput > 0.0) {
				ro = roInput;
			} else {
				ro = rout / 10.0;
			}
			roTarget = ro;
			roValue = ro;
			final double k1 = 2.0 * (ro / rout) * (gain - 0.5);
			// A non-positive Rfb fixes R3 at 10k and derives R4 from it instead.
			if (rfb > 0.0) {
				r4Target = rfb;
				r3Target = rfb / k1;
			} else {
				r3Target = 10e3;
				// R4 follows R3 through k1 in this branch.
				r4Target = r3Target * k1;
			}
			r1Target = r3Target;
			r2Target = r1Target * ((k1 + 1.0) / (1.0 - ro / rout) - 1.0);
			r3Value = r3Target;
			r4Value = r4Target;
			r1Value = r1Target;
			r2Value = r2Target;
		} else {
			// Exhaustive series search. Ro runs from the first series value at or above ro0 up to
			// roMax, and R4 covers 0.8–1.2 × Rfb. R3 is tried at both series neighbours of its
			// ideal value, R1 spans 0.7–2 × r1Mid and R2 spans 0.7–1 × its ideal. Each do-while
			// evaluates at least one candidate before it tests its bound.
			final double qTarget = gain - 0.5;
			final double[] between = new double[2];
			final ESeries.ValueIterator rfbn = ESeries.ceilingIterator(rfb * 0.8, resistorSeries);
			final double r4Max = rfb * 1.2;
			final double ro0 = (roInput <= 0.0) ? 0.1*rout : roInput;
			final double ro2 = (roInput <= 0.0) ? 0.9*rout : roInput;
			final ESeries.ValueIterator son = ESeries.ceilingIterator(ro0, resistorSeries);
			// Raising roMax to the first candidate keeps a fixed Ro that lies between series
			// values from being cut short.
			double roMax = ro2;
			if (roMax < son.current()) {
				roMax = son.current();
			}
			double minErr = Double.POSITIVE_INFINITY;
			double ro;
			do {
				ro = son.next();
				final double alpha = ro / rout;
				double r4;
				do {
					r4 = rfbn.next();
					final double r3Goal = r4 / ((alpha + alpha) * qTarget);
					int n = ESeries.roundToNearestPair(r3Goal, resistorSeries, between);
					do {
						final double r3 = between[--n];
						// required ratio R2 / R1
						final double ratio = (r4 / r3 + 1.0) / (1.0 - alpha) - 1.0;
						final double r34 = r3 * r4 / (r3 + r4);
						// r1Mid is the R1 whose parallel combination with ratio·R1 equals R3 ||
						// R4, because R1·ratio/(1+ratio) = r34 solves to r34/ratio + r34.
						final double r1Mid = r34 / ratio + r34;
						final ESeries.ValueIterator r1n = ESeries.floorIterator(r1Mid * 0.7, resistorSeries);
						final double r1Max = r1Mid + r1Mid;
						double r1;
						do {
							r1 = r1n.next();
							final double r2Max = ratio * r1;
							final ESeries.ValueIterator r2n = ESeries.floorIterator(r2Max * 0.7, resistorSeries);
							double r2;
							do {
								r2 = r2n.next();
								final double a = (ro + r2) * r3;
								final double b = a + r4 * r2;
								final double c = a - r1 * r4;
								// The error adds the relative miss of the loaded gain against gain
								// to the relative miss of the unloaded gain against 2·gain. The
								// candidate with the smallest sum wins.
								final double err = Math.abs(rout * b / (rout * c + (r1 + r2) * r3 * ro) / gain - 1.0)
									+ Math.abs(b / c / (gain + gain) - 1.0);
								if (err < minErr) {
									roValue = ro;
									// r3Target keeps the unrounded ideal R3, while every other
									// Target takes the chosen series value.
									r3Target = r3Goal;
									r3Value = r3;
									r4Target = r4;
									r4Value = r4;
									r1Target = r1;
									r1Value = r1;
									r2Target = r2;
									r2Value = r2;
									minErr = err;
								}
							} while (r2 <= r2Max);
						} while (r1 < r1Max);
					} while (n > 0);
				} while (r4 < r4Max);
				// The R4 iterator is reused for each Ro, so it has to restart at 0.8 × Rfb before
				// the next Ro is tried.
				rfbn.reset();
			} while (ro < roMax);
			// A user-fixed Ro is reported as its own target. An automatic Ro reports the series
			// value the search chose.
			roTarget = (roInput > 0.0) ? roInput : roValue;
		}
	}
	
	@Override
	public final void sweepAll(final double[] resistorSeries,
		final double[] capacitorSeries, final double[] inductorSeries) {
		// Rounds each Target to its nearest series value. The Targets must already have been set
		// by computeAll, setValue, setSweep or simulate.
		r1Value = ESeries.roundToNearest(r1Target, resistorSeries);
		r2Value = ESeries.roundToNearest(r2Target, resistorSeries);
		r3Value = ESeries.roundToNearest(r3Target, resistorSeries);
		r4Value = ESeries.roundToNearest(r4Target, resistorSeries);
		roValue = ESeries.roundToNearest(roTarget, resistorSeries);
	}
	
	@Override
	public final void setValue(String property, double value) throws CalcException {
		// Only positive values are accepted. A property name outside the five resistors changes
		// nothing.
		if (value <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
		switch (property) {
		case "R1":
			r1Target = value;
			r1Value = value;
			break;
		case "R2":
			r2Target = value;
			r2Value = value;
			break;
		case "R3":
			r3Target = value;
			r3Value = value;
			break;
		case "R4":
			r4Target = value;
			r4Value = value;
			break;
		case "Ro":
			roTarget = value;
			roValue = value;
			break;
		}
	}
	
	@Override
	public final void setSweep(String property, double value,
		double[] resistors, double[] capacitors, double[] inductors)
		throws CalcException {
		if (value <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
		// beta is the R4/R3 ratio the gain needs, and alpha is Ro/rout. Both read the current
		// Values, so they must be computed before the Ro case replaces roValue.
		final double alpha = roValue / rout;
		final double beta = (alpha + alpha) * (gain - 0.5);
		double minErr = Double.MAX_VALUE;
		switch (property) {
		case "R1": {
			r1Target = value;
			r1Value = value;
			// r2Max is the ideal R2 for this R1. Series values from 0.7 × r2Max up to r2Max are
			// scored with the same two-term error that computeAll uses.
			final double r2Max = ((beta + 1.0) / (1.0 - alpha) - 1.0) * value;
			final ESeries.ValueIterator r2n = ESeries.floorIterator(r2Max * 0.7, resistors);
			double r2;
			do {
				r2 = r2n.next();
				final double a = (roValue + r2) * r3Value;
				final double c = a - r1Value * r4Value;
				final double err = Math.abs((a + r2 * r4Value) * rout / (c * rout + (r1Value + r2) * r3Value * roValue) / gain - 1.0)
					+ Math.abs((a + r2 * r4Value) / c / (gain + gain) - 1.0);
				if (err < minErr) {
					r2Target = r2;
					r2Value = r2;
					minErr = err;
				}
			} while (r2 <= r2Max);
			break;
		}
		case "R2": {
			r2Target = value;
			r2Value = value;
			// Ideal R1 for the fixed R2. The scan runs from the series value at or below it up to
			// 1.5 × that ideal.
			final double r1Mid = value / ((beta + 1.0) / (1.0 - alpha) - 1.0);
			final ESeries.ValueIterator r1n = ESeries.floorIterator(r1Mid, resistors);
			final double r1Max = r1Mid * 1.5;
			double r1;
			do {
				r1 = r1n.next();
				final double a = (roValue + r2Value) * r3Value;
				final double c = a - r1 * r4Value;
				final double err = Math.abs((a + r2Value * r4Value) * rout / (c * rout + (r1 + r2Value) * r3Value * roValue) / gain - 1.0)
					+ Math.abs((r2Value * r4Value + a) / c / (gain + gain) - 1.0);
				if (err < minErr) {
					r1Target = r1;
					r1Value = r1;
					minErr = err;
				}
			} while (r1 <= r1Max);
			break;
		}
		// For R3 and R4, the other part of the pair follows from beta and is rounded to the
		// series.
		case "R3":
			r3Target = value;
			r3Value = value;
			r4Target = value * beta;
			r4Value = ESeries.roundToNearest(r4Target, resistors);
			break;
		case "R4":
			r4Target = value;
			r4Value = value;
			r3Target = value / beta;
			r3Value = ESeries.roundToNearest(r3Target, resistors);
			break;
		// With Ro fixed, this repeats computeAll's search over R4, R3, R1 and R2. alpha2 is
		// recomputed because alpha was taken from the old roValue.
		case "Ro": {
			if (value >= rout) {
				throw new CalcException(TheApp.formatString(R.string.DrvExRoMustLessThan1, UnitFormatter.formatResistance(rout)));
			}
			roTarget = value;
			roValue = value;
			final double qTarget = gain - 0.5;
			final double[] between = new double[2];
			final ESeries.ValueIterator rfbn = ESeries.ceilingIterator(rfb * 0.8, resistors);
			final double r4Max = rfb * 1.2;
			final double alpha2 = roValue / rout;
			double r4;
			do {
				r4 = rfbn.next();
				final double r3Goal = r4 / ((alpha2 + alpha2) * qTarget);
				int n = ESeries.roundToNearestPair(r3Goal, resistors, between);
				do {
					final double r3 = between[--n];
					// required ratio R2 / R1
					final double ratio = (r4 / r3 + 1.0) / (1.0 - alpha2) - 1.0;
					final double r34 = r3 * r4 / (r3 + r4);
					final double r1Mid = r34 / ratio + r34;
					final ESeries.ValueIterator r1n = ESeries.floorIterator(r1Mid * 0.7, resistors);
					final double r1Max = r1Mid + r1Mid;
					double r1;
					do {
						r1 = r1n.next();
						final double r2Max = ratio * r1;
						final ESeries.ValueIterator r2n = ESeries.floorIterator(r2Max * 0.7, resistors);
						double r2;
						do {
							r2 = r2n.next();
							final double a = (roValue + r2) * r3;
							final double b = a + r4 * r2;
							final double c = a - r1 * r4;
							final double err = Math.abs(rout * b / (rout * c + (r1 + r2) * r3 * roValue) / gain - 1.0)
								+ Math.abs(b / c / (gain + gain) - 1.0);
							if (err < minErr) {
								r3Target = r3Goal;
								r3Value = r3;
								r4Target = r4;
								r4Value = r4;
								r1Target = r1;
								r1Value = r1;
								r2Target = r2;
								r2Value = r2;
								minErr = err;
							}
						} while (r2 <= r2Max);
					} while (r1 < r1Max);
				} while (n > 0);
			} while (r4 < r4Max);
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public final ArrayList listElements(boolean max) {
		final ArrayList elements = new ArrayList(4);
		if (max) {
			final double g = calcMaxGain() * 0.5;
			if (g < 0) return elements;
			elements.add(new StringPair(TheApp.loadString(R.string.SchGain),
				TheApp.formatString(R.string.SchGain2,
					UnitFormatter.formatScientific(g), UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
			elements.add(new StringPair(TheApp.loadString(R.string.DrvRout),
				UnitFormatter.formatResistance(calcRout())));
			elements.add(new StringPair(TheApp.loadString(R.string.DrvRinMin),
				UnitFormatter.formatResistance(calcRinMin())));
		} else {
			final double g = calcGain();
			elements.add(new StringPair(TheApp.loadString(R.string.SchGain),
				TheApp.formatString(R.string.SchGain2,
					UnitFormatter.formatScientific(g), UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
			elements.add(new StringPair(TheApp.loadString(R.string.DrvRout),
				UnitFormatter.formatResistance(calcRout())));
			elements.add(new StringPair(TheApp.loadString(R.string.DrvRinMin),
				UnitFormatter.formatResistance(calcRinMin())));
			elements.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
				UnitFormatter.formatHertz(calcGainBandwidth())));
		}
		return elements;
	}
	
	@Override
	public final ArrayList listProperties(boolean verbose) {
		final ArrayList components = new ArrayList();
		components.add(new Component(this, "R1", 1, r1Target, r1Value));
		components.add(new Component(this, "R2", 1, r2Target, r2Value));
		components.add(new Component(this, "R3", 1, r3Target, r3Value));
		components.add(new Component(this, "R4", 1, r4Target, r4Value));
		components.add(new Component(this, "Ro", 1, roTarget, roValue));
		final Component ic = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
		// The GBW detail appears only when verbose is false. verbose also selects which gain the
		// "G" label shows.
		if (!verbose) {
			ic.addDetail(TheApp.loadString(R.string.ICMinGBW),
				UnitFormatter.formatHertz(calcGainBandwidth()));
		}
		components.add(ic);
		components.add(new Component(this, "G", -49, gainDescription(verbose)));
		components.add(new Component(this, "Rout", -49,
			TheApp.formatString(R.string.DrvSchRout1, UnitFormatter.formatResistance(calcRout()))));
		// The parallel resistances use the stored Values, so they reflect rounded parts after
		// sweepAll or a series search.
		components.add(new Component(this, "R1R2", -49, "R1 || R2 = " + UnitFormatter.formatResistance(parallelR12())));
		components.add(new Component(this, "R3R4", -49, "R3 || R4 = " + UnitFormatter.formatResistance(parallelR34())));
		return components;
	}
	
	@Override
	public final Component findProperty(String id, boolean verbose) {
		switch (id) {
		case "R1": return new Component(this, id, 1, r1Target, r1Value);
		case "R2": return new Component(this, id, 1, r2Target, r2Value);
		case "R3": return new Component(this, id, 1, r3Target, r3Value);
		case "R4": return new Component(this, id, 1, r4Target, r4Value);
		case "Ro": return new Component(this, id, 1, roTarget, roValue);
		case "U1":
			final Component ic = new Component(this, id, 47, TheApp.loadString(R.string.LblOA));
			if (!verbose) {
				ic.addDetail(TheApp.loadString(R.string.ICMinGBW),
					UnitFormatter.formatHertz(calcGainBandwidth()));
			}
			return ic;
		default: return null;
		}
	}
	
	@Override
	public final float[][] getPoints() {
		return new float[][] { { 1f, 1f }, { 1f, 1f }, { 1f }, { 1f } };
	}
	
	@Override
	public final ArrayList listChildren(boolean all) {
		return buildSchematic();
	}
	
	@Override
	public final Simulation.Sweep getCircuit() {
		final ArrayList elements = new ArrayList();
		// sweep
		elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
		// r1r2
		elements.add(Resistor2.create(r1Value).setNode(0, 2).setNode(1, 3));
		elements.add(Resistor2.create(r2Value).setNode(0, 3).setNode(1, 6));
		// r3r4
		elements.add(Resistor2.create(r3Value).setNode(0, 1).setNode(1, 4));
		elements.add(Resistor2.create(r4Value).setNode(0, 4).setNode(1, 5));
		// ro
		elements.add(Resistor2.create(roValue).setNode(0, 5).setNode(1, 6));
		// rs
		elements.add(Resistor.ofResistance(rout).setNode(0, 1).setNode(1, 7));
		// switch
		elements.add(new Switch(1, 2).setNode(0, 7).setNode(1, 1).setNode(2, 6));
		// opamp
		elements.add(new OpAmp(calcGainBandwidth()).setNode(2, 5).setNode(1, 3).setNode(0, 4));
		// ground
		elements.add(new Ground().setNode(0, 1));
		// voltmeter
		elements.add(new Voltmeter().setNode(0, 1).setNode(1, 6));
		return Simulation.Sweep.createFrequencySweep(elements, freq);
	}
	
	@Override
	public final Choice[] getOutputs() {
		// Tuning is offered only when Ro is automatic, so a fixed Ro gets no output choices. The
		// four column headers match the rows that runSweep emits: Ro, R4, gain and Rout.
		if (roInput > 0.0) return null;
		return new Choice[] {
			new Choice(R.string.TuneLblGainOutImp,
				TheApp.loadString(R.string.TuneLblGainOutImp),
				TheApp.formatString(R.string.TuneTgtGainRout3,
					UnitFormatter.formatScientific(gain),
					UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)),
					UnitFormatter.formatResistance(rout)
				),
				"Ro", UnitFormatter.formatResistance(roValue),
				OhmUnit.values(),
				new String[] {
					"Ro", "R4",
					TheApp.loadString(R.string.TuneHdrGain),
					TheApp.loadString(R.string.TuneHdrRo)
				}
			)
		};
	}
	
	@Override
	public final void simulate(int msgId, String params[],
		double[] resistors, double[] capacitors, double[] inductors)
		throws CalcException {
		// params[0] is Ro and params[1] is R4. R3 comes from the gain relation, and R1 is set
		// equal to the rounded R3. R2 follows from the R2/R1 ratio and is rounded, while Ro and R4
		// are used exactly as parsed. A parse failure becomes a CalcException, and any other msgId
		// does nothing.
		if (msgId == R.string.TuneLblGainOutImp) {
			try {
				roValue = roTarget = UnitFormatter.parseValue(params[0]);
				final double r4 = UnitFormatter.parseValue(params[1]);
				r4Target = r4;
				r4Value = r4;
				final double alpha = roValue / rout;
				final double r3 = r4 / ((alpha + alpha) * (gain - 0.5));
				r3Target = r3;
				r1Target = r3;
				r3Value = ESeries.roundToNearest(r3, resistors);
				r1Value = r3Value;
				r2Target = ((r4Value / r3Value + 1.0) / (1.0 - alpha) - 1.0) * r3Value;
				r2Value = ESeries.roundToNearest(r2Target, resistors);
			} catch (final NumberFormatException nfe) {
				throw new CalcException(nfe.getMessage());
			}
		}
	}
	
	@Override
	public final void runSweep(int msgId, double targetValue, double[] resistors, double[] capacitors, double[] inductors, Solver.Listener listener) {
		if (msgId == R.string.TuneLblGainOutImp) {
			// Emits one row per candidate. Ro runs from the series value at or above targetValue
			// up to the smaller of 2 × targetValue and 0.9 × rout, and the loop stops as soon as
			// the listener stops running. Rows use calcGain and calcRout with R1 set equal to R3,
			// and no stored field changes.
			final double qTarget = gain - 0.5;
			final double[] between = new double[2];
			final ESeries.ValueIterator rfbn = ESeries.ceilingIterator(rfb * 0.8, resistors);
			final double r4Max = rfb * 1.2;
			final double ro2 = Math.min(targetValue + targetValue, rout * 0.9);
			final ESeries.ValueIterator son = ESeries.ceilingIterator(targetValue, resistors);
			for (;;) {
				final double ro = son.next();
				// The negated comparison also ends the loop if ro is NaN.
				if (!(ro <= ro2) || !listener.isRunning()) return;
				final double alpha = ro / rout;
				double r4;
				do {
					r4 = rfbn.next();
					int n = ESeries.roundToNearestPair(r4 / ((alpha + alpha) * qTarget), resistors, between);
					do {
						// R1 is taken equal to R3
						final double r3 = between[--n];
						// k is R4/R3 + 1, the same a term that calcRout computes, and r12 is R1 +
						// R2 with R1 = R3.
						final double k = r4 / r3 + 1.0;
						final double r2 = ESeries.roundToNearest((k / (1.0 - alpha) - 1.0) * r3, resistors);
						final double a = (ro + r2) * r3;
						final double r12 = r3 + r2;
						listener.onMessage(new String[] {
							UnitFormatter.formatResistance(ro),
							UnitFormatter.formatResistance(r4),
							UnitFormatter.formatScientific((a + r4 * r2) * rout / ((a - r3 * r4) * rout + r12 * r3 * ro)),
							UnitFormatter.formatResistance(ro / (1.0 - k / (r2 / r3 + 1.0) + ro / r12))
						});
					} while (n > 0);
				} while (r4 < r4Max);
				// The R4 iterator restarts at 0.8 × Rfb before the next Ro.
				rfbn.reset();
			}
		}
	}
}
