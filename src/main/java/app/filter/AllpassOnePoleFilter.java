/*
 * Models a first-order all-pass op-amp stage whose R1·C1 time constant comes from a requested
 * delay. loadProperties reads the corner frequency and the delay, which is entered in
 * microseconds, and rejects delays above a frequency-dependent limit. computeAll then picks C1,
 * sets R2 and R3 to the series value nearest 10 kΩ and sizes R1. setSweep lets one part be fixed
 * and recomputes its partner. Each part keeps an exact Base value and a series-rounded value, and
 * the circuit, response and label methods read the rounded ones, so computeAll or setSweep must
 * run first.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;

import model.CalcException;
import model.Component;
import model.CircuitElement;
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
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

// All pass filter with 1st order phase change 
final class AllpassOnePoleFilter extends FilterStage implements Simulation
{
    private double frequency = 0.0;    // Pole frequency 
    private double delay = 0.0;    // Time delay in seconds 
    private double r1Base = -1.0;    // Computed value of R1 
    private double r2Base = -1.0;    // Computed value of R2 
    private double r3Base = -1.0;    // Computed value of R3 
    private double c1Base = -1.0;    // Computed value of C1 
    /**
     * Every circuit, response and label method reads these rounded fields. The Base fields are
     * only shown beside them through Component, and sweepAll re-rounds them.
     */
    private double r1 = -1.0;    // R1 rounded to the series 
    private double r2 = -1.0;    // R2 rounded to the series 
    private double r3 = -1.0;    // R3 rounded to the series 
    private double c1 = -1.0;    // C1 rounded to the series 

    // Constructor.
    public AllpassOnePoleFilter(final int order)
    {
        // AddProperties must follow the super call so the property set holds the Freq and D keys
        // that loadProperties later reads.
        super(AllpassFilterType.AllpassOnePoleNonInv, order);
        AddProperties();
    }

    // Add properties to the model.
    private void AddProperties()
    {
        AbstractMap map = getPropertySet();
        // D is entered in microseconds; loadProperties multiplies it by 1e-06 to get seconds.
        map.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1E09));
        map.put("D", new Message(3, R.string.FltInDelayU, "17.5", 0.001, 1E06));
    }

    // Returns a components array for this model
    static ArrayList CreateComponents()
    {
        ArrayList items = new ArrayList();

        // The shape names U1, C1, R1, R2 and R3 are the same keys that findProperty answers to.
        CompositeShape opamp = new CompositeShape(200, 225, Shape.opAmp, "U1", 50, -100, TheApp.loadString(R.string.LblOA), 50, -125);
        CompositeShape capacitor = new CompositeShape(150, 100, Shape.capacitorVertical, "C1", 10, 0, 10, -40);
        CompositeShape res1 = new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35);
        CompositeShape res2 = new CompositeShape(75, 250, Shape.resistorHorizontal, "R2", 0, -35, 0, -55);
        CompositeShape res3 = new CompositeShape(275, 250, Shape.resistorHorizontal, "R3", 0, -35, 0, -55);
        CompositeShape ground = new CompositeShape(150, 50, Shape.ground);
        items.add(opamp);
        items.add(capacitor);
        items.add(res1);
        items.add(res2);
        items.add(res3);
        items.add(ground);
        // Each Line takes parallel x and y arrays, one point per index, so both arrays must have
        // the same length.
        float[] xpoints = new float[]{0, 50, 50};
        float[] ypoints = new float[]{150, 150, 250};
        items.add(new Line(xpoints, ypoints));
        xpoints = new float[]{150, 150};
        ypoints = new float[]{125, 150};
        items.add(new Line(xpoints, ypoints));
        xpoints = new float[]{150, 150, 250};
        ypoints = new float[]{200, 250, 250};
        items.add(new Line(xpoints, ypoints));
        xpoints = new float[]{350, 350, 400};
        ypoints = new float[]{250, 150, 150};
        items.add(new Line(xpoints, ypoints));
        items.add(new Junction(50, 150));
        items.add(new Junction(150, 150));
        items.add(new Junction(150, 250));
        items.add(new Junction(350, 175));
        // F and D share their names with the frequency and delay entries that listProperties adds.
        items.add(new TextLabel("F", 25, -25));
        items.add(new TextLabel("D", 25, -50));
        return items;
    }

    // Returns the gain-bandwidth necessary for the simulation
    private double getGainBandwidth()
    {
        // Unity gain, the computePeakQ frequency and a fixed 0.5 feed percentOf. The same figure
        // is shown for U1 in findProperty, listProperties and listElements.
        return percentOf(nominalGain(), computePeakQ(), 0.5);
    }

    /**
     * computeAll sizes R1 so that this product is half the requested delay, e.g. 17.5 µs gives
     * 8.75 µs, because a first-order all-pass delays low frequencies by twice its time constant.
     */
    private double getTimeConstant()
    {
        return r1 * c1;
    }

    // Returns the main simulation circuit
    @Override
    public final Simulation.Sweep getCircuit()
    {
        ArrayList items = new ArrayList();
        // The source drives node 2 against ground node 1. R1 runs to node 4, where C1 goes to
        // ground, and R2 and R3 run in series from the input through node 3 to node 5.
        items.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        items.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 4));
        items.add(Resistor2.create(r2).setNode(0, 2).setNode(1, 3));
        items.add(Resistor2.create(r3).setNode(0, 3).setNode(1, 5));
        items.add(Capacitor.create(c1).setNode(0, 1).setNode(1, 4));
        // Op-amp pins 0, 1 and 2 sit on nodes 3, 4 and 5. Node 5 is the output that the voltmeter
        // reads against node 1.
        items.add(new OpAmp(getGainBandwidth()).setNode(2, 5).setNode(1, 4).setNode(0, 3));
        items.add(new Ground().setNode(0, 1));
        items.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
        return Simulation.Sweep.createGainSweep(items, getNominalValue());
    }

    // Returns an array of phase responses at given frequencies 
    @Override
    public final double[] getPhases(final double[] freqArray)
    {
        // Each point is |(1 + jωR1C1) / (jωC1(R1/R2 + 1))|, a value in ohms. It grows as 1/ω at
        // low frequency and approaches R1·R2/(R1 + R2) at high frequency, e.g. about 804.6 Ω for
        // R1 = 875 Ω and R2 = 10 kΩ.
        final double timeConst = getTimeConstant();
        final double timeConstInv = c1 * (r1 / r2 + 1);
        final int length = freqArray.length;
        double[] phaseArray = new double[length];
        for (int i = 0; i < length; ++i)
        {
            // 6.283185307179586 is 2π, which converts hertz to angular frequency.
            double omega = freqArray[i] * 6.283185307179586;
            Complex complex = new Complex(1.0, omega * timeConst).divide(0, omega * timeConstInv);
            phaseArray[i] = complex.abs();
        }
        return phaseArray;
    }

    // Returns a component found in this simulation.
    @Override
    public final Component findProperty(String name, boolean showDetails)
    {
        // Unknown names fall through and return null, and showDetails is not consulted.
        Component result = null;
        switch (name)
        {
            case "U1":
                result = new Component(this, name, 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGainBandwidth()));
                break;
            case "C1":
                result = new Component(this, name, 4, c1Base, c1);
                break;
            case "R1":
                result = new Component(this, name, 1, r1Base, r1);
                break;
            case "R2":
                result = new Component(this, name, 1, r2Base, r2);
                break;
            case "R3":
                result = new Component(this, name, 1, r3Base, r3);
                break;
            default:
                break;
        }
        return result;
    }

    // Lists all components in this simulation
    @Override
    public final ArrayList listProperties(final boolean showDetails)
    {
        ArrayList items = new ArrayList();
        items.add(new Component(this, "C1", 4, c1Base, c1));
        items.add(new Component(this, "R1", 1, r1Base, r1));
        items.add(new Component(this, "R2", 1, r2Base, r2));
        items.add(new Component(this, "R3", 1, r3Base, r3));
        items.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGainBandwidth())));
        // F shows 1/(2π·R1·C1) under a -90° label, e.g. about 18.2 kHz when R1·C1 = 8.75 µs.
        items.add(new Component(this, "F", -49, TheApp.formatString(R.string.FltSchAllpassFreq2, UnitFormatter.formatHertz(computePeakQ()), UnitFormatter.formatDegrees(-90.0))));
        // The magnitude routine is evaluated only at the entered frequency, and its single value
        // is used as the delay in seconds. phaseDegrees turns that delay at that frequency into
        // the phase shown.
        double delayTime = peakingMagnitude(new double[]{frequency}, getTimeConstant())[0];
        items.add(new Component(this, "D", -49,
                TheApp.formatString(R.string.FltSchDelay3,
                        UnitFormatter.formatSeconds(delayTime),
                        UnitFormatter.formatDegrees(-phaseDegrees(frequency, delayTime)),
                        UnitFormatter.formatHertz(frequency))));
        return items;
    }

    @Override
    public final ArrayList listElements(final boolean showDetails)
    {
        ArrayList items = new ArrayList();
        // Gives the same gain, frequency, delay and bandwidth figures as listProperties, but as
        // label and value StringPairs.
        final double gain = nominalGain();
        items.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        items.add(new StringPair(TheApp.formatString(R.string.FltFreq1, UnitFormatter.formatDegrees(-90.0)), UnitFormatter.formatHertz(computePeakQ())));
        double delayTime = peakingMagnitude(new double[]{frequency}, getTimeConstant())[0];
        items.add(new StringPair(TheApp.formatString(R.string.FltDelay1, UnitFormatter.formatHertz(frequency)), String.format("%s / %s", UnitFormatter.formatSeconds(delayTime), UnitFormatter.formatDegrees(-phaseDegrees(frequency, delayTime)))));
        items.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(getGainBandwidth())));
        return items;
    }

    @Override
    final double nominalGain()
    {
        // Fixed at 1, because computeAll and setSweep always keep R2 and R3 equal.
        return 1.0;
    }

    // Lists all child shapes under the main CompositeShape
    @Override
    public final ArrayList listChildren(final boolean showDetails)
    {
        return CreateComponents();
    }

    @Override
    public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries)
    {
        // Order matters: C1 comes from the frequency first, then R1 from C1 and the delay, so
        // loadProperties must already have run. R2 and R3 take the series value nearest 10 kΩ, and
        // their Base fields hold that rounded value rather than 10 kΩ itself.
        c1Base = CircuitElement.defaultStep(frequency);
        r3Base = r2Base = r2 = r3 = ESeries.roundToNearest(10000.0, rSeries);
        double timeConst = delay / 2;
        // R1 = (delay/2)/C1, e.g. 17.5 µs with a 10 nF C1 gives 875 Ω before rounding. Rounding
        // then moves R1·C1 slightly off half the delay.
        r1Base = timeConst / c1Base;
        c1 = ESeries.roundToNearest(c1Base, cSeries);
        r1 = ESeries.roundToNearest(r1Base, rSeries);
    }

    @Override
    public final void setValue(final String name, final double value) throws CalcException
    {
        // Direct edits are always refused, so part values change only through setSweep.
        throw new CalcException();
    }

    @Override
    final double computePeakQ()
    {
        // 1/(2π·R1·C1) in hertz, computed from the rounded parts.
        return  1 / (getTimeConstant() * 6.283185307179586);
    }

    @Override
    public final void setSweep(String name, final double start, final double[] rSeries, final double[] cSeries, final double[] lSeries) throws CalcException
    {
        // Zero or negative values are rejected, with the part name in the message.
        if (start <= 0)
        {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        else
        {
            switch (name)
            {
                // Fixing C1 keeps it unrounded and derives R1 = delay/(2·C1), rounded to the
                // series, e.g. 10 nF with 17.5 µs gives 875 Ω.
                case "C1":
                    c1 = c1Base = start;
                    r1 = r1Base = delay / (start * 2.0);
                    r1 = ESeries.roundToNearest(r1Base, rSeries);
                    break;
                case "R1":
                    // Fixing R1 is the mirror case: C1 = delay/(2·R1), e.g. 1 kΩ with 17.5 µs
                    // gives 8.75 nF before rounding.
                    r1 = r1Base = start;
                    c1 = c1Base = delay / (start * 2.0);
                    c1 = ESeries.roundToNearest(c1Base, cSeries);
                    break;
                case "R2":
                case "R3":
                    // R2 and R3 are set together so they stay equal. Any other name is ignored.
                    r3 = r2 = r2Base = r3Base = start;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries)
    {
        // Re-rounds every Base value, so a value fixed through setSweep is also snapped to the
        // series here.
        c1 = ESeries.roundToNearest(c1Base, cSeries);
        r1 = ESeries.roundToNearest(r1Base, rSeries);
        r2 = ESeries.roundToNearest(r2Base, rSeries);
        r3 = ESeries.roundToNearest(r3Base, rSeries);
    }

    @Override
    public final void loadProperties(final ParamMap paramMap) throws CalcException
    {
        // Both keys must be present in paramMap, and the delay is scaled from microseconds to
        // seconds.
        frequency = paramMap.getDouble("Freq");
        delay = paramMap.getDouble("D") * 1e-06;
        // The delay must stay below 1.2872/(2πf), about 204.9 µs at 1 kHz, and the limit halves
        // when the frequency doubles. A larger delay throws with the limit formatted in seconds.
        if (delay >= 1.2872 / (frequency * 6.283185307179586))
        {
            throw new CalcException(TheApp.formatString(R.string.FltExDelayTooHigh1, UnitFormatter.formatSeconds(1.2872 / (frequency * 6.283185307179586))));
        }
    }

    @Override
    public final Map mapValues(final Object oldUnits, final Object newUnits)
    {
        return null;
    }

    @Override
    public final Complex[] getComplexResponses(final int inputOrOutput, final double[] freqArray)
    {
        // Gain 1 and the R1·C1 time constant drive the shared helper, and getSamples and
        // getMagnitudes pass the same time constant. All three charts therefore follow the rounded
        // parts.
        return lowPassDelayComplex(freqArray, 1.0, getTimeConstant());
    }

    @Override
    public final MutableValue[] getSamples(final int inputOrOutput, final double aFloat, final double bFloat, final int length)
    {
        return lowPassStepPoints(aFloat, bFloat, length, 1.0, getTimeConstant());
    }

    @Override
    public final double[] getMagnitudes(final int inputOrOutput, final double[] freqArray)
    {
        return peakingMagnitude(freqArray, getTimeConstant());
    }
}
