/*
 * Designs and displays a type II compensator in which an amplifier drives an optocoupler whose
 * output is loaded by the pull-down Rd, modelled in getSamples as H(s) = −(CTR·Rp/Rd)·(1 +
 * s·Rfb₁·C₁)/(s·Rfb₁·C₁·(1 + s·Rp·Cp)). loadProperties reads CTR, boost frequency, gain and either
 * a phase boost or explicit fz₁ and fp₁. computeAll then keeps Rfb₁ and Rp at their current
 * values, derives C₁, Cp and Rd and rounds them to the supplied preferred series. setValue,
 * setSweep and sweepAll later change one part or re-round them all, refreshing dependent parts so
 * the chosen zero, poles or phase hold. Raw and preferred values sit in paired fields; the
 * frequency helpers, getSamples and the listings read the preferred ones, so they show the effect
 * of rounding.
 */
package app.compensation;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Compensation element for an opto-isolator feedback IC with pull-down and type II compensation.
 */
final class CompensationOptoPullDownII extends CircuitElement implements Series {

    /**
     * Property identifier and default value for optocoupler CTR.
     */
    private static final String PROP_CTR = "C", PROP_CTR_VALUE = "1";

    /**
     * Property identifier and default value for frequency boost center.
     */
    private static final String PROP_FREQ_BOOST = "F", PROP_FREQ_BOOST_DEF = "5000";

    /**
     * Property identifier and default value for gain at frequency boost in dB.
     */
    private static final String PROP_GAIN_BOOST = "GainDb", PROP_GAIN_BOOST_DEF = "10";

    /**
     * Property identifier and default value for gain at frequency boost (V:V).
     */
    private static final String PROP_GAIN_ABSOLUTE = "Gain", PROP_GAIN_DEFAULT = "3.162";

    /**
     * Property identifier for phase of compensation at frequency boost. Optional.
     */
    private static final String PROP_PHASE_BOOST = "P";

    /**
     * Property identifier for first zero frequency. Optional.
     */
    private static final String PROP_ZERO_FREQ1 = "Z1";

    /**
     * Property identifier for first pole frequency. Optional.
     */
    private static final String PROP_POLE_FREQ1 = "P1";

    /**
     * Name of feedback capacitor (C₁).
     */
    private static final String COMP_C1 = "C1";

    /**
     * Name of divider resistor (Rd).
     */
    private static final String COMP_R1 = "Rd";

    /**
     * Name of feedback resistor (Rfb₁).
     */
    private static final String COMP_RFB1 = "Rfb1";

    /**
     * Name of compensation capacitor (Cp).
     */
    private static final String COMP_CP = "Cp";

    /**
     * Name of compensation resistor (Rp).
     */
    private static final String COMP_RP = "Rp";

    /**
     * Name of compensation amplifier (U₁).
     */
    private static final String COMP_U1 = "U1";

    /**
     * Name of optocoupler (U₂).
     */
    private static final String COMP_U2 = "U2";

    /**
     * Name of first zero frequency.
     */
    private static final String MEAS_ZF1 = "zf1";

    /**
     * Name of first pole frequency.
     */
    private static final String MEAS_PF1 = "pf1";

    /**
     * Name of boost center frequency. Extended measurement.
     */
    private static final String MEAS_CF = "cf";

    /**
     * Name of gain measurement at boost frequency.
     */
    private static final String MEAS_A = "A";

    /**
     * Name of phase measurement at boost frequency.
     */
    private static final String MEAS_P = "P";

    /**
     * Name of pole frequency measurement (Fp₀).
     */
    private static final String MEAS_PF0 = "pf0";

    /**
     * The frequency at boost point (in Hz).
     */
    private double boostFreq = 0.0;

    /**
     * Gain at boost frequency (V:V).
     */
    private double gainBoost = 0.0;

    /**
     * Optional: phase of compensation at boost frequency (degrees).
     */
    private double phaseBoost = 0.0;

    /**
     * Optional: first zero frequency of compensation (Hz).
     */
    private double zeroFreq1 = 0.0;

    /**
     * Optional: first pole frequency of compensation (Hz).
     */
    private double poleFreq1 = 0.0;

    /**
     * Optional: precomputed value of C₁ (F).
     */
    private double c1Value = -1.0;

    /**
     * Preferred value of C₁ (F).
     */
    private double c1Reactance = -1.0;

    /**
     * Optional: precomputed value of Cp (F).
     */
    private double cpValue = -1.0;

    /**
     * Preferred value of Cp (F).
     */
    private double cpReactance = -1.0;

    /**
     * Current value of Rfb₁.
     */
    private double rfbValue = 10.0 * 1000;

    /**
     * Current preferred value of Rfb₁.
     */
    private double rfbScaled = 10.0 * 1000;

    /**
     * Current value of Rp.
     */
    private double rpValue = 10.0 * 1000;

    /**
     * Current preferred value of Rp.
     */
    private double rpScaled = 10.0 * 1000;

    /**
     * Current value of Rd.
     */
    private double rdValue = -1.0;

    /**
     * Preferred value of Rd.
     */
    private double rdScaled = -1.0;

    /**
     * Optocoupler current transfer ratio (CTR).
     */
    private double capacitance = 0.0;

