/*
 * Models an improved Howland current pump: it derives resistor values from a requested
 * transconductance, either exactly or by searching an E-series table, and then estimates the
 * output impedance from resistor tolerance, op-amp open-loop gain and gain-bandwidth.
 * loadProperties sets gain and frequency. computeAll then fills the nominal (Ohms) and actual
 * (Sub) resistor fields, openLoopGain and gbw. setSweep edits one value and rescales the others,
 * and sweepAll rounds the nominal values to a series. The listing methods read these shared fields
 * through the helper formulas to report G, RoT, RoA, Co and Zo, and to draw the schematic.
 */
package amplifier;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.ArrayList;

/** Howland Current Source Model (Improved Howland Pump). */
final class HowlandCurrentSource extends CircuitElement {

	/**
	 * Transconductance target in siemens. loadProperties stores the Gain input divided by 1000, so
	 * an input of 1 gives 0.001 S.
	 */
	private double gain       = 0.0;	///< User-defined value of G.
	/**
	 * computeAll and the GBW and Aol cases of setSweep keep gbw equal to openLoopGain times this
	 * frequency.
	 */
	private double frequency  = 0.0;	///< User-defined frequency for estimating the output impedance.
	private double gbw        = 0.0;	///< User-defined value of f_GBW.
	/**
	 * Percent, not a fraction: tolerantResistance divides it by 100, and setSweep rejects values
	 * above 5.
	 */
	private double rtol       = 0.01;	///< User-defined resistor tolerance (percentage).
	private double openLoopGain = 0.0;	///< Actual open-loop gain.

	/// Nominal values for R1, R2.1, R2.2, R3, R4, R5.
	private double r1Ohms = -1.0, r2aOhms = -1.0, r2bOhms = -1.0, r3Ohms = -1.0, r4Ohms = -1.0, r5Ohms = -1.0;

	/// Actual values for R1, R2.1, R2.2, R3, R4, R5.
	private double r1Sub  = -1.0, r2aSub  = -1.0,  r2bSub = -1.0,  r3Sub  = -1.0, r4Sub  = -1.0, r5Sub  = -1.0;

	// Auxiliary calculation methods.
	private double transconductance() { return ((r5Sub + r3Sub) / (r4Sub * r3Sub)); }
	/**
	 * Output capacitance caused by finite GBW. tmp is R3 in parallel with the series pair R4+R5.
	 * With the default set R1=R4=2k, R5=R2.1=R2.2=R3=1k this gives tmp = 3000*1000/4000 = 750
	 * ohms.
	 */
	private double capacitance() {
		double tmp = (r4Sub + r5Sub) * r3Sub / ((r4Sub + r5Sub) + r3Sub);

		return ((r2aSub + r1Sub + r2bSub) / (gbw * (2.0 * Math.PI) * r1Sub * tmp));
	}
	/**
	 * Output resistance limited by open-loop gain: the same parallel tmp times the loop gain
	 * Aol*R1/(R1+R2.1+R2.2) plus one. For the default set and Aol near 488 this is
	 * 750*(488*2000/4000+1) ≈ 183750 ohms.
	 */
	private double outputResistance() {
		double tmp = (r4Sub + r5Sub) * r3Sub / ((r4Sub + r5Sub) + r3Sub);

		return (tmp * (openLoopGain * r1Sub / (r1Sub + r2aSub + r2bSub) + 1.0));
	}
	/**
	 * Output resistance limited by resistor mismatch. (rt-2)*rt+1 equals (1-rt)^2, so the divisor
	 * is 4rt/(1-rt)^2 times (R3+R5). At 1% and the default set this is 0.04/0.9801 ≈ 0.0408,
	 * giving 3000*1000/(0.0408*2000) ≈ 36750 ohms.
	 */
	private double tolerantResistance() {
		double rt = rtol / 100.0;

		return ((r4Sub + r5Sub) * r3Sub / (4.0 * rt / ((rt - 2.0) * rt + 1.0) * (r3Sub + r5Sub)));
	}

