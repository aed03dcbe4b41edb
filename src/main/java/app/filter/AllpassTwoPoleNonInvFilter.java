/*
 * Sizes a two-pole all-pass op-amp stage from a corner frequency and a group delay, then reports
 * its response. Uppercase fields hold ideal values and lowercase fields hold the values rounded to
 * a preferred series. loadProperties must run first, because computeAll and setSweep both divide
 * by delay. computeAll picks a whole set of parts, setSweep re-derives the parts that depend on
 * one edited part, and sweepAll rounds every ideal value. The netlist, response, sample and
 * listing methods read only the rounded values, so their results track whichever of those ran
 * last.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Implements a two-pole non-inverting all-pass filter stage.
 */
final class AllpassTwoPoleNonInvFilter extends FilterStage implements Simulation {
    /**
     * Corner frequency in hertz, read from "Freq"; stays 0 until loadProperties runs.
     */
    private double freq = 0;
    /**
     * Group delay in seconds; loadProperties stores D multiplied by 1e-6, so D is entered in
     * microseconds.
     */
    private double delay = 0;

    // Nominal values for the passive components:
    private double R1 = -1;
    private double R2 = -1;
    private double R3 = -1;
    private double R4 = -1;
    private double C1 = -1;
    private double C2 = -1;

    // Actual values for the passive components:
    private double r1 = -1;
    /**
     * computeAll's search gives r3 the same value as r1; setSweep can later move either one on its
     * own.
     */
    private double r2 = -1;
    private double r3 = -1;
    private double r4 = -1;
    private double c1 = -1;
    private double c2 = -1;

