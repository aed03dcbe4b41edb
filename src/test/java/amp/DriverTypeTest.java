package amp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import math.Complex;
import model.CircuitElement;
import model.ESeries;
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

    /** At the default gain of 1 there is no R1; sweeping C1, R2 or R3 must not give it a value of R2/0. */
    @Test
    public void capCompensatedDriverAtUnityGainKeepsR1Out() throws Exception {
        final double[] r = ESeries.E24.getValues(), c = ESeries.E12.getValues();
        final CircuitElement drv = DriverType.NonInvActCapCompensationDriver.getChart();
        drv.loadProperties(drv.getPropertySet());
        drv.computeAll(r, c, null);
        for (final String part : new String[]{"C1", "R2", "R3"}) {
            drv.setSweep(part, 1.2 * drv.findProperty(part, false).baseValue, r, c, null);
            assertEquals(part, -1, drv.findProperty("R1", false).baseValue, 0);
        }
    }

    /** With a 1k load, a swept C1 is kept and R2, R3 follow it, so C1*R2*R3 (the resonance) stays. */
    @Test
    public void capCompensatedDriverWithLoadTakesSweptC1() throws Exception {
        final double[] r = ESeries.E24.getValues(), c = ESeries.E12.getValues();
        final CircuitElement drv = DriverType.NonInvActCapCompensationDriver.getChart();
        ((Message) drv.getPropertySet().get("Gain")).value = "2";
        ((Message) drv.getPropertySet().get("Z")).value = "1k";
        drv.loadProperties(drv.getPropertySet());
        drv.computeAll(r, c, null);
        final double product = drv.findProperty("C1", false).value * drv.findProperty("R2", false).baseValue
            * drv.findProperty("R3", false).baseValue;
        drv.setSweep("C1", 1.5e-9, r, c, null);
        assertEquals(1.5e-9, drv.findProperty("C1", false).baseValue, 0);
        assertEquals(product, 1.5e-9 * drv.findProperty("R2", false).value * drv.findProperty("R3", false).value, product * 1e-9);
    }

    /** Gain 16 splits into 4 per stage: R5 = 1k gives R7/R6 = 3 with R6 || R7 = R5. */
    @Test
    public void currentBoostedDriverR5SweepKeepsStageTwoGain() throws Exception {
        final double[] r = ESeries.E24.getValues();
        final CircuitElement drv = DriverType.CompositeCurrentBoostedLineDriver.getChart();
        ((Message) drv.getPropertySet().get("Gain")).value = "16";
        drv.loadProperties(drv.getPropertySet());
        drv.computeAll(r, null, null);
        drv.setSweep("R5", 1000, r, null, null);
        final double r6 = drv.findProperty("R6", false).value, r7 = drv.findProperty("R7", false).value;
        assertEquals(3, r7 / r6, 1e-9);
        assertEquals(1000, r6 * r7 / (r6 + r7), 1e-9);
    }

    /** Without a series every odd resistor is 10k and every even one gain/2 * 10k (gain 4: 20k). */
    @Test
    public void biasedFollowerDriverIdealValues() throws Exception {
        final CircuitElement drv = DriverType.InverterFollowerDiffOutWithBiasDriver.getChart();
        ((Message) drv.getPropertySet().get("Gain")).value = "4";
        drv.loadProperties(drv.getPropertySet());
        drv.computeAll(null, null, null);
        for (int i = 1; i <= 8; ++i)
            assertEquals("R" + i, i % 2 == 1 ? 10e3 : 20e3, drv.findProperty("R" + i, false).baseValue, 0);
    }
}
