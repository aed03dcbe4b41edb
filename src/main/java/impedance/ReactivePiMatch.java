/*
 * Computes and reports a three-element reactive pi network (shunt, series, shunt) that matches a
 * source impedance Z1 to a load Z2 at a chosen frequency and loaded Q. loadProperties must run
 * first: it reads the inputs, sets the type and rejects a Q too low for the impedance ratio.
 * computeAll then clears all values, runs the solver for the selected MatchType, and rounds the
 * exact results with ESeries.roundToNearest. setSweep may then swap in a user value near the exact
 * one. The listing methods draw the topology and report the impedances seen at each port through
 * the rounded parts, with -1 as the shared "no value" sentinel.
 */
package impedance;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.ESeries;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

final class ReactivePiMatch extends CircuitElement {
	/**
	 * Each constant's text is read with TheApp.loadString when the enum is first initialised and
	 * is returned by toString. The Type choice therefore shows these labels.
	 */
	private enum MatchType {
		Lowpass(R.string.ImpMatchInLP),
		Highpass(R.string.ImpMatchInHP),
		BandpassLCC(R.string.ImpMatchInBPLCC),
		BandpassCLL(R.string.ImpMatchInBPCLL);

		private final String label;

		MatchType(int labelResId) {
			label = TheApp.loadString(labelResId);
		}

		@Override
		public final String toString() {
			return label;
		}
	}

	/**
	 * frequency is held in hertz, because loadProperties multiplies the entered MHz value by 1E6.
	 * q is the loaded Q the solvers design for.
	 */
	private double z1Re, z1Im, z2Re, z2Im, frequency, q;

	private MatchType type;

	/**
	 * Exact values from the last solve. -1 means not computed or no valid positive solution, and
	 * hasSolution tests only these four fields.
	 */
	private double c1Solved = -1;
	private double c2Solved = -1;
	private double l1Solved = -1;
	private double l2Solved = -1;

	/**
	 * Values actually used to rebuild the network and report impedances: the rounded values from
	 * sweepAll, or a setSweep override. computeAll resets them to -1 before each solve.
	 */
	private double c1 = -1;
	private double c2 = -1;
	private double l1 = -1;
	private double l2 = -1;

