package amplifier;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

/**
 * Bundles that represent High-Impedance Current Sources
 */
final class HighImpedanceCurrentSource extends CircuitElement {

    // Properties
    private double gain;             // Specified gain of the circuit
    private double frequency;        // Specified bandwidth frequency of the circuit

    // Components
    private double r1Ideal;          // Ideal value of R1
    private double r2Ideal;          // Ideal value of R2
    private double r3Ideal;          // Ideal value of R3
    private double r4Ideal;          // Ideal value of R4
    private double r5Ideal;          // Ideal value of R5
    private double r1Std;            // Value of R1 taken from the component series
    private double r2Std;            // Value of R2 taken from the component series
    private double r3Std;            // Value of R3 taken from the component series
    private double r4Std;            // Value of R4 taken from the component series
    private double r5Std;            // Value of R5 taken from the component series

    /**
     * Constructor
     *
     * @param idPool  Number passed on to the base element
     */
    HighImpedanceCurrentSource(final int idPool) {
        // The type tag passed to the base element fixes which current-source variant this bundle
        // is.
        super(CurrentSourceType.CurrSrcHighImpInBipolarOut, idPool);

        // Initialize the model parameters
        gain = 0.0;
        frequency = 0.0;

        // Clear the resistor values
        r1Ideal = r2Ideal = r3Ideal = r4Ideal = r5Ideal = -1.0;
        r1Std = r2Std = r3Std = r4Std = r5Std = -1.0;

        // Add the model properties
        AbstractMap map = getPropertySet();
        // The entered gain is divided by 1000 in loadProperties(), so the default "1" becomes a
        // working gain of 0.001 and the range 1e-3..1e8 maps to 1e-6..1e5.
        map.put("Gain", new Message(3, R.string.CurrSrcInGain, "1", 1.0e-3, 1.0e+8));
        // Freq feeds every gain-bandwidth estimate below; its default here matches the 1000 used
        // by loadProperties() when the key is absent.
        map.put("Freq", new Message(3, R.string.AmpInFreq, "1000", 1.0, 1.0e+9));
    }

