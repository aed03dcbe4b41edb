/*
 * Designs a three-op-amp state variable filter whose one network gives low-pass, high-pass and
 * band-pass outputs from a single input. loadProperties reads the target frequency, Q and the two
 * pass gains. computeAll then derives ideal values, held in the ...Ref fields, and the values
 * actually used, which it can snap to component series. setSweep and sweepAll adjust those values
 * later. The netlist, responses and summary figures are computed from the actual values, and
 * outputs appear in low-pass, high-pass, band-pass order in the voltmeters, labels and response
 * type codes.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Sweep;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import math.Complex;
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
 * Implements a state variable filter,
 * consisting of two integrators and one summing amplifier.
 *
 * Outputs are the low-pass, band-pass, and high-pass responses.
 */
public class StateVariableFilter extends FilterStage implements Simulation {

    // Inputs:

    private double freq = 0.0;
    /**
     * Requested inputs, set only by loadProperties. Together with freq, the target frequency in
     * hertz, they are q, the target quality factor, and alpGain and ahpGain, the linear low-pass
     * and high-pass gains.
     */
    private double q = 0.0;
    private double alpGain = 0.0;
    private double ahpGain = 0.0;

    // Circuit element values:

    private double c1Ref = -1.0;
    /**
     * Ideal element values before rounding, alongside c1Ref. They hold -1 until computeAll,
     * setValue or setSweep assigns them. sweepAll always rounds from these rather than from the
     * actual values, so switching series never compounds earlier rounding.
     */
    private double r1Ref = -1.0;
    private double r2Ref = -1.0;
    private double r3Ref = -1.0;
    private double r4Ref = -1.0;
    private double r5Ref = -1.0;
    private double r6Ref = -1.0;

    /**
     * Values actually placed in the circuit, in ohms and farads; Q, frequency and every response
     * are computed from these.
     */
    private double c1 = -1.0;
    private double r1 = -1.0;
    private double r2 = -1.0;
    private double r3 = -1.0;
    private double r4 = -1.0;
    private double r5 = -1.0;
    private double r6 = -1.0;

    /**
     * Constructs this filter.
     */
    StateVariableFilter(int idx) {
        // Registers the inverting state-variable kind, then adds the user inputs to the property
        // set. Each input carries a label resource, a default string and two numbers bracketing
        // that default, so the linear gains default to 1 and their dB twins to 0, which agree.
        super(FilterKind.StateVariableInv, idx);
        AbstractMap m = getPropertySet();
        m.put("ALP", new Message(
                3, R.string.FltInGainLP, "1", 0.001, 1000.0));
        m.put("ALPDb", new Message(
                3, R.string.FltInGainDb, "0", -60.0, 60.0));
        m.put("AHP", new Message(
                3, R.string.FltInGainHP, "1", 0.001, 1000.0));
        m.put("AHPDb", new Message(
                3, R.string.FltInGainDb, "0", -60.0, 60.0));
        m.put("Freq", new Message(
                3, R.string.FltInCutFreq, "150000", 1.0, 1e9));
        m.put("Q", new Message(
                3, R.string.FltInQ, "0.7071", 0.5, 50));
    }

    /**
     * Returns 1/ω0², the squared time constant r4²·c1²·r2/r3. With r2 = r3, r4 = 10 kΩ and c1 = 1
     * nF it is 1e-10 s², so computePeakQ gives 1/(2π·1e-5) ≈ 15.9 kHz.
     */
    private double omegaSq() {
        return r4 * r4 * r2 * c1 * c1 / r3;
    }

    /**
     * Fixes r6 to r2 and solves r5 so that qFactor equals q. With S = r2·r3 + r1·r3 + r1·r2 and g
     * = r1·√(r2·r3), qFactor equals g·(r5 + r6)/(S·r5), giving r5 = g·r6/(q·S − g). With all three
     * resistors at 10 kΩ and q = 0.7071, r5 = 1e8·1e4/1.121e8 ≈ 8.92 kΩ.
     */
    private void tuneFeedback() {
        // Calculate optimal feedback resistances with fixed nominal values:

        double g31 = r1 * Math.sqrt(r2 * r3);
        r6Ref = r2;
        r6 = r2;
        // The denominator is q·S − g written out; with equal resistors it is positive only for q
        // above 1/3.
        r5Ref = r5 = g31 * r6 / (q * (r2 + r1) * r3 - r1 * Math.sqrt(r2 * r3) + q * r1 * r2);
    }

