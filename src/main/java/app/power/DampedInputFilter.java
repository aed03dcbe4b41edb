package app.power;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;
import math.GoldenSectionSearch;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Series;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Damped input filter with a parallel R-Ld damping branch:
 * (Att, F[kHz], Rload) &rarr; (C, L, Ld, R, [DCR, ESR]) &rarr; peak output impedance.
 */
final class DampedInputFilter extends CircuitElement implements GoldenSectionSearch.ComparisonTest, Series {

  private double attenuation = 0.0;
  private double switchingFrequency = 0.0;
  private double loadResistanceMax = 0.0;
  /** The capacitance. */
  private double capacitance = -1.0;
  /** The inductance. */
  private double inductance = -1.0;
  /** The inductance limit. */
  private double inductanceLimit = -1.0;
  private double esr = 0.0;
  private double dcr = 0.0;
  private double rMin = -1.0;
  private double capacitorUpper = -1.0;
  /** The inductor Ld. */
  private double dampingInductance = -1.0;
  private double inductorUpper = -1.0;
  private double dampingResistance = -1.0;
  /** Frequency of the output impedance peak. */
  private double peakFrequency = 0.0;

  DampedInputFilter(final int index) {
    super(PowerTopology.InputDampedFilterParallelRL, index);
    final AbstractMap ps = getPropertySet();
    ps.put("Att", new Message(3, R.string.PwrInAtt, "100", 1.1, 1E+4));
    ps.put("AttDbU", new Message(3, R.string.PwrInAttDb, "40", 0.0, 80.0));
    ps.put("F", new Message(3, R.string.PwrConvInFswK, "100", 1.0, 1E+4));
    ps.put("R", new Message(3, R.string.PwrInLoadMax, "12/1", 0.01, 1E+6));
  }

  /**
   * Searches the angular frequency range for the output impedance peak.
   *
   * @return the peak frequency in Hz
   */
  private double findPeakFrequency() {
    // The search bounds are angular frequencies in rad/s. The low end is half the L–C resonance
    // and the high end is twice the C–Ld resonance, so the peak is bracketed from both sides.
    final double omegaMin = 1.0 / (Math.sqrt(capacitorUpper * inductorUpper) * 2.0);
    final double omegaMax = 2.0 / Math.sqrt(capacitorUpper * dampingInductance);
    // The step of 2π rad/s is a 1 Hz resolution. test() ranks a point as better when its impedance
    // is larger, so this search homes in on the impedance peak.
    final double peak = GoldenSectionSearch.minimize(omegaMin, omegaMax, 6.283185307179586, this);
    // Converts rad/s back to Hz.
    return peak / 6.283185307179586;
  }

  /**
   * Compute att.
   *
   * @return the double
   */
  private double computeAttenuation() {
    double wF = switchingFrequency * 6.283185307179586;
    double rSq = esr * esr;
    double t = 1.0 / (wF * capacitorUpper);
    double tSq = t * t;
    double lSq = wF * inductorUpper;
    // Magnitude ratio at Fsw computed with the rounded L and C. The −2L/C term comes from
    // expanding |DCR + jωL + ESR − j/(ωC)|²; DCR enters only the numerator.
    return Math.sqrt((dcr * dcr + 2.0 * dcr * esr + rSq + tSq + lSq * lSq - inductorUpper * 2.0 / capacitorUpper) / (rSq + tSq));
  }