    /**
     * Assembles a path of shapes that visually represent this
     * electronic part
     *
     * @return  The root of the shape-hierarchy
     */
    static ArrayList buildLayout() {

        // The root will be a collection of shapes
        ArrayList shapes = new ArrayList();

        // The op-amps are (named) instances of a triangle
        shapes.add(new CompositeShape(+100.0f, +175.0f, Shape.opAmpFlipped, "U1", 40.0f, -10.0f, 80.0f, -10.0f));
        // The four op-amps sit at fixed drawing coordinates; the wires and junctions below are
        // placed to meet their pins.
        shapes.add(new CompositeShape(+100.0f,  -75.0f, Shape.opAmp, "U2", 40.0f,-100.0f, 80.0f,-100.0f));
        shapes.add(new CompositeShape(+400.0f,  +75.0f, Shape.opAmp, "U3", 40.0f, -10.0f, 40.0f,-100.0f));
        shapes.add(new CompositeShape(+600.0f,  -75.0f, Shape.opAmpFlippedMirrored, "U4",-75.0f, -10.0f,-125.0f, -100.0f));

        // Add the resistors
        shapes.add(new CompositeShape(+50.0f,  +25.0f, Shape.resistorVertical, "R1", 20.0f, -20.0f, 20.0f,-40.0f));
        // R2 is drawn twice, once per input op-amp, and the gain formulas count it twice as 2*R2.
        shapes.add(new CompositeShape(+175.0f, +50.0f, Shape.resistorHorizontal, "R2", 0.0f,  20.0f,  0.0f,-35.0f));
        // This second R2 shares the single value stored in r2Ideal and r2Std.
        shapes.add(new CompositeShape(+175.0f, -50.0f, Shape.resistorHorizontal, "R2", 0.0f,  20.0f,  0.0f,-35.0f));
        shapes.add(new CompositeShape(+275.0f,+150.0f, Shape.resistorHorizontal, "R3", 0.0f,  20.0f,  0.0f,-35.0f));
        // R3 and R4 each appear twice as well, but the stored ratio R4/R3 is applied only once in
        // the gain.
        shapes.add(new CompositeShape(+275.0f,-125.0f, Shape.resistorHorizontal, "R3", 0.0f,  20.0f,  0.0f,-35.0f));
        shapes.add(new CompositeShape(+375.0f,+150.0f, Shape.resistorHorizontal, "R4", 0.0f,  20.0f,  0.0f,-35.0f));
        shapes.add(new CompositeShape(+375.0f,-125.0f, Shape.resistorHorizontal, "R4", 0.0f,  20.0f,  0.0f,-35.0f));
        shapes.add(new CompositeShape(+575.0f,+150.0f, Shape.resistorHorizontal, "R5", 0.0f,  20.0f,  0.0f,-35.0f));

        // Add the wires
        shapes.add(new Line(new float[]{  0.0f, +50.0f}, new float[]{+150.0f,+150.0f}));
        shapes.add(new Line(new float[]{  0.0f, +50.0f}, new float[]{-150.0f,-150.0f}));
        shapes.add(new Line(new float[]{+50.0f, +50.0f,+150.0f}, new float[]{+100.0f,+50.0f,+50.0f}));
        shapes.add(new Line(new float[]{+50.0f, +50.0f,+150.0f}, new float[]{-100.0f,-50.0f,-50.0f}));
        shapes.add(new Line(new float[]{+250.0f,+250.0f}, new float[]{+50.0f,+150.0f}));
        shapes.add(new Line(new float[]{+250.0f,+250.0f}, new float[]{ -50.0f,-125.0f}));
        shapes.add(new Line(new float[]{+350.0f,+350.0f}, new float[]{+50.0f,+150.0f}));
        shapes.add(new Line(new float[]{+350.0f,+350.0f}, new float[]{ 0.0f,-125.0f}));
        shapes.add(new Line(new float[]{+450.0f,+550.0f,+550.0f}, new float[]{+150.0f,+150.0f, +25.0f}));
        shapes.add(new Line(new float[]{+450.0f,+450.0f,+650.0f,+650.0f}, new float[]{-125.0f,-200.0f,-200.0f, -150.0f}));
        shapes.add(new Line(new float[]{+650.0f,+650.0f,+700.0f}, new float[]{-100.0f,+150.0f,+150.0f}));

        // The lines that join wires have junctions
        shapes.add(new Junction( +50.0f,  +50.0f));
        shapes.add(new Junction( +50.0f,  -50.0f));
        shapes.add(new Junction(+250.0f, +125.0f));
        shapes.add(new Junction(+250.0f, -125.0f));
        shapes.add(new Junction(+350.0f, +150.0f));
        shapes.add(new Junction(+350.0f, -125.0f));
        shapes.add(new Junction(+450.0f, -125.0f));
        shapes.add(new Junction(+550.0f, +150.0f));
        shapes.add(new Junction(+650.0f, +150.0f));

        // Add the input polarity symbols
        shapes.add(new TextLabel(+10.0f, +160.0f, "-"));
        shapes.add(new TextLabel(+10.0f, -140.0f, "+"));

        // Add the label
        shapes.add(new TextLabel("G", +100.0f, -225.0f));

        // Finished
        return shapes;
    }

    /**
     * Computes the minimum gain-bandwidth product of op-amps U1, U2
     *
     * @return  Required gain-bandwidth product for op-amps U1, U2
     */
    private double gbwU1U2() {

        // Combine the stage gain, the frequency and a factor of 100
        return multiplyAll(gainStage12(), frequency, 1.0e+2);
    }

    /**
     * Computes the minimum gain-bandwidth product of op-amp U3
     *
     * @return  Required gain-bandwidth product for op-amp U3
     */
    private double gbwU3() {

        // Combine the stage gain, the frequency and a factor of 100
        return multiplyAll(gainStage3(), frequency, 1.0e+2);
    }

