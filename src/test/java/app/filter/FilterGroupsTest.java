package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.stamp.CircuitSolver;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;

import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.ESeries;
import model.Message;
import model.ProxyBoard;
import model.Schematic;
import model.Simulation;
import model.Solver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lowpass, highpass and multi-filter groups, driven as the wizard and SchematicActivity do. */
@RunWith(RobolectricTestRunner.class)
public class FilterGroupsTest {
    private static final double W = 2 * Math.PI;

    private static CircuitElement design(Schematic type, double[] series, Object... props) throws CalcException {
        assertFalse(type.getEntries().isEmpty());
        final CircuitElement e = type.getChart();
        final ProxyBoard board = new ProxyBoard(e);
        for (int i = 0; i < props.length; i += 2)
            ((Message) board.getPropertySet().get(props[i])).value = props[i + 1];
        board.loadProperties(board.getPropertySet());
        e.computeAll(series, series, series);
        return e;
    }

    private static double gain(CircuitElement e, double f) {
        return ((FilterModel) e).getComplexResponses(0, new double[] {f})[0].abs();
    }

    /** 1 kHz Butterworth Sallen-Key, unity gain, R1 = R2 = 1k: C1 = 1/(2 Q w R), C2 = 2Q/(w R). */
    @Test
    public void lowpassSallenKeyDesign() throws CalcException {
        final CircuitElement f = design(FilterType2.LowpassTwoPoleSallenKey, null);
        final double q = 0.7071, wr = W * 1000 * 1000;
        assertEquals(1000, f.findProperty("R1", false).baseValue, 1e-9);
        assertEquals(1 / (2 * q * wr), f.findProperty("C1", false).baseValue, 1e-4 * 112.5e-9);
        assertEquals(2 * q / wr, f.findProperty("C2", false).baseValue, 1e-4 * 225e-9);
    }

    /** Rounded to E24, the fully differential 2-pole MFB low-pass steps R3 down from 1.2 times its ideal
     *  value and keeps the 1 kHz corner: it is still 3 dB down there. */
    @Test(timeout = 30000)
    public void lowpassMfbDiffRoundedKeepsItsCorner() throws CalcException {
        final CircuitElement f = design(FilterType2.LowpassTwoPoleMultipleFeedbackDiff, model.ESeries.E24.getValues());
        assertEquals(Math.sqrt(0.5), gain(f, 1000), 0.05);
    }

    /** 3rd order Butterworth high-pass at 1 kHz: |H|^2 = 1/(1 + (fc/f)^6), unity above the band. */
    @Test
    public void highpassThreePoleMfbIsButterworth() throws CalcException {
        final CircuitElement f = design(FilterType.HighpassThreePoleMultipleFeedback, null);
        assertEquals(Math.sqrt(0.5), gain(f, 1000), 1e-3);
        assertEquals(1 / Math.sqrt(65), gain(f, 500), 1e-3);
        assertEquals(1, gain(f, 1e5), 1e-3);
    }

    /** The fully differential twin: same Butterworth low-pass, gain R3/(R1 + R2) = 2k/(1k + 1k),
     *  and a differential input impedance at DC of 2 (R1 + R2). */
    @Test
    public void lowpassThreePoleMfbFullyDiff() throws CalcException {
        final CircuitElement f = design(FilterType2.LowpassThreePoleMultipleFeedbackFullyDiff, null);
        assertEquals(Math.sqrt(0.5), gain(f, 1000), 1e-3);
        assertEquals(1 / Math.sqrt(65), gain(f, 2000), 1e-3);
        assertEquals(1, gain(f, 1), 1e-3);
        assertEquals(4000, ((FilterModel) f).getPhases(new double[] {1e-3})[0], 1e-3);
    }

    /** Triplexer, 3rd order Butterworth (g = 1.5, 4/3, 0.5 from the source), 50 ohm, 1 and 4 MHz:
     *  L1 = R g1/wL, series resonator of the band-pass C2 = B/(w0^2 R g1), L3 = R g1/B with
     *  B = 2 pi 3 MHz, w0^2 = wL wH; first high-pass C5 = 1/(R wH g1); E24 rounding. */
    @Test
    public void triplexerDesign() throws CalcException {
        final CircuitElement f = design(FilterKind.TriplexerLPFBPFHPF, ESeries.E24.getValues(),
                "L", "1", "H", "4", "O", 3, "T", "50");
        final double g1 = 1.5, r = 50, wl = W * 1e6, wh = W * 4e6, b = wh - wl;
        assertEquals(r * g1 / wl, f.findProperty("L1", false).value, 1e-12);
        assertEquals(12e-6, f.findProperty("L1", false).baseValue, 1e-15);
        assertEquals(b / (wl * wh * r * g1), f.findProperty("C2", false).value, 1e-15);
        assertEquals(r * g1 / b, f.findProperty("L3", false).value, 1e-12);
        assertEquals(1 / (r * wh * g1), f.findProperty("C5", false).value, 1e-15);
        assertEquals(510e-12, f.findProperty("C5", false).baseValue, 1e-18);
    }

