/*
 * Designs a three-pole fully differential lowpass stage with standard part values: a real first
 * pole set by R1, R2 and C1, and a second-order pair set by R3, R4, C2 and C3 around a fully
 * differential amplifier, with an optional load RL across the outputs. loadProperties must run
 * first, because it derives the first-pole frequency, Q and pair scale that computeAll, setSweep,
 * simulate and runSweep read from fields. computeAll either searches the series or computes ideal
 * targets that sweepAll rounds. setSweep and simulate rebuild the dependent parts after one part
 * changes. The response, netlist, layout and listing methods all read the same rounded fields.
 */
package app.filter;

import static model.ESeries.roundToNearest;
import static model.UnitFormatter.formatDb;
import static model.UnitFormatter.formatFarad;
import static model.UnitFormatter.formatHertz;
import static model.UnitFormatter.formatResistance;
import static model.UnitFormatter.formatScientific;
import static model.UnitFormatter.parseValue;
import static model.UnitFormatter.voltageToDb;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import app.stamp.Capacitor;
import app.stamp.ResistorStamp;
import app.stamp.Ground;
import app.stamp.OpAmpStamp;
import app.stamp.Resistor;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Keeps two copies of each part: a target (ideal) value and the rounded value actually used by the
 * response, netlist and listing methods.
 */
