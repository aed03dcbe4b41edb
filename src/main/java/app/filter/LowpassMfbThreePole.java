/*
 * Designs and analyses a third-order lowpass multiple-feedback amplifier stage, single-ended or,
 * with cs = 2, fully differential. loadProperties turns gain, corner frequency, response type and
 * ripple into a real-pole frequency (fc_) and a complex pole pair (fc0_·rk_ and q_). Those values
 * fix the target coefficients A, B and D of the denominator 1 + A·s + B·s² + D·s³. computeAll,
 * setSweep and simulate set R1 = R2 and R3 for the gain, then Newton-solve three residual
 * equations for the remaining parts and round them to the given series. computeA/B/D rebuild the
 * coefficients from the chosen parts for the lists, the stamped circuit and the response curves.
 * loadProperties must run before any design method, because the targets divide by fc_, q_, fc0_
 * and rk_, which start at 0.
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
import math.NewtonSolver;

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
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Serves as a Solver for the tuning sweeps (getOutputs, runSweep, simulate) and as a Simulation
 * for the stamped circuit and response curves. Both roles read the same part fields.
 */
@SuppressWarnings({"ReplaceNullCheck", "unchecked", "rawtypes"})
final class LowpassMfbThreePole extends FilterStage implements Solver, Simulation {

  // fc0_ is the entered corner frequency in Hz and fc_ the real pole's frequency in Hz. rk_ and q_
  // are the normalised magnitude and the Q of the complex pair, whose frequency is fc0_·rk_. g_ is
  // the target gain.
  private double fc0_ = 0, fc_ = 0, q_ = 0, rk_ = 0, g_ = 0;
  // Exact part values as solved or entered, before rounding. They start at -1 until a design step
  // sets them.
  private double r1_nom_ = -1, r2_nom_ = -1, r3_nom_ = -1, r4_nom_ = -1, c1_nom_ = -1, c2_nom_ = -1, c3_nom_ = -1;
  // Part values used by computeA/B/D, the stamps and the responses. Most paths round them from the
  // nominal ones, but setValue and some setSweep branches store them unrounded.
  private double r1_ = -1, r2_ = -1, r3_ = -1, r4_ = -1, c1_ = -1, c2_ = -1, c3_ = -1;

  // 1 for the single-ended filter; 2 for the fully differential one, whose C1 and C2 sit across
  // the two halves and so act as twice their value to ground in either half.
  private final double cs;

  // Single-ended variant: cs = 1, so C1 and C2 count at face value.
  LowpassMfbThreePole(int filter) {
    this(FilterType2.LowpassThreePoleMultipleFeedback, filter, 1);
  }

  LowpassMfbThreePole(FilterType2 kind, int filter, double cs) {
    super(kind, filter);
    this.cs = cs;

    // The puts fill this map with the inputs that loadProperties reads back: Gain, Freq, T and
    // RdB.
    final AbstractMap p = getPropertySet();

    // general
    p.put("Gain", new Message(3, R.string.FltInGain,
      "1", 0.001, 1000));
    p.put("GainDb", new Message(3, R.string.FltInGainDb,
      "0", -60, 60));
    p.put("Freq", new Message(3, R.string.FltInCornerFreq,
      "1000", 1, 1E9));
    p.put("T", new Message(5, R.string.ImpMatchInType,
      FilterResponse.Butterworth, FilterResponse.values()));
    p.put("RdB", new Message(3, R.string.FltInRipple,
      "1", 0.001, 3));
  }

  // s coefficient built from the actual parts: cs·C1·(R1∥R2) + C3·(R3 + R4 + R3·R4/(R1+R2)).
  private double computeA() {
    final double sum = r1_ + r2_;
    return (cs * c1_ * r1_ * r2_ + c3_ * (r3_ * r4_ + (r4_ + r3_) * sum)) / sum;
  }

  // s² coefficient: cs·C3·(C1·R1·(R3R4 + R2(R3+R4))/(R1+R2) + C2·R3·R4).
  private double computeB() {
    double denom = r1_ + r2_;
    return cs * c3_ * (c1_ * r1_ * (r3_ * r4_ + r2_ * (r3_ + r4_)) +
      c2_ * r3_ * r4_ * denom) / denom;
  }

  // s³ coefficient cs²·C1·C2·C3·R3·R4·(R1∥R2). The factor is squared because both C1 and C2 carry
  // cs.
  private double computeD() {
    return cs * cs * (r1_ * r2_ * r3_ * r4_ * c1_ * c2_ * c3_) / (r1_ + r2_);
  }

  // residuals of the denominator coefficients for the unknowns C1, C2, C3
  private void componentEquations(double h1, double h2, double h3, double h4,
                                         double A, double r1, double B, double D,
                                         double[] s, double[] o) {
    // s holds C1, C2, C3, and h1..h4 are R1∥R2, R3·R4, R1+R2 and R3+R4 as packed by
    // makeResidualSystem. This row is computeA minus its target.
    o[0] = cs * s[0] * h1 + (h2 / h3 + h4) * s[2] - A;
    // r1·h2/h3 + h1·h4 expands to R1·(R3R4 + R2(R3+R4))/(R1+R2), so this row is computeB minus B.
    o[1] = cs * ((r1 * h2 / h3 + h1 * h4) * s[0] + s[1] * h2) * s[2] - B;
    // computeD minus D. All three rows vanish only when the parts reproduce the target polynomial
    // exactly.
    o[2] = cs * cs * s[0] * s[1] * s[2] * (h1 * h2) - D;
  }

