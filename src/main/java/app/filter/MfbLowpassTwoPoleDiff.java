/*
 * Designs, rounds and analyses a two-pole active lowpass stage built around one op-amp, with a .1
 * half (R1.1, R2.1, R3.1, C1.1, C2.1) and a mirrored .2 half (R1.2, R2.2, R3.2, C1.2, C2.2).
 * loadProperties stores the target gain, corner frequency, Q and input resistance. computeAll or
 * setSweep then writes exact design values into the *Target fields and E-series rounded values
 * into the plain fields, and the tune searches may replace those with a better-scoring rounded
 * set. The gain, Q, frequency, response and netlist methods read only the rounded fields. So
 * loadProperties must run before any design call, and a design call must run before any analysis.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.CalcException;
import model.Choice;
import model.Component;
import model.Message;
import model.OhmUnit;
import model.ESeries;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Acts both as a Solver, choosing parts, and as a Simulation, supplying curves and a netlist. Both
 * halves are sized from the same gain, q and ω0 with the same formulas, so in the ideal design
 * their R2/R1 ratios, Q and natural frequency match.
 */
final class MfbLowpassTwoPoleDiff extends FilterStage implements Solver, Simulation {
    /**
     * Design targets, filled by loadProperties. freqFactor is derived from q there and multiplies
     * cornerFreq to give the ω0 that every design path uses. inputResistance holds 1000 until
     * properties are loaded.
     */
    private double cornerFreq, freqFactor, q, gain, inputResistance = 1000;
    /**
     * Rounded part values, in ohms and farads, that every gain, Q, frequency and response
     * calculation reads; each stays -1 until a design, setValue or tuning call fills it.
     */
    private double r11 = -1, r21 = -1, r31 = -1, c11 = -1, c21 = -1, r12 = -1, r22 = -1, r32 = -1, c12 = -1, c22 = -1;
    /**
     * Exact values the rounded fields were taken from. findProperty and listProperties report
     * both, and setSweep and sweepAll round from these.
     */
    private double r11Target = -1, r21Target = -1, r31Target = -1, c11Target = -1,
            c21Target = -1, r12Target = -1, r22Target = -1, r32Target = -1, c12Target = -1, c22Target = -1;

    /**
     * Builds a fixed schematic: the .1 parts sit at positive y and the .2 parts at the mirrored
     * negative y. The five text labels G, F, Q, F3 and Rin use the same names as the text
     * Components that listProperties returns.
     */
    static ArrayList buildLayout() {
        ArrayList elements = new ArrayList();
        elements.add(new CompositeShape(425, 50, Shape.opAmp, "U1", 50, -15, 50, -100));
        elements.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1.1", 0, 20, 0, -35));
        elements.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R1.2", 0, 20, 0, -35));
        elements.add(new CompositeShape(300, 150, Shape.resistorHorizontal, "R2.1", 0, 20, 0, -35));
        elements.add(new CompositeShape(300, -150, Shape.resistorHorizontal, "R2.2", 0, 20, 0, -35));
        elements.add(new CompositeShape(300, 25, Shape.resistorHorizontal, "R3.1", 0, 20, 0, -35));
        elements.add(new CompositeShape(300, -50, Shape.resistorHorizontal, "R3.2", 0, 20, 0, -35));
        elements.add(new CompositeShape(175, 125, Shape.capacitorVertical, "C1.1", 10, 0, 10, -40));
        elements.add(new CompositeShape(175, -100, Shape.capacitorVertical, "C1.2", 10, 0, 10, -40));
        elements.add(new CompositeShape(375, 100, Shape.capacitorVertical, "C2.1", 25, -10, 25, -30));
        elements.add(new CompositeShape(375, -100, Shape.capacitorVertical, "C2.2", 25, -10, 25, -30));
        elements.add(new CompositeShape(175, 0, Shape.groundHorizontal));
        elements.add(new CompositeShape(375, -150, Shape.groundHorizontalReversed));
        elements.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        elements.add(new Line(new float[]{0, 50}, new float[]{-150, -150}));
        elements.add(new Line(new float[]{150, 275, 275}, new float[]{150, 150, 25}));
        elements.add(new Line(new float[]{150, 275, 275}, new float[]{-150, -150, -50}));
        elements.add(new Line(new float[]{175, 175}, new float[]{75, -75}));
        elements.add(new Line(new float[]{375, 375}, new float[]{-25, -75}));
        elements.add(new Line(new float[]{375, 375}, new float[]{25, 50}));
        elements.add(new Line(new float[]{375, 375, 575, 625}, new float[]{125, 150, 150, 150}));
        elements.add(new Line(new float[]{575, 575}, new float[]{0, 150}));
        elements.add(new Junction(175, 150));
        elements.add(new Junction(175, 0));
        elements.add(new Junction(175, -150));
        elements.add(new Junction(275, 150));
        elements.add(new Junction(275, -150));
        elements.add(new Junction(375, 150));
        elements.add(new Junction(375, 25));
        elements.add(new Junction(375, -50));
        elements.add(new Junction(375, -150));
        elements.add(new Junction(575, 150));
        elements.add(new TextLabel("G", 100, -225));
        elements.add(new TextLabel("F", 100, -250));
        elements.add(new TextLabel("Q", 100, -275));
        elements.add(new TextLabel("F3", 100, -300));
        elements.add(new TextLabel("Rin", 100, -325));
        return elements;
    }

    /**
     * Reports two input-resistance figures. rDiff is R1.2 + R2.2, and the first figure is
     * R1.1·rDiff/(R2.2 + rDiff). Take the gain-2, Rin-1000 design from computeAll (R1.1 ≈ 1667,
     * R1.2 ≈ 333, R2.2 ≈ 667): both figures come to 1000 Ω.
     */
    private String formatRinDiff() {
        double rDiff = r12 + r22;
        return TheApp.formatString(R.string.FltSchRin2, UnitFormatter.formatResistance(rDiff * r11 / (r22 + rDiff)),
                UnitFormatter.formatResistance(rDiff));
    }

    /**
     * DC gain from the rounded parts: (1 + R2.1/R1.1) times the divider R2.2/(R1.2 + R2.2). With
     * computeAll's sizing the gain terms cancel, since (1 + g)·g/(1 + g) = g; for g = 2 that is
     * 3·667/1000 = 2.
     */
    @Override
    final double nominalGain() {
        double result = 1 + r21 / r11;
        return result * (r22 / (r12 + r22));
    }

    /**
     * Q of the .1 half only: sqrt(C1.1·C2.1·R2.1·R3.1) divided by C2.1·(R2.1·R3.1/R1.1 + R2.1 +
     * R3.1). The .2 half does not enter. With the exact values from computeAll's ideal path it
     * returns the requested q.
     */
    private double computeQ() {
        double result = Math.sqrt(c11 * c21 * r21 * r31);
        result /= c21 * (r21 / r11 * r31 + r21 + r31);
        return result;
    }

    /**
     * Natural frequency in hertz of the .2 half, 1/(2π·sqrt(R2.2·R3.2·C1.2·C2.2)). It is shown
     * after the .1 figure in the F and F3 texts.
     */
    private double getAltNaturalFreq() {
        return 1 / (Math.sqrt(r22 * r32 * c12 * c22) * 6.283185307179586);
    }

    /**
     * Despite the name, returns the natural frequency in hertz of the .1 half,
     * 1/(2π·sqrt(R2.1·R3.1·C1.1·C2.1)). The exact ideal design makes it cornerFreq·freqFactor.
     */
    @Override
    final double computePeakQ() {
        return 1 / (Math.sqrt(r21 * r31 * c11 * c21) * 6.283185307179586);
    }

    /**
     * Passes the nominal gain, the .1 half frequency and the .1 half Q to the inherited percentOf.
     * The result is reported as the op-amp's minimum GBW and is also the GBW given to the OpAmp in
     * getCircuit.
     */
    private double computeGbw() {
        return percentOf(nominalGain(), computePeakQ(), computeQ());
    }

    /**
     * Both half frequencies are multiplied by the same factor, which comes from the single Q
     * passed in; callers pass the .1 half Q.
     */
    private String formatFreq3dB(double peakQ, double altNaturalFreq, double q) {
        double factor = q3dBFactor(q);
        return TheApp.formatString(R.string.FltSchFreq3dB1, UnitFormatter.formatHertz(peakQ * factor) + " / "
                + UnitFormatter.formatHertz(altNaturalFreq * factor));
    }

