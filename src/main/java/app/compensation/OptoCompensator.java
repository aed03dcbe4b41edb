/*
 * Sizes an op-amp and optocoupler compensator whose response has an integrator pole, a zero set by
 * R1 and C1, and a pole set by Rp and Cp, then reports the response and draws it. loadProperties
 * reads the form into design targets. computeAll then derives Rd, R1, C1 and Cp from one of two
 * inputs: a phase boost centred on the boost frequency, or, when no phase is given, explicit zero
 * and pole frequencies. In both cases Rfb1 and Rp stay as they are. Each part keeps an exact value
 * and a rounded one; setValue, setSweep and sweepAll change them later. getSamples evaluates the
 * transfer function from the rounded values only, and every report and the GBW figure use it.
 */
package app.compensation;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.DefaultSeries;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Series;
import model.StringPair;
import model.UnitFormatter;

import math.Complex;

import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Design targets come from loadProperties. Each of the six parts has a pair of fields: ...Value
 * holds the computed or entered value, and ...Alt holds the value actually used in the response.
 * Alt is rounded to a series when the value is computed and equals Value when the value is entered
 * directly.
 */
final class OptoCompensator extends CircuitElement implements Series
  {
    /**
     * Options for the T field. loadProperties treats only the first entry as the inverting type,
     * so their order matters.
     */
    private static final String[] typeLabels=
            {TheApp.loadString(R.string.CtrInInv),
                    TheApp.loadString(R.string.CtrInNonInv)};
    /**
     * Current transfer ratio of the optocoupler. It scales the forward term CTR·Rp/Rd in
     * getSamples, computeFp0 and the gain relations of the solvers.
     */
    private double ctr=0.0;
    /**
     * Selects which layout listChildren draws, negates the gain term in getSamples and flips the
     * quarter-turn offset in phaseOf.
     */
    private boolean inverting=false;
    /**
     * Frequency in Hz where the phase boost is centred and where the gain target applies in the
     * zero/pole mode.
     */
    private double boostFreq=0.0;
    /**
     * Gain target as a voltage ratio. loadProperties converts it from the dB field.
     */
    private double gainLinear=0.0;
    /**
     * Phase boost in degrees. Zero or less switches every solver to the zero/pole mode through
     * isPhaseless.
     */
    private double phaseDeg=0.0;
    /**
     * Explicit zero and pole in Hz, read only in the zero/pole mode. loadProperties requires the
     * zero to lie below the pole in that mode.
     */
    private double zeroFreq=0.0;
    private double poleFreq=0.0;
    /**
     * C1, Cp, R1 and Rd hold -1 until computeAll or a setter fills them.
     */
    private double c1Value=-1.0;
    private double c1Alt=-1.0;
    private double cpValue=-1.0;
    private double cpAlt=-1.0;
    /**
     * Rfb1 and Rp start at 10 kΩ and computeAll never changes them, so they are the fixed starting
     * points of every design unless set or swept.
     */
    private double rfb1Value=10.0E3;
    private double rfb1Alt=10.0E3;
    private double rpValue=10.0E3;
    private double rpAlt=10.0E3;
    private double r1Value=-1.0;
    private double r1Alt=-1.0;
    private double rdValue=-1.0;
    private double rdAlt=-1.0;

    /**
     * Registers the form fields. GainDb and Gain are two views of one target that mapValues keeps
     * in step.
     */
    OptoCompensator(int mode)
      {
        super(CompensationType.CompensationOpAmpOptoTypeII,mode);

        final AbstractMap properties=getPropertySet();

        properties.put("T",new Message(5,R.string.CtrInType,typeLabels[0],typeLabels));

        properties.put("C",new Message(3,R.string.CtrInCTR,
                "1",1.0E-2,1.0E2));

        properties.put("F",new Message(3,R.string.CtrInFreqBoost,
                "5000",1.0,1.0E6));

        properties.put("GainDb",new Message(3,R.string.CtrInGainBoostDb,
                "10",-6.0E1,1.2E2));

        properties.put("Gain",new Message(3,R.string.CtrInGainBoost,
                "3.162",1.0E-3,1.0E6));

        properties.put("P",new Message(3,R.string.CtrInPhaseBoost,
                "25",1.0,89.0));

        // Z1 and P1 start as the Auto text rather than a number. mapValues clears P when either of
        // them is typed, and clears both when P is typed.
        properties.put("Z1",new Message(3,R.string.CtrInFreqZero1,
                TheApp.loadString(R.string.WzdInAuto),0.1,1.0E6));

        properties.put("P1",new Message(3,R.string.CtrInFreqPole1,
                TheApp.loadString(R.string.WzdInAuto),1.0,5.0E6));
      }

    /**
     * Integrator pole from the rounded parts, CTR·Rp/(2π·C1·Rfb1·Rd): the frequency where
     * |g|/(ω·Rfb1·C1) in getSamples falls to one. Example: CTR 1, Rp = Rd = Rfb1 = 10 kΩ and C1 =
     * 1.58 nF give about 10 kHz.
     */
    private double computeFp0()
      {
        return (ctr*rpAlt)/
                (c1Alt*2.0*Math.PI*rfb1Alt*rdAlt);
      }

    private double computeFp1()
      {
        // Pole set by Rp and Cp. The phase-boost design puts it at boostFreq·tanPhi before
        // rounding.
        return 1.0/
                (rpAlt*2.0*Math.PI*cpAlt);
      }

    private double computeFz1()
      {
        // Zero set by R1 and C1. The phase-boost design puts it at boostFreq/tanPhi, so fz1·fp1
        // equals boostFreq² before rounding.
        return 1.0/
                (r1Alt*2.0*Math.PI*c1Alt);
      }

    private double computeOpenLoopGbw()
      {
        final double ugf=computeFp1();
        // Samples |H| at fp1 alone, then passes that magnitude, fp1 and a factor of 100 to
        // multiplyAll to form the GBW figure reported for U1.
        final double a=getSamples(0,new double[] {ugf},new Complex[1])[0].abs();

        return CircuitElement.multiplyAll(a,ugf,1.0E2);
      }

    /**
     * Schematic for the inverting type. Every shape, wire, junction and label sits at fixed
     * drawing coordinates, and U2 carries a CTR property slot. Each call builds a fresh list,
     * which listChildren then extends.
     */
    private static ArrayList layoutOpto()
      {
        final ArrayList list=new ArrayList();

        list.add(new CompositeShape(175.0f,225.0f,Shape.opAmp,"U1",
                40.0f,-15.0f,
                40.0f,-100.0f));

        list.add(new CompositeShape(425.0f,225.0f,Shape.buildOptocoupler(),"U2",
                40.0f,35.0f,
                -100.0f,-165.0f,

                new CompositeShape.PropertySpec[] {new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICCTR),
                        40.0f,-65.0f,2)}));

        list.add(new CompositeShape(25.0f,275.0f,Shape.resistorVertical,"Rfb1",
                20.0f,-20.0f,
                20.0f,-40.0f));

        list.add(new CompositeShape(25.0f,175.0f,Shape.resistorVertical,"",
                20.0f,-20.0f,
                20.0f,-40.0f));

        list.add(new CompositeShape(250.0f,275.0f,Shape.resistorHorizontal,"R1",
                0.0f,20.0f,
                0.0f,-35.0f));

        list.add(new CompositeShape(350.0f,275.0f,Shape.resistorHorizontal,"Rd",
                0.0f,20.0f,
                30.0f,20.0f));

        list.add(new CompositeShape(475.0f,100.0f,Shape.resistorVertical,"Rp",
                20.0f,-20.0f,
                20.0f,-40.0f));

        list.add(new CompositeShape(175.0f,275.0f,Shape.capacitorHorizontal,"C1",
                0.0f,30.0f,
                12.0f,-40.0f,2));

        list.add(new CompositeShape(575.0f,100.0f,Shape.capacitorVertical,"Cp",
                5.0f,0.0f,
                5.0f,-40.0f));

        list.add(new CompositeShape(25.0f,300.0f,Shape.positiveRail,Shape.colorText,"Vout",
                -20.0f,30.0f,
                0.0f,0.0f));

        list.add(new CompositeShape(525.0f,275.0f,Shape.positiveRail,Shape.colorText,"Vcc",
                -20.0f,30.0f,
                0.0f,0.0f));

        list.add(new CompositeShape(25.0f,100.0f,Shape.ground));
        list.add(new CompositeShape(425.0f,125.0f,Shape.ground));
        list.add(new CompositeShape(475.0f,25.0f,Shape.chassisGround));
        list.add(new CompositeShape(575.0f,25.0f,Shape.chassisGround));

        // Each wire is given as separate x and y coordinate arrays of equal length, one entry per
        // corner.
        list.add(new Line(new float[] {75.0f,125.0f,125.0f},new float[] {75.0f,75.0f,150.0f}));
        list.add(new Line(new float[] {25.0f,125.0f,125.0f,150.0f},new float[] {200.0f,200.0f,275.0f,275.0f}));
        list.add(new Line(new float[] {325.0f,325.0f},new float[] {175.0f,275.0f}));
        list.add(new Line(new float[] {475.0f,650.0f},new float[] {125.0f,125.0f}));
        list.add(new Line(new float[] {575.0f,575.0f},new float[] {25.0f,50.0f}));

        list.add(new Junction(25.0f,200.0f));
        list.add(new Junction(125.0f,200.0f));
        list.add(new Junction(325.0f,275.0f));
        list.add(new Junction(525.0f,125.0f));
        list.add(new Junction(575.0f,125.0f));

        list.add(new TextLabel(75.0f,85.0f,TheApp.loadString(R.string.SchVref)));
        list.add(new TextLabel(575.0f,135.0f,TheApp.loadString(R.string.CtrCompVerr)));

        return list;
      }

    /**
     * Schematic for the non-inverting type, drawn when inverting is false. U1, Rfb1, R1 and C1
     * keep the same positions as in layoutOpto, while U2, Rd, Rp and Cp move and Rd is drawn
     * vertically.
     */
    static ArrayList layoutOptoAlt()
      {
        final ArrayList list=new ArrayList();

        list.add(new CompositeShape(175.0f,225.0f,Shape.opAmp,"U1",
                40.0f,-15.0f,
                40.0f,-100.0f));

        list.add(new CompositeShape(325.0f,25.0f,Shape.buildOptocoupler(),"U2",
                40.0f,35.0f,
                0.0f,-165.0f,

                new CompositeShape.PropertySpec[] {new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICCTR),
                        40.0f,-65.0f,2)}));

        list.add(new CompositeShape(25.0f,275.0f,Shape.resistorVertical,"Rfb1",
                20.0f,-20.0f,
                20.0f,-40.0f));

        list.add(new CompositeShape(25.0f,175.0f,Shape.resistorVertical,"",
                20.0f,-20.0f,
                20.0f,-40.0f));

        list.add(new CompositeShape(250.0f,275.0f,Shape.resistorHorizontal,"R1",
                0.0f,20.0f,
                0.0f,-35.0f));

        list.add(new CompositeShape(325.0f,150.0f,Shape.resistorVertical,"Rd",
                20.0f,-20.0f,
                20.0f,-40.0f));

        list.add(new CompositeShape(425.0f,275.0f,Shape.resistorVertical,"Rp",
                20.0f,-20.0f,
                20.0f,-40.0f));

        list.add(new CompositeShape(175.0f,275.0f,Shape.capacitorHorizontal,"C1",
                0.0f,25.0f,
                12.0f,-40.0f,2));

        list.add(new CompositeShape(475.0f,-25.0f,Shape.capacitorVertical,"Cp",
                10.0f,0.0f,
                10.0f,-40.0f));

        list.add(new CompositeShape(25.0f,300.0f,Shape.positiveRail,Shape.colorText,"Vout",
                -20.0f,30.0f,
                0.0f,0.0f));

        list.add(new CompositeShape(425.0f,300.0f,Shape.positiveRail,Shape.colorText,"Vcc",
                -20.0f,30.0f,
                0.0f,0.0f));

        list.add(new CompositeShape(25.0f,100.0f,Shape.ground));
        list.add(new CompositeShape(325.0f,-75.0f,Shape.ground));
        list.add(new CompositeShape(425.0f,-75.0f,Shape.chassisGround));
        list.add(new CompositeShape(475.0f,-75.0f,Shape.chassisGround));

        list.add(new Line(new float[] {75.0f,125.0f,125.0f},new float[] {75.0f,75.0f,150.0f}));
        list.add(new Line(new float[] {25.0f,125.0f,125.0f,150.0f},new float[] {200.0f,200.0f,275.0f,275.0f}));
        list.add(new Line(new float[] {325.0f,325.0f},new float[] {175.0f,275.0f}));
        list.add(new Line(new float[] {475.0f,475.0f},new float[] {0.0f,75.0f}));
        list.add(new Line(new float[] {425.0f,425.0f,550.0f},new float[] {200.0f,75.0f,75.0f}));

        list.add(new Junction(25.0f,200.0f));
        list.add(new Junction(125.0f,200.0f));
        list.add(new Junction(325.0f,175.0f));
        list.add(new Junction(425.0f,75.0f));
        list.add(new Junction(475.0f,75.0f));

        list.add(new TextLabel(75.0f,85.0f,TheApp.loadString(R.string.SchVref)));
        list.add(new TextLabel(550.0f,85.0f,TheApp.loadString(R.string.CtrCompVerr),1));

        return list;
      }

    private double phaseOf(Complex c)
      {
        double phase=c.argDegrees();

        // Adds or removes a quarter turn. This strips the integrator's -90°, and for the inverting
        // type also the 180° of the negative gain, leaving atan(f/fz) − atan(f/fp). Example: at
        // 5000 Hz with fz = 3184 Hz and fp = 7850 Hz, 57.5° − 32.5° = 25°.
        return this.inverting?phase-90.0:phase+90.0;
      }

    private boolean isPhaseless()
      {
        // Zero or less means no phase boost was given, so the zero and pole frequencies drive the
        // design. loadProperties has already checked that both are positive and ordered.
        return this.phaseDeg<=0.0;
      }

    // Recomputes the dependent parts for a given phase boost after one part was fixed.
    private void solveStandard(String target, double value, double[] resistance, double[] capacitance)
      {
        final double freq=this.boostFreq;
        final double w=2.0*Math.PI*freq;
        // tan(45° + φ/2) puts the zero at f/tanPhi and the pole at f·tanPhi, which gives a boost
        // of φ at f, their geometric mean. Example: φ = 25° gives tan 57.5° ≈ 1.570, so at 5000 Hz
        // the zero lands near 3184 Hz and the pole near 7850 Hz.
        final double tanPhi=Math.tan(Math.toRadians(0.5*this.phaseDeg+45.0));

        // Any target not listed leaves every part untouched.
        switch(target)
        {
            // Fixing C1 moves R1 to keep the zero. Rfb1 then moves to keep the mid-band gain
            // CTR·Rp·R1/(Rd·Rfb1) equal to gainLinear. Example: with tanPhi 1.570 at 5000 Hz and
            // C1 = 10 nF, R1 ≈ 1.570/(31416·1e-8) ≈ 5.0 kΩ before rounding.
            case "C1":
                this.c1Value=value;
                this.c1Alt=value;
                this.r1Value=tanPhi/(w*value);
                this.r1Alt=ESeries.roundToNearest(r1Value,resistance);
                this.rfb1Value=(this.r1Alt*this.ctr*this.rpAlt)/(gainLinear*this.rdAlt);
                this.rfb1Alt=ESeries.roundToNearest(rfb1Value,resistance);
                break;

            // Fixing Cp moves Rp to keep the pole. R1 then follows from the gain with the new
            // rounded Rp, and C1 follows from the rounded R1 to keep the zero, so each later part
            // matches the rounded earlier ones.
            case "Cp":
                this.cpValue=value;
                this.cpAlt=value;
                this.rpValue=1.0/(w*tanPhi*value);
                this.rpAlt=ESeries.roundToNearest(rpValue,resistance);
                this.r1Value=(this.rfb1Alt*gainLinear*this.rdAlt)/(this.ctr*rpAlt);
                this.r1Alt=ESeries.roundToNearest(r1Value,resistance);
                this.c1Value=tanPhi/(w*r1Alt);
                this.c1Alt=ESeries.roundToNearest(c1Value,capacitance);
                break;

            // Fixing R1 moves C1 to keep the zero and Rfb1 to keep the gain. Rp, Rd and Cp stay as
            // they are.
            case "R1":
                this.r1Value=value;
                this.r1Alt=value;
                this.c1Value=tanPhi/(w*value);
                this.c1Alt=ESeries.roundToNearest(c1Value,capacitance);
                this.rfb1Value=(this.r1Alt*this.ctr*this.rpAlt)/(gainLinear*this.rdAlt);
                this.rfb1Alt=ESeries.roundToNearest(rfb1Value,resistance);
                break;

            // A new Rd changes the forward term, so R1 is recomputed from it, then C1 from the
            // rounded R1. Cp is refitted to the unchanged Rp.
            case "Rd":
                this.rdValue=value;
                this.rdAlt=value;
                this.r1Value=(this.rfb1Alt*gainLinear*value)/(this.ctr*this.rpAlt);
                this.r1Alt=ESeries.roundToNearest(r1Value,resistance);
                this.c1Value=tanPhi/(w*r1Alt);
                this.c1Alt=ESeries.roundToNearest(c1Value,capacitance);
                this.cpValue=1.0/(w*tanPhi*this.rpAlt);
                this.cpAlt=ESeries.roundToNearest(cpValue,capacitance);
                break;

            // Fixing Rp moves Cp to keep the pole. Because the forward term depends on Rp, R1 and
            // then C1 are recomputed from the gain.
            case "Rp":
                this.rpValue=value;
                this.rpAlt=value;
                this.cpValue=1.0/(w*tanPhi*value);
                this.cpAlt=ESeries.roundToNearest(cpValue,capacitance);
                this.r1Value=(this.rfb1Alt*gainLinear*this.rdAlt)/(this.ctr*rpAlt);
                this.r1Alt=ESeries.roundToNearest(r1Value,resistance);
                this.c1Value=tanPhi/(w*r1Alt);
                this.c1Alt=ESeries.roundToNearest(c1Value,capacitance);
                break;

            // Fixing Rfb1 rescales R1 through the gain relation, then C1 from the rounded R1. Cp
            // is refitted to the current Rp.
            case "Rfb1":
                this.rfb1Value=value;
                this.rfb1Alt=value;
                this.r1Value=(value*gainLinear*this.rdAlt)/(this.ctr*rpAlt);
                this.r1Alt=ESeries.roundToNearest(r1Value,resistance);
                this.c1Value=tanPhi/(w*r1Alt);
                this.c1Alt=ESeries.roundToNearest(c1Value,capacitance);
                this.cpValue=1.0/(w*tanPhi*this.rpAlt);
                this.cpAlt=ESeries.roundToNearest(cpValue,capacitance);
                break;
          }
      }

    // Recomputes the dependent parts from the given zero and pole frequencies after one part was fixed.
    private void solveAlternate(String target, double value, double[] resistance, double[] capacitance)
      {
        final double ctr=this.ctr;
        final double rp=this.rpValue;
        final double w=2.0*Math.PI*this.c1Value*this.rfb1Value;
        final double rd=this.rdValue;
        // Snapshot of the state before the change, taken from the exact values. With w =
        // 2π·C1·Rfb1, a equals fp0 as computeFp0 would give it, and b is Rd/(CTR·Rp). Each case
        // then keeps fp0, zeroFreq and poleFreq while refitting the parts around the fixed one.
        final double a=(ctr*rp)/(w*rd);
        final double b=rd/(ctr*rp);

        switch(target)
        {
            // Rfb1 = 1/(2π·fp0·C1·b) keeps fp0 with the new C1. R1 = fp0·b·Rfb1/fz then puts the
            // zero back at zeroFreq, the same relation solveFromPoles uses.
            case "C1":
                this.c1Value=value;
                this.c1Alt=value;
                this.rfb1Value=1.0/(2.0*Math.PI*a*value*b);
                this.rfb1Alt=ESeries.roundToNearest(rfb1Value,resistance);
                this.r1Value=(a*b*rfb1Alt)/this.zeroFreq;
                this.r1Alt=ESeries.roundToNearest(r1Value,resistance);
                break;

            // Rp follows from poleFreq and the new Cp. Rd then follows from the rounded Rp so that
            // the ratio b, and with it fp0, is kept.
            case "Cp":
                this.cpValue=value;
                this.cpAlt=value;
                this.rpValue=1.0/(this.poleFreq*2.0*Math.PI*value);
                this.rpAlt=ESeries.roundToNearest(rpValue,resistance);
                this.rdValue=rpAlt*ctr*b;
                this.rdAlt=ESeries.roundToNearest(rdValue,resistance);
                break;

            // Rfb1 comes from the zero relation solved for Rfb1. C1 then follows from fp0 with the
            // rounded Rfb1, and Cp from poleFreq with the current rounded Rp.
            case "R1":
                this.r1Value=value;
                this.r1Alt=value;
                this.rfb1Value=(value*this.zeroFreq)/(a*b);
                this.rfb1Alt=ESeries.roundToNearest(rfb1Value,resistance);
                this.c1Value=1.0/(a*2.0*Math.PI*rfb1Alt*b);
                this.c1Alt=ESeries.roundToNearest(c1Value,capacitance);
                this.cpValue=1.0/(this.poleFreq*2.0*Math.PI*rpAlt);
                this.cpAlt=ESeries.roundToNearest(cpValue,capacitance);
                break;

            case "Rd":
                this.rdValue=value;
                this.rdAlt=value;
                // solveFromPoles writes C1, Cp and R1 and their rounded values unrounded. The
                // roundings below then snap C1, Cp and R1 to the series.
                solveFromPoles(a,this.poleFreq,this.zeroFreq);
                this.c1Alt=ESeries.roundToNearest(c1Value,capacitance);
                this.cpAlt=ESeries.roundToNearest(cpValue,capacitance);
                this.r1Alt=ESeries.roundToNearest(r1Value,resistance);
                break;

            case "Rp":
                this.rpValue=value;
                this.rpAlt=value;
                // solveFromPoles reads the new rpAlt, so its own Rd/(CTR·Rp) ratio reflects the
                // change, unlike the snapshot b.
                solveFromPoles(a,this.poleFreq,this.zeroFreq);
                this.cpAlt=ESeries.roundToNearest(cpValue,capacitance);
                this.c1Alt=ESeries.roundToNearest(c1Value,capacitance);
                this.r1Alt=ESeries.roundToNearest(r1Value,resistance);
                break;

            case "Rfb1":
                this.rfb1Value=value;
                this.rfb1Alt=value;
                // All three dependants come from the exact new Rfb1 before any rounding, so none
                // of them depends on another's rounded value.
                this.c1Value=1.0/(a*2.0*Math.PI*value*b);
                this.cpValue=1.0/(this.poleFreq*2.0*Math.PI*rpAlt);
                this.r1Value=(a*b*value)/this.zeroFreq;
                this.c1Alt=ESeries.roundToNearest(c1Value,capacitance);
                this.cpAlt=ESeries.roundToNearest(cpValue,capacitance);
                this.r1Alt=ESeries.roundToNearest(r1Value,resistance);
                break;
          }
      }

    // Sets C1, Cp and R1 from the pole fp0, the pole fp and the zero fz.
    private void solveFromPoles(double a, double fp, double fz)
      {
        // Rd/(CTR·Rp) from the current rounded parts. Since fp0 = 1/(2π·C1·Rfb1·rOverR), C1
        // follows directly from the requested fp0 passed in as a.
        final double rOverR=this.rdAlt/(this.ctr*this.rpAlt);
        final double da=a*this.rfb1Alt;

        // Value and Alt are both set unrounded. Callers that hold series arrays round the Alt
        // fields afterwards, while setValue leaves them exact.
        this.c1Value=this.c1Alt=1.0/(a*2.0*Math.PI*this.rfb1Alt*rOverR);
        this.cpValue=this.cpAlt=1.0/(2.0*Math.PI*fp*this.rpAlt);
        // R1 = fp0·Rfb1·rOverR/fz, which is 1/(2π·fz·C1) rewritten with the C1 above. Rfb1, Rd and
        // Rp are only read here.
        this.r1Value=r1Alt=(da*rOverR)/fz;
      }

    @Override
    final public double[] getValues(int index)
      {
        // Zero then pole from the rounded parts, in the order getLabels names them. The index is
        // not used.
        return new double[] {computeFz1(),computeFp1()};
      }

    @Override
    final public Component findProperty(String target, boolean includesSystemPoles)
      {
        // Part names map to their exact and rounded pair, and U1 reports its label with the GBW
        // detail. U2 and the three frequencies are returned only when includesSystemPoles is set;
        // any other target gives null.
        switch(target)
        {
            case "C1":
                return new Component(this,target,4,this.c1Value,this.c1Alt);

            case "Cp":
                return new Component(this,target,4,this.cpValue,this.cpAlt);

            case "R1":
                return new Component(this,target,1,this.r1Value,this.r1Alt);

            case "Rd":
                return new Component(this,target,1,this.rdValue,this.rdAlt);

            case "Rp":
                return new Component(this,target,1,this.rpValue,this.rpAlt);

            case "U1":
                return new Component(this,target,47,
                        TheApp.loadString(R.string.LblOA))
                        .addDetail(
                                TheApp.loadString(R.string.ICMinGBW),
                                UnitFormatter.formatHertz(this.computeOpenLoopGbw()));

            case "Rfb1":
                return new Component(this,target,1,this.rfb1Value,this.rfb1Alt);

            default:
                if (includesSystemPoles)
                  {
                    switch(target)
                    {
                        case "U2":
                            return new Component(this,target,-35,this.ctr,this.ctr);

                        case "fp0":
                            // Both slots hold the same figure, computed from the rounded parts.
                            return new Component(this,target,-18,this.computeFp0(),this.computeFp0());

                        case "fp1":
                            return new Component(this,target,-18,this.computeFp1(),this.computeFp1());

                        case "fz1":
                            return new Component(this,target,-18,this.computeFz1(),this.computeFz1());
                      }
                  }

                return null;
          }
      }

    @Override
    final public ArrayList listProperties(boolean includesSystemPoles)
      {
        final ArrayList list=new ArrayList();

        // Keys such as zf1, pf1, cf, pf0, A and P match the keyed TextLabels that listChildren
        // places on the response sketch.
        list.add(new Component(this,"Rfb1",1,this.rfb1Value,this.rfb1Alt));
        list.add(new Component(this,"R1",1,this.r1Value,this.r1Alt));
        list.add(new Component(this,"Rd",1,this.rdValue,this.rdAlt));
        list.add(new Component(this,"Rp",1,this.rpValue,this.rpAlt));
        list.add(new Component(this,"C1",4,this.c1Value,this.c1Alt));
        list.add(new Component(this,"Cp",4,this.cpValue,this.cpAlt));

        list.add(new Component(this,"U1",47,
                TheApp.loadString(R.string.LblOA))
                .addDetail(
                        TheApp.loadString(R.string.ICMinGBW),
                        UnitFormatter.formatHertz(this.computeOpenLoopGbw())));

        list.add(new Component(this,"U2",47,
                TheApp.loadString(R.string.LblOpto))
                .addDetail(
                        TheApp.loadString(R.string.ICCTR),
                        UnitFormatter.formatScientific(this.ctr)));

        final double fz1=this.computeFz1();
        final double fp1=this.computeFp1();

        list.add(new Component(this,"zf1",-49,UnitFormatter.formatHertz(fz1)));
        list.add(new Component(this,"pf1",-49,UnitFormatter.formatHertz(fp1)));

        double fr=this.boostFreq;

        if (includesSystemPoles)
          {
            // By default, gain and phase are reported at the requested boost frequency. With
            // system poles they are taken at the geometric mean of the rounded zero and pole
            // instead, which the phase-boost design makes equal to boostFreq before rounding.
            // Example: 3184 Hz and 7850 Hz give about 5000 Hz.
            fr=Math.sqrt(fz1*fp1);

            list.add(new Component(this,"cf",-49,TheApp.formatString(R.string.CtrCompSchFboost1,
                    UnitFormatter.formatHertz(fr))));

            list.add(new Component(this,"pf0",-49,UnitFormatter.formatHertz(computeFp0())));
          }

        // One-element arrays sample H at fr alone.
        final Complex hw=this.getSamples(0,new double[] {fr},new Complex[1])[0];
        final double a=hw.abs();

        list.add(new Component(this,"A",-49,TheApp.formatString(R.string.CtrCompSchA2,
                UnitFormatter.formatScientific(a),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(a)))));

        final double p=phaseOf(hw);

        list.add(new Component(this,"P",-49,TheApp.formatString(R.string.CtrCompSchPhase1,
                UnitFormatter.formatDegrees(p))));

        return list;
      }

    @Override
    final public float[][] getPoints()
      {
        return new float[][] {{1.0f},{1.0f},{1.0f},{1.0f,1.0f},{1.0f},{1.0f},{1.0f}};
      }

    @Override
    final public ArrayList listElements(boolean includesSystemPoles)
      {
        final ArrayList list=new ArrayList();

        // Reports the same measurements as listProperties, as label and text pairs. fp0 is always
        // listed, the boost-frequency row appears only with system poles, and the list ends with
        // the U1 GBW.
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0),
                UnitFormatter.formatHertz(computeFp0())));

        final double fz1=computeFz1();
        final double fp1=computeFp1();

        list.add(new StringPair(TheApp.loadString(R.string.CtrCompFz1),UnitFormatter.formatHertz(fz1)));
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompFp1),UnitFormatter.formatHertz(fp1)));

        double fr=this.boostFreq;

        if (includesSystemPoles)
          {
            fr=Math.sqrt(fz1*fp1);

            list.add(new StringPair(TheApp.loadString(R.string.CtrFboost),
                    UnitFormatter.formatHertz(fr)));
          }

        final Complex hw=this.getSamples(0,new double[] {fr},new Complex[1])[0];
        final double a=hw.abs();

        list.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost),
                TheApp.formatString(R.string.SchGain2,UnitFormatter.formatScientific(a),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(a)))));

        final double p=phaseOf(hw);

        list.add(new StringPair(TheApp.loadString(R.string.CtrCompPhaseBoost),
                UnitFormatter.formatDegrees(p)));

        list.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
                UnitFormatter.formatHertz(computeOpenLoopGbw())));

        return list;
      }

    @Override
    final public ArrayList listChildren(boolean includesSystemPoles)
      {
        final ArrayList list;

        // The inverting type uses layoutOpto and the non-inverting type uses layoutOptoAlt. The
        // fresh list is then extended with a sketch of the response.
        if (this.inverting)
          {
            list=layoutOpto();
          }
        else
          {
            list=layoutOptoAlt();
          }

        list.add(new ArrowedLine(Shape.colorFrame,
                new float[] {50.0f,50.0f,500.0f},
                new float[] {575.0f,400.0f,400.0f}).withArrows(2,2));

        // The first polyline bends at x = 200 and x = 350, where the fz1 and fp1 marker lines are
        // drawn below.
        list.add(new Line(Shape.colorGrid,
                new float[] {50.0f,100.0f,200.0f,350.0f,450.0f},
                new float[] {550.0f,550.0f,500.0f,500.0f,450.0f}));

        list.add(new Line(Shape.colorGrid,
                new float[] {50.0f,75.0f,125.0f,175.0f,225.0f,325.0f,375.0f,450.0f},
                new float[] {475.0f,475.0f,425.0f,425.0f,475.0f,475.0f,425.0f,425.0f}));

        // The extra axis line and the fp0, pf0 and cf labels appear only with system poles,
        // matching the keys listProperties adds in that case.
        if (includesSystemPoles)
          {
            list.add(new Line(Shape.colorAxis,0.1f,new float[] {200.0f,400.0f},new float[] {500.0f,400.0f}));
          }

        list.add(new Line(Shape.colorAxis,0.1f,new float[] {200.0f,200.0f},new float[] {400.0f,500.0f}));
        list.add(new Line(Shape.colorAxis,0.1f,new float[] {350.0f,350.0f},new float[] {400.0f,500.0f}));
        list.add(new Line(Shape.colorAxis,0.1f,new float[] {250.0f,300.0f},new float[] {425.0f,425.0f}));

        // Dimension arrows at x = 275, midway between the zero and pole markers, where the fboost
        // label sits.
        list.add(new ArrowedLine(Shape.colorFrame,0.1f,new float[] {275.0f,275.0f},new float[] {400.0f,500.0f}).withArrows(2,2));
        list.add(new ArrowedLine(Shape.colorFrame,0.1f,new float[] {275.0f,275.0f},new float[] {425.0f,475.0f}).withArrows(2,2));

        if (includesSystemPoles)
          {
            list.add(new TextLabel("fz1",195.0f,405.0f,">fz1",2));
            list.add(new TextLabel("fp1",350.0f,405.0f,">fp1",2));
            list.add(new TextLabel("fp0",400.0f,405.0f,">fp0",2));
            list.add(new TextLabel("pf0",400.0f,435.0f,2));
            list.add(new TextLabel("cf",225.0f,510.0f));
          }
        else
          {
            list.add(new TextLabel(200.0f,410.0f,"fz1",2));
            list.add(new TextLabel(200.0f,480.0f,"R1 C1",2));
            list.add(new TextLabel(350.0f,410.0f,"fp1",2));
            list.add(new TextLabel(350.0f,510.0f,"Rp Cp",2));
            list.add(new TextLabel(275.0f,510.0f,"fboost",2));
          }

        // Keyed labels shown in both modes. listProperties always supplies zf1, pf1, A and P.
        list.add(new TextLabel("zf1",200.0f,375.0f,2));
        list.add(new TextLabel("pf1",350.0f,375.0f,2));
        list.add(new TextLabel("A",275.0f,350.0f,2));
        list.add(new TextLabel("P",275.0f,325.0f,2));

        return list;
      }

    @Override
    final public double getScale()
      {
        // Geometric mean of the rounded pole and zero, which is the centre of the boost.
        return Math.sqrt(computeFp1()*computeFz1());
      }

    @Override
    public String[] getNames()
      {
        return DefaultSeries.defaultUnits(this);
      }

    @Override
    public int getCount()
      {
        return DefaultSeries.defaultCount(this);
      }

    @Override
    public final void computeAll(double[] resistance, double[] capacitance, double[] inductance)
      {
        if (isPhaseless())
          {
            // Rd is set to CTR·Rp, so the forward ratio CTR·Rp/Rd is one before rounding and close
            // to one after it.
            this.rdValue=this.ctr*this.rpAlt;
            this.rdAlt=ESeries.roundToNearest(rdValue,resistance);

            final double x=this.boostFreq;
            final double x2=this.poleFreq;

            final double a=this.rdAlt*x*Math.sqrt(x2*x2+x*x);
            final double y=this.zeroFreq;
            final double b=a*y*this.gainLinear;
            final double w=this.ctr*this.rpAlt*this.poleFreq;
            // Apart from a factor of Rd/(CTR·Rp), da is the integrator pole that makes |H| equal
            // gainLinear at boostFreq, from |H| = (fp0/f)·√(1+(f/fz)²)/√(1+(f/fp)²). Example: gain
            // 3.162, f = 5 kHz, fz = 1 kHz and fp = 20 kHz give about 3.2 kHz times that ratio.
            final double da=b/(w*Math.sqrt(y*y+x*x));

            // C1, Cp and R1 come out exact from solveFromPoles and are rounded only afterwards, so
            // each uses the exact values of the others. Rfb1 and Rp keep their current values.
            solveFromPoles(da,this.poleFreq,this.zeroFreq);
            this.c1Alt=ESeries.roundToNearest(c1Value,capacitance);
            this.cpAlt=ESeries.roundToNearest(cpValue,capacitance);
            this.r1Alt=ESeries.roundToNearest(r1Value,resistance);
          }
        else
          {
            // Same relations as solveStandard, with Rfb1 and Rp held. Rd makes the forward ratio
            // about one, R1 sets the mid-band gain, and C1 and Cp place the zero and pole around
            // boostFreq. Example: CTR 1, Rp = Rfb1 = 10 kΩ, gain 3.162 and 25° at 5 kHz give R1 ≈
            // 31.6 kΩ, C1 ≈ 1.58 nF and Cp ≈ 2.03 nF.
            final double w=2.0*Math.PI*this.boostFreq;
            final double tanPhi=Math.tan(Math.toRadians(0.5*this.phaseDeg+45.0));

            this.rdValue=this.ctr*this.rpAlt;
            this.rdAlt=ESeries.roundToNearest(rdValue,resistance);
            this.r1Value=(rfb1Alt*gainLinear*this.rdAlt)/(this.ctr*this.rpAlt);
            this.r1Alt=ESeries.roundToNearest(r1Value,resistance);
            this.c1Value=tanPhi/(w*this.r1Alt);
            this.c1Alt=ESeries.roundToNearest(c1Value,capacitance);
            this.cpValue=1.0/(w*tanPhi*this.rpAlt);
            this.cpAlt=ESeries.roundToNearest(cpValue,capacitance);
          }
      }

    @Override
    final public void setValue(String target, double value) throws CalcException
      {
        // Zero and negative values are refused for every target, including CTR and the three
        // frequencies.
        if (value<=0.0)
          {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,target));
          }

        double a;
        double b;

        // Part targets are stored exact in both fields, with no rounding and no dependants
        // recomputed. An unknown target is ignored.
        switch(target)
        {
            case "C1":
                this.c1Value=value;
                this.c1Alt=value;
                break;

            case "Cp":
                this.cpValue=value;
                this.cpAlt=value;
                break;

            case "R1":
                this.r1Value=value;
                this.r1Alt=value;
                break;

            case "Rd":
                this.rdValue=value;
                this.rdAlt=value;
                break;

            case "Rp":
                this.rpValue=value;
                this.rpAlt=value;
                break;

            case "U2":
                // Changing CTR alone moves fp0 and the gain without touching any part.
                this.ctr=value;
                break;

            case "fp0":
                // For the frequency targets, the other two frequencies are read from the current
                // rounded parts and the new one takes its slot. solveFromPoles then refits C1, Cp
                // and R1 unrounded, and the parameter value is reused to carry fz1.
                a=value;
                b=computeFp1();
                value=computeFz1();

                solveFromPoles(a,b,value);
                break;

            case "fp1":
                a=computeFp0();
                b=value;
                value=computeFz1();

                solveFromPoles(a,b,value);
                break;

            case "fz1":
                a=computeFp0();
                b=computeFp1();

                solveFromPoles(a,b,value);
                break;

            case "Rfb1":
                this.rfb1Value=value;
                this.rfb1Alt=value;
                break;
          }
      }

    @Override
    public final void setSweep(String target, double value, double[] resistance, double[] capacitance, double[] inductance) throws CalcException
      {
        if (value<=0.0)
          {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,target));
          }

        // The mode fixed at loadProperties time picks the solver. Both solvers round the
        // dependants they compute to the given series.
        if (isPhaseless())
          {
            solveAlternate(target,value,resistance,capacitance);
          }
        else
          {
            solveStandard(target,value,resistance,capacitance);
          }
      }

    @Override
    public final String[] getLabels(int scale)
      {
        // Names for the two entries of getValues, zero first.
        return new String[] {"Fz1","Fp1"};
      }

    @Override
    public final void sweepAll(double[] resistance, double[] capacitance, double[] inductance)
      {
        // Re-rounds every part from its exact value to the given series. CTR and the design
        // targets are left alone.
        this.rfb1Alt=ESeries.roundToNearest(rfb1Value,resistance);
        this.r1Alt=ESeries.roundToNearest(r1Value,resistance);
        this.rdAlt=ESeries.roundToNearest(rdValue,resistance);
        this.rpAlt=ESeries.roundToNearest(rpValue,resistance);
        this.c1Alt=ESeries.roundToNearest(c1Value,capacitance);
        this.cpAlt=ESeries.roundToNearest(cpValue,capacitance);
      }

    @Override
    public final void loadProperties(ParamMap params) throws CalcException
      {
        // CTR, F and GainDb must be numeric. Gain itself is never read, so GainDb alone sets the
        // gain target.
        this.ctr=params.getDouble("C");
        // Inverting only when T holds exactly the first label; any other text selects the
        // non-inverting type.
        this.inverting=OptoCompensator.typeLabels[0].equals(params.getRaw("T"));
        this.boostFreq=params.getDouble("F");
        this.gainLinear=UnitFormatter.dbVoltageRatio(params.getDouble("GainDb"));
        // P, Z1 and P1 fall back to 0.0 through getDoubleOr, and a phase of zero selects the
        // zero/pole mode.
        this.phaseDeg=params.getDoubleOr("P",0.0);
        this.zeroFreq=params.getDoubleOr("Z1",0.0);
        this.poleFreq=params.getDoubleOr("P1",0.0);

        // Without a phase, both frequencies must be positive. For example, phase 0 with Z1 = 1 kHz
        // and P1 = 0 is refused.
        if ((phaseDeg<=0.0)&&((zeroFreq<=0.0)||(poleFreq<=0.0)))
          {
            throw new CalcException(TheApp.loadString(R.string.CtrExNoPhaseNoFr));
          }

        // In that mode the zero must lie strictly below the pole. Z1 = 20 kHz with P1 = 10 kHz, or
        // two equal values, throw with the pole frequency in the message.
        if ((isPhaseless())&&(this.zeroFreq>=this.poleFreq))
          {
            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan3,
                    TheApp.loadString(R.string.CtrCompFz1),
                    TheApp.loadString(R.string.CtrCompFp1),
                    UnitFormatter.formatHertz(this.poleFreq)));
          }
      }

    @Override
    public final Map mapValues(Object key, Object value)
      {
        final Map map;

        // A typed gain ratio rewrites GainDb, while a non-positive or unparsable entry blanks it.
        // Example: 3.162 maps to about 10 dB, the form's two defaults.
        if (key.equals("Gain"))
          {
            map=new HashMap(1);

            try
              {
                double gain=UnitFormatter.parseValue(value.toString());

                if (gain>0.0)
                  {
                    map.put("GainDb",UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gain)));

                    return map;
                  }
              }
            catch(NumberFormatException nfx)
              {
              }

            map.put("GainDb","");

            return map;
          }

        // A dB entry rewrites Gain as a ratio. Any parsable number is accepted, since every dB
        // value maps to a positive ratio.
        if (key.equals("GainDb"))
          {
            map=new HashMap(1);

            try
              {
                final double gainDb=UnitFormatter.parseValue(value.toString());

                map.put("Gain",UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(gainDb)));

                return map;
              }
            catch(NumberFormatException nfx)
              {
              }

            map.put("Gain","");

            return map;
          }

        // Typing a phase resets Z1 and P1 to Auto, and typing either frequency resets P, so the
        // inputs of the two design modes clear each other.
        if (key.equals("P"))
          {
            map=new HashMap(2);

            map.put("Z1",TheApp.loadString(R.string.WzdInAuto));
            map.put("P1",TheApp.loadString(R.string.WzdInAuto));

            return map;
          }

        if ((key.equals("Z1"))||(key.equals("P1")))
          {
            map=new HashMap(1);

            map.put("P",TheApp.loadString(R.string.WzdInAuto));

            return map;
          }

        // Any other key changes no other field.
        return null;
      }

    @Override
    public boolean isVisible(int scale)
      {
        return DefaultSeries.defaultVisible(this,scale);
      }

    @Override
    final public Complex[] getSamples(int scale, double[] f, Complex[] q)
      {
        // Builds H(jω) = g·(1 + jω·R1·C1)/(jω·Rfb1·C1·(1 + jω·Rp·Cp)) from the rounded parts, with
        // g = ±CTR·Rp/Rd, negative for the inverting type. Expanded, the numerator is g + j·x2·ω
        // and the denominator is x0·ω² + j·x1·ω; the denominator's real and imaginary parts go to
        // divide.
        final double x=this.ctr*this.rpAlt/this.rdAlt;
        final double g=this.inverting?-x:x;
        final double x2=g*this.c1Alt*this.r1Alt;
        final double x1=this.rfb1Alt*this.c1Alt;
        final double x0=-((this.rpAlt*this.cpAlt)*x1);
        final int n=f.length;

        // Each frequency must be positive, since at zero both denominator parts vanish. q needs at
        // least f.length slots; it is filled in place and returned.
        for (int i=0; i<n; i++)
          {
            final double w=2.0*Math.PI*f[i];
            final Complex h=new Complex(g,x2*w);

            q[i]=h.divide(x0*w*w,x1*w);
          }

        return q;
      }
  }
