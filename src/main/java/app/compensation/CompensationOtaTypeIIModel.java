/*
 * Sizes a Type II compensation network (R1, C1 and C2 at the output of a transconductance
 * amplifier fed through the Rfb1/Rfb2 divider) and reports its small-signal response.
 * loadProperties reads the wizard inputs and picks one of two design modes. computeAll then
 * derives design values for R1, C1 and C2 and rounds them to the supplied E-series tables, and
 * sweepAll re-rounds every part. setValue and setSweep later edit one part or frequency, while the
 * list methods and getSamples recompute fz1, fp1, fp0 and the complex gain from the current
 * fields. All methods share these fields, so loadProperties must run before the compute, edit and
 * report methods.
 */
package app.compensation;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.DefaultSeries;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Series;
import model.StringPair;
import model.UnitFormatter;
import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Small-signal frequency response model of the transconductance Type II compensation network.
 */
final class CompensationOtaTypeIIModel extends CircuitElement implements Series {

    /**
     * Each part keeps a Design value (the exact solution) and a plain value (rounded or user-set).
     * The -1 marks R1, C1 and C2 as not yet solved, while Rfb1 and Rfb2 start at 4 MΩ and 25 kΩ, a
     * divider ratio of 25e3/4.025e6 ≈ 0.0062. transconductance is in siemens and the frequencies
     * are in hertz.
     */
    private double transconductance, boostFrequency, gainBoost, phaseBoost,  //parameters
            zero1Frequency, pole1Frequency, c1Design = -1d, c1 = -1d, c2Design = -1d, c2 = -1d,
            rfb1Design = 4e6, rfb1 = 4e6, rfb2Design = 25e3, rfb2 = 25e3,
            r1Design = -1d, r1 = -1d;

