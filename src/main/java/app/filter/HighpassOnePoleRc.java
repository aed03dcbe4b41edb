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
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.VoltageSource;
import app.stamp.Voltmeter;

import math.Complex;

import model.CalcException;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * High-pass one-pole RC filter (passive).
 * <p>There are two circuit topologies:</p>
 * <ol>
 *   <li>Single-ended. Input resistor {@code R1} and capacitor {@code C1}
 *       in series, loaded by resistance {@code Rin}.</li>
 *   <li>Differential. Two resistors {@code R1} and two capacitors
 *       {@code C1}, loaded by resistance {@code Rin} across the
 *       output.</li>
 * </ol>
 */
final class HighpassOnePoleRc extends FilterStage implements Simulation {

  /**
   * Possible topologies of one-pole high-pass filter.
   */
  private static enum Topology {
    /** One resistor in series to the capacitor. */
    SingleEnded(R.string.FltTpgHPSingleEndedRC),
    /** Two identical resistors in series to two identical capacitors. */
    Differential(R.string.FltTpgHPDiffRC);

    private final String label;
    /**
     * Creates a new constant with the given human representation.
     * @param label string resource of the human representation
     */
    private Topology(final int label) {
      this.label = TheApp.loadString(label);
    }

    @Override
    public final String toString() {
      return label;
    }
  }

  /** MutableValue cutoff frequency (3dB from nominal gain). */
  private double freq = 0;
  /** Circuit topology. */
  private Topology topology = null;
  /** Load resistance {@code Rin} across the output (filter's parameter). */
  private double rin = -1;
  /** Value of input resistor (preferred). */
  private double r1Nominal = -1;
  /** Value of capacitor (preferred). */
  private double c1Nominal = -1;
  /** Value of input resistor (rounded). */
  private double r1Value = -1;
  /** Value of capacitor (rounded). */
  private double c1Value = -1;

  /**
   * Creates a new high-pass RC filter.
   * @param filterId filter's ID
   */
  HighpassOnePoleRc(final int filterId) {
    super(FilterType.HighpassOnePoleRC, filterId);

    // filter's parameters
    final AbstractMap props = getPropertySet();
    // Property keys must match those read back in loadProperties: "T", "Freq" and "Rin".
    props.put("T",
      new Message(5, R.string.FltTopology,
      Topology.SingleEnded, Topology.values()));
    props.put("Freq",
      new Message(3, R.string.FltInCornerFreq, "15",
      1.0, 1.0e9));
    props.put("Rin",
      new Message(3, R.string.FltInRin, "13K",
      1.0, 1.0e12));
  }

  /**
   * Creates the composite shape of differential implementation.
   * @return list of drawable entities
   */
  private static ArrayList differentialGraphics(){
    final ArrayList path = new ArrayList();
    path.add(new CompositeShape(
      75.0f, 150.0f,
      Shape.resistorHorizontal, "R1", 0, 20.0f, 0, -35.0f));
    path.add(new CompositeShape(
      75.0f, -150.0f,
      Shape.resistorHorizontal, "R1", 0, 20.0f, 0, -35.0f));

    path.add(new CompositeShape(
      175.0f, 150.0f,
      Shape.capacitorHorizontal, "C1", 0, 25.0f, -10.0f, -40.0f));
    path.add(new CompositeShape(
      175.0f, -150.0f,
      Shape.capacitorHorizontal, "C1", 0, 25.0f, -10.0f, -40.0f));

    path.add(new CompositeShape(
      275.0f, 25.0f,
      Shape.resistorVertical, "Rin", 20.0f, -20.0f, 20.0f, -40.0f));

    // input wires
    path.add(new Line(new float[] { 0.0f, 50.0f },
      new float[] { 150.0f, 150.0f }));
    path.add(new Line(new float[] { 0.0f, 50.0f },
      new float[] { -150.0f, -150.0f }));

    // capacitor wires
    path.add(new Line(new float[] { 225.0f, 375.0f },
      new float[] { 150.0f, 150.0f }));
    path.add(new Line(new float[] { 225.0f, 375.0f },
      new float[] { -150.0f, -150.0f }));

    // measurement wires
    path.add(new Line(new float[] { 275.0f, 275.0f },
      new float[] { 50.0f, 150.0f }));
    path.add(new Line(new float[] { 275.0f, 275.0f },
      new float[] { -50.0f, -150.0f }));

    // junctions
    path.add(new Junction(275.0f, 150.0f));
    path.add(new Junction(275.0f, -150.0f));

    // labels
    path.add(new TextLabel("G", 50.0f, -225.0f));
    path.add(new TextLabel("F", 50.0f, -250.0f));
    return path;
  }

