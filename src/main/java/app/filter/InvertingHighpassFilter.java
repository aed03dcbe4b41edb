package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import model.CalcException;
import model.Choice;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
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
import app.stamp.Voltmeter;

import java.util.ArrayList;

/**
 * Inverting CR high-pass gain stage.
 *
 * The input is coupled through C1 in series with R1 into the inverting input, R2 is the
 * feedback resistor and the non-inverting input is grounded. The passband gain is -(R2/R1)
 * and the corner frequency is 1 / (2 pi R1 C1).
 */
final class InvertingHighpassFilter extends FilterStage implements Solver, Simulation {
    private double freq = 0.0;
    private double gain = 0.0;
    /**
     * The -1 values mark components that are not yet computed; the sizing or setter methods must
     * run before any response is read.
     */
    private double c1 = -1.0;
    private double r1 = -1.0;
    private double r2 = -1.0;
    private double c1Actual = -1.0;
    private double r1Actual = -1.0;
    private double r2Actual = -1.0;

    /**
     * Initialize the instance and register its input parameters.
     *
     * @param index The index value.
     */
    InvertingHighpassFilter(int index) {
        super(FilterType.HighpassOnePoleInv, index);
        var settings = getPropertySet();
        settings.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
        settings.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        settings.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1.0E9));
    }

    /**
     * Creates the default schematic layout for this component.
     *
     * @return The schematic items.
     */
    static ArrayList getDefaultSchematic() {
        var entries = new ArrayList();
        entries.add(new CompositeShape(275.0F, 100.0F, Shape.opAmp, "U1", 40.0F, -10.0F, 40.0F, -100.0F));
        entries.add(new CompositeShape(75.0F, 150.0F, Shape.capacitorVertical, "C1", 0.0F, 25.0F, -20.0F, -40.0F));
        entries.add(new CompositeShape(150.0F, 150.0F, Shape.resistorVertical, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        entries.add(new CompositeShape(350.0F, 150.0F, Shape.resistorVertical, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
        entries.add(new CompositeShape(225.0F, 25.0F, Shape.ground));
        entries.add(new Line(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
        entries.add(new Line(new float[]{225.0F, 225.0F, 325.0F}, new float[]{75.0F, 150.0F, 150.0F}));
        entries.add(new Line(new float[]{425.0F, 425.0F, 475.0F}, new float[]{50.0F, 150.0F, 150.0F}));
        entries.add(new Junction(225.0F, 150.0F));
        entries.add(new Junction(425.0F, 150.0F));
        entries.add(new TextLabel("G", 100.0F, -50.0F));
        entries.add(new TextLabel("F", 100.0F, -75.0F));
        return entries;
    }

    /**
     * Returns the minimum gain bandwidth of the op amp.
     *
     * @return The value.
     */
    private double getGainBandwidth() {
        // The minimum op-amp GBW is derived from the passband gain and the corner frequency
        // returned by computePeakQ.
        return FilterStage.percentOf(nominalGain(), computePeakQ(), 0.5);
    }

    /**
     * Returns the time constant R1 * C1.
     *
     * @return The value.
     */
    private double getTimeConstant() {
        // The time constant uses the rounded values, so every response and label describes the
        // circuit as built rather than the ideal design.
        return c1Actual * r1Actual;
    }

    /**
     * Applies the tuned resistor values and recomputes C1.
     *
     * @param label   The tuning label.
     * @param vars    The R1 and R2 values as text.
     * @param rSeries The resistor series values.
     * @param cSeries The capacitor series values.
     * @param lSeries Unused.
     * @throws CalcException When a value cannot be parsed.
     */
    @Override
    public final void simulate(int label, String[] vars, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
        if (label == R.string.TuneLblGain) {
            try {
                r1Actual = r1 = UnitFormatter.parseValue(vars[0]);
                r2Actual = r2 = UnitFormatter.parseValue(vars[1]);
                // freq must already be set by loadProperties; if it is 0, C1 becomes infinite. For
                // example, 1 kHz with R1 = 10 kOhm gives C1 = 1/(2 pi 1e3 1e4), about 15.9 nF.
                c1 = 1.0 / (freq * 6.283185307179586 * r1);
                c1Actual = ESeries.roundToNearest(c1, cSeries);
            } catch (NumberFormatException parseError) {
                throw new CalcException(parseError.getMessage());
            }
        }
    }

    /**
     * Builds the circuit definition.
     *
     * @return The value.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        var components = new ArrayList();
        // Node 1 is ground, node 2 is the source output, node 3 joins C1 and R1, node 4 is the
        // inverting input and node 5 is the output.
        components.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        components.add(Resistor2.create(r1Actual).setNode(0, 3).setNode(1, 4));
        components.add(Resistor2.create(r2Actual).setNode(0, 4).setNode(1, 5));
        components.add(Capacitor.create(c1Actual).setNode(0, 2).setNode(1, 3));
        // Pin 1, the non-inverting input, is tied to ground node 1, which makes this an inverting
        // stage.
        components.add(new OpAmp(getGainBandwidth()).setNode(2, 5).setNode(1, 1).setNode(0, 4));
        components.add(new Ground().setNode(0, 1));
        components.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
        return Simulation.Sweep.createGainSweep(components, getNominalValue());
    }

    /**
     * Returns |(1 + jw R1C1) / (jw C1)| for each frequency.
     *
     * @param freqs The freqs.
     * @return Computed result.
     */
    @Override
    public double[] getPhases(double[] freqs) {
        double timeConstant = getTimeConstant();
        double c1Value = c1Actual;
        int count = freqs.length;
        var result = new double[count];
        for (int i = 0; i < count; i++) {
            // 6.283185307179586 is 2 pi, which converts hertz to rad/s.
            double omega = freqs[i] * 6.283185307179586;
            // (1 + jw R1C1) divided by jw C1
            var num = new Complex(1.0, timeConstant * omega);
            // If freqs holds 0, omega is 0 and this divides by zero; the result then follows
            // Complex's handling of a zero divisor.
            var den = num.divide(0.0, omega * c1Value);
            result[i] = den.abs();
        }
        return result;
    }

    /**
     * Returns the named property.
     *
     * @param name  The name.
     * @param force Unused.
     * @return Matching element, or {@code null}.
     */
    @Override
    public final Component findProperty(String name, boolean force) {
        // Any name other than R1, R2, C1 or U1 returns null, so callers must check for null.
        return switch (name) {
            case "R1" -> new Component(this, name, 1, r1, r1Actual);
            case "R2" -> new Component(this, name, 1, r2, r2Actual);
            case "C1" -> new Component(this, name, 4, c1, c1Actual);
            case "U1" ->
                    new Component(this, name, 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGainBandwidth()));
            default -> null;
        };
    }

    /**
     * Returns the properties.
     *
     * @param advanced Unused.
     * @return Computed result.
     */
    @Override
    public final ArrayList listProperties(boolean advanced) {
        var rows = new ArrayList();
        rows.add(new Component(this, "C1", 4, c1, c1Actual));
        rows.add(new Component(this, "R1", 1, r1, r1Actual));
        rows.add(new Component(this, "R2", 1, r2, r2Actual));
        double nominal = nominalGain();
        double fc = computePeakQ();
        rows.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(FilterStage.percentOf(nominal, fc, 0.5))));
        rows.add(new Component(this, "G", -49, gainLabel(nominal)));
        rows.add(new Component(this, "F", -49, cutoffFreqLabel(fc)));
        return rows;
    }

    /**
     * Returns the points.
     *
     * @return The value.
     */
    @Override
    public final float[][] getPoints() {
        return new float[][]{{1.0F, 1.0F}, {1.0F}};
    }

    /**
     * Returns the elements.
     *
     * @param advanced Unused.
     * @return Computed result.
     */
    @Override
    public final ArrayList listElements(boolean advanced) {
        var rows = new ArrayList();
        double nominal = nominalGain();
        double fc = computePeakQ();
        String name = TheApp.loadString(R.string.SchGain);
        String value = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(nominal), UnitFormatter.formatDb(UnitFormatter.voltageToDb(nominal)));
        rows.add(new StringPair(name, value));
        rows.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), UnitFormatter.formatHertz(fc)));
        rows.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(FilterStage.percentOf(nominal, fc, 0.5))));
        return rows;
    }

    /**
     * Returns the nominal gain.
     *
     * @return The value.
     */
    @Override
    final double nominalGain() {
        // The gain is a magnitude; the inverting sign is applied separately by the response
        // methods, which pass -nominalGain().
        return r2Actual / r1Actual;
    }

    /**
     * Returns the children.
     *
     * @param advanced Unused.
     * @return Computed result.
     */
    @Override
    public final ArrayList listChildren(boolean advanced) {
        return getDefaultSchematic();
    }

    /**
     * Computes all component values, picking resistor pairs from the series when one is given.
     *
     * @param rSeries The resistor series values, or {@code null} for nominal resistors.
     * @param cSeries The capacitor series values.
     * @param lSeries Unused.
     */
    @Override
    public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        double fc = freq;
        if (rSeries == null) {
            // With no resistor series, C1 is chosen from the corner frequency and R1 then follows
            // exactly, so only C1 is rounded to a preferred value.
            c1 = CircuitElement.defaultStep(fc);
            r1 = 1.0 / (6.283185307179586 * fc * c1);
            r2 = gain * r1;
            c1Actual = ESeries.roundToNearest(c1, cSeries);
            r1Actual = r1;
            r2Actual = r2;
        } else {
            // This is the target R1*C1 product, 1/(2 pi fc); for 1 kHz it is about 159
            // microseconds.
            double targetRc = 1.0 / (6.283185307179586 * fc);
            double minError = Double.MAX_VALUE;
            // Each candidate pair is scored by how far its rounded R1*C1 lies from the target, and
            // the closest pair wins. If the list is empty, the fields keep their previous values.
            for (Quad pair : (ArrayList<Quad>) CircuitElement.closestRatios(gain, 1000.0, rSeries)) {
                double r1Val = pair.yMin;
                double cRaw = targetRc / r1Val;
                double cResult = ESeries.roundToNearest(cRaw, cSeries);
                double error = Math.abs(r1Val * cResult - targetRc);
                if (error < minError) {
                    minError = error;
                    c1 = cRaw;
                    c1Actual = cResult;
                    r1 = r1Val;
                    r1Actual = r1Val;
                    // The ideal R2 comes from xMin and the built R2 from xMax, while R1 uses yMin
                    // for both.
                    r2 = pair.xMin;
                    r2Actual = pair.xMax;
                }
            }
        }
    }

    /**
     * Sets a component's nominal and actual value.
     *
     * @param name  The name.
     * @param value The value.
     * @throws CalcException When the value is not positive.
     */
    @Override
    public final void setValue(String name, double value) throws CalcException {
        // Zero and negative values are rejected before any field changes, so a failed call leaves
        // the state as it was.
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "C1" -> c1 = c1Actual = value;
            case "R1" -> r1 = r1Actual = value;
            case "R2" -> r2 = r2Actual = value;
            default -> {
            }
        }
    }

    /**
     * Returns the cutoff frequency.
     *
     * @return The calculated value.
     */
    @Override
    final double computePeakQ() {
        return 1.0 / (getTimeConstant() * 6.283185307179586);
    }

    /**
     * Fixes one component and recomputes the others from the gain and corner frequency.
     *
     * @param name    The name.
     * @param value   The value.
     * @param rSeries The resistor series values.
     * @param cSeries The capacitor series values.
     * @param lSeries Unused.
     * @throws CalcException When the value is not positive.
     */
    @Override
    public final void setSweep(String name, double value, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "C1" -> {
                c1 = value;
                r1 = 1.0 / (6.283185307179586 * freq * value);
                r2 = gain * r1;
            }
            case "R1" -> {
                r1 = value;
                c1 = 1.0 / (6.283185307179586 * freq * value);
                r2 = gain * value;
            }
            case "R2" -> {
                r2 = value;
                // gain must be nonzero; if it is 0, R1 becomes infinite and C1 becomes 0.
                r1 = value / gain;
                c1 = 1.0 / (6.283185307179586 * freq * r1);
            }
            default -> {
            }
        }
        // The component the user fixed keeps its exact value, and only the derived components are
        // snapped to their series.
        c1Actual = "C1".equals(name) ? c1 : ESeries.roundToNearest(c1, cSeries);
        r1Actual = "R1".equals(name) ? r1 : ESeries.roundToNearest(r1, rSeries);
        r2Actual = "R2".equals(name) ? r2 : ESeries.roundToNearest(r2, rSeries);
    }

    /**
     * Rounds all components to their series values.
     *
     * @param rSeries The resistor series values.
     * @param cSeries The capacitor series values.
     * @param lSeries Unused.
     */
    @Override
    public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        c1Actual = ESeries.roundToNearest(c1, cSeries);
        r1Actual = ESeries.roundToNearest(r1, rSeries);
        r2Actual = ESeries.roundToNearest(r2, rSeries);
    }

    /**
     * Reads the gain and corner frequency inputs.
     *
     * @param source The source.
     * @throws CalcException When an error occurs while executing the operation.
     */
    @Override
    public final void loadProperties(ParamMap source) throws CalcException {
        // Only gain and frequency are read here, and GainDb is ignored. Component values stay
        // stale until computeAll or setSweep runs again.
        gain = source.getDouble("Gain");
        freq = source.getDouble("Freq");
    }

    /**
     * Returns the tuning choices.
     *
     * @return The value.
     */
    @Override
    public final Choice[] getOutputs() {
        String gainText = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
        return new Choice[]{new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain), gainText, "R1", UnitFormatter.formatResistance(r1Actual), OhmUnit.values(), new String[]{"R1", "R2", TheApp.loadString(R.string.TuneHdrDev)})};
    }

    /**
     * Runs the tuning sweep.
     *
     * @param label    The tuning label.
     * @param start    The start value.
     * @param rSeries  The resistor series values.
     * @param cSeries  Unused.
     * @param lSeries  Unused.
     * @param callback The callback.
     */
    @Override
    public final void runSweep(int label, double start, double[] rSeries, double[] cSeries, double[] lSeries, Solver.Listener callback) {
        if (label == R.string.TuneLblGain) {
            // The sweep runs over one decade, from the start value to 10 times the start value.
            CircuitElement.reportSweep(callback, gain, start, start * 10.0, UnitFormatter::formatResistance, rSeries);
        }
    }

    /**
     * Returns the complex responses.
     *
     * @param ignoredId Unused.
     * @param freqs     The freqs.
     * @return Computed result.
     */
    @Override
    public final Complex[] getComplexResponses(int ignoredId, double[] freqs) {
        // The sign is negated because the stage inverts its input.
        return FilterStage.integratorComplex(freqs, -nominalGain(), getTimeConstant());
    }

    /**
     * Returns the samples.
     *
     * @param ignoredId Unused.
     * @param start     The start value.
     * @param step      The step size.
     * @param count     The count value.
     * @return Computed result.
     */
    @Override
    public final MutableValue[] getSamples(int ignoredId, double start, double step, int count) {
        double timeConstant = getTimeConstant();
        return FilterStage.expDecayPoints(start, step, count, -nominalGain(), timeConstant);
    }

    /**
     * Returns the magnitudes.
     *
     * @param ignoredId Unused.
     * @param freqs     The freqs.
     * @return Computed result.
     */
    @Override
    public double[] getMagnitudes(int ignoredId, double[] freqs) {
        return FilterStage.resonantPeakMagnitude(freqs, getTimeConstant());
    }
}
