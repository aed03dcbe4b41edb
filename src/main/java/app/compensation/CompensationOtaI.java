package app.compensation;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.DefaultSeries;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Series;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * OTA-based type I compensator circuit, built from the feedback divider Rfb1/Rfb2, an OTA with
 * transconductance T and the capacitor C1.
 * 
 * <pre>
 *                       T * Rfb2
 *      C1 = ------------------------------------
 *            2*pi * fboost * Gain * (Rfb1+Rfb2)
 *
 *                    T * Rfb2
 *      Fp = ---------------------------
 *            2*pi * C1 * (Rfb1+Rfb2)
 *
 *                    T * Rfb2
 *      A  = ------------------------------------
 *            2*pi * fboost * C1 * (Rfb1+Rfb2)
 * </pre>
 */
final class CompensationOtaI extends CircuitElement implements Series {
	/** Frequency boost. */
	private double freqBoost;
	/** Linear gain boost. */
	private double gain;
	/** Transconductance, in Amps / Volt. */
	private double transconductance;
	/**
	 * Each component has an entered or exact value (rfb1Set, rfb2Set, c1Cap) and an in-use value
	 * (rfb1, rfb2, c1Freq). sweepAll rebuilds the in-use values from the exact ones, so repeated
	 * sweeps do not add rounding to rounding.
	 */
	private double rfb1Set;
	private double rfb1;
	private double rfb2Set;
	private double rfb2;
	private double c1Cap;
	private double c1Freq;

