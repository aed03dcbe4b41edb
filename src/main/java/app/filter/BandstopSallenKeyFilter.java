/*
 * Models a two-pole Sallen-Key band-stop stage with three capacitors, three resistors that set the
 * notch, and an R4/R5 pair that sets the op-amp gain 1 + R5/R4. Each part keeps an ideal Initial
 * field and a Value field that the circuit uses. computeAll, setValue and setSweep fill these
 * fields, tie R1 = R2 = 2·R3 and C1 = C2 = C3/2, and round to series lists when those are given.
 * Q, center frequency and op-amp bandwidth come from R1, C1 and the gain, and getCircuit turns the
 * same values into a node netlist.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Mapping;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * BandstopSallenKey: two-pole band-stop filter in Sallen-Key topology with an
 * R4/R5 gain network around the op-amp.
 */
final class BandstopSallenKeyFilter extends FilterStage implements Mapping, Simulation {

	static ArrayList buildComponents() {
		ArrayList items = new ArrayList();
		items.add(new CompositeShape(375, 175, Shape.opAmp, "U1", 50, -10, 50, -100));
		items.add(new CompositeShape(75, 75, Shape.resistorVertical, "R1", 0, -35, 0, -55));
		items.add(new CompositeShape(175, 75, Shape.resistorVertical, "R2", 0, -35, 0, -55));
		items.add(new CompositeShape(275, 200, Shape.resistorVertical, "R3", -20, -35, 20, -35));
		items.add(new CompositeShape(325, 25, Shape.resistorVertical, "R4", 20, -20, 20, -40));
		items.add(new CompositeShape(450, 50, Shape.resistorVertical, "R5", 0, -35, 0, -55));
		items.add(new CompositeShape(75, 150, Shape.capacitorVertical, "C1", 0, 25, -15, -40));
		items.add(new CompositeShape(200, 150, Shape.capacitorVertical, "C2", 0, 25, -30, -40));
		items.add(new CompositeShape(150, 0, Shape.capacitorVertical, "C3", 25, -10, 25, -30));
		items.add(new CompositeShape(150, -50, Shape.ground));
		items.add(new CompositeShape(325, -50, Shape.ground));
		items.add(new Line(new float[]{0, 50, 50}, new float[]{150, 150, 75}));
		items.add(new Line(new float[]{125, 175}, new float[]{150, 150}));
		items.add(new Line(new float[]{150, 150}, new float[]{25, 75}));
		items.add(new Line(new float[]{150, 150, 250}, new float[]{150, 200, 200}));
		items.add(new Line(new float[]{250, 250, 325}, new float[]{75, 150, 150}));
		items.add(new Line(new float[]{325, 325, 425}, new float[]{100, 50, 50}));
		items.add(new Line(new float[]{350, 525, 525}, new float[]{200, 200, 50}));
		items.add(new Line(new float[]{525, 575}, new float[]{150, 150}));
		items.add(new Junction(50, 150));
		items.add(new Junction(150, 75));
		items.add(new Junction(150, 150));
		items.add(new Junction(250, 150));
		items.add(new Junction(325, 50));
		items.add(new Junction(525, 150));
		items.add(new Junction(525, 125));
		items.add(new TextLabel("G", 100, -125));
		items.add(new TextLabel("F", 100, -150));
		items.add(new TextLabel("Q", 100, -175));
		return items;
	}

	/** Minimum op-amp gain-bandwidth product for the current gain, center frequency and Q. */
	private double gainBandwidthProduct() {
		// Passes the gain, the 1/(2πR1C1) frequency from computePeakQ and the Q from qFactor to
		// the inherited percentOf; the same figure sizes the op-amp in getCircuit and is shown for
		// U1.
		double[] result = { percentOf(nominalGain(), computePeakQ(), qFactor()) };
		return result[0];
	}

