/*
 * Sizes the resistors of a differential-output driver: an inverting stage (U1 with R1, R2 and bias
 * resistor R3 = R1 || R2) and a non-inverting stage (U2 with R5, R6 and R4 = R5 || R6), each
 * carrying half the requested gain. loadProperties must run first, because every sizing formula
 * reads Gain. computeAll then picks ideal or E-series values, setValue and setSweep let the user
 * override one part and recompute its partners, and simulate applies a tuning result. Each
 * resistor has a Nominal (ideal or entered) value and a Value (rounded or as entered), and all
 * reporting, drawing and simulation code reads these shared fields.
 */
package amp;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.Choice;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Differential-output driver built from an inverting and a non-inverting op-amp stage.
final class OpAmpGainStage extends CircuitElement
	implements Mapping, Solver, Simulation
{
	/**
	 * Ideal or user-entered resistances, before rounding; -1 means not yet computed, and R5Nominal
	 * = -1 also marks a non-inverting stage with no R5, as used for Gain <= 2.
	 */
	private double R1Nominal = -1.0;
	private double R2Nominal = -1.0;
	private double R3Nominal = -1.0;
	private double R4Nominal = -1.0;
	private double R5Nominal = -1.0;
	private double R6Nominal = -1.0;

	/**
	 * Values actually used after rounding to the E series (or as entered); the gain, label, list
	 * and netlist methods all read these rather than the nominals.
	 */
	private double R1Value = -1.0;
	private double R2Value = -1.0;
	private double R3Value = -1.0;
	private double R4Value = -1.0;
	private double R5Value = -1.0;
	private double R6Value = -1.0;

	/**
	 * Gain is 0 until loadProperties runs, so sizing before then would divide by zero in setSweep;
	 * Freq is the sweep frequency that also feeds gainBandwidth.
	 */
	private double Gain = 0.0;
	private double Freq = 100e3; // 100kHz

	OpAmpGainStage(int type)
	{
		super(DriverType.InverterFollowerDiffOutDriver, type);

		// Registers the three user inputs; the defaults agree with each other, since a gain of 2
		// is 20·log10(2) ≈ 6.021 dB, and mapValues keeps Gain and GainDb in step after edits.
		final AbstractMap ps = getPropertySet();
		ps.put("Gain",
				new Message(3,
						R.string.AmpInGain, "2", 2.0, 1e6));
		ps.put("GainDb",
				new Message(3,
						R.string.AmpInGainDb, "6.021", 6.0206, 120));
		ps.put("Freq",
				new Message(3,
						R.string.AmpInFreq, "100k",
						1.0, 1e9));
	}

	/**
	 * Static drawing whose part labels U1, U2 and R1–R6 match the selectors accepted by
	 * findProperty, and whose G, G2 and Rin text labels match the label components returned by
	 * listProperties.
	 */
	static ArrayList buildSchematic()
	{
		final ArrayList ret = new ArrayList<>();

		ret.add(new CompositeShape(250, 125, Shape.opAmp, "U1",
				20, -115, 70, -115 ));
		ret.add(new CompositeShape(250, -25, Shape.opAmpFlipped, "U2",
				20, 0, 70, 0));

		ret.add(new CompositeShape(125, 150, Shape.resistorHorizontal, "R1",
				0, 20, 0, -35));
		ret.add(new CompositeShape(325, 150, Shape.resistorHorizontal, "R2",
				0, 20, 0, -35));
		ret.add(new CompositeShape(125, 50, Shape.resistorHorizontal, "R3",
				0, 20, 0, -35));
		ret.add(new CompositeShape(125, -50, Shape.resistorHorizontal, "R4",
				0, 20, 0, -35));
		ret.add(new CompositeShape(125, -150, Shape.resistorHorizontal, "R5",
				0, 20, 0, -35));
		ret.add(new CompositeShape(325, -150, Shape.resistorHorizontal, "R6",
				0, 20, 0, -35));

		ret.add(new CompositeShape(100, 50, Shape.ground));
		ret.add(new CompositeShape(100, -150, Shape.ground));

		ret.add(new Line(new float[]{0, 100}, new float[]{150, 150}));
		ret.add(new Line(new float[]{50, 50, 100}, new float[]{150, -50, -50}));
		ret.add(new Line(new float[]{200, 200, 300}, new float[]{100, 150, 150}));
		ret.add(new Line(new float[]{200, 200, 300}, new float[]{-100, -150, -150}));
		ret.add(new Line(new float[]{400, 400, 450}, new float[]{75, 150, 150}));
		ret.add(new Line(new float[]{400, 400, 450}, new float[]{-75, -150, -150}));

		ret.add(new Junction(50, 150));
		ret.add(new Junction(200, 150));
		ret.add(new Junction(200, -150));
		ret.add(new Junction(400, 150));
		ret.add(new Junction(400, -150));

		ret.add(new TextLabel("G", 50, -225));
		ret.add(new TextLabel("G2", 50, -250));
		ret.add(new TextLabel("Rin", 50, -275));

		return ret;
	}

	/**
	 * Adds the two stage gains because the output is taken across the two op-amp outputs; for
	 * example R1 = 10k, R2 = 50k, R5 = 12.5k, R6 = 50k gives 5 + 5 = 10.
	 */
	private double totalGain()
	{
		return nonInvertingGain() + invertingGain();
	}

	private double invertingGain()
	{
		return R2Value / R1Value;
	}

	/**
	 * A missing or non-positive R5 (the -1 sentinel) turns the stage into a unity follower, so
	 * Gain = 2 yields 1 + 1 = 2.
	 */
	private double nonInvertingGain()
	{
		if (R5Value > 0)
			return 1.0 + R6Value / R5Value;
		else
			return 1.0;
	}

	/**
	 * A single source for the op-amp figure, used both as the OpAmp model parameter in getCircuit
	 * and as the minimum-GBW detail in the listings, so both always show the same number.
	 */
	private double gainBandwidth()
	{
		return multiplyAll(Gain, Freq, 50.0);
	}

	/**
	 * Shows the two stage gains side by side, non-inverting first, for the G2 schematic label.
	 */
	private String niGainLabel()
	{
		final double nonInverting = nonInvertingGain();
		final double inverting = invertingGain();
		return TheApp.formatString(R.string.DrvSchGainNI2,
				UnitFormatter.formatScientific(nonInverting),
				UnitFormatter.formatScientific(inverting));
	}

	private String gainLabel()
	{
		final double gain = totalGain();
		return TheApp.formatString(R.string.DrvSchGain2,
				UnitFormatter.formatScientific(gain),
				UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
	}

	/**
	 * Input resistance is reported as R1 alone.
	 */
	private double inputResistance()
	{
		return R1Value;
	}

	/**
	 * Applies the resistor pair from one tuning row: the role picks the stage, params[0] and
	 * params[1] are the entered and partner resistances, and the bias resistor is recomputed from
	 * them and rounded to eSeries.
	 */
	@Override
	public final void simulate(int role, String[] params, double[] eSeries,
		double[] inductors, double[] capacitors)
		throws CalcException
	{
		try
		{
			switch (role)
			{
			case R.string.TuneLblGainInv:
				// R1, R2 from the parameters; R3 = R1 || R2.
				R1Value = R1Nominal = UnitFormatter.parseValue(params[0]);
				R2Nominal = UnitFormatter.parseValue(params[1]);
				R2Value = R2Nominal;
				// Bias resistor equals the parallel combination, for example 10k || 50k = 8.33k,
				// before rounding.
				R3Nominal = (R1Value * R2Value) / (R1Value + R2Value);
				R3Value = ESeries.roundToNearest(R3Nominal, eSeries);

				break;
			case R.string.TuneLblGainNonInv:
				// R5, R6 from the parameters; R4 = R5 || R6.
				R5Value = R5Nominal = UnitFormatter.parseValue(params[0]);
				R6Nominal = UnitFormatter.parseValue(params[1]);
				R6Value = R6Nominal;
				R4Nominal = (R5Value * R6Value) / (R5Value + R6Value);
				R4Value = ESeries.roundToNearest(R4Nominal, eSeries);
			}
		}
		catch (NumberFormatException nfx)
		{
			// Parse failures from either parameter surface as a CalcException carrying the
			// parser's message, leaving any fields already assigned in place.
			throw new CalcException(nfx.getMessage());
		}
	}

	/**
	 * Builds the AC netlist with node 1 as ground: the source drives node 2, R1 and R2 form U1's
	 * network through nodes 3 and 5, and R5 and R6 form U2's network through nodes 4 and 6; only
	 * these four resistors are stamped, so R3 and R4 do not enter the simulation.
	 */
	@Override
	public final Sweep getCircuit()
	{
		final ArrayList circuit = new ArrayList<>();

		circuit.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
		circuit.add(Resistor2.create(R1Value).setNode(0, 2).setNode(1, 3));
		circuit.add(Resistor2.create(R2Value).setNode(0, 3).setNode(1, 5));
		circuit.add(Resistor2.create(R5Value).setNode(0, 1).setNode(1, 4));
		circuit.add(Resistor2.create(R6Value).setNode(0, 4).setNode(1, 6));

		OpAmp u1 = new OpAmp(gainBandwidth());
		circuit.add(u1.setNode(2, 5).setNode(1, 1).setNode(0, 3));
		OpAmp u2 = new OpAmp(gainBandwidth());
		circuit.add(u2.setNode(2, 6).setNode(1, 2).setNode(0, 4));
		circuit.add(new Ground().setNode(0, 1));
		// The voltmeter reads between nodes 6 and 5, the two feedback ends, which is the
		// differential output whose gain totalGain predicts.
		circuit.add(new Voltmeter().setNode(0, 6).setNode(1, 5));

		return Sweep.createFrequencySweep(circuit, Freq);
	}

	/**
	 * Returns one component for a schematic label, or null for any selector not handled here, such
	 * as the G, G2 and Rin text labels.
	 */
	@Override
	public final Component findProperty(String selector, boolean needDetails)
	{
		final Component p;

		switch (selector)
		{
		case "R1":
			return new Component(this, selector, 1, R1Nominal, R1Value);
		case "R2":
			return new Component(this, selector, 1, R2Nominal, R2Value);
		case "R3":
			return new Component(this, selector, 1, R3Nominal, R3Value);
		case "R4":
			return new Component(this, selector, 1, R4Nominal, R4Value);
		case "R5":
			return new Component(this, selector, 1, R5Nominal, R5Value);
		case "R6":
			return new Component(this, selector, 1, R6Nominal, R6Value);
		case "U1":
		case "U2":
			p = new Component(this, selector, 47, TheApp.loadString(R.string.LblOA));
			// The gain-bandwidth detail is attached only when needDetails is false, matching
			// listProperties and listElements.
			if (!needDetails)
			{
				p.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
			}
			return p;
		}

		return null;
	}

	/**
	 * Lists every part in schematic order, then the three label components whose text is built
	 * from the current Values, so it must run after sizing or the labels show sentinel-based
	 * ratios.
	 */
	@Override
	public final ArrayList listProperties(boolean detailed)
	{
		final ArrayList<Component> ret = new ArrayList<>();
		Component g;
		g = new Component(this, "R1", 1, R1Nominal, R1Value);
		ret.add(g);
		g = new Component(this, "R2", 1, R2Nominal, R2Value);
		ret.add(g);
		g = new Component(this, "R3", 1, R3Nominal, R3Value);
		ret.add(g);
		g = new Component(this, "R4", 1, R4Nominal, R4Value);
		ret.add(g);
		g = new Component(this, "R5", 1, R5Nominal, R5Value);
		ret.add(g);
		g = new Component(this, "R6", 1, R6Nominal, R6Value);
		ret.add(g);
		g = new Component(this, "U1",
				47, TheApp.loadString(R.string.LblOA));
		if (!detailed)
		{
			g.addDetail(TheApp.loadString(R.string.ICMinGBW),
					UnitFormatter.formatHertz(gainBandwidth()));
		}
		ret.add(g);
		g = new Component(this, "U2",
				47, TheApp.loadString(R.string.LblOA));
		if (!detailed)
		{
			g.addDetail(TheApp.loadString(R.string.ICMinGBW),
					UnitFormatter.formatHertz(gainBandwidth()));
		}
		ret.add(g);
		g = new Component(this, "G", -49,
				gainLabel());
		ret.add(g);
		g = new Component(this, "G2", -49,
				niGainLabel());
		ret.add(g);
		g = new Component(this, "Rin", -49,
				TheApp.formatString(R.string.DrvSchRin1, UnitFormatter.formatResistance(inputResistance())));
		ret.add(g);

		return ret;
	}

	/**
	 * Fixed arrays, independent of the component values.
	 */
	@Override
	public final float[][] getPoints()
	{
		final float ptsNI[] = new float[]{1, 1};
		final float ptsNILoop[] = new float[]{1};
		return new float[][]{ptsNI, ptsNILoop};
	}

	/**
	 * Summary rows: total gain in ratio and dB, input resistance, and gain-bandwidth only when not
	 * detailed.
	 */
	@Override
	public final ArrayList listElements(boolean detailed)
	{
		final ArrayList<StringPair> ret = new ArrayList<>();

		final double gain = totalGain();
		ret.add(new StringPair(
				TheApp.loadString(R.string.SchGain),
				TheApp.formatString(R.string.SchGain2,
						UnitFormatter.formatScientific(gain),
						UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));

		ret.add(new StringPair(
				TheApp.loadString(R.string.DrvRinMin),
				UnitFormatter.formatResistance(inputResistance())));

		if (!detailed)
		{
			ret.add(new StringPair(
					TheApp.loadString(R.string.AmpGBW),
					UnitFormatter.formatHertz(gainBandwidth())));
		}

		return ret;
	}

	@Override
	public final ArrayList listChildren(boolean detailed)
	{
		return buildSchematic();
	}

	/**
	 * Sizes all six resistors from Gain: with no series the values are exact, otherwise each pair
	 * is chosen from eSeries so that its ratio is close to half the gain.
	 */
	@Override
	public final void computeAll(double[] eSeries, double[] inductors, double[] capacitors)
	{
		if (eSeries == null)
		{
			// No ESeries.
			R1Nominal = 10e3;
			// With R1 = 10k, R2 = 5k·Gain gives R2/R1 = Gain/2; for Gain = 10 that is 50k.
			R2Nominal = 5e3 * Gain;
			R6Nominal = R2Nominal;
			R4Nominal = R2Nominal;
			R5Nominal = -1.0;
			if (Gain > 2)
			{
				// Chosen so 1 + R6/R5 = Gain/2 with R6 = R2; Gain = 10 gives R5 = 50k/4 = 12.5k
				// and R4 = 12.5k || 50k = 10k.
				R5Nominal = R2Nominal / ((Gain / 2.0) - 1.0);
				R4Nominal = R5Nominal * R2Nominal / (R5Nominal + R2Nominal);
			}
			// For Gain = 10 this is 10k || 50k ≈ 8.33k; with Gain <= 2 R5 stays -1 and R4 equals
			// R6.
			R3Nominal = (R1Nominal * R2Nominal) / (R1Nominal + R2Nominal);
			R1Value = R1Nominal;
			R2Value = R2Nominal;
			R3Value = R3Nominal;
			R4Value = R4Nominal;
			R5Value = R5Nominal;
			R6Value = R6Nominal;

			return;
		}

		// R3 = R1 || R2, R4 = R5 || R6.
		// R2/R1 closest to half the gain, around 10k.
		final double[] allPicks = new double[2];
		// Only the first, closest candidate is used; its nominal R2 and rounded R2 come from
		// separate fields of that Quad.
		final ArrayList<Quad> picks = closestRatios((Gain * 0.5), 10e3, eSeries);
		final Quad closest = picks.get(0);
		R1Value = R1Nominal = closest.yMin;
		R2Nominal = closest.xMin;
		R2Value = closest.xMax;
		// Starting values for when the search below does not run (Gain <= 2), giving the follower
		// sentinel for R5 and zero for R6 and R4.
		R5Nominal = -1;
		R6Nominal = 0;
		if (Gain > 2)
		{
			double best = Double.MAX_VALUE;
			// Tries every series value as R5, rounds the ideal R6 to its neighbouring series
			// values, and keeps the pair whose combine deviation has the smallest magnitude.
			for (double r5 : eSeries)
			{
				double r6Min = evaluate(r5);
				int len = ESeries.roundToNearestPair(r6Min, eSeries, allPicks);
				do
				{
					// roundToNearestPair returns how many entries it filled; the loop reads them from
					// the last down and assumes at least one, since allPicks[--len] runs before
					// len is tested.
					double r6 = allPicks[--len];
					double value = combine(r6, r5);
					double delta = Math.abs(value);
					if (delta < best)
					{
						best = delta;
						R5Nominal = r5;
						R6Nominal = r6;
					}
				} while (len > 0);
			}
			// Both members are scaled by the same factor, so the ratio found above is preserved
			// while the pair moves toward the 10k range.
			double scale = ESeries.decadeScale(10e3, eSeries);
			R5Nominal *= scale;
			R6Nominal *= scale;
		}

		// When Gain <= 2 these round the -1 and 0 starting values.
		R5Value = ESeries.roundToNearest(R5Nominal, eSeries);
		R6Value = ESeries.roundToNearest(R6Nominal, eSeries);
		R3Nominal = R1Value * R2Value / (R1Value + R2Value);
		// Default for the follower case, where the bias resistor equals the feedback resistor; the
		// gain-above-2 branch replaces it with R5 || R6 built from rounded values.
		R4Nominal = R6Nominal;
		if (Gain > 2)
		{
			R4Nominal = R5Value * R6Value / (R5Value + R6Value);
		}

		R3Value = ESeries.roundToNearest(R3Nominal, eSeries);
		R4Value = ESeries.roundToNearest(R4Nominal, eSeries);
	}

	/**
	 * Stores a user-fixed value without recomputing partners: R1, R2 and R6 must be positive, R3
	 * and R4 may be zero, and other roles are only validated.
	 */
	@Override
	public final void setValue(String role, double optValue)
		throws CalcException
	{
		switch (role)
		{
		case "R1":
			if (optValue <= 0)
				throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, role));
			R1Nominal = optValue;
			R1Value = optValue;
			break;
		case "R2":
			if (optValue <= 0)
				throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, role));
			R2Nominal = optValue;
			R2Value = optValue;
			break;
		case "R3":
			if (optValue < 0)
				throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, role));
			R3Nominal = optValue;
			R3Value = optValue;
			break;
		case "R4":
			if (optValue < 0)
				throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, role));
			R4Nominal = optValue;
			R4Value = optValue;
			break;
		// R5 has no range check, so any nonzero value is stored, and a non-positive R5Value makes
		// nonInvertingGain fall back to 1.
		case "R5":
			// Zero leaves R5 unchanged.
			if (optValue != 0)
			{
				R5Nominal = optValue;
				R5Value = optValue;
			}
			break;
		case "R6":
			if (optValue <= 0)
				throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, role));
			R6Nominal = optValue;
			R6Value = optValue;
			break;
		default:
			if (optValue <= 0)
				throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, role));
			break;
		}
	}

	/**
	 * Stores the swept part and recomputes its partners so the stage ratio stays at Gain/2,
	 * rounding the derived parts to eSeries; negative values are rejected for every role.
	 */
	@Override
	public final void setSweep(String role, double optValue, double[] eSeries,
		double[] inductors, double[] capacitors)
		throws CalcException
	{
		if (optValue < 0)
			throw new CalcException(
				TheApp.formatString(R.string.SchExInvalidVal1, role));

		switch (role)
		{
		case "R1":
			if (optValue <= 0)
				throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, role));
			R1Nominal = optValue;
			R1Value = optValue;
			// Recalc R2, R3.
			R2Nominal = (Gain * R1Nominal) / 2.0;
			R2Value = ESeries.roundToNearest(R2Nominal, eSeries);
			R3Nominal = (R1Value * R2Value) / (R1Value + R2Value);
			R3Value = ESeries.roundToNearest(R3Nominal, eSeries);
			break;
		case "R2":
			if (optValue <= 0)
				throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, role));
			R2Nominal = optValue;
			R2Value = optValue;
			// Inverse of the R1 case: R2 = 50k with Gain = 10 gives R1 = 10k.
			R1Nominal = (optValue * 2.0) / Gain;
			R1Value = ESeries.roundToNearest(R1Nominal, eSeries);
			// Re-calc R3
			R3Nominal = (R1Value * R2Value) / (R1Value + R2Value);
			R3Value = ESeries.roundToNearest(R3Nominal, eSeries);
			break;
		case "R3":
			R3Nominal = optValue;
			R3Value = optValue;
			// A zero bias resistor is stored, but no partners are derived from it.
			if (optValue <= 0)
				break;
			// Solves R3 = R1 || (R1·Gain/2) for R1, i.e. R1 = R3·(1 + 2/Gain); for Gain = 10 and
			// R3 = 8.33k that gives 10k.
			R1Nominal = (optValue + optValue * Gain / 2.0) * 2.0 / Gain;
			R1Value = ESeries.roundToNearest(R1Nominal, eSeries);
			R2Nominal = R1Value * Gain / 2.0;
			R2Value = ESeries.roundToNearest(R2Nominal, eSeries);
			break;
		case "R4":
			R4Nominal = optValue;
			R4Value = optValue;
			if (optValue <= 0)
				break;
			if (Gain > 2)
			{
				// From R4 = R5 || R6 with R6 = R5·(Gain/2 - 1), R6 = R4·Gain/2; Gain = 10 and R4 =
				// 10k give R6 = 50k and R5 = 12.5k.
				R6Nominal = (optValue * Gain) / 2.0;
				R6Value = ESeries.roundToNearest(R6Nominal, eSeries);
				R5Nominal = R6Value / (Gain / 2.0 - 1.0);
				R5Value = ESeries.roundToNearest(R5Nominal, eSeries);
			}
			else
			{
				// In the follower case the bias resistor matches the feedback resistor, so R6
				// takes R4's value.
				R6Nominal = optValue;
				R6Value = ESeries.roundToNearest(optValue, eSeries);
			}
			break;
		case "R5":
			if (optValue <= 0)
				throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, role));
			// When Gain <= 2 there is no R5 in the design, so a valid value is accepted but
			// nothing is stored.
			if (Gain > 2)
			{
				R5Nominal = optValue;
				R5Value = optValue;
				R6Nominal = optValue * (Gain / 2.0 - 1.0);
				R6Value = ESeries.roundToNearest(R6Nominal, eSeries);
				R4Nominal = (R5Value * R6Value) / (R5Value + R6Value);
				R4Value = ESeries.roundToNearest(R4Nominal, eSeries);
			}
			break;
		case "R6":
			if (optValue <= 0)
				throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, role));
			R6Nominal = optValue;
			R6Value = optValue;
			// Set first for the follower case; when Gain > 2 R4 is overwritten below with R5 ||
			// R6.
			R4Nominal = R6Value;
			R4Value = ESeries.roundToNearest(R4Nominal, eSeries);
			if (Gain > 2)
			{
				// Gain = 10 and R6 = 50k give R5 = 12.5k and R4 = 10k.
				R5Nominal = optValue / (Gain / 2.0 - 1.0);
				R5Value = ESeries.roundToNearest(R5Nominal, eSeries);
				R4Nominal = (R5Value * R6Value) / (R5Value + R6Value);
				R4Value = ESeries.roundToNearest(R4Nominal, eSeries);
			}
			break;
		default:
			if (optValue <= 0)
				throw new CalcException(
					TheApp.formatString(R.string.SchExInvalidVal1, role));
			break;
		}
	}

	/**
	 * Re-rounds every nominal to the given series without re-deriving any ratio, so values entered
	 * through setValue are also snapped.
	 */
	@Override
	public final void sweepAll(double[] eSeries, double[] inductors, double[] capacitors)
	{
		R1Value = ESeries.roundToNearest(R1Nominal, eSeries);
		R2Value = ESeries.roundToNearest(R2Nominal, eSeries);
		R3Value = ESeries.roundToNearest(R3Nominal, eSeries);
		R4Value = ESeries.roundToNearest(R4Nominal, eSeries);
		R5Value = ESeries.roundToNearest(R5Nominal, eSeries);
		R6Value = ESeries.roundToNearest(R6Nominal, eSeries);
	}

	// R6 for a given R5 so that 1 + R6/R5 equals half the gain.
	@Override
	public final double evaluate(double r5)
	{
		// For Gain = 10, R5 = 12.5k gives 50k; used as the ideal R6 in computeAll's search and by
		// reportEvaluated.
		return r5 * (Gain * 0.5 - 1.0);
	}

	/**
	 * Gain is required; Freq falls back to 100 kHz when absent.
	 */
	@Override
	public final void loadProperties(ParamMap props)
		throws CalcException
	{
		Gain = props.getDouble("Gain");
		Freq = props.getDoubleOr("Freq", 100e3);
	}

	// Relative deviation of 2/Gain * (1 + R6/R5) from 1.
	@Override
	public final double combine(double R6, double R5)
	{
		// Equals (2/Gain)(1 + R6/R5) - 1; for Gain = 10, R5 = 1.2 and R6 = 4.7 it gives about
		// -0.0167, and zero means an exact match.
		return (2.0 * R6 / R5 + 2.0 - Gain) / Gain;
	}

	/**
	 * Keeps the two gain fields in step: an edit to one returns the other's new text, an empty
	 * string clears it when the input can't be used, and any other key returns null.
	 */
	@Override
	public final Map mapValues(Object key, Object valueNum)
	{
		if (key.equals("Gain"))
		{
			final Map changes = new HashMap<>();

			try
			{
				final double gain = UnitFormatter.parseValue(valueNum.toString());
				// Zero or negative gains have no dB value, so they fall through and clear GainDb,
				// like unparseable text.
				if (gain > 0)
				{
					changes.put("GainDb",
							UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gain)));
					return changes;
				}
			}
			catch (NumberFormatException e)
			{}
			changes.put("GainDb", "");
			return changes;
		}
		else if (key.equals("GainDb"))
		{
			final Map changes = new HashMap<>();

			try
			{
				// Any finite dB figure maps to a positive ratio, so no range check is needed here;
				// 6.0206 dB maps back to 2.
				final double gain = UnitFormatter.parseValue(valueNum.toString());
				changes.put("Gain",
					UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(gain)));
				return changes;
			}
			catch (NumberFormatException e)
			{}
			changes.put("Gain", "");
			return changes;
		}

		return null;
	}

	/**
	 * The choice ids match the cases in simulate and runSweep, so a row picked here is handled by
	 * both.
	 */
	@Override
	public final Choice[] getOutputs()
	{
		// At or below a gain of 2 there is no R5/R6 ratio to tune, so no choices are offered.
		if (Gain <= 2.0)
			return null;

		// 2 outputs: inverting & non-inverting gain adjustments.
		return new Choice[]
		{
			new Choice(R.string.TuneLblGainInv,
					TheApp.loadString(R.string.TuneLblGainInv),
					TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(Gain),
							UnitFormatter.formatDb(UnitFormatter.voltageToDb(Gain))),
					// Changes R1; calculated R3;
					"R1", UnitFormatter.formatResistance(R1Value),
					OhmUnit.values(), new String[] {"R1", "R2", TheApp.loadString(R.string.TuneHdrDev)}),
			new Choice(R.string.TuneLblGainNonInv,
					TheApp.loadString(R.string.TuneLblGainNonInv),
					TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(Gain),
							UnitFormatter.formatDb(UnitFormatter.voltageToDb(Gain))),
					// Changes R5; calculated R4.
					"R5", UnitFormatter.formatResistance(R5Value),
					OhmUnit.values(), new String[] {"R5", "R6", TheApp.loadString(R.string.TuneHdrDev)}),
		};
	}

	@Override
	public final void runSweep(int choice, double start, double[] vzt, double[] inductors,
		double[] capacitors, Listener rpt)
	{
		// Each search covers one decade, for example 1k to 10k.
		final double sweepEnd = start * 10.0;
		switch (choice)
		{
		case R.string.TuneLblGainInv:
			// The inverting pair needs R2/R1 = Gain/2, so the target ratio is passed directly.
			reportSweep(rpt, 0.5 * Gain, start, sweepEnd, UnitFormatter::formatResistance, vzt);
			break;
		case R.string.TuneLblGainNonInv:
			// The non-inverting pair has an offset (1 + R6/R5), so this object is passed and its
			// evaluate and combine methods work out the partner and deviation.
			reportEvaluated(rpt, this, start, sweepEnd, UnitFormatter::formatResistance, vzt);
			break;
		}
	}
}
