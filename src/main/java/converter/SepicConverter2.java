/*
 * Designs a SEPIC DC-DC converter around a switch controller chosen from a parts list, with either
 * coupled or two separate inductors. loadProperties must run first: it reads and checks the user
 * inputs, loads the controller spec into tuneParams and picks the switching frequency. computeAll
 * then runs the feedback search from the superclass, checks duty limits, picks an inductance
 * inside the range allowed by the ripple ratios, derives the capacitor minimums and snaps them up
 * to standard series values. setSweep and sweepAll change one chosen part and update only the
 * values that depend on it. The results are kept in shared fields, which listProperties and
 * listElements read for display, and the coupled flag picks which of two schematic layouts
 * listChildren returns.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Solver for the SEPIC converter.
 */
final class SepicConverter2 extends FeedbackTuner {

	/** Filename for switch specs. */
	static private final String SwitchList = "boost_sepic_sw.txt";

	/** Names of inductor coupling values. */
	private enum InductorCoupling {
		/**
		 * The enum constant itself, not its label, is stored as the "L" default and later compared
		 * by identity in loadProperties.
		 */
		Coupled(R.string.PwrConvInSepicCoupled),
		/**
		 * Selects the two-inductor layout and a plain factor of 2 when inductance is scaled
		 * between one winding and the total.
		 */
		Uncoupled(R.string.PwrConvInSepicUncoupledEq);

		private final String label;

		/** Constructor. */
		private InductorCoupling(final int resId) {
			// Read once, when the enum class is first initialized; toString returns this cached
			// text.
			label = TheApp.loadString(resId);
		}

		/** Returns the coupling name. */
		@Override
		public final String toString() {
			return label;
		}
	}

	/** Coupled or uncoupled. */
	private boolean coupled = true;

	/** Coupling coefficient. */
	private double couplingCoefficient = 0.99;

	/** The diode turn-on voltage. */
	private double diodeVf = 0.5;

	/** Minimum inductance. */
	private double ilMin = -1;

	/** Maximum inductance. */
	private double ilMax = -1;

	/** Minimum coupling capacitor value. */
	private double minCapacitance = -1;

	/** Coupling capacitor peak voltage. */
	private double switchVoltage = 0;

	/** Selected inductance. */
	private double inductorCurrent = -1;

	/** Selected coupling capacitor value. */
	private double capacitance = -1;

	/**
	 * The property keys registered here ("IC", "L", "Vinmin", ...) are the same keys
	 * loadProperties reads back, so a key renamed in one place must be renamed in both.
	 */
	SepicConverter2(final int pt) {
		super(ConverterType.SepicConv, pt);
		final AbstractMap props = getPropertySet();
		// list[0] becomes the default controller, so findParts must return at least one entry or
		// the next statement throws ArrayIndexOutOfBoundsException.
		final String[] list = SwitchSpec.findParts(SwitchList, true, false,
				0, 0, 0, 0, 0);
		props.put("IC", new Message(5,
				R.string.PwrInIC, list[0], list));
		props.put("L", new Message(5,
				R.string.PwrConvInSepicL, InductorCoupling.Coupled,
				InductorCoupling.values()));
		// Defaults are an 8 V to 10 V input and a 5 V output.
		props.put("Vinmin", new Message(3,
				R.string.PwrInVinMin, "8", 0.1, 10e3));
		props.put("Vinmax", new Message(3,
				R.string.PwrInVinMax, "10", 0.1, 10e3));
		props.put("Vout", new Message(3,
				R.string.PwrInVout, "5", 0.1, 10e3));
		// The default is a text string, not a number; loadProperties reads "Iout" with a fallback
		// of -1, and a negative vLimitLow skips the current clamp in solveInductorCurrent.
		props.put("Iout", new Message(3,
				R.string.PwrInIout, TheApp.loadString(R.string.WzdInMax),
				0.001, 100));
		// Like "Iout", the default is text; the -1 fallback times 1000 is negative, so
		// loadProperties takes its automatic frequency branch.
		props.put("Fsw", new Message(3,
				R.string.PwrConvInFswK, TheApp.loadString(R.string.WzdInAuto),
				10, 10e3));
		// Both ripple settings are percentages, which loadProperties divides by 100, so the
		// defaults 6 and 33 become ratios of 0.06 and 0.33.
		props.put("dImin", new Message(3,
				R.string.PwrConvInDImin, "6", 1, 100));
		props.put("dImax", new Message(3,
				R.string.PwrConvInDImax, "33", 1, 100));
	}

	/** Computes the allowed inductance range and selects a standard value. */
	private void solveInductorCurrent(final double[] inductors) {
		// The test !(seg > 0) also catches NaN as well as zero or negative values, so any of these
		// falls back to 0.87.
		double seg = tuneParams.efficiency;
		if (!(seg > 0)) {
			// Use nominal estimate if not specified
			seg = 0.87 ;
		}
		// Ripple current is taken as a fraction of ilim, which starts at the controller's switch
		// current limit.
		double ilim = tuneParams.iSwitch;
		final double maxDuty = dutyCycle(vinMin);
		// If a maximum output current was given, ilim is lowered to the input current that output
		// needs: with vLimitLow 1, efficiency 0.87 and duty 0.4, that is 1 / (0.87 * 0.6) = 1.92.
		if (vLimitLow > 0) {
			ilim = Math.min(ilim, vLimitLow / (seg * (1 - maxDuty)));
		}
		// Each bound has the form L = V * D / (f * ripple), where the smaller ripple ratio gives
		// the larger inductance. Example: vinMin 8, switchDrop 0.2, Vout 5 and Vf 0.5 give D =
		// 0.4135 and denom1 = 3.226; at 500 kHz with ilim 2, ilMax0 = 3.226 / 60000 = 53.8 uH.
		final double denom1 = maxDuty * (vinMin - tuneParams.switchDrop);
		double ilMax0 = denom1 / (spikeLimitV * minRippleRatio * ilim);
		// The second term has a positive numerator only when the duty is above 0.5, so below that
		// the lower bound comes from maxRippleRatio alone: 3.226 / 330000 = 9.77 uH for the
		// example.
		double ilMin0 = Math.max(denom1 / (spikeLimitV * maxRippleRatio * ilim),
				(2 * maxDuty - 1) * (vinMin - tuneParams.switchDrop) /
				(spikeLimitV * 0.56 * ilim * (1 - maxDuty)));

		// The same bounds are computed at vinMax and intersected, so the chosen inductance meets
		// the ripple limits at both ends of the input range.
		final double minDuty = dutyCycle(vinMax);
		final double denom2 = minDuty * (vinMax - tuneParams.switchDrop);
		ilMax0 = Math.min(ilMax0, denom2 / (spikeLimitV * minRippleRatio * ilim));
		ilMin0 = Math.max(ilMin0,
				Math.max(denom2 / (spikeLimitV * maxRippleRatio * ilim),
				(2 * minDuty - 1) * (vinMax - tuneParams.switchDrop) /
				(spikeLimitV * 0.56 * ilim * (1 - minDuty))));

		// An empty range leaves -1 in all three results; computeAll then passes -1 to
		// updateInductorValues, which takes its zero-or-negative branch.
		if (ilMin0 > ilMax0) {
			// Unachievable ripple ratio
			inductorCurrent = -1;
			ilMin = -1;
			ilMax = -1;
			return;
		}

		// Converts the per-winding bound to the total value: times (2 - k) when coupled (1.01 at k
		// = 0.99, so 9.77 uH becomes 9.87 uH), times 2 when uncoupled.
		ilMin = ilMin0 * (coupled ? (2 - couplingCoefficient) : 2);
		ilMax = ilMax0 * (coupled ? (2 - couplingCoefficient) : 2);
		// Rounds the middle of the range to the nearest series value, then clamps it into [ilMin,
		// ilMax], so a rounded value can't leave the range; a clamped result can equal a bound
		// that is not itself a series value.
		inductorCurrent = Math.max(
				Math.min(ESeries.roundToNearest((ilMin + ilMax) * 0.5,
				inductors), ilMax), ilMin);
	}

