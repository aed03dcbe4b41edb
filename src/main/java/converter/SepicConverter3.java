/*
 * Sizes and analyses a negative-output converter built from switch Q1, diode D1, inductors L1 and
 * L2, a series capacitor Cdc, and input and output capacitors. loadProperties reads the entered
 * voltages, load current, switching frequency and ripple limits. computeAll then derives the
 * inductances, sizes Cdc in updateCompensation, and calls resetAndRecompute to solve one switching
 * period at vinMax and at vinMin, keeping the worst component stresses in fields. setSweep
 * overrides single values and reruns only the steps that depend on them. The reporting methods,
 * the small-signal response builders behind solveStep and the waveform builders behind
 * createParameter all read these shared fields, so loadProperties must run before computeAll, and
 * computeAll before anything that reports.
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

/**
 * Inputs and results live in instance fields that each solve overwrites, so every reporting method
 * shows whatever the last computeAll, setSweep or createParameter call left behind.
 */
final class SepicConverter3
        extends CircuitElement
        implements ComponentModel, ParameterModel
{


/**
 * Each constant loads its display text from a resource when the enum class initializes, and
 * toString returns that text instead of the constant name.
 */
private static enum SepicCoupling { Coupled(R.string.PwrConvInSepicCoupled), Uncoupled(R.string.PwrConvInSepicUncoupled);
                              private final String label;
                              private SepicCoupling( final int lbl_id )
                              {
                                label = TheApp.loadString(lbl_id);
                              }
                              @Override
                              public final String toString()
                              {
                                return label;
                              }
                            };
        /**
         * Stays null until loadProperties casts the "L" property into it. The switches in
         * loadProperties, computeAll and setSweep dereference it, and a switch on a null enum
         * throws NullPointerException.
         */
        private SepicCoupling sepicMode = null;


// Results of the last solveOperatingPoint() call
private double dutyA;
private double dutyB;
private double dutyC;
private double cinVoltageA;
private double cinVoltageB;
private double cinRmsEstimate;

/**
 * These two hold the switch current, which is L1 plus L2, at the start and end of the on interval,
 * not the L1 current alone.
 */
private double l1PeakLow;
private double l1PeakHigh;
private double q1RmsA;
private double q1RippleB;
/**
 * RMS and average diode current of the last solved period.
 */
private double d1RmsA;
private double d1AvgB;
private double l1StartA;
private double l1EndA;
private double l1MaxA;
private double l1SumA;
private double l1SlopeA;
private double l2StartA;
private double l2EndA;
private double l2MaxA;
private double l2SumA;
private double cdcRippleA;
/**
 * Peak-to-peak voltage ripple on Cdc. The node builders centre their voltage steps on it, for
 * example parameter - vout ± rippleWidth/2.
 */
private double rippleWidth;
private double l2SlopeA;
/**
 * Copy of the L1 minimum. buildCdcNode uses it as the Cdc current during the off and idle
 * intervals.
 */
private double l1DropA;
private double seg2A;
/**
 * RMS current in Cdc.
 */
private double qPeakA;
/**
 * Despite the names, coutRippleA holds the highest Cout current, cinRippleA the lowest Cout
 * current, and coutRippleB the Cout RMS current.
 */
private double coutRippleA;
private double cinRippleA;
private double coutRippleB;
/**
 * Input power of the last solved point, read by resetAndRecompute right after each solve.
 */
private double auxOffset;

/**
 * Entered design values. vout is negative, and every formula uses -vout or (diodeVf - vout) as a
 * positive magnitude. fsw is in hertz.
 */
private double vinMin = 0;
private double vinMax = 0;
private double vout = 0;
private double iout = 0;
private double fsw = 0;
/**
 * Allowed inductor ripple as a fraction of average current. A 25 % entry becomes 0.25.
 */
private double ripplePctL1 = 0;
private double ripplePctL2 = 0;
/**
 * Zero until the first loadProperties, which then picks a default. setSweep "D1" replaces it
 * afterwards.
 */
private double diodeVf = 0;
/**
 * Allowed input and output ripple voltages in volts. Cin and Cout are sized from them, and setting
 * either capacitor recomputes the matching ripple.
 */
private double riValue = 0;
private double roValue = 0;
/**
 * Coupling factor between L1 and L2, kept within 0 to 1 by setSweep.
 */
private double couplingK = 0;
/**
 * Frequency used for the output impedance and load-step estimates in listProperties. computeAll
 * sets it, and setSweep "Zc" or "Vu" overrides it.
 */
private double zcValue = 0;
/**
 * The minimum inductances come from computeAll. setSweep rejects any entered L1 or L2 below them,
 * while the working values may be raised.
 */
private double l1MinInductance = 0;
private double l1Inductance = 0;
private double l2MinInductance = 0;
private double l2Inductance = 0;
/**
 * cdcMinCap is the smallest allowed Cdc and cdcCapacitance the value in use. updateCompensation
 * sets both.
 */
private double cdcMinCap = 0;
private double cdcCapacitance = 0;
private double cinCapacitance = 0;
private double coutCapacitance = 0;
private double esrCout = 0;
/**
 * Worst-case stresses gathered by updateMaxima across the vinMax and vinMin solves.
 * resetAndRecompute clears them first, so they cover only those two points.
 */
private double l1PeakRipple = 0;
private double l1PeakCurrent = 0;
private double l1RippleLow = 0;
private double l1RippleHigh = 0;
private double l2PeakRipple = 0;
private double l2PeakCurrent = 0;
private double l2RippleLow = 0;
private double l2RippleHigh = 0;
private double q1Irms = 0;
private double q1Ipeak = 0;
private double q1RippleMax = 0;
private double q1Vmax = 0;
private double d1Iavg = 0;
private double d1Irms = 0;
private double d1Power = 0;
private double cinRippleCurrent = 0;
private double cdcRippleCurrent = 0;
private double coutRippleCurrent = 0;
private double cdcVmax = 0;
/**
 * Despite the names, inputCurrentSum holds the input power at vinMin and inputPowerSum the input
 * power at vinMax. listProperties divides them by the matching voltage to show the input current
 * range.
 */
private double inputCurrentSum = 0;
private double inputPowerSum = 0;


SepicConverter3( final int id )
{
  super(ConverterType.CukBasic, id);

  // Registers the input properties under the keys loadProperties reads back. The Vout entry's
  // numeric pair is negative, which matches the code's use of -vout as the output magnitude.
  final AbstractMap props = getPropertySet();
  props.put("Vinmin", new Message(3, R.string.PwrInVinMin, "8", 0.1, 10000.0));
  props.put("Vinmax", new Message(3, R.string.PwrInVinMax, "18", 0.1, 10000.0));
  props.put("Vout", new Message(3, R.string.PwrInVout, "-12", -10000.0, -0.1));
  props.put("Iout", new Message(3, R.string.PwrInIout, "1", 0.001, 500.0));
  // The coupling choice is stored as the enum itself, and loadProperties reads it back through
  // getRaw with a cast.
  props.put("L", new Message(5, R.string.PwrConvInSepicL, SepicCoupling.Coupled, SepicCoupling.values()));
  // loadProperties multiplies this entry by 1000 before storing it in fsw.
  props.put("Fsw", new Message(3, R.string.PwrConvInFswK, "500", 10.0, 10000.0));
  // Both ripple entries are divided by 100 in loadProperties. In coupled mode both are then
  // replaced by the smaller one.
  props.put("dImaxL1", new Message(3, R.string.PwrConvInMaxDInd1, "25", 1.0, 200.0));
  props.put("dImaxL2", new Message(3, R.string.PwrConvInMaxDInd2, "25", 1.0, 200.0));
}


/**
 * Builds a fresh list on every call, so listChildren can append its labels and feedback drawings
 * without touching any shared list. The part names match the keys used by getNames and
 * findProperty.
 */
static ArrayList buildSchematic()
{

final ArrayList objs = new ArrayList();

objs.add( new CompositeShape(275, 175, Shape.nMosfet, "Q1", 35, 30, 35, 10) );
// The PropertySpec entries attach extra value captions beside the symbol, each at its own offset.
objs.add( new CompositeShape(175, 400, Shape.diode, "D1", -30, 5, 12, 25, 2, new CompositeShape.PropertySpec[]{
          new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 35, 5),
          new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 35, -25) }));
objs.add( new CompositeShape(50, 275, Shape.capacitorHorizontal, "Cin", -40, 0, 10, 0, new CompositeShape.PropertySpec[]{
          new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -40),
          new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60) }));
objs.add( new CompositeShape(300, 375, Shape.capacitorHorizontal, "Cdc", 10, 0, 10, -40, new CompositeShape.PropertySpec[]{
          new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVmax), 30, -20),
          new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -60),
          new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -80) }));
objs.add( new CompositeShape(625, 375, Shape.capacitorHorizontal, "Cout", -55, 0, 10, 0, new CompositeShape.PropertySpec[]{
        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -40),
          new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60) }));
objs.add( new CompositeShape(625, 300, Shape.resistorHorizontal, "ESRcout", 20, -20, 20, -40));
objs.add( new CompositeShape(175, 300, Shape.inductorHorizontal, "L1", 0, 20, 30, 20, new CompositeShape.PropertySpec[]{
        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0, -25),
          new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0, -45) }));
objs.add( new CompositeShape(425, 400, Shape.inductorSecondary, "L2", 0, 20, 30, 20, new CompositeShape.PropertySpec[]{
        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0, -25),
          new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0, -45) }));
// Ground symbols for the input side, the diode, the switch and the output.
objs.add( new CompositeShape( 50, 225, Shape.ground) );
objs.add( new CompositeShape(150, 400, Shape.ground) );
objs.add( new CompositeShape(300, 150, Shape.ground) );
objs.add( new CompositeShape(625, 225, Shape.ground) );
objs.add( new Line(new float[]{0, 150}, new float[]{300, 300}) );
objs.add( new Line(new float[]{225, 400}, new float[]{400, 400}) );
objs.add( new Line(new float[]{300, 300}, new float[]{250, 325}) );
objs.add( new Line(new float[]{550, 725}, new float[]{400, 400}) );
// Junction dots mark the nodes where three or more wires meet.
objs.add( new Junction( 50, 300) );
objs.add( new Junction(300, 300) );
objs.add( new Junction(300, 400) );
objs.add( new Junction(625, 400) );
return objs;
}

  // Cout reactance at the switching frequency
