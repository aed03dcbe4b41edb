/*
 * Sizes an op-amp type III compensation network built from Rfb1, R1, R2, C1, C2, C3 and U1, and
 * reports its zeros, poles, boost gain and phase. loadProperties reads the boost frequency, the
 * gain and either a phase or four pole and zero frequencies. usesPoles then chooses one of two
 * design paths: a spread set by the phase around the boost frequency, or explicit frequencies
 * solved through deriveBranchValues. Each part keeps an exact value and an Alt value rounded to a
 * series, and every frequency and response sample reads only the Alt fields.
 */
package app.compensation;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.DefaultSeries;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Series;
import model.StringPair;
import model.UnitFormatter;

import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the six parts as exact/Alt pairs and the design targets set by loadProperties. The
 * constructor leaves C1–C3, R1 and R2 at -1, so their frequencies mean nothing until computeAll,
 * setValue or setSweep has sized them.
 */
final class TypeIIICompensation extends CircuitElement implements Series {
    /**
     * Each part has two fields. The Value field holds the exact computed or entered value. The Alt
     * field holds that value rounded by ESeries.roundToNearest, or the same value when it was
     * entered directly. Every frequency formula and getSamples reads only the Alt fields.
     */
    private double c1Value;
    private double c1Alt;
    private double c2Value;
    private double c2Alt;
    private double c3Value;
    private double c3Alt;

    /**
     * Design targets: boostFrequency in Hz, boostGain as a linear voltage ratio converted from the
     * GainDb entry, and boostPhase in degrees, where 0 or less selects the pole/zero path (see
     * usesPoles).
     */
    private double boostFrequency = 0;
    private double boostPhase = 0;
    private double boostGain = 0;

    /**
     * Explicit corner frequencies in Hz for the pole/zero path. loadProperties defaults them to 0,
     * and whenever boostPhase is 0 or less it requires all four to be positive, with fz1 < fp1 and
     * fz2 < fp2.
     */
    private double zero1Frequency = 0;
    private double zero2Frequency = 0;
    private double pole1Frequency = 0;
    private double pole2Frequency = 0;

    private double rfb1Value;
    private double rfb1Alt;
    private double r1Value;
    private double r1Alt;
    private double r2Value;
    private double r2Alt;

