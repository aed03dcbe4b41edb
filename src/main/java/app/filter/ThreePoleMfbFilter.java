/*
 * Designs and analyses a third-order multiple-feedback filter stage with four capacitors, three
 * resistors and one amplifier. It comes in a fully differential form (half = 0.5) or a
 * single-ended form (half = 1). loadProperties turns the gain, frequency, response type and ripple
 * inputs into a first-order corner plus a second-order section frequency and Q. Their product is
 * the target denominator 1 + A s + B s² + C s³. computeAll, setSweep and simulate fix capacitors
 * and solve the three coefficient equations for the other parts with NewtonSolver. Each part keeps
 * an unrounded nominal value and a working value; coeffA, coeffB and coeffC read the working ones,
 * so every netlist, curve and readout reflects the current working parts.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;
import math.NewtonSolver;

import model.CalcException;
import model.Choice;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.CircuitElement;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmpStamp;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * The solving paths divide by cornerFreq, qScale, freq and stageRatio, all zero until
 * loadProperties runs, so loadProperties must come before computeAll, setSweep or simulate. Every
 * readout recomputes the coefficients from the current fields rather than caching them.
 */
public class ThreePoleMfbFilter extends FilterStage implements Solver, Simulation {
	/**
	 * Frequency of the first-order section in Hz: the Freq input divided by the magnitude of the
	 * first pole from EllipticCoefficients.
	 */
	private double cornerFreq;
	/**
	 * The Freq input in Hz; the second-order section sits at freq / stageRatio.
	 */
	private double freq;
	/**
	 * Q of the second-order section, taken from the second pole.
	 */
	private double qScale;
	/**
	 * Target gain; the design paths size C3 against C1 = C2 so that C1·C2/(C3·(C1+C2)) equals it.
	 */
	private double gain;
	/**
	 * Magnitude of the second pole; omega in the solving paths is 2π·freq divided by it.
	 */
	private double stageRatio;
	/**
	 * Unrounded design values; -1 marks a part not yet designed.
	 */
	private double c1Nominal;
	private double c2Nominal;
	private double c3Nominal;
	private double c4Nominal;
	private double r1Nominal;
	private double r2Nominal;
	private double r3Nominal;
	/**
	 * Working values, usually the nominal ones rounded to the chosen series; the coefficients,
	 * netlists and readouts all use these.
	 */
	private double c1;
	private double c2;
	private double c3;
	private double c4;
	private double r1;
	private double r2;
	private double r3;
	// 0.5 in the fully differential layout, where R1 and R2 are shared by both halves; 1 in the
	// single-ended one, with R1 and R2 to ground.
	private final double half;
	
	/**
	 * Delegates with half = 0.5, the fully differential layout.
	 */
	ThreePoleMfbFilter(int index) {
		this(FilterType.HighpassThreePoleMultipleFeedbackFullyDiff, index, 0.5);
	}