	/**
	 * Create a compensator, initializing all internal fields and property sets.
	 */
	CompensationOtaI(int elemIndex) {
		super(CompensationType.CompensationOTATypeI, elemIndex);
		this.freqBoost = 0;
		this.gain = 0;
		this.transconductance = 0;
		this.rfb1Set = this.rfb1 = 4e6;
		this.rfb2Set = this.rfb2 = 25000;
		// -1 marks C1 as not yet computed; computeAll or setValue replaces it.
		this.c1Cap = -1;
		this.c1Freq = -1;
		AbstractMap<String,Message> paramSet = this.getPropertySet();
		paramSet.put("T", new Message(3, R.string.CtrInTransconductance, "100", 1, 10000));
		paramSet.put("F", new Message(3, R.string.CtrInFreqBoost, "20", 1, 1e6));
		// The two gain defaults describe the same ratio, since 10^(-25/20) is about 0.0562.
		paramSet.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "-25", -60, 120));
		paramSet.put("Gain", new Message(3, R.string.CtrInGainBoost, "0.05623", 1e-3, 1e6));
	}

	/**
	 * Recalculate the capacitance value C1 to achieve the desired Fboost. This function also
	 * adjusts c1Freq to the nearest value of the given series.
	 */
	private void recalcC1(double[] e12s) {
		// Example with the defaults, T = 100e-6, F = 20 and gain = 0.05623: 2.5 / (20 * 0.05623 *
		// 2*pi * 4.025e6) is about 87.9 nF. A zero freqBoost or gain makes the quotient infinite.
		this.c1Cap = this.transconductance * this.rfb2
				/ (this.freqBoost * this.gain * 2 * Math.PI * (this.rfb1 + this.rfb2));
		// The list passed in is the E24 list from computeAll and setSweep, despite the parameter
		// name.
		this.c1Freq = ESeries.roundToNearest(this.c1Cap, e12s);
	}

	/**
	 * Build the model schematic for this type of circuit element.
	 */
	static ArrayList buildSchematic() {
		// Shared base drawing; listChildren adds the response plot on top, and each call returns a
		// new list.
		ArrayList chd = new ArrayList();

		chd.add(new CompositeShape(200, 225, Shape.transconductanceAmp, "U1", 40, -10, 40, -100,
			new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp
					.loadString(R.string.ICTransconductance), 40, -120) }));
		chd.add(new CompositeShape(50, 275, Shape.resistorVertical, "Rfb1", 20, -20, 20, -40));
		chd.add(new CompositeShape(50, 175, Shape.resistorVertical, "Rfb2", 20, -20, 20, -40));
		chd.add(new CompositeShape(350, 150, Shape.capacitorVertical, "C1", 10, 0, 10, -40));
		chd.add(new CompositeShape(50, 300, Shape.positiveRail, Shape.colorText, "Vout",
			-20, 30, 0, 0));
		chd.add(new CompositeShape(50, 100, Shape.ground));
		chd.add(new CompositeShape(350, 100, Shape.ground));

		chd.add(new Line(new float[] { 100, 150, 150 }, new float[] { 75, 75, 150 }));
		// Wire from the divider tap at (50,200) to the OTA input, marked by the first junction
		// below.
		chd.add(new Line(new float[] { 50, 175 }, new float[] { 200, 200 }));
		// Output wire from the OTA and C1 node to the Verr label at x = 450.
		chd.add(new Line(new float[] { 350, 450 }, new float[] { 175, 175 }));

		chd.add(new Junction(50, 200));
		chd.add(new Junction(350, 175));

		chd.add(new TextLabel(100, 85, TheApp.loadString(R.string.SchVref)));
		chd.add(new TextLabel(450, 185, TheApp.loadString(R.string.CtrCompVerr), 1));
		return chd;
	}

	@Override
	public final double[] getValues(int num) {
		// num is ignored; there is a single curve, Fp.
		double[] value = { this.computeFp() };
		return value;
	}

	/**
	 * Compute the pole frequency Fp from the current component values.
	 */
	private double computeFp() {
		// Same as T*Rfb2 / (2*pi*C1*(Rfb1+Rfb2)). With the unrounded 87.9 nF C1 this gives about
		// 1.125 Hz, which equals fboost * gain (20 * 0.05623).
		return 1
				/ (2 * Math.PI * this.c1Freq * (this.rfb1 + this.rfb2) / (this.transconductance * this.rfb2));
	}

	/**
	 * Compute the gain boost A from the current component values.
	 */
	private double computeA() {
		// Equals computeFp() / freqBoost, so with an unrounded C1 it returns the requested gain;
		// E24 rounding of C1 moves A away from it.
		return 1
				/ (2 * Math.PI * this.freqBoost * this.c1Freq * (this.rfb1 + this.rfb2) / (this.transconductance * this.rfb2));
	}

	private String describeA() {
		final double a = this.computeA();
		return TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatScientific(a),
			UnitFormatter.formatDb(UnitFormatter.voltageToDb(a)));
	}

	@Override
	public final Component findProperty(String id, boolean disp) {
		Component prop;
		// Rfb1, Rfb2 and C1 are found whatever disp is; the derived entries fp, A, U1 and fc are
		// found only when disp is true. Otherwise the method returns null.
		switch (id) {
		case "Rfb1":
			prop = new Component(this, id, 1, this.rfb1Set, this.rfb1);
			break;
		case "Rfb2":
			prop = new Component(this, id, 1, this.rfb2Set, this.rfb2);
			break;
		case "C1":
			prop = new Component(this, id, 4, this.c1Cap, this.c1Freq);
			break;

		default:
			if (disp)
				switch (id) {
				case "fp":
					// Fp has no separate exact value, so the same figure fills both slots.
					prop = new Component(this, id, -18, this.computeFp(), this.computeFp());
					break;
				case "A":
					final double a = this.computeA();
					prop = new Component(this, id, -26, a, a);
					break;
				case "U1":
					prop = new Component(this, id, -14, this.transconductance, this.transconductance);
					break;
				case "fc":
					prop = new Component(this, id, -18, this.freqBoost, this.freqBoost);
					break;
				default:
					return null;
				}
			else
				return null;
			break;
		}
		return prop;
	}

	@Override
	public final ArrayList listProperties(boolean disp) {
		ArrayList props = new ArrayList();
		props.add(new Component(this, "Rfb1", 1, this.rfb1Set, this.rfb1));
		props.add(new Component(this, "Rfb2", 1, this.rfb2Set, this.rfb2));
		props.add(new Component(this, "C1", 4, this.c1Cap, this.c1Freq));
		props.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOTA)).addDetail(TheApp
				.loadString(R.string.ICTransconductance), UnitFormatter.formatSiemens(this.transconductance)));
		// The ids cf, pf and A link these text entries to the TextLabels with the same ids in
		// listChildren.
		props.add(new Component(this, "cf", -49, UnitFormatter.formatHertz(this.freqBoost)));
		props.add(new Component(this, "pf", -49, UnitFormatter.formatHertz(this.computeFp())));
		String val = this.describeA();
		if (disp)
			val = '>' + val;
		props.add(new Component(this, "A", -49, val));
		return props;
	}

	@Override
	public final float[][] getPoints() {
		float[][] points = { { 1 }, { 1 }, { 1, 1 } };
		return points;
	}

	@Override
	public final ArrayList listElements(boolean disp) {
		ArrayList values = new ArrayList();
		// Fp is always listed; the gain line is added only when disp is false.
		values.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0), UnitFormatter.formatHertz(this
				.computeFp())));
		if (!disp) {
			final double a = this.computeA();
			values.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost), TheApp.formatString(R.string.SchGain2,
				UnitFormatter.formatScientific(a), UnitFormatter.formatDb(UnitFormatter
						.voltageToDb(a)))));
		}
		return values;
	}

	@Override
	public final ArrayList listChildren(boolean disp) {
		// Adds axis arrows, a grid-coloured polyline and a frequency-span arrow under the base
		// schematic.
		ArrayList chd = buildSchematic();
		chd.add(new ArrowedLine(Shape.colorFrame, new float[] { 25, 25, 475 },
			new float[] { 575, 400, 400 }).withArrows(2, 2));
		chd.add(new Line(Shape.colorGrid, new float[] { 25, 75, 425 }, new float[] { 550,
				550, 375 }));
		chd.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[] { 250, 250 },
			new float[] { 400, 462 }).withArrows(2, 2));
		if (disp) {
			// With disp, the labels carry the ids fp and fc, which findProperty accepts only in
			// display mode.
			chd.add(new TextLabel("fp", 375, 410, ">fp", 2));
			chd.add(new TextLabel("fc", 250, 485, ">fboost", 2));
		} else {
			chd.add(new TextLabel(375, 410, "fp", 2));
			chd.add(new TextLabel(250, 485, "fboost", 2));
		}
		chd.add(new TextLabel("cf", 250, 375, 2));
		chd.add(new TextLabel("pf", 375, 375, 2));
		chd.add(new TextLabel("A", 250, 350, 2));
		return chd;
	}

	/**
	 * Return a typical value for the frequency of the component: the pole frequency Fp.
	 */
	@Override
	public final double getScale() {
		return this.computeFp();
	}

	@Override
	public String[] getNames() {
		return DefaultSeries.defaultUnits(this);
	}

	@Override
	public int getCount() {
		return DefaultSeries.defaultCount(this);
	}

	@Override
	public final void computeAll(double[] e12s, double[] e24s, double[] e96s) {
		// Only C1 is recomputed; the resistors keep their current values, and the E12 and E96
		// lists are not used.
		this.recalcC1(e24s);
	}

	@Override
	public final void setValue(String id, double val) throws CalcException {
		// Every id, including A, fp and fc, must be strictly positive. An id that no case matches
		// passes the check and changes nothing.
		if (val <= 0.0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));

		double fc;
		switch (id) {
		case "Rfb1":
			// Unlike setSweep, a resistor change here leaves C1 as it is, so Fp and A shift with
			// the new divider.
			this.rfb1Set = val;
			this.rfb1 = val;
			break;
		case "Rfb2":
			this.rfb2Set = val;
			this.rfb2 = val;
			break;
		case "C1":
			this.c1Cap = val;
			this.c1Freq = val;
			break;
		case "fp":
			// Inverts computeFp to size C1 for the requested Fp, and stores the unrounded value in
			// both slots. Example: 1.125 Hz gives about 87.9 nF with the defaults.
			this.c1Cap = this.c1Freq = this.transconductance
					* this.rfb2
					/ (2 * Math.PI * val * (this.rfb2 + this.rfb1));
			break;
		case "A":
			// The new gain is stored, and C1 is resized for the current freqBoost.
			this.gain = val;
			this.c1Cap = this.c1Freq = this.transconductance
					* this.rfb2
					/ (2 * Math.PI * this.freqBoost * val * (this.rfb1 + this.rfb2));
			break;
		case "U1":
			// C1 is kept, so Fp and A scale in proportion to the new transconductance.
			this.transconductance = val;
			break;
		case "fc":
			fc = val;
			// C1 is sized from the new frequency and the stored gain before freqBoost is updated,
			// which keeps A at the stored gain.
			this.c1Cap = this.c1Freq = (this.transconductance * this.rfb2)
					/ (2 * Math.PI * fc * this.gain * (this.rfb2 + this.rfb1));
			this.freqBoost = fc;
			break;
		}
	}

	@Override
	public final void setSweep(String id, double val, double[] e12s, double[] e24s, double[] e96s)
			throws CalcException {
		if (val <= 0.0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));

		// A resistor sweep resizes C1 from the E24 list so the target Fp holds. A C1 sweep is
		// refused, and any other id is accepted without recomputing.
		boolean changed = true;
		switch (id) {
		case "Rfb1":
			this.rfb1Set = val;
			this.rfb1 = val;
			break;
		case "Rfb2":
			this.rfb2Set = val;
			this.rfb2 = val;
			break;
		case "C1":
			throw new CalcException(TheApp.formatString(R.string.SchExNotSupported));
		default:
			changed = false;
			break;
		}
		if (changed)
			this.recalcC1(e24s);
	}

	/**
	 * Return the label of the single curve, Fp.
	 */
	@Override
	public final String[] getLabels(int num) {
		String[] labels = { "Fp" };
		return labels;
	}

	@Override
	public final Complex[] getSamples(int side, double[] fs, Complex[] out) {
		// Reciprocal of Fp, scaling each frequency
		final double oterm = 2 * Math.PI * this.c1Freq * (this.rfb1 + this.rfb2)
				/ (this.transconductance * this.rfb2);
		// out must hold at least fs.length entries; it is filled in place and returned, and side
		// is not used.
		for (int i = 0, i2 = fs.length; i < i2; i++)
			out[i] = new Complex(-1, 0).divide(0, fs[i] * oterm);
		return out;
	}

	@Override
	public final void sweepAll(double[] e12s, double[] e24s, double[] e96s) {
		// C1 is rounded to E24 and the resistors to E12, each from its exact or entered value.
		this.c1Freq = ESeries.roundToNearest(this.c1Cap, e24s);
		this.rfb1 = ESeries.roundToNearest(this.rfb1Set, e12s);
		this.rfb2 = ESeries.roundToNearest(this.rfb2Set, e12s);
	}

	@Override
	public final void loadProperties(ParamMap props) throws CalcException {
		this.freqBoost = props.getDouble("F");
		// The gain comes from GainDb; the Gain entry is kept in step only through mapValues.
		this.gain = UnitFormatter.dbVoltageRatio(props.getDouble("GainDb"));
		// The input is scaled by 1e-6, so the default T = 100 becomes 1e-4 A/V.
		this.transconductance = props.getDouble("T") * 1e-6;
	}

	@Override
	public final Map mapValues(Object updType, Object val) {
		// Editing one gain field returns the other field's text: Gain 0.05623 maps to about -25
		// dB. A zero, negative or unparseable gain blanks GainDb.
		if (updType.equals("Gain")) {
			final HashMap m = new HashMap(1);
			double gn = -1.0;
			try {
				gn = UnitFormatter.parseValue(val.toString());
			} catch (final NumberFormatException numberFormatException) {
				// Leave gn <= 0
			}
			if (gn > 0)
				m.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gn)));
			else
				m.put("GainDb", "");
			return m;

		}
		if (updType.equals("GainDb")) {
			final HashMap m = new HashMap(1);
			try {
				// Any parseable dB value converts, including negative ones; only a parse failure
				// blanks Gain.
				final double gdb = UnitFormatter.parseValue(val.toString());
				m.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(gdb)));
			} catch (final NumberFormatException numberFormatException) {
				// Leave Gain undetermined
				m.put("Gain", "");
			}
			return m;
		}
		// Other update types produce no linked changes.
		return null;

	}

	@Override
	public boolean isVisible(int num) {
		return DefaultSeries.defaultVisible(this, num);
	}
}
