/*
 * Models a single op-amp all-pass stage built from one capacitor and three resistors, sized from a
 * corner frequency and a delay entered in microseconds. loadProperties reads and checks those
 * inputs. computeAll or setSweep then fills the nominal part values and rounds them to the
 * supplied E-series arrays, and sweepAll re-rounds the kept nominals. The response, property and
 * simulation methods read the rounded values, mostly through the time constant R1·C1, so they need
 * a sizing call first. The schematic, property lists and netlist share the element keys R1, R2,
 * R3, C1 and U1.
 */
package app.filter;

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
import app.stamp.Resistor;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import math.Complex;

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
import java.util.Map;

final class AllpassOnePoleInvCircuit extends FilterStage implements Simulation {
  private static final String M_PARAM_FREQUENCY = "Freq";
  private static final String M_PARAM_DELAY     = "D";

  private static final String M_ELEM_R1  = "R1";
  private static final String M_ELEM_R2  = "R2";
  private static final String M_ELEM_R3  = "R3";
  private static final String M_ELEM_C1  = "C1";
  private static final String M_ELEM_OA  = "U1";
  private static final String M_PROP_FREQ= "F";
  private static final String M_PROP_DELAY= "D";

  /**
   * Inputs set by loadProperties: frequency in hertz and delay already converted to seconds.
   */
  private double _valFreq = 0;
  private double _valDelay = 0;

  /**
   * Unrounded values from the sizing formulas; -1 until computeAll or setSweep has run, and
   * sweepAll rounds these again.
   */
  private double _valR1Nom = -1;
  private double _valR2Nom = -1;
  private double _valR3Nom = -1;
  private double _valC1Nom = -1;

  /**
   * Values rounded to the E-series, read by every response, netlist and display method.
   */
  private double _valR1 = -1;
  private double _valR2 = -1;
  private double _valR3 = -1;
  private double _valC1 = -1;


  /**
   * Registers the two user inputs under the keys that loadProperties later reads, with defaults
   * "1000" and "17.5".
   */
  public AllpassOnePoleInvCircuit(int q) {
    super(AllpassFilterType.AllpassOnePoleInv, q);

    var ps = getPropertySet();

    ps.put(M_PARAM_FREQUENCY, new Message(3, R.string.FltInCornerFreq,         "1000", 1, 1000000000));
    ps.put(M_PARAM_DELAY,     new Message(3, R.string.FltInDelayU,           "17.5", 0.001, 1000000));
  }


  /**
   * Each CompositeShape is tagged with an element key that findProperty resolves. The F and D text
   * labels display the listProperties components stored under the same keys.
   */
  static ArrayList buildSchematic() {
    final var result = new ArrayList();

    result.add(new CompositeShape(200, 225, Shape.opAmp, M_ELEM_OA, 50, -100, TheApp.loadString(R.string.LblOA), 50, -125));
    result.add(new CompositeShape(75, 150, Shape.capacitorHorizontal, M_ELEM_C1, 0, -40, 10, -60, 2));
    result.add(new CompositeShape(150, 125, Shape.resistorVertical, M_ELEM_R1, 20, -20, 20, -40));
    result.add(new CompositeShape(75, 250, Shape.resistorHorizontal, M_ELEM_R2, 0, -35, 0, -55));
    result.add(new CompositeShape(275, 250, Shape.resistorHorizontal, M_ELEM_R3, 0, -35, 0, -55));

    result.add(new CompositeShape(150, 50, Shape.ground));

    result.add(new Line(new float[]{0, 50, 50}, new float[]{150, 150, 250}));
    result.add(new Line(new float[]{125, 150}, new float[]{150, 150}));
    result.add(new Line(new float[]{150, 150, 250}, new float[]{200, 250, 250}));
    result.add(new Line(new float[]{350, 350, 400}, new float[]{250, 150, 150}));

    result.add(new Junction(50, 150));
    result.add(new Junction(150, 150));
    result.add(new Junction(150, 250));
    result.add(new Junction(350, 175));

    result.add(new TextLabel(M_PROP_FREQ, 25, -25));
    result.add(new TextLabel(M_PROP_DELAY, 25, -50));

    return result;
  }


