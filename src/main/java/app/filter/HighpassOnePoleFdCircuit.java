/*
 * Sizes and models a one-pole highpass stage built around a fully differential amplifier, where
 * each half of the signal path has a series capacitor C1, an input resistor R1 and a feedback
 * resistor R2. loadProperties reads the target gain and corner frequency. computeAll, sweepAll,
 * setValue, setSweep or simulate then fill two sets of part values: the ideal ones (c1, r1, r2)
 * and the ones actually used (rc1, rr1, rr2). The response, netlist and label methods read only
 * the second set, through timeConstant (rc1 times rr1) and nominalGain (rr2 over rr1). Both halves
 * share the same values, so one field per part covers each mirrored pair.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmpStamp;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.CalcException;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;
import model.CircuitElement;

import java.util.ArrayList;

final class HighpassOnePoleFdCircuit extends FilterStage 
		implements Solver, Simulation {

	/**
	 * Registers the three inputs with their defaults and allowed ranges; only Gain and Freq are
	 * read back in loadProperties.
	 */
	HighpassOnePoleFdCircuit(int idx) {
		super(FilterType.HighpassOnePoleFD, idx);
		final var props = getPropertySet();
		props.put("Gain", new Message(3, 
				R.string.FltInGain, "1", 1e-3, 1e3));
		props.put("GainDb", new Message(3, 
				R.string.FltInGainDb, "0", -60, 60));
		props.put("Freq", new Message(3, 
				R.string.FltInCornerFreq, "1000", 1, 1e9));
	}

	/**
	 * Both stay zero until loadProperties runs, and the sizing methods divide by freq, so
	 * loadProperties must be called first.
	 */
	private double gain = 0, freq = 0;
	/**
	 * Ideal values (c1, r1, r2) and the values actually used (rc1, rr1, rr2); all start at -1
	 * until a sizing method sets them.
	 */
	private double c1 = -1, r1 = -1, r2 = -1,
			rc1 = -1, rr1 = -1, rr2 = -1;
	
	/**
	 * Draws each component twice, at y = 150 and y = -150, so the upper and lower halves mirror
	 * each other; the G and F text labels carry the ids that listProperties fills with gain and
	 * cutoff text.
	 */
	static ArrayList<Object> buildSchematic() {
		var list = new ArrayList<Object>();
		var amp = Shape.fullyDiffAmp;
		var cap = Shape.capacitorHorizontal;
		var res = Shape.resistorHorizontal;
		list.add(new CompositeShape(275, 50, amp, "U1", 
				40, -15, 40, -105));
		list.add(new CompositeShape(75, 150, cap, "C1", 
				0, 25, -20, -40));
		list.add(new CompositeShape(75, -150, cap, "C1", 
				0, 25, -20, -40));
		list.add(new CompositeShape(150, 150, res, "R1", 
				0, 20, 0, -35));
		list.add(new CompositeShape(150,-150, res, "R1", 
				0, 20, 0, -35));
		list.add(new CompositeShape(300, 150, res, "R2", 
				0, 20, 0, -35));
		list.add(new CompositeShape(300, -150, res, "R2", 
				0, 20, 0, -35));
		list.add(new Line(
				new float[] { 0, 50 },
				new float[] { 150, 150 })); 
		list.add(new Line(
				new float[] { 0, 50 }, 
				new float[] { -150, -150 })); 		
		list.add(new Line(
				new float[] { 225, 225, 275 },
				new float[] { 25, 150, 150 }));
		list.add(new Line(
				new float[] { 225, 225, 275 },
				new float[] { -25, -150, -150 }));
		list.add(new Line(
				new float[] { 375, 375, 425 },
				new float[] { 25, 150, 150 }));
		list.add(new Line(
				new float[] { 375, 375, 425 },
				new float[] { -25, -150, -150 }));
		list.add(new Junction(225, 150));
		list.add(new Junction(225, -150));
		list.add(new Junction(375, 150));
		list.add(new Junction(375, -150));
		list.add(new TextLabel("G", 100, -225));
		list.add(new TextLabel("F", 100, -250));
		return list;
	}
	
	private double opAmpGbw() {
		var g = nominalGain();
		var fp = computePeakQ();
		return percentOf(g, fp, .5);
	}
	
	/**
	 * Uses the capacitor and resistor values actually chosen, so every response reflects those
	 * parts rather than the ideal ones.
	 */
	private double timeConstant() {
		return rc1 * rr1;
	}
	
	@Override
	public void simulate(int idx, String[] values, double[] rSeries,
			double[] cSeries, double[] lSeries) throws CalcException {
		// Only the gain tuning row is handled: values[0] becomes R1 and values[1] becomes R2, both
		// used exactly. C1 is then resized to keep the corner at freq and rounded to cSeries. Any
		// other idx leaves the stage unchanged.
		if(idx == R.string.TuneLblGain) {
			try {
				rr1 = r1 = UnitFormatter.parseValue(values[0]);
				rr2 = r2 = UnitFormatter.parseValue(values[1]);
				rc1 = ESeries.roundToNearest(
						c1 = 1 / (freq * (2 * Math.PI) * r1), cSeries);
			} catch(NumberFormatException e) {
				throw new CalcException(e.getMessage());
			}
		}
	}
	
	@Override
	final double computePeakQ() {
		// Returns 1/(2πτ), the corner frequency in hertz; for example rc1 = 10 nF and rr1 = 15.9
		// kΩ give τ ≈ 159 µs and about 1000 Hz.
		return 1 / (2 * Math.PI * timeConstant());
	}
	
	@Override
	final double nominalGain() {
		return rr2 / rr1;
	}
	
	// Magnitude of the differential input impedance over frequency
	@Override
	public double[] getPhases(double[] freqs) {
		var ttc = timeConstant();
		// Each half carries its own C1 in series, so the differential path sees half of C1; the
		// result is (1 + jωτ) divided by (0, ω·C1/2), taken as a magnitude.
		var halfCap = rc1 * .5;
		int n = freqs.length;
		var result = new double[n];
		for(int i = 0; i < n; i++) {
			var w = freqs[i] * (2 * Math.PI);
			result[i] = new Complex(1, ttc * w)
					.divide(0, w * halfCap).abs();
		}
		return result;
	}
	
	@Override
	public Component findProperty(final String id, final boolean simulated) {
		// Unknown ids return null, so callers must check the result.
		switch(id) {
		case "C1":
			return new Component(this, id, 4, c1, rc1);
		case "R1":
			return new Component(this, id, 1, r1, rr1);
		case "R2":
			return new Component(this, id, 1, r2, rr2);
		case "U1":
			return new Component(this, id, 47, 
					TheApp.loadString(R.string.LblFDA))
				.addDetail(TheApp.loadString(R.string.ICMinGBW),
					UnitFormatter.formatHertz(opAmpGbw()));
		default:
			return null;
		}
	}
	
	@Override
	public void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
		final var f = freq;
		// A null rSeries means no resistor series applies: C1 comes from defaultStep, R1 from the
		// corner formula and R2 from the gain. Only the capacitor is rounded, so rr1 and rr2 stay
		// exact. For example, 10 nF at f = 1000 Hz gives R1 ≈ 15.92 kΩ, and a gain of 2 gives R2 ≈
		// 31.83 kΩ.
		if(rSeries == null) {
			var co = CircuitElement.defaultStep(f);
			c1 = co;
			var ro = 1 / (2 * Math.PI * f * co);
			r1 = ro;
			r2 = gain * ro;
			rc1 = ESeries.roundToNearest(co, cSeries);
			rr1 = r1;
			rr2 = r2;
		} else {
			// pick the resistor pair whose rounded capacitor best matches the target RC
			var targetCrr = 1 / (2 * Math.PI * f);
			double bestErr = Double.MAX_VALUE;
			var rratios = (ArrayList<Quad>) CircuitElement.closestRatios(gain, 1e3, rSeries);
			for(var ratio : rratios) {
				var base = ratio.yMin;
				// Sizes C1 for this R1 and rounds it; the error is how far the rounded RC misses
				// the target. For example, base = 10 kΩ gives co ≈ 15.9 nF, and if that rounds to
				// 15 nF the error is about 9.2 µs.
				var co = targetCrr / base;
				var ro = ESeries.roundToNearest(co, cSeries);
				var err = Math.abs(base * ro - targetCrr);
				// The strict comparison keeps the first candidate on a tie; an empty list from
				// closestRatios leaves the previous values in place.
				if(err < bestErr) {
					c1 = co;
					rc1 = ro;
					r1 = base;
					rr1 = base;
					// R2 takes the Quad's xMin as its ideal value and xMax as the value used.
					r2 = ratio.xMin;
					rr2 = ratio.xMax;
					bestErr = err;
				}
			}
		}
	}
	
	@Override
	public void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
		// Rounds each ideal value to its series independently, so gain and corner can drift from
		// their targets by the rounding error.
		rc1 = ESeries.roundToNearest(c1, cSeries);
		rr1 = ESeries.roundToNearest(r1, rSeries);
		rr2 = ESeries.roundToNearest(r2, rSeries);
	}
	
	@Override
	public void setValue(final String id, final double value)
			throws CalcException {
		// Zero or negative values are rejected before the id is checked; an unknown id with a
		// positive value changes nothing.
		if(value <= 0)
			throw new CalcException(TheApp.formatString(
					R.string.SchExInvalidVal1, id));
		switch(id) {
		case "C1":
			// A value entered directly is used as both the ideal and the actual value, with no
			// rounding.
			c1 = rc1 = value;
			break;
		case "R1":
			rr1 = r1 = value;
			break;
		case "R2":
			rr2 = r2 = value;
			break;
		}
	}
	
	@Override
	public void setSweep(final String swept, final double value,
			final double[] rSeries, final double[] cSeries,
			final double[] lSeries) throws CalcException {
		if(value <= 0)
			throw new CalcException(TheApp.formatString(
					R.string.SchExInvalidVal1, swept));
		switch(swept) {
		// The swept part is pinned and the other two are recomputed from freq and gain; for
		// example R1 = 10 kΩ at 1000 Hz and gain 2 gives C1 ≈ 15.9 nF and R2 = 20 kΩ.
		case "C1":
			c1 = value;
			r1 = 1 / (2 * Math.PI * freq * value);
			r2 = gain * r1;
			break;
		case "R1":
			r1 = value;
			c1 = 1 / (2 * Math.PI * freq * value);
			r2 = gain * value;
			break;
		case "R2":
			r2 = value;
			r1 = value / gain;
			c1 = 1 / (2 * Math.PI * freq * r1);
			break;
		}
		// The swept part keeps its exact value while the derived ones are rounded; an unknown id
		// skips the recompute but still rounds the previous values.
		rc1 = "C1".equals(swept) ? c1 : ESeries.roundToNearest(c1, cSeries);
		rr1 = "R1".equals(swept) ? r1 : ESeries.roundToNearest(r1, rSeries);
		rr2 = "R2".equals(swept) ? r2 : ESeries.roundToNearest(r2, rSeries);
	}
	
	@Override
	public void loadProperties(ParamMap params) throws CalcException {
		// GainDb is not read here, so the linear Gain alone sets the target.
		gain = params.getDouble("Gain");
		freq = params.getDouble("Freq");
	}

	@Override
	public Choice[] getOutputs() {
		var gainLabel = TheApp.loadString(R.string.TuneLblGain);
		var gainHint = TheApp.formatString(R.string.TuneTgtGain2, 
				UnitFormatter.formatScientific(gain), 
				UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
		var gainNow = "R1";
		var gainVal = UnitFormatter.formatResistance(rr1);
		var gainUnit = OhmUnit.values();
		var gainOpts = new String[] {
				"R1", "R2", TheApp.loadString(R.string.TuneHdrDev)			
		};
		return new Choice[] {
			new Choice(R.string.TuneLblGain, gainLabel, gainHint, 
					gainNow, gainVal, gainUnit, gainOpts), 			
		};
	}
	
	@Override
	public void runSweep(int idx, double target, double[] rSeries,
			double[] cSeries, double[] lSeries, Listener stream) {
		// Only the gain row produces output, sweeping from target to ten times target.
		if(idx == R.string.TuneLblGain) 
			CircuitElement.reportSweep(stream, gain, target, target * 10, 
					UnitFormatter::formatResistance, rSeries);
	}

	@Override
	public Sweep getCircuit() {
		var defs = new ArrayList<Object>();
		var offs = .5;
		// Node 1 is grounded. The halves mirror each other: each runs through a capacitor and then
		// R1 into an amplifier input (node 6 or 7), with R2 running from that input to an output
		// (6 to 8, 7 to 9).
		defs.add(new ResistorStamp(offs).setNode(0, 1).setNode(1, 3).setNode(2, 2));
		defs.add(Capacitor.create(rc1).setNode(0, 2).setNode(1, 4));
		defs.add(Capacitor.create(rc1).setNode(0, 3).setNode(1, 5));
		defs.add(Resistor2.create(rr1).setNode(0, 4).setNode(1, 6));
		defs.add(Resistor2.create(rr2).setNode(0, 6).setNode(1, 8));
		defs.add(Resistor2.create(rr1).setNode(0, 5).setNode(1, 7));
		defs.add(Resistor2.create(rr2).setNode(0, 7).setNode(1, 9));
		defs.add(new OpAmpStamp(opAmpGbw())
				.setNode(3, 8).setNode(2, 9).setNode(1, 7).setNode(0, 6));
		defs.add(new Ground().setNode(0, 1));
		// The voltmeter reads across the two amplifier outputs, nodes 8 and 9.
		defs.add(new Voltmeter().setNode(0, 9).setNode(1, 8));
		return Sweep.createGainSweep(defs, getNominalValue());
	}
	
	@Override
	public Complex[] getComplexResponses(int idx, double[] freqs) {
		var g = nominalGain();
		var ttc = timeConstant();
		// The gain is passed negated, so the modelled response has inverted sign.
		return integratorComplex(freqs, -g, ttc);
	}
	
	@Override
	public MutableValue[] getSamples(int idx, 
			double startMs, double stopMs, int nSteps) {
		var ttc = timeConstant();
		var g = nominalGain();
		// Uses the same negated gain and time constant as the frequency response.
		return expDecayPoints(startMs, stopMs, nSteps, -g, ttc);
	}
	
	@Override
	public double[] getMagnitudes(int idx, double[] freqs) {
		var ttc = timeConstant();
		return resonantPeakMagnitude(freqs, ttc);
	}
	
	@Override
	public float[][] getPoints() {
		return new float[][] {
			{ 1, 1 }, { 1 }
		};
	}
	
	@Override
	public ArrayList<Object> listChildren(final boolean simulated) {
		return buildSchematic();
	}
	
	@Override
	public ArrayList<Component> listProperties(final boolean simulated) {
		var list = new ArrayList<Component>();
		list.add(new Component(this, "C1", 
				4, c1, rc1));
		list.add(new Component(this, "R1", 
				1, r1, rr1));
		list.add(new Component(this, "R2", 
				1, r2, rr2));
		var av = nominalGain();
		var fp = computePeakQ();
		// Repeats the opAmpGbw calculation, reusing the av and fp computed for the labels below.
		list.add(new Component(this, "U1", 
				47, 
				TheApp.loadString(R.string.LblFDA))
			.addDetail(TheApp.loadString(R.string.ICMinGBW),
				UnitFormatter.formatHertz(percentOf(av, fp, .5))));
		// G and F match the text labels placed by buildSchematic.
		list.add(new Component(this,  "G", 
				-49, gainLabel(av)));
		list.add(new Component(this, "F", 
				-49, cutoffFreqLabel(fp)));
		return list;
	}
	
	@Override
	public ArrayList<StringPair> listElements(final boolean simulated) {
		var list = new ArrayList<StringPair>();
		var av = nominalGain();
		var sf = UnitFormatter.formatScientific(av);
		var db = UnitFormatter.formatDb(UnitFormatter.voltageToDb(av));
		var cut = UnitFormatter.formatHertz(computePeakQ());
		var gbw = UnitFormatter.formatHertz(opAmpGbw());
		// Shows the gain both as a plain ratio and in decibels; the cutoff is the value
		// computePeakQ returns.
		var gain = new StringPair(TheApp.loadString(R.string.SchGain), 
				TheApp.formatString(R.string.SchGain2, sf, db));
		var cutoff = new StringPair(TheApp.loadString(R.string.FltCutoffFreq), cut);
		var gbwProduct = new StringPair(TheApp.loadString(R.string.FltGBW), gbw);
		list.add(gain);
		list.add(cutoff);
		list.add(gbwProduct);
		return list;
	}
}
