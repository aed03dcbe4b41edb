/*
 * Models a frequency-dependent negative resistance built from an op amp, two resistors and four
 * capacitors that share one value. It turns a target entered in picofarads and a maximum frequency
 * into part values, a minimum op amp gain-bandwidth and frequency-response samples. loadProperties
 * must run before computeAll, which fills the R1, R2 and C1 fields and then gbw; the listing,
 * lookup and sampling methods read those fields. setValue, setSweep and sweepAll later overwrite
 * them one part at a time. Each "Value" field keeps the ideal value and each "Effective" field the
 * value used for results, which may be rounded to a standard series.
 */
package app.obvevio;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.ESeries;
import model.CalcException;
import model.Series;
import model.CircuitElement;
import model.Component;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

final class FreqDependentNegResModel extends CircuitElement implements Series {

    private static final double TWO_PI = 2 * Math.PI;

    /**
     * Target in the loaded unit: loadProperties multiplies the picofarad entry by 1e-12, so 100
     * becomes 1e-10.
     */
    private double impedance = 0;
    private double frequency = 0;
    private double r1Value = -1;
    private double r2Value = -1;
    private double c1Value = -1;
    private double r1Effective = -1;
    private double r2Effective = -1;
    private double c1Effective = -1;
    /**
     * Minimum op amp gain-bandwidth in hertz, set by computeAll from getGBW or directly by
     * setValue and setSweep for U1.
     */
    private double gbw = 0;
    /**
     * Value used by the plots and by getNames: computeAll sets it to the target, and setValue
     * recomputes it from the current C1 and R2 as 0.5·C1²·R2.
     */
    private double energyScale = 0;

    public FreqDependentNegResModel(int id) {
        super(ObvevioType.FreqDependentNegRes, id);
        AbstractMap m = getPropertySet();
        m.put("Imp", new Message(3, R.string.ObvevioInImpPf, "100", 1e-13, 1e6));
        m.put("Freq", new Message(3, R.string.ObvevioInMaxFr, "20k", 1, 1e6));
    }
    