    /**
     * Series version: instead of fixing r6 to r2, it walks r6 candidates from
     * ESeries.floorIterator(r2, series). For each candidate it rounds the ideal r5 = r6·g5Fac to
     * its series neighbours and keeps the pair whose r5/r6 ratio is closest to g5Fac. Only that
     * ratio matters because qFactor sees r5 and r6 only through it.
     */
    private void tuneFeedback(double[] series) {
        if (series == null) {
            tuneFeedback();
            return;
        }

        // Choose feedback resistances from the given series:

        double g31 = r1 * Math.sqrt(r2 * r3);
        // Ideal r5/r6 ratio: the tuneFeedback expression with r6 factored out.
        double g5Fac = g31 / (q * (r2 + r1) * r3 - r1 * Math.sqrt(r2 * r3) + q * r1 * r2);
        ESeries.ValueIterator it = ESeries.floorIterator(r2, series);
        double[] rSet = new double[2];
        double minDelta = Double.MAX_VALUE;
        do {
            double factor6 = it.current();
            double g5 = factor6 * g5Fac;
            // roundToNearestPair returns how many entries of rSet are valid, one or two. The inner
            // do/while counts n down to zero, so each neighbour is tried once.
            int n = ESeries.roundToNearestPair(g5, series, rSet);
            do {
                n--;
                double thisG5 = rSet[n];
                // Error is taken on the ratio rather than on r5 itself, so candidates with
                // different r6 compare on one scale.
                double delta = Math.abs(thisG5 / factor6 - g5Fac);
                if (delta < minDelta) {
                    r6Ref = r6 = factor6;
                    // r5Ref keeps the unrounded r5 for the chosen r6, so a later sweepAll rounds
                    // from the ideal.
                    r5Ref = g5;
                    r5 = thisG5;
                    minDelta = delta;
                }
            } while (n > 0);
        } while (it.hasNext());
    }

    /**
     * Band-pass gain at the centre frequency, set by the R5/R6 divider into U1 and the three
     * summing resistors. With equal summing resistors it reduces to (1 + r6/r5)/3, which equals q
     * after tuneFeedback: 18.92k/(3·8.92k) ≈ 0.707.
     */
    private double bandpassQ() {
        return (r6 + r5) / (r1 * (1.0 / r1 + 1.0 / r2 + 1.0 / r3) * r5);
    }

    /**
     * High-pass and low-pass gains are plain resistor ratios at the summing node: r3/r1 here,
     * r2/r1 below. So r1 = 10 kΩ with r3 = 20 kΩ gives 2.
     */
    private double highpassGain() {
        return r3 / r1;
    }

    private double lowpassGain() {
        return r2 / r1;
    }

