/*
 * Designs a resistor network in which several input voltages each push a current through their own
 * R1 resistor into a common node held at the output voltage, and the summed current flows through
 * R2 to ground, so each input supplies a chosen share (weight) of the total current.
 * loadProperties parses and checks the output voltage, input voltages and weights, and allocates
 * the resistance arrays. computeAll then picks R2 and derives each R1 as (Vi − Vo)/(wi·Is), either
 * exactly or by searching the available series values. setValue, setSweep and sweepAll later
 * adjust the stored ideal and rounded values, and the listing methods report currents, shares and
 * power from that shared state. loadProperties must run first, since the arrays stay null until
 * then.
 */
package app.circuit2;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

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
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

import static java.lang.Math.abs;
import static java.lang.Math.min;

final class WeightedCurrentSummator extends CircuitElement {
	private double outputVoltage = 0.0;
	private double[] inputVoltages = null;
	/**
	 * Weights are stored as fractions (percent / 100), indexed like inputVoltages.
	 */
	private double[] weights = null;
	/**
	 * Exact R1 values for the chosen R2; -1 marks a branch whose weight is zero, which gets no
	 * resistor and carries no current.
	 */
	private double[] idealResistances = null;
	private double r2IdealResistance = -1.0;
	/**
	 * R1 values in use: equal to the ideal ones in ideal mode, otherwise rounded to available
	 * values.
	 */
	private double[] resistances = null;
	private double r2Resistance = -1.0;

	@Override
	public final void loadProperties(final ParamMap prop) throws CalcException {
		// Inputs are separated by spaces or newlines. An empty weight text still splits into one
		// empty element, so aWS[0].isEmpty() means that no weights were given.
		this.outputVoltage = prop.getDouble("VO");
		final String sWM = prop.getText("W", "");
		final String[] aVS = prop.getText("VI", "").split("[ \n]");
		final String[] aWS = sWM.split("[ \n]");
		if ((aVS.length < 2) || (aVS.length > 64)) {
			throw new CalcException(TheApp.formatString(R.string.MathWeightExVoltCount1,
				Integer.toString(64)));
		}
		if (aWS.length > aVS.length) {
			throw new CalcException(TheApp.loadString(R.string.MathWeightExWeightCount));
		}
		try {
			this.inputVoltages = new double[aVS.length];
			this.weights = new double[aVS.length];
			// read input voltages
			for (int jIdx = 0, jLast = aVS.length; jIdx < jLast; ++jIdx) {
				final double dValue = UnitFormatter.parseValue(aVS[jIdx]);
				// Each input must lie in 0.001 V to 10 kV and strictly above the output voltage,
				// so that every branch current flows into the node and is positive.
				if ((dValue < 0.001) || (dValue > 10000.0) || (dValue <= this.outputVoltage)) {
					throw new CalcException(TheApp.formatString(R.string.MathWeightExVoltOutOfRange3,
						aVS[jIdx], UnitFormatter.formatVolt(0.001),
						UnitFormatter.formatVolt(min(this.outputVoltage, 10000.0))));
				}
				this.inputVoltages[jIdx] = dValue;
			} // jIdx
			// read weights
			if (!aWS[0].isEmpty()) {
				double dWSum = 0.0;
				for (int jIdx = 0, jLast = aWS.length; jIdx < jLast; ++jIdx) {
					final double dValue = UnitFormatter.parseValue(aWS[jIdx]);
					if ((dValue < 0.0) || (dValue > 100.0)) {
						throw new CalcException(TheApp.loadString(R.string.MathWeightExWeight));
					}
					dWSum += dValue;
					this.weights[jIdx] = (dValue / 100.0);
				} // for jIdx
				if (!aWS[0].isEmpty()) {
					if (aWS.length < aVS.length) {
						if (dWSum > 100.0) {
							throw new CalcException(TheApp.loadString(R.string.MathWeightExWeightSum));
						}
						// fill in weights
						double dWFill = (1.0 - (dWSum / 100.0));
						dWFill /= (1.0 * (aVS.length - aWS.length));
						for (int jIdx = aWS.length, jLast = aVS.length; jIdx < jLast; ++jIdx) {
							this.weights[jIdx] = dWFill;
						}
					} else if (abs(dWSum - 100.0) > 1.0) {
						throw new CalcException(TheApp.loadString(R.string.MathWeightExWeightSum));
					}
				}
			} // weights
			if (aWS[0].isEmpty()) {
				// equal weights
				for (int jIdx = 0, jLast = aVS.length; jIdx < jLast; ++jIdx) {
					// Without weights each input gets 1/n, e.g. three inputs give 0.3333 each.
					this.weights[jIdx] = 1.0 / (1.0 * aVS.length);
				} // jIdx
			} // equal weights
		} catch (final NumberFormatException ex) {
			// Number-format errors from parsing are reported as calculation errors.
			throw new CalcException(ex.getMessage());
		}
		// Sized to the inputs here, but filled only by computeAll, setValue or setSweep.
		this.idealResistances = new double[this.inputVoltages.length];
		this.resistances = new double[this.inputVoltages.length];
	}

