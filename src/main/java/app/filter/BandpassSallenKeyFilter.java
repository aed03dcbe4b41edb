/*
 * Designs and analyses a two-pole active band-pass stage made of one op-amp, five resistors and
 * two capacitors that every design path keeps equal. loadProperties stores the requested gain,
 * center frequency and Q; computeAll turns them into ideal part values and copies each, rounded
 * with ESeries, into its scaled twin, while sweepAll re-rounds those ideal values, setSweep
 * re-derives the other parts around one fixed part and setValue stores a user edit unrounded.
 * Every analysis (gain, Q, center frequency, responses, netlist) reads only the scaled fields, so
 * one of those update paths has to run first; until then each part still holds the constructor's
 * -1.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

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

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class BandpassSallenKeyFilter extends FilterStage implements Simulation {

    /**
     * Ideal part values in ohms and farads, as derived by computeAll or setSweep or as typed into
     * setValue; findProperty and listProperties show them next to the scaled values.
     */
    private double resistorR1;
    private double resistorR2;
    private double resistorR3;
    private double resistorR4;
    private double resistorR5;
    private double capacitorC1;
    private double capacitorC2;
    /**
     * Values actually analysed: normally the ideal values rounded to the chosen E-series, but the
     * exact value for a part the user fixed through setSweep or setValue.
     */
    private double scaledC1;
    private double scaledC2;
    private double scaledR1;
    private double scaledR2;
    private double scaledR3;
    private double scaledR4;
    private double scaledR5;
    /**
     * Requested center frequency in Hz; computeAll and setSweep multiply it by 2π to get ω0.
     */
    private double centerFrequency;
    /**
     * Same frequency, kept as the input to CircuitElement.defaultStep, which supplies the starting
     * capacitor value.
     */
    private double frequencyRef;
    /**
     * Requested Q and linear passband gain G, both filled by loadProperties.
     */
    private double qFactor;
    private double gain;
    private int sweepIndex;

    /**
     * The -1 values mark parts that no design step has filled yet. Of the four registered inputs,
     * loadProperties reads back only Gain, Freq and Q.
     */
    BandpassSallenKeyFilter(int filterOrder) {
        super(BandpassType.BandpassTwoPoleSallenKey, filterOrder);
        this.resistorR1 = -1.0;
        this.resistorR2 = -1.0;
        this.resistorR3 = -1.0;
        this.resistorR4 = -1.0;
        this.resistorR5 = -1.0;
        this.capacitorC1 = -1.0;
        this.capacitorC2 = -1.0;
        this.scaledC1 = -1.0;
        this.scaledC2 = -1.0;
        this.scaledR1 = -1.0;
        this.scaledR2 = -1.0;
        this.scaledR3 = -1.0;
        this.scaledR4 = -1.0;
        this.scaledR5 = -1.0;
        this.centerFrequency = 0.0;
        this.frequencyRef = 0.0;
        this.qFactor = 0.0;
        this.gain = 0.0;
        this.sweepIndex = 0;
        AbstractMap properties = this.getPropertySet();
        properties.put("Gain", new Message(3, R.string.FltInGain, "1", 1.0, 1000.0));
        properties.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        properties.put("Freq", new Message(3, R.string.FltInCenterFreq, "1000", 1.0, 1.0E9));
        properties.put("Q", new Message(3, R.string.FltInQ, "1", 0.5, 50.0));
    }

    /**
     * Keeps the Q denominator positive after an edit. The tested sum equals computeDenominator's
     * numerator divided by R4, here on the ideal values. When it is zero or negative, R5 is set to
     * 0.99 of the bound R4·(R3 + R1·R3·(C1+C2)/(R2·C2))/R1 at which the sum would be zero. The sum
     * then becomes 0.01·R2·C2·(R3 + R1·R3·(C1+C2)/(R2·C2)), which is positive. The scaled R5 gets
     * the same exact value.
     */
    private void adjustR5() {
        double denominator = this.resistorR3 - this.resistorR5 * this.resistorR1 / this.resistorR4;
        double constant = this.resistorR1 * this.resistorR3 * (this.capacitorC1 + this.capacitorC2);
        if (this.resistorR2 * this.capacitorC2 * denominator + constant <= 0.0) {
            this.scaledR5 = this.resistorR5 = this.resistorR4 * 0.99 * (constant / (this.resistorR2 * this.capacitorC2) + this.resistorR3) / this.resistorR1;
        }
    }

    /**
     * Op-amp gain-bandwidth figure from the scaled gain, center frequency and Q; it sizes the
     * OpAmp in getCircuit and is shown as the minimum GBW for U1.
     */
    private double requiredGBW() {
        double a0 = this.nominalGain();
        return FilterStage.percentOf(a0, this.computePeakQ(), this.quality());
    }

    /**
     * Q = (1/ω0)/computeDenominator, since the square root of resonanceSquared is 1/ω0. A zero or
     * negative denominator returns 0, which listElements reports as unstable. With the computeAll
     * values for gain 1 and Q 1, both terms equal 1/ω0, giving Q = 1.
     */
    private double quality() {
        double denominator = this.computeDenominator();
        if (denominator <= 0.0) {
            return 0.0;
        }
        return Math.sqrt(this.resonanceSquared()) / denominator;
    }

    /**
     * Damping term of the band-pass denominator, equal to 1/(ω0·Q). For gain 1, Q 1 and C1 = C2 =
     * C, computeAll gives R1 = 3·R2, R3 = 1.5·R2, R4 = 500 and R5 = 1000. The numerator is then
     * C·(7·R2·1.5·R2·500 − 3·R2²·1000) = 2250·C·R2², and the divisor is 4.5·R2·500 = 2250·R2, so
     * the result is C·R2 = 1/ω0. The subtracted R5 term can drive it to zero or below.
     */
    private double computeDenominator() {
        return (((this.scaledC1 + this.scaledC2) * this.scaledR1 + this.scaledC2 * this.scaledR2) * this.scaledR3 * this.scaledR4 - this.scaledR2 * this.scaledR1 * this.scaledC2 * this.scaledR5) / ((this.scaledR1 + this.scaledR3) * this.scaledR4);
    }

    /**
     * Returns 1/ω0² as C1·C2·R2·(R1∥R3). The computeAll formulas make both R1∥R3 and R2 equal
     * 1/(ω0·C), so before rounding this is exactly 1/(2π·Freq)².
     */
    private double resonanceSquared() {
        return this.scaledC1 * this.scaledR1 * this.scaledC2 * this.scaledR2 * this.scaledR3 / (this.scaledR1 + this.scaledR3);
    }

    /**
     * Static drawing of the stage in schematic coordinates, independent of any part values; the G,
     * F and Q text labels share their names with the rows that listProperties adds with code -49.
     */
    static ArrayList buildSchematicItems() {
        ArrayList result = new ArrayList<>();

        // Op-amp
        result.add(new CompositeShape(350.0F, 175.0F, Shape.opAmp, "U1", 50.0F, -10.0F, 50.0F, -100.0F));

        // Capacitors
        result.add(new CompositeShape(150.0F, 0.0F, Shape.capacitorVertical, "C1", -60.0F, 0.0F, -50.0F, -40.0F, 2));
        result.add(new CompositeShape(175.0F, 150.0F, Shape.capacitorHorizontal, "C2", 0.0F, -40.0F, -20.0F, -60.0F));

        // Resistors
        result.add(new CompositeShape(75.0F, 150.0F, Shape.resistorHorizontal, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        result.add(new CompositeShape(225.0F, 25.0F, Shape.resistorVertical, "R2", 20.0F, -20.0F, 10.0F, -70.0F));
        result.add(new CompositeShape(250.0F, 200.0F, Shape.resistorHorizontal, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
        result.add(new CompositeShape(300.0F, 25.0F, Shape.resistorVertical, "R4", 20.0F, -20.0F, 20.0F, -40.0F));
        result.add(new CompositeShape(425.0F, 50.0F, Shape.resistorHorizontal, "R5", 0.0F, -35.0F, 0.0F, -55.0F));

        // Ground symbols
        result.add(new CompositeShape(150.0F, -50.0F, Shape.ground));
        result.add(new CompositeShape(225.0F, -50.0F, Shape.ground));
        result.add(new CompositeShape(300.0F, -50.0F, Shape.ground));

        // Wires
        // Input to R1
        result.add(new Line(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
        result.add(new Line(new float[]{150.0F, 150.0F, 225.0F}, new float[]{25.0F, 200.0F, 200.0F}));
        result.add(new Line(new float[]{225.0F, 225.0F, 300.0F}, new float[]{50.0F, 150.0F, 150.0F}));
        result.add(new Line(new float[]{300.0F, 300.0F, 400.0F}, new float[]{100.0F, 50.0F, 50.0F}));
        result.add(new Line(new float[]{325.0F, 500.0F, 500.0F}, new float[]{200.0F, 200.0F, 50.0F}));
        // Output
        result.add(new Line(new float[]{500.0F, 550.0F}, new float[]{150.0F, 150.0F}));

        // Connection nodes
        result.add(new Junction(150.0F, 150.0F));
        result.add(new Junction(225.0F, 150.0F));
        result.add(new Junction(300.0F, 50.0F));
        result.add(new Junction(500.0F, 150.0F));
        result.add(new Junction(500.0F, 125.0F));

        // Labels
        result.add(new TextLabel("G", 100.0F, -125.0F));
        result.add(new TextLabel("F", 100.0F, -150.0F));
        result.add(new TextLabel("Q", 100.0F, -175.0F));

        return result;
    }

    /**
     * Netlist for the simulator, built from the scaled values. Node 1 is ground and the sweep
     * source drives node 2. R1 feeds node 3, where C1 goes to ground and C2 leads to node 4, which
     * R2 ties to ground. R3 and the R4/R5 divider both meet at node 6, the node the voltmeter
     * reads. The result is wrapped as a gain sweep around getNominalValue.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList elements = new ArrayList<>();

        elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        elements.add(Resistor2.create(this.scaledR1).setNode(0, 2).setNode(1, 3));
        elements.add(Resistor2.create(this.scaledR2).setNode(0, 1).setNode(1, 4));
        elements.add(Resistor2.create(this.scaledR3).setNode(0, 3).setNode(1, 6));
        elements.add(Resistor2.create(this.scaledR4).setNode(0, 1).setNode(1, 5));
        elements.add(Resistor2.create(this.scaledR5).setNode(0, 5).setNode(1, 6));
        elements.add(Capacitor.create(this.scaledC1).setNode(0, 1).setNode(1, 3));
        elements.add(Capacitor.create(this.scaledC2).setNode(0, 3).setNode(1, 4));
        // OpAmp pins 2, 1 and 0 go to node 6 (the measured node), node 4 (the C2/R2 junction) and
        // node 5 (the R4/R5 tap); its bandwidth comes from requiredGBW.
        elements.add(new OpAmp(this.requiredGBW()).setNode(2, 6).setNode(1, 4).setNode(0, 5));
        elements.add(new Ground().setNode(0, 1));
        elements.add(new Voltmeter().setNode(0, 1).setNode(1, 6));

        return Simulation.Sweep.createGainSweep(elements, this.getNominalValue());
    }

    /**
     * For each frequency, evaluates |(lhs2 − ω² + jω·lhs1)/(rhs2 − ω² + jω·rhs1)| and scales it by
     * R1. The four coefficients come from the scaled parts and are computed once before the loop,
     * so each frequency costs one complex division.
     */
    @Override
    public final double[] getPhases(double[] frequencies) {
        double rhs1 = 1.0 / (this.scaledC2 * this.scaledR2) + 1.0 / (this.scaledC1 * this.scaledR2) - this.scaledR5 / (this.scaledR4 * this.scaledR3 * this.scaledC1);
        double rhs2 = 1.0 / (this.scaledR2 * this.scaledR3 * this.scaledC1 * this.scaledC2);
        double lhs1 = 1.0 / (this.scaledR1 * this.scaledC1) + rhs1;
        double lhs2 = (this.scaledR1 + this.scaledR3) / (this.scaledR2 * this.scaledR1 * this.scaledR3 * this.scaledC1 * this.scaledC2);

        double[] phases = new double[frequencies.length];
        for (int i = 0; i < frequencies.length; ++i) {
            double omega = 2.0 * Math.PI * frequencies[i];
            double omegaSq = omega * omega;
            Complex numer = new Complex(lhs2 - omegaSq, omega * lhs1);
            phases[i] = numer.divide(rhs2 - omegaSq, omega * rhs1).abs() * this.scaledR1;
        }
        return phases;
    }

    /**
     * Looks up one part by its label. Resistors come back with code 1 and capacitors with code 4,
     * each carrying ideal and scaled values; U1 comes back with code 47 plus its required GBW. Any
     * other name, including the G, F and Q labels, returns null.
     */
    @Override
    public final model.Component findProperty(String name, boolean hasPower) {
        switch (name) {
            case "R1":
                return new Component(this, name, 1, this.resistorR1, this.scaledR1);
            case "R2":
                return new Component(this, name, 1, this.resistorR2, this.scaledR2);
            case "R3":
                return new Component(this, name, 1, this.resistorR3, this.scaledR3);
            case "R4":
                return new Component(this, name, 1, this.resistorR4, this.scaledR4);
            case "R5":
                return new Component(this, name, 1, this.resistorR5, this.scaledR5);
            case "C1":
                return new Component(this, name, 4, this.capacitorC1, this.scaledC1);
            case "C2":
                return new Component(this, name, 4, this.capacitorC2, this.scaledC2);
            case "U1":
                return new Component(this, name, 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(this.requiredGBW()));
            default:
                return null;
        }
    }

    /**
     * Builds the parts list in the same shape as findProperty, plus the G, F and Q rows. Gain,
     * center frequency and Q are computed once and reused, so the U1 GBW matches requiredGBW
     * without recomputing it.
     */
    @Override
    public final ArrayList listProperties(boolean hasPower) {
        ArrayList<model.Component> result = new ArrayList<>();
        result.add(new Component(this, "C1", 4, this.capacitorC1, this.scaledC1));
        result.add(new Component(this, "C2", 4, this.capacitorC2, this.scaledC2));
        result.add(new Component(this, "R1", 1, this.resistorR1, this.scaledR1));
        result.add(new Component(this, "R2", 1, this.resistorR2, this.scaledR2));
        result.add(new Component(this, "R3", 1, this.resistorR3, this.scaledR3));
        result.add(new Component(this, "R4", 1, this.resistorR4, this.scaledR4));
        result.add(new Component(this, "R5", 1, this.resistorR5, this.scaledR5));

        double a0f = this.nominalGain();
        double peakQ = this.computePeakQ();
        double calcQ = this.quality();

        result.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(FilterStage.percentOf(a0f, peakQ, calcQ))));
        result.add(new Component(this, "G", -49, gainLabel(a0f)));
        result.add(new Component(this, "F", -49, centerFreqLabel(peakQ)));
        result.add(new Component(this, "Q", -49, qLabel(calcQ)));
        return result;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1.0F, 1.0F}, {1.0F}, {1.0F}};
    }

    /**
     * Summary rows for display: the gain both as a ratio and in dB, then the center frequency.
     */
    @Override
    public final ArrayList listElements(boolean hasPower) {
        ArrayList<StringPair> result = new ArrayList<>();
        double gainVal = this.nominalGain();
        double peakQ = this.computePeakQ();
        double qVal = this.quality();

        result.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gainVal), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gainVal)))));
        result.add(new StringPair(TheApp.loadString(R.string.FltCenterFreq), UnitFormatter.formatHertz(peakQ)));

        // Bandwidth is center frequency over Q, so 1000 Hz at Q 2 gives 500 Hz. A Q of 0 means
        // quality found a non-positive denominator; bandwidth is then replaced by the unstable
        // text, and the Q and GBW rows are left out.
        if (qVal > 0.0) {
            result.add(new StringPair(TheApp.loadString(R.string.FltPassbandWidth), UnitFormatter.formatHertz(peakQ / qVal)));
            result.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(qVal)));
            result.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(FilterStage.percentOf(gainVal, peakQ, qVal))));
        } else {
            result.add(new StringPair(TheApp.loadString(R.string.FltPassbandWidth), TheApp.loadString(R.string.SchUnstable)));
        }
        return result;
    }

    /**
     * Passband gain from the scaled parts. Its denominator is computeDenominator's numerator
     * divided by C2, so it grows without bound as that term nears zero. For the gain 1, Q 1 design
     * (R1 = 3·R2, R3 = 1.5·R2, R4 = 500, R5 = 1000), the numerator R2·1.5·R2·1500 and the
     * denominator (6·R2 + R2)·1.5·R2·500 − 3·R2²·1000 both equal 2250·R2², giving 1.
     */
    @Override
    final double nominalGain() {
        return this.scaledR2 * this.scaledR3 * (this.scaledR5 + this.scaledR4) / (((this.scaledC1 / this.scaledC2 + 1.0) * this.scaledR1 + this.scaledR2) * this.scaledR3 * this.scaledR4 - this.scaledR1 * this.scaledR2 * this.scaledR5);
    }

    @Override
    public final ArrayList listChildren(boolean hasPower) {
        return buildSchematicItems();
    }

    /**
     * Center frequency in hertz, 1/(2π·√resonanceSquared); with the computeAll values this returns
     * the requested Freq until rounding shifts it.
     */
    @Override
    final double computePeakQ() {
        return 1.0 / (6.283185307179586 * Math.sqrt(this.resonanceSquared()));
    }

    /**
     * Time samples, delegated to FilterStage with the gain, 1/ω0² and the damping term; the int
     * frequencyRef parameter, not the field of that name, is passed on.
     */
    @Override
    public final MutableValue[] getSamples(int sampleCount, double startTime, double timeStep, int frequencyRef) {
        double a0f = this.nominalGain();
        double d = this.computeDenominator();
        return FilterStage.bandPassImpulsePoints(startTime, timeStep, frequencyRef, a0f, this.resonanceSquared(), d);
    }

    /**
     * Same three quantities as getSamples, turned into complex responses by FilterStage.
     */
    @Override
    public final Complex[] getComplexResponses(int sampleCount, double[] frequencies) {
        double a0f = this.nominalGain();
        double d = this.computeDenominator();
        return FilterStage.bandPassComplexResponse(frequencies, a0f, this.resonanceSquared(), d);
    }

    /**
     * Only records the requested values; no part changes until computeAll or setSweep runs. The
     * frequency goes into both centerFrequency and frequencyRef.
     */
    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        double gainVal = params.getDouble("Gain");
        double freqVal = params.getDouble("Freq");
        this.centerFrequency = freqVal;
        this.frequencyRef = freqVal;
        this.qFactor = params.getDouble("Q");
        this.gain = gainVal;
    }

    /**
     * Re-rounds the existing ideal values to new series without re-deriving them, so exact values
     * fixed by setSweep or setValue are rounded too; no inductor uses the inductance series.
     */
    @Override
    public final void sweepAll(double[] resistanceSeries, double[] capacitanceSeries, double[] inductanceSeries) {
        this.scaledC1 = ESeries.roundToNearest(this.capacitorC1, capacitanceSeries);
        this.scaledC2 = ESeries.roundToNearest(this.capacitorC2, capacitanceSeries);
        this.scaledR1 = ESeries.roundToNearest(this.resistorR1, resistanceSeries);
        this.scaledR2 = ESeries.roundToNearest(this.resistorR2, resistanceSeries);
        this.scaledR3 = ESeries.roundToNearest(this.resistorR3, resistanceSeries);
        this.scaledR4 = ESeries.roundToNearest(this.resistorR4, resistanceSeries);
        this.scaledR5 = ESeries.roundToNearest(this.resistorR5, resistanceSeries);
    }

    /**
     * Derives a full design from G, Q and ω0 = 2π·Freq, with C1 = C2 = C taken from defaultStep.
     * Substituting R2 = 1/(ω0·C) and tau = 1/ω0, R1 reduces to (3Q + G − 1)/(G·ω0·C), R3 to
     * R1·G/(3Q − 1) and R4 to 1000·Q/(2Q + G − 1), with R5 fixed at 1000 Ω. For G = 1 and Q = 1
     * that gives R1 = 3·R2, R3 = R1/2 and R4 = 500 Ω.
     */
    @Override
    public final void computeAll(double[] resistanceSeries, double[] capacitanceSeries, double[] inductanceSeries) {
        double c = CircuitElement.defaultStep(this.frequencyRef);
        this.capacitorC1 = c;
        this.capacitorC2 = c;
        double w0 = 6.283185307179586 * this.centerFrequency;
        double omegaC = w0 * c;
        double reactance = 1.0 / omegaC;
        this.resistorR2 = reactance;
        double tau = reactance * c;
        double cOverTau = c / tau;
        double a0m1 = this.gain - 1.0;
        double omegaCTau = omegaC * tau;
        double term1 = 1.0 / reactance;
        this.resistorR1 = (this.qFactor * ((term1 + cOverTau) / w0 + omegaCTau) + a0m1 * c) / (omegaC * omegaC * this.gain * tau);
        double term0 = w0 * omegaC * this.resistorR1 * tau;
        // term0 equals (3Q + G − 1)/G, so the divisor is (3Q − 1)/G, and R3 is positive only for Q
        // above 1/3.
        this.resistorR3 = this.resistorR1 / (term0 - 1.0);
        // Fixes the ratio R5/R4 at (2Q + G − 1)/Q, which is 2 when G and Q are 1; the setSweep R4
        // and R5 cases keep the same ratio.
        this.resistorR4 = 1000.0 / (this.gain * omegaC * this.resistorR1 / this.qFactor - 1.0);
        this.resistorR5 = 1000.0;
        // Scaled values are rounded from the ideal ones, so the realised center frequency and Q
        // move away from the request by up to the series step.
        this.scaledC1 = ESeries.roundToNearest(c, capacitanceSeries);
        this.scaledC2 = ESeries.roundToNearest(this.capacitorC2, capacitanceSeries);
        this.scaledR1 = ESeries.roundToNearest(this.resistorR1, resistanceSeries);
        this.scaledR2 = ESeries.roundToNearest(this.resistorR2, resistanceSeries);
        this.scaledR3 = ESeries.roundToNearest(this.resistorR3, resistanceSeries);
        this.scaledR4 = ESeries.roundToNearest(this.resistorR4, resistanceSeries);
        this.scaledR5 = ESeries.roundToNearest(this.resistorR5, resistanceSeries);
    }

    /**
     * Fixes the named part at value and re-derives the others to hold the requested Freq, Q and
     * gain. Afterwards the fixed part keeps its exact value, while every other scaled part is
     * rounded. An unknown name changes no ideal value and only re-rounds. Zero or negative values
     * are rejected before any field changes.
     */
    @Override
    public final void setSweep(String param, double value, double[] resistanceSeries, double[] capacitanceSeries, double[] inductanceSeries) throws CalcException {
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, param));
        }
        double w0 = 6.283185307179586 * this.centerFrequency;
        switch (param) {
            case "R1": {
                this.resistorR1 = value;
                // Picks C from R1 through the computeAll relation R1 = (3Q + G - 1)/(G*w0*C), so
                // the R3 divisor below is (3Q - 1)/G and stays positive at any frequency.
                this.capacitorC1 = (3.0 * this.qFactor + this.gain - 1.0) / (this.gain * w0 * value);
                this.capacitorC2 = this.capacitorC1;
                double omegaC = w0 * this.capacitorC1;
                double reactance = 1.0 / omegaC;
                this.resistorR2 = reactance;
                this.resistorR3 = value / (w0 * omegaC * value * (this.resistorR2 * this.capacitorC1) - 1.0);
                break;
            }
            case "R2": {
                this.resistorR2 = value;
                // Here R2 is free, so C comes from defaultStep, and the general R1 formula is used
                // with tau = R2·C rather than 1/ω0.
                this.capacitorC1 = CircuitElement.defaultStep(this.frequencyRef);
                this.capacitorC2 = this.capacitorC1;
                double omegaC = w0 * this.capacitorC1;
                double tau = this.resistorR2 * this.capacitorC1;
                double omegaCTau = omegaC * tau;
                double invR2 = 1.0 / this.resistorR2;
                double a0m1 = this.gain - 1.0;
                this.resistorR1 = (this.qFactor * ((invR2 + this.capacitorC1 / tau) / w0 + omegaCTau) + a0m1 * this.capacitorC1) / (this.gain * (omegaC * omegaC) * tau);
                double t3m1 = w0 * omegaC * this.resistorR1 * tau;
                this.resistorR3 = this.resistorR1 / (t3m1 - 1.0);
                break;
            }
            case "R3": {
                this.resistorR3 = value;
                // C is derived from R3 and ω0 with a fixed factor, and R2 and R1 then follow the
                // computeAll formulas. R3 itself is not recomputed. R4 and R5 keep their previous
                // ideal values in this case and in every case except R4 and R5.
                this.capacitorC1 = 1.035 / (value * w0);
                this.capacitorC2 = this.capacitorC1;
                double omegaC = w0 * this.capacitorC1;
                double reactance = 1.0 / omegaC;
                this.resistorR2 = reactance;
                double tau = reactance * this.capacitorC1;
                double cOverTau = this.capacitorC1 / tau;
                double invReactance = 1.0 / reactance;
                double a0m1 = this.gain - 1.0;
                this.resistorR1 = (this.qFactor * ((invReactance + cOverTau) / w0 + omegaC * tau) + a0m1 * this.capacitorC1) / (this.gain * (omegaC * omegaC) * tau);
                break;
            }
            case "R4": {
                // R4 and R5 are re-paired only when the gain exceeds 1; otherwise both ideal
                // values stay as they were. The ratio R5/R4 = G·ω0·R1·C1/Q − 1 uses the current
                // ideal R1 and C1, and with computeAll values it equals (2Q + G − 1)/Q.
                if (this.gain > 1.0) {
                    this.resistorR4 = value;
                    this.resistorR5 = value * (this.gain * w0 * this.resistorR1 * this.capacitorC1 / this.qFactor - 1.0);
                    break;
                }
                break;
            }
            case "R5": {
                if (this.gain > 1.0) {
                    this.resistorR5 = value;
                    this.resistorR4 = value / (this.gain * w0 * this.resistorR1 * this.capacitorC1 / this.qFactor - 1.0);
                    break;
                }
                break;
            }
            // The C1 and C2 cases are identical: both capacitors take the value, and R2, R1 and R3
            // follow the computeAll formulas.
            case "C1": {
                this.capacitorC1 = value;
                this.capacitorC2 = value;
                double omegaC = w0 * value;
                double reactance = 1.0 / omegaC;
                this.resistorR2 = reactance;
                double tau = reactance * value;
                double cOverTau = value / tau;
                double invReactance = 1.0 / reactance;
                double a0m1 = this.gain - 1.0;
                this.resistorR1 = (this.qFactor * ((invReactance + cOverTau) / w0 + omegaC * tau) + a0m1 * value) / (this.gain * (omegaC * omegaC) * tau);
                double t3m1 = w0 * omegaC * this.resistorR1 * tau;
                this.resistorR3 = this.resistorR1 / (t3m1 - 1.0);
                break;
            }
            case "C2": {
                this.capacitorC2 = value;
                this.capacitorC1 = value;
                double omegaC = w0 * value;
                double term0 = 1.0 / omegaC;
                this.resistorR2 = term0;
                double tau = term0 * value;
                double cOverTau = value / tau;
                double term1 = 1.0 / term0;
                double a0m1 = this.gain - 1.0;
                this.resistorR1 = (this.qFactor * ((term1 + cOverTau) / w0 + omegaC * tau) + a0m1 * value) / (this.gain * (omegaC * omegaC) * tau);
                double product = w0 * omegaC * this.resistorR1 * tau;
                this.resistorR3 = this.resistorR1 / (product - 1.0);
                break;
            }
        }
        // The part named by param keeps its exact value; the rest are rounded from their ideal
        // values.
        this.scaledC1 = "C1".equals(param) ? this.capacitorC1 : ESeries.roundToNearest(this.capacitorC1, capacitanceSeries);
        this.scaledC2 = "C2".equals(param) ? this.capacitorC2 : ESeries.roundToNearest(this.capacitorC2, capacitanceSeries);
        this.scaledR1 = "R1".equals(param) ? this.resistorR1 : ESeries.roundToNearest(this.resistorR1, resistanceSeries);
        this.scaledR2 = "R2".equals(param) ? this.resistorR2 : ESeries.roundToNearest(this.resistorR2, resistanceSeries);
        this.scaledR3 = "R3".equals(param) ? this.resistorR3 : ESeries.roundToNearest(this.resistorR3, resistanceSeries);
        this.scaledR4 = "R4".equals(param) ? this.resistorR4 : ESeries.roundToNearest(this.resistorR4, resistanceSeries);
        this.scaledR5 = "R5".equals(param) ? this.resistorR5 : ESeries.roundToNearest(this.resistorR5, resistanceSeries);
    }

    /**
     * The magnitude curve needs only 1/ω0² and the damping term; the gain is not passed.
     */
    @Override
    public final double[] getMagnitudes(int sampleCount, double[] frequencies) {
        double d = this.computeDenominator();
        return FilterStage.resonantMagnitude(frequencies, this.resonanceSquared(), d);
    }

    /**
     * Stores a user edit into both the ideal and the scaled field without rounding, then repairs
     * R5, or R4 when R5 was edited, so the tested Q denominator stays positive. Negative values
     * are rejected for every part, and zero is accepted only for R5. An unknown name is accepted
     * and changes nothing.
     */
    @Override
    public final void setValue(String name, double value) throws CalcException {
        if (value < 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        // Only R5 may be zero
        if (!name.equals("R5") && value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "R1":
                this.resistorR1 = value;
                this.scaledR1 = value;
                this.adjustR5();
                break;
            case "R2":
                this.resistorR2 = value;
                this.scaledR2 = value;
                this.adjustR5();
                break;
            case "R3":
                this.resistorR3 = value;
                this.scaledR3 = value;
                this.adjustR5();
                break;
            case "R4":
                this.resistorR4 = value;
                this.scaledR4 = value;
                // Same test as adjustR5 but with the new R4; when it fails, R5 goes to 0.99 of its
                // zero-crossing bound.
                if (this.resistorR2 * this.capacitorC2 * (this.resistorR3 - this.resistorR5 * this.resistorR1 / value) + this.resistorR1 * this.resistorR3 * (this.capacitorC1 + this.capacitorC2) <= 0.0) {
                    this.scaledR5 = this.resistorR5 = 0.99 * value * (this.resistorR3 + this.resistorR1 * this.resistorR3 * (this.capacitorC1 + this.capacitorC2) / (this.resistorR2 * this.capacitorC2)) / this.resistorR1;
                }
                break;
            case "R5":
                this.resistorR5 = value;
                this.scaledR5 = value;
                // Here R5 is the edited part, so R4 moves instead. R4 = R1·R5/(R3 +
                // R1·R3·(C1+C2)/(R2·C2)) makes the sum zero, and 1.01 times that leaves a small
                // positive margin.
                if (this.resistorR2 * this.capacitorC2 * (this.resistorR3 - value * this.resistorR1 / this.resistorR4) + this.resistorR1 * this.resistorR3 * (this.capacitorC1 + this.capacitorC2) <= 0.0) {
                    this.scaledR4 = this.resistorR4 = 1.01 * this.resistorR1 * value / (this.resistorR3 + this.resistorR1 * this.resistorR3 * (this.capacitorC1 + this.capacitorC2) / (this.resistorR2 * this.capacitorC2));
                }
                break;
            // Either capacitor name sets both, keeping C1 = C2 as the design formulas assume.
            case "C1":
            case "C2":
                this.capacitorC1 = value;
                this.scaledC1 = value;
                this.capacitorC2 = value;
                this.scaledC2 = value;
                this.adjustR5();
                break;
            default:
                break;
        }
    }
}
