/*
 * Designs and analyses a fourth-order active filter stage built from one op amp, seven resistors
 * and four capacitors. loadProperties turns the entered gain, frequency, response type and ripple
 * into two target sections (frequency and Q each). computeAll first picks R6 and R7, then R1 and a
 * shared R2=R3=R4 for the gain, and then searches R5 while solving the four capacitors by Newton
 * iteration, so the circuit's denominator coefficients match the product of the two target
 * sections. Every part has a Base value (as computed or entered) and a plain value rounded to the
 * preferred series, and all analysis, listing, netlist and response methods read the plain values.
 * setSweep, simulate and runSweep retune single parts; requestStop ends a running search;
 * loadProperties must run before any design step, since zero target frequencies make the targets
 * infinite.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.VoltageSource;
import app.stamp.Voltmeter;

import math.Complex;
import math.NewtonSolver;
import math.RootFinder;

import model.CalcException;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.CircuitElement;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

//-------------------------------------------------------------------------------------------------

final class Lowpass4PoleMfb extends FilterStage implements Solver, Simulation {

//-------------------------------------------------------------------------------------------------

	private double		cutoffFreq1  = 0.0;
	/**
	 * Design targets written only by loadProperties: cutoffFreq1 with q1 and cutoffFreq2 with q2
	 * describe the two second-order sections whose product the capacitor solver aims for.
	 */
	private double		q1           = 0.0;
	private double		cutoffFreq2  = 0.0;
	private double		q2           = 0.0;
	/**
	 * Linear voltage gain target read from the "Gain" parameter; the gain formulas in computeAll,
	 * setSweep and runSweep divide by it, so it must not be zero.
	 */
	private double		gain         = 0.0;

	/**
	 * Base values as computed by a design step or typed by the user, before rounding to a series;
	 * -1 marks a value not yet computed. sweepAll rebuilds the plain fields from these.
	 */
	private double		r1Base = -1.0, r2Base = -1.0, r3Base = -1.0, r4Base = -1.0, r5Base = -1.0, r6Base = -1.0, r7Base = -1.0,
						c1Base = -1.0, c2Base = -1.0, c3Base = -1.0, c4Base = -1.0;

	/**
	 * Values actually used by solveA to solveD, nominalGain, the netlist and every listing; the
	 * capacitors stay -1 when no solution was found, which hasPositiveComponents detects.
	 */
	private double		r1 = -1.0, r2 = -1.0, r3 = -1.0, r4 = -1.0, r5 = -1.0, r6 = -1.0, r7 = -1.0,
						c1 = -1.0, c2 = -1.0, c3 = -1.0, c4 = -1.0;

	/**
	 * Cancellation flag for the R5 search loop in optimizeComponents; volatile so that a
	 * requestStop call from another thread is seen by the loop, transient so it is not serialised.
	 */
	private transient volatile boolean	stopRequested = false;

//-------------------------------------------------------------------------------------------------

	Lowpass4PoleMfb(int ordinal) {
		// Registers the user inputs with their allowed ranges: gain 1e-3 to 1e3 (or -60 to 60 dB),
		// corner frequency 1 Hz to 1 GHz, the response type and a ripple of 1e-3 to 3 dB.
		super(FilterType2.LowpassFourPoleMultipleFeedback, ordinal);

		final AbstractMap/*<String,Message>*/ params = getPropertySet();

		params.put("Gain",
			new Message(3, R.string.FltInGain, "1", 1.0e-3, 1.0e+3));

		params.put("GainDb",
			new Message(3, R.string.FltInGainDb, "0", -60., 60.));

		params.put("Freq",
			new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1.0e9));

		// The response type defaults to Butterworth and offers every FilterResponse value as a
		// choice.
		params.put("T",
			new Message(5, R.string.ImpMatchInType,
				FilterResponse.Butterworth,
				FilterResponse.values()));

		params.put("RdB",
			new Message(3, R.string.FltInRipple, "1", 1.0e-3, 3.0));
	}

//-------------------------------------------------------------------------------------------------

	private double solveA() {

		final double r1 = this.r1;
		final double r2 = this.r2;
		final double r3 = this.r3;
		final double r4 = this.r4;
		final double r5 = this.r5;
		final double r6 = this.r6;
		final double r7 = this.r7;
		final double c1 = this.c1;
		final double c2 = this.c2;
		final double c3 = this.c3;
		final double c4 = this.c4;

		// Coefficient a of the normalised denominator 1 + a·s + b·s² + c·s³ + d·s⁴, divided by den
		// = (R1+R2+R3)·R7 − R4·R6, the same quantity nominalGain divides by. With all parts equal
		// to 1: den = 2, numerator 13 − 4 = 9, so a = 4.5. A negative den flips the sign of every
		// coefficient, which the a, b, c > 0 tests in the listings reject.
		return (r7 * (
			c1 * r1 * (r2 + r3) +
			c2 * (r1 + r2) * (r3 + r4) +
			c4 * (
				r4 * r5 +
				(r5 + r4) * (
					r1 + r2 + r3))) -
			r4 * r6 * (
				c1 * r1 +
				c3 * (r1 + r2 + r3))
		) / (
			(r1 + r2 + r3) * r7 -
			r4 * r6);
	}

//-------------------------------------------------------------------------------------------------

	private double solveB() {

		final double r1 = this.r1;
		final double r2 = this.r2;
		final double r3 = this.r3;
		final double r4 = this.r4;
		final double r5 = this.r5;
		final double r6 = this.r6;
		final double r7 = this.r7;
		final double c1 = this.c1;
		final double c2 = this.c2;
		final double c3 = this.c3;
		final double c4 = this.c4;

		// Coefficient b of s², same shared divisor as solveA; the R4·R6 term subtracts, so b can
		// turn negative for some part sets.
		return (r7 * (
			r1 * r2 * c1 * c2 * (r3 + r4) +
			c4 * (
				c1 * r1 * (
					r4 * r5 +
					(r2 + r3) * (r4 + r5)) +
				(r1 + r2) * c2 * (
					r4 * r5 +
					(r4 + r5) * r3) +
				r5 * r4 * c3 * (
					r1 + r2 + r3))) -
			c3 * r4 * r6 * (
				c1 * r1 * (r2 + r3) +
				r3 * c2 * (r1 + r2))
		) / (
			(r1 + r2 + r3) * r7 -
			r4 * r6);
	}

//-------------------------------------------------------------------------------------------------

	private double solveC() {

		final double r1 = this.r1;
		final double r2 = this.r2;
		final double r3 = this.r3;
		final double r4 = this.r4;
		final double r5 = this.r5;
		final double r6 = this.r6;
		final double r7 = this.r7;
		final double c1 = this.c1;
		final double c2 = this.c2;
		final double c3 = this.c3;
		final double c4 = this.c4;

		// Coefficient c of s³; the whole R1·R2·R3·R4·R6·C1·C2·C3 product subtracts, so c can also
		// turn negative.
		return (r7 * c4 * (
			r1 * r2 * c1 * c2 * (
				r4 * r5 +
				(r4 + r5) * r3) +
			r5 * r4 * c3 * (
				c1 * r1 * (r2 + r3) +
				r3 * c2 * (r1 + r2))) -
			r1 * r2 * r3 * r4 * r6 * c1 * c2 * c3) / (
			(r1 + r2 + r3) * r7 -
			r4 * r6);
	}

//-------------------------------------------------------------------------------------------------

	private double solveD() {

		final double r1 = this.r1;
		final double r2 = this.r2;
		final double r3 = this.r3;
		final double r4 = this.r4;
		final double r5 = this.r5;
		final double r6 = this.r6;
		final double r7 = this.r7;
		final double c1 = this.c1;
		final double c2 = this.c2;
		final double c3 = this.c3;
		final double c4 = this.c4;

		final double den =
			(r1 + r2 + r3) * r7 -
			r6 * r4;

		// Coefficient d of s⁴, the product of all parts but R6 over den; with every part equal to
		// 1, den = 2 and d = 0.5.
		return
			r1 * r2 * r3 * r4 * r5 * r7 * c1 * c2 * c3 * c4 / den;
	}

//-------------------------------------------------------------------------------------------------

	private boolean hasPositiveComponents() {

		// Only the capacitors are checked, since the design steps leave them at -1 when no
		// capacitor set was found; resistors are not tested here.
		return c1 > 0.0 && c2 > 0.0 && c3 > 0.0 && c4 > 0.0;
	}

