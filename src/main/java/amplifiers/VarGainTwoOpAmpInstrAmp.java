/*
 * Models a variable-gain instrumentation amplifier built from two op amps, a fixed R1, four
 * resistors labelled R2 and a VR1 potentiometer. Its gain is 2(1 + R2/R1) at the top of the range
 * and 2(1 + R2/(R1 + VR1)) at the bottom. The gain targets come from loadProperties; until it runs
 * both are zero and the resistor formulas give negative values. computeAll, setValue, setSweep and
 * sweepAll fill the ideal and standard resistor fields. The listing methods then report gains
 * computed from the standard values, plus the op-amp bandwidth need. mapValues keeps each linear
 * gain entry and its decibel twin consistent while the user edits.
 */
package amplifiers;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class VarGainTwoOpAmpInstrAmp extends CircuitElement
{
    /**
     * Ideal values are exact solutions of the gain equations, and the Std values are the ones
     * taken from a preferred-value series; all start at -1 until a compute or set method fills
     * them.
     */
    private double r1Ideal = -1;
    private double r2Ideal = -1;
    private double vr1Ideal = -1;
    private double r1Std = -1;
    private double r2Std = -1;
    private double vr1Std = -1;
    /**
     * Gain targets set by loadProperties, zero until it runs.
     */
    private double minGain = 0;
    private double maxGain = 0;
    /**
     * Signal frequency used for the gain-bandwidth requirement, 100 kHz unless loadProperties
     * reads another.
     */
    private double freq = 100.e3;

    VarGainTwoOpAmpInstrAmp(int index) 
    {
        super(AmplifierType.VarGainTwoOpAmpInstrAmplifier, index);
        AbstractMap propertySet = getPropertySet();

        // Each gain is offered both as a linear ratio and in decibels, and the defaults agree:
        // 20·log10(3) ≈ 9.54 and 20·log10(10) = 20. mapValues keeps each pair in step after edits.
        propertySet.put("GainMin", new Message(3, R.string.VarAmpInGainMin,
                "3", 2.1, 1.e6));
        propertySet.put("GainMinDb", new Message(3, R.string.AmpInGainDb,
                "9.54", -60, 120));
        propertySet.put("GainMax", new Message(3, R.string.VarAmpInGainMax,
                "10", 1.e-3, 1.e6));
        propertySet.put("GainMaxDb", new Message(3, R.string.AmpInGainDb,
                "20", -60, 120));
        propertySet.put("Freq", new Message(3, R.string.AmpInFreq,
                "100k", 1, 1.e12));
    }

    private double computeGainMax()
    {
        // With R2 = 1000 and R1 = 250 this gives 2·(4 + 1) = 10, the default maximum target.
        double g = r2Std / r1Std + 1;
        return g + g;
    }

    private double computeGainMin()
    {
        // VR1 adds to R1 in the divider, so with R2 = 1000, R1 = 250 and VR1 = 1750 the gain falls
        // to 2·(1000/2000 + 1) = 3.
        double g = r2Std / (r1Std + vr1Std) + 1;
        return g + g;
    }

    /**
     * Builds a fresh list of drawn parts on each call. All four R2 resistors carry the same label,
     * so findProperty and listProperties report one shared value for them. The GMin and GMax text
     * labels match the gain entries that listProperties adds.
     */
    static ArrayList buildSchematicParts()
    {
        ArrayList al = new ArrayList();
        al.add(new CompositeShape(200, 175, Shape.opAmpFlipped,
                "U1", 40, -10, 80, -10));
        al.add(new CompositeShape(200, -75, Shape.opAmp,
                "U2", 40, -100, 80, -100));
        al.add(new CompositeShape(50, 25, Shape.resistorVertical,
                "R1", 20, -20, 20, -40));
        al.add(new CompositeShape(75, -100, Shape.resistorHorizontal,
                "R2", 0, 20, 0, -35));
        al.add(new CompositeShape(275, 50, Shape.resistorHorizontal,
                "R2", 0, 40, 0, 20));
        al.add(new CompositeShape(275, 0, Shape.resistorHorizontal,
                "R2", 55, 25, 55, 5));
        al.add(new CompositeShape(275, -50, Shape.resistorHorizontal,
                "R2", 0, -35, 0, -55));
        al.add(new CompositeShape(75, 100, Shape.potentiometer,
                "VR1", -20, 20, 20, 20));
        al.add(new CompositeShape(50, -100, Shape.groundHorizontal));

        al.add(new Line(new float[] {0, 150}, new float[] {150, 150}));
        al.add(new Line(new float[] {0, 150}, new float[] {-150, -150}));
        al.add(new Line(new float[] {150, 150, 250, 250},
                new float[] {100, 50, 50, 0}));
        al.add(new Line(new float[] {100, 150},
                new float[] {50, 50}));
        al.add(new Line(new float[] {150, 150, 250},
                new float[] {-100, -50, -50}));
        al.add(new Line(new float[] {350, 350, 400},
                new float[] {50, 150, 150}));
        al.add(new Line(new float[] {350, 350},
                new float[] {0, -125}));
        al.add(new Line(new float[] {50, 50},
                new float[] {50, 100}));
        al.add(new Line(new float[] {50, 150},
                new float[] {-50, -50}));
        al.add(new Junction(150, 100));
        al.add(new Junction(150, 50));
        al.add(new Junction(150, -50));
        al.add(new Junction(150, -100));
        al.add(new Junction(250, 50));
        al.add(new Junction(350, 125));
        al.add(new Junction(350, -50));
        al.add(new TextLabel("GMin", 50, -225));
        al.add(new TextLabel("GMax", 50, -250));
        return al;
    }

/************************************************************************
 * 
 * Returns the minimum required gain-bandwidth product for the op amps used 
 * by this element.
 */
    private double computeGbw()
    {
        // Uses the maximum gain target rather than the gain of the chosen parts, so the result
        // does not change when resistors are rounded or swept.
        return multiplyAll(maxGain, freq, 100);
    }

    /**
     * Text for the GMax label: the gain from the standard part values in scientific form, followed
     * by its decibel equivalent.
     */
    private String gainMaxLabel()
    {
        double gain = computeGainMax();
        return TheApp.formatString(R.string.VarAmpSchGainMax2,
                UnitFormatter.formatScientific(gain),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
    }

    /**
     * Text for the GMin label, built the same way from the minimum-gain formula.
     */
    private String gainMinLabel()
    {
        double gain = computeGainMin();
        return TheApp.formatString(R.string.VarAmpSchGainMin2,
                UnitFormatter.formatScientific(gain),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
    }

    @Override
    public final Component findProperty(String schemLabel, boolean simpleView)
    {
        // Any label outside this switch, including GMin and GMax, yields null.
        switch (schemLabel)
        {
            case "R1":
                return new Component(this, schemLabel, 1,
                        r1Ideal, r1Std);

            case "R2":
                return new Component(this, schemLabel, 1,
                        r2Ideal, r2Std);

            case "VR1":
                return new Component(this, schemLabel, 1,
                        vr1Ideal, vr1Std);

            // Both op amps get the same entry, and the minimum GBW detail is added only outside
            // simple view.
            case "U1":
            case "U2":
                Component comp = new Component(this, schemLabel,
                        47, TheApp.loadString(R.string.LblOA));
                if(!simpleView)
                    comp.addDetail(TheApp.loadString(R.string.ICMinGBW),
                            UnitFormatter.formatHertz(computeGbw()));
                return comp;
        }
        return null;
    }
    
    @Override
    public final ArrayList listProperties(boolean simpleView)
    {
        // The entries mirror findProperty for the five labelled parts and add GMin and GMax text
        // entries, whose values come from the standard resistor values at call time.
        ArrayList al = new ArrayList();
        al.add(new Component(this, "R1", 1,
                r1Ideal, r1Std));
        
        al.add(new Component(this, "R2", 1,
                r2Ideal, r2Std));
        
        al.add(new Component(this, "VR1", 1,
                vr1Ideal, vr1Std));
        
        Component oaComp = new Component(this, "U1",
                47, TheApp.loadString(R.string.LblOA));
        if(!simpleView)
            oaComp.addDetail(TheApp.loadString(R.string.ICMinGBW),
                    UnitFormatter.formatHertz(computeGbw()));
        al.add(oaComp);
        
        oaComp = new Component(this, "U2",
                47, TheApp.loadString(R.string.LblOA));
        if(!simpleView)
            oaComp.addDetail(TheApp.loadString(R.string.ICMinGBW),
                    UnitFormatter.formatHertz(computeGbw()));
        al.add(oaComp);
        
        al.add(new Component(this, "GMin", -49, gainMinLabel()));
        al.add(new Component(this, "GMax", -49, gainMaxLabel()));
        return al;
    }
    
    @Override
    public final float[][] getPoints()
    {
        //3 terminals.
        float[][] pt =new float[][] {
                new float[] {1, 1}, {1, 1}, {1}};
        return pt;
    }

    @Override
    public final ArrayList listElements(boolean simpleView)
    {
        ArrayList al = new ArrayList();
        // These gains use the standard values, so they show the effect of series rounding rather
        // than the requested targets.
        double gain = computeGainMin();
        al.add(new StringPair(TheApp.loadString(R.string.VarAmpGainMin),
                TheApp.formatString(R.string.VarAmpGainParam2,
                        UnitFormatter.formatScientific(gain),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        gain = computeGainMax();
        al.add(new StringPair(TheApp.loadString(R.string.VarAmpGainMax),
                TheApp.formatString(R.string.VarAmpGainParam2,
                        UnitFormatter.formatScientific(gain),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        if(!simpleView)
            al.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
                    UnitFormatter.formatHertz(computeGbw())));
        return al;
    }

    @Override
    public final ArrayList listChildren(boolean simpleView)
    {
        // Returns a newly built list on every call.
        return buildSchematicParts();
    }

    @Override
    public final void computeAll(double[] eSerValues, double[] offsetVoltage,
            double[] senNoise)
    {
        final double r2Default = 1.e3;
        // Without a series, R2 is fixed at 1 kΩ and R1 and VR1 are solved exactly from the two
        // gain formulas: R1 = 2R2/(Gmax − 2) and R1 + VR1 = 2R2/(Gmin − 2). With Gmax = 10 and
        // Gmin = 3 this gives R1 = 250 and VR1 = 1750. Both targets must exceed 2, or the values
        // come out negative or infinite.
        if(eSerValues == null )
        {
            r2Ideal = r2Std = r2Default;
            r1Ideal = 2*r2Default / (maxGain - 2);
            r1Std = r1Ideal;
            vr1Ideal = 2*r2Default / (minGain - 2) - r1Ideal;
            vr1Std = vr1Ideal;
            return;
        }
        double[] r1Pair = new double[2];
        double[] vr1Pair = new double[2];
        // VR1 is rounded in the default series, while R1 and R2 use eSerValues.
        final double[] eSer2 = ESeries.defaultValues();
        // Starting at the largest double lets the first finite score win. If eSerValues is empty,
        // no candidate is scored and the later scaling acts on the earlier field values.
        double minVariation = Double.MAX_VALUE;
        //Picks the combination whose gains deviate least from the targets.
        for(double stdR2 : eSerValues )
        {
            final double twoR2 = 2*stdR2;
            final double idealR1 = twoR2 / (maxGain - 2);
            // The two series values that bracket the ideal R1 go into r1Pair, and the inner
            // loop walks from the returned index down to 0, so each bracketing value is tried.
            int index1 = ESeries.roundToNearestPair(idealR1, eSerValues, r1Pair);
            
            do
            {
                index1--;
                //A lower value of stdR1 is possible, not just idealR1.
                final double stdR1 = r1Pair[index1];
                // VR1 is solved against the rounded R1, so it absorbs part of R1's rounding error
                // for the minimum gain.
                final double idealVr1 = twoR2/(minGain-2) - stdR1;
                int index2 = ESeries.roundToNearestPair(idealVr1, eSer2,
                        vr1Pair);
                do
                {
                    index2--;
                    final double stdVr1 = vr1Pair[index2];
                    // Each score is the sum of the two relative gain errors. A maximum gain of
                    // 10.5 against a target of 10 adds 0.05, and a minimum of 2.97 against 3 adds
                    // 0.01, for 0.06.
                    double max = stdR2/stdR1 + 1;
                    max = max * 2 / maxGain;
                    max = Math.abs(max - 1);
                    double min = stdR2 / (stdR1 + stdVr1) + 1;
                    min = min * 2 / minGain;
                    min = Math.abs(min - 1);
                    double odds = max + min;
                    // The strict comparison keeps the earliest candidate on a tie.
                    if(odds < minVariation)
                    {
                        r1Ideal = idealR1;
                        r1Std = stdR1;
                        r2Std = stdR2;
                        vr1Ideal = idealVr1;
                        vr1Std = stdVr1;
                        minVariation = odds;
                    }
                }
                while(index2 > 0);
            }
            while(index1 > 0);
        }
        // minVariation is reused here as the scale factor from decadeScale. Multiplying every
        // resistor by one factor leaves both gain ratios, and so the score, unchanged.
        minVariation = ESeries.decadeScale(r2Default, eSerValues);
        r1Ideal *= minVariation;
        r1Std *= minVariation;
        // r2Ideal takes the scaled chosen R2, since the search keeps no separate ideal R2.
        r2Ideal = (r2Std *= minVariation);
        vr1Ideal *= minVariation;
        vr1Std *= minVariation;
    }

    @Override
    public final void setValue(String partLabel, double value)
            throws CalcException
    {
        // Zero and negative values are rejected before any field changes; an unknown label is
        // accepted and changes nothing.
        if(value <= 0)
            throw new CalcException(
                    TheApp.formatString(R.string.SchExInvalidVal1, partLabel));
        switch (partLabel)
        {
            // A fixed value sets the ideal and standard values alike, so both show the same
            // value.
            case "R1":
                r1Ideal = value;
                r1Std = value;
                break;
            case "R2":
                r2Ideal = value;
                r2Std = value;
                break;
            case "VR1":
                vr1Ideal = value;
                vr1Std = value;
                break;
        }
    }

    @Override
    public final void setSweep(String partLabel, double min, double[] eSerValues,
            double[] offsetVoltage, double[] senNoise) throws CalcException
    {
        // min is the value forced on the swept part. The other two parts are solved from it so
        // both gain targets hold, then rounded.
        if(min <= 0)
            throw new CalcException(
                    TheApp.formatString(R.string.SchExInvalidVal1, partLabel));
        // VR1 is always rounded in the default series, and the fixed resistors in eSerValues.
        final double eSer2[] = ESeries.defaultValues();
        final double r2L;
        switch (partLabel)
        {
            case "R1":
                r1Ideal = min;
                r1Std = min;
                
                // Follows from Gmax = 2(1 + R2/R1): R1 = 250 with Gmax = 10 gives R2 = 1000.
                r2Ideal = min*(maxGain - 2)/2;
                // The rounded R2 is kept only as the standard value; VR1 is still derived from the
                // unrounded R1.
                r2L = ESeries.roundToNearest(r2Ideal, eSerValues);
                r2Std = r2L;
                // Subtracting R1 from the minimum-gain total gives VR1 = R1(Gmax − Gmin)/(Gmin −
                // 2). R1 = 250, Gmax = 10 and Gmin = 3 give 1750.
                vr1Ideal = r1Ideal*(maxGain - minGain)/(minGain - 2);
                vr1Std = ESeries.roundToNearest(vr1Ideal, eSer2);
                
                break;
                
            case "R2":
                r2Ideal = min;
                r2Std = min;
                r1Ideal = min*2 / (maxGain - 2);
                r1Std = ESeries.roundToNearest(r1Ideal, eSerValues);
                // VR1 uses the rounded R1, as in computeAll, so it offsets R1's rounding for the
                // minimum gain.
                vr1Ideal = min*2/(minGain - 2) - r1Std;
                vr1Std = ESeries.roundToNearest(vr1Ideal, eSer2);
                break;
                
            case "VR1":
                vr1Ideal = min;
                vr1Std = min;
                // Inverts the same relation: VR1 = 1750 with Gmax = 10 and Gmin = 3 gives R1 =
                // 1750·1/7 = 250.
                r1Ideal = min*(minGain - 2)/(maxGain - minGain);
                r1Std = ESeries.roundToNearest(r1Ideal, eSerValues);
                final double topFactor = maxGain - minGain;
                // Simplifies to R1·(Gmax − 2)/2 using the ideal R1, so VR1 = 1750 gives R2 = 1000
                // with the example targets.
                r2Ideal = ((minGain - 2)*maxGain*vr1Ideal +
                        vr1Ideal*(4 - minGain * 2))/(2 *topFactor);
                r2Std = ESeries.roundToNearest(r2Ideal, eSerValues);
                break;
        }

    }

    @Override
    public final void sweepAll(double[] eSerValues, double[] offsetVoltage,
            double[] senNoise)
    {
        // Rounds each ideal value on its own, unlike computeAll, so here VR1 does not compensate
        // for R1's rounding.
        r1Std = ESeries.roundToNearest(r1Ideal, eSerValues);
        r2Std = ESeries.roundToNearest(r2Ideal, eSerValues);
        vr1Std = ESeries.roundToNearest(vr1Ideal, ESeries.defaultValues());
    }
    
    @Override
    public final void loadProperties(ParamMap propertyMap) throws CalcException
    {
        double g1 = propertyMap.getDouble("GainMin");
        double g2 = propertyMap.getDouble("GainMax");
        // The check runs before either field is assigned, so a rejected pair leaves the previous
        // targets in place.
        if(g1 >= g2)
            throw new CalcException(TheApp.loadString(R.string.VarAmpExMinMax));
        minGain = g1;
        maxGain = g2;
        
        // 100 kHz is passed as the fallback, matching the field's initial value.
        freq = propertyMap.getDoubleOr("Freq", 100.e3);
    }

    @Override
    public final Map mapValues(Object partLabel, Object textValue)
    {
        // Each linear entry maps to its dB twin and back. The twin gets an empty string when the
        // text does not parse.
        if(partLabel.equals("GainMin"))
        {
            HashMap map = new HashMap();
            try
            {
                double value = UnitFormatter.parseValue(textValue.toString());
                // Only positive ratios have a decibel value, so zero or negative input also blanks
                // GainMinDb.
                if(value > 0)
                {
                    value = UnitFormatter.voltageToDb(value);
                    map.put("GainMinDb", UnitFormatter.formatScientific(value));
                    return map;
                }
            }
            catch(NumberFormatException e)
            {
            }
            map.put("GainMinDb", "");
            return map;
        }
        if(partLabel.equals("GainMinDb"))
        {
            HashMap map = new HashMap();
            try
            {
                double value = UnitFormatter.parseValue(textValue.toString());
                // Any decibel number gives a positive ratio, so no range check is needed here; 20
                // dB becomes 10.
                value = UnitFormatter.dbVoltageRatio(value);
                map.put("GainMin", UnitFormatter.formatScientific(value));
                return map;
            }
            catch(NumberFormatException e)
            {
            }
            map.put("GainMin", "");
            return map;
        }
        if(partLabel.equals("GainMax"))
        {
            HashMap map = new HashMap();
            try
            {
                double value = UnitFormatter.parseValue(textValue.toString());
                // Same rule as GainMin: a non-positive or unparsable ratio blanks GainMaxDb.
                if(value > 0)
                {
                    value = UnitFormatter.voltageToDb(value);
                    map.put("GainMaxDb", UnitFormatter.formatScientific(value));
                    return map;
                }
            }
            catch(NumberFormatException e)
            {
            }
            map.put("GainMaxDb", "");
            return map;
        }
        if(partLabel.equals("GainMaxDb"))
        {
            HashMap map = new HashMap();
            try
            {
                double value = UnitFormatter.parseValue(textValue.toString());
                value = UnitFormatter.dbVoltageRatio(value);
                map.put("GainMax", UnitFormatter.formatScientific(value));
                return map;
            }
            catch(NumberFormatException e)
            {
            }
            map.put("GainMax", "");
            return map;
        }
        // Labels other than the four gain entries produce no mapped values.
        return null;
    }
}
