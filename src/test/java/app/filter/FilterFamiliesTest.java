package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.ESeries;
import model.Message;
import model.UnitFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterFamiliesTest {
    private static void set(CircuitElement e, String key, String value) {
        ((Message) e.getPropertySet().get(key)).value = value;
    }

    /** 1 kHz, 17.5 us: C1 = 10^(-4-3) = 100 nF, R1 = 8.75 us / 100 nF = 87.5 -> 91 (E24), R2 = R3 = 10k. */
    @Test
    public void allpassOnePoleDesign() throws CalcException {
        assertFalse(AllpassFilterType.AllpassOnePoleNonInv.getEntries().isEmpty());
        final CircuitElement f = AllpassFilterType.AllpassOnePoleNonInv.getChart();
        f.loadProperties(f.getPropertySet());
        final double[] e24 = ESeries.E24.getValues();
        f.computeAll(e24, e24, e24);
        assertEquals(91, f.findProperty("R1", false).baseValue, 1e-9);
        assertEquals(100e-9, f.findProperty("C1", false).baseValue, 1e-15);
        assertEquals(10e3, f.findProperty("R2", false).baseValue, 1e-9);
    }

    /** The all-pass passes every frequency at unity and turns -90 degrees at 1/(2 pi R1 C1). */
    @Test
    public void allpassResponseData() throws CalcException {
        final FilterModel f = (FilterModel) AllpassFilterType.AllpassOnePoleNonInv.getChart();
        ((CircuitElement) f).loadProperties(((CircuitElement) f).getPropertySet());
        final double[] e24 = ESeries.E24.getValues();
        ((CircuitElement) f).computeAll(e24, e24, e24);
        final double f0 = 1 / (2 * Math.PI * 91 * 100e-9);
        assertEquals(f0, f.getNominalValue(), 1e-6 * f0);
        final Complex[] h = f.getComplexResponses(0, new double[] {10, f0, 100 * f0});
        for (Complex c : h) assertEquals(1, c.abs(), 1e-9);
        assertEquals(-90, h[1].argDegrees(), 1e-6);
    }

    /** The bandstop (bandpass + summing amplifier) with gain 2: step = -2 (bandpass step + 1),
     *  input impedance = bandpass input impedance in parallel with the amplifier's R2. */
    @Test
    public void bandstopCombinesItsStages() throws CalcException {
        assertFalse(BandstopFilterType.BandstopTwoPoleMultipleFeedback.getEntries().isEmpty());
        final CompositeFilter f = (CompositeFilter) BandstopFilterType.BandstopTwoPoleMultipleFeedback.getChart();
        set(f, "Gain", "2");
        f.loadProperties(f.getPropertySet());
        final double[] e24 = ESeries.E24.getValues();
        f.computeAll(e24, e24, e24);
        final FilterStage bp = (FilterStage) f.asType(BandpassMfbFilter.class);
        final MutableValue[] ref = bp.getSamples(0, 0, 5e-3, 50);
        final MutableValue[] step = f.getSamples(0, 0, 5e-3, 50);
        assertEquals(-2 * (ref[25].current + 1), step[25].current, 1e-9);
        final double r2 = ((CircuitElement) f.asType(InvertingAmplifier.class)).findProperty("R2", false).baseValue;
        final double p = bp.getPhases(new double[] {1000})[0];
        assertEquals(p * r2 / (p + r2), f.getPhases(new double[] {1000})[0], 1e-9 * p);
    }

    /** The MFB bandpass at 1 kHz, Q 1, gain 1 peaks at unity (inverted) at its centre. */
    @Test
    public void bandpassMfbPeaksAtCentre() throws CalcException {
        final FilterModel f = (FilterModel) BandpassType.BandpassTwoPoleMultipleFeedback.getChart();
        ((CircuitElement) f).loadProperties(((CircuitElement) f).getPropertySet());
        ((CircuitElement) f).computeAll(null, null, null);
        final Complex h = f.getComplexResponses(0, new double[] {1000})[0];
        assertEquals(1, h.abs(), 1e-6);
    }

    @Test
    public void frequencyOutOfRangeIsRejected() {
        final CircuitElement f = AllpassFilterType.AllpassOnePoleNonInv.getChart();
        set(f, "Freq", "0.5");
        try {
            f.loadProperties(f.getPropertySet());
            fail();
        } catch (CalcException e) {
            final String label = ((Message) f.getPropertySet().get("Freq")).text;
            assertEquals(TheApp.formatString(R.string.SchExOffRange3, label,
                    UnitFormatter.formatScientific(1), UnitFormatter.formatScientific(1e9)), e.getMessage());
        }
    }
}
