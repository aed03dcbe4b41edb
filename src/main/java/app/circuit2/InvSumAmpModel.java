/*
 * Designs an inverting summing amplifier from a list of 2 to 64 per-input gains. It picks a
 * feedback resistor R2 and one input resistor R1.n = R2 / gain for each input, and derives R3 from
 * R2 and all input resistors in parallel. loadProperties parses the inputs and sizes the arrays,
 * so it must run before computeAll, which tries E-series candidates for R2. sweepAll, setSweep,
 * setValue and simulate then adjust values, keeping exact and rounded copies side by side. The
 * listing methods report from that shared state, and getCircuit turns it into a netlist for a
 * frequency sweep at the signal frequency.
 */
package app.circuit2;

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

import java.util.AbstractMap;
import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 Inverting summing amplifier with any number of inputs.
 */

final class InvSumAmpModel extends CircuitElement implements Simulation, Solver {

	// exact R1.x values
	private double[] branchRes = null;

	// R2, rounded and exact
	private double r2 = -1;
	/**
	 * R2 exact value; r2 holds the rounded one.
	 */
	private double r2Exact = -1;
	// R3, exact and rounded
	private double r3Exact = -1, r3 = -1;
	// signal frequency
	private double freq = 100e3;

	// rounded R1.x values
	private double[] dres = null;

	// gain specifications
	private double[] gains = null;
	// gain unit specification
	private GainUnit unit = GainUnit.VV;
	/**
	 * Index into gains of the entry equal to the Base input, or -1 when none matches; when set,
	 * computeAll scores candidates by that branch only and getOutputs offers gain tuning.
	 */
	private int baseIndex = -1;

	// @formatter:off
	private enum GainUnit {
		/**
		 * Each constant loads its display label from string resources once, when the enum
		 * initialises; toString returns it, so the unit prints as that label, as in the
		 * listElements heading.
		 */
		VV(R.string.LblVV),
		dB(R.string.LblDb);
		
		@Override
		final public String toString() {
			return label;
		}
		
		private final String label;
		
		private GainUnit(final int l) {
			label = TheApp.loadString(l);
		}
	}

	// @formatter:on

	@SuppressWarnings("unchecked")
	InvSumAmpModel(int elem) {
		// Registers the four user inputs with their defaults: gain unit dB, empty Base limited to
		// -1E3..1E6, gains "0 3 6 9", and frequency "100k" limited to 1..1E12; loadProperties
		// reads them back by the same keys.
		super(OpAmpCircuitType.InvSumAmplifier, elem);
		final AbstractMap<String, Message> hh = getPropertySet();
		hh.put("Unit", new Message(5, R.string.AmpInGainUnit,
				GainUnit.dB, GainUnit.values()));
		hh.put("Base",
				new Message(3, R.string.AmpInBase, "", -1E3, 1E6));
		hh.put("Gains",
				new Message(1, R.string.AmpInGains, "0 3 6 9"));
		hh.put("Freq", new Message(3, R.string.AmpInFreq,
				"100k", 1D, 1E12));
	}

	/**
	 * R3 is R2 in parallel with every rounded branch resistor, found by summing conductances and
	 * then snapped to the nearest e12 value; e.g. R2 = 10k with two 10k branches gives 1/(3/10k) =
	 * 3.33k. Needs dres allocated.
	 */
	private void computeR3(final double[] e12) {
		double x = 1D / r2;
		for (final double a : dres) x += 1D / a;
		r3Exact = 1D / x;
		r3 = ESeries.roundToNearest(r3Exact, e12);
	}

