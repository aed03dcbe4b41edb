package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import app.stamp.OpAmp;
import app.stamp.Resistor2;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * The inverting summing amplifier filter stage
 */

final class InvertingAmplifier extends FilterStage implements Solver {
	private double r1Lo;
	private double r1Hi;
	private double r2Lo;
	private double r2Hi;
	private double r3Lo;
	private double r3Hi;
	private double gain = 0;
	private double freq = 0;
	
	/**
	 * Construct the object
	 */
	
	InvertingAmplifier(int schematicPins) {
		super(CircuitType.InvAdder, schematicPins);
		AbstractMap propMap = getPropertySet();
		// Gain is limited to 0.001 to 1000 and frequency to 1 Hz to 1 GHz, with defaults 1 and
		// 1000.
		propMap.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
		propMap.put("Freq", new Message(3, R.string.FltInCenterFreq, "1000", 1.0, 1.0e9));
	}
	
	/**
	 * Build the schematic
	 * @return A list of shapes
	 */
	
	static ArrayList buildSchematic() {
		ArrayList shapeList = new ArrayList();
		
		shapeList.add(new CompositeShape(200, 175, Shape.opAmp, "U1",
				50, -10, "OpAmp", 50, -100));
		shapeList.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1",
				0, -35, 30, -35));
		shapeList.add(new CompositeShape(75, 200, Shape.resistorHorizontal, "R2",
				0, 20, 30, 20));
		shapeList.add(new CompositeShape(275, 200, Shape.resistorHorizontal, "R3",
				0, 20, 30, 20));
		shapeList.add(new CompositeShape(150, 100, Shape.ground));
		shapeList.add(new TextLabel(60, 210, TheApp.loadString(R.string.FltSchIn),
				1));
		shapeList.add(new Line(new float[] {0,50}, new float[] {200,200}));
		shapeList.add(new Line(new float[] {0,50}, new float[] {150,150}));
		shapeList.add(new Line(new float[] {150,150,250}, new float[] {150,200,200}));
		shapeList.add(new Line(new float[] {350,350}, new float[] {200,125}));
		shapeList.add(new Line(new float[] {350,400}, new float[] {150,150}));
		shapeList.add(new Junction(150, 150));
		shapeList.add(new Junction(150, 200));
		shapeList.add(new Junction(350, 150));
		shapeList.add(new TextLabel("G", 75, 25));
	
		return shapeList;
	}
	
	/**
	 * Calculate the gain-bandwidth product
	 * @return GBW (Hz)
	 */
	
	private double gainBandwidth() {
		// The GBW asked of the op amp is gain times frequency times 200, e.g. gain 1 at 1000 Hz
		// needs 200 kHz.
		return CircuitElement.multiplyAll(gain, freq, 200.0);
	}

	/**
	 * Set element values */

	public final void simulate(int selectorID, String[] values, double[] rSeries, double[]cSeries, double[]lSeries)
			throws CalcException {
		if (selectorID == R.string.TuneLblGain)
			try {
				double resistance = UnitFormatter.parseValue(values[0]);
				// R1 and R2 always take the same value; only R3 is set separately, from the second
				// entry.
				r1Lo = r1Hi = r2Lo = r2Hi = resistance;
				r3Lo = r3Hi = UnitFormatter.parseValue(values[1]);
			} catch (NumberFormatException e) {throw new CalcException(e.getMessage());}
	}

	public final double[] getPhases(double[]points) {
		return new double[0];
	}

	public final Component findProperty(String name, boolean includeHeader) {
		switch (name) {
			case "U1":
				return new Component(this,
						name,
						47,
						TheApp.loadString(R.string.LblOA))
						.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
			case "R1":
				return new Component(this, name, 1, r1Lo, r1Hi);
			case "R2":
				return new Component(this, name, 1, r2Lo, r2Hi);
			case "R3":
				return new Component(this, name, 1, r3Lo, r3Hi);
		}
		// Names not listed here give null.
		return null;
	}

	public final ArrayList listProperties(boolean includeParameters) {
		ArrayList componentList = new ArrayList();
		componentList.add(new Component(this, "R1", 1, r1Lo, r1Hi));
		componentList.add(new Component(this, "R2", 1, r2Lo, r2Hi));
		componentList.add(new Component(this, "R3", 1, r3Lo, r3Hi));
		componentList.add(new Component(this,
				"U1",
				47,
				TheApp.loadString(R.string.LblOA))
				.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth())));
		// The gain label uses the ratio of the current resistors, not the requested gain.
		componentList.add(new Component(this, "G", -49, gainLabel(nominalGain())));
	
		return componentList;
	}

	/**
	 * List all elements
	 * @param includeComments Include comments
	 * @return A list of elements
	 */
	
	public final ArrayList listElements(boolean includeComments) {
		ArrayList stringList = new ArrayList();
		// This local gain is the resistor ratio and hides the requested gain field.
		double gain = nominalGain();

		stringList.add(new StringPair(TheApp.loadString(R.string.SchGain),
				TheApp.formatString(R.string.SchGain2,
						UnitFormatter.formatScientific(gain),
						UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
		stringList.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(gainBandwidth())));
	
		return stringList;
	}
	
	/**
	 * Get the nominal gain factor
	 * @return The gain
	 */
	
	final double nominalGain() {
		// The gain is R3/R1 from the rounded (Hi) values, so it reflects the resistors actually
		// used. Zero R1 gives an infinite or NaN result.
		return r3Hi / r1Hi;
	}

	public final ArrayList listChildren(boolean includeParameters) {
		return buildSchematic();
	}

	/**
	 * Optimize
	 * */

	public final void computeAll(double[]rSeries, double[]cSeries, double[]lSeries) {
		if (rSeries == null) {			// no series passed
			r1Lo = r1Hi = r2Lo = r2Hi = 10000.0;
			// Without a series R1 = R2 = 10 kOhm and R3 scales with the gain, e.g. gain 4.7 gives
			// 47 kOhm.
			r3Lo = r3Hi = 10000.0 * gain;
		} else {						// E series passed
			// The ratio search fixes the lower resistor near 10 kOhm; the first entry in the
			// returned list is taken as the closest match, so the list must not be empty.
			ArrayList remainingVars = CircuitElement.closestRatios(gain, 10000.0, rSeries);
			Quad leastError = (Quad) remainingVars.get(0);			// closest values found
			r1Lo = r1Hi = r2Lo = r2Hi = leastError.yMin;
			r3Lo = leastError.xMin;
			r3Hi = leastError.xMax;
		}
	}

	/**
	 * Non-optimizing setter function for editable properties
	 * @param name Property name
	 * @param value New value
	 * @throws CalcException On error
	 */
	
	public final void setValue(String name, double value)
			throws CalcException {
		throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
	}
	
	/**
	 * Get the center frequency
	 * @return The center frequency
	 */
	
	final double computePeakQ() {
		// Despite its name, this returns the stored frequency.
		return freq;
	}
	
	/**
	 * Set component values one at a time
	 * @param name The component identifier
	 * @param value The new value
	 * @param rSeries E-series used for rounding
	 * @param cSeries capacitor E-series
	 * @param lSeries inductor E-series
	 * @throws CalcException if the input value is not positive
	 */
	
	public final void setSweep(String name, double value, double[]rSeries, double[]cSeries, double []lSeries)
			throws CalcException {
		// Zero or negative values are rejected before any division by the gain or rounding.
		if (value <= 0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		switch (name) {
			case "R1":
			case "R2":
				r1Lo = r1Hi = r2Lo = r2Hi = value;
				// Fixing R1/R2 keeps the exact R3 in r3Lo and the series-rounded value in r3Hi, so
				// the gain shifts slightly after rounding.
				r3Lo = value * gain;
				r3Hi = ESeries.roundToNearest(r3Lo, rSeries);
				break;
			case "R3":
				r3Lo = r3Hi = value;
				// Fixing R3 derives R1/R2 from the gain; a zero gain would make these infinite.
				r1Lo = r2Lo = value / gain;
				r1Hi = r2Hi = ESeries.roundToNearest(r1Lo, rSeries);
				break;
			default:
				// Any other name recomputes every value from the gain.
				computeAll(rSeries, cSeries, lSeries);
		}
	}
	
	/**
	 * Round values to the nearest item in a series
	 *
	 * @param minSeries E-series containing the minimum value of each decade
	 * @param maxSeries E-series containing the maximum value of each decade
	 */
	
	public final void sweepAll(double[]rSeries, double[]cSeries, double[] lSeries) {
		// Only the Hi values are rounded; the Lo values keep the unrounded targets and are not
		// changed here.
		r1Hi = ESeries.roundToNearest(r1Lo, rSeries);
		r2Hi = ESeries.roundToNearest(r2Lo, rSeries);
		r3Hi = ESeries.roundToNearest(r3Lo, rSeries);
	}
	
	public final Complex[] getComplexResponses(int selectorID, double[] points) {
		return new Complex[0];
	}
	
	/**
	 * Negative complex gain
	 * @param raw Passed complex frequency response
	 */
	
	final void onComplexResponse(Complex[] raw) {
		double gain = - nominalGain();
		final int size = raw.length;
		
		for (int i = 0; i < size; i ++)
			raw [i] = raw [i]. plusReal(1). multiply(gain);
	}
	
	public final double[] getMagnitudes(int selectorID, double[] points) {
		return new double[0];
	}
	
	/**
	 * Combine each value in parallel with R2
	 * @param values Array of input values
	 */
	
	final void onMagnitudes(double[] values) {
		double r2 = r2Hi;
		final int arrayLen = values.length;
	
		for (int i = 0; i < arrayLen; i ++) {
			double p = values [i];
			// Parallel combination p*R2/(p+R2), e.g. 10 kOhm with R2 = 10 kOhm gives 5 kOhm.
			values [i] = p * r2 / (p + r2);
		}
	}
	
	public final void runSweep(int component,
							   double freq, double[] rSeries, double[] cSeries, double[] lSeries,
							   Solver.Listener listener) {
		if (component == R.string.TuneLblGain)
			CircuitElement.reportSweep(listener, gain, freq, freq * 10.0, UnitFormatter::formatResistance, rSeries);
	}
	
	public final MutableValue[] getSamples(int selectorID, double freq, double limitFreq, int points) {
		return new MutableValue[0];
	}
	
	/**
	 * Invert gain
	 * @param values Array of raw data samples
	 */
	
	final void onPoints(MutableValue[] values) {
		double gain = - nominalGain();
	
		for (MutableValue c : values) {
			// (raw + 1) * gain, as in onComplexResponse.
			c.multiply(gain);
			c.add(gain);
		}
	}
	
	public final Choice[] getOutputs() {
		return new Choice[] {new Choice(R.string.TuneLblGain,
				TheApp.loadString(R.string.TuneLblGain),
				TheApp.formatString(R.string.TuneTgtGain2,
						UnitFormatter.formatScientific(gain),
						UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
				"R1",
				UnitFormatter.formatResistance(r1Hi),
				OhmUnit.values(),
				new String[] {"R1",
						"R3",
						TheApp.loadString(R.string.TuneHdrDev)})};
	}
	
	/**
	 * Load parameters
	 */
	
	public final void loadProperties(ParamMap values)
			throws CalcException {
		// The gain and frequency are read here; values derived from them are valid only after this
		// call.
		gain = values.getDouble("Gain");
		freq = values.getDouble("Freq");
	}
	
	final void addStamps(ArrayList stamps, int inverting, int nonInverting, int output) {
		// R1 connects the non-inverting node to the output node and R2 the inverting node to the
		// output node.
		stamps.add(Resistor2.create(r1Hi).setNode(0, nonInverting).setNode(1, output));
		stamps.add(Resistor2.create(r2Hi).setNode(0, inverting).setNode(1, output));
		// R3 and the op amp use the node after the output, so the caller must reserve output + 1.
		stamps.add(Resistor2.create(r3Hi).setNode(0, output).setNode(1, output + 1));
		// The op amp model is sized by the same GBW shown in the listings.
		stamps.add(new OpAmp(gainBandwidth()).setNode(2, output + 1).setNode(1, 1).setNode(0, output));
	}
}
