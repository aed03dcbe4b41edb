/*
 * Converts between a quality factor and a damping ratio, the two ways of expressing a filter's
 * response shape.
 */
package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

public enum
  ResponseMode
    implements Transform
{
  Quality(R.string.LblQuality),
  Damping(R.string.LblDamping)
  ;

  private final String label;

  ResponseMode(final int id)
  {
    label = TheApp.loadString(id);
  }

  @Override
  public final
  double apply(final double value, final Transform format) {
    // Only positive values are valid:
    if (value <= 0) {
      throw new NumberFormatException();
    }

    double used;
    if (this == format) {
      used = value;
    } else {
      // The relation is its own inverse: Q = 2 gives damping 0.5 / 2 = 0.25, and damping 0.25
      // gives back Q = 2.
      used = 0.5 / value;
    }
    return used;
  }

  @Override
  public final
  String toString()
  {
    return label;
  }
}
