/*
 * Sizes and draws a filter made of identical RC sections in series, feeding the base of an NPN
 * transistor that drives a load. loadProperties reads the user inputs. computeAll then derives the
 * section resistor and capacitor and rounds them to the given E-series. sweepAll or setSweep can
 * later replace the rounded values. listProperties, listElements and listChildren report and draw
 * the result, recomputing the attenuation from the rounded parts, while mapValues keeps the linear
 * and decibel attenuation inputs in step.
 */
package app.power;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Raltatec with BJT
 */

final class BjtRaltatec extends CircuitElement
{
	/**
	 * Linear voltage ratio requested across the whole RC chain; only this form is read, and the
	 * decibel input reaches it through mapValues.
	 */
	private double attenuation;
	private double frequency;
	private double outputVoltage;
	private double outputCurrent;
	private double beta;
	private int stageCount;
	/**
	 * Exact values from computeAll; they stay -1 until it runs, and sweepAll rounds from them
	 * again.
	 */
	private double nominalResistance = -1.0;
	private double nominalCapacitance = -1.0;
	/**
	 * E-series values actually used for drawing and attenuation; setSweep may overwrite the
	 * capacitance.
	 */
	private double resistance = -1.0;
	private double capacitance = -1.0;

	/**
	 * Fixed one-section layout at constant coordinates, independent of any instance; listChildren
	 * builds the drawing that follows stageCount.
	 */
	static ArrayList createSchematicShapes()
	{
		ArrayList list = new ArrayList();
		list.add(new CompositeShape(225, 250, Shape.npn, "Q", 30, -10, 50, -10));
		list.add(new CompositeShape(75, 250, Shape.resistorHorizontal, "R", 0, 20, 0, -35));
		list.add(new CompositeShape(150, 150, Shape.capacitorVertical, "C", 10, 0, 10, -40));

		list.add(new CompositeShape(50, 175, Shape.resistorVertical, "Rv", 20, -20, 20, -40));
		list.add(new CompositeShape(250, 175, Shape.resistorVertical, "Rload", 20, -20, 20, -40));

		list.add(new CompositeShape(50, 100, Shape.ground));
		list.add(new CompositeShape(150, 100, Shape.ground));
		list.add(new CompositeShape(250, 100, Shape.ground));

		list.add(new Line(new float[] {0, 50, 50}, new float[] {300, 300, 250}) );
		list.add(new Line(new float[] {50, 250}, new float[] {300, 300}));
		list.add(new Line(new float[] {150, 150, 200}, new float[] {175, 250, 250}));
		list.add(new Line(new float[] {50, 150}, new float[] {200, 200}));

		list.add(new Junction(50, 300));
		list.add(new Junction(150, 200));
		list.add(new Junction(150, 250));
		return list;
	}

	/**
	 * Each input gets a default and a range; "Att" and "AttDbU" describe the same quantity in two
	 * forms.
	 */
	BjtRaltatec(int id)
	{
		super(PowerTopology.BjtCapacitanceMultiplier, id);
		AbstractMap propSet = getPropertySet();
		propSet.put("Att", new Message(3, R.string.PwrInAtt, "100", 1., 10e6));
		propSet.put("AttDbU", new Message(3, R.string.PwrInAttDb, "40", 0., 140));
		propSet.put("Freq", new Message(3, R.string.PwrInFreq, "50k", 1., 1e12));
		propSet.put("Vout", new Message(3, R.string.PwrInVout, "12", 0., 3e3));
		propSet.put("Iout", new Message(3, R.string.PwrInIout, "1", 0., 1e3));
		propSet.put("Beta", new Message(3, R.string.PwrInBjtBeta, "50", 10., 1e6));
		propSet.put("N", new Message(2, R.string.PwrInStageCount, "1", 1., 10));
	}

	/**
	 * Ohm's law on the requested output, e.g. 12 V at 1 A gives 12 Ω; with a zero current the
	 * double division yields infinity.
	 */
	private double loadResistance()
	{
		return outputVoltage / outputCurrent;
	}

	private double inputVoltage()
	{	// output voltage plus base-emitter drop plus base resistor chain drop
		// Both 0.6 V drops must match the voltage used in computeAll.
		return outputVoltage + 0.6 + 0.6;
	}

	private String frequencyText()
	{
		return TheApp.formatString(R.string.PwrSchFreq1, UnitFormatter.formatHertz(frequency));
	}

