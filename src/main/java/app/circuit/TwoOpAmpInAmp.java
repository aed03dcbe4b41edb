/*
 * Designs a two-op-amp instrumentation amplifier. It picks five resistor values for a target gain,
 * snapping them to a preferred-value series when one is given. Two pairing strategies are
 * supported, and an optional R2 can pull the gain back toward the target when rounding misses it.
 * The rN/rNMin fields are shared state: computeAll, setValue, setSweep, sweepAll and simulate
 * write them, while the property lists, netlist and gain formulas read them. loadProperties must
 * run before the design methods, because it sets gain, freq and the strategy that every branch
 * tests.
 */
package app.circuit;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Voltmeter;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class TwoOpAmpInAmp extends CircuitElement
	implements Mapping, Solver, Simulation {

	/**
	 * Ideal, unrounded resistances in ohms; -1 means not yet computed. For R2 any negative value
	 * means the circuit has no R2, which every gain formula detects with r2 < 0.
	 */
	private double r1Min = -1, r2Min = -1, r3Min = -1, r4Min = -1, r5Min = -1;
	/**
	 * Resistances actually in use, usually the series-rounded counterparts of the Min fields;
	 * computeGain, getCircuit and the reported Vo read these.
	 */
	private double r1 = -1, r2 = -1, r3 = -1, r4 = -1, r5 = -1;
	/**
	 * Target voltage gain from loadProperties; the constructor's Gain range of 1.1 to 1e6 keeps
	 * gain - 1 positive where the standard formulas divide by it.
	 */
	public double gain = 0;
	private double freq = 100e3;
	private double inputVoltage = 1;
	/**
	 * True pairs R1 with R4 and R3 with R5; false pairs R1 with R3 and R4 with R5.
	 */
	private boolean auxiliary = false;

	/**
	 * The Gain and GainDb defaults describe the same gain, since 20·log10(1.5) ≈ 3.52 dB;
	 * mapValues keeps the two fields in step when one is edited.
	 */
	TwoOpAmpInAmp(final int id) {
		super(AmplifierType.TwoOpAmpInstrAmpl, id);
		final var p = getPropertySet();
		p.put("Gain", new Message(3, R.string.AmpInGain,
			"1.5", 1.1, 1e6));
		p.put("GainDb", new Message(3, R.string.AmpInGainDb,
			"3.522", 0.0, 120.0));
		p.put("Freq", new Message(3, R.string.AmpInFreq,
			"100k", 1.0, 1e12));
		p.put("Strategy", new Message(5, R.string.AmpInStrategy,
			Strategy.Standard, Strategy.values()));
	}

	/**
	 * With the standard pairing, R1=R3=R and R4=R5=S, the first branch reduces to 1 + R/S, so
	 * 10k/1k gives 11. With the auxiliary pairing, R1=R4=a and R3=R5=b, it reduces to (b/a+1)²/2,
	 * so a=1k, b=3k gives 8. The second branch adds the extra gain from R2.
	 */
	private double computeGain() {
		if (r2 < 0)
			return (r3 * r5 + (r3 * 2 + r4) * r1) / (r1 * 2 * r4);
		else
			return (r2 * r3 * r5 + (r3 * 2 * (r5 + r2 + r4) + r2 * r4) * r1) /
				(r1 * 2 * r2 * r4);
	}

	/**
	 * Static schematic in drawing coordinates, independent of the values; its part labels are the
	 * ids findProperty and listProperties answer to.
	 */
	static ArrayList createParts() {
		final var p = new ArrayList();
		p.add(new CompositeShape(200, 175, Shape.opAmpFlipped,
			"U1", -40, -10, 40, -10));
		p.add(new CompositeShape(200, -75, Shape.opAmp,
			"U2", -40, -100, 40, -100));
		p.add(new CompositeShape(75, -50, Shape.resistorHorizontal,
			"R1", 0, 20, 0, -35));
		p.add(new CompositeShape(150, 25, Shape.resistorVertical,
			"R2", 20, -20, 20, -40));
		p.add(new CompositeShape(275, 50, Shape.resistorHorizontal,
			"R3", 0, 40, 0, 20));
		p.add(new CompositeShape(275, 0, Shape.resistorHorizontal,
			"R4", 55, 25, 55, 5));
		p.add(new CompositeShape(275, -50, Shape.resistorHorizontal,
			"R5", 0, -35, 0, -55));
		p.add(new CompositeShape(50, -50, Shape.groundHorizontal));
		p.add(new Line(new float[]{0, 150}, new float[]{150, 150}));
		p.add(new Line(new float[]{0, 150}, new float[]{-150, -150}));
		p.add(new Line(new float[]{150, 150, 250, 250}, new float[]{100, 50, 50, 0}));
		p.add(new Line(new float[]{150, 150, 250}, new float[]{-100, -50, -50}));
		p.add(new Line(new float[]{350, 350, 400}, new float[]{50, 150, 150}));
		p.add(new Line(new float[]{350, 350}, new float[]{0, -125}));
		p.add(new Junction(150, 50));
		p.add(new Junction(150, -50));
		p.add(new Junction(250, 50));
		p.add(new Junction(350, 125));
		p.add(new Junction(350, -50));
		p.add(new TextLabel(10, -100, TheApp.loadString(R.string.SchVref)));
		p.add(new TextLabel("G", 50, -225));
		p.add(new TextLabel("Vi", 0, 0, 8));
		p.add(new TextLabel("Vo", 400, 160, 1));
		return p;
	}

	/**
	 * Depends only on gain and freq, not on resistors; it feeds both op-amp stamps and the
	 * minimum-GBW detail.
	 */
	private double computeGbw() {
		return CircuitElement.multiplyAll(gain, freq, 100);
	}

	/**
	 * Formats the gain of the current rounded resistors, not the target, as a ratio and in dB.
	 */
	private String formatGain() {
		final double g = computeGain();
		return TheApp.formatString(R.string.AmpSchGain2,
			UnitFormatter.formatScientific(g),
			UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)));
	}

	/**
	 * Handles only the gain tuning output; v[0] and v[1] follow the column order set in
	 * getOutputs, and R2 is left untouched.
	 */
	@Override
	public final void simulate(int label, String[] v, double[] iRe, double[] iIm,
		double[] freqs) throws CalcException {
		if (label == R.string.TuneLblGain)
			try {
				final double v1 = UnitFormatter.parseValue(v[0]);
				final double v2 = UnitFormatter.parseValue(v[1]);
				// Auxiliary: v[0] goes to R1/R4 and v[1] to R3/R5. Standard: v[0] goes to R4/R5
				// and v[1] to R1/R3. Ideal and actual values are set together.
				if (auxiliary) {
					r3Min = r5Min = r3 = r5 = v2;
					r1Min = r4Min = r1 = r4 = v1;
				} else {
					r1Min = r3Min = r1 = r3 = v2;
					r4Min = r5Min = r4 = r5 = v1;
				}
			} catch (final NumberFormatException e) {
				// Parse failures are reported to callers as CalcException.
				throw new CalcException(e.getMessage());
			}
	}

	/**
	 * Builds the simulation netlist from the current resistor values; node 1 is ground, and the
	 * voltmeter reads node 7, which R3 shares with the second op-amp stamp.
	 */
	@Override
	public final Sweep getCircuit() {
		final var list = new ArrayList();
		final double gbw = computeGbw();
		list.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
		list.add(Resistor2.create(r1).setNode(0, 1).setNode(1, 5));
		list.add(Resistor2.create(r2).setNode(0, 4).setNode(1, 5));
		list.add(Resistor2.create(r3).setNode(0, 4).setNode(1, 7));
		list.add(Resistor2.create(r4).setNode(0, 4).setNode(1, 6));
		list.add(Resistor2.create(r5).setNode(0, 5).setNode(1, 6));
		list.add(new OpAmp(gbw).setNode(2, 6).setNode(1, 3).setNode(0, 5));
		list.add(new OpAmp(gbw).setNode(2, 7).setNode(1, 2).setNode(0, 4));
		list.add(new Ground().setNode(0, 1));
		list.add(new Voltmeter().setNode(0, 1).setNode(1, 7));
		// The sweep is centred on freq.
		return Sweep.createFrequencySweep(list, freq);
	}

	/**
	 * Unknown ids return null; Vo is scaled by the gain of the current resistors, so it tracks
	 * rounding.
	 */
	@Override
	public final Component findProperty(final String id, final boolean details) {
		switch(id) {
			case "R1": return new Component(this, "R1", 1, r1Min, r1);
			case "R2": return new Component(this, "R2", 1, r2Min, r2);
			case "R3": return new Component(this, "R3", 1, r3Min, r3);
			case "R4": return new Component(this, "R4", 1, r4Min, r4);
			case "R5": return new Component(this, "R5", 1, r5Min, r5);
			case "U1":
			case "U2":
				final Component res = new Component(this, id, 47,
 					TheApp.loadString(R.string.LblOA));
				// The minimum-GBW detail is added only when details is false, as in
				// listProperties.
				if (!details) res.addDetail(TheApp.loadString(R.string.ICMinGBW), 
					UnitFormatter.formatHertz(computeGbw()));
				return res;
			case "Vi": return new Component(this, id, -11,
				inputVoltage, inputVoltage);
			case "Vo": return new Component(this, id, -11,
				inputVoltage * computeGain(), inputVoltage * computeGain());
			default: return null;
		}
	}

	/**
	 * Order is R1–R5, U1, U2, G, Vi, Vo.
	 */
	@Override
	public final ArrayList listProperties(final boolean details) {
		final var res = new ArrayList();
		res.add(new Component(this, "R1", 1, r1Min, r1));
		res.add(new Component(this, "R2", 1, r2Min, r2));
		res.add(new Component(this, "R3", 1, r3Min, r3));
		res.add(new Component(this, "R4", 1, r4Min, r4));
		res.add(new Component(this, "R5", 1, r5Min, r5));
		final Component opamp1 = new Component(this, "U1", 47,
			TheApp.loadString(R.string.LblOA));
		if (!details) opamp1.addDetail(TheApp.loadString(R.string.ICMinGBW), 
			UnitFormatter.formatHertz(computeGbw()));
		res.add(opamp1);
		final Component opamp2 = new Component(this, "U2", 47, 
			TheApp.loadString(R.string.LblOA));
		if (!details) opamp2.addDetail(TheApp.loadString(R.string.ICMinGBW), 
			UnitFormatter.formatHertz(computeGbw()));
		res.add(opamp2);
		res.add(new Component(this, "G", -49, formatGain()));
		res.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(inputVoltage)));
		res.add(new Component(this, "Vo", -49, 
			UnitFormatter.formatVolt(computeGain() * inputVoltage)));
		return res;
	}

	@Override 
	public final float[][] getPoints() {
		return new float[][] {{1,1},{1},{1}};
	}

	@Override
	public final ArrayList listElements(final boolean p) {
		final var res = new ArrayList();
		final double g = computeGain();
		res.add(new StringPair(
			TheApp.loadString(R.string.SchGain),
			TheApp.formatString(R.string.SchGain2, 
				UnitFormatter.formatScientific(g), 
				UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
		// GBW appears only when p is false.
		if (!p) res.add(new StringPair(
			TheApp.loadString(R.string.AmpGBW),
			UnitFormatter.formatHertz(computeGbw())));
		return res;
	}

	@Override
	public final ArrayList listChildren(final boolean details) {
		// Returns a fresh list on every call.
		return createParts();
	}

	/**
	 * Only E3 is used. With null, exact values are computed; otherwise the closest series
	 * combination is searched for.
	 */
	@Override
	public final void computeAll(final double[] E3, final double[] E6, 
		final double[] E12) {
		// Each design starts without R2; a branch re-adds it only when it lowers the error.
		r2Min = r2 = -1;
		// Exact values use a 1k base, e.g. standard with gain 11 gives R1=R3=10k and R4=R5=1k;
		// auxiliary with gain 8 gives R1=R4=1k and R3=R5=3k.
		if (E3 == null) {
			if (auxiliary) {
				r1Min = r1 = r4Min = r4 = 1e3;
				r5Min = r5 = r3Min = r3 = 1e3 * (Math.sqrt(2 * gain) - 1);
			} else {
				r5Min = r5 = r4Min = r4 = 1e3;
				r1Min = r1 = r3Min = r3 = (gain - 1) * 1e3;
			}
		} else if (auxiliary) {
			// strategy auxiliary: R1=R4, R3=R5
			double minError = Double.MAX_VALUE;
			// Walks base values for R1=R4 from 1k upward until the iterator runs out.
			final var si1 = ESeries.ceilingIterator(1e3, E3);
			final double[] t = new double[2];
			do {
				final double r1 = si1.current();
				double r35 = (Math.sqrt(2 * gain) - 1) * r1;
				// The returned count says how many neighbouring series values were written into t;
				// each one is tried below, from the last index down to 0.
				int ix = ESeries.roundToNearestPair(r35, E3, t);
				do {
					final double r3 = t[--ix];
					final double twoR1 = r1 * 2;
					// gain with the rounded resistors and without R2
					double g = r3 / r1 * (r3 / twoR1 + 1) + .5;
					double r2, r2r, r3r;
					// A rounded-down R3 lowers the gain, and adding R2 raises it. Rounding up
					// cannot be helped this way, so R2 is dropped.
					if (r3 < r35) {
						// by substituting R2 into gain eq. - calculate R2
						final double t1 = twoR1 * r3;
						r2 = (r3 + r1) * t1 / ((2 * gain - 1) * r1 * r1 - t1 - r3 * r3);
						r2r = ESeries.roundToNearest(r2, E3);
						final double v1 = 2 * gain * r2r;
						final double v2 = r2r + twoR1;
						// Ideal R3=R5 for the rounded R2, the same formula as evaluate uses, then
						// rounded in turn.
						final double r3new = (Math.sqrt(v1 * v2 + r1 * r1) - r2r - r1) * r1 / v2;
						r3r = ESeries.roundToNearest(r3new, E3);
						final double gNew = r3r / r1 * (r3r / twoR1 + (r3r + r2r + r1) / r2r) + .5;
						// R2 is kept only if it strictly reduces the relative error.
						if (Math.abs(g / gain - 1) > Math.abs(gNew / gain - 1)) {
							r35 = r3new;
							g = gNew;
						} else {
							r3r = r3;
							r2 = r2r = -1;
						}
					} else {
						r3r = r3;
						r2 = r2r = -1;
					}
					final double error = Math.abs(g / gain - 1);
					// Strict comparison keeps the first combination found among equal errors; the
					// Min fields keep the ideal values for later rounding.
					if (error < minError) {
						this.r1Min = this.r4Min = this.r4 = this.r1 = r1;
						this.r3Min = this.r5Min = r35;
						this.r3 = this.r5 = r3r;
						this.r2Min = r2;
						this.r2 = r2r;
						minError = error;
					}
				} while (ix > 0);
			} while (si1.hasNext());
		} else {
			// strategy standard: R1=R3, R4=R5
			double minError = Double.MAX_VALUE;
			final double[] t = new double[2];
			final var si1 = ESeries.ceilingIterator(1e3, E3);
			do {
				// Base value for R4=R5.
				final double r45 = si1.current();
				double r13 = (gain - 1) * r45;
				int ix = ESeries.roundToNearestPair(r13, E3, t);
				do {
					double r13r = t[--ix];
					// gain with the rounded resistors and without R2
					double g = r13r / r45 + 1;
					double r2, r2r;
					// Rounding R1/R3 down lowers 1 + R13/R45; R2 adds 2·R13/R2 to bring it back
					// up. For example, ideal 10k rounded to 8k with R45=1k gives ratio 1.25 and R2
					// = 1.25·2·1k/0.25 = 10k.
					if (r13r < r13) {
						// calculate R2 that compensates the rounding down of R1 and R3
						final double ratio = r13 / r13r;
						r2 = ratio * 2 * r45 / (ratio - 1);
						r2r = ESeries.roundToNearest(r2, E3);
						// Ideal R1=R3 for the rounded R2, from solving R/S + 2R/R2 = gain − 1.
						final double r13new = (gain - 1) * r45 * r2r / (r45 * 2 + r2r);
						final double r13rNew = ESeries.roundToNearest(r13new, E3);
						// Gain of the fully rounded set including R2, compared against the gain
						// without R2.
						final double gNew = r13rNew / r45 + 1 + r13rNew * 2 / r2r;
						if (Math.abs(g / gain - 1) > Math.abs(gNew / gain - 1)) {
							r13r = r13rNew;
							g = gNew;
							r13 = r13new;
						} else // error is growing - do not use R2
							r2 = r2r = -1;
					} else
						r2 = r2r = -1;
					// compare actual and minimum errors
					final double error = Math.abs(g / gain - 1);
					if (error < minError) {
						// The ideal value recorded is r13 as it stands after any R2 adjustment.
						this.r3Min = this.r1Min = r13;
						this.r3 = this.r1 = r13r;
						this.r4Min = this.r5Min = this.r4 = this.r5 = r45;
						this.r2Min = r2;
						this.r2 = r2r;
						minError = error;
					}
				} while (ix > 0);
			} while (si1.hasNext());
		}
	}

	/**
	 * Stores a user-entered value directly, without rounding or rebalancing other resistors.
	 */
	@Override
	public final void setValue(final String param, final double value) 
		throws CalcException {
		switch (param) {
			case "R2": 
				// Zero leaves R2 unchanged; a negative value is stored and then means no R2.
				if (value != 0) r2Min = r2 = value; return;
			case "Vi": inputVoltage = value; return;
			// Changing Vo adjusts the input voltage instead, using the gain of the current
			// resistors.
			case "Vo": inputVoltage = value / computeGain(); return;
			default:
				// Every other parameter must be positive; a positive value for a name not listed
				// below changes nothing.
				if (value <= 0) throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, param));
				switch (param) {
					case "R1": r1Min = r1 = value; return;
					case "R3": r3Min = r3 = value; return;
					case "R4": r4Min = r4 = value; return;
					case "R5": r5Min = r5 = value; return;
				}
		}
	}

	/**
	 * Fixes one parameter and derives the rest from it, rounding into E3Set.
	 */
	@Override
	public final void setSweep(final String param, final double value, 
		final double[] E3Set, final double[] E6Set, final double[] E12Set) 
		throws CalcException {
		switch (param) {
			case "R2": {
				if (value != 0) r2Min = r2 = value;
				// R2 is given: choose the remaining resistors starting from 1k
				final Quad best = (Quad) CircuitElement.closestValues(this, 1e3, E3Set).get(0);
				if (auxiliary) {
					r1Min = r4Min = r1 = r4 = best.yMin;
					r5Min = r3Min = best.xMin;
					r5 = r3 = best.xMax;
				} else {
					r4Min = r5Min = r4 = r5 = best.yMin;
					r3Min = r1Min = best.xMin;
					r3 = r1 = best.xMax;
				}
				return;
			}
			// Vi and Vo behave as in setValue.
			case "Vi": inputVoltage = value; return;
			case "Vo": inputVoltage = value / computeGain(); return;
			default:
				if (value <= 0) throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, param));
				if (auxiliary) {
					switch (param) {
						case "R1":
						case "R4": {
							r1Min = r1 = r4Min = r4 = value;
							// Ideal R3=R5 for R1=R4=value from (b/a+1)²/2 = gain; with gain 8 and
							// value 1k it is 3k.
							final double r35 = (Math.sqrt(2 * gain) - 1) * value;
							final double r35r = ESeries.roundToNearest(r35, E3Set);
							r5Min = r3Min = r35;
							r5 = r3 = r35r;
							// R2 can only raise the gain, so it is tried only when rounding
							// lowered R3/R5.
							if (r35r < r35) {
								// by substituting R2 into gain eq. - calculate R2
								final double twoR = value * 2;
								final double t = twoR * r35r;
								final double r2new = 
									(r35r + value) * t / ((2 * gain - 1) * value * value - t - r35r * r35r);
								final double r2rNew = ESeries.roundToNearest(r2new, E3Set);
								final double v1 = 2 * gain * r2rNew;
								final double v2 = r2rNew + twoR;
								final double r3new = (Math.sqrt(v1 * v2 + value * value) - r2rNew - value) * value / v2;
								final double r3rNew = ESeries.roundToNearest(r3new, E3Set);
								// Left side: error with rounded R3/R5 and no R2. Right side: error
								// after re-rounding with R2. The new values are kept only when the
								// right side is smaller.
								if (Math.abs((r35r / value * (r35r / twoR + 1) + .5) / gain - 1) >
									Math.abs((r3rNew / value * (r3rNew / twoR + (r3rNew + r2rNew + value) / r2rNew) + .5) / gain - 1)) {
									r5Min = r3Min = r3new;
									r5 = r3 = r3rNew;
									r2Min = r2new;
									r2 = r2rNew;
								}
							}
							return;
						}
						case "R3":
						case "R5": {
							r3Min = r3 = r5Min = r5 = value;
							// Inverse of the R1/R4 case: R14 = (√(2·gain)+1)·R35/(2·gain−1). With
							// gain 8 and R35 = 3k this gives 5·3k/15 = 1k.
							final double r14 = (Math.sqrt(2 * gain) + 1) * value / (2 * gain - 1);
							final double r14r = ESeries.roundToNearest(r14, E3Set);
							r1Min = r4Min = r14;
							r1 = r4 = r14r;
							// Rounding R1/R4 up lowers R35/R14 and so the gain; R2 is then sized
							// for the rounded R1/R4 without re-solving them.
							if (r14r > r14) {
								// by substituting R2 into gain eq. - calculate R2
								final double ratio = value / r14r;
								final double twoR = r14r * 2;
								final double half = value / twoR;
								final double t = twoR * value;
								final double r2new = 
									(value + r14r) * t / ((2 * gain - 1) * r14r * r14r - t - value * value);
								final double r2rNew = ESeries.roundToNearest(r2new, E3Set);
								if (Math.abs(((half + 1) * ratio + .5) / gain - 1) >
									Math.abs((ratio * (half + (value + r2rNew + r14r) / r2rNew) + .5) / gain - 1)) {
									r4Min = r1Min = r14;
									r1 = r14r;
									r4 = r14r;
									r2Min = r2new;
									r2 = r2rNew;
								}
							}
							return;
						}
					}
				}
				switch (param) {
					case "R1":
					case "R3": {
						r1Min = r1 = r3Min = r3 = value;
						// Ideal R4=R5 = R13/(gain−1); with gain 11 and R13 = 10k this is 1k.
						final double r45 = value / (gain - 1);
						final double r45r = ESeries.roundToNearest(r45, E3Set);
						r5Min = r4Min = r45;
						r5 = r4 = r45r;
						// A larger R4/R5 lowers 1 + R13/R45, which R2 can compensate.
						if (r45r > r45) {
							// calculate R2 that compensates the rounding up of R4 and R5
							final double ratio = r45r / r45;
							final double r2new = ratio * 2 * value / (ratio - 1);
							final double r2rNew = ESeries.roundToNearest(r2new, E3Set);
							final double twoR = value * 2;
							// Ideal R4=R5 for the rounded R2. This needs (gain-1)*r2rNew > 2*value,
							// otherwise it becomes negative or infinite; in that case the error
							// comparison decides whether R2 is kept.
							final double r45new = value * r2rNew / ((gain - 1) * r2rNew - twoR);
							final double r45rNew = ESeries.roundToNearest(r45new, E3Set);
							if (Math.abs((value / r45r + 1) / gain - 1) >
								Math.abs((value / r45rNew + 1 + twoR / r2rNew) / gain - 1)) {
								r5Min = r4Min = r45new;
								r5 = r4 = r45rNew;
								r2Min = r2new;
								r2 = r2rNew;
							}
						}
						return;
					}
					case "R4":
					case "R5": {
						r4Min = r4 = r5Min = r5 = value;
						// Ideal R1=R3 = (gain−1)·R45; rounding down lowers the gain, which R2 can
						// compensate.
						final double r13 = (gain - 1) * value;
						final double r13r = ESeries.roundToNearest(r13, E3Set);
						r3Min = r1Min = r13;
						r3 = r1 = r13r;
						if (r13r < r13) {
							// calculate R2 that compensates the rounding down of R1 and R3
							final double ratio = r13 / r13r;
							final double r2new = ratio * 2 * value / (ratio - 1);
							final double r2rNew = ESeries.roundToNearest(r2new, E3Set);
							// Ideal R1=R3 for the rounded R2, as in computeAll's standard branch.
							final double r13new = (gain - 1) * value * r2rNew / (value * 2 + r2rNew);
							final double r13rNew = ESeries.roundToNearest(r13new, E3Set);
							if (Math.abs((r13r / value + 1) / gain - 1) >
								Math.abs((r13rNew / value + 1 + 2 * r13rNew / r2rNew) / gain - 1)) {
								r3Min = r1Min = r13new;
								r3 = r1 = r13rNew;
								r2Min = r2new;
								r2 = r2rNew;
							}
						}
						return;
					}
				}
		}
	}

	/**
	 * Re-rounds every ideal value into E3Set, replacing any manual rounded choices.
	 */
	@Override 
	public final void sweepAll(final double[] E3Set, final double[] E6Set, 
		final double[] E12Set) {
		r1 = ESeries.roundToNearest(r1Min, E3Set);
		r2 = ESeries.roundToNearest(r2Min, E3Set);
		r3 = ESeries.roundToNearest(r3Min, E3Set);
		r4 = ESeries.roundToNearest(r4Min, E3Set);
		r5 = ESeries.roundToNearest(r5Min, E3Set);
	}

	/**
	 * Solver curve: gives the ideal value of the dependent pair for a base pair x, using the
	 * current r2 when present.
	 */
	@Override
	public final double evaluate(final double x) {
		if (auxiliary) {
			// ideal R3 (=R5) for R1 = R4 = x
			if (r2 < 0)
				return x * (Math.sqrt(2 * gain) - 1);
			else {
				final double t = r2 + x + x;
				return x * (Math.sqrt(2 * gain * r2 * t + x * x) - r2 - x) / t;
			}
		} else {
			// ideal R1 (=R3) for R4 = R5 = x
			final double dc = (gain - 1) * x;
			if (r2 < 0)
				return dc;
			else
				return dc * r2 / (r2 + x + x);
		}
	}

	@Override
	public final void loadProperties(final ParamMap data) throws CalcException {
		gain = data.getDouble("Gain");
		freq = data.getDoubleOr("Freq", 100e3);
		auxiliary = data.getRaw("Strategy") == Strategy.Auxiliary;
	}

	/**
	 * Signed relative gain error for dependent value X and base value Y. In auxiliary mode X is
	 * R3=R5 and Y is R1=R4; in standard mode X is R1=R3 and Y is R4=R5. For example, standard
	 * X=10k, Y=1k, gain 11 gives 0.
	 */
	@Override 
	public final double combine(final double X, final double Y) {
		double res;
		if (auxiliary) {
			if (r2 < 0)
				res = (X * X + (Y + X + X) * Y) / ((Y + Y) * Y);
			else
				res = (r2 * X * X + ((X + X) * (X + r2 + Y) + r2 * Y) * Y) / ((Y + Y) * r2 * Y);
		} else {
			res = X / Y + 1;
			if (!(r2 < 0)) res += (X + X) / r2;
		}
		return (res - gain) / gain;
	}

	/**
	 * Keeps Gain and GainDb in sync: a non-positive or unparsable gain blanks the dB field, an
	 * unparsable dB blanks the gain, and other keys return null.
	 */
	@Override 
	public final Map mapValues(final Object key, final Object value) {
		if (key.equals("Gain")) {
			final var res = new HashMap();
			try {
				final double v = UnitFormatter.parseValue(value.toString());
				if (v > 0)
					res.put("GainDb", 
						UnitFormatter.formatScientific(UnitFormatter.voltageToDb(v)));
				else 
					res.put("GainDb", "");
			} catch (final NumberFormatException ex) {
				res.put("GainDb", "");
			}
			return res;
		} else if (key.equals("GainDb")) {
			final var res = new HashMap();
			try {
				final double v = UnitFormatter.dbVoltageRatio(
					UnitFormatter.parseValue(value.toString())); 
				res.put("Gain", UnitFormatter.formatScientific(v));
			} catch (final NumberFormatException ex) {
				res.put("Gain", "");
			}
			return res;
		} else
			return null;
	}

	/**
	 * A single gain-tuning output; its columns match the v[0], v[1] order that simulate expects,
	 * with the base resistor first.
	 */
	@Override
	public final Choice[] getOutputs() {
		if (auxiliary)
			return new Choice[] {
				new Choice(
					R.string.TuneLblGain,
					TheApp.loadString(R.string.TuneLblGain), 
					TheApp.formatString(R.string.TuneTgtGain2, 
						UnitFormatter.formatScientific(gain), 
						UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
					"R1", UnitFormatter.formatResistance(r1), OhmUnit.values(),
					new String[] { "R1", "R5", TheApp.loadString(R.string.TuneHdrDev)}
				)
			};
		else
			return new Choice[] {
				new Choice(
					R.string.TuneLblGain,
					TheApp.loadString(R.string.TuneLblGain), 
					TheApp.formatString(R.string.TuneTgtGain2, 
						UnitFormatter.formatScientific(gain), 
						UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
					"R5", UnitFormatter.formatResistance(r5), OhmUnit.values(),
					new String[] { "R5", "R1", TheApp.loadString(R.string.TuneHdrDev)}
				)
			};
			
	}

	/**
	 * Only the gain output is swept, over base values from targetMin to ten times targetMin in E3.
	 */
	@Override
	public final void runSweep(final int selOut, final double targetMin, 
		final double[] E3, final double[] E6, final double[] E12,
		final Solver.Listener callback) {
		if (selOut == R.string.TuneLblGain)
			reportEvaluated(callback, this, targetMin, targetMin * 10, 
				UnitFormatter::formatResistance, E3);
	}

	/**
	 * Labels load from resources when the enum initialises; toString shows them in the Strategy
	 * choice, and loadProperties compares the raw choice to Auxiliary by identity.
	 */
	private enum Strategy {
		Standard(R.string.AmpInStrategyStd),
		Auxiliary(R.string.AmpInStrategyAux);
		private final String label;
		Strategy(final int resid) { this.label = TheApp.loadString(resid); }
		@Override public final String toString() { return label; }
	}

}
