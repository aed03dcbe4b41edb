package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.Dimension;
import drawing.CompositeShape;
import drawing.TextLabel;
import model.Solver.Listener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

//////////////
// Base class of the circuit elements.
//////////////

public abstract
class CircuitElement
  implements Serializable
{
  public final Enum kind;
  public final int stage;
  private final ParamMap propertySet = new ParamMap();

  public
  CircuitElement(final Enum kind, final int stage)
  {
    this.kind = kind;
    this.stage = stage;
  }

  protected static
  double multiplyAll(final double gain, final double frequency, final double margin)
  {
    return gain * frequency * margin;
  }

  // Minimum op-amp gain-bandwidth product of a filter section: 100 times gain, frequency and Q.
  // A first-order section passes Q = 0.5.
  public static
  double percentOf(final double gain, final double frequency, final double q)
  {
    return multiplyAll(gain, frequency, 100 * q);
  }

  // Reports each standard value from start to stop together with the closest standard values
  // of its scaled counterpart and their deviation in percent.
  protected static
  void reportSweep(final Listener listener, final double reactance, final double start,
      final double stop, final Formatter fmt, final double[] series)
  {
    double resistance;
    final double[] suggestion = new double[2];
    double percent;
    int step;
    final ESeries.ValueIterator nominals = ESeries.ceilingIterator(start, series);

    while (true) {
      final double nominal = nominals.next();
      // The negated test also ends the loop when the iterator yields NaN.
      if (!(nominal <= stop) || !listener.isRunning()) {
        return;
      }

      final double target = reactance * nominal;
      // The returned count is 1 or 2 candidates; the loop reports them from the last stored down
      // to index 0.
      step = ESeries.roundToNearestPair(target, series, suggestion);
      do {
        resistance = suggestion[--step];
        // Deviation from the exact target: 47 for a target of 50 gives -6 %.
        percent = (resistance / target - 1) * 100;
        listener.onMessage(new String[]{
            fmt.format(nominal),
            fmt.format(resistance),
            UnitFormatter.formatSignedPercent(percent)
        });
      } while (step > 0);
    }
  }

  // Same as above with the counterpart computed by a mapping; results that are not finite are
  // skipped.
  protected static
  void reportEvaluated(final Listener listener, final Mapping flat, final double start,
      final double stop, final Formatter form, final double[] base)
  {
    double nominal;
    final double[] suggestion = new double[2];
    double percent;
    int step;
    final ESeries.ValueIterator freq = ESeries.ceilingIterator(start, base);

    while (true) {
      final double current = freq.next();
      if (!(current <= stop) || !listener.isRunning()) {
        return;
      }

      final double target = flat.evaluate(current);
      // Skips infinite and NaN targets; NaN fails the comparison.
      if (Math.abs(target) <= Double.MAX_VALUE) {
        step = ESeries.roundToNearestPair(target, base, suggestion);
        do {
          nominal = suggestion[--step];
          percent = flat.combine(nominal, current) * 100;
          listener.onMessage(new String[]{
              form.format(current),
              form.format(nominal),
              UnitFormatter.formatSignedPercent(percent)
          });
        } while (step > 0);
      }
    }
  }

  // Collects the pairs of standard values with the smallest ratio error:
  protected static
  ArrayList closestRatios(final double reactance, final double min, final double[] base)
  {
    final ArrayList results = new ArrayList(2);
    double target, nominal, current;
    final double[] suggestion = new double[2];
    double recentMin = Double.MAX_VALUE;
    double abs;
    int step;
    final ESeries.ValueIterator start = ESeries.floorIterator(min, base);

    do {
      current = start.current();
      target = reactance * current;
      step = ESeries.roundToNearestPair(target, base, suggestion);
      do {
        nominal = suggestion[--step];
        abs = Math.abs(nominal / target - 1);
        // Ties are appended, so all pairs sharing the smallest error are returned.
        if (abs <= recentMin) {
          if (abs < recentMin) {
            results.clear();
          }
          results.add(new Quad(target, nominal, current, abs));
          recentMin = abs;
        }
      } while (step > 0);
    } while (start.hasNext());
    return results;
  }

  // Collects the pairs of standard values with the smallest error of the mapping:
  protected static
  ArrayList closestValues(final Mapping mapping, final double min, final double[] base)
  {
    final ArrayList results = new ArrayList(2);
    double coupling, nominal, error, current;
    final double[] target = new double[2];
    double recentMin = Double.MAX_VALUE;
    double abs;
    int step;
    final ESeries.ValueIterator start = ESeries.floorIterator(min, base);

    do {
      current = start.current();
      coupling = mapping.evaluate(current);
      step = ESeries.roundToNearestPair(coupling, base, target);
      do {
        nominal = target[--step];
        error = mapping.combine(nominal, current);
        abs = Math.abs(error);
        if (abs <= recentMin) {
          if (abs < recentMin) {
            results.clear();
          }
          results.add(new Quad(coupling, nominal, current, abs));
          recentMin = abs;
        }
      } while (step > 0);
    } while (start.hasNext());
    return results;
  }

  protected static
  double defaultStep(final double termType)
  {
    // Step is four decades below the magnitude of 2·termType: 50 gives 10^(-4-2) = 1e-6.
    return Math.pow(10, -4 - Math.floor(Math.log10(termType * 2)));
  }

  // Writes the property values to the matching shapes of the schematic:
  public static
  void applyProperties(final ArrayList schematic, final ArrayList bundle)
  {
    Dimension dimension;
    TextLabel label;
    // Shapes are matched to properties by name; a property can update several shapes.
    for (Object o : schematic) {
      if (o instanceof CompositeShape) {
        final CompositeShape com = (CompositeShape) o;
        for (Object elem : bundle) {
          final Component comp = (Component) elem;
          if (comp.name.equals(com.getLabel())) {
            com.applyProperties(comp.getVariableDetails());
          }
        }
      } else if (o instanceof TextLabel) {
        label = (TextLabel) o;
        for (Object elem : bundle) {
          final Component comp = (Component) elem;
          if (comp.name.equals(label.key)) {
            label.layoutText(comp.formatDetailed());
          }
        }
      } else if (o instanceof Dimension) {
        dimension = (Dimension) o;
        for (Object elem : bundle) {
          final Component comp = (Component) elem;
          if (comp.name.equals(dimension.label)) {
            dimension.setText(comp.formatDetailed());
          }
        }
      }
    }
  }

  public
  void refresh() {}

  // Asks a running computation to stop; elements whose computations can stop override it.
  public
  void cancel() {}

  public abstract
  void loadProperties(final ParamMap values)
    throws CalcException;

  // Returns all variables accepted as parameters:
  public abstract
  ArrayList listProperties(final boolean deep);

  // Returns the property with the given label:
  public abstract
  Component findProperty(String scan, boolean deep);

  public
  Map mapValues(final Object fromAnchor, final Object toAppend)
  {
    return null;
  }

  public
  float[][] getPoints()
  {
    return null;
  }

  public
  Object asType(final Class type)
  {
    Object object = null;
    if (type.isInstance(this)) {
      object = this;
    }
    return object;
  }

  public abstract
  ArrayList listElements(final boolean deep);

  public final
  ParamMap getPropertySet()
  {
    return propertySet;
  }

  // Returns the schematic with the property values applied:
  public final
  ArrayList collectProperties(final boolean trans)
  {
    final ArrayList schematic = listChildren(trans);
    applyProperties(schematic, listProperties(trans));
    return schematic;
  }

  public abstract
  ArrayList listChildren(final boolean trans);

  // Returns texts to describe child elements in a user interface.
  public
  String labelFor(final int index)
  {
    return TheApp.loadString(R.string.SchVar);
  }

  // Returns the count of child elements being separately addressable.
  public
  int childCount()
  {
    return 1;
  }

  public abstract
  void setSweep(final String which, final double value, final double[] first,
      final double[] next, final double[] last)
    throws CalcException;

  // Called from the properties dialog to register a user-defined value:
  public abstract
  void setValue(String which, double baseValue)
    throws CalcException;

  public abstract
  void computeAll(double[] base, double[] target, double[] pad);

  public
  void setStage(final int level) {}

  public abstract
  void sweepAll(double[] associates, double[] coupling, double[] invert);

  @Override
  public String toString()
  {
    return kind + "; Stage = " + stage;
  }
}
