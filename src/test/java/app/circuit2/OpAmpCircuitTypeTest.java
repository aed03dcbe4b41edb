package app.circuit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.Message;
import model.StringPair;
import model.UnitFormatter;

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

    /** Without series the Deboo integrator's preview meets the 1.59 s time asked for. */
    @Test
    public void debooPreviewMeetsTheTime() throws CalcException {
        final CircuitElement deboo = OpAmpCircuitType.DebooIntegrator.getChart();
        deboo.loadProperties(deboo.getPropertySet());
        deboo.computeAll(null, null, null);
        assertEquals(UnitFormatter.formatSeconds(1.59), ((StringPair) deboo.listElements(true).get(0)).second);
    }

    /** One positive gain of 2 against a negative gain of 1: no R4 or R5, and the positive input keeps the full gain. */
    @Test
    public void adderWithOnePositiveInputShowsItsGain() throws CalcException {
        final CircuitElement adder = OpAmpCircuitType.AdderSubtractor.getChart();
        final Message unit = (Message) adder.getPropertySet().get("Unit");
        unit.value = unit.args[0];
        ((Message) adder.getPropertySet().get("NegG")).value = "1";
        ((Message) adder.getPropertySet().get("PosG")).value = "2";
        adder.loadProperties(adder.getPropertySet());
        adder.computeAll(null, null, null);
        assertEquals("2", ((StringPair) adder.listElements(true).get(1)).second);
    }

    /** Open drain with a 100k load to 2 V: sweeping R2 solves R1 and R3 again, so both thresholds stay at -1 V and 1 V. */
    @Test
    public void openDrainR2SweepKeepsTheThresholds() throws CalcException {
        final CircuitElement comp = OpAmpCircuitType.InvCompWithHyst.getChart();
        final Message out = (Message) comp.getPropertySet().get("Out");
        out.value = out.args[1];
        comp.loadProperties(comp.getPropertySet());
        comp.computeAll(null, null, null);
        comp.setSweep("Vload", 2, null, null, null);
        comp.setSweep("Rload", 100e3, null, null, null);
        comp.setSweep("R2", 15e3, null, null, null);
        String min = null, max = null;
        for (Object o : comp.listProperties(true)) {
            final Component c = (Component) o;
            if (c.name.equals("MinVth")) min = c.getLabel();
            if (c.name.equals("MaxVth")) max = c.getLabel();
        }
        assertEquals(TheApp.formatString(R.string.InvCompSchMinVth1, UnitFormatter.formatVolt(-1)), min);
        assertEquals(TheApp.formatString(R.string.InvCompSchMaxVth1, UnitFormatter.formatVolt(1)), max);
    }

    /** Open drain without series, loaded by 100k to 2 V: R1 and R2 are solved again with the load, so both
     *  thresholds stay at -1 V and 1 V. */
    @Test
    public void openDrainLoadKeepsTheThresholds() throws CalcException {
        final CircuitElement comp = OpAmpCircuitType.InvCompWithHyst.getChart();
        final Message out = (Message) comp.getPropertySet().get("Out");
        out.value = out.args[1];
        comp.loadProperties(comp.getPropertySet());
        comp.computeAll(null, null, null);
        comp.setSweep("Vload", 2, null, null, null);
        comp.setSweep("Rload", 100e3, null, null, null);
        assertEquals(TheApp.formatString(R.string.InvCompSchMinVth1, UnitFormatter.formatVolt(-1)), label(comp, "MinVth"));
        assertEquals(TheApp.formatString(R.string.InvCompSchMaxVth1, UnitFormatter.formatVolt(1)), label(comp, "MaxVth"));
    }

    private static String label(CircuitElement e, String name) {
        for (Object o : e.listProperties(true))
            if (((Component) o).name.equals(name)) return ((Component) o).getLabel();
        return null;
    }
}
