/*
 * Sizes the resistors of a rectifier stage built from two op-amps and two diodes so that it meets
 * a target gain, and describes its parts, schematic and tuning options. loadProperties reads the
 * gain and frequency first. Then computeAll, setValue, setSweep, sweepAll or simulate fill the R1
 * and R2 pairs, and the listing methods read those pairs back. R2 to R5 share one value pair, so
 * the gain shown is the ratio of R2 to R1 in use, not the target. mapValues keeps the Gain and
 * GainDb inputs in step.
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
import model.Choice;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class ActiveFullWaveRectifier extends CircuitElement implements Solver {

    // Seed values are the computed resistances, Value ones the resistances in use.
    private double r1Seed = -1.0D;
    /**
     * Each resistance starts at -1 to mark it as unset. Until computeAll or a setter runs,
     * getGainRatio divides -1 by -1 and reports 1.
     */
    private double r2Seed = -1.0D;
    private double r1Value = -1.0D;
    private double r2Value = -1.0D;
    private double gain = 0.0D;
    /**
     * loadProperties replaces this value and falls back to 1000, not 100000, when the Freq input
     * is absent.
     */
    private double freq = 100000.0D;

    ActiveFullWaveRectifier(int elemId) {
        super(OpAmpCircuitType.ActiveFullWaveRectifier, elemId);

        // Registers the three user inputs with their default text and allowed range: gain 0.001 to
        // 1e6, gain in dB -60 to 120, and frequency 1 to 1e6.
        AbstractMap vars = this.getPropertySet();
        vars.put("Gain", new Message(3,  R.string.AmpInGain,   "1", 1.0E-3D, 1000000.0D));
        vars.put("GainDb", new Message(3,  R.string.AmpInGainDb, "0",   -60.0D,   120.0D));
        vars.put("Freq", new Message(3,  R.string.AmpInFreq,   "1k",   1.0D, 1000000.0D));
    }

    /**
     * Uses the values in use rather than the seeds, so the displayed gain reflects rounded parts.
     * For example, R1 = 100 kΩ and R2 = 220 kΩ give 2.2.
     */
    private double getGainRatio() {
        return this.r2Value / this.r1Value;
    }

    /**
     * Builds the fixed schematic that listChildren returns. The part labels match the names that
     * findProperty and listProperties accept. It also draws the connecting wires with junction
     * dots, two small traces under the circuit and the gain label G.
     */
    static ArrayList defaultComponents() {
        ArrayList schematic = new ArrayList();
        schematic.add(new CompositeShape(225.0F, 125.0F, Shape.opAmp, "U1", 40.0F, -10.0F, 40.0F, -100.0F));
        schematic.add(new CompositeShape(525.0F, 75.0F, Shape.opAmp, "U2", 40.0F, -10.0F, 40.0F, -100.0F));
        schematic.add(new CompositeShape(75.0F, 150.0F, Shape.resistorVertical, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        schematic.add(new CompositeShape(300.0F, 150.0F, Shape.resistorVertical, "R2", -20.0F, 20.0F, 20.0F, 20.0F));
        schematic.add(new CompositeShape(300.0F, 0.0F, Shape.resistorVertical, "R3", -20.0F, -35.0F, 20.0F, -35.0F));
        schematic.add(new CompositeShape(400.0F, 150.0F, Shape.resistorVertical, "R4", 0.0F, 20.0F, 40.0F, 20.0F));
        schematic.add(new CompositeShape(600.0F, 150.0F, Shape.resistorVertical, "R5", 0.0F, 20.0F, 0.0F, -35.0F));
        schematic.add(new CompositeShape(375.0F, 125.0F, Shape.diodeVertical, "D1", 30.0F, -20.0F, 30.0F, -40.0F));
        schematic.add(new CompositeShape(375.0F, 50.0F, Shape.diodeVertical, "D2", 30.0F, -20.0F, 30.0F, -40.0F));
        schematic.add(new CompositeShape(175.0F, 50.0F, Shape.ground));
        schematic.add(new Line(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
        schematic.add(new Line(new float[]{300.0F, 150.0F, 150.0F, 275.0F}, new float[]{0.0F, 0.0F, 150.0F, 150.0F}));
        schematic.add(new Line(new float[]{150.0F, 175.0F}, new float[]{100.0F, 100.0F}));
        schematic.add(new Line(new float[]{475.0F, 475.0F, 575.0F}, new float[]{50.0F, 150.0F, 150.0F}));
        schematic.add(new Line(new float[]{375.0F, 475.0F}, new float[]{0.0F, 0.0F}));
        schematic.add(new Line(new float[]{675.0F, 675.0F, 725.0F}, new float[]{25.0F, 150.0F, 150.0F}));
        schematic.add(new Junction(150.0F, 100.0F));
        schematic.add(new Junction(150.0F, 150.0F));
        schematic.add(new Junction(375.0F, 150.0F));
        schematic.add(new Junction(375.0F, 75.0F));
        schematic.add(new Junction(375.0F, 0.0F));
        schematic.add(new Junction(475.0F, 150.0F));
        schematic.add(new Junction(675.0F, 150.0F));
        schematic.add(new Line(Shape.colorFrame, new float[]{0.0F, 125.0F}, new float[]{210.0F, 210.0F}));
        schematic.add(new Line(Shape.colorGrid, new float[]{25.0F, 35.0F, 55.0F, 75.0F, 95.0F, 105.0F}, new float[]{210.0F, 230.0F, 190.0F, 230.0F, 190.0F, 210.0F}));
        schematic.add(new Line(Shape.colorFrame, new float[]{600.0F, 725.0F}, new float[]{210.0F, 210.0F}));
        schematic.add(new Line(Shape.colorGrid, new float[]{625.0F, 635.0F, 645.0F, 655.0F, 665.0F, 675.0F, 685.0F, 695.0F, 705.0F}, new float[]{210.0F, 230.0F, 210.0F, 230.0F, 210.0F, 230.0F, 210.0F, 230.0F, 210.0F}));
        schematic.add(new TextLabel("G", 75.0F, -60.0F));
        return schematic;
    }

    /**
     * Bases the op-amp requirement on the target gain, not the realised ratio, combining it with
     * freq and a factor of 100. Both op-amps show this same figure.
     */
    private double getGainBandwidth() {
        return CircuitElement.multiplyAll(this.gain, this.freq, 100.0D);
    }

    private String getGainLabel() {
        double ratio = this.getGainRatio();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatScientific(ratio), UnitFormatter.formatDb(UnitFormatter.voltageToDb(ratio)));
    }

    /**
     * Applies a tuning result for the gain choice. inputs[0] is R1 and inputs[1] is R2, and each
     * is set as both seed and value, so no series rounding follows. Any other simId leaves the
     * state unchanged. Unparsable text becomes a CalcException carrying the parse message.
     */
    @Override
    public final void simulate(int simId, String[] inputs, double[] dEf, double[] dCap, double[] dLn) throws CalcException {
        if (simId == R.string.TuneLblGain) {
            try {
                this.r1Value = this.r1Seed = UnitFormatter.parseValue(inputs[0]);
                this.r2Seed = UnitFormatter.parseValue(inputs[1]);
                this.r2Value = this.r2Seed;
            } catch (NumberFormatException ex) {
                throw new CalcException(ex.getMessage());
            }
        }
    }

    /**
     * R2 to R5 all report the same R2 pair. The op-amps get a minimum-GBW detail unless simplify
     * is set. D1, D2, G and any unknown name return null.
     */
    @Override
    public final Component findProperty(String name, boolean simplify) {
        switch(name) {
            case "R1":
                return new Component(this, name, 1, this.r1Seed, this.r1Value);
            case "R2":
            case "R3":
            case "R4":
            case "R5":
                return new Component(this, name, 1, this.r2Seed, this.r2Value);
            case "U1":
            case "U2":
                Component opamp = new Component(this, name, 47, TheApp.loadString(R.string.LblOA));
                if (!simplify) {
                    opamp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(this.getGainBandwidth()));
                }

                return opamp;
            default:
                return null;
        }
    }

    /**
     * Lists the parts in a fixed order: R1, R2 to R5, D1, D2, U1, U2, and last the label G, which
     * is built from the ratio in use.
     */
    @Override
    public final ArrayList listProperties(boolean simplify) {
        ArrayList result = new ArrayList();
        result.add(new Component(this, "R1", 1, this.r1Seed, this.r1Value));
        result.add(new Component(this, "R2", 1, this.r2Seed, this.r2Value));
        result.add(new Component(this, "R3", 1, this.r2Seed, this.r2Value));
        result.add(new Component(this, "R4", 1, this.r2Seed, this.r2Value));
        result.add(new Component(this, "R5", 1, this.r2Seed, this.r2Value));
        result.add((new Component(this, "D1", 43, "")).addDetail("", TheApp.loadString(R.string.ICDiodeSmallSignalFast)));
        result.add((new Component(this, "D2", 43, "")).addDetail("", TheApp.loadString(R.string.ICDiodeSmallSignalFast)));
        Component opamp = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
        if (!simplify) {
            opamp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(this.getGainBandwidth()));
        }

        result.add(opamp);
        opamp = new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA));
        if (!simplify) {
            opamp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(this.getGainBandwidth()));
        }

        result.add(opamp);
        result.add(new Component(this, "G", -49, this.getGainLabel()));
        return result;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1.0F, 1.0F}, {1.0F}};
    }

    /**
     * Gives the summary rows: the achieved gain as a ratio and in dB, the input resistance taken
     * as R1 in use, and the GBW only when simplify is false.
     */
    @Override
    public final ArrayList listElements(boolean simplify) {
        ArrayList result = new ArrayList();
        double ratio = this.getGainRatio();
        result.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(ratio), UnitFormatter.formatDb(UnitFormatter.voltageToDb(ratio)))));
        result.add(new StringPair(TheApp.loadString(R.string.AmpRin), UnitFormatter.formatResistance(this.r1Value)));
        if (!simplify) {
            result.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(this.getGainBandwidth())));
        }

        return result;
    }

    @Override
    public final ArrayList listChildren(boolean simplify) {
        return defaultComponents();
    }

    /**
     * Without a series (een is null), R1 is fixed at 100 kΩ and R2 is exact, so a gain of 2.5
     * gives R2 = 250 kΩ. twee and drie are not read.
     */
    @Override
    public final void computeAll(double[] een, double[] twee, double[] drie) {
        if (een == null) {
            this.r1Seed = 100000.0D;
            this.r2Seed = 100000.0D * this.gain;
            this.r1Value = 100000.0D;
            this.r2Value = this.r2Seed;
        } else {
            // With a series, the first Quad from closestRatios for this gain around 100 kΩ is
            // used. yMin becomes R1, xMin becomes the exact R2, and xMax becomes the R2 in use.
            Quad q = (Quad) CircuitElement.closestRatios(this.gain, 100000.0D, een).get(0);
            this.r1Seed = this.r1Value = q.yMin;
            this.r2Seed = q.xMin;
            this.r2Value = q.xMax;
        }

    }

    /**
     * Sets one resistance as both seed and value. A zero or negative value throws before anything
     * changes. Setting R1 leaves R2 untouched, so the gain ratio moves. Unlisted names are
     * ignored.
     */
    @Override
    public final void setValue(String prop, double value) throws CalcException {
        if (value <= 0.0D) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, prop, UnitFormatter.formatScientific(value)));
        } else {
            switch(prop) {
                case "R1":
                    this.r1Seed = this.r1Value = value;
                    break;
                case "R2":
                case "R3":
                case "R4":
                case "R5":
                    this.r2Seed = this.r2Value = value;
            }

        }
    }

    /**
     * Keeps the target gain while one resistance is swept. The given side is exact, and the other
     * side is derived from the gain and then rounded to series een. With gain 2 and R1 = 10 kΩ,
     * the R2 seed becomes 20 kΩ and its value becomes the nearest series value.
     */
    @Override
    public final void setSweep(String prop, double value, double[] een, double[] twee, double[] drie) throws CalcException {
        if (value <= 0.0D) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, prop, UnitFormatter.formatScientific(value)));
        } else {
            switch(prop) {
                case "R1":
                    this.r1Value = this.r1Seed = value;
                    this.r2Seed = value * this.gain;
                    this.r2Value = ESeries.roundToNearest(this.r2Seed, een);
                    break;
                case "R2":
                case "R3":
                case "R4":
                case "R5":
                    // Works the other way round: R2 = 47 kΩ with gain 2 gives an R1 seed of 23.5
                    // kΩ, and its value is rounded to een.
                    this.r1Value = ESeries.roundToNearest(value / this.gain, een);
                    this.r1Seed = value / this.gain;
                    this.r2Seed = this.r2Value = value;
            }

        }
    }

    /**
     * Rounds only the values. The seeds stay exact, so a later rounding to another series starts
     * from the computed resistances.
     */
    @Override
    public final void sweepAll(double[] een, double[] twee, double[] drie) {
        this.r1Value = ESeries.roundToNearest(this.r1Seed, een);
        this.r2Value = ESeries.roundToNearest(this.r2Seed, een);
    }

    /**
     * Must run before computeAll and setSweep, because both read gain. "Gain" is read with no
     * default, while a missing "Freq" gives 1000.
     */
    @Override
    public final void loadProperties(ParamMap props) throws CalcException {
        this.gain = props.getDouble("Gain");
        this.freq = props.getDoubleOr("Freq", 1000.0D);
    }

    /**
     * Returns the companion input to rewrite when one gain input changes. A non-positive or
     * unparsable Gain blanks GainDb, because no dB value is formed for it. An unparsable GainDb
     * blanks Gain. Any other property returns null.
     */
    @Override
    public final Map mapValues(Object prop, Object value) {
        if (prop.equals("Gain")) {
            Map newValue = new HashMap();

            try {
                double gain = UnitFormatter.parseValue(value.toString());
                if (gain > 0.0D) {
                    newValue.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gain)));
                } else {
                    newValue.put("GainDb", "");
                }
            } catch (NumberFormatException geen) {
                newValue.put("GainDb", "");
            }

            return newValue;
        } else if (prop.equals("GainDb")) {
            Map newValue = new HashMap();

            try {
                newValue.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(value.toString()))));
            } catch (NumberFormatException geen) {
                newValue.put("Gain", "");
            }

            return newValue;
        } else {
            return null;
        }
    }

    /**
     * Offers a single tuning target, the gain. Its label shows the target as a ratio and in dB. R1
     * is the part to choose, shown with its current value in resistance units. The result columns
     * are R1, R2 and deviation.
     */
    @Override
    public final Choice[] getOutputs() {
        return new Choice[]{new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(this.gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(this.gain))), "R1", UnitFormatter.formatResistance(this.r1Value), OhmUnit.values(), new String[]{"R1", "R2", TheApp.loadString(R.string.TuneHdrDev)})};
    }

    /**
     * avgGroupSize is compared with the gain choice id. For that id, reportSweep runs over series
     * een from avg to ten times avg against the target gain and formats values as resistances. The
     * case falls through to an empty default, so any other id does nothing.
     */
    @Override
    public final void runSweep(int avgGroupSize, double avg, double[] een, double[] twee, double[] drie, Solver.Listener callback) {
        switch(avgGroupSize) {
            case R.string.TuneLblGain:
                CircuitElement.reportSweep(callback, this.gain, avg, avg * 10.0D, UnitFormatter::formatResistance, een);
            default:
        }
    }
}
