/*
 * Designs and models a two-pole multiple-feedback high-pass stage built from an op-amp, capacitors
 * C1, C2 and C3, and resistors R1 and R2. loadProperties reads the target gain, corner frequency
 * and Q. computeAll, setSweep and simulate then derive ideal part values into the design fields.
 * When both standard resistor and capacitor series are given, they also pick rounded values into
 * the plain fields, with tuneError stepping C3 and re-rounding R1 and R2. Gain, f0, Q, the
 * response curves and the simulated circuit all read the plain fields. Part values are derived
 * from normalized values x, where each part P = 1/(alpha·x).
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;
import math.Complex;
import model.CalcException;
import model.Choice;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.Message;
import model.Quad;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.CircuitElement;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class MfbHighpassFilter extends FilterStage
                              implements Solver, Simulation {

    /**
     * frequency, q and gain are the targets, and sampleRate is derived from q alone. Each design
     * field holds an ideal part value, and its plain twin (c1 … r2) holds the value actually used.
     */
    private double frequency, sampleRate, q, designC1, designC2, designC3, designR1, designR2, gain, c1, c2, c3, r1, r2;

    MfbHighpassFilter(int schematicPos) {
        super(FilterType.HighpassTwoPoleMultipleFeedback, schematicPos);
        frequency = sampleRate = q = gain = 0;
        // -1 marks a part that has not been computed yet. It stays -1 until setValue, setSweep,
        // sweepAll or computeAll assigns it.
        designC1 = designC2 = designC3 = designR1 = designR2 = -1;
        c1 = c2 = c3 = r1 = r2 = -1;
        // Each input has a default text and an allowed range. GainDb is registered here, but
        // loadProperties reads only Gain, Freq and Q.
        AbstractMap<String, Message> props = getPropertySet();
        props.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001D, 1000D));
        props.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60D, 60D));
        props.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1D, 1000000000D));
        props.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5D, 50D));
    }

    /**
     * This is the first-order coefficient of the denominator 1 + s·R1(C1+C2+C3) + s²·R1R2C2C3 that
     * the response helpers receive.
     */
    private double denomCoeff() {
        return r1 * (c1 + c2 + c3);
    }

    /**
     * This is the second-order coefficient of the same denominator.
     */
    private double denomProduct() {
        return r2 * r1 * c2 * c3;
    }

    /**
     * Returns the natural frequency in hertz, 1/(2π·√(R1R2C2C3)), which listProperties and
     * listElements use as f0. For example, R1R2C2C3 = 1e-8 s² gives a root of 1e-4 and f0 ≈ 1591.5
     * Hz.
     */
    @Override
    double computePeakQ() {
        return 1D / (Math.sqrt(denomProduct()) * 6.283185307179586);
    }

    /**
     * Q of the denominator, √(b2)/b1. tuneError and runSweep evaluate the same expression,
     * rewritten per candidate C3.
     */
    private double qFactor() {
        return Math.sqrt(denomProduct()) / denomCoeff();
    }

    /**
     * Passband gain magnitude. The response and step helpers receive it negated.
     */
    @Override
    double nominalGain() {
        return c1 / c2;
    }

    // Steps through standard C3 values around the ideal one and keeps the combination whose
    // rounded resistors come closest to the target Q and corner frequency; returns that error.
    private double tuneError(double r1, double r2, double c3, double[] rs, double[] cs) {
        // The parameters r1, r2 and c3 shadow the fields and are normalized values (x =
        // 1/(alpha·value)), not ohms or farads.
        double alpha = frequency * 6.283185307179586 / sampleRate;
        double c1 = this.c1;
        double c2 = this.c2;
        // sumC3 is (C1/C2+1)·xC3 and invC2 is xC2. Their sum makes scale below exactly 1 when the
        // candidate equals the ideal C3.
        double sumC3 = (c1 / c2 + 1D) * c3;
        double invC2 = 1D / (c2 * alpha);
        double sum = sumC3 + invC2;
        // factor is the ideal C3 in farads. Candidates run from the standard value at or below 80%
        // of it up to 20 times it.
        double factor = 1D / (alpha * c3);
        double maxC3 = 20D * factor;
        ESeries.ValueIterator it = ESeries.floorIterator(factor * 0.8D, cs);
        double minError = Double.MAX_VALUE;
        while (true) {
            double value = it.next();
            // ratio is the ideal C3 divided by the candidate. At ratio 1, scale is 1 and both
            // resistors come out at their ideal 1/(alpha·x).
            double ratio = factor / value;
            double scale = (ratio * sumC3 + invC2) / sum;
            // R2 grows with scale and R1 with ratio/scale, which compensates for the candidate C3
            // being off its ideal value.
            double exactR2 = 1D / (alpha * r2 / scale);
            double exactR1 = 1D / (alpha * r1 * scale / ratio);
            double newR2 = ESeries.roundToNearest(exactR2, rs);
            double newR1 = ESeries.roundToNearest(exactR1, rs);
            // f0 and Q are recomputed from the rounded resistors, the candidate C3 and the current
            // c1 and c2. These are algebraically the formulas of computePeakQ and qFactor.
            double newF0 = 1D / (Math.sqrt(newR1 * newR2 * this.c2 * value) * 6.283185307179586);
            double newQ = Math.sqrt(newR2 / newR1)
                    / (this.c1 / Math.sqrt(this.c2 * value) + Math.sqrt(value / this.c2) + Math.sqrt(this.c2 / value));
            // The error is the relative miss of the -3 dB frequency (f0/q3dBFactor) plus the
            // relative miss of Q. For example, 1010 Hz against 1000 Hz and Q 0.70 against 0.7071
            // gives 0.010 + 0.010 ≈ 0.020.
            double error = Math.abs(newF0 / (frequency * q3dBFactor(newQ)) - 1D) + Math.abs(newQ / q - 1D);
            // The first candidate is always stored because minError starts at MAX_VALUE. The test
            // is <=, so a later candidate with an equal error replaces an earlier one. designC3
            // receives the standard value, not the ideal one.
            if (error <= minError) {
                designR1 = exactR1;
                designR2 = exactR2;
                this.r1 = newR1;
                this.r2 = newR2;
                designC3 = value;
                this.c3 = value;
            } else {
                error = minError;
            }
            // The test runs after evaluation, so the first candidate at or above 20 times the
            // ideal C3 is still scored before returning.
            if (!(value < maxC3)) {
                return error;
            }
            minError = error;
        }
    }

    /**
     * This op-amp gain-bandwidth figure is shown as the U1 detail and passed to the OpAmp in
     * getCircuit.
     */
    private double gainBandwidth() {
        return percentOf(nominalGain(), computePeakQ(), qFactor());
    }

    @Override
    public ArrayList listChildren(boolean cloned) {
        // The cloned flag is not used; each call builds a new shape list.
        return schematicShapes();
    }

    @Override
    public ArrayList listProperties(boolean cloned) {
        ArrayList list = new ArrayList();
        // Each part entry pairs the ideal value with the value in use. The G, F, Q and F3 entries
        // feed the text labels of the same names in schematicShapes.
        list.add(new Component(this, "C1", 4, designC1, c1));
        list.add(new Component(this, "C2", 4, designC2, c2));
        list.add(new Component(this, "C3", 4, designC3, c3));
        list.add(new Component(this, "R1", 1, designR1, r1));
        list.add(new Component(this, "R2", 1, designR2, r2));
        // These are computed once from the plain fields and shared by the op-amp detail and the
        // four labels.
        double gain = nominalGain(), f0 = computePeakQ(), q = qFactor();
        list.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(
                TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(percentOf(gain, f0, q))));
        list.add(new Component(this, "G", -49, gainLabel(gain)));
        list.add(new Component(this, "F", -49, cutoffFreqLabel(f0)));
        list.add(new Component(this, "Q", -49, qLabel(q)));
        list.add(new Component(this, "F3", -49, lowFreq3dBLabel(f0, q)));
        return list;
    }

    @Override
    public ArrayList listElements(boolean cloned) {
        ArrayList list = new ArrayList();
        // The -3 dB frequency is f0 divided by q3dBFactor(q).
        double gainAmp = nominalGain(), f0 = computePeakQ(), q = qFactor(), f3db = f0 / q3dBFactor(q);
        list.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(gainAmp), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gainAmp)))));
        list.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), UnitFormatter.formatHertz(f0)));
        list.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(f3db)));
        list.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(q)));
        // Peaking rows appear only when Q exceeds INV_SQRT2. Peak gain is beta times the passband
        // gain, and the peak frequency is f0/resonantFreqRatio(q).
        if (q > INV_SQRT2) {
            double beta = dampedFreqScale(q);
            list.add(new StringPair(TheApp.loadString(R.string.FltBeta),
                    TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(beta),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta)))));
            double peakGain = beta * gainAmp;
            list.add(new StringPair(TheApp.loadString(R.string.FltGainBeta),
                    TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(peakGain),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(peakGain)))));
            list.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq),
                    UnitFormatter.formatHertz(f0 / resonantFreqRatio(q))));
        }
        list.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(percentOf(gainAmp, f0, q))));
        return list;
    }

    @Override
    public float[][] getPoints() {
        return new float[][]{{1F, 1F}, {1F}, {1F}};
    }

    /**
     * Static, so the drawing needs no instance. Part names match the keys that findProperty and
     * setValue accept.
     */
    static ArrayList schematicShapes() {
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(300, 75, Shape.opAmp, "U1", 50, -20, 50, -100));
        shapes.add(new CompositeShape(75, 150, Shape.capacitorHorizontal, "C1", -25, 10, -25, -40));
        shapes.add(new CompositeShape(175, 150, Shape.capacitorHorizontal, "C2", -25, 10, 25, 10));
        shapes.add(new CompositeShape(175, 50, Shape.capacitorHorizontal, "C3", 0, 25, 0, -40));
        shapes.add(new CompositeShape(150, 25, Shape.resistorHorizontal, "R1", 20, -40, 20, -60));
        shapes.add(new CompositeShape(250, 125, Shape.resistorHorizontal, "R2", 20, -20, 20, -40));
        shapes.add(new CompositeShape(150, -50, Shape.ground));
        shapes.add(new CompositeShape(250, -50, Shape.ground));
        shapes.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{225, 500}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{125, 150, 150}, new float[]{150, 150, 50}));
        shapes.add(new Line(new float[]{225, 250}, new float[]{50, 50}));
        shapes.add(new Line(new float[]{250, 250}, new float[]{0, -50}));
        shapes.add(new Line(new float[]{450, 450}, new float[]{25, 150}));
        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(150, 50));
        shapes.add(new Junction(250, 150));
        shapes.add(new Junction(250, 50));
        shapes.add(new Junction(450, 150));
        // These labels carry the same names as the G, F, Q and F3 entries from listProperties.
        shapes.add(new TextLabel("G", 100, -125));
        shapes.add(new TextLabel("F", 100, -150));
        shapes.add(new TextLabel("Q", 100, -175));
        shapes.add(new TextLabel("F3", 100, -200));
        return shapes;
    }

    @Override
    public Component findProperty(String component, boolean cloned) {
        // Any other name returns null, including G, F, Q and F3, which listProperties does list.
        switch(component) {
            case "C1": return new Component(this, component, 4, designC1, c1);
            case "C2": return new Component(this, component, 4, designC2, c2);
            case "C3": return new Component(this, component, 4, designC3, c3);
            case "R1": return new Component(this, component, 1, designR1, r1);
            case "R2": return new Component(this, component, 1, designR2, r2);
            case "U1":
                return new Component(this, component, 47, TheApp.loadString(R.string.LblOA)).addDetail(
                        TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        }
        return null;
    }

    @Override
    public void loadProperties(ParamMap props) throws CalcException {
        gain = props.getDouble("Gain");
        frequency = props.getDouble("Freq");
        // q is assigned inside the argument, so it is stored before sampleRate is derived from it.
        // Every later alpha = 2π·frequency/sampleRate therefore depends on both Freq and Q.
        sampleRate = EllipticCoefficients.squareRootRatio(q = props.getDouble("Q"));
    }

    @Override
    public void setValue(String component, double value) throws CalcException {
        // Zero or negative values are rejected before the switch. An unknown name passes the check
        // and changes nothing. Setting both twins keeps later rounding starting from the exact
        // value.
        if (value <= 0D)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, component));
        switch(component) {
            case "C1": designC1 = value; c1 = value;  break;
            case "C2": designC2 = value; c2 = value; break;
            case "C3": designC3 = value; c3 = value; break;
            case "R1": designR1 = value; r1 = value; break;
            case "R2": designR2 = value; r2 = value; break;
        }
    }

    @Override
    public void setSweep(String component, double requestedValue, double[] rs, double[] cs, double[] ls)
            throws CalcException {
        if (requestedValue <= 0D)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, component));
        // Every part below is P = 1/(alpha·xP). xQ and invAlpha2 are reused across the cases.
        double alpha = frequency * 6.283185307179586 / sampleRate;
        double xQ = 1D / (q * alpha);
        double invAlpha2 = 1D / (alpha * alpha);
        switch(component) {
            case "C1": {
                double gain = this.gain;
                // Because xQ/xR2 reduces to 2·xC2, this gives C2 = C1/gain and C3 = (gain+1)·C2.
                // For example, gain 2 and C1 = 10 nF give C2 = 5 nF and C3 = 15 nF.
                double xC2 = 1D / (alpha * requestedValue) * gain;
                double xR2 = xQ / (2D * xC2);
                double xC3 = (xQ / xR2 - xC2) / (gain + 1D);
                double xR1 = invAlpha2 / (xR2 * xC2 * xC3);
                designC1 = requestedValue;
                double newC2 = designC2 = 1D / (xC2 * alpha);
                designC3 = 1D / (alpha * xC3);
                designR1 = 1D / (alpha * xR1);
                designR2 = 1D / (alpha * xR2);
                // With both series, C1 stays exact, C2 is rounded, and tuneError picks C3 and
                // rounds R1 and R2. The early return keeps the final rounding from overwriting
                // that choice.
                if (rs != null && cs != null) {
                    c1 = requestedValue;
                    c2 = ESeries.roundToNearest(newC2, cs);
                    tuneError(xR1, xR2, xC3, rs, cs);
                    return;
                }
                break;
            }
            case "C2": {
                double xC2 = 1D / (alpha * requestedValue);
                double gain = this.gain;
                double xR2 = xQ / (2D * xC2);
                double xC3 = (xQ / xR2 - xC2) / (gain + 1D);
                double xR1 = invAlpha2 / (xC2 * xR2 * xC3);
                // C1 = gain·C2, so gain 2 and C2 = 4.7 nF give C1 = 9.4 nF.
                double newC1 = designC1 = 1D / (xC2 / gain * alpha);
                designC2 = requestedValue;
                designC3 = 1D / (alpha * xC3);
                designR1 = 1D / (alpha * xR1);
                designR2 = 1D / (alpha * xR2);
                if (rs != null && cs != null) {
                    c1 = ESeries.roundToNearest(newC1, cs);
                    c2 = designC2;
                    tuneError(xR1, xR2, xC3, rs, cs);
                    return;
                }
                break;
            }
            case "C3": {
                // The C3, R1 and R2 cases start from the current c1 and c2 and leave designC1 and
                // designC2 as they were.
                double xC1 = 1D / (c1 * alpha);
                double xC2 = 1D / (c2 * alpha);
                double xR2 = xQ / (2D * xC2);
                double ratio = xC2 / xC1 + 1D;
                double xC3 = (xQ / xR2 - xC2) / ratio;
                // scaleC3 is the ideal C3 divided by the requested one. scale uses the same
                // formula tuneError applies, with scaleC3 playing the role of its ratio.
                double scaleC3 = 1D / (alpha * requestedValue * xC3);
                double scale = (scaleC3 * xC3 * ratio + xC2) / (xC3 + xC2 + xC3 * xC2 / xC1);
                designC3 = requestedValue;
                designR1 = 1D / (invAlpha2 / (xR2 * xC2 * xC3) * scale / scaleC3 * alpha);
                designR2 = 1D / (alpha * (xR2 / scale));
                break;
            }
            case "R1": {
                double xC1 = 1D / (c1 * alpha);
                double xC2 = 1D / (c2 * alpha);
                double xR2 = xQ / (2D * xC2);
                double xC3 = (xQ / xR2 - xC2) / (xC2 / xC1 + 1D);
                // scale is the ideal R1 divided by the requested R1. If the request equals the
                // ideal, scale and check are both 1, and C3 and R2 keep their ideal values. A
                // larger R1 drives scale toward 0 and check negative, which raises the exception
                // with a bound.
                double scale = 1D / (alpha * requestedValue) / (invAlpha2 / (xR2 * xC2 * xC3));
                double check = scale + (scale - 1D) * xC3 * (1D / xC2 + 1D / xC1);
                if (check <= 0D) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatScientific(xQ / ((c1 + c2) * invAlpha2 * alpha * alpha))));
                }
                designC3 = 1D / (xC3 / check * alpha);
                designR1 = requestedValue;
                designR2 = 1D / (alpha * (xR2 * check / scale));
                break;
            }
            case "R2": {
                double xC1 = 1D / (c1 * alpha);
                double xC2 = 1D / (c2 * alpha);
                double xR2 = xQ / (2D * xC2);
                double ratio = xC2 / xC1 + 1D;
                double xC3 = (xQ / xR2 - xC2) / ratio;
                double xR1 = invAlpha2 / (xR2 * xC2 * xC3);
                // scale is the requested R2 divided by the ideal R2, so check is 1 at the ideal. A
                // smaller R2 pushes check to zero or below and raises the exception.
                double scale = xR2 * (alpha * requestedValue);
                double check = (xC2 * scale - xC2) / (ratio * xC3) + scale;
                if (check <= 0D) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatScientific(1D / (c2 * xQ * alpha * alpha))));
                }
                designC3 = 1D / (xC3 * check * alpha);
                designR1 = 1D / (alpha * (xR1 * scale / check));
                designR2 = requestedValue;
                break;
            }
        }
        // The requested part stays exact and the others are rounded to the series. This always
        // runs for C3, R1 and R2, but for C1 and C2 only when a series is null.
        c1 = "C1".equals(component) ? designC1 : ESeries.roundToNearest(designC1, cs);
        c2 = "C2".equals(component) ? designC2 : ESeries.roundToNearest(designC2, cs);
        c3 = "C3".equals(component) ? designC3 : ESeries.roundToNearest(designC3, cs);
        r1 = "R1".equals(component) ? designR1 : ESeries.roundToNearest(designR1, rs);
        r2 = "R2".equals(component) ? designR2 : ESeries.roundToNearest(designR2, rs);
    }

    @Override
    public void sweepAll(double[] rs, double[] cs, double[] ls) {
        // Rounds every ideal value to its nearest standard value; ls is not used.
        c1 = ESeries.roundToNearest(designC1, cs);
        c2 = ESeries.roundToNearest(designC2, cs);
        c3 = ESeries.roundToNearest(designC3, cs);
        r1 = ESeries.roundToNearest(designR1, rs);
        r2 = ESeries.roundToNearest(designR2, rs);
    }

    @Override
    public void computeAll(double[] rs, double[] cs, double[] ls) {
        double frequency = this.frequency;
        double alpha = 6.283185307179586 * frequency / sampleRate;
        double xQ = 1D / (q * alpha);
        double invAlpha2 = 1D / (alpha * alpha);
        // With both series, the code searches; otherwise it uses the closed-form sizing below.
        if (rs != null && cs != null) {
            double minError = Double.MAX_VALUE;
            double bestDesignC2 = 0D;
            double bestDesignC1 = 0D;
            double bestC2 = 0D;
            double bestC3 = 0D;
            double bestDesignR1 = 0D;
            double bestR1 = 0D;
            double bestDesignR2 = 0D;
            double bestR2 = 0D;
            double bestC1 = 0D;
            double bestDesignC3 = 0D;
            // try each standard C1/C2 pair close to the wanted gain and keep the best match
            for (Quad pair : (ArrayList<Quad>) CircuitElement.closestRatios(this.gain,
                    CircuitElement.defaultStep(frequency) * 0.1D, cs)) {
                // yMin sets both C2 twins, xMin the ideal C1 and xMax the C1 in use.
                double base = pair.yMin;
                designC2 = base;
                c2 = base;
                designC1 = pair.xMin;
                c1 = pair.xMax;
                double xC2 = 1D / (base * alpha);
                double xR2 = xQ / (xC2 * 2D);
                double xC3 = (xQ / xR2 - xC2) / (this.gain + 1D);
                // tuneError overwrites the C3, R1 and R2 fields on every pair, so the best state
                // is snapshotted. The test is strict, so the earliest pair with the lowest error
                // wins.
                double error = tuneError(invAlpha2 / (xC2 * xR2 * xC3), xR2, xC3, rs, cs);
                if (error < minError) {
                    bestDesignC1 = designC1;
                    bestDesignC2 = designC2;
                    bestDesignC3 = designC3;
                    bestC1 = c1;
                    bestC2 = c2;
                    bestC3 = c3;
                    bestDesignR1 = designR1;
                    bestR1 = r1;
                    bestDesignR2 = designR2;
                    bestR2 = r2;
                    minError = error;
                }
            }
            // If closestRatios yields no pairs, every part field ends up 0.
            designC1 = bestDesignC1;
            designC2 = bestDesignC2;
            designC3 = bestDesignC3;
            c1 = bestC1;
            c2 = bestC2;
            c3 = bestC3;
            designR1 = bestDesignR1;
            r1 = bestR1;
            designR2 = bestDesignR2;
            r2 = bestR2;
            return;
        }
        // step serves as xR2, so designR2 = 1/(alpha·step).
        double step = CircuitElement.defaultStep(frequency);
        double gain = this.gain;
        double xQ2 = xQ * xQ;
        // With this xR1, t2 cancels to zero in exact arithmetic. Both branches therefore give xC2
        // ≈ xQ/(2·step); the sign test only absorbs rounding residue.
        double xR1 = step * 4D * invAlpha2 * (gain + 1D) / xQ2;
        double t1 = xQ * xR1;
        double t2 = t1 * xQ * xR1 - 4D * invAlpha2 * xR1 * step * (gain + 1D);
        double xC2 = (t2 >= 0D ? Math.abs(t1 - Math.sqrt(t2)) : Math.sqrt(xQ2 * xR1 * xR1 + Math.abs(t2)))
                / (2D * xR1 * step);
        // C1 = gain·C2, and C3 follows from xR1·xR2·xC2·xC3 = invAlpha2. That yields C3 =
        // (gain+1)·C2, as in the other paths.
        designC1 = 1D / (alpha * (xC2 / this.gain));
        designC2 = 1D / (alpha * xC2);
        designC3 = 1D / (alpha * (invAlpha2 / (xR1 * step * xC2)));
        designR1 = 1D / (alpha * xR1);
        designR2 = 1D / (alpha * step);
        sweepAll(rs, cs, ls);
    }

    @Override
    public void simulate(int output, String[] values, double[] rs, double[] cs, double[] ls)
            throws CalcException {
        if (output != R.string.TuneLblGain) {
            if (output == R.string.TuneLblQF) {
                try {
                    // values[0] is the user's C3 text, handled exactly like a C3 sweep request.
                    setSweep("C3", UnitFormatter.parseValue(values[0]), rs, cs, ls);
                } catch (NumberFormatException e) {
                    throw new CalcException(e.getMessage());
                }
            }
        } else {
            try {
                // values[0] is C2 and values[1] is C1, both taken exactly, after which C3, R1 and
                // R2 are re-tuned. Any other output value does nothing.
                c2 = designC2 = UnitFormatter.parseValue(values[0]);
                c1 = designC1 = UnitFormatter.parseValue(values[1]);
                double alpha = frequency * 6.283185307179586 / sampleRate;
                double xQ = 1D / (q * alpha);
                double xC2 = 1D / (alpha * designC2);
                double xR2 = xQ / (2D * xC2);
                double xC3 = (xQ / xR2 - xC2) / (gain + 1D);
                tuneError(1D / (alpha * alpha) / (xC2 * xR2 * xC3), xR2, xC3, rs, cs);
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }

    @Override
    public Choice[] getOutputs() {
        // Offers two tunings: gain via C2, with columns C2, C1 and deviation; and Q/F via C3, with
        // columns C3, Q and -3 dB frequency. Each starts from the current value in use.
        FaradUnit[] units = FaradUnit.values();
        return new Choice[]{
                new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                        TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain),
                                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                        "C2", UnitFormatter.formatFarad(c2), units,
                        new String[]{"C2", "C1", TheApp.loadString(R.string.TuneHdrDev)}),
                new Choice(R.string.TuneLblQF, TheApp.loadString(R.string.TuneLblQF),
                        TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatScientific(q),
                                UnitFormatter.formatHertz(frequency)),
                        "C3", UnitFormatter.formatFarad(c3), units, new String[]{"C3", TheApp.loadString(R.string.TuneHdrQ),
                                TheApp.loadString(R.string.TuneHdrF3db)})
        };
    }

    @Override
    public void runSweep(int output, double sweepStart, double[] rs, double[] cs, double[] ls,
            Solver.Listener listener) {
        if (output != R.string.TuneLblGain) {
            if (output == R.string.TuneLblQF) {
                // steps C3 through the standard values and reports the resulting Q and -3 dB frequency
                double alpha = frequency * 6.283185307179586 / sampleRate;
                double xQ = 1D / (q * alpha);
                double xC2 = 1D / (designC2 * alpha);
                double xR2 = xQ / (2D * xC2);
                double xC3 = (xQ / xR2 - xC2) / (gain + 1D);
                double xR1 = 1D / (alpha * alpha) / (xC2 * xR2 * xC3);
                double c1 = this.c1;
                double c2 = this.c2;
                double sumC3 = (c1 / c2 + 1D) * xC3;
                double invC2 = 1D / (c2 * alpha);
                double sum = sumC3 + invC2;
                double factor = 1D / (xC3 * alpha);
                // The series starts at the first standard value at or above sweepStart. The
                // do-while reports at least one row and stops when the series ends or the listener
                // stops running.
                ESeries.ValueIterator it = ESeries.ceilingIterator(sweepStart, cs);
                do {
                    double guessC3 = it.current();
                    double ratio = factor / guessC3;
                    double scale = (ratio * sumC3 + invC2) / sum;
                    double newR2 = ESeries.roundToNearest(1D / (alpha * xR2 / scale), rs);
                    double newR1 = ESeries.roundToNearest(1D / (alpha * xR1 * scale / ratio), rs);
                    double newF0 = 1D / (Math.sqrt(newR1 * newR2 * this.c2 * guessC3) * 6.283185307179586);
                    double newQ = Math.sqrt(newR2 / newR1)
                            / (this.c1 / Math.sqrt(this.c2 * guessC3) + Math.sqrt(guessC3 / this.c2)
                                    + Math.sqrt(this.c2 / guessC3));
                    listener.onMessage(new String[]{UnitFormatter.formatFarad(guessC3),
                            UnitFormatter.formatScientific(newQ),
                            UnitFormatter.formatHertz(newF0 / q3dBFactor(newQ))});
                } while (it.hasNext() && listener.isRunning());
                return;
            }
        } else {
            // Reports capacitor values over one decade, from sweepStart to ten times it, against
            // the target gain.
            CircuitElement.reportSweep(listener, gain, sweepStart, 10D * sweepStart, UnitFormatter::formatFarad, cs);
        }
    }

    @Override
    public Complex[] getComplexResponses(int output, double[] freqs) {
        // output is ignored here; the gain is negated as in getSamples.
        return highPassComplexResponse(freqs, -nominalGain(), denomProduct(), denomCoeff());
    }

    @Override
    public double[] getMagnitudes(int output, double[] freqs) {
        return resonantMagnitude(freqs, denomProduct(), denomCoeff());
    }

    @Override
    public MutableValue[] getSamples(int output, double tBegin, double tEnd, int count) {
        return dampedStepPoints(tBegin, tEnd, count, -nominalGain(), denomProduct(), denomCoeff());
    }

    @Override
    public Simulation.Sweep getCircuit() {
        // Node 1 is ground. The source sits between 1 and 2, C1 between 2 and 3, C2 between 3 and
        // 5, and C3 between 3 and 4. R1 runs from 3 to ground and R2 from 4 to 5. The op-amp's
        // pins 0, 1 and 2 sit on nodes 4, 1 and 5, and the voltmeter reads node 5 against ground.
        ArrayList comps = new ArrayList();
        comps.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        comps.add(Capacitor.create(c1).setNode(0, 2).setNode(1, 3));
        comps.add(Capacitor.create(c2).setNode(0, 3).setNode(1, 5));
        comps.add(Capacitor.create(c3).setNode(0, 3).setNode(1, 4));
        comps.add(Resistor2.create(r1).setNode(0, 1).setNode(1, 3));
        comps.add(Resistor2.create(r2).setNode(0, 4).setNode(1, 5));
        comps.add(new OpAmp(gainBandwidth()).setNode(2, 5).setNode(1, 1).setNode(0, 4));
        comps.add(new Ground().setNode(0, 1));
        comps.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
        return Simulation.Sweep.createGainSweep(comps, getNominalValue());
    }

    @Override
    public double[] getPhases(double[] freqs) {
        // Each frequency in hertz becomes ω = 2πf. The numerator is 1 − b2·ω² + j·b1·ω, and
        // r2r1c3c2 recomputes b2. Each result is the absolute value of the quotient divided by c1,
        // and an empty freqs gives an empty array.
        double demoninator = denomCoeff(), denomProduct = denomProduct();
        double r1 = this.r1, c2 = this.c2, c3 = this.c3;
        double r1c23 = -((c2 + c3) * r1);
        double r2r1c3c2 = r1 * r2 * c3 * c2;
        double c1 = this.c1;
        int length = freqs.length;
        double[] result = new double[length];
        for (int index = 0; index < length; index++) {
            double freq = freqs[index] * 6.283185307179586;  // omega
            double freq2 = freq * freq;
            result[index] = new Complex(1D - denomProduct * freq2, demoninator * freq)
                    .divide(r1c23 * freq2, freq - freq2 * r2r1c3c2 * freq).abs() / c1;
        }
        return result;
    }
}
