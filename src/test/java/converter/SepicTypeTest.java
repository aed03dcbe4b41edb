package converter;

import static org.junit.Assert.assertEquals;
import static converter.ConverterTypeTest.detail;
import static converter.ConverterTypeTest.run;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.ESeries;
import model.UnitFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SepicTypeTest {
    /** Cuk basic at 10 mA runs discontinuous; Cout carries Iout − iL2, with L2 at its valley while idle. */
    @Test
    public void cukDiscontinuousCoutRms() throws CalcException {
        ParameterModel p = (ParameterModel) run(ConverterType.CukBasic);
        WaveformStats l2 = p.createParameter("L2", 8, 0.01);
        double[] t = l2.timeSamples;
        double s = 0;
        // Samples 0…7 span one period: on, off and idle time.
        for (int k = 0; k < 7; k++) {
            double a = 0.01 - l2.voltageSamples[k], b = 0.01 - l2.voltageSamples[k + 1];
            s += (t[k + 1] - t[k]) * (a * a + a * b + b * b) / 3;
        }
        String rms = UnitFormatter.formatAmpere(Math.sqrt(s / t[7]));
        assertEquals(TheApp.formatString(R.string.WavRmsI2, "Cout", rms),
            p.createParameter("Cout", 8, 0.01).voltageSummaries[2]);
    }

    /** Cin and Cout both carry the inductor ripple ΔI, rated 1.3·ΔI/√12. */
    @Test
    public void cukConvCinRippleCurrent() throws CalcException {
        CircuitElement e = run(ConverterType.CukConv);
        assertEquals(detail(e, "Cout", R.string.ICRippleCurrent), detail(e, "Cin", R.string.ICRippleCurrent));
    }

    /** In the Zeta, Cdc sits at Vout: its rating is the peak of the plotted Cdc swing. */
    @Test
    public void zetaCdcRatingFollowsOutput() throws CalcException {
        CircuitElement e = run(ConverterType.ZetaBasic);
        WaveformStats w = ((ParameterModel) e).createParameter("Cdc", 8, 1);
        double lo = 0;
        for (double v : w.currentSamples) {
            lo = Math.min(lo, v);
        }
        assertEquals(-12, (lo + w.currentSamples[2]) / 2, 1e-9);
        assertEquals(UnitFormatter.formatVolt(-lo), detail(e, "Cdc", R.string.ICVmax));
    }

    /** A larger Cdc set on the Sepic basic design shrinks its ripple, so Cdc stands Vin max. */
    @Test
    public void sepicCdcSweepUpdatesRatings() throws CalcException {
        CircuitElement e = run(ConverterType.SepicBasic);
        e.setSweep("Cdc", 0.1, ESeries.E24.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        assertEquals(UnitFormatter.formatVolt(18), detail(e, "Cdc", R.string.ICVmax));
    }
}
