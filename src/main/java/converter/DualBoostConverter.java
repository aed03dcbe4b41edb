/*
 * Sizes a boost converter with two outputs and supplies its parts list and schematic.
 * loadProperties reads and converts the user inputs. computeAll works out the inductor from them,
 * rounds it to a standard value and calls calculate1, which recomputes the reached output voltage,
 * the peak inductor current and the minimum capacitances for whatever inductor is in use. sweepAll
 * and setSweep repeat that second stage without touching the calculated inductor L1c, so they rely
 * on computeAll having run first. listProperties, listElements and buildSchematic only read the
 * fields those methods leave behind.
 */
package converter;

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

final class DualBoostConverter extends CircuitElement {
    /**
     * After loadProperties these inputs are in base units: volts, amperes for Iout, hertz for fsw,
     * and a fraction between 0 and 1 for DC.
     */
    private double Vin=0;
    private double Vout=0;
    private double Iout=0;
    private double Vsw=0;
    private double Vd=0;
    private double DC=0;
    private double fsw=0;
    /**
     * Peak inductor current set by calculate1; it feeds the L1, Cin and Q1 current figures.
     */
    private double Ipeak1=0;
    /**
     * Component values start at -1 until a compute pass sets them; L1c, Cinc, Coutc1 and Cdcc1
     * hold calculated minimums, the others the values chosen from the series or by a sweep.
     */
    private double L1=-1;
    private double Cin=-1;
    private double Cout1=-1;
    private double Cdc=-1;
    /**
     * Output voltage reached with the inductor in use, set by calculate1; it equals Vout only when
     * that inductor equals L1c.
     */
    private double Vref=0;
    private double Cinc=-1;
    private double Coutc1=-1;
    private double Cdcc1=-1;
    private double L1c=-1;

    DualBoostConverter(int pos) {
        super(ConverterType.BoostDualConvDCM,pos);
        AbstractMap<String, Message> props = getPropertySet();
        props.put("Vin", new Message(3, R.string.PwrInVin, "5", 0.1, 500.0));
        props.put("Vout", new Message(3, R.string.PwrInVoutD, "12", 0.1, 500.0));
        props.put("Iout", new Message(3, R.string.PwrConvInIoutM, "45", 1.0, 10000.0));
        props.put("DC", new Message(3, R.string.PwrConvInDC, "50", 1.0, 99.0));
        props.put("Fsw", new Message(3, R.string.PwrConvInFswK, "1000", 10.0, 10000.0));
        props.put("Vd", new Message(3, R.string.PwrConvInVd, "0.5", 0.0, 5.0));
        props.put("Vsw", new Message(3, R.string.PwrConvInVsw, "0.4", 0.0, 10.0));
    }

    /**
     * Reads the Cdc argument, but every caller passes the Cdc field, so ratings depend on the
     * capacitor last chosen. With Iout 0.045 A, DC 0.5, fsw 1 MHz and Cdc 1 µF the result is
     * 0.01125 V.
     */
    private double L1Ripple(double Cdc) {
        return(Iout*0.5*DC/(Cdc*fsw)); //ripple voltage on a Cdc capacitor of the given value
    }

    /**
     * Current ratings add a 30% margin and voltage ratings a 20% margin, then pass the result to
     * roundUpSignificant with 2.
     */
    private double car11Irating() {
        return(UnitFormatter.roundUpSignificant(Iout*1.3,2));
    }

    private double car11IPeak()
    {
        return(UnitFormatter.roundUpSignificant(Ipeak1 *1.3,2));
    }

    /**
     * Diode reverse-voltage figure; switchVrating uses the same formula for Q1.
     */
    private double car11Vrating()
    {
        return(UnitFormatter.roundUpSignificant((Vout+Vd+L1Ripple(Cdc))*1.2,2));
    }

    /**
     * Used for Cdc2, while car12Vrating, which also adds Vout and Vd, is used for Cdc1.
     */
    private double carVrating()
    {
        return(UnitFormatter.roundUpSignificant((Vin+L1Ripple(Cdc))*1.2,2));//Calc cap rating
    }


