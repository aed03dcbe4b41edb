/*
 * Designs and displays a resistor ladder that splits a reference voltage into taps, one tap per
 * requested signal level, each tap feeding a comparator that drives an LED. loadProperties parses
 * the levels, converts them to volts and sizes the arrays, so it has to run before computeAll,
 * setValue, setSweep or any listing, since all of these index ER, ERD, Levels and NodeVoltages.
 * computeAll (or sweepAll) then fills in the design resistances, their rounded counterparts and
 * the tap voltages. setValue and setSweep later change single resistors and recompute the taps
 * where the divider changes. The listing methods and getCircuit only read that shared state to
 * build labels, the drawn schematic and a netlist for sweeping the divider.
 */
package app.raltatec;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import lombok.SneakyThrows;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import app.stamp.Ground;
import app.stamp.Resistor;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;

final class LedLevelMeter extends CircuitElement implements Simulation {
    /**
     * Unit in which the level list and Base are entered and in which results are shown; each
     * constant's title is loaded from the string resources when the enum is initialised.
     */
    private enum LevelUnit {
        dBu(R.string.LblDbu), V(R.string.LblVolt), dBV(R.string.LblDbV);

        private final String Title;

        LevelUnit(int resID) {
            Title = TheApp.loadString(resID);
        }

        @Override
        public final String toString() {
            return Title;
        }
    }

    /**
     * LED current in mA, as read from the "Current" property; computeAll turns it into R1 through
     * 600 / Current.
     */
    private double Current = 0.0;
    private LevelUnit Unit = LevelUnit.dBu;
    /**
     * Level voltages in volts, sorted ascending, plus one extra last slot that holds the reference
     * voltage at the top of the divider; its length is the number of levels plus one.
     */
    private double[] Levels = null;
    /**
     * Matched in the entered unit before conversion; when set, only that tap is weighed while
     * picking standard values.
     */
    private int Base = -1;                                      // Index of the base level, -1 for none

    /**
     * Voltage at the bottom of each chain resistor, where index i is the input of comparator i +
     * 1; there is one entry per level.
     */
    private double[] NodeVoltages = null;                       // Volts

    /**
     * Design values of R1, R2 and R3, as computed or entered, and -1 until then.
     */
    private double Ri1, Ri2, Ri3;
    /**
     * ER[i] joins tap i to tap i + 1, and the last entry joins the top tap to the reference.
     */
    private double[] ER;

    /**
     * Rounded or user-set counterparts of the design values; RT, the tap voltages and the netlist
     * are all computed from these.
     */
    private double Ri1D, Ri2D, Ri3D;
    /**
     * Rounded chain resistances, one per level, kept parallel to ER.
     */
    private double[] ERD;

    /**
     * Sum of the bottom resistor and the chain, so Levels[last] / RT is the divider current.
     */
    private double RT;                                          // Total resistance

    /**
     * Starts with -1 resistances and no arrays until the properties are loaded. It registers the
     * editable inputs with their defaults: 5 mA, a +15 V reference, unit dBu, base level 0 and
     * eight levels from +6 down to −30.
     */
    LedLevelMeter(int id) {
        super(RaltatecType.LedLevelMeter, id);
        Ri1 = Ri2 = Ri3 = -1.0;
        ER = null;
        Ri1D = Ri2D = Ri3D = -1.0;
        ERD = null;
        RT = 0.0;

        // Create properties
        AbstractMap<String, Message> props = getPropertySet();

        props.put("Current", new Message(3, R.string.LLMInLedCur, "5", 0.5, 100.0));
        props.put("Vref", new Message(3, R.string.LLMInVref, "+15", 0.1, 100.0));
        props.put("Unit", new Message(5, R.string.LLMInUnit, Unit, LevelUnit.values()));
        props.put("Base", new Message(3, R.string.LLMInBase, "0", -1000.0, 1000.0));
        props.put("Levels", new Message(1, R.string.LLMInLevels, "+6 +3 0 -3 -6 -12 -20 -30"));
    }

