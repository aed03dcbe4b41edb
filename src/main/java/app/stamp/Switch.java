/*
 * Models a switch with one or more poles, each owning a common node, throwCount throw nodes and
 * one extra branch. In both passes, each pole's common node is joined to the node of activeThrow
 * by a zero-volt branch. The position therefore changes through setActiveThrow between solves,
 * while the branch indices stored by assignIndex stay the same.
 */
package app.stamp;

public class Switch extends Element {
    // Simulation variables
    private final int[] poleStates;
    private final int throwCount;

    // State variables
    private int activeThrow;

    public Switch(final int poleCount, final int throwCount) {
        super((throwCount + 1) * poleCount);
        this.poleStates = new int[poleCount];
        this.throwCount = throwCount;
        activeThrow = 0;
    }

    @Override
    final int getNodeCount() {
        // Nodes are stored pole by pole with stride throwCount + 1: with 2 poles and 3 throws, the
        // second pole's common is node 4 and its throws are 5 to 7.
        return poleStates.length * (throwCount + 1);
    }

    @Override
    final int getExtraCount() {
        return poleStates.length;
    }

    @Override
    final void assignIndex(final int linePosition, final int auxCurrent) {
        // linePosition selects the pole, so it must be below the pole count.
        poleStates[linePosition] = auxCurrent;
    }

    @Override
    final void stamp(final CircuitSolver solver, final double omega) {
        final int[] n = nodes;
        final int throwStride = throwCount + 1;
        for (int i = 0, index = 0; i < poleStates.length; i++, index += throwStride) {
            // For pole 1 with stride 4 and activeThrow 2, this reaches node 4 + 1 + 2 = 7.
            // activeThrow must stay within 0 to throwCount - 1 to land inside this pole's nodes.
            solver.stampVoltageSourceValue(n[index], n[index + 1 + activeThrow], poleStates[i], 0);
        }
    }

    @Override
    final void stampMatrix(final NonlinearStamper stamper, final double omega) {
        final int[] n = nodes;
        final int throwStride = throwCount + 1;
        for (int i = 0, index = 0; i < poleStates.length; i++, index += throwStride) {
            stamper.stampBranchVoltage(n[index], n[index + 1 + activeThrow], poleStates[i], 0);
        }
    }

    @Override
    public final Switch clone() throws CloneNotSupportedException {
        return (Switch) super.clone();
    }

    public final int getThrowCount() {
        return throwCount;
    }

    public final void setConnection(final int poleIndex, final int throwIndex, final int gridPointIndex) {
        // throwIndex 0 is the pole's common node and 1 to throwCount are its throws.
        nodes[poleIndex * (throwCount + 1) + throwIndex] = gridPointIndex;
    }

    public final void setActiveThrow(final int activeThrow) {
        this.activeThrow = activeThrow;
    }

    @Override
    public final String toString() {
        return "Switch: " + poleStates.length + "P" + throwCount + "N, pos: " + activeThrow;
    }
}
