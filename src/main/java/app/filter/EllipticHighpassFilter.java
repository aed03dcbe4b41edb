/*
 * Designs an elliptic LC highpass ladder from user inputs, keeps its nominal and adjustable
 * component values, draws its schematic and builds a netlist for a gain sweep. The constructor
 * registers the inputs. loadProperties reads them, refuses attenuation not above ripple and
 * allocates the value arrays by topology, so it must run before computeAll. computeAll picks the
 * odd- or even-order design routine, which fill the nominal and actual arrays together. It then
 * rescales them for balanced forms, or sets every value to -1 when any nominal value is negative.
 * sweepAll and setSweep change only the actual values, while listChildren and getCircuit read the
 * arrays to draw and simulate the same circuit.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.Inductor;
import app.stamp.Resistor;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

final class EllipticHighpassFilter extends CircuitElement implements Simulation
{

  /**
   * Ladder form choices. Series forms put capacitors in the signal path, with inductor–capacitor
   * branches to ground, or across the rails when balanced. Shunt forms put shunt inductors first,
   * with parallel capacitor–inductor pairs in the path.
   */
  enum Topology
  {
    SeriesSingleEnded(R.string.FltInSeriesSE), ShuntSingleEnded(R.string.FltInShuntSE), SeriesBalanced(R.string.FltInSeriesBal), ShuntBalanced(R.string.FltInShuntBal);

    private final String label;


    private Topology(final int _label)
    {
      // Labels are resolved from string resources once, when the enum is initialized. toString
      // returns them, so the choice list shows readable text.
      this.label = TheApp.loadString(_label);
    }


    @Override
    public final String toString()
    {
      return this.label;
    }
  }


  // actual (possibly adjusted) values:
  private double[] capacitances, inductances;
  // designed values:
  private double[] nominalCapacitances, nominalInductances;
  /**
   * Inputs set by loadProperties. cornerFreq is already scaled to hertz, and termResistance serves
   * as both the source and the load resistance in getCircuit.
   */
  private double rippleDb = 0, cornerFreq = 0, attenuationDb = 0, termResistance = 0;
  private Topology topology = Topology.SeriesSingleEnded;
  private int order = 0;
  /**
   * Set only by computeOddValues, so listElements shows it only for odd orders.
   */
  private double criticalQ;


  EllipticHighpassFilter(final int mode)
  {
    super(FilterType.HighpassEllipticLC, mode);

    // Each numeric input gets a default and limits. Order is a choice from 3 to 11, and the
    // implementation is a choice among the Topology values, defaulting to the current topology.
    final AbstractMap ps = this.getPropertySet();
    ps.put("F", new Message(3, R.string.FltInCornerFreqM, "1", 0.000001, 10000));
    ps.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3));
    ps.put("A", new Message(3, R.string.FltInAttEll, "40", 3, 200));
    ps.put("O", new Message(5, R.string.FltInOrder, 5, new Integer[] { 3, 4, 5, 6, 7, 8, 9, 10, 11 }));
    ps.put("Z", new Message(3, R.string.FltInRsrcRterm, "50", 1, 1000000));
    ps.put("I", new Message(5, R.string.ImpMatchInImplementation, this.topology, Topology.values()));
  }


  /**
   * Fills both value sets for even orders from the elliptic prototype. Each prototype coefficient
   * g becomes L = 1/(ls·g) or C = 1/(cs·g), the highpass transform. Branch stages take odd
   * coefficient indices upward, then even indices downward, while the other elements are written
   * from slot halfOrder on. For order 4, the first loop writes stage 0 and slot 2, slot 3 comes
   * from zeroFreqs[2], and the second loop writes stage 1 at i = 0.
   */
  private void computeEvenValues()
  {
    final int halfOrder = this.halfOrder();
    final EllipticCoefficients.EllipticResult c = EllipticCoefficients.ellipticPrototype(halfOrder, this.rippleDb, this.attenuationDb, 3);
    // With f = 1 MHz and R = 50 Ω, ws ≈ 1.59e-7, ls ≈ 125,664 and cs ≈ 3.14e8. A coefficient of 1
    // then gives L ≈ 7.96 µH and C ≈ 3.18 nF.
    final double ws = 1 / (this.cornerFreq * (2 * Math.PI));
    final double ls = 1 / (this.termResistance * ws), cs = this.termResistance / ws;
    int i, ix, ie;

    switch (this.topology)
    {
      case SeriesSingleEnded:
      case SeriesBalanced:
        for (i = 1, ix = 0, ie = halfOrder; i <= halfOrder; i += 2, ++ix, ++ie)
        {
          this.inductances[ix] = this.nominalInductances[ix] = 1 / (ls * c.poleReals[i]);
          this.capacitances[ix] = this.nominalCapacitances[ix] = 1 / (cs * c.poleImags[i]);
          this.capacitances[ie] = this.nominalCapacitances[ie] = 1 / (cs * c.zeroFreqs[i]);
        }
        // The middle series element reuses zeroFreqs[halfOrder]. For order 6, halfOrder is 3, so
        // slots 4 and 5 both come from zeroFreqs[3].
        this.capacitances[ie] = this.nominalCapacitances[ie] = 1 / (cs * c.zeroFreqs[halfOrder]);

        ++ie;
        // (halfOrder & ~1) - 2 is the highest even index below the odd ones already used. For
        // halfOrder 4 the loop visits i = 2, then 0.
        for (i = (halfOrder & ~1) - 2; i >= 0; i -= 2, ++ix, ++ie)
        {
          this.inductances[ix] = this.nominalInductances[ix] = 1 / (ls * c.poleReals[i]);
          // A non-positive pole imaginary part yields an infinite capacitance, which the layouts
          // draw as a plain wire instead of a capacitor.
          this.capacitances[ix] = this.nominalCapacitances[ix] = 0 < c.poleImags[i] ? 1 / (cs * c.poleImags[i]) : Double.POSITIVE_INFINITY;
          // Guards the last step. For order 8, i = 0 reaches ie = 8, one past the array, so that
          // slot is skipped.
          if (ie < this.order)
            this.capacitances[ie] = this.nominalCapacitances[ie] = 1 / (cs * c.zeroFreqs[i]);
        }
        break;

      // Shunt forms swap the roles. The same coefficients become the capacitors and parallel
      // inductors of the series pairs, and the shunt inductors start at slot halfOrder.
      case ShuntSingleEnded:
      case ShuntBalanced:
        for (i = 1, ix = 0, ie = halfOrder; i <= halfOrder; i += 2, ++ix, ++ie)
        {
          this.capacitances[ix] = this.nominalCapacitances[ix] = 1 / (cs * c.poleReals[i]);
          this.inductances[ix] = this.nominalInductances[ix] = 1 / (ls * c.poleImags[i]);
          this.inductances[ie] = this.nominalInductances[ie] = 1 / (ls * c.zeroFreqs[i]);
        }
        this.inductances[ie] = this.nominalInductances[ie] = 1 / (ls * c.zeroFreqs[halfOrder]);

        ++ie;
        for (i = (halfOrder & ~1) - 2; i >= 0; i -= 2, ++ix, ++ie)
        {
          this.capacitances[ix] = this.nominalCapacitances[ix] = 1 / (cs * c.poleReals[i]);
          // An infinite parallel inductor is an open branch, so shuntLayout and
          // shuntBalancedLayout leave it out of the drawing.
          this.inductances[ix] = this.nominalInductances[ix] = 0 < c.poleImags[i] ? 1 / (ls * c.poleImags[i]) : Double.POSITIVE_INFINITY;
          if (ie < this.order)
            this.inductances[ie] = this.nominalInductances[ie] = 1 / (ls * c.zeroFreqs[i]);
        }
        break;
    }
  }


  /**
   * Odd-order counterpart that takes its coefficients from ellipticPoles and keeps their scale as
   * the critical Q. For order 5 (halfOrder 2), the first loop writes stage 0 and slot 2, and slot
   * 3 comes from numeratorB[2]. The descending loop from i = 1 then writes stage 1 and slot 4,
   * filling all five capacitors and both inductors.
   */
  private void computeOddValues()
  {
    final int halfOrder = this.halfOrder();
    final EllipticCoefficients.BandCoefficients lc = EllipticCoefficients.ellipticPoles(halfOrder, this.rippleDb, this.attenuationDb);
    this.criticalQ = lc.scale;
    final double ws = 1 / (this.cornerFreq * (2 * Math.PI));
    final double ls = 1 / (this.termResistance * ws), cs = this.termResistance / ws;
    int i, ix, ie;

    switch (this.topology)
    {
      case SeriesSingleEnded:
      case SeriesBalanced:
        ie = this.halfOrder();
        for (i = 0, ix = 0; i < halfOrder; i += 2, ++ix, ++ie)
        {
          this.inductances[ix] = this.nominalInductances[ix] = 1 / (ls * lc.denominatorB[i]);
          this.capacitances[ix] = this.nominalCapacitances[ix] = 1 / (cs * lc.numeratorA[i]);
          this.capacitances[ie] = this.nominalCapacitances[ie] = 1 / (cs * lc.numeratorB[i]);
        }
        // No bound check is needed here. For order 7 the writes land on slots 3, 4, 5 and 6,
        // exactly filling the array.
        this.capacitances[ie] = this.nominalCapacitances[ie] = 1 / (cs * lc.numeratorB[halfOrder]);
        ++ie;

        // Starts at the highest odd index below halfOrder. For order 3 it starts at -1 and runs no
        // step.
        for (i = (halfOrder & ~1) - 1; i > 0; i -= 2, ++ix, ++ie)
        {
          this.inductances[ix] = this.nominalInductances[ix] = 1 / (ls * lc.denominatorB[i]);
          this.capacitances[ix] = this.nominalCapacitances[ix] = 1 / (cs * lc.numeratorA[i]);
          this.capacitances[ie] = this.nominalCapacitances[ie] = 1 / (cs * lc.numeratorB[i]);
        }
        break;

      case ShuntSingleEnded:
      case ShuntBalanced:
        ie = halfOrder;
        for (i = 0, ix = 0; i < halfOrder; i += 2, ++ix, ++ie)
        {
          this.capacitances[ix] = this.nominalCapacitances[ix] = 1 / (cs * lc.denominatorB[i]);
          this.inductances[ix] = this.nominalInductances[ix] = 1 / (ls * lc.numeratorA[i]);
          this.inductances[ie] = this.nominalInductances[ie] = 1 / (ls * lc.numeratorB[i]);
        }
        this.inductances[ie] = this.nominalInductances[ie] = 1 / (ls * lc.numeratorB[halfOrder]);
        ++ie;

        for (i = (halfOrder & ~1) - 1; i > 0; i -= 2, ++ix, ++ie)
        {
          this.capacitances[ix] = this.nominalCapacitances[ix] = 1 / (cs * lc.denominatorB[i]);
          this.inductances[ix] = this.nominalInductances[ix] = 1 / (ls * lc.numeratorA[i]);
          this.inductances[ie] = this.nominalInductances[ie] = 1 / (ls * lc.numeratorB[i]);
        }
        break;
    }
  }


  /**
   * Returns a fixed schematic that reads no instance state: source and termination resistors,
   * three series capacitors, and two inductor–capacitor branches with their grounds. listChildren
   * falls back to it in its default case.
   */
  static ArrayList baseLayout()
  {
    final ArrayList list = new ArrayList();
    list.add(new CompositeShape(50, 0, Shape.resistorVertical, "Rs", 20, -20, 20, -20));
    list.add(new CompositeShape(450, 0, Shape.resistorVertical, "Rt", 20, -20, 20, -20));

    list.add(new CompositeShape(75, 150, Shape.capacitorHorizontal, "C1", 0, 30, 0, 30));
    list.add(new CompositeShape(225, 150, Shape.capacitorHorizontal, "C2", 0, 30, 0, 30));
    list.add(new CompositeShape(375, 150, Shape.capacitorHorizontal, "C3", 0, 30, 0, 30));
    list.add(new CompositeShape(175, -25, Shape.capacitorVertical, "C4", 10, 0, 10, 0));
    list.add(new CompositeShape(325, -25, Shape.capacitorVertical, "C5", 10, 0, 10, 0));

    list.add(new CompositeShape(175, 125, Shape.inductorVertical, "L1", 25, -50, 25, -50));
    list.add(new CompositeShape(325, 125, Shape.inductorVertical, "L2", 25, -50, 25, -50));

    list.add(new CompositeShape(50, -75, Shape.ground));
    list.add(new CompositeShape(175, -75, Shape.ground));
    list.add(new CompositeShape(325, -75, Shape.ground));
    list.add(new CompositeShape(450, -75, Shape.ground));

    list.add(new Line(new float[] { 50, 50 }, new float[] { 25, 150 }));
    list.add(new Line(new float[] { 425, 450, 450 }, new float[] { 150, 150, 25 }));
    list.add(new Line(new float[] { 125, 200 }, new float[] { 150, 150 }));
    list.add(new Line(new float[] { 275, 350 }, new float[] { 150, 150 }));

    list.add(new Junction(175, 150));
    list.add(new Junction(325, 150));
    return list;
  }


  /**
   * Draws the series form mirrored on an upper rail at y = 150 and a lower rail at y = -150, each
   * stage advancing 150 units. Series capacitors are labelled C(halfOrder+i), so the labels match
   * the array slots from halfOrder on. Each branch runs from the upper rail through L(i) and C(i)
   * to the lower rail instead of to ground.
   */
  private ArrayList seriesBalancedLayout()
  {
    final ArrayList list = new ArrayList();
    list.add(new TextLabel("I", 0, -200));
    list.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
    list.add(new Line(new float[] { 0, 50 }, new float[] { -150, -150 }));

    int stg = this.halfOrder(), i, stgx;
    float ox = 75, lx;
    for (i = 1; i <= stg; ++i, ox += 100 + 50)
    {
      stgx = stg + i;
      list.add(new CompositeShape(ox, 150, Shape.capacitorHorizontal, "C" + stgx, 0, 30, 0, -45));
      list.add(new CompositeShape(ox, -150, Shape.capacitorHorizontal, "C" + stgx, 0, 30, 0, -45));

      lx = ox + 100;
      list.add(new CompositeShape(lx, 100, Shape.inductorVertical, "L" + i, 20, -50, 20, -75));
      // An infinite capacitance from the even design is drawn as a longer wire from the inductor
      // down to the lower rail.
      if (this.capacitances[i - 1] < Double.POSITIVE_INFINITY)
      {
        list.add(new CompositeShape(lx, -50, Shape.capacitorVertical, "C" + i, 10, 0, 10, -45));
        list.add(new Line(new float[] { lx, lx }, new float[] { -100, -150 }));
      }
      else
        list.add(new Line(new float[] { lx, lx }, new float[] { -25, -150 }));
      list.add(new Line(new float[] { lx - 50, lx + 25 }, new float[] { 150, 150 }));
      list.add(new Line(new float[] { lx - 50, lx + 25 }, new float[] { -150, -150 }));
      list.add(new Line(new float[] { lx, lx }, new float[] { 125, 150 }));
      list.add(new Junction(lx, 150));
      list.add(new Junction(lx, -150));
    }

    // After the loop, i is halfOrder+1, so an odd order ends with series capacitor C(order). For
    // order 5 that is C5. Even orders end on a branch and only extend the rails.
    if ((this.order & 1) != 0)
    {
      stgx = stg + i;
      list.add(new CompositeShape(ox, 150, Shape.capacitorHorizontal, "C" + stgx, 0, 30, 0, -45));
      list.add(new CompositeShape(ox, -150, Shape.capacitorHorizontal, "C" + stgx, 0, 30, 0, -45));
      list.add(new Line(new float[] { ox + 50, ox + 100 }, new float[] { 150, 150 }));
      list.add(new Line(new float[] { ox + 50, ox + 100 }, new float[] { -150, -150 }));
    }
    else
    {
      // Moves the closing wire back 25 units so it starts where the last stage's rail segment
      // ended, at lx + 25.
      ox -= 25;
      list.add(new Line(new float[] { ox, ox + 100 }, new float[] { 150, 150 }));
      list.add(new Line(new float[] { ox, ox + 100 }, new float[] { -150, -150 }));
    }

    return list;
  }


  /**
   * Single-ended version of the series drawing: one rail, with each branch ending at its own
   * ground symbol at y = -75.
   */
  private ArrayList seriesLayout()
  {
    final ArrayList list = new ArrayList();
    list.add(new TextLabel("I", 0, -75));
    list.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));

    int stg = this.halfOrder(), i, stgx;
    float ox = 75, lx;
    for (i = 1; i <= stg; ++i, ox += 100 + 50)
    {
      stgx = stg + i;
      list.add(new CompositeShape(ox, 150, Shape.capacitorHorizontal, "C" + stgx, 0, 30, 0, -45));

      lx = ox + 100;
      list.add(new CompositeShape(lx, 125, Shape.inductorVertical, "L" + i, 20, -50, 20, -75));
      // When the capacitor is infinite, a wire from ground up to the inductor replaces it.
      if (this.capacitances[i - 1] < Double.POSITIVE_INFINITY)
        list.add(new CompositeShape(lx, -25, Shape.capacitorVertical, "C" + i, 10, 0, 10, -45));
      else
        list.add(new Line(new float[] { lx, lx }, new float[] { -75, 0 }));
      list.add(new CompositeShape(lx, -75, Shape.ground));
      list.add(new Line(new float[] { lx - 50, lx + 25 }, new float[] { 150, 150 }));
      list.add(new Junction(lx, 150));
    }

    if ((this.order & 1) != 0)
    {
      stgx = stg + i;
      list.add(new CompositeShape(ox, 150, Shape.capacitorHorizontal, "C" + stgx, 0, 30, 0, -45));
      list.add(new Line(new float[] { ox + 50, ox + 100 }, new float[] { 150, 150 }));
    }
    else
      list.add(new Line(new float[] { ox - 25, ox + 75 }, new float[] { 150, 150 }));

    return list;
  }


  /**
   * Draws the shunt form on two mirrored rails. Each stage has shunt inductor L(halfOrder+i)
   * between the rails and series capacitor C(i) on both rails. When finite, its parallel inductor
   * L(i) is drawn above the upper rail and below the lower one.
   */
  private ArrayList shuntBalancedLayout()
  {
    final ArrayList list = new ArrayList();
    list.add(new TextLabel("I", 0, -200));

    int stg = this.halfOrder(), i, stgx;
    float ox = 50;
    for (i = 1; i <= stg; ++i, ox += 100 + 50)
    {
      stgx = stg + i;
      list.add(new CompositeShape(ox, 50, Shape.inductorVertical, "L" + stgx, 20, -50, 20, -75));
      list.add(new CompositeShape(ox + 50, 150, Shape.capacitorHorizontal, "C" + i, 0, 30, 0, -45));
      list.add(new CompositeShape(ox + 50, -150, Shape.capacitorHorizontal, "C" + i, 0, 30, 0, -45));
      if (this.inductances[i - 1] < Double.POSITIVE_INFINITY)
      {
        list.add(new CompositeShape(ox + 25, 225, Shape.inductorHorizontal, "L" + i, 0, 20, 40, 20));
        list.add(new CompositeShape(ox + 25, -225, Shape.inductorHorizontal, "L" + i, 0, -25, 40, -25));
      }
      list.add(new Line(new float[] { ox - 50, ox + 25 }, new float[] { 150, 150 }));
      list.add(new Line(new float[] { ox - 50, ox + 25 }, new float[] { -150, -150 }));
      list.add(new Line(new float[] { ox, ox }, new float[] { 75, 225 }));
      list.add(new Line(new float[] { ox, ox }, new float[] { -75, -225 }));
      list.add(new Junction(ox, 150));
      list.add(new Junction(ox, -150));
      if (1 < i && this.inductances[i - 1] < Double.POSITIVE_INFINITY)
      {
        list.add(new Junction(ox, 225));
        list.add(new Junction(ox, -225));
      }
    }

    // Odd orders end with shunt inductor L(order). For order 7, halfOrder is 3 and i is 4, giving
    // L7.
    if ((this.order & 1) != 0)
    {
      stgx = stg + i;
      list.add(new CompositeShape(ox, 50, Shape.inductorVertical, "L" + stgx, 20, -50, 20, -75));
      list.add(new Line(new float[] { ox - 50, ox + 100 }, new float[] { 150, 150 }));
      list.add(new Line(new float[] { ox - 50, ox + 100 }, new float[] { -150, -150 }));
      list.add(new Line(new float[] { ox, ox }, new float[] { 75, 225 }));
      list.add(new Line(new float[] { ox, ox }, new float[] { -75, -225 }));
      list.add(new Junction(ox, 150));
      list.add(new Junction(ox, -150));
    }
    else
    {
      list.add(new Line(new float[] { ox - 50, ox + 50 }, new float[] { 150, 150 }));
      list.add(new Line(new float[] { ox - 50, ox + 50 }, new float[] { -150, -150 }));
      // i - 2 is the last stage's slot, so the outer connection is drawn only when that stage's
      // parallel inductor exists.
      if (this.inductances[i - 2] < Double.POSITIVE_INFINITY)
      {
        list.add(new Line(new float[] { ox, ox }, new float[] { 150, 225 }));
        list.add(new Line(new float[] { ox, ox }, new float[] { -150, -225 }));
        list.add(new Junction(ox, 150));
        list.add(new Junction(ox, -150));
      }
    }

    return list;
  }


  /**
   * Single-ended shunt drawing, with each shunt inductor going to its own ground at y = 0 and the
   * parallel inductors drawn above the rail.
   */
  private ArrayList shuntLayout()
  {
    final ArrayList list = new ArrayList();
    list.add(new TextLabel("I", 0, -75));

    int stg = this.halfOrder(), i, stgx;
    float ox = 50;
    for (i = 1; i <= stg; ++i, ox += 100 + 50)
    {
      stgx = stg + i;
      list.add(new CompositeShape(ox, 125, Shape.inductorVertical, "L" + stgx, 20, -50, 20, -75));
      list.add(new CompositeShape(ox + 50, 150, Shape.capacitorHorizontal, "C" + i, 0, 30, 0, -45));
      if (this.inductances[i - 1] < Double.POSITIVE_INFINITY)
        list.add(new CompositeShape(ox + 25, 225, Shape.inductorHorizontal, "L" + i, 0, 20, 40, 20));
      list.add(new CompositeShape(ox, 0, Shape.ground));
      list.add(new Line(new float[] { ox, ox }, new float[] { 150, 225 }));
      list.add(new Line(new float[] { ox - 50, ox + 25 }, new float[] { 150, 150 }));
      list.add(new Junction(ox, 150));
      if (1 < i && this.inductances[i - 1] < Double.POSITIVE_INFINITY)
        list.add(new Junction(ox, 225));
    }

    if ((this.order & 1) != 0)
    {
      stgx = stg + i;
      list.add(new CompositeShape(ox, 125, Shape.inductorVertical, "L" + stgx, 20, -50, 20, -75));
      list.add(new CompositeShape(ox, 0, Shape.ground));
      list.add(new Line(new float[] { ox, ox }, new float[] { 150, 225 }));
      list.add(new Line(new float[] { ox - 50, ox + 100 }, new float[] { 150, 150 }));
      list.add(new Junction(ox, 150));
    }
    else
    {
      list.add(new Line(new float[] { ox - 50, ox + 50 }, new float[] { 150, 150 }));
      if (this.inductances[i - 2] < Double.POSITIVE_INFINITY)
      {
        list.add(new Line(new float[] { ox, ox }, new float[] { 150, 225 }));
        list.add(new Junction(ox, 150));
      }
    }

    return list;
  }


  /**
   * Number of full stages: order 5 gives 2, and order 6 gives 3.
   */
  private int halfOrder()
  {
    return this.order >>> 1;
  }


  /**
   * A design counts as usable only when no nominal value is negative. computeAll writes -1
   * everywhere when a design fails, so this check also reports that state. Actual values are not
   * checked.
   */
  private boolean hasValidValues()
  {
    for (final double c : this.nominalCapacitances)
      if (c < 0) return false;

    for (final double l : this.nominalInductances)
      if (l < 0) return false;

    return true;
  }


  // ///////////////////////////////////////////// Simulation /////////////////////////////////////////////


  @Override
  public final Simulation.Sweep getCircuit()
  {
    if (this.hasValidValues()) // otherwise no valid design
    {
      ArrayList sch;
      {
        sch = new ArrayList();

        // Node 1 is the ground reference, as the Ground below sets. The sweep source drives node
        // 2, and the source resistor feeds the ladder input at node 3.
        sch.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        sch.add(Resistor.ofResistance(this.termResistance).setNode(0, 2).setNode(1, 3));

        final int halfOrder = this.halfOrder();
        int i, n = 3, ne, nx, nl;
        double b1, b2;// scaling factors for balanced filters
        switch (this.topology)
        {
          case SeriesBalanced:
          case ShuntBalanced:
            // Balanced forms are simulated as their single-ended equivalent: the doubled
            // capacitors are halved and the halved inductors doubled, because the two rail copies
            // sit in series. For example, a 1 nF design stored as 2 nF per rail is simulated as 1
            // nF.
            b1 = 0.5;
            b2 = 2;
            break;
          default:
            b1 = 1;
            b2 = 1;
        }

        switch (this.topology)
        {
          case SeriesSingleEnded:
          case SeriesBalanced:
            // nodes of the shunt branches follow the nodes of the main chain
            for (i = 0, ne = halfOrder, nx = ((this.order + 1) >>> 1) + 4; i < halfOrder; ++i, ++ne, ++nx)
            {
              // Each stage adds a series capacitor from n to a new node, then an L–C branch from
              // that node to ground through a side node nx. nx starts at ((order+1)>>>1)+4, one
              // past the last chain node, because the chain has (order+1)>>>1 capacitors from node
              // 3. For order 5, the chain uses nodes 3–6 and the branches use 7 and 8.
              sch.add(Capacitor.create(this.capacitances[ne] * b1).setNode(0, n).setNode(1, ++n));
              sch.add(Inductor.ofInductance(this.inductances[i]).setNode(0, nx).setNode(1, n));
              sch.add(Capacitor.create(this.capacitances[i]).setNode(0, 1).setNode(1, nx));
            }
            // ne reaches capacitances.length only for even orders, so only odd orders add this
            // final capacitor.
            if (ne < this.capacitances.length) // last capacitor
            {
              sch.add(Capacitor.create(b1 * this.capacitances[ne]).setNode(0, n).setNode(1, ++n));
            }
            break;

          case ShuntSingleEnded:
          case ShuntBalanced:
            for (i = 0, nl = halfOrder; i < halfOrder; ++i, ++nl)
            {
              // Each stage puts the inductor in slot nl from ground to the current node. It then
              // adds a parallel capacitor–inductor pair to the next node, which becomes the new
              // current node.
              sch.add(Inductor.ofInductance(this.inductances[nl]).setNode(0, 1).setNode(1, n));
              nx = n + 1;
              sch.add(Capacitor.create(this.capacitances[i] * b1).setNode(0, n).setNode(1, nx));
              sch.add(Inductor.ofInductance(this.inductances[i] * b2).setNode(0, n).setNode(1, nx));
              n = nx;
            }
            if (nl < this.inductances.length) // last inductor
            {
              sch.add(Inductor.ofInductance(this.inductances[nl]).setNode(0, 1).setNode(1, n));
            }
            break;
        }

        // n is now the output node. The load resistor, the ground and the voltmeter all attach
        // there, and the sweep is given the corner frequency.
        sch.add(Resistor.ofResistance(this.termResistance).setNode(0, 1).setNode(1, n));
        sch.add(new Ground().setNode(0, 1));
        sch.add(new Voltmeter().setNode(0, 1).setNode(1, n));
      }
      return Simulation.Sweep.createGainSweep(sch, this.cornerFreq);
    }
    // A failed design yields an empty sweep.
    return Simulation.Sweep.createEmpty();
  }


  // ///////////////////////////////////////////// CircuitElement /////////////////////////////////////////////


  @Override
  public final Component findProperty(final String name, final boolean withUnits)
  {
    // Names are a letter followed by a one-based index, so C3 maps to slot 2. A non-numeric
    // suffix, or an index past the array, returns null.
    if (name.startsWith("C"))
    {
      try
      {
        final int n = Integer.parseInt(name.substring(1)) - 1;
        if (n < this.nominalCapacitances.length) return new Component(this, name, 4, this.nominalCapacitances[n], this.capacitances[n]);
      }
      catch (final NumberFormatException nfe)
      {
        // ignore
      }
    }
    else if (name.startsWith("L"))
    {
      try
      {
        final int n = Integer.parseInt(name.substring(1)) - 1;
        if (n < this.nominalInductances.length) return new Component(this, name, 7, this.nominalInductances[n], this.inductances[n]);
      }
      catch (final NumberFormatException nfe)
      {
        // ignore
      }
    }
    return null;
  }


  @Override
  public final ArrayList listProperties(final boolean liveValues)
  {
    final ArrayList list = new ArrayList();
    // Capacitors are listed before inductors, each with its nominal and actual value. A failed
    // design yields a single no-solution entry instead.
    if (this.hasValidValues())
    {
      int i, n;
      for (i = 0; i < this.nominalCapacitances.length; ++i)
      {
        n = i + 1;
        final String ns = Integer.toString(n);
        list.add(new Component(this, "C" + ns, 4, this.nominalCapacitances[i], this.capacitances[i]));
      }
      for (i = 0; i < this.nominalInductances.length; ++i)
      {
        n = i + 1;
        final String ns = Integer.toString(n);
        list.add(new Component(this, "L" + ns, 7, this.nominalInductances[i], this.inductances[i]));
      }
    }
    else
      list.add(new Component(this, "I", -49, TheApp.loadString(R.string.SchNoSolution)));

    return list;
  }


  @Override
  public final float[][] getPoints()
  {
    // Six one-element arrays, each holding 1, whatever the design state.
    return new float[][] { new float[] { 1 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 }, new float[] { 1 } };
  }


  @Override
  public final ArrayList listElements(final boolean liveValues)
  {
    final ArrayList list = new ArrayList();
    if ((this.order & 1) != 0)
    {
      list.add(new StringPair(TheApp.loadString(R.string.FltCriticalQ), UnitFormatter.formatScientific(this.criticalQ)));
    }
    return list;
  }


  @Override
  public final ArrayList listChildren(final boolean liveValues)
  {
    // Chooses the drawing by topology. Each layout reads the computed arrays to decide which
    // infinite elements to leave out, so computeAll should run first.
    switch (this.topology)
    {
      case SeriesSingleEnded:
        return this.seriesLayout();
      case ShuntSingleEnded:
        return this.shuntLayout();
      case SeriesBalanced:
        return this.seriesBalancedLayout();
      case ShuntBalanced:
        return this.shuntBalancedLayout();
      default:
        return EllipticHighpassFilter.baseLayout();
    }
  }


  @Override
  public void computeAll(final double[] rSeries, final double[] cSeries, final double[] lSeries)
  {
    // Order parity selects the design routine. Both routines overwrite the nominal and actual
    // values of every slot.
    if ((this.order & 1) == 1) this.computeOddValues();
    else
      this.computeEvenValues();

    if (this.hasValidValues())
    {
      switch (this.topology)
      {
        case SeriesBalanced:
          // Series capacitors sit at slots halfOrder and above. Each rail carries one copy, and
          // two 2C capacitors in series give back C.
          for (int i = this.halfOrder(); i < this.capacitances.length; ++i)
          {
            this.nominalCapacitances[i] *= 2; // double series capacitors
            this.capacitances[i] *= 2;
          }
          break;

        case ShuntBalanced:
          // In shunt forms, the slots below halfOrder are the series pairs, with one copy on each
          // rail. Doubling C and halving L keeps the series total equal to the single-ended value.
          for (int i = 0, h = this.halfOrder(); i < h; ++i)
          {
            this.nominalCapacitances[i] *= 2; // double capacitor
            this.capacitances[i] *= 2;
            this.nominalInductances[i] *= 0.5; // halve inductor
            this.inductances[i] *= 0.5;
          }
          break;
      }
    }
    else // invalid values
    {
      // Setting every value to -1 keeps hasValidValues false. listProperties then reports no
      // solution, and getCircuit returns an empty sweep.
      for (int i = 0; i < this.nominalCapacitances.length; ++i)
      {
        this.nominalCapacitances[i] = -1; // invalid
        this.capacitances[i] = -1;
      }
      for (int i = 0; i < this.nominalInductances.length; ++i)
      {
        this.nominalInductances[i] = -1; // invalid
        this.inductances[i] = -1;
      }
    }
  }


  /**
   * Values cannot be edited directly, so every call fails.
   */
  @Override
  public final void setValue(final String name, final double value) throws CalcException
  {
    // none
    throw new CalcException();
  }


  @Override
  public final void setSweep(final String name, final double value, final double[] rSeries, final double[] cSeries, final double[] lSeries) throws CalcException
  {
    // Sets one actual value, allowed between 0.9 and 1.1 times its nominal value, and leaves the
    // nominal unchanged. With a nominal of 100 nF, 115 nF gives a ratio of 1.15 and is refused,
    // with 110 nF cited as the limit. Unknown names, non-numeric indices and indices past the
    // array are ignored.
    if (name.startsWith("C"))
    {
      try
      {
        final int n = Integer.parseInt(name.substring(1)) - 1;
        if (n < this.nominalCapacitances.length)
        {
          final double nv = value / this.nominalCapacitances[n];
          if (1.1 < nv) throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatFarad(1.1 * this.nominalCapacitances[n])));
          else if (nv < 0.9) throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatFarad(0.9 * this.nominalCapacitances[n])));
          else
            this.capacitances[n] = value;
        }
      }
      catch (final NumberFormatException nfe)
      {
        // ignore
      }
    }
    else if (name.startsWith("L"))
    {
      try
      {
        final int n = Integer.parseInt(name.substring(1)) - 1;
        if (n < this.nominalInductances.length)
        {
          final double nv = value / this.nominalInductances[n];
          if (1.1 < nv) throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatHenry(1.1 * this.nominalInductances[n])));
          else if (nv < 0.9) throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(0.9 * this.nominalInductances[n])));
          else
            this.inductances[n] = value;
        }
      }
      catch (final NumberFormatException nfe)
      {
        // ignore
      }
    }
  }


  @Override
  public final void sweepAll(final double[] rSeries, final double[] cSeries, final double[] lSeries)
  {
    // Rounds each actual value to the nearest member of the given series. It always starts from
    // the nominal value, so repeated calls do not drift.
    for (int i = 0; i < this.capacitances.length; ++i)
    {
      this.capacitances[i] = ESeries.roundToNearest(this.nominalCapacitances[i], cSeries);
    }
    for (int i = 0; i < this.inductances.length; ++i)
    {
      this.inductances[i] = ESeries.roundToNearest(this.nominalInductances[i], lSeries);
    }
  }


  @Override
  public final void loadProperties(final ParamMap ps) throws CalcException
  {
    // The frequency entry is scaled by one million, so an entry of 1 becomes 1,000,000 Hz.
    this.cornerFreq = 1000000 * ps.getDouble("F");
    this.rippleDb = ps.getDouble("RdB");
    this.attenuationDb = ps.getDouble("A");
    // Order and implementation come back as the raw choice objects and are cast.
    this.order = (Integer) ps.getRaw("O");
    this.termResistance = ps.getDouble("Z");

    this.topology = (Topology) ps.getRaw("I");

    // Attenuation equal to the ripple is refused as well.
    if (this.attenuationDb <= this.rippleDb)
    {
      throw new CalcException(TheApp.loadString(R.string.FltExAttRej));
    }

    // The arrays are reallocated on every load, dropping earlier values. Series forms hold order
    // capacitors and halfOrder inductors, and shunt forms the reverse; order 7 in a series form
    // gives 7 capacitors and 3 inductors. computeAll must run before any value is read.
    switch (this.topology)
    {
      case SeriesSingleEnded:
      case SeriesBalanced:
        this.nominalCapacitances = new double[this.order];
        this.capacitances = new double[this.nominalCapacitances.length];
        this.nominalInductances = new double[this.halfOrder()];
        this.inductances = new double[this.nominalInductances.length];
        break;
      case ShuntSingleEnded:
      case ShuntBalanced:
        this.nominalCapacitances = new double[this.halfOrder()];
        this.capacitances = new double[this.nominalCapacitances.length];
        this.nominalInductances = new double[this.order];
        this.inductances = new double[this.nominalInductances.length];
        break;
    }
  }
}