  // minimum gain-bandwidth product required from the op-amp
  private double computeGbw() {
    // Combines the fixed gain of 1 with the computePeakQ frequency. The result is both shown as
    // the op-amp's minimum GBW and passed to the simulated OpAmp.
    return FilterStage.percentOf(nominalGain(), computePeakQ(), 0.5);
  }


  private double timeConstant() {
    // Uses rounded values, so with R1 = 875 Ω and C1 = 10 nF this gives 8.75 µs.
    return _valR1 * _valC1;
  }


  @Override public final Simulation.Sweep getCircuit() {
    // Node 1 is grounded and the source drives node 2. C1 and R1 meet at node 4, R2 and R3 meet at
    // node 3, and the voltmeter reads node 5 against ground.
    final var elms = new ArrayList();

    elms.add(
      new app.stamp.Sweep()
        .setNode(0, 1)
        .setNode(1, 2)
    );
    elms.add(
      Resistor.ofResistance(_valR1)
        .setNode(0, 1)
        .setNode(1, 4)
    );
    elms.add(
      Resistor.ofResistance(_valR2)
        .setNode(0, 2)
        .setNode(1, 3)
    );
    elms.add(
      Resistor.ofResistance(_valR3)
        .setNode(0, 3)
        .setNode(1, 5)
    );
    elms.add(
      Capacitor.create(_valC1)
        .setNode(0, 2)
        .setNode(1, 4)
    );
    elms.add(
      new OpAmp(computeGbw())
        .setNode(2, 5)
        .setNode(1, 4)
        .setNode(0, 3)
    );

    elms.add(new Ground().setNode(0, 1));
    elms.add(new Voltmeter().setNode(0, 1).setNode(1, 5));

    // The gain sweep is built around getNominalValue and uses the rounded part values.
    return Simulation.Sweep.createGainSweep(elms, getNominalValue());
  }


  @Override public final Map mapValues(Object circuitContext, Object node) {
    return null;
  }


  @Override public final double[] getPhases(double[] freqArray) {
    // For each frequency this forms 1 + jωR1C1, divides it through Complex.divide by the pair
    // (1/R2, ωC1), and stores the absolute value. An empty input therefore yields an empty array.
    final double a = timeConstant();
    final double g = 1 / _valR2;
    final double c = _valC1;

    final int len = freqArray.length;
    final double[] result = new double[len];

    for (int q = 0; q < len; q++) {
      double f = freqArray[q];
      double w = 2 * Math.PI * f;
      var num = new Complex(1, w * a);
      var den = num.divide(g, w * c);
      result[q] = den.abs();
    }
    return result;
  }


  /**
   * Unknown keys, including the F and D label keys, return null.
   */
  @Override public final Component findProperty(String propertyKey, boolean small) {
    return switch (propertyKey) {
      case M_ELEM_R1 -> new Component(this, propertyKey, 1, _valR1Nom, _valR1);

      case M_ELEM_R2 -> new Component(this, propertyKey, 1, _valR2Nom, _valR2);

      case M_ELEM_R3 -> new Component(this, propertyKey, 1, _valR3Nom, _valR3);

      case M_ELEM_C1 -> new Component(this, propertyKey, 4, _valC1Nom, _valC1);

      case M_ELEM_OA ->
          new Component(this, propertyKey, 47, TheApp.loadString(R.string.LblOA))
              .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()));