//-------------------------------------------------------------------------------------------------

	/** Residuals of the four denominator coefficients for the capacitor values in x, written into y. */
	private static void fillResiduals(final double r7,  final double r1, final double r2, final double r3,  final double r4,  final double r5,  final double r6,  final double den, final double s1, final double s2,  final double s3,  final double s4,
	                                  final double[] x, final double[] y) {

		// x holds the Newton unknowns C1..C4 in that order; the resistors and den stay fixed for
		// one R5 candidate, so each residual is the circuit coefficient minus its target s1..s4.
		final double c1 = x[0];
		final double c2 = x[1];
		final double c3 = x[2];
		final double c4 = x[3];

		final double r1c1        = r1 * c1;
		final double sumR2R3     = r2 + r3;
		final double r1c1SumR2R3 = r1c1 * sumR2R3;
		final double sumR1R2     = r1 + r2;
		final double c2SumR1R2   = c2 * sumR1R2;
		final double sumR3R4     = r3 + r4;
		final double prodR4R5    = r4 * r5;
		final double sumR4R5     = r4 + r5;
		final double sumR1R2R3   = sumR1R2 + r3;

		// Same expression as solveA with the products factored out; a zero y[0] means coefficient
		// a equals s1.
		y[0] = ((r1c1SumR2R3 + c2SumR1R2 * sumR3R4 + (prodR4R5 + sumR4R5 * sumR1R2R3) * c4) * r7
				- r4 * r6 * (r1c1 + c3 * sumR1R2R3)) / den - s1;

		final double r45r3       = prodR4R5 + r3 * sumR4R5;
		final double prodR1R2    = r1 * r2;
		final double r1r2c1c2    = prodR1R2 * c1 * c2;
		final double r4r5c3      = prodR4R5 * c3;
		final double c1c2Term    = r1c1SumR2R3 + c2 * r3 * sumR1R2;

		// Matches solveB against s2; c1c2Term is reused by the s³ residual below.
		y[1] = (r7 * (sumR3R4 * r1r2c1c2 + (r1c1 * (prodR4R5 + sumR2R3 * sumR4R5) + c2SumR1R2 * r45r3 + sumR1R2R3 * r4r5c3) * c4)
				- c3 * r4 * r6 * c1c2Term) / den - s2;

		final double prodR1234   = prodR1R2 * r3 * r4;

		// Matches solveC against s3.
		y[2] = (r7 * c4 * (r1r2c1c2 * r45r3 + r4r5c3 * c1c2Term) - prodR1234 * r6 * c1 * c2 * c3) / den - s3;

		// Matches solveD against s4.
		y[3] = prodR1234 * r5 * r7 * c1 * c2 * c3 * c4 / den - s4;
	}

//-------------------------------------------------------------------------------------------------

	/**
	 * Steps R5 down through the series and keeps the capacitor set whose rounded values
	 * best match the target denominator coefficients.
	 */
	private void optimizeComponents(final double[] rSeries, final double[] cSeries) {

		// Cleared at entry so that a stop requested during an earlier run does not end this one
		// after its first candidate.
		stopRequested = false;

		// Angular frequencies of the two target sections; c01 is the second section's ω,
		// 2π·cutoffFreq2.
		final double w01 = 2.0 * StrictMath.PI * cutoffFreq1;
		final double q01 =      q1           ;
		final double c01 = 2.0 * StrictMath.PI * cutoffFreq2;
		final double q02 =                                       q2;

		// Coefficients of (1 + s/(q1·ω1) + s²/ω1²)·(1 + s/(q2·ω2) + s²/ω2²) expanded in powers of
		// s; these are the values a, b, c and d must reach.
		final double s1 = 1.0 / (q01 * w01) + 1.0 / (q02 * c01);
		final double s2 = 1.0 / (q01 * w01 * q02 * c01) + 1.0 / (c01 * c01) + 1.0 / (w01 * w01);
		final double s3 = 1.0 / (q02 * (w01 * w01) * c01) + 1.0 / (q01 * w01 * c01 * c01);
		final double s4 = 1.0 / (          w01 * w01 * c01 * c01);

		// Newton tolerance set to a thousandth of the smallest target coefficient so that the tiny
		// s⁴ term still controls convergence.
		final double tolerance = Math.min(Math.min(Math.min(s1, s2), s3), s4) / 1000.0;

		final double r1 = this.r1;
		final double r2 = this.r2;
		final double r3 = this.r3;
		final double r4 = this.r4;
		final double r6 = this.r6;
		final double r7 = this.r7;

		final double prodR1R2    = r1 * r2;
		final double sumR1R2     = r1 + r2;
		final double sumR2R3     = r2 + r3;
		final double r1SumR2R3   = r1 * sumR2R3;
		final double prodR3R4    = r3 * r4;
		final double sumR3R4     = r3 + r4;
		final double r3SumR1R2   = r3 * sumR1R2;
		final double sumR1R2R3   = sumR1R2 + r3;
		// Shared divisor of all four coefficients; it depends only on resistors that stay fixed
		// here, so it is computed once for the whole R5 search.
		final double den         = sumR1R2R3 * r7 - r4 * r6;
		final double prodR1234   = prodR1R2 * prodR3R4;
		final double prodR1234R6 = prodR1234 * r6;
		final double prodR1234R7 = prodR1234 * r7;

		// R5 candidates come from previous() on an iterator placed at the R4 value, so the search
		// walks down the resistor series from there.
		final ESeries.ValueIterator it = ESeries.floorIterator(r4, rSeries);

		// The walk stops once a candidate is at or below 5 % of R4, e.g. R4 = 10 kΩ ends at or
		// below 500 Ω.
		final double threshold = 0.05 * r4;

		// Capacitors are reset to -1 so that, if no R5 candidate yields four positive values,
		// hasPositiveComponents reports no solution instead of keeping stale values.
		c1Base = -1.0;
		c2Base = -1.0;
		c3Base = -1.0;
		c4Base = -1.0;

		c1 = -1.0;
		c2 = -1.0;
		c3 = -1.0;
		c4 = -1.0;

		final double[] x = new double[4];

		// Best sum of relative coefficient errors over all R5 candidates, measured with rounded
		// capacitors.
		double bestErr = Double.MAX_VALUE;
		double resistor;

		do {
			resistor = it.previous();

			// Residual function for this candidate R5, with den already evaluated.
			final NewtonSolver.MultiFunction func = makeResidualFunction(s1, s2, s3, s4, r1, r2, r3, r4, resistor, r6, r7);

			double finalError = Double.MAX_VALUE;

			// Multi-start Newton: all four capacitors start equal to resolution, 1e-6 then 1e-7
			// and so on, until it drops to about 1e-11; cc1..cc4 keep the best result and -1 means
			// none converged.
			double resolution = 1.0e-6, cc1 = -1, cc2 = -1, cc3 = -1, cc4 = -1;

			do {
				try {
					x[0] =
					x[1] =
					x[2] =
					x[3] = resolution;

					// Any exception from the solver skips only this start value.
					NewtonSolver.solve(func, x, tolerance, 100);

					// Among converged starts, the one with the smallest max/min capacitor ratio
					// wins, favouring sets whose capacitors are close in size; a set with any
					// non-positive value scores Double.MAX_VALUE.
					final double error = spreadRatio(x);

					if (error < finalError) {
						cc1 = x[0];
						cc2 = x[1];
						cc3 = x[2];
						cc4 = x[3];

						finalError = error;
					}
				} catch (Exception ignored) {
				}

				resolution *= 0.1;

			} while (resolution > 1.0e-11);

			// Only candidates with four positive capacitors are rounded and scored.
			if (cc1 > 0.0  &&  cc2 > 0.0  &&  cc3 > 0.0  &&  cc4 > 0.0) {

				final double cc01 = ESeries.roundToNearest(cc1, cSeries);
				final double cc02 = ESeries.roundToNearest(cc2, cSeries);
				final double cc03 = ESeries.roundToNearest(cc3, cSeries);
				final double cc04 = ESeries.roundToNearest(cc4, cSeries);

				final double c1Term  = cc01 * r1SumR2R3;
				final double c2Term  = cc02 * sumR1R2;
				final double c12Term = c1Term + cc02 * r3SumR1R2;

				// Sum of |coefficient/target − 1| over the four coefficients, computed with the
				// rounded capacitors and the candidate R5, so the choice reflects the parts that
				// will be built; the middle products r4·resistor + r3·(r4 + resistor) are R4·R5 +
				// R3·(R4+R5).
				final double error =
					Math.abs(((c1Term + c2Term * sumR3R4 + (r4 * resistor + (r4 + resistor) * sumR1R2R3) * cc04) * r7
						- r4 * r6 * (cc01 * r1 + cc03 * sumR1R2R3)) / den / s1 - 1.0) +
					Math.abs((r7 * (prodR1R2 * sumR3R4 * cc01 * cc02 + (r1 * cc01 * (r4 * resistor + (r4 + resistor) * sumR2R3)
						+ c2Term * (r4 * resistor + prodR3R4 + r3 * resistor) + r4 * resistor * cc03 * sumR1R2R3) * cc04)
						- cc03 * r4 * r6 * c12Term) / den / s2 - 1.0) +
					Math.abs((r7 * cc04 * (prodR1R2 * cc01 * cc02 * (r4 * resistor + prodR3R4 + r3 * resistor)
						+ r4 * resistor * cc03 * c12Term) - prodR1234R6 * cc01 * cc02 * cc03) / den / s3 - 1.0) +
					Math.abs(prodR1234R7 * resistor * cc01 * cc02 * cc03 * cc04 / den / s4 - 1.0);

				// Strict comparison: on equal error the earlier, larger R5 is kept.
				if (error < bestErr) {

					r5Base = resistor;
					r5 = resistor;

					// The Base capacitors keep the unrounded Newton solution, while the plain ones
					// get the rounded values that were scored.
					c1Base = cc1;
					c2Base = cc2;
					c3Base = cc3;
					c4Base = cc4;

					c1 = cc01;
					c2 = cc02;
					c3 = cc03;
					c4 = cc04;

					bestErr = error;
				}
			}
		} while (resistor > threshold  &&  !isStopRequested());
	}

