/*
 * Models a one-pole high-pass stage built on a non-inverting op-amp. C1 and R1 set the corner at
 * 1/(2π·R1·C1), and R2 with R3 set the gain 1 + R3/R2. An R2 of −1 stands for a plain follower
 * with gain 1. loadProperties has to run before computeAll, setSweep or runSweep, because those
 * read freq and gain. Each part keeps a nominal (ideal) value and an actual value snapped to the
 * supplied resistor or capacitor series. The actual values drive the netlist from getCircuit, the
 * response helpers, and the reported cutoff, gain and GBW.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.CompositeShape;
import drawing.TextLabel;
import math.Complex;
import model.CalcException;
import model.Choice;
import model.Component;
import model.Quad;
import model.FaradUnit;
import model.Message;
import model.Mapping;
import model.OhmUnit;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.ArrayList;

import static com.garsavio.circuitcalculator.TheApp.formatString;
import static com.garsavio.circuitcalculator.TheApp.loadString;
import static model.ESeries.ceilingIterator;
import static model.ESeries.roundToNearestPair;
import static model.ESeries.roundToNearest;
import static model.UnitFormatter.formatDb;
import static model.UnitFormatter.formatFarad;
import static model.UnitFormatter.formatFarad;
import static model.UnitFormatter.formatHertz;
import static model.UnitFormatter.formatResistance;
import static model.UnitFormatter.formatResistanceNoUnit;
import static model.UnitFormatter.formatScientific;
import static model.UnitFormatter.parseValue;
import static model.UnitFormatter.voltageToDb;

/**
 * Mapping supplies evaluate and combine for the R2/R3 divider search. Solver supplies getOutputs,
 * simulate and runSweep. Simulation supplies getCircuit.
 */
final class HighpassOnePoleNonInv extends FilterStage implements Mapping, Solver, Simulation {

    // values loaded from parameters
    private double freq = 0;
    /**
     * freq and gain stay 0 until loadProperties reads Freq and Gain. A gain at or below 1 makes
     * computeAll drop the divider, makes setSweep ignore R2, and removes the gain choice from
     * getOutputs.
     */
    private double gain = 0;

    // nominal and actual component values
    private double c1Nominal = -1;
    /**
     * Every nominal and actual starts at −1. nominalGain reads a negative R2 as "no divider" and
     * returns 1.
     */
    private double r1Nominal = -1;
    private double r2Nominal = -1;
    private double r3Nominal = -1;
    /**
     * The actual values are the ones used by computeTimeConstant, nominalGain and getCircuit.
     */
    private double c1Actual = -1;
    private double r1Actual = -1;
    private double r2Actual = -1;
    private double r3Actual = -1;

