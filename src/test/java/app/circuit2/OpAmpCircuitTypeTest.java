package app.circuit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpAmpCircuitTypeTest {
    private final CircuitElement conv = OpAmpCircuitType.RangeConverter.getChart();

    /** 0..1 V onto 0.5..4.5 V, Vref 5 V: k = 4 + 0.5/5 = 4.1, R2/R1 = 40, Rf/Rg = 3.1. */
    @Test
    public void rangeConverterDefaults() throws CalcException {
        conv.loadProperties(conv.getPropertySet());
        conv.computeAll(null, null, null);
        assertEquals(400e3, conv.findProperty("R2", false).value, 1e-6);
        assertEquals(31e3, conv.findProperty("Rf", false).value, 1e-6);
    }

    @Test
    public void fallingOutputRangeIsRejected() {
        ((Message) conv.getPropertySet().get("Vo2")).value = "0";
        try {
            conv.loadProperties(conv.getPropertySet());
            fail();
        } catch (CalcException e) {
            assertEquals(TheApp.formatString(R.string.SchExInvalidVal1, "Vo2"), e.getMessage());
        }
    }
}
