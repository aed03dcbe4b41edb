/*
 * Models a bridged-T resistive raltatec. computeAll derives nominal R1, R2 and R3 from the
 * impedance, the attenuation ratio and the connection mode, then sweepAll rounds them to the
 * nearest value of the supplied resistor series. setSweep lets a caller replace one rounded value
 * with any value within 20 % of its nominal. The used values r1, r2 and r3 feed two things: the
 * closed-form input impedance and attenuation reported by listProperties and listElements, and the
 * netlist from getCircuit, which places the network between a source impedance and an equal load.
 * listChildren picks the drawing that matches the connection mode.
 */
package app.raltatec;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Element;
import app.stamp.Ground;
import app.stamp.Resistor;
import app.stamp.Voltmeter;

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
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridged-T raltatec with equal source and load impedance. R1 is the series arm (doubled per leg
 * when balanced), R2 the shunt leg and R3 the bridging resistor.
 */
final class BridgedTRaltatec extends CircuitElement implements Simulation {

    /**
     * Switches the netlist, the formulas and the drawing between single-ended and balanced. Each
     * constant's label is loaded from a string resource when the enum is initialised, and toString
     * returns it so the choice list shows that text.
     */
    private enum ConnectionMode {

        SingleEnded(R.string.AttInSE),
        Balanced(R.string.AttInBal);

        private final String label;

        ConnectionMode(int id) {
            label = TheApp.loadString(id);
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * Only the constructor and loadProperties set this, both to SingleEnded; every switch below
     * reads it.
     */
    private ConnectionMode connection;

    /**
     * Source and load impedance, used in the formulas and as the two terminating resistors in
     * getCircuit.
     */
    private double impedance = 0.0;

    /**
     * Voltage ratio K, such as 4 for 12.04 dB; the formulas below use K/2 - 1.
     */
    private double attenuationRatio = 0.0;

    /**
     * Nominal values from computeAll; -1 marks a value not computed, and R2 stays -1 when K is 2.
     */
    private double nominalR1 = -1.0;
    private double nominalR2 = -1.0;
    private double nominalR3 = -1.0;

    /**
     * Values used by the formulas and the netlist: the nominal values rounded by sweepAll, or a
     * value chosen through setSweep.
     */
    private double r1 = -1.0;
    private double r2 = -1.0;
    private double r3 = -1.0;

    /**
     * The Att default of 4 and the AttDb default of 12.04 are the same attenuation in two forms,
     * and mapValues keeps the two fields in step when either is edited.
     */
    BridgedTRaltatec(int no) {
        super(RaltatecType.BridgetTRaltatec, no);
        connection = ConnectionMode.SingleEnded;
        AbstractMap props = getPropertySet();
        props.put("Att", new Message(3, R.string.AttInAtt, "4", 2.0, 10000.0));
        props.put("AttDb", new Message(3, R.string.AttInAttDb, "12.04", 6.0206, 80.0));
        props.put("Z", new Message(3, R.string.AttInZinZout, "120", 1.0, 10000.0));
        props.put("Conn", new Message(5, R.string.AttInConn, connection, ConnectionMode.values()));
    }

    /**
     * These match the constructor defaults, so a computeAll after this gives nominal R1 = R2 = R3
     * = 120.
     */
    @Override
    public final void loadProperties(ParamMap values) {
        connection = ConnectionMode.SingleEnded;
        attenuationRatio = 4.0;
        impedance = 120;
    }

    @Override
    public final void computeAll(double[] resSeries, double[] capSeries, double[] indSeries) {

        // Every value is reset to -1 first so that a value the ratio cannot produce is not left
        // over from an earlier run.
        nominalR1 = -1.0;
        r1 = -1.0;

        nominalR2 = -1.0;
        r2 = -1.0;

        nominalR3 = -1.0;
        r3 = -1.0;

        // Single-ended uses one R1 per side equal to Z; balanced has two R1 per side, one in each
        // leg, so each is Z/2, e.g. 60 for Z = 120.
        switch (connection) {

            case SingleEnded:
                nominalR1 = impedance;
                break;

            case Balanced:
                nominalR1 = .5 * impedance;
                break;
        }

        // R2 is left unset when the ratio gives a zero divisor
        if (attenuationRatio * .5 - 1.0 != 0.0) {
            // With K = 4 and Z = 120 the divisor is 1 and R2 = 120; with K = 10 it is 4 and R2 =
            // 30.
            nominalR2 = impedance / (attenuationRatio * .5 - 1.0);
        }

        // R3 grows with the ratio: K = 10 and R1 = 120 give 480. At K = 2 this is 0 while R2 stays
        // -1.
        nominalR3 = nominalR1 * (attenuationRatio * .5 - 1.0);

        // Rounding here means r1 to r3 always follow a new computation and replace any earlier
        // setSweep choice.
        sweepAll(resSeries, capSeries, indSeries);
    }

    /**
     * Single values cannot be set on this element; every call fails with a CalcException that
     * carries no message.
     */
    @Override
    public final void setValue(String property, double val) throws CalcException {
        throw new CalcException();
    }

    /**
     * Non-positive values are rejected before the tolerance check. Names other than R1, R2 and R3
     * pass through the switch and change nothing.
     */
    @Override
    public final void setSweep(String property, double val, double[] resSeries, double[] capSeries, double[] indSeries) throws CalcException {

        if (val <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));

        // a value may deviate at most 20 % from its nominal value
        switch (property) {

            case "R1":
                // For a nominal of 120 this accepts 96 to 144; 150 gives |1.25 - 1| = 0.25 and is
                // rejected.
                if (Math.abs(val / nominalR1 - 1.0) > .2) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, property, UnitFormatter.formatResistance(val)));
                }
                r1 = val;
                break;