  /**
   * Schematic elements.
   *
   * @return the array list
   */
  static ArrayList schematicElements() {
    final ArrayList list = new ArrayList();
    list.add(new CompositeShape(75.0f, 225.0f, Shape.resistorHorizontal, "R", 0.0f, 20.0f, 0.0f, -35.0f));
    list.add(new CompositeShape(75.0f, 150.0f, Shape.resistorHorizontal, "DCR", 0.0f, 20.0f, 0.0f, -35.0f));
    list.add(new CompositeShape(300.0f, 125.0f, Shape.resistorVertical, "ESR", 20.0f, -20.0f, 20.0f, -40.0f));
    list.add(new CompositeShape(400.0f, 50.0f, Shape.resistorVertical, "Rload", 20.0f, -20.0f, 20.0f, -40.0f));
    list.add(new CompositeShape(175.0f, 225.0f, Shape.inductorHorizontal, "Ld", 0.0f, 20.0f, 40.0f, 20.0f));
    list.add(new CompositeShape(175.0f, 150.0f, Shape.inductorHorizontal, "L", 0.0f, 20.0f, 30.0f, 20.0f));
    list.add(new CompositeShape(300.0f, 25.0f, Shape.capacitorVertical, "C", 10.0f, 0.0f, 10.0f, -40.0f));
    list.add(new CompositeShape(300.0f, -25.0f, Shape.chassisGround));
    list.add(new CompositeShape(400.0f, -25.0f, Shape.chassisGround));
    list.add(new Line(new float[]{0.0f, 50.0f, 50.0f},
        new float[]{150.0f, 150.0f, 225.0f}));
    list.add(new Line(new float[]{300.0f, 300.0f, 400.0f, 400.0f},
        new float[]{225.0f, 150.0f, 150.0f, 75.0f}));
    list.add(new Junction(50.0f, 150.0f));
    list.add(new Junction(300.0f, 150.0f));
    list.add(new TextLabel("Fr", 25.0f, -100.0f));
    list.add(new TextLabel("Att", 25.0f, -125.0f));
    list.add(new TextLabel("Zo", 25.0f, -150.0f));
    return list;
  }

  /**
   * Attenuation text.
   *
   * @return the string
   */
  private String attenuationText() {
    double att = computeAttenuation();
    return TheApp.formatString(R.string.PwrSchAtt2,
        UnitFormatter.formatScientific(att),
        UnitFormatter.formatDb(UnitFormatter.voltageToDb(att)));
  }

  /**
   * Full impedance.
   *
   * @param freq the freq
   * @param z    the z
   * @return the complex[]
   */
  private Complex[] fullImpedanceCurve(final double[] freq, final Complex[] z) {
    final double l1 = inductorUpper;
    final double l2 = dampingInductance;

    final double rSeries = dcr + dampingResistance;
    final double a1 = capacitorUpper * esr * (l2 + l1);
    final double t1 = capacitorUpper * dcr * esr + capacitorUpper * dampingResistance * esr + l2 + l1;
    // Dividing by loadResistanceMax brings Rload into the full curve. Rload must be nonzero; the R
    // property's lower bound is 0.01 Ω.
    final double t0 = dcr + dampingResistance + (dampingResistance * dcr) / loadResistanceMax;

    final double b1 = capacitorUpper * (dcr * esr + dampingResistance * esr + dampingResistance * dcr) +
        l1 + l2 + (capacitorUpper * dampingResistance * dcr * esr + l2 * dcr + l1 * dampingResistance) / loadResistanceMax;

    final double b2 = capacitorUpper *
        (l2 * esr + l2 * dcr + l1 * esr + l1 * dampingResistance) +
        ((dcr * l2 * esr + dampingResistance * l1 * esr) * capacitorUpper + l1 * l2) / loadResistanceMax;
    final double a2 = capacitorUpper * l1 * l2 * (esr / loadResistanceMax + 1.0);

    for (int i = 0, n = freq.length; i < n; i++) {
      // freq is in Hz; curve coefficients expect rad/s.
      final double w = freq[i] * 6.283185307179586;
      final double w2 = w * w;
      final double nR = rSeries - a1 * w2;
      final double nI = t1 * w;
      final double dR = t0 - b2 * w2;
      final double dI = b1 * w - w2 * a2 * w;
      z[i] = new Complex(nR, nI).divide(dR, dI);
    }
    return z;
  }

  /**
   * Resonance frequency that gives the requested attenuation at the switching frequency.
   *
   * @return the double
   */
  private double computeCutoff() {
    // Resonance frequency f0 = Fsw / sqrt(Att − 1). For Att = 100 and Fsw = 100 kHz this gives 100
    // kHz / sqrt(99) ≈ 10.05 kHz. Att must stay above 1; at exactly 1 the result is infinite. The
    // Att property's lower bound of 1.1 keeps it clear of that.
    return switchingFrequency / Math.sqrt(attenuation - 1.0);
  }

