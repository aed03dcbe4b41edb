/*
 * Sizes a passive second-order RLC lowpass stage, in which R1 and L1 run in series from the source
 * into R2 in parallel with C1, for a target DC gain, Q and frequency, using preferred-series part
 * values. loadProperties must run first: it checks gain against Q and fills the target fields that
 * computeAll, setSweep, simulate and runSweep read. Those sizing methods write paired nominal and
 * rounded component fields, and the response and simulation methods then read the rounded ones. A
 * gain of zero means no gain target, which switches computeAll and setSweep from closed-form
 * solving to a search over resistor series values scored by relative error in Q and 3 dB
 * frequency.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.Inductor;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import math.Complex;
import model.CalcException;
import model.Choice;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.InductanceUnit;
import model.OhmUnit;
import model.Mapping;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Every public method here reads or writes the same eight component fields, so calls are not
 * independent: each sizing call overwrites what the previous one chose.
 */
final class TwoPoleRlcLowpass extends FilterStage implements Mapping,
        Solver, Simulation
{
    /**
     * Chooses the root of the inductance equation: the first label selects the larger L1 (1 +
     * root), the second the smaller (1 − root); loadProperties compares the raw "L" property
     * against the first label.
     */
    private final String[] strategyLabels = {
            TheApp.loadString(R.string.FltInStrategyRLCHighL),
            TheApp.loadString(R.string.FltInStrategyRLCLowL)};

    /**
     * After loadProperties this holds the entered frequency multiplied by freqScale; code that
     * needs the entered value divides by freqScale again, as the search error terms and getOutputs
     * do.
     */
    private double cornerFreq = 0;
    private double qFactor = 0;
    /**
     * Target DC gain R2/(R1+R2); zero means no gain target, which sends computeAll and setSweep
     * into their search branches and makes getOutputs return null.
     */
    private double gain = 0;
    private double freqScale = 0;
    /**
     * True picks the + root for L1 per ohm of total resistance, giving the larger inductor and the
     * smaller capacitor.
     */
    private boolean highLStrategy = false;

    /**
     * Ideal values from the design equations, -1 until a sizing call sets them; sweepAll rounds
     * these to produce the Value fields.
     */
    private double c1Nominal = -1, r1Nominal = -1, r2Nominal = -1, l1Nominal = -1;
    /**
     * Values actually used, mostly series-rounded: they feed the stamped circuit, the response
     * curves, calcQ, computePeakQ and nominalGain.
     */
    private double c1Value = -1, r1Value = -1, r2Value = -1, l1Value = -1;

    TwoPoleRlcLowpass(int subType)
    {
        super(FilterType2.LowpassTwoPoleRLC, subType);
        // Registers the editable inputs on the inherited property map: gain as a ratio and in dB,
        // frequency, Q from 0.5 to 50 with 0.7071 as default, and the L-strategy choice defaulting
        // to the first label.
        AbstractMap map = getPropertySet();
        map.put("Gain", new Message(3, R.string.FltInGain, "", 0.001,
                1));
        map.put("GainDb", new Message(3, R.string.FltInGainDb, "",
                -60, 60));
        map.put("Freq", new Message(3, R.string.FltInCornerFreq,
                "150000", 1, 1000000000));
        map.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50));
        map.put("L", new Message(5, R.string.FltInStrategyRLC,
                strategyLabels[0], strategyLabels));
    }

    //=============================================================
    // Static methods.
    //=============================================================

    //-------------------------------------------------------------
    // Build a schematic in the shape of this object.
    //-------------------------------------------------------------
    static ArrayList buildSchematic()
    {
        // Parts follow the circuit getCircuit stamps: R1 and L1 along the top wire, C1 and R2 each
        // dropping to its own ground symbol, with junctions where they tap the top wire.
        ArrayList al = new ArrayList<>();

        al.add(new CompositeShape(75.0f, 150.0f,
                Shape.resistorHorizontal, "R1", 0, 20.0f, 0, -35.0f));
        al.add(new CompositeShape(400.0f, 125.0f,
                Shape.resistorVertical, "R2", 20.0f, -30.0f, 20.0f, -50.0f));
        al.add(new CompositeShape(175.0f, 150.0f,
                Shape.inductorHorizontal, "L1", 0, 20.0f, 0, -30.0f));
        al.add(new CompositeShape(300.0f, 100.0f,
                Shape.capacitorVertical, "C1", 10.0f, 0, 10.0f, -40.0f));

        al.add(new CompositeShape(300.0f, 50.0f, Shape.ground));
        al.add(new CompositeShape(400.0f, 50.0f, Shape.ground));

        al.add(new Line(new float[] {0, 50.0f}, new float[] {150, 150.0f}));
        al.add(new Line(new float[] {300, 300, 500},
                new float[] {125, 150, 150.0f}));

        al.add(new Junction(300, 150));
        al.add(new Junction(400, 150));

        // These labels carry the same names G, F, Q and F3 that listProperties gives its
        // display-only entries.
        al.add(new TextLabel("G", 100, -25));
        al.add(new TextLabel("F", 100, -50));
        al.add(new TextLabel("Q", 100, -75));
        al.add(new TextLabel("F3", 100, -100));

        return al;
    }

    //-------------------------------------------------------------
    // Highest gain that still allows the requested Q-Factor.
    //-------------------------------------------------------------
    private double calcOneMinusInvSq()
    {
        // Returns 1 − 1/(2Q)², the gain at which the square-root term 1 − (1 − gain)·4Q² used for
        // L1 reaches zero; Q = 1 gives 0.75 and Q = 0.7071 gives about 0.5.
        double qx2 = qFactor + qFactor;
        return 1.0 - 1.0 / (qx2 * qx2);
    }

    //-------------------------------------------------------------
    // Actual Q-Factor when circuit is built with current values.
    //-------------------------------------------------------------
    private double calcQ()
    {
        // sqrt(a2)/a1 with a2 = 1/ω0² and a1 = 1/(ω0·Q) equals Q, so this reads Q back from the
        // rounded values rather than using qFactor.
        return Math.sqrt(calcParallelProduct()) / calcCapRatio();
    }

    //-------------------------------------------------------------
    // Coefficient of s in the denominator of the transfer function
    // when circuit is built with current values.
    //-------------------------------------------------------------
    private double calcCapRatio()
    {
        // The transfer function is R2 / (R1 + R2 + s(L1 + C1·R1·R2) + s²·L1·C1·R2); dividing
        // through by R1 + R2 leaves the DC gain over 1 + a1·s + a2·s², and this returns a1.
        return (l1Value + c1Value * r1Value * r2Value) / (r1Value + r2Value);
    }

    //-------------------------------------------------------------
    // Coefficient of s squared in the denominator of the transfer
    // function when circuit is built with current values.
    //-------------------------------------------------------------
    private double calcParallelProduct()
    {
        // Returns a2 of the same normalized denominator; with g = R2/(R1 + R2) it equals g·L1·C1,
        // which is why the design code sets L1·C1 = 1/(g·ω0²).
        return l1Value * c1Value * r2Value / (r1Value + r2Value);
    }

    //=============================================================
    // Simulate.
    //=============================================================

    //-------------------------------------------------------------
    // Stamp all components and connect them up.
    //-------------------------------------------------------------
    @Override
    public final void simulate(int sweepID, String[] values, double[] r,
            double[] c, double[] l) throws CalcException
    {
        try
        {
            // IDs match the Choices built by getOutputs: 1 takes R2 and R1 from the gain tuning, 2
            // to 5 hand a single L1, C1, R1 or R2 value to setSweep.
            switch (sweepID)
            {
            default:
                break;
            case 1:
                // Both resistors are kept as parsed and not rounded; L1 and C1 are derived from
                // the gain field, not from the ratio of these two values.
                r2Value = r2Nominal = UnitFormatter.parseValue(values[0]);
                r1Value = r1Nominal = UnitFormatter.parseValue(values[1]);
                // As in the other solvers, this step uses cornerFreq with freqScale already applied.
                double om0_2 = 2 * Math.PI * cornerFreq;
                double rSum = r1Nominal + r2Nominal;
                // Real whenever gain is positive, since loadProperties rejects gains at or below 1
                // − 1/(4Q²). Example: gain 0.9 and Q 0.7071 give sqrt(1 − 0.1·2) ≈ 0.894.
                double root = Math.sqrt(1 - (1 - gain) * 4 * qFactor * qFactor);
                // The two roots of the quadratic for L1/(R1+R2); with root 0.894 the factor is
                // about 1.894 for high L and 0.106 for low L.
                double lScale = highLStrategy ? root + 1.0 : 1.0 - root;
                l1Nominal = rSum / (2 * om0_2 * qFactor) * lScale;
                // From a2 = gain·L1·C1 = 1/ω0²; C1 is taken from the unrounded L1, then both are
                // rounded separately.
                c1Nominal = 1.0 / (gain * l1Nominal * om0_2 * om0_2);
                c1Value = ESeries.roundToNearest(c1Nominal, c);
                l1Value = ESeries.roundToNearest(l1Nominal, l);
                break;
            case 2:
                setSweep("L1", UnitFormatter.parseValue(values[0]), r, c, l);
                break;
            case 3:
                setSweep("C1", UnitFormatter.parseValue(values[0]), r, c, l);
                break;
            case 4:
                setSweep("R1", UnitFormatter.parseValue(values[0]), r, c, l);
                break;
            case 5:
                setSweep("R2", UnitFormatter.parseValue(values[0]), r, c, l);
                break;
            }
        }
        catch (NumberFormatException nfx)
        {
            // A parse failure of any entry surfaces as CalcException, the only checked failure
            // this method declares.
            throw new CalcException(nfx.getMessage());
        }
    }

    //-------------------------------------------------------------
    // {@inheritDoc}
    //-------------------------------------------------------------
    @Override
    public final Simulation.Sweep getCircuit()
    {
        ArrayList l = new ArrayList<>();
        // Node 1 is ground, shared by the source, R2, C1 and the meter; the source drives node 2,
        // R1 runs to node 3, L1 to output node 4, and the meter reads node 4 against ground.
        l.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        l.add(Resistor2.create(r1Value).setNode(0, 2).setNode(1, 3));
        l.add(Resistor2.create(r2Value).setNode(0, 1).setNode(1, 4));
        l.add(Inductor.ofInductance(l1Value).setNode(0, 3).setNode(1, 4));
        l.add(Capacitor.create(c1Value).setNode(0, 1).setNode(1, 4));
        l.add(new Ground().setNode(0, 1));
        l.add(new Voltmeter().setNode(0, 1).setNode(1, 4));
        return Simulation.Sweep.createGainSweep(l, getNominalValue());
    }

    //-------------------------------------------------------------
    // Get phase shift array based on frequencies array.
    //-------------------------------------------------------------
    @Override
    public final double[] getPhases(double[] r)
    {
        // x is R1 + R2, so yC = L1 + C1·R1·R2 and yL = L1·C1·R2 restore the unnormalized
        // denominator coefficients.
        double x = r1Value + r2Value;
        double yC = calcCapRatio() * x;
        double yL = calcParallelProduct() * x;
        double cr2 = c1Value * r2Value;
        double[] phases = new double[r.length];
        for (int i = 0; i < phases.length; ++i)
        {
            double om = r[i] * 2 * Math.PI;
            // At angular frequency ω this is the denominator R1 + R2 − L1·C1·R2·ω² + j(L1 +
            // C1·R1·R2)ω; dividing it by 1 + jωC1R2 gives R1 + jωL1 + R2/(1 + jωC1R2), the
            // impedance the source sees.
            Complex numerator = new Complex(x - yL * om * om, yC * om);
            // Each entry therefore stores the magnitude of that impedance in ohms; r is read as
            // frequencies in hertz, as the 2π factor shows.
            phases[i] = numerator.divide(1, cr2 * om).abs();
        }
        return phases;
    }

    //-------------------------------------------------------------
    // {@inheritDoc}
    //-------------------------------------------------------------
    @Override
    public final Component findProperty(String s, boolean minimal)
    {
        switch (s)
        {
        default:
            // Names other than the four components give null.
            return null;
        case "L1":
            return new Component(this, s, 7, l1Nominal, l1Value);
        case "C1":
            return new Component(this, s, 4, c1Nominal, c1Value);
        case "R2":
            return new Component(this, s, 1, r2Nominal, r2Value);
        case "R1":
            return new Component(this, s, 1, r1Nominal, r1Value);
        }
    }

    //-------------------------------------------------------------
    // {@inheritDoc}
    //-------------------------------------------------------------
    @Override
    public final ArrayList listProperties(boolean minimal)
    {
        ArrayList al = new ArrayList<>();
        al.add(new Component(this, "C1", 4, c1Nominal, c1Value));
        al.add(new Component(this, "R1", 1, r1Nominal, r1Value));
        al.add(new Component(this, "R2", 1, r2Nominal, r2Value));
        al.add(new Component(this, "L1", 7, l1Nominal, l1Value));
        // The remaining entries are text computed from the rounded values, matching the G, F, Q
        // and F3 labels in the schematic.
        al.add(new Component(this, "G", -49, gainLabel(nominalGain())));

        // computePeakQ gives the natural frequency 1/(2π·sqrt(a2)) in hertz, which both F and F3
        // build on.
        double f0 = computePeakQ();
        al.add(new Component(this, "F", -49, cutoffFreqLabel(f0)));
        double q = calcQ();
        al.add(new Component(this, "Q", -49, qLabel(q)));
        // F3 combines the natural frequency with the actual Q of the rounded parts, not the target
        // Q.
        al.add(new Component(this, "F3", -49, highFreq3dBLabel(f0, q)));
        return al;
    }

    //-------------------------------------------------------------
    // {@inheritDoc}
    //-------------------------------------------------------------
    @Override
    public final float[][] getPoints()
    {
        return new float[][]{{1, 1}, {1}, {1}, {1}};
    }

    //-------------------------------------------------------------
    // {@inheritDoc}
    //-------------------------------------------------------------
    @Override
    public final ArrayList listElements(boolean minimal)
    {
        ArrayList al = new ArrayList<>();
        // Rows cover gain as ratio and dB, natural frequency, 3 dB frequency as q3dBFactor(q)·f0,
        // and Q, all from the rounded values.
        double nominalGain = nominalGain();
        al.add(new StringPair(TheApp.loadString(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2,
                        UnitFormatter.formatScientific(nominalGain),
                        UnitFormatter.formatDb(
                                UnitFormatter.voltageToDb(nominalGain)))));

        double f0 = computePeakQ();
        al.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq),
                UnitFormatter.formatHertz(f0)));
        double q = calcQ();
        al.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB),
                UnitFormatter.formatHertz(
                        q3dBFactor(q) * f0)));
        al.add(new StringPair(TheApp.loadString(R.string.FltQ),
                UnitFormatter.formatScientific(q)));

        // Q above 0.5 means complex poles, so the step response overshoots; above 1/sqrt(2) the
        // magnitude also peaks, which adds the beta, gain-times-beta and peak-frequency rows.
        if (q > 0.5)
        {
            if (q > INV_SQRT2)
            {
                double beta = dampedFreqScale(q);
                al.add(new StringPair(TheApp.loadString(R.string.FltBeta),
                        TheApp.formatString(R.string.SchVal2,
                                UnitFormatter.formatScientific(beta),
                                UnitFormatter.formatDb(
                                        UnitFormatter.voltageToDb(beta)))));
                double b = beta * nominalGain;
                al.add(new StringPair(TheApp.loadString(R.string.FltGainBeta),
                        TheApp.formatString(R.string.SchGain2,
                                UnitFormatter.formatScientific(b),
                                UnitFormatter.formatDb(
                                        UnitFormatter.voltageToDb(b)))));

                al.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq),
                        UnitFormatter.formatHertz(
                                f0 * resonantFreqRatio(q))));
            }
            al.add(new StringPair(TheApp.loadString(R.string.FltOvershoot),
                    UnitFormatter.formatPercentPlain(percentOvershoot(q))));
        }
        return al;
    }

    //-------------------------------------------------------------
    // Low-frequency gain.
    //-------------------------------------------------------------
    @Override
    final double nominalGain()
    {
        // At DC L1 is a short and C1 open, leaving the R1/R2 divider; R1 = 3 kΩ and R2 = 1 kΩ give
        // 0.25.
        return r2Value / (r1Value + r2Value);
    }

    //-------------------------------------------------------------
    // {@inheritDoc}
    //-------------------------------------------------------------
    @Override
    public final ArrayList listChildren(boolean minimal)
    {
        return buildSchematic();
    }

    //-------------------------------------------------------------
    // Solve equations and set component values.
    //-------------------------------------------------------------
    @Override
    public void computeAll(double[] r, double[] c, double[] l)
    {
        // ω0 in rad/s from the scaled cornerFreq; the search below scores against cornerFreq /
        // freqScale instead.
        double w0 = 2 * Math.PI * cornerFreq;
        // Best total error so far; any finite first error replaces it.
        double m3 = Double.MAX_VALUE;
        if (gain > 0)
        {
            // The local q is the square-root term, not a Q value; it is real because
            // loadProperties rejects gains at or below 1 − 1/(4Q²).
            double q = Math.sqrt(1 - (1 - gain) * 4 * qFactor * qFactor);
            // L1 per ohm of R1 + R2: the root, chosen by highLStrategy, of x² − x/(ω0·Q) + (1 −
            // g)/ω0² = 0, which comes from setting a1 = 1/(ω0·Q) with L1·C1 fixed.
            double lPerOhm = ((highLStrategy ? q : -q) + 1) / (2 * w0 * qFactor);
            // The L1·C1 product that makes a2 = g·L1·C1 equal 1/ω0².
            double c1l1 = 1 / (gain * w0 * w0);

            if (r == null)
            {
                // Without a resistor series the resistors are exact and R1 + R2 always comes to
                // 2000 Ω: gain 0.5 gives R2 = 1000 and R1 = 1000.
                double r2 = 2000.0 * gain;
                r2Nominal = r2;
                r1Nominal = r2 / gain - r2;
                l1Nominal = lPerOhm * (r1Nominal + r2);
                // C1 comes from the unrounded L1, and only the reactive parts are rounded in this
                // path.
                c1Nominal = c1l1 / l1Nominal;
                c1Value = ESeries.roundToNearest(c1Nominal, c);
                r1Value = r1Nominal;
                r2Value = r2Nominal;
                l1Value = ESeries.roundToNearest(l1Nominal, l);
                return;
            }

            // Step R2 through the series and derive the other parts.
            for (ESeries.ValueIterator ri1 = ESeries.ceilingIterator(2000.0, r); ; )
            {
                // R2 runs upward from where ceilingIterator(2000, r) starts; the loop ends when
                // hasNext() returns false, and no other call in the body moves the iterator.
                double r2 = ri1.current();
                double r1 = r2 / gain - r2;
                // Only R1 is rounded here, so the actual divider ratio r2 / rSum can drift from
                // the target and is recomputed below.
                double r1r = ESeries.roundToNearest(r1, r);
                double rSum = r1r + r2;
                double l1 = lPerOhm * rSum;
                double lt = ESeries.roundToNearest(l1, l);
                // C1 is taken from the rounded inductor, so L1's rounding error is absorbed into
                // C1 before C1 itself is rounded.
                double c1 = c1l1 / lt;
                double c1r = ESeries.roundToNearest(c1, c);
                double dcGain = r2 / rSum;
                // The Q these rounded parts give: ω0 divided by a1/a2 = 1/(R2·C1) + R1/L1, the
                // same value calcQ returns once they are stored.
                double qActual = Math.sqrt(1 / (dcGain * lt * c1r)) /
                        (1 / (r2 * c1r) + r1r / lt);
                // Natural frequency 1/(2π·sqrt(a2)) with a2 = dcGain·C1·L1, as computePeakQ
                // computes it.
                double f0 = 1 / (2 * Math.PI * Math.sqrt(dcGain * c1r * lt));
                // Sum of relative errors: the 3 dB frequency, f0 scaled by q3dBFactor, against the
                // entered frequency, plus Q against qFactor. Example: a 3 dB frequency 2 % high
                // and a Q 1 % low score 0.03.
                double tError = Math.abs(f0 * q3dBFactor(qActual) /
                        (cornerFreq / freqScale) - 1)
                        + Math.abs(qActual / qFactor - 1);
                // The strict comparison keeps the earlier candidate on a tie.
                if (tError < m3)
                {
                    r1Nominal = r1;
                    r1Value = r1r;
                    r2Value = r2;
                    r2Nominal = r2;
                    c1Nominal = c1;
                    c1Value = c1r;
                    l1Nominal = l1;
                    l1Value = lt;
                    m3 = tError;
                }
                if (!ri1.hasNext())
                    break;
            }
        }
        else
        {
            // Without a gain target the divider ratio used is 1 − 1/(4Q²), floored at 0.5: Q = 1
            // gives 0.75, and any Q up to 0.7071 gives 0.5.
            double maxGain = Math.max(calcOneMinusInvSq(), 0.5);
            if (r == null)
            {
                // At a ratio of exactly 1 − 1/(4Q²) this root is zero, so both L strategies give
                // the same L1.
                double q = Math.sqrt(1 - (1 - maxGain) * 4 * qFactor * qFactor);
                double lPerOhm = ((highLStrategy ? q : -q) + 1) /
                        (2 * w0 * qFactor);
                // R2 is fixed at 10 kΩ and R1 set so R2/(R1+R2) equals maxGain: for Q = 1, R1 =
                // 10000/0.75 − 10000 ≈ 3333 Ω.
                r2Nominal = 10000;
                r2Value = 10000;
                r1Nominal = 10000 / maxGain - 10000;
                r1Value = r1Nominal;
                l1Nominal = lPerOhm * (r1Nominal + 10000);
                c1Nominal = 1 / (maxGain * w0 * w0) / l1Nominal;
                c1Value = ESeries.roundToNearest(c1Nominal, c);
                l1Value = ESeries.roundToNearest(l1Nominal, l);
                return;
            }

            // Step R2 up and R1 down through the series.
            for (ESeries.ValueIterator ri2 = ESeries.ceilingIterator(10000.0, r); ; )
            {
                // The outer loop steps R2 up from 10 kΩ; for each R2 the inner loop tries every R1
                // downward, so the work grows with the product of the two counts.
                double r2 = ri2.current();
                // R1 walks down from R2/maxGain − R2, raising R2/(R1+R2) from maxGain toward 1,
                // which keeps the square-root argument below from going negative.
                for (ESeries.ValueIterator ri1 = ESeries.lowerIterator(
                        r2 / maxGain - r2, r); ; )
                {
                    double r1 = ri1.current();
                    double rSum = r1 + r2;
                    // Here the pair's own divider ratio, not a fixed target, sets both the root
                    // and L1·C1, so each pair is designed for its own gain.
                    double dcGain = r2 / rSum;
                    double root = Math.sqrt(1 - (1 - dcGain) * 4 * qFactor * qFactor);
                    if (!highLStrategy)
                        root = -root;
                    // (root + 1), with root negated for low L, is the same L1-per-ohm formula as
                    // lPerOhm in the gain branch.
                    double l1 = (root + 1) / (w0 * 2 * qFactor) * rSum;
                    double c1 = 1 / (dcGain * w0 * w0) / l1;
                    double c1r = ESeries.roundToNearest(c1, c);
                    double l1r = ESeries.roundToNearest(l1, l);
                    // R1 and R2 are already series values here, so only L1 and C1 are rounded
                    // before scoring.
                    double qActual = Math.sqrt(1 / (dcGain * l1r * c1r)) /
                            (1 / (r2 * c1r) + r1 / l1r);
                    double f0 = 1 / (2 * Math.PI * Math.sqrt(dcGain * c1r * l1r));
                    double tError = Math.abs(f0 * q3dBFactor(qActual) /
                            (cornerFreq / freqScale) - 1) +
                                     Math.abs(qActual / qFactor - 1);
                    if (tError < m3)
                    {
                        r1Nominal = r1;
                        r1Value = r1;
                        r2Nominal = r2;
                        r2Value = r2;
                        c1Nominal = c1;
                        c1Value = c1r;
                        l1Nominal = l1;
                        l1Value = l1r;
                        m3 = tError;
                    }
                    // The inner loop ends at the bottom of the series; hasPrevious() is the only
                    // call that moves ri1.
                    if (!ri1.hasPrevious())
                        break;
                }
                // The outer loop ends when the series has no higher R2.
                if (!ri2.hasNext())
                    break;
            }
        }
    }

    //-------------------------------------------------------------
    // Set the nominal and actual value of a component.  The value
    // must be greater than zero.
    //-------------------------------------------------------------
    @Override
    public final void setValue(String s, double v) throws CalcException
    {
        // Zero and negative values are rejected before any field changes; names other than the
        // four components are then ignored.
        if (v <= 0)
            throw new CalcException(
                    TheApp.formatString(R.string.SchExInvalidVal1, s));

        switch (s)
        {
        default:
            break;
        case "R1":
            r1Nominal = r1Value = v;
            break;
        case "R2":
            r2Nominal = r2Value = v;
            break;
        case "C1":
            c1Value = c1Nominal = v;
            break;
        case "L1":
            l1Nominal = l1Value = v;
            break;
        }
    }

    //-------------------------------------------------------------
    // {@inheritDoc}
    //-------------------------------------------------------------
    @Override
    final double computePeakQ()
    {
        // Returns 1/(2π·sqrt(a2)), the natural frequency of the rounded values in hertz; a2 =
        // 1e−12 s² gives about 159 kHz.
        return 1.0 / (2 * Math.PI * Math.sqrt(calcParallelProduct()));
    }

    //-------------------------------------------------------------
    // {@inheritDoc}
    //-------------------------------------------------------------
    @Override
    final public void setSweep(String s, double value, double[]r, double[]c,
            double[]l) throws CalcException
    {
        // As in setValue, the swept value must be positive, and nothing changes when it is not.
        if (value <= 0)
            throw new CalcException(
                    TheApp.formatString(R.string.SchExInvalidVal1, s));

        // Same scaled ω0 as computeAll uses, so both paths size for the same frequency.
        double omega = 2 * Math.PI * cornerFreq;
        if (gain > 0)
        {
            double rSum;
            double lTerm;
            double nominal;
            switch (s)
            {
            default:
                return;
            case "R1":
                r1Nominal = value;
                r1Value = value;
                // R2 = gain·R1/(1 − gain) makes R2/(R1+R2) equal gain: gain 0.5 with R1 = 1 kΩ
                // gives R2 = 1 kΩ before rounding; loadProperties keeps gain below 1, so 1 − gain
                // is never zero.
                r2Nominal = gain * value / (1 - gain);
                r2Value = ESeries.roundToNearest(r2Nominal, r);
                rSum = r1Value + r2Value;
                lTerm = Math.sqrt(1 - (1 - gain) * 4 * qFactor * qFactor);
                // L1 is sized from the rounded resistor total, so R2's rounding feeds into L1.
                l1Nominal = rSum / (2 * omega * qFactor) *
                        (highLStrategy ? lTerm + 1 : 1 - lTerm);
                l1Value = ESeries.roundToNearest(l1Nominal, l);
                // C1 uses the rounded l1Value, so c1Nominal here already reflects L1's rounding.
                c1Nominal = 1 / (gain * l1Value * omega * omega);
                c1Value = ESeries.roundToNearest(c1Nominal, c);
                break;
            case "R2":
                r2Nominal = value;
                r2Value = value;
                // Inverse of the R1 case: R1 = R2/gain − R2; gain 0.25 with R2 = 1 kΩ gives R1 = 3
                // kΩ.
                r1Nominal = value / gain - value;
                r1Value = ESeries.roundToNearest(r1Nominal, r);
                rSum = r1Value + r2Value;
                lTerm = Math.sqrt(1 - (1 - gain) * 4 * qFactor * qFactor);
                l1Nominal = rSum / (2 * omega * qFactor) *
                        (highLStrategy ? lTerm + 1 : 1 - lTerm);
                l1Value = ESeries.roundToNearest(l1Nominal, l);
                c1Nominal = 1 / (gain * l1Value * omega * omega);
                c1Value = ESeries.roundToNearest(c1Nominal, c);
                break;
            case "L1":
                // Holding L1, C1 follows from L1·C1 = 1/(gain·ω0²), and the resistor total from
                // inverting the L1-per-ohm formula.
                l1Nominal = l1Value = value;
                c1Nominal = 1 / (gain * value * omega * omega);
                c1Value = ESeries.roundToNearest(c1Nominal, c);
                lTerm = Math.sqrt(1 - (1 - gain) * 4 * qFactor * qFactor);
                // nominal is R1 + R2 = L1·2ω0Q/(1 ± root), the inverse of lPerOhm with the root
                // chosen by highLStrategy.
                nominal = 2 * l1Value * omega * qFactor;
                if (highLStrategy)
                    nominal = nominal / (lTerm + 1.0);
                else
                    nominal = nominal / (1.0 - lTerm);
                // Splitting the total as gain·nominal for R2 and the rest for R1 keeps the divider
                // ratio at gain before rounding.
                r2Nominal = gain * nominal;
                r1Nominal = nominal - gain * nominal;
                r1Value = ESeries.roundToNearest(r1Nominal, r);
                r2Value = ESeries.roundToNearest(r2Nominal, r);
                break;
            case "C1":
                c1Nominal = value;
                c1Value = value;
                // Mirror of the L1 case: L1 comes from C1 through the product rule, then the
                // resistor total from the rounded L1.
                l1Nominal = 1 / (gain * value * omega * omega);
                l1Value = ESeries.roundToNearest(l1Nominal, l);
                lTerm = Math.sqrt(1 - (1 - gain) * 4 * qFactor * qFactor);
                nominal = 2 * l1Value * omega * qFactor;
                if (highLStrategy)
                    nominal = nominal / (lTerm + 1.0);
                else
                    nominal = nominal / (1.0 - lTerm);
                r2Nominal = gain * nominal;
                r1Nominal = nominal - gain * nominal;
                r1Value = ESeries.roundToNearest(r1Nominal, r);
                r2Value = ESeries.roundToNearest(r2Nominal, r);
                break;
            }
        }
        else
        {
            // With no gain target this branch searches, as computeAll does. Like computeAll, it
            // applies a 0.5 floor.
            double maxGain = Math.max(calcOneMinusInvSq(), 0.5);
            // Each case below overwrites only the parts it varies, so the held part keeps the
            // value just set.
            double m3 = Double.MAX_VALUE;

            switch (s)
            {
            default:
                break;
            case "R1":
                r1Nominal = value;
                r1Value = value;
                // Holding R1, R2 starts from the series value higherIterator gives for
                // maxGain·R1/(1 − maxGain), the R2 that yields exactly maxGain, and climbs, which
                // only raises R2/(R1+R2).
                for (ESeries.ValueIterator i = ESeries.higherIterator(
                        maxGain * value / (1 - maxGain), r); ; )
                {
                    double r2 = i.current();
                    double rSum = value + r2;
                    // Each candidate is sized for its own divider ratio, as in computeAll's
                    // search.
                    double dcGain = r2 / rSum;
                    double lTerm = Math.sqrt(1 - (1 - dcGain) * 4 * qFactor * qFactor);
                    if (!highLStrategy)
                        lTerm = -lTerm;
                    double l1 = (lTerm + 1) / (omega * 2 * qFactor) * rSum;
                    double c1 = 1 / (dcGain * omega * omega) / l1;
                    double c1r = ESeries.roundToNearest(c1, c);
                    double l1r = ESeries.roundToNearest(l1, l);
                    double q = Math.sqrt(1 / (dcGain * l1r * c1r)) /
                            (1 / (r2 * c1r) + value / l1r);
                    double f = 1 / (2 * Math.PI * Math.sqrt(dcGain * c1r * l1r));
                    double tError = Math.abs(f * q3dBFactor(q) /
                            (cornerFreq / freqScale) - 1) +
                            Math.abs(q / qFactor - 1);
                    if (tError < m3)
                    {
                        r2Nominal = r2;
                        r2Value = r2;
                        c1Nominal = c1;
                        c1Value = c1r;
                        l1Nominal = l1;
                        l1Value = l1r;
                        m3 = tError;
                    }
                    if (!i.hasNext())
                        break;
                }
                break;
            case "R2":
                r2Nominal = value;
                r2Value = value;
                // Holding R2, R1 walks down from R2/maxGain − R2, raising the divider ratio at
                // each step.
                for (ESeries.ValueIterator i = ESeries.lowerIterator(
                        value / maxGain - value, r); ;)
                {
                    double r1 = i.current();
                    double rSum = r1 + value;
                    double dcGain = value / rSum;
                    double lTerm = Math.sqrt(1 - (1 - dcGain) * 4 * qFactor * qFactor);
                    if (!highLStrategy)
                        lTerm = -lTerm;
                    double l1 = (lTerm + 1) / (omega * 2 * qFactor) * rSum;
                    double c1 = 1 / (dcGain * omega * omega) / l1;
                    double c1r = ESeries.roundToNearest(c1, c);
                    double l1r = ESeries.roundToNearest(l1, l);
                    double q = Math.sqrt(1 / (dcGain * l1r * c1r)) /
                            (1 / (value * c1r) + r1 / l1r);
                    double f = 1 / (2 * Math.PI * Math.sqrt(dcGain * c1r * l1r));
                    double tError = Math.abs(f * q3dBFactor(q) /
                            (cornerFreq / freqScale) - 1) +
                            Math.abs(q / qFactor - 1);
                    if (tError < m3)
                    {
                        r1Value = r1;
                        r1Nominal = r1;
                        c1Nominal = c1;
                        c1Value = c1r;
                        l1Nominal = l1;
                        l1Value = l1r;
                        m3 = tError;
                    }
                    if (!i.hasPrevious())
                        break;
                }
                break;
            case "C1":
                c1Value = c1Nominal = value;
                // Holding C1, both resistors are searched by the same nested walk as computeAll,
                // and only L1 is derived and rounded for each pair.
                for (ESeries.ValueIterator i = ESeries.ceilingIterator(10000, r); ; )
                {
                    double r2 = i.current();
                    for (ESeries.ValueIterator i1 = ESeries.lowerIterator(
                            r2 / maxGain - r2, r); ; )
                    {
                        double r1 = i1.current();
                        double dcGain = r2 / (r1 + r2);
                        // L1 comes from the product rule 1/(dcGain·ω0²·C1) alone; the Q error term
                        // decides which resistor pair wins.
                        double l1 = 1 / (dcGain * omega * omega) / value;
                        double l1r = ESeries.roundToNearest(l1, l);
                        double q = Math.sqrt(1 /
                                (dcGain * l1r * value)) / (1 / (r2 * value) +
                                                                r1 / l1r);
                        double f = 1 /
                                (2 * Math.PI * Math.sqrt(dcGain * value * l1r));
                        double tError = Math.abs(f * q3dBFactor(q) /
                                (cornerFreq / freqScale) - 1) +
                                        Math.abs(q / qFactor - 1);
                        if (tError < m3)
                        {
                            r1Nominal = r1;
                            r1Value = r1;
                            r2Nominal = r2;
                            r2Value = r2;
                            l1Nominal = l1;
                            l1Value = l1r;
                            m3 = tError;
                        }
                        if (!i1.hasPrevious())
                            break;
                    }
                    if (!i.hasNext())
                        break;
                }
                break;
            case "L1":
                l1Value = l1Nominal = value;
                // Mirror of the C1 case, with L1 held and C1 derived and rounded for each resistor
                // pair.
                for (ESeries.ValueIterator i = ESeries.ceilingIterator(10000, r); ; )
                {
                    double r2 = i.current();
                    for (ESeries.ValueIterator i1 = ESeries.lowerIterator(
                            r2 / maxGain - r2, r); ; )
                    {
                        double r1 = i1.current();
                        double dcGain = r2 / (r1 + r2);
                        double c1 = 1 / (dcGain * omega * omega) / value;
                        double c1r = ESeries.roundToNearest(c1, c);
                        double q = Math.sqrt(1 /
                                (dcGain * value * c1r)) / (1 / (r2 * c1r) +
                                                             r1 / value);
                        double f = 1 /
                                 (2 * Math.PI * Math.sqrt(dcGain * c1r * value));
                        double tError = Math.abs(f * q3dBFactor(q) /
                                (cornerFreq / freqScale) - 1) +
                                Math.abs(q / qFactor - 1);
                        if (tError < m3)
                        {
                            r1Nominal = r1;
                            r1Value = r1;
                            r2Nominal = r2;
                            r2Value = r2;
                            c1Nominal = c1;
                            c1Value = c1r;
                            m3 = tError;
                        }
                        if (!i1.hasPrevious())
                            break;
                    }
                    if (!i.hasNext())
                        break;
                }
                break;
            }
        }
    }

    /**
     * Re-rounds all four nominal values to the given series without recomputing anything, so a
     * design made with exact resistors gains rounded ones here when a resistor series is passed.
     */
    @Override
    public void sweepAll(double[] r, double[] c, double[] l)
    {
        c1Value = ESeries.roundToNearest(c1Nominal, c);
        r1Value = ESeries.roundToNearest(r1Nominal, r);
        r2Value = ESeries.roundToNearest(r2Nominal, r);
        l1Value = ESeries.roundToNearest(l1Nominal, l);
    }

    @Override
    public final double evaluate(double value)
    {
        // Returns the R1 that gives the target gain when the argument is taken as R2: gain 0.25
        // maps 1 kΩ to 3 kΩ.
        return value / gain - value;
    }

    @Override
    public final void loadProperties(ParamMap operatingPoint)
            throws CalcException
    {
        // A missing Gain reads as 0, the no-target mode; Q has no default here.
        double g = operatingPoint.getDoubleOr("Gain", 0.0);
        double q = operatingPoint.getDouble("Q");

        // A passive divider cannot reach a gain of 1, so 1 and above are refused; no field is set
        // until both checks pass.
        if (g >= 1.0)
        {
            String ex1 = TheApp.formatString(R.string.FltExGainTooHigh1, "1");
            throw new CalcException(ex1);
        }

        // Refuses Q at or above 0.5/sqrt(1 − g), i.e. g at or below 1 − 1/(4Q²), where the L1
        // square root would not be positive. Example: g = 0.5 allows Q below about 0.707, so Q = 1
        // fails and the message shows 0.75.
        if (g > 0.0 && q >= Math.sqrt(1.0 / (1.0 - g)) * 0.5)
        {
            double q2 = q / 0.5;
            String ex2 = TheApp.formatString(R.string.FltExGainTooLowForQ1,
                    UnitFormatter.formatScientific(1.0 - 1.0 / (q2 * q2)));
            throw new CalcException(ex2);
        }

        gain = g;
        cornerFreq = operatingPoint.getDouble("Freq");
        // Matching by label text means any raw value other than the first label selects the low-L
        // root.
        highLStrategy = strategyLabels[0].equals(operatingPoint.getRaw("L"));

        qFactor = q;
        // freqScale depends only on Q; after the next line cornerFreq is the scaled value, and
        // later code divides by freqScale to show or compare the entered frequency.
        freqScale = EllipticCoefficients.squareRootRatio(q);
        cornerFreq *= freqScale;
    }

    @Override
    public double combine(double x, double y)
    {
        // Relative error of the divider ratio against the target for R1 = x and R2 = y: x = 3000,
        // y = 1200 and gain 0.25 give (0.2857 − 0.25)/0.25 ≈ 0.143.
        return (y / (x + y) - gain) / gain;
    }

    @Override
    public final Choice[] getOutputs()
    {
        // With no gain target there are no tuning choices.
        if (gain <= 0)
            return null;

        // The shared target text shows Q and the frequency as entered, unscaled.
        String commonTgt = TheApp.formatString(R.string.TuneTgtQF3db2,
                UnitFormatter.formatScientific(qFactor),
                UnitFormatter.formatHertz(cornerFreq / freqScale));

        // IDs 0x01 to 0x05 are the ones simulate and runSweep switch on: 0x01 tunes the gain
        // through R2 with R1 and deviation columns, and the others each vary one part and report Q
        // and 3 dB frequency.
        return new Choice[]{
                new Choice(0x01, TheApp.loadString(R.string.TuneLblGain),
                        TheApp.formatString(R.string.TuneTgtGain2,
                        UnitFormatter.formatScientific(gain),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                        "R2", UnitFormatter.formatResistance(r2Value),
                        OhmUnit.values(), new String[]{"R2", "R1",
                        TheApp.loadString(R.string.TuneHdrDev)}),

                new Choice(0x02,
                        TheApp.loadString(R.string.TuneLblQF), commonTgt,
                        "L1", UnitFormatter.formatHenryNoSpace(l1Value),
                        InductanceUnit.values(), new String[]{"L1",
                        TheApp.loadString(R.string.TuneHdrQ),
                        TheApp.loadString(R.string.TuneHdrF3db)}),

                new Choice(0x03,
                        TheApp.loadString(R.string.TuneLblQF), commonTgt,
                        "C1", UnitFormatter.formatFaradNoSpace(c1Value),
                        FaradUnit.values(), new String[]{"C1",
                        TheApp.loadString(R.string.TuneHdrQ),
                        TheApp.loadString(R.string.TuneHdrF3db)}),

                new Choice(0x04,
                        TheApp.loadString(R.string.TuneLblQF), commonTgt,
                        "R1", UnitFormatter.formatResistance(r1Value),
                        OhmUnit.values(), new String[]{"R1",
                        TheApp.loadString(R.string.TuneHdrQ),
                        TheApp.loadString(R.string.TuneHdrF3db)}),

                new Choice(0x05,
                        TheApp.loadString(R.string.TuneLblQF), commonTgt,
                        "R2", UnitFormatter.formatResistance(r2Value),
                        OhmUnit.values(), new String[]{"R2",
                        TheApp.loadString(R.string.TuneHdrQ),
                        TheApp.loadString(R.string.TuneHdrF3db)})};
    }

    @Override
    public final void runSweep(int sweepIndex, double iResistance, double[] r,
            double[] c, double[] l, Solver.Listener listener)
    {
        if (sweepIndex == 0x01)
        {
            // Gain sweep: covers the start value to ten times it, passing this object as the
            // mapping.
            CircuitElement.reportEvaluated(listener, this, iResistance,
                    iResistance * 10, UnitFormatter::formatResistance, r);
        }
        else
        {
            // Real whenever gain is positive, by the check in loadProperties.
            double root = Math.sqrt(1 - (1 - gain) * 4 * qFactor * qFactor);
            // qr is 1 ± root, so L1 per ohm of R1 + R2 is qr/(2ω0Q) and its inverse gives ohms per
            // henry.
            double qr = (highLStrategy ? root : -root) + 1;
            double om0 = 2 * Math.PI * cornerFreq;
            // The L1·C1 product for the target gain and frequency.
            double c1g = 1 / (gain * om0 * om0);

            if (sweepIndex == 0x02)
            {
                // div converts a swept L1 into the resistor total R1 + R2.
                double div = om0 * 2.0 * qFactor / qr;
                for (ESeries.ValueIterator i = ESeries.ceilingIterator(iResistance, l); ; )
                {
                    double l1 = i.current();
                    double rSum = l1 * div;
                    // The total is split (1 − gain) to R1 and gain to R2, each rounded: gain 0.5
                    // and a 2 kΩ total give about 1 kΩ each.
                    double r1 = ESeries.roundToNearest(rSum - gain * rSum, r);
                    double r2 = ESeries.roundToNearest(gain * rSum, r);
                    double c1 = ESeries.roundToNearest(c1g / l1, c);
                    double dcGain = r2 / (r1 + r2);
                    // fS is the Q of the rounded set, by the same ω0/(1/(R2·C1) + R1/L1) formula
                    // as computeAll; f is its natural frequency.
                    double fS = Math.sqrt(1 / (dcGain * l1 * c1)) / (1 / (r2 * c1)
                            + r1 / l1);
                    double f = 1 / (2 * Math.PI * Math.sqrt(dcGain * c1 * l1));

                    listener.onMessage(new String[]{
                            UnitFormatter.formatHenryNoSpace(l1),
                            UnitFormatter.formatScientific(fS),
                            UnitFormatter.formatHertz(f * q3dBFactor(fS))});
                    // Stops at the end of the series or once the listener reports it is no longer
                    // running; one row is always sent first.
                    if (!i.hasNext() || !listener.isRunning())
                        break;
                }
            }
            else if (sweepIndex == 0x03)
            {
                // Like the L1 sweep, but C1 is stepped and L1 is derived from it and rounded
                // before the resistors are fixed.
                double div = om0 * 2.0 * qFactor / qr;
                for (ESeries.ValueIterator i = ESeries.ceilingIterator(iResistance, c); ; )
                {
                    double c1 = i.current();
                    double l1 = ESeries.roundToNearest(c1g / c1, l);
                    double rSum = l1 * div;
                    double r1 = ESeries.roundToNearest(rSum - gain * rSum, r);
                    double r2 = ESeries.roundToNearest(gain * rSum, r);
                    double dcGain = r2 / (r1 + r2);
                    double fS = Math.sqrt(1 / (dcGain * l1 * c1)) / (1 / (r2 * c1)
                            + r1 / l1);
                    double f = 1 / (2 * Math.PI * Math.sqrt(dcGain * c1 * l1));

                    listener.onMessage(new String[]{
                            UnitFormatter.formatFaradNoSpace(c1),
                            UnitFormatter.formatScientific(fS),
                            UnitFormatter.formatHertz(f * q3dBFactor(fS))});
                    if (!i.hasNext() || !listener.isRunning())
                        break;
                }
            }
            else if (sweepIndex == 0x04)
            {
                // For resistor sweeps the inductor is sized from the rounded total and C1 from the
                // rounded inductor.
                double lPerOhm = qr / (om0 * 2.0 * qFactor);
                for (ESeries.ValueIterator i = ESeries.ceilingIterator(iResistance, r); ; )
                {
                    double r1 = i.current();
                    // The R2 that gives the target ratio for this R1, rounded.
                    double r2 = ESeries.roundToNearest(gain * r1 / (1 - gain), r);
                    double rSum = r1 + r2;
                    double l1 = ESeries.roundToNearest(lPerOhm * rSum, l);
                    double c1 = ESeries.roundToNearest(c1g / l1, c);
                    double dcGain = r2 / rSum;
                    double fS = Math.sqrt(1 / (dcGain * l1 * c1)) / (1 / (r2 * c1)
                            + r1 / l1);
                    double f = 1 / (2 * Math.PI * Math.sqrt(dcGain * c1 * l1));

                    listener.onMessage(new String[]{
                            UnitFormatter.formatResistance(r1),
                            UnitFormatter.formatScientific(fS),
                            UnitFormatter.formatHertz(f * q3dBFactor(fS))});
                    if (!i.hasNext() || !listener.isRunning())
                        break;
                }
            }
            else if (sweepIndex == 0x05)
            {
                double lPerOhm = qr / (om0 * 2.0 * qFactor);
                for (ESeries.ValueIterator i = ESeries.ceilingIterator(iResistance, r); ; )
                {
                    double r2 = i.current();
                    // R1 = R2/gain − R2, rounded, as in setSweep's R2 case.
                    double r1 = ESeries.roundToNearest(r2 / gain - r2, r);
                    double rSum = r1 + r2;
                    double l1 = ESeries.roundToNearest(lPerOhm * rSum, l);
                    double c1 = ESeries.roundToNearest(c1g / l1, c);
                    double dcGain = r2 / rSum;
                    double fS = Math.sqrt(1 / (dcGain * l1 * c1)) / (1 / (r2 * c1)
                            + r1 / l1);
                    double f = 1 / (2 * Math.PI * Math.sqrt(dcGain * c1 * l1));

                    listener.onMessage(new String[]{
                            UnitFormatter.formatResistance(r2),
                            UnitFormatter.formatScientific(fS),
                            UnitFormatter.formatHertz(f * q3dBFactor(fS))});
                    if (!i.hasNext() || !listener.isRunning())
                        break;
                }
            }
        }
    }

    @Override
    public final Complex[] getComplexResponses(int inputChoice, double[] f)
    {
        double dcGain = nominalGain();
        double capRatio = calcCapRatio();
        // Passes the DC gain and the normalized coefficients a2 and a1 to the inherited lowpass
        // response helper.
        return lowPassNyquist(f, dcGain, calcParallelProduct(), capRatio);
    }

    @Override
    public final MutableValue[] getSamples(int inputChoice, double startTime,
            double endTime, int sampleCount)
    {
        double dcGain = nominalGain();
        double capRatio = calcCapRatio();
        // The same gain and coefficients drive the inherited time-domain step samples.
        return dampedRisePoints(startTime, endTime, sampleCount, dcGain,
                calcParallelProduct(), capRatio);
    }

    @Override
    public final double[] getMagnitudes(int inputChoice, double[] f)
    {
        double capRatio = calcCapRatio();
        // Passes a2 and a1 only; the DC gain is not part of this call.
        return resonantMagnitude(f, calcParallelProduct(), capRatio);
    }
}
