/*
 * Models an isolated half-bridge DC-DC converter for a design calculator. From the loaded
 * parameters it sizes the turns ratio and the minimum inductances, solves the steady state at both
 * input voltage extremes, sizes the capacitors, and reports component stresses, waveforms and a
 * control-to-output frequency response. loadProperties must run before computeAll, which calls
 * computeOperatingPoint; that method calls solveSteadyState twice and updateMaxima after each
 * call. solveSteadyState overwrites a shared set of per-point fields that the waveform builders
 * and updateMaxima read, so createParameter re-solves at its own input voltage and load before it
 * builds a waveform. setSweep edits one value and reruns only the steps that depend on it.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

// ==================================================================
//  Half-bridge converter: switches Q1/Q2 with split input capacitors,
//  transformer T1 with two secondaries, rectifiers D1/D2 and
//  output filter L1/Cout.
// ==================================================================

final class HalfBridgeModel extends CircuitElement
        implements ComponentModel, ParameterModel {

    // Labels of the transformer windings
    private static final String labelPrimary = TheApp.loadString(R.string.LblTrPr);
    /**
     * Both secondary labels come from the same format resource with a different argument. getNames
     * returns these exact strings and createParameter matches them with equals, so the two strings
     * must stay different for the second winding to be reachable.
     */
    private static final String labelSecondary1 = TheApp.formatString(R.string.LblTrSec1, "1");
    private static final String labelSecondary2 = TheApp.formatString(R.string.LblTrSec1, "2");

    // Results of the last steady-state solution
    private double inputPower;
    /**
     * Conduction loss of both rectifiers, 2 · vForward · diodeAvg. It is stored together with
     * inputPower at the end of solveSteadyState.
     */
    private double diodeLoss;
    /**
     * Pulse, freewheel and idle durations within one half switching period; their sum is
     * 1/(2·fsw). An idle time of exactly zero marks continuous conduction for isCcm.
     */
    private double onTime;
    private double offTime;
    private double deadTime;
    /**
     * Input capacitor current: the average input current minus the primary current at pulse start
     * and at pulse end. Outside the pulse it is the average input current itself.
     */
    private double cinIStart;
    private double cinIEnd;
    private double cinIOff;
    private double cinRms;
    /**
     * Primary current over a pulse: the inductor current divided by the turns ratio, shifted down
     * by half the magnetizing peak at the start and up by it at the end. The start is set to zero
     * in DCM.
     */
    private double primaryIStart;
    private double primaryIPeak;
    private double switchRms;
    private double switchAvg;
    private double primaryRms;
    /**
     * Output inductor current at the start and end of a pulse; the valley is zero in DCM.
     */
    private double inductorIValley;
    private double inductorIPeak;
    /**
     * Rectifier current shares during the freewheel, when both diodes conduct. Reflected is the
     * larger share and Remainder the smaller one. EndDcm is their difference at the start, the
     * reflected magnetizing current.
     */
    private double freewheelEndDcm;
    private double freewheelStartRemainder;
    private double freewheelEndRemainder;
    private double freewheelEndReflected;
    private double freewheelStartReflected;
    /**
     * Inductor RMS and the load current it was solved for. loadCurrent here is the argument of the
     * last solveSteadyState, not necessarily iout.
     */
    private double inductorRms;
    private double loadCurrent;
    /**
     * Peak-to-peak inductor ripple of the last solve; computeOperatingPoint copies it into
     * iRippleHighVin or iRippleLowVin.
     */
    private double inductorRipple;
    /**
     * Average and RMS current of one rectifier. The average is about half the load, 5 A of 10 A at
     * the default parameters.
     */
    private double diodeRms;
    private double diodeAvg;
    /**
     * Peak magnetizing current, and that peak as a percentage of the load current referred to the
     * primary.
     */
    private double magPeak;
    private double magPeakPct;
    /**
     * Output capacitor current, which is the inductor current minus the load current, at the
     * valley, at the peak and at the DCM freewheel end.
     */
    private double coutIValley;
    private double coutIPeak;
    private double coutIDcm;
    /**
     * RMS output capacitor current, the source of rippleCout.
     */
    private double coutRms;

    // Input parameters
    private double vinMin = 0;
    /**
     * Design inputs filled by loadProperties. Afterwards vinMin never exceeds vinMax, and fsw is
     * in hertz.
     */
    private double vinMax = 0;
    private double vout = 0;
    private double iout = 0;
    private double fsw = 0;
    /**
     * Allowed magnetizing ripple, allowed inductor ripple and maximum duty. They are fractions,
     * because loadProperties divides the percent entries by 100.
     */
    private double dImagRatio = 0;
    private double dImaxRatio = 0;
    private double dcRatio = 0;
    /**
     * Rectifier forward drop. loadProperties picks a default only while it is not positive, so a
     * value set through the D1 or D2 sweep survives later loads.
     */
    private double vForward = 0;
    /**
     * Allowed input and output ripple voltages. setSweep keeps each one paired with its capacitor,
     * deriving cinValue from vRippleIn or the reverse, and likewise coutValue with vRippleOut.
     */
    private double vRippleIn = 0;
    private double vRippleOut = 0;
    /**
     * Frequency at which the Zc and Vu rows are evaluated; computeAll resets it to fsw/12.
     */
    private double vuZc = 0;

    // Magnetics
    private double turnsRatioMax = 0;
    /**
     * turnsRatioMax is the ratio that computeAll derives from vinMin and the maximum duty. The TR
     * sweep may only lower turnsRatio, and to no less than half of turnsRatioMax.
     */
    private double turnsRatio = 0;
    /**
     * Minimum magnetizing and output inductances for the allowed ripple, plus the values in use.
     * The L1 and T1 sweeps reject values below the minimum.
     */
    private double lMagMin = 0;
    private double lMag = 0;
    private double lOutputMin = 0;
    private double lOutput = 0;

    /**
     * Sized capacitances and output ESR. computeOperatingPoint recomputes all three from the
     * stored ripple voltages.
     */
    private double cinValue = 0;
    private double coutValue = 0;
    private double esrCout = 0;

    // Worst-case values over the input voltage range
    private double maxImag = 0;
    /**
     * Worst case over both input voltage extremes. These fields are reset at the start of
     * computeOperatingPoint and raised by updateMaxima after each solve.
     */
    private double maxImagPct = 0;
    private double irmsPrimary = 0;
    private double irmsL = 0;
    /**
     * Inductor ripple at vinMin and at vinMax, in amperes and in percent of iout. coutValue is
     * sized from the high-input ripple.
     */
    private double iRippleLowVin = 0;
    private double iRipplePctLowVin = 0;
    private double iRippleHighVin = 0;
    private double iRipplePctHighVin = 0;
    private double irmsQ = 0;
    private double ipeakQ = 0;
    private double irippleQ = 0;
    private double iavgD = 0;
    private double irmsD = 0;
    private double ipeakD = 0;
    private double powerD = 0;
    private double rippleCin = 0;
    private double rippleCout = 0;
    /**
     * Input power at vinMin and at vinMax. The names refer to the input voltage, not to the size
     * of the power.
     */
    private double powerInMin = 0;
    private double powerInMax = 0;

    /**
     * Registers the eight input parameters with their default text and allowed range; the keys
     * must match those loadProperties reads. Fsw is entered in kHz, and DC, dImag and dImax in
     * percent. DC stops below 50 because each switch's pulse must fit inside half a period: in
     * CCM, onTime at vinMin equals dcRatio/fsw, which is 2.3 µs of the 2.5 µs half period at 46 %
     * and 200 kHz.
     */
    HalfBridgeModel(int index) {
        super(ConverterType.HalfBridgeBasic, index);
        AbstractMap map = getPropertySet();
        map.put("Vinmin", new Message(3, R.string.PwrInVinMin, "80", 0.1, 10000.0));
        map.put("Vinmax", new Message(3, R.string.PwrInVinMax, "440", 0.1, 10000.0));
        map.put("Vout", new Message(3, R.string.PwrInVout, "12", 0.1, 10000.0));
        map.put("Iout", new Message(3, R.string.PwrInIout, "10", 0.001, 500.0));
        map.put("Fsw", new Message(3, R.string.PwrConvInFswK, "200", 10.0, 10000.0));
        map.put("DC", new Message(3, R.string.PwrConvInDCmax, "46", 1.0, 49.99));
        map.put("dImag", new Message(3, R.string.PwrConvInImag, "10", 0.01, 50.0));
        map.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "20", 1.0, 200.0));
    }

    // ==================== Waveforms ====================

    // Time points of two switching periods; every edge gets a point just before and just after it
    private double[] timePoints() {
        // Builds the 21 sample times that every waveform array in this class indexes. Each half
        // period of length deadTime + onTime + offTime contributes a pair of points around the
        // pulse start, the pulse end, the freewheel end and the half-period end, so steps draw as
        // near-vertical edges. In CCM deadTime is zero, so the freewheel-end and half-period-end
        // pairs fall on the same times.
        double onTime = this.onTime;
        double offTime = this.offTime;
        double deadTime = this.deadTime;
        double onOff = onTime + offTime;
        double cycle = deadTime + onOff;
        double period = cycle + cycle;
        // Order: 0 and 1 ns, then pairs around onTime, onOff and cycle, then the same offsets from
        // cycle and from period. The last point lies just before the end of the fourth pulse.
        // Adding or moving a point means changing every 21-element array in the section builders.
        return new double[] {
                0,
                1 * 1e-9,
                onTime - 1 * 1e-9,
                onTime + 1 * 1e-9,
                onOff - 1 * 1e-9,
                onOff + 1 * 1e-9,
                cycle - 1 * 1e-9,
                cycle + 1 * 1e-9,
                cycle + onTime - 1 * 1e-9,
                cycle + onTime + 1 * 1e-9,
                cycle + onTime + offTime - 1 * 1e-9,
                cycle + onTime + offTime + 1 * 1e-9,
                period - 1 * 1e-9,
                period + 1 * 1e-9,
                period + onTime - 1 * 1e-9,
                period + onTime + 1 * 1e-9,
                period + onTime + offTime - 1 * 1e-9,
                period + onTime + offTime + 1 * 1e-9,
                period + cycle - 1 * 1e-9,
                period + cycle + 1 * 1e-9,
                period + cycle + onTime - 1 * 1e-9
        };
    }

    /**
     * Caption shared by every waveform: the duty as onTime·fsw in percent, the pulse and freewheel
     * times, and the full period 1/fsw. For example, 418 ns at 200 kHz reads as 8.36 %.
     */
    private String waveformTitle() {
        return TheApp.formatString(R.string.WavDCOnOffPeriod4,
                UnitFormatter.formatPercentPlain(onTime * fsw * 100.0),
                UnitFormatter.formatSeconds(onTime),
                UnitFormatter.formatSeconds(offTime),
                UnitFormatter.formatSeconds(1.0 / fsw));
    }

    // ==================== Control-to-output transfer ====================

    private Complex[] voltageModeTransfer(double[] frequencies, Complex[] output, OperatingPoint operatingPoint) {

        // Evaluates dcGain · (1 + jω/ωesr) / (1 − ω²·L·C + jω·L/R) with R = vout/iout at each
        // frequency. This is an LC output filter with the output capacitor's ESR zero.
        double vinMin = this.vinMin;
        double coutValue = this.coutValue;
        // Zero of the output capacitor and its ESR. Right after computeOperatingPoint the ESR
        // equals the reactance at fsw, so this value is 2π·fsw.
        double omegaEsr = 1 / (esrCout * coutValue);
        // The gain is taken at the lowest input voltage, divided by the turns ratio and by
        // operatingPoint.scale.
        double dcGain = vinMin / (turnsRatio * operatingPoint.scale);
        // L/R is written as L·iout/vout, so R is the full-load resistance.
        double lOverRload = lOutput * iout / vout;
        double lOutputTimesCout = lOutput * coutValue;

        int count = frequencies.length;
        int idx = 0;
        // Writes into the caller's array in place and returns it, so output needs at least as many
        // slots as frequencies.
        while (idx < count) {
            double omega = 2 * Math.PI * frequencies[idx];
            output[idx] = new Complex(dcGain, dcGain * omega / omegaEsr)
                    .divide(1 - omega * omega * lOutputTimesCout, omega * lOverRload);
            idx++;
        }
        return output;
    }

    /**
     * Upper input capacitor waveform.
     */
    private WaveformStats cinPositiveSection(double inputVoltage) {
        // The two input capacitors split the supply, so each holds half the input voltage
        // throughout; ripple is not drawn.
        double halfVin = 0.5 * inputVoltage;
        double[] v = {
                halfVin, halfVin, halfVin, halfVin, halfVin, halfVin,
                halfVin, halfVin, halfVin, halfVin, halfVin, halfVin,
                halfVin, halfVin, halfVin, halfVin, halfVin, halfVin,
                halfVin, halfVin, halfVin
        };
        double startI = this.cinIStart;
        double endI = this.cinIEnd;
        double offI = this.cinIOff;
        // Follows the 21 time points. During a pulse the current ramps from cinIStart to cinIEnd,
        // and outside the pulse it holds the average input current. The sign flips on alternate
        // half periods as the pulses alternate between the two switches.
        double[] i = new double[] {
                startI, startI,
                endI,
                offI, offI, offI, offI,
                -startI, -endI,
                -offI, -offI, -offI, -offI,
                startI, endI,
                offI, offI, offI, offI,
                -startI, -endI
        };
        // The current summary passes the end-of-pulse current and the average current, together
        // with the RMS value from the last solve.
        return new WaveformStats(timePoints(), v, i, waveformTitle(),
                WaveformStats.voltageSummary("Cin1", halfVin, halfVin),
                WaveformStats.currentSummary("Cin1", cinIEnd, cinIOff, cinRms, 0.0));
    }

    /**
     * Lower input capacitor waveform, the sign-inverted mirror of cinPositiveSection.
     */
    private WaveformStats cinNegativeSection(double inputVoltage) {
        double halfVin = 0.5 * inputVoltage;
        double[] v = {
                halfVin, halfVin, halfVin, halfVin, halfVin, halfVin,
                halfVin, halfVin, halfVin, halfVin, halfVin, halfVin,
                halfVin, halfVin, halfVin, halfVin, halfVin, halfVin,
                halfVin, halfVin, halfVin
        };
        double startI = this.cinIStart;
        double endI = this.cinIEnd;
        double offI = this.cinIOff;
        double[] i = new double[] {
                -startI, -startI,
                -endI,
                -offI, -offI, -offI, -offI,
                startI, endI,
                offI, offI, offI, offI,
                -startI, -endI,
                -offI, -offI, -offI, -offI,
                startI, endI
        };
        return new WaveformStats(timePoints(), v, i, waveformTitle(),
                WaveformStats.voltageSummary("Cin2", halfVin, halfVin),
                WaveformStats.currentSummary("Cin2", cinIEnd, cinIOff, cinRms, 0.0));
    }

    /**
     * Output capacitor waveform.
     */
    private WaveformStats coutSection() {
        // The capacitor current is the inductor current minus the load, so it rises from valley to
        // peak over each pulse and falls back over the freewheel. The voltage is drawn flat at
        // vout.
        double voutDC = this.vout;
        double valleyI = this.coutIValley;
        double peakI = this.coutIPeak;

        double[] v = new double[] {
            voutDC, voutDC, voutDC, voutDC, voutDC,
            voutDC, voutDC, voutDC, voutDC, voutDC,
            voutDC, voutDC, voutDC, voutDC, voutDC,
            voutDC, voutDC, voutDC, voutDC, voutDC,
            voutDC
        };

        double[] i = new double[21];
        if (isCcm()) {
            i[0]  = valleyI;  i[1]  = valleyI;  i[2]  = peakI;  i[3]  = peakI;
            i[4]  = valleyI;  i[5]  = valleyI;  i[6]  = valleyI;  i[7]  = valleyI;
            i[8]  = peakI;  i[9]  = peakI;  i[10] = valleyI;  i[11] = valleyI;
            i[12] = valleyI;  i[13] = valleyI;  i[14] = peakI;  i[15] = peakI;
            i[16] = valleyI;  i[17] = valleyI;  i[18] = valleyI;  i[19] = valleyI;
            i[20] = peakI;
        } else {
            i[0]  = valleyI;  i[1]  = valleyI;  i[2]  = peakI;  i[3]  = peakI;
            // In DCM the current first falls to coutIDcm by the end of the freewheel. It then
            // reaches the valley by the end of the idle time; the valley is −loadCurrent because
            // the inductor valley is zero.
            i[4]  = this.coutIDcm; i[5]  = this.coutIDcm; i[6]  = valleyI;  i[7]  = valleyI;
            i[8]  = peakI;  i[9]  = peakI;  i[10] = this.coutIDcm; i[11] = this.coutIDcm;
            i[12] = valleyI;  i[13] = valleyI;  i[14] = peakI;  i[15] = peakI;
            i[16] = this.coutIDcm; i[17] = this.coutIDcm; i[18] = valleyI;  i[19] = valleyI;
            i[20] = peakI;
        }

        return new WaveformStats(timePoints(), v, i, waveformTitle(),
                WaveformStats.voltageSummary("Cout", vout, vout),
                WaveformStats.currentSummary("Cout", coutIValley, coutIPeak, coutRms, 0.0));
    }

    /**
     * D1 waveform: rectifier of the first secondary.
     */
    private WaveformStats d1Section(double inputVoltage) {
        // Blocking voltage of a rectifier: the forward drop minus the full secondary voltage
        // vin/n, which is twice the half-winding value used in l1Section. At 440 V and n = 3.054
        // it is about −144 V.
        double vDiode = vForward - inputVoltage / turnsRatio;
        double vF = vForward;
        double valley = inductorIValley;
        double peak = inductorIPeak;
        double remainderStart = freewheelStartRemainder;
        double remainderEnd = freewheelEndRemainder;
        double reflectedStart = freewheelStartReflected;
        double reflectedEnd = freewheelEndReflected;
        double dcmEnd = freewheelEndDcm;

        double[] v;
        double[] i;
        // In CCM, D1 carries the full inductor ramp during the first pulse and the smaller
        // Remainder share over the next freewheel. It carries nothing while blocking during the
        // second pulse, then takes the larger Reflected share. D2 has the same pattern shifted by
        // half a period, so the diodes swap shares at each freewheel.
        if (isCcm()) {
            v = new double[] {
                vF, vF, vF, vF, vF, vF, vF,
                vDiode, vDiode, vF, vF, vF, vF, vF,
                vF, vF, vF, vF, vF, vDiode, vDiode
            };
            i = new double[21];
            i[0]  = valley;         i[1]  = valley;         i[2]  = peak;           i[3]  = remainderStart;
            i[4]  = remainderEnd;   i[5]  = remainderEnd;   i[6]  = remainderEnd;   i[7]  = 0;
            i[8]  = 0;              i[9]  = reflectedStart; i[10] = reflectedEnd;   i[11] = reflectedEnd;
            i[12] = reflectedEnd;   i[13] = valley;         i[14] = peak;           i[15] = remainderStart;
            i[16] = remainderEnd;   i[17] = remainderEnd;   i[18] = remainderEnd;   i[19] = 0;
            i[20] = 0;
        } else {
            // In DCM the shares fall to zero or to freewheelEndDcm. The idle interval after D1's
            // own pulse is drawn at −vin/n.
            double vReverse = -inputVoltage / turnsRatio;
            v = new double[] {
                vF, vF, vF, vF, vF, vReverse, vReverse, vDiode, vDiode,
                vF, vF, vF, vF, vF, vF, vF, vF,
                vReverse, vReverse, vDiode, vDiode
            };
            i = new double[21];
            i[0]  = 0;              i[1]  = valley;         i[2]  = peak;           i[3]  = remainderStart;
            i[4]  = 0;              i[5]  = 0;              i[6]  = 0;              i[7]  = 0;
            i[8]  = 0;              i[9]  = reflectedStart; i[10] = dcmEnd;         i[11] = dcmEnd;
            i[12] = 0;              i[13] = valley;         i[14] = peak;           i[15] = remainderStart;
            i[16] = 0;              i[17] = 0;              i[18] = 0;              i[19] = 0;
            i[20] = 0;
        }
        return new WaveformStats(timePoints(), v, i, waveformTitle(),
                WaveformStats.voltageSummary("D1", vDiode, vForward),
                WaveformStats.currentSummary("D1", inductorIValley, inductorIPeak, diodeRms, diodeAvg));
    }

    /**
     * D2 waveform: rectifier of the second secondary.
     */
    private WaveformStats d2Section(double inputVoltage) {
        // Mirror of d1Section shifted by half a period: D2 blocks during the first pulse and
        // carries the inductor ramp during the second.
        double vDiode = vForward - inputVoltage / turnsRatio;
        double vF = vForward;
        double valley = inductorIValley;
        double peak = inductorIPeak;
        double remainderStart = freewheelStartRemainder;
        double remainderEnd = freewheelEndRemainder;
        double reflectedStart = freewheelStartReflected;
        double reflectedEnd = freewheelEndReflected;
        double dcmEnd = freewheelEndDcm;

        double[] v;
        double[] i;
        if (isCcm()) {
            v = new double[] {
                vDiode, vDiode, vDiode, vF, vF, vF, vF,
                vF, vF, vF, vF, vF, vF, vDiode, vDiode,
                vF, vF, vF, vF, vF, vF
            };
            i = new double[21];
            i[0]  = 0;              i[1]  = 0;              i[2]  = 0;              i[3]  = reflectedStart;
            i[4]  = reflectedEnd;   i[5]  = reflectedEnd;   i[6]  = reflectedEnd;   i[7]  = valley;
            i[8]  = peak;           i[9]  = remainderStart; i[10] = remainderEnd;   i[11] = remainderEnd;
            i[12] = remainderEnd;   i[13] = 0;              i[14] = 0;              i[15] = reflectedStart;
            i[16] = reflectedEnd;   i[17] = reflectedEnd;   i[18] = reflectedEnd;   i[19] = valley;
            i[20] = peak;
        } else {
            // In DCM the idle interval after D2's own pulse is drawn at −2·vout.
            double vBack = vout + vout;
            double negVb = -vBack;
            v = new double[] {
                vDiode, vDiode, vDiode, vF, vF, vF, vF,
                vF, vF, vF, vF, negVb, negVb, vDiode,
                vDiode, vF, vF, vF, vF, vF, vF
            };
            i = new double[21];
            i[0]  = 0;              i[1]  = 0;              i[2]  = 0;              i[3]  = reflectedStart;
            i[4]  = dcmEnd;         i[5]  = dcmEnd;         i[6]  = 0;              i[7]  = valley;
            i[8]  = peak;           i[9]  = remainderStart; i[10] = 0;              i[11] = 0;
            i[12] = 0;              i[13] = 0;              i[14] = 0;              i[15] = reflectedStart;
            i[16] = dcmEnd;         i[17] = dcmEnd;         i[18] = 0;              i[19] = valley;
            i[20] = peak;
        }
        return new WaveformStats(timePoints(), v, i, waveformTitle(),
                WaveformStats.voltageSummary("D2", vDiode, vForward),
                WaveformStats.currentSummary("D2", inductorIValley, inductorIPeak, diodeRms, diodeAvg));
    }

    /**
     * L1 output inductor waveform.
     */
    private WaveformStats l1Section(double inputVoltage) {
        // During a pulse the inductor voltage is the half secondary, vin/(2n), minus vout and the
        // forward drop; while freewheeling it is −(vout + vForward). At 440 V this is 59.99 V for
        // 418 ns against −12.05 V for 2.08 µs, which balance at about 25 µV·s each.
        double vSecondaryHalf = 0.5 * inputVoltage / turnsRatio;
        double vOn = vSecondaryHalf - vout - vForward;
        double vOff = -(vout + vForward);
        double valley = inductorIValley;
        double peak = inductorIPeak;

        double[] v;
        double[] i;
        if (isCcm()) {
            v = new double[] {
                vOn, vOn, vOn, vOff, vOff, vOff, vOff,
                vOn, vOn, vOff, vOff, vOff, vOff,
                vOn, vOn, vOff, vOff, vOff, vOff,
                vOn, vOn
            };
            i = new double[21];
            i[0]  = valley; i[1]  = valley; i[2]  = peak;   i[3]  = peak;
            i[4]  = valley; i[5]  = valley; i[6]  = valley; i[7]  = valley;
            i[8]  = peak;   i[9]  = peak;   i[10] = valley; i[11] = valley;
            i[12] = valley; i[13] = valley; i[14] = peak;   i[15] = peak;
            i[16] = valley; i[17] = valley; i[18] = valley; i[19] = valley;
            i[20] = peak;
        } else {
            // In DCM the current drops to freewheelEndDcm by the end of the freewheel and reaches
            // zero at the end of the idle time. The voltage is drawn as zero during the idle time.
            double dcmEnd = freewheelEndDcm;
            v = new double[] {
                vOn, vOn, vOn, vOff, vOff, 0, 0,
                vOn, vOn, vOff, vOff, 0, 0,
                vOn, vOn, vOff, vOff, 0, 0,
                vOn, vOn
            };
            i = new double[21];
            i[0]  = valley; i[1]  = valley; i[2]  = peak;   i[3]  = peak;
            i[4]  = dcmEnd; i[5]  = dcmEnd; i[6]  = 0;      i[7]  = valley;
            i[8]  = peak;   i[9]  = peak;   i[10] = dcmEnd; i[11] = dcmEnd;
            i[12] = 0;      i[13] = valley; i[14] = peak;   i[15] = peak;
            i[16] = dcmEnd; i[17] = dcmEnd; i[18] = 0;      i[19] = valley;
            i[20] = peak;
        }
        return new WaveformStats(timePoints(), v, i, waveformTitle(),
                WaveformStats.voltageSummary("L1", vOff, vOn),
                WaveformStats.currentSummary("L1", inductorIValley, inductorIPeak, inductorRms, loadCurrent));
    }

    /**
     * Q1 switch waveform.
     */
    private WaveformStats q1Section(double inputVoltage) {
        // Q2 conducts during the first pulse of each period and Q1 during the second. Q1 therefore
        // blocks the full input while Q2 is on and half of it while both are off. During its own
        // pulse it conducts the primary ramp from primaryIStart to primaryIPeak.
        double halfVin = 0.5 * inputVoltage;
        double[] v;
        double[] i;
        if (isCcm()) {
            v = new double[] {
                inputVoltage, inputVoltage, inputVoltage, halfVin, halfVin,
                halfVin, halfVin, 0, 0,
                halfVin, halfVin, halfVin, halfVin, inputVoltage,
                inputVoltage, halfVin, halfVin, halfVin, halfVin,
                0, 0
            };
            i = new double[21];
            i[0]  = 0; i[1]  = 0; i[2]  = 0; i[3]  = 0; i[4]  = 0;
            i[5]  = 0; i[6]  = 0; i[7]  = primaryIStart; i[8]  = primaryIPeak;
            i[9]  = 0; i[10] = 0; i[11] = 0; i[12] = 0; i[13] = 0;
            i[14] = 0; i[15] = 0; i[16] = 0; i[17] = 0; i[18] = 0;
            i[19] = primaryIStart; i[20] = primaryIPeak;
        } else {
            // In DCM the idle intervals shift the off-state voltage by the output voltage
            // reflected to the primary, (vout + vForward)·n. The shift is downward after Q2's
            // pulse and upward after Q1's, opposite to Q2.
            double vReflected = (vout + vForward) * turnsRatio;
            double turnsUp = halfVin + vReflected;
            double turnsDown = halfVin - vReflected;
            v = new double[] {
                inputVoltage, inputVoltage, inputVoltage, halfVin, halfVin,
                turnsDown, turnsDown, 0, 0,
                halfVin, halfVin, turnsUp, turnsUp, inputVoltage,
                inputVoltage, halfVin, halfVin, turnsDown, turnsDown,
                0, 0
            };
            i = new double[21];
            i[0]  = 0; i[1]  = 0; i[2]  = 0; i[3]  = 0; i[4]  = 0;
            i[5]  = 0; i[6]  = 0; i[7]  = 0; i[8]  = primaryIPeak;
            i[9]  = 0; i[10] = 0; i[11] = 0; i[12] = 0; i[13] = 0;
            i[14] = 0; i[15] = 0; i[16] = 0; i[17] = 0; i[18] = 0;
            i[19] = 0; i[20] = primaryIPeak;
        }
        return new WaveformStats(timePoints(), v, i, waveformTitle(),
                WaveformStats.voltageSummary("Q1", 0.0, inputVoltage),
                WaveformStats.currentSummary("Q1", primaryIStart, primaryIPeak, switchRms, switchAvg));
    }

    /**
     * Q2 switch waveform.
     */
    private WaveformStats q2Section(double inputVoltage) {
        // Complement of q1Section: Q2 conducts in the first and third pulses and blocks the full
        // input while Q1 is on.
        double halfVin = 0.5 * inputVoltage;
        double[] v;
        double[] i;
        if (isCcm()) {
            v = new double[] {
                0, 0, 0, halfVin, halfVin,
                halfVin, halfVin, inputVoltage, inputVoltage,
                halfVin, halfVin, halfVin, halfVin, 0,
                0, halfVin, halfVin, halfVin, halfVin,
                inputVoltage, inputVoltage
            };
            i = new double[21];
            i[0]  = primaryIStart; i[1]  = primaryIStart; i[2]  = primaryIPeak; i[3]  = 0;
            i[4]  = 0; i[5]  = 0; i[6]  = 0; i[7]  = 0;
            i[8]  = 0; i[9]  = 0; i[10] = 0; i[11] = 0;
            i[12] = 0; i[13] = primaryIStart; i[14] = primaryIPeak; i[15] = 0;
            i[16] = 0; i[17] = 0; i[18] = 0; i[19] = 0; i[20] = 0;
        } else {
            double vReflected = (vout + vForward) * turnsRatio;
            double turnsUp = halfVin + vReflected;
            double turnsDown = halfVin - vReflected;
            v = new double[] {
                0, 0, 0, halfVin, halfVin,
                turnsUp, turnsUp, inputVoltage, inputVoltage,
                halfVin, halfVin, turnsDown, turnsDown, 0,
                0, halfVin, halfVin, turnsUp, turnsUp,
                inputVoltage, inputVoltage
            };
            i = new double[21];
            i[0]  = 0; i[1]  = 0; i[2]  = primaryIPeak; i[3]  = 0;
            i[4]  = 0; i[5]  = 0; i[6]  = 0; i[7]  = 0; i[8]  = 0;
            i[9]  = 0; i[10] = 0; i[11] = 0; i[12] = 0; i[13] = 0;
            i[14] = primaryIPeak; i[15] = 0; i[16] = 0; i[17] = 0;
            i[18] = 0; i[19] = 0; i[20] = 0;
        }
        return new WaveformStats(timePoints(), v, i, waveformTitle(),
                WaveformStats.voltageSummary("Q2", 0.0, inputVoltage),
                WaveformStats.currentSummary("Q2", primaryIStart, primaryIPeak, switchRms, switchAvg));
    }

    /**
     * Transformer primary winding waveform.
     */
    private WaveformStats primarySection(double inputVoltage) {
        // The winding sees +vin/2 during Q2's pulse and −vin/2 during Q1's, and the current sign
        // follows. In CCM, voltage and current are zero while both switches are off.
        double halfVin = 0.5 * inputVoltage;
        double negHalfVin = -halfVin;
        double[] v;
        double[] i;
        if (isCcm()) {
            v = new double[] {
                halfVin, halfVin, halfVin, 0, 0, 0, 0,
                negHalfVin, negHalfVin, 0, 0, 0, 0,
                halfVin, halfVin, 0, 0, 0, 0,
                negHalfVin, negHalfVin
            };
            i = new double[21];
            i[0]  = primaryIStart; i[1]  = primaryIStart; i[2]  = primaryIPeak; i[3]  = 0; i[4]  = 0; i[5]  = 0; i[6]  = 0;
            i[7]  = -primaryIStart; i[8]  = -primaryIPeak; i[9]  = 0; i[10] = 0; i[11] = 0; i[12] = 0;
            i[13] = primaryIStart; i[14] = primaryIPeak; i[15] = 0; i[16] = 0; i[17] = 0; i[18] = 0;
            i[19] = -primaryIStart; i[20] = -primaryIPeak;
        } else {
            // In DCM the idle intervals carry the output voltage reflected to the primary, ±(vout
            // + vForward)·n.
            double turnsBackNeg = -(vout + vForward) * turnsRatio;
            double turnsBackPos = -turnsBackNeg;
            v = new double[] {
                halfVin, halfVin, halfVin, 0, 0, turnsBackNeg, turnsBackNeg,
                negHalfVin, negHalfVin, 0, 0, turnsBackPos, turnsBackPos,
                halfVin, halfVin, 0, 0, turnsBackNeg, turnsBackNeg,
                negHalfVin, negHalfVin
            };
            i = new double[21];
            i[0]  = 0; i[1]  = 0; i[2]  = primaryIPeak; i[3]  = 0; i[4]  = 0; i[5]  = 0; i[6]  = 0;
            i[7]  = 0; i[8]  = -primaryIPeak; i[9]  = 0; i[10] = 0; i[11] = 0; i[12] = 0;
            i[13] = 0; i[14] = primaryIPeak; i[15] = 0; i[16] = 0; i[17] = 0; i[18] = 0;
            i[19] = 0; i[20] = -primaryIPeak;
        }
        String label = TheApp.loadString(R.string.LblTrPrShort);
        return new WaveformStats(timePoints(), v, i, waveformTitle(),
                WaveformStats.voltageSummary(label, negHalfVin, halfVin),
                WaveformStats.currentSummary(label, primaryIStart, primaryIPeak, primaryRms, 0.0));
    }

    /**
     * First secondary winding waveform.
     */
    private WaveformStats secondary1Section(double inputVoltage) {
        // Winding 1 sees ±vin/(2n) during pulses and carries D1's current pattern, so its current
        // summary reuses the diode RMS and average.
        double halfVsec = 0.5 * inputVoltage / turnsRatio;
        double negHalfVsec = -halfVsec;
        double valley = inductorIValley;
        double peak = inductorIPeak;
        double remainderStart = freewheelStartRemainder;
        double remainderEnd = freewheelEndRemainder;
        double reflectedStart = freewheelStartReflected;
        double dcmEnd = freewheelEndDcm;
        double[] v;
        double[] i;
        if (isCcm()) {
            v = new double[] {
                halfVsec, halfVsec, halfVsec, 0, 0, 0, 0,
                negHalfVsec, negHalfVsec, 0, 0, 0, 0,
                halfVsec, halfVsec, 0, 0, 0, 0,
                negHalfVsec, negHalfVsec
            };
            i = new double[21];
            i[0]  = valley;         i[1]  = valley;         i[2]  = peak;           i[3]  = remainderStart;
            i[4]  = remainderEnd;   i[5]  = remainderEnd;   i[6]  = remainderEnd;   i[7]  = 0; i[8]  = 0;
            i[9]  = reflectedStart; i[10] = freewheelEndReflected; i[11] = freewheelEndReflected; i[12] = freewheelEndReflected;
            i[13] = valley;         i[14] = peak;           i[15] = remainderStart;
            i[16] = remainderEnd;   i[17] = remainderEnd;   i[18] = remainderEnd;   i[19] = 0; i[20] = 0;
        } else {
            // In DCM its idle voltage is ±(vout + vForward), the secondary-side counterpart of the
            // primary's idle voltage.
            double turnsBackPos = vout + vForward;
            double turnsBackNeg = -turnsBackPos;
            v = new double[] {
                halfVsec, halfVsec, halfVsec, 0, 0, turnsBackNeg, turnsBackNeg,
                negHalfVsec, negHalfVsec, 0, 0, turnsBackPos, turnsBackPos,
                halfVsec, halfVsec, 0, 0, turnsBackNeg, turnsBackNeg,
                negHalfVsec, negHalfVsec
            };
            i = new double[21];
            i[0]  = 0;              i[1]  = valley;         i[2]  = peak;           i[3]  = remainderStart;
            i[4]  = 0;              i[5]  = 0;              i[6]  = 0;              i[7]  = 0; i[8]  = 0;
            i[9]  = reflectedStart; i[10] = dcmEnd;         i[11] = dcmEnd;
            i[12] = 0;              i[13] = valley;         i[14] = peak;           i[15] = remainderStart;
            i[16] = 0;              i[17] = 0;              i[18] = 0;              i[19] = 0; i[20] = 0;
        }
        String label = TheApp.formatString(R.string.LblTrSecShort1, "1");
        return new WaveformStats(timePoints(), v, i, waveformTitle(),
                WaveformStats.voltageSummary(label, negHalfVsec, halfVsec),
                WaveformStats.currentSummary(label, inductorIValley, inductorIPeak, diodeRms, diodeAvg));
    }

    /**
     * Second secondary winding waveform.
     */
    private WaveformStats secondary2Section(double inputVoltage) {
        // Opposite polarity to winding 1 during pulses, carrying D2's current pattern.
        double halfVsec = 0.5 * inputVoltage / turnsRatio;
        double negHalfVsec = -halfVsec;
        double valley = inductorIValley;
        double peak = inductorIPeak;
        double remainderStart = freewheelStartRemainder;
        double remainderEnd = freewheelEndRemainder;
        double reflectedStart = freewheelStartReflected;
        double dcmEnd = freewheelEndDcm;
        double[] v;
        double[] i;
        if (isCcm()) {
            v = new double[] {
                negHalfVsec, negHalfVsec, negHalfVsec, 0, 0, 0, 0,
                halfVsec, halfVsec, 0, 0, 0, 0,
                negHalfVsec, negHalfVsec, 0, 0, 0, 0,
                halfVsec, halfVsec
            };
            i = new double[21];
            i[0]  = 0;              i[1]  = 0;              i[2]  = 0;              i[3]  = reflectedStart;
            i[4]  = freewheelEndReflected; i[5]  = freewheelEndReflected; i[6]  = freewheelEndReflected; i[7]  = valley;
            i[8]  = peak;           i[9]  = remainderStart; i[10] = remainderEnd;   i[11] = remainderEnd;
            i[12] = remainderEnd;   i[13] = 0;              i[14] = 0;              i[15] = reflectedStart;
            i[16] = freewheelEndReflected; i[17] = freewheelEndReflected; i[18] = freewheelEndReflected; i[19] = valley;
            i[20] = peak;
        } else {
            double turnsBackPos = vout + vForward;
            double turnsBackNeg = -turnsBackPos;
            v = new double[] {
                negHalfVsec, negHalfVsec, negHalfVsec, 0, 0, turnsBackPos, turnsBackPos,
                halfVsec, halfVsec, 0, 0, turnsBackNeg, turnsBackNeg,
                negHalfVsec, negHalfVsec, 0, 0, turnsBackPos, turnsBackPos,
                halfVsec, halfVsec
            };
            i = new double[21];
            i[0]  = 0;              i[1]  = 0;              i[2]  = 0;              i[3]  = reflectedStart;
            i[4]  = dcmEnd;         i[5]  = dcmEnd;         i[6]  = 0;              i[7]  = valley;
            i[8]  = peak;           i[9]  = remainderStart; i[10] = 0;              i[11] = 0; i[12] = 0;
            i[13] = 0;              i[14] = 0;              i[15] = reflectedStart;
            i[16] = dcmEnd;         i[17] = dcmEnd;         i[18] = 0;              i[19] = valley;
            i[20] = peak;
        }
        String label = TheApp.formatString(R.string.LblTrSecShort1, "2");
        return new WaveformStats(timePoints(), v, i, waveformTitle(),
                WaveformStats.voltageSummary(label, negHalfVsec, halfVsec),
                WaveformStats.currentSummary(label, inductorIValley, inductorIPeak, diodeRms, diodeAvg));
    }

    // Continuous conduction: no idle time in the half period
    private boolean isCcm() {
        // Reads the last solve. solveSteadyState sets deadTime to exactly 0.0 in CCM, and a DCM
        // solution whose idle time came out non-positive also counts as CCM here.
        return deadTime <= 0.0;
    }

    /**
     * Raises each worst-case field to the value of the last solve; it is called once after each of
     * the two solves in computeOperatingPoint.
     */
    private void updateMaxima() {
        maxImag = Math.max(maxImag, magPeak);
        maxImagPct = Math.max(maxImagPct, magPeakPct);
        irmsL = Math.max(irmsL, inductorRms);
        irmsQ = Math.max(irmsQ, switchRms);
        irmsPrimary = Math.max(irmsPrimary, primaryRms);
        // The switch ripple is taken only together with a new peak, so irippleQ belongs to the
        // same input voltage as ipeakQ. When the peaks are equal, the first solve's ripple stays.
        if (ipeakQ < primaryIPeak) {
            ipeakQ = primaryIPeak;
            irippleQ = primaryIPeak - primaryIStart;
        }
        iavgD = Math.max(iavgD, diodeAvg);
        irmsD = Math.max(irmsD, diodeRms);
        // In the waveforms a rectifier carries the full inductor current during its pulse, so the
        // inductor peak is used as the diode peak.
        ipeakD = Math.max(ipeakD, inductorIPeak);
        powerD = Math.max(powerD, diodeLoss);
        rippleCin = Math.max(rippleCin, cinRms);
        rippleCout = Math.max(rippleCout, coutRms);
    }

    // ==================== Steady-state operating point ====================

    // Evaluates both input voltage extremes and sizes the filter capacitors
    private void computeOperatingPoint() {
        // Every worst-case field starts from zero because updateMaxima only raises values. Without
        // the reset, stale maxima from an earlier design would survive a smaller one.
        maxImag = 0.0;
        maxImagPct = 0.0;
        irmsPrimary = 0.0;
        irmsL = 0.0;
        iRippleLowVin = 0.0;
        iRipplePctLowVin = 0.0;
        iRippleHighVin = 0.0;
        iRipplePctHighVin = 0.0;
        irmsQ = 0.0;
        ipeakQ = 0.0;
        irippleQ = 0.0;
        iavgD = 0.0;
        irmsD = 0.0;
        ipeakD = 0.0;
        powerD = 0.0;
        rippleCin = 0.0;
        rippleCout = 0.0;
        powerInMin = 0.0;
        powerInMax = 0.0;
        // Solves vinMax first and vinMin last, so the per-point fields are left at the low-input
        // solution. coutValue below uses the high-input ripple, which is the larger one in CCM
        // because ripple grows with input voltage.
        solveSteadyState(vinMax, iout);
        iRippleHighVin = inductorRipple;
        iRipplePctHighVin = iRippleHighVin * 100.0 / iout;
        powerInMax = inputPower;
        updateMaxima();
        solveSteadyState(vinMin, iout);
        iRippleLowVin = inductorRipple;
        iRipplePctLowVin = iRippleLowVin * 100.0 / iout;
        powerInMin = inputPower;
        updateMaxima();
        // Input capacitance from the low-input current. At defaults, 12.1 V · 10 A / 80 V = 1.5125
        // A, and with 0.8 V ripple this gives 1.5125 / (0.8 · 2 · 200 kHz) ≈ 4.7 µF.
        double loadFactor = computeLoadRatio(vinMin, iout);
        cinValue = loadFactor / (vRippleIn * 2.0 * fsw);
        // Output capacitance from the high-input ripple: 2 A / (200 kHz · 16 · 0.12 V) ≈ 5.2 µF at
        // defaults.
        coutValue = iRippleHighVin / (fsw * 16.0 * vRippleOut);
        // ESR limit from the new coutValue, about 0.15 Ω at defaults. It depends on coutValue, so
        // it must come after it.
        esrCout = maxCoutEsr();
    }

    // Operating point at the given input voltage and load current, in CCM or DCM
    private void solveSteadyState(double inputVoltage, double loadCurrent) {
        // Copies fields into locals and computes every quantity for the given input voltage and
        // load before writing any field back, so one call replaces the whole per-point state.
        double turnsRatio = this.turnsRatio;
        double vForward = this.vForward;
        // Half-winding secondary voltage minus the rectifier drop: 440 / (2 · 3.054) − 0.05 ≈
        // 71.99 V at defaults.
        double vSecondary = inputVoltage / (turnsRatio + turnsRatio) - vForward;
        double vout = this.vout;
        double fsw = this.fsw;
        double lOutput = this.lOutput;
        // CCM holds when the ripple a CCM solution would have, (vSecondary − vout)(vout +
        // vForward) / ((vSecondary + vForward) · 2 · fsw · lOutput), is at most twice the load,
        // meaning its valley stays at or above zero. At defaults and 440 V that ripple is 2.0 A
        // against a limit of 20 A.
        boolean continuous = (vSecondary - vout) * (vout + vForward) / ((vSecondary + vForward) * 2.0 * fsw * lOutput)
                <= loadCurrent + loadCurrent;

        double onTime;
        double offTime;
        double idleTime;
        if (continuous) {
            // Pulse width for a duty of (vout + vForward)·n / vin over the full period: 418 ns at
            // 440 V and 200 kHz. The freewheel fills the rest of the half period.
            onTime = (vout + vForward) * turnsRatio / (fsw * inputVoltage);
            offTime = 1.0 / (fsw + fsw) - onTime;
            idleTime = 0.0;
        } else {
            // The DCM pulse width is the one whose triangular inductor current averages to
            // loadCurrent over the half period. offTime follows from equal volt-seconds,
            // (vSecondary − vout)·onTime = (vout + vForward)·offTime, and the idle time is what is
            // left of the half period.
            onTime = Math.sqrt(loadCurrent * lOutput * (vout + vForward)
                    / ((vSecondary - vout) * fsw * (vSecondary + vForward)));
            offTime = (vSecondary + vForward) * onTime / (vout + vForward) - onTime;
            idleTime = 1.0 / (fsw + fsw) - onTime - offTime;
        }
        double onFraction = onTime * fsw;
        double offFraction = offTime * fsw;
        // Magnetizing peak is vin·onTime over twice lMag. In CCM vin·onTime does not depend on
        // vin, so with lMag at lMagMin the peak equals iout·dImagRatio/n, 0.327 A at defaults.
        double magPeak = inputVoltage * onTime / (lMag + lMag);
        double idleFraction = fsw * idleTime;
        // The reference, (vForward + vout)·loadCurrent / (vin·onFraction), reduces to
        // loadCurrent/n in CCM, which is 3.27 A. The default design therefore gives 10 %.
        double magPeakPct = 100.0 * magPeak / ((vForward + vout) * loadCurrent / (inputVoltage * onFraction));
        // Peak-to-peak ripple over the pulse. With lOutput at lOutputMin it equals dImax·iout at
        // vinMax, 2 A at defaults.
        double ripple = (vSecondary - vout) * onTime / lOutput;
        double valley;
        double peak;
        // CCM centres the ripple on the load current, giving 9 A to 11 A at defaults; DCM starts
        // from zero.
        if (continuous) {
            double halfRipple = ripple * 0.5;
            peak = loadCurrent + halfRipple;
            valley = loadCurrent - halfRipple;
        } else {
            peak = (vSecondary - vout) * onTime / lOutput;
            valley = 0.0;
        }
        double halfMag = magPeak * 0.5;
        // The magnetizing current swings from −magPeak/2 to +magPeak/2 over a pulse. It therefore
        // adds to the reflected inductor current at the peak and subtracts from it at the start.
        double primaryPeak = peak / turnsRatio + halfMag;
        double primaryStart;
        double inputAvg;
        double switchRms;
        double primaryRms;
        if (continuous) {
            primaryStart = valley / turnsRatio - halfMag;
            // Average input current: the trapezoid mean times the fraction of the whole period
            // that one switch conducts.
            inputAvg = onFraction * 0.5 * (primaryStart + primaryPeak);
            double meanSquare = FeedbackTuner.rampMeanSquare(primaryStart, primaryPeak);
            switchRms = Math.sqrt(onFraction * meanSquare);
            // The primary conducts during both switches' pulses, so its weight is twice a single
            // switch's fraction.
            primaryRms = Math.sqrt((onFraction + onFraction) * meanSquare);
        } else {
            inputAvg = onFraction * 0.5 * primaryPeak;
            double meanSquare = FeedbackTuner.rampMeanSquareFromZero(primaryPeak);
            switchRms = Math.sqrt(onFraction * meanSquare);
            primaryRms = Math.sqrt((onFraction + onFraction) * meanSquare);
            primaryStart = 0.0;
        }
        // Split of the inductor current between the two rectifiers while both conduct
        double startReflected = primaryPeak * 0.5 * turnsRatio;
        // The two shares differ by the reflected magnetizing current n·magPeak/2. At defaults and
        // 440 V they start at 5.75 A and 5.25 A and end at 4.75 A and 4.25 A, summing to the 11 A
        // peak and the 9 A valley.
        double endReflected = (turnsRatio * primaryPeak - ripple) * 0.5;
        double startRemainder = peak - startReflected;
        double endRemainder = continuous ? valley - endReflected : 0.0;
        // One diode carries the full ramp during one pulse per period and one share in each of the
        // two freewheels, so the four share ends are averaged together. At defaults this gives (20
        // · 0.0836 + 20 · 0.4164) / 2 ≈ 5 A.
        double diodeAvg = ((valley + peak) * onFraction
                + (endReflected + startReflected + endRemainder + startRemainder) * offFraction) * 0.5;
        // Difference of the start shares, which reduces to n·magPeak/2. In DCM the waveforms show
        // this current remaining at the end of the freewheel.
        double endDcm = startReflected - startRemainder;
        double diodeRms;
        double inductorRms;
        if (continuous) {
            diodeRms = Math.sqrt(FeedbackTuner.rampMeanSquare(valley, peak) * onFraction
                    + (FeedbackTuner.rampMeanSquare(endRemainder, startRemainder)
                    + FeedbackTuner.rampMeanSquare(endReflected, startReflected)) * offFraction);
            inductorRms = Math.sqrt((onFraction + offFraction) * 2.0 * FeedbackTuner.rampMeanSquare(valley, peak));
        } else {
            diodeRms = Math.sqrt(FeedbackTuner.rampMeanSquare(valley, peak) * onFraction
                    + (FeedbackTuner.rampMeanSquare(endRemainder, startRemainder)
                    + FeedbackTuner.rampMeanSquare(endReflected, startReflected)) * offFraction
                    + FeedbackTuner.rampMeanSquareFromZero(endDcm) * idleFraction);
            inductorRms = Math.sqrt((FeedbackTuner.rampMeanSquare(valley, peak) * onFraction
                    + FeedbackTuner.rampMeanSquare(endDcm, peak) * offFraction
                    + FeedbackTuner.rampMeanSquare(valley, endDcm) * idleFraction) * 2.0);
        }
        // The capacitor current is the average input current minus the switch current. It is
        // negative at the pulse end and equals the plain average outside the pulse.
        double cinIEnd = inputAvg - primaryPeak;
        double cinIStart = inputAvg - primaryStart;
        // Each period has two pulse intervals and two off intervals, hence the factor 2.
        double cinRms = Math.sqrt((FeedbackTuner.rampMeanSquare(cinIEnd, cinIStart) * onFraction
                + (offFraction + idleFraction) * inputAvg * inputAvg) * 2.0);
        double coutIValley = valley - loadCurrent;
        double coutIPeak = peak - loadCurrent;
        double coutIDcm = endDcm - loadCurrent;
        double coutWeight;
        double coutMeanSquare;
        // In CCM the weight (onFraction + offFraction)·2 is 1 and multiplies the ramp mean square.
        // In DCM the weighted sum of three segments goes into coutWeight and the factor 2 into
        // coutMeanSquare, so coutRms has the same form in both cases.
        if (continuous) {
            coutWeight = (onFraction + offFraction) * 2.0;
            coutMeanSquare = FeedbackTuner.rampMeanSquare(coutIValley, coutIPeak);
        } else {
            coutWeight = onFraction * FeedbackTuner.rampMeanSquare(coutIPeak, coutIValley)
                    + offFraction * FeedbackTuner.rampMeanSquare(coutIDcm, coutIPeak)
                    + FeedbackTuner.rampMeanSquare(coutIValley, coutIDcm) * idleFraction;
            coutMeanSquare = 2.0;
        }
        double coutRms = Math.sqrt(coutWeight * coutMeanSquare);

        // Writes back every per-point field. The section builders and updateMaxima read these
        // fields, so any new quantity they need must be stored here too.
        this.onTime = onTime;
        this.offTime = offTime;
        this.deadTime = idleTime;
        this.cinIEnd = cinIEnd;
        this.cinIOff = inputAvg;
        this.cinIStart = cinIStart;
        this.cinRms = cinRms;
        this.primaryIStart = primaryStart;
        this.primaryIPeak = primaryPeak;
        this.switchRms = switchRms;
        this.switchAvg = inputAvg;
        this.primaryRms = primaryRms;
        this.inductorIValley = valley;
        this.inductorIPeak = peak;
        this.diodeRms = diodeRms;
        this.diodeAvg = diodeAvg;
        freewheelEndReflected = endReflected;
        freewheelStartReflected = startReflected;
        freewheelStartRemainder = startRemainder;
        freewheelEndRemainder = endRemainder;
        freewheelEndDcm = endDcm;
        this.inductorRms = inductorRms;
        this.loadCurrent = loadCurrent;
        this.coutIValley = coutIValley;
        this.coutIPeak = coutIPeak;
        this.coutIDcm = coutIDcm;
        this.coutRms = coutRms;
        this.magPeak = magPeak;
        this.magPeakPct = magPeakPct;
        inductorRipple = ripple;

        // The loss counts both diodes at vForward times the per-diode average. At defaults this is
        // 0.05 · 2 · 5 A = 0.5 W, giving 120.5 W of input for 120 W of output.
        double rectifierLoss = vForward * 2.0 * diodeAvg;
        double outputPower = vout * loadCurrent;
        diodeLoss = rectifierLoss;
        inputPower = outputPower + rectifierLoss;
    }

    /**
     * Default crossover at one twelfth of fsw, 16.7 kHz at 200 kHz. getComponent uses it, and
     * computeAll uses it as the initial vuZc.
     */
    private double defaultCrossover() {
        return fsw / 12.0;
    }

    /**
     * Output power plus two rectifier drops, divided by the input voltage: 12.1 V · 10 A / 80 V =
     * 1.5125 A at defaults.
     */
    private double computeLoadRatio(double inputVoltage, double loadCurrent) {
        return (vout + vForward + vForward) * loadCurrent / inputVoltage;
    }

    // Largest allowed ESR of the input capacitors: their reactance at the switching frequency
    private double maxCinEsr() {
        // Uses the current cinValue, so the result changes with the Ri, Cin1 and Cin2 sweeps.
        return 1.0 / (fsw * (2 * Math.PI) * cinValue);
    }

    /**
     * Static drawing of the power stage. The names given to the shapes (Q1, Q2, D1, D2, L1, Cin1,
     * Cin2, Cout, ESRcout, T1) are names that findProperty accepts.
     */
    static ArrayList buildSchematicItems() {
        ArrayList shapes = new ArrayList<>();
        // Switch Q1 and its diode
        shapes.add(new CompositeShape(250, 225, Shape.nMosfet, "Q1", -40, 25, -40, 85));
        shapes.add(new CompositeShape(300, 250, Shape.diodeVerticalReversed, "", -30, 5, 10, 25));
        // Switch Q2 and its diode
        shapes.add(new CompositeShape(250, 0, Shape.nMosfet, "Q2", -40, 25, 75, 0));
        shapes.add(new CompositeShape(300, 25, Shape.diodeVerticalReversed, "", -30, 5, 10, 25));
        // Output rectifiers
        shapes.add(new CompositeShape(425, 200, Shape.diode, "D1", -30, 5, 20, 25, 2,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40, 5),
                }));
        shapes.add(new CompositeShape(425, 100, Shape.diode, "D2", -30, -25, 20, -45, 2,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40, -25),
                }));
        // Output inductor
        shapes.add(new CompositeShape(500, 150, Shape.inductorHorizontal, "L1", 0, 25, 30, 25,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0, -30),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0, -50),
                }));
        // Input caps
        shapes.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin1", -50, 0, 10, 0,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -40),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60),
                }));
        shapes.add(new CompositeShape(50, 175, Shape.capacitorVertical, "Cin2", -50, 0, 10, 0,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -40),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60),
                }));
        // Output cap and ESR
        shapes.add(new CompositeShape(625, 125, Shape.capacitorVertical, "Cout", -50, 0, 10, 0,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -40),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60),
                }));
        shapes.add(new CompositeShape(625, 50, Shape.resistorVertical, "ESRcout", 20, -20, 20, -40));
        // Transformer
        shapes.add(new CompositeShape(325, 200, Shape.transformer, "T1", -40, -30, -60, -50, 1,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrmsWp), -60, -70, 1),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeakWp), -60, -90, 1),
                }));
        // Ground symbols
        shapes.add(new CompositeShape(50, 125, Shape.ground));
        shapes.add(new CompositeShape(275, -25, Shape.ground));
        shapes.add(new CompositeShape(400, 150, Shape.chassisGround));
        shapes.add(new CompositeShape(625, -25, Shape.chassisGround));
        // Wires
        shapes.add(new Line(new float[] { 0, 300, 300 }, new float[] { 300, 300, 275 }));
        shapes.add(new Line(new float[] { 50, 50, 150, 150, 300 }, new float[] { 225, 200, 200, 100, 100 }));
        shapes.add(new Line(new float[] { 300, 300, 275, 275, 300 }, new float[] { 50, 75, 75, 200, 200 }));
        shapes.add(new Line(new float[] { 275, 300 }, new float[] { -25, -25 }));
        shapes.add(new Line(new float[] { 475, 475 }, new float[] { 100, 200 }));
        shapes.add(new Line(new float[] { 625, 725 }, new float[] { 150, 150 }));
        // Junction dots
        shapes.add(new Junction(50, 200));
        shapes.add(new Junction(50, 300));
        shapes.add(new Junction(275, -25));
        shapes.add(new Junction(275, 75));
        shapes.add(new Junction(275, 200));
        shapes.add(new Junction(275, 300));
        shapes.add(new Junction(300, 200));
        shapes.add(new Junction(475, 150));
        shapes.add(new Junction(625, 150));
        return shapes;
    }

    // Largest allowed ESR of the output capacitor: its reactance at the switching frequency
    private double maxCoutEsr() {
        // With the ESR equal to the reactance at fsw, the ESR zero that getLimits reports lands on
        // fsw: 1/(2π · 5.2 µF · 0.153 Ω) ≈ 200 kHz.
        return 1.0 / (fsw * (2 * Math.PI) * coutValue);
    }

    /**
     * Evaluates dcGain·(1 + s/ωesr) / (term1 + term2·s + term3·s² + term4·s³) at s = jω.
     * getInitialValues repeats the first steps of this setup and must be kept in step with it.
     */
    private Complex[] currentModeTransfer(double[] frequencies, Complex[] output, OperatingPoint operatingPoint) {
        double vinMin = this.vinMin;
        // Sense gain is operatingPoint.limit times the turns ratio; dcGain below multiplies it by
        // the full-load resistance.
        double senseGain = operatingPoint.limit * turnsRatio;
        // Rising slope: (vinMin/turnsRatio − vout − vForward) over lOutput and senseGain.
        // compensationSlope divides by the same product, so it cancels in their ratio inside
        // slopeFactor.
        double upSlope = (vinMin / turnsRatio - vout - vForward) / (lOutput * senseGain);
        // Twice the duty at vinMin, 0.92 at defaults, one pulse from each switch per period.
        double dutyTwice = dutyAtVin(vinMin) * 2.0;
        double omegaEsr = 1.0 / (coutValue * esrCout);
        double rLoad = vout / iout;
        double fSwitch2 = fsw * 2.0;
        // Sampling term at twice fsw, about 5.1e-8 at defaults. It is added to coutValue in term2.
        double samplingTerm = 1.0 / (lOutput * 3.141592653589793 * 3.141592653589793 * fSwitch2 * fSwitch2);
        // With the default design slopeFactor is 0.08·Se/Sn − 0.42, where Se is the compensation
        // slope and Sn is upSlope. It is negative unless Se exceeds 5.25 times Sn.
        double slopeFactor = (1.0 - dutyTwice) * compensationSlope(operatingPoint) / upSlope + 0.5 - dutyTwice;
        double modulatorTerm = slopeFactor / (fSwitch2 * lOutput);
        double dcGain = senseGain * rLoad;
        double term1 = modulatorTerm * rLoad + 1.0;
        double term2 = (coutValue + samplingTerm) * rLoad + modulatorTerm * lOutput;
        double term3 = (modulatorTerm * coutValue * rLoad + samplingTerm) * lOutput;
        double term4 = samplingTerm * coutValue * lOutput * rLoad;

        int i = 0;
        while (i < frequencies.length) {
            double omega = 2 * Math.PI * frequencies[i];
            double omega2 = omega * omega;
            // Multiplying by (1, ω/ωesr) adds the ESR zero. The divisor's real part collects the
            // even powers of s and its imaginary part the odd powers.
            output[i] = new Complex(dcGain, 0.0)
                    .multiply(1.0, omega / omegaEsr)
                    .divide(term1 - omega2 * term3, omega * term2 - omega * omega2 * term4);
            i++;
        }
        return output;
    }

    /**
     * Duty of one switch over the full period. With defaults it is 3.054 · 12.05 / 80 = 0.46 at
     * vinMin and 0.0836 at 440 V.
     */
    private double dutyAtVin(double vinLevel) {
        return turnsRatio * (vout + vForward) / vinLevel;
    }

    /**
     * Compensating slope: operatingPoint.threshold times vout, over senseGain and lOutput.
     */
    private double compensationSlope(OperatingPoint operatingPoint) {
        double gain = operatingPoint.limit * turnsRatio;
        double scaledVout = operatingPoint.threshold * vout;
        return scaledVout / (gain * lOutput);
    }

    private double computeReverseVoltage() {
        // Diode reverse rating: the full secondary voltage at vinMax, 440 / 3.054 ≈ 144 V at
        // defaults.
        return vinMax / turnsRatio;
    }

    private double getMaxInputVoltage() {
        return vinMax;
    }

    /**
     * Load resistance at which the inductor current just reaches zero at vinMax, the R for which
     * 2·vout/R equals the high-input ripple. With lOutput = lOutputMin and defaults the ripple is
     * 2 A, so R ≈ 12 Ω and the boundary current is 1 A.
     */
    private double computeMinLoadResistance() {
        double voutFswL = 4 * fsw * vout * lOutput * vinMax;
        double vPlus = vout + vForward;
        double reflectedTwice = vPlus * 2 * turnsRatio;
        return voutFswL / (vPlus * (vinMax - reflectedTwice));
    }

    private double computeOutputPower() {
        return vout * iout;
    }

    private double computeSecondaryInductance() {
        // Inductance of each secondary half: 281 µH / 3.054² ≈ 30 µH at defaults.
        double tSquared = turnsRatio * turnsRatio;
        return lMag / tSquared;
    }

    // ================================================================
    //  ComponentModel implementation
    // ================================================================

    @Override
    public final Complex[] solveStep(OperatingPoint operatingPoint, double[] frequencies, Complex[] output) {
        // getComponent, getUnit, getValueLabels and getInitialValues branch on the same
        // operatingPoint.enabled flag as this choice.
        if (operatingPoint.enabled) {
            return voltageModeTransfer(frequencies, output, operatingPoint);
        }
        return currentModeTransfer(frequencies, output, operatingPoint);
    }

    @Override
    public final String[] getNodeNames(OperatingPoint operatingPoint) {
        return new String[]{"Fz.esr", "Frhpz"};
    }

    @Override
    public final Characteristics getComponent(OperatingPoint operatingPoint) {
        // Probes the transfer at the default crossover, fsw/12.
        double frequency = defaultCrossover();
        double[] probeFreq = new double[] {frequency};
        Complex[] probeOut = new Complex[1];
        double impedance = 1.0;
        // The impedance is the reciprocal of the plant gain magnitude at that frequency.
        impedance /= solveStep(operatingPoint, probeFreq, probeOut)[0].abs();
        // Starts from three quarters of the first initial value: the LC resonance in the enabled
        // branch, and term1/(2π·term2) otherwise.
        double initial = getInitialValues(operatingPoint)[0] * 0.75;
        if (operatingPoint.enabled) {
            return new Characteristics(frequency, impedance, initial, fsw * 0.25, initial, fsw * 0.5);
        }
        return new Characteristics(frequency, impedance, initial, fsw * 0.25);
    }

    @Override
    public final String getUnit(OperatingPoint operatingPoint) {
        // The enabled branch is described with vinMin, iout and scale. The other branch uses
        // vinMin, iout, limit, threshold in percent and compensationSlope.
        if (operatingPoint.enabled) {
            return TheApp.formatString(R.string.PwrLblVMDescr4,
                    TheApp.loadString(R.string.PwrLblCCM),
                    UnitFormatter.formatVolt(vinMin),
                    UnitFormatter.formatAmpere(iout),
                    UnitFormatter.formatVolt(operatingPoint.scale));
        }
        return TheApp.formatString(R.string.PwrLblCMDescr6,
                TheApp.loadString(R.string.PwrLblCCM),
                UnitFormatter.formatVolt(vinMin),
                UnitFormatter.formatAmpere(iout),
                UnitFormatter.formatAmpere(operatingPoint.limit),
                UnitFormatter.formatPercentPlain(operatingPoint.threshold * 100.0),
                UnitFormatter.formatVolt(compensationSlope(operatingPoint)));
    }

    @Override
    public final double getMinimum() {
        return iout;
    }

    @Override
    public final Component findProperty(String name, boolean schematic) {
        // Maps a schematic name to its value, with a minimum and the value in use; an unknown name
        // gives null. setSweep handles each name here except Q1 and Q2, which it ignores.
        switch (name) {
            case "ESRcout": {
                double esr = esrCout;
                return new Component(this, name, 1, esr, esr);
            }
            case "D1":
            case "D2": {
                double vfrw = vForward;
                // Both diodes share vForward, so editing either one changes both.
                return new Component(this, name, -11, vfrw, vfrw);
            }
            case "L1": {
                double minimum = lOutputMin;
                double actual = lOutput;
                return new Component(this, name, 8, minimum, actual);
            }
            case "Q1":
            case "Q2": {
                String desc = TheApp.loadString(R.string.LblFETn);
                return new Component(this, name, -48, desc)
                        .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(getMaxInputVoltage()))
                        .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsQ))
                        .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakQ))
                        .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(irippleQ));
            }
            case "Ri": {
                double rIn = vRippleIn;
                return new Component(this, name, -11, rIn, rIn);
            }
            case "T1": {
                double minimum = lMagMin;
                double actual = lMag;
                return new Component(this, name, 8, minimum, actual);
            }
            case "Ro": {
                double rOut = vRippleOut;
                return new Component(this, name, -11, rOut, rOut);
            }
            case "TR": {
                double maximumRatio = turnsRatioMax;
                double nominalRatio = turnsRatio;
                return new Component(this, name, -40, maximumRatio, nominalRatio);
            }
            case "Vu":
            case "Zc": {
                String ref = TheApp.loadString(R.string.PwrLblFc);
                double frequency = vuZc;
                // Vu and Zc share one frequency, vuZc.
                return new Component(this, name, ref, -18, frequency, frequency);
            }
            case "Cin1":
            case "Cin2": {
                double cin = cinValue;
                return new Component(this, name, 5, cin, cin);
            }
            case "Cout": {
                double cout = coutValue;
                return new Component(this, name, 5, cout, cout);
            }
            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean schematic) {
        // Builds the report rows from the worst-case fields of the last computeOperatingPoint, not
        // from the per-point state, so a createParameter call in between does not change them.
        ArrayList<Component> list = new ArrayList<>();
        double voltage = getMaxInputVoltage();
        // Q1
        {
            // Q1 and Q2 get identical figures because updateMaxima keeps one set of switch
            // stresses for both.
            String val = UnitFormatter.formatVolt(voltage) + "/" + UnitFormatter.formatAmpere(irmsQ) + "/" + UnitFormatter.formatAmpere(ipeakQ);
            list.add(new Component(this, "Q1", 46, val)
                    .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(voltage))
                    .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsQ))
                    .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakQ))
                    .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(irippleQ)));
        }
        // Q2
        {
            String val = UnitFormatter.formatVolt(voltage) + "/" + UnitFormatter.formatAmpere(irmsQ) + "/" + UnitFormatter.formatAmpere(ipeakQ);
            list.add(new Component(this, "Q2", 46, val)
                    .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(voltage))
                    .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsQ))
                    .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakQ))
                    .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(irippleQ)));
        }
        // D1 / D2
        double reverseMax = computeReverseVoltage();
        {
            // The summary text is reverse voltage / average current / peak current.
            String val = UnitFormatter.formatVolt(reverseMax) + "/" + UnitFormatter.formatAmpere(iavgD) + "/" + UnitFormatter.formatAmpere(ipeakD);
            list.add(new Component(this, "D1", 43, val)
                    .addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(vForward))
                    .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(reverseMax))
                    .addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(iavgD))
                    .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsD))
                    .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakD))
                    .addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(powerD)));
        }
        {
            String val = UnitFormatter.formatVolt(reverseMax) + "/" + UnitFormatter.formatAmpere(iavgD) + "/" + UnitFormatter.formatAmpere(ipeakD);
            list.add(new Component(this, "D2", 43, val)
                    .addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(vForward))
                    .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(reverseMax))
                    .addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(iavgD))
                    .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsD))
                    .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakD))
                    .addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(powerD)));
        }
        // Cin1
        {
            double inputCap = cinValue;
            // Each input capacitor holds half the input, so its rating is half of vinMax plus the
            // ripple.
            list.add(new Component(this, "Cin1", 5, inputCap, inputCap)
                    .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt((vinMax + vRippleIn) * 0.5))
                    .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(rippleCin))
                    .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(maxCinEsr())));
        }
        // Cin2
        {
            double inputCap = cinValue;
            list.add(new Component(this, "Cin2", 5, inputCap, inputCap)
                    .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt((vinMax + vRippleIn) * 0.5))
                    .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(rippleCin))
                    .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(maxCinEsr())));
        }
        // Cout
        {
            double outputCap = coutValue;
            // The output capacitor rating is vout plus half the ripple. The ESR shown is esrCout,
            // which the ESRcout sweep sets.
            list.add(new Component(this, "Cout", 5, outputCap, outputCap)
                    .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vout + vRippleOut * 0.5))
                    .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(rippleCout))
                    .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(esrCout)));
        }
        // Transformer T1
        {
            // The ratio is shown once for each secondary.
            String ratioStr = UnitFormatter.formatScientific(turnsRatio) + ":1";
            double tLmin = lMagMin;
            double tL = lMag;
            list.add(new Component(this, "T1", 8, tLmin, tL)
                    .addDetail(TheApp.loadString(R.string.ICLratios), ratioStr + ", " + ratioStr)
                    .addDetail(TheApp.loadString(R.string.ICLwp), UnitFormatter.formatHenryNoSpace(lMag))
                    .addDetail(TheApp.loadString(R.string.ICIrmsWp), UnitFormatter.formatAmpere(irmsPrimary))
                    .addDetail(TheApp.loadString(R.string.ICIpeakWp), UnitFormatter.formatAmpere(ipeakQ))
                    .addDetail(TheApp.loadString(R.string.ICLws), "2\u00D7 " + UnitFormatter.formatHenryNoSpace(computeSecondaryInductance()))
                    .addDetail(TheApp.loadString(R.string.ICIrmsWs), UnitFormatter.formatAmpere(irmsD))
                    .addDetail(TheApp.loadString(R.string.ICIpeakWs), UnitFormatter.formatAmpere(ipeakD)));
        }
        // TR
        {
            String val = TheApp.formatString(R.string.PwrConvSchInTurnRatio1,
                    UnitFormatter.formatScientific(turnsRatio));
            list.add(new Component(this, "TR", -49, val));
        }
        // L1
        {
            double lMin = lOutputMin;
            list.add(new Component(this, "L1", 8, lMin, lOutput)
                    .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsL))
                    .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakD)));
        }
        // Vi
        {
            String val = UnitFormatter.formatVolt(vinMin) +
                    "\u2026" + UnitFormatter.formatVolt(vinMax);
            list.add(new Component(this, "Vi", -49, val));
        }
        // Ii
        {
            // Input current range from the powers at each extreme: about 1.5 A at 80 V down to
            // 0.27 A at 440 V with defaults.
            String val = UnitFormatter.formatAmpere(powerInMin / vinMin) +
                    "\u2026" + UnitFormatter.formatAmpere(powerInMax / vinMax);
            list.add(new Component(this, "Ii", -49, val));
        }
        // Pi
        {
            String val = UnitFormatter.formatWatt(powerInMin) +
                    "\u2026" + UnitFormatter.formatWatt(powerInMax);
            list.add(new Component(this, "Pi", -49, val));
        }
        // Ri
        {
            String val = TheApp.formatString(R.string.PwrConvSchInVripple1,
                    UnitFormatter.formatVolt(vRippleIn));
            list.add(new Component(this, "Ri", -49, val));
        }
        // Vo
        {
            list.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(vout)));
        }
        // Io
        {
            list.add(new Component(this, "Io", -49, UnitFormatter.formatAmpere(iout)));
        }
        // Po
        {
            list.add(new Component(this, "Po", -49, UnitFormatter.formatWatt(computeOutputPower())));
        }
        // Ro
        {
            String val = TheApp.formatString(R.string.PwrConvSchInVripple1,
                    UnitFormatter.formatVolt(vRippleOut));
            list.add(new Component(this, "Ro", -49, val));
        }
        double frequency = vuZc;
        String freqStr = UnitFormatter.formatHertz(frequency);
        // Zc
        {
            // Zc and Vu are evaluated at vuZc with the current capacitance and ESR.
            double zCont = FeedbackTuner.outputImpedance(frequency, coutValue, esrCout);
            String val = String.format("%s @ %s", UnitFormatter.formatResistance(zCont), freqStr);
            list.add(new Component(this, "Zc", -49, val));
        }
        // Vu
        {
            double vStep = FeedbackTuner.loadStepDeviation(frequency, iout, coutValue, esrCout);
            String val = TheApp.formatString(R.string.PwrConvSchVu3,
                    UnitFormatter.formatVolt(vStep),
                    UnitFormatter.formatAmpere(iout),
                    freqStr);
            list.add(new Component(this, "Vu", -49, val));
        }
        // Fsw
        {
            String val = TheApp.formatString(R.string.PwrConvSchF1,
                    UnitFormatter.formatHertz(fsw));
            list.add(new Component(this, "Fsw", -49, val));
        }
        // T
        {
            String val = TheApp.formatString(R.string.PwrConvSchT1,
                    UnitFormatter.formatSeconds(1.0 / fsw));
            list.add(new Component(this, "T", -49, val));
        }
        // Dmin
        {
            // The off time is shown as (1 − duty)/fsw over the whole period.
            double dutyMin = dutyAtVin(vinMax);
            String val = TheApp.formatString(R.string.PwrConvSchDCmin3,
                    UnitFormatter.formatPercentPlain(100.0 * dutyMin),
                    UnitFormatter.formatSeconds(dutyMin / fsw),
                    UnitFormatter.formatSeconds((1 - dutyMin) / fsw));
            list.add(new Component(this, "Dmin", -49, val));
        }
        // Dmax
        {
            double dutyMax = dutyAtVin(vinMin);
            String val = TheApp.formatString(R.string.PwrConvSchDCmax3,
                    UnitFormatter.formatPercentPlain(100.0 * dutyMax),
                    UnitFormatter.formatSeconds(dutyMax / fsw),
                    UnitFormatter.formatSeconds((1 - dutyMax) / fsw));
            list.add(new Component(this, "Dmax", -49, val));
        }
        // Ir
        {
            String val = TheApp.formatString(R.string.PwrConvSchIripple4,
                    UnitFormatter.formatAmpere(iRippleLowVin),
                    UnitFormatter.formatAmpere(iRippleHighVin),
                    UnitFormatter.formatPercentPlain(iRipplePctLowVin),
                    UnitFormatter.formatPercentPlain(iRipplePctHighVin));
            list.add(new Component(this, "Ir", -49, val));
        }
        // Im
        {
            String val = TheApp.formatString(R.string.PwrConvSchMaxImag2,
                    UnitFormatter.formatAmpere(maxImag),
                    UnitFormatter.formatPercentPlain(maxImagPct));
            list.add(new Component(this, "Im", -49, val));
        }
        return list;
    }

    @Override
    public final double getNominal() {
        // A quarter of the full load, 2.5 A at defaults.
        return iout * 0.25;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1, 1}, {1, 1}, {1, 1}, {1, 1}};
    }

    @Override
    public final ArrayList listElements(boolean schematic) {
        ArrayList<StringPair> list = new ArrayList<>();
        // The duty range uses the turns ratio in effect; the duty is highest at vinMin.
        double dutyMin = dutyAtVin(vinMax);
        double dutyMax = dutyAtVin(vinMin);
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty),
                TheApp.formatString(R.string.PwrConvDutyParam2,
                        UnitFormatter.formatScientific(dutyMin),
                        UnitFormatter.formatScientific(dutyMax))));
        // Shows the boundary resistance and the load current vout/R it draws, 12 Ω and 1 A at
        // defaults.
        double rMin = computeMinLoadResistance();
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad),
                UnitFormatter.formatResistance(rMin) + " / " + UnitFormatter.formatAmpere(vout / rMin)));
        return list;
    }

    @Override
    public final ArrayList listChildren(boolean schematic) {
        // Schematic plus plots, frames and text labels. The label texts match the row names that
        // listProperties produces.
        ArrayList list = buildSchematicItems();
        FeedbackTuner.plotNarrowVoltageDrop(list, 225, 335);
        FeedbackTuner.plotRecovery(list, 225, -100);
        FeedbackTuner.plotSymmetric(list, 425, 250);
        FeedbackTuner.plotReverseSymmetric(list, 425, 25);
        list.add(new Line(Shape.colorFrame, new float[]{675, 725}, new float[]{-160, -160}));
        list.add(new Line(Shape.colorFrame, new float[]{675, 725}, new float[]{-185, -185}));
        FeedbackTuner.plotSettling(list, 600, -185);
        // Box around the turns ratio label
        list.add(new Line(Shape.colorTertiary, 0.1f,
                new float[]{340, 340, 520, 520, 340},
                new float[]{-60, -20, -20, -60, -60}));
        list.add(new TextLabel("TR", 350, -50));
        // Input labels
        list.add(new TextLabel("Vi", 0, 350));
        list.add(new TextLabel("Ii", 0, 330));
        list.add(new TextLabel("Pi", 0, 310));
        list.add(new TextLabel("Ri", 0, 50));
        // Output labels
        list.add(new TextLabel("Vo", 650, 200));
        list.add(new TextLabel("Io", 650, 180));
        list.add(new TextLabel("Po", 650, 160));
        list.add(new TextLabel("Vu", 750, -100, 1));
        list.add(new TextLabel("Zc", 750, -125, 1));
        list.add(new TextLabel("Ro", 750, -150, 1));
        // Operating point
        list.add(new TextLabel("Fsw", 50, -50));
        list.add(new TextLabel("T", 50, -75));
        list.add(new TextLabel("Dmin", 50, -125));
        list.add(new TextLabel("Dmax", 50, -150));
        list.add(new TextLabel("Ir", 50, -175));
        list.add(new TextLabel("Im", 50, -200));
        return list;
    }

    // Sizes the turns ratio and the minimum inductances, then solves the operating point
    @Override
    public final void computeAll(double[] voltages, double[] currents, double[] values) {
        // Turns ratio that gives exactly the maximum duty at vinMin: 80 · 0.46 / 12.05 ≈ 3.054 at
        // defaults.
        double turnsRatio = vinMin * dcRatio / (vout + vForward);
        turnsRatioMax = turnsRatio;
        this.turnsRatio = turnsRatio;
        // Output inductance for a peak-to-peak ripple of dImax·iout at vinMax: 12.05 · (220 −
        // 36.8) / (0.2 · 200 kHz · 10 A · 440 V) ≈ 12.5 µH at defaults.
        double lMinimum = (vout + vForward) * (vinMax / 2.0 - (vout + vForward) * turnsRatio) / (dImaxRatio * fsw * iout * vinMax);
        lOutput = lMinimum;
        lOutputMin = lMinimum;
        // Magnetizing inductance for a magnetizing peak of dImag times the primary-referred load:
        // 12.05 · 3.054² / (2 · 200 kHz · 10 A · 0.1) ≈ 281 µH.
        double lMagnetizing = (vout + vForward) * turnsRatio * turnsRatio / (2.0 * fsw * iout * dImagRatio);
        lMag = lMagnetizing;
        lMagMin = lMagnetizing;
        // The operating point needs the ratio and inductances set above; both inductances start at
        // their minimum.
        computeOperatingPoint();
        vuZc = defaultCrossover();
    }

    @Override
    public final String[] getNames() {
        // Waveform names on offer; createParameter accepts exactly these eleven.
        return new String[]{"Q1", "Q2", "D1", "D2", "L1", labelPrimary, labelSecondary1, labelSecondary2, "Cout", "Cin1", "Cin2"};
    }

    @Override
    public final void setValue(String name, double value) throws CalcException {
        // Rejects every name unconditionally.
        throw new CalcException();
    }

    @Override
    public final String[] getValueLabels(OperatingPoint operatingPoint) {
        if (operatingPoint.enabled) {
            return new String[]{"Fdp"};
        }
        return new String[]{"Fp"};
    }

    @Override
    public final void setSweep(String name, double value, double[] voltages, double[] currents, double[] values) throws CalcException {
        // Every edit must be positive. Each case reruns only the steps that depend on it: ESRcout,
        // Vu and Zc only store their value, and capacitor and ripple edits recompute their
        // partner. L1, T1 and TR rerun computeOperatingPoint, and D1 and D2 rerun computeAll.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "ESRcout":
                esrCout = value;
                break;
            case "D1":
            case "D2":
                if (value >= 3.0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(3.0)));
                }
                vForward = value;
                // computeAll resets the turns ratio and both inductances to their new minimum
                // values, discarding earlier L1, T1 and TR edits.
                computeAll(voltages, currents, values);
                break;
            case "L1":
                if (value < lOutputMin) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(lOutputMin)));
                }
                lOutput = value;
                // computeOperatingPoint also recomputes cinValue and coutValue from the stored
                // ripple voltages and resets esrCout to maxCoutEsr, so an earlier ESRcout edit is
                // lost.
                computeOperatingPoint();
                break;
            case "Ri":
                // The ripple must stay below half of vinMin.
                if (value >= vinMin * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vinMin * 0.5)));
                }
                vRippleIn = value;
                cinValue = computeLoadRatio(vinMin, iout) / (vRippleIn * 2.0 * fsw);
                break;
            case "T1":
                if (value < lMagMin) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(lMagMin)));
                }
                lMag = value;
                computeOperatingPoint();
                break;
            case "Ro":
                if (value >= vout * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vout * 0.5)));
                }
                vRippleOut = value;
                coutValue = iRippleHighVin / (fsw * 16.0 * vRippleOut);
                esrCout = maxCoutEsr();
                break;
            case "TR":
                // The ratio may only be reduced, and to no less than half of turnsRatioMax. A
                // higher ratio would push the duty at vinMin above the design maximum.
                if (value < turnsRatioMax * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatScientific(turnsRatioMax * 0.5)));
                }
                if (value > turnsRatioMax) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatScientific(turnsRatioMax)));
                }
                turnsRatio = value;
                // The minima follow the new ratio with the same formulas as computeAll, while
                // lOutput and lMag keep their current values.
                lOutputMin = (vout + vForward) * (vinMax / 2.0 - (vout + vForward) * value) / (dImaxRatio * fsw * iout * vinMax);
                lMagMin = (vout + vForward) * value * value / (fsw * 2.0 * iout * dImagRatio);
                computeOperatingPoint();
                break;
            case "Vu":
            case "Zc":
                vuZc = value;
                break;
            case "Cin1":
            case "Cin2":
                cinValue = value;
                // Inverse of the Ri case: the ripple is derived from the chosen capacitance.
                vRippleIn = computeLoadRatio(vinMin, iout) / (cinValue * 2.0 * fsw);
                break;
            case "Cout":
                coutValue = value;
                // Inverse of the Ro case. esrCout is left as it was, so the ESR zero moves away
                // from fsw.
                vRippleOut = iRippleHighVin / (fsw * 16.0 * coutValue);
                break;
            // Unknown names are ignored.
            default:
                break;
        }
    }

    @Override
    public final double getStep() {
        return vinMin;
    }

    @Override
    public final void sweepAll(double[] voltages, double[] currents, double[] values) {
    }

    // ================================================================
    //  ParameterModel implementation
    // ================================================================

    @Override
    public final void loadProperties(ParamMap paramMap) throws CalcException {
        // Reads the keys registered in the constructor. Percent entries become fractions, and Fsw
        // goes from kHz to Hz (200 becomes 200000).
        vinMin = paramMap.getDouble("Vinmin");
        vinMax = paramMap.getDouble("Vinmax");
        vout = paramMap.getDouble("Vout");
        iout = paramMap.getDouble("Iout");
        dImagRatio = paramMap.getDouble("dImag") / 100.0;
        dImaxRatio = paramMap.getDouble("dImax") / 100.0;
        dcRatio = paramMap.getDouble("DC") / 100.0;
        fsw = paramMap.getDouble("Fsw") * 1000.0;
        // Default forward drop: 0.5 V, or 0.05 V at 3 A and above.
        if (vForward <= 0) {
            vForward = 0.5;
            if (iout >= 3) {
                vForward = 0.05;
            }
        }
        // Uses the smaller input because the swap below has not happened yet. This gives 1 % of 80
        // V, or 0.8 V, and 0.12 V for a 12 V output.
        vRippleIn = Math.min(vinMin, vinMax) * 0.01;
        vRippleOut = vout * 0.01;
        // Keeps vinMin ≤ vinMax so later formulas can rely on it.
        if (vinMin > vinMax) {
            double t = vinMin;
            vinMin = vinMax;
            vinMax = t;
        }
    }

    @Override
    public final double[] getInitialValues(OperatingPoint operatingPoint) {
        // LC resonance of the output filter, about 19.7 kHz with 12.5 µH and 5.2 µF.
        if (operatingPoint.enabled) {
            return new double[]{1.0 / (Math.sqrt(lOutput * coutValue) * (2 * Math.PI))};
        }
        double vinMin = this.vinMin;
        // Uses the same upSlope, dutyTwice, samplingTerm and modulatorTerm as currentModeTransfer.
        // The result is term1/(2π·term2) from its first-order coefficients.
        double upSlope = (vinMin / turnsRatio - vout - vForward) / (operatingPoint.limit * turnsRatio * lOutput);
        double dutyTwice = dutyAtVin(vinMin) * 2.0;
        double rLoad = vout / iout;
        double fSwitch2 = fsw * 2.0;
        double samplingTerm = 1.0 / (lOutput * 3.141592653589793 * 3.141592653589793 * fSwitch2 * fSwitch2);
        double slopeFactor = (1.0 - dutyTwice) * compensationSlope(operatingPoint) / upSlope + 0.5 - dutyTwice;
        double modulatorTerm = slopeFactor / (fSwitch2 * lOutput);
        return new double[]{1.0 / (((coutValue + samplingTerm) * rLoad + modulatorTerm * lOutput) * (2 * Math.PI)
                / (modulatorTerm * rLoad + 1.0))};
    }

    @Override
    public final WaveformStats createParameter(String name, double inputVoltage, double loadCurrent) {
        // Re-solves at the requested point, overwriting the per-point fields left by
        // computeOperatingPoint; the worst-case fields are not touched.
        solveSteadyState(inputVoltage, loadCurrent);
        switch (name) {
            case "D1":
                return d1Section(inputVoltage);
            case "D2":
                return d2Section(inputVoltage);
            case "L1":
                return l1Section(inputVoltage);
            case "Q1":
                return q1Section(inputVoltage);
            case "Q2":
                return q2Section(inputVoltage);
            case "Cin1":
                return cinPositiveSection(inputVoltage);
            case "Cin2":
                return cinNegativeSection(inputVoltage);
            case "Cout":
                return coutSection();
            // Winding labels are loaded at run time, so they cannot be switch cases and are
            // compared here instead. Any other name yields an empty WaveformStats.
            default:
                if (labelPrimary.equals(name)) {
                    return primarySection(inputVoltage);
                }
                if (labelSecondary1.equals(name)) {
                    return secondary1Section(inputVoltage);
                }
                if (labelSecondary2.equals(name)) {
                    return secondary2Section(inputVoltage);
                }
                return new WaveformStats();
        }
    }

    @Override
    public final double[] getLimits(OperatingPoint operatingPoint) {
        // ESR zero frequency of the output capacitor, equal to fsw right after sizing.
        return new double[]{1.0 / (coutValue * (2 * Math.PI) * esrCout)};
    }

    @Override
    public final double getMaximum() {
        return vinMax;
    }
}
