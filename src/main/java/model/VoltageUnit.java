/*
 * Voltage scales from picovolt to volt. Each stores its multiplier, such as 1.0E-6 for uV, and a
 * label built from it and the volt text when the enum initializes.
 */
package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

public enum VoltageUnit implements UnitScale {
  pV(1.0E-12), nV(1.0E-9), uV(1.0E-6), mV(1.0E-3), V(1.0);

  private final double factor;
  private final String label;

  VoltageUnit(double factor
  ) {
    label = UnitFormatter.prefixedUnit(factor, TheApp.loadString(R.string.LblVolt));
    this.factor = factor;
  }

  @Override
  public final double getFactor() {
    return factor;
  }

  @Override
  public final String toString() {
    return label;
  }
}
