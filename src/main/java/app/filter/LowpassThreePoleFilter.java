/*
 * Designs, reports, tunes and simulates a third-order lowpass filter. It has a first-order part
 * set by R1, R2 and C1 and a second-order part set by R3, R4, C2 and C3, with an optional load RL.
 * loadProperties turns the user's gain, frequency, response type and ripple into the first part's
 * cutoff and into the second part's Q and frequency scale. computeAll then picks values for all
 * seven parts, while setValue and setSweep change one part and re-derive the rest. The formulas
 * behind Q, frequencies and responses read only the chosen values in shared fields, so
 * loadProperties must run before computeAll or setSweep.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Each part has a target field, the value the design formulas ask for, and a chosen field, the
 * value after rounding to the supplied series or as entered. cutoffF1 holds the first part's
 * cutoff in Hz, set by loadProperties.
 */
final class LowpassThreePoleFilter extends FilterStage implements Solver, Simulation
{
    /**
     * One R1/R2, R3, C1 combination found by the search in computeAll, kept so that R4, C2 and C3
     * can be fitted to it afterwards. r1 stands for both R1 and R2, which the search sets equal.
     */
    private static final class Candidate
    {
        /**
         * r3Target and c1Target are the unrounded values the gain and cutoff formulas gave; r3 and
         * c1 are their rounded series neighbours.
         */
        public final double r3Target, r3, r1, c1Target, c1;

        private Candidate(double r3Target, double r3, double r1, double c1Target, double c1)
        {
            this.r3Target = r3Target;
            this.r3 = r3;
            this.r1 = r1;
            this.c1Target = c1Target;
            this.c1 = c1;
        }
    }

    //----------------------------------------------------------------------------------------------

    private double cutoffF1 = 0.0;
    /**
     * User corner frequency in Hz. Multiplied by cutoffScale it gives the second part's natural
     * frequency, and fitComponents scores its frequency error against it.
     */
    private double cornerFreq = 0.0;
    /**
     * Target Q of the second-order part, taken from the second pole of the chosen response.
     */
    private double q = 0.0;
    /**
     * Target gain as a plain ratio. nominalGain is R3/(R1 + R2), so R3 is sized as 2·gain·R1 when
     * R1 = R2.
     */
    private double gain = 0.0;
    private double cutoffScale = 0.0;
    /**
     * Every formula tests loadRes > 0.0, so zero or a negative value means no load.
     */
    private double loadRes = -1.0;       //external load resistance (Ohms); -1 if none

    /**
     * -1 marks a target not yet computed.
     */
    private double r1Target = -1.0;
    private double r2Target = -1.0;
    private double r3Target = -1.0;
    private double r4Target = -1.0;

    private double c1Target = -1.0;
    private double c2Target = -1.0;
    private double c3Target = -1.0;

    /**
     * Chosen values; Q, frequency and response methods compute from these.
     */
    private double r1 = -1.0;
    private double r2 = -1.0;
    private double r3 = -1.0;
    private double r4 = -1.0;

    private double c1 = -1.0;
    private double c2 = -1.0;
    private double c3 = -1.0;

    //----------------------------------------------------------------------------------------------

    LowpassThreePoleFilter(int subType)
    {
        super(FilterType2.LowpassThreePoleInTheLoop, subType);

        // The keys Gain, Freq, T, RdB and Z are the ones loadProperties reads back.
        final AbstractMap propSet = getPropertySet();

        propSet.put("Gain", new Message(3,
          R.string.FltInGain, "1", 0.001, 1_000.0));
        propSet.put("GainDb", new Message(3,
          R.string.FltInGainDb, "0", -60.0, 60.0));
        propSet.put("Freq", new Message(3,
          R.string.FltInCornerFreq, "1000", 1.0, 1_000_000_000.0));
        propSet.put("T", new Message(5,
          R.string.ImpMatchInType, FilterResponse.Butterworth, FilterResponse.values()));
        propSet.put("RdB", new Message(3,
          R.string.FltInRipple, "1", 0.001, 3.0));
        propSet.put("Z", new Message(3,
          R.string.FltInLoad, "", 1.0, 1_000_000.0));
    }

