/*
 * Designs a fourth-order highpass stage built around one op-amp with five capacitors and six
 * resistors, picks standard series values for them, and reports the resulting response.
 * loadProperties turns the requested gain, corner frequency and response type into two target pole
 * pairs. computeAll, setSweep or simulate then fix C1 to C5 and R5/R6 and solve R1 to R4 with a
 * Newton solver, so that the four denominator coefficients match the targets. Each part keeps an
 * as-calculated value and a rounded working value, and the coefficient, response and circuit
 * methods read the working values. runSweep lists tuning candidates for the two choices from
 * getOutputs, and requestStop sets a flag that ends the C5 search in runOptimization early.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.VoltageSource;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.Junction;
import drawing.Line;
import drawing.CompositeShape;
import drawing.Shape;
import drawing.CompositeShape;
import drawing.Shape;
import drawing.TextLabel;
import math.Complex;
import math.NewtonSolver;
import math.RootFinder;
import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/** Fourth-order multiple-feedback highpass filter processor */
final class HighpassFourPoleFilter extends FilterStage implements Solver, Simulation {
	/** Target filter gain (relative value) */
	private double gain = 0.0;	
	/** Target first filter frequency (Hz) */
	private double cutoffFreq1 = 0.0;
	/** Target first filter quality factor */
	private double q1 = 0.0;
	/** Target second filter frequency (Hz) */
	private double cutoffFreq2 = 0.0;
	/** Target second filter quality factor */
	private double q2 = 0.0;
	/** Calculated R1 value (Ohm), as-is */
	private double r1Solution = -1.0;
	/** Calculated R2 value (Ohm), as-is */
	private double r2Solution = -1.0;
	/** Calculated R3 value (Ohm), as-is */
	private double r3Solution = -1.0;
	/** Calculated R4 value (Ohm), as-is */
	private double r4Solution = -1.0;
	/** Calculated R5 value (Ohm), as-is */
	private double r5Solution = -1.0;
	/** Calculated R6 value (Ohm), as-is */
	private double r6Solution = -1.0;
	/** Calculated C1 value (F), as-is */
	private double c1Solution = -1.0;
	/** Calculated C2 value (F), as-is */
	private double c2Solution = -1.0;
	/** Calculated C3 value (F), as-is */
	private double c3Solution = -1.0;
	/** Calculated C4 value (F), as-is */
	private double c4Solution = -1.0;
	/** Calculated C5 value (F), as-is */
	private double c5Solution = -1.0;
	/** R1 value (Ohm) used in computations */
	private double r1 = -1.0;
	/** R2 value (Ohm) used in computations */
	private double r2 = -1.0;
	/** R3 value (Ohm) used in computations */
	private double r3 = -1.0;
	/** R4 value (Ohm) used in computations */
	private double r4 = -1.0;
	/** R5 value (Ohm) used in computations */
	private double r5 = -1.0;
	/** R6 value (Ohm) used in computations */
	private double r6 = -1.0;
	/** C1 value (Farad) used in computations */
	private double c1 = -1.0;
	/** C2 value (Farad) used in computations */
	private double c2 = -1.0;
	/** C3 value (Farad) used in computations */
	private double c3 = -1.0;
	/** C4 value (Farad) used in computations */
	private double c4 = -1.0;
	/** C5 value (Farad) used in computations */
	private double c5 = -1.0;
	/** This is set when the processing thread is to be stopped */
	private transient volatile boolean cancelled = false;
	