    /**
     * Builds the static schematic that listChildren extends. R4 and C1 are drawn twice because
     * both integrators use the same values, as in getCircuit.
     */
    static ArrayList schematicItems() {
        ArrayList array = new ArrayList();
        array.add(new CompositeShape(200.0f, 75.0f, Shape.opAmp, "U1", 30.0f, 0.0f, 30.0f, -110.0f));
        array.add(new CompositeShape(500.0f, 75.0f, Shape.opAmp, "U2", 30.0f, 0.0f, 30.0f, -110.0f));
        array.add(new CompositeShape(800.0f, 75.0f, Shape.opAmp, "U3", 30.0f, 0.0f, 30.0f, -110.0f));
        array.add(new CompositeShape(75.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        array.add(new CompositeShape(175.0f, 150.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
        array.add(new CompositeShape(275.0f, 100.0f, Shape.resistorHorizontal, "R3", 0.0f, 20.0f, 0.0f, -35.0f));
        array.add(new CompositeShape(375.0f, 100.0f, Shape.resistorHorizontal, "R4", 0.0f, 20.0f, 0.0f, -35.0f));
        array.add(new CompositeShape(675.0f, 100.0f, Shape.resistorHorizontal, "R4", 0.0f, 20.0f, 0.0f, -35.0f));
        array.add(new CompositeShape(75.0f, -75.0f, Shape.resistorHorizontal, "R5", 0.0f, 20.0f, 0.0f, -35.0f));
        array.add(new CompositeShape(175.0f, -75.0f, Shape.resistorHorizontal, "R6", 0.0f, 20.0f, 0.0f, -35.0f));
        array.add(new CompositeShape(575.0f, 100.0f, Shape.capacitorHorizontal, "C1", 0.0f, 25.0f, -10.0f, -40.0f));
        array.add(new CompositeShape(875.0f, 100.0f, Shape.capacitorHorizontal, "C1", 0.0f, 25.0f, -10.0f, -40.0f));
        array.add(new CompositeShape(50.0f, -75.0f, Shape.ground));
        array.add(new CompositeShape(450.0f, 0.0f, Shape.ground));
        array.add(new CompositeShape(750.0f, 0.0f, Shape.ground));


        array.add(new Line(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
        array.add(new Line(new float[] { 250.0f, 1000.0f }, new float[] { 150.0f, 150.0f }));
        array.add(new Line(new float[] { 250.0f, 1000.0f }, new float[] { -75.0f, -75.0f }));
        array.add(new Line(new float[] { 350.0f, 350.0f, 1000.0f }, new float[] { 100.0f, -125.0f, -125.0f }));
        array.add(new Line(new float[] { 150.0f, 150.0f }, new float[] { 50.0f, 150.0f }));
        array.add(new Line(new float[] { 150.0f, 250.0f }, new float[] { 100.0f, 100.0f }));
        array.add(new Line(new float[] { 150.0f, 150.0f }, new float[] { -75.0f, 0.0f }));
        array.add(new Line(new float[] { 450.0f, 450.0f, 550.0f }, new float[] { 50.0f, 100.0f, 100.0f }));
        array.add(new Line(new float[] { 750.0f, 750.0f, 850.0f }, new float[] { 50.0f, 100.0f, 100.0f }));
        array.add(new Line(new float[] { 625.0f, 650.0f, 650.0f }, new float[] { 100.0f, 100.0f, -75.0f }));
        array.add(new Line(new float[] { 950.0f, 950.0f }, new float[] { 25.0f, 150.0f }));
        array.add(new Line(new float[] { 925.0f, 950.0f }, new float[] { 100.0f, 100.0f }));

        array.add(new Junction(150.0f, -75.0f));
        array.add(new Junction(150.0f, 100.0f));
        array.add(new Junction(150.0f, 150.0f));
        array.add(new Junction(350.0f, 25.0f));
        array.add(new Junction(350.0f, 100.0f));
        array.add(new Junction(450.0f, 100.0f));
        array.add(new Junction(650.0f, -75.0f));
        array.add(new Junction(650.0f, 25.0f));
        array.add(new Junction(650.0f, 100.0f));
        array.add(new Junction(750.0f, 100.0f));
        array.add(new Junction(950.0f, 100.0f));
        array.add(new Junction(950.0f, 150.0f));

        array.add(new TextLabel(950.0f, 160.0f, TheApp.loadString(R.string.FltSchLP)));
        array.add(new TextLabel(950.0f, -65.0f, TheApp.loadString(R.string.FltSchBP)));
        array.add(new TextLabel(950.0f, -115.0f, TheApp.loadString(R.string.FltSchHP)));

        // Small grid-coloured sketches beside the output labels: a two-level step for the low-pass
        // and high-pass outputs and a three-level bump for band-pass.
        array.add(new Line(Shape.colorGrid, new float[] { 800.0f, 850.0f, 875.0f, 925.0f }, new float[] { 175.0f, 175.0f, 160.0f, 160.0f }));
        array.add(new Line(Shape.colorGrid, new float[] { 800.0f, 850.0f, 875.0f, 925.0f }, new float[] { -115.0f, -115.0f, -100.0f, -100.0f }));
        array.add(new Line(Shape.colorGrid, new float[] { 800.0f, 825.0f, 850.0f, 875.0f, 900.0f, 925.0f }, new float[] { -65.0f, -65.0f, -50.0f, -50.0f, -65.0f, -65.0f }));
        return array;
    }

    /**
     * Gain-bandwidth figure from FilterStage.percentOf, applied to the largest output gain, the
     * centre frequency and the achieved Q. It feeds both the simulated op-amps in getCircuit and
     * the U1–U3 detail text.
     */
    private double gainBandwidth() {
        double gbw = FilterStage.percentOf(nominalGain(), computePeakQ(), qFactor());
        return gbw;
    }

    /**
     * Achieved Q, √omegaSq/feedbackFactor, from the denominator 1 + s·feedbackFactor + s²·omegaSq.
     * Rounding makes it differ from the requested q.
     */
    private double qFactor() {
        return Math.sqrt(omegaSq()) / feedbackFactor();
    }

    /**
     * First-order coefficient of the denominator shared by all three outputs. omegaSq contains
     * neither r5 nor r6, so changing them moves Q without moving the frequency.
     */
    private double feedbackFactor() {
        return c1 * (r2 * r3 + r1 * r3 + r2 * r1) * r4 * r5 / (r1 * r3 * (r6 + r5));
    }

    // Overridden methods:

    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList elements = new ArrayList();

        double gbw = gainBandwidth();

        // Node 1 is ground and the sweep source drives node 2. R1 feeds U1's summing node 3, whose
        // output node 5 is high-pass. That output passes through R4 and C1 to integrator U2
        // (output 7, band-pass), then through the second R4 and C1 to U3 (output 9, low-pass). R2
        // and R3 return nodes 9 and 5 to node 3, and R5/R6 divide node 7 onto U1's node 4.
        elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        elements.add(Resistor.ofResistance(r1).setNode(0, 2).setNode(1, 3));
        elements.add(Resistor.ofResistance(r2).setNode(0, 3).setNode(1, 9));
        elements.add(Resistor.ofResistance(r3).setNode(0, 3).setNode(1, 5));
        elements.add(Resistor.ofResistance(r4).setNode(0, 5).setNode(1, 6));
        elements.add(Resistor.ofResistance(r4).setNode(0, 7).setNode(1, 8));
        elements.add(Resistor.ofResistance(r5).setNode(0, 1).setNode(1, 4));
        elements.add(Resistor.ofResistance(r6).setNode(0, 4).setNode(1, 7));
        elements.add(Capacitor.create(c1).setNode(0, 6).setNode(1, 7));
        elements.add(Capacitor.create(c1).setNode(0, 8).setNode(1, 9));
        // OpAmp pin 2 is the output, pin 1 the non-inverting input and pin 0 the inverting input.
        // The integrators show this: pin 1 is grounded and pin 0 sits at the R4/C1 junction.
        elements.add(new OpAmp(gbw).setNode(2, 5).setNode(1, 4).setNode(0, 3)); // U1
        elements.add(new OpAmp(gbw).setNode(2, 7).setNode(1, 1).setNode(0, 6)); // U2
        elements.add(new OpAmp(gbw).setNode(2, 9).setNode(1, 1).setNode(0, 8)); // U3
        elements.add(new Ground().setNode(0, 1));
        // Voltmeters read nodes 9, 5 and 7 in that order, matching the low-pass, high-pass,
        // band-pass order of getLabels and of the response type codes.
        elements.add(new Voltmeter().setNode(0, 1).setNode(1, 9));
        elements.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
        elements.add(new Voltmeter().setNode(0, 1).setNode(1, 7));
        return Simulation.Sweep.createGainSweep(elements, getNominalValue());
    }

    @Override
    public final double[] getPhases(double[] frequencies) {
        // For each frequency, takes the magnitude of (1 − omegaSq·ω² + jω·feedbackFactor) divided
        // by ((1 − omegaSq·ω²)/r1 + jω·g5f). hpSquared equals omegaSq/r1, so both real parts
        // vanish together at ω0, where the result is feedbackFactor/g5f.
        double gr = feedbackFactor();
        double oos = omegaSq();
        double g5f = c1 * r4 * r5 * (r2 + r3) / (r1 * r3 * (r6 + r5));
        double r1i = 1.0 / r1;
        double hpSquared = c1 * c1 * r2 * r4 * r4 / (r1 * r3);
        int count = frequencies.length;
        double[] phases = new double[count];

        for (int i = 0; i < count; i++) {
            // This local freq is angular frequency in rad/s and shadows the freq field; w0 holds
            // its square.
            double freq = frequencies[i] * (2.0 * Math.PI);
            double w0 = freq * freq;
            double l0 = 1.0 - oos * w0;
            double lp = r1i - hpSquared * w0;
            phases[i] = new Complex(l0, freq * gr).divide(lp, freq * g5f).abs();
        }
        return phases;
    }

    @Override
    public final Component findProperty(String name, boolean symbolize) {
        // Names match the schematic labels; the three op-amps share one description because they
        // share one gain-bandwidth figure.
        switch (name) {
            case "U1":
            case "U2":
            case "U3":
                return new Component(this, name, 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
            case "R1":
                return new Component(this, name, 1, r1Ref, r1);
            case "R2":
                return new Component(this, name, 1, r2Ref, r2);
            case "R3":
                return new Component(this, name, 1, r3Ref, r3);
            case "R4":
                return new Component(this, name, 1, r4Ref, r4);
            case "R5":
                return new Component(this, name, 1, r5Ref, r5);
            case "R6":
                return new Component(this, name, 1, r6Ref, r6);
            // Capacitances:
            case "C1":
                return new Component(this, name, 4, c1Ref, c1);
        }

        // Any other name yields null.
        return null;
    }

    @Override
    public final ArrayList listProperties(boolean symbolize) {
        ArrayList array = new ArrayList();
        array.add(new Component(this, "C1", 4, c1Ref, c1));
        array.add(new Component(this, "R1", 1, r1Ref, r1));
        array.add(new Component(this, "R2", 1, r2Ref, r2));
        array.add(new Component(this, "R3", 1, r3Ref, r3));
        array.add(new Component(this, "R4", 1, r4Ref, r4));
        array.add(new Component(this, "R5", 1, r5Ref, r5));
        array.add(new Component(this, "R6", 1, r6Ref, r6));

        // f0 and q are recomputed from actual values, and this local q shadows the requested q
        // field.
        double f0 = computePeakQ();
        double q = qFactor();
        double gbw = gainBandwidth();
        String theGbw = UnitFormatter.formatHertz(gbw);
        array.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), theGbw));
        array.add(new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), theGbw));
        array.add(new Component(this, "U3", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), theGbw));
        // Keys ALP, LPF3, AHP, HPF3, ABP, F and Q match the keys of the TextLabels added in
        // listChildren.
        array.add(new Component(this, "ALP", -49, gainLabel(lowpassGain())));
        array.add(new Component(this, "LPF3", -49, highFreq3dBLabel(f0, q)));
        array.add(new Component(this, "AHP", -49, gainLabel(highpassGain())));
        array.add(new Component(this, "HPF3", -49, lowFreq3dBLabel(f0, q)));
        array.add(new Component(this, "ABP", -49, gainLabel(bandpassQ())));
        array.add(new Component(this, "F", -49, cutoffFreqLabel(f0)));
        array.add(new Component(this, "Q", -49, qLabel(q)));
        return array;
    }

