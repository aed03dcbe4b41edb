/*
 * Designs and analyses an OTA-based Type III compensator with a feedback divider Rfb1/Rfb2,
 * resistors R1 and R2, and capacitors C1 to C3. loadProperties reads the targets. computeAll then
 * picks one of two solvers: solveDesign places both zero/pole pairs from the boost frequency,
 * phase and divider ratio, and solveFromFrequencies keeps zeros and poles given by hand. Each part
 * is stored as a Min/Max pair. The solve paths in computeAll and setSweep leave the exact value in
 * Min and the series-rounded value in Max, and -1 marks a design with no solution, which
 * hasSolution detects through C3. The listing, Bode and sampling methods rebuild frequencies from
 * the Max values. setValue and setSweep change single parts, divider resistors or frequencies.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Type III compensator built around an OTA, with feedback divider Rfb1/Rfb2,
 * resistors R1, R2 and capacitors C1, C2, C3.
 */
final class TypeIIICompensator extends CircuitElement implements Series {

    /**
     * Design targets filled by loadProperties: the boost frequency, the phase boost in degrees
     * (zero or less selects manual mode), and the gain as a linear voltage ratio converted from
     * the dB entry.
     */
    private double boostFreq, phaseBoost, gainLinear;
    /**
     * Transconductance as used in the equations. It enters k and fp0 in the solvers, R1 in
     * solveDesign, and the numerator coefficient A0 in getSamples.
     */
    private double transconductance;
    /**
     * Stored zero and pole targets. pole1 pairs with zero2 (the C3 network) and pole2 pairs with
     * zero1 (the R1, C1, C2 network). That is why loadProperties and setValue compare zero1 with
     * pole2 and zero2 with pole1. fp0 is the mid-band frequency that solveFromFrequencies scales
     * C1, C2 and R1 by.
     */
    private double zero1, pole1, zero2, pole2, fp0;
    /**
     * Capacitor values. Min holds the computed value and Max the value every analysis method
     * reads, normally rounded to the capacitor series. A value of -1 means no solution.
     */
    private double c1Min, c1Max, c2Min, c2Max, c3Min, c3Max;
    /**
     * Resistor values in the same Min/Max form. Rfb1 and Rfb2 are inputs, coming from the
     * defaults, setValue or setSweep. R1 and R2 are outputs of the solvers.
     */
    private double rfb1Min, rfb1Max, rfb2Min, rfb2Max, r1Min, r1Max, r2Min, r2Max;

    // *************************************** Default properties **********************************

