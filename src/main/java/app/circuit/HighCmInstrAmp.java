/*
 * Sizes, rounds and reports the resistors of a two-op-amp, seven-resistor amplifier, and builds a
 * netlist for a frequency-sweep simulation. loadProperties must run first because computeAll,
 * setSweep and the gain-bandwidth figure all read gain and frequency. computeAll picks R1/R6 and
 * R2/R5/R7 from the gain, then updateDerivedValues derives R3 and R4. setValue, setSweep and
 * simulate overwrite single parts afterwards. Each resistor keeps a Value/Other pair, and gain, Vo
 * and the netlist are computed only from the Other values, which listProperties and findProperty
 * report beside Value.
 */
package app.circuit;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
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
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class HighCmInstrAmp extends CircuitElement implements Simulation, Solver {
	/**
	 * The Value fields hold resistances as computed or entered; they start at -1 until computeAll,
	 * simulate, setValue or setSweep assigns them.
	 */
	private double r1Value = -1, r2Value = -1, r3Value = -1, r4Value = -1;
	private double r5Value = -1, r6Value = -1, r7Value = -1;
	/**
	 * The Other fields are the values sweepAll sets by rounding the matching Value with
	 * ESeries.roundToNearest; computeAll, setValue and simulate may also copy values in unrounded.
	 */
	private double r1Other = -1, r2Other = -1, r3Other = -1, r4Other = -1;
	private double r5Other = -1, r6Other = -1, r7Other = -1;
	/**
	 * Target gain as a plain ratio, read by loadProperties; it stays 0 until then.
	 */
	public double gain = 0;
	private double frequency = 100e3;
	private double inputVoltage = 1;

	/**
	 * Uses only the Other values of R1, R2, R5, R6 and R7, so the reported gain and Vo follow the
	 * placed parts rather than the ideal ones.
	 */
	private double computeGain() {
		return (r1Other*r5Other + r2Other*r6Other) * r7Other / ((r1Other+r1Other) * r5Other * r6Other);
	}

	/**
	 * Registers the three editable inputs with their default text and bounds; the defaults "1/100"
	 * and "-40" describe the same gain, because 20*log10(0.01) = -40 dB.
	 */
	HighCmInstrAmp(int type) {
		super(AmplifierType.HighCMInstrAmpl, type);

		AbstractMap<String, Message> messages = getPropertySet();
		messages.put("Gain", new Message(3, R.string.AmpInGain,
				"1/100", 1e-5, 1e3));
		messages.put("GainDb", new Message(3, R.string.AmpInGainDb,
				"-40", -100, 60));
		messages.put("Freq", new Message(3, R.string.AmpInFreq,
				"100k", 1, 1e12));
	}

	/**
	 * Static schematic: two op-amp symbols, seven resistors, two grounds, six wires, five junction
	 * dots and the G, Vi and Vo labels, placed in drawing coordinates.
	 */
	static ArrayList buildLayout() {
		ArrayList result = new ArrayList();

		result.add(new CompositeShape(200, 125, Shape.opAmp, "U1", 40, -10, 40, -100));
		result.add(new CompositeShape(250, -25, Shape.opAmpFlipped, "U2", 40, -10, 40, -100));
		result.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
		result.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R2", -15, 20, 20, 20));
		result.add(new CompositeShape(75, 50, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
		result.add(new CompositeShape(125, -50, Shape.resistorHorizontal, "R4", -15, 20, 20, 20));
		result.add(new CompositeShape(75, -100, Shape.resistorHorizontal, "R5", 85, 10, 85, -25));
		result.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R6", -15, -35, 20, -35));
		result.add(new CompositeShape(325, -150, Shape.resistorHorizontal, "R7", -15, -35, 20, -35));

		result.add(new CompositeShape(50, 50, Shape.groundHorizontal));
		result.add(new CompositeShape(100, -50, Shape.groundHorizontal));

		result.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
		result.add(new Line(new float[] {0, 50}, new float[] {-150, -150}));

		result.add(new Line(new float[] {400, 400, 450},
				new float[] {-150, 150, 150}));

		result.add(new Line(new float[] {50, 50, 350, 350},
				new float[] {-100, 0, 0, 150}));

		result.add(new Line(new float[] {150, 150, 250},
				new float[] {100, 150, 150}));

		result.add(new Line(new float[] {200, 150, 150, 300},
				new float[] {-100, -100, -150, -150}));

		result.add(new Junction(150, -150));
		result.add(new Junction(150, -100));
		result.add(new Junction(150, 150));
		result.add(new Junction(350, 75));
		result.add(new Junction(400, -75));

		result.add(new TextLabel("G", 75, -225));
		result.add(new TextLabel("Vi", 0, 10));
		result.add(new TextLabel("Vo", 450, 160, 1));

		return result;
	}

	/**
	 * Passes gain, frequency and 100 to multiplyAll. The same figure feeds the op-amp stamps in
	 * getCircuit and the minimum GBW detail shown for U1 and U2.
	 */
	private double gainBandwidth() {
		return multiplyAll(gain, frequency, 100);
	}

	private String gainLabel() {
		double calculatedGain = computeGain();
		return TheApp.formatString(R.string.AmpSchGain2,
				UnitFormatter.formatScientific(calculatedGain),
				UnitFormatter.formatDb(UnitFormatter.voltageToDb(calculatedGain)));
	}

	/**
	 * R3 is derived as R1 parallel R2 and R4 as R5 parallel R6 parallel R7, both from the Other
	 * values. For example, R1=10k and R2=100k give R3 = 1e9/110e3 ≈ 9.09k. R5=100k, R6=10k and
	 * R7=100k give R4 = 1/1.2e-4 ≈ 8.33k. Only the Other copies are rounded.
	 */
	private void updateDerivedValues(double[] epsilons) {
		double resistance34 = r3Value = r1Other*r2Other / (r1Other+r2Other);
		r4Value = 1 / ((1/r5Other) + (1/r6Other) + (1/r7Other));

		r3Other = ESeries.roundToNearest(resistance34, epsilons);
		r4Other = ESeries.roundToNearest(r4Value, epsilons);
	}

	@Override
	public final void simulate(int choiceNum, String[] args, double[] epsilons, double[] diagScales, double[] expressionResults) throws CalcException {
		// The two tuning inputs follow the column order of getOutputs: args[0] sets R1 and R6, and
		// args[1] sets R2, R5 and R7. Both the Value and Other fields are written, and a parse
		// failure becomes a CalcException.
		if (choiceNum == R.string.TuneLblGain) {
			try {
				double resistance = UnitFormatter.parseValue(args[0]);
				double resistance7 = UnitFormatter.parseValue(args[1]);
				r6Value = r1Value = r1Other = r6Other = resistance;
				r2Value = r5Value = r7Value = r2Other = r5Other = r7Other = resistance7;
			}
			catch (NumberFormatException e) {
				throw new CalcException(e.getMessage());
			}
		}
	}

	@Override
	public final Sweep getCircuit() {
		ArrayList stamps = new ArrayList();
		double gbw = gainBandwidth();

		// Node 1 is grounded and is the voltmeter's reference, so the reading at node 7 is
		// measured against ground.
		stamps.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
		stamps.add(Resistor2.create(r1Other).setNode(0, 2).setNode(1, 4));
		stamps.add(Resistor2.create(r2Other).setNode(0, 4).setNode(1, 5));
		stamps.add(Resistor2.create(r5Other).setNode(0, 5).setNode(1, 6));
		stamps.add(Resistor2.create(r6Other).setNode(0, 3).setNode(1, 6));
		stamps.add(Resistor2.create(r7Other).setNode(0, 6).setNode(1, 7));
		// Both op-amp stamps share node 1. U1 connects to nodes 5, 1 and 4; U2 connects to nodes
		// 7, 1 and 6, the node the voltmeter reads.
		stamps.add(new OpAmp(gbw).setNode(2, 5).setNode(1, 1).setNode(0, 4));
		stamps.add(new OpAmp(gbw).setNode(2, 7).setNode(1, 1).setNode(0, 6));
		stamps.add(new Ground().setNode(0, 1));
		stamps.add(new Voltmeter().setNode(0, 1).setNode(1, 7));

		return Sweep.createFrequencySweep(stamps, frequency);
	}

	@Override
	public final Component findProperty(String name, boolean brief) {
		Component result = null;
		switch (name) {
		case "R1": result = new Component(this, name, 1, r1Value, r1Other); break;
		case "R2": result = new Component(this, name, 1, r2Value, r2Other); break;
		case "R3": result = new Component(this, name, 1, r3Value, r3Other); break;
		case "R4": result = new Component(this, name, 1, r4Value, r4Other); break;
		case "R5": result = new Component(this, name, 1, r5Value, r5Other); break;
		case "R6": result = new Component(this, name, 1, r6Value, r6Other); break;
		case "R7": result = new Component(this, name, 1, r7Value, r7Other); break;
		case "U1":
		case "U2":
			result = new Component(this, name, 47, TheApp.loadString(R.string.LblOA));
			if (!brief) {
				result.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
			}
			break;
		case "Vi": result = new Component(this, name, -11, inputVoltage, inputVoltage); break;
		case "Vo":
			double outputVoltage = inputVoltage * computeGain();
			result = new Component(this, name, -11, outputVoltage, outputVoltage);
			break;
		}

		return result;
	}

	@Override
	public final ArrayList listProperties(boolean brief) {
		ArrayList result = new ArrayList();
		double calculatedGain = computeGain();

		result.add(new Component(this, "R1", 1, r1Value, r1Other));
		result.add(new Component(this, "R2", 1, r2Value, r2Other));
		result.add(new Component(this, "R3", 1, r3Value, r3Other));
		result.add(new Component(this, "R4", 1, r4Value, r4Other));
		result.add(new Component(this, "R5", 1, r5Value, r5Other));
		result.add(new Component(this, "R6", 1, r6Value, r6Other));
		result.add(new Component(this, "R7", 1, r7Value, r7Other));

		Component component = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
		if (!brief) {
			component.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
		}
		result.add(component);

		component = new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA));
		if (!brief) {
			component.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
		}
		result.add(component);

		result.add(new Component(this, "G", -49, gainLabel()));
		result.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(inputVoltage)));
		result.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(calculatedGain * inputVoltage)));

		return result;
	}

	@Override
	public final float[][] getPoints() {
		return new float[][] { {1,1}, {1} };
	}

	@Override
	public final ArrayList listElements(boolean brief) {
		ArrayList result = new ArrayList();
		double calculatedGain = computeGain();

		result.add(new StringPair(
				TheApp.loadString(R.string.SchGain),
				TheApp.formatString(R.string.SchGain2,
						UnitFormatter.formatScientific(calculatedGain),
						UnitFormatter.formatDb(UnitFormatter.voltageToDb(calculatedGain)))));

		if (!brief) {
			result.add(new StringPair(
					TheApp.loadString(R.string.AmpGBW),
					UnitFormatter.formatHertz(gainBandwidth())));
		}

		return result;
	}

	@Override
	public final ArrayList listChildren(boolean brief) {
		return buildLayout();
	}

	@Override
	public final void computeAll(double[] epsilons, double[] diagScales, double[] expressionResults) {
		double oldR2;

		// Without tolerances the values are set exactly. Gain above 1 starts from 10k; otherwise,
		// including gain exactly 1, it starts from 100k. Then R2 = R1*gain. For example, gain 5
		// gives R1=R6=10k and R2=R5=R7=50k. The default 1/100 gives 100k and 1k.
		if (epsilons == null) {
			if (gain > 1)
				r1Value = 10e3;
			else
				r1Value = 100e3;

			r6Value = r1Value;
			r1Other = r6Value;
			r6Other = r1Other;

			r2Value = r1Value * gain;
			oldR2 = r2Value;
			r5Value = oldR2;
			r7Value = oldR2;
		}
		else {
			// Uses the first entry of closestRatios, taking yMin for R1 and R6 and xMin as the
			// Value of R2, R5 and R7. xMax becomes their Other value.
			Quad range;

			if (gain > 1) {	
				range = (Quad)closestRatios(gain, 10e3, epsilons).get(0);
			}
			else {
				range = (Quad)closestRatios(gain, 100e3, epsilons).get(0);
			}

			r6Value = range.yMin;
			r1Value = r6Value;
			r1Other = r1Value;
			r6Other = r1Other;
			r7Value = range.xMin;
			r5Value = r7Value;
			r2Value = r5Value;
			oldR2 = range.xMax;
		}

		r2Other = oldR2;
		r5Other = oldR2;
		r7Other = oldR2;

		// Runs last, so R3 and R4 are based on the Other values just assigned.
		updateDerivedValues(epsilons);
	}

	@Override
	public final void setValue(String property, double value) throws CalcException {
		// Negative input is rejected for every property. Zero is still accepted for Vi, Vo, R3 and
		// R4, because the stricter check below is reached only by the other names.
		if (value < 0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
		}

		int propIndex = -1;
		switch (property) {
		case "R1": propIndex = 0; break;
		case "R2": propIndex = 1; break;
		case "R5": propIndex = 2; break;
		case "R6": propIndex = 3; break;
		case "R7": propIndex = 4; break;
		case "R3":
			r3Value = value;
			r3Other = value;
			return;
		case "R4":
			r4Value = value;
			r4Other = value;

			return;
		case "Vi":
			inputVoltage = value;
			return;
		case "Vo":
			// Setting Vo works backward to the input: Vi = Vo / gain, using the same gain that
			// findProperty later multiplies by.
			inputVoltage = value / computeGain();
			return;
		}

		// Applies to R1, R2, R5, R6, R7 and to unknown names. An unknown name with a positive
		// value passes this check and matches no case below, so nothing changes.
		if (value <= 0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
		}

		switch (propIndex) {
		case 0:
			r1Value = value;
			r1Other = value;

			return;
		case 1:
			r2Value = value;
			r2Other = value;

			return;
		case 2:
			r5Value = value;
			r5Other = value;

			return;
		case 3:
			r6Value = value;
			r6Other = value;

			return;
		case 4:
			r7Value = value;
			r7Other = value;

			return;
		}
	}

	@Override
	public final void setSweep(String name, double value, double[] epsilons, double[] diagScales, double[] expressionResults) {
		try {
			int propertyIndex = -1;

			switch (name) {
			case "R1":
				propertyIndex = 0;
				break;
			case "R2":
				propertyIndex = 1;
				break;
			case "R5":
				propertyIndex = 2;
				break;
			case "R6":
				propertyIndex = 3;
				break;
			case "R7":
				propertyIndex = 4;
				break;
			case "R3":
				throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
			case "R4":
				throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
			case "Vi":
				inputVoltage = value;
				return;
			case "Vo":
				inputVoltage = value / computeGain();
				return;
			default:
				if (value <= 0) {
					throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
				}
			}

			double oldR6;

			switch (propertyIndex) {
			case -1:
				break;
			// R1 and R6 move together, and R7 follows as value*gain rounded; with gain 5, R1 = 10k
			// gives R7 = 50k. R2 and R5 move together. Setting R7 sets R1 and R6 to value/gain, so
			// R7 = 50k at gain 5 gives 10k, rounded only in the Other copies.
			case 0:
			case 3:
				r1Value = value;
				r1Other = value;
				r6Value = value;
				r6Other = value;
				r7Value = value * gain;
				r7Other = ESeries.roundToNearest(r7Value, epsilons);
				break;
			case 1:
			case 2:
				r2Value = value;
				r2Other = value;
				r5Value = value;
				r5Other = value;
				break;
			case 4:
				r7Value = value;
				r7Other = value;
				r6Value = value / gain;
				oldR6 = r6Value;
				r1Value = oldR6;
				oldR6 = r1Other = ESeries.roundToNearest(oldR6, epsilons);
				r6Other = oldR6;
			}

			updateDerivedValues(epsilons);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final void sweepAll(double[] epsilons, double[] diagScales, double[] expressionResults) {
		// Rounds each of the seven Value fields into its Other field.
		r1Other = ESeries.roundToNearest(r1Value, epsilons);
		r2Other = ESeries.roundToNearest(r2Value, epsilons);
		r3Other = ESeries.roundToNearest(r3Value, epsilons);
		r4Other = ESeries.roundToNearest(r4Value, epsilons);
		r5Other = ESeries.roundToNearest(r5Value, epsilons);
		r6Other = ESeries.roundToNearest(r6Value, epsilons);
		r7Other = ESeries.roundToNearest(r7Value, epsilons);
	}

	@Override
	public final void loadProperties(ParamMap loader) throws CalcException {
		// Gain is required, while Freq falls back to 100k, the same default as the field
		// initializer.
		gain = loader.getDouble("Gain");
		frequency = loader.getDoubleOr("Freq", 100e3);
	}

	@Override
	public final Map mapValues(Object sourceId, Object targetId) {
		// Keeps the Gain and GainDb inputs in step. A positive gain becomes its dB value, and a dB
		// entry becomes a ratio. Unparsable or non-positive input clears the other field with an
		// empty string, and any other source returns null.
		if (sourceId.equals("Gain")) {
			double numericValue;
			HashMap map = new HashMap();

			try {
				numericValue = UnitFormatter.parseValue(targetId.toString());
				if (numericValue > 0) {
					map.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(numericValue)));
					return map;
				}
			}
			catch (NumberFormatException e) {}

			map.put("GainDb", "");
			return map;
		}
		else if (sourceId.equals("GainDb")) {
			try {
				double gainValue = UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(targetId.toString()));
				HashMap map = new HashMap();

				map.put("Gain", UnitFormatter.formatScientific(gainValue));
				return map;
			}
			catch (NumberFormatException e) {}

			HashMap map = new HashMap();
			map.put("Gain", "");
			return map;
		}

		return null;
	}

	@Override
	public final Choice[] getOutputs() {
		// A single tuning choice. Its target text shows the gain as a ratio and in dB, the
		// starting value is R1's Other value, and the column headers match the argument order
		// simulate expects.
		Choice[] choices = {
				new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
						TheApp.formatString(R.string.TuneTgtGain2,
								UnitFormatter.formatScientific(gain),
								UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
						"R1,R6", UnitFormatter.formatResistance(r1Other),
						OhmUnit.values(), new String[] {
							"R1,R6", "R2,R7",
							TheApp.loadString(R.string.TuneHdrDev)
						})
		};
		return choices;
	}

	@Override
	public final void runSweep(int choiceNum, double percentSpan, double[] epsilons, double[] diagScales, double[] expressionResults, Listener listener) {
		// Only the gain choice is handled. The span is passed alongside ten times itself.
		if (choiceNum == R.string.TuneLblGain) {
			reportSweep(listener, gain, percentSpan, 10 * percentSpan,
					UnitFormatter::formatResistance, epsilons);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
