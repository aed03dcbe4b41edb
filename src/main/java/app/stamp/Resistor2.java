/*
 * Models a two-node linear resistor that stamps its cached conductance in both solver passes and
 * lets the nominal resistance be read and changed.
 */
package app.stamp;

public final class Resistor2 extends Element implements Adjustable {
    private double resistance, conductance;

    private Resistor2(final double resistance) {
        this.resistance = resistance;
        // Cached so that stamping needs no division; 220 ohms gives about 4.545e-3.
        this.conductance = 1 / resistance;
    }

    public static Element create(final double resistance) {
        // Negative values and NaN both fail the >= 0 test and yield an UninstalledElement, and
        // zero yields a Wire. A Resistor2 is therefore only built with a positive value, and 1 /
        // resistance is finite.
        if (!(resistance >= 0)) return new UninstalledElement();
        if (resistance > 0) return new Resistor2(resistance); else return new Wire();
    }

    @Override
    final int getNodeCount() {
        return 2;
    }

    @Override
    final void stamp(final CircuitSolver solver, final double omega) {
        final int[] n = nodes;
        solver.stampConductance(n[0], n[1], conductance);
    }

    @Override
    final void stampMatrix(final NonlinearStamper stamper, final double omega) {
        final int[] n = nodes;
        stamper.stampConductance(n[0], n[1], conductance);
    }

    @Override
    public final Resistor2 clone() throws CloneNotSupportedException {
        return (Resistor2) super.clone();
    }

    @Override
    public final double getNominal() {
        return resistance;
    }

    @Override
    public final void setNominal(final double resistance) {
        if (resistance == 0) throw new IllegalArgumentException("resistance must be non-zero");
        this.resistance = resistance;
        // The conductance is recomputed on each set; a value of zero is rejected here, since only
        // create can turn it into a Wire.
        this.conductance = 1 / resistance;
    }

    @Override
    public final String toString() {
        return "Resistor: " + resistance;
    }
}
