/*
 * Designs a type IIa op-amp compensator from a boost frequency, a gain entered in dB, and either a
 * phase boost or a zero frequency. loadProperties stores the inputs. computeAll then solves C1 and
 * R1 for the current Rfb1, and setValue, setSweep and sweepAll change or round the parts
 * afterwards. Each part keeps an exact value in its _p field and a nominal one in its _nom field.
 * getSamples evaluates the transfer function from the nominal values only, and the reported
 * frequencies, gain, phase and bandwidth come from it or from those values.
 */
package app.compensation;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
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

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Type IIa: the type II network without C2. R1 in series with C1 forms the feedback, so the
 * response has the integrator pole at the origin and one zero, fz1 = 1 / (2π R1 C1); above fz1
 * the gain stays flat at R1 / Rfb1.
 */
final class TypeIIaCompensation extends CircuitElement implements Series {

    /**
     * Boost frequency in Hz, where the requested gain and phase boost are to be met.
     */
    private double m_f;
    /**
     * Linear voltage gain at m_f, converted from the dB entry.
     */
    private double m_gain;
    /**
     * Phase boost in degrees; 0 when left on auto, in which case m_z1 is used instead.
     */
    private double m_p;
    /**
     * Requested zero frequency in Hz; 0 when left on auto.
     */
    private double m_z1;

    /**
     * Exact C1 from the last solve; -1 until computeAll, setValue or setSweep sets it.
     */
    private double c1_p = -1;
    /**
     * Nominal C1, the rounded or user-set value that the response is computed from.
     */
    private double c1_nom = -1;

    /**
     * Rfb1 is an input to the design rather than a result: computeAll keeps it, and only setValue,
     * setSweep and sweepAll change it.
     */
    private double rfb_p = 10e3;
    private double rfb_nom = 10e3;

    private double r1_p = -1;
    private double r1_nom = -1;

