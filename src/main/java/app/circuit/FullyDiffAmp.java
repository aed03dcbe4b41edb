/*
 * Models a fully differential amplifier with a pair of input resistors R1, a pair of feedback
 * resistors R2 and an optional resistor Rt across the inputs. loadProperties reads the target
 * gain, input resistance and frequency, and computeAll then picks resistor values. simulate,
 * setValue and setSweep let those values be changed afterwards, and sweepAll rounds the chosen
 * values to a series. Each resistor keeps an ideal "Set" value and an "Eff" value that the gain,
 * input-resistance and noise formulas use. Labels in listChildren are keyed by the same names that
 * listProperties and findProperty report, and getCircuit turns the effective values into a netlist
 * for a frequency sweep.
 */
package app.circuit;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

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

import app.stamp.Ground;
import app.stamp.OpAmpStamp;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Fully differential amplifier.
final class FullyDiffAmp extends CircuitElement
    implements Solver, Simulation {
  /**
   * A value of -1 means "not chosen yet" or, for Rt, "no resistor": every Rt formula checks rtEff
   * > 0 and otherwise treats Rt as absent.
   */
  private double r1Set = -1, r2Set = -1, rtSet = -1;
  private double r1Eff = -1, r2Eff = -1, rtEff = -1;
  /**
   * Target gain from the "Gain" property; it drives R2 = gain * R1 when values are derived, and it
   * feeds gbw().
   */
  private double gainSet = 0;
  /**
   * Target differential input resistance; 0 means no target, and then Rt is never computed.
   */
  private double rinSet = 0;
  private double freqSet = 100000;
  /**
   * Input voltage shown as Vi; Vo is derived from it rather than stored.
   */
  private double vi = 1.0;

  // Noise parameters
  private double vnNoise = 5e-9;
  /**
   * Input current noise density, paired with vnNoise for the noise totals and for
   * noiseResistance().
   */
  private double inNoise = 1e-12;
  /**
   * Band over which output noise is integrated; fmin must stay below fmax because both noise
   * formulas divide by fmax - fmin.
   */
  private double fmin = 100.0, fmax = 100000.0;
  /**
   * Corner frequencies of the voltage and current noise, used to raise the flat densities for
   * their 1/f part.
   */
  private double vnFNoise = 200.0, inFNoise = 100.0;
  /**
   * Temperature in degrees Celsius; setValue rejects anything at or below -273.15.
   */
  private double temp = 25;

  /**
   * Registers the four user inputs with their default text and allowed range; mapValues keeps Gain
   * and GainDb consistent while they are edited.
   */
  FullyDiffAmp(int id) {
    super(AmplifierType.FullyDiffAmplifier, id);
    AbstractMap ps = getPropertySet();
    ps.put("Gain", new Message(3, R.string.AmpInGain, "1",
        0.001, 1000000));
    ps.put("GainDb", new Message(3, R.string.AmpInGainDb, "0",
        -60, 120));
    ps.put("Rin", new Message(3, R.string.AmpInRin, "",
        1, 10000));
    ps.put("Freq", new Message(3, R.string.AmpInFreq, "100k",
        1, 1000000000000.0));
  }

  /**
   * Actual gain from the effective resistors, for example R2 = 10k over R1 = 1k gives 10; Vo and
   * the gain labels use this, not gainSet.
   */
  private double gain() {
    return r2Eff / r1Eff;
  }

  /**
   * Adds to R1 half of Rin, taken in parallel with Rt when Rt is present, then puts the sum in
   * parallel with R2. Example: R1 = 1k, Rin = 2k and no Rt give a = 2k, and with R2 = 2k the
   * result is 1k.
   */
  private double parallelR1R2() {
    double a = r1Eff;
    if (rinSet > 0) {
      double h = rinSet * 0.5;
      a += (rtEff > 0) ? h * rtEff / (h + rtEff) : h;
    }
    return a * r2Eff / (a + r2Eff);
  }

  /**
   * The differential input sees both R1 in series, in parallel with Rt if it exists. Example: R1 =
   * 1k and Rt = 6k give 2k || 6k = 1.5k.
   */
  private double inputResistance() {
    double a = r1Eff * 2;
    return (rtEff > 0) ? a * rtEff / (a + rtEff) : a;
  }

  /**
   * Static drawing of the circuit. The lower half mirrors the upper half in y, and listChildren
   * adds the value labels on top of it.
   */
  static ArrayList buildSchematic() {
    ArrayList children = new ArrayList();

    // Op-amp U1
    children.add(new CompositeShape(250, 50,
        Shape.fullyDiffAmp, "U1", 40, -15, 40, -105));

    // Input resistors R1
    children.add(new CompositeShape(125, 150,
        Shape.resistorVertical, "R1", 0, 20, 0, -35));
    children.add(new CompositeShape(125, -150,
        Shape.resistorVertical, "R1", 0, 20, 0, -35));

    // Feedback resistors R2
    children.add(new CompositeShape(300, 150,
        Shape.resistorVertical, "R2", 0, 20, 0, -35));
    children.add(new CompositeShape(300, -150,
        Shape.resistorVertical, "R2", 0, 20, 0, -35));

    // Resistor Rt across the inputs
    children.add(new CompositeShape(100, 25,
        Shape.resistorVertical, "Rt", 20, -20, 20, -40));

    // Input wires
    children.add(new Line(new float[] {0, 100, 100},
        new float[] {150, 150, 50}));
    children.add(new Line(new float[] {0, 100, 100},
        new float[] {-150, -150, -50}));

    // Op-amp input wires
    children.add(new Line(new float[] {200, 200, 275},
        new float[] {25, 150, 150}));
    children.add(new Line(new float[] {200, 200, 275},
        new float[] {-25, -150, -150}));

    // Output wires
    children.add(new Line(
        new float[] {350, 375, 375, 475},
        new float[] {25, 25, 150, 150}));
    children.add(new Line(
        new float[] {350, 375, 375, 475},
        new float[] {-25, -25, -150, -150}));

    // Junctions
    children.add(new Junction(100, 150));
    children.add(new Junction(100, -150));
    children.add(new Junction(200, 150));
    children.add(new Junction(200, -150));
    children.add(new Junction(375, 150));
    children.add(new Junction(375, -150));

    return children;
  }

  /**
   * Combines the target gain, the target frequency and a factor of 100 through multiplyAll; the
   * result is shown as the minimum GBW and passed to the op-amp stamp.
   */
  private double gbw() {
    return multiplyAll(gainSet, freqSet, 100.0);
  }

  /**
   * Formats the effective gain both as a plain number and in dB.
   */
  private String gainLabel() {
    double g = gain();
    return TheApp.formatString(R.string.AmpSchGain2,
        UnitFormatter.formatScientific(g),
        UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)));
  }

  /**
   * Ratio Vn / In, returning 0 when In is zero so that no division by zero happens. With the
   * defaults this gives 5e-9 / 1e-12 = 5k.
   */
  private double noiseResistance() {
    return (inNoise != 0) ? vnNoise / inNoise : 0;
  }

  /**
   * Sums the squared output noise densities. The op-amp voltage noise is scaled by 1/beta, Rt
   * thermal noise by the gain squared, and each half adds current noise through R2, R1 thermal
   * times gain squared and R2 thermal, hence the factor 2. The square root of the sum is
   * multiplied by sqrt((fmax - fmin) * pi / 2) to give RMS volts.
   */
  private double totalOutputNoise() {
    double g2 = gain() * gain();
    double ktot = (rtEff > 0) ?
        UnitFormatter.thermalNoiseVoltageSquared(rtEff, temp) : 0;
    double kr1 = UnitFormatter.thermalNoiseVoltageSquared(r1Eff, temp);
    double kr2 = UnitFormatter.thermalNoiseVoltageSquared(r2Eff, temp);
    double beta = r1Eff / (r1Eff + r2Eff);
    // Average 1/f weighting over the band. With the defaults (100 Hz to 100 kHz) alpha is about
    // 6.91e-5, so a 200 Hz corner raises Vn by sqrt(1.0138), about 0.7 %.
    double alpha = Math.log(fmax / fmin) / (fmax - fmin);
    // beta is the feedback fraction. At a gain of 1, beta is 0.5, so 5 nV/rtHz appears at the
    // output as 10 nV/rtHz before the 1/f factor.
    double v2 = vnNoise / beta * Math.sqrt(1 + alpha * vnFNoise);
    double i2 = inNoise * r2Eff * Math.sqrt(1 + alpha * inFNoise);
    double ssq = (v2 * v2) + ktot * g2
        + 2 * ((i2 * i2) + (kr1 * g2) + kr2);
    return Math.sqrt(ssq) * Math.sqrt((fmax - fmin) *
        (Math.PI / 2));
  }

  /**
   * Shown under "Vndo" in listProperties. Its sum must match totalOutputNoise term for term, so
   * that the density and the integrated total describe the same circuit.
   */
  private double vnOnlyNoise() {
    double g2 = gain() * gain();
    double ktot = (rtEff > 0) ?
        UnitFormatter.thermalNoiseVoltageSquared(rtEff, temp) : 0;
    double kr1 = UnitFormatter.thermalNoiseVoltageSquared(r1Eff, temp);
    double kr2 = UnitFormatter.thermalNoiseVoltageSquared(r2Eff, temp);
    double beta = r1Eff / (r1Eff + r2Eff);
    double alpha = Math.log(fmax / fmin) / (fmax - fmin);
    // As in totalOutputNoise, the 1/f factors here use vnFNoise and inFNoise, but the result
    // stays a density without the bandwidth factor.
    double v2 = vnNoise / beta * Math.sqrt(1 + alpha * vnFNoise);
    double i2 = r2Eff * inNoise * Math.sqrt(1 + alpha * inFNoise);
    double ssq = (v2 * v2) + ktot * g2
        + 2 * ((i2 * i2) + (kr1 * g2) + kr2);
    return Math.sqrt(ssq);
  }

  /**
   * Acts only for the gain-tuning function: val[0] and val[1] hold the R1 and R2 texts the user
   * picked, and they are taken exactly as entered.
   */
  @Override
  public final void simulate(int simFn, String[] val,
      double[] dec, double[] irr, double[] resistors)
      throws CalcException {
    if (simFn == R.string.TuneLblGain) {
      try {
        double r1 = UnitFormatter.parseValue(val[0]);
        double r2 = UnitFormatter.parseValue(val[1]);
        if (rinSet > 0) {
          // Rt must make 2 * R1 || Rt equal to Rin, so Rt = 2 * R1 * Rin / (2 * R1 - Rin).
          // Example: R1 = 1k and Rin = 1.5k give n = 500 and Rt = 6k. A negative n means even
          // without Rt the input is below Rin, so it is rejected; n of zero means no Rt.
          double n = r1 * 2 - rinSet;
          if (n < 0) {
            throw new CalcException(TheApp.formatString(
                R.string.SchExValTooLow2, "R1",
                UnitFormatter.formatResistance(r1)));
          } else if (n > 0) {
            rtSet = r1 * 2 * rinSet / n;
            rtEff = ESeries.roundToNearest(rtSet, dec);
          } else {
            rtSet = rtEff = -1;
          }
        }
        r1Eff = r1Set = r1;
        r2Eff = r2Set = r2;
      } catch (NumberFormatException ex) {
        // A number that cannot be parsed is reported through the same exception type as range
        // errors.
        throw new CalcException(ex.getMessage());
      }
    }
  }

  @Override
  public final Sweep getCircuit() {
    // Two mirrored halves: R1p runs from node 2 to node 4 and R2p from 4 to 6, R1n from 3 to 5 and
    // R2n from 5 to 7. The op-amp stamp ties to nodes 4, 5, 6 and 7, node 1 is grounded, and the
    // voltmeter reads between nodes 7 and 6.
    ArrayList stamps = new ArrayList();
    double gbw = gbw();

    stamps.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3)
        .setNode(2, 2));

    stamps.add(Resistor2.create(r1Eff).setNode(0, 2).setNode(1, 4));      // R1p
    stamps.add(Resistor2.create(r2Eff).setNode(0, 4).setNode(1, 6));      // R2p
    stamps.add(Resistor2.create(r1Eff).setNode(0, 3).setNode(1, 5));      // R1n
    stamps.add(Resistor2.create(r2Eff).setNode(0, 5).setNode(1, 7));      // R2n
    stamps.add(new OpAmpStamp(gbw)
        .setNode(3, 6).setNode(2, 7).setNode(1, 5).setNode(0, 4));
    stamps.add(new Ground().setNode(0, 1));

    // Output measurement (differential)
    stamps.add(new Voltmeter().setNode(0, 7).setNode(1, 6));

    // The netlist is swept in frequency around the target frequency.
    return Sweep.createFrequencySweep(stamps, freqSet);
  }

  /**
   * Returns the editable or displayed value for one schematic name, or null when the name is
   * unknown. The numeric codes select how Component treats the value.
   */
  @Override
  public final Component findProperty(String name, boolean showPhase) {
    switch (name) {
      case "U1":
        {
          Component c = new Component(this, name,
              47, TheApp.loadString(R.string.LblFDA));
          if (!showPhase)
            c.addDetail(TheApp.loadString(R.string.ICMinGBW),
                UnitFormatter.formatHertz(gbw()));
          return c;
        }
      case "R1": return new Component(this, name,
          1, r1Set, r1Eff);
      case "R2": return new Component(this, name,
          1, r2Set, r2Eff);
      case "Rt": return new Component(this, name,
          1, rtSet, rtEff);
      case "Vi": return new Component(this, name,
          -11, vi, vi);
      case "Vo":
        {
          // The output is reported with inverted sign, matching the Vo label in listProperties and
          // the inverse used by setValue.
          double vo = -gain() * vi;
          return new Component(this, name,
              -11, vo, vo);
        }
      case "Vn": return new Component(this, name,
          -21, vnNoise, vnNoise);
      case "In": return new Component(this, name,
          -22, inNoise, inNoise);
      case "VnF": return new Component(this, name,
          -18, vnFNoise, vnFNoise);
      case "InF": return new Component(this, name,
          -18, inFNoise, inFNoise);
      case "Fmin": return new Component(this, name,
          -18, fmin, fmin);
      case "Fmax": return new Component(this, name,
          -18, fmax, fmax);
      case "T": return new Component(this, name,
          -15, temp, temp);
    }
    return null;
  }

  @Override
  public final ArrayList listProperties(boolean showPhase) {
    // Builds every label that listChildren places, each keyed by the same name as its TextLabel.
    ArrayList list = new ArrayList();
    list.add(new Component(this, "R1", 1,
        r1Set, r1Eff));
    list.add(new Component(this, "R2", 1,
        r2Set, r2Eff));
    list.add(new Component(this, "Rt", 1,
        rtSet, rtEff));
    Component ic = new Component(this, "U1",
        47, TheApp.loadString(R.string.LblFDA));
    if (!showPhase)
      ic.addDetail(TheApp.loadString(R.string.ICMinGBW),
          UnitFormatter.formatHertz(gbw()));
    list.add(ic);
    list.add(new Component(this, "R1R2",
        -49, "R1 || R2 = " +
        UnitFormatter.formatResistanceNoUnit(parallelR1R2())));
    list.add(new Component(this, "G", -49, gainLabel()));
    list.add(new Component(this, "Rin", -49,
        TheApp.formatString(R.string.AmpSchRin1,
            UnitFormatter.formatResistance(inputResistance()))));
    list.add(new Component(this, "Vi", -49,
        UnitFormatter.formatVolt(vi)));
    list.add(new Component(this, "Vo", -49,
        UnitFormatter.formatVolt(-gain() * vi)));
    list.add(new Component(this, "Vn", -49,
        TheApp.formatString(R.string.AmpSchInVdn1,
            UnitFormatter.formatVoltPerHertz(vnNoise))));
    list.add(new Component(this, "In", -49,
        TheApp.formatString(R.string.AmpSchInIdn1,
            UnitFormatter.formatAmpereHertz(inNoise))));
    list.add(new Component(this, "NR", -49,
        TheApp.formatString(R.string.AmpSchNR1,
            UnitFormatter.formatResistance(noiseResistance()))));
    list.add(new Component(this, "VnF", -49,
        TheApp.formatString(R.string.AmpSchInVnF1,
            UnitFormatter.formatHertz(vnFNoise))));
    list.add(new Component(this, "InF", -49,
        TheApp.formatString(R.string.AmpSchInInF1,
            UnitFormatter.formatHertz(inFNoise))));
    list.add(new Component(this, "Fmin", -49,
        TheApp.formatString(R.string.AmpSchFmin1,
            UnitFormatter.formatHertz(fmin))));
    list.add(new Component(this, "Fmax", -49,
        TheApp.formatString(R.string.AmpSchFmax1,
            UnitFormatter.formatHertz(fmax))));
    list.add(new Component(this, "T", -49,
        TheApp.formatString(R.string.AmpSchT1,
            UnitFormatter.formatSignedUnitC(temp))));
    list.add(new Component(this, "Vndo", -49,
        TheApp.formatString(R.string.AmpSchVdn1,
            UnitFormatter.formatVoltPerHertz(vnOnlyNoise()))));
    // Computed once and shown both in volts and in dBu.
    double onoise = totalOutputNoise();
    list.add(new Component(this, "Vno", -49,
        TheApp.formatString(R.string.AmpSchVn2,
            UnitFormatter.formatVolt(onoise),
            UnitFormatter.formatDbu(UnitFormatter.voltsToDbm(onoise)))));
    return list;
  }

  @Override
  public final float[][] getPoints() {
    return new float[][] {{1, 1}, {1}, {1}};
  }

  @Override
  public final ArrayList listElements(boolean allInfo) {
    // Summary pairs for gain and input resistance; the GBW line is added only when allInfo is
    // false.
    ArrayList a = new ArrayList();
    double g = gain();
    a.add(new StringPair(TheApp.loadString(R.string.SchGain),
        TheApp.formatString(R.string.SchGain2,
            UnitFormatter.formatScientific(g),
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
    a.add(new StringPair(TheApp.loadString(R.string.AmpRin),
        UnitFormatter.formatResistance(inputResistance())));
    if (!allInfo)
      a.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
          UnitFormatter.formatHertz(gbw())));
    return a;
  }

  @Override
  public final ArrayList listChildren(boolean symbolFlag) {
    // Starts from the fixed drawing and adds named labels that are filled from listProperties.
    ArrayList children = buildSchematic();

    // Dynamic labels
    children.add(new TextLabel("R1R2", 210, 75));
    children.add(new TextLabel("R1R2", 210, -90));
    children.add(new TextLabel("G", 125, -225));
    children.add(new TextLabel("Rin", 125, -250));
    children.add(new TextLabel("Vi", 0, 0, 8));
    children.add(new TextLabel("Vo", 475, 0, 9));

    // Box around the noise values
    children.add(new Line(Shape.colorTertiary, 0.1f,
        new float[] {10, 10, 470, 470, 10},
        new float[] {190, 450, 450, 190, 190}));
    children.add(new TextLabel("Vno", 20, 200));
    children.add(new TextLabel("Fmax", 20, 225));
    children.add(new TextLabel("Fmin", 20, 250));
    children.add(new TextLabel("Vndo", 20, 275));
    children.add(new TextLabel("T", 20, 300));
    children.add(new TextLabel("NR", 20, 325));
    children.add(new TextLabel("InF", 20, 350));
    children.add(new TextLabel("In", 20, 375));
    children.add(new TextLabel("VnF", 20, 400));
    children.add(new TextLabel("Vn", 20, 425));

    return children;
  }

  @Override
  public final void computeAll(double[] setpt, double[] dec,
      double[] irr) {
    // Starts R1 at 1k, or at Rin / 2 when Rin is above 2k, so that 2 * R1 is never below Rin.
    // Example: Rin = 10k gives R1 = 5k and n = 0, so no Rt is needed.
    r1Set = 1000; // Initial guess: 1k
    if (rinSet > 2000) r1Set = rinSet * 0.5;
    rtSet = rtEff = -1;
    // Without a series the ideal values are used unrounded, and Rt stays -1 whenever n is not
    // positive.
    if (setpt == null) {
      double g = gainSet;
      r2Eff = r2Set = g * (r1Set);
      if (rinSet > 0) {
        double n = r1Set * 2 - rinSet;
        if (n > 0) {
          rtSet = r1Set * 2 * rinSet / n;
        }
      }
      r1Eff = r1Set;
      r2Eff = r2Set;
      rtEff = rtSet;
    } else {
      double g = gainSet;
      // Each candidate ratio from closestRatios supplies R1 (yMin) and the set and effective R2
      // (xMin, xMax). Rt is computed and rounded, the resulting input resistance is recomputed,
      // and the candidate whose relative error against Rin is smallest wins. Because err starts at
      // MAX_VALUE, the first candidate is always accepted.
      if (rinSet > 0) {
        double err = Double.MAX_VALUE;
        ArrayList list = closestRatios(g, r1Set, setpt);
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
          Quad q = (Quad) iter.next();
          double n = q.yMin * 2 - rinSet;
          double t = (n > 0) ? rinSet * q.yMin * 2 / n : -1;
          double tRounded = ESeries.roundToNearest(t, setpt);
          double pd = (tRounded > 0)
              ? (q.yMin * 2 * tRounded / (q.yMin * 2 + tRounded))
              : (q.yMin * 2);
          double rel = Math.abs((pd - rinSet) / rinSet);
          if (rel < err) {
            err = rel;
            r1Eff = r1Set = q.yMin;
            r2Set = q.xMin;
            r2Eff = q.xMax;
            rtSet = t;
            rtEff = tRounded;
          }
        }
      } else {
        // With no Rin target only the ratio matters, so the first candidate is taken.
        Quad q = (Quad) closestRatios(g, r1Set, setpt).get(0);
        r1Eff = r1Set = q.yMin;
        r2Set = q.xMin;
        r2Eff = q.xMax;
      }
    }
  }

  /**
   * Applies a direct edit without any series rounding. Vi, Vo, T and Rt are handled before the
   * sign check, so they accept negatives. The noise densities and corners accept zero, while R1,
   * R2, Fmin and Fmax must be positive.
   */
  @Override
  public final void setValue(String name, double value)
      throws CalcException {
    if (name.equals("Vi")) {
      vi = value;
    } else if (name.equals("Vo")) {
      // Back-solves the input from a wanted output. Example: Vo = -5 with gain 10 gives vi = 0.5.
      vi = -value / gain();
    } else if (name.equals("T")) {
      if (value <= -273.15) {
        throw new CalcException(TheApp.formatString(
            R.string.SchExMustGreaterThan1,
            UnitFormatter.formatSignedUnitC(-273.15)));
      }
      temp = value;
    } else if (name.equals("Rt")) {
      // A negative Rt is accepted and then acts as "no Rt", because every formula tests rtEff > 0.
      if (value == 0) {
        throw new CalcException(TheApp.formatString(
            R.string.SchExInvalidVal2, name,
            UnitFormatter.formatResistance(value)));
      }
      rtSet = rtEff = value;
    } else if (value < 0) {
      throw new CalcException(TheApp.formatString(
          R.string.SchExInvalidVal1, name));
    } else if (name.equals("In")) {
      inNoise = value;
    } else if (name.equals("Vn")) {
      vnNoise = value;
    } else if (name.equals("InF")) {
      inFNoise = value;
    } else if (name.equals("VnF")) {
      vnFNoise = value;
    } else if (value <= 0) {
      throw new CalcException(TheApp.formatString(
          R.string.SchExInvalidVal1, name));
    } else
      switch (name) {
      case "R1":
        r1Set = r1Eff = value;
        break;
      case "R2":
        r2Set = r2Eff = value;
        break;
      case "Fmin":
        // Keeps fmin below fmax, so fmax - fmin in the noise formulas stays positive and is never
        // zero.
        if (value >= fmax) {
          throw new CalcException(TheApp.formatString(
              R.string.SchExMustLessThan1,
              UnitFormatter.formatHertz(fmax)));
        }
        fmin = value;
        break;
      case "Fmax":
        if (value <= fmin) {
          throw new CalcException(TheApp.formatString(
              R.string.SchExMustGreaterThan1,
              UnitFormatter.formatHertz(fmin)));
        }
        fmax = value;
        break;
    }
  }

  /**
   * Like setValue, but editing a resistor re-derives the others and rounds them to the series, so
   * that the gain and Rin targets are kept.
   */
  @Override
  public final void setSweep(String name, double value,
      double[] dec, double[] irr, double[] resistors)
      throws CalcException {
    if (name.equals("Vi")) {
      vi = value;
    } else if (name.equals("Vo")) {
      vi = -value / gain();
    } else if (name.equals("T")) {
      if (value <= -273.15) {
        throw new CalcException(TheApp.formatString(
            R.string.SchExMustGreaterThan1,
            UnitFormatter.formatSignedUnitC(-273.15)));
      }
      temp = value;
    } else if (name.equals("Rt")) {
      if (value == 0) {
        throw new CalcException(TheApp.formatString(
            R.string.SchExInvalidVal2, name,
            UnitFormatter.formatResistance(value)));
      }
      if (rinSet > 0) {
        // A negative Rt removes the resistor, and R1 becomes Rin / 2 so that 2 * R1 alone gives
        // Rin.
        if (value < 0) {
          rtSet = rtEff = -1;
          r1Set = rinSet * 0.5;
        } else {
          if (value <= rinSet) {
            throw new CalcException(TheApp.formatString(
                R.string.SchExMustGreaterThan1,
                UnitFormatter.formatResistance(rinSet)));
          }
          rtSet = rtEff = value;
          // Solves 2 * R1 || Rt = Rin for R1. Example: Rin = 1.5k and Rt = 6k give 0.5 * 1500 *
          // 6000 / 4500 = 1k. Rt must exceed Rin, otherwise the denominator is zero or negative.
          r1Set = rinSet * 0.5 * value / (value - rinSet);
        }
        r1Eff = ESeries.roundToNearest(r1Set, dec);
        r2Set = r1Eff * gainSet;
        r2Eff = ESeries.roundToNearest(r2Set, dec);
      }
    } else if (value < 0) {
      throw new CalcException(TheApp.formatString(
          R.string.SchExInvalidVal1, name));
    } else if (name.equals("In")) {
      inNoise = value;
    } else if (name.equals("Vn")) {
      vnNoise = value;
    } else if (name.equals("InF")) {
      inFNoise = value;
    } else if (name.equals("VnF")) {
      vnFNoise = value;
    } else if (value <= 0) {
      throw new CalcException(TheApp.formatString(
          R.string.SchExInvalidVal1, name));
    } else
      switch (name) {
        case "R1":
          if (rinSet > 0) {
            // Same rule as in simulate: R1 too small to reach Rin is rejected, and Rt is
            // recomputed from the new R1, then R2 follows from the target gain.
            double n = value * 2 - rinSet;
            if (n < 0) {
              throw new CalcException(TheApp.formatString(
                  R.string.SchExValTooLow2, name,
                  UnitFormatter.formatResistance(value)));
            } else {
              rtSet = (n > 0) ? rinSet * value * 2 / n : -1;
              rtEff = ESeries.roundToNearest(rtSet, dec);
            }
          }
          r1Set = r1Eff = value;
          r2Set = r1Eff * gainSet;
          r2Eff = ESeries.roundToNearest(r2Set, dec);
          break;
        case "R2":
          {
            // R1 follows from R2 and the target gain, for example R2 = 10k at gain 10 gives R1 =
            // 1k. Rt is then derived from the rounded R1, because that is the value in the
            // circuit.
            double r1 = value / gainSet;
            double r1Rounded = ESeries.roundToNearest(r1, dec);
            if (rinSet > 0) {
              double n = r1Rounded * 2 - rinSet;
              if (n < 0) {
                throw new CalcException(TheApp.formatString(
                    R.string.SchExValTooLow2, name,
                    UnitFormatter.formatResistance(value)));
              }
              rtSet = (n > 0) ? rinSet * r1Rounded * 2 / n : -1;
              rtEff = ESeries.roundToNearest(rtSet, dec);
            }
            r1Set = r1;
            r1Eff = r1Rounded;
            r2Set = r2Eff = value;
            break;
          }
        case "Fmin":
          if (value >= fmax) {
            throw new CalcException(TheApp.formatString(
                R.string.SchExMustLessThan1,
                UnitFormatter.formatHertz(fmax)));
          }
          fmin = value;
          break;
        case "Fmax":
          if (value <= fmin) {
            throw new CalcException(TheApp.formatString(
                R.string.SchExMustGreaterThan1,
                UnitFormatter.formatHertz(fmin)));
          }
          fmax = value;
          break;
      }
  }

  @Override
  public final void sweepAll(double[] dec, double[] irr,
      double[] resistors) {
    // Re-rounds every ideal value to the series given by dec, leaving the Set values untouched.
    r1Eff = ESeries.roundToNearest(r1Set, dec);
    r2Eff = ESeries.roundToNearest(r2Set, dec);
    rtEff = ESeries.roundToNearest(rtSet, dec);
  }

  @Override
  public final void loadProperties(ParamMap ps)
      throws CalcException {
    // The noise band is reset to three decades ending at the target frequency; for example 100 kHz
    // gives 100 Hz to 100 kHz. The noise parameters and temperature return to their defaults on
    // every load.
    gainSet = ps.getDouble("Gain");
    rinSet = ps.getDoubleOr("Rin", 0);
    freqSet = ps.getDoubleOr("Freq", 100000.0);
    fmin = fmax = freqSet;
    fmin /= 1000.0;
    vnNoise = 5e-9;
    inNoise = 1e-12;
    vnFNoise = 200.0;
    inFNoise = 100.0;
    temp = 25;
  }

  @Override
  public final Map mapValues(Object key, Object value) {
    // Filling Gain updates GainDb and the reverse. An unparsable or non-positive gain clears the
    // other field, and any other key returns null.
    if (key.equals("Gain")) {
      HashMap m = new HashMap();
      try {
        double g = UnitFormatter.parseValue(value.toString());
        if (g > 0) {
          m.put("GainDb", UnitFormatter.formatScientific(
              UnitFormatter.voltageToDb(g)));
          return m;
        }
      } catch (NumberFormatException ex) {
        // ignore
      }
      m.put("GainDb", "");
      return m;
    }
    if (key.equals("GainDb")) {
      HashMap m = new HashMap();
      try {
        double db = UnitFormatter.parseValue(
            value.toString());
        m.put("Gain", UnitFormatter.formatScientific(
            UnitFormatter.dbVoltageRatio(db)));
        return m;
      } catch (NumberFormatException ex) {
        m.put("Gain", "");
        return m;
      }
    }
    return null;
  }

  @Override
  public final Choice[] getOutputs() {
    // One tuning target, the gain, with R1 as the chosen value and R1, R2 and the deviation as
    // result columns.
    return new Choice[] {
        new Choice(R.string.TuneLblGain,
            TheApp.loadString(R.string.TuneLblGain),
            TheApp.formatString(R.string.TuneTgtGain2,
                UnitFormatter.formatScientific(gainSet),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(
                    gainSet))),
            "R1",
            UnitFormatter.formatResistance(r1Eff),
            OhmUnit.values(),
            new String[] {"R1", "R2",
                TheApp.loadString(R.string.TuneHdrDev)})
    };
  }

  @Override
  public final void runSweep(int simFn, double value,
      double[] dec, double[] irr, double[] resistors,
      Listener lis) {
    // The gain sweep covers one decade of R1, from value to value * 10, and reports each point
    // formatted as a resistance.
    if (simFn == R.string.TuneLblGain) {
      reportSweep(lis, gainSet, value, value * 10,
          UnitFormatter::formatResistance, dec);
    }
  }
}