	/** Clamps the limit value to a suggested maximum. */
	private double clampSwitchLimit(final double switchLimit) {
		// computeAll passes the right-half-plane zero and stores the result in transitionVoltage.
		// The result is the smaller of iLoad / 12 and one sixth of the lower of the zero and the
		// LC resonance. loadProperties sets iLoad to the switching frequency, so at 500 kHz the
		// first term is 41.7 kHz.
		return Math.min(iLoad / 12,
				Math.min(switchLimit, outputPoleFrequency()) / 6);
	}

	/** Returns the ripple current rating of the coupling capacitor. */
	private double cdcRippleRating() {
		// Rounded up to two significant digits, with a 30 percent margin on vOutLow.
		return UnitFormatter.roundUpSignificant(vOutLow * 1.3 * Math.sqrt(
				(targetVout + getDefaultDuty()) / vinMin), 2);
	}

	private double cdcVoltageRating() {
		// Depends on switchVoltage, so it is valid only after updateSwitchVoltage has run for the
		// current Cdc value.
		return UnitFormatter.roundUpSignificant(switchVoltage * 1.2, 2);
	}

	private double cinRippleCurrent() {
		// Peak-to-peak ripple spikeLimitI over sqrt(12) is the RMS of a triangular ripple, and 1.3
		// adds a margin.
		return UnitFormatter.roundUpSignificant(spikeLimitI * 1.3 / Math.sqrt(12),
				2);
	}

	private double cinEsr() {
		// The reactance of the snapped cinValue at the switching frequency; when cinValue is still
		// -1 the result is negative.
		return 1 / (spikeLimitV * StrictMath.PI * 2 * cinValue);
	}

	/** Generates the coupled converter schematic. */
	private static ArrayList coupledLayout() {
		// Both layouts use the same anchor grid, so the controller, enable resistors, Rt, Cin and
		// Cout sit at the same places; only the inductors, Cdc, D1 and the feedback resistors
		// move.
		final float y2 = 300;
		float y1 = 100;
		float y0 = 50;
		float x1 = 0;
		final float x2 = 50;
		float x0 = 200;
		float x3 = 400;
		float x4 = x3 + 100;
		float x5 = x3 + 200;

		final ArrayList sp = new ArrayList();

		// Each shape's name string is the key that findProperty switches on and that
		// listProperties uses for its Component entries.
		sp.add(new CompositeShape(x0, y0, Shape.icBlock, "U1", 50, 160,
				150, -100));
		sp.add(new CompositeShape(x1 + 150, y1 + 75, Shape.resistorVertical, "Ren1",
				-70, -25, -20, -50, 1));
		sp.add(new CompositeShape(x1 + 150, y1 - 25, Shape.resistorVertical, "Ren2", -70,
				-25, -20, -50, 1));
		sp.add(new CompositeShape(x4 + 50, y1 + 75, Shape.resistorVertical, "Rfb1",
				20, -25, 20, -50));
		sp.add(new CompositeShape(x4 + 50, y1 - 25, Shape.resistorVertical, "Rfb2", 20,
				-25, 20, -50));
		sp.add(new CompositeShape(x2 + x3, y1 - 25, Shape.resistorVertical, "Rt", 20, -25,
				20, -50));
		sp.add(new CompositeShape(x0 - 150, y2 - 25, Shape.capacitorVertical, "Cin",
				-40, 0, 10, 0, new CompositeShape.PropertySpec[] {
						new CompositeShape.PropertySpec(
								TheApp.loadString(R.string.ICVoltRating),
								10, -40),
						new CompositeShape.PropertySpec(
								TheApp.loadString(R.string.ICRippleCurrent),
								10, -60)

				}));
		sp.add(new CompositeShape(x3 + 25, y2 - 50, Shape.capacitorVertical,
				"Cdc", -10, 30, -10, -40,
				new CompositeShape.PropertySpec[] {
						new CompositeShape.PropertySpec(
							TheApp.loadString(R.string.ICVoltRating),
							-10, -60),
						new CompositeShape.PropertySpec(
							TheApp.loadString(R.string.ICRippleCurrent),
							-10, -80)
				}
				));
		sp.add(new CompositeShape(x5 + 50, y2 - 25, Shape.capacitorVertical, "Cout",
				-55, 0, 10, 0, new CompositeShape.PropertySpec[] {
						new CompositeShape.PropertySpec(
								TheApp.loadString(R.string.ICVoltRating),
								25, -20),
						new CompositeShape.PropertySpec(
								TheApp.loadString(R.string.ICEsr),
								10, -40),
						new CompositeShape.PropertySpec(
								TheApp.loadString(R.string.ICRippleCurrent),
								10, -60)
							}
					));
		// Only one inductor shape is drawn here; findProperty still answers "L2" with the same
		// inductance as "L1".
		sp.add(new CompositeShape(x3, y2 + 100, Shape.inductorPrimary, "L1", -10,
				10, 20, 10));
		sp.add(new CompositeShape(x3 + 100, y2,
				Shape.diode, "D1", 0, -40, -20, 30,
				new CompositeShape.PropertySpec[] {
						new CompositeShape.PropertySpec(
								TheApp.loadString(R.string.ICVfrw),
								40, 10)
					}
				));

		sp.add(new CompositeShape(x1 + 50, y2 - 75, Shape.ground));
		sp.add(new CompositeShape(x2 + 250, 0, Shape.ground));
		sp.add(new CompositeShape(x3 + 100, y2 + 100, Shape.ground));
		sp.add(new CompositeShape(x3 + 250, y2 - 75, Shape.ground));

		// wires
		sp.add(new Line(new float[] { x1, x1 + 225 },
				new float[] { y2, y2 }));
		sp.add(new Line(new float[] { x1 + 225, x1 + 225, x3 - 25 },
				new float[] { y2 - 50, y2 + 100, y2 + 100 }));
		sp.add(new Line(new float[] { x4 + 50, x4 + 50, x5 + 150 },
				new float[] { 0.5f*(y1+y2), y2, y2 }));
		sp.add(new Line(new float[] { x3 + 75, x3 + 75 },
				new float[] { y2 - 50, y2 }));
		sp.add(new Line(new float[] { x1 + 150, x1 + 150 },
				new float[] { 0.5f*(y1+y2), y2 }));
		sp.add(new Line(new float[] { x3 - 25, x3 - 25, x3 },
				new float[] { y2, y2 - 50, y2 - 50 }));
		sp.add(new Line(new float[] { x2 + x3, x3 + 75, x3 + 75, x4 + 50 },
				new float[] { y1 + 50, y1 + 50, y1, y1 }));
		sp.add(new Line(new float[] { x3 + 75, x4 },
				new float[] { y2 + 100, y2 + 100 }));
		sp.add(new Line(new float[] { x1 + 150, x4 + 50 }, new float[] { 0, 0 }));

		// junctions
		sp.add(new Junction(x1 + x2, y2));
		sp.add(new Junction(x1 + x2 + 100, y2));
		sp.add(new Junction(x1 + x2 + 100, y1));
		sp.add(new Junction(x1 + x2 + 175, y2));
		sp.add(new Junction(x1 + x2 + 325, y2 - 50));

		sp.add(new Junction(x2 + x3 + 25, y2));
		sp.add(new Junction(x2 + x3 + 100, y2));
		sp.add(new Junction(x4 + 150, y2));
		sp.add(new Junction(x4 + 50, y1));
		sp.add(new Junction(x2 + 250, 0));
		sp.add(new Junction(x2 + x3, 0));

		// coupling coefficient box
		sp.add(new Line(Shape.colorTertiary, 0.1f, new float[] {
				x1 + 240, x1 + 240, x1 + 370, x1 + 370, x1 + 240},
				new float[] { y2 + 40,
				y2 + 80, y2 + 80,  y2 + 40,
				y2 + 40}));
		// Matches the "K" case in findProperty, which returns the coupling coefficient.
		sp.add(new TextLabel("K", x1 + 250, y2 + 50));

		// add voltages and currents
		sp.add(new TextLabel("Vi", x1 + 10, y2 + 10));
		// These label names match the Component entries with code -49 that listProperties adds for
		// the same names.
		sp.add(new TextLabel("Vo", x5 + 50, y2 + 30));
		sp.add(new TextLabel("Io", x5 + 50, y2 + 10));
		sp.add(new TextLabel("Ien", x1 + 130, y1, 9));
		sp.add(new TextLabel("Ifb", x4 + 70, y1, 8));

		// controller frequency properties
		sp.add(new TextLabel("Ven", x1 + 100, -75));
		sp.add(new TextLabel("Fsw", x1 + 350, -75));
		sp.add(new TextLabel("L", x1 + 100, -100));
		sp.add(new TextLabel("Ip", x1 + 100, -125));
		sp.add(new TextLabel("Ir", x1 + 350, -125));

		// feedback response
		sp.add(new TextLabel("Zc", x5 + 150, -75, 1));
		// Both "Zc" and "Vu" resolve in findProperty to transitionVoltage.
		sp.add(new TextLabel("Vu", x5 + 150, -100, 1));

		return sp;
	}