//-------------------------------------------------------------------------------------------------

	static ArrayList/*<Shape>*/ buildSchematicParts() {

		// Drawing coordinates for the schematic; the labels U1, R1..R7 and C1..C4 and the text
		// labels G, F, Q and F3 use the same keys that findProperty and listProperties return, so
		// they can be paired by key.
		ArrayList L = new ArrayList<>();

		// The last four numbers of each CompositeShape give the offsets for its label and value
		// text.
		L.add(new  CompositeShape(500.0f, 100.0f, Shape.opAmp, "U1", -35.0f, -115.0f, -35.0f, -150.0f));

		L.add(new  CompositeShape(  75.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f,  20.0f ,0.0f, -35.0f ));
		L.add(new  CompositeShape( 175.0f, 150.0f, Shape.resistorHorizontal, "R2", 0.0f,  20.0f, 0.0f, -35.0f ));
		L.add(new  CompositeShape( 275.0f, 150.0f, Shape.resistorHorizontal, "R3", 0.0f,  20.0f ,0.0f, -35.0f ));
		L.add(new  CompositeShape( 375.0f, 150.0f, Shape.resistorHorizontal, "R4", -20.0f,  20.0f ,20.0f, 20.0f ));
		L.add(new  CompositeShape( 375.0f,  75.0f, Shape.resistorHorizontal, "R5", 0.0f,  20.0f ,0.0f, -35.0f ));
		L.add(new  CompositeShape( 375.0f, -25.0f, Shape.resistorHorizontal, "R6", 0.0f,  20.0f ,0.0f, -35.0f));
		L.add(new  CompositeShape( 575.0f, -25.0f, Shape.resistorHorizontal, "R7", 0.0f,  20.0f ,0.0f, -35.0f));

		// C1 and C3 are vertical and tied to the two ground symbols below; C2 and C4 connect back
		// to the output wire.
		L.add(new  CompositeShape( 150.0f,  25.0f, Shape.capacitorVertical, "C1", -60.0f, -10.0f, -50.0f, -40.0f, 2));
		L.add(new  CompositeShape( 325.0f, 200.0f, Shape.capacitorHorizontal, "C2", -25.0f, 10.0f, 30.0f, 10.0f));
		L.add(new  CompositeShape( 350.0f,  25.0f, Shape.capacitorVertical, "C3", -60.0f, -10.0f, -50.0f, -40.0f, 2));
		L.add(new  CompositeShape( 450.0f, 125.0f, Shape.capacitorVertical, "C4", 25.0f, -10.0f, 65.0f, -10.0f));

		L.add(new CompositeShape(150.0f, -25.0f, Shape.ground));
		L.add(new CompositeShape(350.0f, -25.0f, Shape.ground));

		// Wires: input lead, the R1..R4 chain, the output line and the feedback paths from the op
		// amp output.
		L.add(new  Line(new float[] {  0.0f,  50.0f }, new float[] { 150.0f, 150.0f }) );
		L.add(new  Line(new float[] {150.0f, 150.0f }, new float[] {  50.0f, 150.0f }) );

		L.add(new  Line(new float[] {450.0f, 700.0f }, new float[] {150.0f, 150.0f }) );
		L.add(new  Line(new float[] {250.0f, 250.0f, 300.0f}, new float[] {150.0f, 200.0f, 200.0f }) );

		L.add(new  Line(new float[] {350.0f,350.0f}, new float[] {50.0f,150.0f})) ;
		L.add(new  Line(new float[] {450.0f,450.0f,550.0f}, new float[] {25.0f,-25.0f,-25.0f})) ;

		L.add(new  Line(new float[] {375.0f, 650.0f, 650.0f}, new float[] {200.0f, 200.0f, -25.0f}) );

		// Junction dots mark where three or more wires meet.
		L.add(new  Junction(150.0f, 150.0f));
		L.add(new  Junction(250.0f, 150.0f));
		L.add(new  Junction(350.0f, -25.0f));
		L.add(new  Junction(350.0f,  75.0f));
		L.add(new  Junction(350.0f, 150.0f));

		L.add(new  Junction(450.0f, -25.0f));
		L.add(new  Junction(450.0f,  75.0f));
		L.add(new  Junction(450.0f, 150.0f));

		L.add(new  Junction(650.0f, 50.0f));
		L.add(new  Junction(650.0f,150.0f));


		// Text slots filled by the G, F, Q and F3 entries of listProperties.
		L.add(new TextLabel("G",175.0f,-100.0f));
		L.add(new TextLabel("F",175.0f,-125.0f));
		L.add(new TextLabel("Q",175.0f,-150.0f));
		L.add(new TextLabel("F3",175.0f,-175.0f));

		return L;
	}

//-------------------------------------------------------------------------------------------------

	private static double computeFreq3dB(double a, double b, double c, double d) {

		// Finds ω where |D(jω)|² = 2 for D = 1 + a·jω − b·ω² − c·jω³ + d·ω⁴, i.e. where the
		// response is 3 dB below its DC value, and returns it in hertz.
		try {
			final double w3dB =
				RootFinder.newton(new RootFinder.UnivariateFunction() {

					@Override public final double y(final double w) {

						final double ww = w * w; // w^2

						// Imaginary part of D(jω): aω − cω³.
						final double imag = w * (a - c * ww);            //imaginary part of denominator
						// Real part of D(jω): 1 − bω² + dω⁴.
						final double real = ww * (d * ww - b) + 1.0;     //real part of denominator

						// Zero where |D|² = 2.
						return imag * imag + real * real - 2.0;
					}

				}, StrictMath.max(1.0 / StrictMath.sqrt(b), StrictMath.sqrt(b / d)) * 10.0, 1.0e-3, 100);

			// The Newton start is ten times the larger of 1/√b and √(b/d) in rad/s; with b = d = 1
			// it starts at 10 rad/s.
			return w3dB / (2.0 * StrictMath.PI);

		} catch (Exception ignored) {
		}

		// NaN when the root finder throws, which the hertz formatter then receives.
		return Double.NaN;
	}

	private NewtonSolver.MultiFunction makeResidualFunction(double s1, double s2, double s3, double s4, double r1, double r2, double r3, double r4, double r5, double r6, double r7) {
		// den is evaluated once here and captured, so each Newton evaluation only recomputes the
		// capacitor terms.
		final double denom = (r1 + r2 + r3) * r7 - r4 * r6;
		return (x, y) -> fillResiduals(r7, r1, r2, r3, r4, r5, r6, denom, s1, s2, s3, s4, x, y);
	}

	private static double spreadRatio(double[] x) {
		final double c1 = x[0], c2 = x[1], c3 = x[2], c4 = x[3];

		// Ratio of largest to smallest capacitor, e.g. {1 nF, 2 nF, 4 nF, 10 nF} gives 10.
		final double min = Math.min(c1, Math.min(c2, Math.min(c3, c4)));
		final double max = Math.max(c1, Math.max(c2, Math.max(c3, c4)));

		// Any non-positive capacitor yields Double.MAX_VALUE, which callers use as "no usable
		// solution".
		if (min > 0.0 && max > 0.0) {
			return max / min;
		}
		else return Double.MAX_VALUE;
	}

	private double computeGbw() {
		// GBW figure for the op amp from the nominal gain and the second section returned by
		// quarticSections; the simulated OpAmp and the U1 detail both use it.
		FilterStage.PoleSet ps = FilterStage.quarticSections(solveA(), solveB(), solveC(), solveD());
		return FilterStage.percentOf(nominalGain(), ps.frequencies[1], ps.qFactors[1]);
	}

	private double gbwOf(FilterStage.PoleSet ps) {
		// Same as computeGbw for callers that already hold the pole set.
		return FilterStage.percentOf(nominalGain(), ps.frequencies[1], ps.qFactors[1]);
	}

