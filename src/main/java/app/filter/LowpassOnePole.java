/*
 * Models a single-pole RC low-pass filter stage built around an op amp. R1 and C1 set the time
 * constant, and the R2/R3 pair sets the gain to 1 + R3/R2. loadProperties must run first, because
 * computeAll and setSweep derive component values from the stored target gain and corner
 * frequency. Each part keeps an unrounded *Alt value and a working value, which may be rounded to
 * a preferred series. The working values feed the listings, the netlist from getCircuit and the
 * response methods. Those methods pass the gain and R1·C1 to helpers inherited from FilterStage.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import model.CalcException;
import model.Choice;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

final class LowpassOnePole extends FilterStage implements Mapping, Solver, Simulation {
    /**
     * Target corner frequency in Hz, read by loadProperties and used to derive the R1·C1 product.
     */
    private double freq = 0;
    /**
     * Target linear gain; only values above 1 bring the R2/R3 divider into play in computeAll,
     * setSweep and getOutputs.
     */
    private double gain = 0;

    /**
     * Unrounded values, kept so that sweepAll can re-round them to another series without stacking
     * rounding errors; -1 means not yet computed.
     */
    private double c1Alt = -1;
    private double r1Alt = -1;
    private double r2Alt = -1;
    private double r3Alt = -1;

    /**
     * Working values used by the circuit, listings and responses; r2 below 0 marks the stage as
     * having no gain divider.
     */
    private double c1 = -1;
    private double r1 = -1;
    private double r2 = -1;
    private double r3 = -1;

    /**
     * Registers the three user inputs with their default text and allowed range: gain 1 to 1000,
     * gain in dB -60 to 60, corner frequency 1 Hz to 1 GHz.
     */
    LowpassOnePole(int idx) {
        super(FilterType2.LowpassOnePoleNonInv, idx);
        AbstractMap<String, Message> m = getPropertySet();
        m.put("Gain", new Message(3, R.string.FltInGain, "1", 1, 1000));
        m.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60, 60));
        m.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1, 1000000000));
    }

    /**
     * Schematic layout in drawing coordinates; the text labels G and F share their names with the
     * gain and frequency Components added in listProperties.
     */
    static ArrayList buildShapes() {
        ArrayList shapes = new ArrayList<>();
        shapes.add(new CompositeShape(275, 175, Shape.opAmp, "U1", 40, -10, 40, -100));
        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        shapes.add(new CompositeShape(225, -175 + 200, Shape.resistorVertical, "R2", 20, -20, 20, -40));
        shapes.add(new CompositeShape(350, 50, Shape.resistorHorizontal, "R3", 0, -35, 0, -55));
        shapes.add(new CompositeShape(150, -50 + 50, Shape.capacitorHorizontal, "C1", -60, -20, -50, -40, 2));
        shapes.add(new CompositeShape(150, -50, Shape.ground));
        shapes.add(new CompositeShape(225, -150 + 100, Shape.ground));

        shapes.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{150, 150, 225}, new float[]{25, 150, 150}));
        shapes.add(new Line(new float[]{225, 225, 325}, new float[]{100, 50, 50}));
        shapes.add(new Line(new float[]{425, 425, 475}, new float[]{50, 150, 150}));

        //junctions
        shapes.add(new Junction(150, 200 - 50));
        shapes.add(new Junction(225, 200 - 150));
        shapes.add(new Junction(425, 125));

        shapes.add(new TextLabel("G", 100, -125));
        shapes.add(new TextLabel("F", 100, -150));
        return shapes;
    }

    /**
     * Minimum op-amp gain-bandwidth, taken from the inherited percentOf with the nominal gain, the
     * corner frequency and 0.5; the same value is shown for U1 and given to the simulated op amp.
     */
    private double getGbw() {
        return percentOf(nominalGain(), computePeakQ(), 0.5);
    }

    /**
     * Example: 1591.5 Ω × 100 nF = 159.15 µs, which computePeakQ turns into a 1000 Hz corner.
     */
    private double getTimeConstant() {
        return r1 * c1;
    }

    /**
     * The what code matches the Choice ids from getOutputs: 3 gives C1 then R1, 2 gives R1 then
     * C1, and 1 gives R2 then R3. Both the exact and working fields take the parsed value, and a
     * parse failure becomes a CalcException. Any other code changes nothing.
     */
    @Override
    public final void simulate(int what, String[] args, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
        switch (what) {
            case 3:
                try {
                    c1Alt = c1 = UnitFormatter.parseValue(args[0]);
                    r1Alt = r1 = UnitFormatter.parseValue(args[1]);
                } catch (NumberFormatException e) {
                    throw new CalcException(e.getMessage());
                }
                break;
            case 2:
                try {
                    r1Alt = r1 = UnitFormatter.parseValue(args[0]);
                    c1Alt = c1 = UnitFormatter.parseValue(args[1]);
                } catch (NumberFormatException e) {
                    throw new CalcException(e.getMessage());
                }
                break;
            case 1:
                try {
                    r2Alt = r2 = UnitFormatter.parseValue(args[0]);
                    r3Alt = r3 = UnitFormatter.parseValue(args[1]);
                } catch (NumberFormatException e) {
                    throw new CalcException(e.getMessage());
                }
                break;
        }
    }

    /**
     * Node 1 is ground and the sweep source drives node 2; R1 runs to node 3 and C1 shunts it to
     * ground, R2 and R3 form the divider through node 4, and the op amp output and voltmeter sit
     * on node 5.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList elements = new ArrayList<>();
        elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        elements.add(Resistor.ofResistance(r1).setNode(0, 2).setNode(1, 3));
        elements.add(Resistor.ofResistance(r2).setNode(0, 1).setNode(1, 4));
        elements.add(Resistor.ofResistance(r3).setNode(0, 4).setNode(1, 5));
        elements.add(Capacitor.create(c1).setNode(0, 1).setNode(1, 3));
        elements.add(new OpAmp(getGbw()).setNode(2, 5).setNode(1, 3).setNode(0, 4));
        elements.add(new Ground().setNode(0, 1));
        elements.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
        return Simulation.Sweep.createGainSweep(elements, getNominalValue());
    }

    /**
     * For each frequency, ω = 2πf. A complex value is formed from 1 and ω·τ, divided using 0 and
     * ω·C1, and its abs() is what gets stored in the result.
     */
    @Override
    public final double[] getPhases(double[] f) {
        final double tau = getTimeConstant();
        final double c = c1;
        double[] phase = new double[f.length];
        for (int i = 0; i < phase.length; i++) {
            double theta = f[i] * (2 * Math.PI);
            Complex h = new Complex(1, tau * theta).divide(0, theta * c);
            phase[i] = h.abs();
        }
        return phase;
    }

    /**
     * Returns null for any unrecognised name, including the G and F labels that listProperties
     * reports.
     */
    @Override
    public final Component findProperty(String property, boolean sch) {
        switch (property) {
            case "R1":
                return new Component(this, property, 1, r1Alt, r1);
            case "C1":
                return new Component(this, property, 4, c1Alt, c1);
            case "R2":
                return new Component(this, property, 1, r2Alt, r2);
            case "R3":
                return new Component(this, property, 1, r3Alt, r3);
            case "U1":
                return new Component(this, property, 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGbw()));
        }
        return null;
    }

    /**
     * The gain and corner frequency are computed once and reused, so the U1 detail matches getGbw
     * without recomputing it.
     */
    @Override
    public final ArrayList<Component> listProperties(boolean sch) {
        ArrayList<Component> components = new ArrayList<>();

        components.add(new Component(this, "C1", 4, c1Alt, c1));
        components.add(new Component(this, "R1", 1, r1Alt, r1));
        components.add(new Component(this, "R2", 1, r2Alt, r2));
        components.add(new Component(this, "R3", 1, r3Alt, r3));

        final double a = nominalGain();
        final double w0 = computePeakQ();
        components.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(percentOf(a, w0, 0.5))));

        components.add(new Component(this, "G", -49, gainLabel(a)));
        components.add(new Component(this, "F", -49, cutoffFreqLabel(w0)));

        return components;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1, 1}, {1}};
    }

    /**
     * Example: with a gain of 10, the gain row shows 10 and about 20 dB through voltageToDb.
     */
    @Override
    public final ArrayList<StringPair> listElements(boolean sch) {
        ArrayList<StringPair> props = new ArrayList<>();
        final double a = nominalGain();
        props.add(new StringPair(TheApp.loadString(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(a),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(a)))));
        props.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), UnitFormatter.formatHertz(computePeakQ())));
        props.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(percentOf(a, computePeakQ(), 0.5))));
        return props;
    }

    /**
     * Example: R2 = 1 kΩ and R3 = 2.2 kΩ give 3.2; the -1 that computeAll stores in r2 for gain ≤
     * 1 yields exactly 1.
     */
    @Override
    final double nominalGain() {
        return r2 < 0 ? 1 : 1 + r3 / r2;
    }

    @Override
    public final ArrayList listChildren(boolean sch) {
        return buildShapes();
    }

    @Override
    public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        // Without a preferred resistor series only the capacitor is rounded (to cSeries) and r1 is
        // computed exactly from it, so the corner frequency is hit with no rounding error on the
        // resistor.
        if (rSeries == null) {
            // Example: at 1000 Hz, if C1 rounds to 100 nF, then R1 = 1/(2π·1000·100e-9) ≈ 1591.5
            // Ω.
            c1 = ESeries.roundToNearest(c1Alt = CircuitElement.defaultStep(freq), cSeries);
            r1 = r1Alt = 1 / (2 * Math.PI * freq * c1);
            // Unity gain is encoded as R2 = -1 and R3 = 0. For gain above 1, R2 is fixed at 1 kΩ
            // and R3 = 1 kΩ·(gain−1), so gain 3 gives 2 kΩ.
            r2Alt = -1;
            r3Alt = 0;
            if (gain > 1) {
                r2Alt = 1e3;
                r3Alt = 1e3 * (gain - 1);
            }
            r2 = r2Alt;
            r3 = r3Alt;
            return;
        }

        // Starts from the same unity-gain markers as the exact path, then overwrites them only
        // when a divider is needed.
        r2Alt = r2 = -1;
        r3Alt = r3 = 0;
        if (gain > 1) {
            // This stage is passed as the Mapping, and its evaluate gives R3 = (gain−1)·R2 from a
            // candidate R2 near 1 kΩ. From the first Quad, yMin becomes R2, xMin the exact R3 and
            // xMax the working R3.
            Quad q = (Quad) CircuitElement.closestValues(this, 1e3, rSeries).get(0);
            r2Alt = r2 = q.yMin;
            r3Alt = q.xMin;
            r3 = q.xMax;
        }

        // search the preferred R/C pair whose product is closest to 1/(2*pi*freq)
        double[] hi = new double[2];
        // Target time constant R1·C1; at 1000 Hz it is about 159.15 µs.
        double limit = 1 / (freq * (2 * Math.PI));
        double dist = Double.MAX_VALUE;
        // Resistors are walked from the series value at or above 1 kΩ. For each one, the ideal
        // capacitor is limit / R and the neighbouring preferred capacitors are tried. The pair
        // with the smallest |R·C − limit| is kept, and c1Alt records the ideal, unrounded
        // capacitor for that resistor. Because dist starts at MAX_VALUE, the first pair tried is
        // always accepted.
        ESeries.ValueIterator iter = ESeries.ceilingIterator(1e3, rSeries);
        do {
            final double x = iter.current();
            double y = limit / x;
            // hi is filled with the neighbouring cSeries values around y and n is how many were
            // written; the inner loop walks them from the top down, so n must be at least 1 or
            // hi[--n] goes out of range.
            int n = ESeries.roundToNearestPair(y, cSeries, hi);
            do {
                double yPreferred = hi[--n];
                double diff = Math.abs(x * yPreferred - limit);
                if (diff < dist) {
                    r1Alt = r1 = x;
                    c1Alt = y;
                    c1 = yPreferred;
                    dist = diff;
                }
            } while (n > 0);
        } while (iter.hasNext());
    }

    /**
     * Each rule differs: R1 and C1 must be positive, R2 rejects only exactly zero (a negative R2
     * makes nominalGain return 1), and R3 accepts zero but not negatives. Unknown names are
     * ignored.
     */
    @Override
    public final void setValue(String property, double value) throws CalcException {
        switch (property) {
            case "R1":
                if (value <= 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, property, UnitFormatter.formatResistance(value)));
                r1Alt = r1 = value;
                break;
            case "C1":
                if (value <= 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, property, UnitFormatter.formatFarad(value)));
                c1Alt = c1 = value;
                break;
            case "R2":
                if (value == 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, property, UnitFormatter.formatResistance(value)));
                r2Alt = r2 = value;
                break;
            case "R3":
                if (value < 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, property, UnitFormatter.formatResistance(value)));
                r3Alt = r3 = value;
                break;
        }
    }

    /**
     * Corner frequency in Hz, 1/(2π·R1·C1); example: 1591.5 Ω and 100 nF give about 1000 Hz.
     */
    @Override
    final double computePeakQ() {
        return 1 / (getTimeConstant() * (2 * Math.PI));
    }

    /**
     * Every property rejects zero or negative values before anything is changed.
     */
    @Override
    public final void setSweep(String property, double value, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
        if (value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        switch (property) {
            case "R1":
                r1Alt = r1 = value;
                // Changing R1 fixes it as given and re-derives c1 so the product still meets the
                // target corner; c1Alt keeps the exact value, c1 the cSeries-rounded one.
                c1 = ESeries.roundToNearest(c1Alt = 1 / (2 * Math.PI * freq * value), cSeries);
                return;
            case "C1":
                c1Alt = c1 = value;
                // Mirror of the R1 case: the capacitor is fixed and r1 is re-derived and rounded
                // to rSeries.
                r1 = ESeries.roundToNearest(r1Alt = 1 / (2 * Math.PI * freq * value), rSeries);
                return;
            // R2 has effect only when a divider exists. Example: gain 2.5 and R2 = 10 kΩ give an
            // exact R3 of 15 kΩ, which is then rounded to rSeries.
            case "R2":
                if (gain > 1) {
                    r2 = value;
                    r2Alt = value;
                    r3 = ESeries.roundToNearest(r3Alt = value * (gain - 1), rSeries);
                }
                return;
            // R3 is always stored, but R2 is re-derived only for gain above 1. Example: gain 3 and
            // R3 = 4.7 kΩ give an exact R2 of 2.35 kΩ before rounding.
            case "R3":
                r3Alt = r3 = value;
                if (gain > 1) {
                    r2 = ESeries.roundToNearest(r2Alt = value / (gain - 1), rSeries);
                }
        }
    }

    /**
     * Re-rounds from the unrounded values, so switching series does not carry over rounding from
     * an earlier series.
     */
    @Override
    public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        c1 = ESeries.roundToNearest(c1Alt, cSeries);
        r1 = ESeries.roundToNearest(r1Alt, rSeries);
        r2 = ESeries.roundToNearest(r2Alt, rSeries);
        r3 = ESeries.roundToNearest(r3Alt, rSeries);
    }

    /**
     * Mapping from R2 to R3 for the target gain; example: gain 11 and t = 1 kΩ give 10 kΩ.
     */
    @Override
    public final double evaluate(double t) {
        return (gain - 1) * t;
    }

    @Override
    public final void loadProperties(ParamMap map) throws CalcException {
        gain = map.getDouble("Gain");
        freq = map.getDouble("Freq");
    }

    /**
     * Treats tol1/tol2 as R3/R2 and returns the fractional deviation of 1 + tol1/tol2 from the
     * target gain. Example: gain 3 with 2.2 and 1 gives (2.2 + 1 − 3)/3 ≈ 0.067.
     */
    @Override
    public final double combine(double tol1, double tol2) {
        return (tol1 / tol2 + 1 - gain) / gain;
    }

    /**
     * Choice ids 1, 2 and 3 line up with the what cases in simulate. The gain choice is dropped at
     * gain ≤ 1, because no R2/R3 divider is used then.
     */
    @Override
    public final Choice[] getOutputs() {
        Choice c4 = new Choice(2, TheApp.loadString(R.string.TuneLblFreq3db), TheApp.formatString(R.string.TuneTgtF3db1, UnitFormatter.formatHertz(freq)), "R1", UnitFormatter.formatResistanceNoUnit(r1), OhmUnit.values(), new String[]{"R1", "C1", TheApp.loadString(R.string.TuneHdrF3db)});
        Choice c5 = new Choice(3, TheApp.loadString(R.string.TuneLblFreq3db), TheApp.formatString(R.string.TuneTgtF3db1, UnitFormatter.formatHertz(freq)), "C1", UnitFormatter.formatFaradNoSpace(c1), FaradUnit.values(), new String[]{"C1", "R1", TheApp.loadString(R.string.TuneHdrF3db)});

        if (gain <= 1)
            return new Choice[]{c4, c5};

        return new Choice[]{
                new Choice(1, TheApp.loadString(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))), "R2", UnitFormatter.formatResistance(r2), OhmUnit.values(), new String[]{"R2", "R3", TheApp.loadString(R.string.TuneHdrDev)}),
                c4, c5};
    }

    /**
     * Mask 1 hands the gain case to reportEvaluated over the range target to 10×target. Masks 2
     * and 3 step through one series from target and pair each value with the nearest value of the
     * other part for the target time constant. Each loop also reports the corner frequency that
     * pair actually gives. Because the loops are do-while, the first value is reported even if the
     * listener has already stopped. Example: at 1000 Hz, R = 1.5 kΩ needs an ideal C of about
     * 106.1 nF before rounding.
     */
    @Override
    public final void runSweep(int mask, double target, double[] rSeries, double[] cSeries, double[] lSeries, Solver.Listener listener) {
        switch (mask) {
            case 1:
                CircuitElement.reportEvaluated(listener, this, target, target * 10, UnitFormatter::formatResistance, rSeries);
                return;

            case 2: {
                double limit = 1 / (freq * (2 * Math.PI));
                ESeries.ValueIterator iter = ESeries.ceilingIterator(target, rSeries);
                do {
                    final double r = iter.current();
                    final double c = ESeries.roundToNearest(limit / r, cSeries);
                    listener.onMessage(new String[]{
                            UnitFormatter.formatResistance(r),
                            UnitFormatter.formatFarad(c),
                            UnitFormatter.formatHertz(1 / (r * (2 * Math.PI) * c))
                    });
                } while (iter.hasNext() && listener.isRunning());
            }
            break;

            case 3: {
                double limit = 1 / (freq * (2 * Math.PI));
                ESeries.ValueIterator iter = ESeries.ceilingIterator(target, cSeries);
                do {
                    final double c = iter.current();
                    final double r = ESeries.roundToNearest(limit / c, rSeries);
                    listener.onMessage(new String[]{
                            UnitFormatter.formatFarad(c),
                            UnitFormatter.formatResistance(r),
                            UnitFormatter.formatHertz(1 / (r * (2 * Math.PI) * c))});
                } while (iter.hasNext() && listener.isRunning());
            }
            break;
        }
    }

    /**
     * Passes the nominal gain and R1·C1 to the inherited delayFactors; the what code is not used.
     */
    @Override
    public final Complex[] getComplexResponses(int what, double[] w) {
        return delayFactors(w, nominalGain(), getTimeConstant());
    }

    /**
     * Passes the time range, sample count, nominal gain and time constant to the inherited
     * expRisePoints.
     */
    @Override
    public final MutableValue[] getSamples(int what, double tStart, double tEnd, int nSamples) {
        return expRisePoints(tStart, tEnd, nSamples, nominalGain(), getTimeConstant());
    }

    @Override
    public final double[] getMagnitudes(int what, double[] w) {
        // Unlike the other response methods, this one passes only the time constant and not the
        // gain.
        return resonantPeakMagnitude(w, getTimeConstant());
    }
}
