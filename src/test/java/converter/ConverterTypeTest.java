package converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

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
public class ConverterTypeTest {
    private static CircuitElement buck(String vout) throws CalcException {
        CircuitElement e = ConverterType.BuckBasic.getChart();
        String[][] in = {{"Vinmin", "12"}, {"Vinmax", "12"}, {"Vout", vout}, {"Iout", "1"}, {"Fsw", "500"}, {"dImax", "20"}};
        for (String[] kv : in) {
            ((Message) e.getPropertySet().get(kv[0])).value = kv[1];
        }
        e.loadProperties(e.getPropertySet());
        e.computeAll(ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        return e;
    }

    /**
     * 12 V to 5 V at 500 kHz, 1 A, 20 % ripple, 0.5 V diode: D = 5.5/12.5 = 0.44 and
     * L = (Vin − Vout)·D/(ΔI·f) = 7·0.44/(0.2·5e5) = 30.8 µH.
     */
    @Test
    public void buckDesignsInductor() throws CalcException {
        assertEquals(30.8e-6, buck("5").findProperty("L1", false).value, 1e-9);
    }

    /** The L1 waveform steps between Vin − Vout and −(Vout + Vd); its current ripples by 0.2 A. */
    @Test
    public void buckInductorWaveform() throws CalcException {
        WaveformStats w = ((ParameterModel) buck("5")).createParameter("L1", 12, 1);
        // This class stores the voltage in currentSamples and the current in voltageSamples.
        assertEquals(7, max(w.currentSamples), 1e-9);
        assertEquals(-5.5, -max(neg(w.currentSamples)), 1e-9);
        assertEquals(0.2, max(w.voltageSamples) + max(neg(w.voltageSamples)), 1e-6);
    }

    @Test
    public void buckOutputAboveInputIsRejected() {
        try {
            buck("12");
            fail();
        } catch (CalcException x) {
            assertEquals(TheApp.formatString(R.string.PwrExVoutMustBeLess1, UnitFormatter.formatVolt(11.5)), x.getMessage());
        }
    }

    /** WaveformsActivity's slots: step = Vin min, maximum = Vin max, nominal = 1 % load, minimum = full load. */
    @Test
    public void sepicWaveformRangesInTheirSlots() throws CalcException {
        CircuitElement e = ConverterType.SepicBasic.getChart();
        e.loadProperties(e.getPropertySet());
        ParameterModel p = (ParameterModel) e;
        assertEquals(8, p.getStep(), 0);
        assertEquals(18, p.getMaximum(), 0);
        assertEquals(0.01, p.getNominal(), 1e-12);
        assertEquals(1, p.getMinimum(), 0);
    }

    /** Defaults at Vin max, full load: L1 ripples 27…33 A about 30 A, so its RMS is √(30² + 6²/12) ≈ 30 A. */
    @Test
    public void fullBridgeInductorRms() throws CalcException {
        CircuitElement e = ConverterType.FullBridgeBasic.getChart();
        e.loadProperties(e.getPropertySet());
        e.computeAll(ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        WaveformStats w = ((ParameterModel) e).createParameter("L1", 75, 30);
        double ripple = max(w.voltageSamples) + max(neg(w.voltageSamples));
        String rms = UnitFormatter.formatAmpere(Math.sqrt(30 * 30 + ripple * ripple / 12));
        assertEquals(6, ripple, 1e-9);
        assertEquals(TheApp.formatString(R.string.WavRmsI2, "L1", rms), w.voltageSummaries[2]);
        for (Object o : e.listProperties(false)) {
            if (((Component) o).name.equals("L1")) {
                assertEquals(rms, ((Component) o).getDetails().get(1)[1]);
            }
        }
    }

    static double[] neg(double[] a) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = -a[i];
        }
        return r;
    }

    static double max(double[] a) {
        double m = Double.NEGATIVE_INFINITY;
        for (double v : a) {
            m = Math.max(m, v);
        }
        return m;
    }

    static CircuitElement run(ConverterType t, String... kv) throws CalcException {
        CircuitElement e = t.getChart();
        for (int i = 0; i < kv.length; i += 2) {
            ((Message) e.getPropertySet().get(kv[i])).value = kv[i + 1];
        }
        e.loadProperties(e.getPropertySet());
        e.computeAll(ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        return e;
    }

    static Component part(CircuitElement e, String name) {
        for (Object o : e.listProperties(false)) {
            if (((Component) o).name.equals(name)) {
                return (Component) o;
            }
        }
        return null;
    }

    static String detail(CircuitElement e, String name, int key) {
        for (String[] d : part(e, name).getDetails()) {
            if (d[0].equals(TheApp.loadString(key))) {
                return d[1];
            }
        }
        return null;
    }

    /** The capacitors' maximum voltage is Vin max (or Vout) plus half the 1 % ripple, in volts. */
    @Test
    public void capacitorMaxVoltageInVolts() throws CalcException {
        assertEquals(UnitFormatter.formatVolt(12.06), detail(buck("5"), "Cin", R.string.ICVmax));
        assertEquals(UnitFormatter.formatVolt(15.075), detail(run(ConverterType.BoostBasic), "Cout", R.string.ICVmax));
    }

    /** Vin min and max entered the wrong way round: the input ripple is still 1 % of the lower one. */
    @Test
    public void reversedInputRangeKeepsRippleOfLowerVin() throws CalcException {
        ConverterType[] types = {ConverterType.BoostBasic, ConverterType.BuckBasic, ConverterType.FlybackBasic, ConverterType.ForwardBasic,
            ConverterType.ForwardTwoSwBasic, ConverterType.ForwardActiveClampBasic, ConverterType.FullBridgeBasic};
        for (ConverterType t : types) {
            Object lo = ((Message) t.getChart().getPropertySet().get("Vinmin")).value;
            Object hi = ((Message) t.getChart().getPropertySet().get("Vinmax")).value;
            CircuitElement e = run(t, "Vinmin", (String) hi, "Vinmax", (String) lo);
            assertEquals(t.name(), Double.parseDouble((String) lo) * 0.01, e.findProperty("Ri", false).value, 1e-12);
        }
    }

    /** The load-step deviation is Iout·|Zc| with |Zc| = √(Xc² + ESR²) at the crossover frequency. */
    @Test
    public void buckLoadStepIsIoutTimesZc() throws CalcException {
        CircuitElement e = buck("5");
        double fc = e.findProperty("Zc", false).value, esr = e.findProperty("ESRcout", false).value;
        double z = Math.hypot(1 / (2 * Math.PI * fc * e.findProperty("Cout", false).value), esr);
        assertEquals(TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolt(z), UnitFormatter.formatAmpere(1),
            UnitFormatter.formatHertz(fc)), part(e, "Vu").getLabel());
    }