    /**
     * With the defaults, 12 V / 0.045 A gives about 266.7 ohms.
     */
    private double RLoad()
    {
        return(Vout/Iout);
    }

    private double car12Vrating()
    {
        return(UnitFormatter.roundUpSignificant((Vin+Vout+Vd + L1Ripple(Cdc))*1.2,2));//Calc cap rating
    }


    private double car12Irating()
    {
        return(UnitFormatter.roundUpSignificant(Ipeak1*1.3,2));
    }

    private double switchVrating()
    {
        return(UnitFormatter.roundUpSignificant((Vout+Vd+L1Ripple(Cdc))*1.2,2));
    }

    /**
     * Derives Vref, Ipeak1 and the three minimum capacitances for inductance L1in, then copies the
     * minimums into the chosen fields; callers overwrite those with series values afterwards.
     */
    private void calculate1(double L1in)
    {
        double tmp=(Vin-Vsw);
        // Vref = DC²·(Vin−Vsw)²·RLoad / (4·L1in·fsw·(Vout+2Vd−Vin)). Substituting L1c from
        // computeAll reduces this to RLoad·Iout = Vout, so Vref scales as Vout·L1c/L1in.
        double junk=DC*DC*tmp*tmp*RLoad()/(2*L1in*fsw);

        junk/=Vout+Vd+Vd-Vin;
        junk/=2.0;
        Vref=junk;
        double vpeak = Vref +Vd+Vd;
        junk=Vin-Vsw;
        // With the defaults and L1in = L1c ≈ 3.674 µH: vpeak = 13 V, first term 0.045·2·12.6/4.6 ≈
        // 0.2465 A, second term 8.4·4.6/(2·3.674·13) ≈ 0.405 A, so Ipeak1 ≈ 0.651 A.
        Ipeak1=Iout*2.0*(vpeak-Vsw)/junk+(vpeak-junk)*junk/(2.0*L1in*fsw*vpeak);
        // Uses the requested Vout, not Vref; with the defaults this is 0.1935/240000 ≈ 0.81 µF.
        Coutc1=(Iout*4.300000000000001)
                /(0.02*fsw*Vout);//  delta V = 2%
        // Sized for a 4% ripple on Vin from the peak current; defaults give 0.651/200000 ≈ 3.26
        // µF.
        Cinc=Ipeak1/(0.04*fsw*Vin);

        // Defaults give 50/(266.7·0.5·1e6) ≈ 0.375 µF.
        Cdcc1 =50.0/(RLoad()*DC*fsw);
        Cin=Cinc;
        Cout1=Coutc1;
        Cdc=Cdcc1;

    }

