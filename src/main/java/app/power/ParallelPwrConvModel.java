/*
 * Sizes the feedback and current-sense network of a converter pair whose output voltage falls with
 * load. From the unloaded and full-load voltages, the feedback voltage, the output current and the
 * sense gain, it picks R1–R5 and C1 and reports the voltages that result. loadProperties stores
 * and checks the inputs, and computeAll reads them, so computeAll sees zeros until loadProperties
 * has run. computeAll sets every part from fixed starting values, setSweep pins one part and
 * derives the others from it again, and sweepAll rounds them all anew. The tuning path
 * (getOutputs, runSweep, evaluate, combine, simulate) searches R2/R1 pairs for the target voltage.
 */
package app.power;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Parallel power converter with load current sensing.
 */
final class ParallelPwrConvModel extends CircuitElement implements Mapping, Solver
{
    /**
     * Used in every cutoff relation of the form f = 1/(2π·R4·C1) and in the same relation solved
     * for R4 or C1.
     */
    private static final double TWO_PI = 2d * Math.PI;

    // Input parameters
    private double targetVout;		// unloaded output voltage
    private double loadVoltage;		// output voltage under full load
    private double feedbackVoltage;	// reference feedback voltage Vfb
    private double outputCurrent;	// output current (Iout)

    // Current sense amplifier gain
    private double senseGain;
    
    // State variables
    private double lpfCutoff;		// low-pass filter cutoff frequency
    /**
     * Each part has an Ideal value, the exact result of a formula, and a Standard value, which is
     * either rounded with ESeries.roundToNearest or typed by the user. The constructor sets both
     * to -1 until a compute or setter call fills them. Most formulas read the Standard fields, so
     * rounding one part feeds into the parts derived after it.
     */
    private double r1Ideal, r2Ideal;	// feedback divider
    private double r3Ideal, r4Ideal;	// series resistors, R4 with C1 forms the low-pass filter
    private double r1Standard, r2Standard, r3Standard, r4Standard;
    private double r5Ideal, r5Standard;	// current sense resistor
    private double c1Ideal, c1Standard;	// lowpass filter 

    // Initialize from application constructor
    ParallelPwrConvModel(int id)
    {
	super(PowerTopology.ParallelPwrConv, id);
        // All inputs start at zero and are replaced by loadProperties; the cutoff starts at 150
        // Hz, the same value computeAll resets it to.
        this.targetVout = this.loadVoltage = this.feedbackVoltage = this.outputCurrent = this.senseGain = 0d;
        this.lpfCutoff = 150d;

        // Initialize resistor ladder
        this.r1Ideal = this.r2Ideal = this.r3Ideal = this.r4Ideal = this.r5Ideal = -1d;
        this.c1Ideal = -1d;
        
        this.r1Standard = this.r2Standard = this.r3Standard = this.r4Standard = this.r5Standard = -1d;
        this.c1Standard = -1d;
        
        // Input parameters
        AbstractMap<String,Message> map = this.getPropertySet();
        // The keys here must match the names loadProperties reads back with getDouble; the quoted
        // string is each entry's default text.
        map.put("Out", new Message(3, R.string.PwrInVoutUnload, "12.25", 1d/100d, 10000d)); 	// unload voltage
        map.put("Load", new Message(3, R.string.PwrInVoutLoad, "11.75", 1d/100d, 10000d)); 	// full-load voltage
        map.put("Iout", new Message(3, R.string.PwrInIout, "20", 1d/10d, 200d)); 	// Output current
        map.put("FB", new Message(3, R.string.DCDCInVfb, "0.8", 1d/100d, 500d));  // feedback voltage 
        map.put("Gain", new Message(3, R.string.PwrInCurrSenseGain, "50", 1d, 10000d));  // gain of first diff-amp
    }
    
