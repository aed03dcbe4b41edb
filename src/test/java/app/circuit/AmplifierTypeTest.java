/*
 * Checks the design of several amplifier stages against worked values. It covers E24 rounding of a
 * non-inverting gain, rejection of a gain below the allowed range, read-back of a set output
 * voltage, and the bootstrap stage at unity gain. Every design follows the same order: set the
 * message values, load the property set, then compute with the series or with nulls for ideal
 * values.
 */
package app.circuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.ESeries;
import model.Message;
import model.StringPair;
import model.UnitFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmplifierTypeTest {
    /**
     * JUnit builds a new test instance for each test, so each test starts from an unloaded chart.
     */
    private final CircuitElement amp = AmplifierType.NonInvAmplifier.getChart();

    /**
     * Must run before computeAll, because the chart designs from the values loaded here.
     */
    private void load(String gain) throws CalcException {
        ((Message) amp.getPropertySet().get("Gain")).value = gain;
        amp.loadProperties(amp.getPropertySet());
    }

    /** Gain 10 needs R2/R1 = 9; from 1k the first exact E24 pair is 2k and 18k. */
    @Test
    public void gainTenRoundsToE24() throws CalcException {
        assertFalse(AmplifierType.NonInvAmplifier.getEntries().isEmpty());
        load("10");
        // Starting from 1.1k, 1.2k and so on up to 1.8k, R2 would have to be 9.9k through 16.2k,
        // and none of those is an E24 value.
        amp.computeAll(ESeries.E24.getValues(), null, null);
        assertEquals(2000, amp.findProperty("R1", false).baseValue, 1e-9);
        assertEquals(18000, amp.findProperty("R2", false).baseValue, 1e-9);
    }

    @Test
    public void gainBelowOneIsRejected() {
        try {
            load("0.5");
            // If load does not throw, fail raises an AssertionError, which this catch does not
            // trap, so the test fails.
            fail();
        } catch (CalcException e) {
            final String label = ((Message) amp.getPropertySet().get("Gain")).text;
            // The expected text is built from the Gain label and the range 1 to 1e6; 0.5 lies
            // below the lower bound.
            assertEquals(TheApp.formatString(R.string.SchExOffRange3, label,
                    UnitFormatter.formatScientific(1), UnitFormatter.formatScientific(1e6)), e.getMessage());
        }
    }

    /** Vo set to 2 V reads back as 2 V on the inverting differential stages. */
    @Test
    public void outputVoltageReadsBackAsSet() throws CalcException {
        for (AmplifierType type : new AmplifierType[]{AmplifierType.DiffAmplifier, AmplifierType.EqualInputImpedanceDiffAmplifier,
                AmplifierType.FullyDiffAmplifier, AmplifierType.SingleEndInFullyDiffAmplifier}) {
            final CircuitElement stage = type.getChart();
            stage.loadProperties(stage.getPropertySet());
            // Null series give ideal values, so reading Vo back checks only the setValue path, not
            // rounding.
            stage.computeAll(null, null, null);
            stage.setValue("Vo", 2);
            // The type name is the failure message, so a failure shows which stage broke.
            assertEquals(type.toString(), 2, stage.findProperty("Vo", false).value, 1e-9);
        }
    }

    /** Gain 1 makes the bootstrap stage a follower: R3 100k, R4 0, and a listed gain of 1 (0 dB). */
    @Test
    public void bootstrapUnityGainIsAFollower() throws CalcException {
        final CircuitElement boot = AmplifierType.BootstrappingOpAmp.getChart();
        ((Message) boot.getPropertySet().get("Gain")).value = "1";
        boot.loadProperties(boot.getPropertySet());
        boot.computeAll(ESeries.E24.getValues(), ESeries.E24.getValues(), null);
        assertEquals(100e3, boot.findProperty("R3", false).value, 1e-9);
        assertEquals(0, boot.findProperty("R4", false).value, 1e-9);
        // A gain of 1 is listed with 20·log10(1) = 0 dB.
        assertEquals(TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(1), UnitFormatter.formatDb(0)),
                ((StringPair) boot.listElements(true).get(0)).second);
    }
}
