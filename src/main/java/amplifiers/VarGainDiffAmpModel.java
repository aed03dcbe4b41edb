/*
 * Sizes the parts of a differential amplifier whose gain runs from R3/R1 up to (R3+VR1)/R1, and
 * describes that amplifier for display. loadProperties must run first, because until it does both
 * gains are 0. After that, computeAll picks R1, R3 and VR1 from series values, while setValue,
 * setSweep and sweepAll fix one part and derive or round the others. Each part is stored twice: a
 * Top field with its target value and a Bottom field with the value used in the gains, which is
 * usually a series value. The list and find methods read these fields, and mapValues keeps each
 * gain field in step with its dB twin.
 */
package amplifiers;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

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
import java.util.HashMap;
import java.util.Map;

final class VarGainDiffAmpModel extends CircuitElement {
    /**
     * Top fields hold each part's target and Bottom fields the value actually used; all of them
     * start at -1 until a compute or set call assigns them.
     */
    private double r1Top = -1.0;

    private double r2Top = -1.0;

    private double r3Top = -1.0;

    private double vr1Top = -1.0;

    private double r1Bottom = -1.0;

    private double r2Bottom = -1.0;

    private double r3Bottom = -1.0;

    private double vr1Bottom = -1.0;

    /**
     * Both gains stay 0 until loadProperties, which only accepts them when gainMin < gainMax. A
     * gainMin of 0 goes with an R3 of 0, which is the one case where setValue and setSweep accept
     * 0.
     */
    private double gainMin = 0;

    private double gainMax = 0;

    /**
     * Frequency fed to both GBW estimates; loadProperties passes the same 100k as the fallback for
     * a missing Freq.
     */
    private double freq = 100.0e3;

    private double scaleByGainMin(final double val) { return val * this.gainMin; }

    /**
     * Gives the relative error of actual against reference scaled by gainMin; for example, with
     * gainMin 2, actual 22k and reference 10k it returns 22k/20k − 1 = 0.1. A reference that is
     * not positive gives 1.0 when gainMin > 0 and 0 otherwise. With gainMin ≤ 0 the reference is
     * not scaled.
     */
    private double gainError(final double actual, double reference) {
        if (this.gainMin > 0) {
            if (reference > 0) {
                reference *= this.gainMin;
            } else {
                return 1.0;
            }
        } else {
            if (! (reference > 0))
                return 0;
        }
        return actual / reference - 1;
    }

    /**
     * Both gains use the Bottom values, so they show what the chosen parts give; for example R1
     * 10k, R3 10k and VR1 90k give a minimum of 1 and a maximum of 10.
     */
    private double maxGain() {
        return (this.r3Bottom + this.vr1Bottom) / this.r1Bottom;
    }

    private double minGain() {
        return this.r3Bottom / this.r1Bottom;
    }

