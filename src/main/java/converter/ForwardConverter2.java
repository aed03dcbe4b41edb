/*
 * Sizes a transformer-coupled converter built from switches Q1 and Q2, clamp diodes D3 and D4,
 * diodes D1 and D2, inductor L1 and capacitors Cin and Cout, using the inputs that loadProperties
 * reads. computeAll derives the turns ratio and the minimum inductances, then calls recalcDesign.
 * recalcDesign runs computeOperatingPoint at Vinmax and then at Vinmin, folds each result into the
 * worst-case fields through updateMaxima, and sizes Cin, Cout and the output ESR.
 * computeOperatingPoint writes one shared set of per-point fields, and updateMaxima and the
 * waveform builders read whatever that call last left there. setSweep edits a single part value,
 * and for the diode drops, L1, T1 and TR it reruns the sizing. solveStep, getComponent and
 * getInitialValues give the small-signal response, while the list methods turn the results into
 * rows and schematic shapes.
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

final class ForwardConverter2
        extends CircuitElement
        implements ComponentModel, ParameterModel {

    /**
     * Resource texts naming the transformer windings. getNames lists them, and createParameter
     * compares keys against them with equals, because a loaded string cannot be a switch case
     * label.
     */
    private static final String primaryLabel   = TheApp.loadString(R.string.LblTrPr);
    private static final String secondaryLabel = TheApp.loadString(R.string.LblTrSec);

    /**
     * Design inputs filled by loadProperties, in volts, amperes and Fsw in hertz. They stay 0
     * until that call, and several formulas below divide by them.
     */
    private double minInputVoltage      = 0d;
    private double maxInputVoltage      = 0d;
    private double outputVoltage        = 0d;
    private double outputCurrent        = 0d;
    private double switchFrequency      = 0d;
    /**
     * Fraction from dImag that sets minPrimaryInductance. Working the formulas through for the
     * continuous case at that minimum gives a magnetizing peak of exactly this fraction of the
     * reflected load current, so magnetizingPercent comes out at 10 % with the defaults.
     */
    private double rippleRatioImag      = 0d;
    /**
     * Fraction from dImax. minOutputInductance is chosen so that the inductor ripple at Vinmax is
     * exactly this fraction of Iout, for example 0.20 × 5 A = 1.0 A with the defaults.
     */
    private double rippleRatioMax       = 0d;
    /**
     * Maximum duty as a fraction. computeAll picks the turns ratio so that dutyCycleFor(Vinmin)
     * returns exactly this value, 0.45 with the defaults.
     */
    private double dutyCycle            = 0d;
    /**
     * A single forward drop shared by all four diodes. loadProperties keeps it once it is
     * positive, and setSweep only accepts values above 0 and below 3 V.
     */
    private double diodeDrop            = 0d;
    /**
     * Ripple voltage limits that go with inputCapacitance and outputCapacitance. The Ri/Cin and
     * Ro/Cout sweeps recompute one from the other through the same formulas that recalcDesign
     * uses.
     */
    private double inputRippleLimit     = 0d;
    private double outputRippleLimit    = 0d;
    /**
     * Frequency at which the Zc and Vu rows are evaluated. computeAll sets it to fsw / 12, and the
     * Vu or Zc sweep overrides it until the next computeAll.
     */
    private double stepFrequency        = 0d;
    /**
     * Turns ratio as first derived by computeAll. TR sweeps must stay between half of it and it,
     * which is 0.373 to 0.747 with the defaults.
     */
    private double maxTurnsRatio        = 0d;
    /**
     * The secondary sees Vin / turnsRatio, and secondary currents appear on the primary divided by
     * it.
     */
    private double turnsRatio           = 0d;
    /**
     * The minimum inductances come from the two ripple fractions. primaryInductance and
     * outputInductance start equal to them, and setSweep refuses smaller values for T1 and L1.
     */
    private double minPrimaryInductance = 0d;
    private double primaryInductance    = 0d;
    private double minOutputInductance  = 0d;
    private double outputInductance     = 0d;
    /**
     * Capacitances sized by recalcDesign from maxFetPeak and from the ripple at Vinmax, or set
     * directly through the Cin and Cout sweeps.
     */
    private double inputCapacitance     = 0d;
    private double outputCapacitance    = 0d;
    /**
     * Set to the output capacitor reactance at fsw, which puts the ESR zero from getLimits at
     * exactly fsw. The ESRcout sweep replaces it without rerunning the design.
     */
    private double outputEsr            = 0d;

    /**
     * Worst-case values over the two input corners. recalcDesign zeroes them and updateMaxima
     * raises them, and listProperties reports these rather than the per-point fields further down.
     */
    private double maxMagnetizingCurrent   = 0d;
    private double maxMagnetizingPercent   = 0d;
    private double maxPrimaryRms           = 0d;
    private double maxInductorRms          = 0d;
    /**
     * Set directly by recalcDesign at each corner rather than through updateMaxima, so each one
     * belongs to its own corner.
     */
    private double rippleAtMinInput        = 0d;
    private double ripplePercentAtMinInput = 0d;
    private double rippleAtMaxInput        = 0d;
    private double ripplePercentAtMaxInput = 0d;
    private double maxFetRms               = 0d;
    private double maxFetPeak              = 0d;
    /**
     * Primary peak minus primary start current, taken at whichever corner produced maxFetPeak.
     */
    private double fetRippleAtMaxPeak      = 0d;
    private double maxD1Avg                = 0d;
    private double maxD1Rms                = 0d;
    private double maxInductorPeak         = 0d;
    private double maxD2Avg                = 0d;
    private double maxD2Rms                = 0d;
    private double maxD2Peak               = 0d;
    private double maxClampAvg             = 0d;
    private double maxClampRms             = 0d;
    private double maxClampPeak            = 0d;
    private double maxD1Loss               = 0d;
    private double maxClampLoss            = 0d;
    private double maxD2Loss               = 0d;
    private double maxCinRipple            = 0d;
    private double maxCoutRipple           = 0d;
    /**
     * Input power at each corner. listProperties divides these by the matching input voltage to
     * show the input current range.
     */
    private double inputPowerAtMinInput    = 0d;
    private double inputPowerAtMaxInput    = 0d;

    /**
     * Results of the latest computeOperatingPoint call. After recalcDesign they describe Vinmin,
     * and after createParameter they describe the requested point. The waveform builders read them
     * directly.
     */
    private double inputPower;
    private double d1Loss;
    private double d2Loss;
    private double clampLoss;
    /**
     * Interval lengths in seconds. In the continuous branch, reset fills the rest of the period
     * and idle is exactly 0.
     */
    private double onTime;
    private double resetTime;
    private double idleTime;
    /**
     * Input capacitor current levels. At 36 V with the defaults they are about -4.52 A at turn-on,
     * -6.52 A at turn-off, 2.18 A at the start of reset and 1.51 A otherwise.
     */
    private double cinCurrentOnStart;
    private double cinCurrentOnEnd;
    private double cinCurrentResetStart;
    private double cinCurrentOff;
    private double cinRmsCurrent;
    /**
     * Primary winding current at the start and end of the on interval. The end value includes the
     * magnetizing peak, and the start value is 0 in the discontinuous branch.
     */
    private double primaryStartCurrent;
    private double primaryPeakCurrent;
    private double fetRmsCurrent;
    private double fetAvgCurrent;
    private double inductorRmsCurrent;
    private double inductorAvgCurrent;
    private double inductorRippleCurrent;
    private double primaryRmsCurrent;
    private double primaryAvgCurrent;
    private double inductorMinCurrent;
    private double inductorPeakCurrent;
    private double d1RmsCurrent;
    private double d1AvgCurrent;
    private double clampPeakCurrent;
    private double clampRmsCurrent;
    private double clampAvgCurrent;
    private double d2RmsCurrent;
    private double d2AvgCurrent;
    private double magnetizingCurrent;
    private double magnetizingPercent;
    private double coutMinCurrent;
    private double coutMaxCurrent;
    private double coutRmsCurrent;

    /**
     * Registers the eight inputs under the keys that loadProperties reads, each with its resource
     * label and default text: 20, 36 and 12 for the voltages, 5 for Iout, 200 for Fsw in kHz, and
     * 45, 10 and 20 for the percentages.
     */
    ForwardConverter2(int id) {
        super(ConverterType.ForwardTwoSwBasic, id);
        AbstractMap propertyMap = getPropertySet();
        propertyMap.put("Vinmin", new Message(3, R.string.PwrInVinMin,      "20", 1e-1,  10000d));
        propertyMap.put("Vinmax", new Message(3, R.string.PwrInVinMax,      "36", 1e-1,  10000d));
        propertyMap.put("Vout",   new Message(3, R.string.PwrInVout,        "12", 1e-1,  10000d));
        propertyMap.put("Iout",   new Message(3, R.string.PwrInIout,         "5", 1e-3,    500d));
        propertyMap.put("Fsw",    new Message(3, R.string.PwrConvInFswK,   "200", 1e1,  10000d));
        propertyMap.put("DC",     new Message(3, R.string.PwrConvInDCmax,   "45", 1e0,   49.99));
        propertyMap.put("dImag",  new Message(3, R.string.PwrConvInImag,    "10", 1e-2,   50d));
        propertyMap.put("dImax",  new Message(3, R.string.PwrConvInMaxDInd, "20", 1e0,   200d));
    }

    /**
     * Nominal output power, 12 V × 5 A = 60 W with the defaults. Only the Po row uses it.
     */
    private double outputPower() {
        return outputVoltage * outputCurrent;
    }

    /**
     * Primary inductance referred to the secondary, Lp / n². With the defaults this is 67.2 µH /
     * 0.558 = 120.5 µH, reported as T1's secondary inductance.
     */
    private double inductanceFactor() {
        return primaryInductance / (turnsRatio * turnsRatio);
    }

    // Breakpoints of three switching periods; every edge gets a point just before and just after it.
    private double[] switchingTimes() {
        double t0 = onTime;
        double t1 = resetTime;
        double t2 = idleTime;
        double shorterInterval;
        double longerInterval;
        // The second edge sits at on plus the shorter of on and reset, and the third at on plus
        // the longer. This keeps the edges in increasing order whichever of the two is larger.
        if (t0 <= t1) {
            shorterInterval = t0;
            longerInterval = t1;
        } else {
            shorterInterval = t1;
            longerInterval = t0;
        }
        // Example at 36 V with the defaults: on is 1.25 µs, reset 3.75 µs and idle 0. That gives
        // t3 = 5 µs and t4 = 5 µs, which is one full period at 200 kHz.
        double t3 = t0 + longerInterval;
        double t4 = t2 + t3;
        // There are 27 points: 0, then 1 ns, then twelve ±1 ns pairs, then one point just before
        // the fourth turn-on. Every value array paired with these times must have 27 entries in
        // the same order. Index 2 falls just before turn-off, index 3 just after, and index 8/9
        // bracket the next turn-on.
        return new double[]{
                0d,
                1e-9,
                t0 - 1e-9, t0 + 1e-9,
                t0 + shorterInterval - 1e-9, t0 + shorterInterval + 1e-9,
                t3 - 1e-9, t3 + 1e-9,
                t4 - 1e-9, t4 + 1e-9,
                t4 + t0 - 1e-9, t4 + t0 + 1e-9,
                t4 + t0 + shorterInterval - 1e-9, t4 + t0 + shorterInterval + 1e-9,
                t4 + t0 + longerInterval - 1e-9, t4 + t0 + longerInterval + 1e-9,
                t4 + t4 - 1e-9, t4 + t4 + 1e-9,
                t4 + t4 + t0 - 1e-9, t4 + t4 + t0 + 1e-9,
                t4 + t4 + t0 + shorterInterval - 1e-9, t4 + t4 + t0 + shorterInterval + 1e-9,
                t4 + t4 + t0 + longerInterval - 1e-9, t4 + t4 + t0 + longerInterval + 1e-9,
                t4 + t4 + t4 - 1e-9, t4 + t4 + t4 + 1e-9,
                t4 + t4 + t4 + t0 - 1e-9
        };
    }

    /**
     * Caption shared by every waveform. The duty is onTime × fsw, for example 1.25 µs × 200 kHz =
     * 25 %, followed by the on, reset, idle and period times of the last computed point.
     */
    private String waveformLabel() {
        return TheApp.formatString(
                R.string.WavDCOnOffZeroPeriod5,
                UnitFormatter.formatPercentPlain(onTime * switchFrequency * 100d),
                UnitFormatter.formatSeconds(onTime),
                UnitFormatter.formatSeconds(resetTime),
                UnitFormatter.formatSeconds(idleTime),
                UnitFormatter.formatSeconds(1d / switchFrequency));
    }

    /**
     * Used when options.enabled is set. The gain is Vinmin / (turnsRatio × ramp voltage), with
     * a zero at the output ESR corner 1/(ESR × Cout). The denominator is 1 − ω²LC +
     * jω·Iout·L/Vout. Writes into temp and returns it, so temp must be at least as long as freqs.
     */
    private Complex[] dcmImpedance(double[] freqs, Complex[] temp, OperatingPoint options) {
        double vinMin = minInputVoltage;
        double cout = outputCapacitance;
        // ESR zero in rad/s. While outputEsr is the reactance at fsw, this equals 2π × fsw.
        double omegaEsr = 1d / (outputEsr * cout);
        double gainFactor = vinMin / (turnsRatio * options.scale);
        double lout = outputInductance;
        double dampingTerm = outputCurrent * lout / outputVoltage;
        double lcProduct = lout * cout;
        int len = freqs.length;
        for (int i = 0; i < len; i++) {
            // The constant 6.283185307179586 is 2π, converting each frequency from hertz to rad/s.
            // The same conversion recurs throughout the file.
            double omega = freqs[i] * 6.283185307179586;
            temp[i] = new Complex(gainFactor, gainFactor * omega / omegaEsr)
                    .divide(1d - omega * omega * lcProduct, omega * dampingTerm);
        }
        return temp;
    }

    /**
     * Input capacitor waveform at one input voltage. The voltage is drawn flat at inputVoltage,
     * and the current uses the four levels that computeOperatingPoint stored.
     */
    private WaveformStats buildCinModel(double inputVoltage) {
        double[] voltages = {
                inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage,
                inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage,
                inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage,
                inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage, inputVoltage,
                inputVoltage, inputVoltage, inputVoltage
        };
        double onStart = cinCurrentOnStart;
        double onEnd = cinCurrentOnEnd;
        double resetStart = cinCurrentResetStart;
        double off = cinCurrentOff;
        // Each period ramps from onStart to onEnd across the on interval, steps to resetStart just
        // after turn-off, falls linearly to off by on + shorter interval, and then stays at off
        // until the next turn-on.
        double[] currents = {
                onStart, onStart, onEnd, resetStart, off, off, off, off, off,
                onStart, onEnd, resetStart, off, off, off, off, off,
                onStart, onEnd, resetStart, off, off, off, off, off,
                onStart, onEnd
        };
        // onEnd and resetStart are passed as the extreme current levels. The last argument, which
        // carries the average in the other builders, is 0 for the capacitor.
        return new WaveformStats(
                switchingTimes(), voltages, currents, waveformLabel(),
                WaveformStats.voltageSummary("Cin", inputVoltage, inputVoltage),
                WaveformStats.currentSummary("Cin", cinCurrentOnEnd, cinCurrentResetStart, cinRmsCurrent, 0d));
    }

    /**
     * Output capacitor current: the inductor current minus the load current, drawn over three
     * periods with the voltage flat at Vout.
     */
    private WaveformStats buildCoutModel() {
        double shorter = onTime;
        double longer = resetTime;
        if (!(shorter <= longer)) {
            double swap = shorter;
            shorter = longer;
            longer = swap;
        }
        double high = coutMaxCurrent;
        double low = coutMinCurrent;
        // Value at on + shorter of a linear fall from high to low that lasts the longer interval.
        // At 36 V: 0.5 - 1.25 µs × 1.0 A / 3.75 µs = 0.167 A. Without this sample the drawn slope
        // would bend at that time point.
        double falling = high - shorter * (high - low) / longer;
        double vout = outputVoltage;
        double[] voltages = {
                vout, vout, vout, vout, vout, vout, vout, vout, vout,
                vout, vout, vout, vout, vout, vout, vout, vout, vout,
                vout, vout, vout, vout, vout, vout, vout, vout, vout
        };
        // The current rises from low to high during on, falls through the falling sample to low at
        // on + longer, and then stays at low over any idle interval.
        double[] currents = {
                low, low, high, high, falling, falling, low, low,
                low, low, high, high, falling, falling, low, low,
                low, low, high, high, falling, falling, low, low,
                low, low, high
        };
        return new WaveformStats(
                switchingTimes(), voltages, currents, waveformLabel(),
                WaveformStats.voltageSummary("Cout", vout, vout),
                WaveformStats.currentSummary("Cout", coutMinCurrent, coutMaxCurrent, coutRmsCurrent, 0d));
    }

    /**
     * Waveforms for D1, the diode that carries the inductor current while the switches are on.
     */
    private WaveformStats buildD1Model(double inputVoltage) {
        // diodeDrop minus the reflected reset voltage (Vin + 2·Vd) / n. At 36 V with the defaults
        // this is 0.05 - 36.1 / 0.747 ≈ -48.3 V, held from turn-off to on + shorter interval.
        double conductingVoltage = diodeDrop - (inputVoltage + diodeDrop + diodeDrop) / turnsRatio;
        double negOut = -outputVoltage;
        double[] lo;
        double[] hi;
        // Taken when idleTime ≤ 0, which the continuous branch always produces. The current then
        // ramps from inductorMinCurrent to inductorPeakCurrent during each on interval and is 0
        // elsewhere.
        if (isDiscontinuous()) {
            lo = new double[]{
                    diodeDrop, diodeDrop, diodeDrop,
                    conductingVoltage, conductingVoltage,
                    diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
                    conductingVoltage, conductingVoltage,
                    diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
                    conductingVoltage, conductingVoltage,
                    diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop
            };
            hi = new double[]{
                    inductorMinCurrent, inductorMinCurrent, inductorPeakCurrent, 0d, 0d, 0d, 0d, 0d, 0d,
                    inductorMinCurrent, inductorPeakCurrent, 0d, 0d, 0d, 0d, 0d, 0d,
                    inductorMinCurrent, inductorPeakCurrent, 0d, 0d, 0d, 0d, 0d, 0d,
                    inductorMinCurrent, inductorPeakCurrent
            };
        } else {
            // With a positive idle interval the current ramps up from 0 instead, and the voltage
            // shows -Vout over the idle samples at indices 7-8, 15-16 and 23-24.
            lo = new double[]{
                    diodeDrop, diodeDrop, diodeDrop,
                    conductingVoltage, conductingVoltage,
                    diodeDrop, diodeDrop,
                    negOut, negOut,
                    diodeDrop, diodeDrop,
                    conductingVoltage, conductingVoltage,
                    diodeDrop, diodeDrop,
                    negOut, negOut,
                    diodeDrop, diodeDrop,
                    conductingVoltage, conductingVoltage,
                    diodeDrop, diodeDrop,
                    negOut, negOut,
                    diodeDrop, diodeDrop
            };
            hi = new double[]{
                    0d, 0d, inductorPeakCurrent, 0d, 0d, 0d, 0d, 0d, 0d,
                    0d, inductorPeakCurrent, 0d, 0d, 0d, 0d, 0d, 0d,
                    0d, inductorPeakCurrent, 0d, 0d, 0d, 0d, 0d, 0d,
                    0d, inductorPeakCurrent
            };
        }
        return new WaveformStats(
                switchingTimes(), lo, hi, waveformLabel(),
                WaveformStats.voltageSummary("D1", conductingVoltage, diodeDrop),
                WaveformStats.currentSummary("D1", inductorMinCurrent, inductorPeakCurrent, d1RmsCurrent, d1AvgCurrent));
    }

    /**
     * Waveforms for D2, which carries the inductor current from turn-off until on + longer
     * interval.
     */
    private WaveformStats buildD2Model(double inputVoltage) {
        double longer = onTime;
        double shorter = resetTime;
        // Sorts on and reset into longer and shorter the same way switchingTimes does, so that
        // dutySplit lands on the on + shorter samples.
        if (longer <= shorter) {
            double swap = longer;
            longer = shorter;
            shorter = swap;
        }
        double peak = inductorPeakCurrent;
        // Value at on + shorter of a linear fall from the peak to inductorMinCurrent that lasts
        // the longer interval. At 36 V: 5.5 - 1.0 / 3.75 µs × 1.25 µs = 5.17 A.
        double dutySplit = peak - (peak - inductorMinCurrent) / longer * shorter;
        double negOut = -outputVoltage;
        // Voltage while the switches are on: diodeDrop - Vin / n, which is 0.05 - 48.2 = -48.15 V
        // at 36 V.
        double reverseDrop = diodeDrop - inputVoltage / turnsRatio;
        double[] lo;
        // With no idle interval, D2 shows +diodeDrop for the whole freewheel interval up to the
        // next turn-on.
        if (isDiscontinuous()) {
            lo = new double[]{
                    reverseDrop, reverseDrop, reverseDrop,
                    diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
                    reverseDrop, reverseDrop,
                    diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
                    reverseDrop, reverseDrop,
                    diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
                    reverseDrop, reverseDrop
            };
        } else {
            // With an idle interval, the last two samples before each turn-on show -Vout instead.
            lo = new double[]{
                    reverseDrop, reverseDrop, reverseDrop,
                    diodeDrop, diodeDrop, diodeDrop, diodeDrop,
                    negOut, negOut,
                    reverseDrop, reverseDrop,
                    diodeDrop, diodeDrop, diodeDrop, diodeDrop,
                    negOut, negOut,
                    reverseDrop, reverseDrop,
                    diodeDrop, diodeDrop, diodeDrop, diodeDrop,
                    negOut, negOut,
                    reverseDrop, reverseDrop
            };
        }
        double peakNow = inductorPeakCurrent;
        double minimum = inductorMinCurrent;
        // The current steps to the peak just after turn-off, passes dutySplit at on + shorter,
        // reaches the minimum at on + longer, and is 0 from then until the next turn-off.
        double[] hi = new double[]{
                0d, 0d, 0d,
                peakNow, dutySplit, dutySplit, minimum, 0d, 0d, 0d, 0d,
                peakNow, dutySplit, dutySplit, minimum, 0d, 0d, 0d, 0d,
                peakNow, dutySplit, dutySplit, minimum, 0d, 0d, 0d, 0d
        };
        return new WaveformStats(
                switchingTimes(), lo, hi, waveformLabel(),
                WaveformStats.voltageSummary("D2", reverseDrop, diodeDrop),
                WaveformStats.currentSummary("D2", inductorMinCurrent, inductorPeakCurrent, d2RmsCurrent, d2AvgCurrent));
    }

    /**
     * Shared by D3 and D4, which createParameter calls with different reference labels. Both
     * diodes get identical waveforms.
     */
    private WaveformStats buildDiodeModel(String reference, double inputVoltage) {
        double negFet = -inputVoltage;
        // Reverse voltage after the reset has ended, -Vin / 2, for example -18 V at 36 V. During
        // on the diode sees -Vin, and while it returns the magnetizing current it sees +diodeDrop.
        double negHalf = inputVoltage * -0.5;
        double[] lo = new double[]{
                negFet, negFet, negFet, diodeDrop, diodeDrop,
                negHalf, negHalf, negHalf, negHalf,
                negFet, negFet, diodeDrop, diodeDrop,
                negHalf, negHalf, negHalf, negHalf,
                negFet, negFet, diodeDrop, diodeDrop,
                negHalf, negHalf, negHalf, negHalf,
                negFet, negFet
        };
        double peak = clampPeakCurrent;
        // Steps to clampPeakCurrent, which is the magnetizing peak (0.67 A at 36 V), just after
        // turn-off and ramps to 0 by on + shorter interval. Elsewhere the current is zero.
        double[] hi = new double[]{
                0d, 0d, 0d, peak, 0d, 0d, 0d, 0d, 0d, 0d, 0d,
                peak, 0d, 0d, 0d, 0d, 0d, 0d, 0d,
                peak, 0d, 0d, 0d, 0d, 0d, 0d, 0d
        };
        // The current summary uses 0 as its lower level, matching the zero-current samples.
        return new WaveformStats(
                switchingTimes(), lo, hi, waveformLabel(),
                WaveformStats.voltageSummary(reference, negFet, diodeDrop),
                WaveformStats.currentSummary(reference, 0d, clampPeakCurrent, clampRmsCurrent, clampAvgCurrent));
    }

    /**
     * Inductor L1 waveforms. The voltage alternates between the on-interval value and -(Vout +
     * Vd), and the current repeats D1's ramp followed by D2's fall.
     */
    private WaveformStats buildL1Model(double inputVoltage) {
        double negOutDiode = -(outputVoltage + diodeDrop);
        // On-interval inductor voltage, Vin / n - Vout - Vd. At 36 V this is 48.2 - 12.05 = 36.15
        // V, while negOutDiode is -12.05 V.
        double invertedReset = inputVoltage / turnsRatio + negOutDiode;
        double longer = onTime;
        double shorter = resetTime;
        if (longer <= shorter) {
            double swap = longer;
            longer = shorter;
            shorter = swap;
        }
        double peak = inductorPeakCurrent;
        double dutySplit = peak - (peak - inductorMinCurrent) / longer * shorter;
        double[] lo;
        double[] hi;
        // Continuous case: the current ramps from min to peak during on, falls through dutySplit
        // at on + shorter, and returns to min by on + longer. The voltage has no zero segment.
        if (isDiscontinuous()) {
            lo = new double[]{
                    invertedReset, invertedReset, invertedReset,
                    negOutDiode, negOutDiode, negOutDiode, negOutDiode, negOutDiode, negOutDiode,
                    invertedReset, invertedReset,
                    negOutDiode, negOutDiode, negOutDiode, negOutDiode, negOutDiode, negOutDiode,
                    invertedReset, invertedReset,
                    negOutDiode, negOutDiode, negOutDiode, negOutDiode, negOutDiode, negOutDiode,
                    invertedReset, invertedReset
            };
            double minimum = inductorMinCurrent;
            double peakNow = inductorPeakCurrent;
            hi = new double[]{
                    minimum, minimum, peakNow, peakNow, dutySplit, dutySplit,
                    minimum, minimum, minimum, minimum,
                    peakNow, peakNow, dutySplit, dutySplit,
                    minimum, minimum, minimum, minimum,
                    peakNow, peakNow, dutySplit, dutySplit,
                    minimum, minimum, minimum, minimum,
                    peakNow
            };
        } else {
            // With an idle interval the current starts from 0 and returns to 0, and the voltage is
            // 0 over the idle samples.
            lo = new double[]{
                    invertedReset, invertedReset, invertedReset,
                    negOutDiode, negOutDiode, negOutDiode, negOutDiode, 0d, 0d,
                    invertedReset, invertedReset,
                    negOutDiode, negOutDiode, negOutDiode, negOutDiode, 0d, 0d,
                    invertedReset, invertedReset,
                    negOutDiode, negOutDiode, negOutDiode, negOutDiode, 0d, 0d,
                    invertedReset, invertedReset
            };
            double peakNow = inductorPeakCurrent;
            hi = new double[]{
                    0d, 0d, peakNow, peakNow, dutySplit, dutySplit,
                    0d, 0d, 0d, 0d,
                    peakNow, peakNow, dutySplit, dutySplit,
                    0d, 0d, 0d, 0d,
                    peakNow, peakNow, dutySplit, dutySplit,
                    0d, 0d, 0d, 0d,
                    peakNow
            };
        }
        // The average passed here is inductorAvgCurrent, which computeOperatingPoint sets to the
        // load current itself.
        return new WaveformStats(
                switchingTimes(), lo, hi, waveformLabel(),
                WaveformStats.voltageSummary("L1", negOutDiode, invertedReset),
                WaveformStats.currentSummary("L1", inductorMinCurrent, inductorPeakCurrent,
                        inductorRmsCurrent, inductorAvgCurrent));
    }

    /**
     * Waveforms for Q1 and Q2, which createParameter calls with different reference labels. Both
     * switches get identical arrays.
     */
    private WaveformStats buildFetModel(String reference, double inputVoltage) {
        // Off-state voltage while the clamp diodes conduct: Vin + Vd, which is 36.05 V at 36 V and
        // matches maxFetVoltage at Vinmax. After the reset each switch is drawn at Vin / 2.
        double blocking = inputVoltage + diodeDrop;
        double half = 0.5 * inputVoltage;
        double[] lo = {
                0d, 0d, 0d,
                blocking, blocking,
                half, half, half, half,
                0d, 0d,
                blocking, blocking,
                half, half, half, half,
                0d, 0d,
                blocking, blocking,
                half, half, half, half,
                0d, 0d
        };
        double[] hi;
        // Continuous case: the primary current ramps from primaryStartCurrent to
        // primaryPeakCurrent during on and is 0 while the switch is off.
        if (isDiscontinuous()) {
            double start = primaryStartCurrent;
            double peak = primaryPeakCurrent;
            hi = new double[]{
                    start, start, peak, 0d, 0d, 0d, 0d, 0d, 0d,
                    start, peak, 0d, 0d, 0d, 0d, 0d, 0d,
                    start, peak, 0d, 0d, 0d, 0d, 0d, 0d,
                    start, peak
            };
        } else {
            // With an idle interval the ramp starts from 0, since primaryStartCurrent is 0 in that
            // branch.
            double peak = primaryPeakCurrent;
            hi = new double[]{
                    0d, 0d, peak, 0d, 0d, 0d, 0d, 0d, 0d,
                    0d, peak, 0d, 0d, 0d, 0d, 0d, 0d,
                    0d, peak, 0d, 0d, 0d, 0d, 0d, 0d,
                    0d, peak
            };
        }
        return new WaveformStats(
                switchingTimes(), lo, hi, waveformLabel(),
                WaveformStats.voltageSummary(reference, 0d, blocking),
                WaveformStats.currentSummary(reference, primaryStartCurrent, primaryPeakCurrent,
                        fetRmsCurrent, fetAvgCurrent));
    }

    /**
     * Primary winding waveform. The voltage is +Vin during on, -(Vin + 2·Vd) while the clamp
     * diodes conduct, and 0 after that.
     */
    private WaveformStats buildTrPrimaryModel(double inputVoltage) {
        // Reset voltage across the primary, which is -36.1 V at 36 V with the defaults.
        double resetVoltage = -(inputVoltage + diodeDrop + diodeDrop);
        double on = onTime;
        double reset = resetTime;
        double shorterDuty;
        double longerDuty;
        if (on <= reset) {
            shorterDuty = on;
            longerDuty = reset;
        } else {
            longerDuty = on;
            shorterDuty = reset;
        }
        // Magnetizing current remaining at on + shorter interval when on is longer than reset. In
        // the usual case where reset is longer it is 0, so the current falls from 0.67 A at 36 V
        // to 0 by twice the on time.
        double magnetizingEnd;
        if (on > reset) {
            double peak = magnetizingCurrent;
            magnetizingEnd = peak - shorterDuty * peak / longerDuty;
        } else {
            magnetizingEnd = 0d;
        }
        double[] lo = {
                inputVoltage, inputVoltage, inputVoltage, resetVoltage, resetVoltage, 0d, 0d, 0d, 0d,
                inputVoltage, inputVoltage, resetVoltage, resetVoltage, 0d, 0d, 0d, 0d,
                inputVoltage, inputVoltage, resetVoltage, resetVoltage, 0d, 0d, 0d, 0d,
                inputVoltage, inputVoltage
        };
        double[] hi;
        if (isDiscontinuous()) {
            double start = primaryStartCurrent;
            double peak = primaryPeakCurrent;
            double magnetizing = magnetizingCurrent;
            // The current ramps from start to peak, drops to the magnetizing current at turn-off,
            // reaches magnetizingEnd at on + shorter, and is 0 after that.
            hi = new double[]{
                    start, start, peak, magnetizing, magnetizingEnd, magnetizingEnd, 0d, 0d, 0d,
                    start, peak, magnetizing, magnetizingEnd, magnetizingEnd, 0d, 0d, 0d,
                    start, peak, magnetizing, magnetizingEnd, magnetizingEnd, 0d, 0d, 0d,
                    start, peak
            };
        } else {
            double peak = primaryPeakCurrent;
            double magnetizing = magnetizingCurrent;
            hi = new double[]{
                    0d, 0d, peak, magnetizing, magnetizingEnd, magnetizingEnd, 0d, 0d, 0d,
                    0d, peak, magnetizing, magnetizingEnd, magnetizingEnd, 0d, 0d, 0d,
                    0d, peak, magnetizing, magnetizingEnd, magnetizingEnd, 0d, 0d, 0d,
                    0d, peak
            };
        }
        String reference = TheApp.loadString(R.string.LblTrPrShort);
        return new WaveformStats(
                switchingTimes(), lo, hi, waveformLabel(),
                WaveformStats.voltageSummary(reference, resetVoltage, inputVoltage),
                WaveformStats.currentSummary(reference, primaryStartCurrent, primaryPeakCurrent,
                        primaryRmsCurrent, primaryAvgCurrent));
    }

    /**
     * Secondary winding waveform. Its current arrays are the same as buildD1Model's, so the
     * summary reuses D1's rms and average.
     */
    private WaveformStats buildTrSecondaryModel(double inputVoltage) {
        double secondaryDc = inputVoltage / turnsRatio;
        // During on the secondary shows Vin / n, and during reset -(Vin + 2·Vd) / n. At 36 V these
        // are 48.2 V and -48.3 V.
        double secondaryReset = -(inputVoltage + diodeDrop + diodeDrop) / turnsRatio;
        double[] lo = {
                secondaryDc, secondaryDc, secondaryDc, secondaryReset, secondaryReset,
                0d, 0d, 0d, 0d,
                secondaryDc, secondaryDc, secondaryReset, secondaryReset, 0d, 0d, 0d, 0d,
                secondaryDc, secondaryDc, secondaryReset, secondaryReset, 0d, 0d, 0d, 0d,
                secondaryDc, secondaryDc
        };
        double[] hi;
        if (isDiscontinuous()) {
            hi = new double[]{
                    inductorMinCurrent, inductorMinCurrent, inductorPeakCurrent, 0d, 0d, 0d, 0d, 0d, 0d,
                    inductorMinCurrent, inductorPeakCurrent, 0d, 0d, 0d, 0d, 0d, 0d,
                    inductorMinCurrent, inductorPeakCurrent, 0d, 0d, 0d, 0d, 0d, 0d,
                    inductorMinCurrent, inductorPeakCurrent
            };
        } else {
            hi = new double[]{
                    0d, 0d, inductorPeakCurrent, 0d, 0d, 0d, 0d, 0d, 0d,
                    0d, inductorPeakCurrent, 0d, 0d, 0d, 0d, 0d, 0d,
                    0d, inductorPeakCurrent, 0d, 0d, 0d, 0d, 0d, 0d,
                    0d, inductorPeakCurrent
            };
        }
        String reference = TheApp.loadString(R.string.LblTrSecShort);
        // The reference is a resource label that matches secondaryLabel's pattern, but it is
        // loaded separately here.
        return new WaveformStats(
                switchingTimes(), lo, hi, waveformLabel(),
                WaveformStats.voltageSummary(reference, secondaryReset, secondaryDc),
                WaveformStats.currentSummary(reference, inductorMinCurrent, inductorPeakCurrent,
                        d1RmsCurrent, d1AvgCurrent));
    }

    /**
     * True when the last computed idle interval is zero or negative. The continuous branch of
     * computeOperatingPoint sets idle to exactly 0, so a continuous point always yields true here.
     * The builders use this to choose the arrays without an idle segment.
     */
    private boolean isDiscontinuous() {
        return idleTime <= 0d;
    }

    /**
     * Folds the current per-point fields into the running worst-case fields. It must follow a
     * computeOperatingPoint call, and recalcDesign must zero the maxima first.
     */
    private void updateMaxima() {
        maxMagnetizingCurrent = Math.max(maxMagnetizingCurrent, magnetizingCurrent);
        maxMagnetizingPercent = Math.max(maxMagnetizingPercent, magnetizingPercent);
        maxInductorRms        = Math.max(maxInductorRms,        inductorRmsCurrent);
        maxPrimaryRms         = Math.max(maxPrimaryRms,         primaryRmsCurrent);
        maxFetRms             = Math.max(maxFetRms,             fetRmsCurrent);
        // The FET peak and its matching ripple are updated together, so fetRippleAtMaxPeak always
        // comes from the same corner as maxFetPeak. A strict comparison keeps the first corner,
        // Vinmax, on a tie. With the defaults the ripple is 8.03 - 6.03 = 2.0 A at 36 V.
        if (maxFetPeak < primaryPeakCurrent) {
            maxFetPeak = primaryPeakCurrent;
            fetRippleAtMaxPeak = primaryPeakCurrent - primaryStartCurrent;
        }
        maxD1Avg        = Math.max(maxD1Avg,        d1AvgCurrent);
        maxD1Rms        = Math.max(maxD1Rms,        d1RmsCurrent);
        maxInductorPeak = Math.max(maxInductorPeak, inductorPeakCurrent);
        maxD2Avg        = Math.max(maxD2Avg,        d2AvgCurrent);
        maxD2Rms        = Math.max(maxD2Rms,        d2RmsCurrent);
        // The D2 peak is the inductor peak, just as for D1 and L1.
        maxD2Peak       = Math.max(maxD2Peak,       inductorPeakCurrent);
        maxClampAvg     = Math.max(maxClampAvg,     clampAvgCurrent);
        maxClampRms     = Math.max(maxClampRms,     clampRmsCurrent);
        maxClampPeak    = Math.max(maxClampPeak,    clampPeakCurrent);
        maxD1Loss       = Math.max(maxD1Loss,       d1Loss);
        maxClampLoss    = Math.max(maxClampLoss,    clampLoss);
        maxD2Loss       = Math.max(maxD2Loss,       d2Loss);
        maxCinRipple    = Math.max(maxCinRipple,    cinRmsCurrent);
        maxCoutRipple   = Math.max(maxCoutRipple,   coutRmsCurrent);
    }

    /**
     * Draws a 100-unit baseline carrying two sawtooth teeth 25 units high. Each tooth is a
     * vertical rise at +15 or +65 followed by a 15-unit slope back down. It is drawn in the grid
     * colour with width 3.
     */
    private static void addBridgeSymbol(ArrayList shapes, float offsetX, float offsetY) {
        shapes.add(new Line(
                Shape.colorGrid,
                3f,
                new float[]{offsetX,
                        offsetX + 15f,
                        offsetX + 15f,
                        offsetX + 30f,
                        offsetX + 65f,
                        offsetX + 65f,
                        offsetX + 80f,
                        offsetX + 100f},
                new float[]{offsetY,
                        offsetY,
                        offsetY + 25f,
                        offsetY,
                        offsetY,
                        offsetY + 25f,
                        offsetY,
                        offsetY}));
    }

    /**
     * Zeroes every worst-case field, evaluates both input corners, and sizes the capacitors.
     * Callers must have set the turns ratio and inductances first, as computeAll and the L1, T1
     * and TR sweeps do.
     */
    private void recalcDesign() {
        maxMagnetizingCurrent   = 0d;
        maxMagnetizingPercent   = 0d;
        maxInductorRms          = 0d;
        rippleAtMinInput        = 0d;
        ripplePercentAtMinInput = 0d;
        rippleAtMaxInput        = 0d;
        ripplePercentAtMaxInput = 0d;
        maxPrimaryRms           = 0d;
        maxFetRms               = 0d;
        maxFetPeak              = 0d;
        fetRippleAtMaxPeak      = 0d;
        maxD1Avg                = 0d;
        maxD1Rms                = 0d;
        maxInductorPeak         = 0d;
        maxD2Avg                = 0d;
        maxD2Rms                = 0d;
        maxD2Peak               = 0d;
        maxClampAvg             = 0d;
        maxClampRms             = 0d;
        maxClampPeak            = 0d;
        maxD1Loss               = 0d;
        maxD2Loss               = 0d;
        maxClampLoss            = 0d;
        maxCinRipple            = 0d;
        maxCoutRipple           = 0d;
        inputPowerAtMinInput    = 0d;
        inputPowerAtMaxInput    = 0d;

        // Vinmax runs first and Vinmin second. Afterwards the per-point fields describe Vinmin,
        // and the waveform captions use those values.
        computeOperatingPoint(maxInputVoltage, outputCurrent);
        // Ripple as a percentage of load current: 1.0 A × 100 / 5 A = 20 % at 36 V, against 0.73 A
        // and 14.7 % at 20 V with the defaults.
        ripplePercentAtMaxInput = (rippleAtMaxInput = inductorRippleCurrent) * 100d / outputCurrent;
        inputPowerAtMaxInput = inputPower;
        updateMaxima();

        computeOperatingPoint(minInputVoltage, outputCurrent);
        inputPowerAtMinInput = inputPower;
        ripplePercentAtMinInput = (rippleAtMinInput = inductorRippleCurrent) * 100d / outputCurrent;
        updateMaxima();

        // Cin = maxFetPeak / (2 · ΔVin · fsw). With the defaults this is 8.03 / (0.2 × 2 × 200
        // kHz) ≈ 100 µF.
        inputCapacitance  = maxFetPeak / (inputRippleLimit * 2d * switchFrequency);
        // Cout = ripple at Vinmax / (8 · fsw · ΔVout). With the defaults this is 1.0 / (200 kHz ×
        // 8 × 0.12 V) ≈ 5.21 µF.
        outputCapacitance = rippleAtMaxInput / (switchFrequency * 8d * outputRippleLimit);
        // The ESR is set equal to the Cout reactance at fsw, 1 / (2π × 200 kHz × 5.21 µF) ≈ 0.153
        // Ω.
        outputEsr         = outputCapReactance();
    }

    // Switching intervals, current levels, rms values and losses for one input voltage and load current.
    private void computeOperatingPoint(double vin, double iout) {
        // Voltage seen on the secondary during on. At 36 V with n = 0.747 it is 48.2 V, and
        // netVoltage subtracts the diode drop to give 48.15 V.
        double secondaryVoltage = vin / turnsRatio;
        double drop = diodeDrop;
        double netVoltage = secondaryVoltage - drop;
        double vout = outputVoltage;
        double lout = outputInductance;
        double fsw = switchFrequency;
        // continuous conduction while the inductor ripple stays within twice the load current
        boolean continuous = (netVoltage - vout) * (vout + drop) / (lout * fsw * (netVoltage + drop)) <= iout + iout;
        double idle;
        double reset;
        double on;
        // Example for the test above: at 36 V with the defaults the left side is the 1.0 A ripple,
        // far below 2 × 5 A. At a 0.4 A load, 1.0 > 0.8 and the discontinuous branch runs.
        if (continuous) {
            // netVoltage + drop equals Vin / n, so on = (Vout + Vd) / (fsw · Vin / n). At 36 V
            // this is 12.05 / (200 kHz × 48.2) = 1.25 µs.
            on = (vout + drop) / (fsw * (netVoltage + drop));
            // on × (Vin / n) / (Vout + Vd) equals 1 / fsw, so reset is exactly the rest of the
            // period: 5 - 1.25 = 3.75 µs.
            reset = (netVoltage + drop) / (vout + drop) * on - on;
            idle = 0d;
        } else {
            // On time that delivers iout with the inductor starting from zero. At 36 V and 0.4 A:
            // √(2 × 0.4 × 45.2 µH × 12.05 / (200 kHz × 36.15 × 48.2)) ≈ 1.118 µs.
            on = Math.sqrt(2d * iout * lout * ((vout + drop) / (fsw * (netVoltage - vout) * (drop + netVoltage))));
            // Time for the inductor to discharge: 1.118 µs × 4 - 1.118 µs ≈ 3.35 µs in the same
            // example.
            reset = (netVoltage + drop) / (vout + drop) * on - on;
            // Idle is what remains after on and the longer of on and reset: 5 - 1.118 - 3.354 ≈
            // 0.53 µs.
            if (on < reset) {
                idle = 1d / fsw - on - reset;
            } else {
                idle = 1d / fsw - on - on;
            }
        }
        double onFraction = on * fsw;
        double resetFraction = reset * fsw;
        double idleFraction = idle * fsw;
        // Primary volt-seconds per pulse. In the continuous branch this is n(Vout + Vd) / fsw
        // whatever Vin is, 45 µV·s with the defaults, so the magnetizing peak of 45 / 67.2 ≈ 0.67
        // A is the same at both corners.
        double voltSeconds = vin * on;
        double magnetizingPeak = voltSeconds / primaryInductance;
        double dutyOn = fsw * on;
        // Peak-to-peak inductor ripple over the on interval: 36.15 V × 1.25 µs / 45.2 µH = 1.0 A
        // at 36 V.
        double ripple = (netVoltage - vout) * on / lout;
        double peak;
        double minimum;
        double primaryStart;
        // Continuous case: the ripple is centred on the load current, giving 4.5 to 5.5 A at 36 V,
        // and the primary starts at 4.5 / 0.747 ≈ 6.03 A.
        if (continuous) {
            double halfRipple = ripple * 0.5;
            peak = iout + halfRipple;
            minimum = iout - halfRipple;
            primaryStart = minimum / turnsRatio;
        } else {
            peak = (netVoltage - vout) * on / lout;
            minimum = 0d;
            primaryStart = 0d;
        }
        // Reflected inductor peak plus the magnetizing peak: 5.5 / 0.747 + 0.67 ≈ 8.03 A at 36 V.
        double primaryPeak = peak / turnsRatio + magnetizingPeak;
        double halfOnFraction = onFraction * 0.5;
        // Average of a linear ramp over the on fraction: 0.125 × (6.03 + 8.03) ≈ 1.76 A at 36 V.
        double fetAvg = halfOnFraction * (primaryStart + primaryPeak);
        // Weights FeedbackTuner.rampMeanSquare of the ramp's start and end levels by the fraction
        // of the period the ramp lasts, then takes the square root. Every rms value below follows
        // the same pattern.
        double fetRms = Math.sqrt(FeedbackTuner.rampMeanSquare(primaryStart, primaryPeak) * onFraction);
        // dutyOn × magnetizing peak, which is 0.25 × 0.67 ≈ 0.167 A at 36 V. It is added to the
        // primary average and, multiplied by the peak and divided by 3, to the primary mean
        // square.
        double magnetizingCharge = dutyOn * magnetizingPeak;
        // The second term, dutyOn × Im² / 3, adds a zero-to-peak ramp lasting as long as the on
        // interval to the on-interval ramp.
        double primarySquare = FeedbackTuner.rampMeanSquare(primaryStart, primaryPeak) * onFraction
                + magnetizingCharge * magnetizingPeak / 3d;
        double primaryAvg = fetAvg + magnetizingCharge;
        double primaryRms = Math.sqrt(primarySquare);
        // The clamp current is taken as a ramp from the magnetizing peak down to zero, weighted by
        // resetFraction. Its average is 0.67 / 2 × 0.75 ≈ 0.25 A at 36 V.
        double clampRms = Math.sqrt(FeedbackTuner.rampMeanSquareFromZero(magnetizingPeak) * resetFraction);
        double clampAvg = magnetizingPeak * 0.5 * resetFraction;
        // D1 takes the inductor ramp over the on fraction and D2 over the reset fraction. At 36 V
        // that is 0.125 × 10 = 1.25 A and 0.5 × 0.75 × 10 = 3.75 A, which sum to the 5 A load.
        double inductorSum = minimum + peak;
        double d1Square = FeedbackTuner.rampMeanSquare(minimum, peak) * onFraction;
        double d1Avg = halfOnFraction * inductorSum;
        double d1Rms = Math.sqrt(d1Square);
        double d2Square = FeedbackTuner.rampMeanSquare(minimum, peak) * resetFraction;
        double d2Avg = 0.5 * resetFraction * inductorSum;
        double d2Rms = Math.sqrt(d2Square);
        double conductionFraction = onFraction + resetFraction;
        // The inductor conducts over on + reset, which is the whole period in the continuous case.
        double inductorRms = Math.sqrt(FeedbackTuner.rampMeanSquare(minimum, peak) * conductionFraction);
        // Capacitor current is the average source current (fetAvg - clampAvg) minus what the
        // switch draws. The magnetizing peak returns to the input at turn-off, so resetStart lies
        // 0.67 A above off.
        double cinOff = fetAvg - clampAvg;
        double cinResetStart = cinOff + magnetizingPeak;
        double cinOnStart = fetAvg - primaryStart - clampAvg;
        double cinOnEnd = fetAvg - primaryPeak - clampAvg;
        // Output capacitor current is the inductor current minus the load, ±0.5 A at 36 V. In the
        // discontinuous branch the minimum is -iout.
        double coutMin = minimum - iout;
        double coutMax = peak - iout;
        double cinRms;
        double coutSquare;
        // Continuous case: the reset ramp is taken to last dutyOn, and the remainder of the reset
        // interval sits flat at cinOff.
        if (continuous) {
            cinRms = Math.sqrt(onFraction * FeedbackTuner.rampMeanSquare(cinOnEnd, cinOnStart)
                    + FeedbackTuner.rampMeanSquare(cinOff, cinResetStart) * dutyOn
                    + (resetFraction - dutyOn) * cinOff * cinOff);
            coutSquare = conductionFraction * FeedbackTuner.rampMeanSquare(coutMin, coutMax);
        } else {
            // Discontinuous case: the same on and reset ramps, plus a flat cinOff stretch whose
            // length depends on whether on or reset is longer.
            double cinSquare = onFraction * FeedbackTuner.rampMeanSquare(cinOnEnd, cinOnStart)
                    + FeedbackTuner.rampMeanSquare(cinOff, cinResetStart) * dutyOn;
            // When on is longer than reset, only the idle fraction adds flat cinOff, while Cout
            // adds a flat coutMin stretch of dutyOn - resetFraction + idleFraction.
            if (on > reset) {
                cinRms = Math.sqrt(cinSquare + idleFraction * cinOff * cinOff);
                coutSquare = conductionFraction * FeedbackTuner.rampMeanSquare(coutMin, coutMax)
                        + (dutyOn - resetFraction + idleFraction) * coutMin * coutMin;
            } else {
                cinRms = Math.sqrt(cinSquare + (resetFraction - dutyOn + idleFraction) * cinOff * cinOff);
                coutSquare = conductionFraction * FeedbackTuner.rampMeanSquare(coutMin, coutMax)
                        + idleFraction * coutMin * coutMin;
            }
        }
        double coutRms = Math.sqrt(coutSquare);

        // All results are computed in locals and written together here. clampPeakCurrent is the
        // magnetizing peak, and inductorAvgCurrent is the load current.
        onTime = on;
        resetTime = reset;
        idleTime = idle;
        cinCurrentOnEnd = cinOnEnd;
        cinCurrentResetStart = cinResetStart;
        cinRmsCurrent = cinRms;
        cinCurrentOnStart = cinOnStart;
        cinCurrentOff = cinOff;
        primaryStartCurrent = primaryStart;
        primaryPeakCurrent = primaryPeak;
        fetRmsCurrent = fetRms;
        fetAvgCurrent = fetAvg;
        primaryRmsCurrent = primaryRms;
        primaryAvgCurrent = primaryAvg;
        inductorMinCurrent = minimum;
        inductorPeakCurrent = peak;
        d1RmsCurrent = d1Rms;
        d1AvgCurrent = d1Avg;
        d2RmsCurrent = d2Rms;
        d2AvgCurrent = d2Avg;
        clampPeakCurrent = magnetizingPeak;
        clampRmsCurrent = clampRms;
        clampAvgCurrent = clampAvg;
        inductorRmsCurrent = inductorRms;
        inductorAvgCurrent = iout;
        inductorRippleCurrent = ripple;
        coutMinCurrent = coutMin;
        coutMaxCurrent = coutMax;
        coutRmsCurrent = coutRms;
        magnetizingCurrent = magnetizingPeak;
        // Magnetizing peak as a percentage of (Vout + Vd) · iout / (Vin · D). At 36 V: 60.25 / 9 =
        // 6.69 A, and 0.67 / 6.69 ≈ 10 %.
        magnetizingPercent = 100d * magnetizingPeak
                / ((outputVoltage + diodeDrop) * iout / (voltSeconds * switchFrequency));
        // Each loss is the diode drop times that diode's average current: 0.0625 W, 0.1875 W and
        // 0.0126 W at 36 V.
        d1Loss = diodeDrop * d1Avg;
        d2Loss = diodeDrop * d2Avg;
        clampLoss = diodeDrop * clampAvg;
        // clampLoss enters twice, matching the D3 and D4 rows that both report it. At 36 V: 60 +
        // 0.0625 + 0.1875 + 2 × 0.0126 ≈ 60.28 W.
        inputPower = outputVoltage * iout + d1Loss + d2Loss + clampLoss + clampLoss;
    }

    /**
     * Default frequency for the Zc and Vu rows and the normalisation point in getComponent: 200
     * kHz / 12 ≈ 16.7 kHz.
     */
    private double defaultStepFrequency() {
        return switchFrequency / 12d;
    }

    /**
     * Cin reactance at fsw, reported as Cin's ESR detail: 1 / (2π × 200 kHz × 100 µF) ≈ 7.9 mΩ.
     */
    private double inputCapReactance() {
        return 1d / (switchFrequency * 6.283185307179586 * inputCapacitance);
    }

    /**
     * Static, so it draws the common schematic without any design values; listChildren adds the
     * decorations. Every CompositeShape label here, such as Q1, D3, Cin or ESRcout, is a key that
     * findProperty accepts.
     */
    static ArrayList buildSchematicShapes() {
        ArrayList shapes = new ArrayList<>();
        shapes.add(new CompositeShape(
                200f, 275f, Shape.diodeVertical, "D3",
                -10f, 35f, -10f, 60f));
        shapes.add(new CompositeShape(
                300f, 225f, Shape.nMosfet, "Q1",
                -35f, 50f, -35f, 85f));
        shapes.add(new CompositeShape(
                225f, 50f, Shape.diodeVertical, "D4",
                -30f, -50f, -50f, -150f));
        shapes.add(new CompositeShape(
                300f, 25f, Shape.nMosfet, "Q2",
                -35f, -25f, -35f, -100f));
        shapes.add(new CompositeShape(
                450f, 200f, Shape.diode, "D1",
                0f, 25f, 12f, 50f, 2,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 0f, -35f, 2)}));
        shapes.add(new CompositeShape(
                500f, 150f, Shape.diodeVertical, "D2",
                -40f, -45f, 0f, -75f, 2,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 10f, -45f)}));
        shapes.add(new CompositeShape(
                525f, 200f, Shape.inductorHorizontal, "L1",
                0f, 25f, 30f, 25f,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms),  0f, -25f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0f, -45f)}));
        shapes.add(new CompositeShape(
                50f, 275f, Shape.capacitorVertical, "Cin",
                -40f, 0f, 10f, 0f,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10f, -40f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr),           10f, -60f)}));
        shapes.add(new CompositeShape(
                650f, 175f, Shape.capacitorVertical, "Cout",
                -50f, 0f, 10f, 0f,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10f, -40f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr),           10f, -60f)}));
        shapes.add(new CompositeShape(650f, 100f, Shape.resistorVertical, "ESRcout", 20f, -20f, 20f, -40f));
        shapes.add(new CompositeShape(
                350f, 200f, Shape.transformer, "T1",
                -40f, -30f, -15f, -50f, 1,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrmsWp),  -15f, -70f, 1),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeakWp), -15f, -90f, 1)}));
        // Ground symbols placed at the x/y positions where the wires below terminate.
        shapes.add(new CompositeShape(50f, 225f, Shape.ground));
        shapes.add(new CompositeShape(225f, 0f, Shape.ground));
        shapes.add(new CompositeShape(325f, 0f, Shape.ground));
        shapes.add(new CompositeShape(650f, 25f, Shape.ground));
        // Wire runs given as parallel x and y coordinate arrays. The Junction dots that follow
        // mark where wires meet.
        shapes.add(new Line(new float[]{0f, 325f}, new float[]{300f, 300f}));
        shapes.add(new Line(new float[]{200f, 200f, 325f}, new float[]{225f, 100f, 100f}));
        shapes.add(new Line(new float[]{225f, 225f, 325f}, new float[]{50f, 200f, 200f}));
        shapes.add(new Line(new float[]{500f, 500f}, new float[]{175f, 200f}));
        shapes.add(new Line(new float[]{650f, 750f}, new float[]{200f, 200f}));
        shapes.add(new Line(new float[]{425f, 625f, 625f, 650f}, new float[]{100f, 100f, 25f, 25f}));
        shapes.add(new Junction(50f, 300f));
        shapes.add(new Junction(200f, 300f));
        shapes.add(new Junction(325f, 100f));
        shapes.add(new Junction(325f, 200f));
        shapes.add(new Junction(500f, 100f));
        shapes.add(new Junction(500f, 200f));
        shapes.add(new Junction(650f, 25f));
        shapes.add(new Junction(650f, 200f));
        return shapes;
    }

    /**
     * Cout reactance at fsw, for example 0.153 Ω with 5.21 µF. recalcDesign and the Ro sweep copy
     * it into outputEsr.
     */
    private double outputCapReactance() {
        return 1d / (switchFrequency * 6.283185307179586 * outputCapacitance);
    }

    /**
     * Small-signal response for the disabled-option case: dcGain × (1 + s/ωesr) / (denomConst +
     * s·denomLinear + s²·denomQuadratic + s³·denomCubic), evaluated at s = jω. It fills temp in
     * place, so temp must be at least as long as freqs.
     */
    private Complex[] ccmImpedance(double[] freqs, Complex[] temp, OperatingPoint options) {
        double vinMin = minInputVoltage;
        double senseGain = options.limit * turnsRatio;
        // (Vinmin / n - Vout - Vd) / (L1 × senseGain), where senseGain is options.limit × n.
        double rampSlope = (vinMin / turnsRatio - outputVoltage - diodeDrop) / (outputInductance * senseGain);
        double delay = dutyCycleFor(vinMin);
        double omegaEsr = 1d / (outputCapacitance * outputEsr);
        double loadResistance = outputVoltage / outputCurrent;
        double samplingFactor = 1d / (outputInductance * 3.141592653589793 * 3.141592653589793
                * switchFrequency * switchFrequency);
        // Combines 1 - D, the voltageRatio over rampSlope, and 0.5 - D, using the duty at Vinmin.
        double gen = (1d - delay) * voltageRatio(options) / rampSlope + 0.5 - delay;
        double gain = gen / (switchFrequency * outputInductance);
        double dcGain = senseGain * loadResistance;
        double denomConst = gain * loadResistance + 1d;
        double cout = outputCapacitance;
        double lout = outputInductance;
        // Denominator coefficients in powers of s. getInitialValues takes its pole from the first
        // two of them.
        double denomLinear = cout * loadResistance + samplingFactor * loadResistance + gain * lout;
        double denomQuadratic = gain * cout * lout * loadResistance + samplingFactor * lout;
        double denomCubic = samplingFactor * cout * lout * loadResistance;
        int len = freqs.length;
        for (int i = 0; i < len; i++) {
            double omega = freqs[i] * 6.283185307179586;
            double om2 = omega * omega;
            // With s = jω, s² contributes -ω² to the real part and s³ contributes -ω³ to the
            // imaginary part, which is how the constant, quadratic, linear and cubic terms split.
            temp[i] = new Complex(dcGain, 0d)
                    .multiply(1d, omega / omegaEsr)
                    .divide(denomConst - om2 * denomQuadratic, omega * denomLinear - omega * om2 * denomCubic);
        }
        return temp;
    }

    /**
     * Duty needed at a given input voltage, n(Vout + Vd) / Vin: 0.45 at 20 V and 0.25 at 36 V with
     * the defaults.
     */
    private double dutyCycleFor(double inputVoltage) {
        return turnsRatio * (outputVoltage + diodeDrop) / inputVoltage;
    }

    /**
     * options.threshold × Vout / (options.limit × n × L1). It is used in ccmImpedance,
     * getInitialValues and the getUnit text.
     */
    private double voltageRatio(OperatingPoint options) {
        return options.threshold * outputVoltage / (options.limit * turnsRatio * outputInductance);
    }

    /**
     * Reverse voltage reported for D3 and D4: Vinmax + Vd, which is 36.05 V with the defaults.
     */
    private double maxDiodeVoltage() {
        return maxInputVoltage + diodeDrop;
    }

    /**
     * Reverse voltage reported for D2: Vinmax / n, about 48.2 V.
     */
    private double reverseVoltage() {
        return maxInputVoltage / turnsRatio;
    }

    /**
     * Reverse voltage reported for D1: (Vinmax + 2·Vd) / n, about 48.3 V.
     */
    private double maxReverseVoltage() {
        return (maxInputVoltage + diodeDrop + diodeDrop) / turnsRatio;
    }

    /**
     * Reported switch voltage: Vinmax + Vd, which is 36.05 V.
     */
    private double maxFetVoltage() {
        return maxInputVoltage + diodeDrop;
    }

    /**
     * Load resistance at which half the Vinmax ripple equals the load current, the boundary of the
     * continuous test. With the defaults: 2 × 200 kHz × 12 × 45.2 µH × 36 / (12.05 × 27) ≈ 24 Ω,
     * which is 0.5 A.
     */
    private double minLoadResistance() {
        double numerator = switchFrequency * 2d * outputVoltage * outputInductance * maxInputVoltage;
        return numerator / ((outputVoltage + diodeDrop)
                * (maxInputVoltage - (outputVoltage + diodeDrop) * turnsRatio));
    }

    /**
     * options.enabled selects dcmImpedance and otherwise ccmImpedance. getUnit, getValueLabels and
     * getInitialValues branch on the same flag.
     */
    @Override
    public final Complex[] solveStep(OperatingPoint options, double[] freqs, Complex[] temp) {
        if (options.enabled) {
            return dcmImpedance(freqs, temp, options);
        }
        return ccmImpedance(freqs, temp, options);
    }

    /**
     * One name is returned, and getLimits likewise returns one value, the output ESR zero
     * frequency.
     */
    @Override
    public final String[] getNodeNames(OperatingPoint options) {
        return new String[]{"Fz.esr"};
    }

    /**
     * Normalises the response to magnitude 1 at fsw / 12 and places a pole limit at 0.75 × the
     * getInitialValues pole. When enabled, two extra limits are added, fsw / 4 and fsw / 2, which
     * are 50 and 100 kHz with the defaults.
     */
    @Override
    public final Characteristics getComponent(OperatingPoint options) {
        double stepFreq = defaultStepFrequency();
        // Evaluates solveStep at one frequency in a fresh one-element buffer; scale is the
        // reciprocal of that magnitude.
        double scale = 1d / solveStep(options, new double[]{stepFreq}, new Complex[1])[0].abs();
        double poleLimit = getInitialValues(options)[0] * 0.75;
        if (options.enabled) {
            return new Characteristics(stepFreq, scale, poleLimit, switchFrequency * 0.25,
                    poleLimit, switchFrequency * 0.5);
        }
        return new Characteristics(stepFreq, scale, poleLimit, switchFrequency * 0.25);
    }

    /**
     * Describes the operating point used by the response: Vinmin, Iout and, depending on
     * options.enabled, either options.scale or the current limit, threshold and voltageRatio.
     */
    @Override
    public final String getUnit(OperatingPoint options) {
        if (options.enabled) {
            return TheApp.formatString(R.string.PwrLblVMDescr4,
                    TheApp.loadString(R.string.PwrLblCCM),
                    UnitFormatter.formatVolt(minInputVoltage),
                    UnitFormatter.formatAmpere(outputCurrent),
                    UnitFormatter.formatVolt(options.scale));
        }
        return TheApp.formatString(R.string.PwrLblCMDescr6,
                TheApp.loadString(R.string.PwrLblCCM),
                UnitFormatter.formatVolt(minInputVoltage),
                UnitFormatter.formatAmpere(outputCurrent),
                UnitFormatter.formatAmpere(options.limit),
                UnitFormatter.formatPercentPlain(options.threshold * 100d),
                UnitFormatter.formatVolt(voltageRatio(options)));
    }

    /**
     * Returns the load current; getNominal returns 1 % of the same value.
     */
    @Override
    public final double getMinimum() {
        return outputCurrent;
    }

    /**
     * Maps a schematic key to an editable or informational Component and returns null for any
     * other key. Q1 and Q2 share one entry, as do D1 to D4 and Vu/Zc.
     */
    @Override
    public final Component findProperty(String key, boolean mode) {
        switch (key) {
            case "ESRcout":
                return new Component(this, key, 1, outputEsr, outputEsr);
            case "D1":
            case "D2":
            case "D3":
            case "D4":
                // All four diodes expose the single shared diodeDrop, so editing any one of them
                // changes all four.
                return new Component(this, key, -11, diodeDrop, diodeDrop);
            case "L1":
                return new Component(this, key, 8, minOutputInductance, outputInductance);
            case "Q1":
            case "Q2": {
                String fetLabel = TheApp.loadString(R.string.LblFETn);
                return new Component(this, key, -48, fetLabel)
                        .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(maxFetVoltage()))
                        .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxFetRms))
                        .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxFetPeak))
                        .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS),
                                UnitFormatter.formatAmpere(fetRippleAtMaxPeak));
            }
            case "Ri":
                return new Component(this, key, -11, inputRippleLimit, inputRippleLimit);
            case "T1":
                return new Component(this, key, 8, minPrimaryInductance, primaryInductance);
            case "Ro":
                return new Component(this, key, -11, outputRippleLimit, outputRippleLimit);
            case "TR":
                return new Component(this, key, -40, maxTurnsRatio, turnsRatio);
            case "Vu":
            case "Zc": {
                String frequencyLabel = TheApp.loadString(R.string.PwrLblFc);
                return new Component(this, key, frequencyLabel, -18, stepFrequency, stepFrequency);
            }
            case "Cin":
                return new Component(this, key, 5, inputCapacitance, inputCapacitance);
            case "Cout":
                return new Component(this, key, 5, outputCapacitance, outputCapacitance);
            default:
                return null;
        }
    }

    /**
     * Builds the results table from the worst-case fields and the part values. The rows only
     * reflect the last computeAll or setSweep if no later createParameter has run, since
     * createParameter changes only per-point fields and these rows read none of them.
     */
    @Override
    public final ArrayList listProperties(boolean mode) {
        ArrayList rows = new ArrayList<>();
        // Summaries follow the pattern voltage/rms/peak for the switches and reverse
        // voltage/average/peak for the diodes, for example 36.05 V/…/8.03 A for Q1 and Q2.
        double fetVoltage = maxFetVoltage();
        String q1Summary = UnitFormatter.formatVolt(fetVoltage) + "/" + UnitFormatter.formatAmpere(maxFetRms)
                + "/" + UnitFormatter.formatAmpere(maxFetPeak);
        rows.add(new Component(this, "Q1", 46, q1Summary)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(fetVoltage))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxFetRms))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxFetPeak))
                .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(fetRippleAtMaxPeak)));
        String q2Summary = UnitFormatter.formatVolt(fetVoltage) + "/" + UnitFormatter.formatAmpere(maxFetRms)
                + "/" + UnitFormatter.formatAmpere(maxFetPeak);
        rows.add(new Component(this, "Q2", 46, q2Summary)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(fetVoltage))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxFetRms))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxFetPeak))
                .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(fetRippleAtMaxPeak)));
        // D1 uses the reflected reset voltage at Vinmax and the inductor peak, since it carries
        // the inductor current during on.
        double d1Reverse = maxReverseVoltage();
        String d1Summary = UnitFormatter.formatVolt(d1Reverse) + "/" + UnitFormatter.formatAmpere(maxD1Avg)
                + "/" + UnitFormatter.formatAmpere(maxInductorPeak);
        rows.add(new Component(this, "D1", 43, d1Summary)
                .addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeDrop))
                .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(d1Reverse))
                .addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(maxD1Avg))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxD1Rms))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxInductorPeak))
                .addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(maxD1Loss)));
        // D2 uses Vinmax / n, the voltage it blocks during on.
        double d2Reverse = reverseVoltage();
        String d2Summary = UnitFormatter.formatVolt(d2Reverse) + "/" + UnitFormatter.formatAmpere(maxD2Avg)
                + "/" + UnitFormatter.formatAmpere(maxD2Peak);
        rows.add(new Component(this, "D2", 43, d2Summary)
                .addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeDrop))
                .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(d2Reverse))
                .addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(maxD2Avg))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxD2Rms))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxD2Peak))
                .addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(maxD2Loss)));
        // D3 and D4 share the clamp figures and Vinmax + Vd.
        double clampReverse = maxDiodeVoltage();
        String d3Summary = UnitFormatter.formatVolt(clampReverse) + "/" + UnitFormatter.formatAmpere(maxClampAvg)
                + "/" + UnitFormatter.formatAmpere(maxClampPeak);
        rows.add(new Component(this, "D3", 43, d3Summary)
                .addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeDrop))
                .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(clampReverse))
                .addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(maxClampAvg))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxClampRms))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxClampPeak))
                .addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(maxClampLoss)));
        String d4Summary = UnitFormatter.formatVolt(clampReverse) + "/" + UnitFormatter.formatAmpere(maxClampAvg)
                + "/" + UnitFormatter.formatAmpere(maxClampPeak);
        rows.add(new Component(this, "D4", 43, d4Summary)
                .addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeDrop))
                .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(clampReverse))
                .addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(maxClampAvg))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxClampRms))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxClampPeak))
                .addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(maxClampLoss)));
        // The Vmax detail adds half the ripple limit, 36 + 0.1 = 36.1 V with the defaults, and the
        // ESR detail shows the reactance at fsw.
        rows.add(new Component(this, "Cin", 5, inputCapacitance, inputCapacitance)
                .addDetail(TheApp.loadString(R.string.ICVmax),
                        UnitFormatter.formatVolt(maxInputVoltage + inputRippleLimit * 0.5d))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(maxCinRipple))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(inputCapReactance())));
        // Cout's Vmax is Vout + ΔVout / 2, which is 12.06 V with the defaults.
        rows.add(new Component(this, "Cout", 5, outputCapacitance, outputCapacitance)
                .addDetail(TheApp.loadString(R.string.ICVmax),
                        UnitFormatter.formatVolt(outputVoltage + outputRippleLimit * 0.5d))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(maxCoutRipple))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(outputEsr)));
        // The primary figures use maxFetPeak and maxPrimaryRms, while the secondary figures reuse
        // D1's rms and the inductor peak.
        rows.add(new Component(this, "T1", 8, minPrimaryInductance, primaryInductance)
                .addDetail(TheApp.loadString(R.string.ICLratios), UnitFormatter.formatScientific(turnsRatio) + ":1")
                .addDetail(TheApp.loadString(R.string.ICLwp), UnitFormatter.formatHenry(primaryInductance))
                .addDetail(TheApp.loadString(R.string.ICIrmsWp), UnitFormatter.formatAmpere(maxPrimaryRms))
                .addDetail(TheApp.loadString(R.string.ICIpeakWp), UnitFormatter.formatAmpere(maxFetPeak))
                .addDetail(TheApp.loadString(R.string.ICLws), UnitFormatter.formatHenry(inductanceFactor()))
                .addDetail(TheApp.loadString(R.string.ICIrmsWs), UnitFormatter.formatAmpere(maxD1Rms))
                .addDetail(TheApp.loadString(R.string.ICIpeakWs), UnitFormatter.formatAmpere(maxInductorPeak)));
        String turnsText = TheApp.formatString(R.string.PwrConvSchInTurnRatio1, UnitFormatter.formatScientific(turnsRatio));
        rows.add(new Component(this, "TR", -49, turnsText));
        rows.add(new Component(this, "L1", 8, minOutputInductance, outputInductance)
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxInductorRms))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxInductorPeak)));
        // Input range text, min…max, using the ellipsis character.
        String inputVoltageText = UnitFormatter.formatVolt(minInputVoltage) + "\u2026"
                + UnitFormatter.formatVolt(maxInputVoltage);
        rows.add(new Component(this, "Vi", -49, inputVoltageText));
        // Input current at each corner is the input power divided by that voltage, for example
        // 60.28 W / 36 V ≈ 1.67 A at Vinmax.
        String inputCurrentText = UnitFormatter.formatAmpere(inputPowerAtMinInput / minInputVoltage) + "\u2026"
                + UnitFormatter.formatAmpere(inputPowerAtMaxInput / maxInputVoltage);
        rows.add(new Component(this, "Ii", -49, inputCurrentText));
        String inputPowerText = UnitFormatter.formatWatt(inputPowerAtMinInput) + "\u2026"
                + UnitFormatter.formatWatt(inputPowerAtMaxInput);
        rows.add(new Component(this, "Pi", -49, inputPowerText));
        String inputRippleText = TheApp.formatString(R.string.PwrConvSchInVripple1,
                UnitFormatter.formatVolt(inputRippleLimit));
        rows.add(new Component(this, "Ri", -49, inputRippleText));
        rows.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(outputVoltage)));
        rows.add(new Component(this, "Io", -49, UnitFormatter.formatAmpere(outputCurrent)));
        rows.add(new Component(this, "Po", -49, UnitFormatter.formatWatt(outputPower())));
        String outputRippleText = TheApp.formatString(R.string.PwrConvSchInVripple1,
                UnitFormatter.formatVolt(outputRippleLimit));
        rows.add(new Component(this, "Ro", -49, outputRippleText));
        // Both the Zc and Vu rows are evaluated at stepFrequency with the present Cout and ESR.
        double freq = stepFrequency;
        String freqStr = UnitFormatter.formatHertz(freq);
        String impedanceText = String.format("%s @ %s",
                UnitFormatter.formatResistance(FeedbackTuner.outputImpedance(freq, outputCapacitance, outputEsr)),
                freqStr);
        rows.add(new Component(this, "Zc", -49, impedanceText));
        String undershootText = TheApp.formatString(R.string.PwrConvSchVu3,
                UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(freq, outputCurrent, outputCapacitance, outputEsr)),
                UnitFormatter.formatAmpere(outputCurrent), freqStr);
        rows.add(new Component(this, "Vu", -49, undershootText));
        String frequencyText = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(switchFrequency));
        rows.add(new Component(this, "Fsw", -49, frequencyText));
        String periodText = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1d / switchFrequency));
        rows.add(new Component(this, "T", -49, periodText));
        // The minimum duty comes from Vinmax and the maximum from Vinmin, each shown with its on
        // and off times: 25 %, 1.25 µs and 3.75 µs, and 45 %, 2.25 µs and 2.75 µs with the
        // defaults.
        double minDuty = dutyCycleFor(maxInputVoltage);
        String minDutyText = TheApp.formatString(R.string.PwrConvSchDCmin3,
                UnitFormatter.formatPercentPlain(100d * minDuty),
                UnitFormatter.formatSeconds(minDuty / switchFrequency),
                UnitFormatter.formatSeconds((1d - minDuty) / switchFrequency));
        rows.add(new Component(this, "Dmin", -49, minDutyText));
        double maxDuty = dutyCycleFor(minInputVoltage);
        String maxDutyText = TheApp.formatString(R.string.PwrConvSchDCmax3,
                UnitFormatter.formatPercentPlain(100d * maxDuty),
                UnitFormatter.formatSeconds(maxDuty / switchFrequency),
                UnitFormatter.formatSeconds((1d - maxDuty) / switchFrequency));
        rows.add(new Component(this, "Dmax", -49, maxDutyText));
        String rippleText = TheApp.formatString(R.string.PwrConvSchIripple4,
                UnitFormatter.formatAmpere(rippleAtMinInput),
                UnitFormatter.formatAmpere(rippleAtMaxInput),
                UnitFormatter.formatPercentPlain(ripplePercentAtMinInput),
                UnitFormatter.formatPercentPlain(ripplePercentAtMaxInput));
        rows.add(new Component(this, "Ir", -49, rippleText));
        String magnetizingText = TheApp.formatString(R.string.PwrConvSchMaxImag2,
                UnitFormatter.formatAmpere(maxMagnetizingCurrent),
                UnitFormatter.formatPercentPlain(maxMagnetizingPercent));
        rows.add(new Component(this, "Im", -49, magnetizingText));
        return rows;
    }

    /**
     * Returns a constant table of four {1, 1} pairs that does not depend on any design value.
     */
    @Override
    public final float[][] getPoints() {
        return new float[][]{{1f, 1f}, {1f, 1f}, {1f, 1f}, {1f, 1f}};
    }

    /**
     * Two summary lines: the duty range from Vinmax to Vinmin, and the minimum load as a
     * resistance and as its current at Vout.
     */
    @Override
    public final ArrayList listElements(boolean mode) {
        ArrayList entries = new ArrayList<>();
        entries.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty),
                TheApp.formatString(R.string.PwrConvDutyParam2,
                        UnitFormatter.formatScientific(dutyCycleFor(maxInputVoltage)),
                        UnitFormatter.formatScientific(dutyCycleFor(minInputVoltage)))));
        // With the defaults this is 24 Ω, and 12 V / 24 Ω = 0.5 A.
        double resistance = minLoadResistance();
        entries.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad),
                UnitFormatter.formatResistance(resistance) + " / "
                        + UnitFormatter.formatAmpere(outputVoltage / resistance)));
        return entries;
    }

    /**
     * Adds plot decorations and labels to the common schematic. Every TextLabel key here is one of
     * the row keys that listProperties emits.
     */
    @Override
    public final ArrayList listChildren(boolean mode) {
        ArrayList shapes = buildSchematicShapes();
        // Each bridge symbol is followed by a narrow voltage-drop plot to its right, drawn at
        // fixed coordinates.
        addBridgeSymbol(shapes, 150f, 360f);
        FeedbackTuner.plotNarrowVoltageDrop(shapes, 275f, 360f);
        addBridgeSymbol(shapes, 75f, 25f);
        FeedbackTuner.plotNarrowVoltageDrop(shapes, 350f, 25f);
        FeedbackTuner.plotNarrowVoltageDrop(shapes, 425f, 275f);
        FeedbackTuner.plotPulses(shapes, 475f, 25f);
        shapes.add(new Line(Shape.colorFrame, new float[]{700f, 750f}, new float[]{-110f, -110f}));
        shapes.add(new Line(Shape.colorFrame, new float[]{700f, 750f}, new float[]{-135f, -135f}));
        FeedbackTuner.plotSettling(shapes, 625f, -135f);
        // Thin rectangle from (365, -25) to (545, 15) that encloses the TR label placed just
        // below.
        shapes.add(new Line(
                Shape.colorTertiary,
                0.1f,
                new float[]{365f, 365f, 545f, 545f, 365f},
                new float[]{-25f, 15f, 15f, -25f, -25f}));
        // The labels carry keys only; their texts come from the matching listProperties rows.
        shapes.add(new TextLabel("TR", 375f, -15f));
        shapes.add(new TextLabel("Vi", 0f, 350f));
        shapes.add(new TextLabel("Ii", 0f, 330f));
        shapes.add(new TextLabel("Pi", 0f, 310f));
        shapes.add(new TextLabel("Ri", 0f, 150f));
        shapes.add(new TextLabel("Vo", 650f, 250f));
        shapes.add(new TextLabel("Io", 650f, 230f));
        shapes.add(new TextLabel("Po", 650f, 210f));
        shapes.add(new TextLabel("Vu", 750f, -50f, 1));
        shapes.add(new TextLabel("Zc", 750f, -75f, 1));
        shapes.add(new TextLabel("Ro", 750f, -100f, 1));
        shapes.add(new TextLabel("Fsw", 0f, 100f));
        shapes.add(new TextLabel("T", 0f, 75f));
        shapes.add(new TextLabel("Dmin", 125f, -125f));
        shapes.add(new TextLabel("Dmax", 125f, -150f));
        shapes.add(new TextLabel("Ir", 125f, -175f));
        shapes.add(new TextLabel("Im", 125f, -200f));
        return shapes;
    }

    /**
     * Derives the turns ratio and minimum inductances from the loaded inputs, resets the chosen
     * values to those minimums, reruns the design and resets stepFrequency. It must follow
     * loadProperties, and the three array arguments are not read.
     */
    @Override
    public final void computeAll(double[] minV, double[] maxV, double[] avgI) {
        // The ratio that makes Vinmin give exactly dutyCycle: 0.45 × 20 / 12.05 ≈ 0.747 with the
        // defaults.
        turnsRatio = dutyCycle * minInputVoltage / (outputVoltage + diodeDrop);
        maxTurnsRatio = turnsRatio;
        // (Vout + Vd) · n² / (rippleRatioImag · fsw · Iout) = 12.05 × 0.558 / (0.1 × 200 kHz × 5)
        // ≈ 67.2 µH.
        primaryInductance = minPrimaryInductance =
                (outputVoltage + diodeDrop) * turnsRatio * turnsRatio
                        / (rippleRatioImag * switchFrequency * outputCurrent);
        // Sets the Vinmax ripple to rippleRatioMax × Iout: 12.05 × (36 - 9) / (200 kHz × 0.2 × 5 ×
        // 36) ≈ 45.2 µH.
        outputInductance = minOutputInductance =
                (outputVoltage + diodeDrop) * (maxInputVoltage - turnsRatio * (outputVoltage + diodeDrop))
                        / (switchFrequency * rippleRatioMax * outputCurrent * maxInputVoltage);
        // recalcDesign must run before stepFrequency is reset, and any earlier Vu or Zc value is
        // replaced by fsw / 12.
        recalcDesign();
        stepFrequency = defaultStepFrequency();
    }

    /**
     * Eleven waveform keys. The two transformer names are resource texts, and createParameter
     * resolves them in its default branch.
     */
    @Override
    public final String[] getNames() {
        return new String[]{"Q1", "Q2", "D1", "D2", "D3", "D4", "L1", primaryLabel, secondaryLabel, "Cout", "Cin"};
    }

    /**
     * Direct value setting is not supported: every call throws CalcException, and edits go through
     * setSweep.
     */
    @Override
    public final void setValue(String key, double value) throws CalcException {
        throw new CalcException();
    }

    /**
     * Returns one label, matching the single value that getInitialValues returns in either branch.
     */
    @Override
    public final String[] getValueLabels(OperatingPoint options) {
        if (options.enabled) {
            return new String[]{"Fdp"};
        }
        return new String[]{"Fp"};
    }

    /**
     * Applies one edited value. The ripple, capacitor, ESR and step-frequency keys return without
     * a rerun, while the diode, L1, T1 and TR keys recompute the design.
     */
    @Override
    public final void setSweep(String key, double value, double[] minV, double[] maxV, double[] avgI)
            throws CalcException {
        // Rejects zero and negative values for every key, including keys the switch later ignores.
        if (value <= 0d) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
        }
        switch (key) {
            case "ESRcout":
                outputEsr = value;
                return;
            case "D1":
            case "D2":
            case "D3":
            case "D4":
                // The shared drop must stay below 3 V.
                if (value >= 3d) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatVolt(3d)));
                }
                diodeDrop = value;
                // computeAll rederives the turns ratio and both inductances from scratch, so any
                // TR, L1 or T1 value set earlier is replaced by the new minimums.
                computeAll(minV, maxV, avgI);
                return;
            case "L1":
                // L1 may not go below the minimum derived for the present turns ratio.
                if (value < minOutputInductance) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatHenry(minOutputInductance)));
                }
                outputInductance = value;
                break;
            case "Ri":
                // The input ripple limit must be under half of Vinmin, which is 10 V with the
                // defaults.
                if (value >= minInputVoltage * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatVolt(minInputVoltage * 0.5)));
                }
                inputRippleLimit = value;
                // Cin is recomputed from the stored maxFetPeak using the recalcDesign formula, for
                // example 0.2 V gives about 100 µF. The design is not rerun.
                inputCapacitance = maxFetPeak / (value * 2d * switchFrequency);
                return;
            case "T1":
                if (value < minPrimaryInductance) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatHenry(minPrimaryInductance)));
                }
                primaryInductance = value;
                break;
            case "Ro":
                if (value >= outputVoltage * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatVolt(outputVoltage * 0.5)));
                }
                outputRippleLimit = value;
                outputCapacitance = rippleAtMaxInput / (switchFrequency * 8d * value);
                outputEsr = outputCapReactance();
                return;
            case "TR":
                // TR must lie within [maxTurnsRatio / 2, maxTurnsRatio], which is about 0.373 to
                // 0.747 with the defaults.
                if (value < maxTurnsRatio * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatScientific(maxTurnsRatio * 0.5)));
                }
                if (value > maxTurnsRatio) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                            UnitFormatter.formatScientific(maxTurnsRatio)));
                }
                turnsRatio = value;
                // Both minimum inductances are recomputed for the new ratio, while
                // primaryInductance and outputInductance keep their present values for the rerun.
                minPrimaryInductance = (outputVoltage + diodeDrop) * value * value
                        / (rippleRatioImag * switchFrequency * outputCurrent);
                minOutputInductance = (outputVoltage + diodeDrop) * (maxInputVoltage - value * (outputVoltage + diodeDrop))
                        / (switchFrequency * rippleRatioMax * outputCurrent * maxInputVoltage);
                break;
            case "Vu":
            case "Zc":
                // Vu and Zc share stepFrequency, so editing either one moves both rows.
                stepFrequency = value;
                return;
            case "Cin":
                inputCapacitance = value;
                // The inverse of the Ri case: 100 µF gives 8.03 / (100 µF × 2 × 200 kHz) ≈ 0.2 V.
                inputRippleLimit = maxFetPeak / (value * 2d * switchFrequency);
                return;
            case "Cout":
                outputCapacitance = value;
                // The inverse of the Ro case, but outputEsr is left as it was.
                outputRippleLimit = rippleAtMaxInput / (switchFrequency * 8d * value);
                return;
            // Unknown keys are ignored once they pass the positive-value check.
            default:
                return;
        }
        // Reached only from the L1, T1 and TR cases, which break rather than return.
        recalcDesign();
    }

    /**
     * Returns Vinmin; getMaximum returns Vinmax.
     */
    @Override
    public final double getStep() {
        return minInputVoltage;
    }

    /**
     * Does nothing; setSweep does the work for single edits.
     */
    @Override
    public final void sweepAll(double[] minV, double[] maxV, double[] avgI) {}

    /**
     * The percentage inputs are stored as fractions and Fsw as Hz (the input is in kHz). The diode
     * drop defaults only while it is not positive, so a value set through setComponentValue
     * survives later reads. The ripple limits are 1 % of the lower input voltage and of Vout. If
     * Vinmin is larger than Vinmax, the two are swapped.
     */
    @Override
    public final void loadProperties(ParamMap values) throws CalcException {
        minInputVoltage = values.getDouble("Vinmin");
        maxInputVoltage = values.getDouble("Vinmax");
        outputVoltage = values.getDouble("Vout");
        outputCurrent = values.getDouble("Iout");
        rippleRatioImag = values.getDouble("dImag") / 100d;
        rippleRatioMax = values.getDouble("dImax") / 100d;
        dutyCycle = values.getDouble("DC") / 100d;
        switchFrequency = values.getDouble("Fsw") * 1000d;
        // The default drop is 0.5 V, or 0.05 V when Iout is at least 3 A, which gives 0.05 V with
        // the 5 A default.
        if (diodeDrop <= 0d) {
            diodeDrop = 0.5;
            if (outputCurrent >= 3d) {
                diodeDrop = 0.05;
            }
        }
        double vinMin = minInputVoltage;
        // The min() runs before the swap, so the input ripple limit is 1 % of the lower voltage
        // whichever way the user entered them: 0.2 V with the defaults.
        inputRippleLimit = Math.min(vinMin, maxInputVoltage) * 0.01;
        outputRippleLimit = outputVoltage * 0.01;
        double vinMax = maxInputVoltage;
        // After the swap, minInputVoltage ≤ maxInputVoltage holds for every later formula.
        if (vinMin > vinMax) {
            minInputVoltage = vinMax;
            maxInputVoltage = vinMin;
        }
    }

    /**
     * Returns the dominant pole of the selected response.
     */
    @Override
    public final double[] getInitialValues(OperatingPoint options) {
        if (options.enabled) {
            // LC resonance 1 / (2π√(L1·Cout)), which is about 10.4 kHz with 45.2 µH and 5.21 µF.
            return new double[]{1d / (Math.sqrt(outputInductance * outputCapacitance) * 6.283185307179586)};
        }
        // Recomputes the same quantities as ccmImpedance and returns denomConst / (2π ·
        // denomLinear), the frequency where the first-order term equals the constant term.
        double vinMin = minInputVoltage;
        double rampSlope = (vinMin / turnsRatio - outputVoltage - diodeDrop)
                / (options.limit * turnsRatio * outputInductance);
        double delay = dutyCycleFor(vinMin);
        double loadResistance = outputVoltage / outputCurrent;
        double piL = outputInductance * 3.141592653589793 * 3.141592653589793;
        double fsw = switchFrequency;
        double gen = (1d - delay) * voltageRatio(options) / rampSlope + 0.5 - delay;
        double lout = outputInductance;
        double gain = gen / (fsw * lout);
        return new double[]{1d / ((outputCapacitance * loadResistance + 1d / (piL * fsw * fsw) * loadResistance
                + gain * lout) * 6.283185307179586 / (gain * loadResistance + 1d))};
    }

    /**
     * Evaluates one operating point and returns the waveform of the requested part. Unknown keys
     * give an empty WaveformStats.
     */
    @Override
    public final WaveformStats createParameter(String key, double inputVoltage, double loadCurrent) {
        // Overwrites every per-point field, including onTime and the current levels, so the
        // waveform captions and builders describe this point. The worst-case fields stay as they
        // are.
        computeOperatingPoint(inputVoltage, loadCurrent);
        switch (key) {
            case "D1":
                return buildD1Model(inputVoltage);
            case "D2":
                return buildD2Model(inputVoltage);
            case "D3":
                return buildDiodeModel("D3", inputVoltage);
            case "D4":
                return buildDiodeModel("D4", inputVoltage);
            case "L1":
                return buildL1Model(inputVoltage);
            case "Q1":
                return buildFetModel("Q1", inputVoltage);
            case "Q2":
                return buildFetModel("Q2", inputVoltage);
            case "Cin":
                return buildCinModel(inputVoltage);
            case "Cout":
                return buildCoutModel();
            default:
                // The winding keys are resource texts, so they are matched here with equals rather
                // than as case labels.
                if (primaryLabel.equals(key)) {
                    return buildTrPrimaryModel(inputVoltage);
                }
                if (secondaryLabel.equals(key)) {
                    return buildTrSecondaryModel(inputVoltage);
                }
                // ESRcout and T1 fall through to here and get an empty WaveformStats.
                return new WaveformStats();
        }
    }

    /**
     * ESR zero frequency 1 / (2π · Cout · ESR). While outputEsr is the reactance at fsw, this is
     * exactly fsw, 200 kHz with the defaults.
     */
    @Override
    public final double[] getLimits(OperatingPoint options) {
        return new double[]{1d / (outputCapacitance * 6.283185307179586 * outputEsr)};
    }

    /**
     * Returns Vinmax, the upper end of the input range after loadProperties has put the two
     * voltages in order.
     */
    @Override
    public final double getMaximum() {
        return maxInputVoltage;
    }

    /**
     * 1 % of the load current, which is 0.05 A with the defaults.
     */
    @Override
    public final double getNominal() {
        return outputCurrent * 0.01;
    }
}