//-------------------------------------------------------------------------------------------------
//Simulation

	@Override public final void simulate(final int id, final String[] labels, final double[] rSeries, final double[] cSeries, final double[] lSeries) throws CalcException {

		// labels carry the first columns of a row that runSweep reported for the same id.
		try {
			// Gain row: labels[0] is R1 and labels[1] the common R2=R3=R4 value; both base and
			// rounded fields take the parsed values before the capacitor search reruns.
			if (id == R.string.TuneLblGain) {
				r1 = r1Base = UnitFormatter.parseValue(labels[0]);
				final double value = UnitFormatter.parseValue(labels[1]);
				r2Base = value;
				r3Base = value;
				r4Base = value;
				r2 = value;
				r3 = value;
				r4 = value;

				optimizeComponents(rSeries, cSeries);

			} else if (id == R.string.TuneLblQF) {
				// Q/frequency row: labels[0] is the chosen R5, handled like an R5 sweep.
				final double r5 = UnitFormatter.parseValue(labels[0]);

				setSweep("R5", r5, rSeries, cSeries, lSeries);
			}

		} catch (NumberFormatException e) {
			// A parse failure becomes a CalcException carrying the parser's message.
			throw new CalcException(e.getMessage());
		}
	}

//-------------------------------------------------------------------------------------------------

	public final boolean isStopRequested() {
		// Polled after each R5 candidate of optimizeComponents.
		return stopRequested;
	}

//-------------------------------------------------------------------------------------------------

	@Override public final Simulation.Sweep getCircuit() {

		// No netlist is built while any capacitor is non-positive; an empty sweep is returned
		// instead.
		if ( hasPositiveComponents() ) {

			final ArrayList/*<Element>*/ el = new ArrayList<>();

			// Node 1 is ground (see below); the sweep source drives node 2, the R1 input.
			el.add((new app.stamp.Sweep()).
				setNode(0, 1).
				setNode(1, 2)
			);

			// R1–R2–R3 form a chain through nodes 2, 3, 4 and 5; R4 runs from node 5 to node 8,
			// where the voltmeter reads the output.
			el.add(Resistor2.create(r1).
				setNode(0, 2).
				setNode(1, 3));

			el.add(Resistor2.create(r2).
				setNode(0, 3).
				setNode(1, 4));

			el.add(Resistor2.create(r3).
				setNode(0, 4).
				setNode(1, 5));

			el.add(Resistor2.create(r4).
				setNode(0, 5).
				setNode(1, 8));

			el.add(Resistor2.create(r5).
				setNode(0, 5).
				setNode(1, 6));

			// R6 (ground to node 7) and R7 (node 7 to node 8) form the divider fed to the op amp
			// at node 7.
			el.add(Resistor2.create(r6).
				setNode(0, 1).
				setNode(1, 7));

			el.add(Resistor2.create(r7).
				setNode(0, 7).
				setNode(1, 8));

			// C1 and C3 go from nodes 3 and 5 to ground; C2 and C4 go from nodes 4 and 6 to the
			// output node 8.
			el.add(Capacitor.create(c1).
				setNode(0, 1).
				setNode(1, 3));

			el.add(Capacitor.create(c2).
				setNode(0, 4).
				setNode(1, 8));

			el.add(Capacitor.create(c3).
				setNode(0, 1).
				setNode(1, 5));

			el.add(Capacitor.create(c4).
				setNode(0, 6).
				setNode(1, 8));

			// Op amp with terminal 2 on node 8, terminal 1 on node 7 and terminal 0 on node 6, its
			// GBW taken from computeGbw.
			el.add(new OpAmp(computeGbw()).
				setNode(2, 8).
				setNode(1, 7).
				setNode(0, 6));

			// Ties node 1 to ground, the reference for the source and the voltmeter.
			el.add((new Ground()).
				setNode(0, 1)
			);

			el.add((new Voltmeter()).
				setNode(0, 1).
				setNode(1, 8)
			);

			return Simulation.Sweep.createGainSweep(el, getNominalValue());

		} else {
			return Simulation.Sweep.createEmpty();
		}
	}

//-------------------------------------------------------------------------------------------------

	@Override public final double[] getPhases(final double[] frequencies) {

		// r1 is read from the field directly; the other parts are copied into locals.
		final double r2 = this.r2;
		final double r3 = this.r3;
		final double r4 = this.r4;
		final double r5 = this.r5;
		final double r6 = this.r6;
		final double r7 = this.r7;
		final double c1 = this.c1;
		final double c2 = this.c2;
		final double c3 = this.c3;
		final double c4 = this.c4;

		// Same divisor as solveA to solveD; multiplying the coefficients by it gives back the
		// unnormalised polynomial whose constant term is den.
		final double den = (r1 + r2 + r3) * r7 - r4 * r6;

		final double a = solveA() * den;
		final double b = solveB() * den;
		final double c = solveC() * den;
		final double d = solveD() * den;

		// g, h, m and p are the unnormalised coefficients differentiated with respect to R1, since
		// each is linear in R1: den differentiates to r7, and p is the d·den product without R1.
		final double g = ((r2 + r3) * c1 + (r3 + r4) * c2 + (r4 + r5) * c4) * r7 - r4 * r6 * (c1 + c3);
		final double h = (r2 * c1 * c2 * (r3 + r4)
			+ (((r2 + r3 + r4) * r5 + (r2 + r3) * r4) * c1 + r4 * r5 * (c2 + c3) + r3 * c2 * (r4 + r5)) * c4) * r7
			- r4 * r6 * c3 * ((r2 + r3) * c1 + c2 * r3);
		final double m = r7 * c4 * (r2 * c1 * c2 * (r4 * r5 + (r4 + r5) * r3) + r4 * r5 * c3 * ((r2 + r3) * c1 + c2 * r3))
			- r2 * r3 * r4 * r6 * c1 * c2 * c3;
		final double p = r2 * r3 * r4 * r5 * r7 * c1 * c2 * c3 * c4;

		final int length = frequencies.length;
		final double[] phases = new double[length];

		for (int i = 0; i < length; ++i) {
			final double w = 2.0 * StrictMath.PI * frequencies[i];
			final double ww = w * w;

			// For each frequency, evaluates the unnormalised denominator at jω, divides it by the
			// R1-derivative polynomial also at jω, and stores the modulus of the quotient.
			phases[i] =
			(new Complex(
				den + (d * ww - b) * ww,
				(a - c * ww) * w)
			)
			.divide(
				r7 + (p * ww - h) * ww,
				(g - ww * m) * w
			)
			.abs();
		}

		return phases;
	}

//-------------------------------------------------------------------------------------------------

	public final void requestStop() {
		stopRequested = true;
	}

