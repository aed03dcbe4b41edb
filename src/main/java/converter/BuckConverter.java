/*
 * Sizes a buck converter from its input voltage range, output voltage, load current, switching
 * frequency and allowed ripple fraction, then reports component stresses, waveforms and a
 * small-signal response. loadProperties reads and checks the inputs. computeAll then derives the
 * minimum inductance and calls recomputeStats, which runs solveSegment at the highest and lowest
 * input voltage and keeps the worst-case currents; the capacitor values and ESR follow from the
 * ripple at those two points. solveSegment writes its results into shared fields that updateStats,
 * freqSweep and the waveform builders read, so it must run right before them. setSweep overrides
 * single values and recalculates what depends on them, and solveStep returns one of two frequency
 * responses chosen by the operating point.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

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
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

/**
 * Every override below reads the same mutable fields, so what it reports is only meaningful after
 * loadProperties has filled the inputs and computeAll has derived the components from them.
 */
final class BuckConverter extends CircuitElement implements ComponentModel, ParameterModel {

    /**
     * Inputs as loadProperties stores them: volts and amperes, fsw in hertz after the kHz input is
     * multiplied by 1000, dImaxFrac as a fraction after the percent input is divided by 100, and
     * vFwd as the diode drop in volts.
     */
    private double vinMin, vinMax, vout, iout, fsw, dImaxFrac, vFwd;
    private double rippleVin, rippleVout;   // allowed input/output ripple (V)
    private double fcLoad;     // frequency for the Zc/Vu readouts (Hz)
    /**
     * indL holds the minimum that computeAll derives; inductance starts equal to it, and only
     * setSweep can change it, never to less than indL.
     */
    private double indL, inductance;  // minimum and chosen inductance (H)
    private double cinValue, coutValue, esrCout;  // capacitances (F, F, Ω)
    /**
     * Worst-case figures that recomputeStats clears and updateStats raises after each solveSegment
     * run; see updateStats for the quantity each one takes. irmsPrimary holds the vinMin ripple as
     * a percentage of iout.
     */
    private double irmsQ, irmsPrimary;
    /**
     * ipkRippleCin and ipkRippleCout hold the peak-to-peak inductor ripple at vinMin and at
     * vinMax, and irmsRippleCout holds the vinMax ripple as a percentage of iout.
     */
    private double ipkRippleCin, irmsRippleCout, ipkRippleCout;
    private double irmsSw, ipkSw, irmsAtMax;
    private double avgD, rmsD, pkD, rippleCinRms, rippleCoutRms;
    /**
     * Input power at vinMin and at vinMax, copied from lossTotal.
     */
    private double sumIn, sumOut;
    // results of the last solveSegment call
    private double lowerBound;
    /**
     * Cin current at the end of the on time, where the inductor reaches its peak.
     */
    private double midBound;
    /**
     * Average switch current, which the Cin waveform also uses as its off-time level.
     */
    private double peakCin;
    /**
     * RMS current of Cin.
     */
    private double esrOut;
    /**
     * Cout current at the inductor's low point and at its peak, both relative to the load current.
     */
    private double qLow, qHigh;
    /**
     * RMS current of Cout.
     */
    private double coutRippleAlt;
    /**
     * Inductor valley and peak current; the valley is zero in discontinuous conduction.
     */
    private double nodeA, nodeB;
    /**
     * RMS switch current.
     */
    private double vmaxQ;
    /**
     * Average switch current, the same value as peakCin.
     */
    private double ipkSwitch;
    /**
     * RMS diode current.
     */
    private double vmaxD;
    /**
     * Average diode current.
     */
    private double ipkDiode;
    /**
     * Peak-to-peak ripple from the continuous-conduction formula, stored even when the
     * discontinuous branch is taken.
     */
    private double dGuess;
    /**
     * RMS inductor current.
     */
    private double rmsL;
    /**
     * Average inductor current, which equals the load current in continuous conduction.
     */
    private double dL1;
    /**
     * Input power: output power plus the diode drop times the diode's average current.
     */
    private double lossTotal;
    /**
     * On time (dutyHigh) and off time (dutyLow) in seconds, which freqSweep uses as switching
     * instants.
     */
    private double dutyLow, dutyHigh;
    /**
     * Idle time in seconds after the diode stops conducting; it is exactly zero in continuous
     * conduction, which is what isCcm tests.
     */
    private double ccmMargin;

