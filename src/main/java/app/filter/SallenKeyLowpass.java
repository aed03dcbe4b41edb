/*
 * Designs, tunes and reports a second-order low-pass stage built from two mirrored R1/R2/R3/C1
 * branches around a fully differential amplifier, with C2 and an optional load across the outputs.
 * loadProperties reads the gain, corner frequency, Q, an optional C2 in nanofarads and an optional
 * load. computeAll then either solves around the fixed C2 through solveFromGain, or searches
 * standard-value combinations through optimizeFreq, or derives ideal values from a default C1.
 * Each part keeps an ideal value (xValue) and a standard-series value (xAlt), and the gain, Q,
 * frequency and netlist calculations read the Alt values. setValue and setSweep change single
 * parts after a solve, and getOutputs, runSweep and simulate drive the two tuning tables.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmpStamp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Shape;
import drawing.Junction;
import drawing.Line;
import drawing.TextLabel;
import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.sqrt;

public final class SallenKeyLowpass extends FilterStage implements model.Solver, model.Simulation
{// low-pass filter stage around a fully differential amplifier
  /**
   * cornerFreq is the target corner in hertz, and freqScale, derived from Q in loadProperties, is
   * multiplied into 2*PI*cornerFreq to give the pole frequency every solver uses; loadRes of zero
   * or below means no load, since every load term is guarded by loadRes>0.
   */
  private double cornerFreq=0, freqScale=0, qFactor=0, gain=0, loadRes=-1;
  /**
   * Set by loadProperties when a C2 was given; it selects the fixed-C2 branches, stops sweepAll
   * from rounding C2 and makes getOutputs return null.
   */
  private boolean hasCap=false;
  // calculated component values
  private double r1Value=-1, r2Value=-1, r3Value=-1, c1Value=-1, c2Value=-1;
  // component values rounded to the standard series
  private double r1Alt=-1, r2Alt=-1, r3Alt=-1, c1Alt=-1, c2Alt=-1;
  /**
   * Registers the six design inputs, each with its label, default text and bounds; C and Z have no
   * default, so they can be left out.
   */
  public SallenKeyLowpass(Enum filterMode, int filterForm)
  {
    super(filterMode,filterForm);
    final AbstractMap properties=getPropertySet();
    properties.put("Gain",new Message(3,R.string.FltInGain,"1",.001,1e3));
    properties.put("GainDb",new Message(3,R.string.FltInGainDb,"0",-60,60));
    properties.put("Freq",new Message(3,R.string.FltInCornerFreq,"1000",1,1e9));
    properties.put("Q",new Message(3,R.string.FltInQ,"0.7071",.5,50));
    properties.put("C",new Message(3,R.string.DrvInCap,"",.001,1e7));
    properties.put("Z",new Message(3,R.string.FltInLoad,"",1,1e6));}
  /**
   * w is the pole angular frequency, so w1=1/(Q*w) is the target for the Q sum (R2+R3+load
   * term)*C1 and w2=1/w^2 is the target for 2*R2*R3*C1*C2. For each R3, C1 is chosen to meet w1
   * and C2 to meet w2, both are rounded, and the real Q and 3 dB frequency are rebuilt from the
   * rounded values. The best R3, C1 and C2 are written into the fields as a side effect, and the
   * smallest error is returned so computeAll can compare gain pairs.
   */
  private double optimizeFreq(double w, double[] rSeries, double[] cSeries)
  {// minimize error between true 3dB frequency and specified cutoff frequency
    final double w1=1/(qFactor*w),w2=1/(w*w),limit=r2Alt/200;
    // R3 starts near a tenth of R2 and falls to R2/200; for example, R2=10k searches from about 1k
    // down to 50 ohms.
    final ESeries.ValueIterator i=ESeries.ceilingIterator(r2Alt/10,rSeries);
    double minErr=Double.MAX_VALUE,r3;
    do
    {// step R3 downwards through the standard values
      r3=i.previous();
      double ke=r3+r2Alt;
      // The load adds 2*R2*R3/RL, the same term denominator() uses; R2=10k, R3=1k and RL=20k add
      // 1k.
      if(loadRes>0) ke+=(r3+r3)*r2Alt/loadRes;
      final double c1=w1/ke;
      final double c2=w2/(r2Alt*r3*(c1+c1));
      final double c1e=ESeries.roundToNearest(c1,cSeries);
      final double c2e=ESeries.roundToNearest(c2,cSeries);
      final double root=sqrt(r2Alt*r3*(c2e+c2e)*c1e);
      final double q=root/(ke*c1e);
      // Relative error of the 3 dB frequency plus relative error of Q, so one percent off in each
      // scores 0.02.
      final double err=abs(1.0/(root*(2*PI))*q3dBFactor(q)/cornerFreq-1.0)+abs(q/qFactor-1.0);
      // With <=, a tie goes to the later, smaller R3.
      if(err<=minErr)
      {// accept solution with smallest total abs(%error)
        c1Value=c1;c1Alt=c1e;
        c2Value=c2;c2Alt=c2e;
        r3Value=r3;r3Alt=r3;
        minErr=err;}}
    while(r3>limit);
    return minErr;}
  /**
   * Builds a new list on each call; parts with the same label appear at mirrored y positions for
   * the two halves, and the text labels G, F, Q and F3 name the entries listProperties fills with
   * gain, frequency, Q and 3 dB text.
   */
  public static ArrayList buildBoard()
  {// schematic drawing of the stage
    final ArrayList drawings;
    drawings=new ArrayList();
    drawings.add(new CompositeShape(200,50,Shape.fullyDiffAmp,"U1",
      40,-15,40,-105));
    drawings.add(new CompositeShape(75,150,Shape.resistorHorizontal,"R1",
      0,20,0,-35));
    drawings.add(new CompositeShape(75,-150,Shape.resistorHorizontal,"R1",
      0,20,0,-35));
    drawings.add(new CompositeShape(325,150,Shape.resistorHorizontal,"R2",
      0,20,0,-35));
    drawings.add(new CompositeShape(325,-150,Shape.resistorHorizontal,"R2",
      0,20,0,-35));
    drawings.add(new CompositeShape(325,75,Shape.resistorHorizontal,"R3",
      0,20,0,-35));
    drawings.add(new CompositeShape(325,-75,Shape.resistorHorizontal,"R3",
      0,20,0,-35));
    drawings.add(new CompositeShape(450,25,Shape.resistorVertical,"RL",
      20,-20,20,-40));
    drawings.add(new CompositeShape(300,125,Shape.capacitorVertical,"C1",
      -60,-20,-50,-40,2));
    drawings.add(new CompositeShape(300,-100,Shape.capacitorVertical,"C1",
      -60,-20,-50,-40,2));
    drawings.add(new CompositeShape(400,0,Shape.capacitorVertical,"C2",
      -60,20,-50,0,2));
    drawings.add(new Line(new float[]{0,50},new float[]{150,150}));
    drawings.add(new Line(new float[]{0,50},new float[]{-150,-150}));
    drawings.add(new Line(new float[]{150,150,300},new float[]{25,150,150}));
    drawings.add(new Line(new float[]{150,150,300},new float[]{-25,-150,-150}));
    drawings.add(new Line(new float[]{300,300},new float[]{25,75}));
    drawings.add(new Line(new float[]{300,300},new float[]{-25,-75}));
    drawings.add(new Line(new float[]{400,400,450,450},new float[]{25,150,150,50}));
    drawings.add(new Line(new float[]{400,400,450,450},new float[]{-50,-150,-150,-50}));
    drawings.add(new Junction(150,150));
    drawings.add(new Junction(150,-150));
    drawings.add(new Junction(300,150));
    drawings.add(new Junction(300,-150));
    drawings.add(new Junction(300,75));
    drawings.add(new Junction(300,-75));
    drawings.add(new Junction(400,75));
    drawings.add(new Junction(400,-75));
    drawings.add(new Junction(400,150));
    drawings.add(new Junction(400,-150));
    drawings.add(new TextLabel("G",75,-225));
    drawings.add(new TextLabel("F",75,-250));
    drawings.add(new TextLabel("Q",75,-275));
    drawings.add(new TextLabel("F3",75,-300));
    return drawings;}
  /**
   * Passes the gain, pole frequency and Q to percentOf, the same figure listProperties and
   * listElements report as GBW.
   */
  private double gbwProduct()
  {// GBW at given gain
    return percentOf(nominalGain(),computePeakQ(),computeQ());}
  /**
   * Q is sqrt(2*R2*R3*C1*C2)/((R2+R3+2*R2*R3/RL)*C1); for example, R2=10k, R3=1k, C1=10nF and
   * C2=100nF give 1.414e-4/1.1e-4, about 1.29.
   */
  private double computeQ()
  {// quality factor of the stage
    return sqrt(productTerm())/denominator();}
  private double denominator()
  {// (r2 + r3 + 2*r2*r3/ZL)*C1
    final double r2=r2Alt,r3=r3Alt;
    double k=r2+r3;
    if(loadRes>0) k+=(r2+r2)*r3/loadRes;
    return c1Alt*k;}
  /**
   * This product equals 1/w0^2, which computePeakQ turns into the pole frequency.
   */
  private double productTerm()
  {// r2*r3*c1*2*c2
    return (r2Alt*r3Alt*c1Alt)*(c2Alt+c2Alt);}
  /**
   * Starts from R1=1k and R2=1000*gain, raises R2 when the R3 formula would have a non-positive
   * denominator, then either searches standard pairs or solves ideal values and rounds them. C2
   * stays at the given value throughout.
   */
  private void solveFromGain(final double[] rSeries, final double[] cSeries, final double lSeries[])
  {// C2 is given, find resistors and C1
    final double wn,twoC2,rl2;
    // freqScale comes from the Q in loadProperties, so wn is the pole frequency, not the corner
    // frequency.
    wn=(cornerFreq*(2*PI))*freqScale;
    final double w1=1/(qFactor*wn);
    final double w2=1/(wn*wn);
    twoC2=c2Value+c2Value;
    rl2=.5*loadRes;
    double half;
    r1Value=1000;
    r2Value=1000*gain;
    if(loadRes>0)
    {// raise R2 when the default is too small for the load
      // Below half the loaded R3 denominator reaches zero, so R2 is set to twice half and R1
      // follows from the gain.
      if(r2Value*rl2*twoC2*w1<(rl2+r2Value)*w2)
      {half=rl2*w2/(twoC2*rl2*w1-w2);
        r1Value=(r2Value=half+half)/gain;}}
    else if(r2Value*w1*c2Value<w2)
    {// raise R2 when the default is too small
      // The unloaded R3 denominator reaches zero at R2=half/2; below half, R2 becomes twice half,
      // which makes the denominator 3 and R3 a third of R2.
      half=w2/(c2Value*w1);
      r1Value=(r2Value=half+half)/gain;}
    // For each standard R1/R2 pair near the gain, R3 is solved from the fixed C2 and rounded, C1
    // follows from the Q sum and is rounded, and the pair is scored by the same error as
    // optimizeFreq.
    if(rSeries!=null&&cSeries!=null)
    {// find best standard resistor pair for the gain
      double minErr=Double.MAX_VALUE;
      for(Quad q:(ArrayList<Quad>)CircuitElement.closestRatios(gain,r1Value,rSeries))
      {// xMax of the Quad holds standard R2
        final double r2=q.xMax;
        final double r3,r3Std,c1,sum;
        if(loadRes>0)
        {r3=rl2/(w1*twoC2*rl2/w2-rl2/r2-1.0);
          r3Std=ESeries.roundToNearest(r3,rSeries);
          final double extra=r2*r3Std/rl2;
          c1=w1/(r2+r3Std+extra);
          sum=r2+(r3Std+extra);}
        else
        {r3=r2/(w1*r2*twoC2/w2-1.0);
          r3Std=ESeries.roundToNearest(r3,rSeries);
          sum=r2+r3Std;
          c1=w1/sum;}
        final double c1Std=ESeries.roundToNearest(c1,cSeries);
        final double root=sqrt(r2*r3Std*twoC2*c1Std);
        final double qs=root/(sum*c1Std);
        final double err=abs(1.0/(root*(2*PI))*q3dBFactor(qs)/cornerFreq-1.0)+abs(qs/qFactor-1.0);
        if(err<=minErr)
        {// accept solution with smallest total abs(%error)
          // r2Value takes xMin and r2Alt takes xMax, so the ideal R2 and the standard R2 stay
          // separate.
          r1Alt=r1Value=q.yMin;
          r2Value=q.xMin;
          r2Alt=r2;
          r3Value=r3;
          r3Alt=r3Std;
          c1Value=c1;
          c1Alt=c1Std;
          minErr=err;}}
      // The search sets every Alt value itself, so sweepAll is skipped here.
      return;}
    if(loadRes>0)
    {// R3 and C1 with the load
      // rl2 is RL/2, so r2*r3/rl2 is the 2*R2*R3/RL load term.
      r3Value=rl2/(w1*twoC2*rl2/w2-rl2/r2Value-1.0);
      c1Value=w1/(r2Value+r3Value+r2Value*r3Value/rl2);}
    else
    {// R3 and C1 without load
      c1Value=w1/(r2Value+(r3Value=r2Value/(w1*r2Value*twoC2/w2-1.0)));}
    // Rounds the ideal values; C2 is left at the given value because hasCap is set on this path.
    sweepAll(rSeries,cSeries,lSeries);}
  @Override
  public final void simulate(int id, String[] val, double[] rSeries, double[] cSeries, double lSeries[]) throws CalcException
  {// apply the values chosen in a tuning table
    if(id==R.string.TuneLblGain)
    {try
      {// set R1 and R2, then optimize the capacitors
        r1Alt=r1Value=UnitFormatter.parseValue(val[0]);
        r2Alt=r2Value=UnitFormatter.parseValue(val[1]);
        // freqScale is applied here, as in computeAll.
        optimizeFreq(cornerFreq*(2*PI)*freqScale,rSeries,cSeries);}
      catch(final NumberFormatException pe)
      {throw new CalcException(pe.getMessage());}}
    else if(id==R.string.TuneLblQF)
    {try
      {// set R3 and recalculate
        // setSweep recomputes C1 and C2 for the chosen R3.
        setSweep("R3",UnitFormatter.parseValue(val[0]),rSeries,cSeries,lSeries);}
      catch(final NumberFormatException pe)
      {throw new CalcException(pe.getMessage());}}}
  @Override
  public final model.Simulation.Sweep getCircuit()
  {// netlist of the stage for simulation
    final ArrayList list;
    list=new ArrayList();
    list.add(new ResistorStamp(.5).setNode(0,1).setNode(1,3).setNode(2,2));
    list.add(Resistor2.create(r1Alt).setNode(0,2).setNode(1,4));
    list.add(Resistor2.create(r2Alt).setNode(0,4).setNode(1,8));
    list.add(Resistor2.create(r3Alt).setNode(0,6).setNode(1,8));
    list.add(Resistor2.create(r1Alt).setNode(0,3).setNode(1,5));
    list.add(Resistor2.create(r2Alt).setNode(0,5).setNode(1,9));
    list.add(Resistor2.create(r3Alt).setNode(0,7).setNode(1,9));
    list.add(Resistor.ofResistance(loadRes).setNode(0,8).setNode(1,9));
    list.add(Capacitor.create(c1Alt).setNode(0,4).setNode(1,6));
    list.add(Capacitor.create(c1Alt).setNode(0,5).setNode(1,7));
    list.add(Capacitor.create(c2Alt).setNode(0,8).setNode(1,9));
    list.add(new OpAmpStamp(gbwProduct()).setNode(3,6).setNode(2,7).setNode(1,5).setNode(0,4));
    list.add(new Ground().setNode(0,1));
    list.add(new Voltmeter().setNode(0,9).setNode(1,8));
    return model.Simulation.Sweep.createGainSweep(list,getNominalValue());}
  @Override
  public final double[] getPhases(double[] f)
  {// same value at each frequency
    final double phase=r1Alt+r1Alt;
    final double[] phases=new double[f.length];
    for(int i=0;i<f.length;i++) phases[i]=phase;
    return phases;}
  @Override
  public final Component findProperty(String id, boolean full)
  {// find property of circuit element with given ID
    switch(id)
    {case "C1":
      return new Component(this,id,4,c1Value,c1Alt);
    case "C2":
      return new Component(this,id,4,c2Value,c2Alt);
    case "R1":
      return new Component(this,id,1,r1Value,r1Alt);
    case "R2":
      return new Component(this,id,1,r2Value,r2Alt);
    case "R3":
      return new Component(this,id,1,r3Value,r3Alt);
    case "RL":
      if(full) return new Component(this,id,1,loadRes,loadRes);
      return null;
    case "U1":
      return new Component(this,id,47,TheApp.loadString(R.string.LblFDA))
        .addDetail(TheApp.loadString(R.string.ICMinGBW),UnitFormatter.formatHertz(gbwProduct()));
    default:
      return null;}}
  @Override
  public final ArrayList listProperties(boolean full)
  {// create property for each circuit element
    final double A0,q,f0;
    final ArrayList properties;
    properties=new ArrayList();
    properties.add(new Component(this,"C1",4,c1Value,c1Alt));
    properties.add(new Component(this,"C2",4,c2Value,c2Alt));
    properties.add(new Component(this,"R1",1,r1Value,r1Alt));
    properties.add(new Component(this,"R2",1,r2Value,r2Alt));
    properties.add(new Component(this,"R3",1,r3Value,r3Alt));
    properties.add(new Component(this,"RL",1,loadRes,loadRes));
    A0=nominalGain();
    f0=computePeakQ();
    q=computeQ();
    properties.add(new Component(this,"U1",47,TheApp.loadString(R.string.LblFDA))
      .addDetail(TheApp.loadString(R.string.ICMinGBW),UnitFormatter.formatHertz(percentOf(A0,f0,q))));
    properties.add(new Component(this,"G",-49,gainLabel(A0)));
    properties.add(new Component(this,"F",-49,cutoffFreqLabel(f0)));
    properties.add(new Component(this,"Q",-49,qLabel(q)));
    properties.add(new Component(this,"F3",-49,highFreq3dBLabel(f0,q)));
    return properties;}
  @Override
  public final float[][] getPoints()
  {
    return new float[][]{new float[]{1,1},new float[]{1},new float[]{1},new float[]{1,1}};}
  @Override
  public final ArrayList listElements(boolean full)
  {// summary of the filter response
    final double A0,q,f0;
    double k;
    final ArrayList summary;
    summary=new ArrayList();
    A0=nominalGain();
    f0=computePeakQ();
    q=computeQ();
    summary.add(new StringPair(TheApp.loadString(R.string.SchGain),
      TheApp.formatString(R.string.SchGain2,UnitFormatter.formatScientific(A0),
        UnitFormatter.formatDb(UnitFormatter.voltageToDb(A0)))));
    summary.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq),UnitFormatter.formatHertz(f0)));
    if(q>0)
    {// only create cutoff frequency when q is positive
      summary.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB),
        UnitFormatter.formatHertz(q3dBFactor(q)*f0)));
      summary.add(new StringPair(TheApp.loadString(R.string.FltQ),UnitFormatter.formatScientific(q)));
      if(q>.5)
      {// some attributes only apply to sufficient q to peak
        if(q>INV_SQRT2)
        {// peaking values
          k=dampedFreqScale(q);
          summary.add(new StringPair(TheApp.loadString(R.string.FltBeta),
            TheApp.formatString(R.string.SchVal2,UnitFormatter.formatScientific(k),
              UnitFormatter.formatDb(UnitFormatter.voltageToDb(k)))));
          // Scales the peaking factor by the DC gain to give the peak gain.
          k*=A0;
          summary.add(new StringPair(TheApp.loadString(R.string.FltGainBeta),
            TheApp.formatString(R.string.SchGain2,UnitFormatter.formatScientific(k),
              UnitFormatter.formatDb(UnitFormatter.voltageToDb(k)))));
          summary.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq),
            UnitFormatter.formatHertz(resonantFreqRatio(q)*f0)));}
        summary.add(new StringPair(TheApp.loadString(R.string.FltOvershoot),
          UnitFormatter.formatPercentPlain(percentOvershoot(q))));}}
    summary.add(new StringPair(TheApp.loadString(R.string.FltGBW),UnitFormatter.formatHertz(percentOf(A0,f0,q))));
    return summary;}
  @Override
  final double nominalGain()
  {// DC gain R2/R1
    return r2Alt/r1Alt;}
  @Override
  public final ArrayList listChildren(boolean full)
  {
    return buildBoard();}
  @Override
  public final void computeAll(double[] rSeries, double[] cSeries, double lSeries[])
  {// solution with default capacitor, or best standard values
    if(hasCap)
    {// solve RCs from capacitor and corner frequency
      solveFromGain(rSeries,cSeries,lSeries);
      return;}
    final double w=(2*PI)*cornerFreq*freqScale;
    if(rSeries!=null&&cSeries!=null)
    {// find best standard resistor pair for the gain
      double minErr=Double.MAX_VALUE,err;
      double c1=0,c2=0,c1e=0,c2e=0,r1=0,r1e=0,r2=0,r2e=0,r3=0,r3e=0;
      // optimizeFreq overwrites the fields on each pass, so the best candidate is copied into
      // locals and restored after the loop; with strict <, the first of equal scores is kept.
      for(Quad q:(ArrayList<Quad>)CircuitElement.closestRatios(gain,1000,rSeries))
      {// yMin holds R1, xMin and xMax hold R2
        r1Alt=r1Value=q.yMin;
        r2Value=q.xMin;
        r2Alt=q.xMax;
        err=optimizeFreq(w,rSeries,cSeries);
        if(err<minErr)
        {// save solution with smallest total abs(%error)
          c1=c1Value;c2=c2Value;
          c1e=c1Alt;c2e=c2Alt;
          r1=r1Value;r1e=r1Alt;
          r2=r2Value;r2e=r2Alt;
          r3=r3Value;r3e=r3Alt;
          minErr=err;}}
      c1Value=c1; c2Value=c2;
      c1Alt=c1e;  c2Alt=c2e;
      r1Value=r1; r1Alt=r1e;
      r2Value=r2; r2Alt=r2e;
      r3Value=r3; r3Alt=r3e;
      return;}
    final double w1=1/(qFactor*w);
    final double w2=1/(w*w);
    // C1 is a default step derived from the corner frequency; the other parts are solved around
    // it.
    c1Value=CircuitElement.defaultStep(cornerFreq);
    if(loadRes>0)
    {// R3 from the quadratic with the load
      // rx3 is half the load. The quadratic keeps R3 near a tenth of R2, as in the unloaded
      // branch.
      final double rx3=loadRes*.5,k=c1Value*w;
      // R3 is the positive root of 10*R3^2+11*rx3*R3-rx3*w1/C1=0, which is R2=10*R3 substituted
      // into R2+R3+R2*R3/rx3=w1/C1; the k=C1*w scaling cancels out. R2 then meets the Q sum
      // exactly for that R3.
      r3Value=(sqrt((121*k*rx3+40*w1*w)*rx3*k)-11*k*rx3)/(k*20);
      r2Value=(w1-r3Value*c1Value)*rx3/((rx3+r3Value)*c1Value);}
    else
    {// R3 is a tenth of R2
      // The Q sum R2+R3 equals w1/C1, and R3 takes an eleventh of it. For example, w1/C1 = 11k
      // gives R3 = 1k and R2 = 10k.
      r2Value=w1/c1Value-(r3Value=w1/(11*c1Value));}
    r1Value=r2Value/gain;
    // C2 meets 2*R2*R3*C1*C2=1/w^2 with the ideal values, before sweepAll rounds them.
    c2Value=w2/(r2Value*r3Value*(c1Value+c1Value));
    sweepAll(rSeries,cSeries,lSeries);}
  @Override
  public final void setValue(String id, double v) throws CalcException
  {// update value of property for specified element label
    if(id.equals("RL"))
    {// load resistor may be negative
      if(v==0) throw new
        CalcException(TheApp.formatString(R.string.SchExInvalidVal2,id,UnitFormatter.formatResistance(v)));
      loadRes=v;
      return;}
    else if(v<=0)
    {// illegal value for resistor or capacitor
      throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,id));}
    switch(id)
    {case "R1":
      r1Value=v;
      r1Alt=v;
      break;
    case "R2":
      r2Value=v;
      r2Alt=v;
      break;
    case "R3":
      r3Value=v;
      r3Alt=v;
      break;
    case "C1":
      c1Value=v;
      c1Alt=v;
      break;
    case "C2":
      c2Value=v;
      c2Alt=v;
      break;}}
  @Override
  final double computePeakQ()
  {// F0=1/(2*PI*sqrt(2*r2*r3*c1*c2))
    return 1/(sqrt(productTerm())*(2*PI));}
  @Override
  public final void setSweep(String id, double v, double[] rSeries, double[] cSeries, double lSeries[]) throws CalcException
  {// given target value, solve for other members of the set
    final double w,w1,w2;
    double disc,k,c1,rProduct;
    if(v<=0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,id));
    w=cornerFreq*(2*PI)*freqScale;
    w1=1/(qFactor*w);
    w2=1/(w*w);
    switch(id)
    {case "C1":
    {// given C1, solve for the resistors
      if(hasCap)
      {// C2 is fixed, R2 and R3 are the roots of a quadratic
        if(loadRes>0)
        {disc=w2*w2+loadRes*c2Value*(loadRes*c2Value*w1*w1-w2*2.0*(w1+loadRes*v));
          if(disc<=0||c2Value*loadRes*w1-w2<=sqrt(disc))
            throw new CalcException(TheApp.formatString(
              R.string.SchExValTooBig2,id,UnitFormatter.formatFarad(v)));
          k=2.0*loadRes*v*c2Value;
          r2Value=(c2Value*loadRes*w1-w2+sqrt(disc))/k;
          r3Value=(c2Value*loadRes*w1-w2-sqrt(disc))/k;}
        else
        {disc=c2Value*4.0*c2Value*w1*w1-8.0*v*c2Value*w2;
          if(disc<=0||c2Value*2.0*w1<=sqrt(disc))
            throw new CalcException(TheApp.formatString(
              R.string.SchExMustLessThan1,UnitFormatter.formatFarad(c2Value*w1*w1/(w2*2.0))));
          k=v*4.0*c2Value;
          r2Value=(c2Value*2.0*w1+sqrt(disc))/k;
          r3Value=(c2Value*2.0*w1-sqrt(disc))/k;}
        c1Value=v;
        c1Alt=v;
        r3Alt=ESeries.roundToNearest(r3Value,rSeries);
        // R2 is rounded first, and R1 is derived from the rounded R2 and rounded again, so the
        // gain follows the standard R2.
        r1Alt=ESeries.roundToNearest(r1Value=(r2Alt=ESeries.roundToNearest(r2Value,rSeries))/gain,rSeries);
        return;}
      // R3=w1/C1-R2 must be positive, so C1 has to stay below w1/R2.
      if(w1<=r2Alt*v)
        throw new CalcException(TheApp.formatString(
          R.string.SchExMustLessThan1,UnitFormatter.formatFarad(w1/r2Alt)));
      c1Value=v;
      c1Alt=v;
      if(loadRes>0)
      {// R3 with the load
        k=loadRes*.5;
        // Solves R2+R3+2*R2*R3/RL=w1/C1 for R3 with k=RL/2.
        r3Value=(w1-v*r2Alt)*k/((k+r2Alt)*v);}
      else r3Value=w1/v-r2Alt;
      r3Alt=ESeries.roundToNearest(r3Value,rSeries);
      rProduct=(r2Alt+r2Alt)*r3Alt;
      c1=c1Alt;
      break;}
    case "C2":
    {// given C2, solve for R3 and C1
      // With a given C2 the value is kept and nothing changes.
      if(hasCap) return;
      if(loadRes>0)
      {// solve with the load
        k=loadRes*.5;
        // A negative R3 denominator means C2 is too small; the message gives the smallest C2 that
        // still works.
        if(w1*v*(r2Alt+r2Alt)*k/w2-k-r2Alt<0)
          throw new CalcException(TheApp.formatString(
            R.string.SchExMustNotLessThan1,UnitFormatter.formatFarad(
            (r2Alt*2.0+loadRes)*w2/(loadRes*2.0*r2Alt*w1))));
        c2Value=v;
        c2Alt=v;
        r3Alt=ESeries.roundToNearest(r3Value=r2Alt*k/(w1*v*(r2Alt+r2Alt)*k/w2-k-r2Alt),rSeries);
        c1Value=w1/(r2Alt+r3Alt+r2Alt*r3Alt/k);}
      else
      {// solve without load
        if(w1*r2Alt*v/w2-1.0<0)
          throw new CalcException(TheApp.formatString(
            R.string.SchExMustNotLessThan1,UnitFormatter.formatFarad(w2/(r2Alt*w1))));
        c2Value=v;
        c2Alt=v;
        r3Alt=ESeries.roundToNearest(r3Value=r2Alt/((r2Alt+r2Alt)*w1*v/w2-1.0),rSeries);
        c1Value=w1/(r2Alt+r3Alt);}
      // C1 is computed from the rounded R3, then rounded itself.
      c1Alt=ESeries.roundToNearest(c1Value,cSeries);
      return;}
    case "R1":
    {// given R1, R2 follows from the gain
      if(hasCap)
      {// C2 is fixed, solve for R3 and C1
        // R2 follows the gain and is rounded before it is checked, so the limit applies to the
        // standard R2.
        final double r2=gain*v,r2e=ESeries.roundToNearest(r2,rSeries);
        if(loadRes>0)
        {if(loadRes*r2e*w1*c2Value<=(loadRes*.5+r2e)*w2)
            throw new CalcException(TheApp.formatString(
              R.string.SchExMustGreaterThan1,UnitFormatter.formatResistance(
              .5*loadRes*w2/(c2Value*loadRes*w1-w2))));
          r2Alt=r2e;
          r3Alt=ESeries.roundToNearest(r3Value=loadRes*.5/(c2Value*w1*loadRes/w2-loadRes*.5/r2e-1.0),rSeries);
          c1Value=w1/(r2Alt+r3Alt+(r2Alt+r2Alt)*r3Alt/loadRes);}
        else
        {if(w1*r2e*2.0*c2Value<=w2)
            throw new CalcException(TheApp.formatString(
              R.string.SchExMustGreaterThan1,UnitFormatter.formatResistance(
              w2/(w1*2.0*c2Value))));
          r2Alt=r2e;
          r3Alt=ESeries.roundToNearest(r3Value=r2e/(w1*r2e*2.0*c2Value/w2-1.0),rSeries);
          c1Value=w1/(r2Alt+r3Alt);}
        r1Value=v;
        r1Alt=v;
        r2Value=r2;
        c1Alt=ESeries.roundToNearest(c1Value,cSeries);
        return;}
      r1Value=v;
      r1Alt=v;
      // Without a fixed C2, R3 starts at a tenth of R2 and the capacitors follow from the rounded
      // resistors.
      r3Alt=ESeries.roundToNearest(r3Value=(r2Alt=ESeries.roundToNearest(r2Value=v*gain,rSeries))/10.0,rSeries);
      if(loadRes>0)
        c1Value=w1/(r2Alt+r3Alt+(r2Alt+r2Alt)*r3Alt/loadRes);
      else c1Value=w1/(r2Alt+r3Alt);
      c1Alt=ESeries.roundToNearest(c1Value,cSeries);
      c2Alt=ESeries.roundToNearest(c2Value=w2/((r2Alt+r2Alt)*r3Alt*c1Alt),cSeries);
      if(rSeries!=null&&cSeries!=null)
      {// refine R3 and the capacitors
        // optimizeFreq replaces R3, C1 and C2 with the best standard combination for the new R2.
        optimizeFreq(w,rSeries,cSeries);}
      return;}
    case "R2":
    {// given R2, R1 follows from the gain
      if(hasCap)
      {// C2 is fixed, solve for R3 and C1
        if(loadRes>0)
        {if(loadRes*v*w1*c2Value<=(loadRes*.5+v)*w2)
            throw new CalcException(TheApp.formatString(
              R.string.SchExMustGreaterThan1,UnitFormatter.formatResistance(
              .5*loadRes*w2/(c2Value*loadRes*w1-w2))));
          r3Alt=ESeries.roundToNearest(r3Value=loadRes*.5/(c2Value*w1*loadRes/w2-loadRes*.5/v-1.0),rSeries);
          c1Value=w1/(v+r3Alt+v*2.0*r3Alt/loadRes);}
        else
        {k=w1*v*2.0;
          if(k*c2Value<=w2)
            throw new CalcException(TheApp.formatString(
              R.string.SchExMustGreaterThan1,UnitFormatter.formatResistance(
              w2/(w1*2.0*c2Value))));
          // R3 is solved and rounded inside the expression, so C1 uses the rounded R3.
          c1Value=w1/((r3Alt=ESeries.roundToNearest(r3Value=v/(k*c2Value/w2-1.0),rSeries))+v);}
        r2Value=v;
        r2Alt=v;
        r1Alt=ESeries.roundToNearest(r1Value=v/gain,rSeries);
        c1Alt=ESeries.roundToNearest(c1Value,cSeries);
        return;}
      r2Value=v;
      r2Alt=v;
      r1Alt=ESeries.roundToNearest(r1Value=v/gain,rSeries);
      r3Alt=ESeries.roundToNearest(r3Value=r2Alt/10.0,rSeries);
      if(loadRes>0)
        c1Value=w1/(r2Alt+r3Alt+(r2Alt+r2Alt)*r3Alt/loadRes);
      else c1Value=w1/(r2Alt+r3Alt);
      c1Alt=ESeries.roundToNearest(c1Value,cSeries);
      c2Alt=ESeries.roundToNearest(c2Value=w2/((r2Alt+r2Alt)*r3Alt*c1Alt),cSeries);
      if(rSeries!=null&&cSeries!=null)
      {// refine R3 and the capacitors
        optimizeFreq(w,rSeries,cSeries);}
      return;}
    case "R3":
    {// given R3, solve for R2 and C1
      if(hasCap)
      {// C2 is fixed
        if(loadRes>0)
        {disc=c2Value*v*loadRes*w1-(loadRes*.5+v)*w2;
          if(disc<=0)
            throw new CalcException(TheApp.formatString(
              R.string.SchExMustGreaterThan1,UnitFormatter.formatResistance(
              .5*loadRes*w2/(loadRes*c2Value*w1-w2))));
          // With R3 fixed, C1 and R2 have closed forms from the two targets; a non-positive disc
          // means R3 is too small for the fixed C2.
          c1Value=disc/(v*v*loadRes*c2Value);
          r2Value=v*.5*loadRes*w2/disc;}
        else
        {disc=c2Value*2.0*v*w1-w2;
          if(disc<=0)
            throw new CalcException(TheApp.formatString(
              R.string.SchExMustGreaterThan1,UnitFormatter.formatResistance(
              w2/(c2Value*2.0*w1))));
          c1Value=disc/(v*v*2.0*c2Value);
          r2Value=v*w2/disc;}
        r3Value=v;
        r3Alt=v;
        r1Alt=ESeries.roundToNearest(r1Value=(r2Alt=ESeries.roundToNearest(r2Value,rSeries))/gain,rSeries);
        c1Alt=ESeries.roundToNearest(c1Value,cSeries);
        return;}
      r3Value=v;
      r3Alt=v;
      if(loadRes>0)
        c1Value=w1/(r2Alt+v+(r2Alt+r2Alt)*v/loadRes);
      else c1Value=w1/(r2Alt+v);
      c1=c1Alt=ESeries.roundToNearest(c1Value,cSeries);
      rProduct=(r2Alt+r2Alt)*r3Alt;
      break;}
    default:
      return;}
    // Shared step for the C1 and R3 cases without a fixed C2; at 1 kHz with freqScale 1, R2=10k,
    // R3=1k and C1=10nF give C2=2.533e-8/(2e7*1e-8), about 127nF, before rounding.
    c2Alt=ESeries.roundToNearest(c2Value=w2/(rProduct*c1),cSeries);}
  @Override
  public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries)
  {// set parameter to closest standard value
    c1Alt=ESeries.roundToNearest(c1Value,cSeries);
    if(!hasCap)
      c2Alt=ESeries.roundToNearest(c2Value,cSeries);
    r1Alt=ESeries.roundToNearest(r1Value,rSeries);
    r2Alt=ESeries.roundToNearest(r2Value,rSeries);
    r3Alt=ESeries.roundToNearest(r3Value,rSeries);}
  @Override
  public final void loadProperties(ParamMap p) throws CalcException
  {// read the design parameters
    gain=p.getDouble("Gain");
    cornerFreq=p.getDouble("Freq");
    freqScale=EllipticCoefficients.squareRootRatio(qFactor=p.getDouble("Q"));
    loadRes=p.getDoubleOr("Z",-1);
    c2Value=p.getDoubleOr("C",-1)*1e-9;
    c2Alt=c2Value;
    hasCap=c2Value>=0;
    if(hasCap&&loadRes>0)
    {// reject a capacitor too small for the load
      // Since w1/w2=w/Q, the loaded R3 denominator is positive for some R2 only when C2*RL*w
      // exceeds Q, so a smaller C2 cannot be solved for this load.
      if((c2Value*loadRes*(cornerFreq*(2*PI)*freqScale))<=qFactor)
        throw new CalcException(TheApp.loadString(R.string.FltExCapLoadTooSmall));}}
  @Override
  public final Choice[] getOutputs()
  {// tuning tables for gain and for Q/F3dB
    final String[] heading;
    final OhmUnit[] values;
    final Choice gainChoice,qChoice;
    if(hasCap) return null;
    values=OhmUnit.values();
    gainChoice=new Choice(R.string.TuneLblGain,TheApp.loadString(R.string.TuneLblGain),
      TheApp.formatString(R.string.TuneTgtGain2,UnitFormatter.formatScientific(this.gain),
        UnitFormatter.formatDb(UnitFormatter.voltageToDb(this.gain))),"R1",UnitFormatter.formatResistance(r1Alt),
      values,new String[]{"R1","R2",TheApp.loadString(R.string.TuneHdrDev)});
    heading=new String[]{"R3",TheApp.loadString(R.string.TuneHdrQ),
                             TheApp.loadString(R.string.TuneHdrF3db)};
    qChoice=new Choice(R.string.TuneLblQF,TheApp.loadString(R.string.TuneLblQF),
      TheApp.formatString(R.string.TuneTgtQF3db2,UnitFormatter.formatScientific(qFactor),
        UnitFormatter.formatHertz(cornerFreq)),"R3",UnitFormatter.formatResistance(r3Alt),
      values,heading);
    return new Choice[]{gainChoice,qChoice};}
  @Override
  public final void runSweep(int id, double v, double[] rSeries, double[] cSeries, double lSeries[], model.Solver.Listener listener)
  {// fill a tuning table row by row
    if(id==R.string.TuneLblGain)
    {// R1 values for the gain
      CircuitElement.reportSweep(listener,gain,v,v*10.0,
        UnitFormatter::formatResistance,rSeries);
      return;}
    if(id==R.string.TuneLblQF)
    {// R3 values with resulting Q and F3dB
      final double w=cornerFreq*(2*PI)*freqScale;
      final double w1=1/(qFactor*w);
      final double w2=1/(w*w);
      final ESeries.ValueIterator i=ESeries.ceilingIterator(v,rSeries);
      final double k=r2Alt+r2Alt;
      do
      {// next standard R3
        final double r3=i.current();
        double ke=r2Alt+r3;
        // k is 2*R2, so this adds the 2*R2*R3/RL load term.
        if(loadRes>0) ke+=r3*k/loadRes;
        final double c1=w1/ke;
        final double rk=k*r3;
        final double c2=w2/(rk*c1);
        final double c1e=ESeries.roundToNearest(c1,cSeries);
        final double c2e=ESeries.roundToNearest(c2,cSeries);
        final double q=sqrt(rk*c2e*c1e)/(ke*c1e);
        final double f0=1.0/(sqrt(rk*c1e*c2e)*(2*PI));
        listener.onMessage(new String[]{
          UnitFormatter.formatResistance(r3),
          UnitFormatter.formatScientific(q),
          UnitFormatter.formatHertz(f0*q3dBFactor(q))});}
      // Rows continue only while the listener is running and values remain.
      while(i.hasNext()&&listener.isRunning());}}
  @Override
  public final Complex[] getComplexResponses(int n, double f[])
  {// frequency response of the inverting two-pole stage
    final double A0,k;
    A0=-nominalGain();
    k=denominator();
    return lowPassNyquist(f,A0,productTerm(),k);}
  @Override
  public final MutableValue[] getSamples(int n, double start, double end, int count)
  {// response samples between start and end
    final double A0,k;
    A0=-nominalGain();
    k=denominator();
    // Uses the same negated gain and coefficients as getComplexResponses, over count samples
    // between start and end.
    return dampedRisePoints(start,end,count,A0,productTerm(),k);}
  @Override
  public final double[] getMagnitudes(int n, double[] f)
  {// magnitude of the two-pole response
    final double k;
    k=denominator();
    return resonantMagnitude(f,productTerm(),k);}}
