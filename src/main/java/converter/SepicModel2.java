/*
 * Sizes and analyses a SEPIC stage whose two inductors may be magnetically coupled, for an input
 * voltage range, a fixed output voltage and a fixed output current. loadProperties reads the user
 * inputs. computeAll then sizes L1, L2, the coupling capacitor value (esrCdc), Cout and Cin, and
 * calls recomputeMetrics, which runs computeOperatingPoint at vinMax and then at vinMin and keeps
 * the worst-case stresses that listProperties and findProperty report. computeOperatingPoint
 * writes its results into shared fields that the waveform builders read, so createParameter calls
 * it before building. setSweep applies one edit and reruns only the sizing that depends on it.
 * solveStep, getInitialValues and getLimits give control-to-output responses and their corner
 * frequencies at vinMin: a voltage-mode form when simOptions.enabled is set, and a current-mode
 * form otherwise.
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
 * SEPIC converter model with coupled or uncoupled inductors.
 */
final class SepicModel2 extends CircuitElement implements ComponentModel, ParameterModel {

    /**
     * Decides whether computeAll and setSweep treat L1 and L2 as one coupled pair or as two
     * separate inductors. In coupled mode loadProperties gives both the same ripple limit and
     * couplingK 0.99; in uncoupled mode couplingK is 0. The "L" property offers both constants as
     * its choices.
     */
    private enum CouplingMode {
        Coupled(R.string.PwrConvInSepicCoupled),
        Uncoupled(R.string.PwrConvInSepicUncoupled);

        @Override
        public final String toString() {
            return label;
        }

        private final String label;

        /**
         * Each constant fetches its display text through TheApp once, when the enum class is
         * initialised, and toString returns that text so a choice list shows it.
         */
        CouplingMode(int textId) {
            label = TheApp.loadString(textId);
        }
    }

    // Values of the last computed operating point
    private double inputPower;
    /**
     * Interval lengths in seconds from the last computeOperatingPoint call. In continuous
     * conduction intervalDead is 0 and intervalOn plus intervalFree make exactly one period;
     * otherwise intervalDead holds the remainder of the period.
     */
    private double intervalOn, intervalFree, intervalDead;
    private double cinCurrentEnd, cinCurrentStart, cinRms;
    /**
     * End points of the switch current ramp, which is the sum of the L1 and L2 currents. The Q1
     * and D1 waveforms and averages are both built from them, and in discontinuous conduction
     * switchCurrentLow comes out as 0.
     */
    private double switchCurrentLow, switchCurrentHigh;
    private double q1Rms, q1Avg, d1Rms, d1Avg;
    private double l1CurrentLow, l1CurrentHigh, l1Rms, l1Avg, l1Ripple;
    private double l2CurrentLow, l2CurrentHigh, l2Rms, l2Avg, l2Ripple;
    /**
     * cdcCurrentStart and cdcCurrentEnd are the coupling capacitor currents at the two ends of the
     * on interval, and cdcCurrentOff is the value drawn in the off samples. cdcRippleVoltage is
     * the peak-to-peak swing that the waveform builders centre on their base voltage.
     */
    private double cdcRippleVoltage, cdcCurrentStart, cdcCurrentOff, cdcCurrentEnd, cdcRms;
    private double coutCurrentOn, coutCurrentHigh, coutCurrentLow, coutRms;

    /**
     * Stays null until loadProperties runs. computeAll and setSweep switch on it, and a switch on
     * a null enum throws NullPointerException, so loadProperties must come first.
     */
    private CouplingMode couplingMode = null;
    private double vinMin = 0.0, vinMax = 0.0;
    private double voutDc = 0.0, iout = 0.0, fsw = 0.0;
    /**
     * dImaxL1 and dImaxL2 are the allowed inductor ripple as a fraction of the average current;
     * loadProperties divides the percent input by 100. Once vfDiode is positive it keeps its value
     * across later loadProperties calls.
     */
    private double dImaxL1 = 0.0, dImaxL2 = 0.0, vfDiode = 0.0;
    private double ripseInput = 0.0, ripseOutput = 0.0;
    /**
     * zcImpedance holds a frequency in hertz. listProperties formats it with formatHertz and
     * passes it as the frequency to the output impedance and load step helpers.
     */
    private double couplingK = 0.0, zcImpedance = 0.0;
    /**
     * minL1 and minL2 are the values computeAll sizes, and setSweep uses them as lower bounds.
     * selfL1 and selfL2 are the values in use after any edit. cdcLoad is the floor that
     * updateDamping computes for esrCdc, which holds the coupling capacitor value that
     * setSweep("Cdc") sets.
     */
    private double minL1 = 0.0, selfL1 = 0.0, minL2 = 0.0, selfL2 = 0.0, cdcLoad = 0.0, esrCdc = 0.0, cin = 0.0, cout = 0.0, esrCout = 0.0;

    // Worst case values over the input voltage range
    private double peakIrmsL1 = 0.0, peakIpeakL1 = 0.0;
    /**
     * recomputeMetrics zeroes all of these and updateMaxima raises them, so each holds the larger
     * of the vinMax and vinMin results; all of them read 0 until computeAll has run.
     */
    private double rippleL1AtVinMin = 0.0, rippleL1AtVinMax = 0.0;
    private double rmsL2Max = 0.0, peakL2Max = 0.0;
    private double rippleL2AtVinMin = 0.0, rippleL2AtVinMax = 0.0;
    /**
     * rippleQ1 is not a maximum: it is the switch ripple taken at whichever input voltage produced
     * the larger q1Rms.
     */
    private double rmsQ1Max = 0.0, peakQ1Max = 0.0, rippleQ1 = 0.0;
    private double vmaxQ1 = 0.0, avgD1Max = 0.0, rmsD1Max = 0.0;
    private double powerD1 = 0.0;
    private double rippleCin = 0.0, rippleCdc = 0.0, rippleCout = 0.0;
    private double cdcVmax = 0.0;
    /**
     * Input power at each end of the range is stored separately, so listProperties can show input
     * power and input current as low…high pairs.
     */
    private double inputPowerAtVinMin = 0.0, inputPowerAtVinMax = 0.0;

    /**
     * Registers the eight user inputs with their default texts, and loadProperties reads them back
     * under the same keys. loadProperties multiplies Fsw by 1000 and divides both dImax entries by
     * 100. The "L" entry holds a CouplingMode rather than text, with Coupled as its default.
     */
    SepicModel2(int index) {
        super(ConverterType.SepicBasic, index);
        AbstractMap propertySet = getPropertySet();
        propertySet.put("Vinmin", new Message(3, R.string.PwrInVinMin, "8", 0.1, 10000.0));
        propertySet.put("Vinmax", new Message(3, R.string.PwrInVinMax, "18", 0.1, 10000.0));
        propertySet.put("Vout", new Message(3, R.string.PwrInVout, "12", 0.1, 10000.0));
        propertySet.put("Iout", new Message(3, R.string.PwrInIout, "1", 0.001, 500.0));
        propertySet.put("L", new Message(5, R.string.PwrConvInSepicL, CouplingMode.Coupled, CouplingMode.values()));
        propertySet.put("Fsw", new Message(3, R.string.PwrConvInFswK, "500", 10.0, 10000.0));
        propertySet.put("dImaxL1", new Message(3, R.string.PwrConvInMaxDInd1, "25", 1.0, 200.0));
        propertySet.put("dImaxL2", new Message(3, R.string.PwrConvInMaxDInd2, "25", 1.0, 200.0));
    }

    // Time points of three switching periods; every edge appears twice to draw steps.
    private double[] sweepPoints() {
        // Builds 21 time stamps spanning three full periods plus the on interval of a fourth,
        // placing points 1 ns either side of each edge so plotted steps look vertical. On samples
        // are indices 0–2, 7–8, 13–14 and 19–20. Free samples are 3–4, 9–10 and 15–16, and dead
        // samples are 5–6, 11–12 and 17–18. Every value array in the waveform builders must follow
        // this layout. At 500 kHz the period is 2 µs, and the last point lies at 6 µs plus the on
        // time, less 1 ns.
        double onEnd = intervalOn;
        double free = intervalFree;
        double dead = intervalDead;
        double freeEnd = onEnd + free;
        double period = dead + freeEnd;
        double twoPeriods = period + period;
        double[] points = new double[21];
        points[0] = 0.0;
        points[1] = 1e-9;
        points[2] = onEnd - 1e-9;
        points[3] = onEnd + 1e-9;
        points[4] = freeEnd - 1e-9;
        points[5] = freeEnd + 1e-9;
        points[6] = period - 1e-9;
        points[7] = period + 1e-9;
        double secondOnEnd = period + onEnd;
        points[8] = secondOnEnd - 1e-9;
        points[9] = secondOnEnd + 1e-9;
        double secondFreeEnd = secondOnEnd + free;
        points[10] = secondFreeEnd - 1e-9;
        points[11] = secondFreeEnd + 1e-9;
        points[12] = twoPeriods - 1e-9;
        points[13] = twoPeriods + 1e-9;
        double thirdOnEnd = twoPeriods + onEnd;
        points[14] = thirdOnEnd - 1e-9;
        points[15] = thirdOnEnd + 1e-9;
        double thirdFreeEnd = thirdOnEnd + free;
        points[16] = thirdFreeEnd - 1e-9;
        points[17] = thirdFreeEnd + 1e-9;
        double threePeriods = twoPeriods + period;
        points[18] = threePeriods - 1e-9;
        points[19] = threePeriods + 1e-9;
        points[20] = threePeriods + onEnd - 1e-9;
        return points;
    }

