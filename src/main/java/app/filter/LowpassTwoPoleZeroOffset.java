/*
 * Designs and analyses a two-pole op-amp lowpass stage made of R1, R2, C1, C2 and an optional load
 * RL that forms a divider with R1. loadProperties reads Q, frequency and load first; then
 * computeAll picks values, setSweep re-solves the remaining parts after the user fixes one, and
 * setValue stores plain overrides. Each part keeps an ideal value (the *Low fields) and a rounded
 * or user-set value; sweepAll rounds ideal values to the preferred series. All responses and
 * reports come from productRC and timeConstantSum, which replace R1 by R1 in parallel with RL when
 * rLoad is positive.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import java.util.AbstractMap;
import java.util.ArrayList;

final class LowpassTwoPoleZeroOffset extends FilterStage implements Simulation {
  private static final double TWO_PI = 2 * Math.PI;

  /**
   * Registers the inputs that loadProperties reads later. Z has an empty default, and
   * loadProperties reads it with -1.0 as the alternative, meaning no load.
   */
  LowpassTwoPoleZeroOffset(final int fractionMs) {
    super(FilterType2.LowpassTwoPoleZeroOffset, fractionMs);
    final AbstractMap properties = getPropertySet();
    properties.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1E09));
    properties.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50.0));
    properties.put("Z", new Message(3, R.string.FltInLoad, "", 1.0, 1E06));
  }

  /**
   * A value of -1 marks a part not yet computed. Any rLoad of zero or below means no load in every
   * formula, and centerFreq and qFactor stay 0 until loadProperties runs.
   */
  private double r1 = -1, r1Low = -1, c1 = -1, c1Low = -1,
      r2 = -1, r2Low = -1, c2 = -1, c2Low = -1,
      centerFreq = 0, qFactor = 0, rLoad = -1;

  /**
   * Builds a new shape list on each call. The labels G, F, Q and F3 use the same names as the
   * Components that listProperties emits for gain, frequency, Q and the -3 dB frequency.
   */
  static ArrayList createSchematic() {
    final ArrayList shapes = new ArrayList();
    shapes.add(new CompositeShape(200, 50, Shape.opAmp, "U1", 50, -100, 50, -120));
    shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", -25, 20, 10, 20));
    shapes.add(new CompositeShape(225, 75, Shape.resistorHorizontal, "R2", -20, 20, 20, 20));
    shapes.add(new CompositeShape(425, 75, Shape.resistorVertical, "RL", 20, -20, 20, -40));
    shapes.add(new CompositeShape(150, 125, Shape.capacitorVertical, "C1", 10, 35, 45, 35));
    shapes.add(new CompositeShape(350, 125, Shape.capacitorVertical, "C2", -35, 35, 0, 35));
    shapes.add(new CompositeShape(150, -25, Shape.ground));
    shapes.add(new CompositeShape(425, 0, Shape.ground));
    shapes.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
    shapes.add(new Line(new float[] {150, 425, 425}, new float[] {150, 150, 100}));
    shapes.add(new Line(new float[] {150, 150, 200}, new float[] {25, 75, 75}));
    shapes.add(new Line(new float[] {300, 350, 350}, new float[] {75, 75, 0}));
    shapes.add(new Junction(150, 75));
    shapes.add(new Junction(150, 150));
    shapes.add(new Junction(350, 75));
    shapes.add(new Junction(350, 150));
    shapes.add(new TextLabel("G", 75, -125));
    shapes.add(new TextLabel("F", 75, -150));
    shapes.add(new TextLabel("Q", 75, -175));
    shapes.add(new TextLabel("F3", 75, -200));
    return shapes;
  }

  /**
   * @return the Q of the filter.
   */
  private double computeQ() {
    // Unloaded example: R1=1k, R2=2k and C1=C2=C give sqrt(2e6·C²)=1414C over 1k·2C=2000C, so
    // Q=0.707.
    return Math.sqrt(productRC()) / timeConstantSum();
  }

  /**
   * With a load, R1 is replaced by R1·RL/(R1+RL); for R1=RL=1k that is 500 ohms.
   */
  private double timeConstantSum() {
    if (rLoad <= 0)
      return r1 * (c1 + c2);
    else
      return r1 * rLoad * (c1 + c2) / (r1 + rLoad);
  }

  /**
   * @return the R1*R2*C1*C2 product, scaled by the load divider when a load is given.
   */
  private double productRC() {
    // This matches the R1 in parallel with RL substitution in timeConstantSum, so Q and frequency
    // use the same effective resistance.
    if (rLoad <= 0)
      return r1 * r2 * c1 * c2;
    else
      return r2 * r1 * rLoad * c1 * c2 / (r1 + rLoad);
  }

  /**
   * @return the gain set by the divider of R1 and the load; unity without a load.
   */
  @Override
  final double nominalGain() {
    if (rLoad <= 0)
      return 1;
    // Example: R1=1k and RL=3k give 3000/4000=0.75.
    return rLoad / (r1 + rLoad);
  }

  /**
   * @return the R2/R1 ratio used for the gain-bandwidth estimate.
   */
  private double dcGain() {
    return r2 / r1;
  }

  @Override
  final double computePeakQ() {
    // The result is a frequency in hertz, used as f0 elsewhere. Example: R1=1k, R2=2k and C=100nF
    // give a product of 2e-8, a square root of 1.414e-4, and 1125 Hz.
    return 1 / (TWO_PI * Math.sqrt(productRC()));
  }

  @Override
  final public ArrayList listChildren(final boolean forPdf) {
    // forPdf has no effect, and a new list is returned each time.
    return createSchematic();
  }

  private double gainBandwidth() {
    // percentOf gets the R2/R1 ratio, the frequency from computePeakQ and the Q. The same figure
    // sets the op-amp model in getCircuit and the minimum GBW reported for U1.
    return percentOf(dcGain(), computePeakQ(), computeQ());
  }

  @Override
  public final Sweep getCircuit() {
    // setNode(i, n) attaches terminal i to node n. Node 1 is ground, the source drives node 2, R1
    // runs from node 2 to node 3, RL from node 3 to ground, and the voltmeter reads node 3.
    final ArrayList stamps = new ArrayList();
    stamps.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
    stamps.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 3));
    stamps.add(Resistor2.create(r2).setNode(0, 4).setNode(1, 5));
    stamps.add(Resistor.ofResistance(rLoad).setNode(0, 1).setNode(1, 3));
    stamps.add(Capacitor.create(c1).setNode(0, 3).setNode(1, 4));
    stamps.add(Capacitor.create(c2).setNode(0, 3).setNode(1, 5));
    // The gain-bandwidth is taken from the current part values, so the circuit must be built after
    // they are set.
    stamps.add(new OpAmp(gainBandwidth()).setNode(2, 5).setNode(1, 1).setNode(0, 4));
    stamps.add(new Ground().setNode(0, 1));
    stamps.add(new Voltmeter().setNode(0, 1).setNode(1, 3));
    return Sweep.createGainSweep(stamps, getNominalValue());
  }

  @Override
  public final void computeAll(final double[] r, final double[] c, final double[] l) {
    // With both series arrays given, R1 steps through series values from 1000 ohms up. For each R1
    // the ideal equal capacitors C=1/(2QωR1) and R2=4Q²R1 are computed, and the R1 with the
    // smallest summed relative rounding error of R2 and C is kept. Example: Q=0.7071 and
    // centerFreq=1000 give C=112.5nF and R2=2k for R1=1k.
    final double omega = TWO_PI * centerFreq;
    if (r != null && c != null) {
      final double c2q = 2 * qFactor * omega, r2q = 4 * qFactor * qFactor,
          r1Start = 1000;
      double bestError = Double.MAX_VALUE;
      final ESeries.ValueIterator sweep = ESeries.ceilingIterator(r1Start, r);
      // A do-while loop, so the first series value is evaluated even when the iterator has nothing
      // after it.
      do {
        // This local shadows the field, so the best candidate is stored through this.
        final double r1 = sweep.current();
        double c1 = 1 / (c2q * r1), r2 = r2q * r1;
        // k equals R1 divided by the parallel resistance of R1 and RL. Example: R1=RL=1k gives
        // k=2, so C doubles to 225nF and R2 halves to 1k.
        if (rLoad > 0) {
          final double k = (rLoad + r1) / rLoad;
          c1 *= k;
          r2 /= k;
        }
        final double r2c = ESeries.roundToNearest(r2, r),
            c1c = ESeries.roundToNearest(c1, c),
            error = Math.abs(r2c / r2 - 1) + Math.abs(c1c / c1 - 1);
        if (error < bestError) {
          bestError = error;
          this.r1Low = this.r1 = r1;
          this.r2Low = r2;
          this.r2 = r2c;
          this.c1Low = this.c2Low = c1;
          this.c1 = this.c2 = c1c;
        }
      } while (sweep.hasNext());
    } else {
      // Without both arrays, R1 is fixed at 1000 ohms and the same ideal formulas apply; sweepAll
      // then rounds using whatever arrays were passed.
      r1Low = 1000;
      if (rLoad <= 0) {
        c1Low = c2Low = 1 / (omega * 2 * qFactor * r1Low);
        r2Low = 4 * qFactor * qFactor * r1Low;
      } else {
        c1Low = c2Low = (rLoad + r1Low) / (2 * qFactor * omega * r1Low * rLoad);
        r2Low = 4 * qFactor * qFactor * r1Low * rLoad / (rLoad + r1Low);
      }
      sweepAll(r, c, l);
    }
  }

  @Override
  public final void setValue(final String componentName, final double value) throws CalcException {
    switch (componentName) {
      case "RL":
        // RL only rejects exactly zero, so a negative load is stored and treated as no load
        // everywhere else.
        if (value == 0)
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, componentName, UnitFormatter.formatResistance(value)));
        rLoad = value;
        break;
      case "R1":
        if (value <= 0)
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, componentName));
        r1Low = r1 = value;
        break;
      case "R2":
        if (value <= 0)
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, componentName));
        r2Low = r2 = value;
        break;
      case "C1":
        if (value <= 0)
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, componentName));
        c1Low = c1 = value;
        break;
      case "C2":
        if (value <= 0)
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, componentName));
        c2Low = c2 = value;
        break;
      default:
        // Unknown names are validated but change no state.
        if (value <= 0)
          throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, componentName));
        break;
    }
  }

  @Override
  public final void setSweep(final String componentName, final double value, final double[] r, final double[] c, final double[] l) throws CalcException {
    // Each case keeps Q, centerFreq and the other fixed parts, and re-solves only the dependent
    // parts. A name not listed in the switch is validated and then ignored.
    if (value <= 0)
      throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, componentName));
    final double omega = TWO_PI * centerFreq;
    switch (componentName) {
      case "R1":
        r1Low = value;
        r1 = value;
        // This uses the same equal-capacitor design as computeAll, but with the user's R1.
        if (rLoad <= 0) {
          c1Low = c2Low = 1 / (2 * qFactor * r1 * omega);
          r2Low = 4 * qFactor * qFactor * r1;
        } else {
          c1Low = c2Low = (rLoad + r1) / (2 * qFactor * omega * r1 * rLoad);
          r2Low = 4 * qFactor * qFactor * r1 * rLoad / (rLoad + r1);
        }
        c1 = c2 = ESeries.roundToNearest(c1Low, c);
        r2 = ESeries.roundToNearest(r2Low, r);
        break;
      case "C1":
        // Q and frequency fix C1+C2 at 1/(QωR1), so C1 must stay below that sum. Example: R1=1k,
        // Q=0.7071 and ω=6283 give a maximum of 225.1nF; choosing C1=100nF yields C2=125.1nF and
        // R2 of about 2025 ohms.
        if (rLoad <= 0) {
          final double wR = r1 * qFactor * omega;
          final double max = 1 / wR;
          if (value * wR >= 1)
            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatFarad(max)));
          c1Low = c1 = value;
          c2Low = (1 - c1 * wR) / wR;
          r2Low = qFactor / (value * omega * (1 - c1 * wR));
        } else {
          // This is the loaded form of the same solution, with R1 replaced by R1·RL/(R1+RL); the
          // bound becomes (RL+R1)/den.
          final double den = r1 * rLoad * qFactor * omega;
          final double max = (rLoad + r1) / den;
          if (value * den >= rLoad + r1)
            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatFarad(max)));
          c1Low = c1 = value;
          c2Low = (rLoad + r1 - c1 * den) / (r1 * rLoad * qFactor * omega);
          r2Low = (rLoad + r1) * qFactor / ((rLoad + r1 - value * den) * value * omega);
        }
        c2 = ESeries.roundToNearest(c2Low, c);
        r2 = ESeries.roundToNearest(r2Low, r);
        break;
      case "C2":
        // This mirrors the C1 case with the roles of C1 and C2 swapped.
        if (rLoad <= 0) {
          final double wR = r1 * qFactor * omega;
          final double max = 1 / wR;
          if (value * wR >= 1)
            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatFarad(max)));
          c2Low = c2 = value;
          c1Low = (1 - c2 * wR) / wR;
          r2Low = qFactor / (value * omega * (1 - c2 * wR));
        } else {
          final double den = r1 * rLoad * qFactor * omega;
          final double max = (rLoad + r1) / den;
          if (value * den >= rLoad + r1)
            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatFarad(max)));
          c2Low = c2 = value;
          c1Low = (rLoad + r1 - c2 * den) / (r1 * rLoad * qFactor * omega);
          r2Low = (rLoad + r1) * qFactor / ((rLoad + r1 - value * den) * value * omega);
        }
        c1 = ESeries.roundToNearest(c1Low, c);
        r2 = ESeries.roundToNearest(r2Low, r);
        break;
      case "R2":
        // R2 must be at least 4Q²R1. The quadratic's larger root goes to C1 and the smaller to C2,
        // and both meet at 1/(2QωR1) when R2 is at that minimum. Example: R2=2k, R1=1k and
        // Q=0.7071 give C1=C2=112.5nF.
        if (rLoad <= 0) {
          final double aq = 4 * qFactor * qFactor;
          final double r2Min = aq * r1;
          if (value < r2Min)
            throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(r2Min)));
          r2Low = r2 = value;
          final double top = Math.sqrt((r2 - r2Min) * r2);
          final double r2qB1pi = qFactor * 2 * r1 * r2 * omega;
          c1Low = (r2 + top) / r2qB1pi;
          c2Low = (r2 - top) / r2qB1pi;
        } else {
          final double aq = r1 + rLoad,
              r2Min = r1 * 4 * rLoad * qFactor * qFactor;
          if (value * aq < r2Min)
            throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(r2Min / aq)));
          r2Low = r2 = value;
          final double r2qB = r2 * aq;
          final double top = Math.sqrt(r2qB * (r2qB - r2Min));
          final double r2qB1pi = 2 * r1 * r2 * rLoad * qFactor * omega;
          c1Low = (r2qB + top) / r2qB1pi;
          c2Low = (r2qB - top) / r2qB1pi;
        }
        c1 = ESeries.roundToNearest(c1Low, c);
        c2 = ESeries.roundToNearest(c2Low, c);
        break;
    }
  }

  @Override
  public final void sweepAll(final double[] r, final double[] c, final double[] l) {
    // All four rounded values are replaced from their ideal counterparts, including any value set
    // earlier.
    c1 = ESeries.roundToNearest(c1Low, c);
    c2 = ESeries.roundToNearest(c2Low, c);
    r1 = ESeries.roundToNearest(r1Low, r);
    r2 = ESeries.roundToNearest(r2Low, r);
  }

  @Override
  public final void loadProperties(final ParamMap results) throws CalcException {
    // Q must be read before the frequency because the scaling factor depends on it. This must run
    // before computeAll and setSweep, which divide by qFactor and by a ω derived from centerFreq.
    qFactor = results.getDouble("Q");
    final double centerFrequencyText = results.getDouble("Freq");
    // centerFreq is the entered Freq multiplied by EllipticCoefficients.squareRootRatio(qFactor),
    // so it can differ from the entered value; every design formula uses centerFreq.
    centerFreq = centerFrequencyText * EllipticCoefficients.squareRootRatio(qFactor);
    rLoad = results.getDoubleOr("Z", -1.0);
  }

  @Override
  public final Component findProperty(final String name, final boolean fullNamesNeeded) {
    switch (name) {
      case "U1":
        return new Component(this, name, 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
      case "RL":
        // The load is returned only when full names are requested; names not matched here give
        // null.
        return (fullNamesNeeded) ? new Component(this, name, 1, rLoad, rLoad) : null;
      case "R1":
        return new Component(this, name, 1, r1Low, r1);
      case "R2":
        return new Component(this, name, 1, r2Low, r2);
      case "C1":
        return new Component(this, name, 4, c1Low, c1);
      case "C2":
        return new Component(this, name, 4, c2Low, c2);
    }
    return null;
  }

  @Override
  public final ArrayList listProperties(final boolean fullNamesNeeded) {
    final ArrayList properties = new ArrayList();
    properties.add(new Component(this, "C1", 4, c1Low, c1));
    properties.add(new Component(this, "C2", 4, c2Low, c2));
    properties.add(new Component(this, "R1", 1, r1Low, r1));
    properties.add(new Component(this, "R2", 1, r2Low, r2));
    // Unlike findProperty, RL is always listed here regardless of fullNamesNeeded.
    properties.add(new Component(this, "RL", 1, rLoad, rLoad));
    // peakF is the frequency in hertz from computePeakQ, and peakQ is the Q.
    final double gain = nominalGain(), peakF = computePeakQ(), peakQ = computeQ();
    properties.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(percentOf(dcGain(), peakF, peakQ))));
    properties.add(new Component(this, "G", -49, gainLabel(gain)));
    properties.add(new Component(this, "F", -49, cutoffFreqLabel(peakF)));
    properties.add(new Component(this, "Q", -49, qLabel(peakQ)));
    properties.add(new Component(this, "F3", -49, highFreq3dBLabel(peakF, peakQ)));
    return properties;
  }

  @Override
  final public ArrayList listElements(final boolean forPdf) {
    final ArrayList props = new ArrayList();
    final double gain = nominalGain(), f0 = computePeakQ(), Q = computeQ();
    props.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
    props.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), UnitFormatter.formatHertz(f0)));
    final double f3 = q3dBFactor(Q) * f0;
    props.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(f3)));
    props.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(Q)));
    // Overshoot rows appear only for Q above 0.5. The beta, gain-beta and peak-frequency rows need
    // Q above INV_SQRT2 as well.
    if (Q > 0.5) {
      if (Q > INV_SQRT2) {
        final double fw = dampedFreqScale(Q);
        props.add(new StringPair(TheApp.loadString(R.string.FltBeta), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(fw), UnitFormatter.formatDb(UnitFormatter.voltageToDb(fw)))));
        final double fwS = fw * gain;
        props.add(new StringPair(TheApp.loadString(R.string.FltGainBeta), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(fwS), UnitFormatter.formatDb(UnitFormatter.voltageToDb(fwS)))));
        props.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq), UnitFormatter.formatHertz(resonantFreqRatio(Q) * f0)));
      }
      props.add(new StringPair(TheApp.loadString(R.string.FltOvershoot), UnitFormatter.formatPercentPlain(percentOvershoot(Q))));
    }
    props.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(percentOf(dcGain(), f0, Q))));
    return props;
  }

  @Override
  final public double[] getMagnitudes(final int sampleCount, final double[] freqs) {
    final double tc = timeConstantSum(), product = productRC();
    return resonantMagnitude(freqs, product, tc);
  }

  @Override
  final public Complex[] getComplexResponses(final int sampleCount, final double[] freqs) {
    final double gain = nominalGain(), tc = timeConstantSum(), product = productRC();
    return lowPassNyquist(freqs, gain, product, tc);
  }

  @Override
  final public double[] getPhases(final double[] freqs) {
    final double tc = timeConstantSum(), product = productRC();
    // without a load the constant term of the divisor stays zero
    double a0 = 0;
    final double b0, b1;
    // With a load, b0 and b1 are scaled by RL/(R1+RL) and a0 becomes 1/(R1+RL).
    if (rLoad > 0) {
      a0 = 1 / (r1 + rLoad);
      b0 = (c1 + c2) * rLoad * a0;
      b1 = r2 * rLoad * c1 * c2 * a0;
    } else {
      b0 = c1 + c2;
      b1 = c2 * (r2 * c1);
    }
    final int count = freqs.length;
    final double[] phases = new double[count];
    for (int i = 0; i < count; ++i) {
      final double w = TWO_PI * freqs[i], w2 = w * w;
      // The numerator uses the same product and time-constant sum as the magnitude and complex
      // responses.
      final Complex n = new Complex(1 - product * w2, tc * w);
      phases[i] = n.divide(a0 - w2 * b1, b0 * w).abs();
    }
    return phases;
  }

  @Override
  final public float[][] getPoints() {
    // Returns a new fixed three-by-one array of ones on each call.
    return new float[][] {{1}, {1}, {1}};
  }

  @Override
  final public MutableValue[] getSamples(final int sampleCount, final double rangeStart, final double rangeEnd, final int outputSamplesHint) {
    // The nominal gain is negated before being passed to dampedRisePoints.
    final double gain = -nominalGain();
    final double tc = timeConstantSum(), product = productRC();
    return dampedRisePoints(rangeStart, rangeEnd, outputSamplesHint, gain, product, tc);
  }
}
