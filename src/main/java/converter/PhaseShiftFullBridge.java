/*
 * Models a phase-shifted full-bridge converter with a center-tapped secondary, two output diodes
 * and an output inductor. loadProperties reads and scales the user inputs, computeAll derives the
 * turns ratio, transformer, leakage and output inductances from them, and resetResults solves the
 * steady state at Vinmax and then at Vinmin. solveOperatingPoint writes one shared set of
 * per-point fields, which updateMaxima folds into worst-case fields; listProperties, findProperty
 * and listElements report from those. setSweep overrides single values, and createParameter
 * re-solves one point so the build*Curves methods can turn it into 15-sample waveforms. solveStep,
 * getInitialValues and getComponent give a small-signal frequency response, and all of these read
 * fields that loadProperties and computeAll must have set first.
 */
package converter;

import static model.UnitFormatter.formatAmpere;
import static model.UnitFormatter.formatHenry;
import static model.UnitFormatter.formatHenryNoSpace;
import static model.UnitFormatter.formatHertz;
import static model.UnitFormatter.formatPercentPlain;
import static model.UnitFormatter.formatResistance;
import static model.UnitFormatter.formatScientific;
import static model.UnitFormatter.formatSeconds;
import static model.UnitFormatter.formatVolt;
import static model.UnitFormatter.formatWatt;
import static com.garsavio.circuitcalculator.TheApp.formatString;
import static com.garsavio.circuitcalculator.TheApp.loadString;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.Message;
import model.ParamMap;
import model.StringPair;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Holds three groups of state: inputs set by loadProperties, design values set by computeAll or
 * setSweep, and results. The per-point result fields are overwritten by every solveOperatingPoint
 * call, including the one in createParameter, while the max* fields survive until the next
 * resetResults.
 */
final class PhaseShiftFullBridge extends CircuitElement implements ComponentModel, ParameterModel {
    /**
     * Resolved once when the class is initialized; getNames offers these strings as waveform names
     * and createParameter matches them with equals, so both sides see the same localized text.
     */
    private static final String labelTrPrimary = loadString(R.string.LblTrPr);
    private static final String labelTrSecondary1 = formatString(R.string.LblTrSec1, "1");
    private static final String labelTrSecondary2 = formatString(R.string.LblTrSec1, "2");
    /**
     * Per-operating-point results, from here to coutRippleRms: solveOperatingPoint fills them on
     * success and zeroes them on failure, and the build*Curves methods and updateMaxima read
     * whatever the last call left.
     */
    private double conductionPower;
    private double conductionTerm;
    /**
     * Set to 1/(2·Fsw) by every solveOperatingPoint call before the continuity check, so it stays
     * valid even when the other per-point fields are zeroed.
     */
    private double halfPeriod;
    private double pulseWidth;
    private double dutyOffset;
    private double cinCurrentAtStart;
    private double cinCurrentAtPeak;
    private double inputCurrentAvg;
    private double cinRippleRms;
    private double primaryCurrentStart;
    private double primaryCurrentPeak;
    private double switchRms;
    private double oddSwitchAvgCurrent;
    private double evenSwitchAvgCurrent;
    private double primaryCurrentEnd;
    private double primaryRms;
    private double secondaryValley;
    private double secondaryPeak;
    private double inductorRms;
    private double inductorAvg;
    private double rippleCurrent;
    private double diodeRms;
    private double diodeAvg;
    private double magnetizingPeak;
    private double magnetizingPercent;
    private double coutCurrentLow;
    private double coutCurrentHigh;
    private double coutRippleRms;
    /**
     * User inputs in SI units after loadProperties: fsw in hertz, cOut in farads, dImaxRatio and
     * dcMax as fractions of 1.
     */
    private double vinMin = 0;
    private double vinMax = 0;
    private double vout = 0;
    private double iout = 0;
    private double fsw = 0;
    private double cOut = 0;
    private double dImaxRatio = 0;
    private double dcMax = 0;
    private double vForward = 0;
    /**
     * Allowed input and output ripple voltages; loadProperties defaults them to 1 %, and setSweep
     * keeps them tied to cinValue and coutValue through its Ri/Cin and Ro/Cout cases.
     */
    private double vinRipple = 0;
    private double roOut = 0;
    private double zcFreq = 0;
    /**
     * True only after resetResults has solved both Vinmax and Vinmin; while it is false,
     * listProperties and listElements report no numbers.
     */
    private boolean solved = false;
    /**
     * Design turns ratio from computeAll; setSweep keeps a user TR between half of this value and
     * this value.
     */
    private double turnsRatioMax = 0;
    private double turnsRatio = 0;
    /**
     * tsSecondary keeps the inductance from computeAll, so setSweep's T1 bounds do not move when
     * tsPrimary, the value the solver uses, is changed.
     */
    private double tsSecondary = 0;
    private double tsPrimary = 0;
    private double lMin = 0;
    private double lOut = 0;
    private double lsh = 0;
    private double cinValue = 0;
    private double coutValue = 0;
    private double esrCout = 0;
    /**
     * Worst case over the two line voltages: cleared by resetResults and raised only through
     * updateMaxima.
     */
    private double maxMagnetizingCurrent = 0;
    private double maxMagnetizingPercent = 0;
    private double maxPrimaryRms = 0;
    private double maxInductorRms = 0;
    /**
     * Output-inductor current swing at Vinmin and Vinmax, in amperes and as a percent of Iout;
     * highLineValue also sizes Cout.
     */
    private double lowLineValue = 0;
    private double lowLinePct = 0;
    private double highLineValue = 0;
    private double highLinePct = 0;
    private double maxSwitchRms = 0;
    private double maxDriveCurrent = 0;
    private double driveRippleDelta = 0;
    private double maxDiodeAvg = 0;
    private double maxDiodeRms = 0;
    private double maxSecondaryPeak = 0;
    private double maxConductionTerm = 0;
    private double maxCinRipple = 0;
    private double maxCoutRipple = 0;
    /**
     * Input power (Vout·Iout plus diode loss) at Vinmin and Vinmax; listProperties divides each by
     * its line voltage to show input current.
     */
    private double inputPowerLow = 0;
    private double inputPowerHigh = 0;

    /**
     * Registers the editable inputs with their defaults. Fsw is entered in kHz, C in pF, and dImax
     * and DC in percent; loadProperties scales these to Hz, F and fractions.
     */
    PhaseShiftFullBridge(int index) {
        super(ConverterType.PhaseShiftedFullBridgeBasic, index);
        AbstractMap properties = this.getPropertySet();
        properties.put("Vinmin", new Message(3, com.garsavio.circuitcalculator.R.string.PwrInVinMin, "370", 0.1, 10000.0));
        properties.put("Vinmax", new Message(3, com.garsavio.circuitcalculator.R.string.PwrInVinMax, "420", 0.1, 10000.0));
        properties.put("Vout", new Message(3, com.garsavio.circuitcalculator.R.string.PwrInVout, "12", 0.1, 10000.0));
        properties.put("Iout", new Message(3, com.garsavio.circuitcalculator.R.string.PwrInIout, "50", 0.001, 500.0));
        properties.put("Fsw", new Message(3, com.garsavio.circuitcalculator.R.string.PwrConvInFswK, "100", 10.0, 10000.0));
        properties.put("C", new Message(3, com.garsavio.circuitcalculator.R.string.PwrConvInSwOutCapP, "100", 1.0, 10000.0));
        properties.put("dImax", new Message(3, com.garsavio.circuitcalculator.R.string.PwrConvInMaxDInd, "20", 1.0, 200.0));
        properties.put("DC", new Message(3, com.garsavio.circuitcalculator.R.string.PwrConvInDCmax, "90", 1.0, 99.99));
    }

    /**
     * Twice Vinmax divided by the turns ratio. listProperties reports it as the diode reverse
     * voltage, about 2·420/27.6 ≈ 30.4 V with the defaults.
     */
    private double getMaxDutyVin() {
        return (this.vinMax + this.vinMax) / this.turnsRatio;
    }

    /**
     * The switch voltage rating is taken as Vinmax.
     */
    private double getVmax() {
        return this.vinMax;
    }

    /**
     * Minimum load resistance for listElements: 4·Fsw·Vout·(L1 + Lsh/n²)·Vinmax divided by
     * (Vout+Vf)·(Vinmax − (Vout+Vf)·n). listElements also turns it into a current as Vout/R.
     */
    private double minLoadResistance() {
        return this.fsw * 4.0 * this.vout * (this.lOut + this.lsh / (this.turnsRatio * this.turnsRatio)) * this.vinMax / ((this.vout + this.vForward) * (this.vinMax - (this.vout + this.vForward) * this.turnsRatio));
    }

    /**
     * Half the switching period, 5 µs at 100 kHz; it is shown beside each duty value.
     */
    private double getDutyHalf() {
        return 0.5 / this.fsw;
    }

    private double getPout() {
        return this.vout * this.iout;
    }

    /**
     * The part of a half period not covered by the given duty, (1 − D)/(2·Fsw); for D = 0.9 at 100
     * kHz that is 0.5 µs.
     */
    private double getDutyForVin(double duty) {
        return (1.0 - duty) / (this.fsw + this.fsw);
    }

    /**
     * Inductance of one secondary half, Lp/n²; listProperties shows it with a "2×" prefix.
     */
    private double getLsSecondary() {
        return this.tsPrimary / (this.turnsRatio * this.turnsRatio);
    }

    // Sample times over the period, with a 1 ns step on each side of every switching edge.
    private double[] buildTimeSamples() {
        // With h the half period and dc the freewheel (zero primary voltage) time at the start of
        // each half, the 15 times cover 0, dc, h, h+dc, 2h, 2h+dc, 3h and 3h+dc, one and a half
        // periods. Every voltage and current array in the build*Curves methods is index-aligned
        // with these entries, so adding a sample means extending all of them.
        double half1 = this.halfPeriod;
        double half2 = this.halfPeriod;
        double dc = this.dutyOffset;
        return new double[]{0.0, 1.0E-9, dc - 1.0E-9, dc + 1.0E-9, half1 - 1.0E-9, half1 + 1.0E-9, half1 + dc - 1.0E-9, half1 + dc + 1.0E-9, half1 + half2 - 1.0E-9, half1 + half2 + 1.0E-9, half1 + half2 + dc - 1.0E-9, half1 + half2 + dc + 1.0E-9, half1 + half2 + half1 - 1.0E-9, half1 + half2 + half1 + 1.0E-9, half1 + half2 + half1 + dc - 1.0E-9};
    }