    /**
     Selects R4, C2 and C3 from the available values so that Q and f_c of the second order section
     match the targets as closely as possible.

     @param w0
        The angular corner frequency (rad/s) of the second order section.

     @param resistanceValues
        All available resistance values, ordered from smallest to largest; or {@code null}.

     @param capacitanceValues
        All available capacitance values, ordered from smallest to largest; or {@code null}.

     @return
        The fitness of the result (smaller is better).
     */
    private double fitComponents(double w0,
      double[] resistanceValues, double[] capacitanceValues)
    {
        // a = 1/(Q·w0) is the value C2·(R3 + R4 + R3·R4/RL) must equal, and b = 1/w0² is the value
        // R3·R4·C2·C3 must equal; qFactor and computePeakQ invert these same expressions. R3 stays
        // fixed during the search.
        final double a = 1.0 / (q * w0), b = 1.0 / (w0 * w0),
          r4Min = r3 / 200.0;

        // The iterator starts from R3/10 and the loop steps downward with previous() until R4 is
        // no longer above r4Min. For R3 = 10 kΩ, R4 therefore runs from about 1 kΩ down to the
        // last series value above 50 Ω.
        ESeries.ValueIterator it = ESeries.ceilingIterator(r3 / 10.0, resistanceValues);

        double bestFitness = Double.MAX_VALUE;
        double r4Value;

        do
        {
            r4Value = it.previous();
            double r34 = r3 + r4Value;       //r3 + r4 is used very often, compute it once

            // The load adds R3·R4/RL to the sum, the same expression feedbackSum uses.
            if (loadRes > 0.0)
                r34 += (r3 * r4Value) / loadRes;
            // C2 and C3 are solved exactly from a and b for this R4 and then rounded separately,
            // so the pair no longer meets Q and f exactly; the following lines measure how far off
            // they land.
            double c2Value = a / r34;
            double c3Value = b / (r3 * r4Value * c2Value);   //initial value for c3

            double c2r = ESeries.roundToNearest(c2Value, capacitanceValues);
            double c3r = ESeries.roundToNearest(c3Value, capacitanceValues);

            //Now use the rounded C2, C3 with R3, R4 to find Q and F.

            final double root = Math.sqrt(r3 * r4Value * c3r * c2r);
            // Fitness adds the relative frequency error and the relative Q error, so 0 means both
            // targets are met. The frequency is scaled by q3dBFactor of the achieved Q and then
            // compared with cornerFreq.
            double qr = root / (r34 * c2r),
              fr = 1.0 / (root * 2 * Math.PI),
              fitness = Math.abs(fr * q3dBFactor(qr) / cornerFreq - 1.0) +
              Math.abs(qr / q - 1.0);

            // With <= a later, smaller R4 replaces an earlier one of equal fitness. The fields are
            // written as side effects, so after the loop they hold the best R4, C2 and C3, and
            // computeAll copies them out before its next call overwrites them.
            if (fitness <= bestFitness)
            {
                c2Target = c2Value;
                c3Target = c3Value;
                c2 = c2r;
                c3 = c3r;

                r4Target = r4Value;
                r4 = r4Value;

                bestFitness = fitness;
            }
        }
        while (r4Value > r4Min);

        return bestFitness;
    }

    /**
     * Builds the fixed drawing of the circuit: the op-amp, four resistors, the load symbol, three
     * capacitors, grounds, wires and junction dots, in drawing coordinates. The text labels carry
     * the same names G, F, Q and F3 as the entries listProperties produces.
     */
    static ArrayList buildSchematic()
    {
        final ArrayList shapes = new ArrayList();

        shapes.add(
          new CompositeShape(300.0f, 125.0f, Shape.opAmp, "U1",
            50.0f, -100.0f, 50.0f, -120.0f));

        shapes.add(new CompositeShape(75.0f, 150.0f, Shape.resistorHorizontal, "R1",
          0.0f, 20.0f, 0.0f, -35.0f));
        shapes.add(new CompositeShape(175.0f, 150.0f, Shape.resistorHorizontal, "R2",
          0.0f, 20.0f, 0.0f, -35.0f));
        shapes.add(new CompositeShape(475.0f, 150.0f, Shape.resistorHorizontal, "R3",
          -20.0f, 20.0f, 20.0f, 20.0f));
        shapes.add(new CompositeShape(475.0f, 75.0f, Shape.resistorHorizontal, "R4",
          0.0f, 40.0f, 0.0f, 20.0f));

        shapes.add(new CompositeShape(600.0f, 75.0f, Shape.impedanceSymbol, "RL",
          20.0f, -20.0f, 20.0f, -40.0f));

        shapes.add(new CompositeShape(150.0f, 50.0f, Shape.capacitorHorizontal, "C1",
          -60.0f, -10.0f, -30.0f, -40.0f, 1));
        shapes.add(new CompositeShape(450.0f, 125.0f, Shape.capacitorHorizontal, "C2",
          -60.0f, 0.0f, -30.0f, -20.0f, 1));
        shapes.add(new CompositeShape(550.0f, 50.0f, Shape.capacitorHorizontal, "C3",
          -60.0f, -20.0f, -50.0f, -40.0f, 2));

        shapes.add(new CompositeShape(150.0f, 0.0f, Shape.ground));
        shapes.add(new CompositeShape(250.0f, 0.0f, Shape.ground));
        shapes.add(new CompositeShape(550.0f, 0.0f, Shape.ground));
        shapes.add(new CompositeShape(600.0f, 0.0f, Shape.ground));

        // These wires run the input to R1, the path to the op-amp's - terminal, and the output
        // over to the load.
        shapes.add(new Line(new float[] {0.0f, 50.0f}, new float[] {150.0f, 150.0f}));  //input
        shapes.add(new Line(
          new float[] {150.0f, 150.0f}, new float[] {75.0f, 150.0f}));
        shapes.add(new Line(new float[] {250.0f, 250.0f, 450.0f},
          new float[] {100.0f, 150.0f, 150.0f}));           //- terminal
        shapes.add(new Line(
          new float[] {250.0f, 250.0f}, new float[] {50.0f, 0.0f}));
        shapes.add(new Line(new float[] {550.0f, 550.0f, 600.0f, 600.0f},
          new float[] {75.0f, 150.0f, 150.0f, 100.0f}));         //output

        shapes.add(new Junction(150.0f, 150.0f));
        shapes.add(new Junction(250.0f, 150.0f));
        shapes.add(new Junction(450.0f, 75.0f));
        shapes.add(new Junction(450.0f, 150.0f));
        shapes.add(new Junction(550.0f, 75.0f));
        shapes.add(new Junction(550.0f, 150.0f));

        shapes.add(new TextLabel("G", 150.0f, -75.0f));
        shapes.add(new TextLabel("F", 150.0f, -100.0f));
        shapes.add(new TextLabel("Q", 150.0f, -125.0f));
        shapes.add(new TextLabel("F3", 150.0f, -150.0f));

        return shapes;
    }

    /**
     Computes f_c (Hz) of the 1st order section (R1, R2, C1).

     @return
        f_c(Hz).
     */
    private double cutoffFreq1()
    {
        // parallelR already includes C1, so rp is a time constant in seconds. For R1 = R2 = 10 kΩ
        // and C1 = 10 nF, rp = 5e-5 s and the cutoff is about 3183 Hz.
        final double rp = parallelR();
        return 1.0 / (2 * Math.PI * rp);
    }

