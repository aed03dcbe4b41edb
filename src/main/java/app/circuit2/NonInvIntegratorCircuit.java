/*
 * Models a non-inverting op-amp integrator built from two matching resistors and two matching
 * capacitors. Its target time constant `time` is loaded from the Time property, and its crossover
 * frequency is 1/(2π·RC). computeAll, setSweep and setValue choose R and C so that R·C approaches
 * `time`, keeping ideal values in res1/cap1 and series-rounded ones in res2/cap2. The netlist,
 * summaries and gain-bandwidth then read the rounded pair through rcProduct. mapValues keeps the
 * Time and Freq inputs in step, and runSweep streams candidate R/C pairs with their deviation to a
 * listener.
 */
package app.circuit2;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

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
import java.util.HashMap;
import java.util.Map;

final class NonInvIntegratorCircuit extends CircuitElement
                    implements Solver, Simulation
{
    /**
     * Target integration time constant, assigned only in loadProperties; every sizing method aims
     * for R·C equal to it.
     */
    private double time = 0;
    private double cap1 = -1;   // ideal capacitance
    private double res1 = -1;   // ideal resistance
    private double cap2 = -1;   // capacitance rounded to its series
    private double res2 = -1;   // resistance rounded to its series

    NonInvIntegratorCircuit(int type)
    {
        // Registers the Time and Freq inputs with defaults 1.59 and 0.1, which are reciprocal
        // through 1/(2π·t): 1/(2π·1.59) ≈ 0.1.
        super(OpAmpCircuitType.NonInvIntegrator, type);
        AbstractMap map = getPropertySet();
        map.put("Time", new Message(3, R.string.IntInTime, "1.59",
                                    0.001, 1000));  // .001 - 1k
        map.put("Freq", new Message(3, R.string.IntInCrossFreq, "0.1",
                                    1.6e-6, 160));  // 1.6u - 160
    }

    static ArrayList/*Drawable*/ buildLayout()
    {
        // Schematic drawables in layout coordinates: the op-amp, both resistors and capacitors
        // with their labels, two grounds, the wires, three junction dots and the "I" label that
        // listProperties fills with the time and frequency.
        ArrayList list = new ArrayList();
        list.add(new CompositeShape(275, 175, Shape.opAmp, "U1", -40, -5, 30, -5)); // opamp
        list.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        list.add(new CompositeShape(225, 25, Shape.resistorVertical, "R2", 20, -20, 20, -40));
        list.add(new CompositeShape(150, 0, Shape.capacitorVertical, "C1", -60, -20, -30, -40, 1));
        list.add(new CompositeShape(375, 50, Shape.capacitorHorizontal, "C2", 0, 30, -10, -40));
        list.add(new CompositeShape(150, -50, Shape.ground));   // ground
        list.add(new CompositeShape(225, -50, Shape.ground));

        list.add(new Line(new float[]{0, 50}, new float[]{150, 150}));  // input
        list.add(new Line(new float[]{150, 150, 225}, new float[]{25, 150, 150}));
        list.add(new Line(new float[]{225, 225, 350}, new float[]{100, 50, 50}));
        list.add(new Line(new float[]{425, 425, 475}, new float[]{50, 150, 150}));  // output
        list.add(new Junction(150, 150));
        list.add(new Junction(225, 50));
        list.add(new Junction(425, 125));
        list.add(new TextLabel("I", 75, -125));
        return list;
    }

    private double gainBandwidth()
    {
        // Minimum op-amp gain-bandwidth shown as a detail, derived through the inherited
        // multiplyAll from 1/(π·RC) of the rounded parts and the factor 1000.
        return multiplyAll(1, 1/(rcProduct() * Math.PI), 1000);
    }

    private double rcProduct()
    {
        return cap2*res2;
    }

    @Override
    public final void simulate(
            int id,
            String[] uiInput,
            double[] pInput,
            double[] resistorESeries,
            double[] capESeries)
            throws CalcException
    {
        // Only the time-tuning output is handled: the user's chosen R and C overwrite both ideal
        // and rounded values, so later listings show no rounding deviation.
        if(id == R.string.TuneLblTime) {
            try {
                res2 = res1 = UnitFormatter.parseValue(uiInput[0]);
                cap2 = cap1 = UnitFormatter.parseValue(uiInput[1]);
            } catch (NumberFormatException nfe) {
                // Parse failures are rethrown as CalcException so callers deal with one exception
                // type.
                throw new CalcException(nfe.getMessage());
            }
        }
    }

    /** Builds the simulation circuit. */
    @Override
    public final Simulation.Sweep getCircuit()
    {
        // Node 1 is the ground reference. The sweep source drives node 2, one R runs from 2 to 3
        // with one C from 3 to ground, the other R runs from ground to 4 with the other C from 4
        // to output node 5, and the voltmeter reads node 5 against ground.
        ArrayList chain = new ArrayList();
        chain.add( // input
            (new app.stamp.Sweep()).setNode(0, 1).setNode(1, 2));
        chain.add(
            ( Resistor2.create(res2) ).setNode(0, 2).setNode(1, 3));
        chain.add(
            ( Resistor2.create(res2) ).setNode(0, 1).setNode(1, 4));
        chain.add(
            ( Capacitor.create(cap2) ).setNode(0, 1).setNode(1, 3));
        chain.add(
            ( Capacitor.create(cap2) ).setNode(0, 4).setNode(1, 5));
        chain.add(  // opamp
                new OpAmp(gainBandwidth()).setNode(2, 5).setNode(1, 3).setNode(0, 4) );
        chain.add(  // ground
                new Ground().setNode(0, 1) );
        chain.add(  // output
                new Voltmeter().setNode(0, 1).setNode(1, 5) );

        // The sweep's reference frequency 1/(π·RC) is twice the integrator crossover frequency
        // 1/(2π·RC).
        return Simulation.Sweep.createRatioSweep(chain, 1d/(rcProduct() * Math.PI));
    }

    /**
     * @param id the element name.
     * @param shortOutput leaves out the op-amp details when set.
     */
    @Override
	public final Component findProperty(String id, boolean shortOutput)
    {
        // Both capacitors share one ideal/rounded pair and both resistors another, so C1 and C2,
        // like R1 and R2, report identical values; unknown ids give null.
        switch(id) {
            case "C1":
            case "C2":
                return new Component(this, id, 4, cap1, cap2);
            case "R1":
            case "R2":
                return new Component(this, id, 1, res1, res2);
            case "U1": {
                Component c = new Component(this, id, 47, TheApp.loadString(R.string.LblFetOA));
                if (!shortOutput)
                    c.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
                return c;
            }
        }
        return null;
	}

    @Override
	public final ArrayList listProperties(boolean shortOutput)
    {
		ArrayList list = new ArrayList();
        Component c = new Component(this, "C1", 4, cap1, cap2);
        list.add(c);
        c = new Component(this, "C2", 4, cap1, cap2);
        list.add(c);
        c = new Component(this, "R1", 1, res1, res2);
        list.add(c);
        c = new Component(this, "R2", 1, res1, res2);
        list.add(c);

        c = new Component(this, "U1", 47,
                TheApp.loadString(R.string.LblFetOA));
        if (!shortOutput)
            c.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        list.add(c);

        // Integration time is the rounded R·C and the frequency is 1/(2π·RC); for example, RC =
        // 1.59 gives about 0.1 Hz.
        double rc = rcProduct();
        c = new Component(this, "I", -49,
                TheApp.formatString(R.string.IntSchTimeFreq2,
                    UnitFormatter.formatSeconds(rc),	// int-time
                    UnitFormatter.formatHertz(1/(2*Math.PI*rc))));	// int-freq

        list.add(c);

        return list;
	}

    @Override
	public final ArrayList listElements(boolean shortOutput)
    {
		ArrayList list = new ArrayList();
        // Same time and frequency as the "I" label, with the GBW line left out when shortOutput is
        // set.
        double rc = rcProduct();
        list.add(new StringPair(TheApp.loadString(R.string.IntTime),
                                UnitFormatter.formatSeconds(rc)));
        list.add(new StringPair(TheApp.loadString(R.string.IntCrossFreq),
                                UnitFormatter.formatHertz(1/(2*Math.PI*rc))));
        if (!shortOutput) {
            list.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
                                    UnitFormatter.formatHertz(gainBandwidth())));
        }
        return list;
	}

    @Override
	public final ArrayList listChildren(boolean shortOutput)
    {
        return buildLayout();
    }

    @Override
    public final void computeAll(
            double[] slice,
            double[] maxRatio,
            double[] capESeries)
    {
        // Without a capacitor series nothing is rounded: R is fixed at 1 MΩ and C = time/1e6, so
        // time 1.59 gives 1.59 µF, and ideal and rounded values coincide.
        if (maxRatio == null)
        {
            res1 = res2 = 1e6;
            cap1 = cap2 = time/1e6;
            return;
        }

        // pick the resistor whose ideal capacitor rounds closest to its series
        double valR, valC1, valC2;
        valR = valC1 = valC2 = 0d;
        double minDev = Double.MAX_VALUE;
        int n = slice.length;
        // i splits slice in half; for a length of 12, the first loop visits indexes 11 down to 6
        // and the second visits 5 down to 0.
        int i = n >> 1;
        while(--n >= i) // upper half first, first best match wins
        {
            double desiredC = time/slice[n];
            double roundedC = ESeries.roundToNearest(desiredC, maxRatio);
            // Deviation is the relative error of the rounded R·C against time; for example, R 100k
            // with C rounded to 15 µ and time 1.59 gives |1 − 1.5/1.59| ≈ 0.057.
            double dev = Math.abs(1 - roundedC*slice[n]/time);
            if(dev < minDev)
            {
                minDev = dev;
                valR = slice[n];
                valC2 = roundedC;
                valC1 = desiredC;
            }
        }
        n = i;
        while(--n >= 0)
        {   // lower half, equal matches replace earlier ones
            double desiredC = time/slice[n];
            double roundedC = ESeries.roundToNearest(desiredC, maxRatio);
            double dev = Math.abs(1 - roundedC*slice[n]/time);
            // Using <= here lets a tie in the lower half replace the current match, so among equal
            // deviations the lowest index wins, including over any upper-half entry.
            if(dev <= minDev)
            {
                minDev = dev;
                valC1 = desiredC;
                valC2 = roundedC;
                valR = slice[n];
            }
        }
        // The chosen slice value is multiplied by the decade factor for 1 MΩ and both capacitances
        // are divided by it, so the products are unchanged and res1·cap1 still equals time.
        double sc = ESeries.decadeScale(1e6, slice);
        res1 = res2 = valR *sc;
        cap1 = valC1 /sc;
        cap2 = valC2 /sc;
    }

    @Override
	public final void setValue(String id, double value)
    throws CalcException
    {
        // Non-positive values are rejected before any field changes. Ids other than the four parts
        // are ignored, and time is left as it is, so R·C may no longer equal it.
        if(value <= 0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));

		switch(id)
		{
		case "C2":
		case "C1":
            cap1 = cap2 = value;
			break;
		case "R2":
		case "R1":
            res1 = res2 = value;
			break;
		}
    }

    @Override
	public final void setSweep(String id, double value,
            double[] slice,
            double[] maxRatio,
            double[] capESeries)
    throws CalcException
    {
        if(value <= 0)
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));

		switch(id)
		{
		case "C2":
		case "C1":
            cap2 = cap1 = value;
            // A fixed capacitor gives the ideal resistor time/C, stored first in res1 by the
            // chained assignment and then rounded to the slice series for res2.
            res2 = ESeries.roundToNearest(res1 = time/cap2, slice);
            break;
		case "R2":
		case "R1":
            res1 = res2 = value;
            // Likewise, a fixed resistor gives cap1 = time/R rounded to maxRatio; for example,
            // time 1.59 and R 100k give an ideal 15.9 µ.
            cap2 = ESeries.roundToNearest(cap1 = time/res1, maxRatio);
			break;
		}
	}

    /** Rounds the ideal values to their series. */
    @Override
	public final void sweepAll(double[] bestRatio, double[] capESeries, double[] otherSeries)
    {
        // Only the rounded fields change and the ideals stay put, so calling this again with other
        // series rounds from the same ideal values.
        cap2 = ESeries.roundToNearest(cap1, capESeries);
        res2 = ESeries.roundToNearest(res1, bestRatio);
    }

    //<editor-fold defaultstate="collapsed" desc="Persistance">
    private static final String
            K_Time = "Time",
            K_Frequency = "Freq";

    @Override
    public final void loadProperties(ParamMap pMap)
    throws CalcException
    {
        // Only Time is read back; Freq is derived from it through mapValues and is not kept in a
        // field.
        time   = pMap.getDouble(K_Time);
    }

    /** Either field may cause changing the other. */
    @Override
    public final Map mapValues(Object id1, Object id2)
    {
        // Time and frequency are reciprocal through 1/(2π·x), so one formula converts either way:
        // 1.59 gives about 0.1 Hz, and 0.1 Hz gives about 1.59 s. Non-positive or unparsable input
        // blanks the other field, and any other id returns null.
        if(id1.equals(K_Time)) {
            // adjust the frequency
            HashMap m = new HashMap();
            try {
                double d = UnitFormatter.parseValue(id2.toString());
                if(d > 0)
                    m.put(K_Frequency, UnitFormatter.formatHertz(1/(2*Math.PI*d)));
                else
                    m.put(K_Frequency, "");
            } catch (NumberFormatException ignore) {
                m.put(K_Frequency, "");
            }
            return m;
        } else if(id1.equals(K_Frequency)) {
            // adjust the time
            HashMap m = new HashMap();
            try {
                double d = UnitFormatter.parseValue(id2.toString());
                if(d > 0)
                    m.put(K_Time, UnitFormatter.formatSeconds(1/(2*Math.PI*d)));
                else
                    m.put(K_Time, "");
            } catch (NumberFormatException ignore) {
                m.put(K_Time, "");
            }
            return m;
        }
        return null;
    }

    @Override
    public final Choice[] getOutputs()
    {
        // A single tuning output: its target line shows time, R1 starts from the rounded
        // resistance, and the rows carry R1, C1 and a deviation column, matching what runSweep
        // emits.
        return new Choice[] {
            new Choice(R.string.TuneLblTime, TheApp.loadString(R.string.TuneLblTime),
                TheApp.formatString(R.string.TuneTgtTime1, UnitFormatter.formatSeconds(time)),
                    "R1", UnitFormatter.formatResistance(res2), OhmUnit.values(),
                    new String[]{ "R1", "C1",
                        TheApp.loadString(R.string.TuneHdrDev)}
            )};
    }
    //</editor-fold>

    @Override
    public final void runSweep(int outId, double d,
            double[] slice, double[] maxRatio,
            double[] capESeries,
            Solver.Listener ss)
    {
        if(outId == R.string.TuneLblTime) {

            // w receives the series capacitances found near the ideal value; the count returned by
            // roundToNearestPair indexes w downwards.
            double[] w = new double[2];

            // Resistors start at the series value at or above d and continue through the iterator;
            // the outer do-while emits at least one resistor even if the listener has already
            // stopped.
            ESeries.ValueIterator iterR = ESeries.ceilingIterator(d, slice);
            do {
                double r = iterR.current();
                double desiredC = time/r;
                int c = ESeries.roundToNearestPair(desiredC, maxRatio, w);
                do {
                    double roundedC = w[--c];
                    // Each row gives R, the candidate C and its signed R·C error in percent; for
                    // example, 100k with 15 µ against time 1.59 shows about −5.7%.
                    ss.onMessage(new String[]{
                        UnitFormatter.formatResistance(r),
                        UnitFormatter.formatFaradNoSpace(roundedC),
                        UnitFormatter.formatSignedPercent((roundedC*r/time - 1)*100)
                    });
                } while (c > 0);
            } while (iterR.hasNext() && ss.isRunning());
        }
    }
}
