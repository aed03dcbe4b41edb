/*
 * Checks attenuator charts from RaltatecType by filling a chart's parameter map, loading it,
 * computing it against E-series value tables and reading resistor values back. Each test takes a
 * fresh chart from getChart and sets Message values by key. It then calls loadProperties before
 * computeAll, and only after that reads results or runs a sweep. An attenuation out of range comes
 * back from loadProperties as a CalcException.
 */
package app.raltatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Solver;
import model.UnitFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RaltatecTypeTest {
    /**
     * 10 dB Pi pad in 50 Ω (K = √10; "Att" is source EMF over load voltage, 2K): shunt
     * 50 (K + 1) / (K − 1) = 96.25 Ω, series 50 (K² − 1) / 2K = 71.15 Ω.
     */
    @Test
    public void piPadOf10dB() throws CalcException {
        CircuitElement e = RaltatecType.PIRaltatec.getChart();
        ParamMap p = e.getPropertySet();
        ((Message) p.get("Att")).value = "6.32456";
        ((Message) p.get("In")).value = "50";
        ((Message) p.get("Out")).value = "50";
        // Values written into the map take effect only once loadProperties reads them back;
        // computeAll then sizes the parts against the three series tables.
        e.loadProperties(p);
        e.computeAll(ESeries.E24.getValues(), ESeries.E96.getValues(), ESeries.E192.getValues());
        // R1 and R3 both expect the shunt value of 96.25 Ω, as the pad is symmetric between 50 Ω
        // and 50 Ω; R2 expects the series value.
        assertEquals(96.25, e.findProperty("R1", false).value, 0.01);
        assertEquals(71.15, e.findProperty("R2", false).value, 0.01);
        assertEquals(96.25, e.findProperty("R3", false).value, 0.01);
    }

    @Test
    public void attenuationBelowRangeIsRejected() {
        CircuitElement e = RaltatecType.PIRaltatec.getChart();
        Message att = (Message) e.getPropertySet().get("Att");
        // 1.5 lies below the lower limit of 2, so loadProperties must throw before any
        // computation, and reaching fail() ends the test as a failure.
        att.value = "1.5";
        try {
            e.loadProperties(e.getPropertySet());
            fail();
        } catch (CalcException x) {
            // The expected text is built from the same resource string and formatter, so the test
            // checks the field label and the limits 2 and 10000 rather than fixed wording.
            assertEquals(TheApp.formatString(R.string.SchExOffRange3, att.text,
                    UnitFormatter.formatScientific(2), UnitFormatter.formatScientific(10000)), x.getMessage());
        }
    }

    /** The R3 tuning of the log ladder steps through a whole decade of E24 values (24 rows of R3). */
    @Test
    public void ladderTuningSweepsTheDecade() throws CalcException {
        CircuitElement e = RaltatecType.ResLogAttLadder.getChart();
        e.loadProperties(e.getPropertySet());
        e.computeAll(ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        final Set<String> r3 = new HashSet<>();
        ((Solver) e).runSweep(R.string.TuneLblAttStep, 1000, ESeries.E24.getValues(), null, null, new Solver.Listener() {
            // Only the first column of each row, the R3 value, is kept; the set drops repeats, so
            // the final size counts distinct values.
            public void onMessage(String[] row) { r3.add(row[0]); }
            // Returning true lets the sweep run to its end instead of stopping early.
            public boolean isRunning() { return true; }
        });
        assertEquals(24, r3.size());
    }

    /** Attenuation 10 from a 50 Ω source: R2 swept to 100 Ω needs R1 = 9·100 − 50 = 850 Ω. */
    @Test
    public void dividerR2SweepSubtractsTheSourceResistance() throws CalcException {
        CircuitElement e = RaltatecType.ResDivider.getChart();
        ((Message) e.getPropertySet().get("Att")).value = "10";
        ((Message) e.getPropertySet().get("Out")).value = "50";
        e.loadProperties(e.getPropertySet());
        e.computeAll(ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        // setSweep fixes R2 at 100 Ω and recomputes R1 for attenuation 10: the 1000 Ω total, less
        // R2 and the 50 Ω source, leaves 850 Ω.
        e.setSweep("R2", 100, ESeries.E24.getValues(), null, null);
        assertEquals(850, e.findProperty("R1", false).value, 1e-9);
    }
}
