/*
 * Sizes three resistors for a two-op-amp circuit whose transconductance is R2/(R1·R3), with the
 * Gain property divided by 1000 as the target. loadProperties sets the target and frequency that
 * computeAll reads. computeAll fills the resistor fields in one of two ways: with fixed 1 kΩ
 * picks, or by searching a standard-value series table for the smallest relative rounding error.
 * setValue, setSweep and sweepAll later adjust those same fields. The listing methods read them to
 * report resistor values, transconductance and the minimum gain-bandwidth of each op-amp.
 */
package amplifier;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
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

/**
 * All methods read and write the same shared fields, so reported results depend on which of
 * computeAll, setValue, setSweep or sweepAll ran last.
 */
final class CurrentSourceDiff extends CircuitElement
{
  // gain = r2Value / (r1Value * r3Value)
  private double gainScale;
  /**
   * Each resistor keeps an ideal target (Value) and the value actually used (Solved). computeAll
   * without a series table and setValue set both to the same number, and -1 marks a resistor not
   * yet solved.
   */
  private double r1Value;
  private double r1Solved;
  private double r2Value;
  private double r2Solved;
  private double r3Value;
  private double r3Solved;
  /**
   * Used only for the gain-bandwidth figures, never in the resistor search.
   */
  private double freq;

  /**
   * Starts unsolved and registers Gain and Freq as input properties with default text "1" and
   * "1000", which loadProperties later reads.
   */
  CurrentSourceDiff(int label)
  {
    super(CurrentSourceType.CurrSrcDiffInBipolarOut, label);
    
    gainScale = 0;
    freq = 0;
    
    // resistors are initially unsolved
    r1Value = -1;
    r2Value = -1;
    r3Value = -1;
    r1Solved = -1;
    r2Solved = -1;
    r3Solved = -1;
    
    AbstractMap<String,Message> titles = getPropertySet();
    titles.put("Gain", new Message(3, R.string.CurrSrcInGain, "1", 0.001, 1e8));
    titles.put("Freq", new Message(3, R.string.AmpInFreq, "1000", 1, 1e9));
  }
  