    /**
     * Computes the minimum gain-bandwidth product of op-amp U4
     *
     * @return  Required gain-bandwidth product for op-amp U4
     */
    private double gbwU4() {

        // Combine unity gain, the frequency and a factor of 100
        return multiplyAll(1.0, frequency, 1.0e+2);
    }

    /**
     * Determines the gain of the stage built around U1 and U2
     *
     * @return  Stage gain
     */
    private double gainStage12() {

        // Gain set by R1 and the two R2
        return r2Std * 2.0 / r1Std + 1.0;
    }

    /**
     * Determines the gain of the stage built around U3
     *
     * @return  Stage gain
     */
    private double gainStage3() {

        // Gain set by R4 over R3
        return r4Std / r3Std;
    }

    /**
     * Determines the transconductance of the circuit
     *
     * @return  Transconductance in siemens
     */
    private double transconductance() {

        // Without R1 the first stage has unity gain
        if (r1Std < 0.0)
            return r4Std / r3Std / r5Std;
        else
            return (r1Std + r2Std + r2Std) / r1Std * r4Std / r3Std / r5Std;
    }

    /**
     * Finds a single component of the circuit by name
     *
     * @param propID  Property name
     * @param details TRUE to leave out the op-amp details
     *
     * @return        The component being searched for
     */
    @Override
    public final Component findProperty(final String propID, final boolean details) {

        // Switch based on the property being sought
        switch (propID) {
            case "R1":

                return new Component(this, propID, 1, r1Ideal, r1Std);

            case "R2":

                return new Component(this, propID, 1, r2Ideal, r2Std);

            case "R3":

                return new Component(this, propID, 1, r3Ideal, r3Std);

            case "R4":

                return new Component(this, propID, 1, r4Ideal, r4Std);

            case "R5":

                return new Component(this, propID, 1, r5Ideal, r5Std);

            case "U1":
            case "U2": {

                // Mark the parts as an op-amp
                Component part = new Component(this, propID, 47, TheApp.loadString(R.string.LblOA));

                // Add the gain-bandwidth product detail
                if (!details)
                    part.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwU1U2()));

                return part;
            }