  /**
   * Impedance at.
   *
   * @param f the angular frequency
   * @return the double
   */
  private double impedanceAt(final double f) {
    // |Z| of three branches in parallel: Rd + jωLd, DCR + jωL, and ESR − j/(ωC). The argument f is
    // angular (rad/s). At f = 0 the capacitor term divides by zero.
    return new Complex(dampingResistance, dampingInductance * f)
        .reciprocal().add(new Complex(dcr, inductorUpper * f).reciprocal())
        .add(new Complex(esr, -1.0 / (f * capacitorUpper)).reciprocal())
        .reciprocal().abs();
  }

  /**
   * Rl curve.
   *
   * @param f the f
   * @param z the z
   * @return the complex[]
   */
  private Complex[] rlCurve(final double[] f, final Complex[] z) {
    final double a1 = inductorUpper * dampingResistance;
    final double a2 = -(inductorUpper * dampingInductance);
    final double a3 = dampingInductance + inductorUpper;
    final double b1 = capacitorUpper * inductorUpper * dampingResistance;
    final double b2 = inductorUpper * capacitorUpper * dampingInductance;

    for (int i = 0, n = f.length; i < n; i++) {
      double w = f[i] * 6.283185307179586;
      double w2 = w * w;
      // Unloaded L ∥ (R + jωLd) branch combined with C, without ESR or DCR. It is shown as curve
      // 0.
      z[i] = new Complex(a2 * w2, a1 * w).divide(dampingResistance - b1 * w2, a3 * w - w2 * b2 * w);
    }
    return z;
  }

  /**
   * Damped curve.
   *
   * @param f the f
   * @param z the z
   * @return the complex[]
   */
  private Complex[] dampedCurve(final double[] f, final Complex[] z) {
    final double l1 = inductorUpper;
    final double l2 = dampingInductance;
    final double c = capacitorUpper;
    final double rL = dampingResistance;
    final double rESR = esr;
    final double dcrResistance = dcr;

    // Every coefficient divides by DCR + R, so both being zero yields NaN samples.
    final double a1 = (c * rESR * (dcrResistance + rL) + l2 + l1) / (dcrResistance + rL);
    final double a2 = c * rESR * (l2 + l1) / (dcrResistance + rL);
    final double b1 = (c * rESR * (dcrResistance + rL) + c * rL * dcrResistance + l2 + l1) / (dcrResistance + rL);
    final double b2 = ((rESR + dcrResistance) * l2 + (rESR + rL) * l1) * c / (dcrResistance + rL);
    final double b3 = c * l1 * l2 / (dcrResistance + rL);

    for (int i = 0, n = f.length; i < n; i++) {
      final double w = f[i] * 6.283185307179586;
      final double w2 = w * w;
      z[i] = new Complex(1 - a2 * w2, a1 * w).divide(1 - b2 * w2, b1 * w - w2 * b3 * w);
    }
    return z;
  }

  /**
   * Update load.
   *
   * @param resistorValues the resistor series
   */
  private void updateLoad(final double[] resistorValues) {
    final double k1 = dampingInductance / inductorUpper;
    // Damping resistor value, with k = Ld/L. For k = 0.1: (4k+3)(2k+1)·k/(8k+2) = 3.4·1.2·0.1/2.8
    // ≈ 0.146, so rMin ≈ 0.382·sqrt(L/C).
    rMin = Math.sqrt(inductorUpper * k1 * (4.0 * k1 + 3.0) * (k1 + k1 + 1.0) / (capacitorUpper * (k1 * 8.0 + 2.0)));
    // Rounded down to the series, so the chosen R never exceeds rMin.
    dampingResistance = ESeries.floorValue(rMin, resistorValues);
    // Recomputed here because R, Ld and L all enter the peak search. Every path that changes them
    // must end up here or at findPeakFrequency.
    peakFrequency = findPeakFrequency();
  }

  /**
   * Update inductors.
   *
   * @param resistorValues the resistor series
   * @param inductorValues the inductor series
   */
  private void updateInductors(final double[] resistorValues, final double[] inductorValues) {
    // L/6 is the largest Ld allowed. setSweep rejects any Ld above this value.
    inductanceLimit = inductorUpper / 6.0;
    // Ld starts at L/10, rounded down, which keeps it under the L/6 limit.
    dampingInductance = ESeries.floorValue(inductorUpper / 10.0, inductorValues);
    updateLoad(resistorValues);
  }

