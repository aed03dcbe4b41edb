/*
 * Narrows [min, max] by golden-section search until the two probe points lie within tol, then
 * returns the midpoint; the caller's ComparisonTest picks which side to keep.
 */
package math;

public abstract class GoldenSectionSearch {
    private static final double INV_PHI = 2.0 / (Math.sqrt(5.0) + 1.0);

    public static double minimize(double min, double max, double tol,
                                  ComparisonTest t) {

        while (true) {
            // both probe points are recomputed from the current interval
            double c = max - INV_PHI * (max - min);
            double d = min + INV_PHI * (max - min);

            if (!(Math.abs(c - d) > tol)) {
                break;
            }

            // True keeps [min, d], false keeps [c, max], so each pass shrinks the interval by
            // INV_PHI, about 0.618.
            if (t.test(c, d)) {
                max = d;
            } else {
                min = c;
            }
        }

        final double minAt = (max + min) * 0.5;
        return minAt;
    }

    public interface ComparisonTest {
        boolean test(double a, double b);
    }
}
