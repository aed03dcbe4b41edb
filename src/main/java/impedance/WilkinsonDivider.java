/*
 * Sizes the capacitors, inductors and isolation resistor of a lumped-element Wilkinson divider
 * that splits an input between outputs V2 and V3 in a chosen ratio, and reports each output's
 * level relative to the input in dB. The constructor registers the inputs. loadProperties copies
 * frequency, impedance and ratio into fields, computeAll derives exact part values from them, and
 * sweepAll can then snap those values to standard series. Calls must follow that order, because
 * computeAll reads the loaded fields and sweepAll rounds what computeAll stored.
 */
package impedance;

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

final class WilkinsonDivider extends CircuitElement {

    private double frequency;
    private double impedance;
    private double ratio;

    /**
     * Each part has a Base field holding the exact value from computeAll and a plain field holding
     * the value shown, which is either the same or rounded by sweepAll. Rounding always starts
     * from the Base value, so repeated sweeps never compound rounding error.
     */
    private double resistor;
    private double resistorBase;

    private double c1;
    private double c2;
    private double c1Base;
    private double c2Base;

    private double l1;
    private double l2;
    private double l1Base;
    private double l2Base;

    WilkinsonDivider(int index)
    {
        super(MatchingType.LumpedWilkinsonDivider, index);
        AbstractMap map = getPropertySet();
        // Frequency is entered in MHz with a default of 1000, and loadProperties scales it to Hz.
        // R and D hold the same split ratio, linear and in dB, and mapValues keeps them
        // consistent.
        map.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz, "1000", 1e-6, 1e6));
        map.put("Z", new Message(3, R.string.ImpMatchInZ, "50", 1e0, 1e4));
        map.put("R", new Message(3, R.string.ImpMatchInRatio, "1", 1e-3, 1e3));
        map.put("D", new Message(3, R.string.ImpMatchInRatioDb, "0", -60, 60));
    }

    /**
     * Builds a new list on each call. Shape labels reuse the names findProperty accepts, so both
     * drawn copies of C1 and both copies of C2 resolve to one computed value each, and the input
     * is labelled as the 0 dB reference.
     */
    public static ArrayList buildLayout() {
        ArrayList result = new ArrayList<>();
        result.add(new CompositeShape(275, 175, Shape.resistorHorizontal, "R", 20, -20, 20, -40));
        result.add(new CompositeShape(125, 275, Shape.capacitorHorizontal, "C1", 10, 0, 10, -45));
        result.add(new CompositeShape(125, 50, Shape.capacitorHorizontal, "C2", 10, 0, 10, -45));
        result.add(new CompositeShape(275, 275, Shape.capacitorHorizontal, "C1", 10, 0, 10, -45));
        result.add(new CompositeShape(275, 50, Shape.capacitorHorizontal, "C2", 10, 0, 10, -45));
        result.add(new CompositeShape(150, 200, Shape.inductorHorizontal, "L1", -10, -25, 25, -25));
        result.add(new CompositeShape(150, 100, Shape.inductorHorizontal, "L2", -10, 20, 25, 20));

        result.add(new CompositeShape(125, 300, Shape.ground));
        result.add(new CompositeShape(125, 0, Shape.groundInverted));
        result.add(new CompositeShape(275, 300, Shape.ground));
        result.add(new CompositeShape(275, 0, Shape.groundInverted));
        
        result.add(new Line(new float[]{ 0, 125 }, new float[]{ 150, 150 }));
        result.add(new Line(new float[]{ 125, 125 }, new float[]{ 75, 225 }));
        result.add(new Line(new float[]{ 275, 275, 400 }, new float[]{ 225, 200, 200 }));
        result.add(new Line(new float[]{ 275, 275, 400 }, new float[]{ 75, 100, 100 }));

        result.add(new Junction(125, 100));
        result.add(new Junction(125, 150));
        result.add(new Junction(125, 200));
        result.add(new Junction(275, 100));
        result.add(new Junction(275, 200));

        result.add(new TextLabel(0, 160, UnitFormatter.formatDb(0)));
        result.add(new TextLabel("V2", 400, 175, 1));
        result.add(new TextLabel("V3", 400, 110, 1));

        return result;
    }

    /**
     * V2 gets the share 1/(1+ratio²) and V3 gets ratio²/(1+ratio²), each passed through
     * voltageToDb and halved, so the two shares always sum to one. For example, ratio 1 gives 0.5
     * each, and ratio 2 gives 0.2 to V2 and 0.8 to V3.
     */
    private double v2Amplitude()
    {
        return 0.5 * UnitFormatter.voltageToDb(1. / (1. + ratio * ratio));
    }

    private double v3Amplitude()
    {
        return  0.5 * UnitFormatter.voltageToDb(1. / (1. + 1. / (ratio * ratio)));
    }

    @Override
    public Component findProperty(String name, boolean withDescription)
    {
        // Unknown names, including V2 and V3, return null, and withDescription has no effect here.
        switch (name) {
            case "R":
                return new Component(this, name, 1, resistorBase, resistor);
            case "C1":
                return new Component(this, name, 4, c1Base, c1);
            case "C2":
                return new Component(this, name, 4, c2Base, c2);
            case "L1":
                return new Component(this, name, 7, l1Base, l1);
            case "L2":
                return new Component(this, name, 7, l2Base, l2);
            default:
                return null;
        }
    }

    @Override
    public ArrayList listProperties(boolean withDescription)
    {
        ArrayList<Component> result = new ArrayList<>(4);
        result.add(new Component(this, "R", 1, resistorBase, resistor));
        result.add(new Component(this, "C1", 4, c1Base, c1));
        result.add(new Component(this, "C2", 4, c2Base, c2));
        result.add(new Component(this, "L1", 7, l1Base, l1));
        result.add(new Component(this, "L2", 7, l2Base, l2));
        result.add(new Component(this, "V2", -49, UnitFormatter.formatDb(v2Amplitude())));
        result.add(new Component(this, "V3", -49, UnitFormatter.formatDb(v3Amplitude())));

        return result;
    }

    @Override
    public float[][] getPoints() {
        return new float[][]{ {1}, {1}, {1, 1} };
    }

    @Override
    public ArrayList listElements(boolean inEngineeringFormat)
    {
        ArrayList<StringPair> result = new ArrayList<>();
        result.add(new StringPair(TheApp.loadString(R.string.ImpLumpO1toI), UnitFormatter.formatDb(v2Amplitude())));
        result.add(new StringPair(TheApp.loadString(R.string.ImpLumpO2toI), UnitFormatter.formatDb(v3Amplitude())));
        return result;
    }

    @Override
    public ArrayList listChildren(boolean withComposites)
    {
        return buildLayout();
    }

    @Override
    public void computeAll(double[] rSeries, double[] cSeries, double[] lSeries)
    {
        // Worked example with Z 50, ratio 1 and 1000 MHz: omega is about 6.283e9 and xPrime is
        // 50·√2 ≈ 70.71, giving C2 ≈ 2.25 pF. Dividing by ratio² leaves xPrime unchanged, so C1 ≈
        // 2.25 pF, L1 = L2 ≈ 11.25 nH and R = 100 Ω.
        double omega = 2 * Math.PI * frequency;
        double xPrime = impedance * Math.sqrt(ratio * (1 + ratio * ratio));
        c2 = c2Base = 1 / (omega * xPrime);
        // After this division, xPrime holds the smaller reactance used for C1 and L1 when ratio
        // exceeds 1. That is why L2 recomputes the undivided reactance instead of reusing xPrime.
        xPrime /= (ratio * ratio);
        c1 = c1Base = 1 / (omega * xPrime);
        l2 = l2Base = impedance * Math.sqrt(ratio * (1 + ratio * ratio)) / omega;
        l1 = l1Base = xPrime / omega;
        resistor = resistorBase = impedance * (ratio + 1 / ratio);
    }

    @Override
    public void setValue(String parameterName, double value) throws CalcException
    {
        // Part values cannot be entered directly, so they are only ever set by computeAll and
        // sweepAll.
        throw new CalcException();
    }

    @Override
    public void setSweep(String parameterName, double sweep, double[] rSeries, double[] cSeries, double[] lSeries)
    {
    }

    @Override
    public void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries)
    {
        resistor = ESeries.roundToNearest(resistorBase, rSeries);
        c1 = ESeries.roundToNearest(c1Base, cSeries);
        c2 = ESeries.roundToNearest(c2Base, cSeries);
        l1 = ESeries.roundToNearest(l1Base, lSeries);
        l2 = ESeries.roundToNearest(l2Base, lSeries);
    }

    @Override
    public void loadProperties(ParamMap props) throws CalcException
    {
        // The property map stores frequency in MHz, so it is scaled to Hz here. D is not read,
        // because R already carries the ratio.
        frequency = props.getDouble("Freq") * 1e6;
        impedance = props.getDouble("Z");
        ratio = props.getDouble("R");
    }

    @Override
    public Map mapValues(Object fromId, Object toId)
    {
        // For R to D, a positive parsable ratio is converted with voltageToDb. Zero, negative or
        // unparsable text falls through and clears D.
        if (fromId.equals("R")) {
            HashMap<String, String> result = new HashMap<>();
            try {
                double value = UnitFormatter.parseValue(toId.toString());
                if (value > 0) {
                    result.put("D", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(value)));
                    return result;
                }
            }
            catch (NumberFormatException ex) {
            }
            result.put("D", "");
            return result;
        }
        else if (fromId.equals("D")) {
            HashMap<String, String> result = new HashMap<>();
            try {
                double value = UnitFormatter.parseValue(toId.toString());
                result.put("R", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(value)));
            }
            catch (NumberFormatException ex) {
                result.put("R", "");
            }
            return result;
        }
        else {
            return null;
        }
    }
}
