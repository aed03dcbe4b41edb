/*
 * Designs and analyses a two-pole, multiple-feedback, fully differential low-pass stage with
 * transfer −(R2/R1)/(1 + b1·s + b2·s²), where b1 = C2·(R2 + R3 + R2·R3/R1) and b2 = 2·R2·R3·C1·C2.
 * loadProperties must run first to set gain, corner frequency, Q and freqScale. computeAll,
 * setSweep, simulate and runSweep then solve for parts at the angular frequency w =
 * 2π·cornerFreq·freqScale. Each part keeps an ideal value in its *Initial field and an adjusted
 * value in its plain field; the response, netlist and summary methods compute from the adjusted
 * fields. When standard value sets are given, searchBestValues steps R3 through the series and
 * keeps the capacitor pair with the smallest combined Q and −3 dB frequency error.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.ResistorStamp;
import app.stamp.Capacitor;
import app.stamp.OpAmpStamp;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.CalcException;
import model.Choice;
import model.OhmUnit;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.Choice;
import model.OhmUnit;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Low-pass filter design stage, two-pole, multiple-feedback, fully differential.
 */
final class LowpassMfbFilter extends FilterStage implements Solver, Simulation {

    // spec. values
    private double cornerFreq = 0.0; // Hz
    /**
     * Target Q, read in loadProperties; every sizing formula divides or multiplies by it to hit b1
     * = 1/(w·Q).
     */
    private double qFactor = 0.0;
    /**
     * Target pass-band gain magnitude, applied as R2 = R1·gain (or R1 = R2/gain) in setSweep and
     * computeAll.
     */
    private double gain = 0.0;
    /**
     * Multiplier on 2π·cornerFreq, derived from Q in loadProperties; every design formula uses w =
     * 2π·cornerFreq·freqScale, not the bare corner frequency.
     */
    private double freqScale = 0.0;
    // actual design values (prior to cap/res series adjustment/matching)
    private double r1Initial = -1.0;
    private double r2Initial = -1.0;
    private double r3Initial = -1.0;
    private double c1Initial = -1.0;
    private double c2Initial = -1.0;
    // actual design values (following cap/res series adjustment/matching)
    private double r1 = -1.0;
    private double r2 = -1.0;
    private double r3 = -1.0;
    private double c1 = -1.0;
    private double c2 = -1.0;

