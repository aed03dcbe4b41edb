package app.compensation;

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

    /**
     * Type III: editing fz1 on the Bode plot re-solves the parts and keeps the other frequencies,
     * both after a manual zero/pole entry (0.5k, 2k zeros; 10k, 50k poles) and after a design from
     * the default 130° phase boost.
     */
    @Test
    public void typeIIIZeroEditKeepsTheOtherFrequencies() throws CalcException {
        CircuitElement manual = CompensationType.CompensationOTATypeIII.getChart();
        ParamMap p = manual.getPropertySet();
        ((Message) p.get("P")).value = TheApp.loadString(R.string.WzdInAuto);
        ((Message) p.get("Z1")).value = "500";
        ((Message) p.get("Z2")).value = "2k";
        ((Message) p.get("P1")).value = "10k";
        ((Message) p.get("P2")).value = "50k";
        manual.loadProperties(p);
        manual.computeAll(ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        manual.setValue("fz1", 600);
        assertEquals(600, manual.findProperty("fz1", true).value, 1e-6);
        assertEquals(2000, manual.findProperty("fz2", true).value, 1e-6);
        assertEquals(10000, manual.findProperty("fp1", true).value, 1e-6);
        assertEquals(50000, manual.findProperty("fp2", true).value, 1e-6);

        CircuitElement phase = CompensationType.CompensationOTATypeIII.getChart();
        phase.loadProperties(phase.getPropertySet());
        phase.computeAll(ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        double fp1 = phase.findProperty("fp1", true).value, fp2 = phase.findProperty("fp2", true).value;
        phase.setValue("fz1", phase.findProperty("fz1", true).value);
        assertEquals(1, phase.findProperty("fp1", true).value / fp1, 0.1);
        assertEquals(1, phase.findProperty("fp2", true).value / fp2, 0.1);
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