	/**
	 * Voltage ratio of the ladder, built from impedances: zc = 1/(jωC) and zr = R + zc, so one
	 * section gives zr/zc = 1 + jωRC. For example, ωRC = 99 gives |1 + j99| ≈ 99.005. Each later
	 * section divides by its shunt impedance and multiplies by that impedance plus R.
	 */
	private double computeAttenuation()
	{
		Complex zc = new Complex(1.0, 0).divide(0., 2. * Math.PI * frequency * capacitance);
		double r1 = resistance;
		Complex zr = Complex.addReal(r1, zc);
		Complex z = Complex.divide(zr, zc);
		Complex z2 = new Complex();
		for (int i = 1; i < stageCount; i++)
		{	// fold the next RC stage into the ladder
			z2.set(zc).multiply(zr).divide(zr.add(zc));
			z.divide(z2).multiplyInPlace(zr.set(z2).plusReal(r1));
		}
		return z.abs();
	}

	private String attenuationText()
	{
		double att = computeAttenuation();
		return TheApp.formatString(R.string.PwrSchAtt2,
			UnitFormatter.formatScientific(att),
			UnitFormatter.formatDb(UnitFormatter.voltageToDb(att)));
	}

	/**
	 * Only the three keys shown resolve to a part; any other key yields null.
	 */
	@Override public final Component findProperty(String key, boolean ac)
	{
		switch (key)
		{
			case "R": return new Component(this, key, 1, nominalResistance, resistance);
			case "C": return new Component(this, key, 4, nominalCapacitance, capacitance);
			case "Q":
				return new Component(this, key, -48, "NPN")
					.addDetail(TheApp.loadString(R.string.ICh21e), UnitFormatter.formatScientific(beta));
		}
		return null;
	}

	/**
	 * Attenuation here comes from the rounded R and C, so it can differ from the value the user
	 * requested.
	 */
	@Override public final ArrayList listProperties(boolean ac)
	{
		ArrayList list = new ArrayList();
		list.add(new Component(this, "R", 1, nominalResistance, resistance));
		list.add(new Component(this, "C", 4, nominalCapacitance, capacitance));
		list.add(new Component(this, "Rload", -49,
			UnitFormatter.formatResistanceNoUnit(loadResistance())));
		list.add(new Component(this, "Q", 45, "NPN")
			.addDetail(TheApp.loadString(R.string.ICh21e), UnitFormatter.formatScientific(beta)));
		list.add(new Component(this, "In", -49,
			UnitFormatter.formatVolt(inputVoltage()) + ", " + UnitFormatter.formatAmpere(outputCurrent)));
		list.add(new Component(this, "Out", -49,
			UnitFormatter.formatVolt(outputVoltage) + ", " + UnitFormatter.formatAmpere(outputCurrent)));
		list.add(new Component(this, "F", -49, frequencyText()));
		list.add(new Component(this, "Att", -49, attenuationText()));
		return list;
	}

	@Override public final float[][] getPoints()
	{
		return new float[][] {{1, 1}, {1}, {1, 1}, {1, 1}};
	}

	@Override public final ArrayList listElements(boolean ac)
	{
		ArrayList list = new ArrayList();
		double att = computeAttenuation();
		list.add(new StringPair(TheApp.loadString(R.string.PwrAtt),
			String.format("%1$s (%2$s) @ %3$s", UnitFormatter.formatScientific(att), UnitFormatter.formatDb(UnitFormatter.voltageToDb(att)),
				UnitFormatter.formatHertz(frequency))));
		return list;
	}

