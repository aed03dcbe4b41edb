/*
 * Sizes the external parts of a crystal oscillator on an MCU's OSC_IN/OSC_OUT pins, as drawn by
 * buildLayout: two equal load capacitors C1 and C2 and a series resistor Rext. loadProperties must
 * run first. It fills the shared fields from the user inputs and fixes the source voltage at 2.
 * computeAll derives C1, C2 and Rext from those fields, and setSweep and sweepAll adjust or
 * re-round them. The list methods report the parts together with the gain margin and drive level
 * computed from the same fields.
 */
package oscillator;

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

import java.util.AbstractMap;
import java.util.ArrayList;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.SegmentChain;
import drawing.Shape;
import drawing.TextLabel;

/**
 * Calculates the parameters of a Pierce-Gate oscillator
 */
final class PierceGateSchematic extends CircuitElement {

    /**
     * rExt, c1 and c2 hold ohms and farads and stay at -1 until computeAll or setSweep assigns
     * them.
     */
    private double rExt = -1;  /* Resistance of resistor Rext */
    private double c1 = -1;    /* Capacitance of capacitor 1 */
    private double c2 = -1;    /* Capacitance of capacitor 2 */
    private double freq = 0.0; /* Operating frequency [Hz] */
    private double tankCap = 0.0; /* Capacitance C [F] */
    /**
     * loadCap, strayCap and tankCap are in farads, because loadProperties scales the picofarad
     * inputs by 1e-12.
     */
    private double loadCap = 0.0;
    private double esr = 0.0;     /* ESR (equivalent serial resistance) [Ohm] */
    private double gm = 0.0;      /* GM */
    private double sourceVoltage = 0.0; /* Source voltage */
    private double strayCap = 0.0;

    PierceGateSchematic(int module) {
        super(OscillatorType.PierceGateOscillator, module);
        final AbstractMap<String, Message> ps = getPropertySet();
        // Each key here is the name that loadProperties later reads back from the ParamMap.
        ps.put("Freq", new Message(3, R.string.OscInFreqQ, "8M", 10e3, 100e6));
        ps.put("C", new Message(3, R.string.OscInCapQ, "7", 100e-3, 1000));
        ps.put("Load", new Message(3, R.string.OscInLoadCap, "10", 100e-3, 1000));
        ps.put("ESR", new Message(3, R.string.OscInEsrQ, "80", 10e-3, 100e3));
        ps.put("GM", new Message(3, R.string.OscInGmQ, "25", 100e-3, 10e3));
        ps.put("Stray", new Message(3, R.string.OscInStrayCap, "5", 0, 100));
    }

    // Returns the layout elements of the schematic
    static ArrayList buildLayout() {
        ArrayList gl = new ArrayList<>();
        // The MCU box spans x from 0 to WIDTH and y from HEIGHT-150 to HEIGHT (250 to 400), and
        // the pin lines and wires are placed relative to these two constants.
        final float HEIGHT = 400;
        final float WIDTH = 375;
        // Draw MCU outline
        gl.add(new Line(Shape.colorDanger, 3, new float[]{0, 0, WIDTH, WIDTH, 0}, new float[]{HEIGHT - 150, HEIGHT, HEIGHT, HEIGHT - 150, HEIGHT - 150}));
        // Drawing the MCU pins
        gl.add(new Line(Shape.colorOutline, 3, new float[] {100, 100}, new float[]{HEIGHT - 200, HEIGHT - 150}));
        gl.add(new Line(Shape.colorOutline, 3, new float[] {WIDTH - 100, WIDTH - 100}, new float[]{HEIGHT - 200, HEIGHT - 150}));
        gl.add(new SegmentChain(150, 300, "", "1", 1, true));
        gl.add(new CompositeShape(150, 350, Shape.resistorHorizontal, "Rfb", 10, 20, 10, -35));
        gl.add(new TextLabel(25, 350, "MCU"));
        gl.add(new TextLabel(90, HEIGHT - 175, "OSC_IN", 1));
        gl.add(new TextLabel(285, HEIGHT - 175, "OSC_OUT"));
        gl.add(new CompositeShape(50, 75, Shape.voltageSource, "V1", -10, 80, -20, 60));
        gl.add(new CompositeShape(175, 100, Shape.buildCrystal(), "Q", -20, 10, 10, -40, 2));
        gl.add(new CompositeShape(275, 175, Shape.resistorVertical, "Rext", 20, -20, 20, -40));
        gl.add(new CompositeShape(175, 150, Shape.capacitorHorizontal, "Cstray", -10, 55, 10, 30, 2));
        gl.add(new CompositeShape(100, 50, Shape.capacitorVertical, "C1", 30, -20, 20, -40));
        gl.add(new CompositeShape(275, 50, Shape.capacitorVertical, "C2", 30, -20, 20, -40));
        gl.add(new CompositeShape(100, 0, Shape.ground));
        gl.add(new CompositeShape(275, 0, Shape.ground));
        gl.add(new Line(new float[]{100, 100, 125}, new float[]{HEIGHT - 150, HEIGHT - 50, HEIGHT - 50}));
        gl.add(new Line(new float[]{100, 100}, new float[]{75, HEIGHT - 200}));
        gl.add(new Line(new float[]{225, 275, 275}, new float[]{HEIGHT - 50, HEIGHT - 50, HEIGHT - 150}));
        gl.add(new Line(new float[]{250, 275}, new float[]{HEIGHT - 100, HEIGHT - 100}));
        gl.add(new Line(new float[]{150, 100, 150}, new float[]{100, 100, 150}));
        gl.add(new Line(new float[]{225, 275, 275}, new float[]{HEIGHT - 300, HEIGHT - 300, HEIGHT - 325}));
        gl.add(new Line(new float[]{225, 275}, new float[]{HEIGHT - 250, HEIGHT - 300}));
        gl.add(new Line(new float[]{50, 100}, new float[]{125, 100}));
        gl.add(new Line(new float[]{50, 100}, new float[]{25, 0}));
        gl.add(new Junction(100, 0));
        gl.add(new Junction(100, 100));
        gl.add(new Junction(100, 300));
        gl.add(new Junction(275, 300));
        gl.add(new Junction(275, 100));
        // These labels use the same keys, "Margin" and "DL", as the rows that listProperties adds
        // for the gain margin and drive level.
        gl.add(new TextLabel("Margin", 0, -75));
        gl.add(new TextLabel("DL", 0, -100));
        return gl;
    }