	/** Generates the uncoupled converter schematic. */
	static ArrayList uncoupledLayout() {
		// Same anchor grid as coupledLayout; here the feedback resistors move to x5 and two
		// separate inductors are drawn.
		final float y2 = 300;
		float y1 = 100;
		float y0 = 50;
		float x1 = 0;
		final float x2 = 50;
		float x0 = 200;
		float x3 = 400;
		float x4 = x3 + 100;
		float x5 = x3 + 200;

		final ArrayList sp = new ArrayList();

		sp.add(new CompositeShape(x0, y0, Shape.icBlock, "U1", 50, 160,
				150, -100));
		sp.add(new CompositeShape(x1 + 150, y1 + 75, Shape.resistorVertical, "Ren1",
				-70, -25, -20, -50, 1));
		sp.add(new CompositeShape(x1 + 150, y1 - 25, Shape.resistorVertical, "Ren2", -70,
				-25, -20, -50, 1));
		sp.add(new CompositeShape(x5, y1 + 75, Shape.resistorVertical, "Rfb1",
				20, -25, 20, -50));
		sp.add(new CompositeShape(x5, y1 - 25, Shape.resistorVertical, "Rfb2", 20,
				-25, 20, -50));
		sp.add(new CompositeShape(x2 + x3, y1 - 25, Shape.resistorVertical, "Rt", 20, -25,
				20, -50));
		sp.add(new CompositeShape(x0 - 150, y2 - 25, Shape.capacitorVertical, "Cin",
				-40, 0, 10, 0, new CompositeShape.PropertySpec[] {
						new CompositeShape.PropertySpec(
								TheApp.loadString(R.string.ICVoltRating),
								10, -40),
						new CompositeShape.PropertySpec(
								TheApp.loadString(R.string.ICRippleCurrent),
								10, -60)

				}));
		sp.add(new CompositeShape(x3, y2, Shape.capacitorVertical,
				"Cdc", -20, 30, 20, 30,
				new CompositeShape.PropertySpec[] {
						new CompositeShape.PropertySpec(
							TheApp.loadString(R.string.ICVoltRating),
							-10, -45),
						new CompositeShape.PropertySpec(
							TheApp.loadString(R.string.ICRippleCurrent),
							-10, -65)
				}));
		sp.add(new CompositeShape(x5 + 50, y2 - 25, Shape.capacitorVertical, "Cout",
				10, 0, 10, -40, new CompositeShape.PropertySpec[] {
						new CompositeShape.PropertySpec(
								TheApp.loadString(R.string.ICVoltRating),
								25, -20),
						new CompositeShape.PropertySpec(
								TheApp.loadString(R.string.ICEsr),
								10, -60),
						new CompositeShape.PropertySpec(
								TheApp.loadString(R.string.ICRippleCurrent),
								10, -95)
							}
					));

		// L1 is drawn horizontally in the input path and L2 vertically down to its own ground;
		// listProperties adds an L2 entry only when the design is uncoupled.
		sp.add(new CompositeShape(x2 + 200, y2, Shape.inductorHorizontal, "L1", 0,
				30, 30, 30));
		sp.add(new CompositeShape(x3 + 100, y2 - 25, Shape.inductorVertical, "L2", -30,
				-200, 0, -200));
		sp.add(new CompositeShape(x3 + 150, y2,
				Shape.diode, "D1", 0, -40, -40, 30,
				new CompositeShape.PropertySpec[] {
						new CompositeShape.PropertySpec(
								TheApp.loadString(R.string.ICVfrw),
								-10, 10, 1)
					}
				));

		sp.add(new CompositeShape(x1 + 50, y2 - 75, Shape.ground));
		sp.add(new CompositeShape(x2 + 250, 0, Shape.ground));
		sp.add(new CompositeShape(x3 + 100, y1 + 50, Shape.ground));
		sp.add(new CompositeShape(x3 + 250, y2 - 75, Shape.ground));

		// wires
		sp.add(new Line(new float[] { x1, x1 + 225, x1 + 225 }, new float[] { y2, y2,
				y2 - 50 }));
		sp.add(new Line(new float[] { x5, x5, x5 + 150 },
				new float[] { 0.5f*(y1+y2), y2, y2 }));
		sp.add(new Line(new float[] { x3 + 50, x3 + 125 }, new float[] { y2,
				y2 }));
		sp.add(new Line(new float[] { x1 + 150, x1 + 150 },
				new float[] { 0.5f*(y1+y2), y2 }));
		sp.add(new Line(new float[] { x3 - 25, x3 - 25 },
				new float[] { y2 - 50, y2 }));
		sp.add(new Line(new float[] { x3 + 50, x3 + 75, x3 + 75, x5 },
				new float[] { y1 + 50, y1 + 50, y1, y1 }));
		sp.add(new Line(new float[] { x1 + 150, x5 }, new float[] { 0, 0 }));

		// junctions
		sp.add(new Junction(x1 + x2, y2));
		sp.add(new Junction(x1 + x2 + 100, y2));
		sp.add(new Junction(x1 + x2 + 100, y1));
		sp.add(new Junction(x1 + x2 + 175, y2));

		sp.add(new Junction(x3 - 25, y2));
		sp.add(new Junction(x4, y2));
		sp.add(new Junction(x5, y2));
		sp.add(new Junction(x5 + 50, y2));
		sp.add(new Junction(x5, y1));
		sp.add(new Junction(x2 + 250, 0));
		sp.add(new Junction(x2 + x3, 0));

		// add voltages and currents
		sp.add(new TextLabel("Vi", x1 + 10, y2 + 10));
		sp.add(new TextLabel("Vo", x5 + 50, y2 + 30));
		sp.add(new TextLabel("Io", x5 + 50, y2 + 10));
		sp.add(new TextLabel("Ien", x1 + 130, y1, 9));
		sp.add(new TextLabel("Ifb", x5 + 20, y1, 8));

		// controller frequency properties
		sp.add(new TextLabel("Ven", x1 + 100, -75));
		sp.add(new TextLabel("Fsw", x1 + 350, -75));
		sp.add(new TextLabel("L", x1 + 100, -100));
		sp.add(new TextLabel("Ip", x1 + 100, -125));
		sp.add(new TextLabel("Ir", x1 + 350, -125));

		// feedback response
		sp.add(new TextLabel("Zc", x5 + 150, -75, 1));
		sp.add(new TextLabel("Vu", x5 + 150, -100, 1));

		return sp;
	}