  /**
   * Gets the values.
   *
   * @param type the type
   * @return the values
   */
  @Override
  public final double[] getValues(final int type) {
    switch (type) {
      case 0:
        return new double[]{peakFrequency};
      default:
        return null;
    }
  }

  /**
   * Find property.
   *
   * @param name    the name
   * @param isFixed the is fixed
   * @return the property
   */
  @Override
  public final Component findProperty(final String name, final boolean isFixed) {
    Component p = null;
    switch (name) {
      case "L":
        p = new Component(this, name, 7, this.inductance, this.inductorUpper);
        break;
      case "Ld":
        p = new Component(this, name, 8, this.inductanceLimit, this.dampingInductance);
        break;
      case "C":
        p = new Component(this, name, 4, this.capacitance, this.capacitorUpper);
        break;
      case "DCR":
        p = new Component(this, name, 1, this.dcr, this.dcr);
        break;
      case "ESR":
        p = new Component(this, name, 1, this.esr, this.esr);
        break;
      case "R":
        // R is listed as a property only in fixed mode.
        if (isFixed) {
          p = new Component(this, name, 1, this.rMin, this.dampingResistance);
        }
        break;
      default:
        break;
    }
    return p;
  }

  /**
   * List properties.
   *
   * @param isChoose the is choose
   * @return the array list
   */
  @Override
  public final ArrayList listProperties(final boolean isChoose) {
    final ArrayList list = new ArrayList();
    list.add(new Component(this, "C", 5, capacitance, capacitorUpper));
    list.add(new Component(this, "L", 7, inductance, inductorUpper));
    list.add(new Component(this, "Ld", 8, inductanceLimit, dampingInductance));
    list.add(new Component(this, "DCR", 1, dcr, dcr));
    list.add(new Component(this, "ESR", 1, esr, esr));
    list.add(new Component(this, "R", 1, rMin, dampingResistance));
    list.add(new Component(this, "Rload", -49, UnitFormatter.formatResistance(loadResistanceMax)));
    list.add(new Component(this, "Fr", -49, TheApp.formatString(R.string.PwrSchFreq1, UnitFormatter.formatHertz(switchingFrequency))));
    list.add(new Component(this, "Att", -49, attenuationText()));
    // peakFrequency is in Hz; the impedance shown is |Z| evaluated at 2π times it.
    list.add(new Component(this, "Zo", -49, TheApp.formatString(R.string.PwrSchAbsZout2,
            UnitFormatter.formatResistance(impedanceAt(6.283185307179586 * peakFrequency)),
            UnitFormatter.formatHertz(peakFrequency))));
    return list;
  }

  /**
   * Gets the points.
   *
   * @return the points
   */
  @Override
  public final float[][] getPoints() {
    return new float[][]{new float[]{1, 1}, new float[]{1}, new float[]{1}};
  }

  /**
   * List elements.
   *
   * @param isChoose the is choose
   * @return the array list
   */
  @Override
  public final ArrayList listElements(final boolean isChoose) {
    ArrayList list = new ArrayList(2);
    double att = computeAttenuation();
    list.add(new StringPair(TheApp.loadString(R.string.PwrAtt),
        String.format("%1$s (%2$s) @ %3$s",
            UnitFormatter.formatScientific(att),
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(att)),
            UnitFormatter.formatHertz(switchingFrequency))));
    list.add(new StringPair(TheApp.loadString(R.string.PwrMaxAbsZout),
        String.format("%1$s @ %2$s",
            UnitFormatter.formatResistance(impedanceAt(6.283185307179586 * peakFrequency)),
            UnitFormatter.formatHertz(peakFrequency))));

