/*
 * Designs and describes a balanced-output differential driver: two op-amps, each with its own R1,
 * R2, R3, R4, R5 and Ro, driving a load Rout. loadProperties reads the requested gain, load,
 * optional Ro, preferred R2 (Rfb) and frequency. computeAll fills the target and actual resistor
 * fields, either from closed-form ratios when no standard series is given or by scanning standard
 * values for the lowest gain error. setValue, setSweep and sweepAll adjust those fields
 * afterwards. The gain and resistance formulas, getCircuit and the property and element lists all
 * read the same fields, so they reflect whichever of these calls ran last.
 */
package amp;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Switch;
import app.stamp.Voltmeter;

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
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class BalancedDiffAmpDriver extends CircuitElement implements Simulation {
    /**
     * Ideal, unrounded resistor values in ohms, -1 until computeAll, setValue or setSweep assigns
     * them; they feed the Component entries and are what sweepAll rounds.
     */
    private double r1Target = -1;
    private double r2Target = -1;
    private double r3Target = -1;
    private double r4Target = -1;
    private double r5Target = -1;
    private double roTarget = -1;

    /**
     * Values actually used by the gain formulas, the netlist and the listings; equal to the
     * targets in the closed-form design, otherwise standard-series picks.
     */
    private double r1 = -1;
    private double r2 = -1;
    private double r3 = -1;
    private double r4 = -1;
    private double r5 = -1;
    private double ro = -1;

    /**
     * Design inputs set by loadProperties: gain is the requested loaded gain, rout the load
     * resistance, roInput the requested Ro with 0 meaning choose it, rfb the preferred R2 and freq
     * the frequency in hertz.
     */
    private double gain = 0;
    private double rout = 50;
    private double roInput = 0;
    private double rfb = 0;
    private double freq = 100000;

    /**
     * Registers the editable inputs with their default text and allowed range; the default GainDb
     * of -6.021 is the decibel form of the default Gain 0.5, and Ro defaults to the localized auto
     * text.
     */
    BalancedDiffAmpDriver(int index) {
        super(DriverType.DiffInBalOutActTermDriver, index);

        AbstractMap pms = getPropertySet();
        pms.put("Gain", new Message(3, R.string.AmpInGain, "0.5", 1E-3, 1E6));
        pms.put("GainDb", new Message(3, R.string.AmpInGainDb, "-6.021", -60.0, 120.0));
        pms.put("Rout", new Message(3, R.string.DrvInRout, "50", 0.001, 1000.0));
        pms.put("Ro", new Message(3, R.string.DrvInRo, TheApp.loadString(
                R.string.WzdInAuto), 0.0, 1000.0));
        pms.put("Rfb", new Message(3, R.string.DrvInRfb, "6000", 1.0, 100000.0));
        pms.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1E7));
    }

    /**
     * Gain with the load in place. Writing N = R4·R3 + (R4 + R3)·R5 and D for the bracketed sum,
     * the result is N·R2·rout / (D·rout + 2·R1·N·Ro); for positive D this equals approxGain() ·
     * rout / (rout + outputResistance()), the unloaded gain divided down by output resistance and
     * load.
     */
    private double exactGain() {
        return (r4 * r3 + (r4 + r3) * r5) * r2 * rout / ((
                (r1 * r4 - r2 * r3) * r5 +
                (2 * r1 + r2) * r3 * r4 +
                (r5 + r4 + 4 * r3) * r1 * ro
                ) * rout + (2 * r1 * (r4 * r3 + (r4 + r3) * r5) * ro));
    }

    /**
     * Unloaded gain, the limit of exactGain as rout grows without bound; it goes negative when D
     * does, which callers report as no solution. gainText and listElements halve it, which matches
     * exactGain when outputResistance() equals rout.
     */
    private double approxGain() {
        return (r4 * r3 + (r4 + r3) * r5) * r2 / (
                (r1 * r4 - r2 * r3) * r5 +
                (2 * r1 + r2) * r3 * r4 +
                (r5 + r4 + 4 * r3) * r1 * ro
                );
    }

    /**
     * Static schematic: the U1 half is drawn at positive y and the U2 half mirrored at negative y,
     * so each part name appears once per half. The two lines starting at x 400 cross between the
     * halves and are the one pair that is not mirrored. The TextLabels G, Rout, R1R2 and R3R4R5
     * share names with the -49 entries added by listProperties.
     */
    static ArrayList buildSchematicItems() {
        ArrayList arr = new ArrayList();
        arr.add(new CompositeShape(200, 175,
                Shape.opAmp, "U1", 80, -30, 70, -90));
        arr.add(new CompositeShape(200, -75,
                Shape.opAmpFlipped, "U2", 80, -30, 70, -90));
        arr.add(new CompositeShape(75, 150,
                Shape.resistorHorizontal, "R1", 0, 40, 0, 20));
        arr.add(new CompositeShape(75, -150,
                Shape.resistorHorizontal, "R1", 0, -35, 0, -55));
        arr.add(new CompositeShape(275, 200,
                Shape.resistorHorizontal, "R2", -10, 20, 20, 20));
        arr.add(new CompositeShape(275, -200,
                Shape.resistorHorizontal, "R2", -10, -35, 20, -35));
        arr.add(new CompositeShape(75, 100,
                Shape.resistorHorizontal, "R3", 0, -35, 0, -55));
        arr.add(new CompositeShape(75, -100,
                Shape.resistorHorizontal, "R3", 0, 40, 0, 20));
        arr.add(new CompositeShape(175, 50,
                Shape.resistorHorizontal, "R4", 60, 5, 90, 5));
        arr.add(new CompositeShape(175, -50,
                Shape.resistorHorizontal, "R4", 60, -25, 90, -25));
        arr.add(new CompositeShape(325, 25,
                Shape.resistorHorizontal, "R5", 20, 30, 50, 30));
        arr.add(new CompositeShape(325, -25,
                Shape.resistorHorizontal, "R5", 20, -50, 50, -50));
        arr.add(new CompositeShape(375, 150,
                Shape.resistorHorizontal, "Ro", 0, 20, 0, -35));
        arr.add(new CompositeShape(375, -150,
                Shape.resistorHorizontal, "Ro", 0, 20, 0, -35));
        arr.add(new CompositeShape(50, 100, Shape.groundHorizontal));
        arr.add(new CompositeShape(50, -100, Shape.groundHorizontal));
        arr.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
        arr.add(new Line(new float[] { 0, 50 }, new float[] { -150, -150 }));
        arr.add(new Line(new float[] { 150, 150, 300 }, new float[] { 100, 25, 25 }));
        arr.add(new Line(new float[] { 150, 150, 300 }, new float[] { -100, -25, -25 }));
        arr.add(new Line(new float[] { 150, 150, 250 }, new float[] { 150, 200, 200 }));
        arr.add(new Line(new float[] { 150, 150, 250 }, new float[] { -150, -200, -200 }));
        arr.add(new Line(new float[] { 350, 350 }, new float[] { 125, 200 }));
        arr.add(new Line(new float[] { 350, 350 }, new float[] { -125, -200 }));
        arr.add(new Line(new float[] { 400, 425, 425 }, new float[] { -25, -25, 50 }));
        arr.add(new Line(new float[] { 400, 450, 450 }, new float[] { 25, 25, -50 }));
        arr.add(new Line(new float[] { 250, 450, 450, 500 }, new float[] { 50, 50, 150, 150 }));
        arr.add(new Line(new float[] { 250, 450, 450, 500 }, new float[] { -50, -50, -150, -150 }));
        arr.add(new Junction(150, 150));
        arr.add(new Junction(150, -150));
        arr.add(new Junction(150, 100));
        arr.add(new Junction(150, -100));
        arr.add(new Junction(150, 50));
        arr.add(new Junction(150, -50));
        arr.add(new Junction(350, 150));
        arr.add(new Junction(350, -150));
        arr.add(new Junction(450, 150));
        arr.add(new Junction(450, -150));
        arr.add(new Junction(425, 50));
        arr.add(new Junction(450, -50));
        arr.add(new TextLabel("G", 75, -275));
        arr.add(new TextLabel("Rout", 75, -300));
        arr.add(new TextLabel("R1R2", 0, 5));
        arr.add(new TextLabel("R3R4R5", 0, -20));
        return arr;
    }

    /**
     * Op-amp gain-bandwidth figure from CircuitElement.multiplyAll over the requested gain, the
     * frequency and a fixed 400; it sets both OpAmp models in getCircuit and is reported as the
     * minimum GBW.
     */
    private double gainBandwidth() {
        return CircuitElement.multiplyAll(gain, freq, 400.0);
    }

    /**
     * R1 in parallel with R2, shown under the R1R2 label; with the closed-form defaults, 30 kΩ and
     * 6 kΩ, this is 5 kΩ.
     */
    private double parallelR1R2() {
        return r1 * r2 / (r1 + r2);
    }

    /**
     * Text for the G label: the unloaded gain halved when approx, else the loaded gain; a negative
     * value means the resistor set has no valid solution.
     */
    private String gainText(boolean approx) {
        double g = approx ? approxGain() / 2 : exactGain();
        if (g < 0) {
            return TheApp.loadString(R.string.SchNoSolution);
        } else {
            return TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatScientific(g),
                    UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)));
        }
    }

    private String routText() {
        return TheApp.formatString(R.string.DrvSchRout1,
                UnitFormatter.formatResistance(outputResistance()));
    }

    /**
     * R3, R4 and R5 in parallel, shown under R3R4R5; with the closed-form defaults of 45 kΩ, 10 kΩ
     * and 90 kΩ, the conductances sum to 12/90000 S, giving 7.5 kΩ.
     */
    private double parallelR3R4R5() {
        return 1.0 / (1.0 / r3 + 1.0 / r4 + 1.0 / r5);
    }

    /**
     * R1 minus R2·R3/(Ro + R4); with the closed-form defaults this is 30000 - 2.7e8/10005, about
     * 3.01 kΩ, and listElements reports twice it.
     */
    private double minInputResistance() {
        return r1 - r2 * r3 / (ro + r4);
    }

    /**
     * Output resistance 2·R1·N·Ro / D, with the same N and D as exactGain. When D is zero or
     * negative, Ro itself is returned, which also avoids dividing by zero. With the closed-form
     * defaults, N = 5.4e9 and D ≈ 3.244e13, giving about 49.9 Ω.
     */
    private double outputResistance() {
        double den = (2 * r1 + r2) * r3 * r4 + (r1 * r4 - r2 * r3) * r5 +
                (r5 + r4 + 4 * r3) * r1 * ro;
        if (den <= 0) {
            return ro;
        } else {
            return 2 * r1 * (r4 * r3 + (r4 + r3) * r5) * ro / den;
        }
    }

    /**
     * Netlist for a frequency sweep at freq. Node 1 is ground, and R3 ties op-amp nodes 5 and 6 to
     * it. R4 joins 5 to output 10 and 6 to output 11, while the R5 pair crosses (5 to 11, 6 to
     * 10). Ro links op-amp nodes 8 and 9 to outputs 10 and 11, and the Voltmeter reads between 11
     * and 10.
     */
    @Override
    public final Sweep getCircuit() {
        ArrayList arr = new ArrayList();
        arr.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
        arr.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 4));
        arr.add(Resistor2.create(r1).setNode(0, 3).setNode(1, 7));
        arr.add(Resistor2.create(r2).setNode(0, 4).setNode(1, 8));
        arr.add(Resistor2.create(r2).setNode(0, 7).setNode(1, 9));
        arr.add(Resistor2.create(r3).setNode(0, 1).setNode(1, 5));
        arr.add(Resistor2.create(r3).setNode(0, 1).setNode(1, 6));
        arr.add(Resistor2.create(r4).setNode(0, 5).setNode(1, 10));
        arr.add(Resistor2.create(r4).setNode(0, 6).setNode(1, 11));
        arr.add(Resistor2.create(r5).setNode(0, 5).setNode(1, 11));
        arr.add(Resistor2.create(r5).setNode(0, 6).setNode(1, 10));
        arr.add(Resistor2.create(ro).setNode(0, 8).setNode(1, 10));
        arr.add(Resistor2.create(ro).setNode(0, 9).setNode(1, 11));
        // Rout runs from output 11 to node 12, which the Switch links with nodes 10 and 11.
        arr.add(Resistor.ofResistance(rout).setNode(0, 11).setNode(1, 12));
        arr.add(new Switch(1, 2).setNode(0, 12).setNode(1, 10).setNode(2, 11));
        // For U1, pin 0 is the R1/R2 junction, pin 1 the R3/R4/R5 node and pin 2 the node where R2
        // and Ro meet; U2 uses the mirrored nodes 7, 6 and 9.
        arr.add(new OpAmp(gainBandwidth()).setNode(2, 8).setNode(1, 5).setNode(0, 4));
        arr.add(new OpAmp(gainBandwidth()).setNode(2, 9).setNode(1, 6).setNode(0, 7));
        arr.add(new Ground().setNode(0, 1));
        arr.add(new Voltmeter().setNode(0, 11).setNode(1, 10));
        return Sweep.createFrequencySweep(arr, freq);
    }

    /**
     * Returns the Component for one schematic part, or null for any name outside these cases; the
     * GBW detail is added only in exact mode, as in listProperties.
     */
    @Override
    public final Component findProperty(String name, boolean approx) {
        Component prop = null;
        switch (name) {
            case "U1":
            case "U2":
                prop = new Component(this, name, 47, TheApp.loadString(R.string.LblOA));
                if (!approx) {
                    prop.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(
                            gainBandwidth()));
                }
                break;
            case "R1":
                prop = new Component(this, name, 1, r1Target, r1);
                break;
            case "R2":
                prop = new Component(this, name, 1, r2Target, r2);
                break;
            case "R3":
                prop = new Component(this, name, 1, r3Target, r3);
                break;
            case "R4":
                prop = new Component(this, name, 1, r4Target, r4);
                break;
            case "R5":
                prop = new Component(this, name, 1, r5Target, r5);
                break;
            case "Ro":
                prop = new Component(this, name, 1, roTarget, ro);
                break;
        }
        return prop;
    }

    @Override
    public final ArrayList listProperties(boolean approx) {
        ArrayList arr = new ArrayList();
        String tolerance = TheApp.loadString(R.string.ICTolerance);
        // One tolerance text, formatted from 0.1, is attached to all six resistors.
        String tolVal = UnitFormatter.formatPercentPlain(0.1);
        arr.add(new Component(this, "R1", 1, r1Target, r1).addDetail(tolerance, tolVal));
        arr.add(new Component(this, "R2", 1, r2Target, r2).addDetail(tolerance, tolVal));
        arr.add(new Component(this, "R3", 1, r3Target, r3).addDetail(tolerance, tolVal));
        arr.add(new Component(this, "R4", 1, r4Target, r4).addDetail(tolerance, tolVal));
        arr.add(new Component(this, "R5", 1, r5Target, r5).addDetail(tolerance, tolVal));
        arr.add(new Component(this, "Ro", 1, roTarget, ro).addDetail(tolerance, tolVal));
        { Component prop = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
        if (!approx) {
            prop.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(
                    gainBandwidth()));
        }
        arr.add(prop); }
        { Component prop = new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA));
        if (!approx) {
            prop.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(
                    gainBandwidth()));
        }
        arr.add(prop); }
        arr.add(new Component(this, "G", -49, gainText(approx)));
        arr.add(new Component(this, "Rout", -49, routText()));
        arr.add(new Component(this, "R1R2", -49, "R1 || R2 = " +
                UnitFormatter.formatResistance(parallelR1R2())));
        arr.add(new Component(this, "R3R4R5", -49, "R3 || R4 || R5 = " +
                UnitFormatter.formatResistance(parallelR3R4R5())));
        return arr;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][] {{ 1, 1 }, { 1, 1 }, { 1 }, { 1 }};
    }

    @Override
    public final ArrayList listElements(boolean approx) {
        final int cap = 4;

        ArrayList arr = new ArrayList(cap);
        if (approx) {
            // Unloaded gain halved, the matched-load figure also used by gainText.
            double g = approxGain() / 2;
            if (g < 0) {
                return arr;
            }
            arr.add(new StringPair(TheApp.loadString(R.string.SchGain),
                    TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(g),
                    UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
            arr.add(new StringPair(TheApp.loadString(R.string.DrvRout),
                    UnitFormatter.formatResistance(outputResistance())));
            // Reported figure is twice minInputResistance, about 6.03 kΩ for the closed-form
            // defaults.
            arr.add(new StringPair(TheApp.loadString(R.string.DrvRinMin),
                    UnitFormatter.formatResistance(minInputResistance() * 2)));
        } else {
            double g = exactGain();
            if (g < 0) {
                return arr;
            }
            arr.add(new StringPair(TheApp.loadString(R.string.SchGain),
                    TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(g),
                    UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
            arr.add(new StringPair(TheApp.loadString(R.string.DrvRout),
                    UnitFormatter.formatResistance(outputResistance())));
            arr.add(new StringPair(TheApp.loadString(R.string.DrvRinMin),
                    UnitFormatter.formatResistance(minInputResistance() * 2)));
            arr.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
                    UnitFormatter.formatHertz(gainBandwidth())));
        }
        return arr;
    }

    @Override
    public final ArrayList listChildren(boolean approx) {
        return buildSchematicItems();
    }

    @Override
    public final void computeAll(double[] stdValues, double[] gvnValues, double[] slcValues) {
        if (stdValues == null) {
            // Ro is the user value, or a tenth of the load when none was given.
            double rou = roInput > 0 ? roInput : rout / 10;
            roTarget = rou;
            // Worked with the defaults (gain 0.5, Rout 50, Rfb 6000, Ro auto): Ro 5, ratio 0.1, gm
            // 0.2, R2 6 kΩ, R1 30 kΩ, gmd 1.2/0.9 - 1 = 1/3, R4 10 kΩ, R5 90 kΩ and R3 45 kΩ. This
            // gives an unloaded gain of about 0.999 and a loaded gain near 0.5.
            double ratio = rou / rout;
            // gm is the R2/R1 ratio, 4·gain·Ro/Rout.
            double gm = ratio * 4 * gain;
            // With Rfb given, R2 takes it and R1 follows; otherwise R1 is fixed at 10 kΩ and R2 is
            // scaled from it.
            if (rfb > 0) {
                r2Target = rfb;
                r1Target = rfb / gm;
            } else {
                r1Target = 10000;
                r2Target = gm * 10000;
            }
            // R4 is gmd times R1; ratio must stay below 1 so that 1 - ratio is positive, which
            // loadProperties enforces for a given Ro and the automatic tenth satisfies.
            double gmd = (gm + 1) / (1 - ratio) - 1;
            r4Target = gmd * r1Target;
            // R5 = R1·(4·gain + 1), and R3 is chosen so that R3 in parallel with R5 equals R1.
            r5Target = 4 * r1Target * gain + r1Target;
            r3Target = r5Target * r1Target / (r5Target - r1Target);
            // Without a series, the actual values are the targets.
            ro = rou;
            r1 = r1Target;
            r2 = r2Target;
            r3 = r3Target;
            r4 = r4Target;
            r5 = r5Target;
        } else {
            // search the standard series for the combination closest to the requested gain
            final double ginv = gain * 2;
            // buf receives the nearby standard values for each ideal R1.
            double[] buf = new double[2];
            // R2 candidates are standard values starting around 0.8·Rfb and stopping at the first
            // one at or past 1.2·Rfb.
            ESeries.ValueIterator r2set = ESeries.ceilingIterator(rfb * 0.8, stdValues);
            double r2limit = rfb * 1.2;
            // Ro scan bounds: with no Ro given, it runs from a tenth of Rout up to 0.9·Rout, for
            // example 5 Ω to 45 Ω for a 50 Ω load. With Ro given, the limit is the larger of Ro
            // and the series start.
            double inc = roInput;
            double activeLim;
            if (inc <= 0) {
                inc = 0.1 * rout;
                activeLim = rout * 0.9;
            } else {
                activeLim = inc;
            }
            ESeries.ValueIterator rouset = ESeries.ceilingIterator(inc, stdValues);
            inc = rouset.current();
            double closest = Double.MAX_VALUE;
            if (activeLim < inc) {
                activeLim = inc;
            }
            double rou;
            // Outer loop over Ro, then R2, then the standard neighbours of the ideal R1, then R4;
            // each do-while makes at least one pass.
            do {
                rou = rouset.next();
                double ratio = rou / rout;
                double r2V;
                do {
                    r2V = r2set.next();
                    // Ideal R1 = R2/(4·gain·ratio), the same ratio as the closed form;
                    // roundToNearestPair returns how many neighbours it placed in buf, and they
                    // are consumed from the end.
                    double r1V = r2V / ((ratio + ratio) * ginv);
                    int cnt2 = ESeries.roundToNearestPair(r1V, stdValues, buf);
                    do {
                        double r1N = buf[--cnt2];
                        // d is gmd for this R2/R1 pair and vHigh the matching ideal R4; R4 is
                        // scanned from below 0.7·vHigh to twice vHigh.
                        double d = (r2V / r1N + 1) / (1 - ratio) - 1;
                        double vHigh = d * r1N;
                        double vInf = vHigh + vHigh;
                        ESeries.ValueIterator r4set = ESeries.floorIterator(vHigh * 0.7, stdValues);
                        double r4V;
                        do {
                            r4V = r4set.next();
                            // R3 and R5 follow from the R4 candidate and are rounded to the
                            // series, and the score uses the rounded values.
                            double r3V = r4V / d;
                            double r5V = r3V * (ginv + 1 + ginv);
                            double r3R = ESeries.roundToNearest(r3V, stdValues);
                            double r5R = ESeries.roundToNearest(r5V, stdValues);
                            // n and dd are the N and D of exactGain for the candidate set.
                            double n = (r4V + r3R) * r5R + r3R * r4V;
                            double dd = (r5R + r4V + r3R * 4) * r1N * rou + (r1N * r4V - r2V * r3R) * r5R +
                                    (r2V + r1N + r1N) * r3R * r4V;
                            double nr2 = n * r2V;
                            // Score sums the relative error of the loaded gain against gain and of
                            // the unloaded gain against 2·gain; for example, loaded 0.49 and
                            // unloaded 1.02 score 0.02 + 0.02 = 0.04. Strict less-than keeps the
                            // first of equal scores.
                            double score = Math.abs(nr2 * rout / (rout * dd + n * (r1N + r1N) * rou) / gain - 1) +
                                           Math.abs(nr2 / dd / ginv - 1);
                            if (score < closest) {
                                ro = rou;
                                // Targets keep the ideal R1, R3 and R5, while the actual fields
                                // keep the rounded picks; R2 and R4 come straight from the series
                                // iterators.
                                r1Target = r1V;
                                r1 = r1N;
                                r2Target = r2V;
                                r2 = r2V;
                                r3Target = r3V;
                                r3 = r3R;
                                r4Target = r4V;
                                r4 = r4V;
                                r5Target = r5V;
                                r5 = r5R;
                                closest = score;
                            }
                        } while (r4V < vInf);
                    } while (cnt2 > 0);
                } while (r2V < r2limit);
                // Rewind so that every Ro value scans the same R2 range.
                r2set.reset();
            } while (rou < activeLim);
            // roTarget records the user's Ro if one was given, else the chosen one.
            roTarget = roInput > 0 ? roInput : ro;
        }
    }

    @Override
    public final void setValue(String name, double v) throws CalcException {
        if (v <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "R1":
                r1Target = v;
                r1 = v;
                break;
            case "R2":
                r2Target = v;
                r2 = v;
                break;
            case "R3":
                r3Target = v;
                r3 = v;
                break;
            case "R4":
                r4Target = v;
                r4 = v;
                break;
            case "R5":
                r5Target = v;
                r5 = v;
                break;
            case "Ro":
                roTarget = v;
                ro = v;
                break;
        }
    }

    @Override
    public final void setSweep(String name, double v, double[] stdValues, double[] gvnValues,
            double[] slcValues) throws CalcException {
        if (v <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        final double ginv = 2 * gain;
        final double ratio = ro / rout;
        // in is the R2/R1 ratio 4·gain·Ro/Rout; with Ro 5, Rout 50 and gain 0.5 it is 0.2, so R1 =
        // 30 kΩ gives an R2 target of 6 kΩ.
        final double in = (ratio + ratio) * ginv;
        double closest = Double.MAX_VALUE;
        switch (name) {
            case "R1":
                r1Target = v;
                r1 = v;
                r2Target = v * in;
                r2 = ESeries.roundToNearest(r2Target, stdValues);
                break;
            case "R2":
                r2Target = v;
                r2 = v;
                r1Target = v / in;
                r1 = ESeries.roundToNearest(r1Target, stdValues);
                break;
            case "R3":
                r3Target = v;
                r3 = v;
                // With gain 0.5, R3 = 45 kΩ sets the R5 target to 135 kΩ before rounding.
                r5Target = v * (ginv + 1 + ginv);
                r5 = ESeries.roundToNearest(r5Target, stdValues);
                // R3 and R5 share the following search for R4
            case "R5": {
                // Only a direct R5 request derives R3; on fall-through from R3, this name check
                // skips it.
                if (name.equals("R5")) {
                    r5Target = v;
                    r5 = v;
                    r3Target = v / (ginv + 1 + ginv);
                    r3 = ESeries.roundToNearest(r3Target, stdValues);
                }
                // Ideal R4 is gmd times R3 in parallel with R5, which equals gmd·R1 in the
                // closed-form design. The scan covers standard values from below 0.7 of it through
                // the first one above twice it.
                double d = ((in + 1) / (1 - ratio) - 1) * (r3 * r5 / (r3 + r5));
                ESeries.ValueIterator r4set = ESeries.floorIterator(d * 0.7, stdValues);
                double r4Lim = d + d;
                double r4V;
                do {
                    r4V = r4set.next();
                    double dd = (r5 + r4V + r3 * 4) * r1 * ro + (r1 * r4V - r2 * r3) * r5 +
                            (r2 + r1 + r1) * r3 * r4V;
                    double n = (r4V + r3) * r5 + r3 * r4V;
                    // Same score as computeAll, using the current R1, R2, R3, R5 and Ro with only
                    // R4 varying.
                    double score = Math.abs(n * r2 * rout / (rout * dd + ((r4V + r3) * r5 + r3 * r4V) * 2 * r1 * ro)
                                   / gain - 1) +
                                   Math.abs(n * r2 / dd / (gain + gain) - 1);
                    if (score < closest) {
                        r4Target = r4V;
                        r4 = r4V;
                        closest = score;
                    }
                } while (r4V <= r4Lim);
                break;
            }
            case "R4": {
                r4Target = v;
                r4 = v;
                // With R4 fixed, R3 is estimated as R4/gmd, and the start point 2·r3Est·(2·gain +
                // 1)/(4·gain + 1) is derived from it. R3 is then scanned from below 0.7 of that
                // start to twice it, with R5 following as R3·(4·gain + 1) rounded.
                double r3Est = v / ((in + 1) / (1 - ratio) - 1);
                double r5Mul = ginv + 1;
                double r5Fact = r5Mul + ginv;
                double r3Start = (r3Est + r3Est) * r5Mul / r5Fact;
                ESeries.ValueIterator r3set = ESeries.floorIterator(r3Start * 0.7, stdValues);
                double r3Lim = r3Start + r3Start;
                double r3V;
                do {
                    r3V = r3set.next();
                    double r5V = r3V * r5Fact;
                    double r5R = ESeries.roundToNearest(r5V, stdValues);
                    double n = (r4 + r3V) * r5R + r3V * r4;
                    double dd = (r5R + r4 + r3V * 4) * r1 * ro + (r1 * r4 - r2 * r3V) * r5R +
                            (r2 + r1 + r1) * r3V * r4;
                    double score = Math.abs(n * r2 * rout / (rout * dd + ((r4 + r3V) * r5R + r4 * r3V) * 2 * r1 * ro)
                                   / gain - 1) +
                                   Math.abs(n * r2 / dd / (gain + gain) - 1);
                    if (score < closest) {
                        r3Target = r3V;
                        r3 = r3V;
                        r5Target = r5V;
                        r5 = r5R;
                        closest = score;
                    }
                } while (r3V <= r3Lim);
                break;
            }
            case "Ro": {
                // Ro must stay under Rout, or 1 - roRatio in the search below would be zero or
                // negative.
                if (v >= rout) {
                    throw new CalcException(TheApp.formatString(R.string.DrvExRoMustLessThan1,
                            UnitFormatter.formatResistance(rout)));
                }
                roTarget = v;
                ro = v;
                double[] buf = new double[2];
                // Same R2, R1 and R4 search as computeAll, with Ro held at v; it replaces R1
                // through R5 with the best-scoring set.
                ESeries.ValueIterator r2set = ESeries.ceilingIterator(rfb * 0.8, stdValues);
                double r2limit = 1.2 * rfb;
                double roRatio = ro / rout;
                double r2V;
                do {
                    r2V = r2set.next();
                    double r1V = r2V / ((roRatio + roRatio) * ginv);
                    int cnt2 = ESeries.roundToNearestPair(r1V, stdValues, buf);
                    do {
                        double r1N = buf[--cnt2];
                        double d = (r2V / r1N + 1) / (1 - roRatio) - 1;
                        double vHigh = d * r1N;
                        double vInf = vHigh + vHigh;
                        ESeries.ValueIterator r4set = ESeries.floorIterator(vHigh * 0.7, stdValues);
                        double r4V;
                        do {
                            r4V = r4set.next();
                            double r3V = r4V / d;
                            double r5V = r3V * (ginv + 1 + ginv);
                            double r3R = ESeries.roundToNearest(r3V, stdValues);
                            double r5R = ESeries.roundToNearest(r5V, stdValues);
                            double n = (r4V + r3R) * r5R + r3R * r4V;
                            double dd = (r5R + r4V + r3R * 4) * r1N * ro + (r1N * r4V - r2V * r3R) * r5R +
                                    (r2V + r1N + r1N) * r3R * r4V;
                            double nr2 = n * r2V;
                            double score = Math.abs(nr2 * rout / (rout * dd + n * (r1N + r1N) * ro) / gain - 1) +
                                           Math.abs(nr2 / dd / ginv - 1);
                            if (score < closest) {
                                r1Target = r1V;
                                r1 = r1N;
                                r2Target = r2V;
                                r2 = r2V;
                                r3Target = r3V;
                                r3 = r3R;
                                r4Target = r4V;
                                r4 = r4V;
                                r5Target = r5V;
                                r5 = r5R;
                                closest = score;
                            }
                        } while (r4V < vInf);
                    } while (cnt2 > 0);
                } while (r2V < r2limit);
                break;
            }
        }
    }

    @Override
    public final void sweepAll(double[] stdValues, double[] gvnValues, double[] slcValues) {
        r1 = ESeries.roundToNearest(r1Target, stdValues);
        r2 = ESeries.roundToNearest(r2Target, stdValues);
        r3 = ESeries.roundToNearest(r3Target, stdValues);
        r4 = ESeries.roundToNearest(r4Target, stdValues);
        r5 = ESeries.roundToNearest(r5Target, stdValues);
        ro = ESeries.roundToNearest(roTarget, stdValues);
    }

    @Override
    public final void loadProperties(ParamMap param) throws CalcException {
        gain = param.getDouble("Gain");
        rout = param.getDouble("Rout");
        roInput = param.getDoubleOr("Ro", 0.0);
        // A requested Ro at or above Rout is refused because the designs divide by 1 - Ro/Rout.
        if (roInput >= rout) {
            throw new CalcException(TheApp.formatString(R.string.DrvExRoMustLessThan1,
                    UnitFormatter.formatResistance(rout)));
        }
        rfb = param.getDouble("Rfb");
        freq = param.getDoubleOr("Freq", 100000.0);
    }

    @Override
    public final Map mapValues(Object key, Object newValue) {
        if (key.equals("Gain")) {
            HashMap result = new HashMap();
            try {
                double value = UnitFormatter.parseValue(newValue.toString());
                if (value > 0) {
                    // For example, Gain 0.5 maps to about -6.02 dB, matching the constructor's
                    // default pair.
                    double db = UnitFormatter.voltageToDb(value);
                    result.put("GainDb", UnitFormatter.formatScientific(db));
                } else {
                    result.put("GainDb", "");
                }
            } catch (NumberFormatException ex) {
                result.put("GainDb", "");
            }
            return result;
        } else if (key.equals("GainDb")) {
            HashMap result = new HashMap();
            try {
                double db = UnitFormatter.parseValue(newValue.toString());
                double r = UnitFormatter.dbVoltageRatio(db);
                result.put("Gain", UnitFormatter.formatScientific(r));
            } catch (NumberFormatException ex) {
                result.put("Gain", "");
            }
            return result;
        } else {
            return null;
        }
    }
}
