/*
 * Sizes the two inductors, the coupling capacitor Cdc and the input and output capacitors of a
 * two-inductor converter with switch Q1 and diode D1. It also reports component stresses, builds
 * the schematic and per-part waveforms, and supplies control-to-output responses for loop tuning.
 * loadProperties reads the user inputs first. computeAll then derives L1 and L2, calls sizeCdc,
 * and calls resetAccumulators, which runs computeOperatingPoint at vinMax and vinMin, keeps
 * worst-case maxima and sizes Cin and Cout. computeOperatingPoint writes a shared set of
 * last-operating-point fields, which the waveform builders and updateMaxima read, so it must run
 * before them. setSweep changes one value and repeats only the dependent sizing steps.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * All state lives in the fields below, so the call order matters: loadProperties, then computeAll,
 * then any setSweep, createParameter or listing call.
 */
final class SepicModel extends CircuitElement implements ComponentModel, ParameterModel {
    /**
     * Chooses whether L1 and L2 are coupled; loadProperties turns the choice into kCoupling (0.83
     * or 0) and, when coupled, forces equal ripple fractions and equal inductances.
     */
    private enum Coupling {
        Coupled(R.string.PwrConvInSepicCoupled),
        Uncoupled(R.string.PwrConvInSepicUncoupled);
        private final String label;
        Coupling(int resid) {
            // The label is loaded once per constant when the enum is initialised, and toString
            // returns it so the choice list shows resource text rather than the constant name.
            label = TheApp.loadString(resid);
        }
        @Override
        public final String toString() {
            return label;
        }
    }
    /**
     * Stays null until loadProperties runs; computeAll and the L1/L2 cases of setSweep switch on
     * it, and a switch on a null enum throws NullPointerException, so loadProperties must come
     * first.
     */
    private Coupling coupling = null;
    private double vinMin = 0.0;
    private double vinMax = 0.0;
    private double vOut = 0.0;
    private double iOut = 0.0;
    /**
     * Held in hertz; the property is entered in kHz and multiplied by 1000, so the default 500
     * becomes 500000.
     */
    private double fsw = 0.0; // Switching frequency
    /**
     * Allowed ripple as a fraction of the mean inductor current, e.g. an entered 25 becomes 0.25;
     * dImaxL2 follows the same rule.
     */
    private double dImaxL1 = 0.0;
    private double dImaxL2 = 0.0;
    /**
     * The diode forward voltage, the "D1" property. It is added to vOut in every duty and current
     * formula.
     */
    private double diodeVoltage = 0.0;
    /**
     * Defaults to 1 % of the lower entered input voltage, e.g. 0.08 V for 8 V, and sets Cin
     * through Iin / (ri * fsw).
     */
    private double ri = 0.0; // Input ripple voltage
    private double ro = 0.0; // Output ripple voltage
    /**
     * 0 when uncoupled and 0.83 when coupled after loadProperties; setSweep "K" may set any value
     * from 0 to 1 and then reruns computeAll.
     */
    private double kCoupling = 0.0;
    /**
     * Crossover frequency estimate in hertz; computeAll derives it, and the "Zc" and "Vu" entries
     * of setSweep overwrite it directly.
     */
    private double zc = 0.0;
    /**
     * The *Min fields are the lower bounds that setSweep enforces; the matching *Value fields
     * start equal to them and then hold the value in use.
     */
    private double l1Min = 0.0;
    private double l1Value = 0.0;
    private double l2Min = 0.0;
    private double l2Value = 0.0;
    private double cdcMin = 0.0;
    private double cdcValue = 0.0;
    private double cinValue = 0.0;
    private double coutValue = 0.0;
    private double esrCout = 0.0;
    /**
     * Worst-case stresses over the two operating points; resetAccumulators clears them and
     * updateMaxima raises them.
     */
    private double l1RmsMax = 0.0;
    private double l1PeakMax = 0.0;
    /**
     * Peak-to-peak L1 ripple copied from l1Ripple after each operating point; listProperties shows
     * it as a percentage of the input current.
     */
    private double ripplePkA = 0.0; // at minimum input voltage
    private double ripplePkB = 0.0; // at maximum input voltage
    private double l2RmsMax = 0.0;
    private double l2PeakMax = 0.0;
    private double l2RippleA = 0.0; // at minimum input voltage
    private double l2RippleB = 0.0; // at maximum input voltage
    private double q1Rms = 0.0;
    private double q1Peak = 0.0;
    private double q1RippleRms = 0.0;
    private double q1Vmax = 0.0;
    private double d1Avg = 0.0;
    private double d1Rms = 0.0;
    private double d1Power = 0.0;
    private double cinRippleRms = 0.0;
    private double cdcRipple = 0.0;
    private double coutRipple = 0.0;
    private double cdcVmax = 0.0;
    /**
     * Input power at each end of the input range; listProperties divides each by its voltage to
     * show the input current range.
     */
    private double inputPowerAtVinMin = 0.0;
    private double inputPowerAtVinMax = 0.0;

    // Results of the last operating point calculation
    private double inputPower;
    /**
     * Times within one switching period in seconds; idleTime is zero in continuous conduction,
     * which isContinuous relies on.
     */
    private double onTime;
    private double offTime;
    private double idleTime;
    private double cinOnEnd;
    private double cinOff;
    private double cinOnStart;
    private double cinRmsTerm;
    /**
     * Switch current at the start and end of the on-time, each the sum of the L1 and L2 currents
     * at that instant.
     */
    private double switchLow;
    private double switchHigh;
    private double switchRms;
    private double switchAvg;
    private double diodeRms;
    private double diodeAvg;
    /**
     * L1 current at the start and end of the on-time; the off-time ramps it back down to l1Low.
     */
    private double l1Low;
    private double l1High;
    private double l1Rms;
    private double l1Avg;
    private double l1Ripple;
    private double l2Low;
    private double l2High;
    private double l2Rms;
    private double l2Average;
    private double l2Ripple;
    private double cdcRippleV; // Cdc ripple voltage
    /**
     * Cdc current at the ends of each interval, taken as L2 current during the on-time and as
     * minus the L1 current during the off-time.
     */
    private double cdcOnStart;
    private double cdcOffEnd;
    private double cdcOffStart;
    private double cdcOnEnd;
    private double cdcRms;
    private double coutLow;
    private double coutHigh;
    private double coutRms;

    /**
     * Each property entry gives a resource label, a default text and a lower and upper bound,
     * except "L", which offers the Coupling constants with Coupled preselected; the keys must
     * match the names loadProperties reads back.
     */
    SepicModel(int id) {
        super(ConverterType.ZetaBasic, id);
        AbstractMap map = getPropertySet();
        map.put("Vinmin", new Message(3, R.string.PwrInVinMin, "8", 0.1, 10000.0));
        map.put("Vinmax", new Message(3, R.string.PwrInVinMax, "18", 0.1, 10000.0));
        map.put("Vout", new Message(3, R.string.PwrInVout, "12", 0.1, 10000.0));
        map.put("Iout", new Message(3, R.string.PwrInIout, "1", 0.001, 500.0));
        map.put("L", new Message(5, R.string.PwrConvInSepicL, Coupling.Coupled, Coupling.values()));
        // The Fsw bounds are in kHz, 10 to 10000, matching the conversion in loadProperties.
        map.put("Fsw", new Message(3, R.string.PwrConvInFswK, "500", 10.0, 10000.0));
        // Ripple limits are percentages from 1 to 200, divided by 100 in loadProperties.
        map.put("dImaxL1", new Message(3, R.string.PwrConvInMaxDInd1, "25", 1.0, 200.0));
        map.put("dImaxL2", new Message(3, R.string.PwrConvInMaxDInd2, "25", 1.0, 200.0));
    }

    /**
     * Reads vinMax after loadProperties has ordered the input pair, so this is the larger input
     * voltage.
     */
    @Override
    public final double getMaximum() {
        return vinMax;
    }

    @Override
    public final double getMinimum() {
        return iOut;
    }

    @Override
    public final double getNominal() {
        // One percent of the output current, e.g. 0.01 for 1 A.
        return iOut * 0.01;
    }

    @Override
    public final double getStep() {
        return vinMin;
    }

    /**
     * Returns the two frequencies in hertz in the order of the getNodeNames labels, "Fz.esr" then
     * "Frhpz".
     */
    @Override
    public final double[] getLimits(OperatingPoint y0) {
        // ESR zero and RHP zero
        double esrZero = 1.0 / (coutValue * 2.0 * Math.PI * esrCout);
        double rhpZero = rhpZeroFrequency(y0);
        return new double[] {
                esrZero, rhpZero
        };
    }

    /**
     * Must run before computeAll, because every sizing formula reads the voltages, currents,
     * frequency and coupling stored here.
     */
    @Override
    public final void loadProperties(ParamMap system) throws CalcException {
        coupling = (Coupling)system.getRaw("L");
        vinMin = system.getDouble("Vinmin");
        vinMax = system.getDouble("Vinmax");
        vOut = system.getDouble("Vout");
        iOut = system.getDouble("Iout");
        dImaxL1 = system.getDouble("dImaxL1") / 100.0;
        dImaxL2 = system.getDouble("dImaxL2") / 100.0;
        fsw = system.getDouble("Fsw") * 1000.0; // Convert entered kHz to Hz
        // A forward voltage already set through setSweep "D1" is kept across reloads; only an
        // unset (zero) value gets the default, 0.5 V, or 0.05 V when Iout is 3 A or more, e.g. 1 A
        // gives 0.5 V.
        if (diodeVoltage <= 0.0) {
            // Rough recommendations
            diodeVoltage = 0.5;
            if (iOut >= 3.0) {
                diodeVoltage = 0.05;
            }
        }
        ri = Math.min(vinMin, vinMax) * 0.01;
        // Output ripple target is 1 % of Vout, e.g. 0.12 V for 12 V; it later sets Cout through
        // the L2 ripple.
        ro = vOut * 0.01;
        // Ri is taken before the swap, from the lower of the two entered voltages.
        if (vinMin > vinMax) {
            double vi = vinMin;
            vinMin = vinMax;
            vinMax = vi;
        }
        switch (coupling) {
            case Uncoupled:
                kCoupling = 0.0;
                break;
            case Coupled:
            default:
                // Coupled inductors share one ripple limit, the smaller of the two, e.g. 25 % and
                // 40 % both become 0.25, so the larger inductance chosen in computeAll meets both
                // limits.
                dImaxL1 = dImaxL2 = Math.min(dImaxL1, dImaxL2);
                kCoupling = 0.83;
                break;
        }
    }