final class ThreePoleLowpassFilter2 extends FilterStage implements Simulation, Solver {
    /**
     * Registers the inputs that loadProperties reads back by key; the response type T defaults to
     * Butterworth and offers every FilterResponse value.
     */
    ThreePoleLowpassFilter2(int row) {
        super(FilterType2.LowpassThreePoleInTheLoopFullyDiff, row);
        AbstractMap properties = getPropertySet();
        properties.put("Gain", new Message(3, R.string.FltInGain, "1", 1e-3, 1e3));
        properties.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60, 60));
        properties.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1, 1e9));
        properties.put("T", new Message(5, R.string.ImpMatchInType, FilterResponse.Butterworth, (Object[]) FilterResponse.values()));
        properties.put("RdB", new Message(3, R.string.FltInRipple, "1", 1e-3, 3));
        properties.put("Z", new Message(3, R.string.FltInLoad, "", 1, 1e6));
    }

    /**
     * First real-pole frequency in Hz, equal to the first pole's magnitude times the corner
     * frequency.
     */
    private double firstPoleFreq = 0;
    private double cornerFreq = 0;
    /**
     * Required Q of the second-order pair, from the response coefficients.
     */
    private double qFactor = 0;
    private double gain = 0;
    /**
     * Magnitude of the second-order pair relative to the corner frequency; its angular frequency
     * everywhere is w = 2*pi*cornerFreq*secondScale.
     */
    private double secondScale = 0;
    /**
     * Load resistance; -1 when none is set, and load terms are added only where loadR > 0.
     */
    private double loadR = -1;

    /**
     * Unrounded ideal values; -1 means not yet computed. findProperty and listProperties show them
     * beside the rounded values.
     */
    private double r1Target = -1, r2Target = -1, r3Target = -1, r4Target = -1;
    private double c1Target = -1, c2Target = -1, c3Target = -1;

    /**
     * Rounded values. computeAll and setSweep keep r1 equal to r2, but setValue can set them
     * apart.
     */
    private double r1 = -1, r2 = -1, r3 = -1, r4 = -1, c1 = -1, c2 = -1, c3 = -1;

    @Override
    final double nominalGain() {
        // With R1 = R2 = R the gain is R3/(2R); for example, R = 1 kOhm and R3 = 4.7 kOhm give
        // 2.35.
        return r3 / (r1 + r2);
    }

    /**
     * f = 1/(2*pi*sqrt(r3*r4*C2*(C3+C3)))
     */
    @Override
    final double computePeakQ() {
        // Returns a frequency in Hz. For example, R3 = 10k, R4 = 1k, C2 = 1 nF and C3 = 10 nF give
        // a product of 2e-10, whose square root is 1.414e-5, so f is about 11.25 kHz.
        return 1.0 / (Math.sqrt(thirdOrderProduct()) * 2 * Math.PI);
    }

    /**
     * @return r3 * r4 * c2 * (c3 + c3)
     */
    private double thirdOrderProduct() {
        // Equals 1/w0^2 of the second-order pair, which makes it the s^2 coefficient of 1 + b*s +
        // c*s^2.
        return r3 * r4 * c2 * (c3 + c3);
    }

    /**
     * @return (c1 + c1) * [(r1 * r2) / (r1 + r2)]
     */
    private double denominatorSum() {
        // Time constant of the first pole; with R1 = R2 = R it reduces to C1*R. For example, R =
        // 1k and C1 = 100 nF give 1e-4 s, which cutoffFreq turns into about 1.59 kHz.
        return (c1 + c1) * (r1 * r2 / (r1 + r2));
    }

    /**
     * @return c2*(r3 + r4 + 2*r3*r4/RL), the load term only when a load is set
     */
    private double secondOrderSum() {
        // The s^1 coefficient of the second-order pair. With no load, R3 = 10k, R4 = 1k and C2 = 1
        // nF give 1.1e-5; an RL of 10k adds 2000 Ohm, which makes it 1.3e-5.
        double sum2 = r3 + r4;
        // A missing load (-1) or any other non-positive value leaves out the load term.
        if (loadR > 0) {
            sum2 += (r3 + r3) * r4 / loadR;
        }
        return c2 * sum2;
    }

    /**
     * These three helpers build the coefficients of the full cascade (1 + a*s)(1 + b*s + c*s^2) =
     * 1 + (a+b)s + (ab+c)s^2 + ac*s^3: productOfTwo(a,c) gives the s^3 term, combineTerms gives
     * s^2 and sumOfTwo gives s^1.
     */
    private double productOfTwo(double a, double b) {
        return a * b;
    }

    private double sumOfTwo(double a, double b) {
        return a + b;
    }

    private double combineTerms(double a, double b, double c) {
        return a * b + c;
    }

    /**
     * Corner of the first real pole in Hz, 1/(2*pi*a).
     */
    private double cutoffFreq() {
        return 1.0 / (denominatorSum() * 2 * Math.PI);
    }

    /**
     * Combines gain, pair frequency and pair Q into the minimum amplifier gain-bandwidth;
     * getCircuit gives it to the op-amp model and findProperty shows it for U1.
     */
    private double gainBandwidth() {
        return percentOf(nominalGain(), computePeakQ(), qFactorValue());
    }

    /**
     * Q = sqrt(c)/b. With the 1.1e-5 and 2e-10 example values this gives 1.414e-5/1.1e-5, about
     * 1.29.
     */
    private double qFactorValue() {
        return Math.sqrt(thirdOrderProduct()) / secondOrderSum();
    }

    @Override
    public Complex[] getComplexResponses(int row, double[] freqHz) {
        // The gain is passed with its sign inverted.
        double gain = -nominalGain();
        double a = denominatorSum();
        double b = secondOrderSum();
        double c = thirdOrderProduct();

        // The coefficients are passed in the order s^3, s^2, s^1 of the cascade polynomial.
        return secondOrderBandComplex(freqHz, gain, productOfTwo(a, c), combineTerms(a, b, c), sumOfTwo(a, b));
    }

    @Override
    public MutableValue[] getSamples(int row, double start, double stop, int count) {
        double gain = -nominalGain();
        double a = denominatorSum();
        double b = secondOrderSum();
        double c = thirdOrderProduct();

        // Unlike the other response methods, this one passes the raw a, b and c instead of the
        // combined cascade coefficients.
        return secondOrderHighPassPoints(start, stop, count, gain, a, b, c);
    }

    @Override
    public double[] getMagnitudes(int row, double[] freqHz) {
        double a = denominatorSum();
        double b = secondOrderSum();
        double c = thirdOrderProduct();

        // No gain is passed here, only the cascade coefficients in the order s^3, s^2, s^1.
        return biquadMagnitude(freqHz, productOfTwo(a, c), combineTerms(a, b, c), sumOfTwo(a, b));
    }

    // Steps R4 downwards through the series and keeps the R4/C2/C3 set with the smallest
    // frequency and Q error; returns that error.
    private double tuneE12(double w, double[] rSeries, double[] cSeries) {
        // qReq is the b coefficient that the pair needs (1/(Q*w)), and aReq is its c coefficient
        // (1/w^2).
        double qReq = 1.0 / (qFactor * w);

        double aReq = 1.0 / (w * w);
        double r3Start = this.r3;
        // The search runs from about R3/10 down to R3/200; for R3 = 10k that is roughly 1k down to
        // 50 Ohm.
        double r4Stop = r3Start / 200;

        // Needs this.r3 to be set before the call; the method reads R3 but never changes it.
        ESeries.ValueIterator it = ESeries.ceilingIterator(r3Start / 10, rSeries);
        double minError = Double.MAX_VALUE;
        double r4Current;
        do {
            r4Current = it.previous();
            double r3Current = this.r3;
            double da = r4Current + r3Current;
            if (loadR > 0) {
                da += (r4Current + r4Current) * r3Current / loadR;
            }
            // C2 is solved from the b equation C2*(R3 + R4 + 2*R3*R4/RL) = qReq.
            double c2Ideal = qReq / da;
            // C3 is then solved from the c equation R3*R4*C2*2*C3 = aReq.
            double c3Ideal = aReq / (r3Current * r4Current * (c2Ideal + c2Ideal));

            double c2Rounded = roundToNearest(c2Ideal, cSeries);
            double c3Rounded = roundToNearest(c3Ideal, cSeries);

            // Q and frequency are recomputed from the rounded capacitors, so the error measures
            // what the standard parts really give.
            double cn = Math.sqrt(this.r3 * r4Current * (c3Rounded + c3Rounded) * c2Rounded);
            double q = cn / (da * c2Rounded);

            // The error is the relative frequency error, after the q3dBFactor correction against
            // cornerFreq, plus the relative Q error.
            double er = Math.abs(1.0 / (cn * 2 * Math.PI) * q3dBFactor(q) / cornerFreq - 1.0) + Math.abs(q / qFactor - 1.0);
            // Because of <=, a tie keeps the later and therefore smaller R4. The winning set is
            // written straight into the c2, c3 and r4 fields and their targets, so the caller's
            // values are overwritten.
            if (er <= minError) {
                c2Target = c2Ideal;
                c3Target = c3Ideal;
                c2 = c2Rounded;
                c3 = c3Rounded;
                r4Target = r4Current;
                r4 = r4Current;
                minError = er;
            }

        } while (r4Current > r4Stop);

        return minError;
    }

    @Override
    public final void loadProperties(ParamMap pm) throws CalcException {
        // Gain is read as a linear ratio.
        gain = pm.getDouble("Gain");

        double cornerFreq1 = pm.getDouble("Freq");
        double ripple = pm.getDouble("RdB");
        FilterResponse response = (FilterResponse) pm.getRaw("T");

        // Pole 1 of the three-pole response is the real pole; its magnitude scales the entered
        // corner frequency.
        firstPoleFreq = EllipticCoefficients.pole(response, 3, 1, ripple).magnitude() * cornerFreq1;

        // Pole 2 supplies the pair's Q and its magnitude relative to the corner.
        EllipticCoefficients coeff = EllipticCoefficients.pole(response, 3, 2, ripple);
        qFactor = coeff.qFactor();
        secondScale = coeff.magnitude();

        cornerFreq = pm.getDouble("Freq");
        // Without a Z entry the load stays at -1, meaning no load.
        loadR = pm.getDoubleOr("Z", -1);

        // These entries are derived outputs for display: both pole frequencies, the pair Q and the
        // attenuation at the ripple peak.
        pm.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"), formatHertz(firstPoleFreq)));
        pm.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"), formatHertz(cornerFreq * secondScale)));
        pm.put("Q", new Message(-1, R.string.FltInQ, formatScientific(qFactor)));
        pm.put("Att", new Message(-1, R.string.FltInAtt, formatDb(ripplePeakDb(3, gain, response, ripple))));
    }

    @Override
    public final void computeAll(final double[] rSeries, final double[] cSeries, final double[] lSeries) {
        // Angular frequency of the second-order pair.
        double w = cornerFreq * 2 * Math.PI * secondScale;

        // With both series given, a two-pass search picks standard values directly; otherwise
        // ideal targets are computed and then rounded by sweepAll.
        if (rSeries != null && cSeries != null) {
            // C1 times R1 for the first pole
            double c1PerR1 = 1.0 / (firstPoleFreq * 2 * Math.PI);
            ArrayList<Candidate> candidates = new ArrayList<>(2);
            double[] r3Range = new double[2];
            double[] c1Range = new double[2];
            // R1 candidates run through the series, starting at the first value at or above 1000
            // Ohm.
            ESeries.ValueIterator it = ESeries.ceilingIterator(1000.0, rSeries);
            double minError = Double.MAX_VALUE;
            double eRough = Double.MAX_VALUE;

            // First pass: R1 values whose R3 and C1 round best to standard values
            do {
                double r1Current = it.current();
                double twiceR1 = r1Current + r1Current;
                // From gain = R3/(R1+R2) with R1 = R2. For example, gain 2 and R1 = 1k need R3 =
                // 4k, whose E12 neighbours 3.9k and 4.7k give errors of 0.025 and 0.175.
                double r3Ideal = gain * twiceR1;
                // roundToNearestPair stores the neighbouring series values and returns how many it stored;
                // the loop consumes them from the top down.
                int limit = ESeries.roundToNearestPair(r3Ideal, rSeries, r3Range);
                do {
                    limit--;
                    double r3Rounded = r3Range[limit];
                    double c1Ideal = c1PerR1 / r1Current;
                    int limit2 = ESeries.roundToNearestPair(c1Ideal, cSeries, c1Range);
                    do {
                        limit2--;
                        double c1Rounded = c1Range[limit2];
                        // The rough error sums the relative R3 error and the relative C1 error of
                        // one rounding pair.
                        double error = Math.abs(r3Rounded / (gain * twiceR1) - 1.0) + Math.abs(c1Ideal / c1Rounded - 1.0);
                        // Equal errors add to the list, while a strictly smaller one clears it
                        // first, so the list ends up holding every tie for the smallest rough
                        // error.
                        if (error <= eRough) {
                            if (error < eRough) {
                                candidates.clear();
                            }
                            candidates.add(new Candidate(r3Ideal, r3Rounded, r1Current, c1Ideal, c1Rounded));
                            eRough = error;
                        }
                    } while (limit2 > 0);
                } while (limit > 0);
            } while (it.hasNext());

            // tuneE12 overwrites the part fields for each candidate, so the best set so far is
            // kept in these locals.
            double bestC2Target = 0;
            double bestC1Target = 0;
            double bestC3Target = 0;
            double bestC1 = 0;
            double bestC2 = 0;
            double bestC3 = 0;
            double bestR1 = 0;
            double bestR3Target = 0;
            double bestR3 = 0;
            double bestR4Target = 0;
            double bestR4 = 0;

            // Second pass: tune R4, C2 and C3 for each candidate
            for (Candidate candidate : candidates) {
                // tuneE12 reads this.r3, so R3 must be set before each call.
                r3Target = candidate.r3Target;
                r3 = candidate.r3;
                double eSmallest = tuneE12(w, rSeries, cSeries);

                // A strict < keeps the first candidate when two have equal error.
                if (eSmallest < minError) {
                    bestC1Target = candidate.c1Target;
                    bestC1 = candidate.c1;
                    bestC2Target = c2Target;
                    bestC3Target = c3Target;
                    bestC2 = c2;
                    bestC3 = c3;
                    bestR1 = candidate.r1;
                    bestR3Target = r3Target;
                    bestR3 = r3;
                    bestR4Target = r4Target;
                    bestR4 = r4;
                    minError = eSmallest;
                }
            }

            // The winning set is written back, with R2 taken equal to R1.
            c1Target = bestC1Target;
            c2Target = bestC2Target;
            c3Target = bestC3Target;
            c1 = bestC1;
            c2 = bestC2;
            c3 = bestC3;
            r1Target = bestR1;
            r2Target = bestR1;
            r1 = bestR1;
            r2 = bestR1;
            r3Target = bestR3Target;
            r3 = bestR3;
            r4Target = bestR4Target;
            r4 = bestR4;
            // The values already come from the series, so sweepAll is skipped.
            return;
        }

        // Ideal path: the same b and c requirements as tuneE12, solved in closed form.
        double qReq = 1.0 / (qFactor * w);
        double aReq = 1.0 / (w * w);

        // C2 is fixed first from the corner frequency, and the resistors are solved around it.
        double c2Value = CircuitElement.defaultStep(cornerFreq);
        c2Target = c2Value;

        double r3Value;
        // With a load, b1 = RL/2 turns the load term 2*R3*R4/RL into R3*R4/b1.
        if (loadR > 0) {
            double b1 = loadR * 0.5;
            double wc = w * c2Value;
            // This is the positive root of (10*C2/b1)*R4^2 + 11*C2*R4 - qReq = 0, the b equation
            // with R3 = 10*R4, scaled by w*b1.
            double r4Value = (Math.sqrt((c2Value * 121.0 * b1 + 40.0 * qReq) * b1 * w * wc) - 11.0 * wc * b1) / (wc * 20.0);
            r4Target = r4Value;
            // Solves C2*(R3 + R4 + R3*R4/b1) = qReq for R3 with R4 fixed, which gives back R3 =
            // 10*R4.
            r3Value = (qReq - r4Value * c2Target) * b1 / ((b1 + r4Value) * c2Target);
        } else {
            // Without a load, R4 is one tenth of R3, so R3 + R4 = 11*R4. For example, qReq/C2 =
            // 1.1e4 gives R4 = 1000 and R3 = 10000.
            r4Target = qReq / (11.0 * c2Value);
            // Takes R3 from the remaining part of qReq/C2.
            r3Value = qReq / c2Value - r4Target;
        }
        r3Target = r3Value;

        // R1 = R2 = R3/(2*gain), which makes nominalGain equal the entered gain.
        double r1Value = r3Target / (gain + gain);
        r2Target = r1Value;
        r1Target = r1Value;
        // C3 from the c equation R3*R4*C2*2*C3 = 1/w^2.
        c3Target = aReq / (r3Target * r4Target * (c2Target + c2Target));
        // C1 from the first pole, using C1*R1 = 1/(2*pi*f1).
        c1Target = 1.0 / (firstPoleFreq * 2 * Math.PI * r1Value);

        // Rounds every target to the series.
        sweepAll(rSeries, cSeries, lSeries);
    }

    @Override
    public final void sweepAll(final double[] rSeries, final double[] cSeries, final double[] lSeries) {
        // Rounds each target on its own, so the set can drift from the exact frequency and Q. R1
        // and R2 share a target, so they round to the same value.
        c1 = roundToNearest(c1Target, cSeries);
        c2 = roundToNearest(c2Target, cSeries);
        c3 = roundToNearest(c3Target, cSeries);
        r1 = roundToNearest(r1Target, rSeries);
        r2 = roundToNearest(r2Target, rSeries);
        r3 = roundToNearest(r3Target, rSeries);
        r4 = roundToNearest(r4Target, rSeries);
    }

    @Override
    final public double[] getPhases(double[] freqHz) {
        // Uses only the first-pole parts R1, R2 and C1. For each frequency, 2*pi*f is scaled by
        // 2*C1*R2, and the result is the abs of the complex quotient built from it.
        double twiceR1 = r1 + r1;
        double sum = twiceR1 + r2 + r2;
        double product = (c1 + c1) * r2;

        int len = freqHz.length;
        double[] p = new double[len];
        for (int i = 0; i < len; i++) {
            double w = freqHz[i] * 2 * Math.PI * product;
            p[i] = new Complex(sum, w * twiceR1).divide(1.0, w).abs();
        }
        return p;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1, 1}, {1}, {1}, {1}, {1}};
    }

    @Override
    public final Choice[] getOutputs() {
        // Two tuning choices: gain, set through R1=R2 and R3, and Q/frequency, set through R4. The
        // header arrays name the columns that runSweep rows fill.
        OhmUnit[] units = OhmUnit.values();
        return new Choice[]{
                new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, formatScientific(gain), formatDb(voltageToDb(gain))), "R1,R2", formatResistance(r1), units, new String[]{"R1,R2", "R3", TheApp.loadString(R.string.TuneHdrDev)}),
                new Choice(R.string.TuneLblQF, TheApp.loadString(R.string.TuneLblQF), TheApp.formatString(R.string.TuneTgtQF2, formatScientific(qFactor), formatHertz(cornerFreq * secondScale)), "R4", formatResistance(r4), units, new String[]{"R4", TheApp.loadString(R.string.TuneHdrQ), TheApp.loadString(R.string.TuneHdrF)})
        };
    }

    @Override
    public final void simulate(final int outputID, String[] values, final double[] rSeries, final double[] cSeries, final double[] lSeries) throws CalcException {
        // Any other output ID is ignored.
        if (outputID != R.string.TuneLblGain) {
            if (outputID == R.string.TuneLblQF) {
                try {
                    setSweep("R4", parseValue(values[0]), rSeries, cSeries, lSeries);
                } catch (NumberFormatException e) {
                    throw new CalcException(e.getMessage());
                }
            }
        } else {
            // values[0] is R1 (used for R2 as well) and values[1] is R3; R4, C2 and C3 are then
            // re-searched against the series around the new R3.
            try {
                double r1Value = parseValue(values[0]);
                r1Target = r1Value;
                r2Target = r1Value;
                r1 = r1Value;
                r2 = r1Value;
                r3 = r3Target = parseValue(values[1]);
                // Needs loadProperties to have run, because it reads cornerFreq, secondScale and
                // qFactor.
                tuneE12(cornerFreq * 2 * Math.PI * secondScale, rSeries, cSeries);
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }

    @Override
    public final void runSweep(final int outputID, double lowerLimit, final double[] rSeries, final double[] cSeries, final double[] lSeries, Solver.Listener listener) {
        if (outputID != R.string.TuneLblGain) {
            if (outputID == R.string.TuneLblQF) {
                // Each row solves C2 and C3 ideally for one R4, rounds them, and reports the Q and
                // frequency those rounded parts give.
                double w = cornerFreq * 2 * Math.PI * secondScale;
                double qReq = 1.0 / (qFactor * w);
                double aReq = 1.0 / (w * w);

                // R4 rows start at the first series value at or above lowerLimit and continue
                // until the series ends or the listener stops.
                ESeries.ValueIterator it = ESeries.ceilingIterator(lowerLimit, rSeries);
                // n is 2*R3, which appears in both the load term and the c product.
                double n = r3 + r3;
                do {
                    double r4Current = it.current();
                    double da = r3 + r4Current;
                    if (loadR > 0) {
                        da += r4Current * n / loadR;
                    }
                    double c2Value = qReq / da;
                    double product = n * r4Current;
                    double c3Value = aReq / (product * c2Value);
                    c2Value = roundToNearest(c2Value, cSeries);
                    c3Value = roundToNearest(c3Value, cSeries);

                    double q = Math.sqrt(product * c3Value * c2Value) / (da * c2Value);
                    double freq = 1.0 / (Math.sqrt(product * c2Value * c3Value) * 2 * Math.PI);
                    String[] row = {formatResistance(r4Current), formatScientific(q), formatHertz(freq)};
                    listener.onMessage(row);
                } while (it.hasNext() && listener.isRunning());
                return;
            }
        } else {
            // 2*gain is the R3/R1 ratio when R1 = R2; the sweep covers one decade from lowerLimit.
            CircuitElement.reportSweep(listener, gain + gain, lowerLimit, lowerLimit * 10.0, UnitFormatter::formatResistance, rSeries);
        }
    }

    @Override
    public final Simulation.Sweep getCircuit() {
        // The netlist is two mirrored halves on odd and even node numbers around the differential
        // amplifier, with the outputs on nodes 10 and 11.
        ArrayList list = new ArrayList<>();
        // The half-ratio source element drives the two inputs, nodes 2 and 3, against ground on
        // node 1.
        list.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
        list.add(Resistor.ofResistance(r1).setNode(0, 2).setNode(1, 4));
        list.add(Resistor.ofResistance(r2).setNode(0, 4).setNode(1, 6));
        list.add(Resistor.ofResistance(r3).setNode(0, 6).setNode(1, 10));
        list.add(Resistor.ofResistance(r4).setNode(0, 8).setNode(1, 10));
        list.add(Resistor.ofResistance(r1).setNode(0, 3).setNode(1, 5));
        list.add(Resistor.ofResistance(r2).setNode(0, 5).setNode(1, 7));
        list.add(Resistor.ofResistance(r3).setNode(0, 7).setNode(1, 11));
        list.add(Resistor.ofResistance(r4).setNode(0, 9).setNode(1, 11));
        list.add(Resistor.ofResistance(loadR).setNode(0, 10).setNode(1, 11));
        // C1 joins the two R1/R2 midpoints, so one capacitor sets the real pole for both halves;
        // that is why denominatorSum uses 2*C1.
        list.add(Capacitor.create(c1).setNode(0, 4).setNode(1, 5));
        list.add(Capacitor.create(c2).setNode(0, 6).setNode(1, 8));
        list.add(Capacitor.create(c2).setNode(0, 7).setNode(1, 9));
        list.add(Capacitor.create(c3).setNode(0, 10).setNode(1, 11));
        // The amplifier's gain-bandwidth is the minimum required value from gainBandwidth, so the
        // simulation shows the response at that limit.
        list.add(new OpAmpStamp(gainBandwidth()).setNode(3, 8).setNode(2, 9).setNode(1, 7).setNode(0, 6));
        list.add(new Ground().setNode(0, 1));
        // The voltmeter reads the differential output between nodes 11 and 10.
        list.add(new Voltmeter().setNode(0, 11).setNode(1, 10));
        return Simulation.Sweep.createGainSweep(list, getNominalValue());
    }

    @Override
    public final Component findProperty(final String componentCode, boolean withLoad) {
        // Each case pairs the target with the rounded value; an unknown code gives null.
        switch (componentCode) {
            case "C1":
                return new Component(this, componentCode, 4, c1Target, c1);
            case "C2":
                return new Component(this, componentCode, 4, c2Target, c2);
            case "C3":
                return new Component(this, componentCode, 4, c3Target, c3);
            case "R1":
                return new Component(this, componentCode, 1, r1Target, r1);
            case "R2":
                return new Component(this, componentCode, 1, r2Target, r2);
            case "R3":
                return new Component(this, componentCode, 1, r3Target, r3);
            case "R4":
                return new Component(this, componentCode, 1, r4Target, r4);
            case "RL":
                // RL is listed only when the caller asks for the load.
                if (withLoad) {
                    return new Component(this, componentCode, 1, loadR, loadR);
                }
                return null;
            case "U1":
                return new Component(this, componentCode, 47, TheApp.loadString(R.string.LblFDA)).addDetail(TheApp.loadString(R.string.ICMinGBW), formatHertz(gainBandwidth()));
            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean dynamic) {
        // Lists every part, including RL regardless of load, then the G, F, Q and F3 text entries
        // that fill the layout's label placeholders.
        ArrayList list = new ArrayList<>();
        list.add(new Component(this, "C1", 4, c1Target, c1));
        list.add(new Component(this, "C2", 4, c2Target, c2));
        list.add(new Component(this, "C3", 4, c3Target, c3));
        list.add(new Component(this, "R1", 1, r1Target, r1));
        list.add(new Component(this, "R2", 1, r2Target, r2));
        list.add(new Component(this, "R3", 1, r3Target, r3));
        list.add(new Component(this, "R4", 1, r4Target, r4));
        list.add(new Component(this, "RL", 1, loadR, loadR));

        double gainFactor = nominalGain();
        double q = qFactorValue();
        double cutoffFreq2 = computePeakQ();
        list.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblFDA)).addDetail(TheApp.loadString(R.string.ICMinGBW), formatHertz(percentOf(gainFactor, cutoffFreq2, q))));
        list.add(new Component(this, "G", -49, gainLabel(gainFactor)));
        list.add(new Component(this, "F", -49, TheApp.formatString(R.string.FltSchCutoffFreq2, formatHertz(cutoffFreq()), formatHertz(cutoffFreq2))));
        // The first Q slot is the fixed text 0.5; the second is the computed Q of the pair.
        list.add(new Component(this, "Q", -49, TheApp.formatString(R.string.FltSchQ2, "0.5", formatScientific(q))));

        double a = denominatorSum();
        double b = secondOrderSum();
        double c = thirdOrderProduct();
        // The -3 dB frequency is computed from the cascade coefficients passed in s^1, s^2, s^3
        // order, the reverse of the order in getComplexResponses.
        list.add(new Component(this, "F3", -49, TheApp.formatString(R.string.FltSchFreq3dB1, formatHertz(integratedOscillation(sumOfTwo(a, b), combineTerms(a, b, c), productOfTwo(a, c))))));
        return list;
    }

    @Override
    public final void setValue(String componentCode, double value) throws CalcException {
        switch (componentCode) {
            case "RL": {
                // For RL only zero is rejected; a negative value is stored and then acts as no
                // load, since every load term checks loadR > 0.
                if (value == 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, componentCode, formatResistance(value)));
                }
                loadR = value;
            }
            break;
            default:
                // Other codes must be positive. Target and rounded value are set together, so the
                // part shows no rounding deviation, and dependent parts are not recomputed.
                if (value <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, componentCode));
                }
                // A positive value for an unknown code passes the check and is ignored.
                switch (componentCode) {
                    case "C1":
                        c1Target = c1 = value;
                        break;
                    case "C2":
                        c2Target = c2 = value;
                        break;
                    case "C3":
                        c3Target = c3 = value;
                        break;
                    case "R1":
                        r1Target = r1 = value;
                        break;
                    case "R2":
                        r2Target = r2 = value;
                        break;
                    case "R3":
                        r3Target = r3 = value;
                        break;
                    case "R4":
                        r4Target = r4 = value;
                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * One first-pass result: an R1 value with its ideal and rounded R3 and C1.
     */
    private static final class Candidate {
        public final double r3Target, r3, r1, c1Target, c1;

        private Candidate(double r3Target, double r3, double r1, double c1Target, double c1) {
            this.r3Target = r3Target;
            this.r3 = r3;
            this.r1 = r1;
            this.c1Target = c1Target;
            this.c1 = c1;
        }
    }

    @Override
    public final void setSweep(String componentCode, double value, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
        // Every code, RL included, must be positive here.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, componentCode));
        }

        // The same w, qReq and aReq as computeAll, so loadProperties must have run first.
        double w = cornerFreq * 2 * Math.PI * secondScale;
        double qReq = 1.0 / (qFactor * w);
        double aReq = 1.0 / (w * w);

        // Cases C1, R1/R2 and R3 break to the final tuneE12 only when both series are given; C2,
        // C3 and R4 always return, keeping their closed-form R4/C2/C3.
        switch (componentCode) {
            case "C1": {
                c1Target = c1 = value;

                // R1 = R2 from the first pole, C1*R1 = 1/(2*pi*f1).
                double r1Value = 1.0 / (firstPoleFreq * 2 * Math.PI * value);
                r1Target = r2Target = r1Value;
                r1 = r2 = roundToNearest(r1Value, rSeries);

                // R3 is built from the rounded R1, so the gain error includes R1's rounding.
                r3Target = (r1 + r1) * gain;
                r3 = roundToNearest(r3Target, rSeries);

                // R4 starts at a tenth of R3
                r4Target = r3 / 10.0;
                r4 = roundToNearest(r4Target, rSeries);

                // C2 is solved from the b equation; C3 then uses the rounded C2.
                if (loadR > 0) {
                    c2Target = qReq / (r3 + r4 + (r3 + r3) * r4 / loadR);
                } else {
                    c2Target = qReq / (r3 + r4);
                }
                c2 = roundToNearest(c2Target, cSeries);

                c3Target = aReq / ((r3 + r3) * r4 * c2);
                c3 = roundToNearest(c3Target, cSeries);

                // A break here hands R4, C2 and C3 to tuneE12, which replaces the values just
                // computed.
                if (rSeries != null && cSeries != null) {
                    break;
                }
            }
            return;
            case "C2": {
                double r3Current = r3;
                // R4 = qReq/C2 - R3 must stay positive. For example, qReq = 1.1e-5 and R3 = 10k
                // need C2 below 1.1 nF; the message shows qReq/R3.
                if (qReq <= r3Current * value) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, formatFarad(qReq / r3)));
                }
                c2Target = c2 = value;

                double r4Value;
                if (loadR > 0) {
                    double b1 = loadR * 0.5;
                    // Solves C2*(R3 + R4 + R3*R4/b1) = qReq for R4 with b1 = RL/2.
                    r4Value = (qReq - value * r3Current) * b1 / ((b1 + r3Current) * value);
                } else {
                    r4Value = qReq / value - r3Current;
                }
                r4Target = r4Value;
                r4 = roundToNearest(r4Value, rSeries);

                // C3 uses the rounded R4 and the entered C2.
                c3Target = aReq / ((r3 + r3) * r4 * c2);
                c3 = roundToNearest(c3Target, cSeries);
            }
            return;
            case "C3": {
                double c2Value;
                if (loadR > 0) {
                    double b1 = loadR * 0.5;
                    double r3Current = r3;
                    // Combining the b and c equations gives R4 = R3*b1/(2*qReq*C3*R3*b1/aReq - b1
                    // - R3); a negative denominator would make R4 negative, so such a C3 is
                    // rejected.
                    if (qReq * value * (r3Current + r3Current) * b1 / aReq - b1 - r3Current < 0.0) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, formatFarad((r3 * 2.0 + loadR) * aReq / (loadR * 2.0 * r3 * qReq))));
                    }
                    c3Target = c3 = value;

                    r4Target = r3Current * b1 / (qReq * value * (r3Current + r3Current) * b1 / aReq - b1 - r3Current);
                    r4 = roundToNearest(r4Target, rSeries);
                    c2Value = qReq / (r3 + r4 + r3 * r4 / b1);
                } else {
                    double r3Current = r3;
                    // Without a load, R4 = R3/(2*R3*qReq*C3/aReq - 1), so C3 must be at least
                    // aReq/(2*R3*qReq), the bound shown in the message.
                    if (qReq * (r3Current + r3Current) * value / aReq - 1.0 < 0.0) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, formatFarad(aReq / (2.0 * r3 * qReq))));
                    }
                    c3Target = c3 = value;

                    r4Target = r3Current / ((r3Current + r3Current) * qReq * value / aReq - 1.0);
                    r4 = roundToNearest(r4Target, rSeries);
                    // C2 follows from the b equation using the rounded R4.
                    c2Value = qReq / (r3 + r4);
                }
                c2Target = c2Value;
                c2 = roundToNearest(c2Value, cSeries);
            }
            return;
            case "R1":
            case "R2": {
                // Both input resistors always take the same value, whichever of the two was
                // entered.
                r2Target = r2 = value;
                r1Target = r1 = value;

                c1Target = 1.0 / (firstPoleFreq * 2 * Math.PI * value);
                c1 = roundToNearest(c1Target, cSeries);

                // R3 = (R1 + R2)*gain keeps nominalGain at the entered gain before rounding.
                r3Target = (r1 + r2) * gain;
                r3 = roundToNearest(r3Target, rSeries);

                // R4 starts at a tenth of R3
                r4Target = r3 / 10.0;
                r4 = roundToNearest(r4Target, rSeries);

                if (loadR > 0) {
                    c2Target = qReq / (r3 + r4 + (r3 + r3) * r4 / loadR);
                } else {
                    c2Target = qReq / (r3 + r4);
                }
                c2 = roundToNearest(c2Target, cSeries);

                c3Target = aReq / ((r3 + r3) * r4 * c2);
                c3 = roundToNearest(c3Target, cSeries);

                if (rSeries != null && cSeries != null) {
                    break;
                }
            }
            return;
            case "R3": {
                r3Target = r3 = value;

                // R1 = R2 = R3/(2*gain), and C1 is then built from the rounded R1.
                double r1Value = value / (gain + gain);
                r1Target = r2Target = r1Value;
                r1 = r2 = roundToNearest(r1Value, rSeries);

                c1Target = 1.0 / (firstPoleFreq * 2 * Math.PI * r1);
                c1 = roundToNearest(c1Target, cSeries);

                // R4 starts at a tenth of R3
                r4Target = r3 / 10.0;
                r4 = roundToNearest(r4Target, rSeries);

                if (loadR > 0) {
                    c2Target = qReq / (r3 + r4 + (r3 + r3) * r4 / loadR);
                } else {
                    c2Target = qReq / (r3 + r4);
                }
                c2 = roundToNearest(c2Target, cSeries);

                c3Target = aReq / ((r3 + r3) * r4 * c2);
                c3 = roundToNearest(c3Target, cSeries);

                if (rSeries != null && cSeries != null) {
                    break;
                }
            }
            return;
            case "R4": {
                // Only C2 and C3 follow; R1, R2, R3 and C1 are unchanged.
                r4Target = r4 = value;

                double c2Value;
                if (loadR > 0) {
                    c2Value = qReq / (r3 + value + (r3 + r3) * value / loadR);
                } else {
                    c2Value = qReq / (r3 + value);
                }
                c2Target = c2Value;
                c2 = roundToNearest(c2Value, cSeries);

                c3Target = aReq / ((r3 + r3) * r4 * c2);
                c3 = roundToNearest(c3Target, cSeries);
            }
            return;
            // An unknown code changes nothing.
            default: {
                return;
            }
        }

        // Reached only through the breaks in the C1, R1/R2 and R3 cases when both series are
        // given.
        tuneE12(w, rSeries, cSeries);
    }

    @Override
    public final ArrayList listChildren(boolean dynamic) {
        return defaultLayout();
    }

    /**
     * Schematic drawing with the two signal paths mirrored about y = 0. Part names are repeated
     * for each half and match the codes used by findProperty and listProperties.
     */
    static ArrayList defaultLayout() {
        ArrayList list = new ArrayList<>();
        // The amplifier symbol sits in the middle; the R1/R2 chains lie to its left and the
        // feedback parts to its right.
        list.add(new CompositeShape(300, 50, Shape.fullyDiffAmp, "U1", 40, -15, 40, -105));

        list.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        list.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        list.add(new CompositeShape(175, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        list.add(new CompositeShape(175, -150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        list.add(new CompositeShape(425, 150, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        list.add(new CompositeShape(425, -150, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        list.add(new CompositeShape(425, 75, Shape.resistorHorizontal, "R4", 0, 20, 0, -35));
        list.add(new CompositeShape(425, -75, Shape.resistorHorizontal, "R4", 0, 20, 0, -35));
        // RL and C3 are drawn once, between the two output paths.
        list.add(new CompositeShape(550, 25, Shape.resistorVertical, "RL", 20, -20, 20, -40));

        // One C1 between the two R1/R2 junctions, matching the single C1 in getCircuit.
        list.add(new CompositeShape(150, 0, Shape.capacitorVertical, "C1", -60, -20, -50, -40, 2));
        list.add(new CompositeShape(400, 125, Shape.capacitorVertical, "C2", -60, -20, -50, -40, 2));
        list.add(new CompositeShape(400, -100, Shape.capacitorVertical, "C2", -60, -20, -50, -40, 2));
        list.add(new CompositeShape(500, 0, Shape.capacitorVertical, "C3", -60, 20, -50, 0, 2));

        // Wires from the inputs to the R1 left ends, then on to the C1 plates and the feedback
        // loops.
        list.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        list.add(new Line(new float[]{0, 50}, new float[]{-150, -150}));

        list.add(new Line(new float[]{150, 150}, new float[]{25, 150}));
        list.add(new Line(new float[]{150, 150}, new float[]{-150, -50}));

        list.add(new Line(new float[]{250, 250, 400}, new float[]{25, 150, 150}));
        list.add(new Line(new float[]{250, 250, 400}, new float[]{-25, -150, -150}));

        list.add(new Line(new float[]{400, 400}, new float[]{25, 75}));
        list.add(new Line(new float[]{400, 400}, new float[]{-25, -75}));

        list.add(new Line(new float[]{500, 500, 550, 550}, new float[]{25, 150, 150, 50}));
        list.add(new Line(new float[]{500, 500, 550, 550}, new float[]{-50, -150, -150, -50}));

        // Junction dots mark each point where three wires meet, on both halves.
        list.add(new Junction(150, 150));
        list.add(new Junction(150, -150));
        list.add(new Junction(250, 150));
        list.add(new Junction(250, -150));
        list.add(new Junction(400, 150));
        list.add(new Junction(400, -150));
        list.add(new Junction(400, 75));
        list.add(new Junction(400, -75));
        list.add(new Junction(500, 75));
        list.add(new Junction(500, -75));
        list.add(new Junction(500, 150));
        list.add(new Junction(500, -150));

        // Placeholders whose text comes from the G, F, Q and F3 components in listProperties.
        list.add(new TextLabel("G", 125, -225));
        list.add(new TextLabel("F", 125, -250));
        list.add(new TextLabel("Q", 125, -275));
        list.add(new TextLabel("F3", 125, -300));

        return list;
    }

    @Override
    final public ArrayList<StringPair> listElements(boolean dynamic) {
        // Gives the same figures as the text entries in listProperties as label/value pairs, with
        // gain in linear and dB form and the minimum gain-bandwidth added.
        ArrayList<StringPair> list = new ArrayList<StringPair>();
        double gainFactor = nominalGain();
        double cutoffFreq2 = computePeakQ();
        double q = qFactorValue();

        list.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, formatScientific(gainFactor), formatDb(voltageToDb(gainFactor)))));
        list.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "1"), formatHertz(cutoffFreq())));
        list.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "2"), formatHertz(cutoffFreq2)));
        list.add(new StringPair(TheApp.loadString(R.string.FltQ), formatScientific(q)));
        double a = denominatorSum();
        double b = secondOrderSum();
        double c = thirdOrderProduct();
        // Cascade coefficients are passed in s^1, s^2, s^3 order, the same as in listProperties.
        double f3 = integratedOscillation(sumOfTwo(a, b), combineTerms(a, b, c), productOfTwo(a, c));
        list.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), formatHertz(f3)));
        list.add(new StringPair(TheApp.loadString(R.string.FltGBW), formatHertz(percentOf(gainFactor, cutoffFreq2, q))));
        return list;
    }
}
