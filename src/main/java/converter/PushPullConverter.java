/*
 * Sizes a push-pull DC-DC converter with two primary switches, two output diodes, one output
 * inductor and input and output capacitors, and models its waveforms and control-loop response.
 * loadProperties reads the entered ratings. computeAll derives the turns ratio and the transformer
 * and inductor values. recalculate then runs solveDuty at high and then low input, keeps
 * worst-case stresses in the max fields, and sizes Cin and Cout. setSweep overrides one value and
 * reruns what depends on it, while listProperties and findProperty report the results.
 * createParameter re-solves one point and builds 21-sample waveforms from the fields solveDuty
 * writes, and loadProperties must run before computeAll.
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

final class PushPullConverter extends CircuitElement implements ComponentModel, ParameterModel {
   /**
    * The four winding labels are formatted once, when the class loads. They are both entries in
    * getNames and the keys that createParameter compares with equals to pick q1ShortBranch,
    * q2ShortBranch, d1ShortBranch or d2ShortBranch.
    */
   private static final String q1Label = TheApp.formatString(R.string.LblTrPr1, "1");
   private static final String d1Label = TheApp.formatString(R.string.LblTrSec1, "1");
   private static final String q2Label = TheApp.formatString(R.string.LblTrPr1, "2");
   private static final String d2Label = TheApp.formatString(R.string.LblTrSec1, "2");
   /**
    * Design inputs, set by loadProperties. That method leaves vinMin no greater than vinMax.
    */
   private double vinMin;
   private double vinMax;
   private double vout;
   private double iout;
   /**
    * Switching frequency in hertz. loadProperties multiplies the entered kHz value by 1000, so the
    * default 200 becomes 200000.
    */
   private double fsw;
   /**
    * Stored as fractions, because the entered percentages are divided by 100. The default DC of 46
    * becomes 0.46, which computeAll turns into the per-switch duty at vinMin.
    */
   private double dImagRatio;
   private double dImaxRatio;
   private double dcRatio;
   /**
    * Diode forward drop in volts. loadProperties only defaults it while it is not positive, and
    * setSweep on D1 or D2 accepts only values below 3 V.
    */
   private double vForward;
   private double vinRipple;
   private double voutRipple;
   /**
    * Frequency for the Zc and Vu readouts. computeAll sets it to timeStep(), and setSweep on Vu or
    * Zc overrides it.
    */
   private double zOut;
   /**
    * turnsMax is the ratio computed by computeAll and also the upper limit setSweep allows for TR.
    * turnsRatio is the ratio in use, primary over secondary, so the secondary sees vin /
    * turnsRatio.
    */
   private double turnsMax;
   private double turnsRatio;
   /**
    * t1Inductance is the minimum transformer inductance for the current turns ratio.
    * t1SecInductance is the value solveDuty uses, and setSweep refuses a T1 value below the
    * minimum.
    */
   private double t1Inductance;
   private double t1SecInductance;
   /**
    * lOutPrimary is the output inductance that gives dImaxRatio × iout ripple at vinMax. lOut is
    * the inductance actually used, and setSweep refuses an L1 value below lOutPrimary.
    */
   private double lOutPrimary;
   private double lOut;
   private double cinValue;
   private double coutValue;
   /**
    * ESR for the output-capacitor zero. recalculate and the Ro sweep set it equal to Cout's
    * reactance at fsw.
    */
   private double esrCout;
   /**
    * maxCinEsr holds the largest magCurrentPeak and maxCoutEsr the largest magCurrentPct seen by
    * updateMaxima. listProperties shows them under Im, as amperes and as a percentage.
    */
   private double maxCinEsr;
   private double maxCoutEsr;
   private double maxPrimaryRms;
   /**
    * Inductor ripple in amperes and as a percentage of iout. recalculate records the lowLine
    * values at vinMin and the highLine values at vinMax.
    */
   private double lowLineRipple;
   private double lowLineRippleMaxPct;
   private double highLineRipple;
   private double highLinePct;
   private double maxSwitchRms;
   /**
    * maxRippleAtPeak is the switch peak minus valley from the same solveDuty run that set
    * maxSwitchPeak.
    */
   private double maxSwitchPeak;
   private double maxRippleAtPeak;
   private double maxD1Avg;
   private double maxD1Rms;
   private double maxD1Peak;
   private double maxD1Power;
   private double maxCinRipple;
   private double maxCoutRipple;
   /**
    * Input power (totalDrop) at vinMin and at vinMax respectively. listProperties divides each by
    * its own input voltage to show the input current range.
    */
   private double inputRippleSum;
   private double outputRippleSum;

   /**
    * Per-operating-point results. Every solveDuty call overwrites all of them, and the waveform
    * builders and updateMaxima read them.
    */
   private double onTime;
   private double offTime;
   private double diodeAvg;
   private double loadCurrent;
   private double idleTime;
   private double inductorRipple;
   private double inputAvg;
   private double coutRms;
   private double cinCurrentEnd;
   private double cinRms;
   private double cinCurrentStart;
   private double switchValley;
   private double switchPeak;
   private double switchRms;
   private double switchAvg;
   private double inductorValley;
   private double inductorPeak;
   private double freewheelEndActive;
   /**
    * The diode current split during the off-time. freewheelStartActive plus freewheelStartOther
    * equals the inductor peak, and in continuous mode freewheelEndActive plus freewheelEndOther
    * equals the valley.
    */
   private double freewheelDifference;
   private double freewheelEndOther;
   private double freewheelStartOther;
   private double freewheelStartActive;
   private double inductorRms;
   private double diodeRms;
   private double magCurrentPeak;
   private double magCurrentPct;
   private double coutCurrentValley;
   private double coutCurrentPeak;
   /**
    * dropTerm is the combined diode conduction loss, vForward × load. totalDrop is the input
    * power, vout × load plus that loss.
    */
   private double dropTerm;
   private double totalDrop;

   /**
    * Every numeric field starts at 0, so vForward is non-positive and the first loadProperties
    * call supplies its default. The keys put here are the ones loadProperties reads back. DC's
    * upper argument is 49.99: at vinMin the on-time is dcRatio / fsw and the off-time is half a
    * period minus that, so 50% would leave no off-time.
    */
   PushPullConverter(int id) {
      super(ConverterType.PushPullBasic, id);
      this.vinMin = this.vinMax = this.vout = this.iout = this.fsw = this.dImagRatio = this.dImaxRatio = this.dcRatio = this.vForward = this.vinRipple = this.voutRipple = this.zOut = this.turnsMax = this.turnsRatio = this.t1Inductance = this.t1SecInductance = this.lOutPrimary = this.lOut = this.cinValue = this.coutValue = this.esrCout = this.maxCinEsr = this.maxCoutEsr = this.maxPrimaryRms = this.lowLineRipple = this.lowLineRippleMaxPct = this.highLineRipple = this.highLinePct = this.maxSwitchRms = this.maxSwitchPeak = this.maxRippleAtPeak = this.maxD1Avg = this.maxD1Rms = this.maxD1Peak = this.maxD1Power = this.maxCinRipple = this.maxCoutRipple = this.inputRippleSum = this.outputRippleSum = 0.0;
      AbstractMap params = this.getPropertySet();
      params.put("Vinmin", new Message(3, R.string.PwrInVinMin, "6", 0.1, 10000.0));
      params.put("Vinmax", new Message(3, R.string.PwrInVinMax, "16", 0.1, 10000.0));
      params.put("Vout", new Message(3, R.string.PwrInVout, "50", 0.1, 10000.0));
      params.put("Iout", new Message(3, R.string.PwrInIout, "6", 0.001, 500.0));
      params.put("Fsw", new Message(3, R.string.PwrConvInFswK, "200", 10.0, 10000.0));
      params.put("DC", new Message(3, R.string.PwrConvInDCmax, "46", 1.0, 49.99));
      params.put("dImag", new Message(3, R.string.PwrConvInImag, "6", 0.01, 50.0));
      params.put("dImax", new Message(3, R.string.PwrConvInMaxDInd, "40", 1.0, 200.0));
   }

   /**
    * One twelfth of the switching frequency, used as the loop crossover in getComponent and as the
    * default zOut. A 200 kHz switching frequency gives about 16.7 kHz.
    */
   private double timeStep() {
      return this.fsw / 12.0;
   }

   /**
    * Returns (vout + 2·vForward) × current / vin; recalculate and the Ri sweep divide this by
    * 2·ripple·fsw to size Cin. With the defaults at 6 V and 6 A it is 50.1 × 6 / 6 = 50.1. With 60
    * mV of ripple at 200 kHz, Cin comes out near 2.09 mF.
    */
   private double voltSecondInductance(double vin, double current) {
      return (this.vout + this.vForward + this.vForward) * current / vin;
   }

   /**
    * Reactance of Cin at fsw, which listProperties shows as Cin's ESR. For 2.09 mF at 200 kHz it
    * is about 0.38 mΩ.
    */
   private double cinReactance() {
      return 1.0 / (6.283185307179586 * this.fsw * this.cinValue);
   }

   /**
    * Reactance of Cout at fsw. When esrCout is set to this value, the ESR zero 1/(2π·Cout·ESR)
    * lands exactly at fsw, which is what getLimits reports.
    */
   private double coutReactance() {
      return 1.0 / (6.283185307179586 * this.fsw * this.coutValue);
   }

   /**
    * Per-switch duty as a fraction of the full period. Each switch conducts once per period for
    * turnsRatio·(vout+vForward)/(2·vin·fsw). With the defaults it is 0.46 at 6 V and 0.1725 at 16
    * V.
    */
   private double dutyCycle(double vin) {
      return this.turnsRatio * (this.vout + this.vForward) / (vin + vin);
   }

   /**
    * Uses point.threshold and point.limit straight from the operating point. A zero current or zero
    * lOut gives an infinite result.
    */
   private double rippleRatio(OperatingPoint point) {
      return point.threshold * this.vout / (point.limit * this.turnsRatio * this.lOut);
   }

   /**
    * Reverse voltage each output diode blocks: twice vinMax, reflected to the secondary. With the
    * defaults, 2 × 16 / 0.1103 ≈ 290 V.
    */
   private double vinPeakRatio() {
      return (this.vinMax + this.vinMax) / this.turnsRatio;
   }

   /**
    * Switch blocking voltage: the off switch sees twice the input, so 32 V for a 16 V maximum.
    */
   private double vinPeak() {
      return this.vinMax + this.vinMax;
   }

   /**
    * Load resistance at which the high-line ripple valley reaches zero; vout divided by this value
    * is exactly half the vinMax ripple. With the defaults, 4·200000·50·34.1 µH·16 / (50.05·10.48)
    * ≈ 41.7 Ω, so 1.2 A, half of the 2.4 A ripple.
    */
   private double minLoadResistance() {
      double vmax = this.vinMax;
      return 4.0 * this.fsw * this.vout * this.lOut * vmax / ((this.vout + this.vForward) * (vmax - (this.vout + this.vForward) * this.turnsRatio));
   }

   /**
    * 50 V × 6 A = 300 W with the defaults.
    */
   private double outputPower() {
      return this.vout * this.iout;
   }

   /**
    * Refers t1SecInductance to the secondary by dividing by turnsRatio squared. listProperties
    * shows it with a "2×" prefix, the same as the primary value.
    */
   private double secondaryInductance() {
      return this.t1SecInductance / (this.turnsRatio * this.turnsRatio);
   }

   /**
    * Only meaningful after solveDuty has run. The idle time is 0 in continuous mode.
    */
   private boolean isContinuous() {
      return this.idleTime <= 0.0;
   }

   /**
    * Folds the fields from the latest solveDuty into the running worst-case values; recalculate
    * zeroes them and calls this after each of its two runs. maxSwitchPeak uses a strict
    * comparison, so maxRippleAtPeak stays paired with the run that set the peak. On a tie the
    * vinMax run, which comes first, keeps it.
    */
   private void updateMaxima() {
      this.maxCinEsr = Math.max(this.maxCinEsr, this.magCurrentPeak);
      this.maxCoutEsr = Math.max(this.maxCoutEsr, this.magCurrentPct);
      this.maxPrimaryRms = Math.max(this.maxPrimaryRms, this.inductorRms);
      this.maxSwitchRms = Math.max(this.maxSwitchRms, this.switchRms);
      if (this.maxSwitchPeak < this.switchPeak) {
         this.maxSwitchPeak = this.switchPeak;
         this.maxRippleAtPeak = this.switchPeak - this.switchValley;
      }

      this.maxD1Avg = Math.max(this.maxD1Avg, this.diodeAvg);
      this.maxD1Rms = Math.max(this.maxD1Rms, this.diodeRms);
      this.maxD1Peak = Math.max(this.maxD1Peak, this.inductorPeak);
      this.maxD1Power = Math.max(this.maxD1Power, this.dropTerm);
      this.maxCinRipple = Math.max(this.maxCinRipple, this.cinRms);
      this.maxCoutRipple = Math.max(this.maxCoutRipple, this.coutRms);
   }

   /**
    * Order matters here. The vinMax run comes first so that highLineRipple is known before Cout is
    * sized, and esrCout is read from coutReactance only after coutValue changes. The vinMin run is
    * last, so the per-point fields are left at the low-line, full-load point.
    */
   private void recalculate() {
      this.maxCinEsr = 0.0;
      this.maxCoutEsr = 0.0;
      this.maxPrimaryRms = 0.0;
      this.lowLineRipple = 0.0;
      this.lowLineRippleMaxPct = 0.0;
      this.highLineRipple = 0.0;
      this.highLinePct = 0.0;
      this.maxSwitchRms = 0.0;
      this.maxSwitchPeak = 0.0;
      this.maxRippleAtPeak = 0.0;
      this.maxD1Avg = 0.0;
      this.maxD1Rms = 0.0;
      this.maxD1Peak = 0.0;
      this.maxD1Power = 0.0;
      this.maxCinRipple = 0.0;
      this.maxCoutRipple = 0.0;
      this.inputRippleSum = 0.0;
      this.outputRippleSum = 0.0;
      this.solveDuty(this.vinMax, this.iout);
      // While lOut equals lOutPrimary, the high-line ripple is exactly dImaxRatio × iout: 0.4 × 6
      // = 2.4 A, or 40%.
      this.highLineRipple = this.inductorRipple;
      this.highLinePct = this.inductorRipple * 100.0 / this.iout;
      this.outputRippleSum = this.totalDrop;
      this.updateMaxima();
      this.solveDuty(this.vinMin, this.iout);
      this.lowLineRipple = this.inductorRipple;
      this.lowLineRippleMaxPct = this.inductorRipple * 100.0 / this.iout;
      this.inputRippleSum = this.totalDrop;
      this.updateMaxima();
      // With the defaults, Cout = 2.4 / (16 × 200000 × 0.5) = 1.5 µF, and its ESR becomes
      // 1/(2π·200000·1.5 µF) ≈ 0.53 Ω.
      this.cinValue = this.voltSecondInductance(this.vinMin, this.iout) / (2.0 * this.vinRipple * this.fsw);
      this.coutValue = this.highLineRipple / (16.0 * this.fsw * this.voutRipple);
      this.esrCout = this.coutReactance();
   }

   /**
    * Solves one operating point for input vin and a load current, and stores the results in the
    * per-point fields only at the end. vsec is the secondary voltage after the diode drop. The
    * on-time is one switch's conduction within a half period of 1/(2·fsw), and each RMS adds
    * squared ramps weighted by the duty of their segment.
    */
   private void solveDuty(double vin, double load) {
      double vsec = vin / this.turnsRatio - this.vForward;
      // continuous conduction while the inductor ripple stays within twice the load current
      boolean continuous = (vsec - this.vout) * (this.vout + this.vForward) / ((vsec + this.vForward) * 2.0 * this.fsw * this.lOut) <= load + load;
      double onTime;
      double offTime;
      double idleTime;
      // The left side of the test equals the ripple the continuous branch would give, because that
      // on-time is (vout+vForward)/(2·fsw·(vsec+vForward)). At vinMax with the defaults both are
      // about 2.4 A, against a limit of 12 A, so the point is continuous.
      if (continuous) {
         onTime = (this.vout + this.vForward) * this.turnsRatio / (this.fsw * 2.0 * vin);
         // offTime fills the rest of the half period, so idle is 0 and isContinuous holds.
         offTime = 1.0 / (this.fsw + this.fsw) - onTime;
         idleTime = 0.0;
      } else {
         // The on-time is solved so that a triangle rising for onTime and falling for offTime,
         // repeated every half period, averages exactly to load. offTime is how long the current
         // takes to fall back to zero at slope (vout+vForward)/lOut. idleTime is whatever remains
         // of the half period.
         onTime = Math.sqrt(load * this.lOut * (this.vout + this.vForward) / ((vsec - this.vout) * this.fsw * (vsec + this.vForward)));
         offTime = (vsec + this.vForward) * onTime / (this.vout + this.vForward) - onTime;
         idleTime = 1.0 / (this.fsw + this.fsw) - onTime - offTime;
      }

      double onDuty = onTime * this.fsw;
      double offDuty = offTime * this.fsw;
      // Magnetizing current rises by vin·onTime/t1SecInductance per on-time, and it is split as
      // ±half around zero below. In continuous mode vin·onTime does not depend on vin, so with the
      // defaults it is 16 × 0.8625 µs / 4.23 µH ≈ 3.26 A at either line extreme.
      double magPeak = vin * onTime / this.t1SecInductance;
      double idleDuty = this.fsw * idleTime;
      double ripple = (vsec - this.vout) * onTime / this.lOut;
      // The divisor (vout+vForward)·load/(2·vin·onDuty) reduces to load / turnsRatio in continuous
      // mode. With the defaults that is 6 / 0.1103 ≈ 54.4 A, so 3.26 A gives back the 6% entered
      // as dImag.
      double magPct = 100.0 * magPeak / ((this.vForward + this.vout) * load / ((vin + vin) * onDuty));
      double peak;
      double valley;
      if (continuous) {
         double halfRipple = ripple * 0.5;
         peak = halfRipple + load;
         valley = load - halfRipple;
      } else {
         // Discontinuous current starts at zero, so the peak is the whole ripple.
         peak = (vsec - this.vout) * onTime / this.lOut;
         valley = 0.0;
      }

      double halfMag = magPeak * 0.5;
      // Switch current is the inductor current reflected by turnsRatio, plus half the magnetizing
      // peak at the end of the on-time and minus it at the start. At vinMax with the defaults, 7.2
      // / 0.1103 + 1.63 ≈ 66.9 A peak, and 4.8 / 0.1103 − 1.63 ≈ 41.9 A valley.
      double switchPeak = peak / this.turnsRatio + halfMag;
      double switchAvg;
      double switchRms;
      double switchValley;
      if (continuous) {
         switchValley = valley / this.turnsRatio - halfMag;
         // The mean square from FeedbackTuner is weighted by onDuty, so the switch counts only
         // during its own on-time. The average is the trapezoid's mean times the same duty.
         switchRms = Math.sqrt(FeedbackTuner.rampMeanSquare(switchValley, switchPeak) * onDuty);
         switchAvg = onDuty * 0.5 * (switchValley + switchPeak);
      } else {
         switchRms = Math.sqrt(FeedbackTuner.rampMeanSquareFromZero(switchPeak) * onDuty);
         switchAvg = onDuty * 0.5 * switchPeak;
         switchValley = 0.0;
      }

      // These reduce to freewheelDifference = turnsRatio × halfMag, half the magnetizing peak
      // referred to the secondary. At vinMax that is 0.1103 × 1.63 ≈ 0.18 A, with
      // freewheelStartOther ≈ 3.69 A and freewheelStartActive ≈ 3.51 A summing to the 7.2 A peak.
      double freewheelEndOther = (switchPeak * this.turnsRatio - ripple) * 0.5;
      double freewheelStartOther = this.turnsRatio * (switchPeak * 0.5);
      double freewheelStartActive = peak - freewheelStartOther;
      double freewheelDifference = freewheelStartOther - freewheelStartActive;
      double halfLoad = load * 0.5;
      double diodeRms;
      double freewheelEndActive;
      // Over one period a diode carries the full inductor ramp in its own on-time, the active
      // share in the off-time after it, nothing in the other switch's on-time, and the other share
      // in the next off-time. Only the three conducting segments enter the sum.
      if (continuous) {
         freewheelEndActive = valley - freewheelEndOther;
         diodeRms = Math.sqrt(FeedbackTuner.rampMeanSquare(valley, peak) * onDuty + (FeedbackTuner.rampMeanSquare(freewheelEndOther, freewheelStartOther) + FeedbackTuner.rampMeanSquare(freewheelEndActive, freewheelStartActive)) * offDuty);
      } else {
         diodeRms = Math.sqrt(FeedbackTuner.rampMeanSquareFromZero(peak) * onDuty + FeedbackTuner.rampMeanSquareFromZero(freewheelDifference) * idleDuty + FeedbackTuner.rampMeanSquareFromZero(freewheelStartActive) * offDuty + FeedbackTuner.rampMeanSquare(freewheelEndOther, freewheelStartOther) * offDuty);
         freewheelEndActive = 0.0;
      }

      // The two diodes average half the load each, so their combined loss is vForward × load.
      // inputPower adds only this loss to the output power. With the defaults that is 300.3 W, so
      // inputAvg is 18.77 A at 16 V and 50.05 A at 6 V.
      double diodeLoss = this.vForward * 2.0 * halfLoad;
      double inputPower = this.vout * load + diodeLoss;
      double inputAvg = inputPower / vin;
      // While a switch conducts, Cin's current is inputAvg minus the switch current, and otherwise
      // it is inputAvg. Cout's current is the inductor current minus the load.
      double cinCurrentEnd = inputAvg - switchPeak;
      double coutCurrentPeak = peak - load;
      double coutCurrentValley = valley - load;
      double coutRms;
      double cinRms;
      double cinCurrentStart;
      double inductorRms;
      if (continuous) {
         // In continuous mode onDuty + offDuty is 0.5, so periodDuty is 1 and the inductor RMS is
         // that of one ramp. Cin's sum is doubled because the same pulse repeats every half
         // period.
         double periodDuty = (onDuty + offDuty) * 2.0;
         inductorRms = Math.sqrt(FeedbackTuner.rampMeanSquare(valley, peak) * periodDuty);
         cinCurrentStart = inputAvg - switchValley;
         cinRms = Math.sqrt((onDuty * FeedbackTuner.rampMeanSquare(cinCurrentEnd, cinCurrentStart) + offDuty * inputAvg * inputAvg) * 2.0);
         coutRms = Math.sqrt(periodDuty * FeedbackTuner.rampMeanSquare(coutCurrentValley, coutCurrentPeak));
      } else {
         // In discontinuous mode the on-ramp, off-ramp and idle segments are each weighted by
         // their own duty, and the sum is doubled for the two half periods.
         inductorRms = Math.sqrt((FeedbackTuner.rampMeanSquare(valley, peak) * onDuty + FeedbackTuner.rampMeanSquare(freewheelDifference, peak) * offDuty + FeedbackTuner.rampMeanSquareFromZero(freewheelDifference) * idleDuty) * 2.0);
         cinRms = Math.sqrt((FeedbackTuner.rampMeanSquare(cinCurrentEnd, inputAvg) * onDuty + (offDuty + idleDuty) * inputAvg * inputAvg) * 2.0);
         double idleCoutCurrent = freewheelDifference - load;
         coutRms = Math.sqrt((onDuty * FeedbackTuner.rampMeanSquare(coutCurrentValley, coutCurrentPeak) + offDuty * FeedbackTuner.rampMeanSquare(idleCoutCurrent, coutCurrentPeak) + FeedbackTuner.rampMeanSquare(coutCurrentValley, idleCoutCurrent) * idleDuty) * 2.0);
         cinCurrentStart = inputAvg;
      }

      this.onTime = onTime;
      this.offTime = offTime;
      this.idleTime = idleTime;
      this.cinCurrentStart = cinCurrentStart;
      this.cinCurrentEnd = cinCurrentEnd;
      this.inputAvg = inputAvg;
      this.cinRms = cinRms;
      this.switchValley = switchValley;
      this.switchPeak = switchPeak;
      this.switchRms = switchRms;
      this.switchAvg = switchAvg;
      this.freewheelStartActive = freewheelStartActive;
      this.freewheelEndActive = freewheelEndActive;
      this.freewheelStartOther = freewheelStartOther;
      this.diodeRms = diodeRms;
      this.diodeAvg = halfLoad;
      this.inductorValley = valley;
      this.inductorPeak = peak;
      this.freewheelDifference = freewheelDifference;
      this.freewheelEndOther = freewheelEndOther;
      this.inductorRms = inductorRms;
      this.loadCurrent = load;
      this.coutCurrentValley = coutCurrentValley;
      this.coutCurrentPeak = coutCurrentPeak;
      this.coutRms = coutRms;
      this.magCurrentPeak = magPeak;
      this.magCurrentPct = magPct;
      this.inductorRipple = ripple;
      this.dropTerm = diodeLoss;
      this.totalDrop = inputPower;
   }

   /**
    * solveStep uses this when point.enabled is false. It evaluates the cubic a0 + a1·s + a2·s² +
    * a3·s³ at s = jω, giving real part denomConst − ω²·denomSquare and imaginary part
    * ω·denomLinear − ω³·denomCube. The numerator is dcGain times the Cout ESR zero. point.limit ×
    * turnsRatio sets currentRef, and rippleRatio brings in point.threshold.
    */
   private Complex[] fillDcmResponse(double[] freqs, Complex[] result, OperatingPoint point) {
      double currentRef = point.limit * this.turnsRatio;
      double slope = (this.vinMin / this.turnsRatio - this.vout - this.vForward) / (this.lOut * currentRef);
      // duty is the combined on fraction of both switches, twice dutyCycle(vinMin): 0.92 with the
      // defaults. The terms always use vinMin and the full-load resistance vout / iout.
      double duty = this.dutyCycle(this.vinMin) * 2.0;
      double esrZero = 1.0 / (this.coutValue * this.esrCout);
      double loadR = this.vout / this.iout;
      double twiceFsw = this.fsw * 2.0;
      double polePart = 1.0 / (this.lOut * 3.141592653589793 * 3.141592653589793 * twiceFsw * twiceFsw);
      double rampFactor = ((1.0 - duty) * this.rippleRatio(point) / slope + 0.5 - duty) / (twiceFsw * this.lOut);
      double dcGain = currentRef * loadR;
      double denomConst = rampFactor * loadR + 1.0;
      double denomLinear = (this.coutValue + polePart) * loadR + rampFactor * this.lOut;
      double denomSquare = (rampFactor * this.coutValue * loadR + polePart) * this.lOut;
      double denomCube = polePart * this.coutValue * this.lOut * loadR;
      int index = 0;

      // result is filled in place, one entry per frequency, so it must be at least as long as
      // freqs.
      for(int count = freqs.length; index < count; ++index) {
         double omega = freqs[index] * 6.283185307179586;
         double omegaSquared = omega * omega;
         result[index] = (new Complex(dcGain, 0.0)).multiply(new Complex(1.0, omega / esrZero)).divide(denomConst - omegaSquared * denomSquare, omega * denomLinear - omega * omegaSquared * denomCube);
      }

      return result;
   }

   /**
    * Used when point.enabled is true. It is gain·(1 + jω/ωz) / (1 − ω²·L·C + jω·L/R), where R =
    * vout/iout makes damping equal to L/R, and gain is vinMin / (turnsRatio · point.scale). The
    * resonance at 1/(2π√(L·C)) is what getInitialValues returns for this case.
    */
   private Complex[] fillCcmResponse(double[] freqs, Complex[] result, OperatingPoint point) {
      double esrZero = 1.0 / (this.esrCout * this.coutValue);
      double gain = this.vinMin / (this.turnsRatio * point.scale);
      double damping = this.iout * this.lOut / this.vout;
      double lc = this.lOut * this.coutValue;
      int index = 0;

      for(int count = freqs.length; index < count; ++index) {
         double omega = freqs[index] * 6.283185307179586;
         result[index] = (new Complex(gain, gain * omega / esrZero)).divide(1.0 - omega * omega * lc, omega * damping);
      }

      return result;
   }

   /**
    * Builds 21 instants from onTime, offTime and idleTime of the last solveDuty, spanning three
    * half periods plus one more on-time. Each edge is sampled 1 ns before and after it, so it
    * draws as a near-vertical step. In continuous mode idleTime is 0, so entries 4–5 equal 6–7,
    * 10–11 equal 12–13, and 16–17 equal 18–19. This keeps one 21-index layout for both modes,
    * which every branch array follows.
    */
   private double[] timePoints() {
      double onTime = this.onTime;
      double offTime = this.offTime;
      double onOffTime = onTime + offTime;
      double halfPeriod = this.idleTime + onOffTime;
      double period = halfPeriod + halfPeriod;
      double[] times = new double[21];
      times[0] = 0.0;
      times[1] = 1.0E-9;
      times[2] = onTime - 1.0E-9;
      times[3] = onTime + 1.0E-9;
      times[4] = onOffTime - 1.0E-9;
      times[5] = onOffTime + 1.0E-9;
      times[6] = halfPeriod - 1.0E-9;
      times[7] = halfPeriod + 1.0E-9;
      double secondOn = halfPeriod + onTime;
      times[8] = secondOn - 1.0E-9;
      times[9] = secondOn + 1.0E-9;
      double secondOff = secondOn + offTime;
      times[10] = secondOff - 1.0E-9;
      times[11] = secondOff + 1.0E-9;
      times[12] = period - 1.0E-9;
      times[13] = period + 1.0E-9;
      double thirdOn = period + onTime;
      times[14] = thirdOn - 1.0E-9;
      times[15] = thirdOn + 1.0E-9;
      double thirdOff = thirdOn + offTime;
      times[16] = thirdOff - 1.0E-9;
      times[17] = thirdOff + 1.0E-9;
      double thirdHalf = period + halfPeriod;
      times[18] = thirdHalf - 1.0E-9;
      times[19] = thirdHalf + 1.0E-9;
      times[20] = thirdHalf + onTime - 1.0E-9;
      return times;
   }

   /**
    * The title shows the last solved point's per-switch duty as a percentage, its on-time and
    * off-time, and the full period 1/fsw.
    */
   private String buildWaveformTitle() {
      return TheApp.formatString(R.string.WavDCOnOffPeriod4, UnitFormatter.formatPercentPlain(this.onTime * this.fsw * 100.0), UnitFormatter.formatSeconds(this.onTime), UnitFormatter.formatSeconds(this.offTime), UnitFormatter.formatSeconds(1.0 / this.fsw));
   }

   /**
    * The voltage is drawn flat at vin, and the current summary pairs cinCurrentEnd and inputAvg
    * with cinRms, giving 0 as the average.
    */
   private WaveformStats cinBranch(double vin) {
      // The Cin current steps between the on-time ramp and inputAvg. The order follows
      // timePoints, with an on-time starting every half period.
      return new WaveformStats(this.timePoints(), new double[]{vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin, vin}, new double[]{this.cinCurrentStart, this.cinCurrentStart, this.cinCurrentEnd, this.inputAvg, this.inputAvg, this.inputAvg, this.inputAvg, this.cinCurrentStart, this.cinCurrentEnd, this.inputAvg, this.inputAvg, this.inputAvg, this.inputAvg, this.cinCurrentStart, this.cinCurrentEnd, this.inputAvg, this.inputAvg, this.inputAvg, this.inputAvg, this.cinCurrentStart, this.cinCurrentEnd}, this.buildWaveformTitle(), WaveformStats.voltageSummary("Cin", vin, vin), WaveformStats.currentSummary("Cin", this.cinCurrentEnd, this.inputAvg, this.cinRms, 0.0));
   }

   /**
    * In both modes the Cout current steps between coutCurrentValley and coutCurrentPeak on the
    * inductor's edges, and the voltage is drawn flat at vout.
    */
   private WaveformStats coutBranch() {
      return new WaveformStats(this.timePoints(), new double[]{this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout, this.vout}, new double[]{this.coutCurrentValley, this.coutCurrentValley, this.coutCurrentPeak, this.coutCurrentPeak, this.coutCurrentValley, this.coutCurrentValley, this.coutCurrentValley, this.coutCurrentValley, this.coutCurrentPeak, this.coutCurrentPeak, this.coutCurrentValley, this.coutCurrentValley, this.coutCurrentValley, this.coutCurrentValley, this.coutCurrentPeak, this.coutCurrentPeak, this.coutCurrentValley, this.coutCurrentValley, this.coutCurrentValley, this.coutCurrentValley, this.coutCurrentPeak}, this.buildWaveformTitle(), WaveformStats.voltageSummary("Cout", this.vout, this.vout), WaveformStats.currentSummary("Cout", this.coutCurrentValley, this.coutCurrentPeak, this.coutRms, 0.0));
   }

   /**
    * D1 carries the inductor ramp in the first on-time (entries 0–2). It is reverse-biased by
    * twice the reflected input minus vForward during the other switch's on-time (entries 7–8 and
    * 19–20). At vinMax with the defaults, reverse ≈ −290 V. In discontinuous mode the idle entries
    * sit at −2·vout.
    */
   private WaveformStats d1Branch(double vin) {
      double reverse = -(vin / this.turnsRatio + (vin / this.turnsRatio - this.vForward));
      double[] voltages;
      double[] currents;
      if (this.isContinuous()) {
         voltages = new double[]{this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, reverse, reverse, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, reverse, reverse};
         currents = new double[]{this.inductorValley, this.inductorValley, this.inductorPeak, this.freewheelStartActive, this.freewheelEndActive, this.freewheelEndActive, this.freewheelEndActive, 0.0, 0.0, this.freewheelStartOther, this.freewheelEndOther, this.freewheelEndOther, this.freewheelEndOther, this.inductorValley, this.inductorPeak, this.freewheelStartActive, this.freewheelEndActive, this.freewheelEndActive, this.freewheelEndActive, 0.0, 0.0};
      } else {
         voltages = new double[]{this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, -(2.0 * this.vout), -(2.0 * this.vout), reverse, reverse, this.vForward, this.vForward, -(2.0 * this.vout), -(2.0 * this.vout), this.vForward, this.vForward, this.vForward, this.vForward, -(2.0 * this.vout), -(2.0 * this.vout), reverse, reverse};
         currents = new double[]{this.inductorValley, this.inductorValley, this.inductorPeak, this.freewheelStartActive, 0.0, 0.0, 0.0, 0.0, 0.0, this.freewheelStartOther, this.freewheelDifference, this.freewheelDifference, this.inductorValley, this.inductorValley, this.inductorPeak, this.freewheelStartActive, 0.0, 0.0, 0.0, 0.0, 0.0};
      }

      return new WaveformStats(this.timePoints(), voltages, currents, this.buildWaveformTitle(), WaveformStats.voltageSummary("D1", reverse, this.vForward), WaveformStats.currentSummary("D1", this.inductorValley, this.inductorPeak, this.diodeRms, this.diodeAvg));
   }

   /**
    * Mirrors d1Branch half a period later: D2 is reverse-biased in the first on-time and carries
    * the inductor ramp in the second (entries 7–8).
    */
   private WaveformStats d2Branch(double vin) {
      double reverse = -(vin / this.turnsRatio + (vin / this.turnsRatio - this.vForward));
      double[] voltages;
      double[] currents;
      if (this.isContinuous()) {
         voltages = new double[]{reverse, reverse, reverse, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, reverse, reverse, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward, this.vForward};
         currents = new double[]{0.0, 0.0, 0.0, this.freewheelStartOther, this.freewheelEndOther, this.freewheelEndOther, this.freewheelEndOther, this.inductorValley, this.inductorPeak, this.freewheelStartActive, this.freewheelEndActive, this.freewheelEndActive, this.freewheelEndActive, 0.0, 0.0, this.freewheelStartOther, this.freewheelEndOther, this.freewheelEndOther, this.freewheelEndOther, this.inductorValley, this.inductorPeak};
      } else {
         voltages = new double[]{reverse, reverse, reverse, this.vForward, this.vForward, -(2.0 * this.vout), -(2.0 * this.vout), this.vForward, this.vForward, this.vForward, this.vForward, -(2.0 * this.vout), -(2.0 * this.vout), reverse, reverse, this.vForward, this.vForward, -(2.0 * this.vout), -(2.0 * this.vout), this.vForward, this.vForward};
         currents = new double[]{0.0, 0.0, 0.0, this.freewheelStartOther, this.freewheelDifference, this.freewheelDifference, this.inductorValley, this.inductorValley, this.inductorPeak, this.freewheelStartActive, 0.0, 0.0, 0.0, 0.0, 0.0, this.freewheelStartOther, this.freewheelDifference, this.freewheelDifference, this.inductorValley, this.inductorValley, this.inductorPeak};
      }

      return new WaveformStats(this.timePoints(), voltages, currents, this.buildWaveformTitle(), WaveformStats.voltageSummary("D2", reverse, this.vForward), WaveformStats.currentSummary("D2", this.inductorValley, this.inductorPeak, this.diodeRms, this.diodeAvg));
   }

   /**
    * The inductor sees vin/turnsRatio − vout − vForward while either switch conducts, −(vout +
    * vForward) while the diodes freewheel, and 0 during idle. At vinMax with the defaults that is
    * about 95 V and −50.05 V. Its average-current summary uses loadCurrent.
    */
   private WaveformStats l1Branch(double vin) {
      double onVoltage = vin / this.turnsRatio - this.vout - this.vForward;
      double offVoltage = -(this.vout + this.vForward);
      double[] voltages;
      double[] currents;
      if (this.isContinuous()) {
         voltages = new double[]{onVoltage, onVoltage, onVoltage, offVoltage, offVoltage, offVoltage, offVoltage, onVoltage, onVoltage, offVoltage, offVoltage, offVoltage, offVoltage, onVoltage, onVoltage, offVoltage, offVoltage, offVoltage, offVoltage, onVoltage, onVoltage};
         currents = new double[]{this.inductorValley, this.inductorValley, this.inductorPeak, this.inductorPeak, this.inductorValley, this.inductorValley, this.inductorValley, this.inductorValley, this.inductorPeak, this.inductorPeak, this.inductorValley, this.inductorValley, this.inductorValley, this.inductorValley, this.inductorPeak, this.inductorPeak, this.inductorValley, this.inductorValley, this.inductorValley, this.inductorValley, this.inductorPeak};
      } else {
         voltages = new double[]{onVoltage, onVoltage, onVoltage, offVoltage, offVoltage, 0.0, 0.0, onVoltage, onVoltage, offVoltage, offVoltage, 0.0, 0.0, onVoltage, onVoltage, offVoltage, offVoltage, 0.0, 0.0, onVoltage, onVoltage};
         currents = new double[]{this.inductorValley, this.inductorValley, this.inductorPeak, this.inductorPeak, this.freewheelDifference, this.freewheelDifference, 0.0, this.inductorValley, this.inductorPeak, this.inductorPeak, this.freewheelDifference, this.freewheelDifference, 0.0, this.inductorValley, this.inductorPeak, this.inductorPeak, this.freewheelDifference, this.freewheelDifference, 0.0, this.inductorValley, this.inductorPeak};
      }

      return new WaveformStats(this.timePoints(), voltages, currents, this.buildWaveformTitle(), WaveformStats.voltageSummary("L1", offVoltage, onVoltage), WaveformStats.currentSummary("L1", this.inductorValley, this.inductorPeak, this.inductorRms, this.loadCurrent));
   }

   /**
    * Q1 conducts in the second on-time of each period (entries 7–8 and 19–20). It sees 2·vin while
    * Q2 conducts and vin during the off-time. In discontinuous mode the idle entries alternate
    * between vin minus and vin plus (vout+vForward)·turnsRatio.
    */
   private WaveformStats q1Branch(double vin) {
      double doubleVin = vin + vin;
      double[] voltages;
      double[] currents;
      if (this.isContinuous()) {
         voltages = new double[]{doubleVin, doubleVin, doubleVin, vin, vin, vin, vin, 0.0, 0.0, vin, vin, vin, vin, doubleVin, doubleVin, vin, vin, vin, vin, 0.0, 0.0};
         currents = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.switchValley, this.switchPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.switchValley, this.switchPeak};
      } else {
         voltages = new double[]{doubleVin, doubleVin, doubleVin, vin, vin, vin - (this.vout + this.vForward) * this.turnsRatio, vin - (this.vout + this.vForward) * this.turnsRatio, 0.0, 0.0, vin, vin, vin + (this.vout + this.vForward) * this.turnsRatio, vin + (this.vout + this.vForward) * this.turnsRatio, doubleVin, doubleVin, vin, vin, vin - (this.vout + this.vForward) * this.turnsRatio, vin - (this.vout + this.vForward) * this.turnsRatio, 0.0, 0.0};
         currents = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.switchPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.switchPeak};
      }

      return new WaveformStats(this.timePoints(), voltages, currents, this.buildWaveformTitle(), WaveformStats.voltageSummary("Q1", 0.0, doubleVin), WaveformStats.currentSummary("Q1", this.switchValley, this.switchPeak, this.switchRms, this.switchAvg));
   }

   /**
    * Mirrors q1Branch: Q2 conducts in the first on-time. In discontinuous mode its current starts
    * at zero, so only the peak entries carry switchPeak.
    */
   private WaveformStats q2Branch(double vin) {
      double doubleVin = vin + vin;
      double[] voltages;
      double[] currents;
      if (this.isContinuous()) {
         voltages = new double[]{0.0, 0.0, 0.0, vin, vin, vin, vin, doubleVin, doubleVin, vin, vin, vin, vin, 0.0, 0.0, vin, vin, vin, vin, doubleVin, doubleVin};
         currents = new double[]{this.switchValley, this.switchValley, this.switchPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.switchValley, this.switchPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
      } else {
         voltages = new double[]{0.0, 0.0, 0.0, vin, vin, vin + (this.vout + this.vForward) * this.turnsRatio, vin + (this.vout + this.vForward) * this.turnsRatio, doubleVin, doubleVin, vin, vin, vin - (this.vout + this.vForward) * this.turnsRatio, vin - (this.vout + this.vForward) * this.turnsRatio, 0.0, 0.0, vin, vin, vin + (this.vout + this.vForward) * this.turnsRatio, vin + (this.vout + this.vForward) * this.turnsRatio, doubleVin, doubleVin};
         currents = new double[]{0.0, 0.0, this.switchPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.switchPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
      }

      return new WaveformStats(this.timePoints(), voltages, currents, this.buildWaveformTitle(), WaveformStats.voltageSummary("Q2", 0.0, doubleVin), WaveformStats.currentSummary("Q2", this.switchValley, this.switchPeak, this.switchRms, this.switchAvg));
   }

   /**
    * The waveform selected by q1Label swings between −vin and +vin instead of 0 and 2·vin, and
    * carries Q1's current. Its summary label comes from LblTrPrShort1.
    */
   private WaveformStats q1ShortBranch(double vin) {
      double negVin = -vin;
      double[] voltages;
      double[] currents;
      if (this.isContinuous()) {
         voltages = new double[]{negVin, negVin, negVin, 0.0, 0.0, 0.0, 0.0, vin, vin, 0.0, 0.0, 0.0, 0.0, negVin, negVin, 0.0, 0.0, 0.0, 0.0, vin, vin};
         currents = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.switchValley, this.switchPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.switchValley, this.switchPeak};
      } else {
         voltages = new double[]{negVin, negVin, negVin, 0.0, 0.0, (this.vout + this.vForward) * this.turnsRatio, (this.vout + this.vForward) * this.turnsRatio, vin, vin, 0.0, 0.0, -(this.vout + this.vForward) * this.turnsRatio, -(this.vout + this.vForward) * this.turnsRatio, negVin, negVin, 0.0, 0.0, (this.vout + this.vForward) * this.turnsRatio, (this.vout + this.vForward) * this.turnsRatio, vin, vin};
         currents = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.switchPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.switchPeak};
      }

      String label = TheApp.formatString(R.string.LblTrPrShort1, "1");
      return new WaveformStats(this.timePoints(), voltages, currents, this.buildWaveformTitle(), WaveformStats.voltageSummary(label, negVin, vin), WaveformStats.currentSummary(label, this.switchValley, this.switchPeak, this.switchRms, this.switchAvg));
   }

   /**
    * Mirrors q1ShortBranch with the opposite polarity and Q2's current.
    */
   private WaveformStats q2ShortBranch(double vin) {
      double negVin = -vin;
      double[] voltages;
      double[] currents;
      if (this.isContinuous()) {
         voltages = new double[]{vin, vin, vin, 0.0, 0.0, 0.0, 0.0, negVin, negVin, 0.0, 0.0, 0.0, 0.0, vin, vin, 0.0, 0.0, 0.0, 0.0, negVin, negVin};
         currents = new double[]{this.switchValley, this.switchValley, this.switchPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.switchValley, this.switchPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
      } else {
         voltages = new double[]{vin, vin, vin, 0.0, 0.0, -(this.vout + this.vForward) * this.turnsRatio, -(this.vout + this.vForward) * this.turnsRatio, negVin, negVin, 0.0, 0.0, (this.vout + this.vForward) * this.turnsRatio, (this.vout + this.vForward) * this.turnsRatio, vin, vin, 0.0, 0.0, -(this.vout + this.vForward) * this.turnsRatio, -(this.vout + this.vForward) * this.turnsRatio, negVin, negVin};
         currents = new double[]{0.0, 0.0, this.switchPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, this.switchPeak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
      }

      String label = TheApp.formatString(R.string.LblTrPrShort1, "2");
      return new WaveformStats(this.timePoints(), voltages, currents, this.buildWaveformTitle(), WaveformStats.voltageSummary(label, negVin, vin), WaveformStats.currentSummary(label, this.switchValley, this.switchPeak, this.switchRms, this.switchAvg));
   }

   /**
    * The waveform selected by d1Label swings ±vin/turnsRatio and carries D1's current. In
    * discontinuous mode the idle voltage is ±(vout + vForward).
    */
   private WaveformStats d1ShortBranch(double vin) {
      double vsec = vin / this.turnsRatio;
      double negVsec = -vsec;
      double[] voltages;
      double[] currents;
      if (this.isContinuous()) {
         voltages = new double[]{vsec, vsec, vsec, 0.0, 0.0, 0.0, 0.0, negVsec, negVsec, 0.0, 0.0, 0.0, 0.0, vsec, vsec, 0.0, 0.0, 0.0, 0.0, negVsec, negVsec};
         currents = new double[]{this.inductorValley, this.inductorValley, this.inductorPeak, this.freewheelStartActive, this.freewheelEndActive, this.freewheelEndActive, this.freewheelEndActive, 0.0, 0.0, this.freewheelStartOther, this.freewheelEndOther, this.freewheelEndOther, this.freewheelEndOther, this.inductorValley, this.inductorPeak, this.freewheelStartActive, this.freewheelEndActive, this.freewheelEndActive, this.freewheelEndActive, 0.0, 0.0};
      } else {
         voltages = new double[]{vsec, vsec, vsec, 0.0, 0.0, -(this.vout + this.vForward), -(this.vout + this.vForward), negVsec, negVsec, 0.0, 0.0, this.vout + this.vForward, this.vout + this.vForward, vsec, vsec, 0.0, 0.0, -(this.vout + this.vForward), -(this.vout + this.vForward), negVsec, negVsec};
         currents = new double[]{this.freewheelDifference, this.inductorValley, this.inductorPeak, this.freewheelStartActive, 0.0, 0.0, 0.0, 0.0, 0.0, this.freewheelStartOther, this.freewheelDifference, this.freewheelDifference, 0.0, this.inductorValley, this.inductorPeak, this.freewheelStartActive, 0.0, 0.0, 0.0, 0.0, 0.0};
      }

      String label = TheApp.formatString(R.string.LblTrSecShort1, "1");
      return new WaveformStats(this.timePoints(), voltages, currents, this.buildWaveformTitle(), WaveformStats.voltageSummary(label, negVsec, vsec), WaveformStats.currentSummary(label, this.inductorValley, this.inductorPeak, this.diodeRms, this.diodeAvg));
   }

   /**
    * Mirrors d1ShortBranch with the opposite polarity and D2's current.
    */
   private WaveformStats d2ShortBranch(double vin) {
      double vsec = vin / this.turnsRatio;
      double negVsec = -vsec;
      double[] voltages;
      double[] currents;
      if (this.isContinuous()) {
         voltages = new double[]{negVsec, negVsec, negVsec, 0.0, 0.0, 0.0, 0.0, vsec, vsec, 0.0, 0.0, 0.0, 0.0, negVsec, negVsec, 0.0, 0.0, 0.0, 0.0, vsec, vsec};
         currents = new double[]{0.0, 0.0, 0.0, this.freewheelStartOther, this.freewheelEndOther, this.freewheelEndOther, this.freewheelEndOther, this.inductorValley, this.inductorPeak, this.freewheelStartActive, this.freewheelEndActive, this.freewheelEndActive, this.freewheelEndActive, 0.0, 0.0, this.freewheelStartOther, this.freewheelEndOther, this.freewheelEndOther, this.freewheelEndOther, this.inductorValley, this.inductorPeak};
      } else {
         voltages = new double[]{negVsec, negVsec, negVsec, 0.0, 0.0, this.vout + this.vForward, this.vout + this.vForward, vsec, vsec, 0.0, 0.0, -(this.vout + this.vForward), -(this.vout + this.vForward), negVsec, negVsec, 0.0, 0.0, this.vout + this.vForward, this.vout + this.vForward, vsec, vsec};
         currents = new double[]{0.0, 0.0, 0.0, this.freewheelStartOther, this.freewheelDifference, this.freewheelDifference, 0.0, this.inductorValley, this.inductorPeak, this.freewheelStartActive, 0.0, 0.0, 0.0, 0.0, 0.0, this.freewheelStartOther, this.freewheelDifference, this.freewheelDifference, 0.0, this.inductorValley, this.inductorPeak};
      }

      String label = TheApp.formatString(R.string.LblTrSecShort1, "2");
      return new WaveformStats(this.timePoints(), voltages, currents, this.buildWaveformTitle(), WaveformStats.voltageSummary(label, negVsec, vsec), WaveformStats.currentSummary(label, this.inductorValley, this.inductorPeak, this.diodeRms, this.diodeAvg));
   }

   /**
    * Draws the circuit at fixed canvas coordinates: parts as CompositeShape, then ground symbols,
    * wires as Line polylines and Junction dots. The shape names, such as Q1, D1, L1, Cin, Cout,
    * ESRcout and T1, are the keys findProperty and setSweep accept, so a rename here must be
    * matched there.
    */
   static ArrayList buildSchematic() {
      ArrayList list = new ArrayList();
      list.add(new CompositeShape(200.0F, 150.0F, Shape.nMosfet, "Q1", -25.0F, -25.0F, 25.0F, -90.0F, 2));
      list.add(new CompositeShape(250.0F, 175.0F, Shape.diodeVerticalReversed, "", -30.0F, 5.0F, 10.0F, 25.0F));
      list.add(new CompositeShape(300.0F, 150.0F, Shape.nMosfet, "Q2", -25.0F, -25.0F, 50.0F, -75.0F));
      list.add(new CompositeShape(350.0F, 175.0F, Shape.diodeVerticalReversed, "", -30.0F, 5.0F, 10.0F, 25.0F));
      list.add(new CompositeShape(450.0F, 350.0F, Shape.diode, "D1", -30.0F, 5.0F, 20.0F, 25.0F, 2, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40.0F, 5.0F)}));
      list.add(new CompositeShape(450.0F, 250.0F, Shape.diode, "D2", -30.0F, -25.0F, 20.0F, -45.0F, 2, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40.0F, -25.0F)}));
      list.add(new CompositeShape(525.0F, 300.0F, Shape.inductorHorizontal, "L1", 0.0F, 25.0F, 30.0F, 25.0F, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0.0F, -30.0F), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0.0F, -50.0F)}));
      list.add(new CompositeShape(50.0F, 275.0F, Shape.capacitorVertical, "Cin", -40.0F, 0.0F, 10.0F, 0.0F, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0F, -40.0F), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0F, -60.0F)}));
      list.add(new CompositeShape(650.0F, 275.0F, Shape.capacitorVertical, "Cout", -50.0F, 0.0F, 10.0F, 0.0F, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0F, -40.0F), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0F, -60.0F)}));
      list.add(new CompositeShape(650.0F, 200.0F, Shape.resistorVertical, "ESRcout", 20.0F, -20.0F, 20.0F, -40.0F));
      list.add(new CompositeShape(350.0F, 350.0F, Shape.transformer, "T1", -50.0F, -30.0F, -10.0F, -80.0F, 1));
      list.add(new Line(Shape.colorOutline, new float[]{325.0F, 350.0F}, new float[]{300.0F, 300.0F}));
      list.add(new CompositeShape(50.0F, 225.0F, Shape.chassisGround));
      list.add(new CompositeShape(225.0F, 125.0F, Shape.chassisGround));
      list.add(new CompositeShape(325.0F, 125.0F, Shape.chassisGround));
      list.add(new CompositeShape(425.0F, 300.0F, Shape.chassisGround));
      list.add(new CompositeShape(650.0F, 125.0F, Shape.chassisGround));
      list.add(new Line(new float[]{0.0F, 325.0F}, new float[]{300.0F, 300.0F}));
      list.add(new Line(new float[]{250.0F, 250.0F, 225.0F, 225.0F, 325.0F}, new float[]{200.0F, 225.0F, 225.0F, 350.0F, 350.0F}));
      list.add(new Line(new float[]{350.0F, 350.0F, 325.0F, 325.0F}, new float[]{200.0F, 225.0F, 225.0F, 250.0F}));
      list.add(new Line(new float[]{225.0F, 250.0F}, new float[]{125.0F, 125.0F}));
      list.add(new Line(new float[]{325.0F, 350.0F}, new float[]{125.0F, 125.0F}));
      list.add(new Line(new float[]{500.0F, 500.0F}, new float[]{250.0F, 350.0F}));
      list.add(new Line(new float[]{650.0F, 750.0F}, new float[]{300.0F, 300.0F}));
      list.add(new Junction(50.0F, 300.0F));
      list.add(new Junction(225.0F, 125.0F));
      list.add(new Junction(225.0F, 225.0F));
      list.add(new Junction(325.0F, 125.0F));
      list.add(new Junction(325.0F, 225.0F));
      list.add(new Junction(500.0F, 300.0F));
      list.add(new Junction(650.0F, 300.0F));
      return list;
   }

   /**
    * Fills result for every frequency and returns it. point.enabled selects fillCcmResponse, and
    * otherwise fillDcmResponse is used.
    */
   @Override
   public final Complex[] solveStep(OperatingPoint point, double[] freqs, Complex[] result) {
      return point.enabled ? this.fillCcmResponse(freqs, result, point) : this.fillDcmResponse(freqs, result, point);
   }

   /**
    * Eleven names, each of which createParameter maps to a waveform builder.
    */
   @Override
   public final String[] getNames() {
      return new String[]{"Q1", "Q2", "D1", "D2", "L1", q1Label, q2Label, d1Label, d2Label, "Cout", "Cin"};
   }

   /**
    * A single entry, like the one-element arrays that getLimits and getInitialValues return.
    */
   @Override
   public final String[] getNodeNames(OperatingPoint point) {
      return new String[]{"Fz.esr"};
   }

   /**
    * Evaluates the response once at the crossover fsw/12 and takes 1/|H| as the gain that brings
    * the magnitude to unity there; that is about 16.7 kHz with the defaults. The zero goes at 0.75
    * of getInitialValues' first value. The enabled case also passes fsw/4 and fsw/2.
    */
   @Override
   public final Characteristics getComponent(OperatingPoint point) {
      double crossover = this.timeStep();
      double gain = 1.0 / this.solveStep(point, new double[]{crossover}, new Complex[1])[0].abs();
      double zero = this.getInitialValues(point)[0] * 0.75;
      if (point.enabled) {
         double fsw = this.fsw;
         return new Characteristics(crossover, gain, zero, fsw * 0.25, zero, fsw * 0.5);
      }
      return new Characteristics(crossover, gain, zero, this.fsw * 0.25);
   }

   /**
    * Always throws CalcException, whatever the name or value.
    */
   @Override
   public final void setValue(String name, double value) throws CalcException {
      throw new CalcException();
   }

   /**
    * One label per mode, split on point.enabled just as solveStep and getInitialValues are.
    */
   @Override
   public final String[] getValueLabels(OperatingPoint point) {
      return point.enabled ? new String[]{"Fdp"} : new String[]{"Fp"};
   }

   /**
    * Changes one design value by name, and rejects any value ≤ 0 before the name is checked. Cases
    * ending in break (L1, T1, TR) go on to recalculate, and cases that return skip it. D1 and D2
    * rerun computeAll instead, which recomputes the turns ratio and resets lOut and
    * t1SecInductance to their minimums. Unknown names change nothing.
    */
   @Override
   public final void setSweep(String name, double value, double[] first, double[] second, double[] third) throws CalcException {
      if (value <= 0.0) {
         throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
      }
      switch (name) {
         case "ESRcout":
            this.esrCout = value;
            return;
         case "D1":
         case "D2":
            if (value >= 3.0) {
               throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(3.0)));
            }
            this.vForward = value;
            this.computeAll(first, second, third);
            return;
         case "L1":
            // The inductance cannot drop below lOutPrimary, the value that gives the dImax ripple
            // at vinMax.
            if (value < this.lOutPrimary) {
               throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(this.lOutPrimary)));
            }
            this.lOut = value;
            break;
         case "Ri": {
            double vmin = this.vinMin;
            // Input ripple must stay below half of vinMin. Cin is resized directly without
            // recalculate, so the stress maxima stay as they were.
            if (value >= vmin * 0.5) {
               throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(this.vinMin * 0.5)));
            }
            this.vinRipple = value;
            this.cinValue = this.voltSecondInductance(vmin, this.iout) / (this.vinRipple * 2.0 * this.fsw);
            return;
         }
         case "T1":
            if (value < this.t1Inductance) {
               throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(this.t1Inductance)));
            }
            this.t1SecInductance = value;
            break;
         case "Ro":
            if (value >= this.vout * 0.5) {
               throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(this.vout * 0.5)));
            }
            this.voutRipple = value;
            this.coutValue = this.highLineRipple / (this.fsw * 16.0 * value);
            this.esrCout = this.coutReactance();
            return;
         case "TR": {
            // The turns ratio can only move between half the computed value and the computed
            // value. The minimum transformer and inductor values follow the new ratio, but lOut
            // and t1SecInductance keep their previous values when recalculate runs.
            double maxTurns = this.turnsMax;
            if (value < maxTurns * 0.5) {
               throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatScientific(this.turnsMax * 0.5)));
            }
            if (value > maxTurns) {
               throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatScientific(this.turnsMax)));
            }
            this.turnsRatio = value;
            this.t1Inductance = (this.vout + this.vForward) * value * value / (this.fsw * 2.0 * this.dImagRatio * this.iout);
            this.lOutPrimary = (this.vout + this.vForward) * (this.vinMax - (this.vout + this.vForward) * value) / (this.fsw * 2.0 * this.dImaxRatio * this.iout * this.vinMax);
            break;
         }
         // Vu and Zc share one frequency, which only feeds the readouts in listProperties.
         case "Vu":
         case "Zc":
            this.zOut = value;
            return;
         case "Cin":
            this.cinValue = value;
            // The inverse of the Ri case: the ripple is derived from the given Cin.
            this.vinRipple = this.voltSecondInductance(this.vinMin, this.iout) / (this.cinValue * 2.0 * this.fsw);
            return;
         case "Cout":
            this.coutValue = value;
            // The inverse of the Ro case, but esrCout is kept, so the ESR zero 1/(2π·C·ESR) no
            // longer sits at fsw once C changes.
            this.voutRipple = this.highLineRipple / (this.fsw * 16.0 * value);
            return;
         default:
            return;
      }
      // Reached only from the cases that break: L1, T1 and TR.
      this.recalculate();
   }

   @Override
   public final void sweepAll(double[] first, double[] second, double[] third) {
   }

   /**
    * Reads the eight entered values. Every derived value stays stale until computeAll runs.
    */
   @Override
   public final void loadProperties(ParamMap params) throws CalcException {
      this.vinMin = params.getDouble("Vinmin");
      this.vinMax = params.getDouble("Vinmax");
      this.vout = params.getDouble("Vout");
      this.iout = params.getDouble("Iout");
      this.dImagRatio = params.getDouble("dImag") / 100.0;
      this.dImaxRatio = params.getDouble("dImax") / 100.0;
      this.dcRatio = params.getDouble("DC") / 100.0;
      this.fsw = 1000.0 * params.getDouble("Fsw");
      // A diode drop set earlier by the D1 or D2 sweep survives reloads. Only a non-positive value
      // is replaced: 0.05 V for loads of 3 A or more, 0.5 V below that.
      if (this.vForward <= 0.0) {
         this.vForward = 0.5;
         if (this.iout >= 3.0) {
            this.vForward = 0.05;
         }
      }

      double vmin = this.vinMin;
      this.vinRipple = 0.01 * Math.min(vmin, this.vinMax);
      this.voutRipple = 0.01 * this.vout;
      double vmax = this.vinMax;
      // The inputs are swapped when entered in reverse, so vinMin ≤ vinMax afterwards. The input
      // ripple target above already uses the lower of the two inputs.
      if (vmin > vmax) {
         this.vinMin = vmax;
         this.vinMax = vmin;
      }

   }

   /**
    * Returns the main pole frequency for the mode. When point.enabled it is the LC resonance,
    * about 22.2 kHz for 34.1 µH and 1.5 µF. Otherwise it is computed from the first two
    * denominator terms of fillDcmResponse, whose constants are repeated here, so the two must be
    * changed together.
    */
   @Override
   public final double[] getInitialValues(OperatingPoint point) {
      if (point.enabled) {
         return new double[]{1.0 / (6.283185307179586 * Math.sqrt(this.lOut * this.coutValue))};
      } else {
         double slope = (this.vinMin / this.turnsRatio - this.vout - this.vForward) / (point.limit * this.turnsRatio * this.lOut);
         double duty = this.dutyCycle(this.vinMin) * 2.0;
         double loadR = this.vout / this.iout;
         double twiceFsw = this.fsw * 2.0;
         double polePart = 1.0 / (this.lOut * 3.141592653589793 * 3.141592653589793 * twiceFsw * twiceFsw);
         double rampFactor = ((1.0 - duty) * this.rippleRatio(point) / slope + 0.5 - duty) / (twiceFsw * this.lOut);
         double denomConst = rampFactor * loadR + 1.0;
         double denomLinear = (this.coutValue + polePart) * loadR + rampFactor * this.lOut;
         // poleOmega is 2π·a1/a0, so its reciprocal is a0/(2π·a1), the root of a0 + a1·s expressed
         // in hertz.
         double poleOmega = 6.283185307179586 * denomLinear / denomConst;
         return new double[]{1.0 / poleOmega};
      }
   }

   /**
    * Builds the component table from the input values, the sized parts and the maxima of the last
    * recalculate, never from the per-point fields. The D2 and T1 secondary figures reuse D1's
    * maxima, and L1's peak is maxD1Peak, the largest inductor peak.
    */
   @Override
   public final ArrayList listProperties(boolean full) {
      ArrayList list = new ArrayList();
      double vmax = this.vinPeak();
      list.add((new Component(this, "Q1", 46, UnitFormatter.formatVolt(vmax) + "/" + UnitFormatter.formatAmpere(this.maxSwitchRms) + "/" + UnitFormatter.formatAmpere(this.maxSwitchPeak))).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vmax)).addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(this.maxSwitchRms)).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.maxSwitchPeak)).addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(this.maxRippleAtPeak)));
      list.add((new Component(this, "Q2", 46, UnitFormatter.formatVolt(vmax) + "/" + UnitFormatter.formatAmpere(this.maxSwitchRms) + "/" + UnitFormatter.formatAmpere(this.maxSwitchPeak))).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vmax)).addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(this.maxSwitchRms)).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.maxSwitchPeak)).addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(this.maxRippleAtPeak)));
      double vrev = this.vinPeakRatio();
      list.add((new Component(this, "D1", 43, UnitFormatter.formatVolt(vrev) + "/" + UnitFormatter.formatAmpere(this.maxD1Avg) + "/" + UnitFormatter.formatAmpere(this.maxD1Peak))).addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(this.vForward)).addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(vrev)).addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(this.maxD1Avg)).addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(this.maxD1Rms)).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.maxD1Peak)).addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(this.maxD1Power)));
      list.add((new Component(this, "D2", 43, UnitFormatter.formatVolt(vrev) + "/" + UnitFormatter.formatAmpere(this.maxD1Avg) + "/" + UnitFormatter.formatAmpere(this.maxD1Peak))).addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(this.vForward)).addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(vrev)).addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(this.maxD1Avg)).addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(this.maxD1Rms)).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.maxD1Peak)).addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(this.maxD1Power)));
      list.add((new Component(this, "Cin", 5, this.cinValue, this.cinValue)).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(this.vinMax + 0.5 * this.vinRipple)).addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(this.maxCinRipple)).addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(this.cinReactance())));
      list.add((new Component(this, "Cout", 5, this.coutValue, this.coutValue)).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(this.vout + 0.5 * this.voutRipple)).addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(this.maxCoutRipple)).addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(this.esrCout)));
      // T1 shows turnsRatio as n:1 and both winding inductances with a "2×" prefix. Its primary
      // currents are the switch maxima and its secondary currents the diode maxima.
      list.add((new Component(this, "T1", 8, this.t1Inductance, this.t1SecInductance)).addDetail(TheApp.loadString(R.string.ICLratios), UnitFormatter.formatScientific(this.turnsRatio) + ":1").addDetail(TheApp.loadString(R.string.ICLwp), "2× " + UnitFormatter.formatHenryNoSpace(this.t1SecInductance)).addDetail(TheApp.loadString(R.string.ICIrmsWp), UnitFormatter.formatAmpere(this.maxSwitchRms)).addDetail(TheApp.loadString(R.string.ICIpeakWp), UnitFormatter.formatAmpere(this.maxSwitchPeak)).addDetail(TheApp.loadString(R.string.ICLws), "2× " + UnitFormatter.formatHenryNoSpace(this.secondaryInductance())).addDetail(TheApp.loadString(R.string.ICIrmsWs), UnitFormatter.formatAmpere(this.maxD1Rms)).addDetail(TheApp.loadString(R.string.ICIpeakWs), UnitFormatter.formatAmpere(this.maxD1Peak)));
      list.add(new Component(this, "TR", -49, TheApp.formatString(R.string.PwrConvSchInTurnRatio1, UnitFormatter.formatScientific(this.turnsRatio))));
      list.add((new Component(this, "L1", 8, this.lOutPrimary, this.lOut)).addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(this.maxPrimaryRms)).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.maxD1Peak)));
      list.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(this.vinMin) + "…" + UnitFormatter.formatVolt(this.vinMax)));
      // Input current as power over voltage at vinMin, then at vinMax. With the defaults that is
      // 50.05 A … 18.77 A, so the first figure is the larger one.
      list.add(new Component(this, "Ii", -49, UnitFormatter.formatAmpere(this.inputRippleSum / this.vinMin) + "…" + UnitFormatter.formatAmpere(this.outputRippleSum / this.vinMax)));
      list.add(new Component(this, "Pi", -49, UnitFormatter.formatWatt(this.inputRippleSum) + "…" + UnitFormatter.formatWatt(this.outputRippleSum)));
      list.add(new Component(this, "Ri", -49, TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(this.vinRipple))));
      list.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(this.vout)));
      list.add(new Component(this, "Io", -49, UnitFormatter.formatAmpere(this.iout)));
      list.add(new Component(this, "Po", -49, UnitFormatter.formatWatt(this.outputPower())));
      list.add(new Component(this, "Ro", -49, TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(this.voutRipple))));
      String freqText = UnitFormatter.formatHertz(this.zOut);
      // FeedbackTuner evaluates the output impedance and load-step deviation at zOut, using the
      // present Cout and esrCout.
      list.add(new Component(this, "Zc", -49, String.format("%s @ %s", UnitFormatter.formatResistance(FeedbackTuner.outputImpedance(this.zOut, this.coutValue, this.esrCout)), freqText)));
      list.add(new Component(this, "Vu", -49, TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(this.zOut, this.iout, this.coutValue, this.esrCout)), UnitFormatter.formatAmpere(this.iout), freqText)));
      list.add(new Component(this, "Fsw", -49, TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(this.fsw))));
      list.add(new Component(this, "T", -49, TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / this.fsw))));
      // Dmin uses dutyCycle at vinMax and Dmax uses it at vinMin. The shown on-time is duty/fsw
      // and the off-time is (1 − duty)/fsw over the full period.
      double duty = this.dutyCycle(this.vinMax);
      list.add(new Component(this, "Dmin", -49, TheApp.formatString(R.string.PwrConvSchDCmin3, UnitFormatter.formatPercentPlain(100.0 * duty), UnitFormatter.formatSeconds(duty / this.fsw), UnitFormatter.formatSeconds((1.0 - duty) / this.fsw))));
      duty = this.dutyCycle(this.vinMin);
      list.add(new Component(this, "Dmax", -49, TheApp.formatString(R.string.PwrConvSchDCmax3, UnitFormatter.formatPercentPlain(100.0 * duty), UnitFormatter.formatSeconds(duty / this.fsw), UnitFormatter.formatSeconds((1.0 - duty) / this.fsw))));
      list.add(new Component(this, "Ir", -49, TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmpere(this.lowLineRipple), UnitFormatter.formatAmpere(this.highLineRipple), UnitFormatter.formatPercentPlain(this.lowLineRippleMaxPct), UnitFormatter.formatPercentPlain(this.highLinePct))));
      list.add(new Component(this, "Im", -49, TheApp.formatString(R.string.PwrConvSchMaxImag2, UnitFormatter.formatAmpere(this.maxCinEsr), UnitFormatter.formatPercentPlain(this.maxCoutEsr))));
      return list;
   }

   /**
    * Re-solves the point for the given input and load, overwriting the per-point fields that
    * recalculate left at low line, then builds the named waveform. The four winding labels are
    * checked with equals after the switch, and any other name gives an empty WaveformStats. The
    * maxima are untouched, so listProperties is unaffected.
    */
   @Override
   public final WaveformStats createParameter(String name, double vin, double load) {
      this.solveDuty(vin, load);
      switch (name) {
         case "D1":
            return this.d1Branch(vin);
         case "D2":
            return this.d2Branch(vin);
         case "L1":
            return this.l1Branch(vin);
         case "Q1":
            return this.q1Branch(vin);
         case "Q2":
            return this.q2Branch(vin);
         case "Cin":
            return this.cinBranch(vin);
         case "Cout":
            return this.coutBranch();
         default:
            if (q1Label.equals(name)) {
               return this.q1ShortBranch(vin);
            } else if (q2Label.equals(name)) {
               return this.q2ShortBranch(vin);
            } else {
               return d1Label.equals(name) ? this.d1ShortBranch(vin) : (d2Label.equals(name) ? this.d2ShortBranch(vin) : new WaveformStats());
            }
      }
   }

   @Override
   public final float[][] getPoints() {
      return new float[][]{{1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 1.0F}};
   }

   /**
    * The per-switch duty range and minLoadResistance with its current vout/R. Below that load, the
    * vinMax point fails the continuous test in solveDuty.
    */
   @Override
   public final ArrayList listElements(boolean full) {
      ArrayList list = new ArrayList();
      list.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatScientific(this.dutyCycle(this.vinMax)), UnitFormatter.formatScientific(this.dutyCycle(this.vinMin)))));
      double minLoad = this.minLoadResistance();
      list.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad), UnitFormatter.formatResistance(minLoad) + " / " + UnitFormatter.formatAmpere(this.vout / minLoad)));
      return list;
   }

   /**
    * Adds FeedbackTuner's plot decorations, frame lines, a box near the transformer and TextLabels
    * to the schematic. Each label name matches a Component name from listProperties, such as Vi,
    * Ii or Dmax.
    */
   @Override
   public final ArrayList listChildren(boolean full) {
      ArrayList list = buildSchematic();
      FeedbackTuner.plotNarrowVoltageDrop(list, 225.0F, 400.0F);
      FeedbackTuner.plotRecovery(list, 225.0F, 360.0F);
      FeedbackTuner.plotSymmetric(list, 425.0F, 400.0F);
      FeedbackTuner.plotReverseSymmetric(list, 425.0F, 175.0F);
      list.add(new Line(Shape.colorFrame, new float[]{700.0F, 750.0F}, new float[]{-10.0F, -10.0F}));
      list.add(new Line(Shape.colorFrame, new float[]{700.0F, 750.0F}, new float[]{-35.0F, -35.0F}));
      FeedbackTuner.plotSettling(list, 625.0F, -35.0F);
      list.add(new Line(Shape.colorTertiary, 0.1F, new float[]{390.0F, 390.0F, 570.0F, 570.0F, 390.0F}, new float[]{115.0F, 155.0F, 155.0F, 115.0F, 115.0F}));
      list.add(new TextLabel("TR", 400.0F, 125.0F));
      list.add(new TextLabel("Vi", 0.0F, 350.0F));
      list.add(new TextLabel("Ii", 0.0F, 330.0F));
      list.add(new TextLabel("Pi", 0.0F, 310.0F));
      list.add(new TextLabel("Ri", 0.0F, 150.0F));
      list.add(new TextLabel("Vo", 650.0F, 350.0F));
      list.add(new TextLabel("Io", 650.0F, 330.0F));
      list.add(new TextLabel("Po", 650.0F, 310.0F));
      list.add(new TextLabel("Vu", 750.0F, 50.0F, 1));
      list.add(new TextLabel("Zc", 750.0F, 25.0F, 1));
      list.add(new TextLabel("Ro", 750.0F, 0.0F, 1));
      list.add(new TextLabel("Fsw", 0.0F, 110.0F));
      list.add(new TextLabel("T", 0.0F, 85.0F));
      list.add(new TextLabel("Dmin", 50.0F, 25.0F));
      list.add(new TextLabel("Dmax", 50.0F, 0.0F));
      list.add(new TextLabel("Ir", 50.0F, -25.0F));
      list.add(new TextLabel("Im", 50.0F, -50.0F));
      return list;
   }

   /**
    * Derives the design from the loaded inputs. The turns ratio gives the DC duty at vinMin, the
    * transformer inductance holds the magnetizing peak to dImag of the reflected load, and the
    * inductor holds high-line ripple to dImax of iout. Chosen values start at these limits. With
    * the defaults: turns ≈ 0.1103, T1 ≈ 4.23 µH, L1 ≈ 34.1 µH.
    */
   @Override
   public final void computeAll(double[] first, double[] second, double[] third) {
      double turns = this.dcRatio * 2.0 * this.vinMin / (this.vout + this.vForward);
      this.turnsMax = turns;
      this.turnsRatio = turns;
      this.t1Inductance = (this.vout + this.vForward) * turns * turns / (2.0 * this.fsw * this.dImagRatio * this.iout);
      this.t1SecInductance = this.t1Inductance;
      // (vout + vForward) × turns is 2·dcRatio·vinMin, which stays below vinMin while dcRatio <
      // 0.5, so the numerator is positive. With the defaults it is 16 − 5.52 = 10.48 V.
      this.lOutPrimary = (this.vout + this.vForward) * (this.vinMax - (this.vout + this.vForward) * turns) / (2.0 * this.fsw * this.dImaxRatio * this.iout * this.vinMax);
      this.lOut = this.lOutPrimary;
      this.recalculate();
      this.zOut = this.timeStep();
   }

   /**
    * These four return vinMin, iout, vinMax and a quarter of iout.
    */
   @Override
   public final double getStep() {
      return this.vinMin;
   }

   @Override
   public final double getMinimum() {
      return this.iout;
   }

   @Override
   public final double getMaximum() {
      return this.vinMax;
   }

   /**
    * With the defaults this is 1.5 A, above the 1.2 A boundary given by minLoadResistance.
    */
   @Override
   public final double getNominal() {
      return 0.25 * this.iout;
   }

   /**
    * The frequency of Cout's ESR zero. After recalculate or the Ro sweep it equals fsw, because
    * esrCout is then Cout's reactance at fsw.
    */
   @Override
   public final double[] getLimits(OperatingPoint point) {
      return new double[]{1.0 / (6.283185307179586 * this.coutValue * this.esrCout)};
   }

   /**
    * The enabled case shows vinMin, iout and point.scale. The other case adds point.limit,
    * point.threshold as a percentage and rippleRatio in volts.
    */
   @Override
   public final String getUnit(OperatingPoint point) {
      return point.enabled ? TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.loadString(R.string.PwrLblCCM), UnitFormatter.formatVolt(this.vinMin), UnitFormatter.formatAmpere(this.iout), UnitFormatter.formatVolt(point.scale)) : TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.loadString(R.string.PwrLblCCM), UnitFormatter.formatVolt(this.vinMin), UnitFormatter.formatAmpere(this.iout), UnitFormatter.formatAmpere(point.limit), UnitFormatter.formatPercentPlain(100.0 * point.threshold), UnitFormatter.formatVolt(this.rippleRatio(point)));
   }

   /**
    * Returns the editable entry for a schematic name, or null for any other name. The pairs
    * (lOutPrimary, lOut), (t1Inductance, t1SecInductance) and (turnsMax, turnsRatio) hold the
    * bound setSweep enforces and the current value. Q1 and Q2 return a type string with their
    * ratings, and setSweep ignores those names.
    */
   @Override
   public final Component findProperty(String name, boolean full) {
      double value;
      switch (name) {
         case "ESRcout":
            value = this.esrCout;
            return new Component(this, name, 1, value, value);
         case "D1":
         case "D2":
            value = this.vForward;
            return new Component(this, name, -11, value, value);
         case "L1":
            return new Component(this, name, 8, this.lOutPrimary, this.lOut);
         case "Q1":
         case "Q2": {
            String typeName = TheApp.loadString(R.string.LblFETn);
            return (new Component(this, name, -48, typeName)).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(this.vinPeak())).addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(this.maxSwitchRms)).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.maxSwitchPeak)).addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(this.maxRippleAtPeak));
         }
         case "Ri":
            value = this.vinRipple;
            return new Component(this, name, -11, value, value);
         case "T1":
            return new Component(this, name, 8, this.t1Inductance, this.t1SecInductance);
         case "Ro":
            value = this.voutRipple;
            return new Component(this, name, -11, value, value);
         case "TR":
            return new Component(this, name, -40, this.turnsMax, this.turnsRatio);
         case "Vu":
         case "Zc":
            return new Component(this, name, TheApp.loadString(R.string.PwrLblFc), -18, this.zOut, this.zOut);
         case "Cin":
            value = this.cinValue;
            return new Component(this, name, 5, value, value);
         case "Cout":
            value = this.coutValue;
            return new Component(this, name, 5, value, value);
         default:
            return null;
      }
   }
}
