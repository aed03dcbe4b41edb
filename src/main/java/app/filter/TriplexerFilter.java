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

/**
 * Triplexer made of a low-pass, a band-pass and a high-pass ladder sharing one source node, like
 * DiplexerFilter with a third branch. The low-pass passes up to the low cut-off, the high-pass from
 * the high cut-off on, and the band-pass between the two. All three come from the same prototype;
 * the band-pass turns each series element into a series LC and each shunt element into a parallel
 * LC tuned to sqrt(fL * fH). Values are stored in the order they are drawn: low-pass, band-pass,
 * high-pass, so "C3" is capacitances[2].
 */
public class TriplexerFilter extends CircuitElement implements Simulation {
	private double ripple;
	private double lowCutoff;
	private double highCutoff;
	private double termination;
	private int order;
	private FilterResponse approximation;
	private double[] nominalC;
	private double[] nominalL;
	private double[] capacitances;
	private double[] inductances;

	TriplexerFilter(int id) {
		super(FilterKind.TriplexerLPFBPFHPF, id);
		approximation = FilterResponse.Butterworth;

		// add properties
		AbstractMap q = getPropertySet();
		q.put("L", new Message(3, R.string.FltInCornerFreqLPFM, "1", 1.0e-6, 10000.0));
		q.put("H", new Message(3, R.string.FltInCornerFreqHPFM, "4", 1.0e-6, 10000.0));
		q.put("RdB", new Message(3, R.string.FltInRipple, "1", 1.0e-3, 3.0));
		q.put("O", new Message(5, R.string.FltInOrder, 5, new Integer[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}));
		q.put("R", new Message(5, R.string.ImpMatchInType, approximation, FilterResponse.values()));
		q.put("T", new Message(3, R.string.FltInRsrcRterm, "50", 1.0, 1.0e6));
	}

	static ArrayList createLayout() {
		return buildSchematic(3);
	}

	/**
	 * Draws the three ladders of the given order from the common input at x = 100, the low-pass
	 * at y = 150, the band-pass at y = -100 and the high-pass at y = -350.
	 */
	private static ArrayList buildSchematic(int n) {
		ArrayList result = new ArrayList();
		int[] count = new int[2];
		result.add(new Line(new float[] { 0.0f, 100.0f, 100.0f }, new float[] { 150.0f, 150.0f, -350.0f }));
		result.add(new Junction(100.0f, -100.0f));
		addLadder(result, n, 0, 150.0f, count);
		addLadder(result, n, 1, -100.0f, count);
		addLadder(result, n, 2, -350.0f, count);
		return result;
	}

	/**
	 * Adds one ladder (kind 0 low-pass, 1 band-pass, 2 high-pass) on the row y. count holds the
	 * capacitor and inductor numbers used so far.
	 */
	private static void addLadder(ArrayList a, int n, int kind, float y, int[] count) {
		float x = 100.0f;
		for (int i = 0; i < n; ++i) {
			if ((i & 1) == 0) {
				// series element
				if (kind == 0) {
					a.add(new CompositeShape(x + 25.0f, y, Shape.inductorHorizontal, "L" + ++count[1], 0.0f, 20.0f, 0.0f, -25.0f));
					x += 150.0f;
				} else {
					a.add(new CompositeShape(x + 25.0f, y, Shape.capacitorHorizontal, "C" + ++count[0], 0.0f, 30.0f, 0.0f, -45.0f));
					if (kind == 1) {
						a.add(new CompositeShape(x + 100.0f, y, Shape.inductorHorizontal, "L" + ++count[1], 0.0f, 20.0f, 0.0f, -25.0f));
						x += 225.0f;
					} else {
						a.add(new Line(new float[] { x + 75.0f, x + 150.0f }, new float[] { y, y }));
						x += 150.0f;
					}
				}
			} else {
				// shunt element to ground; the band-pass one is a capacitor beside an inductor
				if (kind != 2) {
					float xc = kind == 1 ? x - 25.0f : x;
					a.add(new CompositeShape(xc, y - 75.0f, Shape.capacitorVertical, "C" + ++count[0], -40.0f, 0.0f, -10.0f, -45.0f, 1));
					a.add(new CompositeShape(xc, y - 125.0f, Shape.ground));
					a.add(new Line(new float[] { xc, xc }, new float[] { y - 50.0f, y }));
					a.add(new Junction(xc, y));
				}
				if (kind != 0) {
					float xl = kind == 1 ? x + 25.0f : x;
					a.add(new CompositeShape(xl, y - 25.0f, Shape.inductorVertical, "L" + ++count[1], 10.0f, -75.0f, 10.0f, -100.0f));
					a.add(new CompositeShape(xl, y - 150.0f, Shape.ground));
					a.add(new Junction(xl, y));
				}
				if (kind == 1)
					a.add(new Line(new float[] { x - 25.0f, x + 25.0f }, new float[] { y, y }));
			}
		}

		// output and its label
		a.add(new Line(new float[] { x, x + 50.0f }, new float[] { y, y }));
		a.add(new TextLabel(x + 50.0f, y + 10.0f, TheApp.loadString(kind == 0 ? R.string.FltSchLP : kind == 1 ? R.string.FltSchBP : R.string.FltSchHP)));
	}

