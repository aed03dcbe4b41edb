/*
 * Solves a square system of nonlinear equations f(x) = 0 by Newton's method, updating x in place.
 * Each pass evaluates f and stops once the sum of squared residuals drops below eps². Otherwise it
 * builds a forward-difference Jacobian in a reused Matrix, solves J·delta = f(x) by elimination
 * with full pivoting, and subtracts delta from x. The column permutation is tracked in a mask and
 * undone before the step is applied.
 */
package math;

public abstract class NewtonSolver {


    private static double sumOfSquares(double[] y) throws SolverException {
        double sum = 0.0;
        final int n = y.length;

        for (int i = 0; i < n; i++) {
            final double yi = y[i];
            sum += yi * yi;
        }

        // A NaN in any residual makes the sum NaN, which ends the solve with an exception.
        if (Double.isNaN(sum)) {

            final String msg = "NaN";
            throw new SolverException(msg);
        }

        return sum;
    }

    public static double[] solve(MultiFunction f, double[] x,
                                 double eps, int n) throws SolverException {


        // Squared so the test can use the sum of squares without a square root; eps = 1e-3 becomes
        // 1e-6.
        eps = eps * eps;

        final double[] y = new double[x.length];
        final double[] yF = new double[x.length];
        final int[] mask = new int[x.length];

        final Matrix jacobian = new Matrix(x.length, x.length);

        // As a do-while, at least one iteration runs even when n is zero or negative.
        do {

            f.evaluate(x, y);


            if (sumOfSquares(y) < eps) {

                break;

            }


            final int m = x.length;

            for (int j = 0; j < m; j++) {

                final double xJ = x[j];

                // relative step, absolute one when x[j] is zero
                double h = 1E-6;
                // For x[j] = 200 the step is 2e-4.
                final double hRel = xJ * 1E-6;
                if (hRel != 0.0) {
                    h = hRel;
                }
                x[j] = xJ + h;

                f.evaluate(x, yF);

                // Restores the coordinate before the next column, so each probe differs from x in
                // one entry only.
                x[j] = xJ;


                for (int i = 0; i < m; i++) {
                    jacobian.row(i)[j] = (yF[i] - y[i]) / h;
                }

            }


            // Elimination overwrites y and the Jacobian rows, and yF receives the step; all are
            // rebuilt on the next pass.
            final double[] delta = solveLinear(jacobian, mask, y, yF);


            Matrix.subtractVector(x, delta);


        } while (--n > 0);

        return x;
    }


    private static double[] solveLinear(Matrix a, int[] mask,
                                        double[] b, double[] x)
            throws SolverException {


        final int originalSize = a.getCols();

        for (int k = 0; k < originalSize; k++) {
            mask[k] = k;
        }

        int m = a.getCols();
        int n = a.getRows() - 1;


        for (int k = 0; k < n; k++) {


            a.pivot(b, mask, k, k);


            final double[] rk = a.row(k);


            for (int i = k; ++i < m; ) {

                final double f = rk[k];

                if (f == 0) {

                    final String msg = "Matrix determinant is 0 => the matrix " + "cannot be inverted";
                    throw new SolverException(msg);

                }


                final double[] ri = a.row(i);

                final double gamma = ri[k] / f;


                for (int j = 0; j < m; j++) {
                    ri[j] = ri[j] - rk[j] * gamma;
                }

                b[i] -= b[k] * gamma;
            }


        }


        n = m - 1;
        double bAm = a.get(n, n);

        if (bAm == 0.0) {

            final String msg = "Matrix determinant is 0 => the matrix " + "cannot be inverted";
            throw new SolverException(msg);

        }

        // Back substitution from the last row upward, with results in pivoted column order.
        x[n] = b[n] / bAm;

        while (--n >= 0) {


            final double[] rn = a.row(n);


            bAm = rn[n];

            if (bAm == 0.0) {

                final String msg = "Matrix determinant is 0 => the matrix " + "cannot be inverted";
                throw new SolverException(msg);

            }

            double bA = b[n] / bAm;

            for (int i = n; ++i < m; ) {

                final double a1 = rn[i] / bAm;
                bA -= a1 * x[i];
            }

            x[n] = bA;
        }

        final double[] xU = unpermute(x, mask);

        return xU;
    }


    /**
     * Moves each value to the index of the unknown it belongs to, following permutation cycles
     * with swaps. For mask = [1, 0] and x = [a, b], the result is x = [b, a] and mask becomes [0,
     * 1].
     */
    private static double[] unpermute(double[] x, int[] mask) {

        final int n = x.length;

        for (int i = 0; i < n; i++) {

            while (true) {

                final int maskI = mask[i];

                if (maskI == i) {
                    break;
                }

                final int maskM = mask[maskI];
                final double xM = x[maskI];

                x[maskI] = x[i];
                mask[maskI] = maskI;
                mask[i] = maskM;
                x[i] = xM;
            }


        }

        return x;
    }

    public interface MultiFunction {

        /*

          @param x point, of which lenth is equal to that of the element
           {@code y}.
         @param y the corresponding `y` value. It will be overwritten
           inside the method implementation.
        */
        void evaluate(double[] x, double[] y);
    }
}