    /**
     * Puts the pulse width as a percent, the freewheel offset and the period 1/Fsw into one
     * caption, which every waveform shares.
     */
    private String buildPhaseLabel() {
        Object[] args = new Object[]{formatPercentPlain(this.pulseWidth * 100.0), formatSeconds(this.dutyOffset), formatSeconds(1.0 / this.fsw)};
        return formatString(R.string.WavDCPhasePeriod3, args);
    }

    /**
     * Builds the response as d7·(1 + jω·C·ESR) divided by (sqrt² − ω²) + j·ω·d11: a pole pair plus
     * one ESR zero. Every constant depends only on design fields, Vinmin and options.scale, so it
     * is computed once before the frequency loop.
     */
    private math.Complex[] fillResponse(double[] frequencies, math.Complex[] response, OperatingPoint options) {
        double vMinLocal = this.vinMin;
        double capacitance = this.coutValue;
        double esr = this.esrCout;
        // Load resistance including the diode drop, (Vout+Vf)/Iout: 12.05/50 ≈ 0.241 Ω with the
        // defaults.
        double ratioA = (this.vout + this.vForward) / this.iout;
        // Angular frequency of the ESR zero, 1/(C·ESR).
        double invX = 1.0 / (capacitance * esr);
        double d3 = this.fsw * 4.0 * this.lsh;
        double turns = this.turnsRatio;
        // Adds the leakage term 4·Fsw·Lsh, referred to the secondary by n², to the load
        // resistance; this sets the natural frequency sqrt below.
        double d4 = 0.0 + ratioA + d3 / (turns * turns);
        double d5 = esr + ratioA;
        // options.scale enters the DC gain through d6 and d7; getUnit shows the same value
        // formatted as a voltage.
        double d6 = turns * options.scale * d5;
        double lOutLocal = this.lOut;
        double sqrt = Math.sqrt(d4 / (lOutLocal * d5 * capacitance));
        double sqrt1 = Math.sqrt(this.lOut / this.coutValue);
        double y3 = this.coutValue;
        double d7 = vMinLocal * ratioA / (d6 * lOutLocal * capacitance);
        double sqrt2 = Math.sqrt(y3 / this.lOut);
        double d8 = d5 * d4;
        // d9, together with d11 = 2·sqrt·d9 below, forms the coefficient of ω in the imaginary
        // part of the denominator.
        double d9 = (sqrt1 + sqrt2 * (d8 - ratioA * ratioA)) / (Math.sqrt(d8) * 2.0);
        double d10 = sqrt * sqrt;
        double d11 = sqrt * (d9 + d9);
        int len = frequencies.length;

        for (int idx = 0; idx < len; ++idx) {
            // Converts hertz to rad/s with 2π; the denominator is passed to divide as real and
            // imaginary parts, and response must be at least as long as frequencies.
            double d12 = frequencies[idx] * 6.283185307179586;
            response[idx] = new math.Complex(d7, d7 * d12 / invX).divide(d10 - d12 * d12, d12 * d11);
        }

        return response;
    }

    /**
     * Input capacitor current equals the average input current except in the power-transfer
     * samples 3–4, 7–8 and 11–12, where the transformer current is subtracted. Its voltage trace
     * is flat at the input voltage.
     */
    private WaveformStats buildCinCurves(double step) {
        double[] voltages = new double[]{step, step, step, step, step, step, step, step, step, step, step, step, step, step, step};
        double[] currents = new double[]{this.inputCurrentAvg, this.inputCurrentAvg, this.inputCurrentAvg, this.cinCurrentAtStart, this.cinCurrentAtPeak, this.inputCurrentAvg, this.inputCurrentAvg, this.cinCurrentAtStart, this.cinCurrentAtPeak, this.inputCurrentAvg, this.inputCurrentAvg, this.cinCurrentAtStart, this.cinCurrentAtPeak, this.inputCurrentAvg, this.inputCurrentAvg};
        return new WaveformStats(this.buildTimeSamples(), voltages, currents, this.buildPhaseLabel(), WaveformStats.voltageSummary("Cin", step, step), WaveformStats.currentSummary("Cin", this.cinCurrentAtPeak, this.inputCurrentAvg, this.cinRippleRms, 0.0));
    }

    /**
     * Output capacitor current ramps between coutCurrentHigh (+swing/2) at each half-period edge
     * and coutCurrentLow (−swing/2) at each freewheel edge. Its voltage is drawn flat at Vout.
     */
    private WaveformStats buildCoutCurves() {
        double[] voltages = new double[]{this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout};
        double[] currents = new double[]{this.coutCurrentHigh, this.coutCurrentHigh, this.coutCurrentLow, this.coutCurrentLow, this.coutCurrentHigh, this.coutCurrentHigh, this.coutCurrentLow, this.coutCurrentLow, this.coutCurrentHigh, this.coutCurrentHigh, this.coutCurrentLow, this.coutCurrentLow, this.coutCurrentHigh, this.coutCurrentHigh, this.coutCurrentLow};
        return new WaveformStats(this.buildTimeSamples(), voltages, currents, this.buildPhaseLabel(), WaveformStats.voltageSummary("Cout", this.vout, this.vout), WaveformStats.currentSummary("Cout", this.coutCurrentLow, this.coutCurrentHigh, this.coutRippleRms, 0.0));
    }

    /**
     * D1 conducts in samples 3–6 and 11–14, ramping valley to peak during transfer and back while
     * freewheeling. In samples 7–8 it blocks Vf − 2·Vin·Lp/((Lp+Lsh)·n).
     */
    private WaveformStats buildD1Curves(double step) {
        double reflected = step * this.tsPrimary / (this.tsPrimary + this.lsh);
        double reverse = this.vForward - (reflected + reflected) / this.turnsRatio;
        double[] voltages = new double[]{this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, reverse, reverse, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward};
        double[] currents = new double[]{0.0, 0.0, 0.0, this.secondaryValley, this.secondaryPeak, this.secondaryPeak, this.secondaryValley, 0.0, 0.0, 0.0, 0.0, this.secondaryValley, this.secondaryPeak, this.secondaryPeak, this.secondaryValley};
        return new WaveformStats(this.buildTimeSamples(), voltages, currents, this.buildPhaseLabel(), WaveformStats.voltageSummary("D1", reverse, this.vForward), WaveformStats.currentSummary("D1", this.secondaryValley, this.secondaryPeak, this.diodeRms, this.diodeAvg));
    }

    /**
     * Mirror of D1 shifted by half a period: it conducts in samples 0–2 and 7–10 and blocks during
     * 3–4 and 11–12.
     */
    private WaveformStats buildD2Curves(double step) {
        double reflected = step * this.tsPrimary / (this.tsPrimary + this.lsh);
        double reverse = this.vForward - (reflected + reflected) / this.turnsRatio;
        double[] voltages = new double[]{this.vForward, this.vForward, this.vForward, reverse, reverse, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, reverse, reverse, this.vForward, this.vForward};
        double[] currents = new double[]{this.secondaryPeak, this.secondaryPeak, this.secondaryValley, 0.0, 0.0, 0.0, 0.0, this.secondaryValley, this.secondaryPeak, this.secondaryPeak, this.secondaryValley, 0.0, 0.0, 0.0, 0.0};
        return new WaveformStats(this.buildTimeSamples(), voltages, currents, this.buildPhaseLabel(), WaveformStats.voltageSummary("D2", reverse, this.vForward), WaveformStats.currentSummary("D2", this.secondaryValley, this.secondaryPeak, this.diodeRms, this.diodeAvg));
    }

    /**
     * Inductor voltage is −(Vout+Vf) while freewheeling, and the reflected secondary voltage plus
     * that value during transfer. Its current rises from valley to peak in the transfer intervals
     * and falls back while freewheeling.
     */
    private WaveformStats buildL1Curves(double step) {
        double freewheel = -(this.vout + this.vForward);
        double active = step * this.tsPrimary / (this.tsPrimary + this.lsh) / this.turnsRatio + freewheel;
        double[] voltages = new double[]{freewheel, freewheel, freewheel, active, active, freewheel, freewheel, active, active, freewheel, freewheel, active, active, freewheel, freewheel};
        double[] currents = new double[]{this.secondaryPeak, this.secondaryPeak, this.secondaryValley, this.secondaryValley, this.secondaryPeak, this.secondaryPeak, this.secondaryValley, this.secondaryValley, this.secondaryPeak, this.secondaryPeak, this.secondaryValley, this.secondaryValley, this.secondaryPeak, this.secondaryPeak, this.secondaryValley};
        return new WaveformStats(this.buildTimeSamples(), voltages, currents, this.buildPhaseLabel(), WaveformStats.voltageSummary("L1", freewheel, active), WaveformStats.currentSummary("L1", this.secondaryValley, this.secondaryPeak, this.inductorRms, this.inductorAvg));
    }

    /**
     * Q1 and Q3 carry negative current (−peak to −end) in the freewheel interval and use
     * oddSwitchAvgCurrent. Q2 and Q4 carry only positive current and use evenSwitchAvgCurrent, and
     * all four share one RMS value.
     */
    private WaveformStats buildQ1Curves(double step) {
        double[] voltages = new double[]{step, step, step, step, step, 0.0, 0.0, 0.0, 0.0, step, step, step, step, 0.0, 0.0};
        double[] currents = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, -this.primaryCurrentPeak, -this.primaryCurrentEnd, this.primaryCurrentStart, this.primaryCurrentPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
        return new WaveformStats(this.buildTimeSamples(), voltages, currents, this.buildPhaseLabel(), WaveformStats.voltageSummary("Q1", 0.0, step), WaveformStats.currentSummary("Q1", this.primaryCurrentStart, this.primaryCurrentPeak, this.switchRms, this.oddSwitchAvgCurrent));
    }

    /**
     * Conducts one transfer interval and the freewheel interval after it in each half of the
     * cycle, with positive current throughout.
     */
    private WaveformStats buildQ2Curves(double step) {
        double[] voltages = new double[]{step, step, step, 0.0, 0.0, 0.0, 0.0, step, step, step, step, 0.0, 0.0, 0.0, 0.0};
        double[] currents = new double[]{0.0, 0.0, 0.0, this.primaryCurrentStart, this.primaryCurrentPeak, this.primaryCurrentPeak, this.primaryCurrentEnd, 0.0, 0.0, 0.0, 0.0, this.primaryCurrentStart, this.primaryCurrentPeak, this.primaryCurrentPeak, this.primaryCurrentEnd};
        return new WaveformStats(this.buildTimeSamples(), voltages, currents, this.buildPhaseLabel(), WaveformStats.voltageSummary("Q2", 0.0, step), WaveformStats.currentSummary("Q2", this.primaryCurrentStart, this.primaryCurrentPeak, this.switchRms, this.evenSwitchAvgCurrent));
    }