	/** Instantiates the processor */
	HighpassFourPoleFilter(int pos) {
		// Registers the user inputs with their default text and allowed range: gain as a ratio and
		// in dB, corner frequency in Hz, the response family, and a ripple in dB that
		// loadProperties passes on to the prototype pole lookup.
		super(FilterType.HighpassFourPoleMultipleFeedback, pos);
		AbstractMap<String, Message> props = getPropertySet();
		props.put("Gain", new Message(3, R.string.FltInGain, "1", 1e-3, 1e3));
		props.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
		props.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1e9));
		props.put("T", new Message(5, R.string.ImpMatchInType, FilterResponse.Butterworth, FilterResponse.values()));
		props.put("RdB", new Message(3, R.string.FltInRipple, "1", 1e-3, 3.0));
	}

	/** Computes the first-order coefficient of the fourth-order transfer function denominator */
	private double coefficientA() {
		// The denominator is taken as 1 + A·s + B·s² + C·s³ + D·s⁴, the form that
		// findCutoffFreq3dB and getPhases evaluate at s = jω. Every RC product here adds except
		// the C5·R4·R5/R6 term, which subtracts, so a large R5/R6 ratio can drive A to zero or
		// below. listProperties treats a non-positive A as having no solution.
		return ((c4 + c3) + c5) * r3 + (c3 + c2) * r2 + (c1 + c2) * r1 - c5 * r4 * r5 / r6;
	}

	/** Computes the second-order coefficient of the fourth-order transfer function denominator */
	private double coefficientB() {
		// rk is the R5/R6 divider ratio; as in A, every term it multiplies is subtracted from an
		// all-positive RC sum.
		double rk = r5 / r6;
		return (r4 * c5 * (c4 + c3) + ((c3 + c2) * (c5 + c4) + c2 * c3) * r2 + (c2 + c1) * (c4 + c5 + c3) * r1) * r3
			+ r1 * r2 * (c2 * c3 + c1 * c3 + c1 * c2) - rk * r4 * c5 * (r2 * (c3 + c2) + r1 * (c1 + c2));
	}

	/** Computes the third-order coefficient of the fourth-order transfer function denominator */
	private double coefficientC() {
		// Same structure as B: the rk terms are subtracted, so the sign of C can depend on the
		// divider ratio as well as on the parts.
		double rk = r5 / r6;
		return (r4 * c5 * (r2 * c4 * (c3 + c2) + (c2 + c1) * (c4 + c3) * r1)
			+ r1 * r2 * (((c5 + c4 + c1) * c3 + (c5 + c4) * c1) * c2 + c1 * c3 * (c5 + c4))) * r3
			- r2 * rk * r4 * c5 * ((c3 * r3 + c1 * r1) * c2 + r1 * c3 * (c2 + c1));
	}

	/** Computes the fourth-order coefficient of the fourth-order transfer function denominator */
	private double coefficientD() {
		// D is R1·R2·R3·R4·C5 times C4·(C2C3 + C1C3 + C1C2) − C1C2C3·R5/R6, so D turns negative
		// once R5/R6 exceeds C4·(C2C3 + C1C3 + C1C2)/(C1C2C3). With C1 = C2 = C3 = C4 that limit
		// is 3. The same difference, multiplied by R6, is the denominator of nominalGain.
		return r1 * r2 * r3 * r4 * c5 * (c4 * (c2 * c3 + (c3 + c2) * c1) - c1 * c2 * c3 * r5 / r6);
	}

	/** Tells if values of R1 to R4 are positive */
	private boolean hasPositiveResistors() { return (r1 > 0.0) && (r2 > 0.0) && (r3 > 0.0) && (r4 > 0.0); }

	/** Evaluates the deviations of the denominator coefficients from the targets for R1 to R4 given in x */
	private static void evaluateSystem(double r5Val, double r6Val, double c3Val, double c4Val, double c5Val, double c2Val,
		double c1Val, double k1, double k2, double k3, double k4, double[] x, double[] y)
	{
		// x holds the trial R1 to R4 in that order. Each y[i] is the matching coefficientA to
		// coefficientD expression with those resistors substituted, minus its target k1 to k4. A
		// root of y is therefore a resistor set whose denominator equals the target one. All other
		// values come in as parameters rather than fields, so an evaluator can be built for a
		// trial C5 without touching the instance state.
		double r1 = x[0], r2 = x[1], r3 = x[2], r4 = x[3];
		double rk = r5Val / r6Val;
		double c34 = c3Val + c4Val;
		double c23 = c2Val + c3Val;
		double r2c23 = c23 * r2;
		double c12 = c1Val + c2Val;
		double r1c12 = c12 * r1;
		double c5r4 = c5Val * r4;
		// y[0] mirrors coefficientA. The shared sums and products above are computed once because
		// y[1] and y[2] reuse them.
		y[0] = (c34 + c5Val) * r3 + r2c23 + r1c12 - c5r4 * rk - k1;
		double c45 = c5Val + c4Val;
		double c2c3 = c2Val * c3Val;
		double r1r2 = r1 * r2;
		double c1c3 = c1Val * c3Val;
		double c1c2 = c1Val * c2Val;
		y[1] = (c5r4 * c34 + (c23 * c45 + c2c3) * r2 + (c45 + c3Val) * c12 * r1) * r3 + (c2c3 + c1c3 + c1c2) * r1r2
			- rk * r4 * c5Val * (r2c23 + r1c12) - k2;
		// y[2] mirrors coefficientC, and y[3] mirrors coefficientD with C1C2 times C3 standing for
		// C1C2C3.
		y[2] = (c5r4 * (r2 * c4Val * c23 + c34 * c12 * r1) + (((c45 + c1Val) * c3Val + c1Val * c45) * c2Val + c1c3 * c45) * r1r2)
			* r3 - r2 * rk * r4 * c5Val * ((c3Val * r3 + c1Val * r1) * c2Val + r1 * c3Val * c12) - k3;
		y[3] = r1r2 * r3 * r4 * c5Val * (c4Val * (c2c3 + c1Val * c23) - c1c2 * c3Val * rk) - k4;
	}

	/** Searches C5 values from the series and optimizes R1 to R4 for each, keeping the best rounded result */
	private void runOptimization(double[] rSeries, double[] cSeries) {
		// Clears any earlier stop request, so a cancel from a previous run does not end this
		// search after its first C5.
		cancelled = false;
		// k1 to k4 are the s, s², s³ and s⁴ coefficients of (1 + s/(Q1·ω1) + s²/ω1²)(1 + s/(Q2·ω2)
		// + s²/ω2²), the target denominator. Example: ω1 = ω2 = 1000 rad/s and Q1 = Q2 = 0.5 give
		// k1 = 0.004, k2 = 6e-6, k3 = 4e-9 and k4 = 1e-12.
		double w1 = cutoffFreq1 * (2.0 * Math.PI), w2 = cutoffFreq2 * (2.0 * Math.PI);
		double w1sq = w1 * w1;
		double k1 = (1.0 / (q2 * w2)) + (1.0 / (q1 * w1));
		double k2 = (1.0 / (q1 * w1 * q2 * w2)) + (1.0 / (w2 * w2)) + (1.0 / w1sq);
		double k3 = (1.0 / (q2 * w1sq * w2)) + (1.0 / (q1 * w1 * w2 * w2));
		double k4 = 1.0 / (w1sq * w2 * w2);
		// The tolerance is a thousandth of the smallest target. In the example above k4 is
		// smallest, which gives 1e-15.
		double tolerance = Math.min(Math.min(Math.min(k1, k2), k3), k4) / 1.0e3;
		double rk = r5 / r6;
		double c12 = c1 + c2, c23 = c2 + c3, c34 = c3 + c4, c1c3 = c1 * c3, c2c3 = c2 * c3;
		// C5 candidates come from the capacitor series, starting near C4.
		ESeries.ValueIterator it = ESeries.floorIterator(c4, cSeries);
		// The scan ends after the first candidate that is not below 20·C4, or once requestStop has
		// been called.
		double maxC5 = c4 * 20.0;
		// clear cached solutions to forbid fallbacks
		r1Solution = r2Solution = r3Solution = r4Solution = -1.0;
		// The working R1 to R4 are reset as well. If no C5 yields all-positive resistors,
		// hasPositiveResistors stays false and the response methods report no design instead of
		// showing stale values.
		r1 = r2 = r3 = r4 = -1.0;
		double[] x = new double[4];
		// This is the best cost over all C5 candidates. Only a strictly lower cost replaces the
		// stored design, so among equal costs the earliest candidate wins.
		double minResultCost = Double.MAX_VALUE;
		while (true) {
			double c5x = it.next();
			// A fresh evaluator is needed for each candidate because C5 is fixed inside the
			// residual function.
			NewtonSolver.MultiFunction evaluator = makeSystemEvaluator(k1, k2, k3, k4, c1, c2, c3, c4, c5x, r5, r6);
			double x1 = -1.0, x2 = -1.0, x3 = -1.0, x4 = -1.0;
			double lastResultCost = Double.MAX_VALUE;
			// Newton starts four times, with all resistors at 1 kΩ, 10 kΩ, 100 kΩ and 1 MΩ. Of the
			// starts that converge, the one with the smallest max/min resistor spread is kept.
			// spreadRatio returns Double.MAX_VALUE for any non-positive resistor, so such results
			// never replace the initial cost.
			for (double xStart = 1e3; xStart < 1e7; xStart *= 10.0) {
				x[0] = x[1] = x[2] = x[3] = xStart;
				try {
					NewtonSolver.solve(evaluator, x, tolerance, 100);
					double solveResultCost = spreadRatio(x);
					if (solveResultCost < lastResultCost) {
						x1 = x[0];
						x2 = x[1];
						x3 = x[2];
						x4 = x[3];
						lastResultCost = solveResultCost;
					}
				} catch (Exception ex) {
					// keep trying, it may work with other starting points
				}
			}
			// x1 to x4 stay at -1 when no start gave an all-positive result, and then this C5 is
			// skipped.
			if ((x1 > 0.0) && (x2 > 0.0) && (x3 > 0.0) && (x4 > 0.0)) {
				// choose best in E-series
				double r1Next = ESeries.roundToNearest(x1, rSeries);
				double r2Next = ESeries.roundToNearest(x2, rSeries);
				double r3Next = ESeries.roundToNearest(x3, rSeries);
				double r4Next = ESeries.roundToNearest(x4, rSeries);
				double c345 = c34 + c5x;
				double r2c23 = c23 * r2Next;
				double r1c12 = c12 * r1Next;
				double r4c5 = c5x * r4Next;
				double r12 = r1Next * r2Next;
				// The cost is the sum of the relative deviations from k1 to k4 of the four
				// denominator coefficients, recomputed with the rounded resistors. Example:
				// coefficients 2% high, 1% low, exact and 3% high cost 0.02 + 0.01 + 0 + 0.03 =
				// 0.06. Rounding is judged here because the rounded values are the working values
				// that getCircuit and the response methods use.
				double solveResultCost =
					Math.abs((c345 * r3Next + r2c23 + r1c12 - r4c5 * rk) / k1 - 1.0) +
					Math.abs(((r4c5 * c34 + ((c5x + c4) * c23 + c2c3) * r2Next + c345 * c12 * r1Next) * r3Next
						+ (c2c3 + c1c3 + c1 * c2) * r12 - rk * r4Next * c5x * (r2c23 + r1c12)) / k2 - 1.0) +
					Math.abs(((r4c5 * (r2Next * c4 * c23 + r1c12 * c34)
						+ (((c5x + c4 + c1) * c3 + (c5x + c4) * c1) * c2 + (c5x + c4) * c1c3) * r12) * r3Next
						- rk * r2Next * r4Next * c5x * (c2 * (c3 * r3Next + c1 * r1Next) + c3 * r1Next * c12)) / k3 - 1.0) +
					Math.abs(r12 * r3Next * r4Next * c5x * (c4 * (c2c3 + c1 * c23) - c1 * c2c3 * rk) / k4 - 1.0);
				if (solveResultCost < minResultCost) {
					// The unrounded Newton result becomes the as-calculated value and the rounded
					// one the working value. C5 is already a series value, so both C5 fields get
					// the same number.
					c5Solution = c5x;
					c5 = c5x;
					r1Solution = x1;
					r2Solution = x2;
					r3Solution = x3;
					r4Solution = x4;
					r1 = r1Next;
					r2 = r2Next;
					r3 = r3Next;
					r4 = r4Next;
					minResultCost = solveResultCost;
				}
			}
			// Written as !(c5x < maxC5), so a NaN candidate also ends the loop.
			if (!(c5x < maxC5) || isCancelled()) {
				break;
			}
		}
	}

	/** Builds the schematic drawing */
	static ArrayList buildSchematic() {
		// The shape entries carry the designators that findProperty and listProperties use. The
		// four text labels G, F, Q and F3 have the same names as the gain, frequency, Q and -3 dB
		// components that listProperties adds.
		ArrayList list = new ArrayList<>();
		list.add(new CompositeShape(500.0f, 75.0f, Shape.opAmp, "U1", -35.0f, -115.0f, -35.0f, -150.0f));
		list.add(new CompositeShape(75.0f, 150.0f, Shape.capacitorHorizontal, "C1", -25.0f, 10.0f, -15.0f, -40.0f));
		list.add(new CompositeShape(175.0f, 150.0f, Shape.capacitorHorizontal, "C2", -25.0f, 10.0f, -15.0f, -40.0f));
		list.add(new CompositeShape(275.0f, 150.0f, Shape.capacitorHorizontal, "C3", -25.0f, 10.0f, -15.0f, -40.0f));
		list.add(new CompositeShape(375.0f, 150.0f, Shape.capacitorHorizontal, "C4", -25.0f, 10.0f, 25.0f, 10.0f));
		list.add(new CompositeShape(375.0f, 50.0f, Shape.capacitorHorizontal, "C5", 0.0f, 25.0f, 0.0f, -40.0f));
		list.add(new CompositeShape(150.0f, 25.0f, Shape.resistorVertical, "R1", 20.0f, -20.0f, 20.0f, -40.0f));
		list.add(new CompositeShape(325.0f, 200.0f, Shape.resistorHorizontal, "R2", -10.0f, 20.0f, 25.0f, 20.0f));
		list.add(new CompositeShape(350.0f, 25.0f, Shape.resistorVertical, "R3", -50.0f, -20.0f, -20.0f, -40.0f, 1));
		list.add(new CompositeShape(450.0f, 125.0f, Shape.resistorVertical, "R4", 20.0f, -20.0f, 20.0f, -40.0f));
		list.add(new CompositeShape(375.0f, -50.0f, Shape.resistorHorizontal, "R5", 0.0f, 20.0f, 0.0f, -35.0f));
		list.add(new CompositeShape(575.0f, -50.0f, Shape.resistorHorizontal, "R6", 0.0f, 20.0f, 0.0f, -35.0f));
		list.add(new CompositeShape(150.0f, -50.0f, Shape.ground));
		list.add(new CompositeShape(350.0f, -50.0f, Shape.ground));
		// Each Line takes an x array and a y array of equal length. For example, {125, 150, 150}
		// with {150, 150, 50} runs from (125, 150) to (150, 150) and then to (150, 50).
		list.add(new Line(new float[]{0.0f, 50.0f}, new float[]{150.0f, 150.0f}));
		list.add(new Line(new float[]{125.0f, 150.0f, 150.0f}, new float[]{150.0f, 150.0f, 50.0f}));
		list.add(new Line(new float[]{250.0f, 225.0f, 225.0f, 300.0f}, new float[]{150.0f, 150.0f, 200.0f, 200.0f}));
		list.add(new Line(new float[]{425.0f, 700.0f}, new float[]{150.0f, 150.0f}));
		list.add(new Line(new float[]{325.0f, 350.0f, 350.0f}, new float[]{150.0f, 150.0f, 50.0f}));
		list.add(new Line(new float[]{425.0f, 450.0f}, new float[]{50.0f, 50.0f}));
		list.add(new Line(new float[]{450.0f, 450.0f, 550.0f}, new float[]{0.0f, -50.0f, -50.0f}));
		list.add(new Line(new float[]{400.0f, 650.0f, 650.0f}, new float[]{200.0f, 200.0f, -50.0f}));
		list.add(new Junction(150.0f, 150.0f));
		list.add(new Junction(225.0f, 150.0f));
		list.add(new Junction(350.0f, -50.0f));
		list.add(new Junction(350.0f, 50.0f));
		list.add(new Junction(350.0f, 150.0f));
		list.add(new Junction(450.0f, 150.0f));
		list.add(new Junction(450.0f, -50.0f));
		list.add(new Junction(450.0f, 50.0f));
		list.add(new Junction(650.0f, 150.0f));
		list.add(new Junction(650.0f, 25.0f));
		list.add(new TextLabel("G", 175.0f, -125.0f));
		list.add(new TextLabel("F", 175.0f, -150.0f));
		list.add(new TextLabel("Q", 175.0f, -175.0f));
		list.add(new TextLabel("F3", 175.0f, -200.0f));
		return list;
	}

	/** Detects the -3dB frequency of given fourth-order transfer function, in Hz */
	private static double findCutoffFreq3dB(final double a, final double b, final double c, final double d) {
		// The function is |D(jx)|²/(d·x⁴)² − 2, with D(s) = 1 + a·s + b·s² + c·s³ + d·s⁴. Its root
		// is the angular frequency where d·x⁴/|D(jx)| equals 1/√2, which is 3 dB below the
		// high-frequency level, where D is dominated by d·x⁴.
		try {
			RootFinder.UnivariateFunction evaluator = new RootFinder.UnivariateFunction() {
				@Override
				public final double y(double x) {
					double xpsq = x * x;
					double imag = x * (a - c * xpsq);
					double xpfth = xpsq * xpsq;
					double real = d * xpfth - b * xpsq + 1.0;
					return ((imag * imag) + (real * real)) / (d * d * xpfth * xpfth) - 2.0;
				}
			};
			// Newton starts at a tenth of the larger of 1/√b and √(b/d), both in rad/s. For
			// example, b = 6e-6 and d = 1e-12 give max(408, 2449) × 0.1 ≈ 245 rad/s. The root is
			// in rad/s, hence the division by 2π.
			return RootFinder.newton(evaluator, Math.max(1.0 / Math.sqrt(b), Math.sqrt(b / d)) * 0.1, 0.001,
				100) / (2.0 * Math.PI);
		} catch (Exception ex) {
			// Any exception from the root finder yields NaN, which the property lists pass
			// straight to the Hertz formatter.
			return Double.NaN;
		}
	}

	/** Optimization target function */
	private NewtonSolver.MultiFunction makeSystemEvaluator(final double k1, final double k2, final double k3, final double k4,
		final double c1Val, final double c2Val, final double c3Val, final double  c4Val, final double c5Val,
		final double r5Val, final double r6Val)
	{
		// Adapts the static residual function to the solver interface. The captured values fix C1
		// to C5, R5, R6 and the targets, so only R1 to R4 vary.
		return (x, y) -> evaluateSystem(r5Val, r6Val, c3Val, c4Val, c5Val, c2Val, c1Val, k1, k2, k3, k4, x, y);
	}

	/** Detects the gain-bandwidth product given our transfer function, in Hertz */
	private double gainBandwidthProduct() {
		// Recomputes all four coefficients from the working values on every call. listProperties
		// calls gbwOf directly when it already holds the pole set.
		return gbwOf(quarticSections(coefficientA(), coefficientB(), coefficientC(), coefficientD()));
	}

	/**
	 * Uses the nominal gain together with the frequency and Q of the second pole pair only, and
	 * percentOf combines them into the bandwidth figure.
	 */
	private double gbwOf(PoleSet poles) {
		double nominalGain = nominalGain();
		return percentOf(nominalGain, poles.frequencies[1], poles.qFactors[1]);
	}

	/**
	 * Returns max/min of the four values; for example, {1k, 2.2k, 4.7k, 10k} gives 10. Any zero or
	 * negative value gives Double.MAX_VALUE, which the search loops treat as no result.
	 */
	private static double spreadRatio(double[] values) {
		double v0 = values[0], v1 = values[1], v2 = values[2], v3 = values[3];
		double min = Math.min(v0, Math.min(v1, Math.min(v2, v3)));
		double max = Math.max(v0, Math.max(v1, Math.max(v2, v3)));
		return (min > 0.0) && (max > 0.0) ? max / min : Double.MAX_VALUE;
	}

	/**
	 * The id names which choice from getOutputs was applied. For the gain choice, output[0] is the
	 * C1 text and output[1] the shared C2 = C3 = C4 text. Both become as-calculated and working
	 * values together, and C5 and R1 to R4 are searched again.
	 */
	@Override
	public final void simulate(int id, String[] output, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
		if (id == R.string.TuneLblGain) {
			try {
				c1Solution = c1 = UnitFormatter.parseValue(output[0]);
				c2Solution = c3Solution = c4Solution = c2 = c3 = c4 = UnitFormatter.parseValue(output[1]);
				runOptimization(rSeries, cSeries);
			} catch (NumberFormatException ex) {
				// Parse errors are rethrown as CalcException carrying the same message.
				throw new CalcException(ex.getMessage());
			}
		} else if (id == R.string.TuneLblQF) {
			try {
				// For the Q/frequency choice, output[0] is C5, and setSweep solves R1 to R4 for
				// that exact value.
				setSweep("C5", UnitFormatter.parseValue(output[0]), rSeries, cSeries, lSeries);
			} catch (NumberFormatException ex) {
				throw new CalcException(ex.getMessage());
			}
		}
	}

	/**
	 * runOptimization reads this after each C5 candidate. Because the field is volatile, a
	 * requestStop from another thread is seen.
	 */
	public final boolean isCancelled() {
		return cancelled;
	}
	
	@Override
	public final Simulation.Sweep getCircuit() {
		// Only R1 to R4 are checked, because runOptimization leaves them at -1 when it finds no
		// design; in that case an empty sweep is returned.
		if (hasPositiveResistors()) {
			ArrayList elements = new ArrayList<>();
			// Node 1 is ground, as the Ground element shows, and the sweep source drives node 2.
			// C1, C2 and C3 chain nodes 2-3-4-5, while R1 and R3 tie nodes 3 and 5 to ground. R2
			// and C4 return nodes 4 and 5 to node 8, C5 and R4 link node 5 to node 8 through node
			// 6, and R5/R6 divide node 8 down to node 7.
			elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
			elements.add(Resistor2.create(r1).setNode(0, 1).setNode(1, 3));
			elements.add(Resistor2.create(r2).setNode(0, 4).setNode(1, 8));
			elements.add(Resistor2.create(r3).setNode(0, 1).setNode(1, 5));
			elements.add(Resistor2.create(r4).setNode(0, 6).setNode(1, 8));
			elements.add(Resistor2.create(r5).setNode(0, 1).setNode(1, 7));
			elements.add(Resistor2.create(r6).setNode(0, 7).setNode(1, 8));
			elements.add(Capacitor.create(c1).setNode(0, 2).setNode(1, 3));
			elements.add(Capacitor.create(c2).setNode(0, 3).setNode(1, 4));
			elements.add(Capacitor.create(c3).setNode(0, 4).setNode(1, 5));
			elements.add(Capacitor.create(c4).setNode(0, 5).setNode(1, 8));
			elements.add(Capacitor.create(c5).setNode(0, 5).setNode(1, 6));
			// The op-amp gets the gainBandwidthProduct value and is connected to nodes 6, 7 and 8;
			// the voltmeter below reads node 8 against ground.
			elements.add(new OpAmp(gainBandwidthProduct()).setNode(2, 8).setNode(1, 7).setNode(0, 6));
			elements.add(new Ground().setNode(0, 1));
			elements.add(new Voltmeter().setNode(0, 1).setNode(1, 8));
			// The sweep is created with getNominalValue as its reference.
			return Simulation.Sweep.createGainSweep(elements, getNominalValue());
		} else {
			return Simulation.Sweep.createEmpty();
		}
	}

	@Override
	public final double[] getPhases(double[] frequencies) {
	    // rk, a to d and a0 to d0 are all derived from the working values, so they reflect the
	    // rounded design.
	    double rk = r5 / r6;
		// denominator coefficients
		double a = coefficientA(), b = coefficientB(), c = coefficientC(), d = coefficientD();
		// numerator coefficients
		double a0 = ((r2 + r1) * c2 + (r3 + r2) * c3 + (c4 + c5) * r3 - c5 * r4 * rk) * c1;
		double b0 = ((((c3 + c4 + c5) * c2 + (c4 + c5) * c3) * r3 + c3 * c2 * r1) * r2
				+ ((c3 + c4 + c5) * c2 * r1 + r4 * c5 * (c3 + c4)) * r3 - rk * r4 * c5 * ((r2 + r1) * c2 + c3 * r2)) * c1;
		double c0 = (((r2 * c4 * (c2 * r1 + c5 * r4) + r1 * c2 * c5 * (r4 + r2)) * c3 + r4 * c5 * c4 * c2 * (r2 + r1)) * r3
				- rk * r2 * r4 * c2 * c3 * c5 * (r3 + r1)) * c1;
		double d0 = c5 * c4 * c3 * c2 * c1 * r1 * r2 * r3 * r4;
		// The result has one entry per input frequency, and an empty input gives an empty array.
		double[] xVector = new double[frequencies.length];
		for (int i = 0; i < xVector.length; ++i) {
			double argument = frequencies[i];
			double w = argument * (2.0 * Math.PI);
			double w2 = w * w;
			// With ω = 2πf, this builds D(jω) with real part (dω² − b)ω² + 1 and imaginary part (a
			// − cω²)ω. The next step divides it by the complex value formed from the numerator
			// coefficients and stores the modulus of the quotient.
			Complex x = new Complex((d * w2 - b) * w2 + 1.0, (a - c * w2) * w);
			xVector[i] = x.divide((c0 * w2 - a0) * w2, ((d0 * w2 - b0) * w2 + c1) * w).abs();
		}
		return xVector;
	}
	
	/**
	 * Only sets the flag. runOptimization checks it after finishing the current C5 candidate, so
	 * up to four Newton solves may still run.
	 */
	public final void requestStop() {
		cancelled = true;
	}
	
	@Override
	public final Component findProperty(String ref, boolean getDevice) {
		// Each capacitor and resistor is reported with both its as-calculated and its working
		// value. U1 instead carries the gain-bandwidth detail, computed fresh from the working
		// values. Unknown designators return null.
		switch (ref) {
			case "U1": return new Component(this, ref, 47, TheApp.loadString(R.string.LblOA)).addDetail(
				TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidthProduct()));
			case "C1": return new Component(this, ref, 4, c1Solution, c1);
			case "C2": return new Component(this, ref, 4, c2Solution, c2);
			case "C3": return new Component(this, ref, 4, c3Solution, c3);
			case "C4": return new Component(this, ref, 4, c4Solution, c4);
			case "C5": return new Component(this, ref, 4, c5Solution, c5);
			case "R1": return new Component(this, ref, 1, r1Solution, r1);
			case "R2": return new Component(this, ref, 1, r2Solution, r2);
			case "R3": return new Component(this, ref, 1, r3Solution, r3);
			case "R4": return new Component(this, ref, 1, r4Solution, r4);
			case "R5": return new Component(this, ref, 1, r5Solution, r5);
			case "R6": return new Component(this, ref, 1, r6Solution, r6);
			default: return null;
		}
	}

	@Override
	public final ArrayList<Component> listProperties(boolean getDevices) {
		// The list holds the eleven parts, then the gain label, then U1, F, Q and F3 in one of
		// three forms. Full figures appear when R1 to R4, A, B and C are positive and every pole
		// value is positive. The unstable text appears when only the pole values fail. The
		// no-solution text covers every other case.
		ArrayList<Component> properties = new ArrayList<>();
		properties.add(new Component(this, "C1", 4, c1Solution, c1));
		properties.add(new Component(this, "C2", 4, c2Solution, c2));
		properties.add(new Component(this, "C3", 4, c3Solution, c3));
		properties.add(new Component(this, "C4", 4, c4Solution, c4));
		properties.add(new Component(this, "C5", 4, c5Solution, c5));
		properties.add(new Component(this, "R1", 1, r1Solution, r1));
		properties.add(new Component(this, "R2", 1, r2Solution, r2));
		properties.add(new Component(this, "R3", 1, r3Solution, r3));
		properties.add(new Component(this, "R4", 1, r4Solution, r4));
		properties.add(new Component(this, "R5", 1, r5Solution, r5));
		properties.add(new Component(this, "R6", 1, r6Solution, r6));
		// Gain is listed even without a design, because it depends only on the capacitors and
		// R5/R6.
		double gainNominal = nominalGain();
		properties.add(new Component(this, "G", -49, gainLabel(gainNominal)));
		if (hasPositiveResistors()) {
			double a = coefficientA(), b = coefficientB(), c = coefficientC(), d = coefficientD();
			// D is not tested here; quarticSections and allPositive decide the rest.
			if ((a > 0.0) && (b > 0.0) && (c > 0.0)) {
				PoleSet poles = quarticSections(a, b, c, d);
				if (poles.allPositive()) {
					properties.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(
						TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwOf(poles))));
					properties.add(new Component(this, "F", -49, TheApp.formatString(R.string.FltSchCutoffFreq2,
						UnitFormatter.formatHertz(poles.frequencies[0]), UnitFormatter.formatHertz(poles.frequencies[1]))));
					properties.add(new Component(this, "Q", -49, TheApp.formatString(R.string.FltSchQ2,
						UnitFormatter.formatScientific(poles.qFactors[0]), UnitFormatter.formatScientific(poles.qFactors[1]))));
					properties.add(new Component(this, "F3", -49, TheApp.formatString(R.string.FltSchFreq3dB1, 
						UnitFormatter.formatHertz(findCutoffFreq3dB(a, b, c, d)))));
					return properties;
				}
				properties.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)));
				String unstable = TheApp.loadString(R.string.SchUnstable);
				properties.add(new Component(this, "F", -49, unstable));
				properties.add(new Component(this, "Q", -49, unstable));
				properties.add(new Component(this, "F3", -49, unstable));
				return properties;
			}
		}
		properties.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)));
		String noSolution = TheApp.loadString(R.string.SchNoSolution);
		properties.add(new Component(this, "F", -49, noSolution));
		properties.add(new Component(this, "Q", -49, noSolution));
		properties.add(new Component(this, "F3", -49, noSolution));
		return properties;
	}
	
  @Override
  public final float[][] getPoints() {
  	return new float[][]{
      new float[]{ 1f, 1f },
      new float[]{ 1f },
      new float[]{ 1f },
  		new float[]{ 1f },
  	};
  }

	@Override
	public final ArrayList<StringPair> listElements(boolean getDevices) {
		ArrayList<StringPair> properties = new ArrayList<>();
		// With positive R1 to R4 the gain row comes first. If A, B and C are also positive, the
		// list returns there, with the pole rows added only when every pole value is positive. In
		// the remaining cases an unstable gain row is appended.
		if (hasPositiveResistors()) {
			double modGain = nominalGain();
			properties.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
					UnitFormatter.formatScientific(modGain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(modGain)))));
			double a = coefficientA(), b = coefficientB(), c = coefficientC(), d = coefficientD();
			if ((a > 0.0) && (b > 0.0) && (c > 0.0)) {
				PoleSet poles = quarticSections(a, b, c, d);
				if (poles.allPositive()) {
					properties.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "1"), UnitFormatter.formatHertz(poles.frequencies[0])));
					properties.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(poles.qFactors[0])));
					properties.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "2"), UnitFormatter.formatHertz(poles.frequencies[1])));
					properties.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(poles.qFactors[1])));
					properties.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(
						findCutoffFreq3dB(a, b, c, d))));
					properties.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(gbwOf(poles))));
				}
				return properties;
			}
		}
		properties.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.loadString(R.string.SchUnstable)));
		return properties;
	}

	@Override
	final double nominalGain() {
		// The result depends only on the capacitors and R5/R6, not on R1 to R4. Example: C1 = C2 =
		// C3 = C4 = C with R5 = 1000 and R6 = 500 gives 1500·C³/(3C³·500 − 1000·C³) = 3. The
		// denominator reaches zero at the same divider ratio where coefficientD does.
		double modGain = c1 * c2 * c3 * (r5 + r6) / (((c1 + c2) * c3 + c1 * c2) * c4 * r6 - c1 * c2 * c3 * r5);
		return modGain;
	}

	@Override
	public final ArrayList listChildren(boolean getDevices) {
		// A new drawing list is built on every call.
		return buildSchematic();
	}

	@Override
	public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
		// With both series given, the parts are picked from them and the search runs in
		// runOptimization. Otherwise, fixed defaults are used and only a coarse C5 search runs,
		// followed by rounding.
		double minError = Double.MAX_VALUE;
		double bestC1 = 0.0;
		if ((rSeries != null) && (cSeries != null)) {
			// R5 and R6 from the series at about a 2:1 ratio
			Quad pair = (Quad) CircuitElement.closestRatios(0.5, 1000.0, rSeries).get(0);
			double first = pair.yMin;
			r5Solution = first;
			r5 = first;
			r6Solution = pair.xMin;
			double rk = first / (r6 = pair.xMax);
			// bracket receives the series values around an ideal C2. The inner loop reads them
			// from bracket[index-1] down to bracket[0], using the index that roundToNearestPair
			// returns.
			double[] bracket = new double[2];
			// C1 candidates start from the default step for the second section's frequency and
			// continue while the iterator has values. The current value is used before hasNext, so
			// the first candidate is always tried.
			ESeries.ValueIterator it = ESeries.floorIterator(CircuitElement.defaultStep(cutoffFreq2), cSeries);
			double bestC2 = 0.0, bestC2Rounded = 0.0;
			// pick C1 and C2 from the series with the least gain error
			do {
				double c1Next = it.current();
				// The ideal shared C2 for this C1 follows from the gain formula, and the error
				// below is the gain achieved with a series C2, divided by the target, minus one.
				// Example: R5/R6 = 2, gain 1 and C1 = 10 nF give an ideal of 30 nF. 33 nF achieves
				// 30/33 ≈ 0.909, an error of 0.091, which beats the 0.111 of 27 nF.
				double c2Ideal = ((rk - 2.0) * gain + rk + 1.0) * c1Next / gain;
				int index = ESeries.roundToNearestPair(c2Ideal, cSeries, bracket);
				do {
					double c2Next = bracket[--index];
					double error = Math.abs((rk + 1.0) * c1Next / ((c2Next + (2.0 - rk) * c1Next) * gain) - 1.0);
					// Using <= lets a later candidate with an equal error replace an earlier one.
					if (error <= minError) {
						minError = error;
						bestC2 = c2Ideal;
						bestC1 = c1Next;
						bestC2Rounded = c2Next;
					}
				} while (index > 0);
			} while (it.hasNext());
			c1Solution = bestC1;
			c1 = bestC1;
			// The ideal C2 becomes the as-calculated value of C2, C3 and C4, and its chosen series
			// neighbour becomes their shared working value.
			c2Solution = c3Solution = c4Solution = bestC2;
			c2 = c3 = c4 = bestC2Rounded;
			runOptimization(rSeries, cSeries);
			return;
		}
		// default components
		r5Solution = 1000.0;
		r6Solution = 500.0;
		// This keeps R5/R6 near 2, as in the series branch, with the unrounded 1000 and 500 stored
		// as the as-calculated values.
		r5 = ESeries.roundToNearest(1000.0, rSeries);
		r6 = ESeries.roundToNearest(r6Solution, rSeries);
		double w1 = cutoffFreq1 * (2.0 * Math.PI), w2 = cutoffFreq2 * (2.0 * Math.PI);
		double w1sq = w1 * w1;
		double k1 = (1.0 / (q2 * w2)) + (1.0 / (q1 * w1));
		double k2 = (1.0 / (q1 * w1 * q2 * w2)) + (1.0 / (w2 * w2)) + (1.0 / w1sq);
		double k3 = (1.0 / (q2 * w1sq * w2)) + (1.0 / (q1 * w1 * w2 * w2));
		// These are the same targets and tolerance as in runOptimization.
		double k4 = 1.0 / (w1sq * w2 * w2);
		double tolerance = Math.min(Math.min(Math.min(k1, k2), k3), k4) / 1.0e3;
		// C2, C3 and C4 all share the default step for the second section's frequency.
		double maxCapacitance = CircuitElement.defaultStep(cutoffFreq2);
		c2Solution = c3Solution = c4Solution = maxCapacitance;
		c2 = c3 = c4 = maxCapacitance;
		// C1 is set so that nominalGain hits the target. Example: gain 1 with R5/R6 = 2 gives C1 =
		// C/(2·2 − 1) = C/3, and nominalGain then evaluates to exactly 1.
		c1 = c1Solution = gain * maxCapacitance / ((gain + 1.0) * r5 / r6 - (gain + gain - 1.0));
		double[] x = new double[4];
		// maxC5 starts at 20·C4 and is halved before each solve, so the values tried are 10, 5,
		// 2.5 and 1.25 times C4. The loop stops earlier once the as-calculated R1 to R4 are all
		// positive.
		double maxC5 = maxCapacitance * 20.0;
		// halve C5 until R1 to R4 come out positive or C5 reaches twice C4
		do {
			maxC5 *= 0.5;
			NewtonSolver.MultiFunction evaluator = makeSystemEvaluator(k1, k2, k3, k4, c1, c2, c3, c4, maxC5, r5, r6);
			double lastResultsCost = Double.MAX_VALUE;
			for (double xMax = 1e3; xMax < 1e7; xMax *= 10.0) {
				try {
					x[0] = x[1] = x[2] = x[3] = xMax;
					NewtonSolver.solve(evaluator, x, tolerance, 100);
					double solveResultCost = spreadRatio(x);
					// As in runOptimization, only an all-positive result with a smaller spread
					// replaces the stored resistors.
					if (solveResultCost < lastResultsCost) {
						r1Solution = x[0];
						r2Solution = x[1];
						r3Solution = x[2];
						r4Solution = x[3];
						lastResultsCost = solveResultCost;
					}
				} catch (Exception ex) {
					// keep looking, it may be more successful with other initial points
				}
			}
		} while (((r1Solution <= 0.0) || (r2Solution <= 0.0) || (r3Solution <= 0.0) || (r4Solution <= 0.0))
			&& (maxC5 > c4 * 2.0));
		// The last value tried is kept as C5, whether or not it produced positive resistors.
		c5Solution = maxC5;
		// Every working value is derived by rounding its as-calculated value; unlike the series
		// branch, no cost search runs here.
		sweepAll(rSeries, cSeries, lSeries);
	}

	@Override
	public final void setValue(String ref, double value) throws CalcException {
		// Sets one part to exactly the given value, as both its as-calculated and working value,
		// with no re-solve; the other parts keep their values. Zero and negative values are
		// rejected, and unknown designators are ignored.
		if (value <= 0.0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, ref));
		}
		switch (ref) {
			case "C1": c1Solution = c1 = value; return;
			case "C2": c2Solution = c2 = value; return;
			case "C3": c3Solution = c3 = value; return;
			case "C4": c4Solution = c4 = value; return;
			case "C5": c5Solution = c5 = value; return;
			case "R1": r1Solution = r1 = value; return;
			case "R2": r2Solution = r2 = value; return;
			case "R3": r3Solution = r3 = value; return;
			case "R4": r4Solution = r4 = value; return;
			case "R5": r5Solution = r5 = value; return;
			case "R6": r6Solution = r6 = value; return;
		}
	}
	
	@Override
	final double computePeakQ() {
		// Returns the frequency of the second pole pair, computed from the working values.
		double a = coefficientA(), b = coefficientB(), c = coefficientC(), d = coefficientD();
		return quarticSections(a, b, c, d).frequencies[1];
	}
	
	@Override
	public final void setSweep(String ref, double value, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
		// Zero and negative values are rejected before any field changes.
		if (value <= 0.0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, ref));
		}
		switch (ref) {
			case "C1":
			{
				c1Solution = c1 = value;
				// Derives the shared C2 from gain and the R5/R6 ratio; for example, gain 1 with R5
				// = 1000 and R6 = 500 gives C2 = (2000 − 500)·C1/500 = 3·C1.
				double c2Ideal = ((gain + 1.0) * value * r5 - (gain + gain - 1.0) * value * r6) / (gain * r6);
				c2Solution = c3Solution = c4Solution = c2Ideal;
				c2 = c3 = c4 = ESeries.roundToNearest(c2Ideal, cSeries);
				break;
			}
			case "C2": case "C3": case "C4":
			{
				c2Solution = c3Solution = c4Solution = value;
				c2 = c3 = c4 = value;
				// This is the inverse of the C1 case: with gain 1 and R5/R6 = 2, C1 is C2/3 before
				// rounding.
				c1Solution = gain * value / ((gain + 1.0) * r5 / r6 - (gain + gain - 1.0));
				c1 = ESeries.roundToNearest(c1Solution, cSeries);
				break;
			}
			case "C5":
			{
				// Only R1 to R4 are solved, for this exact C5, using the same four starts and
				// spread rule as runOptimization.
				double w1 = cutoffFreq1 * (2.0 * Math.PI), w2 = cutoffFreq2 * (2.0 * Math.PI);
				double w1sq = w1 * w1;
				double k1 = (1.0 / (q2 * w2)) + (1.0 / (q1 * w1));
				double k2 = (1.0 / (q1 * w1 * q2 * w2)) + (1.0 / (w2 * w2)) + (1.0 / w1sq);
				double k3 = (1.0 / (q2 * w1sq * w2)) + (1.0 / (q1 * w1 * w2 * w2));
				double k4 = 1.0 / (w1sq * w2 * w2);
				double tolerance = Math.min(Math.min(Math.min(k1, k2), k3), k4) / 1e3;
				NewtonSolver.MultiFunction evaluator = makeSystemEvaluator(k1, k2, k3, k4, c1, c2, c3, c4, value, r5, r6);
				double[] x = new double[4];
				double lastResultsCost = Double.MAX_VALUE;
				for (double xMax = 1e3; xMax < 1e7; xMax *= 10.0) {
					try {
						x[0] = x[1] = x[2] = x[3] = xMax;
						NewtonSolver.solve(evaluator, x, tolerance, 100);
						double solveResultsCost = spreadRatio(x);
						if (solveResultsCost < lastResultsCost) {
							r1Solution = x[0];
							r2Solution = x[1];
							r3Solution = x[2];
							r4Solution = x[3];
							lastResultsCost = solveResultsCost;
						}
					} catch (Exception ex) {
						// keep looking, it may be more successful with other initial points
					}
				}
				// The cost stays at Double.MAX_VALUE when no start gave all-positive resistors.
				// Nothing has been stored by then, so the design is unchanged when the exception
				// is thrown.
				if (lastResultsCost >= Double.MAX_VALUE) {
					throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
				}
				c5Solution = c5 = value;
				r1 = ESeries.roundToNearest(r1Solution, rSeries);
				r2 = ESeries.roundToNearest(r2Solution, rSeries);
				r3 = ESeries.roundToNearest(r3Solution, rSeries);
				r4 = ESeries.roundToNearest(r4Solution, rSeries);
				return;
			}
			case "R1": case "R2": case "R3": case "R4":
			{
				// R1 to R4 come out of the solver, so they can't be set through a sweep.
				throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
			}
			case "R5":
			{
				r5Solution = r5 = value;
				// This keeps the 2:1 ratio: R6 becomes half of R5 before rounding, so R5 = 2.2 kΩ
				// gives an ideal R6 of 1.1 kΩ.
				r6 = ESeries.roundToNearest(r6Solution = 0.5 * value, rSeries);
				runOptimization(rSeries, cSeries);
				return;
			}
			case "R6":
			{
				r6Solution = r6 = value;
				// Likewise, R5 becomes twice R6 before rounding, and then C5 and R1 to R4 are
				// searched again.
				r5 = ESeries.roundToNearest(r5Solution = value + value, rSeries);
				runOptimization(rSeries, cSeries);
				return;
			}
			default:
				// Unknown designators change nothing.
				return;
		}
		// This is reached only from the C1 to C4 cases, which break out of the switch so that C5
		// and R1 to R4 are searched again for the new capacitors.
		runOptimization(rSeries, cSeries);
	}

	@Override
	public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
		// Every working value is rounded from its as-calculated value, so this must run after
		// those are set, as computeAll does.
		c1 = ESeries.roundToNearest(c1Solution, cSeries);
		c2 = ESeries.roundToNearest(c2Solution, cSeries);
		c3 = ESeries.roundToNearest(c3Solution, cSeries);
		c4 = ESeries.roundToNearest(c4Solution, cSeries);
		c5 = ESeries.roundToNearest(c5Solution, cSeries);
		r1 = ESeries.roundToNearest(r1Solution, rSeries);
		r2 = ESeries.roundToNearest(r2Solution, rSeries);
		r3 = ESeries.roundToNearest(r3Solution, rSeries);
		r4 = ESeries.roundToNearest(r4Solution, rSeries);
		r5 = ESeries.roundToNearest(r5Solution, rSeries);
		r6 = ESeries.roundToNearest(r6Solution, rSeries);
	}


	@Override
	public final void loadProperties(ParamMap input) throws CalcException {
		gain = input.getDouble("Gain");
		double freq = input.getDouble("Freq");
		double ripple = input.getDouble("RdB");
		FilterResponse argT = (FilterResponse) input.getRaw("T");
		// the two pole pairs of the fourth-order prototype
		EllipticCoefficients cutoffPole1 = EllipticCoefficients.pole(argT, 4, 1, ripple);
		// Each pole pair of the fourth-order prototype sets one section. Dividing the requested
		// corner by the pole magnitude places that section for a highpass, and the pole's Q is
		// used unchanged. Example: a pole magnitude of 0.8 with 1 kHz requested gives a 1.25 kHz
		// section.
		cutoffFreq1 = freq / cutoffPole1.magnitude();
		q1 = cutoffPole1.qFactor();
		EllipticCoefficients cutoffPole2 = EllipticCoefficients.pole(argT, 4, 2, ripple);
		q2 = cutoffPole2.qFactor();
		cutoffFreq2 = input.getDouble("Freq") / cutoffPole2.magnitude();
		// The derived section frequencies and Q factors are written back into the input map,
		// together with the attenuation figure from ripplePeakDb.
		input.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"), UnitFormatter.formatHertz(cutoffFreq1)));
		input.put("Q1", new Message(-1, R.string.FltInQ, UnitFormatter.formatScientific(q1)));
		input.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"), UnitFormatter.formatHertz(cutoffFreq2)));
		input.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatScientific(q2)));
		input.put("Att", new Message(-1, R.string.FltInAtt, UnitFormatter.formatDb(FilterStage.ripplePeakDb(
				4, gain, argT, ripple))));
	}

	@Override
	public final Choice[] getOutputs() {
		// There are two tuning choices, and simulate and runSweep branch on their ids. The gain
		// choice starts from C1, with columns C1, the shared C2/C3/C4 value and the gain
		// deviation, which match the rows runSweep emits. The Q/frequency choice starts from C5,
		// with columns C5, Q1, F1, Q2 and F2.
		FaradUnit[] units = FaradUnit.values();
		return new Choice[] {
			new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
				TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain),
					UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))), "C1",
				UnitFormatter.formatFarad(c1), units, new String[]{ "C1", "C2,C3,C4", TheApp.loadString(R.string.TuneHdrDev) }),
			new Choice(R.string.TuneLblQF, TheApp.loadString(R.string.TuneLblQF), TheApp.formatString(R.string.TuneTgtQF4,
				UnitFormatter.formatScientific(q1), UnitFormatter.formatHertz(cutoffFreq1),
				UnitFormatter.formatScientific(q2), UnitFormatter.formatHertz(cutoffFreq2)), "C5",
				UnitFormatter.formatFarad(c5), units, new String[]{ "C5", TheApp.formatString(R.string.TuneHdrQ1, "1"),
				TheApp.formatString(R.string.TuneHdrF1, "1"), TheApp.formatString(R.string.TuneHdrQ1, "2"),
				TheApp.formatString(R.string.TuneHdrF1, "2") })
		};
	}

	@Override
	public final void runSweep(int id, double value, double[] rSeries, double[] cSeries, double[] lSeries, Listener listener) {
		// C1 candidates run from near the given value up to ten times it. For each one, every
		// series neighbour of the ideal shared C2 is reported with the same gain error as in
		// computeAll, in percent. Nothing is stored.
		if (id == R.string.TuneLblGain) {
			double[] capacitors = new double[2];
			double rk = r5 / r6, maxValue = value * 10.0;
			ESeries.ValueIterator it = ESeries.floorIterator(value, cSeries);
			while (true) {
				double c1Next = it.next();
				// The sweep ends at the first candidate above ten times the start value, or when
				// the listener stops.
				if (!(c1Next <= maxValue) || !listener.isRunning()) {
					return;
				}
				double c2Ideal = ((rk - 2.0) * gain + rk + 1.0) * c1Next / gain;
				int x2Index = ESeries.roundToNearestPair(c2Ideal, cSeries, capacitors);
				do {
					double c2Next = capacitors[--x2Index];
					double gainError = Math.abs((rk + 1.0) * c1Next / ((c2Next + (2.0 - rk) * c1Next) * gain) - 1.0);
					listener.onMessage(new String[]{
						UnitFormatter.formatFarad(c1Next),
						UnitFormatter.formatFarad(c2Next),
						UnitFormatter.formatPercentPlain(gainError * 100.0)
					});
				} while (x2Index > 0);
			}
		} else if (id == R.string.TuneLblQF) {
			double w1 = cutoffFreq1 * (2.0 * Math.PI), w2 = cutoffFreq2 * (2.0 * Math.PI);
			double w1sq = w1 * w1;
			double k1 = (1.0 / (q2 * w2)) + (1.0 / (q1 * w1));
			double k2 = (1.0 / (q1 * w1 * q2 * w2)) + (1.0 / (w2 * w2)) + (1.0 / w1sq);
			// The two k3 terms appear in the opposite order to runOptimization, but the sum is the
			// same.
			double k3 = (1.0 / (q1 * w1 * w2 * w2)) + (1.0 / (q2 * w1sq * w2));
			double k4 = 1.0 / (w1sq * w2 * w2);
			double tolerance = Math.min(Math.min(Math.min(k1, k2), k3), k4) / 1e3;
			double rk = r5 / r6;
			double c12 = c1 + c2, c23 = c2 + c3, c34 = c3 + c4;
			double c1c3 = c1 * c3, c2c3 = c2 * c3;
			double[] x = new double[4];
			ESeries.ValueIterator it = ESeries.floorIterator(value, cSeries);
			// This runs until the series is exhausted or the listener stops; unlike the gain
			// branch, it has no upper C5 limit.
			do {
				double c5z = it.next();
				NewtonSolver.MultiFunction evaluator = makeSystemEvaluator(k1, k2, k3, k4, c1, c2, c3, c4, c5z, r5, r6);
				double x1 = -1.0, x2 = -1.0, x3 = -1.0, x4 = -1.0;
				double lastSpreadRatio = Double.MAX_VALUE, spreadRatio;
				// This is the same four-start Newton search with the spread rule as in
				// runOptimization, and the results only feed the listener.
				for (double xValue = 1e3; xValue < 1e7; xValue *= 10.0) {
					try {
						x[0] = x[1] = x[2] = x[3] = xValue;
						NewtonSolver.solve(evaluator, x, tolerance, 100);
						if ((spreadRatio = spreadRatio(x)) < lastSpreadRatio) {
							x1 = x[0]; x2 = x[1]; x3 = x[2]; x4 = x[3];
							lastSpreadRatio = spreadRatio;
						}
					} catch (Exception ex) {
						// may proceed to next starting point
					}
				}
				if ((x1 > 0.0) && (x2 > 0.0) && (x3 > 0.0) && (x4 > 0.0)) {
					double r1Next = ESeries.roundToNearest(x1, rSeries);
					double r2Next = ESeries.roundToNearest(x2, rSeries);
					double r3Next = ESeries.roundToNearest(x3, rSeries);
					double r4Next = ESeries.roundToNearest(x4, rSeries);
					double c345 = c34 + c5z;
					double r2c23 = c23 * r2Next;
					double r1c12 = c12 * r1Next;
					double r4c5 = c5z * r4Next;
					double r12 = r1Next * r2Next;
					// The four arguments are A to D, recomputed with this C5 and the rounded
					// resistors.
					PoleSet poles = quarticSections(
						c345 * r3Next + r2c23 + r1c12 - r4c5 * rk,
						(r4c5 * c34 + ((c5z + c4) * c23 + c2c3) * r2Next + c345 * c12 * r1Next) * r3Next
						+ (c2c3 + c1c3 + c1 * c2) * r12 - rk * r4Next * c5z * (r2c23 + r1c12),
						r3Next * (r4c5 * (r2Next * c4 * c23 + r1c12 * c34)
						+ (((c5z + c4 + c1) * c3 + (c5z + c4) * c1) * c2 + (c5z + c4) * c1c3) * r12)
						- r2Next * rk * r4Next * c5z * (c2 * (c3 * r3Next + c1 * r1Next) + c3 * r1Next * c12),
						r12 * r3Next * r4Next * c5z * (c4 * (c2c3 + c1 * c23) - c1 * c2c3 * rk));
					// A row is sent only when every pole value is positive and both Qs and both
					// frequencies lie within 25% of their targets. Example: a 1 kHz target accepts
					// a computed 800 Hz (ratio 0.8) but not 700 Hz.
					if (poles.allPositive() && (Math.abs((poles.qFactors[0] / q1) - 1.0) < 0.25) &&
						(Math.abs((poles.qFactors[1] / q2) - 1.0) < 0.25) &&
						(Math.abs((poles.frequencies[0] / cutoffFreq1) - 1.0) < 0.25) &&
						(Math.abs((poles.frequencies[1] / cutoffFreq2) - 1.0) < 0.25))
					{
						listener.onMessage(new String[] {
							UnitFormatter.formatFarad(c5z),
							UnitFormatter.formatScientific(poles.qFactors[0]),
							UnitFormatter.formatHertz(poles.frequencies[0]),
							UnitFormatter.formatScientific(poles.qFactors[1]),
							UnitFormatter.formatHertz(poles.frequencies[1])
						});
					}
				}
			} while (it.hasNext() && listener.isRunning());
		}
	}

	@Override
	public final Complex[] getComplexResponses(int id, double[] frequencies) {
		if (hasPositiveResistors()) {
			// Passes the negated nominal gain and the coefficients from highest to lowest order,
			// with d first.
			double modGain = -nominalGain();
			double a = coefficientA(), b = coefficientB(), c = coefficientC(), d = coefficientD();
			return allPassComplex(frequencies, modGain, d, c, b, a);
		} else {
			return FilterStage.unitComplexArray(frequencies);
		}
	}
	
	@Override
	public final MutableValue[] getSamples(int id, double x0, double x1, int samples) {
		if (hasPositiveResistors()) {
			// Uses the target sections from loadProperties rather than the built parts. m0 and m1
			// are 1/(Q1·ω1) and 1/ω1², and m2 and m3 are the same for the second pair, the factors
			// whose product gives k1 to k4.
			double modGain = -nominalGain();
			double w1 = cutoffFreq1 * (2.0 * Math.PI), w2 = cutoffFreq2 * (2.0 * Math.PI);
			double m0 = 1.0 / (q1 * w1), m1 = 1.0 / (w1 * w1);
			double m2 = 1.0 / (q2 * w2), m3 = 1.0 / (w2 * w2);
			return FilterStage.convolvedDampedStep(x0, x1, samples, modGain, m0, m1, m2, m3);
		} else {
			return FilterStage.zeroPoints(x0, x1, samples);
		}
	}
	
	@Override
	public final double[] getMagnitudes(int id, double[] frequencies) {
		if (hasPositiveResistors()) {		
			// transfer function denominator
			double a = coefficientA(), b = coefficientB(), c = coefficientC(), d = coefficientD();
			// The coefficients go in highest order first; without a design, zeroVector is returned
			// instead.
			return FilterStage.quarticResponse(frequencies, d, c, b, a);
		} else {
			return FilterStage.zeroVector(frequencies);
		}
	}
}
