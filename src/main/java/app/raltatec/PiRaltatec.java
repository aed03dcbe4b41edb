/*
 * Designs a pi-shaped three-resistor network that gives a requested voltage attenuation between
 * given source and load resistances, in single-ended or balanced form. computeAll turns the loaded
 * attenuation, zIn and zOut into exact nominal resistances, and sweepAll rounds them to E24
 * values. setValue and setSweep let single resistors be overridden, and the impedance and
 * attenuation helpers always evaluate the current values, not the nominals. The listing, schematic
 * and simulation methods all read that shared state, so loadProperties and computeAll must run
 * before their output means anything. mapValues keeps the linear and dB attenuation inputs in
 * step.
 */
package app.raltatec;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.stamp.Element;
import app.stamp.Ground;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

/*
 * Models a pi-type resistive raltatec. Allows for unbalanced (single-ended) or balanced connections at the input and output.
 */
final class PiRaltatec extends CircuitElement implements Simulation {

	/**
	 * A value of -1 marks a resistor that is not computed or is left out. nominalR* hold the exact
	 * design values, and valueR* hold the values actually used in every evaluation.
	 */
	private double attenuation = 0, zIn = 0, zOut = 0, nominalR1 = -1, nominalR2 = -1, nominalR3 = -1, valueR1 = -1, valueR2 = -1, valueR3 = -1;

	private Connection connection = Connection.SingleEnded;

	PiRaltatec(int id) {
		super(RaltatecType.PIRaltatec, id);

		// Att and AttDb describe the same quantity: 20·log10(2) = 6.0206 and 20·log10(10000) = 80,
		// and the defaults 6 and 15.56 also match.
		AbstractMap ps = getPropertySet();
		ps.put("Att", new Message(3, R.string.AttInAtt, "6", 2.0, 10000.0));
		ps.put("AttDb", new Message(3, R.string.AttInAttDb, "15.56", 6.0206, 80.0));
		ps.put("In", new Message(3, R.string.AttInZin, "120", 1.0, 10000.0));
		ps.put("Out", new Message(3, R.string.AttInZout, "75", 1.0, 10000.0));
		ps.put("Conn", new Message(5, R.string.AttInConn, connection, Connection.values()));
	}

	/*
	 * Drawing of the balanced network: R2 in both the upper and the lower line.
	 */
	private static ArrayList balancedSchematic() {

		ArrayList s = new ArrayList();
		float h = 125;

		// R1 and R3 sit at x = h-25 and x = h+150 as shunts between the signal lines at y = +150
		// and y = -150. R2 is drawn once in each line.
		s.add(new CompositeShape(h - 25, 25, Shape.resistorVertical, "R1", +20, -40, +20, -70));
		s.add(new CompositeShape(h + 25, 150, Shape.resistorHorizontal, "R2", -25, +20, +15, +20));
		s.add(new CompositeShape(h + 25, -150, Shape.resistorHorizontal, "R2", -25, -35, +15, -35));
		s.add(new CompositeShape(h + 150, 25, Shape.resistorVertical, "R3", +20, -40, +20, -70));
		s.add(new Line(new float[] { 0, h }, new float[] { 150, 150 }));
		s.add(new Line(new float[] { 0, h }, new float[] { -150, -150 }));
		s.add(new Line(new float[] { h + 100, h + 325 }, new float[] { 150, 150 }));
		s.add(new Line(new float[] { h + 100, h + 325 }, new float[] { -150, -150 }));

		s.add(new Line(new float[] { h - 25, h - 25 }, new float[] { +50, +150 }));
		s.add(new Line(new float[] { h - 25, h - 25 }, new float[] { -150, -50 }));
		s.add(new Line(new float[] { h + 150, h + 150 }, new float[] { +50, +150 }));
		s.add(new Line(new float[] { h + 150, h + 150 }, new float[] { -150, -50 }));

		s.add(new Junction(h - 25, -150));
		s.add(new Junction(h - 25, 150));
		s.add(new Junction(h + 150, -150));
		s.add(new Junction(h + 150, 150));

		s.add(new TextLabel("A", h - 50, -225));
		s.add(new TextLabel("G", h - 50, -250));

		s.add(new TextLabel("Zi", 0, 0));
		s.add(new TextLabel("Zo", h + 325, 0, 1));

		return s;
	}

