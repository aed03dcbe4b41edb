/*
 * Converts noise values between a power factor, a figure in dB and a noise temperature in kelvin.
 * Each constant's apply receives a value expressed in the unit passed as transform and returns it
 * in the constant's own unit. Passing the same unit returns the value unchanged after validation.
 */
package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

public enum
  ScaleUnit
    implements Transform
{
  Factor(R.string.LblTimes) {
    @Override
    public final double apply(final double value, final Transform transform)
    {
      // The cast requires a ScaleUnit. Any other Transform, such as a ResponseMode, throws
      // ClassCastException.
      final ScaleUnit unit = (ScaleUnit) transform;
      validate(value, unit);
      double scaled;
      switch (unit) {
      case Figure:
        scaled = UnitFormatter.dbToPowerRatio(value);
        break;
      case Temperature:
        scaled = UnitFormatter.tempToNoiseFactor(value);
        break;
      default:
        scaled = value;
        break;
      }
      return scaled;
    }
  },
  /**
   * The value is first checked against the range of its source unit.
   */
  Figure(R.string.LblDb) {
    @Override
    public final double apply(final double value, final Transform transform)
    {
      final ScaleUnit unit = (ScaleUnit) transform;
      validate(value, unit);
      double scaled;
      switch (unit) {
      case Temperature:
        scaled = UnitFormatter.tempToNoiseFigure(value);
        break;
      case Factor:
        scaled = UnitFormatter.powerRatioToDb(value);
        break;
      default:
        scaled = value;
        break;
      }
      return scaled;
    }
  },
  Temperature(R.string.LblKelvin) {
    @Override
    public final double apply(final double value, final Transform transform)
    {
      final ScaleUnit unit = (ScaleUnit) transform;
      validate(value, unit);
      double scaled;
      switch (unit) {
      case Figure:
        scaled = UnitFormatter.noiseFigureToTemp(value);
        break;
      case Factor:
        scaled = UnitFormatter.noiseFactorToTemp(value);
        break;
      default:
        scaled = value;
        break;
      }
      return scaled;
    }
  };

  /**
   * Checks the value in its source unit. A dB figure must be above 0, a temperature at least 0 and
   * a factor at least 1.
   */
  private static
  void validate(final double value, final ScaleUnit from)
  {
    switch (from) {
    case Figure:
      if (value <= 0) {
        throw new NumberFormatException();
      }
      break;
    case Temperature:
      if (value < 0) {
        throw new NumberFormatException();
      }
      break;
    case Factor:
      if (value < 1) {
        throw new NumberFormatException();
      }
      break;
    }
  }

  private final String label;

  /**
   * The label is loaded once, when the enum class initializes.
   */
  ScaleUnit(final int id)
  {
    label = TheApp.loadString(id);
  }

  @Override
  final
  public String toString()
  {
    return label;
  }
}
