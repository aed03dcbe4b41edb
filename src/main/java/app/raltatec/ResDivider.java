/*
 * Models a resistive attenuator: a source with output resistance rOut feeds R1 in series to an
 * output node, and R2 plus an optional load rIn run from that node to ground. Attenuation means
 * input voltage over output voltage. loadProperties stores the target attenuation, rOut and rIn,
 * and the solving paths read them: computeAll, setSweep, sweepAll and simulate choose R1 and R2.
 * The exact values go in r1/r2, and the rounded or entered values go in r1Load/r2Load. Every
 * reported figure comes from r1Load/r2Load through computeGain, which the display, lookup and
 * Vo-setting methods all share.
 */
package app.raltatec;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Ground;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.Choice;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class ResDivider
        extends CircuitElement
        implements Mapping, Solver, Simulation
{
    /**
     * Target ratio of input to output voltage; stays 0 until loadProperties copies it from the
     * "Att" field.
     */
    private double attenuation = 0;
    /**
     * Source resistance, treated as in series ahead of R1, so it adds to R1 in every formula.
     */
    private double rOut = 0;
    /**
     * Load across the output; zero or negative means no load, and the formulas then drop the
     * parallel term.
     */
    private double rIn = 0;
    private double vIn = 0;
    /**
     * Exact R1 and R2 from the last solve or sweep; -1 until one has run.
     */
    private double r1 = -1;
    private double r2 = -1;
    /**
     * R1 and R2 as actually placed in the circuit (rounded to the series or entered directly); all
     * currents, voltages and impedances use these.
     */
    private double r1Load = -1;
    private double r2Load = -1;

    /**
     * Creates a new resistor divider.
     *
     * @param id element id
     */
    ResDivider(int id)
    {
        super(RaltatecType.ResDivider, id);
        final AbstractMap properties = getPropertySet();
        // The ratio and dB fields are kept in step by mapValues; the dB default 6.021 equals
        // 20·log10(2), a ratio of 2.
        properties.put("Att", new Message(3, R.string.AttInAtt,
                "5/2.5", 1, 10000));
        properties.put("AttDb", new Message(3, R.string.AttInAttDb,
                "6.021", 0, 80));
        properties.put("Out", new Message(3, R.string.ResDivInRout,
                "0", 0, 10000));
        // An empty default leaves the load out: loadProperties then falls back to -1.
        properties.put("In", new Message(3, R.string.ResDivInRin,
                "", 0.001, 1e9));
    }

    /**
     * Returns the actual attenuation (input over output voltage) of this
     * divider, including the effect of any loading.
     */
    private double computeGain()
    {
        // The top branch (rOut + R1) over the bottom branch (R2, or R2 || rIn) gives Vin/Vout - 1.
        // Example: rOut=0, R1=1k, R2=1k, rIn=1k gives a bottom of 500, so 1000/500 + 1 = 3.
        final double sourceAndBottom = rOut + r1Load;
        double gain;
        // With no load and no valid R2, the method returns 0 instead of a ratio.
        if (rIn <= 0) {
            if (r2Load <= 0)
                return 0;
            gain = sourceAndBottom / r2Load;
        } else {
            // A non-positive R2 is left out, so the load alone forms the bottom branch.
            if (r2Load <= 0)
                gain = sourceAndBottom / rIn;
            else
                gain = sourceAndBottom / (rIn * r2Load / (rIn + r2Load));
        }
        gain++;
        return gain;
    }

    //----------------------------------------------------------
    // Schematic
    //----------------------------------------------------------

    /**
     * Builds the schematic elements.
     */
    static ArrayList buildSchematic()
    {
        final ArrayList list = new ArrayList();

        // Shapes
        list.add(new CompositeShape(100, 150, Shape.resistorHorizontal, "Rout", 0, 40, 0, 20));
        // Coordinates place Rout and R1 on the top wire at y=150, and R2 and Rin vertically at
        // x=300 and x=425 between that wire and ground at y=0.
        list.add(new CompositeShape(200, 150, Shape.resistorHorizontal, "R1", 0, 40, 0, 20));
        list.add(new CompositeShape(300, 75, Shape.resistorVertical, "R2", 20, -5, 20, -25));
        list.add(new CompositeShape(425, 75, Shape.resistorVertical, "Rin", 20, -5, 20, -25));

        // Wires
        list.add(new Line(new float[]{0, 75}, new float[]{150, 150}));
        list.add(new Line(new float[]{275, 525}, new float[]{150, 150}));
        list.add(new Line(new float[]{300, 300}, new float[]{100, 150}));
        list.add(new Line(new float[]{425, 425}, new float[]{100, 150}));
        // Ground rail along y=0 across the whole drawing.
        list.add(new Line(new float[]{0, 525}, new float[]{0, 0}));

        // Junctions
        list.add(new Junction(300, 0));
        list.add(new Junction(300, 150));
        list.add(new Junction(425, 0));
        list.add(new Junction(425, 150));

        // Labels
        list.add(new TextLabel("RoU", 100, 115));
        // Label keys are the same names that listProperties emits for the voltage, current and
        // power of each resistor.
        list.add(new TextLabel("RoI", 100, 95));
        list.add(new TextLabel("RoW", 100, 75));
        list.add(new TextLabel("R1U", 200, 115));
        list.add(new TextLabel("R1I", 200, 95));
        list.add(new TextLabel("R1W", 200, 75));
        list.add(new TextLabel("R2I", 320, 30));
        list.add(new TextLabel("R2W", 320, 10));
        list.add(new TextLabel("RiI", 445, 30));
        list.add(new TextLabel("RiW", 445, 10));

        list.add(new TextLabel("Vi", 0, 160));
        list.add(new TextLabel("Vo", 525, 160, 1));
        list.add(new TextLabel("A", 100, -50));
        list.add(new TextLabel("G", 100, -75));
        list.add(new TextLabel("Zi", 0, 50));

        return list;
    }

    @Override
    public final Component findProperty(String property, boolean include)
    {
        switch (property) {
            case "Vi": {
                // Vi and Vo report the same figure twice, where the R1/R2 entries report the exact
                // and the placed value.
                return new Component(this, property, -11, vIn, vIn);
            }
            case "Vo": {
                // Vo is derived from the stored input voltage, so it depends on the current
                // r1Load/r2Load.
                final double vo = vIn / computeGain();
                return new Component(this, property, -11, vo, vo);
            }
            case "R1": {
                return new Component(this, property, 1, r1, r1Load);
            }
            case "R2": {
                return new Component(this, property, 1, r2, r2Load);
            }
            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean all)
    {
        final ArrayList list = new ArrayList();
        list.add(new Component(this, "R1", 1, r1, r1Load));
        list.add(new Component(this, "R2", 1, r2, r2Load));
        list.add(new Component(this, "Rout", -49,
                UnitFormatter.formatResistanceNoUnit(rOut)));
        list.add(new Component(this, "Rin", -49,
                rIn <= 0 ? "\u221e" : UnitFormatter.formatResistanceNoUnit(rIn)));

        final double gain = computeGain();
        list.add(new Component(this, "A", -49,
                TheApp.formatString(R.string.AttSchAtt2,
                        UnitFormatter.formatScientific(gain),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        // Gain is the reciprocal of attenuation; with gain 2 this is 0.5, about -6.02 dB.
        final double g = 1 / gain;
        list.add(new Component(this, "G", -49,
                TheApp.formatString(R.string.AmpSchGain2,
                        UnitFormatter.formatScientific(g),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
        list.add(new Component(this, "Zi", -49,
                TheApp.formatString(R.string.ResDivSchZin1,
                        UnitFormatter.formatResistance(inputImpedance()))));

        // Currents and voltages in current operating mode.
        list.add(new Component(this, "Vi", -49,
                UnitFormatter.formatVolt(vIn)));
        // This is the output node voltage, Vin / gain, which is also the voltage
        // across R2 and Rin.
        final double outV = outputVoltageFor(g);
        list.add(new Component(this, "Vo", -49,
                UnitFormatter.formatVolt(outV)));

        // Example with vIn=1, rOut=1k, R1=1k, R2=2k and no load: g=0.5, the output is 0.5 V, and
        // 0.25 mA flows, dropping 0.25 V across each of Rout and R1.
        final double routV = routVoltageFor(g);
        final double routI = routCurrentFor(g);
        list.add(new Component(this, "RoU", -49,
                UnitFormatter.formatVolt(routV)));
        list.add(new Component(this, "RoI", -49,
                UnitFormatter.formatAmpere(routI)));
        list.add(new Component(this, "RoW", -49,
                UnitFormatter.formatWatt(routV * routI)));

        final double r1V = r1VoltageFor(g);
        list.add(new Component(this, "R1U", -49,
                UnitFormatter.formatVolt(r1V)));
        // R1 carries the same current as Rout because they are in series.
        list.add(new Component(this, "R1I", -49,
                UnitFormatter.formatAmpere(routI)));
        list.add(new Component(this, "R1W", -49,
                UnitFormatter.formatWatt(r1V * routI)));

        final double r2I = r2CurrentFor(g);
        list.add(new Component(this, "R2I", -49,
                UnitFormatter.formatAmpere(r2I)));
        list.add(new Component(this, "R2W", -49,
                UnitFormatter.formatWatt(r2I * outV)));

        // This value is the current through Rin; it is multiplied by the output voltage to get
        // Rin's power.
        final double rIPwr = rInCurrentFor(g);
        list.add(new Component(this, "RiI", -49,
                UnitFormatter.formatAmpere(rIPwr)));
        list.add(new Component(this, "RiW", -49,
                UnitFormatter.formatWatt(outV * rIPwr)));

        return list;
    }

    //----------------------------------------------------------
    // CircuitElement
    //----------------------------------------------------------

    @Override
    public final float[][] getPoints()
    {
        return new float[][]{
                new float[]{1, 1},
                new float[]{1},
                new float[]{1}
        };
    }

    @Override
    public final ArrayList listElements(boolean all)
    {
        final ArrayList list = new ArrayList();

        // Summary rows repeat the ratio and dB figures from listProperties, plus the output
        // impedance, which only this list shows.
        final double gain = computeGain();
        list.add(new StringPair(TheApp.loadString(R.string.AttAtt),
                TheApp.formatString(R.string.SchVal2,
                        UnitFormatter.formatScientific(gain),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        final double g = 1 / gain;
        list.add(new StringPair(TheApp.loadString(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2,
                        UnitFormatter.formatScientific(g),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
        list.add(new StringPair(TheApp.loadString(R.string.AttZin),
                UnitFormatter.formatResistance(inputImpedance())));
        list.add(new StringPair(TheApp.loadString(R.string.AttZout),
                UnitFormatter.formatResistance(outputImpedance())));

        return list;
    }

    /**
     * Returns the input impedance of this divider: R1 in series with R2,
     * where R2 is taken in parallel with the input resistance if there is
     * one.
     */
    private double inputImpedance()
    {
        // rOut is not part of this sum; the figure is what the source sees past its own
        // resistance. Example: R1=1k, R2=1k, rIn=1k gives 1000 + 500 = 1500.
        if (rIn <= 0) {
            return r1Load + r2Load;
        } else {
            return r1Load + rIn * r2Load / (rIn + r2Load);
        }
    }

    /**
     * Returns the output impedance of this divider: (rOut + R1) || R2,
     * or rOut + R1 when R2 is negative.
     */
    private double outputImpedance()
    {
        // rIn is left out here; with rOut=0, R1=1k and R2=1k the result is 500.
        if (r2Load < 0)
            return rOut + r1Load;
        final double z = rOut + r1Load;
        return z * r2Load / (z + r2Load);
    }

    @Override
    public final ArrayList listChildren(boolean all)
    {
        return buildSchematic();
    }

    @Override
    public final void computeAll(double[] se, double[] oe, double[] ws)
    {
        // Starting resistance derived from the source or load resistance.
        double target;
        // Starting value for closestValues: ten times the source resistance, else a tenth of the
        // load, else 1 k. Example: rOut=50 gives 500.
        if (rOut > 0)
            target = 10 * rOut;
        else if (rIn > 0)
            target = 0.1 * rIn;
        else
            target = 1000.0;

        // Only the first Quad of the returned list is used. Its x side fills R1 (exact and
        // placed), and its y minimum fills R2, whose placed value equals its exact one.
        final ArrayList list = closestValues(this, target, se);
        final Quad quad = (Quad)list.get(0);
        r1 = quad.xMin;
        r2 = quad.yMin;
        r1Load = quad.xMax;
        r2Load = r2;
    }

    @Override
    public final void setValue(String tab, double v)
            throws CalcException
    {
        switch (tab) {
            case "Vi": {
                vIn = v;
                break;
            }
            case "Vo": {
                // Keeps the requested output voltage by scaling up through the current
                // attenuation, so R1 and R2 must already be set.
                vIn = v * computeGain();
                break;
            }
            case "R2": {
                // A zero R2 is ignored rather than rejected, leaving the previous value in place.
                if (v != 0) {
                    r2 = v;
                    r2Load = v;
                }
                break;
            }

            default: {
                // This check runs for every tab outside the three above, but only "R1" then stores
                // anything.
                if (v < 0)
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExInvalidVal1, tab));
                switch (tab) {
                    case "R1":
                        r1 = v;
                        r1Load = v;
                        break;
                }
            }
        }
    }

    @Override
    public final void setSweep(String property, double v, double[] se, double[] oe, double[] ws)
            throws CalcException
    {
        switch (property) {
            case "Vo": {
                // Vi and Vo need no positive check, so they return before the resistance
                // validation below.
                vIn = v * computeGain();
                return;
            }
            case "Vi": {
                vIn = v;
                return;
            }
        }

        if (v <= 0)
            throw new CalcException(TheApp.formatString(
                    R.string.SchExInvalidVal1, property));

        switch (property) {
            case "R1": {
                r1 = v;
                // Solves (R1 + rOut)/(R2 || rIn) + 1 = attenuation for the bottom branch. Example:
                // att=3, rOut=0, R1=2k gives 1000; with rIn=10k, R2 = 1000·10000/9000 ≈ 1111, and
                // 1111 || 10000 ≈ 1000.
                v = (v + rOut) / (attenuation - 1);
                // Now, v = r2 || rIn
                if (rIn <= 0)
                    r2 = v;
                else
                    r2 = v * rIn / (rIn - v);
                break;
            }
            case "R2": {
                r2 = v;
                if (!(rIn <= 0))
                    v = v * rIn / (rIn + v);
                // Gives R1 for the ideal attenuation, less rOut as in evaluate.
                r1 = v * (attenuation - 1) - rOut;
                break;
            }
        }

        // The swept resistor keeps its exact value, and its partner is rounded to the series in
        // se.
        r1Load = "R1".equals(property) ? r1 : ESeries.roundToNearest(r1, se);
        r2Load = "R2".equals(property) ? r2 : ESeries.roundToNearest(r2, se);
    }

    @Override
    public final void sweepAll(double[] se, double[] oe, double[] ws)
    {
        // Both placed values are snapped to the series, discarding any exact value set earlier.
        r1Load = ESeries.roundToNearest(r1, se);
        r2Load = ESeries.roundToNearest(r2, se);
    }

    /**
     * Returns the R1 value that gives the target attenuation for the
     * given R2.
     */
    @Override
    public final double evaluate(double r2)
    {
        if (rIn <= 0) {
            // The same relation as in setSweep's R2 case. Example: att=2, rOut=50, R2=1k gives
            // R1=950.
            return (attenuation - 1) * r2 - rOut;
        } else {
            return (attenuation - 1) * (r2 * rIn / (r2 + rIn)) - rOut;
        }
    }

    /**
     * Copies {@link #attenuation}, {@link #rOut} and {@link #rIn} from the
     * parameter map and sets {@link #vIn} to 1.
     */
    @Override
    public final void loadProperties(ParamMap map)
            throws CalcException
    {
        attenuation = map.getDouble("Att");
        // Locals shadow the fields so that nothing is stored until the check below passes; a throw
        // leaves the previous state untouched.
        final double rOut = map.getDouble("Out");

        double rIn = -1;
        // A missing, zero or negative load value leaves rIn at -1, meaning no load.
        final double value = map.getDoubleOr("In", -1);
        if (!(value <= 0))
            rIn = value;
        // 1 + rOut/rIn is the smallest attenuation the source and load impose even with R1=0 and
        // R2 absent. Example: rOut=50, rIn=50 gives 2, so a target of 2 or less is refused.
        final double imposed = (rIn + rOut) / rIn;
        if (rIn > 0 && imposed >= attenuation)
            throw new CalcException(TheApp.formatString(
                    R.string.ResDivExAtt1,
                    UnitFormatter.formatScientific(imposed)));

        this.rOut = rOut;
        this.rIn = rIn;
        // Input voltage restarts at 1 V, so the reported voltages, currents and powers begin per
        // volt of input.
        vIn = 1;
    }

    /**
     * Returns the relative deviation of the attenuation given by R1 and R2
     * from the target attenuation.
     */
    @Override
    public final double combine(double r1, double r2)
    {
        if (rIn <= 0) {
            // Example: target 2, rOut=0, R1=1.1k, R2=1k gives att 2.1 and a deviation of +0.05; a
            // negative result means too little attenuation.
            final double att = (rOut + r1) / r2 + 1;
            return (att - attenuation) / attenuation;
        }
        final double att = (rOut + r1) / (r2 * rIn / (r2 + rIn)) + 1;
        return (att - attenuation) / attenuation;
    }

    /**
     * Keeps the attenuation and its value in dB in step with each other.
     */
    @Override
    public final Map mapValues(Object key, Object value)
    {
        // Editing either field returns a map holding only the other field's new text.
        if (key.equals("Att")) {
            final HashMap map = new HashMap();
            try {
                final double att = UnitFormatter.parseValue(value.toString());
                // Ratios of zero or below have no dB value, so the dB field is cleared as for
                // unparsable input.
                if (att > 0) {
                    map.put("AttDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(att)));
                    return map;
                }
            } catch (NumberFormatException exc) {
                // an unparsable value clears the linked field
            }
            map.put("AttDb", "");
            return map;
        }
        if (key.equals("AttDb")) {
            final HashMap map = new HashMap();
            try {
                final double db = UnitFormatter.parseValue(value.toString());
                // Negative dB would mean gain, so only zero or more fills the ratio field.
                if (db >= 0) {
                    map.put("Att", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(db)));
                    return map;
                }
            } catch (NumberFormatException exc) {
                // an unparsable value clears the linked field
            }
            map.put("Att", "");
            return map;
        }
        // Keys other than the two linked fields need no update.
        return null;
    }

    //----------------------------------------------------------
    // Private helpers for the operating point values
    //----------------------------------------------------------

    /**
     * Returns the current through R2.
     */
    private double r2CurrentFor(double g)
    {
        final double vOut = scaleByInput(g);
        // The output voltage appears across R2, so Ohm's law on it gives R2's current.
        return vOut / r2Load;
    }

    /**
     * Returns the current through Ri.
     */
    private double rInCurrentFor(double g)
    {
        // Without a load, no current flows in Rin, and zero is returned rather than dividing by
        // the -1 sentinel.
        return rIn > 0 ? scaleByInput(g) / rIn : 0;
    }

    /**
     * Returns the current through Rout.
     */
    private double routCurrentFor(double g)
    {
        final double vOut = scaleByInput(g);
        final double vDrop = vIn - vOut;
        // Everything not dropped at the output falls across Rout and R1 in series, so this current
        // is shared by both.
        return vDrop / (rOut + r1Load);
    }

    /**
     * Returns the voltage drop across Rout.
     */
    private double routVoltageFor(double g)
    {
        final double vOut = scaleByInput(g);
        final double vDrop = vIn - vOut;
        // The series drop splits in proportion to resistance; R1's share is computed the same way
        // in r1VoltageFor.
        return vDrop * rOut / (rOut + r1Load);
    }

    /**
     * Returns the voltage drop across R1.
     */
    private double r1VoltageFor(double g)
    {
        final double vOut = scaleByInput(g);
        final double vDrop = vIn - vOut;
        return vDrop * r1Load / (rOut + r1Load);
    }

    /**
     * Returns the voltage across R2, which is the output voltage.
     */
    private double outputVoltageFor(double g)
    {
        return scaleByInput(g);
    }

    /**
     * Returns the output node voltage for the given gain value.
     */
    private double scaleByInput(double g)
    {
        // Multiplying by gain (1/attenuation) turns the input voltage into the output node
        // voltage.
        return g * vIn;
    }

    //----------------------------------------------------------
    // Solver
    //----------------------------------------------------------

    @Override
    public final void runSweep(int tabId, double v, double[] pe, double[] se, double[] ws, Solver.Listener listener)
    {
        // Only the attenuation tab is handled; other tab ids produce no report. The element passes
        // itself with v and 10·v to reportEvaluated.
        if (tabId == R.string.TuneLblAtt)
            reportEvaluated(listener, this, v, 10 * v, UnitFormatter::formatResistance, pe);
    }

    @Override
    public final Choice[] getOutputs()
    {
        // The Choice shows the target in ratio and dB, prefills the placed R2, and names the
        // columns R2, R1 and deviation.
        final Choice c1 = new Choice(R.string.TuneLblAtt,
                TheApp.loadString(R.string.TuneLblAtt),
                TheApp.formatString(R.string.TuneTgtAtt2,
                        UnitFormatter.formatScientific(attenuation),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(attenuation))), "R2",
                UnitFormatter.formatResistance(r2Load),
                OhmUnit.values(),
                new String[]{"R2", "R1",
                        TheApp.loadString(R.string.TuneHdrDev)});

        return new Choice[]{c1};
    }

    @Override
    public final Simulation.Sweep getCircuit()
    {
        final ArrayList list = new ArrayList();
        // Node 1 is ground. The source sits between nodes 1 and 2, Rout and R1 run in series from
        // node 2 through node 3 to output node 4, and R2, Rin and the voltmeter all sit across
        // node 4 and ground.
        list.add(new app.stamp.Sweep()
                .setNode(0, 1)
                .setNode(1, 2));
        list.add(Resistor2.create(rOut)
                .setNode(0, 2)
                .setNode(1, 3));
        list.add(Resistor2.create(r1Load)
                .setNode(0, 3)
                .setNode(1, 4));
        list.add(Resistor2.create(r2Load)
                .setNode(0, 1)
                .setNode(1, 4));
        list.add(Resistor2.create(rIn)
                .setNode(0, 1)
                .setNode(1, 4));
        list.add(new Ground()
                .setNode(0, 1));
        list.add(new Voltmeter()
                .setNode(0, 1)
                .setNode(1, 4));
        return Simulation.Sweep.createMagnitude(list);
    }

    @Override
    public final void simulate(int tabId, String[] v, double[] pe, double[] se, double[] ws)
            throws CalcException
    {
        try {
            if (tabId == R.string.TuneLblAtt) {
                // v[0] is taken as R2 and v[1] as R1; zero is accepted but a negative value is
                // refused.
                final double rf = UnitFormatter.parseValue(v[0]);
                if (rf < 0)
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExInvalidVal2, "R2", UnitFormatter.formatResistance(rf)));
                // R2 is stored before R1 is parsed, so a bad R1 entry leaves the new R2 already in
                // place.
                r2 = rf;
                r2Load = rf;

                final double rg = UnitFormatter.parseValue(v[1]);
                if (rg < 0)
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExInvalidVal2, "R1", UnitFormatter.formatResistance(rg)));
                r1 = rg;
                r1Load = rg;
            }
        } catch (NumberFormatException exc) {
            // Parse failures are rethrown as CalcException, the only exception this method
            // declares.
            throw new CalcException(exc.getMessage());
        }
    }
}