    private WaveformStats buildQ3Curves(double step) {
        double[] voltages = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, step, step, step, step, 0.0, 0.0, 0.0, 0.0, step, step};
        double[] currents = new double[]{0.0, -this.primaryCurrentPeak, -this.primaryCurrentEnd, this.primaryCurrentStart, this.primaryCurrentPeak, 0.0, 0.0, 0.0, 0.0, -this.primaryCurrentPeak, -this.primaryCurrentEnd, this.primaryCurrentStart, this.primaryCurrentPeak, 0.0, 0.0};
        return new WaveformStats(this.buildTimeSamples(), voltages, currents, this.buildPhaseLabel(), WaveformStats.voltageSummary("Q3", 0.0, step), WaveformStats.currentSummary("Q3", this.primaryCurrentStart, this.primaryCurrentPeak, this.switchRms, this.oddSwitchAvgCurrent));
    }

    private WaveformStats buildQ4Curves(double step) {
        double[] voltages = new double[]{0.0, 0.0, 0.0, step, step, step, step, 0.0, 0.0, 0.0, 0.0, step, step, step, step};
        double[] currents = new double[]{this.primaryCurrentPeak, this.primaryCurrentPeak, this.primaryCurrentEnd, 0.0, 0.0, 0.0, 0.0, this.primaryCurrentStart, this.primaryCurrentPeak, this.primaryCurrentPeak, this.primaryCurrentEnd, 0.0, 0.0, 0.0, 0.0};
        return new WaveformStats(this.buildTimeSamples(), voltages, currents, this.buildPhaseLabel(), WaveformStats.voltageSummary("Q4", 0.0, step), WaveformStats.currentSummary("Q4", this.primaryCurrentStart, this.primaryCurrentPeak, this.switchRms, this.evenSwitchAvgCurrent));
    }

    /**
     * Primary voltage is Vin·Lp/(Lp+Lsh), what remains after the leakage drop; it is positive in
     * one half period, negative in the other and zero while freewheeling. The current flips sign
     * each half period with the same start, peak and end magnitudes.
     */
    private WaveformStats buildTrPrimaryCurves(double step) {
        double voltage = step * this.tsPrimary / (this.tsPrimary + this.lsh);
        double negative = -voltage;
        double[] voltages = new double[]{0.0, 0.0, 0.0, voltage, voltage, 0.0, 0.0, negative, negative, 0.0, 0.0, voltage, voltage, 0.0, 0.0};
        double[] currents = new double[]{-this.primaryCurrentPeak, -this.primaryCurrentPeak, -this.primaryCurrentEnd, this.primaryCurrentStart, this.primaryCurrentPeak, this.primaryCurrentPeak, this.primaryCurrentEnd, -this.primaryCurrentStart, -this.primaryCurrentPeak, -this.primaryCurrentPeak, -this.primaryCurrentEnd, this.primaryCurrentStart, this.primaryCurrentPeak, this.primaryCurrentPeak, this.primaryCurrentEnd};
        String label = loadString(R.string.LblTrPrShort);
        return new WaveformStats(this.buildTimeSamples(), voltages, currents, this.buildPhaseLabel(), WaveformStats.voltageSummary(label, negative, voltage), WaveformStats.currentSummary(label, this.primaryCurrentStart, this.primaryCurrentPeak, this.primaryRms, 0.0));
    }

    /**
     * The first secondary half sees the primary voltage divided by n. Because it carries the same
     * current as its diode, the summary reuses diodeRms and diodeAvg.
     */
    private WaveformStats buildSecCurves1(double step) {
        double voltage = step * this.tsPrimary / (this.tsPrimary + this.lsh) / this.turnsRatio;
        double negative = -voltage;
        double[] voltages = new double[]{negative, 0.0, 0.0, voltage, voltage, 0.0, 0.0, negative, negative, 0.0, 0.0, voltage, voltage, 0.0, 0.0};
        double[] currents = new double[]{0.0, 0.0, 0.0, this.secondaryValley, this.secondaryPeak, this.secondaryPeak, this.secondaryValley, 0.0, 0.0, 0.0, 0.0, this.secondaryValley, this.secondaryPeak, this.secondaryPeak, this.secondaryValley};
        String label = formatString(R.string.LblTrSecShort1, "1");
        return new WaveformStats(this.buildTimeSamples(), voltages, currents, this.buildPhaseLabel(), WaveformStats.voltageSummary(label, negative, voltage), WaveformStats.currentSummary(label, this.secondaryValley, this.secondaryPeak, this.diodeRms, this.diodeAvg));
    }

    /**
     * Same as buildSecCurves1, but with opposite voltage polarity and current in the other half
     * periods.
     */
    private WaveformStats buildSecCurves2(double step) {
        double voltage = step * this.tsPrimary / (this.tsPrimary + this.lsh) / this.turnsRatio;
        double negative = -voltage;
        double[] voltages = new double[]{voltage, 0.0, 0.0, negative, negative, 0.0, 0.0, voltage, voltage, 0.0, 0.0, negative, negative, 0.0, 0.0};
        double[] currents = new double[]{this.secondaryPeak, this.secondaryPeak, this.secondaryValley, 0.0, 0.0, 0.0, 0.0, this.secondaryValley, this.secondaryPeak, this.secondaryPeak, this.secondaryValley, 0.0, 0.0, 0.0, 0.0};
        String label = formatString(R.string.LblTrSecShort1, "2");
        return new WaveformStats(this.buildTimeSamples(), voltages, currents, this.buildPhaseLabel(), WaveformStats.voltageSummary(label, negative, voltage), WaveformStats.currentSummary(label, this.secondaryValley, this.secondaryPeak, this.diodeRms, this.diodeAvg));
    }

    /**
     * Folds the current operating point into the worst-case fields; resetResults calls it after
     * each successful solve.
     */
    private void updateMaxima() {
        this.maxMagnetizingCurrent = Math.max(this.maxMagnetizingCurrent, this.magnetizingPeak);
        this.maxMagnetizingPercent = Math.max(this.maxMagnetizingPercent, this.magnetizingPercent);
        this.maxInductorRms = Math.max(this.maxInductorRms, this.inductorRms);
        this.maxPrimaryRms = Math.max(this.maxPrimaryRms, this.primaryRms);
        this.maxSwitchRms = Math.max(this.maxSwitchRms, this.switchRms);
        // The ripple delta is stored together with the peak it belongs to, so both come from the
        // same operating point; on a tie the earlier (Vinmax) point is kept.
        if (this.maxDriveCurrent < this.primaryCurrentPeak) {
            this.maxDriveCurrent = this.primaryCurrentPeak;
            this.driveRippleDelta = this.primaryCurrentPeak - this.primaryCurrentStart;
        }

        this.maxDiodeAvg = Math.max(this.maxDiodeAvg, this.diodeAvg);
        this.maxDiodeRms = Math.max(this.maxDiodeRms, this.diodeRms);
        this.maxSecondaryPeak = Math.max(this.maxSecondaryPeak, this.secondaryPeak);
        this.maxConductionTerm = Math.max(this.maxConductionTerm, this.conductionTerm);
        this.maxCinRipple = Math.max(this.maxCinRipple, this.cinRippleRms);
        this.maxCoutRipple = Math.max(this.maxCoutRipple, this.coutRippleRms);
    }

    // Waveform sketch drawn beside D1.
    private static void addD1Waveform(ArrayList shapes, float x, float y) {
        // Fixed decorative trace: x runs from the anchor to 100 units to its right and y stays
        // within ±25 units; the coordinates do not follow computed values.
        shapes.add(new Line(Shape.colorGrid, 3.0F,
                new float[]{x, x + 10.0F, x + 10.0F, x + 25.0F, x + 35.0F, x + 35.0F, x + 60.0F, x + 60.0F, x + 75.0F, x + 85.0F, x + 85.0F, x + 100.0F},
                new float[]{y, y, y + 20.0F, y + 25.0F, y + 20.0F, y, y, y + 20.0F, y + 25.0F, y + 20.0F, y, y}));
    }

    // Waveform sketch drawn beside D2.
    private static void addD2Waveform(ArrayList shapes, float x, float y) {
        shapes.add(new Line(Shape.colorGrid, 3.0F,
                new float[]{x, x + 10.0F, x + 10.0F, x + 35.0F, x + 35.0F, x + 50.0F, x + 60.0F, x + 60.0F, x + 85.0F, x + 85.0F, x + 100.0F},
                new float[]{y + 25.0F, y + 20.0F, y, y, y + 20.0F, y + 25.0F, y + 20.0F, y, y, y + 20.0F, y + 25.0F}));
    }

    // Waveform sketch drawn above Q1.
    private static void addQ1Waveform(ArrayList shapes, float x, float y) {
        shapes.add(new Line(Shape.colorGrid, 3.0F,
                new float[]{x, x + 25.0F, x + 25.0F, x + 35.0F, x + 35.0F, x + 50.0F, x + 50.0F, x + 75.0F, x + 75.0F, x + 85.0F, x + 85.0F, x + 100.0F, x + 100.0F},
                new float[]{y, y, y - 25.0F, y - 12.5F, y + 12.5F, y + 25.0F, y, y, y - 25.0F, y - 12.5F, y + 12.5F, y + 25.0F, y}));
    }

    // Waveform sketch drawn above Q2.
    private static void addQ2Waveform(ArrayList shapes, float x, float y) {
        shapes.add(new Line(Shape.colorGrid, 3.0F,
                new float[]{x, x + 10.0F, x + 10.0F, x + 25.0F, x + 35.0F, x + 35.0F, x + 60.0F, x + 60.0F, x + 75.0F, x + 85.0F, x + 85.0F, x + 100.0F},
                new float[]{y, y, y + 12.5F, y + 25.0F, y + 17.5F, y, y, y + 12.5F, y + 25.0F, y + 17.5F, y, y}));
    }

    // Waveform sketch drawn beside Q3.
    private static void addQ3Waveform(ArrayList shapes, float x, float y) {
        shapes.add(new Line(Shape.colorGrid, 3.0F,
                new float[]{x, x, x + 10.0F, x + 10.0F, x + 25.0F, x + 25.0F, x + 50.0F, x + 50.0F, x + 60.0F, x + 60.0F, x + 75.0F, x + 75.0F, x + 100.0F},
                new float[]{y, y - 25.0F, y - 12.5F, y + 12.5F, y + 25.0F, y, y, y - 25.0F, y - 12.5F, y + 12.5F, y + 25.0F, y, y}));
    }

    // Waveform sketch drawn beside Q4.
    private static void addQ4Waveform(ArrayList shapes, float x, float y) {
        shapes.add(new Line(Shape.colorGrid, 3.0F,
                new float[]{x, x + 10.0F, x + 10.0F, x + 35.0F, x + 35.0F, x + 50.0F, x + 60.0F, x + 60.0F, x + 85.0F, x + 85.0F, x + 100.0F},
                new float[]{y + 25.0F, y + 17.5F, y, y, y + 12.5F, y + 25.0F, y + 17.5F, y, y, y + 12.5F, y + 25.0F}));
    }

    /**
     * Clears every summary, then solves at Vinmax and, only if that works, at Vinmin. If either
     * solve fails, solved stays false and Cin, Cout and the ESR keep their previous values, while
     * results already taken from a successful Vinmax pass stay in place.
     */
    private void resetResults() {
        this.maxMagnetizingCurrent = 0.0;
        this.maxMagnetizingPercent = 0.0;
        this.maxPrimaryRms = 0.0;
        this.maxInductorRms = 0.0;
        this.lowLineValue = 0.0;
        this.lowLinePct = 0.0;
        this.highLineValue = 0.0;
        this.highLinePct = 0.0;
        this.maxSwitchRms = 0.0;
        this.maxDriveCurrent = 0.0;
        this.driveRippleDelta = 0.0;
        this.maxDiodeAvg = 0.0;
        this.maxDiodeRms = 0.0;
        this.maxSecondaryPeak = 0.0;
        this.maxConductionTerm = 0.0;
        this.maxCinRipple = 0.0;
        this.maxCoutRipple = 0.0;
        this.inputPowerLow = 0.0;
        this.inputPowerHigh = 0.0;
        this.solved = false;
        // Vinmax is solved first so its ripple is copied out of rippleCurrent before the Vinmin
        // solve overwrites it.
        if (this.solveOperatingPoint(this.vinMax, this.iout)) {
            this.highLineValue = this.rippleCurrent;
            this.highLinePct = this.highLineValue * 100.0 / this.iout;
            this.inputPowerHigh = this.conductionPower;
            this.updateMaxima();
            if (!this.solveOperatingPoint(this.vinMin, this.iout)) {
                return;
            }

            this.lowLineValue = this.rippleCurrent;
            this.lowLinePct = this.lowLineValue * 100.0 / this.iout;
            this.inputPowerLow = this.conductionPower;
            this.updateMaxima();
            // Sizes Cin from the input-current estimate and the allowed ripple; the defaults give
            // (12.1·50/370)/(3.7·2·100 kHz) ≈ 1.635/740 000 ≈ 2.2 µF.
            this.cinValue = this.getVoltageRatio(this.vinMin, this.iout) / (this.vinRipple * 2.0 * this.fsw);
            // Sizes Cout as ΔI/(16·Fsw·Ro) from the high-line ripple; with about 10 A and Ro =
            // 0.12 V at 100 kHz this gives about 52 µF.
            this.coutValue = this.highLineValue / (this.fsw * 16.0 * this.roOut);
            // Must follow the Cout line because coutReactance reads coutValue; the ESR becomes
            // Cout's reactance at Fsw.
            this.esrCout = this.coutReactance();
            this.solved = true;
        }

    }

    // Computes currents and losses for one input voltage and load; returns false outside continuous conduction.
    private boolean solveOperatingPoint(double inputVoltage, double outputCurrent) {
        // Each half period holds one freewheel part and one power-transfer part.
        double halfSwitchingPeriod = 1.0 / (this.fsw + this.fsw);
        double reflectedVoltage = inputVoltage / this.turnsRatio - this.vForward;
        // Continuity check: the ripple estimate (Vin/n − Vf − Vout)·((Vout+Vf)/(Vin/n))·T/2 over
        // L1 + Lsh/n² must not exceed twice the output current. Here Vin/n appears as
        // reflectedVoltage + Vf.
        boolean continuous = (reflectedVoltage - this.vout) * halfSwitchingPeriod * (this.vout + this.vForward) / ((this.lOut + this.lsh / (this.turnsRatio * this.turnsRatio)) * (reflectedVoltage + this.vForward)) <= outputCurrent + outputCurrent;
        // Vin is divided between the transformer inductance and Lsh, leaving Vin·Lp/(Lp+Lsh)
        // across the transformer during transfer.
        double magnetizingVoltage = inputVoltage * this.tsPrimary / (this.tsPrimary + this.lsh);
        // Transfer time per half period, from volt-second balance on L1. With Lsh zero at Vinmin
        // it equals DC·T/2, because computeAll makes n·(Vout+Vf) = DC·Vinmin; that is 0.9·5 µs =
        // 4.5 µs at 100 kHz.
        double activeTime = halfSwitchingPeriod * this.turnsRatio * (this.vout + this.vForward) / magnetizingVoltage;
        // Freewheel time per half period; it is stored as dutyOffset and becomes the first edge in
        // buildTimeSamples.
        double clampedActiveTime = halfSwitchingPeriod - activeTime;
        this.halfPeriod = halfSwitchingPeriod;
        // Current swing of L1 over the transfer time. With Lsh zero it equals dImax·Iout at
        // Vinmax, 10 A with the defaults, since computeAll sized L1 that way.
        double magnetizingCurrentSwing = (magnetizingVoltage / this.turnsRatio - this.vForward - this.vout) * activeTime / this.lOut;
        // A negative swing means Vin·Lp/(Lp+Lsh)/n is below Vout+Vf, which is treated like a loss
        // of continuity.
        if (continuous && !(magnetizingCurrentSwing < 0.0)) {
            // These are fractions of a full period, so the two half periods together take twice
            // each value.
            double activeFraction = activeTime * this.fsw;
            double halfSwing = magnetizingCurrentSwing * 0.5;
            double peakHigh = outputCurrent + halfSwing;
            double peakLow = outputCurrent - halfSwing;
            double peakSum = peakHigh + peakLow;
            double clampedFraction = clampedActiveTime * this.fsw;
            // Average diode current is a quarter of peak plus valley, which is exactly Iout/2,
            // since each diode carries every other half period.
            double midPeak = peakSum * 0.25;
            // Magnetizing current built up across Lp+Lsh over the transfer time.
            double magnetizingCurrent = inputVoltage * activeTime / (this.tsPrimary + this.lsh);
            double magnetizingMean = magnetizingCurrent * 0.5;
            double avgOverPeak = peakSum * 0.5;
            // Primary current at the end of transfer is the secondary peak referred by n plus half
            // the magnetizing current. The start value is the referred valley minus that half, and
            // the freewheel end value is lower by swing/(2n).
            double transformerCurrentPeak = peakHigh / this.turnsRatio + magnetizingMean;
            double transformerCurrentEnd = transformerCurrentPeak - magnetizingCurrentSwing / (this.turnsRatio * 2.0);
            // RMS of one diode: the mean square over the valley-to-peak ramp is halved because
            // each diode conducts only half the time.
            double diodeRmsValue = Math.sqrt(FeedbackTuner.rampMeanSquare(peakLow, peakHigh) * 0.5);
            double transformerCurrentStart = peakLow / this.turnsRatio - magnetizingMean;
            // Primary RMS weights the transfer ramp by activeFraction and the freewheel ramp by
            // clampedFraction, and is doubled for the two half periods.
            double primaryRmsValue = Math.sqrt((FeedbackTuner.rampMeanSquare(transformerCurrentStart, transformerCurrentPeak) * activeFraction + FeedbackTuner.rampMeanSquare(transformerCurrentEnd, transformerCurrentPeak) * clampedFraction) * 2.0);
            double activeCharge = (transformerCurrentStart + transformerCurrentPeak) * activeFraction;
            double clampedCharge = (transformerCurrentPeak + transformerCurrentEnd) * clampedFraction;
            // activeCharge and clampedCharge are twice the average segment current times its
            // fraction. Half their difference gives the average of the switches whose current
            // reverses (Q1, Q3), and half their sum gives the average of the others (Q2, Q4).
            double oddSwitchAvg = (activeCharge - clampedCharge) * 0.5;
            double activeSquare = FeedbackTuner.rampMeanSquare(transformerCurrentStart, transformerCurrentPeak) * activeFraction;
            double evenSwitchAvg = (activeCharge + clampedCharge) * 0.5;
            // Switch RMS covers one transfer segment and one freewheel segment per period, so
            // unlike the primary it is not doubled.
            double switchRmsValue = Math.sqrt(activeSquare + FeedbackTuner.rampMeanSquare(-transformerCurrentPeak, -transformerCurrentEnd) * clampedFraction);
            double inductorRmsValue = Math.sqrt(FeedbackTuner.rampMeanSquare(peakLow, peakHigh));
            // Average input current from power balance with Vout+Vf: at 370 V with the defaults,
            // 12.05·50/370 ≈ 1.63 A.
            double inputAverage = (this.vout + this.vForward) * outputCurrent / inputVoltage;
            double cinAtPeak = inputAverage - transformerCurrentPeak;
            double cinAtStart = inputAverage - transformerCurrentStart;
            // For Cin RMS, the transfer segments carry the input average minus the transformer
            // ramp, and the freewheel segments carry only the input average.
            double cinRms = Math.sqrt((FeedbackTuner.rampMeanSquare(cinAtPeak, cinAtStart) * activeFraction + clampedFraction * inputAverage * inputAverage) * 2.0);
            double coutLow = outputCurrent - peakHigh;
            double coutHigh = outputCurrent - peakLow;
            // RMS of a triangle whose peak is swing/2.
            double coutRms = coutHigh / Math.sqrt(3.0);
            // 2·Vf·(Iout/2), i.e. Vf·Iout: 2.5 W at 50 A and 0.05 V.
            double diodeLoss = 2.0 * this.vForward * midPeak;
            double inputPower = this.vout * outputCurrent + diodeLoss;
            double effectiveDuty = activeFraction + activeFraction;
            // Magnetizing peak as a percent of the input current averaged over the conduction
            // time, (Vout+Vf)·Iout/(Vin·effectiveDuty).
            double magnetizingPct = 100.0 * magnetizingCurrent / ((this.vout + this.vForward) * outputCurrent / (inputVoltage * effectiveDuty));
            // pulseWidth is the transfer fraction of a whole period, twice activeFraction (0.9
            // with Lsh zero at Vinmin); dutyOffset is the freewheel time in seconds.
            this.pulseWidth = effectiveDuty;
            this.dutyOffset = clampedActiveTime;
            this.cinCurrentAtStart = cinAtStart;
            this.cinCurrentAtPeak = cinAtPeak;
            this.inputCurrentAvg = inputAverage;
            this.cinRippleRms = cinRms;
            this.primaryCurrentStart = transformerCurrentStart;
            this.primaryCurrentPeak = transformerCurrentPeak;
            this.switchRms = switchRmsValue;
            this.oddSwitchAvgCurrent = oddSwitchAvg;
            this.evenSwitchAvgCurrent = evenSwitchAvg;
            this.primaryCurrentEnd = transformerCurrentEnd;
            this.primaryRms = primaryRmsValue;
            this.secondaryValley = peakLow;
            this.secondaryPeak = peakHigh;
            this.diodeRms = diodeRmsValue;
            this.diodeAvg = midPeak;
            this.inductorRms = inductorRmsValue;
            this.inductorAvg = avgOverPeak;
            this.rippleCurrent = magnetizingCurrentSwing;
            this.coutCurrentLow = coutLow;
            this.coutCurrentHigh = coutHigh;
            this.coutRippleRms = coutRms;
            this.magnetizingPeak = magnetizingCurrent;
            this.magnetizingPercent = magnetizingPct;
            this.conductionPower = inputPower;
            this.conductionTerm = diodeLoss;
            return true;
        }
        // On failure every per-point field is zeroed, so waveforms built afterwards show zeros
        // rather than numbers from an earlier point; only halfPeriod keeps its new value.
        this.dutyOffset = 0.0;
        this.pulseWidth = 0.0;
        this.cinRippleRms = 0.0;
        this.inputCurrentAvg = 0.0;
        this.cinCurrentAtPeak = 0.0;
        this.cinCurrentAtStart = 0.0;
        this.primaryRms = 0.0;
        this.primaryCurrentEnd = 0.0;
        this.evenSwitchAvgCurrent = 0.0;
        this.oddSwitchAvgCurrent = 0.0;
        this.switchRms = 0.0;
        this.primaryCurrentPeak = 0.0;
        this.primaryCurrentStart = 0.0;
        this.diodeAvg = 0.0;
        this.diodeRms = 0.0;
        this.secondaryPeak = 0.0;
        this.secondaryValley = 0.0;
        this.rippleCurrent = 0.0;
        this.inductorAvg = 0.0;
        this.inductorRms = 0.0;
        this.coutRippleRms = 0.0;
        this.coutCurrentHigh = 0.0;
        this.coutCurrentLow = 0.0;
        this.magnetizingPercent = 0.0;
        this.magnetizingPeak = 0.0;
        this.conductionTerm = 0.0;
        this.conductionPower = 0.0;
        return false;
    }

    /**
     * Returns Fsw/12, about 8.3 kHz at 100 kHz. computeAll uses it as the default crossover and
     * getComponent as its probe frequency.
     */
    private double getTimeStep() {
        return this.fsw / 12.0;
    }

    /**
     * Returns (Vout + 2·Vf)·current/voltage. At Vinmin it feeds Cin sizing and the Ri↔Cin
     * conversions in setSweep.
     */
    private double getVoltageRatio(double vin, double iin) {
        return (this.vout + this.vForward + this.vForward) * iin / vin;
    }

    /**
     * Returns 1/(2π·Fsw·Cin); listProperties shows it as the Cin ESR entry.
     */
    private double getResonantPeriodCin() {
        return 1.0 / (this.fsw * 6.283185307179586 * this.cinValue);
    }

    /**
     * Static schematic with fixed coordinates. The element names used here (Q1–Q4, D1, D2, L1,
     * Lsh, Cin, Cout, ESRcout, T1) are the ids under which findProperty and listProperties attach
     * values.
     */
    static ArrayList buildSchematicLayout() {
        ArrayList shapes = new ArrayList<>();
        shapes.add(new CompositeShape(200.0F, 225.0F, Shape.nMosfet, "Q1", -35.0F, 50.0F, -35.0F, 110.0F));
        shapes.add(new CompositeShape(250.0F, 250.0F, Shape.diodeVerticalReversed, "", -30.0F, 5.0F, 10.0F, 25.0F));
        shapes.add(new CompositeShape(375.0F, 225.0F, Shape.nMosfet, "Q2", -35.0F, 50.0F, -25.0F, 85.0F, 2));
        shapes.add(new CompositeShape(425.0F, 250.0F, Shape.diodeVerticalReversed, "", -30.0F, 5.0F, 10.0F, 25.0F));
        shapes.add(new CompositeShape(200.0F, 0.0F, Shape.nMosfet, "Q3", -35.0F, -25.0F, -35.0F, -90.0F));
        shapes.add(new CompositeShape(250.0F, 25.0F, Shape.diodeVerticalReversed, "", -30.0F, 5.0F, 10.0F, 25.0F));
        shapes.add(new CompositeShape(375.0F, 0.0F, Shape.nMosfet, "Q4", -35.0F, -25.0F, -25.0F, -115.0F, 2));
        shapes.add(new CompositeShape(425.0F, 25.0F, Shape.diodeVerticalReversed, "", -30.0F, 5.0F, 10.0F, 25.0F));
        shapes.add(new CompositeShape(550.0F, 200.0F, Shape.diode, "D1", -30.0F, 5.0F, 20.0F, 25.0F, 2, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40.0F, 5.0F)}));
        shapes.add(new CompositeShape(550.0F, 100.0F, Shape.diode, "D2", -30.0F, -25.0F, 20.0F, -45.0F, 2, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40.0F, -25.0F)}));
        shapes.add(new CompositeShape(625.0F, 150.0F, Shape.inductorHorizontal, "L1", 0.0F, 25.0F, 30.0F, 25.0F, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0.0F, -30.0F), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0.0F, -50.0F)}));
        shapes.add(new CompositeShape(250.0F, 100.0F, Shape.inductorHorizontal, "Lsh", 0.0F, 25.0F, 25.0F, -25.0F));
        shapes.add(new CompositeShape(50.0F, 275.0F, Shape.capacitorVertical, "Cin", -40.0F, 0.0F, 10.0F, 0.0F, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0F, -40.0F), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0F, -60.0F)}));
        shapes.add(new CompositeShape(750.0F, 125.0F, Shape.capacitorVertical, "Cout", -50.0F, 0.0F, 10.0F, 0.0F, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0F, -40.0F), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0F, -60.0F)}));
        shapes.add(new CompositeShape(750.0F, 50.0F, Shape.resistorVertical, "ESRcout", 20.0F, -20.0F, 20.0F, -40.0F));
        shapes.add(new CompositeShape(450.0F, 200.0F, Shape.centerTapTransformer, "T1", -40.0F, -30.0F, -60.0F, -30.0F, 1, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrmsWp), -60.0F, -50.0F, 1), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeakWp), -60.0F, -70.0F, 1)}));
        shapes.add(new CompositeShape(50.0F, 225.0F, Shape.ground));
        shapes.add(new CompositeShape(225.0F, -25.0F, Shape.ground));
        shapes.add(new CompositeShape(400.0F, -25.0F, Shape.ground));
        shapes.add(new CompositeShape(525.0F, 150.0F, Shape.chassisGround));
        shapes.add(new CompositeShape(750.0F, -25.0F, Shape.chassisGround));
        shapes.add(new Line(new float[]{0.0F, 425.0F, 425.0F}, new float[]{300.0F, 300.0F, 275.0F}));
        shapes.add(new Line(new float[]{250.0F, 250.0F, 225.0F, 225.0F, 250.0F}, new float[]{50.0F, 75.0F, 75.0F, 200.0F, 200.0F}));
        shapes.add(new Line(new float[]{250.0F, 250.0F}, new float[]{275.0F, 300.0F}));
        shapes.add(new Line(new float[]{375.0F, 425.0F}, new float[]{100.0F, 100.0F}));
        shapes.add(new Line(new float[]{225.0F, 250.0F}, new float[]{-25.0F, -25.0F}));
        shapes.add(new Line(new float[]{425.0F, 425.0F, 400.0F, 400.0F, 425.0F}, new float[]{50.0F, 75.0F, 75.0F, 200.0F, 200.0F}));
        shapes.add(new Line(new float[]{400.0F, 425.0F}, new float[]{-25.0F, -25.0F}));
        shapes.add(new Line(new float[]{600.0F, 600.0F}, new float[]{100.0F, 200.0F}));
        shapes.add(new Line(new float[]{750.0F, 850.0F}, new float[]{150.0F, 150.0F}));
        shapes.add(new Junction(50.0F, 300.0F));
        shapes.add(new Junction(225.0F, -25.0F));
        shapes.add(new Junction(225.0F, 75.0F));
        shapes.add(new Junction(225.0F, 100.0F));
        shapes.add(new Junction(225.0F, 200.0F));
        shapes.add(new Junction(225.0F, 300.0F));
        shapes.add(new Junction(250.0F, 300.0F));
        shapes.add(new Junction(400.0F, -25.0F));
        shapes.add(new Junction(400.0F, 75.0F));
        shapes.add(new Junction(400.0F, 200.0F));
        shapes.add(new Junction(400.0F, 300.0F));
        shapes.add(new Junction(425.0F, 200.0F));
        shapes.add(new Junction(600.0F, 150.0F));
        shapes.add(new Junction(750.0F, 150.0F));
        return shapes;
    }

    /**
     * Reactance of Cout at Fsw, 1/(2π·Fsw·Cout); it serves as the default ESR.
     */
    private double coutReactance() {
        return 1.0 / (this.fsw * 6.283185307179586 * this.coutValue);
    }

    /**
     * Duty per half period at a given input, n·(Lp+Lsh)·(Vout+Vf)/(Vin·Lp); with Lsh zero at
     * Vinmin it equals DC, 0.9 by default. A higher Vin gives a lower duty, so the Dmin line takes
     * Vinmax.
     */
    private double getDutyAtVin(double vin) {
        return this.turnsRatio * (this.lsh + this.tsPrimary) * (this.vout + this.vForward) / (vin * this.tsPrimary);
    }

    /**
     * threshold·Vout/(limit·n·L1); used in getInitialValues when options.enabled is false, and in
     * getUnit's text.
     */
    private double getRippleAtLoad(OperatingPoint options) {
        return options.threshold * this.vout / (options.limit * this.turnsRatio * this.lOut);
    }

    /**
     * When options.enabled is false the response is flat unity (1 + j0) at every frequency. The
     * caller supplies response sized like frequencies.
     */
    @Override
    public final math.Complex[] solveStep(OperatingPoint options, double[] frequencies, math.Complex[] response) {
        if (options.enabled) {
            return this.fillResponse(frequencies, response, options);
        } else {
            for (int index = 0; index < frequencies.length; ++index) {
                response[index] = new math.Complex(1.0, 0.0);
            }

            return response;
        }
    }

    @Override
    public final String[] getNodeNames(OperatingPoint options) {
        return new String[]{"Fz.esr"};
    }

    /**
     * Evaluates the response once at Fsw/12 and uses the inverse of its magnitude as the gain;
     * limit is three quarters of getInitialValues' first entry. The response is computed even when
     * disabled, but then only an empty Characteristics is returned.
     */
    @Override
    public final Characteristics getComponent(OperatingPoint options) {
        double frequency = this.getTimeStep();
        double gain = 1.0 / this.solveStep(options, new double[]{frequency}, new math.Complex[1])[0].abs();
        double limit = this.getInitialValues(options)[0] * 0.75;
        return options.enabled ? new Characteristics(frequency, gain, limit, 0.25 * this.fsw, limit, 0.5 * this.fsw) : new Characteristics();
    }

    /**
     * Both branches describe CCM at Vinmin and Iout; the disabled branch also shows the limit, the
     * threshold as a percent and the ripple from getRippleAtLoad.
     */
    @Override
    public final String getUnit(OperatingPoint options) {
        return options.enabled ? formatString(R.string.PwrLblVMDescr4, loadString(R.string.PwrLblCCM), formatVolt(this.vinMin), formatAmpere(this.iout), formatVolt(options.scale)) : loadString(R.string.PwrLblNI) + "\n" + formatString(R.string.PwrLblCMDescr6, loadString(R.string.PwrLblCCM), formatVolt(this.vinMin), formatAmpere(this.iout), formatAmpere(options.limit), formatPercentPlain(options.threshold * 100.0), formatVolt(this.getRippleAtLoad(options)));
    }

    @Override
    public final double getMinimum() {
        return this.iout;
    }

    /**
     * Returns the value entry for one schematic id, or null for an unknown one. Q1–Q4 share one
     * entry built from the worst-case switch fields, and Vu and Zc both show the crossover
     * frequency.
     */
    @Override
    public final Component findProperty(String name, boolean full) {
        switch (name) {
            case "ESRcout":
                return new Component(this, name, 1, this.esrCout, this.esrCout);
            case "D1":
            case "D2":
                return new Component(this, name, -11, this.vForward, this.vForward);
            case "L1":
                return new Component(this, name, 8, this.lMin, this.lOut);
            case "Q1":
            case "Q2":
            case "Q3":
            case "Q4": {
                String label = loadString(R.string.LblFETn);
                return (new Component(this, name, -48, label)).addDetail(loadString(R.string.ICVmax), formatVolt(this.getVmax())).addDetail(loadString(R.string.ICIrms), formatAmpere(this.maxSwitchRms)).addDetail(loadString(R.string.ICIpeak), formatAmpere(this.maxDriveCurrent)).addDetail(loadString(R.string.ICIrippleAtMaxRMS), formatAmpere(this.driveRippleDelta));
            }
            case "Ri":
                return new Component(this, name, -11, this.vinRipple, this.vinRipple);
            case "T1":
                return new Component(this, name, 8, this.tsSecondary, this.tsPrimary);
            case "Ro":
                return new Component(this, name, -11, this.roOut, this.roOut);
            case "TR":
                return new Component(this, name, -40, this.turnsRatioMax, this.turnsRatio);
            case "Vu":
            case "Zc": {
                String label = loadString(R.string.PwrLblFc);
                return new Component(this, name, label, -18, this.zcFreq, this.zcFreq);
            }
            case "Cin":
                return new Component(this, name, 5, this.cinValue, this.cinValue);
            case "Cout":
                return new Component(this, name, 5, this.coutValue, this.coutValue);
            default:
                return null;
        }
    }

    /**
     * Builds the full report once solved is true. Every semiconductor, capacitor and magnetic
     * entry reads the max* fields, so each shows the worse of Vinmin and Vinmax.
     */
    @Override
    public final ArrayList<Component> listProperties(boolean full) {
        ArrayList<Component> list = new ArrayList<>();
        Component lastItem;
        // Without a solution, the list holds only a single Ir entry with the no-solution text.
        if (!this.solved) {
            String message = loadString(R.string.SchNoSolution);
            lastItem = new Component(this, "Ir", -49, message);
        } else {
            String vmaxLabel = loadString(R.string.ICVmax);
            String irmsLabel = loadString(R.string.ICIrms);
            String ipeakLabel = loadString(R.string.ICIpeak);
            String rippleLabel = loadString(R.string.ICIrippleAtMaxRMS);
            double vmax = this.getVmax();
            // Each switch line shows Vmax / RMS / peak; the four entries are identical because all
            // switches share one worst-case set.
            String summary = formatVolt(vmax) + "/" + formatAmpere(this.maxSwitchRms) + "/" + formatAmpere(this.maxDriveCurrent);
            list.add((new Component(this, "Q1", 46, summary)).addDetail(vmaxLabel, formatVolt(vmax)).addDetail(irmsLabel, formatAmpere(this.maxSwitchRms)).addDetail(ipeakLabel, formatAmpere(this.maxDriveCurrent)).addDetail(rippleLabel, formatAmpere(this.driveRippleDelta)));
            summary = formatVolt(vmax) + "/" + formatAmpere(this.maxSwitchRms) + "/" + formatAmpere(this.maxDriveCurrent);
            list.add((new Component(this, "Q2", 46, summary)).addDetail(vmaxLabel, formatVolt(vmax)).addDetail(irmsLabel, formatAmpere(this.maxSwitchRms)).addDetail(ipeakLabel, formatAmpere(this.maxDriveCurrent)).addDetail(rippleLabel, formatAmpere(this.driveRippleDelta)));
            summary = formatVolt(vmax) + "/" + formatAmpere(this.maxSwitchRms) + "/" + formatAmpere(this.maxDriveCurrent);
            list.add((new Component(this, "Q3", 46, summary)).addDetail(vmaxLabel, formatVolt(vmax)).addDetail(irmsLabel, formatAmpere(this.maxSwitchRms)).addDetail(ipeakLabel, formatAmpere(this.maxDriveCurrent)).addDetail(rippleLabel, formatAmpere(this.driveRippleDelta)));
            summary = formatVolt(vmax) + "/" + formatAmpere(this.maxSwitchRms) + "/" + formatAmpere(this.maxDriveCurrent);
            list.add((new Component(this, "Q4", 46, summary)).addDetail(vmaxLabel, formatVolt(vmax)).addDetail(irmsLabel, formatAmpere(this.maxSwitchRms)).addDetail(ipeakLabel, formatAmpere(this.maxDriveCurrent)).addDetail(rippleLabel, formatAmpere(this.driveRippleDelta)));
            double reverseVoltage = this.getMaxDutyVin();
            // Both diodes share the same reverse voltage and worst-case currents, with the diode
            // loss shown as dissipation.
            summary = formatVolt(reverseVoltage) + "/" + formatAmpere(this.maxDiodeAvg) + "/" + formatAmpere(this.maxSecondaryPeak);
            list.add((new Component(this, "D1", 43, summary)).addDetail(loadString(R.string.ICVfrw), formatVolt(this.vForward)).addDetail(loadString(R.string.ICVrev), formatVolt(reverseVoltage)).addDetail(loadString(R.string.ICIavg), formatAmpere(this.maxDiodeAvg)).addDetail(loadString(R.string.ICIrms), formatAmpere(this.maxDiodeRms)).addDetail(loadString(R.string.ICIpeak), formatAmpere(this.maxSecondaryPeak)).addDetail(loadString(R.string.ICPwrDissipation), formatWatt(this.maxConductionTerm)));
            summary = formatVolt(reverseVoltage) + "/" + formatAmpere(this.maxDiodeAvg) + "/" + formatAmpere(this.maxSecondaryPeak);
            list.add((new Component(this, "D2", 43, summary)).addDetail(loadString(R.string.ICVfrw), formatVolt(this.vForward)).addDetail(loadString(R.string.ICVrev), formatVolt(reverseVoltage)).addDetail(loadString(R.string.ICIavg), formatAmpere(this.maxDiodeAvg)).addDetail(loadString(R.string.ICIrms), formatAmpere(this.maxDiodeRms)).addDetail(loadString(R.string.ICIpeak), formatAmpere(this.maxSecondaryPeak)).addDetail(loadString(R.string.ICPwrDissipation), formatWatt(this.maxConductionTerm)));
            // The Cin voltage rating is Vinmax plus half the allowed input ripple.
            list.add((new Component(this, "Cin", 5, this.cinValue, this.cinValue)).addDetail(vmaxLabel, formatVolt(this.vinMax + this.vinRipple * 0.5)).addDetail(loadString(R.string.ICRippleCurrent), formatAmpere(this.maxCinRipple)).addDetail(loadString(R.string.ICEsr), formatResistance(this.getResonantPeriodCin())));
            // The Cout voltage rating is Vout plus half of Ro, the allowed output ripple.
            list.add((new Component(this, "Cout", 5, this.coutValue, this.coutValue)).addDetail(vmaxLabel, formatVolt(this.vout + this.roOut * 0.5)).addDetail(loadString(R.string.ICRippleCurrent), formatAmpere(this.maxCoutRipple)).addDetail(loadString(R.string.ICEsr), formatResistance(this.esrCout)));
            String ratioText = formatScientific(this.turnsRatio) + ":1";
            // The turns ratio is listed twice, once per secondary half. The secondary RMS and peak
            // reuse the diode values because each half feeds one diode.
            list.add((new Component(this, "T1", 8, this.tsSecondary, this.tsPrimary)).addDetail(loadString(R.string.ICLratios), ratioText + ", " + ratioText).addDetail(loadString(R.string.ICLwp), formatHenryNoSpace(this.tsPrimary)).addDetail(loadString(R.string.ICIrmsWp), formatAmpere(this.maxPrimaryRms)).addDetail(loadString(R.string.ICIpeakWp), formatAmpere(this.maxDriveCurrent)).addDetail(loadString(R.string.ICLws), "2\u00d7 " + formatHenryNoSpace(this.getLsSecondary())).addDetail(loadString(R.string.ICIrmsWs), formatAmpere(this.maxDiodeRms)).addDetail(loadString(R.string.ICIpeakWs), formatAmpere(this.maxSecondaryPeak)));
            String text = formatString(R.string.PwrConvSchInTurnRatio1, formatScientific(this.turnsRatio));
            list.add(new Component(this, "TR", -49, text));
            list.add((new Component(this, "Lsh", 7, this.lsh, this.lsh)).addDetail(loadString(R.string.ICIrms), formatAmpere(this.maxPrimaryRms)).addDetail(loadString(R.string.ICIpeak), formatAmpere(this.maxDriveCurrent)));
            list.add((new Component(this, "L1", 8, this.lMin, this.lOut)).addDetail(loadString(R.string.ICIrms), formatAmpere(this.maxInductorRms)).addDetail(loadString(R.string.ICIpeak), formatAmpere(this.maxSecondaryPeak)));
            text = formatVolt(this.vinMin) + "…" + formatVolt(this.vinMax);
            list.add(new Component(this, "Vi", -49, text));
            // Input current range, taken as power over voltage at each line extreme.
            text = formatAmpere(this.inputPowerLow / this.vinMin) + "…" + formatAmpere(this.inputPowerHigh / this.vinMax);
            list.add(new Component(this, "Ii", -49, text));
            text = formatWatt(this.inputPowerLow) + "…" + formatWatt(this.inputPowerHigh);
            list.add(new Component(this, "Pi", -49, text));
            text = formatString(R.string.PwrConvSchInVripple1, formatVolt(this.vinRipple));
            list.add(new Component(this, "Ri", -49, text));
            text = formatVolt(this.vout);
            list.add(new Component(this, "Vo", -49, text));
            text = formatAmpere(this.iout);
            list.add(new Component(this, "Io", -49, text));
            text = formatWatt(this.getPout());
            list.add(new Component(this, "Po", -49, text));
            text = formatString(R.string.PwrConvSchInVripple1, formatVolt(this.roOut));
            list.add(new Component(this, "Ro", -49, text));
            // zcFreq is computeAll's Fsw/12 unless Vu or Zc was set through setSweep; both the
            // output impedance and the load-step deviation are evaluated at it.
            double crossover = this.zcFreq;
            String crossoverText = formatHertz(crossover);
            text = String.format("%s @ %s", formatResistance(FeedbackTuner.outputImpedance(crossover, this.coutValue, this.esrCout)), crossoverText);
            list.add(new Component(this, "Zc", -49, text));
            text = formatString(R.string.PwrConvSchVu3, formatVolt(FeedbackTuner.loadStepDeviation(crossover, this.iout, this.coutValue, this.esrCout)), formatAmpere(this.iout), crossoverText);
            list.add(new Component(this, "Vu", -49, text));
            text = formatString(R.string.PwrConvSchF1, formatHertz(this.fsw));
            list.add(new Component(this, "Fsw", -49, text));
            text = formatString(R.string.PwrConvSchT1, formatSeconds(1.0 / this.fsw));
            list.add(new Component(this, "T", -49, text));
            // Dmin is taken at Vinmax and Dmax at Vinmin. Each line also shows the half period and
            // the freewheel time for that duty.
            double duty = this.getDutyAtVin(this.vinMax);
            text = formatString(R.string.PwrConvSchPSDCmin3, formatPercentPlain(100.0 * duty), formatSeconds(this.getDutyHalf()), formatSeconds(this.getDutyForVin(duty)));
            list.add(new Component(this, "Dmin", -49, text));
            duty = this.getDutyAtVin(this.vinMin);
            text = formatString(R.string.PwrConvSchPSDCmax3, formatPercentPlain(100.0 * duty), formatSeconds(this.getDutyHalf()), formatSeconds(this.getDutyForVin(duty)));
            list.add(new Component(this, "Dmax", -49, text));
            text = formatString(R.string.PwrConvSchIripple4, formatAmpere(this.lowLineValue), formatAmpere(this.highLineValue), formatPercentPlain(this.lowLinePct), formatPercentPlain(this.highLinePct));
            list.add(new Component(this, "Ir", -49, text));
            text = formatString(R.string.PwrConvSchMaxImag2, formatAmpere(this.maxMagnetizingCurrent), formatPercentPlain(this.maxMagnetizingPercent));
            lastItem = new Component(this, "Im", -49, text);
        }

        list.add(lastItem);
        return list;
    }

    /**
     * Returns four identical (1, 1) pairs whatever the design state.
     */
    @Override
    public final float[][] getPoints() {
        return new float[][]{{1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 1.0F}};
    }

    /**
     * Reports nothing until solved; after that it gives the duty range from Vinmax to Vinmin and
     * the minimum load as both a resistance and a current.
     */
    @Override
    public final ArrayList<StringPair> listElements(boolean full) {
        ArrayList<StringPair> list = new ArrayList<>();
        if (this.solved) {
            list.add(new StringPair(loadString(R.string.PwrConvDuty), formatString(R.string.PwrConvDutyParam2, formatScientific(this.getDutyAtVin(this.vinMax)), formatScientific(this.getDutyAtVin(this.vinMin)))));
            double minLoad = this.minLoadResistance();
            list.add(new StringPair(loadString(R.string.PwrConvMinLoad), formatResistance(minLoad) + " / " + formatAmpere(this.vout / minLoad)));
        }

        return list;
    }

    /**
     * Adds decorative switch and diode traces, a settling sketch, a box for TR and text anchors to
     * the static schematic. The anchor names match the ids listProperties emits (TR, Vi, Ii, Pi,
     * Ri, Vo, Io, Po, Vu, Zc, Ro, Fsw, T, Dmin, Dmax, Ir, Im).
     */
    @Override
    public final ArrayList listChildren(boolean full) {
        ArrayList shapes = buildSchematicLayout();
        addQ1Waveform(shapes, 150.0F, 385.0F);
        addQ2Waveform(shapes, 350.0F, 385.0F);
        addQ3Waveform(shapes, 50.0F, 0.0F);
        addQ4Waveform(shapes, 450.0F, 0.0F);
        addD1Waveform(shapes, 550.0F, 250.0F);
        addD2Waveform(shapes, 550.0F, 25.0F);
        shapes.add(new Line(Shape.colorFrame, new float[]{800.0F, 850.0F}, new float[]{-160.0F, -160.0F}));
        shapes.add(new Line(Shape.colorFrame, new float[]{800.0F, 850.0F}, new float[]{-185.0F, -185.0F}));
        FeedbackTuner.plotSettling(shapes, 725.0F, -185.0F);
        shapes.add(new Line(Shape.colorTertiary, 0.1F, new float[]{465.0F, 465.0F, 645.0F, 645.0F, 465.0F}, new float[]{-60.0F, -20.0F, -20.0F, -60.0F, -60.0F}));
        shapes.add(new TextLabel("TR", 475.0F, -50.0F));
        shapes.add(new TextLabel("Vi", 0.0F, 350.0F));
        shapes.add(new TextLabel("Ii", 0.0F, 330.0F));
        shapes.add(new TextLabel("Pi", 0.0F, 310.0F));
        shapes.add(new TextLabel("Ri", 0.0F, 150.0F));
        shapes.add(new TextLabel("Vo", 750.0F, 200.0F));
        shapes.add(new TextLabel("Io", 750.0F, 180.0F));
        shapes.add(new TextLabel("Po", 750.0F, 160.0F));
        shapes.add(new TextLabel("Vu", 850.0F, -100.0F, 1));
        shapes.add(new TextLabel("Zc", 850.0F, -125.0F, 1));
        shapes.add(new TextLabel("Ro", 850.0F, -150.0F, 1));
        shapes.add(new TextLabel("Fsw", 0.0F, 100.0F));
        shapes.add(new TextLabel("T", 0.0F, 75.0F));
        shapes.add(new TextLabel("Dmin", 0.0F, -150.0F));
        shapes.add(new TextLabel("Dmax", 0.0F, -175.0F));
        shapes.add(new TextLabel("Ir", 0.0F, -200.0F));
        shapes.add(new TextLabel("Im", 0.0F, -225.0F));
        return shapes;
    }

    /**
     * Designs the converter from the loaded inputs; the array arguments are not read. Each line
     * uses the ratio or inductance set before it, resetResults needs all of them, and rerunning
     * this discards any L1, T1, TR or crossover value set through setSweep.
     */
    @Override
    public final void computeAll(double[] values, double[] minValues, double[] maxValues) {
        double outputDrop = this.vout + this.vForward;
        double vinNominal = (this.vinMin + this.vinMax) * 0.5;
        double maxRipple = this.dImaxRatio * this.iout;
        // Turns ratio from the maximum duty, DC·Vinmin/(Vout+Vf): 0.9·370/12.05 ≈ 27.6 with the
        // defaults. It also becomes the ceiling for TR sweeps.
        double ratio = this.dcMax * this.vinMin / outputDrop;
        this.turnsRatioMax = ratio;
        this.turnsRatio = ratio;
        // (Vout+Vf)·n·T/2, which equals DC·Vinmin/(2·Fsw): 1.665 mV·s with the defaults.
        double voltSeconds = outputDrop * ratio / (this.fsw + this.fsw);
        // Transformer inductance; the bracket reduces to 2 − 2·DC, which is 0.2 by default, giving
        // 370·27.6·0.2/(100 kHz·10 A) ≈ 2.0 mH.
        this.tsPrimary = this.tsSecondary = this.vinMin * ratio * (2.0 - voltSeconds / this.vinMin * 4.0 * this.fsw) / (this.fsw * maxRipple);
        // Estimated primary peak: Iout plus a ripple term evaluated at the mid input voltage,
        // referred by n; about (50 + 13.4)/27.6 ≈ 2.3 A with the defaults.
        double primaryPeak = (this.iout + this.vinMin * this.dcMax * maxRipple / ((4.0 - this.fsw * 8.0 * (voltSeconds / vinNominal)) * vinNominal)) / ratio;
        // Lsh = 8·C·Vmid²/Ipk², with C the entered capacitance in farads; about 24 µH with the
        // defaults.
        this.lsh = this.cOut * 8.0 * vinNominal * vinNominal / (primaryPeak * primaryPeak);
        // Sizes L1 so that the swing at Vinmax, ignoring Lsh, equals dImax·Iout; about 1.25 µH
        // with the defaults. lMin keeps this value as the floor for L1 sweeps.
        this.lOut = this.lMin = (this.vinMax / ratio - outputDrop) * (voltSeconds / this.vinMax / maxRipple);
        // Solves both line extremes with the new design; the crossover is reset only afterwards.
        this.resetResults();
        this.zcFreq = this.getTimeStep();
    }

    @Override
    public final String[] getNames() {
        return new String[]{"Q1", "Q2", "Q3", "Q4", "D1", "D2", "L1", labelTrPrimary, labelTrSecondary1, labelTrSecondary2, "Cout", "Cin"};
    }

    /**
     * Setting a value directly is not supported; every call throws.
     */
    @Override
    public final void setValue(String name, double value) throws CalcException {
        throw new CalcException();
    }

    @Override
    public final String[] getValueLabels(OperatingPoint options) {
        return options.enabled ? new String[]{"Fdp"} : new String[]{"Fp"};
    }

    /**
     * Applies one user override. Changes to L1, T1 and TR break out to resetResults, which
     * re-solves and also re-sizes Cin, Cout and the ESR from vinRipple and roOut. The capacitor
     * and ripple cases return early and only update their partner value, without a re-solve.
     */
    @Override
    public final void setSweep(String name, double value, double[] values, double[] minValues, double[] maxValues) throws CalcException {
        // Zero and negative values are rejected for every name before the switch.
        if (value <= 0.0) {
            throw new CalcException(formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            // The ESR is stored as given, with no re-solve and no change to Cout.
            case "ESRcout":
                this.esrCout = value;
                return;
            // A new diode drop reruns computeAll, which recomputes the turns ratio, the inductors
            // and the crossover, and so drops any earlier L1, T1, TR or crossover override.
            case "D1":
            case "D2":
                if (value >= 3.0) {
                    throw new CalcException(formatString(R.string.SchExMustLessThan1, formatVolt(3.0)));
                }
                this.vForward = value;
                this.computeAll(values, minValues, maxValues);
                return;
            // L1 may only be raised above computeAll's value, never lowered below it.
            case "L1":
                if (value < this.lMin) {
                    throw new CalcException(formatString(R.string.SchExMustNotLessThan1, formatHenry(this.lMin)));
                }
                this.lOut = value;
                break;
            // The ripple must stay below half of Vinmin; Cin is then re-derived with the same
            // formula resetResults uses.
            case "Ri":
                if (value >= this.vinMin * 0.5) {
                    throw new CalcException(formatString(R.string.SchExMustLessThan1, formatVolt(this.vinMin * 0.5)));
                }
                this.vinRipple = value;
                this.cinValue = this.getVoltageRatio(this.vinMin, this.iout) / (this.vinRipple * 2.0 * this.fsw);
                return;
            // T1 must stay within 0.5 to 2.5 times the designed inductance, about 1.0 to 5.1 mH
            // with the defaults.
            case "T1":
                if (value < this.tsSecondary * 0.5) {
                    throw new CalcException(formatString(R.string.SchExMustNotLessThan1, formatHenry(this.tsSecondary * 0.5)));
                }
                if (value > this.tsSecondary * 2.5) {
                    throw new CalcException(formatString(R.string.SchExMustNotGreaterThan1, formatHenry(this.tsSecondary * 2.5)));
                }
                this.tsPrimary = value;
                break;
            case "Ro":
                if (value >= this.vout * 0.5) {
                    throw new CalcException(formatString(R.string.SchExMustLessThan1, formatVolt(this.vout * 0.5)));
                }
                this.roOut = value;
                this.coutValue = this.highLineValue / (this.fsw * 16.0 * value);
                this.esrCout = this.coutReactance();
                return;
            // TR may be lowered to half of the design ratio but not raised above it.
            case "TR":
                if (value < this.turnsRatioMax * 0.5) {
                    throw new CalcException(formatString(R.string.SchExMustNotLessThan1, formatScientific(this.turnsRatioMax * 0.5)));
                }
                if (value > this.turnsRatioMax) {
                    throw new CalcException(formatString(R.string.SchExMustNotGreaterThan1, formatScientific(this.turnsRatioMax)));
                }
                this.turnsRatio = value;
                break;
            case "Vu":
            case "Zc":
                this.zcFreq = value;
                return;
            // Inverse of the Ri case: the ripple voltage follows from the chosen Cin.
            case "Cin":
                this.cinValue = value;
                this.vinRipple = this.getVoltageRatio(this.vinMin, this.iout) / (this.cinValue * 2.0 * this.fsw);
                return;
            // Inverse of the Ro case: Ro = ΔI/(16·Fsw·Cout) using the high-line ripple; esrCout is
            // not updated here.
            case "Cout":
                this.coutValue = value;
                this.roOut = this.highLineValue / (this.fsw * 16.0 * value);
                return;
            // Unknown names are ignored, with no error and no re-solve.
            default:
                return;
        }

        // Reached only from the L1, T1 and TR cases.
        this.resetResults();
    }

    /**
     * getStep, getMaximum, getMinimum and getNominal give the caller Vinmin, Vinmax, Iout and
     * 0.35·Iout.
     */
    @Override
    public final double getStep() {
        return this.vinMin;
    }

    @Override
    public final void sweepAll(double[] values, double[] minValues, double[] maxValues) {
    }

    /**
     * Reads the inputs and converts their units; no derived value changes here, so computeAll has
     * to run afterwards.
     */
    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        this.vinMin = params.getDouble("Vinmin");
        this.vinMax = params.getDouble("Vinmax");
        this.vout = params.getDouble("Vout");
        this.iout = params.getDouble("Iout");
        this.cOut = params.getDouble("C") * 1.0E-12;
        this.dImaxRatio = params.getDouble("dImax") / 100.0;
        this.dcMax = params.getDouble("DC") / 100.0;
        this.fsw = params.getDouble("Fsw") * 1000.0;
        // vForward gets a default only while it is unset, so a drop chosen through setSweep
        // survives later reloads; loads of 3 A or more get 0.05 V, smaller loads 0.5 V.
        if (this.vForward <= 0.0) {
            this.vForward = 0.5;
            if (this.iout >= 3.0) {
                this.vForward = 0.05;
            }
        }

        // Ripple defaults are 1 % of the lower input voltage and of Vout, even if the range was
        // entered reversed.
        double previousMin = this.vinMin;
        this.vinRipple = Math.min(previousMin, this.vinMax) * 0.01;
        this.roOut = this.vout * 0.01;
        // Swapping a reversed range lets the rest of the code assume vinMin ≤ vinMax.
        if (previousMin > this.vinMax) {
            this.vinMin = this.vinMax;
            this.vinMax = previousMin;
        }

    }

    /**
     * Returns one frequency in hertz. When enabled, it has the same form as fillResponse's natural
     * frequency, sqrt((R + 4·Fsw·Lsh/n²)/((R+ESR)·L1·Cout))/2π, but with R = Vout/Iout and no Vf;
     * otherwise it is a pole estimate built from the ripple slope, the duty and an inductor term
     * at twice Fsw.
     */
    @Override
    public final double[] getInitialValues(OperatingPoint options) {
        if (options.enabled) {
            double loadResistance = this.vout / this.iout;
            double leakageTerm = this.fsw * 4.0 * this.lsh;
            double totalResistance = 0.0 + loadResistance + leakageTerm / (this.turnsRatio * this.turnsRatio);
            return new double[]{Math.sqrt(totalResistance / ((loadResistance + this.esrCout) * this.lOut * this.coutValue)) / 6.283185307179586};
        }
        // Inductor current slope during transfer at Vinmin, scaled by options.limit and the turns
        // ratio.
        double slope = (this.vinMin / this.turnsRatio - this.vout - this.vForward) / (options.limit * this.turnsRatio * this.lOut);
        double doubleDuty = this.getDutyAtVin(this.vinMin) * 2.0;
        double loadResistance = this.vout / this.iout;
        double doubleFrequency = this.fsw * 2.0;
        // 1/(π²·L1·(2·Fsw)²); this term is added to Cout in the pole expression.
        double inductorTerm = 1.0 / (this.lOut * 3.141592653589793 * 3.141592653589793 * doubleFrequency * doubleFrequency);
        double factor = (1.0 - doubleDuty) * this.getRippleAtLoad(options) / slope + 0.5 - doubleDuty;
        double gain = factor / (doubleFrequency * this.lOut);
        return new double[]{1.0 / (((this.coutValue + inductorTerm) * loadResistance + gain * this.lOut) * 6.283185307179586 / (gain * loadResistance + 1.0))};
    }

    /**
     * Solves the requested point first, which overwrites the per-point fields but not the max*
     * fields, then draws the named element. If that point is not continuous, every trace comes out
     * as zeros; the voltage argument is the input voltage handed to the builders.
     */
    @Override
    public final WaveformStats createParameter(String name, double voltage, double current) {
        this.solveOperatingPoint(voltage, current);
        switch (name) {
            case "D1":
                return this.buildD1Curves(voltage);
            case "D2":
                return this.buildD2Curves(voltage);
            case "L1":
                return this.buildL1Curves(voltage);
            case "Q1":
                return this.buildQ1Curves(voltage);
            case "Q2":
                return this.buildQ2Curves(voltage);
            case "Q3":
                return this.buildQ3Curves(voltage);
            case "Q4":
                return this.buildQ4Curves(voltage);
            case "Cin":
                return this.buildCinCurves(voltage);
            case "Cout":
                return this.buildCoutCurves();
            default:
                // The transformer names are localized strings, so they cannot be case labels and
                // are compared here instead.
                if (labelTrPrimary.equals(name)) {
                    return this.buildTrPrimaryCurves(voltage);
                }

                if (labelTrSecondary1.equals(name)) {
                    return this.buildSecCurves1(voltage);
                }

                if (labelTrSecondary2.equals(name)) {
                    return this.buildSecCurves2(voltage);
                }

                // Unknown names give an empty WaveformStats.
                return new WaveformStats();
        }
    }

    /**
     * ESR zero frequency, 1/(2π·Cout·ESR). While the ESR is the default from coutReactance this
     * reduces to exactly Fsw.
     */
    @Override
    public final double[] getLimits(OperatingPoint options) {
        return new double[]{1.0 / (this.coutValue * 6.283185307179586 * this.esrCout)};
    }

    @Override
    public final double getMaximum() {
        return this.vinMax;
    }

    /**
     * 0.35·Iout, i.e. 17.5 A at the default 50 A.
     */
    @Override
    public final double getNominal() {
        return this.iout * 0.35;
    }
}