    /**
     * Registers the two inputs loadProperties reads, Freq and D, with default texts "1000" and
     * "17.5".
     */
    public AllpassTwoPoleNonInvFilter(int quantity) {
        super(AllpassFilterType.AllpassTwoPoleNonInv, quantity);
        // Filter properties getter/setter map:
        AbstractMap<String, Message> properties = getPropertySet();
        properties.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1e9));
        properties.put("D", new Message(3, R.string.FltInDelayU, "17.5", 1e-3, 1e6));
    }

    /**
     * Builds the drawing: op amp U1, R1 to R4, C1, C2, ground, wires, junction dots and the text
     * labels G, F and D. The part names match those findProperty accepts, and G, F and D match the
     * -49 entries listProperties adds. A new list is built on each call.
     */
    static ArrayList createDefaultLayout() {
        ArrayList shapes = new ArrayList<>();
        shapes.add(new CompositeShape(325f, 175f, Shape.opAmp, "U1", 50f, -10f, TheApp.loadString(R.string.LblOA), 50f, -100f));
        shapes.add(new CompositeShape(75f, 150f, Shape.resistorHorizontal, "R1", 0f, 40f, 0f, 20f));
        shapes.add(new CompositeShape(275f, 225f, Shape.resistorVertical, "R2", 20f, -10f, 20f, -30f));
        shapes.add(new CompositeShape(75f, 100f, Shape.resistorHorizontal, "R3", 0f, -35f, 0f, -55f));
        shapes.add(new CompositeShape(275f, 75f, Shape.resistorVertical, "R4", 20f, -20f, 20f, -40f));
        shapes.add(new CompositeShape(150f, 225f, Shape.capacitorVertical, "C1", 25f, 0f, 25f, -20f));
        shapes.add(new CompositeShape(200f, 150f, Shape.capacitorHorizontal, "C2", 0f, 25f, 15f, -40f, 2));
        shapes.add(new CompositeShape(275f, 0f, Shape.ground));

        // Wires and junctions:
        shapes.add(new Line(new float[]{0, 50, 50}, new float[]{150, 150, 100}));
        shapes.add(new Line(new float[]{150, 175}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{150, 150}, new float[]{175, 150}));
        shapes.add(new Line(new float[]{250, 275}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{150, 475, 475}, new float[]{250, 250, 125}));
        shapes.add(new Line(new float[]{150, 275}, new float[]{100, 100}));
        shapes.add(new Line(new float[]{475, 525}, new float[]{150, 150}));

        // Junction dots sit on wire corners and tees, such as the bend of the input wire at (50,
        // 150).
        shapes.add(new Junction(50f, 150f));
        shapes.add(new Junction(150f, 150f));
        shapes.add(new Junction(275f, 100f));
        shapes.add(new Junction(275f, 150f));
        shapes.add(new Junction(275f, 250f));
        shapes.add(new Junction(475f, 150f));
        shapes.add(new TextLabel("G", 100f, -75f));
        shapes.add(new TextLabel("F", 100f, -100f));
        shapes.add(new TextLabel("D", 100f, -125f));
        return shapes;
    }

    /**
     * Feeds the gain, the computePeakQ frequency and the Q into the inherited percentOf;
     * getCircuit and findProperty use it, while listProperties and listElements repeat the same
     * expression inline, so any change must be made in all of them.
     */
    private double computeGbw() {
        double gain = nominalGain();
        return percentOf(gain, computePeakQ(), qFactor());
    }

    /**
     * Sum of the time constants from r1; for example, r1 = 10 kΩ and c1 = c2 = 10 nF give 2e-4 s.
     */
    private double rcSum() {
        return r1 * (c1 + c2);
    }

    /**
     * With c1 = c2 this reduces to sqrt(r2 / r1) / 2; with r2 = 1.3333333333736261·r1, the ratio
     * setSweep keeps, Q is about 0.577.
     */
    private double qFactor() {
        return Math.sqrt(rcProduct()) / rcSum();
    }

    /**
     * Squared time constant of the R1/R2/C1/C2 network; computePeakQ, the response methods and
     * getPhases build on it.
     */
    private double rcProduct() {
        return r1 * r2 * c1 * c2;
    }

    /**
     * Example with c1 = c2 = C, r3 = r1 and r4 = r2 / 4, as computeAll picks: 2·r1·C − 4·r1·C =
     * −2·r1·C.
     */
    private double denominatorCoeff() {
        return r1 * (c1 + c2) - c2 * r2 * r3 / r4;
    }

    /**
     * Netlist built with setNode(pin, node); node 1 is ground, the sweep source sits between nodes
     * 1 and 2, and the voltmeter reads node 6 against ground. Only the rounded lowercase values
     * are used.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList schematic = new ArrayList<>();
        schematic.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        schematic.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 3));
        schematic.add(Resistor2.create(r2).setNode(0, 5).setNode(1, 6));
        schematic.add(Resistor2.create(r3).setNode(0, 2).setNode(1, 4));
        schematic.add(Resistor2.create(r4).setNode(0, 1).setNode(1, 4));
        schematic.add(Capacitor.create(c1).setNode(0, 3).setNode(1, 6));
        schematic.add(Capacitor.create(c2).setNode(0, 3).setNode(1, 5));
        // The op amp gets the bandwidth from computeGbw, and its pins 2, 1 and 0 go to nodes 6, 4
        // and 5.
        schematic.add(new OpAmp(computeGbw()).setNode(2, 6).setNode(1, 4).setNode(0, 5));
        schematic.add(new Ground().setNode(0, 1));
        schematic.add(new Voltmeter().setNode(0, 1).setNode(1, 6));
        return Simulation.Sweep.createGainSweep(schematic, getNominalValue());
    }

    /**
     * For each frequency, divides the numerator polynomial (delayFactor − w²·nominalNum, w·denom)
     * by the denominator (1 − w²·denQuadratic, w·denLinear) and stores the modulus of the
     * quotient. The coefficients do not depend on frequency, so they are worked out once before
     * the loop; an empty input gives an empty result.
     */
    @Override
    public final double[] getPhases(double[] frequencies) {
        double delayFactor = r3 + r4;
        double nominalNum = rcProduct() * delayFactor;
        double denom = rcSum() * delayFactor;
        double den = r3 + r1;
        double denLinear = den * (c1 + c2);
        double denQuadratic = den * r2 * c1 * c2;

        int freqLen = frequencies.length;
        double[] result = new double[freqLen]; // phase vector
        for (int inx = 0; inx < freqLen; ++inx) {
            // Converts hertz to rad/s; for example, 1000 Hz gives about 6283.19 rad/s.
            double w = frequencies[inx] * 2 * Math.PI;
            double ww = w * w;
            double phase = new Complex(delayFactor - ww * nominalNum, w * denom).divide(1 - ww * denQuadratic, denLinear * w).abs();
            result[inx] = phase;
        }
        return result;
    }

    @Override
    public Component findProperty(String name, boolean verbose) {
        switch (name) {
            case "R1":
                return new Component(this, name, 1, R1, r1);
            case "R2":
                return new Component(this, name, 1, R2, r2);
            case "R3":
                return new Component(this, name, 1, R3, r3);
            case "R4":
                return new Component(this, name, 1, R4, r4);
            case "C1":
                return new Component(this, name, 4, C1, c1);
            case "C2":
                return new Component(this, name, 4, C2, c2);
            case "U1":
                 return new Component(this, name, 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
            default:
                return null;
        }
    }

    /**
     * Lists C1, C2, R1 to R4 and U1, then the G, F and D entries that fill the drawing's text
     * labels. For D, the single value quarticMagnitude returns at freq is shown as a time and is
     * also passed to phaseDegrees.
     */
    @Override
    public final ArrayList listProperties(boolean verbose) {
        ArrayList properties = new ArrayList<>();
        properties.add(new Component(this, "C1", 4, C1, c1));
        properties.add(new Component(this, "C2", 4, C2, c2));
        properties.add(new Component(this, "R1", 1, R1, r1));
        properties.add(new Component(this, "R2", 1, R2, r2));
        properties.add(new Component(this, "R3", 1, R3, r3));
        properties.add(new Component(this, "R4", 1, R4, r4));
        double gain = nominalGain();
        double peakQ = computePeakQ();
        String gbw = UnitFormatter.formatHertz(percentOf(gain, peakQ, qFactor()));
        properties.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), gbw));
        properties.add(new Component(this, "G", -49, gainLabel(gain)));
        properties.add(new Component(this, "F", -49, TheApp.formatString(R.string.FltSchAllpassFreq2, UnitFormatter.formatHertz(peakQ), UnitFormatter.formatDegrees(-180.))));
        double[] result = quarticMagnitude(new double[]{freq}, denominatorCoeff(), rcProduct(), rcSum());
        properties.add(new Component(this, "D", -49, TheApp.formatString(R.string.FltSchDelay3, UnitFormatter.formatSeconds(result[0]), UnitFormatter.formatDegrees(-phaseDegrees(freq, result[0])), UnitFormatter.formatHertz(freq))));
        return properties;
    }

    /**
     * Gives the same figures as key/value rows: gain as a plain number and in dB, the −180°
     * frequency, the delay at freq, Q and the op amp bandwidth.
     */
    @Override
    public final ArrayList listElements(boolean headers) {
        ArrayList keysValues = new ArrayList<>();
        double gain = nominalGain();
        double peakFreq = computePeakQ();
        double qFactor = qFactor();
        keysValues.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        keysValues.add(new StringPair(TheApp.formatString(R.string.FltFreq1, UnitFormatter.formatDegrees(-180.)), UnitFormatter.formatHertz(peakFreq)));
        double[] result = quarticMagnitude(new double[]{freq}, denominatorCoeff(), rcProduct(), rcSum());
        keysValues.add(new StringPair(TheApp.formatString(R.string.FltDelay1, UnitFormatter.formatHertz(freq)), String.format("%s / %s", UnitFormatter.formatSeconds(result[0]), UnitFormatter.formatDegrees(-phaseDegrees(freq, result[0])))));
        keysValues.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(qFactor)));
        keysValues.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(percentOf(gain, peakFreq, qFactor))));
        return keysValues;
    }

    /**
     * Divider ratio taken from r3 and r4; with ideal values it is 0.25 both for computeAll's R3 =
     * 0.75·R2, R4 = R2 / 4 and for setSweep's R4 = R3 / 3.
     */
    @Override
    final double nominalGain() {
        return r4 / (r3 + r4);
    }

    /**
     * Ignores redraw and builds a new layout on every call.
     */
    @Override
    public final ArrayList listChildren(boolean redraw) {
        return createDefaultLayout();
    }

    @Override
    public final void computeAll(double[] resistorSeries, double[] capacitorSeries, double[] inductorSeries) {
        // Angular scale taken from the delay; for example, 17.5 µs gives 3.459893446755165 /
        // 17.5e-6 ≈ 197,708.
        double omega = 3.459893446755165 / delay;
        double defaultCap = CircuitElement.defaultStep(freq);
        // Assigned before the branch; in the search branch the first accepted combination
        // overwrites it, because any finite error is below Double.MAX_VALUE.
        C2 = defaultCap;
        if (resistorSeries != null && capacitorSeries != null) {
            // Search the series for C1 = C2, R1 = R3 (about 0.75 * R2) and R4 (R2 / 4) with the least total error.
            double rcTarget = 1.1547005383966988 / omega;
            double[] r1Series = new double[2];
            double[] r2Series = new double[2];
            double[] r4Series = new double[2];
            // Starts at defaultCap / 10; the do-while reads current() before hasNext(), so at
            // least one capacitor is tried.
            ESeries.ValueIterator it1 = ESeries.ceilingIterator(defaultCap / 10.0, capacitorSeries);
            double min = Double.MAX_VALUE;
            do {
                double cap = it1.current();
                double r2Ideal = rcTarget / cap;
                double r1Ideal = r2Ideal * 0.7499999999773354;
                // roundToNearestPair fills the two-element array and returns a count; the inner
                // loops decrement before indexing, so they visit indices count − 1 down to 0.
                int r1ix = ESeries.roundToNearestPair(r1Ideal, resistorSeries, r1Series);
                int r2Count = ESeries.roundToNearestPair(r2Ideal, resistorSeries, r2Series);
                do {
                    --r1ix;
                    double r1v = r1Series[r1ix];
                    int r2ix = r2Count;
                    do {
                        --r2ix;
                        double r2v = r2Series[r2ix];
                        // R4 is aimed at a quarter of the ideal R2, not of the rounded candidate
                        // r2v.
                        double r4Ideal = r2Ideal * 0.25;
                        int r4ix = ESeries.roundToNearestPair(r4Ideal, resistorSeries, r4Series);
                        do {
                            --r4ix;
                            double r4v = r4Series[r4ix];
                            // Sum of relative errors; for example, r1v = 10 kΩ against r1Ideal =
                            // 9.8 kΩ adds about 0.0204.
                            double err = Math.abs(r1v / r1Ideal - 1) + Math.abs(r2v / r2Ideal - 1) + Math.abs(r4v / r4Ideal - 1);

                            // The strict comparison keeps the first of several equal-error
                            // combinations; a winner sets both capacitors to the candidate, makes
                            // R3 mirror R1, and writes ideal and rounded values together.
                            if (err < min) {
                                c1 = cap;
                                C1 = cap;
                                c2 = cap;
                                C2 = cap;
                                R1 = r1Ideal;
                                R3 = r1Ideal;
                                r1 = r1v;
                                r3 = r1v;
                                R2 = r2Ideal;
                                r2 = r2v;
                                R4 = r4Ideal;
                                r4 = r4v;
                                min = err;
                            }
                        } while (r4ix > 0);
                    } while (r2ix > 0);
                } while (r1ix > 0);
            } while (it1.hasNext());
            // Returning here skips the fallback, so sweepAll does not round over the chosen
            // values.
            return;
        }
        // Fallback when either series is null: both capacitors take defaultCap, and the resistors
        // come from the same ratios the search uses, then sweepAll rounds them.
        C1 = defaultCap;
        // Example: if defaultCap were 10 nF with omega ≈ 197,708, R2 would be 1.1547005383966988 /
        // 1.97708e-3 ≈ 584 Ω.
        double r2Value = 1.1547005383966988 / (omega * defaultCap);
        R2 = r2Value;
        R3 = R1 = r2Value / 1.3333333333736261;
        R4 = r2Value / 4.0;
        sweepAll(resistorSeries, capacitorSeries, inductorSeries);
    }

    @Override
    public final void setValue(String name, double value) throws CalcException {
        throw new CalcException();
    }

    @Override
    final double computePeakQ() {
        // Returns a frequency in hertz; for example, r1 = r2 = 10 kΩ and c1 = c2 = 10 nF give 1 /
        // (2π·1e-4) ≈ 1591.5 Hz, which the listings show as the −180° frequency.
        return 1 / (2 * Math.PI * Math.sqrt(rcProduct()));
    }

    @Override
    public void setSweep(String name, double value, double[] resistorSeries, double[] capacitorSeries, double[] inductorSeries) throws CalcException {
        // Starts at 1 so that "C2", whose case only breaks, ends up in the capacitor branch
        // together with "C1".
        int idx = 1;
        // Zero and negative part values are rejected before any field changes.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        double omega = 3.459893446755165 / delay;
        switch (name) {
            case "C1":
                idx = 0;
                break;
            case "C2":
                break;
            case "R1":
                idx = 2;
                break;
            case "R2":
                idx = 3;
                break;
            case "R3":
                idx = 4;
                break;
            case "R4":
                idx = 5;
                break;
            default:
                idx = -1;
                break;
        }
        double r2Value;
        switch (idx) {
            case 0:
            case 1:
                C1 = value;
                C2 = value;
                c1 = value;
                c2 = value;
                // Both capacitors stay equal, and R2 keeps R2·C at 1.1547005383966988 / omega; R1
                // is then derived from the rounded r2. r3 and r4 are left as they are.
                R2 = 1.1547005383966988 / (omega * value);
                r2 = ESeries.roundToNearest(R2, resistorSeries);
                R1 = r2 / 1.3333333333736261;
                r1 = ESeries.roundToNearest(R1, resistorSeries);
                return;
            case 2:
                // The edited value is kept as given for both the ideal and the actual R1; only R2
                // is rounded.
                R1 = value;
                r1 = value;
                R2 = value * 1.3333333333736261;
                r2Value = ESeries.roundToNearest(R2, resistorSeries);
                r2 = r2Value;
                break;
            case 3:
                R2 = value;
                r2 = value;
                R1 = value / 1.3333333333736261;
                r1 = ESeries.roundToNearest(R1, resistorSeries);
                r2Value = r2;
                break;
            case 4:
                // R3 and R4 keep a 3:1 ratio and only rescale each other; the capacitors and R1/R2
                // are not touched.
                R3 = value;
                r3 = value;
                R4 = value * 0.33333333334340653;
                r4 = ESeries.roundToNearest(R4, resistorSeries);
                return;
            case 5:
                R4 = value;
                r4 = value;
                R3 = value / 0.33333333334340653;
                r3 = ESeries.roundToNearest(R3, resistorSeries);
                return;
            // An unknown name changes nothing and raises no error.
            default:
                return;
        }
        // The capacitor is worked out from the rounded or entered R2, so R2·C matches the part
        // that will actually be used; the ideal C is then rounded for both capacitors.
        double capValue = 1.1547005383966988 / (omega * r2Value);
        C1 = capValue;
        C2 = capValue;
        c2 = c1 = ESeries.roundToNearest(capValue, capacitorSeries);
    }

    @Override
    public final void sweepAll(double[] resistorSeries, double[] capacitorSeries, double[] inductorSeries) {
        c1 = ESeries.roundToNearest(C1, capacitorSeries);
        c2 = ESeries.roundToNearest(C2, capacitorSeries);
        r1 = ESeries.roundToNearest(R1, resistorSeries);
        r2 = ESeries.roundToNearest(R2, resistorSeries);
        r3 = ESeries.roundToNearest(R3, resistorSeries);
        r4 = ESeries.roundToNearest(R4, resistorSeries);
    }

    @Override
    public void loadProperties(ParamMap props) throws CalcException {
        freq = props.getDouble("Freq");
        // Validate delay:
        delay = props.getDouble("D") * 1e-6;
        double fMax = 1.121 / (2 * Math.PI * freq);
        if (delay >= fMax) {
            throw new CalcException(TheApp.formatString(R.string.FltExDelayTooHigh1, UnitFormatter.formatSeconds(fMax)));
        }
    }

    /**
     * index is not read; the rounded gain and time constants go to the inherited low-pass response
     * helper.
     */
    @Override
    public final Complex[] getComplexResponses(int index, double[] frequencies) {
        double gain = nominalGain();
        double rcProduct = rcProduct();
        double rcSum = rcSum();
        return lowPassComplexResponse(frequencies, gain, denominatorCoeff(), rcProduct, rcSum);
    }

    /**
     * index is not read; the same coefficients as getComplexResponses are passed to the inherited
     * dampedSinePoints.
     */
    @Override
    public final MutableValue[] getSamples(int index, double frequencyStart, double frequencyEnd, int numSamples) {
        double gain = nominalGain();
        double rcProduct = rcProduct();
        double rcSum = rcSum();
        return dampedSinePoints(frequencyStart, frequencyEnd, numSamples, gain, denominatorCoeff(), rcProduct, rcSum);
    }

    /**
     * Unlike the other two response methods, the gain is not passed here; listProperties and
     * listElements read the same helper at the single frequency freq.
     */
    @Override
    public final double[] getMagnitudes(int index, double[] frequencies) {
        double rcProduct = rcProduct();
        double rcSum = rcSum();
        return quarticMagnitude(frequencies, denominatorCoeff(), rcProduct, rcSum);
    }
}