	/**
	 * Registers the three user inputs with their defaults: output voltage 2.5 V (limited to
	 * 0.001–10000), inputs "5 12" and weights "70".
	 */
	WeightedCurrentSummator(final int iId) {
		super(OpAmpCircuitType.WeightedCurrSummator, iId);
		final AbstractMap prop = this.getPropertySet();
		prop.put("VO", new Message(3, R.string.MathWeightInOutVoltage,
			"2.5", 0.001, 10000.0));
		prop.put("VI", new Message(1, R.string.MathWeightInInVoltages,
			"5 12"));
		prop.put("W", new Message(1, R.string.MathWeightInWeights,
			"70"));
	}

	/**
	 * Builds a fixed two-input schematic: two R1 resistors at y 150 and 225 whose wires meet at
	 * the node (150, 150), with R2 and ground above that node.
	 */
	static ArrayList createTwoBranchShapes() {
		final ArrayList oList = new ArrayList();
		oList.add(new CompositeShape(75.0f, 150.0f, Shape.resistorHorizontal, "R1.1",
			0.0f, 20.0f, 0.0f, -35.0f));
		oList.add(new CompositeShape(75.0f, 225.0f, Shape.resistorHorizontal, "R1.2",
			0.0f, 20.0f, 0.0f, -35.0f));
		oList.add(new CompositeShape(150.0f, 125.0f, Shape.resistorVertical, "R2",
			20.0f, -20.0f, 20.0f, -40.0f));
		oList.add(new CompositeShape(150.0f, 50.0f, Shape.ground));
		oList.add(new Line(new float[]{0.0f, 50.0f}, new float[]{150.0f, 150.0f}));
		oList.add(new Line(new float[]{0.0f, 50.0f}, new float[]{225.0f, 225.0f}));
		oList.add(new Line(new float[]{150.0f, 150.0f, 250.0f},
			new float[]{225.0f, 150.0f, 150.0f}));
		oList.add(new Junction(150.0f, 150.0f));
		return oList;
	}

	/**
	 * Draws input 1, the node with R2 to ground, the output wire to the Vo label, and the labels
	 * for the totals and branch 1; the other branches are added by listChildren.
	 */
	private static ArrayList createOutputShapes() {
		final ArrayList oList = new ArrayList();
		oList.add(new CompositeShape(125.0f, 150.0f, Shape.resistorHorizontal, "R1.1",
			0.0f, 20.0f, 0.0f, -35.0f));
		oList.add(new CompositeShape(200.0f, 75.0f, Shape.resistorVertical, "R2",
			20.0f, -20.0f, 20.0f, -40.0f));
		oList.add(new CompositeShape(200.0f, 0.0f, Shape.ground));
		oList.add(new Line(new float[]{0.0f, 100.0f}, new float[]{150.0f, 150.0f}));
		oList.add(new Line(new float[]{200.0f, 200.0f}, new float[]{100.0f, 150.0f}));
		oList.add(new Line(new float[]{200.0f, 400.0f}, new float[]{150.0f, 150.0f}));
		oList.add(new TextLabel("Vo", 400.0f, 160.0f, 1));
		oList.add(new TextLabel("Is", 220.0f, 10.0f));
		oList.add(new TextLabel("Ws", 220.0f, -10.0f));
		oList.add(new TextLabel("V1", 0.0f, 160.0f));
		oList.add(new TextLabel("I1", 210.0f, 185.0f));
		oList.add(new TextLabel("W1", 210.0f, 165.0f));
		return oList;
	}

