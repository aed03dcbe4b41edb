package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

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

import java.util.AbstractMap;
import java.util.ArrayList;

final class OnePoleLowpassFilter extends FilterStage implements Solver, Simulation {

    // Saved Properties.
    private double frequency = 0.0d, gain = 0.0d;

    // Solutions.
    private double r1Value = -1.0d, r2Value = -1.0d, capValue = -1.0d;

    // Tuned Values.
    private double r1Effective = -1.0d, r2Effective = -1.0d, capEffective = -1.0d;

    OnePoleLowpassFilter(int serialNumber) {
        super(FilterType2.LowpassOnePoleInv, serialNumber);

        // Define the Properties - Labels and Defaults.
        final AbstractMap propertySet = getPropertySet();
        // Gain is limited to 0.001–1000, which matches the ±60 dB range of GainDb.
        propertySet.put("Gain",       new Message(3, R.string.FltInGain,    "1",      0.001d, 1000.0d));
        propertySet.put("GainDb",     new Message(3, R.string.FltInGainDb,  "0",      -60.0d, 60.0d));
        // The corner frequency is limited to 1 Hz–1 GHz.
        propertySet.put("Freq",       new Message(3, R.string.FltInCornerFreq,  "1000", 1.0d,   1000.0E6d));
    }

    // Schematic Creation ----------------------------------------------------------------------------------------------

    /**
     * Define the schematic, with default labels with empty values.
     * @return The list of shapes.
     */

    static ArrayList getSchematicShapes() {
        final ArrayList result = new ArrayList();

        // Add the Op Amp.
        result.add(new CompositeShape(200.0f, 50.0f, Shape.opAmp, "U1", 40.0f, -10.0f, 40.0f, -100.0f));

        // Add the Resistors, and its labels.
        result.add(new CompositeShape(75.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        result.add(new CompositeShape(275.0f, 150.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, 0.0f, -35.0f));

        //  Add the Capacitor
        result.add(new CompositeShape(175.0f, 100.0f, Shape.capacitorHorizontal, "C1", 0.0f, 25.0f, -10.0f, -40.0f));

        result.add(new CompositeShape(150.0f, -25.0f, Shape.ground));

        // Wires.
        result.add(new Line(new float[]{0.0f, 50.0f}, new float[]{150.0f, 150.0f}));
        result.add(new Line(new float[]{150.0f, 150.0f, 250.0f}, new float[]{25.0f, 150.0f, 150.0f}));

        // Wires for the capacitor.
        result.add(new Line(new float[]{225.0f, 350.0f}, new float[] {100.0f, 100.0f}));

        // Wires for the output.
        result.add(new Line(new float[]{350.0f, 350, 400.0f}, new float[]{0.0f, 150.0f, 150.0f}));

        // Junction Points.
        result.add(new Junction(150.0f, 150.0f));
        result.add(new Junction(150.0f, 100.0f));
        result.add(new Junction(350.0f, 100.0f));
        result.add(new Junction(350.0f, 150.0f));

        // Text Labels for Simulated Data.
        result.add(new TextLabel("G", 75.0f, -100.0f));
        result.add(new TextLabel("F", 75.0f, -125.0f));

        return result;
    }

    // Simulation Methods ----------------------------------------------------------------------------------------------

    /**
     * Get a circuit that the AC Analysis can process and get the gain and phase curves.
     * @return The circuit.
     */

    @Override
    public final Simulation.Sweep getCircuit() {
        final ArrayList stamps = new ArrayList();
        // Node 1 is ground, the source drives node 2, node 3 is the summing node, and node 4 is
        // the output.
        stamps.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        stamps.add(Resistor2.create(r1Effective).setNode(0, 2).setNode(1, 3));
        stamps.add(Resistor2.create(r2Effective).setNode(0, 3).setNode(1, 4));
        // R2 and C1 both span nodes 3 and 4, so they form the parallel feedback network that sets
        // the pole.
        stamps.add(Capacitor.create(capEffective).setNode(0, 3).setNode(1, 4));
        // The op amp is modeled with the gain-bandwidth value computed by getGbw, so the sweep
        // reflects the required op amp.
        stamps.add(new OpAmp(getGbw()).setNode(2, 4).setNode(1, 1).setNode(0, 3));
        stamps.add(new Ground().setNode(0, 1));
        stamps.add(new Voltmeter().setNode(0, 1).setNode(1, 4));
        // The sweep result is scaled against the nominal gain R2/R1.
        return Simulation.Sweep.createGainSweep(stamps, getNominalValue());
    }

    /**
     * Get an array as long as the input, every element holding the tuned R1 value.
     * @param gain The input array; only its length is used.
     * @return The filled array.
     */

    @Override
    public final double[] getPhases(final double[] gain) {
        final double angle = r1Effective;
        final int count = gain.length;
        final double[] result = new double[count];
        for (int i = 0; i < count; i ++) result[i] = angle;
        return result;
    }

    // Properties Methods ----------------------------------------------------------------------------------------------

    /**
     * Get a loader/saver Component corresponding to a Component name.
     * @param id The component ID.
     * @param ctx Not used.
     * @return The corresponding component, or null for an unknown ID.
     */

    @Override
    public final Component findProperty(final String id, final boolean ctx) {
        switch (id) {
            case "C1":  return new Component(this, id, 4,  capValue, capEffective);
            case "R1":  return new Component(this, id, 1, r1Value, r1Effective);
            case "R2":  return new Component(this, id, 1, r2Value, r2Effective);
            // The GBW detail is computed from the current effective values each time it is
            // requested.
            case "U1":  return new Component(this, id, 47, TheApp.loadString(R.string.LblOA))
                    .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGbw()));
            default:    return null;
        }
    }