    {
        // Initial values
        boostFreq = 0.0;
        // Zero gain and phase until loadProperties runs. A zero phase already reads as manual mode
        // in isManual.
        phaseBoost = gainLinear = 0.0;
        transconductance = 0.0;

        // Solution data
        pole2 = pole1 = zero1 = zero2 = fp0 = 0.0;
        // Negative placeholders mark the design as unsolved until a solver runs, so hasSolution
        // returns false on a fresh object.
        c1Min = c1Max = c2Min = c2Max = c3Min = c3Max = -1.0;
        // The default divider of 100 kΩ over 10 kΩ gives Rfb1/Rfb2 + 1 = 11. This passes
        // isRatioValid, since 11 × 0.9 = 9.9 > 1.
        rfb1Min = rfb1Max = 100000.0;
        rfb2Min = rfb2Max = 10000.0;
        r1Min = r1Max = r2Min = r2Max = -1.0;

        // Default properties
        AbstractMap<String, Message> props = getPropertySet();
        // Each Message carries a default text and two numeric bounds. The transconductance default
        // of 100 is multiplied by 1e-6 in loadProperties, giving 0.0001.
        props.put("T", new Message(3, R.string.CtrInTransconductance, "100",
                1.0, 10000.0));
        props.put("F", new Message(3, R.string.CtrInFreqBoost, "1000",
                1.0, 1E06));
        // GainDb and Gain describe the same target: 15 dB equals a voltage ratio of 10^(15/20) ≈
        // 5.6234. mapValues rewrites one entry whenever the other is edited.
        props.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "15",
                -60.0, 120.0));
        props.put("Gain", new Message(3, R.string.CtrInGainBoost, "5.6234",
                0.001, 1E06));
        // A phase default of 130 selects the automatic solveDesign path. loadProperties requires
        // either a positive phase or all four zero/pole frequencies.
        props.put("P", new Message(3, R.string.CtrInPhaseBoost, "130",
                1.0, 179.0));
        // The zero and pole entries start as the automatic text. mapValues resets all four to it
        // when P is edited, and resets P when any of them is edited.
        props.put("Z1", new Message(3, R.string.CtrInFreqZero1,
                TheApp.loadString(R.string.WzdInAuto), 0.1, 1E06));
        props.put("Z2", new Message(3, R.string.CtrInFreqZero2,
                TheApp.loadString(R.string.WzdInAuto), 0.1, 1E06));
        props.put("P1", new Message(3, R.string.CtrInFreqPole1,
                TheApp.loadString(R.string.WzdInAuto), 1.0, 5E06));
        props.put("P2", new Message(3, R.string.CtrInFreqPole2,
                TheApp.loadString(R.string.WzdInAuto), 1.0, 5E06));
    }


    /**
     * count is passed on to the CircuitElement constructor together with the compensation type.
     */
    TypeIIICompensator(int count) {
        super(CompensationType.CompensationOTATypeIII, count);
    }

    /**
     * Computes the components from the given mid-band frequency and the zero and pole
     * frequencies.
     *
     * @param fp0       mid-band frequency
     * @param fp1       first pole
     * @param fp2       second pole
     * @param fz1       first zero
     * @param fz2       second zero
     */
    private void solveFromFrequencies(double fp0, double fp1, double fp2,
                                      double fz1, double fz2) {
        // k is the common factor gm·Rfb2/((Rfb1+Rfb2)·fp0·fp2). With the split below, C1 + C2 =
        // fp2·k/2π, so computeFp0, which is gm·Rfb2/(2π·(C1+C2)·(Rfb1+Rfb2)), gives back exactly
        // fp0. Halving fp0 doubles C1 and C2 and halves R1.
        double k = (transconductance * rfb2Max) / ((rfb2Max + rfb1Max) * fp0 * fp2);
        // This split of C1 and C2 with the R1 below makes R1·C1 = 1/(2π·fz1) and R1·C1·C2/(C1+C2)
        // = 1/(2π·fp2). computeFz1 and computeFp2 therefore read back fz1 and fp2.
        c1Max = c1Min = (fp2 - fz1) * k / 6.283185307179586;
        c2Max = c2Min = fz1 * k / 6.283185307179586;
        // Together with the R2 formula below, C3·(Rfb1+R2) equals 1/(2π·fz2) and C3·(Rfb1‖Rfb2 +
        // R2) equals 1/(2π·fp1), matching computeFz2 and computeFp1. The value is computed before
        // the fp1 > fz2 test, and a failed test overwrites it.
        c3Max = c3Min = (rfb2Max + rfb1Max) * (fp1 - fz2) /
                (6.283185307179586 * fp1 * fz2 * rfb1Max * rfb1Max);
        r1Max = r1Min = 1.0 / ((fp2 - fz1) * fz1 * k);

        // Check if frequency fz2 exceeds fp1
        if (fp1 - fz2 <= 0.0) {
            // If fp1 is at or below fz2, C3 would be zero or negative and the R2 denominator would
            // not be positive. Every output is marked -1 instead, so hasSolution turns false.
            r1Max = r1Min = r2Max = r2Min = -1.0;
            c1Max = c1Min = c2Max = c2Min = c3Max = c3Min = -1.0;
            return;
        }

        // R2 can still come out negative when fz2 < fp1*Rfb2/(Rfb1+Rfb2). setValue rejects fz2 at
        // or below that bound, and a negative R2 here marks the design as having no solution.
        r2Max = r2Min = ((rfb2Max + rfb1Max) * fz2 - fp1 * rfb2Max) * rfb1Max /
                ((fp1 - fz2) * (rfb2Max + rfb1Max));
        if (r2Min < 0.0) {
            r1Max = r1Min = r2Max = r2Min = -1.0;
            c1Max = c1Min = c2Max = c2Min = c3Max = c3Min = -1.0;
        }
    }

    /**
     * @return {@code true} if the design has a valid solution.
     */
    private boolean hasSolution() {
        // Only C3 is tested. The no-solution branches of solveFromFrequencies write -1 to c3Max
        // directly. setValue on C3 with a positive value makes this true again without re-solving.
        return c3Max > 0.0;
    }

    /**
     * @return {@code true} if no phase boost is given, so the zero and pole frequencies are
     * set directly.
     */
    private boolean isManual() {
        // phaseBoost is read from P with 0.0 as the fallback, so an automatic P selects manual
        // mode, in which the four frequencies must be given.
        return phaseBoost <= 0.0;
    }

    /**
     * Checks whether the second zero stays below the first pole for the given feedback
     * resistors.
     *
     * @param newRfb1 value of Rfb1 to check
     * @param newRfb2 value of Rfb2 to check
     * @return {@code true} if the ratio is valid
     */
    private boolean isRatioValid(double newRfb1, double newRfb2) {
        // This is the same r = √(0.9·(Rfb1/Rfb2+1)) that solveDesign uses to set fz2 = F/r and fp2
        // = F·r. For a positive boostFreq the test reduces to r > 1, that is Rfb1/Rfb2 > 1/9. For
        // example, 100 kΩ/10 kΩ gives r = √9.9 ≈ 3.15 and passes, while 1 kΩ/10 kΩ gives r = √0.99
        // < 1 and fails. With boostFreq at zero the test is always false.
        double fp1FZ2Ratio = Math.sqrt((newRfb1 / newRfb2 + 1.0) * 0.9);
        return boostFreq * fp1FZ2Ratio > boostFreq / fp1FZ2Ratio;
    }

    /**
     * The method updates components using new values of R values.
     *
     * @param key        a name of feedback resistor
     * @param value      feedback or reference resistor value
     * @param resBase    base resistor series
     * @param capBase    base capacitor series
     * @throws CalcException if R ratio is out of range
     */
    private void applyFeedbackRecalc(String key, double value, double[] resBase, double[] capBase)
        throws CalcException {

        // Set instance values
        switch (key) {
            // The new Rfb1 is tested against the current Rfb2 before it is stored. A rejected
            // value therefore leaves both resistors and the design unchanged.
            case "Rfb1":
                // Check ratio Rfb1/Rfb2 is out of range
                if (!isRatioValid(value, rfb2Max))
                    throw new CalcException(TheApp.formatString(R.string.SchExValTooLow2, key,
                            UnitFormatter.formatResistance(value)));
                rfb1Min = rfb1Max = value;
                break;
            // Rfb2 uses the same test. Raising Rfb2 lowers the ratio, so the message reports the
            // value as too big rather than too low.
            case "Rfb2":
                // Check ratio Rfb1/Rfb2 is out of range
                if (!isRatioValid(rfb1Max, value))
                    throw new CalcException(TheApp.formatString(R.string.SchExValTooBig2, key,
                            UnitFormatter.formatResistance(value)));
                rfb2Min = rfb2Max = value;
                break;

            // Parts that solveDesign derives can't be swept in automatic mode. Any other tag
            // returns without re-solving.
            case "R1": case "R2": case "C1": case "C2": case "C3":
                throw new CalcException(TheApp.formatString(R.string.SchExNotSupported));

            default:
                return;
        }

        // Re-do equation because the ratio Rfb1/Rfb2 has changed.
        solveDesign(resBase, capBase);
    }


    /**
     * The method updates components using new values of R values.
     *
     * @param key        a name of feedback resistor
     * @param value      feedback or reference resistor value
     * @param resBase    base resistor series
     * @param capBase    base capacitor series
     * @throws CalcException if the component can't be changed
     */
    private void applyFeedbackDirect(String key, double value, double[] resBase, double[] capBase)
        throws CalcException {

        // Mid-band frequency from the current zeros and poles
        double midFreq = boostFreq * Math.sqrt(pole1 * pole1 + boostFreq * boostFreq) *
                Math.sqrt(pole2 * pole2 + boostFreq * boostFreq) * zero1 * zero2 * gainLinear /
                (pole1 * pole2 * Math.sqrt(zero1 * zero1 + boostFreq * boostFreq) *
                        Math.sqrt(zero2 * zero2 + boostFreq * boostFreq));

        // Set instance values
        switch (key) {
            // midFreq depends only on the gain, the boost frequency and the stored zeros and
            // poles, not on Rfb1 or Rfb2. In manual mode the same frequencies are therefore kept
            // while the divider changes, and the parts are recomputed around them.
            case "Rfb1":
                rfb1Min = rfb1Max = value;
                break;
            case "Rfb2":
                rfb2Min = rfb2Max = value;
                break;
            // The derived parts can't be swept here either. Unknown tags return before
            // solveFromFrequencies runs.
            case "R1": case "R2": case "C1": case "C2": case "C3":
                throw new CalcException(TheApp.formatString(R.string.SchExNotSupported));
            default:
                return;
        }

        // Keep all frequencies and recompute the components
        solveFromFrequencies(midFreq, pole1, pole2, zero1, zero2);

        // Adjust components to their base series
        c1Max = ESeries.roundToNearest(c1Min, capBase);
        // Only Max is rounded, so findProperty and listProperties report both the exact solution
        // and the series value for each part.
        c2Max = ESeries.roundToNearest(c2Min, capBase);
        c3Max = ESeries.roundToNearest(c3Min, capBase);
        r1Max = ESeries.roundToNearest(r1Min, resBase);
        r2Max = ESeries.roundToNearest(r2Min, resBase);
    }

    /**
     * Method to calculate a Type III filter from the boost frequency, gain and phase.
     *
     * @param resistorBase          base resistor series
     * @param capacitorBase         base capacitor series
     */
    private void solveDesign(double[] resistorBase, double[] capacitorBase) {
        // divRatio is Rfb1/Rfb2 + 1, which is 11 with the defaults. compAng = 2·atan(√divRatio) −
        // π/2 is taken off the requested phase before the first pair is placed. For 11 it gives
        // 2·atan(3.317) − 90° ≈ 56.4°.
        double divRatio = rfb1Max / rfb2Max + 1.0;
        double compAng = Math.atan(Math.sqrt(divRatio)) * 2.0;
        compAng -= Math.PI / 2.0;

        // Frequencies of the first zero/pole pair
        double phAng = (Math.toRadians(phaseBoost) - compAng) * 0.5 + 0.7853981633974483;
        // phAng = (boost − compAng)/2 + 45°, and the first pair sits at F/tan(phAng) and
        // F·tan(phAng). With the defaults, (130° − 56.4°)/2 + 45° ≈ 81.8° and tan ≈ 6.92, so at F
        // = 1000 Hz fz1 ≈ 145 Hz and fp1 ≈ 6.92 kHz. abs keeps both positive. A tangent below 1
        // puts fp1 under fz1, which the nesting check rejects.
        double tanAbs = Math.abs(Math.tan(phAng));
        double fz1 = boostFreq / tanAbs;
        double fp1 = boostFreq * tanAbs;
        // Frequencies of the second zero/pole pair
        double fp1FZ2Ratio = Math.sqrt(divRatio * 0.9);
        // The second pair uses the r that isRatioValid tests. The defaults give r ≈ 3.146, so at F
        // = 1000 Hz fz2 ≈ 318 Hz and fp2 ≈ 3.15 kHz.
        double fz2 = boostFreq / fp1FZ2Ratio;
        double fp2 = fp1FZ2Ratio * boostFreq;

        // Check nested bands.
        if (fp2 <= fz2 || fp1 < fz1) {
            // A pole below its zero cannot be built, so all outputs are marked -1. The stored zero
            // and pole targets keep their previous values because the method returns before
            // writing them.
            r1Max = r1Min = r2Max = r2Min = c1Max = c1Min = c2Max = c2Min = c3Max = c3Min = -1.0;
            return;
        }

        // The names swap on storing. pole1 takes the second-pair pole fp2 and pole2 takes the
        // first-pair pole fp1, so that pole1 partners zero2 and pole2 partners zero1, as the
        // compute methods and setValue expect.
        pole1 = fp2;
        pole2 = fp1;
        zero1 = fz1;
        zero2 = fz2;
        double fp1Sq = fp1 * fp1;
        double fp2Sq = fp2 * fp2;
        double fz1Sq = fz1 * fz1;
        double fz2Sq = fz2 * fz2;
        double boostSq = boostFreq * boostFreq;
        // fp0 is solved so that |fp0/f · (1+jf/fz1)(1+jf/fz2) / ((1+jf/fp1)(1+jf/fp2))| equals
        // gainLinear at f = boostFreq. Each square root is the magnitude of one factor multiplied
        // by its corner frequency.
        fp0 = boostFreq * Math.sqrt(fp1Sq + boostFreq * boostFreq) *
                Math.sqrt(fp2Sq + boostFreq * boostFreq) * fz1 * fz2 * gainLinear /
                (fp1 * fp2 * Math.sqrt(fz1Sq + boostFreq * boostFreq) *
                        Math.sqrt(boostFreq * boostFreq + fz2Sq));

        // R1 follows from the target gain, transconductance and divider at the boost frequency,
        // using the unrounded frequencies. It is rounded first, so that C1 and C2 can be fitted to
        // the series value.
        r1Min = gainLinear * (rfb1Max + rfb2Max) * fp1 * Math.sqrt(boostSq / fp1Sq + 1.0) *
                Math.sqrt(boostSq / fp2Sq + 1.0) /
                (transconductance * rfb2Max * (fp1 - fz1) * Math.sqrt(fz1Sq / boostSq + 1.0) *
                        Math.sqrt(boostSq / fz2Sq + 1.0));
        // R2 places fz2 relative to the divider. Its numerator Rfb1·fz2 − (fp2 − fz2)·Rfb2 is
        // positive exactly when fp2/fz2 < divRatio. Since fp2/fz2 = 0.9·divRatio, it stays
        // positive once the nesting check passes. The defaults give about 1.12 kΩ.
        r2Min = (rfb1Max * fz2 - (fp2 - fz2) * rfb2Max) * rfb1Max /
                ((fp2 - fz2) * (rfb1Max + rfb2Max));

        // Adjust components to their base series
        r1Max = ESeries.roundToNearest(r1Min, resistorBase);
        r2Max = ESeries.roundToNearest(r2Min, resistorBase);
        // The capacitors are derived from the rounded R1 and R2, so the zeros hold for the series
        // resistors. C1 = 1/(2π·fz1·R1) makes computeFz1 return fz1 before C1 itself is rounded.
        c1Min = 1.0 / (fz1 * 6.283185307179586 * r1Max);
        c1Max = ESeries.roundToNearest(c1Min, capacitorBase);
        // C2 is solved from R1·C1·C2/(C1+C2) = 1/(2π·fp1) using the rounded C1, matching
        // computeFp2. With the unrounded C1 the bracket is fp1/fz1 − 1. The defaults give tan² ≈
        // 47.9, so C2 ≈ C1/46.9.
        c2Min = c1Max / (fp1 * 6.283185307179586 * c1Max * r1Max - 1.0);
        // C3 uses the rounded R2, so computeFz2 returns fz2 for the series R2.
        c3Min = 1.0 / (fz2 * 6.283185307179586 * (rfb1Max + r2Max));
        if (r2Min < 0.0 || c3Min < 0.0) {
            r1Min = r1Max = r2Min = r2Max = c1Min = c1Max = c2Min = c3Min = -1.0;
        }
        c2Max = ESeries.roundToNearest(c2Min, capacitorBase);
        c3Max = ESeries.roundToNearest(c3Min, capacitorBase);
    }

    /**
     * Create schematic shapes to display in the compensation unit.
     * @return a drawn schematic
     */
    static ArrayList buildSchematic() {
        // The shapes sit at fixed drawing coordinates. The part names U1, Rfb1, Rfb2, R1, R2, C1,
        // C2 and C3 are the same tags that findProperty and listProperties use.
        ArrayList shapes = new ArrayList<>();

        // U1
        shapes.add(new CompositeShape(175.0f, 225.0f, Shape.transconductanceAmp,
                "U1", 40.0f, -10.0f, 40.0f, -100.0f,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICTransconductance), 40, -120) }
        ));

        // Rfb1
        shapes.add(new CompositeShape(25.0f, 275.0f, Shape.resistorVertical,
                "Rfb1", 20.0f, -20.0f, 20.0f, -40.0f));

        // Rfb2
        shapes.add(new CompositeShape(25.0f, 175.0f, Shape.resistorVertical,
                "Rfb2", 20.0f, -20.0f, 20.0f, -40.0f));

        // R1
        shapes.add(new CompositeShape(350.0f, 75.0f, Shape.resistorHorizontal,
                "R1", 0.0f, 40.0f, 0.0f, 20.0f));
        // R2
        shapes.add(new CompositeShape(125.0f, 275.0f, Shape.resistorVertical,
                "R2", 20.0f, -20.0f, 20.0f, -40.0f));

        // C1
        shapes.add(new CompositeShape(325.0f, 150.0f, Shape.capacitorVertical,
                "C1", -35.0f, 0.0f, 10.0f, 0.0f));
        // C2
        shapes.add(new CompositeShape(425.0f, 150.0f, Shape.capacitorVertical,
                "C2", 10.0f, 0.0f, 10.0f, -40.0f));
        // C3
        shapes.add(new CompositeShape(75.0f, 300.0f, Shape.capacitorHorizontal,
                "C3", 30.0f, 10.0f, 60.0f, -10.0f));


        // Vout
        shapes.add(new CompositeShape(25.0f, 300.0f, Shape.positiveRail, Shape.colorText,
                "Vout", -20.0f, 30.0f, 0.0f, 0.0f));
        shapes.add(new CompositeShape(25.0f, 100.0f, Shape.ground));
        shapes.add(new CompositeShape(425.0f, 75.0f, Shape.ground));

        // Wires
        shapes.add(new Line(new float[] { 25, 50 }, new float[] { 300, 300 }));
        shapes.add(new Line(new float[] { 25, 125 }, new float[] { 200, 200 }));
        shapes.add(new Line(new float[] { 75, 125, 125 }, new float[] { 75, 75, 150 }));
        shapes.add(new Line(new float[] { 325, 500 }, new float[] { 175, 175 }));
        shapes.add(new Line(new float[] { 325, 325 }, new float[] { 75, 100 }));
        shapes.add(new Line(new float[] { 425, 425 }, new float[] { 75, 100 }));

        // Junctions
        shapes.add(new Junction(25, 300));
        shapes.add(new Junction(25, 200));
        shapes.add(new Junction(125, 200));
        shapes.add(new Junction(325, 175));
        shapes.add(new Junction(425, 75));
        shapes.add(new Junction(425, 175));

        // Vref label
        shapes.add(new TextLabel(75, 85, TheApp.loadString(R.string.SchVref)));
        // Verr label
        shapes.add(new TextLabel(500, 185, TheApp.loadString(R.string.CtrCompVerr), 1));

        return shapes;
    }

    // *************************************** Filter equations methods ****************************

    /**
     * Calculate mid-band frequency.
     */
    private double computeFp0() {
        // All compute methods read the Max values, so the listed frequencies belong to the series
        // parts. This ratio is the A0/B0 gain term of getSamples divided by 2π.
        double phi = transconductance * rfb2Max / ((c1Max + c2Max) * 6.283185307179586 * (rfb1Max + rfb2Max));
        return phi;
    }

    /**
     * Calculate the second zero frequency.
     */
    private double computeFz2() {
        // The time constants here and in the compute methods below are the tauZ and tauP values of
        // getSamples, so the listed frequencies and the sampled curve agree.
        return 1.0 / (c3Max * 6.283185307179586 * (rfb1Max + r2Max));
    }

    /**
     * Calculate the first zero frequency.
     */
    private double computeFz1() {
        return 1.0 / (c1Max * 6.283185307179586 * r1Max);
    }

    /**
     * Calculate the second pole frequency.
     */
    private double computeFp2() {
        // R1 is combined with C1 and C2 in series. With C2 ≪ C1 this approaches 1/(2π·R1·C2),
        // which is the form the sketch labels as R1 C2.
        return 1.0 / (r1Max * 6.283185307179586 * c1Max * c2Max / (c1Max + c2Max));
    }

    /**
     * Calculate the first pole frequency.
     */
    private double computeFp1() {
        // C3 is combined with R2 plus Rfb1 in parallel with Rfb2.
        return 1.0 / (c3Max * 6.283185307179586 * (rfb1Max * rfb2Max / (rfb1Max + rfb2Max) + r2Max));
    }

    static private double adjustPhase(Complex gf) {
        // A positive angle is shifted by −90° and any other by +270°. For example, 120° gives 30°
        // and −150° gives 120°.
        double phRad = gf.argDegrees();
        if (phRad > 0.0) {
            return phRad - 90.0;
        }
        return phRad + 270.0;
    }

    // *************************************** CircuitComponent methods ****************************

    @Override
    public String[] getNames() {
        // The names and count come from DefaultSeries helpers.
        return DefaultSeries.defaultUnits(this);
    }

    @Override
    public final void loadProperties(ParamMap properties) throws CalcException {
        // T is entered so that 1e-6 times it gives the value the equations use.
        transconductance = properties.getDouble("T") * 1e-06;
        boostFreq = properties.getDouble("F");
        // Only the dB entry is read. An edit to the linear Gain reaches here through mapValues,
        // which rewrites GainDb.
        gainLinear = UnitFormatter.dbVoltageRatio(properties.getDouble("GainDb"));
        // Each of these optional entries is read with 0.0 as the fallback, and the checks below
        // and isManual treat a value at or below zero as not given.
        phaseBoost = properties.getDoubleOr("P", 0.0);
        zero1 = properties.getDoubleOr("Z1", 0.0);
        zero2 = properties.getDoubleOr("Z2", 0.0);
        pole1 = properties.getDoubleOr("P1", 0.0);
        pole2 = properties.getDoubleOr("P2", 0.0);

        // Check we have all values we need
        if (phaseBoost <= 0.0 && (zero1 <= 0.0 || zero2 <= 0.0 || pole1 <= 0.0 || pole2 <= 0.0)) {
            // A zero phase together with any zero or pole at or below zero leaves neither solver
            // enough input.
            throw new CalcException(TheApp.loadString(R.string.CtrExNoPhaseNoFr));
        }

        // In manual mode each zero must lie below its pole
        if (isManual()) {
            // pole2 is the partner of zero1. For example, fz1 = 200 Hz with fp2 = 150 Hz is
            // rejected.
            if (zero1 >= pole2) {
                throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.loadString(R.string.CtrCompFz1),
                        TheApp.loadString(R.string.CtrCompFp2), UnitFormatter.formatHertz(pole2)));
            }
            // pole1 is the partner of zero2. Only the order is checked here, while setValue also
            // enforces the divider bound on fz2.
            if (zero2 >= pole1) {
                throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.loadString(R.string.CtrCompFz2),
                        TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(pole1)));
            }
        }
    }

    @Override
    public final double[] getValues(int count) {
        // The four entries follow the order of getLabels: Fz1, Fz2, Fp1, Fp2. count is not read.
        double[] values = new double[4];

        if (hasSolution()) {
            values[0] = computeFz1();
            values[1] = computeFz2();
            values[2] = computeFp1();
            values[3] = computeFp2();
        } else {
            // Without a solution every entry is the boost frequency.
            Arrays.fill(values, boostFreq);
        }

        return values;
    }

    @Override
    public final Component findProperty(String tag, boolean bodePlot) {
        switch (tag) {
            // Part tags return their Min/Max pair with code 4 for capacitors and 1 for resistors.
            // They are answered whether or not bodePlot is set.
            case "C1":
                return new Component(this, tag, 4, c1Min, c1Max);
            case "C2":
                return new Component(this, tag, 4, c2Min, c2Max);
            case "C3":
                return new Component(this, tag, 4, c3Min, c3Max);
            case "R1":
                return new Component(this, tag, 1, r1Min, r1Max);
            case "R2":
                return new Component(this, tag, 1, r2Min, r2Max);
            case "Rfb1":
                return new Component(this, tag, 1, rfb1Min, rfb1Max);
            case "Rfb2":
                return new Component(this, tag, 1, rfb2Min, rfb2Max);
            default:
                break;
        }

        // Frequencies and the OTA are only shown on the Bode plot
        if (!bodePlot) {
            return null;
        }
        double freq;
        switch (tag) {
            case "U1":
                return new Component(this, tag, -14, transconductance, transconductance);
            case "fp0":
                // When a solution exists, the frequencies are recomputed from the series parts.
                // Otherwise the stored targets are returned.
                freq = hasSolution() ? computeFp0() : fp0;
                return new Component(this, tag, -18, freq, freq);
            case "fp1":
                freq = hasSolution() ? computeFp1() : pole1;
                return new Component(this, tag, -18, freq, freq);
            case "fp2":
                freq = hasSolution() ? computeFp2() : pole2;
                return new Component(this, tag, -18, freq, freq);
            case "fz1":
                freq = hasSolution() ? computeFz1() : zero1;
                return new Component(this, tag, -18, freq, freq);
            case "fz2":
                freq = hasSolution() ? computeFz2() : zero2;
                return new Component(this, tag, -18, freq, freq);
            default:
                return null;
        }
    }

    @Override
    public final String[] getLabels(int count) {
        // The label order matches the entries of getValues.
        return new String[] { "Fz1", "Fz2", "Fp1", "Fp2" };
    }

    @Override
    public final double getScale() {
        if (hasSolution()) {
            // sqrt((a+b)²)/2 is |fp1 + fz2|/2, the mean of the second pair's pole and zero. The
            // defaults give (3146 + 318)/2 ≈ 1732 Hz.
            return Math.sqrt((computeFp1() + computeFz2()) *
                    (computeFp1() + computeFz2())) * 0.5;
        }
        return boostFreq;
    }

    @Override
    public int getCount() {
        return DefaultSeries.defaultCount(this);
    }

    @Override
    public final Map mapValues(Object key, Object value) {
        // Gain must be positive before it can be converted to dB. Zero, negative or unparseable
        // text clears GainDb instead.
        if (key.equals("Gain")) {
            HashMap<String, String> props = new HashMap<>(1);
            try {
                double dbValue = UnitFormatter.parseValue(value.toString());
                if (dbValue > 0.0) {
                    props.put("GainDb", UnitFormatter.formatScientific(
                            UnitFormatter.voltageToDb(dbValue)));
                } else {
                    props.put("GainDb", "");
                }
            } catch (NumberFormatException ignore) {
                props.put("GainDb", "");
            }
            return props;
        }

        // Any parseable dB value converts; for example, 15 gives 5.6234. Unparseable text clears
        // Gain.
        if (key.equals("GainDb")) {
            HashMap<String, String> props = new HashMap<>(1);
            try {
                double dbValue = UnitFormatter.parseValue(value.toString());
                props.put("Gain", UnitFormatter.formatScientific(
                        UnitFormatter.dbVoltageRatio(dbValue)));
            } catch (NumberFormatException ignore) {
                props.put("Gain", "");
            }
            return props;
        }

        // If the phase is given, the zero and pole frequencies revert to automatic
        if (key.equals("P")) {
            HashMap<String, String> props = new HashMap<>(2);
            props.put("Z1", TheApp.loadString(R.string.WzdInAuto));
            props.put("Z2", TheApp.loadString(R.string.WzdInAuto));
            props.put("P1", TheApp.loadString(R.string.WzdInAuto));
            props.put("P2", TheApp.loadString(R.string.WzdInAuto));
            return props;
        }

        // If any zero or pole frequency changes, the phase reverts to automatic
        if (key.equals("Z1") || key.equals("Z2") || key.equals("P1") || key.equals("P2")) {
            HashMap<String, String> props = new HashMap<>(1);
            props.put("P", TheApp.loadString(R.string.WzdInAuto));
            return props;
        }

        // No other key has a linked entry to update.
        return null;
    }

    @Override
    public final void setValue(String tag, double value) throws CalcException {
        // Zero and negative values are rejected for every tag, frequencies included.
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, tag));
        }

        switch (tag) {
            // Part edits store the value as both Min and Max and return without re-solving. The
            // frequency methods then follow the edited part.
            case "U1":
                transconductance = value;
                return;
            case "R1":
                r1Max = r1Min = value;
                return;
            case "R2":
                r2Max = r2Min = value;
                return;
            case "C1":
                c1Max = c1Min = value;
                return;
            case "C2":
                c2Max = c2Min = value;
                return;
            case "C3":
                c3Max = c3Min = value;
                return;
            // Changing Rfb1 or Rfb2 here does not recompute R1, R2 or the capacitors.
            case "Rfb1":
                rfb1Max = rfb1Min = value;
                return;
            case "Rfb2":
                rfb2Max = rfb2Min = value;
                return;
            // zero1 must stay below its partner pole2.
            case "fz1":
                // Check if zeros is less or equal to pole
                if (value >= pole2) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan2, "fp2",
                            UnitFormatter.formatHertz(pole2)));
                }
                zero1 = value;
                break;
            // fz2 must lie strictly between pole1·Rfb2/(Rfb1+Rfb2) and pole1. With pole1 ≈ 3146 Hz
            // and the default divider, the floor is 3146·10/110 ≈ 286 Hz.
            case "fz2":
                // Check if zeros is less or equal to pole
                if (value >= pole1) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan2, "fp1",
                            UnitFormatter.formatHertz(pole1)));
                }
                // Check the lower limit of fz2 given by the feedback divider
                if (value <= pole1 * rfb2Max / (rfb2Max + rfb1Max)) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatHertz(pole1 * rfb2Max / (rfb2Max + rfb1Max))));
                }
                zero2 = value;
                break;
            // fp1 must lie strictly between zero2 and zero2·(Rfb1+Rfb2)/Rfb2, which is the same
            // divider bound rearranged for the pole. With zero2 ≈ 318 Hz and the default divider,
            // fp1 may go up to about 3.5 kHz.
            case "fp1":
                // Check if poles is greater or equal to zero
                if (value <= zero2) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan2, "fz2",
                            UnitFormatter.formatHertz(zero2)));
                }
                // Check the upper limit of fp1 given by the feedback divider
                if ((rfb1Max + rfb2Max) * zero2 / rfb2Max <= value) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatHertz(zero2 * (rfb1Max + rfb2Max) / rfb2Max)));
                }
                pole1 = value;
                break;
            // fp2 must stay above its partner zero1. After any accepted frequency change,
            // solveFromFrequencies runs with the stored fp0 and writes all parts unrounded.
            case "fp2":
                // Check if poles is greater or equal to zero
                if (value <= zero1) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan2, "fz1",
                            UnitFormatter.formatHertz(zero1)));
                }
                pole2 = value;
                break;

            // fp0 is checked only for being positive. It scales C1, C2 and R1 through k.
            case "fp0":
                fp0 = value;
                break;

            default:
                return;
        }

        // Recompute the components from the frequencies
        solveFromFrequencies(fp0, pole1, pole2, zero1, zero2);
    }

    @Override
    public boolean isVisible(int count) {
        return DefaultSeries.defaultVisible(this, count);
    }

    @Override
    public final Complex[] getSamples(int count, double[] frequencies, Complex[] results) {
        // count is not read. results must have at least as many slots as frequencies, and its
        // entries are replaced.
        int arrayLen = frequencies.length;

        // Without a valid design the response is flat
        if (!hasSolution()) {
            for (int i = 0; i < arrayLen; i++) {
                // Without a valid design every sample is a gain of 1 at 0 degrees.
                results[i] = new Complex(1.0, 0.0);
            }
            return results;
        }

        // Coefficients of the transfer function in powers of the angular frequency
        double coeffA0, coeffA1, coeffA2, coeffB0, coeffB1, coeffB2;
        // These are the time constants of the two zeros and two poles, built from the Max values.
        double tauZ1 = c1Max * r1Max;
        double tauZ2 = (rfb1Max + r2Max) * c3Max;
        double tauP1 = c3Max * (rfb1Max * rfb2Max / (rfb1Max + rfb2Max) + r2Max);
        double tauP2 = r1Max * c1Max * c2Max / (c1Max + c2Max);

        // The numerator is A0(1 + sτz1)(1 + sτz2) = A0 + A1·s + A2·s², and the denominator is
        // s·B0(1 + sτp1)(1 + sτp2). B1 carries a minus sign so that at s = jω the real part of the
        // denominator is ω²·B1.
        coeffA0 = transconductance * rfb2Max;
        coeffA1 = coeffA0 * (tauZ2 + tauZ1);
        coeffA2 = coeffA0 * tauZ2 * tauZ1;

        coeffB0 = (rfb1Max + rfb2Max) * (c1Max + c2Max);
        coeffB1 = -coeffB0 * (tauP1 + tauP2);
        coeffB2 = tauP1 * coeffB0 * tauP2;

        double freq, omega1, omega1Square;
        for (int i = 0; i < arrayLen; i++) {
            freq = frequencies[i];
            omega1 = freq * 6.283185307179586;
            omega1Square = omega1 * omega1;

            // The pair (ω·A1, ω²·A2 − A0) is −j times the numerator at s = jω. The divisor pair
            // ((ω²·B2 − B0)·ω, ω²·B1) is j times the denominator. Dividing by it as real and
            // imaginary parts therefore yields −N(jω)/D(jω).
            results[i] = new Complex(omega1 * coeffA1, omega1Square * coeffA2 - coeffA0);
            results[i] = results[i].divide((omega1Square * coeffB2 - coeffB0) * omega1,
                    omega1Square * coeffB1);
        }

        return results;
    }

    @Override
    public final ArrayList listProperties(boolean bodePlot) {
        ArrayList<Component> props = new ArrayList<>();

        // Show value of each active component
        props.add(new Component(this, "Rfb1", 1, rfb1Min, rfb1Max));
        props.add(new Component(this, "Rfb2", 1, rfb2Min, rfb2Max));
        props.add(new Component(this, "R1", 1, r1Min, r1Max));
        props.add(new Component(this, "R2", 1, r2Min, r2Max));
        props.add(new Component(this, "C1", 4, c1Min, c1Max));
        props.add(new Component(this, "C2", 4, c2Min, c2Max));
        props.add(new Component(this, "C3", 4, c3Min, c3Max));

        props.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOTA))
                .addDetail(TheApp.loadString(R.string.ICTransconductance),
                        UnitFormatter.formatSiemens(transconductance)));

        // Show frequencies
        if (hasSolution()) {
            // These are the averages of the two zeros and the two poles from the series parts. The
            // geometric mean of the two averages is the boost frequency shown on the Bode plot.
            double freqZero = (computeFz1() + computeFz2()) * 0.5;
            double freqPole = (computeFp1() + computeFp2()) * 0.5;
            double freqBoost = boostFreq;

            props.add(new Component(this, "fz", -49,
                    UnitFormatter.formatHertz(freqZero)));
            props.add(new Component(this, "fp", -49,
                    UnitFormatter.formatHertz(freqPole)));

            // Without the Bode plot, gain and phase are sampled at the target boostFreq instead.
            if (bodePlot) {
                freqBoost = Math.sqrt(freqZero * freqPole);
                props.add(new Component(this, "cf", -49,
                        TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(freqBoost))));
                props.add(new Component(this, "pf0", -49,
                        UnitFormatter.formatHertz(computeFp0())));
            }

            // Gain and phase at the boost frequency
            Complex[] samples = getSamples(0, new double[] { freqBoost }, new Complex[1]);
            // A single-point getSamples call; the magnitude is shown both as a ratio and in dB.
            double gain = samples[0].abs();
            props.add(new Component(this, "A", -49,
                    TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatScientific(gain),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));

            double phaseAngle = adjustPhase(samples[0]);
            props.add(new Component(this, "P", -49,
                    TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(phaseAngle))));
            return props;
        }

        // Without a solution, the averages of the stored targets are listed and no gain or phase
        // entry is added.
        double freqZero = (zero1 + zero2) * 0.5;
        double freqPole = (pole1 + pole2) * 0.5;

        props.add(new Component(this, "fz", -49,
                UnitFormatter.formatHertz(freqZero)));
        props.add(new Component(this, "fp", -49,
                UnitFormatter.formatHertz(freqPole)));

        if (bodePlot) {
            double freqBoost = Math.sqrt(freqZero * freqPole);
            props.add(new Component(this, "cf", -49,
                    TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(freqBoost))));
            props.add(new Component(this, "pf0", -49,
                    UnitFormatter.formatHertz(fp0)));
        }

        return props;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][] {
                new float[]{ 1.0f }, new float[]{ 1.0f },
                new float[]{ 1.0f, 1.0f },
                new float[]{ 1.0f }, new float[]{ 1.0f }, new float[]{ 1.0f },
                new float[]{ 1.0f }, new float[]{ 1.0f }
        };
    }

    @Override
    public final ArrayList listElements(boolean bodePlot) {
        ArrayList<StringPair> dict = new ArrayList<>();
        double freq;

        if (!hasSolution()) {
            // A single pair with an empty key stands in for the whole list.
            dict.add(new StringPair("", TheApp.loadString(R.string.SchNoSolution)));
            return dict;
        }

        freq = computeFp0();
        dict.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0), UnitFormatter.formatHertz(freq)));

        double fz1, fz2, fp1, fp2;
        fz1 = computeFz1();
        fz2 = computeFz2();
        fp1 = computeFp1();
        fp2 = computeFp2();
        freq = fz1;
        dict.add(new StringPair(TheApp.loadString(R.string.CtrCompFz1), UnitFormatter.formatHertz(freq)));
        freq = fz2;
        dict.add(new StringPair(TheApp.loadString(R.string.CtrCompFz2), UnitFormatter.formatHertz(freq)));
        freq = fp1;
        dict.add(new StringPair(TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(freq)));
        freq = fp2;
        dict.add(new StringPair(TheApp.loadString(R.string.CtrCompFp2), UnitFormatter.formatHertz(freq)));

        freq = boostFreq;
        if (bodePlot) {
            // sqrt((fz1+fz2)(fp1+fp2))/2 equals the geometric mean of the averaged zero and pole,
            // the same boost frequency that listProperties derives.
            freq = Math.sqrt((fz1 + fz2) * (fp1 + fp2)) * 0.5;
            dict.add(new StringPair(TheApp.loadString(R.string.CtrFboost), UnitFormatter.formatHertz(freq)));
        }

        // Gain is displayed at boost frequency
        Complex[] samples = getSamples(0, new double[] { freq }, new Complex[1]);
        // Gain and phase come from one sample at the chosen frequency, passed through the same
        // adjustPhase as listProperties.
        double gain = samples[0].abs();
        dict.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));

        double phaseAngle = adjustPhase(samples[0]);
        dict.add(new StringPair(TheApp.loadString(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(phaseAngle)));

        return dict;
    }

    @Override
    public final ArrayList listChildren(boolean bodePlot) {
        // The list starts from the schematic and adds a Bode sketch: a framed axis pair, two
        // grid-coloured curves, vertical frequency markers and arrowed spans.
        ArrayList children = buildSchematic();

        // Bode plot sketch
        children.add(new ArrowedLine(Shape.colorFrame,
                new float[] { 25, 25, 475 },
                new float[] { 575, 400, 400 }).withArrows(2, 2));

        children.add(new Line(Shape.colorGrid,
                new float[] { 25, 175, 200, 300, 325, 425 },
                new float[] { 575, 500, 500, 550, 550, 500 }));
        children.add(new Line(Shape.colorGrid,
                new float[] { 25, 150, 225, 275, 350, 425 },
                new float[] { 425, 425, 487, 487, 425, 425 }));
        if (bodePlot) {
            children.add(new Line(Shape.colorAxis, 0.1f,
                    new float[] { 175, 375 },
                    new float[] { 500, 400 }));
        }

        // Frequency markers
        children.add(new Line(Shape.colorAxis, 0.1f,
                new float[] { 175, 175 },
                new float[] { 400, 500 }));
        children.add(new Line(Shape.colorAxis, 0.1f,
                new float[] { 200, 200 },
                new float[] { 400, 500 }));
        children.add(new Line(Shape.colorAxis, 0.1f,
                new float[] { 300, 300 },
                new float[] { 400, 550 }));
        children.add(new Line(Shape.colorAxis, 0.1f,
                new float[] { 325, 325 },
                new float[] { 400, 550 }));

        children.add(new Line(Shape.colorAxis, 0.1f,
                new float[] { 225, 275 },
                new float[] { 425, 425 }));

        children.add(new ArrowedLine(Shape.colorFrame, 0.1f,
                new float[] { 250, 250 },
                new float[] { 400, 525 }).withArrows(2, 2));
        children.add(new ArrowedLine(Shape.colorFrame, 0.1f,
                new float[] { 250, 250 },
                new float[] { 425, 487 }).withArrows(2, 2));

        // Show phase and frequency numbers
        if (bodePlot) {
            // In Bode mode the labels carry tags such as fz1, fp0, pf0 and cf, matching the names
            // findProperty and listProperties produce. Otherwise fixed text shows the formula
            // behind each corner frequency.
            children.add(new TextLabel("fz1", 175, 410, ">fz1", 2));
            children.add(new TextLabel("fz2", 200, 435, ">fz2", 2));
            children.add(new TextLabel("fp1", 300, 435, ">fp1", 2));
            children.add(new TextLabel("fp2", 325, 410, ">fp2", 2));
            children.add(new TextLabel("fp0", 375, 405, ">fp0", 2));
            children.add(new TextLabel("pf0", 375, 435, 2));
            children.add(new TextLabel("cf", 200, 560));
        } else {
            children.add(new TextLabel(175, 410, "fz1", 2));
            children.add(new TextLabel(200, 435, "fz2", 2));
            children.add(new TextLabel(175, 480, "[Rfb1+R2] C3", 1));
            children.add(new TextLabel(200, 510, "R1 C1", 2));
            children.add(new TextLabel(300, 435, "fp1", 2));
            children.add(new TextLabel(325, 410, "fp2", 2));
            children.add(new TextLabel(300, 555, "[R2+(Rfb1||Rfb2)] C3", 1));
            children.add(new TextLabel(325, 555, "R1 C2"));
            children.add(new TextLabel(225, 530, "fboost", 2));
            children.add(new TextLabel(75, 580, "C1 >> C2, C1 >> C3"));
        }
        // The tags fz, fp, A and P match the entries that listProperties adds.
        children.add(new TextLabel("fz", 187, 375, 2));
        children.add(new TextLabel("fp", 318, 375, 2));
        children.add(new TextLabel("A", 250, 350, 2));
        children.add(new TextLabel("P", 250, 325, 2));
        return children;
    }

    @Override
    public final void computeAll(double[] seriesR, double[] seriesC, double[] seriesL) {
        // With manual design the zeros and poles are kept
        if (isManual()) {
            // Mid-band frequency from the current zeros and poles
            double midFreq = boostFreq * Math.sqrt(pole1 * pole1 + boostFreq * boostFreq) *
                    Math.sqrt(pole2 * pole2 + boostFreq * boostFreq) * zero1 * zero2 * gainLinear /
                    (pole1 * pole2 * Math.sqrt(zero1 * zero1 + boostFreq * boostFreq) *
                            Math.sqrt(zero2 * zero2 + boostFreq * boostFreq));
            // Manual mode derives fp0 from the gain at the boost frequency with the same
            // expression as solveDesign, and stores it for later setValue calls. The parts are
            // then solved and their Max values rounded to the series.
            fp0 = midFreq;
            solveFromFrequencies(midFreq, pole1, pole2, zero1, zero2);
            // Adjust components to their base series
            c1Max = ESeries.roundToNearest(c1Min, seriesC);
            c2Max = ESeries.roundToNearest(c2Min, seriesC);
            c3Max = ESeries.roundToNearest(c3Min, seriesC);
            r1Max = ESeries.roundToNearest(r1Min, seriesR);
            r2Max = ESeries.roundToNearest(r2Min, seriesR);
        } else {
            // Automatic mode places all zeros and poles from the boost frequency, phase and
            // divider. seriesL is not read in either branch.
            solveDesign(seriesR, seriesC);
        }
    }

    @Override
    public final void sweepAll(double[] seriesR, double[] seriesC, double[] seriesL) {
        // Adjust components to their base series
        rfb1Max = ESeries.roundToNearest(rfb1Min, seriesR);
        rfb2Max = ESeries.roundToNearest(rfb2Min, seriesR);
        r1Max = ESeries.roundToNearest(r1Min, seriesR);
        r2Max = ESeries.roundToNearest(r2Min, seriesR);
        c1Max = ESeries.roundToNearest(c1Min, seriesC);
        c2Max = ESeries.roundToNearest(c2Min, seriesC);
        c3Max = ESeries.roundToNearest(c3Min, seriesC);
    }

    @Override
    public final void setSweep(String tag, double value, double[] seriesR, double[] seriesC,
                         double[] seriesL) throws CalcException {
        // Manual designs keep their zeros and poles while the divider changes. Automatic designs
        // run solveDesign again with the new divider.
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, tag));
        }
        if (isManual()) {
            applyFeedbackDirect(tag, value, seriesR, seriesC);
        } else {
            applyFeedbackRecalc(tag, value, seriesR, seriesC);
        }
    }
}