  /**
   * Creates the composite shape of single-ended implementation.
   * @return list of drawable entities
   */
  static ArrayList singleEndedGraphics(){
    final ArrayList path = new ArrayList();
    path.add(new CompositeShape(
      75.0f, 150.0f,
      Shape.resistorHorizontal, "R1", 0, 20.0f, 0, -35.0f));
    path.add(new CompositeShape(
      175.0f, 150.0f,
      Shape.capacitorHorizontal, "C1", 0, 25.0f, -10.0f, -40.0f));
    path.add(new CompositeShape(
      275.0f, 75.0f,
      Shape.resistorVertical, "Rin", 20.0f, -20.0f, 20.0f, -40.0f));

    // grounding point
    path.add(new CompositeShape(275.0f, 0.0f, Shape.ground));

    // input wires
    path.add(new Line(new float[] { 0.0f, 50.0f },
      new float[] { 150.0f, 150.0f }));

    // capacitor wires
    path.add(new Line(new float[] { 225.0f, 375.0f },
      new float[] { 150.0f, 150.0f }));

    // measurement wires
    path.add(new Line(new float[] { 275.0f, 275.0f },
      new float[] { 100.0f, 150.0f }));

    // junction
    path.add(new Junction(275.0f, 150.0f));

    // labels
    path.add(new TextLabel("G", 50.0f, -75.0f));
    path.add(new TextLabel("F", 50.0f, -100.0f));
    return path;
  }

  /**
   * Computes the time constant (R*C) of the current combination
   * of resistors and capacitor for differential topology.
   * @return time constant for differential topology
   */
  private double differentialResistance() {
    // Only half of Rin is added per leg, because the load sits across both legs in series.
    return c1Value * (0.5 * rin + r1Value);
  }

  /**
   * Computes the time constant (R*C) of the current combination
   * of resistor and capacitor for single-ended topology.
   * @return time constant for single-ended topology
   */
  private double singleEndedResistance() {
    // The series path seen by C1 is R1 plus the full load Rin.
    return c1Value * (rin + r1Value);
  }

  /**
   * Perform simulation of differential high-pass one-pole filter
   * (passive).
   * @param resRnd rounding grid for resistance values
   * (may be {@code null} for no rounding)
   * @param capRnd rounding grid for capacitance values
   * (may be {@code null} for no rounding)
   */
  private void solveDifferential(final double[] resRnd,
    final double[] capRnd) {
    // angular frequency in rad/s
    final double omega = 2.0 * Math.PI * freq;

    // load resistance
    final double theveninR = rin;

    if (resRnd == null){
      // just round preferred value of capacitor to next capacitor value

      // determine resistor
      r1Nominal = 0.1 * theveninR;
      r1Value = r1Nominal;

      // from the other hand the ideal (preferred) value of the
      // capacitance is computed from formula f = 1 / (2 * pi * R * C)
      c1Nominal = 1.0 / omega / (theveninR * .5 + r1Nominal);
      c1Value = ESeries.roundToNearest(c1Nominal, capRnd);
    } else {
      // try the resistor values and keep the one with the smallest
      // rounding error of the capacitor
      double minError = Double.MAX_VALUE;
      ESeries.ValueIterator rIterator =
        ESeries.ceilingIterator(theveninR / 100.0, resRnd);

      // do-while evaluates current() at least once, so the grid must yield one value. If no
      // candidate ever lowers the error, the previous fields stay unchanged.
      do {
        // determine resistor
        final double r1 = rIterator.current();

        // formula f = 1 / (2 * pi * R * C)
        final double c2 = 1.0 / omega / (theveninR * .5 + r1);

        // round its value to ESeries and compute rouding error
        final double c1 = ESeries.roundToNearest(c2, capRnd);
        // The error is absolute in farads, not relative to the ideal value.
        final double error = Math.abs(c1 - c2);

        // higher precision in rounding
        if (error < minError){
          c1Nominal = c2;
          c1Value = c1;
          r1Nominal = r1;
          r1Value = r1;
          minError = error;
        }
      } while (rIterator.hasNext());
    }
  }

