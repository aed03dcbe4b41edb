/*
 * Designs a non-inverting op-amp stage that drives a capacitive load, and optionally a resistive
 * one, through an R2/R3/C1 network, working from the requested gain, load, bandwidth and allowed
 * peaking. loadProperties reads the specs. computeAll then bisects for the damping ratio sigma
 * that gives the allowed peak and derives the resonant frequency omega from the bandwidth. Next it
 * picks R1 to R3 and C1, storing ideal values in the Min fields and rounded ones in the Max
 * fields, with -1 marking a part with no value. The reporting methods, the simulator netlist and
 * the frequency samples read the Max fields. setValue overwrites a single part, while setSweep and
 * runSweep rebuild parts from the stored sigma and omega, so computeAll must run before them.
 */
package amp;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.CompositeShape;
import drawing.TextLabel;

import math.Complex;
import math.RootFinder;

import model.CalcException;
import model.Choice;
import model.CircuitElement;
import model.Component;
import model.DefaultSeries;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Series;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class NonInvertingAmp extends CircuitElement implements RootFinder.UnivariateFunction, Series, Solver, Simulation {

  /**
   * Registers the six inputs under the keys that loadProperties and mapValues read. Gain and
   * GainDb hold the same quantity in two units, and mapValues keeps them in step. Each Message
   * carries a label resource, a default text and two numbers.
   */
  NonInvertingAmp(int serial) {
    super(DriverType.NonInvActCapCompensationDriver, serial);
    AbstractMap props = getPropertySet();
    props.put("Gain", new Message(3, R.string.FltInGain, "1", 1.0, 10.0));
    props.put("GainDb", new Message(3, R.string.FltInGainDb, "0", 0.0, 20.0));
    props.put("C", new Message(3, R.string.DrvInCap, "10", 0.001, 1E07));
    props.put("Z", new Message(3, R.string.DrvInLoad, "", 1.0, 1E06));
    props.put("Freq", new Message(3, R.string.DrvInBandwidth, "100k", 1.0, 1E07));
    props.put("B", new Message(3, R.string.DrvInBeta, "0.5", 0.01, 10.0));
  }

  // --------------------------------------------------------------------------

  private double
    gain = 0.0,               // amplifier gain
    loadCapacitance = 0.0,    // load capacitance, farads
    loadResistance = 0.0,     // load impedance, ohms
    bandwidth = 0.0,          // operation bandwidth, hertz
    beta = 0.0,               // maximum gain peaking (voltage ratio)
    omega = 0.0,              // circuit's resonant frequency, rad/sec
    sigma = 0.0,              // matching damping ratio
    r1Min = -1.0, r2Min = -1.0, r3Min = -1.0, c1Min = -1.0, // ideal component values
    r1Max = -1.0, r2Max = -1.0, r3Max = -1.0, c1Max = -1.0; // rounded component values

  /**
   * Effect of the load resistance on the feedback network; 1.0 when no load
   * is given.
   */
  private double feedbackRatio() {
    // Computes (R2 + R3) / (R2 + R3 + R2·R3/RL) from rounded values, the same load term that
    // dampingRatio adds. For R2 = R3 = RL = 10 kΩ it gives 20k / 30k ≈ 0.667.
    double pot = r2Max + r3Max;
    return loadResistance > 0.0 ? pot / (pot + r2Max * r3Max / loadResistance) : 1.0;
  }

  /**
   * Builds the schematic: U1, R1 to R3, RL, C1, CL, three grounds, wires, junction dots and three
   * text labels. The labels "A", "B" and "F3dB" share their refs with the gain, peaking and
   * bandwidth entries of listProperties. The part names match the designators that findProperty
   * and setValue accept. A fresh list is built on each call.
   */
  static ArrayList buildSchematicElements() {
    ArrayList elements = new ArrayList<>();
    elements.add(new CompositeShape(200.0F, 225.0F, Shape.opAmp, "U1", 50.0F, -100.0F, 50.0F, -120.0F));
    elements.add(new CompositeShape(75.0F, 250.0F, Shape.resistorHorizontal, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
    elements.add(new CompositeShape(375.0F, 250.0F, Shape.resistorHorizontal, "R2", -10.0F, 20.0F, 25.0F, 20.0F));
    elements.add(new CompositeShape(375.0F, 175.0F, Shape.resistorHorizontal, "R3", 0.0F, 20.0F, 0.0F, -35.0F));
    elements.add(new CompositeShape(500.0F, 125.0F, Shape.resistorVertical, "RL", 20.0F, -20.0F, 20.0F, -40.0F));
    elements.add(new CompositeShape(350.0F, 225.0F, Shape.capacitorHorizontal, "C1", -60.0F, 0.0F, -30.0F, -20.0F, 1));
    elements.add(new CompositeShape(450.0F, 100.0F, Shape.capacitorHorizontal, "CL", -60.0F, -20.0F, -50.0F, -40.0F, 2));
    elements.add(new CompositeShape(50.0F, 250.0F, Shape.groundHorizontal));
    elements.add(new CompositeShape(450.0F, 50.0F, Shape.groundInverted));
    elements.add(new CompositeShape(500.0F, 50.0F, Shape.groundInverted));
    elements.add(new Line(new float[]{0.0F, 150.0F}, new float[]{150.0F, 150.0F}));
    elements.add(new Line(new float[]{150.0F, 150.0F, 350.0F}, new float[]{200.0F, 250.0F, 250.0F}));
    elements.add(new Line(new float[]{450.0F, 450.0F}, new float[]{125.0F, 250.0F}));
    elements.add(new Line(new float[]{450.0F, 500.0F}, new float[]{150.0F, 150.0F}));
    elements.add(new Junction(150.0F, 250.0F));
    elements.add(new Junction(350.0F, 175.0F));
    elements.add(new Junction(350.0F, 250.0F));
    elements.add(new Junction(450.0F, 150.0F));
    elements.add(new Junction(450.0F, 175.0F));
    elements.add(new TextLabel("A", 100.0F, 25.0F));
    elements.add(new TextLabel("B", 100.0F, 0.0F));
    elements.add(new TextLabel("F3dB", 100.0F, -25.0F));
    return elements;
  }

  /**
   * Resonant frequency of the circuit using the current component values.
   */
  private double resonantFrequency() {
    // Returns f = 1/(2π·sqrt(C1·R2·CL·R3)). Because C1 is chosen as 1/(ω²·R2·R3·CL), this gives
    // back omega/2π before rounding. listElements and listProperties call it only after
    // hasValidValues.
    return 1.0 / (2.0 * Math.PI * Math.sqrt(c1Max * r2Max * loadCapacitance * r3Max));
  }

  /**
   * Ratio of the -3 dB frequency to the resonant frequency for the given gain,
   * feedback ratio and damping ratio.
   */
  private static double bandwidthFactor(double gain, double feedback, double damping) {
    // Gives a closed form for the -3 dB frequency divided by the resonant frequency. The final
    // division by gain·damping makes the factor grow without bound as damping nears zero.
    // computeAll divides 2π·bandwidth by this factor, which places the -3 dB point of the design
    // at the requested bandwidth.
    double damping2 = damping * damping, twoDamping2 = damping2 + damping2, gain2 = gain * gain,
      feedback2 = feedback * feedback;
    return Math.sqrt((Math.sqrt(((damping2 * gain2 * (twoDamping2 - 1.0) + feedback2 * twoDamping2 - feedback2) * gain2
      + feedback2 * feedback2) * 4.0 + gain2 * gain2) + twoDamping2 * gain2 - gain2 + feedback2 + feedback2) / 2.0)
      / (gain * damping);
  }

  /**
   * Gain bandwidth product of the amplifier implied by the input specs.
   */
  private double gainBandwidth() {
    // Derives the op-amp gain-bandwidth requirement from the requested bandwidth through
    // multiplyAll. U1's detail line, the results list and the simulated OpAmp all use this same
    // value.
    return CircuitElement.multiplyAll(1.0, bandwidth, 100.0);
  }

  /**
   * Gain of the current design under ideal part values, as specified by R1 and
   * R2.
   */
  private double closedLoopGain() {
    // Returns 1 + R2/R1, so R2 = 10 kΩ with R1 = 1 kΩ gives 11. With no R1 (r1Max ≤ 0, which is
    // the -1 left when gain ≤ 1) the stage is treated as a follower with gain 1.
    return r1Max > 0.0 ? r2Max / r1Max + 1.0 : 1.0;
  }

  // --------------------------------------------------------------------------
  // implementation of the RootFinder.UnivariateFunction interface

  @Override
  public final double y(double damping) {
    // Serves as the bisection target of computeAll's first pass. It is zero where the peak of the
    // response with feedback ratio 1, meaning no load resistance, equals gain·beta. beta is
    // already a voltage ratio, set by loadProperties.
    return peakGain(gain, 1.0, damping) - gain * beta;
  }

  /**
   * Magnitude of the peak frequency response implied by the given feedback
   * ratio and damping ratio for the given gain.
   */
  private static double peakGain(double gain, double feedback, double damping) {
    // temp expands to (F² + G²ζ²)² − (G·F)², the product of (sum − cross) and (sum + cross).
    double damping2 = damping * damping, gain2 = gain * gain, feedback2 = feedback * feedback;
    double gainDamping2 = gain2 * damping2, sum = gainDamping2 + feedback2, cross = gain * feedback;
    double temp = (sum - cross) * (cross + sum);
    // A negative temp means G²ζ² + F² < G·F. No peak is then computed; the larger of gain and
    // feedback is returned in its place, and no square root of a negative value is taken.
    if (temp < 0.0)
      return Math.max(gain, feedback);

    temp = Math.sqrt(temp);
    double twoDamping2 = damping2 + damping2;
    return feedback2 * Math.sqrt(temp / (((gainDamping2 * damping2 + feedback2 * twoDamping2) * gain2
      + (feedback2 - gain2) * feedback2) * twoDamping2 + (feedback2 - twoDamping2 * sum) * temp));
  }

  /**
   * Returns resFreq·sqrt(sqrt(temp) − ζ²G²)/F, in the same unit as resFreq. listElements calls it
   * only when peakGain exceeds gain, that is, when the response rises above the pass band.
   */
  private static double peakFrequency(double gain, double feedback, double resFreq, double damping) {
    double damping2 = damping * damping;
    double gain2 = gain * gain;
    double feedback2 = feedback * feedback;
    double temp = (feedback2 + damping2 * gain2 - feedback * gain) * (feedback2 + damping2 * gain2 + feedback * gain);
    return resFreq * Math.sqrt(Math.sqrt(temp) - damping2 * gain2) / feedback;
  }

  /**
   * Damping ratio w.r.t. the circuit's resonant frequency; current component
   * values are used in the calculation.
   */
  private double dampingRatio() {
    // Computes ζ = sqrt(C1·R2·CL·R3) / (C1·(R2 + R3 + R2·R3/RL)), dropping the load term when no
    // load resistance is set. Example with no load, C1 = CL = 1 nF and R2 = R3 = 10 kΩ:
    // sqrt(1e-10) = 1e-5, divided by 1e-9·2e4 = 2e-5, gives ζ = 0.5.
    double denominator2 = r2Max + r3Max;
    if (loadResistance > 0.0)
      denominator2 += (r2Max * r3Max) / loadResistance;
    return Math.sqrt(c1Max * r2Max * loadCapacitance * r3Max) / (c1Max * denominator2);
  }

  /**
   * R1 is left out of the check because it is -1 by design for unity gain. The -1 markers that
   * computeAll writes on failure make this false.
   */
  private boolean hasValidValues() {
    return r2Max > 0.0 && r3Max > 0.0 && c1Max > 0.0;
  }

  /**
   * Objective function whose root is the damping ratio at which the peak gain
   * matches gain * beta for the given feedback ratio.
   */
  private double residual(double feedback, double damping) {
    // Uses the same target as y but with a feedback ratio below 1. computeAll's second bisection
    // reaches it through a lambda.
    return peakGain(gain, feedback, damping) - gain * beta;
  }

  // --------------------------------------------------------------------------
  // implementation of the Simulation interface

  @Override
  public final void simulate(int testId, String[] params, double[] rseries, double[] cseries, double[] lseries) throws CalcException {
    // Handles only the peak/bandwidth tuning test, and other ids are ignored. params[0] holds the
    // R3 text, which goes to setSweep to rederive R2, C1 and R1. A parse failure is rethrown as
    // CalcException.
    if (testId == R.string.TuneLblPeakBand) {
      try {
        double value = UnitFormatter.parseValue(params[0]);
        setSweep("R3", value, rseries, cseries, lseries);
      } catch (NumberFormatException e) {
        throw new CalcException(e.getMessage());
      }
    }
  }

  @Override
  public final Simulation.Sweep getCircuit() {
    // Builds the gain-sweep netlist from rounded values. Node 1 is ground and the sweep source
    // feeds node 2. The op amp connects nodes 3, 2 and 4 on its pins 0, 1 and 2. R3 joins node 4
    // to load node 5, where RL, CL and the voltmeter sit. R2 feeds node 5 back to node 3, R1 ties
    // node 3 to ground, and C1 bridges nodes 3 and 4. The requested bandwidth sets the sweep
    // scale.
    if (hasValidValues()) {
      ArrayList circuit = new ArrayList<>();
      circuit.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
      circuit.add(Resistor2.create(r1Max).setNode(0, 1).setNode(1, 3));
      circuit.add(Resistor2.create(r2Max).setNode(0, 3).setNode(1, 5));
      circuit.add(Resistor2.create(r3Max).setNode(0, 4).setNode(1, 5));
      circuit.add(Resistor.ofResistance(loadResistance).setNode(0, 1).setNode(1, 5));
      circuit.add(Capacitor.create(c1Max).setNode(0, 3).setNode(1, 4));
      circuit.add(Capacitor.create(loadCapacitance).setNode(0, 1).setNode(1, 5));
      circuit.add(new OpAmp(gainBandwidth()).
        setNode(2, 4).
        setNode(1, 2).
        setNode(0, 3));
      circuit.add(new Ground().setNode(0, 1)); // reference ground
      circuit.add(new Voltmeter().setNode(0, 1).setNode(1, 5)); // output
      return Simulation.Sweep.createGainSweep(circuit, getScale());
    } else
      return Simulation.Sweep.createEmpty();
  }

  // --------------------------------------------------------------------------
  // implementation of the Series interface

  @Override
  public final double[] getValues(int ordinal) {
    return DefaultSeries.defaultValues(this, ordinal);
  }

  @Override
  public final ArrayList listElements(boolean summaryMode) {
    // Builds the result rows from rounded values: gain with its dB value, the -3 dB bandwidth, and
    // peaking as a percentage and in dB. The peak frequency is added only when the response rises
    // above the pass-band gain, and the GBW only outside summary mode. The list stays empty when
    // there is no valid design.
    ArrayList<StringPair> result = new ArrayList<>(4);

    if (hasValidValues()) {
      double gain = closedLoopGain();

      String name = TheApp.loadString(R.string.SchGain);
      String formatted = UnitFormatter.formatScientific(gain);
      String decibel = UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain));
      String value = TheApp.formatString(R.string.SchGain2, formatted, decibel);
      result.add(new StringPair(name, value));

      // frequency response
      double resFreq = resonantFrequency();
      double feedback = feedbackRatio();
      double damping = dampingRatio();

      name = TheApp.loadString(R.string.DrvBandwidth);
      formatted = UnitFormatter.formatHertz(resFreq * bandwidthFactor(gain, feedback, damping));
      result.add(new StringPair(name, formatted));

      double peakGain = peakGain(gain, feedback, damping);

      name = TheApp.loadString(R.string.DrvPeak);
      // Example: a peak of 1.1 × gain shows as 10 % and about 0.83 dB.
      double peakRatio = peakGain / gain;
      decibel = UnitFormatter.formatDb(UnitFormatter.voltageToDb(peakRatio));
      value = TheApp.formatString(R.string.SchVal2, UnitFormatter.formatPercentPlain((peakRatio - 1.0) * 100.0), decibel);
      result.add(new StringPair(name, value));

      if (peakGain > gain) {
        // the response peaks above the pass-band gain
        name = TheApp.loadString(R.string.FltPeakFreq);
        value = UnitFormatter.formatHertz(peakFrequency(gain, feedback, resFreq, damping));
        result.add(new StringPair(name, value));
      }
      if (!summaryMode) {
        name = TheApp.loadString(R.string.AmpGBW);
        value = UnitFormatter.formatHertz(gainBandwidth());
        result.add(new StringPair(name, value));
      }
    }

    return result;
  }

  @Override
  public final ArrayList listChildren(boolean summaryMode) {
    return buildSchematicElements();
  }

  @Override
  public final Complex[] getSamples(int id, double[] freqs, Complex[] bufs) {
    // Evaluates H(jω) = (G + jω·(R2+R3)·C1) / (1 − ω²·C1·R2·CL·R3 + jω·(R2+R3+R2·R3/RL)·C1) at
    // each frequency given in hertz. At 0 Hz this equals G. bufs must hold at least freqs.length
    // entries; it is filled in place and returned, and id is not used.
    double gain = closedLoopGain();
    double c1Cap = c1Max,
            r2Res = r2Max,
            r3Res = r3Max,
            numerator = (r2Res + r3Res) * c1Cap;
    double denominator = loadResistance > 0.0 ? (r2Res + r3Res + r2Res * r3Res / loadResistance) * c1Cap : numerator;
    double mult = c1Cap * r2Res * loadCapacitance * r3Res;
    for (int i = 0, N = freqs.length; i < N; i++) {
      double w = 2.0 * Math.PI * freqs[i];
      bufs[i] = new Complex(gain, w * numerator).divide(1.0 - w * w * mult, w * denominator);
    }
    return bufs;
  }

  @Override
  public final double getScale() {
    // Returns the requested bandwidth, which getCircuit also uses as the scale of the gain sweep.
    return bandwidth;
  }

  @Override
  public String[] getNames() {
    return DefaultSeries.defaultUnits(this);
  }

  @Override
  public int getCount() {
    return DefaultSeries.defaultCount(this);
  }

  @Override
  public final float[][] getPoints() {
    return new float[][]{{1f, 1f}, {1f, 1f}, {1f}, {1f}};
  }

  @Override
  public String[] getLabels(int ordinal) {
    return DefaultSeries.defaultLabels(this, ordinal);
  }

  @Override
  public boolean isVisible(int ordinal) {
    return DefaultSeries.defaultVisible(this, ordinal);
  }

  @Override
  public final Component findProperty(String ref, boolean includeLoad) {
    // Maps a designator to its ideal and rounded values. CL and RL repeat the load inputs as both
    // values and are returned only when includeLoad is set. Unknown refs return null.
    switch (ref) {
      case "U1":
        return new Component(this, ref, 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW),
          UnitFormatter.formatHertz(gainBandwidth()));
      case "C1":
        return new Component(this, ref, 4, c1Min, c1Max);
      case "R1":
        return new Component(this, ref, 1, r1Min, r1Max);
      case "R2":
        return new Component(this, ref, 1, r2Min, r2Max);
      case "R3":
        return new Component(this, ref, 1, r3Min, r3Max);
      case "CL":
        return includeLoad ? new Component(this, ref, 4, loadCapacitance, loadCapacitance) : null;
      case "RL":
        return includeLoad ? new Component(this, ref, 1, loadResistance, loadResistance) : null;
      default:
        return null;
    }
  }

  @Override
  public final ArrayList listProperties(boolean summaryMode) {
    // Lists every part, then U1 with its GBW detail outside summary mode, then the "A", "B" and
    // "F3dB" labels drawn on the schematic. subelem is added as U1 first and then reassigned to
    // the F3dB entry, which both branches add last. With no valid design the labels show "-".
    ArrayList<Component> result = new ArrayList();
    result.add(new Component(this, "C1", 4, c1Min, c1Max));
    result.add(new Component(this, "CL", 4, loadCapacitance, loadCapacitance));
    result.add(new Component(this, "R1", 1, r1Min, r1Max));
    result.add(new Component(this, "R2", 1, r2Min, r2Max));
    result.add(new Component(this, "R3", 1, r3Min, r3Max));
    result.add(new Component(this, "RL", 1, loadResistance, loadResistance));
    String l1 = TheApp.loadString(R.string.LblOA);
    Component subelem = new Component(this, "U1", 47, l1);
    if (!summaryMode)
      subelem.addDetail(TheApp.loadString(R.string.ICMinGBW),
        UnitFormatter.formatHertz(gainBandwidth()));
    result.add(subelem);

    if (hasValidValues()) {
      double gain = closedLoopGain();

      String ref = "A";
      String value = TheApp.formatString(R.string.AmpSchGain2,
              UnitFormatter.formatScientific(gain),
              UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
      result.add(new Component(this, ref, -49, value));

      double resFreq = resonantFrequency();
      double damping = dampingRatio();
      double feedback = feedbackRatio();

      ref = "B";
      double peakGain = peakGain(gain, feedback, damping);
      value = TheApp.formatString(R.string.DrvSchPeak1,
        UnitFormatter.formatDb(UnitFormatter.voltageToDb(peakGain / gain)));
      result.add(new Component(this, ref, -49, value));

      ref = "F3dB"; // -3 dB frequency
      double f3dB = resFreq * bandwidthFactor(gain, feedback, damping);
      value = TheApp.formatString(R.string.DrvSchBandwidth1, UnitFormatter.formatHertz(f3dB));
      subelem = new Component(this, ref, -49, value);
    } else {
      String ref = "A";
      String value = TheApp.formatString(R.string.AmpSchGain2, "-", "-");
      result.add(new Component(this, ref, -49, value));
      ref = "B";
      value = TheApp.formatString(R.string.DrvSchPeak1, "-");
      result.add(new Component(this, ref, -49, value));
      ref = "F3dB"; // -3 dB frequency
      value = TheApp.formatString(R.string.DrvSchBandwidth1, "-");
      subelem = new Component(this, ref, -49, value);
    }
    result.add(subelem);
    return result;
  }

  // --------------------------------------------------------------------------
  // implementation of the Solver interface

  @Override
  public final Choice[] getOutputs() {
    // Offers one tuning option: sweep R3 against the peak and bandwidth targets shown in its text.
    // Its three column headers match the three strings that runSweep sends per row. It returns
    // null when there is no design to tune.
    if (hasValidValues()) {
      return new Choice[]{new Choice(R.string.TuneLblPeakBand, TheApp.loadString(R.string.TuneLblPeakBand),
        TheApp.formatString(R.string.TuneTgtPeakBand2, UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta)), UnitFormatter.formatHertz(bandwidth)),
        "R3", UnitFormatter.formatResistance(r3Max),
        OhmUnit.values(), new String[]{"R3", TheApp.loadString(R.string.TuneHdrPeak), TheApp.loadString(R.string.TuneHdrBand)})};
    } else
      return null;
  }

  @Override
  public final void runSweep(int optionKey, double low, double[] r, double[] c, double[] l, Solver.Listener ctxt) {
    // For each series R3 from the first one at or above low, it rebuilds R2 and C1 from the stored
    // sigma and omega and reports the rounded design's peak and -3 dB frequency. The loop stops
    // when the series ends or the listener stops running. The first R3 is always reported because
    // the check comes after the body.
    if (optionKey == R.string.TuneLblPeakBand) {
      final double gain = closedLoopGain();
      ESeries.ValueIterator r3Iter = ESeries.ceilingIterator(low, r);
      do {
        double r3 = r3Iter.current();
        // calculate r2 that r3 suggests
        double r2 = loadResistance > 0.0 ?
          sigma * r3 * loadResistance / (loadCapacitance * r3 * omega * loadResistance - sigma * (loadResistance + r3)) :
          sigma * r3 / (omega * loadCapacitance * r3 - sigma);
        if (r2 > 0.0) {
          r2 = ESeries.roundToNearest(r2, r);

          // Chooses C1 so that ω² = 1/(C1·R2·R3·CL), keeping the resonance at omega before
          // rounding.
          double c1 = ESeries.roundToNearest(1.0 / (omega * omega * r2 * r3 * loadCapacitance), c);

          // probe the test circuit described by r2, r3 and c1
          double c1r2 = c1 * r2;
          double fr = 1.0 / (2.0 * Math.PI * Math.sqrt(loadCapacitance * c1r2 * r3));
          double denominator2 = r2 + r3;
          double feedbackRatio;
          if (loadResistance > 0.0) {
            // c1 cancels here, so this is the same ratio feedbackRatio() computes for these parts.
            feedbackRatio = c1 * denominator2 / (c1 * (denominator2 + (r2 * r3) / loadResistance));
            denominator2 += (r2 * r3) / loadResistance;
          } else
            feedbackRatio = 1.0;

          // Applies dampingRatio's formula to the candidate parts; denominator2 already includes
          // the load term added above.
          double dr = Math.sqrt(c1r2 * loadCapacitance * r3) / (c1 * denominator2);

          double peakGain = peakGain(gain, feedbackRatio, dr);
          String decibelString = UnitFormatter.formatDb(UnitFormatter.voltageToDb(peakGain / gain));

          ctxt.onMessage(new String[]{
            UnitFormatter.formatResistance(r3),
            decibelString,
            UnitFormatter.formatHertz(fr * bandwidthFactor(gain, feedbackRatio, dr))});
        } else {
          ctxt.onMessage(new String[]{UnitFormatter.formatResistance(r3), "-", "-"});
        }
      } while (r3Iter.hasNext() && ctxt.isRunning());
    }
  }

  // --------------------------------------------------------------------------
  // implementation of the CircuitElement interface

  @Override
  public final void loadProperties(ParamMap params) throws CalcException {
    gain = params.getDouble("Gain");
    // -1 stands for no resistive load; computeAll and the ratio helpers test loadResistance > 0
    // before using it.
    loadResistance = params.getDoubleOr("Z", -1.0);
    // Example: the default 10 becomes 1e-8 F.
    loadCapacitance = params.getDouble("C") * 1e-9; // nano -> unit
    bandwidth = params.getDouble("Freq");
    // beta is stored as a voltage ratio because y and residual compare it with gain times a peak
    // magnitude.
    beta = UnitFormatter.dbVoltageRatio(params.getDouble("B"));
  }

  @Override
  public final void computeAll(double[] r, double[] c, double[] l) {
    // tolerance of the peak gain match
    double epsilon = gain * 1e-05 * beta;
    double root = -1.0;
    try {
      // Bisects the damping over [1e-9, 20] in at most 200 steps. Any failure leaves root at -1,
      // which marks every part invalid below.
      root = RootFinder.bisect(this, 1e-09, 20.0, epsilon, 200);
    } catch (Exception ignored) { // e.g. root not found
    }
    sigma = root;
    if (root <= 0.0) {
      c1Min = -1.0;
      c1Max = -1.0;
      r1Min = -1.0;
      r1Max = -1.0;
      r2Min = -1.0;
      r2Max = -1.0;
      r3Min = -1.0;
      r3Max = -1.0;
      return;
    }

    // Sets omega so that (omega/2π) × bandwidthFactor equals the bandwidth. Example: a factor of
    // 1.27 at 100 kHz puts the resonance near 78.7 kHz.
    omega = 2.0 * Math.PI * bandwidth / bandwidthFactor(gain, 1.0, root);

    if (r != null && c != null) {
      double[] r2s = new double[2], c1s = new double[2];
      // lower bound of the R3 search
      double minR3;
      if (loadResistance > 0.0) {
        // R2 from R3 is positive only for R3 above σ·RL/(CL·RL·ω − σ), so the search starts 5 %
        // above that value. For a positive idealR3 the max picks the 1.05 factor; the 0.11 factor
        // wins only when idealR3 is negative.
        double idealR3 = sigma * loadResistance / (loadCapacitance * loadResistance * omega - sigma);
        minR3 = Math.max(idealR3 * 11.0 / 100.0, idealR3 * 1.05);
        // Example: minR3 = RL/4 gives a feedback ratio of 1/(0.25 + 1) = 0.8, which is used to
        // redo the damping and omega.
        if (minR3 <= 0.0 || 4.0 * minR3 >= loadResistance) {
          // the load affects the feedback too much: solve again with the
          // feedback ratio it implies
          double feedbackRatio;
          if (minR3 <= 0.0)
            feedbackRatio = 0.5;
          else
            feedbackRatio = 1.0 / (minR3 / loadResistance + 1.0);

          double root2;
          try {
            final double fr = feedbackRatio;
            // The lambda fixes the feedback ratio so the bisection sees a function of damping
            // alone, like y.
            root2 = RootFinder.bisect(damping -> residual(fr, damping), 1e-09, 20.0, epsilon, 200);
          } catch (Exception whatever) {
            root2 = -1.0;
          }
          sigma = root2;
          if (root2 <= 0.0) {
            c1Min = -1.0;
            c1Max = -1.0;
            r1Min = -1.0;
            r1Max = -1.0;
            r2Min = -1.0;
            r2Max = -1.0;
            r3Min = -1.0;
            r3Max = -1.0;
            return;
          }
          omega = 2.0 * Math.PI * bandwidth / bandwidthFactor(gain, feedbackRatio, root2);
          idealR3 = sigma * loadResistance / (loadCapacitance * loadResistance * omega - sigma);
          minR3 = Math.max(idealR3 * 11.0 / 100.0, idealR3 * 1.05);
          // If the bound is still not positive with the new sigma and omega, there is no design
          // and every part is marked invalid.
          if (minR3 <= 0.0) {
            c1Min = -1.0;
            c1Max = -1.0;
            r1Min = -1.0;
            r1Max = -1.0;
            r2Min = -1.0;
            r2Max = -1.0;
            r3Min = -1.0;
            r3Max = -1.0;
            return;
          }
        }
      } else
        minR3 = Math.max(11.0 * sigma / (100.0 * loadCapacitance * omega), sigma * 1.05 / (omega * loadCapacitance));

      // Tries each series R3 from minR3 upward. For each R3 it tries the two series neighbours of
      // R2 and of C1, up to four combinations per R3, and keeps the best one.
      ESeries.ValueIterator iterator = ESeries.higherIterator(minR3, r);
      double bestDrift = Double.MAX_VALUE; // smallest R1 rounding error found
      double bestError = Double.MAX_VALUE; // smallest combined peak and bandwidth error found
      do {
        double r3 = iterator.current();
        double r2 = loadResistance > 0.0 ?
          sigma * r3 * loadResistance / (loadCapacitance * r3 * omega * loadResistance - sigma * (loadResistance + r3)) :
          sigma * r3 / (omega * loadCapacitance * r3 - sigma);
        // roundToNearestPair returns how many series neighbours it wrote. The do/while below
        // decrements before indexing, so it needs at least one.
        int r2Count = ESeries.roundToNearestPair(r2, r, r2s);
        do {
          r2Count--;
          double r2Std = r2s[r2Count];
          double c1 = 1.0 / (omega * omega * r2Std * r3 * loadCapacitance);
          int c1Count = ESeries.roundToNearestPair(c1, c, c1s);
          do {
            c1Count--;
            double c1Std = c1s[c1Count];
            double denominator = r2Std + r3;
            double feedback;
            if (loadResistance > 0.0) {
              double product = r2Std * r3;
              feedback = denominator / (denominator + product / loadResistance);
              denominator += product / loadResistance;
            } else
              feedback = 1.0;

            double c1r2 = c1Std * r2Std;
            double damping = Math.sqrt(loadCapacitance * c1r2 * r3) / (denominator * c1Std);
            double r1, r1Std, actualGain;
            if (gain > 1.0) {
              // Example: gain 11 and R2 = 10 kΩ give R1 = 1 kΩ.
              r1 = r2Std / (gain - 1.0);
              r1Std = ESeries.roundToNearest(r1, r);
              actualGain = r2Std / r1Std + 1.0;
            } else {
              actualGain = 1.0;
              r1 = -1.0;
              r1Std = -1.0;
            }
            // error sums the relative -3 dB shortfall, 1 − f3dB/bandwidth, and the relative
            // damping excess, ζ/σ − 1. Both terms are zero for parts that hit their targets
            // exactly.
            double error = 1.0 - 1.0 / (2.0 * Math.PI * Math.sqrt(c1r2 * loadCapacitance * r3))
              * bandwidthFactor(actualGain, feedback, damping) / bandwidth + (damping / sigma - 1.0);
            // drift is R1's relative rounding. With gain ≤ 1 both R1 values are -1, so drift is 0.
            double drift = Math.abs(1.0 - r1 / r1Std);
            // A candidate replaces the stored design only if it lowers the R1 drift or the error
            // without raising the other.
            if (drift <= bestDrift && error <= bestError && (drift < bestDrift || error < bestError)) {
              this.r1Min = r1;
              this.r1Max = r1Std;
              this.r2Min = r2;
              this.r2Max = r2Std;
              this.r3Min = r3;
              this.r3Max = r3;
              this.c1Min = c1;
              this.c1Max = c1Std;
              bestDrift = drift;
              bestError = error;
            }
          } while (c1Count > 0);
        } while (r2Count > 0);
      } while (iterator.hasNext());
      // Returning here keeps the ideal-only fallback below from overwriting the series result.
      return;
    }

    // no series given: ideal values only
    double r3 = sigma * 11.0 / (10.0 * loadCapacitance * omega);
    r3Min = r3;
    r3Max = r3;
    double r2 = sigma * r3 / (omega * loadCapacitance * r3 - sigma);
    r2Min = r2;
    r2Max = r2;
    // C1 places the resonance at omega.
    c1Max = c1Min = 1.0 / (omega * omega * r2 * r3 * loadCapacitance);
    // R1 exists only for gain above 1; otherwise -1 marks the stage as a follower.
    if (gain > 1.0) {
      r1Max = r1Min = r2 / (gain - 1.0);
      return;
    }
    r1Min = -1.0;
    r1Max = -1.0;
  }

  @Override
  public final void sweepAll(double[] r, double[] c, double[] l) {
    // Rounds each ideal value to its series. The ideal values are left unchanged, so this can be
    // repeated with other series.
    c1Max = ESeries.roundToNearest(c1Min, c);
    r1Max = ESeries.roundToNearest(r1Min, r);
    r2Max = ESeries.roundToNearest(r2Min, r);
    r3Max = ESeries.roundToNearest(r3Min, r);
  }

  @Override
  public final Map mapValues(Object key, Object mainVal) {
    // Keeps Gain and GainDb in step by returning the other field's new text; for example, Gain 10
    // yields a GainDb of 20. A non-positive or unreadable gain clears GainDb. Keys other than
    // these two return null.
    if (key.equals("Gain")) {
      Map<String, String> m = new HashMap<>();
      try {
        double gainVal = UnitFormatter.parseValue(mainVal.toString());
        if (gainVal > 0.0)
          m.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gainVal)));
        else
          m.put("GainDb", "");
      } catch (NumberFormatException e) {
        m.put("GainDb", "");
      }

      return m;
    } else if (key.equals("GainDb")) {
      Map<String, String> m = new HashMap<>();
      try {
        m.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(mainVal.toString()))));
      } catch (NumberFormatException e) {
        m.put("Gain", "");
      }

      return m;
    }
    return null;
  }

  @Override
  public final void setValue(String designator, double value) throws CalcException {
    // Refuses zero for every designator, and also requires CL, C1, R2 and R3 to be positive; RL
    // and R1 accept any nonzero value. The value becomes both the ideal and rounded value, and no
    // other part is recomputed. Unknown designators are only checked for sign.
    if (value == 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, designator));
    switch (designator) {
      case "CL":
        if (value > 0.0) loadCapacitance = value;
        else throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, designator));
        break;
      case "RL":
        loadResistance = value;
        break;
      case "C1":
        if (value > 0.0) c1Min = c1Max = value;
        else throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, designator));
        break;
      case "R1":
        r1Min = r1Max = value;
        break;
      case "R2":
        if (value > 0.0) r2Min = r2Max = value;
        else throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, designator));
        break;
      case "R3":
        if (value > 0.0) r3Min = r3Max = value;
        else throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, designator));
        break;
      default:
        if (value <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, designator));
        break;
    }
  }

  @Override
  public final void setSweep(String designator, double value, double[] r, double[] c, double[] l) throws CalcException {
    // Fixes one part and rederives the others from the stored sigma and omega, so it does nothing
    // unless computeAll left a valid design. Non-positive values are refused.
    if (value <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, designator));
    if (hasValidValues()) {
      switch (designator) {
        case "C1": {
          if (loadResistance > 0.0) {
            // With C1 fixed, R2 and R3 are the two roots of a quadratic that holds both ζ = σ and
            // the resonance at omega. The + root becomes R2 and the − root becomes R3.
            double twoSigma = sigma + sigma;
            double s1 = value * loadCapacitance * twoSigma * loadResistance * omega * omega;
            double disc = ((loadCapacitance - value * twoSigma * twoSigma) * loadResistance * omega - twoSigma)
              * loadCapacitance * omega * loadResistance + sigma * sigma;
            if (disc > 0.0) {
              disc = Math.sqrt(disc);
              c1Min = value;
              c1Max = value;
              r2Min = (loadCapacitance * loadResistance * omega - sigma + disc) / s1;
              r3Min = (loadCapacitance * loadResistance * omega - sigma - disc) / s1;
            } else
              throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                UnitFormatter.formatFarad((loadCapacitance * loadResistance * omega * (loadCapacitance * loadResistance * omega - twoSigma) + sigma * sigma)
                  / (loadCapacitance * loadResistance * loadResistance * omega * omega * twoSigma * twoSigma))));
          } else {
            // Without a load, real roots exist only for C1 < CL/(4σ²), the limit the error
            // reports. Example: σ = 0.5 allows C1 up to CL.
            double disc = loadCapacitance * (loadCapacitance - value * 4.0 * sigma * sigma);
            if (disc > 0.0) {
              c1Min = value;
              c1Max = value;
              disc = Math.sqrt(disc);
              double s1 = (c1Max + c1Max) * loadCapacitance * sigma * omega;
              r2Min = (loadCapacitance + disc) / s1;
              r3Min = (loadCapacitance - disc) / s1;
            } else
              throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                UnitFormatter.formatFarad(loadCapacitance / (4.0 * sigma * sigma))));
          }
          // C1 keeps the exact given value, and R1 follows the rounded R2 to hold the gain.
          r2Max = ESeries.roundToNearest(r2Min, r);
          r3Max = ESeries.roundToNearest(r3Min, r);
          if (gain > 1.0) {
            r1Min = r2Max / (gain - 1.0);
            r1Max = ESeries.roundToNearest(r1Min, r);
          }
        }
        break;
        case "R1": {
          if (gain > 0.0) {
            // derive R2 from the gain, then R3 and C1 from R2
            double r2Px = (gain - 1.0) * value;
            double r2Std = ESeries.roundToNearest(r2Px, r);
            double coeff;
            if (loadResistance > 0.0) {
              coeff = loadCapacitance * r2Std * loadResistance * omega - sigma * (loadResistance + r2Std);
              // coeff must be positive for R3 to be positive. The error converts the R2 threshold
              // into the smallest R1 by dividing by gain − 1.
              if (coeff <= 0.0)
                throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                  UnitFormatter.formatResistance(loadResistance * sigma / ((loadCapacitance * loadResistance * omega - sigma) * (gain - 1.0)))));
            } else {
              coeff = omega * loadCapacitance * r2Std - sigma;
              if (coeff <= 0.0)
                throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                  UnitFormatter.formatResistance(sigma / (omega * loadCapacitance * (gain - 1.0)))));
            }
            r1Min = value;
            r1Max = value;
            r2Min = r2Px;
            r2Max = r2Std;
            // Derives R3 from R2 with the same relation the R3 case uses the other way round; the
            // relation is symmetric in R2 and R3.
            r3Min = (loadResistance > 0.0 ? sigma * r2Std * loadResistance : sigma * r2Std) / coeff;
            r3Max = ESeries.roundToNearest(r3Min, r);
            c1Min = 1.0 / (omega * omega * r2Max * r3Max * loadCapacitance);
            c1Max = ESeries.roundToNearest(c1Min, c);
          }
        }
        break;
        case "R2": {
          // R3 = σ·RL·R2/coeff. The error reports the smallest R2 for which coeff stays positive.
          if (loadResistance > 0.0) {
            double coeff = loadCapacitance * loadResistance * value * omega - (value + loadResistance) * sigma;
            if (coeff <= 0.0)
              throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                UnitFormatter.formatResistance(loadResistance * sigma / (loadCapacitance * loadResistance * omega - sigma))));
            r2Min = value;
            r2Max = value;
            r3Min = loadResistance * sigma * value / coeff;
          } else {
            double coeff = omega * loadCapacitance * value - sigma;
            if (coeff <= 0.0)
              throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                UnitFormatter.formatResistance(sigma / (omega * loadCapacitance))));
            r2Min = value;
            r2Max = value;
            r3Min = sigma * value / coeff;
          }
          r3Max = ESeries.roundToNearest(r3Min, r);
          c1Min = 1.0 / (omega * omega * r2Max * r3Max * loadCapacitance);
          c1Max = ESeries.roundToNearest(c1Min, c);
          if (gain > 1.0) {
            r1Min = r2Max / (gain - 1.0);
            r1Max = ESeries.roundToNearest(r1Min, r);
          }
        }
        break;
        case "R3": {
          // Mirrors the R2 case with the roles of R2 and R3 swapped; R2 is rounded, then C1 and R1
          // follow.
          if (loadResistance > 0.0) {
            double coeff = loadCapacitance * value * omega * loadResistance - (loadResistance + value) * sigma;
            if (coeff <= 0.0)
              throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                UnitFormatter.formatResistance(loadResistance * sigma / (loadCapacitance * loadResistance * omega - sigma))));
            r3Min = value;
            r3Max = value;
            r2Min = sigma * value * loadResistance / coeff;
          } else {
            double coeff = omega * loadCapacitance * value - sigma;
            if (coeff <= 0.0)
              throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                UnitFormatter.formatResistance(sigma / (omega * loadCapacitance))));
            r3Min = value;
            r3Max = value;
            r2Min = sigma * value / coeff;
          }
          r2Max = ESeries.roundToNearest(r2Min, r);
          c1Min = 1.0 / (omega * omega * r2Max * r3Max * loadCapacitance);
          c1Max = ESeries.roundToNearest(c1Min, c);
          if (gain > 1.0) {
            r1Min = r2Max / (gain - 1.0);
            r1Max = ESeries.roundToNearest(r1Min, r);
          }
        }
        break;
      }
    }
  }

}
