/*
 * Sizes a boost converter from an input-voltage range, output voltage and current, switching
 * frequency and allowed inductor ripple, then reports part stresses, waveforms and small-signal
 * responses. loadProperties reads and checks the inputs. computeAll picks the inductance and calls
 * updateOperatingPoint, which runs computeCoefficients at Vinmax and then Vinmin, keeps the
 * worst-case stresses and sizes both capacitors. computeCoefficients writes its results into
 * shared fields that the waveform builders, periodLabel and frequencySamples read, so
 * createParameter calls it before building any waveform. setSweep applies a user override to one
 * part and recomputes what depends on it; the list and schematic methods only format the stored
 * results.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;
import math.Complex;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class BoostConverter extends CircuitElement implements ComponentModel, ParameterModel {
    /**
     * Input-voltage bounds. loadProperties swaps them so vinMin is never above vinMax, and duty,
     * capacitor sizing and the RHP zero are all evaluated at vinMin.
     */
    private double vinMin = 0.0d;
    private double vinMax = 0.0d;
    private double vout = 0.0d;
    private double iout = 0.0d;
    /**
     * Switching frequency in hertz. loadProperties scales the kHz entry by 1000, so the default
     * 600 becomes 600000.
     */
    private double fsw = 0.0d;
    /**
     * Allowed inductor ripple as a fraction of average input current; an entry of 25 percent is
     * stored as 0.25.
     */
    private double dImaxFraction = 0.0d;
    /**
     * Diode forward drop, added to vout wherever the effective output voltage is needed: duty
     * cycle, input current and switch voltage.
     */
    private double diodeVoltage = 0.0d;
    /**
     * On-time, off-time and idle time in seconds from the last computeCoefficients call. dcmTerm
     * is 0 in continuous conduction, which is what isContinuous tests.
     */
    private double seriesA;
    private double seriesB;
    private double dcmTerm;
    /**
     * Target input and output ripple voltages. setSweep keeps each one paired with its capacitor
     * value, so changing either recomputes the other.
     */
    private double cinRippleV = 0.0d;
    private double coutRippleV = 0.0d;
    /**
     * Holds a frequency in hertz, not a resistance: computeAll sets it from esrLimit and
     * listProperties formats it with formatHertz. The Zc and Vu keys share it.
     */
    private double zcResistance = 0.0d;
    /**
     * Input power from the last computeCoefficients call; updateOperatingPoint copies it into the
     * two per-voltage fields at the end of this list.
     */
    private double inputPower;
    private double inductanceMin = 0.0d;
    private double inductance = 0.0d;
    /**
     * Per-point results of computeCoefficients, overwritten on every call. The A and B fields hold
     * the input-capacitor current at the inductor peak and at the valley; ripplePeak holds the Cin
     * RMS current.
     */
    private double cinEsrA;
    private double cinEsrB;
    private double ripplePeak;
    /**
     * Inductor valley and peak currents at the last operating point. The valley is 0 in
     * discontinuous conduction.
     */
    private double ripplePhaseLow;
    private double inductorDelta;
    /**
     * Switch RMS (A) and average (B) current, and inductor RMS (C) and average (D) current, from
     * computeCoefficients.
     */
    private double coutRippleA;
    private double coutRippleB;
    private double coutRippleC;
    private double coutRippleD;
    /**
     * Diode RMS (A) and average (B) currents.
     */
    private double diodeRippleA;
    private double diodeRippleB;
    /**
     * Output-capacitor current while the switch is on (A), at the end of the off interval (B) and
     * at its start (C); coutEsrRms holds its RMS value.
     */
    private double coutEsrA;
    private double coutEsrB;
    private double coutEsrC;
    /**
     * Input capacitance in farads. It is sized from cinRippleV at vinMin or set directly through
     * setSweep.
     */
    private double cinValue = 0.0d;
    private double coutEsrRms;
    private double coutValue = 0.0d;
    /**
     * Set to coutPoleTime whenever Cout or its ripple target changes, which places the ESR zero at
     * fsw until ESRcout is set directly.
     */
    private double esrCout = 0.0d;
    /**
     * Worst-case values over the Vinmax and Vinmin passes. They are cleared at the start of
     * updateOperatingPoint and raised by updateStats; peakCurrent holds the largest inductor RMS
     * current.
     */
    private double peakCurrent = 0.0d;
    /**
     * Inductor peak-to-peak ripple at vinMin (A) and vinMax (B), and the same ripple as a
     * percentage of average input current (C at vinMin, D at vinMax).
     */
    private double rippleA = 0.0d;
    private double rippleB = 0.0d;
    private double rippleC = 0.0d;
    private double rippleD = 0.0d;
    /**
     * Largest switch RMS current, largest inductor peak current, and the ripple that went with
     * that peak.
     */
    private double irmsMax = 0.0d;
    private double ipeakMax = 0.0d;
    private double irippleMax = 0.0d;
    private double diodeIavg = 0.0d;
    private double diodeIrms = 0.0d;
    private double diodePower = 0.0d;
    private double cinRippleMax = 0.0d;
    private double coutRippleMax = 0.0d;
    /**
     * Input power at the two input-voltage bounds. It is later divided by the voltage to give the
     * input current.
     */
    private double inputPowerAtVinMin = 0.0d;
    private double inputPowerAtVinMax = 0.0d;

    /**
     * Registers the six user inputs, each with a default text and two numeric bounds. Fsw is
     * entered in kHz and dImax in percent, as loadProperties scales them. The defaults give 4–6 V
     * in, 15 V at 1 A out, 600 kHz and 25 % ripple; the worked numbers in these comments use them.
     */
    BoostConverter(int txtCode) {
        super(ConverterType.BoostBasic, txtCode);
        AbstractMap props = getPropertySet();
        props.put("Vinmin", new Message(3, R.string.PwrInVinMin, "4", 0.1d, 10000.0d));
        props.put("Vinmax", new Message(3, R.string.PwrInVinMax, "6", 0.1d, 10000.0d));
        props.put("Vout", new Message(3, R.string.PwrInVout, "15", 1.0d, 10000.0d));
        props.put("Iout", new Message(3, R.string.PwrInIout, "1", 0.001d, 500.0d));
        props.put("Fsw", new Message(3, R.string.PwrConvInFswK, "600", 10.0d, 10000.0d));
        props.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "25", 1.0d, 200.0d));
    }

    /**
     * Formats duty, on-time, off-time, idle time and period for a waveform caption. Duty is
     * seriesA·fsw: in continuous conduction seriesA = D/fsw, so at 4 V in this prints about 74.2
     * %.
     */
    private String periodLabel() {
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5, UnitFormatter.formatPercentPlain(this.seriesA * this.fsw * 100.0d), UnitFormatter.formatSeconds(this.seriesA), UnitFormatter.formatSeconds(this.seriesB), UnitFormatter.formatSeconds(this.dcmTerm), UnitFormatter.formatSeconds(1.0d / this.fsw));
    }

    /**
     * Control-to-output response used when the OperatingPoint is enabled, evaluated at vinMin for
     * each frequency in Hz. Its parts are a gain numA = Vin/(scale·(1−D)²), an ESR zero at wEsr, a
     * zero whose time constant delay is negative because dutyMinusOne is below 0, and a
     * second-order denominator built from LC/(1−D)² and the damping term lo. Results go into the
     * caller's array, which must be at least as long as freq.
     */
    private Complex[] buildCcmResponse(double[] freq, Complex[] result, OperatingPoint opt) {
        double dutyM1 = dutyCycle(this.vinMin) - 1.0d;
        double dutyM1Sq = dutyM1 * dutyM1;
        double numA = this.vinMin / (opt.scale * dutyM1Sq);
        double wEsr = 1.0d / (this.esrCout * this.coutValue);
        double delay = this.iout * this.inductance / (this.vinMin * dutyM1);
        double lo = this.iout * this.inductance / (this.vout * dutyM1 * dutyM1);
        double hi = this.inductance * this.coutValue / dutyM1Sq;
        for (int i = 0; i < freq.length; i++) {
            // Converts the frequency from Hz to angular frequency.
            double wrhp = freq[i] * 6.283185307179586d;
            result[i] = new Complex(numA, numA * wrhp / wEsr).multiply(1.0d, delay * wrhp).divide(1.0d - wrhp * wrhp * hi, wrhp * lo);
        }
        return result;
    }

    /**
     * Input-capacitor waveform at input voltage last over three switching periods, one value per
     * frequencySamples time. The second array stays at the input voltage. The third array is
     * cinEsrA (average input minus peak, negative) at the two samples around each turn-off, and
     * cinEsrB (average input minus valley) everywhere else.
     */
    private WaveformStats cinModel(double last) {
        double[] freq = {last, last, last, last, last, last, last, last, last, last, last, last, last, last, last, last, last, last, last, last, last};
        double[] zimp = new double[21];
        zimp[0] = this.cinEsrB;
        zimp[1] = this.cinEsrB;
        zimp[2] = this.cinEsrA;
        zimp[3] = this.cinEsrA;
        zimp[4] = this.cinEsrB;
        zimp[5] = this.cinEsrB;
        zimp[6] = this.cinEsrB;
        zimp[7] = this.cinEsrB;
        zimp[8] = this.cinEsrA;
        zimp[9] = this.cinEsrA;
        zimp[10] = this.cinEsrB;
        zimp[11] = this.cinEsrB;
        zimp[12] = this.cinEsrB;
        zimp[13] = this.cinEsrB;
        zimp[14] = this.cinEsrA;
        zimp[15] = this.cinEsrA;
        zimp[16] = this.cinEsrB;
        zimp[17] = this.cinEsrB;
        zimp[18] = this.cinEsrB;
        zimp[19] = this.cinEsrB;
        zimp[20] = this.cinEsrA;
        return new WaveformStats(frequencySamples(), freq, zimp, periodLabel(), WaveformStats.voltageSummary("Cin", last, last), WaveformStats.currentSummary("Cin", this.cinEsrA, this.cinEsrB, this.ripplePeak, 0.0d));
    }

    /**
     * Output-capacitor waveform; it takes no input voltage because the node sits at vout. The
     * current is −Iout (coutEsrA) while the switch is on, peak−Iout (coutEsrC) just after each
     * turn-off, and valley−Iout (coutEsrB) later in the off interval.
     */
    private WaveformStats coutModel() {
        double[] freq = {this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout};
        double[] zimp = new double[21];
        zimp[0] = this.coutEsrA;
        zimp[1] = this.coutEsrA;
        zimp[2] = this.coutEsrA;
        zimp[3] = this.coutEsrC;
        zimp[4] = this.coutEsrB;
        zimp[5] = this.coutEsrB;
        zimp[6] = this.coutEsrB;
        zimp[7] = this.coutEsrA;
        zimp[8] = this.coutEsrA;
        zimp[9] = this.coutEsrC;
        zimp[10] = this.coutEsrB;
        zimp[11] = this.coutEsrB;
        zimp[12] = this.coutEsrB;
        zimp[13] = this.coutEsrA;
        zimp[14] = this.coutEsrA;
        zimp[15] = this.coutEsrC;
        zimp[16] = this.coutEsrB;
        zimp[17] = this.coutEsrB;
        zimp[18] = this.coutEsrB;
        zimp[19] = this.coutEsrA;
        zimp[20] = this.coutEsrA;
        return new WaveformStats(frequencySamples(), freq, zimp, periodLabel(), WaveformStats.voltageSummary("Cout", this.vout, this.vout), WaveformStats.currentSummary("Cout", this.coutEsrA, this.coutEsrC, this.coutEsrRms, 0.0d));
    }

    /**
     * Diode waveform. The voltage is −vout while the switch is on and the forward drop while
     * conducting; in discontinuous conduction it is last − vout during the idle interval. The
     * current jumps to the inductor peak at turn-off and falls to the valley in continuous
     * conduction, or to 0 in discontinuous conduction.
     */
    private WaveformStats diodeModel(double last) {
        double neg = -this.vout;
        double pos = last - this.vout;
        double[] freq;
        double[] volt;
        if (isContinuous()) {
            freq = new double[]{neg, neg, neg, this.diodeVoltage, this.diodeVoltage, this.diodeVoltage, this.diodeVoltage, neg, neg, this.diodeVoltage, this.diodeVoltage, this.diodeVoltage, this.diodeVoltage, neg, neg, this.diodeVoltage, this.diodeVoltage, this.diodeVoltage, this.diodeVoltage, neg, neg};
            volt = new double[]{0.0d, 0.0d, 0.0d, this.inductorDelta, this.ripplePhaseLow, this.ripplePhaseLow, this.ripplePhaseLow, 0.0d, 0.0d, this.inductorDelta, this.ripplePhaseLow, this.ripplePhaseLow, this.ripplePhaseLow, 0.0d, 0.0d, this.inductorDelta, this.ripplePhaseLow, this.ripplePhaseLow, this.ripplePhaseLow, 0.0d, 0.0d};
        } else {
            freq = new double[]{neg, neg, neg, this.diodeVoltage, this.diodeVoltage, pos, pos, neg, neg, this.diodeVoltage, this.diodeVoltage, pos, pos, neg, neg, this.diodeVoltage, this.diodeVoltage, pos, pos, neg, neg};
            volt = new double[]{0.0d, 0.0d, 0.0d, this.inductorDelta, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, this.inductorDelta, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, this.inductorDelta, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d};
        }
        return new WaveformStats(frequencySamples(), freq, volt, periodLabel(), WaveformStats.voltageSummary("D1", neg, this.diodeVoltage), WaveformStats.currentSummary("D1", this.ripplePhaseLow, this.inductorDelta, this.diodeRippleA, this.diodeRippleB));
    }

    /**
     * Inductor waveform. The voltage is the input voltage while on, and invert = Vin − Vout − Vd
     * while off (4 − 15 − 0.5 = −11.5 V at the defaults); in discontinuous conduction it is 0
     * while idle. The current ramps from valley to peak while on and back while off.
     */
    private WaveformStats inductorModel(double last) {
        double invert = (last - this.vout) - this.diodeVoltage;
        double[] freq;
        double[] current;
        if (isContinuous()) {
            freq = new double[]{last, last, last, invert, invert, invert, invert, last, last, invert, invert, invert, invert, last, last, invert, invert, invert, invert, last, last};
            current = new double[]{this.ripplePhaseLow, this.ripplePhaseLow, this.inductorDelta, this.inductorDelta, this.ripplePhaseLow, this.ripplePhaseLow, this.ripplePhaseLow, this.ripplePhaseLow, this.inductorDelta, this.inductorDelta, this.ripplePhaseLow, this.ripplePhaseLow, this.ripplePhaseLow, this.ripplePhaseLow, this.inductorDelta, this.inductorDelta, this.ripplePhaseLow, this.ripplePhaseLow, this.ripplePhaseLow, this.ripplePhaseLow, this.inductorDelta};
        } else {
            freq = new double[]{last, last, last, invert, invert, 0.0d, 0.0d, last, last, invert, invert, 0.0d, 0.0d, last, last, invert, invert, 0.0d, 0.0d, last, last};
            current = new double[]{0.0d, 0.0d, this.inductorDelta, this.inductorDelta, 0.0d, 0.0d, 0.0d, 0.0d, this.inductorDelta, this.inductorDelta, 0.0d, 0.0d, 0.0d, 0.0d, this.inductorDelta, this.inductorDelta, 0.0d, 0.0d, 0.0d, 0.0d, this.inductorDelta};
        }
        return new WaveformStats(frequencySamples(), freq, current, periodLabel(), WaveformStats.voltageSummary("L1", invert, last), WaveformStats.currentSummary("L1", this.ripplePhaseLow, this.inductorDelta, this.coutRippleC, this.coutRippleD));
    }

    /**
     * Switch waveform. The voltage is 0 while on, Vout+Vd while off, and the input voltage during
     * idle in discontinuous conduction. The current runs from valley to peak only while on and is
     * 0 otherwise.
     */
    private WaveformStats mosfetModel(double last) {
        double vin = reverseVoltage();
        double[] freq;
        double[] current;
        if (isContinuous()) {
            freq = new double[]{0.0d, 0.0d, 0.0d, vin, vin, vin, vin, 0.0d, 0.0d, vin, vin, vin, vin, 0.0d, 0.0d, vin, vin, vin, vin, 0.0d, 0.0d};
            current = new double[]{this.ripplePhaseLow, this.ripplePhaseLow, this.inductorDelta, 0.0d, 0.0d, 0.0d, 0.0d, this.ripplePhaseLow, this.inductorDelta, 0.0d, 0.0d, 0.0d, 0.0d, this.ripplePhaseLow, this.inductorDelta, 0.0d, 0.0d, 0.0d, 0.0d, this.ripplePhaseLow, this.inductorDelta};
        } else {
            freq = new double[]{0.0d, 0.0d, 0.0d, vin, vin, last, last, 0.0d, 0.0d, vin, vin, last, last, 0.0d, 0.0d, vin, vin, last, last, 0.0d, 0.0d};
            current = new double[]{0.0d, 0.0d, this.inductorDelta, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, this.inductorDelta, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, this.inductorDelta, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, this.inductorDelta};
        }
        return new WaveformStats(frequencySamples(), freq, current, periodLabel(), WaveformStats.voltageSummary("Q1", 0.0d, vin), WaveformStats.currentSummary("Q1", this.ripplePhaseLow, this.inductorDelta, this.coutRippleA, this.coutRippleB));
    }

    /**
     * True when the last computeCoefficients took the continuous branch, which sets dcmTerm to 0.
     * It is also true if a discontinuous idle time came out zero or negative.
     */
    private boolean isContinuous() {
        return this.dcmTerm <= 0.0d;
    }

    /**
     * Folds the current computeCoefficients results into the worst-case fields. ipeakMax and
     * irippleMax change together, and only on a strictly higher peak, so the reported ripple is
     * the one that belongs to the worst peak rather than the largest ripple seen. Diode power is
     * the forward drop times the average diode current: 0.5 V × 1 A = 0.5 W at the defaults.
     */
    private void updateStats() {
        this.peakCurrent = Math.max(this.peakCurrent, this.coutRippleC);
        this.irmsMax = Math.max(this.irmsMax, this.coutRippleA);
        if (this.ipeakMax < this.inductorDelta) {
            this.ipeakMax = this.inductorDelta;
            this.irippleMax = this.inductorDelta - this.ripplePhaseLow;
        }
        this.diodeIavg = Math.max(this.diodeIavg, this.diodeRippleB);
        this.diodeIrms = Math.max(this.diodeIrms, this.diodeRippleA);
        this.diodePower = Math.max(this.diodePower, this.diodeVoltage * this.diodeRippleB);
        this.cinRippleMax = Math.max(this.cinRippleMax, this.ripplePeak);
        this.coutRippleMax = Math.max(this.coutRippleMax, this.coutEsrRms);
    }

    private void updateOperatingPoint() {
        // The clearing is needed because updateStats only ever raises these fields; without it,
        // maxima from a previous design would survive.
        this.peakCurrent = 0.0d;
        this.rippleA = 0.0d;
        this.rippleB = 0.0d;
        this.rippleC = 0.0d;
        this.rippleD = 0.0d;
        this.irmsMax = 0.0d;
        this.ipeakMax = 0.0d;
        this.irippleMax = 0.0d;
        this.diodeIavg = 0.0d;
        this.diodeIrms = 0.0d;
        this.diodePower = 0.0d;
        this.cinRippleMax = 0.0d;
        this.coutRippleMax = 0.0d;
        this.inputPowerAtVinMin = 0.0d;
        this.inputPowerAtVinMax = 0.0d;
        // Run at Vinmax first and at Vinmin last. The fields left by the Vinmin pass (duty,
        // ripple, inputPowerAtVinMin) feed the capacitor sizing below, and later fillSweep and
        // getInitialValues.
        computeCoefficients(this.vinMax, this.iout);
        this.inputPowerAtVinMax = this.inputPower;
        this.rippleB = this.inductorDelta - this.ripplePhaseLow;
        // Ripple as a percentage of the average input current Pin/Vin. At 6 V with the defaults:
        // 0.646 A ripple over 15.5 W / 6 V = 2.58 A gives 25 %, the dImax target.
        this.rippleD = (this.rippleB * 100.0d) / (this.inputPowerAtVinMax / this.vinMax);
        updateStats();
        computeCoefficients(this.vinMin, this.iout);
        this.inputPowerAtVinMin = this.inputPower;
        this.rippleA = this.inductorDelta - this.ripplePhaseLow;
        this.rippleC = (this.rippleA * 100.0d) / (this.inputPowerAtVinMin / this.vinMin);
        updateStats();
        // Capacitor sizing uses the vinMin duty: Cout = Iout·D/(fsw·ΔVout) and Cin =
        // Iin·D/(ΔVin·fsw). At the defaults, Cout = 1 × 0.742/(600 kHz × 0.15 V) ≈ 8.24 µF and Cin
        // = 3.875 × 0.742/(0.04 V × 600 kHz) ≈ 120 µF.
        double duty = dutyCycle(this.vinMin);
        this.coutValue = (this.iout * duty) / (this.fsw * this.coutRippleV);
        this.cinValue = (loadImpedance(this.vinMin, this.iout) * duty) / (this.cinRippleV * this.fsw);
        // Reactance of Cout at fsw, about 32 mΩ at the defaults.
        this.esrCout = coutPoleTime();
    }

    /**
     * Solves one operating point at input voltage rin and output current iout; the iout parameter
     * shadows the field, so createParameter can evaluate other loads. rippleCurrent is
     * Vin·D/(fsw·L), the continuous-conduction peak-to-peak ripple. Example: 4 V with L = 9.49 µH
     * gives 0.521 A.
     */
    private void computeCoefficients(double rin, double iout) {
        double inputAvg = loadImpedance(rin, iout);
        double rippleCurrent = (this.vout + this.diodeVoltage - rin) * rin / (this.fsw * this.inductance * (this.vout + this.diodeVoltage));
        double cinAtPeak;
        double coutOffStart;
        double diodeRms;
        double cinRms;
        double cinAtValley;
        double peak;
        double coutRms;
        double coutOn;
        double diodeAvg;
        double switchRms;
        double switchAvg;
        double inductorRms;
        double coutOffEnd;
        double inductorAvg;
        double valley;
        // Continuous conduction while the ripple stays below twice the average inductor current
        if (rippleCurrent <= inputAvg + inputAvg) {
            // Defaults at 4 V: average 3.875 A, half ripple 0.26 A, so the valley is about 3.61 A
            // and the peak about 4.14 A.
            double duty = dutyCycle(rin);
            double offDuty = 1.0d - duty;
            double halfRipple = rippleCurrent * 0.5d;
            valley = inputAvg - halfRipple;
            peak = halfRipple + inputAvg;
            inductorAvg = (valley + peak) * 0.5d;
            switchAvg = inductorAvg * duty;
            // rampMeanSquare gives the mean square of the valley-to-peak ramp. The switch takes a
            // D share of it, the diode a 1−D share, and the inductor all of it.
            double rampSquare = FeedbackTuner.rampMeanSquare(valley, peak);
            switchRms = Math.sqrt(duty * rampSquare);
            diodeAvg = inductorAvg * offDuty;
            diodeRms = Math.sqrt(offDuty * rampSquare);
            inductorRms = Math.sqrt(rampSquare);
            // The input capacitor carries the average input current minus the inductor current:
            // positive at the valley, negative at the peak.
            cinAtValley = inputAvg - valley;
            cinAtPeak = inputAvg - peak;
            cinRms = Math.sqrt(FeedbackTuner.rampMeanSquare(cinAtPeak, cinAtValley) * duty + FeedbackTuner.rampMeanSquare(cinAtPeak, cinAtValley) * offDuty);
            // The output capacitor supplies −Iout while the switch is on, and carries inductor
            // current minus load current while it is off.
            coutOn = -iout;
            coutOffStart = peak - iout;
            coutOffEnd = valley - iout;
            coutRms = Math.sqrt(duty * coutOn * coutOn + FeedbackTuner.rampMeanSquare(coutOffEnd, coutOffStart) * offDuty);
            this.seriesA = duty / this.fsw;
            this.seriesB = offDuty / this.fsw;
            this.dcmTerm = 0.0d;
        } else {
            // Discontinuous conduction: on, off and idle intervals
            double onTime = Math.sqrt(2.0d * iout * this.inductance * (this.vout + this.diodeVoltage - rin) / (this.fsw * rin * rin));
            // Volt-second balance reduces to onTime·Vin/(Vout+Vd−Vin): about 0.166 µs in the
            // example. idleTime is the remainder of the 1.667 µs period, about 1.02 µs.
            double offTime = (this.vout + this.diodeVoltage) * onTime / (this.vout + this.diodeVoltage - rin) - onTime;
            double idleTime = 1.0d / this.fsw - onTime - offTime;
            double onDuty = onTime * this.fsw;
            double offDuty = offTime * this.fsw;
            double idleDuty = this.fsw * idleTime;
            // Peak current Vin·onTime/L is about 0.201 A in the example. halfPeak × (onDuty +
            // offDuty) gives back the 0.039 A average input current.
            peak = rin * onTime / this.inductance;
            double halfPeak = 0.5d * peak;
            switchAvg = halfPeak * onDuty;
            double rampSquare = FeedbackTuner.rampMeanSquareFromZero(peak);
            switchRms = Math.sqrt(onDuty * rampSquare);
            diodeAvg = halfPeak * offDuty;
            diodeRms = Math.sqrt(offDuty * rampSquare);
            double activeDuty = onDuty + offDuty;
            inductorAvg = halfPeak * activeDuty;
            inductorRms = Math.sqrt(activeDuty * rampSquare);
            cinAtPeak = inputAvg - peak;
            cinRms = Math.sqrt(FeedbackTuner.rampMeanSquare(cinAtPeak, inputAvg) * onDuty + FeedbackTuner.rampMeanSquare(cinAtPeak, inputAvg) * offDuty + idleDuty * inputAvg * inputAvg);
            // Only the off interval carries inductor current into Cout; the on and idle intervals
            // both see −Iout.
            coutOffEnd = -iout;
            coutOffStart = peak - iout;
            coutRms = Math.sqrt((onDuty + idleDuty) * coutOffEnd * coutOffEnd + offDuty * FeedbackTuner.rampMeanSquare(coutOffEnd, coutOffStart));
            this.seriesA = onTime;
            this.seriesB = offTime;
            this.dcmTerm = idleTime;
            coutOn = coutOffEnd;
            cinAtValley = inputAvg;
            // A valley of 0 makes the waveform builders start each ramp from zero.
            valley = 0.0d;
        }
        // Output power plus the diode's conduction loss. updateOperatingPoint divides it by Vin to
        // get input current.
        this.inputPower = (this.vout * iout) + (this.diodeVoltage * diodeAvg);
        // These assignments define what each shared field holds; updateStats, the waveform
        // builders and frequencySamples read them.
        this.cinEsrA = cinAtPeak;
        this.cinEsrB = cinAtValley;
        this.ripplePeak = cinRms;
        this.ripplePhaseLow = valley;
        this.inductorDelta = peak;
        this.coutRippleA = switchRms;
        this.coutRippleB = switchAvg;
        this.coutRippleC = inductorRms;
        this.coutRippleD = inductorAvg;
        this.diodeRippleA = diodeRms;
        this.diodeRippleB = diodeAvg;
        this.coutEsrA = coutOn;
        this.coutEsrB = coutOffEnd;
        this.coutEsrC = coutOffStart;
        this.coutEsrRms = coutRms;
    }

    /**
     * Target frequency: the lower of fsw/12 and one sixth of the RHP zero. At the defaults this is
     * min(50 kHz, 17.3 kHz / 6) ≈ 2.89 kHz.
     */
    private double esrLimit(double rhpZero) {
        return Math.min(this.fsw / 12.0d, rhpZero / 6.0d);
    }

    /**
     * Static schematic drawn at fixed canvas coordinates. The part names Q1, D1, Cin, Cout,
     * ESRcout and L1 match the keys used by findProperty and listProperties. It also adds three
     * grounds, the power rail at y = 300 and junction dots at the nodes.
     */
    static ArrayList buildSchematicLayout() {
        ArrayList shapes = new ArrayList<>();
        shapes.add(new CompositeShape(325.0f, 175.0f, Shape.nMosfet, "Q1", 35.0f, 30.0f, 35.0f, 10.0f));
        shapes.add(new CompositeShape(450.0f, 300.0f, Shape.diode, "D1", 0.0f, 25.0f, 10.0f, -40.0f, 2, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 12.0f, -60.0f, 2), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 12.0f, -80.0f, 2)}));
        shapes.add(new CompositeShape(50.0f, 275.0f, Shape.capacitorVertical, "Cin", -40.0f, 0.0f, 10.0f, 0.0f, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -60.0f)}));
        shapes.add(new CompositeShape(625.0f, 275.0f, Shape.capacitorVertical, "Cout", -55.0f, 0.0f, 10.0f, 0.0f, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -60.0f)}));
        shapes.add(new CompositeShape(625.0f, 200.0f, Shape.resistorVertical, "ESRcout", 20.0f, -20.0f, 20.0f, -40.0f));
        shapes.add(new CompositeShape(200.0f, 300.0f, Shape.inductorHorizontal, "L1", 0.0f, 20.0f, 30.0f, 20.0f, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0.0f, -30.0f), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0.0f, -50.0f)}));
        shapes.add(new CompositeShape(50.0f, 225.0f, Shape.ground));
        shapes.add(new CompositeShape(350.0f, 150.0f, Shape.ground));
        shapes.add(new CompositeShape(625.0f, 125.0f, Shape.ground));
        shapes.add(new Line(new float[]{0.0f, 175.0f}, new float[]{300.0f, 300.0f}));
        shapes.add(new Line(new float[]{325.0f, 425.0f}, new float[]{300.0f, 300.0f}));
        shapes.add(new Line(new float[]{350.0f, 350.0f}, new float[]{250.0f, 300.0f}));
        shapes.add(new Line(new float[]{500.0f, 725.0f}, new float[]{300.0f, 300.0f}));
        shapes.add(new Junction(50.0f, 300.0f));
        shapes.add(new Junction(350.0f, 300.0f));
        shapes.add(new Junction(625.0f, 300.0f));
        return shapes;
    }

    /**
     * Average input current for input voltage rin and output current p, from power balance
     * including the diode: p·(Vout+Vd)/Vin. Example: 1 A × 15.5 V / 4 V = 3.875 A.
     */
    private double loadImpedance(double rin, double p) {
        return (p * (this.vout + this.diodeVoltage)) / rin;
    }

    /**
     * Reactance of Cin at fsw, 1/(2π·fsw·C), which listProperties shows as Cin's ESR. About 2.2 mΩ
     * at the defaults.
     */
    private double cinPoleTime() {
        return 1.0d / (this.fsw * 6.283185307179586d * this.cinValue);
    }

    /**
     * The same for Cout, about 32 mΩ at the defaults; it becomes esrCout.
     */
    private double coutPoleTime() {
        return 1.0d / (this.fsw * 6.283185307179586d * this.coutValue);
    }

    /**
     * Control-to-output response used when the OperatingPoint is not enabled, at vinMin; opt.limit
     * and opt.threshold enter through rstop and rippleFactor. The numerator is a quadratic in jω
     * times the ESR zero, and the denominator is cubic: nL − ω²·dL + j(ω·dC − ω³·dCL).
     * getInitialValues repeats the same coefficient algebra up to dC, so any change here must be
     * mirrored there.
     */
    private Complex[] fillSweep(double[] freq, Complex[] result, OperatingPoint opt) {
        double duty = dutyCycle(this.vinMin);
        double rstop = this.vinMin / (opt.limit * this.inductance);
        double wEsr = 1.0d / (this.coutValue * this.esrCout);
        // Load resistance Vout/Iout, 15 Ω at the defaults; it enters as its reciprocal.
        double delay = this.vout / this.iout;
        double gm = -(this.inputPowerAtVinMin / this.vinMin);
        double rload = -(this.vout + this.diodeVoltage);
        double offDuty = 1.0d - duty;
        double nH = rippleFactor(opt) * offDuty / rstop + 0.5d - duty;
        double hi = 1.0d / (this.inductance * 3.141592653589793d * 3.141592653589793d * this.fsw * this.fsw);
        double lo2 = nH / (this.fsw * this.inductance);
        double hi2 = gm / rload;
        double gainDuty = lo2 * duty;
        double numB = hi2 - gainDuty;
        double offsetTerm = gainDuty - offDuty * duty / (this.fsw * 2.0d * this.inductance);
        double numA = (offsetTerm - hi2) * duty;
        double de_esr = -opt.limit;
        double de_wl = -opt.limit * duty;
        double numC = de_wl - de_esr;
        double de_c = de_wl * lo2 * this.inductance + de_esr * numB * this.inductance;
        double de_l = de_wl * hi * this.inductance;
        double nL = numA + lo2 - offsetTerm + numB + 1.0d / delay;
        double dC = this.coutValue + hi + lo2 * numA * this.inductance + lo2 * this.inductance / delay + numB * offsetTerm * this.inductance;
        double dL = lo2 * this.coutValue * this.inductance + numA * hi * this.inductance + hi * this.inductance / delay;
        double dCL = this.coutValue * hi * this.inductance;
        for (int i = 0; i < freq.length; i++) {
            double wrhp = freq[i] * 6.283185307179586d;
            double w2 = wrhp * wrhp;
            result[i] = new Complex(numC - w2 * de_l, wrhp * de_c).multiply(1.0d, wrhp / wEsr).divide(nL - w2 * dL, wrhp * dC - wrhp * w2 * dCL);
        }
        return result;
    }

    /**
     * Continuous-conduction duty for input voltage r: (Vout+Vd−Vin)/(Vout+Vd). At the defaults, 4
     * V gives 0.742 and 6 V gives 0.613. The result would be zero or negative for an input at or
     * above Vout+Vd, which loadProperties and setSweep rule out for vinMax.
     */
    private double dutyCycle(double r) {
        return ((this.vout + this.diodeVoltage) - r) / (this.vout + this.diodeVoltage);
    }

    /**
     * threshold·Vout/(L·limit); getUnit formats the result in volts.
     */
    private double rippleFactor(OperatingPoint opt) {
        return (opt.threshold * this.vout) / (this.inductance * opt.limit);
    }

    /**
     * Right-half-plane zero Vin(1−D)/(2π·L·Iout) at vinMin, where both Vin and 1−D are smallest.
     * At the defaults: 4 × 0.258/(2π × 9.49 µH × 1 A) ≈ 17.3 kHz.
     */
    private double rhpZeroFreq() {
        return (this.vinMin * (1.0d - dutyCycle(this.vinMin))) / ((this.inductance * 6.283185307179586d) * this.iout);
    }

    /**
     * Load resistance at the continuous/discontinuous boundary at vinMax: 2·fsw·L/(D(1−D)²). At
     * the defaults: 11.39/(0.613 × 0.150) ≈ 124 Ω, about 0.12 A at 15 V.
     */
    private double minLoadResistance() {
        double maxDuty = dutyCycle(this.vinMax);
        return (this.fsw * 2.0d) * this.inductance / (maxDuty * (1.0d - maxDuty) * (1.0d - maxDuty));
    }

    private double outputPower() {
        return this.vout * this.iout;
    }

    /**
     * Voltage across the off switch and the reversed diode, Vout+Vd.
     */
    private double reverseVoltage() {
        return this.vout + this.diodeVoltage;
    }

    // Time points just before and after every switching edge
    private double[] frequencySamples() {
        // Samples come in pairs 1 ns either side of turn-off, the end of off-time and the period
        // end, repeated over three periods. They start at 0 and end just before the fourth
        // turn-off, giving 21 points to match the waveform arrays. In continuous conduction the
        // idle time is 0, so the end-of-off-time and period-end pairs fall at the same instants.
        double onTime = this.seriesA;
        double offTime = this.seriesB;
        double idleTime = this.dcmTerm;
        double onOff = onTime + offTime;
        double period = idleTime + onOff;
        double twoPeriods = period + period;
        double[] samples = new double[21];
        samples[0] = 0.0d;
        samples[1] = 1.0E-9d;
        samples[2] = onTime - 1.0E-9d;
        samples[3] = onTime + 1.0E-9d;
        samples[4] = onOff - 1.0E-9d;
        samples[5] = onOff + 1.0E-9d;
        samples[6] = period - 1.0E-9d;
        samples[7] = period + 1.0E-9d;
        double secondOn = period + onTime;
        samples[8] = secondOn - 1.0E-9d;
        samples[9] = secondOn + 1.0E-9d;
        double secondOff = secondOn + offTime;
        samples[10] = secondOff - 1.0E-9d;
        samples[11] = secondOff + 1.0E-9d;
        samples[12] = twoPeriods - 1.0E-9d;
        samples[13] = twoPeriods + 1.0E-9d;
        double thirdOn = twoPeriods + onTime;
        samples[14] = thirdOn - 1.0E-9d;
        samples[15] = thirdOn + 1.0E-9d;
        double thirdOff = thirdOn + offTime;
        samples[16] = thirdOff - 1.0E-9d;
        samples[17] = thirdOff + 1.0E-9d;
        double threePeriods = twoPeriods + period;
        samples[18] = threePeriods - 1.0E-9d;
        samples[19] = threePeriods + 1.0E-9d;
        samples[20] = threePeriods + onTime - 1.0E-9d;
        return samples;
    }

    @Override
    public final Complex[] solveStep(OperatingPoint o, double[] f, Complex[] r) {
        // Fills and returns r using the enabled-mode model or the other one.
        return o.enabled ? buildCcmResponse(f, r, o) : fillSweep(f, r, o);
    }

    @Override
    public final String[] getNodeNames(OperatingPoint o) {
        // Labels given in the same order as the two frequencies getLimits returns.
        return new String[]{"Fz.esr", "Frhpz"};
    }

    @Override
    public final Characteristics getComponent(OperatingPoint o) {
        // Evaluates the plant at the target frequency zesr; r is the inverse of its magnitude, so
        // r·|G| = 1 there. The other values are 75 % of getInitialValues' frequency and 75 % of
        // the RHP zero, plus, in the enabled case, a repeat of the first and twice the RHP zero.
        double zesr = esrLimit(rhpZeroFreq());
        double r = 1.0d / solveStep(o, new double[]{zesr}, new Complex[1])[0].abs();
        double uvlo_rise = getInitialValues(o)[0] * 0.75d;
        double rhpZ = rhpZeroFreq();
        return o.enabled ? new Characteristics(zesr, r, uvlo_rise, 0.75d * rhpZ, uvlo_rise, rhpZ * 2.0d) : new Characteristics(zesr, r, uvlo_rise, 0.75d * rhpZ);
    }

    @Override
    public final String getUnit(OperatingPoint o) {
        // Both captions show Vinmin and Iout. The enabled one adds o.scale in volts; the other
        // adds o.limit in amperes, o.threshold as a percentage and rippleFactor in volts.
        if (o.enabled) {
            return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.loadString(R.string.PwrLblCCM), UnitFormatter.formatVolt(this.vinMin), UnitFormatter.formatAmpere(this.iout), UnitFormatter.formatVolt(o.scale));
        }
        return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.loadString(R.string.PwrLblCCM), UnitFormatter.formatVolt(this.vinMin), UnitFormatter.formatAmpere(this.iout), UnitFormatter.formatAmpere(o.limit), UnitFormatter.formatPercentPlain(o.threshold * 100.0d), UnitFormatter.formatVolt(rippleFactor(o)));
    }

    @Override
    public final double getMinimum() {
        return this.iout;
    }

    @Override
    public final Component findProperty(String key, boolean full) {
        // Returns the editable value for one schematic key, or null for any other key. Vu and Zc
        // both map to zcResistance, and L1 carries inductanceMin and the current inductance as its
        // two values.
        switch (key) {
            case "ESRcout": {
                double d = this.esrCout;
                return new Component(this, key, 1, d, d);
            }
            case "D1": {
                double d = this.diodeVoltage;
                return new Component(this, key, -11, d, d);
            }
            case "L1": {
                double d3 = this.inductanceMin;
                double d4 = this.inductance;
                return new Component(this, key, 8, d3, d4);
            }
            case "Q1": {
                String s2 = TheApp.loadString(R.string.LblFETn);
                return new Component(this, key, -48, s2).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(reverseVoltage())).addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(this.irmsMax)).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.ipeakMax)).addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(this.irippleMax));
            }
            case "Ri": {
                String s3 = TheApp.loadString(R.string.PwrLblRippleV);
                double d7 = this.cinRippleV;
                return new Component(this, key, s3, -11, d7, d7);
            }
            case "Ro": {
                String s4 = TheApp.loadString(R.string.PwrLblRippleV);
                double d8 = this.coutRippleV;
                return new Component(this, key, s4, -11, d8, d8);
            }
            case "Vu":
            case "Zc": {
                String s5 = TheApp.loadString(R.string.PwrLblFc);
                double d9 = this.zcResistance;
                return new Component(this, key, s5, -18, d9, d9);
            }
            case "Cin": {
                double d5 = this.cinValue;
                return new Component(this, key, 5, d5, d5);
            }
            case "Cout": {
                double d6 = this.coutValue;
                return new Component(this, key, 5, d6, d6);
            }
            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean draft) {
        // Built from the worst-case fields that updateOperatingPoint leaves, so it reflects the
        // last full recompute, not the last createParameter call. The Q1 and D1 summaries are
        // voltage/current/current strings.
        ArrayList<Component> list = new ArrayList<>();
        String s = UnitFormatter.formatVolt(reverseVoltage()) + "/" + UnitFormatter.formatAmpere(this.irmsMax) + "/" + UnitFormatter.formatAmpere(this.ipeakMax);
        list.add(new Component(this, "Q1", 46, s).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(reverseVoltage())).addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(this.irmsMax)).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.ipeakMax)).addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(this.irippleMax)));
        String s2 = UnitFormatter.formatVolt(reverseVoltage()) + "/" + UnitFormatter.formatAmpere(this.diodeIavg) + "/" + UnitFormatter.formatAmpere(this.ipeakMax);
        list.add(new Component(this, "D1", 43, s2).addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(this.diodeVoltage)).addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(reverseVoltage())).addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(this.diodeIavg)).addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(this.diodeIrms)).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.ipeakMax)).addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(this.diodePower)));
        double d = this.cinValue;
        // The capacitor voltage rating is the nominal voltage plus half the ripple target: 6 +
        // 0.02 = 6.02 V for Cin at the defaults.
        list.add(new Component(this, "Cin", 5, d, d).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(this.vinMax + (this.cinRippleV * 0.5d))).addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(this.cinRippleMax)).addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(cinPoleTime())));
        double d2 = this.coutValue;
        list.add(new Component(this, "Cout", 5, d2, d2).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(this.vout + (this.coutRippleV * 0.5d))).addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(this.coutRippleMax)).addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(this.esrCout)));
        double d3 = this.inductanceMin;
        double d4 = this.inductance;
        list.add(new Component(this, "L1", 8, d3, d4).addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(this.peakCurrent)).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.ipeakMax)));
        String s3 = UnitFormatter.formatVolt(this.vinMin) + "…" + UnitFormatter.formatVolt(this.vinMax);
        list.add(new Component(this, "Vi", -49, s3));
        // Input current range from the stored powers: 3.875 A at 4 V down to 2.58 A at 6 V at the
        // defaults.
        String s4 = UnitFormatter.formatAmpere(this.inputPowerAtVinMin / this.vinMin) + "…" + UnitFormatter.formatAmpere(this.inputPowerAtVinMax / this.vinMax);
        list.add(new Component(this, "Ii", -49, s4));
        String s5 = UnitFormatter.formatWatt(this.inputPowerAtVinMin) + "…" + UnitFormatter.formatWatt(this.inputPowerAtVinMax);
        list.add(new Component(this, "Pi", -49, s5));
        String s6 = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(this.cinRippleV));
        list.add(new Component(this, "Ri", -49, s6));
        String s7 = UnitFormatter.formatVolt(this.vout);
        list.add(new Component(this, "Vo", -49, s7));
        String s8 = UnitFormatter.formatAmpere(this.iout);
        list.add(new Component(this, "Io", -49, s8));
        String s9 = UnitFormatter.formatWatt(outputPower());
        list.add(new Component(this, "Po", -49, s9));
        String s10 = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(this.coutRippleV));
        list.add(new Component(this, "Ro", -49, s10));
        // Zc and Vu treat zcResistance as a frequency and evaluate FeedbackTuner's impedance and
        // load-step figures there, using Cout and esrCout.
        double rhpZ = this.zcResistance;
        String frz = UnitFormatter.formatHertz(rhpZ);
        String s11 = String.format("%s @ %s", UnitFormatter.formatResistance(FeedbackTuner.outputImpedance(rhpZ, this.coutValue, this.esrCout)), frz);
        list.add(new Component(this, "Zc", -49, s11));
        String s12 = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(rhpZ, this.iout, this.coutValue, this.esrCout)), UnitFormatter.formatAmpere(this.iout), frz);
        list.add(new Component(this, "Vu", -49, s12));
        String s13 = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(this.fsw));
        list.add(new Component(this, "Fsw", -49, s13));
        String s14 = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0d / this.fsw));
        list.add(new Component(this, "T", -49, s14));
        // Dmin comes from vinMax and Dmax from vinMin, each shown with its on-time and off-time.
        double d5 = dutyCycle(this.vinMax);
        String s15 = TheApp.formatString(R.string.PwrConvSchDCmin3, UnitFormatter.formatPercentPlain(d5 * 100.0d), UnitFormatter.formatSeconds(d5 / this.fsw), UnitFormatter.formatSeconds((1.0d - d5) / this.fsw));
        list.add(new Component(this, "Dmin", -49, s15));
        double d6 = dutyCycle(this.vinMin);
        String s16 = TheApp.formatString(R.string.PwrConvSchDCmax3, UnitFormatter.formatPercentPlain(100.0d * d6), UnitFormatter.formatSeconds(d6 / this.fsw), UnitFormatter.formatSeconds((1.0d - d6) / this.fsw));
        list.add(new Component(this, "Dmax", -49, s16));
        String s17 = TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmpere(this.rippleA), UnitFormatter.formatAmpere(this.rippleB), UnitFormatter.formatPercentPlain(this.rippleC), UnitFormatter.formatPercentPlain(this.rippleD));
        list.add(new Component(this, "Ir", -49, s17));
        return list;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{new float[]{1.0f, 1.0f}, new float[]{1.0f, 1.0f}, new float[]{1.0f, 1.0f}};
    }

    @Override
    public final ArrayList listElements(boolean draft) {
        // Summary rows: a fixed mode string, the duty range, the boundary load with its current,
        // and the RHP zero at vinMin.
        ArrayList<StringPair> list = new ArrayList<>();
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(R.string.PwrConvCCM)));
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatScientific(dutyCycle(this.vinMax)), UnitFormatter.formatScientific(dutyCycle(this.vinMin)))));
        double rloadMin = minLoadResistance();
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad), UnitFormatter.formatResistance(rloadMin) + " / " + UnitFormatter.formatAmpere(this.vout / rloadMin)));
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvMinRHPZ), UnitFormatter.formatHertz(rhpZeroFreq())));
        return list;
    }

    @Override
    public final ArrayList listChildren(boolean draft) {
        // Adds the schematic, the FeedbackTuner plots, two frame lines and text labels keyed by
        // the same names that listProperties emits.
        ArrayList list = buildSchematicLayout();
        FeedbackTuner.plotSettling(list, 200.0f, 350.0f);
        FeedbackTuner.plotCurrentDelay(list, 425.0f, 350.0f);
        FeedbackTuner.plotVoltageDrop(list, 300.0f, 75.0f);
        list.add(new Line(Shape.colorFrame, new float[]{675.0f, 725.0f}, new float[]{15.0f, 15.0f}));
        list.add(new Line(Shape.colorFrame, new float[]{675.0f, 725.0f}, new float[]{-10.0f, -10.0f}));
        FeedbackTuner.plotSettling(list, 600.0f, -10.0f);
        list.add(new TextLabel("Vi", 0.0f, 350.0f));
        list.add(new TextLabel("Ii", 0.0f, 330.0f));
        list.add(new TextLabel("Pi", 0.0f, 310.0f));
        list.add(new TextLabel("Ri", 0.0f, 150.0f));
        list.add(new TextLabel("Vo", 625.0f, 350.0f));
        list.add(new TextLabel("Io", 625.0f, 330.0f));
        list.add(new TextLabel("Po", 625.0f, 310.0f));
        list.add(new TextLabel("Zc", 610.0f, 125.0f, 1));
        list.add(new TextLabel("Vu", 725.0f, 50.0f, 1));
        list.add(new TextLabel("Ro", 725.0f, 25.0f, 1));
        list.add(new TextLabel("Fsw", 50.0f, 100.0f));
        list.add(new TextLabel("T", 50.0f, 75.0f));
        list.add(new TextLabel("Dmin", 50.0f, 25.0f));
        list.add(new TextLabel("Dmax", 50.0f, 0.0f));
        list.add(new TextLabel("Ir", 50.0f, -25.0f));
        return list;
    }

    @Override
    public final void computeAll(double[] c, double[] r, double[] w) {
        // Sizes L so that continuous-conduction ripple at vinMax equals dImaxFraction of the
        // average input current there: L = Vin·D/(fsw·ΔI). At the defaults: 6 × 0.613/(600 kHz ×
        // 0.25 × 2.583 A) ≈ 9.49 µH. inductanceMin takes the same value and bounds later L1 edits,
        // and any earlier L1 override is replaced.
        double vinMax = this.vinMax;
        double avgInputCurrent = (this.vout + this.diodeVoltage) * this.iout / vinMax;
        this.inductance = vinMax * dutyCycle(vinMax) / (this.fsw * this.dImaxFraction * avgInputCurrent);
        this.inductanceMin = this.inductance;
        updateOperatingPoint();
        this.zcResistance = esrLimit(rhpZeroFreq());
    }

    @Override
    public final String[] getNames() {
        return new String[]{"Q1", "D1", "L1", "Cout", "Cin"};
    }

    @Override
    public final void setValue(String name, double value) throws CalcException {
        // Always throws; values are changed through setSweep instead.
        throw new CalcException();
    }

    @Override
    public final String[] getValueLabels(OperatingPoint o) {
        return new String[]{"Fp"};
    }

    @Override
    public final void setSweep(String name, double value, double[] c, double[] r, double[] w) throws CalcException {
        // Every name, including unknown ones, must be positive. Each case keeps its paired
        // quantity consistent: a capacitor value and its ripple target recompute each other. A
        // Cout or Ro change also resets esrCout to coutPoleTime, which drops an earlier ESRcout
        // edit.
        if (value <= 0.0d) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "ESRcout":
                this.esrCout = value;
                break;
            case "D1":
                // With Vinmax at 6 V and Vout at 15 V, the forward drop must stay below 9 V.
                // computeAll then resizes L and both capacitors from the ripple targets.
                if (this.vinMax + value >= this.vout) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(this.vout - this.vinMax)));
                }
                this.diodeVoltage = value;
                computeAll(c, r, w);
                break;
            case "L1":
                // L1 can only grow beyond the computed minimum. updateOperatingPoint then resizes
                // Cin, Cout and esrCout from the ripple targets.
                if (value < this.inductanceMin) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(this.inductanceMin)));
                }
                this.inductance = value;
                updateOperatingPoint();
                break;
            case "Ri":
                // The input ripple must stay below half of vinMin, 2 V at the defaults.
                if (value >= this.vinMin * 0.5d) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(this.vinMin * 0.5d)));
                }
                this.cinRippleV = value;
                this.cinValue = (loadImpedance(this.vinMin, this.iout) * dutyCycle(this.vinMin)) / (this.cinRippleV * this.fsw);
                break;
            case "Ro":
                // The output ripple must stay below half of Vout, 7.5 V at the defaults.
                if (value >= this.vout * 0.5d) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(this.vout * 0.5d)));
                }
                this.coutRippleV = value;
                this.coutValue = (this.iout * dutyCycle(this.vinMin)) / (this.fsw * this.coutRippleV);
                this.esrCout = coutPoleTime();
                break;
            case "Vu":
            case "Zc":
                // Stored as is; nothing else depends on it.
                this.zcResistance = value;
                break;
            case "Cin":
                this.cinValue = value;
                this.cinRippleV = (loadImpedance(this.vinMin, this.iout) * dutyCycle(this.vinMin)) / (this.cinValue * this.fsw);
                break;
            case "Cout":
                this.coutValue = value;
                this.coutRippleV = (this.iout * dutyCycle(this.vinMin)) / (this.fsw * this.coutValue);
                this.esrCout = coutPoleTime();
                break;
            default:
                break;
        }
    }

    @Override
    public final double getStep() {
        return this.vinMin;
    }

    @Override
    public final void sweepAll(double[] step, double[] freq, double[] step2) {
    }

    @Override
    public final void loadProperties(ParamMap p) throws CalcException {
        this.vinMin = p.getDouble("Vinmin");
        this.vinMax = p.getDouble("Vinmax");
        this.vout = p.getDouble("Vout");
        this.iout = p.getDouble("Iout");
        this.dImaxFraction = p.getDouble("dImax") / 100.0d;
        this.fsw = p.getDouble("Fsw") * 1000.0d;
        // The forward drop is defaulted only when none is set yet, so a D1 value from setSweep
        // survives a reload. The default is 0.5 V, or 0.05 V when Iout is 3 A or more.
        if (this.diodeVoltage <= 0.0d) {
            this.diodeVoltage = 0.5d;
            if (this.iout >= 3.0d) {
                this.diodeVoltage = 0.05d;
            }
        }
        double vinMin = this.vinMin;
        // Both ripple targets reset to 1 % on every load: 0.04 V and 0.15 V at the defaults.
        this.cinRippleV = Math.min(vinMin, this.vinMax) * 0.01d;
        this.coutRippleV = this.vout * 0.01d;
        double vinMax = this.vinMax;
        if (vinMin > vinMax) {
            this.vinMin = vinMax;
            this.vinMax = vinMin;
        }
        // Vout must exceed Vinmax+Vd, otherwise dutyCycle(vinMax) is zero or negative. At the
        // defaults, 6.5 V is below 15 V.
        if (this.vinMax + this.diodeVoltage >= this.vout) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVoutMustBeGreater1, UnitFormatter.formatVolt(this.vinMax + this.diodeVoltage)));
        }
    }

    @Override
    public final double[] getInitialValues(OperatingPoint o) {
        // The enabled case returns (1−D)/(2π√(LC)): at the defaults, 0.258/(2π√(9.49 µH × 8.24
        // µF)) ≈ 4.6 kHz. The other case returns nL/(2π·dC), built from the same terms as
        // fillSweep.
        double duty = dutyCycle(this.vinMin);
        if (o.enabled) {
            return new double[]{(1.0d - duty) / (Math.sqrt(this.coutValue * this.inductance) * 6.283185307179586d)};
        }
        double rstop = this.vinMin / (o.limit * this.inductance);
        double delay = this.vout / this.iout;
        double gm = -(this.inputPowerAtVinMin / this.vinMin);
        double rload = -(this.vout + this.diodeVoltage);
        double offDuty = 1.0d - duty;
        double nH = rippleFactor(o) * offDuty / rstop + 0.5d - duty;
        double lo2 = nH / (this.fsw * this.inductance);
        double hi2 = gm / rload;
        double gainDuty = lo2 * duty;
        double numB = hi2 - gainDuty;
        double offsetTerm = gainDuty - offDuty * duty / (this.fsw * 2.0d * this.inductance);
        double numA = duty * (offsetTerm - hi2);
        return new double[]{(numA + lo2 - offsetTerm + numB + 1.0d / delay) / ((this.coutValue + 1.0d / (this.inductance * 3.141592653589793d * 3.141592653589793d * this.fsw * this.fsw) + numA * lo2 * this.inductance + lo2 * this.inductance / delay + numB * offsetTerm * this.inductance) * 6.283185307179586d)};
    }

    @Override
    public final WaveformStats createParameter(String name, double value, double r_load) {
        // Recomputes the operating point at input voltage value and output current r_load,
        // overwriting the per-point fields until the next updateOperatingPoint, then builds the
        // named part's waveform. Unknown names give an empty WaveformStats.
        computeCoefficients(value, r_load);
        switch (name) {
            case "D1":
                return diodeModel(value);
            case "L1":
                return inductorModel(value);
            case "Q1":
                return mosfetModel(value);
            case "Cin":
                return cinModel(value);
            case "Cout":
                return coutModel();
            default:
                return new WaveformStats();
        }
    }

    @Override
    public final double[] getLimits(OperatingPoint o) {
        // Returns the ESR zero 1/(2π·Cout·ESR) and the RHP zero. While esrCout equals
        // coutPoleTime, the ESR zero equals fsw, which is 600 kHz at the defaults.
        return new double[]{1.0d / ((this.coutValue * 6.283185307179586d) * this.esrCout), rhpZeroFreq()};
    }

    @Override
    public final double getMaximum() {
        return this.vinMax;
    }

    @Override
    public final double getNominal() {
        // One percent of Iout, 0.01 A at the defaults; at that current computeCoefficients at 4 V
        // takes the discontinuous branch.
        return this.iout * 0.01d;
    }
}