  /**
   * Perform simulation of single-ended high-pass one-pole filter
   * (passive).
   * @param resRnd rounding grid for resistance values
   * (may be {@code null} for no rounding)
   * @param capRnd rounding grid for capacitance values
   * (may be {@code null} for no rounding)
   */
  private void solveSingleEnded(final double[] resRnd,
    final double[] capRnd) {
    // angular frequency in rad/s
    final double omega = 2.0 * Math.PI * freq;

    // load resistance
    final double theveninR = rin;

    if (resRnd == null){
      // just round preferred value of capacitor to next capacitor value
      r1Nominal = 0.1 * theveninR;
      r1Value = r1Nominal;

      // from the other hand the ideal (preferred) value of the
      // capacitance is computed from formula f = 1 / (2 * pi * R * C)
      c1Nominal = 1.0 / omega / (r1Nominal + theveninR);
      c1Value = ESeries.roundToNearest(c1Nominal, capRnd);
    } else {
      // try the resistor values and keep the one with the smallest
      // rounding error of the capacitor
      double minError = Double.MAX_VALUE;
      ESeries.ValueIterator rIterator =
        ESeries.ceilingIterator(theveninR / 100.0, resRnd);

      do {
        // determine input resistor R1
        final double r1 = rIterator.current();

        // formula f = 1/(2 * pi * R * C)
        final double c2 = 1.0 / omega / (r1 + theveninR);

        // round its value to ESeries and compute rouding error
        final double c1 = ESeries.roundToNearest(c2, capRnd);
        final double error = Math.abs(c1 - c2);

        // higher precision in rounding
        if (error < minError){
          c1Nominal = c2;
          c1Value = c1;
          r1Nominal = r1;
          r1Value = r1;
          minError = error;
        }
      } while (rIterator.hasNext());
    }
  }

  /**
   * Sets value of the property for differential topology.
   * @param name name of the property
   * @param value value of the property
   * @param resRnd rounding grid for resistance values
   * (may be {@code null} for no rounding)
   * @param capRnd rounding grid for capacitance values
   * (may be {@code null} for no rounding)
   * @throws CalcException cannot set value of filter's property
   */
  private void setDifferentialValue(
    final String name, final double value, final double[] resRnd,
    final double[] capRnd)
    throws CalcException {
    // required time constant R*C
    final double tau = 1.0 / (2.0 * Math.PI * freq);

    switch (name){
    case "R1":
      // user changes only value (resistance) of single input resistor
      r1Nominal = value;

      // round preferred value of capacitor to next capacitor value
      r1Value = value;
      // Time constant tau = C*(Rin/2 + R1), so C = tau/(Rin/2 + R1). Each leg carries R1 and the
      // load is split evenly between the two legs.
      c1Nominal = tau / (0.5 * rin + value);
      c1Value = ESeries.roundToNearest(c1Nominal, capRnd);
      break;
    default:
      // Rin cannot be changed in sweep (only check its value)
      if (value <= 0){
        throw new CalcException(TheApp.formatString(
        R.string.SchExInvalidVal1, name));
      }

      if (name.equals("C1")){
        // set new fixed value of capacitor
        if (rin * value > 2.0 * tau){
          throw new CalcException(TheApp.formatString(
          R.string.SchExMustLessThan1, UnitFormatter.formatFarad(
          2.0 * tau / rin)));
        }
        c1Nominal = value;
        c1Value = value;

        // determine remaining input resistor
        r1Nominal = (tau - rin * 0.5 * value) / value;
        r1Value = ESeries.roundToNearest(r1Nominal, resRnd);
      }
    }
  }

  /**
   * Sets value of the property for single-ended topology.
   * @param name name of the property
   * @param value value of the property
   * @param resRnd rounding grid for resistance values
   * (may be {@code null} for no rounding)
   * @param capRnd rounding grid for capacitance values
   * (may be {@code null} for no rounding)
   * @throws CalcException cannot set value of filter's property
   */
  private void setSingleEndedValue(
    final String name, final double value, final double[] resRnd,
    final double[] capRnd)
    throws CalcException {
    // required time constant R*C
    final double tau = 1.0 / (2.0 * Math.PI * freq);

    switch (name){
    case "R1":
      // user changes only value (resistance) of input resistor
      r1Nominal = value;

      // round preferred value of capacitor to next capacitor value
      r1Value = value;
      // Capacitance follows from tau = C*(R1 + Rin) with the user's R1.
      c1Nominal = tau / (value + rin);
      c1Value = ESeries.roundToNearest(c1Nominal, capRnd);
      break;
    default:
      // Rin cannot be changed in sweep (only check its value)
      if (value <= 0){
        throw new CalcException(TheApp.formatString(
        R.string.SchExInvalidVal1, name));
      }

      if (name.equals("C1")){
        // set new fixed value of capacitor
        if (value * rin > tau){
          throw new CalcException(TheApp.formatString(
          R.string.SchExMustLessThan1, UnitFormatter.formatFarad(
          tau / rin)));
        }
        c1Nominal = value;
        c1Value = value;

        // determine remaining input resistor
        r1Nominal = (tau - value * rin) / value;
        r1Value = ESeries.roundToNearest(r1Nominal, resRnd);
      }
    }
  }