	/**
	 * Creates an element.
	 * @param symNumb number for the element symbol.
	 */
	HowlandCurrentSource(int symNumb) {
		// Registers the Gain and Freq inputs under the same keys that loadProperties reads back.
		super(CurrentSourceType.ImprovedHowlandCurrentPump, symNumb);

		final var properties = getPropertySet();
		properties.put("Gain", new Message(3, R.string.CurrSrcInGain, "1", 0.001, 1.0E8));
		properties.put("Freq", new Message(3, R.string.AmpInFreq,     "10k",  1.0, 1.0E9));
	}

	/**
	 * Creates circuit layout.
	 * @return the list of graphical elements.
	 */
	static ArrayList buildLayout() {
		// Shared schematic that listChildren extends, so shape labels such as R1, R2.1 and U1
		// match the names findProperty accepts.
		final var shapes = new ArrayList(20);

		shapes.add(new CompositeShape(200.0f,  50.0f, Shape.opAmp, "U1",   40.0f, -10.0f,  40.0f, -100.0f));	// Main op-amp symbol.
		shapes.add(new CompositeShape( 75.0f,  150.0f, Shape.resistorHorizontal, "R1",   0.0f, 20.0f, 0.0f, -35.0f));	// R1 symbol.
		shapes.add(new CompositeShape(175.0f,  150.0f, Shape.resistorHorizontal, "R2.1", 0.0f, 20.0f, 0.0f, -35.0f));	// R2.1 symbol.
		shapes.add(new CompositeShape(275.0f,  150.0f, Shape.resistorHorizontal, "R2.2", 0.0f, 20.0f, 0.0f, -35.0f));	// R2.2 symbol.
		shapes.add(new CompositeShape(375.0f,  150.0f, Shape.resistorHorizontal, "R3",   0.0f, 20.0f, 0.0f, -35.0f));	// R3 symbol.
		shapes.add(new CompositeShape( 75.0f, -150.0f, Shape.resistorHorizontal, "R4",   0.0f, 20.0f, 0.0f, -35.0f));	// R4 symbol.
		shapes.add(new CompositeShape(175.0f, -150.0f, Shape.resistorHorizontal, "R5",   0.0f, 20.0f, 0.0f, -35.0f));	// R5 symbol.
		// Wires.
		shapes.add(new Line(new float[] {  0.0f, 50.0f}, new float[] {150.0f, 150.0f}));	// Op-Amp '-' input.
		shapes.add(new Line(new float[] {  0.0f, 50.0f}, new float[] {-150.0f,  -150.0f}));	// Op-Amp '+' input.
		shapes.add(new Line(new float[] { 150.0f, 150.0f}, new float[] { 25.0f,  150.0f}));
		shapes.add(new Line(new float[] { 150.0f, 150.0f}, new float[] {-25.0f, -150.0f}));
		shapes.add(new Line(new float[] { 350.0f, 350.0f}, new float[] {  0.0f, 150.0f}));
		shapes.add(new Line(new float[] { 250.0f, 450.0f, 450.0f, 500.0f}, new float[] {-150.0f, -150.0f, 150.0f, 150.0f}));
		shapes.add(new Junction(150.0f, 150.0f));
		shapes.add(new Junction(150.0f,-150.0f));
		shapes.add(new Junction(350.0f, 150.0f));
		shapes.add(new Junction(450.0f, 150.0f));
		// Text.
		shapes.add(new TextLabel( 10.0f,  160.0f, "\u2212"));	// Op-amp '-' input.
		shapes.add(new TextLabel( 10.0f, -140.0f, "+"));	// Op-amp '+' input.

		return shapes;
	}