    /**
     * Builds a fresh list on every call; the labels R1, R2, C1 to C4, U1, D and F match the codes
     * answered by findProperty and listProperties.
     */
    static ArrayList buildElements() {

        ArrayList p = new ArrayList();
        p.add(new CompositeShape(0, 100, Shape.buildShapeSetLowerK(), "D", 10, 0, 10, -65));
        p.add(new CompositeShape(250, 75, Shape.opAmpFlipped, "U1", 40, -10, 40, -110, new CompositeShape.PropertySpec[]{
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICMinGBW), 40, -150)
        }));
        p.add(new CompositeShape(200, -75, Shape.resistorVertical, "R1", 20, -30, 20, -50));
        p.add(new CompositeShape(425, 25, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        p.add(new CompositeShape(150, 125, Shape.capacitorVertical, "C1", 10, 0, 10, -40));
        p.add(new CompositeShape(150, 25, Shape.capacitorVertical, "C2", -40, 0, 10, 0));
        p.add(new CompositeShape(400, 125, Shape.capacitorVertical, "C3", -40, 0, -10, -40, 1));
        p.add(new CompositeShape(500, 125, Shape.capacitorVertical, "C4", -40, 0, -10, -40, 1));
        p.add(new CompositeShape(50, 0, Shape.ground));
        p.add(new CompositeShape(150, -25, Shape.ground));
        p.add(new CompositeShape(200, -150, Shape.ground));
        p.add(new Line(new float[]{0, 500}, new float[]{150, 150}));
        p.add(new Line(new float[]{0, 50}, new float[]{0, 0}));
        p.add(new Line(new float[]{150, 150, 200}, new float[]{75, 50, 50}));
        p.add(new Line(new float[]{200, 200, 500, 500}, new float[]{0, -50, -50, 75}));
        p.add(new Line(new float[]{400, 400}, new float[]{25, 75}));
        p.add(new Junction(150, 50));
        p.add(new Junction(150, 150));
        p.add(new Junction(200, -50));
        p.add(new Junction(400, 25));
        p.add(new Junction(400, 150));
        p.add(new Junction(500, 25));
        p.add(new TextLabel("F", 50, -225));
        return p;
    }

    private double computeNegResistance() {
        // Gives 0.5·C1²·R2 from the effective values, which equals the target when C1 is exact,
        // because computeAll picks C1 = √(2·target/R2); with target 1e-10 and R2 = 300, C1 ≈
        // 8.165e-7 and the product returns 1e-10.
        return r2Effective * 0.5 * c1Effective * c1Effective;
    }
    
    private double computeResonanceFrequency() {
        // Returns an angular frequency, so callers divide by 2π for hertz. When getGBW's first
        // term sets gbw, gbw·2π equals C1·R2·(8πf)², so the root is 8πf and the displayed
        // resonance is four times the maximum frequency, 80 kHz for 20 kHz.
        return Math.sqrt((gbw * TWO_PI) / (c1Effective * r2Effective));
    }
    
    private double getGBW() {
        // at least 200 times the maximum frequency
        double a = CircuitElement.multiplyAll(1, frequency, 200);
        // e is the angular frequency at four times the maximum frequency, and the first term of
        // the max is the gain-bandwidth that places the resonance there; with C1 = 8.165e-7, R2 =
        // 300 and 20 kHz it is about 9.85 MHz.
        double e = frequency * 4 * TWO_PI;
        return Math.max(c1Effective * r2Effective * e * e / TWO_PI, a);
    }
    
    @Override
    public final void computeAll(double[] r, double[] c, double[] e) {
        // The plot starts from the entered target; later edits through setValue replace it with
        // 0.5·C1²·R2.
        energyScale = impedance;
        double i = 1e02; // 100 Ohm
        // lower the resistance until C1 is not too small
        while (((2 * impedance) / (i * 3)) <= 1.0000000000000001e-20) {
            i = i * 0.1;
        }
        // The search needs both series; if either is null the ideal 1:3 values are used and then
        // passed to sweepAll.
        if (r != null && c != null) {
            // choose parameters of the schematic to minimize C1 difference
            double al = Double.MAX_VALUE;
            // Each candidate from closestRatios is tried with its xMax as the effective R2 that
            // sizes C1; the winner is the one whose ideal C1 lies closest, in absolute farads, to
            // its nearest entry of c.
            ArrayList<Quad> pairs = (ArrayList<Quad>) CircuitElement.closestRatios(3, i, r);
            for (Quad q : pairs) {
                double rh = q.xMax;
                double c_ideal = Math.sqrt((2 * impedance) / rh);
                // nearest standard value
                double c_std = ESeries.roundToNearest(c_ideal, c);
                double ad = Math.abs(c_std - c_ideal);
                // Strict comparison keeps the earliest candidate when two give the same
                // difference.
                if (ad < al) {
                    r1Value = q.yMin;
                    r1Effective = q.yMin;
                    r2Value = q.xMin;
                    r2Effective = rh;
                    // c1Value keeps the unrounded C1, while c1Effective takes the series value.
                    c1Value = c_ideal;
                    c1Effective = c_std;
                    al = ad;
                }
            }
        } else {
            r1Value = i;
            r1Effective = i;
            // R2 is three times R1, the same ratio searched for above and kept by setValue.
            r2Value = i * 3;
            r2Effective = i * 3;
            c1Value = Math.sqrt((2 * impedance) / r2Value);
            c1Effective = c1Value;
            sweepAll(r, c, e);
        }
        // gbw comes last because getGBW reads the effective C1 and R2 just chosen.
        gbw = getGBW();
    }

    @Override
    public final void loadProperties(ParamMap param) throws CalcException {
        this.impedance = param.getDouble("Imp") * 1e-12;  // the input value is in Pf
        // Freq falls back to 20 kHz when it is missing.
        this.frequency = param.getDoubleOr("Freq", 20e3);  // Hz
    }

    @Override
    public final ArrayList listElements(boolean detailed) {
        ArrayList list = new ArrayList();
        double a = computeNegResistance();
        list.add(new StringPair(TheApp.loadString(R.string.ObvevioNegRes), UnitFormatter.formatFarad(a)));
        double f0 = computeResonanceFrequency();
        // f0 is angular, so it is divided by 2π before being formatted as hertz.
        list.add(new StringPair(TheApp.loadString(R.string.ObvevioResonance), UnitFormatter.formatHertz(f0 / TWO_PI)));
        list.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gbw)));
        return list;
    }

    @Override
    public final boolean isVisible(int op) {
        return false;
    }

    @Override
    public final ArrayList listChildren(boolean detailed) {
        ArrayList e = buildElements();
        return e;
    }

    @Override
    public final int getCount() {
        return 2;
    }

    @Override
    public final Component findProperty(String code, boolean dependent) {
        Component r = null;
        switch (code) {
            case "R1":
                r = new Component(this, code, 1, r1Value, r1Effective);
                break;
            case "R2":
                r = new Component(this, code, 1, r2Value, r2Effective);
                break;
            case "C1":
            case "C2":
            case "C3":
            case "C4":
                r = new Component(this, code, 4, c1Value, c1Effective);
                break;
            case "U1":
                double a = gbw;
                r = new Component(this, code, -18, a, a);
                break;
        }
        return r;
    }

    @Override
    public final ArrayList listProperties(boolean expand) {
        ArrayList r = new ArrayList();
        // Both resistors get a fixed 1% tolerance detail; the capacitors get none.
        String tolerance = TheApp.loadString(R.string.ICTolerance);
        String tolerancevalue = UnitFormatter.formatPercentPlain(1.0);
        r.add(new Component(this, "R1", 1, r1Value, r1Effective).addDetail(tolerance, tolerancevalue));
        r.add(new Component(this, "R2", 1, r2Value, r2Effective).addDetail(tolerance, tolerancevalue));
        r.add(new Component(this, "C1", 4, c1Value, c1Effective));
        r.add(new Component(this, "C2", 4, c1Value, c1Effective));
        r.add(new Component(this, "C3", 4, c1Value, c1Effective));
        r.add(new Component(this, "C4", 4, c1Value, c1Effective));
        // U1 is listed as an op amp with its minimum gain-bandwidth, and D and F below become text
        // entries for the labels drawn by buildElements.
        r.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw)));
        double a = computeNegResistance();
        r.add(new Component(this, "D", -49, UnitFormatter.formatFaradNoSpace(a)));
        double f0 = computeResonanceFrequency();
        r.add(new Component(this, "F", -49, TheApp.formatString(R.string.ObvevioSchF1, UnitFormatter.formatHertz(f0 / TWO_PI))));
        return r;
    }

    @Override
    public final double[] getValues(int op) {
        // Only op 1 has values, the single maximum frequency; any other op gets null, as in
        // getLabels.
        if (1 == op) {
            double[] r = {frequency};
            return r;
        }
        return null;
    }

    @Override
    public final double getScale() {
        return frequency;
    }

    @Override
    public final String[] getLabels(int op) {
        if (1 == op) {
            String[] r = {UnitFormatter.formatHertz(frequency)};
            return r;
        }
        return null;
    }

    @Override
    public final String[] getNames() {
        String[] r = {
            TheApp.formatString(R.string.ObvevioImpL1, UnitFormatter.formatFarad(energyScale)),
            TheApp.loadString(R.string.FreqDepNegImp)
        };
        return r;
    }

    @Override
    public final Complex[] getSamples(int op, double[] frequency, Complex[] output) {
        Complex[] c = null;
        switch (op) {
            case 0:
                c = computeAdmittances(frequency, output);
                break;
            case 1:
                c = computeImpedances(frequency, output);
                break;
        }
        return c;
    }

    private Complex[] computeAdmittances(double[] frequency, Complex[] output) {
        int n = frequency.length;
        for (int i = 0; i < n; i++) {
            double w = frequency[i] * TWO_PI;
            // Purely imaginary −1/(ω²·energyScale); at zero frequency or a zero energyScale the
            // double division gives negative infinity instead of throwing.
            output[i] = new Complex(0, -1 / (w * w * energyScale));
        }
        return output;
    }

    private Complex[] computeImpedances(double[] frequency, Complex[] output) {
        // includes the effect of the op amp's finite gain-bandwidth
        double e = gbw * TWO_PI;
        double c = c1Effective;
        double r1 = r1Effective;
        double r2 = r2Effective;
        double a = r1 + r1;
        double b = -(a + r2 + r2);
        double d = -(c + c) * r1 * r2;
        double f = c * 3 * c * r1 * r2;
        double g = a * e;
        double ce = c * e;
        double h = -c * (ce * r1 * r2 + (r2 + r1) * 5);
        double k = ce * (r2 - r1 * 3);
        int n = frequency.length;
        for (int i = 0; i < n; i++) {
            double w = frequency[i] * TWO_PI;
            double wsq = w * w;
            output[i] = new Complex(b * w, g + d * wsq).divide((f * wsq + k) * w, h * wsq);
        }
        return output;
    }

    @Override
    public final void setValue(String code, double value) throws CalcException {
        // Non-positive values are rejected before any field changes.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, code));
        }
        switch (code) {
            case "R1":
                // Editing either resistor moves the other to keep R2 = 3·R1, so R1 = 1k gives R2 =
                // 3k.
                r2Value = value * 3;
                r2Effective = value * 3;
                r1Value = value;
                r1Effective = value;
                break;
            case "R2":
                r1Value = value / 3;
                r1Effective = value / 3;
                r2Value = value;
                r2Effective = value;
                break;
            case "U1":
                // U1 returns early, leaving energyScale as it was.
                gbw = value;
                return;
            case "C1":
            case "C2":
            case "C3":
            case "C4":
                c1Value = value;
                c1Effective = value;
                break;
            // "void" changes nothing; any unlisted code falls through to the recomputation below
            // without touching a part.
            case "void":
                return;
        }
        // Same formula as computeNegResistance, so the plot follows the listed negative resistance
        // after an edit.
        energyScale = 0.5 * c1Effective * c1Effective * r2Effective;
    }

    @Override
    public final void setSweep(String code, double value, double[] r, double[] c, double[] e) throws CalcException {
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, code));
        }
        switch (code) {
            case "C1":
            case "C2":
            case "C3":
            case "C4":
                c1Value = value;
                c1Effective = value;
                break;
            case "R1":
                r1Value = value;
                r1Effective = value;
                r2Value = value * 3;
                // In a sweep the partner resistor keeps its ideal 3:1 value, but its effective
                // value is rounded to the series r.
                r2Effective = ESeries.roundToNearest(r2Value, r);
                break;
            case "R2":
                r2Value = value;
                r2Effective = value;
                r1Value = value / 3;
                r1Effective = ESeries.roundToNearest(r1Value, r);
                break;
            case "U1":
                // A gain-bandwidth below a tenth of what getGBW derives from the current C1 and R2
                // is refused, and the message shows that limit.
                double tmp = getGBW() * 0.1;
                if (value < tmp) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(tmp)));
                }
                gbw = value;
                break;
        }
    }

    @Override
    public final void sweepAll(double[] r, double[] c, double[] e) {
        r1Effective = ESeries.roundToNearest(r1Value, r);
        r2Effective = ESeries.roundToNearest(r2Value, r);
        c1Effective = ESeries.roundToNearest(c1Value, c);
    }
}
