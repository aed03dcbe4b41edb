package app.stamp;

/**
 * Reads and replaces the nominal value of a part: Resistor2, Capacitor and Inductor implement it.
 */
public interface Adjustable {
  double getNominal();

  void setNominal(double value);
}
