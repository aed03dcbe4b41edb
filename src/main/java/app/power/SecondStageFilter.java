/*
 * Sizes a damped second-stage filter: a resistor in parallel with an inductor, feeding a capacitor
 * to ground, chosen so the filter reaches a requested attenuation at the switching frequency.
 * loadProperties must run first because it converts the kHz and µF inputs into the frequency,
 * attenuation and capacitance fields that every later calculation reads. computeAll, setSweep and
 * sweepAll fill paired lower (exact) and upper (series-rounded) part values. impedanceRatio,
 * getScale and buildCurves then work from the upper values to report the attenuation, scale and
 * response actually achieved.
 */
package app.power;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.Series;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.DefaultSeries;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Damped second stage filter of the switching converter. The filter
 * attenuates by the defined ratio at the switching frequency.
 */
final class SecondStageFilter extends CircuitElement implements Series {

    /**
     * Design inputs in SI units (attenuation as a voltage ratio, frequency in Hz, capacitance in
     * F); a capacitance of 0 means none was entered.
     */
    private double attenuation = 0, frequency = 0, capacitance = 0;

    SecondStageFilter(int index) {
        super(PowerTopology.SecondStageDampedFilter, index);
        AbstractMap m = getPropertySet();

        // Only "Att", "F" and "C" are read by loadProperties; "AttDbU" is kept in step with "Att"
        // through mapValues, so the defaults 35 and 30.881 describe the same attenuation.
        m.put("Att", new Message(3, R.string.PwrInAtt, "35", 1.1, 10000));
        m.put("AttDbU", new Message(3, R.string.PwrInAttDb, "30.881", 0, 80));
        m.put("F", new Message(3, R.string.PwrConvInFswK, "750", 10, 10000));
        m.put("C", new Message(3, R.string.PwrInCap, "100", 0, 10000));
    }

    /**
     * Achieved voltage ratio 1 + Zp/Xc, where Zp = ωL·R/(ωL + R) combines the reactance and
     * resistance as plain magnitudes and Xc = 1/(ωC); the sizing formulas in setSweep and
     * computeAll solve this same expression.
     */
    private double impedanceRatio() {
        double w = frequency * 2 * Math.PI;
        double reactL = inductorUpper * w;
        double prl = reactL * resistorUpper / (reactL + resistorUpper);
        double reactC = 1 / (w * capacitorUpper);
        return (reactC + prl) / reactC;
    }

    private String attenuationLabel() {
        double a = impedanceRatio();
        String aTxt = UnitFormatter.formatScientific(a);
        String dbTxt = UnitFormatter.formatDb(UnitFormatter.voltageToDb(a));
        return TheApp.formatString(R.string.PwrSchAtt2, aTxt, dbTxt);
    }

    /**
     * Writes one complex sample per frequency into dest, which must be at least as long as
     * frequencies, and returns that same array; R/L and R·C are computed once outside the loop.
     */
    private Complex[] buildCurves(double[] frequencies, Complex[] dest) {
        double rl = resistorUpper / inductorUpper;
        double rc = resistorUpper * capacitorUpper;
        int len = frequencies.length;
        for (int i = 0; i < len; ++i) {
            double w = frequencies[i] * 2 * Math.PI;
            dest[i] = new Complex(rl, w).divide(rl - w * w * rc, w);
        }
        return dest;
    }

    /**
     * Parts cannot be set directly; every value must come through setSweep or computeAll.
     */
    @Override
    public final void setValue(String name, double v) throws CalcException {
        throw new CalcException();
    }