    /** The differential RC low-pass at its default 150 kHz: C1 + C2/2 across 2 R1 || Rin puts the corner where asked. */
    @Test
    public void lowpassRcDifferentialCorner() throws CalcException {
        final Object differential = ((Message) FilterType2.LowpassOnePoleRC.getChart().getPropertySet().get("T")).args[1];
        final CircuitElement f = design(FilterType2.LowpassOnePoleRC, null, "T", differential);
        assertEquals(Math.sqrt(0.5), gain(f, 150e3) / gain(f, 1), 1e-3);
    }

    /** The non-inverting one-pole low-pass simulates as it computes: gain 1 + R3/R2 = 2 in the pass band. */
    @Test
    public void lowpassOnePoleSimulatesItsGain() throws CalcException {
        final CircuitElement f = design(FilterType2.LowpassOnePoleNonInv, null, "Gain", "2");
        final Simulation.Sweep sweep = ((Simulation) f).getCircuit();
        final CircuitSolver solver = new CircuitSolver();
        solver.setup(sweep.elements);
        assertFalse(solver.step(W * 10));
        final Complex v = new Complex();
        for (Object part : sweep.elements)
            if (part instanceof Voltmeter)
                ((Voltmeter) part).recordReading(v);
        assertEquals(2, v.abs(), 1e-3);
    }

    /** Gain tuning (R1 and R2, or R1 and R3, entered) refits the other parts for the pole frequency that the Q
     *  or the response asks, as computeAll does: at Q = 0.5 the corner stays 3 dB down, and re-entering the
     *  computed R1 and R3 of a Bessel in-the-loop 3-pole low-pass keeps its response. */
    @Test
    public void gainTuningKeepsTheCorner() throws CalcException {
        final double[] e24 = ESeries.E24.getValues();
        for (Schematic type : new Schematic[] {FilterType2.LowpassTwoPoleInTheLoop, FilterType2.LowpassTwoPoleInTheLoopFullyDiff}) {
            final CircuitElement f = design(type, e24, "Q", "0.5");
            ((Solver) f).simulate(R.string.TuneLblGain, new String[] {"10k", "10k"}, e24, e24, e24);
            assertEquals(type.toString(), Math.sqrt(0.5), gain(f, 1000) / gain(f, 1), 0.01);
        }
        final CircuitElement rlc = design(FilterType2.LowpassTwoPoleRLC, null, "Gain", "0.5", "Q", "0.5", "Freq", "1000");
        ((Solver) rlc).simulate(1, new String[] {"1k", "1k"}, null, null, null);
        assertEquals(Math.sqrt(0.5), gain(rlc, 1000) / gain(rlc, 1), 1e-3);
        for (Schematic type : new Schematic[] {FilterType2.LowpassThreePoleInTheLoop, FilterType2.LowpassThreePoleInTheLoopFullyDiff}) {
            final CircuitElement f = design(type, e24, "T", FilterResponse.Bessel);
            final double corner = gain(f, 1000);
            ((Solver) f).simulate(R.string.TuneLblGain, new String[] {"" + f.findProperty("R1", false).baseValue,
                "" + f.findProperty("R3", false).baseValue}, e24, e24, e24);
            assertEquals(type.toString(), corner, gain(f, 1000), 1e-9);
        }
    }

    /** The fully differential in-the-loop 3-pole low-pass sizes its second section for the response too: the
     *  Bessel one (second section at 1.45 kHz) is 3 dB down at its 1 kHz corner. */
    @Test
    public void lowpassThreePoleInTheLoopFullyDiffBessel() throws CalcException {
        final CircuitElement f = design(FilterType2.LowpassThreePoleInTheLoopFullyDiff, null, "T", FilterResponse.Bessel);
        assertEquals(Math.sqrt(0.5), gain(f, 1000) / gain(f, 1), 1e-3);
    }

    /** With no load the in-the-loop low-passes split the Q sum 10 : 1: R2 = 10 R3 in the 2-pole ones,
     *  R3 = 10 R4 in the fully differential 3-pole one. */
    @Test
    public void inTheLoopUnloadedSplitIsTenToOne() throws CalcException {
        for (Object[] t : new Object[][] {{FilterType2.LowpassTwoPoleInTheLoop, "R2", "R3"},
                {FilterType2.LowpassTwoPoleInTheLoopFullyDiff, "R2", "R3"},
                {FilterType2.LowpassThreePoleInTheLoopFullyDiff, "R3", "R4"}}) {
            final CircuitElement f = design((Schematic) t[0], null);
            assertEquals(t[0].toString(), 10,
                    f.findProperty((String) t[1], false).value / f.findProperty((String) t[2], false).value, 1e-9);
        }
    }

    @Test(expected = CalcException.class)
    public void triplexerNeedsABand() throws CalcException {
        design(FilterKind.TriplexerLPFBPFHPF, null, "L", "2", "H", "1");
    }
}
