/*
 * Models a two-node voltage source with one extra branch row. Waveform 0 is a constant stamped
 * straight into the matrix. Waveform 1 is an offset sine, whose present value updateHistory
 * computes from time and stampRhs adds to the branch row. Waveform 2 has a constant value but is
 * stamped like the sine, through the right-hand side. The frequency-domain stamp uses the
 * amplitude for waveforms 0 and 2 and leaves the value out for the others.
 */
package app.stamp;

public final class VoltageSource extends Element {
    // Simulation variables
    private final int waveform;
    private final double amplitude, offset, angularFrequency;
    private int auxCurrent;

    // State variables
    private double instantValue;

    public VoltageSource(final int waveform, final double amplitude) {
        this(waveform, amplitude, 0, 1);
    }

    public VoltageSource(final int waveform, final double amplitude, final double offset, final double frequency) {
        this.waveform = waveform;
        this.amplitude = amplitude;
        // Starts at the amplitude, so the right-hand side has a value before the first
        // updateHistory call.
        this.instantValue = amplitude;
        this.offset = offset;
        this.angularFrequency = 2 * Math.PI * frequency;
    }

    private double computeValue(final double time) {
        double value = 0;
        // Any waveform code other than 0, 1 or 2 leaves the value at zero. With offset 1,
        // amplitude 2, frequency 50 and time 0.005, the sine term is sin(pi/2) = 1, giving 3.
        switch (waveform) {
            case 0: // DC
            case 2:
                value = amplitude;
                break;
            case 1: // Sinusoidal
                value = offset + amplitude * Math.sin(time * angularFrequency);
                break;
        }
        return value;
    }

    @Override
    final int getNodeCount() {
        return 2;
    }

    @Override
    final int getExtraCount() {
        return 1;
    }

    @Override
    final void assignIndex(final int linePosition, final int auxCurrent) {
        this.auxCurrent = auxCurrent;
    }

    @Override
    final void stamp(final CircuitSolver solver, final double omega) {
        final int[] n = nodes;
        if (waveform == 0 || waveform == 2) {
            solver.stampVoltageSourceValue(n[0], n[1], auxCurrent, amplitude);
        } else solver.stampVoltageSource(n[0], n[1], auxCurrent);
    }

    @Override
    final void stampMatrix(final NonlinearStamper stamper, final double omega) {
        final int[] n = nodes;
        if (waveform == 0) {
            stamper.stampBranchVoltage(n[0], n[1], auxCurrent, amplitude);
        } else stamper.stampBranchWire(n[0], n[1], auxCurrent);
    }

    @Override
    final void updateHistory(final NonlinearStamper stamper, final double time) {
        instantValue = computeValue(time);
    }

    @Override
    public final VoltageSource clone() throws CloneNotSupportedException {
        return (VoltageSource) super.clone();
    }

    public final double getAmplitude() {
        return amplitude;
    }

    public final double getWaveform() {
        return waveform;
    }

    @Override
    public final String toString() {
        return "Voltage: v = " + amplitude + ", freq = " + angularFrequency / (2 * Math.PI);
    }

    @Override
    final void stampRhs(final NonlinearStamper stamper) {
        if (waveform != 0) {
            final int[] n = nodes;
            stamper.addRhs(stamper.branchIndex(auxCurrent), instantValue);
        }
    }
}