	/**
	 * Draws branch iIndex at y 0 with a wire running 75 units from x 200 to a junction, so that
	 * after listChildren shifts it, it meets the wire of the branch before it.
	 */
	private static ArrayList createBranchShapes(final int iIndex) {
		final String sI = Integer.toString(iIndex);
		final ArrayList oList = new ArrayList();
		oList.add(new CompositeShape(125.0f, 0.0f, Shape.resistorHorizontal, "R1." + sI,
			0.0f, 20.0f, 0.0f, -35.0f));
		oList.add(new Line(new float[]{0.0f, 100.0f}, new float[]{0.0f, 0.0f}));
		oList.add(new Line(new float[]{200.0f, 200.0f}, new float[]{0.0f, -75.0f}));
		oList.add(new Junction(200.0f, -75.0f));
		oList.add(new TextLabel("V" + sI, 0.0f, 10.0f));
		oList.add(new TextLabel("I" + sI, 210.0f, 20.0f));
		oList.add(new TextLabel("W" + sI, 210.0f, 0.0f));
		return oList;
	}

	/**
	 * Ohm's law over R1: the drop from the input to the node divided by the resistance.
	 * Zero-weight branches hold -1 and so report zero current.
	 */
	private double branchCurrent(final int iIdx) {
		final double dR = this.resistances[iIdx];
		return (dR > 0.0) ? (this.inputVoltages[iIdx] - this.outputVoltage) / dR : 0.0;
	}

	private double totalCurrent() {
		// All branch currents meet at the node and leave through R2, so the total is Vo / R2.
		return (this.outputVoltage / this.r2Resistance);
	}

	@Override
	public final Component findProperty(final String sName, final boolean bIdeal) {
		switch (sName) {
			case "R2":
				return new Component(this, sName, 1,
					this.r2IdealResistance, this.r2Resistance);
			default:
				if (sName.startsWith("R1.")) {
					try {
						// Names R1.1, R1.2, … map to indexes 0, 1, …; a suffix that does not parse
						// or an index past the last input returns null.
						final int iIdx = Integer.parseInt(sName.substring(3)) - 1;
						if (iIdx < this.idealResistances.length) {
							return new Component(this, sName, 1,
								this.idealResistances[iIdx], this.resistances[iIdx]);
						}
					} catch (final NumberFormatException ex) {
						// ignore
					}
				}
				return null;
		}
	}

	@Override
	public final ArrayList listProperties(final boolean bIdeal) {
		final ArrayList oList = new ArrayList();
		oList.add(new Component(this, "R2", 1,
			this.r2IdealResistance, this.r2Resistance));
		final double dTotalCurrent = this.totalCurrent();
		for (int jIdx = 0, jLast = this.idealResistances.length; jIdx < jLast; ++jIdx) {
			final String sI = Integer.toString(jIdx + 1);
			oList.add(new Component(this, "R1." + sI, 1,
				this.idealResistances[jIdx], this.resistances[jIdx]));
			oList.add(new Component(this, "V" + sI, -49,
				UnitFormatter.formatVolt(this.inputVoltages[jIdx])));
			// Each branch lists its current with its share of the total in percent, and the power
			// in its R1, (Vi − Vo)·Ik.
			final double dIk = this.branchCurrent(jIdx);
			oList.add(new Component(this, "I" + sI, -49,
				UnitFormatter.formatAmpere(dIk) + ", "
					+ UnitFormatter.formatPercentPlain(100.0 * dIk / dTotalCurrent)));
			oList.add(new Component(this, "W" + sI, -49,
				UnitFormatter.formatWatt((this.inputVoltages[jIdx] - this.outputVoltage) * dIk)));
		} // for jIdx
		oList.add(new Component(this, "Is", -49,
			UnitFormatter.formatAmpere(dTotalCurrent)));
		oList.add(new Component(this, "Ws", -49,
			UnitFormatter.formatWatt(this.outputVoltage * dTotalCurrent)));
		oList.add(new Component(this, "Vo", -49,
			UnitFormatter.formatVolt(this.outputVoltage)));
		return oList;
	}

	@Override
	public final ArrayList listElements(final boolean bList) {
		final ArrayList oList = new ArrayList();
		final double dTotalCurrent = this.totalCurrent();
		StringBuilder oSB = new StringBuilder();
		for (int jIdx = 0, jLast = this.weights.length; jIdx < jLast; ++jIdx) {
			final double dIk = this.branchCurrent(jIdx);
			oSB.append(UnitFormatter.formatPercentPlain(100.0 * dIk / dTotalCurrent)).append(", ");
		} // for jIdx
		oList.add(new StringPair(TheApp.loadString(R.string.MathWeightWeights),
			oSB.substring(0, oSB.length() - 2)));
		oList.add(new StringPair(TheApp.loadString(R.string.MathWeightSumCurrent),
			UnitFormatter.formatAmpere(dTotalCurrent)));
		return oList;
	}

