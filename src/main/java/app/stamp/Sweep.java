/*
 * Models a two-node source held at a value fixed at construction, one by default. It uses one
 * extra branch row, whose index assignIndex stores for stamp.
 */
package app.stamp;

public final class Sweep extends Element {
    // Simulation variables
    private final double sweepValue;
    private int auxCurrent;

    public Sweep() {
        sweepValue = 1;
    }

    public Sweep(final double sweepValue) {
        this.sweepValue = sweepValue;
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
        // With a single extra row, only auxCurrent is needed and linePosition is not used.
        this.auxCurrent = auxCurrent;
    }

    @Override
    final void stamp(final CircuitSolver solver, final double omega) {
        final int[] n = nodes;
        solver.stampVoltageSourceValue(n[0], n[1], auxCurrent, sweepValue);
    }

    @Override
    public final Sweep clone() throws CloneNotSupportedException {
        return (Sweep) super.clone();
    }

    public final double getSweepValue() {
        return sweepValue;
    }

    @Override
    public final String toString() {
        return "Sweep";
    }
}
