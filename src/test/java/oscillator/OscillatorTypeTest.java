package oscillator;

import static org.junit.Assert.assertEquals;

import model.CalcException;
import model.CircuitElement;
import model.ESeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OscillatorTypeTest {
    /** Quadrature oscillator, 1 kHz: f = 1 / (2π R C) from the E96 R and E24 C it picks. */
    @Test
    public void quadratureAt1kHz() throws CalcException {
        CircuitElement e = OscillatorType.QuadratureOscillator.getChart();
        e.loadProperties(e.getPropertySet());
        e.computeAll(ESeries.E96.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        double r = e.findProperty("R", false).baseValue;
        double c = e.findProperty("C", false).baseValue;
        assertEquals(1000, 1 / (2 * Math.PI * r * c), 2);
    }
}