  /**
   * Builds a new list on each call. The resistors at y = 150 and y = −150 both carry the labels R1
   * and R2, matching the single R1 and R2 values this class reports.
   */
  static ArrayList buildLayout()
  {
    ArrayList shapes = new ArrayList<>();
    
    shapes.add(new CompositeShape(200, 50, Shape.opAmp, "U1", 40, -10, 40, -100));
    shapes.add(new CompositeShape(400, -25, Shape.opAmpFlipped, "U2", -75, -10, -125, -100));
    shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
    shapes.add(new CompositeShape(175, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
    shapes.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
    shapes.add(new CompositeShape(175, -150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
    shapes.add(new CompositeShape(375, 150, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
    
    // Each Line takes x coordinates then y coordinates, one vertex per index, so longer arrays
    // draw polylines.
    shapes.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
    shapes.add(new Line(new float[]{0, 50}, new float[]{-150, -150}));
    shapes.add(new Line(new float[]{150, 150}, new float[]{25, 150}));
    shapes.add(new Line(new float[]{150, 150}, new float[]{-25, -150}));
    shapes.add(new Line(new float[]{250, 250, 450, 450}, new float[]{-75, -150, -150, -100}));
    shapes.add(new Line(new float[]{250, 350, 350}, new float[]{150, 150, 0}));
    shapes.add(new Line(new float[]{450, 450, 500}, new float[]{-50, 150, 150}));

    shapes.add(new Junction(150, 150));
    shapes.add(new Junction(150, -150));
    shapes.add(new Junction(250, -150));
    shapes.add(new Junction(350, 150));
    shapes.add(new Junction(450, 150));
    
    // The minus mark sits beside the R1 input at y = 150 and the plus mark beside the one at y =
    // −150.
    shapes.add(new TextLabel(10, 160, "\u2212"));
    shapes.add(new TextLabel(10, -140, "+"));
    // Shares the name Gain with the transconductance text component that listProperties adds.
    shapes.add(new TextLabel("Gain", 75, -225));

    return shapes;
  }

  /**
   * Combines the voltage gain R2/R1 with freq and a factor of 100 through multiplyAll. It uses the
   * solved values, so it changes after computeAll or a sweep.
   */
  private double minGbwU1()
  {
    return multiplyAll(computeGain(), freq, 100);
  }

  /**
   * U2 is sized for unity voltage gain, so only freq and the factor of 100 enter its figure.
   */
  private double minGbwU2()
  {
    return multiplyAll(1, freq, 100);
  }

  /**
   * Uses the Solved fields, not the ideal targets, so it reflects the parts actually chosen.
   */
  private double computeGain()
  {
    return r2Solved / r1Solved;
  }

  /**
   * R1 = 1 kΩ, R2 = 2 kΩ and R3 = 1 Ω give 2000/(1000·1) = 2 S, the target for a Gain of 2000
   * after loadProperties divides it by 1000.
   */
  private double computeTransconductance()
  {
    return r2Solved / (r1Solved * r3Solved);
  }
  
  /**
   * Resistors report their target and chosen values. Op-amps add the minimum gain-bandwidth only
   * when isOpamp is false, and any other name yields null.
   */
  @Override
  public final Component findProperty(String property, boolean isOpamp)
  {
    switch (property)
    {
      case "R1":
        return new Component(this, property, 1, r1Value, r1Solved);

      case "R2":
        return new Component(this, property, 1, r2Value, r2Solved);
        
      case "R3":
        return new Component(this, property, 1, r3Value, r3Solved);
        
      case "U1":
        Component u1Component = new Component(this, property, 47, TheApp.loadString(R.string.LblOA));
        if (!isOpamp)
        {
          u1Component.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbwU1()));
        }
        return u1Component;
        
      case "U2":
        Component u2Component = new Component(this, property, 47, TheApp.loadString(R.string.LblOA));
        if (!isOpamp)
        {
          u2Component.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbwU2()));
        }
        return u2Component;
        
      default:
        return null;
    }
  }
  
  /**
   * Builds the same entries findProperty gives for R1, R2, R3, U1 and U2, plus a Gain text line
   * showing the transconductance.
   */
  @Override
  public final ArrayList<Component> listProperties(boolean isOpamp)
  {
    ArrayList<Component> comps = new ArrayList<>();
    
    comps.add(new Component(this, "R1", 1, r1Value, r1Solved));
    comps.add(new Component(this, "R2", 1, r2Value, r2Solved));
    comps.add(new Component(this, "R3", 1, r3Value, r3Solved));

    Component comp4 = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
    if (!isOpamp)
    {
      comp4.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbwU1()));
    }
    comps.add(comp4);

    Component comp5 = new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA));
    if (!isOpamp)
    {
      comp5.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbwU2()));
    }
    comps.add(comp5);

    String s = TheApp.formatString(R.string.CurrSrcGainTmAV1, UnitFormatter.formatSiemens(computeTransconductance()));
    comps.add(new Component(this, "Gain", -49, s));

    return comps;
  }

  @Override
  public final ArrayList<StringPair> listElements(boolean isOpamp)
  {
    ArrayList<StringPair> strings = new ArrayList<>();
    strings.add(new StringPair(TheApp.loadString(R.string.CurrSrcTransconductance), UnitFormatter.formatSiemens(computeTransconductance())));

    if (!isOpamp)
    {
      strings.add(new StringPair("U1 " + TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(minGbwU1())));
      strings.add(new StringPair("U2 " + TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(minGbwU2())));
    }
    
    return strings;
  }

  /**
   * Ignores isOpamp and returns the plain schematic.
   */
  @Override
  public final ArrayList listChildren(boolean isOpamp)
  {
    return buildLayout();    
  }

  /**
   * otherSeriesFloor and the last argument are not read here. The 0.1 split decides which resistor
   * carries the gain: at or above it, R2 scales with the gain while R3 starts from 1 Ω. Below it,
   * R1 and R2 start from 1 kΩ and R3 grows as 1/gainScale.
   */
  @Override
  public final void computeAll(double[] firstSeriesFloor, double[] otherSeriesFloor, double[] unused)
  {
    // Starting at the largest double lets any finite first error win.
    double smallestDiff = Double.MAX_VALUE;

    // Gain 100 gives gainScale 0.1 and takes this branch, while Gain 50 gives 0.05 and takes the
    // R3 branch.
    if (gainScale >= 1.e-1)
    {
      if (firstSeriesFloor == null)
      {
        // Without a series table the ideal values are used as they are. For example, gainScale 2
        // gives R1 = 1 kΩ, R2 = 2 kΩ, R3 = 1 Ω.
        r1Solved = r1Value = 1e3;
        r2Solved = r2Value = gainScale * 1e3;
        r3Solved = r3Value = 1;
      }
      else
      {
        // general case
        double[] pair = new double[2];
        
        // R3 candidates come from the series starting at 1 Ω, and R1 candidates starting at 1 kΩ.
        ESeries.ValueIterator it = ESeries.ceilingIterator(1.0, firstSeriesFloor);
        ESeries.ValueIterator it2 = ESeries.ceilingIterator(1e3, firstSeriesFloor);

        // Nothing in the loop bodies moves the iterators, so stepping comes from the hasNext calls
        // in the loop conditions. it2 is reset after each R3 pass so that the next R3 walks the R1
        // values again.
        do
        {
          double r3iter = it.current();
          // R2 must equal gainScale·R1·R3 to hit the target. For example, gainScale 2, R3 = 1 and
          // R1 = 1000 need R2 = 2000.
          double r1_x_r3 = gainScale * r3iter;

          do
          {
            double r1iter = it2.current();
            double r2target = r1_x_r3 * r1iter;
            // roundToNearestPair fills pair with the series values on each side of the target and
            // returns how many it filled; both are tried.
            int pc = ESeries.roundToNearestPair(r2target, firstSeriesFloor, pair);
            do
            {
              // The error is relative to the target, so a 1% miss counts the same at any
              // magnitude. pc is decremented before indexing, so the filled entries are visited
              // from last to first.
              double r2diff = Math.abs(pair[--pc] - r2target) / r2target;
              if (r2diff < smallestDiff)
              {
                // R1 and R3 are exact series values here, so only R2 keeps its ideal target
                // separate from the rounded part.
                r1Solved = r1Value = r1iter;
                r3Solved = r3Value = r3iter;
                r2Solved = pair[pc];
                r2Value = r2target;
                // The nearest relative R2 error seen so far wins, and earlier combinations keep
                // ties.
                smallestDiff = r2diff;
              }
            } while (pc > 0);              
          } while (it2.hasNext());

          it2.reset();
        } while (it.hasNext());          
      }
    }  
    else
    {
      // Gain 50 gives gainScale 0.05 and, without a table, R3 = 1/0.05 = 20 Ω, so 1000/(1000·20) =
      // 0.05 S.
      if (firstSeriesFloor == null)
      {
        // small gain: fix R1 and R2, take R3 from the gain
        r1Solved = r1Value = 1e3;
        r2Solved = r2Value = 1e3;
        r3Solved = r3Value = 1 / gainScale;
      }
      else
      {
        // general case
        double[] pair = new double[2];

        // R1 starts from 1 kΩ in the series. it2 begins as a copy of that position and its loop is
        // driven by hasPrevious rather than hasNext.
        ESeries.ValueIterator it = ESeries.ceilingIterator(1e3, firstSeriesFloor);
        ESeries.ValueIterator it2 = new ESeries.ValueIterator(it);
        do
        {
          double r1iter = it.current();

          do
          {
            double r2iter = it2.current();
            // Solves R2/(R1·R3) = gainScale for R3. For example, R1 = R2 = 1 kΩ and gainScale 0.05
            // need R3 = 20 Ω.
            double r3Target = r2iter / (gainScale * r1iter);
            int pc = ESeries.roundToNearestPair(r3Target, firstSeriesFloor, pair);
            do
            {
              double r3diff = Math.abs(pair[--pc] - r3Target) / r3Target;
              if (r3diff < smallestDiff)
              {
                // R3 takes the rounding in this branch, so r3Value keeps its ideal target while R1
                // and R2 are exact.
                r1Solved = r1Value = r1iter;
                r2Solved = r2Value = r2iter;
                r3Solved = pair[pc];
                r3Value = r3Target;
                smallestDiff = r3diff;
              }
            } while (pc > 0);                
          } while (it2.hasPrevious());

          it2.reset();
        } while (it.hasNext());
      }    
    }
  }
  
  /**
   * Fixes one resistor, target and chosen value alike, after rejecting zero or negative input. The
   * other resistors are not recomputed. Names other than R1, R2 and R3 pass the check and change
   * nothing.
   */
  @Override
  public final void setValue(String property, double value) throws CalcException
  {
    if (value <= 0)
    {
      throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
    }
    switch (property)
    {
      case "R1":
        r1Value = value;
        r1Solved = value;
        break;

      case "R2":
        r2Value = value;
        r2Solved = value;
        break;

      case "R3":
        r3Value = value;
        r3Solved = value;
        break;
    }
  }
  
  /**
   * Treats the swept resistor as exact and recomputes the others so that R2/(R1·R3) stays at
   * gainScale, rounding the derived ones with firstSeriesFloor.
   */
  @Override
  public final void setSweep(String property, double newValue, double[] firstSeriesFloor, double[] otherSeriesFloor, double[] unused) throws CalcException
  {
    if (newValue <= 0)
    {
      throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
    }

    switch (property)
    {
      case "R1":
        r1Value = newValue;
        r1Solved = newValue;
        // Uses the same 0.1 split as computeAll. With R1 = 2.2 kΩ and gainScale 2, R3 = 1 and the
        // R2 target is 4.4 kΩ. With gainScale 0.05, R2 = 2.2 kΩ exactly and the R3 target is 20 Ω.
        if (gainScale >= 1.e-1)
        {
          r3Value = r3Solved = 1;
          r2Value = r2Solved = newValue * gainScale;
          r2Solved = ESeries.roundToNearest(r2Value, firstSeriesFloor);
        }
        else
        {
          r3Value = r3Solved = 1 / gainScale;
          r2Value = r2Solved = newValue;
        }
          
        // Runs after either branch, so in the first branch R3 becomes whatever the series gives
        // for 1 Ω.
        r3Solved = ESeries.roundToNearest(r3Value, firstSeriesFloor);
        break;

      case "R2":
        r2Value = newValue;
        r2Solved = newValue;
        // Uses the already chosen r1Solved. For example, R2 = 4.7 kΩ, R1 = 1 kΩ and gainScale 2
        // give 2.35 Ω before rounding.
        r3Value = r3Solved = newValue / (gainScale * r1Solved);
        r3Solved = ESeries.roundToNearest(r3Value, firstSeriesFloor);
        break;

      case "R3":
        r3Value = newValue;
        r3Solved = newValue;
        // Uses r1Value, the target, unlike the R2 case. For example, gainScale 2, R1 = 1 kΩ and R3
        // = 10 Ω give R2 = 20 kΩ before rounding.
        r2Value = r2Solved = gainScale * r1Value * newValue;
        r2Solved = ESeries.roundToNearest(r2Value, firstSeriesFloor);
        break;
    }
  }

  /**
   * Rounds each target on its own, with no search over combinations, so the rounded trio can drift
   * from the exact gainScale.
   */
  @Override
  public final void sweepAll(double[] firstSeriesFloor, double[] otherseriesFloor, double[] unused)
  {
    r1Solved = ESeries.roundToNearest(r1Value, firstSeriesFloor);
    r2Solved = ESeries.roundToNearest(r2Value, firstSeriesFloor);
    r3Solved = ESeries.roundToNearest(r3Value, firstSeriesFloor);
  }

  /**
   * Gain 1000 becomes a 1 S target after the division. Freq falls back to 1000 when absent.
   */
  @Override
  public final void loadProperties(ParamMap map) throws CalcException
  {
    gainScale = map.getDouble("Gain") / 1000.0;
    freq = map.getDoubleOr("Freq", 1000.0);
  }
}