private double coutCornerFreq()
{
  // Returns 1/(2π·f·C). With fsw = 500 kHz and Cout = 10 µF this gives 1/(3.1416e6·1e-5) ≈ 0.032
  // Ω. The result is shown and used as the capacitor ESR.
  return 1 / (fsw*2*Math.PI*coutCapacitance);
}

  // Cdc reactance at the switching frequency
private double cdcCornerFreq()
{
  // Same reactance formula applied to Cdc. listProperties shows the result as the Cdc ESR.
  return 1 / (fsw*2*Math.PI*cdcCapacitance);
}

  // Cin reactance at the switching frequency
private double cinCornerFreq()
{
  // Same reactance formula applied to Cin. listProperties shows the result as the Cin ESR.
  return 1 / (fsw*2*Math.PI*cinCapacitance);
}

/**
 * Continuous-conduction duty cycle including the diode drop. With diodeVf = 0.5 and vout = -12: at
 * vin = 8 the result is 12.5/20.5 ≈ 0.61, and at vin = 18 it is 12.5/30.5 ≈ 0.41. Higher input
 * therefore gives the lower duty.
 */
private double dutyCycle(final double vin)
{
  return (diodeVf - vout) / (vin - vout + diodeVf);
}

/**
 * Ripple term op.threshold * |Vout| / (L * op.limit). The callers pass the parallel effective
 * inductance.
 */
private double rippleFraction( final OperatingPoint op, final double l1_eff )
{
  // -vout is positive because vout is negative, so the result has the sign of op.threshold over
  // op.limit.
  return op.threshold * -vout / (l1_eff * op.limit);
}

/**
 * Example: fsw = 500 kHz, fz = 120 kHz, resonance 30 kHz gives min(41.7 kHz, 30 kHz/6 = 5 kHz) = 5
 * kHz.
 */
private double rippleLimit( final double fz )
{
  // The lowest of fsw/12 and 1/6 of the lower of fz and the LC resonance
  return Math.min(fsw / 12, Math.min(fz, maxStableFreq()) / 6);
}

  // Resonance of Cdc with the coupled inductors; Double.MAX_VALUE if the
  // effective inductance is not positive
private double maxStableFreq()
{

// Loop inductance L1 + L2 - 2M. With L1 = L2 = 85 µH and k = 0.99 it is 170 - 168.3 = 1.7 µH, so
// strong coupling pushes the resonance up sharply.
final double leff = l1Inductance + l2Inductance - couplingK * 2 * Math.sqrt(l1Inductance * l2Inductance);

if( leff > 0 )
  return 1 / (Math.sqrt(cdcCapacitance * leff) * (2*Math.PI));

// Returning MAX_VALUE lets the Math.min in rippleLimit ignore the resonance.
return Double.MAX_VALUE;
}

  // Average input (L1) current for the given input voltage and load current
private double voltageRatio( final double vin, final double i )
{
  // Input power over vin, i.e. lossless conversion with the diode drop added to the output.
  // Example: (0.5 + 12)·1 A/8 V ≈ 1.56 A.
  return (diodeVf - vout) * i / vin;
}

  // Right-half-plane zero frequency at minimum input voltage
private double rhpZeroFreq( final OperatingPoint op )
{
  // Evaluated only at vinMin, where the duty is highest. dm1_abs is d - 1 and so negative, for
  // example 0.61 - 1 = -0.39. This makes the denominator negative and the returned frequency
  // positive. The value equals -1/(2π·k_cl) with k_cl as computed in buildCoupledResponse.
  final double vin0 = vinMin;
  final double d_res = dutyCycle(vin0);
  final double dm1_abs = d_res - 1;
  final double k_mutual = couplingK * Math.sqrt(l1Inductance * l2Inductance);
  return 1 / (iout * (k_mutual * dm1_abs - d_res * l1Inductance) * (vin0 - diodeVf * dm1_abs) /
              (dm1_abs * vin0 * vin0) * (2*Math.PI));
}

  // Minimum load resistance for continuous conduction at maximum input voltage
private double minLoadResistance()
{
  // Load resistance at which the idle interval just vanishes at vinMax, using the mutual-augmented
  // inductances L + M. vout and (vout - diodeVf) are both negative, so their product keeps the
  // result positive.
  final double k_mutual = couplingK * Math.sqrt(l1Inductance * l2Inductance);
  final double l1_eff = l1Inductance + k_mutual;
  final double l2_eff = l2Inductance + k_mutual;
  return 2 * l1_eff * l2_eff * fsw * vout *
         (vinMax - vout + diodeVf) * (vinMax - vout + diodeVf) /
         ((l2_eff + l1_eff) * (vout - diodeVf) * vinMax * vinMax);
}

  // Output power
private double outputPower() { return -vout * iout; }

  // Timing breakdown text of a switching period
private String buildWaveformLabel()
{
  // The first argument is the on time as a percentage of the period. For example dutyA = 1.22 µs
  // at 500 kHz gives 61 %.
  return TheApp.formatString( R.string.WavDCOnOffZeroPeriod5, UnitFormatter.formatPercentPlain(dutyA * fsw * 100.0),
                              UnitFormatter.formatSeconds(dutyA), UnitFormatter.formatSeconds(dutyB),
                              UnitFormatter.formatSeconds(dutyC), UnitFormatter.formatSeconds(1.0 / fsw) );
}

  // Time points of the waveforms, three switching periods long
private double[] offsetFrequencies()
{
  // tmax is one full period, on + off + idle. ton and t3 are the starts of the second and third
  // periods.
  final double t1 = dutyA, t2 = dutyB, tz = dutyC;
  final double ton_dly = t1+t2,
               tmax = tz+ton_dly,
               ton = tmax+tmax,
               t3 = ton+tmax;
  // Exactly 21 time points. Each edge appears twice, 1 ns before and after, so the plotted
  // waveform shows a vertical step. Every node builder supplies value arrays of the same length
  // 21, aligned to these points.
  return new double[]{0, 1e-9, t1-1e-9, t1+1e-9, ton_dly-1e-9, ton_dly+1e-9, tmax-1e-9, tmax+1e-9,
                      tmax+t1-1e-9, tmax+t1+1e-9, tmax+t1+t2-1e-9, tmax+t1+t2+1e-9, ton-1e-9, ton+1e-9,
                      ton+t1-1e-9, ton+t1+1e-9, ton+t1+t2-1e-9, ton+t1+t2+1e-9,
                      t3-1e-9, t3+1e-9, t3+t1-1e-9};
}

  // True when the idle interval vanishes (continuous conduction)
private boolean isContinuous()
{
  // Reads dutyC from the last solveOperatingPoint call, so it is only meaningful after a solve.
  return dutyC <= 0;
}

private WaveformStats buildCdcNode( final double parameter )
{
  // parameter is the input voltage, so Cdc sits at vin - vout, moved by half the ripple each way.
  // Example: vin = 8, vout = -12 and a 0.4 V ripple give 19.8 V to 20.2 V.
  final double ripple = rippleWidth;
  final double cdcVlo = parameter - vout - ripple * 0.5, cdcVhi = parameter - vout + ripple * 0.5;
  // Cdc voltage at each time point: high at the start of the on interval, falling to low by its
  // end, then recharging during the off interval.
  final double[] frqs = {cdcVhi, cdcVhi, cdcVlo, cdcVlo, cdcVhi, cdcVhi, cdcVhi,
                         cdcVhi, cdcVlo, cdcVlo, cdcVhi, cdcVhi, cdcVhi,
                         cdcVhi, cdcVlo, cdcVlo, cdcVhi, cdcVhi, cdcVhi,
                         cdcVhi, cdcVlo};
  // Cdc current at each time point: l2SlopeA and seg2A during the on interval, then the L1 current
  // l1EndA falling toward l1DropA while the switch is off.
  final double[] vals = {l2SlopeA, l2SlopeA, seg2A, l1EndA, l1DropA, l1DropA, l1DropA,
                         l2SlopeA, seg2A, l1EndA, l1DropA, l1DropA, l1DropA,
                         l2SlopeA, seg2A, l1EndA, l1DropA, l1DropA, l1DropA,
                         l2SlopeA, seg2A};
  return new WaveformStats(offsetFrequencies(), frqs, vals,
                  buildWaveformLabel(),
                  WaveformStats.voltageSummary("Cdc", cdcVlo, cdcVhi),
                  WaveformStats.currentSummary("Cdc", seg2A, l1EndA, qPeakA, 0));
}

private WaveformStats buildCinNode( final double parameter_a )
{
  // The input node voltage is held flat at the entered vin. Only the current changes.
  final double[] frqs = {parameter_a, parameter_a, parameter_a, parameter_a, parameter_a, parameter_a, parameter_a, parameter_a,
                         parameter_a, parameter_a, parameter_a, parameter_a, parameter_a, parameter_a, parameter_a, parameter_a,
                         parameter_a, parameter_a, parameter_a, parameter_a, parameter_a};
  // Despite the names, cinVoltageA and cinVoltageB are the lowest and highest Cin currents (i_l1 -
  // l1_max and i_l1 - l1_min), switching at the on/off edges.
  final double[] vals = {cinVoltageB, cinVoltageB, cinVoltageA, cinVoltageA, cinVoltageB, cinVoltageB, cinVoltageB,
                         cinVoltageB, cinVoltageA, cinVoltageA, cinVoltageB, cinVoltageB, cinVoltageB, cinVoltageB,
                         cinVoltageA, cinVoltageA, cinVoltageB, cinVoltageB, cinVoltageB, cinVoltageB, cinVoltageA};
  return new WaveformStats(offsetFrequencies(), frqs, vals,
                  buildWaveformLabel(),
                  WaveformStats.voltageSummary("Cin", parameter_a, parameter_a),
                  WaveformStats.currentSummary("Cin", cinVoltageA, cinVoltageB, cinRmsEstimate, 0));
}