  // residuals for the unknowns C1, C3, R4 with C2 fixed
  private void componentEquationsLowEval(double h1, double h2, double A, double h4,
                                         double B, double D, double[] s, double[] o) {
    // Here s is C1, C3, R4, the order in which setSweep "C2" reads the result. h1 = R1∥R2, h2 =
    // 1/(R1+R2) and h4 = C2·R3, so the A term becomes C3·((R3/(R1+R2)+1)·R4 + R3).
    o[0] = cs * s[0] * h1 + ((r3_ * h2 + 1) * s[2] + r3_) * s[1] - A;
    // Same B as computeB, with R4 pulled out as an unknown and C2·R3 folded into h4.
    o[1] = cs * (((r1_ * r3_ * h2 + h1) * s[2] + r3_ * h1) * s[0] + s[2] * h4) * s[1] - B;
    // D with the fixed C2·R3 in h4 and C1·C3·R4 as the unknown product.
    o[2] = cs * cs * s[0] * s[1] * s[2] * (h4 * h1) - D;
  }

  // residuals for the unknowns C1, C2, R4 with C3 fixed
  private void componentEquationsHighEval(double h1, double h2, double h3, double h4,
                                          double A, double B, double D,
                                          double[] s, double[] o) {
    // Here s is C1, C2, R4, with h2 = C3·R3, h3 = 1/(R1+R2) and h4 = C3. Thus (h2·h3 + h4)·R4 + h2
    // equals C3·(R3·R4/(R1+R2) + R4 + R3).
    o[0] = cs * s[0] * h1 + (h2 * h3 + h4) * s[2] + (h2 - A);
    // h5 + h6 is the C1 coefficient of B: C3·R1·(R2R4 + R3R4 + R2R3)/(R1+R2).
    final double h5 = r1_ * h4 * (r2_ + r3_) * h3 * s[2];
    final double h6 = h2 * h1;
    o[1] = cs * ((h5 + h6) * s[0] + s[1] * s[2] * h2) - B;
    // D = cs²·C1·C2·R4·C3·R3·(R1∥R2), with C3·R3·(R1∥R2) precomputed as h6.
    o[2] = cs * cs * s[0] * s[1] * s[2] * h6 - D;
  }

  // With R1, R2 and R3 fixed, walks the resistor series for R4 and solves the exact capacitors for
  // each candidate. It rounds them and keeps the candidate whose rounded parts miss the targets
  // least. The unrounded results go to the nominal fields and the rounded ones to the actual
  // fields.
  private void computeComponents(double[] resistors, double[] capacitors) {
    // (1 + s·t1)(1 + s·t2 + s²·t3) expands to these A, B and D. For example, fc_ = 1000 Hz,
    // fc0_·rk_ = 1000 Hz and q_ = 1 give t1 = t2 ≈ 159.2 µs and t3 ≈ 2.533e-8 s². That yields A ≈
    // 318.3 µs, B ≈ 5.066e-8 s² and D ≈ 4.03e-12 s³.
    final double w2 = 2 * Math.PI * fc0_ * rk_;
    final double t1 = 1 / (2 * Math.PI * fc_);
    final double t2 = 1 / (q_ * w2);
    final double t3 = 1 / (w2 * w2);
    final double A = t1 + t2;
    final double B = t2 * t1 + t3;
    final double D = t1 * t3;
    // Passed to the solver as its third argument: a thousandth of the smallest target coefficient.
    final double M = Math.min(Math.min(A, B), D) / 1e3;

    // These factors let the margin below rebuild A, B and D from rounded parts without calling
    // computeA/B/D. With R1 = R2 = R, r1_r2 is R/2.
    final double r1_r2 = r1_ * r2_ / (r1_ + r2_);
    final double d_r2 = r3_ / (r1_ + r2_) + 1;
    final double r1_r2x2 = r3_ * r1_r2;
    final double r1_r2x3 = (r2_ + r3_) * r1_ / (r1_ + r2_);

    // Starts at the largest double, so the first candidate that solves without an exception is
    // stored.
    double lastMarginOfError = Double.MAX_VALUE;
    final double[] oCand = new double[3];

    final double rMin = Math.min(r2_, r3_);
    final ESeries.ValueIterator iter = ESeries.floorIterator(rMin, resistors);
    // The search ends once R4 reaches 2% of min(R2, R3). For R2 = R3 = 10 kΩ the limit is 200 Ω, a
    // 50:1 range of candidates.
    final double limit = rMin * 0.02;
    double r4;
    do {
      // The do-while tests r4 only after the solve, so the first value at or below the limit is
      // still evaluated.
      r4 = iter.previous();

      try {
        final NewtonSolver.MultiFunction function = makeResidualSystem(A, B, D, r1_, r2_, r3_, r4);
        // solve writes its answer into oCand, so the 1 mF start guess is reset for every
        // candidate. Otherwise each R4 would begin from the previous solution.
        oCand[0] = oCand[1] = oCand[2] = 0.001;
        NewtonSolver.solve(function, oCand, M, 100);

        // round to nearest available values
        final double o1 = ESeries.roundToNearest(oCand[0], capacitors);
        final double o2 = ESeries.roundToNearest(oCand[1], capacitors);
        final double o3 = ESeries.roundToNearest(oCand[2], capacitors);

        // Sum of |rebuilt/target − 1| for A, B and D, computed from the factors above. For
        // example, rounded parts that make A 2% high, B 1% low and D exact score 0.02 + 0.01 + 0 =
        // 0.03.
        final double marginOfError = Math.abs(
          (cs * o1 * r1_r2 + (d_r2 * r4 + r3_) * o3) / A - 1) +
          Math.abs(cs * ((r1_r2x2 + r4 * r1_r2x3) * o1 + r3_ * o2 * r4) * o3
            / B - 1) +
          Math.abs(cs * cs * o1 * o2 * o3 * r4 * r1_r2x2 / D - 1);
        // Uses <= so that on a tie the later, smaller R4 replaces the earlier one.
        if (marginOfError <= lastMarginOfError) {
          r4_nom_ = r4;
          r4_ = r4;
          c1_nom_ = oCand[0];
          c2_nom_ = oCand[1];
          c3_nom_ = oCand[2];
          c1_ = o1;
          c2_ = o2;
          c3_ = o3;
          lastMarginOfError = marginOfError;
        }
      } catch (Exception e) {
      }
    } while (r4 > limit);
  }