    // ------------------------------------------------------------------------------------------------------------------
    static ArrayList createDefaultSchematic() {
        // Static drawing of a four-level meter with LEDs labelled −12, −6, 0 and +6 dBu; each
        // stage sits 100 units to the right of the previous one, the same spacing listChildren
        // uses for any level count.
        ArrayList L = new ArrayList();
        // === Transistor, comparators, diodes and LEDs
        L.add(new CompositeShape(200.0F, 350.0F, Shape.pnp, "Q1", -10.0F, 55.0F, "BC856", -25.0F, 35.0F));
        L.add(new CompositeShape(300.0F, 225.0F, Shape.opAmp, "U1", 70.0F, 100.0F, "LM339", 70.0F, 80.0F));
        L.add(new CompositeShape(400.0F, 225.0F, Shape.opAmp, "U2", 70.0F, 100.0F, "LM339", 70.0F, 80.0F));
        L.add(new CompositeShape(500.0F, 225.0F, Shape.opAmp, "U3", 70.0F, 100.0F, "LM339", 70.0F, 80.0F));
        L.add(new CompositeShape(600.0F, 225.0F, Shape.opAmp, "U4", 70.0F, 100.0F, "LM339", 70.0F, 80.0F));
        L.add(new CompositeShape(75.0F, 300.0F, Shape.diode, "D1", 0.0F, -40.0F, -10.0F, -60.0F));
        L.add(new CompositeShape(150.0F, 300.0F, Shape.diode, "D2", 0.0F, -40.0F, -10.0F, -60.0F));
        L.add(new CompositeShape(275.0F, 375.0F, Shape.led, "LED1", -10.0F, 75.0F, TheApp.loadString(R.string.LLMSchPwr), 12.0F, 55.0F, 2));
        L.add(new CompositeShape(375.0F, 375.0F, Shape.led, "LED2", -10.0F, 75.0F, UnitFormatter.formatDbu(-12.0), 12.0F, 55.0F, 2));
        L.add(new CompositeShape(475.0F, 375.0F, Shape.led, "LED3", -10.0F, 75.0F, UnitFormatter.formatDbu(-6.0), 12.0F, 55.0F, 2));
        L.add(new CompositeShape(575.0F, 375.0F, Shape.led, "LED4", -10.0F, 75.0F, UnitFormatter.formatDbu(0.0), 12.0F, 55.0F, 2));
        L.add(new CompositeShape(675.0F, 375.0F, Shape.led, "LED5", -10.0F, 75.0F, UnitFormatter.formatDbu(6.0), 12.0F, 55.0F, 2));
        // === Resistors
        L.add(new CompositeShape(75.0F, 375.0F, Shape.resistorHorizontal, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        L.add(new CompositeShape(200.0F, 275.0F, Shape.resistorVertical, "R2", 20.0F, -20.0F, 20.0F, -40.0F));
        L.add(new CompositeShape(250.0F, 100.0F, Shape.resistorHorizontal, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
        L.add(new CompositeShape(350.0F, 100.0F, Shape.resistorHorizontal, "R4.1", 0.0F, 20.0F, 0.0F, -35.0F));
        L.add(new CompositeShape(450.0F, 100.0F, Shape.resistorHorizontal, "R4.2", 0.0F, 20.0F, 0.0F, -35.0F));
        L.add(new CompositeShape(550.0F, 100.0F, Shape.resistorHorizontal, "R4.3", 0.0F, 20.0F, 0.0F, -35.0F));
        L.add(new CompositeShape(650.0F, 100.0F, Shape.resistorHorizontal, "R4.4", 0.0F, 20.0F, 0.0F, -35.0F));
        // === Power and Voltage Reference
        L.add(new CompositeShape(50.0F, 375.0F, Shape.positiveRail, Shape.colorText, "+V", -15.0F, 30.0F, 0.0F, 0.0F));
        Shape[] temp = Shape.copyShapes(Shape.negativeRail);
        Shape.translateShapes(temp, 0.0F, 0.0F);
        Shape.translateShapes(temp, 0.0F, 0.0F);
        L.add(new CompositeShape(750.0F, 375.0F, temp, Shape.colorLabel, "\u2212V", -15.0F, 30.0F, 0.0F, 0.0F));
        L.add(new CompositeShape(725.0F, 100.0F, Shape.positiveRail, Shape.colorText, "+" + TheApp.loadString(R.string.SchVref), -20.0F, 30.0F, 0.0F, 0.0F));
        // === Ground
        L.add(new CompositeShape(200.0F, 200.0F, Shape.ground));
        L.add(new CompositeShape(225.0F, 100.0F, Shape.groundHorizontal));
        // === Wires
        L.add(new Line(new float[]{0.0F, 675.0F, 675.0F}, new float[]{150.0F, 150.0F, 175.0F}));
        L.add(new Line(new float[]{50.0F, 50.0F}, new float[]{375.0F, 300.0F}));
        L.add(new Line(new float[]{200.0F, 200.0F}, new float[]{325.0F, 300.0F}));
        L.add(new Line(new float[]{325.0F, 350.0F}, new float[]{375.0F, 375.0F}));
        L.add(new Line(new float[]{425.0F, 450.0F}, new float[]{375.0F, 375.0F}));
        L.add(new Line(new float[]{525.0F, 550.0F}, new float[]{375.0F, 375.0F}));
        L.add(new Line(new float[]{625.0F, 650.0F}, new float[]{375.0F, 375.0F}));
        L.add(new Line(new float[]{725.0F, 750.0F}, new float[]{375.0F, 375.0F}));

        L.add(new Line(new float[]{325.0F, 325.0F}, new float[]{175.0F, 100.0F}));
        L.add(new Line(new float[]{425.0F, 425.0F}, new float[]{175.0F, 100.0F}));
        L.add(new Line(new float[]{525.0F, 525.0F}, new float[]{175.0F, 100.0F}));
        L.add(new Line(new float[]{625.0F, 625.0F}, new float[]{175.0F, 100.0F}));
        L.add(new Line(new float[]{375.0F, 375.0F}, new float[]{175.0F, 150.0F}));
        L.add(new Line(new float[]{475.0F, 475.0F}, new float[]{175.0F, 150.0F}));
        L.add(new Line(new float[]{575.0F, 575.0F}, new float[]{175.0F, 150.0F}));

        // === Junctions
        L.add(new Junction(50.0F, 375.0F));
        L.add(new Junction(200.0F, 300.0F));
        L.add(new Junction(350.0F, 375.0F));
        L.add(new Junction(450.0F, 375.0F));
        L.add(new Junction(550.0F, 375.0F));
        L.add(new Junction(650.0F, 375.0F));

        L.add(new Junction(375.0F, 150.0F));
        L.add(new Junction(475.0F, 150.0F));
        L.add(new Junction(575.0F, 150.0F));

        L.add(new Junction(325.0F, 100.0F));
        L.add(new Junction(425.0F, 100.0F));
        L.add(new Junction(525.0F, 100.0F));
        L.add(new Junction(625.0F, 100.0F));

        return L;
    }

    // Circuit ----------------------------------------------------------------------------------------------------------------

    private double getLedCurrent() {
        // The current is the 0.6 V across R1 divided by its rounded value; with the default R1 of
        // 600 / 5 = 120 Ω this gives 5 mA.
        double Vled = 0.6;
        return Vled / Ri1D;
    }

    private double getMinVoltage() {
        // Grows by 1.5 per level on top of 2.7 and is then halved; for the default eight levels
        // this is (2.7 + 12) / 2 = 7.35 V.
        return (2.7 + 1.5 * ER.length) / 2.0;
    }

    // ------------------------------------------------------------------------------------------------------------------

    private void updateNodeVoltages() {
        // Update Node Voltages according to current component values
        double dRT = Ri3D;
        // RT is recomputed from the rounded values so that the current and the tap voltages follow
        // any edited resistor.
        for (int i = 0; i < ER.length; ++i) dRT += ERD[i];
        RT = dRT;

        // Chain current is the reference voltage over RT, and each tap voltage is that current
        // times all resistance below the tap. Example: Ri3D = 1 kΩ, ERD = {1 kΩ, 2 kΩ} and Vref =
        // 4 V give RT = 4 kΩ, a current of 1 mA and taps at 1 V and 2 V.
        double dIL = Levels[Levels.length - 1] / RT;
        double Vp = Ri3D;
        NodeVoltages[0] = dIL * Vp;

        // The loop stops one short because the last chain resistor ends at the reference, not at a
        // tap.
        for (int n = 0; n < ER.length - 1; ++n) {
            Vp += ERD[n];
            NodeVoltages[n + 1] = dIL * Vp;
        }
    }

    /**
     * Builds a netlist of the divider with node 1 as ground, R3 from node 1 to node 2, and each
     * chain resistor stacked one node higher. The bottom of chain resistor n therefore sits at
     * node n + 2 and is the tap its voltmeter reads. A sweep source at the reference drives the
     * top node, and results are charted in volts and dBu.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList C = new ArrayList();

        // Bottom resistor of the divider
        C.add(Resistor.ofResistance(Ri3D).setNode(0, 1).setNode(1, 2));

        // Chain of resistors forming voltage dividers
        int lastNode = 2;
        // Each pass adds one resistor and one voltmeter, so eight levels give eight voltmeters,
        // one per comparator tap.
        for (int n = 0; n < ERD.length; ++n) {
            C.add(Resistor.ofResistance(ERD[n]).setNode(0, lastNode).setNode(1, ++lastNode));
            C.add(new Voltmeter().setNode(0, 1).setNode(1, lastNode - 1));
        }
        C.add(new app.stamp.Sweep(Levels[Levels.length - 1]).setNode(0, 1).setNode(1, lastNode));
        C.add(new Ground().setNode(0, 1));

        return Simulation.Sweep.createWithChartTypes(C, new Simulation.ChartType[]{Simulation.ChartType.Magnitude_V, Simulation.ChartType.Magnitude_dBu});
    }

    /**
     * Resolves a schematic label to its design and rounded resistance; "R4.k" is 1-based, so R4.1
     * maps to ER[0]. A suffix that is not a number, or one beyond the chain, falls through to
     * null, as do all other names.
     */
    @Override
    public final Component findProperty(final String name, final boolean fAlt) {
        switch (name) {
            case "R1": return new Component(this, name, 1, Ri1, Ri1D);
            case "R2": return new Component(this, name, 1, Ri2, Ri2D);
            case "R3": return new Component(this, name, 1, Ri3, Ri3D);
            default:
                if (name.startsWith("R4.")) {
                    try {
                        int e = Integer.parseInt(name.substring(3)) - 1;
                        if (e < ER.length)
                            return new Component(this, name, 1, ER[e], ERD[e]);
                    } catch (NumberFormatException ignore) {
                    }
                }
                return null;
        }
    }

    /**
     * Produces the values shown on the drawn schematic, with names matching its labels. For each
     * tap it gives the chain resistor, the tap voltage, the tap's source impedance and the LED
     * label, followed by the LED current "LC" and the divider summary "I".
     */
    @Override
    public final ArrayList listProperties(final boolean fAlt) {
        ArrayList L = new ArrayList();

        // Resistor values
        L.add(new Component(this, "R1", 1, Ri1, Ri1D));
        L.add(new Component(this, "R2", 1, Ri2, Ri2D));
        L.add(new Component(this, "R3", 1, Ri3, Ri3D));

        // With fAlt the LED labels show the voltages the rounded chain actually reaches; otherwise
        // they show the requested levels.
        double[] Data = fAlt ? NodeVoltages : Levels;

        // Vp tracks the resistance below the current tap, starting with R3 alone.
        double Vp = Ri3D;

        for (int i = 0; i < ER.length; ++i) {
            String Number = Integer.toString(i + 1);

            String Name = "R4." + Number;
            L.add(new Component(this, Name, 1, ER[i], ERD[i]));

            // Tap voltage at the comparator input
            Name = "T" + Number;
            String T = UnitFormatter.formatVolt(NodeVoltages[i]);
            L.add(new Component(this, Name, -49, T));

            // Output impedance of the tap
            Name = "Z" + Number;
            // The tap sees the parts above and below it in parallel: with RT = 4 kΩ and 1 kΩ
            // below, Z = 3 kΩ × 1 kΩ / 4 kΩ = 750 Ω.
            double Z = ((RT - Vp) * Vp) / RT;
            T = UnitFormatter.formatResistance(Z);
            L.add(new Component(this, Name, -49, T));
            // Advanced after Z so that the next tap includes this resistor.
            Vp += ERD[i];

            // LED part
            double Vt = Data[i];

            switch (Unit) {
                case V:
                    T = UnitFormatter.formatVolt(Vt);
                    break;
                case dBu:
                    T = UnitFormatter.formatDbu(UnitFormatter.voltsToDbm(Vt));
                    break;
                case dBV:
                    T = UnitFormatter.formatDb(UnitFormatter.voltageToDb(Vt));
                    break;
                default:
                    T = "";
                    break;
            }

            // LED numbering starts at 2 because LED1 is the power indicator.
            Name = "LED" + Integer.toString(i + 2);
            L.add(new Component(this, Name, -49, T));
        }

        // LED current and divider summary
        double Iled = getLedCurrent();

        String T = TheApp.formatString(R.string.LLMSchLedCurrent1, UnitFormatter.formatAmpere(Iled));
        L.add(new Component(this, "LC", -49, T));

        // Divider summary with RT and the chain current Vref / RT.
        T = TheApp.formatString(R.string.LLMSchInfo2, UnitFormatter.formatResistance(RT), UnitFormatter.formatAmpere(Levels[Levels.length - 1] / RT));
        L.add(new Component(this, "I", -49, T));

        return L;
    }

    /**
     * Text summary of the design: the LED current, the minimum supply from getMinVoltage, and the
     * reached tap voltages joined by spaces in the chosen unit. The trailing space is cut off,
     * which relies on at least one level being present, as loadProperties ensures.
     */
    @Override
    public final ArrayList listElements(final boolean fAlt) {
        ArrayList L = new ArrayList();

        // LED current
        double Iled = getLedCurrent();
        L.add(new StringPair(TheApp.loadString(R.string.LLMLedCur), UnitFormatter.formatAmpere(Iled)));
        L.add(new StringPair(TheApp.loadString(R.string.LLMMinVoltage), UnitFormatter.formatVolt(getMinVoltage())));

        // Voltage levels
        StringBuilder Sb = new StringBuilder();
        for (int i = 0; i < ER.length; ++i) {
            double Vt = NodeVoltages[i];

            switch (Unit) {
                case V:
                    // Plain volts use scientific notation here, unlike the volt labels in
                    // listProperties.
                    Sb.append(UnitFormatter.formatScientific(Vt));
                    break;
                case dBu:
                    Sb.append(UnitFormatter.formatDbu(UnitFormatter.voltsToDbm(Vt)));
                    break;
                case dBV:
                    Sb.append(UnitFormatter.formatDb(UnitFormatter.voltageToDb(Vt)));
                    break;
            }
            Sb.append(" ");
        }
        L.add(new StringPair(TheApp.loadString(R.string.LLMLevels), Sb.substring(0, Sb.length() - 1)));

        return L;
    }

    /**
     * Draws the schematic for the loaded level count. A fixed supply and LED-current part sits on
     * the left, followed by one 100-unit-wide stage per level with comparator, LED, chain resistor
     * and the T and Z result labels, and finally the negative rail and the reference rail labelled
     * with Vref.
     */
    @Override
    public final ArrayList listChildren(final boolean fAlt) {
        ArrayList L = new ArrayList();

        L.add(new CompositeShape(200.0F, 350.0F, Shape.pnp, "Q1", -10.0F, 55.0F, "BC856", -25.0F, 35.0F));
        L.add(new CompositeShape(75.0F, 300.0F, Shape.diode, "D1", 0.0F, -40.0F, UnitFormatter.formatVolt(0.6), -10.0F, -60.0F));
        L.add(new CompositeShape(150.0F, 300.0F, Shape.diode, "D2", 60.0F, 10.0F, UnitFormatter.formatVolt(0.6), 60.0F, -10.0F));
        L.add(new CompositeShape(275.0F, 375.0F, Shape.led, "LED1", -10.0F, 75.0F, TheApp.loadString(R.string.LLMSchPwr), 12.0F, 55.0F, 2));
        // === Resistors
        L.add(new CompositeShape(75.0F, 375.0F, Shape.resistorHorizontal, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        L.add(new CompositeShape(200.0F, 275.0F, Shape.resistorVertical, "R2", 20.0F, -20.0F, 20.0F, -40.0F));
        L.add(new CompositeShape(250.0F, 100.0F, Shape.resistorHorizontal, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
        // === Power Supply
        L.add(new CompositeShape(50.0F, 375.0F, Shape.positiveRail, Shape.colorText, "+V", -15.0F, 30.0F, 0.0F, 0.0F));
        // === Ground
        L.add(new CompositeShape(200.0F, 200.0F, Shape.ground));
        L.add(new CompositeShape(225.0F, 100.0F, Shape.groundHorizontal));
        // === Wires
        L.add(new Line(new float[]{0.0F, 300.0F}, new float[]{150.0F, 150.0F}));
        L.add(new Line(new float[]{50.0F, 50.0F}, new float[]{375.0F, 300.0F}));
        L.add(new Line(new float[]{200.0F, 200.0F}, new float[]{325.0F, 300.0F}));
        L.add(new Line(new float[]{325.0F, 350.0F}, new float[]{375.0F, 375.0F}));
        L.add(new Line(new float[]{425.0F, 450.0F}, new float[]{375.0F, 375.0F}));
        L.add(new Line(new float[]{325.0F, 325.0F}, new float[]{175.0F, 100.0F}));
        L.add(new Line(new float[]{375.0F, 375.0F}, new float[]{175.0F, 150.0F}));
        // === Junctions
        L.add(new Junction(50.0F, 375.0F));
        L.add(new Junction(200.0F, 300.0F));
        L.add(new Junction(350.0F, 375.0F));
        L.add(new Junction(325.0F, 100.0F));
        // === Result(s)
        L.add(new TextLabel("LC", 100.0F, 430.0F));
        L.add(new TextLabel("I", 100.0F, -25.0F));

        float xPos = 325.0F;
        // i runs from 2 to levels + 1, so it names the LED directly while i − 1 names the
        // comparator and chain resistor; with eight levels the stages start at x = 325, 425, …,
        // 1025.
        for (int i = 2; i <= ER.length + 1; ++i) {
            String Number = Integer.toString(i - 1);
            String Number2 = Integer.toString(i);

            L.add(new CompositeShape(xPos - 25.0F, 225.0F, Shape.opAmp, "U" + Number, 70.0F, 100.0F, "LM339", 70.0F, 80.0F));

            // Alternate the LED label heights
            float yOffset = (i & 1) == 0 ? 25.0F : 0.0F;
            L.add(new CompositeShape(xPos + 50.0F, 375.0F, Shape.led, "LED" + Number2, -10.0F, 75.0F + yOffset, 12.0F, 55.0F + yOffset, 2));

            L.add(new CompositeShape(xPos + 25.0F, 100.0F, Shape.resistorHorizontal, "R4." + Number, 0.0F, 20.0F, 0.0F, -35.0F));

            float xEndRes = xPos + 100.0F;
            float xEndWire = xPos + 125.0F;

            L.add(new Line(new float[]{xEndRes, xEndWire}, new float[]{375.0F, 375.0F}));
            L.add(new Line(new float[]{xPos, xPos}, new float[]{175.0F, 100.0F}));

            // The last comparator ends the input line
            Shape S;
            // Every stage except the last continues the input line to the next stage and joins it
            // with a junction; the last stage bends the line down into its comparator instead.
            if (i <= ER.length) {
                L.add(new Line(new float[]{xPos - 25.0F, xEndWire}, new float[]{150.0F, 150.0F}));
                L.add(new Line(new float[]{xPos + 50.0F, xPos + 50.0F}, new float[]{175.0F, 150.0F}));
                S = new Junction(xPos + 50.0F, 150.0F);
            } else
                S = new Line(new float[]{xPos - 25.0F, xPos + 50.0F, xPos + 50.0F}, new float[]{150.0F, 150.0F, 175.0F});
            L.add(S);
            L.add(new Junction(xPos, 100.0F));
            L.add(new Junction(xPos + 25.0F, 375.0F));

            // Labels
            L.add(new TextLabel("T" + Number, xPos, 25.0F, 2));
            L.add(new TextLabel("Z" + Number, xPos, 0.0F, 2));

            // The next stage starts where this chain resistor ends, so after the loop xPos marks
            // the reference end of the chain.
            xPos = xEndRes;
        }

        // === Power and Voltage Reference
        Shape[] temp = Shape.copyShapes(Shape.negativeRail);
        Shape.translateShapes(temp, 0.0F, 0.0F);
        Shape.translateShapes(temp, 0.0F, 0.0F);
        L.add(new CompositeShape(xPos + 25.0F, 375.0F, temp, Shape.colorLabel, "\u2212V", -15.0F, 30.0F, 0.0F, 0.0F));
        // The reference rail is labelled with the actual reference voltage held in the last Levels
        // slot.
        L.add(new CompositeShape(xPos, 100.0F, Shape.positiveRail, Shape.colorText, UnitFormatter.formatVolt(Levels[Levels.length - 1]), -15.0F, 30.0F, 0.0F, 0.0F));

        return L;
    }

    //---// Simulation //-------------------------------------------------------------------------

    @Override
    public final void computeAll(final double[] toRanges, final double[] powerRanges, final double[] tempRanges) {
        // 0.6 V across R1 at the LED current in mA
        Ri1 = 600.0 / Current;
        // R1 and R2 are not rounded, so their displayed values equal the design values.
        Ri2 = 10000.0;
        Ri1D = Ri1;
        Ri2D = 10000.0;

        // Without standard values the chain is exact; with them, every entry of toRanges is tried
        // as R3 and the best rounded chain is kept. Both paths end by scaling all resistances by
        // the same power of ten.
        if (toRanges == null) {
            // Each step multiplies the running total by the ratio of the next level to this one,
            // so the total below tap i is proportional to Levels[i]. Example: levels of 1 V and 2
            // V with a 4 V reference give ER = {100, 200} and RT = 400 before scaling.
            double Rp = 100.0;
            Ri3 = 100.0;

            for (int i = 0; i < ER.length; ++i) {
                double dr = Levels[i + 1] * Rp / Levels[i] - Rp;
                ER[i] = dr;
                Rp += dr;
                // Exact resistors put every tap on its requested level.
                NodeVoltages[i] = Levels[i];
            }
            RT = Rp;

            // Scale the chain by a power of ten so that its current does not exceed 1 mA
            double r = Math.pow(10.0, Math.ceil(Math.log10(Levels[Levels.length - 1] / RT / 1e-3)));
            // r is ten raised to the ceiling of log10 of the current in mA, so the scaled current
            // lands above 0.1 mA and at most 1 mA. Example: 4 V over 400 Ω is 10 mA, so r = 10,
            // giving 4 kΩ and 1 mA.
            RT *= r;
            Ri3D = Ri3 *= r;

            for (int i = 0; i < ER.length; ++i)
                ERD[i] = ER[i] *= r;
        } else {
            // Count includes the reference slot, so R and Rd hold R3 followed by one entry per
            // chain resistor, and V holds one entry per tap.
            int Count = Levels.length;
            double[] R = new double[Count];
            double[] Rd = new double[Count];
            double[] V = new double[Count - 1];
            // Dk is the smallest worst-case tap error found so far.
            double Dk = Double.MAX_VALUE;

            // Try each standard value for R3 and keep the chain closest to the wanted levels
            for (double dRT : toRanges) {
                // The loop variable doubles as the running rounded total, starting with the
                // candidate R3.
                R[0] = dRT;
                Rd[0] = dRT;
                for (int i = 1; i < Count; ++i) {
                    // Each resistor is the ideal total below the next level minus the rounded
                    // total already placed, so a rounding error is corrected by the following
                    // resistor instead of adding up; a negative remainder is clamped to 0.
                    R[i] = Math.max(0.0, R[0] * (Levels[i] / Levels[0]) - dRT);
                    Rd[i] = ESeries.roundToNearest(R[i], toRanges);
                    dRT += Rd[i];
                }
                // r is the chain current, the reference over the rounded total.
                double r = Levels[Count - 1] / dRT;

                double dDk = 0.0;
                double Vp = 0.0;
                // Vp adds Rd[0..n], the resistance below tap n, so V[n] is that tap's voltage.
                for (int n = 0; n < Count - 1; ++n) {
                    Vp += Rd[n];
                    V[n] = r * Vp;
                    // When Base is set only the base tap counts; otherwise the largest error over
                    // all taps is used.
                    if (Base < 0 || n == Base) dDk = Math.max(dDk, Math.abs(V[n] - Levels[n]));
                }

                // A strictly smaller error is required, so on ties the earlier candidate in
                // toRanges wins.
                if (dDk < Dk) {
                    Ri3 = R[0];
                    Ri3D = Rd[0];
                    System.arraycopy(R, 1, ER, 0, Count - 1);
                    System.arraycopy(Rd, 1, ERD, 0, Count - 1);
                    System.arraycopy(V, 0, NodeVoltages, 0, Count - 1);
                    RT = dRT;
                    Dk = dDk;
                }
            }

            // Same power-of-ten scaling as the exact path, applied to design and rounded values
            // alike, so their ratios and the tap voltages stay unchanged.
            double r = Math.pow(10.0, Math.ceil(Math.log10(Levels[Levels.length - 1] / RT / 1e-3)));
            RT *= r;
            Ri3 *= r;
            Ri3D *= r;

            for (int i = 0; i < ER.length; ++i) {
                ER[i] *= r;
                ERD[i] *= r;
            }
        }
    }

    /**
     * Applies a user-entered resistance to one part and keeps the tap voltages in step. Negative
     * values are always rejected. A chain resistor may be 0 Ω only if it is the last one, which
     * joins the top tap to the reference, while R1, R2 and R3 must be positive. Design and rounded
     * values both take the entered value.
     */
    @Override
    public final void setValue(final String element, final double dValue) throws CalcException {
        if (dValue < 0.0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, element));

        if (element.startsWith("R4.")) {
            try {
                int e = Integer.parseInt(element.substring(3)) - 1;

                if (e < ER.length) {
                    // Exclude 0 Ω except for the last resistor
                    if (dValue <= 0.0 && e < ER.length - 1)
                        throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, element, UnitFormatter.formatResistance(dValue)));
                    ER[e] = dValue;
                    ERD[e] = dValue;
                    // Recomputes RT and the taps from the rounded values, which now include this
                    // one.
                    updateNodeVoltages();
                }
            } catch (final NumberFormatException ignore) {
            }

            // Returns here for any "R4." name, so an unparseable or out-of-range index is ignored
            // instead of reaching the positivity check below.
            return;
        }

        if (dValue <= 0.0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, element));

        // Only R3 moves the taps; R1 changes the LED current through Ri1D, R2 changes only its
        // shown value, and other names are ignored.
        switch (element) {
            case "R1":
                Ri1D = Ri1 = dValue;
                break;
            case "R2":
                Ri2D = Ri2 = dValue;
                break;
            case "R3":
                Ri3D = Ri3 = dValue;
                updateNodeVoltages();
                break;
        }
    }

    /**
     * Rebuilds the chain around one user-fixed resistor, rounding the others to toRanges, then
     * recomputes RT and the taps. Zero and negative values are rejected, and names other than R3
     * and R4.k are ignored.
     */
    @Override
    public final void setSweep(final String element, final double dValue, final double[] toRanges, final double[] powerRanges, final double[] tempRanges) throws CalcException {
        if (dValue <= 0.0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, element));

        switch (element) {
            case "R3": {
                Ri3D = Ri3 = dValue;

                // Rx is the rounded total so far; each next resistor makes the total grow by the
                // ratio of consecutive levels, starting from the exact R3.
                double Rx = dValue;
                for (int i = 0; i < ER.length; ++i) {
                    ER[i] = Levels[i + 1] * Rx / Levels[i] - Rx;
                    ERD[i] = ESeries.roundToNearest(ER[i], toRanges);
                    Rx += ERD[i];
                }
                RT = Rx;

                // r is the chain current, and each tap voltage is r times the rounded resistance
                // below it.
                double r = Levels[Levels.length - 1] / RT;
                double Vp = Ri3D;
                NodeVoltages[0] = r * Vp;
                for (int n = 0; n < ER.length - 1; ++n) {
                    Vp += ERD[n];
                    NodeVoltages[n + 1] = r * Vp;
                }
                break;
            }
            default:
                if (element.startsWith("R4.")) {
                    try {
                        int e = Integer.parseInt(element.substring(3)) - 1;
                        if (e < ER.length) {
                            // Relative chain for R3 = 1 Ω
                            double[] V = new double[ER.length];
                            double Rx = 1.0;
                            for (int i = 0; i < ER.length; ++i) {
                                double dr = Levels[i + 1] * Rx / Levels[i] - Rx;
                                V[i] = dr;
                                Rx += dr;
                            }
                            // V holds relative resistances, not voltages, and dividing by V[e]
                            // gives the R3 for which chain resistor e equals dValue. Example:
                            // levels of 1 V and 2 V with a 4 V reference give V = {1, 2}, and R4.2
                            // = 2 kΩ leads to R3 = 1 kΩ and ER = {1 kΩ, 2 kΩ}.
                            Ri3 = dValue / V[e];
                            Ri3D = ESeries.roundToNearest(Ri3, toRanges);

                            RT = Ri3D;
                            // Chain resistors are scaled from the unrounded R3 and rounded one by
                            // one, so the fixed resistor itself is also rounded to the series.
                            for (int i = 0; i < ER.length; ++i) {
                                ER[i] = V[i] * Ri3;
                                ERD[i] = ESeries.roundToNearest(ER[i], toRanges);
                                RT += ERD[i];
                            }

                            double r = Levels[Levels.length - 1] / RT;
                            double Vp = Ri3D;
                            NodeVoltages[0] = r * Vp;
                            for (int n = 0; n < ER.length - 1; ++n) {
                                Vp += ERD[n];
                                NodeVoltages[n + 1] = r * Vp;
                            }
                        }
                    } catch (final NumberFormatException ignore) {
                    }
                }
                break;
        }
    }

    /**
     * Sweeping all values is a full computeAll with the given ranges.
     */
    @Override
    public final void sweepAll(final double[] toRanges, final double[] powerRanges, final double[] tempRanges) {
        computeAll(toRanges, powerRanges, tempRanges);
    }

    /**
     * Reads the inputs, converts the levels to volts in ascending order with the reference in the
     * last slot, and allocates ER, ERD and NodeVoltages with one entry per level. SneakyThrows
     * lets the CalcException for bad input escape even though the overridden method declares none.
     */
    @SneakyThrows
    @Override
    public final void loadProperties(final ParamMap Prop) {
        Current = Prop.getDouble("Current");
        Unit = (LevelUnit) Prop.getRaw("Unit");

        // Levels are separated by single spaces or newlines; 1 to 32 are allowed, and an empty
        // first entry, as from blank text, is rejected.
        String[] Es = Prop.getText("Levels", "").split("[ \n]");
        if (Es.length < 1 || Es.length > 32 || Es[0].isEmpty()) {
            String errorMessage = TheApp.formatString(R.string.LLMExLevelCount1, Integer.toString(32));
            throw new CalcException(errorMessage);
        }

        // One slot more than there are levels, for the reference.
        Levels = new double[Es.length + 1];
        try {
            for (int i = 0, Z = Es.length; i < Z; ++i)
                Levels[i] = UnitFormatter.parseValue(Es[i]);
        } catch (final NumberFormatException E) {
            throw new CalcException(E.getMessage());
        }

        // Placeholder for the reference voltage, sorted to the end
        Levels[Levels.length - 1] = Double.MAX_VALUE;
        Arrays.sort(Levels);

        // Base voltage
        Base = -1;
        // A missing Base becomes infinity, which matches no level and leaves Base at -1.
        double BaseValue = Prop.getDoubleOr("Base", Double.POSITIVE_INFINITY);

        // Convert the levels to volts and check their order
        for (int i = Es.length; --i >= 0; ) {
            // Base is matched against the entered value before conversion, so it is given in the
            // same unit as the levels; with the defaults, 0 sorts to index 5.
            if (Levels[i] == BaseValue) Base = i;

            switch (Unit) {
                case V:
                    if (Levels[i] <= 0)
                        throw new CalcException(TheApp.formatString(R.string.LLMExIncorrectLevel1, UnitFormatter.formatVolt(Levels[i])));
                    break;
                case dBV:
                    Levels[i] = UnitFormatter.dbVoltageRatio(Levels[i]);
                    break;
                default:
                    Levels[i] = UnitFormatter.dbmToVolts(Levels[i]);
                    break;
            }
            // Walking downward means Levels[i + 1] is already converted, and the top level is
            // compared with the placeholder.
            if (Levels[i] > Levels[i + 1]) throw new CalcException("Incorrect Order");
        }

        // Reference voltage, 0 V means the highest level
        Levels[Levels.length - 1] = Math.abs(Prop.getDoubleOr("Vref", 0.0));

        // A negative reference is used by its magnitude, and zero or a missing value falls back to
        // the highest level, which makes the last chain resistor 0 Ω.
        if (Levels[Levels.length - 1] <= 0.0)
            Levels[Levels.length - 1] = Levels[Levels.length - 2];
        // Reference voltage must not be below the highest level
        if (!(Levels[Levels.length - 1] < Levels[Levels.length - 2]))
            ER = new double[Levels.length - 1];
        else
            throw new CalcException(TheApp.formatString(R.string.LLMExIncorrectVref1, UnitFormatter.formatVolt(Levels[Levels.length - 2])));
        // ERD and NodeVoltages are sized after ER, one entry per level.
        ERD = new double[ER.length];
        NodeVoltages = new double[ER.length];
    }
}
