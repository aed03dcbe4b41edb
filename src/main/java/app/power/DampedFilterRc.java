/*
 * Sizes and analyses an input filter made of a series inductor with winding resistance DCR, a
 * shunt capacitor C with ESR, and a damping branch of capacitor Cd in series with resistor R, all
 * feeding a resistive load. computeAll turns the attenuation, frequency and load read by
 * loadProperties into ideal L and C. It rounds them to the supplied standard value series, then
 * derives Cd and R and locates the output impedance peak. setValue, setSweep and sweepAll later
 * revise parts of that design. Each ideal value has a rounded twin in the field ending in 2, and
 * only the twins, together with ESR and DCR, feed the impedance and transfer curves returned
 * through the Series methods.
 */
package app.power;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;
import math.GoldenSectionSearch;

import model.CalcException;
import model.Series;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * RC damped raltatec (R-L-C-Cd)
 */
final class DampedFilterRc extends CircuitElement implements GoldenSectionSearch.ComparisonTest, Series  {
    /**
     * Required attenuation as a voltage ratio; computeCutoff divides by sqrt(_k - 1), so values at
     * or below 1 give an infinite or NaN corner frequency.
     */
    private double _k = 0.;              /* attenuation */
    /**
     * Frequency in Hz at which the attenuation is required; loadProperties scales the F property,
     * given in kHz, by 1E3.
     */
    private double _f = 0.;              /* filter frequency */
    private double _rl = 0.;             /* load resistance */
    /**
     * Each part has an ideal value here and a series-rounded value in the matching field ending in
     * 2; -1 marks a part not yet sized, while ESR and DCR have a single value and start at zero.
     */
    private double _c = -1., _cd = -1., _inductor = -1., _esr = 0., _dcr = 0., _resistance = -1.;
    /**
     * The rounded values drive every calculation; the ideal ones are shown beside them and serve
     * as the start point for re-rounding in sweepAll and, for _cd, as the lower limit in setSweep.
     */
    private double _c2 = -1., _cd2 = -1., _inductor2 = -1., _resistance2 = -1.;
    /**
     * Frequency in Hz of the |Zout| peak; labels, scale and values all read it, so it is
     * recomputed after every change to a rounded part, ESR or DCR.
     */
    private double _peakFrequency = 0.;

    /**
     * Registers the editable inputs with their defaults and bounds; the parts stay unsized until
     * computeAll runs.
     */
    DampedFilterRc(int ord) {
        super(PowerTopology.InputDampedFilterRC, ord);

        AbstractMap<String, Message> map = getPropertySet();

        // Att and AttDbU hold the same requirement as a ratio and in dB (100 and 40 by default);
        // mapValues keeps them in step when either one is edited.
        map.put("Att", new Message(3, R.string.PwrInAtt, "100", 1.1, 1E4));
        map.put("AttDbU", new Message(3, R.string.PwrInAttDb, "40", 0., 80.));
        map.put("F", new Message(3, R.string.PwrConvInFswK, "100", 1., 1E4));
        map.put("R", new Message(3, R.string.PwrInLoadMax, "12/1", 0.01, 1E6));
    }

    /**
     * Find the frequency of the |Zout| peak
     *
     * @return peak frequency
     */
    private double findPeakFrequency() {
        // Search the |Zout| peak between these angular frequencies
        double k0 = 1. / (Math.sqrt(_cd2 * _inductor2) * 2.);
        // The bracket runs from half the resonance of L with Cd to twice the resonance of L with
        // C, both in rad/s; with L = 10 µH, C = 1 µF and Cd = 10 µF it spans 5E4 to about 6.32E5
        // rad/s. Every rounded value read by computeZout must be set before this runs.
        double k1 = 2. / (Math.sqrt(_c2 * _inductor2));
        // The search drives test, which compares |Zout| at two angular frequencies, to settle on
        // the peak inside the bracket.
        double km = GoldenSectionSearch.minimize(k0, k1, 6.283185307179586, this);

        // Converts rad/s back to Hz for storage in _peakFrequency.
        return km / 6.283185307179586;
    }