	private double qFactor() {
		double denominator = qDenominator();
		// With R1·C1 positive, the square root cancels the product and leaves Q = 1/(4 − 2G): gain
		// 1 gives 0.5 and gain 1.5 gives 1. At gain 2 or above the denominator is not positive, so
		// 0 is returned, which listElements reports as unstable.
		return (denominator <= 0) ? 0 : Math.sqrt(rcProductSquared()) / denominator;
	}

	/** C1*R1*(4-gain-gain) */
	private double qDenominator() {
		double gain = nominalGain();
		return (r1Value * c1Value * (4 - gain - gain));
	}

	/** (RC)**2 */
	private double rcProductSquared() {
		double RC = r1Value * c1Value;
		return RC * RC;
	}

	@Override
	public final Simulation.Sweep getCircuit() {
		// Node numbers are shared across these stamps: the sweep source sits between nodes 1 and
		// 2, R1, R2 and C3 meet at node 4, C1, C2 and R3 meet at node 3, and R4 and R5 meet at
		// node 6, while the voltmeter reads node 7 against node 1. Renumbering one stamp means
		// renumbering its neighbours.
		ArrayList elements = new ArrayList();
		elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
		elements.add(Resistor2.create(r1Value).setNode(0, 2).setNode(1, 4));
		elements.add(Resistor2.create(r2Value).setNode(0, 4).setNode(1, 5));
		elements.add(Resistor2.create(r3Value).setNode(0, 3).setNode(1, 7));
		elements.add(Resistor2.create(r4Value).setNode(0, 1).setNode(1, 6));
		elements.add(Resistor2.create(r5Value).setNode(0, 6).setNode(1, 7));
		elements.add(Capacitor.create(c1Value).setNode(0, 2).setNode(1, 3));
		elements.add(Capacitor.create(c2Value).setNode(0, 3).setNode(1, 5));
		elements.add(Capacitor.create(c3Value).setNode(0, 1).setNode(1, 4));
		elements.add(new OpAmp(gainBandwidthProduct()).setNode(2, 7).setNode(1, 5).setNode(0, 6));
		elements.add(new Ground().setNode(0, 1));
		elements.add(new Voltmeter().setNode(0, 1).setNode(1, 7));
		return Simulation.Sweep.createGainSweep(elements, getNominalValue());
	}

	@Override
	public final double[] getPhases(double[] frequencies) {
		// Each entry is the modulus of a ratio whose real and imaginary parts are polynomials in ω
		// = 2πf, with coefficients built once from C1, C3, R1, R2, R3 and G − 1.
		double variableGain = nominalGain() - 1;
		double c1 = this.c1Value;
		double r3 = this.r3Value;
		double r1 = this.r1Value;
		double c3 = this.c3Value;
		double B = (c1 + c1) * (r3 - r1 * variableGain) + c3 * r1;
		double A0 = r2Value * r1 * r3 * c3 * c1 * c1;
		double A1 = c1 * r1 * ((r3 + r3) * (c1 + c3) - c3 * variableGain);
		double B0 = -c1 * ((r3 + r3 + r1) * c3 - r1 * variableGain * (c1 + c1 + c3));
		double B1 = c3 - (c1 + c1) * variableGain;
		double B2 = (r3 + r3 - variableGain * r1) * r1 * c3 * c1 * c1;
		int count = frequencies.length;
		double[] result = new double[count];
		for (int i = 0; i < count; i++) {
			double w = 2 * Math.PI * frequencies[i];
			// Numerator is (1 − A1ω²) + j(Bω − A0ω³) and denominator is B0ω² + j(B1ω − B2ω³); only
			// ω changes inside the loop.
			Complex numerator = new Complex(1 - A1 * (w * w), w * B - A0 * (w * w * w));
			Complex denominator = new Complex(B0 * (w * w), w * B1 - B2 * (w * w * w));
			result[i] = numerator.divide(denominator).abs();
		}
		return result;
	}

