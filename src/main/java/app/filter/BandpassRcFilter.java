/*
 * Models a passive second-order RC bandpass stage: a series R1–C1 branch from the input feeds an
 * output node that R2 and C2 both shunt to ground, so H(s) = s·C1·R2 / (1 + s·S + s²·P), with S
 * the sum of time constants and P their product. loadProperties must run first, turning the
 * requested center frequency and bandwidth into centerFreq and quality. computeAll or setSweep
 * then derive exact nominal part values, and the E-series rounding copies them into the working
 * fields. Gain, center frequency, bandwidth, responses and the simulated circuit all read the
 * working fields, not the nominal ones.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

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

final class BandpassRcFilter extends FilterStage implements Simulation {
    /**
     * Each part is held twice: the exact design value (…Nominal) and the working value, normally
     * its nearest E-series value; setValue sets both to the same number.
     */
    private double c1Nominal;
    private double c1;
    private double c2Nominal;
    private double c2;
    private double r1Nominal;
    private double r1;
    private double r2Nominal;
    private double r2;
    /**
     * Requested center frequency in Hz, set by loadProperties and read by computeAll and setSweep.
     */
    private double centerFreq;
    /**
     * centerFreq divided by bandwidth; loadProperties only accepts inputs that make this below
     * 0.5.
     */
    private double quality;

    BandpassRcFilter(int index) {
        super(BandpassType.BandpassRC, index);
        // Every part stays −1 until computeAll, setSweep or setValue assigns it.
        this.c1Nominal = this.c2Nominal = this.r1Nominal = this.r2Nominal = this.c1 = this.c2 = this.r1 = this.r2 = -1.0;
        AbstractMap properties = this.getPropertySet();
        // Default inputs are 1000 Hz center and 3000 Hz bandwidth, which loadProperties turns into
        // quality 1/3.
        properties.put("Freq", new Message(3, R.string.FltInCenterFreq, "1000", 1.0, 1.0E9));
        properties.put("B", new Message(3, R.string.FltInPass, "3000", 2.0, 2.0E9));
    }

    /**
     * Draws the same topology getCircuit simulates: R1 and C1 in series along the y = 150 signal
     * line, with R2 and C2 dropping to the two ground symbols at y = 50.
     */
    static ArrayList buildLayout() {
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(75.0F, 150.0F, Shape.resistorHorizontal, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        shapes.add(new CompositeShape(250.0F, 125.0F, Shape.resistorVertical, "R2", 20.0F, -20.0F, 20.0F, -40.0F));
        shapes.add(new CompositeShape(175.0F, 150.0F, Shape.capacitorHorizontal, "C1", -25.0F, 10.0F, 25.0F, 10.0F));
        shapes.add(new CompositeShape(350.0F, 125.0F, Shape.capacitorVertical, "C2", 10.0F, 0.0F, 10.0F, -40.0F));
        shapes.add(new CompositeShape(250.0F, 50.0F, Shape.ground));
        shapes.add(new CompositeShape(350.0F, 50.0F, Shape.ground));
        shapes.add(new Line(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
        shapes.add(new Line(new float[]{225.0F, 450.0F}, new float[]{150.0F, 150.0F}));
        shapes.add(new Line(new float[]{350.0F, 350.0F}, new float[]{50.0F, 75.0F}));
        // The dots mark where the R2 and C2 branches meet the signal line.
        shapes.add(new Junction(250.0F, 150.0F));
        shapes.add(new Junction(350.0F, 150.0F));
        // These labels share names with the G, F and P entries that listProperties fills with
        // text.
        shapes.add(new TextLabel("G", 75.0F, -25.0F));
        shapes.add(new TextLabel("F", 75.0F, -50.0F));
        shapes.add(new TextLabel("P", 75.0F, -75.0F));
        return shapes;
    }

    /**
     * Bandwidth in Hz, equal to timeConstantSum / (2π·timeConstantProduct). For example, all R = 1 and all C
     * = 1 gives 3 / 2π ≈ 0.477 Hz.
     */
    private double passbandWidth() {
        // The result equals computePeakQ() / qFactor(), the same width listProperties shows under
        // P.
        double numerator = this.c1 * this.r1 + this.c1 * this.r2 + this.c2 * this.r2;
        double denominator = this.c1 * this.r1 * this.c2 * this.r2 * 6.283185307179586;
        return numerator / denominator;
    }

    /**
     * Q = √P / S; since S = R1C1 + R2C2 + R2C1 and R1C1 + R2C2 ≥ 2√P, any positive values give Q
     * below 0.5. All parts equal to 1 give 1/3.
     */
    private double qFactor() {
        return Math.sqrt(this.timeConstantProduct()) / this.timeConstantSum();
    }

    /**
     * Sum of RC time constants (in seconds).
     */
    private double timeConstantSum() {
        return this.c1 * this.r1 + this.c1 * this.r2 + this.c2 * this.r2;
    }

    /**
     * R1·C1·R2·C2 (in s²).
     */
    private double timeConstantProduct() {
        return this.r1 * this.c1 * this.r2 * this.c2;
    }

    @Override
    public final Simulation.Sweep getCircuit() {
        // Node 1 is ground. The source drives node 2, R1 runs 2→3, C1 runs 3→4, R2 and C2 both tie
        // node 4 to ground, and the voltmeter reads node 4 as the output.
        ArrayList elements = new ArrayList();
        elements.add((new app.stamp.Sweep()).setNode(0, 1).setNode(1, 2));
        elements.add(Resistor2.create(this.r1).setNode(0, 2).setNode(1, 3));
        elements.add(Resistor.ofResistance(this.r2).setNode(0, 1).setNode(1, 4));
        elements.add(Capacitor.create(this.c1).setNode(0, 3).setNode(1, 4));
        elements.add(Capacitor.create(this.c2).setNode(0, 1).setNode(1, 4));
        elements.add((new Ground()).setNode(0, 1));
        elements.add((new Voltmeter()).setNode(0, 1).setNode(1, 4));
        return Simulation.Sweep.createGainSweep(elements, this.getNominalValue());
    }

    @Override
    public final double[] getPhases(double[] frequencies) {
        // The loop builds the denominator 1 − ω²·P + jω·S of H(jω) and hands it to Complex.divide
        // with this scale and C1·ω, keeping the absolute value of the result.
        double scale = -(this.r2 * this.c1 * this.c2);
        double sum = this.timeConstantSum();
        double product = this.timeConstantProduct();
        double[] result = new double[frequencies.length];
        int count = frequencies.length;

        for(int index = 0; index < count; ++index) {
            // Converts Hz to rad/s; for example 1000 Hz gives ω ≈ 6283.2.
            double omega = frequencies[index] * 6.283185307179586;
            double omegaSquared = omega * omega;
            double real = 1.0 - omegaSquared * product;
            double imaginary = omega * sum;
            Complex value = new Complex(real, imaginary);
            result[index] = value.divide(scale * omegaSquared, this.c1 * omega).abs();
        }

        return result;
    }

    @Override
    public final Component findProperty(String name, boolean nominal) {
        // Capacitors are reported with code 4 and resistors with code 1. Any other name, including
        // the G, F and P labels, gives null.
        switch(name) {
            case "C1":
                return new Component(this, name, 4, this.c1Nominal, this.c1);
            case "C2":
                return new Component(this, name, 4, this.c2Nominal, this.c2);
            case "R1":
                return new Component(this, name, 1, this.r1Nominal, this.r1);
            case "R2":
                return new Component(this, name, 1, this.r2Nominal, this.r2);
            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean nominal) {
        ArrayList properties = new ArrayList();
        properties.add(new Component(this, "C1", 4, this.c1Nominal, this.c1));
        properties.add(new Component(this, "C2", 4, this.c2Nominal, this.c2));
        properties.add(new Component(this, "R1", 1, this.r1Nominal, this.r1));
        properties.add(new Component(this, "R2", 1, this.r2Nominal, this.r2));
        // Code −49 marks the text-only entries that fill the G, F and P labels in the drawing.
        properties.add(new Component(this, "G", -49, gainLabel(this.nominalGain())));
        double frequency = this.computePeakQ();
        properties.add(new Component(this, "F", -49, TheApp.formatString(R.string.FltSchCenterFreq1, UnitFormatter.formatHertz(frequency))));
        // Center frequency divided by Q is the bandwidth. With the default design (1000 Hz, Q =
        // 1/3) this shows 3000 Hz before rounding shifts it.
        properties.add(new Component(this, "P", -49, TheApp.formatString(R.string.FltSchPass1, UnitFormatter.formatHertz(frequency / this.qFactor()))));
        return properties;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1.0F}, {1.0F}};
    }

    @Override
    public final ArrayList listElements(boolean nominal) {
        ArrayList elements = new ArrayList();
        double gain = this.nominalGain();
        String gainText = UnitFormatter.formatScientific(gain);
        String gainDb = UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain));
        elements.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, gainText, gainDb)));
        elements.add(new StringPair(TheApp.loadString(R.string.FltCenterFreq), UnitFormatter.formatHertz(this.computePeakQ())));
        elements.add(new StringPair(TheApp.loadString(R.string.FltPassbandWidth), UnitFormatter.formatHertz(this.passbandWidth())));
        return elements;
    }

    @Override
    final double nominalGain() {
        // Gain at the center frequency, where ω²·P = 1 cancels the real part of the denominator
        // and leaves C1·R2 / S. All parts equal gives 1/3.
        return this.c1 * this.r2 / (this.r1 * this.c1 + this.c1 * this.r2 + this.c2 * this.r2);
    }

    @Override
    public final ArrayList listChildren(boolean nominal) {
        return buildLayout();
    }

    @Override
    public final void computeAll(double[] resistorSeries, double[] capacitorSeries, double[] inductorSeries) {
        // Designs around a fixed R2 of 100 Ω. C2 is chosen so that R2·C2 = 1/(2qω), then C1 and R1
        // follow so that R1·C1·R2·C2 = 1/ω², which puts the center exactly at centerFreq.
        double omega = this.centerFreq * 6.283185307179586;
        double r2Value = 100.0;
        this.r2Nominal = 100.0;
        double q = this.quality;
        double c2Value = 1.0 / (2.0 * q * omega * 100.0);
        this.c2Nominal = c2Value;
        // With R2·C2 = 1/(2qω) this reduces to 1/(4q) − q, which is positive for every q below
        // 0.5. With q = 1/3 it is 5/12.
        double denominator = omega * 100.0 * c2Value * (1.0 - c2Value * 100.0 * q * omega) - q;
        this.c1Nominal = denominator / (c2Value * q * 100.0 * 100.0 * omega * omega);
        // Worked example for 1000 Hz and q = 1/3: C2 ≈ 2.387 µF, C1 ≈ 1.326 µF and R1 = 80 Ω.
        // Their S ≈ 4.774e-4 and √P ≈ 1.5915e-4 give back Q ≈ 0.333.
        this.r1Nominal = q * r2Value / denominator;
        // Only the working values are rounded; the nominal fields keep the exact design.
        this.sweepAll(resistorSeries, capacitorSeries, inductorSeries);
    }

    @Override
    public final void setValue(String name, double value) throws CalcException {
        // Zero or negative values are rejected before any field changes. An unknown name passes
        // the check and is then silently ignored.
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        } else {
            switch(name) {
                case "C1":
                    this.c1Nominal = this.c1 = value;
                    break;
                case "C2":
                    this.c2Nominal = this.c2 = value;
                    break;
                case "R1":
                    this.r1Nominal = this.r1 = value;
                    break;
                case "R2":
                    this.r2Nominal = this.r2 = value;
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    final double computePeakQ() {
        // 1/(2π√P), the center frequency in Hz. The computeAll design makes P = 1/ω², so this
        // returns centerFreq before rounding.
        return 1.0 / (Math.sqrt(this.timeConstantProduct()) * 6.283185307179586);
    }

    @Override
    public final void setSweep(String name, double value, double[] resistorSeries, double[] capacitorSeries, double[] inductorSeries) throws CalcException {
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        } else {
            double omega = this.centerFreq * 6.283185307179586;
            double derived;
            double q;
            double denominator;
            // The chosen component fixes one value; the other three are derived from it.
            switch(name) {
                case "C1":
                    this.c1Nominal = this.c1 = value;
                    q = this.quality;
                    // derived is the chosen part's partner in one time constant, so their product
                    // is 1/(2qω); every branch then reaches the same denominator 1/(4q) − q as
                    // computeAll.
                    derived = 1.0 / (2.0 * q * omega * value);
                    this.r1Nominal = derived;
                    denominator = value * derived * (omega - value * derived * q * omega * omega) - q;
                    this.c2Nominal = value * q / denominator;
                    this.r2Nominal = denominator / (value * value * q * derived * omega * omega);
                    // The chosen part keeps its exact value; only the three derived parts are
                    // rounded.
                    this.c2 = ESeries.roundToNearest(this.c2Nominal, capacitorSeries);
                    this.r1 = ESeries.roundToNearest(this.r1Nominal, resistorSeries);
                    break;
                case "C2":
                    this.c2Nominal = this.c2 = value;
                    q = this.quality;
                    derived = 1.0 / (2.0 * q * omega * value);
                    this.r2Nominal = derived;
                    denominator = omega * derived * value * (1.0 - value * derived * q * omega) - q;
                    this.c1Nominal = denominator / (value * q * derived * derived * omega * omega);
                    this.r1Nominal = q * derived / denominator;
                    this.c1 = ESeries.roundToNearest(this.c1Nominal, capacitorSeries);
                    this.r1 = ESeries.roundToNearest(this.r1Nominal, resistorSeries);
                    break;
                case "R1":
                    this.r1Nominal = this.r1 = value;
                    q = this.quality;
                    derived = 1.0 / (2.0 * q * omega * value);
                    this.c1Nominal = derived;
                    denominator = derived * value * (omega - derived * value * q * omega * omega) - q;
                    this.c2Nominal = derived * q / denominator;
                    this.r2Nominal = denominator / (derived * derived * q * value * omega * omega);
                    this.c1 = ESeries.roundToNearest(this.c1Nominal, capacitorSeries);
                    this.c2 = ESeries.roundToNearest(this.c2Nominal, capacitorSeries);
                    break;
                case "R2":
                    this.r2Nominal = this.r2 = value;
                    q = this.quality;
                    derived = 1.0 / (2.0 * q * omega * value);
                    this.c2Nominal = derived;
                    denominator = omega * value * derived * (1.0 - derived * value * q * omega) - q;
                    this.c1Nominal = denominator / (derived * q * value * value * omega * omega);
                    this.r1Nominal = q * value / denominator;
                    this.c1 = ESeries.roundToNearest(this.c1Nominal, capacitorSeries);
                    this.c2 = ESeries.roundToNearest(this.c2Nominal, capacitorSeries);
                    this.r1 = ESeries.roundToNearest(this.r1Nominal, resistorSeries);
                    // Returns early because R2 was the chosen part, so the shared R2 rounding
                    // below must not replace it.
                    return;
                default:
                    // An unknown name changes nothing, not even the chosen value.
                    return;
            }

            // Reached only from the C1, C2 and R1 branches, where R2 is one of the derived parts.
            this.r2 = ESeries.roundToNearest(this.r2Nominal, resistorSeries);
        }
    }

    @Override
    public final void sweepAll(double[] resistorSeries, double[] capacitorSeries, double[] inductorSeries) {
        this.c1 = ESeries.roundToNearest(this.c1Nominal, capacitorSeries);
        this.c2 = ESeries.roundToNearest(this.c2Nominal, capacitorSeries);
        this.r1 = ESeries.roundToNearest(this.r1Nominal, resistorSeries);
        this.r2 = ESeries.roundToNearest(this.r2Nominal, resistorSeries);
    }

    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        // Both entries are in Hz.
        this.centerFreq = params.getDouble("Freq");
        double bandwidth = params.getDouble("B");
        double frequency = this.centerFreq;
        double minimum = frequency + frequency;
        // Q = f/B, and this passive stage cannot exceed Q = 0.5, so the bandwidth must be more
        // than twice the center frequency. For example, 1000 Hz needs a bandwidth above 2000 Hz,
        // and an exact 2000 Hz is rejected.
        if (bandwidth <= minimum) {
            throw new CalcException(TheApp.formatString(R.string.FltExBandwidthTooLow1, UnitFormatter.formatHertz(minimum)));
        } else {
            this.quality = frequency / bandwidth;
        }
    }

    @Override
    public final Complex[] getComplexResponses(int index, double[] frequencies) {
        // Passes the peak gain and both denominator coefficients to the shared bandpass response
        // helper, so the curve follows the rounded parts.
        double gain = this.nominalGain();
        double sum = this.timeConstantSum();
        return bandPassComplexResponse(frequencies, gain, this.timeConstantProduct(), sum);
    }

    @Override
    public final MutableValue[] getSamples(int index, double from, double to, int points) {
        // Same coefficients as above, handed to the shared impulse-sampling helper over the
        // requested range.
        double gain = this.nominalGain();
        double sum = this.timeConstantSum();
        return bandPassImpulsePoints(from, to, points, gain, this.timeConstantProduct(), sum);
    }

    @Override
    public final double[] getMagnitudes(int index, double[] frequencies) {
        // Unlike the two methods above, this passes no gain: it sends only P and S to the shared
        // resonant-magnitude helper.
        double sum = this.timeConstantSum();
        return resonantMagnitude(frequencies, this.timeConstantProduct(), sum);
    }
}