    /**
     * Compute attenuation
     *
     * @return attenuation
     */
    private double computeAttenuation() {
        // Only L, C, ESR and DCR at the required frequency enter this estimate; Cd, R and the load
        // do not.
        double w = _f * 6.283185307179586;
        // The numerator adds DCR² and ESR² to (wL − 1/(wC))², written out so the cross term
        // appears as −2L/C; the denominator is the squared magnitude of the C branch.
        double v = _dcr * _dcr + _esr * _esr + 1. / (w * _c2) * (1. / (w * _c2)) + (w * _inductor2) * (w * _inductor2) - _inductor2 * 2. / _c2;
        double z = _esr * _esr + 1. / (w * _c2) * (1. / (w * _c2));
        // Example: f = 100 kHz, L = 10 µH, C = 1 µF and no ESR or DCR give v ≈ 22.0 and z ≈ 2.53,
        // so the returned ratio is about 2.95.
        return Math.sqrt(v / z);
    }

    /**
     * Build our schematic
     *
     * @return list of diagram items
     */
    static ArrayList buildDiagramItems() {
        // Coordinates are in drawing units; the text ids DCR, ESR, R, Rload, L, C, Cd, Fr, Att and
        // Zo match the Component ids produced by listProperties and findProperty.
        ArrayList items = new ArrayList();

        // Base line
        items.add(new drawing.CompositeShape(75f, 150f, Shape.resistorHorizontal, "DCR", 0f, 20f, 0f, -35f));
        items.add(new drawing.CompositeShape(300f, 125f, Shape.resistorVertical, "ESR", 20f, -20f, 20f, -40f));
        items.add(new drawing.CompositeShape(400f, 125f, Shape.resistorVertical, "R", 20f, -20f, 20f, -40f));
        items.add(new drawing.CompositeShape(500f, 50f, Shape.resistorVertical, "Rload", 20f, -20f, 20f, -40f));

        items.add(new drawing.CompositeShape(175f, 150f, Shape.inductorHorizontal, "L", 0f, 20f, 30f, 20f));
        items.add(new drawing.CompositeShape(300f, 25f, Shape.capacitorVertical, "C", 10f, 0f, 10f, -40f));
        items.add(new drawing.CompositeShape(400f, 25f, Shape.capacitorVertical, "Cd", 10f, 0f, 10f, -40f));

        // Grounds
        items.add(new drawing.CompositeShape(300f, -25f, Shape.chassisGround));
        items.add(new drawing.CompositeShape(400f, -25f, Shape.chassisGround));
        items.add(new drawing.CompositeShape(500f, -25f, Shape.chassisGround));

        // Wire lines
        items.add(new Line(new float[]{0f, 50f}, new float[]{150f, 150f}));
        items.add(new Line(new float[]{300f, 500f, 500f}, new float[]{150f, 150f, 75f}));

        // Joints
        items.add(new drawing.Junction(300f, 150f));
        items.add(new drawing.Junction(400f, 150f));

        // Text
        items.add(new TextLabel("Fr", 25f, -100f));
        items.add(new TextLabel("Att", 25f, -125f));
        items.add(new TextLabel("Zo", 25f, -150f));

        return items;
    }

    /**
     * Get load attenuation text
     *
     * @return text
     */
    private String attenuationText() {
        // Shows the ratio from computeAttenuation both in scientific form and in dB.
        double att = computeAttenuation();

        // Print Load Attenuation
        return TheApp.formatString(R.string.PwrSchAtt2,
                UnitFormatter.formatScientific(att), UnitFormatter.formatDb(UnitFormatter.voltageToDb(att)));
    }

