package impedance;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;

import java.util.AbstractMap;
import java.util.ArrayList;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

/**
 * Lumped rat-race coupler built from capacitors and inductors that splits the input equally
 * between two outputs at one design frequency.
 */
final class RatRaceMatch extends CircuitElement {
    
    private double frequency;
    private double impedance;

    /**
     * Before computeAll runs these default to 0.0, unlike the -1 placeholders in the phase
     * shifter.
     */
    private double c1Initial, c2Initial, l1Initial;
    private double c1Value, c2Value, l1Value;

    RatRaceMatch(int id) {
        super(MatchingType.LumpedRatRaceCoupler, id);

        AbstractMap<String, Message> pset = getPropertySet();
        // input frequency, values are in Hz but displayed in MHz
        pset.put("Freq", new Message(
                3,
                R.string.ImpMatchInFreqMHz,
                "1000", 1.0E-6, 1.0E6));

        // input impedance
        pset.put("Z", new Message(
                3,
                R.string.ImpMatchInZ,
                "50", 1.0, 10000.0));
    }

    /**
     * Network drawing.
     *
     * @return list of shapes
     */
    public static ArrayList ratRaceLayout() {
        ArrayList result = new ArrayList();
        // elements
        result.add(new CompositeShape(125, 375, Shape.capacitorVertical, "C2", 10, 0, 10, -45));
        result.add(new CompositeShape(125, 100, Shape.capacitorVertical, "C1", 10, 0, 10, -45));
        result.add(new CompositeShape(175, 150, Shape.capacitorHorizontal, "C1", 0, 25, -10, -45));
        result.add(new CompositeShape(300, 150, Shape.capacitorHorizontal, "C1", 0, 25, -10, -45));
        result.add(new CompositeShape(375, 375, Shape.capacitorVertical, "C2", 10, 0, 10, -45));
        result.add(new CompositeShape(375, 100, Shape.capacitorVertical, "C1", 10, 0, 10, -45));

        result.add(new CompositeShape(200, 300, Shape.inductorHorizontal, "L1", -5, -25, 25, -25));
        result.add(new CompositeShape(125, 275, Shape.inductorVertical, "L1", 20, -40, 20, -65));
        result.add(new CompositeShape(250, 125, Shape.inductorVertical, "L1", 20, -50, 20, -75));
        result.add(new CompositeShape(375, 275, Shape.inductorVertical, "L1", 20, -40, 20, -65));

        // grounding
        result.add(new CompositeShape(125, 400, Shape.groundInverted));
        result.add(new CompositeShape(125, 50, Shape.ground));
        result.add(new CompositeShape(250, 0, Shape.ground));
        result.add(new CompositeShape(375, 400, Shape.groundInverted));
        result.add(new CompositeShape(375, 50, Shape.ground));

        // wiring
        // input
        result.add(new Line(new float[] {0, 150}, new float[] {150, 150}));
        // input side-wiring
        result.add(new Line(new float[] {125, 125}, new float[] {125, 150}));
        // output port
        result.add(new Line(new float[] {350, 500}, new float[] {150, 150}));
        // output port side-wiring
        result.add(new Line(new float[] {375, 375}, new float[] {125, 150}));

        // wiring between grounding and components
        result.add(new Line(new float[] {175, 75, 75, 500}, new float[] {300, 300, 450, 450}));
        result.add(new Line(new float[] {125, 125}, new float[] {300, 325}));

        // upper wiring between three arms
        result.add(new Line(new float[] {225, 275}, new float[] {150, 150}));

        // lower wiring between three arms
        result.add(new Line(new float[] {325, 375, 375}, new float[] {300, 300, 325}));

        // junction points
        result.add(new Junction(125, 150));
        result.add(new Junction(125, 300));
        result.add(new Junction(250, 150));
        result.add(new Junction(375, 150));
        result.add(new Junction(375, 300));

        // port codes and values
        result.add(new TextLabel(0, 160, model.UnitFormatter.formatDb(0.0)));
        result.add(new TextLabel("V2", 500, 160, 1));
        result.add(new TextLabel("V3", 500, 425, 1));
        return result;
    }

