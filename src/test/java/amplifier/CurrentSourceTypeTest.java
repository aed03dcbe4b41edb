package amplifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import model.CalcException;
import model.CircuitElement;
import model.ESeries;
import model.Message;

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

    private static CircuitElement design(CurrentSourceType type, String gain, ESeries series) throws Exception {
        final CircuitElement amp = type.getChart();
        ((Message) amp.getPropertySet().get("Gain")).value = gain;
        amp.loadProperties(amp.getPropertySet());
        amp.computeAll(series.getValues(), null, null);
        return amp;
    }

    private static double r(CircuitElement amp, String name) {
        return amp.findProperty(name, false).baseValue;
    }

    /** The series searches keep the gain within 1 %, which the series allow here. */
    @Test
    public void seriesSearchesMatchTheGainWithinOnePercent() throws Exception {
        // Differential input: R2/(R1*R3) in mA/V, R2 searched at 4000 and R3 at 3.
        for (final String gain : new String[]{"4000", "3"}) {
            final CircuitElement amp = design(CurrentSourceType.CurrSrcDiffInBipolarOut, gain, ESeries.E12);
            assertEquals(gain, 1, r(amp, "R2") / (r(amp, "R1") * r(amp, "R3")) * 1000 / Double.parseDouble(gain), 0.01);
        }
        // High impedance input, 1 mA/V: (1 + 2*R2/R1)*R4/R3/R5 with R5 searched.
        final CircuitElement hi = design(CurrentSourceType.CurrSrcHighImpInBipolarOut, "1", ESeries.E6);
        assertEquals(1, (1 + 2 * r(hi, "R2") / r(hi, "R1")) * r(hi, "R4") / r(hi, "R3") / r(hi, "R5") * 1000, 0.01);
        // Floating input, 5 V/A: 2*R1*R4/R3 with R3 searched.
        final CircuitElement fl = design(CurrentSourceType.FloatingInTransimpedanceAmplifier, "5", ESeries.E12);
        assertEquals(1, 2 * r(fl, "R1") * r(fl, "R4") / r(fl, "R3") / 5, 0.01);
    }

    /** Sweeps never leave a non-positive R5: without R1 it is R4/(R3*gain); a Howland R4 below 1/gain is refused. */
    @Test
    public void sweepsKeepR5Positive() throws Exception {
        final double[] e24 = ESeries.E24.getValues();
        final CircuitElement hi = design(CurrentSourceType.CurrSrcHighImpInBipolarOut, "1", ESeries.E24);
        hi.setSweep("R1", -1, e24, null, null);
        hi.setSweep("R4", 3000, e24, null, null);
        assertEquals(3000 / (r(hi, "R3") * 1e-3), hi.findProperty("R5", false).value, 1e-9);
        hi.setSweep("R3", 2000, e24, null, null);
        assertEquals(1500, hi.findProperty("R5", false).value, 1e-9);

        final CircuitElement howland = design(CurrentSourceType.ImprovedHowlandCurrentPump, "1", ESeries.E24);
        try {
            howland.setSweep("R4", 820, e24, null, null);
            fail("R4 of 820 ohms at 1 mA/V gives a non-positive R5");
        } catch (CalcException expected) {
        }
    }
}
