/*
 * Designs a multiple-feedback low-pass stage: it turns gain, corner frequency and Q, plus an
 * optional load and an optional fixed C2, into values for R1–R3, C1 and C2, each held both as an
 * ideal value and as a value rounded to a component series. loadProperties must run first, because
 * it sets the targets and the capOnly mode. computeAll or setSweep then fill the component fields,
 * and sweepAll re-rounds them. The analysis, listing, simulation and plotting methods read only
 * the rounded fields and the load.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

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
import model.Choice;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Multiple feedback (MFB) filter stage with an optional resistive load and
 * an optional given capacitor C2.
 */
public final class MfbFilter extends FilterStage implements Solver, Simulation {
    /**
     * Equals 2π. It turns a corner frequency in hertz into an angular frequency, and a time
     * constant back into hertz.
     */
    private static final double TWO_PI = 6.283185307179586;

    /**
     * The design targets from loadProperties. freqScale multiplies the angular corner frequency in
     * every design formula.
     */
    private double cornerFreq, qFactor, freqScale, gain;
    /**
     * A loadResistance that is not positive means there is no load, because every formula tests
     * loadResistance > 0.
     */
    private double loadResistance, r1Value, r2Value, r3Value;
    /**
     * Each *Value field is the ideal computed value and each *Alt field is the series-rounded
     * value. All analysis (getQ, computePeakQ, nominalGain, getCircuit) reads the Alt fields.
     */
    private double c1Value, c2Value, r1Alt, r2Alt, r3Alt, c1Alt, c2Alt;
    private boolean capOnly; // true when C2 is given

    /**
     * Components start at -1, a marker for not yet computed. The targets start at 0 until
     * loadProperties fills them.
     */
    public MfbFilter(Enum type, int order) {
        super(type, order);
        cornerFreq = qFactor = freqScale = gain = 0.0;
        loadResistance = r1Value = r2Value = r3Value = -1.0;
        c1Value = c2Value = r1Alt = r2Alt = r3Alt = c1Alt = c2Alt = -1.0;
        capOnly = false;
        AbstractMap<String, Message> map = getPropertySet();
        // Each property gets a default text and a lower and upper bound. Gain can be entered as a
        // ratio or in dB.
        map.put("Gain", new Message(3, R.string.FltInGain,
                "1", 1e-3, 1e3));
        map.put("GainDb",new Message(3,R.string.FltInGainDb,
                "0", -60.0, 60.0));
        map.put("Freq", new Message(3, R.string.FltInCornerFreq,
                "1000", 1.0, 1e9));
        map.put("Q", new Message(3, R.string.FltInQ,
                "0.7071", 0.5, 50.0));
        // C and Z have empty defaults, so both are optional; loadProperties reads a missing entry
        // as -1.
        map.put("C", new Message(3, R.string.DrvInCap,
                "", 1e-3, 1e7));
        map.put("Z", new Message(3, R.string.FltInLoad,
                "", 1.0, 1e6));
    }

    /**
     * Sweeps R3 downwards from a tenth of R2 to R2 / 200 and keeps the R3, C1
     * and C2 values with the smallest combined error of the -3 dB frequency
     * and the Q factor.  Does not raise exceptions.
     *
     * @param wn    the scaled angular frequency (radians/second) to match
     * @param rSeries    a resistance series
     * @param cSeries    a capacitance series
     * @return the smallest error found
     */
    private double sweepOptimum(double wn, double[] rSeries, double[] cSeries) {
        // The design equations are (R2 + R3 + R2·R3/RL)·C = 1/(Q·wn) and R2·R3·C1·C2 = 1/wn². rc
        // and rcc are those right-hand sides.
        double rc = 1.0 / (qFactor * wn);
        double rcc = 1.0 / (wn * wn);
        double minErr = Double.MAX_VALUE;
        // R2 stays fixed at its rounded value while R3 is stepped down through the series from
        // about R2/10. The loop ends once R3 reaches R2/200. For example, R2 = 10 kΩ scans roughly
        // 1 kΩ down to 50 Ω.
        double r2Target = r2Alt, r3Target = r2Alt / 200.0;
        ESeries.ValueIterator r = ESeries.ceilingIterator(r2Alt / 10, rSeries);
        double rr;
        do {
            rr = r.previous();
            // compute the ideal resistances and capacitances
            double r23 = rr + r2Target;
            if (loadResistance > 0.0) {
                r23 +=  (r2Target * rr) / loadResistance;
            }
            // The capacitor that multiplies the sum comes straight from the Q equation. The other
            // one then follows from the product equation.
            double c2 = rc / r23;
            double c1 = rcc / (r2Target * rr * c2);
            // round these values to the E series
            double c2Series = ESeries.roundToNearest(c2, cSeries);
            double c1Series = ESeries.roundToNearest(c1, cSeries);
            // 1 / wn of the rounded circuit
            double cs = Math.sqrt(r2Target * rr * c1Series * c2Series);
            double qs = cs / (r23 * c2Series);
            // compute the actual -3 dB frequency
            double pf = 1.0 / (cs * TWO_PI) * q3dBFactor(qs);
            // check if this is the to date minimum error
            double err = Math.abs(pf / cornerFreq - 1.0) + Math.abs(qs / qFactor - 1.0);
            // With <=, a tie goes to the later, smaller R3. Every new best overwrites the shared
            // fields, so after the call they hold the winning step.
            if (err <= minErr) {
                minErr = err;
                c1Value = c2;
                c2Value = c1;
                c1Alt = c2Series;
                c2Alt = c1Series;
                r3Value = rr;
                r3Alt = rr;
            }
        } while (rr > r3Target);
        return minErr;
    }

