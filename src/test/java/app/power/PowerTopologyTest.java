package app.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.UnitFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerTopologyTest {
    private static CircuitElement design(PowerTopology t) throws CalcException {
        CircuitElement e = t.getChart();
        e.loadProperties(e.getPropertySet());
        e.computeAll(ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        return e;
    }

    /** 10…12 V in, 5 V, 10 mA: R = (10 − 5)/0.01 = 500 Ω, rounded down to 470 Ω. */
    @Test
    public void zenerSeriesResistor() throws CalcException {
        CircuitElement e = design(PowerTopology.ZenerDiode);
        assertEquals(500, e.findProperty("R1", false).value, 1e-9);
        assertEquals(470, e.findProperty("R1", false).baseValue, 1e-9);
    }

    /** Two stages, 50 kHz, 10 mA, 1 V ripple: C = I·N(N+1)/(2·f·ripple) = 0.6 µF, up to 0.62 µF. */
    @Test
    public void multiplierCapacitor() throws CalcException {
        CircuitElement e = design(PowerTopology.VoltageMultiplier);
        assertEquals(0.6e-6, e.findProperty("C", false).value, 1e-12);
        assertEquals(0.62e-6, e.findProperty("C", false).baseValue, 1e-12);
    }

    /** 100 kHz cut 100×: f0 = 100 kHz/√99 ≈ 10 kHz and sqrt(L/C) = 12 Ω/√2.4 ≈ 7.75 Ω, near the 12 Ω load. */
    @Test
    public void rcDampedFilterMatchesLoad() throws CalcException {
        CircuitElement e = design(PowerTopology.InputDampedFilterRC);
        double l = e.findProperty("L", false).value, c = e.findProperty("C", false).value;
        assertEquals(12 / Math.sqrt(2.4), Math.sqrt(l / c), 1e-9);
        assertEquals(1e5 / Math.sqrt(99), 1 / (2 * Math.PI * Math.sqrt(l * c)), 1e-6);
    }

    /** 12 V out: the input is 12 V plus 0.6 V across the base resistor chain plus 0.6 V Vbe = 13.2 V. */
    @Test
    public void capacitanceMultiplierInputVoltage() throws CalcException {
        String in = null;
        for (Object o : design(PowerTopology.BjtCapacitanceMultiplier).listProperties(false))
            if (((Component) o).name.equals("In"))
                in = ((Component) o).getLabel();
        assertEquals(UnitFormatter.formatVolt(13.2) + ", " + UnitFormatter.formatAmpere(1), in);
    }

    /** Sweeping L of the parallel-RL damped filter refits C and rounds it to the capacitor series (E6 here). */
    @Test
    public void parallelRlFilterLSweepRoundsCToTheCapacitorSeries() throws CalcException {
        CircuitElement e = design(PowerTopology.InputDampedFilterParallelRL);
        e.setSweep("L", 100e-6, ESeries.E24.getValues(), ESeries.E6.getValues(), ESeries.E24.getValues());
        Component c = e.findProperty("C", false);
        assertEquals(ESeries.ceilingValue(c.value, ESeries.E6.getValues()), c.baseValue, 1e-15);
    }

    @Test
    public void zenerOutputAboveInputIsRejected() {
        CircuitElement e = PowerTopology.ZenerDiode.getChart();
        ((Message) e.getPropertySet().get("Vout")).value = "10";
        try {
            e.loadProperties(e.getPropertySet());
            fail();
        } catch (CalcException x) {
            assertEquals(TheApp.formatString(R.string.PwrExVoutTooLow1, UnitFormatter.formatVolt(10)), x.getMessage());
        }
        // Limits entered the wrong way round, 12 and 8 V, with 10 V out: the lower one, 8 V, is too low.
        ((Message) e.getPropertySet().get("Vinmin")).value = "12";
        ((Message) e.getPropertySet().get("Vinmax")).value = "8";
        try {
            e.loadProperties(e.getPropertySet());
            fail();
        } catch (CalcException x) {
            assertEquals(TheApp.formatString(R.string.PwrExVoutTooLow1, UnitFormatter.formatVolt(8)), x.getMessage());
        }
    }
}
