/*
 * Three-terminal element that drives two branches, terminal 1 to 0 and terminal 0 to 2, in
 * CircuitSolver, both with the value given to the constructor.
 */
package app.stamp;

public final class ResistorStamp extends Element {

  private final double se;
  private int branchA, branchB;

  public ResistorStamp(double sweepRate) {
    se = sweepRate;
  }

  @Override
  final int getNodeCount() {
    return 3;
  }

  @Override
  final int getExtraCount() {
    return 2;
  }

  /**
   * Stores the global branch numbers for local branches 0 and 1 and ignores any other index.
   */
  @Override
  final void assignIndex(int index, int value) {
    switch (index) {
      case 0:
        branchA = value;
        return;
      case 1:
        branchB = value;
    }
  }

  @Override
  final void stamp(final CircuitSolver target, final double ignored) {
    target.stampVoltageSourceValue(nodes[1], nodes[0], branchA, se);
    target.stampVoltageSourceValue(nodes[0], nodes[2], branchB, se);
  }

  @Override
  public final ResistorStamp clone() throws CloneNotSupportedException {
    return (ResistorStamp) super.clone();
  }

  public final double getSweepRate() {
    return se;
  }

  @Override
  public final String toString() {
    return "Sweep";
  }
}