    private double esrPower() {
        // Estimates the current through C1 plus half the stray capacitance and returns the power
        // dissipated in the ESR as esr * I^2 / 2. Example: V=2, f=8 MHz, C1=10 pF, stray=5 pF
        // gives 12.5 pF, I≈1.257 mA and about 63 µW at 80 Ω.
        final double voltamp = sourceVoltage * 2 * Math.PI * freq * (c1 + strayCap * 0.5);
        return esr * 0.5 * voltamp * voltamp;
    }

    private double gainMargin() {
        // Uses the total capacitance (tank plus effective load) times 2πf, then divides gm by ct^2
        // * (ESR + Rext) * 4000. computeAll inverts this same expression to size Rext.
        final double ct = (tankCap + effectiveCap()) * 2 * Math.PI * freq;
        return gm / (ct * ct * (esr + rExt) * 1000 * 4);
    }

    private double effectiveCap() {
        // Gives the series value of C1 and C2 plus the stray capacitance. With C1=C2=10 pF and 5
        // pF stray this is 10 pF.
        return (c1 * c2)/(c1 + c2) + strayCap;
    }

    @Override
    public final Component findProperty(String key, boolean checkUndo) {
        // Only Rext, C1, C2 and V1 are looked up here. Cstray, Q, Margin, DL and unknown keys
        // return null.
        switch (key) {
            case "Rext": {
                return new Component(this, key, 1, rExt, rExt);
            }
            case "C1": {
                return new Component(this, key, 4, c1, c1);
            }
            case "C2": {
                return new Component(this, key, 4, c2, c2);
            }
            case "V1": {
                return new Component(this, key, -11, sourceVoltage, sourceVoltage);
            }
            default:
                break;
        }
        return null;
    }

    @Override
    public final ArrayList listProperties(boolean complexNumbers) {
        // Set up list of components for component list
        ArrayList<Component> cl = new ArrayList<>();
        double value = rExt;
        cl.add(new Component(this, "Rext", 1, value, rExt));
        value = c1;
        cl.add(new Component(this, "C1", 4, value, c1));
        value = c2;
        cl.add(new Component(this, "C2", 4, value, c2));
        value = strayCap;
        cl.add(new Component(this, "Cstray", 4, value, strayCap));
        value = sourceVoltage;
        cl.add(new Component(this, "V1", -11, value, sourceVoltage));
        // The remaining rows are text-only: the crystal's frequency, the gain margin and the drive
        // level, recomputed from the current fields on every call.
        String valueString = UnitFormatter.formatHertz(freq);
        cl.add(new Component(this, "Q", -49, valueString));
        valueString = TheApp.formatString(R.string.OscSchGainMargin1, UnitFormatter.formatScientific(gainMargin()));
        cl.add(new Component(this, "Margin", -49, valueString));
        valueString = TheApp.formatString(R.string.OscSchDriveLevel2, UnitFormatter.formatVolt(sourceVoltage),
                UnitFormatter.formatWatt(esrPower()));
        cl.add(new Component(this, "DL", -49, valueString));
        return cl;
    }