	/**
	 * Each RC section advances x by 100 (75 to the capacitor, then 25 more), so the transistor, Rv
	 * and Rload move right as stageCount grows. With one section, x ends at 175, Q sits at 275, Rv
	 * at 225 and Rload at 300.
	 */
	@Override public final ArrayList listChildren(boolean ac)
	{
		ArrayList list = new ArrayList();
		list.add(new Line(new float[] {50, 50}, new float[] {300, 250}));
		list.add(new Junction(50, 300));
		float x = 75;
		for (int i = 0; i < stageCount; ++i)
		{
			list.add(new CompositeShape(x, 250, Shape.resistorHorizontal, "R", 0, 20, 0, -35));
			list.add(new CompositeShape(x += 75, 150, Shape.capacitorVertical, "C", 10, 0, 10, -50));
			list.add(new CompositeShape(x, 100, Shape.ground));
			list.add(new Line(new float[] {x, x}, new float[] {175, 250}));
			list.add(new Junction(x, 250));
			x += 25;
		}
		list.add(new CompositeShape(x + 100, 250, Shape.npn, "Q", 30, 5, 50, 5, new CompositeShape.PropertySpec[] {
			new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICh21e), 30, -20)}));

		float x1 = x + 50;
		list.add(new CompositeShape(x1, 175, Shape.resistorVertical, "Rv", 20, -20, 20, -40));
		float x2 = x + 125;
		list.add(new CompositeShape(x2, 175, Shape.resistorVertical, "Rload", 20, -20, 20, -40));

		list.add(new CompositeShape(x1, 100, Shape.ground));
		list.add(new CompositeShape(x2, 100, Shape.ground));

		list.add(new Line(new float[] {0, x2}, new float[] {300, 300}) );
		// Joins the last capacitor node to the transistor base side.
		list.add(new Line(new float[] {x - 25, x + 75}, new float[] {250, 250}));
		list.add(new Line(new float[] {x1, x1}, new float[] {200, 250}));
		// These frame and grid lines use fixed coordinates and do not move with the stage count.
		list.add(new Line(Shape.colorFrame, new float[] {160, 265}, new float[] {340, 340}));
		list.add(new Line(Shape.colorFrame, new float[] {150, 245}, new float[] {320, 320}));
		list.add(new Line(Shape.colorGrid, new float[] {175, 185, 205, 225, 245, 255},
			new float[] {340, 360, 320, 360, 320, 340}));
		list.add(new Junction(x1, 250));

		list.add(new TextLabel("In", 10, 310));
		list.add(new TextLabel("Out", x + 135, 200));
		list.add(new TextLabel("F", 25, 25));
		list.add(new TextLabel("Att", 25, 0));
		return list;
	}

	/**
	 * Requires loadProperties first. The 0.6 V base-emitter drop is split across the n series
	 * resistors carrying the base current Iout/(β+1). With β=50, 1 A and n=1 this gives R =
	 * 51·0.6/1 = 30.6 Ω.
	 */
	@Override public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries)
	{
		double v1 = 0.6; // base-emitter
		double n = stageCount;
		nominalResistance = (beta + 1.0) * (v1 / outputCurrent) / n;
		resistance = ESeries.floorValue(nominalResistance, rSeries);
		// Evaluates to attenuation^(1/n), the ratio each section must supply; for 100 over two
		// sections, c = 10.
		double c = 1. / Math.pow(attenuation, -1. / n);
		// Solves |jωRC| = c − 1 for C. With c = 100 at 50 kHz and R = 30.6 Ω, C =
		// 99/(2π·50000·30.6) ≈ 10.3 µF; ceiling rounding only raises it.
		Complex zc = new Complex(c - 1.0, 0).divide(0., 2. * Math.PI * frequency * resistance);
		capacitance = ESeries.ceilingValue(nominalCapacitance = zc.abs(), cSeries);
	}

	/**
	 * Every direct edit is rejected; only the sweep path can change a value.
	 */
	@Override public final void setValue(final String key, double val) throws CalcException
	{
		throw new CalcException();
	}

	@Override public final void setSweep(String key, double val, double[] rSeries, double[] cSeries, double[] lSeries)
		throws CalcException
	{
		// The positivity check applies to every key, but only "C" is stored; other keys return
		// without effect.
		if (val <= 0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
		switch (key)
		{
			case "C":
				// A smaller capacitor would lower ωRC and so fall short of the requested
				// attenuation, hence the nominal value is the floor.
				if (val < nominalCapacitance)
					throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
						UnitFormatter.formatFaradNoSpace(nominalCapacitance)));
				capacitance = val;
				return;
		}
	}

	/**
	 * Depends on computeAll having already set the nominal values, which start at -1.
	 */
	@Override public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries)
	{
		resistance = ESeries.floorValue(nominalResistance, rSeries);
		capacitance = ESeries.ceilingValue(nominalCapacitance, cSeries);
	}

	/**
	 * Must run before computeAll, which reads all six fields.
	 */
	@Override public final void loadProperties(ParamMap pt) throws CalcException
	{
		attenuation = pt.getDouble("Att");
		frequency = pt.getDouble("Freq");
		outputVoltage = pt.getDouble("Vout");
		outputCurrent = pt.getDouble("Iout");
		beta = pt.getDouble("Beta");
		stageCount = pt.getInt("N");
	}

	/**
	 * Returns the other attenuation field to refresh, or null for keys that have no linked field.
	 * Unparseable text, a non-positive ratio or a negative dB value clears the linked field to an
	 * empty string, and the exception is swallowed so typing partial input causes no error.
	 */
	@Override public final Map mapValues(final Object key, final Object value)
	{
		if (key.equals("Att"))
		{	// Linear => dB
			HashMap result = new HashMap();
			java.lang.String text = "";
			try
			{
				double att = UnitFormatter.parseValue(value.toString());
				if (att > 0)
					text = UnitFormatter.formatScientific(UnitFormatter.voltageToDb(att));
			}
			catch (NumberFormatException x)
			{
			}
			result.put("AttDbU", text);
			return result;
		}
		if (key.equals("AttDbU"))
		{	// dB => linear
			HashMap result = new HashMap();
			java.lang.String text = "";
			try
			{
				double dbv = UnitFormatter.parseValue(value.toString());
				if (dbv >= 0)
					text = UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(dbv));
			}
			catch (NumberFormatException x)
			{
			}
			result.put("Att", text);
			return result;
		}
		return null;
	}
}
