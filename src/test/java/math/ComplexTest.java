/*
 * Checks complex division both ways, by the parts of the divisor and by two Complex values; each
 * must give 0.44 + 0.08j.
 */
package math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComplexTest {
    /** (1+2j)/(3+4j) = (1+2j)(3-4j)/25 = (11+2j)/25. */
    @Test
    public void divides() {
        Complex q = new Complex(1, 2).divide(3, 4);
        assertEquals(0.44, q.re, 1e-12);
        assertEquals(0.08, q.im, 1e-12);
        Complex s = Complex.divide(new Complex(1, 2), new Complex(3, 4));
        assertEquals(0.44, s.re, 1e-12);
        assertEquals(0.08, s.im, 1e-12);
    }
}