            case "U3": {

                // Mark the part as an operational amplifier
                Component part = new Component(this, propID, 47, TheApp.loadString(R.string.LblOA));

                // Add the gain-bandwidth product detail
                if (!details)
                    part.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwU3()));

                return part;
            }

            case "U4": {

                // Mark the part as an operational amplifier
                Component part = new Component(this, propID, 47, TheApp.loadString(R.string.LblOA));

                // Add the gain-bandwidth product detail
                if (!details)
                    part.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwU4()));

                return part;
            }

            default:

                // Parameter not found!
                return null;
        }
    }

    /**
     * Lists out all components in this circuit-element
     *
     * @param details  TRUE to leave out the op-amp details
     *
     * @return      Every component in the schematic bundle
     */
    @Override
    public final ArrayList listProperties(final boolean details) {

        // Allocate an array-list to hold everything
        ArrayList elems = new ArrayList();

        // Add the resistors to the list
        elems.add(new Component(this, "R1", 1, r1Ideal, r1Std));
        elems.add(new Component(this, "R2", 1, r2Ideal, r2Std));
        elems.add(new Component(this, "R3", 1, r3Ideal, r3Std));
        elems.add(new Component(this, "R4", 1, r4Ideal, r4Std));
        elems.add(new Component(this, "R5", 1, r5Ideal, r5Std));

        /*

                Now we will add the op-amps to the list of components

         */

        {
            // Mark the U1 part as an operational amplifier
            Component part = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));

            // Add the gain-bandwidth product detail
            if (!details)
                part.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwU1U2()));

            // Add the part to the list
            elems.add(part);
        }

        {
            // Mark the U2 part as an operational amplifier
            Component part = new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA));

            // Add the gain-bandwidth product detail
            if (!details)
                part.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwU1U2()));

            // Add the part to the list
            elems.add(part);
        }

        {
            // Mark the U3 part as an operational amplifier
            Component part = new Component(this, "U3", 47, TheApp.loadString(R.string.LblOA));

            // Add the gain-bandwidth product detail
            if (!details)
                part.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwU3()));

            // Add the part to the list
            elems.add(part);
        }

        {
            // Mark the U4 part as an operational amplifier
            Component part = new Component(this, "U4", 47, TheApp.loadString(R.string.LblOA));

            // Add the gain-bandwidth product detail
            if (!details)
                part.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwU4()));

            // Add the part to the list
            elems.add(part);
        }

        // Add the gain label showing the transconductance
        elems.add(new Component(this, "G", -49, TheApp.formatString(R.string.CurrSrcGainTmAV1, UnitFormatter.formatSiemens(transconductance()))));

        // Return the list of components
        return elems;
    }

    /**
     * Lists out the calculated values of this bundle
     *
     * @param details  TRUE to leave out the op-amp details
     *
     * @return      Every calculated value in the schematic bundle
     */
    @Override
    public final ArrayList listElements(final boolean details) {

        // Allocate an array-list to hold everything
        ArrayList data = new ArrayList();

        // Add the transconductance to the list
        data.add(new StringPair(TheApp.loadString(R.string.CurrSrcTransconductance), UnitFormatter.formatSiemens(transconductance())));

        // Add the GBW values for viewing pleasure
        if (!details) {

            data.add(new StringPair("U1, U2 " + TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gbwU1U2())));
            data.add(new StringPair("U3 " + TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gbwU3())));
            data.add(new StringPair("U4 " + TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gbwU4())));
        }

        // Return the list of model-parameters
        return data;
    }

    /**
     * Constructs a set of shapes that collectively should resemble the circuit
     *
     * @param details  Not used
     *
     * @return      Resulting model 'blueprint'
     */
    @Override
    public final ArrayList listChildren(final boolean details) {

        // Simply build a schematic model of the device
        return buildLayout();
    }

    /**
     * Chooses values for every component from the specified gain
     *
     * @param cLower      Component series to choose from (or NULL for ideal values)
     * @param cUpper      Not used
     * @param guide       Not used
     */
    @Override
    public final void computeAll(final double[] cLower, final double[] cUpper, final double[] guide) {

        // Start R3 and R4 at 1 kohm
        r4Ideal = r3Ideal = 1.0e+3;
        // R3 and R4 start equal so that R4/R3 is 1 and only R1, R2 and R5 are left to set the
        // transconductance.
        r4Std = r3Std = ESeries.roundToNearest(r3Ideal, cLower);

        // Transconductance is (1 + 2*R2/R1) * R4/R3 / R5; with R3 equal to R4 this becomes (1 +
        // 2*R2/R1) / R5.
        ESeries.ValueIterator iR1, iR2, iR5;    // Iterators across the component series

        // roundToNearestPair() fills this with the series values on either side of the ideal value and
        // returns how many entries are usable.
        double[] rSet = new double[2];          // Series values bracketing the ideal value
        double ideal;                           // Ideal value of the resistor being matched
        double diff;                            // Difference of series vs. ideal value
        int i;                                  // Loop variable

        // Save the result of the smallest difference
        double save = Double.MAX_VALUE;

        /*

                With a gain above one the first stage has to amplify

         */

        if (1.0 < gain) {

            // Start R5 at 1 ohm
            r5Std = r5Ideal = 1.0;

            // Without a series the values are exact. For example, a gain of 10 with R1 = 1 kohm
            // and R5 = 1 ohm gives R2 = 4.5 kohm, and (1 + 9) / 1 = 10.
            if (cLower == null) {

                // Ideal values with R1 at 1 kohm
                r1Ideal = r1Std = 1.0e+3;
                // This is R5 = 1 solved for R2: 2*R2/R1 = gain - 1.
                r2Std = r2Ideal = (gain - 1.0) * 1.0e+3 / 2.0;
            }

            else {

                // Iterate R5 from 1 ohm and R1 from 1 kohm
                iR5 = ESeries.ceilingIterator(1.0, cLower);
                // Every R1 at or after 1 kohm is tried for every R5, and the pair whose nearest
                // series R2 lies closest to its ideal is kept.
                iR1 = ESeries.ceilingIterator(1.0e+3, cLower);

                do {

                    double r5 = iR5.current();
                    // The ideal R2 is R1 * (gain*R5 - 1) / 2, written as (r1*gainR5 - r1)/2.
                    double gainR5 = gain * r5;

                    do {

                        // Ideal R2 for this R1 and R5
                        double r1 = iR1.current();
                        ideal = (r1 * gainR5 - r1) / 2.0;

                        // Find the series values around the ideal R2
                        i = ESeries.roundToNearestPair(ideal, cLower, rSet);

                        // i is decremented before it is read, so each bracketing entry from index
                        // i-1 down to 0 is tested.
                        do {
                            i--;

                            // Compute the discrepancy between this calculation and the ideal solution
                            diff = Math.abs(rSet[i] - ideal) / ideal;

                            // Does the scheme provide a more precise solution?
                            if (diff < save) {

                                // The strict comparison keeps the first candidate on ties, and
                                // save carries across all outer iterations, so the result is the
                                // global best.
                                r1Ideal = r1Std = r1;
                                r5Ideal = r5Std = r5;
                                // The lower value keeps the exact ideal and the upper value the
                                // chosen series part, so both can be shown side by side.
                                r2Ideal = ideal;
                                r2Std = rSet[i];
                                save = diff;
                            }
                        } while (i > 0);

                    } while (iR1.hasNext());

                    // Restart R1 for the next R5
                    iR1.reset();

                } while (iR5.hasNext());
            }
        }

        /*

                Otherwise only R5 sets the gain

         */

        else {

            // For a gain of 1 or less, R1 is dropped, with -1 as its marker and R2 = 0, and R5
            // alone sets the transconductance. For example, a gain of 0.001 gives R5 = 1 kohm.
            if (cLower == null) {

                // Without R1 the first stage has unity gain
                r1Std = r1Ideal = -1.0;
                r2Std = r2Ideal = 0.0;
                r5Std = r5Ideal = 1.0 / gain;
            }

            else {

                // Iterate R1 and R2 from 1 kohm
                iR1 = ESeries.ceilingIterator(1.0e+3, cLower);
                // The R2 iterator is built from the R1 iterator and reset for each new R1, so
                // every R1/R2 pair is visited.
                iR2 = new ESeries.ValueIterator(iR1);

                do {

                    double r1 = iR1.current();

                    do {

                        // Ideal R5 for this R1 and R2
                        double r2 = iR2.current();
                        // This is the transconductance formula solved for R5. For example, with R1
                        // = R2 = 1 kohm and a gain of 0.001, R5 = 3000 / 1 = 3 kohm.
                        ideal = (r1 + r2 + r2) / (gain * r1);

                        // Find the series values around the ideal R5
                        i = ESeries.roundToNearestPair(ideal, cLower, rSet);

                        do {
                            i--;

                            diff = Math.abs(rSet[i] - ideal) / ideal;

                            // Was a better solution just found?
                            if (diff < save) {

                                r1Ideal = r1Std = r1;
                                r2Ideal = r2Std = r2;
                                r5Ideal = ideal;
                                r5Std = rSet[i];
                                save = diff;
                            }
                        } while (i > 0);

                    } while (iR2.hasNext());

                    // Restart R2 for the next R1
                    iR2.reset();

                } while (iR1.hasNext());
            }
        }
    }

    /**
     * Assigns a single value to a single component in the element
     *
     * @param propID  Property name
     * @param value   Value to assign
     *
     * @exception CalcException  Invalid component value
     */
    @Override
    public final void setValue(final String propID, final double value) throws CalcException {

        // Reassign the value based on the component to set
        switch (propID) {

            // A negative R1 is accepted as the no-R1 marker; only zero is refused, since R1 is a
            // divisor in the gain.
            case "R1":

                // Restrict the range
                if (value == 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, propID, UnitFormatter.formatResistance(value)));

                // Save the new value
                r1Ideal = r1Std = value;
                break;

            // R2 may be zero, which is the value the unity-gain layout uses.
            case "R2":

                // Restrict the range
                if (value < 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propID));

                // Assume the new value
                r2Std = r2Ideal = value;
                break;

            case "R3":
            case "R4":
            case "R5":

                // Reassign the pertinent resistor
                if (value <= 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propID));

                // Assign the new value
                switch (propID) {

                    case "R3":

                        // Ideal and standard values will share the same value
                        r3Std = r3Ideal = value;
                        break;

                    case "R4":

                        // Ideal and standard values will share the same value
                        r4Std = r4Ideal = value;
                        break;

                    case "R5":

                        // Ideal and standard values will share the same value
                        r5Std = r5Ideal = value;
                        break;
                }

                break;

                // Other names still reject values that are not positive
            default:

                // Unknown names are only range-checked, and nothing is stored for them.
                if (value <= 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propID));

                break;
        }
    }

    /**
     * Assigns a value to one of the components in the opamp-schematic,
     * after which the other components are recomputed to keep the gain
     *
     * @param propID  Property name
     * @param value   Value to assign
     * @param cLower  Component series to choose from
     * @param cUpper  Not used
     * @param guide   Not used
     *
     * @exception CalcException  Invalid component value
     */
    @Override
    public final void setSweep(final String propID, final double value, final double[] cLower,
                         final double[] cUpper, final double[] guide) throws CalcException {

        // Variables required for calculation
        ESeries.ValueIterator c1, c2;   // Iterators across the component series

        Quad qt;                        // Closest series ratio for R4 over R3
        double ratio;                   // Ideal ratio of R2 over R1

        double[] rSet = new double[2];  // Series values bracketing the ideal value
        double ideal;                   // Ideal value of the resistor being matched
        double diff;                    // Difference of series vs. ideal value
        int i;                          // Loop variable

        // Save the result of the smallest difference
        double save = Double.MAX_VALUE;

        // Every resistor but R1 must be positive
        if (!propID.equals("R1") && value <= 0.0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propID));

        // Reassign the value based on the component to set
        switch (propID) {

            // R1 bypasses the common positivity check so that a negative value can select the
            // unity-gain layout.
            case "R1": {

                // Restrict the range
                if (value == 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, propID, UnitFormatter.formatResistance(value)));

                // Store the upper and lower resistor bounds
                r1Std = r1Ideal = value;

                /*

                        A negative R1 means the first stage has unity gain, so
                        R3, R4 and R5 have to set the gain

                 */

                if (r1Std < 0.0) {

                    // Iterate R5 from 1 ohm and R3 from 1 kohm
                    c1 = ESeries.ceilingIterator(1.0, cLower);
                    // With no R1 gain, R4/R3 must supply gain*R5, so the ideal R4 is gain*R5*R3
                    // for each R5 starting at 1 ohm and each R3 starting at 1 kohm.
                    c2 = ESeries.ceilingIterator(1.0e+3, cLower);

                    // Iterate until every possible permutation has been exhausted
                    do {

                        double r5 = c1.current();
                        double gainR5 = gain * r5;

                        do {

                            // Ideal R4 for this R3 and R5
                            double r3 = c2.current();
                            // For example, a gain of 0.001 with R5 = 1 kohm and R3 = 1 kohm gives
                            // an ideal R4 of 1 kohm.
                            ideal = gainR5 * r3;

                            // Scan the series values around the ideal R4
                            i = ESeries.roundToNearestPair(ideal, cLower, rSet);

                            do {
                                // The same i-1 down to 0 scan as in computeAll() tests both
                                // bracketing series values.
                                i--;

                                // Compute the discrepancy between this calculation and the ideal solution
                                diff = Math.abs(rSet[i] - ideal);

                                // Does the scheme provide a more precise solution?
                                if (diff < save) {

                                    r3Ideal = r3Std = r3;
                                    r4Ideal = ideal;
                                    r4Std = rSet[i];
                                    r5Ideal = r5Std = r5;

                                    // Set the new threshold
                                    save = diff;
                                }
                            } while (i > 0);

                            // Advance the resistor value
                        } while (c2.hasNext());

                        // Restart R3 for the next R5
                        c2.reset();

                    } while (c1.hasNext());
                }

                // Set the gain based on R1 and R2

                else {

                    // Make R3 and R4 equal
                    if (r3Std != r4Std)
                        r3Std = r4Std = ESeries.roundToNearest(r3Ideal = r4Ideal, cLower);

                    // Iterate R5 across the series
                    c1 = ESeries.ceilingIterator(1.1 / gain, cLower);

                    // A scan starting at 1.1/gain keeps gain*R5 above one; any R5 below 1/gain
                    // would make the ideal R2 negative.
                    do {

                        // Ideal R2 for this R5
                        double r5 = c1.current();
                        // This is R2 = (gain*R5 - 1) * R1 / 2, with R1 fixed at the new value and
                        // R3 equal to R4.
                        ideal = (gain * r5 - 1.0) * value / 2.0;

                        // Scan the series values around the ideal R2
                        i = ESeries.roundToNearestPair(ideal, cLower, rSet);

                        do {
                            i--;

                            // Compute the discrepancy between this calculation and the ideal solution
                            diff = Math.abs(rSet[i] - ideal);

                            // Does the scheme provide a more precise solution?
                            if (diff < save) {

                                r5Ideal = r5Std = r5;
                                r2Ideal = ideal;
                                r2Std = rSet[i];

                                // Set the new threshold
                                save = diff;
                            }
                        } while (i > 0);

                    } while (c1.hasNext());
                }
            }

            // The braces of the R1 case close above, and this break ends that case.
            break;

            case "R2":

                // Simply reassign the lower/upper bounds of R2
                r2Std = r2Ideal = value;

                // Without R1 nothing else depends on R2
                if (r1Std < 0.0)
                    break;

                // Make R3 and R4 equal
                if (r3Std != r4Std)
                    r3Std = r4Std = ESeries.roundToNearest(r3Ideal = r4Ideal, cLower);

                // Iterate R5 across the series
                c1 = ESeries.ceilingIterator(1.1 / gain, cLower);

                do {

                    // Ideal R1 for this R5
                    double r5 = c1.current();
                    // This inverts the same relation for R1: R1 = 2*R2 / (gain*R5 - 1). For
                    // example, R2 = 4.5 kohm, a gain of 10 and R5 = 1 give R1 = 1 kohm.
                    ideal = value * 2.0 / (gain * r5 - 1.0);

                    // Scan the series values around the ideal R1
                    i = ESeries.roundToNearestPair(ideal, cLower, rSet);

                    do {
                        i--;

                        diff = Math.abs(rSet[i] - ideal);

                        // Does the scheme provide a more precise solution?
                        if (diff < save) {

                            // Only R5 and R1 move here; R2 stays at the value just assigned.
                            r5Ideal = r5Std = r5;
                            r1Ideal = ideal;
                            r1Std = rSet[i];

                            // Store the discrepancy
                            save = diff;
                        }
                    } while (i > 0);

                } while (c1.hasNext());

                break;

            case "R3":

                // Set both the lower and upper limits to this new rate
                r3Ideal = r3Std = value;

                // Compute the nearest resistance for R5
                r5Ideal = (r1Std < 0.0 ? 1.0 : (2.0 * r2Std + r1Std) / r1Std) * r4Std / (value * gain);
                // Since gm = (R1 + 2*R2) * R4 / (R1 * R3 * R5), solving for R5 gives this line.
                // For example, R1 = 1k, R2 = 4.5k and R3 = R4 = 1k with a gain of 10 give R5 = 1
                // ohm.
                r5Std = ESeries.roundToNearest(r5Ideal, cLower);
                break;

            case "R4":

                // Set both the lower and upper limits to this new rate
                r4Ideal = r4Std = value;

                // Compute the nearest resistance for R5
                r5Ideal = (r1Std < 0.0 ? 1.0 : (2.0 * r2Std + r1Std) / r1Std) * value / (r3Std * gain);
                // This uses the same formula with R4 replaced and the stored R3 kept.
                r5Std = ESeries.roundToNearest(r5Ideal, cLower);
                break;

            case "R5":

                // Set both the lower and upper limits to this new rate
                r5Ideal = r5Std = value;

                // Ideal ratio of R2 over R1
                ratio = (value * gain - 1.0) / 2.0;

                /*

                        Without a positive ratio, keep R1 and R2 and let R3 and R4
                        set the gain instead

                 */

                if (ratio <= 0.0) {

                    // Find the closest series ratio for R4 over R3
                    qt = (Quad) CircuitElement.closestRatios(r1Std * value * gain / (2.0 * r2Std + r1Std), 1.0e+3, cLower).get(0);

                    // The target R4/R3 is gain*R5 divided by the current first-stage gain (R1 +
                    // 2*R2)/R1. R3 takes yMin of the first closestRatios entry, and R4 takes the
                    // xMin/xMax pair.
                    r3Ideal = r3Std = qt.yMin;
                    r4Ideal = qt.xMin;
                    r4Std = qt.xMax;
                }

                /*

                          Otherwise match R1 and R2 to the ratio

                 */

                else {

                    // Make R3 and R4 equal
                    if (r3Std != r4Std)
                        r3Std = r4Std = ESeries.roundToNearest(r3Ideal = r4Ideal, cLower);

                    // Iterate R1 from 1 kohm
                    c1 = ESeries.ceilingIterator(1.0e+3, cLower);

                    do {

                        // Ideal R2 for this R1
                        double r1 = c1.current();
                        // Each series R1 from 1 kohm is scaled by the ratio, and the R1 whose
                        // nearest series R2 misses the ideal least is kept.
                        ideal = r1 * ratio;

                        // Scan the series values around the ideal R2
                        i = ESeries.roundToNearestPair(ideal, cLower, rSet);

                        do {
                            i--;

                            // Compute the discrepancy between this calculation and the ideal solution
                            diff = Math.abs(rSet[i] - ideal);

                            // Does the scheme provide a more precise solution?
                            if (diff < save) {

                                r1Ideal = r1Std = r1;
                                r2Ideal = ideal;
                                r2Std = rSet[i];

                                // Set the new threshold
                                save = diff;
                            }
                        } while (i > 0);

                    } while (c1.hasNext());
                }

                break;

                // Other names change nothing
            default:

                // Names that setSweep() does not know leave every value unchanged once they pass
                // the positivity check above.
                break;
        }
    }

    /**
     * Rounds every ideal resistor value to the nearest value in the series
     *
     * @param cLower  Component series to choose from
     * @param cUpper  Not used
     * @param guide   Not used
     */
    @Override
    public final void sweepAll(final double[] cLower, final double[] cUpper, final double[] guide) {

        // Set the values of each resistor to the nearest available match
        r1Std = ESeries.roundToNearest(r1Ideal, cLower);
        // Only the series values are recomputed; the ideal values stay as they are. An R1 of -1 is
        // passed through unchanged only if roundToNearest() leaves it as is.
        r2Std = ESeries.roundToNearest(r2Ideal, cLower);
        r3Std = ESeries.roundToNearest(r3Ideal, cLower);
        r4Std = ESeries.roundToNearest(r4Ideal, cLower);
        r5Std = ESeries.roundToNearest(r5Ideal, cLower);
    }

    /**
     * Handles loading modeling parameters into this element
     *
     * @param map  Modeling parameters to use
     *
     * @throws CalcException  Issue applying the parameters
     */
    @Override
    public final void loadProperties(final ParamMap map) throws CalcException {

        // Required model parameters
        gain = map.getDouble("Gain") / 1.0e+3;

        // Optional parameter with a default
        frequency = map.getDoubleOr("Freq", 1.0e+3);
    }
}
