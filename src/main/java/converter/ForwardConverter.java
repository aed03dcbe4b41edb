/*
 * Sizes a single-switch forward converter whose transformer is reset through D3, and reports its
 * component stresses, sampled switching waveforms and control-to-output frequency response.
 * loadProperties reads the user inputs. computeAll derives the turns ratio and the transformer and
 * output inductances, then calls recalculate, which runs computeStage at vinMax and at vinMin and
 * folds each result into running maxima before sizing Cin, Cout and the Cout ESR. computeStage
 * overwrites a shared set of per-stage fields, and the waveform builders reached through
 * createParameter read those fields right after it runs. setSweep overrides single values and
 * either patches the dependent value in place or reruns recalculate.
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
import java.util.Arrays;

/**
 * All numeric fields start at zero, so reading results before loadProperties and computeAll have
 * run gives zeros, or NaN and infinite values from double division by zero.
 */
final class ForwardConverter extends CircuitElement implements ComponentModel, ParameterModel
{
	/**
	 * The three winding labels are loaded once, when the class initializes. getNames offers these
	 * strings, and createParameter compares incoming names against the same fields.
	 */
	private static final String trPrLabel = TheApp.loadString(R.string.LblTrPr);
	private static final String trSecLabel = TheApp.loadString(R.string.LblTrSec);
	private static final String trDmLabel = TheApp.loadString(R.string.LblTrDm);

	/**
	 * Inputs set by loadProperties. Voltages are in volts, current in amperes and fsw in hertz;
	 * the three ratios are fractions of one, so an entry of 45 becomes 0.45.
	 */
	private double vinMin = 0;
	private double vinMax = 0;
	private double vout = 0;
	private double iout = 0;
	private double fsw = 0;
	private double dImagRatio = 0;
	private double dImaxRatio = 0;
	private double dcRatio = 0;

	/**
	 * Values the user can override through setSweep: the diode forward drop, the input and output
	 * ripple voltage limits, and the loop target frequency that computeAll first sets to fsw/12.
	 */
	private double diodeDrop = 0;
	private double riMax = 0;
	private double roMax = 0;
	private double zcTarget = 0;

	/**
	 * Derived component values. The secondary voltage is vin / turnsRatio; turnsMax is the largest
	 * allowed ratio and turnsRatio the one in use, which setSweep may lower to half of turnsMax.
	 */
	private double turnsMax = 0;
	private double turnsRatio = 0;
	private double t1Lp = 0;
	private double t1Ls = 0;
	private double l1Min = 0;
	private double l1Inductance = 0;
	private double cinValue = 0;
	private double coutValue = 0;
	private double esrCout = 0;
	private double magPeakMax = 0;
	private double maxImag = 0;

	/**
	 * Worst-case figures collected by updateMaxima over the two stages of recalculate, plus the
	 * ripple and input power that recalculate copies from each stage.
	 */
	private double qIrms = 0;
	private double rippleAtVinMin = 0;
	private double ripplePercentAtVinMin = 0;
	private double rippleAtVinMax = 0;
	private double ripplePercentAtVinMax = 0;
	private double qIrmsMax = 0;

	private double qIpeak = 0;
	private double qRippleMax = 0;
	private double d1Iavg = 0;
	private double d2Irms = 0;
	private double d1Ipeak = 0;
	private double d2Iavg = 0;
	private double d2IrmsB = 0;
	private double d2Ipeak = 0;
	private double d3Iavg = 0;
	private double d3Irms = 0;
	private double d3Ipeak = 0;
	private double d1Power = 0;
	private double d3Power = 0;
	private double d2Power = 0;
	private double cinRipple = 0;
	private double coutRipple = 0;
	private double inputPowerAtVinMin = 0;
	private double inputPowerAtVinMax = 0;

	/**
	 * Per-stage results, overwritten by every computeStage call. The assignments at the end of
	 * computeStage are what defines each one.
	 */
	private double magPercent;
	private double coutValley;
	private double coutPeak;
	private double coutRippleRms;
	private double inputPower;
	private double d1Loss;
	private double d2Loss;
	private double d3Loss;
	private double onTime;
	private double freewheelTime;
	private double idleTime;
	private double cinStart;
	private double cinValley;
	private double cinOffsetPeak;
	private double cinOffset;
	private double cinRippleRms;
	private double qStart;
	private double qPeak;
	private double qRms;
	private double qAvg;
	private double l1Valley;
	private double l1Peak;
	private double l1Rms;
	private double loadCurrent;
	private double l1Ripple;
	private double d1Rms;
	private double d1Avg;
	private double d2Rms;
	private double d2Avg;
	private double magPeak;
	private double d3Rms;
	private double d3Avg;

	ForwardConverter(int id)
	{
		super(ConverterType.ForwardBasic, id);
		// Registers the inputs under the keys that loadProperties reads back. Each key has a
		// string resource, a default text and two numbers that bracket the default. DC stops at
		// 49.99, so in CCM the on-time at vinMin stays below half a period.
		AbstractMap props = getPropertySet();
		props.put("Vinmin", new Message(3,
				R.string.PwrInVinMin, "20", 0.1, 10000.0));
		props.put("Vinmax", new Message(3,
				R.string.PwrInVinMax, "36", 0.1, 10000.0));
		props.put("Vout", new Message(3,
				R.string.PwrInVout, "12", 0.1, 10000.0));
		props.put("Iout", new Message(3,
				R.string.PwrInIout, "5", 0.001, 500.0));
		props.put("Fsw", new Message(3,
				R.string.PwrConvInFswK, "200", 10.0, 10000.0));
		props.put("DC", new Message(3,
				R.string.PwrConvInDCmax, "45", 1.0, 49.99));
		props.put("dImag", new Message(3,
				R.string.PwrConvInImag, "10", 0.01, 50.0));
		props.put("dImax", new Message(3,
				R.string.PwrConvInMaxDInd, "20", 1.0, 200.0));
	}

	/**
	 * Scales the primary-side t1Ls by 1/turnsRatio² to the secondary. With the default design,
	 * 67.2 µH / 0.558 ≈ 120 µH.
	 */
	private double reflectedInductance()
	{
		return t1Ls / (turnsRatio * turnsRatio);
	}

	// sample instants bracketing every switching edge of three consecutive periods
	private double[] timePoints()
	{
		// minD and maxD order the on-time against the freewheel time. Each period is sampled at
		// turn-on, at turn-off (dA), minD after turn-off and maxD after turn-off, and the period
		// is taken as idleTime + onTime + maxD.
		double dA = onTime, dB = freewheelTime, dc = idleTime;
		double minD = dA, maxD = dB;
		if (!(minD <= maxD))
		{
			minD = dB;
			maxD = dA;
		}
		// sumDA ends the later of the freewheel and reset intervals, which both start at turn-off.
		// Adding idleTime gives the base period, which equals 1/fsw in CCM only while onTime ≤
		// freewheelTime.
		double sumDA = dA + maxD;
		double periodBase = dc + sumDA;
		double period2x = periodBase + periodBase;
		double firstOn = dA + minD;
		double secondOn = periodBase + dA;
		double secondMin = secondOn + minD;
		double secondMax = secondOn + maxD;
		double thirdOn = period2x + dA;
		double thirdMin = minD + thirdOn;
		double thirdMax = thirdOn + maxD;
		double period3x = period2x + periodBase;

		// Each edge is sampled 1 ns before and after, so a step is drawn as a near-vertical
		// segment. The result has 27 entries, matching every waveform array here. With onTime 2
		// µs, freewheelTime 3 µs and no idle time, the edges fall at 0, 2, 4, 5, 5, 7, 9, 10, 10,
		// 12, 14, 15, 15 and 17 µs.
		double eps = 1e-9;
		return new double[] { 0.0, eps,
				dA - eps, dA + eps,
				firstOn - eps, firstOn + eps,
				sumDA - eps, sumDA + eps,
				periodBase - eps, periodBase + eps,
				secondOn - eps, secondOn + eps,
				secondMin - eps, secondMin + eps,
				secondMax - eps, secondMax + eps,
				period2x - eps, period2x + eps,
				thirdOn - eps, thirdOn + eps,
				thirdMin - eps, thirdMin + eps,
				thirdMax - eps, thirdMax + eps,
				period3x - eps, period3x + eps,
				period3x + dA - eps };
	}

