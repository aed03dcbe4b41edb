/*
 * Designs and analyses an inverting two-pole multiple-feedback lowpass stage built from R1, R2,
 * R3, C1, C2 and one op-amp. loadProperties reads the target gain, corner frequency and Q. When
 * both resistor and capacitor series are given, computeAll searches E-series resistor pairs and R3
 * values for the rounded parts that best hit those targets; otherwise it solves the parts in
 * closed form and rounds them with sweepAll. Each part has an ideal "tuned" value and a rounded
 * value. The Q, natural frequency, responses, netlist and listElements summary read only the
 * rounded ones. setSweep, setValue and simulate let a user pin one part and recompute the rest,
 * while runSweep previews R3 choices without changing state.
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

import model.CalcException;
import model.Choice;
import model.Component;
import model.CircuitElement;
import model.ESeries;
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

import java.util.ArrayList;

/**
 * The targets (freq, qFactor, gain, freqScale) stay 0 and every part value stays -1 until
 * loadProperties and a design call fill them. The design formulas divide by the targets, so
 * calling computeAll or setSweep first works with zeros.
 */
final class MfbLowpassFilter extends FilterStage
implements Solver, Simulation {
    /** The corner frequency in Hertz. */
    private double freq = 0;
    /** The desired Q. */
    private double qFactor = 0;
    /** The target gain. */
    private double gain = 0;
    /** The corner frequency scale. */
    private double freqScale = 0;

    /** Calculated value for R1. */
    private double r1Tuned = -1;
    /** Calculated value for R2. */
    private double r2Tuned = -1;
    /** Calculated value for R3. */
    private double r3Tuned = -1;
    /** Calculated value for C1. */
    private double c1Tuned = -1;
    /** Calculated value for C2. */
    private double c2Tuned = -1;

    /** The rounded value for R1. */
    private double r1Value = -1;
    /** The rounded value for R2. */
    private double r2Value = -1;
    /** The rounded value for R3. */
    private double r3Value = -1;
    /** The rounded value for C1. */
    private double c1Value = -1;
    /** The rounded value for C2. */
    private double c2Value = -1;

    /**
     * Registers Gain, GainDb, Freq and Q as inputs with their default strings. loadProperties
     * reads back Gain, Freq and Q; GainDb is not read in this class.
     */
    MfbLowpassFilter(final int id) {
        super(FilterType2.LowpassTwoPoleMultipleFeedback, id);

        final var props = getPropertySet();
        props.put("Gain", new Message(3, R.string.FltInGain,
                "1", 0.001, 1000));
        props.put("GainDb", new Message(3, R.string.FltInGainDb,
                "0", -60, 60));
        props.put("Freq", new Message(3, R.string.FltInCornerFreq,
                "1000", 1, 1_000_000_000));
        props.put("Q", new Message(3, R.string.FltInQ,
                "0.7071", 0.5, 50));
    }

    /**
     * Steps R3 down through the E-series and keeps the rounded capacitor pair
     * whose Q and 3 dB frequency come closest to the targets.
     *
     * @return The smallest deviation found.
     */
    private double minimizeError(
            final double freqScaled,
            final double maxError,
            final double[] rSeries,
            final double[] cSeries) {
        // R1 and R2 stay fixed. For each candidate R3 (ux), c1a and c2a are the exact capacitors
        // that give natural angular frequency freqScaled and the target Q. They come from ω² =
        // 1/(R2R3C1C2) and Q = 1/(ω·C2(R2+R3+R2R3/R1)), expanded with num = R1R2 and denom =
        // R1+R2. Each pair is rounded to cSeries, and the rounded circuit is scored by its
        // relative 3 dB frequency error against freq plus its relative Q error against qFactor.
        final var r2r1 = r2Value / r1Value;
        final var num = r1Value * r2Value;
        final var denom = r1Value + r2Value;

        var min = Double.MAX_VALUE;
        // The walk ends at the first R3 at or below 2% of maxError. Callers pass min(R1, R2) here,
        // so with R1 = 10k and R2 = 22k, R3 runs from about 10k down to 200 ohms.
        final var thresh = maxError * 0.02;
        // The iterator is stepped with previous(), so candidates come in decreasing order. The
        // threshold test below is the loop's only exit.
        for (final var it = ESeries.ceilingIterator(maxError, rSeries); ; ) {
            final var ux = it.previous();
            final var k = denom * ux + num;

            // Example: with R1 = R2 = R3 = 10k, num = 1e8, denom = 2e4 and k = 3e8, so c1a =
            // 3Q/(1e4·ω) and c2a = 1/(3e4·Q·ω).
            final var c1a = qFactor * k / (num * ux * freqScaled);
            final var c2a = 1 / (qFactor * freqScaled * (ux * r2r1 + ux + r2Value));
            final var c1 = ESeries.roundToNearest(c1a, cSeries);
            final var c2 = ESeries.roundToNearest(c2a, cSeries);
            // Computed like computeQ, sqrt(R2R3C1C2)/(C2(R2+R3+R2R3/R1)), but with the rounded
            // capacitors, so it is the Q actually achieved rather than a gain.
            final var peakGain = Math.sqrt(r2Value * ux * c1 * c2) /
                    ((ux * r2r1 + r2Value + ux) * c2);
            // Natural frequency in Hz of the rounded circuit. It is scaled by q3dBFactor for the
            // achieved Q, just as listElements derives its 3 dB row.
            final var peakFreq = 1 / (6.283185307179586 * Math.sqrt(r2Value * ux * c1 * c2));
            final var f3 = peakFreq * q3dBFactor(peakGain);

            final var err = Math.abs(f3 / freq - 1) +
                    Math.abs(peakGain / qFactor - 1);
            // Using <= lets a later, smaller R3 replace an equal error, so ties favour the lowest
            // R3. Fields are written in place, so a caller comparing several R1/R2 pairs must copy
            // them out between calls.
            if (err <= min) {
                min = err;
                c1Tuned = c1a;
                c2Tuned = c2a;
                c1Value = c1;
                c2Value = c2;
                r3Tuned = ux;
                r3Value = ux;
            }

            if (ux <= thresh) {
                break;
            }
        }
        // If no error compares as less than or equal to min (all NaN), nothing is stored and
        // Double.MAX_VALUE is returned.
        return min;
    }

    /**
     * Creates a schematic.
     *
     * @return Shapes that represent the schematic.
     */
    static ArrayList createSchematicShapes() {
        // Places U1, the three resistors, both capacitors and two grounds, then wires and junction
        // dots. The part labels are the names findProperty accepts, and the G, F, Q and F3 labels
        // share their names with rows built in listProperties.
        final ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(300, 100, Shape.opAmp, "U1", 50, -15, 50, -100));
        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        shapes.add(new CompositeShape(175, 150, Shape.resistorHorizontal, "R2", -20, 20, 20, 20));
        shapes.add(new CompositeShape(175, 75, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        shapes.add(new CompositeShape(150, 50, Shape.capacitorVertical, "C1", -60, -10, -50, -40, 2));
        shapes.add(new CompositeShape(250, 125, Shape.capacitorVertical, "C2", 25, -10, 65, -10));
        shapes.add(new CompositeShape(150, 0, Shape.ground));
        shapes.add(new CompositeShape(250, 0, Shape.ground));
        shapes.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{250, 500}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{150, 150}, new float[]{75, 150}));
        shapes.add(new Line(new float[]{250, 250}, new float[]{25, 0}));
        shapes.add(new Line(new float[]{450, 450}, new float[]{50, 150}));
        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(150, 75));
        shapes.add(new Junction(250, 150));
        shapes.add(new Junction(250, 75));
        shapes.add(new Junction(450, 150));
        shapes.add(new TextLabel("G", 100, -75));
        shapes.add(new TextLabel("F", 100, -100));
        shapes.add(new TextLabel("Q", 100, -125));
        shapes.add(new TextLabel("F3", 100, -150));
        return shapes;
    }

    /**
     * Computes the minimum gain-bandwidth product of the op-amp.
     *
     * @return The gain-bandwidth product.
     */
    private double openLoopGain() {
        // Uses the rounded gain R2/R1, the natural frequency and the achieved Q. listProperties
        // and listElements call percentOf with the same three values, so U1's figure here matches
        // the GBW shown there.
        return percentOf(nominalGain(), computePeakQ(), computeQ());
    }

    /**
     * Computes the quality factor.
     *
     * @return The Q.
     */
    private double computeQ() {
        // Example: all resistors 10k and both capacitors 10 nF give sqrt(1e-8) = 1e-4 over
        // 1e-8·3e4 = 3e-4, so Q ≈ 0.333.
        final var num = Math.sqrt(computeProductTerm());
        final var denom = computeSumTerm();
        return num / denom;
    }

    /**
     * Computes C2(R2 + R3 + R2R3/R1).
     *
     * @return The sum term.
     */
    private double computeSumTerm() {
        // First-order coefficient a1 of the denominator 1 + a1·s + a2·s², which getPhases
        // evaluates at s = jω.
        return c2Value * (r2Value + r3Value + r2Value * r3Value / r1Value);
    }

    /**
     * Computes R2R3C1C2.
     * This is useful for Q = Sqrt[R2R3C1C2] / {@link #computeSumTerm()}.
     *
     * @return The product term.
     */
    private double computeProductTerm() {
        // Second-order coefficient a2. It and the sum term are the only part-dependent inputs of
        // the response methods at the end of the class.
        return r2Value * r3Value * c1Value * c2Value;
    }

    @Override
    public final void simulate(
            final int tag, final String[] args, final double[] rSeries,
            final double[] cSeries, final double[] lSeries) throws CalcException {
        // Tags are those of the Choice entries from getOutputs, and any other tag does nothing.
        // Parse failures are rethrown as CalcException, so callers see a single exception type.
        switch (tag) {
            case R.string.TuneLblGain:
                try {
                    // Gain tuning: R1 and R2 are taken exactly as typed, with tuned equal to
                    // rounded. minimizeError then picks R3 and rounds C1 and C2 around them, and
                    // its error score is discarded.
                    r1Value = UnitFormatter.parseValue(args[0]);
                    r1Tuned = r1Value;
                    r2Value = UnitFormatter.parseValue(args[1]);
                    r2Tuned = r2Value;
                    final var freqOut = freq * 6.283185307179586 * freqScale;
                    // Despite the name this is the smaller resistor, which minimizeError uses as
                    // the top of its R3 range.
                    final var maxGain = Math.min(r1Value, r2Value);

                    minimizeError(freqOut, maxGain, rSeries, cSeries);
                } catch (NumberFormatException ex) {
                    throw new CalcException(ex.getMessage());
                }
                break;

            case R.string.TuneLblQF:
                try {
                    // Q/F tuning delegates to setSweep's R3 case. That case recomputes and rounds
                    // C1 and C2 for the typed R3 without any search.
                    setSweep("R3", UnitFormatter.parseValue(args[0]), rSeries, cSeries, lSeries);
                } catch (NumberFormatException ex) {
                    throw new CalcException(ex.getMessage());
                }
                break;
        }
    }

    @Override
    public final Simulation.Sweep getCircuit() {
        // Node 1 is the ground reference. The sweep source feeds node 2, R1 joins it to node 3, R3
        // runs from node 3 to node 4, C2 bridges node 4 to node 5, R2 returns node 5 to node 3,
        // and C1 goes from node 3 to ground. The voltmeter reads node 5 against ground, and every
        // part uses its rounded value.
        final ArrayList elements = new ArrayList();
        elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        elements.add(Resistor2.create(r1Value).setNode(0, 2).setNode(1, 3));
        elements.add(Resistor2.create(r2Value).setNode(0, 3).setNode(1, 5));
        elements.add(Resistor2.create(r3Value).setNode(0, 3).setNode(1, 4));
        elements.add(Capacitor.create(c1Value).setNode(0, 1).setNode(1, 3));
        elements.add(Capacitor.create(c2Value).setNode(0, 4).setNode(1, 5));
        // The op-amp joins nodes 5, 1 and 4, and its figure comes from openLoopGain(), recomputed
        // from the current parts on every call.
        elements.add(new OpAmp(openLoopGain()).setNode(2, 5).setNode(1, 1).setNode(0, 4));
        elements.add(new Ground().setNode(0, 1));
        elements.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
        return Simulation.Sweep.createGainSweep(elements, getNominalValue());
    }

    @Override
    public final double[] getPhases(final double[] freqs) {
        // For each frequency, the real part 1 - a2·ω² is shared by both complex values. The first
        // has imaginary part a1·ω and the divisor has C2(R3+R2)·ω, and the magnitude of the result
        // is scaled by R1. At 0 Hz both complex values are 1+0j.
        final var a1 = computeSumTerm();
        final var a2 = computeProductTerm();
        final var mag = r1Value;
        final var c2Arg = c2Value * (r3Value + r2Value);
        final var fLen = freqs.length;
        final var buf = new double[fLen];
        for (var idx = 0; idx < fLen; ++idx) {
            // This local shadows the freq field, which is not read in this method.
            final var freq = freqs[idx];
            final var thisOmega = 6.283185307179586 * freq;
            final var num = 1 - a2 * thisOmega * thisOmega;
            var x = new Complex(num, a1 * thisOmega);
            x = x.divide(num, c2Arg * thisOmega);
            buf[idx] = x.abs() * mag;
        }
        return buf;
    }

    @Override
    public final Component findProperty(final String text, final boolean selected) {
        // A switch on a String throws NullPointerException for null text, and unknown names fall
        // through to return null. Resistors carry code 1 and capacitors code 4, each with both
        // ideal and rounded value, so a caller can show how far rounding moved a part.
        switch (text) {
            case "R1":
                return new Component(this, text, 1, r1Tuned, r1Value);
            case "R2":
                return new Component(this, text, 1, r2Tuned, r2Value);
            case "R3":
                return new Component(this, text, 1, r3Tuned, r3Value);
            case "C1":
                return new Component(this, text, 4, c1Tuned, c1Value);
            case "C2":
                return new Component(this, text, 4, c2Tuned, c2Value);
        }
        if ("U1".equals(text)) {
            // U1 has no stored value, so the minimum gain-bandwidth is recomputed and given as
            // both its ideal and rounded value.
            final var gain = openLoopGain();
            return new Component(this, text, -18, gain, gain);
        }
        return null;
    }

    @Override
    public final ArrayList listProperties(final boolean deep) {
        // deep is ignored. The five part rows come first, then the op-amp row with its minimum-GBW
        // detail, then the G, F, Q and F3 rows, all from rounded values.
        final var el = new ArrayList<Component>();
        el.add(new Component(this, "C1", 4, c1Tuned, c1Value));
        el.add(new Component(this, "C2", 4, c2Tuned, c2Value));
        el.add(new Component(this, "R1", 1, r1Tuned, r1Value));
        el.add(new Component(this, "R2", 1, r2Tuned, r2Value));
        el.add(new Component(this, "R3", 1, r3Tuned, r3Value));

        final var resonantGain = nominalGain();
        // By its formula this is the natural frequency in Hz, not a Q.
        final var resonantFreq = computePeakQ();
        final var effectiveQ = computeQ();

        final var minGbw = percentOf(resonantGain, resonantFreq, effectiveQ);
        final var undistGbw = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw));
        el.add(undistGbw);

        el.add(new Component(this, "G", -49, gainLabel(resonantGain)));
        el.add(new Component(this, "F", -49, cutoffFreqLabel(resonantFreq)));
        el.add(new Component(this, "Q", -49, qLabel(effectiveQ)));
        el.add(new Component(this, "F3", -49, highFreq3dBLabel(resonantFreq, effectiveQ)));
        return el;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1, 1}, {1}, {1}};
    }

    @Override
    public final ArrayList listElements(final boolean deep) {
        // Rows are gain in V/V and dB, natural frequency, 3 dB frequency and Q, then optional
        // peaking rows and overshoot, and finally the minimum GBW.
        final var el = new ArrayList<StringPair>();

        final var peakGain = nominalGain();
        final var cornerFreq = computePeakQ();
        final var effectiveQ = computeQ();

        el.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(peakGain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(peakGain)))));
        el.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), UnitFormatter.formatHertz(cornerFreq)));
        final var f3 = cornerFreq * q3dBFactor(effectiveQ);
        el.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(f3)));
        el.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(effectiveQ)));
        // Overshoot is listed only when Q exceeds 0.5, and beta, gain times beta and the peak
        // frequency only when Q also exceeds INV_SQRT2. At Q = 0.5 exactly, none of these rows
        // appear.
        if (effectiveQ > 0.5) {
            if (effectiveQ > INV_SQRT2) {
                final var beta = dampedFreqScale(effectiveQ);
                el.add(new StringPair(TheApp.loadString(R.string.FltBeta),
                        TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(beta),
                                UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta)))));
                final var gainBeta = beta * peakGain;
                el.add(new StringPair(TheApp.loadString(R.string.FltGainBeta),
                        TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gainBeta),
                                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gainBeta)))));
                el.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq),
                        UnitFormatter.formatHertz(resonantFreqRatio(effectiveQ) * cornerFreq)));
            }
            final var overshoot = percentOvershoot(effectiveQ);
            el.add(new StringPair(TheApp.loadString(R.string.FltOvershoot),
                    UnitFormatter.formatPercentPlain(overshoot)));
        }
        final var minGbw = percentOf(peakGain, cornerFreq, effectiveQ);
        el.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(minGbw)));
        return el;
    }

    @Override
    final double nominalGain() {
        // Magnitude of the passband gain from the rounded resistors. The response methods pass its
        // negative, giving the stage's inverted output.
        return r2Value / r1Value;
    }

    @Override
    public final ArrayList listChildren(final boolean trans) {
        return createSchematicShapes();
    }

    @Override
    public final void computeAll(final double[] rSeries, final double[] cSeries, final double[] lSeries) {
        // Angular frequency the design equations are solved for: 2π times the corner frequency
        // times freqScale, which loadProperties derives from Q.
        final var freqOut = 6.283185307179586 * freq * freqScale;
        if ((rSeries != null) && (cSeries != null)) {
            var deviation = Double.MAX_VALUE;     // arbitrary large value
            var bestC1Tuned = 0.0;
            var bestC2Tuned = 0.0;
            var bestC1Value = 0.0;
            var bestC2Value = 0.0;
            var bestR1Tuned = 0.0;
            var bestR1Value = 0.0;
            var bestR2Tuned = 0.0;
            var bestR2Value = 0.0;
            var bestR3Tuned = 0.0;
            var bestR3Value = 0.0;

            // Try each resistor pair whose ratio is close to the gain
            for (final Quad match : (ArrayList<Quad>) CircuitElement.closestRatios(gain, 1000, rSeries)) {
                r1Tuned = match.yMin;
                r1Value = match.yMin;
                r2Tuned = match.xMin;
                r2Value = match.xMax;
                // The smaller resistor bounds the R3 walk in minimizeError, from about this value
                // down to 2% of it.
                final var maxGain = Math.min(r1Value, r2Value);

                // minimizeError overwrites the R3, C1 and C2 fields for every pair, which is why
                // the best set is copied to locals here and written back after the loop.
                final var dev = minimizeError(freqOut, maxGain, rSeries, cSeries);

                // Strict < keeps the earliest pair among equal deviations. If closestRatios yields
                // no pair, or every deviation is Double.MAX_VALUE, the best locals stay 0.0 and
                // all ten fields end at 0.
                if (dev < deviation) {
                    deviation = dev;
                    bestC1Tuned = c1Tuned;
                    bestC2Tuned = c2Tuned;
                    bestC1Value = c1Value;
                    bestC2Value = c2Value;
                    bestR1Tuned = r1Tuned;
                    bestR1Value = r1Value;
                    bestR2Tuned = r2Tuned;
                    bestR2Value = r2Value;
                    bestR3Tuned = r3Tuned;
                    bestR3Value = r3Value;
                }
            }

            // Restore best values
            c1Tuned = bestC1Tuned;
            c2Tuned = bestC2Tuned;
            c1Value = bestC1Value;
            c2Value = bestC2Value;
            r1Tuned = bestR1Tuned;
            r1Value = bestR1Value;
            r2Tuned = bestR2Tuned;
            r2Value = bestR2Value;
            r3Tuned = bestR3Tuned;
            r3Value = bestR3Value;
            return;
        }

        // Closed-form design: twoQInv = 1/(ωQ) and freqInv2 = 1/ω², and C2 starts from
        // defaultStep(freq).
        final var twoQInv = 1 / (freqOut * qFactor);
        final var freqInv2 = 1 / (freqOut * freqOut);
        c2Tuned = CircuitElement.defaultStep(freq);
        final var gb1 = gain + 1;
        final var twoQInvSq = twoQInv * twoQInv;
        // freqInv2/twoQInvSq reduces to Q², so C1 = 4·Q²·(gain+1)·C2. Example: gain = 1 and Q =
        // 0.7071 give C1 ≈ 4·C2.
        c1Tuned = c2Tuned * 4 * freqInv2 * gb1 / twoQInvSq;

        // Solve the quadratic for R2 with both capacitors fixed;
        // a negative discriminant is folded into the magnitude.
        var discrim = twoQInv * c1Tuned * twoQInv * c1Tuned - 4 * freqInv2 *
                c1Tuned * c2Tuned * gb1;
        // With that C1, the discriminant (C1/(ωQ))² - 4·C1·C2·(gain+1)/ω² is 16Q²(gain+1)²C2²/ω²
        // minus itself. It is zero up to rounding, so either branch yields about C1/(ωQ).
        if (discrim >= 0) {
            discrim = Math.abs(twoQInv * c1Tuned - Math.sqrt(discrim));
        } else {
            discrim = Math.sqrt(twoQInvSq * c1Tuned * c1Tuned +
                    Math.abs(discrim));
        }
        // R2 = 1/(2·ω·Q·C2), then R1 = R2/gain, and R3 follows from ω² = 1/(R2R3C1C2), which works
        // out to R2/(gain+1). Example: gain = 1 and Q = 0.7071 give R1 = R2 and R3 = R2/2.
        r2Tuned = discrim / (2 * c1Tuned * c2Tuned);
        r1Tuned = r2Tuned / gain;
        r3Tuned = freqInv2 / (c1Tuned * c2Tuned * r2Tuned);

        // Rounds all five parts from their ideal values into the given series.
        sweepAll(rSeries, cSeries, lSeries);
    }

    @Override
    public final void setValue(final String itemName, final double value) throws CalcException {
        // Zero or negative values are refused before any field changes.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, itemName));
        }
        // The named part gets the same ideal and rounded value, with no rounding and no
        // recalculation of the other parts. Unknown names are ignored.
        switch (itemName) {
            case "R1":
                r1Tuned = r1Value = value;
                break;

            case "R2":
                r2Tuned = r2Value = value;
                break;

            case "R3":
                r3Tuned = r3Value = value;
                break;

            case "C1":
                c1Tuned = value;
                c1Value = value;
                break;

            case "C2":
                c2Tuned = value;
                c2Value = value;
                break;

            // U1 checks a gain-bandwidth figure but stores nothing, and for Q above 1 any value is
            // accepted.
            case "U1": {
                if (qFactor > 1) {
                    return;
                }

                // Checks whether the given gain-bandwidth product is sufficient.
                final var gbw = percentOf(gain, freq, qFactor);
                // Example: if percentOf gives 1 MHz, values of 750 kHz or more pass and values
                // under 30 kHz are refused with that minimum. Anything between always ends in one
                // of the two exceptions below.
                if (value >= gbw * 0.75) {
                    break;
                }

                final var minGbw = gbw * 0.03;
                if (value < minGbw) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatHertz(minGbw)));
                }

                // The limit is the reactance of C2 at the given frequency, 1/(2π·value·C2). The
                // message reports R3's excess over it and the limit itself.
                final var limit = 1 / (value * 6.283185307179586 * c2Value);
                if (r3Value > limit) {
                    throw new CalcException(TheApp.formatString(R.string.FltMsgMFBLPGBW3,
                            UnitFormatter.formatHertz(value),
                            UnitFormatter.formatResistance(r3Value - limit),
                            UnitFormatter.formatResistance(limit)));
                }
                throw new CalcException(TheApp.loadString(R.string.FltMsgMFBLPR));
            }
        }
    }

    @Override
    final double computePeakQ() {
        // Despite the name this is the natural frequency in Hz, 1/(2π·sqrt(R2R3C1C2)). Example: R2
        // = R3 = 10k and C1 = C2 = 10 nF give 1/(2π·1e-4) ≈ 1592 Hz.
        return 1 / (6.283185307179586 * Math.sqrt(computeProductTerm()));
    }

    @Override
    public final void setSweep(
            final String name, final double value,
            final double[] rSeries, final double[] cSeries, final double[] lSeries) throws CalcException {
        // The pinned part is set and the others are recomputed from the same design equations as
        // minimizeError, at angular frequency 2π·freq·freqScale.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        final var freqScaled = freq * 6.283185307179586 * freqScale;
        switch (name) {
            case "R1": {
                // R2's ideal value is R1·gain, then rounded. With both series present
                // minimizeError picks R3, C1 and C2 and the method returns; otherwise control
                // falls through to the ideal recomputation after the switch.
                r1Value = r1Tuned = value;
                r2Tuned = value * gain;
                r2Value = ESeries.roundToNearest(r2Tuned, rSeries);
                if ((rSeries != null) && (cSeries != null)) {
                    final var maxGain = Math.min(r1Value, r2Value);
                    minimizeError(freqScaled, maxGain, rSeries, cSeries);
                    return;
                }
                break;
            }

            case "R2": {
                r2Value = r2Tuned = value;
                // Mirror of the R1 case: R1's ideal value is R2/gain, then rounded.
                r1Tuned = value / gain;
                r1Value = ESeries.roundToNearest(r1Tuned, rSeries);
                final var maxGain = Math.min(r1Value, r2Value);
                if ((rSeries != null) && (cSeries != null)) {
                    minimizeError(freqScaled, maxGain, rSeries, cSeries);
                    return;
                }
                break;
            }

            case "R3": {
                // C1 and C2 come from the same exact expressions as c1a and c2a in minimizeError,
                // then are rounded, and R1 and R2 keep their current values.
                r3Value = r3Tuned = value;
                final var num = r1Value * r2Value;
                final var denom = r1Value + r2Value;
                c1Tuned = (denom * value + num) * qFactor / (num * value * freqScaled);
                c2Tuned = 1 / (qFactor * freqScaled * (value * r2Value / r1Value +
                        value + r2Value));
                c1Value = ESeries.roundToNearest(c1Tuned, cSeries);
                c2Value = ESeries.roundToNearest(c2Tuned, cSeries);
                return;
            }

            case "C1": {
                // Solving for C2 and R3 requires k = C1·R1·R2·ω - Q(R1+R2) > 0, so C1 must exceed
                // the minimum Q(R1+R2)/(R1R2ω) named in the message. Example: R1 = R2 = 10k, Q =
                // 0.7071 and ω = 2π·1000 give about 22.5 nF.
                final var k = value * r1Value * r2Value * freqScaled - (r1Value + r2Value) * qFactor;
                if (k <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreater2,
                            name, UnitFormatter.formatFarad(qFactor * (r1Value + r2Value) /
                                    (r1Value * r2Value * freqScaled))));
                }
                c1Value = c1Tuned = value;
                c2Tuned = k / (qFactor * value * r1Value * r2Value * r2Value * freqScaled * freqScaled);
                r3Tuned = qFactor * r1Value * r2Value / k;

                c2Value = ESeries.roundToNearest(c2Tuned, cSeries);
                r3Value = ESeries.roundToNearest(r3Tuned, rSeries);
                return;
            }

            case "C2": {
                // k = 1 - Q·C2·R2·ω must be positive, so C2 must stay below 1/(Q·R2·ω). C1 and R3
                // then follow and are rounded.
                final var k = 1 - qFactor * value * r2Value * freqScaled;
                if (k <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLess2,
                            name, UnitFormatter.formatFarad(1 /
                                    (qFactor * r2Value * freqScaled))));
                }
                c2Tuned = value;
                c2Value = value;
                c1Tuned = qFactor * (r1Value + r2Value) /
                        (r1Value * r2Value * freqScaled * k);
                r3Tuned = k * r1Value / ((r1Value + r2Value) * value * qFactor * freqScaled);

                c1Value = ESeries.roundToNearest(c1Tuned, cSeries);
                r3Value = ESeries.roundToNearest(r3Tuned, rSeries);
                return;
            }

            // Same acceptance bands as setValue's U1 case, except that the R3 limit and its excess
            // are rounded to rSeries before being reported.
            case "U1": {
                if (qFactor > 1) {
                    return;
                }
                final var gbw = percentOf(gain, freq, qFactor);
                if (value >= gbw * 0.75) {
                    return;
                }
                final var minHz = gbw * 0.03;
                if (value < minHz) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatHertz(minHz)));
                }
                final var limit = ESeries.roundToNearest(
                        1 / (value * 6.283185307179586 * c2Value), rSeries);
                if (r3Value > limit) {
                    throw new CalcException(TheApp.formatString(R.string.FltMsgMFBLPGBW3,
                            UnitFormatter.formatHertz(value),
                            UnitFormatter.formatResistance(
                                    ESeries.roundToNearest(r3Value - limit, rSeries)),
                            UnitFormatter.formatResistance(limit)));
                }
                throw new CalcException(TheApp.loadString(R.string.FltMsgMFBLPR));
            }

            // Unknown names change nothing.
            default:
                return;
        }

        // R1 or R2 changed without E-series: recompute the remaining parts ideally
        final var qInv = 1 / (qFactor * freqScaled);
        // C2 = 1/(2·Q·ω·R2) from the ideal R2. R3 = R2/(gain+1) because qInv/cap equals 2·R2, and
        // C1 then satisfies ω² = 1/(R2R3C1C2). All three receive equal ideal and rounded values.
        final var cap = qInv / (r2Tuned + r2Tuned);
        c2Tuned = cap;
        c2Value = cap;
        final var r3 = (qInv / cap - r2Tuned) / (gain + 1);
        r3Tuned = r3;
        r3Value = r3;
        c1Value = c1Tuned = 1 / (freqScaled * freqScaled) / (r2Tuned * cap * r3);
    }

    @Override
    public final void sweepAll(final double[] rSeries, final double[] cSeries, final double[] lSeries) {
        // Capacitors are rounded to cSeries and resistors to rSeries.
        c1Value = ESeries.roundToNearest(c1Tuned, cSeries);
        // Only the rounded fields change, so a later call with other series rounds from the same
        // ideal design.
        c2Value = ESeries.roundToNearest(c2Tuned, cSeries);
        r1Value = ESeries.roundToNearest(r1Tuned, rSeries);
        r2Value = ESeries.roundToNearest(r2Tuned, rSeries);
        r3Value = ESeries.roundToNearest(r3Tuned, rSeries);
    }

    @Override
    public final void loadProperties(final ParamMap ps) throws CalcException {
        // Targets must be loaded before any design or sweep, because the formulas divide by freq,
        // Q and gain. freqScale depends only on Q and is recomputed with it.
        gain = ps.getDouble("Gain");
        freq = ps.getDouble("Freq");
        qFactor = ps.getDouble("Q");
        freqScale = EllipticCoefficients.squareRootRatio(qFactor);
    }

    @Override
    public final Choice[] getOutputs() {
        // Two tuning choices: gain tuning, driven by R1 with R1, R2 and deviation columns, and Q/F
        // tuning, driven by R3 with R3, Q and 3 dB frequency columns. Their tags are the ones
        // simulate and runSweep switch on.
        final var units = OhmUnit.values();
        return new Choice[]{new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                "R1", UnitFormatter.formatResistance(r1Value), units, new String[]{"R1", "R2",
                TheApp.loadString(R.string.TuneHdrDev)}),
                new Choice(R.string.TuneLblQF, TheApp.loadString(R.string.TuneLblQF),
                        TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatScientific(qFactor), UnitFormatter.formatHertz(freq)),
                        "R3", UnitFormatter.formatResistance(r3Value), units,
                        new String[]{"R3", TheApp.loadString(R.string.TuneHdrQ), TheApp.loadString(R.string.TuneHdrF3db)})};
    }

    @Override
    public final void runSweep(
            final int tag, final double minValue, final double[] rSeries,
            final double[] cSeries, final double[] lSeries, final Listener listener) {
        // A preview only: all results are held in locals, so no field changes.
        switch (tag) {
            case R.string.TuneLblQF:
                final var freqOut = freq * 6.283185307179586 * freqScale;
                final var num = r1Value * r2Value;
                final var denom = r1Value + r2Value;
                final var r2r1 = r2Value / r1Value;
                // Walks the series from minValue using current() and hasNext(), and stops when
                // there is no next value or the listener stops. Each row shows R3, the Q achieved
                // with rounded capacitors, and the 3 dB frequency, all for the current R1 and R2.
                for (final var it = ESeries.ceilingIterator(minValue, rSeries); ; ) {
                    final var ux = it.current();
                    final var k = denom * ux + num;

                    final var r3 = ux;
                    final var c1a = qFactor * k / (num * ux * freqOut);
                    final var c2a = 1 / (qFactor * freqOut * (r3 * r2r1 + r3 + r2Value));
                    final var c1 = ESeries.roundToNearest(c1a, cSeries);
                    final var c2r = ESeries.roundToNearest(c2a, cSeries);

                    final var peakGain = Math.sqrt(r2Value * r3 * c1 * c2r) /
                            ((r3 * r2r1 + r2Value + r3) * c2r);
                    final var peakFreq = 1 / (6.283185307179586 * Math.sqrt(r2Value * r3 * c1 * c2r));
                    final var f3 = peakFreq * q3dBFactor(peakGain);
                    listener.onMessage(new String[]{UnitFormatter.formatResistance(ux),
                            UnitFormatter.formatScientific(peakGain),
                            UnitFormatter.formatHertz(f3)});
                    if (!it.hasNext() || !listener.isRunning()) {
                        break;
                    }
                }
                break;

            case R.string.TuneLblGain:
                // Gain tuning reports over one decade, from minValue to 10·minValue, against the
                // target ratio gain.
                CircuitElement.reportSweep(listener, gain, minValue, 10 * minValue, UnitFormatter::formatResistance, rSeries);
                break;
        }
    }

    @Override
    public final Complex[] getComplexResponses(final int topLeft, final double[] freqs) {
        // The passband gain is negated, and a1 (sum term) and a2 (product term) follow with the
        // product first. The local named gain holds a1, not the gain field.
        final var peakGain = -nominalGain();
        final var gain = computeSumTerm();
        final var a2 = computeProductTerm();
        return lowPassNyquist(freqs, peakGain, a2, gain);
    }

    @Override
    public final MutableValue[] getSamples(
            final int topLeft, final double startFreq, final double stopFreq, final int type) {
        final var gain = computeSumTerm();
        final var a2 = computeProductTerm();
        // Same negated gain and coefficients as getComplexResponses.
        return dampedRisePoints(startFreq, stopFreq, type, -nominalGain(), a2, gain);
    }

    @Override
    public final double[] getMagnitudes(final int topLeft, final double[] freqs) {
        final var gain = computeSumTerm();
        final var a2 = computeProductTerm();
        // Only the two coefficients are passed, product first; the passband gain is not.
        return resonantMagnitude(freqs, a2, gain);
    }
}
