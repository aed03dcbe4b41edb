/*
 * Builds a dual-output buck design around a wrapped BuckConverterModel. It adds a coupled winding
 * L2, a diode D2 and a second output capacitor Cout2 to the buck's schematic and parts list.
 * Loading, computing, sweeps, outputs and simulation all go to the wrapped model, so both outputs
 * come from one buck design. This class adds only the two extra parts and the negative output row,
 * and it maps the name Cout2 onto the buck's Cout.
 */
package converter;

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
import model.Message;
import model.ParamMap;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.ArrayList;

/**
 * Dual (±Vout) buck: the buck IC design of BuckConverterModel makes +Vout, and a 1:1 winding coupled
 * to L1 charges Cout2 through D2 during the off time, giving −Vout. The negative output is sized
 * like the positive one; D2 blocks the highest input voltage.
 */
final class BuckDualConverter extends CircuitElement implements Solver {

    /**
     * Holds all design state; every value reported for D2 and Cout2 is read from its fields after
     * the buck has computed.
     */
    private final BuckConverterModel buck;

    BuckDualConverter(int type) {
        super(ConverterType.BuckDualConv, type);
        buck = new BuckConverterModel(type);
        // The buck's properties are copied into this element's own set, so the wizard edits one
        // set that holds all of the buck's inputs.
        ParamMap properties = getPropertySet();
        properties.putAll(buck.getPropertySet());
        // Put after the copy, so it takes the place of any Vout entry copied from the buck.
        properties.put("Vout", new Message(3, R.string.PwrInVoutD, "5", 0.1, 10000.0));
    }

    static ArrayList buildSchematic() {
        // Starts from the buck's shapes. The added parts sit on the row at y = 400, wired from L2
        // through D2 to the -Vo label at x 750. Cout2 meets that line at the junction at x 675.
        ArrayList arr = BuckConverterModel.buildSchematic();
        arr.add(new CompositeShape(475.0F, 400.0F, Shape.inductorHorizontal, "L2", 0.0F, 30.0F, 30.0F, 30.0F));
        arr.add(new CompositeShape(600.0F, 400.0F, Shape.diode, "D2", -20.0F, 30.0F, -20.0F, 50.0F,
                new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVrev), 20.0F, -60.0F) }));
        arr.add(new CompositeShape(675.0F, 375.0F, Shape.capacitorVertical, "Cout2", -55.0F, 0.0F, 10.0F, 0.0F,
                new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25.0F, -20.0F) }));
        arr.add(new CompositeShape(450.0F, 325.0F, Shape.ground));
        arr.add(new CompositeShape(675.0F, 325.0F, Shape.ground));
        arr.add(new Line(new float[] { 450.0F, 450.0F }, new float[] { 350.0F, 400.0F }));
        arr.add(new Line(new float[] { 550.0F, 575.0F }, new float[] { 400.0F, 400.0F }));
        arr.add(new Line(new float[] { 650.0F, 775.0F }, new float[] { 400.0F, 400.0F }));
        arr.add(new Junction(675.0F, 400.0F));
        arr.add(new TextLabel("-Vo", 750.0F, 410.0F));
        return arr;
    }

    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        // The parameters go straight to the buck, which reads every input, including Vout.
        buck.loadProperties(params);
    }

    @Override
    public final Component findProperty(String name, boolean debug) {
        switch (name) {
            case "D2":
                // D2 is reported with the buck's diode drop as both its minimum and its value.
                // Keep these arguments the same as in listProperties.
                return new Component(this, name, -11, buck.tuneParams.vd, buck.tuneParams.vd);
            case "Cout2":
                // Cout2 mirrors the buck's computed minimum and chosen output capacitance, so it
                // always equals Cout.
                return new Component(this, name, 4, buck.coutMin, buck.coutValue);
            default:
                return buck.findProperty(name, debug);
        }
    }

    @Override
    public final ArrayList listProperties(boolean debug) {
        ArrayList props = buck.listProperties(debug);
        // Appended after the buck's parts. D2's reverse rating is the highest input voltage.
        props.add(new Component(this, "D2", -11, buck.tuneParams.vd, buck.tuneParams.vd)
                .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(buck.vinMax)));
        // Rating is 1.2 times the output magnitude; a 5 V target gives 6 V.
        props.add(new Component(this, "Cout2", 4, buck.coutMin, buck.coutValue)
                .addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(buck.targetVout * 1.2)));
        return props;
    }

    @Override
    public final ArrayList listElements(boolean debug) {
        ArrayList rows = buck.listElements(debug);
        // The negative rail is shown by negating the buck's target, so 5 V lists as its signed
        // negative.
        rows.add(new StringPair(TheApp.loadString(R.string.PwrVout), UnitFormatter.formatSignedVolt(-buck.targetVout)));
        return rows;
    }

    @Override
    public final ArrayList listChildren(boolean debug) {
        // Builds a fresh list of shapes on every call.
        return buildSchematic();
    }

    @Override
    public final float[][] getPoints() {
        return buck.getPoints();
    }

    @Override
    public final void setSweep(String which, double value, double[] r, double[] c, double[] l) throws CalcException {
        // Cout2 has no separate value, so sweeping it sweeps Cout and moves both outputs together.
        buck.setSweep("Cout2".equals(which) ? "Cout" : which, value, r, c, l);
    }

    @Override
    public final void setValue(String which, double value) throws CalcException {
        buck.setValue(which, value);
    }

    @Override
    public final void computeAll(double[] r, double[] c, double[] l) {
        buck.computeAll(r, c, l);
    }

    @Override
    public final void sweepAll(double[] r, double[] c, double[] l) {
        buck.sweepAll(r, c, l);
    }

    @Override
    public final Choice[] getOutputs() {
        return buck.getOutputs();
    }

    @Override
    public final void simulate(int id, String[] params, double[] value, double[] z, double[] q) throws CalcException {
        buck.simulate(id, params, value, z, q);
    }

    @Override
    public final void runSweep(int id, double scale, double[] x, double[] y, double[] z, Solver.Listener listener) {
        buck.runSweep(id, scale, x, y, z, listener);
    }
}