	/** Computes capacitor ripple current rating. */
	private double coutRippleCurrent() {
		// Rounded up to two significant digits, with a 30 percent margin on vOutLow scaled by the
		// square root of the output-to-input voltage ratio at vinMin.
		return UnitFormatter.roundUpSignificant(vOutLow * 1.3 *
				Math.sqrt(targetVout / vinMin), 2);
	}

	/** Computes capacitor ESR for snapped value. */
	private double coutEsr() {
		// The reactance of the snapped coutValue at the switching frequency, reused for the ESR
		// detail and for the Zc and Vu read-outs.
		return 1 / (spikeLimitV * StrictMath.PI * 2 * coutValue);
	}

	/** Returns the diode average current rating. */
	private double diodeAverageCurrent() {
		// Rounded up to two significant digits, with a 30 percent margin on vOutLow.
		return UnitFormatter.roundUpSignificant(vOutLow * 1.3, 2);
	}

	/** Returns the diode peak current rating. */
	private double diodePeakCurrent() {
		// Not rounded, unlike the other ratings.
		return tuneParams.iSwitch * 1.3;
	}

	/** Returns the diode reverse voltage rating. */
	private double diodeReverseVoltage() {
		// 20 percent over the peak switch-node voltage, rounded up to two significant digits.
		return UnitFormatter.roundUpSignificant(switchPeakVoltage() * 1.2, 2);
	}

	/** Computes the duty cycle at a given input voltage. */
	private double dutyCycle(final double ipVoltage) {
		// A higher input gives a smaller duty: with Vout 5, Vf 0.5 and switchDrop 0.2, 8 V gives
		// 5.5 / 13.3 = 0.4135 and 10 V gives 5.5 / 15.3 = 0.3595, so dutyCycle(vinMin) is the
		// larger of the two.
		final double vd = targetVout + diodeVf;
		return vd / (ipVoltage - tuneParams.switchDrop + vd);
	}

	/** Returns the resonance frequency of the inductors and the coupling capacitor. */
	private double outputPoleFrequency() {
		// sqrt(L * L) is |L|, so when coupled l2 = 2L(1 - k) for positive L. Example: L 32 uH and
		// k 0.99 give 0.64 uH, and with 10 uF the result is 1 / (2 pi * 2.53e-6), about 62.9 kHz.
		final double l2 = 2 * inductorCurrent -
				(coupled ? (2 * couplingCoefficient * Math.sqrt(
						inductorCurrent * inductorCurrent)) : 0);
		// l2 is zero or negative when k = 1 or when inductorCurrent is the -1 sentinel; MAX_VALUE
		// then keeps this term from limiting clampSwitchLimit.
		return l2 > 0 ? (1 / (Math.sqrt(l2 * capacitance) *
				StrictMath.PI * 2)) : Double.MAX_VALUE;
	}

	/** Returns the right-half-plane zero frequency for the
	 * selected inductance. */
	private double rhpZeroFrequency() {
		// Evaluated at vinMin, where the duty is largest. The mutual term k * |L| is zero when
		// uncoupled.
		final double duty = dutyCycle(vinMin);
		final double lm = coupled ? (couplingCoefficient * Math.sqrt(
				inductorCurrent * inductorCurrent)) : 0;
		return (duty - 1) * vinMin * vinMin / (effectiveVoutLimit() *
				(StrictMath.PI * 2) * (lm * (duty - 1) - duty * inductorCurrent) *
				(vinMin - (duty - 1) * getDefaultDuty()));
	}

	/** Returns the maximum switch node voltage. */
	private double switchPeakVoltage() {
		// listElements warns when the controller's vSwitch is not more than 1.2 times this value.
		return switchVoltage + targetVout + getDefaultDuty();
	}

	/** Computes the coupling capacitor voltage for the given capacitance. */
	private void updateSwitchVoltage(final double cv) {
		// Ripple voltage is I * D / (C * f), and half of it counts as the spike. The larger case
		// is taken: vOutHigh with the vinMin duty, or vOutLow with the vinMax duty. Example: 1.2 *
		// 0.4135 * 0.5 / (10 uF * 500 kHz) = 0.05 V, so switchVoltage = 10.05 V at vinMax 10.
		final double ripSpike = Math.max(vOutHigh * dutyCycle(vinMin),
				vOutLow * dutyCycle(vinMax)) * 0.5 /
				(cv * spikeLimitV);
		switchVoltage = vinMax + ripSpike;
	}

