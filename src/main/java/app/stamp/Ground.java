/*
 * Ties one node to ground through an extra branch held at zero volts, and stores the solved branch
 * value negated as its state.
 */
package app.stamp;

public final class Ground extends Element {

  private int branchIndex;

  @Override
  final int getNodeCount() {
    return 1;
  }

  @Override
  final int getExtraCount() {
    return 1;
  }

  @Override
  final void setState(final int ignored, final double value) {
    super.state = -value;
  }

  @Override
  final void assignIndex(int ignored, int value) {
    branchIndex = value;
  }

  @Override
  final void stamp(final CircuitSolver target, final double ignored) {
    int[] nodeInfo = nodes;
    target.stampVoltageSourceValue(0, nodeInfo[0], branchIndex, 0.0D);
  }

  @Override
  final void stampMatrix(NonlinearStamper stamper, final double ignored) {
    int[] nodeInfo = nodes;
    // The first node is ground, which the stamper drops, so this leaves a branch row with one
    // unknown, and buildSystem can pin the node at 0.
    stamper.stampBranchRhs(0, nodeInfo[0], branchIndex, 0.0D);
  }

  @Override
  public final String toString() {
    return "Ground";
  }
}
