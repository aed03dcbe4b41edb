/*
 * Sizes a boost converter around a controller part chosen from two part lists. loadProperties must
 * run first: it checks the inputs against the part's limits, picks the switching frequency, and
 * sets the discontinuous flag. computeAll then runs the inherited feedback steps, chooseInductance
 * and updateComponents in that order, and rounds the capacitors to the series table. setSweep and
 * sweepAll recompute after a single value changes. findProperty, listProperties, listElements and
 * buildSchematic read the shared fields into component rows, summary lines and drawing items.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import model.CalcException;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class BoostConverter2 extends FeedbackTuner
{
  /**
   * Inductance range and chosen value from chooseInductance; -1 in all three means not computed or
   * no feasible range. setSweep checks a swept L1 against the range.
   */
  private double minInductance, maxInductance, inductance;
  /**
   * True when the duty cycle at vinMin exceeds the part's limit at the chosen frequency (set in
   * loadProperties). It switches the formulas in chooseInductance and updateComponents and what
   * the listings show.
   */
  private boolean discontinuous;


  BoostConverter2(int nVers)
  {
    super(ConverterType.BoostConv, nVers);

    discontinuous = false;
    minInductance = maxInductance = inductance = -1;

    AbstractMap mParams = getPropertySet();
    // Boost parts come first, so the first of them becomes the default IC; arr[0] needs at least
    // one entry across both lists.
    String[] boostList = SwitchSpec.findParts("boost_sw.txt", true, false, 0, 0, 0, 0, 0);
    String[] sepicList = SwitchSpec.findParts("boost_sepic_sw.txt", true, false, 0, 0, 0, 0, 0);
    String[] arr = new String[boostList.length+sepicList.length];
    System.arraycopy(boostList, 0, arr, 0, boostList.length);
    System.arraycopy(sepicList, 0, arr, boostList.length, sepicList.length);

    mParams.put("IC", new Message(5, R.string.PwrInIC, arr[0], arr));
    mParams.put("Vinmin", new Message(3, R.string.PwrInVinMin, "4.5", 0.1, 10e3));
    mParams.put("Vinmax", new Message(3, R.string.PwrInVinMax, "5.5", 0.1, 10e3));
    mParams.put("Vout", new Message(3, R.string.PwrInVout, "12", 0.1, 10e3));
    // Iout and Fsw default to text, and loadProperties reads both with a -1 fallback, treating a
    // non-positive value as not given. Fsw is entered in kHz and multiplied by 1000 later.
    mParams.put("Iout", new Message(3, R.string.PwrInIout, TheApp.loadString(R.string.WzdInMax), 0.001, 100));
    mParams.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.loadString(R.string.WzdInAuto), 10, 10e3));
    // Ripple bounds are percentages; loadProperties divides them by 100 and needs dImin below
    // dImax.
    mParams.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1, 100));
    mParams.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1, 100));
  }


  /**
   * Computes an inductance range, takes its midpoint rounded to the nearest table value, and
   * clamps that to the range. In continuous mode each bound is checked at both vinMin and vinMax,
   * and only the tighter one is kept.
   */
  private void chooseInductance(double[] inductorData)
  {
    double dv = targetVout+getDefaultDuty();
    double min, max;
    if(discontinuous) {
      double u1 = vinMin-tuneParams.switchDrop;
      double k = 0.7*spikeLimitV;
      // Discontinuous bounds: the minimum grows with the requested output current vLimitLow. The
      // maximum is capped by either the duty ratio or the time left after offTime within one
      // period of 0.7·spikeLimitV.
      minInductance = 2 * vLimitLow * (dv-u1)/(k * tuneParams.iSwitch * tuneParams.iSwitch);
      maxInductance = u1 * Math.min((dv - u1) / dv, 1 - tuneParams.offTime * k) / (k * tuneParams.iSwitch);
      double i = ESeries.roundToNearest((minInductance+maxInductance)*0.5, inductorData);
      if(i > maxInductance)
        inductance = maxInductance;
      else if(i < minInductance)
        inductance = minInductance;
      else
        inductance = i;
    }
    else {
      double ef = tuneParams.efficiency > 0? tuneParams.efficiency: 0.87;

      // switch current available for the inductor
      double isw = tuneParams.iSwitch;
      // Scales the requested output current to the input side. For example, Iout 0.5 A, dv 12.4,
      // vinMin 4.5 and ef 0.87 give 1.58 A, below a 2 A switch limit, so isw becomes 1.58.
      if(vLimitLow > 0)
        isw = Math.min(tuneParams.iSwitch, vLimitLow*dv/vinMin/ef);

      double d = dutyCycle(vinMin);
      double du = vinMin-tuneParams.switchDrop;
      // The lower bound keeps ripple under maxRippleRatio·isw. The (2d-1) term adds a second lower
      // bound only once d passes 0.5, since below that it is negative. Example with du 4.3, d
      // 0.6475, fsw 1 MHz, isw 2 A and ratios 0.06/0.33: min 4.22 µH, max 23.2 µH.
      min = Math.max(du*d/(maxRippleRatio*spikeLimitV*isw), du*(d*2-1)/(spikeLimitV*0.56*isw*(1-d)));
      max = du*d/(spikeLimitV*minRippleRatio*isw);

      d = dutyCycle(vinMax);
      du = vinMax-tuneParams.switchDrop;
      // At vinMax (du 5.3, d 0.5656) the same example raises min to 4.54 µH, and max stays 23.2
      // µH. The midpoint 13.9 µH is then rounded to the table.
      min = Math.max(Math.max(min, du*d/(spikeLimitV*maxRippleRatio*isw)), (2*d-1)*du/(spikeLimitV*0.56*isw*(1-d)));
      max = Math.min(max, du*d/(spikeLimitV*minRippleRatio*isw));

      // An empty range marks the design infeasible; updateComponents then zeroes the currents and
      // sets the capacitors to -1.
      if(min > max) {
        inductance = minInductance = maxInductance = -1;
        return;
      }

      minInductance = min;
      maxInductance = max;
      double i = ESeries.roundToNearest((min+max)*0.5, inductorData);
      if(i < min)
        inductance = min;
      else if(i > max)
        inductance = max;
      else
        inductance = i;
    }
  }


  /**
   * Returns the lower of a twelfth of spikeLimitV and a sixth of fc. Example: 1 MHz and 16.8 kHz
   * give min(83.3 kHz, 2.8 kHz) = 2.8 kHz.
   */
  private double capacitanceLimit(double fc)
  {
    return Math.min(spikeLimitV/12, fc/6);
  }


  /**
   * Triangle-ripple RMS (peak-to-peak over √12) plus 30 %, rounded up to two significant digits:
   * 0.6 A gives 0.225, which becomes 0.23 A.
   */
  private double inputRippleCurrent()
  {
    return UnitFormatter.roundUpSignificant(1.3*spikeLimitI/Math.sqrt(12.), 2);
  }


  /**
   * 1/(2πfC) at frequency spikeLimitV; shown as the input capacitor's ESR detail.
   */
  private double inputCapReactance()
  {
    return 1./(2*Math.PI*spikeLimitV*cinValue);
  }


  /**
   * Example: vOutLow 1 A, Vout 12, vinMin 4.5 gives 1.3·√(7.5/4.5) ≈ 1.68, rounded up to 1.7 A.
   */
  private double outputRippleCurrent()
  {
    return UnitFormatter.roundUpSignificant(1.3*vOutLow*Math.sqrt((targetVout-vinMin)/vinMin), 2);
  }


  private double outputCapReactance()
  {
    return 1./(2*Math.PI*spikeLimitV*coutValue);
  }


  /**
   * Diode average-current rating: in discontinuous mode it is based on the ripple fraction of the
   * switch limit, otherwise on vOutLow, each with 30 % margin.
   */
  private double averageCurrent()
  {
    return UnitFormatter.roundUpSignificant((discontinuous? 1.3*maxRippleRatio*tuneParams.iSwitch: 1.3*vOutLow), 2);
  }


  /**
   * Diode reverse rating: 1.2·(12 + 0.4) = 14.88, rounded up to 15 V.
   */
  private double peakVoltage()
  {
    return UnitFormatter.roundUpSignificant(1.2*(targetVout+getDefaultDuty()), 2);
  }


  /**
   * Returns (uo-ui)/(uo-switchDrop), where uo = targetVout + getDefaultDuty(). For example, with
   * Vout 12, an added 0.4, ui 4.5 and switchDrop 0.2, this gives 7.9/12.2 ≈ 0.648. A larger ui
   * gives a smaller duty cycle.
   */
  private double dutyCycle(double ui)
  {
    double uo = targetVout+getDefaultDuty();
    return (uo-ui)/(uo-tuneParams.switchDrop);
  }


  /**
   * Right-half-plane zero, vinMin·(1-D)/(2π·L·Io), where Io is the value effectiveVoutLimit()
   * returns, which the listings show in amperes. Example: 4.5·0.3525/(2π·15 µH·1 A) ≈ 16.8 kHz. It
   * needs inductance > 0.
   */
  private double rhpZeroFrequency()
  {
    double v = effectiveVoutLimit();
    return vinMin*(1-dutyCycle(vinMin))/(2*Math.PI*inductance*v);
  }


  private void updateComponents(double inducVal)
  {
    // A non-positive inductance marks an infeasible design. Currents become 0 and capacitances and
    // rLimitA become -1 so that callers can detect it.
    if(inducVal <= 0) {
      spikeLimitI = vOutLow = vOutHigh = 0;
      cinMin = coutMin = cinValue = coutValue = rLimitA = -1;
      vOutSpikeEdge = 0;
      return;
    }

    // Peak inductor current: switch limit plus the rise during offTime at vinMax. With 2 A, 100
    // ns, 5.5 V and 15 µH this is 2.037 A.
    vOutSpikeEdge = tuneParams.iSwitch+tuneParams.offTime*vinMax/inducVal;

    double ef = tuneParams.efficiency > 0? tuneParams.efficiency: 0.87;

    double mr;
    if(discontinuous) {
      rLimitA = -1;
      double du = vinMin-tuneParams.switchDrop;
      double dv = targetVout+getDefaultDuty();
      spikeLimitI = maxRippleRatio*tuneParams.iSwitch;
      // In discontinuous mode vOutHigh and vOutLow both reduce to ef·targetVout/mr. rLimitA stays
      // -1, so listElements skips the minimum-load line.
      mr = 2 * dv * dv * dv / ((dv - du) * du * maxRippleRatio * tuneParams.iSwitch);
      vOutHigh = vOutLow = ef*dv/mr*targetVout/dv;
      coutMin = vOutLow*4.300000000000001/(0.02*spikeLimitV*targetVout);

      // Input capacitor sized from the switch limit for a ripple of 4 % of vinMin at spikeLimitV.
      cinValue = cinMin = tuneParams.iSwitch/(vinMin*0.04*spikeLimitV);

      coutValue = coutMin;
    }
    else {
      double ui = tuneParams.switchDrop;
      double a = dutyCycle(vinMin);
      double c = dutyCycle(vinMax);   //duty cycle at maximum Vin
      double p2 = (vinMax-ui)*c/(spikeLimitV*inducVal);  //ripple current at maximum Vin
      double q = (vinMin-ui)*a/(spikeLimitV*inducVal);   //ripple current at minimum Vin
      // The ripple reported is the larger of the two ends. Example with 15 µH at 1 MHz: 0.200 A at
      // vinMax and 0.186 A at vinMin.
      spikeLimitI = Math.max(p2, q);
      double pp = tuneParams.iSwitch;
      // Output current the switch allows at each end: (peak - half ripple)·(1-D). Example:
      // (2-0.1)·0.4344 = 0.825 A and (2-0.093)·0.3525 = 0.672 A.
      double mp = (pp-p2/2)*(1-c);
      mr = (pp-q/2)*(1-a);
      vOutHigh = ef*mr;
      vOutLow = ef*mp;

      // C = I·D/(f·ΔV) with ΔV = 1 % of targetVout, taking the worse end. In the example,
      // 0.825·0.5656/(1 MHz·0.12 V) ≈ 3.89 µF.
      coutValue = coutMin = Math.max(mp*c/(spikeLimitV*0.01*targetVout), mr*a/(spikeLimitV*0.01*targetVout));
      // mp is reused here as the input current at minimum Vin, derived from the output current mr.
      // The input capacitor is sized with iLoad, not spikeLimitV.
      mp = mr*(targetVout+getDefaultDuty())/vinMin;
      // iLoad keeps the frequency chosen in loadProperties, because computeAll replaces
      // spikeLimitV but not iLoad.
      cinValue = cinMin = mp*a/(vinMin*0.01*iLoad);
      // Load resistance at the continuous/discontinuous boundary, 2·L·f/(D(1-D)²) at vinMax.
      // Example: 30/0.1067 ≈ 281 Ω, listed with 12/281 ≈ 42.7 mA.
      rLimitA = spikeLimitV*2*inducVal/(c*(1-c)*(1-c));
    }
  }


  @Override
  public final Component findProperty(String label, boolean schem)
  {
    // Unknown labels return null. Zc and Vu both report transitionVoltage.
    switch(label) {
    case "U1":
      return new Component(this, label, 47, tuneParams.name, componentLabels);
    case "Cin":
      return new Component(this, label, 4, cinMin, cinValue);
    case "Cout":
      return new Component(this, label, 4, coutMin, coutValue);
    case "L1":
      return new Component(this, label, 7, inductance, inductance);
    case "D1":
      return new Component(this, label, -11, tuneParams.vd, tuneParams.vd);
    case "Rfb1":
      return new Component(this, label, 1, rfbLow, rfbSecond);
    case "Rfb2":
      return new Component(this, label, 1, rfbHigh, rfbSet);
    case "Ren1":
      return new Component(this, label, 1, rfbValue, rfbTotal);
    case "Ren2":
      return new Component(this, label, 1, rfbDetected, cinCout);
    case "Rt":
      return new Component(this, label, 1, rLimitB, vCtrl);
    case "Zc":
    case "Vu":
      return new Component(this, label, TheApp.loadString(R.string.PwrLblFc), -18, transitionVoltage, transitionVoltage);
    default:
      return null;
    }
  }


  @Override
  public final ArrayList listProperties(boolean brief)
  {
    ArrayList<Component> props = new ArrayList<>();

    // Capacitor voltage ratings are the input or output voltage plus 20 %, rounded up to two
    // significant digits.
    props.add(new Component(this, "Cin", 5, cinMin, cinValue)
        .addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(vinMax*1.2, 2)))
        .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(inputRippleCurrent()))
        .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(inputCapReactance())));

    props.add(new Component(this, "Cout", 5, coutMin, coutValue)
        .addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(targetVout*1.2, 2)))
        .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(outputRippleCurrent()))
        .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(outputCapReactance())));

    props.add(new Component(this, "L1", 7, inductance, inductance).addDetail(TheApp.loadString(R.string.ICImax), UnitFormatter.formatAmpere(vOutSpikeEdge)));
    props.add(new Component(this, "Ren1", 1, rfbValue, rfbTotal));
    props.add(new Component(this, "Ren2", 1, rfbDetected, cinCout));
    props.add(new Component(this, "Rfb1", 1, rfbLow, rfbSecond));
    props.add(new Component(this, "Rfb2", 1, rfbHigh, rfbSet));
    props.add(new Component(this, "Rt", 1, rLimitB, vCtrl));
    String s1 = UnitFormatter.formatVolt(peakVoltage());
    String s = UnitFormatter.formatAmpere(averageCurrent());
    props.add(new Component(this, "D1", 43, s1+"/"+s).addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(getDefaultDuty())).addDetail(TheApp.loadString(R.string.ICVrev), s1).addDetail(TheApp.loadString(R.string.ICIavg), s).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(vOutSpikeEdge)));
    props.add(new Component(this, "U1", 47, tuneParams.name, componentLabels));

    // The -49 rows carry the same names as the TextLabel items in buildSchematic.
    s = UnitFormatter.formatVolt(vinMin)+'\u2026'+UnitFormatter.formatVolt(vinMax);
    props.add(new Component(this, "Vi", -49, s));
    s = UnitFormatter.formatVolt(getRfbMax());
    props.add(new Component(this, "Vo", -49, s));
    s = UnitFormatter.formatAmpere(getUnderVoltageMargin());
    props.add(new Component(this, "Ien", -49, s));
    s = UnitFormatter.formatAmpere(calculateLoadRegulation());
    props.add(new Component(this, "Ifb", -49, s));
    s = TheApp.formatString(R.string.PwrConvSchVen2, UnitFormatter.formatVolt(getFbNeeded()), UnitFormatter.formatVolt(getCinPeakToPeakFactor()));
    props.add(new Component(this, "Ven", -49, s));
    s = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(spikeLimitV));
    props.add(new Component(this, "Fsw", -49, s));
    s = TheApp.formatString(R.string.PwrConvSchL2, UnitFormatter.formatHenry(minInductance), UnitFormatter.formatHenry(maxInductance));
    props.add(new Component(this, "L", -49, s));
    // d holds effectiveVoutLimit() and is reused as the load step for the Vu line.
    double d = effectiveVoutLimit();
    s = UnitFormatter.formatAmpere(d);
    props.add(new Component(this, "Io", -49, s));
    s = TheApp.formatString(R.string.PwrConvSchLcurr1, UnitFormatter.formatAmpere(vOutSpikeEdge));
    props.add(new Component(this, "Ip", -49, s));
    // Ripple, output impedance and the related figure are listed only in continuous mode. In
    // discontinuous mode spikeLimitI is simply the fixed fraction of the current limit.
    if(!discontinuous) {
      s = TheApp.formatString(R.string.PwrConvSchIripple1, UnitFormatter.formatAmpere(spikeLimitI));
      props.add(new Component(this, "Ir", -49, s));
      double fc = transitionVoltage;
      s = UnitFormatter.formatHertz(fc);
      double dx = outputCapReactance();
      props.add(new Component(this, "Zc", -49, String.format("%s @ %s", UnitFormatter.formatResistance(FeedbackTuner.outputImpedance(fc, coutValue, dx)), s)));
      s = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(fc, d, coutValue, dx)), UnitFormatter.formatAmpere(d), s);
      props.add(new Component(this, "Vu", -49, s));
    }
    return props;
  }


  @Override
  public final float[][] getPoints()
  {
    return new float[][] {
      new float[]{1},
      new float[]{1, 1},
      new float[]{1, 1},
      new float[]{1},
      new float[]{1, 1},
    };
  }


  /**
   * Builds the summary as label/value pairs, reading the fields computeAll filled.
   */
  @Override
  public final ArrayList listElements(boolean brief)
  {
    ArrayList elems = new ArrayList();
    double d;

    elems.add(new StringPair(TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(discontinuous? R.string.PwrConvDCM: R.string.PwrConvCCM)));
    // Discontinuous mode reports a fixed 0.7. Otherwise it uses the part's efficiency, or 0.87
    // when that is not positive.
    double ef = discontinuous? 0.7: tuneParams.efficiency > 0? tuneParams.efficiency: 0.87;
    elems.add(new StringPair(TheApp.loadString(R.string.PwrConvEfficiency), UnitFormatter.formatPercentPlain(ef*100)));
    elems.add(new StringPair(TheApp.loadString(R.string.PwrConvFsw), UnitFormatter.formatHertz(spikeLimitV)));
    // c is the smaller duty cycle, at vinMax, and a the larger one, at vinMin; both are printed as
    // a range.
    double c = dutyCycle(vinMax);
    double a = dutyCycle(vinMin);
    elems.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatScientific(c), UnitFormatter.formatScientific(a))));

    d = getRfbMax();
    // Deviation of the achievable output from the target: 12.05 V against 12 V shows about 0.42 %.
    elems.add(new StringPair(TheApp.loadString(R.string.PwrVout), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolt(d), UnitFormatter.formatPercentPlain((d-targetVout)/targetVout*100))));
    d = effectiveVoutLimit();
    elems.add(new StringPair(TheApp.loadString(R.string.PwrIout), UnitFormatter.formatAmpere(d)));
    // rLimitA is positive only in continuous mode after a successful computation. Otherwise it is
    // -1, and the line is skipped.
    if(rLimitA > 0 && !discontinuous)
      elems.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad), UnitFormatter.formatResistance(rLimitA)+" / "+UnitFormatter.formatAmpere(targetVout/rLimitA)));
    elems.add(new StringPair(TheApp.loadString(R.string.PwrConvILpeak), UnitFormatter.formatAmpere(vOutSpikeEdge)));
    // The inductor rating is the peak current plus 30 %.
    elems.add(new StringPair(TheApp.loadString(R.string.PwrConvILrating), UnitFormatter.formatAmpere(1.3*vOutSpikeEdge)));
    if(!discontinuous) {
      elems.add(new StringPair(TheApp.loadString(R.string.PwrConvIripple), UnitFormatter.formatAmpere(spikeLimitI)));
      elems.add(new StringPair(TheApp.loadString(R.string.PwrConvMinRHPZ), UnitFormatter.formatHertz(rhpZeroFrequency())));
    }
    if(tuneParams.thermalR > 0) {
      // d still holds effectiveVoutLimit(). Example: 1 A, 12 V and ef 0.87 give a loss of
      // 12·0.13/0.87 ≈ 1.79.
      double loss = d*targetVout*(1-ef)/ef;
      double cw = getDefaultDuty()*vOutHigh*(1-a);
      // Subtracts the getDefaultDuty()-based share and 2 % of the loss before scaling by thermalR,
      // and shows no less than 5.
      d = Math.max(5, tuneParams.thermalR*(loss-cw-0.02*loss));
      elems.add(new StringPair(TheApp.loadString(R.string.PwrConvSelfHeating), UnitFormatter.formatDbu(d)));
    }
    return elems;
  }


  @Override
  public final ArrayList listChildren(boolean brief)
  {
    return buildSchematic();
  }


  /**
   * Returns a new list of drawing items in layout coordinates on each call. The trailing numbers
   * count each item's position in the list, starting with U1 at 0.
   */
  static ArrayList buildSchematic()
  {
    ArrayList schm = new ArrayList();

    schm.add(new CompositeShape(200, 50, Shape.icBlock, "U1", 50, 160, 150, -100));
    schm.add(new CompositeShape(150, 175, Shape.resistorHorizontal, "Ren1", -70, -25, -20, -50, 1));   // 1
    schm.add(new CompositeShape(150, 75, Shape.resistorHorizontal, "Ren2", -70, -25, -20, -50, 1));   // 2
    schm.add(new CompositeShape(575, 175, Shape.resistorHorizontal, "Rfb1", 20, -25, 20, -50));   // 3
    schm.add(new CompositeShape(575, 75, Shape.resistorHorizontal, "Rfb2", 20, -25, 20, -50));   // 4
    schm.add(new CompositeShape(450, 75, Shape.resistorHorizontal, "Rt", 20, -25, 20, -50));   // 5
    schm.add(new CompositeShape(50, 275, Shape.capacitorHorizontal, "Cin", -40, 0, 10, 0, new CompositeShape.PropertySpec[] {   // 6
      new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -40),
      new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -60),
    }));
    schm.add(new CompositeShape(650, 275, Shape.capacitorHorizontal, "Cout", -55, 0, 10, 0, new CompositeShape.PropertySpec[] {   // 7
      new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25, -20),
      new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -40),
      new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -60)
    }));
    schm.add(new CompositeShape(250, 300, Shape.inductorHorizontal, "L1", 0, 30, 30, 30));   // 8
    schm.add(new CompositeShape(525, 300, Shape.diode, "D1", 0, -40, -30, 30, new CompositeShape.PropertySpec[] {   // 9
      new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40, -60, 1)
    }));
    schm.add(new CompositeShape(50, 225, Shape.ground));   // 10
    schm.add(new CompositeShape(300, 0, Shape.ground));   // 11
    schm.add(new CompositeShape(650, 225, Shape.ground));   // 12

    schm.add(new Line(new float[]{0, 225, 225}, new float[]{300, 300, 250}));
    schm.add(new Line(new float[]{575, 575, 750}, new float[]{200, 300, 300}));   // 14
    schm.add(new Line(new float[]{150, 150}, new float[]{200, 300}));    // 15
    schm.add(new Line(new float[]{375, 375, 500}, new float[]{250, 300, 300})); // 16
    schm.add(new Line(new float[]{450, 500, 500, 575}, new float[]{150, 150, 100, 100}));   // 17
    schm.add(new Line(new float[]{150, 575}, new float[]{0, 0}));   // 18

    schm.add(new Junction(50, 300));    // 19
    schm.add(new Junction(150, 300));   // 20
    schm.add(new Junction(150, 100));   // 21
    schm.add(new Junction(225, 300));    // 22
    schm.add(new Junction(375, 300));    // 23
    schm.add(new Junction(575, 300));   // 24
    schm.add(new Junction(650, 300));   // 25
    schm.add(new Junction(575, 100));   // 26
    schm.add(new Junction(300, 0));   // 27
    schm.add(new Junction(450, 0));   // 28

    schm.add(new TextLabel("Vi", 10, 310));
    schm.add(new TextLabel("Vo", 650, 330));
    schm.add(new TextLabel("Io", 650, 310));
    schm.add(new TextLabel("Ien", 130, 100, 9));
    schm.add(new TextLabel("Ifb", 595, 100, 8));
    schm.add(new TextLabel("Ven", 100, -75));
    schm.add(new TextLabel("Fsw", 350, -75));
    schm.add(new TextLabel("L", 100, -100));
    schm.add(new TextLabel("Ip", 100, -125));
    schm.add(new TextLabel("Ir", 350, -125));
    schm.add(new TextLabel("Zc", 750, -75, 1));
    schm.add(new TextLabel("Vu", 750, -100, 1));

    return schm;
  }


  @Override
  public final void computeAll(double[] inductorData, double[] capacitorData, double[] currentData)
  {
    // Resets every result first, so an early return leaves the zero and -1 markers the listings
    // check for.
    vOutLow = vOutHigh = vOutSpikeEdge = spikeLimitI = 0;
    coutMin = cinMin = cinValue = coutValue = rLimitA = -1;
    inductance = minInductance = maxInductance = -1;

    searchRfbSet(inductorData);
    calcCtrlVoltage(inductorData);
    tuneVoutFromResult(inductorData);
    // From here on, spikeLimitV is what calculateIout(vCtrl) returns, replacing the frequency
    // loadProperties stored.
    spikeLimitV = calculateIout(vCtrl);

    // Stops if the duty cycle at vinMax falls below what scaledOnTime allows at this frequency. In
    // continuous mode it also stops if the duty cycle at vinMin exceeds dutyCycleLimit.
    double dmax = dutyCycle(vinMax);   // duty cycle at maximum Vin
    double dc = tuneParams.scaledOnTime(spikeLimitV);
    if(dmax < dc)
      return;

    if(!discontinuous) {
      dmax = dutyCycle(vinMin);
      dc = tuneParams.dutyCycleLimit(spikeLimitV);
      if(dmax > dc)
        return;
    }

    // currentData is the table the inductance is rounded against. updateComponents must follow,
    // because it reads the chosen inductance.
    chooseInductance(currentData);
    updateComponents(inductance);
    cinValue = ESeries.ceilingValue(cinMin, capacitorData);
    coutValue = ESeries.ceilingValue(coutMin, capacitorData);
    // The crossover frequency is computed only when an inductance was found; otherwise it is 0.
    transitionVoltage = inductance > 0? capacitanceLimit(rhpZeroFrequency()): 0;
  }


  @Override
  public final void setSweep(String parName, double value, double[] inductorData, double[] capacitorData, double[] currentData) throws CalcException
  {
    // The superclass handles its sweep first. Only D1 and L1 are acted on here.
    super.setSweep(parName, value, inductorData, capacitorData, currentData);

    switch(parName) {
    // D1 must lie in (0, 1]. It replaces tuneParams.vd and triggers a full recomputation.
    case "D1":
      if(value <= 0)
        throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, "0"));
      if(value > 1)
        throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "1"));
      tuneParams.vd = value;
      computeAll(inductorData, capacitorData, currentData);
      break;
    // A swept L1 must lie in the range from the last chooseInductance. The capacitors are then
    // resized without choosing a new inductance.
    case "L1":
      if(value < minInductance || value > maxInductance)
        throw new CalcException(TheApp.formatString(R.string.SchExOffRange3, parName, UnitFormatter.formatHenryNoSpace(minInductance), UnitFormatter.formatHenryNoSpace(maxInductance)));

      inductance = value;
      updateComponents(value);
      cinValue = ESeries.ceilingValue(cinMin, capacitorData);
      coutValue = ESeries.ceilingValue(coutMin, capacitorData);
      break;
    }
  }


  @Override
  public final void sweepAll(double[] inductorData, double[] capacitorData, double[] currentData)
  {
    searchRfbSet(inductorData);
    calcCtrlVoltage(inductorData);
    // Rounds the current inductance to the table, then clamps it. If the range were inverted, the
    // final max would make minInductance win.
    inductance = ESeries.roundToNearest(inductance, currentData);
    inductance = Math.min(inductance, maxInductance);
    inductance = Math.max(inductance, minInductance);
    updateComponents(inductance);
    cinValue = ESeries.ceilingValue(cinMin, capacitorData);
    coutValue = ESeries.ceilingValue(coutMin, capacitorData);
  }


  @Override
  public final void loadProperties(ParamMap params) throws CalcException
  {
    // The IC text's first token is looked up in the boost list, then the SEPIC list.
    String s = (String) params.getRaw("IC");
    tuneParams = SwitchSpec.load("boost_sw.txt", SwitchSpec.firstToken(s));
    if(tuneParams == null)
      tuneParams = SwitchSpec.load("boost_sepic_sw.txt", SwitchSpec.firstToken(s));
    if(tuneParams == null)
      throw new CalcException(TheApp.formatString(R.string.PwrExUnknownIc1, s));

    vinMin = params.getDouble("Vinmin");
    vinMax = params.getDouble("Vinmax");
    if(vinMin > vinMax || vinMin < tuneParams.minVin || vinMax > tuneParams.maxVin)
      throw new CalcException(TheApp.formatString(R.string.PwrExVin2, UnitFormatter.formatVolt(tuneParams.minVin), UnitFormatter.formatVolt(tuneParams.maxVin)));

    targetVout = params.getDouble("Vout");
    if(tuneParams.vfb <= 0)
      throw new CalcException(TheApp.formatString(R.string.PwrExVref1, UnitFormatter.formatVolt(tuneParams.vfb)));
    if(targetVout < tuneParams.vfb)
      throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooLow1, UnitFormatter.formatVolt(tuneParams.vfb)));

    double vdv = getDefaultDuty();
    // A boost output must be at least Vinmax plus the added getDefaultDuty() term. The peak
    // voltage, including 20 % margin, must stay below the part's voltage limit.
    if(targetVout < vinMax+vdv)
      throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooLow1, UnitFormatter.formatVolt(vinMax+vdv)));
    if((targetVout+vdv)*1.2 >= tuneParams.vSwitch)
      throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooHigh1, UnitFormatter.formatVolt(tuneParams.vSwitch/1.2-vdv)));

    minRippleRatio = params.getDouble("dImin")/100;
    maxRippleRatio = params.getDouble("dImax")/100;
    if(minRippleRatio >= maxRippleRatio)
      throw new CalcException(TheApp.loadString(R.string.PwrExDI));

    // With no frequency given, a part whose minimum and maximum frequency are equal uses that
    // value. Otherwise the frequency is half the highest one that keeps both on-time and off-time
    // above the part's minimums.
    double fsw = 1000*params.getDoubleOr("Fsw", -1);
    if(fsw > 0) {
      if(fsw < tuneParams.minFosc || fsw > tuneParams.maxFosc)
        throw new CalcException(TheApp.formatString(R.string.PwrExFsw3, UnitFormatter.formatHertz(fsw), UnitFormatter.formatHertz(tuneParams.minFosc), UnitFormatter.formatHertz(tuneParams.maxFosc)));
    }
    else {
      // Example: onTime and offTime 100 ns, D 0.5656 at vinMax and 0.6475 at vinMin give min(5.66
      // MHz, 3.53 MHz)/2 ≈ 1.76 MHz.
      fsw = tuneParams.minFosc == tuneParams.maxFosc? tuneParams.maxFosc: Math.min(dutyCycle(vinMax)/tuneParams.onTime, (1-dutyCycle(vinMin))/tuneParams.offTime)/2;
      // Above maxFosc the choice falls back to half of maxFosc, for example 600 kHz for 1.2 MHz.
      // The range is checked again because this can drop below minFosc.
      if(fsw > tuneParams.maxFosc)
        fsw = tuneParams.maxFosc/2;
      if(fsw < tuneParams.minFosc || fsw > tuneParams.maxFosc)
        throw new CalcException(TheApp.formatString(R.string.PwrExFsw3, UnitFormatter.formatHertz(fsw), UnitFormatter.formatHertz(tuneParams.minFosc), UnitFormatter.formatHertz(tuneParams.maxFosc)));
    }
    iLoad = spikeLimitV = fsw;

    vLimitLow = params.getDoubleOr("Iout", -1);
    double dutyMin = tuneParams.scaledOnTime(fsw);
    double dutyMax = tuneParams.dutyCycleLimit(fsw);
    double dmin = dutyCycle(vinMax);
    if(dmin < dutyMin)
      throw new CalcException(TheApp.formatString(R.string.PwrExMinDuty3, UnitFormatter.formatPercentPlain(dmin*100), UnitFormatter.formatPercentPlain(dutyMin*100), UnitFormatter.formatPercentPlain(dutyMax*100)));
    double dmax = dutyCycle(vinMin);
    // When the duty cycle needed at vinMin exceeds the limit, discontinuous mode is chosen instead
    // of failing.
    discontinuous = dmax > dutyMax;
    if(discontinuous) {
      // Discontinuous mode needs a stated Iout below this bound. Example: 2 A, vinMin 4.5 and 12.4
      // V give 2·0.7·4.5/24.8 ≈ 0.254 A.
      double d = tuneParams.iSwitch*0.7*vinMin/(2*(targetVout+getDefaultDuty()));
      if(vLimitLow <= 0 || vLimitLow >= d)
        throw new CalcException(TheApp.formatString(R.string.PwrExMaxDuty3, UnitFormatter.formatPercentPlain(dmax*100), UnitFormatter.formatPercentPlain(dutyMin*100), UnitFormatter.formatPercentPlain(dutyMax*100)));
    }

    double ef = tuneParams.efficiency > 0? tuneParams.efficiency: 0.87;
    // The most output current the switch limit allows at vinMin, for example 0.87·2·0.3525 ≈ 0.613
    // A. An Iout left at -1 always passes.
    double d = ef*tuneParams.iSwitch*(1-dmax);
    if(vLimitLow > d)
      throw new CalcException(TheApp.formatString(R.string.PwrExIoutTooHigh1, UnitFormatter.formatAmpere(d)));

    initializeComponentList(tuneParams.spec);
  }
}