    /**
     * Fixes the named part to v and derives the others from it, rounding each derived value to its
     * series; a name other than R, L or C changes nothing.
     */
    @Override
    public final void setSweep(String name, double v, double[] rs, double[] cs, double[] ls) throws CalcException {
        if (v <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        // Used as a divisor below, so frequency must already be loaded and be non-zero.
        double w = frequency * 2 * Math.PI;

        switch (name) {
            case "R":
                resistorLower = resistorUpper = v;
                // The inductor is sized so that ωL equals R, then C is solved from the ratio: C =
                // (A − 1)/(Zp·ω) using the rounded R and L.
                inductorLower = v / w;
                inductorUpper = ESeries.roundToNearest(inductorLower, ls);
                capacitorLower = (attenuation - 1) /
                        (resistorUpper * (inductorUpper * w) / (inductorUpper * w + resistorUpper) * w);
                capacitorUpper = ESeries.roundToNearest(capacitorLower, cs);
                break;
            case "L":
                inductorLower = inductorUpper = v;
                // The resistor is matched to ωL; C uses the exact and rounded resistances
                // together, because Zp = R·ωL/(R + ωL) with ωL equal to the exact resistance.
                resistorLower = inductorUpper * w;
                resistorUpper = ESeries.roundToNearest(resistorLower, rs);
                capacitorLower = (resistorLower + resistorUpper) * (attenuation - 1) /
                        (resistorUpper * resistorLower * w);
                capacitorUpper = ESeries.roundToNearest(capacitorLower, cs);
                break;
            case "C":
                capacitorLower = capacitorUpper = v;
                // With ωL = R, Zp is R/2, so R = 2(A − 1)/(ωC); the capacitor is used as given and
                // is not rounded to a series.
                resistorLower = 1 / w / capacitorLower * 2 * (attenuation - 1);
                inductorLower = resistorLower / w;
                resistorUpper = ESeries.roundToNearest(resistorLower, rs);
                inductorUpper = ESeries.roundToNearest(inductorLower, ls);
                break;
        }
    }

    /**
     * Re-rounds each part from its stored exact value; the other parts are not re-derived.
     */
    @Override
    public final void sweepAll(double[] rs, double[] cs, double[] ls) {
        capacitorUpper = ESeries.roundToNearest(capacitorLower, cs);
        inductorUpper = ESeries.roundToNearest(inductorLower, ls);
        resistorUpper = ESeries.roundToNearest(resistorLower, rs);
    }

    /**
     * Starts the design from the capacitor and then sizes R and L the same way as the "C" case of
     * setSweep.
     */
    @Override
    public final void computeAll(double[] rs, double[] cs, double[] ls) {
        // Fallback of 100 µF used when no capacitance was entered.
        capacitorLower = 0.0001;
        if (capacitance > 0) {
            capacitorLower = capacitance;
        }
        capacitorUpper = capacitorLower;

        // With the defaults (A = 35, 750 kHz, 100 µF): ω ≈ 4.712e6, so R ≈ 2·34/471.2 ≈ 0.144 Ω
        // and L ≈ 30.6 nH.
        double w = frequency * 2 * Math.PI;
        resistorLower = 1 / w / capacitorUpper * 2 * (attenuation - 1);
        inductorLower = resistorLower / w;
        resistorUpper = ESeries.roundToNearest(resistorLower, rs);
        inductorUpper = ESeries.roundToNearest(inductorLower, ls);
    }

    /**
     * Converts the kHz and µF inputs to Hz and F; a missing "C" becomes 0, which selects the
     * fallback in computeAll.
     */
    @Override
    public final void loadProperties(ParamMap p) throws CalcException {
        attenuation = p.getDouble("Att");
        frequency = p.getDouble("F") * 1e3;
        capacitance = p.getDoubleOr("C", 0) * 1e-6;
    }

    /**
     * Returns one exact/rounded pair per part name; any other name gives null.
     */
    @Override
    public final Component findProperty(String name, boolean ctxMenu) {
        switch (name) {
            case "C":
                return new Component(this, name, 4, capacitorLower, capacitorUpper);
            case "L":
                return new Component(this, name, 7, inductorLower, inductorUpper);
            case "R":
                return new Component(this, name, 1, resistorLower, resistorUpper);
            default:
                return null;
        }
    }

    /**
     * Besides the three parts, adds text rows for frequency and achieved attenuation; these use
     * the names placed as labels by createElements.
     */
    @Override
    public final ArrayList listProperties(boolean ctxMenu) {
        ArrayList a = new ArrayList<>();

        a.add(new Component(this, "C", 5, capacitorLower, capacitorUpper));
        a.add(new Component(this, "L", 7, inductorLower, inductorUpper));
        a.add(new Component(this, "R", 1, resistorLower, resistorUpper));
        a.add(new Component(this, "F", -49, TheApp.formatString(R.string.PwrSchFreq1, UnitFormatter.formatHertz(frequency))));
        // Shows the attenuation reached with the rounded parts, not the requested value.
        a.add(new Component(this, "Att", -49, attenuationLabel()));

        return a;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][] { { 1, 1 }, { 1 }, { 1 }};
    }