    /**
     * Compute loaded transfer function
     *
     * @param x - freq
     * @param line - buffer for result
     */
    private Complex[] computeLoadedTransfer(double[] x, Complex[] line) {
        // The loaded gain is a ratio of polynomials in jw whose coefficients depend only on the
        // rounded parts and the load, so they are computed once before the loop.
        double z0 = (_c2 * _esr + _cd2 * _resistance2) * _rl;
        double z1 = _cd2 * _c2 * _resistance2 * _esr * _rl;
        double z2 = (_c2 * _esr + _cd2 * _resistance2) * (_rl + _dcr) + (_c2 + _cd2) * _dcr * _rl + _inductor2;
        double z3 = _cd2 * _c2 * (_dcr * _rl * (_esr + _resistance2) + _resistance2 * _esr * (_dcr + _rl)) + _c2 * _inductor2 * (_rl + _esr) + _cd2 * _inductor2 * (_rl + _resistance2);
        double z4 = _cd2 * _c2 * _inductor2 * (_esr * _rl + _rl * _resistance2 + _resistance2 * _esr);
        double w;

        int n = x.length;
        // Each x is a frequency in Hz, turned into rad/s; results are written into line, which
        // must hold at least x.length entries, and that same array is returned. At w = 0 the gain
        // reduces to Rl / (Rl + DCR), e.g. 12 / 12.1 ≈ 0.992 with a 12 Ω load and 0.1 Ω DCR.
        for (int i = 0; i < n; i++) {
            w = x[i] * 6.283185307179586;

            // Bode method
            line[i] = new Complex(_rl - z1 * w * w, z0 * w).
                    divide(_rl + _dcr - z3 * w * w, z2 * w - w * w * z4 * w);
        }
        return line;
    }

    /**
     * Compute resonance cutoff
     *
     * @return cutoff frequency
     */
    private double computeCutoff() {
        // Taper point
        return _f / Math.sqrt(_k - 1.);
    }

    /**
     * Get |Zout| at angular frequency x
     *
     * @param x - angular frequency
     * @return Zout
     */
    private double computeZout(double x) {
        // Output impedance seen from the load: the L-with-DCR, C-with-ESR and Cd-with-R branches
        // in parallel, found by summing reciprocals. x is in rad/s; at zero the capacitive
        // reactances become infinite.
        Complex rl = new Complex(_dcr, _inductor2 * x);
        Complex rc =  new Complex(_esr, -1. / (_c2 * x));
        Complex rcd =  new Complex(_resistance2, -1. / (_cd2 * x));

        return rl.reciprocal().add(rc.reciprocal()).add(rcd.reciprocal()).reciprocal().abs();
    }

    /**
     * Compute output impedance
     *
     * @param x - freq
     * @param line - buffer for result
     */
    private Complex[] computeOutputImpedance(double[] x, Complex[] line) {
        // Same impedance as computeZout, written as a rational function of jw for the whole sweep;
        // at w = 0 the numerator is DCR and the denominator 1, so the curve starts at the winding
        // resistance.
        double z0 = (_c2 * _esr + _cd2 * _resistance2) * _dcr + _inductor2;
        double z1 = _c2 * _esr * (_cd2 * _resistance2 * _dcr + _inductor2) + _cd2 * _inductor2 * _resistance2;
        double z2 = _cd2 * _c2 * _inductor2 * _resistance2 * _esr;
        double z3 = (_esr + _dcr) * _c2 + (_dcr + _resistance2) * _cd2;
        double z4 = _cd2 * _c2 * (_dcr * _esr + (_dcr + _esr) * _resistance2) + (_c2 + _cd2) * _inductor2;
        double z5 = _inductor2 * _cd2 * _c2 * (_esr + _resistance2);
        double w;

        // x holds Hz, converted to rad/s per point; line is filled and returned as in
        // computeLoadedTransfer.
        int n = x.length;
        for (int i = 0; i < n; i++) {
            w = x[i] * 6.283185307179586;

            // Bode method
            line[i] = new Complex(_dcr - z1 * w * w, z0 * w - z2 * w * w * w).
                    divide(1. - z4 * w * w, z3 * w - w * w * z5 * w);
        }
        return line;
    }

