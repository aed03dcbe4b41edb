/*
 * Designs a shunt Type III compensator built from an optocoupler U1 and a TL431-labelled U2,
 * choosing resistor and capacitor values that place two zeros, two poles and an integrator
 * frequency, then reports and sketches the resulting response. loadProperties reads the user
 * inputs and selects one of two modes: with a phase boost, the zeros and poles are spread
 * symmetrically around the boost frequency; otherwise they come from four user frequencies.
 * computeAll, setSweep and setValue write paired fields, one holding a computed value and the
 * other its value rounded to a preferred series. The frequency helpers and getSamples read only
 * the rounded member of each pair. Rfb1 and Rp start at 10000, and computeAll keeps both as given,
 * so they anchor every design pass.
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
 * Type III shunt compensation network without fast lane.
 */
final class TypeIIICompensation2 extends CircuitElement implements Series {

    // Input parameters
    private double boostFreq = 0.0;      // F: boost frequency (Hz)
    /**
     * A value of zero or less selects the pole/zero mode (see isPhaseless). loadProperties falls
     * back to 0 when P is not given.
     */
    private double phaseBoost = 0.0;     // P: phase boost (degrees)
    /**
     * Example: the default of -10 dB becomes about 0.3162. This is the gain magnitude required at
     * boostFreq.
     */
    private double gainBoost = 0.0;      // Gain: linear gain boost (converted from dB on input)
    /**
     * Multiplies Rp/Rd in the midband gain that getSamples and gainBoostFreq use. setValue("U1")
     * changes it directly.
     */
    private double compValue = 0.0;      // C: optocoupler current transfer ratio

    // User-specified pole/zero frequencies (used when no phase boost is given)
    private double zero1Freq = 0.0;      // Z1: user zero frequency 1
    /**
     * Z1, Z2, P1 and P2 are read only in the pole/zero mode. loadProperties requires all four to
     * be positive there, and Z2 to be below P2.
     */
    private double zero2Freq = 0.0;      // Z2: user zero frequency 2
    private double pole1Freq = 0.0;      // P1: user pole frequency 1
    private double pole2Freq = 0.0;      // P2: user pole frequency 2

    // Computed component values (primary + preferred series)
    private double cpValue = -1.0;        // Cp
    /**
     * Holds Cp rounded to series2, so it is a capacitance, not a frequency. czFreq and cpzFreq
     * follow the same pattern. -1 marks a value not yet computed.
     */
    private double cpFreq = -1.0;
    private double czValue = -1.0;        // Cz
    private double czFreq = -1.0;
    private double cpzValue = -1.0;       // Cpz
    private double cpzFreq = -1.0;
    /**
     * rfb1Top is the raw Rfb1 and rfb1Bottom its series1 rounding. Both start at 10000 because
     * computeAll reads rfb1Bottom without ever setting it.
     */
    private double rfb1Top = 10000.0;     // Rfb1 primary
    private double rfb1Bottom = 10000.0;  // Rfb1 preferred
    /**
     * Each resistor pair below is a raw value followed by its series1 rounding, for example
     * rzOther for rzValue.
     */
    private double rzValue = -1.0;        // Rz
    private double rzOther = -1.0;        // Rz preferred
    private double rpzValue = -1.0;       // Rpz
    private double rpzOther = -1.0;       // Rpz preferred
    /**
     * Starts at 10000 for the same reason as Rfb1: computeAll reads rpOther but never assigns it.
     */
    private double rpValue = 10000.0;     // Rp
    private double rpOther = 10000.0;     // Rp preferred
    /**
     * Both computeAll branches set Rd to Rp times compValue, so the -1 default is replaced before
     * any formula reads it.
     */
    private double rdValue = -1.0;        // Rd
    private double rdOther = -1.0;        // Rd preferred

