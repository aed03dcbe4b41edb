/*
 * Sizes a type II compensation network drawn around an optocoupler (U1) and U2, and reports its
 * zero, poles, gain and phase. loadProperties reads the input fields. computeAll then derives Rd,
 * Rz, Cz and Cp, either from a phase boost at a boost frequency or, when no phase boost is given,
 * from explicit zero and pole frequencies. Later, setValue changes one part, while setSweep
 * changes one part and re-solves the parts that depend on it. Each part keeps a Value field with a
 * computed figure and a Second field that every formula and getSamples read, and sweepAll rounds
 * the first into the second. listProperties, listElements and listChildren turn the current state
 * into schematic labels and a sketch of the gain curve.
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

final class ShuntType2Compensator extends CircuitElement implements Series
{
    /**
     * Read from input C and shown as U1's detail. It multiplies the gain term -capacitance·Rp/Rd
     * in getSamples and enters the Rd and Rz formulas.
     */
    private double capacitance = 0;
    /**
     * Target frequency from input F. When needValue is false, it is also where gain and phase are
     * read out.
     */
    private double boostFreq = 0;
    /**
     * Linear ratio converted from GainDb, e.g. 20 dB is stored as 10.
     */
    private double gainBoost = 0;
    /**
     * Degrees from input P. Zero or below selects frequency mode, where zero1Freq and pole1Freq
     * drive the solution instead.
     */
    private double phaseBoost = 0;
    /**
     * Used only in frequency mode, where loadProperties requires 0 < zero1Freq < pole1Freq.
     */
    private double zero1Freq = 0;
    private double pole1Freq = 0;
    /**
     * Each part has a Value/Second pair: Value holds the figure a formula produced, and Second
     * holds the figure other formulas read, either set directly or rounded from Value. Entries at
     * -1 are filled by computeAll or a setter.
     */
    private double cpValue = -1;
    private double cpSecond = -1;
    private double czValue = -1;
    private double czSecond = -1;
    /**
     * Rfb1 and Rp start at 10 kΩ because computeAll reads rfb1Second and rpSecond as given rather
     * than solving for them.
     */
    private double rfb1Value = 10e3;
    private double rfb1Second = 10e3;
    private double rzValue = -1;
    private double rzSecond = -1;
    private double rpValue = 10e3;
    private double rpSecond = 10e3;
    private double rdValue = -1;
    private double rdSecond = -1;

    /**
     * Registers the input fields under the keys that loadProperties and mapValues read. Z1 and P1
     * start as the localized auto text, and GainDb 20 with Gain 10 are the same ratio in two
     * forms.
     */
    ShuntType2Compensator(int id) {
        super(CompensationType.CompensationShuntNoFastLaneTypeII, id);
        AbstractMap properties = getPropertySet();
        properties.put("C", new Message(3, R.string.CtrInCTR, "1", 1e-2, 100));
        properties.put("F", new Message(3, R.string.CtrInFreqBoost, "1000", 1, 1e6));
        properties.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "20", -60, 120));
        properties.put("Gain", new Message(3, R.string.CtrInGainBoost, "10", 1e-3, 1e6));
        properties.put("P", new Message(3, R.string.CtrInPhaseBoost, "50", 1, 89));
        properties.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.loadString(R.string.WzdInAuto), 1e-1, 1e6));
        properties.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.loadString(R.string.WzdInAuto), 1, 5e6));
    }

    /**
     * Builds the static schematic: parts at fixed coordinates, whose names Rfb1, Rz, Rd, Rp, Cz,
     * Cp, U1 and U2 match the keys findProperty answers, plus rails, grounds, wires and junction
     * dots. A new list is built each call, so listChildren can append to it.
     */
    static ArrayList buildShapes() {
        ArrayList list = new ArrayList();
        CompositeShape composite = new CompositeShape(225, 125, Shape.buildOptocoupler(),
                "U1", 40, 35, 100, -165, new CompositeShape.PropertySpec[]
                {new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICCTR), 40, -65, 2)});
        list.add(composite);
        list.add(new CompositeShape(225, -25, Shape.buildShapeSetLowerT(), "U2", 30, 0, 30, -20));
        list.add(new CompositeShape(25, 250, Shape.resistorVertical,
                "Rfb1", 20, -20, 20, -40));
        list.add(new CompositeShape(25, 0, Shape.resistorVertical,
                "", 20, -50, 20, -70));
        list.add(new CompositeShape(125, 225, Shape.resistorVertical,
                "", 20, -20, 20, -40));
        list.add(new CompositeShape(125, 125, Shape.resistorVertical, "Rz",
                -50, -20, -20, -40, 1));
        list.add(new CompositeShape(225, 250, Shape.resistorVertical,
                "Rd", 20, -20, 20, -40));
        list.add(new CompositeShape(325, 250, Shape.resistorVertical,
                "Rp", 20, -20, 20, -40));
        list.add(new CompositeShape(125, 25, Shape.capacitorVertical, "Cz",
                10, -40, -20, -75));
        list.add(new CompositeShape(375, 75, Shape.capacitorVertical,
                "Cp", 10, 0, 10, -40));
        list.add(new CompositeShape(25, 275, Shape.positiveRail,
                Shape.colorText, "Vout", -20, 30, 0, 0));
        list.add(new CompositeShape(225, 275, Shape.positiveRail,
                Shape.colorText, "Vled", -20, 30, 0, 0));
        list.add(new CompositeShape(325, 275, Shape.positiveRail, Shape.colorText,
                "Vcc", -20, 30, 0, 0));
        list.add(new CompositeShape(25, -75, Shape.ground));
        list.add(new CompositeShape(225, -75, Shape.ground));
        list.add(new CompositeShape(325, 25, Shape.chassisGround));
        list.add(new CompositeShape(375, 25, Shape.chassisGround));
        list.add(new Line(
                new float[]{25, 25, 75, 75, 175},
                new float[]{175, 25, 25, -25, -25}));
        list.add(new Line(
                new float[]{125, 175, 175, 225},
                new float[]{150, 150, 25, 25}));
        list.add(new Line(
                new float[]{125, 125, 225},
                new float[]{250, 275, 275}));
        list.add(new Line(
                new float[]{325, 475}, new float[]{175, 175}));
        list.add(new Line(
                new float[]{375, 375}, new float[]{100, 175}));
        list.add(new Junction(25, 25));
        list.add(new Junction(125, -25));
        list.add(new Junction(125, 150));
        list.add(new Junction(225, 25));
        list.add(new Junction(225, 275));
        list.add(new Junction(325, 175));
        list.add(new Junction(375, 175));
        list.add(new TextLabel(475, 185, TheApp.loadString(R.string.CtrCompVerr), 1));
        return list;
    }

    /**
     * Frequency where the integrator part of getSamples reaches unity: below the zero |H| ≈
     * C·Rp/(Rd·ω·Rfb1·Cz), which equals 1 here. E.g. C = 1, Rp = 10·Rd, Rfb1 = 10 kΩ and Cz = 100
     * nF give 10/(2π·1e-3) ≈ 1592 Hz.
     */
    private double computeFp0() {
        return capacitance * rpSecond / (czSecond * 2 * Math.PI * rfb1Second * rdSecond);
    }

    /**
     * Pole set by Rp and Cp, e.g. 10 kΩ and 10 nF give 1/(2π·1e-4) ≈ 1592 Hz.
     */
    private double computePole1Freq() {
        return 1 / (rpSecond * 2 * Math.PI * cpSecond);
    }

    /**
     * Zero set by Rz and Cz. Like the other corners it reads the Second fields, so it reflects the
     * rounded or user-set parts.
     */
    private double computeZero1Freq() {
        return 1 / (czSecond * 2 * Math.PI * rzSecond);
    }

    /**
     * Samples getSamples at fp1 and passes the magnitude, fp1 and 100 to the inherited
     * multiplyAll. setValue and setSweep check the U2 entry against this result.
     */
    private double computeOpenLoopGain() {
        double pole1Freq = computePole1Freq();
        Complex[] results = getSamples(0, new double[]{pole1Freq}, new Complex[1]);
        return multiplyAll(results[0].abs(), pole1Freq, 100.0);
    }

    /**
     * getSamples gives arg H = 90° + atan(f/fz) − atan(f/fp), from the negative gain term and the
     * integrator. Removing 90 leaves only the zero-pole lift, e.g. 70° − 20° = 50° at fz ≈ 364 Hz,
     * fp ≈ 2747 Hz and f = 1 kHz.
     */
    private static double phaseOf(Complex sample) {
        return sample.argDegrees() - 90;
    }

    /**
     * True when no positive phase boost was given. loadProperties has then ensured that both
     * corner frequencies exist, and callers use this to pick between the two solvers.
     */
    private boolean isFreqMode() {
        return phaseBoost <= 0;
    }

    // Recomputes the dependent parts from one changed part when a phase boost is given.
    private void setPhaseModeValue(String property, double value, double[] eSeries,
                                   double[] cSeries) {
        double omega0 = 2 * Math.PI * boostFreq;
        // tanPhi puts the zero at boostFreq/tanPhi and the pole at boostFreq·tanPhi, so their
        // geometric mean is boostFreq and the lift there is phaseBoost. For 50° it is tan 70° ≈
        // 2.747, giving fz ≈ 364 Hz and fp ≈ 2747 Hz at 1 kHz.
        double tanPhi = Math.tan(Math.toRadians(phaseBoost * 0.5 + 45));

        // Each case stores the changed part in both fields, then recomputes the dependent parts in
        // a fixed order, rounding each before the next formula reads it. Rz = Rfb1·G·Rd/(C·Rp)
        // makes the flat gain between zero and pole, (C·Rp/Rd)·(Rz/Rfb1), equal gainBoost. Keys
        // not listed here, such as U1, change nothing.
        switch (property) {
            case "Rfb1":
                rfb1Value = value;
                rfb1Second = rfb1Value;
                rzValue = rfb1Value * gainBoost * rdSecond / (capacitance * rpSecond);
                rzSecond = ESeries.roundToNearest(rzValue, eSeries);
                czValue = tanPhi / (omega0 * rzSecond);
                czSecond = ESeries.roundToNearest(czValue, cSeries);
                break;
            case "Rp":
                rpValue = value;
                rpSecond = rpValue;
                // A new Rp moves both the pole and the gain term, so Cp is redone to keep the pole
                // at boostFreq·tanPhi, and then Rz and Cz follow.
                cpValue = 1 / (omega0 * tanPhi * rpSecond);
                cpSecond = ESeries.roundToNearest(cpValue, cSeries);
                rzValue = rfb1Second * gainBoost * rdSecond / (capacitance * rpSecond);
                rzSecond = ESeries.roundToNearest(rzValue, eSeries);
                czValue = tanPhi / (omega0 * rzSecond);
                czSecond = ESeries.roundToNearest(czValue, cSeries);
                break;
            case "Rd":
                rdValue = value;
                rdSecond = rdValue;
                // Rd only enters the gain term, so Rp and Cp stay, and only Rz and then Cz move.
                rzValue = rfb1Second * gainBoost * value / (capacitance * rpSecond);
                rzSecond = ESeries.roundToNearest(rzValue, eSeries);
                czValue = tanPhi / (omega0 * rzSecond);
                czSecond = ESeries.roundToNearest(czValue, cSeries);
                break;
            case "Rz":
                rzValue = value;
                rzSecond = rzValue;
                // Rfb1 is solved from the same gain equation so the flat gain stays at gainBoost,
                // while Cz uses the new Rz as entered.
                rfb1Value = rzSecond * capacitance * rpSecond / (gainBoost * rdSecond);
                rfb1Second = ESeries.roundToNearest(rfb1Value, eSeries);
                czValue = tanPhi / (omega0 * rzSecond);
                czSecond = ESeries.roundToNearest(czValue, cSeries);
                break;
            case "Cz":
                czValue = value;
                czSecond = czValue;
                // Rz is solved from the zero placement first, and Rfb1 is then solved from the
                // rounded Rz.
                rzValue = tanPhi / (omega0 * czValue);
                rzSecond = ESeries.roundToNearest(rzValue, eSeries);
                rfb1Value = rzSecond * capacitance * rpSecond / (gainBoost * rdSecond);
                rfb1Second = ESeries.roundToNearest(rfb1Value, eSeries);
                break;
            case "Cp":
                cpValue = value;
                cpSecond = cpValue;
                // Rp is solved to hold the pole. Since Rp feeds the gain term, Rz and Cz are
                // redone after it.
                rpValue = 1 / (omega0 * tanPhi * cpSecond);
                rpSecond = ESeries.roundToNearest(rpValue, eSeries);
                rzValue = rfb1Second * gainBoost * rdSecond / (capacitance * rpSecond);
                rzSecond = ESeries.roundToNearest(rzValue, eSeries);
                czValue = tanPhi / (omega0 * rzSecond);
                czSecond = ESeries.roundToNearest(czValue, cSeries);
                break;
        }
    }

    // Recomputes the dependent parts from one changed part when zero and pole frequencies are given.
    private void setFreqModeValue(String property, double value, double[] rSeries,
                                  double[] cSeries) {
        // Taken from Rd and Rp as they were before this change. The Rz, Cz and Cp cases keep it
        // fixed, while the Rp and Rd cases let solveFromFreqs recompute it from the new values.
        double rdOverRp = rdSecond / (capacitance * rpSecond);
        // In frequency mode this quantity is the integrator crossover, not an angular frequency.
        // It is chosen so that |H(fboost)| equals gainBoost given fz1 and fp1:
        // fboost·G·(fz1/fp1)·sqrt(fp1²+fb²)/sqrt(fz1²+fb²). For example, with fz1 = 100, fp1 =
        // 10k, fb = 1k and G = 10, it is about 1000·10·0.01·10050/1005 ≈ 1000.
        double crossoverFreq = boostFreq
                * Math.sqrt(pole1Freq * pole1Freq + boostFreq * boostFreq)
                * zero1Freq * gainBoost
                / (pole1Freq
                * Math.sqrt(zero1Freq * zero1Freq + boostFreq * boostFreq));

        // Cz = 1/(2π·fc·Rfb1·rdOverRp) makes computeFp0 return crossoverFreq. Rz =
        // rdOverRp·fc·Rfb1/fz1, with that Cz, puts the zero at zero1Freq.
        switch (property) {
            case "Rfb1":
                rfb1Value = value;
                rfb1Second = rfb1Value;
                czValue = 1 / (2 * Math.PI * crossoverFreq * rfb1Second * rdOverRp);
                czSecond = ESeries.roundToNearest(czValue, cSeries);
                rzValue = rdOverRp * (crossoverFreq * rfb1Second) / zero1Freq;
                rzSecond = ESeries.roundToNearest(rzValue, rSeries);
                break;
            case "Rp":
                rpValue = value;
                rpSecond = rpValue;
                // Rp or Rd changes rdOverRp, so Cz, Cp and Rz are all re-solved unrounded and then
                // rounded here, while Rfb1 is kept.
                solveFromFreqs(crossoverFreq, pole1Freq, zero1Freq);
                cpSecond = ESeries.roundToNearest(cpValue, cSeries);
                rzSecond = ESeries.roundToNearest(rzValue, rSeries);
                czSecond = ESeries.roundToNearest(czValue, cSeries);
                break;
            case "Rd":
                rdValue = value;
                rdSecond = rdValue;
                solveFromFreqs(crossoverFreq, pole1Freq, zero1Freq);
                cpSecond = ESeries.roundToNearest(cpValue, cSeries);
                rzSecond = ESeries.roundToNearest(rzValue, rSeries);
                czSecond = ESeries.roundToNearest(czValue, cSeries);
                break;
            case "Rz":
                rzValue = value;
                rzSecond = rzValue;
                // Rfb1 is solved so the zero stays at zero1Freq with the new Rz. Cz is then taken
                // from the rounded Rfb1, so fp0 returns to crossoverFreq.
                rfb1Value = rzSecond * zero1Freq / (crossoverFreq * rdOverRp);
                rfb1Second = ESeries.roundToNearest(rfb1Value, rSeries);
                czValue = 1 / (crossoverFreq * 2 * Math.PI * rfb1Second * rdOverRp);
                czSecond = ESeries.roundToNearest(czValue, cSeries);
                break;
            case "Cz":
                czValue = value;
                czSecond = czValue;
                // Rfb1 is chosen so computeFp0 still equals crossoverFreq with the new Cz. Rz then
                // follows from the rounded Rfb1 to keep the zero.
                rfb1Value = 1 / (2 * Math.PI * crossoverFreq * czValue * rdOverRp);
                rfb1Second = ESeries.roundToNearest(rfb1Value, rSeries);
                rzValue = rdOverRp * (crossoverFreq * rfb1Second) / zero1Freq;
                rzSecond = ESeries.roundToNearest(rzValue, rSeries);
                break;
            case "Cp":
                cpValue = value;
                cpSecond = cpValue;
                // Rp is chosen to keep the pole at pole1Freq. Rd is then scaled by the ratio taken
                // before Rp changed, so Rd/(C·Rp), and with it fp0, stays the same apart from
                // rounding, and Rz and Cz are untouched.
                rpValue = 1 / (2 * Math.PI * pole1Freq * cpValue);
                rpSecond = ESeries.roundToNearest(rpValue, rSeries);
                rdValue = rdOverRp * capacitance * rpSecond;
                rdSecond = ESeries.roundToNearest(rdValue, rSeries);
                break;
        }
    }

    /**
     * Places the three corners at once from the current Rfb1, Rd and Rp: Cz makes computeFp0
     * return crossoverFreq, Cp sets fp1, and Rz with that Cz sets fz1. E.g. fc = 1 kHz, Rfb1 = 10
     * kΩ and rdOverRp = 0.1 give Cz = 1/(2π·1e3·1e4·0.1) ≈ 159 nF. Results go into both fields
     * unrounded, and callers round afterwards where they need series values.
     */
    private void solveFromFreqs(double crossoverFreq, double poleFreq, double zeroFreq) {
        double rdOverRp = rdSecond / (capacitance * rpSecond);
        czValue = 1 / (crossoverFreq * 2 * Math.PI * rfb1Second * rdOverRp);
        czSecond = czValue;
        cpValue = 1 / (2 * Math.PI * poleFreq * rpSecond);
        cpSecond = cpValue;
        rzValue = rdOverRp * (crossoverFreq * rfb1Second) / zeroFreq;
        rzSecond = rzValue;
    }

    /**
     * Returns fz1 then fp1 for any resultIndex, in the order getLabels names them.
     */
    @Override
    public final double[] getValues(int resultIndex) {
        return new double[]{computeZero1Freq(), computePole1Freq()};
    }

    /**
     * Answers each part key with both of its figures and a numeric code: 1 for resistors, 4 for
     * capacitors, -18 for derived figures. U2 reports the open-loop figure. U1 and the derived
     * frequencies fp0, fp1 and fz1 are answered only when needValue is true, and any other key
     * yields null.
     */
    @Override
    public final Component findProperty(String property, boolean needValue) {
        double gain;
        switch (property) {
            case "Cp":
                return new Component(this, property,
                        4, cpValue, cpSecond);
            case "Cz":
                return new Component(this, property,
                        4, czValue, czSecond);
            case "Rd":
                return new Component(this, property,
                        1, rdValue, rdSecond);
            case "Rp":
                return new Component(this, property,
                        1, rpValue, rpSecond);
            case "Rz":
                return new Component(this, property,
                        1, rzValue, rzSecond);
            case "U2":
                gain = computeOpenLoopGain();
                return new Component(this, property,
                        -18, gain, gain);
            case "Rfb1":
                return new Component(this, property,
                        1, rfb1Value, rfb1Second);
            default:
                if (needValue) {
                    switch (property) {
                        case "U1":
                            return new Component(this, property,
                                    -35, capacitance, capacitance);
                        case "fp0":
                            gain = computeFp0();
                            return new Component(this, property,
                                    -18, gain, gain);
                        case "fp1":
                            gain = computePole1Freq();
                            return new Component(this, property,
                                    -18, gain, gain);
                        case "fz1":
                            gain = computeZero1Freq();
                            return new Component(this, property,
                                    -18, gain, gain);
                    }
                }
                return null;
        }
    }

    /**
     * Builds the component entries the schematic shows, including text entries keyed zf1, pf1, cf,
     * pf0, A and P, which share names with the labels listChildren places. Gain A and phase P come
     * from one sample, taken at boostFreq when needValue is false or at sqrt(fz1·fp1) when it is
     * true; e.g. 364 Hz and 2747 Hz give about 1 kHz.
     */
    @Override
    public final ArrayList listProperties(boolean needValue) {
        ArrayList list = new ArrayList();
        list.add(new Component(this, "Rfb1",
                1, rfb1Value, rfb1Second));
        list.add(new Component(this, "Rz",
                1, rzValue, rzSecond));
        list.add(new Component(this, "Rd",
                1, rdValue, rdSecond));
        list.add(new Component(this, "Rp",
                1, rpValue, rpSecond));
        list.add(new Component(this, "Cp",
                4, cpValue, cpSecond));
        list.add(new Component(this, "Cz",
                4, czValue, czSecond));
        list.add(new Component(this, "U1", 47,
                TheApp.loadString(R.string.LblOpto)).addDetail(
                TheApp.loadString(R.string.ICCTR), UnitFormatter.formatScientific(capacitance)));
        list.add(new Component(this, "U2", 47, "TL431"));

        double freq2;
        double z1 = computeZero1Freq();
        double p1 = computePole1Freq();
        list.add(new Component(this, "zf1", -49, UnitFormatter.formatHertz(z1)));
        list.add(new Component(this, "pf1", -49, UnitFormatter.formatHertz(p1)));
        if (!needValue) {
            freq2 = boostFreq;
        } else {
            // Only this branch adds cf and pf0, and it evaluates at the geometric mean of the
            // built corners rather than at the requested boost frequency.
            freq2 = Math.sqrt(z1 * p1);
            list.add(new Component(this, "cf", -49, TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(freq2))));
            list.add(new Component(this, "pf0", -49, UnitFormatter.formatHertz(computeFp0())));
        }

        // A one-element array is enough since only freq2 is sampled. phaseOf turns its angle into
        // the lift figure.
        Complex[] results = getSamples(0, new double[]{freq2}, new Complex[1]);
        double mag = results[0].abs();
        list.add(new Component(this, "A", -49, TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatScientific(mag), UnitFormatter.formatDb(UnitFormatter.voltageToDb(mag)))));
        double phase = phaseOf(results[0]);
        list.add(new Component(this, "P",
                -49, TheApp.formatString(R.string.CtrCompSchPhase1,
                UnitFormatter.formatDegrees(phase))));
        return list;
    }

    /**
     * Returns fixed nested arrays that don't depend on any field.
     */
    @Override
    public final float[][] getPoints() {
        return new float[][]
                {{1}, {1},
                        {1, 1}, {1},
                        {1}, {1}};
    }

    /**
     * Gives the same readout as listProperties, but as label and value text pairs. fz1 and fp1 are
     * assigned inside the argument expressions so that the needValue branch can reuse them for
     * sqrt(fz1·fp1).
     */
    @Override
    public final ArrayList listElements(boolean needValue) {
        ArrayList results = new ArrayList();
        double fz1;
        double fp1;
        results.add(new StringPair(
                TheApp.loadString(R.string.CtrCompFp0),
                UnitFormatter.formatHertz(computeFp0())));
        results.add(new StringPair(
                TheApp.loadString(R.string.CtrCompFz1),
                UnitFormatter.formatHertz(fz1 = computeZero1Freq())));
        results.add(new StringPair(
                TheApp.loadString(R.string.CtrCompFp1),
                UnitFormatter.formatHertz(fp1 = computePole1Freq())));
        double freq2;
        if (!needValue) {
            freq2 = boostFreq;
        } else {
            freq2 = Math.sqrt(fz1 * fp1);
            results.add(new StringPair(TheApp.loadString(R.string.CtrFboost), UnitFormatter.formatHertz(freq2)));
        }

        Complex[] gains = getSamples(0, new double[]{freq2}, new Complex[1]);
        double mag = gains[0].abs();
        results.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(mag), UnitFormatter.formatDb(UnitFormatter.voltageToDb(mag)))));
        results.add(new StringPair(TheApp.loadString(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(phaseOf(gains[0]))));
        return results;
    }

    /**
     * Starts from buildShapes and appends a sketch of the gain curve below the schematic: frame
     * arrows, grid polylines, markers at x = 175 and 325 for the zero and the pole, and the keyed
     * gain and phase labels. The full view adds a diagonal line and labels keyed fz1, fp1, fp0,
     * pf0 and cf, while the other view writes static text naming the parts behind each corner.
     */
    @Override
    public final ArrayList listChildren(boolean isFullView) {
        ArrayList children = buildShapes();
        children.add(new ArrowedLine(Shape.colorFrame,
                new float[]{25, 25, 475},
                new float[]{575, 400, 400}).withArrows(2, 2));
        children.add(new Line(Shape.colorGrid,
                new float[]{25, 175, 325, 425},
                new float[]{575, 500, 500, 450}));
        children.add(new Line(Shape.colorGrid,
                new float[]{25, 150, 200, 300, 350, 425},
                new float[]{425, 425, 475, 475, 425, 425}));
        if (isFullView) {
            children.add(new Line(Shape.colorAxis,
                    0.1f, new float[]{175, 375}, new float[]{500, 400}));
        }
        children.add(new Line(Shape.colorAxis, 0.1f,
                new float[]{175, 175}, new float[]{400, 500}));
        children.add(new Line(Shape.colorAxis, 0.1f,
                new float[]{325, 325}, new float[]{400, 500}));
        children.add(new Line(Shape.colorAxis, 0.1f,
                new float[]{225, 275}, new float[]{425, 425}));
        children.add(new ArrowedLine(Shape.colorFrame, 0.1f,
                new float[]{250, 250}, new float[]{400, 500}).withArrows(2, 2));
        children.add(new ArrowedLine(Shape.colorFrame, 0.1f,
                new float[]{250, 250}, new float[]{425, 475}).withArrows(2, 2));
        if (isFullView) {
            children.add(new TextLabel("fz1", 175, 405, ">fz1", 2));
            children.add(new TextLabel("fp1", 325, 405, ">fp1", 2));
            children.add(new TextLabel("fp0", 375, 405, ">fp0", 2));
            children.add(new TextLabel("pf0", 375, 435, 2));
            children.add(new TextLabel("cf", 200, 510));
        } else {
            children.add(new TextLabel(175, 405, "fz1", 2));
            children.add(new TextLabel(175, 480, "Rfb1 Cz", 2));
            children.add(new TextLabel(325, 405, "fp1", 2));
            children.add(new TextLabel(325, 510, "Rp Cp", 2));
            children.add(new TextLabel(250, 510, "fboost", 2));
        }
        children.add(new TextLabel("zf1", 175, 375, 2));
        children.add(new TextLabel("pf1", 325, 375, 2));
        children.add(new TextLabel("A", 250, 350, 2));
        children.add(new TextLabel("P", 250, 325, 2));
        return children;
    }

    /**
     * Geometric mean of fp1 and fz1, the same centre frequency that listProperties uses when
     * needValue is true.
     */
    @Override
    public final double getScale() {
        return Math.sqrt(computePole1Freq() * computeZero1Freq());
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
     * Sizes the network from the loaded inputs, treating rfb1Second and rpSecond as given. Both
     * modes first set Rd = C·Rp/G and round it with twoThree. Resistors are rounded with twoThree
     * and capacitors with logs.
     */
    @Override
    public final void computeAll(double[] twoThree, double[] logs, double[] fixed) {
        if (isFreqMode()) {
            // With this Rd, the rdOverRp that solveFromFreqs computes is about 1/gainBoost,
            // differing only by Rd's rounding.
            rdValue = capacitance * rpSecond / gainBoost;
            rdSecond = ESeries.roundToNearest(rdValue, twoThree);
            double crossoverFreq = boostFreq
                    * Math.sqrt(pole1Freq * pole1Freq + boostFreq * boostFreq)
                    * zero1Freq * gainBoost
                    / (pole1Freq
                    * Math.sqrt(zero1Freq * zero1Freq + boostFreq * boostFreq));
            // solveFromFreqs writes exact values, so only the three parts it solved are rounded
            // afterwards.
            solveFromFreqs(crossoverFreq, pole1Freq, zero1Freq);
            czSecond = ESeries.roundToNearest(czValue, logs);
            cpSecond = ESeries.roundToNearest(cpValue, logs);
            rzSecond = ESeries.roundToNearest(rzValue, twoThree);
        } else {
            double omega0 = 2 * Math.PI * boostFreq;
            double tanPhi = Math.tan(Math.toRadians(phaseBoost * 0.5 + 45));
            rdValue = capacitance * rpSecond / gainBoost;
            rdSecond = ESeries.roundToNearest(rdValue, twoThree);
            // Before Rd is rounded this equals Rfb1, e.g. 10 kΩ·10·1 kΩ/(1·10 kΩ) = 10 kΩ. Rz
            // therefore departs from Rfb1 only through Rd's rounding, which keeps the flat gain at
            // gainBoost.
            rzValue = rfb1Second * gainBoost * rdSecond / (capacitance * rpSecond);
            rzSecond = ESeries.roundToNearest(rzValue, twoThree);
            // Cz uses the rounded Rz, so the zero lands at boostFreq/tanPhi with the part actually
            // chosen, and Cp puts the pole at boostFreq·tanPhi.
            czValue = tanPhi / (rzSecond * omega0);
            cpValue = 1 / (omega0 * tanPhi * rpSecond);
            cpSecond = ESeries.roundToNearest(cpValue, logs);
            czSecond = ESeries.roundToNearest(czValue, logs);
        }
    }

    /**
     * Applies one typed value. Zero or negative input is refused for every key before anything is
     * stored.
     */
    @Override
    public final void setValue(String property, double value) throws CalcException {
        if (value <= 0) {
            String message = TheApp.formatString(R.string.SchExInvalidVal1, property);
            throw new CalcException(message);
        }

        // Part keys set both fields to the exact value, with no rounding and no change to the
        // other parts.
        switch (property) {
            case "Rfb1":
                rfb1Value = value;
                rfb1Second = rfb1Value;
                break;
            case "Rz":
                rzValue = value;
                rzSecond = rzValue;
                break;
            case "Rp":
                rpValue = value;
                rpSecond = rpValue;
                break;
            case "Rd":
                rdValue = value;
                rdSecond = rdValue;
                break;
            case "Cz":
                czValue = value;
                czSecond = czValue;
                break;
            case "Cp":
                cpValue = value;
                cpSecond = cpValue;
                break;
            case "U1":
                capacitance = value;
                break;
            // Each frequency key re-solves Cz, Cp and Rz, passing the current values of the other
            // two corners so that only the chosen corner moves. The results are not rounded.
            case "fz1":
                solveFromFreqs(computeFp0(), computePole1Freq(), value);
                break;
            case "fp1":
                solveFromFreqs(computeFp0(), value, computeZero1Freq());
                break;
            case "fp0":
                solveFromFreqs(value, computePole1Freq(), computeZero1Freq());
                break;
            case "U2":
                // At 75% or more of the open-loop figure the value is accepted without change.
                // Below 3%, it is refused with that minimum in the message.
                double maxGbw = computeOpenLoopGain();
                if (value >= maxGbw * 0.75) return;
                if (value < maxGbw * 0.03) {
                    String message = UnitFormatter.formatHertz(maxGbw * 0.03);
                    message = TheApp.formatString(R.string.SchExMustGreaterThan1, message);
                    throw new CalcException(message);
                }
                // Cp minus the capacitance that would put a pole at the entered frequency with Rp.
                // E.g. Rp = 10 kΩ, Cp = 10 nF and 10 kHz give 10 nF − 1.59 nF ≈ 8.41 nF, so the
                // call throws with that capacitance and 1/(2π·10 kHz·8.41 nF) ≈ 1.89 kΩ.
                double cPrime = cpSecond - 1 / (2 * Math.PI * value * rpSecond);
                if (cPrime > 0) {
                    String message = TheApp.formatString(R.string.CtrMsgType2OptoGBW3,
                            UnitFormatter.formatHertz(value),
                            UnitFormatter.formatFarad(cPrime),
                            UnitFormatter.formatResistance(1.0 / (2 * Math.PI * value * cPrime)));
                    throw new CalcException(message);
                }
                // A cPrime of zero or below ends the switch with no field changed.
                break;
        }
    }

    /**
     * Checks the new value as setValue does, then hands it to the current mode's solver, which
     * re-derives the dependent parts and rounds resistors with e24 and capacitors with cBanks.
     */
    @Override
    public final void setSweep(String property, double newStart, double[] e24,
                               double[] cBanks, double[] unused) throws CalcException {
        if (newStart <= 0) {
            String message = TheApp.formatString(R.string.SchExInvalidVal1, property);
            throw new CalcException(message);
        }

        // U2 has the same limits as in setValue, but cPrime and its resistance are rounded to the
        // given series before they appear in the message.
        switch (property) {
            case "U2":
                double maxGbw = computeOpenLoopGain();
                // This return also skips the solver dispatch below.
                if (newStart >= maxGbw * 0.75) return;
                if (newStart < maxGbw * 0.03) {
                    String message = UnitFormatter.formatHertz(maxGbw * 0.03);
                    message = TheApp.formatString(R.string.SchExMustGreaterThan1, message);
                    throw new CalcException(message);
                }
                double cPrime = cpSecond - 1 / (2 * Math.PI * newStart * rpSecond);
                cPrime = ESeries.roundToNearest(cPrime, cBanks);
                if (cPrime > 0) {
                    String message = TheApp.formatString(R.string.CtrMsgType2OptoGBW3,
                            UnitFormatter.formatHertz(newStart),
                            UnitFormatter.formatFarad(cPrime),
                            UnitFormatter.formatResistance(ESeries.roundToNearest(1 / (2 * Math.PI * newStart * cPrime), e24)));
                    throw new CalcException(message);
                }
                break;
        }

        // Keys the solvers don't list, U1 and U2 among them, leave all parts unchanged here.
        if (isFreqMode()) {
            setFreqModeValue(property, newStart, e24, cBanks);
        } else {
            setPhaseModeValue(property, newStart, e24, cBanks);
        }
    }

    @Override
    public final String[] getLabels(int resultIndex) {
        return new String[]{"Fz1", "Fp1"};
    }

    /**
     * Re-rounds every part from its Value field and overwrites its Second field: resistors with
     * twoThree, capacitors with logs.
     */
    @Override
    public final void sweepAll(double[] twoThree, double[] logs, double[] fixed) {
        rfb1Second = ESeries.roundToNearest(rfb1Value, twoThree);
        rzSecond = ESeries.roundToNearest(rzValue, twoThree);
        rpSecond = ESeries.roundToNearest(rpValue, twoThree);
        rdSecond = ESeries.roundToNearest(rdValue, twoThree);
        cpSecond = ESeries.roundToNearest(cpValue, logs);
        czSecond = ESeries.roundToNearest(czValue, logs);
    }

    @Override
    public final void loadProperties(ParamMap properties) throws CalcException {
        capacitance = properties.getDouble("C");
        boostFreq = properties.getDouble("F");
        // GainDb is kept as a linear voltage ratio, e.g. 20 dB becomes 10.
        gainBoost = UnitFormatter.dbVoltageRatio(properties.getDouble("GainDb"));
        // Through getDoubleOr, P, Z1 and P1 fall back to 0, and a zero phase selects frequency
        // mode.
        phaseBoost = properties.getDoubleOr("P", 0);
        zero1Freq = properties.getDoubleOr("Z1", 0);
        pole1Freq = properties.getDoubleOr("P1", 0);
        // Frequency mode needs both corner frequencies.
        if (phaseBoost <= 0) {
            if (zero1Freq <= 0 || pole1Freq <= 0) {
                throw new CalcException(TheApp.loadString(R.string.CtrExNoPhaseNoFr));
            }
        }
        if (isFreqMode()) {
            // The zero must lie strictly below the pole, e.g. Z1 = P1 = 1 kHz is refused.
            if (zero1Freq >= pole1Freq) {
                String message = TheApp.loadString(R.string.CtrCompFz1);
                message = TheApp.formatString(R.string.SchExMustLessThan3, message,
                        TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(pole1Freq));
                throw new CalcException(message);
            }
        }
    }

    @Override
    public final Map mapValues(Object fromKey, Object toKey) {
        if (fromKey.equals("Gain")) {
            Map<String, String> result = new HashMap<>(1);
            double gain;
            try {
                gain = UnitFormatter.parseValue(toKey.toString());
                // dB conversion needs a positive ratio, e.g. 10 becomes 20. Unparsable text or a
                // ratio of zero or below falls through to clearing GainDb.
                if (gain > 0) {
                    result.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gain)));
                    return result;
                }
            } catch (NumberFormatException x) {
                // ignore
            }
            result.put("GainDb", "");
            return result;
        } else if (fromKey.equals("GainDb")) {
            Map<String, String> result = new HashMap<>(1);
            double gainDb;
            try {
                gainDb = UnitFormatter.parseValue(toKey.toString());
                // Any dB figure converts, e.g. -6 gives about 0.5. Only unparsable text clears
                // Gain.
                result.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(gainDb)));
                return result;
            } catch (NumberFormatException x) {
                result.put("Gain", "");
                return result;
            }
        } else if (fromKey.equals("P")) {
            Map<String, String> result = new HashMap<>(2);
            result.put("Z1", TheApp.loadString(R.string.WzdInAuto));
            result.put("P1", TheApp.loadString(R.string.WzdInAuto));
            return result;
        } else if (fromKey.equals("Z1") || fromKey.equals("P1")) {
            Map<String, String> result = new HashMap<>(1);
            result.put("P", TheApp.loadString(R.string.WzdInAuto));
            return result;
        }
        return null;
    }

    @Override
    public boolean isVisible(int resultIndex) {
        return DefaultSeries.defaultVisible(this, resultIndex);
    }

    // Evaluates the compensator's transfer function at each given frequency.
    @Override
    public final Complex[] getSamples(int resultIndex, double[] freqs, Complex[] complex) {
        // All factors read the Second fields, so the samples reflect the rounded or user-set
        // parts.
        double gainTerm = -(capacitance * rpSecond / rdSecond);
        double zeroNumerator = rzSecond * czSecond * gainTerm;
        double integratorTerm = rfb1Second * czSecond;
        double denominatorBase = -(rpSecond * cpSecond) * integratorTerm;
        // Results are written into the caller's array, which needs at least freqs.length slots,
        // and that same array is returned.
        int sampleCount = freqs.length;
        for (int i = 0; i < sampleCount; ++i) {
            // The numerator is gainTerm·(1 + jωRzCz). The two values passed to divide are the real
            // and imaginary parts of jωRfb1Cz·(1 + jωRpCp), and since the square of jω is -ω²,
            // denominatorBase carries a minus sign. At low frequency |H| ≈ C·Rp/(Rd·ωRfb1Cz),
            // which is 1 at computeFp0.
            double omega = 2.0 * Math.PI * freqs[i];
            complex[i] = new Complex(gainTerm, zeroNumerator * omega).
                    divide(denominatorBase * omega * omega, omega * integratorTerm);
        }
        return complex;
    }
}