    /** LT8330: 60 V switch, 0.5 V diode, so (Vout + 0.5)·1.2 < 60 allows up to 49.5 V. */
    @Test
    public void boostVoutTooHighReportsItsLimit() {
        for (ConverterType t : new ConverterType[]{ConverterType.BoostConv, ConverterType.BoostDualConv}) {
            try {
                run(t, "Vout", "55");
                fail();
            } catch (CalcException x) {
                assertEquals(TheApp.formatString(R.string.PwrExVoutTooHigh1, UnitFormatter.formatVolt(49.5)), x.getMessage());
            }
        }
    }

    /** dImin 10 % and dImax 20 % instead of 6 % and 33 % narrow the default 4.506…22.84 µH window to 33/20 and 6/10 of it. */
    @Test
    public void boostDualUsesEnteredRippleLimits() throws CalcException {
        CircuitElement e = run(ConverterType.BoostDualConv, "dImin", "10", "dImax", "20");
        assertEquals(TheApp.formatString(R.string.PwrConvSchL2, UnitFormatter.formatHenry(7.434e-6), UnitFormatter.formatHenry(13.71e-6)),
            part(e, "L").getLabel());
    }

    /** The forward Q1 must block 2·Vin + Vd during reset, D3 2·Vin while Q1 is on, as their waveforms show. */
    @Test
    public void forwardSwitchAndResetDiodeRatingsMatchWaveforms() throws CalcException {
        CircuitElement e = run(ConverterType.ForwardBasic);
        WaveformStats q1 = ((ParameterModel) e).createParameter("Q1", 36, 5);
        WaveformStats d3 = ((ParameterModel) e).createParameter("D3", 36, 5);
        // This class stores the voltage in currentSamples.
        assertEquals(UnitFormatter.formatVolt(max(q1.currentSamples)), detail(e, "Q1", R.string.ICVmax));
        assertEquals(UnitFormatter.formatVolt(max(neg(d3.currentSamples))), detail(e, "D3", R.string.ICVrev));
    }

    /**
     * At 1 A the full bridge runs discontinuous: Q2 blocks Vin from the start, and each half period
     * of the primary carries one 0…peak ramp over the on time, so its RMS is peak·√(2·ton·fsw/3).
     */
    @Test
    public void fullBridgeLightLoadWaveforms() throws CalcException {
        ParameterModel p = (ParameterModel) run(ConverterType.FullBridgeBasic);
        assertEquals(75, p.createParameter("Q2", 75, 1).currentSamples[0], 0);
        WaveformStats w = p.createParameter(TheApp.loadString(R.string.LblTrPr), 75, 1);
        String rms = UnitFormatter.formatAmpere(max(w.voltageSamples) * Math.sqrt(2 * w.timeSamples[2] * 240e3 / 3));
        assertEquals(TheApp.formatString(R.string.WavRmsI2, TheApp.loadString(R.string.LblTrPrShort), rms), w.voltageSummaries[2]);
    }

    /** A swept L1 leaves the calculated 3.67 µH in place and Cdc at its E24 value, and sweepAll goes back
     *  to L1's E24 value, 3.6 µH. */
    @Test
    public void dualBoostL1SweepKeepsTheCalculatedValue() throws CalcException {
        CircuitElement e = run(ConverterType.BoostDualConvDCM);
        double calculated = e.findProperty("L1", false).value;
        double cdc = part(e, "Cdc1").baseValue;
        e.setSweep("L1", 1.2 * calculated, ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        assertEquals(calculated, e.findProperty("L1", false).value, 0);
        assertEquals(cdc, part(e, "Cdc1").baseValue, 0);
        e.sweepAll(ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        assertEquals(3.6e-6, e.findProperty("L1", false).baseValue, 1e-12);
    }

    /** The Cuk converter's swept D1 drop enters its duty cycle, (|Vo| + Vd)/(Vin − Vsw + |Vo| + Vd). */
    @Test
    public void cukDiodeSweepChangesTheDuty() throws CalcException {
        CircuitElement e = run(ConverterType.CukConv);
        String duty = ((StringPair) e.listElements(false).get(4)).second;
        e.setSweep("D1", 0.9, ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        assertNotEquals(duty, ((StringPair) e.listElements(false).get(4)).second);
    }
}
