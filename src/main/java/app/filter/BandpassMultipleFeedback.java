/*
 * Designs a four-pole band-pass filter built from one op-amp, seven resistors and four capacitors.
 * loadProperties turns the user's center frequency, passband, response type and ripple into two
 * second-order sections that share one Q, at frequencies f1 and f2. The coefficients of their
 * product become five residual equations, which NewtonSolver solves for R1..R5 while R6, R7 and
 * the capacitors stay fixed. computeAll, simulate, setSweep and runSweep all follow that path and
 * differ only in how the capacitors are chosen. The rounded results then drive the reported
 * properties, the node-list circuit and the magnitude, phase and complex responses.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.Choice;
import model.CalcException;
import model.Component;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.ESeries;
import model.CircuitElement;
import model.FaradUnit;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import math.Complex;
import math.NewtonSolver;

public class BandpassMultipleFeedback extends FilterStage implements Solver,
		Simulation {
	/**
	 * gain is the user's requested gain; f1 and f2 are the two section frequencies in hertz and q
	 * is the Q they share; stageGain is gain scaled in loadProperties so the overall response
	 * reaches the requested value.
	 */
	private double gain = 0.0, f1 = 0.0, f2 = 0.0, q = 0.0, stageGain = 0.0;
	/**
	 * Each *Setting field holds an unrounded value from the solver or the user, and the matching
	 * plain field holds the value rounded to a preferred series; -1 marks a value not yet set.
	 */
	private double r1Setting = -1.0, r2Setting = -1.0, r3Setting = -1.0, r4Setting = -1.0, r5Setting = -1.0;
	private double r6Setting = -1.0, r7Setting = -1.0, c1Setting = -1.0, c2Setting = -1.0, c3Setting = -1.0;
	private double c4Setting = -1.0, r1 = -1.0, r2 = -1.0, r3 = -1.0, r4 = -1.0;
	private double r5 = -1.0, r6 = -1.0, r7 = -1.0, c1 = -1.0, c2 = -1.0;
	private double c3 = -1.0, c4 = -1.0;
	/**
	 * volatile so that a cancel() call made on a different thread becomes visible to the search
	 * loop in computeAll; transient keeps it out of serialized state.
	 */
	private transient volatile boolean cancelled = false;

	/**
	 * @param q
	 *            The five resistor values
	 * @return largest value/smallest value, or Double.MAX_VALUE if a value is not positive
	 */
	private static double minMaxRatio(double q[]) {
		// Takes only the first five entries, so a longer array's tail is ignored. Example: {1000,
		// 2000, 500, 4000, 1000} gives 4000/500 = 8, and a lower ratio means a more even spread of
		// resistor values.
		final double a = q[0], b = q[1], c = q[2], d = q[3], e = q[4];
		final double min = Math.min(a, Math.min(b, Math.min(c, Math.min(d, e)))), max = Math.max(
				a,
				Math.max(b, Math.max(c, Math.max(d, e))));
		// A non-positive result from the solver cannot be built, so it scores Double.MAX_VALUE,
		// which any comparison "q < min" starting from MAX_VALUE rejects.
		if (min > 0.0 && max > 0.0)
			return max / min;
		return Double.MAX_VALUE;
	}

	/**
	 * @return The coefficient of s in the denominator of the transfer function
	 */
	private double termB() {
		// Evaluates the same expression as termC(allValues()), reading the fields directly instead
		// of the array.
		final double a = c1, b = c2, c = r1, d = r2, e = r4;
		final double f = c3, g = c4;
		return (a + b) * c * d / (c + d) + e * (b + f + g) + r3 * b - g * r5
				* r6 / r7;
	}

	/**
	 * @param q
	 *            The r/c values
	 * @return The coefficient of s in the denominator of the transfer function
	 */
	private static double termC(double q[]) {
		final double a = q[0], b = q[1], c = q[2], d = q[3], e = q[4];
		final double f = q[5], g = q[6], h = q[7], i = q[8], j = q[9], k = q[10];
		// Array layout is R1..R7 at 0..6 and C1..C4 at 7..10, matching allValues(). The negative
		// term is where the R6/R7 feedback ratio enters.
		return (h + i) * a * b / (a + b) + d * (i + j + k) + c * i - k * e * f
				/ g;
	}

	/**
	 * @return The coefficient of s^2 in the denominator of the transfer function
	 */
	private double termD() {
		final double a = r1, b = r2, c = c1, d = c2, e = r3, f = r4, g = c3, h = c4, l = r5;
		// Evaluates the same expression as termE(allValues()); every term shares the divisor
		// R1+R2, the resistance seen by the R1/R2 input node.
		return (((((e + f) * d + (g + h) * f) * c + f * d * (g + h)) * b + d * e * f * (g + h)
				+ f * l * h * (d + g)) * a + b * f * ((g + h) * d * e + g * h * l)
				- (a * b * (c + d) + d * (f * b + (a + b) * e)) * h * l * r6 / r7)
				/ (a + b);
	}

	/**
	 * @param q
	 *            The r/c values
	 * @return The coefficient of s^2 in the denominator of the transfer function
	 */
	private static double termE(final double q[]) {
		final double a = q[0], b = q[1], c = q[2], d = q[3], e = q[4];
		final double f = q[5], g = q[6], h = q[7], i = q[8], j = q[9], k = q[10];
		// l is C3+C4, m is R4*R2 and n is R1+R2, factored out to shorten the polynomial.
		final double l = j + k, m = d * b, n = a + b;
		return (((((c + d) * i + l * d) * h + d * i * l) * b
				+ i * c * d * l + d * e * k * (i + j)) * a
				+ (l * i * c + j * k * e) * m
				- (a * b * (h + i) + i * (m + c * n)) * k * e * f / g) / n;
	}

	/**
	 * @return The coefficient of s^3 in the denominator of the transfer function
	 */
	private double termF() {
		// Evaluates the same expression as termG(allValues()), with the variable letters bound to
		// different fields than in termG.
		final double g = r4, a = c1, b = c2, c = r1, d = r2, e = r3, f = c3, h = c4, i = r5;
		return ((c * d * a * (b * e * (f + h) + h * f * i) + i * b * f * h
				* ((c + d) * e + c * d))
				* g - (e + g) * a * b * h * c * d * i * r6 / r7)
				/ (c + d);
	}

	/**
	 * @param q
	 *            The r/c values
	 * @return The coefficient of s^3 in the denominator of the transfer function
	 */
	private static double termG(final double q[]) {
		final double a = q[0], b = q[1], c = q[2], d = q[3], e = q[4];
		final double f = q[5], g = q[6], h = q[7], i = q[8], j = q[9], k = q[10];
		// l is C3+C4, m is R1+R2 and n is R1*R2; the subtracted product carries the R6/R7 ratio,
		// as in every odd and middle coefficient.
		final double l = j + k, m = a + b, n = a * b;
		return ((n * h * (i * c * l + k * j * e) + e * k * j * i
				* (c * m + n)) * d - (d + c) * h * i * k
				* a * b * e * f / g)
				/ m;
	}

	/**
	 * @return The coefficient of s^4 in the denominator of the transfer function
	 */
	private double termH() {
		final double a = r1, b = r2;
		final double c = r3, d = r4, e = r5;
		final double f = c1, g = c2, h = c3, i = c4;
		// Product of all five solved resistors and four capacitors over R1+R2; it does not depend
		// on R6 or R7, unlike the lower-order terms.
		return a * b * c * d * e * f * g * h * i / (a + b);
	}

	/**
	 * @param q
	 *            The r/c values
	 * @return The coefficient of s^4 in the denominator of the transfer function
	 */
	private static double termI(final double q[]) {
		final double a = q[0], b = q[1], c = q[2], d = q[3], e = q[4];
		final double h = q[7], i = q[8], j = q[9], k = q[10];
		// Same expression as termH, read from the array; indices 5 and 6 (R6, R7) are not used.
		return a * b * c * d * e * h * i * j * k / (a + b);
	}

	/**
	 * @return The component values in the order R1..R7, C1..C4
	 */
	private double[] allValues() {
		// The order must match the index layout assumed by termC, termE, termG, termI, termL and
		// residuals.
		return new double[] {
				r1, r2, r3, r4, r5, r6, r7, c1, c2, c3, c4
		};
	}

	/**
	 * @return The coefficient of s^2 in the numerator of the transfer function
	 */
	private double termK() {
		final double c = r2, d = r4, e = r5, f = c2, g = c4;
		final double h = r6, i = r7;
		// Same expression as termL(allValues()); the factor (R6/R7 + 1) is the gain of the R6/R7
		// divider path.
		return d * c * e * f * g * (h / i + 1.0) / (r1 + c);
	}

	/**
	 * @param q
	 *            The r/c values
	 * @return The coefficient of s^2 in the numerator of the transfer function
	 */
	private static double termL(double q[]) {
		final double a = q[0], b = q[1], d = q[3], e = q[4], f = q[5], g = q[6];
		final double i = q[8], k = q[10];
		// Numerator s^2 coefficient read from the array; R6 and R7 enter only as the factor (R6/R7
		// + 1).
		return d * b * e * i * k * (f / g + 1.0) / (a + b);
	}

	private boolean isValid() {
		// Only R1 is checked, because every solving path writes R1..R5 together, and computeAll
		// resets them all to -1 before searching.
		return r1 > 0.0;
	}

	/**
	 * Copies the solver's resistor values into the working array and computes the residuals.
	 * 
	 * @param value
	 *            Working array of all r/c values
	 * @param L
	 *            Target numerator coefficient
	 * @param C
	 *            Target coefficient of s
	 * @param E
	 *            Target coefficient of s^2
	 * @param G
	 *            Target coefficient of s^3
	 * @param I
	 *            Target coefficient of s^4
	 * @param x
	 *            The solver's values of R1..R5
	 * @param r
	 *            The residuals
	 */
	private static void residuals(final double value[], final double L, final double C, final double E, final double G, final double I, final double x[], final double r[]) {
		// Writes the solver's guess into slots 0..4 of the shared array, leaving slots 5..10 (R6,
		// R7, C1..C4) at the values the caller fixed. The terms therefore always see the current
		// guess together with the fixed parts.
		value[0] = x[0];
		value[1] = x[1];
		value[2] = x[2];
		value[3] = x[3];
		value[4] = x[4];
		// Each residual is zero when the circuit's coefficient equals the target built from f1, f2
		// and q, so a Newton root reproduces both second-order sections exactly before any
		// rounding.
		r[0] = termL(value) - L;
		r[1] = termC(value) - C;
		r[2] = termE(value) - E;
		r[3] = termG(value) - G;
		r[4] = termI(value) - I;
	}

	/**
	 * @param rSeries
	 *            The set of allowable values
	 */
	private void loadResistors(final double rSeries[]) {
		// Only R1..R5 are rounded here; R6, R7 and the capacitors keep whatever rounded values
		// they already hold.
		this.r1 = ESeries.roundToNearest(this.r1Setting, rSeries);
		this.r2 = ESeries.roundToNearest(this.r2Setting, rSeries);
		this.r3 = ESeries.roundToNearest(this.r3Setting, rSeries);
		this.r4 = ESeries.roundToNearest(this.r4Setting, rSeries);
		this.r5 = ESeries.roundToNearest(this.r5Setting, rSeries);
	}

	/**
	 * Solves for the resistors and reports the result if the rounded values stay close to the targets.
	 * 
	 * @param fn
	 *            The residual function
	 * @param c
	 *            The capacitor value
	 * @param value
	 *            Working array of all r/c values
	 * @param threshold
	 *            The convergence threshold
	 * @param rSeries
	 *            The set of allowable resistor values
	 * @param listener
	 *            Receives the result
	 */
	private void scanSolutions(NewtonSolver.MultiFunction fn,
			final double c,
			final double value[],
			final double threshold,
			final double rSeries[],
			final Listener listener) {
		final double resistors[] = new double[5];
		double min = Double.MAX_VALUE;
		double r1a = -1.0;
		double r2a = -1.0;
		double r3a = -1.0;
		double r4a = -1.0;
		double r5a = -1.0;

		// Four starting guesses, with all five resistors at 1 kΩ, 10 kΩ, 100 kΩ and 1 MΩ; 1e7
		// fails the loop test. Each start may converge to a different root, and the root with the
		// smallest max/min ratio is kept.
		for (double i = 1.e+03d; i < 1.e+07d; i *= 10.0d) {
			try {
				resistors[0] = i;
				resistors[1] = i;
				resistors[2] = i;
				resistors[3] = i;
				resistors[4] = i;
				// A start that fails to converge within 100 iterations throws, and the catch below
				// just moves on to the next decade.
				NewtonSolver.solve(fn, resistors, threshold, 100);
				final double q = BandpassMultipleFeedback.minMaxRatio(resistors);
				if (q < min) {
					r1a = resistors[0];
					r2a = resistors[1];
					r3a = resistors[2];
					r4a = resistors[3];
					r5a = resistors[4];
					min = q;
				}
			} catch (final Exception e) {
				// Ignore
			}
		}

		// Nothing is reported when every start failed or the best root had a non-positive
		// resistor.
		if (r1a > 0.0 && r2a > 0.0 && r3a > 0.0 && r4a > 0.0 && r5a > 0.0) {
			value[0] = ESeries.roundToNearest(r1a, rSeries);
			value[1] = ESeries.roundToNearest(r2a, rSeries);
			value[2] = ESeries.roundToNearest(r3a, rSeries);
			value[3] = ESeries.roundToNearest(r4a, rSeries);
			value[4] = ESeries.roundToNearest(r5a, rSeries);

			// Re-evaluates the denominator with the series-rounded resistors, so the sections
			// checked below are the ones the buildable part values would give.
			final PoleSet p = BandpassMultipleFeedback.quarticSections(
					BandpassMultipleFeedback.termC(value),
					BandpassMultipleFeedback.termE(value),
					BandpassMultipleFeedback.termG(value),
					BandpassMultipleFeedback.termI(value));
			// Keeps a candidate only if both Qs and both frequencies are within 25% of their
			// targets; for example, a target q of 0.707 accepts a section Q between 0.530 and
			// 0.884. The five strings match the column headers built in getOutputs.
			if (p.allPositive() && Math.abs(p.qFactors[0] / this.q - 1.0) < 0.25 && Math.abs(p.qFactors[1] / this.q - 1.0) < 0.25 && Math.abs(p.frequencies[0] / this.f1 - 1.0) < 0.25 && Math.abs(p.frequencies[1] / this.f2 - 1.0) < 0.25)
				listener.onMessage(new String[] {
						UnitFormatter.formatFarad(c),
						UnitFormatter.formatScientific(p.qFactors[0]),
						UnitFormatter.formatHertz(p.frequencies[0]),
						UnitFormatter.formatScientific(p.qFactors[1]),
						UnitFormatter.formatHertz(p.frequencies[1])
				});
		}
	}

	/**
	 * Solves for the resistance values
	 * 
	 * @param fn
	 *            The residual function
	 * @param threshold
	 *            The convergence threshold
	 * @throws CalcException
	 *             If no solution is found
	 */
	private void solveResistors(NewtonSolver.MultiFunction fn, final double threshold) throws CalcException {
		double min = Double.MAX_VALUE;
		final double resistors[] = new double[5];
		// Same four-decade multistart as scanSolutions, but the best root is written straight into
		// r1Setting..r5Setting.
		for (double i = 1.e+03d; i < 1.e+07d; i *= 10.0d) {
			try {
				resistors[0] = i;
				resistors[1] = i;
				resistors[2] = i;
				resistors[3] = i;
				resistors[4] = i;
				NewtonSolver.solve(fn, resistors, threshold, 100);
				final double q = minMaxRatio(resistors);
				if (q < min) {
					this.r1Setting = resistors[0];
					this.r2Setting = resistors[1];
					this.r3Setting = resistors[2];
					this.r4Setting = resistors[3];
					this.r5Setting = resistors[4];
					min = q;
				}
			} catch (Exception e) {
				// Ignore
			}
		}

		// min stays at MAX_VALUE only when no start gave an all-positive root; in that case none
		// of the settings were written, so the caller's state is unchanged when this throws.
		if (min >= Double.MAX_VALUE)
			throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
	}

	BandpassMultipleFeedback(final int id) {
		// Registers the user inputs; loadProperties later reads Gain, Freq, Band, RdB and T back
		// by these same keys.
		super(BandpassType.BandpassFourPoleMultipleFeedback, id);
		final AbstractMap m = getPropertySet();
		// Gain is limited to 1/1000..1000 and GainDb to -60..60, which cover the same span in
		// decibels.
		m.put("Gain", new Message(3, R.string.FltInGain, "1", 1.0d / 1000.0d, 1000.d));
		m.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.d, 60.d));
		m.put("Freq", new Message(3, R.string.FltInCenterFreq, "1000", 1.0d, 1.e+09d));
		m.put("Band", new Message(3, R.string.FltInPass, "1000", 1.0d, 1.e+09d));
		m.put("T",
				new Message(5,
						R.string.ImpMatchInType, FilterResponse.Butterworth,
						new FilterResponse[] {
								FilterResponse.Butterworth,
								FilterResponse.Bessel,
								FilterResponse.Chebyshev,
								FilterResponse.LinearPhase005,
								FilterResponse.LinearPhase05
						}));
		m.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3.0));
	}

	/**
	 * @return The schematic elements
	 */
	static ArrayList createSchematicItems() {
		// The ids R1..R7, C1..C4 and U1 match those handled by findProperty and listProperties,
		// and the text labels G, F, Q and Fc match the read-out components added in
		// listProperties.
		final ArrayList items = new ArrayList();
		items.add(new CompositeShape(500.0f, 175.0f, Shape.opAmp, "U1", 50.f, 25.f, 50.f, 0.f));
		items.add(new CompositeShape(75.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
		items.add(new CompositeShape(150.0f, 225.0f, Shape.resistorVertical, "R2", 20.0f, -20.0f, 20.0f, -40.0f));
		items.add(new CompositeShape(250.0f, 150.0f, Shape.resistorHorizontal, "R3", 0.0f, 20.0f, 0.0f, -35.0f));
		items.add(new CompositeShape(350.0f, 125.0f, Shape.resistorVertical, "R4", -50.0f, -40.0f, -20.0f, -60.0f, 1));
		items.add(new CompositeShape(450.0f, 225.0f, Shape.resistorVertical, "R5", 20.0f, -20.0f, 20.0f, -40.0f));
		items.add(new CompositeShape(375.0f, 50.0f, Shape.resistorHorizontal, "R6", 0.0f, 20.0f, 0.0f, -35.0f));
		items.add(new CompositeShape(575.0f, 50.0f, Shape.resistorHorizontal, "R7", 0.0f, 20.0f, 0.0f, -35.0f));
		items.add(new CompositeShape(150.0f, 100.0f, Shape.capacitorVertical, "C1", -50.0f, -15.0f, -25.0f, -35.0f, 1));
		items.add(new CompositeShape(175.0f, 150.0f, Shape.capacitorHorizontal, "C2", 25.0f, 10.0f, -10.0f, -40.0f));
		items.add(new CompositeShape(350.0f, 225.0f, Shape.capacitorVertical, "C3", -50.0f, -10.0f, -25.0f, -30.0f, 1));
		items.add(new CompositeShape(375.0f, 150.0f, Shape.capacitorHorizontal, "C4", 0.0f, 25.0f, 0.0f, -40.0f));
		items.add(new CompositeShape(150.0f, 50.0f, Shape.ground));
		items.add(new CompositeShape(350.0f, 50.0f, Shape.ground));
		items.add(new Line(new float[] {
				0.0f, 50.0f
		}, new float[] {
				150.0f, 150.0f
		}));
		items.add(new Line(new float[] {
				150.0f, 150.0f
		}, new float[] {
				125.0f, 150.0f
		}));
		items.add(new Line(new float[] {
				425.0f, 450.0f
		}, new float[] {
				150.0f, 150.0f
		}));
		items.add(new Line(new float[] {
				325.0f, 350.0f, 350.0f
		}, new float[] {
				150.0f, 150.0f, 175.0f
		}));
		items.add(new Line(new float[] {
				450.0f, 450.0f, 550.0f
		}, new float[] {
				100.0f, 50.0f, 50.0f
		}));
		items.add(new Line(new float[] {
				150.0f, 650.0f, 650.0f
		}, new float[] {
				250.0f, 250.0f, 50.0f
		}));
		items.add(new Line(new float[] {
				650.0f, 700.0f
		}, new float[] {
				150.0f, 150.0f
		}));
		items.add(new Junction(150.0f, 150.0f));
		items.add(new Junction(350.0f, 50.0f));
		items.add(new Junction(350.0f, 150.0f));
		items.add(new Junction(350.0f, 250.0f));
		items.add(new Junction(450.0f, 50.0f));
		items.add(new Junction(450.0f, 150.0f));
		items.add(new Junction(450.0f, 250.0f));
		items.add(new Junction(650.0f, 125.0f));
		items.add(new Junction(650.0f, 150.0f));
		items.add(new TextLabel("G", 175.0f, -25.0f));
		items.add(new TextLabel("F", 175.0f, -50.0f));
		items.add(new TextLabel("Q", 175.0f, -75.0f));
		items.add(new TextLabel("Fc", 175.0f, -100.0f));
		return items;
	}

	/**
	 * @param t
	 *            The pole sections
	 * @return The geometric center frequency
	 */
	private double centerFrequencyOf(final PoleSet t) {
		final double f[] = t.frequencies;
		// Geometric mean of the two section frequencies; for example, sections at 500 Hz and 2000
		// Hz give 1000 Hz.
		return Math.sqrt(f[0] * f[1]);
	}

	/**
	 * @param L
	 *            Target numerator coefficient
	 * @param C
	 *            Target coefficient of s
	 * @param E
	 *            Target coefficient of s^2
	 * @param G
	 *            Target coefficient of s^3
	 * @param I
	 *            Target coefficient of s^4
	 * @param value
	 *            Working array of all r/c values
	 * @return The residual function for the solver
	 */
	private static NewtonSolver.MultiFunction residualFunction(final double L, final double C, final double E, final double G, final double I, final double value[]) {
		// The lambda captures the array itself rather than a copy, so capacitor values written
		// into slots 7..10 before a solve are the ones used, and residuals overwrites slots 0..4
		// on every evaluation.
		return (final double x[], final double r[]) -> BandpassMultipleFeedback.residuals(value, L, C, E, G, I, x, r);
	}

	/**
	 * @return The required gain-bandwidth product of the op-amp
	 */
	private double gbw() {
		// Uses the rounded component values; the second section, at index 1, is the one passed on
		// to size the op-amp.
		final PoleSet t = BandpassMultipleFeedback.quarticSections(termB(),
				termD(),
				termF(),
				termH());
		return BandpassMultipleFeedback.percentOf(nominalGain(),
				t.frequencies[1],
				t.qFactors[1]);
	}

	/**
	 * @param L
	 *            The numerator coefficient
	 * @param B
	 *            The coefficient of s in the denominator
	 * @param D
	 *            The coefficient of s^2 in the denominator
	 * @param F
	 *            The coefficient of s^3 in the denominator
	 * @param H
	 *            The coefficient of s^4 in the denominator
	 * @return The gain of the band-pass filter at the center frequency
	 */
	private double gainAtFrequency(final double L, final double B, final double D, final double F, final double H) {
		// 6.283185307179586 is 2π; ω is taken at the geometric center sqrt(f1*f2), the point where
		// the two sections are placed symmetrically.
		final double w0 = Math.sqrt(f1 * f2) * 6.283185307179586;
		final double omega = w0;
		final double omega2 = omega * omega;
		// Denominator evaluated at s = jω: real part 1 - Dω² + Hω⁴, imaginary part ω(B - Fω²). The
		// numerator L·s² has magnitude Lω².
		final double num1 = (H * omega2 - D) * omega2 + 1.0;
		final double num2 = omega * (B - F * omega2);
		return omega2 * L / Math.sqrt(num1 * num1 + num2 * num2);
	}

	@Override
	public final void simulate(final int sourceType, String[] params, final double rSeries[], double[] cSeries, double[] lSeries)
			throws CalcException {
		// Target coefficients are those of (1 + s/(w1 q) + s²/w1²)(1 + s/(w2 q) + s²/w2²).
		// Example: w1 = w2 = 1000 rad/s and q = 1 give C = 0.002, E = 3e-6, G = 2e-9 and I =
		// 1e-12.
		final double w1 = f1 * 6.283185307179586, w2 = f2 * 6.283185307179586;
		final double w1Sq = w1 * w1, w1SqW2 = w1Sq * w2;
		final double G = 1.0 / (w1SqW2 * q) + 1.0 / (w1 * q * w2 * w2);
		final double E = 1.0 / w1Sq + 1.0 / (w2 * w2) + 1.0 / (w1 * q * w2 * q);
		final double C = 1.0 / (w1 * q) + 1.0 / (w2 * q);
		final double L = stageGain / (w1 * q * w2 * q);
		final double I = 1.0 / (w1SqW2 * w2);
		// The convergence threshold is one thousandth of the smallest target coefficient, so the
		// tiny s^4 term is not swamped; in the example above t = 1e-15.
		final double t = Math.min(Math.min(Math.min(C, E), G), I) / 1.0e+03;
		final double value[] = this.allValues();
		// Source type 1 ties C1 and C4 to one entered value and type 2 ties C2 and C3, matching
		// the Choice ids in getOutputs. Any other type returns without changing anything.
		if (sourceType == 1) {
			final double dr = UnitFormatter.parseValue(params[0]);
			this.c1Setting = dr;
			this.c4Setting = dr;
			this.c1 = dr;
			this.c4 = dr;
			value[7] = dr;
			value[10] = dr;
			// If no root is found, solveResistors throws before loadResistors runs. The capacitor
			// fields set just above still keep the new value.
			solveResistors(residualFunction(L,
					C,
					E,
					G,
					I,
					value),
					t);
		} else if (sourceType == 2) {
			final double dr = UnitFormatter.parseValue(params[0]);
			this.c2Setting = dr;
			this.c3Setting = dr;
			this.c2 = dr;
			this.c3 = dr;
			value[8] = dr;
			value[9] = dr;
			solveResistors(residualFunction(L,
					C,
					E,
					G,
					I,
					value),
					t);
		} else {
			return;
		}
		// Rounds the newly solved R1..R5 to the series; the capacitor values entered are used
		// unrounded.
		loadResistors(rSeries);
	}

	@Override
	public Simulation.Sweep getCircuit() {
		if (isValid()) {
			final ArrayList parts = new ArrayList();
			// Node 1 is ground, the sweep source drives node 2 through R1, and node 8 is the
			// op-amp output measured by the voltmeter. R6/R7 form a divider from node 8 to ground
			// at node 7, and C4/R5 meet at node 6.
			parts.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
			parts.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 3));
			parts.add(Resistor2.create(r2).setNode(0, 3).setNode(1, 8));
			parts.add(Capacitor.create(c1).setNode(0, 1).setNode(1, 3));
			parts.add(Capacitor.create(c2).setNode(0, 3).setNode(1, 4));
			parts.add(Resistor2.create(r3).setNode(0, 4).setNode(1, 5));
			parts.add(Resistor2.create(r4).setNode(0, 1).setNode(1, 5));
			parts.add(Capacitor.create(c3).setNode(0, 5).setNode(1, 8));
			parts.add(Capacitor.create(c4).setNode(0, 5).setNode(1, 6));
			parts.add(Resistor2.create(r5).setNode(0, 6).setNode(1, 8));
			parts.add(Resistor2.create(r6).setNode(0, 1).setNode(1, 7));
			parts.add(Resistor2.create(r7).setNode(0, 7).setNode(1, 8));
			// The op-amp's gain-bandwidth is taken from gbw(), so the simulated part is only as
			// fast as the minimum the design requires.
			parts.add(new OpAmp(gbw()).setNode(2, 8).setNode(1, 7).setNode(0, 6));
			parts.add(new Ground().setNode(0, 1));
			parts.add(new Voltmeter().setNode(0, 1).setNode(1, 8));
			return Simulation.Sweep.createGainSweep(parts, getNominalValue());
		}
		return Simulation.Sweep.createEmpty();
	}

	@Override
	public final double[] getPhases(final double frequencies[]) {
		// The phase is the argument of the quartic denominator at jω divided by a second quartic,
		// whose coefficients q1 and num1..num4 are each scaled by 1/(R1+R2).
		final double a = termB(), b = termD(), c = termF(), d = termH();
		final double r1 = this.r1, r2 = this.r2;
		final double q1 = 1.0 / (r1 + r2);
		final double c1 = this.c1, c2 = this.c2, c3 = this.c3, c4 = this.c4;
		final double r3 = this.r3, r4 = this.r4, r5 = this.r5, r6 = this.r6, r7 = this.r7;
		final double num1 = (c1 * r2 + (r2 + r3 + r4) * c2 + (c3 + c4) * r4 - c4 * r5 * r6 / r7) * q1;
		final double num2 = (c1 * c2 * r2 * (r3 + r4) + (c3 + c4) * c1 * r2 * r4 + (r2 + r3) * c2 * c3 * r4
				+ (r3 + r5) * c2 * c4 * r4 + (c2 * r2 + c3 * r5) * c4 * r4
				- ((c1 + c2) * r2 + c2 * r3) * c4 * r5 * r6 / r7) * q1;
		final double num3 = ((r2 * r3 * c1 * c2 * (c3 + c4) + c3 * c4 * r5 * ((c1 + c2) * r2 + c2 * r3)) * r4
				- (r3 + r4) * c1 * c2 * c4 * r2 * r5 * r6 / r7) * q1;
		final double num4 = c1 * c2 * c3 * c4 * r2 * r3 * r4 * r5 * q1;
		final double out[] = new double[frequencies.length];
		for (int i = 0; i < out.length; i++) {
			// Converts hertz to radians per second; w2 is ω², used to build the even powers of
			// both polynomials.
			final double w = frequencies[i] * 6.283185307179586;
			final double w2 = w * w;
			out[i] = new Complex((d * w2 - b) * w2 + 1.0, (a - c * w2) * w)
					.divide((num4 * w2 - num2) * w2 + q1, (num1 - w2 * num3) * w).argDegrees();
		}
		return out;
	}

	public final boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Cancels execution of the simulation
	 */
	public final void cancel() {
		this.cancelled = true;
	}

	@Override
	public final Component findProperty(final String id, final boolean editable) {
		switch (id) {
			case "R1":
				// Returns both the unrounded setting and the rounded value. An unknown id falls
				// through to null.
				return new Component(this, id, 1, this.r1Setting, this.r1);
			case "R2":
				return new Component(this, id, 1, this.r2Setting, this.r2);
			case "R3":
				return new Component(this, id, 1, this.r3Setting, this.r3);
			case "R4":
				return new Component(this, id, 1, this.r4Setting, this.r4);
			case "R5":
				return new Component(this, id, 1, this.r5Setting, this.r5);
			case "R6":
				return new Component(this, id, 1, this.r6Setting, this.r6);
			case "R7":
				return new Component(this, id, 1, this.r7Setting, this.r7);
			case "C1":
				return new Component(this, id, 4, this.c1Setting, this.c1);
			case "C2":
				return new Component(this, id, 4, this.c2Setting, this.c2);
			case "C3":
				return new Component(this, id, 4, this.c3Setting, this.c3);
			case "C4":
				return new Component(this, id, 4, this.c4Setting, this.c4);
			case "U1":
				return new Component(this, id, 47, TheApp.loadString(R.string.LblOA))
						.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));
			default:
				break;
		}
		return null;
	}

	@Override
	public final ArrayList listProperties(final boolean editable) {
		final ArrayList properties = new ArrayList();
		properties.add(new Component(this, "C1", 4, this.c1Setting, this.c1));
		properties.add(new Component(this, "C2", 4, this.c2Setting, this.c2));
		properties.add(new Component(this, "C3", 4, this.c3Setting, this.c3));
		properties.add(new Component(this, "C4", 4, this.c4Setting, this.c4));
		properties.add(new Component(this, "R1", 1, this.r1Setting, this.r1));
		properties.add(new Component(this, "R2", 1, this.r2Setting, this.r2));
		properties.add(new Component(this, "R3", 1, this.r3Setting, this.r3));
		properties.add(new Component(this, "R4", 1, this.r4Setting, this.r4));
		properties.add(new Component(this, "R5", 1, this.r5Setting, this.r5));
		properties.add(new Component(this, "R6", 1, this.r6Setting, this.r6));
		properties.add(new Component(this, "R7", 1, this.r7Setting, this.r7));

		// Three outcomes: poles with all-positive Qs and frequencies give full read-outs; positive
		// coefficients whose poles fail that test are reported as unstable; an invalid design or a
		// non-positive coefficient is reported as having no solution.
		if (isValid()) {
			final double a = termB(), b = termD(), c = termF(), d = termH();
			if (a > 0.0 && b > 0.0 && c > 0.0 && d > 0.0) {
				final PoleSet p = BandpassMultipleFeedback.quarticSections(a,
						b,
						c,
						d);
				if (p.allPositive()) {
					// The gain shown is the magnitude at the geometric center frequency. The
					// gain-bandwidth here comes from that gain, unlike gbw(), which uses
					// stageGain.
					final double L = gainAtFrequency(termK(),
							a,
							b,
							c,
							d);
					properties.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW),
							UnitFormatter.formatHertz(BandpassMultipleFeedback.percentOf(L,
									p.frequencies[1],
									p.qFactors[1]))));
					properties.add(new Component(this, "G", -49, gainLabel(L)));
					properties.add(new Component(this, "F", -49, TheApp.formatString(R.string.FltSchCutoffFreq2, UnitFormatter.formatHertz(p.frequencies[0]), UnitFormatter.formatHertz(p.frequencies[1]))));
					properties.add(new Component(this, "Q", -49, TheApp.formatString(R.string.FltSchQ2, UnitFormatter.formatScientific(p.qFactors[0]), UnitFormatter.formatScientific(p.qFactors[1]))));
					properties.add(new Component(this, "Fc", -49, TheApp.formatString(R.string.FltSchCenterFreq1, UnitFormatter.formatHertz(centerFrequencyOf(p)))));
					return properties;
				}

				properties.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)));
				final String unstable = TheApp.loadString(R.string.SchUnstable);
				properties.add(new Component(this, "G", -49, unstable));
				properties.add(new Component(this, "F", -49, unstable));
				properties.add(new Component(this, "Q", -49, unstable));
				properties.add(new Component(this, "Fc", -49, unstable));
				return properties;
			}
		}

		properties.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)));
		final String unstable = TheApp.loadString(R.string.SchNoSolution);
		properties.add(new Component(this, "G", -49, unstable));
		properties.add(new Component(this, "F", -49, unstable));
		properties.add(new Component(this, "Q", -49, unstable));
		properties.add(new Component(this, "Fc", -49, unstable));
		return properties;
	}

	@Override
	public final float[][] getPoints() {
		return new float[][] {
				{
						1.0f, 1.0f
				}, {
						1.0f
				}, {
						1.0f
				}, {
						1.0f
				}
		};
	}

	@Override
	public final ArrayList listElements(final boolean includeNoise) {
		final double a = termB(), b = termD(), c = termF(), d = termH();
		final ArrayList elements = new ArrayList();
		// The test covers termB, termD and termF; the gain-bandwidth row is added even when the
		// pole sections are not all positive.
		if (isValid() && a > 0.0 && b > 0.0 && c > 0.0) {
			final PoleSet p = BandpassMultipleFeedback.quarticSections(a,
					b,
					c,
					d);
			if (p.allPositive()) {
				final double L = gainAtFrequency(termK(),
						a,
						b,
						c,
						d);
				elements.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(L), UnitFormatter.formatDb(UnitFormatter.voltageToDb(L)))));
				elements.add(new StringPair(TheApp.formatString(R.string.FltCenterFreq1, "1"), UnitFormatter.formatHertz(p.frequencies[0])));
				elements.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(p.qFactors[0])));
				elements.add(new StringPair(TheApp.formatString(R.string.FltCenterFreq1, "2"), UnitFormatter.formatHertz(p.frequencies[1])));
				elements.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(p.qFactors[1])));
			}
			elements.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(gbw())));
		} else {
			elements.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.loadString(R.string.SchUnstable)));
		}
		return elements;
	}

	/**
	 * @see app.filter.FilterStage#nominalGain()
	 */
	@Override
	final double nominalGain() {
		// stageGain, not the user's gain, is what the sections must supply together; it is
		// computed in loadProperties.
		return stageGain;
	}

	@Override
	public final ArrayList listChildren(boolean editable) {
		return BandpassMultipleFeedback.createSchematicItems();
	}

	@Override
	public final void computeAll(final double rSeries[], final double cSeries[], final double lSeries[]) {
		// Same target coefficients as in simulate; the threshold 1e-3 times the smallest
		// coefficient equals the division by 1e3 used there.
		final double w1 = f1 * 6.283185307179586, w2 = f2 * 6.283185307179586;
		final double w1Sq = w1 * w1, w1SqW2 = w1Sq * w2;
		final double G = 1.0 / (w1SqW2 * q) + 1.0 / (w1 * q * w2 * w2);
		final double E = 1.0 / w1Sq + 1.0 / (w2 * w2) + 1.0 / (w1 * q * w2 * q);
		final double C = 1.0 / (w1 * q) + 1.0 / (w2 * q);
		final double L = stageGain / (w1 * q * w2 * q);
		final double I = 1.0 / (w1SqW2 * w2);
		final double t = Math.min(Math.min(Math.min(C, E), G), I) * 1.0e-03;
		// Clears R1..R5 first, so isValid() stays false unless one of the searches below finds a
		// root.
		this.r1Setting = -1.0;
		this.r2Setting = -1.0;
		this.r3Setting = -1.0;
		this.r4Setting = -1.0;
		this.r5Setting = -1.0;
		this.r1 = -1.0;
		this.r2 = -1.0;
		this.r3 = -1.0;
		this.r4 = -1.0;
		this.r5 = -1.0;
		final double value[] = new double[11];
		if (rSeries != null && cSeries != null) {
			this.cancelled = false;
			// The pair closest to a 0.5 ratio near 1 kΩ sets R6/R7. The unrounded R7 setting takes
			// xMin while the rounded R7 takes xMax.
			final Quad ratios = (Quad) CircuitElement.closestRatios(0.5,
					1e+03,
					rSeries).get(0);
			final double r6Value = ratios.yMin;
			this.r6Setting = r6Value;
			this.r6 = r6Value;
			this.r7Setting = ratios.xMin;
			this.r7 = ratios.xMax;
			value[5] = r6Value;
			value[6] = this.r7;
			final double otherValue[] = new double[5];
			// The outer loop steps C2 = C3 while the iterator reports a previous series value,
			// starting from the default step for f2. For each value, the inner loop steps C1 = C4
			// from 40 times C2 upward through the series.
			final ESeries.ValueIterator ci = ESeries.floorIterator(CircuitElement.defaultStep(this.f2),
					cSeries);
			double qMin = Double.MAX_VALUE;
			do {
				final double cLow = ci.current();
				value[9] = cLow;
				value[8] = cLow;
				final ESeries.ValueIterator cii = ESeries.ceilingIterator(cLow * 40.0, cSeries);
				do {
					final double cHigh = cii.current();
					value[10] = cHigh;
					value[7] = cHigh;
					final NewtonSolver.MultiFunction fn = residualFunction(L, C, E, G, I, value);
					double min = Double.MAX_VALUE;
					double r1a = -1.0;
					double r2a = -1.0;
					double r3a = -1.0;
					double r4a = -1.0;
					double r5a = -1.0;

					for (double i = 1.e+03d; i < 1.e+07d; i *= 10.0d) {
						try {
							otherValue[0] = i;
							otherValue[1] = i;
							otherValue[2] = i;
							otherValue[3] = i;
							otherValue[4] = i;
							NewtonSolver.solve(fn, otherValue, t, 100);
							final double qq = BandpassMultipleFeedback.minMaxRatio(otherValue);
							if (qq < min) {
								r1a = otherValue[0];
								r2a = otherValue[1];
								r3a = otherValue[2];
								r4a = otherValue[3];
								r5a = otherValue[4];
								min = qq;
							}
						} catch (final Exception e) {
							// Ignore
						}
					}

					if (r1a > 0.0 && r2a > 0.0 && r3a > 0.0 && r4a > 0.0 && r5a > 0.0) {
						value[0] = ESeries.roundToNearest(r1a, rSeries);
						value[1] = ESeries.roundToNearest(r2a, rSeries);
						value[2] = ESeries.roundToNearest(r3a, rSeries);
						value[3] = ESeries.roundToNearest(r4a, rSeries);
						value[4] = ESeries.roundToNearest(r5a, rSeries);
						// Scores the candidate by the summed relative error of all five
						// coefficients after rounding; for example, each coefficient off by 1%
						// gives qm = 0.05. The lowest score across all capacitor pairs wins.
						final double L1 = BandpassMultipleFeedback.termL(value), C1 = BandpassMultipleFeedback.termC(value), E1 = BandpassMultipleFeedback.termE(value), G1 = BandpassMultipleFeedback.termG(value), I1 = BandpassMultipleFeedback.termI(value);
						final double qm = Math.abs(L1 / L - 1.0) + Math.abs(C1 / C - 1.0) + Math.abs(E1 / E - 1.0) + Math.abs(G1 / G - 1.0) + Math.abs(I1 / I - 1.0);
						if (qm < qMin) {
							// Settings keep the exact Newton root and the plain fields the
							// series-rounded one, so a later sweepAll re-rounds from the exact
							// values.
							this.r1Setting = r1a;
							this.r1 = value[0];
							this.r2Setting = r2a;
							this.r2 = value[1];
							this.r3Setting = r3a;
							this.r3 = value[2];
							this.r4Setting = r4a;
							this.r4 = value[3];
							this.r5Setting = r5a;
							this.r5 = value[4];
							this.c1Setting = cHigh;
							this.c1 = cHigh;
							this.c2Setting = cLow;
							this.c3Setting = cLow;
							this.c2 = cLow;
							this.c3 = cLow;
							this.c4Setting = cHigh;
							this.c4 = cHigh;
							qMin = qm;
						}
					}

					// Checked after each inner candidate. An early return keeps the best design
					// found so far.
					if (isCancelled())
						return;
				} while (cii.hasNext());
			} while (ci.hasPrevious());
			return;
		}

		// With no series available, R6/R7 are fixed at 1000/500. C2 = C3 start at the default step
		// and C1 = C4 at 40 times that.
		this.r6Setting = 1000.0;
		this.r7Setting = 500.0;
		this.r6 = ESeries.roundToNearest(1000.0, rSeries);
		this.r7 = ESeries.roundToNearest(this.r7Setting, rSeries);
		value[5] = this.r6;
		value[6] = this.r7;
		final double step = CircuitElement.defaultStep(this.f2);
		value[9] = step;
		value[8] = step;
		value[7] = value[10] = step * 40.0;
		final double otherValue[] = new double[5];
		double next;
		do {
			final NewtonSolver.MultiFunction fn = residualFunction(L, C, E, G, I, value);
			double min = Double.MAX_VALUE;
			for (double i = 1.e+03d; i < 1.e+07d; i *= 10.0d) {
				otherValue[0] = i;
				otherValue[1] = i;
				otherValue[2] = i;
				otherValue[3] = i;
				otherValue[4] = i;
				try {
					NewtonSolver.solve(fn, otherValue, t, 100);
					final double qq = BandpassMultipleFeedback.minMaxRatio(otherValue);
					if (qq < min) {
						this.r1Setting = otherValue[0];
						this.r2Setting = otherValue[1];
						this.r3Setting = otherValue[2];
						this.r4Setting = otherValue[3];
						this.r5Setting = otherValue[4];
						min = qq;
					}
				} catch (final Exception e) {
					// Ignore
				}
			}
			// The settings were reset to -1 before the loop, so they are positive only after some
			// start gave a better, all-positive root.
			if (this.r1Setting > 0.0 && this.r2Setting > 0.0 && this.r3Setting > 0.0 && this.r4Setting > 0.0 && this.r5Setting > 0.0) {
				this.c4Setting = this.c1Setting = value[7];
				this.c3Setting = this.c2Setting = value[8];
				sweepAll(null, null, null);
				return;
			}
			// No solution yet: shrink C1/C4 and try again
			next = value[7] * 0.75;
			value[10] = next;
			value[7] = next;
		} while (next > value[8]);
	}

	@Override
	public final void setValue(final String id, final double value) throws CalcException {
		// A zero or negative value is rejected before the switch; an unknown id is silently
		// ignored.
		if (value <= 0.0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
		switch (id) {
			case "R1":
				this.r1Setting = value;
				this.r1 = value;
				break;
			case "R2":
				this.r2Setting = value;
				this.r2 = value;
				break;
			case "R3":
				this.r3Setting = value;
				this.r3 = value;
				break;
			case "R4":
				this.r4Setting = value;
				this.r4 = value;
				break;
			case "R5":
				this.r5Setting = value;
				this.r5 = value;
				break;
			case "R6":
				this.r6Setting = value;
				this.r6 = value;
				break;
			case "R7":
				this.r7Setting = value;
				this.r7 = value;
				break;
			case "C1":
				this.c1Setting = value;
				this.c1 = value;
				break;
			case "C2":
				this.c2Setting = value;
				this.c2 = value;
				break;
			case "C3":
				this.c3Setting = value;
				this.c3 = value;
				break;
			case "C4":
				this.c4Setting = value;
				this.c4 = value;
				break;
		}
	}

	@Override
	final double computePeakQ() {
		// Returns the geometric mean of the two section frequencies computed from the current
		// rounded values.
		return centerFrequencyOf(BandpassMultipleFeedback.quarticSections(termB(), termD(), termF(), termH()));
	}

	@Override
	public final void setSweep(final String id, final double value, final double rSeries[], final double[] cSeries, double lSeries[]) throws CalcException {
		if (value <= 0.0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
		final double w1 = f1 * 6.283185307179586, w2 = f2 * 6.283185307179586;
		final double w1Sq = w1 * w1, w1SqW2 = w1Sq * w2;
		final double E = 1.0 / w1Sq + 1.0 / (w2 * w2) + 1.0 / (w1 * q * w2 * q);
		final double C = 1.0 / (w1 * q) + 1.0 / (w2 * q);
		final double L = stageGain / (w1 * q * w2 * q);
		final double G = 1.0 / (w1SqW2 * q) + 1.0 / (w1 * q * w2 * w2);
		final double I = 1.0 / (w1SqW2 * w2);
		final double t = Math.min(Math.min(Math.min(C, E), G), I) / 1.0e+03;
		switch (id) {
			case "R1":
			case "R2":
			case "R3":
			case "R4":
			case "R5":
				// R1..R5 are the solver's outputs, so sweeping them directly is refused.
				throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
			case "R6":
				this.r6Setting = value;
				this.r6 = value;
				// Keeps R6/R7 at 2:1. Setting R6 to 2 kΩ gives an R7 setting of 1 kΩ, rounded to
				// the series; setting R7 instead doubles it for R6.
				this.r7Setting = value * 0.5;
				this.r7 = ESeries.roundToNearest(this.r7Setting, rSeries);
				return;
			case "R7":
				this.r7Setting = value;
				this.r7 = value;
				this.r6Setting = value + value;
				this.r6 = ESeries.roundToNearest(this.r6Setting, rSeries);
				return;
			case "C1": {
				final double[] array = allValues();
				array[7] = value;
				// The solve runs on a copy holding the new capacitor; only if it succeeds is the
				// capacitor field updated and R1..R5 rounded. A thrown CalcException leaves every
				// field unchanged.
				solveResistors(residualFunction(L, C, E, G, I, array), t);
				this.c1Setting = value;
				this.c1 = value;
				break;
			}
			case "C2": {
				final double[] array = allValues();
				array[8] = value;
				solveResistors(residualFunction(L, C, E, G, I, array), t);
				this.c2Setting = value;
				this.c2 = value;
				break;
			}
			case "C3": {
				final double[] array = allValues();
				array[9] = value;
				solveResistors(residualFunction(L, C, E, G, I, array), t);
				this.c3Setting = value;
				this.c3 = value;
				break;
			}
			case "C4": {
				final double[] array = allValues();
				array[10] = value;
				solveResistors(residualFunction(L, C, E, G, I, array), t);
				this.c4Setting = value;
				this.c4 = value;
				break;
			}
			default:
				return;
		}
		loadResistors(rSeries);
	}

	@Override
	public final void sweepAll(final double rSeries[], final double cSeries[], final double lSeries[]) {
		// Re-rounds every part from its unrounded setting, so calling this again with a different
		// series gives values from that series.
		this.c1 = ESeries.roundToNearest(this.c1Setting, cSeries);
		this.c2 = ESeries.roundToNearest(this.c2Setting, cSeries);
		this.c3 = ESeries.roundToNearest(this.c3Setting, cSeries);
		this.c4 = ESeries.roundToNearest(this.c4Setting, cSeries);
		this.r1 = ESeries.roundToNearest(this.r1Setting, rSeries);
		this.r2 = ESeries.roundToNearest(this.r2Setting, rSeries);
		this.r3 = ESeries.roundToNearest(this.r3Setting, rSeries);
		this.r4 = ESeries.roundToNearest(this.r4Setting, rSeries);
		this.r5 = ESeries.roundToNearest(this.r5Setting, rSeries);
		this.r6 = ESeries.roundToNearest(this.r6Setting, rSeries);
		this.r7 = ESeries.roundToNearest(this.r7Setting, rSeries);
	}

	@Override
	public final void loadProperties(final ParamMap params) throws CalcException {
		gain = params.getDouble("Gain");
		double centerFrequency = params.getDouble("Freq");
		double passband = params.getDouble("Band");
		double rdb = params.getDouble("RdB");
		FilterResponse type = (FilterResponse) params.getRaw("T");
		// ratio is center frequency over passband, the fractional-bandwidth term used to turn the
		// prototype pole into the two band-pass sections.
		double ratio = centerFrequency / passband;
		EllipticCoefficients result = EllipticCoefficients.pole(type, 2, 1, rdb);
		double a = result.real, b = result.imag, c = a * a + b * b;
		double e = c / (ratio * ratio) + 4.0, f = a * 2.0 / ratio, g = f * f;
		// Both sections get this same Q; it is the larger root of a quadratic in Q² built from the
		// prototype pole's magnitude c and real part a.
		q = Math.sqrt((e + Math.sqrt(e * e - 4.0 * g)) / (g + g));

		double h = result.real * q / ratio;
		// k spreads the sections evenly around the center: f1 = fc/k and f2 = fc·k, so sqrt(f1·f2)
		// = fc. With k = 2 and fc = 1000 Hz, that gives 500 Hz and 2000 Hz.
		double k = h + Math.sqrt(h * h - 1.0);
		f1 = centerFrequency / k;
		f2 = centerFrequency * k;
		c = k * k;
		// Raises the gain to offset the loss at the center from detuned sections. With c = k² = 4
		// and q = 1, the factor is (4 + 0.25 - 2) + 1 = 3.25; when k = 1 the factor is 1.
		stageGain = gain * ((c + 1.0 / c - 2.0) * q * q + 1.0);
		// Publishes the derived section frequencies and Qs as read-only entries under the keys F1,
		// Q1, F2 and Q2.
		params.put("F1", new Message(-1, TheApp.formatString(R.string.FltCenterFreq1, "1"), UnitFormatter.formatHertz(f1)));
		params.put("Q1", new Message(-1, R.string.FltInQ, UnitFormatter.formatScientific(q)));
		params.put("F2", new Message(-1, TheApp.formatString(R.string.FltCenterFreq1, "2"), UnitFormatter.formatHertz(f2)));
		params.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatScientific(q)));
	}

	@Override
	public final Choice[] getOutputs() {
		final FaradUnit[] fu = FaradUnit.values();
		// Choice ids 1 and 2 are the same ids that simulate's sourceType and runSweep's subClassId
		// test for. The five headers match the five strings scanSolutions reports.
		return new Choice[] {
				new Choice(1, TheApp.loadString(R.string.TuneLblQF), TheApp.formatString(R.string.TuneTgtQF4, UnitFormatter.formatScientific(q),
						UnitFormatter.formatHertz(f1),
						UnitFormatter.formatScientific(q), UnitFormatter.formatHertz(f2)),
						"C1,C4",
						UnitFormatter.formatFarad(c1),
						fu, new String[] {
								"C1,C4",
								TheApp.formatString(R.string.TuneHdrQ1, "1"),
								TheApp.formatString(R.string.TuneHdrF1, "1"),
								TheApp.formatString(R.string.TuneHdrQ1, "2"),
								TheApp.formatString(R.string.TuneHdrF1, "2")
						}),
				new Choice(2, TheApp.loadString(R.string.TuneLblQF),
						TheApp.formatString(R.string.TuneTgtQF4, UnitFormatter.formatScientific(q),
								UnitFormatter.formatHertz(f1),
								UnitFormatter.formatScientific(q),
								UnitFormatter.formatHertz(f2)),
						"C2,C3",
						UnitFormatter.formatFarad(c2),
						fu, new String[] {
								"C2,C3",
								TheApp.formatString(R.string.TuneHdrQ1, "1"),
								TheApp.formatString(R.string.TuneHdrF1, "1"),
								TheApp.formatString(R.string.TuneHdrQ1, "2"),
								TheApp.formatString(R.string.TuneHdrF1, "2")
						})
		};
	}

	@Override
	public final void runSweep(final int subClassId, final double typeStart, final double rSeries[], final double cSeries[], final double[] lSeries, final Listener listener) {
		final double w1 = f1 * 6.283185307179586, w2 = f2 * 6.283185307179586;
		final double w1Sq = w1 * w1, w1SqW2 = w1Sq * w2;
		final double E = 1.0 / w1Sq + 1.0 / (w2 * w2) + 1.0 / (w1 * q * w2 * q);
		final double C = 1.0 / (w1 * q) + 1.0 / (w2 * q);
		final double L = stageGain / (w1 * q * w2 * q);
		final double G = 1.0 / (w1 * q * w2 * w2) + 1.0 / (w1SqW2 * q);
		final double I = 1.0 / (w1SqW2 * w2);
		final double t = Math.min(Math.min(Math.min(C, E), G), I) / 1.0e+03;
		final double[] value = this.allValues();
		// Steps C1 = C4 down the series from typeStart, reporting each value that passes
		// scanSolutions' 25% check. The loop stops when the series runs out or the listener stops
		// running.
		if (subClassId == 1) {
			final ESeries.ValueIterator ci = ESeries.floorIterator(typeStart, cSeries);
			do {
				// Slots 7 and 10 are set before the residual function is built, and the array is
				// shared, so the solver sees the new capacitors.
				value[10] = value[7] = ci.current();
				scanSolutions(residualFunction(L, C, E, G, I, value),
						value[7],
						value,
						t,
						rSeries,
						listener);
			} while (ci.hasPrevious() && listener.isRunning());
		} else if (subClassId == 2) {
			final ESeries.ValueIterator ci = ESeries.floorIterator(typeStart, cSeries);
			do {
				// Same sweep for the C2 = C3 pair in slots 8 and 9; C1 and C4 keep their current
				// values.
				value[9] = value[8] = ci.current();
				scanSolutions(residualFunction(L, C, E, G, I, value),
						value[8],
						value,
						t,
						rSeries,
						listener);
			} while (ci.hasPrevious() && listener.isRunning());
		}
	}

	@Override
	public final Complex[] getComplexResponses(final int type, final double[] freq) {
		if (isValid()) {
			// Evaluates k·ω² over the quartic denominator at jω, with the real part 1 - dω² + hω⁴
			// and the imaginary part ω(b - fω²).
			final double k = termK(), b = termB(), d = termD(), f = termF(), h = termH();
			final Complex[] c = new Complex[freq.length];
			for (int i = 0; i < freq.length; i++) {
				final double x = freq[i] * 6.283185307179586, y = x * x;
				final Complex cpx = new Complex(k * y, 0.0);
				c[i] = cpx.divide((h * y - d) * y + 1.0, (b - y * f) * x);
			}
			return c;
		}
		// Without a valid design, a unit response is returned for every frequency instead of
		// values built from unset parts.
		return BandpassMultipleFeedback.unitComplexArray(freq);
	}

	@Override
	public final MutableValue[] getSamples(final int subClassId, final double start, final double stop, final int points) {
		if (isValid()) {
			// The ideal sections come from the targets, not the parts: the s and s² coefficients
			// are 1/(q·w) and 1/w² for each section, and the gain is negated.
			final double a = -gain, b = f1 * 6.283185307179586, d = f2 * 6.283185307179586;
			return BandpassMultipleFeedback.convolvedBandPassPoints(start, stop, points, a, 1.0 / (q * b), 1.0 / (b * b), 1.0 / (q * d), 1.0 / (d * d));
		}
		return BandpassMultipleFeedback.zeroPoints(start, stop, points);
	}

	@Override
	public final double[] getMagnitudes(final int subClassId, final double[] freq) {
		if (isValid()) {
			// The denominator coefficients are passed in descending powers, s^4 first, for a valid
			// design; otherwise a zero vector is returned.
			final double b = termB(), d = termD(), f = termF(), h = termH();
			return BandpassMultipleFeedback.quarticResponse(freq,
					h,
					f,
					d,
					b);
		}
		return BandpassMultipleFeedback.zeroVector(freq);
	}
}