    /**
     * Registers the input fields under the keys that loadProperties reads and mapValues links. The
     * Gain default 0.2239 is the linear ratio of the GainDb default of -13 dB. P defaults to 88,
     * while the four pole/zero fields start on the localized automatic text.
     */
    TypeIIICompensation(int el) {
        super(CompensationType.CompensationOpAmpTypeIII, el);

        c1Value = -1.0;
        c1Alt = -1.0;
        c2Value = -1.0;
        c2Alt = -1.0;
        c3Value = -1.0;
        c3Alt = -1.0;

        // Rfb1 is the only part given a starting value (10 kΩ). computeAll and deriveBranchValues
        // size every other part relative to rfb1Alt, so it sets the impedance level of the whole
        // network.
        rfb1Value = 10000.0;
        rfb1Alt = 10000.0;
        r1Value = -1.0;
        r1Alt = -1.0;
        r2Value = -1.0;
        r2Alt = -1.0;

        AbstractMap<String,Message> ps = getPropertySet();
        ps.put("F", new Message(3, R.string.CtrInFreqBoost, "5000", 1.0, 1e6));
        ps.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "-13", -60, 120));
        ps.put("Gain", new Message(3, R.string.CtrInGainBoost, "0.2239", 0.001, 1e6));
        ps.put("P", new Message(3, R.string.CtrInPhaseBoost, "88", 1, 179));
        ps.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.loadString(R.string.WzdInAuto), 0.1, 1e6));
        ps.put("Z2", new Message(3, R.string.CtrInFreqZero2, TheApp.loadString(R.string.WzdInAuto), 0.1, 1e6));
        ps.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.loadString(R.string.WzdInAuto), 1, 5e6));
        ps.put("P2", new Message(3, R.string.CtrInFreqPole2, TheApp.loadString(R.string.WzdInAuto), 1, 5e6));
    }

    /**
     * Builds the static schematic in drawing coordinates: op amp U1, the vertical and horizontal
     * resistors, three capacitors, the Vout rail, ground, wires, junction dots and the Vref/Verr
     * labels. listChildren appends the plot to this same list. The vertical resistor at (50,150)
     * carries an empty label, so no part name is shown for it.
     */
    static ArrayList createComponents() {
        ArrayList<Shape> list = new ArrayList<>();

        CompositeShape op = new CompositeShape(275.0f, 175.0f, Shape.opAmp, "U1", 40.0f, -15.0f, 40.0f, -100.0f);
        list.add(op);
        CompositeShape rfb = new CompositeShape(50.0f, 250.0f, Shape.resistorVertical, "Rfb1", 20.0f, -40.0f, 20.0f, -60.0f);
        list.add(rfb);
        CompositeShape rref = new CompositeShape(50.0f, 150.0f, Shape.resistorVertical, "", 20.0f, -20.0f, 20.0f, -40.0f);
        list.add(rref);
        CompositeShape r1 = new CompositeShape(350.0f, 225.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f);
        list.add(r1);
        CompositeShape r2 = new CompositeShape(75.0f, 275.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, 0.0f, -35.0f);
        list.add(r2);
        CompositeShape c1 = new CompositeShape(275.0f, 225.0f, Shape.capacitorHorizontal, "C1", 0.0f, 25.0f, 12.0f, -40.0f, 2);
        list.add(c1);
        CompositeShape c2 = new CompositeShape(325.0f, 275.0f, Shape.capacitorHorizontal, "C2", -25.0f, 10.0f, 25.0f, 10.0f);
        list.add(c2);
        CompositeShape c3 = new CompositeShape(175.0f, 275.0f, Shape.capacitorHorizontal, "C3", -25.0f, 10.0f, 25.0f, 10.0f);
        list.add(c3);
        CompositeShape vo = new CompositeShape(50.0f, 275.0f, Shape.positiveRail, Shape.colorText, "Vout", -20.0f, 30.0f, 0.0f, 0.0f);
        list.add(vo);
        CompositeShape source = new CompositeShape(50.0f, 75.0f, Shape.ground);
        list.add(source);

        // Wires are polylines given as separate x and y arrays of equal length. For example, l4
        // runs (225,150) → (225,275) → (300,275).
        Line l1 = new Line(new float[] {125.0f, 225.0f}, new float[] {100.0f, 100.0f });
        list.add(l1);
        Line l2 = new Line(new float[] {50.0f, 225.0f}, new float[] {175.0f, 175.0f });
        list.add(l2);
        Line l3 = new Line(new float[] {225.0f, 250.0f}, new float[] {225.0f, 225.0f});
        list.add(l3);
        Line l4 = new Line(new float[] {225.0f, 225.0f, 300.0f}, new float[] {150.0f, 275.0f, 275.0f});
        list.add(l4);
        Line l5 = new Line(new float[] {375,425,425,475}, new float[] {275,275,125,125});
        list.add(l5);

        // Each dot sits on a wire or part end drawn above, e.g. (425,225) lies on the vertical run
        // of l5 from y 275 to 125.
        list.add(new Junction(50.0f, 175.0f));
        list.add(new Junction(50.0f, 275.0f));
        list.add(new Junction(225.0f, 175.0f));
        list.add(new Junction(225.0f, 225.0f));
        list.add(new Junction(225.0f, 275.0f));
        list.add(new Junction(425.0f, 225.0f));
        list.add(new Junction(425.0f, 125.0f));

        TextLabel vref = new TextLabel(125.0f, 110.0f, TheApp.loadString(R.string.SchVref));
        list.add(vref);
        TextLabel verr = new TextLabel(475.0f, 135.0f, TheApp.loadString(R.string.CtrCompVerr), 1);
        list.add(verr);

        return list;
    }

    /**
     * Integrator corner fp0 = 1/(2π·Rfb1·(C1+C2)) from the rounded values; the long literal is 2π.
     * Example: Rfb1 = 10 kΩ with C1+C2 = 159 nF gives about 100 Hz.
     */
    private double computeFp0() {
        double r1 = 6.283185307179586476925286766559 * rfb1Alt;
        double c = c1Alt + c2Alt;
        return 1.0 / (r1 * c);
    }

    /**
     * fp1 = 1/(2π·R2·C3), the corner of the R2–C3 branch.
     */
    private double computeFp1() {
        double r2 = 6.283185307179586476925286766559 * r2Alt;
        return 1.0 / (r2 * c3Alt);
    }

    /**
     * fp2 uses R1 with C1 and C2 in series, C1·C2/(C1+C2). With C1 = 143 nF and C2 = 15.9 nF that
     * series value is about 14.3 nF, so R1 = 1111 Ω gives roughly 10 kHz.
     */
    private double computeFp2() {
        double r1 = 6.283185307179586476925286766559 * r1Alt;
        double c = c1Alt * c2Alt / (c1Alt + c2Alt);
        return 1.0 / (r1 * c);
    }

    /**
     * fz1 = 1/(2π·C3·(Rfb1+R2)). For positive parts it always lies below fp1, because Rfb1+R2
     * exceeds R2.
     */
    private double computeFz1() {
        double c = 6.283185307179586476925286766559 * c3Alt;
        double r = rfb1Alt + r2Alt;
        return 1.0 / (c * r);
    }

    /**
     * fz2 = 1/(2π·R1·C1). For positive parts it lies below fp2, because C1 exceeds the series
     * value of C1 and C2.
     */
    private double computeFz2() {
        double r = 6.283185307179586476925286766559 * r1Alt;
        return 1.0 / (r * c1Alt);
    }

    /**
     * Samples the response magnitude at the higher of fp1 and fp2. It then passes that magnitude,
     * that frequency and 100 to CircuitElement.multiplyAll. The result is shown as the op-amp
     * detail in findProperty and listProperties and under AmpGBW in listElements.
     */
    private double computeGainBandwidth() {
        double rp2 = Math.max(computeFp1(), computeFp2());
        double mag = getSamples(0, new double[]{rp2}, new Complex[1])[0].abs();
        return CircuitElement.multiplyAll(mag, rp2, 100);
    }

    /**
     * Turns the angle of a getSamples result into phase boost over a plain integrator; the
     * integrator-only response sits at +90°, which maps to 0°. Positive angles lose 90° and the
     * rest gain 270°, so +150° gives 60° and −170° (a rotation past 180°) gives 100°, keeping the
     * result continuous across the wrap.
     */
    private static double phaseOf(Complex c) {
        double p = c.argDegrees();
        return (p > 0) ? p - 90 : p + 270;
    }

    /**
     * True when no positive boost phase was loaded. In that case the explicit pole and zero
     * frequencies drive the design; otherwise the phase spreads the corners around boostFrequency.
     */
    private boolean usesPoles() {
        return boostPhase <= 0;
    }

    /**
     * Re-sizes the network on the phase path after the named part is fixed to value; vc and cc are
     * the resistor and capacitor series. The fixed part is stored unrounded, and the others follow
     * in a chain where each step uses the rounded Alt of the step before. An unknown name leaves
     * every field unchanged.
     */
    private void applyComponentByPhase(String name, double value, double[] vc, double[] cc) {
        double br = 6.283185307179586476925286766559 * boostFrequency;
        // mut = tan(phase/4 + 45°) sets the spread: before rounding, the zeros land at
        // boostFrequency/mut and the poles at boostFrequency·mut. For the default 88° this is tan
        // 67° ≈ 2.356, so a 5 kHz boost puts both zeros near 2122 Hz and both poles near 11.8 kHz.
        double mu0 = Math.toRadians(boostPhase * 0.25 + 45.0);
        double mut = Math.tan(mu0);
        // tmp = mut² − 1, about 4.55 for 88°. Phases inside the 1–179 input range keep the angle
        // between 45° and 90°, so mut > 1 and tmp > 0; at a phase of 0, tmp would be zero and the
        // divisions below would blow up.
        double tmp = mut * mut - 1;
        switch (name) {
            default:
                return;
            // Every case solves the same relations outward from the fixed part: R1·C1 = mut/br
            // places fz2, C1 = tmp·C2 places fp2, Rfb1 = tmp·R2 and R2·C3 = 1/(br·mut) place fz1
            // and fp1, and Rfb1·C2 = 1/(boostGain·br) sets the gain.
            case "C1":
                c1Value = value;
                c1Alt = c1Value;
                r1Value = mut / (c1Value * br);
                r1Alt = ESeries.roundToNearest(r1Value, vc);
                c2Value = c1Alt / tmp;
                c2Alt = ESeries.roundToNearest(c2Value, cc);
                // Rfb1 is chosen so that 1/(br·Rfb1·C2) equals boostGain, with br =
                // 2π·boostFrequency.
                rfb1Value = 1.0 / (boostGain * br * c2Alt);
                rfb1Alt = ESeries.roundToNearest(rfb1Value, vc);
                r2Value = rfb1Alt / tmp;
                r2Alt = ESeries.roundToNearest(r2Value, vc);
                c3Value = 1.0 / (br * mut * r2Alt);
                c3Alt = ESeries.roundToNearest(c3Value, cc);
                return;
            case "C2":
                c2Value = value;
                c2Alt = c2Value;
                // Here the entered value is used in place of c2Alt; the two are equal at this
                // point.
                rfb1Value = 1.0 / (boostGain * br * value);
                rfb1Alt = ESeries.roundToNearest(rfb1Value, vc);
                c1Value = tmp * c2Alt;
                c1Alt = ESeries.roundToNearest(c1Value, cc);
                r1Value = mut / (c1Alt * br);
                r1Alt = ESeries.roundToNearest(r1Value, vc);
                r2Value = rfb1Alt / tmp;
                r2Alt = ESeries.roundToNearest(r2Value, vc);
                c3Value = 1.0 / (br * mut * r2Alt);
                c3Alt = ESeries.roundToNearest(c3Value, cc);
                return;
            // Starting from C3, the chain runs the other way: R2 first, then Rfb1 = tmp·R2, then
            // C2 from the gain, then C1, and R1 last.
            case "C3":
                c3Value = value;
                c3Alt = c3Value;
                r2Value = 1.0 / (br * mut * c3Value);
                r2Alt = ESeries.roundToNearest(r2Value, vc);
                rfb1Value = tmp * r2Alt;
                rfb1Alt = ESeries.roundToNearest(rfb1Value, vc);
                c2Value = 1.0 / (boostGain * br * rfb1Alt);
                c2Alt = ESeries.roundToNearest(c2Value, cc);
                c1Value = tmp * c2Alt;
                c1Alt = ESeries.roundToNearest(c1Value, cc);
                r1Value = mut / (c1Alt * br);
                r1Alt = ESeries.roundToNearest(r1Value, vc);
                return;
            case "R1":
                r1Value = value;
                r1Alt = r1Value;
                c1Value = mut / (r1Alt * br);
                c1Alt = ESeries.roundToNearest(c1Value, cc);
                c2Value = c1Alt / tmp;
                c2Alt = ESeries.roundToNearest(c2Value, cc);
                rfb1Value = 1.0 / (boostGain * br * c2Alt);
                rfb1Alt = ESeries.roundToNearest(rfb1Value, vc);
                r2Value = rfb1Alt / tmp;
                r2Alt = ESeries.roundToNearest(r2Value, vc);
                c3Value = 1.0 / (br * mut * r2Alt);
                c3Alt = ESeries.roundToNearest(c3Value, cc);
                return;
            case "R2":
                r2Value = value;
                r2Alt = r2Value;
                c3Value = 1.0 / (br * mut * r2Alt);
                c3Alt = ESeries.roundToNearest(c3Value, cc);
                rfb1Value = tmp * r2Alt;
                rfb1Alt = ESeries.roundToNearest(rfb1Value, vc);
                c2Value = 1.0 / (boostGain * br * rfb1Alt);
                c2Alt = ESeries.roundToNearest(c2Value, cc);
                c1Value = tmp * c2Alt;
                c1Alt = ESeries.roundToNearest(c1Value, cc);
                r1Value = mut / (c1Alt * br);
                r1Alt = ESeries.roundToNearest(r1Value, vc);
                return;
            // Same order as the phase branch of computeAll, which also starts from rfb1Alt.
            case "Rfb1":
                rfb1Value = value;
                rfb1Alt = rfb1Value;
                r2Value = rfb1Alt / tmp;
                r2Alt = ESeries.roundToNearest(r2Value, vc);
                c3Value = 1.0 / (br * mut * r2Alt);
                c3Alt = ESeries.roundToNearest(c3Value, cc);
                c2Value = 1.0 / (boostGain * br * rfb1Alt);
                c2Alt = ESeries.roundToNearest(c2Value, cc);
                c1Value = tmp * c2Alt;
                c1Alt = ESeries.roundToNearest(c1Value, cc);
                r1Value = mut / (c1Alt * br);
                r1Alt = ESeries.roundToNearest(r1Value, vc);
        }
    }

    /**
     * Counterpart on the pole/zero path. The fixed part is stored unrounded, and Rfb1 is derived
     * from it first when another part was fixed. The remaining parts then follow from rfb1Alt with
     * the same formulas as deriveBranchValues, each rounded to vc or cc.
     */
    private void applyComponentByFrequency(String name, double value, double[] vc, double[] cc) {
        double c1 = 6.283185307179586476925286766559;
        // Each root is sqrt(f² + fx²) for one corner fx, evaluated at the boost frequency f.
        double lqr = Math.sqrt(boostFrequency * boostFrequency + pole1Frequency * pole1Frequency);
        double rqr = Math.sqrt(boostFrequency * boostFrequency + pole2Frequency * pole2Frequency);
        double rtz = Math.sqrt(boostFrequency * boostFrequency + zero1Frequency * zero1Frequency);
        double rup = Math.sqrt(boostFrequency * boostFrequency + zero2Frequency * zero2Frequency);
        // integrator frequency fp0 derived from the requested boost gain
        double rat = boostFrequency * lqr * rqr * zero1Frequency * zero2Frequency * boostGain
                / (pole1Frequency * pole2Frequency * rtz * rup);
        // rat solves the product form |A(f)| = (fp0/f)·Π√(1+(f/fz)²)/Π√(1+(f/fp)²) for fp0 at the
        // boost frequency, and w is 2π·fp0. Example: zeros at 1 kHz, poles at 10 kHz, boost at
        // 3162 Hz and gain 1 give rat ≈ 316 Hz, because the corners raise the response tenfold
        // there.
        double w = rat * c1;
        switch (name) {
            default:
                return;
            case "C1":
                c1Value = value;
                c1Alt = c1Value;
                // Solves C1 = (fp2 − fz2)/(2π·fp0·fp2·Rfb1) for Rfb1. The result is positive only
                // when fp2 > fz2, which loadProperties enforces.
                rfb1Value = (pole2Frequency - zero2Frequency) / (pole2Frequency * w * c1Value);
                rfb1Alt = ESeries.roundToNearest(rfb1Value, vc);
                c2Value = zero2Frequency / (w * pole2Frequency * rfb1Alt);
                c2Alt = ESeries.roundToNearest(c2Value, cc);
                c3Value = (pole1Frequency - zero1Frequency) / (c1 * pole1Frequency * zero1Frequency * rfb1Alt);
                c3Alt = ESeries.roundToNearest(c3Value, cc);
                r1Value = rat * pole2Frequency * rfb1Alt / ((pole2Frequency - zero2Frequency) * zero2Frequency);
                r1Alt = ESeries.roundToNearest(r1Value, vc);
                r2Value = rfb1Alt * zero1Frequency / (pole1Frequency - zero1Frequency);
                r2Alt = ESeries.roundToNearest(r2Value, vc);
                return;
            case "C2":
                c2Value = value;
                c2Alt = c2Value;
                rfb1Value = zero2Frequency / (pole2Frequency * w * c2Value);
                rfb1Alt = ESeries.roundToNearest(rfb1Value, vc);
                c1Value = (pole2Frequency - zero2Frequency) / (w * pole2Frequency * rfb1Alt);
                c1Alt = ESeries.roundToNearest(c1Value, cc);
                c3Value = (pole1Frequency - zero1Frequency) / (c1 * pole1Frequency * zero1Frequency * rfb1Alt);
                c3Alt = ESeries.roundToNearest(c3Value, cc);
                r1Value = rat * pole2Frequency * rfb1Alt / ((pole2Frequency - zero2Frequency) * zero2Frequency);
                r1Alt = ESeries.roundToNearest(r1Value, vc);
                r2Value = rfb1Alt * zero1Frequency / (pole1Frequency - zero1Frequency);
                r2Alt = ESeries.roundToNearest(r2Value, vc);
                return;
            case "C3":
                c3Value = value;
                c3Alt = c3Value;
                rfb1Value = (pole1Frequency - zero1Frequency) / (pole1Frequency * c1 * zero1Frequency * c3Value);
                rfb1Alt = ESeries.roundToNearest(rfb1Value, vc);
                c1Value = (pole2Frequency - zero2Frequency) / (w * pole2Frequency * rfb1Alt);
                c1Alt = ESeries.roundToNearest(c1Value, cc);
                c2Value = zero2Frequency / (w * pole2Frequency * rfb1Alt);
                c2Alt = ESeries.roundToNearest(c2Value, cc);
                r1Value = rat * pole2Frequency * rfb1Alt / ((pole2Frequency - zero2Frequency) * zero2Frequency);
                r1Alt = ESeries.roundToNearest(r1Value, vc);
                r2Value = rfb1Alt * zero1Frequency / (pole1Frequency - zero1Frequency);
                r2Alt = ESeries.roundToNearest(r2Value, vc);
                return;
            case "R1":
                r1Value = value;
                r1Alt = r1Value;
                rfb1Value = (pole2Frequency - zero2Frequency) * zero2Frequency * r1Value / (pole2Frequency * rat);
                rfb1Alt = ESeries.roundToNearest(rfb1Value, vc);
                c1Value = (pole2Frequency - zero2Frequency) / (w * pole2Frequency * rfb1Alt);
                c1Alt = ESeries.roundToNearest(c1Value, cc);
                c2Value = zero2Frequency / (w * pole2Frequency * rfb1Alt);
                c2Alt = ESeries.roundToNearest(c2Value, cc);
                c3Value = (pole1Frequency - zero1Frequency) / (c1 * pole1Frequency * zero1Frequency * rfb1Alt);
                c3Alt = ESeries.roundToNearest(c3Value, cc);
                r2Value = rfb1Alt * zero1Frequency / (pole1Frequency - zero1Frequency);
                r2Alt = ESeries.roundToNearest(r2Value, vc);
                return;
            case "R2":
                r2Value = value;
                r2Alt = r2Value;
                rfb1Value = (pole1Frequency - zero1Frequency) * r2Value / zero1Frequency;
                rfb1Alt = ESeries.roundToNearest(rfb1Value, vc);
                c1Value = (pole2Frequency - zero2Frequency) / (w * pole2Frequency * rfb1Alt);
                c1Alt = ESeries.roundToNearest(c1Value, cc);
                c2Value = zero2Frequency / (w * pole2Frequency * rfb1Alt);
                c2Alt = ESeries.roundToNearest(c2Value, cc);
                c3Value = (pole1Frequency - zero1Frequency) / (c1 * pole1Frequency * zero1Frequency * rfb1Alt);
                c3Alt = ESeries.roundToNearest(c3Value, cc);
                r1Value = rat * pole2Frequency * rfb1Alt / ((pole2Frequency - zero2Frequency) * zero2Frequency);
                r1Alt = ESeries.roundToNearest(r1Value, vc);
                return;
            case "Rfb1":
                rfb1Value = value;
                rfb1Alt = rfb1Value;
                // deriveBranchValues writes the exact values and copies them unrounded into the
                // Alt fields, so the five Alt fields are rounded afterwards by the lines below.
                deriveBranchValues(rat, pole1Frequency, pole2Frequency, zero1Frequency, zero2Frequency);
                c1Alt = ESeries.roundToNearest(c1Value, cc);
                c2Alt = ESeries.roundToNearest(c2Value, cc);
                c3Alt = ESeries.roundToNearest(c3Value, cc);
                r1Alt = ESeries.roundToNearest(r1Value, vc);
                r2Alt = ESeries.roundToNearest(r2Value, vc);
        }
    }

    @Override
    public final double[] getValues(int axis) {
        // Returns the four corner frequencies for any axis, in the same order as getLabels.
        return new double[] { computeFz1(), computeFz2(), computeFp1(), computeFp2() };
    }

    @Override
    public final String[] getLabels(int axis) {
        return new String[] { "Fz1", "Fz2", "Fp1", "Fp2" };
    }

    @Override
    public final double getScale() {
        // Squaring and then taking the root yields the absolute value. For positive frequencies
        // this is the mean of fp1 and fz2, e.g. (10 kHz + 1 kHz)/2 = 5.5 kHz.
        return Math.sqrt((computeFp1() + computeFz2()) * (computeFp1() + computeFz2())) * 0.5;
    }

    @Override
    public boolean isVisible(int axis) {
        return DefaultSeries.defaultVisible(this, axis);
    }

    @Override
    public String[] getNames() {
        return DefaultSeries.defaultUnits(this);
    }

    @Override
    public int getCount() {
        return DefaultSeries.defaultCount(this);
    }

    @Override
    public final Component findProperty(String name, boolean exact) {
        // Part names (C1–C3, R1, R2, Rfb1, U1) match whether or not exact is set. The lowercase
        // names fz1, fz2, fp1, fp2 and fp0 are answered only for exact lookups, as Components
        // whose value and Alt are the same computed frequency. Any other name yields null.
        switch (name) {
            default:
                // A non-exact lookup that is not a part name stops here and reaches the null
                // return.
                if (!exact)
                    break;
                switch (name) {
                    case "fz1":
                        double f1 = computeFz1();
                        return new Component(this, name, -18, f1, f1);
                    case "fz2":
                        double f2 = computeFz2();
                        return new Component(this, name, -18, f2, f2);
                    case "fp1":
                        double f4 = computeFp1();
                        return new Component(this, name, -18, f4, f4);
                    case "fp2":
                        double f5 = computeFp2();
                        return new Component(this, name, -18, f5, f5);
                    case "fp0":
                        double f6 = computeFp0();
                        return new Component(this, name, -18, f6, f6);
                    default:
                        break;
                }
                break;
            case "C1":
                // The same codes appear in listProperties: 4 accompanies each capacitor, 1 each
                // resistor and 47 the op amp.
                return new Component(this, name, 4, c1Value, c1Alt);
            case "C2":
                return new Component(this, name, 4, c2Value, c2Alt);
            case "C3":
                return new Component(this, name, 4, c3Value, c3Alt);
            case "R1":
                return new Component(this, name, 1, r1Value, r1Alt);
            case "R2":
                return new Component(this, name, 1, r2Value, r2Alt);
            case "Rfb1":
                return new Component(this, name, 1, rfb1Value, rfb1Alt);
            case "U1":
                return new Component(this, name, 47, TheApp.loadString(R.string.LblOA))
                        .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGainBandwidth()));
        }
        return null;
    }

    @Override
    public final ArrayList listProperties(boolean simplified) {
        // Lists the six parts with exact and rounded values, then U1 with its gain-bandwidth
        // detail, then text results. The text results are named zf, pf, cf, pf0, A and P, the same
        // keys as the labels that listChildren places on the plot.
        ArrayList<Component> props = new ArrayList<>();

        Component rfb1 = new Component(this, "Rfb1", 1, rfb1Value, rfb1Alt);
        props.add(rfb1);
        Component r1 = new Component(this, "R1", 1, r1Value, r1Alt);
        props.add(r1);
        Component r2 = new Component(this, "R2", 1, r2Value, r2Alt);
        props.add(r2);
        Component c1 = new Component(this, "C1", 4, c1Value, c1Alt);
        props.add(c1);
        Component c2 = new Component(this, "C2", 4, c2Value, c2Alt);
        props.add(c2);
        Component c3 = new Component(this, "C3", 4, c3Value, c3Alt);
        props.add(c3);

        Component op_amp = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGainBandwidth()));
        props.add(op_amp);

        double fz1 = computeFz1();
        double fz2 = computeFz2();
        double fp1 = computeFp1();
        double fp2 = computeFp2();
        // zf and pf are the arithmetic means of the two zeros and of the two poles.
        double fz = (fz1 + fz2) * 0.5;
        double fp = (fp1 + fp2) * 0.5;
        Component zf = new Component(this, "zf", -49, UnitFormatter.formatHertz(fz));
        props.add(zf);
        Component pf = new Component(this, "pf", -49, UnitFormatter.formatHertz(fp));
        props.add(pf);

        // Gain and phase are sampled at the design boost frequency, or in simplified mode at the
        // geometric mean of zf and pf. For example, zeros averaging 1 kHz and poles averaging 10
        // kHz give about 3162 Hz.
        double f0 = boostFrequency;
        if (simplified) {
            f0 = Math.sqrt(fz * fp);
            Component f0p = new Component(this, "cf", -49, TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(f0)));
            props.add(f0p);
            Component p0 = new Component(this, "pf0", -49, UnitFormatter.formatHertz(computeFp0()));
            props.add(p0);
        }

        // Samples getSamples at one frequency into a one-element array; phaseOf then turns that
        // sample's angle into the boost shown as P.
        Complex[] boosts = getSamples(0, new double[] { f0 }, new Complex[1]);
        double mag = boosts[0].abs();
        Component fout = new Component(this, "A", -49, TheApp.formatString(R.string.CtrCompSchA2,
                UnitFormatter.formatScientific(mag), UnitFormatter.formatDb(UnitFormatter.voltageToDb(mag))));
        props.add(fout);
        double p = phaseOf(boosts[0]);
        Component p0 = new Component(this, "P", -49, TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(p)));
        props.add(p0);

        return props;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][] {
            { 1.0f },
            { 1.0f, 1.0f },
            { 1.0f },
            { 1.0f },
            { 1.0f },
            { 1.0f },
            { 1.0f } };
    }

    @Override
    public final ArrayList listElements(boolean simplified) {
        // Builds the rows for the result table: fp0, the four corners, the derived boost frequency
        // in simplified mode only, then gain, phase and gain-bandwidth. The gain and phase use the
        // same choice of frequency as listProperties.
        ArrayList<StringPair> element = new ArrayList<>();

        double fp0 = computeFp0();
        element.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0), UnitFormatter.formatHertz(fp0)));

        double fz1 = computeFz1();
        double fz2 = computeFz2();
        double fp1 = computeFp1();
        double fp2 = computeFp2();
        element.add(new StringPair(TheApp.loadString(R.string.CtrCompFz1), UnitFormatter.formatHertz(fz1)));
        element.add(new StringPair(TheApp.loadString(R.string.CtrCompFz2), UnitFormatter.formatHertz(fz2)));
        element.add(new StringPair(TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(fp1)));
        element.add(new StringPair(TheApp.loadString(R.string.CtrCompFp2), UnitFormatter.formatHertz(fp2)));

        double f0 = boostFrequency;
        if (simplified) {
            // Same value as sqrt(zf·pf) in listProperties: half the root of the product of the
            // sums equals the root of the product of the averages.
            f0 = Math.sqrt((fz1 + fz2) * (fp1 + fp2)) * 0.5;
            element.add(new StringPair(TheApp.loadString(R.string.CtrFboost), UnitFormatter.formatHertz(f0)));
        }

        Complex[] boosts = getSamples(0, new double[] {f0}, new Complex[1]);
        double mag = boosts[0].abs();
        String fout = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(mag),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(mag)));
        element.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost), fout));

        double p = phaseOf(boosts[0]);
        element.add(new StringPair(TheApp.loadString(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(p)));
        element.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
                UnitFormatter.formatHertz(computeGainBandwidth())));

        return element;
    }

    @Override
    public final ArrayList listChildren(boolean simplified) {
        // Appends a sketched Bode plot to the schematic from createComponents. It has arrowed
        // axes, two grid-coloured traces, vertical markers at x 175, 200, 300 and 325 for fz1,
        // fz2, fp1 and fp2, and arrows at x 250 for the boost. None of these coordinates depend on
        // the computed values.
        ArrayList<Shape> member = createComponents();

        ArrowedLine frame = new ArrowedLine(Shape.colorFrame, new float[]{ 25, 25, 475 },
                                                              new float[]{ 575, 400, 400 });
        member.add(frame.withArrows(2, 2));

        Line mltrace = new Line(Shape.colorGrid, new float[]{ 25, 175, 200, 300, 325, 425 },
                                                 new float[]{ 575, 500, 500, 550, 550, 500 });
        member.add(mltrace);
        Line mctrace = new Line(Shape.colorGrid, new float[]{ 25, 150, 225, 275, 350, 425 },
                                                 new float[]{ 425, 425, 487, 487, 425, 425 });
        member.add(mctrace);
        // Simplified mode adds a diagonal from (175,500) to (375,400) across the corner markers.
        if (simplified) {
            Line ntrace = new Line(Shape.colorAxis, 0.1f, new float[]{ 175, 375 },
                                                          new float[]{ 500, 400 });
            member.add(ntrace);
        }
        Line fz1trace = new Line(Shape.colorAxis, 0.1f, new float[]{ 175, 175 },
                                                        new float[]{ 400, 500 });
        member.add(fz1trace);
        Line fz2trace = new Line(Shape.colorAxis, 0.1f, new float[]{ 200, 200 },
                                                        new float[]{ 400, 500 });
        member.add(fz2trace);
        Line fp1trace = new Line(Shape.colorAxis, 0.1f, new float[]{ 300, 300 },
                                                        new float[]{ 400, 550 });
        member.add(fp1trace);
        Line fp2trace = new Line(Shape.colorAxis, 0.1f, new float[]{ 325, 325 },
                                                        new float[]{ 400, 550 });
        member.add(fp2trace);
        Line ftrace = new Line(Shape.colorAxis, 0.1f, new float[]{ 225, 275 },
                                                      new float[]{ 425, 425 });
        member.add(ftrace);

        ArrowedLine fboost = new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{ 250, 250 },
                                                                     new float[]{ 400, 525 });
        member.add(fboost.withArrows(2, 2));
        ArrowedLine magboost = new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{ 250, 250 },
                                                                       new float[]{ 425, 487 });
        member.add(magboost.withArrows(2, 2));

        // Simplified mode labels the markers with keys such as fz1, pf0 and cf. Detailed mode
        // instead writes the time constant behind each corner, e.g. [Rfb1+R2] C3 for fz1, matching
        // computeFz1 through computeFp2.
        TextLabel tl2;
        if (simplified) {
            // Label heights alternate between 410 (fz1, fp2) and 435 (fz2, fp1), which puts
            // neighbouring markers, 25 units apart, on different rows.
            TextLabel fz1tl = new TextLabel("fz1", 175, 590 - 145 - 35, ">fz1", 2);
            member.add(fz1tl);
            TextLabel fz2tl = new TextLabel("fz2", 200, 615 - 145 - 35, ">fz2", 2);
            member.add(fz2tl);
            TextLabel fp1tl = new TextLabel("fp1", 300, 615 - 145 - 35, ">fp1", 2);
            member.add(fp1tl);
            TextLabel fp2tl = new TextLabel("fp2", 325, 590 - 145 - 35, ">fp2", 2);
            member.add(fp2tl);

            TextLabel fp0tl = new TextLabel("fp0", 375, 405, ">fp0", 2);
            member.add(fp0tl);
            TextLabel pp0tl = new TextLabel("pf0", 375, 435, 2);
            member.add(pp0tl);

            tl2 = new TextLabel("cf", 200, 560);
        } else {
            TextLabel fz1tl = new TextLabel(175, 590 - 145 - 35, "fz1", 2);
            member.add(fz1tl);
            TextLabel fz2tl = new TextLabel(200, 615 - 145 - 35, "fz2", 2);
            member.add(fz2tl);
            TextLabel rfb1z2tl = new TextLabel(175, 480, "[Rfb1+R2] C3", 1);
            member.add(rfb1z2tl);
            TextLabel r1z2tl = new TextLabel(200, 510, "R1 C1", 2);
            member.add(r1z2tl);
            TextLabel fp1tl = new TextLabel(300, 615 - 145 - 35, "fp1", 2);
            member.add(fp1tl);
            TextLabel fp2tl = new TextLabel(325, 590 - 145 - 35, "fp2", 2);
            member.add(fp2tl);
            TextLabel r2p1tl = new TextLabel(300, 520, "R2 C3", 2);
            member.add(r2p1tl);
            TextLabel r1p2tl = new TextLabel(325, 560, "R1 C2", 2);
            member.add(r1p2tl);
            TextLabel cftl = new TextLabel(235, 535, "fboost", 2);
            member.add(cftl);

            tl2 = new TextLabel(75, 560, "C1 >> C2, C1 >> C3");
        }
        member.add(tl2);

        // These four labels appear in both modes and use the same keys as the zf, pf, A and P
        // Components from listProperties.
        TextLabel zftl = new TextLabel("zf", 187, 375, 2);
        member.add(zftl);
        TextLabel pftl = new TextLabel("pf", 318, 375, 2);
        member.add(pftl);
        TextLabel atl = new TextLabel("A", 250, 350, 2);
        member.add(atl);
        TextLabel ptl = new TextLabel("P", 250, 325, 2);
        member.add(ptl);

        return member;
    }

    @Override
    public final void computeAll(double[] scv, double[] scc, double[] scl) {
        // Sizes all parts from the loaded targets, keeping rfb1Alt fixed as the reference; scv and
        // scc are the resistor and capacitor series. It must follow loadProperties, since both
        // branches read the boost and pole/zero fields set there.
        if (usesPoles()) {
            // integrator frequency fp0 derived from the requested boost gain
            double mag0 = boostFrequency * Math.sqrt(pole1Frequency * pole1Frequency + boostFrequency * boostFrequency)
                    * Math.sqrt(pole2Frequency * pole2Frequency + boostFrequency * boostFrequency)
                    * zero1Frequency * zero2Frequency * boostGain
                    / (pole1Frequency * pole2Frequency
                    * Math.sqrt(zero1Frequency * zero1Frequency + boostFrequency * boostFrequency)
                    * Math.sqrt(zero2Frequency * zero2Frequency + boostFrequency * boostFrequency));

            // The exact values come back copied unrounded into Alt, and the five lines below then
            // round every Alt except rfb1Alt. Example: Rfb1 = 10 kΩ, fp0 = 100 Hz, zeros at 1 kHz
            // and poles at 10 kHz give C1 ≈ 143 nF, C2 ≈ 15.9 nF, C3 ≈ 14.3 nF and R1 = R2 ≈ 1111
            // Ω before rounding.
            deriveBranchValues(mag0, pole1Frequency, pole2Frequency, zero1Frequency, zero2Frequency);

            c1Alt = ESeries.roundToNearest(c1Value, scc);
            c2Alt = ESeries.roundToNearest(c2Value, scc);
            c3Alt = ESeries.roundToNearest(c3Value, scc);
            r1Alt = ESeries.roundToNearest(r1Value, scv);
            r2Alt = ESeries.roundToNearest(r2Value, scv);
        } else {
            // Phase path: the same chain as the Rfb1 case of applyComponentByPhase, starting from
            // the current rfb1Alt instead of an entered value.
            double br = 6.283185307179586476925286766559 * boostFrequency;
            double phi = Math.toRadians(boostPhase * 0.25 + 45.0);
            double mut = Math.tan(phi);
            double tmp = mut * mut - 1;

            // Each step reads the rounded result of the one before, so the final corners reflect
            // the parts actually chosen.
            c2Value = 1.0 / (boostGain * br * rfb1Alt);
            c2Alt = ESeries.roundToNearest(c2Value, scc);
            c1Value = tmp * c2Alt;
            c1Alt = ESeries.roundToNearest(c1Value, scc);
            r1Value = mut / (c1Alt * br);
            r1Alt = ESeries.roundToNearest(r1Value, scv);
            r2Value = rfb1Alt / tmp;
            r2Alt = ESeries.roundToNearest(r2Value, scv);
            c3Value = 1.0 / (br * mut * r2Alt);
            c3Alt = ESeries.roundToNearest(c3Value, scc);
        }
    }

    @Override
    public final void setValue(String name, double value) throws CalcException {
        // Stores an entered part unrounded in both its fields, or moves one frequency by re-sizing
        // the network. Every name must carry a positive value, including unknown names, which are
        // then ignored. Frequency edits read the other four corners from the current Alt values,
        // replace one, and rebuild every part except Rfb1 through deriveBranchValues, leaving the
        // results unrounded.
        if (value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        switch (name) {
            default:
                return;
            case "C1":
                c1Value = value;
                c1Alt = c1Value;
                return;
            case "C2":
                c2Value = value;
                c2Alt = c2Value;
                return;
            case "C3":
                c3Value = value;
                c3Alt = c3Value;
                return;
            case "R1":
                r1Value = value;
                r1Alt = r1Value;
                return;
            case "R2":
                r2Value = value;
                r2Alt = r2Value;
                return;
            case "Rfb1":
                rfb1Value = value;
                rfb1Alt = rfb1Value;
                return;
            // fp0 has no ordering rule: any positive value rescales C1, C2 and R1 against the
            // fixed Rfb1, while C3 and R2 come out unchanged.
            case "fp0": {
                double fp1 = computeFp1();
                double fp2 = computeFp2();
                double fz1 = computeFz1();
                double fz2 = computeFz2();
                deriveBranchValues(value, fp1, fp2, fz1, fz2);
                return;
            }
            case "fp1": {
                double fz1 = computeFz1();
                // A pole must stay above its matching zero. If it did not, deriveBranchValues
                // would yield a zero, negative or infinite part, so the edit is refused with
                // CalcException; the fz1 and fz2 cases apply the same rule from the other side.
                if (value <= fz1)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan2, "fz1", UnitFormatter.formatHertz(fz1)));
                double fp0 = computeFp0();
                double fp2 = computeFp2();
                fz1 = computeFz1();
                double fz2 = computeFz2();
                deriveBranchValues(fp0, value, fp2, fz1, fz2);
                return;
            }
            case "fp2": {
                double fz2 = computeFz2();
                if (value <= fz2)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan2, "fz2", UnitFormatter.formatHertz(fz2)));
                double fp0 = computeFp0();
                double fp1 = computeFp1();
                double fz1 = computeFz1();
                deriveBranchValues(fp0, fp1, value, fz1, fz2);
                return;
            }
            case "fz1": {
                double fp1 = computeFp1();
                if (value >= fp1)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan2, "fp1", UnitFormatter.formatHertz(fp1)));
                double fp0 = computeFp0();
                double fp2 = computeFp2();
                double fz2 = computeFz2();
                deriveBranchValues(fp0, fp1, fp2, value, fz2);
                return;
            }
            case "fz2": {
                double fp2 = computeFp2();
                if (value >= fp2)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan2, "fp2", UnitFormatter.formatHertz(fp2)));
                double fp0 = computeFp0();
                double fp1 = computeFp1();
                double fz1 = computeFz1();
                deriveBranchValues(fp0, fp1, fp2, fz1, value);
            }
        }
    }

    // Sets the capacitors and resistors from the pole and zero frequencies, keeping Rfb1.
    private void deriveBranchValues(double fp0, double fp1, double fp2, double fz1, double fz2) {
        // r = 2π·fp0·fp2. The formulas invert computeFp0 through computeFz2 exactly. C1+C2 =
        // 1/(2π·fp0·Rfb1) fixes fp0, and C1/(C1+C2) = (fp2 − fz2)/fp2 splits that total. R1 then
        // meets R1·C1 = 1/(2π·fz2), while R2·C3 = 1/(2π·fp1) together with R2/(Rfb1+R2) = fz1/fp1
        // places fp1 and fz1.
        double r = fp0 * 6.283185307179586476925286766559 * fp2;
        c1Value = (fp2 - fz2) / (r * rfb1Alt);
        // Alt is copied without rounding. computeAll and the Rfb1 case of
        // applyComponentByFrequency round it afterwards, while setValue keeps the exact values.
        c1Alt = c1Value;
        c2Value = fz2 / (r * rfb1Alt);
        c2Alt = c2Value;
        c3Value = (fp1 - fz1) / (6.283185307179586476925286766559 * fp1 * fz1 * rfb1Alt);
        c3Alt = c3Value;
        r1Value = fp0 * fp2 * rfb1Alt / ((fp2 - fz2) * fz2);
        r1Alt = r1Value;
        r2Value = fz1 * rfb1Alt / (fp1 - fz1);
        r2Alt = r2Value;
    }

    @Override
    public final void setSweep(String name, double value, double[] scv, double[] scc, double[] scl) throws CalcException {
        // Fixes one part at a positive value and re-sizes the others on the path chosen by
        // usesPoles, rounding them to scv and scc; the fixed part itself stays unrounded.
        if (value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));

        if (usesPoles())
            applyComponentByFrequency(name, value, scv, scc);
        else
            applyComponentByPhase(name, value, scv, scc);
    }

    @Override
    public final void sweepAll(double[] scv, double[] scc, double[] scl) {
        // Rounds all six exact values to the series without recomputing anything. Unlike
        // computeAll, this also rounds Rfb1, so an Rfb1 entry that is not a series value can
        // change here.
        rfb1Alt = ESeries.roundToNearest(rfb1Value, scv);
        r1Alt = ESeries.roundToNearest(r1Value, scv);
        r2Alt = ESeries.roundToNearest(r2Value, scv);
        c1Alt = ESeries.roundToNearest(c1Value, scc);
        c2Alt = ESeries.roundToNearest(c2Value, scc);
        c3Alt = ESeries.roundToNearest(c3Value, scc);
    }

    @Override
    public final void loadProperties(ParamMap properties) throws CalcException {
        // Reads the design targets, taking the gain only from GainDb; mapValues keeps GainDb in
        // step with the Gain field. Phase and pole/zero entries that are absent default to 0.
        // Every check below throws CalcException before any part is sized.
        boostFrequency = properties.getDouble("F");
        boostGain = UnitFormatter.dbVoltageRatio(properties.getDouble("GainDb"));
        boostPhase = properties.getDoubleOr("P", 0.0);
        zero1Frequency = properties.getDoubleOr("Z1", 0.0);
        zero2Frequency = properties.getDoubleOr("Z2", 0.0);
        pole1Frequency = properties.getDoubleOr("P1", 0.0);
        pole2Frequency = properties.getDoubleOr("P2", 0.0);

        // Without a positive phase there is nothing to spread around the boost frequency, so all
        // four corners must be given.
        if (boostPhase <= 0)
            if (zero1Frequency <= 0 || zero2Frequency <= 0
                    || pole1Frequency <= 0 || pole2Frequency <= 0)
                throw new CalcException(TheApp.loadString(R.string.CtrExNoPhaseNoFr));
        // Each zero must lie below its pole; the formulas in deriveBranchValues and
        // applyComponentByFrequency divide by, and scale with, the differences fp1 − fz1 and fp2 −
        // fz2.
        if (usesPoles()) {
            if (zero1Frequency >= pole1Frequency)
                throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.loadString(R.string.CtrCompFz1),
                        TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(pole1Frequency)));
            if (zero2Frequency >= pole2Frequency)
                throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.loadString(R.string.CtrCompFz2),
                        TheApp.loadString(R.string.CtrCompFp2), UnitFormatter.formatHertz(pole2Frequency)));
        }
    }

    @Override
    public final Map mapValues(Object field, Object data) {
        // Returns the companion fields to update when one input changes, or null when none change.
        // Gain and GainDb mirror each other, so 0.2239 corresponds to about −13 dB. An unparsable
        // entry clears the other field.
        if (field.equals("Gain")) {
            Map<String,String> v = new HashMap<>(1);
            try {
                double value = UnitFormatter.parseValue(data.toString());
                // A ratio of zero or less has no decibel value, so it falls through to the empty
                // entry.
                if (value > 0) {
                    v.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(value)));
                    return v;
                }
            } catch (NumberFormatException ignored) {
            }
            v.put("GainDb", "");
            return v;
        }

        if (field.equals("GainDb")) {
            Map<String,String> m = new HashMap<>(1);
            try {
                double value = UnitFormatter.parseValue(data.toString());
                m.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(value)));
                return m;
            } catch (NumberFormatException ignored) {
                m.put("Gain", "");
                return m;
            }
        }

        // Entering a phase sets the four pole/zero fields to the automatic text, and entering any
        // of those sets the phase to it, so only one design path holds values at a time.
        if (field.equals("P")) {
            Map<String,String> m = new HashMap<>(2);
            m.put("Z1", TheApp.loadString(R.string.WzdInAuto));
            m.put("Z2", TheApp.loadString(R.string.WzdInAuto));
            m.put("P1", TheApp.loadString(R.string.WzdInAuto));
            m.put("P2", TheApp.loadString(R.string.WzdInAuto));
            return m;
        }

        if (field.equals("Z1") || field.equals("Z2") || field.equals("P1") || field.equals("P2")) {
            Map<String,String> m = new HashMap<>(1);
            m.put("P", TheApp.loadString(R.string.WzdInAuto));
            return m;
        }

        return null;
    }

    // Frequency response of the compensation network at each given frequency.
    @Override
    public final Complex[] getSamples(int scale, double[] freq, Complex[] results) {
        // Time constants, each the reciprocal of 2π times a corner: r1c for fz1, r2c for fz2, rbc
        // for fp0, r1p2 for fp1 and r1p1 for fp2.
        double r1c = c3Alt * (rfb1Alt + r2Alt);
        double r2c = r1Alt * c1Alt;
        double rbc = rfb1Alt * (c1Alt + c2Alt);
        double r1p2 = c3Alt * r2Alt;
        double r1p1 = c1Alt * r1Alt * c2Alt / (c1Alt + c2Alt);
        // real0 and imag0 are the sum and the product of the two zero time constants. imag1 and
        // imag3 are the pole pair's sum and product, each scaled by rbc, with imag1 negated.
        double real0 = r1c + r2c;
        double imag0 = r1c * r2c;
        double imag1 = -rbc * (r1p2 + r1p1);
        double imag3 = r1p2 * rbc * r1p1;

        // results must hold at least freq.length entries; it is filled in place and then returned.
        int pc = freq.length;
        for (int n = 0; n < pc; ++n) {
            // Angular frequency ω = 2π·f, so 1 kHz becomes about 6283 rad/s.
            double f = 6.283185307179586476925286766559 * freq[n];
            double f2 = f * f;
            // Reading the first argument as the real part, the numerator ω(Tz1+Tz2) + j(ω²·Tz1·Tz2
            // − 1) is −j·(1+jωTz1)(1+jωTz2). The divisor is j times jωTp0(1+jωTp1)(1+jωTp2), so
            // each sample is the negated ratio of zero product to pole product, which sits at +90°
            // at low frequency.
            Complex c = new Complex(f * real0, f2 * imag0 - 1.0);
            results[n] = c.divide((f2 * imag3 - rbc) * f, f2 * imag1);
        }
        return results;
    }
}
