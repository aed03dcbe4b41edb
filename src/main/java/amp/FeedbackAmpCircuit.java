/*
 * Sizes a two-op-amp amplifier: R2 and R4 set the overall gain, R6 and R7 give U2 its own gain,
 * and R1 and R3 give U1 local feedback only when a minimum U1 gain is asked for. loadProperties
 * reads the targets, which computeAll then needs to derive every resistor. computeAll gives exact
 * values when no series is passed and series values otherwise; setValue and setSweep fix one part
 * and, in setSweep, re-derive its partners. Each resistor is held twice: the computed value in the
 * *Init field and the value actually used. The listing methods, getCircuit's frequency-sweep
 * netlist and the tuning hooks all read those shared fields.
 */
package amp;

import com.garsavio.circuitcalculator.R;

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

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.garsavio.circuitcalculator.TheApp.formatString;
import static com.garsavio.circuitcalculator.TheApp.loadString;
import static model.ESeries.ceilingValue;
import static model.ESeries.floorValue;
import static model.ESeries.roundToNearest;
import static model.UnitFormatter.formatDb;
import static model.UnitFormatter.formatHertz;
import static model.UnitFormatter.formatResistance;
import static model.UnitFormatter.formatScientific;
import static model.UnitFormatter.parseValue;
import static model.UnitFormatter.voltageToDb;

final class FeedbackAmpCircuit extends CircuitElement implements Mapping, Solver, Simulation
{
	/**
	 * The *Init fields hold values before series rounding and the plain fields the values in use;
	 * -1 means not yet computed, and a negative R3 or R6 also means that resistor is absent. rs is
	 * the input source resistance derived by updateGain.
	 */
	private double r1Init  = -1, r2Init  = -1, r3Init  = -1, r4Init  = -1, r5Init  = -1, r6Init  = -1, r7Init  = -1, rs = 0;
	private double r1      = -1, r2      = -1, r3      = -1, r4      = -1, r5      = -1, r6      = -1, r7      = -1;
	/**
	 * gain is the overall target gain, freq the frequency fed to the GBW figures and the sweep,
	 * and gainU1 the minimum U1 gain, where 0 means no minimum.
	 */
	private double gain = 0, freq = 100e3, gainU1 = 0;

	FeedbackAmpCircuit(int id)
	{
		super(DriverType.CompositeCurrentBoostedLineDriver, id);

		// Each input is registered with its label resource, default text and allowed range;
		// Gain/GainDb and GU1/GU1Db are linear and dB views of the same value, kept in step by
		// mapValues.
		final AbstractMap map = getPropertySet();
		map.put("Gain", new Message(3, R.string.AmpInGain, "5", 2, 1e6));
		map.put("GainDb", new Message(3, R.string.AmpInGainDb, "13.98", -60, 120));
		map.put("Freq", new Message(3, R.string.AmpInFreq, "20k", 1, 1e12));
		map.put("GU1", new Message(3, R.string.DrvInMinGainU1, "", 2, 1e6));
		map.put("GU1Db", new Message(3, R.string.AmpInGainDb, "", -60, 120));
	}

	private double baseGain()   {return r2 <= 0 ? 1 : r4 / r2 + 1;}
	/**
	 * Without local feedback (R1 zero or R3 negative), U1 is taken to supply whatever gain U2
	 * leaves, so with gain 16 and U2 at 4 this returns 4.
	 */
	private double stage1Gain() {return r1 > 0 && r3 >= 0 ? r3 / r1 + 1 : gain / stage2Gain();}
	private double stage2Gain() {return r6 <= 0 ? 1 : r7 / r6 + 1;}

