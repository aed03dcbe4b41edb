/*
 * Sizes the capacitors of a diode-capacitor voltage multiplier and reports its outputs.
 * loadProperties reads the input peak, frequency, stage count, load current and allowed ripple,
 * and rejects inputs whose load drop would reach the unloaded output. computeAll then derives the
 * exact capacitance and rounds it up within the given series; sweepAll and setSweep later replace
 * the picked value. The ripple and loaded-output helpers divide by the picked capacitance, which
 * starts at -1, so the list methods expect loadProperties and computeAll to have run first.
 */
package app.power;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Cockcroft-Walton (Greinacher cascade) voltage multiplier: N stages of two diodes and two
 * capacitors charge the output to 2·N times the peak input voltage. Under load the output drops
 * and ripples; all capacitors have the same value, chosen for the wanted ripple.
 */
final class VoltageMultiplierModel extends CircuitElement {

    /**
     * Inputs copied from the property set by loadProperties; maxRipple is the allowed output
     * ripple in volts.
     */
    private double inputPeak = 0, frequency = 0, outputCurrent = 0, maxRipple = 0;
    private int stageCount = 1;
    // Lower: exact computed capacitance; upper: the value picked from the series
    private double capacitorLower = -1, capacitorUpper = -1;

    /**
     * Registers the five inputs, each with a default text and an allowed range; N may run from 1
     * to 20 stages.
     */
    VoltageMultiplierModel(int index) {
        super(PowerTopology.VoltageMultiplier, index);
        AbstractMap m = getPropertySet();

        m.put("Vin", new Message(3, R.string.PwrInVin, "12", 0.1, 100000));
        m.put("Freq", new Message(3, R.string.PwrInFreq, "50k", 1., 1e9));
        m.put("N", new Message(2, R.string.PwrInStageCount, "2", 1., 20));
        m.put("Iout", new Message(3, R.string.PwrInIout, "10m", 0., 1e3));
        m.put("Ripple", new Message(3, R.string.PwrInVoutRipple, "1", 1e-6, 100000));
    }

    // Ripple per unit of I/(f·C): N·(N+1)/2.
    private double rippleFactor() {
        // For N = 2 this is 2·3/2 = 3; for N = 20 it is 210.
        return stageCount * (stageCount + 1) / 2.0;
    }

    // Output drop per unit of I/(f·C): 2N³/3 + N²/2 − N/6.
    private double dropFactor() {
        double n = stageCount;
        // n is a double so that 2n³/3 is not cut by integer division: N = 1 gives 2/3 + 1/2 − 1/6
        // = 1, and N = 2 gives 16/3 + 2 − 1/3 = 7.
        return 2 * n * n * n / 3 + n * n / 2 - n / 6;
    }

    private double unloadedOutput() {
        // Each stage adds twice the input peak: 12 V with N = 2 gives 48 V.
        return 2 * stageCount * inputPeak;
    }

    private double ripple() {
        // I/f is the charge drawn per cycle, so I/(f·C) is a voltage step: 10 mA, 50 kHz and 600
        // nF give 0.333 V, times 3 for N = 2 is 1 V.
        return outputCurrent / (frequency * capacitorUpper) * rippleFactor();
    }

    private double loadedOutput() {
        // With the numbers above, 48 − 0.333·7 ≈ 45.7 V.
        return unloadedOutput() - outputCurrent / (frequency * capacitorUpper) * dropFactor();
    }

    @Override
    public final void setValue(String name, double v) throws CalcException {
        // Direct value entry is not supported; values change only through setSweep.
        throw new CalcException();
    }