private WaveformStats buildCoutNode()
{
  // The output voltage is drawn flat at vout, and only the Cout current alternates between its two
  // extremes.
  final double[] frqs = {vout, vout, vout, vout, vout, vout, vout, vout,
                         vout, vout, vout, vout, vout, vout, vout, vout,
                         vout, vout, vout, vout, vout};
  final double[] vals = {cinRippleA, cinRippleA, coutRippleA, coutRippleA, cinRippleA, cinRippleA, cinRippleA,
                         cinRippleA, coutRippleA, coutRippleA, cinRippleA, cinRippleA, cinRippleA, cinRippleA,
                         coutRippleA, coutRippleA, cinRippleA, cinRippleA, cinRippleA, cinRippleA, coutRippleA};
  return new WaveformStats(offsetFrequencies(), frqs, vals,
                  buildWaveformLabel(),
                  WaveformStats.voltageSummary("Cout", vout, vout),
                  WaveformStats.currentSummary("Cout", coutRippleA, cinRippleA, coutRippleB, 0));
}

private WaveformStats buildD1Node( final double parameter )
{
  // Diode voltage during the on interval: vout minus the Cdc voltage, i.e. strongly negative,
  // reverse biased. It is spread by the Cdc ripple.
  final double vlo = vout - (parameter + 0.5 * rippleWidth), vhi = vout + rippleWidth * 0.5 - parameter;
  double[] frqs = {vlo, vlo, vhi, diodeVf, diodeVf, vout, vout,
                   vlo, vhi, diodeVf, diodeVf, vout, vout,
                   vlo, vhi, diodeVf, diodeVf, vout, vout,
                   vlo, vhi};
  // In discontinuous operation the switch current never reaches zero in these arrays. During the
  // idle interval the diode voltage returns to vout.
  double[] vals = {l1PeakLow, l1PeakLow, l1PeakLow, l1PeakHigh, l1PeakLow, l1PeakLow, l1PeakLow,
                   l1PeakLow, l1PeakLow, l1PeakHigh, l1PeakLow, l1PeakLow, l1PeakLow,
                   l1PeakLow, l1PeakLow, l1PeakHigh, l1PeakLow, l1PeakLow, l1PeakLow,
                   l1PeakLow, l1PeakLow};
  // With no idle interval the diode conducts for the whole off time, so it stays at diodeVf. Its
  // current is zero during the on interval, when Q1 carries it.
  if( isContinuous() )
  {
    frqs = new double[]{vlo, vlo, vhi, diodeVf, diodeVf, diodeVf, diodeVf,
                        vlo, vhi, diodeVf, diodeVf, diodeVf, diodeVf,
                        vlo, vhi, diodeVf, diodeVf, diodeVf, diodeVf,
                        vlo, vhi};
    vals = new double[]{0, 0, 0, l1PeakHigh, l1PeakLow, l1PeakLow, l1PeakLow,
                        0, 0, l1PeakHigh, l1PeakLow, l1PeakLow, l1PeakLow,
                        0, 0, l1PeakHigh, l1PeakLow, l1PeakLow, l1PeakLow,
                        0, 0};
  }
  return new WaveformStats(offsetFrequencies(), frqs, vals,
                  buildWaveformLabel(),
                  WaveformStats.voltageSummary("D1", vlo, diodeVf),
                  WaveformStats.currentSummary("D1", l1PeakLow, l1PeakHigh, d1RmsA, d1AvgB));
}

private WaveformStats buildL1Node( final double parameter )
{
  // During the off interval L1 sees vout - diodeVf shifted by the Cdc ripple. During the on
  // interval it sees the full vin, the parameter.
  final double l1_vlo = vout - (rippleWidth * 0.5 + diodeVf), l1_vhi = vout + rippleWidth * 0.5 - diodeVf;
  final double[] frqs = {parameter, parameter, parameter, l1_vhi, l1_vlo, l1_vlo, l1_vlo,
                         parameter, parameter, l1_vhi, l1_vlo, l1_vlo, l1_vlo,
                         parameter, parameter, l1_vhi, l1_vlo, l1_vlo, l1_vlo,
                         parameter, parameter};
  final double[] vals = {l1StartA, l1StartA, l1EndA, l1EndA, l1StartA, l1StartA, l1StartA,
                         l1StartA, l1EndA, l1EndA, l1StartA, l1StartA, l1StartA,
                         l1StartA, l1EndA, l1EndA, l1StartA, l1StartA, l1StartA,
                         l1StartA, l1EndA};
  return new WaveformStats(offsetFrequencies(), frqs, vals,
                  buildWaveformLabel(),
                  WaveformStats.voltageSummary("L1", l1_vlo, parameter),
                  WaveformStats.currentSummary("L1", l1StartA, l1EndA, l1MaxA, l1SumA));
}

private WaveformStats buildL2Node( final double parameter )
{
  // L2 sees the Cdc voltage minus nothing during the on interval and vout - diodeVf while the
  // diode conducts. In discontinuous mode it drops to 0 V in the idle interval.
  final double drop_top = parameter + 0.5 * rippleWidth, drop_bot = parameter - rippleWidth * 0.5;
  final double flat_val = vout - diodeVf;
  double[] frqs = {drop_top, drop_top, drop_bot, flat_val, flat_val, 0, 0,
                   drop_top, drop_bot, flat_val, flat_val, 0, 0,
                   drop_top, drop_bot, flat_val, flat_val, 0, 0,
                   drop_top, drop_bot};
  // In continuous mode the idle entries take the diode-conducting voltage instead of 0 V.
  if( isContinuous() )
    frqs = new double[]{drop_top, drop_top, drop_bot, flat_val, flat_val, flat_val, flat_val,
                        drop_top, drop_bot, flat_val, flat_val, flat_val, flat_val,
                        drop_top, drop_bot, flat_val, flat_val, flat_val, flat_val,
                        drop_top, drop_bot};
  final double[] vals = {l2StartA, l2StartA, l2EndA, l2EndA, l2StartA, l2StartA, l2StartA,
                   l2StartA, l2EndA, l2EndA, l2StartA, l2StartA, l2StartA,
                   l2StartA, l2EndA, l2EndA, l2StartA, l2StartA, l2StartA,
                   l2StartA, l2EndA};
  return new WaveformStats(offsetFrequencies(), frqs, vals,
                  buildWaveformLabel(),
                  WaveformStats.voltageSummary("L2", flat_val, drop_top),
                  WaveformStats.currentSummary("L2", l2StartA, l2EndA, l2MaxA, l2SumA));
}

private WaveformStats buildQ1Node( final double parameter )
{
  // Off-state switch voltage is vin - vout + diodeVf, spread by the Cdc ripple. Example: 8 + 12 +
  // 0.5 = 20.5 V.
  final double q_vhi = parameter - vout + diodeVf + 0.5 * rippleWidth, q_vlo = parameter - vout + diodeVf - rippleWidth * 0.5;
  double[] frqs = {0, 0, 0, q_vlo, q_vhi, parameter, parameter, 0,
                   0, q_vlo, q_vhi, parameter, parameter, 0, 0,
                   q_vlo, q_vhi, parameter, parameter, 0, 0};
  double[] vals = {l1PeakLow, l1PeakLow, l1PeakHigh, l1PeakLow, l1PeakLow, l1PeakLow, l1PeakLow, l1PeakLow,
                   l1PeakHigh, l1PeakLow, l1PeakLow, l1PeakLow, l1PeakLow, l1PeakLow, l1PeakHigh, l1PeakLow,
                   l1PeakLow, l1PeakLow, l1PeakLow, l1PeakLow, l1PeakHigh};
  // In continuous mode Q1 carries no current while off, and its voltage stays at q_vhi with no
  // drop back to vin during an idle interval.
  if( isContinuous() )
  {
    frqs = new double[]{0, 0, 0, q_vlo, q_vhi, q_vhi, q_vhi, 0,
                        0, q_vlo, q_vhi, q_vhi, q_vhi, 0, 0,
                        q_vlo, q_vhi, q_vhi, q_vhi, 0, 0};
    vals = new double[]{l1PeakLow, l1PeakLow, l1PeakHigh, 0, 0, 0, 0, l1PeakLow,
                        l1PeakHigh, 0, 0, 0, 0, l1PeakLow, l1PeakHigh,
                        0, 0, 0, 0, l1PeakLow, l1PeakHigh};
  }
  return new WaveformStats(offsetFrequencies(), frqs, vals,
                  buildWaveformLabel(),
                  WaveformStats.voltageSummary("Q1", 0, q_vhi),
                  WaveformStats.currentSummary("Q1", l1PeakLow, l1PeakHigh, q1RmsA, q1RippleB));
}


  // Size Cdc: minimum value, raised when needed by the impedance at the switching frequency
private void updateCompensation()
{
  // cdcMinCap = 2·(L1 + M)·Iout²/Vinmin². The second step raises Cdc so its reactance at fsw is a
  // tenth of |real + j·imag|. Example with k = 0: imag = 0, real = -12·0.01/1 = -0.12, |Z| = 0.12,
  // so Cdc = 10/(2π·500 kHz·0.12) ≈ 26.5 µF.
  final double k_mutual = couplingK * Math.sqrt(l1Inductance * l2Inductance);
  final double le_dc = (l1Inductance + k_mutual) * 2;
  cdcCapacitance = cdcMinCap = le_dc * iout * iout / (vinMin * vinMin);

  final double real = vout * 0.01 / iout;
  final double imag = (1 - couplingK) * (2 * Math.PI) * k_mutual * fsw;
  final double qpk_imp = Math.sqrt(real * real + imag * imag);
  // Guards against dividing by zero when both terms vanish, leaving Cdc at the minimum.
  if( qpk_imp > 0 )
    cdcCapacitance = Math.max(cdcMinCap, 10.0 / (fsw * 2*Math.PI * qpk_imp));
}


  // Accumulate the worst-case component stresses
private void updateMaxima( final double vin )
{
  // Every stress is a running maximum over the calls since resetAndRecompute cleared it. The solve
  // fields must hold the point for this vin.
  l1PeakRipple = Math.max(l1PeakRipple, l1MaxA);
  l1PeakCurrent = Math.max(l1PeakCurrent, l1EndA);
  l2PeakRipple = Math.max(l2PeakRipple, l2MaxA);
  l2PeakCurrent = Math.max(l2PeakCurrent, l2EndA);
  cdcRippleCurrent = Math.max(cdcRippleCurrent, qPeakA);
  // Highest Cdc voltage at this vin, half the ripple above vin - vout. Q1 must block this plus the
  // diode drop.
  final double vcdc_max = vin - vout + rippleWidth * 0.5;
  cdcVmax = Math.max(cdcVmax, vcdc_max);
  q1Ipeak = Math.max(q1Ipeak, l1PeakHigh);
  // The ripple is recorded only when this point sets a new RMS maximum, so q1RippleMax belongs to
  // the point with the largest switch RMS current.
  if( q1Irms < q1RmsA )
  {
    q1Irms = q1RmsA;
    q1RippleMax = l1PeakHigh - l1PeakLow;
  }
  q1Vmax = Math.max(q1Vmax, vcdc_max + diodeVf);
  d1Iavg = Math.max(d1Iavg, d1AvgB);
  d1Irms = Math.max(d1Irms, d1RmsA);
  final double d1_power = diodeVf * d1AvgB;
  d1Power = Math.max(d1Power, d1_power);
  cinRippleCurrent = Math.max(cinRippleCurrent, cinRmsEstimate);
  coutRippleCurrent = Math.max(coutRippleCurrent, coutRippleB);
}

  // Reset and recompute stresses at maximum and minimum input voltage