	/** Computes the currents and the minimum capacitor values for the
	 * given inductance. */
	private void updateInductorValues(final double baseInductorCurrent) {
		// Zero or negative inductance, including the -1 sentinel from solveInductorCurrent, clears
		// the currents and capacitor results. The Cdc minimum and value are set to 1, which
		// computeAll then passes to ESeries.ceilingValue.
		if (baseInductorCurrent <= 0) {
			spikeLimitI = 0;
			vOutHigh = 0;
			vOutLow = 0;
			coutMin = -1;
			cinMin = -1;
			minCapacitance = 1;
			vOutSpikeEdge = 0;
			switchVoltage = 0;
			capacitance = 1;
			coutValue = cinValue = -1;
			return;
		}

		// Reverses the scaling done in solveInductorCurrent to get the per-winding inductance: 32
		// uH uncoupled becomes 16 uH.
		final double ilimit = coupled ? baseInductorCurrent / (2 -
				couplingCoefficient) : baseInductorCurrent * 0.5;
		// The voltage across a winding during the on time is the input minus the switch drop.
		final double vmin = vinMin - tuneParams.switchDrop;
		final double vmax = vinMax - tuneParams.switchDrop;
		final double duty = dutyCycle(vinMin);
		final double maxDuty = dutyCycle(vinMax);
		// Peak-to-peak ripple at vinMax is V * D / (f * L): 9.8 * 0.3595 / (500 kHz * 16 uH) =
		// 0.44 A.
		spikeLimitI = vmax * maxDuty / (spikeLimitV * ilimit);
		// The current left for the output when the peak sits at the switch limit: the
		// valley-to-peak midpoint times the off fraction, (2 - 0.22) * 0.6405 = 1.14 at vinMax;
		// returnCurrent2 gives 1.055 at vinMin.
		final double returnCurrent1 = (tuneParams.iSwitch -
				spikeLimitI * 0.5) * (1 - maxDuty);
		final double returnCurrent2 = (tuneParams.iSwitch -
				vmin * duty / (spikeLimitV * ilimit) * 0.5) * (1 - duty);

		double seg = tuneParams.efficiency;
		if (!(seg > 0)) {
			// Use nominal estimate if not specified
			seg = 0.87 ;
		}
		// Scaled by efficiency, the example gives vOutHigh = 0.918 at vinMin and vOutLow = 0.992
		// at vinMax.
		vOutHigh = seg * returnCurrent2;
		vOutLow = seg * returnCurrent1;

		// Calculate minimum output capacitor
		coutMin = Math.max(returnCurrent1 * maxDuty / (spikeLimitV * 0.01 * targetVout),
				returnCurrent2 * duty / (spikeLimitV * 0.01 * targetVout)) * 2;
		// coutMin holds the charge I * D / f with a 1 percent ripple of Vout, doubled: max(1.14 *
		// 0.3595, 1.055 * 0.4135) / (500 kHz * 0.05) * 2 = 34.9 uF. The value stays unsnapped
		// until the caller applies ESeries.ceilingValue.
		coutValue = coutMin;
		// Calculate minimum input capacitor
		cinMin = (targetVout + getDefaultDuty()) * vOutHigh / vinMin *
				duty / (vinMin * 0.01 * iLoad);
		// The denominator uses iLoad, which loadProperties sets to the switching frequency,
		// together with 1 percent of vinMin.
		cinValue = cinMin;

		// Calculate minimum load resistance
		final double vd = diodeVf;
		// listElements reports rLimitA only when it is positive; computeAll resets it to 0 first,
		// so an early return hides that line.
		rLimitA = 2 * iLoad * ilimit * targetVout * (vinMax + targetVout + vd) *
				(vinMax + targetVout + vd) /
				((targetVout + vd) * vinMax * vinMax);

		// Minimum Cdc is 2 * L * I^2 / V^2 at vinMin: 2 * 16 uH * 1.055^2 / 7.8^2 = 0.585 uF.
		capacitance = minCapacitance = 2 * ilimit * returnCurrent2 *
				returnCurrent2 / (vmin * vmin);
		// With coupled windings, Cdc is also sized against the leakage reactance (1 - k) * 2 pi f
		// L, combined with a 1 percent Vout ripple impedance. It is raised so that its own
		// reactance is a tenth of that magnitude: about 1.0 ohm gives roughly 3.2 uF at 500 kHz.
		if (coupled) {
			final double reactance2 = targetVout * 0.01 / returnCurrent2;
			final double reactance3 = (1 - couplingCoefficient) *
					(2 * StrictMath.PI) * spikeLimitV * ilimit;
			final double l2Equivalent = Math.sqrt(reactance2 * reactance2 +
					reactance3 * reactance3);
			// Avoids a division by zero when both reactances are zero.
			if (l2Equivalent > 0) {
				capacitance = Math.max(minCapacitance,
						10 / (spikeLimitV * (2 * StrictMath.PI) * l2Equivalent));
			}
		}

		// Peak inductor current is the switch limit plus the rise vinMax * offTime / L; it is
		// shown as the L1 and L2 maximum and as the peak line in listElements.
		vOutSpikeEdge = tuneParams.iSwitch +
				vinMax * tuneParams.offTime / ilimit;
	}

	/**
	 * Resolves a schematic name to its current value; any label not listed, such as "Vi", gives
	 * null.
	 */
	@Override
	public final Component findProperty(final String label, final boolean forMenu) {
		// Single or matched elements
		switch (label) {
			case "U1":
				return new Component(this, label, 47,
						tuneParams.name, componentLabels);
			case "Rfb1":
				return new Component(this, label, 1,
						rfbLow, rfbSecond);
			case "Rfb2":
				return new Component(this, label, 1,
						rfbHigh, rfbSet);
			case "Ren1":
				return new Component(this, label, 1,
						rfbValue, rfbTotal);
			case "Ren2":
				return new Component(this, label, 1,
						rfbDetected, cinCout);
			case "Rt":
				return new Component(this, label, 1,
						rLimitB, vCtrl);
			case "Cin":
				return new Component(this, label, 4,
						cinMin, cinValue);
			case "Cout":
				return new Component(this, label, 4,
						coutMin, coutValue);
			case "Cdc":
				return new Component(this, label, 4,
						minCapacitance, capacitance);
			case "D1":
				return new Component(this, label, -11,
						diodeVf, diodeVf);
			case "K":
				return new Component(this, label, -39,
						couplingCoefficient, couplingCoefficient);
			// Both inductors take one shared value, so a sweep of either name changes both.
			case "L1":
			case "L2":
				return new Component(this, label, 7,
						inductorCurrent, inductorCurrent);
			// Both read-outs expose transitionVoltage, the frequency chosen by clampSwitchLimit.
			case "Vu":
			case "Zc":
				return new Component(this, label, TheApp.loadString(
						R.string.PwrLblFc), -18,
						transitionVoltage, transitionVoltage);
		}
		return null;
	}

