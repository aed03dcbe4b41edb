package app.stamp;

/**
 * Two-terminal element that overrides no stamping method; the Inductor and Resistor factories
 * return it for rejected values.
 */
public class UninstalledElement extends Element {

  @Override
  final int getNodeCount() {
    return 2;
  }

  @Override
  public final UninstalledElement clone() throws CloneNotSupportedException {
    return (UninstalledElement) super.clone();
  }

  @Override
  public final String toString() {
    return "Not installed";
  }
}