private void resetAndRecompute()
{
  // Clearing first keeps the running maxima from carrying over values from earlier inductances or
  // capacitances.
  l1PeakRipple = 0;
  l1PeakCurrent = 0;
  l1RippleLow = 0;
  l1RippleHigh = 0;
  l2PeakRipple = 0;
  l2PeakCurrent = 0;
  l2RippleLow = 0;
  l2RippleHigh = 0;
  q1Irms = 0;
  q1Ipeak = 0;
  q1RippleMax = 0;
  q1Vmax = 0;
  d1Iavg = 0;
  d1Irms = 0;
  d1Power = 0;
  cinRippleCurrent = 0;
  cdcRippleCurrent = 0;
  coutRippleCurrent = 0;
  cdcVmax = 0;
  inputCurrentSum = 0;
  inputPowerSum = 0;

  // Phase at vinMax
  solveOperatingPoint(vinMax, iout);
  // Ripple at vinMax is kept separately from the vinMin values because each solve overwrites
  // l1SlopeA and cdcRippleA.
  l1RippleHigh = l1SlopeA;
  l2RippleHigh = cdcRippleA;
  inputPowerSum = auxOffset;
  updateMaxima(vinMax);

  // Phase at vinMin
  solveOperatingPoint(vinMin, iout);
  // After this solve the per-point fields describe vinMin. Callers that need another point must
  // solve again, as createParameter does.
  l1RippleLow = l1SlopeA;
  l2RippleLow = cdcRippleA;
  inputCurrentSum = auxOffset;
  updateMaxima(vinMin);

  // Cin = Iin·D/(ΔV·fsw) at vinMin. Example: 1.56 A·0.61 ≈ 0.95 A, with ΔV = 0.08 V and fsw = 500
  // kHz, gives ≈ 23.8 µF.
  final double dmin_iin_rms_est = voltageRatio(vinMin, iout) * dutyCycle(vinMin);
  cinCapacitance = dmin_iin_rms_est / (riValue * fsw);

  // Cout = ΔI_L2/(8·fsw·ΔV) using the L2 ripple at vinMax, where it is largest. The ESR is then
  // set from the new Cout.
  coutCapacitance = l2RippleHigh / (fsw * 8 * roValue);
  esrCout = coutCornerFreq();
}

  // Inductor, switch and capacitor currents of one switching period
