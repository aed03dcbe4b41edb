/*
 * Models a fully differential amplifier built from two op amps (U1, U2) and eight resistors. Each
 * resistor has a requested value (rNValue) and an effective value (rNEffective). computeAll,
 * setValue, setSweep, sweepAll and simulate write those pairs, and gain and frequency come from
 * loadProperties. Reports, the tuning table and the simulation netlist all read the effective
 * values. loadProperties should therefore run before computeAll or setSweep, because both read
 * gain. gainBandwidth also depends on the loaded frequency. Editing Gain or GainDb produces the
 * other through mapValues.
 */
package amp;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.UnitFormatter;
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

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An inverter-follower amplifier uses OpAmps to create a fully-
 * differential amplifier. Both outputs are referenced to a voltage
 * applied to another pin, which may be a ground (i.e. V=0) or other
 * reference voltage.
 */
final class InverterFollowerAmp extends CircuitElement implements
    Solver, Simulation {

    /** Resistor 1 value */
    private double r1Value = -1D;

    /** Resistor 2 value */
    private double r2Value = -1D;

    /** Resistor 3 value */
    private double r3Value = -1D;

    /** Resistor 4 value */
    private double r4Value = -1D;

    /** Resistor 5 value */
    private double r5Value = -1D;

    /** Resistor 6 value */
    private double r6Value = -1D;

    /** Resistor 7 value */
    private double r7Value = -1D;

    /** Resistor 8 value */
    private double r8Value = -1D;

    /** R1 series corrected value */
    private double r1Effective = -1D;

    /** R2 series corrected value */
    private double r2Effective = -1D;

    /** R3 series corrected value */
    private double r3Effective = -1D;

    /** R4 series corrected value */
    private double r4Effective = -1D;

    /** R5 series corrected value */
    private double r5Effective = -1D;

    /** R6 series corrected value */
    private double r6Effective = -1D;

    /** R7 series corrected value */
    private double r7Effective = -1D;

    /** R8 series corrected value */
    private double r8Effective = -1D;

    /** Target gain, sum of both paths */
    private double gain = 0.0D;

    /** Amplifier frequency */
    private double frequency = 100000.0D;

    /**
     * Create a new element.
     * @param driverType type
     */
    InverterFollowerAmp(int driverType) {
        // Registers the three editable inputs; the Message arguments carry a default text and an
        // allowed range (Gain 0.001 to 1E06, GainDb -60 to 120, Freq 1 to 1E09).
        super (DriverType.InverterFollowerDiffOutWithBiasDriver, driverType);
        AbstractMap props = getPropertySet();
        props.put("Gain", new Message(3,
            R.string.AmpInGain, "1", 0.001D, 1E06D));
        props.put("GainDb", new Message(3,
            R.string.AmpInGainDb, "0", -60.0D, 120.0D));
        props.put("Freq", new Message(3,
            R.string.AmpInFreq, "100k", 1.0D, 1E09D));
    }

    /**
     * Acts only for the gain tuning output: values[0] becomes every odd resistor and values[1]
     * every even resistor, both requested and effective, with no series rounding. Other output ids
     * leave the state unchanged, and the three series arrays are not read.
     */
    @Override
    public void simulate(int outputId, String[] values, double[] rs,
            double[] rs2, double[] rs3) throws CalcException {
        if (outputId == R.string.TuneLblGain) {
            try {
                r1Value = UnitFormatter.parseValue(values[0]);
                double second = UnitFormatter.parseValue(values[1]);
                r2Value = second;
                double first = r1Value;
                r3Value = first;
                r5Value = first;
                r7Value = first;
                r4Value = second;
                r6Value = second;
                r8Value = second;
                r1Effective = first;
                r3Effective = first;
                r5Effective = first;
                r7Effective = first;
                r2Effective = second;
                r4Effective = second;
                r6Effective = second;
                r8Effective = second;
            } catch (NumberFormatException ex) {
                throw new CalcException(ex.getMessage());
            }
        }
    }

    /**
     * Builds the netlist from the effective values only, so one of the value-setting methods
     * should run first; before that every resistor holds -1. Node 1 is ground, the source sits
     * between nodes 1 and 2, and the voltmeter reads between the op-amp output nodes 8 and 7. The
     * result is a frequency sweep at the loaded frequency.
     */
    @Override
    public Simulation.Sweep getCircuit() {
        ArrayList comps = new ArrayList();
        // The qualified name selects the stamp component class explicitly.
        comps.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        comps.add(Resistor2.create(r1Effective).setNode(0, 2).setNode(1, 3));                  // R1
        comps.add(Resistor2.create(r2Effective).setNode(0, 3).setNode(1, 7));                  // R2
        comps.add(Resistor2.create(r3Effective).setNode(0, 1).setNode(1, 4));                  // R3
        comps.add(Resistor2.create(r4Effective).setNode(0, 1).setNode(1, 4));                  // R4
        comps.add(Resistor2.create(r5Effective).setNode(0, 2).setNode(1, 5));                  // R5
        comps.add(Resistor2.create(r6Effective).setNode(0, 1).setNode(1, 5));                  // R6
        comps.add(Resistor2.create(r7Effective).setNode(0, 1).setNode(1, 6));                  // R7
        comps.add(Resistor2.create(r8Effective).setNode(0, 6).setNode(1, 8));                  // R8
        comps.add(new OpAmp(gainBandwidth()).setNode(2, 7).setNode(1, 4).setNode(0, 3));            // U1
        comps.add(new OpAmp(gainBandwidth()).setNode(2, 8).setNode(1, 5).setNode(0, 6));            // U2
        comps.add(new Ground().setNode(0, 1));
        comps.add(new Voltmeter().setNode(0, 8).setNode(1, 7));
        return Sweep.createFrequencySweep(comps, frequency);
    }

    /**
     * Gain has no fallback here, while Freq falls back to 100 kHz. GainDb is not read because
     * mapValues keeps it consistent with Gain.
     */
    @Override
    public void loadProperties(ParamMap props) throws CalcException {
        gain = props.getDouble("Gain");
        frequency = props.getDoubleOr("Freq", 100000.0D);
    }

    /**
     * The rv and l arrays are not read in either branch.
     */
    @Override
    public void computeAll(final double[] rs, final double[] rv, final double[] l) {
        double next;
        // With no preferred series, odd resistors are fixed at 10k and even resistors are
        // gain * 0.5 * 10k. Example: gain 4 gives R2 = 20k. All eight resistors are assigned
        // here.
        if (rs == null) {
            r1Value = r3Value = r5Value = r7Value = 10E3D;
            r1Effective = r3Effective = r5Effective = r7Effective = next = 10E3D;
            r2Value = r4Value = r6Value = r8Value = next = gain * 0.5D * 10E3D;
            r2Effective = r4Effective = r6Effective = r8Effective = next;
        } else {
            // With a series, the first entry from closestRatios for ratio gain/2 against 10k sets
            // all resistors. The odd resistors take yMin for both requested and effective values.
            // The even resistors take xMin as requested value and xMax as effective value.
            Quad bounds = (Quad) closestRatios(gain * 0.5D, 10E3D, rs).get(0);
            next = bounds.yMin;
            r1Value = next;
            r3Value = next;
            r5Value = next;
            r7Value = next;
            r1Effective = next;
            r3Effective = next;
            r5Effective = next;
            r7Effective = next;
            next = bounds.xMin;
            r2Value = next;
            r4Value = next;
            r6Value = next;
            r8Value = next;
            next = bounds.xMax;
            r2Effective = next;
            r4Effective = next;
            r6Effective = next;
            r8Effective = next;
        }
    }

    /**
     * Zero or negative values are rejected before any field changes. Only the named resistor is
     * updated, its partner is not recalculated, and an unknown key is silently ignored.
     */
    @Override
    public void setValue(String key, double rv) throws CalcException {
        if (rv <= 0D) throw new CalcException(TheApp.formatString(
            R.string.SchExInvalidVal1, key));
        switch (key) {
            case "R1":
                r1Value = rv;
                r1Effective = rv;
                break;
            case "R2":
                r2Value = rv;
                r2Effective = rv;
                break;
            case "R3":
                r3Value = rv;
                r3Effective = rv;
                break;
            case "R4":
                r4Value = rv;
                r4Effective = rv;
                break;
            case "R5":
                r5Value = rv;
                r5Effective = rv;
                break;
            case "R6":
                r6Value = rv;
                r6Effective = rv;
                break;
            case "R7":
                r7Value = rv;
                r7Effective = rv;
                break;
            case "R8":
                r8Value = rv;
                r8Effective = rv;
                break;
        }
    }

    /**
     * Pairs are R1/R2, R3/R4, R5/R6 and R7/R8; an odd key scales by gain/2 and an even key by
     * 2/gain. Example with gain 4 and R1 = 10k: r2Value = 10k * 4 * 0.5 = 20k, and r2Effective is
     * that rounded to the nearest series value. Setting R2 = 20k instead gives r1Value = 20k * 2 /
     * 4 = 10k. Unknown keys change nothing.
     */
    @Override
    public void setSweep(String key, double rv, double[] rs,
            final double[] rv2, final double[] l) throws CalcException {
        if (rv <= 0D) throw new CalcException(TheApp.formatString(
            R.string.SchExInvalidVal1, key));
        // Setting one resistor of a pair derives its partner from the
        // gain and rounds the partner to the given series.
        switch (key) {
            case "R1":
                r1Value = rv;
                r1Effective = rv;
                r2Value = deriveR1FromGain(rv);
                r2Effective = ESeries.roundToNearest(r2Value, rs);
                break;
            case "R2":
                r2Value = rv;
                r2Effective = rv;
                r1Value = deriveR2FromGain(rv);
                r1Effective = ESeries.roundToNearest(r1Value, rs);
                break;
            case "R3":
                r3Value = rv;
                r3Effective = rv;
                r4Value = deriveR1FromGain(rv);
                r4Effective = ESeries.roundToNearest(r4Value, rs);
                break;
            case "R4":
                r4Value = rv;
                r4Effective = rv;
                r3Value = deriveR2FromGain(rv);
                r3Effective = ESeries.roundToNearest(r3Value, rs);
                break;
            case "R5":
                r5Value = rv;
                r5Effective = rv;
                r6Value = deriveR1FromGain(rv);
                r6Effective = ESeries.roundToNearest(r6Value, rs);
                break;
            case "R6":
                r6Value = rv;
                r6Effective = rv;
                r5Value = deriveR2FromGain(rv);
                r5Effective = ESeries.roundToNearest(r5Value, rs);
                break;
            case "R7":
                r7Value = rv;
                r7Effective = rv;
                r8Value = deriveR1FromGain(rv);
                r8Effective = ESeries.roundToNearest(r8Value, rs);
                break;
            case "R8":
                r8Value = rv;
                r8Effective = rv;
                r7Value = deriveR2FromGain(rv);
                r7Effective = ESeries.roundToNearest(r7Value, rs);
                break;
        }
    }

    /**
     * Re-rounds every requested value to the series without touching the requested values, so
     * repeated calls with the same series give the same result.
     */
    @Override
    public void sweepAll(final double[] rs, final double[] rv2, final double[] l) {
        r1Effective = ESeries.roundToNearest(r1Value, rs);
        r2Effective = ESeries.roundToNearest(r2Value, rs);
        r3Effective = ESeries.roundToNearest(r3Value, rs);
        r4Effective = ESeries.roundToNearest(r4Value, rs);
        r5Effective = ESeries.roundToNearest(r5Value, rs);
        r6Effective = ESeries.roundToNearest(r6Value, rs);
        r7Effective = ESeries.roundToNearest(r7Value, rs);
        r8Effective = ESeries.roundToNearest(r8Value, rs);
    }

    /**
     * The contents of this returned map are used to
     * update properties, thus <code>Gain</code> and <code>GainDb</code>
     * will remain synchronized.
     * @param prop name of updated property
     * @param value new value
     * @return <code>Map</code>
     */
    @Override
    public Map mapValues(Object prop, Object value) {
        // A dB figure exists only for a positive ratio, so zero, negative or unparseable input
        // clears GainDb instead of producing a bad number.
        if (prop.equals("Gain")) {
            // Calculate linear amplification in dB
            HashMap<String,String> map = new HashMap<>();
            try {
                double lin = UnitFormatter.parseValue(value.toString());
                if (lin > 0D) {
                    map.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(lin)));
                } else {
                    map.put("GainDb", "");
                }
            } catch (NumberFormatException ex) {
                map.put("GainDb", "");
            }
            return map;
        }
        // Any parseable dB value maps to a positive ratio, so only a parse failure clears Gain.
        if (prop.equals("GainDb")) {
            // Calculate linear amplification from dB
            HashMap<String,String> map = new HashMap<>();
            try {
                map.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(
                    UnitFormatter.parseValue(value.toString()))));
            } catch (NumberFormatException ex) {
                map.put("Gain", "");
            }
            return map;
        }
        // Other properties such as Freq update nothing else.
        return null;
    }

    /**
     * Resistor keys return a type-1 component carrying requested and effective values. U1 and U2
     * return a type-47 op-amp entry, which outside tooltips also lists the recommended
     * gain-bandwidth. Any other key yields null.
     */
    @Override
    public Component findProperty(String key, boolean tooltip) {
        Component comp;
        switch (key) {
            case "R1":
                return new Component(this, key, 1,
                    r1Value, r1Effective);
            case "R2":
                return new Component(this, key, 1,
                    r2Value, r2Effective);
            case "R3":
                return new Component(this, key, 1,
                    r3Value, r3Effective);
            case "R4":
                return new Component(this, key, 1,
                    r4Value, r4Effective);
            case "R5":
                return new Component(this, key, 1,
                    r5Value, r5Effective);
            case "R6":
                return new Component(this, key, 1,
                    r6Value, r6Effective);
            case "R7":
                return new Component(this, key, 1,
                    r7Value, r7Effective);
            case "R8":
                return new Component(this, key, 1,
                    r8Value, r8Effective);
            case "U1":
            case "U2":
                comp = new Component(this, key, 47,
                    TheApp.loadString(R.string.LblOA));
                if (!tooltip) comp.addDetail(TheApp.loadString(
                    R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
                return comp;
            default: return null;
        }
    }

    /**
     * Build property list.
     * @param tooltip if this was called during tooltip processing
     * @return list of components
     */
    @Override
    public ArrayList listProperties(boolean tooltip) {
        // Order is R1 to R8, U1, U2, then three computed rows of type -49. The rows' keys G, G2
        // and Rin are also the text keys placed by buildSchematic.
        ArrayList list = new ArrayList();
        list.add(new Component(this, "R1", 1,
            r1Value, r1Effective));
        list.add(new Component(this, "R2", 1,
            r2Value, r2Effective));
        list.add(new Component(this, "R3", 1,
            r3Value, r3Effective));
        list.add(new Component(this, "R4", 1,
            r4Value, r4Effective));
        list.add(new Component(this, "R5", 1,
            r5Value, r5Effective));
        list.add(new Component(this, "R6", 1,
            r6Value, r6Effective));
        list.add(new Component(this, "R7", 1,
            r7Value, r7Effective));
        list.add(new Component(this, "R8", 1,
            r8Value, r8Effective));
        Component comp = new Component(this, "U1",
            47, TheApp.loadString(R.string.LblOA));
        if (!tooltip) comp.addDetail(TheApp.loadString(
            R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        list.add(comp);
        comp = new Component(this, "U2", 47,
            TheApp.loadString(R.string.LblOA));
        if (!tooltip) comp.addDetail(TheApp.loadString(
            R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        list.add(comp);
        list.add(new Component(this, "G", -49,
            describeGain()));
        list.add(new Component(this, "G2", -49,
            describeNiGain()));
        list.add(new Component(this, "Rin", -49,
            describeInputResistance()));
        return list;
    }

    /**
     * Fixed point layout that does not depend on resistor values.
     */
    @Override
    public float[][] getPoints() {
        return new float[][] { { 1F, 1F }, { 1F } };
    }

    /**
     * Build the list of calculated results.
     * @param tooltip if this was called during tooltip processing
     * @return list of label and value pairs
     */
    @Override
    public ArrayList listElements(boolean tooltip) {
        // Reports the achieved gain from the effective resistors, which can differ from the target
        // after series rounding. Example: R1 = R5 = R7 = 10k and R2 = R6 = R8 = 20k give 2 + 2 =
        // 4, shown linear and in dB, plus an input resistance of 7.5k.
        ArrayList list = new ArrayList();
        double total = totalGain();
        list.add(new StringPair(TheApp.loadString(R.string.SchGain),
            TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(total),
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(total)))));
        list.add(new StringPair(TheApp.loadString(R.string.DrvRinMin),
            UnitFormatter.formatResistance(inputResistance())));
        // Tooltips omit the gain-bandwidth line.
        if (!tooltip) {
            list.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
                UnitFormatter.formatHertz(gainBandwidth())));
        }
        return list;
    }

    /**
     * The schematic is static, so it does not reflect the current values.
     */
    @Override
    public ArrayList listChildren(boolean tooltip) {
        return buildSchematic();
    }

    @Override
    public Choice[] getOutputs() {
        // The only tuning output is gain: it shows the target gain (linear and dB), the current
        // effective R1, the ohm units and a table with R1, R2 and deviation columns.
        return new Choice[] {
            new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))), "R1", UnitFormatter.formatResistance(r1Effective),
                OhmUnit.values(), new String[] { "R1", "R2", TheApp.loadString(
                R.string.TuneHdrDev) })
        };
    }

    /**
     * Report the tuning sweep for the selected output.
     * @param driverId key from output list
     * @param stepValue value of sweep parameter
     * @param rs preferred series
     * @param rs2 unused
     * @param rs3 unused
     * @param sv Solver.Listener to handle results
     */
    @Override
    public void runSweep(int driverId, double stepValue,
            final double[] rs, final double[] rs2, final double[] rs3,
            Listener sv) {
        // Each path supplies half the total gain, so the sweep searches resistor ratio gain/2. The
        // range runs from stepValue to ten times stepValue, formatted as resistances.
        if (driverId == R.string.TuneLblGain) {
            reportSweep(sv, gain * 0.5D, stepValue, stepValue * 10.0D,
                UnitFormatter::formatResistance, rs);
        }
    }

    /*
     * Internal helpers.
     */

    /**
     * Generate an schematic.
     * @return list of schematic elements
     */
    static ArrayList buildSchematic() {
        // Places both op amps, all eight resistors and three ground symbols, then the wires,
        // junction dots and labels; coordinates are drawing units.
        ArrayList list = new ArrayList();
        list.add(new CompositeShape(250F, 125F, Shape.opAmp, "U1",
            90F, -35F, 90F, -75F));
        list.add(new CompositeShape(250F, -100F, Shape.opAmpFlipped, "U2",
            90F, -75F, 90F, -35F));
        list.add(new CompositeShape(125F, 150F, Shape.resistorHorizontal, "R1",
            0F, 20F, 0F, -35F));
        list.add(new CompositeShape(325F, 150F, Shape.resistorHorizontal, "R2",
            0F, 20F, 0F, -35F));
        list.add(new CompositeShape(125F, 0F, Shape.resistorHorizontal, "R3",
            0F, 20F, 0F, -35F));
        list.add(new CompositeShape(300F, 0F, Shape.resistorHorizontal, "R4",
            0F, 20F, 0F, -35F));
        list.add(new CompositeShape(125F, -75F, Shape.resistorHorizontal, "R5",
            0F, 20F, 0F, -35F));
        list.add(new CompositeShape(300F, -75F, Shape.resistorHorizontal, "R6",
            0F, 20F, 0F, -35F));
        list.add(new CompositeShape(125F, -225F, Shape.resistorHorizontal, "R7",
            0F, 20F, 0F, -35F));
        list.add(new CompositeShape(325F, -225F, Shape.resistorHorizontal, "R8",
            0F, 20F, 0F, -35F));
        list.add(new CompositeShape(100F, 0F, Shape.groundHorizontal));
        list.add(new CompositeShape(100F, -225F, Shape.groundHorizontal));
        list.add(new CompositeShape(400F, -75F, Shape.groundHorizontalReversed));
        list.add(new Line(new float[] { 0F, 100F }, new float[] { 150F, 150F }));
        list.add(new Line(new float[] { 50F, 50F, 100F }, new float[] { 150F, -75F, -75F }));
        list.add(new Line(new float[] { 200F, 200F, 300F }, new float[] { 100F, 150F, 150F }));
        list.add(new Line(new float[] { 200F, 200F, 300F }, new float[] { -175F, -225F, -225F }));
        list.add(new Line(new float[] { 200F, 200F, 275F }, new float[] { 50F, 0F, 0F }));
        list.add(new Line(new float[] { 200F, 200F, 275F }, new float[] { -125F, -75F, -75F }));
        list.add(new Line(new float[] { 400F, 400F, 450F }, new float[] { 75F, 150F, 150F }));
        list.add(new Line(new float[] { 400F, 400F, 450F }, new float[] { -225F, -150F, -150F }));
        list.add(new Line(new float[] { 375F, 375F, 400F }, new float[] { 0F, -75F, -75F }));
        list.add(new Junction(50F, 150F));
        list.add(new Junction(200F, 150F));
        list.add(new Junction(200F, 0F));
        list.add(new Junction(200F, -225F));
        list.add(new Junction(400F, 150F));
        list.add(new Junction(200F, -75F));
        list.add(new Junction(375F, -75F));
        list.add(new Junction(400F, -150F));
        // The reference-voltage label sits beside the reversed ground symbol at 400, -75.
        list.add(new TextLabel(390F, -50F, TheApp.loadString(R.string.SchVref)));
        // These three labels share keys with the G, G2 and Rin rows from listProperties.
        list.add(new TextLabel("G", 50F, -300F));
        list.add(new TextLabel("G2", 50F, -325F));
        list.add(new TextLabel("Rin", 50F, -350F));
        return list;
    }

    /**
     * Calculate total gain.
     * @return gain
     */
    private double totalGain() {
        // Example: R1 = R5 = R7 = 10k and R2 = R6 = R8 = 20k give inverting 20k/10k = 2 and
        // non-inverting (1 + 2) * 20k / 30k = 2, total 4.
        return noninvertingGain() + invertingGain();
    }

    /**
     * Calculate inverting gain.
     * @return gain
     */
    private double invertingGain() {
        // Ratio of the effective R2 to R1, as a positive magnitude.
        return r2Effective / r1Effective;
    }

    /**
     * Calculate non-inverting gain.
     * @return gain
     */
    private double noninvertingGain() {
        // Divider R6/(R5+R6) on the input, multiplied by the U2 stage factor 1 + R8/R7.
        return (1.0D + r8Effective / r7Effective) * r6Effective / (r5Effective + r6Effective);
    }

    /**
     * Calculate recommended gain bandwidth product of OpAmps.
     * @return gain bandwidth product
     */
    private double gainBandwidth() {
        // Based on the target gain and loaded frequency with a factor of 50, so it does not follow
        // rounding of the resistors.
        return multiplyAll(gain, frequency, 50D);
    }

    /**
     * Calculate the partner resistance as twice the value divided by
     * the gain.
     * @param r1 resistance
     * @return partner resistance
     */
    private double deriveR2FromGain(double r1) {
        // Multiplies by 2/gain, for example 20k with gain 4 gives 10k; a gain of zero makes the
        // division give infinity.
        return r1 * 2D / gain;
    }

    /**
     * Calculate the partner resistance as the value times half the
     * gain.
     * @param r2 resistance
     * @return partner resistance
     */
    private double deriveR1FromGain(double r2) {
        // Multiplies by half the gain, for example 10k with gain 4 gives 20k; it is the inverse of
        // deriveR2FromGain.
        return r2 * gain * 0.5D;
    }

    /**
     * Describe the non-inverting and inverting amplifier gains.
     * @return description
     */
    private String describeNiGain() {
        double ni = noninvertingGain();
        double ig = invertingGain();
        return TheApp.formatString(R.string.DrvSchGainNI2, UnitFormatter.formatScientific(ni),
            UnitFormatter.formatScientific(ig));
    }

    /**
     * Describe the total amplifier gain.
     * @return description
     */
    private String describeGain() {
        // This local shadows the gain field, so the achieved total, not the target, is described.
        double gain = totalGain();
        return TheApp.formatString(R.string.DrvSchGain2,
            UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
    }

    /**
     * Describe the input resistance calculated from R1, R5, R6.
     * @return description
     */
    private String describeInputResistance() {
        return TheApp.formatString(R.string.DrvSchRin1, UnitFormatter.formatResistance(
            inputResistance()));
    }

    /**
     * Calculate input resistance.
     * @return resistance
     */
    private double inputResistance() {
        // R1 in parallel with the series pair R5+R6, for example 10k * 30k / 40k = 7.5k.
        return r1Effective * (r5Effective + r6Effective) / (r1Effective +
            r5Effective + r6Effective);
    }
}