	/** @noinspection StringConcatenation*/
	@Override
	public final ArrayList listProperties(final boolean forMenu) {
		// The Cin rating is 1.2 times vinMax rounded up, so 10 V gives 12 V; the Cout rating
		// likewise gives 6 V for a 5 V output.
		final ArrayList list = new ArrayList();

		list.add(new Component(this, "Cin", 5,
				cinMin, cinValue).addDetail(TheApp.loadString(
				R.string.ICVoltRating), UnitFormatter.formatVolt(
				UnitFormatter.roundUpSignificant(vinMax * 1.2, 2)))
				.addDetail(TheApp.loadString(R.string.ICRippleCurrent),
						UnitFormatter.formatAmpere(cinRippleCurrent()))
						.addDetail(TheApp.loadString(R.string.ICEsr),
								UnitFormatter.formatResistance(cinEsr())));
		list.add(new Component(this, "Cout", 5,
				coutMin, coutValue).addDetail(TheApp.loadString(
				R.string.ICVoltRating), UnitFormatter.formatVolt(
				UnitFormatter.roundUpSignificant(targetVout * 1.2, 2)))
				.addDetail(TheApp.loadString(R.string.ICRippleCurrent),
						UnitFormatter.formatAmpere(coutRippleCurrent()))
						.addDetail(TheApp.loadString(R.string.ICEsr),
								UnitFormatter.formatResistance(coutEsr())));
		list.add(new Component(this, "Cdc", 5,
				minCapacitance, capacitance).addDetail(TheApp.loadString(
						R.string.ICVoltRating), UnitFormatter.formatVolt(
								cdcVoltageRating()))
								.addDetail(TheApp.loadString(R.string.ICRippleCurrent),
										UnitFormatter.formatAmpere(
												cdcRippleRating())));
		// Formatted once and reused, so the L1 and L2 entries always show the same peak current.
		final String iReadable = UnitFormatter.formatAmpere(vOutSpikeEdge);
		list.add(new Component(this, "L1", 7,
				inductorCurrent, inductorCurrent).addDetail(
						TheApp.loadString(R.string.ICImax),	iReadable));
		// An uncoupled design lists a second inductor; a coupled one lists the coupling
		// coefficient "K" instead.
		if (!coupled) {
			list.add(new Component(this, "L2", 7,
					inductorCurrent, inductorCurrent).addDetail(
							TheApp.loadString(R.string.ICImax),	iReadable));
		}

		if (coupled) {
			final String coupling = TheApp.formatString(
					R.string.PwrConvSchInCoupling1, UnitFormatter.formatScientific(
							couplingCoefficient));
			list.add(new Component(this, "K", -49, coupling));
		}
		list.add(new Component(this, "Ren1", 1,
				rfbValue, rfbTotal));
		list.add(new Component(this, "Ren2", 1,
				rfbDetected, cinCout));
		list.add(new Component(this, "Rfb1", 1,
				rfbLow, rfbSecond));
		list.add(new Component(this, "Rfb2", 1,
				rfbHigh, rfbSet));
		list.add(new Component(this, "Rt", 1,
				rLimitB, vCtrl));

		// Computed once so the diode summary string and its detail rows can't disagree.
		final String vDiode = UnitFormatter.formatVolt(diodeReverseVoltage());
		final String iDiode = UnitFormatter.formatAmpere(diodeAverageCurrent());
		list.add(new Component(this, "D1", 43,
				vDiode + "/" + iDiode).addDetail(TheApp.loadString(R.string.ICVfrw),
						UnitFormatter.formatVolt(diodeVf))
						.addDetail(TheApp.loadString(R.string.ICVrev), vDiode)
						.addDetail(TheApp.loadString(R.string.ICIavg),
								iDiode)
								.addDetail(TheApp.loadString(R.string.ICIpeak),
										UnitFormatter.formatAmpere(diodePeakCurrent())));
		list.add(new Component(this, "U1", 47,
				tuneParams.name, componentLabels));

		// The two limits are joined with an ellipsis character.
		final String inputRange = UnitFormatter.formatVolt(vinMin) +
				"\u2026" + UnitFormatter.formatVolt(vinMax);
		list.add(new Component(this, "Vi", -49, inputRange));
		String outputVolt = UnitFormatter.formatVolt(getRfbMax());
		list.add(new Component(this, "Vo", -49, outputVolt));

		final double currentSense = getUnderVoltageMargin();
		final String currentSenseText = UnitFormatter.formatAmpere(currentSense);
		list.add(new Component(this, "Ien", -49,
				currentSenseText));
		list.add(new Component(this, "Ifb", -49,
				UnitFormatter.formatAmpere(calculateLoadRegulation())));
		list.add(new Component(this, "Ven", -49, TheApp.formatString(
				R.string.PwrConvSchVen2, UnitFormatter.formatVolt(getFbNeeded()),
				UnitFormatter.formatVolt(getCinPeakToPeakFactor()))));
		// spikeLimitV is shown as the switching frequency; after computeAll it holds the value
		// from calculateIout, not the one chosen in loadProperties.
		list.add(new Component(this, "Fsw", -49,
				TheApp.formatString(R.string.PwrConvSchF1,
						UnitFormatter.formatHertz(spikeLimitV))));
		// Shows the allowed inductance range; when solveInductorCurrent found none, both ends are
		// the -1 sentinel.
		list.add(new Component(this, "L", -49,
				TheApp.formatString(R.string.PwrConvSchL2,
						UnitFormatter.formatHenry(ilMin),
						UnitFormatter.formatHenry(ilMax))));
		final double coutRatio = effectiveVoutLimit();
		final String inductorRipple = UnitFormatter.formatAmpere(coutRatio);
		list.add(new Component(this, "Io", -49,
				inductorRipple));
		list.add(new Component(this, "Ip", -49,
				TheApp.formatString(R.string.PwrConvSchLcurr1,
						UnitFormatter.formatAmpere(vOutSpikeEdge))));
		list.add(new Component(this, "Ir", -49,
				TheApp.formatString(R.string.PwrConvSchIripple1,
						UnitFormatter.formatAmpere(spikeLimitI))));
		// transitionVoltage holds a frequency from clampSwitchLimit, so it is formatted as Hertz.
		final String cpFreq = UnitFormatter.formatHertz(transitionVoltage);

		// Output stage impedance at transition frequency
		final String impAt = String.format("%s @ %s", UnitFormatter.formatResistance(
				outputImpedance(transitionVoltage, coutValue, coutEsr())), cpFreq);
		// Uses the snapped coutValue and its reactance-based ESR at transitionVoltage.
		list.add(new Component(this, "Zc", -49, impAt));

		// Output stage response at nominal current and transition frequency
		final String cpResp = TheApp.formatString(R.string.PwrConvSchVu3,
				UnitFormatter.formatVolt(loadStepDeviation(
						transitionVoltage, coutRatio, coutValue, coutEsr())),
				UnitFormatter.formatAmpere(coutRatio), cpFreq);
		// The same effectiveVoutLimit() value is the current step and the Io read-out.
		list.add(new Component(this, "Vu", -49, cpResp));
		return list;
	}

	/** Returns the coordinates for parameter read-out. */
	@Override
	public final float[][] getPoints() {
		return new float[][] { { 1 }, { 1 }, { 1, 1 }, { 1, 1 }, { 1 },
				{ 1, 1 }};
	}

