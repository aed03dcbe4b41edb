/*
 * Sizes a transformer-isolated full-bridge DC-DC converter with two secondary halves, two output
 * diodes and an LC output filter, and reports stresses, waveforms and a small-signal response.
 * loadProperties normalises the inputs; computeAll derives the turns ratio and inductances, then
 * recalculate solves vinMax and vinMin through computeCurrents, folds each pass into maxima via
 * updateMaxima and sizes both capacitors. computeCurrents writes one shared set of operating-point
 * fields that the waveform builders read, so createParameter solves its point before building a
 * 21-point waveform. setSweep overrides single values and recomputes what depends on them;
 * solveStep picks a continuous or discontinuous filter model from the OperatingPoint flag.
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

/**
 * Full-bridge transformer converter. There are four switches: two of them turned on, two turned off.
 * This converter is transformer-isolated - it has turns-ratio parameter.
 */
final class FullBridgeConverter extends CircuitElement implements ComponentModel, ParameterModel {

    /**
     * Localized names of the three transformer windings, resolved once when the class loads.
     * getNames offers them and createParameter compares incoming labels against them with equals,
     * because runtime strings like these cannot be switch case constants.
     */
    private static final String trPrLabel = TheApp.loadString(R.string.LblTrPr),
                      trSec1Label = TheApp.formatString(R.string.LblTrSec1, "1"),
                      trSec2Label = TheApp.formatString(R.string.LblTrSec1, "2");

    // holder of parameters
    private double vinMin = 0, vinMax = 0, vout = 0, iout = 0, fsw = 0, dImagRatio = 0, dImaxRatio = 0, dcMax = 0,
            vDiode = 0, rippleVoltage = 0, roRatio = 0, zc = 0, tr = 0, turnsRatio = 0, lPrimary = 0, lSecondary = 0,
            l1Value = 0, inductance = 0, cinValue = 0, coutValue = 0, esrCout = 0,
            // holders of values for maximum currents
            maxMagnetizingCurrent = 0, maxMagnetizingPercent = 0, iRmsWp = 0, iRmsL = 0, iRippleA = 0, iRippleB = 0,
            iRippleAtVinMax = 0, iRipplePercentAtVinMax = 0, irmsQ = 0, ipeakQ = 0, iRippleMax = 0, iAvgD = 0,
            irmsD = 0, ipeakD = 0, pwrD = 0, cinRippleRms = 0, coutRippleRms = 0, piA = 0, piB = 0;
    // (temporary) holders of values for "solve"
    private double onTime, freewheelTime, idleTime, cinHigh, cinLow, cinPeak, cinRms, currentLow, currentHigh,
          rmsCurrent, avgCurrent, primaryLow, primaryRms, inductorLow, inductorHigh,
          inductorMid, onDiodeStart, onDiodeEnd, offDiodeEnd, offDiodeStart, inductorRms, loadCurrent,
          inductorRipple, diodeRms, diodeAvg, magnetizingCurrent, magnetizingPercent, coutLow, coutHigh,
          coutMid, coutRms, conductionLoss, totalPower;