    // Schematic shapes
    static ArrayList<Shape> createComponentList()
    {
	// Builds a new list on each call. Coordinates are multiples of deviceS (50). The upper channel
	// sits around U1, and U2, R1–R4, C1 and the grounds repeat it 6·deviceS lower under the same
	// designators.
	ArrayList<Shape> childShapes = new ArrayList<Shape>();

	float deviceS = 50f;

	// U1, U2
	childShapes.add(new CompositeShape(2f * deviceS, 3f * deviceS, Shape.converterBlock, "U1",
		20f, -20f, 10f, 2f * deviceS));

	childShapes.add(new CompositeShape(2f * deviceS, -3f * deviceS, Shape.converterBlock, "U2",
		20f, -20f, 10f, 2f * deviceS));

	// U3
	childShapes.add(new CompositeShape(12f * deviceS, 5f * deviceS, Shape.opAmpFlippedMirrored, "U3",
		-90f, -2f * 10f, -50f - 75f, -95f, 
		new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICGain), -10f, -50f, 9)}    ));

	// U4
	childShapes.add(new CompositeShape(12f * deviceS, 1.5f * deviceS, Shape.opAmpMirrored, "U4",
		-90f, -2f * 10f, -50f - 75f, -95f, 
		new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICGain), -10f, -50f, 9)})   );

	// R1
	childShapes.add(new CompositeShape(5f * deviceS, 5.5f * deviceS, Shape.resistorVertical, "R1",
		20f, 0f, 20f, -20f));
	childShapes.add(new CompositeShape(5f * deviceS, -0.5f * deviceS, Shape.resistorVertical, "R1",
		20f, 0f, 20f, -20f));

	// R2
	childShapes.add(
		new CompositeShape(5f * deviceS, 3.5f * deviceS, Shape.resistorVertical, "R2", 20f, -10f * 5f, 20f, -14f * 5f));
	childShapes.add(
		new CompositeShape(5f * deviceS, -2.5f * deviceS, Shape.resistorVertical, "R2", 20f, -10f * 5f, 20f, -14f * 5f));

	// R3
	childShapes.add(new CompositeShape(5.5f * deviceS, 4f * deviceS, Shape.resistorHorizontal, "R3", 0f, 20f, 0f, -35f));
	childShapes.add(new CompositeShape(5.5f * deviceS, -2f * deviceS, Shape.resistorHorizontal, "R3", 0f, 20f, 0f, -35f));

	// R4
	childShapes
		.add(new CompositeShape(7.5f * deviceS, 4f * deviceS, Shape.resistorHorizontal, "R4", 20f, 20f, 20f, -35f));
	childShapes
		.add(new CompositeShape(7.5f * deviceS, -2f * deviceS, Shape.resistorHorizontal, "R4", 20f, 20f, 20f, -35f));

	// R5
	childShapes.add(new CompositeShape(13.5f * deviceS, 4.5f * deviceS, Shape.resistorVertical, "R5", 20f, -10f, 20f, -30f, 
		    new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 20f, -50f)}  ));

	childShapes.add(new CompositeShape(13.5f * deviceS, 1f * deviceS, Shape.resistorVertical, "R5", 20f, -10f, 20f, -30f, 
		    new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 20f, -50f)}   ));

	// C1
	childShapes.add(new CompositeShape(7f * deviceS, 3f * deviceS, Shape.capacitorVertical, "C1", 10f, 0f, 10f, -40f));
	childShapes.add(new CompositeShape(7f * deviceS, -3f * deviceS, Shape.capacitorVertical, "C1", 10f, 0f, 10f, -40f));

	// Grounds
	childShapes.add(new CompositeShape(3f * deviceS, 2f * deviceS, Shape.ground));
	childShapes.add(new CompositeShape(3f * deviceS, -4f * deviceS, Shape.ground));
	childShapes.add(new CompositeShape(5f * deviceS, 2f * deviceS, Shape.ground));
	childShapes.add(new CompositeShape(5f * deviceS, -4f * deviceS, Shape.ground));
	childShapes.add(new CompositeShape(7f * deviceS, 2f * deviceS, Shape.ground));
	childShapes.add(new CompositeShape(7f * deviceS, -4f * deviceS, Shape.ground));

	// Wires

	childShapes.add(new Line(new float[] { 0f, 1f * deviceS, 1 * deviceS }, 
		new float[] { 6f * deviceS, 6f * deviceS, 0f * deviceS }));

	// The first array holds x and the second y coordinates, matched by index. This wire runs from
	// (250, 300) across to (675, 300), down to (675, 250) and in to (650, 225).
	childShapes.add(new Line(new float[] { 5f * deviceS, 13.5f * deviceS, 13.5f * deviceS, 13f * deviceS },
		new float[] { 6f * deviceS, 6f * deviceS, 5f * deviceS, 4.5f * deviceS }));

	childShapes.add(
		new Line(new float[] { 5f * deviceS, 8f * deviceS, 8f * deviceS, 13.5f * deviceS, 13.5f * deviceS, 13f * deviceS },
			new float[] { 0f * deviceS, 0f * deviceS, -1f * deviceS, -1f * deviceS, -0.5f * deviceS, 0f * deviceS })
		);

	childShapes.add(new Line(new float[] { 7f * deviceS, 7f * deviceS }, new float[] { 3.5f * deviceS, 4f * deviceS }));
	childShapes.add(
		new Line(new float[] { 7f * deviceS, 7f * deviceS }, new float[] { -2f * deviceS, -2.5f * deviceS }));

	childShapes.add(new Line(new float[] { 9f * deviceS, 9f * deviceS }, new float[] { 0.5f * deviceS, -2f * deviceS }));

	childShapes.add(new Line(new float[] { 13f * deviceS, 13.5f * deviceS, 13.5f * deviceS, 13f * deviceS },
		new float[] { 3.5f * deviceS, 3f * deviceS, 1.5f * deviceS, 1f * deviceS }));

	childShapes.add(new Line(new float[] { 13.5f * deviceS, 16f * deviceS }, new float[] { 2.5f * deviceS, 2.5f * deviceS }));

	// Junctions
	childShapes.add(new Junction(1f * deviceS, 6f * deviceS));

	childShapes.add(new Junction(5f * deviceS, 4f * deviceS));
	childShapes.add(new Junction(5f * deviceS, 6f * deviceS));
	childShapes.add(new Junction(5f * deviceS, 0f * deviceS));
	childShapes.add(new Junction(5f * deviceS, -2f * deviceS));

	childShapes.add(new Junction(7f * deviceS, 4f * deviceS));
	childShapes.add(new Junction(7f * deviceS, -2f * deviceS));

	childShapes.add(new Junction(13.5f * deviceS, 5f * deviceS));

	childShapes.add(new Junction(13.5f * deviceS, 3f * deviceS));
	childShapes.add(new Junction(13.5f * deviceS, 2.5f * deviceS));
	childShapes.add(new Junction(13.5f * deviceS, 1.5f * deviceS));
	childShapes.add(new Junction(13.5f * deviceS, -0.5f * deviceS));

	// Labels
	childShapes.add(new TextLabel("Vin", 0f * deviceS, 6f * deviceS + 0.2f * deviceS));

	// The label texts Vfb, Unload, Load, Io and LPF are the same designators that listProperties
	// reports values under.
	childShapes.add(new TextLabel("Vfb", 3.3f * deviceS, +2f * deviceS));
	childShapes.add(new TextLabel("Vfb", 3.3f * deviceS, -4f * deviceS));

	childShapes.add(new TextLabel("Unload", 13.7f * deviceS, 2.7f * deviceS));

	childShapes.add(new TextLabel("Load", 13.7f * deviceS, 2f * deviceS));

	childShapes.add(new TextLabel("Io", 13.7f * deviceS, 1.5f * deviceS));

	childShapes.add(new TextLabel("LPF", 2f * deviceS, -5.5f * deviceS));

	return childShapes;
    }

    /**
     * Unloaded output voltage from the rounded R1, R2 and R3, without R4. With Vfb 0.8 V, R1 141.7
     * kΩ, R2 10 kΩ and R3 999 kΩ, it gives 0.8·(14.17 + 1 + 0.142) ≈ 12.25 V.
     */
    private double calcUnloadVoltage()
    {
	// VOUT = VFB(R1/R2 + 1 + R1/R3)
	return this.feedbackVoltage * (this.r1Standard / this.r2Standard + 1d + this.r1Standard / this.r3Standard);
    }

    /**
     * Voltage lost at full load, Iout·gain·R5·R1/R3. With 20 A, gain 50, R5 3.53 mΩ, R1 141.7 kΩ
     * and R3 999 kΩ, the drop is 1000·0.00353·0.1418 ≈ 0.50 V.
     */
    private double calcLoadStepDrop()
    {
	// Assume full load
	return this.outputCurrent *  this.senseGain * this.r5Standard * this.r1Standard / r3Standard;
    }

    /**
     * Stores a typed value as both ideal and standard. No other part is recomputed, except the
     * cutoff frequency for R4 or C1. Zero and negative values are rejected, and an unknown
     * designator changes nothing.
     */
    @Override
    public final void setValue(final String designator, final double value) throws CalcException
    {
	// Check for invalid value
	if (value <= 0d)
	    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, designator));

	// Save value
	switch (designator)
	{
	    case "R1":
		this.r1Ideal = value;
		this.r1Standard = value;
		break;

	    case "R2":
		this.r2Ideal = value;
		this.r2Standard = value;
		break;
		
	    case "R3":
		this.r3Ideal = value;
		this.r3Standard = value;
		break;
		
	    case "R4":
		this.r4Ideal = value;
		this.r4Standard = value;
		// Uses the C1 already stored; with C1 1 µF and R4 1 kΩ, f = 1/(2π·1e-6·1000) ≈ 159 Hz.
		this.lpfCutoff = 1d / (this.c1Standard * TWO_PI * this.r4Standard);
		break;
		
	    case "R5":
		this.r5Ideal = value;
		this.r5Standard = value;
		break;
		
	    case "C1":
		this.c1Ideal = value;
		this.c1Standard = value;
		this.lpfCutoff = 1d / (TWO_PI * value * this.r4Standard);
		break;
	}
    }       

    /**
     * Wraps one stored part as a Component. Resistors, C1 and LPF get different numeric codes, LPF
     * carries its cutoff as both values, and any other designator yields null. The reference flag
     * does not change the result.
     */
    @Override
    public final Component findProperty(final String designator, final boolean reference)
    {
	Component fv;

	switch (designator)
	{
	    case "R1":
		fv = new Component(this, designator, 1, this.r1Ideal, this.r1Standard);
		break;

	    case "R2":
		fv = new Component(this, designator, 1, this.r2Ideal, this.r2Standard);
		break;
		
	    case "R3":
		fv = new Component(this, designator, 1, this.r3Ideal, this.r3Standard);
		break;

	    case "R4":
		fv = new Component(this, designator, 1, this.r4Ideal, this.r4Standard);
		break;
		
	    case "R5":
		fv = new Component(this, designator, 1, this.r5Ideal, this.r5Standard);
		break;
		
	    case "C1":
		fv = new Component(this, designator, 4, this.c1Ideal, this.c1Standard);
		break;

	    case "LPF":
		fv = new Component(this, designator, -18, this.lpfCutoff, this.lpfCutoff);
		break;

	    default:
		fv = null;
		break;
	}

	return fv;
    }

    /**
     * Relative error of the output an R1/R2 pair gives against the target. With k = Vout/Vfb the
     * result equals (1 + R1/R2 + R1/(R3+R4))/k − 1, so zero is an exact match and a positive value
     * means too high. For k = 15.3125 and a bracket sum of 15.47, the result is about +0.010, or
     * +1%.
     */
    @Override
    public final double combine(double r1total, double r2total)
    {
	return ((r1total / (this.r3Standard + this.r4Standard)) + (r1total /  r2total)  + 1d - (this.targetVout / this.feedbackVoltage)) / (this.targetVout / this.feedbackVoltage);
    }

    @Override
    public final Choice[] getOutputs()
    {
	Choice[] choices;

	// With a target at or below Vfb, the R1 formulas would give zero or less, so no choice is
	// offered. Otherwise one Choice tunes Vout, starting from the current R2 and listing R2, R1
	// and deviation columns.
	if (this.targetVout <= this.feedbackVoltage)
	    choices = null;
	else
	{
	    choices = new Choice[1];

	    choices[0] = new Choice(R.string.TuneLblVout, TheApp.loadString(R.string.TuneLblVout),
		TheApp.formatString(R.string.TuneTgtVout1, UnitFormatter.formatVolt(this.targetVout)), "R2", UnitFormatter.formatResistance(this.r2Standard),
		OhmUnit.values(), new String[] { "R2", "R1", TheApp.loadString(R.string.TuneHdrDev) });
	}

	return choices;
    }
    
    /**
     * Pins one part to a user value and derives the dependent parts again from the Standard
     * fields. Unlike setValue, the derived parts are rounded with the series in rs and cs.
     */
    @Override
    public final void setSweep(String designator, double value, double[] rs, double[] cs, double[] ms) throws CalcException
    {
	// Check for invalid values
	if (value <= 0d)
	    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, designator));
	
	// Save value
	switch (designator)
	{
	    case "C1":
		// R4 that gives the current cutoff with the new C1; 150 Hz and 1 µF need about 1061 Ω.
		double Rneeded = 1d/(TWO_PI * this.lpfCutoff * value );
		double SumOfSeriesR = this.r3Standard + this.r4Standard;
		// R4 may be at most one hundredth of R3+R4, and a smaller C1 needs a larger R4, so it is
		// rejected. With a 1 MΩ sum and 150 Hz the limit is 10 kΩ, reached at C1 ≈ 106 nF, the
		// value maxC reports.
		if (Rneeded > (SumOfSeriesR /100d ))
		{
		    double maxC = 100d/(TWO_PI * this.lpfCutoff * (this.r4Standard + this.r3Standard));
		    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
			    UnitFormatter.formatFaradNoSpace(maxC)));
		}
		
		this.c1Ideal = value;
		this.c1Standard = value;
		// R3 takes what R4 leaves of the old sum, so R3+R4 stays near the value the divider and R5
		// formulas were solved with.
		this.r4Ideal = Rneeded;
		this.r4Standard = ESeries.roundToNearest(this.r4Ideal, rs);
		this.r3Ideal = SumOfSeriesR - this.r4Standard;
		this.r3Standard = ESeries.roundToNearest(this.r3Ideal, rs);
		break;
		
	    case "R1":
		this.r1Ideal = value;
		this.r1Standard = value;
		
		SumOfSeriesR = this.r3Standard + this.r4Standard;
		// Solves R2 from Vout = Vfb(1 + R1/R2 + R1/Rs), where Rs = R3 + R4. The denominator turns
		// negative once R1 is too large for the target. R2Standard is rounded to the series.
		this.r2Ideal = (value * SumOfSeriesR * this.feedbackVoltage)/((SumOfSeriesR * this.targetVout) - (( SumOfSeriesR + value) * this.feedbackVoltage));
		this.r2Standard = ESeries.roundToNearest(this.r2Ideal, rs);
		
		// Solves Vout − Vload = Iout·gain·R5·R1/Rs for R5, so the sensed current causes the
		// required drop. With a 0.5 V difference, Rs 1 MΩ, R1 141.7 kΩ, gain 50 and 20 A, R5 =
		// 0.5·1e6/(141700·1000) ≈ 3.53 mΩ.
		this.r5Ideal = ((this.targetVout - this.loadVoltage) * SumOfSeriesR)/(value * this.senseGain * this.outputCurrent);
		this.r5Standard = ESeries.roundToNearest(this.r5Ideal, rs);
		break;
		
	    case "R2":
		this.r2Ideal = value;
		this.r2Standard = value;
		
		SumOfSeriesR = this.r3Standard + this.r4Standard;
		// Same divider equation solved for R1: R2·Rs·(Vout − Vfb)/((Rs + R2)·Vfb). With R2 10 kΩ,
		// Rs 1 MΩ, Vout 12.25 V and Vfb 0.8 V, R1 = 1e4·1e6·11.45/(1.01e6·0.8) ≈ 141.7 kΩ.
		this.r1Ideal = (value * SumOfSeriesR * (this.targetVout - this.feedbackVoltage))/(( SumOfSeriesR + value) * this.feedbackVoltage);
		this.r1Standard = ESeries.roundToNearest(this.r1Ideal, rs);
		
		// R5 uses the rounded R1, so the load drop matches the part actually chosen.
		this.r5Ideal = ((this.targetVout - this.loadVoltage) * SumOfSeriesR)/(this.r1Standard * this.senseGain * this.outputCurrent);
		this.r5Standard = ESeries.roundToNearest(this.r5Ideal, rs);
		break;
		
	    case "R3":
		this.r3Ideal = value;
		this.r3Standard = value;
		// The R4 network stays fixed

		SumOfSeriesR = this.r3Standard + this.r4Standard;
		
		double r2Value;
		// Without a series, R2 is fixed at 10 kΩ and R1 stays unrounded. With a series,
		// closestValues gets this model, a 10 kΩ start and rs, and the first Quad supplies R2 from
		// yMin, the ideal R1 from xMin and the standard R1 from xMax.
		if (rs == null)
		{
		    r2Value = 10000d;
		    this.r2Ideal = r2Value;
		    this.r2Standard = r2Value;
		    this.r1Ideal = (r2Value * SumOfSeriesR * (this.targetVout - this.feedbackVoltage) )/((( SumOfSeriesR + r2Value) * this.feedbackVoltage));
		    this.r1Standard = this.r1Ideal;
		}
		else
		{
		    r2Value = 10000d; // Initial value is preselected to determine range
		    ArrayList<Quad> pairList =
			CircuitElement.closestValues(this, r2Value, rs);
		    
		    this.r2Ideal = pairList.get(0).yMin;
		    this.r2Standard = this.r2Ideal;
		    this.r1Ideal = pairList.get(0).xMin;
		    this.r1Standard = pairList.get(0).xMax;
		}
		
		this.r5Ideal = ((this.targetVout - this.loadVoltage) * SumOfSeriesR)/(this.r1Standard * this.senseGain * this.outputCurrent);
		this.r5Standard = ESeries.roundToNearest(this.r5Ideal, rs);
		
		break;
		
	    case "R4":
		// Also change r3 so r3+r4 stays the same
		double Rsum = this.r3Standard + this.r4Standard;
		// An R4 above one hundredth of R3+R4 is rejected; a 1 MΩ sum allows at most 10 kΩ.
		double maxR4 = Rsum/100d;
		if (maxR4 < value)
		    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
			    UnitFormatter.formatResistance(maxR4)));
		
		this.r4Ideal = value;
		this.r4Standard = value;
		
		// C1 comes from the unrounded R4 to keep the cutoff. R3 takes the rest of the old sum,
		// which holds R3+R4 before rounding.
		this.c1Ideal = 1d /(TWO_PI * this.lpfCutoff * this.r4Ideal);
		this.c1Standard = ESeries.roundToNearest(this.c1Ideal, cs);
		
		this.r3Ideal = Rsum - this.r4Ideal;
		this.r3Standard = ESeries.roundToNearest(this.r3Ideal, rs);
		break;
		
	    case "R5":
		this.r5Ideal = value;
		this.r5Standard = value;
		
		// Inverts the R5 formula to find the series sum that gives the drop Vout − Vload with the
		// new R5 and the current R1. With gain 50, 20 A, R5 10 mΩ, R1 141.7 kΩ and 0.5 V, Rsum =
		// 1000·0.01·141700/0.5 ≈ 2.83 MΩ.
		Rsum =  this.senseGain * this.outputCurrent * value * this.r1Standard/(this.targetVout - this.loadVoltage);
		// R4 is one thousandth of the sum, 2.83 kΩ in that example, and C1 follows from it at the
		// current cutoff; R1 and R2 are not changed here.
		this.r4Ideal = Rsum/1000d;
		this.r4Standard = ESeries.roundToNearest(this.r4Ideal, rs);
		
		this.c1Ideal = 1d /(TWO_PI * this.lpfCutoff * this.r4Standard);
		this.c1Standard = ESeries.roundToNearest(this.c1Ideal, cs);
		
		this.r3Ideal = Rsum - this.r4Ideal;
		this.r3Standard = ESeries.roundToNearest(this.r3Ideal, rs);
		break;
		
	    case "LPF":
		// Cutoffs above 2 kHz are rejected.
		double maxLpfCutoff = 2000d;
		if (value > maxLpfCutoff)
		    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
			    UnitFormatter.formatHertz(maxLpfCutoff)));

		this.lpfCutoff = value;
		
		// Set that less than 1% of r3
		this.r4Ideal = this.r3Standard/1000;
		// C1 is solved for the new cutoff from the rounded R4. R3 keeps its value, so R3+R4 grows
		// by R4; for R3 999 kΩ and 150 Hz, R4 ≈ 999 Ω and C1 ≈ 1.06 µF.
		this.r4Standard = ESeries.roundToNearest(this.r4Ideal, rs);
		
		this.c1Ideal = 1d /(TWO_PI * this.lpfCutoff * this.r4Standard);
		this.c1Standard = ESeries.roundToNearest(this.c1Ideal, cs);
		break;
	}
    }

    /**
     * Rounds every part again from its ideal value with the given series, without solving any
     * formula; the ideal values stay as they were.
     */
    @Override
    public final void sweepAll(double[] rs, double[] cs, double[] ms)
    {
	// Apply E-series to all components
	this.r1Standard = ESeries.roundToNearest(this.r1Ideal, rs);
	this.r2Standard = ESeries.roundToNearest(this.r2Ideal, rs);
	this.r3Standard = ESeries.roundToNearest(this.r3Ideal, rs);
	this.r4Standard = ESeries.roundToNearest(this.r4Ideal, rs);
	this.r5Standard = ESeries.roundToNearest(this.r5Ideal, rs);
	this.c1Standard = ESeries.roundToNearest(this.c1Ideal, cs);		
    }


    /**
     * Only the Vout tuning action is handled: the range from value to ten times value, for example
     * 10 kΩ to 100 kΩ, goes to reportEvaluated with this model and rs. Other actions do nothing.
     */
    @Override
    public final void runSweep(final int action, final double value, final double[] rs, final double[] cs,
	    final double[] ms, final Solver.Listener notify)
    {
	switch (action)
	{
	    case R.string.TuneLblVout:
		double high = value * 10d;

		double low = value;

		CircuitElement.reportEvaluated(notify, this, low, high, UnitFormatter::formatResistance, rs);
		break;
		
	    default:
		break;
	}
    }

    /**
     * Treats its argument as R2 and returns the R1 that meets the target with the current R3+R4;
     * with Rs 1 MΩ, 10 kΩ returns about 141.7 kΩ.
     */
    @Override public final double evaluate(double r1Val)
    {
	// Same divider formula as computeAll()
	
	double SumOfSeriesR = this.r3Standard + this.r4Standard;	
	r1Val = (SumOfSeriesR * r1Val * (this.targetVout - this.feedbackVoltage))/
		 ((r1Val + SumOfSeriesR) * this.feedbackVoltage);

	return r1Val;
    }

    /**
     * Applies a tuned pair: rss[0] is parsed as R2 and rss[1] as R1, and each is stored unrounded
     * as both ideal and standard. A parse failure is rethrown as a CalcException with the same
     * message. R5 and the other parts are not recomputed.
     */
    @Override
    public final void simulate(final int action, final String[] rss, final double[] rvs, final double[] cvs, final double[] mvs)
	    throws CalcException
    {
	if (action == R.string.TuneLblVout)
	{
	    try
	    {
		this.r2Ideal = 1d * (UnitFormatter.parseValue(rss[0]));
		this.r2Standard = this.r2Ideal;
		this.r1Ideal = 1d * (UnitFormatter.parseValue(rss[1]));
		this.r1Standard = this.r1Ideal;
	    }
	    catch (NumberFormatException e)
	    {
		throw new CalcException(e.getMessage());
	    }
	}
    }

    // Calculate components dependent on modified values
    @Override
    public final void computeAll(final double[] rs, final double[] cs, final double[] ms)
    {
	double SumOfSeriesR;
	
	// Every full recompute restarts from a 150 Hz cutoff, a 1 MΩ series sum with R4 at zero and R2
	// at 10 kΩ, whatever was set before.
	this.lpfCutoff = 150d;
	
	if (rs == null)
	{
	    this.r3Ideal = 1000000d;
	    this.r4Ideal = 0d;
	    SumOfSeriesR = this.r3Ideal + this.r4Ideal;
	    this.r3Standard = this.r3Ideal;
	    this.r4Standard = this.r4Ideal;
	    
	    double r2Value = 10000d; // Initial value is preselected to determine range
	    this.r2Ideal = r2Value;
	    this.r2Standard = r2Value;
	    // With the default inputs this gives about 141.7 kΩ, left unrounded because no series is
	    // given.
	    this.r1Ideal = (r2Value * SumOfSeriesR * (this.targetVout - this.feedbackVoltage) )/((( SumOfSeriesR + r2Value) * this.feedbackVoltage));
	    this.r1Standard = this.r1Ideal;
	    
	    // R5 is computed while R3 still holds the whole 1 MΩ, before R4 is split off below.
	    this.r5Standard = (this.targetVout - this.loadVoltage) * SumOfSeriesR /(this.r1Ideal * this.senseGain * this.outputCurrent);
	    this.r5Ideal = this.r5Standard;
	}
	else
	{
	    this.r3Ideal = 1000000d;
	    this.r3Standard = this.r3Ideal;
	    this.r4Ideal = 0d;
	    this.r4Standard = this.r4Ideal;
	    SumOfSeriesR = this.r3Ideal + this.r4Ideal;
	    
	    double r2Value = 10000d; // Initial value is preselected to determine range
	    // closestValues gets this model as its mapping; R1 and R2 come from its first Quad as in
	    // the R3 sweep case.
	    ArrayList<Quad> pairList =
		CircuitElement.closestValues(this, r2Value, rs);
	    
	    this.r2Ideal = pairList.get(0).yMin;
	    this.r2Standard = this.r2Ideal;
	    this.r1Ideal = pairList.get(0).xMin;
	    this.r1Standard = pairList.get(0).xMax;

	    this.r5Ideal = (this.targetVout - this.loadVoltage) * SumOfSeriesR /(this.r1Standard * this.senseGain * this.outputCurrent);
	    this.r5Standard = ESeries.roundToNearest(this.r5Ideal, rs);
	}
	
	// R4 is then set to 1 kΩ, C1 is solved for 150 Hz (about 1.06 µF before rounding), and R3 gets
	// the rest of the 1 MΩ sum, 999 kΩ.
	this.r4Ideal = 1000d * (1d);
	
	this.r4Standard = ESeries.roundToNearest(this.r4Ideal, rs);
	
	this.c1Ideal = 1d /(TWO_PI * this.lpfCutoff * this.r4Standard);	
	this.c1Standard = ESeries.roundToNearest(this.c1Ideal, cs);

	this.r3Ideal = SumOfSeriesR - this.r4Standard;
	this.r3Standard = ESeries.roundToNearest(this.r3Ideal, rs);
		
	// The cutoff is recomputed from the rounded R4 and C1, so it shows what the chosen parts give;
	// with C1 1 µF and R4 1 kΩ, that is about 159 Hz.
	this.lpfCutoff = 1d /(this.c1Standard * TWO_PI * this.r4Standard);
    } 

    // Read input parameters
    @Override
    public final void loadProperties(final ParamMap map) throws CalcException
    {
	// Get unloaded output voltage
	this.targetVout = map.getDouble("Out");
	
	// Get output voltage under full load
	this.loadVoltage = map.getDouble("Load");
	// The checks depend on read order: Load must be below Out, and Out/Load must not exceed 1.15.
	// The defaults, 12.25/11.75 ≈ 1.043, pass.
	if (this.loadVoltage >= this.targetVout)
	    throw new CalcException(TheApp.loadString(R.string.PwrExLoadMoreUnload));
		
	//Limit the voltage difference
	if (this.targetVout / this.loadVoltage > 1.15d)
	    throw new CalcException(TheApp.loadString(R.string.PwrExTooMuchVoltDiff));

	// Get feedback voltage
	this.feedbackVoltage = map.getDouble("FB");
	// FB is checked against the load voltage, the lower of the two outputs.
	if (this.feedbackVoltage >= this.loadVoltage)
	    throw new CalcException(TheApp.loadString(R.string.DCDCExVfbMoreUout));
	
	// Iout and Gain are stored without checks in this method.
	this.outputCurrent = map.getDouble("Iout");
	
	this.senseGain = map.getDouble("Gain");
    }

    // Compose schematic from abstract form to suit application
    @Override
    public final ArrayList<Shape> listChildren(final boolean composition)
    {
	// Returns a new schematic list on each call; the composition flag is not used.
	return createComponentList();
    }

    // Generate step-by-step explanations of input requirements and simulation results
    @Override
    public final ArrayList<StringPair> listElements(final boolean parts)
    {
	ArrayList<StringPair> output;
	double vOutUnload;
	
	output = new ArrayList<StringPair>();

	// Both voltages come from the rounded parts, and the full-load value is the unloaded one minus
	// the load drop. Both percentages compare against the unloaded target, so 12.30 V against
	// 12.25 V shows +0.41%.
	vOutUnload = calcUnloadVoltage();

	double vOutFullLoad = vOutUnload - calcLoadStepDrop();

	// Unload voltage
	output.add(new StringPair(TheApp.loadString(R.string.PwrUnloadVout),
		TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolt(vOutUnload),
			UnitFormatter.formatSignedPercent((vOutUnload / this.targetVout - 1d) * 100d))));

	// Full-Load voltage
	output.add(new StringPair(TheApp.loadString(R.string.PwrFullLoadVout),
		TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolt(vOutFullLoad),
			UnitFormatter.formatSignedPercent((vOutFullLoad / this.targetVout - 1d) * 100d))));

	return output;
    }

    // Generate tables of results classified by individual component
    @Override
    public final ArrayList<Component> listProperties(final boolean show)
    {
	// Each call builds a new list: the parts first, then the two amplifiers, then the computed
	// voltages, current and cutoff.
	ArrayList<Component> fields = new ArrayList<Component>();

	// R1,R2 table
	fields.add(new Component(this, "R1", 1, this.r1Ideal, this.r1Standard));

	fields.add(new Component(this, "R2", 1, this.r2Ideal, this.r2Standard));

	// R3,R4,C1 table
	fields.add(new Component(this, "R3", 1, this.r3Ideal, this.r3Standard));

	fields.add(new Component(this, "R4", 1, this.r4Ideal, this.r4Standard));

	// R5 dissipation is R5·Iout²; 3.53 mΩ at 20 A gives about 1.41 W.
	fields.add(new Component(this, "R5", 1, this.r5Ideal, this.r5Standard).addDetail(
		TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(this.r5Standard * this.outputCurrent * this.outputCurrent)));
	
	fields.add(new Component(this, "C1", 4, this.c1Ideal, this.c1Standard));

	// U3 and U4 both report the single senseGain input.
	fields.add(new Component(this, "U3", 47, TheApp.loadString(R.string.LblDA)).addDetail(
		TheApp.loadString(R.string.ICGain),
		UnitFormatter.formatScientific(this.senseGain)));

	fields.add(new Component(this, "U4", 47, TheApp.loadString(R.string.LblDA)).addDetail(
		TheApp.loadString(R.string.ICGain),
		UnitFormatter.formatScientific(this.senseGain)));
	
	// Feedback voltage Vfb
	fields.add(new Component(this, "Vfb", -49, UnitFormatter.formatVolt(this.feedbackVoltage)));

	// Unloaded voltage
	double vOutUnload = calcUnloadVoltage();
	// Unload and Load use the same two helpers as listElements, so both views show the same
	// voltages.
	fields.add(new Component(this, "Unload", -49, UnitFormatter.formatVolt(vOutUnload)));

	// Loaded voltage
	fields.add(new Component(this, "Load", -49, UnitFormatter.formatVolt(vOutUnload - calcLoadStepDrop())));

	// Output current
	fields.add(new Component(this, "Io", -49, UnitFormatter.formatAmpere(this.outputCurrent)));
	
	// LPF Freq
	fields.add(new Component(this, "LPF", -49, TheApp.formatString(R.string.PwrSchInLpfFreq1,
		UnitFormatter.formatHertz(this.lpfCutoff))));

	return fields;
    }
}
