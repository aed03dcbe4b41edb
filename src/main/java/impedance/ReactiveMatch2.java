/*
 * Sizes a three-element LC network that matches a complex source impedance to a complex load at
 * one frequency and loaded Q. loadProperties reads and checks the inputs and must run first,
 * because computeAll and the listing methods switch on the type it sets. computeAll clears every
 * value to -1, runs the solver for the chosen topology to fill the ideal fields, then sweepAll
 * rounds them into the value fields; setSweep may later replace a value within 20% of its ideal.
 * The listing methods rebuild the impedance each side sees from those values and pick the
 * schematic for the topology.
 */
package impedance;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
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
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Reactive impedance matching network between a complex source and a complex load,
 * in lowpass, highpass and two bandpass (LCC, CLL) variants.
 */
final class ReactiveMatch2 extends CircuitElement {
    /**
     * Source (Z1) and load (Z2) resistance and reactance, copied from the Z1R, Z1I, Z2R and Z2I
     * properties by loadProperties.
     */
    private double sourceReal;
    private double sourceImag;
    private double loadReal;
    private double loadImag;
    /**
     * Held in hertz: loadProperties multiplies the megahertz input by 1E6, so the default 100
     * gives 1E8 Hz and w = 2*pi*1E8, about 6.283E8 rad/s.
     */
    private double frequency;
    /**
     * Loaded Q of the network; listElements also reports frequency / Q as the bandwidth.
     */
    private double qFactor;
    /**
     * Null until loadProperties runs, so every switch on it needs that call first.
     */
    private MatchType type;

    /**
     * Ideal values in farads and henries from the solvers; -1 marks a component the topology does
     * not use or one with no realisable value, and hasSolution looks for any positive entry.
     */
    private double c1Ideal = -1, c2Ideal = -1, l1Ideal = -1, l2Ideal = -1;
    /**
     * Values used for the impedance results: rounded from the ideals by sweepAll or set through
     * setSweep, and -1 right after computeAll clears them.
     */
    private double c1Value = -1, c2Value = -1, l1Value = -1, l2Value = -1;

    /**
     * Topology choices offered by the Type property; toString returns the loaded label, so the
     * choice list shows that text.
     */
    private enum MatchType {
        Lowpass(R.string.ImpMatchInLP),
        Highpass(R.string.ImpMatchInHP),
        BandpassLCC(R.string.ImpMatchInBPLCC),
        BandpassCLL(R.string.ImpMatchInBPCLL);

