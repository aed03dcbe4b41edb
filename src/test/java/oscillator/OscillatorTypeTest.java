package oscillator;

import static org.junit.Assert.assertEquals;

import model.CalcException;
import model.CircuitElement;
import model.ESeries;
import model.StringPair;
import model.UnitFormatter;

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

    /** Pierce defaults, 8 MHz, C1 = 10 pF, Cstray = 5 pF: I = 2 V * 2π f * 12.5 pF = 1.257 mA, DL = ESR * I² / 2 = 63.2 µW. */
    @Test
    public void pierceDriveLevel() throws CalcException {
        CircuitElement e = OscillatorType.PierceGateOscillator.getChart();
        e.loadProperties(e.getPropertySet());
        e.computeAll(ESeries.E96.getValues(), ESeries.E24.getValues(), ESeries.E24.getValues());
        double i = 2 * 2 * Math.PI * 8e6 * 12.5e-12;
        StringPair dl = (StringPair) e.listElements(false).get(1);
        assertEquals(UnitFormatter.formatWatt(80 * i * i / 2) + " @ " + UnitFormatter.formatVolt(2), dl.second);
    }
}
