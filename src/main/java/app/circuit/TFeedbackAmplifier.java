/*
 * Designs and reports an inverting op-amp amplifier whose feedback path is a T network: R2 and R4
 * in series from the inverting node to the output, R3 from their junction to ground, R1 at the
 * input, and R5 sized to the resistance the inverting node sees. loadProperties reads the target
 * gain and frequency. computeAll, setSweep or setValue then fill the resistor fields. The
 * reporting methods (findProperty, listProperties, listElements, getCircuit) read those fields
 * back, so values must be computed before anything is reported. Each resistor keeps a Low (exact
 * calculated) and a High (used, usually E-series rounded) value, and the gain and resistance maths
 * read only the High values.
 */
package app.circuit;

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
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class TFeedbackAmplifier extends CircuitElement implements Simulation {

    /**
     * Low fields hold the exact calculated value and High fields the value actually used. -1 means
     * not yet computed. For R3, any non-positive value means the network has no R3, and
     * getFeedbackResistance and parallelBranchResistance then skip it.
     */
    private double r1Low = -1d;
    private double r2Low = -1d;
    private double r3Low = -1d;
    private double r4Low = -1d;
    private double r5Low = -1d;
    private double r1High = -1d;
    private double r2High = -1d;
    private double r3High = -1d;
    private double r4High = -1d;
    private double r5High = -1d;
    /**
     * Target voltage gain as a plain ratio, read from "Gain" in loadProperties; it stays zero
     * until then.
     */
    private double gain = 0d;
    /**
     * Design frequency, used both for the gain-bandwidth figure and as the sweep frequency in
     * getCircuit.
     */
    private double frequency = 1e3d;
    /**
     * Input amplitude; the reported output is -Vi times the voltage gain.
     */
    private double inputVoltage = 1d;

    /**
     * Registers the Gain, GainDb and Freq inputs with their default texts; mapValues keeps Gain
     * and GainDb in step when one of them is edited.
     */
    TFeedbackAmplifier( int elementType ) {
        super(AmplifierType.InvAmplifierTFeedback, elementType);
        AbstractMap properties = getPropertySet();
        properties.put("Gain", new Message(3, R.string.AmpInGain,"1000", 1d, 1e6d));
        properties.put("GainDb", new Message(3, R.string.AmpInGainDb,"60", 0d, 120d));
        properties.put("Freq", new Message(3, R.string.AmpInFreq,"1000", 1d, 1e12));
    }

    /**
     * Resistance from the inverting node to ground with the output grounded: R3||R4 plus R2, all
     * in parallel with R1, or R1||(R2+R4) without R3. Example: R1 = 10 kΩ, R2 = R4 = 31523 Ω and
     * R3 = 100 Ω give 99.7 + 31523 ≈ 31.62 kΩ, and 10k||31.62k ≈ 7.60 kΩ.
     */
    private double parallelBranchResistance() {
        double rr3 = r4High;
        if ( r3High > 0d ) {
            rr3 = (rr3*r3High)/(rr3 + r3High);
        }
        rr3 += r2High;
        return (r1High*rr3)/(r1High + rr3);
    }

    /**
     * Magnitude of the closed-loop gain, Rfb/R1. Callers apply the inverting sign themselves, as
     * in Vo = -Vi*gain.
     */
    private double getVoltageGain() {
        return getFeedbackResistance()/r1High;
    }

    /**
     * Builds the static schematic: each part sits at a fixed position with offsets for its name
     * and value labels. listChildren appends the text labels to this list.
     */
    static ArrayList createElements() {
        ArrayList elements = new ArrayList();
        elements.add(
            new CompositeShape( 225f, 25f, Shape.opAmp, "U1", 40f, -100f, 40f, -125f) );
        elements.add(
            new CompositeShape( 100f, 150f, Shape.resistorHorizontal, "R1", 0f, 20f, 0f, -35f) );
        elements.add(
            new CompositeShape( 200f, 150f, Shape.resistorHorizontal, "R2", -15f, 20f, -15f, -35f) );
        elements.add(
            new CompositeShape( 275f, 125f, Shape.resistorVertical, "R3", 20f, -40f, 20f, -60f) );
        elements.add(
            new CompositeShape( 300f, 150f, Shape.resistorHorizontal, "R4", 0f, 20f, 0f, -35f) );
        elements.add(
            new CompositeShape( 175f, -75f, Shape.resistorVertical, "R5", 20f, -30f, 20f, -50f) );
        elements.add(
            new CompositeShape( 175f, -150f, Shape.ground) );
        elements.add(
            new CompositeShape( 275f, 50f, Shape.ground) );

        // Wires and junction dots joining the parts; their coordinates line up with the shape
        // positions above.
        elements.add( new Line(new float[]{0f,75f},new float[]{150f,150f}) );
        elements.add( new Line(new float[]{175f,175f},new float[]{0f,150f}) );
        elements.add( new Line(new float[]{375f,375f,450f},new float[]{-25f,150f,150f}) );
        elements.add( new Junction(175f,150f) );
        elements.add( new Junction(275f,150f) );
        elements.add( new Junction(375f,150f) );
        return elements;
    }

    /**
     * Gain-bandwidth figure combining gain, frequency and a factor of 1e2. It is shown as the
     * minimum op-amp GBW and also passed to the OpAmp model in getCircuit.
     */
    private double getGainBandwidth() {
        return CircuitElement.multiplyAll(gain,frequency,1e2d);
    }

    /**
     * Formats the current gain both as a ratio and in dB, from the High resistor values.
     */
    private String getGainText() {
        double ampGain = getVoltageGain();
        return TheApp.formatString(R.string.AmpSchGain2,
            UnitFormatter.formatScientific(ampGain),
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(ampGain)));
    }

    /**
     * Equivalent feedback resistance of the T network: R2 + R4 + R2*R4/R3, or just R2 + R4 when R3
     * is absent. Example: R2 = R4 = 31523 Ω and R3 = 100 Ω give 63046 + 9936995 ≈ 10 MΩ, which is
     * gain 1000 with R1 = 10 kΩ.
     */
    private double getFeedbackResistance() {
        double rr5 = r2High + r4High;
        if ( r3High > 0d ) {
            rr5 += (r2High*r4High)/r3High;
        }
        return rr5;
    }

    /**
     * Netlist for a sweep at the design frequency. Node 1 is ground and the source drives node 2.
     * R1 runs from 2 to 3, R2 from 3 to 4, R3 from the T centre 4 to ground, and R4 from 4 to 5.
     * The op-amp joins nodes 5, 1 and 3, and the voltmeter reads node 5 against ground. R5 is not
     * part of this netlist.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList components = new ArrayList();
        components.add( new app.stamp.Sweep().setNode(0,1).setNode(1,2) );
        components.add( Resistor2.create(r1High).setNode(0,2).setNode(1,3) );
        components.add( Resistor2.create(r2High).setNode(0,3).setNode(1,4) );
        components.add( Resistor2.create(r3High).setNode(0,1).setNode(1,4) );
        components.add( Resistor2.create(r4High).setNode(0,4).setNode(1,5) );
        components.add( new OpAmp(getGainBandwidth()).setNode(2,5).setNode(1,1).setNode(0,3) );
        components.add( new Ground().setNode(0,1) );
        components.add( new Voltmeter().setNode(0,1).setNode(1,5) );
        return Simulation.Sweep.createFrequencySweep(components,frequency);
    }

    /**
     * Looks up a single property by name and returns null for unknown names. Resistors report
     * their Low and High values. U1 adds the minimum gain-bandwidth only when fullRange is false.
     * Vo is the inverted product -Vi*gain.
     */
    @Override
    public final Component findProperty( String propertyName, boolean fullRange ) {
        switch ( propertyName ) {
            case "R1":
                return new Component( this, propertyName, 1, r1Low, r1High );
            case "R2":
                return new Component( this, propertyName, 1, r2Low, r2High );
            case "R3":
                return new Component( this, propertyName, 1, r3Low, r3High );
            case "R4":
                return new Component( this, propertyName, 1, r4Low, r4High );
            case "R5":
                return new Component( this, propertyName, 1, r5Low, r5High );
            case "U1": {
                Component component = new Component(this,propertyName,
                    47, TheApp.loadString(R.string.LblOA));
                if ( !fullRange ) {
                    component.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGainBandwidth()));
                }
                return component;
            } case "Vi":
                return new Component( this, propertyName, -11, inputVoltage, inputVoltage );
            case "Vo":
                return new Component( this, propertyName, -11, -inputVoltage*getVoltageGain(), -inputVoltage*getVoltageGain() );
            default:
                return null;
        }
    }

    /**
     * Lists the same entries findProperty offers, in a fixed order, followed by the text-only rows
     * G, Rfb, Vi and Vo, which are computed from the current High values.
     */
    @Override
    public final ArrayList listProperties( boolean fullRange ) {
        ArrayList properties = new ArrayList();
        properties.add( new Component( this, "R1", 1, r1Low, r1High ) );
        properties.add( new Component( this, "R2", 1, r2Low, r2High ) );
        properties.add( new Component( this, "R3", 1, r3Low, r3High ) );
        properties.add( new Component( this, "R4", 1, r4Low, r4High ) );
        properties.add( new Component( this, "R5", 1, r5Low, r5High ) );
        Component component = new Component(this,"U1",
            47, TheApp.loadString(R.string.LblOA));
        if ( !fullRange ) {
            component.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGainBandwidth()));
        }
        properties.add( component );
        properties.add( new Component( this, "G", -49, getGainText() ) );
        properties.add( new Component( this, "Rfb", -49, TheApp.formatString(R.string.AmpSchRfb1, UnitFormatter.formatResistance(getFeedbackResistance())) ) );
        properties.add( new Component( this, "Vi", -49, UnitFormatter.formatVolt(inputVoltage) ) );
        properties.add( new Component( this, "Vo", -49, UnitFormatter.formatVolt(-getVoltageGain()*inputVoltage) ) );
        return properties;
    }

    /**
     * Returns fixed arrays that do not depend on the resistor values.
     */
    @Override
    public final float[][] getPoints() {
        return new float[][]{new float[]{1f,1f},new float[]{1f}};
    }

    /**
     * Summary rows: the gain as a ratio and in dB, plus the gain-bandwidth only when fullRange is
     * false.
     */
    @Override
    public final ArrayList listElements( boolean fullRange ) {
        ArrayList root = new ArrayList();
        double ampGain = getVoltageGain();
        root.add(
            new StringPair( TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
            UnitFormatter.formatScientific(ampGain),
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(ampGain)))) );
        if ( !fullRange ) {
            root.add( new StringPair( TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(getGainBandwidth()) ) );
        }
        return root;
    }

    /**
     * Adds text labels under the same names that listProperties uses for the G, Rfb, Vi and Vo
     * rows.
     */
    @Override
    public final ArrayList listChildren( boolean fullRange ) {
        ArrayList elements = createElements();
        elements.add( new TextLabel("G",75f,-225f) );
        elements.add( new TextLabel("Rfb",175f,200f) );
        elements.add( new TextLabel("Vi",0f,160f) );
        elements.add( new TextLabel("Vo",450f,160f,1) );
        return elements;
    }

    /**
     * Designs the network for the loaded gain. With R2 = R4 = x, solving 2x + x²/R3 = G*R1 gives x
     * = sqrt(R3*(G*R1 + R3)) - R3, with R3 seeded at sqrt(R1). Without ranges, exact values from
     * R1 = 10 kΩ are used: gain 1000 gives R3 = 100 Ω and R2 = R4 ≈ 31.52 kΩ.
     */
    @Override
    public final void computeAll( double[] ranges1, double[] ranges2, double[] ranges3 ) {
        double r45OfT2;
        if ( ranges1 == null ) {
            r1Low = 10e3;
            r1High = 10e3;
            r3Low = Math.sqrt(r1Low);
            r3High = r3Low;
            r2Low = Math.sqrt((gain*r1High + r3Low)*r3Low) - r3High;
            r4Low = r2Low;
            r2High = r2Low;
            r4High = r2Low;
            r5Low = parallelBranchResistance();
            r45OfT2 = parallelBranchResistance();
        } else {
            // Walks the series values that ceilingIterator yields from 10 kΩ for R1 and, for each,
            // from sqrt(R1) for R3. It keeps the pair whose exact R2 lands closest to a series
            // value as a relative error. R1 and R3 are therefore series values already, while R2
            // and R4 keep the exact value in Low and the rounded one in High.
            ESeries.ValueIterator r1Iterator = ESeries.ceilingIterator(10e3,ranges1);
            double minDistance = Double.MAX_VALUE;
            do {
                double r1 = r1Iterator.current();
                ESeries.ValueIterator r3Iterator = ESeries.ceilingIterator(Math.sqrt(r1),ranges1);
                do {
                    double r3 = r3Iterator.current();
                    // R2 = R4 = sqrt(R3*(G*R1 + R3)) - R3
                    double r2 = Math.sqrt((gain*r1 + r3)*r3) - r3;
                    double r2Nearest = ESeries.roundToNearest(r2,ranges1);
                    // Relative rounding error; for instance, an exact 31523 Ω rounded to 33000 Ω
                    // would score |33000/31523 - 1| ≈ 0.047.
                    double distance = Math.abs(r2Nearest/r2 - 1d);
                    // A strict comparison keeps the first of equally good pairs found.
                    if ( distance < minDistance ) {
                        minDistance = distance;
                        r1Low = r1;
                        r1High = r1;
                        r3Low = r3;
                        r3High = r3;
                        r2Low = r2;
                        r4Low = r2;
                        r2High = r2Nearest;
                        r4High = r2Nearest;
                    }
                } while ( r3Iterator.hasNext() );
            } while ( r1Iterator.hasNext() );
            // R5 is computed only after the search, from the High values of the chosen set, and
            // then rounded.
            r5Low = parallelBranchResistance();
            r45OfT2 = ESeries.roundToNearest(r5Low,ranges1);
        }
        // In the branch without ranges, R5High simply equals the exact R5Low.
        r5High = r45OfT2;
    }

    /**
     * Stores one edited value without recomputing the other parts. R3 rejects only zero, so a
     * negative R3 is stored and marks the network as having no R3. Vi is set directly, and Vo is
     * turned back into Vi = -Vo/gain.
     */
    @Override
    public final void setValue( String propertyName, double propertyValue ) throws CalcException {
        switch ( propertyName ) {
            case "R3":
                if ( propertyValue == 0d ) {
                    throw new CalcException( TheApp.formatString(R.string.SchExInvalidVal2,propertyName,UnitFormatter.formatResistance(propertyValue)) );
                }
                r3High = r3Low = propertyValue;
                return;
            case "Vi":
                inputVoltage = propertyValue;
                return;
            case "Vo":
                inputVoltage = -propertyValue/getVoltageGain();
                return;
        }
        // The remaining names must be non-negative. R2, R4 and R5 may be zero, while the default
        // branch requires a strictly positive value. Of the names reaching that branch, only R1 is
        // stored; others that pass the check change nothing.
        if ( propertyValue < 0d ) {
            throw new CalcException( TheApp.formatString(R.string.SchExInvalidVal1,propertyName) );
        }
        switch ( propertyName ) {
            case "R2":
                r2High = r2Low = propertyValue;
                break;
            case "R4":
                r4High = r4Low = propertyValue;
                break;
            case "R5":
                r5High = r5Low = propertyValue;
                break;
            default:
                if ( propertyValue <= 0d ) {
                    throw new CalcException( TheApp.formatString(R.string.SchExInvalidVal1,propertyName) );
                }
                if ( propertyName.equals("R1") ) {
                    r1High = r1Low = propertyValue;
                }
        }
    }

    /**
     * Applies one edited value and then re-solves the dependent parts so the gain stays at the
     * target, rounding them to series values from ranges1.
     */
    @Override
    public final void setSweep( String propertyName, double realValue, double[] ranges1, double[] ranges2, double[] ranges3 ) throws CalcException {
        switch ( propertyName ) {
            case "R3":
                if ( realValue == 0d ) {
                    throw new CalcException( TheApp.formatString(R.string.SchExInvalidVal2,propertyName,UnitFormatter.formatResistance(realValue)) );
                }
                r3Low = realValue;
                r3High = realValue;
                // A positive R3 re-solves R2 = R4 from the quadratic. A negative R3 means no R3,
                // so Rfb = R2 + R4 and each gets half of G*R1; gain 1000 with R1 = 10 kΩ gives 5
                // MΩ each.
                if ( realValue > 0d ) {
                    r2Low = Math.sqrt(realValue*(gain*r1High + realValue)) - r3High;
                    r4Low = r2Low;
                } else {
                    r2Low = gain*0.5d*r1High;
                    r4Low = r2Low;
                }
                r2High = ESeries.roundToNearest(r2Low,ranges1);
                r4High = r2High;
                r5Low = parallelBranchResistance();
                r5High = ESeries.roundToNearest(r5Low,ranges1);
                return;
            case "Vi":
                inputVoltage = realValue;
                return;
            case "Vo":
                inputVoltage = -realValue/getVoltageGain();
                return;
        }
        // Zero and negative R3, Vi and Vo were handled above; every other name must be
        // non-negative.
        if ( realValue < 0d ) {
            throw new CalcException( TheApp.formatString(R.string.SchExInvalidVal1,propertyName) );
        }
        switch ( propertyName ) {
            case "R2": {
                // G*R1 is the feedback resistance the target gain needs. With R3 present, solving
                // R2 + R4 + R2*R4/R3 = G*R1 for R4 gives (G*R1 - R2)*R3/(R3 + R2). For example, 10
                // MΩ, R3 = 100 Ω and R2 = 31523 Ω give R4 ≈ 31523 Ω.
                double maxResistance = gain*r1High;
                if ( r3High > 0d ) {
                    if ( maxResistance < realValue ) {
                        throw new CalcException( TheApp.formatString(R.string.SchExMustNotGreaterThan1,UnitFormatter.formatResistance(maxResistance)) );
                    }
                    r2High = r2Low = realValue;
                    r4Low = (maxResistance-realValue)*r3High/(r3High + realValue);
                    if ( r4Low < 0d ) {
                        r4Low = 0d;
                        r3Low = -1d;
                        r3High = -1d;
                    }
                } else {
                    r2High = r2Low = realValue;
                    r4Low = maxResistance - realValue;
                    if ( r4Low < 0d ) {
                        r4Low = 0d;
                        r3Low = -1d;
                        r3High = -1d;
                        r1Low = realValue/ this.gain;
                        r1High = ESeries.roundToNearest(r1Low,ranges1);
                    }
                }
                // A zero R2 also marks R3 absent (-1), so the formulas fall back to R2 + R4.
                if ( r2High <= 0d ) {
                    r3Low = -1d;
                    r3High = -1d;
                }
                // R4 is rounded from its Low value first, because R5 is then computed from the
                // High values.
                r4High = ESeries.roundToNearest(r4Low,ranges1);
                r5Low = parallelBranchResistance();
                r5High = ESeries.roundToNearest(r5Low,ranges1);
                return;
            }
            // Mirrors the R2 case with the roles of R2 and R4 swapped.
            case "R4": {
                double maxResistance = gain*r1High;
                if ( r3High > 0d ) {
                    if ( maxResistance < realValue ) {
                        throw new CalcException( TheApp.formatString(R.string.SchExMustNotGreaterThan1,UnitFormatter.formatResistance(maxResistance)) );
                    }
                    r4High = r4Low = realValue;
                    r2Low = (maxResistance-realValue)*r3High/(r3High + realValue);
                    if ( r2Low < 0d ) {
                        r2Low = 0d;
                        r3Low = -1d;
                        r3High = -1d;
                    }
                } else {
                    r4High = r4Low = realValue;
                    r2Low = maxResistance - realValue;
                    if ( r2Low < 0d ) {
                        r2Low = 0d;
                        r3Low = -1d;
                        r3High = -1d;
                        r1Low = realValue/ this.gain;
                        r1High = ESeries.roundToNearest(r1Low,ranges1);
                    }
                }
                if ( r4High <= 0d ) {
                    r3Low = -1d;
                    r3High = -1d;
                }
                r2High = ESeries.roundToNearest(r2Low,ranges1);
                r5Low = parallelBranchResistance();
                r5High = ESeries.roundToNearest(r5Low,ranges1);
                return;
            }
            // R5 is taken as given; it does not enter the gain formulas.
            case "R5":
                r5High = r5Low = realValue;
                return;
            // A positive R1 resets R3 to sqrt(R1) and rounds it. R2 = R4 is then solved with the
            // rounded R3, so the rounded parts stay close to the target gain. The Low values of R2
            // and R4 keep the exact result.
            default:
                if ( realValue <= 0d ) {
                    throw new CalcException( TheApp.formatString(R.string.SchExInvalidVal1,propertyName) );
                }
                if ( propertyName.equals("R1") ) {
                    r1High = r1Low = realValue;
                    // R2 = R4 = sqrt(R3*(G*R1 + R3)) - R3
                    r3High = r3Low = Math.sqrt(realValue);
                    r3High = ESeries.roundToNearest(r3Low,ranges1);
                    r2High = r2Low = Math.sqrt((gain*r1High + r3High)*r3High) - r3High;
                    r2High = ESeries.roundToNearest(r2Low,ranges1);
                    r4Low = r2Low;
                    r4High = r2High;
                    r5Low = parallelBranchResistance();
                    r5High = ESeries.roundToNearest(r5Low,ranges1);
                }
        }
    }

    /**
     * Re-rounds every part from its Low value with the given ranges and leaves Low untouched. The
     * network is not re-solved, so the reported gain follows from the rounded parts.
     */
    @Override
    public final void sweepAll( double[] ranges1, double[] ranges2, double[] ranges3 ) {
        r1High = ESeries.roundToNearest(r1Low,ranges1);
        r2High = ESeries.roundToNearest(r2Low,ranges1);
        r3High = ESeries.roundToNearest(r3Low,ranges1);
        r4High = ESeries.roundToNearest(r4Low,ranges1);
        r5High = ESeries.roundToNearest(r5Low,ranges1);
    }

    /**
     * Freq falls back to 1 kHz when missing, while Gain is read without a fallback.
     */
    @Override
    public final void loadProperties( ParamMap allValues ) throws CalcException {
        gain = allValues.getDouble("Gain");
        frequency = allValues.getDoubleOr("Freq",1e3);
    }

    /**
     * Keeps the two gain inputs in step: a parsed positive Gain yields the matching GainDb text,
     * so the defaults 1000 and 60 agree. Zero, negative or unparseable input clears the other
     * field with an empty string. Keys other than Gain and GainDb return null.
     */
    @Override
    public final Map mapValues( Object key, Object value ) {
        if ( key.equals("Gain") ) {
            Map<String,Object> hints = new HashMap<>();
            try {
                double g = UnitFormatter.parseValue(value.toString());
                if (g > 0d) {
                    hints.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(g)));
                    return hints;
                }
            } catch ( NumberFormatException e ) {
                // we can ignore this exception
            }
            hints.put("GainDb","");
            return hints;
        } else if ( key.equals("GainDb") ) {
            Map<String,Object> hints = new HashMap<>();
            try {
                double g = UnitFormatter.parseValue(value.toString());
                hints.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(g)));
            } catch (NumberFormatException e) {
                hints.put("Gain", "");
            }
            return hints;
        }
        return null;
    }
}