    /**
     * Returns newly created shapes for the schematic diagram.
     *
     * @return this filter's schematic shapes
     */
    public static ArrayList buildComponents() {
        // The two-letter and one-letter names, such as U1, R1 and RL, match the reference
        // designators handled by findProperty and listProperties.
        ArrayList list = new ArrayList();
        list.add(new CompositeShape(200, 125,
                Shape.opAmp, "U1", 50, -100, 50, -120));
        list.add(new CompositeShape(75, 150,
                Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        list.add(new CompositeShape(375, 150,
                Shape.resistorHorizontal, "R2", -20, 20, 20, 20));
        list.add(new CompositeShape(375, 75,
                Shape.resistorHorizontal, "R3", 0, 40, 0, 20));
        list.add(new CompositeShape(500, 75,
                Shape.resistorVertical, "RL", 20, -20, 20, -40));
        list.add(new CompositeShape(350, 125,
                Shape.capacitorVertical, "C1", -60, 0, -30, -20, 1));
        list.add(new CompositeShape(450, 50,
                Shape.capacitorVertical, "C2", -60, -20, -50, -40, 2));
        list.add(new CompositeShape(150, 0,
                Shape.ground));
        list.add(new CompositeShape(450, 0,
                Shape.ground));
        list.add(new CompositeShape(500, 0,
                Shape.ground));
        // add the wires
        list.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        list.add(new Line(new float[]{150, 150, 350}, new float[]{100, 150, 150}));
        list.add(new Line(new float[]{150, 150}, new float[]{50, 0}));
        list.add(new Line(new float[]{450, 450, 500, 500}, new float[]{75, 150, 150, 100}));
        // draw the connectors
        list.add(new Junction(150, 150));
        list.add(new Junction(350, 75));
        list.add(new Junction(350, 150));
        list.add(new Junction(450, 75));
        list.add(new Junction(450, 150));
        // draw the variables
        list.add(new TextLabel("G", 100, -75));
        list.add(new TextLabel("F", 100, -100));
        list.add(new TextLabel("Q", 100, -125));
        list.add(new TextLabel("F3", 100, -150));
        return list;
    }

    /**
     * Computes the minimum GBW of the op-amp from the rounded values.
     *
     * @return the computed gain-bandwidth product
     */
    private double getGainBandwidth() {
        // The op-amp requirement is derived from the rounded gain, the natural frequency and Q, so
        // it follows any later change to the Alt fields.
        return percentOf(nominalGain(), computePeakQ(), getQ());
    }

    /**
     * Computes the effective Q factor from the rounded values.
     *
     * @return the computed quality factor
     */
    private double getQ() {
        // Q equals sqrt(R2·R3·C1·C2) divided by the first-order coefficient. With the ideal values
        // this becomes (1/wn)/(1/(Q·wn)) = Q.
        return Math.sqrt(getRcProduct()) / getDenominator();
    }

    /**
     * Computes the first-order coefficient of the transfer function's
     * denominator from the rounded resistor and capacitor values.
     *
     * @return the computed coefficient
     */
    private double getDenominator() {
        // This is the same resistor sum used in the design, but built from the rounded R2 and R3,
        // with the load term added only when a load is present.
        double sum = r2Alt + r3Alt;
        if (loadResistance > 0) { // load in parallel
            sum += (r2Alt * r3Alt) / loadResistance;
        }
        return sum * c1Alt;
    }

    /**
     * Computes the product of R2, R3, C1 and C2.
     *
     * @return the computed product
     */
    private double getRcProduct() {
        return r2Alt * r3Alt * c1Alt * c2Alt;
    }

    /**
     * Designs the filter around the given capacitor C2, optionally with a
     * resistive load.
     *
     * @param rSeries the E-series for resistor calculations, or {@code null} for continuous values
     * @param cSeries the E-series for capacitor calculations, or {@code null} for continuous values
     * @param lSeries a further series passed on to {@link #sweepAll}
     */
    private void designWithLoad(double[] rSeries, double[] cSeries, double[] lSeries) {
        // m1 and m2 are the first-order and second-order targets, 1/(Q·wn) and 1/wn², the same
        // quantities that setSweep uses.
        double wn = cornerFreq * TWO_PI * freqScale;
        double m1 = 1.0 / (qFactor * wn);
        double m2 = 1.0 / (wn * wn);
        // The design starts from R1 = 1 kΩ and R2 = gain·R1. R2 is raised only if that value
        // cannot work with the fixed C2.
        r1Value = 1e3;
        r2Value = gain * r1Value;
        if (loadResistance > 0) {
            // R3 = R2/(m1·R2·C2/m2 − 1) is positive only when R2 exceeds a minimum, which is
            // m2/(m1·C2) without a load and RL·m2/(RL·C2·m1 − m2) with one. The check in
            // loadProperties keeps that denominator positive.
            if (loadResistance * r2Value * c2Value * m1 < (r2Value + loadResistance) * m2) {
                // R2 too small for C2, use twice the minimum
                r2Value = (loadResistance * m2) /
                        (loadResistance * c2Value * m1 - m2);
                // Doubling the minimum makes m1·R2·C2/m2 equal 2 in the unloaded case. The formula
                // below then gives R3 = R2/(2 − 1) = R2. R1 follows so that R2/R1 keeps the gain.
                r2Value += r2Value; // double the value
                r1Value = r2Value / gain;
            }
        } else if (r2Value * m1 * c2Value < m2) {
            // R2 too small for C2, use twice the minimum
            r2Value = m2 / (c2Value * m1);
            r2Value += r2Value; // double the value
            r1Value = r2Value / gain;
        }
        if (rSeries == null || cSeries == null) { // continuous values
            if (loadResistance > 0) {
                // This solves m1 = C1·(R2 + R3 + R2·R3/RL) and R2·R3·C1·C2 = m2 for R3 with C2
                // fixed, and then takes C1 from the Q equation.
                r3Value = loadResistance / (m1 * c2Value * loadResistance / m2 -
                        loadResistance / r2Value - 1.0);
                c1Value = m1 / (r2Value + r3Value + r2Value * r3Value / loadResistance);
            } else {
                r3Value = r2Value / (m1 * r2Value * c2Value / m2 - 1.0);
                c1Value = m1 / (r2Value + r3Value);
            }
            // In continuous mode only the rounding of the ideal values is left, and sweepAll does
            // it.
            sweepAll(rSeries, cSeries, lSeries); // update alternate values
            return;
        }
        double minE = Double.MAX_VALUE;
        // Each candidate pair comes from closestRatios for the target gain. R3 is solved from the
        // pair's xMax value, and R3 and C1 are then rounded.
        ArrayList<Quad> r12List = CircuitElement.closestRatios(gain,
                r1Value, rSeries);
        for (Quad ri: r12List) { // R1, R2 pairs close to the gain
            double r2 = ri.xMax, r3, r3s, r23, c1;
            if (loadResistance > 0) {
                r3 = loadResistance / (c2Value * m1 * loadResistance / m2 -
                        loadResistance / r2 - 1.0);
                r3s = ESeries.roundToNearest(r3, rSeries);
                double r23p = r2 * r3s;
                c1 = m1 / (r2 + r3s + r23p / loadResistance);
                // Here r23 includes the load term, so the Q below is computed for the loaded
                // circuit.
                r23 = r2 + (r3s + r23p / loadResistance);
            } else {
                r3 = r2 / (m1 * r2 * c2Value / m2 - 1.0);
                r3s = ESeries.roundToNearest(r3, rSeries); // round value to a resistor
                r23 = r2 + r3s;
                c1 = m1 / r23;
            }
            double c1s = ESeries.roundToNearest(c1, cSeries); // round value to a capacitor
            double rc = Math.sqrt(r2 * r3s * c2Value * c1s);
            // Q of the rounded circuit is sqrt(R2·R3·C1·C2) / (sum·C1), the same expression that
            // getQ uses.
            double ga = rc / (r23 * c1s); // resulting Q factor
            double fh = 1.0 / (rc * TWO_PI); // computed corner frequency
            double pf = fh * q3dBFactor(ga); // -3 dB frequency
            // compute the error
            double df = Math.abs(pf / cornerFreq - 1.0) + Math.abs(ga / qFactor - 1.0);
            // With <=, a tie is won by the later pair. Only the rounded candidates are stored as
            // Alt values; R3 and C1 also keep their unrounded solutions.
            if (df <= minE) {
                r1Value = ri.yMin;
                r1Alt = r1Value;
                r2Value = ri.xMin;
                r2Alt = r2;
                r3Value = r3;
                r3Alt = r3s;
                c1Value = c1;
                c1Alt = c1s;
                minE = df;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void simulate(int actionId, String[] values, double[] rSeries,
                               double[] cSeries, double[] lSeries) throws CalcException {
        // The gain action takes R1 and R2 from the two entered texts and then re-optimises R3 and
        // both capacitors around the new R2. A parse failure is reported as a CalcException.
        if (actionId == R.string.TuneLblGain) {
            try {
                r1Alt = r1Value = UnitFormatter.parseValue(values[0]);
                r2Alt = r2Value = UnitFormatter.parseValue(values[1]);
                // sweep R3 and update the capacitors
                sweepOptimum(cornerFreq * TWO_PI * freqScale, rSeries, cSeries);
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        } else if (actionId == R.string.TuneLblQF) {
            try {
                // The Q/frequency action sets R3 to the entered value through setSweep, which
                // recomputes C1 and C2, or R2 and C1 when C2 is fixed.
                setSweep("R3", UnitFormatter.parseValue(values[0]), rSeries, cSeries, lSeries);
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }

    /**
     * Lists the elements of the filter's circuit for simulation.
     *
     * @return the simulation circuit
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList list = new ArrayList<>(); // 10 components
        // Node 1 is the ground reference (see Ground and the voltmeter) and node 5 is the measured
        // output. The source drives node 2 through R1 into the summing node 3.
        list.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2)); // input source
        list.add(Resistor2.create(r1Alt).setNode(0, 2).setNode(1, 3));
        list.add(Resistor2.create(r2Alt).setNode(0, 3).setNode(1, 5));
        list.add(Resistor2.create(r3Alt).setNode(0, 4).setNode(1, 5));
        list.add(Resistor.ofResistance(loadResistance).setNode(0, 1).setNode(1, 5));
        list.add(Capacitor.create(c1Alt).setNode(0, 3).setNode(1, 4));
        list.add(Capacitor.create(c2Alt).setNode(0, 1).setNode(1, 5));
        // The op-amp model gets the gain-bandwidth that the rounded design needs, so the simulated
        // response includes its limit.
        list.add(new OpAmp(getGainBandwidth()).setNode(2, 4).setNode(1, 1).setNode(0, 3));
        list.add(new Ground().setNode(0, 1));
        list.add(new Voltmeter().setNode(0, 1).setNode(1, 5)); // output voltmeter
        // The sweep is built around getNominalValue, which is not shown here. The element list is
        // passed in the order built above.
        return Simulation.Sweep.createGainSweep(list, getNominalValue());
    }

    /**
     * Returns the rounded R1 value once for each of the given frequencies.
     *
     * @param f  the frequencies (Hz)
     *
     * @return an array filled with R1
     */
    @Override
    public final double[] getPhases(double[] f) {
        // Every entry gets the same rounded R1 value, whatever the frequencies are.
        double pha = r1Alt;
        double[] phs = new double[f.length];
        for (int i = 0; i < f.length; i++) {
            phs[i] = pha;
        }
        return phs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Component findProperty(String refdes, boolean deep) {
        // The second numeric argument of Component differs between resistors, capacitors and the
        // op-amp. The op-amp entry has a text label instead of values.
        switch (refdes) {
            case "R1": {
                return new Component(this, refdes, 1,
                        r1Value, r1Alt);
            }
            case "R2": {
                return new Component(this, refdes, 1,
                        r2Value, r2Alt);
            }
            case "R3": {
                return new Component(this, refdes, 1,
                        r3Value, r3Alt);
            }
            // RL is reported only for a deep query. Otherwise it falls through to null, the same
            // result as an unknown designator.
            case "RL":
                if (deep) {
                    return new Component(this, refdes, 1,
                            loadResistance, loadResistance);
                }
                break;
            case "U1": {
                return new Component(this, refdes, 47, TheApp.loadString(R.string.LblOA)).addDetail(
                        TheApp.loadString(R.string.ICMinGBW),
                        UnitFormatter.formatHertz(getGainBandwidth()));
            }
            case "C1": {
                return new Component(this, refdes, 4,
                        c1Value, c1Alt);
            }
            case "C2": {
                return new Component(this, refdes, 4,
                        c2Value, c2Alt);
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ArrayList listProperties(boolean deep) {
        ArrayList list = new ArrayList();
        list.add(new Component(this, "C1", 4,
                c1Value, c1Alt));
        list.add(new Component(this, "C2", 4,
                c2Value, c2Alt));
        list.add(new Component(this, "R1", 1,
                r1Value, r1Alt));
        list.add(new Component(this, "R2", 1,
                r2Value, r2Alt));
        list.add(new Component(this, "R3", 1,
                r3Value, r3Alt));
        list.add(new Component(this, "RL", 1,
                loadResistance, loadResistance));
        // The gain, natural frequency and Q are computed once and reused for the op-amp detail and
        // for the four schematic text labels.
        double g = nominalGain();
        double fc = computePeakQ();
        double q = getQ();
        String txt = TheApp.loadString(R.string.LblOA);
        list.add(new Component(this, "U1", 47, txt).addDetail(
                TheApp.loadString(R.string.ICMinGBW),
                UnitFormatter.formatHertz(percentOf(g, fc, q))));
        txt = gainLabel(g);
        // The designators G, F, Q and F3 match the TextLabel placeholders in buildComponents.
        list.add(new Component(this, "G", -49, txt));
        txt = cutoffFreqLabel(fc);
        list.add(new Component(this, "F", -49, txt));
        txt = qLabel(q);
        list.add(new Component(this, "Q", -49, txt));
        txt = highFreq3dBLabel(fc, q);
        list.add(new Component(this, "F3", -49, txt));
        return list;
    }

    /**
     * Returns the point groups of this filter.
     *
     * @return an array of point groups
     */
    @Override
    public final float[][] getPoints() {
        return new float[][]{{1, 1}, {1},
                {1}, {1, 1}};
    }

    /**
     * Returns a list of schematic element property descriptions.
     *
     * @return the list of element property descriptions
     */
    @Override
    public final ArrayList listElements(boolean units) {
        ArrayList list = new ArrayList();
        // The gain is shown both as a ratio and in dB through voltageToDb. For a gain of 10,
        // voltageToDb gives 20 dB.
        double g = nominalGain();
        String s = UnitFormatter.formatScientific(g);
        String t = UnitFormatter.formatDb(
                UnitFormatter.voltageToDb(g));
        list.add(new StringPair(TheApp.loadString(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2, s, t)));
        double fc = computePeakQ();
        s = UnitFormatter.formatHertz(fc);
        list.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), s));
        double q = getQ();
        // The -3 dB frequency is the natural frequency scaled by q3dBFactor for the rounded Q.
        s = UnitFormatter.formatHertz(fc * q3dBFactor(q));
        list.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), s));
        s = UnitFormatter.formatScientific(q);
        list.add(new StringPair(TheApp.loadString(R.string.FltQ), s));
        // Overshoot is listed for any Q above 0.5. The beta, peak gain and peak frequency rows
        // need Q above INV_SQRT2.
        if (q > 0.5) { // all Q > 0.5 are underdamped
            // add the damping related quantities
            if (q > INV_SQRT2) {
                double beta = dampedFreqScale(q);
                s = UnitFormatter.formatScientific(beta);
                t = UnitFormatter.formatDb(
                        UnitFormatter.voltageToDb(beta));
                list.add(new StringPair(TheApp.loadString(R.string.FltBeta),
                        TheApp.formatString(R.string.SchVal2, s, t)
                ));
                // g is reused as scratch space here: first for the peak gain, then for the peak
                // frequency, then for the overshoot percentage.
                g *= beta;
                s = UnitFormatter.formatScientific(g);
                t = UnitFormatter.formatDb(
                        UnitFormatter.voltageToDb(g));
                list.add(new StringPair(TheApp.loadString(R.string.FltGainBeta),
                        TheApp.formatString(R.string.SchGain2, s, t)));
                g = resonantFreqRatio(q) * fc;
                s = UnitFormatter.formatHertz(g);
                list.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq), s));
            }
            g = percentOvershoot(q);
            s = UnitFormatter.formatPercentPlain(g);
            list.add(new StringPair(TheApp.loadString(R.string.FltOvershoot), s));
        }
        // The gain-bandwidth row calls nominalGain again because g no longer holds the gain.
        g = percentOf(nominalGain(), computePeakQ(), getQ());
        s = UnitFormatter.formatHertz(g);
        list.add(new StringPair(TheApp.loadString(R.string.FltGBW), s));
        return list;
    }

    /**
     * Returns the pass-band gain magnitude, R2 / R1.
     *
     * @return the gain
     */
    @Override
    final double nominalGain() {
        // The magnitude uses the rounded resistors. The inverting sign is applied by the response
        // methods.
        return r2Alt / r1Alt;
    }

    /**
     * Returns the graphical component representation of the MFB circuit.
     *
     * @return the list of graphical components
     */
    @Override
    public final ArrayList listChildren(boolean schem) {
        return buildComponents();
    }

    /**
     * Computes all component values.  With a given C2 the design is left to
     * {@link #designWithLoad}.  Otherwise C1 gets a default value for the
     * corner frequency, or, when component series are given, R1 / R2 pairs
     * close to the gain are tried and R3 is swept for each of them.
     */
    @Override
    public final void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        // With a fixed C2 the design has to be built around that capacitor, so the free-capacitor
        // search below does not apply.
        if (capOnly) {
            designWithLoad(rSeries, cSeries, lSeries);
            return;
        }
        double wn = cornerFreq * TWO_PI * freqScale;
        if (rSeries == null || cSeries == null) { // continuous values
            double m1 = 1.0 / (qFactor * wn);
            double m2 = 1.0 / (wn * wn);
            // Without series, C1 gets a default value for the corner frequency, and the resistors
            // are chosen so that R2 = 10·R3.
            c1Value = CircuitElement.defaultStep(cornerFreq);
            if (loadResistance > 0) {
                // R3 is the positive root of 10·R3² + 11·RL·R3 − RL·m1/C1 = 0, which keeps R2 =
                // 10·R3 when the load term is included. ka = C1·wn makes root/ka equal
                // sqrt(121·RL² + 40·RL·m1/C1).
                double ka = c1Value * wn;
                double root = Math.sqrt((121.0 * ka * loadResistance + 40.0 * m1 * wn)
                        * loadResistance * ka);
                r3Value = (root - 11.0 * ka * loadResistance) / (ka * 20.0);
                r2Value = (m1 - r3Value * c1Value) * loadResistance /
                        ((loadResistance + r3Value) * c1Value);
            } else {
                // R3 is a tenth of R2, so an eleventh of the total
                r2Value = m1 / c1Value - (r3Value = m1 / (11 * c1Value));
            }
            r1Value = r2Value / gain;
            // C2 comes from the product equation. In the example above, C2 =
            // 2.533e-8/(20462·2046·1e-8), which is about 60.5 nF.
            c2Value = m2 / (r2Value * r3Value * c1Value);
            sweepAll(rSeries, cSeries, lSeries);
            return;
        }
        // component series are given, try every suitable R1 / R2 pair
        double minE = Double.MAX_VALUE;
        // best values found so far
        double c1o = 0, c2o = 0, c1a = 0, c2a = 0;
        double r1o = 0, r2o = 0, r3o = 0, r1a = 0, r2a = 0, r3a = 0;
        // The candidate R1/R2 pairs come from closestRatios around 1 kΩ. For each pair,
        // sweepOptimum searches R3 and the capacitors.
        ArrayList<Quad> r12List = CircuitElement.closestRatios(gain,
                1000.0, rSeries);
        for (Quad ri: r12List) {
            r1Value = r1Alt = ri.yMin;
            r2Value = ri.xMin;
            r2Alt = ri.xMax;
            double me = sweepOptimum(wn, rSeries, cSeries);
            // A strict < keeps the earlier pair when two pairs tie on error.
            if (me < minE) {
                minE = me;
                c1o = c1Value;
                c2o = c2Value;
                c1a = c1Alt;
                c2a = c2Alt;
                r1o = r1Value;
                r1a = r1Alt;
                r2o = r2Value;
                r2a = r2Alt;
                r3o = r3Value;
                r3a = r3Alt;
            }
        }
        // If closestRatios returns no pair, these locals are still 0, and every component field
        // ends up 0.
        c1Value = c1o;
        c2Value = c2o;
        c1Alt = c1a;
        c2Alt = c2a;
        r1Value = r1o;
        r1Alt = r1a;
        r2Value = r2o;
        r2Alt = r2a;
        r3Value = r3o;
        r3Alt = r3a;
    }

    /**
     * Sets a new value for a property.
     *
     * @param refdes   the reference designator of the property
     * @param value    the new value.
     * @throws CalcException  if the value is not allowed
     */
    @Override
    public final void setValue(String refdes, double value)
            throws CalcException {
        // The positivity check runs before the switch, so it also rejects a non-positive value for
        // an unknown designator. RL alone may be negative, which turns the load off.
        if (!refdes.equals("RL") && value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, refdes));
        }
        switch (refdes) {
            case "R1":
                // A directly entered value is stored as both ideal and rounded, and no other
                // component is changed.
                r1Value = r1Alt = value;
                break;
            case "R2":
                r2Value = r2Alt = value;
                break;
            case "R3":
                r3Value = r3Alt = value;
                break;
            case "RL":
                // Zero is rejected for RL because positive means a load and negative means no
                // load; zero would be neither.
                if (value == 0.0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
                            refdes, UnitFormatter.formatResistance(value)));
                }
                loadResistance = value;
                break;
            case "C1":
                c1Value = c1Alt = value;
                break;
            case "C2":
                c2Value = c2Alt = value;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the natural frequency 1 / (2&pi; sqrt(R2 R3 C1 C2)).
     *
     * @return the natural frequency
     */
    @Override
    final double computePeakQ() {
        return 1.0 / (Math.sqrt(getRcProduct()) * TWO_PI);
    }

