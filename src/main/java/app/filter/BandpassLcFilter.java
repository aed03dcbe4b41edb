/*
 * Designs and simulates an LC band-pass filter: a low-pass prototype coefficient array from
 * EllipticCoefficients is scaled into one LC resonator per order, and the result is offered as
 * editable components, a schematic drawing and a gain-sweep netlist. The calls run in a set order:
 * loadProperties reads the inputs, checks them and sizes the four value arrays; computeAll fills
 * the nominal and current values; sweepAll or setSweep then change only the current values; and
 * getCircuit, listProperties and listChildren read that shared state. Array index i holds
 * resonator i+1. Even indices are series resonators in the series implementations and shunt
 * resonators in the shunt implementations, and odd indices are the reverse.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.Inductor;
import app.stamp.Resistor;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.Component;
import model.CircuitElement;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Acts as both a circuit element with named component properties and a Simulation that builds its
 * own netlist from the computed resonator values.
 */
final class BandpassLcFilter
extends CircuitElement
implements Simulation {

	/**
	 * Topology choices. The Series variants start with a series resonator and the Shunt variants
	 * with a shunt resonator; the Balanced variants split each series branch across two mirrored
	 * legs.
	 */
	enum Implementation {
		SeriesSingleEnded(R.string.FltInSeriesSE),
		ShuntSingleEnded(R.string.FltInShuntSE),
		SeriesBalanced(R.string.FltInSeriesBal),
		ShuntBalanced(R.string.FltInShuntBal);

		@Override
		public final String toString() {
			return this.label;
		}
		/**
		 * Loaded once from the string resource in the constructor. toString returns this text, so
		 * printing a constant shows the text rather than the constant name.
		 */
		private final String label;
		Implementation(final int labelId) {
			this.label = TheApp.loadString(labelId);
		}
	}

	/**
	 * These start at zero or the first constant in the constructor and are replaced by
	 * loadProperties before any computation.
	 */
	private FilterResponse approximationType;
	private Implementation implementation;
	private double ripple;
	private int order;
	private double centerFrequency;
	private double bandwidth;
	private double sourceResistance;
	private double terminationResistance;
	/**
	 * Design values written only by computeAll; setSweep and sweepAll compare against them or
	 * round them but never change them.
	 */
	private double[] nominalInductances;
	private double[] nominalCapacitances;
	/**
	 * Working values used by getCircuit. They start equal to the nominal arrays and may then be
	 * rounded by sweepAll or set within plus or minus ten percent by setSweep.
	 */
	private double[] inductances;
	private double[] capacitances;

	/**
	 * Registers the editable inputs under the keys that loadProperties reads back. With the
	 * default strings (1 for F, 2 for B, 50 ohms for S and T) and order 5, the filter is centred
	 * at 1 MHz with 2 MHz bandwidth.
	 */
	BandpassLcFilter(final int id) {
		super(BandpassType.BandpassLC, id);
		this.centerFrequency = 0.0;
		this.bandwidth = 0.0;
		this.ripple = 0.0;
		this.sourceResistance = 0.0;
		this.terminationResistance = 0.0;
		this.approximationType = FilterResponse.Butterworth;
		this.implementation = Implementation.SeriesSingleEnded;
		this.order = 0;
		final AbstractMap props = this.getPropertySet();
		// F and B are multiplied by 1e6 in loadProperties, so the user enters them in megahertz.
		props.put("F", new Message(3, R.string.FltInCenterFreqM, "1", 1.0e-6, 10000.0));
		props.put("B", new Message(3, R.string.FltInPassM, "2", 1.0e-6, 10000.0));
		props.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3.0));
		props.put("O", new Message(5, R.string.FltInOrder, Integer.valueOf(5), new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }));
		props.put("R", new Message(5, R.string.ImpMatchInType, approximationType, (Object[]) FilterResponse.values()));
		props.put("S", new Message(3, R.string.FltInRsrcRterm, "50", 0.0, 1.0e6));
		props.put("T", new Message(3, R.string.FltInRterm, "50", 1.0, 1.0e6));
		props.put("I", new Message(5, R.string.ImpMatchInImplementation, implementation, (Object[]) Implementation.values()));
	}

	// Scales the normalized low-pass prototype to the resonator values of the band-pass filter.
	private void computeElementValues(final double[] coefficients) {
		// One resonator is built for each prototype coefficient, so the arrays sized in
		// loadProperties must have the same length as the array from designFilter.
		final int count = coefficients.length;
		final double bandRadPerTime = this.bandwidth * (2.0 * Math.PI);
		final double centerRadPerTime = this.centerFrequency * (2.0 * Math.PI);
		final double centerRadPerTimeSq = centerRadPerTime * centerRadPerTime;
		switch (this.implementation) {
			case SeriesSingleEnded:
			case SeriesBalanced: {
				// Series topologies scale to the smaller of the two resistances. A zero source
				// resistance falls back to the termination alone, so Rs=0 and Rt=50 gives an
				// impedance of 50.
				double impedance = this.sourceResistance;
				if (impedance > 0.0) {
					impedance = Math.min(impedance, this.terminationResistance);
				} else {
					impedance = this.terminationResistance;
				}
				// Worked example: impedance 50, bandwidth 2 MHz (about 12.566e6 rad/s) and g=1
				// give L = 50/12.566e6, about 3.98 uH.
				final double inductorScale = impedance / bandRadPerTime;
				for (int i = 0; i < count; i += 2) {
					final double value = coefficients[i] * inductorScale;
					this.inductances[i] = value;
					this.nominalInductances[i] = value;
					// The partner capacitor is chosen to resonate with L at the centre frequency,
					// C = 1/(L*w0^2). At 1 MHz, w0^2 is about 3.948e13, so the 3.98 uH inductor
					// pairs with about 6.37 nF.
					this.capacitances[i] = 1.0 / (value * centerRadPerTimeSq);
					this.nominalCapacitances[i] = 1.0 / (value * centerRadPerTimeSq);
				}
				// Odd coefficients become capacitors, each paired with an inductor that resonates
				// with it at the same centre frequency.
				final double capacitanceScale = 1.0 / (impedance * bandRadPerTime);
				for (int i = 1; i < count; i += 2) {
					final double value = coefficients[i] * capacitanceScale;
					this.capacitances[i] = value;
					this.nominalCapacitances[i] = value;
					this.inductances[i] = 1.0 / (value * centerRadPerTimeSq);
					this.nominalInductances[i] = 1.0 / (value * centerRadPerTimeSq);
				}
				break;
			}
			case ShuntSingleEnded:
			case ShuntBalanced: {
				// Shunt topologies scale to the larger of the two resistances. Even coefficients
				// here become capacitors and odd ones inductors, the reverse of the series case.
				final double impedance = Math.max(this.sourceResistance, this.terminationResistance);
				final double capacitanceScale = 1.0 / (impedance * bandRadPerTime);
				for (int i = 0; i < count; i += 2) {
					final double value = coefficients[i] * capacitanceScale;
					this.capacitances[i] = value;
					this.nominalCapacitances[i] = value;
					this.inductances[i] = 1.0 / (value * centerRadPerTimeSq);
					this.nominalInductances[i] = 1.0 / (value * centerRadPerTimeSq);
				}
				final double inductorScale = impedance / bandRadPerTime;
				for (int i = 1; i < count; i += 2) {
					final double value = coefficients[i] * inductorScale;
					this.inductances[i] = value;
					this.nominalInductances[i] = value;
					this.capacitances[i] = 1.0 / (value * centerRadPerTimeSq);
					this.nominalCapacitances[i] = 1.0 / (value * centerRadPerTimeSq);
				}
				break;
			}
		}
	}

	/**
	 * Fixed drawing with source and termination resistors and five labelled inductors and
	 * capacitors at hard-coded coordinates. Unlike the other layouts, it does not depend on order.
	 */
	static ArrayList createDefaultLayout() {
		final ArrayList geometry = new ArrayList();
		geometry.add(new CompositeShape(50.0f, 75.0f, Shape.resistorVertical, "Rs", 20.0f, -20.0f, 20.0f, -20.0f));
		geometry.add(new CompositeShape(825.0f, 75.0f, Shape.resistorVertical, "Rt", 20.0f, -20.0f, 20.0f, -20.0f));
		geometry.add(new CompositeShape(75.0f, 150.0f, Shape.inductorHorizontal, "L1", 0.0f, 20.0f, 0.0f, 20.0f));
		geometry.add(new CompositeShape(325.0f, 125.0f, Shape.inductorVertical, "L2", 25.0f, -50.0f, 25.0f, -50.0f));
		geometry.add(new CompositeShape(350.0f, 150.0f, Shape.inductorHorizontal, "L3", 0.0f, 20.0f, 0.0f, 20.0f));
		geometry.add(new CompositeShape(600.0f, 125.0f, Shape.inductorVertical, "L4", 25.0f, -50.0f, 25.0f, -50.0f));
		geometry.add(new CompositeShape(625.0f, 150.0f, Shape.inductorHorizontal, "L5", 0.0f, 20.0f, 0.0f, 20.0f));
		geometry.add(new CompositeShape(225.0f, 150.0f, Shape.capacitorHorizontal, "C1", 0.0f, 30.0f, 0.0f, 30.0f));
		geometry.add(new CompositeShape(275.0f, 50.0f, Shape.capacitorVertical, "C2", -40.0f, 0.0f, -40.0f, 0.0f));
		geometry.add(new CompositeShape(500.0f, 150.0f, Shape.capacitorHorizontal, "C3", 0.0f, 30.0f, 0.0f, 30.0f));
		geometry.add(new CompositeShape(550.0f, 50.0f, Shape.capacitorVertical, "C4", -40.0f, 0.0f, -40.0f, 0.0f));
		geometry.add(new CompositeShape(775.0f, 150.0f, Shape.capacitorHorizontal, "C5", 0.0f, 30.0f, 0.0f, 30.0f));
		geometry.add(new CompositeShape(50.0f, 0.0f, Shape.ground));
		geometry.add(new CompositeShape(275.0f, 0.0f, Shape.ground));
		geometry.add(new CompositeShape(325.0f, 0.0f, Shape.ground));
		geometry.add(new CompositeShape(550.0f, 0.0f, Shape.ground));
		geometry.add(new CompositeShape(600.0f, 0.0f, Shape.ground));
		geometry.add(new CompositeShape(825.0f, 0.0f, Shape.ground));
		geometry.add(new Line(new float[] { 50.0f, 50.0f }, new float[] { 100.0f, 150.0f }));
		geometry.add(new Line(new float[] { 825.0f, 825.0f }, new float[] { 100.0f, 150.0f }));
		geometry.add(new Line(new float[] { 275.0f, 275.0f, 325.0f }, new float[] { 75.0f, 150.0f, 150.0f }));
		geometry.add(new Line(new float[] { 550.0f, 550.0f, 600.0f }, new float[] { 75.0f, 150.0f, 150.0f }));
		geometry.add(new Junction(275.0f, 150.0f));
		geometry.add(new Junction(325.0f, 150.0f));
		geometry.add(new Junction(550.0f, 150.0f));
		geometry.add(new Junction(600.0f, 150.0f));
		return geometry;
	}

	/**
	 * Draws the series-first topology twice, with one leg at y=150 and its mirror at y=-150 using
	 * the same labels; each shunt resonator is drawn between the two legs instead of to ground.
	 */
	private ArrayList createSeriesBalancedLayout() {
		final ArrayList geometry = new ArrayList();
		geometry.add(new TextLabel("I", 0.0f, -200.0f));
		geometry.add(new Line(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
		geometry.add(new Line(new float[] { 0.0f, 50.0f }, new float[] { -150.0f, -150.0f }));
		float xPast = 50.0f + 25.0f;
		// Odd-numbered resonators are the series ones. Each takes 275 units, so sections 1, 3 and
		// 5 start at x=75, 350 and 625.
		for (int i = 1; i <= this.order; i += 2) {
			final float xPresent = xPast;
			final float xCapacitor = xPresent + 150.0f;
			geometry.add(new CompositeShape(xPresent, 150.0f, Shape.inductorHorizontal, "L" + i, 0.0f, 20.0f, 0.0f, -25.0f));
			geometry.add(new CompositeShape(xCapacitor, 150.0f, Shape.capacitorHorizontal, "C" + i, 0.0f, 50.0f, 0.0f, 30.0f));
			geometry.add(new CompositeShape(xPresent, -150.0f, Shape.inductorHorizontal, "L" + i, 0.0f, 20.0f, 0.0f, -25.0f));
			geometry.add(new CompositeShape(xCapacitor, -150.0f, Shape.capacitorHorizontal, "C" + i, 0.0f, 30.0f, 0.0f, -45.0f));
			xPast += 275.0f;
		}
		float xSeries = 275.0f;
		// Even-numbered shunt resonators fall in the gaps: section 2 at x=275 (capacitor) and 325
		// (inductor), section 4 at 550 and 600. A vertical line joins each one to both legs.
		for (int i = 2; i <= this.order; i += 2) {
			final float xShunt = xSeries + 50.0f;
			geometry.add(new CompositeShape(xSeries, 25.0f, Shape.capacitorVertical, "C" + i, -40.0f, 0.0f, -10.0f, -45.0f, 1));
			geometry.add(new CompositeShape(xShunt, 50.0f, Shape.inductorVertical, "L" + i, 20.0f, -50.0f, 20.0f, -75.0f));
			geometry.add(new Line(new float[] { xSeries, xSeries, xShunt, xShunt }, new float[] { 50.0f, 150.0f, 150.0f, 75.0f }));
			geometry.add(new Line(new float[] { xSeries, xSeries, xShunt, xShunt }, new float[] { -25.0f, -150.0f, -150.0f, -75.0f }));
			geometry.add(new Junction(xSeries, 150.0f));
			geometry.add(new Junction(xShunt, 150.0f));
			geometry.add(new Junction(xSeries, -150.0f));
			geometry.add(new Junction(xShunt, -150.0f));
			xSeries += 275.0f;
		}
		// For an even order, xSeries-225 is the x of the last shunt inductor. With order 4,
		// xSeries ends at 825, so the output lead runs from 600 to 700. For an odd order, the lead
		// starts where the last series capacitor section ends.
		if ((this.order & 0x1) == 0x0) {
			final float xPresent = xSeries - 225.0f;
			final float xFuture = xPresent + 100.0f;
			geometry.add(new Line(new float[] { xPresent, xFuture }, new float[] { 150.0f, 150.0f }));
			geometry.add(new Line(new float[] { xPresent, xFuture }, new float[] { -150.0f, -150.0f }));
		} else {
			final float xPresent = xSeries;
			final float xFuture = xPresent + 50.0f;
			geometry.add(new Line(new float[] { xPresent, xFuture }, new float[] { 150.0f, 150.0f }));
			geometry.add(new Line(new float[] { xPresent, xFuture }, new float[] { -150.0f, -150.0f }));
		}
		return geometry;
	}

	/**
	 * Single-ended version of the series-first drawing: it uses the same x spacing as the balanced
	 * one, but its shunt resonators run to ground symbols at y=0 and there is no mirrored leg.
	 */
	private ArrayList createSeriesSingleEndedLayout() {
		final ArrayList geometry = new ArrayList();
		geometry.add(new TextLabel("I", 0.0f, -75.0f));
		geometry.add(new Line(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
		float xPresent = 50.0f + 25.0f;
		for (int i = 1; i <= this.order; i += 2) {
			geometry.add(new CompositeShape(xPresent, 150.0f, Shape.inductorHorizontal, "L" + i, 0.0f, 20.0f, 0.0f, -25.0f));
			geometry.add(new CompositeShape(xPresent + 150.0f, 150.0f, Shape.capacitorHorizontal, "C" + i, 0.0f, 50.0f, 0.0f, 30.0f));
			xPresent += 275.0f;
		}
		float xSeries = 275.0f;
		for (int i = 2; i <= this.order; i += 2) {
			final float xShunt = xSeries + 50.0f;
			geometry.add(new CompositeShape(xSeries, 50.0f, Shape.capacitorVertical, "C" + i, -40.0f, 0.0f, -10.0f, -45.0f, 1));
			geometry.add(new CompositeShape(xShunt, 125.0f, Shape.inductorVertical, "L" + i, 20.0f, -50.0f, 20.0f, -75.0f));
			geometry.add(new CompositeShape(xSeries, 0.0f, Shape.ground));
			geometry.add(new CompositeShape(xShunt, 0.0f, Shape.ground));
			geometry.add(new Line(new float[] { xSeries, xSeries, xShunt }, new float[] { 75.0f, 150.0f, 150.0f }));
			geometry.add(new Junction(xSeries, 150.0f));
			geometry.add(new Junction(xShunt, 150.0f));
			xSeries += 275.0f;
		}
		// The output stub starts at the last shunt inductor for an even order, or after the last
		// series section for an odd order, just as in the balanced layout.
		if ((this.order & 0x1) == 0x0) {
			final float xPast = xSeries - 225.0f;
			geometry.add(new Line(new float[] { xPast, xPast + 100.0f }, new float[] { 150.0f, 150.0f }));
		} else {
			final float xPast = xSeries;
			geometry.add(new Line(new float[] { xPast, xPast + 50.0f }, new float[] { 150.0f, 150.0f }));
		}
		return geometry;
	}

	/**
	 * Shunt-first balanced drawing: each loop pass draws one shunt resonator between the legs,
	 * then the next series resonator on both legs, 275 units per pass.
	 */
	private ArrayList createShuntBalancedLayout() {
		final ArrayList geometry = new ArrayList();
		geometry.add(new TextLabel("I", 0.0f, -200.0f));
		geometry.add(new Line(new float[] { 0.0f, 100.0f }, new float[] { 150.0f, 150.0f }));
		geometry.add(new Line(new float[] { 0.0f, 100.0f }, new float[] { -150.0f, -150.0f }));
		float xPresent = 100.0f;
		// i advances twice per pass, once in the body and once in the header, so one pass covers a
		// shunt section i and a series section i+1. The loop stops before drawing a lone shunt
		// section, which the odd branch below adds.
		for (int i = 1; i < this.order; ++i) {
			final float xShunt = xPresent;
			final CompositeShape capacitor = new CompositeShape(xShunt, 25.0f, Shape.capacitorVertical, "C" + i, -40.0f, 0.0f, -10.0f, -45.0f, 1);
			geometry.add(capacitor);
			final float xSeries = xShunt + 50.0f;
			geometry.add(new CompositeShape(xSeries, 50.0f, Shape.inductorVertical, "L" + i, 20.0f, -50.0f, 20.0f, -75.0f));
			++i;
			final float xJunction = xShunt + 75.0f;
			geometry.add(new CompositeShape(xJunction, 150.0f, Shape.inductorHorizontal, "L" + i, 0.0f, 20.0f, 0.0f, -25.0f));
			final float xBalanceCapacitor = xJunction + 150.0f;
			geometry.add(new CompositeShape(xBalanceCapacitor, 150.0f, Shape.capacitorHorizontal, "C" + i, 0.0f, 50.0f, 0.0f, 30.0f));
			final CompositeShape balanceInductor = new CompositeShape(xJunction, -150.0f, Shape.inductorHorizontal, "L" + i, 0.0f, 20.0f, 0.0f, -25.0f);
			geometry.add(balanceInductor);
			final CompositeShape balanceCapacitor = new CompositeShape(xBalanceCapacitor, -150.0f, Shape.capacitorHorizontal, "C" + i, 0.0f, 30.0f, 0.0f, -45.0f);
			geometry.add(balanceCapacitor);
			geometry.add(new Line(new float[] { xShunt, xShunt, xSeries, xSeries }, new float[] { 50.0f, 150.0f, 150.0f, 75.0f }));
			geometry.add(new Line(new float[] { xShunt, xShunt, xSeries, xSeries }, new float[] { -25.0f, -150.0f, -150.0f, -75.0f }));
			geometry.add(new Junction(xShunt, 150.0f));
			geometry.add(new Junction(xSeries, 150.0f));
			geometry.add(new Junction(xShunt, -150.0f));
			geometry.add(new Junction(xSeries, -150.0f));
			xPresent += 275.0f;
		}
		// An odd order ends with a shunt section numbered order, followed by a 100-unit lead. An
		// even order ends right after its last series section, with only a 50-unit stub.
		if ((this.order & 0x1) != 0x0) {
			final float xPast = xPresent;
			geometry.add(new CompositeShape(xPast, 25.0f, Shape.capacitorVertical, "C" + this.order, -40.0f, 0.0f, -10.0f, -45.0f, 1));
			final float xFuture = xPast + 50.0f;
			geometry.add(new CompositeShape(xFuture, 50.0f, Shape.inductorVertical, "L" + this.order, 20.0f, -50.0f, 20.0f, -75.0f));
			final float xEnd = xPast + 150.0f;
			geometry.add(new Line(new float[] { xPast, xPast, xFuture, xFuture }, new float[] { 50.0f, 150.0f, 150.0f, 75.0f }));
			geometry.add(new Line(new float[] { xFuture, xEnd }, new float[] { 150.0f, 150.0f }));
			geometry.add(new Line(new float[] { xPast, xPast, xFuture, xFuture }, new float[] { -25.0f, -150.0f, -150.0f, -75.0f }));
			geometry.add(new Line(new float[] { xFuture, xEnd }, new float[] { -150.0f, -150.0f }));
			geometry.add(new Junction(xPast, 150.0f));
			geometry.add(new Junction(xFuture, 150.0f));
			geometry.add(new Junction(xPast, -150.0f));
			geometry.add(new Junction(xFuture, -150.0f));
		} else {
			final float xPast = xPresent;
			final float xFuture = xPast + 50.0f;
			geometry.add(new Line(new float[] { xPast, xFuture }, new float[] { 150.0f, 150.0f }));
			geometry.add(new Line(new float[] { xPast, xFuture }, new float[] { -150.0f, -150.0f }));
		}
		return geometry;
	}

	/**
	 * Single-ended shunt-first drawing; it pairs sections the same way as the balanced version,
	 * but its shunt parts go to ground symbols.
	 */
	private ArrayList createShuntSingleEndedLayout() {
		final ArrayList geometry = new ArrayList();
		geometry.add(new TextLabel("I", 0.0f, -75.0f));
		geometry.add(new Line(new float[] { 0.0f, 100.0f }, new float[] { 150.0f, 150.0f }));
		float xPresent = 100.0f;
		// Trace for order 3: the pass with i=1 draws C1 at x=100, L1 at 150, L2 at 175 and C2 at
		// 325. i then reaches 3, which ends the loop with xPresent at 375, and the odd branch
		// draws C3 and L3 there.
		for (int i = 1; i < this.order; ++i) {
			final CompositeShape capacitor = new CompositeShape(xPresent, 50.0f, Shape.capacitorVertical, "C" + i, -40.0f, 0.0f, -10.0f, -45.0f, 1);
			geometry.add(capacitor);
			final float xNext = xPresent + 50.0f;
			geometry.add(new CompositeShape(xNext, 125.0f, Shape.inductorVertical, "L" + i, 20.0f, -50.0f, 20.0f, -75.0f));
			geometry.add(new CompositeShape(xPresent + 75.0f, 150.0f, Shape.inductorHorizontal, "L" + ++i, 0.0f, 20.0f, 0.0f, -25.0f));
			geometry.add(new CompositeShape(xPresent + 225.0f, 150.0f, Shape.capacitorHorizontal, "C" + i, 0.0f, 50.0f, 0.0f, 30.0f));
			geometry.add(new CompositeShape(xPresent, 0.0f, Shape.ground));
			geometry.add(new CompositeShape(xNext, 0.0f, Shape.ground));
			geometry.add(new Line(new float[] { xPresent, xPresent, xNext }, new float[] { 75.0f, 150.0f, 150.0f }));
			geometry.add(new Junction(xPresent, 150.0f));
			geometry.add(new Junction(xNext, 150.0f));
			xPresent += 275.0f;
		}
		if ((this.order & 0x1) != 0x0) {
			geometry.add(new CompositeShape(xPresent, 50.0f, Shape.capacitorVertical, "C" + this.order, -40.0f, 0.0f, -10.0f, -45.0f, 1));
			final float xFuture = xPresent + 50.0f;
			geometry.add(new CompositeShape(xFuture, 125.0f, Shape.inductorVertical, "L" + this.order, 20.0f, -50.0f, 20.0f, -75.0f));
			final float xPast = xPresent;
			geometry.add(new Line(new float[] { xPast, xPast, xFuture }, new float[] { 75.0f, 150.0f, 150.0f }));
			geometry.add(new CompositeShape(xPresent, 0.0f, Shape.ground));
			geometry.add(new CompositeShape(xFuture, 0.0f, Shape.ground));
			geometry.add(new Line(new float[] { xFuture, xPresent + 150.0f }, new float[] { 150.0f, 150.0f }));
			geometry.add(new Junction(xPresent, 150.0f));
			geometry.add(new Junction(xFuture, 150.0f));
		} else {
			final float xPast = xPresent;
			geometry.add(new Line(new float[] { xPast, xPast + 50.0f }, new float[] { 150.0f, 150.0f }));
		}
		return geometry;
	}

	/**
	 * True only if every nominal capacitance and inductance is strictly positive. The arrays from
	 * loadProperties are zero-filled, so this stays false until computeAll stores positive values.
	 */
	private boolean hasValidValues() {
		for (final double value : this.nominalCapacitances) {
			if (value <= 0.0) {
				return false;
			}
		}
		for (final double value : this.nominalInductances) {
			if (value <= 0.0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a single-ended netlist from the current values. Node 1 is ground, the sweep source
	 * runs from 1 to 2, and Rs runs from 2 to 3, so the filter input is node 3.
	 */
	@Override
	public final Simulation.Sweep getCircuit() {
		if (this.hasValidValues()) {
			final ArrayList sweepList = new ArrayList();
			sweepList.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
			sweepList.add(Resistor.ofResistance(this.sourceResistance).setNode(0, 2).setNode(1, 3));
			// node that the termination resistor and the voltmeter attach to
			int node = 3;
			double inductorFactor;
			double capacitorFactor;
			// In the balanced variants, computeAll halved each series inductance and doubled each
			// series capacitance per leg. Scaling by 2 and 0.5 rebuilds the value of both legs in
			// series (L/2+L/2, or 2C in series with 2C) for the one-leg netlist.
			switch (this.implementation) {
				default: {
					inductorFactor = 1.0;
					capacitorFactor = 1.0;
					break;
				}
				case SeriesBalanced:
				case ShuntBalanced: {
					inductorFactor = 2.0;
					capacitorFactor = 0.5;
					break;
				}
			}
			switch (this.implementation) {
				case SeriesSingleEnded:
				case SeriesBalanced: {
					int other = 3;
					// Each series resonator is an inductor followed by a capacitor, advancing two
					// nodes: for order 5 they run 3-4-5, 5-6-7 and 7-8-9, leaving other at 9.
					for (int head = 0; head < this.order; head += 2) {
						final double value = this.inductances[head] * inductorFactor;
						sweepList.add(Inductor.ofInductance(value).setNode(0, other).setNode(1, other + 1));
						other += 1;
						final double C = this.capacitances[head] * capacitorFactor;
						sweepList.add(Capacitor.create(C).setNode(0, other).setNode(1, other + 1));
						other += 1;
					}
					// With a single resonator there are no shunt sections, so the output is simply
					// the node after that resonator (node 5).
					if (this.order <= 1) {
						node = other;
						break;
					}
					// The shunt resonators tie the nodes between series sections to ground: for
					// order 5, node becomes 5 and then 7, which matches the node where each series
					// resonator ends.
					for (int odd = 1; odd < this.order; odd += 2) {
						node += 2;
						final double L = this.inductances[odd];
						sweepList.add(Inductor.ofInductance(L).setNode(0, 1).setNode(1, node));
						final double C2 = this.capacitances[odd];
						sweepList.add(Capacitor.create(C2).setNode(0, 1).setNode(1, node));
					}
					// An odd order ends with one more series resonator after the last shunt
					// section. For order 5, node goes from 7 to 9, the end of the chain found
					// above. An even order keeps node at the last shunt node.
					if ((this.order & 0x1) != 0x0) {
						node += 2;
					}
					break;
				}
				case ShuntSingleEnded:
				case ShuntBalanced: {
					// The shunt resonators sit on nodes 3, 5, 7 and so on, each an inductor and a
					// capacitor in parallel from ground to that node.
					int head = 0;
					int other = 3;
					while (head < this.order) {
						final double L2 = this.inductances[head];
						sweepList.add(Inductor.ofInductance(L2).setNode(0, 1).setNode(1, other));
						final double C3 = this.capacitances[head];
						sweepList.add(Capacitor.create(C3).setNode(0, 1).setNode(1, other));
						other += 2;
						head += 2;
					}
					// Series resonators bridge from one shunt node to the next. For order 4 they
					// run 3-4-5 and 5-6-7, so node ends at 7. For order 5, the last shunt
					// resonator is also on 7, so both orders finish on node 7.
					for (int odd = 1; odd < this.order; odd += 2) {
						final double L = this.inductances[odd] * inductorFactor;
						sweepList.add(Inductor.ofInductance(L).setNode(0, node).setNode(1, node + 1));
						++node;
						final double C2 = this.capacitances[odd] * capacitorFactor;
						sweepList.add(Capacitor.create(C2).setNode(0, node).setNode(1, node + 1));
						++node;
					}
					break;
				}
			}
			// The termination and the voltmeter share ground node 1 and the final node, so the
			// voltmeter reads the voltage across the load.
			sweepList.add(Resistor.ofResistance(this.terminationResistance).setNode(0, 1).setNode(1, node));
			sweepList.add(new Ground().setNode(0, 1));
			sweepList.add(new Voltmeter().setNode(0, 1).setNode(1, node));
			// The centre frequency is passed along with the netlist to the gain-sweep factory.
			return Simulation.Sweep.createGainSweep(sweepList, this.centerFrequency);
		}
		// Invalid values, including the -1 markers set by computeAll, produce an empty sweep
		// instead of a netlist.
		return Simulation.Sweep.createEmpty();
	}

	/**
	 * Resolves names such as "C3" or "L3" to index 2 and returns the nominal and current values
	 * together. A suffix that is not numeric is ignored and gives null, as does any other prefix
	 * or an index past the end.
	 */
	@Override
	public final Component findProperty(final String property, final boolean recursive) {
		if (property.startsWith("C")) {
			try {
				int i = Integer.parseInt(property.substring(1)) - 1;
				if (i < this.nominalCapacitances.length) {
					return new Component(this, property, 4, this.nominalCapacitances[i], this.capacitances[i]);
				}
			} catch (NumberFormatException ex) {}
		} else if (property.startsWith("L")) {
			try {
				int i = Integer.parseInt(property.substring(1)) - 1;
				if (i < this.nominalInductances.length) {
					return new Component(this, property, 7, this.nominalInductances[i], this.inductances[i]);
				}
			} catch (NumberFormatException ex2) {}
		}
		return null;
	}

	/**
	 * Lists C1..Cn and then L1..Ln, each with nominal and current values. If any value is not
	 * positive, it returns a single "I" entry holding the no-solution text.
	 */
	@Override
	public final ArrayList listProperties(final boolean recursive) {
		final ArrayList propertyList = new ArrayList();
		if (this.hasValidValues()) {
			for (int i = 0; i < this.nominalCapacitances.length; ++i) {
				String name = Integer.toString(i + 1);
				name = "C" + name;
				propertyList.add(new Component(this, name, 4, this.nominalCapacitances[i], this.capacitances[i]));
			}
			for (int i = 0; i < this.nominalInductances.length; ++i) {
				String name = Integer.toString(i + 1);
				name = "L" + name;
				propertyList.add(new Component(this, name, 7, this.nominalInductances[i], this.inductances[i]));
			}
		} else {
			propertyList.add(new Component(this, "I", -49, TheApp.loadString(R.string.SchNoSolution)));
		}
		return propertyList;
	}

	/**
	 * This element exposes no child elements, only the component properties above.
	 */
	@Override
	public final ArrayList listElements(final boolean recursive) {
		return new ArrayList();
	}

	/**
	 * Picks the drawing for the current implementation. Each of the four constants has its own
	 * case, and the fixed default drawing is returned only for a value that none of them matches.
	 */
	@Override
	public final ArrayList listChildren(final boolean recursive) {
		switch (this.implementation) {
			default: {
				return createDefaultLayout();
			}
			case SeriesSingleEnded: {
				return this.createSeriesSingleEndedLayout();
			}
			case SeriesBalanced: {
				return this.createSeriesBalancedLayout();
			}
			case ShuntSingleEnded: {
				return this.createShuntSingleEndedLayout();
			}
			case ShuntBalanced: {
				return this.createShuntBalancedLayout();
			}
		}
	}

	/**
	 * Returns a fixed table of seven rows of 1.0f, with two entries in the sixth row, whatever the
	 * order or implementation.
	 */
	@Override
	public final float[][] getPoints() {
		return new float[][] { { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f, 1.0f }, { 1.0f } };
	}

	/**
	 * Rebuilds every value from the loaded properties, overwriting any earlier rounding or sweep,
	 * because computeElementValues writes the nominal and current arrays together.
	 */
	@Override
	public void computeAll(final double[] resistorValues, final double[] capacitorValues, final double[] inductorValues) {
		final FilterResponse approxType = this.approximationType;
		final int ord = this.order;
		final double ripp = this.ripple;
		final double rs = this.sourceResistance;
		final double rt = this.terminationResistance;
		final Implementation impl = this.implementation;
		final boolean shunt = impl == Implementation.ShuntSingleEnded || impl == Implementation.ShuntBalanced;
		// The shunt flag tells the coefficient design whether the network starts with a shunt or a
		// series resonator. The returned array feeds computeElementValues directly.
		final double[] g = EllipticCoefficients.designFilter(approxType, ord, ripp, rs, rt, shunt);
		this.computeElementValues(g);
		// Balanced variants split each series branch over two legs, so each leg gets half the
		// inductance and twice the capacitance. Series branches are the even indices for
		// SeriesBalanced and the odd ones for ShuntBalanced.
		if (this.hasValidValues()) {
			switch (this.implementation) {
				case SeriesBalanced: {
					for (int i = 0; i < this.inductances.length; i += 2) {
						this.nominalInductances[i] *= 0.5;
						this.inductances[i] *= 0.5;
						this.nominalCapacitances[i] *= 2.0;
						this.capacitances[i] *= 2.0;
					}
					break;
				}
				case ShuntBalanced: {
					for (int i = 1; i < this.inductances.length; i += 2) {
						this.nominalInductances[i] *= 0.5;
						this.inductances[i] *= 0.5;
						this.nominalCapacitances[i] *= 2.0;
						this.capacitances[i] *= 2.0;
					}
					break;
				}
			}
		} else {
			// A design with any non-positive value is marked with -1 throughout, so later calls to
			// hasValidValues, listProperties and getCircuit all report it as having no solution.
			for (int i = 0; i < this.nominalCapacitances.length; ++i) {
				this.nominalCapacitances[i] = -1.0;
				this.capacitances[i] = -1.0;
			}
			for (int i = 0; i < this.nominalInductances.length; ++i) {
				this.nominalInductances[i] = -1.0;
				this.inductances[i] = -1.0;
			}
		}
	}

	/**
	 * Sets one current value, allowing at most ten percent above or below the nominal, and leaves
	 * the nominal unchanged.
	 */
	@Override
	public final void setSweep(final String property, final double value, final double[] resistorValues, final double[] capacitorValues, final double[] inductorValues) throws CalcException {
		if (property.startsWith("C")) {
			try {
				int i = Integer.parseInt(property.substring(1)) - 1;
				if (i < this.nominalCapacitances.length) {
					double factor;
					// The ratio to the nominal decides acceptance. With a nominal of 100 nF, 105
					// nF is accepted, while 115 nF is rejected with a message naming the 110 nF
					// limit.
					final double temp = factor = value / this.nominalCapacitances[i];
					if (temp > 1.1) {
						throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatFarad(this.nominalCapacitances[i] * 1.1)));
					}
					if (factor < 0.9) {
						throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatFarad(this.nominalCapacitances[i] * 0.9)));
					}
					// Only the current value is changed, so the next computeAll or sweepAll call
					// replaces it.
					this.capacitances[i] = value;
				}
			} catch (NumberFormatException ex) {}
		} else if (property.startsWith("L")) {
			try {
				int i = Integer.parseInt(property.substring(1)) - 1;
				if (i < this.nominalInductances.length) {
					double factor;
					final double temp = factor = value / this.nominalInductances[i];
					if (temp > 1.1) {
						throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatHenry(this.nominalInductances[i] * 1.1)));
					}
					if (factor < 0.9) {
						throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(this.nominalInductances[i] * 0.9)));
					}
					this.inductances[i] = value;
				}
			} catch (NumberFormatException ex2) {}
		}
	}

	/**
	 * Values cannot be set directly; a change must go through setSweep or a recomputation.
	 */
	@Override
	public final void setValue(String property, double value) throws CalcException {
		throw new CalcException();
	}

	/**
	 * Each current value is the nominal rounded by ESeries.roundToNearest against the supplied
	 * table. Since the nominal arrays are untouched, repeating this call with another table starts
	 * again from the design values.
	 */
	@Override
	public final void sweepAll(final double[] resistorValues, final double[] capacitorValues, final double[] inductorValues) {
		for (int i = 0; i < this.capacitances.length; ++i) {
			this.capacitances[i] = ESeries.roundToNearest(this.nominalCapacitances[i], capacitorValues);
		}
		for (int i = 0; i < this.inductances.length; ++i) {
			this.inductances[i] = ESeries.roundToNearest(this.nominalInductances[i], inductorValues);
		}
	}

	/**
	 * Must run before computeAll, because it sets every design input and allocates the value
	 * arrays that computeElementValues writes into.
	 */
	@Override
	public final void loadProperties(final ParamMap prop) throws CalcException {
		// F and B are entered in megahertz and stored in hertz; computeElementValues then converts
		// them to radians per second.
		this.centerFrequency = prop.getDouble("F") * 1.0e6;
		this.bandwidth = prop.getDouble("B") * 1.0e6;
		this.ripple = prop.getDouble("RdB");
		// O holds a boxed Integer chosen from the order list, so it is cast rather than parsed.
		this.order = (Integer) prop.getRaw("O");
		this.sourceResistance = prop.getDouble("S");
		this.terminationResistance = prop.getDouble("T");
		this.approximationType = (FilterResponse) prop.getRaw("R");
		this.implementation = (Implementation) prop.getRaw("I");
		// The flag is true for both shunt implementations and is passed on to checkParameters, as
		// computeAll does with its own shunt flag.
		final boolean highPass = this.implementation == Implementation.ShuntSingleEnded || this.implementation == Implementation.ShuntBalanced;
		EllipticCoefficients.checkParameters(this.approximationType, this.order, this.sourceResistance, this.terminationResistance, highPass);
		// The arrays are replaced only after checkParameters returns, so a rejected input leaves
		// the old arrays in place. New arrays are zero-filled, so they stay invalid until
		// computeAll runs.
		this.nominalCapacitances = new double[this.order];
		this.capacitances = new double[this.order];
		this.nominalInductances = new double[this.order];
		this.inductances = new double[this.order];
	}
}