    /**
     * Compute unloaded transfer function
     *
     * @param x - freq
     * @param line - buffer for result
     */
    private Complex[] computeUnloadedTransfer(double[] x, Complex[] line) {
        // Gain with no load; at w = 0 numerator and denominator are both 1, so the curve starts at
        // unity.
        double z0 = _resistance2 * _esr * _c2 * _cd2;
        double z1 = _cd2 * _resistance2 + _c2 * _esr + (_cd2 + _c2) * _dcr;
        double z2 = (_esr + _dcr) * _c2 * _cd2 * _resistance2 + (_cd2 + _c2) * _inductor2 + _c2 * _cd2 * _dcr * _esr;
        double z3 = (_resistance2 + _esr) * _inductor2 * _c2 * _cd2;
        double z4 = _cd2 * _resistance2 + _c2 * _esr;
        double w;

        int n = x.length;
        for (int i = 0; i < n; i++) {
            w = x[i] * 6.283185307179586;

            // Bode method
            line[i] = new Complex(1. - z0 * w * w, z4 * w).
                    divide(1. - z2 * w * w, z1 * w - w * w * z3 * w);
        }
        return line;
    }

    /**
     * Compute the damping resistor and the |Zout| peak frequency.
     */
    private void updateDerived(double[] resistorValues) {
        // Damping resistor from the Cd/C ratio
        double x = _cd2 / _c2;
        // x is Cd / C; e.g. x = 10, L = 10 µH and C = 1 µF give sqrt(1E-5 · 34 · 12 / (1E-6 · 100
        // · 28)) ≈ 1.21 Ω. Callers must set the rounded L, C and Cd first.
        _resistance = Math.sqrt(_inductor2 * (3 * x + 4) * (2 + x) / (_c2 * x * x * (8 + x + x)));

        // The rounded R must be in place before the peak search, because computeZout reads
        // _resistance2.
        _resistance2 = ESeries.floorValue(_resistance, resistorValues);

        // Frequency of the |Zout| peak
        _peakFrequency = findPeakFrequency();
    }

    /**
     * Re-calculate Cd and R from the chosen C
     *
     * @param resistorValues - resistor series values
     * @param capacitorValues - capacitor series values
     */
    private void recomputeDesign(double[] resistorValues, double[] capacitorValues) {
        // Cd reference value
        _cd = 6. * _c2;

        // Series value for 10 * C
        _cd2 = ESeries.ceilingValue(_c2 * 10., capacitorValues);

        // Damping resistor and |Zout| peak
        updateDerived(resistorValues);
    }

    @Override
    public int getCount() {
        // Three curves, in the order used by getNames and getSamples: output impedance, unloaded
        // gain, loaded gain.
        return 3;
    }

    @Override
    public String[] getNames() {
        return new String[]{
                TheApp.loadString(R.string.PwrZout),
                TheApp.loadString(R.string.PwrUnload),
                TheApp.loadString(R.string.PwrLoad)
        };
    }

    @Override
    public String[] getLabels(int idx) {
        // Only the impedance curve gets a label, the peak |Zout| value; other indexes return null.
        switch (idx) {
            case 0:
                return new String[]{
                        UnitFormatter.formatResistance(computeZout(_peakFrequency * 6.283185307179586))
                };
        }
        return null;
    }

    @Override
    public double getScale() {
        // The x scale is the |Zout| peak frequency in Hz, set by findPeakFrequency.
        return _peakFrequency;
    }

    @Override
    public boolean isVisible(int idx) {
        // Index 0, the output impedance curve, is reported hidden; the two gain curves are
        // visible.
        return idx != 0;
    }

    @Override
    public float[][] getPoints() {
        return new float[][]{{1f, 1f}, {1f}, {1f}};
    }

