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
import model.Quad;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Range converter: one non-inverting op-amp stage maps the input range Vi1..Vi2 onto the output
 * range Vo1..Vo2, Vo = m * Vi + b. The input divider R1 (from Vi) and R2 (from Vref) sets the
 * offset, Rf and Rg the noise gain k = 1 + Rf / Rg:
 * Vo = k * (Vi * R2 + Vref * R1) / (R1 + R2), so k = m + b / Vref and R2 / (R1 + R2) = m / k.
 * Vref takes the sign of the offset b; an offset of zero leaves R2 out.
 */
final class RangeConverterCircuit extends CircuitElement {
	private double vi1 = 0.0;
	private double vi2 = 1.0;
	private double vo1 = 0.5;
	private double vo2 = 4.5;
	private double vref = 5.0;
	private double r1Ideal = 10000.0;
	private double r1 = 10000.0;
	private double r2Ideal = -1.0;
	private double r2 = -1.0;
	private double rgIdeal = 10000.0;
	private double rg = 10000.0;
	private double rfIdeal = 0.0;
	private double rf = 0.0;

	RangeConverterCircuit(final int iId) {
		super(OpAmpCircuitType.RangeConverter, iId);
		final AbstractMap prop = this.getPropertySet();
		prop.put("Vi1", new Message(3, R.string.ICminVin, "0", -1000.0, 1000.0));
		prop.put("Vi2", new Message(3, R.string.ICmaxVin, "1", -1000.0, 1000.0));
		prop.put("Vo1", new Message(3, R.string.InvCompInMinVout, "0.5", -1000.0, 1000.0));
		prop.put("Vo2", new Message(3, R.string.InvCompInMaxVout, "4.5", -1000.0, 1000.0));
		prop.put("Vref", new Message(3, R.string.LLMInVref, "5", 0.001, 1000.0));
	}

	static ArrayList buildSchematic() {
		final ArrayList oList = new ArrayList();
		oList.add(new CompositeShape(250.0f, 175.0f, Shape.opAmpFlipped, "U1",
			40.0f, -10.0f, 40.0f, -100.0f));
		oList.add(new CompositeShape(50.0f, 150.0f, Shape.resistorHorizontal, "R1",
			0.0f, 20.0f, 0.0f, -35.0f));
		oList.add(new CompositeShape(150.0f, 225.0f, Shape.resistorVertical, "R2",
			20.0f, -20.0f, 20.0f, -40.0f));
		oList.add(new CompositeShape(200.0f, 25.0f, Shape.resistorVertical, "Rg",
			20.0f, -20.0f, 20.0f, -40.0f));
		oList.add(new CompositeShape(325.0f, 50.0f, Shape.resistorHorizontal, "Rf",
			0.0f, -35.0f, 0.0f, -55.0f));
		oList.add(new CompositeShape(200.0f, -50.0f, Shape.ground));
		oList.add(new Line(new float[]{0.0f, 25.0f}, new float[]{150.0f, 150.0f}));
		oList.add(new Line(new float[]{125.0f, 200.0f}, new float[]{150.0f, 150.0f}));
		oList.add(new Line(new float[]{200.0f, 200.0f, 300.0f}, new float[]{100.0f, 50.0f, 50.0f}));
		oList.add(new Line(new float[]{400.0f, 400.0f, 475.0f}, new float[]{50.0f, 150.0f, 150.0f}));
		oList.add(new Junction(150.0f, 150.0f));
		oList.add(new Junction(200.0f, 50.0f));
		oList.add(new Junction(400.0f, 125.0f));
		return oList;
	}

	private double gain() {
		return (this.vo2 - this.vo1) / (this.vi2 - this.vi1);
	}

	private double offset() {
		return this.vo1 - this.gain() * this.vi1;
	}

	/**
	 * The reference carries the sign of the offset, so the divider ratio stays between 0 and 1.
	 */
	private double signedRef() {
		return (this.offset() < 0.0) ? -this.vref : this.vref;
	}

