/*
 * Sizes a double-integrator op-amp circuit from one time constant, keeping the fixed ratios C1 =
 * 2·C2 and R2 = R1/2 so that tau = R1·C2. loadProperties stores the time first; computeAll,
 * setValue, setSweep and sweepAll then fill the four Bound/Value pairs, where Bound holds the
 * unrounded target and Value the part value in use. Listing and lookup methods show those values
 * with the derived time, crossover and gain-bandwidth. getCircuit turns the Value fields into a
 * simulation netlist, and mapValues keeps the Time and Freq inputs in step.
 */
package app.circuit2;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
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
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The shown code keeps two relations between parts: C1 is twice C2 and R2 is half of R1.
 */
final class DoubleIntegratorCircuit
	extends CircuitElement
	implements Simulation
{
	// ------------------------------------------------------------------
	private double timeValue;
	/**
	 * Unrounded target values; -1 until computeAll or a setter runs.
	 */
	private double c1Bound;
	private double c2Bound;
	private double r1Bound;
	private double r2Bound;
	/**
	 * Values used for display and simulation, often the Bound value rounded to a series.
	 */
	private double c1Value;
	private double c2Value;
	private double r1Value;
	private double r2Value;


	// ------------------------------------------------------------------------
	static ArrayList createSchematicElements()
	{
		// Builds a fresh list on every call; listChildren returns it directly.
		ArrayList shapes = new ArrayList();

		shapes.add(new CompositeShape(300, 0, Shape.opAmp, "U1", 40, -10, 0, -125));
		shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
		// The label "R1" appears twice because the circuit uses two equal R1 resistors in series,
		// matching the two R1 stamps in getCircuit.
		shapes.add(new CompositeShape(175, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
		shapes.add(new CompositeShape(350, 125, Shape.resistorVertical, "R2", 20, -40, 20, -60));
		shapes.add(new CompositeShape(325, 200, Shape.resistorHorizontal, "R3*", 0, 20, 0, -35));
		shapes.add(new CompositeShape(150, 100, Shape.capacitorVertical, "C1", 10, -40, 10, -60));
		shapes.add(new CompositeShape(275, 150, Shape.capacitorHorizontal, "C2", 30, 10, 20, -40, 2));
		// The second "C2" capacitor matches the second C2 stamp in getCircuit.
		shapes.add(new CompositeShape(400, 150, Shape.capacitorHorizontal, "C2", -30, 10, 5, -40, 2));

		shapes.add(new CompositeShape(150, -75, Shape.ground));	//GND
		shapes.add(new CompositeShape(150, 50, Shape.ground));	//GND
		shapes.add(new CompositeShape(350, 50, Shape.ground));	//GND

		shapes.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
		shapes.add(new Line(new float[]{150, 150}, new float[]{125, 150}));
		shapes.add(new Line(new float[]{250, 250}, new float[]{-25, 150}));
		shapes.add(new Line(new float[]{325, 375}, new float[]{150, 150}));
		shapes.add(new Line(new float[]{450, 450, 500}, new float[]{-50, 150, 150}));
		shapes.add(new Line(new float[]{150, 250}, new float[]{-75, -75}));
		shapes.add(new Line(new float[]{250, 250, 300}, new float[]{150, 200, 200}));
		shapes.add(new Line(new float[]{400, 450, 450}, new float[]{200, 200, 150}));
		// Junction dots mark the points where three or more wires meet.
		shapes.add(new Junction(150, 150));
		shapes.add(new Junction(250, 150));
		shapes.add(new Junction(350, 150));
		shapes.add(new Junction(450, 150));
		shapes.add(new TextLabel(150, -65, TheApp.loadString(R.string.SchVref)) );
		// The "I" label is the same id used for the time and crossover entry in listProperties.
		shapes.add(new TextLabel("I",  25, -150));

		return shapes;
	}


	// ------------------------------------------------------------------------
	DoubleIntegratorCircuit(int type)
	{
		super(OpAmpCircuitType.DoubleIntegrator, type);

		timeValue = 0.0;
		// -1 marks every part as not yet computed.
		c1Bound = c2Bound = r1Bound = r2Bound = -1.0;
		c1Value = c2Value = r1Value = r2Value = -1.0;

		AbstractMap properties = getPropertySet();
		// "Time" and "Freq" are two views of one quantity; the defaults agree, since 1/(2π·1.59 s)
		// ≈ 0.1 Hz, and mapValues keeps them linked as the user edits.
		properties.put("Time", new Message(3, R.string.IntInTime,
				"1.59", 0.001, 1000.0) );
		properties.put("Freq", new Message(3, R.string.IntInCrossFreq,
				"0.1", 1.6e-06, 160.0) );
	}


	// ------------------------------------------------------------------------
	private double computeGainBandwidth()
	{
		// Derived only from tau: passes 1/(π·tau) with the constant factors 1.0 and 1000.0 to
		// multiplyAll, so it follows the rounded R1 and C2.
		return CircuitElement.multiplyAll(1.0, 1.0/(computeTimeConstant()*Math.PI), 1000.0);
	}


	// ------------------------------------------------------------------
	private double computeTimeConstant()
	{
		// Uses the Value fields, so tau reflects the parts actually chosen, e.g. 100 kΩ × 15.9 µF
		// = 1.59 s.
		return r1Value * c2Value;
	}


	// ------------------------------------------------------------------
	@Override
	public final Simulation.Sweep getCircuit()
	{
		ArrayList nodes = new ArrayList();

		// Node 1 is the ground node (see the Ground stamp), so the sweep source drives node 2
		// against ground.
		nodes.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
		nodes.add(Resistor2.create(r1Value).setNode(0, 2).setNode(1, 3));
		nodes.add(Resistor2.create(r1Value).setNode(0, 3).setNode(1, 4));
		nodes.add(Resistor2.create(r2Value).setNode(0, 1).setNode(1, 5));
		nodes.add(Capacitor.create(c1Value).setNode(0, 1).setNode(1, 3));
		nodes.add(Capacitor.create(c2Value).setNode(0, 4).setNode(1, 5));
		nodes.add(Capacitor.create(c2Value).setNode(0, 5).setNode(1, 6));
		// The op-amp's index-2 connection is node 6, the same node the voltmeter reads against
		// ground.
		nodes.add(new OpAmp(computeGainBandwidth()).setNode(2, 6).setNode(1, 1).setNode(0, 4));
		nodes.add(new Ground().setNode(0, 1));
		nodes.add(new Voltmeter().setNode(0, 1).setNode(1, 6));

		// The sweep is centred at 1/(π·tau), twice the crossover frequency 1/(2π·tau).
		return Simulation.Sweep.createRatioSweep(nodes, 1.0/(computeTimeConstant()*Math.PI));
	}


	// ------------------------------------------------------------------
	@Override
	public final Component findProperty(String id, boolean sweep)
	{
		// Stays null for an id that matches no case.
		Component field = null;

		switch (id)
		{
		case "U1":
			field = new Component(this, id, 47, TheApp.loadString(R.string.LblFetOA));

			// The minimum gain-bandwidth detail is left out when the lookup is for a sweep.
			if (!sweep)
				field.addDetail(TheApp.loadString(R.string.ICMinGBW),	//Min BW
						UnitFormatter.formatHertz(computeGainBandwidth()));
			break;

		case "C1":
			field = new Component(this, id, 4, c1Bound, c1Value);
			break;

		case "C2":
			field = new Component(this, id, 4, c2Bound, c2Value);
			break;

		case "R1":
			field = new Component(this, id, 1, r1Bound, r1Value);
			break;

		case "R2":
			field = new Component(this, id, 1, r2Bound, r2Value);
			break;
		}

		return field;
	}


	// ------------------------------------------------------------------
	@Override
	public ArrayList listProperties(boolean round)
	{
		ArrayList list = new ArrayList();
		double lvValue;

		list.add(new Component(this, "C1", 4, c1Bound, c1Value));
		list.add(new Component(this, "C2", 4, c2Bound, c2Value));
		list.add(new Component(this, "R1", 1, r1Bound, r1Value));
		list.add(new Component(this, "R2", 1, r2Bound, r2Value));

		list.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblFetOA))
				.addDetail(TheApp.loadString(R.string.ICMinGBW),	//Min BW
					UnitFormatter.formatHertz(computeGainBandwidth())
				));

		// For tau = 1.59 s the entry reads 1.59 s and about 0.1 Hz (1/(2π·1.59)).
		lvValue = computeTimeConstant();
		list.add(new Component(this, "I", -49,
			TheApp.formatString(
				R.string.IntSchTimeFreq2,
				UnitFormatter.formatSeconds(lvValue),
				UnitFormatter.formatHertz(1.0/(lvValue*2.0*Math.PI))	//crossover (Hz)
			)));

		return list;
	}


	// ------------------------------------------------------------------
	@Override
	public final ArrayList listElements(boolean round)
	{
		ArrayList list = new ArrayList();
		double tau = computeTimeConstant();

		list.add(new StringPair(TheApp.loadString(R.string.IntTime),
				UnitFormatter.formatSeconds(tau)));
		list.add(new StringPair(TheApp.loadString(R.string.IntCrossFreq),
				UnitFormatter.formatHertz(1.0/(tau*2.0*Math.PI))));	//crossover

		// Gain-bandwidth is listed only when values are not being rounded.
		if (!round)
		{
			list.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
				UnitFormatter.formatHertz(computeGainBandwidth())));	//bandwidth
		}

		return list;
	}


	// ------------------------------------------------------------------
	@Override
	public final ArrayList listChildren(boolean export)
	{
		return createSchematicElements();
	}


	// ------------------------------------------------------------------------
	@Override
	public final void computeAll(double[] sqrtResistor, double[] sqrtCapacitor, double[] series3)
	{
		double rd, c1, c2, r2, c1Rounded, c2Rounded, r2Rounded, err, minErr;
		ESeries.ValueIterator sweep;

		// With no capacitor series there is no rounding: R1 is fixed at 100 kΩ, so a time of 1.59
		// s gives C2 = 15.9 µF, C1 = 31.8 µF and R2 = 50 kΩ.
		if (sqrtCapacitor == null)
		{
			r1Value = r1Bound = 100e3;
			c2Value = c2Bound = timeValue/r1Bound;
			c1Value = c1Bound = c2Value + c2Value;
			r2Value = r2Bound = r1Bound * 0.5;
		}
		else
		{
			// Starts at the largest double so the first candidate is always accepted.
			minErr = Double.MAX_VALUE;

			// step through the resistor series from 100k and keep the values with the smallest rounding error
			sweep = ESeries.ceilingIterator(100e3, sqrtResistor);

			// A do-while, so the starting value is evaluated even when the iterator has no further
			// values.
			do
			{
				rd = sweep.current();		//R1

				c2 = timeValue/rd;
				c1 = c2 + c2;
				r2 = 0.5 * rd;

				c1Rounded = ESeries.roundToNearest(c1, sqrtCapacitor);
				c2Rounded = ESeries.roundToNearest(c2, sqrtCapacitor);
				r2Rounded = ESeries.roundToNearest(r2, sqrtResistor);

				// In exact values 0.5·C1·R1 and 2·C2·R2 both equal C2·R1 = tau; the difference
				// measures how far rounding C1, C2 and R2 pushes the two halves apart.
				err = Math.abs(0.5*c1Rounded*rd - 2.0*c2Rounded*r2Rounded);

				// Strict less-than keeps the earliest candidate when two errors tie.
				if (err < minErr)
				{
					// R1 takes the iterator value directly for both fields; only C1, C2 and R2 are
					// rounded.
					r1Value = rd;
					r1Bound = rd;
					c2Bound = c2;
					c2Value = c2Rounded;
					c1Bound = c1;
					c1Value = c1Rounded;
					r2Bound = r2;
					r2Value = r2Rounded;
					minErr = err;
				}
			}
			while (sweep.hasNext());
		}
	}


	// ------------------------------------------------------------------
	@Override
	public final void setValue(String id, double value)
			throws CalcException
	{
		// Zero and negative values are rejected before any field changes.
		if (value <= 0.0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));

		// An unknown id leaves every field untouched.
		switch (id)
		{
		case "C1":
			// Only the partner capacitor follows; the resistors keep their values, so tau changes
			// with the edit, e.g. C1 = 10 µF gives C2 = 5 µF.
			c1Value = c1Bound = value;
			c2Value = c2Bound = value * 0.5;
			break;

		case "C2":
			c2Value = c2Bound = value;
			c1Value = c1Bound = value + value;
			break;

		case "R1":
			// Setting a resistor moves only its partner resistor, leaving the capacitors as they
			// were.
			r1Value = r1Bound = value;
			r2Value = r2Bound = value * 0.5;
			break;

		case "R2":
			r2Value = r2Bound = value;
			r1Value = r1Bound = value + value;
			break;
		}
	}


	// ------------------------------------------------------------------
	@Override
	public final void setSweep(String id, double value,
			double[] series1, double[] series2, double[] series3)
			throws CalcException
	{
		if (value <= 0.0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));

		switch (id)
		{
		case "C1":
			c1Value = c1Bound = value;

			c2Value = c2Bound = value * 0.5;
			// C2 is rounded before R1 is derived from it, so the rounded R1·C2 stays near
			// timeValue; e.g. C1 = 20 µF gives C2 = 10 µF and, at 1.59 s, R1 = 159 kΩ before
			// rounding.
			c2Value = ESeries.roundToNearest(c2Value, series2);
			r1Bound = timeValue / c2Value;
			r2Bound = r1Bound * 0.5;

			r1Value = ESeries.roundToNearest(r1Bound, series1);
			r2Value = ESeries.roundToNearest(r2Bound, series1);
			break;

		case "C2":
			c2Value = c2Bound = value;
			c1Value = c1Bound = value + value;

			// Here C2 keeps the entered value, so only C1 is rounded and R1 is derived from the
			// exact C2.
			c1Value = ESeries.roundToNearest(c1Value, series2);
			r1Bound = timeValue / c2Value;
			r2Bound = r1Bound * 0.5;

			r1Value = ESeries.roundToNearest(r1Bound, series1);
			r2Value = ESeries.roundToNearest(r2Bound, series1);
			break;

		case "R1":
			r1Value = r1Bound = value;
			r2Value = r2Bound = value * 0.5;

			// The entered R1 is used unrounded; both capacitors are sized from it, keeping C1 at
			// twice C2 before rounding.
			r2Value = ESeries.roundToNearest(r2Value, series1);
			c2Bound = timeValue / r1Value;
			c1Bound = c2Bound + c2Bound;

			c1Value = ESeries.roundToNearest(c1Bound, series2);
			c2Value = ESeries.roundToNearest(c2Bound, series2);
			break;

		case "R2":
			r2Value = r2Bound = value;

			r1Value = r1Bound = value + value;
			// R1 is rounded first so the capacitors are sized against the resistor actually used.
			r1Value = ESeries.roundToNearest(r1Value, series1);
			c2Bound = timeValue / r1Value;
			c1Bound = c2Bound + c2Bound;

			c1Value = ESeries.roundToNearest(c1Bound, series2);
			c2Value = ESeries.roundToNearest(c2Bound, series2);
			break;
		}
	}


	// ------------------------------------------------------------------
	@Override
	public final void sweepAll(double[] series1, double[] series2, double[] series3)
	{
		// Each part is rounded on its own, so the rounded values may not keep the exact 2:1
		// ratios.
		c1Value = ESeries.roundToNearest(c1Bound, series2);
		c2Value = ESeries.roundToNearest(c2Bound, series2);
		r1Value = ESeries.roundToNearest(r1Bound, series1);
		r2Value = ESeries.roundToNearest(r2Bound, series1);
	}


	// ------------------------------------------------------------------
	@Override
	public final void loadProperties(ParamMap params)
			throws CalcException
	{
		// Must run before computeAll or setSweep, which divide timeValue.
		timeValue = params.getDouble("Time");
	}


	// ------------------------------------------------------------------
	@Override
	public final Map mapValues(Object source, Object current)
	{
		Object value;

		// Converts an edited time into the matching crossover frequency f = 1/(2π·t), e.g. 1.59 s
		// gives about 0.1 Hz.
		if (source.equals("Time"))
		{
			Map result = new HashMap();

			try
			{
				double time = UnitFormatter.parseValue(current.toString());

				if (time > 0.0)
				{
					value = UnitFormatter.formatHertz(1.0 / (2.0 * Math.PI * time));
					result.put("Freq", value);
				}
				else
					result.put("Freq", "");
			}
			catch (NumberFormatException ex)
			{
				result.put("Freq", "");
			}

			return result;
		}

		// The reverse mapping, t = 1/(2π·f), with the same clearing rules for non-positive or
		// unparseable input.
		if (source.equals("Freq"))
		{
			Map result = new HashMap();

			try
			{
				double freq = UnitFormatter.parseValue(current.toString());

				if (freq > 0.0)
				{
					value = UnitFormatter.formatSeconds(1.0 / (2.0 * Math.PI * freq));
					result.put("Time", value);
				}
				else
					result.put("Time", "");
			}
			catch (NumberFormatException ex)
			{
				result.put("Time", "");
			}

			return result;
		}

		// Any other source has no linked field.
		return null;
	}
}