    /**
     * List all loader/saver Components.
     * @param ctx Not used.
     * @return The list of Components.
     */

    @Override
    public final ArrayList listProperties(final boolean ctx) {
        final ArrayList result = new ArrayList();
        result.add(new Component(this, "C1", 4,  capValue, capEffective));
        result.add(new Component(this, "R1", 1,  r1Value, r1Effective));
        result.add(new Component(this, "R2", 1, r2Value, r2Effective));
        // The gain and corner frequency are computed once and reused for the GBW detail and for
        // the G and F labels.
        final double nominalGain = nominalGain(), q = computePeakQ();
        result.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW),
                                      UnitFormatter.formatHertz(FilterStage.percentOf(nominalGain, q, 0.5d))));
        // G and F match the simulated-data text labels placed in getSchematicShapes.
        result.add(new Component(this, "G", -49, gainLabel(nominalGain)));
        result.add(new Component(this, "F", -49, cutoffFreqLabel(q)));
        return result;
    }

    /**
     * Get a set of label and value strings for the schematic render.
     * @return The result.
     */

    @Override
    public final ArrayList listElements(final boolean ctx) {
        final ArrayList result = new ArrayList();
        final double nominalGain = nominalGain(), q = computePeakQ();
        result.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(nominalGain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(nominalGain)))));
        result.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), UnitFormatter.formatHertz(q)));
        result.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(FilterStage.percentOf(nominalGain, q, 0.5d))));
        return result;
    }

    /**
     * Get the coordinate sets of the stage.
     * @return An array of arrays of coordinates.
     */

    @Override
    public final float[][] getPoints() { return new float[][] {new float[] {1.0f, 1.0f}, new float[] {1.0f}}; }

    /**
     * Get the shapes of the schematic.
     * @param ctx Not used.
     * @return The list of shapes.
     */

    @Override
    public final ArrayList listChildren(final boolean ctx) { return getSchematicShapes(); }

    // Gain bandwidth product required of the op amp.
    private double getGbw() { return FilterStage.percentOf(nominalGain(), computePeakQ(), 0.5d); }

    /**
     * Before any solve, both effective resistors are -1, so the ratio is 1.
     */
    @Override
    final double nominalGain() {
        // This is the magnitude of the DC gain of the inverting stage. For example, R2 = 10 kΩ and
        // R1 = 1 kΩ give 10.
        return r2Effective / r1Effective;
    }

    // Implementation of Peak Frequency.
    @Override
    final double computePeakQ() { return 1.0d / (getTimeConstant() * 6.283185307179586); }

    // Time constant R2 * C1.
    private double getTimeConstant() { return capEffective * r2Effective; }

    // Overrides -------------------------------------------------------------------------------------------------------

    @Override
    public final void computeAll(final double[] r, final double[] c, final double[] l) {
        // A null resistor series means no E-series is applied. The capacitor is picked first and
        // R2 is derived so that R2*C1 gives the corner frequency. For example, at 1000 Hz with 10
        // nF, R2 = 1/(1000*2π*1e-8) ≈ 15.9 kΩ, and a gain of 10 gives R1 ≈ 1.59 kΩ.
        if (r == null) {
            capValue = CircuitElement.defaultStep(frequency);
            r2Value = 1.0d / (frequency * 6.283185307179586 * capValue);
            r1Value = r2Value / gain;
            capEffective = ESeries.roundToNearest(capValue, c);
            // Only the capacitor is snapped to its series here; both resistors keep their exact
            // computed values.
            r1Effective = r1Value; r2Effective = r2Value;
            return;
        }

        // Starting at Double.MAX_VALUE lets the first candidate always win. If closestRatios
        // returns nothing, every field keeps its earlier value.
        double errorValue = Double.MAX_VALUE;
        // This is the target R2*C1 product. At 1000 Hz it is 1/(2π*1000) ≈ 1.59e-4 s.
        final double cc = 1.0d / (frequency * 6.283185307179586);
        final ArrayList quads = CircuitElement.closestRatios(gain, 1000.0d, r);
        for (final Quad q : (ArrayList<Quad>) quads) {
            final double cValue = cc / q.xMax;
            final double tunedC = ESeries.roundToNearest(cValue, c);
            final double tunedRc = tunedC * q.xMax;
            // Candidates are ranked by the absolute error of the snapped RC product, which sets
            // the corner frequency. The gain ratio comes from the pair itself. Because the test is
            // strict, the first of several equal errors is kept.
            final double newError = Math.abs(tunedRc - cc);
            if (newError < errorValue) {
                errorValue = newError;
                r1Value = q.yMin;
                r1Effective = q.yMin;
                r2Value = q.xMin;
                r2Effective = q.xMax;
                capValue = cValue;
                capEffective = tunedC;
            }
        }
    }

    @Override
    public final double[] getMagnitudes(int element, final double[] frequencies) {
        // The magnitude depends only on the R2*C1 time constant, not on R1.
        return FilterStage.resonantPeakMagnitude(frequencies, getTimeConstant());
    }

    @Override
    public final void setValue(String id, double value) throws CalcException {
        // Zero and negative values are rejected before storing. An unknown id passes the check and
        // changes nothing.
        if (value <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        switch (id) {
            case "C1":  capEffective = capValue = value; break;
            case "R1":  r1Effective = r1Value = value; break;
            case "R2":  r2Effective = r2Value = value; break;
        }
    }

    @Override
    public final void setSweep(final String elementId, final double value, final double[] r, final double[] c, final double[] l) throws CalcException {
        // This check comes before the switch, so zero is never used as a divisor in the capacitor
        // formulas.
        if (value <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, elementId));
        switch (elementId) {
            // The edited value fixes the other two. C1 gives R2 through the RC product, and R2
            // then gives R1 through the gain.
            case "C1":  capValue = value; r1Value = (r2Value = 1.0d / (frequency * 6.283185307179586 * value)) / gain; break;
            // R2 must be derived from R1 before the capacitor, because the capacitor depends on
            // R2.
            case "R1":  r1Value = value; r2Value = gain * value; capValue = 1.0d / (frequency * 6.283185307179586 * r2Value); break;
            case "R2":  r2Value = value; r1Value = value / gain; capValue = 1.0d / (frequency * 6.283185307179586 * value); break;
        }
        // The edited element keeps its exact value, the others snap to the series.
        capEffective = "C1".equals(elementId) ? capValue : ESeries.roundToNearest(capValue, c);
        r1Effective = "R1".equals(elementId) ? r1Value : ESeries.roundToNearest(r1Value, r);
        r2Effective = "R2".equals(elementId) ? r2Value : ESeries.roundToNearest(r2Value, r);
    }

    @Override
    public final void sweepAll(double[] r, double[] c, double[] l) {
        capEffective = ESeries.roundToNearest(capValue, c);
        r1Effective = ESeries.roundToNearest(r1Value, r);
        r2Effective = ESeries.roundToNearest(r2Value, r);
    }

    @Override
    public final void loadProperties(final ParamMap settings) throws CalcException {
        // Only Gain and Freq are read. GainDb is not used by this stage.
        gain = settings.getDouble("Gain");
        // Freq is used as a divisor in computeAll, setSweep and simulate.
        frequency = settings.getDouble("Freq");
    }

    @Override
    public final Complex[] getComplexResponses(int element, final double[] frequencies) {
        // The gain is negated because the stage inverts, which puts a 180° phase offset on the
        // response.
        return FilterStage.delayFactors(frequencies, -nominalGain(), getTimeConstant());
    }

    @Override
    public final MutableValue[] getSamples(int element, final double phi, final double deltaPhi, final int timeSteps) {
        // The step samples use the same negated gain and the same R2*C1 time constant as the
        // frequency response.
        return FilterStage.expRisePoints(phi, deltaPhi, timeSteps, -nominalGain(), getTimeConstant());
    }

    // Tuner Methods ---------------------------------------------------------------------------------------------------

    /**
     * Text and initial values for the tuner.
     */

    @Override
    public final Choice[] getOutputs() {
        final String initialLabel = TheApp.loadString(R.string.TuneHdrDev);
        return new Choice[]{new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                                       TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                                       "R1", UnitFormatter.formatResistance(r1Effective), OhmUnit.values(), new String[]{"R1", "R2", initialLabel})};
    }

    @Override
    public final void runSweep(final int element, final double startDegrees, final double[] r, final double[] c, final double[] l, final Solver.Listener listener) {
        if (element == R.string.TuneLblGain) {
            // The ratio search covers one decade, from startDegrees up to ten times that value.
            CircuitElement.reportSweep(listener, gain, startDegrees, startDegrees * 10.0d, UnitFormatter::formatResistance, r);
        }
    }

    /**
     * Given format Id and the target numbers, set the resistors and recompute the capacitor.
     * @param optionId The format option from getOutputs.
     * @param targetValues The target numbers.
     * @param r The resistors array.
     * @param c The capacitors array.
     * @param l The inductors array.
     * @throws CalcException if there's a parse error.
     */

    @Override
    public final void simulate(final int optionId, final String[] targetValues, double[] r, double[] c, double[] l) throws CalcException {
        if (optionId == R.string.TuneLblGain) {
            try {
                // targetValues[0] is R1 and targetValues[1] is R2, the same order as the labels in
                // getOutputs.
                r1Value = r1Effective = UnitFormatter.parseValue(targetValues[0]);
                r2Value = r2Effective = UnitFormatter.parseValue(targetValues[1]);
                // The capacitor is recomputed from R2 alone, so the corner frequency follows the
                // new R2, and the gain becomes R2/R1.
                capEffective = ESeries.roundToNearest(capValue = 1.0d / (frequency * 6.283185307179586 * r2Value), c);
            } catch (final NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }
}