    private String formatCutoffFreq(double peakQ, double altNaturalFreq) {
        return TheApp.formatString(R.string.FltSchCutoffFreq1, UnitFormatter.formatHertz(peakQ) + " / "
                + UnitFormatter.formatHertz(altNaturalFreq));
    }

    /**
     * Registers the five input entries. loadProperties later reads Gain, Freq, Q and Rin back by
     * these keys; GainDb is not read there.
     */
    MfbLowpassTwoPoleDiff(int stage) {
        super(FilterType2.LowpassTwoPoleMultipleFeedbackDiff, stage);
        AbstractMap propertySet = getPropertySet();
        propertySet.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
        propertySet.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        propertySet.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1e9));
        propertySet.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50.0));
        propertySet.put("Rin", new Message(3, R.string.FltInRin, "120", 1.0, 1e6));
    }

    /**
     * Returns a freshly built layout list on every call.
     */
    @Override
    public final ArrayList listChildren(boolean ordered) {
        return buildLayout();
    }

    /**
     * Designs the whole stage from the loaded targets. The resistors come first: R1.2 + R2.2
     * equals the requested input resistance, and R2.1/R1.1 = R2.2/R1.2 = gain. For gain 2 and Rin
     * 1000, rAll = 333.3, so R1.2 = 333.3, R2.2 = 666.7, R1.1 = 1666.7 and R2.1 = 3333.3.
     */
    @Override
    public final void computeAll(double[] resistorValues, double[] capacitorValues, double[] spareValues) {
        double rAll = inputResistance / (gain + 1);
        r12 = r12Target = rAll;
        r22 = r22Target = rAll * gain;
        // R1.1 = rAll·(2g + 1) makes R2.2 = R2.1/(2g + 1); setSweep rebuilds the resistors from a
        // swept one using this same relation.
        r11 = r11Target = rAll * (gain * 2 + 1);
        r21 = r21Target = gain * r11Target;
        // The resistors are rounded before the capacitor branch, so the tuned path below designs
        // around the resistor values that will actually be used.
        r11 = ESeries.roundToNearest(r11Target, resistorValues);
        r21 = ESeries.roundToNearest(r21Target, resistorValues);
        r12 = ESeries.roundToNearest(r12Target, resistorValues);
        r22 = ESeries.roundToNearest(r22Target, resistorValues);
        // ω0 is in rad/s. seriesReactance is 1/(q·ω0) and omegaReciprocalSquared is 1/ω0²; the
        // capacitor formulas here, in setSweep and in the tune searches are built from these two.
        double omega0 = cornerFreq * 6.283185307179586 * freqFactor;
        double seriesReactance = 1 / (q * omega0);
        double omegaReciprocalSquared = 1 / (omega0 * omega0);
        // With both series lists present, the .1 half's ideal C2.1 and R3.1 are computed from the
        // rounded R2.1 and handed to tuneQSearchB. That search picks R3.1 and the capacitors of
        // both halves, and this method returns without taking the plain path below.
        if (resistorValues != null && capacitorValues != null) {
            double idealC21 = seriesReactance / (2 * r21);
            double idealR31 = (seriesReactance / idealC21 - r21) / (gain + 1);
            tuneQSearchB(omega0, omegaReciprocalSquared / (r21 * idealC21 * idealR31), idealC21, idealR31,
                    resistorValues, capacitorValues);
            return;
        }
        // Ideal design of each half: C2 = 1/(2·q·ω0·R2), so seriesReactance/C2 is 2·R2 and R3 =
        // R2/(g + 1). C1 = 1/(ω0²·C2·R2·R3) then fixes the natural frequency at ω0. computeQ
        // reduces to q because C2·((g + 1)·R3 + R2) = C2·2·R2 = 1/(q·ω0).
        c21Target = seriesReactance / (r21Target * 2);
        r31Target = (seriesReactance / c21Target - r21Target) / (gain + 1);
        c11Target = omegaReciprocalSquared / (c21Target * r21Target * r31Target);
        c22Target = seriesReactance / (2 * r22Target);
        r32Target = (seriesReactance / c22Target - r22Target) / (gain + 1);
        c12Target = omegaReciprocalSquared / (c22Target * r22Target * r32Target);
        // Only the capacitors and the R3 values are rounded here; the *Target fields keep the
        // exact design.
        c11 = ESeries.roundToNearest(c11Target, capacitorValues);
        c21 = ESeries.roundToNearest(c21Target, capacitorValues);
        c12 = ESeries.roundToNearest(c12Target, capacitorValues);
        c22 = ESeries.roundToNearest(c22Target, capacitorValues);
        r31 = ESeries.roundToNearest(r31Target, resistorValues);
        r32 = ESeries.roundToNearest(r32Target, resistorValues);
    }

    // Steps R3.2 down through the series and keeps the set whose rounded parts best match the target Q and frequency.
    private void tuneQSearchA(double omega0, double c12Ideal, double c22Ideal, double r32Ideal,
                              double[] resistorValues, double[] capacitorValues) {
        // Rebuilds the .1 half's ideal C2.1, R3.1 and C1.1 from the current rounded R1.1 and R2.1,
        // so that half can be rescaled together with each R3.2 candidate.
        double seriesReactance = 1 / (q * omega0);
        double r22 = this.r22;
        // r32Weight and r32Norm make capScale2 equal 1 when R3.2 is at its ideal. Dividing C2.2 by
        // capScale2 and scaling C1.2 by capScale2/scale keeps R3.2·C1.2·C2.2 unchanged. It also
        // keeps C2.2·((R2.2/R1.2 + 1)·R3.2 + R2.2) unchanged, so the .2 half's natural frequency
        // and Q are preserved before rounding.
        double r32Weight = (r22 / r12 + 1) * r32Ideal;
        double r21 = this.r21;
        double r32Norm = r22 + r32Weight;
        double gain1 = r21 / r11 + 1;
        double c21Ideal = seriesReactance / (2 * r21);
        double r31Ideal = (seriesReactance / c21Ideal - r21) / gain1;
        double c11Ideal = 1 / (omega0 * omega0) / (r21 * c21Ideal * r31Ideal);
        // The iterator is started from 1.2 × the ideal R3.2, and each pass takes
        // stepper.previous(). The loop ends after the first candidate at or below 5 % of the
        // ideal.
        ESeries.ValueIterator stepper = ESeries.ceilingIterator(r32Ideal * 1.2, resistorValues);
        double bestError = Double.MAX_VALUE;
        double lowest = 0.05 * r32Ideal;
        double r32Value;
        do {
            r32Value = stepper.previous();
            double scale = r32Value / r32Ideal;
            // For example, a candidate 20 % below ideal gives scale 0.8. capScale2 then lies
            // between 0.8 and 1, depending on how much of r32Norm the R3.2 term carries; C2.2
            // grows by 1/capScale2 and C1.2 by capScale2/0.8.
            double capScale2 = (scale * r32Weight + r22) / r32Norm;
            double c22Value = c22Ideal / capScale2;
            double c12Value = capScale2 * c12Ideal / scale;
            double c22Rounded = ESeries.roundToNearest(c22Value, capacitorValues);
            double c12Rounded = ESeries.roundToNearest(c12Value, capacitorValues);
            double r31Value = scale * r31Ideal;
            // The .1 half moves by the same scale. Its capScale1 is built the same way from R2.1
            // and the .1 gain term, so R3.1 and its capacitors follow the R3.2 candidate.
            double capScale1 = (r31Value * gain1 + r21) / (r21 + r31Ideal * gain1);
            double c21Value = c21Ideal / capScale1;
            double c11Value = capScale1 * c11Ideal / scale;
            double c21Rounded = ESeries.roundToNearest(c21Value, capacitorValues);
            double c11Rounded = ESeries.roundToNearest(c11Value, capacitorValues);
            double r31Rounded = ESeries.roundToNearest(r31Value, resistorValues);
            // The score uses the .1 half alone, with all its parts rounded. It is the relative
            // error of (natural frequency × q3dBFactor of the achieved Q) against cornerFreq, plus
            // the relative error of the achieved Q against q. A set hitting both exactly scores 0.
            double sqrt = Math.sqrt(r21 * r31Rounded * c11Rounded * c21Rounded);
            double qValue = sqrt / ((r21 / r11 * r31Rounded + r21 + r31Rounded) * c21Rounded);
            double cost = Math.abs(1 / (Math.sqrt(r21 * r31Rounded * c11Rounded * c21Rounded) * 6.283185307179586)
                    * q3dBFactor(qValue) / cornerFreq - 1) + Math.abs(qValue / q - 1);
            // Using <= lets a later candidate with an equal score replace an earlier one. Both
            // halves' targets and rounded values are written together, so they always come from
            // the same candidate; R3.2 is stored as the candidate itself, not rounded again.
            if (cost <= bestError) {
                c12Target = c12Value;
                c22Target = c22Value;
                c12 = c12Rounded;
                c22 = c22Rounded;
                r32Target = r32Value;
                this.r32 = r32Value;
                c11Target = c11Value;
                c21Target = c21Value;
                c11 = c11Rounded;
                c21 = c21Rounded;
                r31Target = r31Value;
                this.r31 = r31Rounded;
                bestError = cost;
            }
        }
        while (r32Value > lowest);
    }

    // Steps R3.1 down through the series and keeps the set whose rounded parts best match the target Q and frequency.
    private void tuneQSearchB(double omega0, double c11Ideal, double c21Ideal, double r31Ideal,
                              double[] resistorValues, double[] capacitorValues) {
        double seriesReactance = 1 / (q * omega0);
        double r21 = this.r21;
        // Uses the scheme of tuneQSearchA with the halves swapped. r31Weight and r31Norm make
        // capScale1 equal 1 at the ideal R3.1, and the .2 half's ideal parts are rebuilt from the
        // rounded R1.2 and R2.2.
        double r31Weight = (r21 / r11 + 1) * r31Ideal;
        double r22 = this.r22;
        double r31Norm = r21 + r31Weight;
        double gain2 = r22 / r12 + 1;
        double c22Ideal = seriesReactance / (2 * r22);
        double r32Ideal = (seriesReactance / c22Ideal - r22) / gain2;
        double c12Ideal = 1 / (omega0 * omega0) / (r22 * c22Ideal * r32Ideal);
        // Starts the iterator from 1.2 × the ideal R3.1 and steps with previous() until a
        // candidate is at or below 5 % of the ideal.
        ESeries.ValueIterator stepper = ESeries.ceilingIterator(r31Ideal * 1.2, resistorValues);
        double bestError = Double.MAX_VALUE;
        double lowest = 0.05 * r31Ideal;
        double r31Value;
        do {
            r31Value = stepper.previous();
            double scale = r31Value / r31Ideal;
            double capScale1 = (scale * r31Weight + r21) / r31Norm;
            double c21Value = c21Ideal / capScale1;
            double c11Value = capScale1 * c11Ideal / scale;
            double c21Rounded = ESeries.roundToNearest(c21Value, capacitorValues);
            double c11Rounded = ESeries.roundToNearest(c11Value, capacitorValues);
            // The score takes the candidate R3.1 unrounded, with the rounded C1.1 and C2.1, and is
            // formed as in tuneQSearchA: frequency error plus Q error of the .1 half.
            double sqrt = Math.sqrt(r21 * r31Value * c11Rounded * c21Rounded);
            double qValue = sqrt / ((r21 / r11 * r31Value + r21 + r31Value) * c21Rounded);
            double cost = Math.abs(1 / (Math.sqrt(r21 * r31Value * c11Rounded * c21Rounded) * 6.283185307179586)
                    * q3dBFactor(qValue) / cornerFreq - 1) + Math.abs(qValue / q - 1);
            // The .2 half is computed only for a winning candidate. R3.2 moves by the same scale,
            // and C2.2, C1.2 and R3.2 are rounded here, so the .2 half never affects which
            // candidate wins.
            if (cost <= bestError) {
                c11Target = c11Value;
                c21Target = c21Value;
                c11 = c11Rounded;
                c21 = c21Rounded;
                r31Target = r31Value;
                this.r31 = r31Value;
                double r32Value = scale * r32Ideal;
                double capScale2 = (r32Value * gain2 + r22) / (r22 + r32Ideal * gain2);
                double c22Value = c22Ideal / capScale2;
                double c12Value = capScale2 * c12Ideal / scale;
                double c22Rounded = ESeries.roundToNearest(c22Value, capacitorValues);
                double c12Rounded = ESeries.roundToNearest(c12Value, capacitorValues);
                double r32Rounded = ESeries.roundToNearest(r32Value, resistorValues);
                c12Target = c12Value;
                c22Target = c22Value;
                c12 = c12Rounded;
                c22 = c22Rounded;
                r32Target = r32Value;
                this.r32 = r32Rounded;
                bestError = cost;
            }
        }
        while (r31Value > lowest);
    }

    /**
     * Sets one named part exactly, target and rounded alike, and re-derives no other part. The
     * stage can therefore drift from the loaded gain, Q and frequency. Zero or negative values
     * throw, and unknown names change nothing.
     */
    @Override
    public final void setValue(String name, double value) throws CalcException {
        if (value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        switch (name) {
            case "C1.1":
                c11Target = value;
                c11 = value;
                break;
            case "C1.2":
                c12Target = value;
                c12 = value;
                break;
            case "C2.1":
                c21Target = value;
                c21 = value;
                break;
            case "C2.2":
                c22Target = value;
                c22 = value;
                break;
            case "R1.1":
                r11Target = value;
                r11 = value;
                break;
            case "R1.2":
                r12Target = value;
                r12 = value;
                break;
            case "R2.1":
                r21Target = value;
                r21 = value;
                break;
            case "R2.2":
                r22Target = value;
                r22 = value;
                break;
            case "R3.1":
                r31Target = value;
                r31 = value;
                break;
            case "R3.2":
                r32Target = value;
                r32 = value;
                break;
            default:
                break;
        }
    }

    /**
     * Fixes one part at the given value and re-derives the others so the loaded Q and frequency
     * still hold. Capacitor and R3 cases start from the ideal values implied by the current
     * rounded resistors. R1/R2 cases rebuild all four gain resistors from the swept one and the
     * gain. Zero or negative values throw before anything changes.
     */
    @Override
    public final void setSweep(String parameter, double value, double[] resistorValues, double[] capacitorValues,
                               double[] spareValues) throws CalcException {
        if (value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, parameter));
        double baseOmega = cornerFreq * 6.283185307179586;
        double omega0 = freqFactor * baseOmega;
        double seriesReactance = 1 / (q * omega0);
        double omegaReciprocalSquared = 1 / (omega0 * omega0);
        switch (parameter) {
            // For C1.1, ratio is the new C1.1 over its ideal. The ideal R3.1 equals
            // R2.1·R1.1/(R2.1 + R1.1), so r31Scale reduces to 2·ratio − 1, and C1.1 must exceed
            // half its ideal. With ratio 3, r31Scale is 5: R3.1 becomes ideal/5 and C2.1 becomes
            // ideal·5/3, leaving R3.1·C1.1·C2.1 and the frequency unchanged.
            case "C1.1": {
                double r21 = this.r21;
                double c21Ideal = seriesReactance / (r21 * 2);
                double r11 = this.r11;
                double r31Ideal = (seriesReactance / c21Ideal - r21) / (r21 / r11 + 1);
                double ratio = value / (omegaReciprocalSquared / (c21Ideal * r21 * r31Ideal));
                double ratioMinusOne = ratio - 1;
                double r31Scale = ratio + r31Ideal * ratioMinusOne * (1 / r21 + 1 / r11);
                // Once the .1 scale is valid, the .2 half is rescaled by the same ratio. Its
                // r32Scale is formed the same way, and C1.2 becomes ratio × its ideal.
                if (!(r31Scale <= 0)) {
                    double r22 = this.r22;
                    double c22Ideal = seriesReactance / (2 * r22);
                    double r12 = this.r12;
                    double r32Ideal = (seriesReactance / c22Ideal - r22) / (r22 / r12 + 1);
                    double r32Scale = ratio + ratioMinusOne * r32Ideal * (1 / r22 + 1 / r12);
                    c21Target = c21Ideal * r31Scale / ratio;
                    r31Target = r31Ideal / r31Scale;
                    c11Target = value;
                    c22Target = c22Ideal * r32Scale / ratio;
                    r32Target = r32Ideal / r32Scale;
                    c12Target = ratio * (omegaReciprocalSquared / (c22Ideal * r22 * r32Ideal));
                    break;
                }
                // The bound in the message is exactly half the ideal C1.1, the value at which
                // r31Scale reaches 0.
                throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                        UnitFormatter.formatFarad((r21 + r11) * omegaReciprocalSquared / (r11 * r21 * seriesReactance))));
            }
            // Mirror of the C1.1 case, with the .2 half driving. The ratio comes from C1.2, and
            // the .1 half follows by the same ratio.
            case "C1.2": {
                double r22 = this.r22;
                double c22Ideal = seriesReactance / (r22 * 2);
                double r12 = this.r12;
                double r32Ideal = (seriesReactance / c22Ideal - r22) / (r22 / r12 + 1);
                double ratio = value / (omegaReciprocalSquared / (c22Ideal * r22 * r32Ideal));
                double ratioMinusOne = ratio - 1;
                double r32Scale = ratio + r32Ideal * ratioMinusOne * (1 / r22 + 1 / r12);
                if (!(r32Scale <= 0)) {
                    double r21 = this.r21;
                    double c21Ideal = seriesReactance / (2 * r21);
                    double r11 = this.r11;
                    double r31Ideal = (seriesReactance / c21Ideal - r21) / (r21 / r11 + 1);
                    double r31Scale = ratio + ratioMinusOne * r31Ideal * (1 / r21 + 1 / r11);
                    c22Target = c22Ideal * r32Scale / ratio;
                    r32Target = r32Ideal / r32Scale;
                    c12Target = value;
                    c21Target = c21Ideal * r31Scale / ratio;
                    r31Target = r31Ideal / r31Scale;
                    c11Target = ratio * (omegaReciprocalSquared / (c21Ideal * r21 * r31Ideal));
                    break;
                }
                throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                        UnitFormatter.formatFarad((r22 + r12) * omegaReciprocalSquared / (r12 * r22 * seriesReactance))));
            }
            // For C2.1, ratio is ideal/new, and r31Scale again reduces to 2·ratio − 1. C2.1 must
            // therefore stay below twice its ideal, which is the seriesReactance/R2.1 bound in the
            // message. With C2.1 at half its ideal, ratio is 2 and r31Scale is 3: R3.1 triples and
            // C1.1 becomes ideal·2/3, so R3.1·C1.1·C2.1 is unchanged.
            case "C2.1": {
                double r21 = this.r21;
                double c21Ideal = seriesReactance / (r21 * 2);
                double r11 = this.r11;
                double r31Ideal = (seriesReactance / c21Ideal - r21) / (r21 / r11 + 1);
                double c11Ideal = omegaReciprocalSquared / (c21Ideal * r21 * r31Ideal);
                double ratio = c21Ideal / value;
                double r31Scale = (r21 * ratio - r21) / ((r21 / r11 + 1) * r31Ideal) + ratio;
                if (r31Scale <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatFarad(seriesReactance / this.r21)));
                }
                double r22 = this.r22;
                double c22Ideal = seriesReactance / (2 * r22);
                double r12 = this.r12;
                double r32Ideal = (seriesReactance / c22Ideal - r22) / (r22 / r12 + 1);
                double r32Scale = (r22 * ratio - r22) / ((r22 / r12 + 1) * r32Ideal) + ratio;
                r31Target = r31Ideal * r31Scale;
                c11Target = c11Ideal * ratio / r31Scale;
                c21Target = value;
                r32Target = r32Ideal * r32Scale;
                c12Target = omegaReciprocalSquared / (c22Ideal * r22 * r32Ideal) * ratio / r32Scale;
                c22Target = c22Ideal / ratio;
                break;
            }
            // Mirror of the C2.1 case, with the .2 half driving and the .1 half scaled by the same
            // ratio.
            case "C2.2": {
                double r22 = this.r22;
                double c22Ideal = seriesReactance / (r22 * 2);
                double r12 = this.r12;
                double r32Ideal = (seriesReactance / c22Ideal - r22) / (r22 / r12 + 1);
                double c12Ideal = omegaReciprocalSquared / (c22Ideal * r22 * r32Ideal);
                double ratio = c22Ideal / value;
                double r32Scale = (r22 * ratio - r22) / ((r22 / r12 + 1) * r32Ideal) + ratio;
                if (r32Scale <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatFarad(seriesReactance / this.r22)));
                }
                double r21 = this.r21;
                double c21Ideal = seriesReactance / (2 * r21);
                double r11 = this.r11;
                double r31Ideal = (seriesReactance / c21Ideal - r21) / (r21 / r11 + 1);
                double r31Scale = (r21 * ratio - r21) / ((r21 / r11 + 1) * r31Ideal) + ratio;
                r32Target = r32Ideal * r32Scale;
                c12Target = c12Ideal * ratio / r32Scale;
                c22Target = value;
                r31Target = r31Ideal * r31Scale;
                c11Target = omegaReciprocalSquared / (c21Ideal * r21 * r31Ideal) * ratio / r31Scale;
                c21Target = c21Ideal / ratio;
                break;
            }
            // Sweeping R1.1 rebuilds all four gain resistors with computeAll's ratios: R2.1 =
            // g·R1.1, R2.2 = R2.1/(2g + 1) and R1.2 = R2.2/g. For g = 2 and R1.1 = 2000 this gives
            // R2.1 = 4000, R2.2 = 800 and R1.2 = 400. The R3 targets are assigned inside the C1
            // expressions.
            case "R1.1": {
                r11Target = value;
                double gain = this.gain;
                double r21New = value * gain;
                r21Target = r21New;
                double c21Ideal = seriesReactance / (r21New * 2);
                c21Target = c21Ideal;
                c11Target = omegaReciprocalSquared / (c21Ideal * r21New * (r31Target =
                        (seriesReactance / c21Ideal - r21New) / (gain + 1)));
                double r22New = r21New / (gain * 2 + 1);
                r22Target = r22New;
                double r12New = r12Target = r22New / gain;
                double c22Ideal = seriesReactance / (2 * r22New);
                c22Target = c22Ideal;
                c12Target = omegaReciprocalSquared / (c22Ideal * r22New * (r32Target =
                        (seriesReactance / c22Ideal - r22New) / (gain + 1)));
                // With both series lists, R1.1 stays exact and the other three gain resistors are
                // rounded. tuneQSearchB then picks the R3 and capacitor values, and the return
                // skips the final rounding block. Without the lists, break falls through to that
                // block.
                if (resistorValues != null && capacitorValues != null) {
                    this.r11 = value;
                    this.r12 = ESeries.roundToNearest(r12New, resistorValues);
                    this.r21 = ESeries.roundToNearest(r21Target, resistorValues);
                    this.r22 = ESeries.roundToNearest(r22Target, resistorValues);
                    tuneQSearchB(omega0, c11Target, c21Target, r31Target, resistorValues, capacitorValues);
                    return;
                }
                break;
            }
            // Mirror of the R1.1 case, starting from R1.2: R2.2 = g·R1.2, R2.1 = R2.2·(2g + 1) and
            // R1.1 = R2.1/g. The tuned branch uses tuneQSearchA, which steps R3.2.
            case "R1.2": {
                r12Target = value;
                double gain = this.gain;
                double r22New = value * gain;
                r22Target = r22New;
                double c22Ideal = seriesReactance / (r22New * 2);
                c22Target = c22Ideal;
                c12Target = omegaReciprocalSquared / (c22Ideal * r22New * (r32Target =
                        (seriesReactance / c22Ideal - r22New) / (gain + 1)));
                double r21New = r22New * (gain * 2 + 1);
                r21Target = r21New;
                double r11New = r11Target = r21New / gain;
                double c21Ideal = seriesReactance / (2 * r21New);
                c21Target = c21Ideal;
                c11Target = omegaReciprocalSquared / (c21Ideal * r21New * (r31Target =
                        (seriesReactance / c21Ideal - r21New) / (gain + 1)));
                if (resistorValues != null && capacitorValues != null) {
                    this.r11 = ESeries.roundToNearest(r11New, resistorValues);
                    this.r12 = r12Target;
                    this.r21 = ESeries.roundToNearest(r21Target, resistorValues);
                    this.r22 = ESeries.roundToNearest(r22Target, resistorValues);
                    tuneQSearchA(omega0, c12Target, c22Target, r32Target, resistorValues, capacitorValues);
                    return;
                }
                break;
            }
            // Fixes R2.1 instead of R1.1: R1.1 = R2.1/g, and the .2 resistors follow from R2.1/(2g
            // + 1). R2.1 itself stays exact in the tuned branch.
            case "R2.1": {
                r21Target = value;
                double gain = this.gain;
                double r11New = r11Target = value / gain;
                double c21Ideal = seriesReactance / (value * 2);
                c21Target = c21Ideal;
                c11Target = omegaReciprocalSquared / (c21Ideal * value * (r31Target =
                        (seriesReactance / c21Ideal - value) / (gain + 1)));
                double r22New = value / (gain * 2 + 1);
                r22Target = r22New;
                r12Target = r22New / gain;
                double c22Ideal = seriesReactance / (2 * r22New);
                c22Target = c22Ideal;
                c12Target = omegaReciprocalSquared / (c22Ideal * r22New * (r32Target =
                        (seriesReactance / c22Ideal - r22New) / (gain + 1)));
                if (resistorValues != null && capacitorValues != null) {
                    this.r11 = ESeries.roundToNearest(r11New, resistorValues);
                    this.r12 = ESeries.roundToNearest(r12Target, resistorValues);
                    this.r21 = r21Target;
                    this.r22 = ESeries.roundToNearest(r22Target, resistorValues);
                    tuneQSearchB(omega0, c11Target, c21Target, r31Target, resistorValues, capacitorValues);
                    return;
                }
                break;
            }
            // Fixes R2.2: R1.2 = R2.2/g and R2.1 = R2.2·(2g + 1). The tuned branch keeps R2.2
            // exact and uses tuneQSearchA.
            case "R2.2": {
                r22Target = value;
                double gain = this.gain;
                r12Target = value / gain;
                double c22Ideal = seriesReactance / (value * 2);
                c22Target = c22Ideal;
                c12Target = omegaReciprocalSquared / (c22Ideal * value * (r32Target =
                        (seriesReactance / c22Ideal - value) / (gain + 1)));
                double r21New = value * (gain * 2 + 1);
                r21Target = r21New;
                double r11New = r11Target = r21New / gain;
                double c21Ideal = seriesReactance / (2 * r21New);
                c21Target = c21Ideal;
                c11Target = omegaReciprocalSquared / (c21Ideal * r21New * (r31Target =
                        (seriesReactance / c21Ideal - r21New) / (gain + 1)));
                if (resistorValues != null && capacitorValues != null) {
                    this.r11 = ESeries.roundToNearest(r11New, resistorValues);
                    this.r12 = ESeries.roundToNearest(r12Target, resistorValues);
                    this.r21 = ESeries.roundToNearest(r21Target, resistorValues);
                    this.r22 = r22Target;
                    tuneQSearchA(omega0, c12Target, c22Target, r32Target, resistorValues, capacitorValues);
                    return;
                }
                break;
            }
            // For R3.1, ratio is new/ideal. capScale1 has the form used in the tune searches and
            // equals 1 at ratio 1. C2.1 is divided by capScale1 and C1.1 scaled by
            // capScale1/ratio, which keeps the .1 half's Q and frequency. R3.2 moves by the same
            // ratio, with the .2 capacitors scaled the same way.
            case "R3.1": {
                double r21 = this.r21;
                double c21Ideal = seriesReactance / (r21 * 2);
                double r11 = this.r11;
                double r31Ideal = (seriesReactance / c21Ideal - r21) / (r21 / r11 + 1);
                double ratio = value / r31Ideal;
                double capScale1 = (ratio * r31Ideal * (r21 / r11 + 1) + r21) / (r31Ideal + r21 + r31Ideal * r21 / r11);
                c21Target = c21Ideal / capScale1;
                c11Target = omegaReciprocalSquared / (c21Ideal * r21 * r31Ideal) * capScale1 / ratio;
                r31Target = value;
                double r22 = this.r22;
                double c22Ideal = seriesReactance / (2 * r22);
                double r12 = this.r12;
                double r32Ideal = (seriesReactance / c22Ideal - r22) / (r22 / r12 + 1);
                double r32New = ratio * r32Ideal;
                double capScale2 = ((r22 / r12 + 1) * r32New + r22) / (r32Ideal + r22 + r32Ideal * r22 / r12);
                c22Target = c22Ideal / capScale2;
                c12Target = omegaReciprocalSquared / (c22Ideal * r22 * r32Ideal) * capScale2 / ratio;
                r32Target = r32New;
                break;
            }
            // Mirror of the R3.1 case, with R3.2 fixed and R3.1 following by the same ratio.
            case "R3.2": {
                double r22 = this.r22;
                double c22Ideal = seriesReactance / (r22 * 2);
                double r12 = this.r12;
                double r32Ideal = (seriesReactance / c22Ideal - r22) / (r22 / r12 + 1);
                double ratio = value / r32Ideal;
                double capScale2 = (ratio * r32Ideal * (r22 / r12 + 1) + r22) / (r32Ideal + r22 + r32Ideal * r22 / r12);
                c22Target = c22Ideal / capScale2;
                c12Target = omegaReciprocalSquared / (c22Ideal * r22 * r32Ideal) * capScale2 / ratio;
                r32Target = value;
                double r21 = this.r21;
                double c21Ideal = seriesReactance / (2 * r21);
                double r11 = this.r11;
                double r31Ideal = (seriesReactance / c21Ideal - r21) / (r21 / r11 + 1);
                double r31New = ratio * r31Ideal;
                double capScale1 = ((r21 / r11 + 1) * r31New + r21) / (r31Ideal + r21 + r31Ideal * r21 / r11);
                c21Target = c21Ideal / capScale1;
                c11Target = omegaReciprocalSquared / (c21Ideal * r21 * r31Ideal) * capScale1 / ratio;
                r31Target = r31New;
                break;
            }
            default:
                break;
        }
        // The swept part keeps its exact value, and every other part is rounded from its target,
        // including resistors the case did not touch. An unknown name leaves the targets alone but
        // still re-rounds all ten parts.
        c11 = "C1.1".equals(parameter) ? c11Target : ESeries.roundToNearest(c11Target, capacitorValues);
        c21 = "C2.1".equals(parameter) ? c21Target : ESeries.roundToNearest(c21Target, capacitorValues);
        c12 = "C1.2".equals(parameter) ? c12Target : ESeries.roundToNearest(c12Target, capacitorValues);
        c22 = "C2.2".equals(parameter) ? c22Target : ESeries.roundToNearest(c22Target, capacitorValues);
        r11 = "R1.1".equals(parameter) ? r11Target : ESeries.roundToNearest(r11Target, resistorValues);
        r21 = "R2.1".equals(parameter) ? r21Target : ESeries.roundToNearest(r21Target, resistorValues);
        r31 = "R3.1".equals(parameter) ? r31Target : ESeries.roundToNearest(r31Target, resistorValues);
        r12 = "R1.2".equals(parameter) ? r12Target : ESeries.roundToNearest(r12Target, resistorValues);
        r22 = "R2.2".equals(parameter) ? r22Target : ESeries.roundToNearest(r22Target, resistorValues);
        r32 = "R3.2".equals(parameter) ? r32Target : ESeries.roundToNearest(r32Target, resistorValues);
    }

    /**
     * Re-rounds every part from its current target against the given series lists, without
     * recomputing any design value.
     */
    @Override
    public final void sweepAll(double[] resistorValues, double[] capacitorValues, double[] spareValues) {
        c11 = ESeries.roundToNearest(c11Target, capacitorValues);
        c21 = ESeries.roundToNearest(c21Target, capacitorValues);
        c12 = ESeries.roundToNearest(c12Target, capacitorValues);
        c22 = ESeries.roundToNearest(c22Target, capacitorValues);
        r11 = ESeries.roundToNearest(r11Target, resistorValues);
        r21 = ESeries.roundToNearest(r21Target, resistorValues);
        r31 = ESeries.roundToNearest(r31Target, resistorValues);
        r12 = ESeries.roundToNearest(r12Target, resistorValues);
        r22 = ESeries.roundToNearest(r22Target, resistorValues);
        r32 = ESeries.roundToNearest(r32Target, resistorValues);
    }

    /**
     * Reads the targets that every design path depends on. q is stored in the same statement that
     * derives freqFactor from it, so both always come from the same Q entry.
     */
    @Override
    public final void loadProperties(ParamMap properties) throws CalcException {
        this.gain = properties.getDouble("Gain");
        this.cornerFreq = properties.getDouble("Freq");
        this.inputResistance = properties.getDouble("Rin");
        this.freqFactor = EllipticCoefficients.squareRootRatio(this.q = properties.getDouble("Q"));
    }

    /**
     * Builds one Component for a schematic name: the op-amp gets its GBW detail, and each part
     * gets its target and rounded value. Any other name, including the G, F, Q, F3 and Rin labels,
     * returns null.
     */
    @Override
    public final Component findProperty(String name, boolean detailed) {
        switch (name) {
            case "U1":
                return new Component(this, name, 47, TheApp.loadString(R.string.LblOA))
                        .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
            case "C1.1":
                return new Component(this, name, 4, c11Target, c11);
            case "C1.2":
                return new Component(this, name, 4, c12Target, c12);
            case "C2.1":
                return new Component(this, name, 4, c21Target, c21);
            case "C2.2":
                return new Component(this, name, 4, c22Target, c22);
            case "R1.1":
                return new Component(this, name, 1, r11Target, r11);
            case "R1.2":
                return new Component(this, name, 1, r12Target, r12);
            case "R2.1":
                return new Component(this, name, 1, r21Target, r21);
            case "R2.2":
                return new Component(this, name, 1, r22Target, r22);
            case "R3.1":
                return new Component(this, name, 1, r31Target, r31);
            case "R3.2":
                return new Component(this, name, 1, r32Target, r32);
            default:
                return null;
        }
    }

    /**
     * Lists the ten parts with target and rounded values (.1 half first), then the op-amp with its
     * GBW, then the five text entries named after the schematic labels from buildLayout. Gain, Q
     * and GBW are computed from the rounded parts, and F3's factor uses the .1 half Q.
     */
    @Override
    public final ArrayList listProperties(boolean includeIds) {
        ArrayList result = new ArrayList();
        result.add(new Component(this, "C1.1", 4, c11Target, c11));
        result.add(new Component(this, "C2.1", 4, c21Target, c21));
        result.add(new Component(this, "R1.1", 1, r11Target, r11));
        result.add(new Component(this, "R2.1", 1, r21Target, r21));
        result.add(new Component(this, "R3.1", 1, r31Target, r31));
        result.add(new Component(this, "C1.2", 4, c12Target, c12));
        result.add(new Component(this, "C2.2", 4, c22Target, c22));
        result.add(new Component(this, "R1.2", 1, r12Target, r12));
        result.add(new Component(this, "R2.2", 1, r22Target, r22));
        result.add(new Component(this, "R3.2", 1, r32Target, r32));
        double nominalGain = nominalGain();
        double peakQ = computePeakQ();
        double q = computeQ();
        result.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(percentOf(nominalGain,
                        peakQ, q))));
        result.add(new Component(this, "G", -49, gainLabel(nominalGain)));
        double altNaturalFreq = getAltNaturalFreq();
        result.add(new Component(this, "F", -49, formatCutoffFreq(peakQ, altNaturalFreq)));
        result.add(new Component(this, "Q", -49, qLabel(q)));
        result.add(new Component(this, "F3", -49, formatFreq3dB(peakQ, altNaturalFreq, q)));
        result.add(new Component(this, "Rin", -49, formatRinDiff()));
        return result;
    }

    /**
     * Returns the detailed result lines, computed from the rounded parts. The cutoff line shows
     * the .1 then the .2 frequency; the −3 dB, Q, peak and overshoot lines use the .1 half only.
     */
    @Override
    public final ArrayList listElements(boolean includeIds) {
        ArrayList elements = new ArrayList();
        double nominalGain = nominalGain();
        elements.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(nominalGain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(nominalGain)))));
        double peakQ = computePeakQ();
        double additional = getAltNaturalFreq();
        elements.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq),
                UnitFormatter.formatHertz(peakQ) + " / " + UnitFormatter.formatHertz(additional)));
        double q = computeQ();
        elements.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(q3dBFactor(q)
                * peakQ)));
        elements.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(q)));
        // Overshoot appears only for Q above 0.5, and the β, gain·β and peak-frequency lines only
        // for Q above INV_SQRT2. At Q = 0.6, for instance, overshoot is listed but no peak.
        if (q > 0.5) {
            if (q > INV_SQRT2) {
                double factor = dampedFreqScale(q);
                elements.add(new StringPair(TheApp.loadString(R.string.FltBeta),
                        TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(factor),
                                UnitFormatter.formatDb(UnitFormatter.voltageToDb(factor)))));
                factor *= nominalGain;
                elements.add(new StringPair(TheApp.loadString(R.string.FltGainBeta),
                        TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(factor),
                                UnitFormatter.formatDb(UnitFormatter.voltageToDb(factor)))));
                elements.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq),
                        UnitFormatter.formatHertz(resonantFreqRatio(q) * peakQ)));
            }
            elements.add(new StringPair(TheApp.loadString(R.string.FltOvershoot),
                    UnitFormatter.formatPercentPlain(percentOvershoot(q))));
        }
        // Gives the same two input-resistance figures as formatRinDiff.
        double rDiff = r12 + r22;
        elements.add(new StringPair(TheApp.loadString(R.string.FltRinDiff),
                UnitFormatter.formatResistance(r11 * rDiff / (r22 + rDiff)) + " / " + UnitFormatter.formatResistance(rDiff)));
        elements.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(percentOf(nominalGain,
                peakQ, q))));
        return elements;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1, 1}, {1}, {1}, {1}};
    }

    /**
     * Builds the simulator netlist on nodes 1 to 8, with node 1 grounded; each part joins the
     * nodes in its setNode calls. The op-amp takes nodes 6, 7 and 8 and the GBW from computeGbw.
     * The voltmeter spans node 1 and node 8, where R2.1 and C2.1 meet.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList elements = new ArrayList();
        elements.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
        elements.add(Resistor2.create(r11).setNode(0, 2).setNode(1, 4));
        elements.add(Resistor2.create(r12).setNode(0, 3).setNode(1, 5));
        elements.add(Resistor2.create(r21).setNode(0, 4).setNode(1, 8));
        elements.add(Resistor2.create(r22).setNode(0, 1).setNode(1, 5));
        elements.add(Resistor2.create(r31).setNode(0, 4).setNode(1, 6));
        elements.add(Resistor2.create(r32).setNode(0, 5).setNode(1, 7));
        elements.add(Capacitor.create(c11).setNode(0, 1).setNode(1, 4));
        elements.add(Capacitor.create(c12).setNode(0, 1).setNode(1, 5));
        elements.add(Capacitor.create(c21).setNode(0, 6).setNode(1, 8));
        elements.add(Capacitor.create(c22).setNode(0, 1).setNode(1, 7));
        elements.add(new OpAmp(computeGbw()).setNode(2, 8).setNode(1, 7).setNode(0, 6));
        elements.add(new Ground().setNode(0, 1));
        elements.add(new Voltmeter().setNode(0, 1).setNode(1, 8));
        return Simulation.Sweep.createGainSweep(elements, getNominalValue());
    }

    /**
     * Despite the name, returns one magnitude per frequency in hertz: |N/D| of two polynomials in
     * jω built from all ten rounded parts. The coefficients are computed once, outside the loop,
     * so each point costs only a few multiplications and one complex division.
     */
    @Override
    public final double[] getPhases(double[] frequencies) {
        double r11 = this.r11;
        double r12 = this.r12;
        double r21 = this.r21;
        double r22 = this.r22;
        double r31 = this.r31;
        double r32 = this.r32;
        double c11 = this.c11;
        double c12 = this.c12;
        double c21 = this.c21;
        double c22 = this.c22;
        double num0 = r12 + r11;
        double c12r22 = c12 * r22;
        double c21r21 = c21 * r21;
        double c22r32 = c22 * r32;
        double c22r22 = c22 * r22;
        double num1 = (c12r22 + c21 * r31 + c21r21 + c22r32 + c22r22) * num0 + c21r21 * r31 + c22r22 * r32;
        double c11r21 = c11 * r21;
        double r31PlusR21 = r31 + r21;
        double r31PlusR21TimesR22 = r31PlusR21 * r22;
        double c22c12 = c22 * c12;
        double c22c12r22 = c22c12 * r22;
        double c22c12r22r32 = c22c12r22 * r32;
        double c22r31r32 = c22 * r31 * r32;
        double num2 = ((c11r21 * r31 + c12 * r31PlusR21TimesR22 + (r31PlusR21 * r32 + r31PlusR21TimesR22) * c22) * c21
                + c22c12r22r32) * num0
                + ((((c11 + c22 + c12) * r31 + c22r32) * r22 + c22r31r32) * r21 + c22r31r32 * r22) * c21;
        double c22c11r21 = c22 * c11 * r21;
        double c22c12r21r22r32 = c22c12 * r21 * r22 * r32;
        double num3 = ((c12 * c11 * r21 * r22 * r31 + c22c11r21 * r31 * r32 + c22c11r21 * r22 * r31
                + c22c12r22 * r31 * r32 + c22c12r21r22r32) * num0
                + c22 * r21 * r22 * r31 * r32 * (c11 + c12)) * c21;
        double num4 = num0 * r21 * r22 * r31 * r32 * c22 * c21 * c12 * c11;
        double c22TimesR32PlusR22 = (r32 + r22) * c22;
        double den1 = r31PlusR21 * c21 + c12r22 + c22TimesR32PlusR22;
        double den2Shared = c12r22 + c22TimesR32PlusR22;
        double den2 = c22c12r22r32 + ((c11r21 + c22r32 + (c12 + c22) * r22) * r31 + r21 * den2Shared) * c21;
        double den3 = ((c11r21 * den2Shared + c22c12r22r32) * r31 + c22c12r21r22r32) * c21;
        double den4 = c21 * c11 * r31 * c22 * c12 * r21 * r22 * r32;
        int length = frequencies.length;
        double[] result = new double[length];
        // ω = 2π·f. N is num0 − num2·ω² + num4·ω⁴ + j(num1·ω − num3·ω³), and D is 1 − den2·ω² +
        // den4·ω⁴ + j(den1·ω − den3·ω³).
        for (int i = 0; i < length; i++) {
            double omega = frequencies[i] * 6.283185307179586;
            double omega2 = omega * omega;
            double omega3 = omega2 * omega;
            double omega4 = omega2 * omega2;
            result[i] = new Complex(num0 - num2 * omega2 + num4 * omega4, num1 * omega - num3 * omega3)
                    .divide(1 - omega2 * den2 + omega4 * den4, omega * den1 - omega3 * den3).abs();
        }
        return result;
    }

    /**
     * Complex transfer function of the full stage from the rounded parts: a second-order numerator
     * over a fourth-order denominator in jω, one value per frequency in hertz. At 0 Hz it is
     * −(R2.1 + R2.2)/(R1.2 + R1.1). For the gain-2 computeAll design that is −4000/2000 = −2, the
     * nominal gain with inverted sign.
     */
    @Override
    public final Complex[] getComplexResponses(int responseSet, double[] frequencies) {
        double r11 = this.r11;
        double r12 = this.r12;
        double r21 = this.r21;
        double r22 = this.r22;
        double r31 = this.r31;
        double r32 = this.r32;
        double c11 = this.c11;
        double c12 = this.c12;
        double c21 = this.c21;
        double c22 = this.c22;
        double den0 = r12 + r11;
        double c21r21 = c21 * r21;
        double c22r32 = c22 * r32;
        double c22r22 = c22 * r22;
        double den1 = (c12 * r22 + c21 * r31 + c21r21 + c22r32 + c22r22) * den0 + c21r21 * r31 + c22r22 * r32;
        double r31PlusR21 = r31 + r21;
        double r31PlusR21TimesR22 = r31PlusR21 * r22;
        double c22c12 = c22 * c12;
        double c22c12r22 = c22c12 * r22;
        double c22r31r32 = c22 * r31 * r32;
        double den2 = ((c11 * r21 * r31 + c12 * r31PlusR21TimesR22 + (r31PlusR21 * r32 + r31PlusR21TimesR22) * c22) * c21
                + c22c12r22 * r32) * den0
                + ((((c11 + c22 + c12) * r31 + c22r32) * r22 + c22r31r32) * r21 + c22r31r32 * r22) * c21;
        double c22c11r21 = c22 * c11 * r21;
        double c22r21 = c22 * r21;
        double c11PlusC12 = c11 + c12;
        double den3 = ((c12 * c11 * r21 * r22 * r31 + c22c11r21 * r31 * r32 + c22c11r21 * r22 * r31
                + c22c12r22 * r31 * r32 + c22c12 * r21 * r22 * r32) * den0
                + c22r21 * r22 * r31 * r32 * c11PlusC12) * c21;
        double den4 = den0 * r21 * r22 * r31 * r32 * c22 * c21 * c12 * c11;
        // The numerator depends only on the R2, R3 and capacitor values. Its real part is num0 +
        // num2·ω² and its imaginary part num1·ω, with num0 and num1 negative.
        double num0 = -(r21 + r22);
        double r21r22 = r21 * r22;
        double num1 = -((c11PlusC12 + c21 + c22) * r21r22 + r22 * c21 * r31 + c22r21 * r32);
        double num2 = r21r22 * (c21 * c11 * r31 + c22c12 * r32);
        int length = frequencies.length;
        Complex[] result = new Complex[length];
        for (int i = 0; i < length; i++) {
            double omega = frequencies[i] * 6.283185307179586;
            double omega2 = omega * omega;
            // The denominator's real part is den0 − den2·ω² + den4·ω⁴, and its imaginary part
            // den1·ω − den3·ω³.
            result[i] = new Complex(num0 + num2 * omega2, num1 * omega)
                    .divide(den0 - den2 * omega2 + den4 * omega2 * omega2, den1 * omega - omega * den3 * omega2);
        }
        return result;
    }

    /**
     * Despite the name, evaluates b1·(1 + ω²·b2)/((1 − ω²·b2)² + ω²·b1²) per frequency in hertz,
     * for the .1 half alone. b1 and b2 are the s and s² coefficients of that half, so computeQ
     * equals sqrt(b2)/b1. At 0 Hz the value is 1e6·b1.
     */
    @Override
    public final double[] getMagnitudes(int delaySet, double[] frequencies) {
        double c21 = this.c21;
        double r21 = this.r21;
        double r31 = this.r31;
        // b1 here is the same quantity computeQ divides by, and b2 the one it takes the square
        // root of.
        double b1 = (r21 + r31 + r21 * r31 / r11) * c21;
        double b2 = r21 * r31 * c11 * c21;
        double b1Squared = b1 * b1;
        int length = frequencies.length;
        double[] result = new double[length];
        for (int i = 0; i < length; i++) {
            double omega = frequencies[i] * 6.283185307179586;
            double omega2 = omega * omega;
            double term = omega2 * b2;
            double realPart = 1 - term;
            // group delay in microseconds
            result[i] = 1E06 * b1 * (term + 1) / (realPart * realPart + omega2 * b1Squared);
        }
        return result;
    }

    /**
     * Produces step-response points through the inherited dampedRisePoints, using the .1 half's s²
     * and s coefficients and the nominal gain negated, which matches the inverted DC sign of
     * getComplexResponses.
     */
    @Override
    public final MutableValue[] getSamples(int sampleSet, double minTime, double maxTime, int samples) {
        double firstOrder = c21 * (r21 + r31 + r21 * r31 / r11),
                secondOrder = r21 * r31 * c11 * c21;
        return dampedRisePoints(minTime, maxTime, samples, -nominalGain(), secondOrder, firstOrder);
    }

    /**
     * Applies one chosen row, with values in the column order getOutputs declares. Gain rows carry
     * R1.1, R2.1, R1.2 and R2.2, which are set exactly before tuneQSearchB re-picks R3.1 and the
     * capacitors. Q/F rows carry only R3.1 and go through setSweep. Other ids do nothing, and a
     * NumberFormatException from parsing is rethrown as CalcException.
     */
    @Override
    public final void simulate(int outputId, String[] values, double[] resistorValues, double[] capacitorValues,
                                  double[] spareValues) throws CalcException {
        if (outputId != R.string.TuneLblGain) {
            if (outputId == R.string.TuneLblQF) {
                try {
                    setSweep("R3.1", UnitFormatter.parseValue(values[0]), resistorValues, capacitorValues, spareValues);
                } catch (NumberFormatException ex) {
                    throw new CalcException(ex.getMessage());
                }
            }
        } else {
            try {
                r11 = r11Target = UnitFormatter.parseValue(values[0]);
                r21 = r21Target = UnitFormatter.parseValue(values[1]);
                r12 = r12Target = UnitFormatter.parseValue(values[2]);
                r22 = r22Target = UnitFormatter.parseValue(values[3]);
                double baseOmega = cornerFreq * 6.283185307179586;
                double omega0 = freqFactor * baseOmega;
                double seriesReactance = 1 / (q * omega0);
                double r21Value = r21Target;
                double idealC21 = seriesReactance / (2 * r21Value);
                // The ideal R3.1 uses the just-parsed R2.1/R1.1 ratio rather than the loaded gain,
                // so the capacitor design follows the chosen resistors.
                double idealR31 = (seriesReactance / idealC21 - r21Value) / (r21 / r11 + 1);
                tuneQSearchB(omega0, 1 / (omega0 * omega0) / (r21Value * idealC21 * idealR31), idealC21, idealR31,
                        resistorValues, capacitorValues);
            } catch (NumberFormatException ex) {
                throw new CalcException(ex.getMessage());
            }
        }
    }

    /**
     * Offers two tuning outputs. The gain output's five columns match the rows tuneGainSearch
     * emits, and the Q/F output's three columns match the rows runSweep emits in Q/F mode.
     */
    @Override
    public final Choice[] getOutputs() {
        OhmUnit[] resistorUnits = OhmUnit.values();
        return new Choice[]{new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                TheApp.formatString(R.string.TuneTgtGain2,
                        UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                TheApp.loadString(R.string.AmpRin), UnitFormatter.formatResistance(inputResistance),
                resistorUnits, new String[]{"R1.1", "R2.1", "R1.2", "R2.2", TheApp.loadString(R.string.TuneHdrDev)}),
                new Choice(R.string.TuneLblQF, TheApp.loadString(R.string.TuneLblQF),
                        TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatScientific(q),
                                UnitFormatter.formatHertz(cornerFreq)), "R3.1", UnitFormatter.formatResistance(r31),
                        resistorUnits, new String[]{"R3.1", TheApp.loadString(R.string.TuneHdrQ),
                        TheApp.loadString(R.string.TuneHdrF3dbInvNonInv)})};
    }

    // Lists every series combination of R1.x/R2.x whose gain lies within 10% and input resistance within 20% of the target.
    private void tuneGainSearch(Listener listener, double targetRin, double[] resistorValues) {
        double gain = this.gain;
        // r11Ratio = 2g + 1 puts R1.1 where computeAll would, relative to R1.2; for g = 2, R1.2 =
        // 330 gives an R1.1 target of 1650.
        double r11Ratio = gain + gain + 1;
        double[] r22Candidates = new double[2];
        double[] r11Candidates = new double[2];
        double[] r21Candidates = new double[2];
        // scale multiplies every series value. When targetRin is zero or below, scale is 1 and
        // both Rin checks below are skipped.
        double scale = targetRin <= 0 ? 1 : ESeries.decadeScale(targetRin, resistorValues);
        for (double seriesValue : resistorValues) {
            // Once the listener stops running, the remaining series values are still visited but
            // do nothing.
            if (listener.isRunning()) {
                double r12 = seriesValue * scale;
                // R1.2 on its own must stay below the target input resistance, so a value at or
                // above it drops one decade; with a target of 1000, 1200 becomes 120.
                if (targetRin > 0 && r12 >= targetRin) {
                    r12 *= 0.1;
                }
                // roundToNearestPair writes candidates into the array and returns how many; each
                // do-while walks them from the last index down to 0, relying on a count of at
                // least one.
                int r22Count = ESeries.roundToNearestPair(this.gain * r12, resistorValues, r22Candidates);
                do {
                    r22Count--;
                    double r22 = r22Candidates[r22Count];
                    // Checks R1.2 + R2.2 against targetRin within 20 %; for example, 330 + 680 =
                    // 1010 against 1000 is off by 1 %.
                    if (targetRin <= 0 || Math.abs((r22 + r12 - targetRin) / targetRin) <= 0.2) {
                        double ratio2 = r22 / r12;
                        if (Math.abs((ratio2 - this.gain) / this.gain) <= 0.1) {
                            // R1.1 candidates come from the R1.2 value, and R2.1 candidates from
                            // each R1.1 candidate, so every emitted row pairs four resistors from
                            // one chain.
                            int r11Count = ESeries.roundToNearestPair(r11Ratio * r12, resistorValues, r11Candidates);
                            do {
                                r11Count--;
                                double r11 = r11Candidates[r11Count];
                                int r21Count = ESeries.roundToNearestPair(this.gain * r11, resistorValues, r21Candidates);
                                do {
                                    r21Count--;
                                    double r21 = r21Candidates[r21Count];
                                    double ratio1 = r21 / r11;
                                    if (Math.abs((ratio1 - this.gain) / this.gain) <= 0.1) {
                                        // The deviation column is (nominal gain/g − 1)·100. For g
                                        // = 2 with R1.1 1.6k, R2.1 3.3k, R1.2 330 and R2.2 680: (1
                                        // + 2.0625)·680/1010 = 2.062, giving +3.09 %.
                                        listener.onMessage(new String[]{UnitFormatter.formatResistance(r11),
                                                UnitFormatter.formatResistance(r21), UnitFormatter.formatResistance(r12),
                                                UnitFormatter.formatResistance(r22),
                                                UnitFormatter.formatPercentPlain(((ratio1 + 1) * (r22 / (r12 + r22)) / this.gain - 1) * 100.0)});
                                    }
                                } while (r21Count > 0);
                            } while (r11Count > 0);
                        }
                    }
                } while (r22Count > 0);
            }
        }
    }

    /**
     * Streams candidate rows to the listener. Q/F mode sweeps R3.1 through the series starting
     * from targetValue and designs both halves for each step. Gain mode delegates to
     * tuneGainSearch, and other ids emit nothing.
     */
    @Override
    public final void runSweep(int outputId, double targetValue, double[] resistorValues, double[] capacitorValues,
                               double[] spareValues, Listener listener) {
        if (outputId != R.string.TuneLblGain) {
            if (outputId == R.string.TuneLblQF) {
                // Rebuilds the ideal values of both halves from the current rounded R1 and R2
                // values. The scaling below keeps each half's Q and frequency before rounding, in
                // the same way as the tune searches.
                double omega0 = cornerFreq * 6.283185307179586 * freqFactor;
                double seriesReactance = 1 / (q * omega0);
                double omegaReciprocalSquared = 1 / (omega0 * omega0);
                double r22 = this.r22;
                double ratio2 = r22 / r12 + 1;
                double c22Ideal = seriesReactance / (r22 * 2);
                double r32Ideal = (seriesReactance / c22Ideal - r22) / ratio2;
                double c12Ideal = omegaReciprocalSquared / (r22 * c22Ideal * r32Ideal);
                double r21 = this.r21;
                double r21OverR11 = r21 / r11;
                double c21Ideal = seriesReactance / (2 * r21);
                double ratio1 = r21OverR11 + 1;
                double r31Ideal = (seriesReactance / c21Ideal - r21) / ratio1;
                double c11Ideal = omegaReciprocalSquared / (c21Ideal * r21 * r31Ideal);
                double r31Weight = ratio1 * r31Ideal;
                double r31Norm = r31Weight + r21;
                // Each pass reads current(), and the loop continues while hasNext() is true and
                // the listener is still running.
                ESeries.ValueIterator stepper = ESeries.ceilingIterator(targetValue, resistorValues);
                do {
                    // The .1 half uses the candidate R3.1 unrounded, with rounded capacitors; its
                    // achieved Q and natural frequency go into the row.
                    double r31Value = stepper.current();
                    double scale = r31Value / r31Ideal;
                    double capScale1 = (scale * r31Weight + r21) / r31Norm;
                    double c21Value = ESeries.roundToNearest(c21Ideal / capScale1, capacitorValues);
                    double c11Value = ESeries.roundToNearest(capScale1 * c11Ideal / scale, capacitorValues);
                    double sqrt = Math.sqrt(r21 * r31Value * c11Value * c21Value);
                    double qValue = sqrt / ((r21OverR11 * r31Value + r21 + r31Value) * c21Value);
                    double freq1 = 1 / (Math.sqrt(r21 * r31Value * c11Value * c21Value) * 6.283185307179586);
                    // The .2 half follows by the same scale, with R3.2 and its capacitors rounded,
                    // giving freq2. Both −3 dB figures use q3dBFactor of the .1 half's Q.
                    double r32Value = scale * r32Ideal;
                    double capScale2 = (r32Value * ratio2 + r22) / (r22 + r32Ideal * ratio2);
                    double c22Value = ESeries.roundToNearest(c22Ideal / capScale2, capacitorValues);
                    double c12Value = ESeries.roundToNearest(capScale2 * c12Ideal / scale, capacitorValues);
                    double r32Rounded = ESeries.roundToNearest(r32Value, resistorValues);
                    double freq2 = 1 / (Math.sqrt(r22 * r32Rounded * c12Value * c22Value) * 6.283185307179586);
                    listener.onMessage(new String[]{UnitFormatter.formatResistance(r31Value),
                            UnitFormatter.formatScientific(qValue),
                            UnitFormatter.formatHertz(q3dBFactor(qValue) * freq1) + " / "
                                    + UnitFormatter.formatHertz(freq2 * q3dBFactor(qValue))});
                } while (stepper.hasNext() && listener.isRunning());
                return;
            }
        } else {
            // Gain mode treats targetValue as the target input resistance, which tuneGainSearch
            // checks R1.2 + R2.2 against.
            tuneGainSearch(listener, targetValue, resistorValues);
        }
    }
}
