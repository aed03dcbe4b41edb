/*
 * Designs a non-inverting op-amp amplifier whose gain is chosen by a switch that picks one tap of
 * a single resistor ladder. The ladder runs from ground to the output. loadProperties parses the
 * requested gains into sorted reciprocal factors and sizes the arrays. computeAll or sweepAll then
 * sizes the ladder and the source resistor Rs, either ideally or rounded to allowed values.
 * setValue and setSweep change one part and recompute the tap gains. getCircuit, the list methods
 * and listChildren read the same fields to build the simulation netlist, the property tables and
 * the schematic, so they need loadProperties and then a compute call first.
 */
package amplifiers;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Element;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Switch;
import app.stamp.Voltmeter;
import app.stamp.Wire;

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
import java.util.Arrays;

final class NonInvAmplifier extends CircuitElement implements Simulation {

	/**
	 * Unit in which the gain list and the base gain are entered and in which listElements shows
	 * the gains; each label comes from a string resource when the enum initializes.
	 */
	private enum GainUnit {

		VV(R.string.LblVV), dB(R.string.LblDb);

		final private String label;

		GainUnit(int id) {
			label = TheApp.loadString(id);
		}

		@Override
		public final String toString() {
			return label;
		}

	}

	private GainUnit unit = GainUnit.VV;
	/**
	 * Reciprocals of the requested gains plus a trailing 1, sorted ascending, so index 0 is the
	 * highest gain; entry i is the fraction of the output fed back at tap i.
	 */
	private double[] gainFactors = null;
	private double frequency = 100e3;
	/**
	 * Index of the stage whose tap equals the Base gain, or -1; it limits the rounding-error check
	 * to that tap and sets where Rs splits the ladder.
	 */
	private int baseIndex = -1;

	/**
	 * Gain at each tap, index 0 being the tap on top of R1 and therefore the highest gain.
	 */
	private double[] stageGains = null;
	/**
	 * r1 and r2Values hold the computed ideal values, while baseResistance and rStages hold the
	 * values actually placed in the ladder; all stay -1 or null until computed.
	 */
	private double r1 = -1;
	private double[] r2Values = null;
	private double rs = -1;
	private double baseResistance = -1;
	private double[] rStages = null;
	/**
	 * Sum of the placed ladder resistors, shown through the "I" label.
	 */
	private double totalResistance = 0;

