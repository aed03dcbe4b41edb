/*
 * Inductance scales from nanohenry to henry. Each holds its multiplier, such as 1.0E-3 for mH, and
 * a label built from it and the henry text once, when the enum initializes.
 */
package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

public enum InductanceUnit implements UnitScale {

  nH(1.0E-9), uH(1.0E-6), mH(1.0E-3), H(1.0);

  private final double factor;
  private final String label;

  InductanceUnit(final double factor) {
    label = UnitFormatter.prefixedUnit(factor, TheApp.loadString(R.string.LblHenry));
    this.factor = factor;
  }

  @Override
  public final double getFactor() {
    return this.factor;
  }

  @Override
  public final String toString() {
    return this.label;
  }
}
