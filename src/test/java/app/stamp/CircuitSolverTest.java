package app.stamp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import math.Complex;

import org.junit.Test;

public class CircuitSolverTest {
    /** A 1 kΩ / 159 nF lowpass driven by the 1 V sweep source: at 1 kHz, ωRC = 1. */
    @Test
    public void rcLowpassIsThreeDecibelsDownAtItsCorner() {
        Voltmeter meter = new Voltmeter();
        ArrayList<Element> parts = new ArrayList<>();
        parts.add(new Sweep().setNode(0, 0).setNode(1, 1));
        parts.add(Resistor.ofResistance(1000).setNode(0, 1).setNode(1, 2));
        parts.add(Capacitor.create(1e-6 / (2 * Math.PI)).setNode(0, 2).setNode(1, 0));
        parts.add(meter.setNode(0, 0).setNode(1, 2));
        CircuitSolver solver = new CircuitSolver();
        solver.setup(parts);
        solver.step(2 * Math.PI * 1000);
        Complex v = new Complex();
        meter.recordReading(v);
        assertEquals(Math.sqrt(0.5), v.abs(), 1e-9);
        assertEquals(45, Math.abs(v.argDegrees()), 1e-6);
        // Far below the corner the capacitor is open: the full volt appears.
        solver.step(2 * Math.PI * 1);
        meter.recordReading(v);
        assertEquals(1, v.abs(), 1e-5);
    }
}