	/**
	 * Scales the normalized prototype g to the three ladders. Low-pass: series L = R g / wL, shunt
	 * C = g / (R wL). High-pass: series C = 1 / (R wH g), shunt L = R / (wH g). Band-pass with
	 * bandwidth B = wH - wL and centre w0^2 = wL wH: series L = R g / B with C = B / (w0^2 R g),
	 * shunt C = g / (R B) with L = R B / (w0^2 g).
	 */
	private void applyElementValues(double[] g) {
		final double r0 = termination;
		final double wl = 2.0 * Math.PI * lowCutoff;
		final double wh = 2.0 * Math.PI * highCutoff;
		final double bw = wh - wl;
		final double w02 = wl * wh;
		int c = 0, l = 0, i;

		for (i = 0; i < order; ++i)
			if ((i & 1) == 0)
				nominalL[l++] = r0 * g[i] / wl;
			else
				nominalC[c++] = g[i] / (r0 * wl);
		for (i = 0; i < order; ++i)
			if ((i & 1) == 0) {
				nominalC[c++] = bw / (w02 * r0 * g[i]);
				nominalL[l++] = r0 * g[i] / bw;
			} else {
				nominalC[c++] = g[i] / (r0 * bw);
				nominalL[l++] = r0 * bw / (w02 * g[i]);
			}
		for (i = 0; i < order; ++i)
			if ((i & 1) == 0)
				nominalC[c++] = 1.0 / (r0 * wh * g[i]);
			else
				nominalL[l++] = r0 / (wh * g[i]);
	}

	/**
	 * Node 1 is ground, node 2 the source and node 3 the common input after Rs. Each ladder ends
	 * in its own termination and voltmeter: low-pass, band-pass, then high-pass.
	 */
	@Override
	public final Simulation.Sweep getCircuit() {
		ArrayList items = new ArrayList();
		Element e;
		int c = 0, l = 0, j = 3;

		// source
		items.add((new app.stamp.Sweep()).setNode(0, 1).setNode(1, 2));
		items.add(Resistor.ofResistance(termination).setNode(0, 2).setNode(1, 3));

		for (int kind = 0; kind < 3; ++kind) {
			int node = 3;
			for (int i = 0; i < order; ++i) {
				if ((i & 1) == 0) {
					if (kind != 0) {
						e = Capacitor.create(capacitances[c++]);
						items.add(e.setNode(0, node).setNode(1, node = ++j));
					}
					if (kind != 2) {
						e = Inductor.ofInductance(inductances[l++]);
						items.add(e.setNode(0, node).setNode(1, node = ++j));
					}
				} else {
					if (kind != 2) {
						e = Capacitor.create(capacitances[c++]);
						items.add(e.setNode(0, 1).setNode(1, node));
					}
					if (kind != 0) {
						e = Inductor.ofInductance(inductances[l++]);
						items.add(e.setNode(0, 1).setNode(1, node));
					}
				}
			}
			// terminator and meter
			items.add(Resistor.ofResistance(termination).setNode(0, 1).setNode(1, node));
			items.add((new Voltmeter()).setNode(0, 1).setNode(1, node));
		}

		// ground node
		items.add((new Ground()).setNode(0, 1));

		// The sweep is centred on the band-pass centre, the geometric mean of the two cut-offs.
		return Simulation.Sweep.createGainSweep(items, Math.sqrt(lowCutoff * highCutoff));
	}

