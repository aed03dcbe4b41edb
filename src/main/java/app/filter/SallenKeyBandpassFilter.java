/*
 * Designs and analyses a three-op-amp active filter whose one input drives band-pass, low-pass and
 * high-pass outputs. loadProperties stores the center frequency, band-pass gain and Q. computeAll
 * then fixes R1 at 10 kΩ, derives R5 from the gain, and calls designFromQ for R2 and R3 followed
 * by designFromFrequency for C1 and R4, snapping to E-series values when series are given. Each
 * part keeps an ideal *Value and a used *Scaled value; sweepAll, setValue and setSweep adjust
 * these pairs later. The response, simulation, schematic and listing methods all read the *Scaled
 * values, mostly through the coefficients b1 and b2.
 */
package app.filter;

import android.annotation.NonNull;
import android.annotation.Nullable;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.VoltageSource;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * State-variable filter built from three op-amps, with low-pass, high-pass and band-pass outputs.
 */
public class SallenKeyBandpassFilter extends FilterStage implements Simulation {
    /**
     * Center frequency in Hz.
     */
    private double frequency = 0;
    /**
     * Requested Q. loadProperties sets it only after the gain check passes, so designFromQ never
     * sees a Q the gain cannot support.
     */
    private double qFactor = 0;
    /**
     * Requested band-pass gain, which computeAll and setSweep turn into the ratio R5/R1.
     */
    private double gainBP = 0;
    /**
     * Ideal part values, as computed before rounding or as chosen from a series. All start at -1
     * until computeAll or a setter writes them.
     */
    private double c1Value = -1;
    private double r1Value = -1;
    private double r2Value = -1;
    private double r3Value = -1;
    private double r4Value = -1;
    private double r5Value = -1;
    /**
     * Values actually used by every formula, the simulated circuit and the listings. sweepAll
     * refills them by rounding the matching *Value fields.
     */
    private double c1Scaled = -1;
    private double r1Scaled = -1;
    private double r2Scaled = -1;
    private double r3Scaled = -1;
    private double r4Scaled = -1;
    private double r5Scaled = -1;