    /**
     * The pole frequency fp₀ (in Hz).
     *
     * @return pole frequency.
     */
    private double calcPoleFreq0() {
        // Integrator crossover fp₀ = CTR·Rp/(2π·Rfb₁·C₁·Rd), where the term CTR·Rp/(ω·Rfb₁·C₁·Rd)
        // of getSamples reaches magnitude 1. With CTR 1, Rp = Rfb₁ = 10 kΩ, C₁ = 15.9 nF and Rd =
        // 3162 Ω this is about 3.16 kHz.
        return capacitance * rpScaled / (c1Reactance * (Math.PI * 2) * rfbScaled * rdScaled);
    }

    /**
     * The pole frequency of compensation (in Hz).
     *
     * @return pole frequency.
     */
    private double calcPoleFreq1() {
        // Uses the preferred Rp and Cp, so it reports the pole after rounding; 10 kΩ with 637 pF
        // gives about 25 kHz.
        return 1.0 / (Math.PI * 2 * rpScaled * cpReactance);
    }

    /**
     * The zero frequency of compensation (in Hz).
     *
     * @return zero frequency.
     */
    private double calcZeroFreq1() {
        // Uses the preferred Rfb₁ and C₁; 10 kΩ with 15.9 nF gives about 1 kHz.
        return 1.0 / (Math.PI * 2 * rfbScaled * c1Reactance);
    }

    /**
     * Calculate the minimum gain bandwidth of U₁ from the gain at the pole frequency fp₁.
     *
     * @return gain bandwidth (Hz).
     */
    private double calcGbw() {
        // Evaluates the response at fp₁ through getSamples, so it needs the same preferred values
        // to be set, after computeAll or a sweep.
        double fp1 = calcPoleFreq1();
        // The magnitude at fp₁, fp₁ itself and a factor of 100 are handed to multiplyAll to give
        // the reported minimum gain bandwidth.
        return CircuitElement.multiplyAll(getSamples(0, new double[]{fp1}, new Complex[1])[0].abs(), fp1, 100.0);
    }