    /**
     * Returns pole frequencies in hertz: with op.enabled set, the voltage-mode double pole plus a
     * leakage pole when k < 1; otherwise the two current-mode poles. The array length always
     * matches the label count from getValueLabels.
     */
    @Override
    public final double[] getInitialValues(OperatingPoint y0) {
        // Mutual inductance M = k · sqrt(L1 · L2), e.g. zero when uncoupled.
        double mutual = kCoupling * Math.sqrt(l1Value * l2Value);
        if (y0.enabled) {
            // Uses the duty at vinMin, the largest duty in the input range, since the duty falls
            // as the input voltage rises.
            double duty = dutyCycle(vinMin);
            double d1Minus1 = duty - 1.0;
            double dSq = d1Minus1 * d1Minus1;
            // This term scales with 1 - k², so it is zero at perfect coupling.
            double leakTerm = (1.0 - kCoupling * kCoupling) * cdcValue * coutValue * l1Value * l2Value / dSq;
            double omega = 1.0 / Math.sqrt((dSq * coutValue * l2Value
                    - d1Minus1 * 2.0 * duty * coutValue * mutual
                    + (coutValue * duty * duty + cdcValue) * l1Value) / dSq);
            // At k = 1 the leakage term is zero, and the second expression would divide by zero,
            // so only the first pole is returned.
            if (kCoupling >= 1.0) {
                // One pole
                return new double[] { omega / (2.0 * Math.PI) };
            }
            // Double pole
            return new double[] { omega / (2.0 * Math.PI), 1.0 / (Math.sqrt(leakTerm) * omega) / (2.0 * Math.PI) };
        }
        // Current-mode branch; the coefficients repeat those of fillCurrentModeResponse, and the
        // results are den0/den1 and sqrt(den1/den3), each divided by 2π.
        double vin = vinMin;
        double l1Eff = l1Value + mutual;
        double l2Eff = l2Value + mutual;
        // Parallel combination of L1 + M and L2 + M, e.g. 10 µH and 10 µH with k = 0 give 5 µH.
        double lEq = l1Eff * l2Eff / (l1Eff + l2Eff);
        double rampSlope = vin / (y0.limit * lEq);
        double duty = dutyCycle(vin);
        double load = vOut / iOut;
        double inputLoad = iOut + loadRatio(vin, iOut);
        double vSum = vin + vOut + diodeVoltage;
        // Sampling term 1 / (Leq · π² · fsw²), which places the half-switching-frequency effect in
        // the denominator.
        double sampleTerm = 1.0 / (lEq * Math.PI * Math.PI * fsw * fsw);
        double dutyCompl = 1.0 - duty;
        double rampFactor = rampRatio(y0, lEq) * dutyCompl / rampSlope + 0.5 - duty;
        double ki = rampFactor / (fsw * lEq);
        double kv = inputLoad / vSum;
        double kiDuty = ki * duty;
        double kf = kv - kiDuty;
        double kr = kiDuty - dutyCompl * duty / (fsw * 2.0 * lEq);
        double kd = (kr - kv) * duty;
        double kSum = ki * kd + kf * kr;
        double twoMutual = 2.0 * mutual;
        double den1 = (cdcValue + coutValue + sampleTerm + kSum * l1Value) * load
                + (l2Value + l1Value - twoMutual) * kd + ki * l2Value + (kf - kr) * (l2Value - mutual);
        double mutualSq = mutual * mutual;
        return new double[] {
                ((kd + ki - kr + kf) * load + 1.0) / (den1 * 2.0 * Math.PI),
                1.0 / (Math.sqrt(((coutValue * cdcValue * (l2Value + l1Value - twoMutual)
                        + sampleTerm * cdcValue * l1Value + sampleTerm * coutValue * l2Value
                        + kSum * coutValue * (l1Value * l2Value - mutualSq)) * load
                        + (ki * cdcValue + kd * sampleTerm) * (l1Value * l2Value - mutualSq)) / den1) * 2.0 * Math.PI)
        };
    }

    /**
     * Ratio of the external slope to the inductor-current slope. op.threshold and op.limit are read as
     * the ramp setting and the sense factor.
     */
    private double rampRatio(OperatingPoint op, double dSum) {
        // Example: threshold 0.55, Vout 12 V, dSum 50 µH and limit 0.1 give 0.55 · 12 / (50e-6 ·
        // 0.1) = 1.32e6.
        return op.threshold * vOut / (dSum * op.limit);
    }

    /**
     * Input current for a load current i at input voltage v, using the duty-derived ratio (Vout +
     * Vd) / v, e.g. 1 A, 12 V and 0.5 V at 8 V give 1.5625 A.
     */
    private double loadRatio(double v, double i) {
        return i * (vOut + diodeVoltage) / v;
    }

    /**
     * Continuous-conduction duty (Vout + Vd) / (v + Vout + Vd), e.g. 12.5 / 20.5 ≈ 0.61 at 8 V and
     * 12.5 / 30.5 ≈ 0.41 at 18 V.
     */
    private double dutyCycle(double v) {
        return (vOut + diodeVoltage) / (v + vOut + diodeVoltage);
    }

    /**
     * Evaluates the response for each frequency into the caller's array, which must be at least as
     * long as freqs. This is the voltage-mode response.
     */
    private Complex[] fillVoltageModeResponse(double[] freqs, Complex[] result, OperatingPoint op) {
        // Voltage-mode control-to-output response at minimum input voltage
        double v1 = vinMin;
        // Here esrZero and the loop variable are angular (rad/s), unlike the hertz values from
        // getLimits.
        double l1l2 = kCoupling * Math.sqrt(l1Value * l2Value);
        double rload = vOut / iOut;
        double d1 = dutyCycle(v1);
        double d1Sq = d1 * d1;
        double d1Minus1 = d1 - 1.0;
        double d1PowerOf2 = d1Minus1 * d1Minus1;
        // DC gain Vin / (scale · (1 - D)²), e.g. 8 V, scale 1 and D ≈ 0.61 give about 52.
        double dcGain = v1 / (op.scale * d1PowerOf2);
        double leak = 1.0 - kCoupling * kCoupling;
        double esrZero = 1.0 / (esrCout * coutValue);
        // Coefficient of the jω term in the numerator; for D < 1 it is negative, which gives the
        // right-half-plane zero that rhpZeroFrequency reports as minus its reciprocal over 2π.
        double num1 = iOut * (d1 * l1Value - d1Minus1 * l1l2) * (v1 - diodeVoltage * d1Minus1) / (d1Minus1 * v1 * v1);
        double num2 = (l1l2 - l1Value) * cdcValue / d1Minus1;
        double loadDuty = rload * d1PowerOf2;
        // Denominator coefficients: den1 and den3 multiply ω and ω³ in the imaginary part, den2
        // and den4 multiply ω² and ω⁴ in the real part, and den3 and den4 vanish at k = 1.
        double den1 = (d1Sq * l1Value + d1PowerOf2 * l2Value - d1 * 2.0 * d1Minus1 * l1l2) / loadDuty;
        double den2 = (d1PowerOf2 * coutValue * l2Value - d1Minus1 * 2.0 * d1 * coutValue * l1l2
                + (coutValue * d1 * d1 + cdcValue) * l1Value) / d1PowerOf2;
        double den3 = leak * cdcValue * l1Value * l2Value / loadDuty;
        double den4 = cdcValue * leak * coutValue * l1Value * l2Value / d1PowerOf2;
        // Overwrites result[i] for each frequency; a result array shorter than freqs throws
        // ArrayIndexOutOfBoundsException after the earlier entries are written.
        for (int i = 0, len = freqs.length; i < len; i++) {
            double omega = freqs[i] * 2.0 * Math.PI;
            double wSquared = omega * omega;
            // DC gain times the ESR zero (1 + jω/ωesr), times the second-order numerator, divided
            // by the fourth-order denominator.
            result[i] = new Complex(dcGain, dcGain * omega / esrZero)
                    .multiply(1.0 - wSquared * num2, omega * num1)
                    .divide(1.0 - wSquared * den2 + wSquared * wSquared * den4, omega * den1 - omega * wSquared * den3);
        }
        return result;
    }

