/*
 * Finds a root of a one-variable function, either by bisection on a bracketing interval or by
 * Newton's method with a numerical derivative; both return their last estimate after n iterations.
 */
package math;

public abstract class RootFinder {


    public static double bisect(UnivariateFunction f,
                                double a, double b, double eps,
                                int n) {


        double c;
        double fA = f.y(a);

        do {

            c = 0.5 * (a + b);
            final double fC = f.y(c);


            if (Math.abs(fC) < eps) break;


            // A sign change between a and the midpoint keeps [a, c]; otherwise the search moves to
            // [c, b] and fA follows a.
            if (fA * fC < 0.0) {
                b = c;
            } else {
                a = c;
                fA = fC;
            }
        } while (--n > 0);

        return c;
    }



    public static double newton(UnivariateFunction f, double x,
                                double eps, int n)
            throws SolverException {

        do {

            final double y = f.y(x);


            if (Math.abs(y) < eps) {
                return x;
            }


            // Relative step of 1e-5·x, or an absolute 1e-5 at x = 0.
            double h = 1E-5;
            if (x != 0) {
                h *= x;
            }

            // backward difference of second order
            final double yF = ((3. * y) +
                    (-4. * f.y(x - h)) +
                    f.y(x - (2 * h))) / (2. * h);

            if (yF == 0) {
                throw new SolverException("Derivative is 0 => cannot find a solution");
            }


            final double x1 = x - (y / yF);


            x = x1;

        } while (--n > 0);

        return x;

    }

    public interface UnivariateFunction {

        double y(double x);
    }
    
}