	/**
	 * findProperty: find a named circuit component.
	 *
	 * @param name the name
	 * @return the component, or null if the name is unknown
	 */
	@Override
	public final Component findProperty(String name, boolean grouping) {
		// The grouping flag is not read; each call builds a new Component, and U1 carries the
		// minimum gain-bandwidth detail rather than stored values.
		if ("U1".equals(name)) {
			return new Component(this, name, 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidthProduct()));
		} else if ("R1".equals(name)) {
			return new Component(this, name, 1, r1Initial, r1Value);
		} else if ("R2".equals(name)) {
			return new Component(this, name, 1, r2Initial, r2Value);
		} else if ("R3".equals(name)) {
			return new Component(this, name, 1, r3Initial, r3Value);
		} else if ("R4".equals(name)) {
			return new Component(this, name, 1, r4Initial, r4Value);
		} else if ("R5".equals(name)) {
			return new Component(this, name, 1, r5Initial, r5Value);
		} else if ("C1".equals(name)) {
			return new Component(this, name, 4, c1Initial, c1Value);
		} else if ("C2".equals(name)) {
			return new Component(this, name, 4, c2Initial, c2Value);
		} else if ("C3".equals(name)) {
			return new Component(this, name, 4, c3Initial, c3Value);
		} else { return null; }
	}

	@Override
	public final ArrayList listProperties(boolean showMath) {
		// Parts are listed capacitors first, then resistors, then U1, followed by the G, F and Q
		// info entries, which match the schematic text labels.
		ArrayList properties = new ArrayList();
		properties.add(new Component(this, "C1", 4, c1Initial, c1Value));
		properties.add(new Component(this, "C2", 4, c2Initial, c2Value));
		properties.add(new Component(this, "C3", 4, c3Initial, c3Value));
		properties.add(new Component(this, "R1", 1, r1Initial, r1Value));
		properties.add(new Component(this, "R2", 1, r2Initial, r2Value));
		properties.add(new Component(this, "R3", 1, r3Initial, r3Value));
		properties.add(new Component(this, "R4", 1, r4Initial, r4Value));
		properties.add(new Component(this, "R5", 1, r5Initial, r5Value));
		double peakGain = nominalGain();
		double peakQ = computePeakQ();
		double actualQ = qFactor();
		properties.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(percentOf(peakGain, peakQ, actualQ))));
		properties.add(new Component(this, "G", -49, gainLabel(peakGain)));
		properties.add(new Component(this, "F", -49, centerFreqLabel(peakQ)));
		properties.add(new Component(this, "Q", -49, qLabel(actualQ)));
		return properties;
	}

	@Override
	public final float[][] getPoints() {
		return (float[][]) new float[][]{{1, 1}, {1}, {1}};
	}

	@Override
	public final ArrayList listElements(boolean includeInitials) {
		ArrayList elements = new ArrayList();
		double peakGain = nominalGain();
		double peakQ = computePeakQ();
		double actualQ = qFactor();
		elements.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(peakGain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(peakGain)))));
		elements.add(new StringPair(TheApp.loadString(R.string.FltCenterFreq), UnitFormatter.formatHertz(peakQ)));
		// Rejection band width is center frequency divided by Q, e.g. 1000 Hz with Q 0.5 gives
		// 2000 Hz; when qFactor returns 0, the width, Q and bandwidth rows become a single
		// unstable row.
		if (actualQ > 0) {
			elements.add(new StringPair(TheApp.loadString(R.string.FltRejectionBand), UnitFormatter.formatHertz(peakQ / actualQ)));
			elements.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(actualQ)));
			elements.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(percentOf(peakGain, peakQ, qFactor()))));
		} else {
			elements.add(new StringPair(TheApp.loadString(R.string.FltRejectionBand), TheApp.loadString(R.string.SchUnstable)));
		}
		return elements;
	}

	@Override
	final double nominalGain() {
		// A negative R4, such as the -1 that computeAll sets when no gain network is needed,
		// yields unity gain; otherwise R4 2000 and R5 1000 give 1.5.
		return (r4Value < 0) ? 1 : r5Value / r4Value + 1;
	}

	@Override
	public final ArrayList listChildren(boolean flipVertical) {
		return buildComponents();
	}

	@Override
	public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
		// Resetting R4 to -1 and R5 to 0 means unity gain unless stageGainInput exceeds 1, in
		// which case the branches below size the gain pair.
		r4Value = r4Initial = -1;
		r5Value = r5Initial = 0;
		if (rSeries == null) {
			// Without a resistor series: C1 = C2 from defaultStep, C3 = 2·C1, R1 = R2 = 1/(2πf·C1)
			// and R3 = R1/2; at gain 1.5, R4 is 2000 and R5 is 0.5·2000 = 1000. Only the
			// capacitors are rounded.
			c1Initial = c2Initial = CircuitElement.defaultStep(frequencyBase);
			c3Initial = 2 * c1Initial;
			r2Initial = r1Initial = 1 / (2 * Math.PI * centerFrequencyHz * c1Initial);
			r3Initial = r1Initial / 2;
			if (stageGainInput > 1) {
				r5Initial = (stageGainInput - 1) * (r4Initial = 2000.0);
			}
			c1Value = ESeries.roundToNearest(c1Initial, cSeries);
			c2Value = ESeries.roundToNearest(c2Initial, cSeries);
			c3Value = ESeries.roundToNearest(c3Initial, cSeries);
			r1Value = r1Initial;
			r2Value = r2Initial;
			r3Value = r3Initial;
			r4Value = r4Initial;
			r5Value = r5Initial;
		} else {
			if (stageGainInput > 1) {
				// Takes the first Quad that closestValues returns for a start of 2000 and this
				// object's evaluate mapping: yMin becomes R4, xMin the ideal R5, and xMax the used
				// R5.
				Quad quad = (Quad) CircuitElement.closestValues(this, 2000.0, rSeries).get(0);
				r4Value = r4Initial = quad.yMin;
				r5Value = r5Initial = quad.xMin;
				r5Value = quad.xMax;
				// A gain of 2 or more makes qDenominator non-positive, so R5 is floored against
				// the series from its ideal value.
				if (nominalGain() >= 2) {
					r5Value = ESeries.floorValue(r5Initial, rSeries);
				}
			}
			// For f = 1000 Hz, targetCR = 1/(2π·1000) ≈ 1.59e-4, so R1 = 10k gives an ideal C1 of
			// about 15.9 nF and C3 of about 31.8 nF.
			double targetCR = 1 / (2 * Math.PI * centerFrequencyHz);
			double bestDelta = Double.MAX_VALUE;
			double[] r3Candidates = new double[2];
			double[] c1Candidates = new double[2];
			double[] c3Candidates = new double[2];
			// Step R1 = R2 through the series and keep the R3, C1 = C2 and C3 set closest to their ideal values.
			ESeries.ValueIterator it = ESeries.ceilingIterator(1000, rSeries);
			// The loops below try every candidate pair; each roundToNearestPair count is at least 1, so
			// each do-while body runs at least once.
			do {
				double targetR1 = it.current();
				double targetR3 = targetR1 / 2;
				double targetC1 = targetCR / targetR1;
				double targetC3 = targetC1 * 2;
				int r3Nearest = ESeries.roundToNearestPair(targetR3, rSeries, r3Candidates);
				int c1Nearest = ESeries.roundToNearestPair(targetC1, cSeries, c1Candidates);
				int c3Nearest = ESeries.roundToNearestPair(targetC3, cSeries, c3Candidates);
				do {
					double candidateR3 = r3Candidates[--r3Nearest];
					int c1Index = c1Nearest;
					do {
						double candidateC1 = c1Candidates[--c1Index];
						int c3Index = c3Nearest;
						do {
							double candidateC3 = c3Candidates[--c3Index];
							// Cost is the sum of the relative errors of R3, C1 and C3 against
							// their ideals; e.g. a 15 nF candidate for 15.9 nF adds about 0.057.
							// Only a strictly smaller sum replaces the best, so the first
							// combination found wins ties, and R1 = R2 stay exact series values.
							double delta = Math.abs(candidateR3 / targetR3 - 1);
							delta += Math.abs(candidateC1 / targetC1 - 1);
							delta += Math.abs(candidateC3 / targetC3 - 1);
							if (delta < bestDelta) {
								r1Initial = r2Initial = targetR1;
								r1Value = r2Value = targetR1;
								r3Initial = targetR3;
								r3Value = candidateR3;
								c1Initial = c2Initial = targetC1;
								c1Value = c2Value = candidateC1;
								c3Initial = targetC3;
								c3Value = candidateC3;
								bestDelta = delta;
							}
						} while (c3Index > 0);
					} while (c1Index > 0);
				} while (r3Nearest > 0);
			} while (it.hasNext());
		}
	}

	@Override
	public final void setValue(String property, double value) throws CalcException {
		// Each branch writes both the ideal and the used field, so a later sweepAll starts from
		// the edited value.
		if ("R1".equals(property) || "R2".equals(property)) {
			if (value <= 0) { throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property)); }
			r1Initial = r1Value = value;
			r2Initial = r2Value = value;
			r3Initial = r3Value = value / 2;
		} else if ("R3".equals(property)) {
			if (value <= 0) { throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property)); }
			r3Initial = r3Value = value;
			r1Initial = r1Value = value + value;
			r2Initial = r2Value = value + value;
		} else if ("R4".equals(property)) {
			// Zero leaves R4 unchanged. A positive R4 that would push 1 + R5/R4 to 1.99 or more
			// pulls R5 down to 0.99·R4, e.g. R4 1000 with R5 1500 sets R5 to 990, for gain 1.99.
			if (value != 0) {
				r4Initial = value;
				r4Value = value;
			}
			if (value > 0 && r5Initial / value + 1 >= 1.99) {
				r5Value = r5Initial = 0.99 * r4Initial;
			}
		} else if ("R5".equals(property)) {
			// An R5 of zero is accepted and gives unity gain; a large R5 raises R4 to R5/0.99 so
			// the gain stays at 1.99.
			if (value < 0) { throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property)); }
			r5Initial = r5Value = value;
			if ((value / r4Initial) + 1 >= 1.99) { r4Initial = r4Value = value / 0.99; }
		} else if ("C1".equals(property) || "C2".equals(property)) {
			if (value <= 0) { throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property)); }
			c1Initial = c1Value = value;
			c2Initial = c2Value = value;
			c3Initial = c3Value = value + value;
		} else if ("C3".equals(property)) {
			if (value <= 0) { throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property)); }
			// C3 sets C1 = C2 = C3/2, which keeps the 1:1:2 capacitor ratio used by the other
			// paths.
			c3Initial = c3Value = value;
			c1Initial = c1Value = value * 0.5;
			c2Initial = c2Value = value * 0.5;
		} else if (value <= 0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
		}
	}

	@Override
	final double computePeakQ() {
		// Returns the center frequency 1/(2πR1C1) in hertz, e.g. R1 10k with C1 15.9 nF gives
		// about 1000 Hz.
		return 1 / (r1Value * (2 * Math.PI) * c1Value);
	}

	@Override
	public final void setSweep(String property, double value, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
		if (value <= 0) { throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property)); }
		boolean isCapacitor = false;
		boolean isResistor = false;
		// The R and C branches only fix the ideal ratios and record which side was chosen; the
		// other side is derived below from the center frequency.
		if ("R1".equals(property) || "R2".equals(property)) {
			r1Initial = r2Initial = value;
			r3Initial = value / 2;
			isResistor = true;
		} else if ("R3".equals(property)) {
			r3Initial = value;
			value *= 2;
			r1Initial = r2Initial = value;
			isResistor = true;
		} else if ("R4".equals(property)) {
			// R4 is ignored when the gain is below 1. Otherwise R4 is used exactly and R5 = (G −
			// 1)·R4 is rounded, or floored when the resulting gain reaches 2.
			if (stageGainInput < 1) { return; } else { r4Initial = value; }
			r5Initial = (stageGainInput - 1) * (r4Value = value);
			r5Value = ESeries.roundToNearest(r5Initial, rSeries);
			if (nominalGain() >= 2) {
				r5Value = ESeries.floorValue(r5Initial, rSeries);
			}
			return;
		} else if ("R5".equals(property)) {
			// R5 is ignored when the gain is 1 or less. Otherwise R4 = R5/(G − 1), e.g. R5 1000 at
			// gain 1.5 gives 2000; it is rounded, or taken at the series ceiling when the gain
			// reaches 2, since a larger R4 lowers the gain.
			if (stageGainInput <= 1) { return; } else { r5Initial = value; }
			r4Value = r4Initial = r5Initial / (stageGainInput - 1);
			r5Value = value;
			r4Value = ESeries.roundToNearest(r4Initial, rSeries);
			if (nominalGain() >= 2) { r4Value = ESeries.ceilingValue(r4Initial, rSeries); }
			return;
		} else if ("C1".equals(property) || "C2".equals(property)) {
			c1Initial = c2Initial = value;
			c3Initial = 2 * value;
			isCapacitor = true;
		} else if ("C3".equals(property)) {
			c3Initial = value;
			value /= 2;
			c1Initial = c2Initial = value;
			isCapacitor = true;
		}
		// value holds the chosen capacitor or resistor (halved for C3, doubled for R3) before this step.
		if (isCapacitor) {
			// the resistors follow from the chosen capacitors
			value = 1 / (2 * Math.PI * centerFrequencyHz * value);
			// E.g. C1 10 nF at 1000 Hz gives R1 = R2 ≈ 15.9k and R3 ≈ 7.96k.
			r1Initial = value;
			r2Initial = value;
			r3Initial = value / 2;
		} else if (isResistor) {
			// the capacitors follow from the chosen resistors
			value = 1 / (2 * Math.PI * centerFrequencyHz * value);
			// E.g. R1 10k at 1000 Hz gives C1 = C2 ≈ 15.9 nF and C3 ≈ 31.8 nF.
			c1Initial = value;
			c2Initial = value;
			c3Initial = value * 2;
		}
		// The swept part keeps its exact value, and every other notch capacitor and resistor is
		// rounded to its series.
		c1Value = "C1".equals(property) ? c1Initial : ESeries.roundToNearest(c1Initial, cSeries);
		c2Value = "C2".equals(property) ? c2Initial : ESeries.roundToNearest(c2Initial, cSeries);
		c3Value = "C3".equals(property) ? c3Initial : ESeries.roundToNearest(c3Initial, cSeries);
		r1Value = "R1".equals(property) ? r1Initial : ESeries.roundToNearest(r1Initial, rSeries);
		r2Value = "R2".equals(property) ? r2Initial : ESeries.roundToNearest(r2Initial, rSeries);
		r3Value = "R3".equals(property) ? r3Initial : ESeries.roundToNearest(r3Initial, rSeries);
	}

	@Override
	public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
		// Rounds each ideal value, the gain pair included, to its series and leaves the ideals
		// unchanged.
		c1Value = ESeries.roundToNearest(c1Initial, cSeries);
		c2Value = ESeries.roundToNearest(c2Initial, cSeries);
		c3Value = ESeries.roundToNearest(c3Initial, cSeries);
		r1Value = ESeries.roundToNearest(r1Initial, rSeries);
		r2Value = ESeries.roundToNearest(r2Initial, rSeries);
		r3Value = ESeries.roundToNearest(r3Initial, rSeries);
		r4Value = ESeries.roundToNearest(r4Initial, rSeries);
		r5Value = ESeries.roundToNearest(r5Initial, rSeries);
	}

	@Override
	public final double evaluate(double x) {
		// Maps an R4 value x to the R5 that gives stageGainInput, (G − 1)·x, e.g. 2000 at gain 1.5
		// gives 1000; below gain 1 it returns x/G − x.
		return (stageGainInput < 1) ? x / stageGainInput - x : (stageGainInput - 1) * x;
	}

	/**
	 * loadProperties: read gain, center frequency and Q.
	 *
	 * @param properties the user properties
	 * @throws CalcException if the inner gain is 2 or more
	 */
	@Override
	public final void loadProperties(ParamMap properties) throws CalcException {
		// Freq fills both the center frequency used in sizing and the frequencyBase passed to
		// defaultStep; the gain check runs after these fields are set.
		double innerGain = properties.getDouble("Gain");
		centerFrequencyHz = frequencyBase = properties.getDouble("Freq");
		qFactorInput = properties.getDouble("Q");
		stageGainInput = innerGain;
		if (innerGain >= 2) {
			throw new CalcException(TheApp.loadString(R.string.FltExInnerGainTooHigh));
		}
	}

	@Override
	public final double combine(double currentOutput, double nextInput) {
		// For gain 1 or more, this is the relative gap between 1 + currentOutput/nextInput and
		// stageGainInput, e.g. 1000 and 2000 at gain 1.5 give 0. Below gain 1 it compares
		// nextInput/(currentOutput + nextInput) with the gain.
		return (stageGainInput < 1.0) ? (nextInput / (currentOutput + nextInput) - stageGainInput) / stageGainInput : ((currentOutput / nextInput) + 1.0 - stageGainInput) / stageGainInput;
	}

	@Override
	public final Complex[] getComplexResponses(int samples, double[] logFrequencies) {
		// The three response methods use the same qDenominator and rcProductSquared as qFactor, so
		// changing those helpers moves the responses and the reported Q together.
		double variableGain = nominalGain();
		double denominator = qDenominator();
		return higherOrderComplex(logFrequencies, variableGain, rcProductSquared(), denominator);
	}

	@Override
	public final MutableValue[] getSamples(int outputRail, double frequencyStart, double frequencyEnd, int sampleCount) {
		double peakGain = nominalGain();
		double denominator = qDenominator();
		return bandStopStepPoints(frequencyStart, frequencyEnd, sampleCount, peakGain, rcProductSquared(), denominator);
	}

	@Override
	public final double[] getMagnitudes(int outputRail, double[] logFrequencies) {
		double denominator = qDenominator();
		return resonantMagnitude(logFrequencies, rcProductSquared(), denominator);
	}

	/**
	 * Ideal values from sizing or edits; -1 marks a value as unset.
	 */
	private double r1Initial = -1, r2Initial = -1, r3Initial = -1, r4Initial = -1, r5Initial = -1;

	private double c1Initial = -1, c2Initial = -1, c3Initial = -1;

	private double c1Value = -1, c2Value = -1, c3Value = -1;

	private double r1Value = -1, r2Value = -1, r3Value = -1, r4Value = -1, r5Value = -1;

	private double centerFrequencyHz = 0.0;

	private double frequencyBase = 0;

	private double bandwidthScratch = 0;

	private double qFactorInput = 0;

	/**
	 * Requested stage gain from loadProperties; it selects the gain-network branches in computeAll
	 * and setSweep and drives evaluate and combine.
	 */
	private double stageGainInput = 0;

	private int mode = 0;

	BandstopSallenKeyFilter(int initialOrder) {
		super(BandstopFilterType.BandstopTwoPoleSallenKey, initialOrder);
		AbstractMap defaults = getPropertySet();
		// Gain is registered with "1" and the numbers 1 and 2; the upper number matches the
		// rejection in loadProperties.
		defaults.put("Gain", new Message(3, R.string.FltInGain, "1", 1, 2));
		defaults.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60, 60));
		defaults.put("Freq", new Message(3, R.string.FltInCenterFreq, "1000", 1, 1E9));
		defaults.put("Q", new Message(3, R.string.FltInQ, "1", 0.5, 50));
	}

}