    @Override
    public final float[][] getPoints() {
        // A constant table, independent of element values: two rows of two ones, then two rows of
        // a single one.
        return new float[][] {
                { 1.0f, 1.0f },
                { 1.0f, 1.0f },
                { 1.0f },
                { 1.0f }
        };
    }

    @Override
    public final ArrayList listElements(boolean symbolize) {
        ArrayList output = new ArrayList();

        // Every figure here comes from actual values; the local freq and q shadow the input
        // fields.
        double freq = computePeakQ();
        output.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), UnitFormatter.formatHertz(freq)));
        double q = qFactor();
        output.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(q)));

        // Low-pass response metrics:
        {
            double alp = lowpassGain();
            output.add(new StringPair(TheApp.loadString(R.string.FltALP), TheApp.formatString(R.string.SchGain2,
                    UnitFormatter.formatScientific(alp),
                    UnitFormatter.formatDb(UnitFormatter.voltageToDb(alp)))));

            output.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(freq * q3dBFactor(q))));
            // At q of 0.5 or less, only the gain and −3 dB frequency are listed. Above 0.5 the
            // overshoot is added, and above INV_SQRT2 the beta, gain-times-beta and peak frequency
            // entries are added too.
            if (q > 0.5) {
                if (q > INV_SQRT2) {
                    double beta = dampedFreqScale(q);
                    output.add(new StringPair(TheApp.loadString(R.string.FltBeta), TheApp.formatString(R.string.SchVal2,
                            UnitFormatter.formatScientific(beta),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta)))));
                    double aBeta = alp * beta;
                    output.add(new StringPair(TheApp.loadString(R.string.FltGainBeta), TheApp.formatString(R.string.SchGain2,
                            UnitFormatter.formatScientific(aBeta),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(aBeta)))));
                    output.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq), UnitFormatter.formatHertz(freq * resonantFreqRatio(q))));
                }
                output.add(new StringPair(TheApp.loadString(R.string.FltOvershoot), UnitFormatter.formatPercentPlain(percentOvershoot(q))));
            }
        }

        // High-pass response metrics:
        {
            double ahp = highpassGain();
            output.add(new StringPair(TheApp.loadString(R.string.FltAHP), TheApp.formatString(R.string.SchGain2,
                    UnitFormatter.formatScientific(ahp),
                    UnitFormatter.formatDb(UnitFormatter.voltageToDb(ahp)))));

            // High-pass figures mirror the low-pass ones by dividing the frequency by the same
            // factors instead of multiplying; no overshoot entry is given.
            output.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(freq / q3dBFactor(q))));
            if (q > INV_SQRT2) {
                double beta = dampedFreqScale(q);
                output.add(new StringPair(TheApp.loadString(R.string.FltBeta), TheApp.formatString(R.string.SchVal2,
                        UnitFormatter.formatScientific(beta),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta)))));
                double aBeta = ahp * beta;
                output.add(new StringPair(TheApp.loadString(R.string.FltGainBeta), TheApp.formatString(R.string.SchGain2,
                        UnitFormatter.formatScientific(aBeta),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(aBeta)))));
                output.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq), UnitFormatter.formatHertz(freq / resonantFreqRatio(q))));
            }
        }

        // Band-pass response metrics:
        {
            double abp = bandpassQ();
            output.add(new StringPair(TheApp.loadString(R.string.FltABP), TheApp.formatString(R.string.SchGain2,
                    UnitFormatter.formatScientific(abp),
                    UnitFormatter.formatDb(UnitFormatter.voltageToDb(abp)))));
            // Band-pass width is the centre frequency over Q, so 1 kHz at Q = 2 gives 500 Hz.
            output.add(new StringPair(TheApp.loadString(R.string.FltPassbandWidth), UnitFormatter.formatHertz(freq / q)));
            output.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(gainBandwidth())));
        }
        return output;
    }

    @Override
    final double nominalGain() {
        // Largest of the three output gains, so gainBandwidth is set by the most demanding output.
        return Math.max(lowpassGain(), Math.max(highpassGain(), bandpassQ()));
    }

    @Override
    public final ArrayList listChildren(boolean symbolize) {
        // Extends the shared static schematic with output headings and with labels keyed like the
        // Components from listProperties.
        ArrayList items = schematicItems();

        // Draw labels:

        items.add(new TextLabel(50.0f, -175.0f, TheApp.loadString(R.string.FltSchLP)));
        items.add(new TextLabel("ALP", 50.0f, -200.0f));
        items.add(new TextLabel("LPF3", 50.0f, -225.0f));
        items.add(new TextLabel(375.0f, -175.0f, TheApp.loadString(R.string.FltSchHP)));
        items.add(new TextLabel("AHP", 375.0f, -200.0f));
        items.add(new TextLabel("HPF3", 375.0f, -225.0f));
        items.add(new TextLabel(700.0f, -175.0f, TheApp.loadString(R.string.FltSchBP)));
        items.add(new TextLabel("ABP", 700.0f, -200.0f));
        items.add(new TextLabel("F", 200.0f, -250.0f));
        items.add(new TextLabel("Q", 600.0f, -250.0f));
        return items;
    }

    @Override
    public final String[] getLabels() {
        // This order matches the voltmeters in getCircuit and type codes 0, 1 and 2 in
        // getComplexResponses and getSamples.
        return new String[] {
                TheApp.loadString(R.string.FltLP), TheApp.loadString(R.string.FltHP), TheApp.loadString(R.string.FltBP)
        };
    }

    @Override
    public final int getTypeCode() {
        return 3;
    }

    @Override
    public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        // R1 is anchored at 10 kΩ and the gains place R2 and R3 relative to it, because the
        // low-pass and high-pass gains are r2/r1 and r3/r1. loadProperties must run first, since
        // every formula here reads the input fields.
        final double rVal = 10000.0;
        r1Ref = rVal;

        if (rSeries == null) {
            r1 = rVal;
            r2Ref = r2 = alpGain * rVal;
            r3Ref = r3 = ahpGain * rVal;
            tuneFeedback();

            c1 = ESeries.roundToNearest(c1Ref = CircuitElement.defaultStep(freq), cSeries);
            // R4 is computed from the rounded c1 so omegaSq still lands on freq. With r2/r3 =
            // alpGain/ahpGain, this choice makes omegaSq equal 1/(2π·freq)². If c1 were 1 nF at
            // 150 kHz with equal gains, r4 ≈ 1.06 kΩ.
            r4 = r4Ref = Math.sqrt(ahpGain / alpGain) / (2.0 * Math.PI * freq * c1);
        }
        else {
            double[] rElem1 = new double[2];
            double[] rElem2 = new double[2];

            // The series branch targets the ratio r2/r3, the part of omegaSq set by R2 and R3.
            double factor23 = alpGain / ahpGain;
            double minDelta;

            // 1st stage resistance:
            {
                minDelta = Double.MAX_VALUE;
                // Tries R1 candidates from ESeries.ceilingIterator at 10 kΩ. R2 and R3 each get
                // one or two neighbouring series values, and every combination is scored by how
                // far r2/r3 lies from alpGain/ahpGain.
                ESeries.ValueIterator it = ESeries.ceilingIterator(rVal, rSeries);
                do {
                    double theR1 = it.current();
                    double leftR = alpGain * theR1;
                    double rightR = ahpGain * theR1;
                    int lf = ESeries.roundToNearestPair(leftR, rSeries, rElem1);
                    int rf = ESeries.roundToNearestPair(rightR, rSeries, rElem2);
                    do {
                        lf--;
                        double theR2 = rElem1[lf];

                        // rgf restarts from rf for each R2 candidate, because the inner loop
                        // counts it down to zero; without the copy a second pass would index -1.
                        int rgf = rf;
                        do {
                            rgf--;
                            double theR3 = rElem2[rgf];
                            double thisDelta = Math.abs(theR2 / theR3 - factor23);
                            if (thisDelta < minDelta) {
                                r1Ref = theR1;
                                r1 = theR1;

                                // The Ref fields keep the unrounded R2 and R3 targets for the
                                // winning R1.
                                r2Ref = leftR;
                                r2 = theR2;
                                r3Ref = rightR;
                                r3 = theR3;
                                minDelta = thisDelta;
                            }
                        } while (rgf > 0);
                    } while (lf > 0);
                } while (it.hasNext());
            }
            // Feedback is tuned only after R1–R3 are settled, because its formula reads their
            // final values.
            tuneFeedback(rSeries);

            c1 = c1Ref = CircuitElement.defaultStep(freq);
            // r4Eq is the product r4·c1 needed for the target frequency. The capacitor search
            // scores each C1 by how closely a series R4 times it matches this product.
            double r4Eq = Math.sqrt(ahpGain / alpGain) / (2.0 * Math.PI * freq);
            if (cSeries != null) {
                double[] rSet = new double[2];
                minDelta = Double.MAX_VALUE;
                ESeries.ValueIterator it = ESeries.ceilingIterator(c1Ref, cSeries);
                do {
                    double thisC1 = it.current();
                    double r4Req = r4Eq / thisC1;
                    // R4 candidates come from the resistor series.
                    int rf = ESeries.roundToNearestPair(r4Req, rSeries, rSet);
                    do {
                        rf--;
                        double theR4 = rSet[rf];
                        // Absolute error in the r4·c1 product, so capacitor candidates compare
                        // directly.
                        double thisDelta = Math.abs(theR4 * thisC1 - r4Eq);
                        if (thisDelta < minDelta) {
                            c1Ref = thisC1;
                            c1 = thisC1;
                            r4 = theR4;
                            // r4Ref keeps the ideal R4 for the chosen capacitor.
                            r4Ref = r4Req;
                            minDelta = thisDelta;
                        }
                    } while (rf > 0);
                } while (it.hasNext());
            }
            else {
                // Without a capacitor series, C1 stays at its default step and only R4 is rounded.
                r4 = ESeries.roundToNearest(r4Ref = r4Eq / c1, rSeries);
            }
        }
    }

    @Override
    public final void setValue(String name, double value) throws CalcException {
        // Zero and negative values are rejected. Only the named element's ideal and actual values
        // change; dependent elements stay as they were, and unlisted names are ignored.
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "R1":
                r1Ref = value;
                r1 = value;
                break;
            case "R2":
                r2Ref = value;
                r2 = value;
                break;
            case "R3":
                r3Ref = value;
                r3 = value;
                break;
            case "R4":
                r4Ref = value;
                r4 = value;
                break;
            case "R5":
                r5Ref = value;
                r5 = value;
                break;
            case "R6":
                r6Ref = value;
                r6 = value;
                break;
            // Capacitances:
            case "C1":
                c1Ref = value;
                c1 = value;
                break;
        }
    }

    @Override
    final double computePeakQ() {
        return 1.0 / (2.0 * Math.PI * Math.sqrt(omegaSq()));
    }

    @Override
    public final void setSweep(String name, double value, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        // Unlike setValue, fixing one element here recomputes its partners to keep the gains,
        // frequency and Q, rounding each to the series.
        switch (name) {
            case "R1":
                r1Ref = value;
                r1 = value;
                // R2 and R3 scale with R1 by the two gains, so R1 = 10 kΩ and alpGain = 2 give
                // r2Ref = 20 kΩ.
                r2Ref = alpGain * value;
                r3Ref = ahpGain * value;
                r2 = ESeries.roundToNearest(r2Ref, rSeries);
                r3 = ESeries.roundToNearest(r3Ref, rSeries);
                tuneFeedback(rSeries);
                break;

            // R1 is derived from R2 and rounded first, and R3 then follows the rounded R1, so the
            // high-pass gain uses the value actually placed. The R3 case mirrors this.
            case "R2":
                r2Ref = value;
                r2 = value;
                r1Ref = value / alpGain;
                r1 = ESeries.roundToNearest(r1Ref, rSeries);
                r3Ref = ahpGain * r1;
                r3 = ESeries.roundToNearest(r3Ref, rSeries);
                tuneFeedback(rSeries);
                break;

            case "R3":
                r3Ref = value;
                r3 = value;
                r1Ref = value / ahpGain;
                r1 = ESeries.roundToNearest(r1Ref, rSeries);
                r2Ref = alpGain * r1;
                r2 = ESeries.roundToNearest(r2Ref, rSeries);
                tuneFeedback(rSeries);
                break;

            case "R4":
                r4Ref = value;
                r4 = value;
                // C1 follows from R4 through the same product used in computeAll, taken from the
                // requested gain ratio rather than the actual r2/r3.
                c1Ref = Math.sqrt(ahpGain / alpGain) / (2.0 * Math.PI * freq * r4);
                c1 = ESeries.roundToNearest(c1Ref, cSeries);
                break;

            case "R5":
                r5Ref = value;
                r5 = value;
                // Inverse of the tuneFeedback formula: r6 = (q·S − g)·r5/g. With three 10 kΩ
                // resistors, q = 0.7071 and r5 = 8.92 kΩ, it returns about 10 kΩ.
                r6Ref = (q * (r2 * r3 + r1 * r3 + r1 * r2) - r1 * Math.sqrt(r2 * r3)) * r5 / (r1 * Math.sqrt(r2 * r3));
                r6 = ESeries.roundToNearest(r6Ref, rSeries);
                break;

            case "R6":
                r6Ref = value;
                r6 = value;
                double g31 = r1 * Math.sqrt(r2 * r3);
                // Same closed form as tuneFeedback, applied to the user's r6 instead of r2.
                r5Ref = g31 * r6 / (q * (r2 + r1) * r3 - r1 * Math.sqrt(r2 * r3) + q * r1 * r2);
                r5 = ESeries.roundToNearest(r5Ref, rSeries);
                break;

            // Capacitors:
            case "C1":
                c1Ref = value;
                c1 = value;
                // Mirror of the R4 case: R4 follows the fixed C1 and is rounded to the resistor
                // series.
                r4Ref = Math.sqrt(ahpGain / alpGain) / (2.0 * Math.PI * freq * c1Ref);
                r4 = ESeries.roundToNearest(r4Ref, rSeries);
                break;
        }
    }

    @Override
    public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        // Re-rounds every element from its ideal value against the given series, recomputing no
        // dependencies.
        c1 = ESeries.roundToNearest(c1Ref, cSeries);

        r1 = ESeries.roundToNearest(r1Ref, rSeries);
        r2 = ESeries.roundToNearest(r2Ref, rSeries);
        r3 = ESeries.roundToNearest(r3Ref, rSeries);
        r4 = ESeries.roundToNearest(r4Ref, rSeries);
        r5 = ESeries.roundToNearest(r5Ref, rSeries);
        r6 = ESeries.roundToNearest(r6Ref, rSeries);
    }

    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        // Only the linear gains are read; mapValues converts between them and the dB entries.
        freq = params.getDouble("Freq");
        alpGain = params.getDouble("ALP");
        ahpGain = params.getDouble("AHP");
        q = params.getDouble("Q");
    }

    @Override
    public final Map mapValues(Object key, Object value) {
        // Keeps each linear gain and its dB twin consistent by returning a map that holds the
        // other field's new text.
        if (key.equals("ALP")) {
            HashMap output = new HashMap();
            try {
                double x = UnitFormatter.parseValue(value.toString());
                if (x > 0) {
                    output.put("ALPDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(x)));
                    return output;
                }
            } catch (NumberFormatException ex) {
                // Ignore, fall through.
            }
            // A zero, negative or unparsable linear gain has no dB value, so the twin is blanked.
            output.put("ALPDb", "");
            return output;
        }
        else if (key.equals("ALPDb")) {
            HashMap output = new HashMap();
            try {
                // No sign check is applied to dB values; only a parse failure blanks the linear
                // field.
                double x = UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(value.toString()));
                output.put("ALP", UnitFormatter.formatScientific(x));
                return output;
            } catch (NumberFormatException ex) {
                output.put("ALP", "");
                return output;
            }
        }
        else if (key.equals("AHP")) {
            HashMap output = new HashMap();
            try {
                double x = UnitFormatter.parseValue(value.toString());
                if (x > 0) {
                    output.put("AHPDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(x)));
                    return output;
                }
            } catch (NumberFormatException ex) {
                // Ignore, fall through.
            }
            output.put("AHPDb", "");
            return output;
        }
        if (key.equals("AHPDb")) {
            HashMap output = new HashMap();
            try {
                double x = UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(value.toString()));
                output.put("AHP", UnitFormatter.formatScientific(x));
                return output;
            } catch (NumberFormatException ex) {
                output.put("AHP", "");
                return output;
            }
        }
        // Keys other than the four gain fields give null.
        return null;
    }

    @Override
    public final Complex[] getComplexResponses(int type, double[] frequencies) {
        double gr = feedbackFactor();
        double oos = omegaSq();

        // Low-pass and high-pass gains are passed negated and band-pass positive, matching one
        // inversion at U1 plus two integrators for low-pass and one for band-pass. An unknown type
        // returns null.
        switch (type) {
            case 0:
                return lowPassNyquist(frequencies, -lowpassGain(), oos, gr);
            case 1:
                return highPassComplexResponse(frequencies, -highpassGain(), oos, gr);
            case 2:
                return bandPassComplexResponse(frequencies, bandpassQ(), oos, gr);
            default:
                return null;
        }
    }

    @Override
    public final MutableValue[] getSamples(int type, double tMin, double tMax, int nPoints) {
        double gr = feedbackFactor();
        double oos = omegaSq();

        switch (type) {
            case 0:
                // Time-domain samples use the same type codes and sign convention as
                // getComplexResponses.
                return dampedRisePoints(tMin, tMax, nPoints, -lowpassGain(), oos, gr);
            case 1:
                return dampedStepPoints(tMin, tMax, nPoints, -highpassGain(), oos, gr);
            case 2:
                return bandPassImpulsePoints(tMin, tMax, nPoints, bandpassQ(), oos, gr);
            default:
                return null;
        }
    }

    @Override
    public final double[] getMagnitudes(int type, double[] f) {
        double gr = feedbackFactor();
        // The magnitude curve depends only on omegaSq and feedbackFactor, passed to
        // resonantMagnitude.
        return resonantMagnitude(f, omegaSq(), gr);
    }
}