private void solveOperatingPoint( final double vin, final double iLoad )
{
// M = k·√(L1·L2). Each winding's effective inductance is its self inductance plus M.
final double k_mutual = couplingK * Math.sqrt(l1Inductance * l2Inductance);
final double l1_eff = l1Inductance + k_mutual;
final double l2_eff = l2Inductance + k_mutual;

// switching period
final double t_p = 1.0 / fsw;

// average L1 current
final double i_l1 = voltageRatio(vin, iLoad);

final double l_prod = l1_eff * l2_eff;
final double l_sum = l1_eff + l2_eff;

// Equals √(2·fsw·(L1e + L2e)·I·(Vf - Vout)·L1e·L2e). Together with the lines below it gives the
// discontinuous on and off times, which need no duty-cycle formula.
final double in_sqrt = l_prod * Math.sqrt(fsw * l_sum * iLoad * (diodeVf - vout) * 2.0 / l_prod);
final double t_base = in_sqrt * (vin + diodeVf - vout) / (l_sum * fsw);

// on time, off time and idle time in discontinuous conduction
double tdel1 = t_base / ((diodeVf - vout) * vin + vin * vin);
double tdel2 = t_base / ((diodeVf - vout) * (vin + diodeVf - vout));
double tdel = t_p - tdel1 - tdel2;

// When the discontinuous times add up to a full period or more, the idle interval cannot exist.
// The times are then replaced by continuous-mode values from dutyCycle.
final boolean continuous = tdel <= 0.0;
if( continuous )
{
  tdel1 = dutyCycle(vin) * t_p;
  tdel2 = t_p - tdel1;
  tdel = 0;
}

final double d1 = tdel1 * fsw;
final double d2 = tdel2 * fsw;
final double d3 = fsw * tdel;

final double vrat = vin * tdel1;
// Ripple during the on interval is vin·ton/L, the same volt-seconds applied to both effective
// inductances.
final double l1_ripple = vrat / l1_eff;
final double d_act = d1 + d2;
// Chosen so the period average equals i_l1. (l1_min + l1_max)/2·d_act + d3·l1_min simplifies to
// l1_min + d_act·ripple/2, because d_act + d3 = 1. In continuous mode d_act = 1, so the ramp is
// centred on i_l1.
final double l1_min = i_l1 - d_act * 0.5 * l1_ripple;
final double l1_max = l1_min + l1_ripple;
final double l2_ripple = vrat / l2_eff;

final double l1_rms;
final double l2_min;
final double l2_max;
final double l2_ms;
if( continuous )
{
  l1_rms = Math.sqrt(FeedbackTuner.rampMeanSquare(l1_min, l1_max));
  // In continuous mode L2 is centred on the load current.
  l2_min = iLoad - l2_ripple * 0.5;
  l2_max = l2_min + l2_ripple;
  l2_ms = FeedbackTuner.rampMeanSquare(l2_min, l2_max);
}
else
{
  l1_rms = Math.sqrt(FeedbackTuner.rampMeanSquare(l1_min, l1_max) * d_act + d3 * l1_min * l1_min);
  // Setting L2's minimum to -l1_min makes the switch current at the start of the on interval
  // exactly zero. This is why the discontinuous branch below uses the ramp-from-zero mean square.
  l2_min = -l1_min;
  l2_max = l2_min + l2_ripple;
  l2_ms = FeedbackTuner.rampMeanSquare(l2_min, l2_max) * d_act + d3 * l2_min * l2_min;
}
final double l2_rms = Math.sqrt(l2_ms);

// average inductor currents
final double idle_l1 = d3 * l1_min;
final double l1_avg = (l1_min + l1_max) * 0.5 * d_act + idle_l1;
final double l2_avg = (l2_min + l2_max) * 0.5 * d_act + d3 * l2_min;

// switch (Q1 / D1) current
final double sw_low = l1_min + l2_min;
final double sw_high = l1_max + l2_max;
final double sw_sum = sw_low + sw_high;
// Q1 carries the switch ramp for the d1 fraction of the period and D1 for the d2 fraction. The
// averages are the ramp midpoint times those fractions.
final double q_avg = sw_sum * 0.5 * d1;
final double d_avg = 0.5 * d2 * sw_sum;
final double sw_ms;
if( continuous )
  sw_ms = FeedbackTuner.rampMeanSquare(sw_low, sw_high);
else
  sw_ms = FeedbackTuner.rampMeanSquareFromZero(sw_high);
final double q_rms = Math.sqrt(d1 * sw_ms);
final double d_rms = Math.sqrt(sw_ms * d2);

// Cdc ripple voltage and current
final double cdc_ripple = (t_p - tdel1) * i_l1 / cdcCapacitance;
// While the switch is on, Cdc carries the difference between the L1 current and the switch
// current, which is minus the L2 current.
final double cdc_end = l1_max - sw_high;
final double cdc_start = l1_min - sw_low;
final double cdc_rms = Math.sqrt(d1 * FeedbackTuner.rampMeanSquare(cdc_end, cdc_start) +
                                 d2 * FeedbackTuner.rampMeanSquare(l1_min, l1_max) + idle_l1 * l1_min);

// input and output capacitor currents
final double cin_min = i_l1 - l1_max;
// Cin takes the difference between the average and the instantaneous L1 current, and Cout the
// difference between the load and L2 current.
final double cin_max = i_l1 - l1_min;
final double cout_max = iLoad - l2_min;
final double cout_min = iLoad - l2_max;
final double cin_rms;
final double cout_rms;
if( continuous )
{
  cin_rms = Math.sqrt(FeedbackTuner.rampMeanSquare(cin_min, cin_max));
  cout_rms = Math.sqrt(FeedbackTuner.rampMeanSquare(cout_max, cout_min));
}
else
{
  // In the idle interval the inductors hold their minimum current, so the capacitors carry a
  // steady cin_max and cout_max for the d3 fraction.
  cin_rms = Math.sqrt(FeedbackTuner.rampMeanSquare(cin_min, cin_max) * d_act + d3 * cin_max * cin_max);
  cout_rms = Math.sqrt(d_act * FeedbackTuner.rampMeanSquare(cout_max, cout_min) + d3 * cout_max * cout_max);
}

// Results are copied into fields only after all locals are computed, so the node builders and
// updateMaxima read one consistent period.
dutyA            = tdel1;
dutyB            = tdel2;
dutyC            = tdel;
cinVoltageA      = cin_min;
cinVoltageB      = cin_max;
cinRmsEstimate   = cin_rms;
l1PeakLow        = sw_low;
l1PeakHigh       = sw_high;
q1RmsA           = q_rms;
q1RippleB        = q_avg;
d1RmsA           = d_rms;
d1AvgB           = d_avg;
l1StartA         = l1_min;
l1EndA           = l1_max;
l1MaxA           = l1_rms;
l1SumA           = l1_avg;
l1SlopeA         = l1_ripple;
l2StartA         = l2_min;
l2EndA           = l2_max;
l2MaxA           = l2_rms;
l2SumA           = l2_avg;
cdcRippleA       = l2_ripple;
rippleWidth      = cdc_ripple;
seg2A            = cdc_end;
qPeakA           = cdc_rms;
l2SlopeA         = cdc_start;
l1DropA          = l1_min;
coutRippleA      = cout_max;
cinRippleA       = cout_min;
coutRippleB      = cout_rms;
// input power: diode loss plus output power
auxOffset        = diodeVf * d1AvgB - vout * iLoad;
}

            /**
             * Returns one percent of the output current.
             */
            @Override
            public final double getNominal(){ return iout*0.01; }


  /**
   * Return the ESR zero and the right-half-plane zero frequencies.
   */
  @Override
  public final double[] getLimits( final OperatingPoint op )
{ return
      new double[]
      { 1 / (coutCapacitance *(2*Math.PI)*esrCout),
        rhpZeroFreq(op)
      };
}//end getLimits()


  /**
   * Return the pole frequencies of the control-to-output transfer.
   */
  @Override
  public final double[] getInitialValues( final OperatingPoint op )
  {
    // Both branches compute pole frequencies in hertz. The array lengths match the labels from
    // getValueLabels: one or two when op.enabled, two otherwise.
    final double k_mutual = couplingK * Math.sqrt(l1Inductance * l2Inductance);
    // The enabled branch uses the same coefficients as buildCoupledResponse. The first pole is
    // 1/√k_cq and the second √(k_cq/k_cp), both divided by 2π.
    if( op.enabled )
    {
      final double d_ccm = dutyCycle(vinMin);
      final double r_term = d_ccm - 1;
      final double r_sq = r_term * r_term;
      final double act_kz = (1 - couplingK*couplingK) * cdcCapacitance *
        coutCapacitance * l1Inductance * l2Inductance / r_sq;
      final double dc_pole = 1.0 / Math.sqrt(
        ( r_sq * coutCapacitance * l2Inductance -
          r_term * 2 * d_ccm * coutCapacitance * k_mutual +
          (coutCapacitance * d_ccm * d_ccm + cdcCapacitance) * l1Inductance
        ) / r_sq );

      // At k = 1 act_kz becomes zero and the second pole would divide by zero, so only the first
      // is returned. setSweep keeps k at or below 1.
      if( couplingK >= 1.0 )
        return new double[]{dc_pole / (2*Math.PI)};

      return new double[]{dc_pole / (2*Math.PI), 1.0 / (Math.sqrt(act_kz) * dc_pole) / (2*Math.PI)};
    }
    else
    {
      // This branch mirrors buildUncoupledResponse. The first value is den0/den1 and the second
      // √(den1/den3), each over 2π, with c_equiv standing for that method's wr.
      final double vin0 = vinMin;
      final double l1_eff = l1Inductance + k_mutual;
      final double l2_eff = l2Inductance + k_mutual;
      final double l_par = l1_eff * l2_eff / (l1_eff + l2_eff);
      final double mod_gain = vin0 / (op.limit * l_par);
      final double duty = dutyCycle(vin0);
      final double r_load = -vout / iout;
      final double i_sum = iout + voltageRatio(vin0, iout);
      final double v_sum = vin0 - vout + diodeVf;
      // c_equiv = 1/(L·π²·fsw²), which depends only on the parallel effective inductance and fsw.
      final double c_equiv = 1.0 / (l_par * Math.PI * Math.PI * fsw * fsw);
      final double d_off = 1.0 - duty;
      // This slope term combines rippleFraction with the modulator gain and the duty, exactly as
      // in buildUncoupledResponse.
      final double ramp = rippleFraction(op, l_par) * d_off / mod_gain + 0.5 - duty;
      final double gain_on = ramp / (fsw * l_par);
      final double i_ratio = i_sum / v_sum;
      final double gain_on_duty = gain_on * duty;
      final double coef_on = i_ratio - gain_on_duty;
      final double coef_off = gain_on_duty - d_off * duty / (fsw * 2.0 * l_par);
      final double coef_mix = (coef_off - i_ratio) * duty;
      final double coef_cross = gain_on * coef_mix + coef_on * coef_off;
      final double two_k = 2.0 * k_mutual;
      // s1 is the first-order denominator coefficient, identical to den1 in
      // buildUncoupledResponse.
      final double s1 = (cdcCapacitance + coutCapacitance + c_equiv + coef_cross * l1Inductance) * r_load +
                        (l2Inductance + l1Inductance - two_k) * coef_mix + gain_on * l2Inductance +
                        (coef_on - coef_off) * (l2Inductance - k_mutual);
      final double k_sq = k_mutual * k_mutual;
      return
        new double[]
        { ((coef_mix + gain_on - coef_off + coef_on) * r_load + 1.0) / (s1 * (2*Math.PI)),
          1.0 / (Math.sqrt(((coutCapacitance * cdcCapacitance * (l2Inductance + l1Inductance - two_k) +
                             c_equiv * cdcCapacitance * l1Inductance + c_equiv * coutCapacitance * l2Inductance +
                             coef_cross * coutCapacitance * (l1Inductance * l2Inductance - k_sq)) * r_load +
                            (gain_on * cdcCapacitance + coef_mix * c_equiv) * (l1Inductance * l2Inductance - k_sq)) / s1) *
                 (2*Math.PI)) };
    }
  }//end getInitialValues()


  /**
   * Return the compensation recommendation.
   */
  @Override
  public final Characteristics getComponent( final OperatingPoint op )
  {
    // The response is evaluated at one frequency, fz_val, and csm is the reciprocal of its
    // magnitude. This is the gain that brings the loop to unity there.
    final double rhpz = rhpZeroFreq(op);
    final double fz_val = rippleLimit(rhpz);
    // Three quarters of the first pole frequency.
    final double ff_seed = getInitialValues(op)[0] * 0.75;
    final double csm = 1.0 / solveStep(op, new double[]{fz_val},
                                     new Complex[1])[0].abs();

    // The enabled case passes two extra values, again 0.75 and 2 times the RHP zero bound,
    // alongside the shared ones.
    if( op.enabled )
      return new Characteristics(fz_val, csm, ff_seed, rhpz*0.75,
                         ff_seed, rhpz*2);

    return new Characteristics(fz_val, csm, ff_seed, rhpz*0.75);
  }


  /**
   * Return the description of the operating mode.
   */
  @Override
  public final String getUnit(OperatingPoint op)
{
  // The enabled description needs only vinMin, iout and op.scale. The other branch also reports
  // op.limit, op.threshold as a percentage, and the slope from rippleFraction.
  if( op.enabled )
    return TheApp.formatString( R.string.PwrLblVMDescr4, TheApp.loadString(R.string.PwrLblCCM), UnitFormatter.formatVolt(vinMin),
                                UnitFormatter.formatAmpere(iout), UnitFormatter.formatVolt(op.scale) );

  final double k_mutual = couplingK * Math.sqrt(l1Inductance * l2Inductance);
  final double l1_e = l1Inductance + k_mutual;
  final double l2_e = l2Inductance + k_mutual;
  // Parallel combination of the two effective inductances, the same value the current-mode
  // response uses.
  final double l_tot = l1_e * l2_e / (l1_e + l2_e);

  return TheApp.formatString( R.string.PwrLblCMDescr6, TheApp.loadString(R.string.PwrLblCCM), UnitFormatter.formatVolt(vinMin),
                                UnitFormatter.formatAmpere(iout), UnitFormatter.formatAmpere(op.limit),
                                UnitFormatter.formatPercentPlain(op.threshold * 100.0),
                                UnitFormatter.formatVolt(rippleFraction(op, l_tot)) );
}//end getUnit(OperatingPoint)


  /**
   * Return the output current.
   */
  @Override
  public final double getMinimum() { return iout; }

  /**
   * Return the minimum input voltage.
   */
  @Override
  public final double getStep() { return vinMin; }

  /**
   * Return the maximum input voltage.
   */
  @Override
  public final double getMaximum() { return vinMax; }


  @Override  // ParameterModel
  public final void loadProperties( final ParamMap props )
    throws CalcException
  {
    // The cast expects the property to hold a SepicCoupling, as registered in the constructor.
    sepicMode = (SepicCoupling)props.getRaw("L");

    vinMin = props.getDouble("Vinmin");
    vinMax = props.getDouble("Vinmax");
    vout = props.getDouble("Vout");
    iout = props.getDouble("Iout");
    ripplePctL1 = props.getDouble("dImaxL1")/100;
    ripplePctL2 = props.getDouble("dImaxL2")/100;
    // Converts the entered value to hertz.
    fsw = props.getDouble("Fsw")*1000;

    // The default is applied only while diodeVf is still zero or negative. After that, a diode
    // voltage set through setSweep survives later reloads. Loads of 3 A or more get 0.05 V,
    // smaller loads 0.5 V.
    if( diodeVf <= 0 )
    {
      diodeVf = 0.5;
      if( iout >= 3 )
        diodeVf = 0.05;
    }

  // Default ripple voltages: 1% of input and output voltage
  riValue = 0.01 * Math.min(vinMin, vinMax);
  // vout is negative, so this gives a positive ripple voltage. For example -12 V gives 0.12 V.
  roValue = vout * -0.01;

  // The swap runs after riValue is computed, so riValue uses the lower of the two entered voltages.
  if( vinMin > vinMax )
  {  // Swap Vin bounds
    final double tmp = vinMin;
    vinMin = vinMax; vinMax = tmp;
  }

    // Coupled mode forces one shared ripple fraction, the tighter of the two, and a fixed k of
    // 0.99. Uncoupled sets k to 0.
    switch(sepicMode)
    {
      case Uncoupled:
        couplingK = 0;
        break;

      default:
        ripplePctL2 = ripplePctL1 = Math.min(ripplePctL1, ripplePctL2);
        couplingK = 0.99;
        break;
    }
  }//end loadProperties(ParamMap)


  /**
   * Part names that have waveforms or properties. They match the keys createParameter and
   * findProperty accept.
   */
  @Override
  public final String[] getNames()
  { return new String[]{ "Q1", "D1", "L1", "L2", "Cdc", "Cout", "Cin" };
  }//end getNames()



  /**
   * Builds a Component view of one stored value. The integer in each constructor is passed through
   * unchanged. Unknown keys return null.
   */
  @Override
  public final Component findProperty( final String key, final boolean _static )
  { switch(key)
		{
  case "ESRcout":
    return
      new Component( this, key, 1, esrCout, esrCout );

  case "K":
    return
      new Component( this, key, -39, couplingK, couplingK );

  case "D1":
    return
      new Component( this, key, -11, diodeVf, diodeVf );

  case "L1":
    // Minimum and chosen inductance are passed separately, so the minimum that setSweep enforces
    // is visible next to the working value.
    return
      new Component( this, key, 8, l1MinInductance, l1Inductance );

  case "L2":
    return
      new Component( this, key, 8, l2MinInductance, l2Inductance );

  // Q1 is reported as text details of its worst-case stresses instead of a single adjustable
  // value.
  case "Q1": {
    final String detail = TheApp.loadString(R.string.LblFETn);
    return new Component( this, key, -48, detail )
      .addDetail( TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(q1Vmax) )
      .addDetail( TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(q1Irms) )
      .addDetail( TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(q1Ipeak) )
      .addDetail( TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(q1RippleMax) );
  }

  case "Ri":
    return
      new Component( this, key, -11, riValue, riValue );

  case "Ro":
    return
      new Component( this, key, -11, roValue, roValue );

  // Both keys map to the same zcValue, and setSweep treats them the same way.
  case "Vu":
  case "Zc":
    return
      new Component( this, key, TheApp.loadString(R.string.PwrLblFc), -18, zcValue, zcValue );

  case "Cdc":
    return
      new Component( this, key, 5, cdcMinCap, cdcCapacitance );

  case "Cin":
    return
      new Component( this, key, 5, cinCapacitance, cinCapacitance );

  case "Cout":
    return
      new Component( this, key, 5, coutCapacitance, coutCapacitance );

  default:
    return null;
    }
  }//end findProperty(String,boolean)


  @Override
  public final ArrayList listProperties(boolean _static)
{
  // Builds the full list of result components from the stored fields without recomputing anything,
  // so it reflects the last computeAll or setSweep.
  final ArrayList result = new ArrayList();
  // Summary text shows Q1's maximum voltage, RMS current and peak current, separated by slashes.
  final String detail = UnitFormatter.formatVolt(q1Vmax)+"/"+
   UnitFormatter.formatAmpere(q1Irms)+"/"+UnitFormatter.formatAmpere(q1Ipeak);

  result.add(new Component(this, "Q1", 46, detail)
    .addDetail( TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(q1Vmax) )
    .addDetail( TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(q1Irms) )
    .addDetail( TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(q1Ipeak) )
    .addDetail( TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(q1RippleMax) )
    );

  // The diode's reverse voltage and peak current reuse q1Vmax and q1Ipeak, because D1 takes the
  // switch current and voltage in the other half of the period.
  final String detail1 = UnitFormatter.formatVolt(q1Vmax)+"/"+
   UnitFormatter.formatAmpere(d1Iavg)+"/"+
   UnitFormatter.formatAmpere(q1Ipeak);

  result.add(new Component(this, "D1", 43, detail1)
    .addDetail( TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeVf) )
    .addDetail( TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(q1Vmax) )
    .addDetail( TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(d1Iavg) )
    .addDetail( TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(d1Irms) )
    .addDetail( TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(q1Ipeak) )
    .addDetail( TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(d1Power) )
    );

    // Cin must withstand vinMax plus half the input ripple.
    final double cinVal = cinCapacitance;
    result.add(new Component(this, "Cin", 5, cinVal, cinVal)
    .addDetail( TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vinMax + riValue * 0.5) )
    .addDetail( TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(cinRippleCurrent) )
    .addDetail( TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(cinCornerFreq()) )
    );

    final double cdcVal = cdcCapacitance;
    final double cdcMin = cdcMinCap;
    result.add(new Component(this, "Cdc", 5, cdcMin, cdcVal)
    .addDetail( TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(cdcVmax) )
    .addDetail( TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(cdcRippleCurrent) )
    .addDetail( TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(cdcCornerFreq()) )
    );

    // The Cout maximum is vout minus half the ripple, i.e. the most negative output voltage.
    final double coutVal = coutCapacitance;
    result.add(new Component(this, "Cout", 5, coutVal, coutVal)
    .addDetail( TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vout - roValue * 0.5) )
    .addDetail( TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(coutRippleCurrent) )
    .addDetail( TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(esrCout) )
    );

    // The RMS detail uses l1PeakRipple, which updateMaxima fills from the L1 RMS current.
    result.add(new Component(this, "L1", 8, l1MinInductance, l1Inductance)
    .addDetail( TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(l1PeakRipple) )
    .addDetail( TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(l1PeakCurrent) )
    );

    result.add(new Component(this, "L2", 8, l2MinInductance, l2Inductance)
    .addDetail( TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(l2PeakRipple) )
    .addDetail( TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(l2PeakCurrent) )
    );

