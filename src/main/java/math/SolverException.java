/*
 * Checked exception the solvers throw for NaN residuals, zero pivots or a zero derivative.
 */
package math;

public final class SolverException extends Exception {
    public SolverException(String msg) {
        super(msg);
    }
}
