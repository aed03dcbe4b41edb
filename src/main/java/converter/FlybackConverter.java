/*
 * Sizes a transformer-isolated switching converter from the entered limits, then reports part
 * values, part stresses, per-part waveforms and a small-signal loop response. loadProperties must
 * run first, because mode starts null and a switch on a null enum throws a NullPointerException.
 * computeAll then picks the turns ratio and primary inductance for the chosen Mode and calls
 * recalculate. recalculate runs computeOperatingPoint at vinMax and then at vinMin, folds each
 * corner into the max* fields, and sizes Cin, Cout and esrCout. setSweep overrides one value and
 * reruns part of that chain. computeOperatingPoint overwrites the shared per-point fields on every
 * call, including calls from createParameter.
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
import java.util.Arrays;

/**
 * The class reads its inputs from the property set made in the constructor. It stores every
 * derived value in fields. The ComponentModel and ParameterModel methods further down only read
 * those fields, or rerun the sizing through setSweep.
 */
final class FlybackConverter extends CircuitElement implements ComponentModel, ParameterModel {
    /**
     * Both labels are loaded once, when the class is initialised. getNames hands them out and
     * createParameter matches them with equals. Both methods must therefore see the same strings.
     */
    private static final String primaryLabel = TheApp.loadString(R.string.LblTrPr);
    private static final String secondaryLabel = TheApp.loadString(R.string.LblTrSec);
    /**
     * powerTotal through operatingFreq hold the result of the most recent computeOperatingPoint
     * call. recalculate copies the ones it needs into the *MinVin and *MaxVin fields before the
     * next call overwrites them.
     */
    private double powerTotal;
    private double diodeLoss;
    /**
     * These three are times in seconds, not fractions: dutyA is the on time, dutyB the off time
     * and dutyC the idle time. waveformDescription gets the duty fraction back as dutyA × fsw.
     */
    private double dutyA;
    private double dutyB;
    private double dutyC;
    /**
     * Input capacitor currents. They are the average input current minus the primary current
     * during the on time, and the average input current alone (cinOff) for the rest of the period.
     */
    private double cinOnStart;
    private double cinOnEnd;
    private double cinOff;
    private double cinRms;
    private double primaryValley;
    private double primaryPeak;
    private double primaryRms;
    private double primaryAvg;
    private double secondaryValley;
    private double secondaryPeak;
    private double secondaryRms;
    private double secondaryAvg;
    /**
     * Output capacitor currents: minus Iout during the on time, and the secondary current minus
     * Iout while the secondary conducts.
     */
    private double coutOn;
    private double coutOffEnd;
    private double coutOffStart;
    private double coutRms;
    /**
     * primaryRipple is peak minus valley. primaryRipplePercent relates that ripple to the mean of
     * peak and valley.
     */
    private double primaryRipple;
    private double primaryRipplePercent;
    private double secondaryRipple;
    private double operatingFreq;
    private converter.FlybackConverter.Mode mode = null;
    /**
     * vinMin through dcMax are loaded by loadProperties. loadProperties swaps the two input
     * voltages when needed, so vinMin ≤ vinMax holds afterwards.
     */
    private double vinMin = 0.0;
    private double vinMax = 0.0;
    private double vout = 0.0;
    private double iout = 0.0;
    private double fsw = 0.0;
    /**
     * A fraction: loadProperties divides the entered percentage by 100, so 40 becomes 0.4. Only
     * the CCM branch of computeAll reads it.
     */
    private double dImaxRatio = 0.0;
    private double dcMax = 0.0;
    private double diodeVoltage = 0.0;
    private double inputRipple = 0.0;
    private double voutRipple = 0.0;
    /**
     * The crossover frequency used for the Zc and Vu lines. computeAll sets it from
     * maxRippleLimit, and setSweep can replace it.
     */
    private double zcValue = 0.0;
    /**
     * minVinFreq is the operating frequency at vinMin, and freqAlt is the one at vinMax. Both
     * equal fsw except in TM mode, where computeOperatingPoint derives the frequency from the
     * load.
     */
    private double minVinFreq = 0.0;
    private double freqAlt = 0.0;
    /**
     * turnsRatioMax is the ratio computeAll picked. setSweep accepts a user turnsRatio only
     * between half of it and the full value.
     */
    private double turnsRatioMax = 0.0;
    private double turnsRatio = 0.0;
    /**
     * inductance is the value computeAll sized. primaryInductance is the value actually used, and
     * starts equal to it. setSweep("L1") changes only primaryInductance, checked against
     * inductance.
     */
    private double inductance = 0.0;
    private double primaryInductance = 0.0;
    private double inputCapacitance = 0.0;
    private double outputCapacitance = 0.0;
    private double esrCout = 0.0;
    /**
     * Ripple values saved per input-voltage corner by recalculate. They feed the Ir1 and Ir2 lines
     * of listProperties.
     */
    private double rippleCurrentMinVin = 0.0;
    private double ripplePercentMinVin = 0.0;
    private double rippleCurrentMaxVin = 0.0;
    private double ripplePercentMaxVin = 0.0;
    private double secondaryRippleMinVin = 0.0;
    private double secondaryRippleMaxVin = 0.0;
    /**
     * The largest primary RMS current seen over the two input-voltage corners, as updateMaxima
     * shows. It feeds the Q1 and L1 "Irms" details.
     */
    private double maxPrimaryRms = 0.0;
    /**
     * This and the other max* fields are reset to zero by recalculate. updateMaxima then raises
     * them corner by corner, so they end as the larger of the vinMax and vinMin values.
     */
    private double maxPrimaryPeak = 0.0;
    /**
     * Primary peak minus valley, taken at the same corner that produced maxPrimaryRms.
     */
    private double rippleAtMaxRms = 0.0;
    private double maxSecondaryAvg = 0.0;
    private double maxSecondaryRms = 0.0;
    private double maxSecondaryPeak = 0.0;
    private double maxDiodeLoss = 0.0;
    private double maxCinRms = 0.0;
    private double maxCoutRms = 0.0;
    /**
     * Input power at each corner, that is the output power plus the diode loss. listProperties
     * divides each by its own corner voltage to get the input current range.
     */
    private double inputPowerMinVin = 0.0;
    private double inputPowerMaxVin = 0.0;

    /**
     * Registers the editable inputs under the same keys that loadProperties reads, each with its
     * default text. Fsw is entered in kHz, and dImax and DC in percent, as the scaling in
     * loadProperties shows. The "M" entry offers the Mode constants, with DCM as the default.
     */
    FlybackConverter(int pwrType) {
        super(ConverterType.FlybackBasic, pwrType);
        AbstractMap<String, Message> pi = this.getPropertySet();
        pi.put("Vinmin", new Message(3
                , R.string.PwrInVinMin, "37", 0.1, 10000.0));
        pi.put("Vinmax", new Message(3
                , R.string.PwrInVinMax, "57", 0.1, 10000.0));
        pi.put("Vout", new Message(3
                , R.string.PwrInVout, "5", 0.1, 10000.0));
        pi.put("Iout", new Message(3
                , R.string.PwrInIout, "2", 0.001, 500.0));
        pi.put("M", new Message(5
                , R.string.PwrConvInFlybackMode, Mode.DCM
                , Mode.values()));
        pi.put("Fsw", new Message(3
                , R.string.PwrConvInFswK, "200", 10.0, 10000.0));
        pi.put("dImax", new Message(3
                , R.string.PwrConvInMaxDInd, "40", 1.0, 200.0));
        pi.put("DC", new Message(3
                , R.string.PwrConvInDCmax, "50", 1.0, 99.0));
    }

    /**
     * Despite its name, this returns a time in seconds: the switch on time at vinMin. setSweep
     * multiplies it by the average input current or Iout to get charge when it sizes Cin, Cout or
     * their ripple.
     */
    private double peakCurrent() {
        double iOut = this.iout;
        double vin = this.vinMin;
        switch (mode) {
            case TM:
                return this.dutyRatio(vin) / minVinFreq;
            default: {
                double duty = this.dutyRatio(vin);
                // This is the same continuity test as in computeOperatingPoint: the current ramp
                // over the on time against twice the average on-time current.
                double rampRatio = vin * duty / (fsw * primaryInductance);
                double limit = this.impedanceRatio(vin, iOut) / duty;
                if (rampRatio < limit + limit) {
                    return duty / fsw;
                }
                // For the discontinuous case it uses the on-time formula from
                // computeOperatingPoint, evaluated at vinMin and the full Iout.
                return Math.sqrt(iOut * 2.0 * primaryInductance * (vout + diodeVoltage) / (fsw * vin * vin));
            }
        }
    }

    private double outputPower() {
        return vout * this.iout;
    }

    /**
     * Refers the primary inductance to the secondary by dividing by n². With the DCM defaults,
     * 77.8 µH / 6.727² gives about 1.72 µH.
     */
    private double reflectedInductance() {
        return this.primaryInductance / (this.turnsRatio * this.turnsRatio);
    }

    // Time points of three switching periods, each edge taken just before and just after.
    private double[] sweepPoints() {
        final double onTime = dutyA;
        final double offTime = dutyB;
        final double idleTime = dutyC;
        // Each edge is sampled 1 ns before and 1 ns after, so a plot shows a vertical step instead
        // of a slope. With zero idle time, points 4 to 7 collapse onto the same instant.
        final double off = 1e-9;
        final double onOff = onTime + offTime;
        final double period = idleTime + onOff;
        final double twoPeriods = period + period;
        // The 21 slots are grouped like this. Slot 0 is the start and slot 1 just after it. The
        // pairs 2/3, 4/5 and 6/7 mark the ends of the on, off and idle parts. Slots 8 to 19 repeat
        // that for two more periods, and slot 20 stops just before the fourth on time ends. Every
        // stage builds value arrays indexed the same way.
        double[] points = new double[21];
        points[0] = 0.0;
        points[1] = off;
        points[2] = onTime - off;
        points[3] = onTime + off;
        points[4] = onOff - off;
        points[5] = onOff + off;
        points[6] = period - off;
        points[7] = period + off;
        double total = period + onTime;
        points[8] = total - off;
        points[9] = total + off;
        total = total + offTime;
        points[10] = total - off;
        points[11] = total + off;
        points[12] = twoPeriods - off;
        points[13] = twoPeriods + off;
        total = twoPeriods + onTime;
        points[14] = total - off;
        points[15] = total + off;
        total = total + offTime;
        points[16] = total - off;
        points[17] = total + off;
        total = twoPeriods + period;
        points[18] = total - off;
        points[19] = total + off;
        points[20] = total + onTime - off;
        return points;
    }