      default -> null;
    };
  }


  @Override public final ArrayList listProperties(boolean small) {
    final var result = new ArrayList();

    result.add(new Component(this, M_ELEM_C1, 4, _valC1Nom, _valC1));
    result.add(new Component(this, M_ELEM_R1, 1, _valR1Nom, _valR1));
    result.add(new Component(this, M_ELEM_R2, 1, _valR2Nom, _valR2));
    result.add(new Component(this, M_ELEM_R3, 1, _valR3Nom, _valR3));
    result.add(
        new Component(this, M_ELEM_OA, 47, TheApp.loadString(R.string.LblOA))
            .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(computeGbw()))
    );

    // schematic properties

    {
      // gbw holds the computePeakQ result, shown as the frequency of the 90° point.
      final double gbw  = computePeakQ();
      final String genF = UnitFormatter.formatDegrees(90);
      final String actF = UnitFormatter.formatHertz(gbw);
      final String s = TheApp.formatString(R.string.FltSchAllpassFreq2, actF, genF);
      result.add(new Component(this, M_PROP_FREQ, -49, s));
    }

    {
      // Evaluates peakingMagnitude at the single design frequency and takes its only entry as the
      // delay to display.
      final double delays[] = FilterStage.peakingMagnitude(new double[]{_valFreq}, timeConstant());
      final double delay = delays[0];

      final double f = _valFreq;

      final double actP = -FilterStage.phaseDegrees(f, delay);

      final String genD = UnitFormatter.formatSeconds(delay);
      final String genP = UnitFormatter.formatDegrees(actP);
      final String genF = UnitFormatter.formatHertz(f);

      final String s = TheApp.formatString(R.string.FltSchDelay3, genD, genP, genF);
      result.add(new Component(this, M_PROP_DELAY, -49, s));
    }

    return result;
  }


  @Override public final ArrayList listChildren(boolean small) {
    return buildSchematic();
  }


  @Override public final ArrayList listElements(boolean small) {
    final var result = new ArrayList();

    // The fixed unity gain is shown both in scientific notation and in decibels.
    final double gain = nominalGain();
    final String genG = UnitFormatter.formatScientific(gain);
    final String genDb= UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain));

    result.add(new StringPair(
        TheApp.loadString(R.string.SchGain),
        TheApp.formatString(R.string.SchGain2, genG, genDb)
    ));
    result.add(new StringPair(
        TheApp.formatString(R.string.FltFreq1, UnitFormatter.formatDegrees(90)),
        UnitFormatter.formatHertz(computePeakQ())
    ));
    {
      // Same delay and phase derivation as in listProperties; a change to one should be mirrored
      // in the other.
      final double delays[] = FilterStage.peakingMagnitude(new double[]{_valFreq}, timeConstant());
      final double delay = delays[0];

      final double f = _valFreq;

      final double actP = -FilterStage.phaseDegrees(f, delay);

      final String genD = UnitFormatter.formatSeconds(delay);
      final String genP = UnitFormatter.formatDegrees(actP);
      final String genF = UnitFormatter.formatHertz(f);

      final String key = TheApp.formatString(R.string.FltDelay1, genF);
      final String value = String.format("%s / %s", genD, genP);
      result.add(new StringPair(key, value));
    }
    result.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(computeGbw())));

    return result;
  }


  /**
   * Fixed unity gain: an all-pass stage only shifts phase.
   */
  @Override final double nominalGain() {
    return 1;
  }

  /**
   * Returns 1/(2πR1C1); for example, τ = 8.75 µs gives about 18.19 kHz.
   */
  @Override final double computePeakQ() {
    final double t = timeConstant();
    final double f = 1 / (2 * Math.PI * t);
    return f;
  }


  @Override public final Complex[] getComplexResponses(int fftN, double[] freqArray) {
    // The complex, magnitude and step responses all rely on FilterStage helpers driven only by the
    // rounded time constant.
    return FilterStage.lowPassDelayComplex(freqArray, -1, timeConstant());
  }


  @Override public final double[] getMagnitudes(int fftN, double[] freqArray) {
    return FilterStage.peakingMagnitude(freqArray, timeConstant());
  }


  @Override public final MutableValue[] getSamples(int fftN, double time, double samplesInPeriod, int points) {
    return FilterStage.lowPassStepPoints(time, samplesInPeriod, points, -1, timeConstant());
  }


  @Override
  public final void setSweep(String key, double val, double rSeries[], double cSeries[], double lSeries[]) throws CalcException {
    // Zero or negative values are rejected before any field changes.
    if (val <= 0)
      throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));

    switch (key) {
      case M_ELEM_C1 -> {
        _valC1 = _valC1Nom = val;
        // R1Nom = delay/(2·C1), so R1·C1 equals half the delay. Only the derived part is rounded;
        // the chosen value is kept as entered. Example: 17.5 µs with C1 = 10 nF gives R1Nom = 875
        // Ω.
        _valR1 = _valR1Nom = _valDelay / (val * 2.0);
        _valR1 = ESeries.roundToNearest(_valR1Nom, rSeries);
      }

      case M_ELEM_R1 -> {
        _valR1 = _valR1Nom = val;
        _valC1 = _valC1Nom = _valDelay / (val * 2.0);
        _valC1 = ESeries.roundToNearest(_valC1Nom, cSeries);
      }

      // R2 and R3 are always set equal and stay unrounded until sweepAll. A key not listed leaves
      // all fields unchanged.
      case M_ELEM_R2, M_ELEM_R3 -> _valR3 = _valR2 = _valR2Nom = _valR3Nom = val;
    }
  }


  /// <param name="rSeries">
  ///   input resistor series
  /// </param>
  /// <param name="cSeries">
  ///   input capacitor series
  /// </param>
  @Override public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
    // R2 and R3 take the series value nearest 10 kΩ as both nominal and actual values.
    _valR2 = _valR3 = _valR2Nom = _valR3Nom = ESeries.roundToNearest(10000, rSeries);

    final double _valDelayHalf = _valDelay / 2;
    // The inner assignment sets C1Nom from the frequency first. R1Nom is then chosen so that
    // R1Nom·C1Nom equals half the delay.
    _valR1Nom = _valDelayHalf / (_valC1Nom = CircuitElement.defaultStep(_valFreq));

    _valC1 = ESeries.roundToNearest(_valC1Nom, cSeries);
    _valR1 = ESeries.roundToNearest(_valR1Nom, rSeries);
  }


  @Override public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
    // Re-rounds stored nominals against possibly different series, so the nominals must already be
    // set by computeAll or setSweep.
    _valC1 = ESeries.roundToNearest(_valC1Nom, cSeries);
    _valR1 = ESeries.roundToNearest(_valR1Nom, rSeries);
    _valR2 = ESeries.roundToNearest(_valR2Nom, rSeries);
    _valR3 = ESeries.roundToNearest(_valR3Nom, rSeries);
  }


  @Override public final void setValue(String key, double val) throws CalcException {
    // Always throws, so part values change only through the sizing methods.
    throw new CalcException();
  }


  @Override public final void loadProperties(ParamMap pm) throws CalcException {
    _valFreq = pm.getDouble(M_PARAM_FREQUENCY);

    final double delayMicros = pm.getDouble(M_PARAM_DELAY);
    // The delay parameter is scaled by 1e-6, so an input of 17.5 becomes 17.5e-6 s.
    _valDelay = delayMicros * 0.000001;
    // check for correctness
    if (_valDelay >= (1.2872 / (_valFreq * (2 * Math.PI)))) {
      // Delays at or above 1.2872/(2πf) are rejected. At 1000 Hz the limit is about 204.9 µs, so
      // the default 17.5 µs passes.
      final String delayMax = UnitFormatter.formatSeconds(1.2872 / (_valFreq * (2 * Math.PI)));
      throw new CalcException(TheApp.formatString(R.string.FltExDelayTooHigh1, delayMax));
    }
  }

} // AllpassOnePoleInvCircuit