  /**
   * Computes Y-axis coordinates (absolute value of transfer function)
   * for differential high-pass one-pole RC passive filter.
   * @param xData X-axis coordinates (frequencies from start to stop
   * separated by Y-step), frequencies are in Hz
   * @return Y-axis coordinates (gain is absolute, not in dB)
   */
  private double[] differentialGain(final double[] xData) {
    return resonantPeakMagnitude(xData, differentialResistance());
  }

  /**
   * Computes Y-axis coordinates (absolute value of transfer function)
   * for single-ended high-pass one-pole RC passive filter.
   * @param xData X-axis coordinates (frequencies from start to stop
   * separated by Y-step), frequencies are in Hz
   * @return Y-axis coordinates (gain is absolute, not in dB)
   */
  private double[] singleEndedGain(final double[] xData) {
    return FilterStage.resonantPeakMagnitude(xData, singleEndedResistance());
  }

  /**
   * Computes complex values of transfer function of
   * differential high-pass one-pole RC passive filter.
   * @param xData X-axis coordinates (frequencies from start to stop
   * separated by Y-step), frequencies are in Hz
   * @return complex values of transfer function
   */
  private Complex[] differentialPhase(final double[] xData) {
    double res = differentialResistance();
    return FilterStage.integratorComplex(xData, nominalGain(), res);
  }

  /**
   * Computes complex values of transfer function of
   * single-ended high-pass one-pole RC passive filter.
   * @param xData X-axis coordinates (frequencies from start to stop
   * separated by Y-step), frequencies are in Hz
   * @return complex values of transfer function
   */
  private Complex[] singleEndedPhase(final double[] xData) {
    final double res = singleEndedResistance();
    return FilterStage.integratorComplex(xData, nominalGain(), res);
  }

  /**
   * Computes Y-axis coordinates (absolute value of transfer function)
   * for differential high-pass one-pole RC passive filter.
   * @param xData X-axis coordinates (frequencies from start to stop
   * separated by Y-step), frequencies are in Hz
   * @return Y-axis coordinates (gain is absolute, not in dB)
   */
  private double[] differentialTransfer(final double[] xData) {
    final double zCalc = differentialResistance();
    // half of the capacitance
    final double capacitor = c1Value * 0.5;

    final int n = xData.length;
    final double[] yData = new double[n];
    for (int i = 0; i < n; i++){
      final double realFreq = xData[i] * (2.0 * Math.PI);
      // Computes |(1 + j*omega*tau)/(j*omega*C)| per frequency point.
      yData[i] =
        new Complex(1.0, zCalc * realFreq).divide(
          0, capacitor * realFreq).abs();
    }

    return yData;
  }

  /**
   * Computes Y-axis coordinates (absolute value of transfer function)
   * for single-ended high-pass one-pole RC passive filter.
   * @param xData X-axis coordinates (frequencies from start to stop
   * separated by Y-step), frequencies are in Hz
   * @return Y-axis coordinates (gain is absolute, not in dB)
   */
  private double[] singleEndedTransfer(final double[] xData) {
    final double zCalc = singleEndedResistance();

    final int n = xData.length;
    final double[] yData = new double[n];
    for (int i = 0; i < n; i++){
      final double realFreq = xData[i] * (2.0 * Math.PI);
      yData[i] =
        new Complex(1.0, zCalc * realFreq).divide(
          0, c1Value * realFreq).abs();
    }

    return yData;
  }

