package app.stamp;

/**
 * Reads and replaces an inductance value. Inductor implements it.
 */
public interface Adjustable {
  double getInductance();

  void setInductance(double value);
}