  // Draws the single-ended stage. The part names match the ids handled by findProperty and
  // listProperties, and the G, F, Q and F3 labels match the info components listProperties adds.
  // listChildren picks it when cs is not 2.
  static ArrayList buildSchematic() {
    final ArrayList a = new ArrayList();
    a.add(new CompositeShape(400, 100, Shape.opAmp, "U1", 50, -15, 50, -100));

    // ... components
    a.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
    a.add(new CompositeShape(175, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
    a.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R3", -20, 20, 20, 20));
    a.add(new CompositeShape(275, 75, Shape.resistorHorizontal, "R4", 0, 20, 0, -35));
    a.add(new CompositeShape(150, 50, Shape.capacitorVertical, "C1", -60, -10, -50, -40, 2));
    a.add(new CompositeShape(250, 50, Shape.capacitorVertical, "C2", -60, -10, -50, -40, 2));
    a.add(new CompositeShape(350, 125, Shape.capacitorVertical, "C3", 25, -10, 65, -10));

    // ... ground elements
    a.add(new CompositeShape(150, 0, Shape.ground));
    a.add(new CompositeShape(250, 0, Shape.ground));
    a.add(new CompositeShape(350, 0, Shape.ground));

    // ... wires
    a.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
    a.add(new Line(new float[]{150, 150}, new float[]{75, 150}));
    a.add(new Line(new float[]{350, 600}, new float[]{150, 150}));
    a.add(new Line(new float[]{250, 250}, new float[]{75, 150}));
    a.add(new Line(new float[]{350, 350}, new float[]{25, 0}));
    a.add(new Line(new float[]{550, 550}, new float[]{50, 150}));

    // ... junctions
    a.add(new Junction(150, 150));
    a.add(new Junction(250, 150));
    a.add(new Junction(250, 75));
    a.add(new Junction(350, 150));
    a.add(new Junction(350, 75));
    a.add(new Junction(550, 150));

    // ... text labels
    a.add(new TextLabel("G", 125, -75));
    a.add(new TextLabel("F", 125, -100));
    a.add(new TextLabel("Q", 125, -125));
    a.add(new TextLabel("F3", 125, -150));
    return a;
  }
  // The fully differential filter: the single-ended one mirrored about ground, with C1 and C2
  // across the two halves.
  static ArrayList buildFullyDiffSchematic() {
    final ArrayList a = new ArrayList();
    // The amplifier sits lower than in the single-ended drawing, at y = 50, between the two
    // mirrored halves.
    a.add(new CompositeShape(400, 50, Shape.fullyDiffAmp, "U1", 40, -15, 40, -105));

    // ... components, each half mirrored about y = 0
    a.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
    a.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
    a.add(new CompositeShape(175, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
    a.add(new CompositeShape(175, -150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
    a.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R3", -20, 20, 20, 20));
    a.add(new CompositeShape(275, -150, Shape.resistorHorizontal, "R3", -20, -35, 20, -35));
    a.add(new CompositeShape(275, 75, Shape.resistorHorizontal, "R4", 0, 20, 0, -35));
    a.add(new CompositeShape(275, -75, Shape.resistorHorizontal, "R4", 0, 40, 0, 20));
    // Only one C1 and one C2 are drawn, at y = 25 between the halves, since each joins the two
    // halves. The resistors and C3 come in mirrored pairs under the same label.
    a.add(new CompositeShape(150, 25, Shape.capacitorVertical, "C1", -60, -10, -50, -40, 2));
    a.add(new CompositeShape(250, 25, Shape.capacitorVertical, "C2", -60, -10, -50, -40, 2));
    a.add(new CompositeShape(350, 125, Shape.capacitorVertical, "C3", 25, -10, 65, -10));
    a.add(new CompositeShape(350, -100, Shape.capacitorVertical, "C3", 25, -10, 65, -10));

    // ... wires
    a.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
    a.add(new Line(new float[]{0, 50}, new float[]{-150, -150}));
    a.add(new Line(new float[]{150, 150}, new float[]{150, 50}));
    a.add(new Line(new float[]{150, 150}, new float[]{-150, -25}));
    a.add(new Line(new float[]{250, 250}, new float[]{150, 50}));
    a.add(new Line(new float[]{250, 250}, new float[]{-150, -25}));
    a.add(new Line(new float[]{350, 350}, new float[]{75, 25}));
    a.add(new Line(new float[]{350, 350}, new float[]{-75, -25}));
    a.add(new Line(new float[]{350, 550}, new float[]{150, 150}));
    a.add(new Line(new float[]{350, 550}, new float[]{-150, -150}));
    a.add(new Line(new float[]{500, 500}, new float[]{25, 150}));
    a.add(new Line(new float[]{500, 500}, new float[]{-25, -150}));

    // ... junctions
    a.add(new Junction(150, 150));
    a.add(new Junction(150, -150));
    a.add(new Junction(250, 150));
    a.add(new Junction(250, -150));
    a.add(new Junction(250, 75));
    a.add(new Junction(250, -75));
    a.add(new Junction(350, 150));
    a.add(new Junction(350, -150));
    a.add(new Junction(350, 75));
    a.add(new Junction(350, -75));
    a.add(new Junction(500, 150));
    a.add(new Junction(500, -150));

    // ... text labels
    a.add(new TextLabel("G", 125, -225));
    a.add(new TextLabel("F", 125, -250));
    a.add(new TextLabel("Q", 125, -275));
    a.add(new TextLabel("F3", 125, -300));
    return a;
  }

  // Precomputes the four resistor factors once, so each solver evaluation only multiplies them.
  // The returned function writes the C1, C2, C3 residuals into o.
  private NewtonSolver.MultiFunction makeResidualSystem(final double A, final double B,
                                                        final double D, final double r1, final double r2,
                                                        final double r3, final double r4) {
    final double sum = r1 + r2;
    final double r1_r2 = r1 * r2 / sum;
    final double r3_r4 = r3 + r4;
    final double r3xr4 = r3 * r4;
    return (s, o) -> componentEquations(r1_r2, r3xr4, sum, r3_r4, A, r1, B, D, s, o);
  }

  /**
   * Computes the gain-bandwidth product of the minimum required op-amp for this
   * state.
   */
  private double opAmpGbw() {
    // Factors the polynomial of the actual parts into sections and sizes the amplifier from the
    // one at index 1, which listElements shows as the second cutoff and Q.
    return gbwFromGain(nominalGain(), cubicSections(computeA(), computeB(), computeD()));
  }

  /**
   * Computes the minimum required gain-bandwidth product for an amplifier with
   * the given gain applied to this filter.
   *
   * @param amplGain applied amplifier gain
   */
  private double gbwFromGain(double amplGain, PoleSet s) {
    return percentOf(amplGain, s.frequencies[1], s.qFactors[1]);
  }

  @Override
  public final void simulate(int var, String[] sv, double[] r, double[] c, double[] lSeries) throws CalcException {
    // Gain tuning: sv[0] is the shared R1/R2 text and sv[1] is R3, both stored unrounded. R4 and
    // the capacitors are then searched again for them.
    if (var == R.string.TuneLblGain) {
      try {
        final double d = UnitFormatter.parseValue(sv[0]);
        r1_nom_ = d;
        r2_nom_ = d;
        r1_ = d;
        r2_ = d;
        r3_ = r3_nom_ = UnitFormatter.parseValue(sv[1]);
        computeComponents(r, c);
      } catch (NumberFormatException e) {
        throw new CalcException(e.getMessage());
      }
    } else if (var == R.string.TuneLblQF) {
      try {
        setSweep("R4", UnitFormatter.parseValue(sv[0]), r, c, lSeries);
      } catch (NumberFormatException e) {
        throw new CalcException(e.getMessage());
      }
    }
  }

  @Override
  public final Simulation.Sweep getCircuit() {
    // The differential stage needs its own netlist, with two halves and a four-pin amplifier.
    if (cs == 2)
      return fullyDiffCircuit();
    final ArrayList stamps = new ArrayList();
    // Ground sits at node 1 and the source between nodes 1 and 2. R1 and R2 run 2→3→4, and C1 and
    // C2 shunt nodes 3 and 4 to ground. R4 leads to node 5, and R3 and C3 return from output node
    // 6.
    stamps.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
    stamps.add(Resistor2.create(r1_).setNode(0, 2).setNode(1, 3));
    stamps.add(Resistor2.create(r2_).setNode(0, 3).setNode(1, 4));
    stamps.add(Resistor2.create(r3_).setNode(0, 4).setNode(1, 6));
    stamps.add(Resistor2.create(r4_).setNode(0, 4).setNode(1, 5));
    stamps.add(Capacitor.create(c1_).setNode(0, 1).setNode(1, 3));
    stamps.add(Capacitor.create(c2_).setNode(0, 1).setNode(1, 4));
    stamps.add(Capacitor.create(c3_).setNode(0, 5).setNode(1, 6));
    // Pin 1 goes to ground, pin 0 to node 5 between R4 and C3, and pin 2 to node 6, where R3 and
    // C3 return and the voltmeter reads.
    stamps.add(new OpAmp(opAmpGbw()).setNode(2, 6).setNode(1, 1).setNode(0, 5));
    stamps.add(new Ground().setNode(0, 1));
    stamps.add(new Voltmeter().setNode(0, 1).setNode(1, 6));
    return Simulation.Sweep.createGainSweep(stamps, getNominalValue());
  }

  private Simulation.Sweep fullyDiffCircuit() {
    final ArrayList stamps = new ArrayList();
    stamps.add(new app.stamp.ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
    // The upper half uses nodes 2, 4, 6, 8 and 10, and the lower half repeats the same values on
    // nodes 3, 5, 7, 9 and 11.
    stamps.add(Resistor2.create(r1_).setNode(0, 2).setNode(1, 4));
    stamps.add(Resistor2.create(r2_).setNode(0, 4).setNode(1, 6));
    stamps.add(Resistor2.create(r3_).setNode(0, 6).setNode(1, 10));
    stamps.add(Resistor2.create(r4_).setNode(0, 6).setNode(1, 8));
    stamps.add(Capacitor.create(c3_).setNode(0, 8).setNode(1, 10));
    stamps.add(Resistor2.create(r1_).setNode(0, 3).setNode(1, 5));
    stamps.add(Resistor2.create(r2_).setNode(0, 5).setNode(1, 7));
    stamps.add(Resistor2.create(r3_).setNode(0, 7).setNode(1, 11));
    stamps.add(Resistor2.create(r4_).setNode(0, 7).setNode(1, 9));
    stamps.add(Capacitor.create(c3_).setNode(0, 9).setNode(1, 11));
    // C1 and C2 join matching nodes of the two halves, each stamped once at its own value.
    stamps.add(Capacitor.create(c1_).setNode(0, 4).setNode(1, 5));
    stamps.add(Capacitor.create(c2_).setNode(0, 6).setNode(1, 7));
    // Pins 0 and 1 take the R4/C3 nodes 8 and 9, and pins 3 and 2 take the outputs 10 and 11.
    stamps.add(new app.stamp.OpAmpStamp(opAmpGbw()).setNode(3, 10).setNode(2, 11).setNode(1, 9).setNode(0, 8));
    stamps.add(new Ground().setNode(0, 1));
    stamps.add(new Voltmeter().setNode(0, 11).setNode(1, 10));
    // Node 1 is ground; the source drives nodes 2 and 3 with +-0.5 V and the voltmeter reads the
    // outputs 10 and 11 against each other.
    return Simulation.Sweep.createGainSweep(stamps, getNominalValue());
  }
  // Returns cs times |N(jω)/Q(jω)|, where N = a0 + a1·s + a2·s² + a3·s³ and Q = 1 + b1·s + b2·s² +
  // b3·s³. At DC this is cs·(R1+R2), and at high frequency it tends to cs·a3/b3 = cs·R1. With R1 =
  // R2 = 1 kΩ and cs = 2, that is 4000 at DC and 2000 at high frequency.
  @Override
  public final double[] getPhases(double[] freq) {
    // The differential input impedance is twice that of one half, in which C1 and C2 count cs
    // times.
    final double c1 = cs * c1_, c2 = cs * c2_;
    final double a0 = r1_ + r2_,
      a1 = c1 * r1_ * r2_ + (r3_ * r4_ + (r1_ + r2_) * (r3_ + r4_)) * c3_,
      a2 = (c1 * r1_ * (r3_ * r4_ + r2_ * r4_ + r2_ * r3_) + c2 * r3_ * r4_ * (r1_ + r2_)) * c3_,
      a3 = r1_ * c1 * r2_ * c2 * c3_ * r3_ * r4_,
      b1 = c1 * r2_ + (r3_ + r4_) * c3_,
      b2 = ((r3_ * r4_ + (r3_ + r4_) * r2_) * c1 + c2 * r3_ * r4_) * c3_,
      b3 = r2_ * r3_ * r4_ * c1 * c2 * c3_;

    final double[] phases = new double[freq.length];
    for (int i = 0; i != phases.length; ++i) {
      final double a = 2 * Math.PI * freq[i];
      final double aa = a * a;
      // Substituting s = jω, the even powers form the real part with alternating signs and the odd
      // powers form the imaginary part.
      phases[i] = cs * new Complex(a0 - a2 * aa, a * (a1 - a3 * aa))
        .divide(1 - b2 * aa, a * (b1 - aa * b3)).abs();
    }
    return phases;
  }

  @Override
  public final Component findProperty(String p, boolean deep) {
    // Unknown ids return null, and deep is not used. U1 carries the minimum gain-bandwidth detail,
    // computed from the current parts.
    switch (p) {
      case "R1":
        return new Component(this, p, 1, r1_nom_, r1_);
      case "R2":
        return new Component(this, p, 1, r2_nom_, r2_);
      case "R3":
        return new Component(this, p, 1, r3_nom_, r3_);
      case "U1":
        return new Component(this, p, 47,
          TheApp.loadString(cs == 2 ? R.string.LblFDA : R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW),
          UnitFormatter.formatHertz(opAmpGbw()));
      case "R4":
        return new Component(this, p, 1, r4_nom_, r4_);
      case "C1":
        return new Component(this, p, 4, c1_nom_, c1_);
      case "C2":
        return new Component(this, p, 4, c2_nom_, c2_);
      case "C3":
        return new Component(this, p, 4, c3_nom_, c3_);
      default:
        return null;
    }
  }

  @Override
  public final ArrayList listProperties(boolean ext) {
    final ArrayList a = new ArrayList();
    a.add(new Component(this, "C1", 4, c1_nom_, c1_));
    a.add(new Component(this, "C2", 4, c2_nom_, c2_));
    a.add(new Component(this, "C3", 4, c3_nom_, c3_));
    a.add(new Component(this, "R1", 1, r1_nom_, r1_));
    a.add(new Component(this, "R2", 1, r2_nom_, r2_));
    a.add(new Component(this, "R3", 1, r3_nom_, r3_));
    a.add(new Component(this, "R4", 1, r4_nom_, r4_));

    // These are the same gain, coefficient and section calculations as in listElements. They feed
    // the U1 detail and the G, F, Q and F3 labels drawn by buildSchematic.
    final double gain = nominalGain();
    final double h2 = computeA();
    final double h5 = computeB();
    final double h6 = computeD();
    final PoleSet poles = cubicSections(h2, h5, h6);
    final double gbw = gbwFromGain(gain, poles);
    a.add(new Component(this, "U1", 47, TheApp.loadString(cs == 2 ? R.string.LblFDA : R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw)));

    // overall: gain, cutoff frequencies, Q factors and -3 dB frequency
    a.add(new Component(this, "G", -49, gainLabel(gain)));
    // Each of F and Q lists both sections, index 0 first.
    a.add(new Component(this, "F", -49, TheApp.formatString(R.string.FltSchCutoffFreq2, UnitFormatter.formatHertz(poles.frequencies[0]), UnitFormatter.formatHertz(poles.frequencies[1]))));
    a.add(new Component(this, "Q", -49, TheApp.formatString(R.string.FltSchQ2, UnitFormatter.formatScientific(poles.qFactors[0]), UnitFormatter.formatScientific(poles.qFactors[1]))));
    a.add(new Component(this, "F3", -49, TheApp.formatString(R.string.FltSchFreq3dB1, UnitFormatter.formatHertz(integratedOscillation(h2, h5, h6)))));
    return a;
  }

  @Override
  public final float[][] getPoints() {
    // Four fixed arrays, independent of the part values.
    return new float[][]{new float[]{1, 1}, new float[]{1}, new float[]{1},
      new float[]{1}};
  }

  @Override
  public final ArrayList listElements(boolean wide) {
    final ArrayList a = new ArrayList();

    // Pairs shown in order: gain in linear and dB form, cutoff and Q of section 1, cutoff and Q of
    // section 2, the −3 dB frequency and the amplifier gain-bandwidth.
    final double gain = nominalGain();
    final double h2 = computeA();
    final double h5 = computeB();
    final double h6 = computeD();
    final PoleSet poles = cubicSections(h2, h5, h6);
    a.add(new StringPair(TheApp.loadString(R.string.SchGain),
      TheApp.formatString(R.string.SchGain2,
      UnitFormatter.formatScientific(gain),
      UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
    a.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "1"),
      UnitFormatter.formatHertz(poles.frequencies[0])));
    a.add(new StringPair(TheApp.loadString(R.string.FltQ),
      UnitFormatter.formatScientific(poles.qFactors[0])));
    a.add(new StringPair(TheApp.formatString(R.string.FltCutF1, "2"),
      UnitFormatter.formatHertz(poles.frequencies[1])));
    a.add(new StringPair(TheApp.loadString(R.string.FltQ),
      UnitFormatter.formatScientific(poles.qFactors[1])));
    a.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB),
      UnitFormatter.formatHertz(integratedOscillation(h2, h5, h6))));
    final double gbw = gbwFromGain(gain, poles);
    a.add(new StringPair(TheApp.loadString(R.string.FltGBW),
      UnitFormatter.formatHertz(gbw)));
    return a;
  }

  @Override
  final double nominalGain() {
    // With R1 = R2 = R this is R3/(2R); gain 1 with R = 1 kΩ needs R3 = 2 kΩ. That is why the
    // other methods scale g_ by 2.
    return r3_ / (r1_ + r2_);
  }

  @Override
  public final ArrayList listChildren(boolean ext) {
    // The drawing must match cs, since the fully differential one shows C1 and C2 across the
    // halves.
    return cs == 2 ? buildFullyDiffSchematic() : buildSchematic();
  }

  @Override
  public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
    if (rSeries != null && cSeries != null) {
      // find optimal nominal state
      final Quad q = (Quad) CircuitElement.closestRatios(g_ * 2, 1000,
        rSeries).get(0);
      r1_nom_ = r2_nom_ = q.yMin;
      r1_ = r2_ = q.yMin;
      r3_nom_ = q.xMin;
      r3_ = q.xMax;
      // With R1, R2 and R3 fixed, R4 and the capacitors come from the series search.
      computeComponents(rSeries, cSeries);
    } else {
      // Fallback when either series is null: R1 = R2 = 1 kΩ, R3 = 2000·g_ and R4 = min(1000,
      // R3)/10. For example, g_ = 1 gives R3 = 2 kΩ and R4 = 100 Ω, and g_ = 0.05 gives R3 = 100 Ω
      // and R4 = 10 Ω.
      r1_nom_ = r2_nom_ = 1000;
      r1_ = r2_ = 1000;
      r3_ = r3_nom_ = g_ * 2000;
      r4_ = r4_nom_ = Math.min(1000, r3_) / 10;

      // estimate component values
      final double w2 = 2 * Math.PI * fc0_ * rk_;
      final double t1 = 1 / (2 * Math.PI * fc_);
      final double t2 = 1 / (q_ * w2);
      final double t3 = 1 / (w2 * w2);
      final double A = t1 + t2;
      final double B = t2 * t1 + t3;
      final double D = t1 * t3;
      final double M = Math.min(Math.min(A, B), D) / 1e3;
      // Solves the exact capacitors for that fixed R4. If the solver throws, the capacitor fields
      // keep their earlier values.
      try {
        final NewtonSolver.MultiFunction function = makeResidualSystem(A, B, D, r1_,
          r2_, r3_, r4_);
        final double[] oInit = new double[]{0.001, 0.001, 0.001};
        NewtonSolver.solve(function, oInit, M, 100);
        c1_ = c1_nom_ = oInit[0];
        c2_ = c2_nom_ = oInit[1];
        c3_ = c3_nom_ = oInit[2];
      } catch (Exception e) {
      }
      // Replaces every actual value with its nominal value rounded to the series that were passed
      // in.
      sweepAll(rSeries, cSeries, lSeries);
    }
  }

  @Override
  public final void setValue(String propId, double nomValue) throws CalcException {
    // Zero is rejected too. An accepted value is stored as both nominal and actual, unrounded,
    // with no redesign. An unknown id changes nothing.
    if (nomValue <= 0) {
      throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propId));
    }
    switch (propId) {
      case "R1":
        r1_nom_ = nomValue;
        r1_ = nomValue;
        break;
      case "R2":
        r2_nom_ = nomValue;
        r2_ = nomValue;
        break;
      case "R3":
        r3_nom_ = nomValue;
        r3_ = nomValue;
        break;
      case "R4":
        r4_nom_ = nomValue;
        r4_ = nomValue;
        break;
      case "C1":
        c1_nom_ = nomValue;
        c1_ = nomValue;
        break;
      case "C2":
        c2_nom_ = nomValue;
        c2_ = nomValue;
        break;
      case "C3":
        c3_nom_ = nomValue;
        c3_ = nomValue;
        break;
    }
  }

  @Override
  final double computePeakQ() {
    // Returns the frequency of section 1 of the factored actual polynomial, not a Q value.
    return cubicSections(computeA(), computeB(), computeD()).frequencies[1];
  }

  @Override
  public final void setSweep(String propId, double nomValue, double[] r,
                             double[] c, double[] lSeries) throws CalcException {
    // The user fixes one part and the others are solved to keep the targets. Non-positive values
    // are refused before any field changes.
    if (nomValue <= 0) {
      throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propId));
    }