    /**
     * Reports the duty as a percentage (dutyA × fsw × 100), followed by the on, off and idle times
     * and the nominal period 1/fsw.
     */
    private String waveformDescription() {
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5
                , UnitFormatter.formatPercentPlain(this.dutyA * this.fsw * 100.0)
                , UnitFormatter.formatSeconds(dutyA)
                , UnitFormatter.formatSeconds(dutyB)
                , UnitFormatter.formatSeconds(dutyC)
                , UnitFormatter.formatSeconds(1.0 / this.fsw)
        );
    }

    /**
     * Builds the response gain·(1 + jω/ωesr)·(1 + jω·rhpTerm) / (1 − ω²·resonanceTerm +
     * jω·dampingTerm) at vinMin, with ω = 2π·f for each entry of token. The results are written
     * into interp, which is returned.
     */
    private Complex[] voltageModeAcCcm(double[] token, Complex[] interp, OperatingPoint eval) {
        double vin = this.vinMin;
        final double duty = this.dutyRatio(vin);
        final double capacitance = this.outputCapacitance;
        final double esrZero = 1.0 / (this.esrCout * capacitance);
        double vo = this.vout;
        double load = this.iout;
        final double dutyMinusOne = duty - 1.0;
        double dutySq = dutyMinusOne * dutyMinusOne;
        final double n = this.turnsRatio;
        final double gain = vin / (dutySq * n * eval.scale);
        double lp = this.primaryInductance;
        // dutyMinusOne is negative, so rhpTerm is negative for positive inputs. That sign is what
        // puts this zero in the right half plane.
        final double rhpTerm = load * lp / (vin * dutyMinusOne * n);
        final double dampingTerm = lp / (vo / load * dutyMinusOne * dutyMinusOne * n * n);
        final double resonanceTerm = lp * capacitance / (dutySq * n * n);

        for (int index = 0, length = token.length; index < length; index++) {
            double phase = token[index] * 6.283185307179586;
            Complex sample = new Complex(gain, gain * phase / esrZero);
            sample = sample.multiply(1.0, rhpTerm * phase);
            sample = sample.divide(1.0 - phase * phase * resonanceTerm, phase * dampingTerm);
            interp[index] = sample;
        }
        return interp;
    }

    /**
     * Has a single pole: the DC gain and the ESR zero are multiplied, then the value is divided by
     * (1 + jω/outputPole). Each result is written into result at the same index as its frequency
     * in table.
     */
    private Complex[] currentModeAcDcm(double[] table, Complex[] result, OperatingPoint detail) {
        double vin = this.vinMin;
        double reflectedVoltage = this.vout + this.diodeVoltage;
        final double esrZero = 1.0 / (this.outputCapacitance * this.esrCout);
        double lp = this.primaryInductance;
        final double gain = vin * Math.sqrt(reflectedVoltage / ((lp + lp) * this.minVinFreq * this.iout)) / detail.scale;
        // In rad/s, this pole is 2·Iout/(Cout·(Vout+Vd)). getInitialValues reports the same pole
        // in Hz, as Iout/(π·Cout·(Vout+Vd)).
        final double outputPole = this.iout * 2.0 / (this.outputCapacitance * reflectedVoltage);

        for (int index = 0, length = table.length; index < length; index++) {
            double phase = table[index] * 6.283185307179586;
            Complex value = new Complex(gain, gain * phase / esrZero);
            value = value.divide(1.0, phase / outputPole);
            result[index] = value;
        }
        return result;
    }

    /**
     * The constant array holds the input voltage, reference. The array named volts actually holds
     * capacitor currents at the 21 sweepPoints slots. The voltageSummary and currentSummary
     * arguments confirm which array is which.
     */
    private WaveformStats inputCapStage(double reference) {
        double[] scale = new double[21];
        Arrays.fill(scale, reference);
        double[] volts = new double[21];
        volts[0] = this.cinOnStart;
        volts[1] = this.cinOnStart;
        volts[2] = this.cinOnEnd;
        // Slots 3 to 6 cover the off and idle parts. There the capacitor carries the average input
        // current alone, cinOff.
        volts[3] = this.cinOff;
        volts[4] = this.cinOff;
        volts[5] = this.cinOff;
        volts[6] = this.cinOff;
        volts[7] = this.cinOnStart;
        volts[8] = this.cinOnEnd;
        volts[9] = this.cinOff;
        volts[10] = this.cinOff;
        volts[11] = this.cinOff;
        volts[12] = this.cinOff;
        volts[13] = this.cinOnStart;
        volts[14] = this.cinOnEnd;
        volts[15] = this.cinOff;
        volts[16] = this.cinOff;
        volts[17] = this.cinOff;
        volts[18] = this.cinOff;
        volts[19] = this.cinOnStart;
        volts[20] = this.cinOnEnd;
        String label = "Cin";
        return new WaveformStats(sweepPoints(), scale, volts,
                waveformDescription(), WaveformStats.voltageSummary(label, reference, reference),
                WaveformStats.currentSummary(label, this.cinOnEnd, this.cinOff, this.cinRms, 0.0));
    }

    /**
     * This mirrors inputCapStage. The voltage is a flat Vout, and the currents step from coutOn
     * (minus Iout) up to coutOffStart when the secondary starts conducting.
     */
    private WaveformStats outputCapStage() {
        double[] scale = new double[21];
        double outV = this.vout;
        Arrays.fill(scale, outV);
        double[] volts = new double[21];
        volts[0] = this.coutOn;
        volts[1] = this.coutOn;
        volts[2] = this.coutOn;
        volts[3] = this.coutOffStart;
        volts[4] = this.coutOffEnd;
        volts[5] = this.coutOffEnd;
        volts[6] = this.coutOffEnd;
        volts[7] = this.coutOn;
        volts[8] = this.coutOn;
        volts[9] = this.coutOffStart;
        volts[10] = this.coutOffEnd;
        volts[11] = this.coutOffEnd;
        volts[12] = this.coutOffEnd;
        volts[13] = this.coutOn;
        volts[14] = this.coutOn;
        volts[15] = this.coutOffStart;
        volts[16] = this.coutOffEnd;
        volts[17] = this.coutOffEnd;
        volts[18] = this.coutOffEnd;
        volts[19] = this.coutOn;
        volts[20] = this.coutOn;
        double outVal = this.vout;
        String label = "Cout";
        return new WaveformStats(sweepPoints(), scale, volts,
                waveformDescription(), WaveformStats.voltageSummary(label, outVal, outVal),
                WaveformStats.currentSummary(label, this.coutOn, this.coutOffStart, this.coutRms, 0.0));
    }

    /**
     * muInput is the input voltage. The reverse voltage blkVal is Vout + Vin/n. With 57 V and n =
     * 6.727, that gives −13.47 V.
     */
    private WaveformStats diodeStage(double muInput) {
        double blkVal = -(this.vout + muInput / this.turnsRatio);
        double[] rawPhase;
        double[] rawScale;
        // isDiscontinuous is true when the last operating point had no idle time. In that branch
        // the secondary current ramps down only to secondaryValley, and the diode stays at its
        // forward voltage right up to the next on time.
        if (this.isDiscontinuous()) {
            rawPhase = new double[21];
            rawPhase[0] = blkVal;
            rawPhase[1] = blkVal;
            rawPhase[2] = blkVal;
            rawPhase[3] = this.diodeVoltage;
            rawPhase[4] = this.diodeVoltage;
            rawPhase[5] = this.diodeVoltage;
            rawPhase[6] = this.diodeVoltage;
            rawPhase[7] = blkVal;
            rawPhase[8] = blkVal;
            rawPhase[9] = this.diodeVoltage;
            rawPhase[10] = this.diodeVoltage;
            rawPhase[11] = this.diodeVoltage;
            rawPhase[12] = this.diodeVoltage;
            rawPhase[13] = blkVal;
            rawPhase[14] = blkVal;
            rawPhase[15] = this.diodeVoltage;
            rawPhase[16] = this.diodeVoltage;
            rawPhase[17] = this.diodeVoltage;
            rawPhase[18] = this.diodeVoltage;
            rawPhase[19] = blkVal;
            rawPhase[20] = blkVal;
            rawScale = new double[21];
            rawScale[0] = 0.0;
            rawScale[1] = 0.0;
            rawScale[2] = 0.0;
            rawScale[3] = this.secondaryPeak;
            rawScale[4] = this.secondaryValley;
            rawScale[5] = this.secondaryValley;
            rawScale[6] = this.secondaryValley;
            rawScale[7] = 0.0;
            rawScale[8] = 0.0;
            rawScale[9] = this.secondaryPeak;
            rawScale[10] = this.secondaryValley;
            rawScale[11] = this.secondaryValley;
            rawScale[12] = this.secondaryValley;
            rawScale[13] = 0.0;
            rawScale[14] = 0.0;
            rawScale[15] = this.secondaryPeak;
            rawScale[16] = this.secondaryValley;
            rawScale[17] = this.secondaryValley;
            rawScale[18] = this.secondaryValley;
            rawScale[19] = 0.0;
            rawScale[20] = 0.0;
        } else {
            rawPhase = new double[21];
            rawPhase[0] = blkVal;
            rawPhase[1] = blkVal;
            rawPhase[2] = blkVal;
            rawPhase[3] = this.diodeVoltage;
            rawPhase[4] = this.diodeVoltage;
            // With idle time present, the diode current is zero in slots 5 and 6, and its voltage
            // drops to −Vout.
            rawPhase[5] = -this.vout;
            rawPhase[6] = -this.vout;
            rawPhase[7] = blkVal;
            rawPhase[8] = blkVal;
            rawPhase[9] = this.diodeVoltage;
            rawPhase[10] = this.diodeVoltage;
            rawPhase[11] = -this.vout;
            rawPhase[12] = -this.vout;
            rawPhase[13] = blkVal;
            rawPhase[14] = blkVal;
            rawPhase[15] = this.diodeVoltage;
            rawPhase[16] = this.diodeVoltage;
            rawPhase[17] = -this.vout;
            rawPhase[18] = -this.vout;
            rawPhase[19] = blkVal;
            rawPhase[20] = blkVal;
            rawScale = new double[21];
            rawScale[0] = 0.0;
            rawScale[1] = 0.0;
            rawScale[2] = 0.0;
            rawScale[3] = this.secondaryPeak;
            rawScale[4] = 0.0;
            rawScale[5] = 0.0;
            rawScale[6] = 0.0;
            rawScale[7] = 0.0;
            rawScale[8] = 0.0;
            rawScale[9] = this.secondaryPeak;
            rawScale[10] = 0.0;
            rawScale[11] = 0.0;
            rawScale[12] = 0.0;
            rawScale[13] = 0.0;
            rawScale[14] = 0.0;
            rawScale[15] = this.secondaryPeak;
            rawScale[16] = 0.0;
            rawScale[17] = 0.0;
            rawScale[18] = 0.0;
            rawScale[19] = 0.0;
            rawScale[20] = 0.0;
        }
        double[] points = this.sweepPoints();
        String[] voltText = WaveformStats.voltageSummary("D1", blkVal, this.diodeVoltage);
        String[] currText = WaveformStats.currentSummary("D1", this.secondaryValley, this.secondaryPeak, this.secondaryRms, this.secondaryAvg);
        return new WaveformStats(points, rawPhase, rawScale, this.waveformDescription(), voltText, currText);
    }

    /**
     * offVoltage is Vin plus the reflected output, (Vout+Vd)·n. With 57 V it is 57 + 37 = 94 V,
     * the same formula switchVoltage uses at vinMax.
     */
    private WaveformStats switchStage(double muInput) {
        double offVoltage = muInput + (this.vout + this.diodeVoltage) * this.turnsRatio;
        double[] rawPhase;
        double[] rawScale;
        if (this.isDiscontinuous()) {
            rawPhase = new double[]{0.0, 0.0, 0.0, offVoltage, offVoltage, offVoltage, offVoltage, 0.0, 0.0, offVoltage, offVoltage, offVoltage,
                    offVoltage, 0.0, 0.0, offVoltage, offVoltage, offVoltage, offVoltage, 0.0, 0.0};
            rawScale = new double[21];
            rawScale[0] = this.primaryValley;
            rawScale[1] = this.primaryValley;
            rawScale[2] = this.primaryPeak;
            rawScale[3] = 0.0;
            rawScale[4] = 0.0;
            rawScale[5] = 0.0;
            rawScale[6] = 0.0;
            rawScale[7] = this.primaryValley;
            rawScale[8] = this.primaryPeak;
            rawScale[9] = 0.0;
            rawScale[10] = 0.0;
            rawScale[11] = 0.0;
            rawScale[12] = 0.0;
            rawScale[13] = this.primaryValley;
            rawScale[14] = this.primaryPeak;
            rawScale[15] = 0.0;
            rawScale[16] = 0.0;
            rawScale[17] = 0.0;
            rawScale[18] = 0.0;
            rawScale[19] = this.primaryValley;
            rawScale[20] = this.primaryPeak;
        } else {
            // During idle time, slots 5 and 6 of each period, the switch voltage falls back to the
            // input voltage, and the current stays zero until the next on time ramps up from zero.
            rawPhase = new double[]{0.0, 0.0, 0.0, offVoltage, offVoltage, muInput, muInput, 0.0, 0.0, offVoltage, offVoltage, muInput,
                    muInput, 0.0, 0.0, offVoltage, offVoltage, muInput, muInput, 0.0, 0.0};
            rawScale = new double[21];
            rawScale[0] = 0.0;
            rawScale[1] = 0.0;
            rawScale[2] = this.primaryPeak;
            rawScale[3] = 0.0;
            rawScale[4] = 0.0;
            rawScale[5] = 0.0;
            rawScale[6] = 0.0;
            rawScale[7] = 0.0;
            rawScale[8] = this.primaryPeak;
            rawScale[9] = 0.0;
            rawScale[10] = 0.0;
            rawScale[11] = 0.0;
            rawScale[12] = 0.0;
            rawScale[13] = 0.0;
            rawScale[14] = this.primaryPeak;
            rawScale[15] = 0.0;
            rawScale[16] = 0.0;
            rawScale[17] = 0.0;
            rawScale[18] = 0.0;
            rawScale[19] = 0.0;
            rawScale[20] = this.primaryPeak;
        }
        double[] points = this.sweepPoints();
        String description = this.waveformDescription();
        double onVoltage = 0.0;
        String[] voltText = WaveformStats.voltageSummary("Q1", onVoltage, offVoltage);
        String[] currText = WaveformStats.currentSummary("Q1", this.primaryValley, this.primaryPeak, this.primaryRms, this.primaryAvg);
        return new WaveformStats(points, rawPhase, rawScale, description, voltText, currText);
    }

    private WaveformStats primaryLabelStage(double muInput) {
        // While the secondary conducts, the primary winding sees the reflected output
        // −(Vout+Vd)·n. While the switch is on, it sees the full input voltage.
        double diodeVal = -(this.vout + this.diodeVoltage) * this.turnsRatio;
        double[] rawPhase;
        double[] rawScale;
        if (this.isDiscontinuous()) {
            rawPhase = new double[]{muInput, muInput, muInput, diodeVal, diodeVal, diodeVal, diodeVal,
                    muInput, muInput, diodeVal, diodeVal, diodeVal, diodeVal, muInput, muInput,
                    diodeVal, diodeVal, diodeVal, diodeVal, muInput, muInput};
            rawScale = new double[21];
            rawScale[0] = this.primaryValley;
            rawScale[1] = this.primaryValley;
            rawScale[2] = this.primaryPeak;
            rawScale[3] = 0.0;
            rawScale[4] = 0.0;
            rawScale[5] = 0.0;
            rawScale[6] = 0.0;
            rawScale[7] = this.primaryValley;
            rawScale[8] = this.primaryPeak;
            rawScale[9] = 0.0;
            rawScale[10] = 0.0;
            rawScale[11] = 0.0;
            rawScale[12] = 0.0;
            rawScale[13] = this.primaryValley;
            rawScale[14] = this.primaryPeak;
            rawScale[15] = 0.0;
            rawScale[16] = 0.0;
            rawScale[17] = 0.0;
            rawScale[18] = 0.0;
            rawScale[19] = this.primaryValley;
            rawScale[20] = this.primaryPeak;
        } else {
            rawPhase = new double[]{muInput, muInput, muInput, diodeVal, diodeVal, 0.0, 0.0, muInput,
                    muInput, diodeVal, diodeVal, 0.0, 0.0, muInput, muInput, diodeVal, diodeVal,
                    0.0, 0.0, muInput, muInput};
            rawScale = new double[21];
            rawScale[0] = 0.0;
            rawScale[1] = 0.0;
            rawScale[2] = this.primaryPeak;
            rawScale[3] = 0.0;
            rawScale[4] = 0.0;
            rawScale[5] = 0.0;
            rawScale[6] = 0.0;
            rawScale[7] = 0.0;
            rawScale[8] = this.primaryPeak;
            rawScale[9] = 0.0;
            rawScale[10] = 0.0;
            rawScale[11] = 0.0;
            rawScale[12] = 0.0;
            rawScale[13] = 0.0;
            rawScale[14] = this.primaryPeak;
            rawScale[15] = 0.0;
            rawScale[16] = 0.0;
            rawScale[17] = 0.0;
            rawScale[18] = 0.0;
            rawScale[19] = 0.0;
            rawScale[20] = this.primaryPeak;
        }
        double[] points = this.sweepPoints();
        String description = this.waveformDescription();
        String label = TheApp.loadString(R.string.LblTrPrShort);
        String[] voltText = WaveformStats.voltageSummary(label, diodeVal, muInput);
        String[] currText = WaveformStats.currentSummary(label, this.primaryValley, this.primaryPeak, this.primaryRms, this.primaryAvg);
        return new WaveformStats(points, rawPhase, rawScale, description, voltText, currText);
    }

    private WaveformStats secondaryLabelStage(double frameVal) {
        // The secondary sees −Vin/n while the switch is on and Vout+Vd while it conducts. With
        // idle time present it sees 0 V during the idle part.
        double blkOut = -frameVal / this.turnsRatio;
        double diodeOut = this.vout + this.diodeVoltage;
        double[] rawPhase;
        double[] rawScale;
        if (this.isDiscontinuous()) {
            rawPhase = new double[]{blkOut, blkOut, blkOut, diodeOut, diodeOut, diodeOut, diodeOut, blkOut,
                    blkOut, diodeOut, diodeOut, diodeOut, diodeOut, blkOut, blkOut, diodeOut,
                    diodeOut, diodeOut, diodeOut, blkOut, blkOut};
            rawScale = new double[21];
            rawScale[0] = 0.0;
            rawScale[1] = 0.0;
            rawScale[2] = 0.0;
            rawScale[3] = this.secondaryPeak;
            rawScale[4] = this.secondaryValley;
            rawScale[5] = this.secondaryValley;
            rawScale[6] = this.secondaryValley;
            rawScale[7] = 0.0;
            rawScale[8] = 0.0;
            rawScale[9] = this.secondaryPeak;
            rawScale[10] = this.secondaryValley;
            rawScale[11] = this.secondaryValley;
            rawScale[12] = this.secondaryValley;
            rawScale[13] = 0.0;
            rawScale[14] = 0.0;
            rawScale[15] = this.secondaryPeak;
            rawScale[16] = this.secondaryValley;
            rawScale[17] = this.secondaryValley;
            rawScale[18] = this.secondaryValley;
            rawScale[19] = 0.0;
            rawScale[20] = 0.0;
        } else {
            rawPhase = new double[]{blkOut, blkOut, blkOut, diodeOut, diodeOut, 0.0, 0.0, blkOut, blkOut,
                    diodeOut, diodeOut, 0.0, 0.0, blkOut, blkOut, diodeOut, diodeOut, 0.0, 0.0,
                    blkOut, blkOut};
            rawScale = new double[21];
            rawScale[0] = 0.0;
            rawScale[1] = 0.0;
            rawScale[2] = 0.0;
            rawScale[3] = this.secondaryPeak;
            rawScale[4] = 0.0;
            rawScale[5] = 0.0;
            rawScale[6] = 0.0;
            rawScale[7] = 0.0;
            rawScale[8] = 0.0;
            rawScale[9] = this.secondaryPeak;
            rawScale[10] = 0.0;
            rawScale[11] = 0.0;
            rawScale[12] = 0.0;
            rawScale[13] = 0.0;
            rawScale[14] = 0.0;
            rawScale[15] = this.secondaryPeak;
            rawScale[16] = 0.0;
            rawScale[17] = 0.0;
            rawScale[18] = 0.0;
            rawScale[19] = 0.0;
            rawScale[20] = 0.0;
        }
        double[] points = this.sweepPoints();
        String description = this.waveformDescription();
        String label = TheApp.loadString(R.string.LblTrSecShort);
        String[] voltText = WaveformStats.voltageSummary(label, blkOut, diodeOut);
        String[] currText = WaveformStats.currentSummary(label, this.secondaryValley, this.secondaryPeak, this.secondaryRms, this.secondaryAvg);
        return new WaveformStats(points, rawPhase, rawScale, description, voltText, currText);
    }

    /**
     * Only dutyC decides the result: it is true when the idle time of the last operating point is
     * zero or less, as in the continuous and TM branches of computeOperatingPoint.
     */
    private boolean isDiscontinuous() {
        return this.dutyC <= 0.0;
    }

    private void updateMaxima() {
        // The ripple is captured only when the RMS value rises, so it stays paired with the corner
        // that produced maxPrimaryRms.
        if (this.maxPrimaryRms < this.primaryRms) {
            this.maxPrimaryRms = primaryRms;
            this.rippleAtMaxRms = primaryPeak - primaryValley;
        }
        // The other maxima are independent running maximums. After two calls, each holds the worse
        // of the two corners, not necessarily from the same corner.
        this.maxPrimaryPeak = Math.max(this.maxPrimaryPeak, primaryPeak);
        this.maxSecondaryAvg = Math.max(this.maxSecondaryAvg, secondaryAvg);
        this.maxSecondaryRms = Math.max(this.maxSecondaryRms, secondaryRms);
        this.maxSecondaryPeak = Math.max(this.maxSecondaryPeak, secondaryPeak);
        this.maxDiodeLoss = Math.max(this.maxDiodeLoss, this.diodeLoss);
        this.maxCinRms = Math.max(this.maxCinRms, this.cinRms);
        this.maxCoutRms = Math.max(this.maxCoutRms, this.coutRms);
    }

    /**
     * Resets every per-corner field before it computes, so results from an earlier design cannot
     * leak into the maxima. It evaluates vinMax first and vinMin last, so the per-point fields and
     * minVinFreq end at vinMin, which the later steps need.
     */
    private void recalculate() {
        this.rippleCurrentMinVin = 0.0;
        this.ripplePercentMinVin = 0.0;
        this.rippleCurrentMaxVin = 0.0;
        this.ripplePercentMaxVin = 0.0;
        this.secondaryRippleMinVin = 0.0;
        this.secondaryRippleMaxVin = 0.0;
        this.maxPrimaryRms = 0.0;
        this.maxPrimaryPeak = 0.0;
        this.rippleAtMaxRms = 0.0;
        this.maxSecondaryAvg = 0.0;
        this.maxSecondaryRms = 0.0;
        this.maxSecondaryPeak = 0.0;
        this.maxDiodeLoss = 0.0;
        this.maxCinRms = 0.0;
        this.maxCoutRms = 0.0;
        this.inputPowerMinVin = 0.0;
        this.inputPowerMaxVin = 0.0;
        this.minVinFreq = 0.0;
        this.freqAlt = 0.0;
        // computeOperatingPoint does not read minVinFreq, so the zero left in it during this
        // vinMax pass does not affect that call. In TM mode, freqAlt keeps the frequency at
        // vinMax.
        this.computeOperatingPoint(this.vinMax, this.iout);
        this.rippleCurrentMaxVin = this.primaryRipple;
        this.ripplePercentMaxVin = this.primaryRipplePercent;
        this.secondaryRippleMaxVin = this.secondaryRipple;
        this.inputPowerMaxVin = powerTotal;
        this.freqAlt = this.operatingFreq;
        this.updateMaxima();
        this.computeOperatingPoint(this.vinMin, this.iout);
        this.rippleCurrentMinVin = this.primaryRipple;
        this.ripplePercentMinVin = this.primaryRipplePercent;
        this.secondaryRippleMinVin = this.secondaryRipple;
        this.minVinFreq = this.operatingFreq;
        this.inputPowerMinVin = powerTotal;
        this.updateMaxima();
        // phaseRef is the on time at vinMin. Cin = Iin·ton/ΔV. With the DCM defaults that is
        // 0.2973 A × 2.5 µs / 0.37 V ≈ 2.0 µF.
        double phaseRef = this.dutyRatio(this.vinMin) / minVinFreq;
        this.inputCapacitance = this.impedanceRatio(this.vinMin, this.iout) * phaseRef / this.inputRipple;
        switch (mode) {
            case DCM: {
                double peakCurrent = this.iout;
                double v = vout + diodeVoltage;
                // With the DCM defaults, sqrt(2e5·2·5.5·2·1.72 µH) = 2.75, and 2.75/5.5 − 2 =
                // −1.5. Squaring drops the sign, so Cout = 2.25·2/(2e5·4·0.05 V) = 112.5 µF.
                double primaryCap = Math.sqrt(minVinFreq * 2.0 * v * peakCurrent * this.reflectedInductance()) / v - 2.0;
                this.outputCapacitance = primaryCap * primaryCap * peakCurrent / (minVinFreq * 4.0 * this.voutRipple);
                break;
            }
            default:
                this.outputCapacitance = this.iout * phaseRef / this.voutRipple;
                break;
        }
        // esrCout is set to 1/(2π·minVinFreq·Cout). For 112.5 µF at 200 kHz that is about 7.07 mΩ.
        // setSweep("ESRcout") can replace it afterwards.
        this.esrCout = this.resistanceFromFrequency();
    }

    /**
     * Computes the switch timing and every current at one input voltage and load. It then writes
     * all the per-point fields in one block at the end, so the fields never mix two operating
     * points.
     */
    private void computeOperatingPoint(double voltage, double current) {
        final double inputCurrent = this.impedanceRatio(voltage, current);
        boolean continuous;
        double freq;
        double idleTime;
        double offTime;
        double onTime;
        switch (mode) {
            case TM: {
                double duty = this.dutyRatio(voltage);
                // In TM mode there is no idle time and the frequency follows the load: f =
                // V·D²/(2·Iin·Lp). A lighter load therefore gives a higher frequency.
                freq = voltage * duty * duty / (2.0 * inputCurrent * this.primaryInductance);
                onTime = duty / freq;
                offTime = 1.0 / freq - onTime;
                continuous = false;
                idleTime = 0.0;
                break;
            }
            default: {
                freq = this.fsw;
                double reflectedVoltage = (this.diodeVoltage + this.vout) * this.turnsRatio;
                // The duty comes from the volt-second balance D = Vr/(Vr+V). With Vr = 5.5·6.727 =
                // 37 V and V = 57 V, D = 37/94 ≈ 0.394.
                double duty = reflectedVoltage / (reflectedVoltage + voltage);
                double limit = inputCurrent / duty;
                // The current ramp over the on time is compared with twice the average on-time
                // current. At 57 V with the DCM defaults, the ramp is 1.44 A and the limit is 0.98
                // A, so this point is discontinuous.
                continuous = voltage * duty / (freq * this.primaryInductance) < limit + limit;
                if (continuous) {
                    onTime = duty / freq;
                    offTime = 1.0 / freq - onTime;
                    idleTime = 0.0;
                    break;
                }
                // The on time that moves Iout·(Vout+Vd)/f of energy per period. At 57 V with 77.8
                // µH and 200 kHz it is about 1.62 µs.
                onTime = Math.sqrt(2.0 * current * this.primaryInductance * (this.vout + this.diodeVoltage)
                        / (freq * voltage * voltage));
                // The off time keeps the D = on/(on+off) balance: 1.62 µs × (1/0.394 − 1) ≈ 2.50
                // µs. The idle time is whatever is left of the 5 µs period, about 0.88 µs.
                offTime = onTime / duty - onTime;
                idleTime = 1.0 / freq - onTime - offTime;
                break;
            }
        }
        // These turn the times into fractions of the period. The RMS and average values below
        // weight each part of the period by its fraction.
        double onFraction = onTime * freq;
        double offFraction = offTime * freq;
        double idleFraction = idleTime * freq;
        double primaryAvgValue;
        double primaryRmsValue;
        double secondaryRmsValue;
        double secondaryAvgValue;
        double secondaryValleyValue;
        double secondaryPeakValue;
        double primaryValleyValue;
        double primaryPeakValue;
        if (continuous) {
            double ripple = voltage * onTime / this.primaryInductance;
            // The valley is set so that the mean of valley and peak, multiplied by the on
            // fraction, equals the average input current.
            primaryValleyValue = inputCurrent / onFraction - ripple * 0.5;
            primaryPeakValue = ripple + primaryValleyValue;
            primaryRmsValue = Math.sqrt(FeedbackTuner.rampMeanSquare(primaryValleyValue, primaryPeakValue) * onFraction);
            secondaryValleyValue = primaryValleyValue * this.turnsRatio;
            secondaryPeakValue = this.turnsRatio * primaryPeakValue;
            // The argument order is swapped compared with the primary. This assumes
            // rampMeanSquare is symmetric in its two arguments.
            secondaryRmsValue = Math.sqrt(FeedbackTuner.rampMeanSquare(secondaryPeakValue, secondaryValleyValue) * offFraction);
            primaryAvgValue = (primaryValleyValue + primaryPeakValue) * 0.5 * onFraction;
            secondaryAvgValue = (secondaryValleyValue + (secondaryPeakValue - secondaryValleyValue) * 0.5) * offFraction;
        } else {
            // In the discontinuous branch the ramp starts at zero. At 57 V the peak is 57·1.62
            // µs/77.8 µH ≈ 1.19 A, and on the secondary it is 1.19·6.727 ≈ 8.0 A.
            primaryPeakValue = voltage * onTime / this.primaryInductance;
            primaryRmsValue = Math.sqrt(FeedbackTuner.rampMeanSquareFromZero(primaryPeakValue) * onFraction);
            secondaryPeakValue = primaryPeakValue * this.turnsRatio;
            secondaryRmsValue = Math.sqrt(FeedbackTuner.rampMeanSquareFromZero(secondaryPeakValue) * offFraction);
            primaryAvgValue = primaryPeakValue * 0.5 * onFraction;
            // The secondary average is half the peak times the off fraction: 0.5·8.0·0.5 = 2.0 A,
            // which equals Iout at the 57 V example.
            secondaryAvgValue = 0.5 * secondaryPeakValue * offFraction;
            secondaryValleyValue = 0.0;
            primaryValleyValue = 0.0;
        }
        // This is negative while the switch is on, because the capacitor supplies the part of the
        // primary current the input does not. At 57 V it is 0.193 − 1.19 ≈ −1.0 A.
        double cinOnEndValue = inputCurrent - primaryPeakValue;
        double coutOnValue = -current;
        // While the secondary conducts, Cout absorbs the secondary current minus Iout. At the 57 V
        // example that is 8.0 − 2 = 6.0 A.
        double coutOffStartValue = secondaryPeakValue - current;
        double coutOffEndValue;
        double coutRmsValue;
        double cinRmsValue;
        double cinOnStartValue;
        if (continuous) {
            cinOnStartValue = inputCurrent - primaryValleyValue;
            cinRmsValue = Math.sqrt(FeedbackTuner.rampMeanSquare(cinOnEndValue, cinOnStartValue) * onFraction
                    + offFraction * inputCurrent * inputCurrent);
            coutOffEndValue = secondaryValleyValue - current;
            coutRmsValue = Math.sqrt(onFraction * coutOnValue * coutOnValue
                    + offFraction * FeedbackTuner.rampMeanSquare(coutOffEndValue, coutOffStartValue));
        } else {
            // With idle time present, the capacitor carries the average input current through both
            // the off part and the idle part. Those parts are combined as a single squared term.
            cinRmsValue = Math.sqrt(FeedbackTuner.rampMeanSquare(cinOnEndValue, inputCurrent) * onFraction
                    + (offFraction + idleFraction) * inputCurrent * inputCurrent);
            coutRmsValue = Math.sqrt((onFraction + idleFraction) * coutOnValue * coutOnValue
                    + offFraction * FeedbackTuner.rampMeanSquare(coutOnValue, coutOffStartValue));
            coutOffEndValue = coutOnValue;
            cinOnStartValue = inputCurrent;
        }
        // The diode forward loss Vd × Isec_avg. It is added to the output power to give the input
        // power.
        diodeLoss = this.diodeVoltage * secondaryAvgValue;
        powerTotal = this.vout * current + diodeLoss;
        dutyA = onTime;
        dutyB = offTime;
        dutyC = idleTime;
        cinOnStart = cinOnStartValue;
        cinOnEnd = cinOnEndValue;
        cinOff = inputCurrent;
        cinRms = cinRmsValue;
        primaryValley = primaryValleyValue;
        primaryPeak = primaryPeakValue;
        primaryRms = primaryRmsValue;
        primaryAvg = primaryAvgValue;
        secondaryValley = secondaryValleyValue;
        secondaryPeak = secondaryPeakValue;
        secondaryRms = secondaryRmsValue;
        secondaryAvg = secondaryAvgValue;
        coutOn = coutOnValue;
        coutOffStart = coutOffStartValue;
        coutOffEnd = coutOffEndValue;
        coutRms = coutRmsValue;
        primaryRipple = primaryPeakValue - primaryValleyValue;
        // Measured against the mean of peak and valley. When the valley is zero, as in the
        // discontinuous branch, this is always 200%.
        primaryRipplePercent = primaryRipple * 200.0 / (primaryPeakValue + primaryValleyValue);
        secondaryRipple = secondaryPeakValue - secondaryValleyValue;
        operatingFreq = freq;
    }

    /**
     * Returns the smaller of one twelfth of minVinFreq and one sixth of the given frequency. With
     * the DCM defaults, min(16.7 kHz, 127 kHz / 6 ≈ 21.2 kHz) gives about 16.7 kHz.
     */
    private double maxRippleLimit(double rhpFrequency) {
        return Math.min(this.minVinFreq / 12.0, rhpFrequency / 6.0);
    }

    private double impedanceRatio(double voltage, double loadCurrent) {
        return (vout + diodeVoltage) * loadCurrent / voltage;
    }

    /**
     * Returns the reactance of Cin at minVinFreq, which listProperties shows as the Cin ESR
     * detail. For 2.0 µF at 200 kHz it is about 0.40 Ω.
     */
    private double outputCapReactance() {
        return 1.0 / (minVinFreq * 6.283185307179586 * this.inputCapacitance);
    }

    /**
     * Builds the fixed schematic in drawing coordinates. The part names Q1, D1, Cin, Cout, ESRcout
     * and L1 match the signal names that findProperty and createParameter accept.
     */
    static ArrayList buildSchematic() {
        ArrayList schematic = new ArrayList<>();
        schematic.add(new CompositeShape(250.0F, 125.0F, Shape.nMosfet, "Q1", 35.0F, 25.0F, 35.0F, 0.0F));
        schematic.add(new CompositeShape(475.0F, 300.0F, Shape.diode, "D1", -30.0F, 5.0F, 10.0F, 25.0F
                , 2, new CompositeShape.PropertySpec[] {
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40.0F, 5.0F)
                , new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 12.0F, -35.0F, 2)}));
        schematic.add(new CompositeShape(50.0F, 275.0F, Shape.capacitorVertical, "Cin", -40.0F, 0.0F, 10.0F, 0.0F, new CompositeShape.PropertySpec[] {
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0F, -40.0F)
                , new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0F, -60.0F)}));
        schematic.add(new CompositeShape(625.0F, 275.0F, Shape.capacitorVertical, "Cout", -50.0F, 0.0F, 10.0F, 0.0F, new CompositeShape.PropertySpec[] {
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0F, -40.0F)
                , new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0F, -60.0F)}));
        schematic.add(new CompositeShape(625.0F, 200.0F, Shape.resistorVertical, "ESRcout", 20.0F, -20.0F, 20.0F, -40.0F));
        schematic.add(new CompositeShape(300.0F, 300.0F, Shape.transformer, "L1", 12.0F, 10.0F, -10.0F, -25.0F, 1, new CompositeShape.PropertySpec[] {
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrmsWp), -15.0F, -50.0F, 1)
                , new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeakWp), -15.0F, -70.0F, 1)}));
        schematic.add(new CompositeShape(50.0F, 225.0F, Shape.ground));
        schematic.add(new CompositeShape(275.0F, 100.0F, Shape.ground));
        schematic.add(new CompositeShape(625.0F, 125.0F, Shape.chassisGround));
        schematic.add(new Line(new float[] {0.0F, 275.0F}, new float[] {300.0F, 300.0F}));
        schematic.add(new Line(new float[] {375.0F, 450.0F}, new float[] {300.0F, 300.0F}));
        schematic.add(new Line(new float[] {525.0F, 725.0F}, new float[] {300.0F, 300.0F}));
        schematic.add(new Line(new float[] {375.0F, 600.0F, 600.0F, 625.0F}, new float[] {200.0F, 200.0F, 125.0F, 125.0F}));
        schematic.add(new Junction(50.0F, 300.0F));
        schematic.add(new Junction(625.0F, 125.0F));
        schematic.add(new Junction(625.0F, 300.0F));
        return schematic;
    }

    /**
     * Returns the reactance of Cout at minVinFreq, 1/(2π·f·C). recalculate and setSweep("Ro")
     * store it in esrCout.
     */
    private double resistanceFromFrequency() {
        return 1.0 / (minVinFreq * 6.283185307179586 * this.outputCapacitance);
    }

    /**
     * Evaluates a third-order rational response, (1 + jω/ωesr)·(numRe − ω²·numRe2 + jω·numIm) /
     * (denRe − ω²·denRe2 + j(ω·denIm − ω³·denIm3)). Every coefficient is computed once, outside
     * the loop. It uses freqAlt as the switching frequency and data.limit as the current scale.
     */
    private Complex[] ccmAcSamples(double[] input, Complex[] output, OperatingPoint data) {
        final double freq = this.freqAlt;
        final double inputVoltage = this.vinMin;
        final double rampRatio = inputVoltage / (this.primaryInductance * data.limit);
        final double dutyRatio = this.dutyRatio(inputVoltage);
        final double capacitance = this.outputCapacitance;
        final double n = this.turnsRatio;
        final double seriesImpedance = 1.0 / (this.esrCout * capacitance);
        final double loadReflected = n * n * this.vout / this.iout;
        final double capReflected = capacitance / (n * n);
        final double senseReflected = data.limit / n;
        final double notDuty = 1.0 - dutyRatio;
        final double sumVoltage = inputVoltage + this.vout * n + this.diodeVoltage;
        final double samplingTerm = 1.0 / (this.primaryInductance * 3.141592653589793 * 3.141592653589793 * freq * freq);
        // slopeTerm combines the ripple factor (built from data.threshold), scaled by (1 − D) over
        // the current ramp ratio, with the 0.5 − D term. Each gain below builds on it.
        final double slopeTerm = this.rippleFactor(data) * notDuty / rampRatio + 0.5 - dutyRatio;
        final double lp = this.primaryInductance;
        final double slopeGain = slopeTerm / (freq * lp);
        final double loadGain = this.iout / (notDuty * n) / sumVoltage;
        final double dutySlope = slopeGain * dutyRatio;
        final double currentGain = loadGain - dutySlope;
        final double rampGain = dutySlope - notDuty * dutyRatio / (freq * 2.0 * lp);
        final double dutyGain = (rampGain - loadGain) * dutyRatio;
        final double dutySense = dutyRatio * senseReflected;
        final double numeratorRe = dutySense - senseReflected;
        final double numeratorIm = dutySense * slopeGain * lp + senseReflected * currentGain * lp;
        final double denominatorRe = -dutyGain - slopeGain + rampGain - currentGain - 1.0 / loadReflected;
        final double numeratorRe2 = dutySense * samplingTerm * lp;
        final double denominatorIm = -capReflected - samplingTerm - slopeGain * dutyGain * lp
                - slopeGain * lp / loadReflected - currentGain * rampGain * lp;
        final double denominatorRe2 = -slopeGain * capReflected * lp - dutyGain * samplingTerm * lp
                - samplingTerm * lp / loadReflected;
        final double denominatorIm3 = -samplingTerm * capReflected * lp;

        for (int index = 0, length = input.length; index < length; index++) {
            double phase = input[index] * 6.283185307179586;
            final double phaseSq = phase * phase;

            // The loop multiplies by the ESR zero and the numerator, then divides by the
            // denominator. The result goes into output at the same index as its frequency in
            // input.
            Complex gmWrapper = new Complex(1.0, phase / seriesImpedance);
            gmWrapper = gmWrapper.multiply(numeratorRe - phaseSq * numeratorRe2, phase * numeratorIm);
            gmWrapper = gmWrapper.divide(denominatorRe - phaseSq * denominatorRe2,
                    phase * denominatorIm - phase * phaseSq * denominatorIm3);
            output[index] = gmWrapper;
        }
        return output;
    }

    /**
     * Evaluates four factors: a DC gain, the ESR zero, a zero at rhpZero, and two poles
     * (outputPole and highPole). The gain is divided by the sum of the ramp ratio and the ripple
     * factor.
     */
    private Complex[] dcmAcSamples(double[] input, Complex[] output, OperatingPoint data) {
        final double inputVoltage = this.vinMin;
        final double dutyRatio = this.dutyRatio(inputVoltage);
        final double reflectedVoltage = vout + diodeVoltage;
        final double esrZero = 1.0 / (outputCapacitance * esrCout);
        final double lp = this.primaryInductance;
        final double rampRatio = inputVoltage / (data.limit * lp);
        final double gain = Math.sqrt(minVinFreq * reflectedVoltage / ((lp + lp) * this.iout)) * inputVoltage
                / (rampRatio + rippleFactor(data));
        final double load = this.iout;
        final double outputPole = load * 2.0 / (outputCapacitance * reflectedVoltage);
        final double n = this.turnsRatio;
        final double dutyFactor = 1.0 / (dutyRatio * (inputVoltage / (reflectedVoltage * n) + 1.0));
        final double highPole = minVinFreq * 2.0 * dutyFactor * dutyFactor;
        // The leading minus makes this value negative, so the factor (1 + jω/rhpZero) acts as a
        // right-half-plane zero. Without the minus sign it would be in the left half plane.
        final double rhpZero = -(n * inputVoltage / (load * (reflectedVoltage * n / inputVoltage + 1.0) * this.primaryInductance));
        for (int i = 0, length = input.length; i < length; i++) {
            double phase = input[i] * 6.283185307179586;
            Complex sample = new Complex(gain, gain * phase / esrZero);
            sample = sample.multiply(1.0, phase / rhpZero);
            sample = sample.divide(1.0, phase / outputPole);
            sample = sample.divide(1.0, phase / highPole);
            output[i] = sample;
        }
        return output;
    }

    /**
     * In BM and CCM mode it returns Vr/(V+Vr). In TM mode it returns the closed form below. In DCM
     * mode the result depends on Lp, Iout and minVinFreq, so it is only meaningful once
     * recalculate has set minVinFreq. With the defaults it gives 18.5/37 = 0.5 at vinMin.
     */
    private double dutyRatio(double voltage) {
        double reflectedVoltage;
        switch (mode) {
            case BM:
            case CCM:
                reflectedVoltage = (diodeVoltage + vout) * turnsRatio;
                voltage += reflectedVoltage;
                break;
            case TM:
                return 1.0 / (Math.sqrt(8.0) * voltage / (this.turnsRatio * 3.141592653589793 * this.vout) + 1.0);
            default: {
                double d19 = diodeVoltage + vout;
                reflectedVoltage = Math.sqrt((d19 + d19) * iout * primaryInductance * minVinFreq);
                break;
            }
        }
        return reflectedVoltage / voltage;
    }

    /**
     * Scales data.threshold by Vout·n/(Lp·limit). getUnit formats the result as a voltage, and
     * ccmAcSamples, dcmAcSamples and getInitialValues all use it.
     */
    private double rippleFactor(OperatingPoint data) {
        return data.threshold * this.vout * this.turnsRatio / (this.primaryInductance * data.limit);
    }

    /**
     * The D1 reverse-voltage stress at vinMax: 0.5 + 5 + 57/6.727 ≈ 13.97 V with the defaults.
     */
    private double outputVoltageTotal() {
        return diodeVoltage + vout + vinMax / turnsRatio;
    }

    private double switchVoltage() {
        return this.vinMax + (vout + diodeVoltage) * this.turnsRatio;
    }

    /**
     * Both branches return the zero in Hz at vinMin and the full Iout. With the DCM defaults that
     * is 248.9/(2·2π·2·77.8 µH) ≈ 127 kHz.
     */
    private double rhpZero() {
        double vin = this.vinMin;
        switch (mode) {
            case DCM: {
                double v = this.vout + this.diodeVoltage;
                double n = this.turnsRatio;
                return n * vin / (this.iout * 6.283185307179586 * (v * n / vin + 1.0) * this.primaryInductance);
            }
            default:
                // For the other modes it returns V·(1 − D)·n/(2π·Lp·Iout), using the duty from
                // dutyRatio for the current mode.
                return vin * (1.0 - this.dutyRatio(vin)) * this.turnsRatio / (this.primaryInductance
                        * 6.283185307179586 * this.iout);
        }
    }

    /**
     * Returns a load resistance; listElements also shows Vout divided by it as a current. With the
     * CCM defaults (n 6.727, Lp ≈ 572 µH, 57 V) h ≈ 0.245, which gives about 12.5 Ω, or 0.4 A.
     */
    private double minLoad() {
        double n = this.turnsRatio;
        double vd = this.diodeVoltage;
        double vo = this.vout;
        double vin = this.vinMax;
        double h = ((vd + vo) * n + vin) / (n * vin);
        double lp = this.primaryInductance;
        return (lp + lp) * this.fsw * vo * h * h / (vd + vo);
    }

    /**
     * Selects a response routine from mode and eval.enabled. With enabled set, the routines scale
     * by eval.scale; without it, they use eval.limit and eval.threshold. The default branch
     * returns a flat 1 + j0 for any mode that has no case.
     */
    @Override
    public final Complex[] solveStep(OperatingPoint eval, double[] token, Complex[] spectrum) {
        switch (this.mode) {
            case DCM:
                if (eval.enabled)
                    return this.currentModeAcDcm(token, spectrum, eval);
                return this.dcmAcSamples(token, spectrum, eval);
            case BM:
            case CCM:
            case TM:
                if (eval.enabled)
                    return this.voltageModeAcCcm(token, spectrum, eval);
                return this.ccmAcSamples(token, spectrum, eval);
            default:
                for (int index = 0, length = token.length; index < length; index++)
                    spectrum[index] = new Complex(1.0, 0.0);
                return spectrum;
        }
    }

    /**
     * The two names are in the same order as the two frequencies getLimits returns: the ESR zero
     * first, then the RHP zero.
     */
    @Override
    public final String[] getNodeNames(OperatingPoint data) {
        return new String[] {"Fz.esr", "Frhpz"};
    }

    /**
     * dt is the target frequency from maxRippleLimit, and d is the reciprocal of the response
     * magnitude there, so d times the response has magnitude one at dt. The last arguments are
     * 0.75 of the first pole from getInitialValues and a multiple of the RHP zero.
     */
    @Override
    public final Characteristics getComponent(OperatingPoint data) {
        double r = this.rhpZero();
        double dt = this.maxRippleLimit(r);
        double d = 1.0 / this.solveStep(data, new double[] {dt}, new Complex[1])[0].abs();
        double[] samp = this.getInitialValues(data);
        double low = samp[0] * 0.75;
        switch (mode) {
            case DCM:
                if (data.enabled)
                    return new Characteristics(dt, d, low, r * 0.75);
                // Without enabled in DCM mode, the upper bound becomes 4·r when the second pole
                // lies within 1.3 times the RHP zero. Otherwise it stays at 0.75·r.
                if (samp[1] / r < 1.3)
                    return new Characteristics(dt, d, low, r * 4.0);
                return new Characteristics(dt, d, low, r * 0.75);
            case BM:
            case CCM:
            case TM:
                if (data.enabled)
                    return new Characteristics(dt, d, low, r * 0.75, low, r * 2.0);
                return new Characteristics(dt, d, low, r * 0.75);
            default:
                return new Characteristics();
        }
    }

    /**
     * Describes the active response in one line. With enabled set, it shows vinMin, Iout and
     * data.scale. Without it, it shows data.limit, the threshold as a percentage and the
     * rippleFactor voltage. Any mode without a case returns an empty string.
     */
    @Override
    public final String getUnit(OperatingPoint data) {
        switch (mode) {
            case DCM:
                if (data.enabled)
                    return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.loadString(R.string.PwrLblDCM)
                            , UnitFormatter.formatVolt(vinMin)
                            , UnitFormatter.formatAmpere(iout)
                            , UnitFormatter.formatVolt(data.scale));
                return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.loadString(R.string.PwrLblDCM)
                        , UnitFormatter.formatVolt(vinMin)
                        , UnitFormatter.formatAmpere(iout)
                        , UnitFormatter.formatAmpere(data.limit)
                        , UnitFormatter.formatPercentPlain(data.threshold * 100.0)
                        , UnitFormatter.formatVolt(rippleFactor(data))
                );
            case BM:
            case CCM:
                if (data.enabled)
                    return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.loadString(R.string.PwrLblCCM)
                            , UnitFormatter.formatVolt(vinMin)
                            , UnitFormatter.formatAmpere(iout)
                            , UnitFormatter.formatVolt(data.scale));
                return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.loadString(R.string.PwrLblCCM)
                        , UnitFormatter.formatVolt(vinMin)
                        , UnitFormatter.formatAmpere(iout)
                        , UnitFormatter.formatAmpere(data.limit)
                        , UnitFormatter.formatPercentPlain(data.threshold * 100.0)
                        , UnitFormatter.formatVolt(rippleFactor(data))
                );
            case TM:
                if (data.enabled)
                    return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.loadString(R.string.PwrLblTM)
                            , UnitFormatter.formatVolt(vinMin)
                            , UnitFormatter.formatAmpere(iout)
                            , UnitFormatter.formatVolt(data.scale));
                return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.loadString(R.string.PwrLblTM)
                        , UnitFormatter.formatVolt(vinMin)
                        , UnitFormatter.formatAmpere(iout)
                        , UnitFormatter.formatAmpere(data.limit)
                        , UnitFormatter.formatPercentPlain(data.threshold * 100.0)
                        , UnitFormatter.formatVolt(rippleFactor(data))
                );
            default:
                return "";
        }
    }

    @Override
    public final double getMinimum() {
        return this.iout;
    }

    /**
     * Returns the editable value behind a schematic name. An unknown name gives null, so callers
     * must handle that. "Vu" and "Zc" share zcValue, just as setSweep handles them together.
     */
    @Override
    public final Component findProperty(String signal, boolean elementIds) {
        double v;
        switch (signal) {
            case "ESRcout":
                v = this.esrCout;
                return new Component(this, signal, 1, v, v);
            case "D1":
                v = this.diodeVoltage;
                return new Component(this, signal, -11, v, v);
            // The kind codes here must match listProperties: 7 for BM and TM, 8 for CCM, and 9
            // otherwise.
            case "L1": {
                int kind = 8;
                switch (mode) {
                    case BM:
                    case TM:
                        kind = 7;
                        break;
                    case CCM:
                        break;
                    default:
                        kind = 9;
                        break;
                }
                return new Component(this, signal, kind, this.inductance, this.primaryInductance);
            }
            case "Q1": {
                String dName = TheApp.loadString(R.string.LblFETn);
                return new Component(this, signal, -48, dName).addDetail(TheApp.loadString(R.string.ICVmax)
                        , UnitFormatter.formatVolt(this.switchVoltage())).addDetail(TheApp.loadString(R.string.ICIrms)
                        , UnitFormatter.formatAmpere(this.maxPrimaryRms)).addDetail(TheApp.loadString(R.string.ICIpeak)
                        , UnitFormatter.formatAmpere(this.maxPrimaryPeak)).addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS)
                        , UnitFormatter.formatAmpere(this.rippleAtMaxRms));
            }
            case "Ri":
                v = this.inputRipple;
                return new Component(this, signal, -11, v, v);
            case "Ro":
                v = this.voutRipple;
                return new Component(this, signal, -11, v, v);
            case "TR":
                return new Component(this, signal, -40, this.turnsRatioMax, this.turnsRatio);
            case "Vu":
            case "Zc":
                v = this.zcValue;
                return new Component(this, signal, TheApp.loadString(R.string.PwrLblFc), -18, v, v);
            case "Cin":
                v = this.inputCapacitance;
                return new Component(this, signal, 5, v, v);
            case "Cout":
                v = this.outputCapacitance;
                return new Component(this, signal, 5, v, v);
            default:
                return null;
        }
    }

    /**
     * Most figures come from the max* fields, so they show the worse input-voltage corner rather
     * than the last computed point. Call it only after computeAll.
     */
    @Override
    public final ArrayList listProperties(boolean params) {
        ArrayList list = new ArrayList<>();
        double switchV = this.switchVoltage();
        String switchText = UnitFormatter.formatVolt(switchV) + "/" + UnitFormatter.formatAmpere(this.maxPrimaryRms)
                + "/" + UnitFormatter.formatAmpere(this.maxPrimaryPeak);
        list.add(new Component(this, "Q1", 46, switchText)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(switchV))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(this.maxPrimaryRms))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.maxPrimaryPeak))
                .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(this.rippleAtMaxRms)));
        // Reports a D1 reverse voltage of 13.97 V for the defaults. Its current and loss figures
        // come from the secondary maxima.
        double diodeV = this.outputVoltageTotal();
        String diodeText = UnitFormatter.formatVolt(diodeV) + "/" + UnitFormatter.formatAmpere(this.maxSecondaryAvg)
                + "/" + UnitFormatter.formatAmpere(this.maxSecondaryPeak);
        list.add(new Component(this, "D1", 43, diodeText)
                .addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(this.diodeVoltage))
                .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(diodeV))
                .addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(this.maxSecondaryAvg))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(this.maxSecondaryRms))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.maxSecondaryPeak))
                .addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(this.maxDiodeLoss)));
        double cin = this.inputCapacitance;
        // The Vmax detail is vinMax plus half the input ripple: 57 + 0.185 ≈ 57.19 V with the
        // defaults.
        list.add(new Component(this, "Cin", 5, cin, cin)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(this.vinMax + this.inputRipple * 0.5))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(this.maxCinRms))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(this.outputCapReactance())));
        double cout = this.outputCapacitance;
        list.add(new Component(this, "Cout", 5, cout, cout)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(this.vout + this.voutRipple * 0.5))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(this.maxCoutRms))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(this.esrCout)));
        int kind;
        switch (mode) {
            case BM:
            case TM:
                kind = 7;
                break;
            case CCM:
                kind = 8;
                break;
            default:
                kind = 9;
                break;
        }
        list.add(new Component(this, "L1", kind, this.inductance, this.primaryInductance)
                .addDetail(TheApp.loadString(R.string.ICLratios), UnitFormatter.formatScientific(this.turnsRatio) + ":1")
                .addDetail(TheApp.loadString(R.string.ICLwp), UnitFormatter.formatHenryNoSpace(this.primaryInductance))
                .addDetail(TheApp.loadString(R.string.ICIrmsWp), UnitFormatter.formatAmpere(this.maxPrimaryRms))
                .addDetail(TheApp.loadString(R.string.ICIpeakWp), UnitFormatter.formatAmpere(this.maxPrimaryPeak))
                .addDetail(TheApp.loadString(R.string.ICLws), UnitFormatter.formatHenryNoSpace(this.reflectedInductance()))
                .addDetail(TheApp.loadString(R.string.ICIrmsWs), UnitFormatter.formatAmpere(this.maxSecondaryRms))
                .addDetail(TheApp.loadString(R.string.ICIpeakWs), UnitFormatter.formatAmpere(this.maxSecondaryPeak)));
        list.add(new Component(this, "TR", -49
                , TheApp.formatString(R.string.PwrConvSchInTurnRatio1, UnitFormatter.formatScientific(this.turnsRatio))));
        list.add(new Component(this, "Vi", -49,
                UnitFormatter.formatVolt(this.vinMin) + "\u2026" + UnitFormatter.formatVolt(this.vinMax)));
        // Input current at each corner is the corner's input power divided by that corner's
        // voltage. With the DCM defaults it is 11 W / 37 V ≈ 0.297 A and 11 W / 57 V ≈ 0.193 A.
        list.add(new Component(this, "Ii", -49,
                UnitFormatter.formatAmpere(this.inputPowerMinVin / this.vinMin) + "\u2026"
                        + UnitFormatter.formatAmpere(this.inputPowerMaxVin / this.vinMax)));
        list.add(new Component(this, "Pi", -49,
                UnitFormatter.formatWatt(this.inputPowerMinVin) + "\u2026" + UnitFormatter.formatWatt(this.inputPowerMaxVin)));
        list.add(new Component(this, "Ri", -49,
                TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(this.inputRipple))));
        list.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(this.vout)));
        list.add(new Component(this, "Io", -49, UnitFormatter.formatAmpere(this.iout)));
        list.add(new Component(this, "Po", -49, UnitFormatter.formatWatt(this.outputPower())));
        list.add(new Component(this, "Ro", -49,
                TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(this.voutRipple))));
        double crossover = this.zcValue;
        String hertz = UnitFormatter.formatHertz(crossover);
        String zcText = String.format("%s @ %s", UnitFormatter.formatResistance(
                FeedbackTuner.outputImpedance(crossover, this.outputCapacitance, this.esrCout)), hertz);
        list.add(new Component(this, "Zc", -49, zcText));
        String vuText = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolt(
                FeedbackTuner.loadStepDeviation(crossover, this.iout, this.outputCapacitance, this.esrCout)),
                UnitFormatter.formatAmpere(this.iout), hertz);
        list.add(new Component(this, "Vu", -49, vuText));
        // TM mode lists both frequencies and periods, for vinMin and vinMax, because its frequency
        // changes with the input. The other listed modes show the fixed fsw.
        switch (mode) {
            case DCM:
            case BM:
            case CCM:
                list.add(new Component(this, "Fsw", -49,
                        TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(this.fsw))));
                list.add(new Component(this, "T", -49,
                        TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / this.fsw))));
                break;
            case TM:
                list.add(new Component(this, "Fsw", -49, TheApp.formatString(R.string.PwrConvSchF2,
                        UnitFormatter.formatHertz(this.minVinFreq), UnitFormatter.formatHertz(this.freqAlt))));
                list.add(new Component(this, "T", -49, TheApp.formatString(R.string.PwrConvSchT2,
                        UnitFormatter.formatSeconds(1.0 / this.minVinFreq), UnitFormatter.formatSeconds(1.0 / this.freqAlt))));
                break;
            default:
                break;
        }
        // Dmin comes from vinMax and Dmax from vinMin. The on and off times are D/fsw and (1 −
        // D)/fsw, even in TM mode.
        double minDuty = this.dutyRatio(this.vinMax);
        list.add(new Component(this, "Dmin", -49, TheApp.formatString(R.string.PwrConvSchDCmin3,
                UnitFormatter.formatPercentPlain(minDuty * 100.0), UnitFormatter.formatSeconds(minDuty / this.fsw),
                UnitFormatter.formatSeconds((1.0 - minDuty) / this.fsw))));
        double maxDuty = this.dutyRatio(this.vinMin);
        list.add(new Component(this, "Dmax", -49, TheApp.formatString(R.string.PwrConvSchDCmax3,
                UnitFormatter.formatPercentPlain(100.0 * maxDuty), UnitFormatter.formatSeconds(maxDuty / this.fsw),
                UnitFormatter.formatSeconds((1.0 - maxDuty) / this.fsw))));
        // The first value is the primary ripple in amperes at vinMin.
        list.add(new Component(this, "Ir1", -49, TheApp.formatString(R.string.PwrConvSchW1Iripple4,
                UnitFormatter.formatAmpere(this.rippleCurrentMinVin), UnitFormatter.formatAmpere(this.rippleCurrentMaxVin),
                UnitFormatter.formatPercentPlain(this.ripplePercentMinVin),
                UnitFormatter.formatPercentPlain(this.ripplePercentMaxVin))));
        list.add(new Component(this, "Ir2", -49, TheApp.formatString(R.string.PwrConvSchW2Iripple2,
                UnitFormatter.formatAmpere(this.secondaryRippleMinVin),
                UnitFormatter.formatAmpere(this.secondaryRippleMaxVin))));
        return list;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][] {{1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 0.7F}, {1.0F, 1.0F}};
    }

    /**
     * Lists the mode name and the duty at vinMax and vinMin for each mode, and adds a minimum load
     * line only for CCM. The RHP zero line is added in every case.
     */
    @Override
    public final ArrayList listElements(boolean writeValues) {
        ArrayList list = new ArrayList<>();
        double v;
        switch (mode) {
            case DCM:
                list.add(new StringPair(TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(R.string.PwrConvDCM)));
                list.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2
                        , UnitFormatter.formatScientific(this.dutyRatio(this.vinMax))
                        , UnitFormatter.formatScientific(this.dutyRatio(this.vinMin)))));
                break;
            case BM:
                list.add(new StringPair(TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(R.string.PwrConvBCM)));
                list.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2
                        , UnitFormatter.formatScientific(this.dutyRatio(this.vinMax))
                        , UnitFormatter.formatScientific(this.dutyRatio(this.vinMin)))));
                break;
            case CCM:
                list.add(new StringPair(TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(R.string.PwrConvCCM)));
                list.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2
                        , UnitFormatter.formatScientific(this.dutyRatio(this.vinMax))
                        , UnitFormatter.formatScientific(this.dutyRatio(this.vinMin)))));
                v = this.minLoad();
                list.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad)
                        , UnitFormatter.formatResistance(v) + " / " + UnitFormatter.formatAmpere(this.vout / v)));
                break;
            case TM:
                list.add(new StringPair(TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(R.string.PwrConvTM)));
                list.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2
                        , UnitFormatter.formatScientific(this.dutyRatio(this.vinMax))
                        , UnitFormatter.formatScientific(this.dutyRatio(this.vinMin)))));
                break;
            default:
                break;
        }
        StringPair elementPair = new StringPair(TheApp.loadString(R.string.PwrConvMinRHPZ)
                , UnitFormatter.formatHertz(this.rhpZero()));
        list.add(elementPair);
        return list;
    }

    /**
     * Overlays the schematic with extra drawing elements and text labels. The label texts are the
     * same keys listProperties emits, such as "TR", "Vi" and "Ir1".
     */
    @Override
    public final ArrayList listChildren(boolean params) {
        ArrayList list = buildSchematic();
        FeedbackTuner.plotVoltageDrop(list, 200.0F, 350.0F);
        FeedbackTuner.plotCurrentDelay(list, 350.0F, 350.0F);
        FeedbackTuner.plotVoltageDrop(list, 325.0F, 75.0F);
        Line redLine = new Line(Shape.colorFrame, new float[] {675.0F, 725.0F}, new float[] {15.0F, 15.0F});
        list.add(redLine);
        redLine = new Line(Shape.colorFrame, new float[] {675.0F, 725.0F}, new float[] {-10.0F, -10.0F});
        list.add(redLine);
        FeedbackTuner.plotSettling(list, 600.0F, -10.0F);
        redLine = new Line(Shape.colorTertiary, 0.1F, new float[] {365.0F, 365.0F, 545.0F, 545.0F, 365.0F}
                    , new float[] {215.0F, 255.0F, 255.0F, 215.0F, 215.0F});
        list.add(redLine);
        TextLabel gLabel = new TextLabel("TR", 375.0F, 225.0F);
        list.add(gLabel);
        gLabel = new TextLabel("Vi", 0.0F, 350.0F);
        list.add(gLabel);
        gLabel = new TextLabel("Ii", 0.0F, 330.0F);
        list.add(gLabel);
        gLabel = new TextLabel("Pi", 0.0F, 310.0F);
        list.add(gLabel);
        gLabel = new TextLabel("Ri", 0.0F, 150.0F);
        list.add(gLabel);
        gLabel = new TextLabel("Vo", 625.0F, 350.0F);
        list.add(gLabel);
        gLabel = new TextLabel("Io", 625.0F, 330.0F);
        list.add(gLabel);
        gLabel = new TextLabel("Po", 625.0F, 310.0F);
        list.add(gLabel);
        gLabel = new TextLabel("Zc", 590.0F, 175.0F, 1);
        list.add(gLabel);
        gLabel = new TextLabel("Vu", 725.0F, 50.0F, 1);
        list.add(gLabel);
        gLabel = new TextLabel("Ro", 725.0F, 25.0F, 1);
        list.add(gLabel);
        gLabel = new TextLabel("Fsw", 0.0F, 100.0F);
        list.add(gLabel);
        gLabel = new TextLabel("T", 0.0F, 75.0F);
        list.add(gLabel);
        gLabel = new TextLabel("Dmin", 50.0F, 25.0F);
        list.add(gLabel);
        gLabel = new TextLabel("Dmax", 50.0F, 0.0F);
        list.add(gLabel);
        gLabel = new TextLabel("Ir1", 50.0F, -25.0F);
        list.add(gLabel);
        gLabel = new TextLabel("Ir2", 50.0F, -50.0F);
        list.add(gLabel);
        return list;
    }

    /**
     * Sizes the turns ratio and inductance for the current mode, then copies the inductance into
     * primaryInductance. The copy discards any L1 value set earlier through setSweep. Only after
     * that does it recalculate and set zcValue.
     */
    @Override
    public final void computeAll(double[] steps, double[] evalPoints, double[] buffer) {
        switch (this.mode) {
            case DCM: {
                double vin = this.vinMin;
                double duty = this.dcMax;
                double vo = this.vout;
                double vd = this.diodeVoltage;
                // From the volt-second balance at the maximum duty: n = 37·0.5/(5.5·0.5) ≈ 6.727.
                // The inductance is 0.25·37²/(5.5·2·2·2e5) ≈ 77.8 µH.
                this.turnsRatio = this.turnsRatioMax = vin * duty / ((vo + vd) * (1.0 - duty));
                this.inductance = duty * vin * vin * duty / ((vo + vd) * 2.0 * this.iout * this.fsw);
                break;
            }
            case BM: {
                double vinAvg = (this.vinMax + this.vinMin) * 0.5;
                double vo = this.vout;
                double vd = this.diodeVoltage;
                // BM mode sizes at the mean of the two input voltages instead. With 47 V, n ≈
                // 8.545 and L = 47²/(5.5·8·2·2e5) ≈ 125.5 µH.
                this.turnsRatio = this.turnsRatioMax = vinAvg / (vo + vd);
                this.inductance = vinAvg * vinAvg / ((vo + vd) * 8.0 * this.iout * this.fsw);
                break;
            }
            case CCM: {
                double vin = this.vinMin;
                double duty = this.dcMax;
                this.turnsRatio = this.turnsRatioMax = vin * duty / ((this.vout + this.diodeVoltage) * (1.0 - duty));
                // turnsRatio has to be set on the line above first, because dutyRatio reads it.
                // With n = 6.727, the duty at 57 V is 37/94 ≈ 0.394.
                double dutyAtMax = this.dutyRatio(this.vinMax);
                double vinHigh = this.vinMax;
                // L = V·D²/(dImaxRatio·Iin·fsw) at vinMax. With 40% and Iin = 0.193 A that is
                // about 572 µH.
                this.inductance = vinHigh * dutyAtMax * dutyAtMax
                        / (this.dImaxRatio * this.impedanceRatio(vinHigh, this.iout) * this.fsw);
                break;
            }
            case TM: {
                double root = Math.sqrt(8.0);
                double duty = this.dcMax;
                double vin = this.vinMin;
                this.turnsRatio = this.turnsRatioMax = root * duty * vin / (this.vout * 3.141592653589793 * (1.0 - duty));
                this.inductance = duty * duty * vin / (this.impedanceRatio(vin, this.iout) * 2.0 * this.fsw);
                break;
            }
            default:
                break;
        }
        this.primaryInductance = this.inductance;
        this.recalculate();
        // zcValue is set after recalculate because rhpZero and maxRippleLimit read the minVinFreq
        // and primaryInductance values it leaves behind.
        this.zcValue = this.maxRippleLimit(this.rhpZero());
    }

    @Override
    public final String[] getNames() {
        return new String[] {"Q1", "D1", primaryLabel, secondaryLabel, "Cout", "Cin"};
    }

    /**
     * Always throws, whatever the label and value.
     */
    @Override
    public final void setValue(String label, double value) throws CalcException {
        throw new CalcException();
    }

    /**
     * The label count matches the array length from getInitialValues for the same mode and flag:
     * two for DCM without enabled, one in every other case.
     */
    @Override
    public final String[] getValueLabels(OperatingPoint context) {
        switch (mode) {
            case DCM:
                if (context.enabled)
                    return new String[] {"Fp"};
                return new String[] {"Fp1", "Fp2"};
            default:
                if (context.enabled)
                    return new String[] {"Fdp"};
                return new String[] {"Fp"};
        }
    }

    /**
     * Rejects zero and negative values first. Branches that end in return skip recalculate. The L1
     * and TR branches break out instead, so the design is recalculated with the new value.
     */
    @Override
    public final void setSweep(String label, double value, double[] steps, double[] evalPoints, double[] buffer) throws CalcException {
        if (value <= 0.0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
        switch (label) {
            case "ESRcout":
                this.esrCout = value;
                return;
            case "D1":
                if (value >= 3.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(3.0)));
                diodeVoltage = value;
                // Changing the diode drop reruns computeAll. That resizes the turns ratio and
                // inductance from scratch, replacing earlier L1 and TR choices.
                computeAll(steps, evalPoints, buffer);
                return;
            case "L1":
                switch (mode) {
                    case DCM:
                        // The limit depends on the mode. With the DCM defaults the value must not
                        // exceed about 77.8 µH. BM and TM accept 0.5× to 1.5× the computed value,
                        // and CCM accepts only values at or above it.
                        if (value > inductance)
                            throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatHenry(
                                    inductance)));
                        break;
                    case BM:
                    case TM:
                        if (value < inductance * 0.5)
                            throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(
                                    inductance * 0.5)));
                        if (value > inductance * 1.5)
                            throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatHenry(
                                    inductance * 1.5)));
                        break;
                    case CCM:
                        if (value < inductance)
                            throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(
                                    inductance)));
                        break;
                    default:
                        break;
                }
                primaryInductance = value;
                break;
            // The ripple must stay below half of vinMin, which is 18.5 V for 37 V. Cin is then
            // re-derived as Iin·ton/ΔV, so the two values stay linked.
            case "Ri":
                if (value >= this.vinMin * 0.5)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(this.vinMin * 0.5)));
                inputRipple = value;
                inputCapacitance = this.impedanceRatio(this.vinMin, this.iout) * this.peakCurrent() / inputRipple;
                return;
            // The limit is half of Vout. The DCM branch repeats the Cout formula from recalculate.
            // Only the other branch also refreshes esrCout from the new Cout.
            case "Ro":
                if (value >= this.vout * 0.5)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(this.vout * 0.5)));
                this.voutRipple = value;
                switch (mode) {
                    case DCM: {
                        double ir = this.iout;
                        double pwr = this.vout + this.diodeVoltage;
                        double sq2 = Math.sqrt(this.minVinFreq * 2.0 * pwr * ir * this.reflectedInductance()) / pwr - 2.0;
                        this.outputCapacitance = sq2 * sq2 * ir / (this.minVinFreq * 4.0 * this.voutRipple);
                        return;
                    }
                    default:
                        this.outputCapacitance = this.iout * this.peakCurrent() / this.voutRipple;
                        this.esrCout = this.resistanceFromFrequency();
                        return;
                }
            // For n = 6.727 this accepts values from about 3.36 up to 6.727.
            case "TR":
                if (value < this.turnsRatioMax * 0.5)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatScientific(turnsRatioMax * 0.5)));
                if (value > this.turnsRatioMax)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatScientific(turnsRatioMax)));
                this.turnsRatio = value;
                break;
            case "Vu":
            case "Zc":
                zcValue = value;
                return;
            // This is the inverse of the Ri case: the ripple is re-derived from the new
            // capacitance as Iin·ton/C.
            case "Cin":
                inputCapacitance = value;
                inputRipple = this.impedanceRatio(this.vinMin, this.iout) * this.peakCurrent() / inputCapacitance;
                return;
            // The inverse of the Ro case. It sets the output ripple from the new Cout and leaves
            // esrCout unchanged.
            case "Cout":
                this.outputCapacitance = value;
                switch (mode) {
                    case DCM: {
                        double ir = this.iout;
                        double pwr = this.vout + this.diodeVoltage;
                        double sq2 = Math.sqrt(this.minVinFreq * 2.0 * pwr * ir * this.reflectedInductance()) / pwr - 2.0;
                        this.voutRipple = sq2 * sq2 * ir / (this.outputCapacitance * 4.0 * this.minVinFreq);
                        return;
                    }
                    default:
                        this.voutRipple = this.iout * this.peakCurrent() / this.outputCapacitance;
                        return;
                }
            default:
                return;
        }
        this.recalculate();
    }

    @Override
    public final double getStep() {
        return this.vinMin;
    }

    @Override
    public final void sweepAll(double[] sequence, double[] stageBonds, double[] stagePositions) {
    }

    /**
     * Reads the inputs and converts units: Fsw from kHz to Hz, and DC and dImax from percent to
     * fractions. The ripple defaults are 1% of the lower input voltage and 1% of Vout, so 0.37 V
     * and 0.05 V with the defaults.
     */
    @Override
    public final void loadProperties(ParamMap source) throws CalcException {
        this.mode = (Mode) source.getRaw("M");
        this.vinMin = source.getDouble("Vinmin");
        this.vinMax = source.getDouble("Vinmax");
        this.vout = source.getDouble("Vout");
        this.iout = source.getDouble("Iout");
        this.dImaxRatio = source.getDouble("dImax") / 100.0;
        this.dcMax = source.getDouble("DC") / 100.0;
        this.fsw = source.getDouble("Fsw") * 1000.0;
        // A diode drop already above zero, for example one set through setSweep("D1"), is kept on
        // reload. Otherwise it defaults to 0.5 V, or 0.05 V once Iout reaches 3 A.
        if (this.diodeVoltage <= 0.0) {
            this.diodeVoltage = 0.5;
            if (this.iout >= 3.0)
                this.diodeVoltage = 0.05;
        }
        this.inputRipple = Math.min(this.vinMin, this.vinMax) * 0.01;
        this.voutRipple = this.vout * 0.01;
        if (this.vinMin > this.vinMax) {
            double tmp = this.vinMax;
            this.vinMax = this.vinMin;
            this.vinMin = tmp;
        }
    }

    /**
     * Returns the pole frequencies in Hz that correspond to the rad/s terms in the response
     * routines. In DCM mode these are outputPole/(2π) and, without enabled, highPole/(2π). With
     * the defaults the first is 2/(π·112.5 µF·5.5 V) ≈ 1.03 kHz.
     */
    @Override
    public final double[] getInitialValues(OperatingPoint data) {
        double vin = this.vinMin;
        double duty = this.dutyRatio(vin);
        double reflectedVoltage = this.vout + this.diodeVoltage;
        switch (mode) {
            case DCM: {
                double t8 = this.iout / (this.outputCapacitance * 3.141592653589793 * reflectedVoltage);
                if (data.enabled) {
                    return new double[] {t8};
                }
                double dutyFactor = 1.0 / (duty * (vin / (reflectedVoltage * this.turnsRatio) + 1.0));
                return new double[] {t8, this.minVinFreq * dutyFactor * dutyFactor / 3.141592653589793};
            }
            default: {
                if (data.enabled) {
                    // With enabled set in the other modes, it returns (1 − D)·n/(2π·√(Cout·Lp)).
                    return new double[] {(1.0 - duty) * this.turnsRatio
                            / (Math.sqrt(this.outputCapacitance * this.primaryInductance) * 6.283185307179586)};
                }
                double freq = this.minVinFreq;
                double lp = this.primaryInductance;
                double rampRatio = vin / (data.limit * lp);
                double n = this.turnsRatio;
                double load = this.iout;
                double loadReflected = n * n * reflectedVoltage / load;
                double capReflected = this.outputCapacitance / (n * n);
                double offDuty = 1.0 - duty;
                double sumVoltage = vin + reflectedVoltage * n + this.diodeVoltage;
                double slopeTerm = this.rippleFactor(data) * offDuty / rampRatio + 0.5 - duty;
                double slopeGain = slopeTerm / (freq * lp);
                double loadGain = load / (offDuty * n) / sumVoltage;
                double dutySlope = slopeGain * duty;
                double currentGain = loadGain - dutySlope;
                double rampGain = dutySlope - offDuty * duty / (2.0 * freq * lp);
                double dutyGain = duty * (rampGain - loadGain);
                // Divides the real denominator coefficient by the first imaginary one, the same
                // pair ccmAcSamples builds, then by 2π. That gives the frequency in Hz where the
                // two terms are equal in size.
                return new double[] {(-dutyGain - slopeGain + rampGain - currentGain - 1.0 / loadReflected)
                        / ((-capReflected - 1.0 / (lp * 3.141592653589793 * 3.141592653589793 * freq * freq)
                        - dutyGain * slopeGain * lp - slopeGain * lp / loadReflected
                        - currentGain * rampGain * lp) * 6.283185307179586)};
            }
        }
    }

    /**
     * phase is the input voltage and step the load current. The call to computeOperatingPoint
     * overwrites every per-point field before the stage method reads them. An unknown signal
     * returns an empty WaveformStats.
     */
    @Override
    public final WaveformStats createParameter(String signal, double phase, double step) {
        this.computeOperatingPoint(phase, step);
        switch (signal) {
            case "D1":
                return this.diodeStage(phase);
            case "Q1":
                return this.switchStage(phase);
            case "Cin":
                return this.inputCapStage(phase);
            case "Cout":
                return this.outputCapStage();
            default:
                if (primaryLabel.equals(signal)) {
                    return this.primaryLabelStage(phase);
                }
                if (secondaryLabel.equals(signal)) {
                    return this.secondaryLabelStage(phase);
                }
                return new WaveformStats();
        }
    }

    /**
     * Returns the ESR zero 1/(2π·Cout·esrCout) and the RHP zero, in the order getNodeNames names
     * them.
     */
    @Override
    public final double[] getLimits(OperatingPoint point) {
        return new double[] {1.0 / (this.outputCapacitance * 6.283185307179586 * this.esrCout), this.rhpZero()};
    }

    @Override
    public final double getMaximum() {
        return this.vinMax;
    }

    /**
     * One percent of Iout, so 0.02 A with the default 2 A.
     */
    @Override
    public final double getNominal() {
        return this.iout * 0.01;
    }

    /**
     * Each constant loads its display text once and returns it from toString. The constructor
     * offers Mode.values() for the "M" input, and loadProperties casts the stored value back to
     * Mode.
     */
    enum Mode {
        DCM(R.string.PwrConvInFlybackDCM),
        BM(R.string.PwrConvInFlybackBM),
        CCM(R.string.PwrConvInFlybackCCM),
        TM(R.string.PwrConvInFlybackTM);

        private final String label;

        Mode(int resId) {
            this.label = TheApp.loadString(resId);
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }
}
