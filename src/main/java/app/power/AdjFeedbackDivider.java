/*
 * Designs and analyses an adjustable regulated supply in which R1/R2 set the output from the
 * chip's feedback voltage, and R3 injects an adjusting voltage Vadj so that the swing
 * minVadj…maxVadj sweeps the output over minVo…maxVo. loadProperties must run first: it reads and
 * checks the voltage limits and bias current that every later formula shares. computeAll,
 * setValue, setSweep, simulate and runSweep then derive or vary R1, R2 and R3, each keeping an
 * ideal design value next to a value rounded to a standard series. listProperties, listElements
 * and listChildren turn the resulting state into labelled text and drawings, and getCircuit builds
 * a transient test circuit from it.
 */
package app.power;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.CurrentSource;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.VoltageSource;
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

/**
 * Regulated voltage supply whose output is set by the feedback resistor divider R1/R2
 * and an adjusting voltage Vadj fed to the feedback node through R3:
 * Vout = Vfb (1 + R1 / R2) + (Vfb - Vadj) R1 / R3 + Ib R1.
 */
final class AdjFeedbackDivider extends CircuitElement implements Solver, Simulation {
	/** The minimum value of output voltage Vo. */
	private double minVo = 0;
	/** The maximum value of output voltage Vo. */
	private double maxVo = 0;
	/** The feedback voltage (an internal parameter of the regulator chip). */
	private double vfb = 0;
	/** The feedback bias current (an internal parameter of the regulator chip), in amperes. */
	private double ib = 0;
	/** The minimum value of the adjusting voltage Vadj. */
	private double minVadj = 0;
	/** The maximum value of the adjusting voltage Vadj. */
	private double maxVadj = 0;

	/** The input voltage of the circuit. */
	private double vin = 0;
	/** The load current. */
	private double io = 0.1;
	/** Factor converting the dissipated power into the temperature rise. */
	private double tr = 50;
	/** The idealized value of the resistance R1. */
	private double r1Design = -1;
	/** The idealized value of the resistance R2. */
	private double r2Design = -1;
	/** The idealized value of the resistance R3. */
	private double r3Design = -1;
	/** The rounded-off value of the resistance R1. */
	private double r1 = -1;
	/** The rounded-off value of the resistance R2. */
	private double r2 = -1;
	/** The rounded-off value of the resistance R3. */
	private double r3 = -1;

	/**
	 * Creates the circuit with the given ID.
	 * @param id the element id.
	 */
	AdjFeedbackDivider(final int id) {
		super(PowerTopology.AdjFeedbackResistorDivider, id);
		// Registers the user inputs with their defaults and allowed ranges; Ib has an empty
		// default and is later read as 0 when left blank.
		final AbstractMap<String, Message> ps=getPropertySet();
		ps.put("MinVo",	new Message(3, R.string.DCDCInVoMin, "10", 1e-2, 1e4));
		ps.put("MaxVo",	new Message(3, R.string.DCDCInVoMax, "15", 1e-2, 1e4));
		ps.put("FB",	new Message(3, R.string.DCDCInVfb,	"1.5", 1e-3, 500));
		ps.put("Ib",	new Message(3, R.string.DCDCInIb, "", -1e3, 1e3));
		ps.put("MinVa",	new Message(3, R.string.DCDCInVadjMin, "0.3", -500, 500));
		ps.put("MaxVa",	new Message(3, R.string.DCDCInVadjMax, "1",    -500, 500));
	}