	/*
	 * Drawing of the single-ended network: R2 in the upper line, a common ground line below.
	 */
	static ArrayList singleEndedSchematic() {

		ArrayList schem = new ArrayList();
		float h = 125;

		// The shunt resistors join the upper line at y = 150 to the common line at y = 0, which
		// runs across the whole width.
		schem.add(new CompositeShape(h-25, 75, Shape.resistorVertical, "R1", +20, -40, +20, -70));
		schem.add(new CompositeShape(h+25, 150, Shape.resistorHorizontal, "R2", -25, +20, +15, +20));
		schem.add(new CompositeShape(h+150, 75, Shape.resistorVertical, "R3", +20, -40, +20, -70));
		schem.add(new Line(new float[] {0, h}, new float[] {150, 150}));
		schem.add(new Line(new float[] {h+100, h+325}, new float[] {150, 150}));
		schem.add(new Line(new float[] {h-25, h-25}, new float[] {+100, +150}));
		schem.add(new Line(new float[] {h+150, h+150}, new float[] {+100, +150}));
		schem.add(new Line(new float[] {0, h + 325}, new float[] {0, 0}));
		schem.add(new Junction(h-25, 0));
		schem.add(new Junction(h-25, 150));
		schem.add(new Junction(h+150, 0));
		schem.add(new Junction(h+150, 150));

		schem.add(new TextLabel("A", h-50, -50));
		schem.add(new TextLabel("G", h-50, -75));

		schem.add(new TextLabel("Zi", 0, 60));
		schem.add(new TextLabel("Zo", h + 325, 60, 1));

		return schem;
	}

	/*
	 * Returns the impedance of the raltatec looking into the + terminal (+/- in balanced version) of the input. If a single-ended raltatec is used then this will be the input impedance of the entire network.
	 */
	private double inputImpedance() {
		// The chain is built outward from the load: zOut in parallel with R3, plus the series R2
		// (twice when balanced), then in parallel with R1. A shunt whose value is not positive is
		// treated as absent.
		double r = zOut;
		if (valueR3 > 0)
			r = valueR3 * r / (valueR3 + r);
		r += valueR2;
		if (connection == Connection.Balanced)
			r += valueR2;
		if (valueR1 > 0)
			r = valueR1 * r / (valueR1 + r);
		return r;
	}

	/*
	 * Returns the impedance of the raltatec looking into the + terminal (+/- in balanced version) of the output. If a single-ended raltatec is used then this will be the output impedance of the entire network.
	 */
	private double outputImpedance() {
		// Mirrors inputImpedance from the other side, starting from the source resistance zIn and
		// ending with R3 in parallel.
		double r = zIn;
		if (valueR1 > 0)
			r = valueR1 * r / (valueR1 + r);
		r += valueR2;
		if (connection == Connection.Balanced)
			r += valueR2;
		if (valueR3 > 0)
			r = valueR3 * r / (valueR3 + r);
		return r;
	}

	/*
	 * Returns the voltage ratio from in to out while the output is terminated. Load and source impedances are taken into account.
	 */
	private double voltageAttenuation() {
		// Load in parallel with R3.
		double load = zOut;
		if (valueR3 > 0)
			load = load * valueR3 / (load + valueR3);
		double series = valueR2;
		if (connection == Connection.Balanced)
			series += valueR2;
		double r = series + load;
		// Impedance seen behind the source resistance.
		double shunt = r;
		if (valueR1 > 0)
			shunt = r * valueR1 / (valueR1 + r);

		// This is the inverse of two dividers: zIn against the shunted network, then the series
		// arm against the loaded output. With the defaults (K=6, zIn=120, zOut=75, R1=888,
		// R2=92.5, R3≈120.65) load≈46.25, r≈138.75 and shunt≈120, so the result is
		// 1/(0.5·46.25/138.75) = 6.
		return 1 / (shunt / (zIn + shunt) * load / r);
	}