    /**
     Computes the minimum GBW (Hz) required of the opamp.

     @return
        GBW (Hz).
     */
    private double gainBandwidth()
    {
        // Passes three values to the inherited percentOf: the gain, the second part's natural
        // frequency in Hz from computePeakQ, and its Q. listProperties and listElements pass the
        // same three for their GBW rows.
        return percentOf(nominalGain(), computePeakQ(), qFactor());
    }

    /**
     Computes Q factor.

     @return
        Q factor.
     */
    private double qFactor()
    {
        // sqrt(R3·R4·C2·C3) is 1/w0 and feedbackSum is 1/(Q·w0), so their ratio is Q.
        return Math.sqrt(capProduct()) / feedbackSum();
    }

    //----------------------------------------------------------------------------------------------

    private double sumOf(double x, double y)
    {
        // sumOf, combine and product build the three denominator coefficients of the whole filter.
        // Let τ1 = parallelR(), F = feedbackSum() and P = capProduct(). Multiplying (1 + s·τ1) by
        // (1 + s·F + s²·P) gives τ1 + F for s, τ1·F + P for s² and τ1·P for s³.
        return x + y;
    }

    /**
     * Returns C1 times R1 in parallel with R2, a time constant in seconds. Both cutoffFreq1 and
     * the response coefficients use it as τ1.
     */
    private double parallelR()
    {
        return c1 * ((r1 * r2) / (r1 + r2));
    }

    /**
     * Callers pass τ1, feedbackSum and capProduct in that order, so the result is the s²
     * coefficient τ1·F + P.
     */
    private double combine(double capProduct, double feedSum, double rProduct)
    {
        return capProduct * feedSum + rProduct;
    }

    /**
     Computes the feedback sum.

     @return
        The feedback sum.
     */
    private double feedbackSum()
    {
        // For R3 = 10 kΩ, R4 = 1 kΩ and RL = 1 kΩ, f = 11 kΩ + 10 kΩ = 21 kΩ before the
        // multiplication by C2. A loadRes of -1 skips the load term.
        double f = r3 + r4;
        if (loadRes > 0.0)
            f += (r3 * r4) / loadRes;
        return c2 * f;
    }

    //----------------------------------------------------------------------------------------------

    private double capProduct()
    {
        // Equals 1/w0² of the second part; computePeakQ and qFactor take its square root.
        return r3 * r4 * c2 * c3;
    }

    /**
     * Callers pass τ1 and capProduct, giving the s³ coefficient.
     */
    private double product(double x, double y)
    {
        return x * y;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final void simulate(int id, String[] inputs,
    double[] resistanceValues, double[] capacitanceValues, double[] inductanceValues)
      throws CalcException
    {
        // Applies one tuning step, picked by a Choice id from getOutputs. The gain step sets R1 =
        // R2 and R3 from the two inputs and then refits R4, C2 and C3. The Q/F step sets R4 and
        // lets setSweep recompute C2 and C3. Parse failures become CalcException, and any other id
        // does nothing.
        double resistance, r4Value;

        switch (id)
        {
        // inputs[0] is R1 = R2 and inputs[1] is R3, matching the "R1,R2" and "R3" columns of the
        // gain Choice.
        case R.string.TuneLblGain:
        {
            try
            {
                resistance = UnitFormatter.parseValue(inputs[0]);

                r1Target = r2Target = r1 = r2 = resistance;
                r3 = r3Target = UnitFormatter.parseValue(inputs[1]);

                double omega = 2 * Math.PI * cornerFreq * cutoffScale;
                // Only R4, C2 and C3 are refit here, using cornerFreq scaled by cutoffScale. C1 is
                // left unchanged.
                fitComponents(omega, resistanceValues, capacitanceValues);
            }
            catch (NumberFormatException e)
            {
                throw new CalcException(e.getMessage());
            }
            break;
        }

        case R.string.TuneLblQF:
        {
            try
            {
                r4Value = UnitFormatter.parseValue(inputs[0]);

                // For "R4", setSweep keeps R3 and recomputes C2 from a and C3 from b, rounding
                // both to the capacitance series.
                setSweep("R4", r4Value, resistanceValues, capacitanceValues, inductanceValues);
            }
            catch (NumberFormatException e)
            {
                throw new CalcException(e.getMessage());
            }
            break;
        }

        default:
            break;
        }
    }

    @Override
    public final Simulation.Sweep getCircuit()
    {
        // Builds the netlist for the gain sweep, with node 1 as ground. The source sits between
        // nodes 1 and 2, and R1 and R2 run in series through node 3 to node 4, with C1 from node 3
        // to ground. R3 runs from node 4 to the output node 6, C2 from 4 to 5 and R4 from 5 to 6,
        // while C3 and RL go from the output to ground. The voltmeter reads node 6 against ground.
        final ArrayList elements = new ArrayList();

        elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        elements.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 3));
        elements.add(Resistor2.create(r2).setNode(0, 3).setNode(1, 4));
        elements.add(Resistor2.create(r3).setNode(0, 4).setNode(1, 6));
        elements.add(Resistor2.create(r4).setNode(0, 5).setNode(1, 6));

        elements.add(Resistor.ofResistance(loadRes).setNode(0, 1).setNode(1, 6));

        elements.add(Capacitor.create(c1).setNode(0, 1).setNode(1, 3));
        elements.add(Capacitor.create(c2).setNode(0, 4).setNode(1, 5));
        elements.add(Capacitor.create(c3).setNode(0, 1).setNode(1, 6));