//-------------------------------------------------------------------------------------------------

	@Override public final Component findProperty(final String key, @SuppressWarnings("unused") boolean includingCalculated) {

		// Type 4 marks capacitors and 1 resistors; each entry carries the base and the rounded
		// value.
		switch (key) {
			case "C1": return new Component(this, key, 4, c1Base, c1);
			case "C2": return new Component(this, key, 4, c2Base, c2);
			case "C3": return new Component(this, key, 4, c3Base, c3);
			case "C4": return new Component(this, key, 4, c4Base, c4);

			case "R1": return new Component(this, key, 1, r1Base, r1);
			case "R2": return new Component(this, key, 1, r2Base, r2);
			case "R3": return new Component(this, key, 1, r3Base, r3);
			case "R4": return new Component(this, key, 1, r4Base, r4);
			case "R5": return new Component(this, key, 1, r5Base, r5);
			case "R6": return new Component(this, key, 1, r6Base, r6);
			case "R7": return new Component(this, key, 1, r7Base, r7);

			// The op amp entry is built fresh and includes the GBW detail from computeGbw.
			case "U1":
				return
				(new Component(this, key, 47, TheApp.loadString(R.string.LblOA)))
					.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw())) ;

			// Unknown keys return null.
			default:
				return null;
		}
	}

	@Override public final ArrayList/*<Component>*/ listProperties(@SuppressWarnings("unused") boolean calculatedAlso) {

		// Part entries always come first, in the order C1..C4 then R1..R7, whether or not a
		// solution exists.
		ArrayList/*<Component>*/ L = new ArrayList<>();

		L.add( new Component(this, "C1", 4, c1Base, c1) );
		L.add( new Component(this, "C2", 4, c2Base, c2) );
		L.add( new Component(this, "C3", 4, c3Base, c3) );
		L.add( new Component(this, "C4", 4, c4Base, c4) );
		L.add( new Component(this, "R1", 1, r1Base, r1) );
		L.add( new Component(this, "R2", 1, r2Base, r2) );
		L.add( new Component(this, "R3", 1, r3Base, r3) );
		L.add( new Component(this, "R4", 1, r4Base, r4) );
		L.add( new Component(this, "R5", 1, r5Base, r5) );
		L.add( new Component(this, "R6", 1, r6Base, r6) );
		L.add( new Component(this, "R7", 1, r7Base, r7) );

		// The gain label uses the rounded resistors, so it shows the gain the series values
		// actually give.
		final double gain = nominalGain();

		L.add( new Component(this, "G", -49, gainLabel(gain)) );

		// Three outcomes follow: full data, "unstable" when a, b and c are positive but
		// quarticSections yields a non-positive frequency or Q, and "no solution" otherwise.
		if ( hasPositiveComponents() ) {

			final double a = solveA();
			final double b = solveB();
			final double c = solveC();
			final double d = solveD();

			// d is not tested; with positive capacitors its sign follows den.
			if (a > 0.0  &&  b > 0.0  &&  c > 0.0) {

				FilterStage.PoleSet ps = FilterStage.quarticSections(a, b, c, d);

				// Both sections valid: the op amp gets its GBW detail, and F, Q and F3 show both
				// section frequencies, both Q values and the 3 dB frequency.
				if (ps.allPositive()) {

					L.add(
						(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)))
						.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(FilterStage.percentOf(gain, ps.frequencies[1], ps.qFactors[1]))) );

					L.add( new Component(this, "F", -49, TheApp.formatString(R.string.FltSchCutoffFreq2,
						UnitFormatter.formatHertz(ps.frequencies[0]),
						UnitFormatter.formatHertz(ps.frequencies[1])   )) );

					L.add( new Component(this, "Q", -49, TheApp.formatString(R.string.FltSchQ2,
						UnitFormatter.formatScientific(ps.qFactors[0]),
						UnitFormatter.formatScientific(ps.qFactors[1])) ));

					L.add(new Component(this, "F3", -49, TheApp.formatString(R.string.FltSchFreq3dB1,
									UnitFormatter.formatHertz(computeFreq3dB(a, b, c, d))) ));

					return L;
				}

				// Pole set not all positive: U1 appears without a GBW detail and F, Q and F3 show
				// the unstable text.
				L.add( new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)) );

				final String v = TheApp.loadString(R.string.SchUnstable);

				L.add(new Component(this, "F", -49, v));
				L.add(new Component(this, "Q", -49, v));
				L.add(new Component(this, "F3", -49, v));

				return L;
			}
		}

		// Reached when a capacitor is non-positive or any of a, b, c is not positive.
		L.add( new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)) );

		{
			final String v = TheApp.loadString(R.string.SchNoSolution);

			L.add( new Component(this, "F", -49, v) );
			L.add( new Component(this, "Q", -49, v) );
			L.add( new Component(this, "F3", -49, v) );
		}

		return L;
	}

//-------------------------------------------------------------------------------------------------

	@Override public final float[][] getPoints() {

		return new float[][] {
			new float[] { 1.0f, 1.0f },
			new float[] { 1.0f },
			new float[] { 1.0f },
			new float[] { 1.0f }
		};
	}

//-------------------------------------------------------------------------------------------------

	@Override public final ArrayList/*<StringPair>*/ listElements(@SuppressWarnings("unused") boolean calculatedAlso) {

		// Summary rows: gain in linear and dB form, then each section's frequency and Q, the 3 dB
		// frequency and the op amp GBW.
		final ArrayList/*<StringPair>*/ L = new ArrayList<>();

		if ( hasPositiveComponents() ) {

			final double G = nominalGain();

			L.add( new StringPair(TheApp.loadString(R.string.SchGain),
				TheApp.formatString(R.string.SchGain2,
					UnitFormatter.formatScientific(G),
					UnitFormatter.formatDb(UnitFormatter.voltageToDb(G)))) );

			final double a = solveA();
			final double b = solveB();
			final double c = solveC();
			final double d = solveD();

			// When a, b and c are positive but the pole set is not, only the gain row is returned.
			if (a > 0.0  &&  b > 0.0  &&  c > 0.0) {

				FilterStage.PoleSet ps = FilterStage.quarticSections(a, b, c, d);

				if (ps.allPositive()) {
					L.add( new StringPair(TheApp.formatString(R.string.FltCutF1, "1"),
						UnitFormatter.formatHertz(ps.frequencies[0])) );

					L.add( new StringPair(TheApp.loadString(R.string.FltQ),
						UnitFormatter.formatScientific(ps.qFactors[0])) );

					L.add( new StringPair(TheApp.formatString(R.string.FltCutF1, "2"),
						UnitFormatter.formatHertz(ps.frequencies[1])) );

					L.add( new StringPair(TheApp.loadString(R.string.FltQ),
						UnitFormatter.formatScientific(ps.qFactors[1])) );

					L.add( new StringPair(TheApp.loadString(R.string.FltFreq3dB),
						UnitFormatter.formatHertz(computeFreq3dB(a, b, c, d)) ));

					L.add( new StringPair(TheApp.loadString(R.string.FltGBW),
							UnitFormatter.formatHertz(gbwOf(ps))) );
				}

				return L;
			}
		}

		// Reached when a capacitor is non-positive or a, b or c is not positive; this row is added
		// after any gain row already in the list.
		L.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.loadString(R.string.SchUnstable)));
		return L;
	}

//-------------------------------------------------------------------------------------------------

	@Override final double nominalGain() {
		final double r4 = this.r4;
		final double r6 = this.r6;
		final double r7 = this.r7;
		// DC gain magnitude of the stage from the rounded resistors. With R1 = 3 kΩ, R2 = R3 = R4
		// = 1 kΩ, R6 = 1 kΩ and R7 = 500 Ω: 1500·1000 / (5000·500 − 1000·1000) = 1. A zero divisor
		// gives an infinite value.
		return (r6 + r7) * r4 / ((r1 + r2 + r3) * r7 - r4 * r6);
	}

//-------------------------------------------------------------------------------------------------

	@Override public final ArrayList/*<Shape>*/ listChildren(@SuppressWarnings("unused") boolean calculatedAlso) {
		// The schematic does not depend on part values, so a fresh shape list is built each call.
		return buildSchematicParts();
	}

