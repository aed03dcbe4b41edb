/*
 * Models an inductance built from an op-amp, R1, R2 and C1 that stands in for a series resistance
 * and inductance entered by the user. loadProperties reads the target R, inductance and frequency.
 * computeAll then derives the part values, snapping R1 and C1 with roundToNearest and R2 with
 * ceilingValue, and works out the op-amp gain-bandwidth those parts require. setValue and setSweep
 * let single parts be overridden afterwards, and sweepAll re-snaps all three parts from their
 * stored bounds. getSamples returns the ideal R + jωL curve as section 0 and the response
 * including finite gain-bandwidth as section 1, while the list methods and createShapes supply the
 * text and the schematic.
 */
package app.obvevio;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Ellipse;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Series;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * A obvevio circuit implemented using an operational amplifier.
 */
final class ObvevioCircuit extends CircuitElement implements Series {
    /**
     * resistance, inductance and frequency are the user targets set by loadProperties; inductance
     * is in henries after its 1e-6 scaling.
     */
    private double resistance;
    private double inductance;
    private double frequency;
    /**
     * The Bound fields hold the unrounded value each part was derived or set to, and r1, r2 and c1
     * hold the values actually used. All six are -1 until computeAll, setValue or setSweep fills
     * them.
     */
    private double r1Bound;
    private double r2Bound;
    private double c1Bound;
    private double r1, r2, c1;
    /**
     * Gain-bandwidth in hertz; it is multiplied by 2π wherever it enters a formula.
     */
    private double opAmpGbw;
    /**
     * Series resistance and inductance shown by getNames and used by the ideal curve of section 0.
     */
    private double resistanceEff, inductanceEff;

    public ObvevioCircuit(int id) {
        super(ObvevioType.ObvevioRL, id);
        this.resistance = 0;
        this.inductance = 0;
        this.frequency = 0;
        this.r1Bound = -1;
        this.r2Bound = -1;
        this.c1Bound = -1;
        this.r1 = -1;
        this.r2 = -1;
        this.c1 = -1;
        this.opAmpGbw = 0;
        this.resistanceEff = 0;
        this.inductanceEff = 0;
        // Each input entry carries a string resource, a default text and two numbers;
        // loadProperties later reads them back under the same keys.
        AbstractMap<String, Object> propertyMap = this.getPropertySet();
        propertyMap.put("R", new Message(3, R.string.ObvevioInR, "100", 1, 10000));
        propertyMap.put("Ind", new Message(3, R.string.ObvevioInIndUh, "10000", 0.001, 1000000000));
        propertyMap.put("Freq", new Message(3, R.string.ObvevioInMaxFr, "20k", 1, 1000000));
    }

