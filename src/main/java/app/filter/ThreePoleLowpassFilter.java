/*
 * Sizes and analyses a third-order active filter stage built around one op-amp: R1, R2 and R3 in a
 * series chain, C1 and C2 to ground, C3 from the chain back to the node the voltmeter reads, and
 * R4/R5 setting the gain 1 + R5/R4. loadProperties turns the requested response into a first-order
 * pole and a second-order section, and must run first, because every target field starts at zero.
 * computeAll, setSweep, simulate and runSweep then use NewtonSolver to find three resistors or
 * three capacitors whose denominator coefficients match the product of those sections. Each part
 * keeps an unrounded Norm value and a series-rounded value, and the coefficient and circuit
 * methods read the rounded set.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;
import math.NewtonSolver;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;

/** Third-order Sallen-Key low-pass filter. */
final class ThreePoleLowpassFilter extends FilterStage implements Mapping, Solver, Simulation
{
	/** frequency of the first section of the chain */
	private double stage1Freq    = 0;
	/** cut-off frequency */
	private double cutoffFreq    = 0;
	/** quality factor of the 2nd section */
	private double q2            = 0;
	/** filter gain */
	private double gain          = 0;
	/** relative frequency of the 2nd section */
	private double freqFactor    = 0;

	/** R1 */
	private double r1Norm        = -1;
	/** R2 */
	private double r2Norm        = -1;
	/** R3 */
	private double r3Norm        = -1;
	/** R4 */
	private double r4Norm        = -1;
	/** R5 */
	private double r5Norm        = -1;

	/** C1 */
	private double c1Norm        = -1;
	/** C2 */
	private double c2Norm        = -1;
	/** C3 */
	private double c3Norm        = -1;

	/** R1 */
	private double r1            = -1;
	/** R2 */
	private double r2            = -1;
	/** R3 */
	private double r3            = -1;
	/** R4 */
	private double r4            = -1;
	/** R5 */
	private double r5            = -1;

	/** C1 */
	private double c1            = -1;
	/** C2 */
	private double c2            = -1;
	/** C3 */
	private double c3            = -1;

