/*
 * Sizes and reports an inverting op-amp Type II compensator built from Rfb1, R1, C1 and C2, with
 * corners fz1 = 1/(2π·R1·C1), fp1 = 1/(2π·R1·C1C2/(C1+C2)) and fp0 = 1/(2π·Rfb1·(C1+C2)).
 * loadProperties reads the boost frequency, the gain, and either a phase boost or an explicit
 * zero/pole pair. computeAll then sizes C1, C2 and R1 around the current Rfb1 and rounds them to
 * the supplied E-series tables. Each part keeps an exact and a nominal value; getSamples and the
 * frequency helpers read only the nominal ones, while sweepAll and the setters rebuild nominals
 * from exact values or from one edited part. listProperties, listElements and listChildren turn
 * the result into component rows, text pairs and a drawn schematic with a response sketch whose
 * labels share keys with the rows.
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
 * Implements Series so the same object also supplies a plotted response: getSamples gives the
 * complex gain, and getValues with getLabels give the fz1 and fp1 markers.
 */
final class TypeIICompensation extends CircuitElement implements Series {

    /**
     * Inputs cached by loadProperties: boost frequency in hertz, linear gain converted from
     * GainDb, phase boost in degrees, and the explicit zero and pole frequencies; m_p at 0 or
     * below selects the zero/pole inputs.
     */
    private double m_f;
    private double m_gain;
    private double m_p;
    private double m_z1;
    private double m_p1;

    /**
     * Each part has an exact value (_p) and a nominal value (_nom) that is either rounded to an
     * E-series table or kept as typed; -1 marks C1, C2 and R1 before computeAll or a setter fills
     * them.
     */
    private double c1_p = -1;
    private double c1_nom = -1;

    private double c2_p = -1;
    private double c2_nom = -1;

    /**
     * Rfb1 starts at 10 kΩ and computeAll never changes it, so it is the fixed resistor from which
     * the other three parts are sized.
     */
    private double rfb_p = 10e3;
    private double rfb_nom = 10e3;

    private double r1_p = -1;
    private double r1_nom = -1;