//-------------------------------------------------------------------------------------------------

	@Override public final void computeAll(final double[] rSeries, final double[] cSeries, final double[] lSeries) {

		// With both series the design is searched over series values; otherwise a fixed-value
		// construction below is used.
		if (rSeries != null  &&  cSeries != null) {

			// R7 close to half of R6, both taken from the series
			final Quad match = (Quad) CircuitElement.closestRatios(0.5, 1000.0, rSeries).get(0);

			// The first entry of closestRatios supplies R6 and the R7 pair; R7's base and rounded
			// values come from separate fields of that entry.
			r6 = r6Base = match.yMin;
			r7Base = match.xMin;
			r7 = match.xMax;

			final double[] nearest = new double[2];

			// R1 candidates come from an iterator placed at 1000 Ω in the resistor series.
			final ESeries.ValueIterator it = ESeries.ceilingIterator(1000.0, rSeries);

			double bestErr = Double.MAX_VALUE, bestR1 = 0.0, bestR2Base = 0.0, bestR2 = 0.0;

			do {
				final double resistor1 = it.current();

				final double r7 = this.r7;
				final double r6 = this.r6;

				// Solves nominalGain = gain for R2 = R3 = R4 = R: R = R1·R7·G / (R7 + R6 − (2·R7 −
				// R6)·G). With R7 exactly half of R6 the G term in the divisor vanishes, so R =
				// R1·G/3; e.g. G = 1 and R1 = 3 kΩ gives 1 kΩ.
				final double idealR2 = resistor1 * r7 * gain / (r7 + r6 - (r7 + r7 - r6) * gain);

				// Fills nearest with the series values around the ideal R and returns how many it
				// wrote.
				int n = ESeries.roundToNearestPair(idealR2, rSeries, nearest);

				// Tries the series neighbours of the ideal value, as filled by roundToNearestPair. With
				// "<=", a later candidate with an equal error replaces the earlier one.
				do {
					final double r = nearest[--n];

					// Relative gain error of this R1/R pair, the nominalGain formula with R2 = R3
					// = R4 = r, divided by the target gain.
					final double error = Math.abs((r6 + r7) * r / (((resistor1 + r + r) * r7 - r6 * r) * gain) - 1.0);

					// R2Base, R3Base and R4Base keep the ideal value, while the plain fields get
					// the chosen series value.
					if (error <= bestErr) {
						bestR2 = r;
						bestErr = error;
						bestR1 = resistor1;
						bestR2Base = idealR2;
					}
				} while (n > 0);

			} while (it.hasNext());

			r1Base = bestR1;
			r1 = bestR1;
			r2Base = bestR2Base;
			r3Base = bestR2Base;
			r4Base = bestR2Base;
			r2 = bestR2;
			r3 = bestR2;
			r4 = bestR2;

			// With the resistors fixed, the R5 and capacitor search sets the remaining parts.
			optimizeComponents(rSeries, cSeries);
			return;
		}

		// Fallback construction: R6 = 1 kΩ and R7 = 500 Ω as bases, then rounded with the given
		// series.
		r6Base = 1000.0;
		r7Base = 500.0;

		r6 = ESeries.roundToNearest(1000.0, rSeries);
		r7 = ESeries.roundToNearest(r7Base, rSeries);

		// Same target coefficients and tolerance as in optimizeComponents.
		final double w01 = 2.0 * StrictMath.PI * cutoffFreq1;
		final double q01 =      q1           ;
		final double c01 = 2.0 * StrictMath.PI * cutoffFreq2;
		final double q02 =                                       q2;

		final double s1 = 1.0 / (q01 * w01) + 1.0 / (q02 * c01);
		final double s2 = 1.0 / (q01 * w01 * q02 * c01) + 1.0 / (c01 * c01) + 1.0 / (w01 * w01);
		final double s3 = 1.0 / (q02 * (w01 * w01) * c01) + 1.0 / (q01 * w01 * c01 * c01);
		final double s4 = 1.0 / (          w01 * w01 * c01 * c01);

		final double tolerance = StrictMath.min(StrictMath.min(StrictMath.min(s1, s2), s3), s4) / 1000.0;

		// R2 = R3 = R4 = 1 kΩ, unrounded.
		r2Base = 1000.0;
		r3Base = 1000.0;
		r4Base = 1000.0;
		r2 = 1000.0;
		r3 = 1000.0;
		r4 = 1000.0;

		// R1 from the inverse of the gain formula, left unrounded; with R6 = 1000, R7 = 500 and
		// gain 2: 1500·1000/(500·2) = 1500 Ω, and nominalGain then returns 2.
		r1 = r1Base = (r7 + r6 - (r7 + r7 - r6) * gain) * 1000.0 / (r7 * gain);

		double[] x = new double[4];

		// Doubled before first use, so R5 candidates are 100, 200, 400, 800, 1600 and at most 3200
		// Ω.
		double resistor = 50.0;

		do {
			resistor += resistor;

			final NewtonSolver.MultiFunction func = makeResidualFunction(s1, s2, s3, s4, r1, r2, r3, r4, resistor, r6, r7);

			double resolution = 1.0e-6;

			do {
				try {
					x[0] =
					x[1] =
					x[2] =
					x[3] = resolution;

					NewtonSolver.solve(func, x, tolerance, 100);

					// Any start giving four positive capacitors is stored, a later success
					// overwriting an earlier one rather than comparing spreads.
					if (spreadRatio(x) < Double.MAX_VALUE) {
						c1Base = x[0];
						c2Base = x[1];
						c3Base = x[2];
						c4Base = x[3];
					}
				} catch (Exception ignored) {
				}

				resolution *= 0.1;

			} while (resolution > 1.0e-11);

		} while ((c1Base <= 0.0 || c2Base <= 0.0 || c3Base <= 0.0 || c4Base <= 0.0)  &&  resistor < 2000.0);

		// The last R5 tried is kept, whether or not it produced four positive capacitors.
		r5Base = resistor;

		// Rounds all bases into the plain fields.
		sweepAll(rSeries, cSeries, lSeries);
	}

//-------------------------------------------------------------------------------------------------

	@SuppressWarnings("SpellCheckingInspection")
	@Override public final void setValue(final String key, final double value) throws CalcException {

		// Zero and negative values are refused before any field changes.
		if (value <= 0.0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
		}

		// Base and plain values are set alike, so the entered part is used unrounded; nothing else
		// is recomputed.
		switch (key) {
			case "C1": c1 = c1Base = value; break;
			case "C2": c2 = c2Base = value; break;
			case "C3": c3 = c3Base = value; break;
			case "C4": c4 = c4Base = value; break;
			case "R1": r1 = r1Base = value; break;
			case "R2": r2 = r2Base = value; break;
			case "R3": r3 = r3Base = value; break;
			case "R4": r4 = r4Base = value; break;
			case "R5": r5 = r5Base = value; break;
			case "R6": r6 = r6Base = value; break;
			case "R7": r7 = r7Base = value; break;
			// Unknown keys are ignored.
			default: break;
		}
	}

//-------------------------------------------------------------------------------------------------

	@Override final double computePeakQ() {
		// Returns the second section's frequency from quarticSections of the current coefficients.
		FilterStage.PoleSet ps = FilterStage.quarticSections(solveA(), solveB(), solveC(), solveD());
		return ps.frequencies[1];
	}

//-------------------------------------------------------------------------------------------------

	@Override public final void setSweep(final String key, final double sweepValue, final double[] rSeries, final double[] cSeries, @SuppressWarnings("unused") double[] lSeries) throws CalcException {

		// Zero and negative values are refused before any field changes.
		if (sweepValue <= 0.0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
		}

		switch (key) {
			// Capacitors are outputs of the solver and cannot be swept.
			case "C1":
			case "C2":
			case "C3":
			case "C4":
				throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));

			// New R1: R2 = R3 = R4 follow from the gain formula, as in computeAll, then R5 and the
			// capacitors are searched again.
			case "R1": {
				r1Base = sweepValue;
				r1 = sweepValue;

				final double r7 = this.r7;
				final double r6 = this.r6;

				final double base = sweepValue * r7 * gain / (r7 + r6 - (r7 + r7 - r6) * gain);

				r2Base = base;
				r3Base = base;
				r4Base = base;

				// The ideal R stays in the bases and its series value goes into the plain fields.
				final double rounded = ESeries.roundToNearest(base, rSeries);

				r2 = rounded;
				r3 = rounded;
				r4 = rounded;

				optimizeComponents(rSeries, cSeries);

				break;
			}

			// Any of R2, R3 or R4 sets all three, since the gain formula assumes them equal; R1 is
			// then solved from the gain.
			case "R2":
			case "R3":
			case "R4": {
				r2Base = sweepValue;
				r3Base = sweepValue;
				r4Base = sweepValue;
				r2 = sweepValue;
				r3 = sweepValue;
				r4 = sweepValue;

				final double r7 = this.r7;
				final double r6 = this.r6;

				// R1 = (R7 + R6 − (2·R7 − R6)·G)·R / (R7·G); with R6 = 1000, R7 = 500, G = 1 and R
				// = 1 kΩ this gives 3 kΩ.
				r1Base = (r7 + r6 - (r7 + r7 - r6) * gain) * sweepValue / (r7 * gain);

				r1 = ESeries.roundToNearest(r1Base, rSeries);

				optimizeComponents(rSeries, cSeries);

				break;
			}

			// Fixed R5: the capacitors are solved once for this value instead of running the R5
			// search.
			case "R5": {
				final double w01 = 2.0 * StrictMath.PI * cutoffFreq1;
				final double q01 =      q1           ;
				final double c01 = 2.0 * StrictMath.PI * cutoffFreq2;
				final double q02 =                                       q2;

				final double s1 = 1.0 / (q01 * w01) + 1.0 / (q02 * c01);
				final double s2 = 1.0 / (q01 * w01 * q02 * c01) + 1.0 / (c01 * c01) + 1.0 / (w01 * w01);
				final double s3 = 1.0 / (q02 * (w01 * w01) * c01) + 1.0 / (q01 * w01 * c01 * c01);
				final double s4 = 1.0 / (          w01 * w01 * c01 * c01);

				final double tolerance = StrictMath.min(StrictMath.min(StrictMath.min(s1, s2), s3), s4) / 1000.0;

				final NewtonSolver.MultiFunction func = makeResidualFunction(s1, s2, s3, s4, r1, r2, r3, r4, sweepValue, r6, r7);

				double resolution = 1.0e-6;

				double[] x = new double[4];

				// Smallest capacitor spread found; Double.MAX_VALUE means no start gave four
				// positive values.
				double smallestError = Double.MAX_VALUE;
				do {
					try {
						x[0] =
						x[1] =
						x[2] =
						x[3] = resolution;

						NewtonSolver.solve(func, x, tolerance, 100);

						final double error = spreadRatio(x);

						if (error < smallestError) {
							c1Base = x[0];
							c2Base = x[1];
							c3Base = x[2];
							c4Base = x[3];

							smallestError = error;
						}
					} catch (Exception ignored) {
					}

					resolution *= 0.1;

				} while (resolution > 1.0e-11);

				// No valid set: the exception leaves R5 and the plain capacitors unchanged.
				if (smallestError >= Double.MAX_VALUE) {
					throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
				}

				r5Base = sweepValue;
				r5 = sweepValue;

				// The plain capacitors are the series-rounded solution; their bases keep the exact
				// values.
				c1 = ESeries.roundToNearest(c1Base, cSeries);
				c2 = ESeries.roundToNearest(c2Base, cSeries);
				c3 = ESeries.roundToNearest(c3Base, cSeries);
				c4 = ESeries.roundToNearest(c4Base, cSeries);

				break;
			}

			// New R6: R7 becomes half of it, keeping the gain formula's G term zero, e.g. R6 = 10
			// kΩ gives an R7 base of 5 kΩ before rounding.
			case "R6":
				r6 = r6Base = sweepValue;
				r7Base = r6 / 2.0;

				r7 = ESeries.roundToNearest(r7Base, rSeries);

				optimizeComponents(rSeries, cSeries);

				break;


			// New R7: R6 is set to twice it, the same ratio as above.
			case "R7":
				r7 = r7Base = sweepValue;

				r6Base = sweepValue + sweepValue;

				r6 = ESeries.roundToNearest(r6Base, rSeries);

				optimizeComponents(rSeries, cSeries);
				break;

			default:
				break;
		}
	}