	/**
	 * Constructor.
	 * @param id component ID
	 */
	ThreePoleLowpassFilter(int id)
	{
		// Registers the stage under its filter type; the inputs below are added to the map
		// returned by getPropertySet.
		super(FilterType2.LowpassThreePoleSallenKey, id);

		// Gain, Freq, T and RdB are the keys loadProperties reads back; T offers the
		// FilterResponse values, with Butterworth given first.
		AbstractMap<String, Object> schema = getPropertySet();
		schema.put("Gain", new Message(3, R.string.FltInGain, "1", 1, 1000));
		schema.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60, 60));
		schema.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1, 1000000000));
		schema.put("T", new Message(5, R.string.ImpMatchInType,
									FilterResponse.Butterworth, FilterResponse.values()));
		schema.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3));
	}

	/**
	 * Compute the s^2 coefficient of the transfer function denominator.
	 * @return coefficient.
	 */
	private double denominatorTerm()
	{
		// Expands the s^2 coefficient C1C2R1(R2+R3) + C2C3R3(R1+R2), the same expression the f[1]
		// residuals of evalResidualsA and evalResidualsB drive toward b2.
		double b1 = this.c2 * (this.c1 * this.r1 * (this.r2 + this.r3) + this.r3 * this.c3 * (this.r1 + this.r2));
		// Only a positive R4 adds the gain term -C1C3R1R2·R5/R4; computeAll leaves R4 = -1 when
		// the gain is at most 1, so the term is dropped then.
		if (this.r4 > 0)
			b1 -= this.c1 * this.r1 * this.c3 * this.r2 * this.r5 / this.r4;

		return b1;
	}

	/**
	 * Compute the s^3 coefficient of the transfer function denominator.
	 * @return coefficient.
	 */
	private double numeratorTerm()
	{
		 // The s^3 coefficient is the product of all three RC pairs and has no gain term, so R4
		 // and R5 never change it. Example: 1 kΩ with 100 nF in each pair gives (1e-4)^3 = 1e-12.
		 return this.c1 * this.r1 * this.c2 * this.r2 * this.c3 * this.r3;
	}

	/**
	 * Callback for {@link NewtonSolver#solve(NewtonSolver.MultiFunction, double[], double, int)}.
	 * Residuals of the denominator coefficients for given resistors, unknowns are the capacitors.
	 * @param r1 R1 value
	 * @param r2 R2 value
	 * @param r3 R3 value
	 * @param k  the R5/R4 ratio
	 * @param b1 target s coefficient
	 * @param b2 target s^2 coefficient
	 * @param b3 target s^3 coefficient
	 * @param c  the capacitor values C1, C2, C3
	 * @param f  receives the result.
	 */
	private static void evalResidualsA(final double r1, final double r2, final double r3, final double k,
	                                   final double b1, final double b2, final double b3,
	                                   final double[] c, final double[] f)
	{
		// c holds the unknowns C1, C2, C3 as NewtonSolver updates them; each entry of f is zero
		// when the capacitors reproduce b1, b2 and b3 exactly.
		final double c1 = c[0];
		final double c2 = c[1];
		final double c3 = c[2];

		final double r12 = r1 + r2;
		// Same expression as sumTerm with k = R5/R4: C1R1 + C2(R1+R2+R3) - k·C3(R1+R2).
		f[0] = c1 * r1 + (r12 + r3) * c2 - k * r12 * c3 - b1;

		final double c12 = c1 * c2;
		final double rr = r1 * r2;
		// Matches denominatorTerm; -C1C3R1R2·k is the only term the gain adds, and it vanishes
		// when k is zero.
		f[1] = (r2 + r3) * r1 * c12 + c2 * c3 * (r12 * r3) - c1 * c3 * (rr * k) - b2;
		// Matches numeratorTerm: the product of all six parts, independent of k.
		f[2] = c12 * c3 * (rr * r3) - b3;
	}

	/**
	 * Callback for {@link NewtonSolver#solve(NewtonSolver.MultiFunction, double[], double, int)}.
	 * Residuals of the denominator coefficients for given capacitors, unknowns are the resistors.
	 * @param c1  C1 value
	 * @param c2  C2 value
	 * @param c3k C3 value multiplied by the R5/R4 ratio
	 * @param b1  target s coefficient
	 * @param c3  C3 value
	 * @param b2  target s^2 coefficient
	 * @param b3  target s^3 coefficient
	 * @param r   the resistor values R1, R2, R3
	 * @param f   receives the result.
	 */
	private static void evalResidualsB(final double c1, final double c2, final double c3k, final double b1,
	                                   final double c3, final double b2, final double b3,
	                                   final double[] r, final double[] f)
	{
		// r holds the unknowns R1, R2, R3; the capacitors and c3k = C3·R5/R4 stay fixed for the
		// whole solve.
		final double r1 = r[0];
		final double r2 = r[1];
		final double r3 = r[2];

		// x = C2 - C3k is shared by the s and s^2 residuals; f[0] is sumTerm regrouped by resistor
		// as R1(C1 + C2 - C3k) + R2(C2 - C3k) + R3·C2.
		final double x = c2 - c3k;
		f[0] = (c1 + c2 - c3k) * r1 + r2 * x + r3 * c2 - b1;

		final double r12 = r1 * r2;
		// denominatorTerm regrouped: the R3 terms first, then the R1R2 term carrying C1(C2 - C3k).
		f[1] = ((c1 + c3) * c2 * r1 + c2 * c3 * r2) * r3 + c1 * x * r12 - b2;
		// Same s^3 product as numeratorTerm.
		f[2] = r12 * r3 * (c1 * c2 * c3) - b3;
	}

	/**
	 * Draw the schematic of the filter.
	 * @return list of shapes.
	 */
	static ArrayList buildLayout()
	{
		// Collects the schematic as shapes in drawing coordinates: op-amp U1, R1 to R3 along y =
		// 150, R4 vertical and R5 horizontal, C1 and C2 down to their ground symbols, and C3
		// horizontal.
		ArrayList output = new ArrayList();

		output.add(new CompositeShape(475, 175, Shape.opAmp, "U1", 40, -10, 40, -100));
		output.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1",  0, 20,  0,  -35));
		output.add(new CompositeShape(175, 150, Shape.resistorHorizontal, "R2", 0, 20,  0,  -35));
		output.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R3", 0, 20,  0,  -35));
		output.add(new CompositeShape(425, 25, Shape.resistorVertical, "R4", 20, -20,  20,  -40));
		output.add(new CompositeShape(550, 50, Shape.resistorHorizontal, "R5", 0, -35,  0,  -55));

		output.add(new CompositeShape(150, 0, Shape.capacitorVertical, "C1",  -60, -20,  -50,  -40, 2));
		output.add(new CompositeShape(350, 0, Shape.capacitorVertical, "C2",  -60, -20,  -50,  -40, 2));
		output.add(new CompositeShape(375, 200, Shape.capacitorHorizontal, "C3",  -25, 10,  25,  10));

		output.add(new CompositeShape(150, -50, Shape.ground));
		output.add(new CompositeShape(350, -50, Shape.ground));
		output.add(new CompositeShape(425, -50, Shape.ground));

		output.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
		output.add(new Line(new float[]{150, 150}, new float[]{25, 150}));

		output.add(new Line(new float[]{250, 250, 350}, new float[]{150, 200, 200}));
		output.add(new Line(new float[]{250, 250, 350}, new float[]{150, 200, 200}));
		output.add(new Line(new float[]{350, 350, 425}, new float[]{25, 150, 150}));

		output.add(new Line(new float[]{425, 425, 525}, new float[]{100, 50, 50}));
		output.add(new Line(new float[]{425, 625, 625}, new float[]{200, 200, 50}));

		output.add(new Line(new float[]{625, 675}, new float[]{150, 150}));

		output.add(new Junction(150, 150));
		output.add(new Junction(250, 150));
		output.add(new Junction(350, 150));
		output.add(new Junction(425, 50));
		output.add(new Junction(625, 150));
		output.add(new Junction(625, 125));

		// Labels G, F, Q and F3 carry the same names as the text entries listProperties emits,
		// placed at x = 150 and 25 units apart.
		output.add(new TextLabel("G",  150,  -125));
		output.add(new TextLabel("F",  150,  -150));
		output.add(new TextLabel("Q",  150,  -175));

		output.add(new TextLabel("F3", 150,  -200));
		return output;
	}

	/**
	 * Create the solver function for given resistors, solving for the capacitors.
	 * @param b1 target s coefficient
	 * @param b2 target s^2 coefficient
	 * @param b3 target s^3 coefficient
	 * @param r1 R1 value
	 * @param r2 R2 value
	 * @param r3 R3 value
	 * @return a solver function for {@link NewtonSolver}.
	 */
	private NewtonSolver.MultiFunction makeSolverA(final double b1, final double b2, final double b3,
	                                               final double r1, final double r2, final double r3)
	{
		// kx is captured when the function is built, so later changes to R4 or R5 do not reach a
		// solver already created. With computeAll's no-gain values (R5 = 0, R4 = -1), kx is -0.0
		// and every gain term drops out.
		final double kx = this.r5 / this.r4;

		// NewtonSolver passes its current guess as values and the residual array f for
		// evalResidualsA to fill.
		return (double values[], double f[]) -> evalResidualsA(r1, r2, r3, kx, b1, b2, b3, values, f);
	}

	/**
	 * Create the solver function for given capacitors, solving for the resistors.
	 * @param b1 target s coefficient
	 * @param b2 target s^2 coefficient
	 * @param b3 target s^3 coefficient
	 * @param c1 C1 value
	 * @param c2 C2 value
	 * @param c3 C3 value
	 * @return a solver function for {@link NewtonSolver}.
	 */
	private NewtonSolver.MultiFunction makeSolverB(final double b1, final double b2, final double b3,
	                                               final double c1, final double c2, final double c3)
	{
		// gk = C3·R5/R4 is passed next to the plain C3, because evalResidualsB needs both forms.
		final double gk = c3 * (this.r5 / this.r4);

		return (double values[], double f[]) -> evalResidualsB(c1, c2, gk, b1, c3, b2, b3, values, f);
	}

	/**
	 * Compute the op-amp gain-bandwidth product.
	 * @return GBW.
	 */
	private double computeGbw()
	{
		// Combines the nominal gain with the pole set built from the rounded parts.
		final double g = nominalGain();
		final double b = denominatorTerm();
		final double c = numeratorTerm();
		final double d = sumTerm();

		// cubicSections receives the s, s^2 and s^3 coefficients in that order, as in
		// listProperties.
		return gbwFromCoeffs(g, cubicSections(d, b, c));
	}

	/**
	 * Compute the op-amp gain-bandwidth product from the 2nd section of the poles.
	 * @param g gain.
	 * @param s pole set.
	 * @return GBW.
	 */
	private double gbwFromCoeffs(final double g, final PoleSet s)
	{
		// Uses only index 1 of the pole set, the section reported elsewhere as the second
		// frequency and Q.
		return percentOf(g, s.frequencies[1], s.qFactors[1]);
	}

	/**
	 * Compute the s coefficient of the transfer function denominator.
	 * @return coefficient.
	 */
	private double sumTerm()
	{
		// C1R1 + C2R3 + C2(R1+R2) before the gain term. Example: all R = 1 kΩ and all C = 100 nF
		// give 1e-4 + 1e-4 + 2e-4 = 4e-4 s.
		double power = this.c1 * this.r1 + this.c2 * this.r3 + this.c2 * (this.r1 + this.r2);
		// As in denominatorTerm, only a positive R4 subtracts C3(R1+R2)·R5/R4; with R5 = R4 (gain
		// 2) and the values above, 4e-4 - 2e-4 = 2e-4.
		if (this.r4 > 0)
			power -= this.c3 * (this.r1 + this.r2) * this.r5 / this.r4;

		return power;
	}

	@Override
	public final void simulate(final int mode, final String values[],
	                           final double[] resSeries, final double[] capSeries, final double[] auxSeries)
	    throws CalcException
	{
		// Mode 1 only reads new R4 and R5 from values[0] and values[1], storing each unrounded in
		// both copies; at a gain of at most 1 nothing changes, and the call still returns here.
		if (mode == 1)
		{
			try
			{
				if (this.gain > 1)
				{
					this.r4Norm = this.r4 = UnitFormatter.parseValue(values[0]);
					this.r5Norm = this.r5 = UnitFormatter.parseValue(values[1]);
				}
				// else r4/r5 are left unchanged
			}
			catch (NumberFormatException e)
			{
				// A parse failure surfaces as a CalcException with the parse message; if values[0]
				// parsed before values[1] failed, R4 keeps its new value.
				throw new CalcException(e.getMessage());
			}
			return;
		}

		// target denominator coefficients:
		final double wC = 2 * Math.PI * this.cutoffFreq * this.freqFactor;
		// The targets are the coefficients of (1 + t1·s)(1 + t2·s + t3·s^2): b1 = t1 + t2, b2 =
		// t1·t2 + t3 and b3 = t1·t3, with t1 from the first section and t2, t3 from the second
		// section's wC and Q. Example: both sections at 1 kHz with Q = 1 give t1 = t2 ≈ 1.592e-4 s
		// and t3 ≈ 2.533e-8 s^2, so b1 ≈ 3.183e-4, b2 ≈ 5.066e-8 and b3 ≈ 4.031e-12.
		final double t1 = 1 / (2 * Math.PI * this.stage1Freq);
		final double t2 = 1 / (wC * this.q2);
		final double t3 = 1 / (wC * wC);
		final double b1 = t1 + t2;
		final double b2 = t2 * t1 + t3;
		final double b3 = t1 * t3;

		final NewtonSolver.MultiFunction solver;
		// att is passed to NewtonSolver.solve next to the 100; at one thousandth of the smallest
		// target (about 4.0e-15 in the example) it follows the scale of b3, which lies far below
		// b1.
		final double att = Math.min(Math.min(b1, b2), b3) / 1000;

		double x0;
		double x1;
		double x2;
		double sweepValue;

		// Only modes 3 and 2 re-solve for the parsed value; any other mode returns with no change.
		switch (mode)
		{
			case 3:
				try
				{
					// equal capacitors, solve for the resistors:
					sweepValue = UnitFormatter.parseValue(values[0]);
					// All three capacitors take the parsed value, and the resistors are solved
					// from a start of 1 MΩ each.
					solver = makeSolverB(b1, b2, b3, sweepValue, sweepValue, sweepValue);
					final double[] result = { 1e6, 1e6, 1e6 };
					NewtonSolver.solve(solver, result, att, 100);

					x0 = result[0];
					x1 = result[1];
					x2 = result[2];
					// Only an all-positive solution is stored; otherwise, or if parsing or solving
					// throws, every field keeps its previous value.
					if ((x0 > 0) && (x1 > 0) && (x2 > 0))
					{
						this.c1Norm = sweepValue;	// normalized values are the same
						this.c2Norm = sweepValue;
						this.c3Norm = sweepValue;
						this.c1 = sweepValue;
						this.c2 = sweepValue;
						this.c3 = sweepValue;
						this.r1Norm = x0;
						this.r2Norm = x1;
						this.r3Norm = x2;

						// The rounded copies use the resistor series, while the Norm copies keep
						// the exact solution for later sweepAll calls.
						this.r1 = ESeries.roundToNearest(x0, resSeries);
						this.r2 = ESeries.roundToNearest(x1, resSeries);
						this.r3 = ESeries.roundToNearest(x2, resSeries);
					}
				}
				catch (Exception ex)
				{
					// keep the previous values
				}
				break;

			case 2:
				try
				{
					// equal resistors, solve for the capacitors:
					sweepValue = UnitFormatter.parseValue(values[0]);
					// Here the three resistors share the parsed value, and the capacitors are
					// solved from a start of 1 each.
					solver = makeSolverA(b1, b2, b3, sweepValue, sweepValue, sweepValue);
					final double[] result = { 1, 1, 1 };
					NewtonSolver.solve(solver, result, att, 100);

					x0 = result[0];
					x1 = result[1];
					x2 = result[2];
					if ((x0 > 0) && (x1 > 0) && (x2 > 0))
					{
						this.r1Norm = sweepValue;	// normalized values are the same
						this.r2Norm = sweepValue;
						this.r3Norm = sweepValue;
						this.r1 = sweepValue;
						this.r2 = sweepValue;
						this.r3 = sweepValue;
						this.c1Norm = x0;
						this.c2Norm = x1;
						this.c3Norm = x2;

						this.c1 = ESeries.roundToNearest(x0, capSeries);
						this.c2 = ESeries.roundToNearest(x1, capSeries);
						this.c3 = ESeries.roundToNearest(x2, capSeries);
					}
				}
				catch (Exception ex)
				{
					// keep the previous values
				}
				break;
		} // switch
	}

	/**
	 * Build the circuit used for the simulation.
	 */
	@Override
	public final Sweep getCircuit()
	{
		// Node 1 is ground. The Sweep source drives node 2 against it, and the voltmeter reads
		// node 7, the op-amp node that R5 and C3 connect back to.
		ArrayList output = new ArrayList();

		output.add(new app.stamp.Sweep().
				             setNode(0, 1).setNode(1, 2));

		// R1, R2 and R3 chain nodes 2→3→4→5; C1 ties node 3 and C2 ties node 5 to ground, and C3
		// joins node 4 to node 7.
		output.add(Resistor2.create(this.r1).
				             setNode(0, 2).setNode(1, 3));

		output.add(Resistor2.create(this.r2).
				             setNode(0, 3).setNode(1, 4));

		output.add(Resistor2.create(this.r3).
				             setNode(0, 4).setNode(1, 5));

		// R4 from ground to node 6 and R5 from node 6 to node 7 form the gain divider, whose
		// midpoint goes to the op-amp.
		output.add(Resistor2.create(this.r4).
				             setNode(0, 1).setNode(1, 6));

		output.add(Resistor2.create(this.r5).
				             setNode(0, 6).setNode(1, 7));

		output.add(Capacitor.create(this.c1).
				             setNode(0, 1).setNode(1, 3));

		output.add(Capacitor.create(this.c2).
				             setNode(0, 1).setNode(1, 5));

		output.add(Capacitor.create(this.c3).
				             setNode(0, 4).setNode(1, 7));

		// The op-amp model takes its GBW from computeGbw, so it follows the current rounded parts;
		// its pins sit on nodes 6, 5 and 7.
		output.add(new OpAmp(computeGbw()).
				             setNode(2, 7).setNode(1, 5).setNode(0, 6));

		output.add(new Ground().
				             setNode(0, 1));

		output.add(new Voltmeter().
				             setNode(0, 1).setNode(1, 7));

		return Sweep.createGainSweep(output, getNominalValue());
	}

	@Override
	public final double[] getPhases(final double[] freq)
	{
		// gain2 = R5/R4, or 0 when R4 is not positive, the same guard nominalGain uses.
		final double gain2 = (this.r4 > 0) ? (this.r5 / this.r4) : 0;
		// b1c, b1s and b0 equal sumTerm, denominatorTerm and numeratorTerm, written out with
		// gain2.
		final double b1c = this.c1 * this.r1 + this.c2 * this.r3 + (this.c2 - this.c3 * gain2) * (this.r1 + this.r2);
		final double b1s = ((this.r2 + this.r3) * this.c2 - this.c3 * this.r2 * gain2) * this.r1 * this.c1
		                   + this.r3 * this.c3 * this.c2 * (this.r1 + this.r2);
		final double b0 = this.r1 * this.c1 * this.r2 * this.c2 * this.r3 * this.c3;

		// a2c, a2s and a2 are the partial derivatives of b1c, b1s and b0 with respect to R1; they
		// serve as the s, s^2 and s^3 coefficients of a polynomial with no constant term.
		final double a2c = this.c1 + this.c2 - gain2 * this.c3;
		final double a2s = (this.r2 + this.r3) * this.c1 * this.c2 + (this.c2 * this.r3 - this.c1 * this.r2 * gain2) * this.c3;
		final double a2 = this.r2 * this.c2 * this.r3 * this.c3 * this.c1;

		final double phases[] = new double[freq.length];
		for (int i = 0; i < phases.length; i++)
		{
			// Both polynomials are evaluated at s = jw: (jw)^2 = -w^2 supplies the real parts and
			// (jw)^3 = -j·w^3 the imaginary ones.
			final double w = 2 * Math.PI * freq[i];
			final double w2 = w * w;

			final Complex num = new Complex(1 - b1s * w2, b1c * w - b0 * w * w2);
			final Complex deno = new Complex(0 - a2s * w2, a2c * w - a2 * w * w2);

			// Stores the modulus of num/deno for each frequency.
			phases[i] = num.divide(deno).abs();
		}
		return phases;
	}

	@Override
	public final Component findProperty(final String name, final boolean value)
	{
		// Names other than R1 to R5, C1 to C3 and U1 return null. Resistors use code 1 and
		// capacitors code 4, each carrying its Norm and rounded value, while U1 carries the
		// minimum GBW from computeGbw.
		switch (name)
		{
			case "R1":	return new Component(this, name, 1, this.r1Norm, this.r1);
			case "R2":	return new Component(this, name, 1, this.r2Norm, this.r2);
			case "R3":	return new Component(this, name, 1, this.r3Norm, this.r3);
			case "R4":	return new Component(this, name, 1, this.r4Norm, this.r4);
			case "R5":	return new Component(this, name, 1, this.r5Norm, this.r5);

			case "C1":	return new Component(this, name, 4, this.c1Norm, this.c1);
			case "C2":	return new Component(this, name, 4, this.c2Norm, this.c2);
			case "C3":	return new Component(this, name, 4, this.c3Norm, this.c3);

			case "U1":	return new Component(this, name, 47, TheApp.loadString(R.string.LblOA)).
					            addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
		}
		return null;
	}

	@Override
	public final ArrayList listProperties(final boolean values)
	{
		// Capacitors come first, then resistors, then the op-amp and the G, F, Q and F3 entries
		// named like the labels in buildLayout.
		ArrayList output = new ArrayList();
		output.add(new Component(this, "C1", 4, this.c1Norm, this.c1));
		output.add(new Component(this, "C2", 4, this.c2Norm, this.c2));
		output.add(new Component(this, "C3", 4, this.c3Norm, this.c3));

		output.add(new Component(this, "R1", 1, this.r1Norm, this.r1));
		output.add(new Component(this, "R2", 1, this.r2Norm, this.r2));
		output.add(new Component(this, "R3", 1, this.r3Norm, this.r3));
		output.add(new Component(this, "R4", 1, this.r4Norm, this.r4));
		output.add(new Component(this, "R5", 1, this.r5Norm, this.r5));

		// b, c and d are the s, s^2 and s^3 coefficients of the rounded parts; the pole set s
		// feeds the F and Q entries with both sections.
		final double g = nominalGain();
		final double b = sumTerm();
		final double c = denominatorTerm();
		final double d = numeratorTerm();
		final PoleSet s = cubicSections(b, c, d);

		output.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).

				addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwFromCoeffs(g, s))));

		output.add(new Component(this, "G", -49, gainLabel(g)));
		output.add(new Component(this, "F", -49, TheApp.formatString(R.string.FltSchCutoffFreq2,
				                                                                    UnitFormatter.formatHertz(s.frequencies[0]),
				                                                                    UnitFormatter.formatHertz(s.frequencies[1]))));

		output.add(new Component(this, "Q", -49, TheApp.formatString(R.string.FltSchQ2,
				                                                                    UnitFormatter.formatScientific(s.qFactors[0]),
				                                                                    UnitFormatter.formatScientific(s.qFactors[1]))));

		output.add(new Component(this, "F3", -49, TheApp.formatString(R.string.FltSchFreq3dB1,
				                                                                      UnitFormatter.formatHertz(integratedOscillation(b, c, d)))));
		return output;
	}

	@Override
	public final float[][] getPoints()
	{
		// A fixed array, independent of the component values: two entries in the first row and one
		// in each of the next three.
		return new float[][]{ { 1, 1 }, { 1 }, { 1 }, { 1 }};
	}

	@Override
	public final ArrayList listElements(final boolean capture)
	{
		ArrayList output = new ArrayList();

		// Same coefficient order as listProperties.
		final double b = sumTerm();
		final double c = denominatorTerm();
		final double d = numeratorTerm();
		final PoleSet s = cubicSections(b, c, d);

		// When allPositive is false, the only entry is the F3 row with the unstable text, so gain,
		// frequencies, Q and GBW are left out.
		if (s.allPositive())
		{
			final double g = nominalGain();

			output.add(new StringPair(TheApp.loadString(R.string.SchGain),
					TheApp.formatString(R.string.SchGain2,
							UnitFormatter.formatScientific(g),
							UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));

			output.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "1"), UnitFormatter.formatHertz(s.frequencies[0])));
			output.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(s.qFactors[0])));

			final double f2 = s.frequencies[1];
			output.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "2"), UnitFormatter.formatHertz(f2)));
			output.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(s.qFactors[1])));

			final StringPair peak = new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(integratedOscillation(b, c, d)));
			output.add(peak);
			output.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(gbwFromCoeffs(g, s))));
		}
		else
		{
			final StringPair peak = new StringPair(TheApp.loadString(R.string.FltFreq3dB), TheApp.loadString(R.string.SchUnstable));
			output.add(peak);
		}
		return output;
	}

	@Override
	final double nominalGain()
	{
		// Example: R4 = 1 kΩ and R5 = 2 kΩ give 3; without a positive R4 the gain is 1.
		return (this.r4 > 0) ? (1 + this.r5 / this.r4) : 1;
	}

	@Override
	public final ArrayList listChildren(final boolean values)
	{
		// Builds a new list on every call.
		return buildLayout();
	}

	@Override
	public final void computeAll(final double[] resSeries, final double[] capSeries, final double[] auxSeries)
	{
		// Starts from the no-gain state R4 = -1, R5 = 0, which makes nominalGain 1 and drops every
		// R5/R4 term guarded by R4 > 0.
		this.r4Norm = -1;
		this.r5Norm = 0;
		this.r4 = this.r4Norm;
		this.r5 = this.r5Norm;

		// Only gains above 1 get a divider. R4 is set to 1 kΩ, and evaluate gives R5 = 1000·(gain
		// - 1), for example 2000 Ω at gain 3, which is then rounded to the series.
		if (this.gain > 1)
		{
			// compute resistors r4/r5 first, as they are needed for the other equations:
			this.r4Norm = 1000;			// in ohms
			this.r4 = this.r4Norm;

			final double g2 = evaluate(this.r4Norm);
			this.r5 = ESeries.roundToNearest(g2, resSeries);
			this.r5Norm = g2;

			// With a resistor series, the first entry from CircuitElement.closestValues replaces
			// both values: R4 and its Norm take yMin, and R5 takes xMax with xMin as its Norm.
			if (resSeries != null)
			{
				// find the closest quantized value:
				final Quad q1 = (Quad) CircuitElement.closestValues(this, 1000, resSeries).get(0);
				this.r4 = q1.yMin;
				this.r4Norm = q1.yMin;

				this.r5 = q1.xMax;
				this.r5Norm = q1.xMin;
			}
		}

		// target denominator coefficients:
		final double wC = 2 * Math.PI * this.cutoffFreq * this.freqFactor;
		// Same targets as in simulate; R4 and R5 are settled first because every solver below
		// reads R5/R4.
		final double t1 = 1 / (2 * Math.PI * this.stage1Freq);
		final double t2 = 1 / (wC * this.q2);
		final double t3 = 1 / (wC * wC);
		final double b1 = t1 + t2;
		final double b2 = t2 * t1 + t3;
		final double b3 = t1 * t3;

		final double att = Math.min(Math.min(b1, b2), b3) / 1000;

		// Resistors restart at -1 so that a failed solve in the branch without both series still
		// leaves them non-positive and triggers the 1 kΩ fallback; all three capacitors start at
		// the default step for cutoffFreq.
		this.r1Norm = -1;
		this.r2Norm = -1;
		this.r3Norm = -1;
		this.r1 = this.r1Norm;
		this.r2 = this.r2Norm;
		this.r3 = this.r3Norm;

		final double rd = CircuitElement.defaultStep(this.cutoffFreq);
		this.c2Norm = this.c1Norm = this.c3Norm = rd;

		this.c1 = this.c1Norm;
		this.c2 = this.c2Norm;
		this.c3 = this.c3Norm;

		// With both series, two searches share bestError and the lower total error wins: equal
		// capacitors with solved resistors, then equal resistors with solved capacitors.
		if ((resSeries != null) && (capSeries != null))
		{
			// scenario A: three equal capacitors, solve for the resistors
			double bestError = Double.MAX_VALUE;
			double nc;
			// k = 1 - R5/R4 folds the gain term into the equal-capacitor coefficients; with R4 =
			// -1 and R5 = 0 it is 1.
			final double k = 1 - this.r5 / this.r4;
			final double[] x = new double[3];

			// try each capacitor series value, starting at the default step:
			final ESeries.ValueIterator c = ESeries.floorIterator(rd, capSeries);
			// The search starts from floorIterator(rd, capSeries); a do-while ensures the starting
			// value is always tried.
			do
			{
				nc = c.current();
				try
				{
					// Each candidate restarts from 1 MΩ per resistor, so one value's result never
					// seeds the next solve.
					final NewtonSolver.MultiFunction solver = makeSolverB(b1, b2, b3, nc, nc, nc);

					x[0] = 1e6;
					x[1] = 1e6;
					x[2] = 1e6;
					NewtonSolver.solve(solver, x, att, 100);

					// stop at the first invalid solution:
					if ((x[0] <= 0) || (x[1] <= 0) || (x[2] <= 0))
						break;

					// The error is measured on the rounded resistors, because those are the values
					// the circuit uses.
					final double rn1 = ESeries.roundToNearest(x[0], resSeries);
					final double rn2 = ESeries.roundToNearest(x[1], resSeries);
					final double rn3 = ESeries.roundToNearest(x[2], resSeries);

					// estimate total error:
					final double nc2 = nc * nc;
					// s1, s2 and s3 are the relative errors of the rounded circuit's coefficients
					// (the equal-capacitor forms of sumTerm, denominatorTerm and numeratorTerm)
					// against b1, b2 and b3. Example: an achieved b1 of 3.30e-4 against a target
					// of 3.183e-4 gives s1 ≈ 0.037.
					double s1 = nc * (rn1 + (rn1 + rn2) * k + rn3) / b1 - 1;
					double s2 = ((rn2 * k + rn3 + rn3) * rn1 + rn2 * rn3) * nc2 / b2 - 1;
					double s3 = nc2 * nc * rn1 * rn2 * rn3 / b3 - 1;
					double error = Math.abs(s1) + Math.abs(s2) + Math.abs(s3);
					// Only a strictly smaller total replaces the saved solution, so on a tie the
					// earlier candidate stays.
					if (error < bestError)
					{
						// save current solution:
						this.c1Norm = nc;
						this.c2Norm = nc;
						this.c3Norm = nc;

						this.c1 = nc;
						this.c2 = nc;
						this.c3 = nc;

						this.r1Norm = x[0];
						this.r2Norm = x[1];
						this.r3Norm = x[2];

						this.r1 = rn1;
						this.r2 = rn2;
						this.r3 = rn3;

						bestError = error;
					}
				}
				catch (Exception ex)
				{
					// skip this value
				}
			}
			while (c.hasNext());

			// scenario B: three equal resistors, solve for the capacitors
			final double kr = this.r5 / this.r4;

			// Scenario B walks the resistor series from 1 kΩ and solves the capacitors from a
			// start of 1 each; bestError carries over from scenario A, so B replaces A's result
			// only with a smaller total error.
			resLoop: for (final ESeries.ValueIterator res = ESeries.floorIterator(1000, resSeries);;)
			{
				final double nr = res.current();
				try
				{
					final NewtonSolver.MultiFunction solver = makeSolverA(b1, b2, b3, nr, nr, nr);

					x[0] = 1;
					x[1] = 1;
					x[2] = 1;
					NewtonSolver.solve(solver, x, att, 100);

					// stop at the first invalid solution:
					if ((x[0] <= 0) || (x[1] <= 0) || (x[2] <= 0))
						return;

					// Reaching here means all three capacitors are positive; a non-positive one
					// has already returned from computeAll, which ends the search just as a break
					// would, since nothing follows the loop in this branch.
					final double cn1 = ESeries.roundToNearest(x[0], capSeries);
					final double cn2 = ESeries.roundToNearest(x[1], capSeries);
					final double cn3 = ESeries.roundToNearest(x[2], capSeries);

					final double nr2 = nr * nr;
					// Equal-resistor forms of the three coefficients, built from the rounded
					// capacitors; for example, s1 uses R(C1 + 3C2 - 2C3·R5/R4).
					double s1 = nr * (cn1 + 3 * cn2 - (cn3 + cn3) * kr) / b1 - 1;
					double s2 = ((cn2 + cn2) * (cn1 + cn3) - cn1 * cn3 * kr) * nr2 / b2 - 1;
					double s3 = nr2 * nr * cn1 * cn2 * cn3 / b3 - 1;

					double error = Math.abs(s1) + Math.abs(s2) + Math.abs(s3);
					if (error < bestError)
					{
						this.r1Norm = nr;
						this.r2Norm = nr;
						this.r3Norm = nr;

						this.r1 = nr;
						this.r2 = nr;
						this.r3 = nr;

						this.c1Norm = x[0];
						this.c2Norm = x[1];
						this.c3Norm = x[2];

						this.c1 = cn1;
						this.c2 = cn2;
						this.c3 = cn3;

						bestError = error;
					}
				}
				catch (final Exception cause)
				{
					// skip this value
				}

				// The end-of-series check sits after the try, so a value whose solve throws does
				// not end the loop.
				if (!res.hasNext())
					break resLoop;
			} // endfor nr
		} // (capSeries != null)
		else
		// without both series: solve for the resistors with the default capacitors
		{
			try
			{
				// Without both series, the default capacitors are kept and only the resistors are
				// solved, unrounded.
				final NewtonSolver.MultiFunction solver = makeSolverB(b1, b2, b3, rd, rd, rd);

				final double[] x = { 1e6, 1e6, 1e6 };
				NewtonSolver.solve(solver, x, att, 100);

				this.r1 = this.r1Norm = x[0];
				this.r2 = this.r2Norm = x[1];
				this.r3 = this.r3Norm = x[2];
			}
			catch (final Exception ex)
			{
				// handled below
			}

			// Also reached when the solve threw, since the resistors then still hold the -1 set
			// above.
			if ((this.r1 <= 0) || (this.r2 <= 0) || (this.r3 <= 0))
			{
				// no valid resistors: use 1k resistors and solve for the capacitors
				this.r1 = this.r1Norm = 1000;
				this.r2 = this.r2Norm = 1000;
				this.r3 = this.r3Norm = 1000;

				try
				{
					// Fallback: 1 kΩ each, with the capacitors solved from a start of 1; if this
					// also throws, the default capacitors stay.
					final NewtonSolver.MultiFunction solver = makeSolverA(b1, b2, b3, 1000, 1000, 1000);

					final double[] x = { 1, 1, 1 };
					NewtonSolver.solve(solver, x, att, 100);

					this.c1 = this.c1Norm = x[0];
					this.c2 = this.c2Norm = x[1];
					this.c3 = this.c3Norm = x[2];
				}
				catch (Exception ex)
				{
					// keep the default capacitors
				}
			}

			// Derives the rounded set from the Norm values; at least one series is null in this
			// branch.
			sweepAll(resSeries, capSeries, auxSeries);
		} // no pre-defined series
	}

	@Override
	public final void setValue(final String name, final double value) throws CalcException
	{
		// The first switch validates: R4 accepts any value, R5 must be zero or more, and every
		// other name must be positive; a failure throws before anything is stored.
		switch(name)
		{
			// no check for R4, zero is ignored below:
			case "R4":
				break;
			// optional value:
			case "R5":
				if (value < 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
				break;
			// any other value must be positive:
			default:
				if (value <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
				break;
		} // switch

		// The second switch stores the value as both the Norm and the rounded copy; an unknown
		// name with a positive value changes nothing.
		switch(name)
		{
			case "C1":	this.c1Norm = this.c1 = value;	break;
			case "C2":	this.c2Norm = this.c2 = value;	break;
			case "C3":	this.c3Norm = this.c3 = value;	break;

			case "R1":	this.r1Norm = this.r1 = value;	break;
			case "R2":	this.r2Norm = this.r2 = value;  break;
			case "R3":	this.r3Norm = this.r3 = value;	break;

			case "R4":
				// R4 = 0 is skipped, keeping the previous R4; a negative R4 is stored and makes
				// nominalGain return 1.
				if (value == 0) break;
				this.r4Norm = this.r4 = value;
				break;

			case "R5":	this.r5Norm = this.r5 = value;	break;
		} // switch
	}

	@Override
	final double computePeakQ()
	{
		final double b = sumTerm();
		final double c = denominatorTerm();
		final double d = numeratorTerm();

		// Returns the frequency of the pole set's second section, computed from the rounded parts.
		return cubicSections(b, c, d).frequencies[1];
	}

	/**
	 * Set an element value and recompute the dependent elements.
	 * @param name element name R1..R5, C1..C3.
	 * @param value element value.
	 * @param resSeries resistor series values.
	 * @param capSeries capacitor series values.
	 * @param auxSeries unused.
	 * @throws CalcException
	 */
	@Override
	public final void setSweep(final String name, final double value,
	                           final double[] resSeries, final double[] capSeries, final double[] auxSeries)
		throws CalcException
	{
		// Every value must be positive here, while setValue lets R4 through with any value and R5
		// at zero.
		if (value <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));

		// target denominator coefficients:
		final double wC = 2 * Math.PI * this.cutoffFreq * this.freqFactor;
		// Same targets as in simulate.
		final double t1 = 1 / (2 * Math.PI * this.stage1Freq);
		final double t2 = 1 / (wC * this.q2);
		final double t3 = 1 / (wC * wC);
		final double b1 = t1 + t2;
		final double b2 = t2 * t1 + t3;
		final double b3 = t1 * t3;

		final double att = Math.min(Math.min(b1, b2), b3) / 1000;

		// A capacitor name keeps the other two capacitors and re-solves all three resistors from 1
		// MΩ; R1 to R3 keep the other two resistors and re-solve the capacitors from 1. break only
		// runs after an all-positive solution, so any other outcome reaches the CalcException with
		// every field unchanged, and unknown names change nothing.
		switch(name)
		{
			case "C1":
				try
				{
					// Uses the current rounded C2 and C3, not their Norm values.
					final NewtonSolver.MultiFunction solver = makeSolverB(b1, b2, b3, value, this.c2, this.c3);

					double[] result = { 1e6, 1e6, 1e6 };
					NewtonSolver.solve(solver, result, att, 100);

					final double x0 = result[0];
					final double x1 = result[1];
					final double x2 = result[2];

					if ((x0 > 0) && (x1 > 0) && (x2 > 0))
					{
						this.c1Norm = value;
						this.c1 = value;

						this.r1Norm = x0;
						this.r2Norm = x1;
						this.r3Norm = x2;

						this.r1 = ESeries.roundToNearest(x0, resSeries);
						this.r2 = ESeries.roundToNearest(x1, resSeries);
						this.r3 = ESeries.roundToNearest(x2, resSeries);
						break;
					}
				}
				catch (Exception ex)
				{
					// reported below
				}
				throw new CalcException(TheApp.loadString(R.string.SchNoSolution));

			case "C2":
				try
				{
					final NewtonSolver.MultiFunction solver = makeSolverB(b1, b2, b3, this.c1, value, this.c3);

					final double[] result = { 1e6, 1e6, 1e6 };
					NewtonSolver.solve(solver, result, att, 100);

					final double x0 = result[0];
					final double x1 = result[1];
					final double x2 = result[2];

					// a solution must exist here:
					if ((x0 > 0) && (x1 > 0) && (x2 > 0))
					{
						this.c2Norm = value;
						this.c2 = value;

						this.r1Norm = x0;
						this.r2Norm = x1;
						this.r3Norm = x2;

						this.r1 = ESeries.roundToNearest(x0, resSeries);
						this.r2 = ESeries.roundToNearest(x1, resSeries);
						this.r3 = ESeries.roundToNearest(x2, resSeries);
						break;
					}
				}
				catch (Exception ex)
				{
					// reported below
				}
				throw new CalcException(TheApp.loadString(R.string.SchNoSolution));

			case "C3":
				try
				{
					final NewtonSolver.MultiFunction solver = makeSolverB(b1, b2, b3, this.c1, this.c2, value);

					final double[] result = { 1e6, 1e6, 1e6 };
					NewtonSolver.solve(solver, result, att, 100);

					final double x0 = result[0];
					final double x1 = result[1];
					final double x2 = result[2];

					// a solution must exist here:
					if ((x0 > 0) && (x1 > 0) && (x2 > 0))
					{
						this.c3Norm = value;
						this.c3 = value;

						this.r1Norm = x0;
						this.r2Norm = x1;
						this.r3Norm = x2;

						this.r1 = ESeries.roundToNearest(x0, resSeries);
						this.r2 = ESeries.roundToNearest(x1, resSeries);
						this.r3 = ESeries.roundToNearest(x2, resSeries);
						break;
					}
				}
				catch (Exception ex)
				{
					// reported below
				}
				throw new CalcException(TheApp.loadString(R.string.SchNoSolution));

			// resistors: solving for the capacitors

			case "R1":
				try
				{
					// Uses the current rounded R2 and R3 as fixed values.
					final NewtonSolver.MultiFunction solver = makeSolverA(b1, b2, b3, value, this.r2, this.r3);

					final double[] result = { 1, 1, 1 };
					NewtonSolver.solve(solver, result, att, 100);

					final double x0 = result[0];
					final double x1 = result[1];
					final double x2 = result[2];

					// a solution must exist here:
					if ((x0 > 0) && (x1 > 0) && (x2 > 0))
					{
						this.r1Norm = value;
						this.r1 = value;

						this.c1Norm = x0;
						this.c2Norm = x1;
						this.c3Norm = x2;

						this.c1 = ESeries.roundToNearest(x0, capSeries);
						this.c2 = ESeries.roundToNearest(x1, capSeries);
						this.c3 = ESeries.roundToNearest(x2, capSeries);
						break;
					}
				}
				catch (Exception ex)
				{
					// reported below
				}
				throw new CalcException(TheApp.loadString(R.string.SchNoSolution));


			case "R2":
				try
				{
					final NewtonSolver.MultiFunction solver = makeSolverA(b1, b2, b3, this.r1, value, this.r3);

					final double[] result = { 1, 1, 1 };
					NewtonSolver.solve(solver, result, att, 100);

					final double x0 = result[0];
					final double x1 = result[1];
					final double x2 = result[2];

					// a solution must exist here:
					if ((x0 > 0) && (x1 > 0) && (x2 > 0))
					{
						this.r2Norm = value;
						this.r2 = value;

						this.c1Norm = x0;
						this.c2Norm = x1;
						this.c3Norm = x2;

						this.c1 = ESeries.roundToNearest(x0, capSeries);
						this.c2 = ESeries.roundToNearest(x1, capSeries);
						this.c3 = ESeries.roundToNearest(x2, capSeries);
						break;
					}
				}
				catch (Exception ex)
				{
					// reported below
				}
				throw new CalcException(TheApp.loadString(R.string.SchNoSolution));

			case "R3":
				try
				{
					final NewtonSolver.MultiFunction solver = makeSolverA(b1, b2, b3, this.r1, this.r2, value);

					final double[] result = { 1, 1, 1 };
					NewtonSolver.solve(solver, result, att, 100);

					final double x0 = result[0];
					final double x1 = result[1];
					final double x2 = result[2];

					// a solution must exist here:
					if ((x0 > 0) && (x1 > 0) && (x2 > 0))
					{
						this.r3Norm = value;
						this.r3 = value;

						this.c1Norm = x0;
						this.c2Norm = x1;
						this.c3Norm = x2;

						this.c1 = ESeries.roundToNearest(x0, capSeries);
						this.c2 = ESeries.roundToNearest(x1, capSeries);
						this.c3 = ESeries.roundToNearest(x2, capSeries);
						break;
					}
				}
				catch (Exception ex)
				{
					// reported below
				}
				throw new CalcException(TheApp.loadString(R.string.SchNoSolution));

			// gain resistors:

			case "R4":
				// The named gain resistor takes the value exactly and the other follows from gain
				// - 1; for example, R4 = 10 kΩ at gain 3 gives R5 = 20 kΩ before rounding. At a
				// gain of at most 1 nothing changes.
				if (this.gain > 1)
				{
					final double ki = value * (this.gain - 1);
					this.r4Norm = this.r4 = value;
					this.r5Norm = ki;
					this.r5 = ESeries.roundToNearest(ki, resSeries);
				}
				// ignore if gain <= 1
				break;

			case "R5":
				if (this.gain > 1)
				{
					// Inverse relation R4 = R5/(gain - 1); for example, R5 = 20 kΩ at gain 3 gives
					// 10 kΩ before rounding.
					final double ko = value / (this.gain - 1);
					this.r4Norm = ko;
					this.r4 = ESeries.roundToNearest(ko, resSeries);
					this.r5Norm = this.r5 = value;

				}
				// ignore if gain <= 1
				break;
		} // switch
	}

	@Override
	public final void sweepAll(final double[] resSeries, final double[] capSeries, final double[] auxSeries)
	{
		// Rounds each Norm value to its series and leaves the Norm values untouched, so repeated
		// calls give the same result and a new series re-rounds from the exact values.
		this.c1 = ESeries.roundToNearest(this.c1Norm, capSeries);
		this.c2 = ESeries.roundToNearest(this.c2Norm, capSeries);
		this.c3 = ESeries.roundToNearest(this.c3Norm, capSeries);

		this.r1 = ESeries.roundToNearest(this.r1Norm, resSeries);
		this.r2 = ESeries.roundToNearest(this.r2Norm, resSeries);
		this.r3 = ESeries.roundToNearest(this.r3Norm, resSeries);

		this.r4 = ESeries.roundToNearest(this.r4Norm, resSeries);
		this.r5 = ESeries.roundToNearest(this.r5Norm, resSeries);
	}

	/**
	 * Compute the R5 value matching a given R4 value for the filter gain.
	 * @param value R4 value.
	 * @return R5 value.
	 */
	@Override
	public final double evaluate(final double value)
	{
		// Below unity the result r satisfies r/(r + value) = gain; for example, gain 0.5 with 1000
		// gives 1000. Otherwise the result is value·(gain - 1), which is 0 at gain 1.
		if (this.gain < 1)
		{
			// gain below 1:
			return value * this.gain / (1 - this.gain);
		}
		// gain of 1 or more:
		return value * (this.gain - 1);
	}

	@Override
	public final void loadProperties(final ParamMap source)
		throws CalcException
	{
		// The response type comes raw from T and goes to EllipticCoefficients.pole for order 3,
		// poles 1 and 2, together with the ripple.
		this.gain = source.getDouble("Gain");
		final double f = source.getDouble("Freq");
		final double dB = source.getDouble("RdB");

		final FilterResponse a = (FilterResponse) source.getRaw("T");
		final EllipticCoefficients p1 = EllipticCoefficients.pole(a, 3, 1, dB);

		// The first section's frequency is pole 1's magnitude times Freq; the second section keeps
		// its relative magnitude in freqFactor and its Q in q2, and callers multiply freqFactor by
		// cutoffFreq.
		this.stage1Freq = p1.magnitude() * f;

		final EllipticCoefficients p2 = EllipticCoefficients.pole(a, 3, 2, dB);
		this.q2 = p2.qFactor();
		this.freqFactor = p2.magnitude();
		this.cutoffFreq = source.getDouble("Freq");

		// update info:
		source.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"), UnitFormatter.formatHertz(this.stage1Freq)));
		// Q1 is the fixed text 0.5, while F1, F2 and Q2 show the computed section values.
		source.put("Q1", new Message(-1, R.string.FltInQ, "0.5"));
		source.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"), UnitFormatter.formatHertz(this.cutoffFreq * this.freqFactor)));
		source.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatScientific(this.q2)));

		// The Att entry comes from ripplePeakDb for order 3, using the gain, the response type and
		// the ripple.
		final double att = ripplePeakDb(3, this.gain, a, dB);
		source.put("Att", new Message(-1, R.string.FltInAtt, UnitFormatter.formatDb(att)));
	}

	@Override
	public final double combine(final double y1, final double y2)
	{
		// Returns the relative deviation of the achieved ratio from the gain. Example: y1 = 2000,
		// y2 = 1000 at gain 3 give v = 3 and 0; y1 = 2200 gives v = 3.2 and about 0.067.
		final double v = (this.gain < 1) ? (y1 / (y2 + y1)) : (y1 / y2 + 1);
		return (v - this.gain) / this.gain;
	}

	@Override
	public final Choice[] getOutputs()
	{
		Choice outputs[];

		// The frequency/Q choice is always offered; its number 2 matches the equal-resistor mode
		// of runSweep and simulate, and its header lists the swept value, F1, Q and F2 in the
		// order runSweep reports them.
		Choice qf_out = new Choice(2, TheApp.loadString(R.string.TuneLblQF),
		                            TheApp.formatString(R.string.TuneTgtQF3,
		                                                UnitFormatter.formatHertz(this.stage1Freq),
		                                                UnitFormatter.formatScientific(this.q2),
		                                                UnitFormatter.formatHertz(this.cutoffFreq * this.freqFactor)),
		                            "R1,R2,R3", UnitFormatter.formatResistance(this.r1),
		                            OhmUnit.values(),
		                            new String[] { "R1,R2,R3",
		                                           TheApp.formatString(R.string.TuneHdrF1, "1"), TheApp.loadString(R.string.TuneHdrQ),
		                                           TheApp.formatString(R.string.TuneHdrF1, "2") });
		// A gain above 1 puts choice 1 for R4/R5 first in the array; from gain 2 up, choice 3 for
		// C1 to C3 is appended.
		if (this.gain > 1)
		{
			// the gain option only exists when gain > 1:
			Choice gain_out = new Choice(1, TheApp.loadString(R.string.TuneLblGain),
			                             TheApp.formatString(R.string.TuneTgtGain2,
			                             UnitFormatter.formatScientific(this.gain),
			                             UnitFormatter.formatDb(UnitFormatter.voltageToDb(this.gain))),
			                             "R4",
			                             UnitFormatter.formatResistance(this.r4),
			                             OhmUnit.values(),
			                             new String[] { "R4", "R5", TheApp.loadString(R.string.TuneHdrDev) });

			if (this.gain >= 2)
			{
				// suggest capacitors:
				Choice c_out = new Choice(3, TheApp.loadString(R.string.TuneLblQF),
							TheApp.formatString(R.string.TuneTgtQF3,
									UnitFormatter.formatHertz(this.stage1Freq),
									UnitFormatter.formatScientific(this.q2),
									UnitFormatter.formatHertz(this.cutoffFreq * this.freqFactor)),
									"C1,C2,C3",
									UnitFormatter.formatFarad(this.c1),
									FaradUnit.values(),
									new String[] { "C1,C2,C3",
														   TheApp.formatString(R.string.TuneHdrF1, "1"), TheApp.loadString(R.string.TuneHdrQ),
														   TheApp.formatString(R.string.TuneHdrF1, "2") });
				outputs = new Choice[] { gain_out, qf_out, c_out };
			}
			else outputs = new Choice[] { gain_out, qf_out };
		}
		else outputs = new Choice[] { qf_out };
		return outputs;
	}

	@Override
	public final void runSweep(final int mode, final double value,
	                           final double[] resSeries, final double[] capSeries, final double[] auxSeries, final Listener listener)
	{
		if (mode == 1)
		{
			// Mode 1 hands the gain search to CircuitElement.reportEvaluated over the range from
			// value to ten times value, formatted as resistance.
			CircuitElement.reportEvaluated(listener, this, value, value * 10, UnitFormatter::formatResistance, resSeries);
			return;
		}

		// target denominator coefficients:
		final double wC = 2 * Math.PI * this.cutoffFreq * this.freqFactor;
		final double t1 = 1 / (2 * Math.PI * this.stage1Freq);
		final double t2 = 1 / (wC * this.q2);
		final double t3 = 1 / (wC * wC);
		final double b1 = t1 + t2;
		final double b2 = t2 * t1 + t3;
		final double b3 = t1 * t3;

		final double att = Math.min(Math.min(b1, b2), b3) / 1000;

		// Modes 2 and 3 only report to the listener; no field of this stage changes.
		if (mode == 2)
		{
			// equal resistors, solve for the capacitors:
			final double kr = this.r5 / this.r4;

			final double[] vector3 = new double[3];
			// Walks the resistor series from floorIterator(value, resSeries); each value sets all
			// three resistors, and the capacitors are solved from 1 each.
			for (final ESeries.ValueIterator c = ESeries.floorIterator(value, resSeries);;)
			{
				final double nr = c.current();

				try
				{
					final NewtonSolver.MultiFunction solver = makeSolverA(b1, b2, b3, nr, nr, nr);

					vector3[0] = 1;
					vector3[1] = 1;
					vector3[2] = 1;
					NewtonSolver.solve(solver, vector3, att, 100);

					if ((vector3[0] > 0) && (vector3[1] > 0) && (vector3[2] > 0))
					{
						final double cn1 = ESeries.roundToNearest(vector3[0], capSeries);
						final double cn2 = ESeries.roundToNearest(vector3[1], capSeries);
						final double cn3 = ESeries.roundToNearest(vector3[2], capSeries);

						final double nr2 = nr * nr;
						// The coefficients the rounded capacitors actually give, in the
						// equal-resistor forms also used by computeAll.
						final double b1tot = nr * (3 * cn2 + cn1 - (cn3 + cn3) * kr);
						final double b2tot = nr2 * ((cn2 + cn2) * (cn1 + cn3) - cn1 * cn3 * kr);
						final double b3tot = nr2 * nr * cn1 * cn2 * cn3;

						final PoleSet s = cubicSections(b1tot, b2tot, b3tot);

						// One row per valid value: the resistance, the first section's frequency,
						// and the second section's Q and frequency.
						listener.onMessage(new String[] {
							UnitFormatter.formatResistance(nr),
							UnitFormatter.formatHertz(s.frequencies[0]),
							UnitFormatter.formatScientific(s.qFactors[1]),
							UnitFormatter.formatHertz(s.frequencies[1])
						});
					}
					// else ignore this iteration, no new solution found
				}
				catch (final Exception cause)
				{
					// skip this value
				}

				// Stops at the end of the series or once the listener stops running; a value that
				// throws or solves to a non-positive result produces no row.
				if ((!c.hasNext()) || !listener.isRunning())
					break;
			} // endfor c
		}
		else if (mode == 3)
		{
			// equal capacitors, solve for the resistors:
			final double k = 1 - this.r5 / this.r4;

			final double[] vector3 = new double[3];
			// Same walk over the capacitor series, with the resistors solved from 1 MΩ each.
			for (final ESeries.ValueIterator c = ESeries.floorIterator(value, capSeries);;)
			{
				final double nc = c.current();

				try
				{
					final NewtonSolver.MultiFunction solver = makeSolverB(b1, b2, b3, nc, nc, nc);

					vector3[0] = 1e6;
					vector3[1] = 1e6;
					vector3[2] = 1e6;
					NewtonSolver.solve(solver, vector3, att, 100);

					if ((vector3[0] > 0) && (vector3[1] > 0) && (vector3[2] > 0))
					{
						final double rn1 = ESeries.roundToNearest(vector3[0], resSeries);
						final double rn2 = ESeries.roundToNearest(vector3[1], resSeries);
						final double rn3 = ESeries.roundToNearest(vector3[2], resSeries);

						final double nc2 = nc * nc;
						// Equal-capacitor coefficients with k = 1 - R5/R4, as in computeAll.
						final double b1nor = nc * (rn1 + (rn1 + rn2) * k + rn3);
						final double b2nor = nc2 * ((rn2 * k + rn3 + rn3) * rn1 + rn2 * rn3);
						final double b3nor = nc2 * nc * rn1 * rn2 * rn3;

						final PoleSet s = cubicSections(b1nor, b2nor, b3nor);

						listener.onMessage(new String[] {
							UnitFormatter.formatFarad(nc),
							UnitFormatter.formatHertz(s.frequencies[0]),
							UnitFormatter.formatScientific(s.qFactors[1]),
							UnitFormatter.formatHertz(s.frequencies[1])
						});
					}
					// else ignore this solution
				}
				catch (Exception ex)
				{
					// skip this value
				}

				if ((!c.hasNext()) || !listener.isRunning())
					break;
			} // endfor c
		}
	} // runSweep

	@Override
	public final Complex[] getComplexResponses(final int unused, final double[] freq)
	{
		// The helper receives the gain, then the coefficients from the highest power down: s^3
		// (d), s^2 (c) and s (b).
		final double g = nominalGain();
		final double b = sumTerm();
		final double c = denominatorTerm();
		final double d = numeratorTerm();

		return secondOrderBandComplex(freq, g, d, c, b);
	}

	@Override
	public final MutableValue[] getSamples(final int unused, final double start, final double stop, final int points)
	{
		// Same gain and coefficient order as getComplexResponses.
		final double g = nominalGain();
		final double b = sumTerm();
		final double c = denominatorTerm();
		final double d = numeratorTerm();

		return thirdOrderHighPassPoints(start, stop, points, g, d, c, b);
	}

	@Override
	public final double[] getMagnitudes(final int unused, final double[] freq)
	{
		// Same coefficient order, without the gain.
		final double b = sumTerm();
		final double c = denominatorTerm();
		final double d = numeratorTerm();

		return biquadMagnitude(freq, d, c, b);
	}
}