	/**
	 * Generates the layout of an adjustable feedback resistor divider
	 * with fixed locations of integral parts.
	 * @return the list of drawing items.
	 */
	static ArrayList createLayout() {
		final ArrayList layout=new ArrayList<>();
		// Label names added below match entries produced by listProperties, which supply their
		// text.
		layout.add(new CompositeShape(50, 150, Shape.converterBlock, "U1", 20, -20,
			"Vout = Vfb (1 + R1 / R2) + (Vfb - Vadj) R1 / R3 + Ib R1", -50, -125));
		layout.add(new CompositeShape(300, 275, Shape.resistorVertical, "R1", 20, -5, 20, -25));
		layout.add(new CompositeShape(300, 175, Shape.resistorVertical, "R2", 20, -40, 20, -60));
		layout.add(new CompositeShape(325, 200, Shape.resistorHorizontal, "R3",  0,  20,  0, -35));
		layout.add(new CompositeShape(100, 100, Shape.ground));

		layout.add(new Line(new float[]{   0, 475},	new float[]{100, 100}));
		layout.add(new Line(new float[]{ 200, 475},	new float[]{300, 300}));
		layout.add(new Line(new float[]{ 200, 300},	new float[]{200, 200}));
		layout.add(new Line(new float[]{ 400, 475},	new float[]{200, 200}));

		layout.add(new Junction(100, 100));
		layout.add(new Junction(300, 100));
		layout.add(new Junction(300, 200));
		layout.add(new Junction(300, 300));

		layout.add(new TextLabel("MinVo", 475, 275, 1));
		layout.add(new TextLabel("MaxVo", 475, 310, 1));
		layout.add(new TextLabel("Vfb", 175, 210));
		layout.add(new TextLabel("Ib", 175, 175));
		layout.add(new TextLabel("Rb", 175, 150));
		layout.add(new TextLabel("I", 275, 275, 1));
		layout.add(new TextLabel("W", 275, 250, 1));
		layout.add(new TextLabel("MinVa", 475, 210, 1));
		layout.add(new TextLabel("MaxVa", 475, 175, 1));

		return layout;
	}

	private double inputCurrent(final double Vadj) {
		// Current through R3 out of the feedback node into the Vadj source, plus the current down
		// R2 when R2 is fitted (r2 is -1 otherwise). With R3 = 14 kΩ, R2 = 30.43 kΩ, Vfb = 1.5 V
		// and Vadj = 0.3 V: 85.7 µA + 49.3 µA ≈ 135 µA.
		final double i3=(vfb-Vadj)/r3;
		return r2>0 ? i3+vfb/r2 : i3;
	}
	private double loadResistance() {
		// Load is taken at the minimum output, e.g. 10 V / 0.1 A = 100 Ω.
		return minVo/io;
	}
	/** Power dissipated by the regulator: input-to-output voltage difference times the load current. */
	private double power() {
		// Uses the minimum output as the worst case; with the default Vin = maxVo + 2 = 17 V, 10 V
		// and 0.1 A this gives 0.7 W, which heatRise turns into 50 × 0.7 = 35 degrees.
		return (vin-minVo)*io;
	}
	private double heatRise(final double p) {
		return tr*p;
	}
	/**
	 * Output voltage for the given adjusting voltage, using the rounded resistor values.
	 * @return the output voltage.
	 */
	private double outputVoltage(final double Vadj) {
		// Raising Vadj lowers the output with slope -R1/R3, so maxVadj yields the lowest output
		// and minVadj the highest; an R2 of -1 drops the divider term.
		return r2<0 ? // no feedback resistor?
			ib*r1+vfb+      (vfb-Vadj)*r1/r3 :
			ib*r1+vfb*(r1/r2+1)+(vfb-Vadj)*r1/r3;
	}
	/**
	 * Same formula as outputVoltage but with caller-supplied resistances, so runSweep can evaluate
	 * candidates without touching the stored values.
	 */
	private double outputVoltageAt(final double r1,final double r2,final double r3, final double Vadj) {
		return r2<0 ?
			ib*r1+vfb+(vfb-Vadj)*r1/r3 :
			ib*r1+vfb*(r1/r2+1)+(vfb-Vadj)*r1/r3;
	}