//-------------------------------------------------------------------------------------------------

	@Override public final void sweepAll(final double[] rSeries, final double[] cSeries, @SuppressWarnings("unused") double[] lSeries) {

		// Re-derives every plain value from its base for the given series, discarding any earlier
		// rounding.
		c1 = ESeries.roundToNearest(c1Base, cSeries);
		c2 = ESeries.roundToNearest(c2Base, cSeries);
		c3 = ESeries.roundToNearest(c3Base, cSeries);
		c4 = ESeries.roundToNearest(c4Base, cSeries);

		r1 = ESeries.roundToNearest(r1Base, rSeries);
		r2 = ESeries.roundToNearest(r2Base, rSeries);
		r3 = ESeries.roundToNearest(r3Base, rSeries);
		r4 = ESeries.roundToNearest(r4Base, rSeries);
		r5 = ESeries.roundToNearest(r5Base, rSeries);
		r6 = ESeries.roundToNearest(r6Base, rSeries);
		r7 = ESeries.roundToNearest(r7Base, rSeries);
	}

//-------------------------------------------------------------------------------------------------

	@Override public final void loadProperties(final ParamMap paramMap) throws CalcException {

		// The linear "Gain" entry is read; "GainDb" is not used here.
		gain = paramMap.getDouble("Gain");

		final double frequency = paramMap.getDouble("Freq");

		final double ripple = paramMap.getDouble("RdB");

		final FilterResponse type = (FilterResponse) paramMap.getRaw("T");

		// Section 1 of a fourth-order response of the chosen type and ripple; its magnitude scales
		// the entered frequency into cutoffFreq1.
		final EllipticCoefficients yc1 = EllipticCoefficients.pole(type, 4, 1, ripple);

		cutoffFreq1 = yc1.magnitude() * frequency;

		q1 = yc1.qFactor();


		// Section 2 of the same response gives q2 and cutoffFreq2.
		final EllipticCoefficients yc2 = EllipticCoefficients.pole(type, 4, 2, ripple);

		q2 = yc2.qFactor();

		cutoffFreq2 = paramMap.getDouble("Freq") * yc2.magnitude();


		// Read-only entries (-1) that show the derived section targets to the user.
		paramMap.put("F1", new Message(-1,
			TheApp.formatString(R.string.FltInCutF1, "1"), UnitFormatter.formatHertz(cutoffFreq1)));

		paramMap.put("Q1", new Message(-1,
			R.string.FltInQ, UnitFormatter.formatScientific(q1)));


		paramMap.put("F2", new Message(-1,
				TheApp.formatString(R.string.FltInCutF1, "2"), UnitFormatter.formatHertz(cutoffFreq2)));

		paramMap.put("Q2", new Message(-1,
			R.string.FltInQ, UnitFormatter.formatScientific(q2)));


		// Expected ripple peak in dB for the fourth-order response at this gain and ripple.
		paramMap.put("Att", new Message(-1,
			R.string.FltInAtt, UnitFormatter.formatDb(ripplePeakDb(4, gain, type, ripple))));
	}

//-------------------------------------------------------------------------------------------------

	@Override public final Choice[] getOutputs() {

		// Two tuning choices whose ids select the matching branches of runSweep and simulate.
		final OhmUnit[] ohm = OhmUnit.values();

		// Gain tuning varies R1 and lists R1, the shared R2/R3/R4 and the gain deviation.
		return new Choice[] {
			new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
				TheApp.formatString(R.string.TuneTgtGain2,
					UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
				"R1", UnitFormatter.formatResistance(r1), ohm, new String[] { "R1", "R2,R3,R4", TheApp.loadString(R.string.TuneHdrDev)}),

			new Choice(R.string.TuneLblQF, TheApp.loadString(R.string.TuneLblQF),
				TheApp.formatString(R.string.TuneTgtQF4,
					UnitFormatter.formatScientific(q1), UnitFormatter.formatHertz(cutoffFreq1),
					UnitFormatter.formatScientific(q2), UnitFormatter.formatHertz(cutoffFreq2)),
				"R5", UnitFormatter.formatResistance(r5), ohm,
				new String[] { "R5",
					TheApp.formatString(R.string.TuneHdrQ1, "1"),
					TheApp.formatString(R.string.TuneHdrF1, "1"),
					TheApp.formatString(R.string.TuneHdrQ1, "2"),
					TheApp.formatString(R.string.TuneHdrF1, "2")})
		};
	}