    TypeIIaCompensation(int version) {
        super(CompensationType.CompensationOpAmpTypeIIa, version);

        AbstractMap props = getPropertySet();
        props.put("F", new Message(3, R.string.CtrInFreqBoost, "5000", 1, 1e6));
        // Gain and GainDb are both offered, but loadProperties reads only GainDb; mapValues copies
        // each one into the other.
        props.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "10", -60.0, 120.0));
        props.put("Gain", new Message(3, R.string.CtrInGainBoost, "3.162", 1e-3, 1e6));
        props.put("P", new Message(3, R.string.CtrInPhaseBoost, "25", 1, 89));
        props.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.loadString(R.string.WzdInAuto), 0.1, 1e6));
    }

    // Phase relative to -90 degrees, the phase of a plain integrator: the boost alone.
    private static double phaseOffset(Complex z) {
        return z.argDegrees() - 90;
    }

    private double freqFz1() {
        return 1 / (r1_nom * 2 * Math.PI * c1_nom);
    }

    // The integrator reaches unity gain at 1 / (2π Rfb1 C1).
    private double freqFp0() {
        return 1 / (rfb_nom * 2 * Math.PI * c1_nom);
    }

    /**
     * Above fz1 the gain stays at R1 / Rfb1, so it is sampled well above the zero and passed to
     * requiredGainBandwidth with the same factor 100 as type II.
     */
    private double gainBandwidth() {
        // At ten times fz1, |H| is R1 / Rfb1 times √101 / 10, about 0.5 % above the flat gain.
        double f = freqFz1() * 10;
        Complex z = getSamples(0, new double[]{f}, new Complex[1])[0];
        return multiplyAll(z.abs(), f, 100.0);
    }

    /**
     * t is ω R1 C1 at the boost frequency: tan(P) for a phase boost, F / Fz1 for a given zero.
     * The gain at F is √(1 + t²) / (ω Rfb1 C1).
     */
    private double boostRatio() {
        // P takes precedence when both are set. For example, P = 25° gives t = tan 25° ≈ 0.466,
        // and F = 5 kHz with Z1 = 10 kHz gives t = 0.5, because t also equals F / fz1.
        return m_p > 0 ? Math.tan(Math.toRadians(m_p)) : m_f / m_z1;
    }

    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        m_f = params.getDouble("F");
        m_gain = UnitFormatter.dbVoltageRatio(params.getDouble("GainDb"));
        // 0 means "auto", i.e. not given; one of the phase boost or the zero frequency is needed.
        m_p = params.getDoubleOr("P", 0.0);
        m_z1 = params.getDoubleOr("Z1", 0.0);
        // With both left on auto, boostRatio would have neither a phase nor a zero to work from.
        if (m_p <= 0 && m_z1 <= 0) {
            throw new CalcException(TheApp.loadString(R.string.CtrExNoPhaseNoFr));
        }
    }

    @Override
    public final Map mapValues(Object field, Object raw) {
        Map map = new HashMap(1);
        // The edited gain field is parsed, and the other field gets the converted text, or an
        // empty string when parsing fails.
        if (field.equals("Gain") || field.equals("GainDb")) {
            String other = field.equals("Gain") ? "GainDb" : "Gain";
            try {
                double v = UnitFormatter.parseValue(raw.toString());
                if (field.equals("GainDb")) {
                    map.put(other, UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(v)));
                } else {
                    // A dB value exists only for a positive ratio.
                    map.put(other, v > 0 ? UnitFormatter.formatScientific(UnitFormatter.voltageToDb(v)) : "");
                }
            } catch (NumberFormatException ignore) {
                map.put(other, "");
            }
            return map;
        }
        // Entering a phase boost resets the zero frequency to auto and the other way round.
        if (field.equals("P") || field.equals("Z1")) {
            map.put(field.equals("P") ? "Z1" : "P", TheApp.loadString(R.string.WzdInAuto));
            return map;
        }
        // Other fields affect no further entry, which is signalled by null.
        return null;
    }

    @Override
    public double getScale() {
        return freqFz1();
    }

    @Override
    public int getCount() {
        return DefaultSeries.defaultCount(this);
    }

    @Override
    public String[] getNames() {
        return DefaultSeries.defaultUnits(this);
    }

    @Override
    public String[] getLabels(int column) {
        // Every column carries the single label Fz1, matching the one value that getValues
        // returns.
        return new String[]{"Fz1"};
    }

    @Override
    public boolean isVisible(int column) {
        return DefaultSeries.defaultVisible(this, column);
    }

    @Override
    public final Complex[] getSamples(int column, double[] freqs, Complex[] out) {
        // H(jω) = -(1 + jω R1 C1) / (jω Rfb1 C1), from the nominal values.
        double b0 = -(r1_nom * c1_nom);
        double a0 = rfb_nom * c1_nom;
        for (int i = 0; i < freqs.length; i++) {
            double omega = 2 * Math.PI * freqs[i];
            out[i] = new Complex(-1.0, b0 * omega).divide(0, omega * a0);
        }
        return out;
    }

    /**
     * Builds a full design from the inputs; Rfb1 keeps its current nominal value, which starts at
     * 10 kΩ.
     */
    @Override
    public final void computeAll(double[] eSeriesR, double[] eSeriesC, double[] eSeriesB) {
        // Worked example with the defaults F = 5 kHz, 10 dB (3.162), P = 25° and Rfb1 = 10 kΩ: ω ≈
        // 31416 and t ≈ 0.466. That gives C1 ≈ 1.11 nF before rounding and R1 ≈ 13.4 kΩ if C1
        // stays at 1.11 nF, which puts fz1 near 10.7 kHz.
        double w = 2 * Math.PI * m_f;
        double t = boostRatio();
        // This solves √(1 + t²) / (ω Rfb1 C1) = gain for C1.
        c1_p = Math.sqrt(1 + t * t) / (m_gain * w * rfb_nom);
        c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
        // R1 is taken from the rounded C1 so that ω R1 C1 stays equal to t and the phase boost
        // survives the rounding of C1; rounding R1 is then the only phase error.
        r1_p = t / (w * c1_nom);
        r1_nom = ESeries.roundToNearest(r1_p, eSeriesR);
    }

    @Override
    public final void sweepAll(double[] eSeriesR, double[] eSeriesC, double[] eSeriesB) {
        // Each exact value is rounded on its own, so unlike computeAll the R1 and C1 pair is not
        // re-solved, and t can drift by the rounding of both.
        rfb_nom = ESeries.roundToNearest(rfb_p, eSeriesR);
        r1_nom = ESeries.roundToNearest(r1_p, eSeriesR);
        c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
    }

    @Override
    public final double[] getValues(int column) {
        return new double[]{freqFz1()};
    }

    @Override
    public final void setValue(String name, double value) throws CalcException {
        // Checking before the switch keeps the fz1 and fp0 formulas clear of a division by zero.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "C1":
                c1_p = value;
                c1_nom = value;
                break;
            case "R1":
                r1_p = value;
                r1_nom = value;
                break;
            case "Rfb1":
                rfb_p = value;
                rfb_nom = value;
                break;
            // Moving fz1 or fp0 keeps C1 and solves the matching resistor.
            case "fz1":
                // Solves fz1 = 1 / (2π R1 C1) for R1 with C1 held, and leaves the result
                // unrounded.
                r1_p = 1 / (value * 2 * Math.PI * c1_nom);
                r1_nom = r1_p;
                break;
            case "fp0":
                // Likewise, fp0 = 1 / (2π Rfb1 C1) fixes Rfb1 with C1 held.
                rfb_p = 1 / (value * 2 * Math.PI * c1_nom);
                rfb_nom = rfb_p;
                break;
        }
    }

    @Override
    public final void setSweep(String name, double value, double[] eSeriesR, double[] eSeriesC, double[] eSeriesB)
            throws CalcException {
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        // Fixing one part re-solves the others for the same boost frequency and gain.
        double w = 2 * Math.PI * m_f;
        double t = boostRatio();
        // k is the product Rfb1 · C1 that the gain at F requires, while t fixes the product ω R1
        // C1.
        double k = Math.sqrt(1 + t * t) / (m_gain * w);
        switch (name) {
            // Each derived part is computed from the already rounded part before it, so the
            // rounding of C1 is absorbed by R1 and Rfb1.
            case "Rfb1":
                rfb_p = value;
                rfb_nom = value;
                c1_p = k / value;
                c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
                r1_p = t / (w * c1_nom);
                r1_nom = ESeries.roundToNearest(r1_p, eSeriesR);
                break;
            case "C1":
                c1_p = value;
                c1_nom = value;
                rfb_p = k / value;
                rfb_nom = ESeries.roundToNearest(rfb_p, eSeriesR);
                // Here the entered C1 is exact, so Rfb1 and R1 both come straight from it.
                r1_p = t / (w * value);
                r1_nom = ESeries.roundToNearest(r1_p, eSeriesR);
                break;
            case "R1":
                r1_p = value;
                r1_nom = value;
                c1_p = t / (w * value);
                c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
                // Rfb1 uses the rounded C1, so the gain is met with the C1 that is actually
                // fitted.
                rfb_p = k / c1_nom;
                rfb_nom = ESeries.roundToNearest(rfb_p, eSeriesR);
                break;
        }
    }

    @Override
    public final Component findProperty(String name, boolean raw) {
        switch (name) {
            case "U1": {
                // U1 reports the minimum gain-bandwidth from gainBandwidth as both its exact and
                // its nominal value.
                double v = gainBandwidth();
                return new Component(this, name, -18, v, v);
            }
            case "C1":
                return new Component(this, name, 4, c1_p, c1_nom);
            case "Rfb1":
                return new Component(this, name, 1, rfb_p, rfb_nom);
            case "R1":
                return new Component(this, name, 1, r1_p, r1_nom);
            case "fz1":
            case "fp0":
                // Without raw, fz1 and fp0 fall through to the default case and return null.
                if (raw) {
                    double v = name.equals("fz1") ? freqFz1() : freqFp0();
                    return new Component(this, name, -18, v, v);
                }
            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean raw) {
        ArrayList list = new ArrayList();
        // The names zf1, pf0, cf, A and P added below match the keys of the TextLabels that
        // listChildren places.
        list.add(new Component(this, "Rfb1", 1, rfb_p, rfb_nom));
        list.add(new Component(this, "R1", 1, r1_p, r1_nom));
        list.add(new Component(this, "C1", 4, c1_p, c1_nom));
        list.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(
                TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth())));
        list.add(new Component(this, "zf1", -49, UnitFormatter.formatHertz(freqFz1())));
        if (raw) {
            list.add(new Component(this, "pf0", -49, UnitFormatter.formatHertz(freqFp0())));
        }
        list.add(new Component(this, "cf", -49, UnitFormatter.formatHertz(m_f)));

        // Sampling at m_f shows the gain and phase actually reached with the nominal parts, which
        // can differ from the request after rounding.
        Complex z = getSamples(0, new double[]{m_f}, new Complex[1])[0];
        double a = z.abs();
        list.add(new Component(this, "A", -49, TheApp.formatString(R.string.CtrCompSchA2,
                UnitFormatter.formatScientific(a), UnitFormatter.formatDb(UnitFormatter.voltageToDb(a)))));
        list.add(new Component(this, "P", -49, TheApp.formatString(R.string.CtrCompSchPhase1,
                UnitFormatter.formatDegrees(phaseOffset(z)))));
        return list;
    }

    @Override
    public final ArrayList listElements(boolean raw) {
        ArrayList list = new ArrayList();
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0), UnitFormatter.formatHertz(freqFp0())));
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompFz1), UnitFormatter.formatHertz(freqFz1())));

        Complex z = getSamples(0, new double[]{m_f}, new Complex[1])[0];
        double a = z.abs();
        list.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost), TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(a), UnitFormatter.formatDb(UnitFormatter.voltageToDb(a)))));
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(phaseOffset(z))));
        list.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));
        return list;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1}, {1, 1}, {1}, {1}};
    }

    @Override
    public final ArrayList listChildren(boolean raw) {
        // The schematic, then the Bode-style sketch: falling gain up to fz1, flat after it.
        ArrayList list = createDefaultElements();

        list.add(new ArrowedLine(Shape.colorFrame, new float[]{25, 25, 475}, new float[]{575, 400, 400})
                .withArrows(2, 2));
        list.add(new Line(Shape.colorGrid, new float[]{25, 75, 175, 425}, new float[]{550, 550, 500, 500}));
        list.add(new Line(Shape.colorGrid, new float[]{25, 50, 100, 150, 200, 425}, new float[]{475, 475, 425, 425, 475, 475}));
        list.add(new Line(Shape.colorAxis, 0.1f, new float[]{175, 175}, new float[]{400, 500}));
        list.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{250, 250}, new float[]{400, 500})
                .withArrows(2, 2));

        // pf0 is labelled only in raw mode, the same condition under which listProperties adds it.
        if (raw) {
            list.add(new Line(Shape.colorAxis, 0.1f, new float[]{175, 375}, new float[]{500, 400}));
            list.add(new TextLabel("fz1", 175, 405, ">fz1", 2));
            list.add(new TextLabel("fp0", 375, 405, ">fp0", 2));
            list.add(new TextLabel("pf0", 375, 435, 2));
        } else {
            list.add(new TextLabel(175, 405, "fz1", 2));
            list.add(new TextLabel(175, 480, "R1 C1", 2));
            list.add(new TextLabel(250, 510, "fboost", 2));
        }
        list.add(new TextLabel("cf", 250, 535, 2));
        list.add(new TextLabel("zf1", 175, 375, 2));
        list.add(new TextLabel("A", 250, 350, 2));
        list.add(new TextLabel("P", 250, 325, 2));
        return list;
    }

    // Static so the wizard can show the schematic without an instance.
    static ArrayList createDefaultElements() {
        ArrayList list = new ArrayList();

        list.add(new CompositeShape(200, 150, Shape.opAmp, "U1", 40, -15, 40, -100));
        list.add(new CompositeShape(50, 275, Shape.resistorVertical, "Rfb1", 20, -20, 20, -40));
        // This resistor has an empty name, and no property of the design corresponds to it.
        list.add(new CompositeShape(50, 175, Shape.resistorVertical, "", 20, -20, 20, -40));
        list.add(new CompositeShape(275, 200, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        list.add(new CompositeShape(200, 200, Shape.capacitorHorizontal, "C1", 0, 25, 12, -40, 2));
        list.add(new CompositeShape(50, 300, Shape.positiveRail, Shape.colorText, "Vout", -20, 30, 0, 0));

        list.add(new CompositeShape(50, 100, Shape.ground));

        list.add(new Line(new float[]{100, 150}, new float[]{75, 75}));
        list.add(new Line(new float[]{50, 175}, new float[]{200, 200}));
        list.add(new Line(new float[]{150, 150}, new float[]{125, 200}));
        list.add(new Line(new float[]{300, 350, 350, 450}, new float[]{200, 200, 100, 100}));

        list.add(new Junction(50, 200));
        list.add(new Junction(150, 200));
        list.add(new Junction(350, 100));

        list.add(new TextLabel(100, 85, TheApp.loadString(R.string.SchVref)));
        list.add(new TextLabel(450, 110, TheApp.loadString(R.string.CtrCompVerr), 1));

        return list;
    }
}
