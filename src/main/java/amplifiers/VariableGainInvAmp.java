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

/**
 * A variable-gain inverting amplifier with input resistor R1, a feedback path made of R2 in series
 * with the potentiometer VR1, and R3 sized from the other resistors.
 *
 * <pre>
 *  |GainMin| = R2 / R1
 *  |GainMax| = (R2 + VR1) / R1
 *  Rp = R2 + VR1 / 2
 *  R3 = R1 * Rp / (R1 + Rp)
 * </pre>
 *
 * The design is expressed as a pair of gain bounds ({@code GainMin} and the larger
 * {@code GainMax}, in V/V) and a frequency used for the op-amp's gain-bandwidth requirement.
 */
final class VariableGainInvAmp extends CircuitElement
{
    /** Calculated resistances, in ohms. */
    private double r1Top, r2Top, r3Top, vr1Top;
    /** Input resistance (standard value of R1), in ohms. */
    private double rin;
    /** Standard values of R2, R3 and VR1, in ohms. */
    private double r2Bottom, r3Bottom, vr1Bottom; 
    
    /** Vars to hold user input. */
    private double gainMin, gainMax, freq;

    /**
     * Constructs the default inverting, gain-range amplifier.
     *
     * @param dbId the identifier passed to the base element.
     */
    VariableGainInvAmp(int dbId)
    {
        super(AmplifierType.VarGainInvAmplifier, dbId);
        // A value of -1 marks that nothing has been computed yet.
        r1Top = r2Top = r3Top = vr1Top = rin = r2Bottom = r3Bottom = vr1Bottom =  -1;
        gainMin = gainMax = 0;
        freq = 100e3;
        
        AbstractMap pm = getPropertySet();
        // GainMin may be 0, while GainMax must be at least 0.001.
        pm.put("GainMin",    new Message( 3, R.string.VarAmpInGainMin, "1", 0.0D, 1E06));
        pm.put("GainMinDb",  new Message( 3, R.string.AmpInGainDb, "0", -60.0D, 120.0D));
        pm.put("GainMax",    new Message( 3, R.string.VarAmpInGainMax, "10", 0.001D, 1E06));
        pm.put("GainMaxDb",  new Message( 3, R.string.AmpInGainDb, "20", -60.0D, 120.0D));
        pm.put("Freq",       new Message( 3, R.string.AmpInFreq, "100k", 1D, 1E12));
    }

    /**
     * Gets the product of the input resistance and the minumum gain
     * @param res the input resistance
     * @return the product of res * gainMin
     */
    private double minGainTimes(final double res)
    {
        return gainMin * res;
    }

    /**
     * Computes the gain error, in V/V. When a minimum gain is set, the error is taken against
     * gainMin times the input resistance, otherwise against the input resistance alone.
     * @param res a R2 resistance value
     * @param gain the input resistance the error is computed against
     * @return the gain error, as a unitless ratio.
     */
    private double gainError(final double res, final double gain)
    {
        // With gainMin set, the ratio is measured against gain times gainMin, and a non-positive
        // input resistance counts as a full error of 1. Example: res 1000, gain 1000, gainMin 1
        // gives an error of 0.
        if (gainMin > 0)
        { //choose from the gainMin
            if (gain > 0)
                return res / (gain * gainMin) - 1;
            else
                return 1;
        }
        
        if (gain > 0)
            return res / gain - 1;
        
        // Both gainMin and the resistance are non-positive, so no error is counted.
        return 0;
    }

    /**
     * Computes the magnitude of the gain with the full pot resistance in the feedback path.
     * @return the maximum gain magnitude, in volts/volt (or unitless), and positive
     */
    private double maxGain()
    {
        // Assumes rin is non-zero; with the -1 set in the constructor the result is negative until
        // values are computed.
        return (r2Bottom +  vr1Bottom) / rin;
    }
    
