/*
 * Two-terminal resistor that stores its conductance and stamps it the same way into both solvers.
 */
package app.stamp;

public final class Resistor extends Element {
  private final double conductance;

  private Resistor(final double resistance) {
    // Example: 1000 ohms store 0.001.
    conductance = 1.0D / resistance;
  }

  /**
   * Positive resistance gives a Resistor, zero a Wire, and negative or NaN an UninstalledElement;
   * positive infinity passes and yields conductance 0.
   */
  public static Element ofResistance(double resistance) {
    if (resistance >= 0) {
      if (resistance > 0) {
        return new Resistor(resistance);
      } else return new Wire();
    } else return new UninstalledElement();
  }

  @Override
  final int getNodeCount() {
    return 2;
  }

  @Override
  final void stamp(final CircuitSolver target, final double ignored) {
    int[] nodeInfo = nodes;
    target.stampConductance(nodeInfo[0], nodeInfo[1], conductance);
  }

  @Override
  final void stampMatrix(NonlinearStamper stamper, final double ignored) {
    int[] nodeInfo = nodes;
    stamper.stampConductance(nodeInfo[0], nodeInfo[1], conductance);
  }

  @Override
  public final Resistor clone() throws CloneNotSupportedException {
    return (Resistor) super.clone();
  }

  @Override
  public final String toString() {
    return "Resistor: " + 1D / conductance;
  }
}