    /**
     * Registers the four user inputs with their defaults and ranges: gain 1 (0.001 to 1000), gain
     * in dB 0 (−60 to 60), corner frequency 1000 Hz (1 Hz to 1 GHz) and Q 0.7071 (0.5 to 50).
     */
    LowpassMfbFilter(int stageNum) {
        super(FilterType2.LowpassTwoPoleMultipleFeedbackFullyDiff, stageNum);
        final AbstractMap propSet = getPropertySet();
        propSet.put("Gain", new Message(3, R.string.FltInGain, "1",  0.001, 1000.0));
        propSet.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        propSet.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1.0e+9));
        propSet.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50.0));
    }

    /**
     * Builds the static schematic, mirrored about y = 0 into + and − halves, with one C1 spanning
     * both. The labels R1..C2, U1, G, F, Q and F3 are the same ids used by listProperties and
     * findProperty.
     */
    static ArrayList buildSchematicLayout() {
        final ArrayList layout = new ArrayList<>();
        layout.add(new CompositeShape(300.0f, 50.0f, Shape.fullyDiffAmp, "U1", 40.0f, -15.0f, 40.0f, -105.0f)); // fully diff. op-amp
        layout.add(new CompositeShape(75.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f)); // R1 +
        layout.add(new CompositeShape(75.0f, -150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f)); // R1 -
        layout.add(new CompositeShape(175.0f, 150.0f, Shape.resistorHorizontal, "R2", -20.0f, 20.0f, 20.0f, 20.0f)); // R2+
        layout.add(new CompositeShape(175.0f, -150.0f, Shape.resistorHorizontal, "R2", -20.0f, -35.0f, 20.0f, -35.0f)); // R2-
        layout.add(new CompositeShape(175.0f, 75.0f, Shape.resistorHorizontal, "R3", 0.0f, 20.0f, 0.0f, -35.0f)); // R3 +
        layout.add(new CompositeShape(175.0f, -75.0f, Shape.resistorHorizontal, "R3", 0.0f, 40.0f, 0.0f, 20.0f)); // R3 -
        layout.add(new CompositeShape(150.0f, 25.0f, Shape.capacitorHorizontal, "C1", -60.0f, -10.0f, -50.0f, -40.0f, 2)); // C1
        layout.add(new CompositeShape(250.0f, 125.0f, Shape.capacitorHorizontal, "C2", 30.0f, -10.0f, 30.0f, -30.0f)); // C2 +
        layout.add(new CompositeShape(250.0f, -100.0f, Shape.capacitorHorizontal, "C2", 30.0f, -10.0f, 30.0f, -30.0f)); // C2 -
        layout.add(new Line(new float[]{0.0f, 50.0f}, new float[]{150.0f, 150.0f}));
        layout.add(new Line(new float[]{0.0f, 50.0f}, new float[]{-150.0f, -150.0f}));
        layout.add(new Line(new float[]{150.0f, 150.0f}, new float[]{150.0f, 50.0f}));
        layout.add(new Line(new float[]{150.0f, 150.0f}, new float[]{-150.0f, -25.0f}));
        layout.add(new Line(new float[]{250.0f, 250.0f}, new float[]{25.0f, 75.0f}));
        layout.add(new Line(new float[]{250.0f, 250.0f}, new float[]{-25.0f, -75.0f}));
        layout.add(new Line(new float[]{250.0f, 450.0f}, new float[]{150.0f, 150.0f}));
        layout.add(new Line(new float[]{250.0f, 450.0f}, new float[]{-150.0f, -150.0f}));
        layout.add(new Line(new float[]{400.0f, 400.0f}, new float[]{25.0f, 150.0f}));
        layout.add(new Line(new float[]{400.0f, 400.0f}, new float[]{-25.0f, -150.0f}));
        layout.add(new Junction(150.0f, 150.0f));
        layout.add(new Junction(150.0f, -150.0f));
        layout.add(new Junction(150.0f, 75.0f));
        layout.add(new Junction(150.0f, -75.0f));
        layout.add(new Junction(250.0f, 150.0f));
        layout.add(new Junction(250.0f, -150.0f));
        layout.add(new Junction(250.0f, 75.0f));
        layout.add(new Junction(250.0f, -75.0f));
        layout.add(new Junction(400.0f, 150.0f));
        layout.add(new Junction(400.0f, -150.0f));
        layout.add(new TextLabel("G", 75.0f, -225.0f));
        layout.add(new TextLabel("F", 75.0f, -250.0f));
        layout.add(new TextLabel("Q", 75.0f, -275.0f));
        layout.add(new TextLabel("F3", 75.0f, -300.0f));
        return layout;
    }

    /**
     * Passes the actual gain, the natural frequency from computePeakQ and the actual Q to
     * percentOf. The result sets the op-amp bandwidth in getCircuit and is the value findProperty
     * reports for U1.
     */
    private double getGbw() {
        return percentOf(nominalGain(), computePeakQ(), getQ());
    }

    /**
     * @return Q value (Quality Factor) of the filter from the actual component values
     */
    private double getQ() {
        // Q = √b2 / b1. For example, R1 = R2 = R3 = 10 kΩ, C1 = 10 nF and C2 = 1 nF give b2 = 2e-9
        // s², √b2 ≈ 44.7 µs and b1 = 1 nF·30 kΩ = 30 µs, so Q ≈ 1.49.
        return Math.sqrt(getSecondOrderCoeff()) / getDampingTerm();
    }

    /**
     * First-order denominator coefficient b1, which sets the damping. Targeting b1 = 1/(w·Q) is
     * what yields the C2 formula in setSweep, runSweep and searchBestValues.
     */
    private double getDampingTerm() {
        return c2 * (r2 + r3 + r2 * r3 / r1);
    }

    /**
     * Second-order denominator coefficient b2 = 2·R2·R3·C1·C2; the factor 2 comes from C1 bridging
     * both halves. Setting b2 = 1/w² yields every C1 formula in this class.
     */
    private double getSecondOrderCoeff() {
        return (r2 + r2) * r3 * c1 * c2;
    }

    @Override
    public final void simulate(final int id, final String[] values, final double[] rSet, final double[] cSet, final double[] lSet) throws CalcException {
        // For the gain tuning choice, values[0] and values[1] are R1 and R2. For the Q tuning
        // choice, values[0] is R3. Any other id is ignored.
        if (id != R.string.TuneLblGain) {
            if (id == R.string.TuneLblQF) {
                try {
                    // Reuses the R3 branch of setSweep, which keeps R3 as given and re-derives
                    // both capacitors from it.
                    setSweep("R3", UnitFormatter.parseValue(values[0]), rSet, cSet, lSet);
                } catch (NumberFormatException e) {
                    // Parse failures surface as CalcException so callers handle a single error
                    // type.
                    throw new CalcException(e.getMessage());
                }
            }
        } else {
            try {
                // R1 and R2 are taken exactly as typed, with no series rounding. Only R3 and the
                // capacitors are re-searched, starting from the smaller resistor.
                r1 = r1Initial = UnitFormatter.parseValue(values[0]);
                double value = UnitFormatter.parseValue(values[1]);
                r2Initial = value;
                r2 = value;
                searchBestValues(cornerFreq * 6.283185307179586 * freqScale, Math.min(r1, value), rSet, cSet);
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }

    @Override
    public final Simulation.Sweep getCircuit() {
        // Netlist for the frequency sweep. R1 runs from the inputs (nodes 2 and 3) to the summing
        // nodes 4 and 5. R2 feeds back from the outputs 8 and 9, and R3 leads to the op-amp inputs
        // 6 and 7. C1 bridges 4 and 5, and each C2 links an op-amp input to its output.
        final ArrayList list = new ArrayList<>();
        list.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
        list.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 4));
        list.add(Resistor2.create(r2).setNode(0, 4).setNode(1, 8));
        list.add(Resistor2.create(r3).setNode(0, 4).setNode(1, 6));
        list.add(Resistor2.create(r1).setNode(0, 3).setNode(1, 5));
        list.add(Resistor2.create(r2).setNode(0, 5).setNode(1, 9));
        list.add(Resistor2.create(r3).setNode(0, 5).setNode(1, 7));
        list.add(Capacitor.create(c1).setNode(0, 4).setNode(1, 5));
        list.add(Capacitor.create(c2).setNode(0, 6).setNode(1, 8));
        list.add(Capacitor.create(c2).setNode(0, 7).setNode(1, 9));
        // The op-amp model gets the bandwidth from getGbw, so its finite gain-bandwidth shows up
        // in the simulated response.
        list.add(new OpAmpStamp(getGbw()).setNode(3, 8).setNode(2, 9).setNode(1, 6).setNode(0, 7));
        list.add(new app.stamp.Sweep().setNode(0, 1));
        // Output is measured differentially between nodes 9 and 8.
        list.add(new Voltmeter().setNode(0, 9).setNode(1, 8));
        return Simulation.Sweep.createGainSweep(list, getNominalValue());
    }

    @Override
    public final double[] getPhases(final double[] frequencies) {
        final double b1 = getDampingTerm();
        final double b2 = getSecondOrderCoeff();
        // Scale factor 2·R1 applied to each computed magnitude.
        final double scale = r1 * 2.0;
        final double num = (r3 + r2) * c2;
        int length = frequencies.length;
        double[] gains = new double[length];
        for (int i = 0; i < length; i++) {
            // Converts Hz to rad/s. Both complex values share the real part 1 − b2·ω², with
            // imaginary parts b1·ω and (R3 + R2)·C2·ω.
            double w = frequencies[i] * 6.283185307179586;
            double re = 1.0 - b2 * w * w;
            gains[i] = new Complex(re, b1 * w).divide(re, num * w).abs() * scale;
        }
        return gains;
    }

    @Override
    /**
     * Complex Response for the 2nd-order MFB fully-differential (Re/Im coordinates)
     */
    public final Complex[] getComplexResponses(final int expandHint, final double[] frequencies) {
        // The gain is negated because the MFB stage inverts: at DC the response is −R2/R1.
        final double g = -nominalGain();
        final double b1 = getDampingTerm();
        final double b2 = getSecondOrderCoeff();
        return lowPassNyquist(frequencies, g, b2, b1);
    }

    @Override
    public final MutableValue[] getSamples(final int expandHint, final double durationSec, double g, final int samplesPerSec) {
        final double b1 = getDampingTerm();
        final double b2 = getSecondOrderCoeff();
        // Same negated gain and denominator coefficients as the frequency responses, so the step
        // response matches them.
        return dampedRisePoints(durationSec, g, samplesPerSec, -nominalGain(), b2, b1);
    }

    @Override
    public final double[] getMagnitudes(final int expandHint, final double[] frequencies) {
        final double b1 = getDampingTerm();
        final double b2 = getSecondOrderCoeff();
        // Passes only the denominator coefficients, so the curve is independent of the stage gain.
        return resonantMagnitude(frequencies, b2, b1);
    }

    @Override
    final double nominalGain() {
        // DC gain magnitude, found by setting s = 0 in the transfer. Callers apply the sign where
        // needed.
        return r2 / r1;
    }

    @Override
    final double computePeakQ() {
        // Undamped natural frequency in Hz, 1/(2π√b2). For the example under getQ, √b2 ≈ 44.7 µs
        // gives about 3.56 kHz. Both summary lists use it as the base frequency.
        return 1.0 / (Math.sqrt(getSecondOrderCoeff()) * 6.283185307179586);
    }

    @Override
    public final ArrayList listChildren(final boolean forBuild) {
        return buildSchematicLayout();
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1.0f, 1.0f}, {1.0f}, {1.0f}};
    }

    @Override
    public final ArrayList listElements(final boolean forBuild) {
        final ArrayList list = new ArrayList<>();
        // Every row is computed from the adjusted part values, so it shows what the built circuit
        // does rather than the requested spec.
        double gain = nominalGain();
        double corner = computePeakQ();
        double qVal = getQ();
        list.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        list.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), UnitFormatter.formatHertz(corner)));
        list.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(corner * q3dBFactor(qVal))));
        list.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(qVal)));
        // Q above 0.5 means complex poles, so a step overshoots. Only above 1/√2 does the
        // magnitude peak, which adds the peak-gain and peak-frequency rows.
        if (qVal > 0.5) {
            if (qVal > FilterStage.INV_SQRT2) {
                double beta = dampedFreqScale(qVal);
                list.add(new StringPair(TheApp.loadString(R.string.FltBeta), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(beta), UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta)))));
                list.add(new StringPair(TheApp.loadString(R.string.FltGainBeta), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(beta * gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta * gain)))));
                list.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq), UnitFormatter.formatHertz(corner * resonantFreqRatio(qVal))));
            }
            list.add(new StringPair(TheApp.loadString(R.string.FltOvershoot), UnitFormatter.formatPercentPlain(percentOvershoot(qVal))));
        }
        list.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(percentOf(gain, corner, qVal))));
        return list;
    }

    @Override
    public final ArrayList listProperties(final boolean forBuild) {
        final ArrayList list = new ArrayList<>();
        // Each part reports its ideal and adjusted values side by side. The ids match the
        // schematic labels.
        list.add(new Component(this, "C1", 4, c1Initial, c1));
        list.add(new Component(this, "C2", 4, c2Initial, c2));
        list.add(new Component(this, "R1", 1, r1Initial, r1));
        list.add(new Component(this, "R2", 1, r2Initial, r2));
        list.add(new Component(this, "R3", 1, r3Initial, r3));
        double gain = nominalGain();
        double qc = computePeakQ();
        double q = getQ();
        // The op-amp row shows the minimum bandwidth from the same percentOf call that getGbw
        // makes.
        list.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblFDA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(percentOf(gain, qc, q))));
        list.add(new Component(this, "G", -49, gainLabel(gain)));
        list.add(new Component(this, "F", -49, cutoffFreqLabel(qc)));
        list.add(new Component(this, "Q", -49, qLabel(q)));
        list.add(new Component(this, "F3", -49, highFreq3dBLabel(qc, q)));
        return list;
    }

    @Override
    public final Component findProperty(final String id, final boolean forBuild) {
        switch (id) {
            case "C1":
                return new Component(this, id, 4, c1Initial, c1);
            case "C2":
                return new Component(this, id, 4, c2Initial, c2);
            case "R1":
                return new Component(this, id, 1, r1Initial, r1);
            case "R2":
                return new Component(this, id, 1, r2Initial, r2);
            case "R3":
                return new Component(this, id, 1, r3Initial, r3);
            case "U1":
                // Reports the computed bandwidth as both the ideal and the actual value, since U1
                // is not adjusted.
                double v = getGbw();
                return new Component(this, id, -18, v, v);
            default:
                // Unknown ids yield null, so callers must check the result.
                return null;
        }
    }

    @Override
    public final void loadProperties(final ParamMap map) throws CalcException {
        gain = map.getDouble("Gain");
        cornerFreq = map.getDouble("Freq");
        qFactor = map.getDouble("Q");
        // freqScale depends only on Q and must be set before any design call, because all of them
        // build w from it.
        freqScale = EllipticCoefficients.squareRootRatio(qFactor);
    }

    @Override
    public final void computeAll(double[] rSet, double[] cSet, double[] lSet) {
        final double w = 6.283185307179586 * cornerFreq * freqScale;
        if ((rSet != null) && (cSet != null)) {
            // limited choice of EIA standard component values, choose best overall
            ArrayList<Quad> pairList = CircuitElement.closestRatios(gain, 1000.0, rSet);
            double bestR1 = 0.0, bestR2 = 0.0, bestC1 = 0.0, bestC2 = 0.0, bestR3 = 0.0;
            double bestR1Init = 0.0, bestR2Init = 0.0, bestC1Init = 0.0, bestC2Init = 0.0, bestR3Init = 0.0;
            double minError = Double.MAX_VALUE;
            for (Quad pair : pairList) {
                r1Initial = pair.yMin;
                r1 = pair.yMin;
                r2Initial = pair.xMin;
                r2 = pair.xMax;
                double ro = Math.min(r1, r2);
                // searchBestValues overwrites the C1, C2 and R3 fields on every pass, so the best
                // set found so far is kept in locals and restored after the loop.
                double error = searchBestValues(w, ro, rSet, cSet);
                if (error < minError) {
                    minError = error;
                    bestR1 = r1;
                    bestR2 = r2;
                    bestC1 = c1;
                    bestC2 = c2;
                    bestR3 = r3;
                    bestR1Init = r1Initial;
                    bestR2Init = r2Initial;
                    bestC1Init = c1Initial;
                    bestC2Init = c2Initial;
                    bestR3Init = r3Initial;
                }
            }
            r1 = bestR1;
            r2 = bestR2;
            c1 = bestC1;
            c2 = bestC2;
            r3 = bestR3;
            r1Initial = bestR1Init;
            r2Initial = bestR2Init;
            c1Initial = bestC1Init;
            c2Initial = bestC2Init;
            r3Initial = bestR3Init;
        } else {
            // With no value sets, the design is solved directly. Here w2 = 1/(w·Q) is the target
            // b1 and wc2 = 1/w² is the target b2.
            final double w2 = 1.0 / (w * qFactor);
            final double wc2 = 1.0 / (w * w);
            c2Initial = CircuitElement.defaultStep(cornerFreq);
            // C1 = 2·(gain+1)·Q²·C2, because wc2/w2² = Q². This choice makes the discriminant
            // below zero in exact arithmetic, so R2 comes out as 2·w2·C1/(4·C1·C2) = 1/(2·w·Q·C2).
            c1Initial = c2Initial * 2.0 * wc2 * (gain + 1.0) / (w2 * w2);
            double disc = w2 * 4.0 * c1Initial * w2 * c1Initial - 8.0 * wc2 * c1Initial * c2Initial * (gain + 1.0);
            // When rounding drives the discriminant slightly negative, the second form still
            // returns about 2·w2·C1 instead of taking the root of a negative number.
            double rp = disc >= 0.0 ? Math.abs(w2 * 2.0 * c1Initial - Math.sqrt(disc)) : Math.sqrt(w2 * 4.0 * w2 * c1Initial * c1Initial + Math.abs(disc));
            r2Initial = rp / (4.0 * c1Initial * c2Initial);
            // Example with w = 6283 rad/s, Q = 0.7071, gain 1 and C2 = 10 nF: C1 = 20 nF, R2 = R1
            // ≈ 11.25 kΩ, and R3 = 1/(w²·2·C1·C2·R2) ≈ 5.63 kΩ. This gives b1 ≈ 225 µs = 1/(w·Q).
            r1Initial = r2Initial / gain;
            r3Initial = wc2 / (c1Initial * 2.0 * c2Initial * r2Initial);
            // Afterwards the adjusted fields are series-rounded copies of these ideal values.
            sweepAll(rSet, cSet, lSet);
        }
    }

    @Override
    public final void setValue(final String id, final double value) throws CalcException {
        // Zero and negative values are rejected for every id, including U1.
        if (value <= 0.0) {
            String s = TheApp.formatString(R.string.SchExInvalidVal1, id);
            throw new CalcException(s);
        }
        switch (id) {
            case "C1":
                c1Initial = value;
                c1 = value;
                break;
            case "C2":
                c2Initial = value;
                c2 = value;
                break;
            case "R1":
                r1Initial = value;
                r1 = value;
                return;
            case "R2":
                r2Initial = value;
                r2 = value;
                break;
            case "R3":
                r3Initial = value;
                r3 = value;
                break;
            // A U1 value is never stored. For Q ≤ 1 it is only checked against the required
            // bandwidth; for Q > 1 any positive value is accepted without a check.
            case "U1": {
                double q = qFactor;
                if (q <= 1.0) {
                    double gbw = percentOf(gain, cornerFreq, q);
                    // Any value at or above 75% of the required bandwidth is accepted. Every lower
                    // value ends in an exception, either the 3% floor message or one of the R3
                    // messages below.
                    if (value >= 0.75 * gbw) {
                        return;
                    }
                    double min = gbw * 0.03;
                    if (value < min) {
                        String s = TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(min));
                        throw new CalcException(s);
                    }
                    // R3 limit at which its corner with C2 falls to the given bandwidth,
                    // 1/(2π·GBW·C2). The message reports how far R3 exceeds it.
                    double rMax = 1.0 / (6.283185307179586 * value * c2);
                    if (r3 > rMax) {
                        String s = TheApp.formatString(R.string.FltMsgMFBLPGBW3, UnitFormatter.formatHertz(value), UnitFormatter.formatResistance(r3 - rMax), UnitFormatter.formatResistance(rMax));
                        throw new CalcException(s);
                    }
                    String s = TheApp.loadString(R.string.FltMsgMFBLPR);
                    throw new CalcException(s);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void setSweep(final String id, double value, final double[] rSet, final double[] cSet, final double[] lSet) throws CalcException {
        if (value <= 0.0) {
            String s = TheApp.formatString(R.string.SchExInvalidVal1, id);
            throw new CalcException(s);
        }
        // Same design angular frequency as computeAll, so swept values stay consistent with the
        // loaded spec.
        final double w = cornerFreq * 6.283185307179586 * freqScale;
        switch (id) {
            case "C1": {
                double a = value + value;
                double c = qFactor;
                // Solving b1 = 1/(w·Q) and b2 = 1/w² for the fixed C1 gives C2 and R3 with this
                // common term. A positive result requires C1 > Q·(R1+R2)/(2·w·R1·R2), the minimum
                // quoted in the error.
                double disc = a * r1 * r2 * w - (r1 + r2) * c;
                if (disc <= 0.0) {
                    final Object[] args = {id, UnitFormatter.formatFarad(qFactor * (r1 + r2) / (r1 * r2 * (w + w)))};
                    String s = TheApp.formatString(R.string.SchExMustGreater2, args);
                    throw new CalcException(s);
                } else {
                    c1Initial = value;
                    c1 = c1Initial;
                    c2 = c2Initial = disc / (a * c * r1 * r2 * r2 * w * w);
                    r3 = r3Initial = c * r1 * r2 / disc;
                    // The ideal C2 and R3 are kept in the *Initial fields; only the adjusted
                    // copies are rounded to the series.
                    c2 = ESeries.roundToNearest(c2, cSet);
                    r3 = ESeries.roundToNearest(r3, rSet);
                }
                return;
            }
            case "C2": {
                double c = qFactor;
                // R3 is positive only when Q·C2·R2·w < 1, so C2 must stay below 1/(Q·R2·w), the
                // limit quoted in the error.
                double a = 1.0 - c * value * r2 * w;
                if (a <= 0.0) {
                    String s = TheApp.formatString(R.string.SchExMustLess2, id, UnitFormatter.formatFarad(1.0 / (qFactor * r2 * w)));
                    throw new CalcException(s);
                }
                c2 = c2Initial = value;
                c1 = c1Initial = (r1 + r2) * c / (r1 * r2 * w * (a + a));
                r3 = r3Initial = a * r1 / ((r1 + r2) * value * c * w);
                c1 = ESeries.roundToNearest(c1, cSet);
                r3 = ESeries.roundToNearest(r3, rSet);
                return;
            }
            case "R1": {
                r1Initial = value;
                r1 = value;
                // R2 follows R1 to keep the gain. Only R2 is rounded; R1 keeps the exact value
                // given.
                r2Initial = value * gain;
                // 1) find the closest match in the given series
                r2 = ESeries.roundToNearest(r2Initial, rSet);
                if ((rSet != null) && (cSet != null)) {
                    // 2) search R3 and the capacitors over the standard values
                    searchBestValues(w, Math.min(r1, r2), rSet, cSet);
                    return;
                }
                // Without value sets, execution falls through to the direct derivation after the
                // switch.
                break;
            }
            case "R2": {
                r2Initial = value;
                r2 = value;
                r1Initial = value / gain;
                // 1) find the closest match in the given series
                r1 = ESeries.roundToNearest(r1Initial, rSet);
                if ((rSet != null) && (cSet != null)) {
                    // 2) search R3 and the capacitors over the standard values
                    searchBestValues(w, Math.min(r1, r2), rSet, cSet);
                    return;
                }
                break;
            }
            case "R3": {
                r3Initial = value;
                r3 = value;
                double c = qFactor;
                // C1 comes from b2 = 1/w², i.e. Q·((R1+R2)·R3 + R1·R2)/(2·w·R1·R2·R3). C2 comes
                // from b1 = 1/(w·Q).
                double a1 = (r1 + r2) * value + r1 * r2;
                double a2 = r1 * r2 * value * (w + w);
                c1 = c1Initial = a1 * c / a2;
                c2 = c2Initial = 1.0 / (c * w * (value * r2 / r1 + value + r2));
                c1 = ESeries.roundToNearest(c1Initial, cSet); // apply the closest match based on series
                c2 = ESeries.roundToNearest(c2Initial, cSet);
                return;
            }
            case "U1": {
                double q = qFactor;
                if (q <= 1.0) {
                    // accept a G.B.W. of at least 75% of the required one, reject anything below 3%
                    double gbw = percentOf(gain, cornerFreq, q);
                    if (value >= gbw * 0.75) {
                        return;
                    }
                    double min = gbw * 0.03;
                    if (value < min) {
                        String s = TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(min));
                        throw new CalcException(s);
                    }
                    // Same check as setValue, except the limit and the excess are rounded to the
                    // resistor series before being reported.
                    double rMax = ESeries.roundToNearest(1.0 / (value * 6.283185307179586 * c2), rSet);
                    if (r3 > rMax) {
                        double rDiff = ESeries.roundToNearest(r3 - rMax, rSet);
                        final Object[] args = {UnitFormatter.formatHertz(value), UnitFormatter.formatResistance(rDiff), UnitFormatter.formatResistance(rMax)};
                        String s = TheApp.formatString(R.string.FltMsgMFBLPGBW3, args);
                        throw new CalcException(s);
                    } else {
                        String s = TheApp.loadString(R.string.FltMsgMFBLPR);
                        throw new CalcException(s);
                    }
                }
                return;
            }
            default:
                return;
        }
        // no standard value sets: derive the capacitors and R3 from the new R2
        double wq = 1.0 / (qFactor * w);
        // This uses the ideal R2, not the rounded one; R1 is left as set in the branch above.
        double r2i = r2Initial;
        double cth = wq / (r2i + r2i);
        c2Initial = cth;
        c2 = cth;
        double r3Val = (wq / cth - r2i) / (gain + 1.0);
        r3Initial = r3Val;
        r3 = r3Val;
        c1 = c1Initial = 1.0 / (w * w) / (r2i * 2.0 * cth * r3Val);
    }

    @Override
    public final void sweepAll(double[] rSet, double[] cSet, double[] lSet) {
        // Re-rounds every adjusted value from its ideal one. Values that had already been adjusted
        // are replaced.
        c1 = ESeries.roundToNearest(c1Initial, cSet);
        c2 = ESeries.roundToNearest(c2Initial, cSet);
        r1 = ESeries.roundToNearest(r1Initial, rSet);
        r2 = ESeries.roundToNearest(r2Initial, rSet);
        r3 = ESeries.roundToNearest(r3Initial, rSet);
    }

    @Override
    public final Choice[] getOutputs() {
        // The two choices correspond to the ids handled by simulate and runSweep: gain is tuned
        // through R1 with R1/R2/deviation columns, and Q and −3 dB frequency are tuned through R3.
        final OhmUnit[] choices = OhmUnit.values();
        return new Choice[]{new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                "R1", UnitFormatter.formatResistance(r1), choices,
                new String[]{"R1", "R2", TheApp.loadString(R.string.TuneHdrDev)}),
                new Choice(R.string.TuneLblQF, TheApp.loadString(R.string.TuneLblQF),
                TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatScientific(qFactor), UnitFormatter.formatHertz(cornerFreq)),
                "R3", UnitFormatter.formatResistance(r3), choices,
                new String[]{"R3", TheApp.loadString(R.string.TuneHdrQ), TheApp.loadString(R.string.TuneHdrF3db)})};
    }

    @Override
    public final void runSweep(final int id, final double value, final double[] rSet, final double[] cSet, final double[] lSet, final Solver.Listener callback) {
        if (id != R.string.TuneLblGain) {
            if (id == R.string.TuneLblQF) {
                // Walks R3 upward from the first series value at or above the given one. For each
                // step it derives and rounds both capacitors, then reports R3, the resulting Q and
                // the −3 dB frequency.
                final double w = cornerFreq * 6.283185307179586 * freqScale;
                double r21 = r2 / r1;
                double beta = r1 * r2;
                double alpha = r1 + r2;
                ESeries.ValueIterator iter = ESeries.ceilingIterator(value, rSet);
                do {
                    double r3Val = iter.current();
                    double q = qFactor;
                    double r3Scaled = r3Val * r21;
                    double cth2 = 1.0 / (q * w * (r3Scaled + r3Val + r2));
                    double myC1 = ESeries.roundToNearest((alpha * r3Val + beta) * q / (beta * r3Val * (w + w)), cSet);
                    double myC2 = ESeries.roundToNearest(cth2, cSet);
                    // Q and the frequency are recomputed from the rounded capacitors, so the
                    // report reflects what the standard parts give.
                    double qVal = Math.sqrt(r2 * r3Val * 2.0 * myC1 * myC2) / ((r3Scaled + r2 + r3Val) * myC2);
                    double f0 = 1.0 / (Math.sqrt(r2 * r3Val * 2.0 * myC1 * myC2) * 6.283185307179586);
                    callback.onMessage(new String[]{UnitFormatter.formatResistance(r3Val), UnitFormatter.formatScientific(qVal), UnitFormatter.formatHertz(f0 * q3dBFactor(qVal))});
                } while (iter.hasNext() && callback.isRunning());
            }
        } else {
            // Gain sweep: the shared helper reports resistor choices from the given value up to
            // ten times it.
            CircuitElement.reportSweep(callback, gain, value, value * 10.0, UnitFormatter::formatResistance, rSet);
        }
    }

    /**
     * Steps R3 down through the series starting at weq and picks the standard capacitor pair
     * that best matches the target Q and -3 dB frequency.
     *
     * @return the smallest combined relative error found
     */
    private double searchBestValues(double w, double weq, double[] rSet, double[] cSet) {
        // use R1 & R2 values to select C1
        double r21 = r2 / r1;
        double beta = r1 * r2;
        double alpha = r1 + r2;
        // The downward walk stops once R3 reaches 2% of the start value; for example, 10 kΩ ends
        // the search at or below 200 Ω.
        double rMin = 0.02 * weq;
        ESeries.ValueIterator iter = ESeries.ceilingIterator(weq, rSet);
        double minError = Double.MAX_VALUE;
        double r3Val;
        do {
            r3Val = iter.previous();
            double q = qFactor;
            // Ideal C1 from b2 = 1/w² and ideal C2 from b1 = 1/(w·Q) for this R3, the same
            // formulas as the R3 case of setSweep.
            double cth1 = (alpha * r3Val + beta) * q / (beta * r3Val * (w + w));
            double beta2 = r3Val * r21 + r3Val;
            double cth2 = 1.0 / (q * w * (beta2 + r2));
            double myC1 = ESeries.roundToNearest(cth1, cSet);
            double myC2 = ESeries.roundToNearest(cth2, cSet);
            double twoC1 = myC1 + myC1;
            double qVal = Math.sqrt(r2 * r3Val * twoC1 * myC2) / ((beta2 + r2) * myC2);
            // Error is the relative −3 dB frequency miss plus the relative Q miss. For example,
            // 1020 Hz against 1000 Hz and Q 0.69 against 0.7071 gives 0.02 + 0.024 ≈ 0.044.
            double error = Math.abs(1.0 / (Math.sqrt(r2 * r3Val * twoC1 * myC2) * 6.283185307179586) * q3dBFactor(qVal) / cornerFreq - 1.0)
                    + Math.abs(qVal / qFactor - 1.0);
            // Using <= means that on ties the later, smaller R3 wins. The fields always hold the
            // best set found, so callers can read them directly after the call.
            if (error <= minError) {
                c1Initial = cth1;
                c2Initial = cth2;
                c1 = myC1;
                c2 = myC2;
                r3Initial = r3Val;
                r3 = r3Val;
                minError = error;
            }
        } while (r3Val > rMin);
        return minError;
    }
}