  /**
   * Creates several equally-spaced XY-points to approximate the curve of
   * differential high-pass filter.
   * @param fromX starting frequency
   * @param toX ending frequency
   * @param points number of points to compute
   * @return array of X-Y coordinates of points to display
   */
  private MutableValue[] differentialPoints(final double fromX,
    final double toX, final int points) {
    double res = differentialResistance();
    return FilterStage.expDecayPoints(fromX, toX, points, nominalGain(), res);
  }

  /**
   * Creates several equally-spaced XY-points to approximate the curve of
   * single-ended high-pass filter.
   * @param fromX starting frequency
   * @param toX ending frequency
   * @param points number of points to compute
   * @return array of X-Y coordinates of points to display
   */
  private MutableValue[] singleEndedPoints(final double fromX,
    final double toX, final int points) {
    double res = singleEndedResistance();
    return FilterStage.expDecayPoints(fromX, toX, points, nominalGain(), res);
  }

  @Override
  public final Sweep getCircuit() {
    // list of elements for the filter
    final ArrayList path = new ArrayList();

    // circuit
    switch (topology){
    case Differential:
      // The stamp drives nodes 1 and 3 against node 2 with factor 0.5, splitting the source
      // symmetrically across the two legs.
      path.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3)
        .setNode(2, 2));
      path.add(Resistor2.create(r1Value).setNode(0, 2).setNode(1, 4));
      path.add(Resistor2.create(r1Value).setNode(0, 3).setNode(1, 5));
      path.add(Resistor.ofResistance(rin).setNode(0, 6).setNode(1, 7));
      path.add(Capacitor.create(c1Value).setNode(0, 4).setNode(1, 6));
      path.add(Capacitor.create(c1Value).setNode(0, 5).setNode(1, 7));
      // Node 1 is the reference for both topologies.
      path.add(new Ground().setNode(0, 1));

      // measure differential output voltage
      path.add(new Voltmeter().setNode(0, 7).setNode(1, 6));
      break;
    default:
      path.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
      path.add(Resistor2.create(r1Value).setNode(0, 2).setNode(1, 3));
      // In the single-ended topology the load connects from the output node 4 to ground node 1.
      path.add(Resistor.ofResistance(rin).setNode(0, 1).setNode(1, 4));
      path.add(Capacitor.create(c1Value).setNode(0, 3).setNode(1, 4));
      path.add(new Ground().setNode(0, 1));

