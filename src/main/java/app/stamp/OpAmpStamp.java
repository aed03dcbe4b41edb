/*
 * Nonlinear five-terminal amplifier stamped as two branch equations. buildSystem gets constant
 * branch-voltage rows, and each solver pass adds a gain term on the difference between terminals 1
 * and 0, with a saturation branch. A pass is flagged unconverged when that difference moves by
 * more than 0.1 or an output terminal exceeds 1e7 in magnitude. imag, set through setValue, serves
 * as the gain.
 */
package app.stamp;

public class OpAmpStamp extends PhasorElement {
  private int branchA;
  private int branchB;
  /**
   * Input difference from the previous pass, used for the convergence check; reset clears it so a
   * rebuilt system starts from 0.
   */
  private double lastDelta = 0.0D;

  public OpAmpStamp(double gain) {
    // The second value, 50000, becomes imag, the gain used in stampRhs.
    setValue(gain, 50000D);
  }

  @Override
  final int getNodeCount() {
    return 5;
  }

  @Override
  final int getExtraCount() {
    return 2;
  }

  @Override
  final boolean isNonLinear() {
    return true;
  }

  @Override
  final void reset() {
    super.reset();
    lastDelta = 0.0D;
  }

  @Override
  final void assignIndex(int branchIndex, int value) {
    switch (branchIndex) {
      case 0:
        branchA = value;
        return;
      case 1:
        branchB = value;
    }
  }

  @Override
  final void stamp(final CircuitSolver target, final double timeStep) {
    int[] nodeInfo = nodes;
    target.stampVoltageSource(nodeInfo[4], nodeInfo[3], branchA);
    target.stampVoltageSource(nodeInfo[2], nodeInfo[4], branchB);
    // Branch A receives the admittance built from imag and timeStep times magnitude, and branch B
    // its negation.
    target.stampComplexSource(nodeInfo[0], nodeInfo[1], branchA,
                              admittance.set(imag, 0.0D).divide(2.0D, timeStep * magnitude));
    target.stampComplexSource(nodeInfo[0], nodeInfo[1], branchB, admittance.negate());
  }

  @Override
  final void stampMatrix(NonlinearStamper target, final double ignored) {
    int[] nodeInfo = nodes;
    target.stampBranchVoltage(nodeInfo[4], nodeInfo[3], branchA, 1.0D);
    target.stampBranchVoltage(nodeInfo[2], nodeInfo[4], branchB, -1.0D);
  }

  @Override
  public final void setValue(double real, double imaginary) {
    this.real = real;
    imag = imaginary;
    // Example: real 1 and imag 50000 give a magnitude of about 50000/π, roughly 15915.
    magnitude = Math.sqrt(imaginary * imaginary - 1.0D) / (real * Math.PI);
  }

  @Override
  public final String toString() {
    return "FullyDiffAmp: " + real + ", " + imag;
  }

  @Override
  final void stampRhs(final NonlinearStamper stamper) {
    final double[] nodeInfo = realValues;
      double delta = nodeInfo[1] - nodeInfo[0];
      // The change is taken before lastDelta is overwritten, so the saturation checks below see
      // this pass's difference.
      final double convergenceThreshold = lastDelta - delta;
      lastDelta = delta;
      if (convergenceThreshold < -0.1D || convergenceThreshold > 0.1D) stamper.markUnconverged();

      double outputPositive = nodeInfo[3];
      if (outputPositive > 1.0E7D || outputPositive < -1.0E7D) stamper.markUnconverged();

      double outputNegative = nodeInfo[2];
      if (outputNegative > 1.0E7D || outputNegative < -1.0E7D) stamper.markUnconverged();

      double effectiveGain = imag;
      final double amplified = delta * effectiveGain;
      double current = 0.0D;
      // output saturated: replace the gain by a small slope around the rail
      if (amplified >= 1.0E7D && lastDelta >= 0.0D) {
        // Example: with gain 50000, saturation starts at |delta| 200 and the current becomes 1e7 -
        // 2.
        current = 1.0E7D - 100000.0D / effectiveGain;
        effectiveGain = 0.01D;
      } else if (amplified <= -1.0E7D && lastDelta <= 0.0D) {
        current = -1.0E7D - -100000.0D / effectiveGain;
        effectiveGain = 0.01D;
      }

      // Adds to the rows stamped by stampMatrix; iterate restores the saved matrix on each pass,
      // so these terms never pile up.
      final int[] nodeIndices = nodes;
      int rowEq = stamper.branchIndex(branchA);
      stamper.addMatrixEntry(rowEq, nodeIndices[0], effectiveGain);
      final double negativeGain = -effectiveGain;
      stamper.addMatrixEntry(rowEq, nodeIndices[1], negativeGain);
      stamper.addMatrixEntry(rowEq, nodeIndices[3], 1.0D);
      stamper.addRhs(rowEq, current);

      // Branch B gets the same gain terms and right side, but -1 on terminal 2 where branch A has
      // +1 on terminal 3.
      rowEq = stamper.branchIndex(branchB);
      stamper.addMatrixEntry(rowEq, nodeIndices[0], effectiveGain);
      stamper.addMatrixEntry(rowEq, nodeIndices[1], negativeGain);
      stamper.addMatrixEntry(rowEq, nodeIndices[2], -1.0D);
      stamper.addRhs(rowEq, current);
  }
}