    /**
     * Registers the five input fields with text defaults of 1 and 10 for the gains, 0 and 20 for
     * their dB twins (which match those gains), and 100k for Freq.
     */
    VarGainDiffAmpModel(final int index) {
        super(AmplifierType.VarGainDiffAmplifier, index);

        final AbstractMap props = this.getPropertySet();
        props.put("GainMin", new Message(3, R.string.VarAmpInGainMin, "1", 0.0, 1e6));
        props.put("GainMinDb", new Message(3, R.string.AmpInGainDb, "0", -60, 120));
        props.put("GainMax", new Message(3, R.string.VarAmpInGainMax, "10", 0.001, 1e6));
        props.put("GainMaxDb", new Message(3, R.string.AmpInGainDb, "20", -60, 120));
        props.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e+12));
    }

    /**
     * Builds a new drawing list on each call. Its shape names U1, U2, R1, R2, R3 and VR1 are the
     * same names findProperty switches on, so a renamed shape needs a renamed case.
     */
    static ArrayList createComponents() {
        final ArrayList components = new ArrayList();

        //create the OpAmps
        components.add(new CompositeShape(200, 125, Shape.opAmp, "U1", 30, -105, 70, -105));
        components.add(new CompositeShape(200, -25, Shape.opAmpFlipped, "U2", 30, -10, 70, -10));

        //create the resistors
        components.add(new CompositeShape(75, 150, Shape.resistorVertical, "R1", 0, 40, 0, 20));
        components.add(new CompositeShape(75, 100, Shape.resistorVertical, "R1", 0, -35, 30, -35));
        components.add(new CompositeShape(75, -150, Shape.resistorVertical, "R2", 0, 20, 0, -35));
        components.add(new CompositeShape(275, -150, Shape.resistorVertical, "R2", 0, 20, 0, -35));
        components.add(new CompositeShape(275, 150, Shape.resistorVertical, "R3", 0, 40, 0, 20));
        components.add(new CompositeShape(175, 200, Shape.potentiometer, "VR1", -20, 20, 20, 20));

        //create the grounds
        components.add(new CompositeShape(150, -50, Shape.ground));
        components.add(new CompositeShape(150, 50, Shape.ground));

        //create the wires
        components.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
        components.add(new Line(new float[] {0, 50}, new float[] {-150, -150}));
        components.add(new Line(new float[] {50, 50, 350, 350}, new float[] {100, 0, 0, -150}));
        components.add(new Line(new float[] {150, 150}, new float[] {200, 100}));
        components.add(new Line(new float[] {150, 200}, new float[] {150, 150}));
        components.add(new Line(new float[] {250, 250}, new float[] {150, 200}));
        components.add(new Line(new float[] {150, 150, 250}, new float[] {-100, -150, -150}));
        components.add(new Line(new float[] {350, 350, 400}, new float[] {75, 150, 150}));

        //add the dots
        components.add(new Junction(150, 150));
        components.add(new Junction(150, 100));
        components.add(new Junction(150, -150));
        components.add(new Junction(350, 150));
        components.add(new Junction(350, -75));

        //labels
        components.add(new TextLabel("GMin", 75, -225));
        components.add(new TextLabel("GMax", 75, -250));

        return components;
    }

    /**
     * Passes twice the maximum gain, the frequency and a factor of 100 to multiplyAll, so U1's
     * requirement grows with gainMax.
     */
    private double gbwU1() {
        return CircuitElement.multiplyAll(2 * this.gainMax, this.freq, 100.0);
    }

    /**
     * Uses a gain of 1 with the same frequency and factor, so U2's requirement depends on freq
     * alone.
     */
    private double gbwU2() {
        return CircuitElement.multiplyAll(1, this.freq, 100.0);
    }

    /**
     * Shows the gain both as a ratio and in dB; voltageToDb needs a positive gain, which holds
     * when all Bottom values are positive.
     */
    private String maxGainText() {
        final double gain = maxGain();
        return TheApp.formatString(R.string.VarAmpSchGainMax2,
            UnitFormatter.formatScientific(gain),
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
    }

    private String minGainText() {
        final double gain = minGain();
        return TheApp.formatString(R.string.VarAmpSchGainMin2,
                UnitFormatter.formatScientific(gain),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
    }

    @Override
    public Component findProperty(final String name, final boolean iconMode) {
        switch (name) {
            case "R1": return new Component(this, name, 1, this.r1Top, this.r1Bottom);
            case "R2": return new Component(this, name, 1, this.r2Top, this.r2Bottom);
            case "R3": return new Component(this, name, 1, this.r3Top, this.r3Bottom);
            case "U1": {
                final Component comp = new Component(this, name, 47, TheApp.loadString(R.string.LblOA));

                if (!iconMode)
                    comp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwU1()));

                return comp;
            }

            case "U2": {
                final Component comp = new Component(this, name, 47, TheApp.loadString(R.string.LblOA));

                if (!iconMode)
                    comp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwU2()));

                return comp;
            }

            case "VR1": return new Component(this, name, 1, this.vr1Top, this.vr1Bottom);
            default:
        }

        return null;
    }

    @Override
    public ArrayList listProperties(final boolean iconMode) {
        final ArrayList properties = new ArrayList();

        properties.add(new Component(this, "R1", 1, r1Top, r1Bottom));
        properties.add(new Component(this, "R2", 1, r2Top, r2Bottom));
        properties.add(new Component(this, "R3", 1, r3Top, r3Bottom));
        properties.add(new Component(this, "VR1", 1, vr1Top, vr1Bottom));

        {
            final Component u1 = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));

            if (!iconMode)
                u1.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwU1()));

            properties.add(u1);
        }

        {
            final Component u2 = new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA));

            if (!iconMode)
                u2.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwU2()));

            properties.add(u2);
        }
        properties.add(new Component(this, "GMin", -49, minGainText()));
        properties.add(new Component(this, "GMax", -49, maxGainText()));

        return properties;
    }

    @Override
    public float[][] getPoints() {
        return new float[][] {{1,1},{1,1},{1}};
    }

    @Override
    public ArrayList listElements(final boolean iconMode) {
        final ArrayList elements = new ArrayList();

        {
            final double gain = minGain();
            elements.add(new StringPair(TheApp.loadString(R.string.VarAmpGainMin),
                    TheApp.formatString(R.string.VarAmpGainParam2,
                            UnitFormatter.formatScientific(gain),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        }

        {
            final double gain = maxGain();
            elements.add(new StringPair(TheApp.loadString(R.string.VarAmpGainMax),
                    TheApp.formatString(R.string.VarAmpGainParam2,
                            UnitFormatter.formatScientific(gain),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        }

        if (!iconMode) {
            elements.add(new StringPair("U1 " + TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gbwU1())));
            elements.add(new StringPair("U2 " + TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gbwU2())));
        }

        return elements;
    }

    @Override
    public ArrayList listChildren(final boolean iconMode) {
        return createComponents();
    }

    @Override
    public void computeAll(final double[] bestAndNext, final double[] allFactors, final double[] primary) {
        // With no series data, the defaults are unrounded and Top equals Bottom: for gains 1 to
        // 10, R1 and R2 are 10k, R3 is 10k and VR1 is 10·10k − 10k = 90k.
        if (null == bestAndNext) {
            this.r1Top = this.r1Bottom = 10e3;
            this.r2Top = this.r2Bottom = 10e3;
            this.r3Top = this.r3Bottom = scaleByGainMin(this.r1Top);
            this.vr1Top = this.vr1Bottom = gainMax * this.r1Top - this.r3Top;

            return;
        }

        // Each array has two slots and receives the series neighbours of an ideal value from
        // roundToNearestPair.
        final double[] r3Candidates = new double[2];
        final double[] vr1Candidates = new double[2];
        // VR1 is rounded on the default series while R1 and R3 come from bestAndNext.
        final double[] defaultValues = ESeries.defaultValues();
        // Holds the smallest total relative error seen so far; the search keeps a combination only
        // when it beats this.
        double bestError = Double.MAX_VALUE;
        for (final double r1 : bestAndNext) {
            final double r3 = scaleByGainMin(r1);

            // The return value is used as the count of filled candidates, which are walked from
            // the last down to index 0. The loop needs that count to be 1 or 2.
            int minI = ESeries.roundToNearestPair(r3, bestAndNext, r3Candidates);
            do {
                minI--;

                final double theR3 = r3Candidates[minI];
                // The relative error of the minimum gain when R1 is r1 and R3 is this candidate.
                double error = Math.abs(gainError(theR3, r1));

                // The total below adds a non-negative term to this error, so a candidate whose
                // error alone does not beat bestError cannot win and its VR1 search is skipped.
                if (error < bestError) {
                    // The ideal VR1 is computed from the rounded R3, so R3 + VR1 lands exactly on
                    // gainMax·r1 before VR1 itself is rounded.
                    final double vr1 = gainMax * r1 - theR3;
                    int maxI = ESeries.roundToNearestPair(vr1, defaultValues, vr1Candidates);
                    do {
                        maxI--;

                        final double theVr1 = vr1Candidates[maxI];

                        final double theGainMax = theR3 + theVr1;

                        // theGainMax is the resistance R3 + VR1, so the second term is the
                        // relative error of the maximum gain; both error terms count equally.
                        final double total = error + Math.abs(theGainMax / (gainMax * r1) - 1);

                        // The comparison is strict, so on a tie the first combination found stays
                        // chosen.
                        if (total < bestError) {
                            this.r1Bottom = r1;
                            this.r3Top = r3;
                            this.r3Bottom = theR3;
                            this.vr1Top = vr1;
                            this.vr1Bottom = theVr1;
                            bestError = total;
                        }
                    } while (maxI > 0);
                }
            } while (minI > 0);
        }

        // All chosen values are multiplied by one factor, which keeps every ratio and therefore
        // both gains unchanged. If bestAndNext is empty nothing is chosen, and the earlier values
        // are only scaled.
        final double factor = ESeries.decadeScale(10000.0, bestAndNext);
        this.r1Bottom *= factor;
        this.r3Top *= factor;
        this.r3Bottom *= factor;
        this.vr1Top *= factor;
        this.vr1Bottom *= factor;

        // R1's series value is its own target, and R2 is set equal to R1 in both its fields.
        this.r1Top = this.r2Top = this.r2Bottom = this.r1Bottom;
    }

    @Override
    public void setValue(final String propName, double propValue) throws CalcException {
        // A value entered by the user is stored unrounded in both fields. No other part is
        // recomputed, so the gains follow from the new value.
        if (propValue < 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propName));

        // Only R3 may be 0; every other name needs a positive value.
        switch (propName) {
            case "R3": {
                this.r3Top = this.r3Bottom = propValue;
                break;
            }

            default: {
                if (propValue <= 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propName));

                switch (propName) {
                    case "R1": this.r1Top = this.r1Bottom = propValue; break;
                    case "R2": this.r2Top = this.r2Bottom = propValue; break;
                    // A name that matches no case is accepted and leaves every field as it was.
                    case "VR1": this.vr1Top = this.vr1Bottom = propValue; break;
                }
            }
        }
    }

    @Override
    public void setSweep(final String propName, double propValue, final double[] allValues, final double[] allFactors, final double[] primary) throws CalcException {
        if (propValue < 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propName));

        switch (propName) {
            case "R3": {
                // R3 may be 0 only when gainMin is 0; otherwise R1 would be R3/gainMin = 0.
                if (propValue <= 0 && this.gainMin > 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propName));

                this.r3Top = this.r3Bottom = propValue;
                // With a minimum gain of 0, R3 sets no R1, so R1 keeps its value.
                if (this.gainMin > 0) this.r1Top = propValue / this.gainMin;
                this.r1Bottom = ESeries.roundToNearest(this.r1Top, allValues);
                // VR1 is computed from the rounded R1: for example, with gainMax 20, R3 22k and R1
                // rounded to 11k, the target is 20·11k − 22k = 198k.
                this.vr1Top = gainMax * this.r1Bottom - propValue;
                this.vr1Bottom = ESeries.roundToNearest(this.vr1Top, ESeries.defaultValues());
                break;
            }

            default: {
                if (propValue <= 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propName));

                switch (propName) {
                    case "R1": {
                        // The entered R1 is used unrounded in both fields, and R2's target copies
                        // it; R3 is rounded before VR1 is derived, so VR1 absorbs R3's rounding.
                        this.r1Top = this.r1Bottom = this.r2Top = propValue;
                        this.r3Top = this.r1Top * this.gainMin;
                        this.r2Bottom = ESeries.roundToNearest(this.r2Top, allValues);
                        this.r3Bottom = ESeries.roundToNearest(this.r3Top, allValues);
                        this.vr1Top = this.gainMax * this.r1Top - this.r3Bottom;
                        this.vr1Bottom = ESeries.roundToNearest(this.vr1Top, ESeries.defaultValues());
                        break;
                    }

                    // R2 enters neither gain, so changing it derives nothing else.
                    case "R2": this.r2Top = this.r2Bottom = propValue; break;

                    case "VR1": {
                        // Since the gain span is VR1/R1, the ideal R1 is VR1/(gainMax − gainMin):
                        // for example, VR1 100k with gains 1 and 11 gives 10k. loadProperties
                        // keeps that denominator positive.
                        this.r1Top = propValue / (this.gainMax - this.gainMin);
                        this.r1Bottom = ESeries.roundToNearest(this.r1Top, allValues);
                        this.r3Top = this.r1Bottom * this.gainMin;
                        this.r3Bottom = ESeries.roundToNearest(this.r3Top, allValues);
                        this.vr1Top = this.vr1Bottom = propValue;

                        break;
                    }
                }
            }
        }
    }

    @Override
    public void sweepAll(final double[] allValues, final double[] allFactors, final double[] primary) {
        this.r1Bottom = ESeries.roundToNearest(this.r1Top, allValues);
        this.r2Bottom = ESeries.roundToNearest(this.r2Top, allValues);
        this.r3Bottom = ESeries.roundToNearest(this.r3Top, allValues);
        this.vr1Bottom = ESeries.roundToNearest(this.vr1Top, ESeries.defaultValues());
    }

    @Override
    public void loadProperties(final ParamMap pMap) throws CalcException {
        final double gainMin = pMap.getDouble("GainMin");
        final double gainMax = pMap.getDouble("GainMax");

        if (gainMin >= gainMax)
            throw new CalcException(TheApp.loadString(R.string.VarAmpExMinMax));

        this.gainMin = gainMin;
        this.gainMax = gainMax;

        this.freq = pMap.getDoubleOr("Freq", 100.0e3);
    }

    @Override
    public Map mapValues(final Object source, final Object text) {
        if (source.equals("GainMin")) {
            final Map r = new HashMap();

            try {
                final double parsedValue = UnitFormatter.parseValue(text.toString());

                // Zero and negative gains have no dB value, so they are sent to the same blanking
                // path as a parse error.
                if (parsedValue > 0)
                    r.put("GainMinDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(parsedValue)));
                else
                    throw new NumberFormatException();
            } catch (NumberFormatException ex) {
                r.put("GainMinDb", "");
            }

            return r;
        } else if (source.equals("GainMinDb")) {
            final Map r = new HashMap();

            try {
                final double parsedValue = UnitFormatter.parseValue(text.toString());
                // Any dB value, negative ones included, converts to a positive linear gain, so
                // this direction needs no sign check.
                r.put("GainMin", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(parsedValue)));
            } catch (NumberFormatException ex) {
                r.put("GainMin", "");
            }

            return r;
        } else if (source.equals("GainMax")) {
            Map r = new HashMap();

            try {
                final double parsedValue = UnitFormatter.parseValue(text.toString());

                if (parsedValue > 0)
                    r.put("GainMaxDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(parsedValue)));
                else
                    throw new NumberFormatException();
            } catch (NumberFormatException ex) {
                r.put("GainMaxDb", "");
            }

            return r;
        } else if (source.equals("GainMaxDb")) {
            final Map r = new HashMap();

            try {
                final double parsedValue = UnitFormatter.parseValue(text.toString());
                r.put("GainMax", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(parsedValue)));
            } catch (NumberFormatException ex) {
                r.put("GainMax", "");
            }

            return r;
        } else
            return null;

    }
}