	@Override
	public final ArrayList listElements(final boolean forProject) {
		final ArrayList list = new ArrayList();
		// The warning's last value, vSwitch minus the peak, may be negative when the rating is
		// below the peak.
		final double relPos = switchPeakVoltage();
		if (tuneParams.vSwitch <= 1.2 * relPos) {
			list.add(new StringPair(TheApp.loadString(R.string.PwrConvCaution),
					TheApp.formatString(R.string.PwrConvMsgSwitchVoltTooLow3,
							UnitFormatter.formatVolt(tuneParams.vSwitch),
							UnitFormatter.formatVolt(switchVoltage),
							UnitFormatter.formatVolt(tuneParams.vSwitch - relPos))));
		}
		// Continuous conduction mode is reported for every design; no other mode is checked.
		list.add(new StringPair(TheApp.loadString(R.string.PwrConvMode),
				TheApp.loadString(R.string.PwrConvCCM)));
		// Same 0.87 fallback as in the solver, so the shown efficiency matches the one used in the
		// math.
		double seg = tuneParams.efficiency;
		if (!(seg > 0)) {
			// Use nominal estimate if not specified
			seg = 0.87 ;
		}
		list.add(new StringPair(TheApp.loadString(R.string.PwrConvEfficiency),
				UnitFormatter.formatPercentPlain(seg * 100)));
		if (coupled) {
			list.add(new StringPair(TheApp.loadString(R.string.PwrConvLcoupl),
					UnitFormatter.formatScientific(couplingCoefficient)));
		}
		list.add(new StringPair(TheApp.loadString(R.string.PwrConvFsw),
				UnitFormatter.formatHertz(spikeLimitV)));
		// The vinMax duty, the smaller one, comes first, then the vinMin duty.
		list.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty),
				TheApp.formatString(R.string.PwrConvDutyParam2,
						UnitFormatter.formatScientific(dutyCycle(vinMax)),
						UnitFormatter.formatScientific(dutyCycle(vinMin)))));
		// Reports the output set by the chosen feedback resistors and its deviation from the
		// target: 5.05 V for a 5 V target shows 1 percent.
		final double outputVoltage = getRfbMax();
		list.add(new StringPair(TheApp.loadString(R.string.PwrVout),
						TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolt(
								outputVoltage),
								UnitFormatter.formatPercentPlain((outputVoltage - targetVout) /
										targetVout * 100))));
		final double inductorRipple = effectiveVoutLimit();
		list.add(new StringPair(TheApp.loadString(R.string.PwrIout),
				UnitFormatter.formatAmpere(inductorRipple)));
		// Shown as a resistance and as the current targetVout / rLimitA.
		if (rLimitA > 0) {
			list.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad),
							UnitFormatter.formatResistance(rLimitA) + " / " +
							UnitFormatter.formatAmpere(targetVout / rLimitA)));
		}
		list.add(new StringPair(TheApp.loadString(R.string.PwrConvILpeak),
				UnitFormatter.formatAmpere(vOutSpikeEdge)));
		// The inductor rating is 30 percent over the peak current.
		list.add(new StringPair(TheApp.loadString(R.string.PwrConvILrating),
				UnitFormatter.formatAmpere(vOutSpikeEdge * 1.3)));
		list.add(new StringPair(TheApp.loadString(R.string.PwrConvIripple),
				UnitFormatter.formatAmpere(spikeLimitI)));
		list.add(new StringPair(TheApp.loadString(R.string.PwrConvMinRHPZ),
				UnitFormatter.formatHertz(rhpZeroFrequency())));

		final double thermalResistance = tuneParams.thermalR;
		if (thermalResistance > 0) {
			// Losses without the diode and a share attributed elsewhere
			final double lossPower = targetVout * inductorRipple * (1 - seg) / seg;
			list.add(new StringPair(TheApp.loadString(R.string.PwrConvSelfHeating),
					UnitFormatter.formatSignedUnitC(
							Math.max(5, thermalResistance *
									(lossPower - diodeVf * inductorRipple -
											0.04 * lossPower)))));
		}
		return list;
	}

	@Override
	public final ArrayList listChildren(final boolean forProject) {
		// Builds a new list on each call, so callers may change it.
		return coupled ? coupledLayout() : uncoupledLayout();
	}

	/** Computes the circuit components from the specified parameters. */
	@Override
	public final void computeAll(final double[] resistors, final double[] capacitors,
		final double[] inductors) {
		// All results are reset first, so an early return below leaves sentinels rather than
		// values from an earlier run.
		vOutHigh = 0;
		vOutLow = 0;
		vOutSpikeEdge = 0;
		coutMin = -1;
		cinMin = -1;
		minCapacitance = -1;
		coutValue = cinValue = -1;
		capacitance = -1;
		inductorCurrent = -1;
		switchVoltage = 0;
		rLimitA = 0;

		// First approximate controller operating voltage
		searchRfbSet(resistors);
		// Feedback search, output tuning and controller voltage must come first, because
		// calculateIout reads vCtrl.
		tuneVoutFromResult(resistors);
		calcCtrlVoltage(resistors);

		// Solve required switching frequency
		spikeLimitV = calculateIout(vCtrl);
		// The frequency is recomputed here. If the duty at vinMax is below the scaled minimum
		// on-time, or the duty at vinMin exceeds the duty limit, the method returns with inductor
		// and capacitors still at their sentinels.
		if (dutyCycle(vinMax) < tuneParams.scaledOnTime(spikeLimitV)) {
			return;
		}
		if (dutyCycle(vinMin) > tuneParams.dutyCycleLimit(spikeLimitV)) {
			return;
		}

		// Calculate inductance and resulting capacitor values
		solveInductorCurrent(inductors);
		// inductorCurrent may be -1 here when the ripple range was empty.
		updateInductorValues(inductorCurrent);

		// Fill in the design
		cinValue = ESeries.ceilingValue(cinMin, capacitors);
		coutValue = ESeries.ceilingValue(coutMin, capacitors);
		// Cdc snaps from the larger of the leakage-based value and the energy-based minimum.
		capacitance = ESeries.ceilingValue(Math.max(capacitance, minCapacitance), capacitors);
		// Must follow the snapping, because the spike depends on the chosen Cdc value.
		updateSwitchVoltage(capacitance);

		// Needs capacitance and inductorCurrent final, since outputPoleFrequency reads both.
		transitionVoltage = clampSwitchLimit(rhpZeroFrequency());
	}

	@Override
	public final void setSweep(final String name, final double selValue,
			final double[] resistors, final double[] capacitors,
			final double[] inductors) throws CalcException {
		// The superclass handles its own names first; names not matched below change nothing
		// further here.
		super.setSweep(name, selValue, resistors, capacitors, inductors);
		switch (name) {
			case "L1":
			case "L2":
				// Checked against the range from the last solve; when that range was empty (-1,
				// -1), every positive value is rejected.
				if (selValue < ilMin || selValue > ilMax) {
					throw new CalcException(TheApp.formatString(
							R.string.SchExOffRange3, name,
							UnitFormatter.formatHenryNoSpace(ilMin),
							UnitFormatter.formatHenryNoSpace(ilMax)));
				}
				inductorCurrent = selValue;
				// The old capacitor values serve as a floor before re-snapping, so changing the
				// inductance doesn't lower a capacitor already chosen.
				final double prevCin = cinValue;
				final double prevCout = coutValue;
				final double prevCdc = capacitance;
				updateInductorValues(selValue);
				cinValue = ESeries.ceilingValue(Math.max(prevCin, cinMin), capacitors);
				coutValue = ESeries.ceilingValue(Math.max(prevCout, coutMin), capacitors);
				capacitance = ESeries.ceilingValue(
						Math.max(prevCdc, capacitance), capacitors);
				updateSwitchVoltage(capacitance);
				break;
			// The coupling coefficient must lie in [0, 1]; a full recompute follows, since ilMin,
			// ilMax and the Cdc sizing depend on it.
			case "K":
				if (selValue < 0) {
					throw new CalcException(TheApp.formatString(
							R.string.SchExMustNotLessThan1, "0"));
				} else if (selValue > 1) {
					throw new CalcException(TheApp.formatString(
							R.string.SchExMustNotGreaterThan1, "1"));
				}
				couplingCoefficient = selValue;
				computeAll(resistors, capacitors, inductors);
				break;
			// Values below the minimum are rejected; the value is kept as given, not snapped, and
			// only switchVoltage is refreshed.
			case "Cdc":
				if (selValue < minCapacitance) {
					throw new CalcException(TheApp.formatString(
							R.string.SchExMustGreaterThan1,
							UnitFormatter.formatFaradNoSpace(minCapacitance)));
				}
				capacitance = selValue;
				updateSwitchVoltage(selValue);
				break;
			// Forward voltage is limited to [0, 1]; it enters every duty cycle, so everything is
			// recomputed.
			case "D1":
				if (selValue < 0) {
					throw new CalcException(TheApp.formatString(
							R.string.SchExMustNotLessThan1, "0"));
				} else if (selValue > 1) {
					throw new CalcException(TheApp.formatString(
							R.string.SchExMustNotGreaterThan1, "1"));
				}
				diodeVf = selValue;
				computeAll(resistors, capacitors, inductors);
				break;
		}
	}

	/** Applies sweep changes on the circuit. */
	@Override
	public final void sweepAll(final double[] resistors, final double[] capacitors,
			final double[] inductors) {

		// Reruns the feedback search, then rounds the current inductance to the new series and
		// clamps it into [ilMin, ilMax]; spikeLimitV and transitionVoltage keep their earlier
		// values.
		searchRfbSet(resistors);
		tuneVoutFromResult(resistors);
		inductorCurrent = Math.max(
				Math.min(ESeries.roundToNearest(inductorCurrent, inductors), ilMax), ilMin);
		// As in setSweep, previous capacitor values act as floors before re-snapping.
		final double prevCin = cinValue;
		final double prevCout = coutValue;
		final double prevCdc = capacitance;
		updateInductorValues(inductorCurrent);
		cinValue = ESeries.ceilingValue(Math.max(prevCin, cinMin), capacitors);
		coutValue = ESeries.ceilingValue(Math.max(prevCout, coutMin), capacitors);
		capacitance = ESeries.ceilingValue(Math.max(prevCdc, capacitance), capacitors);
		updateSwitchVoltage(capacitance);
	}

	/** Validates the parameters in the map and generates component values. */
	@Override
	public final void loadProperties(final ParamMap propertyMap)
			throws CalcException {
		// Only the first token of the chosen entry is used to look up the spec; an unknown name
		// throws.
		final String switchName = (String) propertyMap.getRaw("IC");
		tuneParams = SwitchSpec.load(SwitchList, SwitchSpec.firstToken(switchName));
		if (tuneParams == null) {
			throw new CalcException(TheApp.formatString(
					R.string.PwrExUnknownIc1, switchName));
		}

		vinMin = propertyMap.getDouble("Vinmin");
		vinMax = propertyMap.getDouble("Vinmax");
		// Input limits must be ordered and lie within the controller's supported input range.
		if (vinMin > vinMax || vinMin < tuneParams.minVin ||
				vinMax > tuneParams.maxVin) {
			throw new CalcException(TheApp.formatString(
					R.string.PwrExVin2,
					UnitFormatter.formatVolt(tuneParams.minVin),
					UnitFormatter.formatVolt(tuneParams.maxVin)));
		}

		targetVout = propertyMap.getDouble("Vout");
		// The feedback reference must be positive and no higher than Vout, and 1.2 * (vinMax +
		// Vout + Vf) must stay below vSwitch. The suggested maximum is vSwitch / 1.2 - (vinMax +
		// Vf): 40 V, 10 V and 0.5 V give 22.8 V. diodeVf is the field value, which a D1 sweep may
		// have changed.
		if (tuneParams.vfb <= 0) {
			throw new CalcException(TheApp.formatString(
					R.string.PwrExVref1, UnitFormatter.formatVolt(tuneParams.vfb)));
		} else if (targetVout < tuneParams.vfb) {
			throw new CalcException(TheApp.formatString(
					R.string.PwrExVoutTooLow1, UnitFormatter.formatVolt(tuneParams.vfb)));
		} else if (1.2 * (vinMax + targetVout + diodeVf) >=
				tuneParams.vSwitch) {
			throw new CalcException(TheApp.formatString(
					R.string.PwrExVoutTooHigh1, UnitFormatter.formatVolt(tuneParams.vSwitch / 1.2 -
							(vinMax + diodeVf))));
		}

		// Converted from percent; the minimum must be strictly below the maximum, or the
		// inductance range would be empty or inverted.
		minRippleRatio = propertyMap.getDouble("dImin") / 100;
		maxRippleRatio = propertyMap.getDouble("dImax") / 100;
		if (minRippleRatio >= maxRippleRatio) {
			throw new CalcException(TheApp.loadString(R.string.PwrExDI));
		}

		// Entered in kHz, so 500 becomes 500000. A non-numeric entry falls back to -1, which stays
		// negative and selects the automatic branch.
		double selectFrequency = propertyMap.getDoubleOr("Fsw", -1) * 1000;
		if (selectFrequency > 0) {
			if (selectFrequency < tuneParams.minFosc ||
					selectFrequency > tuneParams.maxFosc) {
				throw new CalcException(TheApp.formatString(
						R.string.PwrExFsw3, UnitFormatter.formatHertz(selectFrequency),
						UnitFormatter.formatHertz(tuneParams.minFosc),
						UnitFormatter.formatHertz(tuneParams.maxFosc)));
			}
		} else {
			// A fixed-frequency controller uses maxFosc. Otherwise the code takes half of the
			// highest frequency that meets both on-time and off-time limits: onTime 1e-7 and
			// offTime 2e-7 with duties 0.3595 and 0.4135 give min(3.6e6, 2.93e6) * 0.5 = 1.47e6,
			// which drops to maxFosc / 2 when it is above maxFosc.
			selectFrequency = tuneParams.maxFosc;
			if (tuneParams.minFosc != tuneParams.maxFosc) {
				// Check operating point where duty cycles are valid
				selectFrequency = Math.min(dutyCycle(vinMax) /
						tuneParams.onTime, (1 - dutyCycle(vinMin)) /
						tuneParams.offTime) * 0.5;
				if (selectFrequency > tuneParams.maxFosc) {
					selectFrequency = tuneParams.maxFosc * 0.5;
				}
				if (selectFrequency < tuneParams.minFosc ||
						selectFrequency > tuneParams.maxFosc) {
					throw new CalcException(TheApp.formatString(
							R.string.PwrExFsw3, UnitFormatter.formatHertz(selectFrequency),
							UnitFormatter.formatHertz(tuneParams.minFosc),
							UnitFormatter.formatHertz(tuneParams.maxFosc)));
				}
			}
		}

		// Both fields get the frequency; computeAll replaces spikeLimitV later but leaves iLoad,
		// which cinMin, rLimitA and clampSwitchLimit read.
		iLoad = selectFrequency;
		spikeLimitV = selectFrequency;
		final double tonMin = tuneParams.scaledOnTime(selectFrequency);
		final double dutyLimit = tuneParams.dutyCycleLimit(selectFrequency);
		final double tonToTrfMax = dutyCycle(vinMax);
		final double tonToTrfMin = dutyCycle(vinMin);
		// The duty at vinMax is the smallest and must reach the minimum on-time fraction; the duty
		// at vinMin is the largest and must stay under the duty limit.
		if (tonToTrfMax < tonMin) {
			throw new CalcException(TheApp.formatString(
					R.string.PwrExMinDuty3,
					UnitFormatter.formatPercentPlain(tonToTrfMax * 100),
					UnitFormatter.formatPercentPlain(tonMin * 100),
					UnitFormatter.formatPercentPlain(dutyLimit * 100)));
		}
		else if (tonToTrfMin > dutyLimit) {
			throw new CalcException(TheApp.formatString(
					R.string.PwrExMaxDuty3,
					UnitFormatter.formatPercentPlain(tonToTrfMin * 100),
					UnitFormatter.formatPercentPlain(tonMin * 100),
					UnitFormatter.formatPercentPlain(dutyLimit * 100)));
		}

		vLimitLow = propertyMap.getDoubleOr("Iout", -1);

		// Check max Iout against the switch current limit
		double seg = tuneParams.efficiency;
		if (!(seg > 0)) {
			// Use nominal estimate if not specified
			seg = 0.87;
		}
		// The largest output current the switch allows is efficiency * iSwitch * (1 - duty at
		// vinMin): 0.87 * 2 * 0.5865 = 1.02 A.
		final double deltaIOut = seg * tuneParams.iSwitch * (1 - tonToTrfMin);
		if (vLimitLow > deltaIOut) {
			throw new CalcException(TheApp.formatString(
					R.string.PwrExIoutTooHigh1, UnitFormatter.formatAmpere(deltaIOut)));
		}

		// An identity comparison with the enum constant; any other raw value, including null,
		// selects the uncoupled design.
		coupled = (InductorCoupling.Coupled == propertyMap.getRaw("L"));
		initializeComponentList(tuneParams.spec);
	}
}
