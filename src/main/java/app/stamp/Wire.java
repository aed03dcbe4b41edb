/*
 * Models an ideal connection as a zero-volt source with one extra branch row. Both nodes are
 * forced to the same voltage, and the current through the wire becomes one of the solved unknowns.
 */
package app.stamp;

public class Wire extends Element {
    // Simulation variables
    private int auxCurrent;

    @Override
    final int getNodeCount() {
        return 2;
    }

    @Override
    final int getExtraCount() {
        return 1;
    }

    /**
     * Keeps the branch index handed out by the solver, which both stamp methods use.
     */
    @Override
    final void assignIndex(final int linePosition, final int auxCurrent) {
        this.auxCurrent = auxCurrent;
    }

    @Override
    final void stamp(final CircuitSolver solver, final double omega) {
        final int[] n = nodes;
        solver.stampVoltageSourceValue(n[0], n[1], auxCurrent, 0);
    }

    @Override
    final void stampMatrix(final NonlinearStamper stamper, final double omega) {
        final int[] n = nodes;
        stamper.stampBranchVoltage(n[0], n[1], auxCurrent, 0);
    }

    @Override
    public final Wire clone() throws CloneNotSupportedException {
        return (Wire) super.clone();
    }

    @Override
    public final String toString() {
        return "Wire";
    }
}
