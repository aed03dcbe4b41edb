/*
 * Sizes the two resistors of a rectifier stage built from one op-amp and two diodes so that it
 * meets a target gain, and describes its parts, schematic and tuning options. loadProperties must
 * supply the gain before computeAll, setSweep or sweepAll derive R1 and R2. setValue and simulate
 * set them directly instead. The listing methods report the realised ratio R2/R1 and an op-amp
 * bandwidth requirement taken from the target gain. mapValues keeps the Gain and GainDb inputs in
 * step.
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

final class ActiveHalfWaveRectifier extends CircuitElement implements Solver {

    // Seed values are the computed resistances, Value ones the resistances in use.
    private double r1Seed = -1.0D;
    /**
     * Each resistance starts at -1 to mark it as unset. Before any computation, getGainRatio
     * therefore reports 1.
     */
    private double r2Seed = -1.0D;
    private double r1Value = -1.0D;
    private double r2Value = -1.0D;
    private double gain = 0.0D;
    /**
     * loadProperties overrides this value and uses 1000 when the Freq input is missing.
     */
    private double freq = 100000.0D;

    ActiveHalfWaveRectifier(int elemId) {
        super(OpAmpCircuitType.ActiveHalfWaveRectifier, elemId);

        // Registers the inputs with their default text and range: gain 0.001 to 1e6, gain in dB
        // -60 to 120, and frequency 1 to 1e6.
        AbstractMap vars = this.getPropertySet();
        vars.put("Gain", new Message(3,  R.string.AmpInGain,   "1", 1.0E-3D, 1000000.0D));
        vars.put("GainDb", new Message(3,  R.string.AmpInGainDb, "0",   -60.0D,   120.0D));
        vars.put("Freq", new Message(3,  R.string.AmpInFreq,   "1k",   1.0D, 1000000.0D));
    }

    /**
     * Reads the values in use, so rounding shows up in the displayed gain. For example, 10 kΩ and
     * 33 kΩ give 3.3.
     */
    private double getGainRatio() {
        return this.r2Value / this.r1Value;
    }

    /**
     * Builds the fixed schematic returned by listChildren. The part labels R1, R2, D1, D2 and U1
     * match the names the lookups accept. It also draws the wires, the junction dots, the traces
     * under the circuit and the label G.
     */
    static ArrayList defaultComponents() {
        ArrayList schematic = new ArrayList();
        schematic.add(new CompositeShape(225.0F, 125.0F, Shape.opAmp, "U1", 40.0F, -10.0F, 40.0F, -100.0F));
        schematic.add(new CompositeShape(75.0F, 150.0F, Shape.resistorVertical, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        schematic.add(new CompositeShape(300.0F, 150.0F, Shape.resistorVertical, "R2", -20.0F, 20.0F, 20.0F, 20.0F));
        schematic.add(new CompositeShape(375.0F, 125.0F, Shape.diodeVertical, "D1", 30.0F, -20.0F, 30.0F, -40.0F));
        schematic.add(new CompositeShape(375.0F, 50.0F, Shape.diodeVertical, "D2", 30.0F, -20.0F, 30.0F, -40.0F));
        schematic.add(new CompositeShape(175.0F, 50.0F, Shape.ground));
        schematic.add(new Line(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
        schematic.add(new Line(new float[]{375.0F, 150.0F, 150.0F, 275.0F}, new float[]{0.0F, 0.0F, 150.0F, 150.0F}));
        schematic.add(new Line(new float[]{150.0F, 175.0F}, new float[]{100.0F, 100.0F}));
        schematic.add(new Line(new float[]{375.0F, 500.0F}, new float[]{150.0F, 150.0F}));
        schematic.add(new Junction(150.0F, 100.0F));
        schematic.add(new Junction(150.0F, 150.0F));
        schematic.add(new Junction(375.0F, 150.0F));
        schematic.add(new Junction(375.0F, 75.0F));
        schematic.add(new Line(Shape.colorFrame, new float[]{0.0F, 125.0F}, new float[]{210.0F, 210.0F}));
        schematic.add(new Line(Shape.colorGrid, new float[]{25.0F, 35.0F, 55.0F, 75.0F, 95.0F, 105.0F}, new float[]{210.0F, 230.0F, 190.0F, 230.0F, 190.0F, 210.0F}));
        schematic.add(new Line(Shape.colorFrame, new float[]{375.0F, 500.0F}, new float[]{210.0F, 210.0F}));
        schematic.add(new Line(Shape.colorGrid, new float[]{400.0F, 410.0F, 420.0F}, new float[]{210.0F, 230.0F, 210.0F}));
        schematic.add(new Line(Shape.colorGrid, new float[]{440.0F, 450.0F, 460.0F}, new float[]{210.0F, 230.0F, 210.0F}));
        schematic.add(new TextLabel("G", 75.0F, -60.0F));
        return schematic;
    }

    /**
     * Uses the target gain, not the realised ratio, together with freq and a factor of 100.
     */
    private double getGainBandwidth() {
        return CircuitElement.multiplyAll(this.gain, this.freq, 100.0D);
    }

    private String getGainLabel() {
        double ratio = this.getGainRatio();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatScientific(ratio), UnitFormatter.formatDb(UnitFormatter.voltageToDb(ratio)));
    }

    /**
     * Only the gain choice is handled. inputs[0] and inputs[1] become R1 and R2 as both seed and
     * value, without rounding. A parse failure is rethrown as a CalcException.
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
     * Only R1, R2 and U1 resolve. The op-amp gets its minimum-GBW detail unless simplify is set,
     * and any other name returns null.
     */
    @Override
    public final Component findProperty(String name, boolean simplify) {
        switch(name) {
            case "R1":
                return new Component(this, name, 1, this.r1Seed, this.r1Value);
            case "R2":
                return new Component(this, name, 1, this.r2Seed, this.r2Value);
            case "U1":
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
     * Lists the parts in order: R1, R2, D1, D2, U1, then the gain label G built from the ratio in
     * use.
     */
    @Override
    public final ArrayList listProperties(boolean simplify) {
        ArrayList result = new ArrayList();
        result.add(new Component(this, "R1", 1, this.r1Seed, this.r1Value));
        result.add(new Component(this, "R2", 1, this.r2Seed, this.r2Value));
        result.add((new Component(this, "D1", 43, "")).addDetail("", TheApp.loadString(R.string.ICDiodeSmallSignalFast)));
        result.add((new Component(this, "D2", 43, "")).addDetail("", TheApp.loadString(R.string.ICDiodeSmallSignalFast)));
        Component opamp = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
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
     * Gives the achieved gain as a ratio and in dB and the input resistance as R1 in use. The GBW
     * row is added only when simplify is false.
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
     * With no series, R1 is fixed at 10 kΩ and R2 is exact: gain 4.7 gives R2 = 47 kΩ. twee and
     * drie are not used.
     */
    @Override
    public final void computeAll(double[] een, double[] twee, double[] drie) {
        if (een == null) {
            this.r1Seed = 10000.0D;
            this.r2Seed = 10000.0D * this.gain;
            this.r1Value = 10000.0D;
            this.r2Value = this.r2Seed;
        } else {
            // The first Quad from closestRatios is used: yMin becomes R1, xMin the exact R2, and xMax the
            // R2 in use.
            Quad q = (Quad) CircuitElement.closestRatios(this.gain, 10000.0D, een).get(0);
            this.r1Seed = this.r1Value = q.yMin;
            this.r2Seed = q.xMin;
            this.r2Value = q.xMax;
        }

    }

    /**
     * Rejects zero or negative values before changing anything. Each resistance is set
     * independently, so the gain ratio can drift from the target. Any other name is ignored.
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
                    this.r2Seed = this.r2Value = value;
            }

        }
    }

    /**
     * Holds the target gain while sweeping. Setting R1 makes R2 its multiple by gain, rounded to
     * een. Setting R2 makes R1 = R2 / gain, also rounded, with the exact quotient kept as the
     * seed. With gain 3 and R2 = 30 kΩ, the R1 seed is 10 kΩ.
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
                    this.r1Value = ESeries.roundToNearest(value / this.gain, een);
                    this.r1Seed = value / this.gain;
                    this.r2Seed = this.r2Value = value;
            }

        }
    }

    /**
     * Rounds only the values to series een and keeps the seeds exact for later recomputation.
     */
    @Override
    public final void sweepAll(double[] een, double[] twee, double[] drie) {
        this.r1Value = ESeries.roundToNearest(this.r1Seed, een);
        this.r2Value = ESeries.roundToNearest(this.r2Seed, een);
    }

    /**
     * "Gain" is read without a default. "Freq" defaults to 1000.
     */
    @Override
    public final void loadProperties(ParamMap props) throws CalcException {
        this.gain = props.getDouble("Gain");
        this.freq = props.getDoubleOr("Freq", 1000.0D);
    }

    /**
     * Keeps the two gain inputs consistent by returning the other field's new text. A non-positive
     * or unparsable gain leaves GainDb blank, and unparsable dB leaves Gain blank. Any other
     * property returns null.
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
     * Offers one tuning target, the gain, labelled with the target as a ratio and in dB. R1 is the
     * part chosen, shown with its current value and resistance units. The result columns are R1,
     * R2 and deviation.
     */
    @Override
    public final Choice[] getOutputs() {
        return new Choice[]{new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(this.gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(this.gain))), "R1", UnitFormatter.formatResistance(this.r1Value), OhmUnit.values(), new String[]{"R1", "R2", TheApp.loadString(R.string.TuneHdrDev)})};
    }

    /**
     * For the gain choice id, reportSweep steps through series een from avg to ten times avg
     * against the target gain, formatting values as resistances. The empty default makes any other
     * id do nothing.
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
