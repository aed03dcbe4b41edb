/*
 * Sizes, describes and simulates an inverting op-amp integrator. It has two forms: a single input
 * resistor R1, or a T network of two R1 in series with R2 from their midpoint to ground.
 * loadProperties reads the input mode and the target time constant. computeAll or setSweep then
 * fill the shared calculated and rounded component fields, and sweepAll re-rounds them to a new
 * series. The display methods and getCircuit read those fields, mostly through effectiveR1 and
 * timeConstant. getOutputs, runSweep and simulate form a tuning path that exists only for the
 * single-resistor form.
 */
package app.circuit2;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Element;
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
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class IntegratorCircuit extends CircuitElement implements Simulation, Solver {
	/**
	 * Input choices offered by the "In" property; loadProperties turns InT into the T-network form
	 * and every other choice into the single-resistor form.
	 */
	private enum InputMode {
		Common(R.string.IntInInCommon),
		InT(R.string.IntInInT);

		private final String label;

		/**
		 * The label is loaded from a string resource when the enum is initialised, and toString
		 * returns it so a choice list shows the text.
		 */
		InputMode(int imLabel) {
			label = TheApp.loadString(imLabel);
		}

		@Override
		public final String toString() {
			return label;
		}
	}

	/**
	 * Set only by loadProperties; it switches the sizing formulas, the layout, the simulated
	 * netlist and the listed parts.
	 */
	private boolean secondOrder = false;

	private double time = 0f; // seconds

	/**
	 * A negative R2 is read by effectiveR1 and effectiveRin as an open R2, so the starting -1
	 * behaves like a missing resistor.
	 */
	private double c1Value   = -1f, r1Value   = -1f, r2Value   = -1f; // calculated values
	private double c1Rounded = -1f, r1Rounded = -1f, r2Rounded = -1f; // values rounded to the series

	/**
	 * Registers the three editable properties; mapValues keeps "Time" and "Freq" in step, and
	 * loadProperties reads "In" and "Time".
	 */
	IntegratorCircuit(int serial) {
		super(OpAmpCircuitType.InvIntegrator, serial);

		AbstractMap properties = getPropertySet();

		properties.put("In", new Message(5, R.string.IntInType, InputMode.Common, InputMode.values()));
		properties.put("Time", new Message(3, R.string.IntInTime, "1.59", 0.001d, 1000d));
		properties.put("Freq", new Message(3, R.string.IntInCrossFreq, "0.1", 1.6E-6d, 160d));
	}

	/**
	 * Returns a new list of drawing shapes, wires, junctions and labels on each call; the "I" tag
	 * matches the text component that listProperties supplies.
	 */
	static ArrayList buildFirstLayout() {
		final ArrayList children = new ArrayList<>();

		children.add(new CompositeShape(200f, 50f, Shape.opAmp, "U1", 40f, -10f, 0f, -125f));

		children.add(new CompositeShape( 75f, 150f, Shape.resistorHorizontal, "R1", 0f, 20f, 0f, -35f));
		children.add(new CompositeShape( 75f, -25f, Shape.resistorHorizontal, "R1", 0f, 20f, 40f, 20f));
		children.add(new CompositeShape(175f, 100f, Shape.resistorHorizontal, "R2*", 0f, 20f, 0f, -35f));

		children.add(new CompositeShape(300f, 150f, Shape.capacitorHorizontal, "C1", -30f, 10f, -30f, -40f));
		children.add(new CompositeShape(75f, -75f, Shape.capacitorHorizontal, "C1", 30f, 10f, 30f, -25f));

		children.add(new CompositeShape(50f, -75f, Shape.ground));

		children.add(new Line(new float[] {  0f,  50f }, new float[] { 150f, 150f }));
		children.add(new Line(new float[] { 150f, 150f, 275f }, new float[] { 25f, 150f, 150f }));
		children.add(new Line(new float[] { 250f, 350f }, new float[] { 100f, 100f }));
		children.add(new Line(new float[] { 350f, 350f, 400f }, new float[] { 0f, 150f, 150f }));
		children.add(new Line(new float[] { 50f, 50f }, new float[] { -75f, -25f }));
		children.add(new Line(new float[] { 125f,150f,150f }, new float[] { -75f, -75f, -25f }));

		children.add(new Junction(50f, -75f));
		children.add(new Junction(150f, -25f));
		children.add(new Junction(150f, 100f));
		children.add(new Junction(150f, 150f));
		children.add(new Junction(350f, 100f));
		children.add(new Junction(350f, 150f));
		children.add(new TextLabel(25f, -15f, TheApp.loadString(R.string.SchVref)));
		children.add(new TextLabel("I", 25f, -150f));

		return children;
	}

	/**
	 * T-network drawing: two R1 in series from A to B, R2 from their joint to ground, C1 as
	 * feedback; the "R" and "I" tags are filled by listProperties.
	 */
	private static ArrayList buildSecondLayout() {
		final ArrayList children = new ArrayList<>();

		children.add(new CompositeShape(300f, 50f, Shape.opAmp, "U1", 40f, -10f, 0f, -125f));

		children.add(new CompositeShape( 75f, 150f, Shape.resistorHorizontal, "R1", 0f, 20f, 0f, -35f));
		children.add(new CompositeShape(175f, 150f, Shape.resistorHorizontal, "R1", 0f, 20f, 0f, -35f));

		children.add(new CompositeShape(150f, 50f, Shape.resistorVertical, "R2", 20f, -20f, 20f, -40f));
		children.add(new CompositeShape(400f, 150f, Shape.capacitorHorizontal, "C1", -30f, 10f, -30f, -40f));

		children.add(new CompositeShape(150f, -25f, Shape.ground));
		children.add(new CompositeShape(250f, -25f, Shape.ground));

		children.add(new Line(new float[] {  0f,  50f }, new float[] { 150f, 150f }));
		children.add(new Line(new float[] { 250f, 250f, 375f }, new float[] { 25f, 150f, 150f }));
		children.add(new Line(new float[] { 150f, 150f }, new float[] { 75f, 150f }));
		children.add(new Line(new float[] { 450f, 450f, 500f }, new float[] { 0f, 150f, 150f }));

		children.add(new Junction(150f, 150f));
		children.add(new Junction(250f, 150f));
		children.add(new Junction(450f, 150f));

		children.add(new TextLabel(40f, 160f, "A"));
		children.add(new TextLabel(240f, 160f, "B"));
		children.add(new TextLabel("R", 25f, -100f));
		children.add(new TextLabel("I", 25f, -125f));

		return children;
	}

	// minimum gain-bandwidth required of the op amp
	private double openLoopGain() {
		// Passes 1/(π·τ) and 1000 to multiplyAll; for τ = 1.59 s the first term is about 0.2 Hz.
		return multiplyAll(1d, 1d / (timeConstant() * Math.PI), 1000d);
	}

	// effective R1 value, based on R1+R2
	private double effectiveR1() {
		// For the T network the effective resistance is 2·R1 + R1²/R2, so R1 = 100k with R2 =
		// 12.5k gives 200k + 800k = 1M. A negative R2 gives 2·R1, the limit as R2 grows without
		// bound.
		return ! secondOrder ? r1Rounded :
			(r2Rounded < 0d ? r1Rounded * 2d : 2d * r1Rounded + (r1Rounded * r1Rounded) / r2Rounded);
	}

	// effective input resistance
	private double effectiveRin() {
		// With the op-amp input at virtual ground, the source sees R1 plus R1 in parallel with R2;
		// a negative R2 counts as open and leaves R1 + R1.
		return ! secondOrder ? r1Rounded :
			(r2Rounded < 0d ? r1Rounded + r1Rounded : r1Rounded + (r1Rounded * r2Rounded) / (r1Rounded + r2Rounded));
	}

	// effective CR
	private double timeConstant() {
		return c1Rounded * effectiveR1();
	}

	@Override
	public void simulate(int calledBy, String[] row, double[] series1, double[] series2, double[] series3) throws CalcException {
		// Only tuning rows come in here. runSweep builds them with the formatted resistor in
		// column 0 and the capacitor in column 1, and both become the new value and rounded value.
		if (calledBy == R.string.TuneLblTime) {
			try {
				r1Rounded = r1Value = UnitFormatter.parseValue(row[0]);
				c1Rounded = c1Value = UnitFormatter.parseValue(row[1]);
			} catch (NumberFormatException nfe) {
				throw new CalcException(nfe.getMessage());
			}
		}
	}

	@Override
	public Simulation.Sweep getCircuit() {
		final ArrayList<Element> elements = new ArrayList<>();
		// The sweep centre is 1/(π·τ), twice the 1/(2π·τ) crossing frequency shown by
		// listElements.
		final double crossFreq = 1d / (timeConstant() * Math.PI);

		// Node 1 is ground and the source drives node 2. The T form places R1 from 2 to 3, R1 from
		// 3 to 4, R2 from 3 to ground, and C1 from the summing node 4 to the output node 5.
		if (secondOrder) {
			elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
			elements.add(Resistor2.create(r1Rounded).setNode(0, 2).setNode(1, 3));
			elements.add(Resistor2.create(r1Rounded).setNode(0, 3).setNode(1, 4));
			elements.add(Resistor2.create(r2Rounded).setNode(0, 1).setNode(1, 3));
			elements.add(Capacitor.create(c1Rounded).setNode(0, 4).setNode(1, 5));
			elements.add(new OpAmp(openLoopGain()).setNode(2, 5).setNode(1, 1).setNode(0, 4));
			elements.add(new Ground().setNode(0, 1));
			elements.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
		} else {
			// Single form: R1 from the source node 2 to the summing node 3, C1 from 3 to the
			// output node 4, and the voltmeter across output and ground.
			elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
			elements.add(Resistor2.create(r1Rounded).setNode(0, 2).setNode(1, 3));
			elements.add(Capacitor.create(c1Rounded).setNode(0, 3).setNode(1, 4));
			elements.add(new OpAmp(openLoopGain()).setNode(2, 4).setNode(1, 1).setNode(0, 3));
			elements.add(new Ground().setNode(0, 1));
			elements.add(new Voltmeter().setNode(0, 1).setNode(1, 4));
		}

		return Simulation.Sweep.createRatioSweep(elements, crossFreq);
	}

	@Override
	public Component findProperty(String tag, boolean details) {
		Component component;

		// Unknown tags, including the text tags "R" and "I", give null.
		switch (tag) {
		case "U1":
			component = new Component(this, tag, 47, TheApp.loadString(R.string.LblFetOA));
			// The minimum gain-bandwidth line is attached only when details is false.
			if (! details) {
				component.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(openLoopGain()));
			}
			return component;

		case "R1":
			return new Component(this, tag, 1, r1Value, r1Rounded);

		case "R2":
			return new Component(this, tag, 1, r2Value, r2Rounded);

		case "C1":
			return new Component(this, tag, 4, c1Value, c1Rounded);

		default: return null;
		}
	}

	@Override
	public ArrayList<Component> listProperties(boolean details) {
		final ArrayList<Component> list = new ArrayList<>();
		list.add(new Component(this, "C1", 4, c1Value, c1Rounded));
		list.add(new Component(this, "R1", 1, r1Value, r1Rounded));

		// R2 is listed only in the T form, even though its fields keep a value otherwise.
		if (secondOrder) {
			list.add(new Component(this, "R2", 1, r2Value, r2Rounded));
		}

		Component component = new Component(this, "U1", 47, TheApp.loadString(R.string.LblFetOA));
		if (! details) {
			component.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(openLoopGain()));
		}
		list.add(component);

		// calculated values
		if (secondOrder) {
			// The tag -49 entries carry formatted text for the "R" and "I" labels in the layouts
			// rather than a part value.
			list.add(new Component(this, "R", -49, TheApp.formatString(R.string.IntSchR1, UnitFormatter.formatResistance(effectiveR1()))));
		}

		final double tau = timeConstant(); // time constant
		list.add(new Component(this, "I", -49, TheApp.formatString(R.string.IntSchTimeFreq2, UnitFormatter.formatSeconds(tau), UnitFormatter.formatHertz(1d / (tau * 2d * Math.PI)))));
		return list;
	}

	@Override
	public ArrayList<StringPair> listElements(boolean lite) {
		final ArrayList<StringPair> list = new ArrayList<>();

		final double tau = timeConstant(); // time constant
		list.add(new StringPair(TheApp.loadString(R.string.IntTime), UnitFormatter.formatSeconds(tau)));
		list.add(new StringPair(TheApp.loadString(R.string.IntCrossFreq), UnitFormatter.formatHertz(1d / (tau * 2d * Math.PI))));
		list.add(new StringPair(TheApp.loadString(R.string.IntRin), UnitFormatter.formatResistance(effectiveRin())));

		if (! lite) {
			list.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(openLoopGain())));
		}

		return list;
	}

	@Override
	public ArrayList listChildren(boolean lite) {
		return secondOrder ? buildSecondLayout() : buildFirstLayout();
	}

	@Override
	public void computeAll(double[] series1, double[] series2, double[] series3) {
		// With no series arrays the values come from fixed resistors. For example, time = 1.59 s
		// with R1 = 1M gives C1 = 1.59 µF.
		if (series1 == null || series2 == null) {
			// simple fallback method
			if (secondOrder) {
				r1Value = r1Rounded = 1e5d;
				r2Value = (1e5d * 1e5d) / (1e6d - 1e5d * 2d); // gives an effective R1 of 1M
				r2Rounded = ESeries.roundToNearest(r2Value, series1);
				c1Value = time / 1e6d;
				c1Rounded = ESeries.roundToNearest(c1Value, series2);
				return;
			}

			// R1 = 1M, C1 from the time constant
			r1Value = r1Rounded = 1e6d;
			c1Rounded = c1Value = time / 1e6d;
			c1Rounded = ESeries.roundToNearest(c1Value, series2);
			return;
		}

		// series1 contains the resistor range; series2 contains the capacitor range
		double bestDiff = Double.MAX_VALUE;
		double bestR1 = 0d;

		if (secondOrder) {
			final double[] nearest = new double[2];
			double bestCap = 0d, bestR2 = 0d, bestR2Rounded = 0d;

			// For each capacitor, every R1 from sumR/30 upward is tried. R2 is solved from 2·R1 +
			// R1²/R2 = sumR, and each nearest series R2 is scored by |sumR / actual effective R −
			// 1|. Strict comparison keeps the first candidate on equal error.
			for (final double cap : series2) {
				final double sumR = time / cap; // effective R1 needed with this capacitor

				// try R1 upwards from a thirtieth of the effective R1
				final ESeries.ValueIterator iterator = ESeries.ceilingIterator(sumR / 30d, series1);
				do {
					final double r1 = iterator.current();
					final double r1Squared = r1 * r1;
					final double twoR1 = r1 * 2d;
					final double requiredR2 = r1Squared / (sumR - twoR1);
					int count = ESeries.roundToNearestPair(requiredR2, series1, nearest);
					do {
						count--;
						final double r2 = nearest[count];
						final double diff = Math.abs(sumR / (twoR1 + r1Squared / r2) - 1d);
						if (diff < bestDiff) {
							bestR2 = requiredR2;
							bestCap = cap;
							bestR1 = r1;
							bestR2Rounded = r2;
							bestDiff = diff;
						}
					} while (count > 0);
				} while (iterator.hasNext());
			}

			// decade scale that brings R1 to at least 100k
			final double scale = Math.pow(10d, Math.ceil(Math.log10(1e5d / bestR1)));
			c1Rounded = c1Value = bestCap / scale;
			r1Value = r1Rounded = bestR1 * scale;
			r2Value = bestR2 * scale;
			r2Rounded = scale * bestR2Rounded;
			return;
		}

		// pick the resistor whose rounded capacitor gives the smallest time constant error
		int index = series1.length;
		final int half = series1.length >> 1;
		double bestCap = 0d;
		double bestCapRounded = 0d;

		// upper half of the resistor series first
		while (--index >= half) {
			final double res = series1[index];
			final double cap = time / res;
			final double capRounded = ESeries.roundToNearest(cap, series2);
			final double diff = Math.abs(capRounded * res / time - 1d);
			if (diff < bestDiff) {
				bestDiff = diff;
				bestCap = cap;
				bestR1 = res;
				bestCapRounded = capRounded;
			}
		}
		// then the lower values, which win on equal error
		index = half;
		while (--index >= 0) {
			final double res = series1[index];
			final double cap = time / res;
			final double capRounded = ESeries.roundToNearest(cap, series2);
			final double diff = Math.abs(capRounded * res / time - 1d);
			if (diff <= bestDiff) {
				bestR1 = res;
				bestCap = cap;
				bestDiff = diff;
				bestCapRounded = capRounded;
			}
		}

		// If the scaled resistor would exceed 5M, for example 6.8M, the factor drops tenfold to
		// give 680k, and the capacitor grows tenfold, so R·C is unchanged.
		double scale = ESeries.decadeScale(1e6d, series1); // decade multiplier
		if (scale * bestR1 > 5e6d) {
			scale /= 10d; // keep the resistor under 5M
		}

		r1Value = r1Rounded = scale * bestR1;
		c1Value = bestCap / scale;
		c1Rounded = bestCapRounded / scale;
	}

	@Override
	public void setValue(String tag, double value) throws CalcException {
		// Tags other than R2 must be positive. Tags other than C1 and R1 are accepted and change
		// nothing.
		if (! tag.equals("R2")) {
			if (value <= 0d) {
				throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, tag));
			}
			if (tag.equals("C1")) {
				c1Value = c1Rounded = value;
			} else if (tag.equals("R1")) {
				r1Value = r1Rounded = value;
			}
			return;
		}

		// R2 may be negative, which the effective-value methods read as an open R2. Only zero is
		// rejected.
		if (value == 0d) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, tag, UnitFormatter.formatResistance(value)));
		}
		r2Value = r2Rounded = value;
	}

	@Override
	public void setSweep(String tag, double value, double[] series1, double[] series2, double[] series3) throws CalcException {
		// A new R2 fixes the T network, so R1 is solved from 2·R1 + R1²/R2 = time/C1. A negative
		// R2 gives R1 = sumR/2; otherwise R1 = √(R2·(sumR + R2)) − R2. With R2 = 12.5k and sumR =
		// 1M that gives 112.5k − 12.5k = 100k.
		if (secondOrder && tag.equals("R2")) {
			if (value == 0d) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, tag, UnitFormatter.formatResistance(value)));
			r2Value = r2Rounded = value;

			if (value < 0d) {
				r1Value = time / c1Rounded / 2d;
				r1Rounded = ESeries.roundToNearest(r1Value, series1);
			} else {
				r1Value = Math.sqrt(value * (time / c1Rounded + value)) - r2Value;
				r1Rounded = ESeries.roundToNearest(r1Value, series1); // round R1
			}
			return;
		}

		if (value <= 0d) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, tag));
		}

		if (secondOrder) {
			switch (tag) {
			case "R1":
				r1Value = r1Rounded = value;
				// Solves R2 = R1² / (sumR − 2·R1) so the effective resistance still matches
				// time/C1.
				r2Value = (r1Value * r1Value) / (time / c1Rounded - 2d * r1Value);
				r2Rounded = ESeries.roundToNearest(r2Value, series1); // round R2
				return;

			case "C1":
				c1Value = c1Rounded = value;
				// Same search as computeAll, but with C1 fixed and no decade scaling afterwards.
				final double sumR = time / value; // effective R1 needed

				// choose the best R1+R2 value
				double bestDiff = Double.MAX_VALUE;
				double bestR1 = 0d;
				double bestR2 = 0d;
				double bestR2Rounded = 0d;
				final double[] nearest = new double[2];

				final ESeries.ValueIterator iterator = ESeries.ceilingIterator(sumR / 30d, series1);
				do {
					final double r1 = iterator.current();
					final double r1Squared = r1 * r1;
					final double twoR1 = r1 * 2d;
					final double requiredR2 = r1Squared / (sumR - twoR1);
					int count = ESeries.roundToNearestPair(requiredR2, series1, nearest);
					do {
						count--;
						final double r2 = nearest[count];
						final double diff = Math.abs(sumR / (twoR1 + r1Squared / r2) - 1d);
						if (diff < bestDiff) {
							bestR2 = requiredR2;
							bestR1 = r1;
							bestR2Rounded = r2;
							bestDiff = diff;
						}
					} while (count > 0);
				} while (iterator.hasNext());

				r1Value = r1Rounded = bestR1;
				r2Value = bestR2;
				r2Rounded = bestR2Rounded;
				return;

			default:
				return;
			}
		}

		switch (tag) {
		case "R1":
			r1Value = r1Rounded = value;
			// In the single form the other part follows from R·C = time and is then rounded to its
			// own series.
			c1Value = time / value;
			c1Rounded = ESeries.roundToNearest(c1Value, series2);
			return;

		case "C1":
			c1Value = c1Rounded = value;
			r1Value = time / value;
			r1Rounded = ESeries.roundToNearest(r1Value, series1);
			return;

		default:
			return;
		}
	}

	@Override
	public void sweepAll(double[] series1, double[] series2, double[] series3) {
		// Rounds the calculated values to the current series without changing them. r2Value may
		// still hold its initial -1 in first order.
		c1Rounded = ESeries.roundToNearest(c1Value, series2);
		r1Rounded = ESeries.roundToNearest(r1Value, series1);
		r2Rounded = ESeries.roundToNearest(r2Value, series1);
	}

	@Override
	public void loadProperties(ParamMap parameters) throws CalcException {
		// The comparison is by identity with the enum constant; any other stored object selects
		// the single form.
		secondOrder = parameters.getRaw("In") == InputMode.InT;
		time = parameters.getDouble("Time");
	}

	@Override
	public Map mapValues(Object input, Object value) {
		// Time and crossing frequency are linked by f = 1/(2π·T), so 1.59 s maps to about 0.1 Hz
		// and back. A value that is not positive or cannot be parsed clears the other field, and
		// any other input gives null.
		if (input.equals("Time")) {
			final HashMap hashMap = new HashMap();
			try {
				final double val = UnitFormatter.parseValue(value.toString());
				if (val > 0d) {
					hashMap.put("Freq", UnitFormatter.formatHertz(1d / (val * 2d * Math.PI)));
					return hashMap;
				}
			} catch (NumberFormatException nfe) {
				;
			}
			hashMap.put("Freq", "");
			return hashMap;
		} else if (input.equals("Freq")) {
			final HashMap hashMap = new HashMap();
			try {
				final double val = UnitFormatter.parseValue(value.toString());
				if (val > 0d) {
					hashMap.put("Time", UnitFormatter.formatSeconds(1d / (val * 2d * Math.PI)));
					return hashMap;
				}
			} catch (NumberFormatException nfe) {
				;
			}
			hashMap.put("Time", "");
			return hashMap;
		}
		return null;
	}

	@Override
	public Choice[] getOutputs() {
		// Tuning is offered only for the single form; the columns it declares match the rows
		// runSweep produces.
		if (secondOrder) return null;
		return new Choice[] {
				new Choice(R.string.TuneLblTime, TheApp.loadString(R.string.TuneLblTime),
						TheApp.formatString(R.string.TuneTgtTime1, UnitFormatter.formatSeconds(time)),
						"R1", UnitFormatter.formatResistance(r1Rounded), OhmUnit.values(), new String[] { "R1", "C1", TheApp.loadString(R.string.TuneHdrDev) }),
		};
	}

	@Override
	public void runSweep(int calledBy, double targetValue, double[] series1, double[] series2, double[] series3, Solver.Listener task) {
		// series1 = R; series2 = C
		if (calledBy == R.string.TuneLblTime) {
			final double[] nearest = new double[2];

			// step the resistor
			final ESeries.ValueIterator iterator = ESeries.ceilingIterator(targetValue, series1);
			do {
				final double res = iterator.current();
				// nearest capacitors for the time constant
				int count = ESeries.roundToNearestPair(time / res, series2, nearest);
				do {
					count--;
					final double cap = nearest[count];
					final String[] row = new String[] { UnitFormatter.formatResistance(res), UnitFormatter.formatFaradNoSpace(cap), UnitFormatter.formatSignedPercent((cap * res / time - 1d) * 100d) };
					task.onMessage(row);
				} while (count > 0);
			} while (iterator.hasNext() && task.isRunning());
			return;
		}
	}
}