    /**
     * Sets the value of a property and adjusts the other values to meet the
     * design requirements.
     *
     * @param refdes   the reference designator
     * @param value    the new value
     * @param rSeries    resistance series for rounding values
     * @param cSeries    capacitance series for rounding values
     * @param lSeries    not used
     *
     * @throws CalcException  if the property cannot be set to the given value
     */
    @Override
    public final void setSweep(String refdes, double value, double[] rSeries,
                               double[] cSeries, double[] lSeries) throws CalcException {
        // Every designator, including unknown ones, must get a positive value. m1 and m2 are the
        // same targets that the design methods use.
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, refdes));
        }
        double wn = cornerFreq * TWO_PI * freqScale;
        double m1 = 1.0 / (qFactor * wn);
        double m2 = 1.0 / (wn * wn);
        switch (refdes) {
            case "R1":
                // With C2 fixed, R1 sets R2 through the gain. R2 is rounded, then R3 and C1 are
                // solved from it, as in designWithLoad.
                if (capOnly) {
                    double r2 = gain * value;
                    double r2s = ESeries.roundToNearest(r2, rSeries);
                    if (loadResistance > 0) {
                        // The rounded R2 must exceed the minimum for the fixed C2. The message
                        // reports that minimum, RL·m2/(C2·RL·m1 − m2).
                        if (loadResistance * r2s * m1 * c2Value <= (loadResistance + r2s) * m2) {
                            throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                    UnitFormatter.formatResistance(loadResistance * m2 /
                                            (c2Value * loadResistance * m1 - m2))));
                        }
                        r2Alt = r2s;
                        r3Value = loadResistance / (
                                c2Value * m1 * loadResistance / m2 - loadResistance / r2s - 1.0);
                        r3Alt = ESeries.roundToNearest(r3Value, rSeries);
                        c1Value = m1 / (r2Alt + r3Alt + (r2Alt * r3Alt) / loadResistance);
                    } else { // filter has no load resistance
                        if (m1 * r2s * c2Value <= m2) {
                            throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                    UnitFormatter.formatResistance(m2 / (m1 * c2Value))));
                        }
                        r2Alt = r2s;
                        r3Value = r2s / (
                                m1 * r2s * c2Value / m2 - 1.0);
                        r3Alt = ESeries.roundToNearest(r3Value, rSeries);
                        c1Value = m1 / (r2Alt + r3Alt);
                    }
                    r1Value = value;
                    r1Alt = value;
                    // r2Value keeps the unrounded gain·R1, while r2Alt holds the rounded R2 that
                    // R3 and C1 were actually solved from.
                    r2Value = r2;
                    c1Alt = ESeries.roundToNearest(c1Value, cSeries);
                    return;
                }
                r1Value = value;
                r1Alt = value;
                r2Value = value * gain;
                r2Alt = ESeries.roundToNearest(r2Value, rSeries);
                // R3 starts at R2/10, the same split that computeAll uses. C1 and C2 then follow
                // from the two design equations.
                r3Value = r2Alt / 10.0; // start with R3 at a tenth of R2
                r3Alt = ESeries.roundToNearest(r3Value, rSeries);
                if (loadResistance > 0) {
                    c1Value = m1 / (r2Alt + r3Alt + (r2Alt * r3Alt) / loadResistance);
                } else { // filter has no load resistance
                    c1Value = m1 / (r2Alt + r3Alt);
                }
                c1Alt = ESeries.roundToNearest(c1Value, cSeries);
                c2Value = m2 / (r2Alt * r3Alt * c1Alt);
                c2Alt = ESeries.roundToNearest(c2Value, cSeries);
                // Without series the starting values are the result. With series, sweepOptimum
                // replaces R3 and both capacitors with the best series combination for this R2.
                if (rSeries == null || cSeries == null) {
                    return;
                }
                sweepOptimum(wn, rSeries, cSeries);
                return;
            case "R2":
                if (capOnly) {
                    if (loadResistance > 0) {
                        if (loadResistance * value * m1 * c2Value <=
                                (loadResistance + value) * m2) {
                            throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                    UnitFormatter.formatResistance(loadResistance * m2 /
                                            (c2Value * loadResistance * m1 - m2))));
                        }
                        r3Value = loadResistance / (
                                c2Value * m1 * loadResistance / m2 - loadResistance / value - 1.0);
                        r3Alt = ESeries.roundToNearest(r3Value, rSeries);
                        c1Value = m1 / (value + r3Alt + (r3Alt * value) / loadResistance);
                    } else { // filter has no load resistance
                        // In the no-load case R2 must satisfy m1·R2·C2 > m2, so that the R3
                        // formula stays positive. Here ke = m1·R2.
                        double ke = m1 * value;
                        if (ke * c2Value <= m2) {
                            throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                    UnitFormatter.formatResistance(m2 / (m1 * c2Value))));
                        }
                        r3Value = value / (
                                ke * c2Value / m2 - 1.0);
                        r3Alt = ESeries.roundToNearest(r3Value, rSeries);
                        c1Value = m1 / (r3Alt + value);
                    }
                    r2Value = value;
                    r2Alt = value;
                    r1Value = value / gain;
                    // Only R1 is rounded here. The entered R2 is kept as it is, both as the ideal
                    // and as the rounded value.
                    r1Alt = ESeries.roundToNearest(r1Value, rSeries);
                    c1Alt = ESeries.roundToNearest(c1Value, cSeries);
                    return;
                }
                r2Value = value;
                r2Alt = value;
                r1Value = value / gain;
                r1Alt = ESeries.roundToNearest(r1Value, rSeries);
                r3Value = r2Alt / 10.0; // start with R3 at a tenth of R2
                r3Alt = ESeries.roundToNearest(r3Value, rSeries);
                if (loadResistance > 0) {
                    c1Value = m1 / (r2Alt + r3Alt + (r2Alt * r3Alt) / loadResistance);
                } else { // filter has no load resistance
                    c1Value = m1 / (r2Alt + r3Alt);
                }
                c1Alt = ESeries.roundToNearest(c1Value, cSeries);
                c2Value = m2 / (r2Alt * r3Alt * c1Alt);
                c2Alt = ESeries.roundToNearest(c2Value, cSeries);
                if (rSeries == null || cSeries == null) {
                    return;
                }
                sweepOptimum(wn, rSeries, cSeries);
                return;
            case "R3":
                if (capOnly) {
                    if (loadResistance > 0) {
                        // With C2 fixed and R3 given, ke must be positive. C1 and R2 then follow
                        // from the two design equations. The message reports the smallest R3 that
                        // works.
                        double ke = c2Value * value * loadResistance * m1 -
                                (loadResistance + value) * m2;
                        if (ke <= 0) {
                            throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                    UnitFormatter.formatResistance(loadResistance * m2 /
                                            (loadResistance * c2Value * m1 - m2))));
                        }
                        // Without a load, C1 = ke/(R3²·C2) and R2 = R3·m2/ke solve R3·(m1 − R3·C1)
                        // = R2·R3·C1 and R2·R3·C1·C2 = m2.
                        c1Value = ke / (value * value * loadResistance * c2Value);
                        r2Value = value * loadResistance * m2 / ke;
                    } else { // filter has no load resistance
                        double ke = c2Value * value * m1 - m2;
                        if (ke <= 0) {
                            throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                    UnitFormatter.formatResistance(m2 / (c2Value * m1))));
                        }
                        c1Value = ke / (value * value * c2Value);
                        r2Value = value * m2 / ke;
                    }
                    r3Value = value;
                    r3Alt = value;
                    r2Alt = ESeries.roundToNearest(r2Value, rSeries);
                    r1Value = r2Alt / gain;
                    r1Alt = ESeries.roundToNearest(r1Value, rSeries);
                    c1Alt = ESeries.roundToNearest(c1Value, cSeries);
                    return;
                }
                r3Value = value;
                r3Alt = value;
                // The sweep-free path keeps the rounded R2. C1 is solved for the new R3, and C2 is
                // solved from the rounded C1.
                if (loadResistance > 0) {
                    c1Value = m1 / (r2Alt + value + (r2Alt * value) / loadResistance);
                } else { // filter has no load resistance
                    c1Value = m1 / (r2Alt + value);
                }
                c1Alt = ESeries.roundToNearest(c1Value, cSeries);
                c2Value = m2 / (r2Alt * r3Alt * c1Alt);
                c2Alt = ESeries.roundToNearest(c2Value, cSeries);
                return;
            case "C1":
                if (capOnly) {
                    // R2 and R3 are the roots of a quadratic
                    if (loadResistance > 0) {
                        // With C2 fixed and C1 given, R2 and R3 are the two roots of a quadratic.
                        // The discriminant ke must be positive, and the smaller root must stay
                        // positive.
                        double ke = m2 * m2 + loadResistance * c2Value * (loadResistance * c2Value * m1 * m1
                                - m2 * 2.0 * (m1 + loadResistance * 2.0 * value));
                        if (ke <= 0 || c2Value * loadResistance * m1 - m2 <= Math.sqrt(ke)) {
                            throw new CalcException(TheApp.formatString(R.string.SchExValTooBig2,
                                    refdes, UnitFormatter.formatFarad(value)));
                        }
                        double root = Math.sqrt(ke);
                        // R2 gets the larger root and R3 the smaller one.
                        double div = 2.0 * loadResistance * value * c2Value;
                        r2Value = (c2Value * loadResistance * m1 - m2 + root) / div;
                        r3Value = (c2Value * loadResistance * m1 - m2 - root) / div;
                    } else { // filter has no load resistance
                        // Without a load the roots have sum m1/C1 and product m2/(C1·C2). The
                        // discriminant reaches zero at C1 = C2·m1²/(4·m2), the limit named in the
                        // message.
                        double ke = c2Value * c2Value * m1 * m1 - value * 4.0 * c2Value * m2;
                        if (ke <= 0 || c2Value * m1 <= Math.sqrt(ke)) {
                            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                                    UnitFormatter.formatFarad(c2Value * m1 * m1 / (m2 * 4.0))));
                        }
                        double root = Math.sqrt(ke);
                        double div = value * 2.0 * c2Value;
                        r2Value = (c2Value * m1 + root) / div;
                        r3Value = (c2Value * m1 - root) / div;
                    }
                    c1Value = value;
                    c1Alt = value;
                    r3Alt = ESeries.roundToNearest(r3Value, rSeries);
                    r2Alt = ESeries.roundToNearest(r2Value, rSeries);
                    r1Value = r2Alt / gain;
                    r1Alt = ESeries.roundToNearest(r1Value, rSeries);
                    return;
                } // end of capOnly code
                // R3 = m1/C1 − R2 must be positive, so C1 must stay below m1/R2, the limit named
                // in the message.
                if (m1 <= value * r2Alt) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatFarad(m1 / r2Alt)));
                }
                c1Value = value;
                c1Alt = c1Value;
                if (loadResistance > 0) { // filter includes a load
                    // With a load, R3 comes from m1 = C1·(R2 + R3 + R2·R3/RL) for the rounded R2.
                    r3Value = (m1 - value * r2Alt) * loadResistance /
                            ((loadResistance + r2Alt) * value);
                } else { // filter has no load resistance
                    r3Value = m1 / value - r2Alt;
                }
                r3Alt = ESeries.roundToNearest(r3Value, rSeries);
                c2Value = m2 / (r2Alt * r3Alt * c1Alt);
                c2Alt = ESeries.roundToNearest(c2Value, cSeries);
                break;
            case "C2":
                if (capOnly) {
                    // With capOnly set, C2 is fixed, so a request to change it is ignored.
                    return; // C2 is a given value
                }
                if (loadResistance > 0) {
                    // R3 = R2·RL/ke. A negative ke is rejected with the smallest C2, (R2 +
                    // RL)·m2/(RL·R2·m1), in the message.
                    double ke = m1 * value * r2Alt * loadResistance / m2 -
                            loadResistance - r2Alt;
                    if (ke < 0) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                UnitFormatter.formatFarad((r2Alt + loadResistance) * m2 /
                                        (loadResistance * r2Alt * m1))));
                    }
                    c2Value = value;
                    c2Alt = value;
                    r3Value = r2Alt * loadResistance / ke;
                    r3Alt = ESeries.roundToNearest(r3Value, rSeries); // round R3 to series
                    c1Value = m1 / (r2Alt + r3Alt + (r2Alt * r3Alt) / loadResistance);
                } else { // no load resistance
                    // Without a load, C2 must be at least m2/(R2·m1), so that the denominator of
                    // the R3 formula stays non-negative.
                    if (m1 * r2Alt * value < m2) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                UnitFormatter.formatFarad(m2 / (r2Alt * m1))));
                    }
                    c2Value = value;
                    c2Alt = value;
                    r3Value = r2Alt / (
                            m1 * r2Alt * value / m2 - 1.0);
                    r3Alt = ESeries.roundToNearest(r3Value, rSeries); // round R3 to series
                    c1Value = m1 / (r2Alt + r3Alt);
                }
                // Both C2 branches leave C1 unrounded, so it is rounded once here.
                c1Alt = ESeries.roundToNearest(c1Value, cSeries);
                break;
            default:
                return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        c1Alt = ESeries.roundToNearest(c1Value, cSeries);
        // With capOnly set, c2Alt keeps the given capacitor instead of a rounded value.
        if (!capOnly) {
            c2Alt = ESeries.roundToNearest(c2Value, cSeries);
        }
        r1Alt = ESeries.roundToNearest(r1Value, rSeries);
        r2Alt = ESeries.roundToNearest(r2Value, rSeries);
        r3Alt = ESeries.roundToNearest(r3Value, rSeries);
    }

    /**
     * Initialises the loaded filter properties.
     *
     * @param pm   the property map
     * @throws CalcException  if the given capacitor and load are too small
     */
    @Override
    public final void loadProperties(ParamMap pm) throws CalcException {
        gain = pm.getDouble("Gain");
        cornerFreq = pm.getDouble("Freq");
        qFactor = pm.getDouble("Q");
        // freqScale comes from EllipticCoefficients for the requested Q. It multiplies wn in every
        // design formula.
        freqScale = EllipticCoefficients.squareRootRatio(qFactor);
        loadResistance = pm.getDoubleOr("Z", -1);
        // The capacitor is entered in nanofarads. A missing entry gives -1·1e-9, which is
        // negative, so capOnly stays false.
        double cap = pm.getDoubleOr("C", -1) * 1e-9;
        c2Value = cap;
        c2Alt = cap;
        capOnly = cap >= 0.0;
        if (capOnly && loadResistance > 0) {
            // validate the requested load resistance to meet target Q factor
            double wn = cornerFreq * TWO_PI * freqScale;
            // This requires RL·C2·wn > Q, which is the same condition as RL·C2·m1 > m2. That keeps
            // the denominator of the minimum-R2 formula positive in designWithLoad and setSweep.
            if (c2Value * loadResistance * wn <= qFactor) {
                throw new CalcException(TheApp.loadString(R.string.FltExCapLoadTooSmall));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Choice[] getOutputs() {
        // With a fixed C2 no tuning choices are offered, and the method returns null.
        if (capOnly) {
            return null;
        }
        OhmUnit[] ous = OhmUnit.values();
        String txt;
        double q = qFactor, wc = cornerFreq, g = gain;
        txt = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(g),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)));
        // The gain choice tunes R1, and each row shows R1, R2 and a deviation. The Q/F3dB choice
        // below tunes R3, and each row shows R3, Q and the -3 dB frequency.
        Choice c1 = new Choice(R.string.TuneLblGain, TheApp.loadString(
                R.string.TuneLblGain), txt, "R1",
                UnitFormatter.formatResistance(r1Alt), ous, new String[]{
                "R1", "R2", TheApp.loadString(R.string.TuneHdrDev),
        });
        txt = TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatScientific(q),
                UnitFormatter.formatHertz(wc));
        Choice c2 = new Choice(R.string.TuneLblQF, TheApp.loadString(
                R.string.TuneLblQF), txt, "R3",
                UnitFormatter.formatResistance(r3Alt), ous, new String[]{
                "R3", TheApp.loadString(R.string.TuneHdrQ),
                TheApp.loadString(R.string.TuneHdrF3db),
        });
        return new Choice[]{c1, c2};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void runSweep(int actionId, double value, double[] rSeries,
                               double[] cSeries, double[] lSeries, Listener cb) {
        if (actionId == R.string.TuneLblGain) {
            // The gain sweep covers one decade of R1, from the entered value up to ten times that
            // value.
            CircuitElement.reportSweep(cb, gain, value, value * 10,
                    UnitFormatter::formatResistance, rSeries);
        } else if (actionId == R.string.TuneLblQF) {
            double wn = cornerFreq * TWO_PI * freqScale;
            double m1 = 1.0 / (qFactor * wn);
            double m2 = 1.0 / (wn * wn);
            // R3 steps upwards through the series from the smallest series value not below the
            // entered one. The loop stops when the series ends or the listener stops running.
            ESeries.ValueIterator r = ESeries.ceilingIterator(value, rSeries);
            do {
                double rr = r.current();
                // compute the ideal resistances and capacitances
                double r23 = rr + r2Alt;
                if (loadResistance > 0.0) {
                    r23 +=  (r2Alt * rr) / loadResistance;
                }
                // solve for capacitors based on r3 value and load
                double c2 = m1 / r23;
                double c1 = m2 / (r2Alt * rr * c2);
                // round these values to the E series
                double c2Series = ESeries.roundToNearest(c2, cSeries);
                double c1Series = ESeries.roundToNearest(c1, cSeries);
                double cs = Math.sqrt(r2Alt * rr * c1Series * c2Series);
                double qs = cs / (r23 * c2Series);
                // compute the actual -3 dB frequency
                double wd = 1.0 / (Math.sqrt(r2Alt * rr * c2Series * c1Series) * TWO_PI);
                double pf = wd * q3dBFactor(qs);
                // format and show the result
                String[] txt = new String[]{
                        UnitFormatter.formatResistance(rr),
                        UnitFormatter.formatScientific(qs),
                        UnitFormatter.formatHertz(pf),
                };
                // The row is sent before the running check, so at least one row is always
                // reported.
                cb.onMessage(txt);
            } while (r.hasNext() && cb.isRunning());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Complex[] getComplexResponses(int actionId, double[] freq) {
        // The gain is passed negated, so the Nyquist response carries the sign inversion of the
        // stage, with the rounded product and first-order coefficient.
        double rk = -nominalGain();
        double denominator = getDenominator();
        return lowPassNyquist(freq, rk, getRcProduct(), denominator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final MutableValue[] getSamples(int actionId, double start, double stop, int count) {
        // The step response uses the same negated gain and the same rounded coefficients as
        // getComplexResponses.
        double rk = -nominalGain();
        double denominator = getDenominator();
        return dampedRisePoints(start, stop, count, rk, getRcProduct(), denominator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final double[] getMagnitudes(int actionId, double[] freq) {
        double denominator = getDenominator();
        // The magnitudes are computed without any gain factor, from the second-order and
        // first-order coefficients alone.
        return resonantMagnitude(freq, getRcProduct(), denominator);
    }
}