    /**
     * Build the list of basic circuit parts.
     *
     * @return new list of parts.
     */
    static ArrayList buildParts() {
        // Returns a fresh list on each call, so listChildren can append the plot overlay without
        // altering later calls.
        final ArrayList result = new ArrayList();
        // Voltage Compensation Amp
        result.add(new CompositeShape(125, 100, Shape.opAmp, COMP_U1, 40, -15, 40, -100));
        // Optocoupler
        result.add(new CompositeShape(325, 150, Shape.buildOptocoupler(), COMP_U2, 40, 35, -50, -125, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICCTR), 40, -65, 2)
        }));
        result.add(new CompositeShape(25, 275, Shape.resistorVertical, COMP_RFB1, 20, -20, 20, -40));
        // Unlabelled resistor in the same column above Rfb₁; no field or property of this element
        // holds its value.
        result.add(new CompositeShape(25, 175, Shape.resistorVertical, "", 20, -20, 20, -40));
        result.add(new CompositeShape(325, 275, Shape.resistorVertical, COMP_R1, 20, -20, 20, -40));
        result.add(new CompositeShape(425, 275, Shape.resistorVertical, COMP_RP, 20, -20, 20, -40));
        result.add(new CompositeShape(150, 200, Shape.capacitorHorizontal, COMP_C1, 0, 25, 12, -40, 2));
        result.add(new CompositeShape(475, 100, Shape.capacitorVertical, COMP_CP, 10, 0, 10, -40));
        // Rails at the foot of the Rfb₁ and Rp columns, labelled Vout and Vcc.
        result.add(new CompositeShape(25, 300, Shape.positiveRail, Shape.colorText, "Vout", -20, 30, 0, 0));
        result.add(new CompositeShape(425, 300, Shape.positiveRail, Shape.colorText, "Vcc", -20, 30, 0, 0));
        result.add(new CompositeShape(25, 100, Shape.ground));
        result.add(new CompositeShape(425, 50, Shape.chassisGround));
        result.add(new CompositeShape(475, 50, Shape.chassisGround));
        // Wires
        result.add(new Line(new float[]{25, 75}, new float[]{25, 25}));
        // Each wire takes its x coordinates first and y coordinates second, so this run goes from
        // x 25 to 325 at y 300 and meets the junction at (25, 300).
        result.add(new Line(new float[]{25, 325}, new float[]{300, 300}));
        result.add(new Line(new float[]{25, 125}, new float[]{200, 200}));
        result.add(new Line(new float[]{75, 75}, new float[]{75, 200}));
        result.add(new Line(new float[]{200, 275, 275, 325}, new float[]{200, 200, 50, 50}));
        result.add(new Line(new float[]{425, 550}, new float[]{200, 200}));
        result.add(new Line(new float[]{475, 475}, new float[]{125, 200}));
        // Wire joints
        result.add(new Junction(25, 200));
        result.add(new Junction(25, 300));
        result.add(new Junction(75, 200));
        result.add(new Junction(275, 50));
        result.add(new Junction(425, 200));
        result.add(new Junction(475, 200));
        // Labels
        result.add(new TextLabel(25, 35, TheApp.loadString(R.string.SchVref)));
        // Marks the compensator output at the right-hand end of the horizontal wire through (425,
        // 200).
        result.add(new TextLabel(550, 210, TheApp.loadString(R.string.CtrCompVerr), 1));

        // Holds schematic parts only; listChildren adds the plot lines and measurement labels.
        return result;
    }

    /**
     * Calculate the phase of compensation at a point.
     *
     * @param response the gain.
     * @return phase in degrees.
     */
    private static double phaseAtPoint(Complex response) {
        // Subtracts 90 degrees from the argument of the response, the offset used when gain and
        // phase at the boost point are reported.
        return response.argDegrees() - 90.0;
    }

    /**
     * Test if phase has not been specified for calculation.
     *
     * @return true if not specified.
     */
    private boolean hasNoPhase() {
        return phaseBoost <= 0.0;
    }

    @Override
    public final void computeAll(double[] zRes, double[] zCap, double[] zInd) {
        // Explicit-frequency mode: loadProperties has already rejected this branch unless fz₁ and
        // fp₁ are both positive and fz₁ < fp₁.
        if (hasNoPhase()) {
            // Solving |H(fb)| = (fp₀/fb)·(√(fz₁²+fb²)/fz₁)·(fp₁/√(fp₁²+fb²)) = G for fp₀ gives fp₀
            // = G·fz₁·fb·√(fp₁²+fb²)/(fp₁·√(fz₁²+fb²)); wp0 and wp1 are the two halves of that
            // ratio.
            final double wp0 = boostFreq * Math.sqrt(poleFreq1 * poleFreq1 + boostFreq * boostFreq);
            final double wp1 = poleFreq1 * Math.sqrt(zeroFreq1 * zeroFreq1 + boostFreq * boostFreq);
            // Example: fb 5 kHz, fz₁ 1 kHz, fp₁ 25 kHz, G 3.162. Here fb² = fz₁·fp₁, so wp0 and
            // wp1 are equal and fp₀ = 3.162 × 1000 ≈ 3162 Hz.
            final double fp0Target = wp0 * zeroFreq1 * gainBoost / wp1;
            final double fp1Target = poleFreq1;
            final double fz1Target = zeroFreq1;
            // Keeps the current preferred Rfb₁ and Rp and solves for C₁, Cp and Rd. With both
            // resistors at 10 kΩ and CTR 1 the example gives C₁ ≈ 15.9 nF, Cp ≈ 637 pF and Rd ≈
            // 3162 Ω.
            solveComponents(fp0Target, fp1Target, fz1Target);
            // solveComponents leaves the preferred fields unrounded, so rounding happens here. The
            // raw results stay in c1Value, cpValue and rdValue for display and later sweeps.
            c1Reactance = ESeries.roundToNearest(c1Value, zCap);
            cpReactance = ESeries.roundToNearest(cpValue, zCap);
            rdScaled = ESeries.roundToNearest(rdValue, zRes);
        } else {
            // Phase mode places fz₁ = fb/tan(45° + φ/2) and fp₁ = fb·tan(45° + φ/2). Their
            // geometric mean is fb, and the phase added at fb, atan(t) − atan(1/t), equals φ.
            final double omegaPhase = Math.PI * 2 * boostFreq;
            final double b = 0.5 * phaseBoost;
            // The phase input range of 1 to 89 degrees keeps this angle between 45.5 and 89.5
            // degrees, so the tangent stays finite and positive.
            final double c = Math.toRadians(45.0 + b);
            // For φ = 25 the angle is 57.5°, tanc ≈ 1.570, and with fb = 5 kHz the zero lands near
            // 3.18 kHz and the pole near 7.85 kHz.
            final double tanc = Math.tan(c);
            // RD -----------------------------------------------------------------------------------------------------
            rdValue = capacitance * rpScaled / gainBoost;
            rdScaled = ESeries.roundToNearest(rdValue, zRes);
            // C1 -----------------------------------------------------------------------------------------------------
            c1Value = tanc / (rfbScaled * omegaPhase);
            c1Reactance = ESeries.roundToNearest(c1Value, zCap);
            // CP -----------------------------------------------------------------------------------------------------
            cpValue = 1.0 / (tanc * omegaPhase * rpScaled);
            cpReactance = ESeries.roundToNearest(cpValue, zCap);
        }
    }

    @Override
    public final void sweepAll(double[] zRes, double[] zCap, double[] zInd) {
        // Re-rounds every part from its raw value to the given series without re-solving. Until
        // computeAll or setValue has run, Rd, C₁ and Cp still hold their initial −1.
        rfbScaled = ESeries.roundToNearest(rfbValue, zRes);
        rdScaled = ESeries.roundToNearest(rdValue, zRes);
        rpScaled = ESeries.roundToNearest(rpValue, zRes);
        c1Reactance = ESeries.roundToNearest(c1Value, zCap);
        cpReactance = ESeries.roundToNearest(cpValue, zCap);
    }

    @Override
    public final void setValue(String index, double value) throws CalcException {
        // Zero and negative values are rejected for every key, including the frequency keys.
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, index));
        }
        double fz1 = 0.0;
        double fp1 = 0.0;
        double fp0 = 0.0;
        // Part keys set the raw and preferred value together and return at once, leaving every
        // other part unchanged.
        switch (index) {
            case COMP_RFB1:
                rfbValue = value;
                rfbScaled = value;
                return;
            case COMP_R1:
                rdValue = value;
                rdScaled = value;
                return;
            case COMP_RP:
                rpValue = value;
                rpScaled = value;
                return;
            case COMP_C1:
                c1Value = value;
                c1Reactance = value;
                return;
            case COMP_CP:
                cpValue = value;
                cpReactance = value;
                return;
            case COMP_U2:
                // Changing CTR alters fp₀ and the gain through getSamples, but no part is
                // re-solved here.
                capacitance = value;
                return;
            // For each frequency key the two other frequencies are read from the current parts
            // first. Their order matters, since solveComponents overwrites C₁, Cp and Rd.
            case "fz1":
                fp0 = calcPoleFreq0();
                fz1 = value;
                fp1 = calcPoleFreq1();
                break;
            case "fp1":
                fp0 = calcPoleFreq0();
                fz1 = calcZeroFreq1();
                fp1 = value;
                break;
            case "fp0":
                fp0 = value;
                fz1 = calcZeroFreq1();
                fp1 = calcPoleFreq1();
                break;
            // Any other key is ignored without error.
            default:
                return;
        }
        // Results are stored unrounded in both raw and preferred fields.
        solveComponents(fp0, fp1, fz1);
    }

    @Override
    public final void setSweep(String index, double value, double[] zRes, double[] zCaps, double[] zInduct)
            throws CalcException {
        // Same positivity rule as setValue, checked before choosing a mode.
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, index));
        }
        // The mode follows the loaded phase, so a sweep keeps whichever design rule computeAll
        // used.
        if (hasNoPhase()) {
            applyWithoutPhase(index, value, zRes, zCaps);
        } else {
            applyWithPhase(index, value, zRes, zCaps);
        }
    }

    /**
     * Apply change to the specified component without specified phase. Updates other components to match.
     *
     * @param index name of component to update.
     * @param value new value of component.
     * @param zRes  set of standard resistances.
     * @param zCaps set of standard capacitances.
     */
    private void applyWithoutPhase(String index, double value, double[] zRes, double[] zCaps) {
        // Only the five passive part names change anything; other keys, U2 among them, fall
        // through the switch with no effect.
        switch (index) {
            case COMP_RFB1:
                // Update RFB₁, C₁.
                rfbValue = value;
                rfbScaled = value;
                // Uses the loaded target zeroFreq1 rather than the current fz₁, so the zero
                // returns to the requested frequency after the change.
                c1Value = 1.0 / (zeroFreq1 * (Math.PI * 2) * value);
                c1Reactance = ESeries.roundToNearest(c1Value, zCaps);
                break;
            case COMP_RP: {
                // Update Rp, Cp, Rd.
                final double ratio = rdValue / (capacitance * rpValue);
                rpValue = value;
                rpScaled = value;
                cpValue = 1.0 / (poleFreq1 * (Math.PI * 2) * value);
                cpReactance = ESeries.roundToNearest(cpValue, zCaps);
                // Setup for Rd.
                rdValue = ratio * capacitance * value;
                rdScaled = ESeries.roundToNearest(rdValue, zRes);
                break;
            }
            case COMP_R1: {
                // Update Rd, Rp, Cp.
                final double ratio = rdValue / (capacitance * rpValue);
                rdValue = value;
                rdScaled = value;
                rpValue = value / (ratio * capacitance);
                rpScaled = ESeries.roundToNearest(rpValue, zRes);
                // Cp is derived from the rounded Rp, so the pole sits at fp₁ for the part actually
                // fitted.
                cpValue = 1.0 / (poleFreq1 * (Math.PI * 2) * rpScaled);
                cpReactance = ESeries.roundToNearest(cpValue, zCaps);
                break;
            }
            case COMP_C1:
                // Update C₁ and dependents.
                c1Value = value;
                c1Reactance = value;
                // Inverse of the Rfb₁ case: Rfb₁ is chosen so Rfb₁·C₁ again places the zero at
                // zeroFreq1.
                rfbValue = 1.0 / (zeroFreq1 * (Math.PI * 2) * value);
                rfbScaled = ESeries.roundToNearest(rfbValue, zRes);
                break;
            case COMP_CP: {
                // Update Cp and dependents.
                final double ratio = rdValue / (capacitance * rpValue);
                cpValue = value;
                cpReactance = value;
                rpValue = 1.0 / (poleFreq1 * (Math.PI * 2) * value);
                rpScaled = ESeries.roundToNearest(rpValue, zRes);
                rdValue = ratio * capacitance * rpScaled;
                rdScaled = ESeries.roundToNearest(rdValue, zRes);
                break;
            }
        }
    }

    /**
     * Apply change to the specified component with phase shift. Updates other components to match.
     *
     * @param index name of component to update.
     * @param value new value of component.
     * @param zRes  set of standard resistances.
     * @param zCaps set of standard capacitances.
     */
    private void applyWithPhase(String index, double value, double[] zRes, double[] zCaps) {
        // Same tangent as computeAll's phase branch, so the zero and pole stay at fb/tanc and
        // fb·tanc.
        final double omegaPhase = Math.PI * 2 * boostFreq;
        final double b = 0.5 * phaseBoost;
        final double c = Math.toRadians(45.0 + b);
        final double tanc = Math.tan(c);
        switch (index) {
            case COMP_R1:
                // Update RD, RP, CP
                rdValue = value;
                rdScaled = value;
                // Inverse of Rd = CTR·Rp/G, keeping the gain at fb at G.
                rpValue = value * gainBoost / capacitance;
                rpScaled = ESeries.roundToNearest(rpValue, zRes);
                cpValue = 1.0 / (tanc * omegaPhase * rpScaled);
                cpReactance = ESeries.roundToNearest(cpValue, zCaps);
                break;
            case COMP_RP:
                // Update RP, RD, CP.
                rpValue = value;
                rpScaled = value;
                // Keeps Rd = CTR·Rp/G for the new Rp; Cp then follows from the preferred Rp.
                rdValue = value * capacitance / gainBoost;
                rdScaled = ESeries.roundToNearest(rdValue, zRes);
                cpValue = 1.0 / (tanc * omegaPhase * rpScaled);
                cpReactance = ESeries.roundToNearest(cpValue, zCaps);
                break;
            case COMP_C1:
                // Update RFB₁, C₁.
                rfbValue = tanc / (value * omegaPhase);
                rfbScaled = ESeries.roundToNearest(rfbValue, zRes);
                c1Value = value;
                c1Reactance = value;
                break;
            case COMP_CP:
                // Update Rp, CP, Rd.
                cpValue = value;
                cpReactance = value;
                rpValue = 1.0 / (tanc * omegaPhase * value);
                rpScaled = ESeries.roundToNearest(rpValue, zRes);
                // Rd follows the rounded Rp, so the gain rule holds for the fitted resistor.
                rdValue = capacitance * rpScaled / gainBoost;
                rdScaled = ESeries.roundToNearest(rdValue, zRes);
                break;
            case COMP_RFB1:
                // Update RFB₁, C₁, CP.
                rfbValue = value;
                rfbScaled = value;
                c1Value = tanc / (rfbScaled * omegaPhase);
                c1Reactance = ESeries.roundToNearest(c1Value, zCaps);
                // Rp is unchanged here, so this only re-derives and re-rounds Cp from the
                // preferred Rp.
                cpValue = 1.0 / (tanc * omegaPhase * rpScaled);
                cpReactance = ESeries.roundToNearest(cpValue, zCaps);
                break;
        }
    }

    @Override
    public final void loadProperties(ParamMap values) throws CalcException {
        // The CTR value is stored in this field; getSamples and every Rd formula read it from
        // here.
        capacitance = values.getDouble(PROP_CTR);
        boostFreq = values.getDouble(PROP_FREQ_BOOST);
        // Only the dB property feeds the design; the absolute gain input reaches it through
        // mapValues.
        gainBoost = UnitFormatter.dbVoltageRatio(values.getDouble(PROP_GAIN_BOOST));
        // Missing optional values default to 0, which the checks below and hasNoPhase treat as not
        // given.
        phaseBoost = values.getDoubleOr(PROP_PHASE_BOOST, 0.0);
        zeroFreq1 = values.getDoubleOr(PROP_ZERO_FREQ1, 0.0);
        poleFreq1 = values.getDoubleOr(PROP_POLE_FREQ1, 0.0);
        // Either a positive phase or both frequencies are required. When a phase is given, the
        // frequency values are loaded but computeAll does not use them.
        if (phaseBoost <= 0.0 && (zeroFreq1 <= 0.0 || poleFreq1 <= 0.0)) {
            throw new CalcException(TheApp.loadString(R.string.CtrExNoPhaseNoFr));
        }
        // Only explicit-frequency mode needs the zero below the pole; phase mode always places it
        // below by the factor tanc².
        if (hasNoPhase() && zeroFreq1 >= poleFreq1) {
            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan3,
                    TheApp.loadString(R.string.CtrCompFz1), TheApp.loadString(R.string.CtrCompFp1),
                    UnitFormatter.formatHertz(poleFreq1)));
        }
    }

    @Override
    public boolean isVisible(int index) {
        return DefaultSeries.defaultVisible(this, index);
    }

    @Override
    public final Complex[] getSamples(int index, double[] freqs, Complex[] out) {
        // With H = (a + j·b·ω)/(d·ω² + j·c·ω), the denominator factors as j·ω·c·(1 + j·ω·Rp·Cp)
        // and the numerator as a·(1 + j·ω·Rfb₁·C₁), giving a zero at fz₁, a pole at fp₁ and an
        // integrator scaled by fp₀.
        final double a = -(capacitance * rpScaled / rdScaled);
        final double b = a * c1Reactance * rfbScaled;
        final double c = rfbScaled * c1Reactance;
        final double d = -(rpScaled * cpReactance) * c;
        // The out array must hold at least freqs.length entries. In the explicit-frequency example
        // the magnitude at 5 kHz is 3.162 before rounding.
        for (int i = 0; i < freqs.length; i++) {
            final double w = freqs[i] * (Math.PI * 2);
            // Numerator a + j·b·w, denominator parts d·w² and c·w.
            out[i] = new Complex(a, b * w).divide(d * w * w, w * c);
        }
        return out;
    }

    @Override
    public final float[][] getPoints() {
        // Six rows of unit values, the third with two entries.
        final float sx = 1, sy = 1;
        return new float[][]{
                {sx},
                {sx},
                {sx, sy},
                {sx},
                {sx},
                {sx},
        };
    }

    @Override
    public final String[] getLabels(int index) {
        // Same order as getValues: zero first, then pole.
        return new String[]{"Fz1", "Fp1"};
    }

    @Override
    public final Component findProperty(String key, boolean wantAll) {
        // Part keys return raw and preferred values; U1 carries the computed minimum gain
        // bandwidth instead of a value.
        double value, seriesValue, bw;
        switch (key) {
            case COMP_RP:
                value = rpValue;
                seriesValue = rpScaled;
                return new Component(this, key, 1, value, seriesValue);

            case COMP_RFB1:
                value = rfbValue;
                seriesValue = rfbScaled;
                return new Component(this, key, 1, value, seriesValue);

            case COMP_CP:
                value = cpValue;
                seriesValue = cpReactance;
                return new Component(this, key, 4, value, seriesValue);

            case COMP_C1:
                value = c1Value;
                seriesValue = c1Reactance;
                return new Component(this, key, 4, value, seriesValue);

            case COMP_U1:
                bw = calcGbw();
                return new Component(this, key, 47, TheApp.loadString(R.string.LblOA))
                        .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(bw));

            case COMP_R1:
                value = rdValue;
                seriesValue = rdScaled;
                return new Component(this, key, 1, value, seriesValue);

            default:
                // Derived frequencies and CTR are returned only when wantAll is set; otherwise
                // these keys give null like any unknown key.
                if (wantAll) {
                    switch (key) {
                        case "fz1":
                            value = calcZeroFreq1();
                            return new Component(this, key, -18, value, value);

                        case "fp1":
                            value = calcPoleFreq1();
                            return new Component(this, key, -18, value, value);

                        case COMP_U2:
                            value = capacitance;
                            return new Component(this, key, -35, value, value);

                        case "fp0":
                            value = calcPoleFreq0();
                            return new Component(this, key, -18, value, value);
                    }
                }
                break;
        }
        return null; // Not found.
    }

    @Override
    public final ArrayList listProperties(boolean wantAll) {
        final ArrayList result = new ArrayList();
        double value = -1.0;
        double bw = -1.0;
        double gain = 0.0;
        // Property listing.
        // RFB₁.
        result.add(new Component(this, COMP_RFB1, 1, rfbValue, rfbScaled));
        // Rd.
        result.add(new Component(this, COMP_R1, 1, rdValue, rdScaled));
        // RP.
        result.add(new Component(this, COMP_RP, 1, rpValue, rpScaled));
        // C₁.
        result.add(new Component(this, COMP_C1, 4, c1Value, c1Reactance));
        // CP.
        result.add(new Component(this, COMP_CP, 4, cpValue, cpReactance));
        // U₁, the amplifier.
        bw = calcGbw();
        // Gain bandwidth is recomputed on each listing from the current preferred parts.
        result.add(new Component(this, COMP_U1, 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(bw)));
        // U₂, the opto.
        result.add(new Component(this, COMP_U2, 47, TheApp.loadString(R.string.LblOpto))
                .addDetail(TheApp.loadString(R.string.ICCTR), UnitFormatter.formatScientific(capacitance)));
        // Measurement listing.
        // First, the blind measurements of pole and zero frequencies.
        final double fz1 = calcZeroFreq1();
        // Measured from the preferred parts, so these show where the zero and pole fall after
        // rounding.
        final double fp1 = calcPoleFreq1();
        result.add(new Component(this, MEAS_ZF1, -49, UnitFormatter.formatHertz(fz1)));
        result.add(new Component(this, MEAS_PF1, -49, UnitFormatter.formatHertz(fp1)));
        // The center frequency.
        double fcenter = boostFreq;
        // Without wantAll the gain and phase are sampled at the requested boost frequency. With it
        // they are sampled at √(fz₁·fp₁), which in phase mode equals fb before rounding.
        if (wantAll) {
            fcenter = Math.sqrt(fz1 * fp1);
            result.add(new Component(this, MEAS_CF, -49, TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(fcenter))));
        }
        if (wantAll) {
            // fp₀ is listed only in the full listing.
            final double fp0 = calcPoleFreq0();
            result.add(new Component(this, MEAS_PF0, -49, UnitFormatter.formatHertz(fp0)));
        }
        // Then the gain and phase at that frequency.
        final Complex gc = getSamples(0, new double[]{fcenter}, new Complex[1])[0];
        // Magnitude at the chosen centre, shown as a ratio and in dB.
        gain = gc.abs();
        result.add(new Component(this, MEAS_A, -49,
                TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        // Phase at the same point, using the 90-degree offset from phaseAtPoint.
        value = phaseAtPoint(gc);
        result.add(new Component(this, MEAS_P, -49,
                TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(value))));
        // Done.
        return result;
    }

    @Override
    public final ArrayList listElements(boolean wantAll) {
        final ArrayList result = new ArrayList();
        // pf0.
        final double fp0 = calcPoleFreq0();
        // Summary pairs use the same derived frequencies as listProperties, reported as label and
        // text.
        result.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0), UnitFormatter.formatHertz(fp0)));
        final double fz1 = calcZeroFreq1();
        final double fp1 = calcPoleFreq1();
        result.add(new StringPair(TheApp.loadString(R.string.CtrCompFz1), UnitFormatter.formatHertz(fz1)));
        result.add(new StringPair(TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(fp1)));
        // Same choice of sampling point as listProperties: the requested fb, or √(fz₁·fp₁) when
        // wantAll is set.
        double fcenter = boostFreq;
        if (wantAll) {
            fcenter = Math.sqrt(fz1 * fp1);
            result.add(new StringPair(TheApp.loadString(R.string.CtrFboost), UnitFormatter.formatHertz(fcenter)));
        }
        final Complex gc = getSamples(0, new double[]{fcenter}, new Complex[1])[0];
        final double gain = gc.abs();
        result.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        final double phase = phaseAtPoint(gc);
        result.add(new StringPair(TheApp.loadString(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(phase)));
        // GBW.
        final double bw = calcGbw();
        result.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(bw)));
        return result;
    }

    @Override
    public final ArrayList listChildren(boolean zoomed) {
        final ArrayList result;
        // Starts from the schematic, then adds a sketch of the response with marker lines for fz₁,
        // fp₁, the boost band, gain A and phase P.
        result = buildParts();
        // Arrows.
        result.add(new ArrowedLine(Shape.colorFrame, new float[]{50, 50, 500},
                new float[]{575, 400, 400}).withArrows(2, 2));
        result.add(new Line(Shape.colorGrid, new float[]{50, 100, 200, 350, 450},
                new float[]{550, 550, 500, 500, 450}));
        result.add(new Line(Shape.colorGrid, new float[]{50, 75, 125, 175, 225, 325, 375, 450},
                new float[]{475, 475, 425, 425, 475, 475, 425, 425}));
        // The zoomed view adds an extra axis segment and uses keyed labels tied to measurement
        // names; the plain view uses fixed text.
        if (zoomed) {
            result.add(new Line(Shape.colorAxis, 0.1f, new float[]{200, 400},
                    new float[]{500, 400}));
        }
        // FZ₁.
        result.add(new Line(Shape.colorAxis, 0.1f, new float[]{200, 200},
                new float[]{400, 500}));
        // FP₁.
        final float centerX = 350;
        final float labelY = 410;
        result.add(new Line(Shape.colorAxis, 0.1f, new float[]{centerX, centerX},
                new float[]{400, 500}));
        // FBOOST
        result.add(new Line(Shape.colorAxis, 0.1f, new float[]{250, 300},
                new float[]{425, 425}));
        // A
        result.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{275, 275},
                new float[]{400, 500}).withArrows(2, 2));
        // P
        result.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{275, 275},
                new float[]{425, 475}).withArrows(2, 2));
        // Labels.
        if (zoomed) {
            result.add(new TextLabel("fz1", 200, labelY - 5, ">fz1", 2));
            result.add(new TextLabel("fp1", centerX, labelY - 5, ">fp1", 2));
            result.add(new TextLabel("fp0", 400, labelY - 5, ">fp0", 2));
            result.add(new TextLabel("pf0", 400f, labelY + 25, 2));
            result.add(new TextLabel("cf", 225, labelY + 100));
        } else {
            result.add(new TextLabel(200, labelY, "fz1", 2));
            result.add(new TextLabel(200, labelY + 70, "Rfb1 C1", 2));
            result.add(new TextLabel(350, labelY, "fp1", 2));
            result.add(new TextLabel(350, labelY + 100, "Rp Cp", 2));
            result.add(new TextLabel(275, labelY + 100, "fboost", 2));
        }
        // These keyed labels match the measurement names used in listProperties (zf1, pf1, A, P)
        // and appear in both views.
        result.add(new TextLabel("zf1", 200, 375, 2));
        result.add(new TextLabel("pf1", centerX, 375, 2));
        result.add(new TextLabel("A", 275, 350, 2));
        result.add(new TextLabel("P", 275, 325, 2));
        return result;
    }

    @Override
    public final double[] getValues(int index) {
        // Zero first, then pole, matching getLabels.
        final double result[] = new double[]{
                calcZeroFreq1(), calcPoleFreq1()
        };
        return result;
    }

    @Override
    public final double getScale() {
        // Geometric mean of the pole and zero; in phase mode this is fb before rounding.
        return Math.sqrt(calcPoleFreq1() * calcZeroFreq1());
    }

    @Override
    public final Map mapValues(Object key, Object value) {
        // Keeps the paired gain inputs in step and makes phase and explicit frequencies exclusive;
        // any other key returns null.
        if (key.equals(PROP_GAIN_ABSOLUTE)) {
            // Compute dB given absolute.
            HashMap result = new HashMap(1);
            try {
                final double g1 = UnitFormatter.parseValue(value.toString());
                // A non-positive or unparsable absolute gain clears the dB field to an empty
                // string.
                if (g1 > 0) {
                    result.put(PROP_GAIN_BOOST, UnitFormatter.formatScientific(UnitFormatter.voltageToDb(g1)));
                    return result;
                }
            } catch (NumberFormatException e) {
                // Ignore.
            }
            result.put(PROP_GAIN_BOOST, "");
            return result;
        } else if (key.equals(PROP_GAIN_BOOST)) {
            // Compute absolute given dB.
            HashMap result = new HashMap(1);
            try {
                // Any parsed dB value, negative included, converts to an absolute ratio; a parse
                // failure clears the absolute field.
                final double gdb = UnitFormatter.parseValue(value.toString());
                result.put(PROP_GAIN_ABSOLUTE, UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(gdb)));
                return result;
            } catch (NumberFormatException e) {
                result.put(PROP_GAIN_ABSOLUTE, "");
                return result;
            }
        } else if (key.equals(PROP_PHASE_BOOST)) {
            // Erase Z and P.
            HashMap result = new HashMap(2);
            // Entering a phase resets both explicit frequencies to the automatic text.
            result.put(PROP_ZERO_FREQ1, TheApp.loadString(R.string.WzdInAuto));
            result.put(PROP_POLE_FREQ1, TheApp.loadString(R.string.WzdInAuto));
            return result;
        } else if (key.equals(PROP_ZERO_FREQ1) || key.equals(PROP_POLE_FREQ1)) {
            HashMap result = new HashMap(1);
            // Entering either frequency resets the phase to the automatic text.
            result.put(PROP_PHASE_BOOST, TheApp.loadString(R.string.WzdInAuto));
            return result;
        }
        return null;
    }

    @Override
    public int getCount() {
        // Count and names come from the shared default series helpers.
        return DefaultSeries.defaultCount(this);
    }

    @Override
    public String[] getNames() {
        return DefaultSeries.defaultUnits(this);
    }

    /**
     * Build the optocoupler pull-down type II compensation design element.
     *
     * @param id ID.
     */
    CompensationOptoPullDownII(int id) {
        // Registers the input descriptors with their defaults and ranges; the default gain of 10
        // dB is paired with an absolute default of 3.162.
        super(CompensationType.CompensationOpAmpOptoPullDownTypeII, id);
        // Populate property UI.
        final Map pset = getPropertySet();
        // C.
        pset.put(PROP_CTR, new Message(3, R.string.CtrInCTR, PROP_CTR_VALUE, 0.01, 100.0));
        // F.
        pset.put(PROP_FREQ_BOOST, new Message(3, R.string.CtrInFreqBoost, PROP_FREQ_BOOST_DEF, 1.0, 1e6));
        // GaindB.
        pset.put(PROP_GAIN_BOOST, new Message(3, R.string.CtrInGainBoostDb, PROP_GAIN_BOOST_DEF, -60.0, 120.0));
        // Gain absolute.
        pset.put(PROP_GAIN_ABSOLUTE, new Message(3, R.string.CtrInGainBoost, PROP_GAIN_DEFAULT, 1e-3, 1e6));
        // Phase, optional.
        pset.put(PROP_PHASE_BOOST, new Message(3, R.string.CtrInPhaseBoost, "25", 1.0, 89.0));
        // Fz1, optional.
        pset.put(PROP_ZERO_FREQ1, new Message(3, R.string.CtrInFreqZero1, TheApp.loadString(R.string.WzdInAuto), 0.1, 1e6));
        // Fp1.
        pset.put(PROP_POLE_FREQ1, new Message(3, R.string.CtrInFreqPole1, TheApp.loadString(R.string.WzdInAuto), 1.0, 5e6));
    }

    /**
     * Update components given desired pole and zero positions.
     *
     * @param fp0 pole frequency fp₀.
     * @param fp1 pole frequency fp₁.
     * @param fz1 zero frequency fz₁.
     */
    private void solveComponents(double fp0, double fp1, double fz1) {
        // Keeps the preferred Rfb₁ and Rp and solves fz₁ = 1/(2π·Rfb₁·C₁), fp₁ = 1/(2π·Rp·Cp) and
        // fp₀ = CTR·Rp·fz₁/Rd for C₁, Cp and Rd.
        final double omegaZ1 = Math.PI * 2 * fz1;
        final double omegaP1 = Math.PI * 2 * fp1;
        c1Value = 1.0 / (omegaZ1 * rfbScaled);
        c1Reactance = c1Value;
        cpValue = 1.0 / (omegaP1 * rpScaled);
        cpReactance = cpValue;
        // From fp₀ = CTR·Rp/(2π·Rfb₁·C₁·Rd) with 2π·Rfb₁·C₁ = 1/fz₁. For example, fz₁ 1 kHz, CTR
        // 1, Rp 10 kΩ and fp₀ 3162 Hz give Rd ≈ 3162 Ω.
        rdValue = fz1 * capacitance * rpScaled / fp0;
        // Preferred values are set equal to the raw ones; callers that need series values round
        // afterwards, as computeAll does.
        rdScaled = rdValue;
    }
}
