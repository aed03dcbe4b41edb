/*
 * Models an amplifier with inputs at nodes 0 and 1, output at node 2 and one extra branch row that
 * links them. stamp writes a complex gain into that row for the frequency-domain pass. In the
 * iterative pass, stampRhs rebuilds the row on each call from the last solved voltages and clamps
 * the gain near saturation. prevVoltageDiff carries the input difference between those calls.
 */
package app.stamp;

public final class OpAmp extends PhasorElement {
    private int lineNum;

    // State variables
    private double prevVoltageDiff = 0;

    public OpAmp(double gainBandwidth) {
        setValue(gainBandwidth, 50e3);
    }

    @Override
    final int getNodeCount() {
        return 3;
    }

    @Override
    final int getExtraCount() {
        return 1;
    }

    @Override
    final boolean isNonLinear() {
        return true;
    }

    @Override
    final void reset() {
        super.reset();
        prevVoltageDiff = 0;
    }

    @Override
    final void assignIndex(final int linePosition, final int auxCurrent) {
        lineNum = auxCurrent;
    }

    @Override
    final void stamp(final CircuitSolver solver, final double omega) {
        final int[] n = nodes;
        solver.stampVoltageBranch(n[2], lineNum);
        solver.stampComplexSource(n[0], n[1], lineNum, admittance.set(imag, 0).divide(1, omega * magnitude));
    }

    @Override
    final void stampMatrix(final NonlinearStamper stamper, final double omega) {
        final int row = stamper.branchIndex(lineNum);
        stamper.markFixed(row);
        stamper.addMatrixEntry(nodes[2], row, 1);
    }

    @Override
    public final void setValue(final double frequency, final double gain) {
        real = frequency;
        imag = gain;
        // magnitude grows with gain and shrinks with frequency: with gain 50e3 and frequency 1e6
        // it is sqrt(2.5e9 - 1) / 6.283e6, about 7.96e-3.
        magnitude = Math.sqrt(gain * gain - 1) / (2 * Math.PI * frequency);
    }

    @Override
    public final OpAmp clone() throws CloneNotSupportedException {
        return (OpAmp) super.clone();
    }

    @Override
    public final String toString() {
        return "OpAmp: " + real + ", " + imag;
    }

    @Override
    final void stampRhs(final NonlinearStamper stamper) {
        final double[] v = realValues;
        final double newDiff = v[1] - v[0];
        final double change = prevVoltageDiff - newDiff;
        prevVoltageDiff = newDiff;
        // An input-difference change above 0.1 between calls, or an output beyond ten million in
        // either direction, marks the solution as not yet converged.
        if (change < -0.100 || 0.100 < change) stamper.markUnconverged();
        if (v[2] > 10_000_000 || v[2] < -10_000_000) stamper.markUnconverged();

        // Clamp the output once it saturates
        double g, p = 0;
        // The branch row reads g*V0 - g*V1 + Vout = p, so Vout = p + g*(V1 - V0), and
        // prevVoltageDiff already holds newDiff here. With imag 50e3 and a difference of 250, the
        // product is 1.25e7, so g becomes 0.01 and p 9,999,998, holding Vout near ten million.
        // Smaller differences keep g = imag and p = 0.
        final double effectiveGain = imag * newDiff;
        if (effectiveGain >= 10_000_000 && prevVoltageDiff >= 0) {
            g = 0.01;
            p = 10_000_000 - 100_000 / imag;
        } else if (effectiveGain <= -10_000_000 && prevVoltageDiff <= 0) {
            g = 0.01;
            p = -10_000_000 - -100_000 / imag;
        } else g = imag;

        final int[] n = nodes;
        final int aux = stamper.branchIndex(lineNum);
        stamper.addMatrixEntry(aux, n[0], g); // VR1
        stamper.addMatrixEntry(aux, n[1], -g); // VR2
        stamper.addMatrixEntry(aux, n[2], 1); // Vout
        stamper.addRhs(aux, p);
    }
}
