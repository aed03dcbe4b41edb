/*
 * Sizes and analyses an inverting buck-boost converter with a negative output voltage.
 * loadProperties reads the six user inputs. computeAll then derives the minimum inductance at the
 * highest input voltage, and computeRipple solves the steady-state currents at both input-voltage
 * ends, keeps the worst-case values and sizes Cin, Cout and the Cout ESR. solveOperatingPoint
 * passes its results through instance fields that updateMaxima, the waveform builders and the
 * listing methods read, so it must run before them. solveStep and getInitialValues evaluate a
 * small-signal frequency response in one of two forms picked by OperatingPoint.enabled. setSweep
 * overrides one part value and recomputes what depends on it.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import java.util.AbstractMap;
import java.util.ArrayList;
import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

/**
 * Every double field starts at zero, so loadProperties and then computeAll must run before any
 * query, waveform, listing or sweep call; until then most formulas divide by zero.
 */
final class InvBuckBoostModel extends CircuitElement implements ComponentModel, ParameterModel {
    /**
     * Results of the latest solveOperatingPoint call for one input voltage and load current.
     * createParameter overwrites them, so after it runs they no longer hold the vinMin point that
     * computeRipple leaves behind.
     */
    private double inputPower, onTime, offTime, idleTime;
    private double cinCurrentOnStart, cinCurrentOnEnd, cinCurrentOff, cinRms;
    private double valleyCurrent, peakCurrent, switchRms, switchAvg;
    private double inductorRms, inductorAvg, diodeRmsCurrent, diodeAvgCurrent;
    private double coutCurrentOffStart, coutCurrentOffEnd, coutCurrentOn;
    private double coutRms;
    /**
     * User inputs as loadProperties stores them: volts and amperes, fSwitch in hertz and dIndRatio
     * as a fraction.
     */
    private double vinMin = 0.0, vinMax = 0.0;
    private double vOut = 0.0, iOut = 0.0, fSwitch = 0.0, dIndRatio = 0.0;
    /**
     * diodeForwardV stays zero until loadProperties gives it a default. Cin and Cout are sized
     * from vinRipple and voutRipple, or those are derived back from a swept capacitance. zcProbeFc
     * is the frequency at which the Zc and Vu figures are evaluated.
     */
    private double diodeForwardV = 0.0, vinRipple = 0.0, voutRipple = 0.0, zcProbeFc = 0.0;
    /**
     * After computeAll, inductance equals minInductance; only setSweep can raise it, and it
     * refuses smaller values.
     */
    private double minInductance = 0.0, inductance = 0.0, cinCap = 0.0, coutCap = 0.0, coutEsr = 0.0;
    /**
     * Aggregates filled by computeRipple: ripple at each input-voltage end and the largest stress
     * seen over both ends.
     */
    private double rippleAtVinMin = 0.0, ripplePercentAtVinMin = 0.0, rippleAtVinMax = 0.0, ripplePercentAtVinMax = 0.0;
    private double inductorRmsMax = 0.0, mosfetRms = 0.0, mosfetPeak = 0.0, mosfetRippleRms = 0.0;
    private double diodeAvg = 0.0, diodeRms = 0.0, diodeDissipation = 0.0;
    private double cinRippleCurrent = 0.0, coutRippleCurrent = 0.0;
    private double inputPowerAtVinMin = 0.0, inputPowerAtVinMax = 0.0;

