/*
 * Models an op-amp stage with one capacitor C1 and five resistors R1–R5, sizes the parts for the
 * frequency held in freq, and reports gain, cutoff frequency and a gain-bandwidth figure. Each
 * part keeps an ideal value and an actual value. computeAll, setValue and setSweep write both,
 * while sweepAll replaces each actual value with the nearest entry of the given E-series.
 * computeGain, computeCutoffFreq and computeGbw read only the actual values, so the computed
 * figures in every listing and in the getCircuit netlist follow the latest rounding.
 * loadProperties should run before computeAll or setSweep, since both derive C1 or the resistors
 * from freq.
 */
package app.circuit2;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.ArrayList;

final class FilterRhpZero extends CircuitElement implements Simulation {
    /**
     * Ideal and actual values all start at -1 until computeAll, setValue or setSweep assigns them.
     */
    private double c1Ideal=-1, r1Ideal=-1, r2Ideal=-1, r3Ideal=-1, r4Ideal=-1, r5Ideal=-1;
    private double c1=-1, r1=-1, r2=-1, r3=-1, r4=-1, r5=-1;
    /**
     * Design frequency in hertz; loadProperties overwrites it, using 10e3 as the fallback passed
     * to getDoubleOr.
     */
    private double freq=1000;

    FilterRhpZero(int id){
        super(OpAmpCircuitType.RightHalfPlaneZero,id);
        getPropertySet().put("Freq", new Message(3, R.string.AmpInFreq, "1000", 1, 1e7));
    }
    /**
     * Gain from the actual values is the divider R2/(R1+R2) times (R4+R5)/R4 while R4 is positive,
     * otherwise the divider alone; with all five resistors equal it is 0.5 × 2 = 1.
     */
    private double computeGain(){
        if( r4>0 ){
            return r2/(r1+r2)*(r4+r5)/r4;
        } else {
            return r2/(r1+r2);
        }
    }
    /**
     * Returns a fresh list of shapes in fixed coordinates: the op amp, the six labelled parts, two
     * grounds, wires and junction dots. listChildren appends its own text labels to the returned
     * list.
     */
    static ArrayList buildSchematic(){
        ArrayList shapes=new ArrayList();
        shapes.add(new CompositeShape(225,25,Shape.opAmp,"U1",40,-100,40,-125));
        shapes.add(new CompositeShape(100,150,Shape.capacitorHorizontal,"C1",0,30,0,-45));
        shapes.add(new CompositeShape(100,-50,Shape.resistorHorizontal,"R1",0,20,0,-35));
        shapes.add(new CompositeShape(175,-75,Shape.resistorVertical,"R2",20,-30,20,-50));
        shapes.add(new CompositeShape(200,150,Shape.resistorHorizontal,"R3",-15,20,-15,-35));
        shapes.add(new CompositeShape(275,125,Shape.resistorVertical,"R4",20,-40,20,-60));
        shapes.add(new CompositeShape(300,150,Shape.resistorHorizontal,"R5",0,20,0,-35));
        shapes.add(new CompositeShape(175,-150,Shape.ground));
        shapes.add(new CompositeShape(275,50,Shape.ground));
        shapes.add(new Line(new float[]{0,75,75},new float[]{150,150,-50}));
        shapes.add(new Line(new float[]{150,175,175},new float[]{150,150,0}));
        shapes.add(new Line(new float[]{375,375,450},new float[]{-25,150,150}));
        shapes.add(new Junction(75,150));
        shapes.add(new Junction(175,-50));
        shapes.add(new Junction(175,150));
        shapes.add(new Junction(275,150));
        shapes.add(new Junction(375,150));

        return shapes;
    }
    /**
     * With R4 positive and all resistors equal to R, this reduces to 2/(3·2π·R·C1). If RC =
     * 1/(2π·1.5·1000), then 1/(2πRC) is 1500 Hz and the cutoff is two thirds of that, 1000 Hz.
     * With R4 not positive, the same parts give 1500/2 = 750 Hz.
     */
    private double computeCutoffFreq(){
        if( r4>0 ){
            return r2/(2*Math.PI*r1*c1)*(r4+r5)/(r4*r5+r3*r5+r3*r4);
        } else {
            return r2/(2*Math.PI*r1*c1*(r3+r5));
        }
    }
    /**
     * The gain-bandwidth requirement comes only from the cutoff frequency, passed to the inherited
     * multiplyAll with 1 and 10000; it does not depend on the gain.
     */
    private double computeGbw(){
        return multiplyAll(1,computeCutoffFreq(),10000);
    }
    private String formatCutoff(double value){
        return TheApp.formatString(R.string.FltSchCutoffFreq1, UnitFormatter.formatHertz(value));
    }
    private String formatGain(double value){
        return TheApp.formatString(R.string.FltSchGain2, UnitFormatter.formatScientific(value),UnitFormatter.formatDb(UnitFormatter.voltageToDb(value)));
    }
    @Override
    public final Simulation.Sweep getCircuit() {
        // Node 1 is the ground reference and the source drives node 2 against it. C1 and R1 leave
        // node 2, and R2 and R4 return nodes 4 and 5 to ground. R5 links node 5 to node 6, which
        // the voltmeter reads against ground.
        ArrayList stamps=new ArrayList();
        // The full package name is needed because, inside this class, the simple name Sweep refers
        // to the member type Simulation.Sweep inherited through the interface, and that member
        // type shadows the import.
        stamps.add(new app.stamp.Sweep().setNode(0,1).setNode(1,2));
        stamps.add(Capacitor.create(c1).setNode(0,2).setNode(1,3));
        stamps.add(Resistor2.create(r1).setNode(0,2).setNode(1,4));
        stamps.add(Resistor2.create(r2).setNode(0,1).setNode(1,4));
        stamps.add(Resistor2.create(r3).setNode(0,3).setNode(1,5));
        stamps.add(Resistor2.create(r4).setNode(0,1).setNode(1,5));
        stamps.add(Resistor2.create(r5).setNode(0,5).setNode(1,6));
        // The op amp pins sit on nodes 3, 4 and 6; node 6 is also where R5 ends and where the
        // voltmeter measures.
        stamps.add(new OpAmp(computeGbw()).setNode(2,6).setNode(1,4).setNode(0,3));
        stamps.add(new Ground().setNode(0,1));
        stamps.add(new Voltmeter().setNode(0,1).setNode(1,6));

        return Simulation.Sweep.createGainSweep(stamps,freq);
    }

