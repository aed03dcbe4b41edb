/*
 * Models a negative impedance converter made of an op amp and three resistors, sizing R1, R2 and
 * R3 so that −R1·R3/R2 matches the entered impedance. loadProperties stores the magnitude of the
 * input and the frequency, and computeAll then fills ideal and effective values. The listing and
 * lookup methods derive the resulting impedance, the closed-loop gain R2/R3 + 1 and a minimum
 * gain-bandwidth from the effective fields. setSweep changes one resistor and recomputes the other
 * two to hold the ratio; setValue changes only the named one.
 */
package app.obvevio;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.ESeries;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

final class NegImpConverterModel extends CircuitElement {
    
    /**
     * Magnitude of the entered impedance; loadProperties drops the sign and negativeImpedance puts
     * it back.
     */
    private double impedance = 0;
    private double frequency = 0;
    private double r1Value = -1;
    private double r2Value = -1;
    private double r3Value = -1;
    private double r1Effective = -1;
    private double r2Effective = -1;
    private double r3Effective = -1;
    
    NegImpConverterModel(int id) {
        super(ObvevioType.NegImpConverter, id);
        AbstractMap m = getPropertySet();
        m.put("Imp", new Message(3, R.string.NICInImp, "-100", -1e9, 1e-6));
        m.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e9));
    }
    
    @Override
    public final void loadProperties(ParamMap param) throws CalcException {
        // abs turns the default -100 into 100 for the sizing in computeAll.
        this.impedance = Math.abs(param.getDouble("Imp"));
        this.frequency = param.getDoubleOr("Freq", 100e3);
    }
    
    /**
     * Returns a new list on every call; its codes R1, R2, R3, U1, Z and G match findProperty and
     * listProperties.
     */
    static ArrayList buildElements() {

        ArrayList p = new ArrayList();
        p.add(new CompositeShape(150, 125, Shape.opAmpFlipped, "U1", 40, -10, 40, -100));
        p.add(new CompositeShape(225, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        p.add(new CompositeShape(225, 0, Shape.resistorHorizontal, "R2", 0, -35, 0, -55));
        p.add(new CompositeShape(100, -25, Shape.resistorVertical, "R3", 20, -20, 20, -40));
        p.add(new CompositeShape(50, -100, Shape.ground));
        p.add(new CompositeShape(100, -100, Shape.ground));
        p.add(new Line(new float[]{0, 200}, new float[]{150, 150}));
        p.add(new Line(new float[]{0, 50, 50}, new float[]{0, 0, -100}));
        p.add(new Line(new float[]{100, 100}, new float[]{100, 150}));
        p.add(new Line(new float[]{100, 100, 200}, new float[]{50, 0, 0}));
        p.add(new Line(new float[]{300, 300}, new float[]{0, 150}));
        p.add(new Junction(100, 0));
        p.add(new Junction(100, 150));
        p.add(new Junction(300, 75));
        p.add(new TextLabel("Z", 0, 75, 8));
        p.add(new TextLabel("G", 50, -175));
        return p;
    }
    
    private double negativeImpedance() {
        // With all three resistors at 100 Ω this gives −100 Ω.
        return -(r1Effective * r3Effective) / r2Effective;
    }
    
    private double requiredGbw() {
        // Scales with the closed-loop gain, so raising R2 against R3 raises the required
        // gain-bandwidth.
        return CircuitElement.multiplyAll(closedLoopGain(), frequency, 100);
    }
    
    private double closedLoopGain() {
        // Equal R2 and R3 give a gain of 2.
        return r2Effective / r3Effective + 1;
    }
    
    @Override
    public final ArrayList listElements(boolean dependent) {
        ArrayList e = new ArrayList();
        double im = negativeImpedance();
        e.add(new StringPair(TheApp.loadString(R.string.NICImp), UnitFormatter.formatResistance(im)));
        // The gain-bandwidth line is added only when dependent is false; findProperty follows the
        // same rule for U1's detail.
        if (!dependent) {
            double g = requiredGbw();
            e.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(g)));
        }
        return e;
    }

    @Override
    public final ArrayList listChildren(boolean detailed) {
        ArrayList e = buildElements();
        return e;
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
            case "R3":
                r = new Component(this, code, 1, r3Value, r3Effective);
                break;
            case "U1":
                r = new Component(this, code, 47, TheApp.loadString(R.string.LblOA));
                if (!dependent) {
                    double g = requiredGbw();
                    r.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(g));
                }
                break;
        }
        // Unknown codes return null.
        return r;
    }

    @Override
    public final ArrayList listProperties(boolean expand) {
        ArrayList r = new ArrayList();
        r.add(new Component(this, "R1", 1, r1Value, r1Effective));
        r.add(new Component(this, "R2", 1, r2Value, r2Effective));
        r.add(new Component(this, "R3", 1, r3Value, r3Effective));
        Component u1 = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
        if (!expand) {
            double g = requiredGbw();
            u1.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(g));
        }
        r.add(u1);
        double im = negativeImpedance();
        r.add(new Component(this, "Z", -49, UnitFormatter.formatResistance(im)));
        double g = closedLoopGain();
        // The gain is shown both as a plain ratio and in decibels through the AmpSchGain2 string.
        String decibels = UnitFormatter.formatScientific(g);
        double dbg = UnitFormatter.voltageToDb(g);
        String db = UnitFormatter.formatDb(dbg);
        String gain = TheApp.formatString(R.string.AmpSchGain2, decibels, db);
        r.add(new Component(this, "G", -49, gain));
        return r;
    }

    @Override
    public final void computeAll(double[] r, double[] c, double[] e) {
        // Ri = -(r3 * r1) / r2
        r3Value = impedance;
        // All three start at the magnitude, which with equal R1 and R2 gives exactly −|Z|.
        r2Value = r3Value;
        r1Value = r3Value;
        // R3 is fixed at the series value nearest |Z|, and the R1:R2 ratio then absorbs the
        // rounding, since R1/R2 must equal |Z|/R3.
        double rounded = ESeries.roundToNearest(impedance, r);
        r1Effective = rounded;
        r2Effective = rounded;
        r3Effective = rounded;
        if (r != null) {
            // Only the first candidate is used; R2 takes yMin as both its ideal and effective
            // value, while R1 splits between xMin and xMax.
            Quad q = (Quad) CircuitElement.closestRatios(impedance / rounded, r3Value, r).get(0);
            r2Value = q.yMin;
            r2Effective = q.yMin;
            r1Value = q.xMin;
            r1Effective = q.xMax;
        }
    }

    @Override
    public final void sweepAll(double[] r, double[] c, double[] e) {
        // Re-rounds each ideal to the series r; the ideal values stay as they were.
        r1Effective = ESeries.roundToNearest(r1Value, r);
        r2Effective = ESeries.roundToNearest(r2Value, r);
        r3Effective = ESeries.roundToNearest(r3Value, r);
    }
    
    @Override
    public final void setValue(String code, double value) throws CalcException {
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, code));
        }
        // Only the named resistor moves, so −R1·R3/R2 shifts with it, and an unknown code changes
        // nothing.
        switch (code) {
            case "R1":
                r1Value = value;
                r1Effective = value;
                break;
            case "R2":
                r2Value = value;
                r2Effective = value;
                break;
            case "R3":
                r3Value = value;
                r3Effective = value;
                break;
        }
    }
    
    @Override
    public final void setSweep(String code, double desired, double[] r, double[] c, double[] e) throws CalcException {
        if (desired <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, code));
        }
        // tl is the ratio the other two resistors must form: R3/R2 when R1 is set, R1/R2 when R3
        // is set, both from |Z| = R1·R3/R2; |Z| = 100 and a 1k part give 0.1.
        double tl = impedance / desired;
        switch (code) {
            case "R1":
                r1Value = desired;
                r1Effective = desired;
                Quad q = (Quad) CircuitElement.closestRatios(tl, desired, r).get(0);
                r2Value = q.yMin;
                r2Effective = q.yMin;
                r3Value = q.xMin;
                r3Effective = q.xMax;
                break;
            case "R2":
                r2Value = desired;
                r2Effective = desired;
                double[] vals = new double[2];
                double c_target = impedance * desired;
                double al = Double.MAX_VALUE;
                // Candidate R1 values come from the series iterator; for each, the needed R3 is
                // found and rounded, and the pair with the smallest relative R3 error is kept. The
                // outer do-while evaluates the first candidate even when hasNext is false.
                ESeries.ValueIterator iter = ESeries.ceilingIterator(desired, r);
                do {
                    double cc = iter.current();
                    // R3 = |Z| * R2 / R1
                    double r_target = c_target / cc;
                    // roundToNearestPair fills vals with up to two candidates and returns how many it
                    // filled. The inner loop reads them from last to first.
                    int size = ESeries.roundToNearestPair(r_target, r, vals);
                    // The inner do-while runs before testing size, so it relies on at least one
                    // candidate being filled.
                    do {
                        --size;
                        double a = vals[size];
                        // relative error of R3
                        double b = Math.abs((a / r_target) - 1);
                        // Strict comparison keeps the first candidate on ties. With |Z| = 100, R2
                        // = 1k and a candidate R1 of 1k, the target R3 is 100, and a rounded 100
                        // gives zero error.
                        if (b < al) {
                            al = b;
                            r1Value = cc;
                            r1Effective = cc;
                            r3Value = r_target;
                            r3Effective = a;
                        }
                    } while (size > 0);
                } while (iter.hasNext());
                break;
            case "R3":
                r3Value = desired;
                r3Effective = desired;
                q = (Quad) CircuitElement.closestRatios(tl, desired, r).get(0);
                r2Value = q.yMin;
                r2Effective = q.yMin;
                r1Value = q.xMin;
                r1Effective = q.xMax;
                break;
        }
    }
}
