/*
 * Sizes the resistors of a two-op-amp driver that turns a single-ended input into a differential
 * output, reports them, and builds both a schematic and a netlist for a frequency sweep. Each
 * resistor has an ideal value and a value rounded to a preferred series, and all methods share
 * these fields. loadProperties must run before computeAll, because computeAll, setSweep and the op
 * amp bandwidth all read the target gain, which stays 0 until then. computeAll derives every ideal
 * value and then rounds them through sweepAll. setValue and setSweep edit single resistors, and
 * the listing methods and getCircuit read whatever values are current.
 */
package amp;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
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
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
Single-ended to differential output driver built from two op amps.
The differential gain is 2 * R2 / R1.
*/
final class SingleEndedToDiffDriver extends CircuitElement
    implements Solver, Simulation {
    /**
     * Ideal (unrounded) resistor values. They start at -1, and r5Ideal is set back to -1 whenever
     * the gain is 2 or less, which marks R5 as absent.
     */
    private double r1Ideal = -1, r2Ideal = -1, r3Ideal = -1, r4Ideal = -1, r5Ideal = -1;
    /**
     * Values after rounding to the series, read by getCircuit, the property listings and
     * gainRatio.
     */
    private double r1 = -1, r2 = -1, r3 = -1, r4 = -1, r5 = -1;
    /**
     * Target differential gain taken from the "Gain" property. It stays 0 until loadProperties
     * runs.
     */
    private double gain = 0;
    /**
     * Upper sweep frequency, replaced by the "Freq" property in loadProperties.
     */
    private double maxFreq = 100000;

    /**
     * Gain the rounded resistors actually give, not the target. For example, R1 = 1000 and R2 =
     * 4700 give 9.4.
     */
    private double gainRatio() {
        return 2.0 * r2 / r1;
    }

    // schematic drawing of the circuit
    static ArrayList buildSchematic() {
        ArrayList part = new ArrayList();
        part.add(new CompositeShape(200, 175, Shape.opAmpMirrored,
                "U1", 80, -30, 70, -90));
        part.add(new CompositeShape(200, -100, Shape.opAmp,
                "U2", 80, -30, 70, -90));
        part.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 40, 0, 20));
        part.add(new CompositeShape(300, 200, Shape.resistorHorizontal, "R2", -10, 20, 20, 20));
        part.add(new CompositeShape(175, 50, Shape.resistorHorizontal, "R3", 60, 5, 90, 5));
        part.add(new CompositeShape(250, 25, Shape.resistorHorizontal, "R3", -10, -30, 20, -30));
        part.add(new CompositeShape(250, -50, Shape.resistorHorizontal, "R3", -10, 20, 20, 20));
        part.add(new CompositeShape(175, -75, Shape.resistorHorizontal, "R3", 60, -25, 90, -25));
        part.add(new CompositeShape(75, -175, Shape.resistorHorizontal, "R4", 0, 20, 0, -35));
        part.add(new CompositeShape(75, 25, Shape.resistorVertical, "R5", 20, -20, 20, -40));
        part.add(new CompositeShape(50, -175, Shape.ground));
        part.add(new Line(new float[] {0, 50},
                          new float[] { 150, 150}));
        part.add(new Line(new float[] {150, 150, 225},
                                      new float[] { 100,  25,  25 }));
        part.add(new Line(new float[] {250, 350},
                          new float[] { 50, 50}));
        part.add(new Line(new float[] {325, 375},
                          new float[] { 25,  25}));
        part.add(new Line(new float[] {250, 375},
                          new float[] {-75, -75}));
        part.add(new Line(new float[] {150, 150, 225},
                          new float[] {-125, -50, -50}));
        part.add(new Line(new float[] {150, 150, 275},
                          new float[] { 150, 200, 200}));
        part.add(new Line(new float[] {375, 375},
                          new float[] { 200, -150}));
        part.add(new Line(new float[] {325, 350, 350, 450},
                          new float[] { -50, -50, 150, 150}));
        part.add(new Line(new float[] {350, 450},
                          new float[] {-150, -150}));
        part.add(new Line(new float[] {75, 75, 125},
                          new float[] { 50, 100, 100}));
        part.add(new Line(new float[] {75, 75, 125},
                          new float[] {-50, -125, -125}));
        part.add(new Junction(150, 150));
        part.add(new Junction(150, 50));
        part.add(new Junction(150, -75));
        part.add(new Junction(350, 125));
        part.add(new Junction(350, 50));
        part.add(new Junction(375, 25));
        part.add(new Junction(375, -75));
        part.add(new Junction(375, -150));
        part.add(new TextLabel(10, -150, TheApp.loadString(R.string.SchVref)));
        part.add(new TextLabel("G", 75, -250));
        part.add(new TextLabel("Rin", 75, -275));
        return part;
    }

    /**
     * Combines the target gain, maxFreq and a factor of 100 through multiplyAll. The result goes
     * to both simulated op amps and is shown as the minimum GBW detail for U1 and U2.
     */
    private double gbw() {
        return CircuitElement.multiplyAll(gain, maxFreq, 100.0);
    }

    /**
     * Registers the three user inputs with their default strings and numeric limits. The defaults
     * "2" and "6.021" are the same gain in ratio and dB form, which mapValues keeps in step.
     */
    SingleEndedToDiffDriver(int id) {
        super(DriverType.SingleEndedToDiffOutDriver, id);
        AbstractMap m = getPropertySet();
        m.put("Gain", new Message(3, R.string.AmpInGain, "2",
                                    0.001, 1e6));
        m.put("GainDb", new Message(3, R.string.AmpInGainDb, "6.021",
                                    -60, 120));
        m.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e9));
    }

    private String gainLabel() {
        // The local gain hides the field, so the label shows the gain the rounded R1 and R2
        // achieve rather than the target.
        double gain = gainRatio();
        return TheApp.formatString(R.string.DrvSchGain2,
            UnitFormatter.formatScientific(gain),
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
    }

    /**
     * The reported input resistance is the rounded R1 alone.
     */
    private double getInputR() {
        return r1;
    }

    /**
     * Acts only for the gain-tuning action and ignores every other action. It takes R1 and R2 from
     * inputs[0] and inputs[1] and rederives R5 from the current r3Ideal. For example, R1 = 1000,
     * R2 = 4700 and r3Ideal = 1000 give r5Ideal = 1000 / 3.7 ≈ 270.3. The frequencies array serves
     * as the rounding table here.
     */
    @Override
    public final void simulate(int action, String[] inputs, double[] frequencies,
                               double[] sw, double[] output) throws CalcException {
        if (action == R.string.TuneLblGain) {
            try {
                r1 = r1Ideal = UnitFormatter.parseValue(inputs[0]);
                r2 = r2Ideal = UnitFormatter.parseValue(inputs[1]);
                // Resetting R5 first means that a parsed gain of 2 or less leaves R5 absent.
                r5Ideal = -1;
                // Uses the gain given by the R1 and R2 just parsed, so the gain > 2 test follows
                // the parsed resistors.
                if (gainRatio() > 2)
                    r5Ideal = r3Ideal / ((r2Ideal / r1Ideal) - 1);
                r5 = ESeries.roundToNearest(r5Ideal, frequencies);
            } catch (NumberFormatException nfe) {
                // Parse failures reach the caller as CalcException, so they are not passed on as
                // NumberFormatException.
                throw new CalcException(nfe.getMessage());
            }
        }
    }

    /**
     * Node 1 is ground, and the swept source drives node 2 from it. R1 joins nodes 2 and 3 and R2
     * joins nodes 3 and 7. The four equal R3 copies link nodes 4 and 5 with outputs 6 and 7. The
     * voltmeter reads the difference between nodes 7 and 6.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList components = new ArrayList();
        components.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2)); // input source

        components.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 3)); // r1
        components.add(Resistor2.create(r2).setNode(0, 3).setNode(1, 7)); // r2
        components.add(Resistor2.create(r3).setNode(0, 4).setNode(1, 6)); // r3a
        components.add(Resistor2.create(r3).setNode(0, 4).setNode(1, 7)); // r3b
        components.add(Resistor2.create(r3).setNode(0, 5).setNode(1, 6)); // r3c
        components.add(Resistor2.create(r3).setNode(0, 5).setNode(1, 7)); // r3d

        // U1 has pin 1 at the R1/R2 junction (node 3), while U2 has pin 1 at ground (node 1). Both
        // get the same bandwidth from gbw.
        components.add(new OpAmp(gbw())
                    .setNode(2, 6).setNode(1, 3).setNode(0, 4));
        components.add(new OpAmp(gbw())
                    .setNode(2, 7).setNode(1, 1).setNode(0, 5));

        components.add(new Ground().setNode(0, 1)); // gnd
        components.add(new Voltmeter().setNode(0, 7).setNode(1, 6)); // differential output voltage

        return Simulation.Sweep.createFrequencySweep(components, maxFreq);
    }

    /**
     * Returns null for names it does not know.
     */
    @Override
    public final Component findProperty(String requestedName, boolean summaryView) {
        switch (requestedName) {
            case "R1":
                return new Component(this, requestedName, 1, r1Ideal, r1);
            case "R2":
                return new Component(this, requestedName, 1, r2Ideal, r2);
            case "R3":
                return new Component(this, requestedName, 1, r3Ideal, r3);
            case "R4":
                return new Component(this, requestedName, 1, r4Ideal, r4);
            case "R5":
                // A rounded R5 that is not positive (the -1 marker) is reported as infinite for
                // both the ideal and the actual value.
                return (r5 > 0 ? new Component(this, requestedName, 1, r5Ideal, r5)
                    : new Component(this, requestedName, 1, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY));
            case "U1":
            case "U2":
                // U1 and U2 share one description, and the GBW detail is left out in summary view.
                Component c = new Component(this, requestedName, 47, TheApp.loadString(R.string.LblOA));
                if (!summaryView)
                    c.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));
                return c;
            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean summaryView) {
        ArrayList list = new ArrayList();
        list.add(new Component(this, "R1", 1, r1Ideal, r1));
        list.add(new Component(this, "R2", 1, r2Ideal, r2));
        list.add(new Component(this, "R3", 1, r3Ideal, r3));
        list.add(new Component(this, "R4", 1, r4Ideal, r4));
        list.add(findProperty("R5", summaryView));
        Component c = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
        if (!summaryView) {
            c.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));
        }
        list.add(c);
        c = new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA));
        if (!summaryView) {
            c.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));
        }
        list.add(c);
        // Both G and Rin are computed from the rounded resistors, so after rounding they can
        // differ from the target gain.
        list.add(new Component(this, "G", -49, gainLabel()));
        list.add(new Component(this, "Rin", -49,
            TheApp.formatString(R.string.DrvSchRin1, UnitFormatter.formatResistance(getInputR()))));
        return list;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{
            new float[] {1,1},
            new float[] {1},
        };
    }

    @Override
    public final ArrayList listElements(boolean reportUnimportantElements) {
        ArrayList list = new ArrayList();
        // Achieved gain from the rounded R1 and R2, shown both as a ratio and in dB.
        double gain = gainRatio();
        list.add(new StringPair(TheApp.loadString(R.string.SchGain),
            TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(gain),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        list.add(new StringPair(TheApp.loadString(R.string.DrvRinMin), UnitFormatter.formatResistance(getInputR())));
        // The GBW line is added only when reportUnimportantElements is false.
        if (!reportUnimportantElements) {
            list.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gbw())));
        }
        return list;
    }

    @Override
    public final ArrayList listChildren(boolean reportUnimportantElements) {
        // Rebuilds the schematic list on every call, without caching it.
        return buildSchematic();
    }

    @Override
    public final void computeAll(double[] thresholds, double[] fixedValuesFirst, double[] fixedValuesSecond) {
        // With no series table, R1 is fixed at 1000 and R2 is set straight from the target. For
        // example, gain 10 gives R2 = 5000.
        if (thresholds == null) {
            r1Ideal = 1000;
            r2Ideal = gain * r1Ideal / 2;
        } else {
            // pick the series pair whose ratio R2/R1 is closest to half the gain
            double[] bracket = new double[2];
            double bestError = Double.MAX_VALUE;
            for (double base : thresholds) {
                // Each series value is tried as R1, and the R2 that gives the target is gain/2
                // times it. roundToNearestPair fills the bracket around that target.
                int higherBracket = ESeries.roundToNearestPair(gain * 0.5 * base, thresholds, bracket);
                // Walks down from the upper bracket index to 0, so both values around the target
                // are tried for each base. It relies on roundToNearestPair returning at least 1.
                do {
                    higherBracket--;
                    double candidate = bracket[higherBracket];
                    // Relative error of the gain the pair would give. For example, gain 10, base
                    // 1.0 and candidate 4.7 give |9.4/10 − 1| = 0.06. Only a strictly smaller
                    // error replaces the best pair, so the first pair wins any tie.
                    double error = Math.abs((candidate + candidate) / (gain * base) - 1.0);
                    if (error < bestError) {
                        r1Ideal = base;
                        r2Ideal = candidate;
                        bestError = error;
                    }
                } while (higherBracket > 0);
            }
            // R1 and R2 are scaled by the same factor, so the chosen ratio is kept.
            double decades = ESeries.decadeScale(1000, thresholds);
            r1Ideal *= decades;
            r2Ideal *= decades;
        }
        // R3 is fixed at 1000 and R4 is always half of R3.
        r3Ideal = 1000;
        r4Ideal = r3Ideal / 2;
        r5Ideal = -1;
        // This test uses the target gain, while simulate tests the gain from its parsed resistors.
        // For example, gain 10 with R1 = 1000 and R2 = 5000 gives R5 = 1000 / 4 = 250.
        if (gain > 2) {
            r5Ideal = r3Ideal / ((r2Ideal / r1Ideal) - 1);
        }
        // Copying first leaves every rounded field holding a value, and sweepAll then replaces
        // each one with its rounded version.
        r1 = r1Ideal;
        r2 = r2Ideal;
        r3 = r3Ideal;
        r4 = r4Ideal;
        r5 = r5Ideal;
        sweepAll(thresholds, fixedValuesFirst, fixedValuesSecond);
    }

    @Override
    public final void setValue(String property, double val) throws CalcException {
        switch (property) {
            case "R1":
                if (val <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
                }
                r1 = r1Ideal = val;
                break;
            case "R2":
                if (val <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
                }
                r2 = r2Ideal = val;
                break;
            case "R3":
                if (val <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
                }
                r3 = r3Ideal = val;
                break;
            case "R4":
                // R4 accepts zero, but negative values are rejected.
                if (val < 0) { // can be zero
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
                }
                r4 = r4Ideal = val;
                break;
            case "R5":
                if (val != 0) { // zero leaves R5 unchanged
                    r5 = r5Ideal = val;
                }
                break;
            default:
                // Names it does not know are still checked for a positive value, but the value is
                // not stored.
                if (val <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
                }
                break;
        }
    }

    @Override
    public final void setSweep(String property, double val, double[] thresholds,
                               double[] fixedValuesFirst, double[] fixedValuesSecond) throws CalcException {
        // This first check rejects negative values for every property. The checks in the cases
        // below also reject zero, except for R4.
        if (val < 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        switch (property) {
            case "R1":
                if (val <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
                }
                r1 = r1Ideal = val;
                // Keeps R2/R1 at half the target gain. For example, gain 10 and R1 = 2000 give R2
                // = 10000.
                r2 = r2Ideal = gain * r1Ideal / 2;
                r2 =  ESeries.roundToNearest(r2, thresholds);
                break;
            case "R2":
                if (val <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
                }
                r2 = r2Ideal = val;
                // The reverse of the R1 case: R1 = 2·R2/gain.
                r1 = r1Ideal = 2 * r2Ideal / gain;
                r1 =  ESeries.roundToNearest(r1, thresholds);
                break;
            case "R3":
                if (val <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
                }
                r3 = r3Ideal = val;
                r4 = r4Ideal = r3Ideal / 2;
                r4 =  ESeries.roundToNearest(r4, thresholds);
                break;
            case "R4":
                // Zero is stored for R4 but leaves R3 unchanged, which avoids making R3 zero.
                r4 = r4Ideal = val;
                if (val > 0) {
                    r3 = r3Ideal = 2 * r4Ideal;
                    r3 =  ESeries.roundToNearest(r3, thresholds);
                }
                break;
            case "R5":
                if (val <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
                }
                // R5 applies only when the target gain is above 2, and otherwise the value is
                // ignored. R3 = R5·(gain/2 − 1) is the inverse of the computeAll formula. For
                // example, gain 10 and R5 = 250 give R3 = 1000.
                if (gain > 2) {
                    r5 = r5Ideal = val;
                    r3 = r3Ideal = r5Ideal * ((gain / 2) - 1);
                    r3 =  ESeries.roundToNearest(r3, thresholds);
                }
                break;
            default:
                if (val <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
                }
                break;
        }
    }

    @Override
    public final void sweepAll(double[] thresholds, double[] fixedValuesFirst, double[] fixedValuesSecond) {
        r1 =  ESeries.roundToNearest(r1Ideal, thresholds);
        r2 =  ESeries.roundToNearest(r2Ideal, thresholds);
        r3 =  ESeries.roundToNearest(r3Ideal, thresholds);
        r4 =  ESeries.roundToNearest(r4Ideal, thresholds);
        r5 =  ESeries.roundToNearest(r5Ideal, thresholds);
    }

    @Override
    public final void loadProperties(ParamMap map) throws CalcException {
        // Gain is read with getDouble and has no default, while Freq falls back to 100000. GainDb
        // is not read here, and mapValues keeps it in step with Gain.
        gain = map.getDouble("Gain");
        maxFreq = map.getDoubleOr("Freq", 100000);
    }

    @Override
    public final Map mapValues(Object targetProperty, Object propertyValue) {
        if (targetProperty.equals("Gain")) {
            Map<String, String> map = new HashMap<>();
            try {
                double val = UnitFormatter.parseValue(propertyValue.toString());
                // Only a positive ratio has a dB value. A ratio that is zero, negative or
                // unparsable clears GainDb to an empty string.
                if (val > 0) {
                    val = UnitFormatter.voltageToDb(val);
                    map.put("GainDb", UnitFormatter.formatScientific(val));
                    return map;
                }
            } catch (NumberFormatException nfe) {
            }
            map.put("GainDb", "");
            return map;
        } else if (targetProperty.equals("GainDb")) {
            Map<String, String> map = new HashMap<>();
            try {
                double val = UnitFormatter.parseValue(propertyValue.toString());
                // Any parsed dB value, including a negative one, converts to a ratio. A string
                // that fails to parse clears Gain.
                val = UnitFormatter.dbVoltageRatio(val);
                map.put("Gain", UnitFormatter.formatScientific(val));
                return map;
            } catch (NumberFormatException nfe) {
                map.put("Gain", "");
                return map;
            }
        } else {
            return null;
        }
    }

    @Override
    public final Choice[] getOutputs() {
        // Offers a single tuning target, the gain, with R1 as the swept value and columns for R1,
        // R2 and the deviation.
        return new Choice[] {
            new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                       TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain),
                           UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))), "R1", UnitFormatter.formatResistance(r1),
                       OhmUnit.values(), new String[] { "R1", "R2", TheApp.loadString(R.string.TuneHdrDev) } )
        };
    }

    @Override
    public final void runSweep(int action, double vin, double[] frequencies, double[] sweepValues,
                               double[] results, Listener listener) {
        if (action == R.string.TuneLblGain) {
            // Passes half the target gain, which is the R2/R1 ratio the design aims for, and a
            // sweep range from vin to 10·vin. Other actions produce nothing.
            reportSweep(listener, gain * 0.5, vin, 10 * vin, UnitFormatter::formatResistance, frequencies);
        }
    }
}