    @Override
    public final Component findProperty(String property,boolean reference){
        switch(property){
            case "C1":
                return new Component(this,property,4,c1Ideal,c1);
            case "R1":
                return new Component(this,property,1,r1Ideal,r1);
            case "R2":
                return new Component(this,property,1,r2Ideal,r2);
            case "R3":
                return new Component(this,property,1,r3Ideal,r3);
            case "R4":
                return new Component(this,property,1,r4Ideal,r4);
            case "R5":
                return new Component(this,property,1,r5Ideal,r5);
            case "U1": {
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

        r.add(new Component(this,"C1",4,c1Ideal,c1));
        r.add(new Component(this,"R1",1,r1Ideal,r1));
        r.add(new Component(this,"R2",1,r2Ideal,r2));
        r.add(new Component(this,"R3",1,r3Ideal,r3));
        r.add(new Component(this,"R4",1,r4Ideal,r4));
        r.add(new Component(this,"R5",1,r5Ideal,r5));

        Component u1=new Component(this,"U1",47, TheApp.loadString(R.string.LblOA));
        if( !reference ){
            u1.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));
        }
        r.add(u1);
        r.add(new Component(this,"G",-49,formatGain(computeGain())));
        r.add(new Component(this,"F",-49,formatCutoff(computeCutoffFreq())));

        return r;
    }
    @Override
    public final ArrayList listElements(boolean reference){
        ArrayList r=new ArrayList();
        double gain=computeGain();
        r.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain),UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        r.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), UnitFormatter.formatHertz(computeCutoffFreq())));
        if( !reference ){
            r.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(computeGbw())));
        }

        return r;
    }
    @Override
    public final ArrayList listChildren(boolean reference){
        ArrayList r=buildSchematic();
        r.add(new TextLabel("G",75,-225));
        r.add(new TextLabel("F",75,-250));

        return r;
    }
    @Override
    public final void computeAll(double[] resistorSeries, double[] capacitorSeries, double[] zenerSeries){
        if( resistorSeries==null ){
            r1Ideal=r2Ideal=r3Ideal=r4Ideal=r5Ideal=10e3;
            r1=r2=r3=r4=r5=10e3;
            c1Ideal=1/(freq*(2*Math.PI*15e3));
            double cCenter=ESeries.roundToNearest(c1Ideal,capacitorSeries);
            c1=cCenter;

            return;
        }
        //Search the resistor series for the R*C product closest to the target
        double rd=10e3; double td=1/(freq*(2*Math.PI*1.5));
        double[] nearest=new double[2];
        double cBest=Double.MAX_VALUE;
        for(ESeries.ValueIterator i=ESeries.ceilingIterator(rd,resistorSeries); ; ){
            double rc=i.current();
            // ci is the exact capacitor for this resistor: rc of 10 kΩ gives about 10.6 nF, which
            // is then matched against the capacitor series.
            double ci=td/rc;
            int len=ESeries.roundToNearestPair(ci,capacitorSeries,nearest);
            // Tries every nearest capacitor returned, from last to first, and keeps the pair whose
            // product is closest to td. This assumes roundToNearestPair returns at least one value.
            for(int j=len; ; ){
                double cc=nearest[--j];
                double s=Math.abs(rc*cc-td);
                // Strict less-than keeps the earlier pair on ties. r1Ideal records the resistor,
                // c1Ideal the exact capacitor and c1 the series capacitor.
                if( s<cBest ){
                    cBest=s;
                    r1Ideal=rc;
                    c1Ideal=ci;
                    c1=cc;
                }
                if( j<=0 ) break;
            }

            // The outer loop ends only when the iterator reports no previous value.
            if( !i.hasPrevious() ) break;
        }
        // All five resistors take the best resistor, both ideal and actual, which keeps the
        // equal-resistor case: gain 1 and a cutoff of two thirds of 1/(2π·R·C1).
        double rCenter=r1Ideal;
        r1=r2=r3=r4=r5=rCenter;
        r1Ideal=r2Ideal=r3Ideal=r4Ideal=r5Ideal=rCenter;
    }
    @Override
    public final void setValue(String property,double value) throws CalcException {
        switch(property){
            case "C1":
                if( value<=0 ){
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,property));
                }
                c1Ideal=value;
                c1=value;
                break;
            case "R1":
                if( value<=0 ){
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,property));
                }
                r1Ideal=value;
                r1=value;
                break;
            case "R2":
                if( value<=0 ){
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,property));
                }
                r2Ideal=value;
                r2=value;
                break;
            case "R3":
                if( value<0 ){
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,property));
                }
                // This runs before the assignment below, so R5 receives R3's previous value rather
                // than the zero now being set.
                if( value==0 && r5<=0 ){
                    //Advisable to have at least one non-zero value
                    r5=r5Ideal=r3;
                }
                r3Ideal=value;
                r3=value;
                break;
            case "R4":
                if( value==0 ){
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,property,UnitFormatter.formatResistance(value)));
                }
                r4Ideal=value;
                r4=value;
                break;
            case "R5":
                if( value<0 ){
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,property));
                }
                // This runs before the assignment below, so R3 receives R5's previous value rather
                // than the zero now being set.
                if( value==0 && r3<=0 ){
                    //Advisable to have at least one non-zero value
                    r3=r3Ideal=r5;
                }
                r5Ideal=value;
                r5=value;
                break;
            default:
                if( value<=0 ){
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,property));
                }
                break;
        }
    }
    @Override
    public final void setSweep(String property,double value,double[] resistorSeries,double[] capacitorSeries,double[] zenerSeries)throws CalcException{
        if( value<=0 ){
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,property));
        }
        switch(property){
            case "C1":{
                c1Ideal=value;
                c1=value;

                r1Ideal=r2Ideal=r3Ideal=r4Ideal=r5Ideal=1/(value*(2*Math.PI*1.5)*freq);
                double rSelected=ESeries.roundToNearest(r1Ideal,resistorSeries);
                r1=r2=r3=r4=r5=rSelected;
                break;
            }
            case "R4":
            case "R5":
            case "R3":
            case "R2":
            case "R1":
                //Any resistor: all resistors take the same value
                r1Ideal=value;
                r1=value;
                r2Ideal=value;
                r2=value;
                r3Ideal=value;
                r3=value;
                r4Ideal=value;
                r4=value;
                r5Ideal=value;
                r5=value;

                c1Ideal=1/(value*(2*Math.PI*1.5)*freq);
                c1=ESeries.roundToNearest(c1Ideal,capacitorSeries);
                break;
        }
    }
    @Override
    public final void sweepAll(double[] resistorSeries,double[] capacitorSeries,double[] zenerSeries){
        //Round to nearest ESeries value
        c1=ESeries.roundToNearest(c1Ideal,capacitorSeries);
        r1=ESeries.roundToNearest(r1Ideal,resistorSeries);
        r2=ESeries.roundToNearest(r2Ideal,resistorSeries);
        r3=ESeries.roundToNearest(r3Ideal,resistorSeries);
        r4=ESeries.roundToNearest(r4Ideal,resistorSeries);
        r5=ESeries.roundToNearest(r5Ideal,resistorSeries);
    }
    @Override
    public final void loadProperties(ParamMap p)throws CalcException{
        freq=p.getDoubleOr("Freq",10e3);
    }
}