    /**
     * Registers the six editable inputs, each with a default text and two numeric bounds;
     * loadProperties reads them back by the same keys.
     */
    InvBuckBoostModel(int index) {
        super(ConverterType.InvBuckBoostBasic, index);
        AbstractMap props = getPropertySet();
        props.put("Vinmin", new Message(3, R.string.PwrInVinMin, "10", 0.1, 10000.0));
        props.put("Vinmax", new Message(3, R.string.PwrInVinMax, "14", 0.1, 10000.0));
        // Both Vout bounds are negative, which the formulas rely on when they use -vOut as a
        // positive magnitude.
        props.put("Vout", new Message(3, R.string.PwrInVout, "-15", -10000.0, -0.1));
        props.put("Iout", new Message(3, R.string.PwrInIout, "0.7", 0.001, 500.0));
        // Fsw is entered in kHz and dImax in percent; loadProperties converts them to hertz and to
        // a fraction.
        props.put("Fsw", new Message(3, R.string.PwrConvInFswK, "300", 10.0, 10000.0));
        props.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "50", 1.0, 200.0));
    }

    /**
     * Duty cycle with the diode drop added to the output magnitude. Example: Vin 10 V, Vout -15 V,
     * Vf 0.5 V gives 15.5 / 25.5 = 0.608; at 14 V it falls to 15.5 / 29.5 = 0.525, so the largest
     * duty is at vinMin.
     */
    private double dutyCycle(double vInVal) {
        return (diodeForwardV - vOut) / (vInVal + diodeForwardV - vOut);
    }

    /**
     * True when the last solveOperatingPoint call took the continuous branch, which sets idleTime
     * to exactly zero.
     */
    private boolean isCcm() { return idleTime <= 0.0; }

    /**
     * Response used when op.enabled is false, at the vinMin duty. Each entry is (1 +
     * jω/esrZero)(numReal − ω²·numQuad + jω·numImag) over (denReal − ω²·denQuad) + j(ω·denImag −
     * ω³·denCubic), so the denominator is cubic in ω. output needs at least frequencies.length
     * slots and is returned. getInitialValues rebuilds the first-order coefficients, so both must
     * change together.
     */
    private Complex[] fillDcmStamps(double[] frequencies, Complex[] output, OperatingPoint op) {
        double duty = dutyCycle(vinMin);
        double esrZero = 1.0 / (coutCap * coutEsr);
        // Positive because vOut is negative: 15 V / 0.7 A = 21.4 Ω.
        double loadResistance = -vOut / iOut;
        double offDuty = 1.0 - duty;
        double diodeSpan = vinMin - vOut + diodeForwardV;
        // dcmCurrentScale is divided by op.limit, so op.limit must be nonzero.
        double rampFactor = dcmCurrentScale(op) * offDuty / (vinMin / (op.limit * inductance)) + 0.5 - duty;
        // 1 / (L·π²·fSwitch²); it feeds the ω² and ω³ terms of both numerator and denominator.
        double samplingFactor = 1.0 / (inductance * 3.141592653589793 * 3.141592653589793 * fSwitch * fSwitch);
        double currentGain = rampFactor / (fSwitch * inductance);
        double diodeGain = iOut / offDuty / diodeSpan;
        double onGain = currentGain * duty;
        double gainDiff = diodeGain - onGain;
        double offGain = onGain - offDuty * duty / (fSwitch * 2.0 * inductance);
        double crossTerm = (offGain - diodeGain) * duty;
        double dutyLoad = duty * op.limit;
        // Works out to op.limit·(1 − duty), the low-frequency numerator before the ESR factor.
        double numReal = -(dutyLoad - op.limit);
        double numQuad = -(dutyLoad * samplingFactor * inductance);
        double denReal = crossTerm + currentGain - offGain + gainDiff + 1.0 / loadResistance;
        double numImag = -(dutyLoad * currentGain * inductance + op.limit * gainDiff * inductance);
        double denImag = coutCap + samplingFactor + currentGain * crossTerm * inductance
                + currentGain * inductance / loadResistance + gainDiff * offGain * inductance;
        double denQuad = currentGain * coutCap * inductance + crossTerm * samplingFactor * inductance
                + samplingFactor * inductance / loadResistance;
        double denCubic = samplingFactor * coutCap * inductance;
        for(int i = 0; i < frequencies.length; i++) {
            // frequencies are in hertz; every coefficient is combined with this angular frequency.
            double omega = frequencies[i] * 6.283185307179586;
            double omegaSq = omega * omega;
            output[i] = new Complex(1.0, omega / esrZero).multiply(numReal - omegaSq * numQuad, omega * numImag)
                    .divide(denReal - omegaSq * denQuad, omega * denImag - omega * omegaSq * denCubic);
        }
        return output;
    }

    /**
     * Folds the last solved point into the worst-case fields, keeping the larger of the stored and
     * new value. computeRipple zeroes those fields first and calls this once per input-voltage
     * end.
     */
    private void updateMaxima() {
        inductorRmsMax = Math.max(inductorRmsMax, inductorRms);
        // The ripple is taken together with the RMS, so mosfetRippleRms is the peak-to-valley
        // current at whichever end had the larger switch RMS.
        if(mosfetRms < switchRms) {
            mosfetRms = switchRms;
            mosfetRippleRms = peakCurrent - valleyCurrent;
        }
        mosfetPeak = Math.max(mosfetPeak, peakCurrent);
        diodeAvg = Math.max(diodeAvg, diodeAvgCurrent);
        diodeRms = Math.max(diodeRms, diodeRmsCurrent);
        diodeDissipation = Math.max(diodeDissipation, diodeForwardV * diodeAvgCurrent);
        cinRippleCurrent = Math.max(cinRippleCurrent, cinRms);
        coutRippleCurrent = Math.max(coutRippleCurrent, coutRms);
    }

    /**
     * Solves one steady-state point for an input voltage and load current, choosing continuous or
     * discontinuous conduction, and stores currents, times and input power in fields. Waveform
     * builders and updateMaxima read those fields, so a call here must come first.
     */
    private void solveOperatingPoint(double vInVal, double loadCurrent) {
        double duty = dutyCycle(vInVal);
        // Inductor ripple from the on-time volt-seconds. Example: D 0.608, 10 V, 300 kHz, 33.25 µH
        // gives 6.08 / 9.975 = 0.609 A.
        double dIPeakToPeak = duty * vInVal / (fSwitch * inductance);
        // Average inductor current Iout/(1 − D): 0.7 A × 25.5 / 10 = 1.785 A, and 0.609 ≤ 3.57, so
        // the continuous branch is taken.
        double iAvg = rippleFactor(vInVal, loadCurrent);
        double pOut = -vOut * loadCurrent;
        double iCinOnEnd;
        double iDiodeAvg;
        double iInductorRms;
        double iSwitchRms;
        double iDiodeRms;
        double pIn;
        double iCoutRms;
        double iPeak;
        double iSwitchAvg;
        double iCoutOffStart;
        double iInAvg;
        double iCoutOffEnd;
        double iCinRms;
        double iValley;
        // Continuous conduction while the ripple stays within twice the average inductor current
        if (dIPeakToPeak <= iAvg + iAvg) {
            // The inductor current ramps about its average, carried by the switch for duty and by
            // the diode for 1 − duty. Example: 1.785 ± 0.305 A gives valley 1.480 A and peak 2.090
            // A.
            double dEffD1 = 1.0 - duty;
            double iHalfP2P = dIPeakToPeak * 0.5;
            iValley = iAvg - iHalfP2P;
            iPeak = iHalfP2P + iAvg;
            iSwitchAvg = iAvg * duty;
            iDiodeAvg = iAvg * dEffD1;
            // Shared by the three RMS values; each scales it by the fraction of the period its
            // part conducts, the inductor by the whole period.
            double meanSquare = FeedbackTuner.rampMeanSquare(iValley, iPeak);
            iSwitchRms = Math.sqrt(duty * meanSquare);
            iDiodeRms = Math.sqrt(dEffD1 * meanSquare);
            iInductorRms = Math.sqrt(meanSquare);
            // Input power adds only diode conduction loss: 10.5 W + 0.5 V × 0.700 A = 10.85 W, so
            // 1.085 A average input at 10 V.
            pIn = pOut + diodeForwardV * iDiodeAvg;
            iInAvg = pIn / vInVal;
            // While the switch is on, Cin supplies the inductor current above the input average,
            // ramping from iInAvg − valley to iInAvg − peak; while off it takes iInAvg.
            iCinOnEnd = iInAvg - iPeak;
            iCinRms = Math.sqrt(FeedbackTuner.rampMeanSquare(iCinOnEnd, iInAvg - iValley) * duty +
                    dEffD1 * iInAvg * iInAvg);
            // Cout carries the load current while the switch is on, and load minus inductor
            // current while the diode conducts.
            iCoutOffEnd = loadCurrent - iValley;
            iCoutOffStart = loadCurrent - iPeak;
            iCoutRms = Math.sqrt(duty * loadCurrent * loadCurrent +
                    FeedbackTuner.rampMeanSquare(iCoutOffStart, iCoutOffEnd) * dEffD1);
            onTime = duty / fSwitch;
            offTime = dEffD1 / fSwitch;
            idleTime = 0.0;
        } else {
            // tOn is chosen so the diode's average current, half the peak times the off duty,
            // equals the load current. Example: 14 V, 0.1 A, 33.25 µH, 300 kHz gives tOn = 1.324
            // µs.
            double tOn = Math.sqrt(2.0 * loadCurrent * inductance * (diodeForwardV - vOut) / (fSwitch * vInVal * vInVal));
            double voltSeconds = tOn * vInVal;
            // Volt-second balance across Vf − vOut: 1.324 µs × 14 / 15.5 = 1.196 µs.
            double tOff = voltSeconds / (diodeForwardV - vOut);
            // The rest of the 3.333 µs period, 0.813 µs here, is idle with zero inductor current.
            double tIdle = 1.0 / fSwitch - tOn - tOff;
            double onDuty = tOn * fSwitch;
            double offDuty = tOff * fSwitch;
            double idleDuty = fSwitch * tIdle;
            // Rises from zero during tOn: 14 V × 1.324 µs / 33.25 µH = 0.557 A.
            iPeak = voltSeconds / inductance;
            double halfPeak = 0.5 * iPeak;
            double conductDuty = onDuty + offDuty;
            // Replaces the continuous-mode average, since the triangle flows only during on and
            // off time.
            iAvg = halfPeak * conductDuty;
            iSwitchAvg = halfPeak * onDuty;
            double meanSquare = FeedbackTuner.rampMeanSquareFromZero(iPeak);
            iSwitchRms = Math.sqrt(onDuty * meanSquare);
            // Here 0.279 A × 0.359 = 0.100 A, equal to the load current as the choice of tOn
            // ensures.
            iDiodeAvg = halfPeak * offDuty;
            iDiodeRms = Math.sqrt(offDuty * meanSquare);
            iInductorRms = Math.sqrt(conductDuty * meanSquare);
            pIn = pOut + diodeForwardV * iDiodeAvg;
            iInAvg = pIn / vInVal;
            iCinOnEnd = iInAvg - iPeak;
            // Idle time joins the off duty, because Cin takes iInAvg whenever the switch is open.
            iCinRms = Math.sqrt(FeedbackTuner.rampMeanSquare(iCinOnEnd, iInAvg) * onDuty +
                    (offDuty + idleDuty) * iInAvg * iInAvg);
            iCoutOffStart = loadCurrent - iPeak;
            // Cout carries the full load current during both on and idle time.
            iCoutRms = Math.sqrt((onDuty + idleDuty) * loadCurrent * loadCurrent +
                    offDuty * FeedbackTuner.rampMeanSquare(iCoutOffStart, loadCurrent));
            onTime = tOn;
            offTime = tOff;
            idleTime = tIdle;
            iValley = 0.0;
            iCoutOffEnd = loadCurrent;
        }
        // In discontinuous mode cinCurrentOnStart equals iInAvg, because the valley is zero.
        cinCurrentOnStart = iInAvg - iValley;
        cinCurrentOnEnd = iCinOnEnd;
        cinCurrentOff = iInAvg;
        cinRms = iCinRms;
        valleyCurrent = iValley;
        peakCurrent = iPeak;
        switchRms = iSwitchRms;
        switchAvg = iSwitchAvg;
        inductorRms = iInductorRms;
        inductorAvg = iAvg;
        diodeRmsCurrent = iDiodeRms;
        diodeAvgCurrent = iDiodeAvg;
        coutCurrentOn = loadCurrent;
        coutCurrentOffStart = iCoutOffStart;
        coutCurrentOffEnd = iCoutOffEnd;
        coutRms = iCoutRms;
        inputPower = pIn;
    }

    private void computeRipple() {
        // Must be zeroed first, because updateMaxima only keeps the larger of stored and new
        // values.
        rippleAtVinMin = 0.0;
        ripplePercentAtVinMin = 0.0;
        rippleAtVinMax = 0.0;
        ripplePercentAtVinMax = 0.0;
        inductorRmsMax = 0.0;
        mosfetRms = 0.0;
        mosfetPeak = 0.0;
        mosfetRippleRms = 0.0;
        diodeAvg = 0.0;
        diodeRms = 0.0;
        diodeDissipation = 0.0;
        cinRippleCurrent = 0.0;
        coutRippleCurrent = 0.0;
        inputPowerAtVinMin = 0.0;
        inputPowerAtVinMax = 0.0;
        // vinMin is solved last, so the per-point fields and isCcm hold vinMin results when this
        // method returns.
        solveOperatingPoint(vinMax, iOut);
        rippleAtVinMax = peakCurrent - valleyCurrent;
        // Ripple as a percentage of iOut plus average input current. At 14 V with the minimum
        // inductance: 0.737 A / (0.7 + 10.85 W / 14 V) = 0.737 / 1.475 = 50 %, the dImax default.
        ripplePercentAtVinMax = rippleAtVinMax * 100.0 / (iOut + inputPower / vinMax);
        inputPowerAtVinMax = inputPower;
        updateMaxima();
        solveOperatingPoint(vinMin, iOut);
        rippleAtVinMin = peakCurrent - valleyCurrent;
        ripplePercentAtVinMin = rippleAtVinMin * 100.0 / (iOut + inputPower / vinMin);
        inputPowerAtVinMin = inputPower;
        updateMaxima();
        double duty = dutyCycle(vinMin);
        // Iout·D / (fSwitch·voutRipple): 0.7 × 0.608 / (300 kHz × 0.15 V) = 9.46 µF.
        coutCap = iOut * duty / (fSwitch * voutRipple);
        // rippleFactor gives the average inductor current, so 1.785 A × 0.608 / (0.1 V × 300 kHz)
        // = 36.2 µF.
        cinCap = rippleFactor(vinMin, iOut) * duty / (vinRipple * fSwitch);
        // ESR equals Cout's reactance at fSwitch, 0.056 Ω for 9.46 µF, which puts the ESR zero
        // reported by getLimits exactly at fSwitch.
        coutEsr = coutReactance();
    }

    /**
     * Average inductor current Iout/(1 − D), written without the duty: Iout·(Vin − vOut + Vf)/Vin.
     */
    private double rippleFactor(double vInVal, double loadCurrent) {
        return loadCurrent * (vInVal - vOut + diodeForwardV) / vInVal;
    }

    private double outputPower() { return -vOut * iOut; }

    private double dcmCurrentScale(OperatingPoint op) {
        // op.threshold·|vOut| / (op.limit·L); getUnit shows it as a voltage, and the fillDcmStamps
        // and getInitialValues coefficients build on it.
        return op.threshold * -vOut / (op.limit * inductance);
    }

    /**
     * The lower of one twelfth of fSwitch and one sixth of the given frequency. Example: a 26.8
     * kHz zero at 300 kHz gives min(25 kHz, 4.47 kHz) = 4.47 kHz.
     */
    private double clampStep(double freqStep) {
        return Math.min(fSwitch / 12.0, freqStep / 6.0);
    }

    /**
     * Hertz value of the right-half-plane zero at vinMin and full load. Example: 10 V × 0.392 /
     * (2π × 33.25 µH × 0.7 A) = 26.8 kHz.
     */
    private double rhpZeroHz() {
        return vinMin * (1.0 - dutyCycle(vinMin)) / (inductance * 6.283185307179586 * iOut);
    }

    /**
     * 2·L·fSwitch/(1 − D)² at vinMax: 19.95 / 0.475² = 88.6 Ω, which listElements pairs with 15 V
     * / 88.6 Ω = 0.169 A.
     */
    private double minLoadResistance() {
        double dEffD1 = 1.0 - dutyCycle(vinMax);
        return inductance * 2.0 * fSwitch / (dEffD1 * dEffD1);
    }

    /**
     * Highest diode reverse voltage: 14 + 15 + 0.5 = 29.5 V; q1MaxVoltage uses the same expression
     * for the switch.
     */
    private double d1ReverseVoltage() {
        return vinMax - vOut + diodeForwardV;
    }

    private double q1MaxVoltage() {
        return vinMax - vOut + diodeForwardV;
    }

    private double cinReactance() {
        return 1.0 / (fSwitch * 6.283185307179586 * cinCap);
    }

    private double coutReactance() {
        return 1.0 / (fSwitch * 6.283185307179586 * coutCap);
    }

    /**
     * Response used when op.enabled is true, at the vinMin duty: b0·(1 + jω/esrZero)·(1 +
     * jω·d1Scale) / (1 − ω²·coutAngFreqSq + jω·d1Threshold). The denominator's real part reaches
     * zero at ω = (1 − D)/√(L·Cout), the frequency getInitialValues returns for this mode.
     */
    private Complex[] fillCcmStamps(double[] frequencies, Complex[] output, OperatingPoint op) {
        double duty = dutyCycle(vinMin);
        double esrZero = 1.0 / (coutEsr * coutCap);
        double halfNegVout = -vOut;
        double dutyMinusOne = duty - 1.0;
        double dutyMinusOneSq = dutyMinusOne * dutyMinusOne;
        // op.scale must be nonzero.
        double b0 = vinMin / (op.scale * dutyMinusOneSq);
        // Negative because duty − 1 is negative, so (1 + jω·d1Scale) is a right-half-plane zero at
        // vinMin(1 − D)/(L·iOut) rad/s, which is 2π times rhpZeroHz.
        double d1Scale = iOut * inductance / (vinMin * dutyMinusOne);
        // Works out to L / (R·(1 − D)²) with R = -vOut/iOut.
        double d1Threshold = inductance / (halfNegVout / iOut * dutyMinusOne * dutyMinusOne);
        double coutAngFreqSq = inductance * coutCap / dutyMinusOneSq;

        for(int i = 0; i < frequencies.length; i++) {
            double freqHz = frequencies[i] * 6.283185307179586;
            output[i] = new Complex(b0, b0 * freqHz / esrZero).multiply(1.0, d1Scale * freqHz)
                    .divide(1.0 - freqHz * freqHz * coutAngFreqSq, freqHz * d1Threshold);
        }
        return output;
    }

    /**
     * Cin waveform at constant vInVal; the current follows the on, off and idle pattern of the
     * last solveOperatingPoint call, with idle samples at cinCurrentOff to match the RMS formula.
     */
    private WaveformStats buildCinSegment(double vInVal) {
        // 21 samples, one per time point from timePoints, covering three periods.
        double[] vIn = {vInVal, vInVal, vInVal, vInVal, vInVal, vInVal, vInVal,
                vInVal, vInVal, vInVal, vInVal, vInVal, vInVal, vInVal, vInVal,
                vInVal, vInVal, vInVal, vInVal, vInVal, vInVal};
        double[] iIn = {cinCurrentOnStart, cinCurrentOnStart, cinCurrentOnEnd,
                cinCurrentOff, cinCurrentOff, cinCurrentOff, cinCurrentOff,
                cinCurrentOnStart, cinCurrentOnEnd,
                cinCurrentOff, cinCurrentOff, cinCurrentOff, cinCurrentOff,
                cinCurrentOnStart, cinCurrentOnEnd,
                cinCurrentOff, cinCurrentOff, cinCurrentOff, cinCurrentOff,
                cinCurrentOnStart, cinCurrentOnEnd};
        return new WaveformStats(timePoints(), vIn, iIn, describeWaveform(),
                WaveformStats.voltageSummary("Cin", vInVal, vInVal),
                WaveformStats.currentSummary("Cin", cinCurrentOnEnd, cinCurrentOff, cinRms, 0.0));
    }

    /**
     * Diode waveform; the pattern depends on isCcm, so solveOperatingPoint must have run for the
     * same vInVal.
     */
    private WaveformStats buildD1Segment(double vInVal) {
        // Example: -15 V − 10 V = -25 V across the diode while the switch conducts.
        double vDiodeRev = vOut - vInVal;
        double[] vIn;
        double[] iIn;
        if(isCcm()) {
            vIn = new double[]{vDiodeRev, vDiodeRev, vDiodeRev,
                    diodeForwardV, diodeForwardV, diodeForwardV, diodeForwardV,
                    vDiodeRev, vDiodeRev,
                    diodeForwardV, diodeForwardV, diodeForwardV, diodeForwardV,
                    vDiodeRev, vDiodeRev,
                    diodeForwardV, diodeForwardV, diodeForwardV, diodeForwardV,
                    vDiodeRev, vDiodeRev};
            iIn = new double[]{0.0, 0.0, 0.0,
                    peakCurrent, valleyCurrent, valleyCurrent, valleyCurrent,
                    0.0, 0.0,
                    peakCurrent, valleyCurrent, valleyCurrent, valleyCurrent,
                    0.0, 0.0,
                    peakCurrent, valleyCurrent, valleyCurrent, valleyCurrent,
                    0.0, 0.0};
        } else {
            // In discontinuous mode the idle samples show vOut across the diode and zero current.
            vIn = new double[]{vDiodeRev, vDiodeRev, vDiodeRev,
                    diodeForwardV, diodeForwardV, vOut, vOut,
                    vDiodeRev, vDiodeRev,
                    diodeForwardV, diodeForwardV, vOut, vOut,
                    vDiodeRev, vDiodeRev,
                    diodeForwardV, diodeForwardV, vOut, vOut,
                    vDiodeRev, vDiodeRev};
            iIn = new double[]{0.0, 0.0, 0.0,
                    peakCurrent, 0.0, 0.0, 0.0,
                    0.0, 0.0,
                    peakCurrent, 0.0, 0.0, 0.0,
                    0.0, 0.0,
                    peakCurrent, 0.0, 0.0, 0.0,
                    0.0, 0.0};
        }
        return new WaveformStats(timePoints(), vIn, iIn, describeWaveform(),
                WaveformStats.voltageSummary("D1", vDiodeRev, diodeForwardV),
                WaveformStats.currentSummary("D1", valleyCurrent, peakCurrent, diodeRmsCurrent, diodeAvgCurrent));
    }

    /**
     * Inductor waveform: vInVal while the switch is on and vCoutRev while the diode conducts.
     */
    private WaveformStats buildL1Segment(double vInVal) {
        // Example: -15 − 0.5 = -15.5 V.
        double vCoutRev = vOut - diodeForwardV;
        double[] vIn;
        double[] iIn;
        if(isCcm()) {
            vIn = new double[]{vInVal, vInVal, vInVal,
                    vCoutRev, vCoutRev, vCoutRev, vCoutRev,
                    vInVal, vInVal,
                    vCoutRev, vCoutRev, vCoutRev, vCoutRev,
                    vInVal, vInVal,
                    vCoutRev, vCoutRev, vCoutRev, vCoutRev,
                    vInVal, vInVal};
            iIn = new double[]{valleyCurrent, valleyCurrent, peakCurrent,
                    peakCurrent, valleyCurrent, valleyCurrent, valleyCurrent,
                    valleyCurrent, peakCurrent,
                    peakCurrent, valleyCurrent, valleyCurrent, valleyCurrent,
                    valleyCurrent, peakCurrent,
                    peakCurrent, valleyCurrent, valleyCurrent, valleyCurrent,
                    valleyCurrent, peakCurrent};
        } else {
            // Discontinuous mode holds zero volts and zero current while idle, and each period
            // starts from zero current.
            vIn = new double[]{vInVal, vInVal, vInVal,
                    vCoutRev, vCoutRev, 0.0, 0.0,
                    vInVal, vInVal,
                    vCoutRev, vCoutRev, 0.0, 0.0,
                    vInVal, vInVal,
                    vCoutRev, vCoutRev, 0.0, 0.0,
                    vInVal, vInVal};
            iIn = new double[]{0.0, 0.0, peakCurrent,
                    peakCurrent, 0.0, 0.0, 0.0,
                    0.0, peakCurrent,
                    peakCurrent, 0.0, 0.0, 0.0,
                    0.0, peakCurrent,
                    peakCurrent, 0.0, 0.0, 0.0,
                    0.0, peakCurrent};
        }
        return new WaveformStats(timePoints(), vIn, iIn, describeWaveform(),
                WaveformStats.voltageSummary("L1", vCoutRev, vInVal),
                WaveformStats.currentSummary("L1", valleyCurrent, peakCurrent, inductorRms, inductorAvg));
    }

    /**
     * Cout waveform at constant vOut; it reads only the fields left by solveOperatingPoint.
     */
    private WaveformStats buildCoutSegment() {
        double[] vIn = {vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut,
                vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut,
                vOut, vOut, vOut};
        // In discontinuous mode coutCurrentOffEnd equals the load current, so the idle samples
        // stay at load current.
        double[] iIn = {coutCurrentOn, coutCurrentOn, coutCurrentOn, coutCurrentOffStart,
                coutCurrentOffEnd, coutCurrentOffEnd, coutCurrentOffEnd, coutCurrentOn, coutCurrentOn, coutCurrentOffStart,
                coutCurrentOffEnd, coutCurrentOffEnd, coutCurrentOffEnd, coutCurrentOn, coutCurrentOn, coutCurrentOffStart,
                coutCurrentOffEnd, coutCurrentOffEnd, coutCurrentOffEnd, coutCurrentOn, coutCurrentOn};
        return new WaveformStats(timePoints(), vIn, iIn, describeWaveform(),
                WaveformStats.voltageSummary("Cout", vOut, vOut),
                WaveformStats.currentSummary("Cout", coutCurrentOffStart, coutCurrentOn, coutRms, 0.0));
    }

    private WaveformStats buildQ1Segment(double vInVal) {
        // Same expression as q1MaxVoltage, but at vInVal: 10 + 15 + 0.5 = 25.5 V.
        double vQ1Rev = vInVal - vOut + diodeForwardV;
        double[] vIn;
        double[] iIn;
        if(isCcm()) {
            vIn = new double[]{0.0, 0.0, 0.0,
                    vQ1Rev, vQ1Rev, vQ1Rev, vQ1Rev,
                    0.0, 0.0,
                    vQ1Rev, vQ1Rev, vQ1Rev, vQ1Rev,
                    0.0, 0.0,
                    vQ1Rev, vQ1Rev, vQ1Rev, vQ1Rev,
                    0.0, 0.0};
            iIn = new double[]{valleyCurrent, valleyCurrent, peakCurrent,
                    0.0, 0.0, 0.0, 0.0,
                    valleyCurrent, peakCurrent,
                    0.0, 0.0, 0.0, 0.0,
                    valleyCurrent, peakCurrent,
                    0.0, 0.0, 0.0, 0.0,
                    valleyCurrent, peakCurrent};
        } else {
            // After conduction ends, the switch blocks only vInVal during the idle samples.
            vIn = new double[]{0.0, 0.0, 0.0,
                    vQ1Rev, vQ1Rev, vInVal, vInVal,
                    0.0, 0.0,
                    vQ1Rev, vQ1Rev, vInVal, vInVal,
                    0.0, 0.0,
                    vQ1Rev, vQ1Rev, vInVal, vInVal,
                    0.0, 0.0};
            iIn = new double[]{0.0, 0.0, peakCurrent,
                    0.0, 0.0, 0.0, 0.0,
                    0.0, peakCurrent,
                    0.0, 0.0, 0.0, 0.0,
                    0.0, peakCurrent,
                    0.0, 0.0, 0.0, 0.0,
                    0.0, peakCurrent};
        }
        return new WaveformStats(timePoints(), vIn, iIn, describeWaveform(),
                WaveformStats.voltageSummary("Q1", 0.0, vQ1Rev),
                WaveformStats.currentSummary("Q1", valleyCurrent, peakCurrent, switchRms, switchAvg));
    }

    // Time points just before and after each edge over three switching periods
    private double[] timePoints() {
        // Each edge is sampled 1 ns before and after; the last instant is three periods plus tOn
        // minus 1 ns.
        double tOn = onTime;
        double tOff = offTime;
        double tIdle = idleTime;
        double conductionEnd = tOn + tOff;
        double period = tIdle + conductionEnd;
        double twoPeriods = period + period;
        // Per period, index pairs mark the start, the switch-off edge at tOn, the end of diode
        // conduction and the period boundary; every builder's value arrays follow this index
        // layout.
        return new double[]{0.0, 1.0E-9, tOn - 1.0E-9, tOn + 1.0E-9, conductionEnd - 1.0E-9, conductionEnd + 1.0E-9, period - 1.0E-9,
                period + 1.0E-9, period + tOn - 1.0E-9, period + tOn + 1.0E-9, period + tOn + tOff - 1.0E-9, period + tOn + tOff + 1.0E-9,
                twoPeriods - 1.0E-9, twoPeriods + 1.0E-9, twoPeriods + tOn - 1.0E-9, twoPeriods + tOn + 1.0E-9, twoPeriods + tOn + tOff - 1.0E-9, twoPeriods + tOn + tOff + 1.0E-9,
                twoPeriods + period - 1.0E-9, twoPeriods + period + 1.0E-9, twoPeriods + period + tOn - 1.0E-9};
    }

    /**
     * On-duty percent, on, off and idle times and the period of the last solved point; tOn 2.026
     * µs at 300 kHz shows as 60.8 %.
     */
    private String describeWaveform() {
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5,
                UnitFormatter.formatPercentPlain(onTime * fSwitch * 100.0),
                UnitFormatter.formatSeconds(onTime),
                UnitFormatter.formatSeconds(offTime),
                UnitFormatter.formatSeconds(idleTime),
                UnitFormatter.formatSeconds(1.0 / fSwitch));
    }

    /**
     * The labels Q1, D1, Cin, Cout, ESRcout and L1 are keys that findProperty accepts; the
     * junctions sit on the wires drawn at y = 300.
     */
    static ArrayList buildSchematic() {
        ArrayList c = new ArrayList();
        c.add(new CompositeShape(275, 275, Shape.nMosfetFlipped, "Q1", -100, 30, -70, 30));
        c.add(new CompositeShape(475, 300, Shape.schottkyDiodeReversed, "D1", -30, 5, 12, 25, 2, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40, 5), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 12, -35, 2)}));
        c.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin", -40, 0, 10, 0, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -40), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60)}));
        c.add(new CompositeShape(625, 275, Shape.capacitorVertical, "Cout", -55, 0, 10, 0, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -40), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60)}));
        c.add(new CompositeShape(625, 200, Shape.resistorVertical, "ESRcout", 20, -20, 20, -40));
        c.add(new CompositeShape(350, 275, Shape.inductorTertiary, "L1", 20, -25, 20, -50, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 20, -75), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 20, -100)}));
        c.add(new CompositeShape(50, 225, Shape.chassisGround));
        c.add(new CompositeShape(350, 150, Shape.chassisGround));
        c.add(new CompositeShape(625, 125, Shape.chassisGround));
        c.add(new Line(new float[]{0.0f, 200}, new float[]{300, 300}));
        c.add(new Line(new float[]{300, 450}, new float[]{300, 300}));
        c.add(new Line(new float[]{525, 725}, new float[]{300, 300}));
        c.add(new Junction(50, 300));
        c.add(new Junction(350, 300));
        c.add(new Junction(625, 300));
        return c;
    }

    /**
     * Evaluates the response at every entry of frequencies into output, and returns output.
     */
    @Override
    public final Complex[] solveStep(OperatingPoint op, double[] frequencies, Complex[] output) {
        // op.enabled chooses the model. The isCcm state left by solveOperatingPoint is not used here.
        if(op.enabled) {
            return fillCcmStamps(frequencies, output, op);
        }
        return fillDcmStamps(frequencies, output, op);
    }

    /**
     * One frequency in hertz: with op.enabled, (1 − D)/(2π√(Cout·L)); otherwise
     * denReal/(2π·denImag) from the fillDcmStamps coefficients.
     */
    @Override
    public final double[] getInitialValues(OperatingPoint op) {
        double duty = dutyCycle(vinMin);
        if(op.enabled) {
            // Example: 0.392 / (2π × √(9.46 µF × 33.25 µH)) ≈ 3.52 kHz.
            return new double[]{(1.0 - duty) / (Math.sqrt(coutCap * inductance) * 6.283185307179586)};
        }
        double loadResistance = -vOut / iOut;
        double thresholdVout = op.threshold * -vOut;
        double opLimit = op.limit;
        double inductanceL = inductance;
        double offDuty = 1.0 - duty;
        double diodeSpan = vinMin - vOut + diodeForwardV;
        double fsw = fSwitch;
        // Same value as rampFactor/(fSwitch·L) in fillDcmStamps; its first term is
        // dcmCurrentScale(op) written out.
        double currentGain = (thresholdVout / (opLimit * inductanceL) * offDuty / (vinMin / (opLimit * inductanceL)) + 0.5 - duty) / (fsw * inductanceL);
        double diodeGain = iOut / offDuty / diodeSpan;
        double onGain = currentGain * duty;
        double gainDiff = diodeGain - onGain;
        double offGain = onGain - offDuty * duty / (fsw * 2.0 * inductanceL);
        double crossTerm = duty * (offGain - diodeGain);
        return new double[]{(crossTerm + currentGain - offGain + gainDiff + 1.0 / loadResistance) / ((coutCap
                + 1.0 / (inductanceL * 3.141592653589793 * 3.141592653589793 * fsw * fsw) + crossTerm * currentGain * inductanceL + currentGain * inductanceL / loadResistance
                + gainDiff * offGain * inductanceL) * 6.283185307179586)};
    }

    /**
     * These four getters return stored inputs, raw or scaled: 1 % of iOut, vinMin, iOut and
     * vinMax.
     */
    @Override
    public final double getNominal() { return iOut * 0.01; }

    @Override
    public final double getStep() { return vinMin; }

    @Override
    public final double getMinimum() { return iOut; }

    @Override
    public final double getMaximum() { return vinMax; }

    /**
     * computeAll must follow, to refresh inductance, capacitors and stresses.
     */
    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        vinMin = params.getDouble("Vinmin");
        vinMax = params.getDouble("Vinmax");
        vOut = params.getDouble("Vout");
        iOut = params.getDouble("Iout");
        // 50 % becomes 0.5 and 300 kHz becomes 300 000 Hz.
        dIndRatio = params.getDouble("dImax") / 100.0;
        fSwitch = params.getDouble("Fsw") * 1000.0;
        // A default is set only while no forward drop is stored, so a D1 sweep survives reloads:
        // 0.5 V, or 0.05 V from 3 A up.
        if(diodeForwardV <= 0.0) {
            diodeForwardV = 0.5;
            if(iOut >= 3.0) {
                diodeForwardV = 0.05;
            }
        }
        // Later code can then assume vinMin ≤ vinMax.
        if(vinMin > vinMax) {
            double tmp = vinMin;
            vinMin = vinMax;
            vinMax = tmp;
        }
        // 1 % of vinMin and of |vOut|: 0.1 V and 0.15 V for 10 V and -15 V.
        vinRipple = vinMin * 0.01;
        voutRipple = -vOut * 0.01;
    }

    /**
     * Overwrites the per-point fields; the worst-case fields and part values from computeRipple
     * stay as they were.
     */
    @Override
    public final WaveformStats createParameter(String selection, double vInVal, double iLoad) {
        solveOperatingPoint(vInVal, iLoad);
        switch(selection) {
            case "Cin":
                return buildCinSegment(vInVal);
            case "D1":
                return buildD1Segment(vInVal);
            case "L1":
                return buildL1Segment(vInVal);
            case "Cout":
                return buildCoutSegment();
            case "Q1":
                return buildQ1Segment(vInVal);
        }
        // Any other selection gets an empty WaveformStats.
        return new WaveformStats();
    }

    /**
     * With op.enabled the text includes op.scale; otherwise it has op.limit, op.threshold as a
     * percent and dcmCurrentScale(op) as volts.
     */
    @Override
    public final String getUnit(OperatingPoint op) {
        if(op.enabled) {
            return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.loadString(R.string.PwrLblCCM),
                    UnitFormatter.formatVolt(vinMin), UnitFormatter.formatAmpere(iOut),
                    UnitFormatter.formatVolt(op.scale));
        }
        return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.loadString(R.string.PwrLblCCM),
                UnitFormatter.formatVolt(vinMin), UnitFormatter.formatAmpere(iOut),
                UnitFormatter.formatAmpere(op.limit), UnitFormatter.formatPercentPlain(op.threshold * 100.0),
                UnitFormatter.formatVolt(dcmCurrentScale(op)));
    }

    /**
     * Maps a schematic label to a Component; L1 carries both minInductance and inductance, Ri and
     * Ro the ripple voltages, and unknown labels give null.
     */
    @Override
    public final Component findProperty(String selection, boolean isHTML) {
        Component component;
        switch(selection) {
            case "Q1":
                component = new Component(this, selection, -48, TheApp.loadString(R.string.LblMOSFET)).
                        addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(q1MaxVoltage())).
                        addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(mosfetRms)).
                        addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(mosfetPeak)).
                        addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(mosfetRippleRms));
                break;
            case "D1":
                component = new Component(this, selection, -11, diodeForwardV, diodeForwardV);
                break;
            case "Cin":
                component = new Component(this, selection, 5, cinCap, cinCap);
                break;
            case "Cout":
                component = new Component(this, selection, 5, coutCap, coutCap);
                break;
            case "ESRcout":
                component = new Component(this, selection, 1, coutEsr, coutEsr);
                break;
            case "L1":
                component = new Component(this, selection, 8, minInductance, inductance);
                break;
            case "Ri":
                component = new Component(this, selection, TheApp.loadString(R.string.PwrLblRippleV), -11, vinRipple, vinRipple);
                break;
            case "Ro":
                component = new Component(this, selection, TheApp.loadString(R.string.PwrLblRippleV), -11, voutRipple, voutRipple);
                break;
            // Both labels share zcProbeFc, so a sweep of either moves both.
            case "Zc":
            case "Vu":
                component = new Component(this, selection, TheApp.loadString(R.string.PwrLblFc), -18, zcProbeFc, zcProbeFc);
                break;
            default:
                component = null;
        }
        return component;
    }

    /**
     * Rows: conduction mode, duty from vinMax to vinMin, minimum load resistance with its current,
     * and the right-half-plane zero.
     */
    @Override
    public final ArrayList listElements(boolean isHTML) {
        ArrayList p = new ArrayList();
        p.add(new StringPair(TheApp.loadString(R.string.PwrConvMode),
                TheApp.loadString(R.string.PwrConvCCM)));
        p.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty),
                TheApp.formatString(R.string.PwrConvDutyParam2,
                        UnitFormatter.formatScientific(dutyCycle(vinMax)),
                        UnitFormatter.formatScientific(dutyCycle(vinMin)))));
        double minR = minLoadResistance();
        p.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad),
                UnitFormatter.formatResistance(minR) + " / " + UnitFormatter.formatAmpere(-vOut / minR)));
        p.add(new StringPair(TheApp.loadString(R.string.PwrConvMinRHPZ),
                UnitFormatter.formatHertz(rhpZeroHz())));
        return p;
    }

    /**
     * Built from the fields computeAll and setSweep maintain; each label matches a TextLabel key
     * placed by listChildren or a schematic part.
     */
    @Override
    public final ArrayList listProperties(boolean isHTML) {
        ArrayList arr = new ArrayList();
        double v = q1MaxVoltage();
        String pMax = UnitFormatter.formatVolt(v) + "/" + UnitFormatter.formatAmpere(mosfetRms) + "/" +
                UnitFormatter.formatAmpere(mosfetPeak);
        arr.add(new Component(this, "Q1", 46, pMax).
                addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(v)).
                addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(mosfetRms)).
                addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(mosfetPeak)).
                addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(mosfetRippleRms)));
        // The diode peak uses mosfetPeak, as the switch and diode waveforms share peakCurrent.
        v = d1ReverseVoltage();
        pMax = UnitFormatter.formatVolt(v) + "/" + UnitFormatter.formatAmpere(diodeAvg) + "/" +
                UnitFormatter.formatAmpere(mosfetPeak);
        arr.add(new Component(this, "D1", 43, pMax).
                addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeForwardV)).
                addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(v)).
                addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(diodeAvg)).
                addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(diodeRms)).
                addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(mosfetPeak)).
                addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(diodeDissipation)));
        v = cinCap;
        arr.add(new Component(this, "Cin", 5, cinCap, v).
                addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vinMax + vinRipple * 0.5)).
                addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(cinRippleCurrent)).
                addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(cinReactance())));
        v = coutCap;
        arr.add(new Component(this, "Cout", 5, v, coutCap).
                addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vOut - voutRipple * 0.5)).
                addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(coutRippleCurrent)).
                addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(coutEsr)));
        arr.add(new Component(this, "L1", 8, minInductance, inductance).
                addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(inductorRmsMax)).
                addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(mosfetPeak)));
        pMax = UnitFormatter.formatVolt(vinMin) + "\u2026" + UnitFormatter.formatVolt(vinMax);
        arr.add(new Component(this, "Vi", -49, pMax));
        // Input power over each voltage: 10.85 W / 10 V = 1.085 A.
        pMax = UnitFormatter.formatAmpere(inputPowerAtVinMin / vinMin) + "\u2026" + UnitFormatter.formatAmpere(inputPowerAtVinMax / vinMax);
        arr.add(new Component(this, "Ii", -49, pMax));
        pMax = UnitFormatter.formatWatt(inputPowerAtVinMin) + "\u2026" + UnitFormatter.formatWatt(inputPowerAtVinMax);
        arr.add(new Component(this, "Pi", -49, pMax));
        pMax = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(vinRipple));
        arr.add(new Component(this, "Ri", -49, pMax));
        pMax = UnitFormatter.formatVolt(vOut);
        arr.add(new Component(this, "Vo", -49, pMax));
        pMax = UnitFormatter.formatAmpere(iOut);
        arr.add(new Component(this, "Io", -49, pMax));
        pMax = UnitFormatter.formatWatt(outputPower());
        arr.add(new Component(this, "Po", -49, pMax));
        pMax = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(voutRipple));
        arr.add(new Component(this, "Ro", -49, pMax));
        // Output impedance and load-step deviation use zcProbeFc, set by computeAll or a Zc or Vu
        // sweep.
        v = zcProbeFc;
        String fBufMax = UnitFormatter.formatHertz(v);
        pMax = String.format("%s @ %s", UnitFormatter.formatResistance(FeedbackTuner.outputImpedance(v, coutCap, coutEsr)),
                fBufMax);
        arr.add(new Component(this, "Zc", -49, pMax));
        pMax = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(v, iOut, coutCap, coutEsr)),
                UnitFormatter.formatAmpere(iOut), fBufMax);
        arr.add(new Component(this, "Vu", -49, pMax));
        pMax = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fSwitch));
        arr.add(new Component(this, "Fsw", -49, pMax));
        pMax = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / fSwitch));
        arr.add(new Component(this, "T", -49, pMax));
        // Minimum duty is at vinMax and maximum at vinMin, since duty falls as the input rises.
        double dutyCycle = dutyCycle(vinMax);
        pMax = TheApp.formatString(R.string.PwrConvSchDCmin3,
                UnitFormatter.formatPercentPlain(dutyCycle * 100.0),
                UnitFormatter.formatSeconds(dutyCycle / fSwitch),
                UnitFormatter.formatSeconds((1.0 - dutyCycle) / fSwitch));
        arr.add(new Component(this, "Dmin", -49, pMax));
        dutyCycle = dutyCycle(vinMin);
        pMax = TheApp.formatString(R.string.PwrConvSchDCmax3,
                UnitFormatter.formatPercentPlain(100.0 * dutyCycle),
                UnitFormatter.formatSeconds(dutyCycle / fSwitch),
                UnitFormatter.formatSeconds((1.0 - dutyCycle) / fSwitch));
        arr.add(new Component(this, "Dmax", -49, pMax));
        pMax = TheApp.formatString(R.string.PwrConvSchIripple4,
                UnitFormatter.formatAmpere(rippleAtVinMin), UnitFormatter.formatAmpere(rippleAtVinMax),
                UnitFormatter.formatPercentPlain(ripplePercentAtVinMin), UnitFormatter.formatPercentPlain(ripplePercentAtVinMax));
        arr.add(new Component(this, "Ir", -49, pMax));
        return arr;
    }

    /**
     * Adds plots, two frame lines and text labels to the schematic; each key matches a
     * listProperties label.
     */
    @Override
    public final ArrayList listChildren(boolean isHTML) {
        ArrayList children = buildSchematic();
        FeedbackTuner.plotVoltageDrop(children, 200, 350);
        FeedbackTuner.plotCurrentDelay(children, 450, 350);
        FeedbackTuner.plotSettling(children, 300, 75);
        children.add(new Line(Shape.colorFrame, new float[]{675, 725}, new float[]{15, 15}));
        children.add(new Line(Shape.colorFrame, new float[]{675, 725}, new float[]{-10, -10}));
        FeedbackTuner.plotSettling(children, 600, -10);
        children.add(new TextLabel("Vi", 0, 350));
        children.add(new TextLabel("Ii", 0, 330));
        children.add(new TextLabel("Pi", 0, 310));
        children.add(new TextLabel("Ri", 0, 150));
        children.add(new TextLabel("Vo", 625, 350));
        children.add(new TextLabel("Io", 625, 330));
        children.add(new TextLabel("Po", 625, 310));
        children.add(new TextLabel("Zc", 610, 125, 1));
        children.add(new TextLabel("Vu", 725, 50, 1));
        children.add(new TextLabel("Ro", 725, 25, 1));
        children.add(new TextLabel("Fsw", 50, 100));
        children.add(new TextLabel("T", 50, 75));
        children.add(new TextLabel("Dmin", 50, 25));
        children.add(new TextLabel("Dmax", 50, 0));
        children.add(new TextLabel("Ir", 50, -25));
        return children;
    }

    /**
     * Paired by position with the two frequencies getLimits returns.
     */
    @Override
    public final String[] getNodeNames(OperatingPoint op) {
        return new String[]{"Fz.esr", "Frhpz"};
    }

    @Override
    public final double[] getLimits(OperatingPoint op) {
        double[] res = new double[2];
        // Right after computeRipple or a Cout or Ro sweep this equals fSwitch, since coutEsr is
        // Cout's reactance there; an ESRcout sweep moves it.
        double a0 = 1.0 / (coutCap * 6.283185307179586 * coutEsr);
        double a1 = rhpZeroHz();
        res[0] = a0;
        res[1] = a1;
        return res;
    }

    @Override
    public final String[] getValueLabels(OperatingPoint op) {
        if(op.enabled) {
            return new String[]{"Fdp"};
        }
        return new String[]{"Fp"};
    }

    /**
     * Probes the response at clampStep of the right-half-plane zero; value is the reciprocal of
     * the magnitude there, and q1Esr is 0.75 of the getInitialValues frequency. With op.enabled,
     * q1Esr and twice the zero frequency are also passed.
     */
    @Override
    public final Characteristics getComponent(OperatingPoint op) {
        double rhpZero = rhpZeroHz();
        double freq = clampStep(rhpZero);
        double v = solveStep(op, new double[]{freq}, new Complex[1])[0].abs();
        double value = 1.0 / v;
        double q1Esr = getInitialValues(op)[0] * 0.75;
        Characteristics bom;
        if(op.enabled) {
            bom = new Characteristics(freq, value, q1Esr,
                    0.75 * rhpZero, q1Esr, rhpZero * 2.0);
        } else {
            bom = new Characteristics(freq, value, q1Esr,
                    0.75 * rhpZero);
        }
        return bom;
    }

    @Override
    public final void sweepAll(double[] frequencies, double[] macro, double[] stamps) {

    }

    @Override
    public final void setSweep(String label, double value, double[] frequencies, double[] macro, double[] stamps) throws CalcException {
        // Non-positive values are rejected with the label in the message; unknown labels are then
        // ignored.
        if(value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
        }
        switch(label) {
            case "L1":
                if(value < minInductance) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(minInductance)));
                }
                inductance = value;
                // computeRipple rather than computeAll, so the new inductance and the old minimum
                // are kept.
                computeRipple();
                break;
            case "Cout":
                coutCap = value;
                // Inverse of computeRipple's sizing: a larger Cout gives a smaller ripple, and the
                // ESR follows the new reactance.
                voutRipple = iOut * dutyCycle(vinMin) / (fSwitch * coutCap);
                coutEsr = coutReactance();
                break;
            case "Cin":
                cinCap = value;
                vinRipple = rippleFactor(vinMin, iOut) * dutyCycle(vinMin) / (cinCap * fSwitch);
                break;
            case "D1":
                // vOut is negative, so this trips only when the drop reaches vinMin − vOut: 25 V
                // for 10 V and -15 V.
                if(vinMin - value <= vOut) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vinMin - vOut)));
                }
                diodeForwardV = value;
                // Resets inductance to a new minimum and resizes Cin, Cout and ESR from the stored
                // ripple targets, so earlier L1 and ESRcout values are lost.
                computeAll(frequencies, macro, stamps);
                break;
            case "ESRcout":
                // No link to Cout is enforced, so the ESR zero moves away from fSwitch.
                coutEsr = value;
                break;
            case "Ri":
                // Must stay below half of vinMin; Cin is resized from it.
                if(value >= vinMin * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vinMin * 0.5)));
                }
                vinRipple = value;
                cinCap = rippleFactor(vinMin, iOut) * dutyCycle(vinMin) / (vinRipple * fSwitch);
                break;
            case "Ro":
                // vOut·(−0.5) is half the output magnitude: 7.5 V for -15 V.
                if(value >= vOut * -0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vOut * -0.5)));
                }
                voutRipple = value;
                coutCap = iOut * dutyCycle(vinMin) / (fSwitch * voutRipple);
                coutEsr = coutReactance();
                break;
            case "Zc":
            case "Vu":
                zcProbeFc = value;
                break;
        }
    }

    /**
     * Ignores its array arguments. Sets inductance to the value giving dIndRatio ripple at vinMax,
     * then runs computeRipple and sets zcProbeFc.
     */
    @Override
    public final void computeAll(double[] frequencies, double[] macro, double[] stamps) {
        double duty = dutyCycle(vinMax);
        // Equates ripple D·Vin/(f·L) with dIndRatio·Iout/(1 − D). Example: 0.276 × 196 / (300 kHz
        // × 0.5 × 0.7 × 15.5) = 33.2 µH.
        inductance = minInductance = duty * duty * vinMax * vinMax / (fSwitch * dIndRatio * iOut * (diodeForwardV - vOut));
        computeRipple();
        // 4.47 kHz for the example values.
        zcProbeFc = clampStep(rhpZeroHz());
    }

    /**
     * Every call throws CalcException, whatever the label or value.
     */
    @Override
    public final void setValue(String label, double value) throws CalcException {
        throw new CalcException();
    }

    /**
     * The selections createParameter builds waveforms for.
     */
    @Override
    public final String[] getNames() {
        return new String[]{"Q1", "D1", "L1", "Cout", "Cin"};
    }

    /**
     * A new 3 × 2 array with every entry set to 1.
     */
    @Override
    public final float[][] getPoints() {
        float[][] result = new float[3][2];
        for(float[] arr : result) {
            for(int i = 0; i < arr.length; i++) {
                arr[i] = 1;
            }
        }
        return result;
    }
}
