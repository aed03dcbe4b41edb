/*
 * Sizes, describes and simulates a Deboo integrator for a target integration time, which
 * loadProperties reads from the "Time" setting and which stays 0 until then. computeAll, setSweep
 * and simulate choose R1 = R2 and C1 so that R1·C1 is close to 2·targetTime, while R3 = R4 keeps
 * the noise gain at 2, making the time constant equal the target. Each part keeps an exact value
 * (the *Low fields) and a series-rounded value (the *Value fields), and sweepAll re-rounds the
 * exact ones. The rounded values feed timeConstant and gainBandwidthProduct, and through them the
 * property lists, the sidebar and the netlist that getCircuit builds for a frequency sweep.
 * runSweep lists candidate R1/C1 pairs with their deviation from the target.
 */
package app.circuit2;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.OhmUnit;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/// Deboo integrator: a non-inverting integrator built from one op-amp, the input resistors R1 = R2,
/// the capacitor C1 and the gain setting resistors R3 and R4.
final class DebooIntegratorCircuit extends CircuitElement implements Solver, Simulation
{
    /**
     * The *Low fields hold exact design values and the *Value fields hold the values actually used
     * in formulas and the netlist. All of them stay at -1 until one of the sizing methods assigns
     * them.
     */
    private double targetTime = 0.0D,
        c1Low = -1.0D, r1Low = -1.0D, r2Low = -1.0D, r3Low = -1.0D, r4Low = -1.0D,
        c1Value = -1.0D, r1Value = -1.0D, r2Value = -1.0D, r3Value = -1.0D, r4Value = -1.0D;

    /**
     * Registers the two linked input fields "Time" and "Freq", whose defaults of 1.59 and 0.1
     * match through f = 1/(2πT): 1/(2π·1.59) ≈ 0.1 Hz.
     */
    DebooIntegratorCircuit(int templates) {
        super(OpAmpCircuitType.DebooIntegrator, templates);
        
        final AbstractMap parameters = getPropertySet();
        parameters.put("Time", new model.Message(3, R.string.IntInTime, "1.59", 1e-3, 1e3));
        parameters.put("Freq", new model.Message(3, R.string.IntInCrossFreq, "0.1", 1.6e-6, 160.0D));
    }