    /**
     * The Gain and GainDb defaults (3.162 and 10) describe the same gain, and Z1 and P1 start on
     * the Auto text so the phase boost is the filled-in input by default.
     */
    TypeIICompensation(int version) {
        super(CompensationType.CompensationOpAmpTypeII, version);

        AbstractMap props = getPropertySet();
        props.put("F", new Message(3, R.string.CtrInFreqBoost, "5000", 1, 1e6));
        props.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "10", -60.0, 120.0));
        props.put("Gain", new Message(3, R.string.CtrInGainBoost, "3.162", 1e-3, 1e6));
        props.put("P", new Message(3, R.string.CtrInPhaseBoost, "25", 1, 89));
        props.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.loadString(R.string.WzdInAuto), 0.1, 1e6));
        props.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.loadString(R.string.WzdInAuto), 1, 5e6));
    }

    /**
     * Far below fz1 the getSamples expression tends to −1/(jω·Rfb1·(C1+C2)), whose angle is +90°,
     * so subtracting 90 reports the phase the zero-pole pair adds on top of that baseline.
     */
    private static double phaseOffset(Complex z) {
        return z.argDegrees() - 90;
    }

    // True when no phase boost is given, so the zero and pole frequencies are used instead.
    private boolean isPhaseMode() {
        // loadProperties guarantees 0 < Z1 < P1 whenever this returns true.
        return m_p <= 0;
    }

    /**
     * The three corner helpers use only nominal values, so they describe the same rounded parts
     * that getSamples evaluates.
     */
    private double freqFz1() {
        return 1 / (r1_nom * 2 * Math.PI * c1_nom);
    }

    /**
     * Uses R1 with the series value C1·C2/(C1+C2); when C1 is much larger than C2 this approaches
     * 1/(2π·R1·C2).
     */
    private double freqFp1() {
        return 1 / (r1_nom * 2 * Math.PI * (c1_nom * c2_nom / (c1_nom + c2_nom)));
    }

    /**
     * solveRcPair always leaves C1 + C2 = 1/(2π·fbase·Rfb1), so right after it this returns fbase.
     */
    private double freqFp0() {
        return 1 / (rfb_nom * 2 * Math.PI * (c1_nom + c2_nom));
    }

    /**
     * Samples the response at fp1 and passes its magnitude, fp1 and 100 to multiplyAll; the result
     * is shown as the minimum op-amp GBW and is the reference for the U1 checks in setValue and
     * setSweep.
     */
    private double gainBandwidth() {
        double f = freqFp1();
        Complex z = getSamples(0, new double[]{f}, new Complex[1])[0];
        return CircuitElement.multiplyAll(z.abs(), f, 100.0);
    }

    /**
     * Re-sizes the other parts after one part is edited in a sweep, keeping the zero at Z1, the
     * pole at P1, and fp0 at the value fbase had before the edit. fbase comes from the exact
     * values, and parts derived after Rfb1 use its rounded value so the ratios hold for the
     * resistor actually chosen. Unknown keys change nothing.
     */
    private void applyGainMode(String key, double value, double[] eSeriesR, double[] eSeriesC) {
        double fz = m_z1;
        double fp = m_p1;
        double fbase = 1 / (rfb_p * 2 * Math.PI * (c1_p + c2_p));

        switch (key) {
            case "C2":
                c2_p = value;
                c2_nom = value;
                // Solves C2 = fz/(2π·fbase·fp·Rfb1) for Rfb1; this case returns early so the
                // shared rounding after the switch is skipped and C2 stays as typed.
                rfb_p = fz / (fp * (2 * Math.PI * fbase) * value);
                rfb_nom = ESeries.roundToNearest(rfb_p, eSeriesR);
                c1_p = (fp - fz) / (2 * Math.PI * fbase * fp * rfb_nom);
                r1_p = fbase * fp * rfb_nom / ((fp - fz) * fz);
                r1_nom = ESeries.roundToNearest(r1_p, eSeriesR);
                c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
                return;
            case "C1":
                c1_p = value;
                c1_nom = value;
                // Solves C1 = (fp − fz)/(2π·fbase·fp·Rfb1) for Rfb1; C2 then follows from the
                // rounded Rfb1 and is rounded after the switch.
                rfb_p = (fp - fz) / (fp * (2 * Math.PI * fbase) * value);
                rfb_nom = ESeries.roundToNearest(rfb_p, eSeriesR);
                c2_p = fz / (2 * Math.PI * fbase * fp * rfb_nom);
                r1_p = fbase * fp * rfb_nom / ((fp - fz) * fz);
                r1_nom = ESeries.roundToNearest(r1_p, eSeriesR);
                break;
            case "Rfb1":
                rfb_p = value;
                rfb_nom = value;
                // Keeps Rfb1 as typed and lets solveRcPair rebuild the other three parts; C2 is
                // rounded after the switch.
                solveRcPair(fbase, fp, fz);
                r1_nom = ESeries.roundToNearest(r1_p, eSeriesR);
                c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
                break;
            case "R1":
                r1_p = value;
                r1_nom = value;
                // Inverts R1 = fbase·fp·Rfb1/(fz·(fp − fz)); R1 keeps its typed value, so only the
                // derived parts are rounded.
                rfb_p = value * (fp - fz) * fz / (fp * fbase);
                rfb_nom = ESeries.roundToNearest(rfb_p, eSeriesR);
                c1_p = (fp - fz) / (fbase * 2 * Math.PI * fp * rfb_nom);
                c2_p = fz / (fbase * 2 * Math.PI * fp * rfb_nom);
                c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
                break;
            default:
                return;
        }
        // Shared rounding of C2 for the C1, Rfb1 and R1 cases.
        c2_nom = ESeries.roundToNearest(c2_p, eSeriesC);
    }

    /**
     * Re-sizes the remaining parts from one edited part when a phase boost is given. t = tan(P/2 +
     * 45°) places fz1 at F/t and fp1 at F·t, so F is their geometric mean, and Rfb1 =
     * 1/(gain·ω·t·C2) holds the gain at F. Each later part is sized from the already-rounded
     * earlier one; a name with no case leaves every part unchanged.
     */
    private void applyPhaseMode(String key, double value, double[] eSeriesR, double[] eSeriesC) {
        double w = 2 * Math.PI * m_f;
        // Example: P = 25 gives half = 57.5°, t ≈ 1.570 and t² − 1 ≈ 1.466, so C2 ≈ C1/1.466 and
        // fp1/fz1 = t² ≈ 2.46; for P between the 1 and 89 declared for that field, t > 1 and t² −
        // 1 stays positive.
        double half = Math.toRadians(m_p * 0.5 + 45.0);
        double t = Math.tan(half);

        switch (key) {
            case "R1":
                r1_p = value;
                r1_nom = value;
                c1_p = t / (r1_nom * w);
                c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
                // With C2 = C1/(t² − 1), the series value C1·C2/(C1+C2) equals C1/t², which makes
                // fp1 = t²·fz1.
                c2_p = c1_nom / (t * t - 1);
                c2_nom = ESeries.roundToNearest(c2_p, eSeriesC);
                // This Rfb1 makes fp0 = gain·F/t while the zero-pole pair contributes a factor t
                // at F, so the response magnitude at F equals m_gain up to rounding.
                rfb_p = 1 / (m_gain * w * t * c2_nom);
                rfb_nom = ESeries.roundToNearest(rfb_p, eSeriesR);
                break;
            case "C1":
                c1_p = value;
                c1_nom = value;
                r1_p = t / (c1_nom * w);
                r1_nom = ESeries.roundToNearest(r1_p, eSeriesR);
                c2_p = c1_nom / (t * t - 1);
                c2_nom = ESeries.roundToNearest(c2_p, eSeriesC);
                rfb_p = 1 / (m_gain * w * t * c2_nom);
                rfb_nom = ESeries.roundToNearest(rfb_p, eSeriesR);
                break;
            case "Rfb1":
                rfb_p = value;
                rfb_nom = value;
                c2_p = 1 / (m_gain * w * t * value);
                c2_nom = ESeries.roundToNearest(c2_p, eSeriesC);
                c1_p = c2_nom * (t * t - 1);
                c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
                r1_p = t / (c1_nom * w);
                r1_nom = ESeries.roundToNearest(r1_p, eSeriesR);
                break;
            case "C2":
                c2_p = value;
                c2_nom = value;
                rfb_p = 1 / (m_gain * w * t * c2_nom);
                rfb_nom = ESeries.roundToNearest(rfb_p, eSeriesR);
                c1_p = c2_nom * (t * t - 1);
                c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
                r1_p = t / (c1_nom * w);
                r1_nom = ESeries.roundToNearest(r1_p, eSeriesR);
                break;
        }
    }

    // Sets C1, C2 and R1 (exact and nominal) from the base pole frequency and the two corner frequencies.
    private void solveRcPair(double fbase, double fz, double fp) {
        // Every caller passes the pole frequency second and the zero frequency third, so here fz
        // holds the pole and fp the zero. With pole P and zero Z the results give C1 + C2 =
        // 1/(2π·fbase·Rfb1), R1·C1 = 1/(2π·Z) and R1·C1C2/(C1+C2) = 1/(2π·P), placing fp0, fz1 and
        // fp1 exactly on fbase, Z and P. C1 and R1 come out positive only when P > Z, and rfb_nom
        // must already be set.
        c1_nom = (fz - fp) / (2 * Math.PI * fbase * fz * rfb_nom);
        c1_p = c1_nom;
        c2_nom = fp / (2 * Math.PI * fbase * fz * rfb_nom);
        c2_p = c2_nom;
        r1_nom = fbase * fz * rfb_nom / (fp * (fz - fp));
        r1_p = r1_nom;
    }

    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        // GainDb, not Gain, is read here; mapValues derives each of the two fields from the other.
        m_f = params.getDouble("F");
        m_gain = UnitFormatter.dbVoltageRatio(params.getDouble("GainDb"));
        // These three use 0.0 as the getDoubleOr fallback, and the checks below treat 0 or less as
        // not given.
        m_p = params.getDoubleOr("P", 0.0);
        m_z1 = params.getDoubleOr("Z1", 0.0);
        m_p1 = params.getDoubleOr("P1", 0.0);

        // Without a phase boost both Z1 and P1 must be positive, and then Z1 must lie below P1,
        // which solveRcPair needs for positive C1 and R1.
        if (m_p <= 0 && (m_z1 <= 0 || m_p1 <= 0)) {
            throw new CalcException(TheApp.loadString(R.string.CtrExNoPhaseNoFr));
        }
        if (isPhaseMode() && m_z1 >= m_p1) {
            String msg = TheApp.formatString(
                    R.string.SchExMustLessThan3,
                    TheApp.loadString(R.string.CtrCompFz1),
                    TheApp.loadString(R.string.CtrCompFp1),
                    UnitFormatter.formatHertz(m_p1));
            throw new CalcException(msg);
        }
    }

    @Override
    public final Map mapValues(Object field, Object raw) {
        // Returns the other input fields to overwrite after one field is edited, or null when the
        // edited field has no dependents.
        Map map;

        if (field.equals("Gain")) {
            map = new HashMap(1);
            try {
                double linear = UnitFormatter.parseValue(raw.toString());
                // A non-positive or unparsable linear gain has no dB equivalent, so GainDb is
                // blanked.
                if (linear > 0) {
                    String db = UnitFormatter.formatScientific(UnitFormatter.voltageToDb(linear));
                    map.put("GainDb", db);
                } else {
                    map.put("GainDb", "");
                }
            } catch (NumberFormatException ignore) {
                map.put("GainDb", "");
            }
            return map;
        }

        if (field.equals("GainDb")) {
            map = new HashMap(1);
            try {
                double db = UnitFormatter.parseValue(raw.toString());
                double linear = UnitFormatter.dbVoltageRatio(db);
                String s = UnitFormatter.formatScientific(linear);
                map.put("Gain", s);
            } catch (NumberFormatException ignore) {
                map.put("Gain", "");
            }
            return map;
        }

        // Entering a phase boost resets Z1 and P1 to Auto, and entering either frequency resets P
        // to Auto, so only one input mode is filled at a time.
        if (field.equals("P")) {
            map = new HashMap(2);
            String auto = TheApp.loadString(R.string.WzdInAuto);
            map.put("Z1", auto);
            map.put("P1", auto);
            return map;
        }

        if (field.equals("Z1") || field.equals("P1")) {
            map = new HashMap(1);
            map.put("P", TheApp.loadString(R.string.WzdInAuto));
            return map;
        }

        return null;
    }

    @Override
    public double getScale() {
        // Geometric mean of fp1 and fz1; with a phase boost this is F, since (F/t)·(F·t) = F².
        return Math.sqrt(freqFp1() * freqFz1());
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
        // Both labels are returned for every column; getValues supplies the matching fz1 and fp1
        // values.
        return new String[]{"Fz1", "Fp1"};
    }

    @Override
    public boolean isVisible(int column) {
        return DefaultSeries.defaultVisible(this, column);
    }

    @Override
    public final Complex[] getSamples(int column, double[] freqs, Complex[] out) {
        // The numerator −1 + j·b0·ω equals −(1 + jω·R1·C1), and the denominator parts a1·ω² +
        // j·a0·ω equal jω·Rfb1·(C1+C2)·(1 + jω·R1·C1C2/(C1+C2)). out needs at least freqs.length
        // slots and is filled in place and returned; a frequency of 0 makes both denominator parts
        // zero.
        double c1 = c1_nom;
        double c2 = c2_nom;
        double rfb = rfb_nom;
        double r1 = r1_nom;

        double b0 = -(r1 * c1);
        double a0 = rfb * (c1 + c2);
        double a1 = -(r1 * c1 * c2 / (c1 + c2)) * a0;

        int n = freqs.length;
        for (int i = 0; i < n; i++) {
            double omega = 2 * Math.PI * freqs[i];
            out[i] = new Complex(-1.0, b0 * omega).divide(a1 * omega * omega, omega * a0);
        }
        return out;
    }

    @Override
    public final void computeAll(double[] eSeriesR, double[] eSeriesC, double[] eSeriesB) {
        // Both branches keep rfb_nom and size C1, C2 and R1 around it; R1 is rounded once after
        // the branch.
        if (isPhaseMode()) {
            double f = m_f;
            double fz = m_z1;
            double fp = m_p1;
            double g = m_gain;
            // fbase is the fp0 that makes the magnitude at F equal the gain:
            // (fp0/F)·(fp/fz)·√(fz²+F²)/√(fp²+F²) = g solved for fp0. Example: F = 5 kHz, fz = 1
            // kHz, fp = 25 kHz and g = 1 give 5000·√(650e6)·1000/(25000·√(26e6)) = 1000 Hz.
            solveRcPair(f * Math.sqrt(fp * fp + f * f) * fz * g / (fp * Math.sqrt(fz * fz + f * f)), fp, fz);
            c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
            c2_nom = ESeries.roundToNearest(c2_p, eSeriesC);
        } else {
            // Same sizing as the Rfb1 case of applyPhaseMode, starting from the fixed Rfb1.
            double w = 2 * Math.PI * m_f;
            double half = Math.toRadians(m_p * 0.5 + 45.0);
            double t = Math.tan(half);
            c2_p = 1 / (m_gain * w * t * rfb_nom);
            c2_nom = ESeries.roundToNearest(c2_p, eSeriesC);
            c1_p = c2_nom * (t * t - 1);
            c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
            r1_p = t / (w * c1_nom);
        }
        r1_nom = ESeries.roundToNearest(r1_p, eSeriesR);
    }

    @Override
    public final void sweepAll(double[] eSeriesR, double[] eSeriesC, double[] eSeriesB) {
        // Re-rounds every nominal from its exact value, which also replaces values typed through
        // setValue with their nearest table values.
        rfb_nom = ESeries.roundToNearest(rfb_p, eSeriesR);
        r1_nom = ESeries.roundToNearest(r1_p, eSeriesR);
        c1_nom = ESeries.roundToNearest(c1_p, eSeriesC);
        c2_nom = ESeries.roundToNearest(c2_p, eSeriesC);
    }

    @Override
    public final double[] getValues(int column) {
        return new double[]{freqFz1(), freqFp1()};
    }

    @Override
    public final void setValue(String name, double value) throws CalcException {
        // Sets a part or a target frequency without E-series rounding; every value must be
        // positive.
        if (value <= 0) {
            String msg = TheApp.formatString(R.string.SchExInvalidVal1, name);
            throw new CalcException(msg);
        }
        switch (name) {
            case "C1":
                c1_p = value;
                c1_nom = value;
                break;
            case "C2":
                c2_p = value;
                c2_nom = value;
                break;
            case "R1":
                r1_p = value;
                r1_nom = value;
                break;
            case "Rfb1":
                rfb_p = value;
                rfb_nom = value;
                break;
            // U1 changes no part and only checks an op-amp GBW against the design. Example: with a
            // computed GBW of 100 kHz, 75 kHz or more passes at once, below 3 kHz is rejected, and
            // in between C2 − 1/(2π·U1·R1) must not be positive.
            case "U1": {
                double gbw = gainBandwidth();
                if (value >= gbw * 0.75) break;
                double floor = gbw * 0.03;
                if (value < floor) {
                    String msg = TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(floor));
                    throw new CalcException(msg);
                }
                double w = 2 * Math.PI * value;
                double cr = c2_nom - 1 / (r1_nom * w);
                if (cr > 0) {
                    // The message reports the excess capacitance and its reactance 1/(ω·cr) at U1.
                    String msg = TheApp.formatString(
                            R.string.CtrMsgType2GBW3,
                            UnitFormatter.formatHertz(value),
                            UnitFormatter.formatFarad(cr),
                            UnitFormatter.formatResistance(1 / (w * cr)));
                    throw new CalcException(msg);
                }
                break;
            }
            // Moves fp0 while keeping the current fz1 and fp1, by re-solving C1, C2 and R1 around
            // the present Rfb1.
            case "fp0": {
                double fz = freqFz1();
                double fp = freqFp1();
                solveRcPair(value, fp, fz);
                break;
            }
            case "fp1": {
                double fz = freqFz1();
                // fp1 must stay above fz1, since solveRcPair gives negative C1 and R1 otherwise.
                if (value <= fz) {
                    String msg = TheApp.formatString(R.string.SchExMustGreaterThan2, "fz1", UnitFormatter.formatHertz(fz));
                    throw new CalcException(msg);
                }
                double fbase = freqFp0();
                solveRcPair(fbase, value, fz);
                break;
            }
            case "fz1": {
                double fp = freqFp1();
                if (value >= fp) {
                    String msg = TheApp.formatString(R.string.SchExMustLessThan2, "fp1", UnitFormatter.formatHertz(fp));
                    throw new CalcException(msg);
                }
                double fbase = freqFp0();
                solveRcPair(fbase, fp, value);
                break;
            }
        }
    }

    @Override
    public final void setSweep(String name, double value, double[] eSeriesR, double[] eSeriesC, double[] eSeriesB)
            throws CalcException {
        // Like setValue, but the other parts follow the edit and are rounded to the E-series
        // tables.
        if (value <= 0) {
            String msg = TheApp.formatString(R.string.SchExInvalidVal1, name);
            throw new CalcException(msg);
        }
        if (name.equals("U1")) {
            double gbw = gainBandwidth();
            if (value >= gbw * 0.75) return;
            double floor = gbw * 0.03;
            if (value < floor) {
                String msg = TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(floor));
                throw new CalcException(msg);
            }
            double w = 2 * Math.PI * value;
            // Unlike setValue, the reported capacitance and resistance are rounded to the tables.
            double cr = ESeries.roundToNearest(c2_nom - 1 / (r1_nom * w), eSeriesC);
            if (cr > 0) {
                String msg = TheApp.formatString(
                        R.string.CtrMsgType2GBW3,
                        UnitFormatter.formatHertz(value),
                        UnitFormatter.formatFarad(cr),
                        UnitFormatter.formatResistance(ESeries.roundToNearest(1 / (w * cr), eSeriesR)));
                throw new CalcException(msg);
            }
        }
        // U1 also reaches this dispatch after its checks, but neither helper has a case for it, so
        // no part changes.
        if (isPhaseMode()) {
            applyGainMode(name, value, eSeriesR, eSeriesC);
        } else {
            applyPhaseMode(name, value, eSeriesR, eSeriesC);
        }
    }

    @Override
    public final Component findProperty(String name, boolean raw) {
        // U1 reports the computed GBW as both exact and nominal; the corner frequencies are
        // offered only when raw is true, and any other name gives null.
        switch (name) {
            case "U1": {
                String key = "U1";
                double v = gainBandwidth();
                return new Component(this, key, -18, v, v);
            }
            case "C1":
                return new Component(this, "C1", 4, c1_p, c1_nom);
            case "C2":
                return new Component(this, "C2", 4, c2_p, c2_nom);
            case "Rfb1":
                return new Component(this, "Rfb1", 1, rfb_p, rfb_nom);
            case "R1":
                return new Component(this, "R1", 1, r1_p, r1_nom);
            default:
                if (raw) {
                    switch (name) {
                        case "fz1": {
                            String key = name;
                            double v = freqFz1();
                            return new Component(this, key, -18, v, v);
                        }
                        case "fp1": {
                            String key = name;
                            double v = freqFp1();
                            return new Component(this, key, -18, v, v);
                        }
                        case "fp0": {
                            String key = name;
                            double v = freqFp0();
                            return new Component(this, key, -18, v, v);
                        }
                    }
                }
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean raw) {
        ArrayList list = new ArrayList();
        // Rows come in fixed order: the four parts, U1 with its minimum GBW, the text rows zf1,
        // pf1 and, with raw, cf and pf0, then gain A and phase P; these text keys match the
        // TextLabel keys placed by listChildren.
        list.add(new Component(this, "Rfb1", 1, rfb_p, rfb_nom));
        list.add(new Component(this, "R1", 1, r1_p, r1_nom));
        list.add(new Component(this, "C1", 4, c1_p, c1_nom));
        list.add(new Component(this, "C2", 4, c2_p, c2_nom));

        double gbw = gainBandwidth();
        String opamp = TheApp.loadString(R.string.LblOA);
        list.add(new Component(this, "U1", 47, opamp).addDetail(
                TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw)));

        double fz = freqFz1();
        double fp = freqFp1();
        list.add(new Component(this, "zf1", -49, UnitFormatter.formatHertz(fz)));
        list.add(new Component(this, "pf1", -49, UnitFormatter.formatHertz(fp)));

        // Gain and phase are measured at F, or with raw at √(fz1·fp1), the geometric mean of the
        // two corners.
        double fmark = m_f;
        if (raw) {
            fmark = Math.sqrt(fz * fp);
            list.add(new Component(this, "cf", -49, TheApp.formatString(
                    R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(fmark))));
            list.add(new Component(this, "pf0", -49, UnitFormatter.formatHertz(freqFp0())));
        }

        Complex z = getSamples(0, new double[]{fmark}, new Complex[1])[0];
        double a = z.abs();
        String gainText = TheApp.formatString(R.string.CtrCompSchA2,
                UnitFormatter.formatScientific(a),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(a)));
        list.add(new Component(this, "A", -49, gainText));

        double phase = phaseOffset(z);
        String phaseText = TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(phase));
        list.add(new Component(this, "P", -49, phaseText));
        return list;
    }

    @Override
    public final ArrayList listElements(boolean raw) {
        ArrayList list = new ArrayList();

        // Same measurements as listProperties, given as label/value text pairs with the GBW
        // appended last.
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0), UnitFormatter.formatHertz(freqFp0())));

        double fz = freqFz1();
        double fp = freqFp1();
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompFz1), UnitFormatter.formatHertz(fz)));
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(fp)));

        double fmark = m_f;
        if (raw) {
            fmark = Math.sqrt(fz * fp);
            list.add(new StringPair(TheApp.loadString(R.string.CtrFboost), UnitFormatter.formatHertz(fmark)));
        }

        Complex z = getSamples(0, new double[]{fmark}, new Complex[1])[0];
        double a = z.abs();
        String text = TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(a),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(a)));
        list.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost), text));

        double phase = phaseOffset(z);
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(phase)));
        list.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));
        return list;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1}, {1, 1}, {1}, {1}, {1}};
    }

    @Override
    public final ArrayList listChildren(boolean raw) {
        // Adds a response sketch beside the schematic: a double-arrowed axis frame, two grid
        // traces, vertical markers at x = 175 and x = 325 under the fz1 and fp1 labels, and two
        // double-arrowed lines at x = 250.
        ArrayList list = buildBaseShapes();

        list.add(new ArrowedLine(Shape.colorFrame,
                new float[]{25, 25, 475}, new float[]{575, 400, 400})
                .withArrows(2, 2));

        list.add(new Line(Shape.colorGrid, new float[]{25, 75, 175, 325, 425}, new float[]{550, 550, 500, 500, 450}));
        list.add(new Line(Shape.colorGrid, new float[]{25, 50, 100, 150, 200, 300, 350, 425}, new float[]{475, 475, 425, 425, 475, 475, 425, 425}));

        if (raw) {
            list.add(new Line(Shape.colorAxis, 0.1f, new float[]{175, 375}, new float[]{500, 400}));
        }

        list.add(new Line(Shape.colorAxis, 0.1f, new float[]{175, 175}, new float[]{400, 500}));
        list.add(new Line(Shape.colorAxis, 0.1f, new float[]{325, 325}, new float[]{400, 500}));
        list.add(new Line(Shape.colorAxis, 0.1f, new float[]{225, 275}, new float[]{425, 425}));

        list.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{250, 250}, new float[]{400, 500})
                .withArrows(2, 2));
        list.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{250, 250}, new float[]{425, 475})
                .withArrows(2, 2));

        TextLabel label;
        // With raw, labels are created with keys (fz1, fp1, fp0, pf0, cf) that match rows from
        // findProperty and listProperties; otherwise they are fixed text naming the parts that set
        // each corner.
        if (raw) {
            list.add(new TextLabel("fz1", 175, 405, ">fz1", 2));
            list.add(new TextLabel("fp1", 325, 405, ">fp1", 2));
            list.add(new TextLabel("fp0", 375, 405, ">fp0", 2));
            list.add(new TextLabel("pf0", 375, 435, 2));
            label = new TextLabel("cf", 200, 510);
        } else {
            list.add(new TextLabel(175, 405, "fz1", 2));
            list.add(new TextLabel(175, 480, "R1 C1", 2));
            list.add(new TextLabel(325, 405, "fp1", 2));
            list.add(new TextLabel(325, 510, "R1 C2", 2));
            label = new TextLabel(250, 510, "fboost", 2);
        }
        list.add(label);

        list.add(new TextLabel("zf1", 175, 375, 2));
        list.add(new TextLabel("pf1", 325, 375, 2));
        list.add(new TextLabel("A", 250, 350, 2));
        list.add(new TextLabel("P", 250, 325, 2));
        list.add(new TextLabel(175, 550, "C1 >> C2"));

        return list;
    }

    /**
     * Reads no instance state, so the circuit drawing is the same whatever the part values; names
     * on the op-amp, resistors and capacitors match the component keys used by findProperty and
     * listProperties, while the second vertical resistor has an empty name and no matching
     * component.
     */
    static ArrayList buildBaseShapes() {
        ArrayList list = new ArrayList();

        list.add(new CompositeShape(200, 150, Shape.opAmp, "U1", 40, -15, 40, -100));
        list.add(new CompositeShape(50, 275, Shape.resistorVertical, "Rfb1", 20, -20, 20, -40));
        list.add(new CompositeShape(50, 175, Shape.resistorVertical, "", 20, -20, 20, -40));
        list.add(new CompositeShape(275, 200, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        list.add(new CompositeShape(200, 200, Shape.capacitorHorizontal, "C1", 0, 25, 12, -40, 2));
        list.add(new CompositeShape(250, 250, Shape.capacitorHorizontal, "C2", -25, 10, 25, 10));
        list.add(new CompositeShape(50, 300, Shape.positiveRail, Shape.colorText, "Vout", -20, 30, 0, 0));

        list.add(new CompositeShape(50, 100, Shape.ground));

        list.add(new Line(new float[]{100, 150}, new float[]{75, 75}));
        list.add(new Line(new float[]{50, 175}, new float[]{200, 200}));
        list.add(new Line(new float[]{150, 150, 225}, new float[]{125, 250, 250}));
        list.add(new Line(new float[]{300, 350, 350, 450}, new float[]{250, 250, 100, 100}));

        list.add(new Junction(50, 200));
        list.add(new Junction(150, 200));
        list.add(new Junction(350, 200));
        list.add(new Junction(350, 100));

        list.add(new TextLabel(100, 85, TheApp.loadString(R.string.SchVref)));
        list.add(new TextLabel(450, 110, TheApp.loadString(R.string.CtrCompVerr), 1));

        return list;
    }
}
