/*
 * Sizes and analyses a compensation network with an integrator, two zeros and two poles, built
 * from four resistors, three capacitors and an optocoupler stage U1. loadProperties reads the
 * inputs and picks one of two design modes. With a phase boost, the zeros go to boostFrequency/K
 * and the poles to boostFrequency·K. Without one, the four given pole and zero frequencies are
 * used and the gain is matched at boostFrequency. computeAll, setSweep and sweepAll fill each
 * part's exact value and its rounded twin, while setValue edits single parts or frequencies. The
 * pole/zero helpers, getSamples and the report and drawing lists all read the rounded values, so
 * the displayed frequencies, gain and phase reflect the picked parts.
 */
package app.compensation;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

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

import math.Complex;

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
 * Each part is held as a pair. The xValue field keeps what a formula produced or the user typed.
 * The xValueAlt field keeps that value rounded to a preferred series, or the typed value itself.
 * Resistors are rounded against the first series array passed in, capacitors against the second.
 */
final class TypeIIICompensator2 extends CircuitElement implements Series {

    /**
     * Frequency in hertz where the gain and phase targets apply; it is also where gain and phase
     * are reported when detail is off.
     */
    private double boostFrequency = 0.0;
    /**
     * Phase boost in degrees. Zero or less means no boost was given, which switches every solver
     * to the pole/zero frequency mode (see usesFrequencyInput).
     */
    private double boostPhase = 0.0;
    /**
     * Linear voltage ratio converted from the GainDb input, so 20 dB becomes 10.
     */
    private double gainFactor = 0.0;
    /**
     * U1 value read from parameter C. It appears in the Rd and Rp formulas and scales fp0 and the
     * gain through the C·Rp/Rd factor.
     */
    private double capacitance = 0.0;
    /**
     * Pole and zero inputs in hertz, with 0 meaning not given. They are only read in frequency
     * mode, where loadProperties requires all four to be positive and fz2 to be below fp1.
     */
    private double zero1Frequency = 0.0;
    private double zero2Frequency = 0.0;
    private double pole1Frequency = 0.0;
    private double pole2Frequency = 0.0;
    /**
     * Parts that a solver must compute start at -1 in both fields, until computeAll, setSweep or
     * setValue writes them.
     */
    private double cpValue = -1.0;
    private double cpValueAlt = -1.0;
    private double czValue = -1.0;
    private double czValueAlt = -1.0;
    private double cpzValue = -1.0;
    private double cpzValueAlt = -1.0;
    /**
     * Rfb1 and Rp start at 10 kΩ because computeAll never derives them. Both design modes take
     * their rounded values as fixed anchors and size the other five parts around them.
     */
    private double rfb1Value = 10000.0;
    private double rfb1ValueAlt = 10000.0;
    private double rpzValue = -1.0;
    private double rpzValueAlt = -1.0;
    private double rpValue = 10000.0;
    private double rpValueAlt = 10000.0;
    private double rdValue = -1.0;
    private double rdValueAlt = -1.0;