    /**
     * Output of port 2 relative to input, in dB.
     */
    private double port2Value() {
        // An ideal equal split gives each port half the input power: 0.5*voltageToDb(0.5) is about
        // -3.01 dB, as voltageToDb is 20*log10, independent of the component values.
        return model.UnitFormatter.voltageToDb(0.5) * 0.5;
    }

    /**
     * Output of port 3 relative to input, in dB.
     */
    private double port3Value() {
        // Same as port 2; the rounded values never change this reported figure.
        return model.UnitFormatter.voltageToDb(0.5) * 0.5;
    }

    /**
     * Get a single component by name.
     */
    @Override
    public final Component findProperty(final String param, final boolean weak) {
        Component result;
        switch (param) {
        case "C1":
            result = new Component(this, param, 4, c1Initial, c1Value);
            break;
        case "C2":
            result = new Component(this, param, 4, c2Initial, c2Value);
            break;
        case "L1":
            result = new Component(this, param, 7, l1Initial, l1Value);
            break;
        default:
            result = null;
            break;
        }
        return result;
    }

    /**
     * Get property set for a matching network.
     */
    @Override
    public final ArrayList listProperties(boolean unsolved) {
        // Capacity 4 is only a size hint; five entries are added.
        final ArrayList result = new ArrayList(4);

        result.add(new Component(this, "C1", 4, c1Initial, c1Value));
        result.add(new Component(this, "C2", 4, c2Initial, c2Value));
        result.add(new Component(this, "L1", 7, l1Initial, l1Value));
        result.add(new Component(this, "V2", -49, model.UnitFormatter.formatDb(port2Value())));
        result.add(new Component(this, "V3", -49, model.UnitFormatter.formatDb(port3Value())));
        return result;
    }

    /**
     * Get matching network data.
     */
    @Override
    public final ArrayList listElements(boolean bestVariant) {
        ArrayList result = new ArrayList();

        result.add(new StringPair(TheApp.loadString(R.string.ImpLumpO1toI),
                model.UnitFormatter.formatDb(port2Value())));
        result.add(new StringPair(TheApp.loadString(R.string.ImpLumpO2toI),
                model.UnitFormatter.formatDb(port3Value())));
        return result;
    }

    /**
     * Get network drawing.
     */
    @Override
    public final ArrayList listChildren(boolean bestVariant) {
        return ratRaceLayout();
    }

    /**
     * Calculate component values of a matching network.
     */
    @Override
    public final void computeAll(final double source[],
            final double load[], final double ground[]) {

        final double omega = frequency * 6.283185307179586;
        // Each arm is a pi section with reactance sqrt(2)*Z. Example: 1000 MHz, 50 ohm gives C
        // about 2.25 pF and L about 11.25 nH.
        final double C = 1.0 / (Math.sqrt(2.0) * omega * impedance);
        final double L = impedance * Math.sqrt(2.0) / omega;

        // initial values at calculations with ideal components
        c1Initial = C;
        // Corner nodes where two arms meet carry two C-sized capacitors combined into one part of
        // value 2C.
        c2Initial = C + C;
        l1Initial = L;
        // working values, same as the ideal ones until rounded
        c1Value = C;
        c2Value = C + C;
        l1Value = L;
    }

    /**
     * Set custom value of element.
     */
    @Override
    public final void setValue(String id, double value)
            throws CalcException
    {
        // Custom component values are not accepted; any call fails.
        throw new CalcException();
    }

    /**
     * Set sweep value of element.
     */
    @Override
    public final void setSweep(String id, double value,
            final double source[], final double load[],
            final double ground[])
    {
    }

    /**
     * Calculate output with custom and swept parameters.
     */
    @Override
    public final void sweepAll(final double source[],
            final double load[], final double ground[]) {

        // values after E-series rounding
        c1Value = ESeries.roundToNearest(c1Initial, load);
        // Both capacitor values round on the load series, the inductor on the ground series; each
        // starts from its ideal value.
        c2Value = ESeries.roundToNearest(c2Initial, load);
        l1Value = ESeries.roundToNearest(l1Initial, ground);
    }
    
    /**
     * Load properties of a rat-race match.
     */
    @Override
    public final void loadProperties(
            final ParamMap properties) throws CalcException {

        // The frequency property is entered in MHz and stored in Hz.
        frequency = properties.getDouble("Freq") * 1.0E6;
        impedance = properties.getDouble("Z");
    }
}