	/**
	 * Output of the stage with the actual (rounded) resistor values.
	 */
	private double output(final double dVi) {
		final double dK = 1.0 + this.rf / this.rg;
		if (this.r2 <= 0.0) {
			return dK * dVi;
		}
		return dK * (dVi * this.r2 + this.signedRef() * this.r1) / (this.r1 + this.r2);
	}

	@Override
	public final void loadProperties(final ParamMap prop) throws CalcException {
		this.vi1 = prop.getDouble("Vi1");
		this.vi2 = prop.getDouble("Vi2");
		this.vo1 = prop.getDouble("Vo1");
		this.vo2 = prop.getDouble("Vo2");
		this.vref = prop.getDouble("Vref");
		if (this.vi2 <= this.vi1) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, "Vi2"));
		}
		final double dM = this.gain();
		final double dB = this.offset();
		// A falling or flat output range needs an inverting stage, and without an offset the
		// non-inverting stage cannot attenuate.
		if ((dM <= 0.0) || ((dB == 0.0) && (dM < 1.0))) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, "Vo2"));
		}
		// k = m + |b| / |Vref| must be at least 1, so below unity gain Vref may not exceed
		// |b| / (1 - m).
		if ((dM + dB / this.signedRef()) < 1.0) {
			throw new CalcException(TheApp.formatString(R.string.SchExOffRange3, "Vref",
				UnitFormatter.formatVolt(0.001), UnitFormatter.formatVolt(Math.abs(dB) / (1.0 - dM))));
		}
	}

	@Override
	public final Component findProperty(final String sName, final boolean bIdeal) {
		switch (sName) {
			case "R1":
				return new Component(this, sName, 1, this.r1Ideal, this.r1);
			case "R2":
				return new Component(this, sName, 1, this.r2Ideal, this.r2);
			case "Rf":
				return new Component(this, sName, 1, this.rfIdeal, this.rf);
			case "Rg":
				return new Component(this, sName, 1, this.rgIdeal, this.rg);
			default:
				return null;
		}
	}

	@Override
	public final ArrayList listProperties(final boolean bIdeal) {
		final ArrayList oList = new ArrayList();
		oList.add(this.findProperty("R1", bIdeal));
		if (this.r2 > 0.0) {
			oList.add(this.findProperty("R2", bIdeal));
		}
		oList.add(this.findProperty("Rf", bIdeal));
		oList.add(this.findProperty("Rg", bIdeal));
		oList.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(this.vi1) + " … "
			+ UnitFormatter.formatVolt(this.vi2)));
		oList.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(this.output(this.vi1))
			+ " … " + UnitFormatter.formatVolt(this.output(this.vi2))));
		oList.add(new Component(this, "Vref", -49, UnitFormatter.formatVolt(this.signedRef())));
		return oList;
	}

	@Override
	public final ArrayList listElements(final boolean bList) {
		final ArrayList oList = new ArrayList();
		final double dGain = (this.output(this.vi2) - this.output(this.vi1)) / (this.vi2 - this.vi1);
		oList.add(new StringPair(TheApp.loadString(R.string.SchGain),
			UnitFormatter.formatScientific(dGain)));
		oList.add(new StringPair(TheApp.loadString(R.string.InvCompInMinVout),
			UnitFormatter.formatVolt(this.output(this.vi1))));
		oList.add(new StringPair(TheApp.loadString(R.string.InvCompInMaxVout),
			UnitFormatter.formatVolt(this.output(this.vi2))));
		return oList;
	}

	@Override
	public final ArrayList listChildren(final boolean bList) {
		final ArrayList oList = buildSchematic();
		if (this.r2 <= 0.0) {
			// Without an offset there is no reference branch.
			oList.remove(2);
		} else {
			oList.add(new TextLabel("Vref", 160.0f, 260.0f));
		}
		oList.add(new TextLabel("Vi", 0.0f, 160.0f));
		oList.add(new TextLabel("Vo", 475.0f, 160.0f, 1));
		return oList;
	}

	/**
	 * Ideal divider ratio R2 / R1 and feedback ratio Rf / Rg for the requested range.
	 */
	private double dividerRatio() {
		final double dB = this.offset();
		if (dB == 0.0) {
			return -1.0;
		}
		final double dAlpha = this.gain() / (this.gain() + dB / this.signedRef());
		return dAlpha / (1.0 - dAlpha);
	}

	private double feedbackRatio() {
		return this.gain() + this.offset() / this.signedRef() - 1.0;
	}

	@Override
	public final void computeAll(final double[] dAvail, final double[] dExciters,
			final double[] dDrivers) {
		final double dDiv = this.dividerRatio();
		final double dFb = this.feedbackRatio();
		// Without a series, R1 and Rg are 10 kΩ and R2 and Rf take their exact values. Example:
		// 0..1 V onto 0.5..4.5 V with Vref = 5 V gives k = 4.1, R2 = 400 kΩ and Rf = 31 kΩ.
		if (dAvail == null) {
			this.r1Ideal = this.r1 = 10000.0;
			this.r2Ideal = this.r2 = (dDiv > 0.0) ? dDiv * this.r1 : -1.0;
			this.rgIdeal = this.rg = 10000.0;
			this.rfIdeal = this.rf = dFb * this.rg;
			return;
		}
		// The pairs with the smallest ratio error over the decade from 10 kΩ.
		if (dDiv > 0.0) {
			final Quad oQ = (Quad) closestRatios(dDiv, 10000.0, dAvail).get(0);
			this.r1Ideal = this.r1 = oQ.yMin;
			this.r2Ideal = oQ.xMin;
			this.r2 = oQ.xMax;
		} else {
			this.r1Ideal = this.r1 = 10000.0;
			this.r2Ideal = this.r2 = -1.0;
		}
		if (dFb > 0.0) {
			final Quad oQ = (Quad) closestRatios(dFb, 10000.0, dAvail).get(0);
			this.rgIdeal = this.rg = oQ.yMin;
			this.rfIdeal = oQ.xMin;
			this.rf = oQ.xMax;
		} else {
			this.rgIdeal = this.rg = 10000.0;
			this.rfIdeal = this.rf = 0.0;
		}
	}

	@Override
	public final void setValue(final String sName, final double dValue) throws CalcException {
		if ((dValue < 0.0) || ((dValue == 0.0) && !sName.equals("Rf"))) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, sName));
		}
		switch (sName) {
			case "R1":
				this.r1Ideal = this.r1 = dValue;
				break;
			case "R2":
				this.r2Ideal = this.r2 = dValue;
				break;
			case "Rf":
				this.rfIdeal = this.rf = dValue;
				break;
			case "Rg":
				this.rgIdeal = this.rg = dValue;
				break;
		}
	}

	@Override
	public final void setSweep(final String sName, final double dValue, final double[] dAvail,
			final double[] dExciters, final double[] dDrivers) throws CalcException {
		this.setValue(sName, dValue);
		// Fixing one resistor of a pair re-derives its partner from the ideal ratio.
		switch (sName) {
			case "R1":
				if (this.r2 > 0.0) {
					this.r2Ideal = this.dividerRatio() * dValue;
					this.r2 = ESeries.roundToNearest(this.r2Ideal, dAvail);
				}
				break;
			case "R2":
				this.r1Ideal = dValue / this.dividerRatio();
				this.r1 = ESeries.roundToNearest(this.r1Ideal, dAvail);
				break;
			case "Rf":
				if (dValue > 0.0) {
					this.rgIdeal = dValue / this.feedbackRatio();
					this.rg = ESeries.roundToNearest(this.rgIdeal, dAvail);
				}
				break;
			case "Rg":
				this.rfIdeal = this.feedbackRatio() * dValue;
				this.rf = ESeries.roundToNearest(this.rfIdeal, dAvail);
				break;
		}
	}

	@Override
	public final void sweepAll(final double[] dAvail, final double[] dExciters,
			final double[] dDrivers) {
		this.r1 = ESeries.roundToNearest(this.r1Ideal, dAvail);
		this.r2 = ESeries.roundToNearest(this.r2Ideal, dAvail);
		this.rf = ESeries.roundToNearest(this.rfIdeal, dAvail);
		this.rg = ESeries.roundToNearest(this.rgIdeal, dAvail);
	}
}
