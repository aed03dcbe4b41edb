/*
 * Frequency scales from hertz to gigahertz. Each constant stores its multiplier, such as 1.0E6 for
 * MHz, and a label made by UnitFormatter.prefixedUnit from that multiplier and the hertz text.
 */
package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

public enum FrequencyUnit implements UnitScale {

  Hz(1), kHz(1000.0), MHz(1000000.0), GHz(1.0E9);

  private final double factor;
  private final String label;

  FrequencyUnit(double factor) {
    label = UnitFormatter.prefixedUnit(factor, TheApp.loadString(R.string.LblHertz));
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