    /**
     * Registers Gain (default "1"), GainDb (default "0") and Freq (default "1000") in the property
     * set. loadProperties reads only Freq and Gain.
     */
    HighpassOnePoleNonInv(final int number) {
        super(FilterType.HighpassOnePoleNonInv, number);
        final var x = getPropertySet();
        x.put("Gain", new Message(3, R.string.FltInGain, "1", 1, 1000));
        x.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60, 60));
        x.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1, 1000_000_000));
    }

    /**
     * The labels "U1", "C1", "R1", "R2" and "R3", plus the text labels "G" and "F", match the keys
     * returned by findProperty and listProperties.
     */
    static ArrayList buildShapes() {
        final var out = new ArrayList<>();
        out.add(new CompositeShape(275, 175, Shape.opAmp, "U1", 40, -10, 40, -100));
        out.add(new CompositeShape(75, 150, Shape.capacitorHorizontal, "C1", 0, 25, -10, -40));
        out.add(new CompositeShape(150, 25, Shape.resistorVertical, "R1", 20, -50, 5, -70));
        out.add(new CompositeShape(225, 25, Shape.resistorVertical, "R2", 20, -50, 20, -70));
        out.add(new CompositeShape(350, 50, Shape.resistorHorizontal, "R3", 0, -35, 0, -55));
        out.add(new CompositeShape(150, -50, Shape.ground));
        out.add(new CompositeShape(225, -50, Shape.ground));
        out.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        out.add(new Line(new float[]{125, 225}, new float[]{150, 150}));
        out.add(new Line(new float[]{150, 150}, new float[]{50, 150}));
        out.add(new Line(new float[]{225, 225, 325}, new float[]{100, 50, 50}));
        out.add(new Line(new float[]{425, 425, 475}, new float[]{50, 150, 150}));
        out.add(new Junction(150, 150));
        out.add(new Junction(225, 50));
        out.add(new Junction(425, 125));
        out.add(new TextLabel("G", 100, -125));
        out.add(new TextLabel("F", 100, -150));
        return out;
    }

    /**
     * Compute the gain-bandwidth-product for the opamp.
     *
     * @return Gain-bandwidth-product.
     */
    private double computeGbw() {
        // listProperties and listElements repeat this same percentOf(gain, cutoff, 0.5) expression
        // inline.
        return percentOf(nominalGain(), computePeakQ(), 0.5);
    }

    /**
     * Compute the time constant.
     *
     * @return Time constant.
     */
    private double computeTimeConstant() {
        // For example, R1 = 1591.5 Ω and C1 = 100 nF give τ ≈ 1.59e-4 s, which computePeakQ turns
        // into about 1000 Hz.
        return c1Actual * r1Actual;
    }

    @Override
    public final void simulate(final int type, final String[] values, final double[] rSeries, final double[] cSeries, final double[] lSeries) throws CalcException {
        // The type numbers match the Choice ids from getOutputs: 1 sets R2 and R3, 2 reads R1 then
        // C1, and 3 reads C1 then R1. Nominal and actual both take the parsed value, and any other
        // type changes nothing.
        switch (type) {
            case 1:
                try {
                    r2Actual = r2Nominal = parseValue(values[0]);
                    r3Actual = r3Nominal = parseValue(values[1]);
                } catch (final NumberFormatException ex) {
                    throw new CalcException(ex.getMessage());
                }
                break;
            case 2:
                try {
                    r1Actual = r1Nominal = parseValue(values[0]);
                    c1Actual = c1Nominal = parseValue(values[1]);
                } catch (final NumberFormatException ex) {
                    throw new CalcException(ex.getMessage());
                }
                break;
            case 3:
                try {
                    c1Actual = c1Nominal = parseValue(values[0]);
                    r1Actual = r1Nominal = parseValue(values[1]);
                } catch (final NumberFormatException ex) {
                    throw new CalcException(ex.getMessage());
                }
                break;
        }
    }

    @Override
    public final Simulation.Sweep getCircuit() {
        final var out = new ArrayList<>();
        // Node 1 is ground. The source drives node 2, and C1 runs from 2 to 3, where R1 returns to
        // ground and op-amp pin 1 connects. R2 and R3 meet at node 4 with pin 0, and node 5 joins
        // R3, pin 2 and the voltmeter.
        out.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        out.add(Resistor2.create(r1Actual).setNode(0, 1).setNode(1, 3));
        out.add(Resistor2.create(r2Actual).setNode(0, 1).setNode(1, 4));
        out.add(Resistor2.create(r3Actual).setNode(0, 4).setNode(1, 5));
        out.add(Capacitor.create(c1Actual).setNode(0, 2).setNode(1, 3));
        out.add(new OpAmp(computeGbw()).setNode(2, 5).setNode(1, 3).setNode(0, 4));
        out.add(new Ground().setNode(0, 1));
        out.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
        return Simulation.Sweep.createGainSweep(out, getNominalValue());
    }

    @Override
    public final double[] getPhases(final double[] freqs) {
        final var t = computeTimeConstant();
        final var c = c1Actual;
        final var out = new double[freqs.length];
        for (int i = 0, n = freqs.length; i < n; i++) {
            final var ω = freqs[i] * (2 * Math.PI);
            // Each entry is the abs() of Complex(1, ωτ) after divide(0, ω·C1), with τ = R1·C1 and
            // ω = 2πf. An empty freqs array yields an empty result.
            out[i] = new Complex(1, t * ω).divide(0, ω * c).abs();
        }
        return out;
    }

    @Override
    public final Component findProperty(final String key, final boolean addJct) {
        // An unknown key returns null. The codes 1, 4 and 47 are the same ones listProperties uses
        // for each key.
        switch (key) {
            case "R1":
                return new Component(this, key, 1, r1Nominal, r1Actual);
            case "R2":
                return new Component(this, key, 1, r2Nominal, r2Actual);
            case "R3":
                return new Component(this, key, 1, r3Nominal, r3Actual);
            case "C1":
                return new Component(this, key, 4, c1Nominal, c1Actual);
            case "U1":
                return new Component(this, key, 47, loadString(R.string.LblOA)
                ).addDetail(loadString(R.string.ICMinGBW), formatHertz(computeGbw()));
        }
        return null;
    }

    @Override
    public final ArrayList<Component> listProperties(final boolean addJct) {
        final var out = new ArrayList<Component>();
        out.add(new Component(this, "C1", 4, c1Nominal, c1Actual));
        out.add(new Component(this, "R1", 1, r1Nominal, r1Actual));
        out.add(new Component(this, "R2", 1, r2Nominal, r2Actual));
        out.add(new Component(this, "R3", 1, r3Nominal, r3Actual));
        final var gain = nominalGain();
        final var fc = computePeakQ();
        out.add(new Component(this, "U1", 47, loadString(R.string.LblOA)
        ).addDetail(loadString(R.string.ICMinGBW), formatHertz(percentOf(gain, fc, 0.5))));
        // The "G" and "F" entries fill the text labels placed by buildShapes with the current gain
        // and cutoff.
        out.add(new Component(this, "G", -49, gainLabel(gain)));
        out.add(new Component(this, "F", -49, cutoffFreqLabel(fc)));
        return out;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1, 1}, {1}};
    }

    @Override
    public final ArrayList<StringPair> listElements(final boolean isEdit) {
        final var out = new ArrayList<StringPair>();
        final var gain = nominalGain();
        final var fc = computePeakQ();
        out.add(new StringPair(loadString(R.string.SchGain), formatString(R.string.SchGain2, formatScientific(gain), formatDb(voltageToDb(gain)))));
        out.add(new StringPair(loadString(R.string.FltCutoffFreq), formatHertz(fc)));
        out.add(new StringPair(loadString(R.string.FltGBW), formatHertz(percentOf(gain, fc, 0.5))));
        return out;
    }

    @Override
    final double nominalGain() {
        // Uses actual values. R2 = 1 kΩ and R3 = 9 kΩ give 9 + 1 = 10, while a negative R2 (the −1
        // no-divider marker) gives 1 without dividing.
        final var r2 = r2Actual;
        if (r2 < 0) {
            return 1;
        }
        return r3Actual / r2 + 1;
    }

    @Override
    public final ArrayList listChildren(final boolean isEdit) {
        return buildShapes();
    }

    @Override
    public final void computeAll(final double[] rSeries, final double[] cSeries, final double[] lSeries) {
        if (rSeries == null) {
            // This path seeds C1 from the frequency, snaps it to the capacitor series, and then
            // solves R1 exactly so that f = 1/(2πR1C1).
            c1Nominal = defaultStep(freq);
            c1Actual = roundToNearest(c1Nominal, cSeries);
            // Example: freq 1000 Hz with C1 snapped to 100 nF gives R1 = 1/(1000·2π·1e-7) ≈ 1591.5
            // Ω, left unsnapped as the actual.
            r1Nominal = 1 / (freq * 2 * Math.PI * c1Actual);
            // With gain ≤ 1, R2 = −1 and R3 = 0 make nominalGain return 1. Gain 10 instead gives
            // R2 = 1 kΩ and R3 = 9 kΩ.
            r2Nominal = -1;
            r3Nominal = 0;
            if (gain > 1) {
                r2Nominal = 1_000;
                r3Nominal = 1_000 * (gain - 1);
            }
            r1Actual = r1Nominal;
            r2Actual = r2Nominal;
            r3Actual = r3Nominal;
        } else {
            // Starts from the follower layout and replaces it only when gain exceeds 1.
            r2Actual = r2Nominal = -1;
            r3Actual = r3Nominal = 0;
            if (gain > 1) {
                // closestValues receives this stage as the Mapping, whose evaluate gives the ideal
                // R3 = (gain−1)·R2. The first Quad supplies R2 from yMin, the ideal R3 from xMin
                // and the snapped R3 from xMax.
                final var divider = (Quad) closestValues(this, 1_000, rSeries).get(0);
                r2Actual = r2Nominal = divider.yMin;
                r3Nominal = divider.xMin;
                r3Actual = divider.xMax;
            }
            // tgt is the R1·C1 product that puts the corner at freq, e.g. about 1.5915e-4 s for
            // 1000 Hz.
            final var tgt = 1 / (freq * 2 * Math.PI);
            final var rBuf = new double[2];
            // Resistors are drawn from the resistor series starting at 1 kΩ, and the outer loop
            // ends once cc.hasNext() returns false.
            var cc = ceilingIterator(1_000, rSeries);
            var errBest = Double.MAX_VALUE;
            // pick the pair whose product is closest to the target time constant
            do {
                final var rc = cc.current();
                final var rr = tgt / rc;
                // rr is the ideal capacitor for this resistor. For 1 kΩ at 1000 Hz it is 159.15
                // nF, so neighbours of 150 nF and 180 nF would give errors of 9.15e-6 and
                // 2.085e-5.
                var i = roundToNearestPair(rr, cSeries, rBuf);
                // roundToNearestPair returns how many entries of rBuf are filled, and they are visited
                // from last to first.
                do {
                    i--;
                    final var rt = rBuf[i];
                    final var err = Math.abs(rc * rt - tgt);
                    // The strict comparison keeps the earliest candidate on ties. c1Nominal
                    // records the ideal capacitor, while R1 nominal and actual are the same series
                    // value.
                    if (err < errBest) {
                        r1Nominal = r1Actual = rc;
                        c1Nominal = rr;
                        c1Actual = rt;
                        errBest = err;
                    }
                } while (i > 0);
            } while (cc.hasNext());
        }
    }

    @Override
    public final void setValue(final String key, final double value) throws CalcException {
        switch (key) {
            case "R1":
                // R1 and C1 must be positive.
                if (value <= 0) {
                    throw new CalcException(formatString(R.string.SchExInvalidVal2, key, formatResistance(value)));
                }
                r1Nominal = r1Actual = value;
                break;
            case "R2":
                // R2 rejects only zero, so a negative value passes and makes nominalGain return 1.
                if (value == 0) {
                    throw new CalcException(formatString(R.string.SchExInvalidVal2, key, formatResistance(value)));
                }
                r2Nominal = r2Actual = value;
                break;
            case "R3":
                // R3 may be 0, which gives unity gain with any positive R2. Keys other than the
                // four parts are ignored.
                if (value < 0) {
                    throw new CalcException(formatString(R.string.SchExInvalidVal2, key, formatResistance(value)));
                }
                r3Nominal = r3Actual = value;
                break;
            case "C1":
                if (value <= 0) {
                    throw new CalcException(formatString(R.string.SchExInvalidVal2, key, formatFarad(value)));
                }
                c1Nominal = c1Actual = value;
                break;
        }
    }

    @Override
    final double computePeakQ() {
        // Returns the −3 dB frequency 1/(2π·R1·C1) from actual values, not a Q.
        return 1 / (computeTimeConstant() * (2 * Math.PI));
    }

    @Override
    public final void setSweep(final String key, final double value, final double[] rSeries, final double[] cSeries, final double[] lSeries) throws CalcException {
        // Every key, including unknown ones, must be positive; unknown keys still snap all four
        // parts below.
        if (value <= 0) {
            throw new CalcException(formatString(R.string.SchExInvalidVal1, key));
        }
        switch (key) {
            case "R1":
                r1Nominal = value;
                // Sweeping R1 or C1 recomputes the other nominal so the ideal corner stays at
                // freq.
                c1Nominal = 1 / (freq * 2 * Math.PI * r1Nominal);
                break;
            case "C1":
                c1Nominal = value;
                r1Nominal = 1 / (freq * 2 * Math.PI * c1Nominal);
                break;
            case "R2":
                // With gain 5, sweeping R2 to 2.2 kΩ sets R3 to 8.8 kΩ. With gain ≤ 1 this case
                // leaves both unchanged.
                if (gain > 1) {
                    r2Nominal = value;
                    r3Nominal = r2Nominal * (gain - 1);
                }
                break;
            case "R3":
                // R3 always takes the swept value, but R2 follows as R3/(gain−1) only when gain
                // exceeds 1.
                r3Nominal = value;
                if (gain > 1) {
                    r2Nominal = r3Nominal / (gain - 1);
                }
                break;
        }
        // The swept component keeps its exact value, and every other component is snapped: C1 to
        // the capacitor series and the resistors to the resistor series.
        c1Actual = "C1".equals(key) ? c1Nominal : roundToNearest(c1Nominal, cSeries);
        r1Actual = "R1".equals(key) ? r1Nominal : roundToNearest(r1Nominal, rSeries);
        r2Actual = "R2".equals(key) ? r2Nominal : roundToNearest(r2Nominal, rSeries);
        r3Actual = "R3".equals(key) ? r3Nominal : roundToNearest(r3Nominal, rSeries);
    }

    @Override
    public final void sweepAll(final double[] rSeries, final double[] cSeries, final double[] lSeries) {
        // Only the actual values change; each is the nominal snapped to its series.
        c1Actual = roundToNearest(c1Nominal, cSeries);
        r1Actual = roundToNearest(r1Nominal, rSeries);
        r2Actual = roundToNearest(r2Nominal, rSeries);
        r3Actual = roundToNearest(r3Nominal, rSeries);
    }

    @Override
    public final double evaluate(final double in) {
        // The Mapping direction from R2 to ideal R3, e.g. gain 3 and R2 = 1 kΩ give 2 kΩ.
        return (gain - 1) * in;
    }

    /**
     * Load the properties from the given parameter evaluate.
     */
    @Override
    public final void loadProperties(final ParamMap properties) throws CalcException {
        // GainDb is not read here, so only Gain sets the target gain.
        freq = properties.getDouble("Freq");
        gain = properties.getDouble("Gain");
    }

    @Override
    public final double combine(final double fb, final double a) {
        // Gives the relative deviation of the gain 1 + fb/a from the target. Gain 10 with fb/a =
        // 9.1 gives (9.1 + 1 − 10)/10 = 0.01.
        return (fb / a + 1 - gain) / gain;
    }

    /**
     * @return List of supported outputs.
     */
    @Override
    public final Choice[] getOutputs() {
        var rC = new Choice(2, loadString(R.string.TuneLblFreq3db), formatString(R.string.TuneTgtF3db1, formatHertz(freq)),
                "R1", formatResistanceNoUnit(r1Actual), OhmUnit.values(), new String[]{"R1", "C1", loadString(R.string.TuneHdrF3db)});
        var cC = new Choice(3, loadString(R.string.TuneLblFreq3db), formatString(R.string.TuneTgtF3db1, formatHertz(freq)),
                "C1", formatFarad(c1Actual), FaradUnit.values(), new String[]{"C1", "R1", loadString(R.string.TuneHdrF3db)});
        // The frequency choices 2 (R1 first) and 3 (C1 first) are always offered. Choice 1 for the
        // R2/R3 divider is prepended only when gain exceeds 1, and the ids match simulate and
        // runSweep.
        return gain <= 1
                ? new Choice[]{rC, cC}
                : new Choice[]{new Choice(1, loadString(R.string.TuneLblGain), formatString(R.string.TuneTgtGain2, formatScientific(gain), formatDb(voltageToDb(gain))),
                "R2", formatResistance(r2Actual), OhmUnit.values(), new String[]{"R2", "R3", loadString(R.string.TuneHdrDev)}), rC, cC};
    }

    @Override
    public final void runSweep(final int type, final double min, final double[] rSeries, final double[] cSeries, final double[] lSeries, final Solver.Listener listener) {
        switch (type) {
            case 3: {
                // For each capacitor from the capacitor series at or above min, R1 is snapped from
                // the resistor series, and the resulting actual −3 dB frequency is reported.
                final var loss = 1 / (freq * 2 * Math.PI);
                var cc = ceilingIterator(min, cSeries);
                do {
                    final var rc = cc.current();
                    // At 1000 Hz with 100 nF, the ideal resistor is 1591.5 Ω. If it snaps to 1.6
                    // kΩ, the reported f3db is 1/(1600·2π·1e-7) ≈ 994.7 Hz.
                    final var rt = roundToNearest(loss / rc, rSeries);
                    final var f3db = 1 / (rt * 2 * Math.PI * rc);
                    listener.onMessage(new String[]{formatFarad(rc), formatResistance(rt), formatHertz(f3db)});
                } while (cc.hasNext() && listener.isRunning());
                return;
            }
            case 1: {
                // Hands the range min to 10·min to reportEvaluated, with this stage as the mapping
                // from R2 to ideal R3.
                reportEvaluated(listener, this, min, min * 10, UnitFormatter::formatResistance, rSeries);
                return;
            }
            case 2: {
                // This is the mirror of type 3: resistors are drawn from the resistor series and
                // capacitors are snapped to the capacitor series.
                final var loss = 1 / (freq * 2 * Math.PI);
                var cc = ceilingIterator(min, rSeries);
                do {
                    final var rc = cc.current();
                    final var rt = roundToNearest(loss / rc, cSeries);
                    final var f3db = 1 / (rc * 2 * Math.PI * rt);
                    listener.onMessage(new String[]{formatResistance(rc), formatFarad(rt), formatHertz(f3db)});
                } while (cc.hasNext() && listener.isRunning());
                return;
            }
        }
    }

    @Override
    public final Complex[] getComplexResponses(final int resistorType, final double[] freq) {
        // The response uses the divider gain and τ = R1·C1, both from actual values.
        return integratorComplex(freq, nominalGain(), computeTimeConstant());
    }

    @Override
    public final MutableValue[] getSamples(final int resistorType, final double fMin, final double fMax, final int maxCount) {
        return expDecayPoints(fMin, fMax, maxCount, nominalGain(), computeTimeConstant());
    }

    @Override
    public final double[] getMagnitudes(final int resistorType, final double[] sample) {
        // Only τ is passed here, so the divider gain does not enter these magnitudes.
        return resonantPeakMagnitude(sample, computeTimeConstant());
    }
}