    /**
     * Computes the magnitude of the gain with the pot resistance at 0 ohms.
     * @return the minimum gain magnitude, in volts/volt (or unitless), and positive
     */
    private double minGain()
    {
        return r2Bottom / rin;
    }
    
    /**
     * Constructs the schematic view.
     *
     * @return a list containing all schematic elements.
     */
    static ArrayList buildSchematic()
    {
        final ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(200, 75, Shape.opAmp, "U1", 40, -10, 40, -100));

        //components
        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        shapes.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        shapes.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        
        shapes.add(new CompositeShape(175, 150, Shape.potentiometer, "VR1", -20, 20, 20, 20));
        shapes.add(new CompositeShape(50, 0, Shape.groundHorizontal));

        // wires
        shapes.add(new Line(new float[]{0,   50},  new float[]{150, 150}));
        shapes.add(new Line(new float[]{150, 150}, new float[]{150, 50}));
        shapes.add(new Line(new float[]{150, 200}, new float[]{100, 100}));
        shapes.add(new Line(new float[]{350, 350, 400}, new float[]{25, 150, 150}));
              
        //junctions
        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(150, 100));
        shapes.add(new Junction(350, 150));

        shapes.add(new TextLabel("GMin", 75, -75));
        shapes.add(new TextLabel("GMax", 75, -100));
        return shapes;
    }
    
    /**
     * Computes and returns the GBW of the amplifier.
     * @return the gain-bandwidth product
     */
    private double gainBandwidth()
    {
        // Multiplies gainMax by the frequency and by 100. Example: gain 10 at 100 kHz gives 100
        // MHz.
        return CircuitElement.multiplyAll(gainMax, freq, 100);
    }  
    
    /**
     * Creates the gain-maximum label for the scematic.
     * @return a label specifying the maximum gain, in V/V and dB
     */
    private String gainMaxLabel()
    {
        final double gain = maxGain();
        final String gainLabel = UnitFormatter.formatScientific(gain);
        return TheApp.formatString(R.string.VarAmpSchGainMax2, gainLabel, 
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
    }

    /**
     * Creates the gain-minimum label for the scematic.
     * @return a label specifying the minimum gain, in V/V and dB.
     */    
    private String gainMinLabel()
    {
        final double gain = minGain();
        final String gainLabel = UnitFormatter.formatScientific(gain);
        return TheApp.formatString(R.string.VarAmpSchGainMin2, gainLabel,
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
    }

    /** {@inheritDoc} */
    @Override
    public Component findProperty(String key, boolean loading)
    {
        switch (key)
        {
            case "U1": 
                Component o = new Component(this, "U1", 47,
                                            TheApp.loadString(R.string.LblOA));
                if (!loading)
                    o.addDetail(TheApp.loadString(R.string.ICMinGBW), 
                                UnitFormatter.formatHertz(gainBandwidth()));
                return o;
            case "R1":
                return new Component(this, "R1", 1, r1Top, rin); 
            case "R2":
                return new Component(this, "R2", 1, r2Top, r2Bottom);
            case "R3":
                return new Component(this, "R3", 1, r3Top, r3Bottom);
            case "VR1": 
                return new Component(this, "VR1", 1, vr1Top, vr1Bottom);
         }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public ArrayList listProperties(boolean loading)
    {
        ArrayList props = new ArrayList();
        props.add(new Component(this, "R1", 1, r1Top, rin));
        props.add(new Component(this, "R2", 1, r2Top, r2Bottom));
        props.add(new Component(this, "R3", 1, r3Top, r3Bottom));
        props.add(new Component(this, "VR1", 1,  vr1Top, vr1Bottom));
        
        Component oa = new Component(this, "U1", 47,
                                     TheApp.loadString(R.string.LblOA));        
        if (!loading)
            oa.addDetail(TheApp.loadString(R.string.ICMinGBW), 
                         UnitFormatter.formatHertz(gainBandwidth())); 
        props.add(oa);
        
        props.add(new Component(this, "GMin", -49, gainMinLabel()));
        props.add(new Component(this, "GMax", -49, gainMaxLabel()));

        return props;
    }
    
    /** {@inheritDoc} */
    @Override
    public float[][] getPoints()
    {
        // One row of points for each listed group of values, in the same order as the returned
        // arrays.
        return new float[][]{{1,1}, {1,1}, {1}};
    }
    
    /** {@inheritDoc} */
    @Override
    public ArrayList listElements(boolean loading)
    {
        final ArrayList ret = new ArrayList();
       
        double gain = minGain();
        final String gainLabel = UnitFormatter.formatScientific(gain);
        final String gainDbLabel = UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain));
        ret.add(new StringPair(TheApp.loadString(R.string.VarAmpGainMin),
                TheApp.formatString(R.string.VarAmpGainParam2, gainLabel, gainDbLabel)));

        gain = maxGain();
        final String gainLabel2 = UnitFormatter.formatScientific(gain);
        final String gainDbLabel2 = UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain));
        ret.add(new StringPair(TheApp.loadString(R.string.VarAmpGainMax),
                TheApp.formatString(R.string.VarAmpGainParam2, gainLabel2, gainDbLabel2)));
       
        ret.add(new StringPair(TheApp.loadString(R.string.VarAmpRin), 
                UnitFormatter.formatResistance(rin)));
        
        if (!loading)
            ret.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
                                   UnitFormatter.formatHertz(gainBandwidth()))); 
        
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public ArrayList listChildren(boolean loading)
    {
        return buildSchematic();
    }

    /** {@inheritDoc} */
    @Override
    public void computeAll(final double[] rSet, final double[] cSet, final double[] lSet)
    {
        if (rSet == null)
        {
            // Without a resistor series, R1 is fixed at 10k and every standard value equals its
            // exact value. Example: gains 1 and 10 give R2 10k, VR1 90k and R3 about 8.46k.
            r1Top = 10000.0;
            r2Top = gainMin * r1Top;
            vr1Top = gainMax * r1Top - r2Top;
            // r2Bottom is used briefly to hold the mid-travel feedback resistance and is
            // overwritten with R2 below, so this order must stay.
            r2Bottom = r2Top + vr1Top / 2; // R2 plus half of VR1, in parallel with R1 gives R3
            r3Top = r1Top * r2Bottom / (r1Top + r2Bottom);
            
            rin = r1Top;
            r2Bottom = r2Top;
            r3Bottom = r3Top;
            vr1Bottom = vr1Top;
            return;
        }
        
         // Keeps the best candidate found so far; a combined error must fall strictly below this
         // to replace the stored values, so on ties the earlier candidate in rSet wins.
         double pr1Top, pr2Target, pVr1Top, pVr1Bottom, rErrMin = Double.MAX_VALUE, gainErr, gainErrAndCal;
         int j, k;
         final double[] nearestR = new double[2];
         final double[] vrNear = new double[2];
         final double[] vrSet = ESeries.defaultValues();
         
        //Rbest
        for (double pRin : rSet)
        {
            pr2Target = minGainTimes(pRin); // exact R2 for the minimum gain
            // ESeries.roundToNearestPair fills nearestR with the standard values around the target and
            // returns how many it filled; the loop then tries each of them from the last index
            // down to index 0.
            j = ESeries.roundToNearestPair(pr2Target, rSet, nearestR);
            do
            {
                j--;
                pr1Top = nearestR[j];
                gainErr = Math.abs(gainError(pr1Top, pRin));
                // Screens R2 on its own error first, so the pot values are only searched for an R2
                // that could still beat the current best total.
                if (gainErr < rErrMin)
                {
                    // The pot must add enough resistance for the maximum gain. Example: gainMax
                    // 10, pRin 1000 and R2 of 1000 need a pot of 9000 ohms.
                    pVr1Top = gainMax * pRin - pr1Top;
                    // Pot values are chosen from the default series, not from rSet, so the pot can
                    // come from a different series than the fixed resistors.
                    k = ESeries.roundToNearestPair(pVr1Top, vrSet, vrNear);
                    do
                    {
                        k--;
                        pVr1Bottom = vrNear[k];
                        // The total error adds the absolute minimum-gain error to the relative
                        // error of the maximum gain reached with this pot value.
                        gainErrAndCal = gainErr + Math.abs((pr1Top + pVr1Bottom) / (gainMax * pRin) - 1);
                        if (gainErrAndCal < rErrMin)
                        {
                            rin = pRin;
                            // Stores the exact target for R2, while r2Bottom holds the chosen
                            // standard value.
                            r2Top = pr2Target;
                            r2Bottom = pr1Top;
                            vr1Top      = pVr1Top;
                            vr1Bottom   = pVr1Bottom;
                            rErrMin = gainErrAndCal;                           
                        }
                    } while (k > 0);
                }
            } while (j > 0);
        }
        
        //scale to decade and correct with the standard decade
        final double offset = ESeries.decadeScale(10000.0, rSet);
        rin = rin * offset;
        r2Top = r2Top * offset;
        r2Bottom = r2Bottom * offset;
        vr1Top = vr1Top * offset;
        vr1Bottom = vr1Bottom * offset;
   
        //transfer the values
        r1Top = rin;
        // Uses the wiper at mid-travel, so R3 matches R1 in parallel with R2 plus half of VR1, for
        // example R1 10k with R2 10k and VR1 90k gives 55k and an R3 near 8.46k.
        final double feedback = vr1Bottom / 2 + r2Bottom;
        r3Top = rin * feedback / (rin + feedback);
        // Only R3 is rounded here; the other standard values come from the search.
        r3Bottom = ESeries.roundToNearest(r3Top, rSet);
    }

    /** {@inheritDoc} */
    @Override
    public void setValue(String key, double value) throws CalcException
    {
        // Negative values are rejected for every key; R2 is stored before the stricter zero check,
        // so it alone may be set to zero.
        if (value < 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
        
        switch (key)
        {
            case "R2":
                // Returns right away, so a zero R2 never reaches the zero check below.
                r2Bottom = r2Top = value;
                return;
            case "R3":
                // stored before the zero check below
                r3Bottom = r3Top = value;
                break;
        }

        // R3 has been stored by now, so a zero R3 is kept even though this throws.
        if (value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));

        switch (key)
        {
            case "R1":
                r1Top = value;
                rin = r1Top;
                break;
            case "VR1": 
                vr1Bottom = vr1Top = value;
                break;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void setSweep(final String label, double value, 
                         final double[] rSet, final double[] cSet, final double[] lSet) 
                         throws CalcException
    {
        double feedback;
        switch (label)
        {
            case "R2": // R2 sets the minimum gain, R1 follows from it
                // R2 and gainMin must both be positive, since R1 is R2 divided by gainMin.
                if (value <= 0 || gainMin <= 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));

                r2Top = value; r2Bottom = value;
                r1Top = value / gainMin;
                rin = ESeries.roundToNearest(r1Top, rSet);
                // The pot makes up the rest of the maximum-gain feedback from the rounded rin, so
                // the result follows the rounding of R1.
                vr1Top = gainMax * rin - value;
                vr1Bottom = ESeries.roundToNearest(vr1Top, ESeries.defaultValues());
                feedback = vr1Bottom / 2 + value;
                r3Top = rin * feedback / (rin + feedback);
                r3Bottom = ESeries.roundToNearest(r3Top, rSet);
                return;
            case "R3":
                if (value < 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
                r3Top = value; r3Bottom = value;
                return;
            case "R1": // R1 is fixed, R2 and VR1 follow from the gains
                if (value <= 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));

                r1Top = value; rin = value;
                r2Top = minGainTimes(value);
                r2Bottom = ESeries.roundToNearest(r2Top, rSet);
                vr1Top = gainMax * value - r2Bottom;
                vr1Bottom = ESeries.roundToNearest(vr1Top, ESeries.defaultValues());
                feedback = vr1Bottom / 2 + r2Bottom;
                r3Top = value * feedback / (value + feedback);
                r3Bottom = ESeries.roundToNearest(r3Top, rSet);
                return;
            case "VR1": // the pot spans the gain range
                if (value <= 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));

                vr1Top = value; vr1Bottom = value;
                // R1 is set so the pot's full travel spans the gain range. Example: VR1 90k with
                // gains 1 and 10 gives R1 10k; equal gains would divide by zero, which
                // loadProperties prevents.
                r1Top = value / (gainMax - gainMin);
                rin = ESeries.roundToNearest(r1Top, rSet);
                r2Top = gainMin * rin;
                r2Bottom = ESeries.roundToNearest(r2Top, rSet);
                feedback = value / 2 + r2Bottom;
                r3Top = rin * feedback / (rin + feedback);
                r3Bottom = ESeries.roundToNearest(r3Top, rSet);
                return;
            default:
                if (value <= 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void sweepAll(final double[] rSet, final double[] cSet, final double[] lSet)
    {
        // Rounds each exact value to the series; VR1 uses the default series, as the other paths do.
        rin = ESeries.roundToNearest(r1Top, rSet);
        r2Bottom = ESeries.roundToNearest(r2Top, rSet);
        r3Bottom = ESeries.roundToNearest(r3Top, rSet);
        vr1Bottom = ESeries.roundToNearest(vr1Top, ESeries.defaultValues());
    }

    /** {@inheritDoc} */
    @Override
    public void loadProperties(ParamMap save) throws CalcException
    {
        final double gain1 = save.getDouble("GainMin");
        final double gain2 = save.getDouble("GainMax");
        // Requires GainMin strictly below GainMax; equal bounds would leave no range for the pot
        // and give a zero divisor in setSweep.
        if (gain1 >= gain2)
            throw new CalcException(TheApp.loadString(R.string.VarAmpExMinMax));
        
        gainMin = gain1; 
        gainMax = gain2;
        
        // Frequency falls back to 100 kHz when not saved, the same as the constructor default.
        freq = save.getDoubleOr("Freq", 100e3);
    }
    
    /** {@inheritDoc} */
    @Override
    public Map mapValues(Object key, Object value)
    {
        if (key.equals("GainMin"))
        {
            Map retVal = new HashMap();

            try
            {
                double gain = UnitFormatter.parseValue(value.toString());
                // A gain of zero or below has no dB value, so the dB field is cleared; unparsable
                // input is cleared the same way.
                if (gain > 0)
                {
                    retVal.put("GainMinDb", 
                        UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gain)));
                    return retVal;
                }
            } catch (NumberFormatException ex)
            {
            }
            retVal.put("GainMinDb", "");
            return retVal;
        }

        if (key.equals("GainMinDb"))
        {
            Map retVal = new HashMap();

            try
            {
                // Any parsable dB gives a positive ratio, so the dB fields need no sign check.
                double db = UnitFormatter.parseValue(value.toString());
                retVal.put("GainMin",
                    UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(db)));
            } catch (NumberFormatException ex)
            {
                retVal.put("GainMin", "");
            }
            return retVal;
        }
        
        if (key.equals("GainMax"))
        {
            Map retVal = new HashMap();

            try
            {
                double gain = UnitFormatter.parseValue(value.toString());
                if (gain > 0)
                {
                    retVal.put("GainMaxDb",
                        UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gain)));
                    return retVal;
                }
            } catch (NumberFormatException ex)
            {
            }
            retVal.put("GainMaxDb", "");
            return retVal;
        }

        if (key.equals("GainMaxDb"))
        {
            Map retVal = new HashMap();

            try
            {
                double db = UnitFormatter.parseValue(value.toString());
                retVal.put("GainMax",
                    UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(db)));
            } catch (NumberFormatException ex)
            {
                retVal.put("GainMax", "");
            }
            return retVal;
        }
        
        // Returns null for keys that have no linked field.
        return null;
    }
}
