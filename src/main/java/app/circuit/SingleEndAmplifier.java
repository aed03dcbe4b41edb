/*
 * Designs and evaluates an op-amp stage with a differential output, driven by one source
 * referenced to ground and built from R1, R2, two equal R3 resistors and an optional resistor Rt.
 * It sizes them for a target gain and, optionally, a target input resistance Rin. loadProperties
 * reads the targets and computeAll then solves the resistor values; setValue, setSweep, sweepAll
 * and simulate change them later. Each of these writes the shared pairs of exact (…Nominal) and
 * used fields. The reporting methods and noise helpers only read those fields, so they reflect
 * whatever the last such call left. A negative rt means Rt is absent, and the noise and resistance
 * helpers test rt > 0 before using it.
 */
package app.circuit;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Ground;
import app.stamp.OpAmpStamp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.ESeries;
import model.UnitFormatter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

final class SingleEndAmplifier extends CircuitElement implements Solver, Simulation {

    /**
     * The …Nominal fields keep the exact results of the design formulas. r1, r2, r3 and rt keep
     * the values the gain, noise and simulation code actually use, usually the exact values
     * rounded to the supplied resistor series. -1 marks a value not yet computed; for rt it also
     * means Rt is left out.
     */
    private double r1Nominal = -1;
    private double r2Nominal = -1;
    private double r3Nominal = -1;
    private double rtNominal = -1;

    private double r1 = -1;
    private double r2 = -1;
    private double r3 = -1;
    private double rt = -1;

    /**
     * Targets set by loadProperties. An rin of zero or less means no input-resistance target,
     * which makes computeAll and setSweep fall back to R1 = R2 designs without Rt. vi is the input
     * amplitude from which Vo is derived.
     */
    private double gain = 0;
    private double rin = 0;
    private double vi = 1;

    /**
     * freq is handed to the simulation sweep and to gbw(). fmin..fmax is the band outputNoise
     * integrates over; loadProperties resets it to three decades ending at freq.
     */
    private double freq = 100000;
    private double fmin = 100;
    private double fmax = 100000;

    /**
     * Op-amp input noise densities (V/√Hz and A/√Hz) and their flicker corner frequencies in Hz;
     * loadProperties restores these same defaults on every load.
     */
    private double vn = 5e-9;
    private double vnF = 200;
    private double in = 1e-12;
    private double inF = 100;

    /**
     * Resistor temperature in °C, used for their thermal noise; setValue and setSweep refuse
     * anything at or below -273.15.
     */
    private double temperature = 25;