//-------------------------------------------------------------------------------------------------

	@Override public final void runSweep(final int id, final double nominalValue, final double[] rSeries, final double[] cSeries, @SuppressWarnings("unused") double[] lSeries, Solver.Listener listener) {

		if (id == R.string.TuneLblGain) {
			final double[] values = new double[2];

			// R1 candidates reach up to ten times the starting value, e.g. 1 kΩ → 10 kΩ.
			final double maxValue = 10.0 * nominalValue;

			final ESeries.ValueIterator it = ESeries.floorIterator(nominalValue, rSeries);

			while (true) {
				final double r1 = it.next();

				// Stops when R1 exceeds the limit (or is NaN) or the listener has stopped.
				if (!(r1 <= maxValue) || !listener.isRunning()) return;

				final double r7 = this.r7;
				// Ideal shared R2 = R3 = R4 for this R1, from the same gain formula as computeAll.
				final double radicand = r1 * r7 * gain / (r7 + r6 - (r7 + r7 - r6) * gain);

				// Each series neighbour of the ideal value becomes one reported row.
				int n = ESeries.roundToNearestPair(radicand, rSeries, values);

				do {
					final double r = values[--n];

					// Signed relative gain error, positive when the achieved gain exceeds the
					// target; R1 = 3 kΩ, R = 1 kΩ, R6 = 1 kΩ, R7 = 500 Ω and gain 1 give 0.
					final double error = (r6 + r7) * r / (((r1 + r + r) * r7 - r6 * r) * gain) - 1.0;

					// Columns follow the gain choice's headers; simulate later parses the first
					// two back.
					listener.onMessage(new String[] {
						UnitFormatter.formatResistance(r1),
						UnitFormatter.formatResistance(r),
						UnitFormatter.formatPercentPlain(error * 100.0)
					});

				} while (n > 0);
			}
		}

		else if (id == R.string.TuneLblQF) {
			// Target coefficients, tolerance and resistor products match those of
			// optimizeComponents, evaluated once for the whole sweep.
			final double w01 = 2.0 * StrictMath.PI * cutoffFreq1;
			final double q01 =      q1           ;
			final double c01 = 2.0 * StrictMath.PI * cutoffFreq2;
			final double q02 =                                       q2;

			final double s1 = 1.0 / (q01 * w01) + 1.0 / (q02 * c01);
			final double s2 = 1.0 / (q01 * w01 * q02 * c01) + 1.0 / (c01 * c01) + 1.0 / (w01 * w01);
			final double s3 = 1.0 / (q02 * (w01 * w01) * c01) + 1.0 / (q01 * w01 * c01 * c01);
			final double s4 = 1.0 / (          w01 * w01 * c01 * c01);

			final double tolerance = StrictMath.min(StrictMath.min(StrictMath.min(s1, s2), s3), s4) / 1000.0;

			final double r1 = this.r1;
			final double r2 = this.r2;
			final double r3 = this.r3;
			final double r4 = this.r4;
			final double r6 = this.r6;
			final double r7 = this.r7;

			final double prodR1R2    = r1 * r2;
			final double sumR1R2     = r1 + r2;
			final double sumR2R3     = r2 + r3;
			final double r1SumR2R3   = r1 * sumR2R3;
			final double prodR3R4    = r3 * r4;
			final double sumR3R4     = r3 + r4;
			final double r3SumR1R2   = r3 * sumR1R2;
			final double sumR1R2R3   = sumR1R2 + r3;
			final double den         = sumR1R2R3 * r7 - r4 * r6;
			final double prodR1234   = prodR1R2 * prodR3R4;
			final double prodR1234R6 = prodR1234 * r6;
			final double prodR1234R7 = prodR1234 * r7;

			final double[] x = new double[4];

			// R5 candidates start from an iterator placed at the nominal value; unlike the gain
			// branch there is no upper limit besides the end of the series or a listener stop.
			final ESeries.ValueIterator it = ESeries.floorIterator(nominalValue, rSeries);

			while (true) {
				final double resistor = it.current();

				final NewtonSolver.MultiFunction func = makeResidualFunction(s1, s2, s3, s4, r1, r2, r3, r4, resistor, r6, r7);

				// Best Newton result for this R5 by capacitor spread, -1 meaning no start
				// converged.
				double x0 = -1, x1 = -1, x2 = -1, x3 = -1;

				double finalError = Double.MAX_VALUE;

				double resolution = 1.0e-6;

				do {
					try {
						x[0] =
						x[1] =
						x[2] =
						x[3] = resolution;

						NewtonSolver.solve(func, x, tolerance, 100);

						final double error = spreadRatio(x);

						if (error < finalError) {
							x0 = x[0];
							x1 = x[1];
							x2 = x[2];
							x3 = x[3];

							finalError = error;
						}
					} catch (Exception ignored) {
					}

					resolution *= 0.1;

				} while (resolution > 1.0e-11);

				// Only four positive capacitors are rounded and turned into a pole set.
				if (x0 > 0.0  &&  x1 > 0.0  &&  x2 > 0.0  &&  x3 > 0.0) {

					final double cc1 = ESeries.roundToNearest(x0, cSeries);
					final double cc2 = ESeries.roundToNearest(x1, cSeries);
					final double cc3 = ESeries.roundToNearest(x2, cSeries);
					final double cc4 = ESeries.roundToNearest(x3, cSeries);

					final double c1Term  = cc1 * r1SumR2R3;
					final double c2Term  = cc2 * sumR1R2;
					final double c12Term = c1Term + cc2 * r3SumR1R2;

					// The four coefficients are evaluated with the rounded capacitors, so the
					// reported Q and frequency are what those parts would give.
					final FilterStage.PoleSet ps = FilterStage.quarticSections(
						((c1Term + c2Term * sumR3R4 + (r4 * resistor + (r4 + resistor) * sumR1R2R3) * cc4) * r7
							- r4 * r6 * (cc1 * r1 + cc3 * sumR1R2R3)) / den,
						((prodR1R2 * sumR3R4 * cc1 * cc2 + (r1 * cc1 * (r4 * resistor + (r4 + resistor) * sumR2R3)
							+ c2Term * (r4 * resistor + prodR3R4 + r3 * resistor) + r4 * resistor * cc3 * sumR1R2R3) * cc4) * r7
							- cc3 * r4 * r6 * c12Term) / den,
						(r7 * cc4 * (prodR1R2 * cc1 * cc2 * (r4 * resistor + prodR3R4 + r3 * resistor) + r4 * resistor * cc3 * c12Term)
							- prodR1234R6 * cc1 * cc2 * cc3) / den,
						prodR1234R7 * resistor * cc1 * cc2 * cc3 * cc4 / den);

					final double maxTolerance = 0.25;

					// only report combinations within 25% of both nominal Q values and frequencies
					if (ps.allPositive()
							&& Math.abs(ps.qFactors[0] / q1 - 1.0) < maxTolerance
							&& Math.abs(ps.qFactors[1] / q2 - 1.0) < maxTolerance
							&& Math.abs(ps.frequencies[0] / cutoffFreq1 - 1.0) < maxTolerance
							&& Math.abs(ps.frequencies[1] / cutoffFreq2 - 1.0) < maxTolerance) {
						listener.onMessage(new String[] {
							UnitFormatter.formatResistance(resistor),
							UnitFormatter.formatScientific(ps.qFactors[0]),
							UnitFormatter.formatHertz     (ps.frequencies[0]),
							UnitFormatter.formatScientific(ps.qFactors[1]),
							UnitFormatter.formatHertz     (ps.frequencies[1])
						});
					}
				}

				// The current value is processed before hasNext is checked, so the last series
				// value is still tried.
				if (!(it.hasNext() && listener.isRunning())) {
					break;
				}
			}
		}
	}

//-------------------------------------------------------------------------------------------------

	@SuppressWarnings("SuspiciousNameCombination")
	@Override public final Complex[] getComplexResponses(@SuppressWarnings("unused") int pointsId, final double[] frequencies) {

		if( hasPositiveComponents() ) {

			// Negative gain, so the complex response is inverted in sign at DC.
			final double _K = -nominalGain();
			final double a = solveA();
			final double b = solveB();
			final double c = solveC();
			final double d = solveD();

			// Coefficients are passed from the highest power down: d, c, b, a.
			return FilterStage.rationalComplexResponse(frequencies, _K, d, c, b, a);

		} else { //unity response
			// Used while no valid capacitor set exists.
			return FilterStage.unitComplexArray(frequencies);
		}
	}

//-------------------------------------------------------------------------------------------------

	@Override public final MutableValue[] getSamples(@SuppressWarnings("unused") int pointsId, final double frameFromHz, final double frameToHz, final int resolution) {

		if ( hasPositiveComponents() ) {
			final double _K = -nominalGain();
			// Uses the target sections, not the circuit's coefficients; the components only decide
			// whether samples are produced.
			final double w01 = 2.0 * StrictMath.PI * cutoffFreq1;
			final double a = 1.0 / (q1 * w01);
			final double b = 1.0 / (w01 * w01);
			final double w02 =  2.0 * StrictMath.PI * cutoffFreq2;
			// Each section is given as 1/(q·ω) and 1/ω², the terms of 1 + s/(q·ω) + s²/ω².
			return FilterStage.convolvedDampedRise(frameFromHz, frameToHz, resolution, _K, a, b, 1.0 / (q2 * w02), 1.0 / (w02 * w02));
		} else {
			return FilterStage.zeroPoints(frameFromHz, frameToHz, resolution);
		}
	}

//-------------------------------------------------------------------------------------------------

	@Override public final double[] getMagnitudes(@SuppressWarnings("unused") int pointsId, final double[] frequencies) {

		// Magnitudes come from the circuit's own coefficients, highest power first; a zero vector
		// is returned while no valid capacitor set exists.
		if (hasPositiveComponents()) {
			final double a = solveA();
			final double b = solveB();
			final double c = solveC();
			final double d = solveD();

			return FilterStage.quarticResponse(frequencies, d, c, b, a);

		} else {
			return FilterStage.zeroVector(frequencies);
		}
	}

//=================================================================================================

}

//#################################################################################################
