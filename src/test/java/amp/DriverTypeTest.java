package amp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import math.Complex;
import model.CircuitElement;
import model.Message;
import model.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverTypeTest {
    /** Gain 2: the Bode data starts at R2/R1 + 1 = 2 and has rolled off far above 100 kHz. */
    @Test
    public void capCompensatedDriverBode() throws Exception {
        final CircuitElement drv = DriverType.NonInvActCapCompensationDriver.getChart();
        ((Message) drv.getPropertySet().get("Gain")).value = "2";
        drv.loadProperties(drv.getPropertySet());
        drv.computeAll(null, null, null);
        final Complex[] h = ((Series) drv).getSamples(0, new double[]{0, 1e9}, new Complex[2]);
        assertEquals(2, h[0].abs(), 1e-9);
        assertTrue(h[1].abs() < 0.1);
    }
}
