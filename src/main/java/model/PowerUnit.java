/*
 * Power units from femtowatt to kilowatt, each carrying its multiplier to watts and a symbol built
 * from that multiplier and the localized watt label.
 */
package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

public enum PowerUnit implements UnitScale
{
  fW(1e-15),
  pW(1e-12),
  nW(1e-9),
  uW(1e-6),
  mW(1e-3),
  W(1),
  kW(1000)
  ;

  private final String symbol;
  private final double factor;

  /**
   * Runs once per constant when the enum class initializes, so string loading must work by then.
   */
  PowerUnit(final double exponent)
  {
    symbol = UnitFormatter.prefixedUnit(exponent, TheApp.loadString(R.string.LblWatt));
    factor = exponent;
  }

  @Override
  public final
  double getFactor()
  {
    return factor;
  }

  @Override
  public final
  String toString()
  {
    return symbol;
  }

}