    static ArrayList createComponents() 
    {
        ArrayList children = new ArrayList<>();
        // Schematic placement in drawing coordinates; the labels must match the ids used by
        // findProperty and listProperties, and the "I" text label matches the design-point entry.
        children.add(new drawing.CompositeShape(275.0F, 125.0F, drawing.Shape.opAmp, "U1", 40.0F, -10.0F, 0.0F, -225.0F));
        children.add(new drawing.CompositeShape(75.0F, 150.0F, drawing.Shape.resistorHorizontal, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        children.add(new drawing.CompositeShape(350.0F, 150.0F, drawing.Shape.resistorHorizontal, "R2", 0.0F, 20.0F, 0.0F, -35.0F));
        children.add(new drawing.CompositeShape(225.0F, -25.0F, drawing.Shape.resistorVertical, "R3", 20.0F, -20.0F, 20.0F, -40.0F));
        children.add(new drawing.CompositeShape(350.0F, 0.0F, drawing.Shape.resistorHorizontal, "R4", 0.0F, -35.0F, 0.0F, -55.0F));
        children.add(new drawing.CompositeShape(150.0F, -50.0F, drawing.Shape.capacitorHorizontal, "C1", -60.0F, -20.0F, -30.0F, -40.0F, 1));
        children.add(new drawing.CompositeShape(150.0F, -100.0F, drawing.Shape.ground));
        children.add(new drawing.CompositeShape(225.0F, -100.0F, drawing.Shape.ground));
        children.add(new drawing.Line(new float[] { 0.0F, 50.0F }, new float[] { 150.0F, 150.0F }));
        children.add(new drawing.Line(new float[] { 150.0F, 150.0F, 325.0F }, new float[] { -25.0F, 150.0F, 150.0F }));
        children.add(new drawing.Line(new float[] { 225.0F, 225.0F }, new float[] { 100.0F, 150.0F }));
        children.add(new drawing.Line(new float[] { 225.0F, 225.0F, 325.0F }, new float[] { 50.0F, 0.0F, 0.0F }));
        children.add(new drawing.Line(new float[] { 425.0F, 425.0F, 475.0F }, new float[] { 0.0F, 150.0F, 150.0F }));
        children.add(new drawing.Junction(150.0F, 150.0F));
        children.add(new drawing.Junction(225.0F, 0.0F));
        children.add(new drawing.Junction(225.0F, 150.0F));
        children.add(new drawing.Junction(425.0F, 75.0F));
        children.add(new drawing.Junction(425.0F, 150.0F));
        children.add(new drawing.TextLabel("I", 75.0F, -175.0F));

        return children;
    }

    // circuit - mathematics
    // minimum gain-bandwidth product (GBW) of the op-amp
    private double gainBandwidthProduct() {
        // With R3 = R4 the noise gain is 2, so for τ = 1.59 s this gives 2 · 1/(1.59π) · 1000 ≈
        // 400 Hz.
        return multiplyAll(noiseGain(), 1 / (timeConstant() * Math.PI), 1e3D);
    }

    private double noiseGain() {
        return r4Value/r3Value + 1D;
    }

    private double timeConstant() {
        // Dividing by the noise gain is why C1 is sized for 2·targetTime: with gain 2, τ = R1·C1/2
        // equals the target.
        return  r1Value * c1Value / noiseGain();
    }

    @Override
    public final void simulate(int propertyId, final String[] fields, 
        final double[] candidates, final double[] series, final double[] sweeper) throws CalcException
    {
        // Only the time-tuning output is handled. fields[0] is the resistor and fields[1] the
        // capacitor of a row picked from runSweep, and any other propertyId changes nothing.
        if (propertyId == R.string.TuneLblTime) {
                try {
                    final double parsed = UnitFormatter.parseValue(fields[0]);
                    // R2 always follows R1, and both the exact and rounded fields take the entered
                    // value because it is already a real part value.
                    r2Value = r2Low = r1Value = r1Low = parsed;
                    c1Value = c1Low = UnitFormatter.parseValue(fields[1]);
                } catch (NumberFormatException nfe) {
                    throw new CalcException(nfe.getMessage());
                }
        }    
    }

    @Override
    public final Sweep getCircuit() 
    {
        final ArrayList elements = new ArrayList<>();
        // The source drives node 2 against node 1, which the Ground element ties to reference, and
        // the Voltmeter reads the output node 5.
        elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        elements.add(Resistor2.create(r1Value).setNode(0, 2).setNode(1, 3));
        elements.add(Resistor2.create(r2Value).setNode(0, 3).setNode(1, 5));
        elements.add(Resistor2.create(r3Value).setNode(0, 1).setNode(1, 4));
        elements.add(Resistor2.create(r4Value).setNode(0, 4).setNode(1, 5));
        elements.add(Capacitor.create(c1Value).setNode(0, 1).setNode(1, 3));
        elements.add(new OpAmp(gainBandwidthProduct()).setNode(2, 5).setNode(1, 3).setNode(0, 4));
        elements.add(new Ground().setNode(0, 1));
        elements.add(new Voltmeter().setNode(0, 1).setNode(1, 5));

        // The sweep is centred on 1/(πτ), twice the crossover frequency 1/(2πτ); for τ = 1.59 s
        // that is about 0.2 Hz.
        return Sweep.createRatioSweep(elements, 1.0D / (timeConstant() * Math.PI));
    }

    @Override
	public final Component findProperty(final String id, final boolean computed) 
    {
		switch (id) {
            case "C1": return new Component(this, id, 4, c1Low, c1Value);
			case "R1": return new Component(this, id, 1, r1Low, r1Value);
            case "R2": return new Component(this, id, 1, r2Low, r2Value);
            case "R3": return new Component(this, id, 1, r3Low, r3Value);
            case "R4": return new Component(this, id, 1, r4Low, r4Value);
			case "U1": return new Component(this, id, 47, TheApp.loadString(R.string.LblFetOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidthProduct()));
		}

		// Any id other than the five drawn parts yields null.
		return null;
	}

    @Override
    public final ArrayList listProperties(final boolean last) 
    {
        final ArrayList<Component> components = new ArrayList<>();
        components.add(new Component(this, "C1", 4, c1Low, c1Value));
		components.add(new Component(this, "R1", 1, r1Low, r1Value));
		components.add(new Component(this, "R2", 1, r2Low, r2Value));
        components.add(new Component(this, "R3", 1, r3Low, r3Value));
        components.add(new Component(this, "R4", 1, r4Low, r4Value));
        components.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblFetOA))
            .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidthProduct())));
        
        // add design point
        final double timeInSec = timeConstant();
		// The design point shows the time constant from the rounded values and its crossover
		// frequency 1/(2πτ).
		components.add(new Component(this, "I", -49, 
            TheApp.formatString(R.string.IntSchTimeFreq2, 
                UnitFormatter.formatSeconds(timeInSec), UnitFormatter.formatHertz(1.0D / (timeInSec * 2.0D * Math.PI)))));

		return components;
    }

    // sidebar
    @Override
	public final ArrayList listElements(final boolean selection) 
    {
        final ArrayList<StringPair> elements = new ArrayList<>();
        final double time = timeConstant();
        elements.add(new StringPair(TheApp.loadString(R.string.IntTime), UnitFormatter.formatSeconds(time)));
        elements.add(new StringPair(TheApp.loadString(R.string.IntCrossFreq), UnitFormatter.formatHertz(1.0D / (time * 2.0D * Math.PI))));
        // The GBW line is left out of the selection view.
        if (!selection) {
            elements.add(new StringPair(TheApp.loadString(R.string.AmpGBW), 
                UnitFormatter.formatHertz(gainBandwidthProduct())));
        }

        return elements;
    }

	@Override
	public final ArrayList listChildren(final boolean detailed) { return createComponents(); }

    // Solver
    @Override
    public final void computeAll(final double[] resistors, final double[] capacitors, final double[] bigMarks)
    {
        // set defaults when no argument or no valid calculation is given
		// R1 = R2 = 1M, C1 = 2 * time / 1M, R3 = R4 = 100k
		if ((resistors == null) || (capacitors == null)) {
			// Without series tables, R1 = R2 = 1M and C1 = 2T/1M; for T = 1.59 s, C1 is 3.18 µF
			// before rounding, while c1Low keeps the exact value.
			r2Value = r1Value = r1Low = r2Low = 1e6D;
			c1Value = c1Low = 2.0D * targetTime / 1e6D;
        
			// Rounded against the capacitors argument, which may be null in this branch.
			c1Value = ESeries.roundToNearest(c1Value, capacitors);
			// R3 = R4 fixes the noise gain at 2, which every 2·targetTime formula in this class
			// depends on.
			r3Value = r3Low = r4Value = r4Low = 1e5D;

			return;
        }

        // The while loop visits indices length-1 down to length/2 and leaves lowestIndex at
        // length/2 - 1, where the for loop resumes. With 12 entries these are 11..6, then 5..0.
        int lowestIndex = resistors.length, highestIndex = resistors.length >> 1;
        double minDeviation = Double.MAX_VALUE;
        double lowestCap = 0.0D, lowestRes = 0.0D, idealCap = 0.0D;
        
        // use the higher half of R values
        while (--lowestIndex >= highestIndex) {
            final double resValue = resistors[lowestIndex];
            final double exactCap = 2.0D * targetTime / resValue;
            final double capValue = ESeries.roundToNearest(exactCap, capacitors);
            // This is the relative error of R·C against 2T. For T = 1.59 s, R = 1M and C rounded
            // to 3.3 µF, it is |3.3/3.18 - 1| ≈ 3.8%.
            final double deviation = Math.abs((resValue * capValue / (2.0D * targetTime)) - 1.0D);
            // The strict comparison keeps the first, higher-index entry among equal deviations in
            // the upper half.
            if (deviation < minDeviation) {
                minDeviation = deviation;
                lowestRes = resValue;
                lowestCap = capValue;
                idealCap = exactCap;
            }
        }

        // use the lower half; on equal deviation the lower value wins
        for (; lowestIndex >= 0; --lowestIndex) {
            final double resValue = resistors[lowestIndex];
            final double exactCap = 2.0D * targetTime / resValue;
            final double capValue = ESeries.roundToNearest(exactCap, capacitors);
            final double deviation = Math.abs((resValue * capValue / (2.0D * targetTime)) - 1.0D);
            // The non-strict comparison lets a later, lower-index entry replace an equal deviation
            // found earlier.
            if (deviation <= minDeviation) {
                minDeviation = deviation;
                lowestRes = resValue;
                lowestCap = capValue;
                idealCap = exactCap;
            }
        }

        // scale factor towards 1M, keeping the resistors at most 5M
        double m = ESeries.decadeScale(1e6D, resistors);
        // If the chosen value is 6.8 and m is 1e6, 6.8M exceeds 5M, so m drops to 1e5 and R1
        // becomes 680k.
        if ((lowestRes * m) > 5e6D) {
            m /= 10D;
        }

        // scale values
        r1Value = r1Low = r2Value = r2Low = (lowestRes * m);
        // Dividing the capacitors by the same m that multiplies the resistors keeps R·C, and
        // therefore the deviation picked above, unchanged.
        c1Low = idealCap / m;
        c1Value = lowestCap / m;
        r4Value = r4Low = r3Value = r3Low = 1e5D;
    }

    @Override
    public final void setValue(final String id, final double value) throws CalcException
    {
        // Direct value edits are always rejected; values change only through setSweep, simulate or
        // computeAll.
        throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
    }

    // Sweeper
    @Override
    public final void setSweep(final String id, final double value, 
        final double[] resistors, final double[] capacitors, final double[] bigMarks) throws CalcException
    {
        // Zero and negative values would make the 2T/value formulas below infinite or negative, so
        // they are rejected before any field changes.
        if (value <= 0D) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, id, UnitFormatter.formatScientific(value)));
        }

        switch (id) {
            case "C1": 
                c1Value = c1Low = value;
                // Fixing C1 and solving R = 2T/C keeps the time constant on target; for T = 1.59 s
                // and C1 = 1 µF, R is 3.18M before rounding.
                final double exactRes = 2.0D * targetTime / value;
                r1Low = r2Low = exactRes;
                r2Value = r1Value = ESeries.roundToNearest(exactRes, resistors);
                break;
            case "R1" :
                r2Value = r1Value = r2Low = r1Low = value;
                // c1Low receives the exact 2T/R while c1Value receives its series-rounded
                // neighbour.
                c1Value = ESeries.roundToNearest(c1Low = 2.0D * targetTime / value, capacitors);
                break;
            case "R3" :
            case "R4" :
                // R3 and R4 are set together so their ratio stays 1 and the noise gain stays 2.
                // Any other id, R2 included, leaves all fields as they were.
                r3Low = r4Value = r4Low = r3Value = value;
        }
    }

    @Override
    public final void sweepAll(final double[] resistors, final double[] caps, final double[] big)
    {
        // round all values to nearest elements
        c1Value = ESeries.roundToNearest(c1Low, caps);
        // Each rounded value is recomputed from its exact counterpart, so the tables passed here
        // decide the final parts without drifting from earlier rounding.
        r2Value = ESeries.roundToNearest(r2Low, resistors);
        r1Value = ESeries.roundToNearest(r1Low, resistors);
        r4Value = ESeries.roundToNearest(r4Low, resistors);
        r3Value = ESeries.roundToNearest(r3Low, resistors);
    }

    /// Properties
    @Override
    public final void loadProperties(final model.ParamMap settings) throws CalcException { targetTime = settings.getDouble("Time"); }

	@Override
	public final Map mapValues(final Object id, final Object value) 
	{
        // Editing the time recomputes the frequency field as 1/(2πT).
        if (id.equals("Time")) { 
            final HashMap<String, String> map = new HashMap<>();
			try { 
                final double time = UnitFormatter.parseValue(value.toString());
				if (time > 0.0D) {
                    map.put("Freq", UnitFormatter.formatHertz(1.0D / (time * 2.0D * Math.PI)));
                    return map;
                }
            } catch (NumberFormatException e) {
			}
            // An unparsable, zero or negative entry clears the other field instead of leaving a
            // stale value.
            map.put("Freq", "");

            return map;
		}
        if (id.equals("Freq")) { 
            final HashMap<String, String> map = new HashMap<>();
			try { 
                final double freq = UnitFormatter.parseValue(value.toString());
				if (freq > 0.0D) {
                    map.put("Time", UnitFormatter.formatSeconds(1.0D / (freq * 2.0D * Math.PI)));
                    return map;
                }
            } catch (NumberFormatException e) {
			}
            map.put("Time", "");

            return map;
        }

        // Ids other than "Time" and "Freq" have no linked field.
        return null;
    }

    /// Sweeper
    @Override
    public final Choice[] getOutputs() 
    {
        // Only one tuning output exists; its columns R1, C1 and deviation match the three strings
        // each runSweep row sends.
        return new Choice[] {
            new Choice(R.string.TuneLblTime, TheApp.loadString(R.string.TuneLblTime), 
                TheApp.formatString(R.string.TuneTgtTime1, UnitFormatter.formatSeconds(targetTime)), 
                "R1", UnitFormatter.formatResistance(r1Value), OhmUnit.values(), 
                new String[] { "R1", "C1", TheApp.loadString(R.string.TuneHdrDev) })
        };
	}

    @Override
    public final void runSweep(int propertyId, final double desired, 
        final double[] resistors, final double[] capacitors, final double[] bigMarks, final Solver.Listener listener)
    {

        if (propertyId == R.string.TuneLblTime) {
                // The target product R·C is 2T because of the fixed noise gain of 2.
                final double targetValue = 2.0D * targetTime;
                final double[] output = new double[2];
           
                // Resistors are walked upward from the series value at or above the desired one.
                ESeries.ValueIterator iterator = ESeries.ceilingIterator(desired, resistors);
                do {
                    final double currentRes = iterator.current();
                    // output holds at most two capacitor values near 2T/R, and the returned count
                    // says how many were filled; the inner do-while relies on it being at least
                    // one.
                    int capacitorElements = ESeries.roundToNearestPair(targetValue / currentRes, capacitors, output);
                    do {
                        final double cap = output[--capacitorElements];
                        // Each row reports the signed deviation of R·C from 2T. For R = 1M, T =
                        // 1.59 s and C = 3.0 µF, it is 100·(3.0/3.18 - 1) ≈ -5.7%.
                        listener.onMessage(new String[] { 
                            UnitFormatter.formatResistance(currentRes), 
                            UnitFormatter.formatFaradNoSpace(cap),
                            UnitFormatter.formatSignedPercent(100.0D * ((cap * currentRes / targetValue) - 1.0D)) });
                    } while (capacitorElements > 0);
                } while (iterator.hasNext() && listener.isRunning());
        }
    }
}
