/*
 * Checks converter designs against their own plotted waveforms and against each other: a design
 * from a reversed input range, secondary winding currents against the rectifier diodes, light-load
 * inductor current, a Cin RMS rebuilt from samples, negative-output ratings, and what is left
 * after a failed recompute. Each design comes from ConverterTypeTest.run, which fills the named
 * inputs, loads the properties and computes with E24 values. Waveforms come from
 * ParameterModel.createParameter, given an input voltage and a load current. Current is read from
 * voltageSamples and voltage from currentSamples.
 */
package converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static converter.ConverterTypeTest.max;
import static converter.ConverterTypeTest.neg;
import static converter.ConverterTypeTest.run;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.StringPair;
import model.UnitFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConverterWaveformTest {
    /**
     * One E24 table, passed three times to setSweep in the same way run passes it to computeAll.
     */
    private static final double[] E24 = ESeries.E24.getValues();

    /**
     * Joins, in listing order, each component's name, formatted value, label and every detail key
     * and value into one string, so two designs can be compared in a single assertEquals. There
     * are no separators, so the check is on the joined text as a whole.
     */
    private static String listing(CircuitElement e) {
        StringBuilder b = new StringBuilder();
        for (Object o : e.listProperties(false)) {
            Component c = (Component) o;
            b.append(c.name).append(c.formatValue()).append(c.getLabel());
            for (String[] d : c.getDetails()) {
                b.append(d[0]).append(d[1]);
            }
        }
        return b.toString();
    }

    /** Entering the input range the other way round gives the same design, Cin included. */
    @Test
    public void reversedInputRangeGivesSameDesign() throws CalcException {
        ConverterType[] types = {ConverterType.HalfBridgeBasic, ConverterType.InvBuckBoostBasic,
                ConverterType.PushPullBasic, ConverterType.PhaseShiftedFullBridgeBasic};
        for (ConverterType t : types) {
            CircuitElement e = t.getChart();
            // The defaults are only read from this chart; run builds a fresh chart for each call,
            // so both designs start from the same defaults.
            String lo = ((Message) e.getPropertySet().get("Vinmin")).value.toString();
            String hi = ((Message) e.getPropertySet().get("Vinmax")).value.toString();
            // The type name is the failure message, so a mismatch names the converter that broke.
            assertEquals(t.name(), listing(run(t)), listing(run(t, "Vinmin", hi, "Vinmax", lo)));
        }
    }

    /** Each secondary winding carries exactly the current of the rectifier it feeds. */
    @Test
    public void secondaryWindingCarriesItsDiodeCurrent() throws CalcException {
        ParameterModel hb = (ParameterModel) run(ConverterType.HalfBridgeBasic);
        ParameterModel pp = (ParameterModel) run(ConverterType.PushPullBasic);
        // Formatting LblTrSec1 with "1" and "2" gives the two secondary winding labels, which
        // createParameter takes as part names.
        String sec1 = TheApp.formatString(R.string.LblTrSec1, "1");
        String sec2 = TheApp.formatString(R.string.LblTrSec1, "2");
        // This class stores the current in voltageSamples.
        assertArrayEquals(hb.createParameter("D1", 80, 10).voltageSamples, hb.createParameter(sec1, 80, 10).voltageSamples, 0);
        assertArrayEquals(hb.createParameter("D2", 80, 10).voltageSamples, hb.createParameter(sec2, 80, 10).voltageSamples, 0);
        assertArrayEquals(pp.createParameter("D2", 6, 6).voltageSamples, pp.createParameter(sec2, 6, 6).voltageSamples, 0);
        ParameterModel fb = (ParameterModel) run(ConverterType.FullBridgeBasic);
        assertArrayEquals(fb.createParameter("D1", 80, 10).voltageSamples, fb.createParameter(sec1, 80, 10).voltageSamples, 0);
        assertArrayEquals(fb.createParameter("D2", 80, 10).voltageSamples, fb.createParameter(sec2, 80, 10).voltageSamples, 0);
    }

    /** Just below the CCM limit (load a little under half the ripple) L1's current never goes negative. */
    @Test
    public void pushPullLightLoadInductorCurrentStaysPositive() throws CalcException {
        ParameterModel pp = (ParameterModel) run(ConverterType.PushPullBasic, "Iout", "1");
        double[] full = pp.createParameter("L1", 6, 1).voltageSamples;
        // max(full) + max(neg(full)) is max − min, the peak-to-peak ripple at 1 A.
        double ripple = max(full) + max(neg(full));
        // A load of 0.995 · ripple / 2 keeps the load just under half the ripple. For example, a
        // 0.4 A ripple gives 0.199 A.
        double[] light = pp.createParameter("L1", 6, 0.995 * ripple / 2).voltageSamples;
        // -max(neg(light)) is the smallest sample, so this requires every sample to be at least 0.
        assertTrue(-max(neg(light)) >= 0);
    }

    /** The Cin RMS reported for the phase-shift bridge is the RMS of its drawn current over one period. */
    @Test
    public void phaseShiftCinRmsMatchesWaveform() throws CalcException {
        WaveformStats w = ((ParameterModel) run(ConverterType.PhaseShiftedFullBridgeBasic)).createParameter("Cin", 370, 50);
        double[] t = w.timeSamples, i = w.voltageSamples;
        double sum = 0;
        // For a straight segment from a to b over dt, the integral of i² is dt·(a² + ab + b²)/3.
        // For a flat 2 A segment that gives dt·12/3 = 4·dt. The sum covers the 9 segments between
        // samples 0 and 9.
        for (int k = 0; k < 9; k++) {
            sum += (t[k + 1] - t[k]) * (i[k] * i[k] + i[k] * i[k + 1] + i[k + 1] * i[k + 1]) / 3;
        }
        // Dividing by t[9] takes the mean over the span that starts at t[0]. The square root of
        // that mean is the RMS, which must match the third summary line.
        assertEquals(TheApp.formatString(R.string.WavRmsI2, "Cin", UnitFormatter.formatAmpere(Math.sqrt(sum / t[9]))),
                w.voltageSummaries[2]);
    }

    /** -15 V out: the minimum-load current is positive and the Cout rating is |Vout| plus half the ripple. */
    @Test
    public void invBuckBoostNegativeOutputRatings() throws CalcException {
        CircuitElement e = run(ConverterType.InvBuckBoostBasic);
        for (Object o : e.listElements(false)) {
            StringPair p = (StringPair) o;
            // The minimum-load row holds two values joined by " / ". The part after the separator
            // must not be negative.
            if (p.first.equals(TheApp.loadString(R.string.PwrConvMinLoad))) {
                assertTrue(p.second, !p.second.split(" / ")[1].startsWith("-"));
            }
        }
        for (Object o : e.listProperties(false)) {
            Component c = (Component) o;
            if (c.name.equals("Cout")) {
                // Detail 1 of Cout is checked against -15.075 V, that is 15 V plus half of 1 % of
                // 15 V (0.075 V), with the output's sign.
                assertEquals(UnitFormatter.formatVolt(-15.075), c.getDetails().get(1)[1]);
            }
        }
    }

    /** A recompute that fails (D1 edit pushing the duty out of range) or finds no inductor keeps no old or infinite figures. */
    @Test
    public void zetaFailedDesignLeavesNoStaleFigures() throws CalcException {
        // This design succeeds first, so there are figures that a later failed recompute could
        // leave behind.
        CircuitElement e = run(ConverterType.ZetaConv, "Fsw", "700");
        e.setSweep("D1", 0.05, E24, E24, E24);
        for (Object o : e.listElements(false)) {
            assertTrue(!((StringPair) o).first.equals(TheApp.loadString(R.string.PwrConvMinLoad)));
        }
        // After the failed D1 sweep, and for a design with dImin at 20, the tests expect Zc to
        // read -1.
        assertEquals(-1, e.findProperty("Zc", false).value, 0);
        assertEquals(-1, run(ConverterType.ZetaConv, "dImin", "20").findProperty("Zc", false).value, 0);
    }
}