final String vinDetail = UnitFormatter.formatVolt(vinMin)+"…"+
             UnitFormatter.formatVolt(vinMax);
result.add(new Component(this, "Vi", -49, vinDetail));

// Shows input current at vinMin and vinMax, obtained by dividing the stored input powers by the
// matching voltage.
final String iinDetail = UnitFormatter.formatAmpere(inputCurrentSum/vinMin)+"…"+
             UnitFormatter.formatAmpere(inputPowerSum/vinMax);
result.add(new Component(this, "Ii", -49, iinDetail));

final String pinDetail = UnitFormatter.formatWatt(inputCurrentSum)+"…"+
                   UnitFormatter.formatWatt(inputPowerSum);
result.add(new Component(this, "Pi", -49, pinDetail));

final String riDetail = TheApp.formatString( R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(riValue));
result.add(new Component(this, "Ri", -49, riDetail));

final String vnrDetail = UnitFormatter.formatVolt(vout);
          result.add(new Component(this, "Vo", -49, vnrDetail));

final String vnoDetail = UnitFormatter.formatAmpere(iout);
          result.add(new Component(this, "Io", -49, vnoDetail));

  final String ioDetail = UnitFormatter.formatWatt(outputPower());
result.add(new Component(this, "Po", -49, ioDetail));

final String roDetail = TheApp.formatString( R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(roValue));
result.add(new Component(this, "Ro", -49, roDetail));

final double vcriticalImpedance = zcValue;
final String veDetail$0 = UnitFormatter.formatHertz(vcriticalImpedance);
// Output impedance and load-step deviation are both evaluated at zcValue, with the current Cout
// and its ESR.
final String vuDetail$0 = String.format("%s @ %s", UnitFormatter.formatResistance(
              FeedbackTuner.outputImpedance(vcriticalImpedance, coutCapacitance, esrCout) ), veDetail$0);
result.add(new Component(this, "Zc", -49, vuDetail$0));

final Object[] vuArgs = new Object[3];
vuArgs[0] = UnitFormatter.formatVolt(
              FeedbackTuner.loadStepDeviation(vcriticalImpedance, iout, coutCapacitance, esrCout) );
vuArgs[1] = UnitFormatter.formatAmpere(iout);
vuArgs[2] = veDetail$0;
result.add(new Component(this, "Vu", -49,
           TheApp.formatString( R.string.PwrConvSchVu3, vuArgs )));

final String ctUpDetail = TheApp.formatString( R.string.PwrConvSchInCoupling1, UnitFormatter.formatScientific(couplingK));
result.add(new Component(this, "K", -49, ctUpDetail));

final String ctDetail = TheApp.formatString( R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw));
result.add(new Component(this, "Fsw", -49, ctDetail));

final String slpDetail = TheApp.formatString( R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1 / fsw));
result.add(new Component(this, "T", -49, slpDetail));

// Dmin comes from vinMax and Dmax from vinMin, because higher input gives lower duty. Each is also
// shown as on and off time.
final double dmin_val = dutyCycle(vinMax);
final String dminDetail = TheApp.formatString( R.string.PwrConvSchDCmin3,
    UnitFormatter.formatPercentPlain(dmin_val * 100), UnitFormatter.formatSeconds(dmin_val / fsw),
    UnitFormatter.formatSeconds((1 - dmin_val) / fsw) );
result.add(new Component(this, "Dmin", -49, dminDetail));

final double dmax_val = dutyCycle(vinMin);
final String dmaxDetail = TheApp.formatString( R.string.PwrConvSchDCmax3,
    UnitFormatter.formatPercentPlain(dmax_val * 100), UnitFormatter.formatSeconds(dmax_val / fsw),
    UnitFormatter.formatSeconds((1 - dmax_val) / fsw) );
result.add(new Component(this, "Dmax", -49, dmaxDetail));

// L1 ripple percentages are relative to the average input current at the same voltage. L2
// percentages below are relative to the load current.
final String il1Detail = TheApp.formatString( R.string.PwrConvSchIripple4, UnitFormatter.formatAmpere(l1RippleLow), UnitFormatter.formatAmpere(l1RippleHigh),
  UnitFormatter.formatPercentPlain(l1RippleLow * 100 / voltageRatio(vinMin, iout)), UnitFormatter.formatPercentPlain(l1RippleHigh * 100 / voltageRatio(vinMax, iout)) );
result.add(new Component(this, "Ir1", -49, "L1 "+il1Detail));

final String il2Detail = TheApp.formatString( R.string.PwrConvSchIripple4, UnitFormatter.formatAmpere(l2RippleLow ), UnitFormatter.formatAmpere(l2RippleHigh ),
    UnitFormatter.formatPercentPlain(l2RippleLow * 100 / iout), UnitFormatter.formatPercentPlain(l2RippleHigh * 100 / iout) );
result.add(new Component(this, "Ir2", -49, "L2 "+il2Detail));

