/*
 * Checks RootSolver.solveQuartic on quartics whose constant term is zero, so one root lies at 0.
 */
package math;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class RootSolverTest {
    /**
     * Coefficients are given highest power first. Adding |im| to each real part moves any complex
     * root off its real value, so such a root fails the comparison. Sorting makes the root order
     * irrelevant.
     */
    private static double[] realRoots(double... a) {
        Complex[] roots = new Complex[4];
        RootSolver.solveQuartic(a, roots, 0);
        double[] re = new double[4];
        for (int i = 0; i < 4; i++) re[i] = roots[i].re + Math.abs(roots[i].im);
        Arrays.sort(re);
        return re;
    }

    /** A zero constant term is a root at 0: x(x-2)(x-3)(x-5), and x(x+1)^3 where |a1| > |a3|. */
    @Test
    public void quarticWithZeroConstantTerm() {
        assertArrayEquals(new double[] {0, 2, 3, 5}, realRoots(1, -10, 31, -30, 0), 1e-6);
        // The triple root at −1 is checked to the looser 1e-4.
        assertArrayEquals(new double[] {-1, -1, -1, 0}, realRoots(1, 3, 3, 1, 0), 1e-4);
    }
}