	static ArrayList buildSchematic()
	{
		final ArrayList list = new ArrayList();
		list.add(new CompositeShape(200, 175, Shape.opAmpFlipped, "U1", 40, -10,  40,  -100));
		list.add(new CompositeShape(500, 125, Shape.opAmp, "U2", 40, -10,  40,  -100));
		list.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "Rs",  0,  20,  0,   -35));
		list.add(new CompositeShape(150,  25, Shape.resistorVertical, "R1*", 20, -20, 20,  -40));
		list.add(new CompositeShape(150, -75, Shape.resistorVertical, "R2", 20, -20, 20,  -40));
		list.add(new CompositeShape(275,  50, Shape.resistorHorizontal, "R3*", 0,  -35, 0,   -55));
		list.add(new CompositeShape(275, -50, Shape.resistorHorizontal, "R4",  0,  20,  0,   -35));
		list.add(new CompositeShape(375,  50, Shape.resistorHorizontal, "R5",  0,  20,  0,   -35));
		list.add(new CompositeShape(375, 150, Shape.resistorHorizontal, "R6",  0,  20,  0,   -35));
		list.add(new CompositeShape(575, 150, Shape.resistorHorizontal, "R7",  0,  20,  0,   -35));
		list.add(new CompositeShape(150, -150, Shape.ground));
		list.add(new CompositeShape(350, 150, Shape.groundHorizontal));
		list.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
		list.add(new Line(new float[] {150, 150, 250}, new float[] {100, 50, 50}));
		list.add(new Line(new float[] {350, 350}, new float[] {50, 125}));
		list.add(new Line(new float[] {150, 250}, new float[] {-50, -50}));
		list.add(new Line(new float[] {450, 450, 550}, new float[] {100, 150, 150}));
		list.add(new Line(new float[] {350, 650, 650, 700}, new float[] {-50, -50, 150, 150}));
		list.add(new Junction(150, 50));
		list.add(new Junction(150, -50));
		list.add(new Junction(350, 50));
		list.add(new Junction(450, 150));
		list.add(new Junction(650, 75));
		list.add(new Junction(650, 150));
		list.add(new TextLabel("G", 275, -125));
		list.add(new TextLabel("G1", 275, -150));
		list.add(new TextLabel("G2", 275, -175));
		return list;
	}

	/**
	 * The GBW figure passes the stage's gain, freq and 100 to multiplyAll; listProperties and
	 * listElements build the same figure inline.
	 */
	private double stage1Gbw() {return multiplyAll(stage1Gain(), freq, 100);}
	private double stage2Gbw() {return multiplyAll(stage2Gain(), freq, 100);}

	// Source resistance seen at the input: (R2 || R4 + R1) || R3
	private void updateGain()
	{
		// Example: R2 = 1000 and R4 = 4000 give 800; with R1 = 0 and R3 = -1 the R3 step is
		// skipped, so Rs = 800.
		double k = r4;
		if (r2 > 0) 
		    k = r2 * r4 / (r2 + r4);
		k += r1;
		if (r3 >= 0)
		    k = k * r3 / (k + r3);
		rs = k; 
	}

	@Override
	public final void simulate(int tag, String[] outputNames, double[] inCol, double[] outCol, double[] outCol2) throws CalcException
	{
		// This tag is the one getOutputs offers; the first two outputs are read as R2 and R4, and
		// a parse failure is rethrown as a CalcException.
		if (tag == R.string.TuneLblGain)
		{
			try
			{
				r2 = r2Init = parseValue(outputNames[0]);
				r4 = r4Init = parseValue(outputNames[1]);
				updateGain();
			}
			catch (NumberFormatException e) {throw new CalcException(e.getMessage());}
		}
	}

	@Override
	public final Simulation.Sweep getCircuit()
	{
		final ArrayList list = new ArrayList<>();
		// Parts share a node when they use the same number: node 1 is tied to Ground, and the
		// voltmeter reads between node 1 and node 7, where R4 and R7 meet.
		list.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
		list.add(Resistor2.create(r1).setNode(0, 3).setNode(1, 4));
		list.add(Resistor2.create(r2).setNode(0, 1).setNode(1, 4));
		list.add(Resistor2.create(r3).setNode(0, 3).setNode(1, 5));
		list.add(Resistor2.create(r4).setNode(0, 4).setNode(1, 7));
		list.add(Resistor2.create(r6).setNode(0, 1).setNode(1, 6));
		list.add(Resistor2.create(r7).setNode(0, 6).setNode(1, 7));
		list.add(new OpAmp(stage1Gbw()).setNode(2, 5).setNode(1, 2).setNode(0, 3));
		list.add(new OpAmp(stage2Gbw()).setNode(2, 7).setNode(1, 5).setNode(0, 6));
		list.add(new Ground().setNode(0, 1));
		list.add(new Voltmeter().setNode(0, 1).setNode(1, 7));
		return Simulation.Sweep.createFrequencySweep(list, freq);
	}

	@Override
	public final Component findProperty(String name, boolean simplified)
	{
		// Names match the labels drawn by buildSchematic; Rs has no separate computed value, so rs
		// fills both slots, and an unknown name yields null.
		switch (name)
		{
			case "U1":
			{
				final Component c = new Component(this, name, 47, loadString(R.string.LblOA));
				if (!simplified)
					c.addDetail(loadString(R.string.ICMinGBW), formatHertz(stage1Gbw()));
				return c;
			}
			case "U2":
			{
				final Component c = new Component(this, name, 47, loadString(R.string.LblOA));
				if (!simplified)
					c.addDetail(loadString(R.string.ICMinGBW), formatHertz(stage2Gbw()));
				return c;
			}

			case "R1*": return new Component(this, name, 1, r1Init, r1);
			case "R2": return new Component(this, name, 1, r2Init, r2);
			case "R3*": return new Component(this, name, 1, r3Init, r3);
			case "R4": return new Component(this, name, 1, r4Init, r4);
			case "R5": return new Component(this, name, 1, r5Init, r5);
			case "R6": return new Component(this, name, 1, r6Init, r6);
			case "R7": return new Component(this, name, 1, r7Init, r7);
			case "Rs": return new Component(this, name, 1, rs, rs);
		}
		return null;
	}

	@Override
	public final ArrayList listProperties(boolean simplified)
	{
		final ArrayList list = new ArrayList<>();
		list.add(new Component(this, "R1*", 1, r1Init, r1));
		list.add(new Component(this, "R2", 1, r2Init, r2));
		list.add(new Component(this, "R3*", 1, r3Init, r3));
		list.add(new Component(this, "R4", 1, r4Init, r4));
		list.add(new Component(this, "R5", 1, r5Init, r5));
		list.add(new Component(this, "R6", 1, r6Init, r6));
		list.add(new Component(this, "R7", 1, r7Init, r7));
		list.add(new Component(this, "Rs", 1, rs, rs));

		final double dev1 = stage1Gain();
		final Component u1 = new Component(this, "U1", 47, loadString(R.string.LblOA));
		if (!simplified)
			u1.addDetail(loadString(R.string.ICMinGBW), formatHertz(multiplyAll(dev1, freq, 100)));
		list.add(u1);
		final double dev2 = stage2Gain();
		final Component u2 = new Component(this, "U2", 47, loadString(R.string.LblOA));
		if (!simplified)
			u2.addDetail(loadString(R.string.ICMinGBW), formatHertz(multiplyAll(dev2, freq, 100)));
		list.add(u2);

		// The shown gain is the smaller of the feedback gain R4/R2 + 1 and the product of the
		// stage gains; with R2 = 1000, R4 = 15000, R6 = 1000, R7 = 3000 and R1 = 0 at target gain
		// 16, both are 16.
		final double k = Math.min(baseGain(), dev1 * dev2);
		list.add(new Component(this, "G", -49, formatString(R.string.AmpSchGain2, formatScientific(k), formatDb(voltageToDb(k)))));
		list.add(new Component(this, "G1", -49, formatString(R.string.DrvSchGainFirst2, formatScientific(dev1), formatDb(voltageToDb(dev1)))));
		list.add(new Component(this, "G2", -49, formatString(R.string.DrvSchGainSecond2, formatScientific(dev2), formatDb(voltageToDb(dev2)))));
		return list;
	}

	@Override
	public final float[][] getPoints()
	{
		return new float[][] {{1, 1}, {1}, {1, 1}};
	}

	@Override
	public final ArrayList listElements(boolean simplified)
	{
		final ArrayList list = new ArrayList<>();
		// The headline gain comes only from R2 and R4, not from the stage gains.
		final double dev = baseGain();
		list.add(new StringPair(loadString(R.string.SchGain), formatString(R.string.SchGain2, formatScientific(dev), formatDb(voltageToDb(dev)))));
		if (!simplified)
		{
			list.add(new StringPair("U1 " + loadString(R.string.AmpGBW), formatHertz(multiplyAll(stage1Gain(), freq, 100))));
			list.add(new StringPair("U2 " + loadString(R.string.AmpGBW), formatHertz(multiplyAll(stage2Gain(), freq, 100))));
		}
		return list;
	}

	@Override
	public final ArrayList listChildren(boolean simplified)
	{
		return buildSchematic();
	}

	/**
	 * Gives the R4 that sets the target gain from an R2 of n, the same ratio computeAll uses: n =
	 * 1000 at gain 5 gives 4000.
	 */
	@Override
	public final double evaluate(double n) {return n * (gain - 1);}

	@Override
	public final void loadProperties(ParamMap map) throws CalcException
	{
		// Gain has no fallback, while a missing Freq falls back to 100 kHz and a missing GU1 to 0,
		// which turns off the U1 minimum.
		gain = map.getDouble("Gain");
		freq = map.getDoubleOr("Freq", 100e3);
		gainU1 = map.getDoubleOr("GU1", 0);
	}

	/**
	 * Relative error of the gain g1/g2 + 1 against the target: at gain 5, 4000/1000 gives 0 and
	 * 3900/1000 gives -0.02.
	 */
	@Override
	public final double combine(double g1, double g2) {return (g1 / g2 + 1) / gain - 1;}

	@Override
	public final void computeAll(double[] E, double[] ri, double[] rl)
	{
		// Every pass starts with U1 free of local feedback; R3 = -1 is the marker stage1Gain and
		// updateGain read as absent.
		r1 = r1Init = 0;
		r3 = r3Init = -1;
		// With no series the values are exact: R2 and R6 are fixed at 1 kΩ and the gain is split
		// evenly, U2 getting sqrt(gain).
		if (E == null)
		{
			r2 = r2Init = 1000;
			r4 = r4Init = (gain - 1) * 1000;
			r6 = r6Init = 1000;
			final double k = Math.sqrt(gain);
			r7 = r7Init = (k - 1) * 1000;
			r5 = r5Init = r6 * r7 / (r6 + r7);
			// U1 gets R1 and R3 only when the gain left for it is below the minimum; gain 16 with
			// gainU1 10 leaves 4 < 10, so R1 = 1000 and R3 = 9000.
			if (gainU1 > 0 && gain / k < gainU1)
			{
				r1 = r1Init = 1000;
				r3 = r3Init = (gainU1 - 1) * 1000;
			}
			updateGain();
			return;
		}

		// With a series, R2 and R4 come from the first candidate of closestValues, with R4's
		// computed and used values taken from different fields of the Quad.
		final Quad q1 = (Quad)closestValues(this, 1000, E).get(0);
		r2 = r2Init = q1.yMin;
		r4Init = q1.xMin;
		r4 = q1.xMax;
		// U2 starts with R6 negative, so stage2Gain returns 1; its feedback is only sized when
		// gain exceeds 2.
		r6 = r6Init = -1;
		r7 = r7Init = 0;
		r5 = r5Init = 0;
		if (gain > 2)
		{
			final double k = Math.sqrt(gain);
			final Quad q2 = (Quad)closestRatios(k - 1, 1000, E).get(0);
			r6 = r6Init = q2.yMin;
			r7Init = q2.xMin;
			r7 = q2.xMax;
			r5 = roundToNearest(r5Init = r6 * r7 / (r6 + r7), E);
			if (gainU1 > 0 && gain / k < gainU1)
			{
				r1 = r1Init = 1000;
				r3 = r3Init = (gainU1 - 1) * 1000;
				final Quad q3 = (Quad)closestRatios(gainU1 - 1, 1000, E).get(0);
				r3Init = q3.xMin;
				r3 = q3.xMax;
				r1 = r1Init = q3.yMin;
			}
		}
		updateGain();
	}

	@Override
	public final void setValue(String name, double val) throws CalcException
	{
		// Negative values are allowed only for R6 and R3*, where they mark the part as absent; R2,
		// R3* and R6 also reject zero, while unknown names are ignored.
		if (val < 0 && !name.equals("R6") && !name.equals("R3*"))
			throw new CalcException(formatString(R.string.SchExInvalidVal1, name));
		switch (name)
		{
			case "R1*":
			{
				r1 = r1Init = val;
				break;
			}
			case "R2":
			{
				if (val == 0)
					throw new CalcException(formatString(R.string.SchExInvalidVal2, name, formatResistance(val)));
				r2 = r2Init = val;
				break;
			}
			case "R3*":
			{
				if (val == 0)
					throw new CalcException(formatString(R.string.SchExInvalidVal2, name, formatResistance(val)));
				r3 = r3Init = val;
				break;
			}
			case "R4":
			{
				r4 = r4Init = val;
				break;
			}
			case "R5":
			{
				r5 = r5Init = val;
				break;
			}
			case "R6":
			{
				if (val == 0)
					throw new CalcException(formatString(R.string.SchExInvalidVal2, name, formatResistance(val)));
				r6 = r6Init = val;
				break;
			}
			case "R7":
			{
				r7 = r7Init = val;
				break;
			}
			case "Rs":
			{
				rs = val;
				break;
			}
			default: return;
		}
	}

	@Override
	public final void setSweep(String name, double val, double[] series, double[] ri, double[] rl) throws CalcException
	{
		// Setting R6 keeps U2 at sqrt(gain): at gain 16, R6 = 2000 gives R7 = 6000 and R5 = 1500
		// before series rounding; R5 uses the rounded R7.
		if (name.equals("R6"))
		{
			if (val < 0 && gain > 2)
				throw new CalcException(formatString(R.string.SchExInvalidVal2, name, formatResistance(val)));
			r6 = r6Init = val;
			// Zero or negative R6 removes U2's feedback, so R7 and R5 are cleared as well.
			if (val <= 0)
			{
				r7 = r7Init = 0;
				r5 = r5Init = 0;
			}
			else
			{
				r7 = roundToNearest(r7Init = val * (Math.sqrt(gain) - 1), series);
				r5 = roundToNearest(r5Init = r6 * r7 / (r6 + r7), series);
			}
		}
		else if (name.equals("R3*"))
		{
			if (val == 0)
				throw new CalcException(formatString(R.string.SchExInvalidVal2, name, formatResistance(val)));
			// With a U1 minimum, R1 follows R3 through floorValue of R3/(gainU1 - 1), so R3 = 9000
			// with gainU1 = 10 gives R1 = 1000.
			if (gainU1 > 0 && val > 0)
			{
				r3 = r3Init = val;
				r1 = floorValue(r1Init = val / (gainU1 - 1), series);
			}
			else if (val < 0)
			{
				// Negative R3 marks U1 without local feedback, so R1 is zeroed to match.
				r3 = r3Init = val;
				r1 = r1Init = 0;
			}
			else if (val < r1)
				throw new CalcException(formatString(R.string.SchExValTooLow2, name, formatResistance(val)));
			else
				r3 = r3Init = val;
			updateGain();
		}
		else
		{
			// R6 and R3* are handled above, so from here every name needs a non-negative value.
			if (val < 0)
				throw new CalcException(formatString(R.string.SchExInvalidVal1, name));
			switch (name)
			{
				case "R1*":
				{
					final double g = gainU1;
					r1 = r1Init = val;
					// Without a U1 minimum R3 is set to 100 × R1; with one, R3 = R1(gainU1 - 1)
					// through ceilingValue.
					r3 = g > 0 ? ceilingValue(r3Init = val * (g - 1), series) : roundToNearest(r3Init = val * 100, series);
					updateGain();
					break;
				}
				case "R2":
				{
					if (val <= 0)
						throw new CalcException(formatString(R.string.SchExInvalidVal1, name));
					r2 = r2Init = val;
					// R2 = 1000 at gain 5 gives R4 = 4000, and setting R4 = 4000 below gives back
					// R2 = 1000.
					r4 = roundToNearest(r4Init = val * (gain - 1), series);
					updateGain();
					break;
				}
				case "R4":
				{
					if (val <= 0)
						throw new CalcException(formatString(R.string.SchExInvalidVal1, name));
					r4 = r4Init = val;
					r2 = roundToNearest(r2Init = val / (gain - 1), series);
					updateGain();
					break;
				}
				case "R5":
				{
					r5 = r5Init = val;
					if (val > 0)
					{
						final double k = Math.sqrt(gain) - 1;
						if (k > 0)
						{
							// R7 is taken from R5 * sqrt(G), and R6 is R7 divided by sqrt(G) - 1,
							// so that R6 || R7 equals R5.
							r7 = roundToNearest(r7Init = r5Init * (k + 1), series);
							r6 = roundToNearest(r6Init = r7Init / k, series);
						}
						else
						{
							// Gain of 1 or less leaves U2 without feedback, so R6 is marked absent
							// and R7 just takes R5's value.
							r6 = r6Init = -1;
							r7 = roundToNearest(r7Init = val, series);
						}
					}
					break;
				}
				case "R7":
				{
					// Zero R7 removes U2's feedback: R6 is marked absent and R5 cleared.
					if (val == 0)
					{
						r7 = r7Init = 0;
						r5 = r5Init = 0;
						r6 = r6Init = -1;
					}
					else
					{
						r7 = r7Init = val;
						r6 = roundToNearest(r6Init = val / (Math.sqrt(gain) - 1), series);
						r5 = roundToNearest(r5Init = r6 * r7 / (r6 + r7), series);
					}
					break;
				}
				case "Rs":
				{
					rs = val;
					// With R1 = 0 the source resistance is R2 || R4, and choosing R4 = Rs·G and R2
					// = R4/(G - 1) makes that exactly Rs: Rs = 800 at gain 5 gives 4000 and 1000.
					if (r1 == 0)
					{
						if (val > 0)
						{
							r4 = roundToNearest(r4Init = val * gain, series);
							r2 = roundToNearest(r2Init = r4 / (gain - 1), series);
						}
					}
					else
					{
						// solve the source resistance equation for R1 with the current R3/R1 ratio
						final double x = r3 / r1,
							f = r2 + r4,
							y = f * val,
							s = r2 * r4,
							c = 2 * f,
							v = c * s * val,
							z = y * y,
							w = (Math.sqrt(((z - v + s * s) * x + 2 * y * y + v) * x + z) + (y - s) * x + y) / (c * x);
						// w is the positive root of x·R1² + (x·p − Rs(1 + x))·R1 − Rs·p = 0, where
						// p = R2 || R4, with every term scaled by f. Example: p = 800, x = 9 and
						// Rs = 1500 give R1 = 1000, since (800 + 1000) || 9000 = 1500.
						r1Init = w;
						r1 = roundToNearest(w, series);
						// R3 is re-derived from the R3/R1 ratio x that the root was solved with.
						r3 = roundToNearest(r3Init = w * x, series);
					}
					break;
				}
				default:
					// Names with no derivation rule are checked for a positive value and otherwise
					// left unchanged.
					if (val <= 0)
						throw new CalcException(formatString(R.string.SchExInvalidVal1, name));
					return;
			}
		}
	}

	@Override
	public final void sweepAll(double[] series, double[] ri, double[] rl)
	{
		// Re-rounds every stored computed value to the new series without deriving anything again.
		r1 = roundToNearest(r1Init, series);
		r2 = roundToNearest(r2Init, series);
		r3 = roundToNearest(r3Init, series);
		r4 = roundToNearest(r4Init, series);
		r5 = roundToNearest(r5Init, series);
		r6 = roundToNearest(r6Init, series);
		r7 = roundToNearest(r7Init, series);
	}

	@Override
	public final void runSweep(int tag, double f, double[] c2Series, double[] r5Series, double[] r6Series, Listener callback)
	{
		// Only the gain tuning tag is handled; this element is handed to reportEvaluated with f
		// and 10·f, the resistance formatter and the series.
		if (tag == R.string.TuneLblGain)
			reportEvaluated(callback, this, f, f * 10, UnitFormatter::formatResistance, c2Series);
	}

	@Override
	public final Map mapValues(Object propName, Object propValue)
	{
		// Editing either the linear or the dB form of a gain returns the other form to display; a
		// non-positive or unreadable linear value clears the dB field, and an unknown property
		// returns null.
		if (propName.equals("Gain"))
		{
			final HashMap map = new HashMap();
			try
			{
				final double gain = UnitFormatter.parseValue(propValue.toString());
				if (gain > 0)
					map.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gain)));
				else
					map.put("GainDb", "");
			}
			catch (NumberFormatException ignored) {map.put("GainDb", "");}
			return map;
		}
		if (propName.equals("GainDb"))
		{
			final HashMap map = new HashMap();
			try {map.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(propValue.toString()))));}
			catch (NumberFormatException ignored) {map.put("Gain", "");}
			return map;
		}
		if (propName.equals("GU1"))
		{
			final HashMap map = new HashMap();
			try
			{
				final double gain = UnitFormatter.parseValue(propValue.toString());
				if (gain > 0)
					map.put("GU1Db", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gain)));
				else
					map.put("GU1Db", "");
			}
			catch (NumberFormatException ignored) {map.put("GU1Db", "");}
			return map;
		}
		if (propName.equals("GU1Db"))
		{
			final HashMap map = new HashMap();
			try {map.put("GU1", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(propValue.toString()))));}
			catch (NumberFormatException ignored) {map.put("GU1", "");}
			return map;
		}
		return null;
	}

	@Override
	public final Choice[] getOutputs()
	{
		// A target gain of 1 or less offers no tuning choice; otherwise a single choice tunes R2
		// and lists R2, R4 and the deviation, which simulate reads back under the same tag.
		if (gain <= 1)
			return null;
		return new Choice[] {new Choice(R.string.TuneLblGain,
			loadString(R.string.TuneLblGain), formatString(R.string.TuneTgtGain2, formatScientific(gain), formatDb(voltageToDb(gain))),
			"R2", formatResistance(r2), OhmUnit.values(), new String[] {"R2", "R4", loadString(R.string.TuneHdrDev)})
		};
	}
}
