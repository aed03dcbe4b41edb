/*
 * Designs and simulates a diplexer: a low-pass and a high-pass LC ladder fed from one source
 * through a common input node, each ending in its own termination resistor, with an optional
 * series LC pair shunting that input. loadProperties reads the cutoffs, ripple, order, response
 * and termination and sizes the value arrays, so it must run before computeAll, which scales a
 * prototype into element values. setSweep and sweepAll then adjust the working values. Index 0 of
 * each array holds the shunt pair, low-pass elements follow from index 1 and high-pass elements
 * come after them, and property tags number each element one above its index. getCircuit turns the
 * working values into a gain-sweep netlist, and buildSchematic draws the circuit for the current
 * order.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Element;
import app.stamp.Ground;
import app.stamp.Inductor;
import app.stamp.Resistor;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

public class DiplexerFilter extends CircuitElement implements Simulation {
	private double ripple;
	/**
	 * Cutoff frequencies in hertz, set by loadProperties from the entered value times 1e6.
	 */
	private double lowCutoff;
	private double highCutoff;
	/**
	 * Source and load resistance in ohms, and the reference impedance used when scaling the
	 * prototype.
	 */
	private double termination;
	private int order;
	private FilterResponse approximation;
	/**
	 * Designed values from computeAll, kept as the reference for the 10% limits in setSweep and
	 * for rounding in sweepAll.
	 */
	private double[] nominalC;
	private double[] nominalL;
	/**
	 * Working values changed by setSweep and sweepAll; getCircuit reads these, not the nominal
	 * ones.
	 */
	private double[] capacitances;
	private double[] inductances;

	DiplexerFilter(int id) {
		super(FilterKind.DiplexerLPFHPF, id);
		
		// set defaults
		ripple = 0.0;
		lowCutoff = 0.0;
		highCutoff = 0.0;
		termination = 0.0;
		order = 0;
		approximation = FilterResponse.Butterworth;
		nominalC = null;
		nominalL = null;
		capacitances = null;
		inductances = null;
		
		// add properties
		AbstractMap q = getPropertySet();
		// These keys must match the ones loadProperties reads back.
		q.put("L", new Message(3, R.string.FltInCornerFreqLPFM, "1", 1.0e-6, 10000.0));
		q.put("H", new Message(3, R.string.FltInCornerFreqHPFM, "1", 1.0e-6, 10000.0));
		q.put("RdB", new Message(3, R.string.FltInRipple, "1", 1.0e-3, 3.0));
		q.put("O", new Message(5, R.string.FltInOrder, 5, new Integer[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}));
		q.put("R", new Message(5, R.string.ImpMatchInType, approximation, FilterResponse.values()));
		q.put("T", new Message(3, R.string.FltInRsrcRterm, "50", 1.0, 1.0e6));
	}

	/**
	 * Builds a fixed drawing with four inductors and four capacitors, two terminations and labeled
	 * low-pass and high-pass outputs. It does not depend on any instance's order.
	 */
	static ArrayList buildLayout() {
		ArrayList result = new ArrayList();
		
		// sources and loads
		result.add(new CompositeShape(50.0f, 125.0f, Shape.resistorVertical, "Rs", 20.0f, -20.0f, 20.0f, -20.0f));
		result.add(new CompositeShape(475.0f, 125.0f, Shape.resistorVertical, "Rt", 20.0f, -20.0f, 20.0f, -20.0f));
		result.add(new CompositeShape(475.0f, -125.0f, Shape.resistorVertical, "Rt", 20.0f, -20.0f, 20.0f, -20.0f));
		
		// first reactance
		result.add(new CompositeShape(125.0f, 0.0f, Shape.capacitorVertical, "C1", 10.0f, 0.0f, 10.0f, 0.0f));
		result.add(new CompositeShape(125.0f, -75.0f, Shape.inductorVertical, "L1", 25.0f, -50.0f, 25.0f, -50.0f));
		
		// remaining reactances
		result.add(new CompositeShape(200.0f, 150.0f, Shape.inductorHorizontal, "L2", 0.0f, 20.0f, 0.0f, 20.0f));
		result.add(new CompositeShape(350.0f, 150.0f, Shape.inductorHorizontal, "L3", 0.0f, 20.0f, 0.0f, 20.0f));
		result.add(new CompositeShape(325.0f, 100.0f, Shape.capacitorVertical, "C2", 10.0f, 0.0f, 10.0f, 0.0f));
		result.add(new CompositeShape(225.0f, -50.0f, Shape.capacitorHorizontal, "C3", 0.0f, 30.0f, 0.0f, 30.0f));
		result.add(new CompositeShape(375.0f, -50.0f, Shape.capacitorHorizontal, "C4", 0.0f, 30.0f, 0.0f, 30.0f));
		result.add(new CompositeShape(325.0f, -75.0f, Shape.inductorVertical, "L4", 25.0f, -50.0f, 25.0f, -50.0f));
		
		// grounds
		result.add(new CompositeShape( 50.0f,   50.0f, Shape.ground));
		result.add(new CompositeShape(325.0f,   50.0f, Shape.ground));
		result.add(new CompositeShape(475.0f,   50.0f, Shape.ground));
		result.add(new CompositeShape(125.0f, -200.0f, Shape.ground));
		result.add(new CompositeShape(325.0f, -200.0f, Shape.ground));
		result.add(new CompositeShape(475.0f, -200.0f, Shape.ground));
		
		// wiring
		result.add(new Line(new float[] { 50.0f, 175.0f, 175.0f, 200.0f }, new float[] { 150.0f, 150.0f, -50.0f, -50.0f }));
		result.add(new Line(new float[] { 125.0f, 125.0f }, new float[] {  25.0f, 150.0f }));
		result.add(new Line(new float[] { 325.0f, 325.0f }, new float[] { 125.0f, 150.0f }));
		result.add(new Line(new float[] { 275.0f, 350.0f }, new float[] { -50.0f, -50.0f }));
		result.add(new Line(new float[] { 425.0f, 475.0f, 475.0f }, new float[] { -50.0f, -50.0f, -100.0f }));
		result.add(new Junction(125.0f, 150.0f));
		result.add(new Junction(175.0f, 150.0f));
		result.add(new Junction(325.0f, 150.0f));
		result.add(new Junction(325.0f, -50.0f));
		
		// text labels
		result.add(new TextLabel(475.0f, 160.0f, TheApp.loadString(R.string.FltSchLP)));
		result.add(new TextLabel(475.0f, -40.0f, TheApp.loadString(R.string.FltSchHP)));
		
		return result;
	}

	/**
	 * Fills indices 1 and up from the prototype values g, where n is g's length. For n = 5, the
	 * low-pass inductors 1–3 come from g0, g2 and g4, and the capacitors 1–2 from g1 and g3. The
	 * high-pass capacitors 3–5 come from g0, g2 and g4, and the inductors 4–5 from g1 and g3. Both
	 * arrays then fill indices 1..n, which the order + 1 length from loadProperties holds as long
	 * as n does not exceed the order.
	 */
	private void applyElementValues(double[] g) {
		int n = g.length;
		double r0 = termination;
		double factor;
		double omega;
		double resistance;
		int i, k;

		// map low-pass filter to scaled low-pass filter
		resistance = r0;
		// Low-pass scaling: L = R·g/ω and C = g/(ω·R), with ω taken at the low cutoff.
		omega = 2.0 * Math.PI * lowCutoff;
		factor = resistance / omega;
		for (i = 0, k = 1; i < n; ++k, i += 2)
			inductances[k] = nominalL[k] = factor * g[i];
		factor = 1.0 / (omega * resistance);
		for (i = 1, k = 1; i < n; ++k, i += 2)
			capacitances[k] = nominalC[k] = factor * g[i];

		// map low-pass filter to high-pass filter
		resistance = r0;
		omega = 2.0 * Math.PI * highCutoff;
		factor = resistance / (1.0 / omega);
		// The low-to-high transform turns series inductors into series capacitors C = 1/(ω·R·g)
		// and shunt capacitors into shunt inductors L = R/(ω·g). Their indices start right after
		// the n>>>1 low-pass capacitors and the (n+1)>>>1 low-pass inductors.
		for (i = 0, k = 1 + (n >>> 1); i < n; ++k, i += 2)
			capacitances[k] = nominalC[k] = 1.0 / (factor * g[i]);
		factor = 1.0 / (resistance * (1.0 / omega));
		for (i = 1, k = 1 + (n + 1 >>> 1); i < n; ++k, i += 2)
			inductances[k] = nominalL[k] = 1.0 / (factor * g[i]);
	}
	
	/**
	 * Walks the low-pass ladder from the load back toward the input, starting from the
	 * termination. Odd steps work with a series inductor reactance jωL and even steps with a shunt
	 * capacitor admittance jωC.
	 */
	private Complex lowPassMatrix(double w) {
		// initialize
		Complex result = new Complex(termination, 0.0);
		// Starts one past the last low-pass inductor and the last low-pass capacitor and
		// pre-decrements, so for order 5 the steps use L3, C2, L2, C1 and L1.
		int i = 1 + (order + 1 >>> 1);
		int j = 1 + (order >>> 1);
		
		// loop through nodes
		for (int k = order; k > 0; --k)
			if ((k & 1) == 0)
				result.reciprocal().addParts(0.0, capacitances[--j] * w).reciprocalInPlace();
			else
				result.addPartsInPlace(0.0, inductances[--i] * w);
		
		return result;
	}

	private Complex highPassMatrix(double w) {
		// initialize
		Complex result = new Complex(termination, 0.0);
		// Both counters start at order + 1, one past the last high-pass element. For order 5 the
		// steps use capacitor 5, inductor 5, capacitor 4, inductor 4 and capacitor 3.
		int i = 1 + (order + 1 >>> 1) + (order >>> 1);
		int j = 1 + (order >>> 1) + (order + 1 >>> 1);
		
		// loop through nodes
		for (int k = order; k > 0; --k)
			if ((k & 1) == 0)
				result.reciprocal().addParts(0.0, -1.0 / (inductances[--i] * w)).reciprocalInPlace();
			else
				result.addPartsInPlace(0.0, -1.0 / (capacitances[--j] * w));
		
		return result;
	}

	/**
	 * Gives the resonance 1/(2π√(LC)) of the shunt pair, or an empty string when computeAll left
	 * the pair at −1.
	 */
	private String getFrequencyLabel() {
		double cap = capacitances[0];
		double ind = inductances[0];
		if (ind > 0.0 && cap > 0.0) {
			double s = Math.sqrt(cap * ind);
			return UnitFormatter.formatHertz(1.0 / (s * 2.0 * Math.PI));
		} else
			return "";
	}
	
	/**
	 * Draws the shunt pair at the input, then one section per step, each holding a low-pass series
	 * L with shunt C and a high-pass series C with shunt L, placed 150 units apart. Labels use the
	 * tag numbering, so with k low-pass capacitors and q low-pass inductors, the high-pass parts
	 * of section i are named C(k+i) and L(q+i).
	 */
	private ArrayList buildSchematic() {
		int n = order;
		int q = n + 1 >>> 1;
		int k = n >>> 1;
		ArrayList result = new ArrayList();
		int i, j;
		float x, x1;
		
		// input with shunt LC
		result.add(new CompositeShape(50.0f, 0.0f, Shape.capacitorVertical, "C1", 10.0f, 5.0f, 60.0f, 5.0f));
		result.add(new CompositeShape(50.0f, -75.0f, Shape.inductorVertical, "L1", 25.0f, -50.0f, 25.0f, -75.0f));
		result.add(new CompositeShape(50.0f, -200.0f, Shape.ground));
		result.add(new Line(new float[] { 0.0f, 100.0f, 100.0f, 125.0f }, new float[] { 150.0f, 150.0f, -50.0f, -50.0f }));
		result.add(new Line(new float[] { 50.0f, 50.0f }, new float[] { 25.0f, 150.0f }));
		result.add(new Junction(50.0f, 150.0f));
		
		// nodes, numbered from 2 since index 1 is the shunt LC
		for (x = 125.0f, i = 2, j = (n >>> 1) + 1; i <= j; ++i, x += 150.0f) {
			result.add(new CompositeShape(x, 150.0f, Shape.inductorHorizontal, "L" + i, 0.0f, 20.0f, 0.0f, -25.0f));
			result.add(new CompositeShape(x + 125.0f, 75.0f, Shape.capacitorVertical, "C" + i, -40.0f, 0.0f, -10.0f, -45.0f, 1));
			result.add(new CompositeShape(x + 125.0f, 25.0f, Shape.ground));
			result.add(new Line(new float[] { x + 125.0f, x + 125.0f }, new float[] { 100.0f, 150.0f }));
			result.add(new CompositeShape(x + 25.0f, -50.0f, Shape.capacitorHorizontal, "C" + (k + i), 0.0f, 30.0f, 0.0f, -45.0f));
			result.add(new CompositeShape(x + 125.0f, -75.0f, Shape.inductorVertical, "L" + (q + i), -50.0f, -75.0f, -10.0f, -100.0f, 1));
			result.add(new CompositeShape(x + 125.0f, -200.0f, Shape.ground));
			result.add(new Line(new float[] { x + 75.0f, x + 150.0f }, new float[] { -50.0f, -50.0f }));
			result.add(new Junction(x + 125.0f, -50.0f));
			if (i > 1)
				result.add(new Junction(x - 25.0f, 150.0f));
		}
		
		// An odd order adds one more series inductor and series capacitor past the last section
		// and puts the outputs 125 units further on. An even order ends at the last shunt node.
		if ((order & 1) != 0) {
			result.add(new CompositeShape(x, 150.0f, Shape.inductorHorizontal, "L" + i, 0.0f, 20.0f, 0.0f, -25.0f));
			x1 = x + 125.0f;
			result.add(new Line(new float[] { x + 125.0f, x + 175.0f }, new float[] { 150.0f, 150.0f }));
			if (i > 1)
				result.add(new Junction(x - 25.0f, 150.0f));
			result.add(new CompositeShape(x + 25.0f, -50.0f, Shape.capacitorHorizontal, "C" + (k + i), 0.0f, 30.0f, 0.0f, -45.0f));
			result.add(new Line(new float[] { x + 75.0f, x + 175.0f }, new float[] { -50.0f, -50.0f }));
		}
		else {
			x1 = x - 25.0f;
			result.add(new Line(new float[] { x1, x1 + 50.0f }, new float[] { 150.0f, 150.0f }));
			result.add(new Line(new float[] { x1 - 25.0f, x1 + 50.0f }, new float[] { -50.0f, -50.0f }));
			result.add(new Junction(x1, 150.0f));
		}
		
		// output labels
		result.add(new TextLabel(x1, 160.0f, TheApp.loadString(R.string.FltSchLP)));
		result.add(new TextLabel(x1, -40.0f, TheApp.loadString(R.string.FltSchHP)));
		result.add(new TextLabel("F1", 75.0f, -200.0f));

		return result;
	}

	@Override
	public final Simulation.Sweep getCircuit() {
		ArrayList items = new ArrayList();
		Element e;
		int n = order;
		int n0 = n & 1;
		int q = (n >>> 1) + 1;
		int k = n >>> 1;
		int i, j, n1;

		// source
		items.add((new app.stamp.Sweep()).setNode(0, 1).setNode(1, 2));
		items.add(Resistor.ofResistance(termination).setNode(0, 2).setNode(1, 3));
		
		// low-pass section
		for (i = 1, j = 3, n1 = k; i <= n1; ++i) {
			e = Inductor.ofInductance(inductances[i]);
			items.add(e.setNode(0, j).setNode(1, ++j));
			e = Capacitor.create(capacitances[i]);
			items.add(e.setNode(0, 1).setNode(1, j));
		}
		if (n0 == 1) {
			e = Inductor.ofInductance(inductances[i]);
			items.add(e.setNode(0, j).setNode(1, ++j));
		}

		// low-pass terminator and meter
		items.add(Resistor.ofResistance(termination).setNode(0, 1).setNode(1, j));
		items.add((new Voltmeter()).setNode(0, 1).setNode(1, j));
		
		// high-pass section, indices continue after the low-pass ones
		for (n1 = k + i; i < n1; ++i) {
			e = Capacitor.create(capacitances[i]);
			items.add(e.setNode(0, i == q ? 3 : j).setNode(1, ++j));
			// Shifting by n0 skips the extra low-pass inductor of an odd order. For order 5, i = 3
			// and 4 select inductors 4 and 5.
			e = Inductor.ofInductance(inductances[n0 + i]);
			items.add(e.setNode(0, 1).setNode(1, j));
		}
		if (n0 == 1) {
			e = Capacitor.create(capacitances[i]);
			items.add(e.setNode(0, i == q ? 3 : j).setNode(1, ++j));
		}

		// high-pass terminator and meter
		items.add(Resistor.ofResistance(termination).setNode(0, 1).setNode(1, j));
		items.add((new Voltmeter()).setNode(0, 1).setNode(1, j));
		
		// optional LC shunt
		if (inductances[0] >= 0.0 && capacitances[0] > 0.0) {
			e = Capacitor.create(capacitances[0]);
			items.add(e.setNode(0, 3).setNode(1, ++j));
			e = Inductor.ofInductance(inductances[0]);
			items.add(e.setNode(0, 1).setNode(1, j));
		}

		// ground node
		items.add((new Ground()).setNode(0, 1));
		
		// The gain sweep is centered on the geometric mean of the cutoffs, so 1 MHz and 4 MHz give
		// 2 MHz.
		return Simulation.Sweep.createGainSweep(items, Math.sqrt(lowCutoff * highCutoff));
	}

	@Override
	public final Component findProperty(String tag, boolean full) {
		Component result;
		int i;
		char c;
		String s;
		
		// A tag such as "C3" maps to index 2. A non-numeric suffix or a letter other than C or L
		// yields null.
		c = (tag.length() > 0) ? tag.charAt(0) : 0;
		result = null;
		if (c == 'C') {
			try {
				s = tag.substring(1);
				i = Integer.parseInt(s) - 1;
				if (i < nominalC.length)
					result = new Component(this, tag, 4, nominalC[i], capacitances[i]);
			}
			catch (NumberFormatException e) {
			}
		}
		else if (c == 'L') {
			try {
				s = tag.substring(1);
				i = Integer.parseInt(s) - 1;
				if (i < nominalL.length)
					result = new Component(this, tag, 7, nominalL[i], inductances[i]);
			}
			catch (NumberFormatException e) {
			}
		}
		
		return result;
	}

	@Override
	public final ArrayList listProperties(boolean full) {
		ArrayList result = new ArrayList();
		int i;
		String s;

		// Lists all order + 1 capacitors and inductors, including the shunt pair, followed by the
		// F1 resonance label.
		for (i = 0; i < nominalC.length; ++i) {
			s = Integer.toString(i + 1);
			result.add(new Component(this, "C" + s, 4, nominalC[i], capacitances[i]));
		}
		for (i = 0; i < nominalL.length; ++i) {
			s = Integer.toString(i + 1);
			result.add(new Component(this, "L" + s, 7, nominalL[i], inductances[i]));
		}
		result.add(new Component(this, "F1", -49, getFrequencyLabel()));
		
		return result;
	}

	@Override
	public final float[][] getPoints() {
		return new float[][] { { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f } };
	}

	@Override
	public final ArrayList listElements(boolean full) {
		return new ArrayList();
	}

	@Override
	public final ArrayList listChildren(boolean full) {
		return buildSchematic();
	}
	
	@Override
	public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
		// The prototype comes from the chosen response, order, ripple and termination. Its values
		// are scaled into both ladders, and the shunt pair is reset to −1 so that it stays absent
		// unless the steps below find a value.
		double[] g = EllipticCoefficients.designFilter(approximation, order, ripple, 0.0, termination, false);
		applyElementValues(g);
		nominalC[0] = -1.0;
		capacitances[0] = -1.0;
		nominalL[0] = -1.0;
		inductances[0] = -1.0;
		// The input admittance of both ladders in parallel is evaluated at each cutoff, and the
		// magnitudes of the imaginary parts are averaged into s. Equal cutoffs or a zero s leave
		// no shunt pair.
		if (highCutoff > lowCutoff) {
			double w = 2.0 * Math.PI * lowCutoff;
			Complex result = lowPassMatrix(w).reciprocal().add(highPassMatrix(w).reciprocal());
			w = 2.0 * Math.PI * highCutoff;
			Complex result2 = lowPassMatrix(w).reciprocal().add(highPassMatrix(w).reciprocal());
			double s = 0.5 * (Math.abs(result.getIm()) + Math.abs(result2.getIm()));
			if (s > 0.0) {
				// L = 1/(2π·s·(fH − fL)), and C is chosen so that the pair resonates at √(fL·fH);
				// for cutoffs of 1 MHz and 4 MHz the shunt resonates at 2 MHz.
				inductances[0] = nominalL[0] = 1.0 / (s * 2.0 * Math.PI * (highCutoff - lowCutoff));
				// 39.478... is 4 * pi^2
				capacitances[0] = nominalC[0] = 1.0 / (lowCutoff * 39.47841760435743 * highCutoff * nominalL[0]);  
			}
		}
	}

	@Override
	public final void setValue(String tag, double value) throws CalcException {
		// Direct value entry is never accepted; values change only through setSweep and sweepAll.
		throw new CalcException();
	}

	@Override
	public final void setSweep(String tag, double value, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
		char c = (tag.length() > 0) ? tag.charAt(0) : 0;
		int i;
		String s;

		if (c == 'C') {
			try {
				s = tag.substring(1);
				i = Integer.parseInt(s) - 1;
				if (i < nominalC.length) {
					// Setting either member of the shunt pair recomputes the other so that the
					// pair keeps resonating at √(fL·fH).
					if (i == 0) {
						capacitances[0] = value;
						inductances[0] = 1.0 / (lowCutoff * 39.47841760435743 * highCutoff * capacitances[0]);
					} else {
						// Other elements must stay within 10% of their nominal value: a nominal
						// 100 nF accepts 90 to 110 nF, and anything outside raises an error naming
						// the bound that was crossed.
						if (value / nominalC[i] > 1.1)
							throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatFarad(1.1 * nominalC[i])));
						else if (value / nominalC[i] < 0.9)
							throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatFarad(0.9 * nominalC[i])));
						else
							capacitances[i] = value;
					}
				}
			}
			catch (NumberFormatException e) {
			}
		}
		else if (c == 'L') {
			try {
				s = tag.substring(1);
				i = Integer.parseInt(s) - 1;
				if (i < nominalL.length) {
					if (i == 0) {
						inductances[0] = value;
						capacitances[0] = 1.0 / (lowCutoff * 39.47841760435743 * highCutoff * inductances[0]);
					} else {
						if (value / nominalL[i] > 1.1)
							throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatHenry(1.1 * nominalL[i])));
						else if (value / nominalL[i] < 0.9)
							throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(0.9 * nominalL[i])));
						else
							inductances[i] = value;
					}
				}
			}
			catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * Rounds every value to the nearest preferred value, with capacitors drawn from cSeries and
	 * inductors from lSeries.
	 */
	@Override
	public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
		int i;
		for (i = 0; i < capacitances.length; ++i)
			capacitances[i] = ESeries.roundToNearest(nominalC[i], cSeries);
		for (i = 0; i < inductances.length; ++i)
			inductances[i] = ESeries.roundToNearest(nominalL[i], lSeries);
	}

	@Override
	public final void loadProperties(ParamMap q) throws CalcException {
		// An entry of 1 becomes 1 MHz. A high cutoff below the low one is rejected, while equal
		// cutoffs pass.
		lowCutoff = 1.0e6 * q.getDouble("L");
		highCutoff = 1.0e6 * q.getDouble("H");
		if (highCutoff < lowCutoff)
			throw new CalcException(TheApp.loadString(R.string.FltExMinMax));
		ripple = q.getDouble("RdB");
		order = ((Integer)q.getRaw("O")).intValue();
		termination = q.getDouble("T");
		approximation = (FilterResponse)q.getRaw("R");
		// The parameters are checked before the arrays are replaced, so a rejected order leaves
		// the earlier arrays in place.
		EllipticCoefficients.checkParameters(approximation, order, 0.0, termination, false);
		// The order + 1 length leaves index 0 for the shunt pair and indices 1..order for the
		// elements of both ladders.
		nominalC = new double[order + 1];
		capacitances = new double[order + 1];
		nominalL = new double[order + 1];
		inductances = new double[order + 1];
	}
}