	ReactivePiMatch(int id) {
		super(MatchingType.ImpMatchingReactivePI, id);

		// These keys are the ones loadProperties reads back through ParamMap, so a rename must be
		// made in both places.
		AbstractMap<String, Message> ps = getPropertySet();
		ps.put("Z1R", new Message(3, R.string.ImpMatchInZsrcRe, "600", 0.001, 10000));
		ps.put("Z1I", new Message(3, R.string.ImpMatchInZsrcIm, "0", -10000, 10000));

		ps.put("Z2R", new Message(3, R.string.ImpMatchInZloadRe, "50", 0.001, 10000));
		ps.put("Z2I", new Message(3, R.string.ImpMatchInZloadIm, "0", -10000, 10000));

		ps.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz, "100", 0.000001, 1000000));
		ps.put("Q", new Message(3, R.string.ImpMatchInQ, "4", 1, 10000));
		// The Type entry offers every MatchType constant with Lowpass as default; loadProperties
		// casts the stored object back to MatchType.
		ps.put("Type", new Message(5, R.string.ImpMatchInType, MatchType.Lowpass, MatchType.values()));
	}

	// Band-pass C-L-L network; the impedance with the smaller real part is passed first
	private void solveBandpassCll(double rMin, double xMin, double rMax, double xMax) {
		// Each b term is |Z|²/Re(Z), the parallel-equivalent resistance of that port. With the
		// defaults swapped so rMin=50 and rMax=600, b1=50 and b2=600.
		final double g2 = rMax * rMax + xMax * xMax;
		final double b2 = g2 / rMax;
		final double g1 = rMin * rMin + xMin * xMin;
		final double b1 = g1 / rMin;
		final double w0 = 6.283185307179586 * frequency;

		final double p = q * q + 1;
		final double smm = p * b1 / b2 - 1;

		// smm is (q²+1)·b1/b2 − 1 and must be positive for the square root. With the defaults,
		// 17·50/600 − 1 = 0.4167, giving mm ≈ 0.6455.
		if (smm <= 0) {
			c1Solved = -1;
			l2Solved = -1;
			l1Solved = -1;
			return;
		}

		final double mm = Math.sqrt(smm);

		// C1 is the shunt capacitor at the larger-real-part port, sized from q·rMax plus that
		// port's reactance. With the defaults, 2400/(360000·w0) ≈ 10.6 pF.
		c1Solved = (xMax + q * rMax) / (g2 * w0);
		// The series inductor takes the difference of two reactance terms, one for each side. With
		// the defaults, (141.2 − 22.8)/w0 ≈ 188 nH, and a non-positive result means no solution.
		l1Solved = (b2 * q / p - b1 * mm / (mm * mm + 1)) / w0;

		if (l1Solved <= 0 || c1Solved <= 0) {
			c1Solved = -1;
			l2Solved = -1;
			l1Solved = -1;
			return;
		}

		// L2 is the shunt inductor at the smaller-real-part port. With the defaults,
		// 2500/(50·0.6455·w0) ≈ 123 nH.
		final double l2i = (rMin * mm - xMin) * w0;

		if (l2i <= 0) {
			c1Solved = -1;
			l2Solved = -1;
			l1Solved = -1;
		} else {
			l2Solved = g1 / l2i;
		}
	}

	// Band-pass L-C-C network; the impedance with the smaller real part is passed first
	private void solveBandpassLcc(double rMin, double xMin, double rMax, double xMax) {
		final double g2 = rMax * rMax + xMax * xMax;
		final double b2 = g2 / rMax;
		final double g1 = rMin * rMin + xMin * xMin;
		final double b1 = g1 / rMin;
		final double w0 = 6.283185307179586 * frequency;

		// L1 is the shunt inductor at the larger-real-part port. It needs q·rMax to exceed xMax;
		// with the defaults, 360000/(2400·w0) ≈ 239 nH.
		final double l2i = (q * rMax - xMax) * w0;

		if (l2i <= 0) {
			c2Solved = -1;
			c1Solved = -1;
			l1Solved = -1;
			return;
		} else {
			l1Solved = g2 / l2i;
		}

		final double p = q * q + 1;
		final double smm = p * b1 / b2 - 1;

		// Any failure resets all three outputs this topology uses, including an L1 already stored
		// above, so hasSolution sees a consistent state.
		if (smm <= 0) {
			c2Solved = -1;
			c1Solved = -1;
			l1Solved = -1;
			return;
		}

		final double mm = Math.sqrt(smm);

		// t is the reactance magnitude of the series capacitor. With the defaults, 118.4·w0 gives
		// C1 ≈ 13.4 pF.
		final double t = (b2 * q / p - b1 * mm / (mm * mm + 1)) * w0;

		if (t <= 0) {
			c2Solved = -1;
			c1Solved = -1;
			l1Solved = -1;
			return;
		} else {
			c1Solved = 1 / t;
		}

		// C2 is the shunt capacitor at the smaller-real-part port. With the defaults,
		// 32.27/(2500·w0) ≈ 20.5 pF.
		c2Solved = (xMin + mm * rMin) / (g1 * w0);

		if (c2Solved <= 0) {
			c2Solved = -1;
			c1Solved = -1;
			l1Solved = -1;
		}
	}

	// High-pass: shunt L1, series C1, shunt L2
	private void solveHighpass() {
		// Z1 is used directly as port 1 here, with no reordering by real part.
		final double g1 = z1Re * z1Re + z1Im * z1Im;
		final double b1 = g1 / z1Re;

		final double g2 = z2Re * z2Re + z2Im * z2Im;
		final double b2 = g2 / z2Re;

		final double w0 = 6.283185307179586 * frequency;

		// L1 shunts port 1 and needs q·z1Re greater than z1Im. With the defaults, 360000/(2400·w0)
		// ≈ 239 nH.
		final double l2i = w0 * (-z1Im + z1Re * q);

		if (l2i <= 0) {
			c1Solved = -1;
			l2Solved = -1;
			l1Solved = -1;
			return;
		}

		l1Solved = g1 / l2i;

		// loadProperties rejects q²+1 below b1/b2, so s is not negative here. s == 0 sets m to 0
		// directly instead of taking b1/0.
		final double s = (q * q + 1) * b2 - b1;

		double m;
		if (s == 0) {
			m = 0;
		} else {
			m = 1 / (Math.sqrt(b1 / s) * b2);
		}

		// With the defaults, m ≈ 0.01291 and C1 = 17/(w0·(2400 + 387.3)) ≈ 9.7 pF.
		c1Solved = (q * q + 1) / (w0 * (q * b1 + b1 * b2 * m));

		if (c1Solved <= 0) {
			c1Solved = -1;
			l2Solved = -1;
			l1Solved = -1;
			return;
		}

		// L2's susceptance is m less Z2's own susceptance term. With the defaults, 1/(w0·0.01291)
		// ≈ 123 nH.
		final double l2i2 = w0 * (m - z2Im / g2);

		if (l2i2 <= 0) {
			c1Solved = -1;
			l2Solved = -1;
			l1Solved = -1;
			return;
		}

		l2Solved = 1 / l2i2;
	}

	// Low-pass: shunt C1, series L1, shunt C2
	private void solveLowpass() {
		final double g1 = z1Re * z1Re + z1Im * z1Im;
		final double b1 = g1 / z1Re;

		final double g2 = z2Re * z2Re + z2Im * z2Im;
		final double b2 = g2 / z2Re;

		final double w0 = 6.283185307179586 * frequency;

		// Same m as the high-pass solver. For Z1=600, Z2=50 and Q=4: s = 17·50 − 600 = 250 and m =
		// 1/(√2.4·50) ≈ 0.01291.
		final double s = (q * q + 1) * b2 - b1;

		final double m;
		if (s == 0) {
			m = 0;
		} else {
			m = 1 / (Math.sqrt(b1 / s) * b2);
		}

		// With those defaults at 100 MHz, L1 ≈ 261 nH, C1 = 2400/(360000·w0) ≈ 10.6 pF and C2 =
		// m/w0 ≈ 20.5 pF. The guard below rejects the set if any value is non-positive.
		l1Solved = b1 * (b2 * m + q) / ((q * q + 1) * w0);
		c1Solved = (q * z1Re + z1Im) / (g1 * w0);
		c2Solved = (m + z2Im / g2) / w0;

		if (l1Solved <= 0 || c1Solved <= 0 || c2Solved <= 0) {
			c2Solved = -1;
			c1Solved = -1;
			l1Solved = -1;
		}
	}

	/**
	 * Drawn with Z1 on the larger-real-part side. C1 shunts the left node, L1 is in series and L2
	 * shunts the right node, between a top rail at y=150 and a ground rail at y=0.
	 */
	private static ArrayList<Shape> bandpassCllLayoutA() {
		final ArrayList<Shape> child = new ArrayList<>();

		child.add(new CompositeShape(125, 50, Shape.capacitorVertical, "C1", 10, 0, -90, -75));
		child.add(new CompositeShape(150, 150, Shape.inductorHorizontal, "L1", 0, 20, 30, 20));
		child.add(new CompositeShape(275, 125, Shape.inductorVertical, "L2", 20, -75, -40, -150));

		child.add(new Line(new float[]{0, 125, 125}, new float[]{150, 150, 75}));
		child.add(new Line(new float[]{275, 450}, new float[]{150, 150}));
		child.add(new Line(new float[]{0, 450}, new float[]{0, 0}));

		child.add(new Junction(125, 0));
		child.add(new Junction(125, 150));
		child.add(new Junction(275, 0));
		child.add(new Junction(275, 150));

		child.add(new TextLabel("Z1R", 10, 75));
		child.add(new TextLabel("Z1I", 10, 50));
		child.add(new TextLabel("Z2R", 440, 75, 1));
		child.add(new TextLabel("Z2I", 440, 50, 1));

		return child;
	}

	/**
	 * Larger-real-part Z1 layout for the L-C-C network: shunt L1 on the left, series C1, shunt C2
	 * on the right.
	 */
	private static ArrayList<Shape> bandpassLccLayoutA() {
		final ArrayList<Shape> child = new ArrayList<>();

		child.add(new CompositeShape(125, 125, Shape.inductorVertical, "L1", 20, -75, -75, -150));
		child.add(new CompositeShape(200, 150, Shape.capacitorHorizontal, "C1", -25, 10, 25, 10));
		child.add(new CompositeShape(300, 50, Shape.capacitorVertical, "C2", 10, 0, -50, -75));

		child.add(new Line(new float[]{0, 175}, new float[]{150, 150}));
		child.add(new Line(new float[]{250, 450}, new float[]{150, 150}));
		child.add(new Line(new float[]{300, 300}, new float[]{75, 150}));
		child.add(new Line(new float[]{0, 450}, new float[]{0, 0}));

		child.add(new Junction(125, 0));
		child.add(new Junction(125, 150));
		child.add(new Junction(300, 0));
		child.add(new Junction(300, 150));

		child.add(new TextLabel("Z1R", 10, 75));
		child.add(new TextLabel("Z1I", 10, 50));
		child.add(new TextLabel("Z2R", 440, 75, 1));
		child.add(new TextLabel("Z2I", 440, 50, 1));

		return child;
	}

	/**
	 * Mirror of layout A, used when Z1 has the smaller or an equal real part, so L2 now sits on
	 * the Z1 side and C1 on the Z2 side.
	 */
	private static ArrayList<Shape> bandpassCllLayoutB() {
		final ArrayList<Shape> child = new ArrayList<>();

		child.add(new CompositeShape(125, 125, Shape.inductorVertical, "L2", 20, -75, -90, -150));
		child.add(new CompositeShape(150, 150, Shape.inductorHorizontal, "L1", 0, 20, 30, 20));
		child.add(new CompositeShape(300, 50, Shape.capacitorVertical, "C1", 10, 0, -40, -75));

		child.add(new Line(new float[]{0, 125}, new float[]{150, 150}));
		child.add(new Line(new float[]{275, 450}, new float[]{150, 150}));
		child.add(new Line(new float[]{300, 300}, new float[]{150, 75}));
		child.add(new Line(new float[]{0, 450}, new float[]{0, 0}));

		child.add(new Junction(125, 0));
		child.add(new Junction(125, 150));
		child.add(new Junction(300, 0));
		child.add(new Junction(300, 150));

		child.add(new TextLabel("Z1R", 10, 75));
		child.add(new TextLabel("Z1I", 10, 50));
		child.add(new TextLabel("Z2R", 440, 75, 1));
		child.add(new TextLabel("Z2I", 440, 50, 1));

		return child;
	}

	/**
	 * Mirror of the L-C-C layout A: the shunt capacitor C2 moves to the Z1 side and L1 to the Z2
	 * side.
	 */
	private static ArrayList<Shape> bandpassLccLayoutB() {
		final ArrayList<Shape> child = new ArrayList<>();

		child.add(new CompositeShape(175, 150, Shape.capacitorHorizontal, "C1", -25, 10, 25, 10));
		child.add(new CompositeShape(125, 50, Shape.capacitorVertical, "C2", 10, 0, -90, -75));
		child.add(new CompositeShape(275, 125, Shape.inductorVertical, "L1", 20, -75, -40, -150));

		child.add(new Line(new float[]{0, 150}, new float[]{150, 150}));
		child.add(new Line(new float[]{125, 125}, new float[]{75, 150}));
		child.add(new Line(new float[]{225, 450}, new float[]{150, 150}));
		child.add(new Line(new float[]{0, 450}, new float[]{0, 0}));

		child.add(new Junction(125, 0));
		child.add(new Junction(125, 150));
		child.add(new Junction(275, 0));
		child.add(new Junction(275, 150));

		child.add(new TextLabel("Z1R", 10, 75));
		child.add(new TextLabel("Z1I", 10, 50));
		child.add(new TextLabel("Z2R", 440, 75, 1));
		child.add(new TextLabel("Z2I", 440, 50, 1));

		return child;
	}

	private static ArrayList<Shape> highpassLayout() {
		final ArrayList<Shape> child = new ArrayList<>();

		child.add(new CompositeShape(125, 125, Shape.inductorVertical, "L1", 20, -75, -75, -150));
		child.add(new CompositeShape(275, 125, Shape.inductorVertical, "L2", 20, -75, -25, -150));
		child.add(new CompositeShape(200, 150, Shape.capacitorHorizontal, "C1", -25, 10, 25, 10));

		child.add(new Line(new float[]{0, 175}, new float[]{150, 150}));
		child.add(new Line(new float[]{250, 450}, new float[]{150, 150}));
		child.add(new Line(new float[]{0, 450}, new float[]{0, 0}));

		child.add(new Junction(125, 0));
		child.add(new Junction(125, 150));
		child.add(new Junction(275, 0));
		child.add(new Junction(275, 150));

		child.add(new TextLabel("Z1R", 10, 75));
		child.add(new TextLabel("Z1I", 10, 50));
		child.add(new TextLabel("Z2R", 440, 75, 1));
		child.add(new TextLabel("Z2I", 440, 50, 1));

		return child;
	}

	/**
	 * Narrower than the other layouts: its rails end at x=400, with the Z2 labels at 390 instead
	 * of 440.
	 */
	static ArrayList<Shape> lowpassLayout() {
		final ArrayList<Shape> child = new ArrayList<>();

		child.add(new CompositeShape(125, 50, Shape.capacitorVertical, "C1", 10, 0, -100, -75));
		child.add(new CompositeShape(275, 50, Shape.capacitorVertical, "C2", 10, 0, -50, -75));
		child.add(new CompositeShape(150, 150, Shape.inductorHorizontal, "L1", 0, 20, 30, 20));

		child.add(new Line(new float[]{0, 125, 125}, new float[]{150, 150, 75}));
		child.add(new Line(new float[]{275, 275, 400}, new float[]{75, 150, 150}));
		child.add(new Line(new float[]{0, 400}, new float[]{0, 0}));

		child.add(new Junction(125, 0));
		child.add(new Junction(125, 150));
		child.add(new Junction(275, 0));
		child.add(new Junction(275, 150));

		child.add(new TextLabel("Z1R", 10, 100));
		child.add(new TextLabel("Z1I", 10, 75));
		child.add(new TextLabel("Z2R", 390, 100, 1));
		child.add(new TextLabel("Z2I", 390, 75, 1));

		return child;
	}

	private double getFrequency() {
		return frequency;
	}

	private double getQ() {
		return q;
	}

	// Impedance seen at the input: the load Z2 transformed through the rounded component values
	private Complex buildInputNetwork() {
		// Uses the rounded or overridden values, not the exact ones, so the reported impedance
		// shows the mismatch left by rounding.
		final double w0 = 6.283185307179586 * frequency;

		final Complex z;

		// Shunt elements are written as reciprocal, add susceptance, reciprocal, and series
		// elements as an added reactance. A capacitor adds +wC as susceptance or −1/(wC) as
		// reactance; an inductor adds −1/(wL) or +wL.
		switch (type) {
			case Highpass:
				z = new Complex(z2Re, z2Im);

				z.reciprocal().addParts(0, -1.0 / (l2 * w0)).reciprocalInPlace();
				z.addPartsInPlace(0, -1.0 / (c1 * w0));
				z.reciprocal().addParts(0, -1.0 / (l1 * w0)).reciprocalInPlace();
				break;
			case BandpassCLL:
				// The band-pass solvers size each shunt element for one port by real part.
				// Starting from Z2, its own shunt element comes first, and the order flips when Z2
				// has the smaller real part.
				if (z2Re > z1Re) {
					z = new Complex(z2Re, z2Im);

					z.reciprocal().addParts(0, c1 * w0).reciprocalInPlace();
					z.addPartsInPlace(0, l1 * w0);
					z.reciprocal().addParts(0, -1.0 / (l2 * w0)).reciprocalInPlace();
				} else {
					z = new Complex(z2Re, z2Im);

					z.reciprocal().addParts(0, -1.0 / (l2 * w0)).reciprocalInPlace();
					z.addPartsInPlace(0, l1 * w0);
					z.reciprocal().addParts(0, c1 * w0).reciprocalInPlace();
				}
				break;
			case BandpassLCC:
				if (z2Re > z1Re) {
					z = new Complex(z2Re, z2Im);

					z.reciprocal().addParts(0, -1.0 / (l1 * w0)).reciprocalInPlace();
					z.addPartsInPlace(0, -1.0 / (c1 * w0));
					z.reciprocal().addParts(0, c2 * w0).reciprocalInPlace();
				} else {
					z = new Complex(z2Re, z2Im);

					z.reciprocal().addParts(0, c2 * w0).reciprocalInPlace();
					z.addPartsInPlace(0, -1.0 / (c1 * w0));
					z.reciprocal().addParts(0, -1.0 / (l1 * w0)).reciprocalInPlace();
				}
				break;
			default:
				z = new Complex(z2Re, z2Im);

				z.reciprocal().addParts(0, c2 * w0).reciprocalInPlace();
				z.addPartsInPlace(0, l1 * w0);
				z.reciprocal().addParts(0, c1 * w0).reciprocalInPlace();
				break;
		}

		return z;
	}

	// Impedance seen at the output: the source Z1 transformed through the rounded component values
	private Complex buildOutputNetwork() {
		// Mirror of buildInputNetwork: the same element sequence applied from the source side.
		final double w0 = 6.283185307179586 * frequency;

		final Complex z;

		switch (type) {
			case Highpass:
				z = new Complex(z1Re, z1Im);

				z.reciprocal().addParts(0, -1.0 / (l1 * w0)).reciprocalInPlace();
				z.addPartsInPlace(0, -1.0 / (c1 * w0));
				z.reciprocal().addParts(0, -1.0 / (l2 * w0)).reciprocalInPlace();
				break;
			case BandpassCLL:
				if (z2Re > z1Re) {
					z = new Complex(z1Re, z1Im);

					z.reciprocal().addParts(0, -1.0 / (l2 * w0)).reciprocalInPlace();
					z.addPartsInPlace(0, l1 * w0);
					z.reciprocal().addParts(0, c1 * w0).reciprocalInPlace();
				} else {
					z = new Complex(z1Re, z1Im);

					z.reciprocal().addParts(0, c1 * w0).reciprocalInPlace();
					z.addPartsInPlace(0, l1 * w0);
					z.reciprocal().addParts(0, -1.0 / (l2 * w0)).reciprocalInPlace();
				}
				break;
			case BandpassLCC:
				if (z2Re > z1Re) {
					z = new Complex(z1Re, z1Im);

					z.reciprocal().addParts(0, c2 * w0).reciprocalInPlace();
					z.addPartsInPlace(0, -1.0 / (c1 * w0));
					z.reciprocal().addParts(0, -1.0 / (l1 * w0)).reciprocalInPlace();
				} else {
					z = new Complex(z1Re, z1Im);

					z.reciprocal().addParts(0, -1.0 / (l1 * w0)).reciprocalInPlace();
					z.addPartsInPlace(0, -1.0 / (c1 * w0));
					z.reciprocal().addParts(0, c2 * w0).reciprocalInPlace();
				}
				break;
			default:
				z = new Complex(z1Re, z1Im);

				z.reciprocal().addParts(0, c1 * w0).reciprocalInPlace();
				z.addPartsInPlace(0, l1 * w0);
				z.reciprocal().addParts(0, c2 * w0).reciprocalInPlace();
				break;
		}

		return z;
	}

	/**
	 * Each solver resets all its outputs together on failure, and computeAll clears all four
	 * first. Any non-negative value therefore means the last solve succeeded.
	 */
	private boolean hasSolution() {
		return c1Solved >= 0 || c2Solved >= 0 || l1Solved >= 0 || l2Solved >= 0;
	}

	@Override
	public final Component findProperty(String name, boolean detail) {
		// Answers for any of the four names whatever the current type; unknown names yield null.
		switch (name) {
			case "C1":
				return new Component(this, name, 4, c1Solved, c1);
			case "C2":
				return new Component(this, name, 4, c2Solved, c2);
			case "L1":
				return new Component(this, name, 7, l1Solved, l1);
			case "L2":
				return new Component(this, name, 7, l2Solved, l2);
		}

		return null;
	}

	@Override
	public final ArrayList<Component> listProperties(boolean detail) {
		final ArrayList<Component> child = new ArrayList<>();

		// Lowpass and BandpassLCC expose C1, C2 and L1; Highpass and BandpassCLL expose C1, L1 and
		// L2.
		switch (type) {
			case Lowpass:
				child.add(new Component(this, "C1", 6, c1Solved, c1));
				child.add(new Component(this, "C2", 6, c2Solved, c2));
				child.add(new Component(this, "L1", 10, l1Solved, l1));
				break;
			case Highpass:
			case BandpassCLL:
				child.add(new Component(this, "C1", 6, c1Solved, c1));
				child.add(new Component(this, "L1", 10, l1Solved, l1));
				child.add(new Component(this, "L2", 10, l2Solved, l2));
				break;
			case BandpassLCC:
				child.add(new Component(this, "C1", 6, c1Solved, c1));
				child.add(new Component(this, "C2", 6, c2Solved, c2));
				child.add(new Component(this, "L1", 10, l1Solved, l1));
				break;
		}

		// Without a solution the impedance rows are still added with empty text, so the list keeps
		// the same entries either way.
		if (hasSolution()) {
			final Complex input = buildInputNetwork();

			child.add(new Component(this, "Z1R", -49, UnitFormatter.formatScientific(input.getRe())));
			child.add(new Component(this, "Z1I", -49, UnitFormatter.formatScientific(input.getIm()) + " j"));

			final Complex output = buildOutputNetwork();

			child.add(new Component(this, "Z2R", -49, UnitFormatter.formatScientific(output.getRe())));
			child.add(new Component(this, "Z2I", -49, UnitFormatter.formatScientific(output.getIm()) + " j"));
		} else {
			child.add(new Component(this, "Z1R", -49, ""));
			child.add(new Component(this, "Z1I", -49, ""));
			child.add(new Component(this, "Z2R", -49, ""));
			child.add(new Component(this, "Z2I", -49, ""));
		}

		return child;
	}

	@Override
	public final float[][] getPoints() {
		// A new array is built on every call, so a caller's changes do not carry over to later
		// calls.
		return new float[][]{{0x1p0f, 0x1p0f}, {0x1p0f, 0x1p0f}, {0x1p1f, 0x1p0f}, {0x1p0f}};
	}

	@Override
	public final ArrayList<StringPair> listElements(boolean detail) {
		final ArrayList<StringPair> child = new ArrayList<>();

		if (hasSolution()) {
			child.add(new StringPair(TheApp.loadString(R.string.ImpMatchZin), buildInputNetwork().formatString()));
			child.add(new StringPair(TheApp.loadString(R.string.ImpMatchZout), buildOutputNetwork().formatString()));

			final double freq = getFrequency();
			// This local q shadows the field with the same value.
			final double q = getQ();

			// The bandwidth shown is frequency divided by Q, e.g. 100 MHz / 4 = 25 MHz.
			child.add(new StringPair(TheApp.loadString(R.string.ImpMatchBand), UnitFormatter.formatHertz(freq / q)));
		} else {
			child.add(new StringPair("", TheApp.loadString(R.string.SchNoSolution)));
		}

		return child;
	}

	@Override
	public final ArrayList<Shape> listChildren(boolean detail) {
		// Band-pass layouts depend on which port has the larger real part, matching the argument
		// order chosen in computeAll.
		switch (type) {
			case Lowpass:
				return lowpassLayout();
			case Highpass:
				return highpassLayout();
			case BandpassLCC:
				if (z1Re > z2Re) {
					return bandpassLccLayoutA();
				} else {
					return bandpassLccLayoutB();
				}
			case BandpassCLL:
				if (z1Re > z2Re) {
					return bandpassCllLayoutA();
				} else {
					return bandpassCllLayoutB();
				}
			// The four constants are all handled above; the default keeps every path returning a
			// list.
			default:
				return lowpassLayout();
		}
	}

	@Override
	public final void computeAll(double[] resistance, double[] capacitance, double[] inductance) {
		// Clearing both sets first stops values from an earlier type or run showing through when
		// the new solve fails partway.
		l2Solved = -1;
		l1Solved = -1;
		c2Solved = -1;
		c1Solved = -1;

		l2 = -1;
		l1 = -1;
		c2 = -1;
		c1 = -1;

		// The band-pass solvers take the impedance with the smaller real part first.
		switch (type) {
			case Lowpass:
				solveLowpass();
				break;
			case Highpass:
				solveHighpass();
				break;
			case BandpassLCC:
				if (z1Re > z2Re) {
					solveBandpassLcc(z2Re, z2Im, z1Re, z1Im);
				} else {
					solveBandpassLcc(z1Re, z1Im, z2Re, z2Im);
				}
				break;
			case BandpassCLL:
				if (z1Re > z2Re) {
					solveBandpassCll(z2Re, z2Im, z1Re, z1Im);
				} else {
					solveBandpassCll(z1Re, z1Im, z2Re, z2Im);
				}
				break;
		}

		// Rounding follows the solve at once, which replaces any earlier setSweep override.
		sweepAll(resistance, capacitance, inductance);
	}

	@Override
	public final void setValue(String name, double value) throws CalcException {
		// Always throws, so component values change only through setSweep or a new computeAll.
		throw new CalcException();
	}

	@Override
	public final void setSweep(String name, double value, double[] resistance, double[] capacitance, double[] inductance) throws CalcException {
		// Zero and negative values are refused before the ratio test.
		if (value <= 0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		}

		switch (name) {
			case "C1":
				// The value must lie within 20% of the exact one: 12 pF against 10.6 pF passes
				// (0.13), 15 pF fails (0.42). Against the -1 sentinel the ratio is negative, so
				// any positive value fails. Names outside the four cases are ignored.
				if (Math.abs(value / c1Solved - 1) > 0.2) {
					throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, name, UnitFormatter.formatFarad(value)));
				}
				c1 = value;
				break;
			case "C2":
				if (Math.abs(value / c2Solved - 1) > 0.2) {
					throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, name, UnitFormatter.formatFarad(value)));
				}
				c2 = value;
				break;
			case "L1":
				if (Math.abs(value / l1Solved - 1) > 0.2) {
					throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, name, UnitFormatter.formatHenry(value)));
				}
				l1 = value;
				break;
			case "L2":
				if (Math.abs(value / l2Solved - 1) > 0.2) {
					throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, name, UnitFormatter.formatHenry(value)));
				}
				l2 = value;
				break;
		}
	}

	@Override
	public final void sweepAll(double[] resistance, double[] capacitance, double[] inductance) {
		// Tables come from the caller; each exact value is mapped to its nearest entry, including
		// any -1 sentinels.
		c1 = ESeries.roundToNearest(c1Solved, capacitance);
		c2 = ESeries.roundToNearest(c2Solved, capacitance);
		l1 = ESeries.roundToNearest(l1Solved, inductance);
		l2 = ESeries.roundToNearest(l2Solved, inductance);
	}

	@Override
	public final void loadProperties(ParamMap params) throws CalcException {
		z1Re = params.getDouble("Z1R");
		z1Im = params.getDouble("Z1I");
		z2Re = params.getDouble("Z2R");
		z2Im = params.getDouble("Z2I");

		// A port with both parts zero is refused before its b term would divide by a zero real
		// part.
		if ((z1Re == 0 && z1Im == 0) || (z2Re == 0 && z2Im == 0)) {
			throw new CalcException(TheApp.loadString(R.string.ImpMatchExInvalidInput));
		}

		// Identical impedances need no matching network and are refused.
		if (z1Re == z2Re && z1Im == z2Im) {
			throw new CalcException(TheApp.loadString(R.string.ImpMatchExEqZ));
		}

		// Entered in MHz and stored in Hz, e.g. 100 becomes 1E8.
		frequency = params.getDouble("Freq") * 1E6;
		q = params.getDouble("Q");

		type = (MatchType) params.getRaw("Type");

		switch (type) {
			case Lowpass:
			case Highpass:
				// ratio compares the parallel-equivalent resistances of Z1 and Z2; 600 Ω and 50 Ω
				// give 12.
				final double ratio = ((z1Re * z1Re + z1Im * z1Im) / z1Re) / ((z2Re * z2Re + z2Im * z2Im) / z2Re);

				if (q * q + 1 < ratio) {
					if (ratio < 1) {
						throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
					}

					// q²+1 must reach ratio, so the reported minimum Q is √(ratio − 1), about 3.32
					// for a ratio of 12.
					throw new CalcException(TheApp.formatString(R.string.ImpMatchExQ1, Math.sqrt(ratio - 1)));
				}
				break;
			case BandpassLCC:
			case BandpassCLL:
				// The band-pass types apply the same Q bound without the separate below-one case.
				final double ratiob = ((z1Re * z1Re + z1Im * z1Im) / z1Re) / ((z2Re * z2Re + z2Im * z2Im) / z2Re);

				if (q * q + 1 < ratiob) {
					throw new CalcException(TheApp.formatString(R.string.ImpMatchExQ1, Math.sqrt(ratiob - 1)));
				}
				break;
		}
	}
}