	/**
	 * Registers the four inputs that loadProperties reads back by the same keys: gain unit, base
	 * gain, gain list and sweep frequency, each with its default and, for Base and Freq, an
	 * allowed range.
	 */
	NonInvAmplifier(int id) {
		super(AmplifierType.SwGainNonInvAmplifier, id);
		final AbstractMap propset = getPropertySet();
		propset.put("Unit", new Message(5, R.string.AmpInGainUnit,
				GainUnit.dB, GainUnit.values()));
		propset.put("Base", new Message(3, R.string.AmpInBase, "6", -1.e3, 1.e6));
		propset.put("Gains", new Message(1, R.string.AmpInGains, "0 3 6 9 12"));
		propset.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1.e12));
	}

	/**
	 * Fixed drawing with four R2 stages, independent of the loaded gains; its junctions at x 150
	 * to 450 on y -25 are the ladder taps.
	 */
	static ArrayList createDefaultLayout() {
		final ArrayList layout = new ArrayList();
		layout.add(new CompositeShape(200, 175, Shape.opAmpFlipped, "U1", 40, -10, 40, -100));
		layout.add(new CompositeShape(75, 150, Shape.resistorHorizontal,
				"Rs", 0, 20, 0, -35));
		layout.add(new CompositeShape(75, -25, Shape.resistorHorizontal,
				"R1", 0, 20, 0, -35));
		layout.add(new CompositeShape(175, -25, Shape.resistorHorizontal,
				"R2.1", 0, 20, 0, -35));
		layout.add(new CompositeShape(275, -25, Shape.resistorHorizontal,
				"R2.2", 0, 20, 0, -35));
		layout.add(new CompositeShape(375, -25, Shape.resistorHorizontal,
				"R2.3", 0, 20, 0, -35));
		layout.add(new CompositeShape(475, -25, Shape.resistorHorizontal,
				"R2.4", 0, 20, 0, -35));
		layout.add(new CompositeShape(50, -25, Shape.groundHorizontal));
		layout.add(new Line(Shape.colorOutline, new float[] {125, 475}, new float[] {50, 50}));
		layout.add(new Line(Shape.colorOutline, new float[] {150, 150}, new float[] {30, 60}));
		layout.add(new Line(Shape.colorOutline, new float[] {150, 150}, new float[] {0, 25}));
		layout.add(new Line(Shape.colorOutline, new float[] {250, 250}, new float[] {0, 25}));
		layout.add(new Line(Shape.colorOutline, new float[] {350, 350}, new float[] {0, 25}));
		layout.add(new Line(Shape.colorOutline, new float[] {450, 450}, new float[] {0, 25}));
		layout.add(new TextLabel(150, 65, "SW1"));
		layout.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
		layout.add(new Line(new float[] {150, 125, 125}, new float[] {100, 100, 50}));
		layout.add(new Line(new float[] {550, 550}, new float[] {-25, 150}));
		layout.add(new Line(new float[] {150, 150}, new float[] {-25, 0}));
		layout.add(new Line(new float[] {250, 250}, new float[] {-25, 0}));
		layout.add(new Line(new float[] {350, 350}, new float[] {-25, 0}));
		layout.add(new Line(new float[] {450, 450}, new float[] {-25, 0}));
		layout.add(new Line(new float[] {350, 350, 600}, new float[] {125, 150, 150}));
		layout.add(new Junction(550, 150));
		layout.add(new Junction(150, -25));
		layout.add(new Junction(250, -25));
		layout.add(new Junction(350, -25));
		layout.add(new Junction(450, -25));
		return layout;
	}

	/**
	 * One ladder stage in local coordinates, shifted into place by listChildren; the "Gvv" and
	 * "GdB" label texts plus id are keys that listProperties fills.
	 */
	private static ArrayList createStageLayout(int id) {
		final String ids = Integer.toString(id);
		final ArrayList layout = new ArrayList();
		layout.add(new CompositeShape(100, -25, Shape.resistorHorizontal, "R2." + ids, 0, 20, 0, -35));
		layout.add(new Line(Shape.colorOutline, new float[] {0, 100}, new float[] {50, 50}));
		layout.add(new Line(Shape.colorOutline, new float[] {75, 75}, new float[] {0, 25}));
		layout.add(new Line(new float[] {175, 275}, new float[] {150, 150}));
		layout.add(new Line(new float[] {75, 75}, new float[] {-25, 0}));
		layout.add(new Junction(75, -25));
		layout.add(new TextLabel("Gvv" + ids, 75, -100, 2));
		// Even ids sit at -125 and odd ids at -150, so neighbouring dB labels 100 units apart
		// don't share a height.
		layout.add(new TextLabel("GdB" + ids, 75, (id & 1) == 0 ? -125 : -150, 2));
		return layout;
	}

	/**
	 * Parts that don't depend on the stage count: op-amp, Rs, R1 with its ground, switch SW1 and
	 * the "I" label.
	 */
	private static ArrayList createPlainLayout() {
		final ArrayList layout = new ArrayList();
		layout.add(new CompositeShape(200, 175, Shape.opAmpFlipped, "U1", 40, -10, 40, -100));
		layout.add(new CompositeShape(75, 150, Shape.resistorHorizontal,
				"Rs", 0, 20, 0, -35));
		layout.add(new CompositeShape(175, -25, Shape.resistorHorizontal,
				"R1", 0, 20, 0, -35));
		layout.add(new CompositeShape(150, -25, Shape.groundHorizontal));
		layout.add(new Line(Shape.colorOutline, new float[] {150, 175}, new float[] {50, 50}));
		layout.add(new Line(Shape.colorOutline, new float[] {250, 250}, new float[] {30, 60}));
		layout.add(new TextLabel(150, 25, "SW1"));
		layout.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
		layout.add(new Line(new float[] {150, 150}, new float[] {100, 50}));
		layout.add(new Line(new float[] {350, 350}, new float[] {125, 150}));
		layout.add(new TextLabel("I", 50, -125));
		return layout;
	}

	/**
	 * Passes the highest gain 1/gainFactors[0], the sweep frequency and 100 to multiplyAll;
	 * getCircuit and the U1 details use the result.
	 */
	private double gainBandwidth() {
		return multiplyAll(1.0 / gainFactors[0], frequency, 100);
	}

	/**
	 * Recomputes the total and every tap gain from the placed values after one part changes; tap i
	 * gain is total / (baseResistance + rStages[0..i-1]), since kgain is 1/total because the last
	 * factor is 1. Example: base 1000 and stages 1000 and 2000 give total 4000 and gains 4 and 2.
	 */
	private void updateLadder() {
		double sum = baseResistance;
		for (int ind = 0; ind < r2Values.length; ind++) sum += rStages[ind];
		totalResistance = sum;
		final double kgain = gainFactors[gainFactors.length - 1] / sum;
		sum = baseResistance;
		stageGains[0] = 1.0 / (kgain * sum);
		// Only n-1 further taps exist, because the top of the last stage is the output itself.
		for (int ind = 0, last = r2Values.length - 1; ind < last; ) {
			sum += rStages[ind];
			stageGains[++ind] = 1.0 / (kgain * sum);
		}
	}

	/**
	 * Node map: 1 ground, 2 source, 5 output read by the voltmeter, 4 top of R1, 3 op-amp pin 0
	 * and the switch common pin.
	 */
	@Override
	public final Simulation.Sweep getCircuit() {
		final ArrayList circuit = new ArrayList();
		int nodactive = 2;
		// The name is fully qualified because the Sweep type inherited from Simulation shadows the
		// import.
		circuit.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, nodactive));
		circuit.add(new OpAmp(gainBandwidth()).setNode(2, 5).setNode(1, 2).setNode(0, 3));
		circuit.add(Resistor2.create(baseResistance).setNode(0, 1).setNode(1, 4));
		final int count = stageGains.length;
		// With one stage there is no switch, and a wire ties node 3 straight to tap 4.
		if (count <= 1) {
			circuit.add(Resistor2.create(rStages[0]).setNode(0, 4).setNode(1, 5));
			circuit.add(new Wire().setNode(0, 3).setNode(1, 4)); // feedback
		} else {
			circuit.add(Resistor2.create(rStages[0]).setNode(0, 4).setNode(1, 6));
			final Element sw = new Switch(1, count);
			circuit.add(sw.setNode(0, 3).setNode(1, 4).setNode(2, 6));
			int node = 6;
			// Trace for count 3: R2.1 runs 4 to 6, the loop adds R2.2 from 6 to 7 with switch pin
			// 3 on 7, and then R2.3 runs 7 to 5, so pins 1, 2 and 3 sit on taps 4, 6 and 7.
			while (nodactive < count) { // each further switch pin gets the next ladder node
				circuit.add(Resistor2.create(rStages[nodactive - 1]).setNode(0, node).setNode(1, ++node));
				sw.setNode(++nodactive, node);
			}
			circuit.add(Resistor2.create(rStages[count - 1]).setNode(0, node).setNode(1, 5));
		}
		circuit.add(new Ground().setNode(0, 1));
		circuit.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
		return Simulation.Sweep.createFrequencySweep(circuit, frequency);
	}

	/**
	 * "R2.n" is 1-based. A non-numeric suffix, an n past the stage count or an unknown key gives
	 * null. Resistor entries carry the ideal value and then the placed value.
	 */
	@Override
	public final Component findProperty(String key, boolean ext) {
		switch (key) {
			case "R1":
				return new Component(this, key, 1, r1, baseResistance);

			case "Rs":
				return new Component(this, key, 1, rs, rs);

			case "U1":
				final Component comp = new Component(this, key, 47, TheApp.loadString(R.string.LblOA));
				if (!ext) comp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
				return comp;

			default:
				if (key.startsWith("R2.")) {
					try {
						final int ind = Integer.parseInt(key.substring(3)) - 1;
						if (ind < r2Values.length) {
							return new Component(this, key, 1, r2Values[ind], rStages[ind]);
						}
					} catch (NumberFormatException e) {
						// ignore
					}
				}
				return null;
		}
	}

	/**
	 * One entry per schematic label: R1, Rs, each R2.n with its GdB and Gvv tap gain, U1, and the
	 * "I" text with the total ladder resistance.
	 */
	@Override
	public final ArrayList listProperties(boolean ext) {
		final ArrayList items = new ArrayList();
		items.add(new Component(this, "R1", 1, r1, baseResistance));
		items.add(new Component(this, "Rs", 1, rs, rs));
		for (int ind = 0; ind < r2Values.length; ) {
			final String ids = Integer.toString(++ind);
			items.add(new Component(this, "R2." + ids, 1, r2Values[ind - 1], rStages[ind - 1]));
			items.add(new Component(this, "GdB"+ids, -49,
					UnitFormatter.formatDb(UnitFormatter.voltageToDb(stageGains[ind - 1]))));
			items.add(new Component(this, "Gvv"+ids, -49,
					UnitFormatter.formatScientific(stageGains[ind - 1])));
		}
		final Component comp = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
		if (!ext) comp.addDetail(TheApp.loadString(R.string.ICMinGBW),  UnitFormatter.formatHertz(gainBandwidth()));
		items.add(comp);
		final String info = TheApp.formatString(R.string.SwNonInvSchInfo1, UnitFormatter.formatResistance(totalResistance));
		items.add(new Component(this, "I", -49, info));
		return items;
	}

	/**
	 * Joins the tap gains in the selected unit with spaces and cuts the trailing space;
	 * loadProperties guarantees at least one gain, so the cut never sees an empty builder.
	 */
	@Override
	public final ArrayList listElements(boolean ext) {
		final ArrayList items = new ArrayList();
		final StringBuilder sb = new StringBuilder();
		for (final double gain : stageGains) {
			final double value;
			switch(unit) {
				case dB:
					value = UnitFormatter.voltageToDb(gain);
					break;
				default:
					value = gain;
			}
			sb.append(UnitFormatter.formatScientific(value)).append(" ");
		}
		items.add(new StringPair(TheApp.loadString(R.string.AmpGains) + ", " + unit, sb.substring(0, sb.length() - 1)));
		if (!ext) items.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));
		return items;
	}

	/**
	 * Stages are placed from x 175 in steps of 100 and the ladder is closed at offs + 75. Example:
	 * two stages sit at 175 and 275 and the closing line is at 450. The closing junction moves to
	 * 125 when a single stage has no switch.
	 */
	@Override
	public final ArrayList listChildren(boolean ext) {
		float offs = 175;
		final ArrayList layout = createPlainLayout();
		for (int id = 0, count = r2Values.length; id < count; offs += 100) {
			for (final Shape unit : (ArrayList<Shape>) createStageLayout(++id)) {
				unit.shift(offs, 0);
				layout.add(unit);
			}
		}
		final float border = offs + 75;
		layout.add(new Line(new float[] {border, border}, new float[] {-25, 150}));
		layout.add(new Junction(border, r2Values.length == 1 ? 125 : 150));
		return layout;
    }

	/**
	 * With values null, builds an ideal ladder from R1 = 100; otherwise each entry of values is
	 * tried as R1 and also serves as the list that the other resistors are rounded to.
	 */
	@Override
	public final void computeAll(double[] values, double[] taps, double[] temps) {
		if (values == null) {
			double sum0 = r1 = 100; // default for an initial preview
			double rbl = 100; // lower part of the divider
			double rtop = 0; // upper part of the divider
			for (int ind = 0; ind < r2Values.length; ind++) {
				// Each stage grows the running sum by the ratio of neighbouring factors. Example:
				// factors [0.25, 0.5, 1] give R2.1 = 0.5*100/0.25-100 = 100 (sum 200) and R2.2 =
				// 1*200/0.5-200 = 200 (sum 400).
				final double rval = gainFactors[ind + 1] * sum0 / gainFactors[ind] - sum0;
				r2Values[ind] = rval;
				// At baseIndex, rbl becomes the resistance below the tap and rtop collects the
				// stages above it; with -1, every stage goes to rtop and rbl stays R1.
				if (ind >= baseIndex) {
					if (ind == baseIndex) rbl = sum0;
					rtop += rval;
				}
				sum0 += rval;
				stageGains[ind] = 1.0 / gainFactors[ind];
			}
			totalResistance = sum0;
			// decade scale so that the total ladder resistance reaches at least 1k
			final double scale = Math.pow(10, Math.ceil(Math.log10(gainFactors[gainFactors.length - 1] / sum0 / 1.e-3)));
			// Example: a sum of 400 gives 1/400/1e-3 = 2.5, ceil(log10) = 1, scale 10 and a total
			// of 4000.
			totalResistance *= scale;
			baseResistance = r1 *= scale;
			for (int ind = 0, count = r2Values.length; ind < count; ind++) {
				rStages[ind] = r2Values[ind] *= scale;
			}
			// Example: rtop 300 halves to 150, rbl becomes 250, and rs = 10*250*150/400 = 937.5.
			if (baseIndex < 0) { // no selection; default split
				rtop /= 2;
				rbl += rtop;
			}
			// Rs is the parallel value of the two divider parts; it is scaled here because rbl and
			// rtop were summed before scaling.
			rs = scale * rbl * rtop / (rbl + rtop);
		} else {
			final int length = gainFactors.length;
			final double rsvals[] = new double[length], rfbvals[] = new double[length], gains[] = new double[length - 1];
			double err0 = 0, best = Double.MAX_VALUE;
			final int dczi = length - 1;
			for (double eiv : values) {
				rsvals[0] = rfbvals[0] = eiv;
				for (int ind = 1; ind < length; ind++) { // feedback resistors, eiv accumulates the rounded ones
					// Each ideal stage makes the cumulative sum reach R1*gf[ind]/gf[0] minus the
					// rounded sum so far, so rounding errors don't pile up; it is clamped at 0
					// when neighbouring factors are equal.
					eiv += rfbvals[ind] = ESeries.roundToNearest(rsvals[ind] = Math.max(0, rsvals[0] * (gainFactors[ind] / gainFactors[0]) - eiv), values);
				}
				// k is 1/total because the last factor is 1, so gains[ind] is the feedback
				// fraction at tap ind and is compared with gainFactors directly.
				final double k_dcgain = gainFactors[dczi] / eiv;
				double sumrb0 = 0;
				for (int ind = 0; ind < dczi; ind++) {
					gains[ind] = k_dcgain * (sumrb0 += rfbvals[ind]);
					// The error is the worst fraction deviation over every tap, or only over the
					// base tap when one is set.
					if (baseIndex < 0 || ind == baseIndex) err0 = Math.max(err0, Math.abs(gains[ind] - gainFactors[ind]));
				}
				// The strict comparison keeps the earliest candidate among ties; err0 is reset
				// below for the next candidate.
				if (err0 < best) {
					r1 = rsvals[0];
					baseResistance = rfbvals[0];
					System.arraycopy(rsvals, 1, r2Values, 0, dczi);
					System.arraycopy(rfbvals, 1, rStages, 0, dczi);
					for (int ind = 0; ind < dczi; ind++) stageGains[ind] = 1.0 / gains[ind];
					totalResistance = eiv;
					best = err0;
				}
				err0 = 0;
			}
			final double scale = Math.pow(10, Math.ceil(Math.log10(gainFactors[gainFactors.length - 1] / totalResistance / 1.e-3)));
			totalResistance *= scale;
			double rbl = r1 *= scale;
			baseResistance *= scale;
			double rtop = 0;
			for (int ind = 0, count = r2Values.length; ind < count; ind++) {
				r2Values[ind] *= scale;
				final double rval = rStages[ind] *= scale;
				// In this branch rbl starts at the unrounded r1 and adds the placed stages below
				// the base tap.
				if (ind < baseIndex) rbl += rval;
				if (ind >= baseIndex) rtop += rval;
			}
			if (baseIndex < 0) { // no selection; default split
				rtop /= 2;
				rbl += rtop;
			}
			// No scale factor here, because the parts were already scaled above.
			rs = rbl * rtop / (rbl + rtop);
		}
	}

	/**
	 * Negative values are rejected for every key; zero is accepted only for Rs and the last R2
	 * stage. Unknown keys and bad R2 suffixes are ignored. R1 and R2.n overwrite both the ideal
	 * and the placed value and then refresh the tap gains, while Rs leaves the ladder alone.
	 */
	@Override
	public final void setValue(String key, double value) throws CalcException {
		if (value < 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
		if (key.startsWith("R2.")) {
			try {
				final int ind = Integer.parseInt(key.substring(3)) - 1;
				if (ind < r2Values.length) {
					if (value <= 0 && ind < r2Values.length - 1)
						throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
					rStages[ind] = r2Values[ind] = value;
					updateLadder();
				}
			} catch (NumberFormatException e) {
				// ignore
			}
		} else
			switch (key) {
				case "Rs":
					rs = value;
					break;

				default:
					if (value <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
					switch (key) {
						case "R1":
							baseResistance = r1 = value;
							updateLadder();
							break;

					}
			}
	}

	/**
	 * Sweeping R1 or one R2.n resizes the whole ladder around that value, rounding each part to
	 * the nearest entry of values, and recomputes the tap gains and Rs.
	 */
	@Override
	public final void setSweep(String key, double value, double[] values,
							   double[] taps, double[] temps) throws CalcException {
		if (value < 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
		switch (key) {
			case "Rs":
				rs = value;
				return;

			default:
				if (value <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
				switch (key) {
					case "R1":
						baseResistance = r1 = value;
						double rbl = value; // lower part of the divider
						double rtop = 0; // upper part of the divider
						for (int ind = 0; ind < r2Values.length; ind++) {
							// The parameter value serves as the running sum of rounded stages, so
							// each ideal stage compensates for earlier rounding.
							final double rval = r2Values[ind] = gainFactors[ind + 1] * value / gainFactors[ind] - value;
							rStages[ind] = ESeries.roundToNearest(rval, values);
							if (ind >= baseIndex) {
								// At this point value is the running resistance below the base
								// tap.
								if (ind == baseIndex) rbl = value;
								rtop += r2Values[ind];
							}
							value += rStages[ind];
						}
						totalResistance = value;
						// Same tap-gain derivation as updateLadder.
						final double kgain = gainFactors[gainFactors.length - 1] / value;
						double sum0 = baseResistance;
						stageGains[0] = 1.0 / (kgain * sum0);
						for (int ind = 0, last = r2Values.length - 1; ind < last; ) {
							sum0 += rStages[ind];
							stageGains[++ind] = 1.0 / (kgain * sum0);
						}
						if (baseIndex < 0) { // no selection; default split
							rtop /= 2;
							rbl += rtop;
						}
						rs = rbl * rtop / (rbl + rtop);
						return;
				}

			if (key.startsWith("R2.")) {
				try {
					final int ind = Integer.parseInt(key.substring(3)) - 1;
					if (ind < r2Values.length) {
						// The ratios are relative to R1 = 1. Example: factors [0.25, 0.5, 1] give
						// ratios 1 and 2 as the sum goes 1, 2, 4, so sweeping R2.2 to 2000 gives
						// an ideal R1 of 1000.
						final double[] ladderRatios = new double[r2Values.length];
						// ladderSum is the running ladder sum in units of R1, starting at 1 for R1
						// itself.
						double ladderSum = 1; // ladder resistors relative to R1
						for (int jnd = 0; jnd < r2Values.length; jnd++) {
							ladderSum += ladderRatios[jnd] = gainFactors[jnd + 1] * ladderSum / gainFactors[jnd] - ladderSum;
						}
						final double r1val = value / ladderRatios[ind];
						r1 = r1val;
						// R1 is rounded, but the ideal stages below are derived from the unrounded
						// r1val.
						double sum0 = ESeries.roundToNearest(r1val, values);
						baseResistance = sum0;
						double rbl = sum0; // lower part of the divider
						double rtop = 0; // upper part of the divider
						for (int jnd = 0; jnd < r2Values.length; jnd++) {
							final double rval = r2Values[jnd] = ladderRatios[jnd] * r1val;
							rStages[jnd] = ESeries.roundToNearest(rval, values);
							if (jnd >= baseIndex) {
								if (jnd == baseIndex) rbl = sum0;
								rtop += r2Values[jnd];
							}
							sum0 += rStages[jnd];
						}
						totalResistance = sum0;
						final double kgain = gainFactors[gainFactors.length - 1] / sum0;
						sum0 = baseResistance;
						stageGains[0] = 1.0 / (kgain * sum0);
						for (int jnd = 0, last = r2Values.length - 1; jnd < last; ) {
							sum0 += rStages[jnd];
							stageGains[++jnd] = 1.0 / (kgain * sum0);
						}
						if (baseIndex < 0) {
							rtop /= 2;
							rbl += rtop;
						}
						rs = rbl * rtop / (rbl + rtop);
					}
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Same as computeAll with the allowed-value list.
	 */
	@Override
	public final void sweepAll(double[] values, double[] taps, double[] temps) {
		computeAll(values, taps, temps);
	}

	/**
	 * Replaces all arrays and discards earlier resistances, so it must run before any compute or
	 * listing call.
	 */
	@Override
	public final void loadProperties(ParamMap propmap) {
		try {
			unit = (GainUnit) propmap.getRaw("Unit");
			frequency = propmap.getDoubleOr("Freq", 100e3);
			// Splits on each single space or newline.
			final String[] s = propmap.getText("Gains", "").split("[ \n]");
			// Between 1 and 256 gains are accepted.
			if (s.length < 1 || s.length > 256 || s[0].isEmpty())
				throw new CalcException(TheApp.formatString(R.string.SwNonInvExGainCount1, Integer.toString(256)));
			gainFactors = new double[s.length + 1];
			double dv0;
			try {
				for (int ind = 0, count = s.length; ind < count; ind++) {
					switch (unit) {
						case dB:
							dv0 = UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(s[ind]));
							break;
						default:
							dv0 = UnitFormatter.parseValue(s[ind]);
					}
					// Each gain must lie in 1..1e6 V/V after dB conversion and is stored as its
					// reciprocal.
					if (dv0 < 1 || dv0 > 1.e+6)
						throw new CalcException(TheApp.formatString(R.string.SwNonInvExIncorrectGain1, s[ind]));
					gainFactors[ind] = 1 / dv0;
				}
			} catch (NumberFormatException e) {
				throw new CalcException(e.getMessage());
			}
			// The appended 1 stands for the ladder top at the output; every other factor is at
			// most 1, so after sorting it stays last.
			gainFactors[gainFactors.length - 1] = 1; // unity gain
			Arrays.sort(gainFactors);
			baseIndex = -1;
			// Base defaults to +infinity; in V/V its reciprocal 0 matches no factor, since each is
			// at least 1e-6, so baseIndex stays -1. A match needs exact equality.
			dv0 = propmap.getDoubleOr("Base", Double.POSITIVE_INFINITY);
			switch (unit) {
				case dB:
					dv0 = UnitFormatter.dbVoltageRatio(dv0);
			}
			dv0 = 1 / dv0; // base gain reciprocal
			// The search starts at s.length-1, skipping the appended unity entry, and the highest
			// matching index wins.
			for (int ind = s.length; --ind >= 0; ) {
				if (gainFactors[ind] == dv0) {
					baseIndex = ind;
					break;
				}
			}
			// One stage per requested gain.
			r2Values = new double[gainFactors.length - 1];
			rStages = new double[r2Values.length];
			stageGains = new double[r2Values.length];
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows any exception unchanged, also a checked one that the signature does not declare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased and so checks nothing; the RuntimeException return type only
		// lets the caller write throw.
		throw (T) thrown;
	}

}