	@Override public final void simulate(final int mode,
		final String[] values, final double[] si1, final double[] si2, final double[] si3)
			throws CalcException {
		// Manual tuning: R1 and R2 come from the user and R3 is derived so that R1/R3 maps the
		// Vadj span onto the output span.
		if (mode==R.string.TuneLblVout) {
			try {
				r1=r1Design=UnitFormatter.parseValue(values[0]);
				r2=r2Design=UnitFormatter.parseValue(values[1]);
				// From the slope -R1/R3: (maxVo - minVo) = (R1/R3)(maxVadj - minVadj), so R3 = R1
				// × Wadj / (maxVo - minVo).
				r3Design=r1*(maxVadj-minVadj)/(maxVo-minVo);
				r3=ESeries.roundToNearest(r3Design, si1);
			}catch (final NumberFormatException e) {
				throw new CalcException(e.getMessage());
			}
		}
	}

	@Override public final Sweep getCircuit() {
		final ArrayList ckt=new ArrayList<>();
		// Half the Vadj span and its midpoint, e.g. 0.35 V and 0.65 V for 0.3…1 V, so the source
		// covers the full adjusting range.
		final double
			amp=Math.abs(maxVadj-minVadj)*0.5,
			ofs=(maxVadj+minVadj)*0.5;
		// Node 1 is ground, 2 the Vadj output, 3 the internal reference, 4 the feedback node and 5
		// the regulator output driven by the high-gain op amp.
		ckt.add(new VoltageSource(1, amp, ofs, 1).setNode(0, 1).setNode(1, 2));
		ckt.add(new VoltageSource(0, vfb).setNode(0, 1).setNode(1, 3));
		ckt.add(new CurrentSource(ib).setNode(0, 4).setNode(1, 1));
		ckt.add(Resistor2.create(r1).setNode(0, 4).setNode(1, 5));
		ckt.add(Resistor2.create(r2).setNode(0, 1).setNode(1, 4));
		ckt.add(Resistor2.create(r3).setNode(0, 2).setNode(1, 4));
		ckt.add(new OpAmp(1e6).setNode(2, 5).setNode(1, 3).setNode(0, 4));
		ckt.add(new Ground().setNode(0, 1));
		// The two voltmeters read Vadj and the output, so the sweep shows the transfer from one to
		// the other.
		ckt.add(new Voltmeter().setNode(0, 1).setNode(1, 2));
		ckt.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
		return Sweep.createTransientSweep(ckt, 2.0);
	}
	@Override public final Component findProperty(final String property, final boolean parent) {
		Component r;
		switch (property) {
		case "R1":
			r=new Component(this, property, 1,
				r1Design, r1);
			break;
		case "R2":
			r=new Component(this, property, 1,
				r2Design, r2);
			break;
		case "R3":
			r=new Component(this, property, 1,
				r3Design, r3);
			break;
		case "RL":
			final double rl=loadResistance();
			r=new Component(this, property, 1,
				rl, rl);
			break;
		case "Vi":
			r=new Component(this, property, -11,
				vin, vin);
			break;
		case "TR":
			r=new Component(this, property, -17,
				tr, tr);
			break;
		case "Io":
			r=new Component(this, property, -12,
				io, io);
			break;
		default:
			// Unknown names yield null rather than an exception.
			r=null;
		}
		return r;
	}
	@Override public final ArrayList listProperties(final boolean userFormat) {
		final ArrayList<Component> r=new ArrayList<>();
		r.add(new Component(this, "R1", 1,       r1Design, r1));
		r.add(new Component(this, "R2", 1,       r2Design, r2));
		r.add(new Component(this, "R3", 1,       r3Design, r3));

		double v=outputVoltage(minVadj);
		// MinVo is deliberately evaluated at maxVadj and MaxVo at minVadj, because the output
		// falls as Vadj rises.
		r.add(new Component(this, "MinVo", -49, UnitFormatter.formatVolt( outputVoltage(maxVadj) )));
		r.add(new Component(this, "MaxVo", -49, UnitFormatter.formatVolt(v)));

		r.add(new Component(this, "Vfb",   -49,UnitFormatter.formatVolt(vfb)));
		r.add(new Component(this, "MinVa", -49,UnitFormatter.formatVolt(minVadj)));
		r.add(new Component(this, "MaxVa", -49,UnitFormatter.formatVolt(maxVadj)));
		r.add(new Component(this, "Ib",    -49,UnitFormatter.formatAmpere(ib)));
		// Shows Vfb/Ib, reported as infinite when no bias current was entered.
		r.add(new Component(this, "Rb",    -49, ib==0 ? "\u221e" : UnitFormatter.formatResistance(vfb/ib)));
		final double current = inputCurrent(minVadj);
		r.add(new Component(this, "I",     -49, UnitFormatter.formatAmpere(current)));
		// Dissipation in the divider taken at the highest output voltage, where the divider
		// current is largest.
		r.add(new Component(this, "W",     -49, UnitFormatter.formatWatt(current*v)));
		r.add(new Component(this, "Vi",    -49, TheApp.formatString(R.string.DCDCSchInVi1, UnitFormatter.formatVolt(vin))));
		r.add(new Component(this, "Io",    -49, TheApp.formatString(R.string.DCDCSchInIo2, UnitFormatter.formatAmpere(io), UnitFormatter.formatVolt(minVo))));
		r.add(new Component(this, "RL",    -49, TheApp.formatString(R.string.DCDCSchInLoad2, UnitFormatter.formatResistance(loadResistance()), UnitFormatter.formatVolt(minVo))));
		r.add(new Component(this, "TR",    -49, TheApp.formatString(R.string.DCDCSchInTR1, UnitFormatter.formatScientific(tr))));
		v = power();
		r.add(new Component(this, "P",     -49, TheApp.formatString(R.string.DCDCSchPwr1, UnitFormatter.formatWatt(v))));
		r.add(new Component(this, "T",     -49, TheApp.formatString(R.string.DCDCSchHeat1, UnitFormatter.formatSignedUnitC(heatRise(v)))));
		return r;
	}
	@Override public final ArrayList listElements(final boolean detailed) {
		final ArrayList<StringPair> cooked=new ArrayList<>();
		cooked.add(new StringPair(TheApp.loadString(R.string.DCDCVfb),
			UnitFormatter.formatVolt(vfb)
		));
		cooked.add(new StringPair(TheApp.loadString(R.string.PwrVout),
				String.format("%1$s \u2026 %2$s",
			UnitFormatter.formatVolt( outputVoltage(maxVadj) ),
			UnitFormatter.formatVolt( outputVoltage(minVadj) )
		)));
		return cooked;
	}
	@Override public final ArrayList listChildren(final boolean detailed) {
		final ArrayList r=createLayout();
		// Frames the input-condition labels below the schematic.
		r.add(new Line(Shape.colorTertiary, 0.1f, new float[]{40,  40, 435, 435, 40},
		                        new float[]{340, 500, 500, 340, 340}));
		r.add(new TextLabel("Vi", 50, 475));
		r.add(new TextLabel("Io", 70, 450));
		r.add(new TextLabel("RL", 70, 425));
		r.add(new TextLabel("TR", 50, 400));
		r.add(new TextLabel("P", 70, 375));
		r.add(new TextLabel("T", 70, 350));
		return r;
	}
	/**
	 * Computes the resistor values. Without a resistance series only the ideal values are set.
	 * With a series, R1 is stepped down from the initial estimate and the combination whose
	 * rounded R2 and R3 deviate least from their ideal values is kept.
	 * @param si1 Standard resistance series list, or <tt>null</tt>.
	 * @param si2 Ignored.
	 * @param si3 Ignored.
	 */
	@Override public final void computeAll(
		final double[] si1, final double[] si2, final double[] si3
	) {
		// VwSum is the numerator shared by all R2 formulas: VwSum = maxVadj·maxVo - minVadj·minVo
		// - Vfb·(Wadj + output span). With the defaults 10…15 V, 0.3…1 V and Vfb 1.5 V it is 15 -
		// 3 - 8.55 = 3.45.
		final double
			Wadj=maxVadj-minVadj,
			Wsum=(maxVadj-minVadj)+(maxVo-minVo),
			VwSum=(maxVadj*maxVo-minVo*minVadj)-vfb*Wsum;
		double
			r2i,
			r1i;
		if (si1 == null) { 
			// With bias current the start R1 is chosen so Ib·R1·Wadj uses 75% of VwSum, which
			// keeps the R2 denominator at a positive 25%.
			r1=r1Design=ib==0 ?
				100e3 : (VwSum*0.75)/(Wadj*ib);
			r2=r2Design=-1;
			// R2 = Wadj·R1·Vfb / (VwSum - Wadj·Ib·R1); a non-positive denominator means the
			// divider is unnecessary and R2 stays -1. Defaults: 0.7 × 100 kΩ × 1.5 / 3.45 ≈ 30.43
			// kΩ, with R3 = 0.7 × 100 kΩ / 5 = 14 kΩ, giving exactly 10 V at Vadj = 1 V and 15 V
			// at 0.3 V.
			if ( (r2i=VwSum-Wadj*ib*r1) > 0)
				r2=r2Design=Wadj*r1*vfb/r2i;
			r3=r3Design=Wadj*r1/(maxVo-minVo);
			return;
		}
		// Candidate R1 values come from the series starting at or below the same estimate.
		ESeries.ValueIterator r1i2=ESeries.floorIterator(
			ib==0 ? 100e3 : (VwSum*0.75)/(Wadj*ib),
			si1);
		double nearest=Double.MAX_VALUE,
			r3i,
			r3i2,
			r2i2,
			den,
			dr;
		do {
			r2i=-1;
			r2i2=-1;
			r1i=r1i2.current();
			den=VwSum-Wadj*ib*r1i;
			if (den > 0) {
				r2i=Wadj*r1i*vfb/den;
				r2i2=ESeries.roundToNearest(r2i, si1);
			}
			r3i=Wadj*r1i/(maxVo-minVo);
			r3i2=ESeries.roundToNearest(r3i, si1);
			// Score is the summed relative rounding error of R2 and R3; the lowest score wins.
			dr=Math.abs(r3i2/r3i-1)+Math.abs(r2i2/r2i-1);
			if (dr<nearest) {
				nearest=dr;
				r1Design=r1i;
				r2Design=r2i;
				r3Design=r3i;
				r2=r2i2;
				r3=r3i2;
				r1=r1i;
			}
		}while (r1i2.hasPrevious());
	}
	@Override public final void setValue(final String property, final double newValue)
		throws CalcException {
		// Every value must be positive except R2, where a negative value means removing the
		// resistor.
		if (!property.equals("R2") && newValue<=0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
		}
		switch (property) {
		case "RL":
			// RL is stored as the equivalent load current at the minimum output.
			io=minVo/newValue;
			break;
		case "R1":
			r1Design=r1=newValue;
			break;
		case "R2":
			if (newValue==0) {
				throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
			}
			// Any negative R2 is normalized to -1, the not-fitted marker used by the voltage
			// formulas.
			r2Design=r2=newValue<=0 ? -1 : newValue;
			break;
		case "R3":
			r3Design=r3=newValue;
			break;
		case "Vi":
			vin=newValue;
			break;
		case "TR":
			tr=newValue;
			break;
		case "Io":
			io=newValue;
			break;
		}
	}
	@Override public final Choice[] getOutputs() {
		return new Choice[]{
			new Choice(R.string.TuneLblVout, TheApp.loadString(R.string.TuneLblVout),
				TheApp.formatString(R.string.TuneTgtVout2,
					UnitFormatter.formatVolt(minVo), UnitFormatter.formatVolt(maxVo)),
				"R1", UnitFormatter.formatResistance(r1),
				OhmUnit.values(), new String[]{"R1", "R2", TheApp.loadString(R.string.TuneHdrVo)}
			)
		};
	}
	@Override public final void setSweep(final String param, final double value,
		final double[] si1, final double[] si2, final double[] si3) throws CalcException {
		// R2 may be zero or negative here, but each branch below decides whether that is accepted.
		if (!param.equals("R2") && value<=0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, param));
		}
		switch (param) {
		case "Vi":
			vin=value;
			break;
		case "TR":
			tr=value;
			break;
		case "RL":
			io=minVo/value;
			break;
		case "Io":
			io=value;
			break;
		case "R2": {
			final double
				Wadj=maxVadj-minVadj,
				Wsum=(maxVadj-minVadj)+(maxVo-minVo),
				VwSum=maxVadj*maxVo-vfb*Wsum-minVadj*minVo;
			if (ib==0) {
				if (value<=0) {
					throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, param));
				}
				r2Design=r2=value;
				// Inverse of the R2 formula with Ib = 0: R1 = VwSum·R2 / (Wadj·Vfb); R3 keeps the
				// ratio R1/R3 = output span / Wadj.
				r1Design=VwSum*value/(Wadj*vfb);
				r3Design=VwSum*value/((maxVo-minVo)*vfb);
			}else if (value<=0) {
				r2Design=r2=-1;
				// R2 not fitted
				r1Design=(vfb-minVadj)*minVo+(maxVadj-vfb)*maxVo-vfb*Wadj;
				r3Design=r1Design/((maxVo-minVo)*ib);
				r1Design/=Wadj*ib;
			}
			else {
				r2Design=r2=value;
				// Solving the R2 formula for R1 with bias current gives R1 = VwSum·R2 /
				// (Wadj·(Ib·R2 + Vfb)); a zero denominator cannot be inverted.
				final double Wb = ib*value+vfb;
				if (Wb==0)
					throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, param));
				else {
					r1Design=VwSum*value/(Wadj*Wb);
					r3Design=VwSum*value/((maxVo-minVo)*Wb);
				}
			}
			r1=ESeries.roundToNearest(r1Design, si1);
			r3=ESeries.roundToNearest(r3Design, si1);
			break;
		}
		case "R1": {
			r1Design=r1=value;
			final double Wsum2=maxVadj-minVadj+maxVo-minVo,
				A = (maxVo-ib*value)*maxVadj+(ib*value-minVo)*minVadj,
				B = vfb*Wsum2;
			if (A-B>0) r2Design=(maxVadj-minVadj)*value*vfb/(A-B);
			else r2Design=-1;
			r3Design=value*(maxVadj-minVadj)/(maxVo-minVo);
			r2=ESeries.roundToNearest(r2Design, si1);
			r3=ESeries.roundToNearest(r3Design, si1);
			break;
		}
		case "R3": {
			r3Design=r3=value;
			final double
				A=(maxVadj-ib*value)*maxVo+(ib*value-minVadj)*minVo,
				B=(maxVadj-minVadj+maxVo-minVo)*vfb;
			r1Design=value*(maxVo-minVo)/(maxVadj-minVadj);
			if (A-B==0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, param));
			else r2Design=(maxVo-minVo)*value*vfb/(A-B);
			r1=ESeries.roundToNearest(r1Design, si1);
			r2=ESeries.roundToNearest(r2Design, si1);
			break;
		}
		}
	}
	@Override public final void sweepAll(final double[] si1, final double[] si2, final double[] si3) {
		// Re-rounds the stored ideal values against the given series without redesigning them.
		r1=ESeries.roundToNearest(r1Design, si1);
		r2=ESeries.roundToNearest(r2Design, si1);
		r3=ESeries.roundToNearest(r3Design, si1);
	}
	// ---------------------------------------------------------
	@Override public final void loadProperties(
		final ParamMap params
	) throws CalcException {
		minVo = params.getDouble("MinVo");
		maxVo = params.getDouble("MaxVo");
		vfb   = params.getDouble("FB");
		minVadj= params.getDouble("MinVa");
		maxVadj= params.getDouble("MaxVa");
		// Vfb must lie below the lowest output, and both ranges must be strictly increasing.
		if (vfb>=minVo) {
			throw new CalcException(TheApp.loadString(R.string.DCDCExVfbMoreUout));
		}else if (minVo>=maxVo) {
			throw new CalcException(TheApp.loadString(R.string.DCDCExMinVadjMoreMaxVadj));
		}else if (minVadj>=maxVadj) {
			throw new CalcException(TheApp.loadString(R.string.DCDCExMinVadjMoreMaxVadj));
		}
		// the bias current is entered in microamperes
		ib=params.getDoubleOr("Ib", 0)*1e-6;
		// The input voltage defaults to 2 V above the highest output.
		vin=maxVo+2;
		final double Wadj=maxVadj-minVadj,
			Wsum=maxVo-minVo;
		// With bias current, the starting R1 estimate 0.75·VwSum / (Ib·Wadj) used by computeAll
		// must be positive.
		if (ib!=0 && (maxVadj*maxVo-vfb*(Wadj+Wsum)-minVadj*minVo)/(ib*Wadj)<=0) {
			throw new CalcException(TheApp.formatString(R.string.DCDCExVfbTooHigh1,
				UnitFormatter.formatVolt((maxVadj*maxVo-minVadj*minVo)/(Wadj+Wsum))
			));
		}
		// Value of Vfb at which VwSum becomes zero; above it no positive R2 exists. For the
		// defaults (15 - 3) / 5.7 ≈ 2.1 V.
		final double vfbMin=(maxVadj*maxVo-minVadj*minVo)/(Wadj+Wsum);
		if (vfbMin<vfb) {
			throw new CalcException(TheApp.formatString(R.string.DCDCExVfbTooHigh1,
				UnitFormatter.formatVolt(vfbMin)
			));
		}
	}
	@Override public final void runSweep(final int operation, final double input,
		final double[] si1, final double[] si2, final double[] si3,
		final Listener listener) {
		if (operation==R.string.TuneLblVout) {
			final double
				Wadj=maxVadj-minVadj,
				Wsum=maxVo-minVo;
			double
				den;
			ESeries.ValueIterator r1i2;
			// Steps R1 upward through the series from the requested value, reporting each
			// candidate until the series is exhausted.
			r1i2=ESeries.ceilingIterator(input, si1);
			double r1i,r2i2,r3i;
			do {
				r2i2 = -1;
				r1i=r1i2.current();
				// Same R2 denominator as computeAll, VwSum - Ib·Wadj·R1, with R2 left at -1 when
				// it is not positive.
				den=maxVadj*maxVo-minVadj*minVo-vfb*(Wadj+Wsum)-ib*Wadj*r1i;
				if (den > 0)
					r2i2=ESeries.roundToNearest(Wadj*r1i*vfb/den, si1);
				r3i=ESeries.roundToNearest(Wadj*r1i/Wsum, si1);
				listener.onMessage(new String[]{
					UnitFormatter.formatResistance(r1i),
					UnitFormatter.formatResistance(r2i2),
					String.format("%1$s \u2026 %2$s",
						UnitFormatter.formatVolt(outputVoltageAt(r1i,r2i2,r3i, maxVadj)),
						UnitFormatter.formatVolt(outputVoltageAt(r1i,r2i2,r3i, minVadj))
					)
				});
				if (!r1i2.hasNext()) {
					break;
				}
			}while(true);
		}
	}
}