    /**
     * Registers the four user inputs with their default strings. The defaults agree with the gain
     * check in loadProperties: with ABP 1 and Q 0.7071, the minimum gain 2·0.7071−1 = 0.4142 is
     * met.
     */
    SallenKeyBandpassFilter(int section) {
        super(FilterKind.StateVariableNonInv, section);
        AbstractMap<String, Message> properties = getPropertySet();
        properties.put("ABP", new Message(3, R.string.FltInGainBP, "1", 0.001, 1000));
        properties.put("ABPDb", new Message(3, R.string.FltInGainDb, "0", -60, 60));
        properties.put("Freq", new Message(3, R.string.FltInCenterFreq, "150000", 1, 1e9));
        properties.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50));
    }

    /**
     * b1, the s coefficient of the shared denominator 1 + s·b1 + s²·b2 (see getPhases). getQValue
     * divides sqrt(b2) by it, so b1 = 1/(ω0·Q).
     */
    private double computeDenominatorTerm() {
        return c1Scaled * r1Scaled * r4Scaled * (r2Scaled + r3Scaled) / (r3Scaled * (r1Scaled + r5Scaled));
    }

    /**
     * b2, the s² coefficient, equal to 1/ω0². computePeakQ turns it into 1/(2π·sqrt(b2)) Hz, which
     * reduces to 1/(2π·R4·C1·sqrt(R2/R3)).
     */
    private double computeCapProduct() {
        return r4Scaled * r4Scaled * r2Scaled * c1Scaled * c1Scaled / r3Scaled;
    }

    /**
     * Chooses C1 and R4 for the center frequency with the current R2 and R3.
     */
    private void designFromFrequency(@Nullable double[] rSeries, @Nullable double[] cSeries) {
        // C1 starts from a default step for the frequency. Without both series this is the final
        // C1, and R4 alone absorbs the time constant.
        c1Scaled = c1Value = CircuitElement.defaultStep(frequency);
        // Target R4·C1 product from f = 1/(2π·R4·C1·sqrt(R2/R3)). It must run after designFromQ,
        // because it reads the R2 and R3 chosen there. Example: R3/R2 = 5.8284 and f = 150 kHz
        // give 2.4142/942478 ≈ 2.56e-6 s, so C1 = 1 nF would need R4 ≈ 2.56 kΩ.
        double desiredResistorProduct = Math.sqrt(r3Scaled / r2Scaled) / (frequency * 6.283185307179586);
        if (cSeries != null && rSeries != null) {
            double[] resistors = new double[2];
            // choose the capacitor and R4 whose product is closest to the desired time constant
            double bestProductError = Double.MAX_VALUE;
            // Walks capacitors from the series value at or above the default C1 until the iterator
            // runs out. For each one it tries the series resistors around the ideal R4.
            ESeries.ValueIterator capacitors = ESeries.ceilingIterator(c1Value, cSeries);
            do {
                double capacitance = capacitors.current();
                double desiredSmallResistor = desiredResistorProduct / capacitance;
                // roundToNearestPair fills at most two slots, and the count it returns says how many are
                // valid. The inner loop reads them from the last one down.
                int resistorCount = ESeries.roundToNearestPair(desiredSmallResistor, rSeries, resistors);
                do {
                    double smallResistor = resistors[--resistorCount];
                    double productError = Math.abs(smallResistor * capacitance - desiredResistorProduct);
                    // Strict comparison, so on a tie the earlier candidate is kept.
                    if (productError < bestProductError) {
                        c1Value = capacitance;
                        c1Scaled = capacitance;
                        r4Scaled = smallResistor;
                        // r4Value keeps the unrounded R4 for this capacitor, while r4Scaled keeps
                        // the series resistor that actually scored best.
                        r4Value = desiredSmallResistor;
                        bestProductError = productError;
                    }
                } while (resistorCount > 0);
            } while (capacitors.hasNext());
        } else {
            r4Scaled = r4Value = desiredResistorProduct / c1Scaled;
        }
    }

    /**
     * Chooses R2 and R3 for the requested Q, starting from R2 = R1.
     */
    private void designFromQ(@Nullable double[] rSeries) {
        // With R5 = gain·R1 this is α = Q/(1+gain). The design needs 4α² ≤ 1, which is the same
        // condition as the gain ≥ 2Q−1 check in loadProperties, so the square root below stays
        // real.
        double alpha = qFactor * r1Scaled / (r1Scaled + r5Scaled);
        double twiceAlphaSquared = alpha * alpha + alpha * alpha;
        // Solves sqrt(k)/(1+k) = α for k = R3/R2, taking the larger root. Example: Q 0.7071 with
        // gain 1 gives α ≈ 0.3536, 2α² = 0.25 and k = (0.7071+1)/0.25 − 1 ≈ 5.828. At the limit α
        // = 0.5, k = 1.
        double idealRatio = (Math.sqrt(1 - (twiceAlphaSquared + twiceAlphaSquared)) + 1) / twiceAlphaSquared - 1;
        // Ideal start: R2 equals R1 and R3 = k·R1, for example 10 kΩ and about 58.3 kΩ. These
        // values stay final when no resistor series is given.
        r2Scaled = r2Value = r1Scaled;
        r3Scaled = r3Value = r1Scaled * idealRatio;
        if (rSeries == null) {
            return;
        }
        // choose R2 and R3 whose ratio is closest to the ideal ratio
        double[] resistors = new double[2];
        double bestRatioError = Double.MAX_VALUE;
        // Tries each series value from R1 upward as R2 and pairs it with the series values nearest
        // k·R2. It keeps the pair whose ratio R3/R2 is closest to k; on a tie the earlier pair is
        // kept.
        ESeries.ValueIterator smallResistors = ESeries.ceilingIterator(r1Scaled, rSeries);
        do {
            double smallResistor = smallResistors.current();
            double desiredBigResistor = idealRatio * smallResistor;
            int resistorCount = ESeries.roundToNearestPair(desiredBigResistor, rSeries, resistors);
            do {
                double bigResistor = resistors[--resistorCount];
                double ratioError = Math.abs(bigResistor / smallResistor - idealRatio);
                if (ratioError < bestRatioError) {
                    r2Value = smallResistor;
                    r2Scaled = smallResistor;
                    // r3Value records the ideal R3 for the chosen R2, while r3Scaled holds the
                    // series value used.
                    r3Value = desiredBigResistor;
                    r3Scaled = bigResistor;
                    bestRatioError = ratioError;
                }
            } while (resistorCount > 0);
        } while (smallResistors.hasNext());
    }

    /**
     * Returns the band-pass gain of the circuit.
     */
    private double getAbpGain() {
        // Equals the requested gain when R5/R1 matches it. The result is positive, and the
        // response methods negate it for the band-pass curve.
        return r5Scaled / r1Scaled;
    }

    /**
     * Returns the high-pass gain of the circuit.
     */
    private double getAhpGain() {
        // Reduces to (1+k)·g/(1+g) with k = R3/R2 and g = R5/R1. Example: k 5.828 and g 1 give
        // about 3.414.
        return (r3Scaled + r2Scaled) * r5Scaled / (r2Scaled * (r1Scaled + r5Scaled));
    }

    /**
     * Returns the low-pass gain of the circuit.
     */
    private double getAlpGain() {
        // Reduces to (1+k)/k · g/(1+g). The same example gives 6.828/5.828·0.5 ≈ 0.586, so the
        // low-pass gain is the high-pass gain divided by k.
        return (r2Scaled + r3Scaled) * r5Scaled / (r3Scaled * (r1Scaled + r5Scaled));
    }

    /**
     * Draws the fixed schematic used by listChildren. R4 and C1 are each drawn twice because a
     * single value is shared by both integrator sections.
     */
    static ArrayList buildSchematicItems() {
        ArrayList schematic = new ArrayList();

        // 3 op-amps
        schematic.add(new CompositeShape(200, 75, Shape.opAmp, "U1", 30, 0, 30, -110));
        schematic.add(new CompositeShape(500, 75, Shape.opAmp, "U2", 30, 0, 30, -110));
        schematic.add(new CompositeShape(800, 75, Shape.opAmp, "U3", 30, 0, 30, -110));
        // 5 R
        schematic.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        schematic.add(new CompositeShape(175, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        schematic.add(new CompositeShape(275, 100, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        schematic.add(new CompositeShape(375, 100, Shape.resistorHorizontal, "R4", 0, 20, 0, -35));
        schematic.add(new CompositeShape(675, 100, Shape.resistorHorizontal, "R4", 0, 20, 0, -35)); // yes, both are R4
        schematic.add(new CompositeShape(175, -75, Shape.resistorHorizontal, "R5", 0, 20, 0, -35));
        // 2 C
        schematic.add(new CompositeShape(575, 100, Shape.capacitorHorizontal, "C1", 0, 25, -10, -40));
        schematic.add(new CompositeShape(875, 100, Shape.capacitorHorizontal, "C1", 0, 25, -10, -40)); // yes, both are C1
        // 2 Gnd
        schematic.add(new CompositeShape(450, 0, Shape.ground));
        schematic.add(new CompositeShape(750, 0, Shape.ground));
        // wires
        schematic.add(new Line(new float[]{0, 50}, new float[]{0, 0}));
        schematic.add(new Line(new float[]{250, 950, 950, 1000}, new float[]{150, 150, 0, 0}));
        schematic.add(new Line(new float[]{250, 1000}, new float[]{-75, -75}));
        schematic.add(new Line(new float[]{350, 350, 1000}, new float[]{100, -125, -125}));
        schematic.add(new Line(new float[]{150, 150}, new float[]{50, 150}));
        schematic.add(new Line(new float[]{150, 250}, new float[]{100, 100}));
        schematic.add(new Line(new float[]{150, 150}, new float[]{-75, 0}));
        schematic.add(new Line(new float[]{450, 450, 550}, new float[]{50, 100, 100}));
        schematic.add(new Line(new float[]{750, 750, 850}, new float[]{50, 100, 100}));
        schematic.add(new Line(new float[]{625, 650, 650}, new float[]{100, 100, -75}));
        schematic.add(new Line(new float[]{925, 950}, new float[]{100, 100}));
        // junctions
        schematic.add(new Junction(150, 0));
        schematic.add(new Junction(150, 100));
        schematic.add(new Junction(350, 25));
        schematic.add(new Junction(350, 100));
        schematic.add(new Junction(450, 100));
        schematic.add(new Junction(650, -75));
        schematic.add(new Junction(650, 25));
        schematic.add(new Junction(650, 100));
        schematic.add(new Junction(750, 100));
        schematic.add(new Junction(950, 25));
        schematic.add(new Junction(950, 100));
        // 3 text labels
        schematic.add(new TextLabel(960, 10, TheApp.loadString(R.string.FltSchLP)));
        schematic.add(new TextLabel(960, -65, TheApp.loadString(R.string.FltSchBP)));
        schematic.add(new TextLabel(960, -115, TheApp.loadString(R.string.FltSchHP)));
        // 3 output waveforms
        schematic.add(new Line(Shape.colorGrid, new float[]{800, 850, 875, 925}, new float[]{175, 175, 160, 160})); // LP
        schematic.add(new Line(Shape.colorGrid, new float[]{800, 850, 875, 925}, new float[]{-115, -115, -100, -100})); // HP
        schematic.add(new Line(Shape.colorGrid, new float[]{800, 825, 850, 875, 900, 925},
                new float[]{-65, -65, -50, -50, -65, -65})); // BP
        return schematic;
    }

    /**
     * Returns the minimum op-amp gain-bandwidth product.
     */
    private double getGainBandwidth() {
        // A single value computed from the band-pass gain, the frequency from computePeakQ and the
        // actual Q. It is shown for U1–U3 and given to all three simulated op-amps.
        return percentOf(getAbpGain(), computePeakQ(), getQValue());
    }

    /**
     * Returns the Q of the filter.
     */
    private double getQValue() {
        // Reduces to sqrt(k)·(1+g)/(1+k) with k = R3/R2 and g = R5/R1. It is independent of R4 and
        // C1, which is why setSweep can change those two without touching Q.
        return Math.sqrt(computeCapProduct()) / computeDenominatorTerm();
    }

    @NonNull
    @Override
    public final Simulation.Sweep getCircuit() {
        // Node 1 is ground and the sweep source drives node 2. R1 and R5 meet at node 4. The
        // chains R4–C1 run 5→6→7 and 7→8→9, and R2 and R3 return nodes 9 and 5 to node 3. The
        // voltmeters read nodes 9, 5 and 7, the nodes wired to pin 2 of U3, U1 and U2.
        ArrayList components = new ArrayList();
        double op07gainBandwidth = getGainBandwidth();
        // voltage source
        components.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        // resistors
        components.add(Resistor2.create(r1Scaled).setNode(0, 2).setNode(1, 4));
        components.add(Resistor2.create(r2Scaled).setNode(0, 3).setNode(1, 9));
        components.add(Resistor2.create(r3Scaled).setNode(0, 3).setNode(1, 5));
        components.add(Resistor2.create(r4Scaled).setNode(0, 5).setNode(1, 6));
        components.add(Resistor2.create(r4Scaled).setNode(0, 7).setNode(1, 8));
        components.add(Resistor2.create(r5Scaled).setNode(0, 4).setNode(1, 7));
        // capacitors
        components.add(Capacitor.create(c1Scaled).setNode(0, 6).setNode(1, 7));
        components.add(Capacitor.create(c1Scaled).setNode(0, 8).setNode(1, 9));
        // opamps
        components.add(new OpAmp(op07gainBandwidth).setNode(2, 5).setNode(1, 4).setNode(0, 3));
        components.add(new OpAmp(op07gainBandwidth).setNode(2, 7).setNode(1, 1).setNode(0, 6));
        components.add(new OpAmp(op07gainBandwidth).setNode(2, 9).setNode(1, 1).setNode(0, 8));
        // ground and output probes
        components.add(new Ground().setNode(0, 1));
        components.add(new Voltmeter().setNode(0, 1).setNode(1, 9)); // Low-pass
        components.add(new Voltmeter().setNode(0, 1).setNode(1, 5)); // High-pass
        components.add(new Voltmeter().setNode(0, 1).setNode(1, 7)); // Band-pass
        // The sweep is scaled by getNominalValue, which draws on nominalGain below.
        return Simulation.Sweep.createGainSweep(components, getNominalValue());
    }

    @NonNull
    @Override
    public final double[] getPhases(@NonNull double[] singleFrequency) {
        // Each point is the absolute value of (1 − ω²b2 + jωb1) divided by (a0 − ω²a2 + jω·a1b1),
        // with ω = 2π·f. The coefficients below all come from the current *Scaled values.
        double b1 = computeDenominatorTerm();
        double b2 = computeCapProduct();
        double a1b1 = c1Scaled * r4Scaled * (r2Scaled + r3Scaled) / ((r1Scaled + r5Scaled) * r3Scaled);
        double a0 = 1 / (r1Scaled + r5Scaled);
        double a2 = c1Scaled * c1Scaled * r2Scaled * r4Scaled * r4Scaled / (r3Scaled * (r1Scaled + r5Scaled));
        int pointCount = singleFrequency.length;
        double[] phases = new double[pointCount];
        for (int i = 0; i < pointCount; i++) {
            double omega = singleFrequency[i] * 6.283185307179586;
            double omega2 = omega * omega;
            phases[i] = (new Complex(1 - omega2 * b2, omega * b1))
                    .divide(a0 - omega2 * a2, omega * a1b1).abs();
        }
        return phases;
    }

    @Nullable
    @Override
    public final Component findProperty(@NonNull String name, boolean noRandom) {
        // The names match the schematic labels. One R4 or C1 entry stands for both drawn parts,
        // and any other name returns null.
        switch (name) {
            case "U1":
            case "U2":
            case "U3":
                return new Component(this, name, 47, TheApp.loadString(R.string.LblOA))
                        .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(getGainBandwidth()));
            case "R1":
                return new Component(this, name, 1, r1Value, r1Scaled);
            case "R2":
                return new Component(this, name, 1, r2Value, r2Scaled);
            case "R3":
                return new Component(this, name, 1, r3Value, r3Scaled);
            case "R4":
                return new Component(this, name, 1, r4Value, r4Scaled);
            case "R5":
                return new Component(this, name, 1, r5Value, r5Scaled);
            case "C1":
                return new Component(this, name, 4, c1Value, c1Scaled);
        }
        return null;
    }

    @NonNull
    @Override
    public final ArrayList listProperties(boolean noRandom) {
        ArrayList properties = new ArrayList();
        // The keys ALP, LPF3, AHP, HPF3, ABP, F and Q added after the parts match the TextLabel
        // keys that listChildren places on the schematic.
        properties.add(new Component(this, "C1", 4, c1Value, c1Scaled));
        properties.add(new Component(this, "R1", 1, r1Value, r1Scaled));
        properties.add(new Component(this, "R2", 1, r2Value, r2Scaled));
        properties.add(new Component(this, "R3", 1, r3Value, r3Scaled));
        properties.add(new Component(this, "R4", 1, r4Value, r4Scaled));
        properties.add(new Component(this, "R5", 1, r5Value, r5Scaled));
        // Computed once and shared by the corner-frequency labels. LPF3 is built with
        // highFreq3dBLabel and HPF3 with lowFreq3dBLabel.
        double fNominal = computePeakQ();
        double actualQValue = getQValue();
        String minGbw = UnitFormatter.formatHertz(getGainBandwidth());
        properties.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), minGbw));
        properties.add(new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), minGbw));
        properties.add(new Component(this, "U3", 47, TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), minGbw));
        properties.add(new Component(this, "ALP", -49, gainLabel(getAlpGain())));
        properties.add(new Component(this, "LPF3", -49, highFreq3dBLabel(fNominal, actualQValue)));
        properties.add(new Component(this, "AHP", -49, gainLabel(getAhpGain())));
        properties.add(new Component(this, "HPF3", -49, lowFreq3dBLabel(fNominal, actualQValue)));
        properties.add(new Component(this, "ABP", -49, gainLabel(getAbpGain())));
        properties.add(new Component(this, "F", -49, centerFreqLabel(fNominal)));
        properties.add(new Component(this, "Q", -49, qLabel(actualQValue)));
        return properties;
    }

    @NonNull
    @Override
    public final float[][] getPoints() {
        return new float[][]{{1, 1}, {1}, {1}};
    }

    @NonNull
    @Override
    public final ArrayList listElements(boolean noRandom) {
        ArrayList userData = new ArrayList();
        // The listing has three blocks in the order low-pass, high-pass, band-pass. Each block
        // shows its gain and the related frequencies derived from the natural frequency and the
        // actual Q.
        double cornerFreq = computePeakQ();
        userData.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq), UnitFormatter.formatHertz(cornerFreq)));
        double qValue = getQValue();
        userData.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(qValue)));
        double gain = getAlpGain();
        userData.add(new StringPair(TheApp.loadString(R.string.FltALP),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        // The low-pass −3 dB point is the natural frequency times q3dBFactor(Q). The high-pass
        // block below divides by the same factor instead.
        userData.add(
                new StringPair(TheApp.loadString(R.string.FltFreq3dB), UnitFormatter.formatHertz(q3dBFactor(qValue) * cornerFreq)));
        // Overshoot rows appear only for Q above 0.5. Gain-at-peak and peak-frequency rows appear
        // only above INV_SQRT2.
        if (qValue > 0.5) {
            if (qValue > INV_SQRT2) {
                double beta = dampedFreqScale(qValue);
                userData.add(new StringPair(TheApp.loadString(R.string.FltBeta),
                        TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(beta),
                                UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta)))));

                double gainBeta = beta * gain;
                userData.add(new StringPair(TheApp.loadString(R.string.FltGainBeta),
                        TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gainBeta),
                                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gainBeta)))));
                userData.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq),
                        UnitFormatter.formatHertz(resonantFreqRatio(qValue) * cornerFreq)));
            }
            userData.add(
                    new StringPair(TheApp.loadString(R.string.FltOvershoot), UnitFormatter.formatPercentPlain(percentOvershoot(qValue))));
        }
        gain = getAhpGain();
        userData.add(new StringPair(TheApp.loadString(R.string.FltAHP),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        userData.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB),
                UnitFormatter.formatHertz(cornerFreq / q3dBFactor(qValue))));
        if (qValue > INV_SQRT2) {
            double beta = dampedFreqScale(qValue);
            userData.add(new StringPair(TheApp.loadString(R.string.FltBeta),
                    TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(beta),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta)))));

            double gainBeta = beta * gain;
            userData.add(new StringPair(TheApp.loadString(R.string.FltGainBeta),
                    TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gainBeta),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(gainBeta)))));
            userData.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq),
                    UnitFormatter.formatHertz(cornerFreq / resonantFreqRatio(qValue))));
        }
        gain = getAbpGain();
        userData.add(new StringPair(TheApp.loadString(R.string.FltABP),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        userData.add(
                new StringPair(TheApp.loadString(R.string.FltPassbandWidth), UnitFormatter.formatHertz(cornerFreq / qValue)));
        userData.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(getGainBandwidth())));
        return userData;
    }

    @Override
    final double nominalGain() {
        double abpGain = getAbpGain();
        // The largest of the three output gains. In the k 5.828, g 1 example this is the high-pass
        // gain of about 3.414.
        return Math.max(getAlpGain(), Math.max(getAhpGain(), abpGain));
    }

    @NonNull
    @Override
    public final ArrayList listChildren(boolean activeVsPerfect) {
        // Adds the three output captions in a row at y = −175, with x at 50, 375 and 700. Under
        // each caption go the keyed labels filled from listProperties, plus F and Q further up.
        ArrayList children = buildSchematicItems();
        float x = 50;
        float y = -175;
        children.add(new TextLabel(x, y, TheApp.loadString(R.string.FltSchLP)));
        children.add(new TextLabel("ALP", x, y - 25));
        children.add(new TextLabel("LPF3", x, y - 50));

        x = 375;
        children.add(new TextLabel(x, y, TheApp.loadString(R.string.FltSchHP)));
        children.add(new TextLabel("AHP", x, y - 25));
        children.add(new TextLabel("HPF3", x, y - 50));

        x = 700;
        children.add(new TextLabel(x, y, TheApp.loadString(R.string.FltSchBP)));
        children.add(new TextLabel("ABP", x, y - 25));

        children.add(new TextLabel("F", 200, -250));
        children.add(new TextLabel("Q", 600, -250));
        return children;
    }

    @NonNull
    @Override
    public final String[] getLabels() {
        // The order band-pass, low-pass, high-pass matches the transfer indices 0, 1 and 2 used by
        // getComplexResponses and getSamples.
        String[] labels = new String[3];
        labels[0] = TheApp.loadString(R.string.FltBP);
        labels[1] = TheApp.loadString(R.string.FltLP);
        labels[2] = TheApp.loadString(R.string.FltHP);
        return labels;
    }

    @Override
    public final int getTypeCode() {
        return 3;
    }

    @Override
    public final void computeAll(@Nullable double[] rSeries, @Nullable double[] cSeries, @Nullable double[] lSeries) {
        // R1 is fixed at 10 kΩ and R5 follows the gain, for example 10 kΩ for ABP 1. With a
        // series, the closest-ratio pair replaces both, where R5 keeps its ideal value in r5Value
        // and its series value in r5Scaled.
        r1Value = 1e4;
        r1Scaled = r1Value;
        r5Scaled = r5Value = gainBP * r1Value;
        if (rSeries != null) {
            Quad ratios = (Quad) CircuitElement.closestRatios(gainBP, r1Value, rSeries).get(0);
            r1Scaled = r1Value = ratios.yMin;
            r5Value = ratios.xMin;
            r5Scaled = ratios.xMax;
        }
        // Order matters. designFromQ reads R1 and R5, and designFromFrequency reads the R2 and R3
        // that designFromQ writes.
        designFromQ(rSeries);
        designFromFrequency(rSeries, cSeries);
    }

    /**
     * Sets one component value without updating the others.
     */
    @Override
    public final void setValue(@NonNull String propertyName, double newValue) throws CalcException {
        // Rejects zero and negative values before any field changes. A name not in the switch is
        // accepted and ignored.
        if (newValue <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propertyName));
        }
        switch (propertyName) {
            case "R1":
                r1Value = newValue;
                r1Scaled = newValue;
                break;
            case "C1":
                c1Value = newValue;
                c1Scaled = newValue;
                break;
            case "R2":
                r2Value = newValue;
                r2Scaled = newValue;
                break;
            case "R3":
                r3Value = newValue;
                r3Scaled = newValue;
                break;
            case "R4":
                r4Value = newValue;
                r4Scaled = newValue;
                break;
            case "R5":
                r5Value = newValue;
                r5Scaled = newValue;
                break;
        }
    }

    @Override
    final double computePeakQ() {
        // 2π times sqrt(b2), inverted, which is the natural frequency in Hz. It also serves as the
        // center, corner and peak reference in the listings.
        return 1 / (Math.sqrt(computeCapProduct()) * 6.283185307179586);
    }

    /**
     * Sets one component value and recalculates the dependent components, rounded to the given series.
     */
    @Override
    public final void setSweep(@NonNull String propertyName, double newValue, @Nullable double[] rSeries,
                               @Nullable double[] cSeries, @Nullable double[] lSeries) throws CalcException {
        if (newValue <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, propertyName));
        }
        switch (propertyName) {
            case "R1":
                // A new R1 sets R5 = gain·R1, rounded, and then reruns both design steps. This
                // also re-picks C1 from its default step, so any earlier C1 choice is replaced.
                r5Scaled = ESeries.roundToNearest(r5Value = gainBP * (r1Value = r1Scaled = newValue), rSeries);
                designFromQ(rSeries);
                designFromFrequency(rSeries, cSeries);
                break;
            case "C1":
                c1Value = newValue;
                c1Scaled = newValue;
                // Keeps R4·C1 at the target time constant, which holds the frequency; Q is
                // unaffected because it does not depend on R4 or C1. R4 is rounded to the resistor
                // series.
                r4Scaled = ESeries.roundToNearest(r4Value = Math.sqrt(r3Scaled / r2Scaled) / (frequency * 6.283185307179586 * c1Scaled),
                        rSeries);
                break;
            case "R2":
                r2Value = newValue;
                r2Scaled = newValue;
                // Recomputes k from the current R1 and R5 and sets R3 = k·R2. Keeping R3/R2 at k
                // preserves both Q and the frequency, since R4·C1 was sized for the same ratio.
                double alpha = qFactor * r1Scaled / (r1Scaled + r5Scaled);
                double twiceAlphaSquared = alpha * alpha + alpha * alpha;
                double idealRatio = (Math.sqrt(1 - (twiceAlphaSquared + twiceAlphaSquared)) + 1) / twiceAlphaSquared - 1; // = r3/r2
                r3Scaled = ESeries.roundToNearest(r3Value = r2Scaled * idealRatio, rSeries);
                break;
            case "R3":
                r3Value = newValue;
                r3Scaled = newValue;
                alpha = qFactor * r1Scaled / (r1Scaled + r5Scaled);
                twiceAlphaSquared = alpha * alpha + alpha * alpha;
                idealRatio = (Math.sqrt(1 - (twiceAlphaSquared + twiceAlphaSquared)) + 1) / twiceAlphaSquared - 1;
                // The inverse of the R2 case: R2 = R3/k.
                r2Scaled = ESeries.roundToNearest(r2Value = r3Scaled / idealRatio, rSeries);
                break;
            case "R4":
                r4Value = newValue;
                r4Scaled = newValue;
                // Mirror of the C1 case: C1 is sized from the new R4 and rounded to the capacitor
                // series.
                c1Scaled = ESeries.roundToNearest(c1Value = Math.sqrt(r3Scaled / r2Scaled) / (frequency * 6.283185307179586 * r4Scaled),
                        cSeries);
                break;
            case "R5":
                r5Value = newValue;
                r5Scaled = newValue;
                // A new R5 sets R1 = R5/gain and then redesigns exactly as the R1 case does.
                r1Scaled = ESeries.roundToNearest(r1Value = newValue / gainBP, rSeries);
                designFromQ(rSeries);
                designFromFrequency(rSeries, cSeries);
                break;
        }
    }

    /**
     * Rounds all the ideal RC values to their preferred values for their series.
     */
    @Override
    public final void sweepAll(@Nullable double[] rSeries, @Nullable double[] cSeries, @Nullable double[] lSeries) {
        // Every *Scaled field is overwritten from its *Value. Any series choice made during design
        // or a sweep is replaced by plain rounding of the ideal value.
        c1Scaled = ESeries.roundToNearest(c1Value, cSeries);
        r1Scaled = ESeries.roundToNearest(r1Value, rSeries);
        r2Scaled = ESeries.roundToNearest(r2Value, rSeries);
        r3Scaled = ESeries.roundToNearest(r3Value, rSeries);
        r4Scaled = ESeries.roundToNearest(r4Value, rSeries);
        r5Scaled = ESeries.roundToNearest(r5Value, rSeries);
    }

    @Override
    public final Map mapValues(Object key, Object value) {
        // FilterStage links only Gain and GainDb; this stage's gain fields are ABP and ABPDb.
        if (key.equals("ABP")) {
            HashMap output = new HashMap();
            try {
                double x = UnitFormatter.parseValue(value.toString());
                if (x > 0) {
                    output.put("ABPDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(x)));
                    return output;
                }
            } catch (NumberFormatException ex) {
                // Ignore, fall through.
            }
            output.put("ABPDb", "");
            return output;
        }
        else if (key.equals("ABPDb")) {
            HashMap output = new HashMap();
            try {
                // Any parsable dB value converts back to a ratio. Only a parse failure clears ABP.
                double x = UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(value.toString()));
                output.put("ABP", UnitFormatter.formatScientific(x));
                return output;
            } catch (NumberFormatException ex) {
                // Ignore, fall through.
            }
            output.put("ABP", "");
            return output;
        }
        return null;
    }

    @Override
    public final void loadProperties(@NonNull ParamMap stringValues) throws CalcException {
        // frequency and gainBP are stored before the check, so a rejected input leaves them
        // updated while qFactor keeps its earlier value. Example: Q 5 needs ABP of at least 9.
        frequency = stringValues.getDouble("Freq");
        gainBP = stringValues.getDouble("ABP");
        double qFactor = stringValues.getDouble("Q");
        double minimumGain = qFactor * 2 - 1;
        if (gainBP < minimumGain) {
            throw new CalcException(TheApp
                    .formatString(R.string.FltExGainTooLowForQ1, UnitFormatter.formatScientific(minimumGain)));
        }
        this.qFactor = qFactor;
    }

    @Nullable
    @Override
    public final Complex[] getComplexResponses(int transfer, @NonNull double[] singleFrequency) {
        double b1 = computeDenominatorTerm();
        double b2 = computeCapProduct();
        switch (transfer) {
            case 2:
                return highPassComplexResponse(singleFrequency, getAhpGain(), b2, b1);
            case 1:
                return lowPassNyquist(singleFrequency, getAlpGain(), b2, b1);
            case 0:
                // The band-pass gain is passed negated, giving the band-pass curve a sign flip.
                // The low-pass and high-pass gains are passed as computed.
                return bandPassComplexResponse(singleFrequency, -getAbpGain(), b2, b1);
        }
        return null;
    }

    @Nullable
    @Override
    public final MutableValue[] getSamples(int transfer, double leftSeconds, double rightSeconds, int sampleCount) {
        double denominatorTerm = computeDenominatorTerm();
        double capProduct = computeCapProduct();
        switch (transfer) {
            case 2:
                // Index 2 gives the high-pass step response, 1 the low-pass rise and 0 the
                // band-pass impulse response with negated gain. Any other index returns null.
                return dampedStepPoints(leftSeconds, rightSeconds, sampleCount, getAhpGain(), capProduct, denominatorTerm);
            case 1:
                return dampedRisePoints(leftSeconds, rightSeconds, sampleCount, getAlpGain(), capProduct, denominatorTerm);
            case 0:
                return bandPassImpulsePoints(leftSeconds, rightSeconds, sampleCount, -getAbpGain(), capProduct, denominatorTerm);
        }
        return null;
    }

    @Nullable
    @Override
    public final double[] getMagnitudes(int transfer, @NonNull double[] singleFrequency) {
        double b1 = computeDenominatorTerm();
        double b2 = computeCapProduct();
        // The same magnitude curve, built from b1 and b2, is returned for every transfer index.
        return resonantMagnitude(singleFrequency, b2, b1);
    }
}
