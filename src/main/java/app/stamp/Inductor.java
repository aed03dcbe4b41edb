/*
 * Models an inductor for the nonlinear stamper with a trapezoidal companion: a conductance stamped
 * once at build time, plus a history current source restamped on every pass. updateHistory
 * captures the previous time point's current and voltage drop before the passes begin.
 * setRealValue then refreshes the drop and current as each solved terminal voltage arrives.
 */
package app.stamp;

public final class Inductor extends Element implements Adjustable {
  private double inductance;
  private double equivalentConductance;
  private double voltageDrop;
  private double historyTerm;

  private Inductor(final double inductance) {
    this.inductance = inductance;
  }

  /**
   * Finite positive values give an Inductor and zero gives a Wire; negative, infinite or NaN
   * values give an UninstalledElement.
   */
  public static Element ofInductance(double inductance) {
    if (inductance >= 0 && inductance < Double.POSITIVE_INFINITY) {
      if (inductance > 0) {
        return new Inductor(inductance);
      } else return new Wire();
    } else return new UninstalledElement();
  }

  @Override
  final int getNodeCount() {
    return 2;
  }

  @Override
  final void reset() {
    super.reset();
    equivalentConductance = 0.0D;
    voltageDrop = 0.0D;
    historyTerm = 0.0D;
  }

  @Override
  final void setRealValue(int branchIndex, double value) {
    // Runs once per terminal, so the drop is recomputed after each one; once both have arrived, it
    // is terminal 0's voltage minus terminal 1's.
    super.setRealValue(branchIndex, value);
    double[] inductorValues = realValues;
    voltageDrop = inductorValues[0] - inductorValues[1];
    updateOutput();
  }

  @Override
  final void stamp(final CircuitSolver target, final double timeStep) {
    int[] nodeInfo = nodes;
    target.stampSusceptance(nodeInfo[0], nodeInfo[1], 1D / (timeStep * inductance));
  }

  @Override
  final void stampMatrix(NonlinearStamper stamper, final double timeStep) {
    // Trapezoidal companion conductance h/(2L). Example: h 1e-6 and L 1e-3 give 5e-4.
    // setNominal takes effect only at the next buildSystem.
    equivalentConductance = timeStep / (inductance + inductance);
    int[] nodeInfo = nodes;
    stamper.stampConductance(nodeInfo[0], nodeInfo[1], equivalentConductance);
    // Marking both node rows keeps buildSystem from folding them away, so the history current
    // always has a row to land in.
    stamper.markSkipped(nodeInfo[0]);
    stamper.markSkipped(nodeInfo[1]);
  }

  @Override
  final void updateHistory(final NonlinearStamper target, final double time) {
    // Example: conductance 5e-4, current 1e-3 and drop 2 give a history term of 1e-3 + 1e-3 =
    // 2e-3.
    historyTerm = state + equivalentConductance * voltageDrop;
  }

  final void updateOutput() {
    // State becomes the branch current for the latest terminal voltages.
    state = historyTerm + equivalentConductance * voltageDrop;
  }

  @Override
  public final Inductor clone() throws CloneNotSupportedException {
    return (Inductor) super.clone();
  }

  @Override
  public final double getNominal() {
    return inductance;
  }

  @Override
  public final void setNominal(double value) {
    inductance = value;
  }

  @Override
  public final String toString() {
    return "Inductor: " + inductance;
  }

  @Override
  final void stampRhs(final NonlinearStamper stamper) {
    int[] nodeInfo = nodes;
    stamper.stampCurrentSource(nodeInfo[0], nodeInfo[1], historyTerm);
  }
}