	private String waveformLabel()
	{
		// Duty is shown as onTime·fsw, so 2.25 µs at 200 kHz reads 45 %. It is followed by the on,
		// freewheel, idle and period times.
		double dt = onTime;
		return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5,
				UnitFormatter.formatPercentPlain(dt * fsw * 100.0),
				UnitFormatter.formatSeconds(dt),
				UnitFormatter.formatSeconds(freewheelTime),
				UnitFormatter.formatSeconds(idleTime),
				UnitFormatter.formatSeconds(1.0 / fsw));
	}

	private Complex[] ccmImpedances(double[] freqs, Complex[] out, OperatingPoint op)
	{
		// Second-order CCM model. The gain is vinMin / (turnsRatio·op.scale), with an ESR zero at
		// rScale rad/s and a denominator 1 − ω²·L1·Cout damped by ω·r1. Here r1 = iout·L1/vout is
		// L1 divided by the load resistance vout/iout.
		double vin = vinMin;
		double cout = coutValue;
		// When esrCout is the value set by recalculate, rScale works out to 2π·fsw, which puts the
		// zero at the switching frequency.
		double rScale = 1.0 / (esrCout * cout);
		double gain = vin / (turnsRatio * op.scale);
		double l1 = l1Inductance;
		double r1 = (iout * l1) / vout;
		double lc = l1 * cout;
		double two_pi = 2.0 * Math.PI;
		// out must be at least as long as freqs. Each entry is overwritten with numerator (gain,
		// gain·ω/rScale) divided by (1 − ω²LC, ω·r1), and the same array is returned.
		for (int i = 0; i < freqs.length; ++i)
		{
			double omega = freqs[i] * two_pi;
			Complex z = new Complex(gain, gain * omega / rScale);
			out[i] = z.divide(1.0 - omega * omega * lc, omega * r1);
		}
		return out;
	}

	/**
	 * The first array holds the flat input voltage. The second array holds input capacitor current
	 * samples aligned with timePoints. Indices 0, 9, 17 and 25 fall just before or at each
	 * turn-on edge.
	 */
	private WaveformStats cinData(double h)
	{
		double[] voltage = { h,h,h,h,h,h,h,h,h,h,h,h,h,h,h,h,h,h,h,h,h,h,h,h,h,h,h };
		// Per period the samples run: cinStart at turn-on, cinValley just before turn-off,
		// cinOffsetPeak just after turn-off, then back down to cinOffset by minD after turn-off,
		// and cinOffset until the next turn-on. All levels come from the last computeStage call.
		double[] current = { cinStart, cinStart, cinValley, cinOffsetPeak,
				cinOffset, cinOffset, cinOffset, cinOffset, cinOffset,
				cinStart, cinValley, cinOffsetPeak, cinOffset, cinOffset,
				cinOffset, cinOffset, cinOffset, cinStart, cinValley,
				cinOffsetPeak, cinOffset, cinOffset, cinOffset, cinOffset,
				cinOffset, cinStart, cinValley };
		return new WaveformStats(timePoints(), voltage, current, waveformLabel(),
				WaveformStats.voltageSummary("Cin", h, h),
				WaveformStats.currentSummary("Cin", cinValley, cinOffsetPeak, cinRippleRms, 0.0));
	}

	private WaveformStats coutData()
	{
		// dA and dB become the shorter and the longer of onTime and freewheelTime, the same
		// ordering that timePoints uses.
		double dA = onTime, dB = freewheelTime;
		if (!(dA <= dB))
		{
			double tmp = dA;
			dA = dB;
			dB = tmp;
		}
		// mid is the capacitor current at minD after turn-off, read from the falling ramp. With
		// peak 0.5 A, valley −0.5 A, minD 1.25 µs and maxD 3.75 µs, it is 0.5 − 1.25·1/3.75 ≈
		// 0.167 A.
		double mid = coutPeak - dA * (coutPeak - coutValley) / dB;
		double[] voltage = new double[27];
		Arrays.fill(voltage, vout);
		// When onTime ≤ freewheelTime, the samples rise from valley to peak over the on-time, pass
		// mid at minD after turn-off and reach valley at maxD, where they stay until the next
		// turn-on.
		double[] current = { coutValley, coutValley, coutPeak, coutPeak, mid, mid,
				coutValley, coutValley, coutValley, coutValley, coutPeak, coutPeak,
				mid, mid, coutValley, coutValley, coutValley, coutValley, coutPeak,
				coutPeak, mid, mid, coutValley, coutValley, coutValley, coutValley,
				coutPeak };
		return new WaveformStats(timePoints(), voltage, current, waveformLabel(),
				WaveformStats.voltageSummary("Cout", vout, vout),
				WaveformStats.currentSummary("Cout", coutValley, coutPeak, coutRippleRms, 0.0));
	}

	private WaveformStats d1Data(double h)
	{
		// d1Drop is D1's reverse voltage during the reset. The secondary swings to −(h +
		// diodeDrop)/turnsRatio, offset by the forward drop; with h 36 V, a 0.05 V drop and ratio
		// 0.747 it is about −48.2 V.
		double d1Drop = diodeDrop - (h + diodeDrop) / turnsRatio;
		double d1OutDrop = -vout;
		double[] voltage;
		double[] current;
		// In CCM, D1 carries the inductor ramp from l1Valley to l1Peak during each on-time and
		// nothing afterwards. q1Data, trPrData and trSecData use the same on-time-only pattern.
		if (isCcm())
		{
			voltage = new double[] { diodeDrop, diodeDrop, diodeDrop, d1Drop, d1Drop,
					diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
					d1Drop, d1Drop, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
					diodeDrop, diodeDrop, d1Drop, d1Drop, diodeDrop, diodeDrop,
					diodeDrop, diodeDrop, diodeDrop, diodeDrop };
			current = new double[] { l1Valley, l1Valley, l1Peak, 0.0, 0.0, 0.0, 0.0,
					0.0, 0.0, l1Valley, l1Peak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
					l1Valley, l1Peak, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, l1Valley, l1Peak };
		}
		else
		{
			// DCM adds −vout while the inductor is idle, at indices 7–8, 15–16 and 23–24, which
			// lie between the end of conduction and the next turn-on.
			voltage = new double[] { diodeDrop, diodeDrop, diodeDrop, d1Drop, d1Drop,
					diodeDrop, diodeDrop, d1OutDrop, d1OutDrop, diodeDrop, diodeDrop,
					d1Drop, d1Drop, diodeDrop, diodeDrop, d1OutDrop, d1OutDrop,
					diodeDrop, diodeDrop, d1Drop, d1Drop, diodeDrop, diodeDrop,
					d1OutDrop, d1OutDrop, diodeDrop, diodeDrop };
			// In DCM every ramp starts at zero. Only the samples just before turn-off (indices 2,
			// 10, 18 and 26) hold l1Peak, and the array's default zeros complete the ramp.
			current = new double[27];
			current[2] = l1Peak;
			current[10] = l1Peak;
			current[18] = l1Peak;
			current[26] = l1Peak;
		}
		return new WaveformStats(timePoints(), voltage, current, waveformLabel(),
				WaveformStats.voltageSummary("D1", d1Drop, diodeDrop),
				WaveformStats.currentSummary("D1", l1Valley, l1Peak, d1Rms, d1Avg));
	}

	private WaveformStats d2Data(double h)
	{
		double dA = onTime, dB = freewheelTime;
		if (!(dA <= dB))
		{
			double tmp = dA;
			dA = dB;
			dB = tmp;
		}
		// mid is the inductor current at minD after turn-off, interpolated along the freewheel
		// ramp. With peak 5.5 A, valley 4.5 A, onTime 1.25 µs and freewheelTime 3.75 µs it is 5.5
		// − 1·1.25/3.75 ≈ 5.17 A.
		double mid = l1Peak - (l1Peak - l1Valley) * dA / dB;
		double outDrop = -vout;
		// While the switch is on, D2 is reverse biased by the secondary voltage h / turnsRatio
		// less its forward drop.
		double d2Drop = diodeDrop - h / turnsRatio;
		double[] voltage;
		if (isCcm())
		{
			// CCM has no idle interval, so D2 shows only its reverse voltage during the on-time
			// and its forward drop for the rest of each period.
			voltage = new double[27];
			voltage[0] = d2Drop;
			voltage[1] = d2Drop;
			voltage[2] = d2Drop;
			voltage[3] = diodeDrop;
			voltage[4] = diodeDrop;
			voltage[5] = diodeDrop;
			voltage[6] = diodeDrop;
			voltage[7] = diodeDrop;
			voltage[8] = diodeDrop;
			voltage[9] = d2Drop;
			voltage[10] = d2Drop;
			voltage[11] = diodeDrop;
			voltage[12] = diodeDrop;
			voltage[13] = diodeDrop;
			voltage[14] = diodeDrop;
			voltage[15] = diodeDrop;
			voltage[16] = diodeDrop;
			voltage[17] = d2Drop;
			voltage[18] = d2Drop;
			voltage[19] = diodeDrop;
			voltage[20] = diodeDrop;
			voltage[21] = diodeDrop;
			voltage[22] = diodeDrop;
			voltage[23] = diodeDrop;
			voltage[24] = diodeDrop;
			voltage[25] = d2Drop;
			voltage[26] = d2Drop;
		}
		else
		{
			voltage = new double[] { d2Drop, d2Drop, d2Drop, diodeDrop, diodeDrop,
					diodeDrop, diodeDrop, outDrop, outDrop, d2Drop, d2Drop, diodeDrop,
					diodeDrop, diodeDrop, diodeDrop, outDrop, outDrop, d2Drop, d2Drop,
					diodeDrop, diodeDrop, diodeDrop, diodeDrop, outDrop, outDrop,
					d2Drop, d2Drop };
		}
		// One current array serves both modes. It holds l1Peak just after turn-off, mid at minD,
		// l1Valley just before maxD, and zero until the next turn-off.
		double[] current = { 0.0, 0.0, 0.0, l1Peak, mid, mid, l1Valley, 0.0, 0.0,
				0.0, 0.0, l1Peak, mid, mid, l1Valley, 0.0, 0.0, 0.0, 0.0,
				l1Peak, mid, mid, l1Valley, 0.0, 0.0, 0.0, 0.0 };
		return new WaveformStats(timePoints(), voltage,
				current, waveformLabel(),
				WaveformStats.voltageSummary("D2", d2Drop, diodeDrop),
				WaveformStats.currentSummary("D2", l1Valley, l1Peak, d2Rms, d2Avg));
	}

	private WaveformStats d3Data(double h)
	{
		double dA = 0.0;
		// The blocking voltage is twice the sample voltage h during the on interval, matching the
		// 2·Vin stress used by qMaxVoltage.
		double lo = -(h + h);
		double sec = -h;
		double dB = freewheelTime, mainDuty = onTime;
		// The reset current falls from magPeak to zero over one on-time. When freewheelTime is the
		// shorter interval, the sample at freewheelTime after turn-off still holds magPeak·(1 −
		// freewheelTime/onTime); otherwise it is already zero. For example, onTime 3 µs and
		// freewheelTime 2 µs give magPeak/3.
		if (mainDuty > dB)
			dA = magPeak - dB * magPeak / mainDuty;
		// The voltage is −2h while Q1 conducts, the forward drop while D3 conducts, and −h once
		// the reset is over.
		double[] voltage = { lo, lo, lo, diodeDrop, diodeDrop, sec, sec, sec, sec, lo,
				lo, diodeDrop, diodeDrop, sec, sec, sec, sec, lo, lo, diodeDrop,
				diodeDrop, sec, sec, sec, sec, lo, lo };
		double[] current = { 0.0, 0.0, 0.0, magPeak, dA, dA, 0.0, 0.0, 0.0,
				0.0, 0.0, magPeak, dA, dA, 0.0, 0.0, 0.0, 0.0, 0.0,
				magPeak, dA, dA, 0.0, 0.0, 0.0, 0.0, 0.0 };
		return new WaveformStats(timePoints(), voltage,
				current, waveformLabel(),
				WaveformStats.voltageSummary("D3", lo, diodeDrop),
				WaveformStats.currentSummary("D3", 0.0, magPeak, d3Rms, d3Avg));
	}

	private WaveformStats l1Data(double h)
	{
		double dA = 0.0;
		double lo = -(vout + diodeDrop);
		// During the on-time L1 sees the secondary voltage less vout + diodeDrop, and during
		// freewheel it sees lo. With h 36 V and ratio 0.747 the on-time value is 48.2 − 12.05 ≈
		// 36.15 V.
		double sec = h / turnsRatio + lo;
		double dB = freewheelTime, mainDuty = onTime;
		if (!(mainDuty <= dB))
		{
			double tmp = mainDuty;
			mainDuty = dB;
			dB = tmp;
		}
		// dA is the same freewheel-ramp interpolation that d2Data calls mid. In DCM l1Valley is
		// zero, so the ramp ends at zero.
		dA = l1Peak - (l1Peak - l1Valley) * mainDuty / dB;
		double[] voltage, current;
		if (isCcm())
		{
			voltage = new double[] { sec, sec, sec, lo, lo, lo, lo, lo, lo, sec,
					sec, lo, lo, lo, lo, lo, lo, sec, sec, lo, lo, lo, lo,
					lo, lo, sec, sec };
			current = new double[27];
			current[0] = l1Valley;
			current[1] = l1Valley;
			current[2] = l1Peak;
			current[3] = l1Peak;
			current[4] = dA;
			current[5] = dA;
			current[6] = l1Valley;
			current[7] = l1Valley;
			current[8] = l1Valley;
			current[9] = l1Valley;
			current[10] = l1Peak;
			current[11] = l1Peak;
			current[12] = dA;
			current[13] = dA;
			current[14] = l1Valley;
			current[15] = l1Valley;
			current[16] = l1Valley;
			current[17] = l1Valley;
			current[18] = l1Peak;
			current[19] = l1Peak;
			current[20] = dA;
			current[21] = dA;
			current[22] = l1Valley;
			current[23] = l1Valley;
			current[24] = l1Valley;
			current[25] = l1Valley;
			current[26] = l1Peak;
		}
		else
		{
			// In DCM the inductor voltage is zero across the idle samples, and its current is zero
			// outside the conduction interval.
			voltage = new double[] { sec, sec, sec, lo, lo, lo, lo, 0.0, 0.0, sec, sec,
					lo, lo, lo, lo, 0.0, 0.0, sec, sec, lo, lo, lo, lo, 0.0,
					0.0, sec, sec };
			current = new double[27];
			current[0] = 0.0;
			current[1] = 0.0;
			current[2] = l1Peak;
			current[3] = l1Peak;
			current[4] = dA;
			current[5] = dA;
			current[6] = 0.0;
			current[7] = 0.0;
			current[8] = 0.0;
			current[9] = 0.0;
			current[10] = l1Peak;
			current[11] = l1Peak;
			current[12] = dA;
			current[13] = dA;
			current[14] = 0.0;
			current[15] = 0.0;
			current[16] = 0.0;
			current[17] = 0.0;
			current[18] = l1Peak;
			current[19] = l1Peak;
			current[20] = dA;
			current[21] = dA;
			current[22] = 0.0;
			current[23] = 0.0;
			current[24] = 0.0;
			current[25] = 0.0;
			current[26] = l1Peak;
		}
		return new WaveformStats(timePoints(), voltage,
				current, waveformLabel(),
				WaveformStats.voltageSummary("L1", lo, sec),
				WaveformStats.currentSummary("L1", l1Valley, l1Peak, l1Rms, loadCurrent));
	}

	private WaveformStats q1Data(double h)
	{
		// The drain sees 2h + diodeDrop from turn-off to minD after it, then h until turn-on. With
		// h 36 V and a 0.05 V drop that is 72.05 V, the value maxDrainVoltage reports at vinMax.
		double sum = h + h + diodeDrop;
		double[] voltage = { 0.0, 0.0, 0.0, sum, sum, h, h, h, h, 0.0, 0.0, sum, sum,
				h, h, h, h, 0.0, 0.0, sum, sum, h, h, h, h, 0.0,
				0.0 };
		double[] current;
		// qStart is term2 from computeStage, the inductor valley reflected to the primary. It is
		// zero in DCM, so the else branch leaves every sample except the peaks at zero.
		if (isCcm())
		{
			current = new double[27];
			current[0] = qStart;
			current[1] = qStart;
			current[2] = qPeak;
			current[3] = 0.0;
			current[4] = 0.0;
			current[5] = 0.0;
			current[6] = 0.0;
			current[7] = 0.0;
			current[8] = 0.0;
			current[9] = qStart;
			current[10] = qPeak;
			current[11] = 0.0;
			current[12] = 0.0;
			current[13] = 0.0;
			current[14] = 0.0;
			current[15] = 0.0;
			current[16] = 0.0;
			current[17] = qStart;
			current[18] = qPeak;
			current[19] = 0.0;
			current[20] = 0.0;
			current[21] = 0.0;
			current[22] = 0.0;
			current[23] = 0.0;
			current[24] = 0.0;
			current[25] = qStart;
			current[26] = qPeak;
		}
		else
		{
			current = new double[27];
			current[2] = qPeak;
			current[10] = qPeak;
			current[18] = qPeak;
			current[26] = qPeak;
		}
		return new WaveformStats(timePoints(), voltage,
				current, waveformLabel(),
				WaveformStats.voltageSummary("Q1", 0.0, sum),
				WaveformStats.currentSummary("Q1", qStart, qPeak, qRms, qAvg));
	}

	private WaveformStats trDmData(double h)
	{
		double dA = 0.0;
		// The current is the same as D3's. The winding voltage is −h while Q1 conducts, +h during
		// the reset, and zero afterwards.
		double sec = -h;
		double dB = freewheelTime, mainDuty = onTime;
		if (mainDuty > dB)
			dA = magPeak - dB * magPeak / mainDuty;
		double[] voltage = { sec, sec, sec, h, h, 0.0, 0.0, 0.0, 0.0, sec, sec, h, h,
				0.0, 0.0, 0.0, 0.0, sec, sec, h, h, 0.0, 0.0, 0.0, 0.0, sec,
				sec };
		double[] current = { 0.0, 0.0, 0.0, magPeak, dA, dA, 0.0, 0.0, 0.0, 0.0,
				0.0, magPeak, dA, dA, 0.0, 0.0, 0.0, 0.0, 0.0, magPeak,
				dA, dA, 0.0, 0.0, 0.0, 0.0, 0.0 };
		String label = TheApp.loadString(R.string.LblTrDmShort);
		return new WaveformStats(timePoints(), voltage,
				current, waveformLabel(),
				WaveformStats.voltageSummary(label, sec, h),
				WaveformStats.currentSummary(label, 0.0, magPeak, d3Rms, d3Avg));
	}

	private WaveformStats trPrData(double h)
	{
		// The primary voltage is +h during the on-time, −h during the reset and zero after it, and
		// its current repeats Q1's.
		double sec = -h;
		double[] voltage = { h, h, h, sec, sec, 0.0, 0.0, 0.0, 0.0, h, h, sec, sec, 0.0,
				0.0, 0.0, 0.0, h, h, sec, sec, 0.0, 0.0, 0.0, 0.0, h, h };
		double[] current;
		if (isCcm())
		{
			current = new double[27];
			current[0] = qStart;
			current[1] = qStart;
			current[2] = qPeak;
			current[3] = 0.0;
			current[4] = 0.0;
			current[5] = 0.0;
			current[6] = 0.0;
			current[7] = 0.0;
			current[8] = 0.0;
			current[9] = qStart;
			current[10] = qPeak;
			current[11] = 0.0;
			current[12] = 0.0;
			current[13] = 0.0;
			current[14] = 0.0;
			current[15] = 0.0;
			current[16] = 0.0;
			current[17] = qStart;
			current[18] = qPeak;
			current[19] = 0.0;
			current[20] = 0.0;
			current[21] = 0.0;
			current[22] = 0.0;
			current[23] = 0.0;
			current[24] = 0.0;
			current[25] = qStart;
			current[26] = qPeak;
		}
		else
		{
			current = new double[27];
			current[2] = qPeak;
			current[10] = qPeak;
			current[18] = qPeak;
			current[26] = qPeak;
		}
		String label = TheApp.loadString(R.string.LblTrPrShort);
		return new WaveformStats(timePoints(), voltage,
				current, waveformLabel(),
				WaveformStats.voltageSummary(label, sec, h),
				WaveformStats.currentSummary(label, qStart, qPeak, qRms, qAvg));
	}

	private WaveformStats trSecData(double h)
	{
		// The secondary reverses to −(diodeDrop + sec) during the reset. Its current is D1's,
		// which is why d1Rms and d1Avg feed the summary.
		double sec = h / turnsRatio;
		double outDrop = -(diodeDrop + sec);
		double[] voltage = { sec, sec, sec, outDrop, outDrop, 0.0, 0.0, 0.0, 0.0, sec,
				sec, outDrop, outDrop, 0.0, 0.0, 0.0, 0.0, sec, sec, outDrop,
				outDrop, 0.0, 0.0, 0.0, 0.0, sec, sec };
		double[] current;
		if (isCcm())
		{
			current = new double[27];
			current[0] = l1Valley;
			current[1] = l1Valley;
			current[2] = l1Peak;
			current[3] = 0.0;
			current[4] = 0.0;
			current[5] = 0.0;
			current[6] = 0.0;
			current[7] = 0.0;
			current[8] = 0.0;
			current[9] = l1Valley;
			current[10] = l1Peak;
			current[11] = 0.0;
			current[12] = 0.0;
			current[13] = 0.0;
			current[14] = 0.0;
			current[15] = 0.0;
			current[16] = 0.0;
			current[17] = l1Valley;
			current[18] = l1Peak;
			current[19] = 0.0;
			current[20] = 0.0;
			current[21] = 0.0;
			current[22] = 0.0;
			current[23] = 0.0;
			current[24] = 0.0;
			current[25] = l1Valley;
			current[26] = l1Peak;
		}
		else
		{
			current = new double[27];
			current[2] = l1Peak;
			current[10] = l1Peak;
			current[18] = l1Peak;
			current[26] = l1Peak;
		}
		String label = TheApp.loadString(R.string.LblTrSecShort);
		return new WaveformStats(timePoints(), voltage,
				current, waveformLabel(),
				WaveformStats.voltageSummary(label, outDrop, sec),
				WaveformStats.currentSummary(label, l1Valley, l1Peak, d1Rms, d1Avg));
	}

	private boolean isCcm()
	{
		// Reads the last computeStage result. The CCM branch sets idleTime to exactly 0, and a
		// non-positive idle time from the DCM formula also counts as CCM.
		return idleTime <= 0;
	}

	private void updateMaxima()
	{
		// Each accumulator keeps the larger of its stored value and the current stage field. Some
		// take a differently named field: qIrms takes l1Rms, d2Irms takes d1Rms, and both d1Ipeak
		// and d2Ipeak take l1Peak. listProperties reads them under these names.
		magPeakMax = Math.max(magPeakMax, magPeak);
		maxImag = Math.max(maxImag, magPercent);
		qIrms = Math.max(qIrms, l1Rms);
		qIrmsMax = Math.max(qIrmsMax, qRms);
		// qRippleMax changes only when qPeak strictly rises, so it is the ripple of the stage with
		// the highest switch peak. On a tie it keeps the vinMax stage, which runs first.
		if (qIpeak < qPeak)
		{
			qIpeak = qPeak;
			qRippleMax = qPeak - qStart;
		}
		d1Iavg = Math.max(d1Iavg, d1Avg);
		d2Irms = Math.max(d2Irms, d1Rms);
		d1Ipeak = Math.max(d1Ipeak, l1Peak);
		d2Iavg = Math.max(d2Iavg, d2Avg);
		d2IrmsB = Math.max(d2IrmsB, d2Rms);
		d2Ipeak = Math.max(d2Ipeak, l1Peak);
		d3Iavg = Math.max(d3Iavg, d3Avg);
		d3Irms = Math.max(d3Irms, d3Rms);
		d3Ipeak = Math.max(d3Ipeak, magPeak);
		d1Power = Math.max(d1Power, d1Loss);
		d3Power = Math.max(d3Power, d3Loss);
		d2Power = Math.max(d2Power, d2Loss);
		cinRipple = Math.max(cinRipple, cinRippleRms);
		coutRipple = Math.max(coutRipple, coutRippleRms);
	}

	/**
	 * Accumulators are zeroed first, so the maxima reflect only this pass. vinMax runs before
	 * vinMin: rippleAtVinMax keeps the vinMax ripple, which sizes Cout, and rippleAtVinMin keeps
	 * the vinMin ripple. Cin, Cout and ESR are derived last, from the finished maxima.
	 */
	private void recalculate()
	{
		ripplePercentAtVinMax = 0;
		rippleAtVinMax = 0;
		ripplePercentAtVinMin = 0;
		rippleAtVinMin = 0;
		maxImag = 0;
		magPeakMax = 0;
		qIrmsMax = 0;
		qIrms = 0;
		qIpeak = 0;
		d1Ipeak = 0;
		d2Irms = 0;
		d1Iavg = 0;
		d2Iavg = 0;
		d2IrmsB = 0;
		d3Iavg = 0;
		d3Irms = 0;
		d3Ipeak = 0;
		d1Power = 0;
		d3Power = 0;
		d2Power = 0;
		cinRipple = 0;
		coutRipple = 0;
		inputPowerAtVinMin = 0;
		inputPowerAtVinMax = 0;
		qRippleMax = 0;
		d2Ipeak = 0;

		// Every computeStage call overwrites l1Ripple and inputPower, so both are copied before
		// the next stage runs. With the default inputs, the vinMax stage gives 1 A of ripple, 20 %
		// of 5 A.
		computeStage(vinMax, iout);
		ripplePercentAtVinMax = (rippleAtVinMax = l1Ripple) * 100.0 / iout;
		inputPowerAtVinMax = inputPower;
		updateMaxima();

		computeStage(vinMin, iout);
		ripplePercentAtVinMin = (rippleAtVinMin = l1Ripple) * 100.0 / iout;
		inputPowerAtVinMin = inputPower;
		updateMaxima();

		// Cin = peak switch current / (2·riMax·fsw) and Cout = vinMax ripple / (8·fsw·roMax). With
		// the defaults that is 8.03 A / (2·0.2 V·200 kHz) ≈ 100 µF and 1 A / (8·200 kHz·0.12 V) ≈
		// 5.2 µF.
		cinValue = qIpeak / (2.0 * riMax * fsw);
		coutValue = rippleAtVinMax / (8.0 * fsw * roMax);
		// esrCout is set to the Cout reactance at fsw, about 0.15 Ω for 5.2 µF at 200 kHz.
		esrCout = coutRippleReactance();
	}

	private void computeStage(double vin, double iload)
	{
		// vFwd is the secondary voltage vin / turnsRatio after the rectifier drop.
		double vFwd = vin / turnsRatio - diodeDrop;
		double vout = this.vout;
		// continuous conduction while the inductor ripple stays within twice the load current
		int state = ((((vFwd - vout) * (vout + diodeDrop)
				/ (fsw * l1Inductance * (vFwd + diodeDrop))) <= iload + iload)
						? 1 : 0);
		// At the defaults and vinMax 36 V, the secondary is 48.2 V and the ripple is (48.15 −
		// 12)·12.05 / (200 kHz·45.2 µH·48.2) ≈ 1 A. That is well below 2·5 A, so state is 1 (CCM).
		double delta1, delta2, delta3;
		if (state != 0)
		{
			// In CCM, volt-second balance gives duty (vout + diodeDrop)/(vFwd + diodeDrop):
			// 12.05/26.78 = 0.45 at vinMin, or 2.25 µs at 200 kHz. The rest of the period
			// freewheels and there is no idle time.
			delta1 = ((vout + diodeDrop)
					/ (((vFwd + diodeDrop) * fsw)));
			delta2 = 1.0 / fsw - delta1;
			delta3 = 0.0;
		}
		else
		{
			// In DCM, delta1 is the on-time at which a ramp starting from zero averages iload.
			// delta2 is the time that ramp's peak takes to fall to zero at slope (vout +
			// diodeDrop)/L1, which equals delta1·(vFwd − vout)/(vout + diodeDrop).
			delta1 = Math.sqrt(2.0 * iload * l1Inductance * (vout + diodeDrop)
					/ (fsw * (vFwd - vout) * (diodeDrop + vFwd)));
			delta2 = (vFwd + diodeDrop) * delta1 / (vout + diodeDrop) - delta1;
			// The idle time is counted from the later of two ends: freewheel (delta2) or
			// transformer reset, which lasts one on-time (delta1).
			if (delta1 < delta2)
			{
				delta3 = 1.0 / fsw - delta1 - delta2;
			}
			else
			{
				delta3 = 1.0 / fsw - delta1 - delta1;
			}
		}
		double delta1Freq = delta1 * fsw;
		double delta2Freq = delta2 * fsw;
		double delta3Freq = delta3 * fsw;
		// Dividing the primary volt-seconds by t1Ls gives the magnetizing peak. In CCM, vin·delta1
		// = turnsRatio·(vout + diodeDrop)/fsw, so the peak is the same at every vin: 45 µV·s /
		// 67.2 µH ≈ 0.67 A. magPercent compares it with the reflected load iload/turnsRatio ≈ 6.69
		// A, giving 10 %.
		double voltSeconds = vin * delta1;
		double inputCurrentBase = voltSeconds / t1Ls;
		double onFraction = fsw * delta1;
		// This is the inductor ripple over the on-time. In DCM it equals the peak, because the
		// ramp starts at zero.
		double rippleCurrent = ((vFwd - vout) * delta1) / l1Inductance;
		double term1, term2, outDriveVal;
		// In CCM the valley is iload − ripple/2 and the peak is iload + ripple/2, and the primary
		// ramp starts at the valley divided by turnsRatio. In DCM every ramp starts at zero.
		if (state != 0)
		{
			double outDriveNg = rippleCurrent * 0.5;
			outDriveVal = iload - outDriveNg;
			term2 = outDriveVal / turnsRatio;
			term1 = outDriveNg + iload;
		}
		else
		{
			term1 = (vFwd - vout) * delta1 / l1Inductance;
			term2 = 0.0;
			outDriveVal = 0.0;
		}
		// The primary peak is the reflected inductor peak plus the magnetizing peak. At the
		// defaults and vinMax it is 5.5 / 0.747 + 0.67 ≈ 8.03 A, which later sizes Cin.
		double primaryPeak = term1 / turnsRatio + inputCurrentBase;
		double halfOn = delta1Freq * 0.5;
		double primaryAvg = halfOn * (term2 + primaryPeak);
		// Each RMS is the mean square that FeedbackTuner gives for a ramp's endpoints, scaled by
		// the fraction of the period the ramp lasts. Each average is the ramp midpoint times that
		// fraction.
		double primaryRms = Math.sqrt(FeedbackTuner.rampMeanSquare(term2, primaryPeak) * delta1Freq);
		double magAvg = halfOn * inputCurrentBase;
		double magRms = Math.sqrt(FeedbackTuner.rampMeanSquareFromZero(inputCurrentBase) * delta1Freq);
		double secondaryRms = Math.sqrt(FeedbackTuner.rampMeanSquare(outDriveVal, term1) * delta1Freq);
		double outSum = outDriveVal + term1;
		// D2 sees the same ramp endpoints as D1 but over the freewheel fraction. L1's RMS spans
		// both fractions.
		double freewheelSq = FeedbackTuner.rampMeanSquare(outDriveVal, term1) * delta2Freq;
		double secondaryAvg = halfOn * outSum;
		double freewheelRms = Math.sqrt(freewheelSq);
		double conductFraction = delta1Freq + delta2Freq;
		double inductorRms = Math.sqrt(FeedbackTuner.rampMeanSquare(outDriveVal, term1) * conductFraction);
		double freewheelAvg = 0.5 * delta2Freq * outSum;
		// Input capacitor levels: inputOffset is held outside the on-time, and inputOffsetPeak
		// adds the magnetizing peak just after turn-off. During the on-time the level moves from
		// inputStart to inputValley while the switch current ramps from term2 to primaryPeak.
		double inputOffset = primaryAvg - magAvg;
		double inputOffsetPeak = inputOffset + inputCurrentBase;
		double inputValley = primaryAvg - primaryPeak - magAvg;
		// The output capacitor current is the inductor current minus the load, so it runs from
		// outValley to outPeak.
		double outValley = outDriveVal - iload;
		double outPeak = term1 - iload;
		double inputStart = primaryAvg - term2 - magAvg;
		double inputRippleRms, outputRippleRms;
		// In every RMS sum the weights add up to one period. CCM input uses d1 + d1 + (d2 − d1) =
		// d1 + d2 = 1. DCM uses 2·d1 + d3 when d1 > d2 and d1 + d2 + d3 otherwise, for both input
		// and output.
		if (state != 0)
		{
			inputRippleRms = Math.sqrt(delta1Freq * FeedbackTuner.rampMeanSquare(inputValley, inputStart)
					+ FeedbackTuner.rampMeanSquare(inputOffset, inputOffsetPeak) * onFraction
					+ (delta2Freq - onFraction) * inputOffset * inputOffset);
			// In CCM the output capacitor current is one continuous triangle, so the ramp mean
			// square alone gives its RMS.
			outputRippleRms = Math.sqrt(FeedbackTuner.rampMeanSquare(outValley, outPeak));
		}
		else
		{
			double inputOnSq = delta1Freq * FeedbackTuner.rampMeanSquare(inputValley, inputStart)
					+ FeedbackTuner.rampMeanSquare(inputOffset, inputOffsetPeak) * onFraction;
			double outputSq;
			if (delta1 > delta2)
			{
				inputRippleRms = Math.sqrt(inputOnSq + delta3Freq * inputOffset * inputOffset);
				outputSq = conductFraction * FeedbackTuner.rampMeanSquare(outValley, outPeak)
						+ (onFraction - delta2Freq + delta3Freq) * outValley * outValley;
			}
			else
			{
				inputRippleRms = Math.sqrt(inputOnSq + (delta2Freq - onFraction + delta3Freq) * inputOffset * inputOffset);
				outputSq = conductFraction * FeedbackTuner.rampMeanSquare(outValley, outPeak)
						+ delta3Freq * outValley * outValley;
			}
			outputRippleRms = Math.sqrt(outputSq);
		}

		// Each diode loss is the forward drop times an average current: D1 the secondary ramp, D2
		// the freewheel ramp and D3 the magnetizing current. Input power adds the three losses to
		// vout·iload.
		d1Loss = diodeDrop * secondaryAvg;
		d2Loss = diodeDrop * freewheelAvg;
		d3Loss = diodeDrop * magAvg;
		inputPower = vout * iload + d1Loss + d2Loss + d3Loss;
		// The per-stage fields are overwritten together from here on. Any reader must first call
		// computeStage with the wanted vin and load, as createParameter does.
		onTime = delta1;
		freewheelTime = delta2;
		idleTime = delta3;
		cinStart = inputStart;
		cinValley = inputValley;
		cinOffsetPeak = inputOffsetPeak;
		cinOffset = inputOffset;
		cinRippleRms = inputRippleRms;
		qStart = term2;
		qPeak = primaryPeak;
		qRms = primaryRms;
		qAvg = primaryAvg;
		l1Valley = outDriveVal;
		l1Peak = term1;
		l1Rms = inductorRms;
		loadCurrent = iload;
		l1Ripple = rippleCurrent;
		d1Rms = secondaryRms;
		d1Avg = secondaryAvg;
		d2Rms = freewheelRms;
		d2Avg = freewheelAvg;
		d3Rms = magRms;
		d3Avg = magAvg;
		coutValley = outValley;
		coutPeak = outPeak;
		coutRippleRms = outputRippleRms;
		// magPeak is assigned inside this expression, so its reads elsewhere depend on
		// computeStage having run.
		magPercent = (magPeak = inputCurrentBase) * 100.0
				/ ((vout + diodeDrop) * iload / (voltSeconds * fsw));
	}

	private double nowSampleStep()
	{
		// One twelfth of fsw, about 16.7 kHz at 200 kHz. computeAll uses it as the default
		// zcTarget, and getComponent evaluates the response there.
		return fsw / 12.0;
	}

	private double timeConstant()
	{
		// The Cin reactance at fsw, listed as the Cin ESR figure. 100 µF at 200 kHz gives about 8
		// mΩ.
		return 1.0 / (2.0 * Math.PI * fsw * cinValue);
	}

	static ArrayList createSchematic()
	{
		// Builds a new drawing list in fixed coordinates each call, so listChildren can append to
		// its own copy. The composite shapes carry the names that findProperty recognises.
		ArrayList shapes = new ArrayList();
		shapes.add(new CompositeShape(250, 175, Shape.npn, "Q1", -25.0f, -25.0f, -25.0f, -100.0f));
		shapes.add(new CompositeShape(400, 350, Shape.diode, "D1", -30.0f, 5.0f, 60.0f, 25.0f, 1,
			new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 0.0f, -35.0f, 2) }));
		shapes.add(new CompositeShape(450, 300, Shape.diodeVertical, "D2", -40.0f, -45.0f, 0.0f, -75.0f, 2,
			new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 10.0f, -45.0f) }));
		shapes.add(new CompositeShape(225, 350, Shape.diode, "D3", -35.0f, 10.0f, 0.0f, 50.0f, 2));
		shapes.add(new CompositeShape(475, 350, Shape.inductorHorizontal, "L1", 0.0f, 25.0f, 30.0f, 25.0f,
			new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0.0f, -25.0f), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0.0f, -45.0f) }));
		shapes.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin", -40.0f, 0.0f, 10.0f, 0.0f,
			new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -60.0f) }));
		shapes.add(new CompositeShape(600, 325, Shape.capacitorVertical, "Cout", -50.0f, 0.0f, 10.0f, 0.0f,
			new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -60.0f) }));
		shapes.add(new CompositeShape(600, 250, Shape.resistorVertical, "ESRcout", 20.0f, -20.0f, 20.0f, -40.0f));
		Shape[] transformerShapes = Shape.copyShapes(Shape.transformer);
		Shape.translateShapes(transformerShapes, 0, 0);
		Shape.translateShapes(transformerShapes, 0, 0);
		shapes.add(new CompositeShape(350, 250, transformerShapes, "T1", -35.0f, -25.0f, -60.0f, 25.0f, 1));
		shapes.add(new TextLabel(290, 255, TheApp.loadString(R.string.PwrSchTrPr), 1));
		shapes.add(new TextLabel(290, 310, TheApp.loadString(R.string.PwrSchTrDemag), 1));
		shapes.add(new TextLabel(360, 275, TheApp.loadString(R.string.PwrSchTrSec)));
		shapes.add(new CompositeShape(50, 225, Shape.ground));
		shapes.add(new CompositeShape(200, 350, Shape.ground));
		shapes.add(new CompositeShape(275, 150, Shape.ground));
		shapes.add(new CompositeShape(600, 175, Shape.voltageSymbol));
		shapes.add(new Line(new float[] { 0, 275 }, new float[] { 300, 300 }));
		shapes.add(new Line(new float[] { 450, 450 }, new float[] { 325, 350 }));
		shapes.add(new Line(new float[] { 600, 700 }, new float[] { 350, 350 }));
		shapes.add(new Line(new float[] { 375, 575, 575, 600 }, new float[] { 250, 250, 175, 175 }));
		shapes.add(new Junction(50, 300));
		shapes.add(new Junction(450, 250));
		shapes.add(new Junction(450, 350));
		shapes.add(new Junction(600, 175));
		shapes.add(new Junction(600, 350));
		return shapes;
	}

	private double coutRippleReactance()
	{
		return 1.0 / (2.0 * Math.PI * fsw * coutValue);
	}

	/**
	 * Discontinuous-conduction control-to-output model with a three-pole denominator and the ESR
	 * zero. op.limit and op.threshold come from the operating point.
	 */
	private Complex[] dcmImpedances(double[] freqs, Complex[] out, OperatingPoint op)
	{
		// iLoad divides the on-time inductor voltage at vinMin by L1·effRia, where effRia =
		// op.limit·turnsRatio. term1Dc combines it with secondaryRatio and the vinMin duty.
		double vin = vinMin, iloadScale = op.limit;
		double effRia = iloadScale * turnsRatio;
		double iLoad = (vin / turnsRatio - vout - diodeDrop) / (l1Inductance * effRia);
		double dc = dutyCycle(vin);
		// pole is the ESR zero in rad/s, applied as the numerator factor passed as (1, ω/pole).
		double pole = 1.0 / (coutValue * esrCout);
		double r1 = vout / iout;
		double inductorPiSq = l1Inductance * Math.PI * Math.PI;
		double term2 = 1.0 / (inductorPiSq * fsw * fsw);
		double term1Dc = (1.0 - dc) * secondaryRatio(op) / iLoad + 0.5 - dc;
		double term1 = term1Dc / (fsw * l1Inductance);
		double gain = effRia * r1;
		// These are the coefficients of a0 + a1·s + a2·s² + a3·s³. At s = jω they split into a
		// real part a0 − a2·ω² and an imaginary part a1·ω − a3·ω³, which is what the loop passes
		// to divide.
		double denominator0 = term1 * r1 + 1.0;
		double denominatorOmega = coutValue * r1 + term2 * r1 + term1 * l1Inductance;
		double denominatorOmega2 = term1 * coutValue * l1Inductance * r1 + term2 * l1Inductance;
		double denominatorOmega3 = term2 * coutValue * l1Inductance * r1;
		double two_pi = 2.0 * Math.PI;
		for (int i = 0; i < freqs.length; ++i)
		{
			double omg = freqs[i] * two_pi;
			double omg2 = omg * omg;
			out[i] = (new Complex(gain, 0)).multiply(1.0, omg / pole)
					.divide(denominator0 - omg2 * denominatorOmega2,
							omg * denominatorOmega - omg * omg2 * denominatorOmega3);
		}
		return out;
	}

	private double dutyCycle(double vin)
	{
		// The ideal CCM duty, turnsRatio·(vout + diodeDrop)/vin: 0.45 at 20 V and 0.25 at 36 V
		// with the defaults.
		return turnsRatio * (vout + diodeDrop) / vin;
	}

	private double secondaryRatio(OperatingPoint op)
	{
		// Shared by dcmImpedances, getInitialValues and getUnit, so all three use the same
		// op.threshold and op.limit scaling.
		return (op.threshold * vout) / (op.limit * turnsRatio * l1Inductance);
	}

	private double maxDrainVoltage()
	{
		// Equals 2·vinMax + diodeDrop, 72.05 V at the defaults.
		return vinMax + vinMax + diodeDrop;
	}

	private double reverseVoltageD2()
	{
		// Equals vinMax / turnsRatio, about 48.2 V at the defaults.
		return vinMax / turnsRatio;
	}

	private double reverseVoltageD1()
	{
		// Equals (vinMax + diodeDrop) / turnsRatio, about 48.3 V at the defaults; listProperties
		// shows it as D1's reverse voltage.
		return (vinMax + diodeDrop) / turnsRatio;
	}

	private double qMaxVoltage()
	{
		// Equals 2·vinMax; listProperties uses it as D3's reverse voltage.
		return vinMax + vinMax;
	}

	private double minLoadResistance()
	{
		// This is the load at which the vinMax ripple equals twice the load current, the CCM
		// boundary that computeStage tests. The defaults give about 24 Ω, or 0.5 A, half of the 1
		// A ripple. The denominator reaches zero or below once turnsRatio·(vout + diodeDrop) ≥
		// vinMax.
		double r1 = vinMax;
		double rbase = 2.0 * fsw * vout * l1Inductance * r1;
		double denom = (vout + diodeDrop) * (r1 - (vout + diodeDrop) * turnsRatio);
		return rbase / denom;
	}

	private double outputPower()
	{
		return vout * iout;
	}

	@Override
	public final Complex[] solveStep(OperatingPoint operatingPoint, double[] freqs, Complex[] out)
	{
		// op.enabled selects the CCM model; otherwise the DCM model is used. Both write into out
		// and return it.
		return operatingPoint.enabled ? ccmImpedances(freqs, out, operatingPoint) : dcmImpedances(freqs, out, operatingPoint);
	}

	@Override
	public final String[] getNodeNames(OperatingPoint operatingPoint)
	{
		return new String[] {"Fz.esr"};
	}

	@Override
	public final Characteristics getComponent(OperatingPoint operatingPoint)
	{
		// Evaluates the response at fsw/12 and inverts its magnitude. resistance is three quarters
		// of the first value from getInitialValues. Only when op.enabled is the second pair
		// passed, with 0.5·fsw.
		double nowSampleStep = nowSampleStep();
		double z = 1.0 / solveStep(operatingPoint, new double[] {nowSampleStep}, new Complex[1])[0].abs();
		double resistance = getInitialValues(operatingPoint)[0] * 0.75;
		return operatingPoint.enabled ? new Characteristics(nowSampleStep, z, resistance, 0.25 * fsw, resistance, 0.5 * fsw) : new Characteristics(nowSampleStep, z, resistance, 0.25 * fsw);
	}

	@Override
	public final String getUnit(OperatingPoint operatingPoint)
	{
		// The enabled variant shows op.scale. The other variant shows op.limit, op.threshold as a
		// percent, and secondaryRatio.
		if (operatingPoint.enabled)
			return TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.loadString(R.string.PwrLblCCM),
					UnitFormatter.formatVolt(vinMin), UnitFormatter.formatAmpere(iout),
					UnitFormatter.formatVolt(operatingPoint.scale));
		return TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.loadString(R.string.PwrLblCCM),
				UnitFormatter.formatVolt(vinMin), UnitFormatter.formatAmpere(iout), UnitFormatter.formatAmpere(operatingPoint.limit),
				UnitFormatter.formatPercentPlain(operatingPoint.threshold * 100.0), UnitFormatter.formatVolt(secondaryRatio(operatingPoint)));
	}

	@Override
	public final double getMinimum()
	{
		return iout;
	}

	@Override
	public final Component findProperty(String name, boolean flag)
	{
		// Builds an entry for each name that setSweep handles, plus Q1, which setSweep ignores;
		// any other name gives null. The values are whatever the last computeAll or setSweep left.
		switch (name)
		{
			case "Q1" :
			{
				return new Component(this, name, -48, TheApp.loadString(R.string.LblFETn))
						.addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(maxDrainVoltage()))
						.addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(qIrmsMax))
						.addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(qIpeak))
						.addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS),
								UnitFormatter.formatAmpere(qRippleMax));
			}
			case "D1" :
			case "D2" :
			{
				return new Component(this, name, -11, diodeDrop, diodeDrop);
			}
			case "L1" :
			{
				return new Component(this, name, 8, l1Min, l1Inductance);
			}
			case "Cout" :
			{
				return new Component(this, name, 5, coutValue, coutValue);
			}
			case "Cin" :
			{
				return new Component(this, name, 5, cinValue, cinValue);
			}
			case "ESRcout" :
			{
				return new Component(this, name, 1, esrCout, esrCout);
			}
			case "Ri" :
			{
				return new Component(this, name, -11, riMax, riMax);
			}
			case "Ro" :
			{
				return new Component(this, name, -11, roMax, roMax);
			}
			case "T1" :
			{
				return new Component(this, name, 8, t1Lp, t1Ls);
			}
			case "TR" :
			{
				return new Component(this, name, -40, turnsMax, turnsRatio);
			}
			case "Zc" :
			case "Vu" :
			{
				return new Component(this, name, TheApp.loadString(R.string.PwrLblFc), -18,
						zcTarget, zcTarget);
			}
		}
		return null;
	}

	@Override
	public final ArrayList listProperties(boolean flag)
	{
		ArrayList arrayList = new ArrayList();
		// Every entry reads the maxima from recalculate, so computeAll must have run first. Each
		// label joins a voltage, an average or RMS current, and a peak current.
		double q1Max = maxDrainVoltage();
		String q1Label = UnitFormatter.formatVolt(q1Max) + "/" + UnitFormatter.formatAmpere(qIrmsMax)
				+ "/" + UnitFormatter.formatAmpere(qIpeak);
		arrayList.add(new Component(this, "Q1", 46, q1Label)
				.addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(q1Max))
				.addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(qIrmsMax))
				.addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(qIpeak))
				.addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS),
						UnitFormatter.formatAmpere(qRippleMax)));
		double d1Max = reverseVoltageD1();
		String d1Label = UnitFormatter.formatVolt(d1Max) + "/" + UnitFormatter.formatAmpere(d1Iavg)
				+ "/" + UnitFormatter.formatAmpere(d1Ipeak);
		arrayList.add(new Component(this, "D1", 43, d1Label)
				.addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeDrop))
				.addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(d1Max))
				.addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(d1Iavg))
				.addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(d2Irms))
				.addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(d1Ipeak))
				.addDetail(TheApp.loadString(R.string.ICPwrDissipation),
						UnitFormatter.formatWatt(d1Power)));
		double d2Max = reverseVoltageD2();
		String d2Label = UnitFormatter.formatVolt(d2Max) + "/" + UnitFormatter.formatAmpere(d2Iavg)
				+ "/" + UnitFormatter.formatAmpere(d2Ipeak);
		arrayList.add(new Component(this, "D2", 43, d2Label)
				.addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeDrop))
				.addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(d2Max))
				.addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(d2Iavg))
				.addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(d2IrmsB))
				.addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(d2Ipeak))
				.addDetail(TheApp.loadString(R.string.ICPwrDissipation),
						UnitFormatter.formatWatt(d2Power)));
		double d3Max = qMaxVoltage();
		String d3Label = UnitFormatter.formatVolt(d3Max) + "/" + UnitFormatter.formatAmpere(d3Iavg)
				+ "/" + UnitFormatter.formatAmpere(d3Ipeak);
		arrayList.add(new Component(this, "D3", 43, d3Label)
				.addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeDrop))
				.addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(d3Max))
				.addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(d3Iavg))
				.addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(d3Irms))
				.addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(d3Ipeak))
				.addDetail(TheApp.loadString(R.string.ICPwrDissipation),
						UnitFormatter.formatWatt(d3Power)));
		// The Cin maximum voltage adds half of riMax to vinMax. The Cout entry below likewise adds
		// half of roMax to vout.
		arrayList.add(new Component(this, "Cin", 5, cinValue, cinValue)
				.addDetail(TheApp.loadString(R.string.ICVmax),
						UnitFormatter.formatVolt(vinMax + riMax * 0.5))
				.addDetail(TheApp.loadString(R.string.ICRippleCurrent),
						UnitFormatter.formatAmpere(cinRipple))
				.addDetail(TheApp.loadString(R.string.ICEsr),
						UnitFormatter.formatResistance(timeConstant())));
		arrayList.add(new Component(this, "Cout", 5, coutValue, coutValue)
				.addDetail(TheApp.loadString(R.string.ICVmax),
						UnitFormatter.formatVolt(vout + roMax * 0.5))
				.addDetail(TheApp.loadString(R.string.ICRippleCurrent),
						UnitFormatter.formatAmpere(coutRipple))
				.addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(esrCout)));
		// The winding ratios are shown as turnsRatio:1 and 1:1. The secondary inductance is t1Ls /
		// turnsRatio² from reflectedInductance.
		arrayList.add(new Component(this, "T1", 8, t1Lp, t1Ls)
				.addDetail(TheApp.loadString(R.string.ICLratios),
						UnitFormatter.formatScientific(turnsRatio) + ":1, 1:1")
				.addDetail(TheApp.loadString(R.string.ICLwp),
						UnitFormatter.formatHenryNoSpace(t1Ls))
				.addDetail(TheApp.loadString(R.string.ICIrmsWp), UnitFormatter.formatAmpere(qIrmsMax))
				.addDetail(TheApp.loadString(R.string.ICIpeakWp),
						UnitFormatter.formatAmpere(qIpeak))
				.addDetail(TheApp.loadString(R.string.ICLws),
						UnitFormatter.formatHenryNoSpace(reflectedInductance()))
				.addDetail(TheApp.loadString(R.string.ICIrmsWs), UnitFormatter.formatAmpere(d2Irms))
				.addDetail(TheApp.loadString(R.string.ICIpeakWs), UnitFormatter.formatAmpere(d1Ipeak))
				.addDetail(TheApp.loadString(R.string.ICIrmsWdemag),
						UnitFormatter.formatAmpere(d3Irms))
				.addDetail(TheApp.loadString(R.string.ICIpeakWdemag),
						UnitFormatter.formatAmpere(d3Ipeak)));
		arrayList.add(
				new Component(this, "TR", -49, TheApp.formatString(R.string.PwrConvSchInTurnRatio1,
						UnitFormatter.formatScientific(turnsRatio))));
		arrayList.add(new Component(this, "L1", 8, l1Min, l1Inductance)
				.addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(qIrms))
				.addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(d1Ipeak)));
		arrayList.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(vinMin) + "…"
				+ UnitFormatter.formatVolt(vinMax)));
		// Each stage's input power is divided by its own voltage, so the first figure belongs to
		// vinMin.
		arrayList.add(new Component(this, "Ii", -49, UnitFormatter.formatAmpere(inputPowerAtVinMin / vinMin) + "…"
				+ UnitFormatter.formatAmpere(inputPowerAtVinMax / vinMax)));
		arrayList.add(new Component(this, "Pi", -49,
				UnitFormatter.formatWatt(inputPowerAtVinMin) + "…" + UnitFormatter.formatWatt(inputPowerAtVinMax)));
		arrayList.add(new Component(this, "Ri", -49,
				TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(riMax))));
		arrayList
				.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(vout)));
		arrayList.add(new Component(this, "Io", -49, UnitFormatter.formatAmpere(iout)));
		arrayList.add(
				new Component(this, "Po", -49, UnitFormatter.formatWatt(outputPower())));
		arrayList.add(new Component(this, "Ro", -49, TheApp
				.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(roMax))));
		String zcFrequency = UnitFormatter.formatHertz(zcTarget);
		// Zc and Vu evaluate FeedbackTuner at zcTarget with the current Cout and esrCout.
		arrayList.add(new Component(this, "Zc", -49, String.format("%s @ %s",
				UnitFormatter.formatResistance(
						FeedbackTuner.outputImpedance(zcTarget, coutValue, esrCout)),
				zcFrequency)));
		arrayList.add(new Component(this, "Vu", -49,
				TheApp.formatString(R.string.PwrConvSchVu3,
						UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(zcTarget,
								iout, coutValue, esrCout)),
						UnitFormatter.formatAmpere(iout), zcFrequency)));
		arrayList.add(new Component(this, "Fsw", -49,
				TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw))));
		arrayList.add(new Component(this, "T", -49, TheApp
				.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / fsw))));
		// Dmin comes from vinMax and Dmax from vinMin, because the duty falls as vin rises. Each
		// entry also shows the on and off times per period.
		double dutymin = dutyCycle(vinMax);
		arrayList.add(new Component(this, "Dmin", -49,
				TheApp.formatString(R.string.PwrConvSchDCmin3,
						UnitFormatter.formatPercentPlain(dutymin * 100.0),
						UnitFormatter.formatSeconds(dutymin / fsw),
						UnitFormatter.formatSeconds((1.0 - dutymin) / fsw))));
		double dutymax = dutyCycle(vinMin);
		arrayList.add(new Component(this, "Dmax", -49,
				TheApp.formatString(R.string.PwrConvSchDCmax3,
						UnitFormatter.formatPercentPlain(100.0 * dutymax),
						UnitFormatter.formatSeconds(dutymax / fsw),
						UnitFormatter.formatSeconds((1.0 - dutymax) / fsw))));
		// Shows the inductor ripple at each input limit, in amperes and as a percent of iout.
		arrayList.add(new Component(this, "Ir", -49,
				TheApp.formatString(R.string.PwrConvSchIripple4,
						UnitFormatter.formatAmpere(rippleAtVinMin),
						UnitFormatter.formatAmpere(rippleAtVinMax),
						UnitFormatter.formatPercentPlain(ripplePercentAtVinMin),
						UnitFormatter.formatPercentPlain(ripplePercentAtVinMax))));
		arrayList.add(new Component(this, "Im", -49,
				TheApp.formatString(R.string.PwrConvSchMaxImag2, UnitFormatter.formatAmpere(magPeakMax),
						UnitFormatter.formatPercentPlain(maxImag))));
		return arrayList;
	}

	@Override
	public final float[][] getPoints()
	{
		return new float[][] { { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } };
	}

	@Override
	public final ArrayList listElements(boolean flag)
	{
		ArrayList<StringPair> arrayList = new ArrayList<StringPair>();
		// Lists the duty range and the minimum load for CCM at vinMax. The second figure is the
		// matching load current vout / R, 0.5 A with the defaults.
		double dutymin = dutyCycle(vinMax);
		double dutymax = dutyCycle(vinMin);
		arrayList.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty),
				TheApp.formatString(R.string.PwrConvDutyParam2,
						UnitFormatter.formatScientific(dutymin),
						UnitFormatter.formatScientific(dutymax))));
		double minimumLoadResistance = minLoadResistance();
		arrayList.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad),
				UnitFormatter.formatResistance(minimumLoadResistance) + " / "
						+ UnitFormatter.formatAmpere(vout / minimumLoadResistance)));
		return arrayList;
	}

	@Override
	public final ArrayList listChildren(boolean flag)
	{
		// Decorates a fresh schematic. Each TextLabel text is the name of a Component that
		// listProperties builds.
		ArrayList arrayList = createSchematic();
		FeedbackTuner.plotNarrowVoltageDrop(arrayList, 300, 175);
		FeedbackTuner.plotNarrowVoltageDrop(arrayList, 375, 400);
		FeedbackTuner.plotPulses(arrayList, 425, 175);
		arrayList.add(new Line(Shape.colorFrame, new float[] { 650, 700 }, new float[] { 40, 40 }));
		arrayList.add(new Line(Shape.colorFrame, new float[] { 650, 700 }, new float[] { 15, 15 }));
		FeedbackTuner.plotSettling(arrayList, 575, 15);
		arrayList.add(new Line(Shape.colorTertiary, 0.1f,
				new float[] { 315, 315, 495, 495, 315 }, new float[] { 125, 165, 165, 125, 125 }));
		arrayList.add(new TextLabel("TR", 325, 135));
		arrayList.add(new TextLabel("Vi", 0, 350));
		arrayList.add(new TextLabel("Ii", 0, 330));
		arrayList.add(new TextLabel("Pi", 0, 310));
		arrayList.add(new TextLabel("Ri", 0, 150));
		arrayList.add(new TextLabel("Vo", 600, 400));
		arrayList.add(new TextLabel("Io", 600, 380));
		arrayList.add(new TextLabel("Po", 600, 360));
		arrayList.add(new TextLabel("Vu", 700, 100, 1));
		arrayList.add(new TextLabel("Zc", 700, 75, 1));
		arrayList.add(new TextLabel("Ro", 700, 50, 1));
		arrayList.add(new TextLabel("Fsw", 50, 110));
		arrayList.add(new TextLabel("T", 50, 85));
		arrayList.add(new TextLabel("Dmin", 50, 50));
		arrayList.add(new TextLabel("Dmax", 50, 25));
		arrayList.add(new TextLabel("Ir", 50, -0.0f));
		arrayList.add(new TextLabel("Im", 50, -25));
		return arrayList;
	}

	@Override
	public final void computeAll(double[] first, double[] second, double[] third)
	{
		// turnsMax puts the duty at vinMin exactly at the DC limit: 0.45·20 V / 12.05 V ≈ 0.747
		// with the defaults. Resetting turnsRatio here discards any earlier TR override.
		turnsMax = dcRatio * vinMin / (vout + diodeDrop);
		turnsRatio = turnsMax;
		// The primary inductance makes the magnetizing peak dImag of the reflected load:
		// 12.05·0.558/(0.1·200 kHz·5 A) ≈ 67.2 µH. t1Ls starts equal to it, and setSweep T1
		// accepts only values of at least t1Lp.
		double primaryInductance = (vout + diodeDrop) * turnsMax * turnsMax / (dImagRatio * fsw * iout);
		t1Lp = primaryInductance;
		t1Ls = primaryInductance;
		double rippleRatio = dImaxRatio;
		double offset = vinMax;
		// L1 gives a ripple of dImax·iout at vinMax: 12.05·(36 − 9)/(200 kHz·0.2·5·36) ≈ 45.2 µH
		// for 1 A of ripple.
		double inductance = (vout + diodeDrop) * (vinMax - turnsMax * (vout + diodeDrop)) / (fsw * rippleRatio * iout * offset);
		l1Min = inductance;
		l1Inductance = inductance;
		recalculate();
		// zcTarget is set after recalculate and overwrites any earlier Zc or Vu override.
		zcTarget = nowSampleStep();
	}

	@Override
	public final String[] getNames()
	{
		return new String[] {"Q1", "D1", "D2", "D3", "L1", trPrLabel, trSecLabel, trDmLabel, "Cout", "Cin"};
	}

	@Override
	public final void setValue(String name, double value) throws CalcException
	{
		throw new CalcException();
	}

	@Override
	public final String[] getValueLabels(OperatingPoint operatingPoint)
	{
		return operatingPoint.enabled ? new String[]{"Fdp"} : new String[]{"Fp"};
	}

	@Override
	public final void setSweep(String name, double value, double[] first, double[] second, double[] third) throws CalcException
	{
		// Zero and negative values are rejected for every name. Cases that return change only the
		// named value and its partner. Cases that break (L1, T1, TR) fall through to recalculate,
		// which re-derives the stresses, Cin, Cout and the ESR.
		if (value <= 0.0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		switch (name)
		{
			case "ESRcout" :
			{
				esrCout = value;
				return;
			}
			case "D1" :
			case "D2" :
			{
				// The drop must stay below 3 V. Changing it reruns computeAll, which resets the
				// turns ratio, inductances, Cin, Cout and zcTarget.
				if (value >= 3)
					throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(3.0)));
				this.diodeDrop = value;
				computeAll(first, second, third);
				return;
			}
			case "L1" :
			{
				if (value < l1Min)
					throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(l1Min)));
				l1Inductance = value;
				break;
			}
			case "Ri" :
			{
				// Ri must stay below half of vinMin. Cin is resized from the stored peak switch
				// current without running a new stage.
				if (value >= vinMin * 0.5)
					throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vinMin * 0.5)));
				riMax = value;
				cinValue = qIpeak / (2.0 * value * fsw);
				return;
			}
			case "T1" :
			{
				if (value < t1Lp)
					throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(t1Lp)));
				t1Ls = value;
				break;
			}
			case "Ro" :
			{
				// Ro must stay below half of vout. Cout and esrCout are recomputed from the stored
				// vinMax ripple without running a new stage.
				if (value >= vout * 0.5)
					throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vout * 0.5)));
				roMax = value;
				coutValue = rippleAtVinMax / (8.0 * fsw * value);
				esrCout = coutRippleReactance();
				return;
			}
			case "TR" :
			{
				// The ratio is allowed between half of turnsMax and turnsMax. t1Lp and l1Min are
				// rescaled to the new ratio, while t1Ls and l1Inductance keep their values.
				double maxTurns = turnsMax;
				if (value < maxTurns * 0.5)
					throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatScientific(turnsMax * 0.5)));
				if (value > maxTurns)
					throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatScientific(turnsMax)));
				turnsRatio = value;
				t1Lp = (vout + diodeDrop) * value * value / (dImagRatio * fsw * iout);
				l1Min = (vout + diodeDrop) * (vinMax - value * (vout + diodeDrop)) / (fsw * dImaxRatio * iout * vinMax);
				break;
			}
			case "Zc" :
			case "Vu" :
			{
				zcTarget = value;
				return;
			}
			case "Cin" :
			{
				// Cin and Ri trade inversely: setting one solves the Cin formula from recalculate
				// for the other.
				cinValue = value;
				riMax = qIpeak / (2.0 * value * fsw);
				return;
			}
			case "Cout" :
			{
				// Cout and Ro trade the same way. esrCout keeps its earlier value here.
				coutValue = value;
				roMax = rippleAtVinMax / (8.0 * fsw * value);
				return;
			}
			default :
			{
				return;
			}
		}
		recalculate();
	}

	@Override
	public final void sweepAll(double[] first, double[] second, double[] third)
	{
	}

	@Override
	public final void loadProperties(ParamMap paramMap) throws CalcException
	{
		vinMin = paramMap.getDouble("Vinmin");
		vinMax = paramMap.getDouble("Vinmax");
		vout = paramMap.getDouble("Vout");
		iout = paramMap.getDouble("Iout");
		// Percent entries become fractions, and Fsw is given in kHz.
		dImagRatio = paramMap.getDouble("dImag") / 100.0;
		dImaxRatio = paramMap.getDouble("dImax") / 100.0;
		dcRatio = paramMap.getDouble("DC") / 100.0;
		fsw = paramMap.getDouble("Fsw") * 1000.0;
		// A forward drop gets a default only while none is set, so a value set through setSweep
		// survives reloading. Loads of 3 A or more default to 0.05 V instead of 0.5 V.
		if (diodeDrop <= 0)
		{
			diodeDrop = 0.5;
			if (iout >= 3)
			{
				diodeDrop = 0.05;
			}
		}
		double vinLow = vinMin;
		// Ripple defaults to 1 % of the voltage, using the lower input voltage even before the swap
		// below.
		riMax = Math.min(vinLow, vinMax) * 0.01;
		// Defaults to 1 % of vout, 0.12 V for a 12 V output.
		roMax = vout * 0.01;
		double vinHigh = vinMax;
		// Swaps the input limits if they were entered in reverse, so vinMin ≤ vinMax for
		// everything that follows.
		if (vinLow > vinHigh)
		{
			vinMin = vinHigh;
			vinMax = vinLow;
		}
	}

	@Override
	public final double getStep()
	{
		return vinMin;
	}

	@Override
	public final double[] getInitialValues(OperatingPoint operatingPoint)
	{
		// For CCM this is the L1–Cout resonance 1/(2π√(L·C)), about 10.4 kHz for 45.2 µH and 5.2
		// µF.
		if (operatingPoint.enabled)
		{
			return new double[] { 1.0 / (Math.sqrt(l1Inductance * coutValue) * 2.0 * Math.PI) };
		}
		// The DCM branch uses the same coefficients as dcmImpedances and returns a0/(2π·a1), the
		// first-order corner of that denominator.
		double vin = vinMin, iloadScale = operatingPoint.limit;
		double effRia = iloadScale * turnsRatio;
		double ilDcm = (vin / turnsRatio - vout - diodeDrop) / (effRia * l1Inductance);
		double duty = dutyCycle(vin);
		double loadResistance = vout / iout;
		double inductorPiSq = l1Inductance * 3.141592653589793 * 3.141592653589793;
		double term2 = 1.0 / (inductorPiSq * fsw * fsw);
		double term1Dc = (1.0 - duty) * secondaryRatio(operatingPoint) / ilDcm + 0.5 - duty;
		double term1 = term1Dc / (fsw * l1Inductance);
		double loopTerm = coutValue * loadResistance + term2 * loadResistance + term1 * l1Inductance;
		return new double[] { 1.0 / (loopTerm * 2.0 * Math.PI / (term1 * loadResistance + 1.0)) };
	}

	@Override
	public final WaveformStats createParameter(String name, double d, double d2)
	{
		// Runs one stage at vin d and load d2 first. This overwrites the per-stage fields but not
		// the maxima, so the waveforms show that operating point.
		computeStage(d, d2);
		switch (name)
		{
			case "Q1" :
			{
				return q1Data(d);
			}
			case "D1" :
			{
				return d1Data(d);
			}
			case "D2" :
			{
				return d2Data(d);
			}
			case "D3" :
			{
				return d3Data(d);
			}
			case "L1" :
			{
				return l1Data(d);
			}
			case "Cin" :
			{
				return cinData(d);
			}
			case "Cout" :
			{
				return coutData();
			}
		}
		// The winding names are strings loaded at runtime, so they cannot be switch labels and are
		// matched with equals. Any other name yields an empty WaveformStats.
		if (trPrLabel.equals(name))
		{
			return trPrData(d);
		}
		if (trSecLabel.equals(name))
		{
			return trSecData(d);
		}
		if (trDmLabel.equals(name))
		{
			return trDmData(d);
		}
		return new WaveformStats();
	}

	@Override
	public final double[] getLimits(OperatingPoint operatingPoint)
	{
		// The Cout ESR zero frequency. When esrCout comes from coutRippleReactance it equals fsw,
		// since 1/(2π·C·1/(2π·fsw·C)) = fsw.
		return new double[] { 1.0 / (coutValue * 2.0 * Math.PI * esrCout) };
	}

	@Override
	public final double getMaximum()
	{
		return vinMax;
	}

	@Override
	public final double getNominal()
	{
		// One percent of the load current, 0.05 A at 5 A.
		return iout * 0.01;
	}

}
