/*
 * Sizes a two-resistor op-amp stage for a requested gain, reports the gain as R2/R1 and offers a
 * tuning view over R1 and R2. loadProperties supplies gain and freq, which computeAll, setSweep
 * and the gain-bandwidth figure depend on, so it must run first; until then gain is 0. Each
 * resistor keeps an ideal and an actual value. computeAll and setSweep derive one resistor from
 * the other through gain, and sweepAll rounds both actual values to the resistor series. mapValues
 * derives the dB gain field from the linear one and back, while simulate and runSweep serve the
 * tuning output declared by getOutputs.
 */
package app.circuit2;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Line;
import drawing.Junction;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class NonInvertingAmp extends CircuitElement implements Solver {
    /**
     * -1 marks a resistor not yet set; sweepAll rounds from these ideal values.
     */
    private double r1Ideal=-1; private double r2Ideal=-1;
    private double r1=-1; private double r2=-1;
    /**
     * Target voltage gain, set only by loadProperties; computeAll scales R2 by it, and setSweep
     * multiplies or divides by it.
     */
    private double gain=0;
    private double freq=100e3;

    NonInvertingAmp(int id){
        super(OpAmpCircuitType.SingleSupplyHalfAndFullWaveRectifier, id);
        AbstractMap ps=getPropertySet();
        // Gain and GainDb describe the same target. mapValues fills one from the other, and
        // loadProperties reads only Gain.
        ps.put("Gain", new Message(3, R.string.AmpInGain, "1", 1e-3,1e6));
        ps.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", -60,120));
        ps.put("Freq", new Message(3, R.string.AmpInFreq, "1k", 1,20e3));
    }
    /**
     * Gain is computed from the actual values. computeAll without a series makes R2 = gain·R1, so
     * this then returns the requested gain exactly.
     */
    private double computeGain(){
        return r2/r1;
    }
    /**
     * Fixed-coordinate drawing of two op amps U1 and U2, R1 and R2, a positive rail, ground,
     * wiring with junction dots, small sketches of an input waveform and two output waveforms, and
     * the G label.
     */
    static ArrayList buildSchematic(){
        ArrayList shapes=new ArrayList();
        shapes.add(new Line(Shape.colorOutline,new float[]{150,150},new float[]{75,100}));
        shapes.add(new Line(Shape.colorOutline,new float[]{350,350},new float[]{25,50}));
        shapes.add(new CompositeShape(100,100,Shape.opAmpFlipped,"U1",80,-30,60,-90));
        shapes.add(new CompositeShape(300,125,Shape.opAmp,"U2",80,-30,60,-90));
        shapes.add(new CompositeShape(175,150,Shape.resistorHorizontal,"R1",0,20,0,-35));
        shapes.add(new CompositeShape(375,150,Shape.resistorHorizontal,"R2",0,20,0,-35));
        shapes.add(new CompositeShape(150,100,Shape.positiveRail,Shape.colorText,"+V",-15,30,0,0));
        shapes.add(new CompositeShape(350,25,Shape.ground));

        //Wires
        shapes.add(new Line(new float[]{0,50},new float[]{150,150}));
        shapes.add(new Line(new float[]{50,50,150},new float[]{75,150,150}));
        shapes.add(new Line(new float[]{50,50,250,250},new float[]{25,-25,-25,50}));
        shapes.add(new Line(new float[]{250,250,350},new float[]{100,150,150}));
        shapes.add(new Line(new float[]{450,450,500},new float[]{75,150,150}));
        shapes.add(new Line(new float[]{250,500},new float[]{-25,-25}));

        shapes.add(new Junction(50,150));
        shapes.add(new Junction(250,-25));
        shapes.add(new Junction(250,50));
        shapes.add(new Junction(250,150));
        shapes.add(new Junction(450,150));

        //Input signal
        shapes.add(new Line(Shape.colorFrame,new float[]{0,125},new float[]{200,200}));
        shapes.add(new Line(Shape.colorGrid,new float[]{25,35,55,75,95,105},new float[]{200,220,180,220,180,200}));

        //Output signal
        shapes.add(new Line(Shape.colorFrame,new float[]{375,500},new float[]{200,200}));
        shapes.add(new Line(Shape.colorGrid,new float[]{400,410,420,430,440,450,460,470,480},new float[]{200,220,200,220,200,220,200,220,200}));

        //Second output waveform
        shapes.add(new Line(Shape.colorFrame,new float[]{375,500},new float[]{0,0}));
        shapes.add(new Line(Shape.colorGrid,new float[]{400,410,420},new float[]{0,20,0}));
        shapes.add(new Line(Shape.colorGrid,new float[]{440,450,460},new float[]{0,20,0}));

        shapes.add(new TextLabel("G",100,-60));
        return shapes;
    }
    /**
     * The gain-bandwidth figure comes from the inherited multiplyAll over gain, freq and 100; it
     * uses the target gain, not the gain of the chosen resistors.
     */
    private double computeGbw(){
        return multiplyAll(gain,freq,100);
    }
    private String formatGain(){
        double r=computeGain();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatScientific(r),UnitFormatter.formatDb(UnitFormatter.voltageToDb(r)));
    }
    @Override
    public final void simulate(int setting,String[] userValues,double[] resistorSeries,double[] capacitorSeries,double[] zenerSeries)throws CalcException {
        switch(setting){
            case R.string.TuneLblGain:{
                try {
                    r1 = r1Ideal = UnitFormatter.parseValue(userValues[0]);
                    r2 = r2Ideal = UnitFormatter.parseValue(userValues[1]);
                }catch(NumberFormatException e){
                    throw new CalcException(e.getMessage());
                }
                break;
            }
        }
    }

    @Override
    public final Component findProperty(String property,boolean reference){
        switch(property){
            case "R1":
                return new Component(this,property,1,r1Ideal,r1);
            case "R2":
                return new Component(this,property,1,r2Ideal,r2);
            case "U1":
            case "U2":
            {
                Component r=new Component(this,property,47, TheApp.loadString(R.string.LblOA));
                if( !reference ){
                    r.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
                }
                return r;
            }
            default:
                return null;
        }
    }
    @Override
    public final ArrayList listProperties(boolean reference){
        ArrayList r=new ArrayList();
        r.add(new Component(this,"R1",1,r1Ideal,r1));
        r.add(new Component(this,"R2",1,r2Ideal,r2));
        Component u1=new Component(this,"U1",47,"AD822");
        if( !reference ){
            u1.addDetail(TheApp.loadString(R.string.ICMinGBW),UnitFormatter.formatHertz(computeGbw()));
        }
        r.add(u1);
        Component u2=new Component(this,"U2",47,"AD822");
        if( !reference ){
            u2.addDetail(TheApp.loadString(R.string.ICMinGBW),UnitFormatter.formatHertz(computeGbw()));
        }
        r.add(u2);
        r.add(new Component(this,"G",-49,formatGain()));
        return r;
    }
    @Override
    public final float[][] getPoints(){
        return new float[][]{new float[]{1,1},new float[]{1}};
    }
    @Override
    public final ArrayList listElements(boolean reference){
        ArrayList r=new ArrayList();
        double gain=computeGain();
        r.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain),UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        r.add(new StringPair(TheApp.loadString(R.string.AmpRin), UnitFormatter.formatResistance(r1)));
        if( !reference ){
            r.add(new StringPair(TheApp.loadString(R.string.AmpGBW),UnitFormatter.formatHertz(computeGbw())));
        }
        return r;
    }
    @Override
    public final ArrayList listChildren(boolean reference){
        ArrayList r=buildSchematic();
        return r;
    }
    @Override
    public final void computeAll(double[] resistorSeries, double[] capacitorSeries, double[] zenerSeries){
        if( resistorSeries==null ){
            r1Ideal=100e3;
            r2Ideal=gain*r1Ideal;
            r1 = r1Ideal;
            r2 = r2Ideal;
            return;
        }
        // Uses the first entry of the ratio search around 100 kΩ: its yMin becomes R1 (ideal and
        // actual), its xMin the ideal R2 and its xMax the actual R2.
        Quad q0 = (Quad)closestRatios(gain,100e3,resistorSeries).get(0);
        r1Ideal = q0.yMin;
        r1 = r1Ideal;
        r2Ideal = q0.xMin;
        r2 = q0.xMax;
    }
    @Override
    public final void setValue(String property,double value)throws CalcException {
        // Every property must be positive; names other than R1 and R2 pass the check and change
        // nothing.
        if( value<=0 ){
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,property));
        }
        switch(property){
            case "R1":
                r1Ideal=value;
                r1=value;
                break;
            case "R2":
                r2Ideal=value;
                r2=value;
                break;
        }
    }
    @Override
    public final void setSweep(String property, double value, double[] resistorSeries, double[] capacitorSeries, double[] zenerSeries)throws CalcException {
        if( value<=0 ){
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,property));
        }
        // Holds the swept resistor at value and derives the other from gain, rounding only the
        // derived one; sweeping R1 = 10 kΩ with gain 4.7 gives an ideal R2 of 47 kΩ. With gain 0,
        // value/gain for R2 is positive infinity in double arithmetic rather than an exception.
        switch(property){
            case "R1":
                r1Ideal=value;
                r1=value;
                r2Ideal=value*gain;
                r2=ESeries.roundToNearest(r2Ideal,resistorSeries);
                break;
            case "R2":
                r2Ideal=value;
                r2=value;
                r1Ideal=value/gain;
                r1=ESeries.roundToNearest(r1Ideal,resistorSeries);
                break;
        }
    }
    @Override
    public final void sweepAll(double[] resistorSeries, double[] capacitorSeries, double[] zenerSeries){
        // Both actual resistors are rebuilt from their ideal values, so exact values from setValue
        // are replaced by series values.
        r1 = ESeries.roundToNearest(r1Ideal,resistorSeries);
        r2 = ESeries.roundToNearest(r2Ideal,resistorSeries);
    }
    @Override
    public final void loadProperties(ParamMap p)throws CalcException{
        // Gain is read with getDouble and no fallback, while Freq falls back to 1e3 through
        // getDoubleOr.
        gain=p.getDouble("Gain");
        freq=p.getDoubleOr("Freq",1e3);
    }
    @Override
    public final Map mapValues(Object property, Object userInput){
        // Editing Gain fills GainDb and editing GainDb fills Gain; any other property returns
        // null. A Gain of zero or below, or unparsable text, blanks GainDb because a dB value
        // needs a positive ratio. Any parsable dB value, negative ones included, yields a Gain.
        if( property.equals("Gain") ){
            //Voltage gain is connected to voltage gain in dB
            Map r=new HashMap();
            try {
                double voltageRatio = UnitFormatter.parseValue(userInput.toString());
                if (voltageRatio > 0) {
                    r.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(voltageRatio)));
                    return r;
                }
            } catch (NumberFormatException e) {
                //Unparsable input: leave the dB field blank
            }
            r.put("GainDb", "");
            return r;
        } else if( property.equals("GainDb") ){
            Map r=new HashMap();
            try {
                double dbRatio = UnitFormatter.parseValue(userInput.toString());
                r.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(dbRatio)));
                return r;
            } catch(NumberFormatException e){
                //Unparsable input: leave the gain field blank
                r.put("Gain","");
                return r;
            }
        }
        return null;
    }
    @Override
    public final Choice[] getOutputs(){
        // Declares one tuning choice. Its caption shows the target gain as a ratio and in dB, it
        // names R1 with its current actual value, and its table headings are R1, R2 and the
        // TuneHdrDev text.
        return new Choice[]{
            new Choice(R.string.TuneLblGain,TheApp.loadString(R.string.TuneLblGain),TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain),UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),"R1",UnitFormatter.formatResistance(r1),OhmUnit.values(),new String[]{"R1","R2",TheApp.loadString(R.string.TuneHdrDev)})
        };
    }
    @Override
    public final void runSweep(int setting,double gbw,double[] resistorSeries,double[] capacitorSeries,double[] zenerSeries,Listener listener){
        // Only the gain setting triggers reportSweep, which receives the target gain, gbw and ten
        // times gbw, with resistances formatted by formatResistance.
        if( setting==R.string.TuneLblGain ){
            reportSweep(listener,gain,gbw,gbw*10,UnitFormatter::formatResistance,resistorSeries);
        }
    }
}