    /**
     * Keeps the ratio and dB forms of the attenuation in step: editing one returns the other
     * recomputed, e.g. Att 100 gives AttDbU 40 as in the defaults. Fields other than these two
     * return null.
     */
    @Override
    public Map mapValues(Object field, Object newValue) {
        if (field.equals("Att")) {
            Map<String, String> changes = new HashMap<>();
            double val;
            try {
                val = UnitFormatter.parseValue(newValue.toString());
                // A ratio must be positive to have a dB value; zero, negative or unparsable input
                // clears AttDbU instead.
                if (val > 0.) {
                    val = UnitFormatter.voltageToDb(val);
                    changes.put("AttDbU", UnitFormatter.formatScientific(val));
                    return changes;
                }
            } catch (NumberFormatException e) {
                // Fallthrough
            }
            changes.put("AttDbU", "");
            return changes;
        } else if (field.equals("AttDbU")) {
            Map<String, String> changes = new HashMap<>();
            double val;
            try {
                val = UnitFormatter.parseValue(newValue.toString());
                // Zero dB is accepted here, as a ratio of 1, unlike a zero ratio above; negative
                // or unparsable input clears Att.
                if (val >= 0.) {
                    val = UnitFormatter.dbVoltageRatio(val);
                    changes.put("Att", UnitFormatter.formatScientific(val));
                    return changes;
                }
            } catch (NumberFormatException e) {
                // Fallthrough
            }
            changes.put("Att", "");
            return changes;
        }
        return null;
    }

    @Override
    public Component findProperty(String id, boolean editable) {
        switch (id) {
            case "C":
                return new Component(this, id, 4, _c, _c2);
            case "Cd":
                return new Component(this, id, 5, _cd, _cd2);
            case "ESR":
                return new Component(this, id, 1, _esr, _esr);
            case "DCR":
                return new Component(this, id, 1, _dcr, _dcr);
            case "R":
                // R is offered only when editable; otherwise the break leads to the null return.
                if (!editable) {
                    break;
                }
                return new Component(this, id, 1, _resistance, _resistance2);
            case "L":
                return new Component(this, id, 7, _inductor, _inductor2);
        }
        return null;
    }

    @Override
    public ArrayList listProperties(boolean editable) {
        // Rounded values sit beside the ideal ones; the last four entries carry preformatted text
        // for the Rload, Fr, Att and Zo labels instead of a pair of values.
        ArrayList ret = new ArrayList();

        // C, ESR, C...
        ret.add(new Component(this, "C", 5, _c, _c2));
        ret.add(new Component(this, "Cd", 5, _cd, _cd2));
        ret.add(new Component(this, "L", 7, _inductor, _inductor2));
        ret.add(new Component(this, "DCR", 1, _dcr, _dcr));
        ret.add(new Component(this, "ESR", 1, _esr, _esr));

        // R
        ret.add(new Component(this, "R", 1, _resistance, _resistance2));

        // Load resistance
        String val = UnitFormatter.formatResistance(_rl);
        ret.add(new Component(this, "Rload", -49, val));

        // Frequency
        val = TheApp.formatString(R.string.PwrSchFreq1, UnitFormatter.formatHertz(_f));
        ret.add(new Component(this, "Fr", -49, val));

        // Attenuation
        val = attenuationText();
        ret.add(new Component(this, "Att", -49, val));

        // Zout
        val = TheApp.formatString(R.string.PwrSchAbsZout2,
                UnitFormatter.formatResistance(computeZout(6.283185307179586 * _peakFrequency)),
                UnitFormatter.formatHertz(_peakFrequency));
        ret.add(new Component(this, "Zo", -49, val));

        return ret;
    }

    @Override
    public ArrayList listElements(boolean editable) {
        // Two summary rows: attenuation at the required frequency, and the peak |Zout| with its
        // frequency.
        ArrayList ret = new ArrayList(2);

        // Attenuation
        double att = computeAttenuation();
        ret.add(new StringPair(TheApp.loadString(R.string.PwrAtt),
                String.format("%1$s (%2$s) @ %3$s",
                        UnitFormatter.formatScientific(att),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(att)),
                        UnitFormatter.formatHertz(_f))));

        // Zout
        ret.add(new StringPair(TheApp.loadString(R.string.PwrMaxAbsZout),
                String.format("%1$s @ %2$s",
                        UnitFormatter.formatResistance(computeZout(6.283185307179586 * _peakFrequency)),
                        UnitFormatter.formatHertz(_peakFrequency))));

