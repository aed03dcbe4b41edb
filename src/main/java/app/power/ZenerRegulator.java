/*
 * Sizes the series resistor of a zener shunt regulator so that the diode keeps conducting at the
 * lowest input voltage and the highest load current. loadProperties converts mA to A, checks the
 * output against the input, and orders each min/max pair; computeAll or setSweep must run after
 * it. The rounded resistor then drives the worst-case diode currents and the dissipations that
 * listProperties and listElements report.
 */
package app.power;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Zener diode and a series resistor are used to stabilize voltage across a
 * load. The excess current is dissipated by the diode.
 */
final class ZenerRegulator extends CircuitElement {

    /**
     * Voltages in volts and load currents in amperes; loadProperties guarantees each pair is
     * ordered min ≤ max.
     */
    private double minInputVoltage = 0, maxInputVoltage = 0, outputVoltage = 0;
    private double minLoadCurrent = 0, maxLoadCurrent = 0;
    // Lower: exact computed resistance; upper: the value picked from the series
    private double resistorLower = -1, resistorUpper = -1;

    ZenerRegulator(int index) {
        super(PowerTopology.ZenerDiode, index);
        AbstractMap m = getPropertySet();

        m.put("Vinmin", new Message(3, R.string.PwrInVinMin, "10", 0.1, 10000));
        m.put("Vinmax", new Message(3, R.string.PwrInVinMax, "12", 0.1, 10000));
        m.put("Vout", new Message(3, R.string.PwrInVout, "5", 0.1, 5000));
        m.put("Ioutmin", new Message(3, R.string.PwrInIoutMinM, "0", 0, 1000));
        m.put("Ioutmax", new Message(3, R.string.PwrInIoutMaxM, "10", 0.1e-3, 1000));
    }

    /**
     * Largest diode current: at the highest input and the lightest load, nearly all of the
     * resistor current flows through the diode.
     */
    private double zenerCurrent() {
        return (maxInputVoltage - outputVoltage) / resistorUpper - minLoadCurrent;
    }

    /**
     * Smallest diode current, at the lowest input and the heaviest load; a smaller resistor raises
     * it.
     */
    private double minZenerCurrent() {
        return (minInputVoltage - outputVoltage) / resistorUpper - maxLoadCurrent;
    }

    /**
     * Resistor current times the voltage across it, both taken at the highest input.
     */
    private double resistorPower() {
        double ir = zenerCurrent() + minLoadCurrent;
        return ir * (maxInputVoltage - outputVoltage);
    }

    private double zenerPower() {
        return zenerCurrent() * outputVoltage;
    }

    /**
     * The resistor can only be set through setSweep.
     */
    @Override
    public final void setValue(String name, double v) throws CalcException {
        throw new CalcException();
    }

