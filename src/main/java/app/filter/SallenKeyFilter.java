/*
 * Sizes the parts of a fully differential two-op-amp biquad stage with low-pass and band-pass
 * outputs, and reports its analysis. The flow is: loadProperties reads the target frequency, Q and
 * the two gains. Then computeAll searches the resistor and capacitor series for a whole design,
 * setSweep re-derives the other parts when one part is fixed, and sweepAll re-rounds the ideal
 * values. Every analysis method reads the same rounded fields: R1/R2 and R3/R1 give the two gains,
 * R2/√(R3·R4) gives Q, and 1/(2π·C1·√(R3·R4)) gives the frequency. A gain of zero or less marks
 * that output as unspecified, and this picks which design branch runs.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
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

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmpStamp;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Voltmeter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import math.Complex;

public class SallenKeyFilter extends FilterStage implements Simulation {
    /**
     * Design targets, written only by loadProperties. The frequency is in hertz and is multiplied
     * by 2π wherever it is used. A lowGain or bandGain of zero or less means that gain was not
     * entered.
     */
    private double frequency = 0;
    private double qFactor = 0;
    private double lowGain = 0;
    private double bandGain = 0;

    /**
     * Each part has two fields. The Base field holds the ideal value from the design equations.
     * The Value field holds what the gains, Q, frequency and netlist are computed from, normally
     * the Base rounded to a series. Both start at -1 until a design step runs.
     */
    private double c1Base = -1;
    private double r1Base = -1;
    private double r2Base = -1;
    private double r3Base = -1;
    private double r4Base = -1;
    private double c1Value = -1;
    private double r1Value = -1;
    private double r2Value = -1;
    private double r3Value = -1;
    private double r4Value = -1;

    /**
     * Registers the six user inputs with their default text and allowed range. Each linear gain
     * has a matching dB field that mapValues keeps in step.
     */
    SallenKeyFilter(int id) {
        super(FilterKind.BiquadraticFullyDiff, id);
        AbstractMap props = getPropertySet();
        props.put("ALP", new Message(3, R.string.FltInGainLP, "1", 0.001, 1000.0));
        props.put("ALPDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        props.put("ABP", new Message(3, R.string.FltInGainBP, "1", 0.001, 1000.0));
        props.put("ABPDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        props.put("Freq", new Message(3, R.string.FltInCutFreq, "150000", 1.0, 1E09));
        props.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50.0));
    }

    /**
     * This product equals 1/ω0², because the frequency is 1/(2π·C1·√(R3·R4)). computePeakQ, getQ
     * and the three response methods all build on it.
     */
    private double getR3R4C1Squared() {
        return r3Value * r4Value * c1Value * c1Value;
    }

    /**
     * Used by setSweep when only the band-pass gain is set, so R3 has no gain target. For C1, R1
     * or R2, it derives the other two from C1 = Q/(ω·R2) and R2 = bandGain·R1, then picks R3 and
     * R4 with searchR2Sweep. Fixing R3 or R4 keeps the current R2 and solves only C1 and the other
     * resistor.
     */
    private void designVariantA(String varName, double value, double[] rSeries, double[] cSeries) {
        double w = frequency * 6.283185307179586;
        switch (varName) {
            case "C1":
                c1Value = c1Base = value;
                r1Base = qFactor / (bandGain * value * w);
                r2Base = qFactor / (value * w);
                r1Value = ESeries.roundToNearest(r1Base, rSeries);
                r2Value = ESeries.roundToNearest(r2Base, rSeries);
                break;
            case "R1":
                r1Value = r1Base = value;
                r2Value = r2Base = bandGain * value;
                r2Value = ESeries.roundToNearest(r2Base, rSeries);
                // The formula uses r1Value, which equals the entered value, so C1 comes from the
                // unrounded R2 = bandGain·R1.
                c1Base = qFactor / (bandGain * r1Value * w);
                c1Value = ESeries.roundToNearest(c1Base, cSeries);
                break;
            case "R2":
                r2Value = r2Base = value;
                r1Base = value / bandGain;
                r1Value = ESeries.roundToNearest(r1Base, rSeries);
                c1Base = qFactor / (r2Value * w);
                c1Value = ESeries.roundToNearest(c1Base, cSeries);
                break;
            // The R3 and R4 cases return before the sweep. They rely on r2Value from an earlier
            // design and use R3·R4 = R2²/Q², so they leave the chosen resistor as entered.
            case "R3":
                r3Value = r3Base = value;
                c1Base = qFactor / (w * r2Value);
                r4Base = r2Value * r2Value / (value * qFactor * qFactor);
                c1Value = ESeries.roundToNearest(c1Base, cSeries);
                r4Value = ESeries.roundToNearest(r4Base, rSeries);
                return;
            case "R4":
                r4Value = r4Base = value;
                c1Base = qFactor / (w * r2Value);
                r3Base = r2Value * r2Value / (value * qFactor * qFactor);
                c1Value = ESeries.roundToNearest(c1Base, cSeries);
                r3Value = ESeries.roundToNearest(r3Base, rSeries);
                return;
            // Unknown names return here without running the sweep, so no field changes.
            default:
                return;
        }
        // Only the break cases reach this point. The sweep needs r2Value and c1Value already set,
        // because it scores each candidate with them.
        searchR2Sweep(w, rSeries);
    }

    /**
     * Used by setSweep when only the low-pass gain is set, which ties R3 to R1 through lowGain.
     * For C1, R2 and R4, it solves the remaining two parts from the current R3 without searching.
     * For R1 and R3, it fixes the gain pair and then searches R2 with searchR3Sweep.
     */
    private void designVariantB(String varName, double value, double[] rSeries, double[] cSeries) {
        double w = frequency * 6.283185307179586;
        switch (varName) {
            case "C1":
                c1Value = c1Base = value;
                r2Base = qFactor / (w * value);
                // ω² = 1/(C1²·R3·R4) is rearranged for R4. It uses the existing r3Value, so R3
                // must already hold a design value.
                r4Base = 1d / (value * value * r3Value * w * w);
                r2Value = ESeries.roundToNearest(r2Base, rSeries);
                r4Value = ESeries.roundToNearest(r4Base, rSeries);
                break;
            case "R1":
                r1Value = r1Base = value;
                r3Value = r3Base = value * lowGain;
                r3Value = ESeries.roundToNearest(r3Base, rSeries);
                searchR3Sweep(w, rSeries, cSeries);
                return;
            case "R2":
                r2Value = r2Base = value;
                c1Base = qFactor / (w * value);
                r4Base = value * value / (r3Value * qFactor * qFactor);
                c1Value = ESeries.roundToNearest(c1Base, cSeries);
                r4Value = ESeries.roundToNearest(r4Base, rSeries);
                break;
            case "R3":
                r3Value = r3Base = value;
                r1Value = r1Base = value / lowGain;
                r1Value = ESeries.roundToNearest(r1Base, rSeries);
                searchR3Sweep(w, rSeries, cSeries);
                return;
            case "R4":
                r4Value = r4Base = value;
                // This solves both conditions for a fixed R4. C1 = 1/(ω·√(R3·R4)), and R2 =
                // Q·√(R3·R4), which is the same as the product written out here.
                c1Base = Math.sqrt(1d / (r3Value * value)) / w;
                r2Base = r3Value * Math.sqrt(1d / (r4Value * r3Value)) * r4Value * qFactor;
                c1Value = ESeries.roundToNearest(c1Base, cSeries);
                r2Value = ESeries.roundToNearest(r2Base, rSeries);
                return;
            default:
                return;
        }
    }

    // Walks R2 down from R3 to R3/2 and keeps the R2, C1, R4 set closest to the target frequency and Q.
    private void searchR3Sweep(double w, double[] rSeries, double[] cSeries) {
        ESeries.ValueIterator iter = ESeries.ceilingIterator(r3Value, rSeries);
        double lowerBound = r3Value * 0.5;
        double bestError = Double.MAX_VALUE;
        // If previous() never yields a value of at least R3/2, no field is written and the
        // previous design stays. The strict comparison below keeps the first candidate among equal
        // errors.
        for (double r2 = iter.previous(); r2 >= lowerBound; r2 = iter.previous()) {
            double c1 = qFactor / (r2 * w);
            double r4 = r2 * r2 / (qFactor * qFactor * r3Value);
            double c1R = ESeries.roundToNearest(c1, cSeries);
            double r4R = ESeries.roundToNearest(r4, rSeries);
            double mid = Math.sqrt(r3Value * r4R);
            // The score adds two relative errors, both taken from the rounded C1 and R4: achieved
            // ω over target ω, and achieved Q over target Q. A candidate that hits both exactly
            // scores 0.
            double error = Math.abs(1d / (c1R * mid) / w - 1d) + Math.abs(r2 / mid / qFactor - 1d);
            if (error < bestError) {
                bestError = error;
                r2Value = r2Base = r2;
                c1Value = c1R;
                c1Base = c1;
                r4Value = r4R;
                r4Base = r4;
            }
        }
    }

    // Walks R3 down from R2 to R2/2 and keeps the R3, R4 pair closest to the target frequency and Q.
    private void searchR2Sweep(double w, double[] rSeries) {
        ESeries.ValueIterator iter = ESeries.ceilingIterator(r2Value, rSeries);
        double lowerBound = r2Value * 0.5;
        double bestError = Double.MAX_VALUE;
        for (double r3 = iter.previous(); r3 >= lowerBound; r3 = iter.previous()) {
            // R4 comes from Q = R2/√(R3·R4). For example, R2 = 10 kΩ and Q = 0.7071 give R4 =
            // 1e8/(0.5·R3), so R3 = 10 kΩ needs about 20 kΩ.
            double r4 = r2Value * r2Value / (qFactor * qFactor * r3);
            double r4R = ESeries.roundToNearest(r4, rSeries);
            double mid = Math.sqrt(r3 * r4R);
            // This uses the current c1Value, so the sweep only trades R3 against R4 and never
            // changes C1.
            double invMid = 1d / (c1Value * mid);
            double r3Mid = r2Value / mid;
            // As in the R3 sweep, the Q term is R2/sqrt(R3*R4) for the candidate r3 and the
            // rounded R4.
            double error = Math.abs(invMid / w - 1d) + Math.abs(r3Mid / qFactor - 1d);
            if (error < bestError) {
                bestError = error;
                r3Value = r3Base = r3;
                r4Value = r4R;
                r4Base = r4;
            }
        }
    }

    /**
     * The band-pass gain is R2/R1 and the low-pass gain is R3/R1. For example, R1 = 1 kΩ, R2 = 1
     * kΩ and R3 = 2 kΩ give 1 and 2. Both use the rounded values.
     */
    private double getBandpassGain() {
        return r2Value / r1Value;
    }

    private double getLowpassGain() {
        return r3Value / r1Value;
    }

    /**
     * Builds the static schematic. Nearly every part and wire appears twice, once at +y and once
     * mirrored at −y, one copy for each half of the differential signal path. The two copies of
     * R1, R2, R3, R4 and C1 carry the same designator, so one value labels both.
     */
    static ArrayList createSchematicShapes() {
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(200, 50, Shape.fullyDiffAmp, "U1", 30, 0, 30, -110));
        shapes.add(new CompositeShape(450, 50, Shape.fullyDiffAmp, "U2", 30, 0, 30, -110));
        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        shapes.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        shapes.add(new CompositeShape(225, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        shapes.add(new CompositeShape(225, -150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        shapes.add(new CompositeShape(325, 200, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        shapes.add(new CompositeShape(325, -200, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        shapes.add(new CompositeShape(325, 100, Shape.resistorHorizontal, "R4", 0, 20, 0, -35));
        shapes.add(new CompositeShape(325, -100, Shape.resistorHorizontal, "R4", 0, 20, 0, -35));
        shapes.add(new CompositeShape(175, 100, Shape.capacitorHorizontal, "C1", 0, 25, 30, -25));
        shapes.add(new CompositeShape(175, -100, Shape.capacitorHorizontal, "C1", 0, 25, 30, 10));
        shapes.add(new CompositeShape(500, 100, Shape.capacitorHorizontal, "C1", -35, 10, -10, -25, 1));
        shapes.add(new CompositeShape(500, -100, Shape.capacitorHorizontal, "C1", -35, 10, -10, -25, 1));
        shapes.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{0, 50}, new float[]{-150, -150}));
        shapes.add(new Line(new float[]{400, 650}, new float[]{200, 200}));
        shapes.add(new Line(new float[]{400, 650}, new float[]{-200, -200}));
        shapes.add(new Line(new float[]{150, 150, 300}, new float[]{25, 200, 200}));
        shapes.add(new Line(new float[]{150, 150, 300}, new float[]{-25, -200, -200}));
        shapes.add(new Line(new float[]{150, 200}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{150, 200}, new float[]{-150, -150}));
        shapes.add(new Line(new float[]{225, 300}, new float[]{100, 100}));
        shapes.add(new Line(new float[]{225, 300}, new float[]{-100, -100}));
        shapes.add(new Line(new float[]{300, 300, 650}, new float[]{25, 150, 150}));
        shapes.add(new Line(new float[]{300, 300, 650}, new float[]{-25, -150, -150}));
        shapes.add(new Line(new float[]{400, 400, 475}, new float[]{25, 100, 100}));
        shapes.add(new Line(new float[]{400, 400, 475}, new float[]{-25, -100, -100}));
        // These two paths are not mirror images. The lower path runs up to y = −200 at x = 575 and
        // the upper path runs down to y = 200 at x = 600, so the halves cross here, and the
        // junctions at (575, −200) and (600, 200) mark where they join the output lines.
        shapes.add(new Line(new float[]{550, 575, 575}, new float[]{100, 100, -200}));
        shapes.add(new Line(new float[]{550, 600, 600}, new float[]{-100, -100, 200}));
        shapes.add(new Line(new float[]{550, 575}, new float[]{25, 25}));
        shapes.add(new Line(new float[]{550, 600}, new float[]{-25, -25}));
        shapes.add(new Junction(150, -150));
        shapes.add(new Junction(150, -100));
        shapes.add(new Junction(150, 100));
        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(300, -150));
        shapes.add(new Junction(300, -100));
        shapes.add(new Junction(300, 100));
        shapes.add(new Junction(300, 150));
        shapes.add(new Junction(400, -100));
        shapes.add(new Junction(400, 100));
        shapes.add(new Junction(575, 25));
        shapes.add(new Junction(600, -25));
        shapes.add(new Junction(575, -200));
        shapes.add(new Junction(600, 200));
        shapes.add(new TextLabel(610, 210, "\u2212" + TheApp.loadString(R.string.FltSchLP)));
        shapes.add(new TextLabel(610, -225, "+" + TheApp.loadString(R.string.FltSchLP)));
        shapes.add(new TextLabel(610, 160, "\u2212" + TheApp.loadString(R.string.FltSchBP)));
        shapes.add(new TextLabel(610, -175, "+" + TheApp.loadString(R.string.FltSchBP)));
        // These four polylines are drawn in the grid color instead of the wire color and sit next
        // to the output text labels.
        shapes.add(new Line(Shape.colorGrid, new float[]{425, 475, 500, 550}, new float[]{225, 225, 210, 210}));
        shapes.add(new Line(Shape.colorGrid, new float[]{425, 475, 500, 550}, new float[]{-210, -210, -225, -225}));
        shapes.add(new Line(Shape.colorGrid, new float[]{425, 450, 475, 500, 525, 550}, new float[]{160, 160, 175, 175, 160, 160}));
        shapes.add(new Line(Shape.colorGrid, new float[]{425, 450, 475, 500, 525, 550}, new float[]{-175, -175, -160, -160, -175, -175}));
        return shapes;
    }

    /**
     * Passes the nominal gain, the frequency from computePeakQ and Q to the inherited percentOf.
     * The result is given to both op-amp stamps and shown as the minimum GBW.
     */
    private double getGainBandwidth() {
        return percentOf(nominalGain(), computePeakQ(), getQ());
    }

    /**
     * This reduces to R2/√(R3·R4). For example, R2 = 7.071 kΩ with R3 = R4 = 10 kΩ gives 0.7071.
     */
    private double getQ() {
        return Math.sqrt(getR3R4C1Squared()) / getGainDenominator();
    }

    /**
     * R3·R4·C1/R2 equals 1/(Q·ω0), the s coefficient of the normalized second-order denominator.
     * The product from getR3R4C1Squared is the s² coefficient.
     */
    private double getGainDenominator() {
        return r3Value * r4Value * c1Value / r2Value;
    }

    @Override
    public final Sweep getCircuit() {
        // Node numbers are the only link between stamps, so changing one end of a part means
        // checking every stamp on that node. The two halves mirror each other: nodes 2, 4, 6, 8,
        // 10 on one side match nodes 3, 5, 7, 9, 11 on the other.
        ArrayList comps = new ArrayList<>();
        // This three-terminal stamp joins nodes 1, 3 and 2. Node 1 is also tied to the Ground
        // stamp below, and nodes 2 and 3 feed the two R1 copies.
        comps.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
        comps.add(Resistor2.create(r1Value).setNode(0, 2).setNode(1, 4));
        comps.add(Resistor2.create(r2Value).setNode(0, 4).setNode(1, 6));
        comps.add(Resistor2.create(r3Value).setNode(0, 4).setNode(1, 11));
        comps.add(Resistor2.create(r4Value).setNode(0, 6).setNode(1, 8));
        comps.add(Resistor2.create(r1Value).setNode(0, 3).setNode(1, 5));
        comps.add(Resistor2.create(r2Value).setNode(0, 5).setNode(1, 7));
        comps.add(Resistor2.create(r3Value).setNode(0, 5).setNode(1, 10));
        comps.add(Resistor2.create(r4Value).setNode(0, 7).setNode(1, 9));
        // In each half, one C1 sits between the first amplifier's nodes (4–6 or 5–7) and one
        // between the second amplifier's nodes (8–10 or 9–11). R2 also spans 4–6 and 5–7.
        comps.add(Capacitor.create(c1Value).setNode(0, 4).setNode(1, 6));
        comps.add(Capacitor.create(c1Value).setNode(0, 8).setNode(1, 10));
        comps.add(Capacitor.create(c1Value).setNode(0, 5).setNode(1, 7));
        comps.add(Capacitor.create(c1Value).setNode(0, 9).setNode(1, 11));
        // Both amplifiers get the same gain-bandwidth from getGainBandwidth. Pins 0 to 3 of U1
        // land on nodes 4, 5, 7, 6 and those of U2 on 8, 9, 11, 10.
        comps.add(new OpAmpStamp(getGainBandwidth()).setNode(3, 6).setNode(2, 7).setNode(1, 5).setNode(0, 4));
        comps.add(new OpAmpStamp(getGainBandwidth()).setNode(3, 10).setNode(2, 11).setNode(1, 9).setNode(0, 8));
        comps.add(new Ground().setNode(0, 1));
        // The two meters read across the node pairs 11/10 and 6/7, which are pins 2 and 3 of U2
        // and of U1.
        comps.add(new Voltmeter().setNode(0, 11).setNode(1, 10));
        comps.add(new Voltmeter().setNode(0, 6).setNode(1, 7));
        // The component list and the nominal value from getNominalValue go together into a gain
        // sweep.
        return Sweep.createGainSweep(comps, getNominalValue());
    }

    @Override
    public final double[] getPhases(double[] freqs) {
        int len = freqs.length;
        double[] result = new double[len];
        double val = r1Value + r1Value;
        for (int i = 0; i < len; i++) {
            result[i] = val;
        }
        return result;
    }

    /**
     * Returns one part by name, passing both the ideal Base and the rounded Value. U1 and U2 get
     * the same op-amp entry with the current GBW. Unknown names return null, and param is not
     * read.
     */
    @Override
    public final Component findProperty(String name, boolean param) {
        switch (name) {
            case "C1":
                return new Component(this, name, 4, c1Base, c1Value);
            case "R1":
                return new Component(this, name, 1, r1Base, r1Value);
            case "R2":
                return new Component(this, name, 1, r2Base, r2Value);
            case "R3":
                return new Component(this, name, 1, r3Base, r3Value);
            case "R4":
                return new Component(this, name, 1, r4Base, r4Value);
            case "U1":
            case "U2":
                return new Component(this, name, 47,
                                     TheApp.loadString(R.string.LblFDA)).addDetail(
                        TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGainBandwidth()));
            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean param) {
        ArrayList<Component> list = new ArrayList<>();
        list.add(new Component(this, "C1", 4, c1Base, c1Value));
        list.add(new Component(this, "R1", 1, r1Base, r1Value));
        list.add(new Component(this, "R2", 1, r2Base, r2Value));
        list.add(new Component(this, "R3", 1, r3Base, r3Value));
        list.add(new Component(this, "R4", 1, r4Base, r4Value));
        double rawLow = getLowpassGain();
        double rawBand = getBandpassGain();
        double f3dB = computePeakQ();
        double q = getQ();
        String gbw = UnitFormatter.formatHertz(getGainBandwidth());
        list.add(new Component(this, "U1", 47,
                               TheApp.loadString(R.string.LblFDA)).
                addDetail(TheApp.loadString(R.string.ICMinGBW), gbw));
        list.add(new Component(this, "U2", 47,
                               TheApp.loadString(R.string.LblFDA)).
                addDetail(TheApp.loadString(R.string.ICMinGBW), gbw));
        // The keys ALP, LPF3, ABP, F and Q are the same keys as the text labels placed by
        // listChildren.
        list.add(new Component(this, "ALP", -49, gainLabel(rawLow)));
        // The high-frequency −3 dB label is built from the frequency from computePeakQ together
        // with Q.
        list.add(new Component(this, "LPF3", -49, highFreq3dBLabel(f3dB, q)));
        list.add(new Component(this, "ABP", -49, gainLabel(rawBand)));
        list.add(new Component(this, "F", -49, cutoffFreqLabel(f3dB)));
        list.add(new Component(this, "Q", -49, qLabel(q)));
        return list;
    }

    @Override
    public final float[][] getPoints(){
        return new float[][] {{1, 1}, {1, 1}, {1}, {1}};
    }

    @Override
    public final ArrayList listElements(boolean param) {
        ArrayList<StringPair> list = new ArrayList<>();
        double f3dB = computePeakQ();
        list.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq),
                                UnitFormatter.formatHertz(f3dB)));
        double q = getQ();
        list.add(new StringPair(TheApp.loadString(R.string.FltQ),
                                UnitFormatter.formatScientific(q)));
        double rawLow = getLowpassGain();
        list.add(new StringPair(TheApp.loadString(R.string.FltALP), TheApp.formatString(R.string.SchGain2,
                                                                                       UnitFormatter.formatScientific(rawLow),
                                                                                       UnitFormatter.formatDb(UnitFormatter.voltageToDb(rawLow)))));
        // The −3 dB point is the frequency from computePeakQ scaled by the inherited q3dBFactor of
        // Q.
        list.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB),
                                UnitFormatter.formatHertz(f3dB * q3dBFactor(q))));
        // With Q of 0.5 or below, neither overshoot nor peaking rows are added. Above 0.5,
        // overshoot is shown. Above INV_SQRT2, the beta, gain-times-beta and peak frequency rows
        // are shown as well.
        if (q > 0.5) {
            if (q > FilterStage.INV_SQRT2) {
                double beta = dampedFreqScale(q);
                list.add(new StringPair(TheApp.loadString(R.string.FltBeta), TheApp.formatString(R.string.SchVal2,
                                                                                                 UnitFormatter.formatScientific(beta),
                                                                                                 UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta)))));
                double betaGain = rawLow * beta;
                list.add(new StringPair(TheApp.loadString(R.string.FltGainBeta), TheApp.formatString(R.string.SchGain2,
                                                                                                     UnitFormatter.formatScientific(betaGain),
                                                                                                     UnitFormatter.formatDb(UnitFormatter.voltageToDb(betaGain)))));
                list.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq),
                                        UnitFormatter.formatHertz(f3dB * resonantFreqRatio(q))));
            }
            list.add(new StringPair(TheApp.loadString(R.string.FltOvershoot),
                                    UnitFormatter.formatPercentPlain(percentOvershoot(q))));
        }
        double rawBand = getBandpassGain();
        list.add(new StringPair(TheApp.loadString(R.string.FltABP), TheApp.formatString(R.string.SchGain2,
                                                                                        UnitFormatter.formatScientific(rawBand),
                                                                                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(rawBand)))));
        // The band-pass width is the center frequency divided by Q. For example, 150 kHz at Q =
        // 0.7071 gives about 212 kHz.
        list.add(new StringPair(TheApp.loadString(R.string.FltPassbandWidth),
                                UnitFormatter.formatHertz(f3dB / q)));
        list.add(new StringPair(TheApp.loadString(R.string.FltGBW),
                                UnitFormatter.formatHertz(getGainBandwidth())));
        return list;
    }

    @Override
    final double nominalGain() {
        return Math.max(getLowpassGain(), getBandpassGain());
    }

    @Override
    public final ArrayList listChildren(boolean param) {
        ArrayList list = createSchematicShapes();
        list.add(new TextLabel(50, -250, TheApp.loadString(R.string.FltSchLP)));
        list.add(new TextLabel("ALP", 50, -275));
        list.add(new TextLabel("LPF3", 50, -300));
        list.add(new TextLabel("F", 50, -325));
        list.add(new TextLabel(400, -250, TheApp.loadString(R.string.FltSchBP)));
        list.add(new TextLabel("ABP", 400, -275));
        list.add(new TextLabel("Q", 400, -325));
        return list;
    }

    @Override
    public final String[] getLabels() {
        return new String[]{TheApp.loadString(R.string.FltLP), TheApp.loadString(R.string.FltBP)};
    }

    @Override
    public final int getTypeCode() {
        return 2;
    }

    @Override
    public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        double w = frequency * 6.283185307179586;
        // Without an R series, R1 is 1 kΩ and the gains set R2 and R3, with 1 kΩ for an unset
        // gain. For example, lowGain = 2, Q = 0.7071 and 150 kHz give R3 = 2 kΩ, R2 = 1 kΩ, R4 ≈ 1
        // kΩ and C1 ≈ 750 pF before rounding. Only C1 is rounded.
        if (rSeries == null) {
            r1Value = r1Base = 1e3;
            r3Value = r3Base = lowGain > 0 ? 1e3 * lowGain : 1e3;
            r2Value = r2Base = bandGain > 0 ? 1e3 * bandGain : 1e3;
            r4Value = r4Base = r2Base * r2Base / (r3Base * qFactor * qFactor);
            c1Base = qFactor / (r2Base * w);
            c1Value = ESeries.roundToNearest(c1Base, cSeries);
            return;
        }
        double bestError = Double.MAX_VALUE;
        // This branch runs for a low-pass-only design, so it scores the low-pass gain, the
        // frequency and Q.
        if (bandGain <= 0) {
            double[] bracket = new double[2];
            // Each pass takes r1 from r1Iter, starting at the series point the floor iterator
            // gives for 1 kΩ. The branch returns as soon as hasNext() reports false.
            for (ESeries.ValueIterator r1Iter = ESeries.floorIterator(1e3, rSeries); ; ) {
                double r1 = r1Iter.current();
                double r3 = lowGain * r1;
                int n = ESeries.roundToNearestPair(r3, rSeries, bracket);
                // roundToNearestPair returns how many candidates it wrote, so indices run from n-1 down
                // to 0; the loop runs at least once, which relies on n being at least 1.
                do {
                    n--;
                    double r3c = bracket[n];
                    double r3Ratio = r3c / r1;
                    // For each R3 candidate, R2 runs downward through previous() and stops below
                    // R3/2. C1 and R4 are derived and rounded exactly as in searchR3Sweep.
                    for (ESeries.ValueIterator r2Iter = ESeries.ceilingIterator(r3c, rSeries);;) {
                        double r2 = r2Iter.previous();
                        if (!(r2 >= r3c * 0.5)) break;
                        double c1 = qFactor / (r2 * w);
                        double r4 = (r2 * r2) / (qFactor * qFactor * r3c);
                        double c1R = ESeries.roundToNearest(c1, cSeries);
                        double r4R = ESeries.roundToNearest(r4, rSeries);
                        double mid = Math.sqrt(r3c * r4R);
                        // This adds a third relative-error term for the rounded R3/R1 against
                        // lowGain, so R1, R3, R2 and the rounded C1 and R4 are judged together.
                        double error = Math.abs(r3Ratio / lowGain - 1d) +
                                Math.abs(1d / (c1R * mid) / w - 1d) +
                                Math.abs(r2 / mid / qFactor - 1d);
                        if (error < bestError) {
                            bestError = error;
                            r1Value = r1Base = r1;
                            r2Value = r2Base = r2;
                            // r3Base keeps the unrounded lowGain·R1 and r3Value keeps the series
                            // candidate, so sweepAll can re-round from the ideal value.
                            r3Base = r3;
                            r3Value = r3c;
                            c1Base = c1;
                            c1Value = c1R;
                            r4Value = r4R;
                            r4Base = r4;
                        }
                    }
                } while (n > 0);
                if (!r1Iter.hasNext()) return;
            }
        }
        // This branch runs for a band-pass-only design. It is the mirror of the branch above, with
        // R2 set by bandGain and R3 searched from R2 down to R2/2.
        if (lowGain <= 0) {
            double[] bracket = new double[2];
            for (ESeries.ValueIterator r1Iter = ESeries.floorIterator(1e3, rSeries); ; ) {
                double r1 = r1Iter.current();
                double r2 = bandGain * r1;
                int n = ESeries.roundToNearestPair(r2, rSeries, bracket);
                do {
                    n--;
                    double r2c = bracket[n];
                    double r2Ratio = r2c / r1;
                    // C1 depends only on the R2 candidate, so it is computed and rounded once,
                    // outside the R3 loop.
                    double c1 = qFactor / (r2c * w);
                    double c1R = ESeries.roundToNearest(c1, cSeries);
                    for (ESeries.ValueIterator r3Iter = ESeries.ceilingIterator(r2c, rSeries);;) {
                        double r3 = r3Iter.previous();
                        if (!(r3 >= r2c * 0.5)) break;
                        double r4 = (r2c * r2c) / (qFactor * qFactor * r3);
                        double r4R = ESeries.roundToNearest(r4, rSeries);
                        double mid = Math.sqrt(r3 * r4R);
                        double error = Math.abs(r2Ratio / bandGain - 1d) +
                                Math.abs(1d / (c1R * mid) / w - 1d) +
                                Math.abs(r2c / mid / qFactor - 1d);
                        if (error < bestError) {
                            bestError = error;
                            r1Value = r1Base = r1;
                            r2Base = r2;
                            r2Value = r2c;
                            r3Value = r3Base = r3;
                            r4Value = r4R;
                            r4Base = r4;
                            c1Base = c1;
                            c1Value = c1R;
                        }
                    }
                } while (n > 0);
                if (!r1Iter.hasNext()) return;
            }
        }
        // With both gains set, R1, R2 and R3 are chosen on gain error alone, trying up to two
        // series neighbours for each of R2 and R3 at every R1.
        double[] bracketOuter = new double[2];
        double[] bracketInner = new double[2];
        for (ESeries.ValueIterator r1Iter = ESeries.floorIterator(1e3, rSeries); ; ) {
            double r1 = r1Iter.current();
            double r3o = lowGain * r1;
            int n2 = ESeries.roundToNearestPair(r3o, rSeries, bracketOuter);
            do {
                n2--;
                double r3 = bracketOuter[n2];
                double r3Ratio = r3 / r1;
                double r2o = bandGain * r1;
                int n3 = ESeries.roundToNearestPair(r2o, rSeries, bracketInner);
                do {
                    n3--;
                    double r2 = bracketInner[n3];
                    double r2Ratio = r2 / r1;
                    // For example, R1 = 1 kΩ, lowGain = 2 and bandGain = 1 score 0 if 2 kΩ and 1
                    // kΩ are in the series.
                    double error = Math.abs(r3Ratio / lowGain - 1d) + Math.abs(r2Ratio / bandGain - 1d);
                    if (error < bestError) {
                        bestError = error;
                        r1Value = r1Base = r1;
                        // The Base fields keep the unrounded gain products, while the Value fields
                        // keep the chosen series values.
                        r2Base = r2o;
                        r2Value = r2;
                        r3Base = r3o;
                        r3Value = r3;
                    }
                } while (n3 > 0);
            } while (n2 > 0);
            if (!r1Iter.hasNext()) break;
        }
        // After the loop, R4 and C1 are solved once from the rounded R2 and R3, using R4 =
        // R2²/(R3·Q²) and C1 = Q/(ω·R2). Rounding of these two parts is not scored.
        r4Value = ESeries.roundToNearest(r2Value * r2Value / (r3Value * qFactor * qFactor), rSeries);
        r4Base = r2Value * r2Value / (r3Value * qFactor * qFactor);
        c1Value = ESeries.roundToNearest(qFactor / (r2Value * w), cSeries);
        c1Base = qFactor / (r2Value * w);
    }

    @Override
    public final void setValue(String varName, double value) throws CalcException {
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, varName));
        }
        switch (varName) {
            case "C1":
                c1Base = value;
                c1Value = value;
                break;
            case "R1":
                r1Base = value;
                r1Value = value;
                break;
            case "R2":
                r2Base = value;
                r2Value = value;
                break;
            case "R3":
                r3Base = value;
                r3Value = value;
                break;
            case "R4":
                r4Base = value;
                r4Value = value;
                break;
        }
    }

    @Override
    final double computePeakQ() {
        return 1d / (Math.sqrt(getR3R4C1Squared()) * 6.283185307179586);
    }

    @Override
    public final void setSweep(String varName, double val, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
        if (val <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, varName));
        }
        // The check on bandGain comes first, so a low-pass-only design always goes to
        // designVariantB. loadProperties makes sure both gains are never unset at the same time.
        if (bandGain <= 0) {
            designVariantB(varName, val, rSeries, cSeries);
            return;
        }
        if (lowGain <= 0) {
            designVariantA(varName, val, rSeries, cSeries);
            return;
        }
        double w = frequency * 6.283185307179586;
        double baseC1;
        double baseR4;
        double baseR3;
        double baseR2;
        double baseR1;
        switch (varName) {
            // For example, bandGain = 1, lowGain = 2, Q = 0.7071, 150 kHz and C1 = 1 nF give R2 =
            // R1 ≈ 750 Ω, R3 ≈ 1.5 kΩ and R4 ≈ 750 Ω before rounding. That R4 matches R2²/(R3·Q²).
            case "C1":
                baseC1 = val;
                baseR1 = qFactor / (bandGain * val * w);
                baseR2 = qFactor / (val * w);
                baseR3 = lowGain * qFactor / (bandGain * val * w);
                baseR4 = bandGain / (val * lowGain * qFactor * w);
                c1Value = c1Base = baseC1;
                r1Value = r1Base = baseR1;
                // Each derived part first gets its Base through the chained assignment, and then
                // only its Value is replaced with the rounded figure. The fixed part is left
                // unrounded.
                r1Value = ESeries.roundToNearest(baseR1, rSeries);
                r2Value = r2Base = baseR2;
                r2Value = ESeries.roundToNearest(baseR2, rSeries);
                r3Value = r3Base = baseR3;
                r3Value = ESeries.roundToNearest(baseR3, rSeries);
                r4Value = r4Base = baseR4;
                r4Value = ESeries.roundToNearest(baseR4, rSeries);
                break;
            case "R1":
                baseR1 = val;
                baseR2 = bandGain * val;
                baseR3 = lowGain * val;
                baseC1 = qFactor / (bandGain * val * w);
                baseR4 = bandGain * bandGain * val / (lowGain * qFactor * qFactor);
                r1Value = r1Base = val;
                r2Value = r2Base = baseR2;
                r2Value = ESeries.roundToNearest(baseR2, rSeries);
                r3Value = r3Base = baseR3;
                r3Value = ESeries.roundToNearest(baseR3, rSeries);
                r4Value = r4Base = baseR4;
                r4Value = ESeries.roundToNearest(baseR4, rSeries);
                c1Value = c1Base = baseC1;
                c1Value = ESeries.roundToNearest(baseC1, cSeries);
                break;
            // R2 is the fixed part here and keeps the exact entered value. The other parts follow
            // from R1 = R2/bandGain and R3 = lowGain·R1.
            case "R2":
                baseR1 = val / bandGain;
                baseR3 = lowGain * val / bandGain;
                r2Base = val;
                r2Value = val;
                baseC1 = qFactor / (val * w);
                baseR4 = bandGain * val / (lowGain * qFactor * qFactor);
                r1Value = r1Base = baseR1;
                r1Value = ESeries.roundToNearest(baseR1, rSeries);
                baseR3 = r3Value = r3Base = baseR3;
                r3Value = ESeries.roundToNearest(baseR3, rSeries);
                r4Value = r4Base = baseR4;
                r4Value = ESeries.roundToNearest(baseR4, rSeries);
                c1Value = c1Base = baseC1;
                c1Value = ESeries.roundToNearest(baseC1, cSeries);
                break;
            case "R3":
                baseR1 = val / lowGain;
                baseR2 = bandGain * val / lowGain;
                r3Base = val;
                r3Value = val;
                baseC1 = lowGain * qFactor / (bandGain * val * w);
                // This is R4 = R2²/(R3·Q²) with R2 replaced by bandGain·R3/lowGain.
                baseR4 = bandGain * bandGain * val / (lowGain * lowGain * qFactor * qFactor);
                r1Value = r1Base = baseR1;
                r1Value = ESeries.roundToNearest(baseR1, rSeries);
                baseR2 = r2Value = r2Base = baseR2;
                r2Value = ESeries.roundToNearest(baseR2, rSeries);
                r4Value = r4Base = baseR4;
                r4Value = ESeries.roundToNearest(baseR4, rSeries);
                c1Value = c1Base = baseC1;
                c1Value = ESeries.roundToNearest(baseC1, cSeries);
                break;
            case "R4":
                // With R4 fixed, the same relations are solved backward. R1 =
                // lowGain·R4·Q²/bandGain², R2 = bandGain·R1 and R3 = lowGain·R1.
                baseR1 = lowGain * val * qFactor * qFactor / (bandGain * bandGain);
                baseR2 = lowGain * val * qFactor * qFactor / bandGain;
                baseR3 = lowGain * lowGain * val * qFactor * qFactor / (bandGain * bandGain);
                baseC1 = bandGain / (lowGain * val * qFactor * w);
                r4Value = r4Base = val;
                r1Value = r1Base = baseR1;
                r1Value = ESeries.roundToNearest(baseR1, rSeries);
                r2Value = r2Base = baseR2;
                r2Value = ESeries.roundToNearest(baseR2, rSeries);
                r3Value = r3Base = baseR3;
                r3Value = ESeries.roundToNearest(baseR3, rSeries);
                c1Value = c1Base = baseC1;
                c1Value = ESeries.roundToNearest(baseC1, cSeries);
                break;
        }
    }

    @Override
    public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        c1Value = ESeries.roundToNearest(c1Base, cSeries);
        r1Value = ESeries.roundToNearest(r1Base, rSeries);
        r2Value = ESeries.roundToNearest(r2Base, rSeries);
        r3Value = ESeries.roundToNearest(r3Base, rSeries);
        r4Value = ESeries.roundToNearest(r4Base, rSeries);
    }

    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        frequency = params.getDouble("Freq");
        lowGain = params.getDoubleOr("ALP", 0d);
        bandGain = params.getDoubleOr("ABP", 0d);
        if (lowGain <= 0 && bandGain <= 0) {
            throw new CalcException(TheApp.loadString(R.string.FltExNoGains));
        }
        qFactor = params.getDouble("Q");
    }

    @Override
    public final Map mapValues(Object key, Object value) {
        if (key.equals("ALP")) {
            var entry = new HashMap();
            try {
                double val = UnitFormatter.parseValue(value.toString());
                if (val > 0) {
                    entry.put("ALPDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(val)));
                    return entry;
                }
            } catch (NumberFormatException err) {
                // do nothing
            }
            entry.put("ALPDb", "");
            return entry;
        }
        if (key.equals("ALPDb")) {
            var entry = new HashMap();
            try {
                entry.put("ALP", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(value.toString()))));
            } catch (NumberFormatException err) {
                entry.put("ALP", "");
            }
            return entry;
        }
        if (key.equals("ABP")) {
            var entry = new HashMap();
            try {
                double val = UnitFormatter.parseValue(value.toString());
                if (val > 0) {
                    entry.put("ABPDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(val)));
                    return entry;
                }
            } catch (NumberFormatException err) {
                // do nothing
            }
            entry.put("ABPDb", "");
            return entry;
        }
        if (key.equals("ABPDb")) {
            var entry = new HashMap();
            try {
                entry.put("ABP", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(value.toString()))));
            } catch (NumberFormatException err) {
                entry.put("ABP", "");
            }
            return entry;
        }
        return null;
    }


    @Override
    public final Complex[] getComplexResponses(int dataType, double[] freqs) {
        // Both responses share the denominator coefficients 1/ω0² and 1/(Q·ω0). Only the gain and
        // the helper differ: dataType 0 gives the low-pass curve, 1 the band-pass curve, and
        // anything else null.
        double den = getGainDenominator();
        double r3r4C1Sq = getR3R4C1Squared();
        return switch (dataType) {
            case 0 -> {
                yield lowPassNyquist(freqs, getLowpassGain(), r3r4C1Sq, den);
            }
            case 1 -> {
                yield bandPassComplexResponse(freqs, getBandpassGain(), r3r4C1Sq, den);
            }
            default -> {
                yield null;
            }
        };
    }

    @Override
    public final MutableValue[] getSamples(int dataType, double maxTime, double maxFreq, int numPoints) {
        // The time-domain samples use the same two coefficients as the frequency responses.
        // dataType 0 gives the low-pass step-style samples, 1 the band-pass impulse samples, and
        // anything else null.
        double den = getGainDenominator();
        double r3r4C1Sq = getR3R4C1Squared();
        return switch (dataType) {
            case 0 -> {
                yield dampedRisePoints(maxTime, maxFreq, numPoints, getLowpassGain(), r3r4C1Sq, den);
            }
            case 1 -> {
                yield bandPassImpulsePoints(maxTime, maxFreq, numPoints, getBandpassGain(), r3r4C1Sq, den);
            }
            default -> {
                yield null;
            }
        };
    }

    @Override
    public final double[] getMagnitudes(int dataType, double[] freqs) {
        double den = getGainDenominator();
        double r3r4C1Sq = getR3R4C1Squared();
        return resonantMagnitude(freqs, r3r4C1Sq, den);
    }
}
