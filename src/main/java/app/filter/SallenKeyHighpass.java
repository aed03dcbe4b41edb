/*
 * Designs and analyses a two-pole high-pass Sallen-Key stage with two equal capacitors in the
 * signal path and an op amp whose gain is set by the R3/R4 divider. loadProperties reads the
 * target gain, corner frequency and Q. computeAll, setSweep or simulate then derive ideal part
 * values, keep them in the *Saved fields and round working copies to the supplied series arrays.
 * The Q, frequency, response and netlist calculations read only the working copies, so they show
 * the effect of rounding. sweepAll re-rounds the saved values to other series without redesigning
 * the stage.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.Choice;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.Message;
import model.Mapping;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.CircuitElement;
import model.UnitFormatter;

import math.Complex;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;

final class SallenKeyHighpass extends FilterStage implements Mapping, Solver, Simulation {
    private double sampleRate = 0;                  // derived from the Q factor
    private double freq = 0;                        // corner (cutoff) frequency
    private double qFactor = 0;                     // Q factor
    /**
     * Target passband gain read from "Gain". A value above 1 enables the R3/R4 divider; at 1 or
     * below, R3 and R4 are left so that nominalGain returns 1.
     */
    private double gain = 0;
    /**
     * Working part values, rounded to a series. They stay -1 until computeAll, setValue or
     * setSweep assigns them.
     */
    private double r1 = -1, r2 = -1, r3 = -1, r4 = -1, c1 = -1, c2 = -1;
    /**
     * Unrounded design targets. sweepAll re-rounds from these, and listProperties shows them next
     * to the working values.
     */
    private double r1Saved = -1, r2Saved = -1, r3Saved = -1, r4Saved = -1, c1Saved = -1, c2Saved = -1;

    /**
     * Registers the four inputs under the keys loadProperties reads (Gain, Freq, Q), plus GainDb.
     */
    SallenKeyHighpass(int index) {
        super(FilterType.HighpassTwoPoleSallenKey, index);

        AbstractMap<String, Message> pSet = getPropertySet();
        pSet.put("Gain", new Message(3, R.string.FltInGain, "1", 1.0, 1000.0));
        pSet.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        pSet.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1E09));
        pSet.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50.0));
    }

    /**
     * Builds a new schematic each call. The text labels G, F, Q and F3 share names with the label
     * components that listProperties adds, and the part names match the components listProperties
     * and findProperty return.
     */
    static ArrayList buildShapes() {
        ArrayList<Object> shapes = new ArrayList<>();
        shapes.add(new CompositeShape(300, 175, Shape.opAmp, "U1", 50, -10, 50, -100));
        shapes.add(new CompositeShape(75, 150, Shape.capacitorHorizontal, "C1", -15, -40, -35, -60));
        shapes.add(new CompositeShape(150, 150, Shape.capacitorHorizontal, "C2", -10, -40, -30, -60));
        shapes.add(new CompositeShape(200, 25, Shape.resistorVertical, "R1", -50, -20, -20, -40, 1));
        shapes.add(new CompositeShape(200, 200, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        shapes.add(new CompositeShape(250, 25, Shape.resistorVertical, "R3", 20, -20, 20, -40));
        shapes.add(new CompositeShape(375, 50, Shape.resistorHorizontal, "R4", 0, -35, 0, -55));
        shapes.add(new CompositeShape(200, -50, Shape.ground));
        shapes.add(new CompositeShape(250, -50, Shape.ground));

        shapes.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{125, 125, 175}, new float[]{150, 200, 200}));
        shapes.add(new Line(new float[]{200, 200, 275}, new float[]{50, 150, 150}));
        shapes.add(new Line(new float[]{250, 250, 350}, new float[]{100, 50, 50}));
        shapes.add(new Line(new float[]{275, 450, 450}, new float[]{200, 200, 50}));
        shapes.add(new Line(new float[]{450, 500}, new float[]{150, 150}));

        shapes.add(new Junction(125, 150));
        shapes.add(new Junction(200, 150));
        shapes.add(new Junction(250, 50));
        shapes.add(new Junction(450, 150));
        shapes.add(new Junction(450, 125));

        shapes.add(new TextLabel("G", 100, -125));
        shapes.add(new TextLabel("F", 100, -150));
        shapes.add(new TextLabel("Q", 100, -175));
        shapes.add(new TextLabel("F3", 100, -200));

        return shapes;
    }

    /**
     * Uses the same percentOf(gain, f0, Q) expression as the op amp detail in listProperties, so
     * the simulated op amp and the displayed minimum gain-bandwidth agree.
     */
    private double computeGbw() {
        return percentOf(nominalGain(), computePeakQ(), computeQ());
    }

    /**
     * Returns 0 when the damping sum is zero or negative. listElements treats a Q of 0 as
     * unstable. Example with R1=R2=10 kΩ and C1=C2=10 nF: the product is 1e-8 and its root is
     * 1e-4. With R4/R3=0 the damping sum is 2e-4, so Q=0.5; with R4/R3=1 it falls to 1e-4, so Q=1.
     */
    private double computeQ() {
        final double a = computeDampingSum();
        if (a <= 0) {
            return 0;
        }
        return Math.sqrt(resonantProduct()) / a;
    }

    /**
     * Computes R2·(C1+C2) − (R4/R3)·R1·C2. The positive-feedback term is subtracted only when R3
     * is positive, so the R3=-1 set by computeAll for unity gain gives plain R2·(C1+C2).
     */
    private double computeDampingSum() {
        final double a = r2 * (c1 + c2);
        if (r3 > 0) {
            return a - r4 / r3 * r1 * c2;
        }
        return a;
    }

    /**
     * R1·R2·C1·C2, whose square root is 1/ω0. It is shared by computePeakQ, computeQ and the
     * response helpers.
     */
    private double resonantProduct() {
        return r1 * r2 * c1 * c2;
    }

    @Override
    public final void simulate(int what, String[] values, double[] resistors, double[] capacitors, double[] inductors) throws CalcException {
        // Gain tuning takes R3 and R4 directly from values[0] and values[1]. Q/F tuning parses a
        // capacitor value and hands it to setSweep("C1"), which redesigns R1 and R2 around it.
        // Other codes do nothing.
        if (what == R.string.TuneLblGain) {
            try {
                r3 = r3Saved = UnitFormatter.parseValue(values[0]);
                r4 = r4Saved = UnitFormatter.parseValue(values[1]);
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        } else if (what == R.string.TuneLblQF) {
            try {
                setSweep("C1", UnitFormatter.parseValue(values[0]), resistors, capacitors, inductors);
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }

    /**
     * Netlist with node 1 as ground. The source drives node 2. C1 runs from 2 to 3 and C2 from 3
     * to 4, with R1 from 4 to ground. R2 runs from node 3 to the output at node 6. R3 and R4
     * divide node 6 down to node 5. The op amp joins nodes 6, 4 and 5, and the voltmeter reads
     * node 6.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        final ArrayList parts = new ArrayList<>();
        parts.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        parts.add(Resistor2.create(r1).setNode(0, 1).setNode(1, 4));
        parts.add(Resistor2.create(r2).setNode(0, 3).setNode(1, 6));
        parts.add(Resistor2.create(r3).setNode(0, 1).setNode(1, 5));
        parts.add(Resistor2.create(r4).setNode(0, 5).setNode(1, 6));
        parts.add(Capacitor.create(c1).setNode(0, 2).setNode(1, 3));
        parts.add(Capacitor.create(c2).setNode(0, 3).setNode(1, 4));
        // The op amp is built from the gain-bandwidth figure that computeGbw derives from the
        // working values.
        parts.add(new OpAmp(computeGbw()).setNode(2, 6).setNode(1, 4).setNode(0, 5));
        parts.add(new Ground().setNode(0, 1));
        parts.add(new Voltmeter().setNode(0, 1).setNode(1, 6));
        return Simulation.Sweep.createGainSweep(parts, getNominalValue());
    }

    @Override
    final double nominalGain() {
        // 1 + R4/R3, for example R3=1 kΩ and R4=1 kΩ give 2. A non-positive R3, such as the -1
        // from computeAll, means a unity-gain follower.
        if (r3 > 0) {
            return (r4 / r3) + 1;
        }
        return 1;
    }

    @Override
    public final MutableValue[] getSamples(int mode, double startFreq, double endFreq, int steps) {
        // Delegates to the FilterStage helpers with the same gain, product and damping sum, so
        // sampled, complex and magnitude results share one set of coefficients. The mode argument
        // is ignored.
        return dampedStepPoints(startFreq, endFreq, steps, nominalGain(), resonantProduct(), computeDampingSum());
    }

    @Override
    public final Complex[] getComplexResponses(int mode, double[] freqs) {
        return highPassComplexResponse(freqs, nominalGain(), resonantProduct(), computeDampingSum());
    }

    @Override
    public final double[] getMagnitudes(int mode, double[] freqs) {
        return resonantMagnitude(freqs, resonantProduct(), computeDampingSum());
    }

    @Override
    public final double[] getPhases(double[] frequencies) {
        // The height term is −C2·(R2 − R1·(G−1)).
        final double g = nominalGain(), d = computeDampingSum(), rc = resonantProduct();
        final double height = -(c2 * (r2 - r1*(g - 1)));
        final double[] phases = new double[frequencies.length];
        int i = 0;
        for (double f: frequencies) {
            final double w = 2 * Math.PI * f;
            final double w2 = w * w;
            // Per frequency, with ω=2πf: takes the modulus of (1 − R1R2C1C2·ω², d·ω) divided by
            // (height·ω², ω), then divides it by C1. Results keep the order of the input array.
            phases[i++] = new Complex(1 - rc*w2, d*w).divide(height*w2, w).abs()/c1;
        }
        return phases;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1, 1}, {1}, {1}};
    }

    @Override
    public final ArrayList listChildren(boolean forPrinting) {
        return buildShapes();
    }

    ///////////////////////////////////////////////////////////
    // Properties
    @Override
    public final ArrayList<Component> listProperties(boolean forPrinting) {
        // Part entries pass the saved target first and the working value second.
        final ArrayList<Component> props = new ArrayList<>();
        props.add(new Component(this, "C1", 4, c1Saved, c1));
        props.add(new Component(this, "C2", 4, c2Saved, c2));
        props.add(new Component(this, "R1", 1, r1Saved, r1));
        props.add(new Component(this, "R2", 1, r2Saved, r2));
        props.add(new Component(this, "R3", 1, r3Saved, r3));
        props.add(new Component(this, "R4", 1, r4Saved, r4));

        final double g = nominalGain();
        final double f0 = computePeakQ();
        final double q = computeQ();
        // The op amp entry adds its minimum gain-bandwidth as a detail.
        props.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(percentOf(g, f0, q))));
        props.add(new Component(this, "G", -49, gainLabel(g)));
        props.add(new Component(this, "F", -49, cutoffFreqLabel(f0)));
        props.add(new Component(this, "Q", -49, qLabel(q)));
        props.add(new Component(this, "F3", -49, lowFreq3dBLabel(f0, q)));
        return props;
    }

    @Override
    public final Component findProperty(String propertyName, boolean forPrinting) {
        switch (propertyName) {
            case "R1":
                return new Component(this, propertyName, 1, r1Saved, r1);
            case "R2":
                return new Component(this, propertyName, 1, r2Saved, r2);
            case "R3":
                return new Component(this, propertyName, 1, r3Saved, r3);
            case "R4":
                return new Component(this, propertyName, 1, r4Saved, r4);
            case "C1":
                return new Component(this, propertyName, 4, c1Saved, c1);
            case "C2":
                return new Component(this, propertyName, 4, c2Saved, c2);
            case "U1":
                return new Component(this, propertyName, 47, TheApp.loadString(R.string.LblOA))
                        .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
        }
        return null;
    }

    @Override
    final double computePeakQ() {
        return 1.0 / (Math.sqrt(resonantProduct()) * (2 * Math.PI));
    }

    @Override
    public final ArrayList<StringPair> listElements(boolean forPrinting) {
        final double f0 = computePeakQ();
        final double q = computeQ();
        final double g = nominalGain();

        final ArrayList<StringPair> elements = new ArrayList<>();
        elements.add(new StringPair(TheApp.loadString(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(g), UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
        elements.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), UnitFormatter.formatHertz(f0)));

        // A Q of 0 comes from a non-positive damping sum, so only a positive Q gets the −3 dB, Q
        // and GBW rows. Otherwise the −3 dB row reads unstable.
        if (q > 0) {
            elements.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(f0 / q3dBFactor(q))));
            elements.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(q)));
            // The beta, gained-beta and peak-frequency rows appear only above INV_SQRT2, where the
            // response is treated as peaking.
            if (q > INV_SQRT2) {
                final double beta = dampedFreqScale(q);
                elements.add(new StringPair(TheApp.loadString(R.string.FltBeta),
                        TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(beta), UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta)))));
                final double bg = beta * g;
                elements.add(new StringPair(TheApp.loadString(R.string.FltGainBeta),
                        TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(bg), UnitFormatter.formatDb(UnitFormatter.voltageToDb(bg)))));
                elements.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq), UnitFormatter.formatHertz(f0 / resonantFreqRatio(q))));
            }
            elements.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(percentOf(g, f0, q))));
        } else {
            elements.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), TheApp.loadString(R.string.SchUnstable)));
        }
        return elements;
    }

    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        gain = params.getDouble("Gain");
        freq = params.getDouble("Freq");
        qFactor = params.getDouble("Q");
        sampleRate = EllipticCoefficients.squareRootRatio(qFactor);
    }

    @Override
    public final void computeAll(double[] resistors, double[] capacitors, double[] inductors) {
        // Defaults for gain ≤ 1: R3=-1 and R4=0 make nominalGain return 1.
        r3 = r3Saved = -1;
        r4 = r4Saved = 0;

        if (gain > 1) {
            final double res = 1000.0;
            r3 = r3Saved = res;
            // evaluate gives R4=(G−1)·1 kΩ, for example 9 kΩ for a gain of 10.
            r4 = r4Saved = evaluate(res);
            if (resistors != null) {
                // When a resistor series is given, the first pair returned by closestValues
                // replaces the exact 1 kΩ/R4 pair. R4's working and saved values come from
                // different fields of that pair.
                final Quad res2 = (Quad) CircuitElement.closestValues(this, res, resistors).get(0);
                r3 = r3Saved = res2.yMin;
                r4 = res2.xMax; r4Saved =  res2.xMin;
            }
        }
        final double cap = CircuitElement.defaultStep(freq / sampleRate);
        final double W = 2 * Math.PI * freq / sampleRate;
        // P is the positive root of 2W²P² − (W/Q)P − (G−1) = 0. With R2=P/C and R1=1/(W²C²R2),
        // R1R2C² equals 1/W² and computeQ returns qFactor. Example: G=1, Q=0.5 and W=1e4 give
        // P=1e-4. With C=10 nF, R1 and R2 are both 10 kΩ.
        final double P = 1.0 / (4.0 * W * qFactor) * (Math.sqrt(8.0 * (gain - 1) * qFactor * qFactor + 1) + 1);
        final double W2 = W * W;
        c1 = c2 = c1Saved = c2Saved = cap;
        r2Saved = P / cap;
        r1Saved = 1.0 / (W2 * cap * cap * r2Saved);

        // The first rounding is kept only when a series is missing. Otherwise the search below
        // replaces it, because its first candidate always beats Double.MAX_VALUE.
        r1 = ESeries.roundToNearest(r1Saved, resistors);
        r2 = ESeries.roundToNearest(r2Saved, resistors);
        c1 = c2 = ESeries.roundToNearest(cap, capacitors);

        if (resistors == null || capacitors == null) {
            return;
        }
        final double[] r1Vars = new double[2], r2Vars = new double[2];
        double maxErr = Double.MAX_VALUE;
        // Walks capacitor values from the series value given by ceilingIterator for the default
        // capacitor. For each value it redesigns ideal R1 and R2 and keeps the overall best
        // rounded pair.
        for (final ESeries.ValueIterator cIt = ESeries.ceilingIterator(cap, capacitors); ; ) {
            final double c = cIt.current();
            final double R2 = P / c;
            final double R1 = 1.0 / (W2 * c * c * R2);
            int len1 = ESeries.roundToNearestPair(R1, resistors, r1Vars);
            final int len2 = ESeries.roundToNearestPair(R2, resistors, r2Vars);
            double r1v, r2v, e;
            // try every combination of neighbouring series values for R1 and R2
            do {
                // The inner index is reset for every R1 candidate, so all len1*len2 pairs are
                // scored. Each loop pre-decrements its counter, which assumes roundToNearestPair
                // returns at least one value.
                r1v = r1Vars[--len1];
                int j = len2;
                do {
                    r2v = r2Vars[--j];
                    // The score is the sum of relative rounding errors. For example, an ideal 10.5
                    // kΩ rounded to 10 kΩ adds 0.0476. A strict comparison keeps the earlier
                    // candidate on ties.
                    e = Math.abs(r1v / R1 - 1) + Math.abs(r2v / R2 - 1);
                    if (e < maxErr) {
                        maxErr = e;
                        // Saved fields get the ideal values for the winning capacitor, working
                        // fields the rounded ones.
                        r1 = r1v; r1Saved = R1;
                        r2 = r2v; r2Saved = R2;
                        c1 = c2 = c1Saved = c2Saved = c;
                    }
                } while (j > 0);
            } while (len1 > 0);
            if (!cIt.hasNext()) {
                break;
            }
        }
    }

    @Override
    public final void sweepAll(double[] resistors, double[] capacitors, double[] inductors) {
        c1 = ESeries.roundToNearest(c1Saved, capacitors);
        c2 = ESeries.roundToNearest(c2Saved, capacitors);
        r1 = ESeries.roundToNearest(r1Saved, resistors);
        r2 = ESeries.roundToNearest(r2Saved, resistors);
        r3 = ESeries.roundToNearest(r3Saved, resistors);
        r4 = ESeries.roundToNearest(r4Saved, resistors);
    }

    @Override
    public final void setValue(String propertyName, double value) throws CalcException {
        // Sets the working and saved copies together, so a later sweepAll starts from the entered
        // value.
        switch (propertyName) {
            case "R3":
                // zero leaves R3 unchanged
                if (value != 0) {
                    r3 = r3Saved = value;
                }
                break;
            // R4 may be 0, which makes nominalGain 1, but not negative.
            case "R4":
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propertyName));
                }
                r4 = r4Saved = value;
                break;
            default:
                // R1, R2, C1 and C2 must be positive. Other names pass this check and are ignored.
                if (value <= 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propertyName));
                }
                switch (propertyName) {
                    case "R1":
                        r1 = r1Saved = value;
                        break;
                    case "R2":
                        r2 = r2Saved = value;
                        break;
                    case "C1":
                        c1 = c1Saved = value;
                        break;
                    case "C2":
                        c2 = c2Saved = value;
                        break;
                }
                break;
        }
    }

    @Override
    public final void setSweep(String propertyName, double value, double[] resistors, double[] capacitors, double[] inductors) throws CalcException {
        // Each case fixes the named part and rederives the others, using the same W and P as
        // computeAll, so the design target is kept.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propertyName));
        }
        switch (propertyName) {
            case "C1":
            case "C2": {
                final double W = 2 * Math.PI * freq / sampleRate;
                final double P = 1.0 / (4.0 * W * qFactor) * (Math.sqrt(8.0 * (gain - 1) * qFactor * qFactor + 1) + 1);
                final double W2 = W * W;
                // Both capacitors take the value. R1 and R2 are solved for it and rounded.
                c1 = c1Saved = c2 = c2Saved = value;
                r2Saved = P / value;
                r1Saved = 1.0 / (W2 * value * value * r2Saved);
                r1 = ESeries.roundToNearest(r1Saved, resistors);
                r2 = ESeries.roundToNearest(r2Saved, resistors);
            }
            break;
            case "R1": {
                r1 = r1Saved = value;
                final double cap = CircuitElement.defaultStep(freq / sampleRate);
                final double W = 2 * Math.PI * freq / sampleRate;
                final double P = 1.0 / (4.0 * W * qFactor) * (Math.sqrt(8.0 * (gain - 1) * qFactor * qFactor + 1) + 1);
                final double W2 = W * W;
                final double R2 = P / cap;
                // Scale factor s = chosen R1 divided by the R1 of the default-capacitor design. C
                // scales by 1/s and R2 by s, which leaves R1R2C² and every term of the damping sum
                // unchanged. Example: a reference of 10 kΩ/10 kΩ/10 nF with R1=20 kΩ gives s=2,
                // C=5 nF and R2=20 kΩ.
                final double scale = value / (1.0 / (W2 * cap * cap * R2));
                final double c = cap / scale;
                c1Saved = c2Saved = c;
                r2Saved = R2 * scale;
                c1 = c2 = ESeries.roundToNearest(c, capacitors);
                r2 = ESeries.roundToNearest(r2Saved, resistors);
            }
            break;
            case "R2": {
                r2 = r2Saved = value;
                final double cap = CircuitElement.defaultStep(freq / sampleRate);
                final double W = 2 * Math.PI * freq / sampleRate;
                final double P = 1.0 / (4.0 * W * qFactor) * (Math.sqrt(8.0 * (gain - 1) * qFactor * qFactor + 1) + 1);
                final double W2 = W * W;
                final double R2 = P / cap;
                // Same scaling as the R1 case, with s taken from R2. R1 grows by s and C shrinks
                // by 1/s.
                final double scale = value / R2;
                final double c = cap / scale;
                c1Saved = c2Saved = c;
                r1Saved = 1.0 / (W2 * cap * cap * R2) * scale;
                c1 = c2 = ESeries.roundToNearest(c, capacitors);
                r1 = ESeries.roundToNearest(r1Saved, resistors);
            }
            break;
            case "R3":
                // Keeps R4/R3 = G−1, for example G=3 with R3=1 kΩ gives R4=2 kΩ. Only the partner
                // resistor is rounded, and nothing changes at gain ≤ 1.
                if (gain > 1) {
                    r3 = r3Saved = value;
                    r4 = r4Saved = value * (gain - 1);
                    r4 = ESeries.roundToNearest(r4Saved, resistors);
                }
                break;
            case "R4":
                if (gain > 1) {
                    r4 = r4Saved = value;
                    r3 = r3Saved = value / (gain - 1);
                    r3 = ESeries.roundToNearest(r3Saved, resistors);
                }
                break;
        }
    }

    // TUNE
    @Override
    public final Choice[] getOutputs() {
        /* Q = sqrt(r1*r2*c1*c2)/[r2*(c1 + c2) - (r4/r3)*r1*c2]
           F = 1/(2*PI*sqrt(r1*r2*c1*c2))
        */
        final Choice q = new Choice(R.string.TuneLblQF, TheApp.loadString(R.string.TuneLblQF),
                TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatScientific(qFactor), UnitFormatter.formatHertz(freq)),
                "C1", UnitFormatter.formatFarad(c1), FaradUnit.values(),
                new String[]{"C1", TheApp.loadString(R.string.TuneHdrQ), TheApp.loadString(R.string.TuneHdrF3db)});
        // The gain choice on R3 is offered only when gain > 1 and is listed before the Q/F choice.
        if (gain > 1) {
            final Choice g = new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                    TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                    "R3", UnitFormatter.formatResistance(r3), OhmUnit.values(),
                    new String[]{"R3", "R4", TheApp.loadString(R.string.TuneHdrDev)});
            return new Choice[]{g, q};
        }
        return new Choice[]{q};
    }

    @Override
    public final double evaluate(double r3) {
        return (gain - 1) * r3;
    }

    @Override
    public final double combine(double r4, double r3) {
        return (r4 / r3 + 1 - gain) / gain;
    }

    @Override
    public final void runSweep(int what, double target, double[] resistors, double[] capacitors, double[] inductors, Listener listener) {
        if (what == R.string.TuneLblGain) {
            // Gain tuning evaluates R3 candidates from the target up to ten times the target.
            CircuitElement.reportEvaluated(listener, this, target, target * 10, UnitFormatter::formatResistance, resistors);
        } else if (what == R.string.TuneLblQF) {
            final double W = 2 * Math.PI * freq / sampleRate;
            final double P = 1.0/(4 * W * qFactor) * (Math.sqrt(8 * (gain - 1) * qFactor * qFactor + 1) + 1);
            final double W2 = W * W;
            // R4/R3 is −0 after the unity-gain defaults (R3=-1, R4=0), so the r > 0 test below
            // skips the feedback term.
            final double r = r4/r3;

            for (final ESeries.ValueIterator cIt = ESeries.ceilingIterator(target, capacitors); ; ) {
                final double c1v = cIt.current();
                final double r2v = P / c1v;
                final double r1v = ESeries.roundToNearest(1.0 / (W2 * c1v * c1v * r2v), resistors);
                final double r2Rounded = ESeries.roundToNearest(r2v, resistors);
                // The frequency uses the rounded R1 and R2 and C1=C2=c. The damping below is the
                // damping sum divided by R1R2c², which reduces to 2/(c·R1) − r/(c·R2), so Q is ω0
                // over it.
                final double fCurrent = 1.0 / (Math.sqrt(r1v * r2Rounded * c1v * c1v) * (2 * Math.PI));
                final double inv = 1.0 / c1v;
                double damping = (inv + inv) / r1v;
                double Q = 0;
                if (r > 0) {
                    damping -= 1.0 / (c1v * r2Rounded) * r;
                }
                // Q stays 0 when the damping is zero or negative, matching computeQ.
                if (!(damping <= 0)) {
                    Q = Math.sqrt(1.0 / (c1v * c1v * r1v * r2Rounded)) / damping;
                }
                listener.onMessage(new String[]{UnitFormatter.formatFarad(c1v), UnitFormatter.formatScientific(Q), UnitFormatter.formatHertz(fCurrent / q3dBFactor(Q))});
                // One row is sent per capacitor value. The loop stops when the series runs out or
                // the listener reports it is no longer running.
                if (!cIt.hasNext() || !listener.isRunning()) {
                    break;
                }
            }
        }
    }

}