    /**
     * For "R1", v is the resistance itself; for "D1", v is the wanted minimum diode current, and
     * the resistor is solved from it.
     */
    @Override
    public final void setSweep(String name, double v, double[] rs, double[] cs, double[] ls) throws CalcException {
        if (v <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "R1":
                // A resistor above the exact value would push the minimum diode current below the
                // design target.
                if (v > resistorLower) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatResistance(resistorLower)));
                }
                resistorUpper = v;
                break;
            case "D1":
                // Example: 10 V minimum input, 5 V output, 10 mA maximum load and v = 5 mA give
                // 5/0.015 ≈ 333 Ω.
                resistorLower = (minInputVoltage - outputVoltage) / (maxLoadCurrent + v);
                resistorUpper = ESeries.floorValue(resistorLower, rs);
                break;
        }
    }

    @Override
    public final void sweepAll(double[] rs, double[] cs, double[] ls) {
        this.resistorUpper = ESeries.floorValue(this.resistorLower, rs);
    }

    /**
     * Designs for a minimum diode current of zero. With the defaults (10–12 V in, 5 V out, 0–10 mA
     * load): 5 V / 10 mA = 500 Ω, which at 12 V gives 14 mA of diode current.
     */
    @Override
    public final void computeAll(double[] rs, double[] cs, double[] ls) {
        this.resistorLower = (minInputVoltage - outputVoltage) / maxLoadCurrent;
        this.resistorUpper = ESeries.floorValue(resistorLower, rs);
    }

    @Override
    public final void loadProperties(ParamMap p) throws CalcException {
        minInputVoltage = p.getDouble("Vinmin");
        maxInputVoltage = p.getDouble("Vinmax");
        outputVoltage = p.getDouble("Vout");
        // Load currents are entered in mA.
        minLoadCurrent = p.getDouble("Ioutmin") / 1000;
        maxLoadCurrent = p.getDouble("Ioutmax") / 1000;

        // Checked before the input limits are swapped, so it compares against the smaller of the
        // two values entered.
        if (outputVoltage >= Math.min(minInputVoltage, maxInputVoltage)) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooLow1, UnitFormatter.formatVolt(Math.min(minInputVoltage, maxInputVoltage))));
        }
        // Swapped so the current formulas can rely on min ≤ max even if the inputs were entered
        // the other way round.
        if (minInputVoltage > maxInputVoltage) {
            double tmp = minInputVoltage;
            minInputVoltage = maxInputVoltage;
            maxInputVoltage = tmp;
        }
        if (minLoadCurrent > maxLoadCurrent) {
            double tmp = minLoadCurrent;
            minLoadCurrent = maxLoadCurrent;
            maxLoadCurrent = tmp;
        }
    }

    /**
     * D1 reports its minimum current as both values, which is the quantity a "D1" sweep sets.
     */
    @Override
    public final Component findProperty(String name, boolean ctxMenu) {
        switch (name) {
            case "D1":
                double current = minZenerCurrent();
                return new Component(this, name, -12, current, current);
            case "R1":
                return new Component(this, name, 1, resistorLower, resistorUpper);
            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean ctxMenu) {
        ArrayList a = new ArrayList<>();

        // Both power details use the worst case at the highest input; with the 500 Ω example, 98
        // mW in the resistor and 70 mW in the diode.
        a.add(new Component(this, "R1", 1, resistorLower, resistorUpper).addDetail(
                TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(resistorPower())));
        a.add(new Component(this, "D1", 44, UnitFormatter.formatVolt(outputVoltage)).addDetail(
                TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(zenerPower())));
        a.add(new Component(this, "Vi", -49, String.format("%1$s…%2$s",
                UnitFormatter.formatVolt(minInputVoltage), UnitFormatter.formatVolt(maxInputVoltage))));
        a.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(outputVoltage)));
        a.add(new Component(this, "Io", -49, String.format("%1$s…%2$s",
                UnitFormatter.formatAmpere(minLoadCurrent), UnitFormatter.formatAmpere(maxLoadCurrent))));
        // Diode current range from worst case low to worst case high.
        a.add(new Component(this, "Id", -49, String.format("%1$s…%2$s",
                UnitFormatter.formatAmpere(minZenerCurrent()), UnitFormatter.formatAmpere(zenerCurrent()))));

        return a;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][] { { 1, 1 }, { 1 }, { 1, 1 }};
    }

    @Override
    public final ArrayList listElements(boolean ctxMenu) {
        ArrayList a = new ArrayList<>();

        String resText = TheApp.loadString(R.string.PwrPowerResRating);
        // Ratings are doubled worst-case dissipations, e.g. 196 mW and 140 mW for the 500 Ω
        // example.
        double rPower = 2 * resistorPower();
        a.add(new StringPair(resText, UnitFormatter.formatWatt(rPower)));

        String diodeText = TheApp.loadString(R.string.PwrPowerZenerRating);
        double dPower = 2 * zenerPower();
        a.add(new StringPair(diodeText, UnitFormatter.formatWatt(dPower)));

        return a;
    }

    @Override
    public final ArrayList listChildren(boolean ctxMenu) {
        return createElements();
    }

    /**
     * Schematic whose labels R1, D1, Vi, Vo, Io and Id match the names used by findProperty and
     * listProperties; both parts show a dissipation detail.
     */
    static ArrayList createElements() {
        ArrayList l = new ArrayList();

        l.add(new CompositeShape(150, 300, Shape.resistorHorizontal, "R1", 0, 20, 0, -35,
                        new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 20, -55, 2) }));
        l.add(new CompositeShape(225, 225, Shape.zenerDiode, "D1", 20, 0, 20, -20,
                        new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), 20, -60) }));
        l.add(new CompositeShape(225, 175, Shape.ground));

        l.add(new Line(new float[] { 0, 125 }, new float[] { 300, 300 }));
        l.add(new Line(new float[] { 225, 225, 425 }, new float[] { 250, 300, 300 }));

        l.add(new Junction(225, 300));

        l.add(new TextLabel("Vi", 0, 310));
        l.add(new TextLabel("Vo", 250, 310));
        l.add(new TextLabel("Io", 250, 275));
        l.add(new TextLabel("Id", 245, 185));

        return l;
    }
}
