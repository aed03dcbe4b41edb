package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.CircuitSolver;
import app.stamp.Voltmeter;
import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.ESeries;
import model.Message;
import model.Simulation;
import model.Solver;
import model.UnitFormatter;

import java.util.ArrayList;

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

    /** Non-inverting high-pass with gain 3 (R3 = 2 R2): the simulated circuit has the same gain
     *  as the computed response well above the corner, not the follower's 1. */
    @Test
    public void highpassNonInvSimulatesItsGain() throws CalcException {
        final CircuitElement f = FilterType.HighpassOnePoleNonInv.getChart();
        set(f, "Gain", "3");
        f.loadProperties(f.getPropertySet());
        f.computeAll(null, null, null);
        final Simulation.Sweep sweep = ((Simulation) f).getCircuit();
        final CircuitSolver solver = new CircuitSolver();
        solver.setup(sweep.elements);
        assertFalse(solver.step(2 * Math.PI * 1e4));
        final Complex v = new Complex();
        for (Object e : sweep.elements) if (e instanceof Voltmeter) ((Voltmeter) e).recordReading(v);
        final double h = ((FilterModel) f).getComplexResponses(0, new double[] {1e4})[0].abs();
        assertEquals(h, v.abs(), 0.05 * h);
    }

    /** A swept part keeps the design's ratios: twin-T R1 = R2 = 2 R3, the MFB bandpass's equal
     *  capacitors, and the Sallen-Key bandpass's R3 = R1 G/(3Q - 1) also at 20 Hz. */
    @Test
    public void sweptPartsKeepTheDesign() throws CalcException {
        final double[] e24 = ESeries.E24.getValues();
        final CircuitElement t = BandstopFilterType.BandstopTwoPoleSallenKey.getChart();
        t.loadProperties(t.getPropertySet());
        t.computeAll(null, null, null);
        t.setSweep("R3", 1000, e24, e24, null);
        assertEquals(2000, t.findProperty("R1", false).value, 1e-9);
        assertEquals(2000, t.findProperty("R2", false).value, 1e-9);
        final CircuitElement m = BandpassType.BandpassTwoPoleMultipleFeedback.getChart();
        m.loadProperties(m.getPropertySet());
        m.computeAll(null, null, null);
        m.setSweep("C1", 50e-9, e24, e24, null);
        assertEquals(50e-9, m.findProperty("C2", false).baseValue, 1e-18);
        final CircuitElement k = BandpassType.BandpassTwoPoleSallenKey.getChart();
        set(k, "Freq", "20");
        k.loadProperties(k.getPropertySet());
        k.computeAll(null, null, null);
        k.setSweep("R1", 10e3, null, null, null);
        assertEquals(5000, k.findProperty("R3", false).value, 1e-6);
    }

    /** The fourth-order high-pass gain tuning lists, for each C1, the series C2 whose gain error
     *  it shows (a picked row sets C2 to it), not the ideal C2. */
    @Test
    public void highpassFourPoleGainRowsListSeriesC2() throws CalcException {
        final double[] e12 = ESeries.E12.getValues();
        final CircuitElement f = FilterType.HighpassFourPoleMultipleFeedback.getChart();
        f.loadProperties(f.getPropertySet());
        f.computeAll(e12, e12, null);
        final ArrayList<String[]> rows = new ArrayList<>();
        ((Solver) f).runSweep(R.string.TuneLblGain, 10e-9, e12, e12, null, new Solver.Listener() {
            public void onMessage(String[] row) { rows.add(row); }
            public boolean isRunning() { return true; }
        });
        assertFalse(rows.isEmpty());
        for (String[] row : rows) {
            final double c2 = UnitFormatter.parseValue(row[1]);
            assertEquals(ESeries.roundToNearest(c2, e12), c2, 1e-6 * c2);
        }
    }

    /** Edits stick: a rejected inductance leaves the tuned resonator capacitors as they were, and
     *  the variable-RC notch takes a new C under its listed id. */
    @Test
    public void partEditsAreKept() throws CalcException {
        final CircuitElement f = BandpassType.BandpassDirectCoupledResonatorLC.getChart();
        f.loadProperties(f.getPropertySet());
        f.computeAll(null, null, null);
        final double c1 = 1.05 * f.findProperty("C1", false).value;
        f.setSweep("C1", c1, null, null, null);
        try {
            f.setSweep("L1", 100 * f.findProperty("L1", false).value, null, null, null);
            fail();
        } catch (CalcException e) {
            assertEquals(c1, f.findProperty("C1", false).baseValue, 0);
        }
        final CircuitElement v = BandstopFilterType.BandstopVarRCFilter.getChart();
        v.loadProperties(v.getPropertySet());
        v.computeAll(null, null, null);
        v.setValue("C", 220e-9);
        assertEquals(220e-9, v.findProperty("C", false).baseValue, 0);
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
