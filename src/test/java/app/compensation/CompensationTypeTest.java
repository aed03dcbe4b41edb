package app.compensation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.ESeries;
import model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompensationTypeTest {
    /**
     * Type IIa defaults: 25° boost and 10 dB at 5 kHz, Rfb1 = 10 kΩ. By hand, C1 = 1 / (G ω Rfb1
     * cos 25°) = 1.1106 nF (E24: 1.1 nF) and R1 = tan 25° / (ω · 1.1 nF) = 13.494 kΩ.
     */
    @Test
    public void typeIIaDesignsFromPhaseBoost() throws CalcException {
        CircuitElement e = CompensationType.CompensationOpAmpTypeIIa.getChart();
        e.loadProperties(e.getPropertySet());
        e.computeAll(ESeries.E96.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        assertEquals(1.1106e-9, e.findProperty("C1", false).value, 1e-13);
        assertEquals(1.1e-9, e.findProperty("C1", false).baseValue, 1e-15);
        assertEquals(13494, e.findProperty("R1", false).value, 1);
    }

    @Test
    public void neitherPhaseNorZeroIsRejected() {
        CircuitElement e = CompensationType.CompensationOpAmpTypeIIa.getChart();
        ((Message) e.getPropertySet().get("P")).value = TheApp.loadString(R.string.WzdInAuto);
        try {
            e.loadProperties(e.getPropertySet());
            fail();
        } catch (CalcException x) {
            assertEquals(TheApp.loadString(R.string.CtrExNoPhaseNoFr), x.getMessage());
        }
    }
}
