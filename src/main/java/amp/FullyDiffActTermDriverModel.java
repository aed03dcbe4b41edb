/*
 * Models a fully differential op-amp driver: each output reaches the load through Ro, and each R3
 * runs from an input to the load end of the opposite Ro, so the output resistance becomes
 * 2·Ro/(1−R2/R3). loadProperties reads the targets, computeAll picks Ro, R2, R3 and R1 exactly or
 * by searching the value table in eFreq, and setValue, setSweep, simulate and sweepAll let one
 * part be pinned and the rest rederived. The *Set fields hold ideal values, while r1, r2, r3 and
 * roCalc hold the values used for display, gain and getCircuit's frequency-sweep netlist.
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

import app.stamp.Ground;
import app.stamp.OpAmpStamp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Switch;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class FullyDiffActTermDriverModel extends CircuitElement implements
				Solver, Simulation {
	/**
	 * Targets from loadProperties; ro of zero or less means Ro is chosen automatically.
	 */
	private double gain;
	private double rout;
	private double ro;
	private double rfb;
	private double freq;
	/**
	 * Ideal values before any rounding; -1 until first computed.
	 */
	private double r1Set;
	private double r2Set;
	private double r3Set;
	private double roSet;
	/**
	 * Values actually placed, possibly rounded to the eFreq table; computeRout falls back to
	 * roCalc while r3 is still -1.
	 */
	private double r1;
	private double r2;
	private double r3;
	private double roCalc;

	/**
	 * Each resistor is drawn twice, mirrored about y = 0 for the two halves, and the "G" and
	 * "Rout" text labels match the ids that listProperties fills with the computed gain and output
	 * resistance.
	 */
	static ArrayList createSchematic() {
		final ArrayList l = new ArrayList();
		l.add(new CompositeShape(200, 50, Shape.fullyDiffAmp, "U1", 40, -15, 40, -105));
		l.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
		l.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
		l.add(new CompositeShape(175, 150, Shape.resistorHorizontal, "R2", -10, 20, 30, 20));
		l.add(new CompositeShape(175, -150, Shape.resistorHorizontal, "R2", -10, -35, 30, -35));
		l.add(new CompositeShape(175, 100, Shape.resistorHorizontal, "R3", -10, -35, 30, -35));
		l.add(new CompositeShape(175, -100, Shape.resistorHorizontal, "R3", -10, 20, 30, 20));
		l.add(new CompositeShape(325, 150, Shape.resistorHorizontal, "Ro", 0, 20, 0, -35));
		l.add(new CompositeShape(325, -150, Shape.resistorHorizontal, "Ro", 0, 20, 0, -35));
		l.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
		l.add(new Line(new float[] { 0, 50 }, new float[] { -150, -150 }));
		l.add(new Line(new float[] { 150, 150 }, new float[] { 25, 150 }));
		l.add(new Line(new float[] { 150, 150 }, new float[] { -25, -150 }));
		l.add(new Line(new float[] { 250, 300, 300 }, new float[] { 150, 150, 25 }));
		l.add(new Line(new float[] { 250, 300, 300 }, new float[] { -150, -150, -25 }));
		l.add(new Line(new float[] { 250, 400, 400, 475 }, new float[] { 100, 100, -150, -150 }));
		l.add(new Line(new float[] { 250, 425, 425 }, new float[] { -100, -100, 150 }));
		l.add(new Line(new float[] { 400, 475 }, new float[] { 150, 150}));
		l.add(new Junction(150, 150));
		l.add(new Junction(150, 100));
		l.add(new Junction(150, -100));
		l.add(new Junction(150, -150));
		l.add(new Junction(300, 150));
		l.add(new Junction(300, -150));
		l.add(new Junction(425, 150));
		l.add(new Junction(400, -150));
		l.add(new TextLabel("G", 75, -225));
		l.add(new TextLabel("Rout", 75, -250));
		return l;
	}

	/**
	 * All part values start at -1 until computeAll or a setter runs; the property entries give
	 * defaults and allowed ranges, with Ro defaulting to the localized auto text, which
	 * loadProperties reads through getDoubleOr with 0.
	 */
	FullyDiffActTermDriverModel(int order) {
		super(DriverType.FullyDiffActTermDriver, order);
		gain = 0;
		rout = 0;
		ro = 0;
		rfb = 0;
		freq = 0;
		r1Set = -1d;
		r2Set = -1d;
		r3Set = -1d;
		roSet = -1d;
		r1 = -1d;
		r2 = -1d;
		r3 = -1d;
		roCalc = -1d;
		AbstractMap m = getPropertySet();
		m.put("Gain", new Message(3, R.string.AmpInGain, "0.5", 0.1, 100.0));
		m.put("GainDb", new Message(3, R.string.AmpInGainDb, "-6.021", -20.0, 40.0));
		m.put("Rout", new Message(3, R.string.DrvInRout, "50", 0.001, 1000.0));
		m.put("Ro", new Message(3, R.string.DrvInRo, TheApp.loadString(R.string.WzdInAuto), 0.0, 1000.0));
		m.put("Rfb", new Message(3, R.string.DrvInRfb, "1000", 1.0, 100000.0));
		m.put("Freq", new Message(3, R.string.AmpInFreq,  "100k", 1.0, 1e12));
	}

	/**
	 * Rp is Rout in parallel with 2·R3. Example: Rout 50, Ro 5, R2 2000, R3 2500 and R1 9950 give
	 * Rp ≈ 49.505, bracket (10 + 49.505)/49.505 − 0.8 ≈ 0.402, and gain 2000/(9950·0.402) ≈ 0.5.
	 * The gain turns negative once R2/R3 exceeds (2·Ro + Rp)/Rp.
	 */
	private double computeGain() {
		double b = 2d * r3;
		double Rp = rout * b / (rout + b);
		return r2 / (r1 * ((2d * roCalc + Rp)/Rp - r2 / r3));
	}

	/**
	 * Combines the target gain, the frequency and 200 through multiplyAll; the same figure is
	 * shown as U1's minimum GBW and given to the op-amp stamp.
	 */
	private double getGbw() {
		return multiplyAll(gain, freq, 200.0);
	}

	private String getGainLabel() {
		double g = computeGain();
		return TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatScientific(g),
						UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)));
	}

	/**
	 * The parameters are R2, R3 and Ro; the result is the R1 that meets
	 * the target gain in this.gain, by inverting computeGain.
	 */
	private double solveR1(double r2, double r3, double ro) {
		double b = 2d * r3;
		double Rp = rout * b / (rout + b);
		return r2 / this.gain / ((2d * ro + Rp)/Rp - r2 / r3);
	}

	/**
	 * With Ro 5, R2 2000 and R3 2500 this gives 10/0.2 = 50. An R3 of zero or less means not yet
	 * computed, and R2 ≥ R3 yields infinity rather than a negative resistance.
	 */
	private double computeRout() {
		if (r3 <= 0d)
			return roCalc;
		double k = 1d - r2 / r3;
		if (k <= 0d)
			return Double.POSITIVE_INFINITY;
		return (roCalc + roCalc) / k;
	}

	/**
	 * Only the gain/output-impedance tuning type acts: params[0] is Ro and params[1] is R2. R3 is
	 * set so computeRout meets rout, and R1 is solved against the rounded R3, so the gain uses the
	 * part actually placed. Parse failures surface as CalcException.
	 */
	public final void simulate(int type, String[] params, double[] eFreq,
					double[] eAmp, double[] ePhase) throws CalcException {
		if (type == R.string.TuneLblGainOutImp) {
			try {
				roCalc = roSet = UnitFormatter.parseValue(params[0]);
				r2 = r2Set = UnitFormatter.parseValue(params[1]);
				r3 = ESeries.roundToNearest(r3Set = r2Set / (1 - (roCalc + roCalc) / rout), eFreq);
				r1 = ESeries.roundToNearest(r1Set = solveR1(r2, r3, roCalc), eFreq);
			} catch (NumberFormatException ne) {
				throw new CalcException(ne.getMessage());
			}
		}
	}

	/**
	 * The two R1 run from nodes 2 and 3 to the op-amp inputs at 4 and 5, R2 closes each loop to
	 * outputs 6 and 7, and each R3 goes to the load end (9 or 8) of the opposite Ro. The voltmeter
	 * reads across those load ends.
	 */
	public final Sweep getCircuit() {
		final ArrayList c = new ArrayList();
		c.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
		c.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 4));
		c.add(Resistor2.create(r1).setNode(0, 3).setNode(1, 5));
		c.add(Resistor2.create(r2).setNode(0, 4).setNode(1, 6));
		c.add(Resistor2.create(r2).setNode(0, 5).setNode(1, 7));
		c.add(Resistor2.create(r3).setNode(0, 4).setNode(1, 9));
		c.add(Resistor2.create(r3).setNode(0, 5).setNode(1, 8));
		c.add(Resistor2.create(roCalc).setNode(0, 6).setNode(1, 8));
		c.add(Resistor2.create(roCalc).setNode(0, 7).setNode(1, 9));
		c.add(Resistor.ofResistance(rout).setNode(0, 8).setNode(1, 10));
		c.add(new Switch(1, 2).setNode(0, 10).setNode(1, 8).setNode(2, 9));
		c.add(new OpAmpStamp(getGbw()).setNode(3, 6).setNode(2, 7).setNode(1, 5).setNode(0, 4));
		c.add(new Ground().setNode(0, 1));
		c.add(new Voltmeter().setNode(0, 9).setNode(1, 8));
		return Sweep.createFrequencySweep(c, freq);
	}

	/**
	 * Unknown ids, including the "G" and "Rout" labels, return null. The GBW detail is attached
	 * only when fullDetails is false, as in listProperties and listElements.
	 */
	public final Component findProperty(String id, boolean fullDetails) {
		if ("U1".equals(id)) {
			Component c = new Component(this, id, 47, TheApp.loadString(R.string.LblFDA));
			if (!fullDetails)
				c.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGbw()));
			return c;
		} else if ("R1".equals(id)) {
			return new Component(this, id, 1, r1Set, r1);
		} else if ("R2".equals(id)) {
			return new Component(this, id, 1, r2Set, r2);
		} else if ("R3".equals(id)) {
			return new Component(this, id, 1, r3Set, r3);
		} else if ("Ro".equals(id)) {
			return new Component(this, id, 1, roSet, roCalc);
		} else {
			return null;
		}
	}

	/**
	 * The four resistors and U1 come first, then two text-only entries for the schematic labels,
	 * evaluated from the current placed values.
	 */
	public final ArrayList listProperties(boolean fullDetails) {
		final ArrayList s = new ArrayList();
		s.add(new Component(this, "R1", 1, r1Set, r1));
		s.add(new Component(this, "R2", 1, r2Set, r2));
		s.add(new Component(this, "R3", 1, r3Set, r3));
		s.add(new Component(this, "Ro", 1, roSet, roCalc));
		Component c = new Component(this, "U1", 47, TheApp.loadString(R.string.LblFDA));
		if (!fullDetails)
			c.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGbw()));
		s.add(c);
		s.add(new Component(this, "G", -49, getGainLabel()));
		s.add(new Component(this, "Rout", -49, TheApp.formatString(R.string.DrvSchRout1, UnitFormatter.formatResistance(computeRout()))));
		return s;
	}

	public final float[][] getPoints() {
		return new float[][] { { 1f, 1f }, { 1f, 1f }, { 1f }, { 1f } };
	}

	/**
	 * The minimum input resistance shown is R1 + R1, the two input resistors in series.
	 */
	public final ArrayList listElements(boolean fullDetails) {
		final ArrayList s = new ArrayList();
		double g = computeGain();
		s.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
						UnitFormatter.formatScientific(g), UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
		s.add(new StringPair(TheApp.loadString(R.string.DrvRout), UnitFormatter.formatResistance(computeRout())));
		s.add(new StringPair(TheApp.loadString(R.string.DrvRinMin), UnitFormatter.formatResistance(r1 + r1)));
		if (!fullDetails)
			s.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(getGbw())));
		return s;
	}

	/**
	 * Returns a new list on each call, the same drawing DriverType.getEntries gives.
	 */
	public final ArrayList listChildren(boolean fullDetails) {
		return createSchematic();
	}

	public final void computeAll(double[] eFreq, double[] eAmp, double[] ePhase) {
		// Without a table the values are exact: Ro defaults to a tenth of Rout and R2 to 2000, and
		// R3 = R2/(1 − 2·Ro/Rout) makes the output resistance equal Rout. Example: Rout 50 gives
		// Ro 5, R2 2000 and R3 2500, and gain 0.5 then gives R1 ≈ 9950.
		if (eFreq == null) {
			roCalc = roSet = (ro > 0)? ro : 0.1 * rout;
			r2 = r2Set = (rfb > 0)? rfb : 2000;
			r3 = r3Set = r2 / (1 - roCalc * 2 / rout);
			r1 = r1Set = solveR1(r2, r3, roCalc);
		} else {
			// search the E-series values of Ro, R2, R3 and R1 for the closest gain
			final double lowerBound = rout * 0.5;
			double resultError = Double.MAX_VALUE;
			final double[] stack = new double[2];
			final double[] sr1 = new double[2];
			// R2 candidates run through table values from 0.8·Rfb upward, and the loop stops on
			// the first value at or past 1.2·Rfb.
			ESeries.ValueIterator sRfb = ESeries.ceilingIterator(rfb * 0.8, eFreq);
			final double rfbLimit = rfb * 1.2;
			double testRfb;
			double testRoMax;
			double testRo = ro;
			// With Ro automatic, Ro spans a tenth of Rout up to 0.49·Rout, below the Rout/2 limit;
			// with Ro given the cap is that value. In both cases the cap is raised to the first
			// table value so it never sits below the start.
			if (testRo <= 0) {
				testRoMax = rout * 0.49;
				testRo = 0.1 * rout;
			} else {
				testRoMax = testRo;
			}
			ESeries.ValueIterator sRo = ESeries.ceilingIterator(testRo, eFreq);
			double firstRo = sRo.current();
			if (testRoMax < firstRo)
				testRoMax = firstRo;
			do {
				testRo = sRo.next();
				do {
					testRfb = sRfb.next();
					// testRin is the ideal R3 for this Ro and R2, the same expression as the exact
					// branch, because lowerBound is Rout/2.
					double testRin = testRfb / (1 - testRo / lowerBound);
					// roundToNearestPair writes neighbouring table values into stack and returns
					// how many it wrote; each is tried.
					for (int ti = ESeries.roundToNearestPair(testRin, eFreq, stack); --ti >= 0; ) {
						double tR3 = stack[ti];
						double Rp = (tR3 + tR3) * rout / (rout + tR3 + tR3);
						double tR1Factor = (testRo + testRo + Rp)/Rp - testRfb / tR3;
						// sR1 is the ideal R1 for this R3, from solveR1's formula; its table
						// neighbours are then scored by relative gain error.
						double sR1 = testRfb / (gain * tR1Factor);
						for (int si = ESeries.roundToNearestPair(sR1, eFreq, sr1); --si >= 0; ) {
							double tR1 = sr1[si];
							double err = Math.abs((testRfb / (tR1 * tR1Factor) - gain) / gain);
							// tR3 > testRfb keeps R3 above R2, so the computed Rout stays
							// positive and finite.
							if (err < resultError && tR3 > testRfb) {
								roCalc = testRo;
								r1Set = sR1;
								r1 = tR1;
								r2 = testRfb;
								r3Set = testRin;
								r3 = tR3;
								resultError = err;
							}
						}
					}
				} while (testRfb < rfbLimit);
				// Reset so the next Ro again starts R2 at 0.8·Rfb.
				sRfb.reset();
			} while (testRo < testRoMax);
			// If no candidate passed, resultError stays at MAX_VALUE and the earlier part values
			// remain. r2Set takes the rounded R2, and roSet keeps the user's Ro when one was
			// given.
			r2Set = r2;
			roSet = (ro > 0)? ro : roCalc;
		}
	}

	/**
	 * Pins one part without rederiving the others, so gain and Rout shift with it. The R2 and R3
	 * checks compare against both the ideal and the placed partner, keeping R3 above R2 so
	 * computeRout stays finite and positive. Unknown ids are ignored.
	 */
	public final void setValue(String id, double value) throws CalcException {
		if (value <= 0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
		if ("R1".equals(id)) {
			r1Set = r1 = value;
		} else if ("Ro".equals(id)) {
			roSet = roCalc = value;
		} else if ("R2".equals(id)) {
			double l = Math.min(r3Set, r3);
			if (value >= l) {
				throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan2, "R3",
								UnitFormatter.formatResistance(l)));
			}
			r2Set = r2 = value;
		} else if ("R3".equals(id)) {
			double l = Math.max(r2Set, r2);
			if (value <= l) {
				throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan2, "R2",
								UnitFormatter.formatResistance(l)));
			}
			r3Set = r3 = value;
		}
	}

	/**
	 * Unlike setValue, this pins one part and rederives the rest to hold the target gain and Rout,
	 * rounding each derived value to the eFreq table. Unknown ids change nothing.
	 */
	public final void setSweep(String id, double value, double[] eFreq,
					double[] eAmp, double[] ePhase) throws CalcException {
		if (value <= 0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
		switch (id) {
			case "R1":
				// R1 is fixed: solve the quadratic for R3
				double a = rout - roCalc * 2;
				double gr = gain * roCalc;
				double b = -4 * value * gr;
				double t = b * b + 4 * a * (gr * value * rout);
				if (t > 0) {
					t = Math.sqrt(t) - b;
					if (t > 0) {
						r1Set = r1 = value;
						r3 = ESeries.roundToNearest(r3Set = t / (a * 2), eFreq);
						// R2 is derived from the rounded R3, so the placed pair keeps Rout on
						// target.
						r2 = ESeries.roundToNearest(r2Set = r3 * (1 - 2 * roCalc / rout), eFreq);
						return;
					}
				}
				throw new CalcException();
			case "R2":
				r2Set = r2 = value;
				// R1 is solved from the ideal R2 with the rounded R3; the R3 case mirrors this
				// with the rounded R2 and the ideal R3.
				r3 = ESeries.roundToNearest(r3Set = value / (1 - 2 * roCalc / rout), eFreq);
				r1 = ESeries.roundToNearest(r1Set = solveR1(r2Set, r3, roCalc), eFreq);
				break;
			case "R3":
				r3Set = r3 = value;
				r2 = ESeries.roundToNearest(r2Set = value * (1 - 2 * roCalc / rout), eFreq);
				r1 = ESeries.roundToNearest(r1Set = solveR1(r2, r3Set, roCalc), eFreq);
				break;
			case "Ro":
				// g is the R2/R3 ratio the new Ro needs; zero or less means Ro ≥ Rout/2, and it is
				// rejected before any field changes.
				double g = 1d - 2 * value / rout;
				if (g <= 0) {
					throw new CalcException(TheApp.formatString(R.string.DrvExRoMustLessThan1,
									UnitFormatter.formatResistance(rout * 0.5)));
				}
				roSet = roCalc = value;
				r3 = ESeries.roundToNearest(r3Set = r2 / g, eFreq);
				r1 = ESeries.roundToNearest(r1Set = solveR1(r2, r3, roSet), eFreq);
				break;
			default:
				return;
		}
	}

	/**
	 * Rounds every ideal value on its own, so the rounded set can drift from the gain and Rout the
	 * ideals met.
	 */
	public final void sweepAll(double[] eFreq, double[] eAmp, double[] ePhase) {
		r2 = ESeries.roundToNearest(r2Set, eFreq);
		r3 = ESeries.roundToNearest(r3Set, eFreq);
		r1 = ESeries.roundToNearest(r1Set, eFreq);
		roCalc = ESeries.roundToNearest(roSet, eFreq);
	}

	/**
	 * Order matters: if the Ro check fails, rfb and freq keep their earlier values. Ro of 0 means
	 * automatic, and freq defaults to 100 kHz.
	 */
	public final void loadProperties(ParamMap pm) throws CalcException {
		gain = pm.getDouble("Gain");
		rout = pm.getDouble("Rout");
		ro = pm.getDoubleOr("Ro", 0);
		// Ro must stay below Rout/2, otherwise R3 would be infinite or negative.
		if (ro >= rout * 0.5)
			throw new CalcException(TheApp.formatString(R.string.DrvExRoMustLessThan1, UnitFormatter.formatResistance(rout * 0.5)));
		rfb = pm.getDouble("Rfb");
		freq = pm.getDoubleOr("Freq", 100000.0);
	}

	/**
	 * Keeps the two gain inputs in step: a Gain of 0.5 yields a GainDb of about −6.021, matching
	 * the defaults. A non-positive or unparsable gain blanks the other field, and any other id
	 * returns null.
	 */
	public final Map mapValues(Object id, Object data) {
		if (id.equals("Gain")) {
			final Map m = new HashMap();
			try {
				double d = UnitFormatter.parseValue(data.toString());
				if (d > 0) {
					m.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(d)));
				} else {
					m.put("GainDb", "");
				}
			} catch (NumberFormatException ne) {
				m.put("GainDb", "");
			}
			return m;
		} else if (id.equals("GainDb")) {
			final Map m = new HashMap();
			try {
				double d = UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(data.toString()));
				m.put("Gain", UnitFormatter.formatScientific(d));
			} catch (NumberFormatException ne) {
				m.put("Gain", "");
			}
			return m;
		}
		return null;
	}

	/**
	 * The tuning choice is offered only while Ro is automatic; its four column headers line up
	 * with the four strings runSweep reports.
	 */
	public final Choice[] getOutputs() {
		if (ro > 0)
			return null;
		return new Choice[] { new Choice(R.string.TuneLblGainOutImp, TheApp.loadString(R.string.TuneLblGainOutImp),
						TheApp.formatString(R.string.TuneTgtGainRout3, UnitFormatter.formatScientific(gain),
										UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)),
										UnitFormatter.formatResistance(rout)),
										"Ro", UnitFormatter.formatResistance(roCalc), OhmUnit.values(), new String[] {"Ro", "R2", TheApp.loadString(R.string.TuneHdrGain), TheApp.loadString(R.string.TuneHdrRo) }) };
	}

	/**
	 * Repeats computeAll's nested search over Ro, R2, R3 and R1, but reports every candidate to
	 * the listener instead of keeping the best. It also skips the R3 > R2 filter, so the reported
	 * output resistance can be negative when R2 exceeds R3.
	 */
	public final void runSweep(int type, double roMin, double[] eFreq,
					double[] eAmp, double[] ePhase, Solver.Listener listener) {
		if (type == R.string.TuneLblGainOutImp) {
			final double[] stack =  new double[2];
			final double[] sr2 =  new double[2];
			double tR3, tR1;
			final double lowerBound = rout * 0.5;
			final ESeries.ValueIterator it = ESeries.ceilingIterator(rfb * 0.8, eFreq);
			final double rfbLimit = rfb * 1.2;
			double testRfb;
			// r2Max caps Ro at twice roMin but never past 0.49·Rout; Rout 50 and roMin 5 give a
			// cap of 10.
			double r2Max = Math.min(roMin + roMin, rout * 0.49);
			final ESeries.ValueIterator roIt = ESeries.ceilingIterator(roMin, eFreq);
			double testRo;
			do {
				testRo = roIt.next();
				// The loop exits as soon as Ro passes the cap or the listener's isRunning
				// returns false.
				if (!(testRo <= r2Max) || !listener.isRunning())
					break;
				do {
					testRfb = it.next();
					double testRin = testRfb / (1 - testRo / lowerBound);
					for (int si = ESeries.roundToNearestPair(testRin, eFreq, stack); --si >= 0; ) {
						tR3 = stack[si];
						double Rp = (tR3 + tR3) * rout / (rout + tR3 + tR3);
						double tR1Factor = (testRo + testRo + Rp)/Rp - testRfb / tR3;
						double sR1 = testRfb / (gain * tR1Factor);
						for (int ri = ESeries.roundToNearestPair(sR1, eFreq, sr2); --ri >= 0; ) {
							tR1 = sr2[ri];
							listener.onMessage(new String[] {
									UnitFormatter.formatResistance(testRo),
									UnitFormatter.formatResistance(testRfb),
									UnitFormatter.formatScientific(testRfb / (tR1 * tR1Factor)),
									UnitFormatter.formatResistance((testRo + testRo) / (1 - testRfb / tR3)) });
						}
					}
				} while (testRfb < rfbLimit);
				// Restarts R2 at 0.8·Rfb for the next Ro.
				it.reset();
			} while (true);
		}
	}
}