    /**
     * Registers the wizard inputs by key. loadProperties reads T as microsiemens, so the default
     * 100 becomes 1e-4 S. Gain and GainDb are two views of one value, kept in step by mapValues,
     * and P versus Z1/P1 selects the design mode.
     */
    CompensationOtaTypeIIModel(int x) {
        super(CompensationType.CompensationOTATypeII, x);
        final AbstractMap m = getPropertySet();
        m.put("T", new Message(3,
                R.string.CtrInTransconductance, "100", 1d, 1e4));
        m.put("F", new Message(3, R.string.CtrInFreqBoost,
                "20", 1d, 1e6));
        m.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "-25",
                -6e1, 1.2e2));
        m.put("Gain", new Message(3, R.string.CtrInGainBoost, "0.05623",
                1e-3, 1e6));
        m.put("P", new Message(3, R.string.CtrInPhaseBoost,
                "50", 1d, 89d));
        // Z1 and P1 default to the auto text while P defaults to 50, so a fresh wizard designs
        // from the phase boost.
        m.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.loadString(R.string.WzdInAuto),
                .1, 1e6));
        m.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.loadString(R.string.WzdInAuto),
                1d, 5e6));
    }

    /**
     * Builds the fixed circuit drawing (OTA, divider, R1, C1, C2, rails, wires, junctions and
     * labels) at hard-coded coordinates. A new list is returned on every call, so listChildren can
     * append the response sketch to it.
     */
    static ArrayList createSchematicElements() {
        final ArrayList es = new ArrayList();
        es.add(new CompositeShape(175f, 225f, Shape.transconductanceAmp, "U1", 40f, -10f,
                40f, -100f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICTransconductance), 40f, -120f)}));   //transconductance amplifier
        es.add(new CompositeShape(25f, 275f, Shape.resistorVertical, "Rfb1", 20f, -20f, 20f, -40f));
        es.add(new CompositeShape(25f, 175f, Shape.resistorVertical, "Rfb2", 20f, -20f, 20f, -40f)); //feedback resistor
        es.add(new CompositeShape(350f, 75f, Shape.resistorHorizontal, "R1", 0f, 40f, 0f, 20f));  //compensation resistance
        es.add(new CompositeShape(325f, 150f, Shape.capacitorVertical, "C1", -35f, 0f, 10f, 0f));  //compensation capacitance C1
        es.add(new CompositeShape(425f, 150f, Shape.capacitorVertical, "C2", 10f, 0f, 10f, -40f));  //compensation capacitance C2
        es.add(new CompositeShape(25f, 300f, Shape.positiveRail, Shape.colorText, "Vout",
                -20f, 30f, 0f, 0f));    //output connector
        es.add(new CompositeShape(25f, 100f, Shape.ground));
        es.add(new CompositeShape(425f, 75f, Shape.ground));
        es.add(new Line(new float[]{25f, 125f}, new float[]{200f, 200f}));  //connect inputs of OTA
        es.add(new Line(new float[]{75f, 125f, 125f}, new float[]{75f, 75f, 150f}));  //connect inputs of OTA
        es.add(new Line(new float[]{325f, 500f}, new float[]{175f, 175f}));  //connect output to capacitor C1
        es.add(new Line(new float[]{325f, 325f}, new float[]{75f, 100f}));  //from C1 to lower line
        es.add(new Line(new float[]{425f, 425f}, new float[]{75f, 100f}));  //from C2 to lower line
        es.add(new Junction(25f, 200f));    //join noninverting inputs of OTA and ground
        es.add(new Junction(325f, 175f));    //connect output to capacitor C1
        es.add(new Junction(425f, 75f));    //connect lower grounds of C1 and C2
        es.add(new Junction(425f, 175f));    //join to C2
        es.add(new TextLabel(75f, 85f, TheApp.loadString(R.string.SchVref)));
        es.add(new TextLabel(500f, 185f, TheApp.loadString(R.string.CtrCompVerr), 1));
        return es;
    }

    /**
     * fp0 = gm·Rfb2 / (2π(Rfb1+Rfb2)(C1+C2)) is where the low-frequency integrator slope alone
     * reaches unity gain; solveCapacitors inverts this, so its first argument comes back out here.
     */
    private double computeFp0() {   //pole frequency fp0.
        return transconductance * rfb2 / (6.283185307179586 * (rfb1 + rfb2) * (c1 + c2));
    }

    /**
     * fp1 comes from R1 and the series combination of C1 and C2. For example, C1 = 10 nF and C2 =
     * 1 nF give Ceq ≈ 0.909 nF, so with R1 = 10 kΩ fp1 ≈ 17.5 kHz.
     */
    private double computeFp1() {
        final double ceq = c1 * c2 / (c1 + c2);
        return 1d / (6.283185307179586 * r1 * ceq);
    }

    /**
     * With the same R1 = 10 kΩ and C1 = 10 nF, fz1 = 1/(2π·1e4·1e-8) ≈ 1.59 kHz.
     */
    private double computeFz1() {
        return 1d / (6.283185307179586 * r1 * c1);
    }

    /**
     * Phase of the response in degrees, shifted by -90.
     *
     * @param r Input.
     * @return Phase.
     */
    private static double phaseOf(final Complex r) {
        // The response is an inverting integrator −1/jω = +j, at +90 degrees, times the zero-pole
        // pair. Subtracting 90 therefore leaves the lead added by fz1 and fp1, which is reported
        // as the phase boost.
        return r.argDegrees() - 90d;
    }

    /**
     * A positive P selects phase mode; loadProperties reads a missing P as 0, which selects the
     * frequency mode.
     */
    private boolean isPhaseUnset() {
        return phaseBoost <= 0d;
    }

    /**
     * Phase-mode handler for setSweep: a new Rfb1 or Rfb2 is stored and R1, C1 and C2 are
     * re-solved by solveFromPhase, rounded into r and c. R1, C1 and C2 cannot be swept here and
     * throw, and any other key returns without touching state.
     */
    private void setResistanceDirect(final String key, final double v, final double[] r, final double[] c)
            throws CalcException {
        //USAGE: If phase boost given.
        switch (key) {
            case "Rfb1": {
                rfb1Design = rfb1 = v;
                break;
            }
            case "Rfb2": {
                rfb2Design = rfb2 = v;
                break;
            }
            case "R1":   //not supported
            case "C1":
            case "C2":
                throw new CalcException(TheApp.formatString(R.string.SchExNotSupported));
            default:
                return;
        }
        solveFromPhase(r, c);
    }

    /**
     * Frequency-mode handler for setSweep: after a new Rfb1 or Rfb2 it writes the same C1, C2 and
     * R1 design values solveCapacitors would give for the fp0 in rhs. It then assigns r1, c1 and
     * c2 by rounding those design values.
     */
    private void setResistanceWithPhase(final String key, final double v, final double[] r, final double[] c)
            throws CalcException {
        //USAGE: If phase spec missing.
        final double rhs = boostFrequency * Math.sqrt(boostFrequency * boostFrequency + pole1Frequency * pole1Frequency)
                * zero1Frequency * gainBoost
                / (pole1Frequency * Math.sqrt(boostFrequency * boostFrequency + zero1Frequency * zero1Frequency));
        // rhs is fp0 solved from |H(fb)| = fp0/fb · (fp1/fz1) · √(fb²+fz1²)/√(fb²+fp1²) =
        // gainBoost, so the gain at boostFrequency hits the target before rounding.
        switch (key) {
            case "Rfb1": {
                rfb1Design = rfb1 = v;
                c1Design = transconductance * rfb2 / (rhs * pole1Frequency * (rfb1 + rfb2))
                        * (pole1Frequency - zero1Frequency) / 6.283185307179586;
                c2Design = transconductance * rfb2 / (rhs * pole1Frequency * (rfb1 + rfb2))
                        * zero1Frequency / 6.283185307179586;
                r1Design = 1d / ((pole1Frequency - zero1Frequency) * zero1Frequency
                        * (transconductance * rfb2 / (rhs * pole1Frequency * (rfb1 + rfb2))));
                break;
            }
            case "Rfb2": {
                rfb2Design = rfb2 = v;
                c1Design = transconductance * rfb2 / (rhs * pole1Frequency * (rfb1 + rfb2))
                        * (pole1Frequency - zero1Frequency) / 6.283185307179586;
                c2Design = transconductance * rfb2 / (rhs * pole1Frequency * (rfb1 + rfb2))
                        * zero1Frequency / 6.283185307179586;
                r1Design = 1d / ((pole1Frequency - zero1Frequency) * zero1Frequency
                        * (transconductance * rfb2 / (rhs * pole1Frequency * (rfb1 + rfb2))));
                break;
            }
            case "C1":
            case "C2":
            case "R1":
                throw new CalcException(TheApp.formatString(R.string.SchExNotSupported));
            default:
                return;
        }
        // Rounding is reached only after a resistor key; the throwing and default branches leave
        // every part as it was.
        r1 = ESeries.roundToNearest(r1Design, r);
        c1 = ESeries.roundToNearest(c1Design, c);
        c2 = ESeries.roundToNearest(c2Design, c);
    }

    /**
     * Sets the parts so that fp0, fp1 and fz1 land exactly on the three arguments, the first
     * ending up as fp0: C1+C2 = fp1·scale/2π, R1·C1 = 1/(2π·fz1) and R1·Ceq = 1/(2π·fp1). Callers
     * keep fz1 below fp1 (loadProperties and setValue check this); otherwise span ≤ 0 would give
     * non-positive C1 and R1. Design and current values are both set, unrounded.
     */
    private void solveCapacitors(final double fboost, final double fp1, final double fz1) {
        final double scale = transconductance * rfb2 / (fboost * fp1 * (rfb2 + rfb1));
        final double span = fp1 - fz1;
        c1Design = c1 = span * scale / 6.283185307179586;
        c2Design = c2 = fz1 * scale / 6.283185307179586;
        r1Design = r1 = 1d / (span * fz1 * scale);
    }

    /**
     * Phase-mode solver placing zero and pole symmetrically about boostFrequency on a log scale:
     * with t = tan(45° + φ/2) they sit at fb/t and fb·t, whose lead at fb is atan(t) − atan(1/t) =
     * φ. Traced through the formulas, fp1Local becomes the actual zero and fz1Local the pole. For
     * example, φ = 50° gives t ≈ 2.75, so at fb = 20 Hz the zero is ≈ 7.3 Hz and the pole ≈ 55 Hz.
     */
    private void solveFromPhase(final double[] uc, final double[] uc2) {
        //USAGE: If phase boost given.
        final double t = Math.tan(Math.toRadians(45. + phaseBoost / 2.)),
                fz1Local = boostFrequency * t, fp1Local = boostFrequency / t; //local zero and pole putting gain boost.
        // R1 makes |H(fb)| equal gainBoost before rounding. R1 is rounded first, and C1 and C2 are
        // then computed from the rounded R1, so R1's rounding does not shift the corners; only the
        // rounding of C1 and C2 moves them.
        r1 = ESeries.roundToNearest(r1Design = gainBoost * fz1Local * (rfb1 + rfb2) /
                (rfb2 * transconductance * (fz1Local - fp1Local)), uc);
        c1 = ESeries.roundToNearest(c1Design = 1d / (6.283185307179586 * fp1Local * r1), uc2);
        // 1/C1 + 1/C2 = 2π·R1·fz1Local, which puts the pole R1·Ceq at fz1Local.
        c2 = ESeries.roundToNearest(c2Design = 1d / (6.283185307179586 * (fz1Local - fp1Local) * r1), uc2);
    }

    //CircuitElement
    @Override
    public final float[][] getPoints() {
        return new float[][]{{1f}, {1f}, {1f, 1f}, {1f}, {1f}, {1f}};
    }

    /**
     * Geometric mean of fz1 and fp1, the frequency of peak phase lead. In phase mode, before
     * rounding, it equals boostFrequency because fz1·fp1 = fb².
     */
    @Override
    public final double getScale() {
        return Math.sqrt(computeFp1() * computeFz1());
    }

    /**
     * Returns an editable part with its design and current value, using kind 4 for capacitors and
     * 1 for resistors. With all set it also exposes U1 and the computed fp0, fp1 and fz1, which
     * setValue accepts under the same keys; unknown keys give null.
     */
    @Override
    public final Component findProperty(final String key, final boolean all) {
        switch (key) {
            case "C1":
                return new Component(this, key, 4, c1Design, c1);
            case "C2":
                return new Component(this, key, 4, c2Design, c2);
            case "R1":
                return new Component(this, key, 1, r1Design, r1);
            case "Rfb1":
                return new Component(this, key, 1, rfb1Design, rfb1);
            case "Rfb2":
                return new Component(this, key, 1, rfb2Design, rfb2);
            default:
                if (all) {
                    switch (key) {
                        case "U1":
                            return new Component(this, key, -14, transconductance, transconductance);
                        case "fp0": {
                            final double fp0 = computeFp0();
                            return new Component(this, key, -18, fp0, fp0);
                        }
                        case "fp1": {
                            final double fp1 = computeFp1();
                            return new Component(this, key, -18, fp1, fp1);
                        }
                        case "fz1": {
                            final double fz1 = computeFz1();
                            return new Component(this, key, -18, fz1, fz1);
                        }
                        default:
                            break;
                    }
                }
                return null;
        }
    }

    /**
     * Summarizes fp0, fz1, fp1, and the gain and phase at one frequency. That frequency is
     * boostFrequency, or with all set the listed geometric mean of fz1 and fp1. Gain and phase
     * come from getSamples on the current part values, so they show the effect of rounding on the
     * target.
     */
    @Override
    public final ArrayList listElements(final boolean all) {
        final ArrayList ss = new ArrayList();
        ss.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0), UnitFormatter.formatHertz(computeFp0())));
        final double fz1 = computeFz1(), fp1 = computeFp1();
        ss.add(new StringPair(TheApp.loadString(R.string.CtrCompFz1), UnitFormatter.formatHertz(fz1)));
        ss.add(new StringPair(TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(fp1)));
        double f = boostFrequency;
        if (all) {
            f = Math.sqrt(fz1 * fp1);
            ss.add(new StringPair(TheApp.loadString(R.string.CtrFboost),
                    UnitFormatter.formatHertz(f)));
        }
        // A one-element frequency array evaluates the response at f only.
        final Complex r = getSamples(0, new double[]{f}, new Complex[1])[0];
        final double ga = r.abs();
        ss.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost), TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(ga), UnitFormatter.formatDb(UnitFormatter.voltageToDb(ga)))));
        ss.add(new StringPair(TheApp.loadString(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(phaseOf(r))));
        return ss;
    }

    /**
     * Gives the same figures as listElements, packaged as Components whose keys (zf1, pf1, cf,
     * pf0, A, P) match the keyed text labels in listChildren; the part values come first, then U1
     * with its transconductance.
     */
    @Override
    public final ArrayList listProperties(final boolean all) {
        final ArrayList ss = new ArrayList();
        ss.add(new Component(this, "Rfb1", 1, rfb1Design, rfb1));
        ss.add(new Component(this, "Rfb2", 1, rfb2Design, rfb2));
        ss.add(new Component(this, "R1", 1, r1Design, r1));
        ss.add(new Component(this, "C1", 4, c1Design, c1));
        ss.add(new Component(this, "C2", 4, c2Design, c2));
        ss.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOTA))
                .addDetail(TheApp.loadString(R.string.ICTransconductance), UnitFormatter.formatSiemens(transconductance)));
        final double fz1 = computeFz1(), fp1 = computeFp1();
        ss.add(new Component(this, "zf1", -49, UnitFormatter.formatHertz(fz1)));
        ss.add(new Component(this, "pf1", -49, UnitFormatter.formatHertz(fp1)));
        double f = boostFrequency;
        if (all) {
            f = Math.sqrt(fz1 * fp1);
            ss.add(new Component(this, "cf", -49, TheApp.formatString(R.string.CtrCompSchFboost1,
                    UnitFormatter.formatHertz(f))));
            ss.add(new Component(this, "pf0", -49, UnitFormatter.formatHertz(computeFp0())));
        }
        final Complex r = getSamples(0, new double[]{f}, new Complex[1])[0];
        final double ga = r.abs();
        ss.add(new Component(this, "A", -49, TheApp.formatString(R.string.CtrCompSchA2,
                UnitFormatter.formatScientific(ga), UnitFormatter.formatDb(UnitFormatter.voltageToDb(ga)))));
        ss.add(new Component(this, "P", -49, TheApp.formatString(R.string.CtrCompSchPhase1,
                UnitFormatter.formatDegrees(phaseOf(r)))));
        return ss;
    }

    /**
     * Adds a response sketch to the schematic: axes, a gain asymptote flat between the fz1 and fp1
     * marks at x = 175 and 325, a phase curve humped around x = 250, and arrows there for the gain
     * and phase boost. With all set it adds keyed labels for computed values; otherwise static
     * text names the RC products behind each corner.
     */
    @Override
    public final ArrayList listChildren(final boolean all) {
        final ArrayList cs = createSchematicElements();
        cs.add(new ArrowedLine(Shape.colorFrame,
                new float[]{25f, 25f, 475f}, new float[]{575f, 400f, 400f})
                .withArrows(2, 2));    //axes
        cs.add(new Line(Shape.colorGrid,
                new float[]{25f, 175f, 325f, 425f}, new float[]{575f, 500f, 500f, 450f}));
        cs.add(new Line(Shape.colorGrid, new float[]{25f, 150f, 200f, 300f, 350f, 425f},
                new float[]{425f, 425f, 475f, 475f, 425f, 425f}));
        // Continues the low-frequency slope from the fz1 corner down to the axis at x = 375, where
        // the fp0 label sits.
        if (all) cs.add(new Line(Shape.colorAxis, .1f, new float[]{175f, 375f},
                new float[]{500f, 400f}));
        cs.add(new Line(Shape.colorAxis, .1f, new float[]{175f, 175f}, new float[]{400f, 500f}));
        cs.add(new Line(Shape.colorAxis, .1f, new float[]{325f, 325f}, new float[]{400f, 500f}));
        cs.add(new Line(Shape.colorAxis, .1f, new float[]{225f, 275f}, new float[]{425f, 425f}));
        cs.add(new ArrowedLine(Shape.colorFrame, .1f,
                new float[]{250f, 250f}, new float[]{400f, 500f}).withArrows(2, 2));
        cs.add(new ArrowedLine(Shape.colorFrame, .1f,
                new float[]{250f, 250f}, new float[]{425f, 475f}).withArrows(2, 2));
        if (all) {
            cs.add(new TextLabel("fz1", 175f, 405f, ">fz1", 2));
            cs.add(new TextLabel("fp1", 325f, 405f, ">fp1", 2));
            cs.add(new TextLabel("fp0", 375f, 405f, ">fp0", 2));
            cs.add(new TextLabel("pf0", 375f, 435f, 2));
            cs.add(new TextLabel("cf", 200f, 510f));
        } else {
            cs.add(new TextLabel(175f, 405f, "fz1", 2));
            cs.add(new TextLabel(175f, 480f, "R1 C1", 2));
            cs.add(new TextLabel(325f, 405f, "fp1", 2));
            cs.add(new TextLabel(325f, 510f, "R1 C2", 2));
            cs.add(new TextLabel(250f, 510f, "fboost", 2));
        }
        cs.add(new TextLabel("zf1", 175f, 375f, 2));
        cs.add(new TextLabel("pf1", 325f, 375f, 2));
        cs.add(new TextLabel("A", 250f, 350f, 2));
        cs.add(new TextLabel("P", 250f, 325f, 2));
        cs.add(new TextLabel(175f, 550f, "C1 >> C2"));
        return cs;
    }

    //Series
    @Override
    public final String[] getLabels(final int rank) {
        return new String[]{"Fz1", "Fp1"};
    }

    /**
     * Rank is ignored, and the two values follow the order of getLabels.
     */
    @Override
    public final double[] getValues(final int rank) {
        return new double[]{computeFz1(), computeFp1()};
    }

    /**
     * Keeps linked wizard fields consistent when field x changes to y. Gain and GainDb convert
     * into each other; the defaults 0.05623 and -25 are such a pair. Entering P resets Z1 and P1
     * to auto, and entering Z1 or P1 resets P, so only one design mode carries values. Any other
     * field returns null.
     */
    @Override
    public final Map mapValues(final Object x, final Object y) {
        //USAGE: From wizard only.
        //RETURN: Mapping of wizard vars.
        final HashMap m;
        if (x.equals("Gain")) {
            m = new HashMap(1);
            try {
                final double g = UnitFormatter.parseValue(y.toString());
                // A ratio of zero or below has no decibel value, so GainDb is cleared, just as for
                // unparsable text.
                if (g > 0d) m.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(g)));
                else m.put("GainDb", "");
            } catch (NumberFormatException ignored) {
                m.put("GainDb", "");
            }
            return m;
        } else if (x.equals("GainDb")) {
            m = new HashMap(1);
            try {
                m.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(
                        UnitFormatter.parseValue(y.toString()))));
            } catch (NumberFormatException ignored) {
                m.put("Gain", "");
            }
            return m;
        } else if (x.equals("P")) {
            m = new HashMap(2);
            m.put("Z1", TheApp.loadString(R.string.WzdInAuto));
            m.put("P1", TheApp.loadString(R.string.WzdInAuto));
            return m;
        } else if (x.equals("Z1") || x.equals("P1")) {
            m = new HashMap(1);
            m.put("P", TheApp.loadString(R.string.WzdInAuto));
            return m;
        }
        return null;
    }

    @Override
    public boolean isVisible(final int rank) {
        return DefaultSeries.defaultVisible(this, rank);
    }

    @Override
    public final Complex[] getSamples(final int rank, final double[] w, final Complex[] r) {
        // Transfer function H(s) = a0(1 + s*R1*C1) / (s*e1*(1 + s*R1*Ceq)), with Ceq =
        // C1*C2/(C1+C2); a0 and e2 carry the sign and the feedback divider Rfb2/(Rfb1+Rfb2). At w
        // = 0 the denominator is zero, so the result there depends on Complex.divide. r must
        // have at least w.length slots.
        final double a0 = -(transconductance * rfb2), a1 = c1 * r1 * a0,
                e1 = (rfb1 + rfb2) * (c1 + c2), e2 = -(r1 * c1 * c2 / (c1 + c2)) * e1;
        // For each frequency w[i] in hertz, ω = 2πf; the numerator is a0 + j·a1·ω and the
        // denominator e2·ω² + j·e1·ω, which equals jω·e1·(1 + jω·R1·Ceq). Results are written into
        // r, which is returned.
        for (int i = 0, n = w.length; i < n; ++i) {
            final double fi = w[i] * 6.283185307179586;
            final Complex z = new Complex(a0, a1 * fi);
            r[i] = z.divide(e2 * fi * fi, fi * e1);
        }
        return r;
    }

    @Override
    public String[] getNames() {
        return DefaultSeries.defaultUnits(this);
    }

    @Override
    public int getCount() {
        return DefaultSeries.defaultCount(this);
    }

    /**
     * Reads T in microsiemens (100 gives 1e-4 S), F in hertz, and the gain in decibels converted
     * to a ratio. P, Z1 and P1 fall back to 0. When P > 0, phase mode applies and Z1 and P1 are
     * not checked.
     */
    @Override
    public final void loadProperties(final ParamMap m) throws CalcException {
        //throws: if phase and frequencies missing, or zero not below pole
        transconductance = m.getDouble("T") * 1e-6;
        boostFrequency = m.getDouble("F");
        gainBoost = UnitFormatter.dbVoltageRatio(m.getDouble("GainDb"));
        phaseBoost = m.getDoubleOr("P", 0);
        zero1Frequency = m.getDoubleOr("Z1", 0);
        pole1Frequency = m.getDoubleOr("P1", 0);
        // Without a phase boost, both frequencies are required.
        if (phaseBoost <= 0d && (zero1Frequency <= 0d || pole1Frequency <= 0d))
            throw new CalcException(TheApp.loadString(R.string.CtrExNoPhaseNoFr));
        // fz1 must lie below fp1, since solveCapacitors uses fp1 − fz1 as C1's span.
        if (isPhaseUnset() && zero1Frequency >= pole1Frequency)
            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan3,
                    TheApp.loadString(R.string.CtrCompFz1), TheApp.loadString(R.string.CtrCompFp1),
                    UnitFormatter.formatHertz(pole1Frequency)));
    }

    /**
     * Frequency mode passes solveCapacitors the fp0 that gives gainBoost at boostFrequency; phase
     * mode delegates to solveFromPhase.
     */
    @Override
    public final void computeAll(final double[] r, final double[] c, final double[] l) {
        if (isPhaseUnset()) {
            // For example, fb = 20 Hz, fz1 = 10 Hz, fp1 = 40 Hz and gain 0.05623: the root ratio
            // is 44.72/22.36 = 2, so fp0 = 20·2·10·0.05623/40 ≈ 0.562 Hz.
            solveCapacitors(boostFrequency * Math.sqrt(boostFrequency * boostFrequency + pole1Frequency * pole1Frequency)
                            * zero1Frequency * gainBoost
                            / (pole1Frequency * Math.sqrt(boostFrequency * boostFrequency + zero1Frequency * zero1Frequency)),
                    pole1Frequency, zero1Frequency);
            // Each part is rounded independently here, unlike solveFromPhase, where C1 and C2
            // follow the rounded R1.
            r1 = ESeries.roundToNearest(r1Design, r);
            c1 = ESeries.roundToNearest(c1Design, c);
            c2 = ESeries.roundToNearest(c2Design, c);
            return;
        }
        //USAGE: If phase boost given.
        solveFromPhase(r, c);
    }

    /**
     * Re-rounds every part, including Rfb1 and Rfb2, from its design value, dropping any earlier
     * rounding of the current values.
     */
    @Override
    public final void sweepAll(final double[] r, final double[] c, final double[] l) {
        rfb1 = ESeries.roundToNearest(rfb1Design, r);
        rfb2 = ESeries.roundToNearest(rfb2Design, r);
        r1 = ESeries.roundToNearest(r1Design, r);
        c1 = ESeries.roundToNearest(c1Design, c);
        c2 = ESeries.roundToNearest(c2Design, c);
    }

    /**
     * Refuses values of zero or below. Part keys and U1 overwrite one value (design and current
     * together) without re-solving, so the corner frequencies move with them. The keys fz1, fp1
     * and fp0 keep the other two frequencies from the current parts and re-solve R1, C1 and C2
     * through solveCapacitors, unrounded.
     */
    @Override
    public final void setValue(final String key, final double v) throws CalcException {
        if (v <= 0d) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
        double newPole0, newFp1, newFz1;
        switch (key) {
            case "Rfb1": {  //rfb1
                rfb1Design = rfb1 = v;
                return;
            }
            case "Rfb2": {  //rfb2
                rfb2Design = rfb2 = v;
                return;
            }
            // For example, with fp1 at 17.5 kHz, fz1 may be set to 2 kHz, but 17.5 kHz or more is
            // refused.
            case "fz1": {  //zero frequency
                newFp1 = computeFp1();
                if (v >= newFp1) throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan2,
                        "fp1", UnitFormatter.formatHertz(newFp1)));
                newPole0 = computeFp0();
                newFz1 = v;
                break;
            }
            case "fp1": {  //first pole frequency
                newFz1 = computeFz1();
                if (v <= newFz1) throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan2,
                        "fz1", UnitFormatter.formatHertz(newFz1)));
                newPole0 = computeFp0();
                newFp1 = v;
                break;
            }
            case "fp0": {  //pole frequency
                newFp1 = computeFp1();
                newFz1 = computeFz1();
                newPole0 = v;
                break;
            }
            // v is stored as given, in the units findProperty reports for U1, not scaled by 1e-6
            // as in loadProperties; no parts are recomputed.
            case "U1": {  //OTA transconductance
                transconductance = v;
                return;
            }
            case "R1": {  //compensation resistance
                r1Design = r1 = v;
                return;
            }
            case "C1": {
                c1Design = c1 = v;
                return;
            }
            case "C2": {
                c2Design = c2 = v;
                return;
            }
            default:
                return;
        }
        // Reached only for the three frequency keys, since every other case returns.
        solveCapacitors(newPole0, newFp1, newFz1);
    }

    /**
     * Refuses values of zero or below; the current design mode then decides how a new Rfb1 or Rfb2
     * propagates into R1, C1 and C2.
     */
    @Override
    public final void setSweep(final String key, final double v,
                               final double[] r, final double[] c, final double[] l)
            throws CalcException {
        //throws: invalid or unsupported input
        if (v <= 0d) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
        if (isPhaseUnset())
            setResistanceWithPhase(key, v, r, c);
        else
            setResistanceDirect(key, v, r, c);
    }
}