	/**
	 * Resolves one schematic label to its component. Resistor entries carry both nominal and
	 * actual values, and any unknown name yields null. U1 details are attached only when simple is
	 * false.
	 */
	@Override
	public final Component findProperty(String property, boolean simple) {
		Component comp;

		switch (property) {
			case "R1":   comp = new Component(this, property, 1,    r1Ohms, r1Sub);	break;	// R1 symbol.
			case "R2.1": comp = new Component(this, property, 1,   r2aOhms, r2aSub);	break;	// R2.1 symbol.
			case "R2.2": comp = new Component(this, property, 1,   r2bOhms, r2bSub);	break;	// R2.2 symbol.
			case "R3":   comp = new Component(this, property, 1,    r3Ohms, r3Sub);	break;	// R3 symbol.
			case "R4":   comp = new Component(this, property, 1,    r4Ohms, r4Sub);	break;	// R4 symbol.
			case "R5":   comp = new Component(this, property, 1,    r5Ohms, r5Sub);	break;	// R5 symbol.

			case "U1":               // OA symbol.
				comp = new Component(this, property, 47, TheApp.loadString(R.string.LblOA));
				if (!simple) {
					comp.addDetail(TheApp.loadString(R.string.ICMinGainDC), UnitFormatter.formatScientific(UnitFormatter.voltageToDb(openLoopGain)))
					    .addDetail(TheApp.loadString(R.string.ICMinGBW),    UnitFormatter.formatHertz        (gbw));
				}
				break;

			case "Aol":              // Open-loop gain.
				comp = new Component(this, property, -26, openLoopGain, openLoopGain);
				break;

			case "GBW":              // Gain bandwidth.
				comp = new Component(this, property, -18, gbw, gbw);
				break;

			case "Rtol":             // Resistance tolerance.
				comp = new Component(this, property, -23, rtol, rtol);
				break;

			default: comp = null;
		}

		return comp;
	}

	/**
	 * Recomputes every derived figure from the current fields on each call, so it reflects the
	 * latest computeAll, setSweep or sweepAll. Keys such as RoT, RoA, Co and Zo match the row
	 * labels drawn by listChildren.
	 */
	@Override
	public final ArrayList listProperties(boolean simple) {
		final var list = new ArrayList(12);
		Component cp;

		// Resistors R1 - R5 go as they are:
		list.add(new Component(this, "R1",   1, r1Ohms, r1Sub));
		list.add(new Component(this, "R2.1", 1, r2aOhms, r2aSub));
		list.add(new Component(this, "R2.2", 1, r2bOhms, r2bSub));
		list.add(new Component(this, "R3",   1, r3Ohms, r3Sub));
		list.add(new Component(this, "R4",   1, r4Ohms, r4Sub));
		list.add(new Component(this, "R5",   1, r5Ohms, r5Sub));

		// U1 goes following:
		cp = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
		if (!simple) {
			cp.addDetail(TheApp.loadString(R.string.ICMinGainDC), UnitFormatter.formatScientific(UnitFormatter.voltageToDb(openLoopGain)))
			  .addDetail(TheApp.loadString(R.string.ICMinGBW),    UnitFormatter.formatHertz        (gbw));
		}
		list.add(cp);

		// R2 is reported as the sum of the actual R2.1 and R2.2 values.
		list.add(new Component(this, "R2", -49, "R2 = " + UnitFormatter.formatResistance(r2aSub + r2bSub)));

		// Main parameters of the prototype: G, Co, Ro
		final double g  = transconductance();
		final double co = capacitance();
		// Reactance of Co at the user frequency. Substituting capacitance gives
		// gbw*R1*tmp/(f*(R1+R2.1+R2.2)). Since gbw = Aol*f, this is Aol*R1*tmp/(R1+R2.1+R2.2),
		// about 488*2000*750/4000 ≈ 183000 ohms for the defaults.
		final double ro = 1.0 / ((2.0 * Math.PI) * frequency * co);
		final double rt = tolerantResistance();
		final double ra = outputResistance();

		list.add(new Component(this, "G", -49, TheApp.formatString(R.string.CurrSrcGainTmAV1, UnitFormatter.formatSiemens(g))));

		// The output resistance of the prototype is a parallel interconnection of rt, ra and ro.
		final double rp = 1.0 / (1.0 / rt + 1.0 / ra + 1.0 / ro);

		list.add(new Component(this, "Rtol", -49, TheApp.formatString(R.string.CurrSrcSchInTol1,  UnitFormatter.formatPercentPlain(rtol))));
		list.add(new Component(this, "RoT",  -49, TheApp.formatString(R.string.CurrSrcRoM1, UnitFormatter.formatResistance(rt))));
		list.add(new Component(this, "Aol",  -49, openLoopGain, openLoopGain,
								         TheApp.formatString(R.string.CurrSrcSchInAol2, UnitFormatter.formatDb(UnitFormatter.voltageToDb(openLoopGain)),
								                  UnitFormatter.formatScientific(openLoopGain))));
		list.add(new Component(this, "RoA",  -49, TheApp.formatString(R.string.CurrSrcRoA1, UnitFormatter.formatResistance(ra))));
		list.add(new Component(this, "GBW",  -49, gbw, gbw, TheApp.formatString(R.string.CurrSrcSchInGbw1, UnitFormatter.formatHertz(gbw))));
		list.add(new Component(this, "Co",   -49, TheApp.formatString(R.string.CurrSrcCout2, UnitFormatter.formatFarad(co),
								         UnitFormatter.formatResistance(ro), UnitFormatter.formatHertz(frequency))));
		// Zo carries rp as its value, and its text lists all three branches next to the parallel
		// result.
		list.add(new Component(this, "Zo",   -49, rp, rp, 
				                         TheApp.formatString(R.string.CurrSrcZo4, UnitFormatter.formatResistance(rt),
				                         UnitFormatter.formatResistance(ra), UnitFormatter.formatResistance(ro), UnitFormatter.formatResistance(rp))));

		return list;
	}