    /**
     * Single summary line in the form ratio (dB) @ frequency, built from the rounded parts.
     */
    @Override
    public final ArrayList listElements(boolean ctxMenu) {
        ArrayList a = new ArrayList<>();

        double att = impedanceRatio();
        String attText = TheApp.loadString(R.string.PwrAtt);
        String msg = String.format("%1$s (%2$s) @ %3$s", UnitFormatter.formatScientific(att),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(att)), UnitFormatter.formatHertz(frequency));
        a.add(new StringPair(attText, msg));

        return a;
    }

    @Override
    public final ArrayList listChildren(boolean ctxMenu) {
        return createElements();
    }

    /**
     * Resonant frequency 1/(2π√(LC)) of the rounded parts; with the exact values from the example
     * above, about 91 kHz.
     */
    @Override
    public final double getScale() {
        return 1 / (Math.sqrt(inductorUpper * capacitorUpper) * 2 * Math.PI);
    }

    /**
     * Keeps the ratio and decibel inputs of the attenuation in step; an
     * unparsable or out of range entry clears the other field.
     */
    @Override
    public final Map mapValues(Object key, Object value) {
        // Any value that is not positive has no dB equivalent, so the dB field is cleared.
        if (key.equals("Att")) {
            HashMap map = new HashMap<>();
            try {
                double att = UnitFormatter.parseValue(value.toString());
                if (att > 0) {
                    map.put("AttDbU", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(att)));
                    return map;
                }
            } catch (NumberFormatException e) {
            }
            map.put("AttDbU", "");
            return map;
        }
        if (key.equals("AttDbU")) {
            HashMap map = new HashMap<>();
            try {
                double db = UnitFormatter.parseValue(value.toString());
                // A negative dB value would mean a ratio below 1, so only values of 0 or more are
                // converted back.
                if (db >= 0) {
                    map.put("Att", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(db)));
                    return map;
                }
            } catch (NumberFormatException e) {
            }
            map.put("Att", "");
            return map;
        }
        // Keys other than the two attenuation fields need no companion update.
        return null;
    }

    /**
     * Schematic whose part labels R, L and C match the names used by findProperty and setSweep,
     * and whose text labels F and Att match the rows from listProperties.
     */
    static ArrayList createElements() {
        ArrayList l = new ArrayList();

        l.add(new CompositeShape(75, 100, Shape.resistorHorizontal, "R", 0, 20, 0, -35));
        l.add(new CompositeShape(75, 150, Shape.inductorHorizontal, "L", 0, 20, 30, 20));
        l.add(new CompositeShape(200, 75, Shape.capacitorHorizontal, "C", 5, 0, 5, -40));
        l.add(new CompositeShape(200, 25, Shape.ground));

        l.add(new Line(new float[] { 0, 50, 50 }, new float[] { 150, 150, 100 }));
        l.add(new Line(new float[] { 150, 200, 200, 300 }, new float[] { 100, 100, 150, 150 }));

        l.add(new Junction(50, 150));
        l.add(new Junction(200, 100));
        l.add(new Junction(200, 150));

        l.add(new TextLabel("F", 10, -50));
        l.add(new TextLabel("Att", 10, -75));

        return l;
    }

    /**
     * Series data follows the shared DefaultSeries behaviour; only the samples are specific to
     * this filter.
     */
    @Override
    public int getCount() {
        return DefaultSeries.defaultCount(this);
    }

    @Override
    public String[] getLabels(int point) {
        return DefaultSeries.defaultLabels(this, point);
    }

    @Override
    public String[] getNames() {
        return DefaultSeries.defaultUnits(this);
    }

    @Override
    public double[] getValues(int i) {
        return DefaultSeries.defaultValues(this, i);
    }

    @Override
    public boolean isVisible(int point) {
        return DefaultSeries.defaultVisible(this, point);
    }

    /**
     * The x values are taken as frequencies in Hz.
     */
    @Override
    public final Complex[] getSamples(int point, double[] x, Complex[] dest) {
        return buildCurves(x, dest);
    }

    // Lower: exact computed values; upper: the values picked from the series
    private double capacitorLower = -1, inductorLower = -1, resistorLower = -1;
    /**
     * A value of -1 marks a part that has not been computed yet.
     */
    private double capacitorUpper = -1, inductorUpper = -1, resistorUpper = -1;
}