    /**
     * Shows the duty as intervalOn·fsw in percent, together with the on, free and dead times and
     * the period 1/fsw, so it reflects the last computeOperatingPoint call. An on time of 1.2195
     * µs at 500 kHz shows as about 61 %.
     */
    private String describeWaveform() {
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5, UnitFormatter.formatPercentPlain(intervalOn * fsw * 100.0), UnitFormatter.formatSeconds(intervalOn), UnitFormatter.formatSeconds(intervalFree), UnitFormatter.formatSeconds(intervalDead), UnitFormatter.formatSeconds(1.0 / fsw));
    }

    // Control-to-output response in voltage mode.
    private Complex[] fillResponseCoupled(double[] frequencies, Complex[] results, OperatingPoint simOptions) {
        // Evaluated at vinMin only. mutual is couplingK·√(selfL1·selfL2), so every mutual term
        // vanishes when couplingK is 0. leakage is 1−k², which removes the cubic and quartic terms
        // when k is 1.
        double vin = vinMin;
        double mutual = couplingK * Math.sqrt(selfL1 * selfL2);
        double loadResistance = voutDc / iout;
        double d = duty(vin);
        double dMinus1 = d - 1.0;
        double dMinus1Sq = dMinus1 * dMinus1;
        double leakage = 1.0 - couplingK * couplingK;
        // The DC gain divides vin by simOptions.scale and by (1−D)². At 8 V with D ≈ 0.61, (1−D)²
        // ≈ 0.152, so the gain is about 52.6/scale.
        double gain = vin / (simOptions.scale * dMinus1Sq);
        double dSq = d * d;
        // esrZero is 1/(esrCout·cout) in rad/s, so the first factor in the loop pairs gain with
        // gain·ω·esrCout·cout.
        double esrZero = 1.0 / (esrCout * cout);
        double zeroLinear = (d * selfL1 - dMinus1 * mutual) * iout * (vin - dMinus1 * vfDiode) / (dMinus1 * vin * vin);
        double zeroQuad = (selfL2 - mutual * 2.0 + selfL1) * esrCdc;
        double zeroCubic = -leakage * esrCdc * selfL1 * selfL2 * iout * (vin - dMinus1 * vfDiode) / (-dMinus1 * vin * vin);
        double loadTerm = dMinus1Sq * loadResistance;
        double poleLinear = (dSq * selfL1 + dMinus1Sq * selfL2 - d * 2.0 * dMinus1 * mutual) / loadTerm;
        double poleQuad = ((cout + esrCdc) * dMinus1Sq * selfL2 - ((cout + esrCdc) * dSq - (cout + esrCdc * 2.0) * d + esrCdc) * 2.0 * mutual
                - (2.0 * esrCdc * d - (cout + esrCdc) * dSq - esrCdc) * selfL1) / dMinus1Sq;
        double poleCubic = leakage * esrCdc * selfL1 * selfL2 / loadTerm;
        double poleQuartic = leakage * esrCdc * cout * selfL1 * selfL2 / dMinus1Sq;
        // Polynomials in s = jω are split by power: the first argument of multiply and divide
        // collects the even powers (1, −ω², +ω⁴) and the second the odd powers (ω, −ω³). results
        // is filled in place and returned, so it must be at least as long as frequencies.
        for (int i = 0; i < frequencies.length; i++) {
            double omega = frequencies[i] * (2.0 * Math.PI);
            double omegaSq = omega * omega;
            Complex response = new Complex(gain, gain * omega / esrZero);
            double omegaCube = omega * omegaSq;
            results[i] = response.multiply(1.0 - omegaSq * zeroQuad, omega * zeroLinear - omegaCube * zeroCubic)
                    .divide(1.0 - omegaSq * poleQuad + omegaSq * omegaSq * poleQuartic, omega * poleLinear - omegaCube * poleCubic);
        }
        return results;
    }

    /**
     * Voltage samples swing between baseVoltage ± half of cdcRippleVoltage, and the currents come
     * from the fields computeOperatingPoint stored, so that call must come first. The free
     * interval opens at l1CurrentHigh. The current summary uses cdcCurrentEnd and l1CurrentHigh as
     * its extremes and reports an average of 0.
     */
    private WaveformStats buildCdcModel(double baseVoltage) {
        double vLow = baseVoltage - cdcRippleVoltage * 0.5;
        double vHigh = baseVoltage + cdcRippleVoltage * 0.5;
        double[] x = new double[]{vHigh, vHigh, vLow, vLow,
                vHigh, vHigh, vHigh, vHigh, vLow, vLow,
                vHigh, vHigh, vHigh, vHigh, vLow, vLow,
                vHigh, vHigh, vHigh, vHigh, vLow};
        double[] y = new double[]{cdcCurrentStart, cdcCurrentStart, cdcCurrentEnd, l1CurrentHigh, cdcCurrentOff, cdcCurrentOff, cdcCurrentOff,
                cdcCurrentStart, cdcCurrentEnd, l1CurrentHigh, cdcCurrentOff, cdcCurrentOff, cdcCurrentOff,
                cdcCurrentStart, cdcCurrentEnd, l1CurrentHigh, cdcCurrentOff, cdcCurrentOff, cdcCurrentOff,
                cdcCurrentStart, cdcCurrentEnd};
        return new WaveformStats(sweepPoints(), x, y, describeWaveform(),
                WaveformStats.voltageSummary("Cdc", vLow, vHigh),
                WaveformStats.currentSummary("Cdc", cdcCurrentEnd, l1CurrentHigh, cdcRms, 0.0));
    }

    /**
     * The voltage stays flat at v. The current ramps between cinCurrentStart (the average L1
     * current minus its valley) and cinCurrentEnd (the average minus its peak). With a 1.5625 A
     * average and L1 running 1.505 A to 1.620 A, these are about +0.058 A and −0.058 A.
     */
    private WaveformStats buildCinModel(double v) {
        return new WaveformStats(sweepPoints(),
                new double[]{v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v, v},
                new double[]{cinCurrentStart, cinCurrentStart, cinCurrentEnd, cinCurrentEnd, cinCurrentStart, cinCurrentStart, cinCurrentStart, cinCurrentStart,
                        cinCurrentEnd, cinCurrentEnd, cinCurrentStart, cinCurrentStart, cinCurrentStart, cinCurrentStart, cinCurrentEnd, cinCurrentEnd, cinCurrentStart, cinCurrentStart, cinCurrentStart,
                        cinCurrentStart, cinCurrentEnd},
                describeWaveform(),
                WaveformStats.voltageSummary("Cin", v, v),
                WaveformStats.currentSummary("Cin", cinCurrentEnd, cinCurrentStart, cinRms, 0.0));
    }

    /**
     * Holds voutDc flat. The current is −loadCurrent while Q1 conducts, then the switch current
     * minus the load, falling from coutCurrentHigh to coutCurrentLow. With a 1 A load and the
     * switch at 2.68 A to 2.45 A, it jumps from −1 A to about +1.68 A and falls to about 1.45 A.
     */
    private WaveformStats buildCoutModel() {
        return new WaveformStats(sweepPoints(),
                new double[]{voutDc, voutDc, voutDc, voutDc, voutDc, voutDc, voutDc, voutDc, voutDc,
                        voutDc, voutDc, voutDc, voutDc, voutDc, voutDc, voutDc, voutDc, voutDc,
                        voutDc, voutDc, voutDc},
                new double[]{coutCurrentOn, coutCurrentOn, coutCurrentOn, coutCurrentHigh,
                        coutCurrentLow, coutCurrentLow, coutCurrentLow, coutCurrentOn, coutCurrentOn,
                        coutCurrentHigh, coutCurrentLow, coutCurrentLow, coutCurrentLow, coutCurrentOn,
                        coutCurrentOn, coutCurrentHigh, coutCurrentLow, coutCurrentLow, coutCurrentLow,
                        coutCurrentOn, coutCurrentOn},
                describeWaveform(),
                WaveformStats.voltageSummary("Cout", voutDc, voutDc),
                WaveformStats.currentSummary("Cout", coutCurrentOn, coutCurrentHigh, coutRms, 0.0));
    }

    /**
     * While Q1 conducts, D1 blocks −(vin+voutDc) shifted by half the Cdc ripple. While it carries
     * the switch current it sits at vfDiode, and in discontinuous conduction the dead samples show
     * −voutDc. The on samples carry 0 A in continuous mode and switchCurrentLow in discontinuous
     * mode, which is 0 there as well.
     */
    private WaveformStats buildD1Model(double vin) {
        final double[] x;
        final double[] y;
        double vLow = -(vin + voutDc + 0.5 * cdcRippleVoltage);
        double vHigh = cdcRippleVoltage * 0.5 - (vin + voutDc);
        double vd = -voutDc;
        if (isContinuous()) {
            x = new double[]{vLow, vLow, vHigh, vfDiode, vfDiode, vfDiode, vfDiode, vLow, vHigh,
                    vfDiode, vfDiode, vfDiode, vfDiode, vLow, vHigh, vfDiode, vfDiode, vfDiode, vfDiode, vLow, vHigh};
            y = new double[]{0.0, 0.0, 0.0, switchCurrentHigh, switchCurrentLow, switchCurrentLow, switchCurrentLow, 0.0, 0.0,
                    switchCurrentHigh, switchCurrentLow, switchCurrentLow, switchCurrentLow, 0.0, 0.0, switchCurrentHigh, switchCurrentLow, switchCurrentLow, switchCurrentLow, 0.0, 0.0};
        } else {
            x = new double[]{vLow, vLow, vHigh, vfDiode, vfDiode, vd, vd, vLow, vHigh,
                    vfDiode, vfDiode, vd, vd, vLow, vHigh, vfDiode, vfDiode, vd, vd, vLow, vHigh};
            y = new double[]{switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentHigh, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentLow,
                    switchCurrentHigh, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentHigh, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentLow};
        }
        return new WaveformStats(sweepPoints(), x, y, describeWaveform(),
                WaveformStats.voltageSummary("D1", vLow, vfDiode),
                WaveformStats.currentSummary("D1", switchCurrentLow, switchCurrentHigh, d1Rms, d1Avg));
    }

    /**
     * L1 sees v while Q1 conducts. In the free and dead samples it sees −(voutDc+vfDiode) shifted
     * by half the Cdc ripple, moving from vHigh to vLow. The dead samples keep the off voltage and
     * the valley current in both modes.
     */
    private WaveformStats buildL1Model(double v) {
        double vLow = -(voutDc + vfDiode + cdcRippleVoltage * 0.5);
        double vHigh = cdcRippleVoltage * 0.5 - (voutDc + vfDiode);
        return new WaveformStats(sweepPoints(),
                new double[]{v, v, v, vHigh, vLow, vLow, vLow, v, v, vHigh, vLow, vLow, vLow, v, v, vHigh, vLow, vLow, vLow, v, v},
                new double[]{l1CurrentLow, l1CurrentLow, l1CurrentHigh, l1CurrentHigh, l1CurrentLow, l1CurrentLow, l1CurrentLow, l1CurrentLow, l1CurrentHigh, l1CurrentHigh,
                        l1CurrentLow, l1CurrentLow, l1CurrentLow, l1CurrentLow, l1CurrentHigh, l1CurrentHigh, l1CurrentLow, l1CurrentLow, l1CurrentLow, l1CurrentLow, l1CurrentHigh},
                describeWaveform(),
                WaveformStats.voltageSummary("L1", vLow, v),
                WaveformStats.currentSummary("L1", l1CurrentLow, l1CurrentHigh, l1Rms, l1Avg));
    }

    /**
     * L2 sees the Cdc voltage, v ± half the ripple, during the on interval, and −(voutDc+vfDiode)
     * during the free interval. Only the dead samples differ between the modes: they read 0 V when
     * conduction is discontinuous.
     */
    private WaveformStats buildL2Model(double v) {
        double vHigh = v + 0.5 * cdcRippleVoltage;
        double vLow = v - cdcRippleVoltage * 0.5;
        double vOff = -(voutDc + vfDiode);
        double[] x = isContinuous()
                ? new double[]{vHigh, vHigh, vLow, vOff, vOff, vOff, vOff, vHigh, vLow, vOff, vOff, vOff, vOff, vHigh, vLow, vOff, vOff, vOff, vOff, vHigh, vLow}
                : new double[]{vHigh, vHigh, vLow, vOff, vOff, 0.0, 0.0, vHigh, vLow, vOff, vOff, 0.0, 0.0, vHigh, vLow, vOff, vOff, 0.0, 0.0, vHigh, vLow};
        return new WaveformStats(sweepPoints(), x,
                new double[]{l2CurrentLow, l2CurrentLow, l2CurrentHigh, l2CurrentHigh, l2CurrentLow, l2CurrentLow, l2CurrentLow, l2CurrentLow,
                        l2CurrentHigh, l2CurrentHigh, l2CurrentLow, l2CurrentLow, l2CurrentLow, l2CurrentLow, l2CurrentHigh, l2CurrentHigh, l2CurrentLow, l2CurrentLow, l2CurrentLow, l2CurrentLow, l2CurrentHigh},
                describeWaveform(),
                WaveformStats.voltageSummary("L2", vOff, vHigh),
                WaveformStats.currentSummary("L2", l2CurrentLow, l2CurrentHigh, l2Rms, l2Avg));
    }

    /**
     * Q1 reads 0 V while on and v+voutDc+vfDiode ± half the Cdc ripple while off; in discontinuous
     * conduction the dead samples drop back to v. Off-interval currents are 0 A in continuous mode
     * and switchCurrentLow in discontinuous mode, which is also 0 there.
     */
    private WaveformStats buildQ1Model(double v) {
        final double[] x;
        final double[] y;
        double vHigh = v + voutDc + vfDiode + 0.5 * cdcRippleVoltage;
        double vLow = v + voutDc + vfDiode - cdcRippleVoltage * 0.5;
        if (isContinuous()) {
            x = new double[]{0.0, 0.0, 0.0, vLow, vHigh, vHigh, vHigh, 0.0, 0.0, vLow, vHigh, vHigh, vHigh, 0.0, 0.0, vLow, vHigh, vHigh, vHigh, 0.0, 0.0};
            y = new double[]{switchCurrentLow, switchCurrentLow, switchCurrentHigh, 0.0, 0.0, 0.0, 0.0, switchCurrentLow, switchCurrentHigh,
                    0.0, 0.0, 0.0, 0.0, switchCurrentLow, switchCurrentHigh, 0.0, 0.0, 0.0, 0.0, switchCurrentLow, switchCurrentHigh};
        } else {
            x = new double[]{0.0, 0.0, 0.0, vLow, vHigh, v, v, 0.0, 0.0, vLow, vHigh, v, v, 0.0, 0.0, vLow, vHigh, v, v, 0.0, 0.0};
            y = new double[]{switchCurrentLow, switchCurrentLow, switchCurrentHigh, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentHigh,
                    switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentHigh, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentLow, switchCurrentHigh};
        }
        return new WaveformStats(sweepPoints(), x, y, describeWaveform(),
                WaveformStats.voltageSummary("Q1", 0.0, vHigh),
                WaveformStats.currentSummary("Q1", switchCurrentLow, switchCurrentHigh, q1Rms, q1Avg));
    }

    /**
     * computeOperatingPoint sets intervalDead to 0 whenever the continuous branch is taken, so any
     * positive value marks discontinuous conduction for the waveform builders.
     */
    private boolean isContinuous() {
        return intervalDead <= 0.0;
    }

    // Sizes the coupling capacitor, raising it when the resonance with the inductors would lie too high.
    private void updateDamping() {
        double mutual = couplingK * Math.sqrt(selfL1 * selfL2);
        double resonantSeriesResistance = (selfL1 + mutual) * 2.0;
        // cdcLoad is 2·(selfL1+mutual)·iout²/vinMin², and it becomes both the floor and the
        // starting value of esrCdc. For an uncoupled 85 µH L1 at 1 A and 8 V this gives about
        // 2.66e-6.
        esrCdc = cdcLoad = resonantSeriesResistance * iout * iout / (vinMin * vinMin);
        double nominalSeriesResistance = voutDc * 0.01 / iout;
        double uncoupledLeak = (1.0 - couplingK) * (2.0 * Math.PI) * mutual * fsw;
        // targetResistance combines 1 % of voutDc/iout with (1−k)·2π·mutual·fsw in quadrature. It
        // is 0.12 in that example, because mutual is 0 when k is 0.
        double targetResistance = Math.sqrt(nominalSeriesResistance * nominalSeriesResistance + uncoupledLeak * uncoupledLeak);
        // When targetResistance is 0, as with voutDc 0 and no mutual term, the raise is skipped,
        // which avoids dividing by zero and leaves esrCdc at cdcLoad.
        if (targetResistance > 0.0) {
            // esrCdc rises to 10/(2π·fsw·targetResistance) when that is larger. In the example,
            // 10/(2π·500 kHz·0.12) ≈ 2.65e-5, about ten times the floor.
            esrCdc = Math.max(cdcLoad, 10.0 / (fsw * (2.0 * Math.PI) * targetResistance));
        }
    }

    /**
     * Folds the operating point that computeOperatingPoint has just stored into the running
     * maxima. Called without a fresh computeOperatingPoint, it would fold in stale values. vin is
     * used only for the Cdc peak voltage, vin plus half the ripple. The Q1 peak voltage adds
     * voutDc+vfDiode to that peak.
     */
    private void updateMaxima(double vin) {
        peakIrmsL1 = Math.max(peakIrmsL1, l1Rms);
        peakIpeakL1 = Math.max(peakIpeakL1, l1CurrentHigh);
        rmsL2Max = Math.max(rmsL2Max, l2Rms);
        peakL2Max = Math.max(peakL2Max, l2CurrentHigh);
        rippleCdc = Math.max(rippleCdc, cdcRms);
        double vMax = vin + cdcRippleVoltage * 0.5;
        cdcVmax = Math.max(cdcVmax, vMax);
        peakQ1Max = Math.max(peakQ1Max, switchCurrentHigh);
        // The strict comparison keeps rippleQ1 paired with the first input voltage that reached
        // the largest q1Rms, so a tie at vinMin keeps the ripple taken at vinMax.
        if (rmsQ1Max < q1Rms) {
            rmsQ1Max = q1Rms;
            rippleQ1 = switchCurrentHigh - switchCurrentLow;
        }
        vmaxQ1 = Math.max(vmaxQ1, vMax + voutDc + vfDiode);
        avgD1Max = Math.max(avgD1Max, d1Avg);
        rmsD1Max = Math.max(rmsD1Max, d1Rms);
        // Diode loss is vfDiode times the D1 average, e.g. 0.5 V·1.0 A = 0.5 W.
        powerD1 = Math.max(powerD1, vfDiode * d1Avg);
        rippleCin = Math.max(rippleCin, cinRms);
        rippleCout = Math.max(rippleCout, coutRms);
    }

    /**
     * Resets every worst-case field, then evaluates vinMax before vinMin, so updateMaxima sees
     * both range ends and the shared operating-point fields end up holding the vinMin case. Only
     * the two ends are evaluated, not the interior of the range.
     */
    private void recomputeMetrics() {
        peakIrmsL1 = 0.0;
        peakIpeakL1 = 0.0;
        rippleL1AtVinMin = 0.0;
        rippleL1AtVinMax = 0.0;
        rmsL2Max = 0.0;
        peakL2Max = 0.0;
        rippleL2AtVinMin = 0.0;
        rippleL2AtVinMax = 0.0;
        rmsQ1Max = 0.0;
        peakQ1Max = 0.0;
        rippleQ1 = 0.0;
        vmaxQ1 = 0.0;
        avgD1Max = 0.0;
        rmsD1Max = 0.0;
        powerD1 = 0.0;
        rippleCin = 0.0;
        rippleCdc = 0.0;
        rippleCout = 0.0;
        cdcVmax = 0.0;
        inputPowerAtVinMin = 0.0;
        inputPowerAtVinMax = 0.0;
        computeOperatingPoint(vinMax, iout);
        rippleL1AtVinMax = l1Ripple;
        rippleL2AtVinMax = l2Ripple;
        inputPowerAtVinMax = inputPower;
        updateMaxima(vinMax);
        computeOperatingPoint(vinMin, iout);
        rippleL1AtVinMin = l1Ripple;
        rippleL2AtVinMin = l2Ripple;
        inputPowerAtVinMin = inputPower;
        updateMaxima(vinMin);
        // Cin is sized last, from the input current and duty at vinMin. With 1.5625 A, D ≈ 0.61,
        // the default 0.08 V ripple and 500 kHz, it comes to about 23.8e-6.
        cin = effectiveLoad(vinMin, iout) * duty(vinMin) / (ripseInput * fsw);
    }

    // Switching intervals and component currents at one input voltage and load current.
    private void computeOperatingPoint(double vin, double loadCurrent) {
        // All results are copied into the shared fields at the end. Until those this-assignments
        // run, the locals l1Avg, l1Rms, l1Ripple, l2Rms and l2Ripple shadow the fields of the same
        // names.
        double mutual = couplingK * Math.sqrt(selfL1 * selfL2);
        double lIn = selfL1 + mutual;
        double lOut = selfL2 + mutual;
        double period = 1.0 / fsw;
        double l1Avg = effectiveLoad(vin, loadCurrent);
        double energy = 2.0 * loadCurrent * lIn * lOut * fsw * (voutDc + vfDiode);
        double coupledLoop = lIn + lOut;
        // ripRoot works out to √(2·loadCurrent·lIn·lOut·(voutDc+vfDiode)/(fsw·(lIn+lOut))).
        // Dividing it by vin and by voutDc+vfDiode gives candidate on and free times for the
        // discontinuous case.
        double ripRoot = Math.sqrt(energy * coupledLoop) / (fsw * coupledLoop);
        double ripHi = ripRoot / vin;
        double ripLo = ripRoot / (voutDc + vfDiode);
        double ripHold = period - ripHi - ripLo;
        // When the two candidate times fill the period or more, conduction is continuous and the
        // times come from duty instead. At 8 V, 1 A, 12 V out, a 0.5 V diode, 500 kHz and lIn =
        // lOut = 85 µH, ripRoot ≈ 46 µs. That gives a 5.8 µs on time against a 2 µs period, so the
        // continuous branch sets the on time to 1.22 µs and the free time to 0.78 µs.
        boolean continuous = ripHold <= 0.0;
        if (continuous) {
            ripHi = duty(vin) * period;
            ripLo = period - ripHi;
            ripHold = 0.0;
        }
        // rlHi, rlLo and rlHold are the three intervals as fractions of the period, and they sum
        // to 1 in both modes.
        double rlHi = ripHi * fsw;
        double rlLo = ripLo * fsw;
        double rlHold = fsw * ripHold;
        double onVoltSeconds = vin * ripHi;
        // The L1 ripple is vin·ton/lIn, 8 V·1.2195 µs/85 µH ≈ 0.115 A in the example. iLow centres
        // the ramp on the average input current only when rlAvg is 1, giving 1.505 A to 1.620 A
        // here.
        double l1Ripple = onVoltSeconds / lIn;
        double rlAvg = rlHi + rlLo;
        double iLow = l1Avg - rlAvg * 0.5 * l1Ripple;
        double iHigh = iLow + l1Ripple;
        double l2Ripple = onVoltSeconds / lOut;
        double l1Rms;
        double l2Low;
        double l2High;
        double l2MeanSquare;
        // In continuous conduction both currents ramp over the whole period, and L2 is centred on
        // the load current. In discontinuous conduction the mean squares are weighted by rlAvg,
        // and the hold interval keeps the valley value.
        if (continuous) {
            l1Rms = Math.sqrt(FeedbackTuner.rampMeanSquare(iLow, iHigh));
            l2Low = loadCurrent - l2Ripple * 0.5;
            l2High = l2Low + l2Ripple;
            l2MeanSquare = FeedbackTuner.rampMeanSquare(l2Low, l2High);
        } else {
            l1Rms = Math.sqrt(FeedbackTuner.rampMeanSquare(iLow, iHigh) * rlAvg + rlHold * iLow * iLow);
            // Setting l2Low to −iLow makes the two inductor currents cancel at the valley, so
            // switchLow is 0 in this mode.
            l2Low = -iLow;
            l2High = l2Low + l2Ripple;
            l2MeanSquare = FeedbackTuner.rampMeanSquare(l2Low, l2High) * rlAvg + rlHold * l2Low * l2Low;
        }
        double l2Rms = Math.sqrt(l2MeanSquare);
        // Q1 and D1 carry the sum of both inductor currents. In the continuous example this rises
        // from 1.505+0.943 ≈ 2.45 A to 1.620+1.057 ≈ 2.68 A.
        double switchLow = iLow + l2Low;
        double switchHigh = iHigh + l2High;
        double peakIndLow = switchLow + switchHigh;
        // The mean of a linear ramp is half the sum of its ends, so the Q1 and D1 averages weight
        // that mean by the on and free fractions. In the example D1 averages 0.390·0.5·5.125 ≈ 1.0
        // A, matching iout.
        double qInAvg = rlHi * 0.5 * peakIndLow;
        double qOutAvg = 0.5 * rlLo * peakIndLow;
        double switchMeanSquare;
        if (continuous) {
            switchMeanSquare = FeedbackTuner.rampMeanSquare(switchLow, switchHigh);
        } else {
            // A discontinuous switch current ramps up from zero, so its mean square needs only the
            // peak.
            switchMeanSquare = FeedbackTuner.rampMeanSquareFromZero(switchHigh);
        }
        double rmsQ1 = Math.sqrt(rlHi * switchMeanSquare);
        double rmsD1 = Math.sqrt(switchMeanSquare * rlLo);
        // The Cdc swing is the average input current times the off time (period minus ripHi),
        // divided by esrCdc. In the example 1.5625 A·0.78 µs ≈ 1.22e-6 is divided by the Cdc
        // value.
        double cdcRipple = l1Avg * (period - ripHi) / esrCdc;
        double iLIn = iHigh - switchHigh;
        double iLOut = iLow - switchLow;
        double cdcRmsValue = Math.sqrt(FeedbackTuner.rampMeanSquare(iLIn, iLOut) * rlHi
                + FeedbackTuner.rampMeanSquare(iLow, iHigh) * rlLo + rlHold * iLow * iLow);
        // Cin supplies the difference between the average input current and the L1 current, so its
        // current is positive at the valley and negative at the peak.
        double cinEnd = l1Avg - iHigh;
        double cinStart = l1Avg - iLow;
        double coutOn = -loadCurrent;
        double coutHigh = switchHigh - loadCurrent;
        double coutLow = switchLow - loadCurrent;
        double cinRmsValue;
        double coutRmsValue;
        if (continuous) {
            cinRmsValue = Math.sqrt(FeedbackTuner.rampMeanSquare(cinEnd, cinStart));
            coutRmsValue = Math.sqrt(rlHi * (coutOn * coutOn) + rlLo * FeedbackTuner.rampMeanSquare(coutLow, coutHigh));
        } else {
            cinRmsValue = Math.sqrt(rlAvg * FeedbackTuner.rampMeanSquare(cinEnd, cinStart) + rlHold * cinStart * cinStart);
            coutRmsValue = Math.sqrt(coutOn * coutOn * rlHi + rlLo * FeedbackTuner.rampMeanSquare(coutHigh, coutLow) + rlHold * coutLow * coutLow);
        }
        // Input power adds only the diode conduction loss to the output power: 12 V·1 A + 0.5
        // V·1.0 A ≈ 12.5 W in the example.
        inputPower = voutDc * loadCurrent + vfDiode * qOutAvg;
        intervalOn = ripHi;
        intervalFree = ripLo;
        intervalDead = ripHold;
        cinCurrentEnd = cinEnd;
        cinCurrentStart = cinStart;
        cinRms = cinRmsValue;
        switchCurrentLow = switchLow;
        switchCurrentHigh = switchHigh;
        q1Rms = rmsQ1;
        q1Avg = qInAvg;
        d1Rms = rmsD1;
        d1Avg = qOutAvg;
        l1CurrentLow = iLow;
        l1CurrentHigh = iHigh;
        this.l1Rms = l1Rms;
        this.l1Avg = l1Avg;
        this.l1Ripple = l1Ripple;
        l2CurrentLow = l2Low;
        l2CurrentHigh = l2High;
        this.l2Rms = l2Rms;
        l2Avg = loadCurrent;
        this.l2Ripple = l2Ripple;
        cdcRippleVoltage = cdcRipple;
        cdcCurrentStart = iLOut;
        cdcCurrentOff = iLow;
        cdcCurrentEnd = iLIn;
        cdcRms = cdcRmsValue;
        coutCurrentOn = coutOn;
        coutCurrentHigh = coutHigh;
        coutCurrentLow = coutLow;
        coutRms = coutRmsValue;
    }

    /**
     * Caps the crossover at fsw/12 and at one sixth of the lower of the rhpz and zeroFrequency. At
     * 500 kHz the first cap is about 41.7 kHz, and a 9.4 kHz rhpz lowers the result to about 1.56
     * kHz.
     */
    private double maxCrossover(double rhpz) {
        return Math.min(fsw / 12.0, Math.min(rhpz, zeroFrequency()) / 6.0);
    }

    // Average L1 current, i.e. the input current.
    private double effectiveLoad(double vIn, double current) {
        // Equates vIn times the result with (voutDc+vfDiode) times current. That gives 12.5·1/8 =
        // 1.5625 A at 8 V and about 0.694 A at 18 V.
        return (voutDc + vfDiode) * current / vIn;
    }

    /**
     * Returns 1/(2π·fsw·esrCdc), which listProperties shows in the Cdc ESR detail.
     */
    private double cdcEsrCorner() {
        return 1.0 / (fsw * (2.0 * Math.PI) * esrCdc);
    }

    /**
     * Returns 1/(2π·fsw·cin), shown as the Cin ESR detail. For 23.8e-6 at 500 kHz it is about 13.4
     * mΩ.
     */
    private double cinEsrCorner() {
        return 1.0 / (fsw * (2.0 * Math.PI) * cin);
    }

    /**
     * Builds the fixed schematic: the seven parts named by getNames plus ESRcout, four ground
     * symbols, the main wires and four junctions. The float arguments place each shape and its
     * text, and each PropertySpec names a detail line shown beside its part. Strings load through
     * TheApp on every call, and the list is new each time, so listChildren can append to it.
     */
    static ArrayList buildSchematicLayout() {
        final ArrayList components = new ArrayList<>();
        components.add(new CompositeShape(275.0f, 175.0f, Shape.nMosfet, "Q1", 35.0f, 30.0f, 35.0f, 10.0f));
        components.add(new CompositeShape(450.0f, 400.0f, Shape.diode, "D1", -30.0f, 5.0f, 10.0f, 25.0f, 2,
                new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40.0f, 5.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 12.0f, -35.0f, 2)}));
        components.add(new CompositeShape(50.0f, 275.0f, Shape.capacitorVertical, "Cin", -40.0f, 0.0f, 10.0f, 0.0f,
                new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -60.0f)}));
        components.add(new CompositeShape(300.0f, 375.0f, Shape.capacitorVertical, "Cdc", 10.0f, 0.0f, 10.0f, -40.0f,
                new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVmax), 30.0f, -20.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -60.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -80.0f)}));
        components.add(new CompositeShape(625.0f, 375.0f, Shape.capacitorVertical, "Cout", -55.0f, 0.0f, 10.0f, 0.0f,
                new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -60.0f)}));
        components.add(new CompositeShape(625.0f, 300.0f, Shape.resistorVertical, "ESRcout", 20.0f, -20.0f, 20.0f, -40.0f));
        components.add(new CompositeShape(175.0f, 300.0f, Shape.inductorHorizontal, "L1", 0.0f, 20.0f, 30.0f, 20.0f,
                new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0.0f, -25.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0.0f, -45.0f)}));
        components.add(new CompositeShape(175.0f, 400.0f, Shape.inductorHorizontal, "L2", 0.0f, 60.0f, 30.0f, 60.0f,
                new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0.0f, 40.0f),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0.0f, 20.0f)}));
        // ground symbols
        components.add(new CompositeShape(50.0f, 225.0f, Shape.ground));
        components.add(new CompositeShape(150.0f, 400.0f, Shape.ground));
        components.add(new CompositeShape(300.0f, 150.0f, Shape.ground));
        components.add(new CompositeShape(625.0f, 225.0f, Shape.ground));
        // main wires
        components.add(new Line(new float[]{0.0f, 150.0f}, new float[]{300.0f, 300.0f}));
        components.add(new Line(new float[]{300.0f, 425.0f}, new float[]{400.0f, 400.0f}));
        components.add(new Line(new float[]{300.0f, 300.0f}, new float[]{250.0f, 325.0f}));
        components.add(new Line(new float[]{500.0f, 725.0f}, new float[]{400.0f, 400.0f}));
        // junctions
        components.add(new Junction(50.0f, 300.0f));
        components.add(new Junction(300.0f, 300.0f));
        components.add(new Junction(300.0f, 400.0f));
        components.add(new Junction(625.0f, 400.0f));
        return components;
    }

    /**
     * computeAll and setSweep store this value in esrCout. For Cout ≈ 20.3e-6 at 500 kHz it is
     * about 15.7 mΩ.
     */
    private double coutEsrCorner() {
        return 1.0 / (fsw * (2.0 * Math.PI) * cout);
    }

    // Control-to-output response in current mode.
    private Complex[] fillResponseCcm(double[] frequencies, Complex[] results, OperatingPoint simOptions) {
        double vin = vinMin;
        double m = couplingK * Math.sqrt(selfL1 * selfL2);
        double lIn = selfL1 + m;
        double lOut = selfL2 + m;
        // lr is lIn·lOut/(lIn+lOut); with both at 85 µH it is 42.5 µH.
        double lr = lIn * lOut / (lIn + lOut);
        double kfeed = vin / (simOptions.limit * lr);
        double dv = duty(vin);
        double esrRatio = 1.0 / (cout * esrCout);
        double loadCurrent = iout + effectiveLoad(vin, iout);
        double loadResistance = voutDc / iout;
        double vTotal = voutDc + vin + vfDiode;
        // getInitialValues and getLimits repeat radial and the chain of terms after it, so any
        // change here has to be mirrored in both.
        double radial = 1.0 / (lr * Math.PI * Math.PI * fsw * fsw);
        double ilBase = 1.0 - dv;
        double slopeFactor = conductionRatio(simOptions, lr) * ilBase / kfeed + 0.5 - dv;
        double ilTerm = slopeFactor / (fsw * lr);
        double iinAvgPerOut = loadCurrent / vTotal;
        double ilLr = ilTerm * dv;
        double cINilLR = iinAvgPerOut - ilLr;
        double ilR = ilLr - ilBase * dv / (fsw * 2.0 * lr);
        double cdcilLr = (ilR - iinAvgPerOut) * dv;
        double senseGain = simOptions.limit;
        double dutySense = dv * senseGain;
        // num0 through num4 are the numerator coefficients of s⁰ to s⁴, and den0 through den5 are
        // the denominator coefficients of s⁰ to s⁵, built from the duty, the sense gain
        // simOptions.limit, the slope term from conductionRatio, the inductances and
        // loadResistance = voutDc/iout.
        double num0 = (senseGain - dutySense) * loadResistance;
        double senseSum = dutySense * ilTerm + senseGain * cINilLR;
        double num1 = ((senseGain * cdcilLr - dutySense * ilR) * (selfL1 - m) - senseSum * m) * loadResistance;
        double twoMutual = 2.0 * m;
        double dutySample = dutySense * radial;
        double num2 = (dutySense * esrCdc * (twoMutual - selfL2 - selfL1) + senseGain * esrCdc * (selfL2 + selfL1 - twoMutual) - dutySample * m) * loadResistance;
        double mutualSq = m * m;
        double num3 = senseSum * esrCdc * (mutualSq - selfL1 * selfL2) * loadResistance;
        double gainSum = cdcilLr + ilTerm - ilR + cINilLR;
        double den0 = gainSum * loadResistance + 1.0;
        double num4 = dutySample * esrCdc * (mutualSq - selfL1 * selfL2) * loadResistance;
        double crossGain = ilTerm * cdcilLr + cINilLR * ilR;
        double gainDiff = cINilLR - ilR;
        double den1 = (cout + radial + crossGain * selfL1) * loadResistance + (selfL2 + selfL1 - twoMutual) * cdcilLr + ilTerm * selfL2 + (selfL2 - m) * gainDiff;
        double sampleDiff = cdcilLr * radial;
        double den2 = ((gainSum * esrCdc + cdcilLr * cout) * (selfL2 + selfL1 - twoMutual) + (ilTerm * selfL2 + gainDiff * (selfL2 - m)) * cout + sampleDiff * selfL1) * loadResistance
                + (selfL2 + selfL1 - twoMutual) * esrCdc + radial * selfL2 + (selfL1 * selfL2 - mutualSq) * crossGain;
        double den3 = ((cout * esrCdc + radial * esrCdc) * (selfL2 + selfL1 - twoMutual) + crossGain * (esrCdc + cout) * (selfL1 * selfL2 - mutualSq) + radial * cout * selfL2) * loadResistance
                + (ilTerm * esrCdc + sampleDiff) * (selfL1 * selfL2 - mutualSq);
        double den4 = ((ilTerm * cout * esrCdc + sampleDiff * esrCdc + sampleDiff * cout) * loadResistance + radial * esrCdc) * (selfL1 * selfL2 - mutualSq);
        double den5 = radial * cout * esrCdc * (selfL1 * selfL2 - mutualSq) * loadResistance;
        // Each frequency in hertz is converted to ω. The response multiplies 1 + jω·esrCout·cout
        // by the numerator and divides by the denominator, each passed as even-power and odd-power
        // parts, as in fillResponseCoupled.
        for (int i = 0; i < frequencies.length; i++) {
            double f = frequencies[i] * (2.0 * Math.PI);
            double fSq = f * f;
            Complex response = new Complex(1.0, f / esrRatio);
            double fQuad = fSq * fSq;
            double fCube = f * fSq;
            results[i] = response
                    .multiply(num0 - fSq * num2 + fQuad * num4, f * num1 - fCube * num3)
                    .divide(den0 - fSq * den2 + fQuad * den4, f * den1 - fCube * den3 + fCube * fSq * den5);
        }
        return results;
    }

    /**
     * The duty falls as vin rises: 12.5/20.5 ≈ 0.61 at 8 V and 12.5/30.5 ≈ 0.41 at 18 V, so vinMin
     * gives the largest duty and vinMax the smallest.
     */
    private double duty(double vin) {
        return (voutDc + vfDiode) / (vin + voutDc + vfDiode);
    }

    /**
     * Multiplies simOptions.threshold by voutDc and divides by the given inductance and by
     * simOptions.limit. The current-mode terms add it into slopeFactor, and getUnit shows it
     * formatted as volts.
     */
    private double conductionRatio(OperatingPoint simOptions, double resonantLoadRes) {
        return simOptions.threshold * voutDc / (resonantLoadRes * simOptions.limit);
    }

    /**
     * lCoup is selfL1+selfL2−2k√(selfL1·selfL2). For equal values at k 1 it is 0, and
     * Double.MAX_VALUE is returned so the min in maxCrossover ignores this limit. Two 42.7 µH
     * windings at k 0.99 leave about 0.85 µH.
     */
    private double zeroFrequency() {
        double lCoup = selfL1 + selfL2 - couplingK * 2.0 * Math.sqrt(selfL1 * selfL2);
        if (lCoup > 0.0) {
            return 1.0 / (Math.sqrt(esrCdc * lCoup) * (2.0 * Math.PI));
        }
        return Double.MAX_VALUE;
    }

    /**
     * Evaluated at vinMin. d−1 is negative, and so is m·(d−1)−d·selfL1 for non-negative m, so the
     * result is positive while vin−(d−1)·vfDiode is. With k 0, an 85 µH L1, 8 V and 1 A it is
     * about 9.4 kHz.
     */
    private double rhpzFrequency() {
        double vin = vinMin;
        double d = duty(vin);
        double m = couplingK * Math.sqrt(selfL1 * selfL2);
        double dMinus1 = d - 1.0;
        return dMinus1 * vin * vin / (iout * (2.0 * Math.PI) * (m * dMinus1 - d * selfL1) * (vin - dMinus1 * vfDiode));
    }

    /**
     * Evaluated at vinMax. With lIn = lOut = 85 µH, 500 kHz, 12 V and 0.5 V it gives about 117 Ω,
     * which listElements also shows as about 0.10 A.
     */
    private double minLoadResistance() {
        double m = couplingK * Math.sqrt(selfL1 * selfL2);
        double lIn = selfL1 + m;
        double lOut = selfL2 + m;
        double lSum = 2.0 * lIn * lOut * fsw;
        return lSum * voutDc * (vinMax + voutDc + vfDiode) * (vinMax + voutDc + vfDiode)
                / ((lOut + lIn) * (voutDc + vfDiode) * vinMax * vinMax);
    }

    private double outputPower() {
        return voutDc * iout;
    }

    /**
     * Selects the voltage-mode form when simOptions.enabled is set and the current-mode form
     * otherwise; both fill results in place and return it.
     */
    @Override
    public final Complex[] solveStep(OperatingPoint simOptions, double[] frequencies, Complex[] results) {
        if (simOptions.enabled) {
            return fillResponseCoupled(frequencies, results, simOptions);
        }
        return fillResponseCcm(frequencies, results, simOptions);
    }

    /**
     * Names the zeros in the order getLimits returns their frequencies: the Cout ESR zero, the
     * double zero only while couplingK is below 1, then the rhpz. Both simOptions branches give
     * the same lists.
     */
    @Override
    public final String[] getNodeNames(OperatingPoint simOptions) {
        if (simOptions.enabled) {
            if (couplingK >= 1.0) {
                return new String[]{"Fz.esr", "Frhpz"};
            }
            return new String[]{"Fz.esr", "Fdz", "Frhpz"};
        }
        if (couplingK >= 1.0) {
            return new String[]{"Fz.esr", "Frhpz"};
        }
        return new String[]{"Fz.esr", "Fdz", "Frhpz"};
    }

    /**
     * The crossover target cUnit is maxCrossover of the rhpz. vUnit is the reciprocal of the
     * response magnitude at cUnit, the factor that brings that magnitude to 1. fVal is 75 % of the
     * first frequency from getInitialValues, and the voltage-mode branch additionally passes fVal
     * again and twice the rhpz.
     */
    @Override
    public final Characteristics getComponent(OperatingPoint simOptions) {
        double cMax = rhpzFrequency();
        double cUnit = maxCrossover(cMax);
        double vUnit = 1.0 / solveStep(simOptions, new double[]{cUnit}, new Complex[1])[0].abs();
        double fVal = getInitialValues(simOptions)[0] * 0.75;
        if (simOptions.enabled) {
            return new Characteristics(cUnit, vUnit, fVal, 0.75 * cMax, fVal, cMax * 2.0);
        }
        return new Characteristics(cUnit, vUnit, fVal, 0.75 * cMax);
    }

    /**
     * Builds the descriptive text for the response. The voltage-mode text shows vinMin, iout and
     * simOptions.scale. The current-mode text adds the sense limit, the threshold in percent and
     * conductionRatio for the parallel inductance. Both use the CCM label.
     */
    @Override
    public final String getUnit(OperatingPoint simOptions) {
        if (simOptions.enabled) {
            return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.loadString(R.string.PwrLblCCM),
                    UnitFormatter.formatVolt(vinMin), UnitFormatter.formatAmpere(iout), UnitFormatter.formatVolt(simOptions.scale));
        }
        double m = couplingK * Math.sqrt(selfL1 * selfL2);
        double lIn = selfL1 + m;
        double lOut = selfL2 + m;
        return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.loadString(R.string.PwrLblCCM),
                UnitFormatter.formatVolt(vinMin), UnitFormatter.formatAmpere(iout), UnitFormatter.formatAmpere(simOptions.limit),
                UnitFormatter.formatPercentPlain(simOptions.threshold * 100.0),
                UnitFormatter.formatVolt(conductionRatio(simOptions, lIn * lOut / (lIn + lOut))));
    }

    /**
     * All responses are evaluated at vinMin, which is what this reports.
     */
    @Override
    public final double getStep() {
        return vinMin;
    }

    /**
     * Returns a fresh Component for one named part or setting; L1, L2 and Cdc carry both their
     * floor and their current value. "Vu" and "Zc" both map to zcImpedance. Any other name,
     * including the text-only names that listProperties adds, yields null.
     */
    @Override
    public final Component findProperty(String name, boolean baseline) {
        switch (name) {
            case "ESRcout":
                return new Component(this, name, 1, esrCout, esrCout);
            case "K":
                return new Component(this, name, -39, couplingK, couplingK);
            case "D1":
                return new Component(this, name, -11, vfDiode, vfDiode);
            case "L1":
                return new Component(this, name, 8, minL1, selfL1);
            case "L2":
                return new Component(this, name, 8, minL2, selfL2);
            case "Q1":
                return new Component(this, name, -48, TheApp.loadString(R.string.LblFETn))
                        .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vmaxQ1))
                        .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(rmsQ1Max))
                        .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(peakQ1Max))
                        .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(rippleQ1));
            case "Ri":
                return new Component(this, name, -11, ripseInput, ripseInput);
            case "Ro":
                return new Component(this, name, -11, ripseOutput, ripseOutput);
            case "Vu":
            case "Zc":
                return new Component(this, name, TheApp.loadString(R.string.PwrLblFc), -18, zcImpedance, zcImpedance);
            case "Cdc":
                return new Component(this, name, 5, cdcLoad, esrCdc);
            case "Cin":
                return new Component(this, name, 5, cin, cin);
            case "Cout":
                return new Component(this, name, 5, cout, cout);
            default:
                return null;
        }
    }

    /**
     * Builds the result list from the worst-case fields, so it reflects the last recomputeMetrics
     * run plus any later setSweep edits. One StringBuilder is reused and cleared with setLength(0)
     * before each text.
     */
    @Override
    public final ArrayList listProperties(boolean verbose) {
        final ArrayList<Component> components = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append(UnitFormatter.formatVolt(vmaxQ1))
                .append('/')
                .append(UnitFormatter.formatAmpere(rmsQ1Max))
                .append('/')
                .append(UnitFormatter.formatAmpere(peakQ1Max));
        components.add(new Component(this, "Q1", 46, sb.toString())
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vmaxQ1))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(rmsQ1Max))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(peakQ1Max))
                .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(rippleQ1)));
        sb.setLength(0);
        sb.append(UnitFormatter.formatVolt(vmaxQ1))
                .append('/')
                .append(UnitFormatter.formatAmpere(avgD1Max))
                .append('/')
                .append(UnitFormatter.formatAmpere(peakQ1Max));
        // D1's reverse voltage reuses vmaxQ1 and its peak current reuses peakQ1Max, because
        // computeOperatingPoint gives Q1 and D1 the same switch current ramp.
        components.add(new Component(this, "D1", 43, sb.toString())
                .addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(vfDiode))
                .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(vmaxQ1))
                .addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(avgD1Max))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(rmsD1Max))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(peakQ1Max))
                .addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(powerD1)));
        // The peak voltages for Cin and Cout add half the allowed ripple to vinMax and voutDc,
        // e.g. 18+0.04 = 18.04 V with the default 0.08 V input ripple.
        components.add(new Component(this, "Cin", 5, cin, cin)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vinMax + ripseInput * 0.5))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(rippleCin))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(cinEsrCorner())));
        components.add(new Component(this, "Cdc", 5, cdcLoad, esrCdc)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(cdcVmax))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(rippleCdc))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(cdcEsrCorner())));
        components.add(new Component(this, "Cout", 5, cout, cout)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(voutDc + ripseOutput * 0.5))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(rippleCout))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(esrCout)));
        components.add(new Component(this, "L1", 8, minL1, selfL1)
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(peakIrmsL1))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(peakIpeakL1)));
        components.add(new Component(this, "L2", 8, minL2, selfL2)
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(rmsL2Max))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(peakL2Max)));
        sb.setLength(0);
        sb.append(UnitFormatter.formatVolt(vinMin))
                .append('\u2026')
                .append(UnitFormatter.formatVolt(vinMax));
        components.add(new Component(this, "Vi", -49, sb.toString()));
        sb.setLength(0);
        // Input current at each range end is input power over that voltage, e.g. 12.5 W/8 V ≈ 1.56
        // A.
        sb.append(UnitFormatter.formatAmpere(inputPowerAtVinMin / vinMin))
                .append('\u2026')
                .append(UnitFormatter.formatAmpere(inputPowerAtVinMax / vinMax));
        components.add(new Component(this, "Ii", -49, sb.toString()));
        sb.setLength(0);
        sb.append(UnitFormatter.formatWatt(inputPowerAtVinMin))
                .append('\u2026')
                .append(UnitFormatter.formatWatt(inputPowerAtVinMax));
        components.add(new Component(this, "Pi", -49, sb.toString()));
        sb.setLength(0);
        sb.append(TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(ripseInput)));
        components.add(new Component(this, "Ri", -49, sb.toString()));
        sb.setLength(0);
        sb.append(UnitFormatter.formatVolt(voutDc));
        components.add(new Component(this, "Vo", -49, sb.toString()));
        sb.setLength(0);
        sb.append(UnitFormatter.formatAmpere(iout));
        components.add(new Component(this, "Io", -49, sb.toString()));
        sb.setLength(0);
        sb.append(UnitFormatter.formatWatt(outputPower()));
        components.add(new Component(this, "Po", -49, sb.toString()));
        sb.setLength(0);
        sb.append(TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(ripseOutput)));
        components.add(new Component(this, "Ro", -49, sb.toString()));
        sb.setLength(0);
        sb.append(UnitFormatter.formatHertz(zcImpedance));
        String freqStr = sb.toString();
        sb.setLength(0);
        double zMag = FeedbackTuner.outputImpedance(zcImpedance, cout, esrCout);
        sb.append(UnitFormatter.formatResistance(zMag)).append(" @ ").append(freqStr);
        components.add(new Component(this, "Zc", -49, sb.toString()));
        sb.setLength(0);
        double vuMag = FeedbackTuner.loadStepDeviation(zcImpedance, iout, cout, esrCout);
        sb.append(TheApp.formatString(R.string.PwrConvSchVu3,
                UnitFormatter.formatVolt(vuMag),
                UnitFormatter.formatAmpere(iout),
                freqStr));
        components.add(new Component(this, "Vu", -49, sb.toString()));
        sb.setLength(0);
        sb.append(TheApp.formatString(R.string.PwrConvSchInCoupling1, UnitFormatter.formatScientific(couplingK)));
        components.add(new Component(this, "K", -49, sb.toString()));
        sb.setLength(0);
        sb.append(TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw)));
        components.add(new Component(this, "Fsw", -49, sb.toString()));
        sb.setLength(0);
        sb.append(TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / fsw)));
        components.add(new Component(this, "T", -49, sb.toString()));
        sb.setLength(0);
        double dMinVal = duty(vinMax);
        double tQ1 = dMinVal / fsw;
        sb.append(TheApp.formatString(R.string.PwrConvSchDCmin3,
                UnitFormatter.formatPercentPlain(dMinVal * 100.0),
                UnitFormatter.formatSeconds(tQ1),
                UnitFormatter.formatSeconds((1.0 - dMinVal) / fsw)));
        components.add(new Component(this, "Dmin", -49, sb.toString()));
        sb.setLength(0);
        double dMaxVal = duty(vinMin);
        double tQ1Max = dMaxVal / fsw;
        sb.append(TheApp.formatString(R.string.PwrConvSchDCmax3,
                UnitFormatter.formatPercentPlain(dMaxVal * 100.0),
                UnitFormatter.formatSeconds(tQ1Max),
                UnitFormatter.formatSeconds((1.0 - dMaxVal) / fsw)));
        components.add(new Component(this, "Dmax", -49, sb.toString()));
        sb.setLength(0);
        // The L1 ripple percentages divide by the average input current at each end, and the L2
        // percentages divide by iout. The example's 0.115 A on 1.5625 A reads as about 7.3 %.
        sb.append("L1 ")
                .append(TheApp.formatString(R.string.PwrConvSchIripple4,
                        UnitFormatter.formatAmpere(rippleL1AtVinMin),
                        UnitFormatter.formatAmpere(rippleL1AtVinMax),
                        UnitFormatter.formatPercentPlain(rippleL1AtVinMin * 100.0 / effectiveLoad(vinMin, iout)),
                        UnitFormatter.formatPercentPlain(rippleL1AtVinMax * 100.0 / effectiveLoad(vinMax, iout))));
        components.add(new Component(this, "Ir1", -49, sb.toString()));
        sb.setLength(0);
        sb.append("L2 ")
                .append(TheApp.formatString(R.string.PwrConvSchIripple4,
                        UnitFormatter.formatAmpere(rippleL2AtVinMin),
                        UnitFormatter.formatAmpere(rippleL2AtVinMax),
                        UnitFormatter.formatPercentPlain(rippleL2AtVinMin * 100.0 / iout),
                        UnitFormatter.formatPercentPlain(rippleL2AtVinMax * 100.0 / iout)));
        components.add(new Component(this, "Ir2", -49, sb.toString()));
        return components;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 0.7f}, {1.0f, 1.0f}};
    }

    /**
     * Summary rows: the duty as a pair running from vinMax (smallest) to vinMin (largest), the
     * minimum load as a resistance and as the current voutDc/minLoadRes, and the rhpz at vinMin.
     */
    @Override
    public final ArrayList listElements(boolean svg) {
        final ArrayList<StringPair> elements = new ArrayList<>();
        elements.add(new StringPair(TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(R.string.PwrConvCCM)));
        elements.add(new StringPair(TheApp.loadString(R.string.PwrConvLcoupl), UnitFormatter.formatScientific(couplingK)));
        elements.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty),
                TheApp.formatString(R.string.PwrConvDutyParam2,
                        UnitFormatter.formatScientific(duty(vinMax)),
                        UnitFormatter.formatScientific(duty(vinMin)))));
        double minLoadRes = minLoadResistance();
        elements.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad),
                UnitFormatter.formatResistance(minLoadRes) + " / " + UnitFormatter.formatAmpere(voutDc / minLoadRes)));
        elements.add(new StringPair(TheApp.loadString(R.string.PwrConvMinRHPZ), UnitFormatter.formatHertz(rhpzFrequency())));
        return elements;
    }

    /**
     * Starts from buildSchematicLayout and adds the plot helpers, frame lines, a box around the
     * "K" label, and text labels. Every TextLabel name here also appears as a Component name in
     * listProperties.
     */
    @Override
    public final ArrayList listChildren(boolean verbose) {
        final ArrayList children = buildSchematicLayout();
        FeedbackTuner.plotSettling(children, 175.0f, 350.0f);
        FeedbackTuner.plotCurrentDelay(children, 425.0f, 450.0f);
        FeedbackTuner.plotVoltageDrop(children, 250.0f, 75.0f);
        children.add(new Line(Shape.colorFrame, new float[]{675.0f, 725.0f}, new float[]{115.0f, 115.0f}));
        children.add(new Line(Shape.colorFrame, new float[]{675.0f, 725.0f}, new float[]{90.0f, 90.0f}));
        FeedbackTuner.plotSettling(children, 600.0f, 90.0f);
        children.add(new Line(Shape.colorTertiary, 0.1f, new float[]{415.0f, 415.0f, 545.0f, 545.0f, 415.0f},
                new float[]{290.0f, 330.0f, 330.0f, 290.0f, 290.0f}));
        children.add(new TextLabel("K", 425.0f, 300.0f));
        children.add(new TextLabel("Vi", 0.0f, 350.0f));
        children.add(new TextLabel("Ii", 0.0f, 330.0f));
        children.add(new TextLabel("Pi", 0.0f, 310.0f));
        children.add(new TextLabel("Ri", 0.0f, 150.0f));
        children.add(new TextLabel("Vo", 625.0f, 450.0f));
        children.add(new TextLabel("Io", 625.0f, 430.0f));
        children.add(new TextLabel("Po", 625.0f, 410.0f));
        children.add(new TextLabel("Zc", 610.0f, 225.0f, 1));
        children.add(new TextLabel("Vu", 725.0f, 150.0f, 1));
        children.add(new TextLabel("Ro", 725.0f, 125.0f, 1));
        children.add(new TextLabel("Fsw", 50.0f, 100.0f));
        children.add(new TextLabel("T", 50.0f, 75.0f));
        children.add(new TextLabel("Dmin", 100.0f, 25.0f));
        children.add(new TextLabel("Dmax", 100.0f, 0.0f));
        children.add(new TextLabel("Ir1", 100.0f, -25.0f));
        children.add(new TextLabel("Ir2", 100.0f, -50.0f));
        return children;
    }

    /**
     * Sizes the whole design from the loaded inputs in this order: ripple-limited inductances at
     * vinMax, self inductances for the coupling, Cdc via updateDamping, Cout and its ESR, the
     * worst-case metrics, and finally the crossover frequency. The three array arguments are not
     * read.
     */
    @Override
    public final void computeAll(double[] frequencies, double[] phases, double[] results) {
        double vin = vinMax;
        double d = duty(vin);
        // Each target is vin·D/(fsw·ripple fraction·average current) at vinMax. That is
        // 18·0.41/(500 kHz·0.25·0.694 A) ≈ 85 µH for L1, and 7.38/(500 kHz·0.25·1 A) ≈ 59 µH for
        // L2.
        double l1 = vinMax * d / (fsw * dImaxL1 * effectiveLoad(vin, iout));
        double l2 = vinMax * d / (fsw * dImaxL2 * iout);
        // Coupled mode gives both windings the larger target, 85 µH in the example.
        switch (couplingMode) {
            case Coupled:
                l1 = Math.max(l1, l2);
                l2 = l1;
                break;
            default:
                break;
        }
        double k = couplingK;
        double k2 = k * k;
        double l1Sq = l1 * l1;
        double l2Sq = l2 * l2;
        // For k below 1 the closed form turns equal targets L into L/(1+k) each, which makes selfL
        // plus mutual equal L again. At k 0.99, 85 µH becomes about 42.7 µH; at k 0 each value
        // stays at its target.
        if (k < 1.0) {
            double discriminant = Math.sqrt((l2Sq + l1Sq) * k2 + (2.0 - k2) * 2.0 * l1 * l2);
            double kMinus2 = k2 - 2.0;
            double denom = k2 * 2.0 - 2.0;
            selfL1 = minL1 = (couplingK * discriminant - k2 * l2 + kMinus2 * l1) / denom;
            selfL2 = minL2 = (couplingK * discriminant + kMinus2 * l2 - k2 * l1) / denom;
        } else {
            double lSum = l2 + l1;
            selfL1 = minL1 = l1Sq / lSum;
            selfL2 = minL2 = l2Sq / lSum;
        }
        updateDamping();
        // Cout is 2·iout·Dmax/(fsw·ripseOutput): 2·0.61/(500 kHz·0.12 V) ≈ 20.3e-6 with the
        // default 1 % output ripple. The ESR on the next line needs this value first.
        cout = iout * 2.0 * duty(vinMin) / (fsw * ripseOutput);
        esrCout = coutEsrCorner();
        // recomputeMetrics needs esrCdc from updateDamping, and the crossover needs esrCdc through
        // zeroFrequency, so these calls must stay after the sizing above.
        recomputeMetrics();
        zcImpedance = maxCrossover(rhpzFrequency());
    }

    @Override
    public final String[] getNames() {
        return new String[]{"Q1", "D1", "L1", "L2", "Cdc", "Cout", "Cin"};
    }

    /**
     * This model accepts no direct value setting; every call throws CalcException.
     */
    @Override
    public final void setValue(String name, double value) throws CalcException {
        throw new CalcException();
    }

    /**
     * Pole labels in the order getInitialValues returns their frequencies. Voltage mode at
     * couplingK 1 has a single double pole; every other case has a pole and a second double pole.
     */
    @Override
    public final String[] getValueLabels(OperatingPoint simOptions) {
        if (simOptions.enabled) {
            if (couplingK >= 1.0) {
                return new String[]{"Fdp"};
            }
            return new String[]{"Fp1", "Fdp2"};
        }
        return new String[]{"Fp1", "Fdp2"};
    }

    /**
     * Applies one user edit and recomputes what depends on it. "K" is range-checked to 0…1, every
     * other name must be positive, and names not handled return without any change.
     */
    @Override
    public final void setSweep(String name, double value, double[] frequencies, double[] phases, double[] existing) throws CalcException {
        if (!name.equals("K")) {
            if (value <= 0.0) {
                throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
            }
            switch (name) {
                case "ESRcout":
                    esrCout = value;
                    return;
                case "D1":
                    if (value >= 3.0) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(3.0)));
                    }
                    vfDiode = value;
                    // A new diode drop reruns computeAll, which re-sizes the inductors and Cdc
                    // from scratch and so discards earlier L1, L2 or Cdc edits.
                    computeAll(frequencies, phases, existing);
                    return;
                case "L1":
                    if (value < minL1) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(minL1)));
                    }
                    // In coupled mode an edit to either inductor sets both to the new value; in
                    // uncoupled mode only the named one changes. The damping floor and the
                    // worst-case values are then refreshed, while zcImpedance keeps its earlier
                    // value.
                    switch (couplingMode) {
                        case Coupled:
                            selfL1 = value;
                            selfL2 = value;
                            updateDamping();
                            recomputeMetrics();
                            return;
                        case Uncoupled:
                            selfL1 = value;
                            updateDamping();
                            recomputeMetrics();
                            return;
                        default:
                            updateDamping();
                            recomputeMetrics();
                            return;
                    }
                case "L2":
                    if (value < minL2) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(minL2)));
                    }
                    switch (couplingMode) {
                        case Coupled:
                            selfL1 = value;
                            selfL2 = value;
                            updateDamping();
                            recomputeMetrics();
                            return;
                        case Uncoupled:
                            selfL2 = value;
                            updateDamping();
                            recomputeMetrics();
                            return;
                        default:
                            updateDamping();
                            recomputeMetrics();
                            return;
                    }
                // The input ripple must stay below half of vinMin (4 V at 8 V), and Cin is resized
                // from it with the same formula recomputeMetrics uses.
                case "Ri": {
                    double vin = vinMin;
                    if (value >= vin * 0.5) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vinMin * 0.5)));
                    }
                    ripseInput = value;
                    cin = effectiveLoad(vin, iout) * duty(vinMin) / (ripseInput * fsw);
                    return;
                }
                case "Ro":
                    if (value >= voutDc * 0.5) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(voutDc * 0.5)));
                    }
                    ripseOutput = value;
                    // The duty is larger at vinMin, so the max picks the vinMin term, and this
                    // matches computeAll's 2·iout·D/(fsw·ripple) sizing.
                    cout = Math.max(iout * duty(vinMax) / (fsw * ripseOutput), iout * duty(vinMin) / (fsw * ripseOutput)) * 2.0;
                    esrCout = coutEsrCorner();
                    return;
                case "Vu":
                case "Zc":
                    zcImpedance = value;
                    return;
                case "Cdc":
                    // The Cdc value may not drop below cdcLoad. recomputeMetrics then reruns both
                    // operating points with the new value, while cdcLoad and the inductors stay as
                    // they were.
                    if (value < cdcLoad) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatFarad(cdcLoad)));
                    }
                    esrCdc = value;
                    recomputeMetrics();
                    return;
                case "Cin":
                    cin = value;
                    // Cin and ripseInput determine each other through effectiveLoad·D/fsw at
                    // vinMin, so editing either updates the other. The worst-case metrics,
                    // including the Cin ripple current, are not recomputed.
                    ripseInput = effectiveLoad(vinMin, iout) * duty(vinMin) / (cin * fsw);
                    return;
                case "Cout":
                    cout = value;
                    ripseOutput = Math.max(iout * duty(vinMax) / (fsw * cout), iout * duty(vinMin) / (fsw * cout)) * 2.0;
                    esrCout = coutEsrCorner();
                    return;
                default:
                    return;
            }
        }
        // Reached only for "K". Both 0 and 1 are accepted, and 1 takes the l²/(l1+l2) branch in
        // computeAll.
        if (value < 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, "0"));
        }
        if (value > 1.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "1"));
        }
        couplingK = value;
        computeAll(frequencies, phases, existing);
    }

    /**
     * Returns 1 % of iout, e.g. 0.01 A for a 1 A output.
     */
    @Override
    public final double getNominal() {
        return iout * 0.01;
    }

    @Override
    public final void sweepAll(double[] frequencies, double[] phases, double[] results) {
    }

    /**
     * Reads the inputs the constructor registered and fixes couplingK by mode. Nothing is sized
     * here, so computeAll must follow before any results are read.
     */
    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        couplingMode = (CouplingMode) params.getRaw("L");
        vinMin = params.getDouble("Vinmin");
        vinMax = params.getDouble("Vinmax");
        voutDc = params.getDouble("Vout");
        iout = params.getDouble("Iout");
        dImaxL1 = params.getDouble("dImaxL1") / 100.0;
        dImaxL2 = params.getDouble("dImaxL2") / 100.0;
        fsw = params.getDouble("Fsw") * 1000.0;
        // The diode drop is defaulted only while it is not positive, so a value set through
        // setSweep("D1") survives a reload. The default is 0.5 V, or 0.05 V from 3 A output
        // upward.
        if (vfDiode <= 0.0) {
            vfDiode = 0.5;
            if (iout >= 3.0) {
                vfDiode = 0.05;
            }
        }
        // The default ripple limits are 1 % of the lower input voltage and 1 % of voutDc; Math.min
        // keeps the input figure correct before the swap that follows.
        ripseInput = Math.min(vinMin, vinMax) * 0.01;
        ripseOutput = voutDc * 0.01;
        // After the swap vinMin ≤ vinMax, and the code treats vinMin as the largest-duty case and
        // vinMax as the smallest.
        if (vinMin > vinMax) {
            double tmp = vinMin;
            vinMin = vinMax;
            vinMax = tmp;
        }
        // Coupled mode forces both ripple fractions to the smaller of the two and sets k to 0.99;
        // uncoupled mode sets k to 0.
        switch (couplingMode) {
            case Uncoupled:
                couplingK = 0.0;
                break;
            default:
                double dMin = Math.min(dImaxL1, dImaxL2);
                dImaxL1 = dMin;
                dImaxL2 = dMin;
                couplingK = 0.99;
                break;
        }
    }

    /**
     * Pole frequencies in hertz at vinMin, in the order getValueLabels names them. The
     * voltage-mode values reuse the poleQuad and poleQuartic expressions of fillResponseCoupled;
     * the current-mode values repeat the fillResponseCcm terms.
     */
    @Override
    public final double[] getInitialValues(OperatingPoint simOptions) {
        double vin = vinMin;
        double m = couplingK * Math.sqrt(selfL1 * selfL2);
        double dv = duty(vin);
        if (simOptions.enabled) {
            double dSq = dv * dv;
            double offDuty = 1.0 - dv;
            double offDutySq = offDuty * offDuty;
            double leakage = 1.0 - couplingK * couplingK;
            // omega is 1/√poleQuad, the first pole in rad/s. The second value divides
            // 1/√poleQuartic by omega, i.e. √poleQuad/√poleQuartic. It is left out at k 1, where
            // the leakage factor makes poleQuartic 0.
            double omega = 1.0 / Math.sqrt(((cout + esrCdc) * offDutySq * selfL2 - ((cout + esrCdc) * dSq - (cout + esrCdc * 2.0) * dv + esrCdc) * 2.0 * m
                    - (2.0 * esrCdc * dv - (cout + esrCdc) * dSq - esrCdc) * selfL1) / offDutySq);
            if (couplingK >= 1.0) {
                return new double[]{omega / (2.0 * Math.PI)};
            }
            return new double[]{omega / (2.0 * Math.PI),
                    1.0 / (Math.sqrt(leakage * esrCdc * cout * selfL1 * selfL2 / offDutySq) * omega) / (2.0 * Math.PI)};
        }
        // The first current-mode value is den0/(2π·den1) and the second is 1/(2π·√(den3/den1)),
        // with the same coefficient expressions as fillResponseCcm.
        double lIn = selfL1 + m;
        double lOut = selfL2 + m;
        double lr = lIn * lOut / (lIn + lOut);
        double kfeed = vin / (simOptions.limit * lr);
        double iEff = iout + effectiveLoad(vin, iout);
        double vTotal = voutDc + vin + vfDiode;
        double radial = 1.0 / (lr * Math.PI * Math.PI * fsw * fsw);
        double ilBase = 1.0 - dv;
        double loadResistance = voutDc / iout;
        double slopeFactor = conductionRatio(simOptions, lr) * ilBase / kfeed + 0.5 - dv;
        double ilTerm = slopeFactor / (fsw * lr);
        double iinAvgPerOut = iEff / vTotal;
        double ilLr = ilTerm * dv;
        double cINilLR = iinAvgPerOut - ilLr;
        double ilR = ilLr - ilBase * dv / (fsw * 2.0 * lr);
        double cdcilLr = dv * (ilR - iinAvgPerOut);
        double crossGain = ilTerm * cdcilLr + cINilLR * ilR;
        double twoMutual = 2.0 * m;
        double den1 = (cout + radial + crossGain * selfL1) * loadResistance + (selfL2 + selfL1 - twoMutual) * cdcilLr
                + ilTerm * selfL2 + (cINilLR - ilR) * (selfL2 - m);
        double mutualSq = m * m;
        return new double[]{((cdcilLr + ilTerm - ilR + cINilLR) * loadResistance + 1.0) / (den1 * (2.0 * Math.PI)),
                1.0 / (Math.sqrt((((cout * esrCdc + radial * esrCdc) * (selfL2 + selfL1 - twoMutual) + crossGain * (esrCdc + cout) * (selfL1 * selfL2 - mutualSq) + cout * radial * selfL2)
                        * loadResistance + (ilTerm * esrCdc + cdcilLr * radial) * (selfL1 * selfL2 - mutualSq)) / den1) * (2.0 * Math.PI))};
    }

    /**
     * Overwrites the shared operating-point fields for the requested vin and load before building.
     * Afterwards they no longer hold the vinMin state that recomputeMetrics left. An unknown name
     * yields a default-constructed WaveformStats.
     */
    @Override
    public final WaveformStats createParameter(String name, double vin, double loadCurrent) {
        computeOperatingPoint(vin, loadCurrent);
        switch (name) {
            case "D1":
                return buildD1Model(vin);
            case "L1":
                return buildL1Model(vin);
            case "L2":
                return buildL2Model(vin);
            case "Q1":
                return buildQ1Model(vin);
            case "Cdc":
                return buildCdcModel(vin);
            case "Cin":
                return buildCinModel(vin);
            case "Cout":
                return buildCoutModel();
            default:
                return new WaveformStats();
        }
    }

    /**
     * Zero frequencies in hertz, in getNodeNames order, each list ending with rhpzFrequency. The
     * current-mode double zero is 1/(2π·√(num3/num1)) from fillResponseCcm's numerator. The local
     * names carry different quantities there: ilR here is that method's iinAvgPerOut, and cdcilLR
     * here is its ilR.
     */
    @Override
    public final double[] getLimits(OperatingPoint simOptions) {
        double vin = vinMin;
        double k = couplingK;
        // While esrCout comes from coutEsrCorner, esrZero works out to exactly fsw, since
        // 1/(2π·cout·1/(2π·fsw·cout)) = fsw; a direct ESRcout edit moves it.
        double esrZero = 1.0 / (cout * (2.0 * Math.PI) * esrCout);
        if (simOptions.enabled) {
            if (k >= 1.0) {
                return new double[]{1.0 / (cout * (2.0 * Math.PI) * esrCout), rhpzFrequency()};
            }
            double dv = duty(vin);
            return new double[]{esrZero,
                    Math.sqrt((1.0 - dv) * k * Math.sqrt(selfL2) + dv * Math.sqrt(selfL1))
                            / (Math.sqrt(esrCdc * selfL2 * (1.0 - k * k) * Math.sqrt(selfL1)) * (2.0 * Math.PI)), rhpzFrequency()};
        }
        if (k >= 1.0) {
            return new double[]{esrZero, rhpzFrequency()};
        }
        double m = k * Math.sqrt(selfL1 * selfL2);
        double lIn = selfL1 + m;
        double lOut = selfL2 + m;
        double lr = lIn * lOut / (lIn + lOut);
        double kfeed = vin / (simOptions.limit * lr);
        double dv = duty(vin);
        double loadCurrent = iout + effectiveLoad(vin, iout);
        double vTotal = voutDc + vin + vfDiode;
        double ilBase = 1.0 - dv;
        double slopeFactor = conductionRatio(simOptions, lr) * ilBase / kfeed + 0.5 - dv;
        double ilTerm = slopeFactor / (fsw * lr);
        double ilR = loadCurrent / vTotal;
        double ilLr = ilTerm * dv;
        double cdcilLR = ilLr - ilBase * dv / (fsw * 2.0 * lr);
        double g = simOptions.limit;
        double dutySense = dv * g;
        double senseSum = dutySense * ilTerm + g * (ilR - ilLr);
        return new double[]{esrZero,
                1.0 / (Math.sqrt(senseSum * esrCdc * (m * m - selfL1 * selfL2)
                        / (((cdcilLR - ilR) * dv * g - cdcilLR * dutySense) * (selfL1 - m) - senseSum * m)) * (2.0 * Math.PI)), rhpzFrequency()};
    }

    /**
     * Reports vinMax as this model's maximum.
     */
    @Override
    public final double getMaximum() {
        return vinMax;
    }

    /**
     * Reports iout as this model's minimum.
     */
    @Override
    public final double getMinimum() {
        return iout;
    }
}