    @Override
    public final void setSweep(String name, double v, double[] rs, double[] cs, double[] ls) throws CalcException {
        // Zero and negative values are rejected for any name before anything is stored.
        if (v <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        // Only the capacitor is adjustable; other names pass without effect, and the value is kept
        // as given, without series rounding.
        if ("C".equals(name)) {
            capacitorUpper = v;
        }
    }

    @Override
    public final void sweepAll(double[] rs, double[] cs, double[] ls) {
        // Picks again from the exact value left by computeAll, so a value set through setSweep is
        // replaced.
        this.capacitorUpper = ESeries.ceilingValue(this.capacitorLower, cs);
    }

    @Override
    public final void computeAll(double[] rs, double[] cs, double[] ls) {
        // C = I·N·(N+1) / (2·f·ripple); rounded up so that the ripple stays below the wanted one.
        this.capacitorLower = outputCurrent * rippleFactor() / (frequency * maxRipple);
        // With 10 mA, N = 2 (factor 3), 50 kHz and 1 V ripple: 0.01·3/(50000·1) = 600 nF before
        // rounding up.
        this.capacitorUpper = ESeries.ceilingValue(capacitorLower, cs);
    }

    @Override
    public final void loadProperties(ParamMap p) throws CalcException {
        inputPeak = p.getDouble("Vin");
        frequency = p.getDouble("Freq");
        stageCount = p.getInt("N");
        outputCurrent = p.getDouble("Iout");
        maxRipple = p.getDouble("Ripple");
        // With the capacitors sized for this ripple, the load drop would swallow the whole output.
        if (maxRipple * dropFactor() / rippleFactor() >= unloadedOutput()) {
            // With C sized for exactly maxRipple the drop is maxRipple·dropFactor/rippleFactor,
            // free of current and frequency: N = 20 and 1 V give 5530/210 ≈ 26.3 V, so a 0.1 V
            // input (4 V unloaded) is refused.
            throw new CalcException(TheApp.loadString(R.string.PwrExTooMuchVoltDiff));
        }
    }

    @Override
    public final Component findProperty(String name, boolean ctxMenu) {
        if ("C".equals(name)) {
            return new Component(this, name, 6, capacitorLower, capacitorUpper);
        }
        return null;
    }

    @Override
    public final ArrayList listProperties(boolean ctxMenu) {
        ArrayList a = new ArrayList<>();

        a.add(new Component(this, "C", 6, capacitorLower, capacitorUpper).addDetail(
                TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(2 * inputPeak)));
        // The diode entry carries text instead of a value; its reverse rating is the same
        // twice-the-peak figure as the capacitor rating.
        a.add(new Component(this, "D", 44, TheApp.loadString(R.string.ICVrev) + " " + UnitFormatter.formatVolt(2 * inputPeak)));
        a.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(inputPeak)));
        a.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(loadedOutput())));
        a.add(new Component(this, "Io", -49, UnitFormatter.formatAmpere(outputCurrent)));

        return a;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][] { { 1, 1 }, { 1 }, { 1, 1 } };
    }

    @Override
    public final ArrayList listElements(boolean ctxMenu) {
        ArrayList a = new ArrayList<>();

        // The three voltages use the picked capacitance, so they follow sweepAll and setSweep.
        a.add(new StringPair(TheApp.loadString(R.string.PwrInVoutUnload), UnitFormatter.formatVolt(unloadedOutput())));
        a.add(new StringPair(TheApp.loadString(R.string.PwrInVoutLoad), UnitFormatter.formatVolt(loadedOutput())));
        a.add(new StringPair(TheApp.loadString(R.string.PwrLblRippleV), UnitFormatter.formatVolt(ripple())));
        // Every capacitor but the first and every diode sees twice the input peak.
        a.add(new StringPair(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(2 * inputPeak)));
        a.add(new StringPair(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(2 * inputPeak)));

        return a;
    }

    @Override
    public final ArrayList listChildren(boolean ctxMenu) {
        return createComponentList();
    }

    // Two stages drawn; the stage count N repeats them.
    static ArrayList createComponentList() {
        // The same drawing is returned for every stage count: source at x = 0, four diodes from x
        // = 200 to 800, output labels at x = 850.
        ArrayList l = new ArrayList();

        l.add(new CompositeShape(0, 225, Shape.voltageSource, "Vi", 20, 0, 20, -20));
        l.add(new CompositeShape(100, 300, Shape.capacitorHorizontal, "C", 0, 20, 0, -35));
        l.add(new CompositeShape(500, 300, Shape.capacitorHorizontal, "C", 0, 20, 0, -35));
        l.add(new CompositeShape(300, 100, Shape.capacitorHorizontal, "C", 0, 20, 0, -35));
        l.add(new CompositeShape(700, 100, Shape.capacitorHorizontal, "C", 0, 20, 0, -35));
        l.add(new CompositeShape(200, 225, Shape.diodeVertical, "D", 20, 0, 20, -20));
        l.add(new CompositeShape(400, 225, Shape.diodeVerticalReversed, "D", 20, 0, 20, -20));
        l.add(new CompositeShape(600, 225, Shape.diodeVertical, "D", 20, 0, 20, -20));
        l.add(new CompositeShape(800, 225, Shape.diodeVerticalReversed, "D", 20, 0, 20, -20));
        l.add(new CompositeShape(0, 50, Shape.ground));

        // Wires along the capacitor rows at y = 300 and y = 100, then the short drops from the y =
        // 100 row to the diodes.
        l.add(new Line(new float[] { 0, 75 }, new float[] { 300, 300 }));
        l.add(new Line(new float[] { 175, 475 }, new float[] { 300, 300 }));
        l.add(new Line(new float[] { 575, 800 }, new float[] { 300, 300 }));
        l.add(new Line(new float[] { 0, 275 }, new float[] { 100, 100 }));
        l.add(new Line(new float[] { 375, 675 }, new float[] { 100, 100 }));
        l.add(new Line(new float[] { 775, 900 }, new float[] { 100, 100 }));
        l.add(new Line(new float[] { 200, 200 }, new float[] { 100, 150 }));
        l.add(new Line(new float[] { 400, 400 }, new float[] { 100, 150 }));
        l.add(new Line(new float[] { 600, 600 }, new float[] { 100, 150 }));
        l.add(new Line(new float[] { 800, 800 }, new float[] { 100, 150 }));

        l.add(new Junction(200, 300));
        l.add(new Junction(400, 300));
        l.add(new Junction(600, 300));
        l.add(new Junction(200, 100));
        l.add(new Junction(400, 100));
        l.add(new Junction(600, 100));
        l.add(new Junction(800, 100));

        l.add(new TextLabel("Vi", 20, 310));
        l.add(new TextLabel("Vo", 850, 110));
        l.add(new TextLabel("Io", 850, 75));

        return l;
    }
}