	/**
	 * Parts start at -1 and targets at zero until loadProperties and a design method or setValue
	 * fill them in.
	 */
	ThreePoleMfbFilter(FilterType kind, int index, double half) {
		super(kind, index);
		this.half = half;
		this.cornerFreq = 0;
		this.freq = 0;
		this.qScale = 0;
		this.gain = 0;
		this.stageRatio = 0;
		this.c1Nominal = -1;
		this.c2Nominal = -1;
		this.c3Nominal = -1;
		this.c4Nominal = -1;
		this.r1Nominal = -1;
		this.r2Nominal = -1;
		this.r3Nominal = -1;
		this.c1 = -1;
		this.c2 = -1;
		this.c3 = -1;
		this.c4 = -1;
		this.r1 = -1;
		this.r2 = -1;
		this.r3 = -1;
		// loadProperties reads Gain, Freq, T and RdB back from these entries.
		AbstractMap properties = getPropertySet();
		properties.put("Gain", new Message(3, R.string.FltInGain, "1", 1e-3, 1e3));
		properties.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
		properties.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1e9));
		properties.put("T", new Message(5, R.string.ImpMatchInType, FilterResponse.Butterworth, FilterResponse.values()));
		properties.put("RdB", new Message(3, R.string.FltInRipple, "1", 1e-3, 3.0));
	}
	
	/**
	 * Coefficient of s in the stage denominator. The half factors in these three methods come from
	 * the fully differential layout, in which R1 and R2 are shared by both halves.
	 */
	private double coeffA() {
		// Example with half = 0.5, all capacitors 10 nF and R1 = R2 = 10 kΩ: 0.5·(20n·10k +
		// 30n·10k) = 0.5·(2e-4 + 3e-4) = 2.5e-4 s.
		return half*((c1+c2)*r1+(c2+c3+c4)*r2);
	}
	
	/**
	 * Coefficient of s². Same example plus R3 = 10 kΩ: C1·C2 + (C1+C2)(C3+C4) = 1e-16 + 4e-16 =
	 * 5e-16; ·R1·0.5 gives 2.5e-12, plus R3·C3·C4 = 1e-12, times R2 = 3.5e-8, times 0.5 = 1.75e-8
	 * s².
	 */
	private double coeffB() {
		return half*((c1*c2+(c1+c2)*(c3+c4))*r1*half+r3*c3*c4)*r2;
	}
	
	/**
	 * Coefficient of s³. Same example: 0.25·(1e4)³·1e-16·2e-8 = 5e-13 s³.
	 */
	private double coeffC() {
		return half * half*r1*r2*r3*c3*c4*(c1+c2);
	}
	
	// residuals of the three denominator coefficients for the resistor values in x against their targets
	private void computeResidual(double gf, double a0, double a2, double a1, double b0, double b2, double b1, double c0, double[] x, double[] residual) {
		// makeSystem passes C1+C2 as gf, C2 as a0, C3+C4 as a2, targetA as a1, C1 as b0, C3·C4 as
		// b2, targetB as b1 and targetC as c0. With x = {R1, R2, R3}, each residual is then
		// coeffA, coeffB or coeffC minus its target.
		final double fg1 = x[0];
		final double fg2 = x[1];
		final double fg3 = x[2];
		residual[0] = (gf * fg1 + (a0 + a2) * fg2) * half - a1;
		residual[1] = ((b0 * a0 + gf * a2) * fg1 * half + b2 * fg3) * fg2 * half - b1;
		// All three residuals at zero means the stage's denominator equals the target cubic.
		residual[2] = fg1 * fg2 * fg3 * b2 * gf * half * half - c0;
	}
	
	/**
	 * Residuals over x shaped like computeResidual; the second one reads the current c3 field, so
	 * its value depends on this instance's state.
	 */
	private void residualA(double gf, double a0, double a2, double a1, double b0, double b2, double b1, double c0, double[] x, double[] residual) {
		final double fg1 = x[0];
		final double fg2 = x[1];
		final double fg3 = x[2];
		residual[0] = gf * fg1 * half + a0 + fg3 * a2 * half - a1;
		residual[1] = ((b0 + gf * fg3) * fg1 * half + c3 * fg3 * fg2) * a2 * half - b2;
		residual[2] = fg1 * half * fg2 * fg3 * b1 - c0;
	}
	
	/**
	 * Residuals subtract a2, b2 and c0 in turn; the second one also reads the c3 field.
	 */
	private void residualB(double gf, double a0, double a2, double a1, double b0, double b2, double b1, double c0, double[] x, double[] residual) {
		final double fg1 = x[0];
		final double fg2 = x[1];
		final double fg3 = x[2];
		residual[0] = gf * fg1 * half + (a0 + fg3) * fg2 * half - a2;
		residual[1] = ((a1 + gf * fg3) * fg1 * half + c3 * fg3 * b0) * fg2 * half - b2;
		residual[2] = fg1 * fg2 * fg3 * b1 * half * half - c0;
	}
	
	/**
	 * Static entry points reaching the private residual methods of a given filter, passing every
	 * argument through unchanged.
	 */
	public static void fillResidualA(ThreePoleMfbFilter filter, double gf, double a0, double a2, double a1, double b0, double b2, double b1, double c0, double[] x, double[] residual) {
		filter.residualA(gf, a0, a2, a1, b0, b2, b1, c0, x, residual);
	}
	
	public static void fillResidualB(ThreePoleMfbFilter filter, double gf, double a0, double a2, double a1, double b0, double b2, double b1, double c0, double[] x, double[] residual) {
		filter.residualB(gf, a0, a2, a1, b0, b2, b1, c0, x, residual);
	}

	// steps C4 through the series and keeps the value whose rounded resistors hit the coefficients best
	private void solveNominal(double[] series, double[] tolerances) {
		// Targets come from (1 + s/ωc)(1 + s/(Qω) + s²/ω²), which expands to 1 + A s + B s² + C s³
		// with the three sums below.
		final double omega = freq * (2.0 * Math.PI) / stageRatio;
		final double invCorner = 1 / (cornerFreq * (2.0 * Math.PI));
		final double invQ = 1 / (qScale * omega);
		final double invOmega2 = 1 / (omega * omega);
		// Example, freq = cornerFreq = 1000 Hz, stageRatio = 1, Q = 1: invCorner = invQ ≈ 1.59e-4,
		// invOmega2 ≈ 2.53e-8, so targetA ≈ 3.18e-4, targetB ≈ 5.07e-8, targetC ≈ 4.03e-12.
		final double targetA = invCorner + invQ;
		final double targetB = invQ * invCorner + invOmega2;
		final double targetC = invCorner * invOmega2;
		final double sumC12 = c1 + c2;
		final double prodC12 = c1 * c2;
		final double fa = sumC12 * c3;
		final double sumC23 = c2 + c3;
		// Newton tolerance is a thousandth of the smallest target, so it scales with the
		// coefficients; in the example above that is about 4.0e-15.
		final double gf1 = Math.min(Math.min(targetA, targetB), targetC) / 1e3;
		// C4 candidates start in the capacitor series near the larger of C2 and C3; the loop ends
		// once a candidate reaches 50 times that value.
		final double lowerBound = Math.max(c2, c3);
		final ESeries.ValueIterator it = ESeries.floorIterator(lowerBound, tolerances);
		final double upperBound = lowerBound * 50;
		final double[] fe = new double[3];
		double bestErr = Double.MAX_VALUE;
		for (;;) {
			final double fd = it.next();
			try {
				final NewtonSolver.MultiFunction solver = makeSystem(targetA, targetB, targetC, c1, c2, c3, fd);
				// Every candidate restarts Newton from 1 MΩ for all three resistors, so one
				// candidate's result does not seed the next.
				fe[0] = 1e6;
				fe[1] = 1e6;
				fe[2] = 1e6;
				NewtonSolver.solve(solver, fe, gf1, 100);
				final double fi = fe[0];
				final double fj = fe[1];
				final double fk = fe[2];
				final double fi1 = ESeries.roundToNearest(fi, series);
				final double fj1 = ESeries.roundToNearest(fj, series);
				final double fk1 = ESeries.roundToNearest(fk, series);
				// The three coefficients recomputed from the rounded resistors, term for term as
				// coeffA, coeffB and coeffC with C4 = fd.
				final double coefA = (sumC12 * fi1 + (sumC23 + fd) * fj1) * half;
				final double partB = (prodC12 + (fa + sumC12 * fd)) * fi1 * half;
				final double coefB = (partB + c3 * fk1 * fd) * fj1 * half;
				// Score is the sum of absolute relative errors; for example A 1% high, B 2% low
				// and C exact score 0.01 + 0.02 + 0 = 0.03.
				final double ft = Math.abs(coefA / targetA - 1) + Math.abs(coefB / targetB - 1)
						+ Math.abs(half * half * fi1 * fj1 * fk1 * fd * fa / targetC - 1);
				// With <=, a later candidate wins a tie. Resistors are stored unrounded as nominal
				// and rounded as working, together with the C4 that scored best.
				if (ft <= bestErr) {
					c4Nominal = fd;
					c4 = fd;
					r1Nominal = fi;
					r2Nominal = fj;
					r3Nominal = fk;
					r1 = fi1;
					r2 = fj1;
					r3 = fk1;
					bestErr = ft;
				}
			}
			catch (Exception e) {
				// A candidate whose solve throws is skipped; if none succeeds, C4 and the
				// resistors keep their previous values.
				; // continue
			}
			if (!(fd < upperBound))
				break;
		}
	}
	
	/**
	 * Fully differential schematic mirrored about y = 0: each half has its own C1 to C4 and R3,
	 * with C1 to C3 at y = ±150 and C4 at ±50. Single R1 and R2 sit between the halves. The G, F,
	 * Q and F3 labels share their names with the text components that listProperties adds.
	 */
	static ArrayList buildLayout() {
		ArrayList shapes = new ArrayList();
		shapes.add(new CompositeShape(400, 50, Shape.opAmp, "U1", 40, -15, 40, -105));
		shapes.add(new CompositeShape( 75, 150, Shape.capacitorHorizontal, "C1", 0, 25, 12, -40, 2));
		shapes.add(new CompositeShape( 75, -150, Shape.capacitorHorizontal, "C1", 0, 25, 12, -40, 2));
		shapes.add(new CompositeShape(175, 150, Shape.capacitorHorizontal, "C2", 0, 25, 12, -40, 2));
		shapes.add(new CompositeShape(175, -150, Shape.capacitorHorizontal, "C2", 0, 25, 12, -40, 2));
		shapes.add(new CompositeShape(275, 150, Shape.capacitorHorizontal, "C3", -20, 25, 20, 25));
		shapes.add(new CompositeShape(275, -150, Shape.capacitorHorizontal, "C3", -20, -40, 20, -40));
		shapes.add(new CompositeShape(275, 50, Shape.capacitorHorizontal, "C4", -65, 20, -35, 0, 1));
		shapes.add(new CompositeShape(275, -50, Shape.capacitorHorizontal, "C4", -65, -20, -35, -40, 1));
		shapes.add(new CompositeShape(150, 25, Shape.resistorHorizontal, "R1", 20, -20, 20, -40));
		shapes.add(new CompositeShape(250, 25, Shape.resistorHorizontal, "R2", 20, -20, 20, -40));
		shapes.add(new CompositeShape(350, 125, Shape.resistorHorizontal, "R3", 20, -20, 20, -40));
		shapes.add(new CompositeShape(350, -75, Shape.resistorHorizontal, "R3", 20, -20, 20, -40));
		shapes.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
		shapes.add(new Line(new float[] { 0, 50 }, new float[] { -150, -150 }));
		shapes.add(new Line(new float[] { 125, 150, 150 }, new float[] { 150, 150, 50 }));
		shapes.add(new Line(new float[] { 125, 150, 150 }, new float[] { -150, -150, -50 }));
		shapes.add(new Line(new float[] { 225, 250, 250 }, new float[] { 150, 150, 50 }));
		shapes.add(new Line(new float[] { 225, 250, 250 }, new float[] { -150, -150, -50 }));
		shapes.add(new Line(new float[] { 325, 350, 350 }, new float[] { 50, 50, 25 }));
		shapes.add(new Line(new float[] { 325, 350, 350 }, new float[] { -50, -50, -25 }));
		shapes.add(new Line(new float[] { 325, 550 }, new float[] { 150, 150 }));
		shapes.add(new Line(new float[] { 325, 550 }, new float[] { -150, -150 }));
		shapes.add(new Line(new float[] { 500, 500 }, new float[] { 25, 150 }));
		shapes.add(new Line(new float[] { 500, 500 }, new float[] { -25, -150 }));
		shapes.add(new Junction(150, 150));
		shapes.add(new Junction(150, -150));
		shapes.add(new Junction(250, 150));
		shapes.add(new Junction(250, -150));
		shapes.add(new Junction(250, 50));
		shapes.add(new Junction(250, -50));
		shapes.add(new Junction(350, 150));
		shapes.add(new Junction(350, -150));
		shapes.add(new Junction(350, 50));
		shapes.add(new Junction(350, -50));
		shapes.add(new Junction(500, 150));
		shapes.add(new Junction(500, -150));
		shapes.add(new TextLabel("G", 125, -225));
		shapes.add(new TextLabel("F", 125, -250));
		shapes.add(new TextLabel("Q", 125, -275));
		shapes.add(new TextLabel("F3", 125, -300));
		return shapes;
	}
	
	// The single-ended filter: C1, C2 and C3 in the signal path, R1 and R2 to ground.
	static ArrayList buildSingleEndedLayout() {
		// Uses the same label names as buildLayout, placed nearer y = 0 because there is no
		// mirrored lower half.
		ArrayList shapes = new ArrayList();
		shapes.add(new CompositeShape(400, 75, Shape.opAmp, "U1", 50, -20, 50, -100));
		shapes.add(new CompositeShape( 75, 150, Shape.capacitorHorizontal, "C1", 0, 25, 12, -40, 2));
		shapes.add(new CompositeShape(175, 150, Shape.capacitorHorizontal, "C2", 0, 25, 12, -40, 2));
		shapes.add(new CompositeShape(275, 150, Shape.capacitorHorizontal, "C3", -20, 25, 20, 25));
		shapes.add(new CompositeShape(275, 50, Shape.capacitorHorizontal, "C4", -65, 20, -35, 0, 1));
		shapes.add(new CompositeShape(150, 25, Shape.resistorHorizontal, "R1", 20, -40, 20, -60));
		shapes.add(new CompositeShape(250, 25, Shape.resistorHorizontal, "R2", 20, -40, 20, -60));
		shapes.add(new CompositeShape(350, 125, Shape.resistorHorizontal, "R3", 20, -20, 20, -40));
		shapes.add(new CompositeShape(150, -50, Shape.ground));
		shapes.add(new CompositeShape(250, -50, Shape.ground));
		shapes.add(new CompositeShape(350, -50, Shape.ground));
		shapes.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
		shapes.add(new Line(new float[] { 125, 150, 150 }, new float[] { 150, 150, 50 }));
		shapes.add(new Line(new float[] { 225, 250, 250 }, new float[] { 150, 150, 50 }));
		shapes.add(new Line(new float[] { 325, 350 }, new float[] { 50, 50 }));
		shapes.add(new Line(new float[] { 350, 350 }, new float[] { 0, -50 }));
		shapes.add(new Line(new float[] { 325, 600 }, new float[] { 150, 150 }));
		shapes.add(new Line(new float[] { 550, 550 }, new float[] { 25, 150 }));
		shapes.add(new Junction(150, 150));
		shapes.add(new Junction(250, 150));
		shapes.add(new Junction(250, 50));
		shapes.add(new Junction(350, 150));
		shapes.add(new Junction(350, 50));
		shapes.add(new Junction(550, 150));
		shapes.add(new TextLabel("G", 125, -125));
		shapes.add(new TextLabel("F", 125, -150));
		shapes.add(new TextLabel("Q", 125, -175));
		shapes.add(new TextLabel("F3", 125, -200));
		return shapes;
	}
	
	/**
	 * Binds the targets, C1 to C3 and a candidate C4 into the function Newton solves for R1, R2
	 * and R3. At every call in this class, gf, b0 and b1 receive targetA, targetB and targetC, and
	 * a0, a1 and a2 receive C1, C2 and C3.
	 */
	private NewtonSolver.MultiFunction makeSystem(final double gf, final double b0, final double b1, final double a0, final double a1, final double a2, final double fd) {
		// These sums and the product stay constant across Newton iterations, so only the x terms
		// change per evaluation.
		final double a0a1 = a0 + a1;
		final double a2PlusFd = a2 + fd;
		final double a2TimesFd = a2 * fd;
		return (x, residual) -> computeResidual(a0a1, a1, a2PlusFd, gf, a0, a2TimesFd, b0, b1, x, residual);
	}

	/**
	 * Amplifier bandwidth figure from percentOf, given the nominal gain and the second section's
	 * frequency and Q from cubicSections.
	 */
	private double gainBandwidth() {
		double a1 = nominalGain();
		final PoleSet coeffs = cubicSections(coeffA(), coeffB(), coeffC());
		return bandwidthFrom(a1, coeffs);
	}
	
	private double bandwidthFrom(double nominalGain, final PoleSet coeffs) {
		return percentOf(nominalGain, coeffs.frequencies[1], coeffs.qFactors[1]);
	}

	/**
	 * Applies one row of a tuning sweep; slider ids other than the two handled here do nothing.
	 * Parse errors come back as CalcException.
	 */
	@Override
	public final void simulate(int sliderLabelId, String[] args, double[] r, double[] c, double[] l) throws CalcException {
		// Gain row: args[0] is C3 and args[1] the shared C1 = C2 value, matching the column
		// headers in getOutputs; solveNominal then picks C4 and the resistors.
		if (sliderLabelId == R.string.TuneLblGain) {
			try {
				c3 = c3Nominal = UnitFormatter.parseValue(args[0]);
				final double d = UnitFormatter.parseValue(args[1]);
				c1Nominal = d;
				c2Nominal = d;
				c1 = d;
				c2 = d;
				solveNominal(r, c);
			}
			catch (NumberFormatException e) {
				throw new CalcException(e.getMessage());
			}
		}
		else if (sliderLabelId == R.string.TuneLblQF) {
			// QF row: args[0] is a C4 value, applied through the C4 case of setSweep.
			try {
				setSweep("C4", UnitFormatter.parseValue(args[0]), r, c, l);
			}
			catch (NumberFormatException e) {
				throw new CalcException(e.getMessage());
			}
		}
	}

	@Override
	public final Sweep getCircuit() {
		// A half of exactly 1 selects the single-ended netlist.
		if (half == 1)
			return singleEndedCircuit();
		ArrayList list = new ArrayList();
		// Node 1 is ground. The halves use nodes 2 to 10 and 3 to 11, with every capacitor
		// doubled. R1 (4 to 5) and R2 (6 to 7) are single parts bridging the halves, which is why
		// the coefficient methods count them at half value per side.
		list.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
		list.add(Capacitor.create(c1).setNode(0, 2).setNode(1, 4));
		list.add(Capacitor.create(c2).setNode(0, 4).setNode(1, 6));
		list.add(Capacitor.create(c3).setNode(0, 6).setNode(1, 10));
		list.add(Capacitor.create(c4).setNode(0, 6).setNode(1, 8));
		list.add(Capacitor.create(c1).setNode(0, 3).setNode(1, 5));
		list.add(Capacitor.create(c2).setNode(0, 5).setNode(1, 7));
		list.add(Capacitor.create(c3).setNode(0, 7).setNode(1, 11));
		list.add(Capacitor.create(c4).setNode(0, 7).setNode(1, 9));
		list.add(Resistor2.create(r1).setNode(0, 4).setNode(1, 5));
		list.add(Resistor2.create(r2).setNode(0, 6).setNode(1, 7));
		// R3 links node 8 to 10 and 9 to 11, the same pairs the amplifier stamp spans; C4 feeds 6
		// to 8 and C3 feeds 6 to 10 on each side.
		list.add(Resistor2.create(r3).setNode(0, 8).setNode(1, 10));
		list.add(Resistor2.create(r3).setNode(0, 9).setNode(1, 11));
		list.add(new OpAmpStamp(gainBandwidth()).setNode(3, 10).setNode(2, 11).setNode(1, 9).setNode(0, 8));
		list.add(new Ground().setNode(0, 1));
		// Output is read differentially, between nodes 11 and 10.
		list.add(new Voltmeter().setNode(0, 11).setNode(1, 10));
		return Simulation.Sweep.createGainSweep(list, getNominalValue());
	}

	private Sweep singleEndedCircuit() {
		ArrayList list = new ArrayList();
		// Source between ground and node 2, then C1 and C2 in series, with R1 and R2 from each
		// junction to ground. C3 runs from node 4 to node 6, where the voltmeter reads, and C4
		// with R3 form the path 4, 5, 6.
		list.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
		list.add(Capacitor.create(c1).setNode(0, 2).setNode(1, 3));
		list.add(Resistor2.create(r1).setNode(0, 3).setNode(1, 1));
		list.add(Capacitor.create(c2).setNode(0, 3).setNode(1, 4));
		list.add(Resistor2.create(r2).setNode(0, 4).setNode(1, 1));
		list.add(Capacitor.create(c3).setNode(0, 4).setNode(1, 6));
		list.add(Capacitor.create(c4).setNode(0, 4).setNode(1, 5));
		list.add(Resistor2.create(r3).setNode(0, 5).setNode(1, 6));
		list.add(new app.stamp.OpAmp(gainBandwidth()).setNode(2, 6).setNode(1, 1).setNode(0, 5));
		list.add(new Ground().setNode(0, 1));
		list.add(new Voltmeter().setNode(0, 1).setNode(1, 6));
		return Simulation.Sweep.createGainSweep(list, getNominalValue());
	}

	@Override
	public final double[] getPhases(double[] f) {
		// Each entry is |D(jω)/N(jω)|. out evaluates D(s) = 1 + a s + b s² + c s³ at s = jω, and
		// in evaluates N(s) = a1 s + b1 s² + b5 s³ + b6 s⁴; even powers of ω form the real parts
		// and odd powers the imaginary parts.
		final double a = coeffA();
		final double b = coeffB();
		final double c = coeffC();
		final double a1 = half*c1;
		final double b1 = (r1*c2+(c2+c3+c4)*r2)*c1*half * half;
		final double b5 = r2*c1*(r1*c2*(c3+c4)*half * half * half+r3*c3*c4*half * half);
		final double b6 = r1*r2*r3*c1*c2*c3*c4*half * half * half;
		double[] p = new double[f.length];
		for (int i = 0; i < p.length; i++) {
			final double w = 2 * Math.PI * f[i];
			final double w2 = w * w;
			final Complex out = new Complex(1 - b * w2, (a - c * w2) * w);
			final Complex in = new Complex(b6 * w2 * w2 - b1 * w2, w * (a1 - w2 * b5));
			p[i] = (out.divide(in)).abs();
		}
		return p;
	}

	@Override
	public final Component findProperty(String name, boolean deep) {
		switch (name) {
		case "U1":
			// The label is the op amp string for the single-ended form and the fully differential
			// amplifier string otherwise; the detail shows the bandwidth figure.
			return new Component(this, name, 47, TheApp.loadString(half == 1 ? R.string.LblOA : R.string.LblFDA))
				.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
		case "C1":
			return new Component(this, name, 4, c1Nominal, c1);
		case "C2":
			return new Component(this, name, 4, c2Nominal, c2);
		case "C3":
			return new Component(this, name, 4, c3Nominal, c3);
		case "C4":
			return new Component(this, name, 4, c4Nominal, c4);
		case "R1":
			return new Component(this, name, 1, r1Nominal, r1);
		case "R2":
			return new Component(this, name, 1, r2Nominal, r2);
		case "R3":
			return new Component(this, name, 1, r3Nominal, r3);
		// Names outside the seven parts and U1 yield null.
		default: return null;
		}
	}

	@Override
	public final ArrayList<Component> listProperties(boolean typeOnly) {
		ArrayList<Component> props = new ArrayList<Component>();
		props.add(new Component(this, "C1", 4, c1Nominal, c1));
		props.add(new Component(this, "C2", 4, c2Nominal, c2));
		props.add(new Component(this, "C3", 4, c3Nominal, c3));
		props.add(new Component(this, "C4", 4, c4Nominal, c4));
		props.add(new Component(this, "R1", 1, r1Nominal, r1));
		props.add(new Component(this, "R2", 1, r2Nominal, r2));
		props.add(new Component(this, "R3", 1, r3Nominal, r3));
		// Coefficients are computed once here and shared by the U1, F, Q and F3 entries.
		final double a1 = nominalGain();
		final double a0 = coeffA();
		final double b0 = coeffB();
		final double c0 = coeffC();
		final PoleSet coeffs = cubicSections(a0, b0, c0);
		props.add(new Component(this, "U1", 47, TheApp.loadString(half == 1 ? R.string.LblOA : R.string.LblFDA)).
				addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(bandwidthFrom(a1, coeffs))));
		// Text entries reuse the names of the TextLabels in both layouts.
		props.add(new Component(this, "G", -49, gainLabel(a1)));
		// F lists both section frequencies from cubicSections, and Q lists both section Qs, first
		// section first.
		props.add(new Component(this, "F", -49, TheApp.formatString(R.string.FltSchCutoffFreq2,
				UnitFormatter.formatHertz(coeffs.frequencies[0]),
				UnitFormatter.formatHertz(coeffs.frequencies[1]))));
		props.add(new Component(this, "Q", -49, TheApp.formatString(R.string.FltSchQ2,
				UnitFormatter.formatScientific(coeffs.qFactors[0]),
				UnitFormatter.formatScientific(coeffs.qFactors[1]))));
		props.add(new Component(this, "F3", -49, TheApp.formatString(R.string.FltSchFreq3dB1,
				UnitFormatter.formatHertz(integratedPeriod(a0, b0, c0)))));
		return props;
	}

	@Override
	public final float[][] getPoints() {
		return new float[][] { {1, 1}, {1}, {1}, {1}};
	}

	@Override
	public final ArrayList<StringPair> listElements(boolean forEditing) {
		final ArrayList<StringPair> list = new ArrayList<StringPair>();
		// Same figures as listProperties in list form: gain as a ratio and in dB, each section's
		// frequency and Q, the integratedPeriod figure and the bandwidth.
		final double a1 = nominalGain();
		final double a0 = coeffA();
		final double b0 = coeffB();
		final double c0 = coeffC();
		final PoleSet coeffs = cubicSections(a0, b0, c0);
		list.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(a1), UnitFormatter.formatDb(UnitFormatter.voltageToDb(a1)))));
		list.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "1"), UnitFormatter.formatHertz(coeffs.frequencies[0])));
		list.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(coeffs.qFactors[0])));
		final double fc2 = coeffs.frequencies[1];
		list.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "2"), UnitFormatter.formatHertz(fc2)));
		list.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(coeffs.qFactors[1])));
		double db = integratedPeriod(a0, b0, c0);
		list.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(db)));
		list.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(bandwidthFrom(a1, coeffs))));
		return list;
	}

	@Override
	final double nominalGain() {
		// C1 and C2 in series divided by C3; with C1 = C2 = C this is C/(2·C3). For example 10 nF,
		// 10 nF and 5 nF give 1e-16/(5e-9·2e-8) = 1.
		return (c1 * c2) / (c3 * (c1 + c2));
	}

	@Override
	public final ArrayList listChildren(boolean forEditing) {
		return half == 1 ? buildSingleEndedLayout() : buildLayout();
	}

	@Override
	public final void computeAll(double[] r, double[] c, double[] l) {
		// With both series given, closestRatios looks for capacitors in ratio 2·gain, because C1 =
		// C2 reduces the gain to C1/(2·C3); gain 1 needs C1 = C2 = 2·C3.
		if (r != null && c != null) {
			final double a0 = 2 * gain;
			Quad a = (Quad) CircuitElement.closestRatios(a0, CircuitElement.defaultStep(freq) * 1e-1, c).get(0);
			c3Nominal = a.yMin;
			c1Nominal = a.xMin;
			c2Nominal = a.xMin;
			c1 = a.xMax;
			c2 = a.xMax;
			c3 = c3Nominal;
			// With C1 to C3 fixed, solveNominal scans C4 and sets the resistors.
			solveNominal(r, c);
			return;
		}
		// Without series, exact values are used: C1 = C2 = a default step for the frequency, C3
		// for the target gain, and C4 ten times the larger of step and C3.
		final double step = CircuitElement.defaultStep(freq);
		c1Nominal = step;
		c2Nominal = step;
		c1 = step;
		c2 = step;
		// step²/(gain·2·step) reduces to step/(2·gain); a step of 10 nF with gain 1 gives C3 = 5
		// nF and C4 = 100 nF.
		c3Nominal=(step*step)/(gain*(step+step));
		c3 = c3Nominal;
		c4Nominal = 10*Math.max(step, c3Nominal);
		c4 = c4Nominal;
		final double omega = freq * (2.0 * Math.PI) / stageRatio;
		final double invCorner = 1 / (cornerFreq * (2.0 * Math.PI));
		final double invQ = 1 / (qScale * omega);
		final double invOmega2 = 1 / (omega * omega);
		final double targetA = invCorner + invQ;
		final double targetB = invQ * invCorner + invOmega2;
		final double targetC = invCorner * invOmega2;
		double gf1 = Math.min(Math.min(targetA, targetB), targetC);
		try {
			final NewtonSolver.MultiFunction solver = makeSystem(targetA, targetB, targetC, c1, c2, c3, c4);
			final double[] fi = { 1e6, 1e6, 1e6 };
			// Tolerance is a thousandth of the smallest target, as in solveNominal; if the solve
			// throws, the resistors keep their earlier values.
			NewtonSolver.solve(solver, fi, gf1/1e3, 100);
			r1 = fi[0];
			r1Nominal = r1;
			r2 = fi[1];
			r2Nominal = r2;
			r3 = fi[2];
			r3Nominal = r3;
		}
		catch (Exception e) {
			;
		}
		// Rounds every nominal value into its working field.
		sweepAll(r, c, l);
	}

	@Override
	public final void setValue(String name, double value) throws CalcException {
		// Non-positive values are rejected before the name is checked; unknown names with positive
		// values are ignored. Nothing is re-solved, so the coefficients shift with the edited
		// part.
		if (value <= 0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		switch (name) {
		default:
			return;
		case "C1":
			c1Nominal = value;
			c1 = value;
			return;
		case "C2":
			c2Nominal = value;
			c2 = value;
			return;
		case "C3":
			c3Nominal = value;
			c3 = value;
			return;
		case "C4":
			c4Nominal = value;
			c4 = value;
			return;
		case "R1":
			r1Nominal = value;
			r1 = value;
			return;
		case "R2":
			r2Nominal = value;
			r2 = value;
			return;
		case "R3":
			r3Nominal = value;
			r3 = value;
			return;
		}
	}
	
	@Override
	final double computePeakQ() {
		// Returns the frequency of the second section found by cubicSections.
		final PoleSet coeffs = cubicSections(coeffA(), coeffB(), coeffC());
		return coeffs.frequencies[1];
	}

	@Override
	public final void setSweep(String name, double value, double[] r, double[] c, double[] l) throws CalcException {
		if (value <= 0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		switch (name) {
		case "C1":
		case "C2":
			c1Nominal = value;
			c1 = value;
			c2Nominal = value;
			c2 = value;
			// C1 = C2 = value sets C3 = value/(2·gain); 10 nF with gain 2 gives a 2.5 nF nominal,
			// then rounded to the capacitor series.
			final double c3a = value / (gain + gain);
			c3Nominal = c3a;
			c3 = ESeries.roundToNearest(c3a, c);
			solveNominal(r, c);
			return;
		case "C3":
			c3Nominal = value;
			c3 = value;
			// The reverse rule, C1 = C2 = 2·gain·C3: 1 nF with gain 2 gives a 4 nF nominal before
			// rounding.
			final double c1b = value * (gain + gain);
			c1Nominal = c1b;
			c2Nominal = c1b;
			c1 = ESeries.roundToNearest(c1b, c);
			c2 = c1;
			solveNominal(r, c);
			return;
		// C4 fixed: Newton solves R1, R2 and R3 from 1 MΩ starts. Fields change only after the
		// solve returns, so a failure leaves the stage unchanged and reports no solution.
		case "C4":
			try {
				final double omega = freq * (2.0 * Math.PI) / stageRatio;
				final double invCorner = 1 / (cornerFreq * (2.0 * Math.PI));
				final double invQ = 1 / (qScale * omega);
				final double invOmega2 = 1 / (omega * omega);
				final double targetB = invQ * invCorner + invOmega2;
				final double targetC = invCorner * invOmega2;
				final double targetA = invCorner + invQ;
				final NewtonSolver.MultiFunction solver = makeSystem(targetA, targetB, targetC, c1, c2, c3, value);
				final double[] d = { 1e6, 1e6, 1e6 };
				NewtonSolver.solve(solver, d, Math.min(Math.min(targetA, targetB), targetC)/1e3, 100);
				c4Nominal = value;
				c4 = value;
				r1Nominal = d[0];
				r2Nominal = d[1];
				r3Nominal = d[2];
				r1 = ESeries.roundToNearest(r1Nominal, r);
				r2 = ESeries.roundToNearest(r2Nominal, r);
				r3 = ESeries.roundToNearest(r3Nominal, r);
				return;
			}
			catch (Exception e) {
				throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
			}
		// The entered R1 is stored as both nominal and working before the not-supported exception
		// is thrown.
		case "R1":
			r1Nominal = value;
			r1 = value;
			throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
		case "R2":
			// With R2 fixed, ResidualFnA solves x = {R1, R3, C4}, starting from 1 MΩ, 1 MΩ and
			// C1's value.
			final double[] d2 = {1e6, 1e6, c1};
			try {
				final double omega = freq * (2.0 * Math.PI) / stageRatio;
				final double invCorner = 1 / (cornerFreq * (2.0 * Math.PI));
				final double invQ = 1 / (qScale * omega);
				final double invOmega2 = 1 / (omega * omega);
				final double targetA = invCorner + invQ;
				final double targetC = invOmega2 * invCorner;
				final double sumC12 = c1 + c2;
				final double targetB = invQ * invCorner + invOmega2;
				// termA is R2's fixed share of A, (C2+C3)·R2·half; prodB is C1·C2 + (C1+C2)·C3;
				// termC is half·R2·(C1+C2)·C3, the fixed factor of C.
				NewtonSolver.solve(new ResidualFnA(this, sumC12, (c2 + c3) * value * half, value, targetA,
						sumC12 * c3 + c1 * c2, targetB, value * half * sumC12 * c3, targetC), d2,
						Math.min(Math.min(targetA, targetB), targetC)/1e3, 100);
			}
			catch (Exception e) {
				throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
			}
			// A non-positive result means this R2 has no usable solution; it is reported with the
			// SchExValTooBig2 message and nothing is stored.
			if (d2[0] <= 0 || d2[1] <= 0 || d2[2] <= 0)
				throw new CalcException(TheApp.formatString(R.string.SchExValTooBig2, name, UnitFormatter.formatResistanceNoUnit(value)));
			// Only after validation are fields written; the solved R1, R3 and C4 are kept
			// unrounded as nominal and rounded as working.
			r2Nominal = value;
			r2 = value;
			r1Nominal = d2[0];
			r3Nominal = d2[1];
			c4Nominal = d2[2];
			r1 = ESeries.roundToNearest(r1Nominal, r);
			r3 = ESeries.roundToNearest(r3Nominal, r);
			c4 = ESeries.roundToNearest(c4Nominal, c);
			return;
		case "R3":
			// With R3 fixed, ResidualFnB solves x = {R1, R2, C4} from the same kind of start.
			final double[] d3 = {1e6, 1e6, c1};
			try {
				final double omega = freq * (2.0 * Math.PI) / stageRatio;
				final double invCorner = 1 / (cornerFreq * (2.0 * Math.PI));
				final double invQ = 1 / (qScale * omega);
				final double invOmega2 = 1 / (omega * omega);
				final double targetA = invCorner + invQ;
				final double targetB = invQ * invCorner + invOmega2;
				final double sumC12 = c1 + c2;
				final double targetC = invOmega2 * invCorner;
				// sumC23 is C2 + C3 and termC is R3·(C1+C2)·C3, the fixed factor of C for this R3.
				NewtonSolver.solve(new ResidualFnB(this, sumC12, c3 + c2, targetA, c1 * c2 + sumC12 * c3, value,
						targetB, value * sumC12 * c3, targetC), d3,
						Math.min(Math.min(targetA, targetB), targetC)/1e3, 100);
			}
			catch (Exception e) {
				throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
			}
			// Non-positive results are reported with the SchExValTooLow2 message and leave the
			// fields unchanged.
			if (d3[0] <= 0 || d3[1] <= 0 || d3[2] <= 0)
				throw new CalcException(TheApp.formatString(R.string.SchExValTooLow2, name, UnitFormatter.formatResistanceNoUnit(value)));
			r3Nominal = value;
			r3 = value;
			r1Nominal = d3[0];
			r2Nominal = d3[1];
			c4Nominal = d3[2];
			r1 = ESeries.roundToNearest(r1Nominal, r);
			r2 = ESeries.roundToNearest(r2Nominal, r);
			c4 = ESeries.roundToNearest(c4Nominal, c);
			return;
		default:
			return;
		}
	}

	@Override
	public final void sweepAll(double[] r, double[] c, double[] l) {
		// Rebuilds all seven working values from the nominal ones by rounding to the capacitor or
		// resistor series.
		c1 = ESeries.roundToNearest(c1Nominal, c);
		c2 = ESeries.roundToNearest(c2Nominal, c);
		c3 = ESeries.roundToNearest(c3Nominal, c);
		c4 = ESeries.roundToNearest(c4Nominal, c);
		r1 = ESeries.roundToNearest(r1Nominal, r);
		r2 = ESeries.roundToNearest(r2Nominal, r);
		r3 = ESeries.roundToNearest(r3Nominal, r);
	}

	@Override
	public final void loadProperties(ParamMap map) throws CalcException {
		// Splits the third-order response into the first pole (index 1) and the second (index 2).
		// cornerFreq is Freq over the first pole's magnitude, and the second section runs at Freq
		// over the second pole's magnitude, with that pole's Q.
		gain = map.getDouble("Gain");
		double a0 = map.getDouble("Freq");
		double b0 = map.getDouble("RdB");
		FilterResponse rt = (FilterResponse) map.getRaw("T");
		cornerFreq = a0 / EllipticCoefficients.pole(rt, 3, 1, b0).magnitude();
		final EllipticCoefficients coeffs = EllipticCoefficients.pole(rt, 3, 2, b0);
		qScale = coeffs.qFactor();
		stageRatio = coeffs.magnitude();
		freq = map.getDouble("Freq");
		// Kind -1 result entries: both section frequencies, their Qs with the first fixed at the
		// literal 0.5, and the figure from ripplePeakDb.
		map.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"), UnitFormatter.formatHertz(cornerFreq)));
		map.put("Q1", new Message(-1, R.string.FltInQ, "0.5"));
		map.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"), UnitFormatter.formatHertz(freq/stageRatio)));
		map.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatScientific(qScale)));
		map.put("Att", new Message(-1, R.string.FltInAtt, UnitFormatter.formatDb(FilterStage.ripplePeakDb(3, gain, rt, b0))));
	}

	@Override
	public final Choice[] getOutputs() {
		// Two tuning choices whose headers match the rows this class produces. The gain choice
		// varies C3 against C1 = C2; the QF choice varies C4 and shows F1, Q and F2.
		FaradUnit[] units = FaradUnit.values();
		return new Choice[] {
			new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
					"C3", UnitFormatter.formatFarad(c3), units, new String[] { "C3", "C1,C2", TheApp.loadString(R.string.TuneHdrDev) }),
			new Choice(R.string.TuneLblQF, TheApp.loadString(R.string.TuneLblQF), TheApp.formatString(R.string.TuneTgtQF3, UnitFormatter.formatHertz(cornerFreq), UnitFormatter.formatScientific(qScale), UnitFormatter.formatHertz(freq/stageRatio)),
					"C4", UnitFormatter.formatFarad(c4), units, new String[] { "C4", TheApp.formatString(R.string.TuneHdrF1, "1"), TheApp.loadString(R.string.TuneHdrQ), TheApp.formatString(R.string.TuneHdrF1, "2")})
		};
	}

	@Override
	public final void runSweep(int id, double c, double[] r, double[] series, double[] tolerances, Listener listener) {
		if (id == R.string.TuneLblGain) {
			// reportSweep gets the required C1/C3 ratio, 2·gain, and the range c to 10·c.
			reportSweep(listener, gain + gain, c, 10 * c, UnitFormatter::formatFarad, series);
			return;
		}
		if (id != R.string.TuneLblQF)
			return;
		// Targets as in solveNominal.
		final double omega = freq * (2.0 * Math.PI) / stageRatio;
		final double invCorner = 1 / (cornerFreq * (2.0 * Math.PI));
		final double invQ = 1 / (qScale * omega);
		final double invOmega2 = 1 / (omega * omega);
		final double targetA = invCorner + invQ;
		final double targetB = invQ * invCorner + invOmega2;
		final double targetC = invCorner * invOmega2;
		// fa, fac3 and fb are the C1 to C3 parts of the coefficients, so C4 = fe is the only
		// capacitor that changes from row to row.
		final double fa = c1 + c2;
		final double fac3 = c3 * fa;
		final double fb = c1 * c2 + fac3;
		final double sumC23 = c2 + c3;
		final double[] fd = new double[3];
		ESeries.ValueIterator it = ESeries.floorIterator(c, series);
		for (;;) {
			final double fe = it.current();
			try {
				final NewtonSolver.MultiFunction solver = makeSystem(targetA, targetB, targetC, c1, c2, c3, fe);
				fd[0] = 1e6;
				fd[1] = 1e6;
				fd[2] = 1e6;
				NewtonSolver.solve(solver, fd, Math.min(Math.min(targetA, targetB), targetC)/1e3, 100);
				final double i = ESeries.roundToNearest(fd[0], r);
				final double j = ESeries.roundToNearest(fd[1], r);
				final double k = ESeries.roundToNearest(fd[2], r);
				// Coefficients with rounded resistors, term for term as in solveNominal, then
				// split into sections for display.
				final PoleSet coeffs = cubicSections((fa * i + (sumC23 + fe) * j) * half,
						((fb + fa * fe) * i * half + c3 * fe * k) * j * half,
						i * j * k * fe * fac3 * half * half);
				// Row order C4, F1, second-section Q, F2 matches the QF headers in getOutputs.
				listener.onMessage(new String[] {
						UnitFormatter.formatFarad(fe),
						UnitFormatter.formatHertz(coeffs.frequencies[0]),
						UnitFormatter.formatScientific(coeffs.qFactors[1]), UnitFormatter.formatHertz(coeffs.frequencies[1])
				});
			}
			catch (Exception e) {
				// A failed solve produces no row for this C4.
				;
			}
			// Stops once the iterator reports no further value or the listener is no longer
			// running.
			if (!it.hasNext() || !listener.isRunning())
				return;
		}
	}

	@Override
	public final Complex[] getComplexResponses(int id, double[] f) {
		// The gain is passed negated, the same sign getSamples uses.
		final double a1 = -nominalGain();
		final double a0 = coeffA();
		final double b0 = coeffB();
		final double c0 = coeffC();
		return FilterStage.secondOrderComplexResponse(f, a1, c0, b0, a0);
	}

	@Override
	public final MutableValue[] getSamples(int id, double start, double stop, int precision) {
		final double a1 = -nominalGain();
		final double a0 = coeffA();
		final double b0 = coeffB();
		final double c0 = coeffC();
		return FilterStage.thirdOrderStepPoints(start, stop, precision, a1, c0, b0, a0);
	}

	@Override
	public final double[] getMagnitudes(int id, double[] f) {
		final double a0 = coeffA();
		final double b0 = coeffB();
		// Only the denominator coefficients are passed, in the order C, B, A; no gain enters this
		// curve.
		return FilterStage.biquadMagnitude(f, coeffC(), b0, a0);
	}

	/**
	 * Residuals of the three denominator coefficients with R2 fixed; the unknowns are R1, R3 and
	 * C4, in that order.
	 */
	private static final class ResidualFnA implements NewtonSolver.MultiFunction {
		private final ThreePoleMfbFilter owner;
		/**
		 * Fixed parts of the three coefficients for the chosen R2 and the C1 to C3 values at
		 * construction, plus the three targets.
		 */
		private final double sumC12, termA, r2, targetA, prodB, targetB, termC, targetC;

		ResidualFnA(ThreePoleMfbFilter owner, double sumC12, double termA, double r2, double targetA,
				double prodB, double targetB, double termC, double targetC) {
			this.owner = owner;
			this.sumC12 = sumC12;
			this.termA = termA;
			this.r2 = r2;
			this.targetA = targetA;
			this.prodB = prodB;
			this.targetB = targetB;
			this.termC = termC;
			this.targetC = targetC;
		}

		@Override
		public final void evaluate(double[] x, double[] y) {
			// Coefficient A with R1 = x[0] and C4 = x[2]; R3 does not appear in A.
			y[0] = owner.half * (sumC12 * x[0] + r2 * x[2]) + termA - targetA;
			// Coefficient B; the R3·C3·C4 term reads the owner's current c3 rather than a copy.
			y[1] = owner.half * owner.half * r2 * x[0] * (prodB + sumC12 * x[2]) + owner.half * r2 * owner.c3 * x[1] * x[2] - targetB;
			// Coefficient C, with termC carrying R2 and the fixed capacitor product.
			y[2] = owner.half * x[0] * x[1] * x[2] * termC - targetC;
		}
	}

	/**
	 * Residuals of the three denominator coefficients with R3 fixed; the unknowns are R1, R2 and
	 * C4, in that order.
	 */
	private static final class ResidualFnB implements NewtonSolver.MultiFunction {
		private final ThreePoleMfbFilter owner;
		private final double sumC12, sumC23, targetA, prodB, r3, targetB, termC, targetC;

		ResidualFnB(ThreePoleMfbFilter owner, double sumC12, double sumC23, double targetA, double prodB,
				double r3, double targetB, double termC, double targetC) {
			this.owner = owner;
			this.sumC12 = sumC12;
			this.sumC23 = sumC23;
			this.targetA = targetA;
			this.prodB = prodB;
			this.r3 = r3;
			this.targetB = targetB;
			this.termC = termC;
			this.targetC = targetC;
		}

		@Override
		public final void evaluate(double[] x, double[] y) {
			// Coefficient A with R1 = x[0], R2 = x[1] and C4 = x[2].
			y[0] = owner.half * (sumC12 * x[0] + (sumC23 + x[2]) * x[1]) - targetA;
			// Coefficient B; the R3 term again reads the owner's current c3.
			y[1] = owner.half * x[1] * ((prodB + sumC12 * x[2]) * x[0] * owner.half + r3 * owner.c3 * x[2]) - targetB;
			// Coefficient C, with termC carrying R3 and the fixed capacitor product.
			y[2] = owner.half * owner.half * x[0] * x[1] * x[2] * termC - targetC;
		}
	}
}