    /**
     * Registers the four input fields with their default text and allowed range. Rin starts blank,
     * which loadProperties reads as 0, and mapValues keeps Gain and GainDb showing the same ratio.
     */
    SingleEndAmplifier(final int id) {
        super(AmplifierType.SingleEndInFullyDiffAmplifier, id);

        final Map<String, Message> p = getPropertySet();
        p.put("Gain", new Message(3, R.string.AmpInGain, "1", 0.001, 1_000_000));
        p.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", -60, 120));
        p.put("Rin", new Message(3, R.string.AmpInRin, "", 1, 10_000));
        p.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e12));
    }

    /**
     * Gain of the resistor network, without assuming R1 = R2. With R1 = R2 = R it reduces to
     * 2·R3(R+R3) / (2R(R+R3)) = R3/R, so R1 = R2 = 1 kΩ and R3 = 10 kΩ give 10; every R1 = R2
     * design path relies on this.
     */
    private double computeGain() {
        return 2 * r3 * (r2 + r3) / (2 * r2 * r1 + r3 * (r2 + r1));
    }

    /**
     * Static schematic geometry that listChildren extends with labels. Both resistors at x = 300
     * carry the label R3 because the single field r3 supplies both, as getCircuit also shows.
     */
    static ArrayList buildShapes() {
        final ArrayList shapes = new ArrayList<>();

        shapes.add(new CompositeShape(250, 50, Shape.fullyDiffAmp, "U1", 40, -15, 40, -105));

        shapes.add(new CompositeShape(125, 150, Shape.resistorVertical, "R1", 0, 20, 0, -35));
        shapes.add(new CompositeShape(125, -150, Shape.resistorVertical, "R2", 0, 20, 0, -35));
        shapes.add(new CompositeShape(300, 150, Shape.resistorVertical, "R3", 0, 20, 0, -35));
        shapes.add(new CompositeShape(300, -150, Shape.resistorVertical, "R3", 0, 20, 0, -35));
        shapes.add(new CompositeShape(100, 25, Shape.resistorVertical, "Rt", 20, -20, 20, -40));
        shapes.add(new CompositeShape(100, -150, Shape.ground));

        shapes.add(new Line(new float[]{0, 100, 100}, new float[]{150, 150, 50}));
        shapes.add(new Line(new float[]{100, 100}, new float[]{-50, -150}));

        shapes.add(new Line(new float[]{200, 200, 275}, new float[]{25, 150, 150}));
        shapes.add(new Line(new float[]{200, 200, 275}, new float[]{-25, -150, -150}));

        shapes.add(new Line(new float[]{350, 375, 375, 475}, new float[]{25, 25, 150, 150}));
        shapes.add(new Line(new float[]{350, 375, 375, 475}, new float[]{-25, -25, -150, -150}));

        // Junction dots sit on the wire corners drawn above, e.g. (100, 150) is the bend of the
        // first wire and (375, ±150) the corners of the two right-hand wires.
        shapes.add(new Junction(100, 150));
        shapes.add(new Junction(100, -150));
        shapes.add(new Junction(200, 150));
        shapes.add(new Junction(200, -150));
        shapes.add(new Junction(375, 150));
        shapes.add(new Junction(375, -150));

        return shapes;
    }


    /**
     * Shown as U1's minimum GBW and passed to the op-amp stamp, so it follows any change to gain
     * or freq.
     */
    private double gbw() {
        return multiplyAll(gain, freq, 100);
    }

    /**
     * Built from the used (rounded) resistors, not the gain target, so it shows the gain the
     * chosen parts really give.
     */
    private String gainLabel() {
        final double a = computeGain();
        final String av = UnitFormatter.formatScientific(a);
        final String aDb = UnitFormatter.formatDb(UnitFormatter.voltageToDb(a));
        return TheApp.formatString(R.string.AmpSchGain2, av, aDb);
    }

    /**
     * Voltage over current noise density has units of ohms and is shown with formatResistance; the
     * defaults give 5e-9 / 1e-12 = 5 kΩ. A zero current noise returns 0 instead of dividing by
     * zero.
     */
    private double noiseRatio() {
        return (in != 0) ? (vn / in) : 0;
    }

    /**
     * Total output noise over fmin..fmax. Each resistor contributes its squared thermal noise
     * density, Rt only when present. p1 and p2 are the R1/(R1+R3) and R2/(R2+R3) divider ratios,
     * and q1 and q2 are the R1||R3 and R2||R3 resistances that scale the current noise.
     */
    private double outputNoise() {
        final double r1N = UnitFormatter.thermalNoiseVoltageSquared(r1, temperature);
        final double r2N = UnitFormatter.thermalNoiseVoltageSquared(r2, temperature);
        final double r3N = UnitFormatter.thermalNoiseVoltageSquared(r3, temperature);
        final double rtN = (rt > 0) ? UnitFormatter.thermalNoiseVoltageSquared(rt, temperature) : 0;

        final double p1 = r1 / (r1 + r3);
        final double p2 = r2 / (r3 + r2);
        final double q1 = r1 * r3 / (r1 + r3);
        final double q2 = r2 * r3 / (r3 + r2);
        final double a = computeGain();

        final double rArg = 1 - p1;
        final double rnF1 = rArg * rArg;

        final double rArg2 = 1 - p2;
        final double rnF2 = rArg2 * rArg2;

        // flicker noise corners folded in over the band fmin..fmax
        final double K = Math.log(fmax / fmin) / (fmax - fmin);
        // With the defaults (fmin 100 Hz, fmax 100 kHz), K = ln(1000)/99 900 ≈ 6.9e-5. So vnF =
        // 200 raises vn by sqrt(1.0138), about 0.7 %, and inF = 100 raises in by about 0.35 %.
        final double vnEff = vn * Math.sqrt(1 + vnF * K);
        final double inEff = in * Math.sqrt(1 + inF * K);
        final double nSum = p1 + p2;
        // Squared output density: the op-amp and R1/R2 terms are multiplied by 4/(p1+p2)², which
        // reduces to 1/p1² when R1 = R2. Each R3 adds its density once, hence r3N twice, and Rt's
        // density is multiplied by the gain squared.
        final double noise = 4 / (nSum * nSum) * (vnEff * vnEff + inEff * inEff * q1 * q1 + inEff * inEff * q2 * q2 + rnF1 * r1N + rnF2 * r2N) + r3N + r3N + rtN * a * a;

        // Converts the density to a voltage over the band by multiplying with sqrt(bandwidth·π/2);
        // with the defaults that factor is sqrt(99 900·π/2) ≈ 396.
        return Math.sqrt(noise) * Math.sqrt((fmax - fmin) * (Math.PI / 2));
    }

    /**
     * Same sum as outputNoise but with the raw vn and in and no bandwidth factor, so it returns a
     * density (shown as Vndo) rather than a band total. A change to the shared terms has to be
     * made in both methods.
     */
    private double inputNoiseOnly() {
        final double r1N = UnitFormatter.thermalNoiseVoltageSquared(r1, temperature);
        final double r2N = UnitFormatter.thermalNoiseVoltageSquared(r2, temperature);
        final double r3N = UnitFormatter.thermalNoiseVoltageSquared(r3, temperature);
        final double rtN = (rt > 0) ? UnitFormatter.thermalNoiseVoltageSquared(rt, temperature) : 0;

        final double p1 = r1 / (r1 + r3);
        final double p2 = r2 / (r3 + r2);
        final double q1 = r1 * r3 / (r1 + r3);
        final double q2 = r2 * r3 / (r3 + r2);
        final double a = computeGain();
        final double rArg = 1 - p1;
        final double rnF1_2 = rArg * rArg;
        final double rArg2 = 1 - p2;
        final double rnF2_2 = rArg2 * rArg2;
        final double nSum2 = p1 + p2;
        final double noise = 4 / (nSum2 * nSum2) * (vn * vn + in * in * q1 * q1 + in * in * q2 * q2 + rnF1_2 * r1N + rnF2_2 * r2N) + r3N + r3N + rtN * a * a;

        return Math.sqrt(noise);
    }

    /**
     * R1 plus rin (or rin||rt when Rt is present), in parallel with R3. Example: R1 = 1 kΩ, rin =
     * 600 Ω, no Rt and R3 = 10 kΩ give 1600·10 000/11 600 ≈ 1379 Ω; with rin 0 it is plain R1||R3.
     */
    private double parallelR1R3() {
        double eff1 = r1;
        if (rin > 0) {
            eff1 += ((rt > 0) ? (rin * rt / (rin + rt)) : rin);
        }

        return eff1 * r3 / (eff1 + r3);
    }

    /**
     * Resistance compared with the Rin target; the local rin shadows the field. R1 = R2 = 1 kΩ and
     * R3 = 10 kΩ give p1 = p2 ≈ 0.0909 and 1000·0.1818/(0.0909·1.0909) ≈ 1833 Ω. A present Rt is
     * then put in parallel.
     */
    private double inputResistance() {
        final double p1 = r1 / (r1 + r3);
        final double p2 = r2 / (r3 + r2);
        final double rin = r1 * (p1 + p2) / (p1 * (1 + p2));

        return (rt > 0) ? (rt * rin / (rt + rin)) : rin;
    }

    /**
     * Netlist for the frequency sweep: the source sits between nodes 1 and 2 with node 1 grounded.
     * R1 runs from 2 to 3, R2 from 1 to 4, and the two R3 from 3 to 5 and from 4 to 6, with a
     * voltmeter across 6 and 5. Rt is not stamped, so rt has no effect on the simulation.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        final ArrayList seq = new ArrayList<>();
        // Inside this class the simple name Sweep refers to the inherited Simulation.Sweep, so the
        // stamp class needs its full name.
        seq.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));

        seq.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 3));
        seq.add(Resistor2.create(r2).setNode(0, 1).setNode(1, 4));
        seq.add(Resistor2.create(r3).setNode(0, 3).setNode(1, 5));
        seq.add(Resistor2.create(r3).setNode(0, 4).setNode(1, 6));

        // Pins 0 and 1 go to nodes 3 and 4, where R1 and R2 meet their R3. Pins 3 and 2 go to
        // nodes 5 and 6, the far ends of the two R3, and pin 4 goes to the grounded node 1.
        seq.add(new OpAmpStamp(gbw()).setNode(3, 5).setNode(2, 6).setNode(1, 4).setNode(0, 3).setNode(4, 1));
        seq.add(new Ground().setNode(0, 1));
        seq.add(new Voltmeter().setNode(0, 6).setNode(1, 5));

        return Simulation.Sweep.createFrequencySweep(seq, freq);
    }

    /**
     * Returns one named value, or null for a name it does not handle. As in listProperties and
     * listElements, U1's GBW detail is added only when full is false.
     */
    @Override
    public final Component findProperty(final String property, final boolean full) {
        switch (property) {
            case "R1":
                return new Component(this, property, 1, r1Nominal, r1);
            case "R2":
                return new Component(this, property, 1, r2Nominal, r2);
            case "R3":
                return new Component(this, property, 1, r3Nominal, r3);
            case "Rt":
                return new Component(this, property, 1, rtNominal, rt);
            case "U1":
                final Component u1 = new Component(this, property, 47, TheApp.loadString(R.string.LblFDA));
                if (!full) {
                    u1.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));

                }
                return u1;
            case "Vi":
                return new Component(this, property, -11, vi, vi);
            case "Vo":
                // Vo carries the opposite sign of Vi, so Vi = 0.1 V at gain 10 gives -1 V;
                // setValue and setSweep invert this with vi = -Vo/gain.
                final double vo = -vi * computeGain();
                return new Component(this, property, -11, vo, vo);
            case "Vn":
                return new Component(this, property, -21, vn, vn);
            case "VnF":
                return new Component(this, property, -18, vnF, vnF);
            case "In":
                return new Component(this, property, -22, in, in);
            case "InF":
                return new Component(this, property, -18, inF, inF);
            case "Fmin":
                return new Component(this, property, -18, fmin, fmin);
            case "Fmax":
                return new Component(this, property, -18, fmax, fmax);
            case "T":
                return new Component(this, property, -15, temperature, temperature);
            default:
                return null;
        }
    }

    /**
     * Builds the full list in display order: the four resistors, U1, then text rows whose names
     * match the labels listChildren places on the schematic.
     */
    @Override
    public final ArrayList<Component> listProperties(final boolean full) {
        final ArrayList<Component> sorted = new ArrayList<>();
        sorted.add(new Component(this, "Rt", 1, rtNominal, rt));
        sorted.add(new Component(this, "R1", 1, r1Nominal, r1));
        sorted.add(new Component(this, "R2", 1, r2Nominal, r2));
        sorted.add(new Component(this, "R3", 1, r3Nominal, r3));

        final Component u1 = new Component(this, "U1", 47, TheApp.loadString(R.string.LblFDA));
        if (!full) {
            u1.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));
        }
        sorted.add(u1);

        // Uses parallelR1R3, which adds rin to R1, whereas the R2R3 row below is plain R2||R3.
        sorted.add(new Component(this, "R1R3", -49, "R1 || R3 = " + UnitFormatter.formatResistanceNoUnit(parallelR1R3())));
        sorted.add(new Component(this, "R2R3", -49, "R2 || R3 = " + UnitFormatter.formatResistanceNoUnit(r2 * r3 / (r2 + r3))));
        sorted.add(new Component(this, "G", -49, gainLabel()));
        sorted.add(new Component(this, "Rin", -49, TheApp.formatString(R.string.AmpSchRin1, UnitFormatter.formatResistance(inputResistance()))));
        sorted.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(vi)));
        sorted.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(-vi * computeGain())));
        sorted.add(new Component(this, "Vn", -49, TheApp.formatString(R.string.AmpSchInVdn1, UnitFormatter.formatVoltPerHertz(vn))));
        sorted.add(new Component(this, "In", -49, TheApp.formatString(R.string.AmpSchInIdn1, UnitFormatter.formatAmpereHertz(in))));
        sorted.add(new Component(this, "NR", -49, TheApp.formatString(R.string.AmpSchNR1, UnitFormatter.formatResistance(noiseRatio()))));
        sorted.add(new Component(this, "VnF", -49, TheApp.formatString(R.string.AmpSchInVnF1, UnitFormatter.formatHertz(vnF))));
        sorted.add(new Component(this, "InF", -49, TheApp.formatString(R.string.AmpSchInInF1, UnitFormatter.formatHertz(inF))));
        sorted.add(new Component(this, "Fmin", -49, TheApp.formatString(R.string.AmpSchFmin1, UnitFormatter.formatHertz(fmin))));
        sorted.add(new Component(this, "Fmax", -49, TheApp.formatString(R.string.AmpSchFmax1, UnitFormatter.formatHertz(fmax))));
        sorted.add(new Component(this, "T", -49, TheApp.formatString(R.string.AmpSchT1, UnitFormatter.formatSignedUnitC(temperature))));
        sorted.add(new Component(this, "Vndo", -49, TheApp.formatString(R.string.AmpSchVdn1, UnitFormatter.formatVoltPerHertz(inputNoiseOnly()))));

        // Computed once and shown both in volts and as a dBu level.
        final double vno = outputNoise();
        sorted.add(new Component(this, "Vno", -49, TheApp.formatString(R.string.AmpSchVn2,
                UnitFormatter.formatVolt(vno), UnitFormatter.formatDbu(UnitFormatter.voltsToDbm(vno)))));

        return sorted;
    }

    /**
     * Returns the same constant arrays whatever the resistor values are.
     */
    @Override
    public final float[][] getPoints() {
        return new float[][]{{1, 1}, {1}, {1}};
    }

    /**
     * Summary rows: gain from the used resistors and the input resistance, plus GBW only when full
     * is false.
     */
    @Override
    public final ArrayList<StringPair> listElements(final boolean full) {
        final ArrayList<StringPair> rows = new ArrayList<>();

        final double a = computeGain();
        final String av = UnitFormatter.formatScientific(a);
        final String aDb = UnitFormatter.formatDb(UnitFormatter.voltageToDb(a));

        rows.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, av, aDb)));
        rows.add(new StringPair(TheApp.loadString(R.string.AmpRin), UnitFormatter.formatResistance(inputResistance())));

        if (!full) {
            rows.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gbw())));
        }

        return rows;
    }

    /**
     * Each text label name matches a Component name produced by listProperties.
     */
    @Override
    public final ArrayList listChildren(final boolean full) {
        final ArrayList objects = buildShapes();

        objects.add(new TextLabel("R1R3", 210, 75));
        objects.add(new TextLabel("R2R3", 210, -90));
        objects.add(new TextLabel("G", 125, -225));
        objects.add(new TextLabel("Rin", 125, -250));

        objects.add(new TextLabel("Vi", 0, 0, 8));
        objects.add(new TextLabel("Vo", 475, 0, 9));

        // Closed five-point outline (first point repeated) framing the labels placed at y 200–425.
        objects.add(new Line(Shape.colorTertiary, 0.1f, new float[]{10, 10, 470, 470, 10}, new float[]{190, 450, 450, 190, 190}));

        objects.add(new TextLabel("Vno", 20, 200));
        objects.add(new TextLabel("Fmax", 20, 225));
        objects.add(new TextLabel("Fmin", 20, 250));
        objects.add(new TextLabel("Vndo", 20, 275));
        objects.add(new TextLabel("T", 20, 300));

        objects.add(new TextLabel("NR", 20, 325));
        objects.add(new TextLabel("InF", 20, 350));
        objects.add(new TextLabel("In", 20, 375));
        objects.add(new TextLabel("VnF", 20, 400));
        objects.add(new TextLabel("Vn", 20, 425));

        return objects;
    }

    /**
     * With no resistor series it stores exact values. With a series and rin > 0 it searches
     * standard values; otherwise it takes the first ratio pair from closestRatios.
     */
    @Override
    public final void computeAll(final double[] resistance, final double[] capacitance, final double[] inductance) {
        rtNominal = rt = -1;
        r1Nominal = r2Nominal = 1000;

        if (resistance == null) {
            // Without rin: R1 = R2 = 1 kΩ and R3 = 1000·gain, e.g. 10 kΩ for gain 10.
            r3Nominal = 1000 * gain;
            if (rin > 0) {
                // Example: Rin = 1000 Ω and gain 1 give Rt = 1200, R1 ≈ 4435, R3 ≈ 4565 and R2 ≈
                // 4980. computeGain then returns 1, and inputResistance returns 6000||1200 = 1000
                // Ω.
                rtNominal = rt = 1.2 * rin;
                final double t1 = rin * rt;
                final double t2 = rt * rt - rin * rin;
                final double t4 = rt * rt - t1;
                r1Nominal = (rin * gain + rt * 2) * t1 / (t2 * gain + t4 * 2);
                final double t3 = rin + rt;
                r3Nominal = gain * t1 * (t3 * gain + rt * 4) / (t2 * 2 * gain + t4 * 4);
                r2Nominal = r1Nominal + t1 / t3;
            }
            // Used values equal the exact ones because there is no series to round to.
            r1 = r1Nominal;
            r2 = r2Nominal;
            r3 = r3Nominal;
            rt = rtNominal;
            return;
        }

        if (rin > 0) {
            final ESeries.ValueIterator it = ESeries.higherIterator(rin, resistance);
            final double[] r1Options = new double[2];
            final double[] r2Options = new double[2];
            final double[] r3Options = new double[2];
            final double rtLimit = rin * 2;

            double goodness = Double.MAX_VALUE;
            double rtCandidate;

            // walk the standard Rt values up to twice Rin and keep the standard R1, R2, R3 closest to the target gain
            do {
                // As a do-while, it evaluates at least one Rt candidate, and the candidate that
                // reaches or passes rtLimit is itself evaluated before the loop stops.
                rtCandidate = it.next();
                final double t1 = rin * rtCandidate;
                final double t2 = rtCandidate * rtCandidate - rin * rin;
                final double t4 = rtCandidate * rtCandidate - t1;
                // Same closed-form solution as the no-series branch, here for each candidate Rt.
                final double r1Ideal = (rin * gain + rtCandidate * 2) * t1 / (t2 * gain + t4 * 2);
                final double t3 = rtCandidate + rin;
                final double r3Ideal = gain * t1 * (t3 * gain + rtCandidate * 4) / (t2 * 2 * gain + t4 * 4);
                final double r2Ideal = r1Ideal + t1 / t3;

                // roundToNearestPair fills the options array and returns how many entries it wrote, at most
                // 2. The loops below decrement before indexing, so they try every combination of
                // the neighbouring standard values, up to 8 per Rt candidate.
                int i1 = ESeries.roundToNearestPair(r1Ideal, resistance, r1Options);
                final int i2 = ESeries.roundToNearestPair(r2Ideal, resistance, r2Options);
                final int i3 = ESeries.roundToNearestPair(r3Ideal, resistance, r3Options);

                do {
                    i1--;
                    final double r1Value = r1Options[i1];
                    int i2x = i2;
                    do {
                        i2x--;
                        final double r2Value = r2Options[i2x];
                        int i3x = i3;
                        do {
                            i3x--;
                            final double r3Value = r3Options[i3x];
                            // relative deviation of the resulting gain from the target gain
                            final double temp = Math.abs(r3Value * 2 * (r3Value + r2Value)
                                    / (((r2Value + r1Value) * r3Value + r1Value * 2 * r2Value) * gain) - 1);
                            // The strict comparison keeps the first combination found on a tie, so
                            // earlier Rt candidates and earlier combinations win.
                            if (temp < goodness) {
                                // Nominal fields get the exact solution for the winning Rt and
                                // used fields the chosen standard values; rt is already a series
                                // value, so both match.
                                rtNominal = rtCandidate;
                                rt = rtCandidate;
                                r1Nominal = r1Ideal;
                                r1 = r1Value;
                                r2Nominal = r2Ideal;
                                r2 = r2Value;
                                r3Nominal = r3Ideal;
                                r3 = r3Value;
                                goodness = temp;
                            }
                        } while (i3x > 0);
                    } while (i2x > 0);
                } while (i1 > 0);
            } while (rtCandidate < rtLimit);
            return;
        }

        // The first entry from closestRatios supplies the shared R1 = R2 value (yMin), with R3
        // taking xMin as its exact value and xMax as its used value.
        final Quad c100 = (Quad) closestRatios(gain, 1000, resistance).get(0);
        r1Nominal = r2Nominal = c100.yMin;
        r1 = r2 = c100.yMin;

        r3Nominal = c100.xMin;
        r3 = c100.xMax;
    }

    /**
     * Checks are layered. Vi, Vo, T and Rt have their own rules; then negatives are refused, the
     * noise inputs (which may be zero) are handled, and zero is refused for the rest. An unknown
     * attribute with a positive value changes nothing.
     */
    @Override
    public final void setValue(final String attribute, final double value) throws CalcException {
        switch (attribute) {
            case "Vi":
                vi = value;
                return;
            case "Vo":
                // Example: Vo = 2 V at gain 10 sets vi = -0.2 V, so findProperty reports Vo = 2 V
                // again.
                vi = -value / computeGain();
                return;
            case "T":
                if (value <= -273.15) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatSignedUnitC(-273.15)));
                }
                temperature = value;
                return;
            // Any nonzero value is stored, a negative one included, which removes Rt from the
            // noise and resistance formulas.
            case "Rt":
                if (value == 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, attribute, UnitFormatter.formatScientific(value)));
                }
                rt = rtNominal = value;
                return;
        }

        if (value < 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, attribute));
        }

        switch (attribute) {
            case "VnF":
                vnF = value;
                return;
            case "InF":
                inF = value;
                return;
            case "Vn":
                vn = value;
                return;
            case "In":
                in = value;
                return;
        }

        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, attribute));
        }

        switch (attribute) {
            // Stores the value as both exact and used without touching the other resistors, so
            // gain and input resistance move with it, unlike setSweep, which re-solves the others.
            case "R1":
                r1Nominal = r1 = value;
                return;
            case "R2":
                r2Nominal = r2 = value;
                return;
            case "R3":
                r3Nominal = r3 = value;
                return;
            // Fmin must stay below fmax and Fmax above fmin, keeping the band positive for the log
            // and division in outputNoise.
            case "Fmin":
                if (value >= fmax) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatHertz(fmax)));
                }
                fmin = value;
                break;
            case "Fmax":
                if (value <= fmin) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(fmin)));
                }
                fmax = value;
                break;
        }
    }

    /**
     * Like setValue, but editing a resistor re-solves the others so the gain and rin targets still
     * hold, rounding derived values with ESeries.roundToNearest.
     */
    @Override
    public final void setSweep(final String attribute, final double value, final double[] resistance, final double[] capacitance, final double[] inductance) throws CalcException {
        switch (attribute) {
            case "Vi":
                vi = value;
                return;
            case "Vo":
                vi = -value / computeGain();
                return;
            case "T":
                if (value <= -273.15) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatSignedUnitC(-273.15)));
                }
                temperature = value;
                return;
            case "Rt": {
                if (value == 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, attribute, UnitFormatter.formatResistance(value)));
                }

                // Without an rin target, a nonzero Rt is accepted but nothing is stored.
                if (rin > 0) {
                    if (value < 0) {
                        // A negative value removes Rt and uses the no-Rt design. Gain 1 and rin
                        // 1000 give R1 ≈ 667, R3 ≈ 833 and R2 ≈ 1667, for which computeGain ≈ 1
                        // and inputResistance ≈ 1000 Ω.
                        rtNominal = rt = -1;
                        r1Nominal = 2 * rin / (gain + 2);
                        r3Nominal = gain * rin * (gain + 4) / (2 * gain + 4);
                        r2Nominal = r1Nominal + rin;
                    } else {
                        // A present Rt must exceed rin.
                        if (value <= rin) {
                            throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(rin)));
                        }

                        rt = rtNominal = value;
                        final double t1 = rin * rt;
                        final double t2 = rt * rt - rin * rin;
                        final double t4 = rt * rt - t1;
                        r1Nominal = (rin * gain + rt * 2) * t1 / (t2 * gain + t4 * 2);
                        final double t3 = rin + rt;
                        r3Nominal = gain * t1 * (t3 * gain + rt * 4) / (t2 * 2 * gain + t4 * 4);
                        r2Nominal = r1Nominal + t1 / t3;
                    }

                    // Only R1, R2 and R3 are rounded; rt keeps the entered value.
                    r1 = ESeries.roundToNearest(r1Nominal, resistance);
                    r2 = ESeries.roundToNearest(r2Nominal, resistance);
                    r3 = ESeries.roundToNearest(r3Nominal, resistance);
                }
            }
            return;
        }

        if (value < 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, attribute));
        }

        switch (attribute) {
            case "VnF":
                vnF = value;
                return;
            case "InF":
                inF = value;
                return;
            case "Vn":
                vn = value;
                return;
            case "In":
                in = value;
                return;
        }

        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, attribute));
        }

        // resistor values when no Rt is used
        final double r1Max = 2 * rin / (gain + 2);
        final double r3Max = gain * rin * (gain + 4) / (2 * gain + 4);
        final double r2Max = r1Max + rin;

        // With rin > 0, a larger R1 or R3 is met by solving for Rt, a larger R2 is refused as
        // unsupported, and a smaller value of any of the three is refused.
        switch (attribute) {
            case "R1":
                if (rin > 0) {
                    if (value > r1Max) {
                        r1Nominal = value;
                        r1 = value;
                        final double t1 = value * value;
                        final double t2 = gain * gain;
                        final double t3 = rin * rin;
                        final double t4 = value * 2;
                        final double t5 = gain * rin;
                        final double t7 = Math.sqrt(t3 * t2 + (t1 * t2 + ((t4 - rin) * gain + value) * value) * 4);
                        // Closed-form Rt that keeps gain and rin with R1 fixed, then R3 and R2
                        // from it. Rt, R2 and R3 are rounded while R1 stays as entered.
                        rt = rtNominal = t5 * (t4 - t7 - t5) / ((t7 - (t2 + 2) * value + (rin - t4) * gain) * 2);
                        final double t8 = t1 * 4;
                        r3Nominal = (Math.sqrt((t3 + t8) * t2 + (t1 * 2 - value * rin) * 4 * gain + t8) + (rin + t4) * gain - t4) / 4;
                        r2Nominal = value + (rin * rt) / (rin + rt);
                        rt = ESeries.roundToNearest(rtNominal, resistance);
                        r2 = ESeries.roundToNearest(r2Nominal, resistance);
                        r3 = ESeries.roundToNearest(r3Nominal, resistance);
                    } else {
                        // Only a value exactly equal to r1Max reaches the no-Rt branch below.
                        if (value < r1Max) {
                            throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatResistance(r1Max)));
                        }

                        rt = rtNominal = -1;
                        r1Nominal = r1 = value;
                        r2Nominal = r2Max;
                        r2 = ESeries.roundToNearest(r2Max, resistance);

                        r3Nominal = r3Max;
                        r3 = ESeries.roundToNearest(r3Max, resistance);
                    }
                } else {
                    // Without rin, R1 and R2 both take the value and R3 = value·gain keeps the
                    // gain at R3/R1; e.g. 2 kΩ at gain 10 gives an exact R3 of 20 kΩ before
                    // rounding.
                    r1Nominal = r2Nominal = r1 = value;
                    r2 = value;
                    r3Nominal = value * gain;
                    r3 = ESeries.roundToNearest(r3Nominal, resistance);
                }
                return;
            case "R2":
                if (rin > 0) {
                    // When rin > 0, only a value exactly equal to r2Max passes both checks.
                    if (value > r2Max) {
                        throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
                    }

                    if (value < r2Max) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatResistance(r2Max)));
                    }

                    rt = rtNominal = -1;
                    r1Nominal = r1Max;
                    r1 = ESeries.roundToNearest(r1Max, resistance);

                    r2Nominal = r2 = value;
                    r3Nominal = r3Max;
                    r3 = ESeries.roundToNearest(r3Max, resistance);

                } else {
                    r1Nominal = r1 = value;
                    r2Nominal = r2 = value;
                    r3Nominal = value * gain;
                    r3 = ESeries.roundToNearest(r3Nominal, resistance);
                }
                return;
            case "R3":
                if (rin > 0) {
                    if (value > r3Max) {
                        final double t0 = gain * rin;
                        final double t1 = gain * gain;
                        final double t2 = t0 * gain;
                        final double t3 = value * 8;
                        final double t4 = gain + 3;
                        final double t5 = value * value * 16;
                        // Closed form for R1 and Rt with R3 fixed; R3 stays as entered while R1,
                        // R2 and Rt are rounded.
                        final double t8 = Math.sqrt((t2 - t3 * t4) * t2 + (t1 + gain * 2 + 1) * t5);

                        final double t9 = value * 4;
                        r3Nominal = r3 = value;
                        r1Nominal = (t8 + t2 + (1 - gain) * t9) / (8 * gain);
                        rtNominal = rt = (t8 + (t2 - t9 * t4)) * t0 / ((gain * 12 + 16) * value
                                - (gain + 4) * Math.sqrt(((t0 - t3) * t0 + (t5 - 24 * value * rin)) * t1 + t5 * (gain * 2 + 1))
                                - t1 * (t0 + (rin - value) * 4));
                        r2Nominal = r1Nominal + (rt * rin) / (rin + rt);
                        r1 = ESeries.roundToNearest(r1Nominal, resistance);
                        r2 = ESeries.roundToNearest(r2Nominal, resistance);
                        rt = ESeries.roundToNearest(rtNominal, resistance);
                    } else {
                        if (value < r3Max) {
                            throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatResistance(r3Max)));
                        }

                        rt = rtNominal = -1;
                        r1Nominal = r1Max;
                        r1 = ESeries.roundToNearest(r1Max, resistance);
                        // r2 first takes the exact value and is then overwritten by its rounded
                        // one.
                        r2Nominal = r2 = r2Max;
                        r2 = ESeries.roundToNearest(r2Max, resistance);
                        r3 = value;
                        r3Nominal = value;
                    }
                } else {
                    // Without rin, R1 = R2 = value/gain is rounded once and copied, so both hold
                    // the same series value; e.g. 10 kΩ at gain 10 gives 1 kΩ.
                    r3 = value;
                    r1Nominal = r2Nominal = value / gain;
                    r1 = ESeries.roundToNearest(r1Nominal, resistance);
                    r2 = r1;
                    r3Nominal = value;
                }
                return;
            case "Fmin":
                if (value >= fmax) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatHertz(fmax)));
                }
                fmin = value;
                break;
            case "Fmax":
                if (value <= fmin) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(fmin)));
                }
                fmax = value;
                break;
        }
    }

    /**
     * Recomputes every used value from its exact value, e.g. after the resistor series changes.
     */
    @Override
    public final void sweepAll(final double[] resistance, final double[] capacitance, final double[] inductance) {
        r1 = ESeries.roundToNearest(r1Nominal, resistance);
        r2 = ESeries.roundToNearest(r2Nominal, resistance);
        r3 = ESeries.roundToNearest(r3Nominal, resistance);
        rt = ESeries.roundToNearest(rtNominal, resistance);
    }

    /**
     * Gain has no default, while Rin defaults to 0 (no rin target) and Freq to 100 kHz. The noise
     * band becomes freq/1000..freq, so 100 kHz gives 100 Hz..100 kHz.
     */
    @Override
    public final void loadProperties(final ParamMap params) throws CalcException {
        gain = params.getDouble("Gain");
        rin = params.getDoubleOr("Rin", 0.0);
        final double f = params.getDoubleOr("Freq", 100000.0);
        freq = f;
        fmax = f;
        fmin = f / 1000.0;

        // Noise inputs and temperature return to their defaults on each load, dropping values set
        // earlier through setValue or setSweep.
        vn = 5e-9;
        in = 1e-12;
        vnF = 200;
        inF = 100;
        temperature = 25;
    }

    /**
     * Keeps the Gain and GainDb fields in step: editing one returns a map with the other's new
     * text, or an empty string when the input cannot be used. Any other key returns null.
     */
    @Override
    public final Map mapValues(final Object key, final Object input) {
        if (key.equals("Gain")) {
            final HashMap<String, String> map = new HashMap<>();
            try {
                final double v = UnitFormatter.parseValue(input.toString());
                // A gain of zero or below has no dB value, so GainDb is cleared.
                if (v > 0) {
                    map.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(v)));
                    return map;
                }
            } catch (NumberFormatException ignored) {
            }
            map.put("GainDb", "");
            return map;
        }
        if (key.equals("GainDb")) {
            final HashMap<String, String> map = new HashMap<>();
            try {
                // Any parsed dB value is converted, negative ones included; only a parse failure
                // clears Gain.
                final double v = UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(input.toString()));
                map.put("Gain", UnitFormatter.formatScientific(v));
                return map;
            } catch (NumberFormatException ignored) {
            }
            map.put("Gain", "");
            return map;
        }
        return null;
    }

    /**
     * Returns null when rin > 0. Otherwise it offers one gain-tuning choice that varies R1, with
     * columns R1, R3 and deviation.
     */
    @Override
    public final Choice[] getOutputs() {
        if (rin > 0) {
            return null;
        }

        return new Choice[]{new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                "R1", UnitFormatter.formatResistance(r1), OhmUnit.values(), new String[]{"R1", "R3", TheApp.loadString(R.string.TuneHdrDev)})};
    }

    /**
     * Sweeps R1 over one decade from xMin, e.g. 1 kΩ to 10 kΩ, against the target gain; other
     * choices do nothing.
     */
    @Override
    public final void runSweep(final int which, final double xMin, final double[] resistance, final double[] capacitance, final double[] inductance, final Solver.Listener listener) {
        if (which == R.string.TuneLblGain) {
            reportSweep(listener, gain, xMin, xMin * 10, UnitFormatter::formatResistance, resistance);
        }
    }

    /**
     * values[0] is R1 and values[1] is R3, and R2 is set equal to R1 so the gain stays R3/R1. R1
     * is stored before R3 is parsed, so a bad R3 string leaves the new R1 in place.
     */
    @Override
    public final void simulate(final int which, final String[] values, final double[] resistance, final double[] capacitance, final double[] inductance) throws CalcException {
        if (which == R.string.TuneLblGain) {
            try {
                r1Nominal = r1 = UnitFormatter.parseValue(values[0]);
                r3Nominal = r3 = UnitFormatter.parseValue(values[1]);
                r2Nominal = r2 = r1Nominal;
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }
}