    /**
     * Registers the six user inputs with their default text and the minimum and maximum each
     * accepts; Fsw is entered in kHz and dImax in percent, and loadProperties converts both.
     */
    BuckConverter(int index) {
        super(ConverterType.BuckBasic, index);
        AbstractMap inputs = getPropertySet();
        inputs.put("Vinmin", new Message(3, R.string.PwrInVinMin, "10", 0.1, 10000.0));
        inputs.put("Vinmax", new Message(3, R.string.PwrInVinMax, "36", 0.1, 10000.0));
        inputs.put("Vout", new Message(3, R.string.PwrInVout, "5", 0.1, 10000.0));
        inputs.put("Iout", new Message(3, R.string.PwrInIout, "10", 0.001, 500.0));
        inputs.put("Fsw", new Message(3, R.string.PwrConvInFswK, "300", 10.0, 10000.0));
        inputs.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "20", 1.0, 200.0));
    }

    /**
     * Builds the Cin waveform: 21 voltage samples, all at vin, paired with 21 current samples, one
     * for each instant from freqSweep, cycling through the on-time start, on-time end and off-time
     * levels left by the last solveSegment call. All three arrays must keep the same length.
     */
    private WaveformStats buildCinSpec(double vin) {
        double[] real = new double[]{vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin,
                vin, vin, vin, vin, vin, vin, vin, vin, vin, vin};
        double[] imag;
        imag = new double[]{
                lowerBound, lowerBound, midBound, peakCin, peakCin, peakCin, peakCin,
                lowerBound, midBound, peakCin, peakCin, peakCin, peakCin,
                lowerBound, midBound, peakCin, peakCin, peakCin, peakCin,
                lowerBound, midBound};
        return new WaveformStats(freqSweep(), real, imag, describeOperatingPoint(),
                WaveformStats.voltageSummary("Cin", vin, vin),
                WaveformStats.currentSummary("Cin", midBound, peakCin, esrOut, 0));
    }

    /**
     * Builds the Cout waveform at the constant output voltage, switching between the low and high
     * ripple currents left by solveSegment; no vin is needed because those currents already
     * reflect it.
     */
    private WaveformStats buildCoutSpec() {
        double vov = vout;
        double[] real = new double[]{
                vov, vov, vov, vov, vov, vov, vov,
                vov, vov, vov, vov, vov, vov, vov,
                vov, vov, vov, vov, vov, vov, vov};
        double[] imag;
        imag = new double[]{
                qLow, qLow, qHigh, qHigh, qLow,
                qLow, qLow, qLow, qHigh, qHigh,
                qLow, qLow, qLow, qLow, qHigh,
                qHigh, qLow, qLow, qLow, qLow, qHigh};
        return new WaveformStats(freqSweep(), real, imag, describeOperatingPoint(),
                WaveformStats.voltageSummary("Cout", vout, vout),
                WaveformStats.currentSummary("Cout", qLow, qHigh, coutRippleAlt, 0));
    }

    /**
     * In continuous conduction the diode blocks -vin while the switch is on and carries the
     * inductor current between valley and peak at vFwd. In discontinuous conduction its current
     * drops to zero after the off time and its voltage settles at -vout for the idle time.
     */
    private WaveformStats buildDSpec(double vin) {
        double[] real;
        double[] imag;
        // isCcm reflects the ccmMargin of the most recent solveSegment, so solveSegment must first
        // run for this vin, as createParameter does.
        if (isCcm()) {
            real = new double[]{
                    -vin, -vin, -vin, vFwd, vFwd, vFwd, vFwd,
                    -vin, -vin, vFwd, vFwd, vFwd, vFwd,
                    -vin, -vin, vFwd, vFwd, vFwd, vFwd,
                    -vin, -vin};
            imag = new double[]{
                    0, 0, 0, nodeB, nodeA, nodeA, nodeA,
                    0, 0, nodeB, nodeA, nodeA, nodeA,
                    0, 0, nodeB, nodeA, nodeA, nodeA,
                    0, 0};
        } else {
            real = new double[]{
                    -vin, -vin, -vin, vFwd, vFwd, -vout, -vout,
                    -vin, -vin, vFwd, vFwd, -vout, -vout,
                    -vin, -vin, vFwd, vFwd, -vout, -vout,
                    -vin, -vin};
            imag = new double[]{
                    0, 0, 0, nodeB, 0, 0, 0,
                    0, 0, nodeB, 0, 0, 0,
                    0, 0, nodeB, 0, 0, 0,
                    0, 0};
        }
        return new WaveformStats(freqSweep(), real, imag, describeOperatingPoint(),
                WaveformStats.voltageSummary("D1", -vin, vFwd),
                WaveformStats.currentSummary("D1", nodeA, nodeB, vmaxD, ipkDiode));
    }

    /**
     * The inductor sees vin - vout while the switch conducts and -(vFwd + vout) while the diode
     * conducts; for example, vin 36, vout 5 and vFwd 0.05 give +31 V and -5.05 V.
     */
    private WaveformStats buildLSpec(double vin) {
        double lowLeft  = -(vFwd + vout);
        double highLeft = vin - vout;
        double[] real = new double[]{
                highLeft, highLeft, highLeft, lowLeft, lowLeft, lowLeft, lowLeft,
                highLeft, highLeft, lowLeft, lowLeft, lowLeft, lowLeft,
                highLeft, highLeft, lowLeft, lowLeft, lowLeft, lowLeft,
                highLeft, highLeft};
        double[] imag;
        if (isCcm()) {
            imag = new double[]{
                    nodeA, nodeA, nodeB, nodeB, nodeA, nodeA, nodeA, nodeA, nodeB, nodeB,
                    nodeA, nodeA, nodeA, nodeA, nodeB, nodeB,
                    nodeA, nodeA, nodeA, nodeA, nodeB};
        } else {
            // In discontinuous conduction the voltage array is rebuilt so that the idle samples
            // read zero, matching the zero current there.
            real = new double[]{
                    highLeft, highLeft, highLeft, lowLeft, lowLeft, 0, 0,
                    highLeft, highLeft, lowLeft, lowLeft, 0, 0,
                    highLeft, highLeft, lowLeft, lowLeft, 0, 0,
                    highLeft, highLeft};
            imag = new double[]{0, 0, nodeB, nodeB, 0, 0, 0, 0, nodeB, nodeB, 0, 0, 0, 0, nodeB, nodeB, 0, 0, 0, 0, nodeB};
        }
        return new WaveformStats(freqSweep(), real, imag, describeOperatingPoint(),
                WaveformStats.voltageSummary("L1", lowLeft, highLeft),
                WaveformStats.currentSummary("L1", nodeA, nodeB, rmsL, dL1));
    }

    /**
     * The switch sees zero volts while on and vin + vFwd while the diode conducts; in
     * discontinuous conduction the idle samples use vin - vout, the voltage left once the diode
     * stops.
     */
    private WaveformStats buildQSpec(double vin) {
        double qLoopLeft  = vin + vFwd;
        double qLoopRight = vin - vout;
        double[] real;
        double[] imag;
        if (isCcm()) {
            real = new double[]{
                    0, 0, 0, qLoopLeft, qLoopLeft, qLoopLeft, qLoopLeft,
                    0, 0, qLoopLeft, qLoopLeft, qLoopLeft, qLoopLeft,
                    0, 0, qLoopLeft, qLoopLeft, qLoopLeft, qLoopLeft,
                    0, 0};
            imag = new double[]{
                    nodeA, nodeA, nodeB, 0, 0, 0, 0,
                    nodeA, nodeB, 0, 0, 0, 0,
                    nodeA, nodeB, 0, 0, 0, 0,
                    nodeA, nodeB};
        } else {
            real = new double[]{
                    0, 0, 0, qLoopLeft, qLoopLeft, qLoopRight, qLoopRight,
                    0, 0, qLoopLeft, qLoopLeft, qLoopRight, qLoopRight,
                    0, 0, qLoopLeft, qLoopLeft, qLoopRight, qLoopRight,
                    0, 0};
            imag = new double[]{
                    0, 0, nodeB, 0, 0, 0, 0,
                    0, nodeB, 0, 0, 0, 0,
                    0, nodeB, 0, 0, 0, 0,
                    0, nodeB};
        }
        return new WaveformStats(freqSweep(), real, imag, describeOperatingPoint(),
                WaveformStats.voltageSummary("Q1", 0, qLoopLeft),
                WaveformStats.currentSummary("Q1", nodeA, nodeB, vmaxQ, ipkSwitch));
    }

    // no idle time in the switching period means continuous conduction
    private boolean isCcm() {
        // solveSegment sets ccmMargin to exactly 0 in its continuous branch and to the positive
        // idle time otherwise.
        return ccmMargin <= 0;
    }

    /**
     * Folds one solveSegment run into the worst-case fields by keeping the larger value. irmsQ
     * takes the inductor rms, irmsSw the switch rms, avgD and rmsD the diode average and rms, pkD
     * the diode loss (vFwd times the average current), and the two ripple fields the Cin and Cout
     * rms currents.
     */
    private void updateStats() {
        irmsQ = Math.max(irmsQ, rmsL);
        irmsSw = Math.max(irmsSw, vmaxQ);
        // The peak and the ripple span nodeB - nodeA are updated together, so irmsAtMax belongs to
        // the run with the highest peak current.
        if (ipkSw < nodeB) {
            ipkSw = nodeB;
            irmsAtMax = nodeB - nodeA;
        }
        avgD = Math.max(avgD, ipkDiode);
        rmsD = Math.max(rmsD, vmaxD);
        pkD = Math.max(pkD, vFwd * ipkDiode);
        rippleCinRms = Math.max(rippleCinRms, esrOut);
        rippleCoutRms = Math.max(rippleCoutRms, coutRippleAlt);
    }

    /**
     * Evaluates the design at vinMax and then at vinMin with full load current, so the worst-case
     * fields cover both input extremes. With the defaults (36 V and 10 V in, 5 V out, 10 A, 300
     * kHz, 20 %, vFwd 0.05 V), the ripple comes to about 2.0 A at vinMax and 1.16 A at vinMin.
     */
    private void recomputeStats() {
        // The accumulators start at zero so that maxima from an earlier design do not carry over.
        irmsQ = irmsPrimary = ipkRippleCin = irmsRippleCout = ipkRippleCout = 0;
        irmsSw = ipkSw = irmsAtMax = 0;
        avgD = rmsD = pkD = rippleCinRms = rippleCoutRms = 0;
        sumIn = sumOut = 0;

        solveSegment(vinMax, iout);
        sumOut = lossTotal;
        ipkRippleCout = dGuess;
        // Ripple as a percentage of the load: 2.0 A on 10 A gives 20.
        irmsRippleCout = ipkRippleCout * 100 / iout;
        updateStats();

        solveSegment(vinMin, iout);
        sumIn = lossTotal;
        ipkRippleCin = dGuess;
        irmsPrimary = ipkRippleCin * 100 / iout;
        updateStats();

        // Cout is sized from the vinMax ripple, the larger of the two, so that ripple / (8 fsw C)
        // equals the allowed output ripple: 2.0 / (300000 * 8 * 0.05) gives about 16.7 µF.
        coutValue = ipkRippleCout / (fsw * 8.0 * rippleVout);
        // Cin is sized to supply iout for the on time at maximum duty: 10 * 0.5025 / (0.1 *
        // 300000) gives about 168 µF.
        cinValue = iout * dutyCycle(vinMin) / (rippleVin * fsw);
        // esrCout is set to the reactance of Cout at fsw, about 0.032 Ω for 16.7 µF at 300 kHz,
        // which puts the ESR zero reported by getLimits exactly at fsw.
        esrCout = coutReactance();
    }

    /**
     * Computes the steady-state currents for one input voltage and load current in continuous or
     * discontinuous conduction, and stores them in the shared result fields at the end. It reads
     * vout, vFwd, fsw and inductance, so computeAll or setSweep must have set them; loadProperties
     * makes vinMin exceed vout + vFwd, which keeps the voltage differences below positive.
     */
    private void solveSegment(double vin, double currentLevel) {
        final double Vo = vout;
        final double Vf = vFwd;
        final double F  = fsw;
        final double L  = inductance;

        // peak-to-peak inductor ripple current assuming continuous conduction
        double dEffective = (vin - Vo) * (Vo + Vf) / (F * L * (vin + Vf));

        double iValley;
        double iPeak;
        double iAvgQ;
        double iAvgD;
        double iAvgL;
        double irmsQ1;
        double irmsD1;
        double irmsL1;
        double cinOnStart;
        double cinOnEnd;
        double irmsCin;
        double coutLow;
        double coutHigh;
        double irmsCout;
        // Continuous conduction holds while the valley stays at or above zero, that is, while the
        // ripple is at most twice the load current: 2.0 A of ripple at 10 A is continuous, at 0.5
        // A it is not.
        boolean continuous = dEffective <= currentLevel + currentLevel;
        if (continuous) {
            double dD = dutyCycle(vin);
            double offDuty = 1.0 - dD;
            double half = dEffective * 0.5;
            iValley = currentLevel - half;
            iPeak = half + currentLevel;
            // Input current from power balance: output power plus the diode loss over the off
            // fraction, divided by vin.
            double iIn = (Vo * currentLevel + Vf * currentLevel * offDuty) / vin;
            double iMid = (iValley + iPeak) * 0.5;
            iAvgQ = iMid * dD;
            // The ramp mean square from FeedbackTuner is shared by switch, diode and inductor;
            // each is scaled by the fraction of the period in which it conducts.
            double meanSquare = FeedbackTuner.rampMeanSquare(iValley, iPeak);
            irmsQ1 = Math.sqrt(dD * meanSquare);
            irmsD1 = Math.sqrt(offDuty * meanSquare);
            irmsL1 = Math.sqrt(meanSquare);
            iAvgD = iMid * offDuty;
            // During the on time Cin supplies the difference between the input current and the
            // rising inductor current, so its current runs from iIn - iValley down to iIn - iPeak.
            cinOnEnd = iIn - iPeak;
            cinOnStart = iIn - iValley;
            // The off-time part uses the average switch current as a constant level over the off
            // fraction.
            irmsCin = Math.sqrt(FeedbackTuner.rampMeanSquare(cinOnEnd, cinOnStart) * dD + offDuty * iAvgQ * iAvgQ);
            // Cout carries the inductor current minus the load, so it swings by half the ripple on
            // either side of zero.
            coutHigh = iPeak - currentLevel;
            coutLow = iValley - currentLevel;
            irmsCout = Math.sqrt(FeedbackTuner.rampMeanSquare(coutLow, coutHigh));
            // These are times in seconds: duty over fsw for the on time and the rest of the period
            // for the off time.
            dutyHigh = dD / F;
            dutyLow = offDuty / F;
            ccmMargin = 0;
            iAvgL = currentLevel;
        } else {
            // discontinuous conduction: on time, off time and idle time of the period
            double tOn = Math.sqrt(2.0 * currentLevel * L * (Vo + Vf) / (F * (vin - Vo) * (vin + Vf)));
            // Off time from volt-second balance, (vin - Vo) tOn = (Vo + Vf) tOff; the example
            // gives about 2.03 µs, which leaves about 0.98 µs idle in the 3.33 µs period.
            double tOff = (vin + Vf) * tOn / (Vo + Vf) - tOn;
            double tIdle = 1.0 / F - tOn - tOff;
            double onFrac = tOn * F;
            double offFrac = tOff * F;
            double idleFrac = tIdle * F;
            // Peak current at the end of the on-time ramp, about 1.41 A in the example; averaged
            // over the conducting fraction of about 0.71 it returns the 0.5 A load.
            iPeak = (vin - Vo) * tOn / inductance;
            double halfPeak = 0.5 * iPeak;
            // The input current takes the diode loss from the diode's average current, halfPeak
            // times the off fraction.
            cinOnStart = (Vo * currentLevel + Vf * halfPeak * tOff * F) / vin;
            iAvgQ = halfPeak * onFrac;
            double peakSquare = FeedbackTuner.rampMeanSquareFromZero(iPeak);
            irmsQ1 = Math.sqrt(onFrac * peakSquare);
            iAvgD = halfPeak * offFrac;
            irmsD1 = Math.sqrt(offFrac / 3.0) * iPeak;
            double conductFrac = onFrac + offFrac;
            iAvgL = halfPeak * conductFrac;
            irmsL1 = Math.sqrt(conductFrac * peakSquare);
            cinOnEnd = cinOnStart - iPeak;
            irmsCin = Math.sqrt(FeedbackTuner.rampMeanSquare(cinOnEnd, cinOnStart) * onFrac
                    + (offFrac + idleFrac) * iAvgQ * iAvgQ);
            coutHigh = iPeak - currentLevel;
            // Cout delivers the full load while the inductor current is zero, so its low end is
            // -currentLevel.
            coutLow = -currentLevel;
            irmsCout = Math.sqrt(onFrac * FeedbackTuner.rampMeanSquare(coutLow, coutHigh)
                    + offFrac * FeedbackTuner.rampMeanSquare(coutLow, coutHigh) + idleFrac * coutLow * coutLow);
            dutyHigh = tOn;
            dutyLow = tOff;
            // A positive idle time marks discontinuous conduction for isCcm and lengthens the
            // period in freqSweep.
            ccmMargin = tIdle;
            iValley = 0;
        }
        // Input power is output power plus diode conduction loss; recomputeStats reads it as sumIn
        // or sumOut.
        lossTotal = Vo * currentLevel + Vf * iAvgD;
        // Copying into the fields only at the end lets the builders, updateStats and
        // recomputeStats read one consistent set of results from this run.
        lowerBound = cinOnStart;
        midBound = cinOnEnd;
        peakCin = iAvgQ;
        esrOut = irmsCin;
        qLow = coutLow;
        qHigh = coutHigh;
        coutRippleAlt = irmsCout;
        nodeA = iValley;
        nodeB = iPeak;
        vmaxQ = irmsQ1;
        ipkSwitch = iAvgQ;
        dGuess = dEffective;
        rmsL = irmsL1;
        dL1 = iAvgL;
        vmaxD = irmsD1;
        ipkDiode = iAvgD;
    }

    /**
     * Returns a frequency, one twelfth of fsw (25 kHz at 300 kHz), used as the default readout
     * frequency and as the test frequency in getComponent.
     */
    private double cinPeriod() {
        return fsw / 12.0;
    }

    /**
     * Reactance of Cin at fsw, 1 / (2π fsw C); listProperties shows it on the Cin ESR line.
     */
    private double cinReactance() {
        return 1.0 / (fsw * 6.283185307179586 * cinValue);
    }

    /**
     * Builds the static schematic: component symbols with their label and value offsets, grounds
     * under the input capacitor, diode and output capacitor, wires along the rail at y 300, and
     * junction dots where the vertical branches meet it. The names given to the shapes are the
     * ones findProperty and listProperties answer to.
     */
    static ArrayList buildSchematic() {
        ArrayList elements = new ArrayList();
        elements.add(new CompositeShape(275f, 275f, Shape.nMosfet, "Q1",
                -100f, 35f, -70f, 35f));
        elements.add(new CompositeShape(350f, 175f, Shape.diode, "D1",
                25f, 30f, 25f, 10f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 25f, -10f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 25f, -30f)}));
        elements.add(new CompositeShape(50f, 275f, Shape.capacitorVertical, "Cin",
                -40f, 0f, 10f, 0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10f, -40f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10f, -60f)}));
        elements.add(new CompositeShape(625f, 275f, Shape.capacitorVertical, "Cout",
                -55f, 0f, 10f, 0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10f, -40f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10f, -60f)}));
        elements.add(new CompositeShape(625f, 200f, Shape.resistorVertical, "ESRcout",
                20f, -20f, 20f, -40f));
        elements.add(new CompositeShape(450f, 300f, Shape.inductorHorizontal, "L1",
                0f, 20f, 30f, 20f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0f, -30f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0f, -50f)}));
        elements.add(new CompositeShape(50f, 225f, Shape.ground));
        elements.add(new CompositeShape(350f, 125f, Shape.ground));
        elements.add(new CompositeShape(625f, 125f, Shape.ground));
        // Each Line takes its x pair and then its y pair, so this wire runs horizontally from x 0
        // to 200 at y 300.
        elements.add(new Line(new float[]{0f, 200f}, new float[]{300f, 300f}));
        elements.add(new Line(new float[]{300f, 425f}, new float[]{300f, 300f}));
        elements.add(new Line(new float[]{350f, 350f}, new float[]{200f, 300f}));
        elements.add(new Line(new float[]{575f, 725f}, new float[]{300f, 300f}));
        elements.add(new Junction(50f, 300f));
        elements.add(new Junction(350f, 300f));
        elements.add(new Junction(625f, 300f));
        return elements;
    }

    /**
     * Reactance of Cout at fsw; it serves as the default ESR each time Cout or its ripple is
     * changed.
     */
    private double coutReactance() {
        return 1.0 / (fsw * 6.283185307179586 * coutValue);
    }

    /**
     * Evaluates dc (1 + jω/fesr) / ((base - ω² re2) + j(ω im1 - ω³ im3)) at each frequency in
     * hertz, writing into out and returning it; out must be at least as long as freqs. At zero
     * frequency the result is op.limit * rLoad / base.
     */
    private Complex[] acResponseCcm(final double[] freqs, Complex[] out, OperatingPoint op) {
        double deEffective = dutyCycle(vinMin);
        // This is the inductor current slope on the rising edge, scaled by op.limit.
        double deltaI = (vinMin - vout - vFwd) / (op.limit * inductance);
        // fesr is in radians per second, since it divides ω; ω / fesr equals ω C ESR.
        double fesr = 1.0 / (coutValue * esrCout);
        double rLoad = vout / iout;
        double omega2L = 1.0 / (inductance * 3.141592653589793 * 3.141592653589793 * fsw * fsw);

        double dTerm = ((1 - deEffective) * dutyVoltage(op) / deltaI + 0.5 - deEffective) / (fsw * inductance);

        double im1 = coutValue * rLoad + omega2L * rLoad + dTerm * inductance;          // imag linear coeff
        double re2 = dTerm * coutValue * inductance * rLoad + omega2L * inductance;      // real quadratic (negated)
        double im3 = omega2L * coutValue * inductance * rLoad;                             // imag cubic
        double dc = op.limit * rLoad;
        final double base = dTerm * rLoad + 1;

        // Each frequency is converted to angular form inside the loop, while the coefficients are
        // computed once before it.
        for (int i = 0, n = freqs.length; i < n; i++) {
            double omegaR = freqs[i] * 6.283185307179586;
            double omegaR2 = omegaR * omegaR;
            out[i] = new Complex(dc, 0).multiply(1, omegaR / fesr)
                    .divide(base - omegaR2 * re2,
                            omegaR * im1 - omegaR * omegaR2 * im3);
        }
        return out;
    }

    /**
     * Continuous-conduction duty including the diode drop: (5 + 0.05) / (36 + 0.05) gives about
     * 0.140 at vinMax, and 5.05 / 10.05 about 0.502 at vinMin.
     */
    private double dutyCycle(double vin) {
        return (vout + vFwd) / (vin + vFwd);
    }

    /**
     * Scales op.threshold by vout over the product of inductance and op.limit; getUnit shows the
     * result, and the continuous-conduction coefficients use it.
     */
    private double dutyVoltage(OperatingPoint op) {
        return op.threshold * vout / (inductance * op.limit);
    }

    /**
     * Returns the load resistance at the edge of continuous conduction at vinMax, 2 L fsw / (1 -
     * D): 2 * 7.24 µH * 300 kHz / 0.860 gives about 5.05 Ω, so vout / R is about 0.99 A, half of
     * the 2.0 A ripple.
     */
    private double minLoadDuty() {
        return inductance * 2 * fsw / (1 - dutyCycle(vinMax));
    }

    private double outputPower() {
        return vout * iout;
    }

    /**
     * Switch voltage stress: vinMax plus the diode drop while the diode conducts.
     */
    private double maxVoltageQ() {
        return vinMax + vFwd;
    }

    // switching instants of three periods, each edge bracketed by a small offset
    private double[] freqSweep() {
        // eps puts a sample on each side of every edge, so step changes in the waveforms are drawn
        // nearly vertical; the 21 times here fix the length of every array the builders pass
        // alongside them.
        double eps = 1.0e-9;
        double offEnd = dutyHigh + dutyLow;
        // In continuous conduction ccmMargin is zero, so offEnd and period coincide and the idle
        // interval collapses.
        double period = ccmMargin + offEnd;
        double twoPeriods = period + period;
        double secondOn = period + dutyHigh;
        double secondOff = secondOn + dutyLow;
        double thirdOn = twoPeriods + dutyHigh;
        double thirdOff = thirdOn + dutyLow;
        double threePeriods = twoPeriods + period;
        return new double[]{0, eps, dutyHigh - eps, dutyHigh + eps,
                offEnd - eps, offEnd + eps,
                period - eps, period + eps,
                secondOn - eps, secondOn + eps,
                secondOff - eps, secondOff + eps,
                twoPeriods - eps, twoPeriods + eps,
                thirdOn - eps, thirdOn + eps,
                thirdOff - eps, thirdOff + eps,
                threePeriods - eps, threePeriods + eps,
                threePeriods + dutyHigh - eps};
    }

    /**
     * Formats the duty as the on time times fsw in percent, followed by the on, off and idle times
     * and the period; about 0.467 µs on at 300 kHz shows as 14 %.
     */
    private String describeOperatingPoint() {
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5,
                UnitFormatter.formatPercentPlain(dutyHigh * fsw * 100),
                UnitFormatter.formatSeconds(dutyHigh), UnitFormatter.formatSeconds(dutyLow), UnitFormatter.formatSeconds(ccmMargin),
                UnitFormatter.formatSeconds(1 / fsw));
    }

    /**
     * Evaluates dc (1 + jω C ESR) / ((1 - ω² L C) + jω iout L / vout) at each frequency in hertz;
     * at zero frequency it equals vinMin / op.scale.
     */
    private Complex[] acResponseDcm(final double[] freqs, Complex[] out, OperatingPoint op) {
        double fesr = 1.0 / (esrCout * coutValue);
        double dc = vinMin / op.scale;
        double loadTerm = iout * inductance / vout;
        double im1 = inductance * coutValue;

        for (int i = 0, n = freqs.length; i < n; i++) {
            double omegaR = freqs[i] * 6.283185307179586;
            out[i] = new Complex(dc, dc * omegaR / fesr)
                    .divide(1.0 - omegaR * omegaR * im1, omegaR * loadTerm);
        }
        return out;
    }

    /**
     * op.enabled selects acResponseDcm and otherwise acResponseCcm; both fill and return out.
     */
    @Override
    public final Complex[] solveStep(OperatingPoint op, final double[] freqs, Complex[] out) {
        return op.enabled ? acResponseDcm(freqs, out, op) : acResponseCcm(freqs, out, op);
    }

    @Override
    public final String[] getNodeNames(OperatingPoint op) {
        return new String[]{"Fz.esr"};
    }

    /**
     * Evaluates the response at fsw / 12 and takes the reciprocal of its magnitude, then uses
     * three quarters of the frequency from getInitialValues. With op.enabled, two further values
     * are passed: fsw / 4, and that frequency again with fsw / 2.
     */
    @Override
    public final Characteristics getComponent(OperatingPoint op) {
        double period = cinPeriod();
        double maxValue = 1.0 / solveStep(op, new double[]{period}, new Complex[1])[0].abs();
        double voltage = getInitialValues(op)[0] * 0.75;
        if (op.enabled) {
            return new Characteristics(period, maxValue, voltage, fsw * 0.25, voltage, fsw * 0.5);
        }
        return new Characteristics(period, maxValue, voltage, fsw * 0.25);
    }

    /**
     * The enabled text adds op.scale; the other adds op.limit, op.threshold as a percentage, and
     * dutyVoltage.
     */
    @Override
    public final String getUnit(OperatingPoint op) {
        if (op.enabled) {
            return TheApp.formatString(R.string.PwrLblVMDescr4,
                    TheApp.loadString(R.string.PwrLblCCM), UnitFormatter.formatVolt(vinMin),
                    UnitFormatter.formatAmpere(iout), UnitFormatter.formatVolt(op.scale));
        }
        return TheApp.formatString(R.string.PwrLblCMDescr6,
                TheApp.loadString(R.string.PwrLblCCM), UnitFormatter.formatVolt(vinMin),
                UnitFormatter.formatAmpere(iout), UnitFormatter.formatAmpere(op.limit),
                UnitFormatter.formatPercentPlain(op.threshold * 100), UnitFormatter.formatVolt(dutyVoltage(op)));
    }

    @Override
    public final double getMinimum() {
        return iout;
    }

    /**
     * Returns a Component for each name setSweep handles, plus Q1, which setSweep does not handle;
     * any other name gives null.
     */
    @Override
    public final Component findProperty(String name, boolean debug) {
        switch (name) {
            case "Q1":
                return new Component(this, name, -48, TheApp.loadString(R.string.LblMOSFET))
                        .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(maxVoltageQ()))
                        .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsSw))
                        .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipkSw))
                        .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(irmsAtMax));
            case "D1":
                return new Component(this, name, -11, vFwd, vFwd);
            case "L1":
                // For L1 both the minimum indL and the current inductance are passed.
                return new Component(this, name, 8, indL, inductance);
            case "Cin":
                return new Component(this, name, 5, cinValue, cinValue);
            case "Cout":
                return new Component(this, name, 5, coutValue, coutValue);
            case "Ri":
                return new Component(this, name, TheApp.loadString(R.string.PwrLblRippleV), -11, rippleVin, rippleVin);
            case "Ro":
                return new Component(this, name, TheApp.loadString(R.string.PwrLblRippleV), -11, rippleVout, rippleVout);
            // Zc and Vu share fcLoad, so setting either one moves both readouts.
            case "Zc":
            case "Vu":
                return new Component(this, name, TheApp.loadString(R.string.PwrLblFc), -18, fcLoad, fcLoad);
            case "ESRcout":
                return new Component(this, name, 1, esrCout, esrCout);
            default:
                return null;
        }
    }

    /**
     * Builds the readouts shown on the schematic: component summaries with detail lines, then text
     * entries whose names match the TextLabel keys added in listChildren.
     */
    @Override
    public final ArrayList listProperties(boolean debug) {
        ArrayList list = new ArrayList();
        // The Q1 summary gives worst-case voltage, rms current and peak current, separated by
        // slashes.
        String sw = UnitFormatter.formatVolt(vinMax + vFwd) + "/" + UnitFormatter.formatAmpere(irmsSw) + "/" + UnitFormatter.formatAmpere(ipkSw);
        list.add(new Component(this, "Q1", 46, sw)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(maxVoltageQ()))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsSw))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipkSw))
                .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(irmsAtMax)));
        sw = UnitFormatter.formatVolt(vinMax + vFwd) + "/" + UnitFormatter.formatAmpere(avgD) + "/" + UnitFormatter.formatAmpere(ipkSw);
        list.add(new Component(this, "D1", 43, sw)
                .addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(vFwd))
                .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(vinMax + vFwd))
                .addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(avgD))
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(rmsD))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipkSw))
                .addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(pkD)));
        // Cin's rated voltage adds half the allowed input ripple to vinMax.
        list.add(new Component(this, "Cin", 5, cinValue, cinValue)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vinMax + rippleVin * 0.5))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(rippleCinRms))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(cinReactance())));
        list.add(new Component(this, "Cout", 5, coutValue, coutValue)
                .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vout + rippleVout * 0.5))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(rippleCoutRms))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(esrCout)));
        list.add(new Component(this, "L1", 8, indL, inductance)
                .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(irmsQ))
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(ipkSw)));
        sw = UnitFormatter.formatVolt(vinMin) + "…" + UnitFormatter.formatVolt(vinMax);
        list.add(new Component(this, "Vi", -49, sw));
        // Input current range as power over voltage: with the defaults, about 50.25 W / 10 V = 5.0
        // A at vinMin and 50.43 W / 36 V = 1.4 A at vinMax.
        sw = UnitFormatter.formatAmpere(sumIn / vinMin) + "…" + UnitFormatter.formatAmpere(sumOut / vinMax);
        list.add(new Component(this, "Ii", -49, sw));
        sw = UnitFormatter.formatWatt(sumIn) + "…" + UnitFormatter.formatWatt(sumOut);
        list.add(new Component(this, "Pi", -49, sw));
        sw = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(rippleVin));
        list.add(new Component(this, "Ri", -49, sw));
        sw = UnitFormatter.formatVolt(vout);
        list.add(new Component(this, "Vo", -49, sw));
        sw = UnitFormatter.formatAmpere(iout);
        list.add(new Component(this, "Io", -49, sw));
        sw = UnitFormatter.formatWatt(outputPower());
        list.add(new Component(this, "Po", -49, sw));
        sw = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(rippleVout));
        list.add(new Component(this, "Ro", -49, sw));
        // The impedance and load-step readouts both use fcLoad, which computeAll resets to fsw /
        // 12.
        double fc = fcLoad;
        String freqStr = UnitFormatter.formatHertz(fc);
        sw = String.format("%s @ %s", UnitFormatter.formatResistance(FeedbackTuner.outputImpedance(fc, coutValue, esrCout)), freqStr);
        list.add(new Component(this, "Zc", -49, sw));
        sw = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(fc, iout, coutValue, esrCout)),
                UnitFormatter.formatAmpere(iout), freqStr);
        list.add(new Component(this, "Vu", -49, sw));
        sw = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw));
        list.add(new Component(this, "Fsw", -49, sw));
        sw = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1 / fsw));
        list.add(new Component(this, "T", -49, sw));
        // Minimum duty occurs at vinMax and maximum duty at vinMin, with on and off times in
        // seconds from D / fsw and (1 - D) / fsw.
        double D = dutyCycle(vinMax);
        sw = TheApp.formatString(R.string.PwrConvSchDCmin3, UnitFormatter.formatPercentPlain(D * 100),
                UnitFormatter.formatSeconds(D / fsw), UnitFormatter.formatSeconds((1 - D) / fsw));
        list.add(new Component(this, "Dmin", -49, sw));
        D = dutyCycle(vinMin);
        sw = TheApp.formatString(R.string.PwrConvSchDCmax3, UnitFormatter.formatPercentPlain(100 * D),
                UnitFormatter.formatSeconds(D / fsw), UnitFormatter.formatSeconds((1 - D) / fsw));
        list.add(new Component(this, "Dmax", -49, sw));
        // Ripple at vinMin comes first, then at vinMax, followed by each as a percentage of iout.
        sw = TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmpere(ipkRippleCin),
                UnitFormatter.formatAmpere(ipkRippleCout), UnitFormatter.formatPercentPlain(irmsPrimary), UnitFormatter.formatPercentPlain(irmsRippleCout));
        list.add(new Component(this, "Ir", -49, sw));
        return list;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1, 1}, {1, 1}, {1, 1}};
    }

    /**
     * Shows the duty range with the vinMax value first, then the critical load from minLoadDuty as
     * a resistance and as the matching current vout / R.
     */
    @Override
    public final ArrayList listElements(boolean debug) {
        ArrayList list = new ArrayList();
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(R.string.PwrConvCCM)));
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty),
                TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatScientific(dutyCycle(vinMax)),
                        UnitFormatter.formatScientific(dutyCycle(vinMin)))));
        double d = minLoadDuty();
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad),
                UnitFormatter.formatResistance(d) + " / " + UnitFormatter.formatAmpere(vout / d)));
        return list;
    }

    /**
     * Starts from the schematic and adds the plots, a framed area and text labels; each label's
     * text is the key of an entry from listProperties.
     */
    @Override
    public final ArrayList listChildren(boolean debug) {
        ArrayList childList = buildSchematic();
        FeedbackTuner.plotVoltageDrop(childList, 200f, 350f);
        FeedbackTuner.plotCurrentDelay(childList, 200f, 125f);
        FeedbackTuner.plotSettling(childList, 450f, 350f);
        childList.add(new Line(Shape.colorFrame, new float[]{675f, 725f}, new float[]{15f, 15f}));
        childList.add(new Line(Shape.colorFrame, new float[]{675f, 725f}, new float[]{-10f, -10f}));
        FeedbackTuner.plotSettling(childList, 600f, -10f);
        childList.add(new TextLabel("Vi", 0f, 350f));
        childList.add(new TextLabel("Ii", 0f, 330f));
        childList.add(new TextLabel("Pi", 0f, 310f));
        childList.add(new TextLabel("Ri", 0f, 150f));
        childList.add(new TextLabel("Vo", 625f, 350f));
        childList.add(new TextLabel("Io", 625f, 330f));
        childList.add(new TextLabel("Po", 625f, 310f));
        childList.add(new TextLabel("Zc", 610f, 125f, 1));
        childList.add(new TextLabel("Vu", 725f, 50f, 1));
        childList.add(new TextLabel("Ro", 725f, 25f, 1));
        childList.add(new TextLabel("Fsw", 50f, 100f));
        childList.add(new TextLabel("T", 50f, 75f));
        childList.add(new TextLabel("Dmin", 50f, 25f));
        childList.add(new TextLabel("Dmax", 50f, 0f));
        childList.add(new TextLabel("Ir", 50f, -25f));
        return childList;
    }

    /**
     * Derives the minimum inductance for the allowed ripple at vinMax, where ripple is largest: L
     * = (vinMax - vout) D / (fsw dImaxFrac iout), so 31 * 0.140 / (300000 * 0.2 * 10) gives about
     * 7.24 µH. This replaces any inductance chosen through setSweep, then recomputes the stresses
     * and capacitors and resets fcLoad to fsw / 12.
     */
    @Override
    public final void computeAll(double[] xSaved, double[] phiSaved, double[] xoSaved) {
        double d = dutyCycle(vinMax);
        indL = inductance = (vinMax - vout) * d / (fsw * dImaxFrac * iout);
        recomputeStats();
        fcLoad = cinPeriod();
    }

    @Override
    public final String[] getNames() {
        return new String[]{"Q1", "D1", "L1", "Cout", "Cin"};
    }

    /**
     * Rejects every direct value change; values change only through setSweep.
     */
    @Override
    public final void setValue(String name, double value) throws CalcException {
        throw new CalcException();
    }

    @Override
    public final String[] getValueLabels(OperatingPoint op) {
        return op.enabled ? new String[]{"Fdp"} : new String[]{"Fp"};
    }

    /**
     * Replaces one design value by name and recomputes what depends on it; non-positive values are
     * rejected first, and names with no case are ignored.
     */
    @Override
    public final void setSweep(String name, double valDouble, double[] x, double[] phi, double[] xo) throws CalcException {
        if (valDouble <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "D1":
                // The diode drop must leave vinMin - vFwd above vout, the same rule loadProperties
                // enforces; computeAll then rebuilds everything, including a new minimum
                // inductance.
                if (vinMin - valDouble <= vout) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vinMin - vout)));
                }
                vFwd = valDouble;
                computeAll(x, phi, xo);
                break;
            case "L1":
                // Inductance may only be set at or above the computed minimum; recomputeStats then
                // resizes both capacitors and resets esrCout.
                if (valDouble < indL) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(indL)));
                }
                inductance = valDouble;
                recomputeStats();
                break;
            case "Cin":
                cinValue = valDouble;
                // A new Cin sets the input ripple it yields, the inverse of the sizing formula in
                // recomputeStats.
                rippleVin = iout * dutyCycle(vinMin) / (cinValue * fsw);
                break;
            case "Cout":
                coutValue = valDouble;
                // A new Cout yields the output ripple from the vinMax ripple current, and esrCout
                // resets to the reactance at fsw, replacing any ESR set earlier.
                rippleVout = ipkRippleCout / (fsw * 8 * valDouble);
                esrCout = coutReactance();
                break;
            case "ESRcout":
                esrCout = valDouble;
                break;
            case "Ri":
                // Input ripple must stay below half of vinMin; vinMin 10 V allows anything under 5
                // V.
                if (valDouble >= vinMin * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatVolt(vinMin * 0.5)));
                }
                rippleVin = valDouble;
                cinValue = iout * dutyCycle(vinMin) / (rippleVin * fsw);
                break;
            case "Zc":
            case "Vu":
                fcLoad = valDouble;
                break;
            case "Ro":
                if (valDouble >= vout * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vout * 0.5)));
                }
                rippleVout = valDouble;
                coutValue = ipkRippleCout / (fsw * 8 * valDouble);
                esrCout = coutReactance();
                break;
        }
    }

    @Override
    public final double getStep() {
        return vinMin;
    }

    @Override
    public final void sweepAll(double[] x, double[] phi, double[] xo) {
    }

    /**
     * Reads the six inputs, converting dImax from percent and Fsw from kHz, and sets default
     * ripple limits of 1 % of vout and of vinMin. It must run before computeAll.
     */
    @Override
    public final void loadProperties(ParamMap propertyText) throws CalcException {
        vinMin = propertyText.getDouble("Vinmin");
        vinMax = propertyText.getDouble("Vinmax");
        vout = propertyText.getDouble("Vout");
        iout = propertyText.getDouble("Iout");
        dImaxFrac = propertyText.getDouble("dImax") / 100.0;
        fsw = propertyText.getDouble("Fsw") * 1000.0;
        // A diode drop is chosen only when none is set yet: 0.5 V, or 0.05 V when the load is 3 A
        // or more; a value set through setSweep is kept across a reload.
        if (vFwd <= 0) {
            vFwd = 0.5;
            if (iout >= 3.0) {
                vFwd = 0.05;
            }
        }
        rippleVout = vout * 0.01;
        // Swapping reversed inputs keeps vinMin as the lower bound, which the ripple default and
        // the check below rely on.
        if (vinMin > vinMax) {
            double t = vinMax;
            vinMax = vinMin;
            vinMin = t;
        }
        rippleVin = vinMin * 0.01;
        // Throws when vout is not below vinMin - vFwd; vinMin 5 V with vFwd 0.5 V rejects a vout
        // of 4.5 V or more.
        if (vinMin - vFwd <= vout) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVoutMustBeLess1, UnitFormatter.formatVolt(vinMin - vFwd)));
        }
    }

    /**
     * Returns one frequency in hertz. With op.enabled it is the LC resonance 1 / (2π√(LC)), about
     * 14.5 kHz for 7.24 µH and 16.7 µF; otherwise it is base / (2π im1), using the same
     * coefficients as acResponseCcm, where that response's first-order denominator term equals
     * base.
     */
    @Override
    public final double[] getInitialValues(OperatingPoint op) {
        if (op.enabled) {
            return new double[]{1.0 / (Math.sqrt(inductance * coutValue) * 6.283185307179586)};
        }
        double deEffective = dutyCycle(vinMin);
        double deltaI = (vinMin - vout - vFwd) / (op.limit * inductance);
        double rLoad = vout / iout;
        double omega2L = 1.0 / (inductance * 3.141592653589793 * 3.141592653589793 * fsw * fsw);
        double dTerm = ((1 - deEffective) * dutyVoltage(op) / deltaI + 0.5 - deEffective) / (fsw * inductance);
        double den = dTerm * rLoad + 1;
        double omegaRoot = (coutValue * rLoad + omega2L * rLoad + dTerm * inductance) * 6.283185307179586;
        return new double[]{1.0 / (omegaRoot / den)};
    }

    /**
     * Solves the operating point for the given input voltage and current, then returns the
     * waveform for the named part; an unknown name gives an empty WaveformStats. It overwrites the
     * shared solveSegment fields but leaves the worst-case summary unchanged.
     */
    @Override
    public final WaveformStats createParameter(String point, double vin, double current1) {
        solveSegment(vin, current1);
        switch (point) {
            case "D1":
                return buildDSpec(vin);
            case "L1":
                return buildLSpec(vin);
            case "Q1":
                return buildQSpec(vin);
            case "Cin":
                return buildCinSpec(vin);
            case "Cout":
                return buildCoutSpec();
        }
        return new WaveformStats();
    }

    /**
     * ESR zero of Cout, 1 / (2π C ESR); with esrCout at its default reactance this equals fsw
     * exactly.
     */
    @Override
    public final double[] getLimits(OperatingPoint op) {
        return new double[]{1.0 / (coutValue * 6.283185307179586 * esrCout)};
    }

    @Override
    public final double getMaximum() {
        return vinMax;
    }

    /**
     * One percent of the load current, 0.1 A for the default 10 A.
     */
    @Override
    public final double getNominal() {
        return iout * 0.01;
    }

}
