/*
 * Three-terminal source that drives two branches, terminal 1 to 0 and terminal 0 to 2, with the
 * same value. Kinds 0 and 2 use the constant amplitude, kind 1 a sine of it at frequency 1, and
 * any other kind 0. Kind 0 puts its value into the built system once. Other kinds stamp the
 * branches open and add output, which updateHistory recomputes at each time point, through
 * stampRhs.
 */
package app.stamp;

public class InductorOpAmp extends Element {
  private final double frequency;
  final double amplitude;
  private final int kind;
  private int branchA, branchB;
  private double output;

  public InductorOpAmp(int kind, double voltage) {
    this.kind = kind;
    amplitude = voltage;
    output = voltage;
    frequency = 1.0D;
  }

  /**
   * Example: kind 1, amplitude 5 and time 0.25 give 5 times sin(π/2), which is 5.
   */
  private double computeValue(double time) {
    switch (kind) {
      case 0:
      case 2:
        return amplitude;
      case 1:
        return amplitude * Math.sin(time * (Math.PI * 2) * frequency);
    }
    return 0.0D;
  }

  @Override
  int getNodeCount() {
    return 3;
  }

  @Override
  final int getExtraCount() {
    return 2;
  }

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
  void stamp(final CircuitSolver solver, final double time) {
    int[] nodeInfo = nodes;
    // For CircuitSolver, kinds 0 and 2 stamp the amplitude itself and every other kind stamps
    // plain sources.
    if (kind == 0 || kind == 2) {
      solver.stampVoltageSourceValue(nodeInfo[1], nodeInfo[0], branchA, amplitude);
      solver.stampVoltageSourceValue(nodeInfo[0], nodeInfo[2], branchB, amplitude);
    } else {
      solver.stampVoltageSource(nodeInfo[1], nodeInfo[0], branchA);
      solver.stampVoltageSource(nodeInfo[0], nodeInfo[2], branchB);
    }
  }

  @Override
  final void stampMatrix(NonlinearStamper stamper, final double ignored) {
    int[] nodeInfo = nodes;
    // Only kind 0 stores its value at build time; kind 2 takes the open-branch path and gets
    // amplitude on every pass through stampRhs.
    if (kind == 0) {
      stamper.stampBranchRhs(nodeInfo[1], nodeInfo[0], branchA, amplitude);
      stamper.stampBranchRhs(nodeInfo[0], nodeInfo[2], branchB, amplitude);
    } else {
      stamper.stampBranchWire(nodeInfo[1], nodeInfo[0], branchA);
      stamper.stampBranchWire(nodeInfo[0], nodeInfo[2], branchB);
    }
  }

  @Override
  final void updateHistory(final NonlinearStamper target, final double time) {
    output = computeValue(time);
  }

  @Override
  public InductorOpAmp clone() throws CloneNotSupportedException {
    return (InductorOpAmp) super.clone();
  }

  public final double getAmplitude() {
    return amplitude;
  }

  public final double getKind() {
    return kind;
  }

  @Override
  public String toString() {
    String formattedString = "Voltage: v = ";
    formattedString += amplitude;
    formattedString += ", freq = ";
    formattedString += frequency;
    return formattedString;
  }

  @Override
  final void stampRhs(final NonlinearStamper target) {
    if (kind != 0) {
      int[] nodeInfo = nodes;
      target.addBranchRhs(nodeInfo[1], nodeInfo[0], branchA, output);
      target.addBranchRhs(nodeInfo[0], nodeInfo[2], branchB, output);
    }
  }
}
