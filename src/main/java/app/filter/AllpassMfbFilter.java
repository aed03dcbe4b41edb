package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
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
import model.Choice;
import model.Component;
import model.CircuitElement;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * (All-pass filter) Multiple Feedback.
 */
final class AllpassMfbFilter extends FilterStage implements Solver, Simulation {

    private double freq = 0;

    private double gain = 0;

    private double delayScale = 0;

    private double r1Init = -1;

    private double r2Init = -1;

    private double r3 = -1;

    private double r4 = -1;

    private double r5 = -1;

    private double c1 = -1;

    private double c2 = -1;

    private double r1 = -1;

    private double r2 = -1;

    private double r3Value = -1;

    private double r4Value = -1;

    private double r5Value = -1;

    private double c1Value = -1;

    private double c2Value = -1;

    /**
     * Creates a MFB (All-pass filter) circuit.
     *
     * @param index The stage index.
     */
    public AllpassMfbFilter(int index) {
        super(AllpassFilterType.AllpassTwoPoleMultipleFeedback, index);
        AbstractMap props = getPropertySet();
        props.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
        props.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1E09));
        props.put("D", new Message(3, R.string.FltInDelayU, "17.5", 0.001, 1E06));
    }

    /**
     * Builds the schematic.
     *
     * @return The schematic.
     */
    static ArrayList createSchematic() {
        ArrayList result = new ArrayList<>();
        result.add(new CompositeShape(325, 175, Shape.opAmp, "U1", 50, -10, TheApp.loadString(R.string.LblOA), 50, -100));
        result.add(new CompositeShape(625, 200, Shape.opAmp, "U2", 50, -10, TheApp.loadString(R.string.LblOA), 50, -100));
        result.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        result.add(new CompositeShape(275, 225, Shape.resistorVertical, "R2", 20, -10, 20, -30));
        result.add(new CompositeShape(500, 275, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        result.add(new CompositeShape(500, 175, Shape.resistorHorizontal, "R4", 0, 20, 0, -35));
        result.add(new CompositeShape(600, 275, Shape.resistorHorizontal, "R5", 0, 20, 0, -35));
        result.add(new CompositeShape(150, 225, Shape.capacitorVertical, "C1", 25, -10, 25, -30));
        result.add(new CompositeShape(200, 150, Shape.capacitorHorizontal, "C2", 0, -40, 15, -60, 2));
        result.add(new CompositeShape(275, 100, Shape.ground));
        result.add(new CompositeShape(575, 125, Shape.ground));
        result.add(new Line(new float[]{0f, 50f, 50f, 475f}, new float[]{150f, 150f, 275f, 275f}));
        result.add(new Line(new float[]{150f, 175f}, new float[]{150f, 150f}));
        result.add(new Line(new float[]{150f, 150f}, new float[]{175f, 150f}));
        result.add(new Line(new float[]{250f, 275f}, new float[]{150f, 150f}));
        result.add(new Line(new float[]{150f, 475f, 475f}, new float[]{250f, 250f, 125f}));
        result.add(new Line(new float[]{575f, 575f}, new float[]{175f, 275f}));
        result.add(new Line(new float[]{675f, 775f, 775f, 825f}, new float[]{275f, 275f, 150f, 150f}));
        result.add(new Junction(50, 150));
        result.add(new Junction(150, 150));
        result.add(new Junction(275, 250));
        result.add(new Junction(275, 150));
        result.add(new Junction(475, 175));
        result.add(new Junction(575, 175));
        result.add(new Junction(575, 275));
        result.add(new Junction(775, 150));
        result.add(new TextLabel("G", 200, 25));
        result.add(new TextLabel("F", 200, 0));
        result.add(new TextLabel("D", 200, -25));
        return result;
    }

    /**
     * Calculates the gain bandwidth.
     *
     * @return The gain bandwidth.
     */
    private double computeGbw() {
        var gain = nominalGain();
        var fc = computePeakQ();
        return percentOf(gain, fc, getQ());
    }

    /**
     * Gets the denominator cross term.
     *
     * @return The cross term.
     */
    private double getDenomTerm() {
        // Cross term R1*(C1+C2), shared by getQ, getAlpha, the magnitude curves and the responses.
        return r1 * (c1Value + c2Value);
    }

    /**
     * Gets the quality.
     *
     * @return The quality.
     */
    private double getQ() {
        var productTerm = getProductTerm();
        var denomTerm = getDenomTerm();
        // Q is sqrt(R1*R2*C1*C2) / (R1*(C1+C2)); with C1 = C2 = C this reduces to sqrt(R2/R1)/2.
        return Math.sqrt(productTerm) / denomTerm;
    }

    /**
     * Gets the product term.
     *
     * @return The product term.
     */
    private double getProductTerm() {
        return r1 * r2 * c1Value * c2Value;
    }

    /**
     * Gets the common numerator constant.
     *
     * @return The alpha term.
     */
    private double getAlpha() {
        // The subtracted term uses the rounded R3 and R4 values, so alpha follows the chosen
        // components, not the ideal ones.
        return r1 * (c1Value + c2Value) - c2Value * r2 * r3Value / r4Value;
    }

    /**
     * Applies the tuned values.
     *
     * @param id           The identifier of the choice.
     * @param values       The current values.
     * @param rValues      The set of target resistor values.
     * @param cValues      The set of target capacitor values.
     * @param inductValues The set of target inductor values.
     */
    @Override
    public final void simulate(int id, String[] values, double[] rValues, double[] cValues, double[] inductValues) throws CalcException {
        if (id == R.string.TuneLblGain) {
            try {
                // The entered R3 and R5 become both ideal and actual values; only R4 is derived,
                // as one third of R3 rounded to the series.
                r3Value = r3 = UnitFormatter.parseValue(values[0]);
                r5Value = r5 = UnitFormatter.parseValue(values[1]);
                // A NumberFormatException from parsing either field is rethrown as CalcException
                // with the same message.
                r4Value = ESeries.roundToNearest(r4 = r3 * 0.33333333334340653, rValues);
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }

    /**
     * Builds a GAIN sweep circuit.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList elements = new ArrayList<>();
        elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        elements.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 3));
        elements.add(Resistor2.create(r2).setNode(0, 4).setNode(1, 5));
        elements.add(Resistor2.create(r3Value).setNode(0, 2).setNode(1, 6));
        elements.add(Resistor2.create(r4Value).setNode(0, 5).setNode(1, 6));
        elements.add(Resistor2.create(r5Value).setNode(0, 6).setNode(1, 7));
        elements.add(Capacitor.create(c1Value).setNode(0, 3).setNode(1, 5));
        elements.add(Capacitor.create(c2Value).setNode(0, 3).setNode(1, 4));
        double gbw = computeGbw();
        // Both op-amps use the same minimum gain bandwidth derived from gain, natural frequency
        // and Q.
        elements.add(new OpAmp(gbw).setNode(2, 5).setNode(1, 1).setNode(0, 4));
        elements.add(new OpAmp(gbw).setNode(2, 7).setNode(1, 1).setNode(0, 6));
        elements.add(new Ground().setNode(0, 1));
        elements.add(new Voltmeter().setNode(0, 1).setNode(1, 7));
        // Node numbers in the setNode calls are shared among elements: node 1 is ground and node 7
        // the output measured by the voltmeter.
        return Simulation.Sweep.createGainSweep(elements, getNominalValue());
    }

    @Override
    public final double[] getPhases(double[] hz) {
        int rpt = hz.length;
        double[] result = new double[rpt];

        // This local r3 shadows the field and holds the rounded value, so the phase curve follows
        // the built circuit.
        double r3 = r3Value;
        double term21 = getProductTerm() * r3;
        double term22 = getDenomTerm() * r3;
        double term23 = (r3 + r1) * (c1Value + c2Value);
        double term24 = (r1 + r3) * r2 * c1Value * c2Value;
        for (int i = 0; i < rpt; i++) {
            double val = hz[i];
            double w = 2.0 * Math.PI * val;
            double wwl = w * w;
            double denoLpol = 1.0 - wwl * term24;
            double denoLpcl = term23 * w;
            double pol = r3 - term21 * wwl;
            double pcl = term22 * w;
            var vec = new Complex(pol, pcl);
            // Each point is |(r3 - term21*w^2 + j*term22*w) / (1 - term24*w^2 + j*term23*w)| with
            // w = 2*pi*f.
            result[i] = vec.divide(denoLpol, denoLpcl).abs();
        }
        return result;
    }

    @Override
    public Component findProperty(String name, boolean root) {
        switch (name) {
            case "R1":
                return new Component(this, name, 1, r1Init, r1);
            case "R2":
                return new Component(this, name, 1, r2Init, r2);
            case "R3":
                return new Component(this, name, 1, r3, r3Value);
            case "R4":
                return new Component(this, name, 1, r4, r4Value);
            case "R5":
                return new Component(this, name, 1, r5, r5Value);
            case "C1":
                return new Component(this, name, 4, c1, c1Value);
            case "C2":
                return new Component(this, name, 4, c2, c2Value);
            case "U1":
            case "U2":
                return new Component(this, name, 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
            default:
                return null;
        }
    }

    /**
     * Builds the list of component properties.
     */
    @Override
    public final ArrayList listProperties(boolean root) {
        var result = new ArrayList<>();
        result.add(new Component(this, "C1", 4, c1, c1Value));
        result.add(new Component(this, "C2", 4, c2, c2Value));
        result.add(new Component(this, "R1", 1, r1Init, r1));
        result.add(new Component(this, "R2", 1, r2Init, r2));
        result.add(new Component(this, "R3", 1, r3, r3Value));
        result.add(new Component(this, "R4", 1, r4, r4Value));
        result.add(new Component(this, "R5", 1, r5, r5Value));
        var gain = nominalGain();
        var gbw = percentOf(gain, computePeakQ(), getQ());
        var gbwString = UnitFormatter.formatHertz(gbw);
        result.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), gbwString));
        result.add(new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), gbwString));
        result.add(new Component(this, "G", -49, gainLabel(gain)));
        var fc = computePeakQ();
        result.add(new Component(this, "F", -49, TheApp.formatString(R.string.FltSchAllpassFreq2, UnitFormatter.formatHertz(fc), UnitFormatter.formatDegrees(0))));
        double[] values = quarticMagnitude(new double[]{freq}, getAlpha(), getProductTerm(), getDenomTerm());
        double delay = values[0];
        result.add(new Component(this, "D", -49, TheApp.formatString(R.string.FltSchDelay3,
                UnitFormatter.formatSeconds(delay),
                UnitFormatter.formatDegrees(-phaseDegrees(freq, delay)),
                UnitFormatter.formatHertz(freq)
        )));
        return result;
    }

    /**
     * Builds the list of specifications.
     */
    @Override
    public final ArrayList listElements(boolean root) {
        var result = new ArrayList<StringPair>();
        var gain = nominalGain();
        var fc = computePeakQ();
        var quality = getQ();
        result.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        result.add(new StringPair(TheApp.formatString(R.string.FltFreq1, UnitFormatter.formatDegrees(0)), UnitFormatter.formatHertz(fc)));
        double[] values = quarticMagnitude(new double[]{freq}, getAlpha(), getProductTerm(), getDenomTerm());
        double delay = values[0];
        result.add(new StringPair(TheApp.formatString(R.string.FltDelay1, UnitFormatter.formatHertz(freq)),
                String.format("%s / %s",
                        UnitFormatter.formatSeconds(delay),
                        UnitFormatter.formatDegrees(-phaseDegrees(freq, delay)))));
        result.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(quality)));
        result.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(percentOf(gain, fc, quality))));
        return result;
    }

    /**
     * Gets the nominal gain.
     *
     * @return The nominal gain.
     */
    @Override
    final double nominalGain() {
        // Gain is R5/R3 from the rounded values; r3Value must be positive or the result is
        // infinite or NaN.
        return r5Value / r3Value;
    }

    /**
     * Creates the schematic.
     *
     * @return The list of drawing elements.
     */
    @Override
    public final ArrayList listChildren(boolean root) {
        return createSchematic();
    }

    /**
     * Computes the component values.
     *
     * @param rValues      The available resistor values.
     * @param cValues      The available capacitor values.
     * @param inductValues The available inductor values.
     */
    @Override
    public final void computeAll(double[] rValues, double[] cValues, double[] inductValues) {
        // term is 1.1547005383966988 * delayScale / 3.459893446755165; it is the R2*C product
        // targeted by the design, so R2 follows as term divided by the chosen capacitance.
        double term = 1.1547005383966988 / (3.459893446755165 / delayScale);
        c2 = CircuitElement.defaultStep(freq);
        // Without both value series no preferred-value search is possible, so ideal values are
        // computed directly and rounding is left to sweepAll, which receives the same null arrays.
        if ((rValues == null) || (cValues == null)) {
            c1 = c2;
            r2Init = term / c1;
            // R2 is kept at 1.3333333333736261 times R1; the same ratio is used in the search
            // below and in setSweep, so changing it in one place breaks the others.
            r1Init = r2Init / 1.3333333333736261;
            r3 = 10000.0;
            r5 = r3 * gain;
            // R4 is one third of R3 here and in setSweep and simulate; keep these three in step.
            r4 = r3 * 0.33333333334340653;
            sweepAll(rValues, cValues, inductValues);
            return;
        }

        double[] buf1 = new double[2];
        double[] buf2 = new double[2];
        double minError1 = Double.MAX_VALUE;
        double minError2 = Double.MAX_VALUE;
        // The capacitor search walks down from the smallest series value at or above the default
        // step, trying each capacitance with the neighbouring series values around both ideal
        // resistors.
        var fIter = ESeries.ceilingIterator(c2, cValues);
        do {
            double f = fIter.current();
            double r2t = term / f;
            double r1t = r2t / 1.3333333333736261;
            // roundToNearestPair returns how many entries of the two-slot buffer it filled; the inner
            // loops decrement before reading, so the count must be at least one.
            int rt1 = ESeries.roundToNearestPair(r1t, rValues, buf1);
            int rt2 = ESeries.roundToNearestPair(r2t, rValues, buf2);
            do {
                rt1--;
                double r1 = buf1[rt1];
                int index = rt2;
                do {
                    index--;
                    double r2 = buf2[index];
                    // Errors are relative, so a 1% miss on R1 weighs the same as a 1% miss on R2
                    // regardless of their sizes.
                    double deltaR1 = buf1[rt1] / r1t - 1;
                    double deltaR2 = buf2[index] / r2t - 1;
                    double combinedError = Math.abs(deltaR1) + Math.abs(deltaR2);
                    // The test uses <=, so on a tie a later candidate, from a smaller capacitance,
                    // replaces an earlier one.
                    if (combinedError <= minError1) {
                        c2 = c1 = f;
                        c2Value = c1Value = f;
                        r1Init = r1t;
                        this.r1 = r1;
                        r2Init = r2t;
                        this.r2 = r2;
                        minError1 = combinedError;
                    }
                } while (index > 0);
            } while (rt1 > 0);
        } while (fIter.hasPrevious());

        double r3d = 10000.0;
        buf1 = new double[2];
        buf2 = new double[2];
        // The R3 search starts at the smallest series value at or above 10 kΩ and walks upward,
        // unlike the capacitor search.
        fIter = ESeries.ceilingIterator(r3d, rValues);
        do {
            double r3t = fIter.current();
            double r5t = r3t * gain;
            double r4t = r3t * 0.33333333334340653;
            int rt4 = ESeries.roundToNearestPair(r4t, rValues, buf1);
            int rt5 = ESeries.roundToNearestPair(r5t, rValues, buf2);
            do {
                rt4--;
                double r4 = buf1[rt4];
                int index = rt5;
                do {
                    index--;
                    double r5 = buf2[index];
                    double deltaR4 = buf1[rt4] / r4t - 1;
                    double deltaR5 = buf2[index] / r5t - 1;
                    double combinedError = Math.abs(deltaR4) + Math.abs(deltaR5);
                    // The strict comparison keeps the first candidate on a tie, unlike the <= used
                    // for R1 and R2.
                    if (combinedError >= minError2)
                        continue;
                    r3 = r3t;
                    r3Value = r3;
                    // r4 and r5 keep the ideal targets while r4Value and r5Value keep the chosen
                    // series values; findProperty reports both.
                    this.r4 = r4t;
                    r4Value = r4;
                    this.r5 = r5t;
                    r5Value = r5;
                    minError2 = combinedError;
                } while (index > 0);
            } while (rt4 > 0);
        } while (fIter.hasNext());
    }

    /**
     * Sets a property value; not supported by this circuit.
     *
     * @param name  The component name.
     * @param value The value.
     */
    @Override
    public final void setValue(String name, double value) throws CalcException {
        throw new CalcException();
    }

    /**
     * Calculates the natural frequency in hertz.
     *
     * @return The natural frequency.
     */
    @Override
    final double computePeakQ() {
        double h = getProductTerm();
        // Natural frequency is 1/(2*pi*sqrt(R1*R2*C1*C2)); for example R1 = R2 = 10 kΩ and C1 = C2
        // = 10 nF give about 1.59 kHz.
        return 1 / (Math.sqrt(h) * 2 * Math.PI);
    }

    /**
     * Sets a property value to the component sweep elements.
     *
     * @param property     The property name.
     * @param value        The value.
     * @param rValues      The available R values.
     * @param cValues      The available C values.
     * @param inductValues The available L values.
     */
    @Override
    public void setSweep(String property, double value, double[] rValues, double[] cValues, double[] inductValues) throws CalcException {
        // Zero or negative values are rejected before any field changes, so a failed call leaves
        // the design untouched.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }
        // term is 3.459893446755165 / delayScale; R2 is then 1.1547005383966988 / (term * C),
        // matching computeAll.
        double term = 3.459893446755165 / delayScale;
        switch (property) {
            case "C1", "C2" -> {
                c1 = c2 = value;
                c2Value = c1Value = value;
                r2Init = 1.1547005383966988 / (term * value);
                // R1 is derived from the rounded R2, not from the ideal one, so its target follows
                // the part actually used.
                r2 = ESeries.roundToNearest(r2Init, rValues);
                r1Init = r2 / 1.3333333333736261;
                r1 = ESeries.roundToNearest(r1Init, rValues);
            }
            case "R1" -> {
                r1Init = r1 = value;
                r2 = r2Init = value * 1.3333333333736261;
                r2 = ESeries.roundToNearest(r2Init, rValues);
                c1 = c2 = 1.1547005383966988 / (term * r2);
                // The capacitor target is derived from the rounded R2, and both capacitors always
                // stay equal.
                c2Value = c1Value = ESeries.roundToNearest(c1, cValues);
            }
            case "R2" -> {
                r2Init = r2 = value;
                r1 = r1Init = value / 1.3333333333736261;
                r1 = ESeries.roundToNearest(r1Init, rValues);
                c1 = c2 = 1.1547005383966988 / (term * r2);
                c2Value = c1Value = ESeries.roundToNearest(c1, cValues);
            }
            case "R3" -> {
                r3 = r3Value = value;
                r5 = r3 * gain;
                r4 = r3 * 0.33333333334340653;
                r4Value = ESeries.roundToNearest(r4, rValues);
                r5Value = ESeries.roundToNearest(r5, rValues);
            }
            case "R4" -> {
                r4 = r4Value = value;
                r3 = value / 0.33333333334340653;
                r3Value = ESeries.roundToNearest(r3, rValues);
                // R5 is scaled from the rounded R3 so the gain ratio holds for the parts actually
                // fitted.
                r5 = r3Value * gain;
                r5Value = ESeries.roundToNearest(r5, rValues);
            }
            case "R5" -> {
                r5 = r5Value = value;
                // gain comes from loadProperties; the input range keeps it at or above 0.001, so
                // the division is defined.
                r3 = value / gain;
                r3Value = ESeries.roundToNearest(r3, rValues);
                r4 = r3Value * 0.33333333334340653;
                r4Value = ESeries.roundToNearest(r4, rValues);
            }
            default -> {
            }
        }
    }

    /**
     * Sets the component sweep elements.
     *
     * @param rValues      The available R values.
     * @param cValues      The available C values.
     * @param inductValues The available L values.
     */
    @Override
    public final void sweepAll(double[] rValues, double[] cValues, double[] inductValues) {
        c1Value = ESeries.roundToNearest(c1, cValues);
        c2Value = ESeries.roundToNearest(c2, cValues);
        r1 = ESeries.roundToNearest(r1Init, rValues);
        r2 = ESeries.roundToNearest(r2Init, rValues);
        r3Value = ESeries.roundToNearest(r3, rValues);
        r4Value = ESeries.roundToNearest(r4, rValues);
        r5Value = ESeries.roundToNearest(r5, rValues);
    }

    /**
     * Loads the input properties.
     *
     * @param op The circuit properties.
     */
    @Override
    public void loadProperties(ParamMap op) throws CalcException {
        gain = op.getDouble("Gain");
        freq = op.getDouble("Freq");
        // The entered delay is in microseconds; for example 17.5 becomes 1.75e-5 s.
        delayScale = op.getDouble("D") * 1e-6;
        // The delay limit is 1.121 / (2*pi*freq); at 1000 Hz it is about 178 µs, and an equal or
        // larger delay is rejected.
        double maxDelayScale = 1.121 / (freq * 6.283185307179586);
        if (delayScale >= maxDelayScale) {
            throw new CalcException(TheApp.formatString(R.string.FltExDelayTooHigh1, UnitFormatter.formatSeconds(maxDelayScale)));
        }
    }

    /**
     * Gets the tuning choices.
     *
     * @return The list of choices.
     */
    @Override
    public final Choice[] getOutputs() {
        return new Choice[]{
                new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2,
                        UnitFormatter.formatScientific(gain), UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gain))),
                        "R3", UnitFormatter.formatResistance(r3Value), OhmUnit.values(),
                        new String[]{"R3", "R5", TheApp.loadString(R.string.TuneHdrDev)})
        };
    }

    /**
     * Runs a property sweep.
     *
     * @param id           The identifier of the choice.
     * @param value        The component value.
     * @param rValues      The set of target resistor values.
     * @param cValues      The set of target capacitor values.
     * @param inductValues The set of target inductor values.
     * @param cb           The sweep listener.
     */
    @Override
    public final void runSweep(int id, double value, double[] rValues, double[] cValues, double[] inductValues, Listener cb) {
        if (id == R.string.TuneLblGain) {
            // The sweep covers one decade of resistance, from the given value to ten times it.
            CircuitElement.reportSweep(cb, gain, value, value * 10.0, UnitFormatter::formatResistance, rValues);
        }
    }

    /**
     * Builds the list of complex response factors.
     *
     * @param id The identifier of the graph series.
     * @param hz The set of test frequencies.
     */
    @Override
    public final Complex[] getComplexResponses(int id, double[] hz) {
        // The gain is negated, giving the inverting sign used in the response and step curves.
        double K = -nominalGain();
        double term1 = getProductTerm();
        double term2 = getDenomTerm();
        return lowPassComplexResponse(hz, K, getAlpha(), term1, term2);
    }

    /**
     * Builds a list of sampled output curves.
     *
     * @param id The identifier of the graph series.
     * @param t0 The start time.
     * @param tn The end time.
     * @param n  The number of samples.
     * @return The sample values.
     */
    @Override
    public final MutableValue[] getSamples(int id, double t0, double tn, int n) {
        double K = -nominalGain();
        double term1 = getProductTerm();
        double term2 = getDenomTerm();
        return dampedSinePoints(t0, tn, n, K, getAlpha(), term1, term2);
    }

    /**
     * Calculates the response values at the given frequencies.
     *
     * @param id The identifier of the graph series.
     * @param hz The set of test frequencies.
     * @return The set of values.
     */
    @Override
    public final double[] getMagnitudes(int id, double[] hz) {
        double term1 = getProductTerm();
        double term2 = getDenomTerm();
        return quarticMagnitude(hz, getAlpha(), term1, term2);
    }
}