	/**
	 * Static two-input drawing used as the preview by OpAmpCircuitType; it reads no computed
	 * state, unlike listChildren.
	 */
	static ArrayList buildSchematic() {
		final ArrayList ret = new ArrayList();
		ret.add(new CompositeShape(200, 125, Shape.opAmp, "U1", 40, -10, 40,
				-100));
		ret.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1.1", 0, 20, 0, -35));
		ret.add(new CompositeShape(75, 225, Shape.resistorHorizontal,
				"R1.2", 0, 20, 0, -35));
		ret.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R2", 0, 20, 0,
				-35));
		ret.add(new CompositeShape(150, 25, Shape.resistorVertical, "R3", 20, -20, 20,
				-40));
		ret.add(new CompositeShape(150, -50, Shape.ground));
		ret.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
		ret.add(new Line(new float[] { 0, 50 }, new float[] { 225,
				225 }));
		ret.add(new Line(new float[] { 150, 150 }, new float[] {
				225, 150 }));
		ret.add(new Line(new float[] { 150, 150, 250 }, new float[] { 100, 150,
				150 }));
		ret.add(new Line(new float[] { 350, 350, 400 }, new float[] { 75, 150,
				150 }));
		ret.add(new Junction(150, 150));
		ret.add(new Junction(350, 150));
		return ret;
	}

	/**
	 * First-input part of the live drawing, with the op-amp, R1.1, R2, R3 and the G1 gain label;
	 * listChildren appends the further inputs beneath it.
	 */
	private static ArrayList buildAltSchematic() {
		final ArrayList ret = new ArrayList();
		// main element
		ret.add(new CompositeShape(275, 125, Shape.opAmp, "U1", 40, -10, 40,
				-100));
		// source resistor
		ret.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1.1", 0, 20, 0, -35));
		// feedback resistor
		ret.add(new CompositeShape(350, 150, Shape.resistorHorizontal, "R2", 0, 20, 0,
				-35));
		// reference resistor
		ret.add(new CompositeShape(225, 25, Shape.resistorVertical, "R3", 20, -20, 20,
				-40));
		ret.add(new CompositeShape(225, -50, Shape.ground));
		// source feed wire
		ret.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
		// resistor connections
		ret.add(new Line(new float[] { 225, 150, 150, 325 },
				new float[] { 100, 100, 150, 150 }));
		// output connection
		ret.add(new Line(new float[] { 425, 425, 475 }, new float[] { 75, 150,
				150 }));
		// shunt feed junction
		ret.add(new Junction(425, 150));
		// gain labels
		ret.add(new TextLabel("G1", 160, 200));
		return ret;
	}

	/**
	 * One extra input row for input subIndex, drawn around y = 0 so the caller shifts it into
	 * place; the vertical line at x = 150 rises 75 units to join the row above.
	 */
	private static ArrayList buildStageSchematic(final int subIndex) {
		// indexed components
		final String si = Integer.toString(subIndex);
		final ArrayList ret = new ArrayList();
		// source resistor
		ret.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R1." + si, 0, 20,
				0, -35));
		// source feed wire
		ret.add(new Line(new float[] { 0, 50 }, new float[] { 0, 0 }));
		// resistor & line connections
		ret.add(new Line(new float[] { 150, 150 }, new float[] { 0, -75 }));
		// shunt feed junction
		ret.add(new Junction(150, -75));
		// gain labels
		ret.add(new TextLabel("G" + si, 160, 20));
		return ret;
	}

	/**
	 * Passes the sum of the linear gains, the signal frequency and the factor 100 to multiplyAll;
	 * gains are V/V here because loadProperties converts dB entries.
	 */
	private double computeGbw() {
		double ss = 0;
		for (final double a : gains) ss += a;
		return multiplyAll(ss, freq, 100);
	}

	// gain of one input branch
	private String stageGainText(final int subIndex) {
		// Uses the rounded R1.n and rounded R2, so the label shows the gain the chosen parts give
		// rather than the requested one.
		final double gain = r2 / dres[subIndex];
		return TheApp.formatString(R.string.SchGain2,
				UnitFormatter.formatScientific(gain),
				UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
	}

	@Override
	public void simulate(final int tuneType, final String[] values,
			final double[] e12, final double[] e24, final double[] e96)
			throws CalcException {
		// Only gain tuning is handled: values[0] is the base branch resistor and values[1] is R2,
		// each stored as both exact and rounded. The other branches are rebuilt from the new R2 so
		// their gains hold, and then R3 follows.
		if (tuneType == R.string.TuneLblGain) {
			try {
				dres[baseIndex] = branchRes[baseIndex] = UnitFormatter
						.parseValue(values[0]);
				r2 = r2Exact = UnitFormatter.parseValue(values[1]);
				// other branches follow the tuned R2
				for (int i = 0; i < branchRes.length; i++) {
					if (baseIndex != i) {
						branchRes[i] = r2 / gains[i];
						dres[i] = ESeries.roundToNearest(branchRes[i], e12);
					}
				}
				computeR3(e12);
			}
			catch (NumberFormatException e) {
				// Parse failures surface as CalcException carrying the parser's message.
				throw new CalcException(e.getMessage());
			}
		}
	}

	@Override
	public void runSweep(final int tuneType, final double rv, final double[] e12,
			final double[] e24, final double[] e96, final Listener lis) {
		switch (tuneType) {
		case R.string.TuneLblGain:
			// Sweeps toward the base gain target over resistor values from rv to ten times rv,
			// formatted as resistances.
			reportSweep(lis, gains[baseIndex], rv, rv * 10.0,
					UnitFormatter::formatResistance, e12);
			break;
		}
	}

	@Override
	public Choice[] getOutputs() {
		// Without a base gain there is no tuning target, so no outputs are offered.
		if (baseIndex < 0) return null;
		// resistor at gain base
		return new Choice[] {
				new Choice(R.string.TuneLblGain,
						TheApp.loadString(R.string.TuneLblGain),
						TheApp.formatString(R.string.TuneTgtGain2,
								UnitFormatter.formatScientific(gains[baseIndex]),
								UnitFormatter
										.formatDb(UnitFormatter
												.voltageToDb(gains[baseIndex]))),
						"R1." + (baseIndex + 1),
						UnitFormatter.formatResistance(dres[baseIndex]),
						OhmUnit.values(), new String[] { "R1", "R2",
								TheApp.loadString(R.string.TuneHdrDev) }) };
	}

	@Override
	public Simulation.Sweep getCircuit() {
		final ArrayList ret = new ArrayList();
		// supply
		ret.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
		final int numIn = gains.length;
		// switches
		final Switch sw = new Switch(numIn + 1, gains.length);
		sw.setConnection(0, 0, 2);
		ret.add(sw);
		for (int i = 0; i < numIn; i++) {
			// Node numbering: 1 is ground, 2 is the source, 3 is the summing node and 4 the
			// output. Input i's resistor runs from node 5+i to node 3, and its 1 Ω resistor from
			// ground to node 5+i+numIn; with two inputs that gives nodes 5, 6 and 7, 8.
			final int baseRes = 5 + i;
			ret.add(Resistor2.create(dres[i]).setNode(0, baseRes).setNode(1, 3));
			sw.setConnection(0, i + 1, baseRes);
			sw.setConnection(i + 1, 0, 1);
			for (int j = 1; j <= numIn; j++) {
				if (j == i + 1) {
					ret.add(Resistor.ofResistance(1.0).setNode(0, 1).setNode(1, baseRes + numIn));
					sw.setConnection(j, j, baseRes + numIn);
				}
				else {
					sw.setConnection(i + 1, j, baseRes);
				}
			}
		}
		// output resistor
		ret.add(Resistor2.create(r2).setNode(0, 3).setNode(1, 4));
		// main opamp
		ret.add(new OpAmp(computeGbw()).setNode(2, 4).setNode(1, 1).setNode(0, 3));
		// ground
		ret.add(new Ground().setNode(0, 1));
		// voltmeter
		ret.add(new Voltmeter().setNode(0, 1).setNode(1, 4));
		// The op-amp sits on nodes 4, 1 and 3 and is modelled from computeGbw; the voltmeter reads
		// node 4 against ground while the sweep runs at freq.
		return Simulation.Sweep.createFrequencySweep(ret, freq);
	}

	@Override
	public Component findProperty(final String name, final boolean metric) {
		// Each name maps to its exact and rounded values. R1.n is 1-based, so R1.1 reads index 0,
		// and a non-numeric suffix or an unknown name falls through to null.
		switch (name) {
		case "R2":
			return new Component(this, name, 1, r2Exact, r2);
		case "R3":
			return new Component(this, name, 1, r3Exact, r3);
		}
		if (name.startsWith("R1.")) {
			try {
				final int val = Integer.parseInt(name.substring(3)) - 1;
				if (val < branchRes.length) return new Component(this, name,
						1, branchRes[val], dres[val]);
			}
			catch (NumberFormatException e) {
			}
		}
		if (name.equals("U1")) {
			final Component o = new Component(this, name, 47,
					TheApp.loadString(R.string.LblOA));
			// The minimum gain-bandwidth detail is added only when metric is false, the same as in
			// listProperties and listElements.
			if (!metric)
				o.addDetail(TheApp.loadString(R.string.ICMinGBW),
						UnitFormatter.formatHertz(computeGbw()));
			return o;
		}
		return null;
	}

	@Override
	public ArrayList listProperties(final boolean metric) {
		final ArrayList ret = new ArrayList();
		// Order is R2, R3, then for each input its R1.n resistor followed by its Gn gain label,
		// and finally U1.
		ret.add(new Component(this, "R2", 1, r2Exact, r2));
		ret.add(new Component(this, "R3", 1, r3Exact, r3));
		final int prio = branchRes.length;
		for (int i = 0; i < prio; i++) {
			final String si = Integer.toString(i + 1);
			ret.add(new Component(this, "R1." + si, 1, branchRes[i],
					dres[i]));
			ret.add(new Component(this, "G" + si, -49,
					stageGainText(i)));
		}
		final Component o = new Component(this, "U1", 47,
				TheApp.loadString(R.string.LblOA));
		if (!metric)
			o.addDetail(TheApp.loadString(R.string.ICMinGBW),
					UnitFormatter.formatHertz(computeGbw()));
		ret.add(o);
		return ret;
	}

	@Override
	public ArrayList listElements(final boolean metric) {
		final ArrayList st = new ArrayList();
		final StringBuilder gc = new StringBuilder();
		@SuppressWarnings("unused")
		double gmax = 0;
		// Gains are recomputed from the rounded resistors and joined with spaces in the chosen
		// unit; loadProperties guarantees at least two entries, so the trailing space cut by
		// substring always exists.
		for (final double a : dres) {
			double gain = r2 / a;
			gmax = Math.max(gmax, gain);
			switch (unit) {
			case dB:
				gain = UnitFormatter.voltageToDb(gain);
			}
			gc.append(UnitFormatter.formatScientific(gain));
			gc.append(" ");
		}
		final StringPair ret = new StringPair(
				TheApp.loadString(R.string.AmpGains) + ", " + unit,
				gc.substring(0, gc.length() - 1));
		st.add(ret);
		if (!metric) st.add(new StringPair(
				TheApp.loadString(R.string.AmpGBW),
				UnitFormatter.formatHertz(computeGbw())));
		return st;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList listChildren(final boolean metric) {
		// Stacks inputs 2..count below the first, 75 units apart from y = 225; for three inputs,
		// rows 2 and 3 land at 225 and 300.
		final ArrayList ret = buildAltSchematic();
		final int count = branchRes.length;
		float y = 225;
		int idx = 1;
		// one extra input stage below the previous one
		while (idx < count) {
			idx++;
			for (final Shape s : (ArrayList<Shape>) buildStageSchematic(idx)) {
				s.shift(0, y);
				ret.add(s);
			}
			y += 75;
		}
		return ret;
	}

	@Override
	public void setValue(final String key, final double value)
			throws CalcException {
		// Negative values are rejected for every key, and zero for every key except R3. Values are
		// stored as both exact and rounded, and the other resistors are not rebalanced.
		if (value < 0) throw new CalcException(
				TheApp.formatString(R.string.SchExInvalidVal1, key));
		switch (key) {
		case "R3":
			r3Exact = value;
			r3 = value;
			break;
		default:
			if (value <= 0) throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, key));
			// An R1.n index out of range, a non-numeric suffix or any other unknown key changes
			// nothing.
			if (key.startsWith("R1.")) {
				try {
					final int pos = Integer.parseInt(key.substring(3)) - 1;
					if (pos >= 0 && pos < branchRes.length) {
						branchRes[pos] = value;
						dres[pos] = value;
					}
				}
				catch (NumberFormatException e) {
				}
				break;
			}
			switch (key) {
			case "R2":
				r2Exact = value;
				r2 = value;
				break;
			}
		}
	}

	@Override
	public void setSweep(final String key, final double value,
			final double[] e12, final double[] e24, final double[] e96)
			throws CalcException {
		// R3,R2,R1.x
		if (value < 0) throw new CalcException(
				TheApp.formatString(R.string.SchExInvalidVal1, key));
		// R2 = R3 × (1 + sum of gains), rounded, and then each branch = rounded R2 / gain, while
		// R3 keeps the given value; e.g. gains 1 and 2 with R3 = 1k give an exact R2 of 4k. A zero
		// R3 is stored with no redesign.
		switch (key) {
		case "R3":
			r3Exact = value;
			r3 = value;
			if (r3 <= 0) return;
			double g = 1;
			for (final double a : gains) g += a;
			r2Exact = r3 * g;
			r2 = ESeries.roundToNearest(r2Exact, e12);
			for (int i = 0; i < branchRes.length; i++) {
				branchRes[i] = r2 / gains[i];
				dres[i] = ESeries.roundToNearest(branchRes[i], e12);
			}
			break;
		default:
			if (value <= 0) throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, key));
			switch (key) {
			// R2 keeps the given value unrounded; the branches follow it and R3 is recomputed.
			case "R2": // R2
				r2Exact = value;
				r2 = value;
				// make branches track R2
				for (int im = 0; im < branchRes.length; im++) {
					branchRes[im] = value / gains[im];
					dres[im] = ESeries.roundToNearest(branchRes[im], e12);
				}
				computeR3(e12);
				break;
			default: // R1.x
				if (!key.startsWith("R1.")) break;
				try {
					// The chosen branch keeps the given value and sets R2 = value × its gain; e.g.
					// R1.1 = 10k with gain 2 gives an exact R2 of 20k, rounded to e12, and the
					// other branches and R3 follow. An index out of range leaves everything
					// unchanged.
					final int lk = Integer.parseInt(key.substring(3)) - 1;
					if (lk < 0 || lk >= branchRes.length) return;
					branchRes[lk] = value;
					dres[lk] = value;
					r2Exact = value * gains[lk];
					r2 = ESeries.roundToNearest(r2Exact, e12);
					for (int i = 0; i < branchRes.length; i++) {
						if (lk == i) continue;
						branchRes[i] = r2 / gains[i];
						dres[i] = ESeries.roundToNearest(branchRes[i], e12);
					}
					computeR3(e12);
				}
				catch (NumberFormatException e) {
				}
			}
		}
	}

	@Override
	public void computeAll(final double[] e12, final double[] e24,
			final double[] e96) {
		double bestSum = Double.MAX_VALUE;
		// no E-series given: use exact values
		if (e12 == null) {
			// find the greatest gain
			double m = 0;
			// With no series, R2 = 1k × the largest gain, so the smallest branch (R2 / max gain)
			// is exactly 1k; e.g. gains 1, 2 and 4 give R2 = 4k and branches of 4k, 2k and 1k.
			for (final double a : gains)
				if (a > m) m = a;
			r2Exact = 1e3 * m;
			r2 = r2Exact;
			for (int j = 0; j < gains.length; j++) {
				dres[j] = r2Exact / gains[j];
				branchRes[j] = dres[j];
			}
			computeR3(null);
			return;
		}
		double bestBase = 0;
		// Each e12 value is tried as R2, scored by the summed relative gain error of all branches
		// or by the base branch's absolute gain error; the strict < keeps the first candidate on
		// ties.
		for (final double a : e12) {
			double tot = 0;
			// tune all resistors assuming the candidate is correct
			for (int j = 0; j < dres.length; j++) {
				branchRes[j] = a / gains[j];
				dres[j] = ESeries.roundToNearest(branchRes[j], e12);
			}
			// gain error of all branches, or of the base branch only
			if (baseIndex < 0) {
				for (int j = 0; j < gains.length; j++)
					tot += Math.abs(gains[j] * dres[j] / a - 1D);
			}
			else tot = Math.abs(gains[baseIndex] - a / dres[baseIndex]);
			// track the best result
			if (tot < bestSum) {
				bestSum = tot;
				bestBase = a;
			}
		}
		// exact branch resistors for the best candidate
		double minres = Double.MAX_VALUE;
		for (int im = 0; im < branchRes.length; im++) {
			branchRes[im] = bestBase / gains[im];
			if (branchRes[im] < minres) minres = branchRes[im];
		}
		// scale so the smallest branch resistor is at least 1k
		final double m = 1e3 / minres;
		// fact is the smallest power of ten with minres × fact ≥ 1k, which puts the smallest
		// branch in [1k, 10k) and can also scale down; e.g. bestBase 4.7 with largest gain 4 gives
		// minres 1.175, m ≈ 851, ceil(log10 m) = 3 and fact 1000, so R2 = 4700.
		final double fact = Math.pow(10, Math.ceil(Math.log10(m)));
		// R2 keeps the scaled candidate unrounded, while the branches are rounded.
		r2Exact = bestBase * fact;
		r2 = r2Exact;
		for (int im = 0; im < dres.length; im++) {
			branchRes[im] = branchRes[im] * fact;
			dres[im] = ESeries.roundToNearest(branchRes[im], e12);
		}
		computeR3(e12);
	}

	@Override
	public void sweepAll(final double[] e12, final double[] e24,
			final double[] e96) {
		// Re-rounds each value from its exact counterpart using the given series, then recomputes
		// R3.
		for (int i = 0; i < dres.length; i++)
			dres[i] = ESeries.roundToNearest(branchRes[i], e12);
		r2 = ESeries.roundToNearest(r2Exact, e12);
		computeR3(e12);
	}

	@Override
	@SneakyThrows
	public void loadProperties(final ParamMap pp) {
		// @SneakyThrows lets CalcException leave although the signature declares none. Gains are
		// split on single spaces or newlines, and 2 to 64 entries are required, each converted
		// from dB when that unit is chosen and then limited to 1e-3..1e6 V/V.
		unit = (GainUnit) pp.getRaw("Unit");
		freq = pp.getDoubleOr("Freq", 100e3);
		// gains
		final String[] b = pp.getText("Gains", "").split("[ \n]");
		if (b.length < 2 || b.length > 64) throw new CalcException(
				TheApp.formatString(R.string.MathSumExGainCount2, "2",
						Integer.toString(64)));
		gains = new double[b.length];
		double cd = 0;
		try {
			for (int j = 0; j < b.length; j++) {
				cd = UnitFormatter.parseValue(b[j]);
				switch (unit) {
				case dB:
					cd = UnitFormatter.dbVoltageRatio(cd);
				}
				if (cd < 1e-3 || cd > 1e6) throw new CalcException(
						TheApp.formatString(R.string.SwNonInvExIncorrectGain1,
								b[j]));
				gains[j] = cd;
			}
		}
		catch (NumberFormatException e) {
			throw new CalcException(e.getMessage());
		}
		// base index
		baseIndex = -1;
		// A missing Base defaults to Double.MAX_VALUE, which in V/V matches no accepted gain. Base
		// is converted like the gains and compared by exact equality, and scanning from the end
		// picks the last of duplicate gains.
		cd = pp.getDoubleOr("Base", Double.MAX_VALUE);
		switch (unit) {
		case dB:
			cd = UnitFormatter.dbVoltageRatio(cd);
		}
		int j = b.length;
		while (--j >= 0) {
			if (gains[j] != cd) continue;
			baseIndex = j;
			break;
		}
		// The arrays are sized only here, so the other methods need this to have run; computeAll
		// fills their contents.
		branchRes = new double[gains.length];
		dres = new double[gains.length];
	}
}
