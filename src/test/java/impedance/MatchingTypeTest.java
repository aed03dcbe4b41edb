/*
 * Tests the reactive L-match network with purely resistive ends. A helper fills both impedances
 * and picks the network type. One test computes the design and checks the L1 and C1 reactances at
 * 10 MHz. The other expects equal impedances to be refused.
 */
package impedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.ESeries;
import model.Message;
import model.ParamMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchingTypeTest {
    /**
     * Only sets inputs and does not load them. Callers must call loadProperties, which is where
     * invalid input throws.
     */
    private static CircuitElement lMatch(String r1, String r2) {
        CircuitElement e = MatchingType.ImpMatchingReactiveL.getChart();
        ParamMap p = e.getPropertySet();
        ((Message) p.get("Z1R")).value = r1;
        ((Message) p.get("Z1I")).value = "0";
        ((Message) p.get("Z2R")).value = r2;
        ((Message) p.get("Z2I")).value = "0";
        Message type = (Message) p.get("Type");
        type.value = type.args[1]; // low-pass, series L
        return e;
    }

    /** 50 Ω to 200 Ω at 10 MHz: Q = √3, series X = 50·Q = 86.6 Ω, shunt X = 200 / Q = 115.5 Ω. */
    @Test
    public void lowpassLMatch() throws CalcException {
        CircuitElement e = lMatch("50", "200");
        e.loadProperties(e.getPropertySet());
        e.computeAll(ESeries.E96.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        // ω = 2π·10 MHz ≈ 6.283e7 rad/s. The reactance of L1 is ωL and that of C1 is 1/(ωC). The
        // values come from .value, which the converter tests show holds the calculated figure
        // rather than the E-series baseValue.
        double w = 2 * Math.PI * 10e6;
        assertEquals(86.60, w * e.findProperty("L1", false).value, 0.01);
        assertEquals(115.47, 1 / (w * e.findProperty("C1", false).value), 0.01);
    }

    @Test
    public void equalImpedancesAreRejected() {
        CircuitElement e = lMatch("50", "50");
        try {
            // Equal impedances must fail here, in loadProperties, so computeAll is never reached.
            e.loadProperties(e.getPropertySet());
            fail();
        } catch (CalcException x) {
            assertEquals(TheApp.loadString(R.string.ImpMatchExEqZ), x.getMessage());
        }
    }
}
