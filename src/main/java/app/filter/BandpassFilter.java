/*
 * Designs a direct-coupled-resonator LC bandpass filter from user properties and exposes its parts
 * for drawing, tuning and simulation. loadProperties reads the center frequency, bandwidth,
 * ripple, resonator count, response type, resistance and input mode. computeAll then sizes the
 * value arrays, picks an inductance whose reactance equals the resistance at the center frequency,
 * and lets solveElements derive the capacitors. Two index-aligned arrays hold the designed values
 * and the values in use; sweepAll rounds the values in use to preferred series and setSweep
 * adjusts them. listChildren draws the schematic and getCircuit turns the values in use into a
 * netlist for a magnitude sweep, so computeAll must run before either of them.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.Inductor;
import app.stamp.Resistor;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

final class BandpassFilter extends CircuitElement implements Simulation {
    /**
     * Selects which low-pass prototype recurrence solveElements applies; its switch handles
     * Butterworth and Chebyshev.
     */
    private FilterResponse approximation;
    /**
     * Passband width in hertz; loadProperties multiplies the entered value by 1e6.
     */
    private double bandwidth;
    private double centerFreq;
    /**
     * Capacitances in use, index-aligned with elementValues. They start as exact copies and are
     * then replaced by E-series rounding or by values the user sets; getCircuit simulates with
     * these.
     */
    private double[] elementCurrent;
    /**
     * Designed capacitances in farads, 2n+1 entries for n resonators. Even indices hold the series
     * coupling capacitors (labels C1, C3, …) and odd indices hold the shunt resonator capacitors
     * (C2, C4, …). The array is null until computeAll runs.
     */
    private double[] elementValues;
    /**
     * One inductance shared by all resonators, or -1 before computeAll. inductorValue is its
     * in-use, possibly rounded, counterpart.
     */
    private double inductorNominal;
    private double inductorValue;
    private InputMode inputMode;
    private int resonatorCount;
    /**
     * Passband ripple in decibels, read only by the Chebyshev branch of solveElements.
     */
    private double rippleDb;
    /**
     * Serves as the source resistance, the termination resistance and the impedance scale in
     * solveElements.
     */
    private double sourceResistance;

    /**
     * In Balanced mode solveElements doubles the series capacitors and the schematic draws two
     * mirrored rails.
     */
    private enum InputMode {
        SingleEnded(R.string.FltInSE),
        Balanced(R.string.FltInBal);

        private final String label;

        InputMode(int resourceId) {
            // The label is loaded once, when the constant is initialized, and toString returns it
            // instead of the constant name.
            this.label = TheApp.loadString(resourceId);
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }

    BandpassFilter(int type) {
        super(BandpassType.BandpassDirectCoupledResonatorLC, type);
        this.centerFreq = 0.0d;
        this.bandwidth = 0.0d;
        this.rippleDb = 0.0d;
        this.sourceResistance = 0.0d;
        FilterResponse approximation2 = FilterResponse.Butterworth;
        this.approximation = approximation2;
        this.inputMode = InputMode.SingleEnded;
        this.resonatorCount = 0;
        this.elementValues = null;
        this.inductorNominal = -1.0d;
        this.elementCurrent = null;
        this.inductorValue = -1.0d;
        AbstractMap propertySet = getPropertySet();
        propertySet.put("F", new Message(3, R.string.FltInCenterFreqM, "100", 1.0d, 10000.0d));
        propertySet.put("B", new Message(3, R.string.FltInPassM, "5", 0.002d, 2500.0d));
        propertySet.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001d, 3.0d));
        propertySet.put("O", new Message(5, R.string.FltInResonators, 5, new Integer[]{2, 3, 4, 5, 6, 7, 8, 9, 10}));
        propertySet.put("R", new Message(5, R.string.ImpMatchInType, approximation2, new FilterResponse[]{approximation2, FilterResponse.Chebyshev}));
        propertySet.put("Z", new Message(3, R.string.FltInRsrcRterm, "50", 1.0d, 1000000.0d));
        propertySet.put("I", new Message(5, R.string.ImpMatchInImplementation, this.inputMode, InputMode.values()));
    }

    @Override
    public final float[][] getPoints() {
        // Returns seven single-element arrays of 1.0, whatever state the filter is in.
        return new float[][]{{1.0f}, {1.0f}, {1.0f}, {1.0f}, {1.0f}, {1.0f}, {1.0f}};
    }

    @Override
    public final ArrayList listElements(boolean rebuild) {
        // Always returns an empty list; the capacitors and inductors are reported through
        // listProperties.
        return new ArrayList();
    }

    @Override
    public final ArrayList listChildren(boolean rebuild) {
        // The single-ended and balanced drawings grow with resonatorCount, so they reflect the
        // last loadProperties call.
        switch (this.inputMode) {
            case Balanced:
                return buildBalancedSchematic();
            case SingleEnded:
                return buildSingleEndedSchematic();
            default:
                return buildDefaultSchematic();
        }
    }

    /**
     * Draws a fixed two-resonator picture with source and termination resistors and grounded shunt
     * parts. It ignores resonatorCount and instance state.
     */
    static ArrayList buildDefaultSchematic() {
        ArrayList result = new ArrayList();
        result.add(new CompositeShape(50.0f, 75.0f, Shape.resistorVertical, "Rs", 20.0f, -20.0f, 20.0f, -20.0f));
        result.add(new CompositeShape(600.0f, 75.0f, Shape.resistorVertical, "Rt", 20.0f, -20.0f, 20.0f, -20.0f));
        result.add(new CompositeShape(250.0f, 125.0f, Shape.inductorVertical, "L1", 25.0f, -50.0f, 25.0f, -50.0f));
        result.add(new CompositeShape(450.0f, 125.0f, Shape.inductorVertical, "L2", 25.0f, -50.0f, 25.0f, -50.0f));
        result.add(new CompositeShape(150.0f, 150.0f, Shape.capacitorHorizontal, "C1", 0.0f, 30.0f, 0.0f, 30.0f));
        result.add(new CompositeShape(200.0f, 50.0f, Shape.capacitorVertical, "C2", -40.0f, 0.0f, -40.0f, 0.0f));
        result.add(new CompositeShape(350.0f, 150.0f, Shape.capacitorHorizontal, "C3", 0.0f, 30.0f, 0.0f, 30.0f));
        result.add(new CompositeShape(400.0f, 50.0f, Shape.capacitorVertical, "C4", -40.0f, 0.0f, -40.0f, 0.0f));
        result.add(new CompositeShape(550.0f, 150.0f, Shape.capacitorHorizontal, "C5", 0.0f, 30.0f, 0.0f, 30.0f));
        result.add(new CompositeShape(50.0f, 0.0f, Shape.ground));
        result.add(new CompositeShape(200.0f, 0.0f, Shape.ground));
        result.add(new CompositeShape(250.0f, 0.0f, Shape.ground));
        result.add(new CompositeShape(400.0f, 0.0f, Shape.ground));
        result.add(new CompositeShape(450.0f, 0.0f, Shape.ground));
        result.add(new CompositeShape(600.0f, 0.0f, Shape.ground));
        result.add(new Line(new float[]{50.0f, 50.0f, 125.0f}, new float[]{100.0f, 150.0f, 150.0f}));
        result.add(new Line(new float[]{600.0f, 600.0f}, new float[]{100.0f, 150.0f}));
        result.add(new Line(new float[]{200.0f, 200.0f, 325.0f}, new float[]{75.0f, 150.0f, 150.0f}));
        result.add(new Line(new float[]{400.0f, 400.0f, 525.0f}, new float[]{75.0f, 150.0f, 150.0f}));
        result.add(new Junction(200.0f, 150.0f));
        result.add(new Junction(250.0f, 150.0f));
        result.add(new Junction(400.0f, 150.0f));
        result.add(new Junction(450.0f, 150.0f));
        return result;
    }

    /**
     * Each stage places a series capacitor, then 75 units later a grounded shunt capacitor, with
     * the inductor 50 units beyond that. For n=2: C1 at 75, C2 at 150, L1 at 200, C3 at 250, C4 at
     * 325, L2 at 375, and the output capacitor C5 at 425.
     */
    private ArrayList buildSingleEndedSchematic() {
        ArrayList result = new ArrayList();
        result.add(new Line(new float[]{0.0f, 50.0f}, new float[]{150.0f, 150.0f}));
        float shapeX = 75.0f;
        int i = 1;
        while (i <= this.resonatorCount) {
            // Stage i is labelled series C(2i-1) and shunt C(2i), which are elementValues entries
            // 2i-2 and 2i-1.
            int capIndex = (i + i) - 1;
            result.add(new CompositeShape(shapeX, 150.0f, Shape.capacitorHorizontal, "C" + capIndex, 0.0f, 50.0f, 12.0f, 30.0f, 2));
            shapeX += 75.0f;
            float lx = shapeX + 50.0f;
            result.add(new CompositeShape(shapeX, 50.0f, Shape.capacitorVertical, "C" + (capIndex + 1), -50.0f, 0.0f, -10.0f, -45.0f, 1));
            result.add(new CompositeShape(lx, 125.0f, Shape.inductorVertical, "L" + i, 20.0f, -25.0f, 20.0f, -50.0f));
            result.add(new CompositeShape(shapeX, 0.0f, Shape.ground));
            result.add(new CompositeShape(lx, 0.0f, Shape.ground));
            result.add(new Line(new float[]{shapeX, shapeX}, new float[]{75.0f, 150.0f}));
            // This rail segment joins the series capacitor's output through the shunt capacitor
            // and inductor tops, ending 25 units past the inductor.
            result.add(new Line(new float[]{shapeX - 25.0f, 25.0f + lx}, new float[]{150.0f, 150.0f}));
            result.add(new Junction(shapeX, 150.0f));
            result.add(new Junction(lx, 150.0f));
            shapeX += 100.0f;
            i++;
        }
        // The loop leaves i at n+1, so the output capacitor is C(2n+1), the last elementValues
        // entry.
        int capIndex2 = (i + i) - 1;
        result.add(new CompositeShape(shapeX, 150.0f, Shape.capacitorHorizontal, "C" + capIndex2, 0.0f, 50.0f, 12.0f, 30.0f, 2));
        result.add(new Line(new float[]{shapeX + 50.0f, shapeX + 100.0f}, new float[]{150.0f, 150.0f}));
        return result;
    }

    /**
     * Same layout as the single-ended drawing, mirrored about y=0 with rails at +150 and -150.
     * Both rails carry the same series label, and the shunt capacitor and inductor sit between the
     * rails with vertical leads to each.
     */
    private ArrayList buildBalancedSchematic() {
        ArrayList result = new ArrayList();
        result.add(new Line(new float[]{0.0f, 50.0f}, new float[]{150.0f, 150.0f}));
        result.add(new Line(new float[]{0.0f, 50.0f}, new float[]{-150.0f, -150.0f}));
        float shapeX = 75.0f;
        int i = 1;
        while (i <= this.resonatorCount) {
            int capIndex = (i + i) - 1;
            result.add(new CompositeShape(shapeX, 150.0f, Shape.capacitorHorizontal, "C" + capIndex, 0.0f, 50.0f, 12.0f, 30.0f, 2));
            result.add(new CompositeShape(shapeX, -150.0f, Shape.capacitorHorizontal, "C" + capIndex, 0.0f, 50.0f, 12.0f, 30.0f, 2));
            shapeX += 75.0f;
            float lx = shapeX + 50.0f;
            result.add(new CompositeShape(shapeX, 25.0f, Shape.capacitorVertical, "C" + (capIndex + 1), -50.0f, 25.0f, -10.0f, 0.0f, 1));
            result.add(new CompositeShape(lx, 50.0f, Shape.inductorVertical, "L" + i, 20.0f, -50.0f, 20.0f, -75.0f));
            result.add(new Line(new float[]{shapeX, shapeX}, new float[]{50.0f, 150.0f}));
            result.add(new Line(new float[]{shapeX, shapeX}, new float[]{-25.0f, -150.0f}));
            result.add(new Line(new float[]{lx, lx}, new float[]{75.0f, 150.0f}));
            result.add(new Line(new float[]{lx, lx}, new float[]{-75.0f, -150.0f}));
            result.add(new Line(new float[]{shapeX - 25.0f, lx + 25.0f}, new float[]{150.0f, 150.0f}));
            result.add(new Line(new float[]{shapeX - 25.0f, lx + 25.0f}, new float[]{-150.0f, -150.0f}));
            result.add(new Junction(shapeX, -150.0f));
            result.add(new Junction(shapeX, 150.0f));
            result.add(new Junction(lx, -150.0f));
            result.add(new Junction(lx, 150.0f));
            shapeX += 100.0f;
            i++;
        }
        int capIndex2 = (i + i) - 1;
        result.add(new CompositeShape(shapeX, 150.0f, Shape.capacitorHorizontal, "C" + capIndex2, 0.0f, 50.0f, 12.0f, 30.0f, 2));
        result.add(new CompositeShape(shapeX, -150.0f, Shape.capacitorHorizontal, "C" + capIndex2, 0.0f, 50.0f, 12.0f, 30.0f, 2));
        result.add(new Line(new float[]{shapeX + 50.0f, shapeX + 100.0f}, new float[]{150.0f, 150.0f}));
        result.add(new Line(new float[]{shapeX + 50.0f, shapeX + 100.0f}, new float[]{-150.0f, -150.0f}));
        return result;
    }

    @Override
    public final Simulation.Sweep getCircuit() {
        // Node 1 is the reference (Ground is attached to it). The sweep source drives node 2, and
        // Rs feeds node 3. Stage i puts its series capacitor from node ly to ly+1 and hangs the
        // inductor and shunt capacitor from ly+1 to node 1. For n=2: C1 3→4, C2/L1 at 4, C3 4→5,
        // C4/L2 at 5, C5 5→6, and Rt plus the voltmeter at 6.
        double capScale;
        ArrayList elements = new ArrayList();
        elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        elements.add(Resistor.ofResistance(this.sourceResistance).setNode(0, 2).setNode(1, 3));
        // Balanced series capacitors are stored doubled, so halving them gives the single-ended
        // equivalent of the two rails' capacitors in series.
        switch (this.inputMode) {
            case Balanced:
                capScale = 0.5d;
                break;
            default:
                capScale = 1.0d;
                break;
        }
        int i = 0;
        int ly = 3;
        while (i < this.resonatorCount) {
            int capIndex = i + i;
            elements.add(Capacitor.create(this.elementCurrent[capIndex] * capScale).setNode(0, ly).setNode(1, ly + 1));
            elements.add(Inductor.ofInductance(this.inductorValue).setNode(0, 1).setNode(1, ly + 1));
            elements.add(Capacitor.create(this.elementCurrent[capIndex + 1]).setNode(0, 1).setNode(1, ly + 1));
            i++;
            ly++;
        }
        // After the loop i equals n, so this reads entry 2n, the output series capacitor.
        elements.add(Capacitor.create(capScale * this.elementCurrent[i + i]).setNode(0, ly).setNode(1, ly + 1));
        // The termination uses the same resistance as the source.
        elements.add(Resistor.ofResistance(this.sourceResistance).setNode(0, 1).setNode(1, ly + 1));
        elements.add(new Ground().setNode(0, 1));
        elements.add(new Voltmeter().setNode(0, 1).setNode(1, ly + 1));
        return Simulation.Sweep.createMagnitudeSweep(elements, this.centerFreq);
    }

    // Computes the resonator capacitances for the given inductance; returns true if the design cannot be realized.
    private boolean solveElements(double inductor) {
        double scale = this.sourceResistance;
        double fr = this.centerFreq;
        // Half the fractional bandwidth. With F=100 MHz and B=5 MHz, damping=0.025, ffl=0.975 and
        // ffh=1.025.
        double damping = this.bandwidth * 0.5d / fr;
        double ffl = 1.0d - damping;
        double ffh = 1.0d + damping;
        double ffd = ffl + ffh;
        // For the example, ffd=2.0 and the root is sqrt(1.001875)≈1.000937, so tconv≈0.999063.
        double tconv = ffd - Math.sqrt(((ffl * ffl) + (ffh * ffh)) - (ffl * ffh));
        // For the example, (1.024680-0.974695)·0.999063≈0.04994, close to the fractional bandwidth
        // B/F.
        double bandFactor = (tconv / ffl - tconv / ffh) * tconv;
        // Equals R/(ωL); with the nominal inductor from computeAll it is 1, and a larger inductor
        // makes it smaller.
        double omegaL = scale / (6.283185307179586d * fr * inductor);
        double denum = this.resonatorCount + this.resonatorCount;
        double prevInverseRs = 0.0d;
        double prevInverseHi = 0.0d;
        double prevInverseRp = 0.0d;
        switch (this.approximation) {
            case Chebyshev: {
                // Since (e^{2x}+1)/(e^{2x}-1) is coth x, eps is ln(coth(rippleDb/17.37))/(2n), and
                // beta is sinh(eps).
                double loge = Math.exp((this.rippleDb + this.rippleDb) / 17.37d);
                double eps = Math.log((loge + 1.0d) / (loge - 1.0d)) / denum;
                double beta = (Math.exp(eps) - Math.exp(-eps)) * 0.5d;
                double beta2 = beta * beta;
                int i = 0;
                while (i < this.resonatorCount) {
                    int idx = i + i;
                    double sinNi = Math.sin((((double) (idx + 1)) / denum) * Math.PI);
                    double sinNip1 = Math.sin((((double) (i + 1)) * Math.PI) / ((double) this.resonatorCount));
                    double denomCheby = beta2 + (sinNip1 * sinNip1);
                    // The first prototype value is 2·sin(π/2n)/beta. If bi reaches 1 the end
                    // coupling has no real solution, so the design is reported unrealizable.
                    if (i == 0) {
                        prevInverseRs = (sinNi + sinNi) / beta;
                        double bi = bandFactor * omegaL / prevInverseRs;
                        if (1.0d - bi <= 0.0d) {
                            return true;
                        }
                        this.elementValues[0] = Math.sqrt(bi / (1.0d - bi));
                    } else {
                        // Next prototype value, from the previous one, the previous sine term and
                        // the previous beta²+sin² term.
                        double inverseRp = (4.0d * prevInverseHi) * sinNi / (prevInverseRp * prevInverseRs);
                        // The coupling at even index idx is bandFactor·omegaL/sqrt(product of the
                        // two neighbouring prototype values).
                        this.elementValues[idx] = Math.sqrt((omegaL * omegaL) / (prevInverseRs * inverseRp)) * bandFactor;
                        prevInverseRs = inverseRp;
                    }
                    // Carried into the next iteration as the previous step's terms.
                    prevInverseRp = denomCheby;
                    prevInverseHi = sinNi;
                    i++;
                }
                break;
            }
            case Butterworth:
                for (int i = 0; i < this.resonatorCount; i++) {
                    int indexBW = i + i;
                    // Butterworth prototype value 2·sin((2i+1)π/2n); for n=5 and i=0 this is
                    // 2·sin(18°)≈0.618.
                    double inverseRs_hip1 = 2.0d * Math.sin((((double) (indexBW + 1)) / denum) * Math.PI);
                    if (i == 0) {
                        // With omegaL=1, bandFactor≈0.05 and 0.618, part≈0.0809, so
                        // elementValues[0]=sqrt(0.0809/0.9191)≈0.297.
                        double part = bandFactor * omegaL / inverseRs_hip1;
                        if (1.0d - part <= 0.0d) {
                            return true;
                        }
                        this.elementValues[0] = Math.sqrt(part / (1.0d - part));
                    } else {
                        this.elementValues[indexBW] = Math.sqrt((omegaL * omegaL) / (prevInverseRp * inverseRs_hip1)) * bandFactor;
                    }
                    prevInverseRp = inverseRs_hip1;
                }
                break;
            default:
                break;
        }
        double rs = this.elementValues[0];
        // Maps the end value through rs/(rs²+1); rs≈0.297 gives rp≈0.273, which is taken from the
        // first resonator instead of a coupling.
        double rp = rs / ((rs * rs) + 1.0d);
        // The extra index++ makes this step by two, filling the odd shunt entries after indices 0,
        // 2, 4 up to n. Each shunt value is omegaL minus its two neighbouring couplings, and a
        // non-positive result means the design cannot be built.
        for (int index = 0; index <= this.resonatorCount; index++) {
            int ihi = index + 1;
            if (index == 0) {
                this.elementValues[1] = (omegaL - rp) - this.elementValues[2];
            } else {
                this.elementValues[ihi] = (omegaL - this.elementValues[index]) - this.elementValues[ihi + 1];
            }
            if (this.elementValues[ihi] <= 0.0d) {
                return true;
            }
            index++;
        }
        // The second half of the network mirrors the first.
        int last = this.resonatorCount + this.resonatorCount;
        // For n=5, last=10: entries 10, 9, 8, 7, 6 copy entries 0, 1, 2, 3, 4.
        for (int index = last; index > this.resonatorCount; index--) {
            this.elementValues[index] = this.elementValues[last - index];
        }
        for (int i = 0; i < this.elementValues.length; i++) {
            double[] values = this.elementValues;
            // Converts normalized values to farads; 0.297 at 100 MHz and 50 Ω becomes
            // 0.297/(2π·1e8·50)≈9.45 pF.
            values[i] = values[i] / (6.283185307179586d * fr * scale);
        }
        switch (this.inputMode) {
            case Balanced:
                // Even indices are the series capacitors. Each rail gets 2C so that the pair in
                // series acts as C.
                for (int i = 0; i < this.elementValues.length; i += 2) {
                    double[] values = this.elementValues;
                    values[i] = values[i] * 2.0d;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        // Arrays are reallocated on every call to match the current resonatorCount. The nominal
        // inductance R/(2πf) is about 79.6 nH for 50 Ω at 100 MHz, and the values in use start as
        // exact copies.
        this.elementValues = new double[this.resonatorCount + this.resonatorCount + 1];
        this.elementCurrent = new double[this.elementValues.length];
        this.inductorNominal = this.sourceResistance / (6.283185307179586d * this.centerFreq);
        this.inductorValue = this.inductorNominal;
        solveElements(this.inductorNominal);
        System.arraycopy(this.elementValues, 0, this.elementCurrent, 0, this.elementValues.length);
    }

    @Override
    public final void setValue(String name, double val) throws CalcException {
        // Always throws; values change only through setSweep.
        throw new CalcException();
    }

    @Override
    public final Component findProperty(String name, boolean includeChildren) {
        // The "C" suffix is a 1-based number mapped to index number-1. Numbers past the end or
        // non-numeric suffixes yield null.
        if (name.startsWith("C")) {
            try {
                int index = Integer.parseInt(name.substring(1)) - 1;
                if (index < this.elementValues.length) {
                    return new Component(this, name, 4, this.elementValues[index], this.elementCurrent[index]);
                }
                return null;
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (name.startsWith("L")) {
            // Any name starting with L returns the shared inductance, since all resonators use one
            // value.
            return new Component(this, name, 7, this.inductorNominal, this.inductorValue);
        } else {
            return null;
        }
    }

    @Override
    public final void setSweep(String name, double realVal, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
        if (name.startsWith("C")) {
            try {
                int index = Integer.parseInt(name.substring(1)) - 1;
                if (index < this.elementValues.length) {
                    // The user value must stay within ±10% of the design. With 10 pF designed,
                    // 11.5 pF gives r=1.15 and an error citing the 11 pF limit.
                    double r = realVal / this.elementValues[index];
                    if (r > 1.1d) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatFarad(this.elementValues[index] * 1.1d)));
                    } else if (r < 0.9d) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatFarad(this.elementValues[index] * 0.9d)));
                    } else {
                        this.elementCurrent[index] = realVal;
                    }
                }
            } catch (NumberFormatException e) {
            }
        } else if (name.startsWith("L")) {
            // Keep the previous solution so it can be restored if the new inductance is not realizable.
            double[] previous = this.elementValues.clone();
            // On success the values in use are reset to the new exact solution, discarding earlier
            // rounding or user-set capacitors.
            if (solveElements(realVal)) {
                System.arraycopy(previous, 0, this.elementValues, 0, this.elementValues.length);
                throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
            }
            this.inductorNominal = realVal;
            this.inductorValue = realVal;
            System.arraycopy(this.elementValues, 0, this.elementCurrent, 0, this.elementValues.length);
        }
    }

    @Override
    public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        // Each capacitor is rounded from its designed value, not from its current value, and the
        // inductance is rounded from nominal with lSeries.
        for (int i = 0; i < this.elementCurrent.length; i++) {
            this.elementCurrent[i] = ESeries.roundToNearest(this.elementValues[i], cSeries);
        }
        this.inductorValue = ESeries.roundToNearest(this.inductorNominal, lSeries);
    }

    @Override
    public final ArrayList listProperties(boolean includeChildren) {
        // Lists 2n+1 capacitor entries followed by n inductor entries that all report the same
        // shared inductance.
        ArrayList result = new ArrayList();
        for (int i = 0; i < this.elementValues.length; i++) {
            result.add(new Component(this, "C" + Integer.toString(i + 1), 4, this.elementValues[i], this.elementCurrent[i]));
        }
        for (int i = 0; i < this.resonatorCount; i++) {
            result.add(new Component(this, "L" + Integer.toString(i + 1), 7, this.inductorNominal, this.inductorValue));
        }
        return result;
    }

    @Override
    public final void loadProperties(ParamMap properties) throws CalcException {
        this.centerFreq = properties.getDouble("F") * 1000000.0d;
        this.bandwidth = properties.getDouble("B") * 1000000.0d;
        // The center frequency must be at least four times the bandwidth. F=100 and B=30 give
        // 3.33, so this throws and cites 25 MHz. By then centerFreq and bandwidth are already
        // overwritten.
        if (4.0d > this.centerFreq / this.bandwidth) {
            throw new CalcException(TheApp.formatString(R.string.FltExPassbandTooHigh1, UnitFormatter.formatHertz(this.centerFreq / 4.0d)));
        }
        this.rippleDb = properties.getDouble("RdB");
        // The raw values are cast, so entries must hold the Integer, FilterResponse and InputMode
        // types the constructor put in.
        this.resonatorCount = ((Integer) properties.getRaw("O")).intValue();
        this.sourceResistance = properties.getDouble("Z");
        this.approximation = (FilterResponse) properties.getRaw("R");
        this.inputMode = (InputMode) properties.getRaw("I");
    }
}