    return list;
  }

  /**
   * List children.
   *
   * @param isChoose the is choose
   * @return the array list
   */
  @Override
  public final ArrayList listChildren(final boolean isChoose) {
    return schematicElements();
  }

  /**
   * Gets the scale.
   *
   * @return the scale
   */
  @Override
  public final double getScale() {
    // Scale is the peak frequency in Hz.
    return peakFrequency;
  }

  /**
   * Gets the names.
   *
   * @return the names
   */
  @Override
  public final String[] getNames() {
    return new String[]{
        TheApp.loadString(R.string.PwrZout),
        TheApp.loadString(R.string.PwrUnload),
        TheApp.loadString(R.string.PwrLoad)
    };
  }

  /**
   * Gets the count.
   *
   * @return the count
   */
  @Override
  public final int getCount() {
    return 3;
  }

  /**
   * Compute all.
   *
   * @param resistorValues the resistor series
   * @param capacitorValues the capacitor series
   * @param inductorValues the inductor series
   */
  @Override
  public final void computeAll(final double[] resistorValues, final double[] capacitorValues, final double[] inductorValues) {
    double f0 = computeCutoff();
    // aN acts as the design impedance sqrt(L/C): the two lines below give L/C = aN² and L·C =
    // 1/ω0². For Rload = 12 Ω the divisor is sqrt(10·0.24) ≈ 1.549, so aN ≈ 7.75 Ω.
    double aN = loadResistanceMax / (Math.pow(10.0, 0.5) * Math.sqrt(0.24000000000000002));
    double l1 = aN / (6.283185307179586 * f0);
    double c = 1.0 / (aN * (6.283185307179586 * f0));
    // capacitance and inductance hold the exact design values. capacitorUpper and inductorUpper
    // hold the series values, rounded up, that all calculations use.
    capacitance = c;
    inductance = l1;
    inductorUpper = ESeries.ceilingValue(l1, inductorValues);
    capacitorUpper = ESeries.ceilingValue(c, capacitorValues);
    updateInductors(resistorValues, inductorValues);
  }

  /**
   * Sets the value.
   *
   * @param name  the name
   * @param value the value
   * @throws CalcException the calc exception
   */
  @Override
  public final void setValue(final String name, final double value) throws CalcException {
    // Negative values are rejected for every name. ESR and DCR accept zero; all other names must
    // be strictly positive.
    if (value < 0.0) {
      throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
    } else {
      switch (name) {
        default:
          if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
          } else {
            switch (name) {
              case "C":
                capacitance = value;
                capacitorUpper = value;
                break;
              case "L":
                inductance = value;
                inductorUpper = value;
                // Keeps L at least 6·Ld by pulling Ld down to L/6 when the new L is too small.
                if (value < dampingInductance * 6.0) {
                  dampingInductance = value / 6.0;
                  inductanceLimit = dampingInductance;
                }
                break;
              case "R":
                rMin = value;
                dampingResistance = value;
                break;
              case "Ld":
                dampingInductance = value;
                inductanceLimit = value;
                // Mirror of the L case: a larger Ld raises L to 6·Ld so the ratio holds.
                if (value > inductorUpper / 6.0) {
                  inductorUpper = value * 6.0;
                  inductance = inductorUpper;
                }
                break;
              default:
                // Unknown names return before findPeakFrequency, leaving the state untouched.
                return;
            }
          }
          break;
        case "ESR":
          esr = value;
          break;
        case "DCR":
          dcr = value;
          break;
      }

      // Only the peak frequency is refreshed. R is not re-derived, so a value set by the user
      // survives.
      this.peakFrequency = findPeakFrequency();
    }
  }

  /**
   * Sets the sweep.
   *
   * @param name     the name
   * @param v        the v
   * @param resistorValues the resistor series
   * @param capacitorValues the capacitor series
   * @param inductorValues the inductor series
   * @throws CalcException the calc exception
   */
  @Override
  public final void setSweep(final String name, final double v, final double[] resistorValues,
      final double[] capacitorValues, final double[] inductorValues)
      throws CalcException {
    if (v < 0.0) {
      throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
    } else {
      switch (name) {
        default:
          if (v <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
          } else {
            // Sweeping C or L solves the other from ω0 = 2π·f0, so the resonance stays at
            // computeCutoff's frequency.
            double wF = computeCutoff() * 6.283185307179586;
            switch (name) {
              case "C":
                capacitance = v;
                capacitorUpper = v;
                inductance = 1.0 / (wF * wF * v);
                inductorUpper = ESeries.ceilingValue(inductance, inductorValues);
                break;
              case "L":
                inductance = v;
                inductorUpper = v;
                capacitance = 1.0 / (wF * wF * v);
                capacitorUpper = ESeries.ceilingValue(capacitance, capacitorValues);
                break;
              case "Ld":
                if (v > inductanceLimit) {
                  throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                      UnitFormatter.formatHenry(inductanceLimit)));
                }
                dampingInductance = v;
                // updateLoad already recomputes the peak frequency, hence the early return.
                updateLoad(resistorValues);
                return;
              default:
                return;
            }

            // After C or L changes, Ld and R are re-derived from scratch. This discards any
            // earlier Ld or R.
            updateInductors(resistorValues, inductorValues);
            return;
          }
        case "ESR":
          esr = v;
          break;
        case "DCR":
          // DCR must stay below the maximum load resistance.
          if (v >= loadResistanceMax) {
            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                UnitFormatter.formatResistance(loadResistanceMax)));
          }
          dcr = v;
          break;
      }

      peakFrequency = findPeakFrequency();
    }
  }

  /**
   * Gets the labels.
   *
   * @param type the type
   * @return the labels
   */
  @Override
  public final String[] getLabels(final int type) {
    switch (type) {
      case 0:
        return new String[]{UnitFormatter.formatResistance(impedanceAt(peakFrequency * 6.283185307179586))};
      default:
        return null;
    }
  }

  /**
   * Sweep all.
   *
   * @param resistorValues the resistor series
   * @param capacitorValues the capacitor series
   * @param inductorValues the inductor series
   */
  @Override
  public final void sweepAll(final double[] resistorValues, final double[] capacitorValues, final double[] inductorValues) {
    // Re-rounds the ideal C and L to the given series. capacitance and inductance keep the
    // unrounded design values.
    capacitorUpper = ESeries.ceilingValue(capacitance, capacitorValues);
    inductorUpper = ESeries.ceilingValue(inductance, inductorValues);
    updateInductors(resistorValues, inductorValues);
  }

  /**
   * Load properties.
   *
   * @param ps the ps
   * @throws CalcException the calc exception
   */
  @Override
  public final void loadProperties(final ParamMap ps) throws CalcException {
    this.attenuation = ps.getDouble("Att");
    // The property is entered in kHz; everything else works in Hz.
    this.switchingFrequency = ps.getDouble("F") * 1000.0;
    this.loadResistanceMax = ps.getDouble("R");
  }

  /**
   * Map values.
   *
   * @param name  the name
   * @param value the value
   * @return the map
   */
  @Override
  public final Map mapValues(final Object name, final Object value) {
    // Keeps Att and its dB form in step. Any other name returns null.
    Map results = null;
    if (name.equals("Att")) {
      results = new HashMap();

      try {
        final double t = UnitFormatter.parseValue(value.toString());
        // Ratio must be positive for the logarithm. An unparsable or non-positive value clears the
        // dB field.
        if (t > 0.0) {
          results.put("AttDbU", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(t)));
          return results;
        }
      } catch (NumberFormatException e) {
        // not a number: the linked field is cleared below
      }

      results.put("AttDbU", "");
    } else if (name.equals("AttDbU")) {
      results = new HashMap();

      try {
        final double t = UnitFormatter.parseValue(value.toString());
        // Zero dB (ratio 1) is accepted here. A negative or unparsable value clears Att.
        if (t >= 0.0) {
          results.put("Att", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(t)));
          return results;
        }
      } catch (final NumberFormatException e) {
        // not a number: the linked field is cleared below
      }

      results.put("Att", "");
    }

    return results;
  }

  /**
   * Checks if is visible.
   *
   * @param id the id
   * @return true, if is visible
   */
  @Override
  public final boolean isVisible(final int id) {
    // Hides curve 0, the unloaded curve, by default.
    return id != 0;
  }

  /**
   * Gets the samples.
   *
   * @param id    the id
   * @param freq  the freq
   * @param shape the shape
   * @return the samples
   */
  @Override
  public final Complex[] getSamples(final int id, final double[] freq, final Complex[] shape) {
    switch (id) {
      case 0:
        return rlCurve(freq, shape);
      case 1:
        return dampedCurve(freq, shape);
      case 2:
        return fullImpedanceCurve(freq, shape);
      default:
        return null;
    }
  }

  /**
   * Test.
   *
   * @param f1 the f 1
   * @param f2 the f 2
   * @return true, if successful
   */
  @Override
  public final boolean test(final double f1, final double f2) {
    // true when f1 (rad/s) has the higher impedance, which makes the search find a maximum.
    return impedanceAt(f1) > impedanceAt(f2);
  }
}
