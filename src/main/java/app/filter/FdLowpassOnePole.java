/*
 * Designs, tunes and models a first-order inverting lowpass stage on a fully differential
 * amplifier, where each leg has an input R1 into a summing node and R2 in parallel with C1 as
 * feedback. Target gain and corner frequency come from loadProperties and must be set before
 * computeAll, setSweep or simulate, which divide by them. Those methods fill paired ideal and
 * rounded values, and the rounded ones drive every reported gain, corner, minimum GBW, response
 * curve and the simulation netlist. A fixed, mirrored schematic layout goes with the component
 * listing.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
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
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmpStamp;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * First-order lowpass filter built around a fully differential amplifier.
 */
class FdLowpassOnePole extends FilterStage implements Solver, Simulation {
  /**
   * Ideal values from the last calculation; -1 until one runs.
   */
  private double r1Ohms = -1, r2Ohms = -1, c1Farads = -1;
  /**
   * Values actually used, after E-series rounding or user entry; every reported result and the
   * netlist read these, not the ideal ones.
   */
  private double r1Tuned = -1, r2Tuned = -1, c1Tuned = -1;
  /**
   * Targets set by loadProperties; both stay zero until it runs.
   */
  private double gain = 0, freq = 0;

  FdLowpassOnePole(int id) {
    super(FilterType2.LowpassOnePoleFD, id);
    // Registers each input with default text and an allowed range; loadProperties reads back only
    // Gain and Freq.
    AbstractMap props = getPropertySet();
    props.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
    props.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
    props.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1000000000.0));
  }

  /**
   * Every part except the amplifier and the two labels appears twice, once at positive y and once
   * mirrored at negative y, one for each differential leg. The G and F labels match the tags that
   * listProperties reports with type -49.
   */
  static ArrayList buildLayout() {
    ArrayList<Object> c = new ArrayList<>();
    // Amplifier, input resistors and feedback resistors
    c.add(new CompositeShape(200, 50, Shape.fullyDiffAmp, "U1", 40, -15, 40, -105));
    c.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
    c.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
    c.add(new CompositeShape(225, 150, Shape.resistorHorizontal, "R2", -20, 20, 20, 20));
    c.add(new CompositeShape(225, -150, Shape.resistorHorizontal, "R2", -20, -35, 20, -35));
    // Capacitors
    c.add(new CompositeShape(200, 100, Shape.capacitorHorizontal, "C1", -25, 10, 25, 10));
    c.add(new CompositeShape(200, -100, Shape.capacitorHorizontal, "C1", -25, 10, 25, 10));
    // Left side of circuit
    c.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
    c.add(new Line(new float[]{0, 50}, new float[]{-150, -150}));
    c.add(new Line(new float[]{150, 150, 200}, new float[]{25, 150, 150}));
    c.add(new Line(new float[]{150, 150, 200}, new float[]{-25, -150, -150}));
    // Capacitor wires
    c.add(new Line(new float[]{150, 175}, new float[]{100, 100}));
    c.add(new Line(new float[]{150, 175}, new float[]{-100, -100}));
    c.add(new Line(new float[]{250, 300}, new float[]{100, 100}));
    c.add(new Line(new float[]{250, 300}, new float[]{-100, -100}));
    // Right side of circuit
    c.add(new Line(new float[]{300, 300, 350}, new float[]{25, 150, 150}));
    c.add(new Line(new float[]{300, 300, 350}, new float[]{-25, -150, -150}));
    // Junctions
    c.add(new Junction(150, 150));
    c.add(new Junction(150, -150));
    c.add(new Junction(150, 100));
    c.add(new Junction(150, -100));
    c.add(new Junction(300, 100));
    c.add(new Junction(300, -100));
    c.add(new Junction(300, 150));
    c.add(new Junction(300, -150));
    // Labels
    c.add(new TextLabel("G", 50, -225));
    c.add(new TextLabel("F", 50, -250));
    return c;
  }

  /**
   * Minimum gain-bandwidth product of the amplifier for this circuit.
   */
  private double getGbw() {
    // Passes the tuned gain, the corner frequency from computePeakQ and 0.5 to percentOf, so the
    // result follows the rounded parts, not the ideal ones.
    return percentOf(nominalGain(), computePeakQ(), 0.5);
  }

  /** Compute the RC product value */
  private double getRcProduct() {
    // Feedback time constant R2·C1, e.g. 10 kΩ · 15.9 nF ≈ 159 µs.
    return c1Tuned * r2Tuned;
  }

  /** Apply entered resistor values for the gain target and derive C1 */
  @Override
  public final void simulate(int id, String[] eqn, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
    // Only the gain target is handled, and other ids leave state untouched. The entered resistors
    // are kept exactly as typed, and only C1 is derived and rounded, e.g. R2 = 10 kΩ at 1 kHz
    // gives C1 = 1/(2π·1000·10000) ≈ 15.9 nF.
    if (id == R.string.TuneLblGain) {
      try {
        r1Ohms = r1Tuned = UnitFormatter.parseValue(eqn[0]);
        r2Ohms = r2Tuned = UnitFormatter.parseValue(eqn[1]);
        c1Farads = 1.0 / (freq * 2.0 * Math.PI * r2Tuned);
        c1Tuned = ESeries.roundToNearest(c1Farads, cSeries);
      } catch (NumberFormatException e) {
        // Parse failures are rethrown as CalcException carrying the parser's message.
        throw new CalcException(e.getMessage());
      }
    }
  }

  /** Build a model for simulation */
  @Override
  public final Simulation.Sweep getCircuit() {
    ArrayList t = new ArrayList<>();
    // Node 1 is ground, nodes 2 and 3 feed the legs, 4 and 5 are the summing nodes, and 6 and 7
    // are the outputs; this three-pin stamp with 0.5 connects node 1 to nodes 3 and 2.
    t.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
    // Upper leg: R1 runs from node 2 into node 4, and R2 and C1 sit in parallel from node 4 to
    // output 6; the lower leg mirrors this on nodes 3, 5 and 7.
    t.add(Resistor2.create(r1Tuned).setNode(0, 2).setNode(1, 4));
    t.add(Resistor2.create(r2Tuned).setNode(0, 4).setNode(1, 6));
    t.add(Resistor2.create(r1Tuned).setNode(0, 3).setNode(1, 5));
    t.add(Resistor2.create(r2Tuned).setNode(0, 5).setNode(1, 7));
    t.add(Capacitor.create(c1Tuned).setNode(0, 4).setNode(1, 6));
    t.add(Capacitor.create(c1Tuned).setNode(0, 5).setNode(1, 7));
    // Amplifier pins 0 and 1 sit on the summing nodes and pins 3 and 2 on the outputs, with
    // bandwidth set to the computed minimum GBW.
    t.add(new OpAmpStamp(getGbw()).setNode(3, 6).setNode(2, 7).setNode(1, 5).setNode(0, 4));
    t.add(new Ground().setNode(0, 1));
    // Measures the differential output from node 7 to node 6.
    t.add(new Voltmeter().setNode(0, 7).setNode(1, 6));
    return Simulation.Sweep.createGainSweep(t, getNominalValue());
  }

  /** Twice the tuned R1, the same for every frequency */
  @Override public final double[] getPhases(double[] frequencies) {
    // The result has the input's length, so an empty array gives an empty result; e.g. R1 = 10 kΩ
    // fills every entry with 20 kΩ.
    int n = frequencies.length;
    double[] phases = new double[n];
    // 2*R1, the total input resistance across both legs.
    double inputResistance = r1Tuned + r1Tuned;
    for (int i = 0; i < n; i++) { phases[i] = inputResistance; }
    return phases;
  }

  /** Return the component with the given tag */
  @Override
  public final Component findProperty(String tag, boolean lowercase) {
    // Only R1, R2, C1 and U1 are handled; the G and F labels and any other tag return null, and
    // lowercase is not consulted.
    switch (tag) {
      case "R1": return new Component(this, tag, 1, r1Ohms, r1Tuned);
      case "R2": return new Component(this, tag, 1, r2Ohms, r2Tuned);
      case "C1": return new Component(this, tag, 4, c1Farads, c1Tuned);
      case "U1":
        // Report the minimum GBW
        return new Component(this, tag, 47, TheApp.loadString(R.string.LblFDA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGbw()));
    }
    return null;
  }

  /** List all components of the circuit */
  @Override public final ArrayList listProperties(boolean lowercase) {
    // Order is C1, R1, R2, U1, then the G and F labels that carry the gain and corner text shown
    // on the schematic.
    ArrayList<Component> dest = new ArrayList<>();
    dest.add(new Component(this, "C1", 4, c1Farads, c1Tuned));
    dest.add(new Component(this, "R1", 1, r1Ohms, r1Tuned));
    dest.add(new Component(this, "R2", 1, r2Ohms, r2Tuned));
    double nom = nominalGain();
    double f0 = computePeakQ();
    // Report the minimum GBW
    dest.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblFDA))
        .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGbw())));
    dest.add(new Component(this, "G", -49, gainLabel(nom)));
    dest.add(new Component(this, "F", -49, cutoffFreqLabel(f0)));
    return dest;
  }

  /** Return schematic symbol points */
  @Override
  public final float[][] getPoints() {
    return new float[][]{{1, 1}, {1}};
  }

  /** List the design results */
  @Override public final ArrayList listElements(boolean lowercase) {
    ArrayList<StringPair> dest = new ArrayList<>();
    double nom = nominalGain();
    double f0 = computePeakQ();
    // Gain is shown both as a plain ratio and in dB, e.g. a ratio of 2 appears with about 6 dB.
    dest.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(nom), UnitFormatter.formatDb(UnitFormatter.voltageToDb(nom)))));
    dest.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), UnitFormatter.formatHertz(f0)));
    // Compute and display GBW
    dest.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(getGbw())));
    return dest;
  }

  /** Gain magnitude R2/R1 from the tuned values */
  @Override
  public final double nominalGain() {
    // Magnitude only; callers that need the inversion negate it. Before any calculation both
    // values are -1, giving 1. Example: 20 kΩ / 10 kΩ = 2.
    return r2Tuned / r1Tuned;
  }

  /** Return the schematic drawing elements */
  @Override public final ArrayList listChildren(boolean loaded) {
    return buildLayout();
  }

  /** Solve for all components and cache ideal and rounded values */
  @Override
  public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
    double omega = 2.0 * Math.PI * freq;
    // Without a resistor series, C1 comes from defaultStep, R2 is set so that 1/(2π·f·R2·C1) hits
    // the corner, and R1 = R2/gain; the resistors keep exact values and only C1 is rounded.
    // Example: C1 = 10 nF at 1 kHz gives R2 ≈ 15.9 kΩ and, at gain 2, R1 ≈ 7.96 kΩ.
    if (rSeries == null) {
      c1Farads = CircuitElement.defaultStep(freq);
      r1Ohms = r2Ohms = 1.0 / (omega * c1Farads);
      r1Ohms = r2Ohms / gain;
      c1Tuned = ESeries.roundToNearest(c1Farads, cSeries);
      r1Tuned = r1Ohms;
      r2Tuned = r2Ohms;
    } else {
      // Choose the closest ratios
      omega = 1.0 / (2.0 * Math.PI * freq);
      double min = Double.MAX_VALUE;
      // Each candidate pair near the gain ratio is scored by how closely its xMax times the
      // rounded C1 meets the time constant. The strict comparison keeps the first of equal errors,
      // and an empty list leaves all values unchanged.
      ArrayList<Quad> ratios = CircuitElement.closestRatios(gain, 1000.0, rSeries);
      for (Quad q : ratios) {
        double c1ValueIdeal = omega / q.xMax;
        double c1ValueRounded = ESeries.roundToNearest(c1ValueIdeal, cSeries);
        double error = Math.abs(q.xMax * c1ValueRounded - omega);
        if (error < min) {
          c1Farads = c1ValueIdeal;
          c1Tuned = c1ValueRounded;
          r1Ohms = q.yMin;
          r1Tuned = q.yMin;
          r2Ohms = q.xMin;
          r2Tuned = q.xMax;
          min = error;
        }
      }
    }
  }

  /** Set a component value directly */
  @Override
  public final void setValue(String tag, double val) throws CalcException {
    // Zero and negative values are rejected before any field changes; ideal and tuned get the same
    // value, and unknown tags are ignored.
    if (val <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, tag));
    switch (tag) {
      case "R1": r1Ohms = r1Tuned = val; return;
      case "R2": r2Ohms = r2Tuned = val; return;
      case "C1": c1Farads = c1Tuned = val; return;
    }
  }

  @Override
  final double computePeakQ() {
    // Corner frequency from the tuned parts, e.g. a 159 µs time constant gives about 1 kHz.
    return 1.0 / (getRcProduct() * 2.0 * Math.PI);
  }

  /** Set one component and solve for the remaining components */
  @Override
  public final void setSweep(String tag, double val, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
    // Zero and negative values are rejected before any field changes.
    if (val <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, tag));
    // Gain = R2/R1... inverting, ignore minus sign
    switch (tag) {
      // Whichever part is pinned, the other two follow from gain = R2/R1 and f = 1/(2π·R2·C1);
      // e.g. R2 = 10 kΩ at gain 2 and 1 kHz gives R1 = 5 kΩ and C1 ≈ 15.9 nF.
      case "R1": r1Ohms = val; r2Ohms = gain * val; c1Farads = 1.0 / (2 * Math.PI * freq * r2Ohms); break;
      case "R2": r2Ohms = val; r1Ohms = val / gain; c1Farads = 1.0 / (2 * Math.PI * freq * val); break;
      case "C1": c1Farads = val; r2Ohms = 1.0 / (2 * Math.PI * freq * c1Farads); r1Ohms = r2Ohms / gain; break;
    }
    // Set the tuned value
    c1Tuned = "C1".equals(tag) ? c1Farads : ESeries.roundToNearest(c1Farads, cSeries);
    r1Tuned = "R1".equals(tag) ? r1Ohms : ESeries.roundToNearest(r1Ohms, rSeries);
    r2Tuned = "R2".equals(tag) ? r2Ohms : ESeries.roundToNearest(r2Ohms, rSeries);
  }

  /** Round off the calculated values to the correct E series */
  @Override public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
    // Replaces any exact tuned value set earlier, including one pinned by setSweep or simulate.
    c1Tuned = ESeries.roundToNearest(c1Farads, cSeries);
    r1Tuned = ESeries.roundToNearest(r1Ohms, rSeries);
    r2Tuned = ESeries.roundToNearest(r2Ohms, rSeries);
  }

  /** Extract all properties from supplied map */
  @Override
  public final void loadProperties(ParamMap m) throws CalcException {
    // Must run before the solving methods; while freq is still zero they produce infinite
    // component values.
    gain = m.getDouble("Gain");
    freq = m.getDouble("Freq");
  }

  /** Return all the tuning targets */
  @Override
  public final Choice[] getOutputs() {
    // A single gain target, labelled as a ratio and in dB, that starts from the tuned R1 and
    // tabulates R1, R2 and deviation.
    return new Choice[]{new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
            TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))), "R1", UnitFormatter.formatResistance(r1Tuned), OhmUnit.values(),
            new String[]{"R1", "R2", TheApp.loadString(R.string.TuneHdrDev)})};
  }

  @Override public final Complex[] getComplexResponses(int targetId, double[] x) {
    // Gain is negated to give the inverting response, and the same time constant sets the corner.
    return delayFactors(x, -nominalGain(), getRcProduct());
  }

  /** Compute curves for all reported targets */
  @Override public final MutableValue[] getSamples(int targetId, double origin, double span, int count) {
    // Uses the same negated gain and time constant as the complex response.
    return expRisePoints(origin, span, count, -nominalGain(), getRcProduct());
  }

  /** Compute gain for all reported targets */
  @Override public final double[] getMagnitudes(int targetId, double[] x) {
    // Only the time constant is passed, so the gain does not scale this result.
    return resonantPeakMagnitude(x, getRcProduct());
  }

  /** Run a tuning sweep. */
  @Override public final void runSweep(int tgtResistor, double optimalR, double[] rSeries, double[] cSeries, double[] lSeries, Solver.Listener cb) {
    if (tgtResistor == R.string.TuneLblGain) {
      // Reports a sweep from optimalR to ten times optimalR against the target gain; other targets
      // do nothing.
      CircuitElement.reportSweep(cb, gain, optimalR, optimalR * 10, UnitFormatter::formatResistance, rSeries);
    }
  }
}