	/** Parses the 1-based number of a tag such as "C3"; -1 when it names no stored value. */
	private static int indexOf(String tag, double[] values) {
		try {
			int i = Integer.parseInt(tag.substring(1)) - 1;
			return i >= 0 && i < values.length ? i : -1;
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public final Component findProperty(String tag, boolean full) {
		char c = (tag.length() > 0) ? tag.charAt(0) : 0;
		int i;
		if (c == 'C' && (i = indexOf(tag, nominalC)) >= 0)
			return new Component(this, tag, 4, nominalC[i], capacitances[i]);
		if (c == 'L' && (i = indexOf(tag, nominalL)) >= 0)
			return new Component(this, tag, 7, nominalL[i], inductances[i]);
		return null;
	}

	@Override
	public final ArrayList listProperties(boolean full) {
		ArrayList result = new ArrayList();
		int i;
		for (i = 0; i < nominalC.length; ++i)
			result.add(new Component(this, "C" + (i + 1), 4, nominalC[i], capacitances[i]));
		for (i = 0; i < nominalL.length; ++i)
			result.add(new Component(this, "L" + (i + 1), 7, nominalL[i], inductances[i]));
		return result;
	}

	@Override
	public final float[][] getPoints() {
		return new float[][] { { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f } };
	}

	@Override
	public final ArrayList listElements(boolean full) {
		return new ArrayList();
	}

	@Override
	public final ArrayList listChildren(boolean full) {
		return buildSchematic(order);
	}

	/**
	 * Designs the three ladders from the prototype and rounds them to the series: capacitors from
	 * cSeries, inductors from lSeries.
	 */
	@Override
	public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
		double[] g = EllipticCoefficients.designFilter(approximation, order, ripple, 0.0, termination, false);
		applyElementValues(g);
		sweepAll(rSeries, cSeries, lSeries);
	}

	@Override
	public final void setValue(String tag, double value) throws CalcException {
		throw new CalcException();
	}

	/**
	 * As in DiplexerFilter, ladder elements may be tuned only within ±10% of the nominal value.
	 */
	@Override
	public final void setSweep(String tag, double value, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
		char c = (tag.length() > 0) ? tag.charAt(0) : 0;
		boolean cap = c == 'C';
		double[] nominal = cap ? nominalC : c == 'L' ? nominalL : null;
		int i = nominal == null ? -1 : indexOf(tag, nominal);
		if (i < 0)
			return;
		if (value / nominal[i] > 1.1)
			throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
					cap ? UnitFormatter.formatFarad(1.1 * nominal[i]) : UnitFormatter.formatHenry(1.1 * nominal[i])));
		if (value / nominal[i] < 0.9)
			throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
					cap ? UnitFormatter.formatFarad(0.9 * nominal[i]) : UnitFormatter.formatHenry(0.9 * nominal[i])));
		(cap ? capacitances : inductances)[i] = value;
	}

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
		// Frequencies are entered in MHz and stored in Hz. The band-pass needs a band, so the
		// high cut-off must lie above the low one.
		lowCutoff = 1.0e6 * q.getDouble("L");
		highCutoff = 1.0e6 * q.getDouble("H");
		if (!(highCutoff > lowCutoff))
			throw new CalcException(TheApp.loadString(R.string.FltExMinMax));
		ripple = q.getDouble("RdB");
		order = ((Integer)q.getRaw("O")).intValue();
		termination = q.getDouble("T");
		approximation = (FilterResponse)q.getRaw("R");
		EllipticCoefficients.checkParameters(approximation, order, 0.0, termination, false);
		// Each ladder has order elements and the band-pass two parts per element, so there are
		// 2 * order capacitors and 2 * order inductors.
		nominalC = new double[2 * order];
		capacitances = new double[2 * order];
		nominalL = new double[2 * order];
		inductances = new double[2 * order];
	}
}