        return ret;
    }

    @Override
    public ArrayList listChildren(boolean editable) {
        return buildDiagramItems();
    }

    /**
     * Reads the requirement only; nothing is sized until computeAll runs, and computeAll depends
     * on _k, _f and _rl set here.
     */
    @Override
    public void loadProperties(ParamMap op) throws CalcException {
        // Get attenuation
        _k = op.getDouble("Att");

        // Filter frequency
        _f = op.getDouble("F") * 1E3;

        // Load resistor
        _rl = op.getDouble("R");
    }

    /**
     * Applies a typed value to one part without re-deriving the rest. Negatives are rejected for
     * every id, zero is allowed only for DCR and ESR, and both the ideal and rounded fields take
     * the value.
     */
    @Override
    public void setValue(String id, double value) throws CalcException {
        if (value < 0.) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        switch(id) {
            case "DCR":         // DCR
                _dcr = value;
                break;
            case "ESR":         // ESR
                _esr = value;
                break;
            case "C":           // Capacitance
                if (value <= 0.) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
                }
                _c = value;
                _c2 = value;

                // Keep Cd >= 6 * C
                if (value > _cd2 / 6.) {
                    // Raises Cd to six times the new C when C exceeds a sixth of the current Cd,
                    // e.g. Cd = 10 µF with C = 2 µF gives Cd = 12 µF. While Cd is still -1 this
                    // always happens.
                    _cd = value * 6.;
                    _cd2 = _cd;
                }
                break;
            case "L":           // Inductance
                if (value <= 0.) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
                }
                _inductor = value;
                _inductor2 = value;
                break;
            case "R":           // Resistance
                if (value <= 0.) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
                }
                _resistance = value;
                _resistance2 = value;
                break;
            case "Cd":          // Capacitance (compensating)
                if (value <= 0.) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
                }
                _cd = value;
                _cd2 = value;

                // Keep Cd >= 6 * C
                if (value < _c2 * 6.) {
                    // Mirror rule: a Cd below six times C pulls C down to Cd / 6.
                    _c = value / 6.;
                    _c2 = _c;
                }
                break;
            default:
                // Unknown ids are only checked, and they return before the peak search.
                if (value <= 0.) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
                }
                return;
        }
        // Update the |Zout| peak frequency
        _peakFrequency = findPeakFrequency();
    }

    /**
     * Resizes the design around one chosen part, rounding the others to the supplied series. C and
     * L keep the corner frequency from computeCutoff and solve for the other reactive part; Cd may
     * only rise above its reference; DCR and ESR change alone.
     */
    @Override
    public void setSweep(String id, double value, double[] resistorValues, double[] capacitorValues, double[] inductorValues)
            throws CalcException {
        if (value < 0.) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        switch(id) {
            case "DCR":         // DCR
                // DCR must stay below the load resistance.
                if (value >= _rl) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatResistance(_rl)));
                }
                _dcr = value;
                break;
            case "ESR":         // ESR
                _esr = value;
                break;
            case "C":           // Capacitance
                if (value <= 0.) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
                }

                // Maximum f∘
                double w = computeCutoff() * 6.283185307179586;
                // Fix C, tweak L for taper at f∘
                _c = value;
                _c2 = value;
                // L = 1 / (w² C) keeps the LC corner: with k = 100 and f = 100 kHz the corner is
                // about 10.05 kHz, so C = 1 µF gives L ≈ 250.7 µH before rounding.
                _inductor = 1. / (w * w * value);
                // Adjust to a real L value
                _inductor2 = ESeries.ceilingValue(_inductor, inductorValues);

                // Re-derive Cd and R
                recomputeDesign(resistorValues, capacitorValues);
                // Return, not break: recomputeDesign has already refreshed _peakFrequency.
                return;
            case "L":           // Inductance
                if (value <= 0.) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
                }

                // Maximum f∘
                double v = computeCutoff() * 6.283185307179586;
                // Fix L
                _inductor = value;
                // Mirror of the C case: C = 1 / (w² L) is rounded with the capacitor series, and
                // recomputeDesign then replaces any earlier Cd or R choice.
                _inductor2 = value;

                // Tweak C
                _c = 1. / (v * v * value);
                // Adjust to real C value
                _c2 = ESeries.ceilingValue(_c, capacitorValues);

                // Re-derive Cd and R
                recomputeDesign(resistorValues, capacitorValues);
                return;
            case "Cd":          // Capacitance (compensating)
                if (value <= 0.) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
                }
                // _cd is the six-times-C reference set by recomputeDesign or setValue, so a swept
                // Cd cannot drop below it; e.g. with C = 1 µF, 4.7 µF is rejected.
                if (value < _cd) {
                    // Lower limit
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatFarad(_cd)));
                }
                // Only Cd changes here; updateDerived re-derives R from the new Cd / C ratio and
                // finds the new peak.
                _cd2 = value;
                updateDerived(resistorValues);
                return;
            default:
                if (value <= 0.) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
                }
                return;
        }
        // Update the |Zout| peak frequency
        _peakFrequency = findPeakFrequency();
    }

    /**
     * Re-rounds the ideal L and C with the given series, then rebuilds Cd from ten times the
     * rounded C, along with R and the peak. The ideal values must already be positive, as they are
     * after computeAll.
     */
    @Override
    public void sweepAll(double[] resistorValues, double[] capacitorValues, double[] inductorValues) {
        // Adjust to a real L value
        _inductor2 = ESeries.ceilingValue(_inductor, inductorValues);
        // Adjust to a real C value
        _c2 = ESeries.ceilingValue(_c, capacitorValues);
        // Re-derive Cd and R
        recomputeDesign(resistorValues, capacitorValues);
    }

    /**
     * Sizes everything from the requirement. The corner frequency is f / sqrt(k − 1), and the
     * characteristic impedance is the load divided by sqrt(10)·sqrt(24)/10 ≈ 1.549. L and C are
     * chosen so that sqrt(L / C) equals that impedance and 1 / (2π sqrt(LC)) equals the corner.
     */
    @Override
    public void computeAll(double[] resistorValues, double[] capacitorValues, double[] inductorValues) {
        // Corner frequency
        double f0 = computeCutoff();
        // Characteristic impedance
        double lr = _rl / (Math.pow(10., 0.5) * Math.sqrt(24.) / 10.);

        // Fix f0, tweak L, C to correct value
        _inductor = lr / (6.283185307179586 * f0);
        // Example: k = 100, f = 100 kHz and a 12 Ω load give a corner of about 10.05 kHz and an
        // impedance of about 7.75 Ω, so L ≈ 122.7 µH and C ≈ 2.04 µF before rounding.
        _c = 1. / (6.283185307179586 * f0 * lr);

        // Closest value
        _inductor2 = ESeries.ceilingValue(_inductor, inductorValues);

        // Closest value
        _c2 = ESeries.ceilingValue(_c, capacitorValues);

        // Re-derive Cd and R
        recomputeDesign(resistorValues, capacitorValues);
    }

    @Override
    public Complex[] getSamples(int idx, double[] x, Complex[] line) {
        // Index order matches getNames; any other index returns null.
        switch (idx) {
            case 0:
                // Output impedance
                return computeOutputImpedance(x, line);
            case 1:
                // Unloaded
                return computeUnloadedTransfer(x, line);
            case 2:
                // Loaded
                return computeLoadedTransfer(x, line);
        }
        return null;
    }

    @Override
    public boolean test(double x0, double x1) {
        // Comparison callback for the search in findPeakFrequency: true when the first angular
        // frequency has the larger |Zout|.
        return computeZout(x0) > computeZout(x1);
    }

    @Override
    public double[] getValues(int idx) {
        // Index 0 exposes the peak frequency in Hz; other indexes return null.
        switch (idx) {
            case 0:
                // |Zout| peak frequency
                return new double[]{_peakFrequency};
            default:
                return null;
        }
    }
}
