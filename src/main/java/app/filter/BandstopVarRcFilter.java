/*
 * Designs an R-C bandstop stage whose notch frequency is tuned by the potentiometer VR1 between
 * two bounds read as F1 and F2, and evaluates its curves. Design steps (computeAll, setSweep,
 * setValue) keep each component's exact value in a field ending in _1 and its series-rounded value
 * in the plain field. The rounded values feed frequencyAt and all curve methods. The solver
 * equations set frequencyAt(0) to the minimal and frequencyAt(1) to the maximal frequency, and the
 * residual methods read mR1 or mR2 from the fields, so that resistor must be stored before
 * solving. loadProperties must run before computeAll or setSweep, since both divide by minFreq and
 * maxFreq.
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
import math.SolverException;

import model.CalcException;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.exp;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

// variable R-C bandstop filter (extends FilterStage)
final class BandstopVarRcFilter extends FilterStage
{
    BandstopVarRcFilter(int order)
    {   // call base class constructor to store component parameters
        super(BandstopFilterType.BandstopVarRCFilter, order);
        // setup parameters of filter
        AbstractMap pset = getPropertySet();
        // The bounds 1 and 1E9 and the default texts 25 and 100 go to Message; loadProperties
        // later reads the values back by the keys F1 and F2.
        var minFreq = new Message(3, R.string.FltInFreqMin, "25", 1d, 1E9d);
        pset.put("F1", minFreq);
        var maxFreq = new Message(3, R.string.FltInFreqMax, "100", 1d, 1E9d);
        pset.put("F2", maxFreq);
    }

    // minimal frequency
    private double minFreq;
    // maximal frequency
    private double maxFreq;

    /** returns the center frequency at middle position of VR1 */
    @Override
    final double computePeakQ()
    {
        // Returns a frequency in hertz: frequencyAt(0.5) adds half of VR1 to each of R1 and R2.
        return frequencyAt(0.5d);
    }

    /** handles a parametric value sweep resulting in new parameters */
    @Override
    public final void setSweep(String id, double value, double[] rSeries,
                               double[] cSeries,
                               double[] lSeries) throws CalcException
    {
        // R3 and VR1 cannot be swept; every branch below computes them.
        if (id.equals("R3") || id.equals("VR1"))
        {   // exit on not supported parameter
            throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
        }
        // Zero would also divide by zero in wWwn / value and wWwn / (value * 10) below.
        if (value <= 0)
        {   // invalid sweep value
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        // Dividing 1/(2πf) by a capacitance gives a resistance scale for that frequency. Example:
        // minFreq 25 Hz gives wM ≈ 0.006366 s, and maxFreq 100 Hz gives wWwn ≈ 0.0015915 s.
        double wM = 1 / (2 * PI * minFreq);
        double wWwn = 1 / (2 * PI * maxFreq);
        if ("C".equals(id))
        {
            // With C fixed, the solver finds R2 and VR1 for the current R1. Example: C = 100 nF
            // and maxFreq 100 Hz give wWwnDivC ≈ 15915 Ω.
            double wWwnDivC = wWwn / value;
            double wMDivC = wM / value;
            // Both unknowns start at 1000, and solve overwrites this array with the solution.
            double[] coeffs = new double[] { 1000, 1000 };
            try
            {   // call a non-linear solver
                // The tolerance is a thousandth of the smaller target scale; this call allows 200
                // iterations, twice the budget of the other solver calls.
                double eps = min(wWwnDivC, wMDivC) / 1000;
                NewtonSolver.solve(residualFunction(wWwnDivC, wMDivC), coeffs, eps, 200);
                // copy solved resistances
                double a = coeffs[0];
                double b = coeffs[1];
                // Negative or NaN results fail this test and fall through to the error below, the
                // same as a solver failure.
                if (a > 0 && b > 0)
                {
                    mC_1 = value;
                    mC = value;
                    // calculate and round resistances
                    if (minFreq != maxFreq)
                    {   // correct range
                        mVR1_1 = b;
                        mVR1 = ESeries.roundToNearest(b, rSeries);
                        mR2_1 = a;
                        mR2 = ESeries.roundToNearest(a, rSeries);
                    }
                    else
                    {   // degenerated to single frequency
                        // Equal bounds leave no tuning range, so the whole VR1 share moves into R2
                        // and the potentiometer is set to zero.
                        mR2 = ESeries.roundToNearest(mR2_1 = b + a, rSeries);
                        mVR1_1 = 0;
                        mVR1 = 0;
                    }
                    // calculate related R3
                    mR3 = ESeries.roundToNearest(mR3_1 = defaultR3(), rSeries);
                    return;
                }
            }
            catch (SolverException ex)
            {   // solver may fail
            }
            // Reached after a solver failure or a non-positive result; the message names the swept
            // capacitance.
            throw new CalcException(TheApp.formatString(R.string.SchExValTooBig2, id, UnitFormatter.formatFarad(value)));
        }
        else if ("R1".equals(id))
        {
            // residualFunction reads mR1, so R1 is stored before searchDesign solves for R2 and
            // VR1.
            mR1_1 = value;
            mR1 = value;
            searchDesign(wM, wWwn, rSeries, cSeries);
        }
        else if ("R2".equals(id))
        {   // search the optimal setting of the remaining components
            // The field is set before the scan because the error sum below reads mR2, and
            // residualForR2 uses it as the fixed resistor.
            mR2_1 = value;
            mR2 = value;
            double[] coeffs = new double[] { 1000, 1000 };
            // The start capacitance is chosen so that R2 comes out about ten times the given
            // value's scale. The scan then walks down the capacitor series until C falls to a fifth
            // of this start, about 0.7 decades.
            double startC = wWwn / (value * 10);
            // Example: maxFreq 100 Hz and R2 = 1 kΩ give startC ≈ 159 nF and decay ≈ 31.8 nF.
            double decay = startC / 5;
            ESeries.ValueIterator iterator = ESeries.floorIterator(startC, cSeries);
            double bestDiff = Double.MAX_VALUE;
            double cap;
            do
            {
                // Each pass takes the iterator's previous value. A continue below jumps to the
                // while test, so skipped values still move the scan toward decay.
                cap = iterator.previous();
                double wWwnDivC = wWwn / cap;
                double wMDivC = wM / cap;
                double sqrA = wWwnDivC * wWwnDivC;
                // residualFunction divides by 3 itself, but these targets are passed already
                // divided; sqrA and sqrB stay undivided for the error sum.
                double a = sqrA / 3;
                double sqrB = wMDivC * wMDivC;
                double b = sqrB / 3;
                double r1, vr1;
                try
                {   // call a non-linear solver
                    double eps = min(a, b) / 1000;
                    // coeffs is kept across passes, so each solve starts from the previous
                    // capacitor's solution; here it holds R1 and VR1.
                    NewtonSolver.solve(new ResponseTask(this, a, b), coeffs, eps, 100);
                    r1 = coeffs[0];
                    vr1 = coeffs[1];
                }
                catch (SolverException ex)
                {   // solver may fail, continue in iteration
                    continue;
                }
                // The test is written negated so that NaN results are skipped as well as
                // non-positive ones.
                if (!(r1 > 0) || !(vr1 > 0))
                {
                    continue;
                }
                double r1Rounded, vr1Rounded;
                if (minFreq == maxFreq)
                {   // put all into R1 at single frequency
                    // At a single frequency, VR1 is folded into R1, the free resistor in this
                    // sweep.
                    r1 += vr1;
                    r1Rounded = ESeries.roundToNearest(r1, rSeries);
                    vr1 = 0;
                    vr1Rounded = 0;
                }
                else
                {
                    r1Rounded = ESeries.roundToNearest(r1, rSeries);
                    vr1Rounded = ESeries.roundToNearest(vr1, rSeries);
                }
                // calculate absolute errors
                double r2 = mR2;
                // Each term is the relative deviation of a rounded product from its target. An
                // exact match gives 0, and a product 5 % too large gives |1/1.05 − 1| ≈ 0.048.
                double errorABS = abs(sqrA / (3 * r1Rounded * (r2 + vr1Rounded)) - 1)
                        + abs(sqrB / (r2 * 3 * (vr1Rounded + r1Rounded)) - 1);
                // Only a strictly smaller error replaces the stored design, so on a tie the
                // earlier capacitor wins.
                if (!(errorABS < bestDiff))
                {
                    continue;
                }
                // progressively stores best results
                mR1_1 = r1;
                mR1 = r1Rounded;
                mVR1_1 = vr1;
                mVR1 = vr1Rounded;
                mC_1 = cap;
                mC = cap;
                bestDiff = errorABS;
            }
            while (cap > decay);
            // calculate related R3
            mR3 = ESeries.roundToNearest(mR3_1 = defaultR3(), rSeries);
        }
    }

    /** returns the nominal gain */
    @Override
    final double nominalGain()
    {
        // This matches getComplexResponses at w = 0, where numerator and denominator are both 1.
        return 1;
    }

    /** rounds all calculated values to the given series */
    @Override
    public final void sweepAll(double[] rSeries, double[] cSeries,
                               double[] lSeries)
    {
        // Re-rounds the stored exact values to the new series; R3 is rounded from its own exact
        // value rather than recomputed.
        mC = ESeries.roundToNearest(mC_1, cSeries);
        mR1 = ESeries.roundToNearest(mR1_1, rSeries);
        mR2 = ESeries.roundToNearest(mR2_1, rSeries);
        mR3 = ESeries.roundToNearest(mR3_1, rSeries);
        mVR1 = ESeries.roundToNearest(mVR1_1, rSeries);
    }

    /** returns the labels of the curves */
    @Override
    public final String[] getLabels()
    {
        // Equal bounds give one curve and no labels. The three labels follow types 0, 1 and 2 in
        // getComplexResponses, getMagnitudes and getSamples.
        if (minFreq != maxFreq)
        {
            return new String[] { TheApp.loadString(R.string.FltResMin),
                TheApp.loadString(R.string.FltResMid), TheApp.loadString(R.string.FltResMax) };
        }
        return null;
    }

    /** returns the number of curves */
    @Override
    public final int getTypeCode()
    {
        if (minFreq != maxFreq)
        {   // minimal, middle and maximal position of VR1
            return 3;
        }
        return 1;
    }

    /** calculates a complete new design */
    @Override
    public final void computeAll(double[] rSeries, double[] cSeries,
                                 double[] lSeries)
    {
        double wM = 1 / (2 * PI * minFreq);
        double wWwn = 1 / (2 * PI * maxFreq);
        // Only rSeries decides whether a series is used; cSeries is not checked here.
        if (rSeries != null)
        {   // start with rounded R1
            // R1 is fixed at 1 kΩ, then searchDesign picks C, R2 and VR1 around it.
            mR1_1 = 1000;
            mR1 = ESeries.roundToNearest(1000, rSeries);
            searchDesign(wM, wWwn, rSeries, cSeries);
        }
        else
        {   // set resistance
            mR1_1 = 1000;
            mR1 = 1000;
            // The first pass halves this, so the first C tried is wWwn/10000; maxFreq 100 Hz gives
            // about 159 nF.
            mC_1 = wWwn / 5000;
            // Kept across passes so each solve starts from the last result.
            double[] coeffs = new double[] { 1000, 1000 };
            while (true)
            {   // halve the capacitance until the solver yields positive resistances
                // Without a series, roundToNearest receives null cSeries; the exact halved value is
                // kept in mC_1.
                mC = ESeries.roundToNearest(mC_1 *= 0.5, cSeries);
                // The targets use mC, the value returned by roundToNearest.
                double wWwnDivC = wWwn / mC;
                double wMDivC = wM / mC;
                try
                {   // call a non-linear solver
                    double eps = min(wWwnDivC, wMDivC) / 1000;
                    NewtonSolver.solve(residualFunction(wWwnDivC, wMDivC), coeffs, eps, 100);
                    // copy solved resistances
                    mR2 = mR2_1 = coeffs[0];
                    mVR1 = mVR1_1 = coeffs[1];
                }
                catch (SolverException ex)
                {   // solver may fail: give it another chance
                    continue;
                }
                // A failed solve halves C again instead of keeping the previous R2 and VR1. NaN
                // passes this test.
                if (!(mR2 < 0) && !(mVR1 < 0))
                {
                    // searchDesign folds VR1 into R2, but this path folds it into R1.
                    if (minFreq == maxFreq)
                    {   // put all into R1 at single frequency
                        mR1 = mR1_1 = mR1 + mVR1;
                        mVR1_1 = 0;
                        mVR1 = 0;
                    }
                    // calculate related R3
                    mR3 = mR3_1 = defaultR3();
                    return;
                }
            }
        }
    }

    /** sets a single component value */
    @Override
    public final void setValue(String id, double value) throws CalcException
    {
        // VR1 accepts zero, and every other id must be positive. With VR1 = 0, frequencyAt gives
        // the same value at every position.
        if (id.equals("VR1"))
        {
            if (value < 0)
            {   // invalid value
                throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, id, UnitFormatter.formatResistance(value)));
            }
            mVR1_1 = value;
            mVR1 = value;
            // defaultR3 reads mVR1, so the new value is stored first.
            mR3 = mR3_1 = defaultR3();
            return;
        }
        if (value <= 0)
        {   // invalid value
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        // R3 and unknown ids reach default and leave every field unchanged.
        switch (id)
        {   // matches identifiers
            // Changing C does not affect R3, so the method returns before R3 is recalculated.
            case "C":
                mC_1 = value;
                mC = value;
                return;
            case "R1":
                mR1_1 = value;
                mR1 = value;
                break;
            case "R2":
                mR2_1 = value;
                mR2 = value;
                break;
            default:
                // exit on unknown parameter id
                return;
        }
        // Example: R1 = 1 kΩ, R2 = 2.2 kΩ and VR1 = 4.7 kΩ give R3 = 7.9 kΩ × 6 = 47.4 kΩ.
        mR3 = mR3_1 = defaultR3();
    }

    /** reads the frequency range */
    @Override
    public final void loadProperties(ParamMap properties) throws CalcException
    {   // read minimal frequency
        minFreq = properties.getDouble("F1");
        // read maximal frequency
        maxFreq = properties.getDouble("F2");
        // Equal bounds are accepted and lead to the single-frequency branches of the design
        // methods.
        if (minFreq > maxFreq)
        {
            throw new CalcException(TheApp.loadString(R.string.FltExMinMax));
        }
    }

    // builds the solver equations for R2 and VR1 at given R1
    private NewtonSolver.MultiFunction residualFunction(double a, double b)
    {
        // Squares and divides by 3 here, so callers pass plain 1/(2πf·C) values. The lambda
        // captures a2 and b2 and reads mR1 on each call.
        double a2 = a * a / 3;
        double b2 = b * b / 3;
        return (values, residuals) -> residualForR1(a2, b2, values, residuals);
    }

    // residuals of R2 and VR1 at given R1
    private void residualForR1(double a, double b, double[] values, double[] residuals)
    {
        double r2 = values[0];
        double vr1 = values[1];
        // Zero when R1·(R2+VR1) = a. Then frequencyAt(1) = 1/(2πC·√(3a)) = 1/(2π·wWwn) = maxFreq,
        // and the second residual likewise makes frequencyAt(0) equal minFreq.
        residuals[0] = (r2 + vr1) * mR1 - a;
        residuals[1] = r2 * (mR1 + vr1) - b;
    }

    // residuals of R1 and VR1 at given R2
    private void residualForR2(double a, double b, double[] values, double[] residuals)
    {
        double r1 = values[0];
        double vr1 = values[1];
        double r2 = mR2;
        // These are the same two equations as residualForR1, but R2 is fixed from mR2 and R1 is
        // the first unknown.
        residuals[0] = (r2 + vr1) * r1 - a;
        residuals[1] = r2 * (r1 + vr1) - b;
    }

    /** calls the residual function for R1 and VR1 at given R2 */
    public static void solveResidualFor(BandstopVarRcFilter filter, double a, double b,
                                        double[] values, double[] residuals)
    {
        // Gives code outside the class access to the private residualForR2 for a given filter.
        filter.residualForR2(a, b, values, residuals);
    }

    // calculates default value of depth resistor R3
    private double defaultR3()
    {
        // Uses the rounded values, so R3 follows what rounding produced rather than the exact
        // solution.
        return (mR1 + mR2 + mVR1) * 6;
    }

    // iterates C and resistors to get optimal design
    private void searchDesign(double wM, double wWwn, double[] rSeries, double[] cSeries)
    {
        double[] coeffs = new double[] { 1000, 1000 };
        // Example: maxFreq 100 Hz and R1 = 1 kΩ give startC ≈ 159 nF and decay ≈ 31.8 nF. The scan
        // stops after the first capacitor not above decay.
        double startC = wWwn / (mR1 * 10);
        double decay = startC / 5;
        ESeries.ValueIterator iterator = ESeries.floorIterator(startC, cSeries);
        double bestDiff = Double.MAX_VALUE;
        double cap;
        do
        {
            cap = iterator.previous();
            double wWwnDivC = wWwn / cap;
            double wMDivC = wM / cap;
            double r2;
            try
            {   // call a non-linear solver
                double eps = min(wWwnDivC, wMDivC) / 1000;
                // coeffs is reused, so each solve starts from the previous capacitor's R2 and VR1.
                NewtonSolver.solve(residualFunction(wWwnDivC, wMDivC), coeffs, eps, 100);
                r2 = coeffs[0];
            }
            catch (SolverException ex)
            {   // solver may fail, continue in iteration
                continue;
            }
            double vr1 = coeffs[1];
            // Stays 0 in single-frequency designs, so the stored exact VR1 matches its rounded
            // value of 0.
            double vr1I = 0;
            if (!(r2 > 0) || !(vr1 > 0))
            {
                continue;
            }
            double r2Rounded, vr1Rounded;
            if (minFreq == maxFreq)
            {   // put all into R2 at single frequency
                r2 += vr1;
                r2Rounded = ESeries.roundToNearest(r2, rSeries);
                vr1Rounded = 0;
            }
            else
            {
                r2Rounded = ESeries.roundToNearest(r2, rSeries);
                vr1Rounded = ESeries.roundToNearest(vr1, rSeries);
                vr1I = vr1;
            }
            // calculate absolute errors
            double r1 = mR1;
            // The first term checks the maxFreq target and the second the minFreq target; a
            // perfect rounded match scores 0.
            double errorABS = abs(wWwnDivC * wWwnDivC / (r1 * 3 * (vr1Rounded + r2Rounded)) - 1)
                    + abs(wMDivC * wMDivC / (3 * r2Rounded * (r1 + vr1Rounded)) - 1);
            // progressively stores best results
            if (errorABS < bestDiff)
            {
                // This is the exact R2, which includes the folded VR1 when the bounds are equal.
                mR2_1 = r2;
                mR2 = r2Rounded;
                mVR1_1 = vr1I;
                mVR1 = vr1Rounded;
                mC_1 = cap;
                mC = cap;
                bestDiff = errorABS;
            }
        }
        while (cap > decay);
        // calculate related R3
        mR3 = ESeries.roundToNearest(mR3_1 = defaultR3(), rSeries);
    }

    // builds the schematic
    static ArrayList buildSchematicParts()
    {   // create empty list
        // R1 and R2 stand at x 100 and 250 with a vertical capacitor below each. The horizontal C
        // and R3 sit at x 150, and VR1 sits above with ground. All three capacitors carry the
        // label C, matching the single value mC used in the calculations.
        var items = new ArrayList<>();
        items.add(new CompositeShape(100f, 50f, Shape.resistorVertical, "R1", 20f, -20f, 20f, -40f));
        items.add(new CompositeShape(250f, 50f, Shape.resistorVertical, "R2", 20f, -20f, 20f, -40f));
        items.add(new CompositeShape(150f, 150f, Shape.resistorHorizontal, "R3", 0f, 20f, 0f, -35f));
        items.add(new CompositeShape(150f, -25f, Shape.potentiometer, "VR1", -25f, -35f, 60f, -35f));
        items.add(new CompositeShape(100f, 125f, Shape.capacitorVertical, "C", -25f, 0f, -10f, -40f, 1));
        items.add(new CompositeShape(150f, 75f, Shape.capacitorHorizontal, "C", -15f, 10f, 25f, 10f));
        items.add(new CompositeShape(250f, 125f, Shape.capacitorVertical, "C", 10f, 0f, 10f, -40f));
        items.add(new CompositeShape(175f, -75f, Shape.ground));
        // connection lines
        items.add(new Line(new float[] { 0f, 125f }, new float[] { 150f, 150f }));
        items.add(new Line(new float[] { 225f, 350f }, new float[] { 150f, 150f }));
        items.add(new Line(new float[] { 100f, 125f }, new float[] { 75f, 75f }));
        items.add(new Line(new float[] { 200f, 250f }, new float[] { 75f, 75f }));
        items.add(new Line(new float[] { 100f, 125f }, new float[] { -25f, -25f }));
        items.add(new Line(new float[] { 225f, 250f }, new float[] { -25f, -25f }));
        // junctions
        items.add(new Junction(100f, 75f));
        items.add(new Junction(100f, 150f));
        items.add(new Junction(250f, 75f));
        items.add(new Junction(250f, 150f));
        // Labels the frequency range item F, the same id that listProperties uses for it.
        items.add(new TextLabel("F", 175f, -150f, 2));
        return items;
    }

    // calculated component values
    private double mC_1 = -1, mR1_1 = -1;
    private double mR2_1 = -1;
    private double mR3_1 = -1;
    private double mVR1_1 = -1;
    // rounded component values
    private double mR1 = -1, mR2 = -1, mVR1 = -1, mR3 = -1, mC = -1;

    /* ------------------ Calculation of graphic representation ------------------ */

    /** calculates the phases at middle position of VR1 */
    @Override
    public final double[] getPhases(double[] freq)
    {
        double C = mC;
        // At the middle position, half of VR1 is added to each side, as in frequencyAt(0.5).
        double Qn = mR1 + mVR1 * 0.5;
        double Qd = mR2 + mVR1 * 0.5;
        double c2 = C * C;
        double c3 = c2 * C;
        double R3 = mR3;
        double rSum = Qn + Qd;
        double den3 = c3 * R3 * rSum;
        double den2 = -(c2 * (rSum * 3 + R3));
        double den1 = C * 2;
        double num3 = c3 * Qn * Qd * R3;
        double num2 = c2 * ((Qd + Qn * 2) * R3 + Qn * 3 * Qd);
        double num1 = C * (R3 + rSum * 2);
        double[] result = new double[freq.length];
        for (int i = 0, count = freq.length; i < count; i++)
        {
            double w = freq[i] * (2 * PI);
            double w2 = w * w;
            double w3 = w * w2;
            // Takes the magnitude of a quotient of two polynomials in w; an empty freq gives an
            // empty array.
            result[i] = new Complex(1 - w2 * num2, w * num1 - w3 * num3).divide(w2 * den2, w * den1 - w3 * den3).abs();
        }
        return result;
    }

    /** returns the named component */
    @Override
    public final Component findProperty(String name, boolean deep)
    {
        switch (name)
        {
            case "C":
                // Each component reports its exact value first and its rounded value second.
                return new Component(this, name, 4, mC_1, mC);
            case "R1":
                return new Component(this, name, 1, mR1_1, mR1);
            case "R2":
                return new Component(this, name, 1, mR2_1, mR2);
            case "R3":
                return new Component(this, name, 1, mR3_1, mR3);
            case "VR1":
                return new Component(this, name, 1, mVR1_1, mVR1);
            default:
                return null;
        }
    }

    /** returns the components of this filter */
    @Override
    public final ArrayList listProperties(boolean deep)
    {   // create empty list
        var items = new ArrayList<Component>();
        items.add(new Component(this, "C", 4, mC_1, mC));
        items.add(new Component(this, "R1", 1, mR1_1, mR1));
        items.add(new Component(this, "R2", 1, mR2_1, mR2));
        items.add(new Component(this, "R3", 1, mR3_1, mR3));
        items.add(new Component(this, "VR1", 1, mVR1_1, mVR1));
        // The span comes from the rounded values through frequencyAt at the two end positions.
        items.add(new Component(this, "F", -49, String.format("%1$s \u2026 %2$s", UnitFormatter.formatHertz(frequencyAt(0d)), UnitFormatter.formatHertz(frequencyAt(1d)))));
        return items;
    }

    /** returns localized text description of this filter */
    @Override
    public final ArrayList listElements(boolean deep)
    {   // create empty list
        var items = new ArrayList<StringPair>();
        // Same span as the F entry of listProperties.
        items.add(new StringPair(TheApp.loadString(R.string.FltCenterFreq), String.format("%1$s \u2026 %2$s", UnitFormatter.formatHertz(frequencyAt(0d)), UnitFormatter.formatHertz(frequencyAt(1d)))));
        return items;
    }

    // calculates the center frequency at given position of VR1
    private double frequencyAt(double position)
    {
        // Position 0 puts all of VR1 in series with R1, and position 1 puts it all with R2.
        // Example: C = 10 nF, R1 = R2 = 1 kΩ and VR1 = 0 give 1/(2π·10 nF·√3e6) ≈ 9.19 kHz.
        double R1 = mR1 + (1 - position) * mVR1;
        double R2 = mR2 + position * mVR1;
        return 1 / (mC * (2 * PI) * sqrt(R1 * 3 * R2));
    }

    /** builds the schematic */
    @Override
    public final ArrayList listChildren(boolean deep)
    {
        return buildSchematicParts();
    }

    /** calculates the complex responses at given position of VR1 */
    @Override
    public final Complex[] getComplexResponses(int type, double[] freq)
    {
        // Type 0 selects position 0 (minFreq end), type 2 selects position 1 (maxFreq end), and
        // any other type selects the middle.
        double x;
        switch (type)
        {
            case 0:
                x = 0d;
                break;
            case 2:
                x = 1d;
                break;
            default:
                x = 0.5;
                break;
        }
        double C = mC;
        double R3 = mR3;
        double rn = mR1 + (1 - x) * mVR1;
        double rd = mR2 + x * mVR1;
        double c2 = C * C;
        double cR = c2 * C * rn * rd;
        double num3 = cR * R3;
        // The numerator's real part 1 − w²·3C²·rn·rd is zero exactly at frequencyAt(x), which
        // places the notch.
        double num2 = C * 3 * C * rn * rd;
        double rSum = rn + rd;
        double num1 = C * 2 * rSum;
        double den3 = cR * R3;
        double den2 = c2 * ((rd + rn * 2) * R3 + rn * 3 * rd);
        double den1 = C * (R3 + rSum * 2);
        int count = freq.length;
        Complex[] result = new Complex[count];
        for (int i = 0; i < count; i++)
        {
            double w = freq[i] * (2 * PI);
            double w2 = w * w;
            double w3 = w * w2;
            // Each entry is a fresh Complex; CompositeFilter.getComplexResponses multiplies such
            // entries in place.
            result[i] = new Complex(1 - w2 * num2, w * num1 - w3 * num3)
                    .divide(1 - w2 * den2, w * den1 - w3 * den3);
        }
        return result;
    }

    /** calculates the transient samples at given position of VR1 */
    @Override
    public final MutableValue[] getSamples(int type, double minFreq, double maxFreq, int count)
    {
        // The parameters minFreq and maxFreq hide the fields of the same name, so the sample axis
        // runs over the arguments; type picks the VR1 position as in getComplexResponses.
        double x;
        switch (type)
        {
            case 0:
                x = 0d;
                break;
            case 2:
                x = 1d;
                break;
            default:
                x = 0.5;
                break;
        }
        var array = new MutableValue[count];
        // r1 sums VR1's share on R2's side with R2 and R3, and r2 sums the R1 side; times C they
        // give the two time constants.
        double r1 = mVR1 * x + mR2 + mR3;
        double r2 = mVR1 * (1 - x) + mR1;
        double c = mC;
        double w1 = r1 * c;
        double w2 = max(r2, mVR1 * x + mR2) * c / 27;
        double freq = minFreq;
        // Samples start at minFreq and step by a count-th of the span, so the last lies one step
        // below maxFreq. Example: 0 to 1 with count 4 gives 0, 0.25, 0.5 and 0.75.
        double deltaFreq = (maxFreq - minFreq) / count;
        for (int i = 0; i < count; i++)
        {
            // At an argument of 0 this gives 1 + 1 − 1 = 1.
            double y = exp(-freq / w2) + 1 - exp(-freq / w1);
            array[i] = new MutableValue(freq, y);
            freq += deltaFreq;
        }
        return array;
    }

    /** calculates the values at given position of VR1 */
    @Override
    public final double[] getMagnitudes(int type, double[] freq)
    {
        double x;
        switch (type)
        {
            case 0:
                x = 0d;
                break;
            case 2:
                x = 1d;
                break;
            default:
                x = 0.5;
                break;
        }
        double C = mC;
        double R3 = mR3;
        double rn = mR1 + (1 - x) * mVR1;
        double rd = mR2 + x * mVR1;
        double c2 = C * C;
        double cR = c2 * C * rn * rd;
        double num3 = cR * R3;
        double num2 = C * 3 * C * rn * rd;
        double rSum = rn + rd;
        double num1 = C * 2 * rSum;
        double den3 = cR * R3;
        double den2 = c2 * ((rd + rn * 2) * R3 + rn * 3 * rd);
        double den1 = C * (R3 + rSum * 2);
        int count = freq.length;
        double[] result = new double[count];
        for (int i = 0; i < count; i++)
        {
            double w = freq[i] * (2 * PI);
            double w2 = w * w;
            double w3 = w2 * w;
            // denIm and numIm are the negated imaginary parts used in getComplexResponses.
            double denIm = den3 * w3 - den1 * w;
            double denRe = 1 - den2 * w2;
            double denSq = denRe * denRe + denIm * denIm;
            double numIm = w3 * num3 - w * num1;
            double numRe = 1 - w2 * num2;
            double denAbs = sqrt(denSq);
            // slopeIm is the derivative of denIm with respect to w, and slopeRe is the negated
            // derivative of denRe.
            double slopeIm = den3 * 3 * w2 - den1;
            double slopeRe = den2 * 2 * w;
            double slopeAbs = (slopeIm * denIm - slopeRe * denRe) / (denAbs * denAbs * denAbs);
            double norm = sqrt(denSq) * denSq / denSq;
            // The first term is (numRe·numIm' − numIm·numRe')/|N|², the derivative of the
            // numerator's angle, with numRe' = −2w·num2 and numIm' = 3w²·num3 − num1.
            result[i] = (w * 2 * num2 * numIm + numRe * (w2 * 3 * num3 - num1)) / (numIm * numIm + numRe * numRe)
                    - (slopeIm / denAbs - denIm * slopeAbs) * denRe / norm + denIm * (-slopeRe / denAbs - denRe * slopeAbs) / norm;
        }
        return result;
    }
}
