package amplifiers;

import static org.junit.Assert.assertEquals;

import model.CircuitElement;
import model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmplifierTypeTest {
    /** Gains 4 and 2 V/V: a 4k ladder tapped at 1k and 2k, so R1 = 1k, R2.1 = 1k, R2.2 = 2k. */
    @Test
    public void switchedGainLadder() throws Exception {
        final CircuitElement amp = AmplifierType.SwGainNonInvAmplifier.getChart();
        final Message unit = (Message) amp.getPropertySet().get("Unit");
        unit.value = unit.args[0];
        ((Message) amp.getPropertySet().get("Gains")).value = "4 2";
        amp.loadProperties(amp.getPropertySet());
        amp.computeAll(null, null, null);
        assertEquals(1000, amp.findProperty("R1", false).value, 1e-9);
        assertEquals(1000, amp.findProperty("R2.1", false).value, 1e-9);
        assertEquals(2000, amp.findProperty("R2.2", false).value, 1e-9);
    }

    /** The fully differential switched-gain amplifier designs from the wizard's defaults. */
    @Test
    public void switchedGainDiffFromDefaults() throws Exception {
        final CircuitElement amp = AmplifierType.SwGainDiffInDiffOutAmplifier.getChart();
        amp.loadProperties(amp.getPropertySet());
        amp.computeAll(null, null, null);
        assertEquals(true, amp.findProperty("R2", false).value > 0);
    }
}