	private boolean hasSolution() {
		// Only R2 is checked because it is the one resistor that computeAll never omits. It stays
		// -1 after a failed design, and becomes 0 when denSqr is exactly 0.
		return nominalR2 > 0;
	}

	private void resetResistances() {
		valueR1 = valueR2 = valueR3 = nominalR1 = nominalR2 = nominalR3 = -1;
	}

	@Override
	public Simulation.Sweep getCircuit() {
		if (!hasSolution())
			return Simulation.Sweep.createEmpty();
		ArrayList spice = new ArrayList();
		Element meter;
		switch (connection) {
			default:
				// Node 1 is ground and the source drives node 2. zIn feeds node 3, R1 shunts node
				// 3 to ground, R2 runs from node 3 to node 4, and R3 and zOut load node 4, which
				// the meter reads against ground.
				spice.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
				spice.add(Resistor.ofResistance(zIn).setNode(0, 2).setNode(1, 3));
				spice.add(Resistor2.create(valueR1).setNode(0, 1).setNode(1, 3));
				spice.add(Resistor2.create(valueR2).setNode(0, 3).setNode(1, 4));
				spice.add(Resistor2.create(valueR3).setNode(0, 1).setNode(1, 4));
				spice.add(Resistor.ofResistance(zOut).setNode(0, 1).setNode(1, 4));
				spice.add(new Ground().setNode(0, 1));
				meter = new Voltmeter().setNode(0, 1).setNode(1, 4);
				break;
			case Balanced:
				spice.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
				spice.add(Resistor.ofResistance(zIn).setNode(0, 2).setNode(1, 3));
				spice.add(Resistor2.create(valueR1).setNode(0, 1).setNode(1, 3));
				// When balanced, each line carries one R2: the upper one runs from node 3 to node
				// 5 and the lower one from ground to node 4. R3, zOut and the meter all sit across
				// nodes 4 and 5.
				spice.add(Resistor2.create(valueR2).setNode(0, 3).setNode(1, 5));
				spice.add(Resistor2.create(valueR2).setNode(0, 1).setNode(1, 4));
				spice.add(Resistor2.create(valueR3).setNode(0, 4).setNode(1, 5));
				spice.add(Resistor.ofResistance(zOut).setNode(0, 4).setNode(1, 5));
				spice.add(new Ground().setNode(0, 1));
				meter = new Voltmeter().setNode(0, 4).setNode(1, 5);
				break;
		}
		spice.add(meter);
		return Simulation.Sweep.createMagnitude(spice);
	}

	@Override
	public Component findProperty(String name, boolean includeAll) {
		double v, nv;
		switch (name) {
			// Unknown names yield null. R1 and R3 are reported only if they are present or
			// includeAll is set, while R2 is always reported.
			default:
				return null;
			case "R1":
				if (includeAll || valueR1 > 0) {
					v = valueR1;
					nv = nominalR1;
				} else
					return null;
				break;
			case "R2":
				v = valueR2;
				nv = nominalR2;
				break;
			case "R3":
				if (includeAll || valueR3 > 0) {
					v = valueR3;
					nv = nominalR3;
				} else
					return null;
				break;
		}
		return new Component(this, name, 1, nv, v);
	}

