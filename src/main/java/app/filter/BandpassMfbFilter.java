/*
 * Designs a two-pole multiple-feedback bandpass stage with equal capacitors. loadProperties stores
 * the target gain, center frequency and Q. computeAll, setSweep or sweepAll then turn those
 * targets into unrounded estimates (the *Init fields) and chosen series values (r1..c2), and every
 * response and netlist method reads the chosen values. The design rules are R3·C = Q/(π·f), R1 =
 * R3/(2·gain) and R2 = R3/(2·(2Q²−gain)). loadProperties must run before the solvers, because with
 * the zero defaults those formulas divide by zero.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.Choice;
import model.Component;
import model.CircuitElement;
import model.ESeries;
import model.FaradUnit;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import math.Complex;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class BandpassMfbFilter extends FilterStage implements Solver, Simulation {

    /**
     * The *Init fields hold estimates straight from the design formulas, while c1..r3 hold the
     * values actually chosen. centerFreq, q and gain are the targets from loadProperties;
     * freqTarget holds the same frequency but is read only to pick the starting capacitance in
     * computeAll.
     */
    private double c1Init = -1, c2Init = -1, r1Init = -1, r2Init = -1, r3Init = -1,
                   c1 = -1, c2 = -1, r1 = -1, r2 = -1, r3 = -1,
                   centerFreq = 0, freqTarget = 0, q = 0, gain = 0;

    private int selectedIndex = 0;

    BandpassMfbFilter(int options) {
        super(BandpassType.BandpassTwoPoleMultipleFeedback, options);

        // input parameters of this filter
        AbstractMap map = getPropertySet();
        map.put("Gain", new Message(3, R.string.FltInGain, "1", .001, 1e3));
        map.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60, 60));
        map.put("Freq", new Message(3, R.string.FltInCenterFreq, "1000", 1, 1e9));
        map.put("Q", new Message(3, R.string.FltInQ, "1", 0.5, 50));
    }

    @Override
    public final Component findProperty(final String id, boolean schematic) {
        // Builds a fresh Component on each lookup from the current estimate and chosen value.
        // Resistors share one type code and capacitors another, and an id not listed here returns
        // null.
        switch (id) {
            case "R1": return new Component(this, id, 1, r1Init, r1);
            case "R2": return new Component(this, id, 1, r2Init, r2);
            case "R3": return new Component(this, id, 1, r3Init, r3);
            case "C1": return new Component(this, id, 4, c1Init, c1);
            case "C2": return new Component(this, id, 4, c2Init, c2);
            case "U1":
                return new Component(this, id, 47, TheApp.loadString(R.string.LblOA))
                        .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
        }
        return null;
    }

    @Override
    public final ArrayList listProperties(boolean schematic) {
        // Gain, center frequency and Q are computed once and reused, so U1's gain-bandwidth detail
        // equals computeGbw() without recomputing the three values.
        double gain = nominalGain();
        double fc = computePeakQ();
        double Q = computeQ();
        ArrayList list = new ArrayList();
        list.add(new Component(this, "C1", 4, c1Init, c1));
        list.add(new Component(this, "C2", 4, c2Init, c2));
        list.add(new Component(this, "R1", 1, r1Init, r1));
        list.add(new Component(this, "R2", 1, r2Init, r2));
        list.add(new Component(this, "R3", 1, r3Init, r3));
        list.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(percentOf(gain, fc, Q))));
        // The G, F and Q entries carry the same ids as the TextLabels placed by createLayout.
        list.add(new Component(this, "G", -49, gainLabel(gain)));
        list.add(new Component(this, "F", -49, centerFreqLabel(fc)));
        list.add(new Component(this, "Q", -49, qLabel(Q)));
        return list;
    }

    private double computeQ() {
        // The (R1+R2) divisors of the two helpers cancel. With equal caps this is
        // √(R3·(R1+R2)/(R1·R2))/2; for example, R1 = R2 = 15.92 kΩ and R3 = 31.83 kΩ give √4/2 =
        // 1.
        return Math.sqrt(computeDenominatorProduct()) / computeConductanceSum();
    }

    // coefficient of s in the normalized denominator
    private double computeConductanceSum() {
        return r1 * r2 * (c1 + c2) / (r1 + r2);
    }

    // coefficient of s^2 in the normalized denominator
    private double computeDenominatorProduct() {
        return c1 * r1 * r2 * c2 * r3 / (r1 + r2);
    }

    // minimum gain-bandwidth product required of the op amp
    private double computeGbw() {
        // Derived from the chosen values, so the requirement changes whenever a solver picks new
        // components.
        return percentOf(nominalGain(), computePeakQ(), computeQ());
    }

    @Override
    final double nominalGain() {
        // With equal caps this reduces to R3/(2·R1), which is the inverse of the R1 = R3/(2·gain)
        // rule the solvers use.
        return r3 * c2 / (r1 * (c1 + c2));
    }

    @Override
    final double computePeakQ() {
        // Returns the center frequency 1/(2π√(C1·C2·R1·R2·R3/(R1+R2))), not a Q value. With the
        // example resistors from computeQ and two 10 nF capacitors this gives about 1000 Hz.
        return 1f / (2f * Math.PI * Math.sqrt(computeDenominatorProduct()));
    }

    @Override
    public final void computeAll(double[] r, double[] c, double[] l) {
        // solve first for the desired fc, gain & Q using approximation
        double fc = q / (Math.PI * centerFreq);
        double ra = 1 / (2 * gain);
        // Once loadProperties has accepted the targets, 2Q² − gain is positive, so R2 comes out
        // positive and finite.
        double rq = 1 / (2 * (q * q * 2 - gain));
        // Both capacitors start equal, at a step chosen from the target frequency; every formula
        // below assumes C1 = C2.
        c2Init = c1Init = CircuitElement.defaultStep(freqTarget);
        r3Init = fc / c2Init;
        r1Init = r3Init * ra;
        r2Init = r3Init * rq;
        // use an iterative approach to find the best possible fit
        if (r == null || c == null) {
            sweepAll(r, c, l);
        } else {
            // roundToNearestPair stores up to two series neighbours of an estimate and returns how many it
            // stored. The do-while loops count down from that number and assume it is at least 1.
            double[] rA = new double[2], rB = new double[2], rC = new double[2];
            // Walks capacitor values from ESeries.ceilingIterator, seeded with the estimate. For
            // each capacitor it tries every combination of up to two neighbours for R1, R2 and R3,
            // which is at most eight resistor sets per capacitor.
            ESeries.ValueIterator iter = ESeries.ceilingIterator(c2Init, c);
            double delta = Double.MAX_VALUE;
            do {
                double crnt = iter.current();
                double rEstC = fc / crnt;
                double rEstA = rEstC * ra;
                double rEstB = rEstC * rq;
                int i = ESeries.roundToNearestPair(rEstA, r, rA);
                int j = ESeries.roundToNearestPair(rEstB, r, rB);
                int k = ESeries.roundToNearestPair(rEstC, r, rC);
                do {
                    double a = rA[--i];
                    int p = j;
                    do {
                        double b = rB[--p];
                        int m = k;
                        do {
                            double r3Val = rC[--m];
                            double r3c = r3Val * crnt;
                            double r3cc = r3c * crnt;
                            // These are the equal-capacitor forms of the response: fc2 =
                            // √((1/R1+1/R2)/(R3·C²))/(2π), q_ divided by 2C gives Q, and gain_
                            // reduces to R3/(2·R1).
                            double fc2 = Math.sqrt((1 / a + 1 / b) / r3cc) / (2 * Math.PI);
                            double q_ = Math.sqrt(r3cc * (a + b) / (a * b));
                            double twoC = crnt + crnt;
                            double gain_ = r3c / (twoC * a);
                            // The score sums the relative errors of frequency, Q and gain, so a 1%
                            // miss in any one of them adds 0.01. Because delta starts at
                            // Double.MAX_VALUE, the first finite score is kept, and the strict <
                            // keeps the earliest of equal scores.
                            double f = Math.abs(fc2 / centerFreq - 1) + Math.abs(q_ / twoC / q - 1) + Math.abs(gain_ / gain - 1);
                            if (f < delta) {
                                // The winning set stores the rounded parts in c1..r3 and this
                                // capacitor's unrounded resistor estimates in the *Init fields, so
                                // both sets of fields refer to the same capacitor.
                                c2Init = c1 = c2 = c1Init = crnt;
                                r1 = a;
                                r1Init = rEstA;
                                r2 = b;
                                r2Init = rEstB;
                                r3Init = rEstC;
                                r3 = r3Val;
                                delta = f;
                            }
                        } while (m > 0);
                    } while (p > 0);
                } while (i > 0);
            } while (iter.hasNext());
        }
    }

    @Override
    public final void setValue(String id, double val) throws CalcException {
        // Zero and negative values are rejected before any field changes; an id not listed below
        // passes the check and changes nothing.
        if (val <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        switch (id) {
            case "R1":
                r1Init = r1 = val;
                break;
            case "R2":
                r2Init = r2 = val;
                break;
            case "R3":
                r3Init = r3 = val;
                break;
            case "C1":
            case "C2":
                // Setting either capacitor sets both, which keeps the equal-capacitor assumption
                // that the formulas and searches rely on.
                c2Init = c1Init = val;
                c2 = c1 = val;
        }
    }

    @Override
    public final void setSweep(String id, double val, double[] r, double[] c, double[] l) throws CalcException {
        if (val <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        switch (id) {
            // Each case pins the named part and re-derives the others from the targets with the
            // same formulas as computeAll; the C1 and C2 cases are identical.
            case "C1":
                c1Init = val;
                c2Init = val;
                r3Init = q / (Math.PI * centerFreq * c2Init);
                r1Init = r3Init / (2 * gain);
                r2Init = r3Init / 2 / (2 * q * q - gain);
                break;
            case "C2":
                c2Init = val;
                c1Init = val;
                r3Init = q / (Math.PI * centerFreq * c2Init);
                r1Init = r3Init / (2 * gain);
                r2Init = r3Init / 2 / (2 * q * q - gain);
                break;
            case "R1":
                r1Init = val;
                // Inverts R1 = R3/(2·gain); for example, R1 = 10 kΩ with gain 2 gives R3 = 40 kΩ.
                r3Init = r1Init * 2 * gain;
                r2Init = r3Init / 2 / (2 * q * q - gain); // figure out proper R2
                c2Init = c1Init = q / (Math.PI * centerFreq * r3Init); // adjust caps to make fc come out
                break;
            case "R2":
                r2Init = val;
                // Follows from R2 = R3/(2(2Q²−gain)) and R3 = 2·gain·R1, giving R1 =
                // R2·(2Q²−gain)/gain.
                r1Init = r2Init * (2 * q * q - gain) / gain; // figure out proper R1
                r3Init = 2 * gain * r1Init;
                c2Init = c1Init = q / (Math.PI * centerFreq * r3Init); // adjust caps to make fc come out
                break;
            case "R3":
                r3Init = val;
                r1Init = r3Init / (2 * gain); // solve for R1 in terms of R3
                r2Init = r3Init / 2 / (2 * q * q - gain); // solve for R2 in terms of R3
                c2Init = c1Init = q / (Math.PI * centerFreq * r3Init); // re-solve for the caps
                break;
        }
        // The pinned part keeps the exact value given (both capacitors when either was named),
        // while every other part is rounded to its series. An id not listed above leaves the
        // estimates as they were but still rounds all five.
        c1 = "C1".equals(id) || "C2".equals(id) ? c1Init : ESeries.roundToNearest(c1Init, c);
        c2 = "C1".equals(id) || "C2".equals(id) ? c2Init : ESeries.roundToNearest(c2Init, c);
        r1 = "R1".equals(id) ? r1Init : ESeries.roundToNearest(r1Init, r);
        r2 = "R2".equals(id) ? r2Init : ESeries.roundToNearest(r2Init, r);
        r3 = "R3".equals(id) ? r3Init : ESeries.roundToNearest(r3Init, r);
    }

    @Override
    public final void sweepAll(double[] r, double[] c, double[] l) {
        // Rounds each estimate to its series independently, without the scoring search in
        // computeAll.
        c1 = ESeries.roundToNearest(c1Init, c);
        c2 = ESeries.roundToNearest(c2Init, c);
        r1 = ESeries.roundToNearest(r1Init, r);
        r2 = ESeries.roundToNearest(r2Init, r);
        r3 = ESeries.roundToNearest(r3Init, r);
    }

    @Override
    public final void loadProperties(final ParamMap p) throws CalcException {
        double gain = p.getDouble("Gain");
        // Both frequency fields get the same value: centerFreq drives the formulas, and freqTarget
        // only sets the starting capacitor.
        freqTarget = centerFreq = p.getDouble("Freq");
        q = p.getDouble("Q");
        this.gain = gain;
        // The targets are stored before this check, so a rejected combination still leaves them in
        // the fields. For example, Q = 1 allows only gains below 2; a gain of 2 makes 2Q² − gain
        // zero, which is a denominator in the R2 formulas.
        if (q * q * 2 <= gain) throw new CalcException(TheApp.loadString(R.string.FltExGainBandwidthTooHigh));
    }

    @Override
    public final ArrayList listElements(boolean schematic) {
        double gain = nominalGain(), fc = computePeakQ(), qq = computeQ();
        ArrayList list = new ArrayList();
        list.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        list.add(new StringPair(TheApp.loadString(R.string.FltCenterFreq), UnitFormatter.formatHertz(fc)));
        // Passband width is center frequency over Q; for example, 1000 Hz at Q = 2 gives 500 Hz.
        list.add(new StringPair(TheApp.loadString(R.string.FltPassbandWidth), UnitFormatter.formatHertz(fc/qq)));
        list.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(qq)));
        list.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(percentOf(gain, fc, qq))));
        return list;
    }

    /**
     * Uses fixed drawing coordinates that do not depend on component values.
     */
    static ArrayList createLayout() {
        ArrayList list = new ArrayList();

        // op amp
        list.add(new CompositeShape(300f, 75f, Shape.opAmp, "U1", 50f, -10f, 50f, -100f));

        // resistors and capacitors
        list.add(new CompositeShape(75f, 150f, Shape.resistorHorizontal, "R1", 0, 20f, 0, -35f));
        list.add(new CompositeShape(150f, 25f, Shape.resistorVertical, "R2", 20f, -40f, 20f, -60f));
        list.add(new CompositeShape(250f, 125f, Shape.resistorVertical, "R3", 20f, -20f, 20f, -40f));
        list.add(new CompositeShape(175f, 150f, Shape.capacitorHorizontal, "C1", -25f, 10f, 25f, 10f));
        list.add(new CompositeShape(175f, 50f, Shape.capacitorHorizontal, "C2", 0, 25f, 0, -40f));

        // grounds
        list.add(new CompositeShape(150f, -50f, Shape.ground));
        list.add(new CompositeShape(250f, -50f, Shape.ground));

        // wires
        list.add(new Line(new float[]{0, 50f}, new float[]{150f, 150f}));
        list.add(new Line(new float[]{225f, 500f}, new float[]{150f, 150f}));
        list.add(new Line(new float[]{150f, 150f}, new float[]{150f, 50f}));
        list.add(new Line(new float[]{225f, 250f}, new float[]{50f, 50f}));
        list.add(new Line(new float[]{250f, 250f}, new float[]{0, -50f}));
        list.add(new Line(new float[]{450f, 450f}, new float[]{25f, 150f}));

        // junctions
        list.add(new Junction(150f, 150f));
        list.add(new Junction(150f, 50f));
        list.add(new Junction(250f, 150f));
        list.add(new Junction(250f, 50f));
        list.add(new Junction(450f, 150f));

        // labels
        list.add(new TextLabel("G", 100f, -125f));
        list.add(new TextLabel("F", 100f, -150f));
        list.add(new TextLabel("Q", 100f, -175f));

        return list;
    }

    @Override
    public final ArrayList listChildren( boolean schematic) {
        // A new list is built on every call, so no layout objects are shared between calls.
        return createLayout();
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1f, 1f}, {1f}, {1f}};
    }

    final ArrayList buildEquationModels() {
        ArrayList list = new ArrayList();
        // Node 1 is the node getCircuit grounds, and the sweep source drives node 2 against it.
        // Node 3 joins R1, R2, C1 and C2; node 4 joins R3, C2 and one op-amp pin; node 5 joins R3,
        // C1 and another op-amp pin.
        list.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        list.add(Resistor.ofResistance(r1).setNode(0, 2).setNode(1, 3));
        list.add(Resistor.ofResistance(r2).setNode(0, 1).setNode(1, 3));
        list.add(Resistor.ofResistance(r3).setNode(0, 4).setNode(1, 5));
        list.add(Capacitor.create(c1).setNode(0, 3).setNode(1, 5));
        list.add(Capacitor.create(c2).setNode(0, 3).setNode(1, 4));
        // The op amp is modelled with the minimum gain-bandwidth from computeGbw, so the
        // simulation uses the same requirement that is shown to the user.
        list.add(new OpAmp(computeGbw()).setNode(2, 5).setNode(1, 1).setNode(0, 4));
        return list;
    }

    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList list = buildEquationModels();
        // The voltmeter reads node 5 against the grounded node 1.
        list.add(new Ground().setNode(0, 1));
        list.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
        return Simulation.Sweep.createGainSweep(list, getNominalValue());
    }

    @Override
    public final double[] getMagnitudes(final int point, final double[] freq) {
        double x1 = computeConductanceSum();
        // Passes the s² coefficient and the s coefficient of the normalized denominator to
        // resonantMagnitude.
        return resonantMagnitude(freq, computeDenominatorProduct(), x1);
    }

    @Override
    public final double[] getPhases(final double[] freq) {
        // Multiplying by R1+R2 clears the division in both helpers, so x1 = R1·R2·(C1+C2) and x2 =
        // C1·C2·R1·R2·R3. x1d and x2d are the matching coefficients with R2 alone.
        double  r12  = r1 + r2,
                x1   = computeConductanceSum() * r12,
                x2   = computeDenominatorProduct() * r12,
                x1d  = (c1 + c2) * r2,
                x2d  = c1 * c2 * r2 * r3;
        double[] ret = new double[freq.length];
        for (int i = 0, l = freq.length; i < l; i++) {
            double  omega = freq[i] * 2 * Math.PI,
                    omegaSq = omega * omega;
            // Each point evaluates both quadratics at s = jω, taking the real part from the
            // constant and ω² terms and the imaginary part from the ω term, and keeps the modulus
            // of their ratio.
            Complex c     = new Complex(r12 - omegaSq * x2, omega * x1);
            Complex d     = new Complex(1 - omegaSq * x2d, omega * x1d);
            ret[i] = c.divide(d).abs();
        }
        return ret;
    }

    @Override
    public final Choice[] getOutputs() {
        String label = TheApp.loadString(R.string.TuneLblGainQF);
        String val = TheApp.formatString(R.string.TuneTgtGQF3, UnitFormatter.formatScientific(gain), UnitFormatter.formatScientific(q), UnitFormatter.formatHertz(centerFreq));
        // Offers one tunable output, the shared capacitor value, with gain, Q and frequency as
        // result columns in the order runSweep reports them. The target text shows the gain, Q and
        // frequency stored by loadProperties.
        return new Choice[]{ new Choice(R.string.TuneLblGainQF, label, val, "C1,C2", UnitFormatter.formatFarad(c1), FaradUnit.values(), new String[]{"C1,C2", TheApp.loadString(R.string.TuneHdrGain), TheApp.loadString(R.string.TuneHdrQ), TheApp.loadString(R.string.TuneHdrF)}) };
    }

    @Override
    public final void simulate(int index, String[] values, double[] r, double[] c, double[] l) throws CalcException {
        // Only the gain/Q/F choice is handled. values[0] is the capacitor text, which setSweep
        // applies to both capacitors before re-deriving and rounding the resistors; a parse
        // failure is rethrown as CalcException.
        if (index == R.string.TuneLblGainQF) {
            try {
                setSweep("C1", UnitFormatter.parseValue(values[0]), r, c, l);
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }

    @Override
    public final void runSweep(int index, double constraint, double[] r, double[] c, double[] l, Solver.Listener dlg) {
        if (index == R.string.TuneLblGainQF) {
            // solve using approximation
            double fc = q / (Math.PI * centerFreq);
            double ra = 1 / (2 * gain);
            double rq = 1 / (2 * (q * q * 2 - gain));
            double[] rA = new double[2], rB = new double[2], rC = new double[2];
            ESeries.ValueIterator iter = ESeries.ceilingIterator(constraint, c);
            do {
                double crnt = iter.current();
                double rEstC = fc / crnt;
                double rEstA = rEstC * ra;
                double rEstB = rEstC * rq;
                int i = ESeries.roundToNearestPair(rEstA, r, rA);
                int j = ESeries.roundToNearestPair(rEstB, r, rB);
                int k = ESeries.roundToNearestPair(rEstC, r, rC);
                do {
                    double a = rA[--i];
                    int p = j;
                    do {
                        double b = rB[--p];
                        int m = k;
                        do {
                            double r3c = rC[--m] * crnt;
                            double r3cc = r3c * crnt;
                            double fc2 = Math.sqrt((1 / a + 1 / b) / r3cc) / (2 * Math.PI);
                            double q_ = Math.sqrt(r3cc * (a + b) / (a * b));
                            double twoC = crnt + crnt;
                            double gain_ = r3c / (twoC * a);
                            // The column order matches the getOutputs headers: capacitor, gain, Q
                            // (q_ divided by 2C) and frequency.
                            dlg.onMessage(new String[] {
                                    UnitFormatter.formatFarad(crnt),
                                    UnitFormatter.formatScientific(gain_),
                                    UnitFormatter.formatScientific(q_ / twoC),
                                    UnitFormatter.formatHertz(fc2)});
                        } while (m > 0);
                    } while (p > 0);
                } while (i > 0);
            } while (iter.hasNext() && dlg.isRunning());
        }
    }

    @Override
    public final Complex[] getComplexResponses(int points, double[] freq) {
        // The mid-band gain enters negated, alongside the same two denominator coefficients that
        // getMagnitudes uses.
        double dc = -nominalGain();
        double x1 = computeConductanceSum();
        double x2 = computeDenominatorProduct();
        return bandPassComplexResponse(freq, dc, x2, x1);
    }

    @Override
    public final MutableValue[] getSamples(int points, double tStart, double tEnd, int steps) {
        // Uses the same negated gain and denominator coefficients as getComplexResponses.
        double dc = -nominalGain();
        double x1 = computeConductanceSum();
        double x2 = computeDenominatorProduct();
        return bandPassImpulsePoints(tStart, tEnd, steps, dc, x2, x1);
    }

}
