/*
 * Models a compensation network built around an op-amp, with a feedback resistor Rfb1 and
 * capacitor C1, and supplies its schematic, property lists and frequency-response samples. Two
 * inputs, a frequency F and a gain given in dB, are read in loadProperties. computeAll or setValue
 * then derives C1 so that the pole frequency 1/(2π·Rfb·C1) equals F times the linear gain. Each
 * part keeps an exact stored value and a live value; the live value may be rounded to a standard
 * series. Every derived quantity (pole, gain bandwidth, boost frequency) is recomputed from the
 * live values on each call.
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

final class CompensationOpAmp extends CircuitElement implements Series {
    /**
     * Holds the frequency read from input "F", not a dB figure; setValue's "fc" case also writes
     * it.
     */
    private double gainDb = 0.0;
    /**
     * Holds the linear voltage ratio converted from input "GainDb", or the raw value given to
     * setValue for "A".
     */
    private double boostGainDb = 0.0;
    /**
     * Stored values are exact design results, while live values are the ones used in every
     * formula.
     */
    private double rfbStored = 10e3;
    private double rfbLive = rfbStored;
    /**
     * Negative until computeAll, setValue or setSweep assigns C1, so the pole frequency is
     * negative before then.
     */
    private double c1Stored = -1;
    private double c1Live = c1Stored;

    CompensationOpAmp(final int index) {
        super(CompensationType.CompensationOpAmpTypeI, index);

        final AbstractMap inputs = getPropertySet();
        // The defaults 10 dB and 3.162 describe the same voltage gain, so the two gain fields
        // start consistent.
        inputs.put("F", new Message(3, R.string.CtrInFreqBoost, "5000", 1, 1e6));
        inputs.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "10", -60, 120));
        inputs.put("Gain", new Message(3, R.string.CtrInGainBoost, "3.162", 1e-3, 1e6));
    }

    private double poleFrequency() {
        // With Rfb = 10 kΩ and C1 ≈ 1.007 nF this gives about 15.8 kHz.
        return 1 / (rfbLive * 6.283185307179586 * c1Live);
    }

    private double gainBandwidth() {
        // The result depends only on the live pole frequency, so rounding C1 or Rfb to a series
        // changes it too.
        return multiplyAll(1d, poleFrequency(), 100d);
    }

    /**
     * Uses the frequency field and the live parts together; it is shown both as the boost value
     * and in the gain label.
     */
    private double gainBoostFrequency() {
        return 1d / (gainDb * 6.283185307179586 * rfbLive * c1Live);
    }

    private String buildGainLabel() {
        final double boostFrequency = gainBoostFrequency();
        // Formats the same boost value twice, once in scientific notation and once after a
        // voltage-to-dB conversion.
        return TheApp.formatString(R.string.CtrCompSchA2,
                UnitFormatter.formatScientific(boostFrequency),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(boostFrequency)));
    }

    /**
     * Builds the fixed schematic: op-amp U1, Rfb1, an unnamed resistor, C1, an output rail,
     * ground, wires, junctions and two text labels. listChildren starts from this list and appends
     * the plot shapes.
     */
    static ArrayList createDefaultElements() {
        final ArrayList elements = new ArrayList();

        elements.add(new CompositeShape(200, 150, Shape.opAmp, "U1", 40, -15, 40, -100));
        elements.add(new CompositeShape(50, 275, Shape.resistorVertical, "Rfb1", 20, -20, 20, -40));
        elements.add(new CompositeShape(50, 175, Shape.resistorVertical, "", 20, -20, 20, -40));
        elements.add(new CompositeShape(200, 200, Shape.capacitorHorizontal, "C1", -25, +10, 25, 10));
        elements.add(new CompositeShape(50, 300, Shape.positiveRail, Shape.colorText, "Vout", -20, 30, 0, 0));
        elements.add(new CompositeShape(50, 100, Shape.ground));

        elements.add(new Line(new float[]{100, 150}, new float[]{75, 75}));
        elements.add(new Line(new float[]{50, 175}, new float[]{200, 200}));
        elements.add(new Line(new float[]{150, 150}, new float[]{125, 200}));
        elements.add(new Line(new float[]{250, 350, 350, 450}, new float[]{200, 200, 100, 100}));

        elements.add(new Junction(50, 200));
        elements.add(new Junction(150, 200));
        elements.add(new Junction(350, 100));

        elements.add(new TextLabel(100, 85, TheApp.loadString(R.string.SchVref)));
        elements.add(new TextLabel(450, 110, TheApp.loadString(R.string.CtrCompVerr), 1));

        return elements;
    }

    @Override
    public final double[] getValues(final int identifier) {
        // Returns one value, so it matches the single label "Fp" from getLabels.
        return new double[]{poleFrequency()};
    }

    @Override
    public final Component findProperty(final String property, final boolean compute) {
        // Component parts are always returned, whatever the value of compute.
        switch (property) {
            case "C1":
                return new Component(this, property, 4, c1Stored, c1Live);
            case "Rfb1":
                return new Component(this, property, 1, rfbStored, rfbLive);

            case "U1": {
                final String name = TheApp.loadString(R.string.LblOA);
                return new Component(this, property, 47, name)
                        .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
            }

            default:
                // Derived quantities are only returned when compute is true; any unknown name, or
                // a derived name with compute false, falls through to null.
                if (compute) {
                    switch (property) {
                        case "fc":
                            // "fc" reports the frequency field as both its stored and live value.
                            return new Component(this, property, -18, gainDb, gainDb);
                        case "A": {
                            final double boostFrequency = gainBoostFrequency();
                            return new Component(this, property, -26, boostFrequency, boostFrequency);
                        }
                        case "fp": {
                            final double poleFrequency = poleFrequency();
                            return new Component(this, property, -18, poleFrequency, poleFrequency);
                        }
                    }
                }
                break;
        }

        return null;
    }

    @Override
    public final ArrayList listProperties(final boolean axesUsed) {
        // The ids "A", "cf" and "pf" here match the TextLabel ids placed in listChildren.
        final ArrayList components = new ArrayList();

        components.add(new Component(this, "Rfb1", 1, rfbStored, rfbLive));
        components.add(new Component(this, "C1", 4, c1Stored, c1Live));
        components.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth())));

        components.add(new Component(this, "cf", -49, UnitFormatter.formatHertz(gainDb)));
        components.add(new Component(this, "pf", -49, UnitFormatter.formatHertz(poleFrequency())));

        final String gainText = buildGainLabel();
        // A ">" prefix is added only when axesUsed is true, the same case in which listChildren
        // adds the ">fp" and ">fboost" axis labels.
        components.add(new Component(this, "A", -49, axesUsed ? ">" + gainText : gainText));

        return components;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1}, {1, 1}};
    }

    @Override
    public final ArrayList listElements(final boolean axesUsed) {
        final ArrayList elements = new ArrayList();

        elements.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0), UnitFormatter.formatHertz(poleFrequency())));
        // The boost row is left out when axes are used, because the plot labels then carry that
        // information.
        if (!axesUsed) {
            final double boostFrequency = gainBoostFrequency();
            elements.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost),
                    TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(boostFrequency),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(boostFrequency)))));
        }
        elements.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));

        return elements;
    }

    @Override
    public final ArrayList listChildren(final boolean axesUsed) {
        final ArrayList elements = createDefaultElements();

        // Frame and grid lines plus a double-arrowed marker sketch the response curve beneath the
        // schematic.
        elements.add(new ArrowedLine(Shape.colorFrame, new float[]{25, 25, 475}, new float[]{575, 400, 400}).withArrows(0x02, 0x02));
        elements.add(new Line(Shape.colorGrid, new float[]{25, 75, 425}, new float[]{550, 550, 375}));
        elements.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{250, 250}, new float[]{400, 462}).withArrows(0x02, 0x02));

        if (axesUsed) {
            elements.add(new TextLabel("fp", 375, 410, ">fp", 2));
            elements.add(new TextLabel("fc", 250, 485, ">fboost", 2));
        } else {
            elements.add(new Line(Shape.colorAxis, 0.1f, new float[]{375, 375}, new float[]{400, 475}));
            elements.add(new TextLabel(375, 485, "Rfb1 C1", 2));
            elements.add(new TextLabel(375, 410, "fp", 2));
            elements.add(new TextLabel(250, 485, "fboost", 2));
        }

        elements.add(new TextLabel("A", 250, 350, 2));
        elements.add(new TextLabel("cf", 250, 375, 2));
        elements.add(new TextLabel("pf", 375, 375, 2));

        return elements;
    }

    @Override
    public final double getScale() {
        // The pole frequency serves as the plot scale, so the sweep range follows the live Rfb and
        // C1.
        return poleFrequency();
    }

    @Override
    public final Complex[] getSamples(final int identifier, final double[] frequency, final Complex[] output) {
        // rcj equals 1/fp, so frequency·rcj is f/fp; at f = fp it is 1 and at f = 10·fp it is 10.
        final double rcj = c1Live * 6.283185307179586 * rfbLive;
        for (int index = 0, count = frequency.length; index < count; ++index) {
            // A new Complex is created for each frequency and written into the caller's output
            // array, whose length must be at least frequency.length.
            output[index] = new Complex(-1, 0).divide(0, frequency[index] * rcj);
        }
        return output;
    }

    @Override
    public String[] getNames() {
        return DefaultSeries.defaultUnits(this);
    }

    @Override
    public int getCount() {
        return DefaultSeries.defaultCount(this);
    }

    @Override
    public boolean isVisible(final int dimension) {
        return DefaultSeries.defaultVisible(this, dimension);
    }

    @Override
    public final String[] getLabels(final int identifier) {
        return new String[]{"Fp"};
    }

    @Override
    public final void loadProperties(final ParamMap operatingPoint) throws CalcException {
        // Both inputs must be loaded before computeAll, which reads both fields.
        gainDb = operatingPoint.getDouble("F");
        // For a 10 dB input this stores about 3.162.
        boostGainDb = UnitFormatter.dbVoltageRatio(operatingPoint.getDouble("GainDb"));
    }

    @Override
    public final void computeAll(final double[] irrelevant1, final double[] c3c1, final double[] irrelevant2) {
        // With F = 5000 Hz and ratio 3.162 this gives about 99,340.
        double rfb = gainDb * 6.283185307179586 * boostGainDb;

        // Continuing the example with Rfb = 10 kΩ, C1 ≈ 1/(99,340·10,000) ≈ 1.007 nF, which puts
        // the pole at F·ratio ≈ 15.8 kHz.
        c1Stored = 1 / (rfb * rfbLive);
        // Only C1 is rounded here; the live Rfb keeps whatever value it already had.
        c1Live = ESeries.roundToNearest(c1Stored, c3c1);
    }

    @Override
    public final void sweepAll(final double[] rc1, final double[] c1c0, final double[] rc0) {
        // Re-derives both live values from the exact stored ones, so repeating a sweep with
        // another series does not compound earlier rounding.
        c1Live = ESeries.roundToNearest(c1Stored, c1c0);
        rfbLive = ESeries.roundToNearest(rfbStored, rc1);
    }

    @Override
    public final void setValue(final String property, final double value) throws CalcException {
        // Zero or negative values are rejected before any field changes, which keeps the divisions
        // below away from zero.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }

        final double c1;
        final double rfb;
        switch (property) {
            case "A":
                boostGainDb = value;
                rfb = boostGainDb * 6.283185307179586 * gainDb;
                // Changing the gain keeps the live Rfb and re-solves C1 so that the pole stays at
                // F times the new gain.
                c1 = 1 / (rfb * rfbLive);
                break;
            case "fc":
                gainDb = value;
                rfb = boostGainDb * 6.283185307179586 * gainDb;
                c1 = 1 / (rfb * rfbLive);
                break;
            case "fp":
                // Solves C1 directly for the requested pole using the live Rfb, leaving the
                // frequency and gain fields untouched.
                c1 = 1 / (value * 6.283185307179586 * rfbLive);
                break;
            case "Rfb1":
                rfbStored = value;
                rfbLive = value;
                // Setting a part directly assigns both its stored and live value and skips the C1
                // update below.
                return;
            case "C1":
                c1Stored = value;
                c1Live = value;
                return;
            default:
                return;
        }

        // Only the A, fc and fp cases reach this point; C1 is set exactly, with no series
        // rounding.
        c1Stored = c1;
        c1Live = c1;
    }

    @Override
    public final void setSweep(final String property, final double standard, final double[] rc1, final double[] c1c0, final double[] rc0) throws CalcException {
        if (standard <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        }

        switch (property) {
            case "Rfb1":
                rfbStored = standard;
                rfbLive = standard;

                // Holds the other part constant and solves for its partner from the same pole
                // product F·2π·ratio, then rounds it to its series.
                c1Stored = 1 / (gainDb * 6.283185307179586 * boostGainDb * standard);
                c1Live = ESeries.roundToNearest(c1Stored, c1c0);
                break;
            case "C1":
                c1Stored = standard;
                c1Live = standard;

                rfbStored = 1 / (gainDb * 6.283185307179586 * boostGainDb * standard);
                rfbLive = ESeries.roundToNearest(rfbStored, rc1);
                break;
        }
    }

    /**
     * Keeps the Gain and GainDb input fields in step: editing one returns a map holding the
     * converted text for the other, and any other source returns null.
     */
    @Override
    public final Map mapValues(final Object source, final Object standard) {
        if (source.equals("Gain")) {
            final HashMap values = new HashMap(1);
            try {
                final double gain = UnitFormatter.parseValue(standard.toString());
                // A gain of zero or less has no dB value, so it falls through to an empty GainDb
                // entry.
                if (gain > 0) {
                    values.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gain)));
                    return values;
                }
            } catch (NumberFormatException e) {
                // unparsable input clears the dB field below
            }

            values.put("GainDb", "");
            return values;
        }

        if (source.equals("GainDb")) {
            final HashMap values = new HashMap(1);
            try {
                // Any dB value, including negative ones, gives a positive linear gain; only
                // unparsable text clears the Gain field.
                values.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(standard.toString()))));
            } catch (NumberFormatException e) {
                values.put("Gain", "");
            }
            return values;
        }

        return null;
    }
}