    switch (propId) {
      case "C1": {
        // tuning by C1 is not supported
        throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
      }
      case "C2": {
        // Unknowns are C1, C3 and R4, starting from 1 mF, 1 mF and R1.
        final double[] oInit = new double[]{0.001, 0.001, r1_};
        try {
          final double w2 = 2 * Math.PI * fc0_ * rk_;
          final double t1 = 1 / (2 * Math.PI * fc_);
          final double t2 = 1 / (q_ * w2);
          final double t3 = 1 / (w2 * w2);
          final double A = t1 + t2;
          final double B = t2 * t1 + t3;
          final double D = t3 * t1;
          // H1 = R1∥R2, H2 = 1/(R1+R2) and H5 = C2·R3, matching the parameters of
          // componentEquationsLowEval.
          final double H2 = 1 / (r1_ + r2_);
          final double H1 = r1_ * r2_ * H2;
          final double H5 = nomValue * r3_;
          final NewtonSolver.MultiFunction function =
            (s, o) -> componentEquationsLowEval(H1, H2, A, H5, B, D, s, o);
          NewtonSolver.solve(function, oInit, Math.min(Math.min(A, B), D) / 1e3, 100);
        } catch (Exception e) {
          throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
        }
        // Any non-positive part rejects the fixed C2. No field has been written yet, so a failure
        // leaves the design as it was.
        if (oInit[0] <= 0 || oInit[1] <= 0 || oInit[2] <= 0) {
          throw new CalcException(TheApp.formatString(R.string.SchExValTooLow2, propId, UnitFormatter.formatFaradNoSpace(nomValue)));
        }

        // C2 is kept exactly as entered, while the solved parts are rounded to their series.
        c2_nom_ = nomValue;
        c2_ = nomValue;
        c1_nom_ = oInit[0];
        c3_nom_ = oInit[1];
        r4_nom_ = oInit[2];
        c1_ = ESeries.roundToNearest(c1_nom_, c);
        c3_ = ESeries.roundToNearest(c3_nom_, c);
        r4_ = ESeries.roundToNearest(r4_nom_, r);
        return;
      }
      case "C3": {
        // Unknowns are C1, C2 and R4 with C3 fixed; H2 = C3·R3 and H3 = 1/(R1+R2).
        final double[] oInit = new double[]{0.001, 0.001, r1_};
        try {
          final double w2 = 2 * Math.PI * fc0_ * rk_;
          final double t1 = 1 / (2 * Math.PI * fc_);
          final double t2 = 1 / (q_ * w2);
          final double t3 = 1 / (w2 * w2);
          final double A = t1 + t2;
          final double B = t2 * t1 + t3;
          final double D = t3 * t1;
          final double H3 = 1 / (r1_ + r2_);
          final double H1 = r1_ * r2_ * H3;
          final double H2 = nomValue * r3_;
          final NewtonSolver.MultiFunction function =
            (s, o) -> componentEquationsHighEval(H1, H2, H3, nomValue, A, B, D, s, o);
          NewtonSolver.solve(function, oInit, Math.min(Math.min(A, B), D) / 1e3, 100);
        } catch (Exception e) {
          throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
        }
        // Same all-positive check as for C2, with the same guarantee that state is untouched on
        // failure.
        if (oInit[0] <= 0 || oInit[1] <= 0 || oInit[2] <= 0) {
          throw new CalcException(TheApp.formatString(R.string.SchExValTooBig2, propId, UnitFormatter.formatFaradNoSpace(nomValue)));
        }

        c3_nom_ = nomValue;
        c3_ = nomValue;
        c1_nom_ = oInit[0];
        c2_nom_ = oInit[1];
        r4_nom_ = oInit[2];
        c1_ = ESeries.roundToNearest(c1_nom_, c);
        c2_ = ESeries.roundToNearest(c2_nom_, c);
        r4_ = ESeries.roundToNearest(r4_nom_, r);
        return;
      }
      case "R1":
      case "R2":
        // R1 and R2 stay equal, and R3 follows to hold gain g_. For example, g_ = 1 and 10 kΩ give
        // a nominal R3 of 20 kΩ before rounding.
        r1_nom_ = nomValue;
        r1_ = nomValue;
        r2_nom_ = nomValue;
        r2_ = nomValue;
        r3_nom_ = g_ * (nomValue + nomValue);
        r3_ = ESeries.roundToNearest(r3_nom_, r);
        break;
      case "R3": {
        r3_nom_ = nomValue;
        r3_ = nomValue;
        // The inverse of the R1/R2 case, R1 = R2 = R3/(2·g_). For example, R3 = 22 kΩ with g_ = 2
        // gives 5.5 kΩ nominal, then rounded.
        final double r1 = nomValue / (g_ + g_);
        r1_nom_ = r1;
        r2_nom_ = r1;
        r2_ = r1_ = ESeries.roundToNearest(r1, r);
        break;
      }
      case "R4":
        // Solves the capacitors for the given R4, which is stored unrounded. The return skips
        // computeComponents, which would choose R4 itself.
        try {
          final double w2 = 2 * Math.PI * fc0_ * rk_;
          final double t1 = 1 / (2 * Math.PI * fc_);
          final double t2 = 1 / (q_ * w2);
          final double t3 = 1 / (w2 * w2);
          final double A = t1 + t2;
          final double B = t2 * t1 + t3;
          final double D = t1 * t3;
          final NewtonSolver.MultiFunction function = makeResidualSystem(A, B, D,
            r1_, r2_, r3_, nomValue);
          final double[] oInit = new double[]{0.001, 0.001, 0.001};
          NewtonSolver.solve(function, oInit, Math.min(Math.min(A, B), D) / 1e3, 100);
          c1_nom_ = oInit[0];
          c2_nom_ = oInit[1];
          c3_nom_ = oInit[2];
          c1_ = ESeries.roundToNearest(c1_nom_, c);
          c2_ = ESeries.roundToNearest(c2_nom_, c);
          c3_ = ESeries.roundToNearest(c3_nom_, c);
        } catch (Exception e) {
          throw new CalcException(TheApp.loadString(R.string.SchNoSolution));
        }
        r4_nom_ = nomValue;
        r4_ = nomValue;
        return;
      default: {
        return;
      }
    }
    // Only the R1/R2 and R3 branches reach this, re-searching R4 and the capacitors for the new
    // resistors.
    computeComponents(r, c);
  }

  @Override
  public final void sweepAll(double[] r, double[] c, double[] lSeries) {
    c1_ = ESeries.roundToNearest(c1_nom_, c);
    c2_ = ESeries.roundToNearest(c2_nom_, c);
    c3_ = ESeries.roundToNearest(c3_nom_, c);
    r1_ = ESeries.roundToNearest(r1_nom_, r);
    r2_ = ESeries.roundToNearest(r2_nom_, r);
    r3_ = ESeries.roundToNearest(r3_nom_, r);
    r4_ = ESeries.roundToNearest(r4_nom_, r);
  }

  @Override
  public final void loadProperties(ParamMap p) throws CalcException {
    // Each pole comes from EllipticCoefficients for order 3: index 1 gives the real pole, scaled
    // by f into Hz, and index 2 gives the complex pair. rk_ stays normalised and is multiplied by
    // fc0_ wherever it is used.
    g_ = p.getDouble("Gain");
    final double f = p.getDouble("Freq");

    // set filter parameters
    final double rdB = p.getDouble("RdB");
    final FilterResponse type = (FilterResponse) p.getRaw("T");
    fc_ = EllipticCoefficients.pole(type, 3, 1, rdB).magnitude() * f;
    final EllipticCoefficients r = EllipticCoefficients.pole(type, 3, 2, rdB);
    q_ = r.qFactor();
    rk_ = r.magnitude();

    // derived values shown for information
    fc0_ = p.getDouble("Freq");
    p.put("F1", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "1"), UnitFormatter.formatHertz(fc_)));
    p.put("Q1", new Message(-1, R.string.FltInQ, "0.5"));
    p.put("F2", new Message(-1, TheApp.formatString(R.string.FltInCutF1, "2"), UnitFormatter.formatHertz(fc0_ * rk_)));
    p.put("Q2", new Message(-1, R.string.FltInQ, UnitFormatter.formatScientific(q_)));
    p.put("Att", new Message(-1, R.string.FltInAtt, UnitFormatter.formatDb(ripplePeakDb(3, g_, type, rdB))));
  }

  @Override
  public final Choice[] getOutputs() {
    final OhmUnit[] r = OhmUnit.values();
    return new Choice[]{
      new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
        TheApp.formatString(R.string.TuneTgtGain2,
          UnitFormatter.formatScientific(g_),
          UnitFormatter.formatDb(UnitFormatter.voltageToDb(g_))),
        "R1,R2", UnitFormatter.formatResistance(r1_), r,
        new String[]{"R1,R2", "R3", TheApp.loadString(R.string.TuneHdrDev)}),
      new Choice(R.string.TuneLblQF, TheApp.loadString(R.string.TuneLblQF),
        TheApp.formatString(R.string.TuneTgtQF3, UnitFormatter.formatHertz(fc_),
          UnitFormatter.formatScientific(q_), UnitFormatter.formatHertz(fc0_ * rk_)),
        "R4", UnitFormatter.formatResistance(r4_), r,
        new String[]{"R4", TheApp.formatString(R.string.TuneHdrF1, "1"),
          TheApp.loadString(R.string.TuneHdrQ),
          TheApp.formatString(R.string.TuneHdrF1, "2")})};
  }

  @Override
  public final void runSweep(int var, double r3n, double[] r, double[] c, double[] lSeries, Solver.Listener l) {
    if (var == R.string.TuneLblGain) {
      // Passes 2·g_, the R3-to-R1 ratio that gives gain g_ when R1 = R2, with r3n and 10·r3n as
      // bounds.
      CircuitElement.reportSweep(l, g_ + g_, r3n, r3n * 10, UnitFormatter::formatResistance, r);
    } else if (var == R.string.TuneLblQF) {
      // Same targets and factors as computeComponents. Each R4 candidate k from the iterator gets
      // exact capacitors, which are then rounded.
      final double w2 = 2 * Math.PI * fc0_ * rk_;
      final double t1 = 1 / (2 * Math.PI * fc_);
      final double t2 = 1 / (q_ * w2);
      final double t3 = 1 / (w2 * w2);
      final double A = t1 + t2;
      final double B = t2 * t1 + t3;
      final double D = t1 * t3;
      final double r1_r2 = r1_ * r2_ / (r1_ + r2_);
      final double d_r2 = r3_ / (r1_ + r2_) + 1;
      final double r1_r2x2 = r3_ * r1_r2;
      final double r1_r2x3 = (r3_ + r2_) * r1_ / (r1_ + r2_);

      final double[] oInit = new double[3];

      final ESeries.ValueIterator iter = ESeries.floorIterator(r3n, r);
      do {
        final double k = iter.current();
        try {
          final NewtonSolver.MultiFunction function = makeResidualSystem(A, B, D,
            r1_, r2_, r3_, k);
          oInit[0] = 0.001;
          oInit[1] = 0.001;
          oInit[2] = 0.001;
          NewtonSolver.solve(function, oInit, Math.min(Math.min(A, B), D) / 1e3, 100);

          // round to nearest available values
          final double o1 = ESeries.roundToNearest(oInit[0], c);
          final double o2 = ESeries.roundToNearest(oInit[1], c);
          final double o3 = ESeries.roundToNearest(oInit[2], c);

          // Rebuilds A, B and D from the rounded capacitors and k with the same formulas as the
          // margin in computeComponents, then factors them into sections.
          final PoleSet poles = cubicSections(cs * o1 * r1_r2 + (d_r2 * k + r3_) * o3,
            cs * o3 * ((r1_r2x2 + k * r1_r2x3) * o1 + r3_ * o2 * k),
            cs * cs * o1 * o2 * o3 * k * r1_r2x2);

          // Reports R4, the section 0 frequency, the section 1 Q and the section 1 frequency,
          // matching the getOutputs headers.
          l.onMessage(new String[]{UnitFormatter.formatResistance(k),
            UnitFormatter.formatHertz(poles.frequencies[0]),
            UnitFormatter.formatScientific(poles.qFactors[1]),
            UnitFormatter.formatHertz(poles.frequencies[1])});
        } catch (Exception e) {
        }

        // go to next point
        if (!iter.hasNext() || !l.isRunning()) {
          break;
        }
      } while (true);
    }
  }

  @Override
  public final Complex[] getComplexResponses(int var, double[] freq) {
    // Passes the gain negated, with the coefficients in order D, B, A, highest power first; var is
    // not used.
    return secondOrderBandComplex(freq, -nominalGain(), computeD(), computeB(), computeA());
  }

  @Override
  public final MutableValue[] getSamples(int var, double minFreq, double maxFreq, int n) {
    // Same inputs as getComplexResponses, sampled at n points between minFreq and maxFreq.
    return thirdOrderHighPassPoints(minFreq, maxFreq, n, -nominalGain(), computeD(), computeB(), computeA());
  }

  @Override
  public final double[] getMagnitudes(int var, double[] freq) {
    // Uses only the coefficients, so unlike the other two curves it carries no gain term.
    return biquadMagnitude(freq, computeD(), computeB(), computeA());
  }
}