    /**
     * The current-mode response. It also writes into the caller's array.
     */
    private Complex[] fillCurrentModeResponse(double[] freqs, Complex[] result, OperatingPoint op) {
        // Current-mode control-to-output response at minimum input voltage
        double vin = vinMin;
        double l1l2 = kCoupling * Math.sqrt(l1Value * l2Value);
        double l1PlusM = l1Value + l1l2;
        double l2PlusM = l2Value + l1l2;
        double lEquivalent = l1PlusM * l2PlusM / (l1PlusM + l2PlusM);
        // External ramp reference slope Vin / (limit · Leq); it divides the rampRatio result to
        // form rampFactor below.
        double rampSlope = vin / (op.limit * lEquivalent);
        double duty = dutyCycle(vin);
        double esrZero = 1.0 / (coutValue * esrCout);
        double load = vOut / iOut;
        double inputLoad = iOut + loadRatio(vin, iOut);
        double blockingVoltage = vin + vOut + diodeVoltage;
        double sampleTerm = 1.0 / (lEquivalent * Math.PI * Math.PI * fsw * fsw);
        double offDuty = 1.0 - duty;
        double rampFactor = rampRatio(op, lEquivalent) * offDuty / rampSlope + 0.5 - duty;
        double ki = rampFactor / (fsw * lEquivalent);
        double kv = inputLoad / blockingVoltage;
        double kiDuty = ki * duty;
        double kf = kv - kiDuty;
        double kr = kiDuty - offDuty * duty / (fsw * 2.0 * lEquivalent);
        double kd = (kr - kv) * duty;
        // op.limit appears again as a scale factor in every numerator term.
        double cap = op.limit;
        double capDuty = duty * cap;
        // Low-frequency numerator term (1 - D) · limit · R, e.g. D = 0.61, limit 0.1 and R = 12 Ω
        // give about 0.47.
        double num0 = (-capDuty + cap) * load;
        double num1 = ((cap * kd - capDuty * kr) * (l1Value - l1l2) - (cap * kf + capDuty * ki) * l1l2) * load;
        // DC term of the denominator; getInitialValues divides it by den1 to place the
        // low-frequency pole.
        double den0 = (kd + ki - kr + kf) * load + 1.0;
        double kSum = ki * kd + kf * kr;
        double num2 = (cap * cdcValue * (l1Value - l1l2) - capDuty * sampleTerm * l1l2) * load;
        double twoMutual = 2.0 * l1l2;
        double kDiff = kf - kr;
        double den1 = (cdcValue + coutValue + sampleTerm + kSum * l1Value) * load
                + (l2Value + l1Value - twoMutual) * kd + ki * l2Value + (l2Value - l1l2) * kDiff;
        double kdSample = kd * sampleTerm;
        double mutualSq = l1l2 * l1l2;
        double den2 = (ki * cdcValue * l1Value
                + (ki * l2Value + (l2Value + l1Value - twoMutual) * kd + kDiff * (l2Value - l1l2)) * coutValue
                + kdSample * l1Value) * load
                + (l2Value + l1Value - twoMutual) * cdcValue + sampleTerm * l2Value
                + (l1Value * l2Value - mutualSq) * kSum;
        double den3 = (coutValue * cdcValue * (l2Value + l1Value - twoMutual) + sampleTerm * cdcValue * l1Value
                + sampleTerm * coutValue * l2Value + kSum * coutValue * (l1Value * l2Value - mutualSq)) * load
                + (ki * cdcValue + kdSample) * (l1Value * l2Value - mutualSq);
        double den4 = ((ki * cdcValue + kdSample) * coutValue * load + sampleTerm * cdcValue)
                * (l1Value * l2Value - mutualSq);
        // Coefficient of ω⁵, so the denominator is fifth order; it vanishes with the sampling term
        // or at perfect coupling.
        double den5 = sampleTerm * coutValue * cdcValue * (l1Value * l2Value - mutualSq) * load;
        // The real part of the denominator holds the even powers of ω and the imaginary part the
        // odd powers up to ω⁵ (s3 · s).
        for (int i = 0, len = freqs.length; i < len; i++) {
            double omega = freqs[i] * 2.0 * Math.PI;
            double s = omega * omega;
            Complex base = new Complex(1.0, omega / esrZero)
                    .multiply(num0 - s * num2, omega * num1);
            double s3 = omega * s;
            result[i] = base.divide(den0 - s * den2 + s * s * den4, omega * den1 - s3 * den3 + s3 * s * den5);
        }
        return result;
    }

    private double outputPower() {
        // Example: 12 V at 1 A gives 12 W.
        return vOut * iOut;
    }

    private double rhpZeroFrequency(OperatingPoint op) {
        // Evaluated at vinMin, where the duty is largest.
        double v1 = vinMin;
        double d0 = dutyCycle(v1);
        double d1Minus1 = d0 - 1.0;
        double l1l2 = kCoupling * Math.sqrt(l1Value * l2Value);
        // Equals minus the reciprocal of num1 from fillVoltageModeResponse, divided by 2π; for D <
        // 1 every factor keeps the result positive.
        return 1.0 / (iOut * (l1l2 * d1Minus1 - d0 * l1Value) * (v1 - diodeVoltage * d1Minus1)
                / (d1Minus1 * v1 * v1) * 2.0 * Math.PI);
    }

    private double cdcEsrFrequency() {
        // Reactance of the capacitor at fsw in ohms, which listProperties prints as the ESR
        // figure, e.g. 10 µF at 500 kHz gives about 0.032 Ω.
        return 1.0 / (2.0 * Math.PI * fsw * cdcValue);
    }

    private double cinEsrFrequency() {
        return 1.0 / (2.0 * Math.PI * fsw * cinValue);
    }

    private double coutEsrFrequency() {
        // Same rule for Cout; the result is stored in esrCout, which then feeds getLimits and the
        // response models.
        return 1.0 / (2.0 * Math.PI * fsw * coutValue);
    }

    private double resonanceFrequency() {
        // Resonance frequency: 1 / (2 * Pi * sqrt(L * C))
        double lSeries = l1Value + l2Value - 2.0 * kCoupling * Math.sqrt(l1Value * l2Value);
        if (lSeries > 0.0) {
            return 1.0 / ((Math.sqrt(lSeries * cdcValue)) * 2.0 * Math.PI);
        }
        // A non-positive series inductance yields Double.MAX_VALUE, so limitFrequency never picks
        // the resonance in that case.
        return Double.MAX_VALUE;
    }

    /**
     * Load resistance computed at vinMax from L1 + M and L2 + M; listElements prints it together
     * with the matching current Vout / R.
     */
    private double minLoadResistance() {
        double mutual = kCoupling * Math.sqrt(l1Value * l2Value);
        double l1P5 = l1Value + mutual;
        double l2P5 = l2Value + mutual;
        double factor = 2.0 * l1P5 * l2P5 * fsw;
        return factor * vOut * (vinMax + vOut + diodeVoltage) * (vinMax + vOut + diodeVoltage)
                / ((l2P5 + l1P5) * (vOut + diodeVoltage) * vinMax * vinMax);
    }

    private double limitFrequency(double v) {
        // Crossover limit is the smallest of fsw/12, v/6 and resonance/6, e.g. fsw 500 kHz and an
        // RHP zero at 60 kHz give min(41.7 kHz, 10 kHz) = 10 kHz.
        return Math.min(fsw / 12.0, Math.min(v, resonanceFrequency()) / 6.0);
    }