	// Member of CircuitElement
	@Override
	public final ArrayList listElements(boolean simple) {
		// Short summary of what listProperties shows: transconductance and output impedance
		// always, and open-loop gain and GBW only when simple is false.
		final var list = new ArrayList(8);

		// Transconductance:
		final double g = transconductance();
		list.add(new StringPair(TheApp.loadString(R.string.CurrSrcTransconductance), UnitFormatter.formatSiemens(g)));

		if (!simple) {
			// Open-loop gain:
			list.add(new StringPair(TheApp.loadString(R.string.AmpAol), UnitFormatter.formatDb(UnitFormatter.voltageToDb(openLoopGain))));

			// Gain bandwidth:
			list.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gbw)));
		}

		// Output impedance:
		final double co = capacitance();
		final double ro = 1.0 / ((2.0 * Math.PI) * frequency * co);
		final double rt = tolerantResistance();
		final double ra = outputResistance();
		// In a parallel combination the smallest branch dominates. With computeAll defaults (rt ≈
		// 36750, ra ≈ 183750, ro ≈ 183000) the result is about 26200 ohms.
		final double rp = 1.0 / (1.0 / rt + 1.0 / ra + 1.0 / ro);

		list.add(new StringPair(TheApp.loadString(R.string.CurrSrcZo), UnitFormatter.formatResistance(rp)));

		return list;
	}

	@Override
	public final ArrayList listChildren(boolean extended) {
		// Starts from buildLayout, then adds the R2 and G labels and a framed box whose row labels
		// are the listProperties keys Zo through Rtol.
		final var list = buildLayout();

		list.add(new TextLabel("R2",   200.0f,    90.0f));
		list.add(new TextLabel("G",    100.0f,  -225.0f));

		list.add(new Line(Shape.colorTertiary, 0.1f, new float[] {  10.0f,  10.0f, 490.0f, 490.0f,  10.0f},
									     new float[] {190.0f, 375.0f, 375.0f, 190.0f, 190.0f}));
		list.add(new TextLabel("Zo",   20.0f,   200.0f));
		list.add(new TextLabel("Co",   20.0f,   225.0f));
		list.add(new TextLabel("GBW",  20.0f,   250.0f));
		list.add(new TextLabel("RoA",  20.0f,   275.0f));
		list.add(new TextLabel("Aol",  20.0f,   300.0f));
		list.add(new TextLabel("RoT",  20.0f,   325.0f));
		list.add(new TextLabel("Rtol", 20.0f,   350.0f));

		return list;
	}

	/**
	 * With series null, resistors follow directly from the gain: R1=R4=2/gain, R5=R2.1=1k, and
	 * R3=R2.2=1k/(gain*R1-1). Since gain*R1 is 2, R3 is always 1k. For 0.001 S, transconductance
	 * gives (1000+1000)/(2000*1000) = 0.001 S. Otherwise an E-series search picks R4, R3 and R5.
	 */
	@Override
	public final void computeAll(double[] series, double[] auxValues1, double[] auxValues2) {
		if (series == null) {
			// Default resistor values, then open-loop gain and gain-bandwidth:
			r1Ohms = r1Sub = 2.0 / gain;
			r4Ohms = r4Sub = r1Ohms;
			r5Ohms = r5Sub = r2aOhms = r2aSub = 1.0E3;
			r3Ohms = r3Sub = r2bOhms = r2bSub = r5Ohms / (gain * r1Ohms - 1.0);

			final double rt = 5.0 * tolerantResistance();

			// Aol is chosen so that outputResistance equals rt, which is five times the mismatch
			// resistance: substituting it gives ra = tmp*rt*(1/R3+1/(R4+R5)) = rt. The defaults
			// give Aol ≈ 2.928e12/6e9 ≈ 488 and gbw ≈ 4.88 MHz at 10 kHz.
			openLoopGain = ((r2bSub + r1Sub + r2aSub) * ((rt - r3Sub) * (r4Sub + r5Sub) + (rt * r3Sub))) / (r1Sub * r3Sub * (r4Sub + r5Sub));
			gbw = openLoopGain * frequency;
		} else {
			// Search the E-series for the R4 and R3 values that give the closest gain:
			final var vit = ESeries.ceilingIterator(1.0E3, series);
			// The outer loop walks R4 candidates from vit and the inner loop walks R3 candidates
			// from rit. rit.reset after each inner pass restarts R3 for the next R4.
			final var rit =  new ESeries.ValueIterator(vit);

			final double[] neigh = new double[2];
			double errMin = Double.MAX_VALUE, devMin = errMin;

			do {
				final double r4Val = vit.current(), gainR4 = gain * r4Val;

				do {
					final double r3Val = rit.current();
					// Solving (R3+R5)/(R4*R3) = gain for R5 gives R3*(gain*R4-1). This is positive
					// only when gain*R4 > 1, so lower R4 candidates are skipped.
					final double r5Val = r3Val * gainR4 - r3Val;

					if (r5Val > 0.0) {
						// Collect neighbouring values for R5.
						int ngb = ESeries.roundToNearestPair(r5Val, series, neigh);

						do {
							// roundToNearestPair returns how many neighbours it stored, and --ngb
							// consumes them from the last index down to 0.
							final double r5Near = neigh[--ngb];

							// Relative transconductance error using the rounded R5. For example,
							// R3=1k, R4=2k, R5=1k and gain 0.001 give 2000/2e6/0.001-1 = 0.
							final double err = Math.abs((r3Val + r5Near) / (r4Val * r3Val) / gain - 1.0);

							// Lower error always wins. At equal error, the candidate whose R5 lies
							// closer to R3 or R4 wins. r5Ohms keeps the exact R5 and r5Sub the
							// series neighbour.
							if (err <= errMin) {
								final double devR3 = Math.abs(r5Near / r3Val - 1.0);
								final double devR4 = Math.abs(r5Near / r4Val - 1.0);
								final double dev = Math.min(devR3, devR4);
								if (err < errMin || dev < devMin) {
									r4Ohms = r4Val;
									r3Ohms = r3Val; r5Ohms = r5Val;
									r5Sub  = r5Near;
									errMin = err; devMin = dev;
								}
							}
						} while (ngb > 0);
					}
				} while (rit.hasNext());

				rit.reset();
			} while (vit.hasNext());

			// Mirrors the bridge: R1 takes R4, R2.1 takes R5 and R2.2 takes R3, so both halves
			// share the same ratios.
			r1Ohms = r1Sub = r4Sub = r4Ohms;
			r3Sub = r2bSub = r2bOhms = r3Ohms;
			r2aOhms = r5Ohms;
			r2aSub = r5Sub;

			// Same open-loop gain rule as the series-null branch, now applied to the chosen series
			// values.
			final double rt = 5.0 * tolerantResistance();

			openLoopGain = ((r2bSub + r1Sub + r2aSub) * ((rt - r3Sub) * (r4Sub + r5Sub) + (rt * r3Sub))) / (r1Sub * r3Sub * (r4Sub + r5Sub));
			gbw = openLoopGain * frequency;
		}
	}

	/**
	 * Direct edits are refused; values change only through setSweep.
	 */
	@Override
	public final void setValue(String properName, double value) throws CalcException { throw new CalcException(TheApp.loadString(R.string.SchExNotSupported)); }

	/**
	 * Non-positive values are rejected. Each resistor case keeps R1:R2.1:R2.2 in proportion to
	 * R4:R5:R3. For example, R1=4000 with R4=2000 gives ratio 0.5, so R2.1 and R2.2 become twice
	 * R5 and R3. An unmatched name changes nothing.
	 */
	@Override
	public final void setSweep(String properName, double value, double[] series, double[] auxValues1, double[] auxValues2) throws CalcException {

		if (value <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, properName));

		switch (properName) {
			case "R1": {             // R1 symbol
				r1Ohms = r1Sub = value;
				final double ratio = r4Ohms / value;
				r2aOhms = r5Ohms / ratio; r2aSub = r5Sub / ratio;
				r2bOhms = r3Ohms / ratio; r2bSub = r3Sub / ratio;
				break;
			}

			case "R2.1": {           // R2.1 symbol
				r2aOhms = r2aSub = value;
				final double ratio = r5Ohms / value;
				r1Ohms = r4Ohms / ratio; r1Sub = r4Sub / ratio;
				r2bOhms = r3Ohms / ratio; r2bSub = r3Sub / ratio;
				break;
			}

			case "R2.2": {           // R2.2 symbol
				r2bOhms = r2bSub = value;
				final double ratio = r3Ohms / value;
				r1Ohms = r4Ohms / ratio; r1Sub = r4Sub / ratio;
				r2aOhms = r5Ohms / ratio; r2aSub = r5Sub / ratio;
				break;
			}

			case "R3": {             // R3 symbol
				r3Ohms = r3Sub = value;
				// R3 enters the gain equation, so R5 is recomputed as R3*(gain*R4-1) and rounded.
				// The ratio uses R2.2, which stays unchanged, and R1 and R2.1 are scaled from it.
				r5Ohms = gain * r3Ohms * r4Sub - r3Ohms; r5Sub = ESeries.roundToNearest(r5Ohms, series);
				final double ratio = value / r2bOhms;
				r1Ohms = r4Ohms / ratio; r1Sub = r4Sub / ratio;
				r2aOhms = r5Ohms / ratio; r2aSub = r5Sub / ratio;
				break;
			}

			case "R4": {             // R4 symbol
				// R4 fixes R1 too. Only R3 and R5 are searched again for the new R4.
				// R5 = R3 * (gain * R4 - 1) is positive only for R4 above 1/gain.
				if (gain * value <= 1.0) throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(1.0 / gain)));
				r1Ohms = r1Sub = r4Ohms = r4Sub = value;
				final double gainR4 = gain * value;

				final var vit = ESeries.ceilingIterator(1.0E3, series);
				final double[] neigh = new double[2];
				double errMin = Double.MAX_VALUE, devMin = errMin;

				do {
					// Only R3 is searched here; R4 is set, and R5 follows from the gain equation
					// as in computeAll.
					final double r3Val = vit.current(), r5Val = r3Val * gainR4 - r3Val;

					// Collect neighbouring values for R5.
					int ngb = ESeries.roundToNearestPair(r5Val, series, neigh);

					// Iterate over neighbouring values:
					do {
						final double r5Near = neigh[--ngb];
						final double err = Math.abs((r3Val + r5Near) / (value * r3Val) / gain - 1.0);
						final double devR3 = Math.abs(r5Near / r3Val - 1.0);
						final double devR4 = Math.abs(r5Near / r4Sub - 1.0);
						final double dev = Math.min(devR3, devR4);

						// As in computeAll, a lower deviation only breaks ties between equal errors.
						if (err < errMin || (err == errMin && dev < devMin)) {
							r3Ohms = r3Val;
							r5Ohms = r5Val; r5Sub = r5Near;
							errMin = err; devMin = dev;
						}
					} while (ngb > 0);
				} while (vit.hasNext());

				// Same bridge mirroring as computeAll: R2.2 takes R3 and R2.1 takes R5.
				r3Sub = r2bOhms = r2bSub = r3Ohms;
				r2aOhms = r5Ohms; r2aSub = r5Sub;
				break;
			}

			case "R5": {             // R5 symbol
				r5Ohms = r5Sub = value;
				// With R5 given, the gain equation yields R3 = R5/(gain*R4-1), rounded to the
				// series. R2.1 stays, and value/R2.1 rescales R2.2 and R1.
				r3Ohms = r5Ohms / (gain * r4Sub - 1.0); r3Sub = ESeries.roundToNearest(r3Ohms, series);
				final double ratio = value / r2aOhms;
				r2bOhms = r3Ohms / ratio; r2bSub = r3Sub / ratio;
				r1Ohms = r4Ohms / ratio; r1Sub = r4Sub / ratio;
				break;
			}

			case "Rtol":             // Resistance tolerance
				if (value > 5.0) throw new CalcException(TheApp.formatString(R.string.SchExValTooBig2, properName, UnitFormatter.formatPercentPlain(value)));
				rtol = value;
				break;

			case "GBW":              // Gain bandwidth
				// A GBW below the frequency would make Aol less than 1. Aol is then derived as
				// gbw/frequency so the pair stays consistent.
				if (value < frequency) throw new CalcException(TheApp.formatString(R.string.SchExValTooLow2, properName, UnitFormatter.formatHertz(value)));
				gbw = value;
				openLoopGain = gbw / frequency;
				break;

			case "Aol":              // Open-loop gain
				// Inverse of the GBW case: gbw follows as Aol times frequency.
				openLoopGain = value;
				gbw = openLoopGain * frequency;
				break;
		}
	}

	/**
	 * Round resistor values to actual values.
	 * @param series value table of the E-series.
	 */
	@Override
	public final void sweepAll(double[] series, double[] auxValues1, double[] auxValues2) {
		// Only the Sub fields change; the nominal values and openLoopGain are left as they were,
		// so the listings show nominal and rounded values side by side.
		r1Sub = ESeries.roundToNearest(r1Ohms,  series);
		r2aSub = ESeries.roundToNearest(r2aOhms, series);
		r2bSub = ESeries.roundToNearest(r2bOhms, series);
		r3Sub = ESeries.roundToNearest(r3Ohms,  series);
		r4Sub = ESeries.roundToNearest(r4Ohms,  series);
		r5Sub = ESeries.roundToNearest(r5Ohms,  series);
	}

	@Override
	public final void loadProperties(ParamMap args) throws CalcException {
		// The Gain input divided by 1000 gives siemens; the default 1 becomes 0.001 S, for which
		// computeAll sets R1 to 2000 ohms. Freq falls back to 10 kHz, and gbw starts at 100 times
		// it until computeAll replaces it.
		gain = args.getDouble("Gain") / 1.0E3;
		frequency = args.getDoubleOr("Freq", 10.0E3);
		gbw = 100.0 * frequency;
	}

}
