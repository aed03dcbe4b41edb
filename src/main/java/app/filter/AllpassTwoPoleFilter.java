/*
 * Models a second-order inverting all-pass op-amp stage whose RC products come from a requested
 * delay. loadProperties reads the frequency and the delay and rejects delays above a
 * frequency-dependent limit. computeAll sets R1 and R2 at a 5:1 ratio and searches capacitor
 * values for an equal pair C1 = C2 whose equal resistors R3 = R4 land nearest a series value.
 * setSweep fixes one part and recomputes its partner by the same rules. The rounded fields feed
 * shared terms (the time-constant sum, resonant product, damping term and Q) that the circuit,
 * response, sample and label methods all use.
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
import model.Quad;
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

// All pass filter with 2nd order phase change 
final class AllpassTwoPoleFilter extends FilterStage implements Simulation
{
    private double frequency = 0.0;    // Pole frequency 
    private double delay = 0.0;    // Time delay in seconds 
    private double r1Base = -1.0;    // Computed value of R1 
    private double r2Base = -1.0;    // Computed value of R2 
    private double r3Base = -1.0;    // Computed value of R3 
    private double r4Base = -1.0;    // Computed value of R4 
    private double c1Base = -1.0;    // Computed value of C1 
    private double c2Base = -1.0;    // Computed value of C2 
    /**
     * Every circuit, response and label method reads these rounded fields, while the Base fields
     * are displayed beside them and re-rounded by sweepAll.
     */
    private double r1 = -1.0;    // R1 rounded to the series 
    private double r2 = -1.0;    // R2 rounded to the series 
    private double r3 = -1.0;    // R3 rounded to the series 
    private double r4 = -1.0;    // R4 rounded to the series 
    private double c1 = -1.0;    // C1 rounded to the series 
    private double c2 = -1.0;    // C2 rounded to the series 

    // Constructor.
    public AllpassTwoPoleFilter(final int order)
    {
        // Uses the inverting two-pole type. AddProperties adds the Freq and D keys that
        // loadProperties reads.
        super(AllpassFilterType.AllpassTwoPoleInv, order);
        AddProperties();
    }

    // Add properties to the model.
    private void AddProperties()
    {
        AbstractMap map = getPropertySet();
        map.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1E09));
        map.put("D", new Message(3, R.string.FltInDelayU, "17.5", 0.001, 1E06));
    }

    // Returns a components array for this model
    static ArrayList CreateComponents()
    {
        ArrayList items = new ArrayList();
        // The shape names U1, C1, C2 and R1 to R4 are the keys findProperty and listProperties
        // use.
        CompositeShape opamp = new CompositeShape(325, 225, Shape.opAmp, "U1", 50, -100, TheApp.loadString(R.string.LblOA), 50, -125);
        CompositeShape capacitor1 = new CompositeShape(175, 150, Shape.capacitorHorizontal, "C1", 0, 50, 10, 30, 2);
        CompositeShape capacitor2 = new CompositeShape(225, 100, Shape.capacitorVertical, "C2", -40, 0, -10, -40, 1);
        CompositeShape res1 = new CompositeShape(75, 250, Shape.resistorHorizontal, "R1", 0, -35, 0, -55);
        CompositeShape res2 = new CompositeShape(400, 250, Shape.resistorHorizontal, "R2", 0, -35, 0, -55);
        CompositeShape res3 = new CompositeShape(75, 150, Shape.resistorHorizontal, "R3", 0, -35, 0, -55);
        CompositeShape res4 = new CompositeShape(275, 125, Shape.resistorVertical, "R4", 20, -30, 20, -50);
        CompositeShape ground1 = new CompositeShape(225, 50, Shape.ground);
        CompositeShape ground2 = new CompositeShape(275, 50, Shape.ground);
        items.add(opamp);
        items.add(capacitor1);
        items.add(capacitor2);
        items.add(res1);
        items.add(res2);
        items.add(res3);
        items.add(res4);
        items.add(ground1);
        items.add(ground2);
        float[] xpoints = new float[]{0, 50, 50};
        float[] ypoints = new float[]{150, 150, 250};
        items.add(new Line(xpoints, ypoints));
        xpoints = new float[]{225, 225, 275};
        ypoints = new float[]{125, 150, 150};
        items.add(new Line(xpoints, ypoints));
        xpoints = new float[]{150, 375};
        ypoints = new float[]{250, 250};
        items.add(new Line(xpoints, ypoints));
        xpoints = new float[]{275, 275};
        ypoints = new float[]{200, 250};
        items.add(new Line(xpoints, ypoints));
        xpoints = new float[]{475, 475, 525};
        ypoints = new float[]{250, 150, 150};
        items.add(new Line(xpoints, ypoints));
        items.add(new Junction(50, 150));
        items.add(new Junction(225, 150));
        items.add(new Junction(275, 150));
        items.add(new Junction(275, 250));
        items.add(new Junction(475, 175));
        // G, F and D share their names with the gain, frequency and delay entries that
        // listProperties adds.
        items.add(new TextLabel("G", 100, -25));
        items.add(new TextLabel("F", 100, -50));
        items.add(new TextLabel("D", 100, -75));
        return items;
    }

    // Returns the gain-bandwidth necessary for the simulation
    private double getGainBandwidth()
    {
        // Q from the part values is passed where the one-pole stage uses a fixed 0.5, so the
        // bandwidth figure follows the chosen parts.
        return percentOf(nominalGain(), computePeakQ(), getQFactor());
    }

    private double getTimeConstant()
    {
        // Sum of the three RC products. With R3 = R4 = R and C1 = C2 = C it equals 3RC.
        return c1 * r3 + c1 * r4 + c2 * r4;
    }

    private double getQFactor()
    {
        // Q = √(C1R3C2R4)/(C1R3 + C1R4 + C2R4). With equal parts this is RC/3RC = 1/3, whatever R
        // and C are.
        return Math.sqrt(getResonantProduct()) / getTimeConstant();
    }

    // Returns the resonant product, as part of the filter transfer formula
    private double getResonantProduct()
    {
        // Its square root is the RC time that sets computePeakQ.
        return c1 * r3 * c2 * r4;
    }

    // Returns the damping term, as part of the filter transfer formula
    private double getDampingTerm()
    {
        // With equal R3, R4 and C1, C2 and R1 = 5·R2, this is 2RC − 5RC = −3RC, the negative of
        // getTimeConstant. That sign mirror of the first-order term is what a second-order
        // all-pass needs.
        return c1 * r3 + c2 * r4 - c1 * r1 * r4 / r2;
    }

    // Returns the main simulation circuit
    @Override
    public final Simulation.Sweep getCircuit()
    {
        ArrayList items = new ArrayList();
        // The source drives node 2 against ground node 1. R1 feeds node 5 and R2 returns from
        // output node 6 to node 5. R3 and C1 form the path 2–3–4, while R4 and C2 both tie node 4
        // to ground.
        items.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        items.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 5));
        items.add(Resistor2.create(r2).setNode(0, 5).setNode(1, 6));
        items.add(Resistor2.create(r3).setNode(0, 2).setNode(1, 3));
        items.add(Resistor2.create(r4).setNode(0, 1).setNode(1, 4));
        items.add(Capacitor.create(c1).setNode(0, 3).setNode(1, 4));
        items.add(Capacitor.create(c2).setNode(0, 1).setNode(1, 4));
        // Op-amp pins 0, 1 and 2 sit on nodes 5, 4 and 6, and the voltmeter reads node 6.
        items.add(new OpAmp(getGainBandwidth()).setNode(2, 6).setNode(1, 4).setNode(0, 5));
        items.add(new Ground().setNode(0, 1));
        items.add(new Voltmeter().setNode(0, 1).setNode(1, 6));
        return Simulation.Sweep.createGainSweep(items, getNominalValue());
    }

    @Override
    public final double[] getPhases(final double[] freqArray)
    {
        // Each point is |(R1 − ω²R1·C1R3C2R4 + jωR1(C1R3 + C1R4 + C2R4)) / (1 − ω²R4C1C2(R1 + R3)
        // + jω(C1R1 + C1R3 + C2R4))|, a value in ohms. At 0 Hz it equals R1, e.g. 10 kΩ with the
        // fallback parts.
        final double numLeadTerm = r1 * getResonantProduct();
        final double numLagTerm = r1 * getTimeConstant();
        final double denominTerm = c1 * r1 + c1 * r3 + c2 * r4;
        final double denominLagTerm = r4 * c1 * c2 * (r1 + r3);
        final int length = freqArray.length;
        double[] phaseArray = new double[length];
        for (int i = 0; i < length; ++i)
        {
            // 2π converts hertz to angular frequency.
            final double omega = freqArray[i] * 6.283185307179586;
            Complex numerator = new Complex(r1 - omega * omega * numLeadTerm, omega * numLagTerm);
            final Complex transResponse = numerator.divide(1.0 - omega * omega * denominLagTerm, omega * denominTerm);
            phaseArray[i] = transResponse.abs();
        }
        return phaseArray;
    }

    // Returns a component found in this simulation.
    @Override
    public Component findProperty(String name, boolean showDetails)
    {
        // Unknown names return null.
        Component result = null;
        switch (name)
        {
            case "U1":
                result = new Component(this, name, 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGainBandwidth()));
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
            case "R4":
                result = new Component(this, name, 1, r4Base, r4);
                break;
            case "C1":
                result = new Component(this, name, 4, c1Base, c1);
                break;
            case "C2":
                result = new Component(this, name, 4, c2Base, c2);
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
        items.add(new Component(this, "C2", 4, c2Base, c2));
        items.add(new Component(this, "R1", 1, r1Base, r1));
        items.add(new Component(this, "R2", 1, r2Base, r2));
        items.add(new Component(this, "R3", 1, r3Base, r3));
        items.add(new Component(this, "R4", 1, r4Base, r4));
        final double gain = nominalGain();
        final double freq = computePeakQ();
        // The U1 detail repeats the percentOf(gain, frequency, Q) that getGainBandwidth returns.
        items.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(percentOf(gain, freq, getQFactor()))));
        items.add(new Component(this, "G", -49, gainLabel(gain)));
        // F is 1/(2π√(C1R3C2R4)) under a 0° label, e.g. about 52.8 kHz for R = 301.7 Ω and C = 10
        // nF.
        items.add(new Component(this, "F", -49, TheApp.formatString(R.string.FltSchAllpassFreq2, UnitFormatter.formatHertz(freq), UnitFormatter.formatDegrees(0.0))));
        // quarticMagnitude at the entered frequency supplies the delay in seconds. Its terms are
        // passed in the same order as in getMagnitudes.
        double delayTime = quarticMagnitude(new double[]{frequency}, getDampingTerm(), getResonantProduct(), getTimeConstant())[0];
        items.add(new Component(this, "D", -49, TheApp.formatString(R.string.FltSchDelay3, UnitFormatter.formatSeconds(delayTime), UnitFormatter.formatDegrees(-phaseDegrees(frequency, delayTime)), UnitFormatter.formatHertz(frequency))));
        return items;
    }

    @Override
    public final ArrayList listElements(final boolean showDetails)
    {
        ArrayList items = new ArrayList();
        // Adds Q to the figures that listProperties shows.
        final double gain = nominalGain();
        final double freq = computePeakQ();
        final double Q = getQFactor();
        items.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        items.add(new StringPair(TheApp.formatString(R.string.FltFreq1, UnitFormatter.formatDegrees(0.0)), UnitFormatter.formatHertz(freq)));
        final double delayTime = quarticMagnitude(new double[]{frequency}, getDampingTerm(), getResonantProduct(), getTimeConstant())[0];
        items.add(new StringPair(TheApp.formatString(R.string.FltDelay1, UnitFormatter.formatHertz(frequency)), String.format("%s / %s", UnitFormatter.formatSeconds(delayTime), UnitFormatter.formatDegrees(-phaseDegrees(frequency, delayTime)))));
        items.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(Q)));
        items.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(percentOf(gain, freq, Q))));
        return items;
    }

    @Override
    final double nominalGain()
    {
        // R2/R1, e.g. 2000/10000 = 0.2 from the fallback values. getComplexResponses and
        // getSamples negate it for the inverting stage.
        return r2 / r1;
    }

    // Lists all child shapes under the main CompositeShape
    @Override
    public final ArrayList listChildren(boolean showDetails)
    {
        return CreateComponents();
    }

    @Override
    public final void computeAll(double[] rSeries, final double[] cSeries, double[] lSeries)
    {
        // Every equal resistor pair is 1/(numConst·C), so R·C = delay/5.8, e.g. 17.5 µs with 10 nF
        // gives about 301.7 Ω.
        final double numConst = 5.8 / delay;
        final double defaultCap = CircuitElement.defaultStep(frequency);
        c2Base = defaultCap;
        // Without both series, plain defaults are set (R1 = 10 kΩ, R2 = 2 kΩ, equal capacitors and
        // equal resistors), and sweepAll then rounds them.
        if (rSeries == null || cSeries == null)
        {
            c1Base = defaultCap;
            r2Base = 2000.0;
            r1Base = 10000.0;
            r4Base = r3Base = 1 / (numConst * defaultCap);
            sweepAll(rSeries, cSeries, lSeries);
        }
        else
        {
            // The first Quad that closestRatios returns for 5.0 and 2000.0 supplies R2 from yMin,
            // and R1 from xMin as the Base value and xMax as the rounded one.
            Quad mid = (Quad)CircuitElement.closestRatios(5.0, 2000.0, rSeries).get(0);
            r2 = mid.yMin;
            r1Base = mid.xMin;
            r1 = mid.xMax;
            r2Base = r2;
            double[] nearVals = new double[2];
            // The search starts at the capacitor that ceilingIterator returns for the default
            // value. minDiff starts at Double.MAX_VALUE, so the first candidate checked is
            // accepted.
            ESeries.ValueIterator iter = ESeries.ceilingIterator(c2Base, cSeries);
            double minDiff = Double.MAX_VALUE;
            // Pick the capacitor whose matching resistor lies closest to a series value
            do
            {
                // For each capacitor the ideal equal resistor is 1/(numConst·C).
                // roundToNearestPair fills nearVals and returns how many entries to check.
                final double nextCap = iter.current();
                final double capDiff = numConst * nextCap;
                final double r3r4 = 1 / capDiff;
                int count = ESeries.roundToNearestPair(r3r4, rSeries, nearVals);
                do
                {
                    // count is decremented before use, so entries count−1 down to 0 are checked.
                    --count;
                    final double nextVal = nearVals[count];
                    // Gaps are measured in absolute ohms. The <= test lets a later candidate with
                    // an equal gap replace an earlier one.
                    final double thisDiff = Math.abs(r3r4 - nextVal);
                    if (thisDiff <= minDiff)
                    {
                        // A winner sets both capacitors and both resistors together, keeping C1 =
                        // C2 and R3 = R4. The Base resistors keep the unrounded ideal.
                        minDiff = thisDiff;
                        c2 = nextCap;
                        c1 = c2;
                        c2Base = c2;
                        c1Base = c2;
                        r4 = nextVal;
                        r3 = r4;
                        r4Base = r3r4;
                        r3Base = r3r4;
                    }
                }
                while (count > 0);
            }
            while (iter.hasPrevious());
        }
    }

    @Override
    public final void setValue(final String name, final double value) throws CalcException
    {
        // Direct edits are always refused, so values change only through setSweep.
        throw new CalcException();
    }

    @Override
    final double computePeakQ()
    {
        // 1/(2π√(C1R3C2R4)) in hertz. With equal parts R and C it reduces to 1/(2πRC).
        return 1 / (Math.sqrt(getResonantProduct()) * 6.283185307179586);
    }

    @Override
    public void setSweep(String name, final double start, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException
    {
        // Zero or negative values are rejected, with the part name in the message.
        if (start <= 0)
        {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        else
        {
            // frqConst is the same 5.8/delay used in computeAll, so any pair recomputed here keeps
            // R·C = delay/5.8.
            double frqConst = 5.8 / delay;
            switch (name)
            {
                case "R1":
                    // R1 and R2 keep the 5:1 ratio: fixing R1 = 10 kΩ gives R2 = 2 kΩ before
                    // rounding, and fixing R2 works the other way.
                    r1 = r1Base = start;
                    r2 = r2Base = r1Base / 5.0;
                    r2 = ESeries.roundToNearest(r2Base, rSeries);
                    break;
                case "R2":
                    r2 = r2Base = start;
                    r1 = r1Base = r2Base * 5.0;
                    r1 = ESeries.roundToNearest(r1Base, rSeries);
                    break;
                case "R3":
                case "R4":
                    // Either equal resistor sets both resistors and recomputes both capacitors,
                    // e.g. 301.7 Ω with 17.5 µs gives about 10 nF before rounding.
                    r4 = r3 = r3Base = r4Base = start;
                    c1Base = c2Base = 1 / (frqConst * start);
                    c2 = c1 = ESeries.roundToNearest(c1Base, cSeries);
                    break;
                case "C1":
                case "C2":
                    // Fixing either capacitor is the mirror case for R3 and R4. Any other name is
                    // ignored.
                    c1 = c2 = c1Base = c2Base = start;
                    r3Base = r4Base = 1 / (frqConst * start);
                    r4 = r3 = ESeries.roundToNearest(r3Base, rSeries);
                    break;
             default:
                 break;
            }
        }
    }

    @Override
    public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries)
    {
        // Re-rounds every Base value, including any value fixed through setSweep.
        c1 = ESeries.roundToNearest(c1Base, cSeries);
        c2 = ESeries.roundToNearest(c2Base, cSeries);
        r1 = ESeries.roundToNearest(r1Base, rSeries);
        r2 = ESeries.roundToNearest(r2Base, rSeries);
        r3 = ESeries.roundToNearest(r3Base, rSeries);
        r4 = ESeries.roundToNearest(r4Base, rSeries);
    }

    @Override
    public void loadProperties(final ParamMap paramMap) throws CalcException
    {
        frequency = paramMap.getDouble("Freq");
        delay = paramMap.getDouble("D") * 1e-06;
        // The limit is 1.121/(2πf), about 178.4 µs at 1 kHz.
        if (delay >= 1.121 / (frequency * 6.283185307179586))
        {
            throw new CalcException(TheApp.formatString(R.string.FltExDelayTooHigh1, UnitFormatter.formatSeconds(1.121 / (frequency * 6.283185307179586))));
        }
    }

    @Override
    public final Complex[] getComplexResponses(final int inputOrOutput, final double[] freqArray)
    {
        // Uses the inverted gain −R2/R1 with the damping term, resonant product and time-constant
        // sum. getSamples passes the same four values and getMagnitudes the last three, so every
        // output follows the rounded parts.
        final double gain = -nominalGain();
        final double numConst = getResonantProduct();
        final double denomConst = getDampingTerm();
        final double denomFreqConst = getTimeConstant();
        return lowPassComplexResponse(freqArray, gain, denomConst, numConst, denomFreqConst);
    }

    @Override
    public final MutableValue[] getSamples(final int inputOrOutput, final double aFloat, final double bFloat, final int length)
    {
        final double gain = -nominalGain();
        final double denomCoeffSQ = getResonantProduct();
        final double denomCoeffLin = getTimeConstant();
        return dampedSinePoints(aFloat, bFloat, length, gain, getDampingTerm(), denomCoeffSQ, denomCoeffLin);
    }
    
    @Override
    public final double[] getMagnitudes(final int inputOrOutput, final double[] freqArray)
    {
        final double numberConst = getResonantProduct();
        final double denomLinConst = getTimeConstant();
        final double denomSQConst = getDampingTerm();
        return quarticMagnitude(freqArray, denomSQConst, numberConst, denomLinConst);
    }
}