    @Override
    public final void loadProperties(ParamMap map) throws CalcException {
        // Vin, Vout and Vd are read first so the voltage check can reject the input before the
        // remaining values are read.
        Vin = map.getDouble("Vin");
        Vout = map.getDouble("Vout");
        Vd = map.getDouble("Vd");
        // Vout must be at least Vin plus two diode drops. This keeps the divisor Vout+2Vd−Vin used
        // by computeAll and calculate1 at or above 4·Vd.
        if(Vout<Vin+Vd+Vd) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooLow1, UnitFormatter.formatVolt(Vin+Vd+Vd)));
        }
        // Input units are mA for Iout, percent for DC and kHz for Fsw; each is scaled to A, a
        // fraction and Hz.
        Iout = map.getDouble("Iout")/1000.0;
        Vsw = map.getDouble("Vsw");
        DC = map.getDouble("DC")/100.0;
        fsw = map.getDouble("Fsw")*1000.0;
    }

    @Override
    public final void computeAll(double creals[], double cstds[],double lstds[])
    {
        double L1in;
        // L1c = (Vin−Vsw)²·DC² / (4·Iout·(Vout+2Vd−Vin)·fsw); the defaults give 5.29/1.44e6 ≈
        // 3.674 µH.
        L1in=(Vin-Vsw);
        L1in*=L1in*DC*DC;
        L1in=L1in/(2*Iout*(Vout+Vd+Vd-Vin)*2*fsw);
        L1c=L1in;
        L1 =ESeries.roundToNearest(L1c, lstds);
        // Re-runs the sizing with the rounded inductor, so Vref and Ipeak1 describe the part
        // actually chosen rather than the ideal L1c.
        calculate1(L1);
        // The minimums from calculate1 are mapped onto the cstds series with ceilingValue.
        Cin=ESeries.ceilingValue(Cinc,cstds);
        Cout1=ESeries.ceilingValue(Coutc1,cstds);
        Cdc=ESeries.ceilingValue(Cdcc1,cstds);
    }

    @Override
    public final void sweepAll(double creals[], double cstds[],double lstds[])
    {
        // Same as computeAll but keeps the existing L1c, which is still -1 if computeAll never
        // ran.
        L1=ESeries.roundToNearest(L1c, lstds);
        calculate1(L1);
        Cin=ESeries.ceilingValue(Cinc,cstds);
        Cout1=ESeries.ceilingValue(Coutc1,cstds);
        Cdc=ESeries.ceilingValue(Cdcc1,cstds);
    }

    @Override
    public final void setValue(String name, double value) throws CalcException
    {
        // Direct value edits are always refused; changes go through setSweep.
        throw(new CalcException());
    }

    @Override
    public final void setSweep(String name, double value, double creals[], double cstds[],double lstds[]) throws CalcException
    {
        // Zero and negative values are rejected for every name before the switch runs.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "L1":
                // A swept L1 must stay within ±30% of the calculated L1c, which the sweep leaves
                // as it is.
                if ((value >= 0.7 * L1c) && (value <= 1.3 * L1c)) {
                    L1 = value;
                    // Accepting a new L1 recomputes every minimum and reselects all capacitors,
                    // discarding any capacitor chosen by an earlier sweep. Example: with L1c ≈
                    // 3.674 µH the allowed range is about 2.57 to 4.78 µH.
                    calculate1(value);
                } else
                    throw (new CalcException(TheApp.formatString(R.string.SchExOffRange3, name, UnitFormatter.formatHenryNoSpace(0.7 * L1c), UnitFormatter.formatHenryNoSpace(1.3 * L1c))));
                Cin = ESeries.ceilingValue(Cinc, cstds);
                Cout1 = ESeries.ceilingValue(Coutc1, cstds);
                Cdc = ESeries.ceilingValue(Cdcc1, cstds);
                break;
            // Cdc1 and Cdc2 share the single Cdc field, so sweeping either one changes both.
            case "Cdc1":
            case "Cdc2":
                if (value >= Cdcc1) {
                    Cdc = value;
                } else
                    throw (new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatFaradNoSpace(Cdcc1))));
                break;
            case "Cin":
                if (value >= Cinc) {
                    Cin = value;
                } else
                    throw (new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatFaradNoSpace(Cinc))));
                break;
            // Cout1 and Cout2 likewise share Cout1 and the same minimum Coutc1. Names not listed
            // here fall through without any change or error.
            case "Cout1":
            case "Cout2":
                if (value >= Coutc1) {
                    Cout1 = value;
                } else
                    throw (new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatFaradNoSpace(Coutc1))));
                break;
        }
    }

    @Override
    public final Component findProperty(String name, boolean simpleNames)
    {
        // Only L1, Cin, Cout1 and Cout2 resolve; every other name, including Cdc1 and Cdc2, yields
        // null.
        switch (name) {
            case "L1":
                return new Component(this, name, 7, L1c, L1);
            case "Cin":
                return new Component(this, name, 4, Cinc, Cin);
            case "Cout1":
            case "Cout2":
                return new Component(this, name, 4, Coutc1, Cout1);
            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean simpleNames)
    {
        ArrayList<Component> results = new ArrayList<>();
            // The Cin and Cout voltage ratings are 1.2·Vin and 1.2·Vout with no ripple term,
            // unlike the Cdc ratings below.
            results.add(new Component(this, "Cin", 5, Cinc, Cin).addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(Vin * 1.2, 2))));
            results.add(new Component(this, "Cout1", 5, Coutc1, Cout1).addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(Vout * 1.2, 2))));
            results.add(new Component(this, "Cout2", 5, Coutc1, Cout1).addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(Vout * 1.2, 2))));
        results.add(new Component(this, "Cdc1", 5, Cdcc1, Cdc).addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(car12Vrating())));
        results.add(new Component(this, "Cdc2", 5, Cdcc1, Cdc).addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(carVrating())));
            results.add(new Component(this, "L1", 7, L1c, L1).addDetail(TheApp.loadString(R.string.ICImax), UnitFormatter.formatAmpere(Ipeak1)));
        // All four diodes share this summary string and the same children list instance.
        String str=UnitFormatter.formatVolt(car11Vrating()) + "/" + UnitFormatter.formatAmpere(car11Irating());
        ArrayList<String[]> children=new ArrayList<>(4);
        children.add(new String[]{TheApp.loadString(R.string.ICVfrw),UnitFormatter.formatVolt(Vd)});
        children.add(new String[]{TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(car11Vrating())});
        children.add(new String[]{TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(car11Irating())});
        children.add(new String[]{TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(car11IPeak())});
            results.add(new Component(this, "D1", 43, str, children));
            results.add(new Component(this, "D2", 43, str, children));
            results.add(new Component(this, "D3", 43, str, children));
            results.add(new Component(this, "D4", 43, str, children));
            results.add(new Component(this, "Q1", 45, UnitFormatter.formatVolt(switchVrating()) + "/" + UnitFormatter.formatAmpere(car12Irating()))
                    .addDetail(TheApp.loadString(R.string.ICVcoll), UnitFormatter.formatVolt(switchVrating()))
                    .addDetail(TheApp.loadString(R.string.ICIcoll), UnitFormatter.formatAmpere(car12Irating()))
                    .addDetail(TheApp.loadString(R.string.ICVsat), UnitFormatter.formatVolt(Vsw)));
        results.add(new Component(this, "Vi", -49, UnitFormatter.formatSignedVolt(Vin)));
        // Shows the computed Vref rather than the requested Vout; NVo is its negative.
        results.add(new Component(this, "Vo", -49, UnitFormatter.formatSignedVolt(Vref)));
        results.add(new Component(this, "NVo", -49, UnitFormatter.formatSignedVolt(-Vref)));
        results.add(new Component(this, "Io", -49, UnitFormatter.formatAmpere(Iout)));
        results.add(new Component(this, "Fsw", -49, TheApp.formatString(R.string.PwrConvSchF1,UnitFormatter.formatHertz(fsw))));
            results.add(new Component(this, "Rload", -49, UnitFormatter.formatResistanceNoUnit(RLoad())));
            results.add(new Component(this, "Ip", -49, UnitFormatter.formatAmpere(Ipeak1)));
            results.add(new Component(this, "DC", -49, TheApp.formatString(R.string.PwrConvSchDC1,UnitFormatter.formatScientific(DC))));
        return (results);
    }

    @Override
    public final ArrayList listElements(boolean simpleNames)
    {
        ArrayList<StringPair> results = new ArrayList<>();
        results.add(new StringPair(TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(R.string.PwrConvDCM)));
        // The inductor current rating applies the same 30% margin to Ipeak1 as car11IPeak.
        results.add(new StringPair(TheApp.loadString(R.string.PwrConvILrating), UnitFormatter.formatAmpere(UnitFormatter.roundUpSignificant(1.3 * Ipeak1, 2))));
        return(results);
    }

    /**
     * Fixed coordinates for the drawing. Names such as Cin, Cdc1, D1–D4, Q1 and the text labels
     * match those produced by listProperties.
     */
    static ArrayList buildSchematic() {
        ArrayList<Shape> results = new ArrayList<>();

        results.add(new CompositeShape(225, 75, Shape.npn, "Q1", 40, 20, 40, 0,new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVsat), 40, -20)}));
        results.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin", 10, 0, 10, -40, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -60)}));
        results.add(new CompositeShape(275, 525, Shape.capacitorHorizontal, "Cdc1", -10, 25, -20, -40, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), -10, -60)}));
        results.add(new CompositeShape(275, 300, Shape.capacitorHorizontal, "Cdc2", -10, 25, -20, -40, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), -10, -60)}));
        results.add(new CompositeShape(450, 500, Shape.capacitorVertical, "Cout1", 10, 0, 10, -40, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -60)}));
        results.add(new CompositeShape(450, 275, Shape.capacitorVertical, "Cout2", 10, 0, 10, -40, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -60)}));
        results.add(new CompositeShape(125, 300, Shape.inductorHorizontal, "L1", 0, 30, 30, 30));
        results.add(new CompositeShape(350, 500, Shape.diodeVertical, "D1", 20,-20,-40,-120, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 10,-50)}));
        results.add(new CompositeShape(375, 525, Shape.diode, "D2", -40,50,-40,30, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 0,50)}));
        results.add(new CompositeShape(350, 275, Shape.diodeVerticalReversed, "D3", 20,-20,-40,-120, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 10,-50)}));
        results.add(new CompositeShape(375, 300, Shape.diodeReversed, "D4", -40,50,-40,30, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 0,50)}));
        // Each output has its own Rload resistor, at y 500 and y 275, and each has its own Io
        // label.
        results.add(new CompositeShape(550, 500, Shape.resistorVertical, "Rload", 20, -20, 20, -40));
        results.add(new CompositeShape(550, 275, Shape.resistorVertical, "Rload", 20, -20, 20, -40));
        results.add(new CompositeShape(50, 225, Shape.ground));
        results.add(new CompositeShape(250, 25, Shape.ground));
        results.add(new CompositeShape(350, 450, Shape.ground));
        results.add(new CompositeShape(450, 450, Shape.ground));
        results.add(new CompositeShape(550, 425, Shape.ground));
        results.add(new CompositeShape(350, 225, Shape.ground));
        results.add(new CompositeShape(450, 225, Shape.ground));
        results.add(new CompositeShape(550, 200, Shape.ground));
        results.add(new Line(new float[]{0, 100}, new float[]{300, 300}));
        results.add(new Line(new float[]{425, 550}, new float[]{525, 525}));
        results.add(new Line(new float[]{425, 550}, new float[]{300, 300}));
        results.add(new Line(new float[]{250, 250}, new float[]{125, 525}));
        results.add(new Line(new float[]{325, 350}, new float[]{525, 525}));
        results.add(new Line(new float[]{325, 350}, new float[]{300, 300}));
        results.add(new Line(new float[]{50, 200}, new float[]{75, 75}));
        results.add(new Junction(50, 300));
        results.add(new Junction(250, 300));
        results.add(new Junction(350, 525));
        results.add(new Junction(350, 300));
        results.add(new Junction(450, 525));
        results.add(new Junction(450, 300));
        // A colorFrame line and a colorGrid polyline drawn just above the Fsw and DC labels.
        results.add(new Line(Shape.colorFrame,new float[]{50, 150}, new float[]{100, 100}));
        results.add(new Line(Shape.colorGrid,new float[]{50, 75,75,100,100,125,125,150}, new float[]{105, 105,125,125,105,105,125,125}));
        results.add(new TextLabel("Vi", 0.0f, 310.0f));
        results.add(new TextLabel("Vo", 475.0f, 330.0f));
        results.add(new TextLabel("NVo", 475.0f, 555.0f));
        results.add(new TextLabel("Io", 475.0f, 310.0f));
        results.add(new TextLabel("Io", 475.0f, 535.0f));
        results.add(new TextLabel("Fsw", 50.0f, 155.0f));
        results.add(new TextLabel("DC", 50.0f, 135.0f));
        results.add(new TextLabel("Ip", 125.0f, 275.0f));
        return(results);
    }

    @Override
    public final ArrayList listChildren(boolean simpleNames)
    {
        return(buildSchematic());
    }

    @Override
    public final float[][] getPoints() {
        float r[][] = {{1}, {1,1}, {1,1}, {1}, {1}}; //5 elements, 1, 2, 2, 1 and 1 characteristic
        return (r);
    }
}