    /**
     * Builds a new list of schematic shapes on each call, in drawing coordinates. The inductor
     * symbol is two lead lines plus two half-ellipses stacked 25 units apart. The text labels R, F
     * and C and the composite labelled L are the slots that the -49 entries of listProperties
     * fill.
     */
    static ArrayList createShapes() {
        int i;
        ArrayList list = new ArrayList();
        Shape[] inductorParts = new Shape[4];
        inductorParts[0] = new Line(Shape.colorOutline, new float[]{0.0f, 0.0f}, new float[]{25.0f, 0.0f});
        inductorParts[1] = new Line(Shape.colorOutline, new float[]{0.0f, 0.0f}, new float[]{-50.0f, -75.0f});
        i = Shape.colorMuted;
        inductorParts[2] = new Ellipse(0.0f, -12.5f, 12.5f, 270.0f, 180.0f, i);
        inductorParts[3] = new Ellipse(0.0f, -37.5f, 12.5f, 270.0f, 180.0f, i);
        list.add(new CompositeShape(0.0f, 100.0f, inductorParts, "L", 20.0f, -35.0f, 10.0f, -75.0f));
        list.add(new CompositeShape(250.0f, 125.0f, Shape.opAmp, "U1", 40.0f, -10.0f, 40.0f, -100.0f, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICMinGBW), 40.0f, -125.0f)}));
        list.add(new CompositeShape(125.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        list.add(new CompositeShape(200.0f, 25.0f, Shape.resistorVertical, "R2", 20.0f, -40.0f, 20.0f, -60.0f));
        list.add(new CompositeShape(125.0f, 50.0f, Shape.capacitorHorizontal, "C1", 0.0f, 30.0f, 25.0f, 10.0f));
        list.add(new CompositeShape(50.0f, -50.0f, Shape.ground));
        list.add(new CompositeShape(200.0f, -50.0f, Shape.ground));
        list.add(new Line(new float[]{0.0f, 100.0f, 100.0f}, new float[]{150.0f, 150.0f, 50.0f}));
        list.add(new Line(new float[]{0.0f, 50.0f, 50.0f}, new float[]{0.0f, 0.0f, -50.0f}));
        list.add(new Line(new float[]{175.0f, 200.0f}, new float[]{50.0f, 50.0f}));
        list.add(new Line(new float[]{200.0f, 200.0f, 400.0f, 400.0f}, new float[]{100.0f, 150.0f, 150.0f, 75.0f}));
        list.add(new Junction(100.0f, 150.0f));
        list.add(new Junction(200.0f, 50.0f));
        list.add(new Junction(200.0f, 150.0f));
        list.add(new TextLabel("R", 10.0f, 110.0f, 8));
        list.add(new TextLabel("F", 50.0f, -125.0f));
        list.add(new TextLabel("C", 50.0f, -150.0f));
        return list;
    }

    //Impedance: inductanceEff * s + resistanceEff = (omega * inductanceEff * i) + resistanceEff
    private Complex[] inductorImpedanceSweep(double[] frequencies, Complex[] output) {
        for (int i = 0, n = frequencies.length; i < n; ++i) {
            // frequencies are in hertz; multiplying by 2π gives the angular frequency.
            double omega = frequencies[i] * 6.283185307179586;
            // The real part stays constant across the sweep, and only the reactance grows with
            // frequency.
            output[i] = new Complex(resistanceEff, omega * inductanceEff);
        }
        return output;
    }

    /**
     * Using the bounds from the computeAll example, 1.58 nF × 100 Ω × 63.4 kΩ gives back about
     * 0.01 H.
     */
    private double equivalentInductance() {
        return c1 * r1 * r2;
    }

    /**
     * Gives the magnitude of C1's reactance. With omega or c1 at zero, the double division yields
     * infinity rather than throwing.
     */
    private double capacitorImpedance(double omega) {
        return 1.0 / (omega * c1);
    }

    /**
     * Resonant angular frequency of the obvevio model including the op-amp gain-bandwidth.
     * listProperties and listElements report it as the resonance and use it for the C1 impedance
     * and the equivalent capacitance.
     */
    private double resonanceOmega() {
        // The gain-bandwidth is converted to angular form. The closed form below depends only on
        // it, r1, r2 and c1, so the result changes whenever any of them does.
        double omega = opAmpGbw * 6.283185307179586;
        double sqrtC1 = Math.sqrt(c1);
        double c1Omega = c1 * omega;
        double c1OmegaR2 = c1Omega * r2;
        double root = Math.sqrt(omega * r2 * ((r2 + r1 + r1) * c1Omega + 2) *
            ((r2 - r1) * c1OmegaR2 + r1) *
            ((r2 + r1) * c1OmegaR2 + r2 + r2 + r1)) * omega;
        return Math.sqrt(root - omega * omega * r1 * sqrtC1 * (r2 + r2 + r1)) /
            Math.sqrt(sqrtC1 * (
                (((c1Omega * r1 + 1) * 2 + c1OmegaR2) * c1OmegaR2 * r2 + r1 + r1) * r2 +
                    r1 * r1
            ));
    }

    /**
     * Gives the capacitance that resonates with the given inductance at omega, from ω²LC = 1.
     */
    private double capacitanceFromInductance(double omega, double inductance) {
        return 1.0 / (omega * omega * inductance);
    }

    // Impedance of the simulated inductor, taking the op-amp's gain-bandwidth into account
    private Complex[] impedanceSweep(double[] frequencies, Complex[] output) {
        // The coefficients that do not depend on the sweep frequency are computed once, outside
        // the loop.
        double omega = opAmpGbw * 6.283185307179586;
        double realNum = omega * r1;
        double realDenom = c1 * r1 * r2;
        double imagDenom = omega * c1 * r1 + 1;
        double imagNum = (omega * c1 * r2 + 1) * r1;
        double denomConst = c1 * (r1 + r2);
        for (int i = 0, n = frequencies.length; i < n; ++i) {
            double w = frequencies[i] * 6.283185307179586;
            double wSq = w * w;
            // Z = (Ω·R1 − C1·R1·R2·w² + j·R1(Ω·C1·R2 + 1)·w) / (Ω − w²·C1(R1 + R2) + j·w(Ω·C1·R1 +
            // 1)), where Ω is the angular gain-bandwidth. At w = 0 this reduces to Ω·R1/Ω = R1.
            output[i] = new Complex(realNum - realDenom * wSq, imagNum * w).divide(omega - wSq * denomConst, w * imagDenom);
        }
        return output;
    }

    /**
     * Takes the larger of two demands: multiplyAll applied to frequency and 100, and a term that
     * grows with the square of the frequency and with C1·R2. Raising either of those parts
     * therefore raises the required gain-bandwidth.
     */
    private double requiredGbw() {
        return Math.max(
            CircuitElement.multiplyAll(1, frequency, 100),
            100.53096491487338 * frequency * frequency * c1 * r2
        );
    }

    @Override
    public final double[] getValues(int section) {
        // Only section 1 carries an extra value, the target frequency; every other section gets
        // null.
        if (1 == section)
            return new double[]{frequency};
        else
            return null;
    }

    @Override
    public final Component findProperty(String name, boolean create) {
        // Builds a fresh Component on each lookup, pairing the bound with the current value.
        // create is not used, and unknown names give null. U1 passes the gain-bandwidth as both
        // bound and value.
        switch (name) {
            case "R1":
                return new Component(this, name, 1, r1Bound, r1);
            case "R2":
                return new Component(this, name, 1, r2Bound, r2);
            case "C1":
                return new Component(this, name, 4, c1Bound, c1);
            case "U1":
                return new Component(this, name, -18, opAmpGbw, opAmpGbw);
            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean create) {
        ArrayList list = new ArrayList();
        list.add(new Component(this, "R1", 1, r1Bound, r1));
        list.add(new Component(this, "R2", 1, r2Bound, r2));
        // The resonance comes from the model that includes gain-bandwidth, and C1's reactance is
        // reported at that same frequency.
        double omega = resonanceOmega();
        double resF = omega / 6.283185307179586;
        list.add(new Component(this, "C1", 4, c1Bound, c1)
            .addDetail(
                TheApp.loadString(R.string.ICZ),
                UnitFormatter.formatResistance(capacitorImpedance(omega)) + " @ " + UnitFormatter.formatHertz(resF)
            ));
        list.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA))
            .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(opAmpGbw)));
        // The -49 entries fill the schematic text labels. The R label shows R1, not the entered
        // resistance.
        list.add(new Component(this, "R", -49, UnitFormatter.formatResistanceNoUnit(r1)));
        double equivInd = equivalentInductance();
        list.add(new Component(this, "L", -49, UnitFormatter.formatHenryNoSpace(equivInd)));
        list.add(new Component(this, "F", -49, TheApp.formatString(R.string.ObvevioSchF1, UnitFormatter.formatHertz(resF))));
        // The capacitance shown is the one that would resonate with C1·R1·R2 at the model's
        // resonance.
        list.add(new Component(this, "C", -49,
            TheApp.formatString(R.string.ObvevioSchC1, UnitFormatter.formatFarad(capacitanceFromInductance(omega, equivInd)))));
        return list;
    }

    @Override
    public final ArrayList listElements(boolean create) {
        ArrayList list = new ArrayList();
        // Both values are computed once here, although the inductance line calls
        // equivalentInductance again for the same result.
        double equivInd = equivalentInductance();
        double omega = resonanceOmega();
        list.add(new StringPair(TheApp.loadString(R.string.ObvevioInd), UnitFormatter.formatHenry(equivalentInductance())));
        list.add(new StringPair(TheApp.loadString(R.string.ObvevioResonance), UnitFormatter.formatHertz(omega / 6.283185307179586)));
        list.add(new StringPair(TheApp.loadString(R.string.ObvevioCap), UnitFormatter.formatFarad(capacitanceFromInductance(omega, equivInd))));
        list.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(opAmpGbw)));
        return list;
    }

    @Override
    public final ArrayList listChildren(boolean create) {
        // Each call returns a newly built shape list.
        return createShapes();
    }

    @Override
    public final double getScale() {
        // The target frequency serves as the scale.
        return frequency;
    }

    @Override
    public final String[] getNames() {
        // The first name describes section 0 with the effective R and L, and the second names
        // section 1, matching getCount and the two cases in getSamples.
        return new String[]{
            TheApp.formatString(R.string.ObvevioImpRL2,
                UnitFormatter.formatResistance(resistanceEff),
                UnitFormatter.formatHenry(inductanceEff)),
            TheApp.loadString(R.string.ObvevioRLImp)
        };
    }

    @Override
    public final int getCount() {
        return 2;
    }

    @Override
    public final void computeAll(double[] tolerances1, double[] tolerances2, double[] tolerances3) {
        // Effective values start as the targets. omega here is the ratio ωL/R at the target
        // frequency: with 100 Ω, 0.01 H and 20 kHz it is about 12.57.
        resistanceEff = resistance;
        inductanceEff = inductance;
        double omega = frequency * 6.283185307179586 * inductance / resistance;
        // R1 is the entered resistance snapped with roundToNearest, while r1Bound keeps the
        // unrounded value.
        r1 = ESeries.roundToNearest(resistance, tolerances1);
        r1Bound = resistanceEff;
        double omegaSq = omega * omega;
        // R2 must be at least R1·(2q(q + √(q² + 1)) + 1). For q ≈ 12.57 that factor is about 634,
        // so R1 = 100 Ω gives about 63.4 kΩ before ceilingValue snaps it.
        r2Bound = r1 * ((omega + omega) * (omega + Math.sqrt(omegaSq + 1)) + 1);
        r2 = ESeries.ceilingValue(r2Bound, tolerances1);
        // C1 is sized so that C1·R1·R2 equals the target inductance, using the snapped R1 and R2;
        // 100 Ω and 63.4 kΩ give about 1.58 nF.
        c1Bound = inductance / (r1 * r2);
        c1 = ESeries.roundToNearest(c1Bound, tolerances2);
        // This step runs last because requiredGbw reads the final c1 and r2.
        opAmpGbw = requiredGbw();
    }

    @Override
    public final void setValue(String name, double value) throws CalcException {
        // Zero and negative values are rejected for every name before any field changes.
        if (value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        switch (name) {
            case "R1":
                r1Bound = value;
                // R1 also becomes the effective resistance of the ideal curve.
                resistanceEff = r1 = value;
                break;
            case "R2":
                r2Bound = value;
                r2 = value;
                break;
            case "C1":
                c1Bound = value;
                c1 = value;
                break;
            case "U1":
                // U1 returns early, since the gain-bandwidth does not enter the inductance.
                opAmpGbw = value;
                return;
        }
        // Equivalent inductance of the obvevio, L = C1·R1·R2.
        inductanceEff = c1 * r1 * r2;
    }

    @Override
    public final void setSweep(String name, double value, double[] tolerances1, double[] tolerances2, double[] tolerances3) throws CalcException {
        double maxC1;
        if (value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        switch (name) {
            case "R1":
                // R1 may move at most 20 % either way from the entered resistance. The R2 and C1
                // chain is then redone from the unrounded value, as in computeAll.
                if (value < 0.8 * resistance)
                    throw new CalcException(TheApp.formatString(R.string.SchExValTooLow2, name, UnitFormatter.formatResistance(value)));
                else if (value > 1.2 * resistance)
                    throw new CalcException(TheApp.formatString(R.string.SchExValTooBig2, name, UnitFormatter.formatResistance(value)));
                r1Bound = value;
                r1 = value;
                double omega = frequency * 6.283185307179586 * inductance / resistance;
                double omegaSq = omega * omega;
                r2Bound = value * ((omega + omega) * (omega + Math.sqrt(omegaSq + 1)) + 1);
                r2 = ESeries.ceilingValue(r2Bound, tolerances1);
                c1Bound = inductance / (r1 * r2);
                c1 = ESeries.roundToNearest(c1Bound, tolerances2);
                break;
            case "R2":
                // The floor for R2 is recomputed from the current r1, and C1 follows the accepted
                // R2 so the product still equals the target inductance.
                omega = frequency * 6.283185307179586 * inductance / resistance;
                omegaSq = omega * omega;
                double minR2 = r1 * ((omega + omega) * (omega + Math.sqrt(omegaSq + 1)) + 1);
                if (value < minR2)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatResistance(minR2)));
                r2Bound = value;
                r2 = value;
                c1Bound = inductance / (r1 * r2);
                c1 = ESeries.roundToNearest(c1Bound, tolerances2);
                break;
            case "C1":
                omega = frequency * 6.283185307179586 * inductance / resistance;
                omegaSq = omega * omega;
                // The ceiling for C1 is the inductance divided by R1 and by the minimum R2. A
                // smaller C1 forces a larger R2, which is then derived and snapped with
                // ceilingValue.
                maxC1 = inductance / ((r1 * ((omega + omega) * (omega + Math.sqrt(omegaSq + 1)) + 1)) * r1);
                if (value > maxC1)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatFarad(maxC1)));
                c1Bound = value;
                c1 = value;
                r2 = ESeries.ceilingValue(r2Bound = inductance / (r1 * value), tolerances1);
                break;
            case "U1":
                // The gain-bandwidth may go as low as a tenth of what requiredGbw reports for the
                // current parts; maxC1 only holds that threshold here.
                double minGbw = requiredGbw();
                maxC1 = minGbw * 0.1;
                if (value < maxC1)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(maxC1)));
                opAmpGbw = value;
                break;
        }
    }

    @Override
    public final String[] getLabels(int section) {
        // Only section 1 gets a label, the formatted target frequency.
        if (1 == section)
            return new String[]{UnitFormatter.formatHertz(frequency)};
        else
            return null;
    }

    @Override
    public final void sweepAll(double[] tolerances1, double[] tolerances2, double[] tolerances3) {
        // Re-snaps all three parts from their bounds. R2 uses roundToNearest here, not
        // ceilingValue as in computeAll.
        r1 = ESeries.roundToNearest(r1Bound, tolerances1);
        r2 = ESeries.roundToNearest(r2Bound, tolerances1);
        c1 = ESeries.roundToNearest(c1Bound, tolerances2);
    }

    @Override
    public final void loadProperties(ParamMap paramMap) throws CalcException {
        resistance = paramMap.getDouble("R");
        // Ind is scaled by 1e-6 before storage, and Freq falls back to 20000 when absent.
        inductance = paramMap.getDouble("Ind") * 1e-06;
        frequency = paramMap.getDoubleOr("Freq", 20000);
    }

    @Override
    public final boolean isVisible(int section) {
        // No section is reported visible, whatever the argument.
        return false;
    }

    @Override
    public final Complex[] getSamples(int section, double[] frequencies, Complex[] output) {
        // Section 0 is the ideal series curve and section 1 the op-amp model; any other section
        // gives null.
        switch (section) {
            case 0:
                return inductorImpedanceSweep(frequencies, output);
            case 1:
                return impedanceSweep(frequencies, output);
            default:
                return null;
        }
    }
}