    /**
     * Registers the editable inputs. Each Message carries a label resource, a default text and two
     * numeric bounds. GainDb -10 and Gain 0.3162 are the same ratio, and mapValues keeps the two
     * fields in step. The four frequencies default to the automatic text.
     */
    TypeIIICompensation2(int index) {
        super(CompensationType.CompensationShuntNoFastLaneTypeIII, index);
        AbstractMap p = getPropertySet();
        p.put("C", new Message(3, R.string.CtrInCTR, "0.3", 0.01d, 100.0d));
        p.put("F", new Message(3, R.string.CtrInFreqBoost, "1000", 1.0d, 1000000.0d));
        p.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "-10", -60.0d, 120.0d));
        p.put("Gain", new Message(3, R.string.CtrInGainBoost, "0.3162", 0.001d, 1000000.0d));
        p.put("P", new Message(3, R.string.CtrInPhaseBoost, "130", 1.0d, 179.0d));
        p.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.loadString(R.string.WzdInAuto), 0.1d, 1000000.0d));
        p.put("Z2", new Message(3, R.string.CtrInFreqZero2, TheApp.loadString(R.string.WzdInAuto), 0.1d, 1000000.0d));
        p.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.loadString(R.string.WzdInAuto), 1.0d, 5000000.0d));
        p.put("P2", new Message(3, R.string.CtrInFreqPole2, TheApp.loadString(R.string.WzdInAuto), 1.0d, 5000000.0d));
    }

    /**
     * Builds the fixed schematic as drawing primitives in one coordinate space: component bodies
     * with labels, rail and ground symbols, wires, junction dots and the error-voltage caption at
     * the right edge. The labels Rfb1, Rpz, Rz, Rd, Rp, Cpz, Cz and Cp are the same names that
     * findProperty and listProperties use.
     */
    static ArrayList buildSchematic() {
        ArrayList result = new ArrayList();
        // Besides its designator, U1 shows one extra property line captioned with the ICCTR
        // string.
        CompositeShape optocoupler = new CompositeShape(225.0f, 125.0f, Shape.buildOptocoupler(), "U1", 40.0f, 35.0f, 100.0f, -165.0f, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICCTR), 40.0f, -65.0f, 2)});
        result.add(optocoupler);
        result.add(new CompositeShape(225.0f, -25.0f, Shape.buildShapeSetLowerT(), "U2", 30.0f, 0.0f, 30.0f, -20.0f));
        result.add(new CompositeShape(25.0f, 250.0f, Shape.resistorVertical, "Rfb1", 20.0f, -40.0f, 20.0f, -60.0f));
        result.add(new CompositeShape(50.0f, 275.0f, Shape.resistorHorizontal, "Rpz", 0.0f, 20.0f, 0.0f, -35.0f));
        // This resistor and the next are drawn with an empty name, so they show no designator.
        result.add(new CompositeShape(25.0f, 0.0f, Shape.resistorVertical, "", 20.0f, -50.0f, 20.0f, -70.0f));
        result.add(new CompositeShape(150.0f, 225.0f, Shape.resistorVertical, "", 20.0f, -20.0f, 20.0f, -40.0f));
        result.add(new CompositeShape(150.0f, 125.0f, Shape.resistorVertical, "Rz", -50.0f, -40.0f, -20.0f, -60.0f, 1));
        result.add(new CompositeShape(225.0f, 250.0f, Shape.resistorVertical, "Rd", 20.0f, -20.0f, 20.0f, -40.0f));
        result.add(new CompositeShape(325.0f, 250.0f, Shape.resistorVertical, "Rp", 20.0f, -20.0f, 20.0f, -40.0f));
        result.add(new CompositeShape(50.0f, 150.0f, Shape.capacitorHorizontal, "Cpz", 25.0f, 10.0f, -10.0f, -40.0f));
        result.add(new CompositeShape(150.0f, 25.0f, Shape.capacitorVertical, "Cz", -35.0f, -40.0f, -40.0f, -75.0f));
        result.add(new CompositeShape(375.0f, 75.0f, Shape.capacitorVertical, "Cp", 10.0f, 0.0f, 10.0f, -40.0f));
        result.add(new CompositeShape(25.0f, 275.0f, Shape.positiveRail, Shape.colorText, "Vout", -20.0f, 30.0f, 0.0f, 0.0f));
        result.add(new CompositeShape(225.0f, 275.0f, Shape.positiveRail, Shape.colorText, "Vled", -20.0f, 30.0f, 0.0f, 0.0f));
        result.add(new CompositeShape(325.0f, 275.0f, Shape.positiveRail, Shape.colorText, "Vcc", -20.0f, 30.0f, 0.0f, 0.0f));
        result.add(new CompositeShape(25.0f, -75.0f, Shape.ground));
        result.add(new CompositeShape(225.0f, -75.0f, Shape.ground));
        result.add(new CompositeShape(325.0f, 25.0f, Shape.chassisGround));
        result.add(new CompositeShape(375.0f, 25.0f, Shape.chassisGround));
        // Each Line pairs an x array with a y array of equal length, and point k is (x[k], y[k]).
        result.add(new Line(new float[]{25.0f, 25.0f, 75.0f, 75.0f, 175.0f}, new float[]{175.0f, 25.0f, 25.0f, -25.0f, -25.0f}));
        result.add(new Line(new float[]{100.0f, 125.0f, 125.0f}, new float[]{150.0f, 150.0f, 275.0f}));
        result.add(new Line(new float[]{150.0f, 175.0f, 175.0f, 225.0f}, new float[]{150.0f, 150.0f, 25.0f, 25.0f}));
        result.add(new Line(new float[]{150.0f, 150.0f, 225.0f}, new float[]{250.0f, 275.0f, 275.0f}));
        result.add(new Line(new float[]{325.0f, 475.0f}, new float[]{175.0f, 175.0f}));
        result.add(new Line(new float[]{375.0f, 375.0f}, new float[]{100.0f, 175.0f}));
        result.add(new Junction(25.0f, 25.0f));
        result.add(new Junction(25.0f, 150.0f));
        result.add(new Junction(25.0f, 275.0f));
        result.add(new Junction(150.0f, -25.0f));
        result.add(new Junction(150.0f, 150.0f));
        result.add(new Junction(225.0f, 25.0f));
        result.add(new Junction(225.0f, 275.0f));
        result.add(new Junction(325.0f, 175.0f));
        result.add(new Junction(375.0f, 175.0f));
        result.add(new TextLabel(475.0f, 185.0f, TheApp.loadString(R.string.CtrCompVerr), 1));
        return result;
    }

    /**
     * Computes the integrator frequency fp0 as C·Rp/(2π·Rfb1·Rd·Cz) from rounded parts. This is
     * the midband gain C·Rp/Rd divided by 2π·Rfb1·Cz, the same gain and tauP0 that getSamples
     * uses, and setFromPoles inverts it to size Cz. Example: C=0.3, Rp=10000, Rd=3000, Rfb1=10000
     * and Cz=1 µF give 1/(2π·0.01) ≈ 15.9 Hz.
     */
    private double gainBoostFreq() {
        return compValue * rpOther / (rfb1Bottom * 6.283185307179586 * rdOther * czFreq);
    }

    /**
     * Uses the rounded Rp and Cp. The phase mode sizes Cp so that this equals
     * boostFreq·tan(P/4+45°).
     */
    private double fp1Freq() {
        return 1.0 / (rpOther * 6.283185307179586 * cpFreq);
    }

    /**
     * The second pole depends only on Cpz and Rpz. Both modes size these two parts so the pole
     * lands on the upper frequency (phase mode) or on P2.
     */
    private double fp2Freq() {
        return 1.0 / (cpzFreq * 6.283185307179586 * rpzOther);
    }

    /**
     * Rz is chosen as 1/(2π·Cz·fz1), so this returns the requested first zero up to rounding.
     */
    private double fz1Freq() {
        return 1.0 / (rzOther * 6.283185307179586 * czFreq);
    }

    /**
     * Rfb1 plus Rpz sits across Cpz, so while all three are positive this is below fp2. Example:
     * Rfb1=10000, Rpz≈517 and Cpz≈68.3 nF give about 221.7 Hz, while fp2 is about 4509 Hz.
     */
    private double fz2Freq() {
        return 1.0 / (cpzFreq * 6.283185307179586 * (rfb1Bottom + rpzOther));
    }

    /**
     * Moves the argument of a sample onto the displayed phase scale: positive angles lose 90°, all
     * others gain 270°. Example: 120° becomes 30°, and -60° becomes 210°.
     */
    private static double phaseOf(Complex c) {
        double phase = c.argDegrees();
        if (phase > 0.0) return phase - 90.0;
        return phase + 270.0;
    }

    /**
     * True selects the pole/zero solver in computeAll and setSweep. A zero phase boost is what
     * loadProperties stores when P is absent.
     */
    private boolean isPhaseless() {
        return phaseBoost <= 0.0;
    }

    /**
     * Re-solves the phase-mode design after the part named by name is fixed at value. Each case
     * stores value in both fields of that part, then derives only the parts that depend on it.
     * Resistors are rounded to series1 and capacitors to series2 before the next step reads them.
     * The zeros stay at boostFreq/angle and the poles at boostFreq·angle. Names not listed change
     * nothing.
     */
    private void solveWithPhase(String name, double value, double[] series1, double[] series2) {
        // tan(P/4+45°) is above 1 for any P between 0 and 180, so upperFreq exceeds lowerFreq and
        // every (upperFreq - lowerFreq) divisor stays positive. Example: P=130 gives tan(77.5°) ≈
        // 4.51, so F=1000 Hz puts the poles near 4511 Hz and the zeros near 221.7 Hz. Their
        // product is F².
        double angle = Math.tan(Math.toRadians(phaseBoost * 0.25 + 45.0));
        double upperFreq = boostFreq * angle;
        double lowerFreq = boostFreq / angle;
        switch (name) {
            // Rp follows Cp so that fp1 stays at upperFreq. Rz then reads the new rounded Rp, and
            // Cz reads the rounded Rz, so this order must be kept.
            case "Cp": {
                cpValue = value;
                cpFreq = value;
                rpValue = 1.0 / (upperFreq * 6.283185307179586 * value);
                rpOther = ESeries.roundToNearest(rpValue, series1);
                // This is the same Rz expression that computeAll uses in its phase branch:
                // Rfb1·Gain·Rd/(angle·Rp·C).
                rzValue = rfb1Bottom * gainBoost * rdOther / (angle * rpOther * compValue);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                czValue = 1.0 / (lowerFreq * 6.283185307179586 * rzOther);
                czFreq = ESeries.roundToNearest(czValue, series2);
                break;
            }
            // Fixing Cz moves Rz so that fz1 stays at lowerFreq. Rfb1 is then solved from the Rz
            // expression, and Cpz and Rpz are rebuilt around the new rounded Rfb1 so that fz2 and
            // fp2 do not move.
            case "Cz": {
                czValue = value;
                czFreq = value;
                rzValue = 1.0 / (lowerFreq * 6.283185307179586 * value);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                // The Rz expression rearranged for Rfb1.
                rfb1Top = angle * rzOther * rpOther * compValue / (gainBoost * rdOther);
                rfb1Bottom = ESeries.roundToNearest(rfb1Top, series1);
                rpzValue = rfb1Bottom * lowerFreq / (upperFreq - lowerFreq);
                rpzOther = ESeries.roundToNearest(rpzValue, series1);
                cpzValue = (upperFreq - lowerFreq) / (rfb1Bottom * 6.283185307179586 * upperFreq * lowerFreq);
                cpzFreq = ESeries.roundToNearest(cpzValue, series2);
                break;
            }
            // Rfb1 is the Cpz formula solved for Rfb1. Every later step reads its rounded value.
            case "Cpz": {
                cpzValue = value;
                cpzFreq = value;
                rfb1Top = (upperFreq - lowerFreq) / (value * 6.283185307179586 * upperFreq * lowerFreq);
                rfb1Bottom = ESeries.roundToNearest(rfb1Top, series1);
                rpzValue = rfb1Bottom * lowerFreq / (upperFreq - lowerFreq);
                rpzOther = ESeries.roundToNearest(rpzValue, series1);
                rzValue = rfb1Bottom * gainBoost * rdOther / (angle * rpOther * compValue);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                czValue = 1.0 / (lowerFreq * 6.283185307179586 * rzOther);
                czFreq = ESeries.roundToNearest(czValue, series2);
                break;
            }
            // Rd appears only in the Rz expression, so only Rz and then Cz are redone.
            case "Rd": {
                rdValue = value;
                rdOther = value;
                rzValue = rfb1Bottom * gainBoost * rdOther / (angle * rpOther * compValue);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                czValue = 1.0 / (lowerFreq * 6.283185307179586 * rzOther);
                czFreq = ESeries.roundToNearest(czValue, series2);
                break;
            }
            // Rfb1 feeds Cpz, Rpz and Rz, so all three are recomputed, followed by Cz from the
            // rounded Rz.
            case "Rfb1": {
                rfb1Top = value;
                rfb1Bottom = value;
                cpzValue = (upperFreq - lowerFreq) / (value * 6.283185307179586 * upperFreq * lowerFreq);
                rpzValue = value * lowerFreq / (upperFreq - lowerFreq);
                cpzFreq = ESeries.roundToNearest(cpzValue, series2);
                rpzOther = ESeries.roundToNearest(rpzValue, series1);
                rzValue = rfb1Bottom * gainBoost * rdOther / (angle * rpOther * compValue);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                czValue = 1.0 / (lowerFreq * 6.283185307179586 * rzOther);
                czFreq = ESeries.roundToNearest(czValue, series2);
                break;
            }
            // Cp follows Rp so that fp1 stays at upperFreq. Rz and Cz are redone next because they
            // read Rp.
            case "Rp": {
                rpValue = value;
                rpOther = value;
                cpValue = 1.0 / (upperFreq * 6.283185307179586 * value);
                cpFreq = ESeries.roundToNearest(cpValue, series2);
                rzValue = rfb1Bottom * gainBoost * rdOther / (angle * rpOther * compValue);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                czValue = 1.0 / (lowerFreq * 6.283185307179586 * rzOther);
                czFreq = ESeries.roundToNearest(czValue, series2);
                break;
            }
            // Rfb1 is the Rpz formula solved for Rfb1. Rpz is then derived again from the rounded
            // Rfb1, so the stored Rpz can differ from value.
            case "Rpz": {
                rpzValue = value;
                rpzOther = value;
                rfb1Top = value * (upperFreq - lowerFreq) / lowerFreq;
                rfb1Bottom = ESeries.roundToNearest(rfb1Top, series1);
                cpzValue = (upperFreq - lowerFreq) / (rfb1Bottom * 6.283185307179586 * upperFreq * lowerFreq);
                cpzFreq = ESeries.roundToNearest(cpzValue, series2);
                rzValue = rfb1Bottom * gainBoost * rdOther / (angle * rpOther * compValue);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                rpzValue = rfb1Bottom * lowerFreq / (upperFreq - lowerFreq);
                rpzOther = ESeries.roundToNearest(rpzValue, series1);
                czValue = 1.0 / (lowerFreq * 6.283185307179586 * rzOther);
                czFreq = ESeries.roundToNearest(czValue, series2);
                break;
            }
            // Rfb1 comes from the inverted Rz expression, while Cz is sized from the fixed Rz so
            // that fz1 stays at lowerFreq.
            case "Rz": {
                rzValue = value;
                rzOther = value;
                rfb1Top = angle * value * rpOther * compValue / (gainBoost * rdOther);
                rfb1Bottom = ESeries.roundToNearest(rfb1Top, series1);
                cpzValue = (upperFreq - lowerFreq) / (rfb1Bottom * 6.283185307179586 * upperFreq * lowerFreq);
                rpzValue = rfb1Bottom * lowerFreq / (upperFreq - lowerFreq);
                cpzFreq = ESeries.roundToNearest(cpzValue, series2);
                rpzOther = ESeries.roundToNearest(rpzValue, series1);
                czValue = 1.0 / (lowerFreq * 6.283185307179586 * rzOther);
                czFreq = ESeries.roundToNearest(czValue, series2);
                break;
            }
        }

    }

    /**
     * Pole/zero-mode counterpart of solveWithPhase. After one part is fixed, the others are
     * re-derived so that fz1, fz2, fp1 and fp2 stay at Z1, Z2, P1 and P2 and the integrator
     * frequency stays at fp0. Within each case the formulas read rounded Rfb1, Rp and Rd, and
     * whichever of these changes is rounded before any dependent part is computed.
     */
    private void solveWithoutPhase(String name, double value, double[] series1, double[] series2) {
        // Integrator frequency (fp0) that yields the requested gain at the boost frequency
        double fp0 = boostFreq
                * Math.sqrt(pole1Freq * pole1Freq + boostFreq * boostFreq)
                * Math.sqrt(pole2Freq * pole2Freq + boostFreq * boostFreq)
                * zero1Freq
                * zero2Freq
                * gainBoost
                / ((pole1Freq * pole2Freq)
                        * Math.sqrt(zero1Freq * zero1Freq + boostFreq * boostFreq)
                        * Math.sqrt(zero2Freq * zero2Freq + boostFreq * boostFreq));
        // fp0 solves Gain = (fp0/F)·√(1+(F/Z1)²)·√(1+(F/Z2)²)/(√(1+(F/P1)²)·√(1+(F/P2)²)) for fp0.
        // Example: if Z1, Z2, P1 and P2 all equal F, the root terms cancel, so F=1000 Hz and
        // Gain=0.3162 give fp0 ≈ 316.2 Hz.
        switch (name) {
            // Cp sets Rp so that fp1 = P1. Cz and Rz then follow the new rounded Rp to hold fp0
            // and fz1.
            case "Cp": {
                cpValue = value;
                cpFreq = value;
                rpValue = 1.0 / (pole1Freq * 6.283185307179586 * cpValue);
                rpOther = ESeries.roundToNearest(rpValue, series1);
                // Cz = C·Rp/(2π·fp0·Rfb1·Rd), which is gainBoostFreq solved for Cz.
                czValue = (compValue * rpOther) / (fp0 * 6.283185307179586 * rfb1Bottom * rdOther);
                czFreq = ESeries.roundToNearest(czValue, series2);
                // Rz = fp0·Rfb1·Rd/(C·Rp·Z1) equals 1/(2π·Cz·Z1) before rounding, which puts fz1
                // at Z1.
                rzValue = fp0 * rfb1Bottom * rdOther / (compValue * rpOther * zero1Freq);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                break;
            }
            // Fixing Cz forces Rfb1 through the fp0 relation. Cpz and Rpz are rebuilt from the
            // rounded Rfb1 so that fz2 = Z2 and fp2 = P2.
            case "Cz": {
                czValue = value;
                czFreq = value;
                rfb1Top = compValue * rpOther / (fp0 * 6.283185307179586 * czValue * rdOther);
                rfb1Bottom = ESeries.roundToNearest(rfb1Top, series1);
                // P2 must exceed Z2, which loadProperties checks, otherwise Cpz and Rpz come out
                // negative.
                cpzValue = (pole2Freq - zero2Freq) / (6.283185307179586 * pole2Freq * zero2Freq * rfb1Bottom);
                rzValue = fp0 * rfb1Bottom * rdOther / (compValue * rpOther * zero1Freq);
                rpzValue = rfb1Bottom * zero2Freq / (pole2Freq - zero2Freq);
                cpzFreq = ESeries.roundToNearest(cpzValue, series2);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                rpzOther = ESeries.roundToNearest(rpzValue, series1);
                break;
            }
            // Rfb1 is the Cpz formula solved for Rfb1. Cz, Rz and Rpz then follow its rounded
            // value.
            case "Cpz": {
                cpzValue = value;
                cpzFreq = value;
                rfb1Top = (pole2Freq - zero2Freq) / (pole2Freq * 6.283185307179586 * zero2Freq * value);
                rfb1Bottom = ESeries.roundToNearest(rfb1Top, series1);
                czValue = (compValue * rpOther) / (fp0 * 6.283185307179586 * rfb1Bottom * rdOther);
                rzValue = fp0 * rfb1Bottom * rdOther / (compValue * rpOther * zero1Freq);
                rpzValue = rfb1Bottom * zero2Freq / (pole2Freq - zero2Freq);
                czFreq = ESeries.roundToNearest(czValue, series2);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                rpzOther = ESeries.roundToNearest(rpzValue, series1);
                break;
            }
            // Rd appears only in the fp0 and Rz relations, so only Cz and Rz change.
            case "Rd": {
                rdValue = value;
                rdOther = value;
                czValue = (compValue * rpOther) / (fp0 * 6.283185307179586 * rfb1Bottom * value);
                rzValue = fp0 * rfb1Bottom * value / (compValue * rpOther * zero1Freq);
                rzOther = rzValue;
                czFreq = ESeries.roundToNearest(czValue, series2);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                break;
            }
            // Rfb1 enters every relation except the one for Cp, so Cz, Cpz, Rz and Rpz are all
            // recomputed.
            case "Rfb1": {
                rfb1Top = value;
                rfb1Bottom = value;
                czValue = (compValue * rpOther) / (fp0 * 6.283185307179586 * value * rdOther);
                cpzValue = (pole2Freq - zero2Freq) / (6.283185307179586 * pole2Freq * zero2Freq * value);
                rzValue = fp0 * value * rdOther / (compValue * rpOther * zero1Freq);
                rpzValue = zero2Freq * value / (pole2Freq - zero2Freq);
                czFreq = ESeries.roundToNearest(czValue, series2);
                cpzFreq = ESeries.roundToNearest(cpzValue, series2);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                rpzOther = ESeries.roundToNearest(rpzValue, series1);
                break;
            }
            // Rp changes Cp (to keep fp1 = P1) as well as Cz and Rz.
            case "Rp": {
                rpValue = value;
                rpOther = value;
                czValue = (compValue * rpOther) / (fp0 * 6.283185307179586 * rfb1Bottom * rdOther);
                cpValue = 1.0 / (pole1Freq * 6.283185307179586 * rpOther);
                rzValue = fp0 * rfb1Bottom * rdOther / (compValue * rpOther * zero1Freq);
                czFreq = ESeries.roundToNearest(czValue, series2);
                cpFreq = ESeries.roundToNearest(cpValue, series2);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                break;
            }
            // Rfb1 = (P2 - Z2)·Rpz/Z2 is the Rpz formula solved for Rfb1. Here Rpz keeps the given
            // value.
            case "Rpz": {
                rpzValue = value;
                rpzOther = value;
                rfb1Top = (pole2Freq - zero2Freq) * value / zero2Freq;
                rfb1Bottom = ESeries.roundToNearest(rfb1Top, series1);
                czValue = (compValue * rpOther) / (fp0 * 6.283185307179586 * rfb1Bottom * rdOther);
                cpzValue = (pole2Freq - zero2Freq) / (6.283185307179586 * pole2Freq * zero2Freq * rfb1Bottom);
                rzValue = fp0 * rfb1Bottom * rdOther / (compValue * rpOther * zero1Freq);
                czFreq = ESeries.roundToNearest(czValue, series2);
                cpzFreq = ESeries.roundToNearest(cpzValue, series2);
                rzOther = ESeries.roundToNearest(rzValue, series1);
                break;
            }
            // Rfb1 is the Rz relation solved for Rfb1. Cz is then computed from fp0 rather than
            // from the fixed Rz, so fz1 lands on Z1 only up to the rounding of Rfb1.
            case "Rz": {
                rzValue = value;
                rzOther = value;
                rfb1Top = compValue * rpOther * value * zero1Freq / (rdOther * fp0);
                rfb1Bottom = ESeries.roundToNearest(rfb1Top, series1);
                czValue = (compValue * rpOther) / (fp0 * 6.283185307179586 * rfb1Bottom * rdOther);
                cpzValue = (pole2Freq - zero2Freq) / (6.283185307179586 * pole2Freq * zero2Freq * rfb1Bottom);
                rpzValue = rfb1Bottom * zero2Freq / (pole2Freq - zero2Freq);
                czFreq = ESeries.roundToNearest(czValue, series2);
                cpzFreq = ESeries.roundToNearest(cpzValue, series2);
                rpzOther = ESeries.roundToNearest(rpzValue, series1);
                break;
            }
        }

    }

    /**
     * Sizes Cz, Cpz, Cp, Rz and Rpz so that the rounded-value helpers return exactly fp0, fp1,
     * fp2, fz1 and fz2, while Rfb1, Rd, Rp and compValue stay fixed. Both fields of each pair get
     * the same unrounded result; computeAll rounds afterwards, but setValue does not. fp2 must
     * exceed fz2: at equality Cpz is 0 and Rpz infinite, and below it both are negative.
     */
    private void setFromPoles(double fp0, double fp1, double fp2, double fz1, double fz2) {
        double rfb1 = rfb1Bottom;
        // Equals 1 / (2*pi*Cz), derived from the integrator frequency
        double czFactor = fp0 * rfb1 * rdOther / (compValue * rpOther);
        czFreq = czValue = 1.0 / (czFactor * 6.283185307179586);
        // Example: fp2=4511, fz2=221.7 and Rfb1=10000 give Cpz ≈ 68.3 nF and Rpz ≈ 517.
        double spread = fp2 - fz2;
        cpzFreq = cpzValue = spread / (fp2 * 6.283185307179586 * fz2 * rfb1);
        cpFreq = cpValue = 1.0 / (6.283185307179586 * fp1 * rpOther);
        rzOther = rzValue = czFactor / fz1;
        rpzOther = rpzValue = rfb1 * fz2 / spread;
    }

    /**
     * Returns the four corner frequencies from rounded parts, in the order that getLabels names
     * them.
     */
    @Override
    public final double[] getValues(int _unused) {
        return new double[]{fz1Freq(), fz2Freq(), fp1Freq(), fp2Freq()};
    }

    /**
     * For each part, returns its raw and rounded pair; the integer is 4 for capacitors and 1 for
     * resistors. With extended set, it also serves U1 (compValue in both slots) and the five
     * frequencies computed live from rounded parts. These are the frequency keys that setValue
     * accepts. Unknown names return null.
     */
    @Override
    public final Component findProperty(String propName, boolean extended) {
        switch (propName) {
            case "Cp":   return new Component(this, propName, 4, cpValue, cpFreq);
            case "Cpz":  return new Component(this, propName, 4, cpzValue, cpzFreq);
            case "Cz":   return new Component(this, propName, 4, czValue, czFreq);
            case "Rd":   return new Component(this, propName, 1, rdValue, rdOther);
            case "Rp":   return new Component(this, propName, 1, rpValue, rpOther);
            case "Rpz":  return new Component(this, propName, 1, rpzValue, rpzOther);
            case "Rz":   return new Component(this, propName, 1, rzValue, rzOther);
            case "Rfb1": return new Component(this, propName, 1, rfb1Top, rfb1Bottom);
        }
        if (extended) {
            switch (propName) {
                case "U1":  return new Component(this, propName, -35, compValue, compValue);
                case "fp0": { double v = gainBoostFreq(); return new Component(this, propName, -18, v, v); }
                case "fp1": { double v = fp1Freq();       return new Component(this, propName, -18, v, v); }
                case "fp2": { double v = fp2Freq();       return new Component(this, propName, -18, v, v); }
                case "fz1": { double v = fz1Freq();       return new Component(this, propName, -18, v, v); }
                case "fz2": { double v = fz2Freq();       return new Component(this, propName, -18, v, v); }
            }
        }
        return null;
    }

    /**
     * Builds the property list: each part as a raw and rounded pair, U1 with its ratio and U2 as a
     * fixed TL431 entry. It then adds text entries keyed zf, pf, cf, pf0, A and P, which
     * listChildren's labels reuse as keys.
     */
    @Override
    public final ArrayList listProperties(boolean displayMode) {
        ArrayList props = new ArrayList();
        props.add(new Component(this, "Rfb1", 1, rfb1Top, rfb1Bottom));
        props.add(new Component(this, "Rpz", 1, rpzValue, rpzOther));
        props.add(new Component(this, "Rz", 1, rzValue, rzOther));
        props.add(new Component(this, "Rd", 1, rdValue, rdOther));
        props.add(new Component(this, "Rp", 1, rpValue, rpOther));
        props.add(new Component(this, "Cz", 4, czValue, czFreq));
        props.add(new Component(this, "Cpz", 4, cpzValue, cpzFreq));
        props.add(new Component(this, "Cp", 4, cpValue, cpFreq));
        props.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOpto)).addDetail(TheApp.loadString(R.string.ICCTR), UnitFormatter.formatScientific(compValue)));
        props.add(new Component(this, "U2", 47, "TL431"));
        // zf and pf are the arithmetic means of the two zeros and of the two poles. Example: zeros
        // at 221.7 Hz and poles at 4511 Hz give 221.7 and 4511.
        double mean1 = (fz1Freq() + fz2Freq()) * 0.5;
        double mean2 = (fp1Freq() + fp2Freq()) * 0.5;
        props.add(new Component(this, "zf", -49, UnitFormatter.formatHertz(mean1)));
        props.add(new Component(this, "pf", -49, UnitFormatter.formatHertz(mean2)));
        // Outside display mode, the response is sampled at boostFreq. In display mode it is
        // sampled at √(zf·pf), for example √(221.7·4511) ≈ 1000 Hz, which in the phase mode equals
        // boostFreq before rounding.
        double schFreq = boostFreq;
        if (displayMode) {
            schFreq = Math.sqrt(mean1 * mean2);
            props.add(new Component(this, "cf", -49, TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(schFreq))));
            double fb = gainBoostFreq();
            props.add(new Component(this, "pf0", -49, UnitFormatter.formatHertz(fb)));
        }
        // A one-element frequency array and output array make getSamples return a single sample.
        Complex simRes = getSamples(0, new double[]{schFreq}, new Complex[1])[0];
        double simMag = simRes.abs();
        props.add(new Component(this, "A", -49, TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatScientific(simMag), UnitFormatter.formatDb(UnitFormatter.voltageToDb(simMag)))));
        double simPhase = phaseOf(simRes);
        props.add(new Component(this, "P", -49, TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(simPhase))));
        return props;
    }

    /**
     * Returns eight rows, the third of which holds two entries. No design field is read.
     */
    @Override
    public final float[][] getPoints() {
        return new float[][]{{1.0f}, {1.0f}, {1.0f, 1.0f}, {1.0f}, {1.0f}, {1.0f}, {1.0f}, {1.0f}};
    }

    /**
     * Builds the text rows for the results view: fp0, the four corners, then the gain and phase of
     * the simulated response. With skipBoost set, the sample point becomes
     * √((fz1+fz2)(fp1+fp2))/2, which equals √(mean zero·mean pole), the same point listProperties
     * uses in display mode, and it is listed. Otherwise boostFreq is used.
     */
    @Override
    public final ArrayList listElements(boolean skipBoost) {
        ArrayList lines = new ArrayList();
        double fp0Freq = gainBoostFreq();
        lines.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0), UnitFormatter.formatHertz(fp0Freq)));
        double fz1 = fz1Freq();
        double fz2 = fz2Freq();
        double fp1 = fp1Freq();
        double fp2 = fp2Freq();
        lines.add(new StringPair(TheApp.loadString(R.string.CtrCompFz1), UnitFormatter.formatHertz(fz1)));
        lines.add(new StringPair(TheApp.loadString(R.string.CtrCompFz2), UnitFormatter.formatHertz(fz2)));
        lines.add(new StringPair(TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(fp1)));
        lines.add(new StringPair(TheApp.loadString(R.string.CtrCompFp2), UnitFormatter.formatHertz(fp2)));
        double crossFreq = boostFreq;
        if (skipBoost) {
            crossFreq = Math.sqrt((fz1 + fz2) * (fp1 + fp2)) * 0.5;
            lines.add(new StringPair(TheApp.loadString(R.string.CtrFboost), UnitFormatter.formatHertz(crossFreq)));
        }
        Complex sample = getSamples(0, new double[]{crossFreq}, new Complex[1])[0];
        double gainMag = sample.abs();
        lines.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gainMag), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gainMag)))));
        double phaseDeg = phaseOf(sample);
        lines.add(new StringPair(TheApp.loadString(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(phaseDeg)));
        return lines;
    }

    /**
     * Adds a response sketch to the schematic: a framed axis, two grid polylines, vertical markers
     * at the x positions labelled fz1, fz2, fp1 and fp2, and dimension arrows. With showBoost set,
     * a slope line is drawn and the labels carry keys such as fz1, pf0 and cf. Without it, fixed
     * texts name RC products and fboost.
     */
    @Override
    public final ArrayList listChildren(boolean showBoost) {
        ArrayList children = buildSchematic();
        children.add(new ArrowedLine(Shape.colorFrame, new float[]{25.0f, 25.0f, 475.0f}, new float[]{575.0f, 400.0f, 400.0f}).withArrows(2, 2));
        children.add(new Line(Shape.colorGrid, new float[]{25.0f, 175.0f, 200.0f, 300.0f, 325.0f, 425.0f}, new float[]{575.0f, 500.0f, 500.0f, 550.0f, 550.0f, 500.0f}));
        children.add(new Line(Shape.colorGrid, new float[]{25.0f, 150.0f, 225.0f, 275.0f, 350.0f, 425.0f}, new float[]{425.0f, 425.0f, 487.0f, 487.0f, 425.0f, 425.0f}));
        if (showBoost) {
            children.add(new Line(Shape.colorAxis, 0.1f, new float[]{175.0f, 375.0f}, new float[]{500.0f, 400.0f}));
        }
        children.add(new Line(Shape.colorAxis, 0.1f, new float[]{175.0f, 175.0f}, new float[]{400.0f, 500.0f}));
        children.add(new Line(Shape.colorAxis, 0.1f, new float[]{200.0f, 200.0f}, new float[]{400.0f, 500.0f}));
        children.add(new Line(Shape.colorAxis, 0.1f, new float[]{300.0f, 300.0f}, new float[]{400.0f, 550.0f}));
        children.add(new Line(Shape.colorAxis, 0.1f, new float[]{325.0f, 325.0f}, new float[]{400.0f, 550.0f}));
        children.add(new Line(Shape.colorAxis, 0.1f, new float[]{225.0f, 275.0f}, new float[]{425.0f, 425.0f}));
        children.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{250.0f, 250.0f}, new float[]{400.0f, 525.0f}).withArrows(2, 2));
        children.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{250.0f, 250.0f}, new float[]{425.0f, 487.0f}).withArrows(2, 2));
        if (showBoost) {
            children.add(new TextLabel("fz1", 175.0f, 410.0f, ">fz1", 2));
            children.add(new TextLabel("fz2", 200.0f, 435.0f, ">fz2", 2));
            children.add(new TextLabel("fp1", 300.0f, 435.0f, ">fp1", 2));
            children.add(new TextLabel("fp2", 325.0f, 410.0f, ">fp2", 2));
            children.add(new TextLabel("fp0", 375.0f, 405.0f, ">fp0", 2));
            children.add(new TextLabel("pf0", 375.0f, 435.0f, 2));
            children.add(new TextLabel("cf", 200.0f, 560.0f));
        } else {
            children.add(new TextLabel(175.0f, 410.0f, "fz1", 2));
            children.add(new TextLabel(200.0f, 435.0f, "fz2", 2));
            children.add(new TextLabel(175.0f, 480.0f, "Rfb1 Cz", 1));
            children.add(new TextLabel(200.0f, 535.0f, "[Rd+Rpz] Cpz", 2));
            children.add(new TextLabel(300.0f, 435.0f, "fp1", 2));
            children.add(new TextLabel(325.0f, 410.0f, "fp2", 2));
            children.add(new TextLabel(300.0f, 515.0f, "Rpz Cpz", 2));
            children.add(new TextLabel(325.0f, 560.0f, "Rp Cp", 2));
            children.add(new TextLabel(250.0f, 560.0f, "fboost", 2));
        }
        // The keys zf, pf, A and P match entries that listProperties adds.
        children.add(new TextLabel("zf", 187.0f, 375.0f, 2));
        children.add(new TextLabel("pf", 318.0f, 375.0f, 2));
        children.add(new TextLabel("A", 250.0f, 350.0f, 2));
        children.add(new TextLabel("P", 250.0f, 325.0f, 2));
        return children;
    }

    /**
     * √(x²)·0.5 is |fp1+fz2|/2, which is the mean of fp1 and fz2 when both are positive. Example:
     * 4511 and 221.7 give about 2366 Hz.
     */
    @Override
    public final double getScale() {
        return Math.sqrt((fp1Freq() + fz2Freq()) * (fp1Freq() + fz2Freq())) * 0.5;
    }

    /**
     * The unit names, count and visibility are all delegated to DefaultSeries, passing this
     * element.
     */
    @Override
    public String[] getNames() {
        return DefaultSeries.defaultUnits(this);
    }

    @Override
    public int getCount() {
        return DefaultSeries.defaultCount(this);
    }

    @Override
    public boolean isVisible(int index) {
        return DefaultSeries.defaultVisible(this, index);
    }

    /**
     * Same order as the array that getValues returns.
     */
    @Override
    public final String[] getLabels(int _unused) {
        return new String[]{"Fz1", "Fz2", "Fp1", "Fp2"};
    }

    /**
     * Runs a full design pass from the inputs read by loadProperties, holding Rfb1 and Rp. Both
     * branches set Rd to Rp·C, so the midband gain C·Rp/Rd used by getSamples is 1 before
     * rounding. Example: Rp=10000 and C=0.3 give 3000 before rounding to series1.
     */
    @Override
    public final void computeAll(double[] series1, double[] series2, double[] series3) {
        if (isPhaseless()) {
            // Poles and zeros are given directly
            rdValue = rpOther * compValue;
            // Rd is rounded before setFromPoles runs because setFromPoles reads rdOther when
            // sizing Cz and Rz.
            rdOther = ESeries.roundToNearest(rdValue, series1);
            // Integrator frequency (fp0) that yields the requested gain at the boost frequency
            double fp0 = boostFreq
                    * Math.sqrt(pole1Freq * pole1Freq + boostFreq * boostFreq)
                    * Math.sqrt(pole2Freq * pole2Freq + boostFreq * boostFreq)
                    * zero1Freq
                    * zero2Freq
                    * gainBoost
                    / ((pole1Freq * pole2Freq)
                            * Math.sqrt(zero1Freq * zero1Freq + boostFreq * boostFreq)
                            * Math.sqrt(zero2Freq * zero2Freq + boostFreq * boostFreq));
            // setFromPoles fills both fields with unrounded values, and the lines below overwrite
            // the rounded ones.
            setFromPoles(fp0, pole1Freq, pole2Freq, zero1Freq, zero2Freq);
            czFreq = ESeries.roundToNearest(czValue, series2);
            cpFreq = ESeries.roundToNearest(cpValue, series2);
            cpzFreq = ESeries.roundToNearest(cpzValue, series2);
            rzOther = ESeries.roundToNearest(rzValue, series1);
            rpzOther = ESeries.roundToNearest(rpzValue, series1);
        } else {
            // Poles and zeros are placed around the boost frequency from the phase boost
            double angle = Math.tan(Math.toRadians(phaseBoost * 0.25 + 45.0));
            // Everything below places fz1 and fz2 at lowerFreq and fp1 and fp2 at upperFreq,
            // giving a double zero and a double pole.
            double upperFreq = boostFreq * angle;
            double lowerFreq = boostFreq / angle;
            cpValue = 1.0 / (upperFreq * 6.283185307179586 * rpOther);
            // With Rfb1=10000, P=130 and F=1000 Hz, Cpz comes to about 68.3 nF and Rpz to about
            // 517 before rounding.
            cpzValue = (upperFreq - lowerFreq) / (rfb1Bottom * 6.283185307179586 * upperFreq * lowerFreq);
            rpzValue = rfb1Bottom * lowerFreq / (upperFreq - lowerFreq);
            cpFreq = ESeries.roundToNearest(cpValue, series2);
            cpzFreq = ESeries.roundToNearest(cpzValue, series2);
            rpzOther = ESeries.roundToNearest(rpzValue, series1);
            // Rd must be rounded before Rz, because the Rz expression reads rdOther.
            rdValue = rpOther * compValue;
            rdOther = ESeries.roundToNearest(rdValue, series1);
            // Example: with the gain ratio at 1, Rfb1=10000, Gain=0.3162 and angle ≈ 4.51, Rz is
            // about 701 before rounding. Cz then follows the rounded Rz, coming to about 1.02 µF
            // for 701 at 221.7 Hz.
            rzValue = rfb1Bottom * (gainBoost / (rpOther * compValue / rdOther)) / angle;
            rzOther = ESeries.roundToNearest(rzValue, series1);
            czValue = 1.0 / (lowerFreq * 6.283185307179586 * rzOther);
            czFreq = ESeries.roundToNearest(czValue, series2);
        }
    }

    /**
     * Applies a direct edit. A part is written to both of its fields without re-solving the
     * others. Frequency keys instead re-solve through setFromPoles, keeping Rfb1, Rd, Rp and
     * compValue. Each case reads all current frequencies first, because setFromPoles overwrites
     * the parts they are computed from. Non-positive values are rejected, and names not listed are
     * ignored.
     */
    @Override
    public final void setValue(String propName, double value) throws CalcException {
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propName));
        }
        switch (propName) {
            case "Cp":   cpValue = value; cpFreq = value; break;
            case "Cpz":  cpzValue = value; cpzFreq = value; break;
            case "Cz":   czValue = value; czFreq = value; break;
            case "Rd":   rdValue = value; rdOther = value; break;
            case "Rp":   rpValue = value; rpOther = value; break;
            case "Rpz":  rpzValue = value; rpzOther = value; break;
            case "Rz":   rzValue = value; rzOther = value; break;
            case "U1":   compValue = value; break;
            case "Rfb1": rfb1Top = value; rfb1Bottom = value; break;
            // setFromPoles reproduces Cp, Cpz and Rpz unchanged here, so only Cz and, through it,
            // Rz move.
            case "fp0": {
                double fp1 = fp1Freq();
                double fp2 = fp2Freq();
                double fz1 = fz1Freq();
                double fz2 = fz2Freq();
                setFromPoles(value, fp1, fp2, fz1, fz2);
                break;
            }
            case "fp1": {
                double fp0 = gainBoostFreq();
                double fp2 = fp2Freq();
                double fz1 = fz1Freq();
                double fz2 = fz2Freq();
                setFromPoles(fp0, value, fp2, fz1, fz2);
                break;
            }
            // fp2 must stay above the current fz2 so that spread in setFromPoles stays positive.
            case "fp2": {
                double fz2 = fz2Freq();
                if (value <= fz2) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan2, "fz2", UnitFormatter.formatHertz(fz2)));
                }
                {
                    double fp0 = gainBoostFreq();
                    double fp1 = fp1Freq();
                    double fz1 = fz1Freq();
                    setFromPoles(fp0, fp1, value, fz1, fz2);
                }
                break;
            }
            case "fz1": {
                double fp0 = gainBoostFreq();
                double fp1 = fp1Freq();
                double fp2 = fp2Freq();
                double fz2 = fz2Freq();
                setFromPoles(fp0, fp1, fp2, value, fz2);
                break;
            }
            // Mirror check: the new fz2 must stay below the current fp2.
            case "fz2": {
                double fp2 = fp2Freq();
                if (value >= fp2) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan2, "fp2", UnitFormatter.formatHertz(fp2)));
                }
                {
                    double fp0 = gainBoostFreq();
                    double fp1 = fp1Freq();
                    double fz1 = fz1Freq();
                    setFromPoles(fp0, fp1, fp2, fz1, value);
                }
                break;
            }
        }
    }

    /**
     * Fixes one part at value and re-solves the rest with the solver for the current mode.
     * Non-positive values are rejected before any field is written.
     */
    @Override
    public final void setSweep(String propName, double value, double[] series1, double[] series2, double[] series3) throws CalcException {
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propName));
        }
        if (isPhaseless()) {
            solveWithoutPhase(propName, value, series1, series2);
        } else {
            solveWithPhase(propName, value, series1, series2);
        }
    }

    /**
     * Re-rounds each raw value into its paired field, with resistors rounded to series1 and
     * capacitors to series2. Nothing is re-derived, so the corner frequencies move only by the
     * rounding.
     */
    @Override
    public final void sweepAll(double[] series1, double[] series2, double[] series3) {
        rfb1Bottom = ESeries.roundToNearest(rfb1Top, series1);
        rzOther = ESeries.roundToNearest(rzValue, series1);
        rpzOther = ESeries.roundToNearest(rpzValue, series1);
        rdOther = ESeries.roundToNearest(rdValue, series1);
        rpOther = ESeries.roundToNearest(rpValue, series1);
        czFreq = ESeries.roundToNearest(czValue, series2);
        cpzFreq = ESeries.roundToNearest(cpzValue, series2);
        cpFreq = ESeries.roundToNearest(cpValue, series2);
    }

    /**
     * Reads the inputs and checks the mode rules. The linear gain comes from GainDb, for example
     * -10 dB gives about 0.3162. P and the four frequencies fall back to 0. With no phase boost,
     * all four frequencies must be positive and Z2 must be below P2, which solveWithoutPhase and
     * setFromPoles rely on.
     */
    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        compValue = params.getDouble("C");
        boostFreq = params.getDouble("F");
        gainBoost = UnitFormatter.dbVoltageRatio(params.getDouble("GainDb"));
        phaseBoost = params.getDoubleOr("P", 0.0);
        zero1Freq = params.getDoubleOr("Z1", 0.0);
        zero2Freq = params.getDoubleOr("Z2", 0.0);
        pole1Freq = params.getDoubleOr("P1", 0.0);
        pole2Freq = params.getDoubleOr("P2", 0.0);
        if (phaseBoost <= 0.0 && (zero1Freq <= 0.0 || zero2Freq <= 0.0 || pole1Freq <= 0.0 || pole2Freq <= 0.0)) {
            throw new CalcException(TheApp.loadString(R.string.CtrExNoPhaseNoFr));
        }
        if (isPhaseless() && zero2Freq >= pole2Freq) {
            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.loadString(R.string.CtrCompFz2), TheApp.loadString(R.string.CtrCompFp2), UnitFormatter.formatHertz(pole2Freq)));
        }
    }

    /**
     * Returns the fields to update when one input changes. Gain and GainDb rewrite each other.
     * Setting P resets the four frequencies to the automatic text, and setting any frequency
     * resets P, so only one mode is filled in at a time. Other keys return null.
     */
    @Override
    public final Map mapValues(Object key, Object value) {
        if (key.equals("Gain")) {
            HashMap result = new HashMap(1);
            try {
                double gain = UnitFormatter.parseValue(value.toString());
                // A gain of zero or less has no dB value, so GainDb is cleared, just as for
                // unparsable text.
                if (gain > 0.0) {
                    result.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gain)));
                    return result;
                }
            } catch (NumberFormatException ignored) {
            }
            result.put("GainDb", "");
            return result;
        } else if (key.equals("GainDb")) {
            HashMap result2 = new HashMap(1);
            try {
                double db = UnitFormatter.parseValue(value.toString());
                // Example: -10 gives about 0.3162.
                result2.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(db)));
                return result2;
            } catch (NumberFormatException ignored) {
                result2.put("Gain", "");
                return result2;
            }
        } else if (key.equals("P")) {
            HashMap result3 = new HashMap(2);
            result3.put("Z1", TheApp.loadString(R.string.WzdInAuto));
            result3.put("Z2", TheApp.loadString(R.string.WzdInAuto));
            result3.put("P1", TheApp.loadString(R.string.WzdInAuto));
            result3.put("P2", TheApp.loadString(R.string.WzdInAuto));
            return result3;
        } else {
            if (!key.equals("Z1") && !key.equals("Z2") && !key.equals("P1") && !key.equals("P2")) {
                return null;
            }
            HashMap result4 = new HashMap(1);
            result4.put("P", TheApp.loadString(R.string.WzdInAuto));
            return result4;
        }
    }

    /**
     * Writes the response at each frequency into out, which must be at least as long as freqs, and
     * returns out. The gain and all time constants come from rounded parts, and gain/(2π·tauP0) is
     * the value that gainBoostFreq reports.
     */
    @Override
    public final Complex[] getSamples(int seriesIndex, double[] freqs, Complex[] out) {
        // Compensator transfer function evaluated at each frequency, built from its time constants
        double gain = compValue * rpOther / rdOther;
        double tauZ1 = rzOther * czFreq;
        double tauZ2 = (rfb1Bottom + rpzOther) * cpzFreq;
        double tauP0 = rfb1Bottom * czFreq;
        double tauP1 = rpOther * cpFreq;
        double tauP2 = cpzFreq * rpzOther;
        // k1 to k4 are the polynomial coefficients in ω of the numerator and denominator, computed
        // once for all frequencies.
        double k1 = (tauZ1 + tauZ2) * gain;
        double k2 = tauZ1 * gain * tauZ2;
        double k3 = -tauP0 * (tauP1 + tauP2);
        double k4 = tauP1 * tauP0 * tauP2;
        for (int i = 0; i < freqs.length; i++) {
            double w = freqs[i] * 6.283185307179586;
            double w2 = w * w;
            // If Complex and divide take the real part then the imaginary part, the numerator is
            // -j·N(jω) and the denominator j·D(jω), where N = gain(1+s·tauZ1)(1+s·tauZ2) and D =
            // s·tauP0(1+s·tauP1)(1+s·tauP2). The quotient is then -N/D.
            out[i] = new Complex(w * k1, w2 * k2 - gain)
                    .divide((w2 * k4 - tauP0) * w, w2 * k3);
        }
        return out;
    }
}