return result;
}//end listProperties(boolean)


  @Override
  public final float[][] getPoints()
  { return new float[][]{{1, 1},{1, 1},{1, 0.7F},{1, 1} };
  }//end getPoints()


  /**
   * Return the summary of the design as name/value pairs.
   */
  @Override
  public final ArrayList listElements( final boolean _static )
  {
    final ArrayList result = new ArrayList();
    // The mode text is fixed and does not depend on the solved dutyC.
    result.add( new StringPair( TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(R.string.PwrConvCCM) ) );

    final String title$0 = UnitFormatter.formatScientific(couplingK);
    result.add( new StringPair( TheApp.loadString(R.string.PwrConvLcoupl), title$0 ) );

    final String detail = TheApp.formatString( R.string.PwrConvDutyParam2, UnitFormatter.formatScientific(dutyCycle(vinMax)), UnitFormatter.formatScientific(dutyCycle(vinMin)) );
    result.add( new StringPair( TheApp.loadString(R.string.PwrConvDuty), detail ) );

    // Min load resistance
    final double r_min = minLoadResistance();
    // The load current at the minimum resistance, i.e. the current below which the idle interval
    // appears at vinMax.
    final double i_low = -vout / r_min;
    result.add(new StringPair( TheApp.loadString(R.string.PwrConvMinLoad),
                     UnitFormatter.formatResistance(r_min)+
                     " / "+UnitFormatter.formatAmpere(i_low) ) );

    final double okh = rhpZeroFreq(new OperatingPoint(true));
    result.add( new StringPair( TheApp.loadString(R.string.PwrConvMinRHPZ), UnitFormatter.formatHertz(okh) ) );

    return result;
  }//end listElements(boolean)



  /**
   * Return the schematic with the feedback network and labels.
   */
  @Override
  public final ArrayList listChildren( final boolean _static )
  {
  // The schematic comes from buildSchematic. The feedback drawings and text labels are then added
  // at fixed positions.
  final ArrayList children = buildSchematic();

  FeedbackTuner.plotSettling( children, 175, 340 );

  FeedbackTuner.plotCurrentDelay( children, 150, 450 );

  FeedbackTuner.plotVoltageDrop( children, 250, 75 );

  FeedbackTuner.plotSettling( children, 425, 450 );

  children.add( new Line(Shape.colorFrame, new float[]{675,725}, new float[]{115,115}) );
  children.add( new Line(Shape.colorFrame, new float[]{675,725}, new float[]{90,90}) );

  FeedbackTuner.plotSettling( children, 600, 90 );

  // Frame around the coupling factor label
  children.add( new Line(Shape.colorTertiary, 0.1F, new float[]{415,415,545,545,415}, new float[]{290,330,330,290,290}) );
  // The text of each label added here is a key that listProperties also produces, which is how the
  // values are placed.
  children.add( new TextLabel( "K", 425, 300) );
  children.add( new TextLabel( "Vi", 0, 350) );
  children.add( new TextLabel( "Ii", 0, 330) );
  children.add( new TextLabel( "Pi", 0, 310) );
  children.add( new TextLabel( "Ri", 0, 150) );
  children.add( new TextLabel( "Vo", 625, 450) );
  children.add( new TextLabel( "Io", 625, 430) );
  children.add( new TextLabel( "Po", 625, 410) );
  children.add( new TextLabel( "Zc", 610, 225, 1) );
  children.add( new TextLabel( "Vu", 725, 150, 1) );
  children.add( new TextLabel( "Ro", 725, 125, 1) );
  children.add( new TextLabel( "Fsw", 50, 100) );
  children.add( new TextLabel( "T", 50, 75) );
  children.add( new TextLabel( "Dmin", 100, 25) );
  children.add( new TextLabel( "Dmax", 100, 0) );
  children.add( new TextLabel( "Ir1", 100, -25) );
  children.add( new TextLabel( "Ir2", 100, -50) );

  return children;
  }//end listChildren(boolean)


  @Override  // ParameterModel
  public final void sweepAll( double[] param, double[] outY, double[] outZ )
  {}

  @Override  // ParameterModel
  public final void computeAll( double[] inR, double[] outPk, double[] outAux )
{
// Required effective inductances at vinMax, where duty is lowest and ripple largest: L =
// vin·D/(fsw·ripple·I). Example: 18 V·0.41/(500 kHz·0.25·0.69 A) ≈ 85 µH for L1, and 18·0.41/(500
// kHz·0.25·1 A) ≈ 59 µH for L2.
final double duty_max = dutyCycle(vinMax);
double muf = vinMax * duty_max / (fsw * ripplePctL1 * voltageRatio(vinMax, iout));
double ltf = vinMax * duty_max / (fsw * ripplePctL2 * iout);

// Coupled windings get the larger requirement for both, so each meets its own ripple limit.
switch(sepicMode)
{
  case Coupled:
    muf = Math.max(muf, ltf);
    ltf = muf;
    break;

  default:
    break;
}

final double k2_sq = couplingK*couplingK;
final double muf_sq = muf*muf;
final double ltf_sq = ltf*ltf;
// The general solution divides by 2k² - 2, which is zero at k = 1, so k = 1 takes the separate
// branch.
if( couplingK < 1 )
{
  // self inductances giving the required effective inductances with coupling
  final double a = (ltf_sq+muf_sq)*k2_sq + (2 - k2_sq)*2*muf*ltf;
  final double b = couplingK*Math.sqrt(a) - k2_sq*ltf;
  final double subwire_inm = k2_sq - 2;
  final double c = k2_sq*2 - 2;
  // Check with k = 0: a = 4·muf·ltf, b = 0, c = -2, so L1 = muf and L2 = ltf, and the self
  // inductances equal the effective ones.
  l1Inductance = l1MinInductance = (b + subwire_inm*muf) / c;
  l2Inductance = l2MinInductance = (couplingK*Math.sqrt(a) + subwire_inm*ltf - k2_sq*muf) / c;
}
else // coupled with k=1
{
  // With k = 1 and equal requirements L, each self inductance is L/2. M is also L/2, so L + M
  // gives back L.
  final double lsum = ltf+muf;
  l1Inductance = l1MinInductance = muf_sq / lsum;
  l2Inductance = l2MinInductance = ltf_sq / lsum;
}

// updateCompensation must run first, because the solves in resetAndRecompute divide by
// cdcCapacitance.
updateCompensation();
resetAndRecompute();

// The lower of the two RHP zero results is passed through rippleLimit, so zcValue never exceeds
// fsw/12.
zcValue = rippleLimit( Math.min( rhpZeroFreq(new OperatingPoint(10, 0.55)), rhpZeroFreq(new OperatingPoint(true)) ) );
}//end computeAll(double[],double[],double[])


  /**
   * Set a component value and recompute.
   * @throws CalcException  if the value is out of range
   */
  @Override
  public final void setSweep( final String key, final double val, final double[] outR, final double[] outPk, final double[] outAux )
    throws CalcException
  {
    // K is checked before the general positive-value test so that k = 0 is accepted. Any change
    // reruns the whole design, inductances included.
    if( key.equals("K") )
    {
      if( val < 0 )
      { throw new CalcException( TheApp.formatString( R.string.SchExMustNotLessThan1, "0") );
      }
      else
      if( val > 1 )
      { throw new CalcException( TheApp.formatString( R.string.SchExMustNotGreaterThan1, "1") );
      }
      couplingK = val;
      computeAll(outR, outPk, outAux);
      return;
    }

    // Every key other than K must be strictly positive. Unknown keys pass this check and then
    // return without effect.
    if( val <= 0 )
      throw new CalcException( TheApp.formatString( R.string.SchExInvalidVal1, key) );
    // ESRcout changes only the stored ESR. Nothing is recomputed, and the next Cout change
    // overwrites it.
    switch( key )
    { case "ESRcout":
        esrCout = val;
        return;

      case "D1":
        // Diode drops of 3 V or more are rejected. Accepted values rerun computeAll because the
        // duty, currents and inductances all depend on the drop.
        if( val >= 3 )
          throw new CalcException( TheApp.formatString( R.string.SchExMustLessThan1, UnitFormatter.formatVolt(3)) );
        diodeVf = val;
        computeAll(outR, outPk, outAux);
        return;

      // In coupled mode both windings take the entered value so they stay equal. Cdc is then
      // resized and the stresses recomputed, but the minimum inductances stay as computeAll set
      // them.
      case "L1":
        if( val < l1MinInductance )
        { throw new CalcException( TheApp.formatString( R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(l1MinInductance)) );
        }
        switch(sepicMode)
        {
          case Coupled:
            l1Inductance = val;
            l2Inductance = val;
            break;
          case Uncoupled:
            l1Inductance = val;
            break;
          default:
            break;
        }
        updateCompensation();
        resetAndRecompute();
        return;

      case "L2":
        if( val < l2MinInductance)
        { throw new CalcException( TheApp.formatString( R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(l2MinInductance)) );
        }
        switch(sepicMode)
        {
          case Coupled:
            l1Inductance = val;
            l2Inductance = val;
            break;
          case Uncoupled:
            l2Inductance = val;
            break;
          default:
            break;
        }
        updateCompensation();
        resetAndRecompute();
        return;

      case "Ri":
        // Ripple must stay below half of vinMin. Cin is recomputed with the same formula
        // resetAndRecompute uses.
        if( val >= vinMin*0.5 )
        {
          throw new CalcException( TheApp.formatString( R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vinMin*0.5)) );
        }
        riValue = val;
        cinCapacitance = voltageRatio(vinMin, iout) * dutyCycle(vinMin) / (riValue*fsw);
        return;

      case "Ro":
        // Ripple must stay below half of |vout|. Cout is then resized without a full solve.
        if( val >= vout*-0.5 )
        { throw new CalcException( TheApp.formatString( R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vout*-0.5)) );
        }
        else
        {
          roValue = val;
          final double vincdc = vinMax;
          final double mutual = couplingK * Math.sqrt(l1Inductance * l2Inductance);
          final double l1_p = l1Inductance + mutual;
          final double l2_p = l2Inductance + mutual;
          final double tsw = 1 / fsw;
          final double l_prod = l1_p*l2_p;
          final double l_sum = l1_p+l2_p;
          final double tmag = l_prod * Math.sqrt( fsw * l_sum * iout *
                                    (diodeVf - vout) * 2.0 / l_prod );
          final double t_base = tmag * (vincdc + diodeVf - vout) / (l_sum * fsw);
          final double vin_sq = vincdc * vincdc;
          // ton_mid simplifies to the same discontinuous on time as tdel1 in solveOperatingPoint
          // at vinMax, and ton_zero to tdel2.
          final double ton_mid = t_base * vincdc / ((diodeVf - vout) * vin_sq + vin_sq * vincdc);
          final double ton_zero = t_base / ((diodeVf - vout) * (diodeVf + vincdc - vout));
          // Uses the continuous-mode on time when the discontinuous times fill the period, the
          // same switch solveOperatingPoint makes.
          final double ton_min = tsw - ton_mid - ton_zero <= 0 ?
                                 dutyCycle(vincdc) * tsw : ton_mid;

          // vin·ton/L2e is the L2 ripple at vinMax, so this is the same ΔI/(8·fsw·ΔV) sizing as in
          // resetAndRecompute.
          coutCapacitance = vincdc * ton_min / l2_p / (fsw * 8 * roValue);
          esrCout = coutCornerFreq();
        }
        return;

      case "Vu":
      // Only the frequency is stored. The impedance and load-step texts are derived from it when
      // listProperties runs.
      case "Zc":    zcValue = val;
        return;

      case "Cdc":
        // Values below cdcMinCap are rejected. resetAndRecompute runs without updateCompensation,
        // which would otherwise overwrite the entered Cdc.
        if( val < cdcMinCap)
        {
          throw new CalcException( TheApp.formatString( R.string.SchExMustNotLessThan1, UnitFormatter.formatFarad(cdcMinCap)) );
        }
        cdcCapacitance = val;
        resetAndRecompute();
        return;

      case "Cin":
        // The reverse of the Ri case: the ripple voltage is derived from the entered capacitance.
        cinCapacitance = val;
        final double dval = voltageRatio(vinMin, iout) * dutyCycle(vinMin);
        riValue = dval / (cinCapacitance*fsw);
        return;

      case "Cout":
        coutCapacitance = val;
        // Derives the output ripple from the stored vinMax L2 ripple, then resets the ESR from the
        // new Cout.
        roValue = l2RippleHigh / (fsw * 8 * val);
        esrCout = coutCornerFreq();
        return;

      default:
        return;
    }
  }//end setSweep(String,double,double[],double[],double[])



  /**
   * Control-to-output transfer at the given frequencies.
   */
  @Override
  public final Complex[] solveStep( final OperatingPoint op, final double[] param, final Complex[] outZ )
{
  // op.enabled selects between the two model builders. Either one writes into outZ and returns it,
  // so outZ must hold at least param.length entries.
  return
    op.enabled ?
      buildCoupledResponse(param, outZ, op) :
      buildUncoupledResponse(param, outZ, op) ;
}//end solveStep(OperatingPoint,double[],Complex[])

  /**
   * Return the names of the zeros.
   */
  @Override
  public final String[] getNodeNames( final OperatingPoint op )
  { return new String[]{ "Fz.esr", "Frhpz" };
  }//end getNodeNames(OperatingPoint)

  @Override
  public final String[] getValueLabels( final OperatingPoint op )
{
  // The label counts match the pole arrays returned by getInitialValues for the same op and k.
  return
    op.enabled ?
      couplingK >= 1.0 ?
        new String[]{ "Fdp" } :
        new String[]{ "Fdp1", "Fdp2" } :
      new String[]{ "Fp1", "Fdp2" };
}//end getValueLabels(OperatingPoint)

  /**
   * Always throws, so no key can be set through this method.
   */
  @Override
  public final void setValue( final String key, final double val )