    /**
     * Registers the eight user inputs with their default texts. Each key must match one that
     * loadProperties reads back, where Fsw is scaled from kHz to Hz and DC, dImag and dImax from
     * percent to fractions. The defaults describe a 36–75 V input, 3.3 V, 30 A output at 240 kHz.
     */
    FullBridgeConverter(int t) {
        super(ConverterType.FullBridgeBasic, t);
        AbstractMap h = getPropertySet();
        h.put("Vinmin", new Message(3, R.string.PwrInVinMin, "36", 0.1, 10000));
        h.put("Vinmax", new Message(3, R.string.PwrInVinMax, "75", 0.1, 10000));
        h.put("Vout", new Message(3, R.string.PwrInVout, "3.3", 0.1, 10000));
        h.put("Iout", new Message(3, R.string.PwrInIout, "30", 0.001, 500));
        h.put("Fsw", new Message(3, R.string.PwrConvInFswK, "240", 10, 10000));
        // DC is the maximum duty cycle in percent. computeAll picks the turns ratio so that
        // dutyCycle(vinMin) equals it: with the defaults and vDiode 0.05 V, 46 % gives turnsRatio
        // = 36·2·0.46/3.35 ≈ 9.89.
        h.put("DC", new Message(3, R.string.PwrConvInDCmax, "46", 1, 49.99));
        // dImag is the magnetizing current target in percent. computeAll sizes lPrimary so that
        // magnetizingPercent at full load in continuous mode comes out at this value, 10 % with
        // the defaults.
        h.put("dImag", new Message(3, R.string.PwrConvInImag, "10", 0.01, 50));
        // dImax is the inductor ripple target in percent of Iout at vinMax. computeAll sizes the
        // inductance so this ripple is met exactly there: 20 % of 30 A gives 6 A with L1 ≈ 0.65
        // µH.
        h.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "20", 1, 200));
    }

    /**
     * Builds the 21 time points shared by every waveform builder, as pairs 1 ns either side of
     * each edge, so each 21-entry value array, index-aligned with these times, draws near-vertical
     * steps. sw ends the on-time, s3 ends freewheeling and s4 ends the idle interval. s4 is half a
     * period because computeCurrents makes dt1+dt2+dt3 equal 1/(2·fsw) in both branches, so s5 is
     * a full period, and the points run on to s5+s4+sw.
     */
    private double[] sampleTimes() {
        // These read onTime/freewheelTime/idleTime from the last computeCurrents call, so that call
        // must come first; createParameter does this.
        double sw = onTime, s1 = freewheelTime, s2 = idleTime, s3 = sw + s1, s4 = s2 + s3, s5 = s4 + s4;
        return new double[]{0, 1e-9, sw - 1e-9, sw + 1e-9,
            s3 - 1e-9, s3 + 1e-9, s4 - 1e-9,
            s4 + 1e-9, s4 + sw - 1e-9, s4 + sw + 1e-9,
            s4 + s3 - 1e-9, s4 + s3 + 1e-9, s5 - 1e-9,
            s5 + 1e-9, s5 + sw - 1e-9, s5 + sw + 1e-9,
            s5 + s3 - 1e-9, s5 + s3 + 1e-9, s5 + s4 - 1e-9,
            s5 + s4 + 1e-9, s5 + s4 + sw - 1e-9};
    }

    /**
     * Caption for every waveform. The duty percent is onTime·fsw·100, so the default vinMin case
     * shows 46 %. It is followed by the on-time, the freewheel time and the full period 1/fsw.
     */
    private String waveformDescription() {
        return TheApp.formatString(R.string.WavDCOnOffPeriod4, UnitFormatter.formatPercentPlain(onTime * fsw * 100),
                UnitFormatter.formatSeconds(onTime), UnitFormatter.formatSeconds(freewheelTime),
                UnitFormatter.formatSeconds(1 / fsw));
    }

    /**
     * Continuous-mode small-signal response, filled into the caller's array for each frequency in
     * Hz. sm = vinMin/(turnsRatio·op.scale) is the gain, and x/sm equals ω·esrCout·coutValue, the
     * ESR zero. divide receives 1 − ω²·L·C and ω·L·iout/vout: the output LC filter damped by the
     * load resistance vout/iout. With default sizing, L ≈ 0.65 µH and C ≈ 47 µF put the resonance
     * near 28.7 kHz.
     */
    private Complex[] impedanceCcm(double[] values, Complex[] result, OperatingPoint op) {
        // When esrCout comes from xc() it equals 1/(2π·fsw·coutValue), so cc is then exactly
        // 2π·fsw and the zero sits at the switching frequency.
        double vin = vinMin, cc = 1 / (esrCout * coutValue), sm = vin / (turnsRatio * op.scale),
                rd = (iout * inductance) / vout, sq = inductance * coutValue;
        int n = values.length;
        for (int i = 0; i < n; i++) {
            double fq = values[i] * (2 * Math.PI), x = sm * fq / cc;
            result[i] = new Complex(sm, x).divide(1 - fq * fq * sq, fq * rd);
        }
        return result;
    }

    /**
     * Input capacitor waveform at a constant junc volts. cinPeak is the average input current, so
     * the capacitor carries cinPeak while no switch conducts. While a switch conducts it carries
     * cinPeak minus the switch ramp, moving from cinHigh at the switch valley to cinLow at its
     * peak. Over a period these two parts average to zero.
     */
    private WaveformStats cinResult(double junc) {
        double[] times = sampleTimes(), volts = {junc, junc, junc, junc, junc, junc, junc, junc, junc, junc, junc,
                junc, junc, junc, junc, junc, junc, junc, junc, junc, junc}, amperes = {cinHigh, cinHigh, cinLow,
                cinPeak, cinPeak, cinPeak, cinPeak, cinHigh, cinLow, cinPeak, cinPeak, cinPeak, cinPeak, cinHigh,
                cinLow, cinPeak, cinPeak, cinPeak, cinPeak, cinHigh, cinLow};
        return new WaveformStats(times, volts, amperes, waveformDescription(),
                WaveformStats.voltageSummary("Cin", junc, junc),
                WaveformStats.currentSummary("Cin", cinLow, cinPeak, cinRms, 0));
    }

    /**
     * Output capacitor current is the inductor current minus the load. It rises from coutLow to
     * coutHigh during each on-time and falls back while freewheeling. In discontinuous mode it
     * only reaches coutMid by the end of freewheeling, then falls to coutLow, which is −load there
     * because the inductor current starts from zero, by the end of the idle interval.
     */
    private WaveformStats coutResult() {
        double vout2 = vout;
        double[] times = sampleTimes(), volts = {vout2, vout2, vout2, vout2, vout2, vout2, vout2, vout2, vout2,
                vout2, vout2, vout2, vout2, vout2, vout2, vout2, vout2, vout2, vout2, vout2, vout2}, amperes;
        // isContinuous reflects the last computeCurrents call, so the branch always matches the
        // operating point whose values sit in the fields.
        if (isContinuous()) {
            amperes = new double[]{coutLow, coutLow, coutHigh, coutHigh, coutLow, coutLow,
                    coutLow, coutLow, coutHigh, coutHigh, coutLow, coutLow, coutLow,
                    coutLow, coutHigh, coutHigh, coutLow, coutLow, coutLow, coutLow,
                    coutHigh};
        } else {
            amperes = new double[]{coutLow, coutLow, coutHigh, coutHigh, coutMid, coutMid,
                    coutLow, coutLow, coutHigh, coutHigh, coutMid, coutMid, coutLow,
                    coutLow, coutHigh, coutHigh, coutMid, coutMid, coutLow, coutLow,
                    coutHigh};
        }
        return new WaveformStats(times, volts, amperes, waveformDescription(),
                WaveformStats.voltageSummary("Cout", vout, vout),
                WaveformStats.currentSummary("Cout", coutLow, coutHigh, coutRms, 0));
    }

    /**
     * D1 waveform for an input of junc volts. D1 conducts at vDiode while its secondary half
     * drives L1, then takes one share of the freewheel current (onDiodeStart falling to
     * onDiodeEnd). It blocks at vDiode − 2·junc/turnsRatio while the opposite switches conduct,
     * about −7.23 V at 36 V with default sizing. In the next freewheel interval it carries the
     * other share, offDiodeStart to offDiodeEnd.
     */
    private WaveformStats d1Result(double junc) {
        double one = vDiode, vr = junc + junc, two = one - vr / turnsRatio;
        double[] times = sampleTimes(), volts, amperes;
        if (isContinuous()) {
            volts = new double[]{one, one, one, one, one, one, one, two, two, one, one, one, one, one, one, one,
                    one, one, one, two, two};
            amperes = new double[]{inductorLow, inductorLow, inductorHigh, onDiodeStart, onDiodeEnd, onDiodeEnd,
                    onDiodeEnd, 0, 0, offDiodeStart, offDiodeEnd, offDiodeEnd, offDiodeEnd, inductorLow, inductorHigh,
                    onDiodeStart, onDiodeEnd, onDiodeEnd, onDiodeEnd, 0, 0};
        } else {
            // In discontinuous mode D1 is held at −2·vout through the idle interval after its own
            // conduction half. During the other idle interval it stays forward while its share
            // decays from inductorMid to zero.
            double minusVo = -(vout + vout);
            volts = new double[]{one, one, one, one, one, minusVo, minusVo, two, two, one, one, one, one, one, one,
                    one, one, minusVo, minusVo, two, two};
            amperes = new double[]{0, inductorLow, inductorHigh, onDiodeStart, 0, 0, 0, 0, 0, offDiodeStart,
                    inductorMid, inductorMid, 0, inductorLow, inductorHigh, onDiodeStart, 0, 0, 0, 0, 0};
        }
        return new WaveformStats(times, volts, amperes, waveformDescription(),
                WaveformStats.voltageSummary("D1", two, one),
                WaveformStats.currentSummary("D1", inductorLow, inductorHigh, diodeRms, diodeAvg));
    }

    /**
     * Mirror of d1Result shifted by half a period. D2 blocks at vDiode − 2·junc/turnsRatio during
     * the first on-time, takes the offDiodeStart share in the first freewheel interval, and
     * carries the full inductor ramp in the second on-time.
     */
    private WaveformStats d2Result(double junc) {
        double two = vDiode, n2junc = junc + junc, one = two - n2junc / turnsRatio;
        double[] times = sampleTimes(), volts, amperes;
        if (isContinuous()) {
            volts = new double[]{one, one, one, two, two, two, two, two, two, two, two, two, two, one, one, two,
                    two, two, two, two, two};
            amperes = new double[]{0, 0, 0, offDiodeStart, offDiodeEnd, offDiodeEnd, offDiodeEnd, inductorLow,
                    inductorHigh, onDiodeStart, onDiodeEnd, onDiodeEnd, onDiodeEnd, 0, 0, offDiodeStart, offDiodeEnd,
                    offDiodeEnd, offDiodeEnd, inductorLow, inductorHigh};
        } else {
            // Here the −2·vout level falls in the idle interval after D2's own conduction half,
            // the second one in the plotted span.
            double d = vout + vout;
            volts = new double[]{one, one, one, two, two, two, two, two, two, two, two, - d, -d, one, one, two, two,
                two, two, two, two};
            amperes = new double[]{0, 0, 0, offDiodeStart, inductorMid, inductorMid, 0, inductorLow, inductorHigh,
                onDiodeStart, 0, 0, 0, 0, 0, offDiodeStart, inductorMid, inductorMid, 0, inductorLow, inductorHigh};
        }
        return new WaveformStats(times, volts, amperes, waveformDescription(),
                WaveformStats.voltageSummary("D2", one, two),
                WaveformStats.currentSummary("D2", inductorLow, inductorHigh, diodeRms, diodeAvg));
    }

    /**
     * L1 sees the secondary voltage junc/turnsRatio minus vout and vDiode while a switch pair
     * conducts, and −(vout+vDiode) while freewheeling. At 36 V with default sizing that is 0.29 V
     * for 1.92 µs against −3.35 V for 0.17 µs, equal volt-seconds of about 0.56 µV·s. In
     * discontinuous mode the voltage is zero during idle.
     */
    private WaveformStats l1Result(double junc) {
        double two = junc / turnsRatio, vout2 = vout, one = two - vout2 - vDiode, minusVo = -(vout2 + vDiode);
        double[] times = sampleTimes(), volts, amperes;
        if (isContinuous()) {
            volts = new double[]{one, one, one, minusVo, minusVo, minusVo, minusVo, one, one, minusVo, minusVo,
                    minusVo, minusVo, one, one, minusVo, minusVo, minusVo, minusVo, one, one};
            amperes = new double[]{inductorLow, inductorLow, inductorHigh, inductorHigh, inductorLow, inductorLow,
                    inductorLow, inductorLow, inductorHigh, inductorHigh, inductorLow, inductorLow, inductorLow,
                    inductorLow, inductorHigh, inductorHigh, inductorLow, inductorLow, inductorLow, inductorLow,
                    inductorHigh};
        } else {
            volts = new double[]{one, one, one, minusVo, minusVo, 0, 0, one, one, minusVo, minusVo, 0, 0, one, one,
                    minusVo, minusVo, 0, 0, one, one};
            amperes = new double[]{inductorLow, inductorLow, inductorHigh, inductorHigh, inductorMid, inductorMid, 0,
                    inductorLow, inductorHigh, inductorHigh, inductorMid, inductorMid, 0, inductorLow, inductorHigh,
                    inductorHigh, inductorMid, inductorMid, 0, inductorLow, inductorHigh};
        }
        // loadCurrent, the p given to the last computeCurrents call, is reported as the inductor
        // average.
        return new WaveformStats(times, volts, amperes, waveformDescription(),
                WaveformStats.voltageSummary("L1", minusVo, one),
                WaveformStats.currentSummary("L1", inductorLow, inductorHigh, inductorRms, loadCurrent));
    }

    /**
     * Waveform for Q1 and Q4, which conduct in the first and third on-intervals of the plotted
     * span. They show zero volts and the currentLow–currentHigh ramp while on, junc while the
     * other pair conducts, and junc/2 while all four are off during freewheeling. In discontinuous
     * mode the current ramps from zero and the idle voltage sits at sh or si: the half-input level
     * shifted by ±(vout+vDiode)·turnsRatio/2.
     */
    private WaveformStats qOnResult(String lbl, double junc) {
        double junc2 = 0.5 * junc, one = junc2;
        double[] times = sampleTimes(), volts, amperes;
        if (isContinuous()) {
            volts = new double[]{0, 0, 0, one, one, one, one, junc, junc, one, one, one, one, 0, 0, one, one, one,
                    one, junc, junc};
            amperes = new double[]{currentLow, currentLow, currentHigh, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, currentLow,
                    currentHigh, 0, 0, 0, 0, 0, 0};
        } else {
            double vo2 = vout + vDiode, si = (junc - vo2 * turnsRatio) * 0.5, sh = junc - si;
            volts = new double[]{0, 0, 0, one, one, sh, sh, junc, junc, one, one, si, si, 0, 0, one, one, sh, sh,
                    junc, junc};
            amperes = new double[]{0, 0, currentHigh, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, currentHigh, 0, 0, 0, 0, 0,
                0};
        }
        return new WaveformStats(times, volts, amperes, waveformDescription(),
                WaveformStats.voltageSummary(lbl, 0, junc),
                WaveformStats.currentSummary(lbl, currentLow, currentHigh, rmsCurrent, avgCurrent));
    }

    /**
     * Complement of qOnResult for Q2 and Q3. They block junc during the first on-interval and
     * conduct in the second and fourth. In discontinuous mode si and sh swap places in the two
     * idle intervals.
     */
    private WaveformStats qOffResult(String lbl, double junc) {
        double junc2 = 0.5 * junc, one = junc2;
        double[] times = sampleTimes(), volts, amperes;
        if (isContinuous()) {
            volts = new double[]{junc, junc, junc, one, one, one, one, 0, 0, one, one, one, one, junc, junc, one,
                    one, one, one, 0, 0};
            amperes = new double[]{0, 0, 0, 0, 0, 0, 0, currentLow, currentHigh, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                currentLow, currentHigh};
        } else {
            double vo2 = vout + vDiode, si = (junc - vo2 * turnsRatio) * 0.5, sh = junc - si;
            volts = new double[]{junc, junc, junc, one, one, si, si, 0, 0, one, one, sh, sh, junc, junc, one, one, si,
                si, 0, 0};
            amperes = new double[]{0, 0, 0, 0, 0, 0, 0, 0, currentHigh, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                currentHigh};
        }
        return new WaveformStats(times, volts, amperes, waveformDescription(),
                WaveformStats.voltageSummary(lbl, 0, junc),
                WaveformStats.currentSummary(lbl, currentLow, currentHigh, rmsCurrent, avgCurrent));
    }

    /**
     * The primary sees +junc while Q1 and Q4 conduct and −junc while Q2 and Q3 conduct, with the
     * switch current flowing in the matching direction, and zero while freewheeling. In
     * discontinuous mode each idle interval shows the output reflected to the primary,
     * ±(vout+vDiode)·turnsRatio. The summary starts at primaryLow, which is currentLow in
     * continuous mode and −currentHigh otherwise.
     */
    private WaveformStats trPrimaryResult(double junc) {
        double junc2 = -junc, one = junc2;
        double[] times = sampleTimes(), volts, amperes;
        if (isContinuous()) {
            volts = new double[]{junc, junc, junc, 0, 0, 0, 0, one, one, 0, 0, 0, 0, junc, junc, 0, 0, 0, 0, one,
                one};
            amperes = new double[]{currentLow, currentLow, currentHigh, 0, 0, 0, 0, -currentLow, -currentHigh, 0, 0,
                0, 0, currentLow, currentHigh, 0, 0, 0, 0, -currentLow, -currentHigh};
        } else {
            double minusVo = -(vout + vDiode) * turnsRatio;
            volts = new double[]{junc, junc, junc, 0, 0, minusVo, minusVo, one, one, 0, 0, -minusVo, -minusVo, junc,
                    junc, 0, 0, minusVo, minusVo, one, one};
            amperes = new double[]{0, 0, currentHigh, 0, 0, 0, 0, 0, -currentHigh, 0, 0, 0, 0, 0, currentHigh, 0, 0,
                0, 0, 0, -currentHigh};
        }
        String trPrShort = TheApp.loadString(R.string.LblTrPrShort);
        return new WaveformStats(times, volts, amperes, waveformDescription(),
                WaveformStats.voltageSummary(trPrShort, one, junc),
                WaveformStats.currentSummary(trPrShort, primaryLow, currentHigh, primaryRms, 0));
    }

    /**
     * First secondary half: ±junc/turnsRatio during the two on-intervals and zero while
     * freewheeling. Its current is D1's, so it reuses D1's current arrays and summary values. In
     * discontinuous mode the idle voltage is ∓(vout+vDiode).
     */
    private WaveformStats secondaryResult1(double junc) {
        double one = junc / turnsRatio, two = -one;
        double[] times = sampleTimes(), volts, amperes;
        if (isContinuous()) {
            volts = new double[]{one, one, one, 0, 0, 0, 0, two, two, 0, 0, 0, 0, one, one, 0, 0, 0, 0, two, two};
            amperes = new double[]{inductorLow, inductorLow, inductorHigh, onDiodeStart, onDiodeEnd, onDiodeEnd,
                    onDiodeEnd, 0, 0, offDiodeStart, offDiodeEnd, offDiodeEnd, offDiodeEnd, inductorLow, inductorHigh,
                    onDiodeStart, onDiodeEnd, onDiodeEnd, onDiodeEnd, 0, 0};
        } else {
            double plusVo = vout + vDiode, minusVo = -plusVo;
            volts = new double[]{one, one, one, 0, 0, minusVo, minusVo, two, two, 0, 0, plusVo, plusVo, one, one, 0,
                    0, minusVo, minusVo, two, two};
            amperes = new double[]{0, inductorLow, inductorHigh, onDiodeStart, 0, 0, 0, 0, 0, offDiodeStart,
                inductorMid, inductorMid, 0, inductorLow, inductorHigh, onDiodeStart, 0, 0, 0, 0, 0};
        }
        String trSec = TheApp.formatString(R.string.LblTrSecShort1,"1");
        return new WaveformStats(times, volts, amperes, waveformDescription(),
                WaveformStats.voltageSummary(trSec, two, one),
                WaveformStats.currentSummary(trSec, inductorLow, inductorHigh, diodeRms, diodeAvg));
    }

    /**
     * Second secondary half: the voltage sign is opposite to the first, and it uses D2's current
     * arrays.
     */
    private WaveformStats secondaryResult2(double junc) {
        double val = junc / turnsRatio, two = -val;
        double[] times = sampleTimes(), volts, amperes;
        if (isContinuous()) {
            volts = new double[]{two, two, two, 0, 0, 0, 0, val, val, 0, 0, 0, 0, two, two, 0, 0, 0, 0, val, val};
            amperes = new double[]{0, 0, 0, offDiodeStart, offDiodeEnd, offDiodeEnd, offDiodeEnd, inductorLow,
                    inductorHigh, onDiodeStart, onDiodeEnd, onDiodeEnd, onDiodeEnd, 0, 0, offDiodeStart, offDiodeEnd,
                    offDiodeEnd, offDiodeEnd, inductorLow, inductorHigh};
        } else {
            double plusVo = vout + vDiode, minusVo = -plusVo;
            volts = new double[]{two, two, two, 0, 0, plusVo, plusVo, val, val, 0, 0, minusVo, minusVo, two, two, 0,
                0, plusVo, plusVo, val, val};
            amperes = new double[]{0, 0, 0, offDiodeStart, inductorMid, inductorMid, 0, inductorLow, inductorHigh,
                onDiodeStart, 0, 0, 0, 0, 0, offDiodeStart, inductorMid, inductorMid, 0, inductorLow, inductorHigh};
        }
        String trSec = TheApp.formatString(R.string.LblTrSecShort1,"2");
        return new WaveformStats(times, volts, amperes, waveformDescription(),
                WaveformStats.voltageSummary(trSec, two, val),
                WaveformStats.currentSummary(trSec, inductorLow, inductorHigh, diodeRms, diodeAvg));
    }

    /**
     * True when the last computeCurrents call took the continuous-current branch, because only
     * that branch sets idleTime to 0. Every waveform method picks its arrays from this flag.
     */
    private boolean isContinuous() {
        return idleTime <= 0;
    }

    /** updates currents after computation */
    private void updateMaxima() {
        // Each stress value keeps the larger of the vinMax and vinMin passes that recalculate
        // makes, after recalculate has zeroed them.
        maxMagnetizingCurrent = Math.max(maxMagnetizingCurrent, magnetizingCurrent);
        maxMagnetizingPercent = Math.max(maxMagnetizingPercent, magnetizingPercent);
        iRmsL = Math.max(iRmsL, inductorRms);
        irmsQ = Math.max(irmsQ, rmsCurrent);
        iRmsWp = Math.max(iRmsWp, primaryRms);
        // The peak switch current and its ripple are stored together, so iRippleMax is the ripple
        // of the pass with the higher peak, not the largest ripple seen. With default sizing the
        // vinMax pass wins with a peak of about 3.49 A; on a tie the earlier vinMax pass is kept.
        if (ipeakQ < currentHigh) {
            ipeakQ = currentHigh;
            iRippleMax = currentHigh - currentLow;
        }
        iAvgD = Math.max(iAvgD, diodeAvg);
        irmsD = Math.max(irmsD, diodeRms);
        // Diode and secondary peaks take the inductor peak, since each diode carries the full
        // inductor current during its on-interval.
        ipeakD = Math.max(ipeakD, inductorHigh);
        pwrD = Math.max(pwrD, conductionLoss);
        cinRippleRms = Math.max(cinRippleRms, cinRms);
        coutRippleRms = Math.max(coutRippleRms, coutRms);
    }

    /** recalculates values after parameter change */
    private void recalculate() {
        // ---- initialize ----
        maxMagnetizingCurrent = 0; maxMagnetizingPercent = 0; iRmsWp = 0; iRmsL = 0; iRippleA = 0; iRippleB = 0;
        // Every maximum starts at zero so that updateMaxima reflects only the two passes below.
        iRippleAtVinMax = 0; iRipplePercentAtVinMax = 0;
        irmsQ = 0; ipeakQ = 0; iRippleMax = 0; iAvgD = 0;  irmsD = 0; ipeakD = 0; pwrD = 0;  cinRippleRms = 0;
        coutRippleRms = 0;  piA = 0; piB = 0;
        // test for maximum input voltage
        computeCurrents(vinMax, iout);
        // In continuous mode the ripple grows with input voltage, so this is the largest.
        // computeAll's inductance makes it exactly dImaxRatio·iout (6 A, 20 % by default), and
        // Cout is sized from it.
        iRippleAtVinMax = inductorRipple;
        iRipplePercentAtVinMax = inductorRipple * 100 / iout;
        // piB and piA are output power plus diode conduction loss; listProperties divides them by
        // the matching input voltage to show the input current.
        piB = totalPower;
        updateMaxima();
        // test for minimum input voltage
        computeCurrents(vinMin, iout);
        // The vinMin pass runs last, so the shared operating-point fields hold vinMin values once
        // recalculate returns.
        iRippleA = inductorRipple;
        iRippleB = inductorRipple * 100 / iout;
        piA = totalPower;
        updateMaxima();
        // computing capacitors
        double i1 = voltageRatio(vinMin, iout);
        // Cin is voltageRatio(vinMin, iout), i.e. (vout+2·vDiode)·iout/vinMin, divided by
        // 2·fsw·rippleVoltage. The defaults give 3.4·30/36 ≈ 2.83 A and 2.83/(0.36·480000) ≈ 16.4
        // µF.
        cinValue = i1 / (rippleVoltage * 2 * fsw);
        // Cout = iRippleAtVinMax/(16·fsw·roRatio): 6/(16·240000·0.033) ≈ 47 µF by default.
        coutValue = iRippleAtVinMax / (fsw * 16 * roRatio);
        // esrCout is the reactance of the new Cout at fsw (about 14 mΩ by default), so this line
        // must follow the coutValue line.
        esrCout = xc();
    }

    /**
     * Solves one operating point for input vin and load current p, and publishes every result into
     * the shared fields read by updateMaxima and the waveform builders. turnsRatio, inductance,
     * lSecondary, vDiode, vout and fsw must be set first, so computeAll or setSweep has to run
     * before it. A zero turnsRatio or inductance yields infinities or NaN rather than an
     * exception.
     */
    private void computeCurrents(double vin, double p) {
        // vsec is the secondary voltage after one diode drop, so vsec + vDiode equals
        // vin/turnsRatio.
        double vsec = vin / turnsRatio - vDiode;
        int fi;
        double dt1, dt2, dt3;
        // The left side is the ripple that continuous conduction would give, so the continuous
        // branch holds while ripple ≤ 2·p, i.e. while the valley p − ripple/2 is not negative. At
        // 36 V with default sizing the ripple is 0.86 A against 60, so conduction is continuous.
        // The boundary load at vinMax is the one minLoadResistance reports.
        if ((vsec - vout) * (vout + vDiode) / (fsw * 2 * (vsec + vDiode) * inductance) <= p + p) {
            // continuous current
            fi = 1;
            // On-time per half period from volt-second balance. With the defaults at 36 V this is
            // 3.35/(480000·3.641) ≈ 1.92 µs, so onTime·fsw = 0.46, the DC input.
            dt1 = (vout + vDiode) / (fsw * 2 * (vDiode + vsec));
            // dt2 fills the rest of the half period 1/(2·fsw), about 0.17 µs here, and there is no
            // idle interval.
            dt2 = 1 / (fsw + fsw) - dt1;
            dt3 = 0;
        } else {
            // discontinuous current
            fi = 0;
            // With the current starting from zero, dt1 is the on-time whose triangle, averaged
            // over a half period, equals p. dt2 follows from the ratio of the rise and fall
            // slopes, and dt3 is the remaining idle time.
            dt1 = Math.sqrt(inductance * p * (vout + vDiode) / (fsw * (vsec - vout) * (vDiode + vsec)));
            dt2 = (vsec + vDiode) * dt1 / (vout + vDiode) - dt1;
            dt3 = 1 / (fsw + fsw) - dt1 - dt2;
        }
        // o1 is the magnetizing current reached over one on-time, vin·dt1/lSecondary, about 0.30 A
        // at full load with default sizing. vo0 gives it in percent of the load reflected to the
        // primary; in continuous mode 2·vin·s1 equals (vout+vDiode)·turnsRatio, which yields 10 %.
        // dImagFloat is the inductor rise during dt1.
        double s1 = fsw * dt1, s2 = fsw * dt2, s0 = fsw * dt3, o1 = vin * dt1 / lSecondary,
                vo0 = 100 * o1 / ((vDiode + vout) * p / (vin * 2 * s1)),
                dImagFloat = (vsec - vout) * dt1 / inductance, dImag3, dImag4;
        // Continuous mode centres the inductor ramp on p; discontinuous mode makes it rise from
        // zero to the ripple value.
        if (fi == 1) {
            dImag3 = p + dImagFloat * 0.5;
            dImag4 = p - dImagFloat * 0.5;
        } else {
            dImag3 = dImagFloat;
            dImag4 = 0;
        }
        // switch currents
        double pdc3 = dImag3 / turnsRatio + o1 * 0.5, pdc4, drmsx, dAvgCurrent, qRms, trRms;
        // The switch current is the inductor ramp referred to the primary, plus half the
        // magnetizing ripple at the peak and minus it at the valley: 3.23 A and 2.84 A at 36 V by
        // default. dAvgCurrent averages one ramp over a period. trRms doubles the fraction s1
        // because the primary conducts in both half periods.
        if (fi == 1) {
            pdc4 = dImag4 / turnsRatio - o1 * 0.5;
            dAvgCurrent = s1 * 0.5 * (pdc4 + pdc3);
            double ms = FeedbackTuner.rampMeanSquare(pdc4, pdc3);
            qRms = Math.sqrt(s1 * ms);
            trRms = Math.sqrt((s1 + s1) * ms);
            // primaryLow gets the valley here; in the discontinuous branch it gets −pdc3, the peak
            // of the opposite half.
            drmsx = pdc4;
        } else {
            dAvgCurrent = s1 * 0.5 * pdc3;
            double ms = FeedbackTuner.rampMeanSquareFromZero(pdc3);
            qRms = Math.sqrt(s1 * ms);
            trRms = Math.sqrt((s1 + s1) * ms);
            drmsx = -(dImag3 / turnsRatio + o1 * 0.5);
            pdc4 = 0;
        }
        // diode and inductor currents
        double lag1 = pdc3 * 0.5 * turnsRatio, lag2 = (pdc3 * turnsRatio - dImagFloat) * 0.5,
                lag3 = dImag3 - pdc3 * 0.5 * turnsRatio, lag4 = fi == 1 ? dImag4 - lag2 : 0, lag5 = lag1 - lag3,
                wp = ((dImag4 + dImag3) * s1 + (lag2 + lag1 + lag4 + lag3) * s2) * 0.5,
                ips = FeedbackTuner.rampMeanSquare(dImag4, dImag3) * s1 +
                        (FeedbackTuner.rampMeanSquare(lag4, lag3) + FeedbackTuner.rampMeanSquare(lag2, lag1)) * s2;
        // lag1 and lag3 split inductorHigh between the two diodes at the start of freewheeling,
        // and lag2 and lag4 split the valley at its end (lag4 is zero in discontinuous mode). Both
        // pairs differ by o1·turnsRatio/2: 15.97 A against 14.47 A at 36 V by default. wp adds one
        // diode's full ramp and both freewheel shares, which is p/2, 15 A, in continuous mode.
        double dRms, lRms;
        if (fi == 1) {
            dRms = Math.sqrt(ips);
            // s1, s2 and s0 are fractions of a full period for one interval, so the factor 2
            // covers both half periods.
            lRms = Math.sqrt(FeedbackTuner.rampMeanSquare(dImag4, dImag3) * (s1 + s2) * 2);
        } else {
            // Discontinuous mode adds an idle term from lag5 to the diode RMS. The inductor RMS
            // then covers three segments: rising to dImag3, falling to lag5, then to dImag4, which
            // is zero here.
            dRms = Math.sqrt(ips + FeedbackTuner.rampMeanSquareFromZero(lag5) * s0);
            lRms = Math.sqrt((FeedbackTuner.rampMeanSquare(dImag4, dImag3) * s1 + FeedbackTuner.rampMeanSquare(lag5, dImag3) * s2
                    + FeedbackTuner.rampMeanSquare(dImag4, lag5) * s0) * 2);
        }
        // capacitor currents
        double cinPeak = dAvgCurrent + dAvgCurrent, cinLow = cinPeak - pdc3, cinHigh = cinPeak - pdc4,
                cinRms = Math.sqrt((FeedbackTuner.rampMeanSquare(cinLow, cinHigh) * s1 + (s2 + s0) * cinPeak * cinPeak)
                        * 2),
                coutLow = dImag4 - p, coutHigh = dImag3 - p, coutMid = lag5 - p;
        // cinPeak is twice dAvgCurrent, the input current over both half periods. Subtracting the
        // switch current during the on-time gives cinLow and cinHigh, so the capacitor current
        // averages to zero over a period. Output capacitor values are inductor current minus p, so
        // in continuous mode coutLow and coutHigh are ∓ripple/2, ∓0.43 A at 36 V.
        double coutRms;
        if (fi == 1) {
            coutRms = Math.sqrt((s1 + s2) * 2 * FeedbackTuner.rampMeanSquare(coutLow, coutHigh));
        } else {
            coutRms = Math.sqrt((s1 * FeedbackTuner.rampMeanSquare(coutLow, coutHigh)
                    + s2 * FeedbackTuner.rampMeanSquare(coutHigh, coutMid)
                    + FeedbackTuner.rampMeanSquare(coutMid, coutLow) * s0) * 2);
        }
        // Only these assignments publish the results. The waveform builders and updateMaxima
        // depend on this mapping.
        onTime = dt1;
        freewheelTime = dt2;
        idleTime = dt3;
        this.cinHigh = cinHigh;
        this.cinLow = cinLow;
        this.cinPeak = cinPeak;
        this.cinRms = cinRms;
        currentLow = pdc4;
        currentHigh = pdc3;
        rmsCurrent = qRms;
        avgCurrent = dAvgCurrent;
        primaryLow = drmsx;
        primaryRms = trRms;
        inductorLow = dImag4;
        inductorHigh = dImag3;
        inductorMid = lag5;
        offDiodeEnd = lag2;
        offDiodeStart = lag1;
        onDiodeEnd = lag4;
        onDiodeStart = lag3;
        diodeRms = dRms;
        diodeAvg = wp;
        inductorRms = lRms;
        loadCurrent = p;
        inductorRipple = dImagFloat;
        this.coutLow = coutLow;
        this.coutHigh = coutHigh;
        this.coutMid = coutMid;
        this.coutRms = coutRms;
        magnetizingCurrent = o1;
        magnetizingPercent = vo0;
        // The conduction loss counts two diode drops at the average current of one diode:
        // 0.05·2·15 = 1.5 W by default, so totalPower is 99 + 1.5 = 100.5 W.
        double n1 = vDiode * 2 * wp, n2 = vout * p;
        conductionLoss = n1;
        totalPower = n2 + n1;
    }

    /**
     * One twelfth of fsw, a frequency (20 kHz by default). computeAll stores it in zc, and
     * getComponent evaluates the response there.
     */
    private double periodTwelfth() {
        return fsw / 12;
    }

    /**
     * (vout + 2·vDiode)·p/vin. recalculate and setSweep use it as the input ripple current that
     * sizes Cin, or to turn a chosen Cin back into a ripple voltage.
     */
    private double voltageRatio(double vin, double p) {
        return (vout + vDiode + vDiode) * p / vin;
    }

    /**
     * Reactance of Cin at fsw; listProperties shows it in the Cin ESR detail.
     */
    private double capacitorReactance() {
        return 1 / (fsw * 2 * Math.PI * cinValue);
    }

    /**
     * Builds the schematic of the full-bridge converter.
     * @return new list of schematic elements
     */
    static ArrayList buildSchematic() {
        // The part names given here (Q1–Q4, D1, D2, L1, Cin, Cout, ESRcout, T1) are the same
        // strings that findProperty and setSweep switch on.
        ArrayList shapes = new ArrayList<>();
        // one switch of four
        shapes.add(new CompositeShape(200, 225, Shape.nMosfet, "Q1", -35, 50, -35, 110));
        shapes.add(new CompositeShape(250, 250, Shape.diodeVerticalReversed, "", -30, 5, 10, 25));
        // two of four
        shapes.add(new CompositeShape(300, 225, Shape.nMosfet, "Q2", -35, 50, 25, 85, 2));
        shapes.add(new CompositeShape(350, 250, Shape.diodeVerticalReversed, "", -30, 5, 10, 25));
        // three of four
        shapes.add(new CompositeShape(200, 0, Shape.nMosfet, "Q3", -35, -25, -35, -90));
        shapes.add(new CompositeShape(250, 25, Shape.diodeVerticalReversed, "", -30, 5, 10, 25));
        // four of four
        shapes.add(new CompositeShape(300, 0, Shape.nMosfet, "Q4", -35, -25, 25, -115, 2));
        shapes.add(new CompositeShape(350, 25, Shape.diodeVerticalReversed, "", -30, 5, 10, 25));
        // diodes
        shapes.add(new CompositeShape(475, 200, Shape.diode, "D1",
                -30, 5, 20, 25, 2,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40, 5)}));
        shapes.add(new CompositeShape(475, 100, Shape.diode, "D2",
                -30, -25, 20, -45, 2,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40, -25)}));
        // other
        shapes.add(new CompositeShape(550, 150, Shape.inductorHorizontal, "L1",
                0, 25, 30, 25,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0, -30),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0, -50)}));
        shapes.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin",
                -40, 0, 10, 0,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(
                                TheApp.loadString(R.string.ICRippleCurrent), 10, -40),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60)}));
        shapes.add(new CompositeShape(675, 125, Shape.capacitorVertical, "Cout",
                -50, 0, 10, 0,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(
                        TheApp.loadString(R.string.ICRippleCurrent), 10, -40),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60)}));
        shapes.add(new CompositeShape(675, 50, Shape.resistorVertical, "ESRcout", 20, -20, 20, -40));
        shapes.add(new CompositeShape(375, 200, Shape.transformer, "T1",
                -40, -30, -60, -50, 1,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrmsWp), -60, -70, 1),
                        new CompositeShape.PropertySpec(
                                TheApp.loadString(R.string.ICIpeakWp), -60, -90, 1)}));
        shapes.add(new CompositeShape(50, 225, Shape.ground));
        shapes.add(new CompositeShape(225, -25, Shape.ground));
        shapes.add(new CompositeShape(325, -25, Shape.ground));
        shapes.add(new CompositeShape(450, 150, Shape.chassisGround));
        shapes.add(new CompositeShape(675, -25, Shape.chassisGround));
        // lines
        shapes.add(new Line(new float[]{0, 350, 350},
                new float[]{300, 300, 275}));
        shapes.add(new Line(new float[]{250, 250, 225, 225, 250},
                new float[]{50, 75, 75, 200, 200}));
        shapes.add(new Line(new float[]{250, 250}, new float[]{275, 300}));
        shapes.add(new Line(new float[]{225, 350}, new float[]{100, 100}));
        shapes.add(new Line(new float[]{225, 250}, new float[]{-25, -25}));
        shapes.add(new Line(new float[]{350, 350, 325, 325, 350},
                new float[]{50, 75, 75, 200, 200}));
        shapes.add(new Line(new float[]{325, 350}, new float[]{-25, -25}));
        shapes.add(new Line(new float[]{525, 525}, new float[]{100, 200}));
        shapes.add(new Line(new float[]{675, 775}, new float[]{150, 150}));
        // junctions
        shapes.add(new Junction(50, 300)); // 0
        shapes.add(new Junction(225, -25)); // 1
        shapes.add(new Junction(225, 75)); // 2
        shapes.add(new Junction(225, 100)); // 3
        shapes.add(new Junction(225, 200)); // 4
        shapes.add(new Junction(225, 300)); // 5
        shapes.add(new Junction(250, 300)); // 6
        shapes.add(new Junction(325, -25)); // 7
        shapes.add(new Junction(325, 75)); // 8
        shapes.add(new Junction(325, 200)); // 9
        shapes.add(new Junction(325, 300)); // 10
        shapes.add(new Junction(350, 200)); // 11
        shapes.add(new Junction(525, 150)); // 12
        shapes.add(new Junction(675, 150)); // 13
        return shapes;
    }

    /**
     * Reactance of Cout at fsw. recalculate and the Ro sweep use it as esrCout, which places the
     * ESR zero 1/(2π·coutValue·esrCout) at fsw.
     */
    private double xc() {
        return 1 / (fsw * 2 * Math.PI * coutValue);
    }

    /**
     * Discontinuous-mode small-signal response at vinMin, filled into the caller's array for each
     * frequency in Hz. s is op.limit·turnsRatio, and sd divides the inductor's rising voltage by
     * L·s. dm is twice the duty cycle, 0.92 at 36 V with defaults. a, b, c and dx are the
     * denominator coefficients that getInitialValues repeats.
     */
    private Complex[] impedanceDcm(double[] values, Complex[] result, OperatingPoint op) {
        double vin = vinMin, s = op.limit * turnsRatio, sd = (vin / turnsRatio - vout - vDiode) / (inductance * s),
                dm = dutyCycle(vin) * 2;
        // many parameters for calculations
        double esr = 1 / (coutValue * esrCout),
                rd = vout / iout,
                fs2 = fsw * 2,
                lweq = 1 / (inductance * Math.PI * Math.PI * fs2 * fs2),
                r0 = 0.5 + (1 - dm) * currentRatio(op) / sd - dm,
                r1 = r0 / (fs2 * inductance),
                a = r1 * rd + 1, b = (coutValue + lweq) * rd + r1 * inductance,
                c = (r1 * coutValue * rd + lweq) * inductance,
                dx = lweq * coutValue * inductance * rd,
                sk = s * rd;
        // computation in complex numbers
        int n = values.length;
        for (int i = 0; i < n; i++) {
            // esr here is 1/(coutValue·esrCout), an angular frequency, so f1/esr is the ESR zero
            // term.
            double f1 = values[i] * (2 * Math.PI), sq = f1 * f1;
            // The numerator is sk·(1 + j·f/esr) and the denominator is a third-order polynomial
            // in f. getInitialValues uses the same coefficients to estimate the dominant pole.
            result[i] = new Complex(sk, 0).multiply(1, f1 / esr).divide(a - sq * c, f1 * b -
                    f1 * sq * dx);
        }
        return result;
    }

    /**
     * Duty cycle of one switch pair per period, turnsRatio·(vout+vDiode)/(2·vin). With default
     * sizing it is 0.46 at 36 V, equal to the DC input by construction, and about 0.22 at 75 V.
     */
    private double dutyCycle(double vin) {
        return turnsRatio * (vout + vDiode) / (vin + vin);
    }

    /**
     * op.threshold·vout/(op.limit·turnsRatio·inductance). Both discontinuous formulas use it, and
     * getUnit shows it as a voltage.
     */
    private double currentRatio(OperatingPoint op) {
        return op.threshold * vout / (op.limit * turnsRatio * inductance);
    }

    /**
     * Diode reverse voltage at vinMax, twice the secondary half voltage: 2·75/9.89 ≈ 15.2 V with
     * defaults. d1Result and d2Result block at this level, less the diode drop, when junc is
     * vinMax.
     */
    private double vRatioE() {
        return (vinMax + vinMax) / turnsRatio;
    }

    private double getVinMax() {
        return vinMax;
    }

    /**
     * Load resistance at which the vinMax ripple equals twice the load current, the
     * continuous/discontinuous boundary of computeCurrents. The ripple there is (vinMax −
     * (vout+vDiode)·turnsRatio)·(vout+vDiode)/(2·fsw·vinMax·L), and vout divided by half of it
     * gives this expression. The defaults give about 1.1 Ω, i.e. 3 A, half the 6 A ripple.
     */
    private double minLoadResistance() {
        double v = vinMax;
        return fsw * 4 * vout * inductance * v / ((vout + vDiode) * (v -
                (vout + vDiode) * turnsRatio));
    }

    private double outputPower() {
        return vout * iout;
    }

    /**
     * lSecondary divided by turnsRatio²; listProperties shows it as the inductance of each of the
     * two secondary halves.
     */
    private double reflectedInductance() {
        return lSecondary / (turnsRatio * turnsRatio);
    }

    /**
     * op.enabled selects the continuous model; either way the same result array is filled and
     * returned.
     */
    @Override
    public final Complex[] solveStep(OperatingPoint op, double[] frequencies, Complex[] result) {
        return op.enabled ? impedanceCcm(frequencies, result, op) : impedanceDcm(frequencies, result, op);
    }

    @Override
    public final String[] getNodeNames(OperatingPoint props) {
        return new String[]{"Fz.esr" };
    }

    /**
     * Evaluates the selected model at fsw/12 and passes its inverse magnitude on. It also passes
     * 0.75 times the getInitialValues estimate, fsw/4, and in the continuous case a second pair
     * with fsw/2.
     */
    @Override
    public final Characteristics getComponent(OperatingPoint op) {
        double[] values = {periodTwelfth()};
        Complex[] result = solveStep(op, values, new Complex[1]);
        double initialVoltage = getInitialValues(op)[0] * 0.75;
        return op.enabled ? new Characteristics(values[0], 1 / result[0].abs(), initialVoltage, fsw * 0.25, initialVoltage, fsw * 0.5) :
                new Characteristics(values[0], 1 / result[0].abs(), initialVoltage, fsw * 0.25);
    }

    @Override
    public final String getUnit(OperatingPoint op) {
        // Both texts show vinMin and iout. The continuous text adds op.scale; the other adds
        // op.limit, op.threshold as a percent and currentRatio.
        return op.enabled ? TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.loadString(R.string.PwrLblCCM),
                UnitFormatter.formatVolt(vinMin), UnitFormatter.formatAmpere(iout),
                UnitFormatter.formatVolt(op.scale)) :
                TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.loadString(R.string.PwrLblCCM),
                        UnitFormatter.formatVolt(vinMin), UnitFormatter.formatAmpere(iout),
                        UnitFormatter.formatAmpere(op.limit),
                        UnitFormatter.formatPercentPlain(op.threshold * 100),
                        UnitFormatter.formatVolt(currentRatio(op)));
    }

    @Override
    public final double getMinimum() {
        return iout;
    }

    @Override
    public final double getMaximum() {
        return vinMax;
    }

    @Override
    public final double getStep() {
        return vinMin;
    }

    @Override
    public final double getNominal() {
        return iout * 0.25;
    }

    /**
     * Maps a schematic or text-label name to an entry with its current values; names without a
     * case, such as Vi or Fsw, yield null. Q1–Q4 share one entry because recalculate keeps a
     * single set of switch maxima, and D1 and D2 both show vDiode, which setSweep treats
     * identically.
     */
    @Override
    public final Component findProperty(String param, boolean dynamic) {
        switch (param) {
            case "TR": return new Component(this, param, -40, tr, turnsRatio);
            case "T1": return new Component(this, param, 8, lPrimary, lSecondary);
            case "L1": return new Component(this, param, 8, l1Value, inductance);
            case "D1": case "D2": return new Component(this, param, -11, vDiode, vDiode);
            case "Ri": return new Component(this, param, -11, rippleVoltage, rippleVoltage);
            case "Ro": return new Component(this, param, -11, roRatio, roRatio);
            case "Cin": return new Component(this, param, 5, cinValue, cinValue);
            case "Cout": return new Component(this, param, 5, coutValue, coutValue);
            case "ESRcout": return new Component(this, param, 1, esrCout, esrCout);
            case "Q1": case "Q2": case "Q3": case "Q4":
                String titleN = TheApp.loadString(R.string.LblFETn);
                return new Component(this, param, -48, titleN).
                        addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(getVinMax())).
                        addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsQ)).
                        addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakQ)).
                        addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(iRippleMax));
            case "Vu": case "Zc":
                return new Component(this, param, TheApp.loadString(R.string.PwrLblFc),
                        -18, zc, zc);
        }
        return null;
    }

    /**
     * Builds the full result list after computeAll. All four switches, and both diodes, get
     * identical stress entries taken from the maxima over vinMin and vinMax. Input-current ranges
     * divide piA and piB by vinMin and vinMax: about 2.79 A…1.34 A with the defaults.
     */
    @Override
    public final ArrayList<Component> listProperties(boolean dynamic) {
        ArrayList<Component> props = new ArrayList<>();
        // semiconductors
        double vmax = getVinMax();
        // The switch title is voltage/RMS/peak. The voltage rating is vinMax itself, since each
        // switch blocks the full input while the opposite pair conducts.
        String qTitle = UnitFormatter.formatVolt(vmax) + '/' + UnitFormatter.formatAmpere(irmsQ) + '/' +
                UnitFormatter.formatAmpere(ipeakQ);
        props.add(new Component(this, "Q1", 46, qTitle).
                addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vmax)).
                addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsQ)).
                addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakQ)).
                addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS),
                        UnitFormatter.formatAmpere(iRippleMax)));
        props.add(new Component(this, "Q2", 46, qTitle).
                addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vmax)).
                addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsQ)).
                addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakQ)).
                addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS),
                        UnitFormatter.formatAmpere(iRippleMax)));
        props.add(new Component(this, "Q3", 46, qTitle).
                addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vmax)).
                addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsQ)).
                addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakQ)).
                addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS),
                        UnitFormatter.formatAmpere(iRippleMax)));
        props.add(new Component(this, "Q4", 46, qTitle).
                addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vmax)).
                addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsQ)).
                addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakQ)).
                addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS),
                        UnitFormatter.formatAmpere(iRippleMax)));
        double vrev = vRatioE();
        // The diode title is reverse voltage/average/peak, with the reverse voltage from vRatioE.
        String dTitle = UnitFormatter.formatVolt(vrev) + '/' + UnitFormatter.formatAmpere(iAvgD) + '/' +
                UnitFormatter.formatAmpere(ipeakD);
        props.add(new Component(this, "D1", 43, dTitle).
                addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(vDiode)).
                addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(vrev)).
                addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(iAvgD)).
                addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsD)).
                addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakD)).
                addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(pwrD)));
        props.add(new Component(this, "D2", 43, dTitle).
                addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(vDiode)).
                addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(vrev)).
                addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(iAvgD)).
                addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsD)).
                addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakD)).
                addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(pwrD)));
        // capacitors
        props.add(new Component(this, "Cin", 5, cinValue, cinValue).
                addDetail(TheApp.loadString(R.string.ICVmax),
                        UnitFormatter.formatVolt(vinMax + rippleVoltage * 0.5)).
                addDetail(TheApp.loadString(R.string.ICRippleCurrent),
                        UnitFormatter.formatAmpere(cinRippleRms)).
                addDetail(TheApp.loadString(R.string.ICEsr),
                        UnitFormatter.formatResistance(capacitorReactance())));
        // Cout's voltage rating is vout plus half the ripple target roRatio, and its ESR detail is
        // esrCout. Cin's ESR detail is the reactance from capacitorReactance.
        props.add(new Component(this, "Cout", 5, coutValue, coutValue).
                addDetail(TheApp.loadString(R.string.ICVmax),
                        UnitFormatter.formatVolt(vout + roRatio * 0.5)).
                addDetail(TheApp.loadString(R.string.ICRippleCurrent),
                        UnitFormatter.formatAmpere(coutRippleRms)).
                addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(esrCout)));
        // transformer
        String tTitle = UnitFormatter.formatScientific(turnsRatio) + ":1";
        // The primary peak reuses ipeakQ, because the primary carries the switch current. The
        // secondary RMS and peak reuse the diode values, and the ratio text lists turnsRatio once
        // per secondary half.
        props.add(new Component(this, "T1", 8,
                lPrimary, lSecondary).
                addDetail(TheApp.loadString(R.string.ICLratios), tTitle + ", " + tTitle).
                addDetail(TheApp.loadString(R.string.ICLwp), UnitFormatter.formatHenryNoSpace(lSecondary)).
                addDetail(TheApp.loadString(R.string.ICIrmsWp), UnitFormatter.formatAmpere(iRmsWp)).
                addDetail(TheApp.loadString(R.string.ICIpeakWp), UnitFormatter.formatAmpere(ipeakQ)).
                addDetail(TheApp.loadString(R.string.ICLws),
                        "2\u00D7 " + UnitFormatter.formatHenryNoSpace(reflectedInductance())).
                addDetail(TheApp.loadString(R.string.ICIrmsWs), UnitFormatter.formatAmpere(irmsD)).
                addDetail(TheApp.loadString(R.string.ICIpeakWs), UnitFormatter.formatAmpere(ipeakD)));
        // turns ratio and output inductor
        props.add(new Component(this, "TR", -49, TheApp.formatString(
                R.string.PwrConvSchInTurnRatio1, UnitFormatter.formatScientific(turnsRatio))));
        props.add(new Component(this, "L1", 8, l1Value, inductance).
                addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(iRmsL)).
                addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipeakD)));
        // input / output
        props.add(new Component(this, "Vi", -49,
                UnitFormatter.formatVolt(vinMin) + '…' + UnitFormatter.formatVolt(vinMax)));
        props.add(new Component(this, "Ii", -49,
                UnitFormatter.formatAmpere(piA / vinMin) + '…' + UnitFormatter.formatAmpere(piB / vinMax)));
        props.add(new Component(this, "Pi", -49,
                UnitFormatter.formatWatt(piA) + '…' + UnitFormatter.formatWatt(piB)));
        props.add(new Component(this, "Ri", -49,
                TheApp.formatString(R.string.PwrConvSchInVripple1,UnitFormatter.formatVolt(rippleVoltage))));
        props.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(vout)));
        props.add(new Component(this, "Io", -49, UnitFormatter.formatAmpere(iout)));
        props.add(new Component(this, "Po", -49,
                UnitFormatter.formatWatt(outputPower())));
        props.add(new Component(this, "Ro", -49,
                TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(roRatio))));
        // feedback control
        double zcv = zc;
        String fqr = UnitFormatter.formatHertz(zcv);
        // Zc shows the output impedance and Vu the load-step deviation at frequency zc, both
        // computed by FeedbackTuner from coutValue and esrCout.
        props.add(new Component(this, "Zc", -49, String.format("%s @ %s",
                UnitFormatter.formatResistance(FeedbackTuner.outputImpedance(zcv, coutValue, esrCout)), fqr)));
        props.add(new Component(this, "Vu", -49, TheApp.formatString(
                R.string.PwrConvSchVu3, UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(zcv, iout, coutValue, esrCout)),
                UnitFormatter.formatAmpere(iout), fqr)));
        // top parameters
        props.add(new Component(this, "Fsw", -49, TheApp.formatString(
                R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw))));
        props.add(new Component(this, "T", -49, TheApp.formatString(
                R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1 / fsw))));
        // Dmin and Dmax come from dutyCycle at vinMax and vinMin. Each line also shows the on and
        // off times as fractions of the full period 1/fsw.
        double dcmin = dutyCycle(vinMax);
        props.add(new Component(this, "Dmin", -49, TheApp.formatString(
                R.string.PwrConvSchDCmin3, UnitFormatter.formatPercentPlain(100 * dcmin),
                UnitFormatter.formatSeconds(dcmin / fsw),
                UnitFormatter.formatSeconds((1 - dcmin) / fsw))));
        double dcmax = dutyCycle(vinMin);
        props.add(new Component(this, "Dmax", -49, TheApp.formatString(
                R.string.PwrConvSchDCmax3, UnitFormatter.formatPercentPlain(100 * dcmax),
                UnitFormatter.formatSeconds(dcmax / fsw),
                UnitFormatter.formatSeconds((1 - dcmax) / fsw))));
        // Ir shows the inductor ripple at vinMin and vinMax, in amperes and in percent of iout,
        // from recalculate's two passes.
        props.add(new Component(this, "Ir", -49, TheApp.formatString(
                R.string.PwrConvSchIripple4, UnitFormatter.formatAmpere(iRippleA),
                UnitFormatter.formatAmpere(iRippleAtVinMax),
                UnitFormatter.formatPercentPlain(iRippleB),
                UnitFormatter.formatPercentPlain(iRipplePercentAtVinMax))));
        // Im shows the larger magnetizing current and percentage of the two passes.
        props.add(new Component(this, "Im", -49, TheApp.formatString(
                R.string.PwrConvSchMaxImag2, UnitFormatter.formatAmpere(maxMagnetizingCurrent),
                UnitFormatter.formatPercentPlain(maxMagnetizingPercent))));
        return props;
    }

    /**
     * Two summary rows: the duty range from vinMax to vinMin, and minLoadResistance with its load
     * current vout/minr (1.1 Ω / 3 A by default).
     */
    @Override
    public final ArrayList listElements(boolean dynamic) {
        ArrayList<StringPair> vs = new ArrayList<>();
        vs.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty),
                TheApp.formatString(R.string.PwrConvDutyParam2,
                        UnitFormatter.formatScientific(dutyCycle(vinMax)), UnitFormatter.formatScientific(dutyCycle(vinMin)))));
        double minr = minLoadResistance();
        vs.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad),
                UnitFormatter.formatResistance(minr) + " / " +
                        UnitFormatter.formatAmpere(vout / minr)));
        return vs;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1,1}, {1,1}, {1,1}, {1,1}};
    }

    /**
     * Adds decorations, frame lines and text labels to a fresh schematic. Each text label uses a
     * name that listProperties also produces, such as Vi or Dmax.
     */
    @Override
    public final ArrayList listChildren(boolean anyShape) {
        // build schematic
        ArrayList us = buildSchematic();
        FeedbackTuner.plotNarrowVoltageDrop(us, 150, 360);
        FeedbackTuner.plotRecovery(us, 275, 360);
        FeedbackTuner.plotRecovery(us, 50, 0);
        FeedbackTuner.plotNarrowVoltageDrop(us, 375, 0);
        FeedbackTuner.plotSymmetric(us, 475, 250);
        FeedbackTuner.plotReverseSymmetric(us, 475, 25);
        us.add(new Line(Shape.colorFrame, new float[]{725, 775}, new float[]{-160, -160}));
        us.add(new Line(Shape.colorFrame, new float[]{725, 775}, new float[]{-185, -185}));
        FeedbackTuner.plotSettling(us, 650, -185);
        us.add(new Line(Shape.colorTertiary, 0.1f, new float[]{390, 390, 570, 570, 390},
                new float[]{-60, -20, -20, -60, -60}));
        us.add(new TextLabel("TR", 400, -50));
        us.add(new TextLabel("Vi", 0, 350));
        us.add(new TextLabel("Ii", 0, 330));
        us.add(new TextLabel("Pi", 0, 310));
        us.add(new TextLabel("Ri", 0, 150));
        us.add(new TextLabel("Vo", 675, 200));
        us.add(new TextLabel("Io", 675, 180));
        us.add(new TextLabel("Po", 675, 160));
        us.add(new TextLabel("Vu", 775, -100, 1));
        us.add(new TextLabel("Zc", 775, -125, 1));
        us.add(new TextLabel("Ro", 775, -150, 1));
        us.add(new TextLabel("Fsw", 0, 100));
        us.add(new TextLabel("T", 0, 75));
        us.add(new TextLabel("Dmin", 125, -150));
        us.add(new TextLabel("Dmax", 125, -175));
        us.add(new TextLabel("Ir", 125, -200));
        us.add(new TextLabel("Im", 125, -225));
        return us;
    }

    /** derives the turns ratio and the inductances from the inputs, then recalculates */
    @Override
    public final void computeAll(double[] timePoints, double[] voltages, double[] currents) {
        // The turns ratio is set so that dutyCycle(vinMin) equals dcMax: the defaults give
        // 36·2·0.46/3.35 ≈ 9.89. tr keeps this value as the reference for the TR sweep bounds.
        double vo = vout + vDiode, ratio = vinMin * 2 * dcMax / vo;
        tr = ratio;
        turnsRatio = ratio;
        // L1 is sized so that the vinMax ripple equals dImaxRatio·iout, about 0.65 µH for 6 A.
        // Since (vout+vDiode)·ratio is 2·vinMin·dcMax, the numerator stays positive while dcMax is
        // below 0.5. l1Value stays as the lower bound for the L1 sweep.
        inductance = l1Value = (vinMax - vo * ratio) * vo / (fsw * 2 * dImaxRatio * iout * vinMax);
        // lPrimary and lSecondary are set so that the full-load magnetizing current is dImagRatio
        // of the load reflected to the primary, about 227 µH by default.
        lSecondary = lPrimary = vo * ratio * ratio / (fsw * 2 * iout * dImagRatio);
        // recalculate needs all three values above; zc is set afterwards from fsw.
        recalculate();
        zc = periodTwelfth();
    }

    // data dialog

    @Override
    public final void loadProperties(ParamMap y) throws CalcException {
        // loading parameters
        vinMin = y.getDouble("Vinmin");
        vinMax = y.getDouble("Vinmax");
        vout = y.getDouble("Vout");
        iout = y.getDouble("Iout");
        // Percent inputs become fractions here, and the rest of the class works in fractions.
        dImagRatio = y.getDouble("dImag") / 100;
        dImaxRatio = y.getDouble("dImax") / 100;
        dcMax = y.getDouble("DC") / 100;
        // Fsw is entered in kHz.
        fsw = y.getDouble("Fsw") * 1000;
        // automatic parameters
        if (vDiode <= 0) {
            // vDiode is only defaulted while it is not positive, so a value set through the D1/D2
            // sweep survives later loads. 0.05 V is used from 3 A upward, otherwise 0.5 V.
            vDiode = 0.5;
            if (iout >= 3) {
                vDiode = 0.05;
            }
        }
        // The ripple targets are 1 % of the lower input voltage and of vout, even before the swap
        // below.
        rippleVoltage = Math.min(vinMin, vinMax) * 0.01;
        // The output ripple target is 1 % of vout: 0.033 V by default.
        roRatio = vout * 0.01;
        // The swap keeps vinMin ≤ vinMax, so computeAll sizes the turns ratio from the lower input
        // and the inductor from the upper one.
        if (vinMin > vinMax) {
            double t = vinMin; vinMin = vinMax; vinMax = t;
        }
    }

    @Override
    public final double[] getInitialValues(OperatingPoint op) {
        if (op.enabled) {
            // LC resonance 1/(2π·√(L·C)), about 28.7 kHz with default sizing.
            return new double[]{1 / (Math.sqrt(inductance * coutValue) * (2 * Math.PI))};
        } else {
            // sd, dm, r0 and r1 repeat impedanceDcm's expressions, so the two must be changed
            // together.
            double vin = vinMin, sd = (vin / turnsRatio - vout - vDiode) /
                    (op.limit * turnsRatio * inductance), dm = dutyCycle(vin) * 2;
            // many parameters for calculations
            double rd = vout / iout, fs2 = fsw * 2, lweq = 1 / (inductance * Math.PI * Math.PI * fs2 * fs2),
                    r0 = (1 - dm) * currentRatio(op) / sd + 0.5 - dm,
                    r1 = r0 / (fs2 * inductance);
            // Returns a/(2π·b), where a and b are the same first-order coefficients as in
            // impedanceDcm.
            return new double[]{1 / (((coutValue + lweq) * rd + r1 * inductance) * (2 * Math.PI) / (r1 * rd + 1))};
        }
    }

    // ---- processing events with result ----

    @Override
    public final void sweepAll(double[] timePoints, double[] voltages, double[] currents) {}

    @Override
    public final String[] getValueLabels(OperatingPoint op) {
        return new String[]{op.enabled ? "Fdp" : "Fp"};
    }

    /**
     * Every call throws, so design values change only through setSweep.
     */
    @Override
    public final void setValue(String label, double value) throws CalcException {
        throw new CalcException();
    }

    /**
     * ESR zero frequency 1/(2π·coutValue·esrCout). With esrCout from xc() this equals fsw, 240 kHz
     * by default.
     */
    @Override
    public final double[] getLimits(OperatingPoint op) {
        return new double[]{1.0 / (coutValue * 2.0 * Math.PI * esrCout)};
    }

    /**
     * Twelve waveform names, each handled by createParameter; the transformer names come from the
     * localized strings.
     */
    @Override
    public final String[] getNames() {
        return new String[]{"Q1", "Q2", "Q3", "Q4", "D1", "D2", "L1", trPrLabel, trSec1Label,
                trSec2Label, "Cout", "Cin"};
    }

    /**
     * Overrides one design value by label and recomputes what depends on it. Every value must be
     * positive, and unknown labels pass that check without effect. Cases that call recalculate or
     * computeAll refresh all stresses; the capacitor cases only rebalance a capacitor and its
     * ripple target.
     */
    @Override
    public final void setSweep(String label, double value, double[] timePoints, double[] voltages,
                         double[] currents) throws CalcException {
        // check for allowed values
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
        }
        // sweep handler
        switch (label) {
            case "Ro":
                // The output ripple target must stay below vout/2, and Cout and its ESR are
                // recomputed. Doubling Ro to 0.066 V halves Cout to about 23.7 µF and doubles
                // esrCout to about 28 mΩ.
                if (value >= vout * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatVolt(vout * 0.5)));
                }
                roRatio = value;
                coutValue = iRippleAtVinMax / (fsw * 16 * value);
                esrCout = xc();
                break;
            // Only the ESR changes; Cout and the ripple target keep their values.
            case "ESRcout":
                esrCout = value;
                break;
            // The ripple voltage is recomputed from the new Cin with the inverse of the Ri
            // formula.
            case "Cin":
                cinValue = value;
                rippleVoltage = voltageRatio(vinMin, iout) / (cinValue * 2 * fsw);
                break;
            case "Ri":
                // The input ripple must stay below vinMin/2 and Cin is recomputed; 0.72 V halves
                // the default to about 8.2 µF.
                if (value >= vinMin * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatVolt(vinMin * 0.5)));
                }
                rippleVoltage = value;
                cinValue = voltageRatio(vinMin, iout) / (value * 2 * fsw);
                break;
            // The ripple target is back-computed from the new Cout; esrCout keeps its value here.
            case "Cout":
                coutValue = value;
                roRatio = iRippleAtVinMax / (fsw * 16 * value);
                break;
            // Vu and Zc both set the evaluation frequency zc.
            case "Vu":
            case "Zc":
                zc = value;
                break;
            case "D1": case "D2":
                // The diode drop must stay under 3 V. It feeds the turns ratio, so the whole
                // design is recomputed, which also resets zc to fsw/12.
                if (value >= 3) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatVolt(3)));
                }
                vDiode = value;
                computeAll(timePoints, voltages, currents);
                break;
            case "L1":
                // L1 may not go below the computed l1Value. A larger inductance lowers the ripple,
                // and recalculate refreshes every stress.
                if (value < l1Value) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatHenry(l1Value)));
                } else {
                    inductance = value;
                    recalculate();
                }
                break;
            case "TR":
                // TR must lie between tr/2 and tr, where tr is the ratio computeAll derived.
                // l1Value and lPrimary, the lower bounds for the L1 and T1 cases, are recomputed
                // for the new ratio with computeAll's formulas before recalculate.
                if (value < tr * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatScientific(tr * 0.5)));
                } else if (value > tr) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                            UnitFormatter.formatScientific(tr)));
                } else {
                    turnsRatio = value;
                    double vo = vout + vDiode, vin = vinMax, sw = fsw * 2;
                    l1Value = vo * (vin - vo * value) / (sw * dImaxRatio * iout *
                            vin);
                    lPrimary = vo * value * value / (sw * iout * dImagRatio);
                    recalculate();
                }
                break;
            case "T1":
                // T1 may not go below lPrimary. Only lSecondary changes, which scales the
                // magnetizing current.
                if (value < lPrimary) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatHenry(lPrimary)));
                } else {
                    lSecondary = value;
                    recalculate();
                }
                break;
        }
    }

    /**
     * Solves the operating point for input vin and load current junc, then builds the named
     * waveform; the builders receive vin as their junc argument. The call overwrites the shared
     * operating-point fields, so the vinMin values that recalculate left there no longer hold
     * afterwards.
     */
    @Override
    public final WaveformStats createParameter(String label, double vin, double junc) {
        computeCurrents(vin, junc);
        switch (label) {
            case "Cin":return cinResult(vin);
            case "Cout": return coutResult();
            case "D1": return d1Result(vin);
            case "D2": return d2Result(vin);
            case "L1": return l1Result(vin);
            // Q1 and Q4 conduct in the same on-interval, Q2 and Q3 in the other.
            case "Q1": return qOnResult("Q1", vin);
            case "Q2": return qOffResult("Q2", vin);
            case "Q3": return qOffResult("Q3", vin);
            case "Q4": return qOnResult("Q4", vin);
        }
        if (trPrLabel.equals(label)) {
            return trPrimaryResult(vin);
        } else if (trSec1Label.equals(label)) {
            return secondaryResult1(vin);
        } else if (trSec2Label.equals(label)) {
            return secondaryResult2(vin);
        }
        // A name matching neither the switch nor the winding labels yields an empty WaveformStats.
        return new WaveformStats();
    }

}
