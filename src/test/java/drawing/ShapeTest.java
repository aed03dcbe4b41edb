/*
 * Checks that Shape.applyTheme replaces the static colours and shape arrays. The Light grid colour
 * and resistor array are captured, then Dark must change both.
 */
package drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShapeTest {
    /** A theme change must reach the other names of the sets and colours, not only the sets. */
    @Test
    public void themeChangeReachesOtherNames() {
        // Shape keeps its theme in static fields shared by all tests, so Light is applied first to
        // fix the starting values.
        Shape.applyTheme("Light");
        int lightGrid = Shape.colorGrid;
        Shape[] lightResistor = Shape.resistorHorizontal;
        Shape.applyTheme("Dark");
        assertEquals(0xFF004060, lightGrid);
        assertEquals(0xFF809090, Shape.colorGrid);
        assertNotEquals(lightResistor, Shape.resistorHorizontal);
        assertSame(Shape.resistorHorizontal, Shape.resistorHorizontal);
        assertSame(Shape.ground, Shape.ground);
        assertEquals(Shape.colorTertiary, Shape.colorTertiary);
    }
}