	@Override
	public ArrayList listProperties(boolean includeAll) {
		ArrayList p = new ArrayList();
		// The three resistors are listed every time, even with -1 values. The derived Zi, Zo, A
		// and G entries are filled only when a solution exists, otherwise they get placeholder
		// text.
		p.add(new Component(this, "R1", 2, nominalR1, valueR1));
		p.add(new Component(this, "R2", 2, nominalR2, valueR2));
		p.add(new Component(this, "R3", 2, nominalR3, valueR3));
		if (hasSolution()) {
			p.add(new Component(this, "Zi", -49, UnitFormatter.formatResistanceNoUnit(inputImpedance())));
			p.add(new Component(this, "Zo", -49, UnitFormatter.formatResistanceNoUnit(outputImpedance())));
			double voltageAttenuation = voltageAttenuation();
			p.add(new Component(this, "A", -49, TheApp.formatString(R.string.AttSchAtt2, UnitFormatter.formatScientific(voltageAttenuation), UnitFormatter.formatDb(UnitFormatter.voltageToDb(voltageAttenuation)))));
			// Gain is the reciprocal of the attenuation, so with K = 6 the gain is about 0.167,
			// which is about -15.56 dB.
			voltageAttenuation = 1 / voltageAttenuation;
			p.add(new Component(this, "G", -49, TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatScientific(voltageAttenuation), UnitFormatter.formatDb(UnitFormatter.voltageToDb(voltageAttenuation)))));
		} else {
			p.add(new Component(this, "Zi", -49, ""));
			p.add(new Component(this, "Zo", -49, ""));
			p.add(new Component(this, "A", -49, TheApp.formatString(R.string.AttSchAtt2, "\u221e", "\u221e")));
			p.add(new Component(this, "G", -49, TheApp.formatString(R.string.AmpSchGain2, "0", "\u2212\u221e")));
		}
		return p;
	}

	@Override
	public float[][] getPoints() {
		// Returns a fixed table that does not depend on the state.
		return new float[][] {
			new float[] {1, 1},
			new float[] {1, 1},
			new float[] {1},
		};
	}

	@Override
	public ArrayList listElements(boolean includeAll) {

		ArrayList desc = new ArrayList();
		StringPair text;

		// With a solution, four rows are produced: attenuation, gain, input impedance and output
		// impedance. Otherwise there is a single row with an empty label.
		if (hasSolution()) {
			double voltageAttenuation = voltageAttenuation();
			desc.add(new StringPair(TheApp.loadString(R.string.AttAtt), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(voltageAttenuation), UnitFormatter.formatDb(UnitFormatter.voltageToDb(voltageAttenuation)))));
			voltageAttenuation = 1 / voltageAttenuation;
			desc.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(voltageAttenuation), UnitFormatter.formatDb(UnitFormatter.voltageToDb(voltageAttenuation)))));
			desc.add(new StringPair(TheApp.loadString(R.string.AttZin), UnitFormatter.formatResistance(inputImpedance())));
			text = new StringPair(TheApp.loadString(R.string.AttZout), UnitFormatter.formatResistance(outputImpedance()));
		} else
			text = new StringPair("", TheApp.loadString(R.string.SchNoSolution));
		desc.add(text);

		return desc;
	}

	@Override
	public ArrayList listChildren(boolean includeAll) {
		// The drawing is chosen again on every call from the current connection.
		return connection == Connection.Balanced ? balancedSchematic() : singleEndedSchematic();
	}

	private enum Connection {
		SingleEnded(R.string.AttInSE), Balanced(R.string.AttInBal);
		private final String label;

		Connection(int i) {
			// The label is resolved once, when the enum is initialised, and toString returns it so
			// the Conn choice displays it.
			label = TheApp.loadString(i);
		}

		@Override
		public String toString() {
			return label;
		}
	}

	@Override
	public void computeAll(double[] e24, double[] e96, double[] e192) {
		// The reset comes first so that a resistor skipped by a zero denominator keeps -1, which
		// the impedance helpers treat as absent.
		resetResistances();
		double den = 4 * zIn;
		// With K=6, zIn=120 and zOut=75: denSqr = 36·75 − 480 = 2220. A negative value means these
		// impedances cannot reach this attenuation.
		double denSqr = attenuation * attenuation * zOut - den;
		if (denSqr < 0) {
			// There is no solution
			resetResistances();
			return;
		}

		// For the defaults: 2700 + 4·(−5)·120 = 300, so R1 = 2220·120/300 = 888.
		den = attenuation * attenuation * zOut + 4 * (1 - attenuation) * zIn;
		if (den == 0) {
			// R1 is left out.
		} else if (den < 0) {
			// There is no solution.
			resetResistances();
			return;
		} else
			nominalR1 = denSqr * zIn / den;
		// For the defaults: 2220/24 = 92.5.
		nominalR2 = denSqr / (4 * attenuation);
		// For the defaults: 2·6·75 + 480 = 1380, so R3 = 2220·75/1380 ≈ 120.65.
		den = (attenuation - 4) * attenuation * zOut + 4 * zIn;
		if (den == 0) {
			// R3 is left out.
		} else if (den < 0) {
			// There is no solution.
			resetResistances();
			return;
		} else
			nominalR3 = denSqr * zOut / den;

		if (connection == Connection.Balanced)
			nominalR2 *= 0.5;
		sweepAll(e24, e96, e192);
	}

	@Override
	public void setValue(String name, double val) throws CalcException {
		// Zero and negative values are rejected before any field is touched. An unmatched name is
		// then ignored without error.
		if (val <= 0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		switch (name) {
			case "R1":
				nominalR1 = val;
				valueR1 = nominalR1;
				break;
			case "R2":
				nominalR2 = val;
				valueR2 = nominalR2;
				break;
			case "R3":
				nominalR3 = val;
				valueR3 = nominalR3;
				break;
		}
	}

	@Override
	public void setSweep(String label, double val, double[] e24, double[] e96, double[] e192) throws CalcException {
		if (val <= 0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
		switch (label) {
			case "R1":
				// A swept value must stay within 20 % of the nominal value, for example 74 to 111
				// around R2 = 92.5. If the nominal is -1, the ratio is negative, so every positive
				// value fails the test.
				if (Math.abs(val / nominalR1 - 1) > 0.2)
					throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, label, UnitFormatter.formatResistance(val)));
				valueR1 = val;
				break;
			case "R2":
				if (Math.abs(val / nominalR2 - 1) > 0.2)
					throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, label, UnitFormatter.formatResistance(val)));
				valueR2 = val;
				break;
			case "R3":
				if (Math.abs(val / nominalR3 - 1) > 0.2)
					throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, label, UnitFormatter.formatResistance(val)));
				valueR3 = val;
				break;
		}
	}

	@Override
	public void sweepAll(double[] e24, double[] e96, double[] e192) {
		// Each nominal value is rounded to its nearest E24 value.
		valueR1 = ESeries.roundToNearest(nominalR1, e24);
		valueR2 = ESeries.roundToNearest(nominalR2, e24);
		valueR3 = ESeries.roundToNearest(nominalR3, e24);
	}

	@Override
	public void loadProperties(ParamMap p) throws CalcException {
		attenuation = p.getDouble("Att");
		zIn = p.getDouble("In");
		zOut = p.getDouble("Out");
		// The raw Conn entry is cast directly to the enum, so it must be a Connection value. AttDb
		// is not read here, because mapValues keeps Att in line with it.
		connection = (Connection) p.getRaw("Conn");
	}

	@Override
	public Map mapValues(Object src, Object val) {
		// Changing Att rewrites AttDb, and changing AttDb rewrites Att. For example, 6 becomes
		// about 15.56 dB. Unparseable or out-of-range input clears the other field, and any other
		// source returns null.
		if (src.equals("Att")) {
			HashMap upd = new HashMap();
			try {
				double v = UnitFormatter.parseValue(val.toString());
				if (v > 0) {
					upd.put("AttDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(v)));
					return upd;
				}
			} catch (NumberFormatException e) {
			}
			upd.put("AttDb", "");
			return upd;
		} else if (src.equals("AttDb")) {
			HashMap upd = new HashMap();
			try {
				double v = UnitFormatter.parseValue(val.toString());
				// Zero dB is allowed here, unlike a linear value of zero, because it maps to a
				// ratio of 1.
				if (v >= 0) {
					upd.put("Att", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(v)));
					return upd;
				}
			} catch (NumberFormatException e) {
			}
			upd.put("Att", "");
			return upd;
		} else
			return null;
	}
}
