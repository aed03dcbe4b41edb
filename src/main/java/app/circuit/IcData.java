/*
 * Models an inverting amplifier stage from a target gain, an optional input resistance and a
 * frequency. It sizes R1, R2, R3 and an optional shunt Rt, either as exact values or as picks from
 * a resistor series. The results are exposed as components, text labels, drawing children and a
 * frequency-sweep netlist. loadProperties must run before computeAll, because computeAll reads
 * gain and inputResistance. computeAll or sweepAll then fill each resistor's pair of fields: the
 * ideal "Value" and the "Used" value shown and simulated. setValue changes one field only, while
 * setSweep changes one field and recomputes the other resistors so that the gain and input
 * resistance still hold.
 */
package app.circuit;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.Choice;
import model.CircuitElement;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Inverting amplifier
 */
final class IcData extends CircuitElement implements
        Solver, Simulation {

    /* Properties */
    private double r1Used = -1;
    /**
     * Every resistor field starts at -1 until computeAll runs. For Rt, any value that is not
     * positive means no Rt is fitted; effectiveInputResistance and both noise sums test this with
     * rtUsed > 0.
     */
    private double r1Value = r1Used;
    private double r2Used = r1Used;
    private double r2Value = r1Used;
    private double r3Used = r1Used;
    private double r3Value = r1Used;
    private double rtUsed = r1Used;
    private double rtValue = r1Used;

    /**
     * Both are set by loadProperties. An inputResistance of 0 or less selects the design branches
     * that have no Rt.
     */
    private double gain = 0;
    private double inputResistance = 0;
    /**
     * gainBandwidth, fMax and fMin are all overwritten from "Freq" by loadProperties.
     */
    private double gainBandwidth = 100e3;
    private double inputVoltage = 1;
    /**
     * Noise densities, their corner frequencies and temperature (in °C, given the -273.15 limit in
     * the setters). loadProperties restores these defaults on every load.
     */
    private double noiseVoltage = 5e-9;
    private double noiseCurrent = 1e-12;
    private double fMax = 100e3;
    private double fMin = 100;
    private double vnCorner = 200;
    private double inCorner = 100;
    private double temperature = 25;

    /**
     * Registers the four input entries. mapValues keeps Gain and GainDb in step whenever one of
     * them is edited.
     */
    IcData(int model) {
        super(AmplifierType.InvAmplifier, model);

        Map<String, Message> p = getPropertySet();
        p.put("Gain", new Message(3, R.string.AmpInGain, "1", 1e-3, 1e6));
        p.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", -60, 120));
        p.put("Rin", new Message(3, R.string.AmpInRin, "", 1, 10000));
        p.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e12));
    }

    @Override
    public final void loadProperties(final ParamMap property) throws CalcException {
        gain = property.getDouble("Gain");
        // Rin is optional. When it is absent the value is 0, which leads computeAll and setSweep
        // to designs without Rt.
        inputResistance = property.getDoubleOr("Rin", 0.0);

        // One frequency feeds three fields. For example, Freq = 100 kHz gives gainBandwidth = fMax
        // = 100 kHz and fMin = 100 Hz. Because fMin is a thousandth of fMax, fMax > fMin holds for
        // any positive input, which the logarithm in totalNoiseVoltage needs.
        final double defaultFreq = property.getDoubleOr("Freq", 100e3);
        gainBandwidth = defaultFreq;
        fMax = defaultFreq;
        fMin = defaultFreq / 1e3;
        // These are reset on each load, so edits made earlier through setValue or setSweep do not
        // survive a reload.
        noiseVoltage = 5e-9;
        noiseCurrent = 1e-12;
        vnCorner = 200;
        inCorner = 100;
        temperature = 25;
    }

    private double gainBandwidthProduct() {
        // Passes the gain, the frequency and a factor of 100 to multiplyAll. The result is shown
        // as the U1 detail, listed in listElements and given to the op-amp stamp in getCircuit.
        return CircuitElement.multiplyAll(gain, gainBandwidth, 100.0);
    }

    private double voltageGain() {
        // Returns the gain magnitude from the used resistors; callers apply the inverting sign, as
        // in Vo = -gain × Vi. For example, R1 = 1 kΩ and R2 = 10 kΩ give 10.
        return r2Used / r1Used;
    }

    private String gainLabel() {
        // Shows the same gain twice: as a scientific-notation ratio and converted to decibels.
        final double g = voltageGain();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatScientific(g),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)));
    }

    private double equivalentNoiseResistance() {
        // This is the source resistance at which voltage noise and current noise contribute
        // equally. With the defaults, 5 nV/√Hz divided by 1 pA/√Hz gives 5 kΩ. It returns 0 when
        // In is 0 rather than dividing by zero.
        return noiseCurrent != 0.0 ? noiseVoltage / noiseCurrent : 0.0;
    }

    private double totalNoiseVoltage() {
        // v1 is the noise gain 1 + R2/R1. For example, R1 = 1 kΩ and R2 = 10 kΩ give 11.
        final double v1 = (r1Used + r2Used) / r1Used;
        // Scales the band by π/2, the usual equivalent-noise-bandwidth factor for a first-order
        // roll-off. With the defaults, (100 kHz − 100 Hz) × 1.5708 ≈ 156.9 kHz.
        final double band = (fMax - fMin) * (Math.PI / 2.0);
        // The logarithm integrates the 1/f parts below the corner frequencies. With the defaults,
        // ln(1000) ≈ 6.91. It needs fMin > 0 and fMax > fMin, which both setters enforce.
        final double logRatio = Math.log(fMax / fMin);
        // This is the thermal noise power of the resistors over the band. R2's term is weighted by
        // v1, R3's by v1 squared and Rt's by the voltage gain. Rt's term is only added when an Rt
        // is fitted.
        final double sr1 = ((UnitFormatter.thermalNoiseVoltageSquared(r2Used, temperature) + UnitFormatter.thermalNoiseVoltageSquared(r3Used, temperature) * v1) * v1 +
                (rtUsed > 0.0 ? UnitFormatter.thermalNoiseVoltageSquared(rtUsed, temperature) : 0.0) * voltageGain()) * band;
        // Current noise flows through R2 and through R3 (the latter weighted by v1 squared). It is
        // integrated as a white part over the band plus a 1/f part set by inCorner.
        final double int0 = noiseCurrent * noiseCurrent * (r2Used * r2Used + r3Used * r3Used * v1 * v1) *
                (inCorner * logRatio + band);
        // Input voltage noise is amplified by the noise gain, then integrated as white noise plus
        // a 1/f part set by vnCorner.
        final double v2 = noiseVoltage * noiseVoltage * v1 * v1 * (band + vnCorner * logRatio);
        // The three terms are powers, so they add directly; the square root gives the RMS output
        // noise in volts over fMin..fMax.
        return Math.sqrt(sr1 + int0 + v2);
    }

    private double sourceNoiseVoltage() {
        // Uses the same three terms as totalNoiseVoltage but without integrating over the band or
        // adding corner terms. The result is a spot density per √Hz, shown as Vndo.
        final double v1 = (r1Used + r2Used) / r1Used;
        final double sr2 = (UnitFormatter.thermalNoiseVoltageSquared(r2Used, temperature) + UnitFormatter.thermalNoiseVoltageSquared(r3Used, temperature) * v1) * v1 +
                (rtUsed > 0.0 ? UnitFormatter.thermalNoiseVoltageSquared(rtUsed, temperature) : 0.0) * voltageGain();
        final double rn = noiseCurrent * noiseCurrent * (r2Used * r2Used + r3Used * r3Used * v1 * v1);
        final double n = noiseVoltage * noiseVoltage * v1 * v1;
        return Math.sqrt(sr2 + rn + n);
    }

    private double effectiveInputResistance() {
        // Rt in parallel with R1 sets the input resistance. For example, R1 = 6 kΩ and Rt = 1.2 kΩ
        // give 7.2 MΩ² / 7.2 kΩ = 1 kΩ. Without Rt the input resistance is R1 alone.
        return rtUsed > 0.0 ? (r1Used * rtUsed) / (r1Used + rtUsed) : r1Used;
    }

    /**
     * Builds the static schematic: op-amp, four resistors, two grounds, wires and junctions. A new
     * list is returned on each call, so listChildren can append its labels without affecting later
     * calls.
     */
    static java.util.ArrayList buildLayout() {
        final java.util.ArrayList list = new java.util.ArrayList<>();
        list.add(new drawing.CompositeShape(250, 125,
                drawing.Shape.opAmp, "U1", 40f, -10f, 40f, -100f));
        list.add(new drawing.CompositeShape(125, 150,
                drawing.Shape.resistorHorizontal, "R1", 0f, 20f, 0f, -35f));
        list.add(new drawing.CompositeShape(325, 150,
                drawing.Shape.resistorHorizontal, "R2", 0f, 20f, 0f, -35f));
        list.add(new drawing.CompositeShape(200, 25,
                drawing.Shape.resistorVertical, "R3", 20f, -20f, 20f, -40f));
        list.add(new drawing.CompositeShape(100, 25,
                drawing.Shape.resistorVertical, "Rt", 20f, -20f, 20f, -40f));
        list.add(new drawing.CompositeShape(100, -50,
                drawing.Shape.ground));
        list.add(new drawing.CompositeShape(200, -50,
                drawing.Shape.ground));
        list.add(new drawing.Line(new float[]{0, 100, 100}, new float[]{150, 150, 50}));
        list.add(new drawing.Line(new float[]{200, 200, 300}, new float[]{100, 150, 150}));
        list.add(new drawing.Line(new float[]{400, 400, 475}, new float[]{75, 150, 150}));
        list.add(new drawing.Junction(100, 150));
        list.add(new drawing.Junction(200, 150));
        list.add(new drawing.Junction(400, 150));
        return list;
    }

    @Override
    public final float [][] getPoints() {
        // Returns the same fixed three-row array on every call, independent of any state.
        return new float[][] {{1.0f, 1.0f}, {1.0f}, {1.0f}};
    }

    @Override
    public final Component findProperty(final String propertyKey, final boolean readOnly) {
        // Builds one Component for a key. Unknown keys return null, and so do G, Rin, NR, Vndo and
        // Vno, which only listProperties builds.
        switch (propertyKey) {
            case "U1": {
                final Component c = new Component(this, propertyKey, 47,
                        TheApp.loadString(R.string.LblOA));
                // The gain-bandwidth detail is added only when the component is not read-only.
                if (!readOnly)
                    c.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidthProduct()));
                return c;
            }
            case "R1":
                // Each resistor component carries both the ideal value and the used value.
                return new Component(this, propertyKey, 1, r1Value, r1Used);
            case "R2":
                return new Component(this, propertyKey, 1, r2Value, r2Used);
            case "R3":
                return new Component(this, propertyKey, 1, r3Value, r3Used);
            case "Rt":
                return new Component(this, propertyKey, 1, rtValue, rtUsed);
            case "Vi":
                return new Component(this, propertyKey, -11, inputVoltage,
                        inputVoltage);
            case "Vn":
                return new Component(this, propertyKey, -21, noiseVoltage,
                        noiseVoltage);
            case "In":
                return new Component(this, propertyKey, -22, noiseCurrent,
                        noiseCurrent);
            case "Vo":
                // Vo is the inverted output. For example, a gain of 10 and Vi = 1 V give -10 V.
                return new Component(this, propertyKey, -11, -voltageGain() * inputVoltage,
                        -voltageGain() * inputVoltage);
            case "Fmax":
                return new Component(this, propertyKey, -18, fMax, fMax);
            case "Fmin":
                return new Component(this, propertyKey, -18, fMin, fMin);
            case "VnF":
                return new Component(this, propertyKey, -18, vnCorner, vnCorner);
            case "InF":
                return new Component(this, propertyKey, -18, inCorner, inCorner);
            case "T":
                return new Component(this, propertyKey, -15, temperature, temperature);
        }
        return null;
    }

    @Override
    public final ArrayList <Component>  listProperties(final boolean readOnly) {
        // Lists every displayed value in a fixed order: the four resistors, then U1, then text
        // entries. The text entries' keys match the TextLabel keys placed by listChildren.
        final ArrayList <Component>  list = new ArrayList<>();
        list.add(new Component(this, "R1", 1, r1Value, r1Used));
        list.add(new Component(this, "R2", 1, r2Value, r2Used));
        list.add(new Component(this, "R3", 1, r3Value, r3Used));
        list.add(new Component(this, "Rt", 1, rtValue, rtUsed));
        final Component c = new Component(this, "U1", 47,
                TheApp.loadString(R.string.LblOA));
        if (!readOnly)
            c.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidthProduct()));
        list.add(c);
        list.add(new Component(this, "G", -49, gainLabel()));
        // Shows R1 in parallel with Rt as computed from the chosen parts, not the requested
        // inputResistance.
        list.add(new Component(this, "Rin", -49,
                TheApp.formatString(R.string.AmpSchRin1, UnitFormatter.formatResistance(effectiveInputResistance()))));
        list.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(inputVoltage)));
        list.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(-voltageGain() * inputVoltage)));
        list.add(new Component(this, "Vn", -49, TheApp.formatString(R.string.AmpSchInVdn1, UnitFormatter.formatVoltPerHertz(noiseVoltage))));
        list.add(new Component(this, "In", -49, TheApp.formatString(R.string.AmpSchInIdn1, UnitFormatter.formatAmpereHertz(noiseCurrent))));
        list.add(new Component(this, "NR", -49, TheApp.formatString(R.string.AmpSchNR1, UnitFormatter.formatResistance(equivalentNoiseResistance()))));
        list.add(new Component(this, "VnF", -49, TheApp.formatString(R.string.AmpSchInVnF1, UnitFormatter.formatHertz(vnCorner))));
        list.add(new Component(this, "InF", -49, TheApp.formatString(R.string.AmpSchInInF1, UnitFormatter.formatHertz(inCorner))));
        list.add(new Component(this, "Fmin", -49, TheApp.formatString(R.string.AmpSchFmin1, UnitFormatter.formatHertz(fMin))));
        list.add(new Component(this, "Fmax", -49, TheApp.formatString(R.string.AmpSchFmax1, UnitFormatter.formatHertz(fMax))));
        list.add(new Component(this, "T", -49, TheApp.formatString(R.string.AmpSchT1, UnitFormatter.formatSignedUnitC(temperature))));
        list.add(new Component(this, "Vndo", -49, TheApp.formatString(R.string.AmpSchVdn1, UnitFormatter.formatVoltPerHertz(sourceNoiseVoltage()))));
        // The band-integrated noise is computed once and then shown both in volts and through
        // voltsToDbm.
        final double no = totalNoiseVoltage();
        list.add(new Component(this, "Vno", -49, TheApp.formatString(R.string.AmpSchVn2, UnitFormatter.formatVolt(no), UnitFormatter.formatDbu(UnitFormatter.voltsToDbm(no)))));
        return list;
    }

    @Override
    public final ArrayList <StringPair>  listElements(final boolean complete) {
        // Summarises gain and input resistance. The gain-bandwidth line is appended only when
        // complete is false.
        final ArrayList <StringPair>  list = new ArrayList<>();
        final double g = voltageGain();
        list.add(new StringPair(TheApp.loadString(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(g),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
        list.add(new StringPair(TheApp.loadString(R.string.AmpRin),
                UnitFormatter.formatResistance(effectiveInputResistance())));
        if (!complete)
            list.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
                    UnitFormatter.formatHertz(gainBandwidthProduct())));
        return list;
    }

    @Override
    public final ArrayList listChildren(final boolean complete) {
        // Adds labels to the shared layout. The tertiary-colour rectangle from (10,190) to
        // (470,450) frames the noise entries, which are stacked 25 units apart from y = 200 to y =
        // 425.
        final ArrayList list = buildLayout();
        list.add(new drawing.TextLabel("G", 100, -125));
        list.add(new drawing.TextLabel("Rin", 100, -150));
        list.add(new drawing.TextLabel("Vi", 0, 160));
        list.add(new drawing.TextLabel("Vo", 475, 160, 1));
        list.add(new drawing.Line(drawing.Shape.colorTertiary, 0.1f, new float[]{10, 10, 470, 470, 10},
                new float[]{190, 450, 450, 190, 190}));
        list.add(new drawing.TextLabel("Vno", 20, 200));
        list.add(new drawing.TextLabel("Fmax", 20, 225));
        list.add(new drawing.TextLabel("Fmin", 20, 250));
        list.add(new drawing.TextLabel("Vndo", 20, 275));
        list.add(new drawing.TextLabel("T", 20, 300));
        list.add(new drawing.TextLabel("NR", 20, 325));
        list.add(new drawing.TextLabel("InF", 20, 350));
        list.add(new drawing.TextLabel("In", 20, 375));
        list.add(new drawing.TextLabel("VnF", 20, 400));
        list.add(new drawing.TextLabel("Vn", 20, 425));
        return list;
    }

    /**
     * Sizes the resistors. A null rSeries gives exact values; otherwise the values are picked from
     * the series. When inputResistance is set, the search also tries Rt values to get R1 in
     * parallel with Rt to equal it while R2/R1 stays closest to the gain.
     */
    @Override
    public final void computeAll(final double[] rSeries, final double[] boardSeries, final double[] auxSeries) {

        // Rt is cleared first, so the branches without Rt leave it absent.
        rtValue = -1;
        rtUsed = -1;

        if (rSeries == null) {
            // In the exact design, R1 is fixed at 1 kΩ unless an input resistance is required.
            r1Value = 1e3;
            if (inputResistance > 0.0) {
                // Rt is 1.2 × Rin, and R1 = Rin·Rt/(Rt − Rin) makes R1 in parallel with Rt equal
                // Rin. For example, Rin = 1 kΩ gives Rt = 1.2 kΩ and R1 = 6 kΩ.
                rtValue = inputResistance * 1.2;
                rtUsed = rtValue;
                r1Value = (inputResistance * rtValue) / (rtValue - inputResistance);
            }
            // R2 = gain × R1. For example, a gain of 10 with R1 = 6 kΩ gives 60 kΩ.
            r2Value = gain * r1Value;
            // R3 is (R1 plus Rin in parallel with Rt) in parallel with R2. With Rin = 1 kΩ, Rt =
            // 1.2 kΩ, R1 = 6 kΩ and R2 = 60 kΩ: 6545.5 Ω in parallel with 60 kΩ ≈ 5.90 kΩ. Without
            // Rin, a gain of 10 gives 1 kΩ in parallel with 10 kΩ ≈ 909 Ω.
            r3Value = (((inputResistance > 0.0) ? r1Value + (inputResistance * rtValue) / (inputResistance + rtValue) :
                    r1Value) * r2Value) / (((inputResistance > 0.0) ? r1Value + (inputResistance * rtValue) / (inputResistance + rtValue) :
                    r1Value) + r2Value);
            // In the exact design there is no rounding, so each used value equals its ideal value.
            r1Used = r1Value;
            r2Used = r2Value;
            r3Used = r3Value;
        } else {
            if (inputResistance <= 0.0) {
                // Takes the first Quad that closestRatios returns for the gain. Its yMin becomes
                // R1, xMin becomes the ideal R2 and xMax becomes the used R2.
                final Quad best = (Quad) closestRatios(gain, 1e3, rSeries).get(0);
                r1Used = best.yMin;
                r1Value = r1Used;
                r2Value = best.xMin;
                r2Used = best.xMax;
                // R3 is R1 in parallel with the used R2, then snapped to the series.
                r3Value = (best.yMin * best.xMax) / (best.yMin + best.xMax);
                r3Used = ESeries.roundToNearest(r3Value, rSeries);
            } else {
                // Walks series values for Rt from higherIterator applied to inputResistance.
                final ESeries.ValueIterator iter = ESeries.higherIterator(inputResistance, rSeries);
                // Holds the best relative gain error found so far. Starting at MAX_VALUE means the
                // first finite error is accepted.
                double rtError = Double.MAX_VALUE;

                // Buffers filled by roundToNearestPair; size1 and size2 give how many entries in
                // each are valid.
                final double[] aValue1 = new double[2];
                final double[] aValue2 = new double[2];
                // The loop tests its condition at the end, so the first candidate at or above 2 ×
                // Rin is still tried. For Rin = 1 kΩ, candidates run up to the first series value
                // of at least 2 kΩ.
                final double boundRt = 2 * inputResistance;
                double candidateR, candidateRt;
                do {
                    candidateRt = iter.next();
                    // This ideal R1 puts R1 in parallel with the candidate Rt at exactly Rin, and
                    // the ideal R2 is gain × R1.
                    candidateR = (inputResistance * candidateRt) / (candidateRt - inputResistance);
                    final double candidate2R = gain * candidateR;
                    final int size1 = ESeries.roundToNearestPair(candidateR, rSeries, aValue1);
                    final int size2 = ESeries.roundToNearestPair(candidate2R, rSeries, aValue2);

                    // try every pair of neighbouring series values for R1 and R2
                    int i = size1;
                    do {
                        i--;
                        final double vR1 = aValue1[i];
                        int j = size2;
                        do {
                            j--;
                            final double vR2 = aValue2[j];
                            // Relative deviation of the picked ratio from the gain. For example,
                            // R1 = 1 kΩ, R2 = 9.1 kΩ and a gain of 10 give 0.09.
                            final double newError = Math.abs((vR2) / (gain * vR1) - 1.0);
                            // The strict comparison keeps the earliest candidate on ties, which
                            // means the lowest Rt tried.
                            if (newError < rtError) {
                                rtValue = candidateRt;
                                rtUsed = candidateRt;
                                r1Value = candidateR;
                                r1Used = vR1;
                                r2Value = candidate2R;
                                r2Used = vR2;
                                rtError = newError;
                            }
                        } while (j > 0);
                    } while (i > 0);
                } while (candidateRt < boundRt);
                // R3 matches the resistance seen from the op-amp's other input: the used R1 plus
                // Rin in parallel with Rt, all in parallel with the used R2.
                r3Value = (((r1Used + (inputResistance * rtValue) / (inputResistance + rtValue)) * r2Used) /
                        ((r1Used + (inputResistance * rtValue) / (inputResistance + rtValue)) + r2Used));
                r3Used = ESeries.roundToNearest(r3Value, rSeries);
            }
        }
    }

    /**
     * Snaps each of the four ideal values to the nearest series value and leaves the ideal values
     * unchanged.
     */
    @Override
    public final void sweepAll(final double[] rSeries, final double[] bSeries, final double[] auxSeries) {
        r1Used = ESeries.roundToNearest(r1Value, rSeries);
        r2Used = ESeries.roundToNearest(r2Value, rSeries);
        r3Used = ESeries.roundToNearest(r3Value, rSeries);
        rtUsed = ESeries.roundToNearest(rtValue, rSeries);
    }

    /**
     * Stores one edited value directly into both its ideal and used fields. No other resistor is
     * recomputed, unlike setSweep.
     */
    @Override
    public final void setValue(final String propertyKey, final double value) throws CalcException {
        switch (propertyKey) {
            case "R1":
            case "R2":
            case "R3":
            case "Fmax":
            case "Fmin":
                // R1, R2, R3, Fmax and Fmin must be positive. The frequencies must also keep fMin
                // < fMax.
                if (value <= 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            propertyKey));
                switch (propertyKey) {
                    case "R1":
                        r1Value = value;
                        r1Used = value;
                        break;
                    case "R2":
                        r2Value = value;
                        r2Used = value;
                        break;
                    case "R3":
                        r3Value = value;
                        r3Used = value;
                        break;
                    case "Fmax":
                        if (value <= fMin)
                            throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                    UnitFormatter.formatHertz(fMin)));
                        fMax = value;
                        break;
                    case "Fmin":
                        if (value >= fMax)
                            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                                    UnitFormatter.formatHertz(fMax)));
                        fMin = value;
                        break;
                }
                break;
            // Rt rejects exactly zero. After storing it, control falls through to the shared
            // non-negative check below; the inner switch has no Rt entry, so only that check
            // applies to Rt.
            case "Rt":
                if (value == 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                        propertyKey));
                rtValue = value;
                rtUsed = value;
                //noinspection fallthrough
            case "In":
            case "Vn":
            case "InF":
            case "VnF":
                if (value < 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            propertyKey));
                switch (propertyKey) {
                    case "In":
                        noiseCurrent = value;
                        break;
                    case "Vn":
                        noiseVoltage = value;
                        break;
                    case "InF":
                        inCorner = value;
                        break;
                    case "VnF":
                        vnCorner = value;
                        break;
                }
                break;
            case "Vi":
                inputVoltage = value;
                break;
            case "Vo":
                // Converts a requested output back to an input through the inverting gain. For
                // example, Vo = 5 V with a gain of 10 gives Vi = -0.5 V.
                inputVoltage = -value / voltageGain();
                break;
            case "T":
                // Temperature is in °C and must stay above absolute zero, -273.15 °C.
                if (value <= -273.15)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatSignedUnitC(-273.15)));
                temperature = value;
                break;
            default:
                // Unknown keys are only checked for being positive; nothing is stored for them.
                if (value <= 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            propertyKey));
                break;
        }
    }

    /**
     * Edits one value and re-derives the dependent resistors so that the gain and the input
     * resistance are kept, rounding derived parts to rSeries. Noise entries and frequencies are
     * stored without any recalculation.
     */
    @Override
    public final void setSweep(final String propertyKey, final double newValue, final double[] rSeries,
                               final double[] bSeries, final double[] auxSeries) throws CalcException {
        switch (propertyKey) {
            case "In":
            case "Vn":
            case "InF":
            case "VnF":
            case "R3":
                if (newValue < 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            propertyKey));
                switch (propertyKey) {
                    case "In":
                        noiseCurrent = newValue;
                        // No recalculation required
                        break;
                    case "Vn":
                        noiseVoltage = newValue;
                        // No recalculation required
                        break;
                    case "InF":
                        inCorner = newValue;
                        // No recalculation required
                        break;
                    case "VnF":
                        vnCorner = newValue;
                        // No recalculation required
                        break;
                    case "R3":
                        // When Rin is set, R3 has a floor of 2·Rin in parallel with gain·Rin. For
                        // example, Rin = 1 kΩ and a gain of 10 give 2 kΩ in parallel with 10 kΩ ≈
                        // 1.67 kΩ. Without Rin the floor is 0.
                        final double boundR3 = inputResistance > 0.0 ?
                                (inputResistance + inputResistance) * (gain * inputResistance) / (inputResistance + inputResistance + gain * inputResistance) : 0.0;
                        if (newValue < boundR3)
                            throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                    UnitFormatter.formatResistance(boundR3)));
                        r3Used = newValue;
                        r3Value = r3Used;
                        if (inputResistance > 0.0) {
                            // Square-root term of the closed-form solve for R1 from the target R3,
                            // Rin and the gain. At the floor (R3 ≈ 1.67 kΩ, Rin = 1 kΩ, gain 10),
                            // det ≈ 1.67 kΩ and R1 works out to 1 kΩ, which equals Rin.
                            final double det = Math.sqrt(((((newValue - 2 * inputResistance) * gain +
                                    2 * newValue) * gain + newValue) * newValue));
                            r1Value = (inputResistance * (det + newValue)) / (det + (inputResistance * 2 - newValue) * gain -
                                    newValue);
                            r1Used = ESeries.roundToNearest(r1Value, rSeries);
                            // If the rounded R1 is not above Rin, any parallel Rt would only lower
                            // it further, so Rt is removed. Otherwise Rt = Rin·R1/(R1 − Rin).
                            if (r1Used <= inputResistance) {
                                rtValue = -1;
                                rtUsed = rtValue;
                            } else {
                                rtValue = (inputResistance * r1Used) /
                                        (r1Used - inputResistance);
                                rtUsed = ESeries.roundToNearest(rtValue, rSeries);
                            }
                            r2Value = r1Value * gain;
                            r2Used = ESeries.roundToNearest(r2Value, rSeries);
                        } else if (newValue > 0.0) {
                            // Without Rin, R3 = R1 in parallel with gain·R1 = R1·g/(1+g), so R1 =
                            // R3(1+g)/g. For example, 909 Ω with g = 10 gives 1 kΩ. An R3 of 0
                            // leaves R1 and R2 unchanged.
                            r1Value = (newValue + gain * newValue) / gain;
                            r1Used = ESeries.roundToNearest(r1Value, rSeries);
                            r2Value = r1Used * gain;
                            r2Used = ESeries.roundToNearest(r2Value, rSeries);
                        }
                        break;
                }
                break;
            case "R1": {
                if (newValue <= 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            propertyKey));
                // R1 must be at least Rin, because a parallel Rt can only lower it. When R1 equals
                // Rin, Rt is removed.
                if (inputResistance > 0.0) {
                    if (newValue < inputResistance)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                UnitFormatter.formatResistance(inputResistance)));
                    if (newValue <= inputResistance) {
                        rtValue = -1;
                        rtUsed = rtValue;
                    } else {
                        // For example, R1 = 6 kΩ and Rin = 1 kΩ give Rt = 6 MΩ² / 5 kΩ = 1.2 kΩ
                        // before rounding.
                        rtValue = (newValue * inputResistance) / (newValue - inputResistance);
                        rtUsed = ESeries.roundToNearest(rtValue, rSeries);
                    }
                }
                r1Value = newValue;
                r1Used = r1Value;
                r2Value = r1Value * gain;
                r2Used = ESeries.roundToNearest(r2Value, rSeries);
                // The resistance feeding R3's calculation is R1 plus Rin in parallel with Rt (or
                // Rin alone when there is no Rt).
                double r1Total = newValue;
                if (inputResistance > 0.0)
                    r1Total += rtUsed > 0.0 ? (rtUsed * inputResistance) / (rtUsed + inputResistance) : inputResistance;
                r3Value = (r1Total * r2Used) / (r1Total + r2Used);
                r3Used = ESeries.roundToNearest(r3Value, rSeries);
                break;
            }
            case "Rt":
                // Zero is rejected. When Rin is not set, an Rt edit stores nothing at all.
                if (newValue == 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
                            propertyKey, UnitFormatter.formatResistance(newValue)));
                if (inputResistance > 0.0) {
                    // A negative Rt means "no Rt", so R1 itself must provide the input resistance.
                    // A positive Rt must exceed Rin.
                    if (newValue < 0.0) {
                        rtValue = -1;
                        rtUsed = rtValue;
                        r1Value = inputResistance;
                    } else if (newValue <= inputResistance) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                UnitFormatter.formatResistance(inputResistance)));
                    } else {
                        r1Value = (newValue * inputResistance) / (newValue - inputResistance);
                        rtValue = newValue;
                        rtUsed = newValue;
                    }
                    r1Used = ESeries.roundToNearest(r1Value, rSeries);
                    r2Value = r1Used * gain;
                    r2Used = ESeries.roundToNearest(r2Value, rSeries);
                    // Uses the requested Rt, not a rounded one, for the input-side resistance in
                    // R3.
                    final double r1Cal = r1Used + ((newValue < 0.0) ? inputResistance :
                            (newValue * inputResistance) / (newValue + inputResistance));
                    r3Value = (r1Cal * r2Used) / (r1Cal + r2Used);
                    r3Used = ESeries.roundToNearest(r3Value, rSeries);
                }
                break;
            case "R2":
                if (newValue <= 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            propertyKey));
                if (inputResistance > 0.0) {
                    // The ideal R1 = R2/gain must reach Rin, so R2 must be at least gain × Rin.
                    // For example, Rin = 1 kΩ and a gain of 10 require R2 ≥ 10 kΩ.
                    final double r1Ideal = newValue / gain;
                    if (r1Ideal < inputResistance)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                UnitFormatter.formatResistance(inputResistance * gain)));
                    r2Value = newValue;
                    r2Used = r2Value;
                    r1Value = r1Ideal;
                    r1Used = ESeries.roundToNearest(r1Value, rSeries);
                    rtValue = r1Used <= inputResistance ? -1 :
                            (inputResistance * r1Used) / (r1Used - inputResistance);
                    rtUsed = ESeries.roundToNearest(rtValue, rSeries);
                    // In this branch R3 is just the used R1 in parallel with R2.
                    r3Value = (r1Used * r2Used) / (r1Used + r2Used);
                } else {
                    r2Value = newValue;
                    r2Used = r2Value;
                    // Without Rin, R1 follows R2 through the gain and is snapped to the series.
                    r1Value = newValue / gain;
                    r1Used = ESeries.roundToNearest(r1Value, rSeries);
                    double r1Total = r1Used;
                    if (inputResistance > 0.0)
                        r1Total += rtUsed > 0.0 ? (rtUsed * inputResistance) / (rtUsed + inputResistance) : inputResistance;
                    r3Value = (r1Total * r2Used) / (r1Total + r2Used);
                }
                r3Used = ESeries.roundToNearest(r3Value, rSeries);
                break;
            case "Fmax":
                // Same limits as in setValue: positive, with fMin kept below fMax.
                if (newValue <= 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            propertyKey));
                if (newValue <= fMin)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatHertz(fMin)));
                fMax = newValue;
                break;
            case "Fmin":
                if (newValue <= 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            propertyKey));
                if (newValue >= fMax)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                            UnitFormatter.formatHertz(fMax)));
                fMin = newValue;
                break;
            case "Vi":
                inputVoltage = newValue;
                break;
            case "Vo":
                inputVoltage = -newValue / voltageGain();
                break;
            case "T":
                if (newValue <= -273.15)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatSignedUnitC(-273.15)));
                temperature = newValue;
                break;
            default:
                if (newValue <= 0.0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            propertyKey));
                break;
        }
    }

    @Override
    public final Map <String, String>  mapValues(final Object from, final Object to) {
        // Converts a Gain edit into GainDb. A non-positive or unparsable gain clears GainDb, and
        // keys other than Gain and GainDb return null.
        if (from.equals("Gain")) {
            final HashMap<String, String> m = new HashMap<>();
            try {
                final double fromValue = UnitFormatter.parseValue(to.toString());
                if (fromValue > 0) {
                    m.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(fromValue)));
                    return m;
                }
            } catch (final NumberFormatException e) {
                // not a number: the field is cleared below
            }
            m.put("GainDb", "");
            return m;
        }
        if (from.equals("GainDb")) {
            final HashMap<String, String> m = new HashMap<>();
            try {
                // The reverse conversion turns decibels back into a ratio. Unparsable text clears
                // Gain.
                m.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(to.toString()))));
                return m;
            } catch (final NumberFormatException e) {
                m.put("Gain", "");
                return m;
            }
        }
        return null;
    }

    @Override
    public final Choice [] getOutputs() {
        // Offers a single tuning target, the gain, with R1 as the adjustable input and columns for
        // R1, R2 and the deviation.
        return new Choice[] {new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                "R1", UnitFormatter.formatResistance(r1Used), OhmUnit.values(),
                new String[]{"R1", "R2", TheApp.loadString(R.string.TuneHdrDev)})};
    }

    @Override
    public final void simulate(final int target, final String[] values, final double[] rSeries,
                                  final double[] bSeries, final double[] auxSeries) throws CalcException {
        // Any target other than the gain is ignored.
        if (target == R.string.TuneLblGain) {
            try {
                // The user's R1 and R2 are taken exactly as entered; only Rt and R3 are rounded to
                // the series. A parse failure is reported as a CalcException carrying the parse
                // message.
                final double newR1 = UnitFormatter.parseValue(values[0]);
                final double newR2 = UnitFormatter.parseValue(values[1]);
                if (inputResistance > 0.0) {
                    // R1 below Rin is rejected. When R1 equals Rin, Rt is removed, since a
                    // parallel Rt could only lower it.
                    if (newR1 < inputResistance)
                        throw new CalcException(TheApp.formatString(R.string.SchExValTooLow2, "R1",
                                UnitFormatter.formatResistance(newR1)));
                    if (newR1 <= inputResistance) {
                        rtValue = -1;
                        rtUsed = -1;
                    } else {
                        rtValue = (newR1 * inputResistance) / (newR1 - inputResistance);
                        rtUsed = ESeries.roundToNearest(rtValue, rSeries);
                    }
                }
                r1Value = newR1;
                r1Used = newR1;
                r2Value = newR2;
                r2Used = newR2;
                double r1Total = newR1;
                if (inputResistance > 0.0)
                    r1Total += rtUsed > 0.0 ? (rtUsed * inputResistance) / (rtUsed + inputResistance) : inputResistance;
                r3Value = (r1Total * newR2) / (r1Total + newR2);
                r3Used = ESeries.roundToNearest(r3Value, rSeries);
            } catch (final NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }

    @Override
    public final void runSweep(final int target, final double axisLowBound, final double[] rSeries,
                               final double[] bSeries, final double[] auxSeries, final Listener results) {
        if (target == R.string.TuneLblGain) {
            // Sweeps one decade, from axisLowBound up to ten times that value. For example, 1 kΩ
            // to 10 kΩ.
            reportSweep(results, gain, axisLowBound, axisLowBound * 10.0, UnitFormatter::formatResistance, rSeries);
        }
    }

    @Override
    public final Simulation.Sweep getCircuit() {
        // Netlist for the frequency sweep: a source between nodes 1 and 2, R1 from 2 to 3, R2 from
        // 3 to 4, and the op-amp on nodes 3, 1 and 4. Node 1 is grounded and the voltmeter reads
        // from node 1 to node 4. R3 and Rt are not part of this netlist.
        final ArrayList aCircuit = new ArrayList<>();
        aCircuit.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        aCircuit.add(app.stamp.Resistor2.create(r1Used).setNode(0, 2).setNode(1, 3));
        aCircuit.add(app.stamp.Resistor2.create(r2Used).setNode(0, 3).setNode(1, 4));
        // The op-amp's bandwidth comes from gainBandwidthProduct, so it follows the current gain
        // and frequency.
        aCircuit.add(new app.stamp.OpAmp(gainBandwidthProduct()).setNode(2, 4).setNode(1, 1).setNode(0, 3));
        aCircuit.add(new app.stamp.Ground().setNode(0, 1));
        aCircuit.add(new app.stamp.Voltmeter().setNode(0, 1).setNode(1, 4));
        return Simulation.Sweep.createFrequencySweep(aCircuit, gainBandwidth);
    }

}