            case "R2":
                if (Math.abs(val / nominalR2 - 1.0) > .2) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, property, UnitFormatter.formatResistance(val)));
                }
                r2 = val;
                break;

            case "R3":
                if (Math.abs(val / nominalR3 - 1.0) > .2) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, property, UnitFormatter.formatResistance(val)));
                }
                r3 = val;
                break;
        }
    }

    /**
     * Each nominal value is rounded to the nearest entry of the resistor series; the capacitor and
     * inductor series are not used, since the network has only resistors.
     */
    @Override
    public final void sweepAll(double[] resSeries, double[] capSeries, double[] indSeries) {
        r1 = ESeries.roundToNearest(nominalR1, resSeries);
        r2 = ESeries.roundToNearest(nominalR2, resSeries);
        r3 = ESeries.roundToNearest(nominalR3, resSeries);
    }

    /**
     * Keeps the linear ratio and the dB field in step: an edit to one returns a map holding the
     * converted other. A parse failure, a ratio not above 0 or a dB value below 0 clears the other
     * field instead. Keys other than Att and AttDb return null.
     */
    @Override
    public final Map mapValues(Object key, Object value) {

        if (key.equals("Att")) {

            Map<String,String> map = new HashMap<>();
            double att;

            try {

                att = UnitFormatter.parseValue(value.toString());

                if (att > 0.0) {
                    map.put("AttDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(att)));
                    return map;
                }

            } catch (NumberFormatException ignored) {}

            map.put("AttDb", "");
            return map;
        }

        if (key.equals("AttDb")) {

            Map<String,String> map = new HashMap<>();
            double db;

            try {
                db = UnitFormatter.parseValue(value.toString());

                if (db >= 0.0) {
                    map.put("Att", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(db)));
                    return map;
                }

            } catch (NumberFormatException ignored) {}

            map.put("Att", "");

            return map;
        }

        return null;
    }

    /**
     * Returns three rows of ones: two entries in the first row and one in each of the others.
     */
    @Override
    public final float[][] getPoints() {

        float[][] points = new float[3][];
        points[0] = new float[]{ 1.0f, 1.0f };
        points[1] = new float[]{ 1.0f };
        points[2] = new float[]{ 1.0f };
        return points;
    }

    /**
     * Node 1 is ground. The sweep source sits between nodes 1 and 2 and the source impedance
     * between 2 and 3, so the network sees Z at its input and, through the final resistor, Z as
     * its load.
     */
    @Override
    public final Simulation.Sweep getCircuit() {

        final ArrayList c = new ArrayList<>();
        Element meter;

        switch (connection) {

            // The top leg 3-4-6 and the bottom leg 1-5-7 each hold two R1. R2 joins the leg
            // midpoints 4 and 5, each R3 bridges its own leg, and the load and the meter sit
            // across the outputs 7 and 6.
            case Balanced:

                c.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));

                c.add(Resistor.ofResistance(impedance).setNode(0, 2).setNode(1, 3));

                c.add(Resistor.ofResistance(r1).setNode(0, 3).setNode(1, 4));
                c.add(Resistor.ofResistance(r1).setNode(0, 1).setNode(1, 5));

                c.add(Resistor.ofResistance(r1).setNode(0, 4).setNode(1, 6));
                c.add(Resistor.ofResistance(r1).setNode(0, 5).setNode(1, 7));

                c.add(Resistor.ofResistance(r2).setNode(0, 4).setNode(1, 5));

                c.add(Resistor.ofResistance(r3).setNode(0, 3).setNode(1, 6));
                c.add(Resistor.ofResistance(r3).setNode(0, 1).setNode(1, 7));

                c.add(Resistor.ofResistance(impedance).setNode(0, 7).setNode(1, 6));
                c.add(new Ground().setNode(0, 1));

                meter = new Voltmeter().setNode(0, 7).setNode(1, 6);
                break;

            // Two R1 run in series from 3 through 4 to 5, R2 goes from midpoint 4 to ground, and
            // R3 bridges 3 to 5. The load and the meter sit across 5 and ground.
            default:

                c.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));

                c.add(Resistor.ofResistance(impedance).setNode(0, 2).setNode(1, 3));

                c.add(Resistor.ofResistance(r1).setNode(0, 3).setNode(1, 4));
                c.add(Resistor.ofResistance(r1).setNode(0, 4).setNode(1, 5));

                c.add(Resistor.ofResistance(r2).setNode(0, 1).setNode(1, 4));

                c.add(Resistor.ofResistance(r3).setNode(0, 3).setNode(1, 5));

                c.add(Resistor.ofResistance(impedance).setNode(0, 1).setNode(1, 5));
                c.add(new Ground().setNode(0, 1));

                meter = new Voltmeter().setNode(0, 1).setNode(1, 5);
                break;
        }

        // The meter is added once, after the switch, so both branches share it.
        c.add(meter);

        return Simulation.Sweep.createMagnitude(c);
    }

    /**
     * Lists each resistor with its nominal and used value, then the input impedance Z, the
     * attenuation A and the gain G from the closed formulas on r1 to r3. G is 1/A, so A = 4 gives
     * G = 0.25. The names R1 to R3, Z, A and G match the labels placed by the layout methods.
     */
    @Override
    public final ArrayList listProperties(boolean formatted) {

        ArrayList<Component> props = new ArrayList<>();

        props.add(new Component(this, "R1", 2, nominalR1, r1));
        props.add(new Component(this, "R2", 2, nominalR2, r2));
        props.add(new Component(this, "R3", 2, nominalR3, r3));

        props.add(new Component(this, "Z", -49, UnitFormatter.formatResistanceNoUnit(computeInputImpedance())));

        double res = computeAttenuation();
        props.add(new Component(this, "A", -49, TheApp.formatString(R.string.AttSchAtt2, UnitFormatter.formatScientific(res), UnitFormatter.formatDb(UnitFormatter.voltageToDb(res)))));

        res = 1.0 / res;
        props.add(new Component(this, "G", -49, TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatScientific(res), UnitFormatter.formatDb(UnitFormatter.voltageToDb(res)))));

        return props;
    }

    /**
     * Only the three resistors can be looked up; any other name returns null.
     */
    @Override
    public final Component findProperty(String property, boolean formatted) {

        switch (property) {

            case "R1":
                return new Component(this, property, 1, nominalR1, r1);

            case "R2":
                return new Component(this, property, 1, nominalR2, r2);

            case "R3":
                return new Component(this, property, 1, nominalR3, r3);

        }

        return null;
    }

    /**
     * Gives the same attenuation, gain and impedance figures as listProperties, as label and value
     * text pairs.
     */
    @Override
    public final ArrayList listElements(boolean formatted) {

        ArrayList<StringPair> output = new ArrayList<>();

        double res = computeAttenuation();
        output.add(new StringPair(TheApp.loadString(R.string.AttAtt), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(res), UnitFormatter.formatDb(UnitFormatter.voltageToDb(res)))));

        res = 1.0 / res;
        output.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(res), UnitFormatter.formatDb(UnitFormatter.voltageToDb(res)))));
        output.add(new StringPair(TheApp.loadString(R.string.AttZinZout), UnitFormatter.formatResistance(computeInputImpedance())));

        return output;
    }

    // Input impedance of the network terminated by the load impedance
    private double computeInputImpedance() {

        // Uses the rounded r1 to r3, not the nominal values, so the result shows the effect of
        // rounding. With R1 = R2 = R3 = Z = 120, the single-ended case gives 13,824,000 / 115,200
        // = 120, a matched input.
        switch (connection) {

            case SingleEnded: {
                double sumR1R2 = r1 + r2;
                return ((sumR1R2 * r3 + (sumR1R2 + r2) * r1) * impedance + (sumR1R2 + r2) * r1 * r3)
                        / ((2.0 * r1 + r3) * impedance + sumR1R2 * (r3 + r1) + r1 * r2);
            }

            // Balanced with Z = 120, R1 = 60, R2 = 120 and R3 = 60 gives 6,912,000 / 57,600 = 120.
            case Balanced: {
                double twoR1 = r1 + r1;
                return (((r2 + twoR1) * r3 + (r1 + r2) * twoR1) * impedance + (r1 + r2) * 2.0 * twoR1 * r3)
                        / ((r3 + twoR1) * impedance + (r2 + twoR1) * r3 + twoR1 * (r1 + r2));
            }
        }

        return 0.0;
    }

    // Attenuation ratio with source and load impedance in the circuit
    private double computeAttenuation() {

        // The ratio includes the source impedance. With R1 = R2 = R3 = Z = 120, the single-ended
        // case gives 27,648,000 / 6,912,000 = 4, the K that produced those values.
        switch (connection) {

            case SingleEnded: {
                double twoR1 = r1 + r1;
                double twoR2 = r2 + r2;
                return ((r3 + twoR1) * impedance * impedance + ((twoR2 + twoR1) * r3 + (r1 + twoR2) * twoR1) * impedance + (twoR2 + r1) * r1 * r3)
                        / ((r3 * r2 + twoR1 * r2 + r1 * r1) * impedance);
            }

            // The balanced values from K = 4 and Z = 120 give 13,824,000 / 3,456,000 = 4 as well.
            case Balanced: {
                double twoR1 = r1 + r1;
                return ((twoR1 + r3) * impedance * impedance + ((r2 * r3 + (r1 + r2 + r3) * twoR1) * impedance + (r1 + r2) * twoR1 * r3) * 2.0)
                        / ((r3 * r2 + twoR1 * (r1 + r2)) * impedance);
            }
        }

        return 0.0;
    }

    /**
     * Package-private, unlike balancedLayout, because RaltatecType uses it as the preview drawing.
     * It draws the two series R1, the vertical R2 from their junction down to a rail along y = 0
     * (meeting it at 250, 0), and R3 below, bridging both.
     */
    static ArrayList singleEndedLayout() {

        ArrayList points = new ArrayList<>();

        points.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        points.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        points.add(new CompositeShape(250, 75, Shape.resistorVertical, "R2", 20, -40, 20, -65));
        points.add(new CompositeShape(175, 200, Shape.resistorHorizontal, "R3", -25, 20, 10, 20));

        points.add(new Line(new float[]{0.0f, 50.0f, 50.0f, 150.0f}, new float[]{150.0f, 150.0f, 200.0f, 200.0f}));
        points.add(new Line(new float[]{250.0f, 350.0f, 350.0f, 450.0f}, new float[]{200.0f, 200.0f, 150.0f, 150.0f}));
        points.add(new Line(new float[]{150.0f, 250.0f, 250.0f}, new float[]{150.0f, 150.0f, 100.0f}));

        points.add(new Line(new float[]{0.0f, 450.0f}, new float[]{0.0f, 0.0f}));

        points.add(new Junction(50, 150));
        points.add(new Junction(250, 150));
        points.add(new Junction(250, 0));
        points.add(new Junction(350, 150));

        points.add(new TextLabel("A", 75.0f, -50.0f));
        points.add(new TextLabel("G", 75.0f, -75.0f));

        points.add(new TextLabel("Z", 0.0f, 50.0f));
        points.add(new TextLabel("Z", 450.0f, 50.0f, 1));

        return points;
    }

    /**
     * Mirrors the upper leg about y = 0 for the lower one (negative y). R2 is drawn between the
     * two legs as in the balanced netlist, and the Z labels sit at y = 0 between the legs.
     */
    private static ArrayList balancedLayout() {

        ArrayList points = new ArrayList<>();

        points.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        points.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R1", 0, 40, 0, 20));
        points.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        points.add(new CompositeShape(275, -150, Shape.resistorHorizontal, "R1", 0, 40, 0, 20));

        points.add(new CompositeShape(250, 25, Shape.resistorVertical, "R2", 20, -40, 20, -65));

        points.add(new CompositeShape(175, 200, Shape.resistorHorizontal, "R3", -25, 20, 10, 20));
        points.add(new CompositeShape(175, -200, Shape.resistorHorizontal, "R3", -25, -35, 10, -35));

        points.add(new Line(new float[]{0.0f, 50.0f, 50.0f, 150.0f}, new float[]{150.0f, 150.0f, 200.0f, 200.0f}));
        points.add(new Line(new float[]{250.0f, 350.0f, 350.0f, 450.0f}, new float[]{200.0f, 200.0f, 150.0f, 150.0f}));
        points.add(new Line(new float[]{150.0f, 250.0f, 250.0f}, new float[]{150.0f, 150.0f, 50.0f}));

        points.add(new Line(new float[]{0.0f, 50.0f, 50.0f, 150.0f}, new float[]{-150.0f, -150.0f, -200.0f, -200.0f}));
        points.add(new Line(new float[]{250.0f, 350.0f, 350.0f, 450.0f}, new float[]{-200.0f, -200.0f, -150.0f, -150.0f}));
        points.add(new Line(new float[]{150.0f, 250.0f, 250.0f}, new float[]{-150.0f, -150.0f, -50.0f}));

        points.add(new Junction(50, 150));
        points.add(new Junction(50, -150));
        points.add(new Junction(250, 150));
        points.add(new Junction(250, -150));
        points.add(new Junction(350, 150));
        points.add(new Junction(350, -150));

        points.add(new TextLabel("A", 75.0f, -275.0f));
        points.add(new TextLabel("G", 75.0f, -300.0f));

        points.add(new TextLabel("Z", 0.0f, 0.0f));
        points.add(new TextLabel("Z", 450.0f, 0.0f, 1));

        return points;
    }

    /**
     * The default branch gives the single-ended drawing for any other mode.
     */
    @Override
    public final ArrayList listChildren(boolean formatted) {

        ArrayList output;

        switch (connection) {

            case SingleEnded:
                output = singleEndedLayout();
                break;

            case Balanced:
                output = balancedLayout();
                break;

            default:
                output = singleEndedLayout();
        }

        return output;
    }
}