        // The op-amp joins nodes 4, 1 and 5 and is modelled with the minimum gain-bandwidth that
        // gainBandwidth computes.
        elements.add(new OpAmp(gainBandwidth()).setNode(2, 5).setNode(1, 1).setNode(0, 4));
        elements.add(new Ground().setNode(0, 1));

        elements.add(new Voltmeter().setNode(0, 1).setNode(1, 6));

        return Simulation.Sweep.createGainSweep(elements, getNominalValue());
    }

    @Override
    public final double[] getPhases(double[] xValues)
    {
        // With x = 2π·f·C1·R2, each entry is abs() of Complex(R1 + R2, R1·x) after divide(1.0, x);
        // the array holds these abs() values.
        final double rp = r1 + r2;
        final double rc = c1 * r2;
        final int count = xValues.length;
        final double[] phases = new double[count];

        for (int i = 0; i < count; ++i)
        {
            final double phase = xValues[i] * 2 * Math.PI * rc;

            final Complex impedance = new Complex(rp, r1 * phase).divide(1.0, phase);

            phases[i] = impedance.abs();
        }

        return phases;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final Component findProperty(String name, boolean hasLoadDevice)
    {
        // Looks a part up by its schematic name and returns its target and chosen values, while U1
        // carries the minimum-GBW text instead. RL is returned only when hasLoadDevice is true,
        // and any other name gives null.
        switch (name)
        {
        case "U1":
        {
            final String text = TheApp.loadString(R.string.LblOA);
            final double f = gainBandwidth();
            return new Component(this, name, 47, text)
              .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(f));
        }

        case "R1":
            return new Component(this, name, 1, r1Target, r1);
        case "R2":
            return new Component(this, name, 1, r2Target, r2);
        case "R3":
            return new Component(this, name, 1, r3Target, r3);
        case "R4":
            return new Component(this, name, 1, r4Target, r4);
        case "C1":
            return new Component(this, name, 4, c1Target, c1);
        case "C2":
            return new Component(this, name, 4, c2Target, c2);
        case "C3":
            return new Component(this, name, 4, c3Target, c3);

        case "RL":
        {
            if (hasLoadDevice)
            {
                return new Component(this, name, 1, loadRes, loadRes);
            }
            else
            {
                return null;
            }
        }
        }

        return null;
    }

    @Override
    public final ArrayList listProperties(boolean hasLoadDevice)
    {
        // Lists every part, then the analysis entries named G, F, Q and F3. Two entries share the
        // name "Q": one from qLabel, and one showing 0.5 beside the computed Q.
        ArrayList properties = new ArrayList();

        properties.add(new Component(this, "C1", 4, c1Target, c1));
        properties.add(new Component(this, "C2", 4, c2Target, c2));
        properties.add(new Component(this, "C3", 4, c3Target, c3));

        properties.add(new Component(this, "R1", 1, r1Target, r1));
        properties.add(new Component(this, "R2", 1, r2Target, r2));
        properties.add(new Component(this, "R3", 1, r3Target, r3));
        properties.add(new Component(this, "R4", 1, r4Target, r4));

        properties.add(new Component(this, "RL", 1, loadRes, loadRes));

        // Gain, Q and the second part's frequency are computed once here and reused for the GBW, F
        // and Q entries.
        final double gain = nominalGain(),
          qf = qFactor(),
          peakQ = computePeakQ();

        final String text = TheApp.loadString(R.string.LblOA);

        properties.add(new Component(this, "U1", 47, text)
          .addDetail(TheApp.loadString(R.string.ICMinGBW),
          UnitFormatter.formatHertz(percentOf(gain, peakQ, qf))));

        String text2 = gainLabel(gain);
        properties.add(new Component(this, "G", -49, text2));

        text2 = TheApp.formatString(R.string.FltSchCutoffFreq2,
          UnitFormatter.formatHertz(cutoffFreq1()), UnitFormatter.formatHertz(peakQ));

        properties.add(new Component(this, "F", -49, text2));

        text2 = qLabel(qf);

        properties.add(new Component(this,
          "Q", -49, text2));

        text2 = TheApp.formatString(
          R.string.FltSchQ2, "0.5", UnitFormatter.formatScientific(qf));
        properties.add(new Component(this,
          "Q", -49, text2));

        // F3 passes the three denominator coefficients described at sumOf, in ascending powers of
        // s.
        final double rp = parallelR();
        final double rc = feedbackSum();
        final double cp = capProduct();

        final double i = integratedOscillation(
          sumOf(rp, rc),
          combine(rp, rc, cp),
          product(rp, cp));

        text2 = TheApp.formatString(R.string.FltSchFreq3dB1, UnitFormatter.formatHertz(i));

        properties.add(new Component(this, "F3", -49, text2));

        return properties;
    }

    /**
     * Fixed arrays, independent of the component values.
     */
    @Override
    public final float[][] getPoints()
    {
        return new float[][] {{1.0f, 1.0f}, {1.0f}, {1.0f}, {1.0f}, {1.0f}};
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final ArrayList listElements(boolean hasLoadDevice)
    {
        // Builds the summary rows: the gain as a ratio and in dB, the first part's cutoff, the
        // second part's frequency and Q, the -3 dB frequency of the full third-order denominator,
        // and the op-amp GBW. Row "2" shows computePeakQ, which is a frequency in Hz.
        final ArrayList elements = new ArrayList();
        final double gain = nominalGain();
        final double peakQ = computePeakQ();
        final double qf = qFactor();

        elements.add(new StringPair(TheApp.loadString(R.string.SchGain),
          TheApp.formatString(R.string.SchGain2,
          UnitFormatter.formatScientific(gain),
          UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));

        elements.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "1"),
          UnitFormatter.formatHertz(cutoffFreq1())));

        elements.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "2"),
          UnitFormatter.formatHertz(peakQ)));

        elements.add(new StringPair(TheApp.loadString(R.string.FltQ),
          UnitFormatter.formatScientific(qf)));

        final double rp = parallelR();
        final double rc = feedbackSum();
        final double cp = capProduct();

        final double fx = integratedOscillation(
          sumOf(rp, rc),
          combine(rp, rc, cp),
          product(rp, cp));

        elements.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB),
          UnitFormatter.formatHertz(fx)));

        final double gbw = percentOf(gain, peakQ, qf);

        elements.add(new StringPair(TheApp.loadString(R.string.FltGBW),
          UnitFormatter.formatHertz(gbw)));

        return elements;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    final double nominalGain()
    {
        // R1 = R2 = 10 kΩ with R3 = 20 kΩ gives 20k/20k = 1. getComplexResponses and getSamples
        // pass this value negated.
        return r3 / (r1 + r2);
    }

    @Override
    public final ArrayList listChildren(boolean hasLoadDevice)
    {
        // A new list is built on each call.
        return buildSchematic();
    }

    @Override
    public final void computeAll(
    double[] resistanceValues, double[] capacitanceValues, double[] inductanceValues)
    {
        // c1Factor gives C1 from R1 = R2 = r. Since R1 ∥ R2 = r/2, f1 = 1/(2π·(r/2)·C1) =
        // 1/(π·r·C1). With f1 = 1 kHz and r = 10 kΩ, C1 ≈ 31.8 nF.
        final double w0 = 2 * Math.PI * cornerFreq * cutoffScale,
          c1Factor = 1.0 / (cutoffF1 * Math.PI);

        if (resistanceValues != null && capacitanceValues != null)
        {
            //Collect the R1/R2, R3, C1 combinations that come closest to the gain and f_c targets,
            //then fit R4, C2, C3 for each of them and keep the best one.

            final ArrayList<Candidate> candidates = new ArrayList<>(2);
            final double[] r3Values = new double[2];
            final double[] c1Values = new double[2];
            // R1 = R2 is tried for every series value from 1 kΩ to the end of the series.
            final ESeries.ValueIterator it = ESeries.ceilingIterator(1000.0, resistanceValues);

            double bestFitness = Double.MAX_VALUE;
            double bestDeviation = Double.MAX_VALUE;

            do
            {
                final double r12 = it.current();
                final double r12Sum = r12 + r12;
                // R3 = gain·(R1 + R2) keeps nominalGain on target; gain 2 with R1 = R2 = 4.7 kΩ
                // asks for R3 = 18.8 kΩ.
                final double r3Value = gain * r12Sum;
                // roundToNearestPair fills at most two neighbours and returns their count. The
                // countdown loops below assume the count is at least one.
                int r3Count = ESeries.roundToNearestPair(r3Value, resistanceValues, r3Values);

                do
                {
                    // Decrementing first makes the index run from count - 1 down to 0, visiting
                    // each returned neighbour.
                    r3Count--;
                    final double r3Rounded = r3Values[r3Count];
                    final double c1Value = c1Factor / r12;
                    int c1Count = ESeries.roundToNearestPair(c1Value, capacitanceValues, c1Values);

                    do
                    {
                        c1Count--;
                        final double c1Rounded = c1Values[c1Count];
                        // Deviation sums the relative errors of the gain and of C1. A tie with the
                        // best so far is appended, and a strictly smaller value clears the list,
                        // so candidates holds only the equally best combinations.
                        final double deviation = Math.abs(r3Rounded / (gain * r12Sum) - 1.0) +
                          Math.abs(c1Value / c1Rounded - 1.0);

                        if (deviation <= bestDeviation)
                        {
                            if (deviation < bestDeviation)
                                candidates.clear();
                            candidates.add(new Candidate(r3Value, r3Rounded, r12, c1Value, c1Rounded));
                            bestDeviation = deviation;
                        }
                    }
                    while (c1Count > 0);
                }
                while (r3Count > 0);
            }
            while (it.hasNext());

            // fitComponents writes R4, C2 and C3 into the fields for each candidate, so the best
            // set is copied into these locals before the next call overwrites them.
            double c2TargetBest = 0.0;
            double c3TargetBest = 0.0;
            double c1TargetBest = 0.0;
            double c1Best = 0.0;
            double c2Best = 0.0;
            double c3Best = 0.0;
            double r12Best = 0.0;
            double r3TargetBest = 0.0;
            double r3Best = 0.0;
            double r4TargetBest = 0.0;
            double r4Best = 0.0;

            for (Candidate candidate : candidates)
            {
                r3Target = candidate.r3Target;
                r3 = candidate.r3;
                final double fitness = fitComponents(w0, resistanceValues, capacitanceValues);

                // Strict < keeps the first of several equally fit candidates.
                if (fitness < bestFitness)
                {
                    c1TargetBest = candidate.c1Target;
                    c1Best = candidate.c1;
                    c2TargetBest = c2Target;
                    c3TargetBest = c3Target;
                    c2Best = c2;
                    c3Best = c3;
                    r12Best = candidate.r1;
                    r3TargetBest = r3Target;
                    r3Best = r3;
                    r4TargetBest = r4Target;
                    r4Best = r4;
                    bestFitness = fitness;
                }
            }

            // Commits the winner; R1 and R2 both take the candidate's shared value.
            c1Target = c1TargetBest;
            c2Target = c2TargetBest;
            c3Target = c3TargetBest;
            c1 = c1Best;
            c2 = c2Best;
            c3 = c3Best;
            r1Target = r12Best;
            r2Target = r12Best;
            r1 = r12Best;
            r2 = r12Best;
            r3Target = r3TargetBest;
            r3 = r3Best;
            r4Target = r4TargetBest;
            r4 = r4Best;
            return;
        }

        //No value series: compute the ideal values directly.

        final double a = 1.0 / (q * w0),
          b = 1.0 / (w0 * w0);

        // C2 is chosen first from cornerFreq through CircuitElement.defaultStep, and R4 and R3 are
        // then solved around it with R3 = 10·R4.
        c2Target = CircuitElement.defaultStep(cornerFreq);

        if (loadRes > 0.0)
        {
            final double wc2 = w0 * c2Target;
            // Putting R3 = 10·R4 into a = C2·(R3 + R4 + R3·R4/RL) gives 10·C2/RL·R4² + 11·C2·R4 -
            // a = 0. This is its positive root, with w0 factored into both numerator and
            // denominator.
            r4Target =
              (Math.sqrt((c2Target * 121.0 * loadRes + 40.0 * a) * loadRes * w0 * wc2) -
              11.0 * wc2 * loadRes) /
              (wc2 * 20.0);
            // Solves a = C2·(R3 + R4 + R3·R4/RL) for R3 with R4 fixed, which yields 10·R4 by
            // construction.
            r3Target = (a - r4Target * c2Target) * loadRes / ((loadRes + r4Target) * c2Target);
        }
        else
        {
            // With no load, R4 = R3/10: a = C2·(R3 + R4) = C2·11·R4, so R4 = a/(11·C2) and R3 =
            // a/C2 - R4.
            r4Target = a / (11.0 * c2Target);
            r3Target = a / c2Target - r4Target;
        }
        c3Target = b / (r4Target * r3Target * c2Target);   //initial value for c3

        // R1 = R2 = R3/(2·gain), so nominalGain equals gain.
        r2Target = r3Target / (gain + gain);
        r1Target = r2Target;

        c1Target = c1Factor / r2Target;

        // sweepAll rounds each target using the series arrays passed here, at least one of which
        // is null on this path.
        sweepAll(resistanceValues, capacitanceValues, inductanceValues);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final void setValue(String name, double value)
      throws CalcException
    {
        // Stores the entered value as both target and chosen value without re-deriving any other
        // part. Values of zero or below are rejected for every part except RL. RL rejects only
        // exactly zero, and a negative RL then counts as no load. Unknown names are ignored.
        if (!name.equals("RL") && value <= 0.0)
        {
            throw new CalcException(
              TheApp.formatString(R.string.SchExInvalidVal1, name));
        }

        switch (name)
        {
        case "R1":
            r1Target = r1 = value;
            break;
        case "R2":
            r2Target = r2 = value;
            break;
        case "R3":
            r3Target = r3 = value;
            break;
        case "R4":
            r4Target = r4 = value;
            break;

        case "C1":
            c1Target = c1 = value;
            break;
        case "C2":
            c2Target = c2 = value;
            break;
        case "C3":
            c3Target = c3 = value;
            break;

        case "RL":
        {
            if (value != 0.0)
            {
                loadRes = value;
            }
            else
            {
                final String msg = TheApp.formatString(
                  R.string.SchExInvalidVal2, name, UnitFormatter.formatResistance(value));

                throw new CalcException(msg);
            }
            break;
        }

        default:
            break;
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    final double computePeakQ()
    {
        // Returns the second part's natural frequency in Hz. With R3 = 10 kΩ, R4 = 1 kΩ and C2 =
        // C3 = 10 nF, the product is 1e-9, its root is 3.16e-5 and the result is about 5033 Hz.
        return 1.0 / (2 * Math.PI * Math.sqrt(capProduct()));
    }

    @Override
    public final void setSweep(
    String name, double value, double[] resistanceValues,
      double[] capacitanceValues, double[] inductanceValues)
      throws CalcException
    {
        // Sets one part to the user's value and re-derives the others along the chain R1/R2 → C1
        // and R3 → R4 → C2 → C3, rounding each to its series. The cases for C1, R1, R2 and R3 then
        // refine R4, C2 and C3 with fitComponents when both series are present.
        if (value <= 0.0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));

        // a and b are the same targets fitComponents uses.
        double w0 = 2 * Math.PI * cornerFreq * cutoffScale,
          a = 1.0 / (q * w0),
          b = 1.0 / (w0 * w0);

        switch (name)
        {
        case "C1":
            c1Target = c1 = value;

            // With C1 fixed, R1 = R2 = 1/(π·f1·C1); R3 = 2·gain·R1 and R4 = R3/10 then start the
            // second part.
            r1Target = r2Target = 1.0 / (cutoffF1 * Math.PI * value);
            r1 = r2 = ESeries.roundToNearest(r1Target, resistanceValues);

            r3 = ESeries.roundToNearest(r3Target = (r1 + r1) * gain, resistanceValues);
            r4 = ESeries.roundToNearest(r4Target = r3 / 10.0, resistanceValues);

            c2Target = loadRes > 0.0 ?
              a / (r3 + r4 + (r3 * r4) / loadRes) : a / (r3 + r4);
            c2 = ESeries.roundToNearest(c2Target, capacitanceValues);
            c3 = ESeries.roundToNearest(c3Target = b / (r3 * r4 * c2), capacitanceValues);

            // Without both series there is nothing to search, so the directly rounded values
            // stand.
            if (resistanceValues == null || capacitanceValues == null)
                return;
            fitComponents(w0, resistanceValues, capacitanceValues);
            break;

        case "R1":
        case "R2":
            r1Target = r2Target = r1 = r2 = value;
            c1 = ESeries.roundToNearest(c1Target = 1.0 / (cutoffF1 * Math.PI * value), capacitanceValues);

            r3 = ESeries.roundToNearest(r3Target = (r1 + r2) * gain, resistanceValues);
            r4 = ESeries.roundToNearest(r4Target = r3 / 10.0, resistanceValues);

            c2Target = loadRes > 0.0 ?
              a / (r3 + r4 + (r3 * r4) / loadRes) : a / (r3 + r4);
            c2 = ESeries.roundToNearest(c2Target, capacitanceValues);
            c3 = ESeries.roundToNearest(c3Target = b / (r3 * r4 * c2), capacitanceValues);

            if (resistanceValues == null || capacitanceValues == null)
                return;
            fitComponents(w0, resistanceValues, capacitanceValues);
            break;

        case "R3":
            r3Target = r3 = value;

            // R1 = R2 = R3/(2·gain) keeps the gain on target.
            r1Target = r2Target = value / (gain + gain);
            r1 = r2 = ESeries.roundToNearest(r1Target, resistanceValues);
            c1 = ESeries.roundToNearest(c1Target = 1.0 / (cutoffF1 * Math.PI * r1), capacitanceValues);
            r4 = ESeries.roundToNearest(r4Target = r3 / 10.0, resistanceValues);
            c2Target = loadRes > 0.0 ?
              a / (r3 + r4 + (r3 * r4) / loadRes) : a / (r3 + r4);

            c2 = ESeries.roundToNearest(c2Target, capacitanceValues);
            c3 = ESeries.roundToNearest(c3Target = b / (r3 * r4 * c2), capacitanceValues);

            if (resistanceValues == null || capacitanceValues == null)
                return;

            fitComponents(w0, resistanceValues, capacitanceValues);
            break;

        case "R4":            //R3 is kept
        {
            // Only C2 and C3 follow the new R4, and no refit runs, so the user's R4 stands.
            r4Target = r4 = value;

            c2Target = loadRes > 0.0 ?
              a / (r3 + value + r3 * value / loadRes) : a / (r3 + value);

            c2 = ESeries.roundToNearest(c2Target, capacitanceValues);
            c3 = ESeries.roundToNearest(c3Target = b / (r3 * r4 * c2), capacitanceValues);
            break;
        }

        case "C2":
        {
            // Solving a = C2·(R3 + R4 + R3·R4/RL) for R4 gives a positive result only when C2·R3 <
            // a, so C2 must stay below the a/R3 shown in the message.
            if (a <= r3 * value)
            {
                final String msg = TheApp.formatString(R.string.SchExMustLessThan1,
                  UnitFormatter.formatFarad(a / r3));
                throw new CalcException(msg);
            }
            c2Target = c2 = value;

            if (loadRes > 0.0)
            {
                // R4 = (a - C2·R3)·RL/((RL + R3)·C2); without a load this reduces to a/C2 - R3.
                r4Target = (a - value * r3) * loadRes / ((loadRes + r3) * value);
            }
            else
            {
                r4Target = a / value - r3;
            }

            r4 = ESeries.roundToNearest(r4Target, resistanceValues);
            c3 = ESeries.roundToNearest(c3Target = b / (r3 * r4 * c2), capacitanceValues);
            break;
        }

        case "C3":
        {
            // With C3 fixed, eliminating C2 between a and b gives R4 = R3·RL/(a·C3·R3·RL/b - RL -
            // R3) with a load, or R3/(a·R3·C3/b - 1) without one. A negative denominator would
            // make R4 negative, so a C3 below the stated bound is rejected.
            if (loadRes > 0.0)
            {
                if (a * value * r3 * loadRes / b - loadRes - r3 < 0.0)
                {
                    final String msg = TheApp.formatString(
                      R.string.SchExMustNotLessThan1,
                      UnitFormatter.formatFarad((r3 + loadRes) * b / (loadRes * r3 * a)));

                    throw new CalcException(msg);
                }

                c3Target = c3 = value;

                r4 = ESeries.roundToNearest(r4Target = r3 * loadRes /
                  (a * value * r3 * loadRes / b - loadRes - r3), resistanceValues);

                // C2 then comes from a, using the rounded R4.
                c2Target = a / (r3 + r4 + ((r3 * r4) / loadRes));
            }
            else
            {
                if (a * r3 * value / b - 1.0 < 0.0)
                {
                    final String msg = TheApp.formatString(R.string.SchExMustNotLessThan1,
                      UnitFormatter.formatFarad(b / (r3 * a)));
                    throw new CalcException(msg);
                }

                c3Target = c3 = value;

                r4 = ESeries.roundToNearest(
                  r4Target = r3 / (a * r3 * value / b - 1.0), resistanceValues);
                c2Target = a / (r3 + r4);
            }

            c2 = ESeries.roundToNearest(c2Target, capacitanceValues);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Rounds every target to its nearest series value, overwriting all seven chosen values,
     * including any set by setValue.
     */
    @Override
    public final void sweepAll(
    double[] resistanceValues, double[] capacitanceValues, double[] inductanceValues)
    {
        c1 = ESeries.roundToNearest(c1Target, capacitanceValues);
        c2 = ESeries.roundToNearest(c2Target, capacitanceValues);
        c3 = ESeries.roundToNearest(c3Target, capacitanceValues);

        r1 = ESeries.roundToNearest(r1Target, resistanceValues);
        r2 = ESeries.roundToNearest(r2Target, resistanceValues);
        r3 = ESeries.roundToNearest(r3Target, resistanceValues);
        r4 = ESeries.roundToNearest(r4Target, resistanceValues);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final void loadProperties(ParamMap paramMap)
      throws CalcException
    {
        // The first pole of the third-order response gives the first part's cutoff as a multiple
        // of Freq. The second pole gives Q and the factor that scales Freq to the second part's
        // frequency. The F1, F2, Q and Att entries put back into paramMap report these derived
        // values.
        gain = paramMap.getDouble("Gain");

        final double fc = paramMap.getDouble("Freq"),
          rdB = paramMap.getDouble("RdB");

        final FilterResponse approxType =
          (FilterResponse) paramMap.getRaw("T");

        EllipticCoefficients firstPole = EllipticCoefficients.pole(approxType, 3, 1, rdB);
        cutoffF1 = firstPole.magnitude() * fc;

        EllipticCoefficients coeffs = EllipticCoefficients.pole(approxType, 3, 2, rdB);
        q = coeffs.qFactor();
        cutoffScale = coeffs.magnitude();

        // Reads the same "Freq" as fc; Z falls back to -1, meaning no load.
        cornerFreq = paramMap.getDouble("Freq");
        loadRes = paramMap.getDoubleOr("Z", -1.0);

        paramMap.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"),
          UnitFormatter.formatHertz(cutoffF1)));

        paramMap.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"),
          UnitFormatter.formatHertz(cornerFreq * cutoffScale)));

        paramMap.put("Q", new Message(-1, R.string.FltInQ, UnitFormatter.formatScientific(q)));
        paramMap.put("Att", new Message(-1, R.string.FltInAtt,
          UnitFormatter.formatDb(ripplePeakDb(3, gain, approxType, rdB))));
    }

    @Override
    public final Choice[] getOutputs()
    {
        // Offers two tuning choices whose ids simulate and runSweep switch on. The gain choice is
        // entered as R1 = R2 and shown with R3 and a deviation column. The Q/F choice is entered
        // as R4 and shown with Q and F. Each starts from the current R1 or R4.
        final OhmUnit[] units = OhmUnit.values();

        final Choice gain = new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
          TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(this.gain),
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(this.gain))), "R1,R2",
          UnitFormatter.formatResistance(r1),
          units, new String[] {"R1,R2", "R3", TheApp.loadString(R.string.TuneHdrDev)});

        final Choice q = new Choice(R.string.TuneLblQF, TheApp.loadString(R.string.TuneLblQF),
          TheApp.formatString(R.string.TuneTgtQF2, UnitFormatter.formatScientific(this.q),
            UnitFormatter.formatHertz(cornerFreq * cutoffScale)), "R4",
          UnitFormatter.formatResistance(r4),
          units, new String[] {"R4", TheApp.loadString(R.string.TuneHdrQ),
          TheApp.loadString(R.string.TuneHdrF)});

        return new Choice[] {gain, q};
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final void runSweep(int property, double startValue,
    double[] resistanceValues, double[] capacitanceValues, double[] inductanceValues,
      Solver.Listener listener)
    {
        switch (property)
        {
        case R.string.TuneLblGain:
            // With R1 = R2, R3/R1 = 2·gain, which is the factor passed here; the range runs from
            // startValue to ten times it.
            CircuitElement.reportSweep(listener, gain + gain, startValue, startValue * 10.0,
              UnitFormatter::formatResistance, resistanceValues);
            break;

        case R.string.TuneLblQF:
        {
            final double w0 = 2 * Math.PI * cornerFreq * cutoffScale,
              a = 1.0 / (q * w0),
              b = 1.0 / (w0 * w0);

            // Steps upward through the series from startValue. For each R4 it solves C2 and C3
            // from a and b, rounds them and reports the Q and frequency reached, as fitComponents
            // does but without scoring. The do-while reports at least one row and stops early once
            // the listener is no longer running.
            final ESeries.ValueIterator it =
              ESeries.ceilingIterator(startValue, resistanceValues);

            do
            {
                final double r4 = it.current();
                double r34 = r4 + r3; //r3 + r4 is used very often, compute it once

                if (loadRes > 0.0)
                    r34 += (r3 * r4) / loadRes;
                final double c2 = a / r34;
                final double c3 = b / (r3 * r4 * c2);   //initial value for c3

                final double c2r = ESeries.roundToNearest(c2, capacitanceValues);
                final double c3r = ESeries.roundToNearest(c3, capacitanceValues);

                //Now use the rounded C2, C3 with R3, R4 to find Q and F.

                final double qr = Math.sqrt(r3 * r4 * c3r * c2r) / (r34 * c2r);
                // fr uses the rounded capacitors, the same frequency computePeakQ would give for
                // these parts.
                final double fr = 1.0 / (2 * Math.PI * Math.sqrt(r3 * r4 * c2r * c3r));

                listener.onMessage(new String[] {UnitFormatter.formatResistance(r4),
                  UnitFormatter.formatScientific(qr),
                  UnitFormatter.formatHertz(fr)});
            }
            while (it.hasNext() && listener.isRunning());
            break;
        }

        default:
            break;
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final Complex[] getComplexResponses(int property, double[] xValues)
    {
        // The coefficients are passed highest power first (s³, s², s), with the gain negated;
        // sumOf shows how they are formed.
        return secondOrderBandComplex(
          xValues,
          -nominalGain(),
          product(parallelR(), capProduct()),
          combine(parallelR(), feedbackSum(), capProduct()),
          sumOf(parallelR(), feedbackSum()));
    }

    @Override
    public final MutableValue[] getSamples(int property, double fMin, double fMax, int pointsPerDecade)
    {
        // Passes the separate τ1, F and P terms rather than the combined coefficients.
        return secondOrderHighPassPoints(fMin, fMax, pointsPerDecade,
          -nominalGain(), parallelR(), feedbackSum(), capProduct());
    }

    @Override
    public final double[] getMagnitudes(int property, double[] xValues)
    {
        // Uses the same three coefficients as getComplexResponses, without the gain.
        return biquadMagnitude(xValues,
          product(parallelR(), capProduct()),
          combine(parallelR(), feedbackSum(), capProduct()),
          sumOf(parallelR(), feedbackSum()));
    }
}