      // measure output voltage
      path.add(new Voltmeter().setNode(0, 1).setNode(1, 4));
    }

    // turn ArrayList to Circuit object
    return Simulation.Sweep.createGainSweep(path, getNominalValue());
  }

  @Override
  public final MutableValue[] getSamples(final int analysisType, final double fromX,
    final double toX, final int points) {
    switch (topology){
    case Differential:
      return differentialPoints(fromX, toX, points);
    default:
      return singleEndedPoints(fromX, toX, points);
    }
  }

  @Override
  public final double[] getMagnitudes(final int analysisType,
    final double[] xAxis) {
    switch (topology){
    case Differential:
      return differentialGain(xAxis);
    default:
      return singleEndedGain(xAxis);
    }
  }

  @Override
  public final double[] getPhases(final double[] xAxis) {
    switch (topology){
    case Differential:
      return differentialTransfer(xAxis);
    default:
      return singleEndedTransfer(xAxis);
    }
  }

  @Override
  public final Complex[] getComplexResponses(final int analysisType,
    final double[] frequencies) {
    switch (topology) {
    case Differential:
      return differentialPhase(frequencies);
    default:
      return singleEndedPhase(frequencies);
    }
  }

  @Override
  public final Component findProperty(final String name,
    final boolean schematic) {
    switch (name){
    case "R1":
      return new Component(this, name, 1,
        r1Nominal, r1Value);
    case "C1":
      return new Component(this, name, 4,
        c1Nominal, c1Value);
    // Rin is exposed only for the schematic view. Otherwise null is returned.
    case "Rin":
      if (schematic){
        return new Component(this, name, 1,
          rin, rin);
      }
      break;
    }
    return null;
  }

  @Override
  public final ArrayList listProperties(final boolean schematic) {
    final ArrayList list = new ArrayList();
    list.add(new Component(this, "R1", 1,
      r1Nominal, r1Value));
    list.add(new Component(this, "Rin", 1,
      rin, rin));
    list.add(new Component(this, "C1", 4,
      c1Nominal, c1Value));

    // pseudo-property gain
    list.add(new Component(this, "G",
      -49, gainLabel(nominalGain())));

    // pseudo-property cutoff frequency
    list.add(new Component(this, "F",
      -49, cutoffFreqLabel(computePeakQ())));

    return list;
  }

  @Override
  public final ArrayList listChildren(final boolean schematic) {
    switch (topology){
    case Differential:
      return differentialGraphics();
    default:
      return singleEndedGraphics();
    }
  }

  @Override
  final double nominalGain() {
    // Local copy, so doubling does not touch the stored R1 value.
    double r = r1Value;
    switch (topology){
    case Differential:
      // In the differential topology both input resistors are in series with the load, so the
      // divider uses 2*R1.
      r += r;
    }
    // This is a resistive divider Rin/(R_total + Rin). Example: R1 = 1300 ohm and Rin = 13 kohm
    // give 13000/14300, about 0.909, for single-ended.
    return rin / (r + rin);
  }

  @Override
  final double computePeakQ() {
    double r;
    switch (topology){
    case Differential:
      r = differentialResistance();
      break;
    default:
      r = singleEndedResistance();
    }
    // The cutoff frequency is 1/(2*pi*tau), not a Q factor. Example: tau = 1 ms gives about 159
    // Hz.
    return 1.0 / (2.0 * Math.PI * r);
  }

  @Override
  public final ArrayList listElements(final boolean schematic) {
    final ArrayList list = new ArrayList();
    final double gain = nominalGain();
    list.add(new StringPair(
      TheApp.loadString(R.string.SchGain),
      TheApp.formatString(R.string.SchGain2,
      UnitFormatter.formatScientific(gain),
      UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));

    list.add(new StringPair(
      TheApp.loadString(R.string.FltCutoffFreq),
      UnitFormatter.formatHertz(computePeakQ())));
    return list;
  }

  @Override
  public final void setValue(final String key, final double value)
    throws CalcException {
    switch (key){
    case "R1":
      // value of input resistor must not be negative
      if (value >= 0.0){
        r1Nominal = value;
        r1Value = value;
        break;
      }
      throw new CalcException(TheApp.formatString(
      R.string.SchExMustNotLessThan1,
      UnitFormatter.formatResistance(0.0)));
    default:
      // check for invalid value
      if (value <= 0.0){
        throw new CalcException(TheApp.formatString(
        R.string.SchExInvalidVal1, key));
      }

      switch (key){
      case "C1":
        // preferred capacitor C1
        c1Nominal = value;
        c1Value = value;
        break;
      case "Rin":
        // Changing Rin does not recompute R1 or C1. The caller must run computeAll or setSweep
        // afterwards.
        rin = value;
      }
    }
  }

  @Override
  public final void sweepAll(final double[] resRnd,
    final double[] capRnd, final double[] freqRnd) {
    // Only re-rounds the stored nominal values. Nothing is re-solved for the cutoff, so the
    // frequency may drift from freq.
    c1Value = ESeries.roundToNearest(c1Nominal, capRnd);
    r1Value = ESeries.roundToNearest(r1Nominal, resRnd);
  }

  @Override
  public final void computeAll(
    final double[] resRnd, final double[] capRnd, final double[] freqRnd) {
    switch (topology){
    case Differential:
      solveDifferential(resRnd, capRnd);
      break;
    default:
      solveSingleEnded(resRnd, capRnd);
    }
  }

  @Override
  public final void loadProperties(final ParamMap props)
    throws CalcException {
    // The cast assumes the "T" property holds a Topology constant, as registered in the
    // constructor.
    topology =
      (Topology) props.getRaw("T");
    freq = props.getDouble("Freq");
    rin = props.getDouble("Rin");
  }

  @Override
  public final void setSweep(final String nCapacitor,
    final double nCapacitance, final double[] resRnd,
    final double[] capRnd, final double[] freqRnd) throws CalcException {
    // Only negatives are rejected here. Zero for keys other than R1 is rejected later in the
    // topology setter.
    if (nCapacitance < 0.0){
      throw new CalcException(
        TheApp.formatString(R.string.SchExInvalidVal1, nCapacitor));
    }

    // compute the rest elements
    switch (topology){
    case Differential:
      setDifferentialValue(nCapacitor, nCapacitance, resRnd, capRnd);
      break;
    // No default branch: with a null topology the switch itself throws NullPointerException.
    case SingleEnded:
      setSingleEndedValue(nCapacitor, nCapacitance, resRnd, capRnd);
    }
  }
}