    @Override
    public final ArrayList listElements(boolean complexNumbers) {
        ArrayList<StringPair> data = new ArrayList<>();
        data.add(new StringPair(TheApp.formatString(R.string.OscGainMargin), UnitFormatter.formatScientific(gainMargin())));
        data.add(new StringPair(TheApp.loadString(R.string.OscDriveLevel), UnitFormatter.formatWatt(esrPower()) +
                " @ " + UnitFormatter.formatVolt(sourceVoltage)));
        return data;
    }

    @Override
    public final ArrayList listChildren(boolean complexNumbers) {
        return buildLayout();
    }

    /**
     * Equal capacitors combine in series to C1/2, so C1 = 2*(load - stray). Rext then comes from
     * setting gainMargin to 10. Example: 8 MHz, tank 7 pF, load 10 pF, stray 5 pF, gm 25, ESR 80
     * gives C1=C2=10 pF, a total of 17 pF, ESR+Rext≈856 Ω and Rext≈776 Ω before rounding.
     */
    @Override
    public final void computeAll(double[] series, double[] capSeries, double[] currentSeries) {
        // Solve C1 = C2 so that C1 * C2 / (C1 + C2) + Cstray equals the load capacitance
        c1 = c2 = ESeries.roundToNearest( (loadCap - strayCap) * 2, capSeries);
        // Solve Rext
        double freq2pi = freq * Math.PI * 2;
        double ct = freq2pi * (tankCap + effectiveCap());
        // ESR + Rext giving a gain margin of 10
        final double resistance = gm / (4 * ct * ct * 10000);
        // Rext is clamped to 0–10 kΩ before rounding to the series, so the achieved margin can
        // differ from 10 after clamping or rounding.
        rExt = Math.min(10e3, Math.max(0, resistance - esr));
        rExt = ESeries.roundToNearest(rExt, series);
    }

    @Override
    public final void setValue(String id, double value) throws CalcException {
        // Direct value edits are rejected for every id; parts can only change through computeAll,
        // setSweep or sweepAll.
        throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
    }

    @Override
    public final void setSweep(String id, double value, double[] rSeries, double[] capSeries, double[] currentSeries) throws CalcException {
        // Negative values are rejected for every id. Rext alone may be zero, and the other ids
        // must be strictly positive.
        if (value < 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        if (id.equals("Rext")) {
            rExt = value;
            return;
        }
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        switch (id) {
            case "C1":
                c1 = value;
                break;
            case "C2":
                c2 = value;
                // Changing C2 also resets Rext to C2's reactance minus ESR, floored at 0 and
                // rounded. Example: 8 MHz with 10 pF gives ≈1989 Ω minus 80 Ω ≈ 1909 Ω. C1 and V1
                // change only their own field, and unknown ids are ignored.
                rExt = Math.max(0, (1 / (2 * Math.PI * freq * c2)) - esr);
                rExt = ESeries.roundToNearest(rExt, rSeries);
                break;
            case "V1":
                sourceVoltage = value;
                break;
        }
    }

    @Override
    public void sweepAll(double[] rSeries, double[] capSeries, double[] currentSeries) {
        // Only the three computed parts are re-rounded; stray capacitance and source voltage keep
        // their values.
        rExt = ESeries.roundToNearest(rExt, rSeries);
        c1 = ESeries.roundToNearest(c1, capSeries);
        c2 = ESeries.roundToNearest(c2, capSeries);
    }

    @Override
    public final void loadProperties(ParamMap pm) throws CalcException {
        loadCap = pm.getDouble("Load") * 1e-12;
        strayCap = pm.getDouble("Stray") * 1e-12;
        // Rejecting stray capacitance above the load keeps (load - stray) in computeAll from going
        // negative.
        if (strayCap > loadCap) {
            throw new CalcException(TheApp.loadString(R.string.OscExStrayTooBig));
        }
        tankCap = pm.getDouble("C") * 1e-12;
        freq = pm.getDouble("Freq");
        esr = pm.getDouble("ESR");
        // The source voltage is not a user input; it is always reset to 2 here, and only setSweep
        // on "V1" changes it afterwards.
        sourceVoltage = 2;
        gm = pm.getDouble("GM");
    }

}
