package amplifiers;

import static org.junit.Assert.assertEquals;

import model.CircuitElement;
import model.ESeries;
import model.Message;
import model.StringPair;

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

    /** Gains 4 and 2 V/V with base 2: R1 + R2.1 = 2k below the base tap, R2.2 = 2k above, so Rs = 1k. */
    @Test
    public void switchedGainBaseTapSplitsRs() throws Exception {
        final CircuitElement amp = AmplifierType.SwGainNonInvAmplifier.getChart();
        final Message unit = (Message) amp.getPropertySet().get("Unit");
        unit.value = unit.args[0];
        ((Message) amp.getPropertySet().get("Gains")).value = "4 2";
        ((Message) amp.getPropertySet().get("Base")).value = "2";
        amp.loadProperties(amp.getPropertySet());
        amp.computeAll(ESeries.E24.getValues(), null, null);
        assertEquals(1000, amp.findProperty("Rs", false).value, 1e-9);
    }

    /** With R1.1 in place and 60 ohm switches, both switch positions give the gains asked for, also after sweeping R1.1. */
    @Test
    public void switchedGainDiffMeetsGainsWithSwitchResistance() throws Exception {
        final CircuitElement amp = AmplifierType.SwGainDiffInDiffOutAmplifier.getChart();
        final Message unit = (Message) amp.getPropertySet().get("Unit");
        unit.value = unit.args[0];
        ((Message) amp.getPropertySet().get("Gains")).value = "3 6 9";
        final Message sw = (Message) amp.getPropertySet().get("Sw");
        for (Object position : sw.args) {
            sw.value = position;
            amp.loadProperties(amp.getPropertySet());
            amp.computeAll(null, null, null);
            assertEquals("3 6 9", ((StringPair) amp.listElements(true).get(0)).second);
            amp.setSweep("R1.1", 2000, null, null, null);
            assertEquals("3 6 9", ((StringPair) amp.listElements(true).get(0)).second);
        }
    }

    /** A minimum gain of 0 leaves R1 at 10k when R3 is swept, and VR1 = 10·R1 − R3. */
    @Test
    public void varGainDiffR3SweepAtZeroMinimumGain() throws Exception {
        final CircuitElement amp = AmplifierType.VarGainDiffAmplifier.getChart();
        ((Message) amp.getPropertySet().get("GainMin")).value = "0";
        amp.loadProperties(amp.getPropertySet());
        amp.computeAll(null, null, null);
        amp.setSweep("R3", 1000, null, null, null);
        assertEquals(10e3, amp.findProperty("R1", false).value, 1e-9);
        assertEquals(99e3, amp.findProperty("VR1", false).value, 1e-9);
    }
}
