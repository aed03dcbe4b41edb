/*
 * Designs and analyses a fully differential multiple-feedback bandpass stage. Each half has its
 * own R1, C1, C2 and R3, one R2 bridges the two halves, and C1 always equals C2. loadProperties
 * stores the gain, center frequency and Q targets; it must run before computeAll, setSweep or
 * runSweep, because they divide by those targets. computeAll and setSweep fill the shared nominal
 * (ideal) and tuned (series-snapped) fields, and the gain, frequency, Q, netlist and response
 * methods then read the tuned values. runSweep repeats the computeAll search but reports every
 * candidate to a listener instead of keeping the best one.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmpStamp;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Voltmeter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class BandpassMfbFilter2 extends FilterStage implements Solver, Simulation {
    /**
     * Ideal values from the design equations before any rounding to a standard series; -1 until a
     * design method has run.
     */
    private double nominalC1 = -1, nominalC2 = -1, nominalR1 = -1, nominalR2 = -1, nominalR3 = -1;
    /**
     * The tuned values are the ones the analysis methods use. The targets stay 0 until
     * loadProperties sets them. centerFreqInput is read only by computeAll, to pick its starting
     * capacitor.
     */
    private double tunedC1 = -1, tunedC2 = -1, tunedR1 = -1, tunedR2 = -1, tunedR3 = -1, centerFreqTarget = 0, centerFreqInput = 0, qTarget = 0, gainTarget = 0;
    private int unusedState = 0;

    /**
     * Registers the user inputs for this stage, each with a default text and a lower and upper
     * limit, for example Q from 0.5 to 50.
     */
    BandpassMfbFilter2(int index) {
        super(BandpassType.BandpassTwoPoleMultipleFeedbackFullyDiff, index);
        AbstractMap propertySet = getPropertySet();
        propertySet.put("Gain", new Message(3, R.string.FltInGain, "1", 1 / 1000., 1000));
        propertySet.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60, 60));
        propertySet.put("Freq", new Message(3, R.string.FltInCenterFreq, "1000", 1, 1e9));
        propertySet.put("Q", new Message(3, R.string.FltInQ, "1", 0.5, 50));
    }

    /**
     * Builds the schematic as two mirrored halves at positive and negative y. That is why R1, R3,
     * C1 and C2 are each drawn twice while R2 appears once between them. The G, F and Q text
     * labels share their designators with the summary Components in listProperties.
     */
    static ArrayList buildSchematicShapes() {
        final var shapes = new ArrayList();
        shapes.add(new CompositeShape(300, 50, Shape.fullyDiffAmp, "U1", 40, -15, 40, -105));

        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        shapes.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        shapes.add(new CompositeShape(150, 25, Shape.resistorVertical, "R2", 20, -20, 20, -40));
        shapes.add(new CompositeShape(250, 125, Shape.resistorVertical, "R3", 20, -20, 20, -40));
        shapes.add(new CompositeShape(250, -75, Shape.resistorVertical, "R3", 20, -20, 20, -40));

        shapes.add(new CompositeShape(175, 150, Shape.capacitorHorizontal, "C1", -20, 25, 12, 25));
        shapes.add(new CompositeShape(175, -150, Shape.capacitorHorizontal, "C1", -20, -40, 12, -40));
        shapes.add(new CompositeShape(175, 50, Shape.capacitorHorizontal, "C2", -65, 20, -35, 0, 1));
        shapes.add(new CompositeShape(175, -50, Shape.capacitorHorizontal, "C2", -65, -20, -35, -40, 1));

        shapes.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{0, 50}, new float[]{-150, -150}));

        shapes.add(new Line(new float[]{150, 150}, new float[]{150, 50}));
        shapes.add(new Line(new float[]{150, 150}, new float[]{-150, -50}));

        shapes.add(new Line(new float[]{225, 250, 250}, new float[]{50, 50, 25}));
        shapes.add(new Line(new float[]{225, 250, 250}, new float[]{-50, -50, -25}));

        shapes.add(new Line(new float[]{225, 450}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{225, 450}, new float[]{-150, -150}));

        shapes.add(new Line(new float[]{400, 400}, new float[]{25, 150}));
        shapes.add(new Line(new float[]{400, 400}, new float[]{-25, -150}));

        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(150, -150));

        shapes.add(new Junction(150, 50));
        shapes.add(new Junction(150, -50));

        shapes.add(new Junction(250, 150));
        shapes.add(new Junction(250, -150));

        shapes.add(new Junction(250, 50));
        shapes.add(new Junction(250, -50));

        shapes.add(new Junction(400, 150));
        shapes.add(new Junction(400, -150));

        shapes.add(new TextLabel("G", 100, -225));
        shapes.add(new TextLabel("F", 100, -250));
        shapes.add(new TextLabel("Q", 100, -275));
        return shapes;
    }

    /**
     * Derives the amplifier bandwidth figure from the current gain, center frequency and Q. The
     * same value is fed to the simulated op amp in getCircuit and shown as the minimum GBW detail
     * on U1.
     */
    private double gainBandwidthProduct() {
        return FilterStage.percentOf(nominalGain(), computePeakQ(), qFactor());
    }

    /**
     * Q = sqrt(R3·C1·C2·Rp) / (Rp·(C1+C2)), where Rp is the parallel value of R1 and R2/2 built
     * into productTerm and dampingTerm.
     */
    private double qFactor() {
        return Math.sqrt(productTerm()) / dampingTerm();
    }

    /**
     * Computes Rp·(C1+C2) with Rp = R1·(R2/2)/(R1+R2/2). R2 is halved because, in the symmetric
     * differential circuit, its midpoint sits at the common voltage, so each half sees only R2/2.
     */
    private double dampingTerm() {
        return tunedR2 * 0.5 * tunedR1 * (tunedC1 + tunedC2) / (tunedR1 + tunedR2 * 0.5);
    }

    /**
     * Computes R3·C1·C2·Rp, the inverse square of the resonant angular frequency. Example: R1 = R2
     * = 10k gives Rp = 3.33k.
     */
    private double productTerm() {
        return tunedC1 * tunedR1 * tunedR2 * 0.5 * tunedC2 * tunedR3 / (tunedR1 + tunedR2 * 0.5);
    }

    @Override
    public void simulate(int action, String[] inputLabels, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
        if (action == R.string.TuneLblGainQF) {
            try {
                setSweep("C1", UnitFormatter.parseValue(inputLabels[0]), rSeries, cSeries, lSeries);
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }

    @Override
    public Sweep getCircuit() {
        var list = new ArrayList();
        list.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));

        list.add(Resistor2.create(tunedR1).setNode(0, 2).setNode(1, 4));
        list.add(Capacitor.create(tunedC1).setNode(0, 4).setNode(1, 8));
        list.add(Capacitor.create(tunedC2).setNode(0, 4).setNode(1, 6));

        list.add(Resistor2.create(tunedR1).setNode(0, 3).setNode(1, 5));
        list.add(Capacitor.create(tunedC1).setNode(0, 5).setNode(1, 9));
        list.add(Capacitor.create(tunedC2).setNode(0, 5).setNode(1, 7));

        list.add(Resistor2.create(tunedR2).setNode(0, 4).setNode(1, 5));
        list.add(Resistor2.create(tunedR3).setNode(0, 6).setNode(1, 8));
        list.add(Resistor2.create(tunedR3).setNode(0, 7).setNode(1, 9));

        // The op amp inputs are nodes 6 and 7 and its outputs are nodes 8 and 9, so C1 and R3 give
        // the feedback from each output.
        list.add(new OpAmpStamp(gainBandwidthProduct()).setNode(3, 8).setNode(2, 9).setNode(1, 6).setNode(0, 7));
        list.add(new Ground().setNode(0, 1));
        list.add(new Voltmeter().setNode(0, 9).setNode(1, 8));
        return Simulation.Sweep.createGainSweep(list, getNominalValue());
    }

    @Override
    public double[] getPhases(double[] frequencies) {
        final var r1 = tunedR1;
        final var c1 = tunedC1;
        final var c2 = tunedC2;
        final var r2 = tunedR2;
        final var r3 = tunedR3;
        final var m = (r1 * 2 / r2 + 1) * 2;
        final var n = r1 * r3 * c1 * c2 * 2;
        final var p = (c1 + c2) * r1 * 2;
        final var q = c1 + c2;
        final var s = 2 / r2;
        final var t = c2 * c1 * r3;
        final var yK = new double[frequencies.length];
        for (int i = 0, yKLength = frequencies.length; i < yKLength; i++) {
            // Converts hertz to angular frequency in radians per second.
            final var xK = frequencies[i] * (2 * Math.PI);
            yK[i] = new Complex(m - xK * xK * n, xK * p).divide(s - xK * xK * t, xK * q).abs();
        }
        return yK;
    }

    @Override
    public Component findProperty(String dN, boolean rawList) {
        switch (dN) {
            case "U1":
                return new Component(this, dN, 47, TheApp.loadString(R.string.LblFDA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidthProduct()));
            case "R1":
                return new Component(this, dN, 1, nominalR1, tunedR1);
            case "R2":
                return new Component(this, dN, 1, nominalR2, tunedR2);
            case "R3":
                return new Component(this, dN, 1, nominalR3, tunedR3);
            case "C1":
                return new Component(this, dN, 4, nominalC1, tunedC1);
            case "C2":
                return new Component(this, dN, 4, nominalC2, tunedC2);
        }
        return null;
    }

    @Override
    public ArrayList listProperties(boolean unused) {
        var properties = new ArrayList();
        properties.add(new Component(this, "C1", 4, nominalC1, tunedC1));
        properties.add(new Component(this, "C2", 4, nominalC2, tunedC2));
        properties.add(new Component(this, "R1", 1, nominalR1, tunedR1));
        properties.add(new Component(this, "R2", 1, nominalR2, tunedR2));
        properties.add(new Component(this, "R3", 1, nominalR3, tunedR3));

        final var g = nominalGain();
        final var f = computePeakQ();
        final var q = qFactor();
        properties.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblFDA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(FilterStage.percentOf(g, f, q))));
        properties.add(new Component(this, "G", -49, gainLabel(g)));
        properties.add(new Component(this, "F", -49, centerFreqLabel(f)));
        properties.add(new Component(this, "Q", -49, qLabel(q)));
        return properties;
    }

    @Override
    public float[][] getPoints() {
        return new float[][]{{1, 1}, {1}, {1}};
    }

    @Override
    public ArrayList listElements(boolean unused) {
        var items = new ArrayList();
        final var g = nominalGain();
        final var f = computePeakQ();
        final var q = qFactor();
        items.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(g), UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
        items.add(new StringPair(TheApp.loadString(R.string.FltCenterFreq), UnitFormatter.formatHertz(f)));
        items.add(new StringPair(TheApp.loadString(R.string.FltPassbandWidth), UnitFormatter.formatHertz(f / q)));
        items.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(q)));
        items.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(FilterStage.percentOf(g, f, q))));
        return items;
    }

    @Override
    double nominalGain() {
        return tunedR3 * tunedC2 / (tunedR1 * (tunedC1 + tunedC2));
    }

    @Override
    public ArrayList listChildren(boolean unused) {
        return buildSchematicShapes();
    }

    @Override
    public void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        final var b = qTarget / (Math.PI * centerFreqTarget);
        final var c = 1. / (2 * gainTarget);
        final var d = 1. / (qTarget * qTarget * 2 - gainTarget);
        final var e = CircuitElement.defaultStep(centerFreqInput);
        nominalC2 = nominalC1 = e;
        final var startR3 = b / e;
        nominalR3 = startR3;
        nominalR1 = c * startR3;
        nominalR2 = startR3 * d;
        if (rSeries != null && cSeries != null) {
            // try every standard capacitor with the neighbouring standard resistors and keep the closest match
            final var neighbors1 = new double[2];
            final var neighbors2 = new double[2];
            final var neighbors3 = new double[2];
            // The iterator starts at the capacitor value given by the ceiling of e in cSeries. The
            // do-while evaluates its current value before hasNext is tested, so at least one
            // capacitor is always tried.
            final var capacitorIterator = ESeries.ceilingIterator(e, cSeries);
            // Starting from Double.MAX_VALUE lets the first finite error always be stored.
            var error = Double.MAX_VALUE;
            do {
                final var cap = capacitorIterator.current();
                final var r3 = b / cap;
                final var r1 = c * r3;
                final var r2 = d * r3;
                // roundToNearestPair returns how many neighbours it stored. The do-while loops below
                // count down from that number to index 0, so each call must yield at least one
                // value.
                var i = ESeries.roundToNearestPair(r1, rSeries, neighbors1);
                final var count2 = ESeries.roundToNearestPair(r2, rSeries, neighbors2);
                final var count3 = ESeries.roundToNearestPair(r3, rSeries, neighbors3);
                do {
                    i--;
                    final var optR1 = neighbors1[i];
                    var j = count2;
                    do {
                        j--;
                        final var optR2 = neighbors2[j];
                        var k = count3;
                        do {
                            k--;
                            final var optR3 = neighbors3[k];
                            final var r3Cap = optR3 * cap;
                            final var r3CapCap = r3Cap * cap;
                            // Center frequency for equal capacitors: sqrt((1/R1 +
                            // 2/R2)/(R3·C²))/(2π), where 1/R1 + 2/R2 is 1/Rp.
                            final var centerHz = Math.sqrt((1 / optR1 + 2 / optR2) / r3CapCap) / (2 * Math.PI);
                            // This is Q·2C, so Q itself is obtained by dividing by twoCap in the
                            // error term below.
                            final var qFactor = Math.sqrt(r3CapCap * (optR1 + optR1 + optR2) / (optR1 * optR2));
                            final var twoCap = cap + cap;
                            // The error is the sum of the relative deviations of frequency, Q and
                            // gain (R3/(2·R1)) from their targets. An exact match scores 0.
                            final var e2 = Math.abs(centerHz / centerFreqTarget - 1) + Math.abs(qFactor / twoCap / qTarget - 1) + Math.abs(r3Cap / (twoCap * optR1) / gainTarget - 1);
                            // On a new best, the tuned fields take the standard values and the
                            // nominal fields take the ideal values for that same capacitor.
                            if (e2 < error) {
                                tunedC1 = cap;
                                tunedC2 = cap;
                                nominalC1 = cap;
                                nominalC2 = cap;
                                tunedR1 = optR1;
                                nominalR1 = r1;
                                tunedR2 = optR2;
                                nominalR2 = r2;
                                tunedR3 = optR3;
                                nominalR3 = r3;
                                error = e2;
                            }
                        } while (k > 0);
                    } while (j > 0);
                } while (i > 0);
            } while (capacitorIterator.hasNext());
            return;
        }
        // Reached only when a series is missing. It rounds the nominal values just computed using
        // the given arrays.
        sweepAll(rSeries, cSeries, lSeries);
    }

    @Override
    public void setValue(String dN, double value) throws CalcException {
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, dN));
        }
        switch (dN) {
            case "C1":
            case "C2":
                tunedC2 = tunedC1 = nominalC2 = nominalC1 = value;
                break;
            case "R1":
                tunedR1 = nominalR1 = value;
                break;
            case "R2":
                tunedR2 = nominalR2 = value;
                break;
            case "R3":
                tunedR3 = nominalR3 = value;
                break;
        }
    }

    @Override
    double computePeakQ() {
        return 1 / (Math.sqrt(productTerm()) * (2 * Math.PI));
    }

    @Override
    public void setSweep(String name, double value, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            default:
                break;
            case "C1": {
                final var c1 = nominalC1 = value;
                final var q = qTarget;
                final var f = centerFreqTarget;
                final var r3 = q / (Math.PI * f * c1);
                final var g = gainTarget;
                nominalR1 = r3 / (2 * g);
                nominalR2 = r3 / (q * q * 2 - g);
                nominalR3 = r3;
                nominalC2 = c1;
                break;
            }
            case "C2": {
                final var q = qTarget;
                final var f = centerFreqTarget;
                final var c2 = nominalC2 = value;
                final var r3 = q / (Math.PI * f * c2);
                final var g = gainTarget;
                nominalR1 = r3 / (2 * g);
                nominalR2 = r3 / (q * q * 2 - g);
                nominalR3 = r3;
                nominalC1 = c2;
                break;
            }
            case "R1": {
                nominalR1 = value;
                final var g = gainTarget;
                nominalR3 = 2 * g * value;
                final var q = qTarget;
                nominalR2 = nominalR3 / (q * q * 2 - g);
                nominalC2 = nominalC1 = q / (Math.PI * centerFreqTarget * nominalR3);
                break;
            }
            case "R2": {
                nominalR2 = value;
                final var q = qTarget;
                // Inverts R2 = 2G·R1/(2Q² − G) to get R1 = R2·(2Q² − G)/(2G), then sets R3 =
                // 2G·R1. For example, G = 1, Q = 2 and R2 = 9.09k give R1 ≈ 31.8k.
                nominalR3 = 2 * gainTarget * (nominalR1 = value * 0.5 * (q * q * 2 - gainTarget) / gainTarget);
                nominalC2 = nominalC1 = q / (Math.PI * centerFreqTarget * nominalR3);
                break;
            }
            case "R3": {
                nominalR3 = value;
                final var g = gainTarget;
                nominalR1 = value / (2 * g);
                final var q = qTarget;
                nominalR2 = value / (q * q * 2 - g);
                nominalC1 = nominalC2 = q / (Math.PI * centerFreqTarget * value);
                break;
            }
        }
        // the component set by the user keeps its exact value, the others snap to the series
        tunedC1 = "C1".equals(name) || "C2".equals(name) ? nominalC1 : ESeries.roundToNearest(nominalC1, cSeries);
        tunedC2 = "C1".equals(name) || "C2".equals(name) ? nominalC2 : ESeries.roundToNearest(nominalC2, cSeries);
        tunedR1 = "R1".equals(name) ? nominalR1 : ESeries.roundToNearest(nominalR1, rSeries);
        tunedR2 = "R2".equals(name) ? nominalR2 : ESeries.roundToNearest(nominalR2, rSeries);
        tunedR3 = "R3".equals(name) ? nominalR3 : ESeries.roundToNearest(nominalR3, rSeries);
    }

    @Override
    public void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        // Capacitors snap to the series given by cSeries and resistors to the series given by
        // rSeries, matching the search in computeAll.
        tunedC1 = ESeries.roundToNearest(nominalC1, cSeries);
        tunedC2 = ESeries.roundToNearest(nominalC2, cSeries);
        tunedR1 = ESeries.roundToNearest(nominalR1, rSeries);
        tunedR2 = ESeries.roundToNearest(nominalR2, rSeries);
        tunedR3 = ESeries.roundToNearest(nominalR3, rSeries);
    }

    @Override
    public void loadProperties(ParamMap ac) throws CalcException {
        final var g = ac.getDouble("Gain");
        centerFreqInput = centerFreqTarget = ac.getDouble("Freq");
        final var q = ac.getDouble("Q");
        qTarget = q;
        gainTarget = g;
        if (q * q * 2 <= g) {
            throw new CalcException(TheApp.loadString(R.string.FltExGainBandwidthTooHigh));
        }
    }

    @Override
    public Choice[] getOutputs() {
        final var firstPair = "C1,C2";
        return new Choice[]{new Choice(R.string.TuneLblGainQF, TheApp.loadString(R.string.TuneLblGainQF), TheApp.formatString(R.string.TuneTgtGQF3, UnitFormatter.formatScientific(gainTarget), UnitFormatter.formatScientific(qTarget), UnitFormatter.formatHertz(centerFreqTarget)), firstPair, UnitFormatter.formatFarad(tunedC1), FaradUnit.values(), new String[]{firstPair, TheApp.loadString(R.string.TuneHdrGain), TheApp.loadString(R.string.TuneHdrQ), TheApp.loadString(R.string.TuneHdrF)})};
    }

    @Override
    public void runSweep(int action, double outputValue, double[] rSeries, double[] cSeries, double[] lSeries, Listener listener) {
        if (action == R.string.TuneLblGainQF) {
            final var b = qTarget / (Math.PI * centerFreqTarget);
            final var c = 1. / (2 * gainTarget);
            final var d = 1. / (qTarget * qTarget * 2 - gainTarget);
            final var neighbors1 = new double[2];
            final var neighbors2 = new double[2];
            final var neighbors3 = new double[2];
            final var capacitorIterator = ESeries.ceilingIterator(outputValue, cSeries);
            do {
                final var cap = capacitorIterator.current();
                final var r3 = b / cap;
                // Each resistor gets up to two neighbouring standard values, so each capacitor
                // yields at most eight messages.
                var i = ESeries.roundToNearestPair(c * r3, rSeries, neighbors1);
                final var count2 = ESeries.roundToNearestPair(d * r3, rSeries, neighbors2);
                final var count3 = ESeries.roundToNearestPair(r3, rSeries, neighbors3);
                do {
                    i--;
                    final var optR1 = neighbors1[i];
                    var j = count2;
                    do {
                        j--;
                        final var optR2 = neighbors2[j];
                        var k = count3;
                        do {
                            k--;
                            final var r3Cap = neighbors3[k] * cap;
                            final var r3CapCap = r3Cap * cap;
                            final var centerHz = Math.sqrt((1 / optR1 + 2 / optR2) / r3CapCap) / (2 * Math.PI);
                            final var qFactor = Math.sqrt(r3CapCap * (optR1 + optR1 + optR2) / (optR1 * optR2));
                            final var twoCap = cap + cap;
                            listener.onMessage(new String[]{UnitFormatter.formatFarad(cap), UnitFormatter.formatScientific(r3Cap / (twoCap * optR1)), UnitFormatter.formatScientific(qFactor / twoCap), UnitFormatter.formatHertz(centerHz)});
                        } while (k > 0);
                    } while (j > 0);
                } while (i > 0);
            } while (capacitorIterator.hasNext() && listener.isRunning());
        }
    }

    @Override
    public Complex[] getComplexResponses(int frequencyCount, double[] frequencies) {
        // The gain is passed negated, so the plotted response carries the sign inversion of the
        // multiple-feedback stage.
        return FilterStage.bandPassComplexResponse(frequencies, -nominalGain(), productTerm(), dampingTerm());
    }

    @Override
    public MutableValue[] getSamples(int count, double xMin, double xMax, int points) {
        // Uses the same negated gain and the same pair of terms as getComplexResponses, so the
        // impulse samples match that frequency response.
        return FilterStage.bandPassImpulsePoints(xMin, xMax, points, -nominalGain(), productTerm(), dampingTerm());
    }

    @Override
    public double[] getMagnitudes(int frequencyCount, double[] frequencies) {
        // No gain is passed here, unlike getComplexResponses and getSamples; only the two
        // resonance terms are.
        return FilterStage.resonantMagnitude(frequencies, productTerm(), dampingTerm());
    }
}
