package model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ESeriesTest {
    private final double[] e12 = ESeries.E12.getValues();

    /** 3450 lies between 3.3k and 3.9k, nearer 3.3k; 11 is as near to 10 as to 12. */
    @Test
    public void pairSearchGivesNearestOrBothOnTie() {
        double[] buf = new double[2];
        assertEquals(1, ESeries.roundToNearestPair(3450, e12, buf));
        assertEquals(3300, buf[0], 1e-9);
        assertEquals(2, ESeries.roundToNearestPair(11, e12, buf));
        assertEquals(10, buf[0], 1e-9);
        assertEquals(12, buf[1], 1e-9);
        assertEquals(4700, ESeries.roundToNearest(5000, e12), 1e-9);
    }

    /** Stepping past 82 moves on to 100, the first value of the next decade. */
    @Test
    public void iteratorCrossesDecade() {
        ESeries.ValueIterator it = ESeries.ceilingIterator(80, e12);
        assertEquals(82, it.current(), 1e-9);
        it.hasNext();
        assertEquals(100, it.current(), 1e-9);
    }
}
