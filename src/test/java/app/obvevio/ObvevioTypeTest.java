/*
 * Robolectric tests design two ObvevioType charts from their default property sets with one entry
 * changed. Each computes with the E24 series for all three part lists and then checks the rounded
 * baseValue results. One test checks that the negative impedance converter's resistors give back
 * the requested impedance. The other switches the schematic choice and sweeps R2, then checks that
 * the other resistors follow it.
 */
package app.obvevio;

import static org.junit.Assert.assertEquals;

import model.CalcException;
import model.CircuitElement;
import model.ESeries;
import model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObvevioTypeTest {
    /** NIC for −4.7 kΩ: R3 = 4.7 kΩ (in E24) and Rin = −R1 R3 / R2 = −4.7 kΩ. */
    @Test
    public void negativeImpedanceConverter() throws CalcException {
        CircuitElement e = ObvevioType.NegImpConverter.getChart();
        ((Message) e.getPropertySet().get("Imp")).value = "-4.7k";
        // loadProperties reads the edited property set, so the "-4.7k" entry must be set before
        // it, and computeAll must come after it.
        e.loadProperties(e.getPropertySet());
        e.computeAll(ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        double r1 = e.findProperty("R1", false).baseValue;
        double r2 = e.findProperty("R2", false).baseValue;
        double r3 = e.findProperty("R3", false).baseValue;
        assertEquals(4700, r3, 1e-9);
        // Since R3 is already pinned at 4700, this passes only if rounding keeps R1/R2 at 1:
        // -r1·4700/r2 = -4700.
        assertEquals(-4700, -r1 * r3 / r2, 1e-6);
    }

    /** One op-amp gyrator, R2 swept to 30 kΩ: R1, R3 and R4 all follow at R2/3 = 10 kΩ. */
    @Test
    public void oneOpAmpR2SweepMovesTheOtherResistors() throws CalcException {
        CircuitElement e = ObvevioType.ObvevioL.getChart();
        Message sch = (Message) e.getPropertySet().get("Sch");
        // Selects the third listed schematic choice by copying its args entry into value, as a
        // picked option would.
        sch.value = sch.args[2];
        e.loadProperties(e.getPropertySet());
        e.computeAll(ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        e.setSweep("R2", 30000, ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        // The expected value is 30000 / 3 = 10000, and the tolerance is exact because 10 k is an
        // E24 value.
        for (String r : new String[]{"R1", "R3", "R4"})
            assertEquals(r, 10000, e.findProperty(r, false).baseValue, 1e-9);
    }
}
