package amplifier;

import static org.junit.Assert.assertEquals;

import model.CircuitElement;
import model.ESeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrentSourceTypeTest {
    /** Transimpedance 2*R1*R4/R3 = 1000 V/A: R1 = R4 = 1k gives R3 = 2k, an E24 value. */
    @Test
    public void floatingTransimpedanceOfThousand() throws Exception {
        final CircuitElement amp = CurrentSourceType.FloatingInTransimpedanceAmplifier.getChart();
        amp.loadProperties(amp.getPropertySet());
        amp.computeAll(ESeries.E24.getValues(), null, null);
        assertEquals(1000, amp.findProperty("R1", false).baseValue, 1e-9);
        assertEquals(1000, amp.findProperty("R4", false).baseValue, 1e-9);
        assertEquals(2000, amp.findProperty("R3", false).baseValue, 1e-9);
    }
}