	@Override
	public final ArrayList listChildren(final boolean bList) {
		final ArrayList oList = createOutputShapes();
		// Branch 1 is part of the output shapes at y 150, so the loop starts at index 1 and places
		// branches 2, 3, … at y 225, 300, … in steps of 75.
		float fDY = 150.0f + 75.0f;
		for (int jIdx = 1, jLast = this.idealResistances.length; jIdx < jLast; ++jIdx) {
			final ArrayList oL = createBranchShapes(jIdx + 1);
			for (Shape oS : (ArrayList<Shape>)oL) {
				oS.shift(0.0f, fDY);
				oList.add(oS);
			} // oS
			fDY += 75.0f;
		} // for jIdx
		return oList;
	}

	@Override
	public final void computeAll(final double[] dAvail, final double[] dExciters,
			final double[] dDrivers) {
		// Without an available-value list the design is ideal: R2 is fixed at 10 kΩ and each R1 is
		// exact. With the defaults, Is = 2.5 / 10000 = 0.25 mA, so R1.1 = 2.5 / (0.7·0.25 mA) ≈
		// 14.29 kΩ and R1.2 = 9.5 / (0.3·0.25 mA) ≈ 126.7 kΩ.
		if (dAvail == null) {
			this.r2IdealResistance = this.r2Resistance = 10000.0;
			final double dIs = (this.outputVoltage / this.r2Resistance);
			for (int jIdx = 0; jIdx < this.inputVoltages.length; ++jIdx) {
				if (this.weights[jIdx] > 0.0) {
					this.idealResistances[jIdx] = this.resistances[jIdx]
						= (this.inputVoltages[jIdx] - this.outputVoltage) / (this.weights[jIdx] * dIs);
				} else {
					this.idealResistances[jIdx] = this.resistances[jIdx] = -1.0;
				}
			} // for jIdx
			return;
		} // if dAvail
		// iterate over r2
		double dBestE = Double.MAX_VALUE;
		// Each R2 candidate from the series iterator is scored by rounding every R1 to the nearest
		// available value and adding the relative errors of the resulting shares; the do-while
		// always scores the first candidate, so R2 is always set.
		final ESeries.ValueIterator oVI = ESeries.ceilingIterator(10000.0, dAvail);
		do {
			final double dR2 = oVI.current();
			final double dIs = this.outputVoltage / dR2;
			double dIRR = 0.0;
			for (int jIdx = 0, jLast = this.inputVoltages.length; jIdx < jLast; ++jIdx) {
				if (this.weights[jIdx] > 0.0) {
					final double dR1 = (this.inputVoltages[jIdx] - this.outputVoltage)
						/ (dIs * this.weights[jIdx]);
					final double dR1R = ESeries.roundToNearest(dR1, dAvail);
					// Share actually obtained with the rounded R1. If 14.29 kΩ rounds to 15 kΩ
					// with R2 = 10 kΩ, it is 2.5 / (0.25 mA·15 kΩ) ≈ 0.667, which adds |1 −
					// 0.667/0.7| ≈ 0.048 to the error.
					final double dWF = (this.inputVoltages[jIdx] - this.outputVoltage)
						/ (dIs * dR1R);
					dIRR += abs(1.0 - (dWF / this.weights[jIdx]));
				}
			} // for jIdx
			// The comparison is strict, so when scores tie the earlier candidate is kept.
			if (dIRR < dBestE) {
				this.r2IdealResistance = this.r2Resistance = dR2;
				dBestE = dIRR;
			}
		} while (oVI.hasNext());
		// Recomputes the exact R1 values for the winning R2 and stores their rounded values
		// separately, so both can be listed.
		final double dIs = (this.outputVoltage / this.r2Resistance);
		for (int jIdx = 0; jIdx < this.inputVoltages.length; ++jIdx) {
			if (this.weights[jIdx] > 0.0) {
				this.idealResistances[jIdx] = (this.inputVoltages[jIdx] - this.outputVoltage)
					/ (this.weights[jIdx] * dIs);
				this.resistances[jIdx] = ESeries.roundToNearest(this.idealResistances[jIdx], dAvail);
			} else {
				this.idealResistances[jIdx] = this.resistances[jIdx] = -1.0;
			}
		} // for jIdx
	}