    /**
     * Builds the static schematic in drawing coordinates; the part names match the keys that
     * findProperty and createParameter switch on, so a renamed shape loses its data.
     */
    static ArrayList buildSchematic() {
        ArrayList schematicShapes = new ArrayList();
        // Q1
        schematicShapes.add(new CompositeShape(250.0f, 275.0f, Shape.nMosfet, "Q1", -50.0f, 30.0f, 70.0f, -10.0f));
        // D1
        schematicShapes.add(new CompositeShape(175.0f, 400.0f, Shape.diode,
                "D1", -30.0f, 5.0f, 12.0f, 25.0f, 2, new CompositeShape.PropertySpec[] {
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 35.0f, 5.0f),
                        new CompositeShape.PropertySpec(
                                TheApp.loadString(R.string.ICPwrDissipation), 35.0f, -25.0f)
                }));
        // Input capacitor Cin
        schematicShapes.add(new CompositeShape( 50.0f, 275.0f, Shape.capacitorHorizontal,
                "Cin", -40.0f, 0.0f, 10.0f, 0.0f, new CompositeShape.PropertySpec[] {
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -60.0f)
                }));
        // Link capacitor Cdc
        schematicShapes.add(new CompositeShape(300.0f, 375.0f, Shape.capacitorHorizontal,
                "Cdc", 10.0f,  0.0f, 10.0f, -40.0f, new CompositeShape.PropertySpec[] {
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVmax), 30.0f, -20.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -60.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -80.0f)
                }));
        // Output capacitor Cout
        schematicShapes.add(new CompositeShape(625.0f, 375.0f, Shape.capacitorHorizontal,
                "Cout", -55.0f,  0.0f, 10.0f, 0.0f, new CompositeShape.PropertySpec[] {
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -60.0f)
                }));
        // ESR Cout
        schematicShapes.add(new CompositeShape(625.0f, 300.0f, Shape.resistorHorizontal,
                "ESRcout", 20.0f,  -20.0f, 20.0f, -40.0f));
        // Inductor L1
        schematicShapes.add(new CompositeShape(300.0f, 275.0f, Shape.inductorVertical,
                "L1", 25.0f,  -40.0f, 25.0f, -60.0f, new CompositeShape.PropertySpec[] {
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 25.0f, -80.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 25.0f, -100.0f)
                }));
        // Inductor L2
        schematicShapes.add(new CompositeShape(425.0f, 400.0f, Shape.inductorHorizontal,
                "L2", 0.0f,  20.0f, 30.0f, 20.0f, new CompositeShape.PropertySpec[] {
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0.0f, -25.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0.0f, -45.0f)
                }));
        // Ground symbols for Cin, D1, Q1 and Cout.
        schematicShapes.add(new CompositeShape(50.0f, 225.0f, Shape.ground));
        schematicShapes.add(new CompositeShape(150.0f, 400.0f, Shape.ground));
        schematicShapes.add(new CompositeShape(300.0f, 150.0f, Shape.ground));
        schematicShapes.add(new CompositeShape(625.0f, 225.0f, Shape.ground));
        // Create lines
        schematicShapes.add(new Line(new float[] { 0.0f, 175.0f }, new float[] { 300.0f, 300.0f }));
        schematicShapes.add(new Line(new float[] { 225.0f, 400.0f }, new float[] { 400.0f, 400.0f }));
        schematicShapes.add(new Line(new float[] { 275.0f, 300.0f, 300.0f }, new float[] { 300.0f, 300.0f, 325.0f }));
        schematicShapes.add(new Line(new float[] { 550.0f, 725.0f }, new float[] { 400.0f, 400.0f }));
        // Create junctions
        schematicShapes.add(new Junction(50.0f, 300.0f));
        schematicShapes.add(new Junction(300.0f, 300.0f));
        schematicShapes.add(new Junction(300.0f, 400.0f));
        schematicShapes.add(new Junction(625.0f, 400.0f));
        return schematicShapes;
    }

    private String describeWaveform() {
        // Reads the times from the last computeOperatingPoint call; the duty is onTime · fsw ·
        // 100, e.g. 1.22 µs at 500 kHz gives about 61 %.
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5,
                UnitFormatter.formatPercentPlain(onTime * fsw * 100.0),
                UnitFormatter.formatSeconds(onTime),
                UnitFormatter.formatSeconds(offTime),
                UnitFormatter.formatSeconds(idleTime),
                UnitFormatter.formatSeconds(1.0 / fsw));
    }

    /**
     * Returns 21 time points in seconds spanning three periods, each switching edge sampled 1 ns
     * before and after so the plot shows vertical steps; every waveform array below must have 21
     * values in this order.
     */
    private double[] sampleFrequencies() {
        double t1 = onTime;
        double t2 = offTime;
        double t3 = idleTime;
        double t12 = t1 + t2;
        // In continuous conduction the idle time is zero, so the off-end and period samples
        // coincide.
        double period = t3 + t12;
        double twoPeriods = period + period;
        double secondOn = period + t1;
        double secondOff = secondOn + t2;
        double thirdOn = twoPeriods + t1;
        double thirdOff = thirdOn + t2;
        double threePeriods = twoPeriods + period;
        return new double[] {
                0.0,
                1e-9,
                t1 - 1e-9,
                t1 + 1e-9,
                t12 - 1e-9,
                t12 + 1e-9,
                period - 1e-9,
                period + 1e-9,
                secondOn - 1e-9,
                secondOn + 1e-9,
                secondOff - 1e-9,
                secondOff + 1e-9,
                twoPeriods - 1e-9,
                twoPeriods + 1e-9,
                thirdOn - 1e-9,
                thirdOn + 1e-9,
                thirdOff - 1e-9,
                thirdOff + 1e-9,
                threePeriods - 1e-9,
                threePeriods + 1e-9,
                threePeriods + t1 - 1e-9
        };
    }

    private boolean isContinuous() {
        // True when computeOperatingPoint found no idle time.
        return idleTime <= 0.0;
    }

    /**
     * Plots the switch voltage and current at input voltage vi using the last operating point;
     * callers must run computeOperatingPoint(vi, …) first.
     */
    private WaveformStats buildQ1Result(double vi) {
        double vOutVi = vi + vOut;
        // Off-state switch voltage vi + Vout + Vd, plus or minus half the Cdc ripple, e.g. 18 + 12
        // + 0.5 = 30.5 V before ripple.
        double t1 = vOutVi + diodeVoltage + 0.5 * cdcRippleV;
        double t2 = vOutVi + diodeVoltage - cdcRippleV * 0.5;
        double[] voltages;
        double[] currents;
        if (isContinuous()) {
            voltages = new double[] {
                    0.0, 0.0, 0.0, t2, t1, t1, t1, 0.0, 0.0, t2, t1, t1, t1, 0.0, 0.0, t2, t1, t1, t1, 0.0, 0.0
            };
            currents = new double[] {
                    switchLow, switchLow, switchHigh, 0.0, 0.0, 0.0, 0.0, switchLow, switchHigh, 0.0, 0.0, 0.0, 0.0, switchLow, switchHigh, 0.0, 0.0, 0.0, 0.0, switchLow, switchHigh
            };
        } else {
            // In discontinuous conduction the switch sees vi during the idle interval, and
            // switchLow is zero there, so the current samples start from zero.
            voltages = new double[] {
                    0.0, 0.0, 0.0, t2, t1, vi, vi, 0.0, 0.0, t2, t1, vi, vi, 0.0, 0.0, t2, t1, vi, vi, 0.0, 0.0
            };
            currents = new double[] {
                    switchLow, switchLow, switchHigh, switchLow, switchLow, switchLow, switchLow, switchLow, switchHigh, switchLow, switchLow, switchLow, switchLow, switchLow, switchHigh, switchLow, switchLow, switchLow, switchLow, switchLow, switchHigh
            };
        }
        return new WaveformStats(sampleFrequencies(), voltages, currents,
                describeWaveform(),
                WaveformStats.voltageSummary("Q1", 0.0, t1),
                WaveformStats.currentSummary("Q1", switchLow, switchHigh, switchRms, switchAvg));
    }

    private WaveformStats buildCoutResult() {
        // Cout current is the L2 current minus the load current, so it averages near zero while
        // the voltage plot stays flat at Vout.
        double t0 = coutRms;
        double t1 = vOut;
        return new WaveformStats(sampleFrequencies(), new double[] {
                vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut, vOut
        }, new double[] {
                coutLow, coutLow, coutHigh, coutHigh, coutLow, coutLow, coutLow, coutLow, coutHigh, coutHigh, coutLow, coutLow, coutLow, coutLow, coutHigh, coutHigh, coutLow, coutLow, coutLow, coutLow, coutHigh
        }, describeWaveform(),
                WaveformStats.voltageSummary("Cout", t1, t1),
                WaveformStats.currentSummary("Cout", coutLow, coutHigh, t0, 0.0));
    }

    private WaveformStats buildCdcResult() {
        double t0 = vOut;
        double t1 = cdcRippleV;
        // Cdc voltage is plotted negative, at -(Vout ± half the ripple), e.g. -12.02 V to -11.98 V
        // for a 0.04 V ripple.
        double t2 = -(t0 + 0.5 * t1);
        double t3 = 0.5 * t1 - t0;
        return new WaveformStats(sampleFrequencies(), new double[] {
                t2, t2, t3, t3, t2, t2, t2, t2, t3, t3, t2, t2, t2, t2, t3, t3, t2, t2, t2, t2, t3
        }, new double[] {
                cdcOnStart, cdcOnStart, cdcOnEnd, cdcOffStart, cdcOffEnd, cdcOffEnd, cdcOffEnd, cdcOnStart, cdcOnEnd, cdcOffStart, cdcOffEnd, cdcOffEnd, cdcOffEnd, cdcOnStart, cdcOnEnd, cdcOffStart, cdcOffEnd, cdcOffEnd, cdcOffEnd, cdcOnStart, cdcOnEnd
        }, describeWaveform(),
                WaveformStats.voltageSummary("Cdc", t2, t3),
                WaveformStats.currentSummary("Cdc", cdcOffStart, cdcOnEnd, cdcRms, 0.0));
    }

    private WaveformStats buildCinResult(double vi) {
        // Cin voltage is taken as constant at vi; only the current changes, from iIn - switch
        // current during the on-time to iIn during the off-time.
        return new WaveformStats(sampleFrequencies(), new double[] {
                vi, vi, vi, vi, vi, vi, vi, vi, vi, vi, vi, vi, vi, vi, vi, vi, vi, vi, vi, vi, vi
        }, new double[] {
                cinOnStart, cinOnStart, cinOnEnd, cinOff, cinOff, cinOff, cinOff, cinOnStart, cinOnEnd, cinOff, cinOff, cinOff, cinOff, cinOnStart, cinOnEnd, cinOff, cinOff, cinOff, cinOff, cinOnStart, cinOnEnd
        }, describeWaveform(),
                WaveformStats.voltageSummary("Cin", vi, vi),
                WaveformStats.currentSummary("Cin", cinOnEnd, cinOff, cinRmsTerm, 0.0));
    }

    private WaveformStats buildD1Result(double vi) {
        double vOutVi = vi + vOut;
        // Reverse voltage while the switch conducts, -(vi + Vout) shifted by half the Cdc ripple.
        double t1 = -(vOutVi + 0.5 * cdcRippleV);
        double t2 = cdcRippleV * 0.5 - vOutVi;
        double t3 = -vOut;
        // In continuous conduction the diode carries the switch current range during the off-time
        // and nothing while the switch conducts.
        if (isContinuous()) {
            return new WaveformStats(sampleFrequencies(), new double[] {
                    t1, t1, t2, diodeVoltage, diodeVoltage, diodeVoltage, diodeVoltage, t1, t2, diodeVoltage, diodeVoltage, diodeVoltage, diodeVoltage, t1, t2, diodeVoltage, diodeVoltage, diodeVoltage, diodeVoltage, t1, t2
            }, new double[] {
                    0.0, 0.0, 0.0, switchHigh, switchLow, switchLow, switchLow, 0.0, 0.0, switchHigh, switchLow, switchLow, switchLow, 0.0, 0.0, switchHigh, switchLow, switchLow, switchLow, 0.0, 0.0
            }, describeWaveform(),
                    WaveformStats.voltageSummary("D1", t1, diodeVoltage),
                    WaveformStats.currentSummary("D1", switchLow, switchHigh, diodeRms, diodeAvg));
        }
        // In discontinuous conduction the diode sees -Vout during the idle interval, and its
        // current samples use switchLow, which is zero there.
        return new WaveformStats(sampleFrequencies(), new double[] {
                t1, t1, t2, diodeVoltage, diodeVoltage, t3, t3, t1, t2, diodeVoltage, diodeVoltage, t3, t3, t1, t2, diodeVoltage, diodeVoltage, t3, t3, t1, t2
        }, new double[] {
                switchLow, switchLow, switchLow, switchHigh, switchLow, switchLow, switchLow, switchLow, switchLow, switchHigh, switchLow, switchLow, switchLow, switchLow, switchLow, switchHigh, switchLow, switchLow, switchLow, switchLow, switchLow
        }, describeWaveform(),
                WaveformStats.voltageSummary("D1", t1, diodeVoltage),
                WaveformStats.currentSummary("D1", switchLow, switchHigh, diodeRms, diodeAvg));
    }

    private WaveformStats buildL1Result(double vi) {
        double vOutDiode = vOut + diodeVoltage;
        // During the off-time L1 sees -(Vout + Vd) shifted by half the Cdc ripple, and vi during
        // the on-time.
        double t1 = -(vOutDiode + cdcRippleV * 0.5);
        double t2 = cdcRippleV * 0.5 - vOutDiode;
        return new WaveformStats(sampleFrequencies(), new double[] {
                vi, vi, vi, t2, t1, t1, t1, vi, vi, t2, t1, t1, t1, vi, vi, t2, t1, t1, t1, vi, vi
        }, new double[] {
                l1Low, l1Low, l1High, l1High, l1Low, l1Low, l1Low, l1Low, l1High, l1High, l1Low, l1Low, l1Low, l1Low, l1High, l1High, l1Low, l1Low, l1Low, l1Low, l1High
        }, describeWaveform(),
                WaveformStats.voltageSummary("L1", t1, vi),
                WaveformStats.currentSummary("L1", l1Low, l1High, l1Rms, l1Avg));
    }

    private WaveformStats buildL2Result(double vi) {
        // During the on-time L2 sees vi shifted by half the Cdc ripple; during the off-time it
        // sees -(Vout + Vd), and zero in the idle interval.
        double t1 = vi + 0.5 * cdcRippleV;
        double t2 = vi - cdcRippleV * 0.5;
        double t3 = -(vOut + diodeVoltage);
        double[] voltages = isContinuous()
                ? new double[] {
                        t1, t1, t2, t3, t3, t3, t3, t1, t2, t3, t3, t3, t3, t1, t2, t3, t3, t3, t3, t1, t2
                }
                : new double[] {
                        t1, t1, t2, t3, t3, 0.0, 0.0, t1, t2, t3, t3, 0.0, 0.0, t1, t2, t3, t3, 0.0, 0.0, t1, t2
                };
        return new WaveformStats(sampleFrequencies(), voltages, new double[] {
                l2Low, l2Low, l2High, l2High, l2Low, l2Low, l2Low, l2Low, l2High, l2High, l2Low, l2Low, l2Low, l2Low, l2High, l2High, l2Low, l2Low, l2Low, l2Low, l2High
        }, describeWaveform(),
                WaveformStats.voltageSummary("L2", t3, t1),
                WaveformStats.currentSummary("L2", l2Low, l2High, l2Rms, l2Average));
    }

    /**
     * dIndLs is passed as the load current of the operating point; the call overwrites the shared
     * last-operating-point fields, so later reads reflect this v and load.
     */
    @Override
    public final WaveformStats createParameter(String property, double v, double dIndLs) {
        computeOperatingPoint(v, dIndLs);
        switch (property) {
            case "D1":
                return buildD1Result(v);
            case "L1":
                return buildL1Result(v);
            case "L2":
                return buildL2Result(v);
            case "Q1":
                return buildQ1Result(v);
            case "Cdc":
                return buildCdcResult();
            case "Cin":
                return buildCinResult(v);
            case "Cout":
                return buildCoutResult();
            default:
                // An unknown property name yields an empty result rather than an exception.
                return new WaveformStats();
        }
    }

    /**
     * Sizes L1 from the input-current ripple and L2 from the output-current ripple at vinMax, e.g.
     * 18 V, D ≈ 0.41, 500 kHz, 25 % and 1 A give L1 ≈ 85 µH (ripple of 0.694 A) and L2 ≈ 59 µH.
     */
    @Override
    public final void computeAll(double[] freqs, double[] vis, double[] iLs) {
        double vMax = vinMax;
        double dutyMax = dutyCycle(vMax);
        double l1Calc = vinMax * dutyMax / (fsw * dImaxL1 * loadRatio(vMax, iOut));
        double l2Calc = vinMax * dutyMax / (fsw * dImaxL2 * iOut);
        switch (coupling) {
            case Coupled:
                // Coupled windings use one value, the larger, so both ripple limits hold.
                l1Calc = l2Calc = Math.max(l1Calc, l2Calc);
                break;
            case Uncoupled:
            default:
                break;
        }
        double kSq = kCoupling * kCoupling;
        double l1Sq = l1Calc * l1Calc;
        double l2Sq = l2Calc * l2Calc;
        // Converts the needed values into self-inductances for coupling k; with k = 0 the formulas
        // return l1Calc and l2Calc unchanged, and with equal values each becomes L / (1 + k), e.g.
        // 85 µH and k = 0.83 give about 46.4 µH, so L1 + M again equals 85 µH.
        if (kCoupling < 1.0) {
            double denom = (l2Sq + l1Sq) * kSq + (2.0 - kSq) * 2.0 * l1Calc * l2Calc;
            double l1Test = kCoupling * Math.sqrt(denom) - kSq * l2Calc;
            double kSqMinus2 = kSq - 2.0;
            double divisor = kSq * 2.0 - 2.0;
            l1Min = l1Value = (l1Test + kSqMinus2 * l1Calc) / divisor;
            l2Min = l2Value = (kCoupling * Math.sqrt(denom) + kSqMinus2 * l2Calc - kSq * l1Calc) / divisor;
        } else {
            // Perfect coupling
            double sumL = l2Calc + l1Calc;
            // At k = 1 each self-inductance is L² / (L1 + L2), e.g. two 85 µH values give 42.5 µH
            // each.
            l1Min = l1Value = l1Sq / sumL;
            l2Min = l2Value = l2Sq / sumL;
        }
        // The order matters: the operating points read cdcValue for the Cdc ripple, and
        // limitFrequency reads cdcValue through resonanceFrequency, so Cdc must be sized before
        // both.
        sizeCdc();
        resetAccumulators();
        // The crossover estimate takes the smaller of two RHP zero evaluations and passes it
        // through limitFrequency.
        zc = limitFrequency(Math.min(rhpZeroFrequency(new OperatingPoint(10.0, 0.55)),
                rhpZeroFrequency(new OperatingPoint(true))));
    }

    /**
     * Sizes Cdc. cdcMin is 2(L1 + M) * Iout² / Vinmin², and cdcValue is
     * raised so that its reactance at fsw stays at one tenth of the impedance magnitude below.
     */
    private void sizeCdc() {
        double l1l2 = kCoupling * Math.sqrt(l1Value * l2Value);
        double l1Total = (l1Value + l1l2) * 2.0;
        // Minimum coupling capacitor
        cdcValue = cdcMin = l1Total * iOut * iOut / (vinMin * vinMin);
        // constantA is 1 % of Vout divided by Iout, e.g. 0.12 Ω for 12 V at 1 A; constantB is the
        // uncoupled part of the mutual reactance at fsw, zero when k = 0.
        double constantA = vOut * 0.01 / iOut;
        double constantB = (1.0 - kCoupling) * 2.0 * Math.PI * l1l2 * fsw;
        double magnitude = Math.sqrt(constantA * constantA + constantB * constantB);
        // Guards the division; with k = 0 and 0.12 Ω the candidate is 10 / (2π · 500 kHz · 0.12) ≈
        // 26.5 µF, which beats the 2.66 µF minimum.
        if (magnitude > 0.0) {
            cdcValue = Math.max(cdcMin,
                    10.0 / (fsw * 2.0 * Math.PI * magnitude));
        }
    }

    /**
     * Folds the last operating point into the worst-case fields; it must follow
     * computeOperatingPoint for the same vi.
     */
    private void updateMaxima(double vi) {
        l1RmsMax = Math.max(l1RmsMax, l1Rms);
        l1PeakMax = Math.max(l1PeakMax, l1High);
        l2RmsMax = Math.max(l2RmsMax, l2Rms);
        l2PeakMax = Math.max(l2PeakMax, l2High);
        // cdcRipple keeps the largest Cdc RMS current, not a voltage.
        cdcRipple = Math.max(cdcRipple, cdcRms);
        double vCdc = vi + cdcRippleV * 0.5;
        // In the Zeta, Cdc sits at Vout, as buildCdcResult plots it.
        cdcVmax = Math.max(cdcVmax, vOut + cdcRippleV * 0.5);
        q1Peak = Math.max(q1Peak, switchHigh);
        // The ripple figure is taken from whichever point has the larger switch RMS current, so
        // the two stay paired.
        if (q1Rms < switchRms) {
            q1Rms = switchRms;
            q1RippleRms = switchHigh - switchLow;
        }
        // Switch off-state voltage at this point, vi + half the Cdc ripple + Vout + Vd, e.g. 18 +
        // 0.02 + 12 + 0.5 ≈ 30.5 V.
        q1Vmax = Math.max(q1Vmax, vCdc + vOut + diodeVoltage);
        d1Avg = Math.max(d1Avg, diodeAvg);
        d1Rms = Math.max(d1Rms, diodeRms);
        // Diode conduction loss Vd · Iavg, e.g. 0.5 V at 1 A average gives 0.5 W.
        double d4 = diodeVoltage * diodeAvg;
        d1Power = Math.max(d1Power, d4);
        cinRippleRms = Math.max(cinRippleRms, cinRmsTerm);
        coutRipple = Math.max(coutRipple, coutRms);
    }

    /**
     * Resets every maximum, evaluates vinMax first and vinMin second, then sizes Cin and Cout; the
     * vinMin point is left in the shared fields afterwards.
     */
    private void resetAccumulators() {
        l1RmsMax = 0.0;
        l1PeakMax = 0.0;
        ripplePkA = 0.0;
        ripplePkB = 0.0;
        l2RmsMax = 0.0;
        l2PeakMax = 0.0;
        l2RippleA = 0.0;
        l2RippleB = 0.0;
        q1Rms = 0.0;
        q1Peak = 0.0;
        q1RippleRms = 0.0;
        q1Vmax = 0.0;
        d1Avg = 0.0;
        d1Rms = 0.0;
        d1Power = 0.0;
        cinRippleRms = 0.0;
        cdcRipple = 0.0;
        coutRipple = 0.0;
        cdcVmax = 0.0;
        inputPowerAtVinMin = 0.0;
        inputPowerAtVinMax = 0.0;
        // vinMax comes first because Cout below is sized from the L2 ripple there, which is the
        // largest since the on-time volt-seconds rise with input voltage.
        computeOperatingPoint(vinMax, iOut);
        ripplePkB = l1Ripple;
        l2RippleB = l2Ripple;
        inputPowerAtVinMax = inputPower;
        updateMaxima(vinMax);
        computeOperatingPoint(vinMin, iOut);
        ripplePkA = l1Ripple;
        l2RippleA = l2Ripple;
        inputPowerAtVinMin = inputPower;
        updateMaxima(vinMin);
        double iIn = loadRatio(vinMin, iOut);
        // Cin = Iin / (Ri · fsw), e.g. 1.5625 A / (0.08 V · 500 kHz) ≈ 39 µF.
        cinValue = iIn / (ri * fsw);
        // Cout = ΔI / (8 · fsw · Ro), e.g. 0.14 A / (8 · 500 kHz · 0.12 V) ≈ 0.29 µF.
        coutValue = l2RippleB / (fsw * 8.0 * ro); // ESR is not considered, ripple current is the L2 ripple current
        esrCout = coutEsrFrequency();
    }

    /**
     * Computes one switching period at input vi and load iLoad; the results go into the shared
     * fields used by updateMaxima, describeWaveform and the waveform builders.
     */
    private void computeOperatingPoint(double vi, double iLoad) {
        double l1l2 = kCoupling * Math.sqrt(l1Value * l2Value);
        double l2 = l1Value + l1l2;
        double l3 = l2Value + l1l2;
        double period = 1.0 / fsw;
        double iIn = loadRatio(vi, iLoad);
        double lProd = l2 * l3;
        double twoLoad = 2.0 * iLoad;
        double energy = fsw * twoLoad * (vOut + diodeVoltage);
        double lSum = l2 + l3;
        double onNumerator = lProd * vi * Math.sqrt(energy * lSum / lProd);
        // Discontinuous on-time sqrt(2 · Iload · (Vout + Vd) · Leq / fsw) / vi, with Leq =
        // (L1+M)(L2+M)/(L1+M+L2+M); e.g. Leq 34.8 µH, 1 A, 12.5 V, 500 kHz and 18 V give about
        // 2.32 µs.
        double tOn = onNumerator / (vi * vi * fsw * lSum);
        // Discontinuous off-time sqrt(2 · Iload · Leq / (fsw · (Vout + Vd))), independent of vi.
        double tOff = lProd * Math.sqrt(twoLoad * fsw * lSum * (vOut + diodeVoltage) / lProd)
                / (fsw * lSum * (vOut + diodeVoltage));
        double tIdle = period - tOn - tOff;
        // No idle time left: continuous conduction
        boolean continuous = tIdle <= 0.0;
        // If the discontinuous times do not fit in one period, e.g. 2.32 µs of on-time against a 2
        // µs period, the times are recomputed from the continuous duty: 0.41 · 2 µs ≈ 0.82 µs on
        // and the rest off.
        if (continuous) {
            tOn = dutyCycle(vi) * period;
            tOff = period - tOn;
            tIdle = 0.0;
        }
        double onCycles = tOn * fsw;
        double offCycles = tOff * fsw;
        double idleCycles = fsw * tIdle;
        double onVoltSec = vi * tOn;
        // Peak-to-peak L1 ripple vi · tOn / (L1 + M), e.g. 18 V · 0.82 µs / 85 µH ≈ 0.17 A.
        double rippleL1 = onVoltSec / l2;
        double activeCycles = onCycles + offCycles;
        // In continuous conduction activeCycles is 1, so the ramp is centred on the mean input
        // current; in the discontinuous case only the active fraction shifts it.
        double l1Low = iIn - activeCycles * 0.5 * rippleL1;
        double l1High = l1Low + rippleL1;
        double rippleL2 = onVoltSec / l3;
        double l2MeanSq;
        double l1RmsValue;
        double l2Low;
        double l2High;
        if (continuous) {
            l1RmsValue = Math.sqrt(FeedbackTuner.rampMeanSquare(l1Low, l1High));
            l2Low = iLoad - rippleL2 * 0.5;
            l2High = l2Low + rippleL2;
            l2MeanSq = FeedbackTuner.rampMeanSquare(l2Low, l2High);
        } else {
            l1RmsValue = Math.sqrt(FeedbackTuner.rampMeanSquare(l1Low, l1High) * activeCycles
                    + idleCycles * l1Low * l1Low);
            // Discontinuous case: L2 starts at minus the L1 current, so the switch current
            // switchLow = l1Low + l2Low starts at zero and the idle interval carries l2Low.
            l2Low = -l1Low;
            l2High = l2Low + rippleL2;
            l2MeanSq = FeedbackTuner.rampMeanSquare(l2Low, l2High) * activeCycles + idleCycles * l2Low * l2Low;
        }
        double l2RmsValue = Math.sqrt(l2MeanSq);
        double switchLow = l1Low + l2Low;
        double switchHigh = l1High + l2High;
        double switchSum = switchLow + switchHigh;
        // Average currents are the ramp mean times the conduction fraction, e.g. D = 0.41 with 2 A
        // mean gives 0.82 A.
        double switchAvg = onCycles * 0.5 * switchSum;
        double diodeAvg = 0.5 * offCycles * switchSum;
        double switchMeanSq;
        if (continuous) {
            switchMeanSq = FeedbackTuner.rampMeanSquare(switchLow, switchHigh);
        } else {
            // In discontinuous conduction the switch ramp starts at zero, so only the peak is
            // needed.
            switchMeanSq = FeedbackTuner.rampMeanSquareFromZero(switchHigh);
        }
        double switchRms = Math.sqrt(onCycles * switchMeanSq);
        double diodeRms = Math.sqrt(switchMeanSq * offCycles);
        // Ripple from the input current flowing into Cdc for the rest of the period, e.g. 0.78 µs
        // · 1.5625 A / 26.5 µF ≈ 0.046 V.
        double cdcRippleV = (period - tOn) * iIn / cdcValue;
        double cdcOffStart = -l1High;
        double cdcOnEnd = switchHigh - l1High;
        double cdcOnStart = switchLow - l1Low;
        double cdcOnMeanSq = FeedbackTuner.rampMeanSquare(cdcOnStart, cdcOnEnd) * onCycles;
        double cdcOffEnd = -l1Low;
        double cdcRms = Math.sqrt(cdcOnMeanSq + FeedbackTuner.rampMeanSquare(cdcOffEnd, cdcOffStart) * offCycles
                + idleCycles * l1Low * l1Low);
        // Cin supplies the difference between the mean input current and the switch current while
        // the switch is on, and carries iIn during the off-time.
        double cinOnEnd = iIn - switchHigh;
        double coutLow = l2Low - iLoad;
        double coutHigh = l2High - iLoad;
        double coutRms;
        double cinRms;
        double cinOnStart;
        if (continuous) {
            // Continuous case: Cin current runs from iIn - switchLow down to iIn - switchHigh
            // during the on-time.
            cinOnStart = iIn - switchLow;
            cinRms = Math.sqrt(onCycles * FeedbackTuner.rampMeanSquare(cinOnEnd, cinOnStart) + offCycles * iIn * iIn);
            coutRms = Math.sqrt(FeedbackTuner.rampMeanSquare(coutLow, coutHigh));
        } else {
            cinRms = Math.sqrt(onCycles * FeedbackTuner.rampMeanSquare(cinOnEnd, iIn)
                    + (offCycles + idleCycles) * iIn * iIn);
            coutRms = Math.sqrt(activeCycles * FeedbackTuner.rampMeanSquare(coutLow, coutHigh)
                    + idleCycles * coutLow * coutLow);
            // Discontinuous case: the on-time ramp starts at iIn because the switch current starts
            // at zero.
            cinOnStart = iIn;
        }
        double diodeLoss = diodeVoltage * diodeAvg;
        // Input power is the output power plus the diode loss.
        inputPower = vOut * iLoad + diodeLoss;
        onTime = tOn;
        offTime = tOff;
        idleTime = tIdle;
        this.cinOnStart = cinOnStart;
        this.cinOnEnd = cinOnEnd;
        cinOff = iIn;
        cinRmsTerm = cinRms;
        this.switchLow = switchLow;
        this.switchHigh = switchHigh;
        this.switchRms = switchRms;
        this.switchAvg = switchAvg;
        this.diodeRms = diodeRms;
        this.diodeAvg = diodeAvg;
        this.l1Low = l1Low;
        this.l1High = l1High;
        l1Rms = l1RmsValue;
        l1Avg = iIn;
        l1Ripple = rippleL1;
        this.l2Low = l2Low;
        this.l2High = l2High;
        l2Rms = l2RmsValue;
        l2Average = iLoad;
        l2Ripple = rippleL2;
        this.cdcOffStart = cdcOffStart;
        this.cdcOnEnd = cdcOnEnd;
        this.cdcOnStart = cdcOnStart;
        this.cdcOffEnd = cdcOffEnd;
        this.cdcRippleV = cdcRippleV;
        this.cdcRms = cdcRms;
        this.coutLow = coutLow;
        this.coutHigh = coutHigh;
        this.coutRms = coutRms;
    }

    /**
     * Fills and returns the caller's result array, which must hold at least freqs.length entries.
     */
    @Override
    public final Complex[] solveStep(OperatingPoint op, double[] freqs, Complex[] result) {
        // op.enabled selects between the two response models.
        if (op.enabled) {
            return fillVoltageModeResponse(freqs, result, op);
        }
        return fillCurrentModeResponse(freqs, result, op);
    }

    /**
     * Labels for the two frequencies from getLimits, in the same order.
     */
    @Override
    public final String[] getNodeNames(OperatingPoint op) {
        return new String[] { "Fz.esr", "Frhpz" };
    }

    /**
     * Picks the crossover from the RHP zero through limitFrequency, a pole at 75 % of the first
     * value from getInitialValues, and a gain of 1 / |H(fc)| so that gain times plant magnitude
     * equals 1 at the crossover.
     */
    @Override
    public final Characteristics getComponent(OperatingPoint op) {
        double rhpZero = rhpZeroFrequency(op);
        double crossover = limitFrequency(rhpZero);
        double pole = getInitialValues(op)[0] * 0.75;
        double gain = 1.0 / solveStep(op, new double[] { crossover }, new Complex[1])[0].abs();
        if (op.enabled) {
            return new Characteristics(crossover, gain, pole, rhpZero * 0.75, pole, rhpZero * 2.0);
        }
        return new Characteristics(crossover, gain, pole, rhpZero * 0.75);
    }

    @Override
    public final String getUnit(OperatingPoint op) {
        // The voltage-mode text shows op.scale; the current-mode text shows op.limit, the
        // threshold as a percentage and the rampRatio result for the current Leq.
        if (op.enabled) {
            return TheApp.formatString(R.string.PwrLblVMDescr4,
                    TheApp.loadString(R.string.PwrLblCCM), UnitFormatter.formatVolt(vinMin),
                    UnitFormatter.formatAmpere(iOut), UnitFormatter.formatVolt(op.scale));
        }
        double l1l2 = kCoupling * Math.sqrt(l1Value * l2Value);
        double l1Eff = l1Value + l1l2;
        double l2Eff = l2Value + l1l2;
        return TheApp.formatString(R.string.PwrLblCMDescr6,
                TheApp.loadString(R.string.PwrLblCCM), UnitFormatter.formatVolt(vinMin),
                UnitFormatter.formatAmpere(iOut), UnitFormatter.formatAmpere(op.limit),
                UnitFormatter.formatPercentPlain(op.threshold * 100.0),
                UnitFormatter.formatVolt(rampRatio(op, l1Eff * l2Eff / (l1Eff + l2Eff))));
    }

    /**
     * Returns a Component that carries the lower bound and current value for the named part; an
     * unknown name gives null, and "Vu" and "Zc" both map to zc.
     */
    @Override
    public final Component findProperty(String name, boolean extended) {
        switch (name) {
            case "ESRcout":
                return new Component(this, name, 1, esrCout, esrCout);
            case "K":
                return new Component(this, name, -39, kCoupling, kCoupling);
            case "D1":
                return new Component(this, name, -11, diodeVoltage, diodeVoltage);
            case "L1":
                return new Component(this, name, 8, l1Min, l1Value);
            case "L2":
                return new Component(this, name, 8, l2Min, l2Value);
            case "Q1":
                // Q1 has no single value, so a text entry carries its voltage, RMS, peak and
                // ripple stresses as details.
                return new Component(this, name, -48, TheApp.loadString(R.string.LblFETn))
                        .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(q1Vmax))
                        .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(q1Rms))
                        .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(q1Peak))
                        .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(q1RippleRms));
            case "Ri":
                return new Component(this, name, -11, ri, ri);
            case "Ro":
                return new Component(this, name, -11, ro, ro);
            case "Vu":
            case "Zc":
                return new Component(this, name, TheApp.loadString(R.string.PwrLblFc), -18, zc, zc);
            case "Cdc":
                return new Component(this, name, 5, cdcMin, cdcValue);
            case "Cin":
                return new Component(this, name, 5, cinValue, cinValue);
            case "Cout":
                return new Component(this, name, 5, coutValue, coutValue);
            default:
                return null;
        }
    }

    /**
     * Builds the full result list from the worst-case fields, so computeAll must have run; each
     * component name matches a TextLabel placed in listChildren.
     */
    @Override
    public final ArrayList listProperties(boolean extended) {
        ArrayList list = new ArrayList<>();
        String q1Text = UnitFormatter.formatVolt(q1Vmax) + "/" + UnitFormatter.formatAmpere(q1Rms) + "/"
                + UnitFormatter.formatAmpere(q1Peak);
        list.add(new Component(this, "Q1", 46, q1Text)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(q1Vmax))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(q1Rms))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(q1Peak))
                .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(q1RippleRms)));
        // D1 shares the switch stress figures: the Q1 maximum voltage as reverse voltage and the
        // Q1 peak as peak current.
        String d1Text = UnitFormatter.formatVolt(q1Vmax) + "/" + UnitFormatter.formatAmpere(d1Avg) + "/"
                + UnitFormatter.formatAmpere(q1Peak);
        list.add(new Component(this, "D1", 43, d1Text)
                .addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeVoltage))
                .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(q1Vmax))
                .addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(d1Avg))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(d1Rms))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(q1Peak))
                .addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(d1Power)));
        list.add(new Component(this, "Cin", 5, cinValue, cinValue)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vinMax + ri * 0.5))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(cinRippleRms))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(cinEsrFrequency())));
        list.add(new Component(this, "Cdc", 5, cdcMin, cdcValue)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(cdcVmax))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(cdcRipple))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(cdcEsrFrequency())));
        list.add(new Component(this, "Cout", 5, coutValue, coutValue)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vOut + ro * 0.5))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(coutRipple))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(esrCout)));
        list.add(new Component(this, "L1", 8, l1Min, l1Value)
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(l1RmsMax))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(l1PeakMax)));
        list.add(new Component(this, "L2", 8, l2Min, l2Value)
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(l2RmsMax))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(l2PeakMax)));
        String viText = UnitFormatter.formatVolt(vinMin) + "\u2026" + UnitFormatter.formatVolt(vinMax);
        list.add(new Component(this, "Vi", -49, viText));
        // Input current at each end is input power divided by that voltage, e.g. 12.5 W / 8 V ≈
        // 1.56 A.
        String iiText = UnitFormatter.formatAmpere(inputPowerAtVinMin / vinMin) + "\u2026"
                + UnitFormatter.formatAmpere(inputPowerAtVinMax / vinMax);
        list.add(new Component(this, "Ii", -49, iiText));
        String piText = UnitFormatter.formatWatt(inputPowerAtVinMin) + "\u2026" + UnitFormatter.formatWatt(inputPowerAtVinMax);
        list.add(new Component(this, "Pi", -49, piText));
        String riText = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(ri));
        list.add(new Component(this, "Ri", -49, riText));
        list.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(vOut)));
        list.add(new Component(this, "Io", -49, UnitFormatter.formatAmpere(iOut)));
        list.add(new Component(this, "Po", -49, UnitFormatter.formatWatt(outputPower())));
        String roText = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(ro));
        list.add(new Component(this, "Ro", -49, roText));
        double crossover = zc;
        String fcText = UnitFormatter.formatHertz(crossover);
        // Output impedance of Cout and its ESR at the crossover frequency, printed as "impedance @
        // frequency".
        String zcText = String.format("%s @ %s",
                UnitFormatter.formatResistance(FeedbackTuner.outputImpedance(crossover, coutValue, esrCout)), fcText);
        list.add(new Component(this, "Zc", -49, zcText));
        String vuText = TheApp.formatString(R.string.PwrConvSchVu3,
                UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(crossover, iOut, coutValue, esrCout)),
                UnitFormatter.formatAmpere(iOut), fcText);
        list.add(new Component(this, "Vu", -49, vuText));
        String kText = TheApp.formatString(R.string.PwrConvSchInCoupling1, UnitFormatter.formatScientific(kCoupling));
        list.add(new Component(this, "K", -49, kText));
        String fswText = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw));
        list.add(new Component(this, "Fsw", -49, fswText));
        String periodText = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / fsw));
        list.add(new Component(this, "T", -49, periodText));
        // The minimum duty comes from vinMax and the maximum from vinMin, each printed with its
        // on-time D/fsw and off-time (1 - D)/fsw.
        double dutyMin = dutyCycle(vinMax);
        String dMinText = TheApp.formatString(R.string.PwrConvSchDCmin3, UnitFormatter.formatPercentPlain(dutyMin * 100.0),
                UnitFormatter.formatSeconds(dutyMin / fsw), UnitFormatter.formatSeconds((1.0 - dutyMin) / fsw));
        list.add(new Component(this, "Dmin", -49, dMinText));
        double dutyMax = dutyCycle(vinMin);
        String dMaxText = TheApp.formatString(R.string.PwrConvSchDCmax3, UnitFormatter.formatPercentPlain(dutyMax * 100.0),
                UnitFormatter.formatSeconds(dutyMax / fsw), UnitFormatter.formatSeconds((1.0 - dutyMax) / fsw));
        list.add(new Component(this, "Dmax", -49, dMaxText));
        // L1 ripple is shown as a percentage of the mean L1 current, which is the input current at
        // each end of the range.
        String ir1Text = "L1 " + TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmpere(ripplePkA),
                UnitFormatter.formatAmpere(ripplePkB),
                UnitFormatter.formatPercentPlain(ripplePkA * 100.0 / loadRatio(vinMin, iOut)),
                UnitFormatter.formatPercentPlain(ripplePkB * 100.0 / loadRatio(vinMax, iOut)));
        list.add(new Component(this, "Ir1", -49, ir1Text));
        // L2 ripple is shown as a percentage of Iout, the mean L2 current at both ends.
        String ir2Text = "L2 " + TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmpere(l2RippleA),
                UnitFormatter.formatAmpere(l2RippleB), UnitFormatter.formatPercentPlain(l2RippleA * 100.0 / iOut),
                UnitFormatter.formatPercentPlain(l2RippleB * 100.0 / iOut));
        list.add(new Component(this, "Ir2", -49, ir2Text));
        return list;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][] { { 1.0f, 1.0f }, { 1.0f, 1.0f }, { 1.0f, 0.7f }, { 1.0f, 1.0f } };
    }

    /**
     * The mode line is always the continuous-conduction label, whatever computeOperatingPoint
     * found.
     */
    @Override
    public final ArrayList listElements(boolean extended) {
        ArrayList list = new ArrayList<>();
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(R.string.PwrConvCCM)));
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvLcoupl), UnitFormatter.formatScientific(kCoupling)));
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty),
                TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatScientific(dutyCycle(vinMax)),
                        UnitFormatter.formatScientific(dutyCycle(vinMin)))));
        double rMin = minLoadResistance();
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad),
                UnitFormatter.formatResistance(rMin) + " / " + UnitFormatter.formatAmpere(vOut / rMin)));
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvMinRHPZ),
                UnitFormatter.formatHertz(rhpZeroFrequency(new OperatingPoint(true)))));
        return list;
    }

    @Override
    public final ArrayList listChildren(boolean extended) {
        // Adds plots and labels to the schematic shapes; each TextLabel name matches a Component
        // name from listProperties.
        ArrayList list = buildSchematic();
        FeedbackTuner.plotSettling(list, 250.0f, 75.0f);
        FeedbackTuner.plotVoltageDrop(list, 150.0f, 450.0f);
        FeedbackTuner.plotCurrentDelay(list, 175.0f, 340.0f);
        FeedbackTuner.plotSettling(list, 425.0f, 450.0f);
        list.add(new Line(Shape.colorFrame, new float[] { 675.0f, 725.0f }, new float[] { 115.0f, 115.0f }));
        list.add(new Line(Shape.colorFrame, new float[] { 675.0f, 725.0f }, new float[] { 90.0f, 90.0f }));
        FeedbackTuner.plotSettling(list, 600.0f, 90.0f);
        // Thin closed frame drawn in the tertiary colour around the "K" label placed just inside
        // it.
        list.add(new Line(Shape.colorTertiary, 0.1f, new float[] { 415.0f, 415.0f, 545.0f, 545.0f, 415.0f },
                new float[] { 290.0f, 330.0f, 330.0f, 290.0f, 290.0f }));
        list.add(new TextLabel("K", 425.0f, 300.0f));
        list.add(new TextLabel("Vi", 0.0f, 350.0f));
        list.add(new TextLabel("Ii", 0.0f, 330.0f));
        list.add(new TextLabel("Pi", 0.0f, 310.0f));
        list.add(new TextLabel("Ri", 0.0f, 150.0f));
        list.add(new TextLabel("Vo", 625.0f, 450.0f));
        list.add(new TextLabel("Io", 625.0f, 430.0f));
        list.add(new TextLabel("Po", 625.0f, 410.0f));
        list.add(new TextLabel("Zc", 610.0f, 225.0f, 1));
        list.add(new TextLabel("Vu", 725.0f, 150.0f, 1));
        list.add(new TextLabel("Ro", 725.0f, 125.0f, 1));
        list.add(new TextLabel("Fsw", 50.0f, 100.0f));
        list.add(new TextLabel("T", 50.0f, 75.0f));
        list.add(new TextLabel("Dmin", 100.0f, 25.0f));
        list.add(new TextLabel("Dmax", 100.0f, 0.0f));
        list.add(new TextLabel("Ir1", 100.0f, -25.0f));
        list.add(new TextLabel("Ir2", 100.0f, -50.0f));
        return list;
    }

    @Override
    public final String[] getNames() {
        // The same seven names that createParameter accepts.
        return new String[] { "Q1", "D1", "L1", "L2", "Cdc", "Cout", "Cin" };
    }

    @Override
    public final void setValue(String name, double value) throws CalcException {
        // Values are never set through this path; changes go only through setSweep.
        throw new CalcException();
    }

    @Override
    public final String[] getValueLabels(OperatingPoint op) {
        // Label count matches getInitialValues: one label at perfect coupling in voltage mode,
        // otherwise two.
        if (op.enabled) {
            if (kCoupling >= 1.0) {
                return new String[] { "Fdp" };
            }
            return new String[] { "Fdp1", "Fdp2" };
        }
        return new String[] { "Fp1", "Fdp2" };
    }

    @Override
    public final void setSweep(String name, double value, double[] freqs, double[] vis, double[] iLs)
            throws CalcException {
        // Every name except "K" must be strictly positive; "K" may be zero and is checked after
        // the switch.
        if (!name.equals("K")) {
            if (value <= 0.0) {
                throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
            }
            switch (name) {
                case "ESRcout":
                    esrCout = value;
                    return;
                case "D1":
                    // The forward voltage must stay below 3 V; a change alters every duty, so the
                    // whole design is recomputed.
                    if (value >= 3.0) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                                UnitFormatter.formatVolt(3.0)));
                    }
                    diodeVoltage = value;
                    computeAll(freqs, vis, iLs);
                    return;
                case "L1":
                    // Values below the computed minimum are rejected; coupled windings are kept
                    // equal, so setting L1 also sets L2.
                    if (value < l1Min) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                UnitFormatter.formatHenry(l1Min)));
                    }
                    switch (coupling) {
                        case Coupled:
                            l1Value = value;
                            l2Value = value;
                            break;
                        case Uncoupled:
                            l1Value = value;
                            break;
                        default:
                            break;
                    }
                    // Cdc and the operating points depend on both inductances, but l1Min, l2Min
                    // and zc keep their previous values.
                    sizeCdc();
                    resetAccumulators();
                    return;
                case "L2":
                    if (value < l2Min) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                UnitFormatter.formatHenry(l2Min)));
                    }
                    switch (coupling) {
                        case Coupled:
                            l1Value = value;
                            l2Value = value;
                            break;
                        case Uncoupled:
                            l2Value = value;
                            break;
                        default:
                            break;
                    }
                    sizeCdc();
                    resetAccumulators();
                    return;
                case "Ri": {
                    double vin = vinMin;
                    // Input ripple must stay below half of vinMin, e.g. under 4 V for 8 V; Cin is
                    // then resized as Iin / (Ri · fsw).
                    if (value >= vin * 0.5) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                                UnitFormatter.formatVolt(vinMin * 0.5)));
                    }
                    ri = value;
                    cinValue = loadRatio(vin, iOut) / (ri * fsw);
                    return;
                }
                case "Ro": {
                    // Output ripple must stay below half of Vout; Cout is resized from the L2
                    // ripple at vinMax, recomputed here with the timing of computeOperatingPoint.
                    if (value >= vOut * 0.5) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                                UnitFormatter.formatVolt(vOut * 0.5)));
                    }
                    ro = value;
                    double l1l2 = kCoupling * Math.sqrt(l1Value * l2Value);
                    double l1Eff = l1Value + l1l2;
                    double l2Eff = l2Value + l1l2;
                    double vin = vinMax;
                    double lProd = l1Eff * l2Eff;
                    double energy = iOut * 2.0 * fsw * (vOut + diodeVoltage);
                    double lSum = l1Eff + l2Eff;
                    double onNumerator = lProd * vin * Math.sqrt(energy * lSum / lProd);
                    double tOn = onNumerator / (vin * vin * fsw * lSum);
                    double offNumerator = lProd * Math.sqrt(iOut * 2.0 * fsw * lSum * (vOut + diodeVoltage) / lProd);
                    // L2 ripple at maximum input voltage sets the output capacitor
                    coutValue = vin * (1.0 / fsw - tOn - offNumerator / (lSum * fsw * (vOut + diodeVoltage)) <= 0.0
                            ? dutyCycle(vin) / fsw : tOn) / l2Eff / (fsw * 8.0 * ro);
                    esrCout = coutEsrFrequency();
                    return;
                }
                case "Vu":
                case "Zc":
                    // Sets the crossover frequency directly without recomputing anything else.
                    zc = value;
                    return;
                case "Cdc":
                    // Cdc may only be raised above its computed minimum; the operating points are
                    // rerun because the Cdc ripple depends on it, and resetAccumulators also
                    // recomputes Cin and Cout from ri and ro.
                    if (value < cdcMin) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                UnitFormatter.formatFarad(cdcMin)));
                    }
                    cdcValue = value;
                    resetAccumulators();
                    return;
                case "Cin":
                    cinValue = value;
                    // Works backwards from the chosen Cin to its ripple voltage, Ri = Iin / (Cin ·
                    // fsw).
                    ri = loadRatio(vinMin, iOut) / (cinValue * fsw);
                    return;
                case "Cout":
                    coutValue = value;
                    // Works backwards from the chosen Cout to Ro using the stored vinMax L2
                    // ripple, then updates the ESR figure.
                    ro = l2RippleB / (fsw * 8.0 * value);
                    esrCout = coutEsrFrequency();
                    return;
                default:
                    // Unknown names are ignored without an exception.
                    return;
            }
        }
        // K must lie in [0, 1]; a new value reruns computeAll, which resizes every part for that
        // coupling.
        if (value < 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, "0"));
        }
        if (value > 1.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "1"));
        }
        kCoupling = value;
        computeAll(freqs, vis, iLs);
    }

    @Override
    public final void sweepAll(double[] freqs, double[] vis, double[] iLs) {
    }
}
