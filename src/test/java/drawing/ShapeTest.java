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
        Shape.applyTheme("Light");
        int lightGrid = Shape.COLOR_GRID;
        Shape[] lightResistor = Shape.RESISTOR_H;
        Shape.applyTheme("Dark");
        assertEquals(0xFF004060, lightGrid);
        assertEquals(0xFF809090, Shape.COLOR_GRID);
        assertNotEquals(lightResistor, Shape.RESISTOR_H);
        assertSame(Shape.shapeSetL, Shape.RESISTOR_H);
        assertSame(Shape.shapeSetW0, Shape.shapeSetLowerW0);
        assertEquals(Shape.colorTertiary, Shape.LINE_DASHED);
    }
}