	@Override
	public final void setValue(final String sName, final double dValue) throws CalcException {
		// Zero and negative values are rejected. The value is stored as both ideal and actual
		// without recalculating the other resistors, and unknown names are ignored.
		if (dValue <= 0.0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, sName));
		}
		switch (sName) {
			case "R2":
				this.r2IdealResistance = this.r2Resistance = dValue;
				break;
			default:
				if (sName.startsWith("R1.")) {
					try {
						final int iIdx = Integer.parseInt(sName.substring(3)) - 1;
						if ((iIdx >= 0) && (iIdx < this.idealResistances.length)) {
							this.idealResistances[iIdx] = this.resistances[iIdx] = dValue;
						}
					} catch (final NumberFormatException ex) {
						// ignore
					}
				}
				break;
		}
	}

	@Override
	public final void setSweep(final String sName, final double dValue, final double[] dAvail,
			final double[] dExciters, final double[] dDrivers) throws CalcException {
		// Sweeping R2 changes the total current, so every R1 is recomputed for it and rounded
		// again.
		if (dValue <= 0.0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, sName));
		}
		switch (sName) {
			case "R2":
				this.r2IdealResistance = this.r2Resistance = dValue;
				final double dIs = (this.outputVoltage / this.r2Resistance);
				for (int jIdx = 0; jIdx < this.inputVoltages.length; ++jIdx) {
					if (this.weights[jIdx] > 0.0) {
						this.idealResistances[jIdx] = (this.inputVoltages[jIdx] - this.outputVoltage)
							/ (this.weights[jIdx] * dIs);
						this.resistances[jIdx] = ESeries.roundToNearest(this.idealResistances[jIdx], dAvail);
					} else {
						this.idealResistances[jIdx] = this.resistances[jIdx] = -1.0;
					}
				} // for jIdx
				break;
			default:
				if (sName.startsWith("R1.")) {
					try {
						final int iIdx = Integer.parseInt(sName.substring(3)) - 1;
						if ((iIdx >= 0) && (iIdx < this.idealResistances.length)) {
							this.idealResistances[iIdx] = this.resistances[iIdx] = dValue;
							// Keeps the swept branch's weight: solving R1 = (Vi − Vo)/(w·Vo/R2)
							// for R2 gives R2 = R1·Vo·w/(Vi − Vo); with R1.1 = 15 kΩ, Vo = 2.5, w
							// = 0.7 and Vi = 5, this gives 10.5 kΩ.
							this.r2IdealResistance = (dValue * this.outputVoltage * this.weights[iIdx])
								/ (this.inputVoltages[iIdx] - this.outputVoltage);
							this.r2Resistance = ESeries.roundToNearest(this.r2IdealResistance, dAvail);
							// The other branches use the current of the rounded R2, not the ideal
							// one, so that their shares match the resistor actually fitted.
							final double dIS = (this.outputVoltage / this.r2Resistance);
							for (int jIdx = 0; jIdx < this.inputVoltages.length; ++jIdx) {
								if (jIdx == iIdx) {
									continue;
								}
								if (this.weights[jIdx] > 0.0) {
									this.idealResistances[jIdx] = (this.inputVoltages[jIdx] - this.outputVoltage)
										/ (this.weights[jIdx] * dIS);
									this.resistances[jIdx] = ESeries.roundToNearest(this.idealResistances[jIdx], dAvail);
								} else {
									this.idealResistances[jIdx] = this.resistances[jIdx] = -1.0;
								}
							} // for jIdx
						} // if
					} catch (final NumberFormatException ex) {
						// ignore
					}
				}
				break;
		}
	}

	@Override
	public final void sweepAll(final double[] dAvail, final double[] dExciters,
			final double[] dDrivers) {
		// Rounds every stored ideal value to the nearest available value and leaves the ideal
		// values as they are.
		for (int jIdx = 0, jLast = this.resistances.length; jIdx < jLast; ++jIdx) {
			this.resistances[jIdx] = ESeries.roundToNearest(this.idealResistances[jIdx], dAvail);
		}
		this.r2Resistance = ESeries.roundToNearest(this.r2IdealResistance, dAvail);
	}
}