throws CalcException
{ throw new CalcException();
}//end setValue(String,double)


  // Continuous conduction, voltage mode
private final Complex[] buildCoupledResponse( final double[] param, final Complex[] Yz, final OperatingPoint op )
{
  // All terms are evaluated at vinMin, where the duty is highest.
  final double vin_f = vinMin;
  final double l_ec = couplingK * Math.sqrt(l1Inductance * l2Inductance);
  final double r_out = -vout / iout;
  final double dc_t = dutyCycle(vin_f);
  final double dcsq = dc_t * dc_t;
  final double dm1 = dc_t - 1;
  final double dm1sq = dm1 * dm1;
  // DC gain: vin over op.scale·(1 - D)².
  final double w2 = vin_f / (op.scale * dm1sq);
  final double one_k2 = 1 - couplingK*couplingK;
  // Angular frequency of the Cout ESR zero.
  final double wr = 1 / (esrCout * coutCapacitance);
  // Negative for the usual 0 < D < 1, which places this zero in the right half plane. rhpZeroFreq
  // returns -1/(2π·k_cl).
  final double k_cl = iout * (dc_t*l1Inductance - dm1*l_ec) * (vin_f - diodeVf*dm1) / (dm1*vin_f*vin_f);
  final double l2l2 = (l_ec - l1Inductance) * cdcCapacitance / dm1;
  final double k_cn = r_out * dm1sq;
  final double k_co = (dcsq*l1Inductance + dm1sq*l2Inductance - dc_t*2*dm1*l_ec) / k_cn;
  final double k_cq = (dm1sq*coutCapacitance*l2Inductance - dm1*2*dc_t*coutCapacitance*l_ec +
                       (coutCapacitance*dc_t*dc_t + cdcCapacitance)*l1Inductance) / dm1sq;
  final double wm5 = one_k2*cdcCapacitance*l1Inductance*l2Inductance / k_cn;
  final double k_cp = cdcCapacitance*one_k2*coutCapacitance*l1Inductance*l2Inductance / dm1sq;

  // Each frequency in hertz becomes ω. Even powers of ω go in the first argument of each multiply
  // and divide call and odd powers in the second, giving a second-order numerator over a
  // fourth-order denominator.
  for( int i=0; i != param.length; i++ )
  { final double fw = 2 * Math.PI * param[i];
    final double dn = fw*fw;
    Yz[i] = new Complex(w2, w2*fw/wr).
      multiply(1-dn*l2l2, fw*k_cl).
      divide(1-dn*k_cq+dn*dn*k_cp, fw*k_co-fw*dn*wm5);
  }
  return Yz;
}//end buildCoupledResponse(double[],Complex[],OperatingPoint)



  // Discontinuous conduction, current mode
private final Complex[] buildUncoupledResponse( final double[] param, final Complex[] Yz, final OperatingPoint op )
{
  final double vin_f = vinMin;
  final double l_ec = couplingK * Math.sqrt(l1Inductance*l2Inductance);
  final double l_mut = l1Inductance + l_ec;
  final double l2_mut = l2Inductance + l_ec;
  final double k_l = l_mut*l2_mut / (l_mut + l2_mut);
  // Current-mode modulator gain, using the parallel effective inductance and op.limit.
  final double k_cp = vin_f / (op.limit * k_l);
  final double dc_t = dutyCycle(vin_f);
  final double k_cr = 1 / (coutCapacitance*esrCout);
  final double r_load = -vout / iout;
  final double i_sum = iout + voltageRatio(vin_f, iout);
  final double k_cx = vin_f - vout + diodeVf;
  final double wr = 1 / (k_l * Math.PI * Math.PI * fsw * fsw);
  final double d_off = 1 - dc_t;
  final double ramp = rippleFraction(op, k_l) * d_off / k_cp + 0.5 - dc_t;
  final double gain_on = ramp / (fsw * k_l);
  final double i_ratio = i_sum / k_cx;
  final double gain_on_duty = gain_on * dc_t;
  final double coef_on = i_ratio - gain_on_duty;
  final double coef_off = gain_on_duty - d_off * dc_t / (fsw * 2.0 * k_l);
  final double coef_mix = (coef_off - i_ratio) * dc_t;
  // op.limit scales both numerator terms. current_on is its share during the on time, D·limit.
  final double current = op.limit;
  final double current_on = dc_t * current;
  // Numerator constant term, (limit - D·limit)·R.
  final double num0 = (current - current_on) * r_load;
  final double num1 = ((current*coef_mix - current_on*coef_off) * (l1Inductance - l_ec) -
                       (current_on*gain_on + current*coef_on) * l_ec) * r_load;
  final double den0 = (coef_mix + gain_on - coef_off + coef_on) * r_load + 1.0;
  final double coef_cross = gain_on*coef_mix + coef_on*coef_off;
  final double num2 = (current*cdcCapacitance*(l1Inductance - l_ec) - current_on*wr*l_ec) * r_load;
  final double two_k = 2.0 * l_ec;
  final double coef_diff = coef_on - coef_off;
  final double l_loop = l2Inductance + l1Inductance - two_k;
  final double den1 = (cdcCapacitance + coutCapacitance + wr + coef_cross*l1Inductance) * r_load +
                      l_loop*coef_mix + gain_on*l2Inductance + (l2Inductance - l_ec)*coef_diff;
  final double mix_c = coef_mix * wr;
  final double k_sq = l_ec * l_ec;
  final double l_det = l1Inductance*l2Inductance - k_sq;
  final double den2 = (gain_on*cdcCapacitance*l1Inductance +
                       (l_loop*coef_mix + gain_on*l2Inductance + coef_diff*(l2Inductance - l_ec))*coutCapacitance +
                       mix_c*l1Inductance) * r_load +
                      l_loop*cdcCapacitance + wr*l2Inductance + l_det*coef_cross;
  final double den3 = (coutCapacitance*cdcCapacitance*l_loop + wr*cdcCapacitance*l1Inductance +
                       wr*coutCapacitance*l2Inductance + coef_cross*coutCapacitance*l_det) * r_load +
                      (gain_on*cdcCapacitance + mix_c) * l_det;
  final double den4 = ((gain_on*cdcCapacitance + mix_c)*coutCapacitance*r_load + wr*cdcCapacitance) * l_det;
  final double den5 = wr*coutCapacitance*cdcCapacitance*l_det*r_load;

  // Numerator is second order in ω, times the ESR zero, and the denominator is fifth order. Even
  // and odd powers are split between the two arguments as in buildCoupledResponse.
  for( int i=0; i != param.length; i++ )
  {
    final double fw = 2 * Math.PI * param[i];
    final double dn = fw*fw;
    final Complex num = new Complex(1, fw/k_cr).multiply(num0 - dn*num2, fw*num1);
    final double no = fw*dn;
    Yz[i] = num.divide(den0 - dn*den2 + dn*dn*den4, fw*den1 - no*den3 + no*dn*den5);
  }
  return Yz;
}// end buildUncoupledResponse(double[],Complex[],OperatingPoint)

  /**
   * Solves the period at input voltage val and load ilo first, so the builder reads fresh fields.
   * This replaces the per-point fields left by resetAndRecompute but not the worst-case maxima.
   */
  @Override
  public final WaveformStats createParameter( final String key, final double val, final double ilo )
{ solveOperatingPoint(val, ilo);
  switch(key)
  {
    case "D1":
      return buildD1Node(val);
    case "L1":
      return buildL1Node(val);
    case "L2":
      return buildL2Node(val);
    case "Q1":
      return buildQ1Node(val);
    case "Cdc":
      return buildCdcNode(val);
    case "Cin":
      return buildCinNode(val);
    // The Cout waveform needs no input voltage, since its node voltage is drawn at vout.
    case "Cout":
      return buildCoutNode();
    // Unknown keys still get the solve above but return an empty WaveformStats.
    default:
      return new WaveformStats();
  }
}//end createParameter(String,double,double)

}//end SepicConverter3