        private final String label;
        /**
         * The label text is loaded once, when the enum is initialised, through TheApp.loadString.
         */
        MatchType(int label) {
            this.label = TheApp.loadString(label);
        }
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Registers the input properties that loadProperties reads back by key; each numeric entry has
     * a default text followed by two numbers, e.g. Q defaults to "4" with 1.0 and 1E4, and Type
     * defaults to Lowpass out of all four constants.
     */
    ReactiveMatch2(int index) {
        super(MatchingType.ImpMatchingReactiveT, index);

        AbstractMap p = getPropertySet();
        p.put("Z1R", new Message(3, R.string.ImpMatchInZsrcRe, "600", 0.001, 1E4));
        p.put("Z1I", new Message(3, R.string.ImpMatchInZsrcIm, "0", -1E4, 1E4));
        p.put("Z2R", new Message(3, R.string.ImpMatchInZloadRe, "50", 0.001, 1E4));
        p.put("Z2I", new Message(3, R.string.ImpMatchInZloadIm, "0", -1E4, 1E4));
        p.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz, "100", 1E-6, 1E6));
        p.put("Q", new Message(3, R.string.ImpMatchInQ, "4", 1.0, 1E4));
        p.put("Type", new Message(5, R.string.ImpMatchInType, MatchType.Lowpass, MatchType.values()));
    }

    // ── Solvers (write the ideal component values) ─────────────────────────────
    // Any value that cannot be realized resets the affected components to -1.

    // Lowpass: series L1, shunt C1, series L2.
    private void solveLowpass() {
        // w is the angular frequency in rad/s; each reactance below is w*L or 1/(w*C).
        double w = (2 * Math.PI) * frequency;
        double rI = sourceReal, xI = sourceImag, rB = loadReal, xB = loadImag;
        // q1 is sqrt(Rload*(1+Q^2)/Rsource - 1); loadProperties rejects Rload*(1+Q^2) < Rsource
        // for this type, so the root argument is not negative. Source 600, load 50 and Q 4 give
        // sqrt(850/600 - 1), about 0.6455.
        double q1 = Math.sqrt(rB * (1 + qFactor * qFactor) / rI - 1);
        double qV = qFactor + q1;
        // Shunt capacitance from the summed Qs: with those numbers 4.6455 / (50*17*6.283E8) is
        // about 8.7 pF.
        c1Ideal = qV / (rB * (1 + qFactor * qFactor) * w);
        // Each series inductor supplies the reactance its side needs minus the reactance already
        // there: L1 = (600*0.6455 - 0)/w, about 616 nH, and L2 = 50*4/w, about 318 nH. A source
        // reactance above about 387 ohm would make L1 negative.
        l1Ideal = (rI * q1 - xI) / w;
        l2Ideal = (rB * qFactor - xB) / w;
        // A non-positive result clears all three together, so hasSolution reports nothing for
        // Lowpass, since c2Ideal is still -1 from computeAll.
        if (c1Ideal <= 0 || l1Ideal <= 0 || l2Ideal <= 0) c1Ideal = l1Ideal = l2Ideal = -1;
    }

    // Highpass: series C1, shunt L1, series C2.
    private void solveHighpass() {
        double w = (2 * Math.PI) * frequency;
        double rI = sourceReal, xI = sourceImag, rB = loadReal, xB = loadImag;
        // Same section Q and the same loadProperties check as the lowpass solver; about 0.6455 for
        // 600, 50 and Q 4.
        double q1 = Math.sqrt(rB * (1 + qFactor * qFactor) / rI - 1);
        double qV = q1 + qFactor;
        // Shunt inductance: with those numbers 850 / (6.283E8*4.6455), about 291 nH. It is set
        // before the checks below, which clear it again on failure.
        l1Ideal = rB * (1 + qFactor * qFactor) / (w * qV);
        // The series capacitors take the existing reactance with the opposite sign from the
        // lowpass inductors, so the source reactance adds to Rsource*q1; with the defaults a
        // source reactance of -387.3 ohm or less leaves no positive capacitance.
        double c1Den = (rI * q1 + xI) * w;
        if (c1Den <= 0) {
            c1Ideal = c2Ideal = l1Ideal = -1;
            return;
        }
        // With the defaults 1 / (387.3*w) is about 4.1 pF.
        c1Ideal = 1 / c1Den;
        // Load side: (50*4 + 0)*w gives C2 of about 8.0 pF with the defaults.
        double c2Den = (rB * qFactor + xB) * w;
        if (c2Den <= 0) {
            c1Ideal = c2Ideal = l1Ideal = -1;
            return;
        }
        c2Ideal = 1 / c2Den;
    }

    // Bandpass LCC: series C1, shunt C2, series L1.
    // rL/rLImag belong to the side with the lower resistance, rHi/rHiImag to the other side.
    private void solveLcc(double rL, double rLImag, double rHi, double rHiImag) {
        // computeAll passes the lower-resistance side first, so qL2 below is taken from that
        // side's point of view.
        double w = (2 * Math.PI) * frequency;
        // Series L1 on the low-resistance side, reduced by that side's reactance: for source 600,
        // load 50 and Q 4, rL = 50 and L1 = 200/w, about 318 nH.
        l1Ideal = (qFactor * rL - rLImag) / w;
        // qL is the Q of the high-resistance section; with those numbers 17*50/600 - 1 = 0.4167
        // and qL is about 0.6455.
        double qL2 = (qFactor * qFactor + 1) * rL / rHi - 1;
        double qL = Math.sqrt(qL2);
        // C2 is the difference of two susceptances divided by w and is positive only when the
        // first term is larger: 4/850 - 0.6455/(1.4167*600), about 0.003946 S, gives about 6.3 pF.
        c2Ideal = (qFactor / ((qFactor * qFactor + 1) * rL) - qL / ((qL2 + 1) * rHi)) / w;
        // Series C1 on the high-resistance side takes that side's reactance; 1/(600*0.6455*w) is
        // about 4.1 pF.
        double c1Den = (rHi * qL + rHiImag) * w;
        // C1 is stored only when all three checks pass; otherwise the three values are cleared
        // together below.
        if (!(c1Den <= 0) && !(l1Ideal <= 0) && !(c2Ideal <= 0)) {
            c1Ideal = 1.0 / c1Den;
            return;
        }
        l1Ideal = c1Ideal = c2Ideal = -1;
    }

    // Bandpass CLL: series C1, shunt L2, series L1.
    // rL/rLImag belong to the side with the lower resistance, rHi/rHiImag to the other side.
    private void solveCll(double rL, double rLImag, double rHi, double rHiImag) {
        double w = (2 * Math.PI) * frequency;
        // Same section Q as in solveLcc, from the resistances with the lower one first.
        double qL2 = (qFactor * qFactor + 1) * rL / rHi - 1;
        double qL = Math.sqrt(qL2);
        // The shunt inductor takes the same susceptance difference as C2 in solveLcc, here as
        // 1/(w*L2); with the defaults L2 = 1/(0.003946*w), about 403 nH.
        double l2Den = (qFactor / ((qFactor * qFactor + 1) * rL) - qL / ((qL2 + 1) * rHi)) * w;
        if (!(l2Den <= 0)) {
            l2Ideal = 1 / l2Den;
            // Series C1 sits on the low-resistance side and takes its reactance with a plus sign:
            // (4*50 + 0)*w gives about 8.0 pF.
            double c1Den = (qFactor * rL + rLImag) * w;
            if (!(c1Den <= 0)) {
                c1Ideal = 1 / c1Den;
                // Series L1 on the high-resistance side: (600*0.6455 - 0)/w, about 616 nH. Only a
                // negative result is rejected, so an L1 of exactly zero is kept.
                l1Ideal = (rHi * qL - rHiImag) / w;
                if (l1Ideal < 0) c1Ideal = l2Ideal = l1Ideal = -1;
                return;
            }
        }
        // Reached when either denominator is not positive; the three values are cleared together.
        c1Ideal = l2Ideal = l1Ideal = -1;
    }

    // ── Schematic layouts ──────────────────────────────────────────────────────
    // One layout per topology; the bandpass variants depend on which side has the higher resistance.
    private static ArrayList buildCllWideLayout() {
        // Used when the source resistance is higher: series L1 on the source side, shunt L2 at
        // x=200 and series C1 toward the load. Each Line takes its x coordinates and then its y
        // coordinates; the signal path runs at y=150 and the line at y=0 spans the full width.
        ArrayList out = new ArrayList<>();
        out.add(new CompositeShape(75, 150, Shape.inductorHorizontal, "L1", 0, 45, -40, 20));
        out.add(new CompositeShape(200, 125, Shape.inductorVertical, "L2", 20, -75, 20, -100));
        out.add(new CompositeShape(275, 150, Shape.capacitorHorizontal, "C1", 0, 55, -40, 30));
        out.add(new Line(new float[]{  0,  50}, new float[]{150, 150}));
        out.add(new Line(new float[]{200, 250}, new float[]{150, 150}));
        out.add(new Line(new float[]{325, 425}, new float[]{150, 150}));
        out.add(new Line(new float[]{  0, 425}, new float[]{  0,   0}));
        // The two junctions at x=200 mark where the shunt element meets the path at y=150 and the
        // line at y=0.
        out.add(new Junction(200, 0));
        out.add(new Junction(200, 150));
        // The labels at the left edge carry the source keys and those at the right the load keys,
        // the same keys that listProperties fills with impedances.
        out.add(new TextLabel("Z1R", 10, 75));
        out.add(new TextLabel("Z1I", 10, 50));
        out.add(new TextLabel("Z2R", 415, 75, 1));
        out.add(new TextLabel("Z2I", 415, 50, 1));
        return out;
    }

    private static ArrayList buildLccWideLayout() {
        // Wide LCC arrangement: series C1 on the source side, vertical C2 joined to the path by
        // the three-point line at x=200, and series L1 toward the load.
        ArrayList out = new ArrayList<>();
        out.add(new CompositeShape( 75, 150, Shape.capacitorHorizontal, "C1", 0, 55, -40, 30));
        out.add(new CompositeShape(200,  50, Shape.capacitorVertical, "C2", 10,  0,  10, -40));
        out.add(new CompositeShape(225, 150, Shape.inductorHorizontal, "L1",  0, 45,   0, 20));
        out.add(new Line(new float[]{  0,  50},    new float[]{150, 150}));
        out.add(new Line(new float[]{350, 425},    new float[]{150, 150}));
        out.add(new Line(new float[]{125, 200, 200}, new float[]{150, 150, 75}));
        out.add(new Line(new float[]{  0, 425},    new float[]{  0,   0}));
        out.add(new Junction(200, 0));
        out.add(new Junction(200, 150));
        out.add(new TextLabel("Z1R", 10, 75));
        out.add(new TextLabel("Z1I", 10, 50));
        out.add(new TextLabel("Z2R", 415, 75, 1));
        out.add(new TextLabel("Z2I", 415, 50, 1));
        return out;
    }

    private static ArrayList buildCllNarrowLayout() {
        // Narrow CLL arrangement, used when the source resistance is not higher: C1 and L1 swap
        // sides compared with the wide layout, so C1 faces the source.
        ArrayList out = new ArrayList<>();
        out.add(new CompositeShape( 75, 150, Shape.capacitorHorizontal, "C1", 0, 55, -40, 30));
        out.add(new CompositeShape(200, 125, Shape.inductorVertical, "L2", 20, -75, 20, -100));
        out.add(new CompositeShape(250, 150, Shape.inductorHorizontal, "L1", 0, 45, -40, 20));
        out.add(new Line(new float[]{  0,  50},    new float[]{150, 150}));
        out.add(new Line(new float[]{125, 225},    new float[]{150, 150}));
        out.add(new Line(new float[]{375, 425},    new float[]{150, 150}));
        out.add(new Line(new float[]{  0, 425},    new float[]{  0,   0}));
        out.add(new Junction(200, 0));
        out.add(new Junction(200, 150));
        out.add(new TextLabel("Z1R", 10, 75));
        out.add(new TextLabel("Z1I", 10, 50));
        out.add(new TextLabel("Z2R", 415, 75, 1));
        out.add(new TextLabel("Z2I", 415, 50, 1));
        return out;
    }

    private static ArrayList buildLccNarrowLayout() {
        // Narrow LCC arrangement: L1 faces the source and C1 the load, and C2 joins through the
        // line that runs from y=75 down to the path and on to x=250.
        ArrayList out = new ArrayList<>();
        out.add(new CompositeShape( 75, 150, Shape.inductorHorizontal, "L1", 0, 45, -40, 20));
        out.add(new CompositeShape(275, 150, Shape.capacitorHorizontal, "C1", 0, 55, -40, 30));
        out.add(new CompositeShape(200,  50, Shape.capacitorVertical, "C2", 10,  0,  10, -40));
        out.add(new Line(new float[]{  0,  50},    new float[]{150, 150}));
        out.add(new Line(new float[]{325, 425},    new float[]{150, 150}));
        out.add(new Line(new float[]{200, 200, 250}, new float[]{ 75, 150, 150}));
        out.add(new Line(new float[]{  0, 425},    new float[]{  0,   0}));
        out.add(new Junction(200, 0));
        out.add(new Junction(200, 150));
        out.add(new TextLabel("Z1R", 10, 75));
        out.add(new TextLabel("Z1I", 10, 50));
        out.add(new TextLabel("Z2R", 415, 75, 1));
        out.add(new TextLabel("Z2I", 415, 50, 1));
        return out;
    }

    private static ArrayList buildHighpassLayout() {
        // The highpass drawing is 450 units wide, with the shunt L1 and its junctions at x=175 and
        // the load labels moved to x=440.
        ArrayList out = new ArrayList<>();
        out.add(new CompositeShape( 75, 150, Shape.capacitorHorizontal, "C1", 0, 55, -40, 30));
        out.add(new CompositeShape(250, 150, Shape.capacitorHorizontal, "C2", 0, 55, -25, 30));
        out.add(new CompositeShape(175, 125, Shape.inductorVertical, "L1", 20, -75, 20, -100));
        out.add(new Line(new float[]{  0,  50},    new float[]{150, 150}));
        out.add(new Line(new float[]{125, 225},    new float[]{150, 150}));
        out.add(new Line(new float[]{300, 450},    new float[]{150, 150}));
        out.add(new Line(new float[]{  0, 450},    new float[]{  0,   0}));
        out.add(new Junction(175, 0));
        out.add(new Junction(175, 150));
        out.add(new TextLabel("Z1R", 10, 75));
        out.add(new TextLabel("Z1I", 10, 50));
        out.add(new TextLabel("Z2R", 440, 75, 1));
        out.add(new TextLabel("Z2I", 440, 50, 1));
        return out;
    }

    static ArrayList buildLowpassLayout() {
        // Lowpass drawing, also the fallback in listChildren: series L1 and L2 with C1 hanging
        // from the node at x=200.
        ArrayList out = new ArrayList<>();
        out.add(new CompositeShape( 75, 150, Shape.inductorHorizontal, "L1",  0, 45, -40, 20));
        out.add(new CompositeShape(225, 150, Shape.inductorHorizontal, "L2",  0, 45,   0, 20));
        out.add(new CompositeShape(200,  50, Shape.capacitorVertical, "C1", 10,  0,  10, -40));
        out.add(new Line(new float[]{  0,  50},    new float[]{150, 150}));
        out.add(new Line(new float[]{200, 200},    new float[]{150,  75}));
        out.add(new Line(new float[]{350, 425},    new float[]{150, 150}));
        out.add(new Line(new float[]{  0, 425},    new float[]{  0,   0}));
        out.add(new Junction(200, 0));
        out.add(new Junction(200, 150));
        out.add(new TextLabel("Z1R", 10, 75));
        out.add(new TextLabel("Z1I", 10, 50));
        out.add(new TextLabel("Z2R", 415, 75, 1));
        out.add(new TextLabel("Z2I", 415, 50, 1));
        return out;
    }

    private double getFrequency() { return frequency; }
    private double getQFactor()   { return qFactor; }

    // Impedance seen at the source side: the load transformed through the chosen components.
    private Complex buildInputNetwork() {
        // Starts from the load and steps toward the source using the value fields, not the ideals,
        // so the result shows how close the chosen parts come to the source impedance. Series
        // capacitors add -1/(w*C) and series inductors add +w*L.
        double w = (2 * Math.PI) * frequency;
        switch (type) {
        case Highpass:
            Complex zinHP = new Complex(loadReal, loadImag);
            // The order follows the drawing from the load: C2, then the shunt L1 with susceptance
            // -1/(w*L1), then C1; the shunt step is skipped when its value is not positive, e.g.
            // still -1.
            zinHP.addPartsInPlace(0, -1 / (c2Value * w));
            if (l1Value > 0) zinHP.reciprocal().addParts(0, -1 / (l1Value * w)).reciprocalInPlace();
            return zinHP.addParts(0, -1 / (c1Value * w));
        case BandpassLCC:
            // The element order follows which side has the higher resistance: when the load is
            // higher, C1 is next to the load, otherwise L1 is.
            if (loadReal > sourceReal) {
                Complex z = new Complex(loadReal, loadImag);
                // A capacitance that is not below positive infinity, either infinite or NaN, skips
                // its series step.
                if (c1Value < Double.POSITIVE_INFINITY) z.addPartsInPlace(0, -1 / (c1Value * w));
                if (c2Value > 0) z.reciprocal().addParts(0, c2Value * w).reciprocalInPlace();
                return z.addParts(0, l1Value * w);
            } else {
                Complex z = new Complex(loadReal, loadImag);
                z.addPartsInPlace(0, l1Value * w);
                if (c2Value > 0) z.reciprocal().addParts(0, c2Value * w).reciprocalInPlace();
                if (c1Value < Double.POSITIVE_INFINITY) z.addPartsInPlace(0, -1 / (w * c1Value));
                return z;
            }
        case BandpassCLL:
            // For CLL the side rule is reversed compared with LCC: when the load resistance is
            // higher, L1 is next to the load, otherwise C1 is.
            if (loadReal > sourceReal) {
                Complex z = new Complex(loadReal, loadImag);
                z.addPartsInPlace(0, l1Value * w);
                if (l2Value > 0) z.reciprocal().addParts(0, -1 / (l2Value * w)).reciprocalInPlace();
                if (c1Value < Double.POSITIVE_INFINITY) z.addPartsInPlace(0, -1 / (w * c1Value));
                return z;
            } else {
                Complex z = new Complex(loadReal, loadImag);
                if (c1Value < Double.POSITIVE_INFINITY) z.addPartsInPlace(0, -1 / (c1Value * w));
                if (l2Value > 0) z.reciprocal().addParts(0, -1 / (l2Value * w)).reciprocalInPlace();
                return z.addParts(0, l1Value * w);
            }
        default:
            // The default arm covers Lowpass: L2 next to the load, the shunt C1 with susceptance
            // w*C1, then L1.
            Complex zinLP = new Complex(loadReal, loadImag);
            zinLP.addPartsInPlace(0, l2Value * w);
            if (c1Value > 0) zinLP.reciprocal().addParts(0, c1Value * w).reciprocalInPlace();
            return zinLP.addParts(0, l1Value * w);
        }
    }

    // Impedance seen at the load side: the source transformed through the chosen components.
    private Complex buildOutputNetwork() {
        // Mirrors buildInputNetwork: starts from the source impedance and applies the same
        // elements in reverse order, giving the impedance the load sees.
        double w = (2 * Math.PI) * frequency;
        switch (type) {
        case Highpass:
            Complex zoutHP = new Complex(sourceReal, sourceImag);
            zoutHP.addPartsInPlace(0, -1 / (c1Value * w));
            if (l1Value > 0) zoutHP.reciprocal().addParts(0, -1 / (l1Value * w)).reciprocalInPlace();
            return zoutHP.addParts(0, -1 / (c2Value * w));
        case BandpassLCC:
            // Same side test as buildInputNetwork, but the walk starts at the source, so when the
            // load resistance is higher L1 comes first here.
            if (loadReal > sourceReal) {
                Complex z = new Complex(sourceReal, sourceImag);
                z.addPartsInPlace(0, l1Value * w);
                if (c2Value > 0) z.reciprocal().addParts(0, c2Value * w).reciprocalInPlace();
                if (c1Value < Double.POSITIVE_INFINITY) z.addPartsInPlace(0, -1 / (w * c1Value));
                return z;
            } else {
                Complex z = new Complex(sourceReal, sourceImag);
                if (c1Value < Double.POSITIVE_INFINITY) z.addPartsInPlace(0, -1 / (c1Value * w));
                if (c2Value > 0) z.reciprocal().addParts(0, c2Value * w).reciprocalInPlace();
                return z.addParts(0, l1Value * w);
            }
        case BandpassCLL:
            if (loadReal > sourceReal) {
                Complex z = new Complex(sourceReal, sourceImag);
                if (c1Value < Double.POSITIVE_INFINITY) z.addPartsInPlace(0, -1 / (c1Value * w));
                if (l2Value > 0) z.reciprocal().addParts(0, -1 / (l2Value * w)).reciprocalInPlace();
                return z.addParts(0, l1Value * w);
            } else {
                Complex z = new Complex(sourceReal, sourceImag);
                z.addPartsInPlace(0, l1Value * w);
                if (l2Value > 0) z.reciprocal().addParts(0, -1 / (l2Value * w)).reciprocalInPlace();
                if (c1Value < Double.POSITIVE_INFINITY) z.addPartsInPlace(0, -1 / (w * c1Value));
                return z;
            }
        default:
            // Lowpass: L1 first from the source, then the shunt C1, then L2.
            Complex zoutDef = new Complex(sourceReal, sourceImag);
            zoutDef.addPartsInPlace(0, l1Value * w);
            if (c1Value > 0) zoutDef.reciprocal().addParts(0, c1Value * w).reciprocalInPlace();
            return zoutDef.addParts(0, l2Value * w);
        }
    }

    /**
     * True when at least one ideal component value was found.
     */
    private boolean hasSolution() {
        // Any positive ideal counts; the solvers clear a failed topology as a group, and
        // components the topology does not use stay at -1 from computeAll.
        return c1Ideal > 0 || c2Ideal > 0 || l1Ideal > 0 || l2Ideal > 0;
    }

    @Override
    public Component findProperty(String caption, boolean simulation) {
        // Looks up any of the four component captions whatever the topology, so a caption the
        // current type does not use gives a Component holding -1 values; other captions, such as
        // Z1R, give null.
        return switch (caption) {
            case "C1" -> new Component(this, caption, 4, c1Ideal, c1Value);
            case "C2" -> new Component(this, caption, 4, c2Ideal, c2Value);
            case "L1" -> new Component(this, caption, 7, l1Ideal, l1Value);
            case "L2" -> new Component(this, caption, 7, l2Ideal, l2Value);
            default   -> null;
        };
    }

    @Override
    public ArrayList<Component> listProperties(boolean simulation) {
        ArrayList<Component> list = new ArrayList<>();
        // Lowpass and CLL use C1, L1, L2; Highpass and LCC use C1, C2, L1.
        switch (type) {
        case BandpassCLL:
        case Lowpass:
            list.add(new Component(this, "C1", 6, c1Ideal, c1Value));
            list.add(new Component(this, "L1", 10, l1Ideal, l1Value));
            list.add(new Component(this, "L2", 10, l2Ideal, l2Value));
            break;
        default:
            list.add(new Component(this, "C1", 6, c1Ideal, c1Value));
            list.add(new Component(this, "C2", 6, c2Ideal, c2Value));
            list.add(new Component(this, "L1", 10, l1Ideal, l1Value));
            break;
        }
        // Four impedance rows are always added, so the list has seven entries either way; without
        // a solution they carry empty text.
        if (hasSolution()) {
            Complex zin = buildInputNetwork();
            // Z1 is the impedance looking into the network from the source side and Z2 from the
            // load side; reactances get a " j" suffix.
            list.add(new Component(this, "Z1R", -49, UnitFormatter.formatScientific(zin.getRe())));
            list.add(new Component(this, "Z1I", -49, UnitFormatter.formatScientific(zin.getIm()) + " j"));
            Complex zout = buildOutputNetwork();
            list.add(new Component(this, "Z2R", -49, UnitFormatter.formatScientific(zout.getRe())));
            list.add(new Component(this, "Z2I", -49, UnitFormatter.formatScientific(zout.getIm()) + " j"));
        } else {
            list.add(new Component(this, "Z1R", -49, ""));
            list.add(new Component(this, "Z1I", -49, ""));
            list.add(new Component(this, "Z2R", -49, ""));
            list.add(new Component(this, "Z2I", -49, ""));
        }
        return list;
    }

    @Override
    public float[][] getPoints() {
        // Fixed array, the same for every topology and every value.
        return new float[][]{{1, 1}, {1, 1}, {2, 1}, {1}};
    }

    @Override
    public ArrayList<StringPair> listElements(boolean simulation) {
        ArrayList<StringPair> list = new ArrayList<>();
        // Reports Zin, Zout and the bandwidth frequency / Q; the defaults of 100 MHz and Q 4 give
        // 25 MHz. Without a solution, a single row with an empty key holds the no-solution
        // message.
        if (hasSolution()) {
            list.add(new StringPair(TheApp.loadString(R.string.ImpMatchZin),  buildInputNetwork().formatString()));
            list.add(new StringPair(TheApp.loadString(R.string.ImpMatchZout), buildOutputNetwork().formatString()));
            double freq = getFrequency();
            double q    = getQFactor();
            list.add(new StringPair(TheApp.loadString(R.string.ImpMatchBand), UnitFormatter.formatHertz(freq / q)));
        } else {
            list.add(new StringPair("", TheApp.loadString(R.string.SchNoSolution)));
        }
        return list;
    }

    @Override
    public ArrayList listChildren(boolean simulation) {
        // The bandpass topologies use the wide layout only when the source resistance is strictly
        // higher, and the narrow one otherwise, including when the two are equal.
        switch (type) {
        case Lowpass:
            return buildLowpassLayout();
        case Highpass:
            return buildHighpassLayout();
        case BandpassLCC:
            return sourceReal > loadReal ? buildLccWideLayout() : buildLccNarrowLayout();
        case BandpassCLL:
            return sourceReal > loadReal ? buildCllWideLayout() : buildCllNarrowLayout();
        default:
            return buildLowpassLayout();
        }
    }

    @Override
    public void computeAll(double[] voltages, double[] currents, double[] resistances) {
        // Clearing both sets first keeps results from an earlier run or another topology out;
        // after switching from Lowpass to Highpass, l2Ideal would otherwise still be positive and
        // change hasSolution and the lists.
        c1Ideal = c2Ideal = l1Ideal = l2Ideal = -1;
        c1Value = c2Value = l1Value = l2Value = -1;
        double rScell, rBcell, xScell, xBcell;
        switch (type) {
        case Lowpass:
            solveLowpass();
            break;
        case Highpass:
            solveHighpass();
            break;
        case BandpassLCC:
            // The bandpass solvers expect the lower-resistance side first: with source 600 and
            // load 50, the load is passed as rL and the source as rHi. When the resistances are
            // equal, the source is passed first.
            if (sourceReal > loadReal) {
                rScell = loadReal;    rBcell = sourceReal;
                xScell = loadImag;    xBcell = sourceImag;
            } else {
                rScell = sourceReal;  rBcell = loadReal;
                xScell = sourceImag;  xBcell = loadImag;
            }
            solveLcc(rScell, xScell, rBcell, xBcell);
            break;
        case BandpassCLL:
            if (sourceReal > loadReal) {
                rScell = loadReal;    rBcell = sourceReal;
                xScell = loadImag;    xBcell = sourceImag;
            } else {
                rScell = sourceReal;  rBcell = loadReal;
                xScell = sourceImag;  xBcell = loadImag;
            }
            solveCll(rScell, xScell, rBcell, xBcell);
            break;
        default:
            break;
        }
        // Rounding runs after every solve, so the value fields follow the new ideals even when the
        // solver found nothing.
        sweepAll(voltages, currents, resistances);
    }

    @Override
    public void setValue(String caption, double value) throws CalcException {
        // Components cannot be set here; every call fails, and changes go through setSweep
        // instead.
        throw new CalcException();
    }

    @Override
    public void setSweep(String caption, double value, double[] voltages, double[] currents, double[] resistances) throws CalcException {
        // Zero and negative values are rejected before the tolerance test.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, caption));
        }
        switch (caption) {
        case "C1":
            // Accepts only values within 20% of the ideal: an 8.7 pF ideal allows about 6.96 to
            // 10.44 pF. With an ideal of -1 the test becomes value + 1 > 0.2, so a component
            // without a solution is always rejected.
            if (Math.abs(value / c1Ideal - 1) > 0.2) {
                throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, caption, UnitFormatter.formatFarad(value)));
            }
            c1Value = value;
            break;
        case "C2":
            if (Math.abs(value / c2Ideal - 1) > 0.2) {
                throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, caption, UnitFormatter.formatFarad(value)));
            }
            c2Value = value;
            break;
        case "L1":
            if (Math.abs(value / l1Ideal - 1) > 0.2) {
                throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, caption, UnitFormatter.formatHenry(value)));
            }
            l1Value = value;
            break;
        case "L2":
            if (Math.abs(value / l2Ideal - 1) > 0.2) {
                throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, caption, UnitFormatter.formatHenry(value)));
            }
            l2Value = value;
            break;
        // Unknown captions are ignored without an error.
        default:
            break;
        }
    }

    @Override
    public void sweepAll(double[] voltages, double[] currents, double[] resistances) {
        // Capacitors are rounded with the currents array and inductors with the resistances array
        // as the second argument of ESeries.roundToNearest; -1 ideals go through the same call.
        c1Value = ESeries.roundToNearest(c1Ideal, currents);
        c2Value = ESeries.roundToNearest(c2Ideal, currents);
        l1Value = ESeries.roundToNearest(l1Ideal, resistances);
        l2Value = ESeries.roundToNearest(l2Ideal, resistances);
    }

    @Override
    public void loadProperties(ParamMap properties) throws CalcException {
        sourceReal = properties.getDouble("Z1R");
        sourceImag = properties.getDouble("Z1I");
        loadReal   = properties.getDouble("Z2R");
        loadImag   = properties.getDouble("Z2I");
        // Only an impedance with both parts zero is rejected here; a zero real part with a nonzero
        // reactance passes this check.
        if ((sourceReal == 0 && sourceImag == 0) || (loadReal == 0 && loadImag == 0)) {
            throw new CalcException(TheApp.loadString(R.string.ImpMatchExInvalidInput));
        }
        if (sourceReal == loadReal && sourceImag == loadImag) {
            // Source and load impedances are equal; there is nothing to match.
            throw new CalcException(TheApp.loadString(R.string.ImpMatchExEqZ));
        }
        // Converts the megahertz input to hertz.
        frequency = properties.getDouble("Freq") * 1E6;
        qFactor   = properties.getDouble("Q");
        // The Type entry holds the MatchType constant itself, so it is cast rather than parsed.
        type      = (MatchType) properties.getRaw("Type");
        double qNeeded;
        switch (type) {
        case Lowpass:
        case Highpass:
            // qNeeded is the smallest Q the resistance ratio allows and is shown in the error
            // message: 600 and 50 give sqrt(11), about 3.32.
            qNeeded = Math.sqrt(sourceReal / loadReal - 1);
            // The lowpass and highpass solvers take sqrt(Rload*(1+Q^2)/Rsource - 1), so this test
            // keeps that argument non-negative; with the defaults 50*17 = 850 is at least 600,
            // while Q 3 gives 500 and throws.
            if (loadReal * (1 + qFactor * qFactor) < sourceReal) {
                throw new CalcException(TheApp.formatString(R.string.ImpMatchExQ1, qNeeded));
            }
            break;
        case BandpassLCC:
        case BandpassCLL:
            double ratio = sourceReal / loadReal;
            qNeeded = Math.sqrt(ratio - 1);
            // The bandpass test compares 1+Q^2 with the source-to-load ratio; for source 600 and
            // load 50 it sets the same limit as above, a Q of at least about 3.32.
            if (1 + qFactor * qFactor < ratio) {
                throw new CalcException(TheApp.formatString(R.string.ImpMatchExQ1, qNeeded));
            }
            break;
        }
    }
}