    /**
     * Registers the form inputs, each with a default text and two numeric bounds. The four pole
     * and zero entries default to the auto text, and mapValues keeps Gain and GainDb in step.
     */
    TypeIIICompensator2(int a_sign) {
        super(CompensationType.CompensationShuntTypeIII, a_sign);
        AbstractMap a_ui = getPropertySet();
        a_ui.put("C", new Message(3, R.string.CtrInCTR, "1", 0.01, 100.0));
        a_ui.put("F", new Message(3, R.string.CtrInFreqBoost, "1000", 1.0, 1000000.0));
        a_ui.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "20", -60.0, 120.0));
        a_ui.put("Gain", new Message(3, R.string.CtrInGainBoost, "10", 0.001, 1000000.0));
        a_ui.put("P", new Message(3, R.string.CtrInPhaseBoost, "100", 1.0, 179.0));
        a_ui.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.loadString(R.string.WzdInAuto), 0.1, 1000000.0));
        a_ui.put("Z2", new Message(3, R.string.CtrInFreqZero2, TheApp.loadString(R.string.WzdInAuto), 0.1, 1000000.0));
        a_ui.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.loadString(R.string.WzdInAuto), 1.0, 5000000.0));
        a_ui.put("P2", new Message(3, R.string.CtrInFreqPole2, TheApp.loadString(R.string.WzdInAuto), 1.0, 5000000.0));
    }

    /**
     * Builds the static circuit drawing that listChildren extends. It holds part symbols labelled
     * with the names findProperty accepts, plus wires, junction dots, rails and grounds.
     * Coordinates are fixed drawing units, so moving a symbol means moving its wires and junctions
     * to match.
     */
    static ArrayList buildSchematic() {
        final ArrayList v_shapes = new ArrayList();
        v_shapes.add(new CompositeShape(225.0F, 125.0F, Shape.buildOptocoupler(), "U1", 40.0F, 35.0F, 100.0F, -165.0F, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICCTR), 40.0F, -65.0F, 2)}));
        v_shapes.add(new CompositeShape(225.0F, -25.0F, Shape.buildShapeSetLowerT(), "U2", 30.0F, 0.0F, 30.0F, -20.0F));
        v_shapes.add(new CompositeShape(25.0F, 250.0F, Shape.resistorVertical, "Rfb1", 20.0F, -20.0F, 20.0F, -40.0F));
        v_shapes.add(new CompositeShape(25.0F, 0.0F, Shape.resistorVertical, "", 20.0F, -50.0F, 20.0F, -70.0F));
        v_shapes.add(new CompositeShape(125.0F, 250.0F, Shape.resistorVertical, "Rpz", 20.0F, -20.0F, 20.0F, -40.0F));
        v_shapes.add(new CompositeShape(125.0F, 75.0F, Shape.resistorVertical, "", 20.0F, -20.0F, 20.0F, -40.0F));
        v_shapes.add(new CompositeShape(225.0F, 250.0F, Shape.resistorVertical, "Rd", 20.0F, -20.0F, 20.0F, -40.0F));
        v_shapes.add(new CompositeShape(325.0F, 250.0F, Shape.resistorVertical, "Rp", 20.0F, -20.0F, 20.0F, -40.0F));
        v_shapes.add(new CompositeShape(75.0F, 0.0F, Shape.capacitorHorizontal, "Cz", 0.0F, 25.0F, 0.0F, -50.0F));
        v_shapes.add(new CompositeShape(125.0F, 150.0F, Shape.capacitorVertical, "Cpz", -45.0F, 0.0F, -10.0F, -40.0F, 1));
        v_shapes.add(new CompositeShape(375.0F, 75.0F, Shape.capacitorVertical, "Cp", 10.0F, 0.0F, 10.0F, -40.0F));
        v_shapes.add(new CompositeShape(25.0F, 275.0F, Shape.positiveRail, Shape.colorText, "Vout", -20.0F, 30.0F, 0.0F, 0.0F));
        v_shapes.add(new CompositeShape(325.0F, 275.0F, Shape.positiveRail, Shape.colorText, "Vcc", -20.0F, 30.0F, 0.0F, 0.0F));
        v_shapes.add(new CompositeShape(25.0F, -75.0F, Shape.ground));
        v_shapes.add(new CompositeShape(225.0F, -75.0F, Shape.ground));
        v_shapes.add(new CompositeShape(325.0F, 25.0F, Shape.chassisGround));
        v_shapes.add(new CompositeShape(375.0F, 25.0F, Shape.chassisGround));
        v_shapes.add(new Line(new float[]{25.0F, 25.0F, 50.0F, 50.0F, 175.0F}, new float[]{175.0F, 25.0F, 25.0F, -25.0F, -25.0F}));
        v_shapes.add(new Line(new float[]{125.0F, 175.0F, 175.0F, 225.0F}, new float[]{0.0F, 0.0F, 25.0F, 25.0F}));
        v_shapes.add(new Line(new float[]{125.0F, 175.0F, 175.0F, 225.0F}, new float[]{100.0F, 100.0F, 175.0F, 175.0F}));
        v_shapes.add(new Line(new float[]{25.0F, 225.0F}, new float[]{275.0F, 275.0F}));
        v_shapes.add(new Line(new float[]{325.0F, 475.0F}, new float[]{175.0F, 175.0F}));
        v_shapes.add(new Line(new float[]{375.0F, 375.0F}, new float[]{100.0F, 175.0F}));
        v_shapes.add(new Junction(25.0F, 25.0F));
        v_shapes.add(new Junction(25.0F, 275.0F));
        v_shapes.add(new Junction(50.0F, 0.0F));
        v_shapes.add(new Junction(125.0F, 0.0F));
        v_shapes.add(new Junction(125.0F, 100.0F));
        v_shapes.add(new Junction(125.0F, 275.0F));
        v_shapes.add(new Junction(225.0F, 25.0F));
        v_shapes.add(new Junction(225.0F, 175.0F));
        v_shapes.add(new Junction(325.0F, 175.0F));
        v_shapes.add(new Junction(375.0F, 175.0F));
        v_shapes.add(new TextLabel(475.0F, 185.0F, TheApp.loadString(R.string.CtrCompVerr), 1));
        return v_shapes;
    }

    /**
     * Integrator frequency C·Rp/(2π·Rfb1·Cz·Rd), which equals fz1·C·Rp/Rd. For example, C 1, Rp 10
     * kΩ, Rd 2.5 kΩ and fz1 100 Hz give 400 Hz.
     */
    private double computeFp0() {
        return capacitance * rpValueAlt / (czValueAlt * 6.283185307179586 * rfb1ValueAlt * rdValueAlt);
    }

    /**
     * fp1 comes from the Cpz·Rpz time constant. The frequency-mode formulas need it to stay above
     * fz2.
     */
    private double computeFp1() {
        return 1.0D / (cpzValueAlt * 6.283185307179586 * rpzValueAlt);
    }

    /**
     * fp2 comes from the Rp·Cp time constant.
     */
    private double computeFp2() {
        return 1.0D / (rpValueAlt * 6.283185307179586 * cpValueAlt);
    }

    /**
     * fz1 depends only on the Rfb1·Cz pair, so editing Cz or Rfb1 moves no other frequency.
     */
    private double computeFz1() {
        return 1.0D / (rfb1ValueAlt * 6.283185307179586 * czValueAlt);
    }

    /**
     * fz2 uses the series sum Rd+Rpz with Cpz, so for positive parts it always lies below fp1 =
     * 1/(2π·Cpz·Rpz).
     */
    private double computeFz2() {
        return 1.0D / (cpzValueAlt * 6.283185307179586 * (rdValueAlt + rpzValueAlt));
    }

    /**
     * Shifts the angle of a sampled response: positive angles lose 90° and zero or negative ones
     * gain 270°. For example, 120° becomes 30° and -150° becomes 120°. The result is what the
     * phase lines report.
     */
    private static double phaseFromComplex(Complex a_response) {
        double v_phase = a_response.argDegrees();
        v_phase += (v_phase > 0.0D ? -90.0D : 270.0D);
        return v_phase;
    }

    /**
     * Frequency mode applies whenever no positive phase boost was loaded; loadProperties stores 0
     * when P is absent.
     */
    private boolean usesFrequencyInput() {
        return boostPhase <= 0.0D;
    }

    // Recomputes the dependent components from the boost frequency and phase boost
    private void setPhaseModeValue(String a_name, double a_value, double[] a_values, double[] a_valuesAlt) {
        // Called by setSweep for a part the user fixed. It stores that part exactly in both
        // fields, then re-derives the parts tied to it by the pole/zero placement. Names outside
        // the seven parts match no case and leave every field unchanged.
        final double v_omega = 6.283185307179586 * boostFrequency;
        // K = tan(45° + boost/4), so a 100° boost gives K = tan 70° ≈ 2.747. The formulas below
        // put fz1 and fz2 at boostFrequency/K and fp1 and fp2 at boostFrequency·K. At 1 kHz this
        // places the zeros near 364 Hz and the poles near 2.75 kHz.
        final double v_ratio = Math.tan(Math.toRadians(45.0D + 0.25D * boostPhase));
        switch (a_name) {
            // Cz and Rfb1 only set fz1, so each re-derives just the other. Rfb1 = K/(ω·Cz) gives
            // fz1 = boostFrequency/K.
            case "Cz": {
                czValue = a_value;
                czValueAlt = a_value;
                rfb1ValueAlt = ESeries.roundToNearest(rfb1Value = v_ratio / (v_omega * a_value), a_values);
                break;
            }
            // Order matters here: each step reads the rounded value the previous step wrote (Cpz,
            // then Rd, Rp, Cp). This keeps the later parts matched to the parts actually picked
            // rather than to unrounded ones.
            case "Cpz": {
                cpzValue = a_value;
                cpzValueAlt = a_value;
                rpzValueAlt = ESeries.roundToNearest(rpzValue = 1.0D / (v_omega * v_ratio * a_value), a_values);
                // Rd = (K − 1/K)/(ω·Cpz) makes Rd+Rpz = K/(ω·Cpz), which puts fz2 at
                // boostFrequency/K. For K ≈ 2.747 the factor K − 1/K is about 2.383.
                rdValueAlt = ESeries.roundToNearest(rdValue = (v_ratio - 1.0D / v_ratio) / (v_omega * cpzValueAlt), a_values);
                // Rp = gainFactor·Rd/(C·K) ties the gain to the Rp/Rd ratio. With gain 10, C 1 and
                // K 2.747, Rp comes out about 3.64 times Rd.
                rpValueAlt = ESeries.roundToNearest(rpValue = gainFactor * rdValueAlt / (capacitance * v_ratio), a_values);
                // Cp is sized from the rounded Rp, which puts fp2 at boostFrequency·K.
                cpValueAlt = ESeries.roundToNearest(cpValue = 1.0D / (v_omega * v_ratio * rpValueAlt), a_valuesAlt);
                break;
            }
            // From Cp the chain runs the other way: Rp, then Rd, Cpz and Rpz. Each formula again
            // uses the rounded result of the step before.
            case "Cp": {
                cpValue = a_value;
                cpValueAlt = a_value;
                rpValueAlt = ESeries.roundToNearest(rpValue = 1.0D / (v_omega * v_ratio * a_value), a_values);
                // This inverts the Rp formula of the Cpz case: Rd = C·Rp·K/gainFactor.
                rdValueAlt = ESeries.roundToNearest(rdValue = capacitance * rpValueAlt * v_ratio / gainFactor, a_values);
                cpzValueAlt = ESeries.roundToNearest(cpzValue = (v_ratio - 1.0D / v_ratio) / (v_omega * rdValueAlt), a_valuesAlt);
                rpzValueAlt = ESeries.roundToNearest(rpzValue = 1.0D / (v_omega * v_ratio * cpzValueAlt), a_values);
                break;
            }
            // Rpz first fixes Cpz through fp1 = boostFrequency·K, then follows the same Rd, Rp, Cp
            // chain as the Cpz case.
            case "Rpz": {
                rpzValue = a_value;
                rpzValueAlt = a_value;
                cpzValueAlt = ESeries.roundToNearest(cpzValue = 1.0D / (v_omega * v_ratio * a_value), a_valuesAlt);
                rdValueAlt = ESeries.roundToNearest(rdValue = (v_ratio - 1.0D / v_ratio) / (v_omega * cpzValueAlt), a_values);
                rpValueAlt = ESeries.roundToNearest(rpValue = gainFactor * rdValueAlt / (capacitance * v_ratio), a_values);
                cpValueAlt = ESeries.roundToNearest(cpValue = 1.0D / (v_omega * v_ratio * rpValueAlt), a_valuesAlt);
                break;
            }
            case "Rfb1": {
                rfb1Value = a_value;
                rfb1ValueAlt = a_value;
                czValueAlt = ESeries.roundToNearest(czValue = v_ratio / (v_omega * a_value), a_valuesAlt);
                break;
            }
            case "Rp": {
                rpValue = a_value;
                rpValueAlt = a_value;
                // The inner assignment stores Rd and its rounded value first, so Cpz is sized from
                // that rounded Rd.
                cpzValueAlt = ESeries.roundToNearest(cpzValue = (v_ratio - 1.0D / v_ratio) / (v_omega * (rdValueAlt = ESeries.roundToNearest(rdValue = capacitance * a_value * v_ratio / gainFactor, a_values))), a_valuesAlt);
                rpzValueAlt = ESeries.roundToNearest(rpzValue = 1.0D / (v_omega * v_ratio * cpzValueAlt), a_values);
                // rpValueAlt holds the Rp just given, so Cp matches it exactly.
                cpValueAlt = ESeries.roundToNearest(cpValue = 1.0D / (v_omega * v_ratio * rpValueAlt), a_valuesAlt);
                break;
            }
            // From a fixed Rd, Rp and Cp follow the gain relation, while Cpz and Rpz follow the
            // fz2 and fp1 placement.
            case "Rd": {
                rdValue = a_value;
                rdValueAlt = a_value;
                rpValueAlt = ESeries.roundToNearest(rpValue = gainFactor * a_value / (capacitance * v_ratio), a_values);
                cpValueAlt = ESeries.roundToNearest(cpValue = 1.0D / (v_omega * v_ratio * rpValueAlt), a_valuesAlt);
                cpzValueAlt = ESeries.roundToNearest(cpzValue = (v_ratio - 1.0D / v_ratio) / (v_omega * rdValueAlt), a_valuesAlt);
                rpzValueAlt = ESeries.roundToNearest(rpzValue = 1.0D / (v_omega * v_ratio * cpzValueAlt), a_values);
                break;
            }
        }
    }

    // Recomputes the dependent components from the given pole and zero frequencies
    private void setFrequencyModeValue(String a_name, double a_value, double[] a_values, double[] a_valuesAlt) {
        // v_target is the fp0 that solves |fp0/f·(1+jf/z1)(1+jf/z2)/((1+jf/p1)(1+jf/p2))| =
        // gainFactor at f = boostFrequency. For example, 1 kHz, zeros at 100 Hz, poles at 10 kHz
        // and gain 10 give 100 Hz.
        final double v_target = boostFrequency * Math.sqrt(boostFrequency * boostFrequency + pole1Frequency * pole1Frequency) * Math.sqrt(boostFrequency * boostFrequency + pole2Frequency * pole2Frequency) * zero1Frequency * zero2Frequency * gainFactor / (pole1Frequency * pole2Frequency * Math.sqrt(boostFrequency * boostFrequency + zero1Frequency * zero1Frequency) * Math.sqrt(boostFrequency * boostFrequency + zero2Frequency * zero2Frequency));
        switch (a_name) {
            // Cz and Rfb1 only set fz1, so the other part is sized directly from zero1Frequency.
            case "Cz": {
                czValue = a_value;
                czValueAlt = a_value;
                rfb1ValueAlt = ESeries.roundToNearest(rfb1Value = 1.0D / (zero1Frequency * 6.283185307179586 * a_value), a_values);
                break;
            }
            case "Cpz": {
                cpzValue = a_value;
                cpzValueAlt = a_value;
                // Rp = (p1 − z2)·fp0/(2π·p1·z1·z2·C·Cpz). If p1 does not exceed z2, Rp becomes
                // zero or negative, which is why loadProperties rejects fz2 ≥ fp1.
                rpValueAlt = ESeries.roundToNearest(rpValue = (pole1Frequency - zero2Frequency) * v_target / (pole1Frequency * 6.283185307179586 * zero1Frequency * zero2Frequency * capacitance * a_value), a_values);
                cpValueAlt = ESeries.roundToNearest(cpValue = 1.0D / (pole2Frequency * 6.283185307179586 * rpValueAlt), a_valuesAlt);
                rpzValueAlt = ESeries.roundToNearest(rpzValue = zero1Frequency * zero2Frequency * capacitance * rpValueAlt / ((pole1Frequency - zero2Frequency) * v_target), a_values);
                // Rd = z1·C·Rp/fp0 follows from fp0 = fz1·C·Rp/Rd. Cp, Rpz and Rd are all sized
                // from the rounded Rp.
                rdValueAlt = ESeries.roundToNearest(rdValue = zero1Frequency * capacitance * rpValueAlt / v_target, a_values);
                break;
            }
            case "Cp": {
                cpValue = a_value;
                cpValueAlt = a_value;
                rpValueAlt = ESeries.roundToNearest(rpValue = 1.0D / (pole2Frequency * 6.283185307179586 * a_value), a_values);
                // The three dependents are computed from the rounded Rp first and rounded
                // afterwards. This gives the same result as a chain, because none of them reads
                // another's rounded value.
                cpzValue = (pole1Frequency - zero2Frequency) * v_target / (6.283185307179586 * pole1Frequency * zero1Frequency * zero2Frequency * capacitance * rpValueAlt);
                rpzValue = zero1Frequency * zero2Frequency * capacitance * rpValueAlt / ((pole1Frequency - zero2Frequency) * v_target);
                rdValue = zero1Frequency * capacitance * rpValueAlt / v_target;
                cpzValueAlt = ESeries.roundToNearest(cpzValue, a_valuesAlt);
                rpzValueAlt = ESeries.roundToNearest(rpzValue, a_values);
                rdValueAlt = ESeries.roundToNearest(rdValue, a_values);
                break;
            }
            case "Rpz": {
                rpzValue = a_value;
                rpzValueAlt = a_value;
                // Rpz fixes Rp by solving Rpz = z1·z2·C·Rp/((p1 − z2)·fp0) for Rp. The Cpz-case
                // formulas then follow from the rounded Rp.
                rpValueAlt = ESeries.roundToNearest(rpValue = (pole1Frequency - zero2Frequency) * v_target * a_value / (zero1Frequency * zero2Frequency * capacitance), a_values);
                cpzValueAlt = ESeries.roundToNearest(cpzValue = (pole1Frequency - zero2Frequency) * v_target / (pole1Frequency * 6.283185307179586 * zero1Frequency * zero2Frequency * capacitance * rpValueAlt), a_valuesAlt);
                cpValueAlt = ESeries.roundToNearest(cpValue = 1.0D / (pole2Frequency * 6.283185307179586 * rpValueAlt), a_valuesAlt);
                rdValueAlt = ESeries.roundToNearest(rdValue = zero1Frequency * capacitance * rpValueAlt / v_target, a_values);
                break;
            }
            case "Rfb1": {
                rfb1Value = a_value;
                rfb1ValueAlt = a_value;
                czValueAlt = ESeries.roundToNearest(czValue = 1.0D / (zero1Frequency * 6.283185307179586 * a_value), a_valuesAlt);
                break;
            }
            case "Rp": {
                rpValue = a_value;
                rpValueAlt = a_value;
                // A given Rp feeds all four dependents directly, so no intermediate rounding
                // enters any of them.
                cpzValue = (pole1Frequency - zero2Frequency) * v_target / (pole1Frequency * 6.283185307179586 * zero1Frequency * zero2Frequency * capacitance * a_value);
                cpValue = 1.0D / (pole2Frequency * 6.283185307179586 * a_value);
                rpzValue = zero1Frequency * zero2Frequency * capacitance * a_value / ((pole1Frequency - zero2Frequency) * v_target);
                rdValue = zero1Frequency * capacitance * a_value / v_target;
                cpValueAlt = ESeries.roundToNearest(cpValue, a_valuesAlt);
                cpzValueAlt = ESeries.roundToNearest(cpzValue, a_valuesAlt);
                rpzValueAlt = ESeries.roundToNearest(rpzValue, a_values);
                rdValueAlt = ESeries.roundToNearest(rdValue, a_values);
                break;
            }
            case "Rd": {
                rdValue = a_value;
                rdValueAlt = a_value;
                // Rp = Rd·fp0/(z1·C) inverts the Rd formula; the other parts come from the rounded
                // Rp.
                rpValueAlt = ESeries.roundToNearest(rpValue = a_value * v_target / (zero1Frequency * capacitance), a_values);
                cpzValueAlt = ESeries.roundToNearest(cpzValue = (pole1Frequency - zero2Frequency) * v_target / (pole1Frequency * 6.283185307179586 * zero1Frequency * zero2Frequency * capacitance * rpValueAlt), a_valuesAlt);
                cpValueAlt = ESeries.roundToNearest(cpValue = 1.0D / (rpValueAlt * (pole2Frequency * 6.283185307179586)), a_valuesAlt);
                rpzValueAlt = ESeries.roundToNearest(rpzValue = zero1Frequency * zero2Frequency * capacitance * rpValueAlt / ((pole1Frequency - zero2Frequency) * v_target), a_values);
                break;
            }
        }
    }

    // Derives all component values except Rfb1 and Rp from the gain and pole/zero frequencies
    private void solveComponents(double a_designGain, double a_pole1, double a_pole2, double a_zero1, double a_zero2) {
        // Shared by computeAll and setValue. Rfb1 and Rp keep their rounded values as anchors, and
        // the five other parts get exact values copied into both fields, so nothing here is
        // rounded. a_designGain is the fp0 to reach.
        czValueAlt = czValue = 1.0D / (6.283185307179586 * a_zero1 * rfb1ValueAlt);
        // Cpz and Rpz both carry the factor (a_pole1 − a_zero2). Equal values would make Cpz 0 and
        // Rpz infinite, hence the fz2 < fp1 checks in setValue and loadProperties.
        cpzValueAlt = cpzValue = a_designGain * (a_pole1 - a_zero2) / (6.283185307179586 * a_pole1 * a_zero1 * a_zero2 * capacitance * rpValueAlt);
        cpValueAlt = cpValue = 1.0D / (6.283185307179586 * a_pole2 * rpValueAlt);
        rpzValueAlt = rpzValue = a_zero1 * a_zero2 * capacitance * rpValueAlt / (a_designGain * (a_pole1 - a_zero2));
        // Example: fp0 100 Hz, zeros at 100 Hz, poles at 10 kHz, C 1, and Rp and Rfb1 of 10 kΩ
        // give Cz ≈ 159 nF, Rd = 10 kΩ, Rpz ≈ 101 Ω, Cpz ≈ 158 nF and Cp ≈ 1.59 nF.
        rdValueAlt = rdValue = a_zero1 * capacitance * rpValueAlt / a_designGain;
    }

    /**
     * The order fz1, fz2, fp1, fp2 matches getLabels, and all four are recomputed from the rounded
     * parts on each call.
     */
    @Override
    public final double[] getValues(int a_mode) {
        return new double[]{computeFz1(), computeFz2(), computeFp1(), computeFp2()};
    }

    /**
     * Part names always resolve. U1 and the frequency names resolve only when a_derived is true,
     * and any other name returns null. Type 4 marks capacitors and type 1 marks resistors, as in
     * listProperties.
     */
    @Override
    public final Component findProperty(String a_name, boolean a_derived) {
        double v_value;
        switch (a_name) {
            case "Cz":
                return new Component(this, a_name, 4, v_value = czValue, v_value = czValueAlt);
            case "Cpz":
                return new Component(this, a_name, 4, v_value = cpzValue, v_value = cpzValueAlt);
            case "Cp":
                return new Component(this, a_name, 4, v_value = cpValue, v_value = cpValueAlt);
            case "Rpz":
                return new Component(this, a_name, 1, v_value = rpzValue, v_value = rpzValueAlt);
            case "Rfb1":
                return new Component(this, a_name, 1, v_value = rfb1Value, v_value = rfb1ValueAlt);
            case "Rp":
                return new Component(this, a_name, 1, v_value = rpValue, v_value = rpValueAlt);
            case "Rd":
                return new Component(this, a_name, 1, v_value = rdValue, v_value = rdValueAlt);
        }
        // Derived entries pass the same number as both exact and rounded value, since they have no
        // separate rounded form.
        if (a_derived)
            switch (a_name) {
                case "U1":
                    return new Component(this, a_name, -35, v_value = capacitance, v_value = capacitance);
                case "fp0":
                    return new Component(this, a_name, -18, v_value = computeFp0(), v_value = computeFp0());
                case "fp1":
                    return new Component(this, a_name, -18, v_value = computeFp1(), v_value = computeFp1());
                case "fp2":
                    return new Component(this, a_name, -18, v_value = computeFp2(), v_value = computeFp2());
                case "fz1":
                    return new Component(this, a_name, -18, v_value = computeFz1(), v_value = computeFz1());
                case "fz2":
                    return new Component(this, a_name, -18, v_value = computeFz2(), v_value = computeFz2());
            }
        return null;
    }

    /**
     * Builds the report entries: the seven parts with exact and rounded values, U1 and U2 as
     * labelled items, then pole/zero averages, gain and phase. The names zf, pf, cf, pf0, A and P
     * match the keys of the TextLabels that listChildren adds.
     */
    @Override
    public final ArrayList listProperties(boolean a_detail) {
        final ArrayList v_properties = new ArrayList();
        v_properties.add(new Component(this, "Rfb1", 1, rfb1Value, rfb1ValueAlt));
        v_properties.add(new Component(this, "Rpz", 1, rpzValue, rpzValueAlt));
        v_properties.add(new Component(this, "Rd", 1, rdValue, rdValueAlt));
        v_properties.add(new Component(this, "Rp", 1, rpValue, rpValueAlt));
        v_properties.add(new Component(this, "Cz", 4, czValue, czValueAlt));
        v_properties.add(new Component(this, "Cpz", 4, cpzValue, cpzValueAlt));
        v_properties.add(new Component(this, "Cp", 4, cpValue, cpValueAlt));
        v_properties.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOpto)).addDetail(TheApp.loadString(R.string.ICCTR), UnitFormatter.formatScientific(capacitance)));
        v_properties.add(new Component(this, "U2", 47, "TL431"));
        // zf and pf are arithmetic means; zeros at 100 and 300 Hz give zf = 200 Hz.
        final double v_fz = 0.5D * (computeFz1() + computeFz2());
        final double v_fp = 0.5D * (computeFp1() + computeFp2());
        v_properties.add(new Component(this, "zf", -49, UnitFormatter.formatHertz(v_fz)));
        v_properties.add(new Component(this, "pf", -49, UnitFormatter.formatHertz(v_fp)));
        double v_freq = boostFrequency;
        // Without detail, gain and phase are read at boostFrequency. With detail they are read at
        // √(zf·pf); for example, zf 364 Hz and pf 2747 Hz give about 1 kHz, the centre that the
        // phase-mode placement aims at.
        if (a_detail) {
            v_freq = Math.sqrt(v_fz * v_fp);
            v_properties.add(new Component(this, "cf", -49, TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(v_freq))));
            v_properties.add(new Component(this, "pf0", -49, UnitFormatter.formatHertz(computeFp0())));
        }
        // getSamples evaluates the single frequency into the one-slot array.
        final Complex[] v_samples = getSamples(0, new double[]{v_freq}, new Complex[1]);
        final double v_gain = v_samples[0].abs();
        v_properties.add(new Component(this, "A", -49, TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatScientific(v_gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(v_gain)))));
        final double v_phase = phaseFromComplex(v_samples[0]);
        v_properties.add(new Component(this, "P", -49, TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(v_phase))));
        return v_properties;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1.0F}, {1.0F}, {1.0F, 1.0F}, {1.0F}, {1.0F}, {1.0F}, {1.0F}, {1.0F}};
    }

    /**
     * Gives the same frequencies, gain and phase as listProperties, but as label/value text pairs.
     * The list starts with fp0, then the two zeros and the two poles.
     */
    @Override
    public final ArrayList listElements(boolean a_composite) {
        final ArrayList v_elements = new ArrayList();
        double v_freq;
        v_elements.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0), UnitFormatter.formatHertz(v_freq = computeFp0())));
        final double v_fz1 = computeFz1();
        final double v_fz2 = computeFz2();
        final double v_fp1 = computeFp1();
        final double v_fp2 = computeFp2();
        v_elements.add(new StringPair(TheApp.loadString(R.string.CtrCompFz1), UnitFormatter.formatHertz(v_fz1)));
        v_elements.add(new StringPair(TheApp.loadString(R.string.CtrCompFz2), UnitFormatter.formatHertz(v_fz2)));
        v_elements.add(new StringPair(TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(v_fp1)));
        v_elements.add(new StringPair(TheApp.loadString(R.string.CtrCompFp2), UnitFormatter.formatHertz(v_fp2)));
        double v_freq2 = boostFrequency;
        if (a_composite) {
            // √((fz1+fz2)(fp1+fp2))/2 equals √(zf·pf) from listProperties: the geometric mean of
            // the averaged zero and averaged pole frequencies.
            v_freq2 = Math.sqrt((v_fz1 + v_fz2) * (v_fp1 + v_fp2)) * 0.5D;
            v_elements.add(new StringPair(TheApp.loadString(R.string.CtrFboost), UnitFormatter.formatHertz(v_freq2)));
        }
        Complex[] v_samples;
        // Gain and phase are read at v_freq2, which is boostFrequency unless a_composite is set.
        v_samples = getSamples(0, new double[]{v_freq2}, new Complex[1]);
        final double v_gain = v_samples[0].abs();
        v_elements.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(v_gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(v_gain)))));
        final double v_phase = phaseFromComplex(v_samples[0]);
        v_elements.add(new StringPair(TheApp.loadString(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(v_phase)));
        return v_elements;
    }

    /**
     * Adds a frequency sketch to the circuit drawing: a framed axis, two grid traces, vertical
     * markers at x 175, 200, 300 and 325 for fz1, fz2, fp1 and fp2, and arrows at x 250.
     * buildSchematic returns a new list on each call, so these additions touch no shared list.
     */
    @Override
    public final ArrayList listChildren(boolean a_detail) {
        TextLabel v_label;
        final ArrayList v_children;
        (v_children = buildSchematic()).add(new ArrowedLine(Shape.colorFrame, new float[]{25.0F, 25.0F, 475.0F}, new float[]{575.0F, 400.0F, 400.0F}).withArrows(2, 2));
        v_children.add(new Line(Shape.colorGrid, new float[]{25.0F, 175.0F, 200.0F, 300.0F, 325.0F, 425.0F}, new float[]{575.0F, 500.0F, 500.0F, 550.0F, 550.0F, 500.0F}));
        v_children.add(new Line(Shape.colorGrid, new float[]{25.0F, 150.0F, 225.0F, 275.0F, 350.0F, 425.0F}, new float[]{425.0F, 425.0F, 487.0F, 487.0F, 425.0F, 425.0F}));
        if (a_detail)
            v_children.add(new Line(Shape.colorAxis, 0.1F, new float[]{175.0F, 375.0F}, new float[]{500.0F, 400.0F}));
        v_children.add(new Line(Shape.colorAxis, 0.1F, new float[]{175.0F, 175.0F}, new float[]{400.0F, 500.0F}));
        v_children.add(new Line(Shape.colorAxis, 0.1F, new float[]{200.0F, 200.0F}, new float[]{400.0F, 500.0F}));
        v_children.add(new Line(Shape.colorAxis, 0.1F, new float[]{300.0F, 300.0F}, new float[]{400.0F, 550.0F}));
        v_children.add(new Line(Shape.colorAxis, 0.1F, new float[]{325.0F, 325.0F}, new float[]{400.0F, 550.0F}));
        v_children.add(new Line(Shape.colorAxis, 0.1F, new float[]{225.0F, 275.0F}, new float[]{425.0F, 425.0F}));
        v_children.add(new ArrowedLine(Shape.colorFrame, 0.1F, new float[]{250.0F, 250.0F}, new float[]{400.0F, 525.0F}).withArrows(2, 2));
        v_children.add(new ArrowedLine(Shape.colorFrame, 0.1F, new float[]{250.0F, 250.0F}, new float[]{425.0F, 487.0F}).withArrows(2, 2));
        // In detail mode the labels carry fz1…fp0, pf0 and cf as keys, the same names as the
        // derived properties and report entries.
        if (a_detail) {
            v_children.add(new TextLabel("fz1", 175.0F, 405.0F, ">fz1", 2));
            v_children.add(new TextLabel("fz2", 200.0F, 430.0F, ">fz2", 2));
            v_children.add(new TextLabel("fp1", 300.0F, 430.0F, ">fp1", 2));
            v_children.add(new TextLabel("fp2", 325.0F, 405.0F, ">fp2", 2));
            v_children.add(new TextLabel("fp0", 375.0F, 405.0F, ">fp0", 2));
            v_children.add(new TextLabel("pf0", 375.0F, 435.0F, 2));
            v_label = new TextLabel("cf", 200.0F, 560.0F);
        } else {
            v_children.add(new TextLabel(175.0F, 410.0F, "fz1", 2));
            v_children.add(new TextLabel(200.0F, 435.0F, "fz2", 2));
            v_children.add(new TextLabel(175.0F, 480.0F, "Rfb1 Cz", 1));
            v_children.add(new TextLabel(200.0F, 535.0F, "[Rd+Rpz] Cpz", 2));
            v_children.add(new TextLabel(300.0F, 435.0F, "fp1", 2));
            v_children.add(new TextLabel(325.0F, 410.0F, "fp2", 2));
            v_children.add(new TextLabel(300.0F, 515.0F, "Rpz Cpz", 2));
            v_children.add(new TextLabel(325.0F, 560.0F, "Rp Cp", 2));
            v_label = new TextLabel(250.0F, 560.0F, "fboost", 2);
        }
        v_children.add(v_label);
        v_children.add(new TextLabel("zf", 187.0F, 375.0F, 2));
        v_children.add(new TextLabel("pf", 318.0F, 375.0F, 2));
        v_children.add(new TextLabel("A", 250.0F, 350.0F, 2));
        v_children.add(new TextLabel("P", 250.0F, 325.0F, 2));
        return v_children;
    }

    /**
     * Yields (fp1 + fz2)/2, since the square root of a square is the absolute value and the sum is
     * positive for positive parts. For example, fz2 300 Hz and fp1 3 kHz give 1650 Hz.
     */
    @Override
    public final double getScale() {
        return Math.sqrt((computeFp1() + computeFz2()) * (computeFp1() + computeFz2())) * 0.5D;
    }

    @Override
    public String[] getNames() {
        return DefaultSeries.defaultUnits(this);
    }

    @Override
    public int getCount() {
        return DefaultSeries.defaultCount(this);
    }

    /**
     * Re-sizes the five dependent parts from the loaded targets, while Rfb1 and Rp stay at their
     * rounded values. Resistors round to a_values and capacitors to a_valuesAlt.
     */
    @Override
    public final void computeAll(double[] a_values, double[] a_valuesAlt, double[] a_valuesAlt2) {
        if (usesFrequencyInput()) {
            // Uses the same fp0 target as setFrequencyModeValue: the integrator frequency that
            // meets gainFactor at boostFrequency.
            final double v_designGain = boostFrequency * Math.sqrt(boostFrequency * boostFrequency + pole1Frequency * pole1Frequency) * Math.sqrt(boostFrequency * boostFrequency + pole2Frequency * pole2Frequency) * zero1Frequency * zero2Frequency * gainFactor / (pole1Frequency * pole2Frequency * Math.sqrt(boostFrequency * boostFrequency + zero1Frequency * zero1Frequency) * Math.sqrt(boostFrequency * boostFrequency + zero2Frequency * zero2Frequency));
            solveComponents(v_designGain, pole1Frequency, pole2Frequency, zero1Frequency, zero2Frequency);
            // solveComponents leaves its values unrounded, so these lines round them afterwards.
            // Frequencies read back from the parts may therefore differ slightly from the targets.
            czValueAlt = ESeries.roundToNearest(czValue, a_valuesAlt);
            cpValueAlt = ESeries.roundToNearest(cpValue, a_valuesAlt);
            cpzValueAlt = ESeries.roundToNearest(cpzValue, a_valuesAlt);
            rpzValueAlt = ESeries.roundToNearest(rpzValue, a_values);
            rdValueAlt = ESeries.roundToNearest(rdValue, a_values);
        } else {
            final double v_omega = 6.283185307179586 * boostFrequency;
            // K is the same as in setPhaseModeValue, and these formulas match its Rfb1 and Rp
            // branches combined.
            final double v_ratio = Math.tan(Math.toRadians(45.0D + 0.25D * boostPhase));
            // Example: 1 kHz, a 100° boost and Rfb1 10 kΩ give Cz = 2.747/(2π·1000·10000) ≈ 43.7
            // nF before rounding.
            czValueAlt = ESeries.roundToNearest(czValue = v_ratio / (rfb1ValueAlt * v_omega), a_valuesAlt);
            // Rd = C·Rp·K/gainFactor is stored and rounded inside the expression, and Cpz is then
            // sized from that rounded Rd. With C 1, Rp 10 kΩ and gain 10, Rd ≈ 2.75 kΩ.
            cpzValueAlt = ESeries.roundToNearest(cpzValue = (v_ratio - 1.0D / v_ratio) / (v_omega * (rdValueAlt = ESeries.roundToNearest(rdValue = capacitance * rpValueAlt * v_ratio / gainFactor, a_values))), a_valuesAlt);
            rpzValueAlt = ESeries.roundToNearest(rpzValue = 1.0D / (v_omega * v_ratio * cpzValueAlt), a_values);
            cpValueAlt = ESeries.roundToNearest(cpValue = 1.0D / (v_omega * v_ratio * rpValueAlt), a_valuesAlt);
        }
    }

    /**
     * Part names and U1 are stored as given, with no other part touched. Frequency names instead
     * gather fp0, fp1, fp2, fz1 and fz2 from the current rounded parts and swap in the new value.
     * solveComponents then re-derives Cz, Cpz, Cp, Rpz and Rd around the fixed Rfb1 and Rp.
     */
    @Override
    public final void setValue(String a_name, double a_value) throws CalcException {
        // Zero and negative values are refused for every name, unknown names included.
        if (a_value <= 0.0D)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, a_name));
        double v_designGain;
        double v_pole1;
        double v_pole2;
        double v_zero1;
        double v_zero2;
        switch (a_name) {
            case "Cz":
                czValue = a_value;
                czValueAlt = a_value;
                return;
            case "Cpz":
                cpzValue = a_value;
                cpzValueAlt = a_value;
                return;
            case "Cp":
                cpValue = a_value;
                cpValueAlt = a_value;
                return;
            case "U1":
                // Only the stored value changes; the parts are not recomputed, so fp0 and the gain
                // move with it.
                capacitance = a_value;
                return;
            case "Rpz":
                rpzValue = a_value;
                rpzValueAlt = a_value;
                return;
            case "Rfb1":
                rfb1Value = a_value;
                rfb1ValueAlt = a_value;
                return;
            case "Rp":
                rpValue = a_value;
                rpValueAlt = a_value;
                return;
            case "Rd":
                rdValue = a_value;
                rdValueAlt = a_value;
                return;
            case "fz1":
                v_designGain = computeFp0();
                v_pole1 = computeFp1();
                v_pole2 = computeFp2();
                v_zero2 = computeFz2();
                v_zero1 = a_value;
                break;
            case "fp0":
                v_designGain = a_value;
                v_pole1 = computeFp1();
                v_pole2 = computeFp2();
                v_zero1 = computeFz1();
                v_zero2 = computeFz2();
                break;
            case "fz2":
                v_pole1 = computeFp1();
                // fz2 must stay below fp1 because solveComponents scales by fp1 − fz2. For
                // example, a new fz2 of 1 kHz against fp1 at 800 Hz throws.
                if (a_value >= v_pole1)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan2, "fp1", UnitFormatter.formatHertz(v_pole1)));
                v_designGain = computeFp0();
                v_pole2 = computeFp2();
                v_zero1 = computeFz1();
                v_zero2 = a_value;
                break;
            case "fp2":
                v_designGain = computeFp0();
                v_pole1 = computeFp1();
                v_zero1 = computeFz1();
                v_zero2 = computeFz2();
                v_pole2 = a_value;
                break;
            case "fp1":
                v_zero2 = computeFz2();
                // This is the same rule from the other side: a new fp1 must exceed the current
                // fz2.
                if (a_value <= v_zero2)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan2, "fz2", UnitFormatter.formatHertz(v_zero2)));
                v_designGain = computeFp0();
                v_pole2 = computeFp2();
                v_zero1 = computeFz1();
                v_pole1 = a_value;
                break;
            // Names that match no case return without changing anything.
            default:
                return;
        }
        solveComponents(v_designGain, v_pole1, v_pole2, v_zero1, v_zero2);
    }

    /**
     * Rejects non-positive values, then fixes the named part and re-sizes the linked ones with the
     * active mode's formulas. Unlike setValue, the linked parts get rounded values.
     */
    @Override
    public final void setSweep(String a_name, double a_scale, double[] a_values, double[] a_valuesAlt, double[] a_valuesAlt2) throws CalcException {
        if (a_scale <= 0.0D)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, a_name));
        if (usesFrequencyInput())
            setFrequencyModeValue(a_name, a_scale, a_values, a_valuesAlt);
        else
            setPhaseModeValue(a_name, a_scale, a_values, a_valuesAlt);
    }

    @Override
    public final String[] getLabels(int a_mode) {
        return new String[]{"Fz1", "Fz2", "Fp1", "Fp2"};
    }

    /**
     * Rounds all seven parts from their exact values and leaves the exact values as they are.
     * Typed values, which had been stored unrounded in both fields, get rounded here as well.
     */
    @Override
    public final void sweepAll(double[] a_values, double[] a_valuesAlt, double[] a_valuesAlt2) {
        rfb1ValueAlt = ESeries.roundToNearest(rfb1Value, a_values);
        rpzValueAlt = ESeries.roundToNearest(rpzValue, a_values);
        rdValueAlt = ESeries.roundToNearest(rdValue, a_values);
        rpValueAlt = ESeries.roundToNearest(rpValue, a_values);
        czValueAlt = ESeries.roundToNearest(czValue, a_valuesAlt);
        cpzValueAlt = ESeries.roundToNearest(cpzValue, a_valuesAlt);
        cpValueAlt = ESeries.roundToNearest(cpValue, a_valuesAlt);
    }

    @Override
    public final void loadProperties(ParamMap a_params) throws CalcException {
        // Optional entries that are absent read as 0, which the checks below treat as not given.
        capacitance = a_params.getDouble("C");
        boostFrequency = a_params.getDouble("F");
        // Only the dB entry is read; mapValues keeps the linear Gain entry in step with it.
        gainFactor = UnitFormatter.dbVoltageRatio(a_params.getDouble("GainDb"));
        boostPhase = a_params.getDoubleOr("P", 0.0D);
        zero1Frequency = a_params.getDoubleOr("Z1", 0.0D);
        zero2Frequency = a_params.getDoubleOr("Z2", 0.0D);
        pole1Frequency = a_params.getDoubleOr("P1", 0.0D);
        pole2Frequency = a_params.getDoubleOr("P2", 0.0D);
        // One input set must be complete: either a positive phase boost, or all four pole and zero
        // frequencies positive.
        if (boostPhase <= 0.0D && (zero1Frequency <= 0.0D || zero2Frequency <= 0.0D || pole1Frequency <= 0.0D || pole2Frequency <= 0.0D)) {
            throw new CalcException(TheApp.loadString(R.string.CtrExNoPhaseNoFr));
        } else {
            // In frequency mode fz2 must lie below fp1, the same rule setValue enforces, because
            // the solvers scale by fp1 − fz2.
            if (usesFrequencyInput() && zero2Frequency >= pole1Frequency)
                throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.loadString(R.string.CtrCompFz2), TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(pole1Frequency)));
        }
    }

    /**
     * Returns the form entries to rewrite after a_key is edited. Gain and GainDb mirror each
     * other, so 10 gives 20 dB and 20 dB gives 10. Editing P resets all four frequencies to auto,
     * and editing any frequency resets P, so the form holds input for one design mode at a time.
     * Other keys return null.
     */
    @Override
    public final Map mapValues(Object a_key, Object a_value) {
        HashMap v_result;
        if (a_key.equals("Gain")) {
            double v_gain;
            v_result = new HashMap(1);
            try {
                v_gain = UnitFormatter.parseValue(a_value.toString());
                // A non-positive ratio has no dB value, so it falls through to the empty result,
                // as an unparsable entry does.
                if (v_gain > 0.0D) {
                    v_result.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(v_gain)));
                    return v_result;
                }
            } catch (NumberFormatException ignored) {
            }
            v_result.put("GainDb", "");
            return v_result;
        } else if (a_key.equals("GainDb")) {
            v_result = new HashMap(1);
            try {
                double v_gain = UnitFormatter.parseValue(a_value.toString());
                v_result.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(v_gain)));
                return v_result;
            } catch (NumberFormatException ignored) {
                v_result.put("Gain", "");
                return v_result;
            }
        } else if (a_key.equals("P")) {
            v_result = new HashMap(2);
            v_result.put("Z1", TheApp.loadString(R.string.WzdInAuto));
            v_result.put("Z2", TheApp.loadString(R.string.WzdInAuto));
            v_result.put("P1", TheApp.loadString(R.string.WzdInAuto));
            v_result.put("P2", TheApp.loadString(R.string.WzdInAuto));
            return v_result;
        } else if (!a_key.equals("Z1") && !a_key.equals("Z2") && !a_key.equals("P1") && !a_key.equals("P2")) {
            return null;
        } else {
            v_result = new HashMap(1);
            v_result.put("P", TheApp.loadString(R.string.WzdInAuto));
            return v_result;
        }
    }

    @Override
    public boolean isVisible(int a_group) {
        return DefaultSeries.defaultVisible(this, a_group);
    }

    // Evaluates the compensator transfer function at each of the given frequencies
    @Override
    public final Complex[] getSamples(int a_group, double[] a_freqs, Complex[] a_out) {
        // Builds the time constants from the rounded parts: T1 = Rfb1·Cz, T2 = Cpz·(Rd+Rpz), Tp =
        // Rp·Cp and Tpz = Cpz·Rpz, plus the scale A = C·Rp/Rd. Taking 1/(2π·T) of each gives fz1,
        // fz2, fp2 and fp1, and A/(2π·T1) gives fp0, matching the helpers.
        final double v_capacitance = capacitance;
        final double v_rpAltMid = rpValueAlt;
        final double v_rdAltMid = rdValueAlt;
        final double v_rfb1AltMid = rfb1ValueAlt;
        final double v_czAltMid = czValueAlt;
        double v_response;
        final double v_czAltProduct = v_rfb1AltMid * v_czAltMid;
        final double v_cpzAltMid = cpzValueAlt;
        final double v_rpzAltMid = rpzValueAlt;
        final double v_cpzAltTimesRpzSum = v_cpzAltMid * (v_rdAltMid + v_rpzAltMid);
        final double v_czAltNumerator = v_capacitance * v_rpAltMid / v_rdAltMid;
        // The numerator terms are A·(T1+T2), which multiplies ω, and A·T1·T2, which multiplies ω².
        // They expand A·(1 + sT1)(1 + sT2).
        final double v_zeroPart = v_czAltNumerator * (v_czAltProduct + v_cpzAltTimesRpzSum);
        final double v_zeroPartProduct = v_czAltNumerator * v_czAltProduct * v_cpzAltTimesRpzSum;
        final double v_czAltProductMid = v_rfb1AltMid * v_czAltMid;
        final double v_cpzProduct = v_rpAltMid * cpValueAlt;
        final double v_rpzProduct = v_cpzAltMid * v_rpzAltMid;
        // The denominator terms come from T1·(1 + sTp)(1 + sTpz): the sum Tp+Tpz and the product
        // Tp·Tpz, each scaled by T1.
        final double v_polePart = -v_czAltProductMid * (v_cpzProduct + v_rpzProduct);
        final double v_polePartProduct = v_cpzProduct * v_czAltProductMid * v_rpzProduct;
        // Each frequency is turned into ω = 2πf. a_out needs at least a_freqs.length slots; it is
        // filled in place and returned.
        for (int v_index = 0; v_index < a_freqs.length; ++v_index) {
            final double v_freq = 6.283185307179586 * a_freqs[v_index];
            v_response = v_freq * v_freq;
            // One complex quotient is produced per frequency. Its magnitude is the reported gain,
            // and its angle goes through phaseFromComplex for the reported phase.
            a_out[v_index] = new Complex(v_zeroPart * v_freq, v_zeroPartProduct * v_response - v_czAltNumerator)
                    .divide(v_freq * (v_polePartProduct * v_response - v_czAltProductMid),
                            v_response * v_polePart);
        }
        return a_out;
    }
}
