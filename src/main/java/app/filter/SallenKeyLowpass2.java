/*
 * Designs and analyses a two-pole Sallen-Key low-pass stage whose gain is set in one of three
 * ways: by an R3/R4 feedback divider when the target gain is above 1, by an R1/R1.2 input divider
 * when it is below 1, and with neither at exactly 1. loadProperties must run before anything else,
 * because the design code reads gain, freq, q and freqScale. computeAll, simulate and setSweep
 * each write a nominal value and a grid-rounded effective value for every part. The response,
 * listing and circuit methods then work only from the effective values, through resistanceSum
 * (a1), rcProduct (a2), nominalGain and computePeakQ.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/// Low-pass filter, Sallen & Key topology, implemented as a VCVS.
final class SallenKeyLowpass2 extends FilterStage implements
        Mapping, Solver, Simulation
{
    /// Each property value.
    private double freq, q, gain, freqScale;
    /// Nominal and effective components.
    private double r1, r12, r2, r3, r4, c1, c2;
    /**
     * Effective counterparts of the nominal values above, rounded to the series grids or left
     * equal to the nominal value. Response curves, listings and the simulated circuit are all
     * computed from these fields.
     */
    private double r1Eff, r12Eff, r2Eff, r3Eff, r4Eff, c1Eff, c2Eff;

    /// Creates the stage and its input properties.
    SallenKeyLowpass2(int stageId)
    {
        super(FilterType2.LowpassTwoPoleSallenKey, stageId);
        // The design targets stay zero until loadProperties reads them. Any w0 = 2π·freq·freqScale
        // formed before then is zero, and the 1/(2·q·w0) terms become infinite or NaN.
        freq = 0.0;
        q = 0.0;
        gain = 0.0;
        freqScale = 0.0;
        // Negative values mark a component as absent: nominalGain tests r3Eff > 0 and r12Eff > 0
        // to pick the op-amp, raltatec or direct gain formula.
        r1 = -1.0;
        r12 = -1.0;
        r2 = -1.0;
        r3 = -1.0;
        r4 = -1.0;
        c1 = -1.0;
        c2 = -1.0;
        r1Eff = -1.0;
        r12Eff = -1.0;
        r2Eff = -1.0;
        r3Eff = -1.0;
        r4Eff = -1.0;
        c1Eff = -1.0;
        c2Eff = -1.0;

        // Fill the property set.
        final AbstractMap set = getPropertySet();
        // loadProperties later reads Gain, Freq and Q from this set, but it never reads GainDb.
        set.put("Gain", new Message(3, R.string.FltInGain,
                "1", 0.001, 1000.0));
        set.put("GainDb", new Message(3, R.string.FltInGainDb,
                "0", -60.0, 60.0));
        set.put("Freq", new Message(3, R.string.FltInCornerFreq,
                "1000", 1.0, 1e9));
        set.put("Q", new Message(3, R.string.FltInQ,
                "0.7071", 0.5, 50.0));
    }

    /// Schematic with the gain resistors R3 and R4.
    static ArrayList schematicLayout()
    {
        // listChildren picks this drawing whenever the target gain is not below 1, so a gain of
        // exactly 1 also shows R3 and R4. The TextLabels G, F, Q and F3 use the same ids as the
        // summary rows that listProperties adds.
        final ArrayList list = new ArrayList();
        list.add(new CompositeShape(375f, 175f, Shape.opAmpFlipped,
                "U1", 40f, -10f, 40f, -100f)); // op-amp
        list.add(new CompositeShape(75f, 150f, Shape.resistorHorizontal,
                "R1", 0f, 20f, 0f, -35f));
        list.add(new CompositeShape(175f, 150f, Shape.resistorHorizontal,
                "R2", 0f, 20f, 0f, -35f));
        list.add(new CompositeShape(325f, 25f, Shape.resistorVertical,
                "R3", 20f, -20f, 20f, -40f));
        list.add(new CompositeShape(450f, 50f, Shape.resistorHorizontal,
                "R4", 0f, -35f, 0f, -55f));
        list.add(new CompositeShape(250f, 0f, Shape.capacitorVertical,
                "C1", -60f, -20f, -50f, -40f, 2));
        list.add(new CompositeShape(275f, 200f, Shape.capacitorHorizontal,
                "C2", -25f, 10f, 25f, 10f));
        list.add(new CompositeShape(250f, -50f, Shape.ground)); // ground
        list.add(new CompositeShape(325f, -50f, Shape.ground));
        list.add(new Line(new float[]{0f, 50f},
                new float[]{150f, 150f})); // input
        list.add(new Line(new float[]{150f, 150f, 250f},
                new float[]{150f, 200f, 200f}));
        list.add(new Line(new float[]{250f, 250f, 325f},
                new float[]{25f, 150f, 150f}));
        list.add(new Line(new float[]{325f, 325f, 425f},
                new float[]{100f, 50f, 50f}));
        list.add(new Line(new float[]{325f, 525f, 525f},
                new float[]{200f, 200f, 50f}));
        list.add(new Line(new float[]{525f, 575f},
                new float[]{150f, 150f})); // output
        list.add(new Junction(150f, 150f));
        list.add(new Junction(250f, 150f));
        list.add(new Junction(325f, 50f));
        list.add(new Junction(525f, 150f));
        list.add(new Junction(525f, 125f));
        list.add(new TextLabel("G", 100f, -125f));
        list.add(new TextLabel("F", 100f, -150f));
        list.add(new TextLabel("Q", 100f, -175f));
        list.add(new TextLabel("F3", 100f, -200f));
        return list;
    }

    /// Schematic with the input divider R1.2 and no gain resistors.
    private static ArrayList schematicLayoutLowGain()
    {
        // listChildren uses this drawing only below unity gain. R1.2 drops from the R1/R2 node to
        // its own ground, and the output wire runs back to the op-amp, so neither R3 nor R4 is
        // drawn.
        final ArrayList list = new ArrayList();
        list.add(new CompositeShape(375f, 175f, Shape.opAmpFlipped,
                "U1", 40f, -10f, 40f, -100f)); // op-amp
        list.add(new CompositeShape(75f, 150f, Shape.resistorHorizontal,
                "R1", 0f, 20f, 0f, -35f));
        list.add(new CompositeShape(175f, 150f, Shape.resistorHorizontal,
                "R2", 0f, 20f, 0f, -35f));
        list.add(new CompositeShape(150f, 25f, Shape.resistorVertical,
                "R1.2", 20f, -50f, 20f, -70f));
        list.add(new CompositeShape(250f, 0f, Shape.capacitorVertical,
                "C1", 10f, 0f, 10f, -40f));
        list.add(new CompositeShape(275f, 200f, Shape.capacitorHorizontal,
                "C2", -25f, 10f, 25f, 10f));
        list.add(new CompositeShape(250f, -50f, Shape.ground)); // ground
        list.add(new CompositeShape(150f, -50f, Shape.ground)); // ground
        list.add(new Line(new float[]{0f, 50f},
                new float[]{150f, 150f})); // input
        list.add(new Line(new float[]{150f, 150f, 250f},
                new float[]{50f, 200f, 200f}));
        list.add(new Line(new float[]{250f, 250f, 325f},
                new float[]{25f, 150f, 150f}));
        list.add(new Line(new float[]{325f, 525f, 525f, 325f, 325f},
                new float[]{200f, 200f, 50f, 50f, 100f}));
        list.add(new Line(new float[]{525f, 575f},
                new float[]{150f, 150f})); // output
        list.add(new Junction(150f, 150f));
        list.add(new Junction(250f, 150f));
        list.add(new Junction(525f, 150f));
        list.add(new Junction(525f, 125f));
        list.add(new TextLabel("G", 100f, -125f));
        list.add(new TextLabel("F", 100f, -150f));
        list.add(new TextLabel("Q", 100f, -175f));
        list.add(new TextLabel("F3", 100f, -200f));
        return list;
    }

    /** @return required gain bandwidth product of the op-amp. */
    private double gbw()
    {
        // Passes the pass-band gain, the corner frequency in hertz and Q, all taken from the
        // effective parts, to the inherited percentOf. getCircuit and findProperty use the result
        // for U1.
        return percentOf(nominalGain(), computePeakQ(), computeQ());
    }

    /// Quality factor from the effective components; 0 when unstable.
    private double computeQ()
    {
        // For a denominator 1 + a1·s + a2·s², Q = sqrt(a2)/a1. A non-positive a1 means the
        // feedback term in resistanceSum outweighs the passive terms, and 0 is returned as the
        // unstable marker that listElements tests. Example with R1 = R2 = 1 kΩ, C1 = C2 = 100 nF
        // and gain 1: a1 = 2e-4 and a2 = 1e-8, so Q = 1e-4/2e-4 = 0.5.
        double sum = resistanceSum();
        if (sum <= 0.0) {
            return 0.0;
        }
        double prod = rcProduct();
        return Math.sqrt(prod) / sum;
    }

    /** @return coefficient of s in the denominator of the transfer function. */
    private double resistanceSum()
    {
        double sum;
        // With a gain of at most 1 there is no feedback term, so a1 = C1·(Ra + R2). Ra is R1
        // alone, or below unity gain the source resistance R1 ∥ R1.2 seen through the divider. The
        // test reads the target gain, not the effective parts.
        if (gain <= 1.0) {
            double ra = r1Eff;
            if (gain < 1.0) {
                // Example: R1 = 2 kΩ and R1.2 = 2 kΩ give Ra = 1 kΩ.
                ra = (ra * r12Eff) / (ra + r12Eff); // parallel resistance
            }
            double y = r2Eff;
            sum = c1Eff * (ra + y);
        }
        else {
            // Above unity gain, a1 = C1·(R1 + R2) − (R4/R3)·R1·C2. The subtracted
            // positive-feedback term can push a1 to zero or below. Example with R1 = R2 = 1 kΩ, C1
            // = C2 = 100 nF and R4/R3 = 1: a1 = 2e-4 − 1e-4 = 1e-4, which gives Q = 1.
            double sum2 = r1Eff;
            double sum3 = r2Eff;
            sum = c1Eff * (sum3 + sum2);
            // The feedback term is skipped while R3 holds a non-positive absent marker.
            if (r3Eff > 0.0) {
                sum -= (r4Eff / r3Eff) * sum2 * c2Eff;
            }
        }
        return sum;
    }

    /// Coefficient of s^2 in the denominator of the transfer function.
    private double rcProduct()
    {
        // a2 = Ra·R2·C1·C2, using the same Ra rule as resistanceSum so that a1 and a2 stay
        // consistent. computePeakQ turns a2 into the corner frequency 1/(2π·sqrt(a2)).
        double ra = r1Eff;
        if (gain < 1.0) {
            ra = (ra * r12Eff) / (ra + r12Eff);
        }
        return ra * r2Eff * c1Eff * c2Eff;
    }

    /** Computes the components from entered seed values.
     * @param mode selects which components are given.
     * @param seeds contain the given component values.
     * @param rGrid is the resistor grid, null means no adjustment.
     * @param cGrid is the capacitor grid, null means no adjustment. */
    @Override
    public final void simulate(int mode, String[] seeds,
            double[] rGrid, double[] cGrid, double[] lGrid) throws CalcException
    {
        // The mode values 1, 2 and 3 are the ids that getOutputs gives its gain, Q/F3 and
        // equal-capacitor choices. Seed text is parsed by UnitFormatter, and a
        // NumberFormatException is rethrown as a CalcException carrying its message.
        switch (mode) {
            case 1:
                try {
                    // With gain above 1 the two seeds become R3 and R4 exactly as entered, with no
                    // rounding, and the filter parts keep their values. At a gain of exactly 1,
                    // mode 1 changes nothing.
                    boolean op = gain > 1.0;
                    double rbase;
                    if (op) {
                        r3 = UnitFormatter.parseValue(seeds[0]);
                        r3Eff = r3;
                        r4 = UnitFormatter.parseValue(seeds[1]);
                        r4Eff = r4;
                    }
                    // Below unity gain the seeds are R1 and R1.2. Their parallel value becomes R2,
                    // so both resistances in the RC chain are equal, and C1 and C2 follow from the
                    // unity-gain equal-resistor design.
                    if (gain < 1.0) {
                        r1 = UnitFormatter.parseValue(seeds[0]);
                        r1Eff = r1;
                        rbase = UnitFormatter.parseValue(seeds[1]);
                        r12 = rbase;
                        r12Eff = r12;
                        double w0 = 2.0 * Math.PI * freq * freqScale;
                        r2 = (r1 * rbase) / (r1 + rbase);
                        r2Eff = ESeries.roundToNearest(r2, rGrid);
                        // C1 = 1/(2·Q·w0·R) and C2 = 1/(w0²·R²·C1). Example with R = 1 kΩ, Q =
                        // 0.7071 and freq·freqScale = 1000 Hz: C1 ≈ 112.5 nF and C2 ≈ 225 nF.
                        // These use the nominal R2, not the rounded one.
                        c1 = 1.0 / (2.0 * q * w0) / r2;
                        c2 = 1.0 / (w0 * w0 * r2 * r2 * c1);
                        c1Eff = ESeries.roundToNearest(c1, cGrid);
                        c2Eff = ESeries.roundToNearest(c2, cGrid);
                    }
                } catch (NumberFormatException e) {
                    throw new CalcException(e.getMessage());
                }
                return;
            case 2:
                try {
                    // Mode 2 seeds one resistance R for both R1 and R2, and both keep the entered
                    // value unrounded unless the divider branch below changes R2.
                    double r = UnitFormatter.parseValue(seeds[0]);
                    double w0 = 2.0 * Math.PI * freq * freqScale;
                    r1 = r;
                    r1Eff = r;
                    r2 = r;
                    r2Eff = r;
                    if (gain < 1.0) {
                        // R1.2 = G·R/(1 − G) makes R1.2/(R1 + R1.2) equal G. Example with G = 0.5
                        // and R = 1 kΩ: R1.2 = 1 kΩ, and R2 becomes R1 ∥ R1.2 = 500 Ω.
                        r12 = (gain * r) / (1.0 - gain);
                        r = r * r12 / (r + r12);
                        r2 = r;
                        r2Eff = ESeries.roundToNearest(r, rGrid);
                        r12Eff = ESeries.roundToNearest(r12, rGrid);
                    }
                    double baseQ = 1.0 / (2.0 * q * w0);
                    // The factor (sqrt(8·Q²·(G − 1) + 1) + 1)/2 comes from solving 2x² − x/Q − (G
                    // − 1) = 0 for x = w0·R·C1, which keeps the target Q despite the feedback term
                    // with equal resistors. At G = 1 the factor is 1. At G = 2 and Q = 0.7071 it
                    // is (sqrt(5) + 1)/2 ≈ 1.618.
                    double c1Coef = gain > 1.0 ? baseQ * ((Math.sqrt((gain - 1.0) * 8.0 * q * q + 1.0) + 1.0) / 2.0)
                            : baseQ;
                    c1 = c1Coef / r;
                    c2 = 1.0 / (w0 * w0 * r * r * c1);
                    c1Eff = ESeries.roundToNearest(c1, cGrid);
                    c2Eff = ESeries.roundToNearest(c2, cGrid);
                } catch (NumberFormatException ex) {
                    throw new CalcException(ex.getMessage());
                }
                return;
            case 3:
            {
                // Equal capacitors; the op-amp gain sets the resistor ratio.
                double w0 = 2.0 * Math.PI * freq * freqScale;
                // With equal capacitors C, a1 = C·(R2 + (2 − G)·R1) and a2 = R1·R2·C². Solving for
                // y = w0·C·R2 gives this coefficient, which is real only for G ≥ 2 − 1/(4Q²).
                // Example with G = 2, Q = 0.7071, corner 1000 Hz and C = 100 nF: R2 ≈ 2251 Ω and
                // R1 ≈ 1125 Ω.
                double r2Coef = 1.0 / (2.0 * q * w0) * (Math.sqrt((gain - 2.0) * 4.0 * q * q + 1.0) + 1.0);
                double cap;
                try {
                    cap = UnitFormatter.parseValue(seeds[0]);
                } catch (NumberFormatException e) {
                    throw new CalcException(e.getMessage());
                }
                // The entered capacitor is used for both C1 and C2, unrounded. Only the two
                // resistors go to the grid.
                c1 = cap;
                c1Eff = cap;
                c2 = cap;
                c2Eff = cap;
                r2 = r2Coef / cap;
                r1 = 1.0 / (w0 * w0 * cap * cap * r2);
                r1Eff = ESeries.roundToNearest(r1, rGrid);
                r2Eff = ESeries.roundToNearest(r2, rGrid);
                return;
            }
            default:
                // Any other mode leaves every value unchanged.
                return;
        }
    }

    @Override
    public final Simulation.Sweep getCircuit()
    {
        ArrayList components = new ArrayList();
        // Node 1 is the grounded node, and the sweep source spans nodes 1 and 2. R1 runs from 2 to
        // 3, and R1.2 and C2 also meet at node 3. R2 continues to node 4, where C1 returns to
        // ground. R3 and R4 chain from 1 through 5 to 6, and the voltmeter reads node 6, where the
        // op-amp's terminal 2 sits.
        components.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        components.add(Resistor2.create(r1Eff).setNode(0, 2).setNode(1, 3));
        components.add(Resistor2.create(r12Eff).setNode(0, 1).setNode(1, 3));
        components.add(Resistor2.create(r2Eff).setNode(0, 3).setNode(1, 4));
        components.add(Resistor2.create(r3Eff).setNode(0, 1).setNode(1, 5));
        components.add(Resistor2.create(r4Eff).setNode(0, 5).setNode(1, 6));
        components.add(Capacitor.create(c1Eff).setNode(0, 1).setNode(1, 4));
        components.add(Capacitor.create(c2Eff).setNode(0, 3).setNode(1, 6));
        components.add(new OpAmp(gbw()).setNode(2, 6).setNode(1, 4).setNode(0, 5));
        components.add(new Ground().setNode(0, 1));
        components.add(new Voltmeter().setNode(0, 1).setNode(1, 6));
        return Simulation.Sweep.createGainSweep(components, getNominalValue());
    }

    /** Magnitude values at the given frequencies.
     * @param freqs array of frequency values, in Hertz.
     * @return an array of magnitude values. */
    @Override
    public final double[] getPhases(double[] freqs)
    {
        // Despite the name, this returns magnitudes, with a separate formula for the raltatec
        // and for the feedback case.
        double n = nominalGain();

        // Chain impedance.
        double ra = n < 1.0 ? r1Eff * r12Eff / (r12Eff + r1Eff) : r1Eff;

        double xa = (ra + r2Eff) * c1Eff;
        // num equals a1 from resistanceSum. In the feedback case xb·C2 = −(G − 1)·R1·C2. Below
        // unity gain xb is 0, which leaves C1·(Ra + R2). The dividend built from it in the loops
        // is the denominator polynomial 1 − a2·w² + j·a1·w.
        double xb = (1.0 - (n < 1.0 ? 1.0 : n)) * ra;
        double denId = ra * r2Eff * c1Eff * c2Eff;
        double num = xa + xb * c2Eff;
        double[] curve = new double[freqs.length];
        if (n < 1.0) {
            // This branch divides that polynomial by 1 − w²·R2·R1.2·C2·C1 + j·w·C1·(R2 + R1.2),
            // then takes the absolute value.
            double denN = r2Eff * r12Eff * c2Eff * c1Eff;
            double den1 = c1Eff * (r2Eff + r12Eff);
            double rSum = r1Eff + r12Eff;
            for (int i = 0; i < curve.length; i++) {
                // w = 2π·f converts the frequency in hertz to rad/s.
                double wc = 2.0 * Math.PI * freqs[i];
                double wc2 = wc * wc;
                // The factor rSum scales the raltatec response by the divider sum R1 + R1.2.
                curve[i] = new Complex(1.0 - denId * wc2, num * wc)
                        .divide(1.0 - wc2 * denN, wc * den1).abs() * rSum;
            }
            return curve;
        }

        // In the feedback case the divisor is w²·(−C2·C1·R2) + j·w·xb.
        double denN = -(c2Eff * c1Eff * r2Eff);
        // xb is reused here with a new meaning: the imaginary coefficient C1 − (G − 1)·C2 of the
        // divisor.
        xb = c1Eff - c2Eff * (n - 1.0);
        for (int i = 0; i < curve.length; i++) {
            double wc = 2.0 * Math.PI * freqs[i];
            double wc2 = wc * wc;
            curve[i] = new Complex(1.0 - denId * wc2, num * wc)
                    .divide(wc2 * denN, wc * xb).abs();
        }
        return curve;
    }

    @Override
    public final Component findProperty(String id, boolean localize)
    {
        // Capacitors are reported with kind 4 and resistors with kind 1, each with its nominal and
        // effective value. R3, R4 and R1.2 are returned whatever the gain mode, and an unknown id
        // returns null.
        switch (id) {
            case "C1": return new Component(this, id, 4, c1, c1Eff);
            case "C2": return new Component(this, id, 4, c2, c2Eff);
            case "R1": return new Component(this, id, 1, r1, r1Eff);
            case "R2": return new Component(this, id, 1, r2, r2Eff);
            case "R3": return new Component(this, id, 1, r3, r3Eff);
            case "R4": return new Component(this, id, 1, r4, r4Eff);
            case "U1":
                // U1 has no stored value; gbw() is computed on each call and given as both the
                // nominal and the effective value.
                double gbw = gbw();
                return new Component(this, id, -18, gbw, gbw);
            case "R1.2": return new Component(this, id, 1, r12, r12Eff);
            default: return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean localize)
    {
        // The R1.2 and R3/R4 rows follow the same target-gain test as listChildren, so the rows
        // match the drawn schematic.
        final ArrayList props = new ArrayList();
        props.add(new Component(this, "C1", 4, c1, c1Eff));
        props.add(new Component(this, "C2", 4, c2, c2Eff));
        props.add(new Component(this, "R1", 1, r1, r1Eff));
        if (gain < 1.0) {
            props.add(new Component(this, "R1.2", 1, r12, r12Eff));
        }
        props.add(new Component(this, "R2", 1, r2, r2Eff));
        if (gain >= 1.0) {
            props.add(new Component(this, "R3", 1, r3, r3Eff));
            props.add(new Component(this, "R4", 1, r4, r4Eff));
        }
        // The four summary values are computed once here and shared by the U1 gain-bandwidth
        // detail and the G, F, Q and F3 rows.
        double g = nominalGain();
        double peakQ = computePeakQ();
        double qVal = computeQ();
        double gbw = percentOf(g, peakQ, qVal);
        props.add(new Component(this, "U1", 47,
                TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW),
                                UnitFormatter.formatHertz(gbw)));
        props.add(new Component(this, "G", -49, gainLabel(g)));
        props.add(new Component(this, "F", -49, cutoffFreqLabel(peakQ)));
        props.add(new Component(this, "Q", -49, qLabel(qVal)));
        props.add(new Component(this, "F3", -49, highFreq3dBLabel(peakQ, qVal)));
        return props;
    }

    @Override
    public final float[][] getPoints()
    {
        return new float[][]{new float[]{1f, 1f}, new float[]{1f}, new float[]{1f}};
    }

    @Override
    public final ArrayList listElements(boolean localize)
    {
        final ArrayList list = new ArrayList();
        double g, peakQ, qVal, beta, qq;
        g = nominalGain();
        list.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(g),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
        peakQ = computePeakQ();
        list.add(new StringPair(TheApp.loadString(R.string.FltCutoffFreq),
                UnitFormatter.formatHertz(peakQ)));

        qVal = computeQ();
        // A Q of 0 from computeQ means a1 was not positive. That case shows as unstable in place
        // of an F3 value, and the Q, overshoot and GBW rows are left out.
        if (qVal > 0.0) {
            list.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB),
                    UnitFormatter.formatHertz(q3dBFactor(qVal) * peakQ)));
            list.add(new StringPair(TheApp.loadString(R.string.FltQ), UnitFormatter.formatScientific(qVal)));
            // In a two-pole low-pass the step response overshoots only for Q above 0.5, so the
            // overshoot row needs this test. The beta, beta·gain and peak-frequency rows further
            // need Q above INV_SQRT2.
            if (qVal > 0.5) {
                if (qVal > INV_SQRT2) {
                    beta = dampedFreqScale(qVal);
                    list.add(new StringPair(TheApp.loadString(R.string.FltBeta),
                            TheApp.formatString(R.string.SchVal2,
                                    UnitFormatter.formatScientific(beta),
                                    UnitFormatter.formatDb(UnitFormatter.voltageToDb(beta)))));
                    // qq is the pass-band gain scaled by beta, shown both as a ratio and in
                    // decibels.
                    qq = beta * g;
                    list.add(new StringPair(TheApp.loadString(R.string.FltGainBeta),
                            TheApp.formatString(R.string.SchGain2,
                                    UnitFormatter.formatScientific(qq),
                                    UnitFormatter.formatDb(UnitFormatter.voltageToDb(qq)))));
                    list.add(new StringPair(TheApp.loadString(R.string.FltPeakFreq),
                            UnitFormatter.formatHertz(resonantFreqRatio(qVal) * peakQ)));
                }
                list.add(new StringPair(TheApp.loadString(R.string.FltOvershoot),
                        UnitFormatter.formatPercentPlain(percentOvershoot(qVal))));
            }
            list.add(new StringPair(TheApp.loadString(R.string.FltGBW),
                    UnitFormatter.formatHertz(percentOf(g, peakQ, qVal))));
        }
        else {
            list.add(new StringPair(TheApp.loadString(R.string.FltFreq3dB), TheApp.loadString(R.string.SchUnstable)));
        }
        return list;
    }

    /// Pass-band voltage gain from the effective components.
    @Override
    final double nominalGain()
    {
        // R3 is tested first, so a positive R3 selects the feedback formula even if R1.2 is also
        // positive. Examples: R3 = R4 = 1 kΩ gives 2; no R3 with R1 = R1.2 = 1 kΩ gives 0.5.
        return r3Eff > 0.0 ? r4Eff / r3Eff + 1.0 // op-amp
                : r12Eff > 0.0 ? r12Eff / (r1Eff + r12Eff) // raltatec
                : 1.0; // direct
    }

    /// Corner frequency from the effective components.
    @Override
    final double computePeakQ()
    {
        // Example: a2 = 1e-8 gives sqrt(a2) = 1e-4 and a corner frequency of 1/(2π·1e-4) ≈ 1591.5
        // Hz.
        return 1.0 / (Math.sqrt(rcProduct()) * 2.0 * Math.PI);
    }

    @Override
    public final ArrayList listChildren(boolean localize)
    {
        // A target gain of exactly 1 uses the drawing with R3 and R4.
        return gain < 1.0 ? schematicLayoutLowGain() : schematicLayout();
    }

    /** Chooses nominal and effective values for all components. */
    @Override
    public final void computeAll(double[] rGrid, double[] cGrid, double[] lGrid)
    {
        // The divider and feedback parts are reset first, so values from an earlier gain mode do
        // not carry over. R4 starts at 0, which nominalGain would read as a gain of 1 if R3 were
        // positive.
        r12 = -1.0;
        r12Eff = -1.0;
        r3 = -1.0;
        r3Eff = -1.0;
        r4 = 0.0;
        r4Eff = 0.0;
        if (gain > 1.0) {
            // R3 is fixed at 1 kΩ, and evaluate gives R4 = (G − 1)·1 kΩ. For example, G = 3 gives
            // R4 = 2 kΩ.
            r3 = 1000.0;
            r3Eff = 1000.0;
            r4 = evaluate(1000.0);
            r4Eff = ESeries.roundToNearest(r4, rGrid);
            if (rGrid != null) {
                // With a resistor grid, the first Quad that closestValues returns for 1 kΩ is
                // used: yMin becomes R3, xMin the nominal R4 and xMax the effective R4.
                Quad quad = (Quad) CircuitElement.closestValues(this, 1000.0, rGrid).get(0);
                r3 = quad.yMin;
                r3Eff = r3;
                r4 = quad.xMin;
                r4Eff = quad.xMax;
            }
        }

        // This is the equal-resistor design at R1 = R2 = 1 kΩ, as in simulate mode 2. It stays the
        // result whenever either grid is null, apart from the divider split for gain below 1 at
        // the end.
        double w0 = 2.0 * Math.PI * freq * freqScale;
        double w0Sq = w0 * w0;
        r1 = 1000.0;
        r2 = 1000.0;
        double base = 1.0 / (2.0 * q * w0);
        if (gain > 1.0) { // operational gain
            base *= (Math.sqrt((gain - 1.0) * 8.0 * q * q + 1.0) + 1.0) / 2.0;
        }
        c1 = base / 1000.0;
        // C2 = 1/(w0²·R²·C1) with R = 1 kΩ. Together with C1 this fixes a2 = 1/w0², so the corner
        // lands on the scaled target frequency.
        c2 = 1.0 / (w0Sq * 1000.0 * 1000.0 * c1);
        r1Eff = ESeries.roundToNearest(r1, rGrid);
        r2Eff = r1Eff;
        c1Eff = ESeries.roundToNearest(c1, cGrid);
        c2Eff = ESeries.roundToNearest(c2, cGrid);

        if (rGrid != null && cGrid != null) {
            // Search the resistor grid for the smallest total relative rounding error.
            double r12Ratio = gain / (1.0 - gain) + 1.0;
            double[] nearA = new double[2];
            double[] nearB = new double[2];
            // The walk starts at the grid value that ceilingIterator chooses for 1 kΩ and runs
            // while hasNext holds. Each value is tried as the common R2 and Ra of the
            // equal-resistor design.
            ESeries.ValueIterator resistors = ESeries.ceilingIterator(1000.0, rGrid);
            double bestErrEqual = Double.MAX_VALUE;
            double bestErr = Double.MAX_VALUE;
            double bestC1 = 0.0, bestC1Eff = 0.0, bestC2 = 0.0, bestC2Eff = 0.0;
            double bestR = 0.0, bestR1 = 0.0, bestR1Eff = 0.0, bestR12 = 0.0, bestR12Eff = 0.0;
            do {
                double rBase = resistors.current();
                double r12Ideal, r12Round, r1Ideal, r1Round, divErr;
                if (gain < 1.0) {
                    r12Ideal = r12Ratio * rBase;
                    r12Round = ESeries.roundToNearest(r12Ideal, rGrid);
                    // R1 is derived from the already rounded R1.2, so only the rounding of R1
                    // itself remains as parallel error. divErr adds the relative errors of both
                    // divider legs.
                    r1Ideal = rBase * r12Round / (r12Round - rBase);
                    r1Round = ESeries.roundToNearest(r1Ideal, rGrid);
                    divErr = Math.abs(r1Round / r1Ideal - 1.0) + Math.abs(r12Round / r12Ideal - 1.0);
                }
                else {
                    r12Ideal = 0.0;
                    r1Ideal = 0.0;
                    r12Round = 0.0;
                    r1Round = 0.0;
                    divErr = 0.0;
                }
                // These are the same C1 and C2 formulas as above, evaluated at the candidate
                // resistance.
                double c1Ideal = base / rBase;
                double c2Ideal = 1.0 / (w0Sq * rBase * rBase * c1Ideal);
                int countA = ESeries.roundToNearestPair(c1Ideal, cGrid, nearA);
                int countB = ESeries.roundToNearestPair(c2Ideal, cGrid, nearB);
                // roundToNearestPair gives up to two neighbours in the grid; every combination of C1
                // and C2 neighbours is tried.
                int ia = countA;
                do {
                    ia--;
                    double c1Round = nearA[ia];
                    int ib = countB;
                    do {
                        ib--;
                        double c2Round = nearB[ib];
                        double err = divErr + Math.abs(c1Round / c1Ideal - 1.0) + Math.abs(c2Round / c2Ideal - 1.0);
                        // Because the comparison is strict, the earliest candidate in walk order
                        // wins a tie.
                        if (err < bestErr) {
                            bestR12 = r12Ideal;
                            bestR = rBase;
                            bestR1 = r1Ideal;
                            bestR12Eff = r12Round;
                            bestR1Eff = r1Round;
                            bestErr = err;
                            bestC2 = c2Ideal;
                            bestC1 = c1Ideal;
                            bestC1Eff = c1Round;
                            bestC2Eff = c2Round;
                        }
                    } while (ib > 0);
                } while (ia > 0);
            } while (resistors.hasNext());

            // The best equal-resistor candidate sets R1 = R2 = rBase. Below unity gain, R1 is then
            // replaced by the divider leg, whose parallel combination with R1.2 equals rBase.
            c1 = bestC1;
            c1Eff = bestC1Eff;
            c2 = bestC2;
            c2Eff = bestC2Eff;
            r1Eff = bestR;
            r2Eff = bestR;
            r1 = bestR;
            r2 = bestR;
            if (gain < 1.0) {
                r1 = bestR1;
                r1Eff = bestR1Eff;
                r12 = bestR12;
                r12Eff = bestR12Eff;
            }
            // Gains below 2 stop here. The equal-capacitor search needs G ≥ 2 − 1/(4Q²) for a real
            // root, and this method only tries it from 2 upward.
            if (gain < 2.0) {
                return;
            }

            // With a gain of 2 or more, equal capacitors are possible too.
            double stdCap = CircuitElement.defaultStep(freq * freqScale);
            double r2Coef = 1.0 / (2.0 * q * w0) * (Math.sqrt((gain - 2.0) * 4.0 * q * q + 1.0) + 1.0);
            ESeries.ValueIterator caps = ESeries.ceilingIterator(stdCap, cGrid);
            double eqR2 = 0.0, eqR1 = 0.0, eqR2Eff = 0.0, eqC = 0.0, eqR1Eff = 0.0;
            do {
                double cap = caps.current();
                // The R2 and R1 formulas are the same as in simulate mode 3, applied to each grid
                // capacitor, which is used exactly for both C1 and C2.
                double r2Ideal = r2Coef / cap;
                double r1Ideal = 1.0 / (w0Sq * cap * cap * r2Ideal);
                int countA = ESeries.roundToNearestPair(r1Ideal, rGrid, nearA);
                int countB = ESeries.roundToNearestPair(r2Ideal, rGrid, nearB);
                int ia = countA;
                do {
                    ia--;
                    double r1Round = nearA[ia];
                    int ib = countB;
                    do {
                        ib--;
                        double r2Round = nearB[ib];
                        // Only the two resistor roundings add error here, because the capacitor is
                        // already a grid value.
                        double err = Math.abs(r1Round / r1Ideal - 1.0) + Math.abs(r2Round / r2Ideal - 1.0);
                        if (err < bestErrEqual) {
                            eqR2 = r2Ideal;
                            eqR1 = r1Ideal;
                            eqR1Eff = r1Round;
                            eqR2Eff = r2Round;
                            bestErrEqual = err;
                            eqC = cap;
                        }
                    } while (ib > 0);
                } while (ia > 0);
            } while (caps.hasNext());
            // With <=, a tie goes to the equal-capacitor design. R3 and R4 chosen earlier stay in
            // place either way.
            if (bestErrEqual <= bestErr) {
                r1 = eqR1;
                r1Eff = eqR1Eff;
                r2 = eqR2;
                r2Eff = eqR2Eff;
                c1Eff = eqC;
                c2Eff = eqC;
                c1 = eqC;
                c2 = eqC;
            }
            return;
        }

        // This is reached only when a grid is null. R2 stays at the 1 kΩ design, R1.2 = 1 kΩ/(1 −
        // G), and R1 is computed from the rounded R1.2 so that R1 ∥ R1.2 stays 1 kΩ. Example with
        // G = 0.5: R1.2 = R1 = 2 kΩ.
        if (gain < 1.0) {
            r12 = 1000.0 / (1.0 - gain);
            r12Eff = ESeries.roundToNearest(r12, rGrid);
            r1 = r12Eff * 1000.0 / (r12Eff - 1000.0);
            r1Eff = ESeries.roundToNearest(r1, rGrid);
        }
    }

    @Override
    public final void setValue(String id, double v) throws CalcException
    {
        // A direct edit sets the nominal and effective value together and redesigns nothing else,
        // unlike setSweep. R3 and R1.2 refuse only exactly zero. A negative entry is accepted and,
        // through the > 0 tests in nominalGain, turns that gain path off.
        switch (id) {
            case "R3":
                if (v == 0.0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
                            id, UnitFormatter.formatResistance(v)));
                }
                r3 = v;
                r3Eff = v;
                return;
            case "R1.2":
                if (v == 0.0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
                            id, UnitFormatter.formatResistance(v)));
                }
                r12 = v;
                r12Eff = v;
                return;
            default:
                break;
        }
        // R4 may be 0, which nominalGain reads as a gain of 1, but not negative. Every id handled
        // after this must be strictly positive.
        if (v < 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        if (id.equals("R4")) {
            r4 = v;
            r4Eff = v;
            return;
        }
        if (v <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        switch (id) {
            case "C1":
                c1 = v;
                c1Eff = v;
                return;
            case "C2":
                c2 = v;
                c2Eff = v;
                return;
            case "R1":
                r1 = v;
                r1Eff = v;
                return;
            case "R2":
                r2 = v;
                r2Eff = v;
                return;
            // U1 is only checked, never stored, and the checks apply only for Q ≤ 1. percentOf
            // gives the required GBW from the target values. Entries of at least 75% of it pass,
            // entries below 3% are refused, and entries in between must satisfy the R2 limit.
            // Example with a requirement of 1 MHz: 750 kHz passes and 20 kHz is refused.
            case "U1":
            {
                double q = this.q;
                if (q <= 1.0) {
                    double requiredGbw = percentOf(gain, freq, q);
                    if (v >= 0.75 * requiredGbw) {
                        return;
                    }
                    double lowestGbw = 0.03 * requiredGbw;
                    if (v < lowestGbw) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                UnitFormatter.formatHertz(lowestGbw)));
                    }
                    // maxR2 = G/(2π·GBW·C1). Example with GBW = 100 kHz, C1 = 10 nF and G = 1:
                    // maxR2 ≈ 159 Ω.
                    double maxR2 = (1.0 / (2.0 * Math.PI * v * c1Eff)) * nominalGain();
                    if (r2Eff > maxR2) {
                        throw new CalcException(TheApp.formatString(R.string.FltMsgSKLPGBW3,
                                UnitFormatter.formatHertz(v),
                                UnitFormatter.formatResistance(r2Eff - maxR2),
                                UnitFormatter.formatResistance(maxR2)));
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /** Sets a component value and recomputes the others.
     * @param id is the circuit component label.
     * @param v is the selected component value.
     * @param rGrid is the resistor grid, null means no adjustment.
     * @param cGrid is the capacitor grid, null means no adjustment.
     * @param lGrid is the inductor grid, null means no adjustment. */
    @Override
    public final void setSweep(String id, double v, double[] rGrid, double[] cGrid, double[] lGrid)
            throws CalcException
    {
        // Unlike setValue, fixing one part here redesigns the others for the target G, Q and
        // corner frequency, and rounds each derived part to its grid. Zero and negative values are
        // refused for every id.
        if (v <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        double w0 = 2.0 * Math.PI * freq * freqScale;
        switch (id) {
            case "C1":
            {
                c1 = v;
                c1Eff = v;
                // The first candidate keeps C1 = C2 = v and scales the equal-capacitor design made
                // at stdCap. Both resistors shrink by v/stdCap, which keeps every R·C product. Its
                // error adds the relative mismatch of the rounded parts against a1 = 1/(Q·w0) and
                // a2 = 1/w0², using the current R4/R3 as the feedback ratio.
                if (gain >= 2.0) {
                    double stdCap = CircuitElement.defaultStep(freq * freqScale);
                    double r2Std = 1.0 / (2.0 * q * w0) * (Math.sqrt((gain - 2.0) * 4.0 * q * q + 1.0) + 1.0)
                            / stdCap;
                    double w0Sq = w0 * w0;
                    double scale = v / stdCap;
                    c2 = v;
                    c2Eff = v;
                    r1 = 1.0 / (w0Sq * stdCap * stdCap * r2Std) / scale;
                    r2 = r2Std / scale;
                    r1Eff = ESeries.roundToNearest(r1, rGrid);
                    r2Eff = ESeries.roundToNearest(r2, rGrid);
                    double invW0Sq = 1.0 / w0Sq;
                    double invQW0 = 1.0 / (q * w0);
                    double err = Math.abs(v * (r2Eff + r1Eff - r1Eff * r4Eff / r3Eff) / invQW0 - 1.0)
                            + Math.abs(r1Eff * r2Eff * v * v / invW0Sq - 1.0);

                    // Alternative with equal resistors.
                    double c1At1k = (Math.sqrt((gain - 1.0) * 8.0 * q * q + 1.0) + 1.0) / (q * 4.0 * w0) / 1000.0;
                    double ratio = v / c1At1k;
                    double rEq = 1000.0 / ratio;
                    double c2Ideal = 1.0 / (w0Sq * 1000.0 * 1000.0 * c1At1k) * ratio;
                    double c2Round = ESeries.roundToNearest(c2Ideal, cGrid);
                    double rRound = ESeries.roundToNearest(rEq, rGrid);
                    if (Math.abs(((rRound + rRound) * v - rRound * c2Round * r4Eff / r3Eff) / invQW0 - 1.0)
                            + Math.abs(rRound * rRound * v * c2Round / invW0Sq - 1.0) < err) {
                        c2 = c2Ideal;
                        c2Eff = c2Round;
                        r1 = rEq;
                        r2 = rEq;
                        r1Eff = rRound;
                        r2Eff = rRound;
                    }
                    return;
                }
                // Below gain 2, the equal-resistor design at 1 kΩ is scaled so that C1 becomes v:
                // R shrinks by the ratio and C2 grows by it. Example: if the 1 kΩ design needs C1
                // = 112.5 nF and v = 225 nF, the ratio is 2, so R = 500 Ω and C2 doubles.
                double base = 1.0 / (2.0 * q * w0);
                double c1At1k = (gain > 1.0 ? base * ((Math.sqrt((gain - 1.0) * 8.0 * q * q + 1.0) + 1.0) / 2.0)
                        : base) / 1000.0;
                double c2At1k = 1.0 / (w0 * w0 * 1000.0 * 1000.0 * c1At1k);
                double ratio = v / c1At1k;
                r1 = 1000.0 / ratio;
                r2 = r1;
                c2 = c2At1k * ratio;
                c2Eff = ESeries.roundToNearest(c2, cGrid);
                r1Eff = ESeries.roundToNearest(r1, rGrid);
                r2Eff = r1Eff;
                if (gain < 1.0) {
                    // Split R1 into the input divider.
                    double rIdeal = r1;
                    // R1.2 = R/(1 − G) and R1 = R·R1.2/(R1.2 − R) keep R1 ∥ R1.2 = R and the
                    // divider ratio at G. The rounded R2 set above stays as it was.
                    r12 = rIdeal / (1.0 - gain);
                    r1 = rIdeal * r12 / (r12 - rIdeal);
                    r1Eff = ESeries.roundToNearest(r1, rGrid);
                    r12Eff = ESeries.roundToNearest(r12, rGrid);
                }
                return;
            }
            case "C2":
            {
                c2 = v;
                c2Eff = v;
                // The same two candidates as for C1 are tried, with C1 and C2 swapped in role.
                // Here the ratio compares v with the C2 of the reference design.
                if (gain >= 2.0) {
                    double stdCap = CircuitElement.defaultStep(freq * freqScale);
                    double r2Std = 1.0 / (2.0 * q * w0) * (Math.sqrt((gain - 2.0) * 4.0 * q * q + 1.0) + 1.0)
                            / stdCap;
                    double w0Sq = w0 * w0;
                    double scale = v / stdCap;
                    c1 = v;
                    c1Eff = v;
                    r1 = 1.0 / (w0Sq * stdCap * stdCap * r2Std) / scale;
                    r2 = r2Std / scale;
                    r1Eff = ESeries.roundToNearest(r1, rGrid);
                    r2Eff = ESeries.roundToNearest(r2, rGrid);
                    double invW0Sq = 1.0 / w0Sq;
                    double invQW0 = 1.0 / (q * w0);
                    double err = Math.abs(((r2Eff + r1Eff) * v - r1Eff * v * r4Eff / r3Eff) / invQW0 - 1.0)
                            + Math.abs(r1Eff * r2Eff * v * v / invW0Sq - 1.0);

                    // Alternative with equal resistors.
                    double c1At1k = (Math.sqrt((gain - 1.0) * 8.0 * q * q + 1.0) + 1.0) / (q * 4.0 * w0) / 1000.0;
                    double ratio = v / (1.0 / (w0Sq * 1000.0 * 1000.0 * c1At1k));
                    double rEq = 1000.0 / ratio;
                    double c1Ideal = c1At1k * ratio;
                    double c1Round = ESeries.roundToNearest(c1Ideal, cGrid);
                    double rRound = ESeries.roundToNearest(rEq, rGrid);
                    if (Math.abs(((rRound + rRound) * c1Round - rRound * v * r4Eff / r3Eff) / invQW0 - 1.0)
                            + Math.abs(rRound * rRound * v * c1Round / invW0Sq - 1.0) < err) {
                        c1 = c1Ideal;
                        c1Eff = c1Round;
                        r1 = rEq;
                        r2 = rEq;
                        r1Eff = rRound;
                        r2Eff = rRound;
                    }
                    return;
                }
                double base = 1.0 / (2.0 * q * w0);
                double c1At1k = (gain > 1.0 ? base * ((Math.sqrt((gain - 1.0) * 8.0 * q * q + 1.0) + 1.0) / 2.0)
                        : base) / 1000.0;
                // The ratio compares v with the C2 of the 1 kΩ design. R shrinks and C1 grows by
                // it, which keeps both a1 and a2.
                double ratio = v / (1.0 / (w0 * w0 * 1000.0 * 1000.0 * c1At1k));
                r1 = 1000.0 / ratio;
                r2 = r1;
                c1 = c1At1k * ratio;
                c1Eff = ESeries.roundToNearest(c1, cGrid);
                r1Eff = ESeries.roundToNearest(r1, rGrid);
                r2Eff = r1Eff;
                if (gain < 1.0) {
                    // Split R1 into the input divider.
                    double rIdeal = r1;
                    // The divider split is the same as in the C1 case, taken from the scaled
                    // resistance.
                    r12 = rIdeal / (1.0 - gain);
                    r1 = rIdeal * r12 / (r12 - rIdeal);
                    r1Eff = ESeries.roundToNearest(r1, rGrid);
                    r12Eff = ESeries.roundToNearest(r12, rGrid);
                }
                return;
            }
            case "R1":
            {
                r1 = v;
                r1Eff = v;
                // With R1 = v, the ratio compares v with the R1 of the stdCap design. Both
                // capacitors shrink by the ratio and R2 grows by it, which keeps R1·R2·C² and the
                // a1 terms unchanged.
                if (gain >= 2.0) {
                    double stdCap = CircuitElement.defaultStep(freq * freqScale);
                    double r2Std = 1.0 / (2.0 * q * w0) * (Math.sqrt((gain - 2.0) * 4.0 * q * q + 1.0) + 1.0)
                            / stdCap;
                    double w0Sq = w0 * w0;
                    double ratio = v / (1.0 / (w0Sq * stdCap * stdCap * r2Std));
                    c2 = stdCap / ratio;
                    c1 = c2;
                    r2 = r2Std * ratio;
                    r2Eff = ESeries.roundToNearest(r2, rGrid);
                    double cRound = ESeries.roundToNearest(c1, cGrid);
                    c1Eff = cRound;
                    c2Eff = cRound;
                    double invW0Sq = 1.0 / w0Sq;
                    double invQW0 = 1.0 / (q * w0);
                    double err = Math.abs(((r2Eff + v) * cRound - cRound * v * r4Eff / r3Eff) / invQW0 - 1.0)
                            + Math.abs(r2Eff * v * c1Eff * c1Eff / invW0Sq - 1.0);

                    // Alternative with equal resistors.
                    double c1Ideal = (Math.sqrt((gain - 1.0) * 8.0 * q * q + 1.0) + 1.0) / (q * 4.0 * w0) / v;
                    double c2Ideal = 1.0 / (w0Sq * v * v * c1Ideal);
                    double c1Round = ESeries.roundToNearest(c1Ideal, cGrid);
                    double c2Round = ESeries.roundToNearest(c2Ideal, cGrid);
                    if (Math.abs(((v + v) * c1Round - v * c2Round * r4Eff / r3Eff) / invQW0 - 1.0)
                            + Math.abs(v * v * c1Round * c2Round / invW0Sq - 1.0) < err) {
                        r2 = v;
                        r2Eff = v;
                        c1 = c1Ideal;
                        c1Eff = c1Round;
                        c2 = c2Ideal;
                        c2Eff = c2Round;
                    }
                    return;
                }
                // Below gain 2, R1 keeps v. For gain below 1, R1.2 = G·v/(1 − G) and R2 becomes R1
                // ∥ R1.2, as in simulate mode 2, and the capacitors are designed for that parallel
                // value.
                double rEq = v;
                r2 = v;
                r2Eff = v;
                if (gain < 1.0) {
                    r12 = gain * v / (1.0 - gain);
                    rEq = v * r12 / (v + r12);
                    r2 = rEq;
                    r2Eff = ESeries.roundToNearest(rEq, rGrid);
                    r12Eff = ESeries.roundToNearest(r12, rGrid);
                }
                double base = 1.0 / (2.0 * q * w0);
                if (gain > 1.0) { // operational gain
                    base *= (Math.sqrt((gain - 1.0) * 8.0 * q * q + 1.0) + 1.0) / 2.0;
                }
                c1 = base / rEq;
                c2 = 1.0 / (w0 * w0 * rEq * rEq * c1);
                c1Eff = ESeries.roundToNearest(c1, cGrid);
                c2Eff = ESeries.roundToNearest(c2, cGrid);
                return;
            }
            case "R2":
            {
                r2 = v;
                r2Eff = v;
                if (gain >= 2.0) {
                    double stdCap = CircuitElement.defaultStep(freq * freqScale);
                    double r2Std = 1.0 / (2.0 * q * w0) * (Math.sqrt((gain - 2.0) * 4.0 * q * q + 1.0) + 1.0)
                            / stdCap;
                    double w0Sq = w0 * w0;
                    // The ratio compares v with the R2 of the stdCap design. The capacitors shrink
                    // by it and R1 grows by it, which keeps a1 and a2.
                    double ratio = v / r2Std;
                    double cap = stdCap / ratio;
                    c2 = cap;
                    c1 = cap;
                    r1 = 1.0 / (w0Sq * stdCap * stdCap * r2Std) * ratio;
                    c1Eff = ESeries.roundToNearest(cap, cGrid);
                    c2Eff = c1Eff;
                    r1Eff = ESeries.roundToNearest(r1, rGrid);
                    double invW0Sq = 1.0 / w0Sq;
                    double invQW0 = 1.0 / (q * w0);
                    double err = Math.abs(((r1Eff + v) * c1Eff - r1Eff * c1Eff * r4Eff / r3Eff) / invQW0 - 1.0)
                            + Math.abs(r1Eff * v * c1Eff * c1Eff / invW0Sq - 1.0);

                    // Alternative with equal resistors.
                    double c1Ideal = (Math.sqrt((gain - 1.0) * 8.0 * q * q + 1.0) + 1.0) / (q * 4.0 * w0) / v;
                    double c2Ideal = 1.0 / (w0Sq * v * v * c1Ideal);
                    double c1Round = ESeries.roundToNearest(c1Ideal, cGrid);
                    double c2Round = ESeries.roundToNearest(c2Ideal, cGrid);
                    if (Math.abs(((v + v) * c1Round - v * c2Round * r4Eff / r3Eff) / invQW0 - 1.0)
                            + Math.abs(v * v * c1Round * c2Round / invW0Sq - 1.0) < err) {
                        r1 = v;
                        r1Eff = v;
                        c1 = c1Ideal;
                        c1Eff = c1Round;
                        c2 = c2Ideal;
                        c2Eff = c2Round;
                    }
                    return;
                }
                // R1 is also set to v. Below unity gain, R1.2 = v/(1 − G), and R1 is recomputed
                // from the rounded R1.2 so that R1 ∥ R1.2 = v = R2.
                r1 = v;
                r1Eff = v;
                if (gain < 1.0) {
                    r12 = v / (1.0 - gain);
                    r12Eff = ESeries.roundToNearest(r12, rGrid);
                    r1 = v * r12Eff / (r12Eff - v);
                    r1Eff = ESeries.roundToNearest(r1, rGrid);
                }
                double base = 1.0 / (2.0 * q * w0);
                if (gain > 1.0) { // operational gain
                    base *= (Math.sqrt((gain - 1.0) * 8.0 * q * q + 1.0) + 1.0) / 2.0;
                }
                c1 = base / v;
                c2 = 1.0 / (w0 * w0 * v * v * c1);
                c1Eff = ESeries.roundToNearest(c1, cGrid);
                c2Eff = ESeries.roundToNearest(c2, cGrid);
                return;
            }
            case "R3":
                // This acts only in feedback mode, where R4 = (G − 1)·R3. Example: G = 3 and R3 =
                // 1 kΩ give R4 = 2 kΩ. In other modes the value is ignored.
                if (gain > 1.0) {
                    r3 = v;
                    r3Eff = v;
                    r4 = v * (gain - 1.0);
                    r4Eff = ESeries.roundToNearest(r4, rGrid);
                }
                return;
            case "R4":
                if (gain > 1.0) {
                    r4 = v;
                    r4Eff = v;
                    // This is the inverse of the R3 case: R3 = R4/(G − 1).
                    r3 = v / (gain - 1.0);
                    r3Eff = ESeries.roundToNearest(r3, rGrid);
                }
                return;
            case "U1":
            {
                // This is the same check as in setValue, except that the R2 limit and the excess
                // are rounded to the resistor grid before the comparison and the message.
                if (q <= 1.0) {
                    double requiredGbw = percentOf(gain, freq, q);
                    if (v >= 0.75 * requiredGbw) {
                        return;
                    }
                    double lowestGbw = requiredGbw * 0.03;
                    if (v < lowestGbw) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                UnitFormatter.formatHertz(lowestGbw)));
                    }
                    double limit = 1.0 / (v * 2.0 * Math.PI * c1Eff);
                    double maxR2 = ESeries.roundToNearest(nominalGain() * limit, rGrid);
                    if (r2Eff > maxR2) {
                        double excess = ESeries.roundToNearest(r2Eff - maxR2, rGrid);
                        throw new CalcException(TheApp.formatString(R.string.FltMsgSKLPGBW3,
                                UnitFormatter.formatHertz(v),
                                UnitFormatter.formatResistance(excess),
                                UnitFormatter.formatResistance(maxR2)));
                    }
                }
                return;
            }
            case "R1.2":
            {
                // R1.2 is refused without a message unless the target gain is below 1.
                if (gain >= 1.0) {
                    throw new CalcException();
                }
                r12 = v;
                r12Eff = v;
                // R1 = v/G − v sets R1.2/(R1 + R1.2) to G. Example: G = 0.5 and v = 2 kΩ give R1 =
                // 2 kΩ. R2 then becomes the parallel value of the divider legs, and the capacitors
                // follow the unity-gain design for it.
                r1 = v / gain - v;
                r1Eff = ESeries.roundToNearest(r1, rGrid);
                double rEq = r12Eff * r1Eff / (r12Eff + r1Eff);
                r2 = rEq;
                c1 = 1.0 / (2.0 * q * w0) / rEq;
                c2 = 1.0 / (w0 * w0 * rEq * rEq * c1);
                r2Eff = ESeries.roundToNearest(rEq, rGrid);
                c1Eff = ESeries.roundToNearest(c1, cGrid);
                c2Eff = ESeries.roundToNearest(c2, cGrid);
                return;
            }
            default:
                return;
        }
    }

    /// Rounds the nominal component values to the grids.
    @Override
    public final void sweepAll(double[] rGrid, double[] cGrid, double[] lGrid)
    {
        // Nothing is redesigned here. Each effective value is the nominal one rounded to the given
        // grid, so the response can move away from the targets.
        c1Eff = ESeries.roundToNearest(c1, cGrid);
        c2Eff = ESeries.roundToNearest(c2, cGrid);
        r1Eff = ESeries.roundToNearest(r1, rGrid);
        r12Eff = ESeries.roundToNearest(r12, rGrid);
        r2Eff = ESeries.roundToNearest(r2, rGrid);
        r3Eff = ESeries.roundToNearest(r3, rGrid);
        r4Eff = ESeries.roundToNearest(r4, rGrid);
    }

    @Override
    public final double evaluate(double v)
    {
        double g = gain;
        // Maps one gain resistor to its partner. Below unity, v as R1 gives R1.2 = G·v/(1 − G);
        // otherwise, v as R3 gives R4 = (G − 1)·v. Example: G = 3 and 1 kΩ give 2 kΩ, and G = 1
        // gives 0.
        return g < 1.0 ? (g * v) / (1.0 - g) : (g - 1.0) * v;
    }

    /// Reads the input properties.
    @Override
    public final void loadProperties(ParamMap set) throws CalcException
    {
        // Every design method reads these fields, so this call must come first.
        gain = set.getDouble("Gain");
        freq = set.getDouble("Freq");
        q = set.getDouble("Q");
        // freqScale is derived from Q and multiplies freq wherever w0 is formed.
        freqScale = EllipticCoefficients.squareRootRatio(q);
    }

    /** Relative deviation of the gain set by two resistors from the target gain.
     * @param value is the second gain resistor.
     * @param cutoff is the first gain resistor.
     * @return the relative gain deviation */
    @Override
    public final double combine(double value, double cutoff)
    {
        double g = gain;
        // Example with G = 2, cutoff R3 = 1 kΩ and value R4 = 1.1 kΩ: 1.1 + 1 − 2 = 0.1, so the
        // result is 0.05. Below unity, G = 0.5 with both resistors equal gives 0.
        double x = (g < 1.0 ? value / (cutoff + value) // raltatec
                : value / cutoff + 1.0) - g; // linear
        return x / g;
    }

    /** Tuning choices for the gain, the Q factor and the 3 dB point. */
    @Override
    public final Choice[] getOutputs()
    {
        // Choice ids match the simulate and runSweep modes. The Q/F3 choice (id 2, seeded by R1)
        // is always present. The gain choice (id 1) exists only away from unity gain. The
        // equal-capacitor choice (id 3, seeded by C1) appears only from G ≥ 2. When present, the
        // gain choice comes first.
        OhmUnit[] units = OhmUnit.values();
        Choice c2 = new Choice(2,
                TheApp.loadString(R.string.TuneLblQF),
                TheApp.formatString(R.string.TuneTgtQF3db2,
                        UnitFormatter.formatScientific(q),
                        UnitFormatter.formatHertz(freq)),
                "R1", UnitFormatter.formatResistance(r1Eff),
                units, new String[]{"R1", TheApp.loadString(R.string.TuneHdrQ),
                        TheApp.loadString(R.string.TuneHdrF3db)});
        Choice cnd = null;

        // Low gain choice.
        if (gain < 1.0) {
            // Below unity the gain choice is seeded by R1 and lists R1, R1.2 and the deviation.
            cnd = new Choice(1,
                    TheApp.loadString(R.string.TuneLblGain),
                    TheApp.formatString(R.string.TuneTgtGain2,
                            UnitFormatter.formatScientific(gain),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                    "R1", UnitFormatter.formatResistance(r1Eff),
                    units, new String[]{"R1", "R1.2",
                            TheApp.loadString(R.string.TuneHdrDev)});
        }

        // High gain choices.
        if (gain > 1.0) {
            // Above unity the gain choice is seeded by R3 and lists R3, R4 and the deviation.
            cnd = new Choice(1,
                    TheApp.loadString(R.string.TuneLblGain),
                    TheApp.formatString(R.string.TuneTgtGain2,
                            UnitFormatter.formatScientific(gain),
                            UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                    "R3", UnitFormatter.formatResistance(r3Eff),
                    units, new String[]{"R3", "R4",
                            TheApp.loadString(R.string.TuneHdrDev)});
            if (gain >= 2.0) {
                Choice c3 = new Choice(3,
                        TheApp.loadString(R.string.TuneLblQF),
                        TheApp.formatString(R.string.TuneTgtQF3db2,
                                UnitFormatter.formatScientific(q),
                                UnitFormatter.formatHertz(freq)),
                        "C1", UnitFormatter.formatFarad(c1Eff),
                        FaradUnit.values(), new String[]{"C1", TheApp.loadString(R.string.TuneHdrQ),
                                TheApp.loadString(R.string.TuneHdrF3db)});
                return new Choice[]{cnd, c2, c3};
            }
        }
        return cnd != null ? new Choice[]{cnd, c2} : new Choice[]{c2};
    }

    /** Vary one quantity and report the results.
     * @param mode is the tuning choice.
     * @param start component value, ohms or farads.
     * @param eSeries is the resistor grid.
     * @param grid2 is the capacitor grid.
     * @param grid3 is the inductor grid.
     * @param rep receives the result rows.
     */
    @Override
    public final void runSweep(int mode, double start, double[] eSeries, double[] grid2, double[] grid3,
            Solver.Listener rep)
    {
        switch (mode) {
            case 1:
                // Mode 1 hands the gain-resistor table to CircuitElement.reportEvaluated, which
                // covers start to ten times start over the resistor grid.
                CircuitElement.reportEvaluated(rep, this, start, start * 10.0, UnitFormatter::formatResistance, eSeries);
                return;
            case 2:
            {
                // Mode 2 walks the resistor grid from start. For each value it repeats the mode-2
                // design, rounds both capacitors, and reports the resistor, the resulting Q and
                // the resulting F3, until the grid ends or the listener stops running.
                double w0 = 2.0 * Math.PI * freq * freqScale;
                double w0Sq = w0 * w0;
                double factor = 1.0 / (2.0 * q * w0);
                if (gain > 1.0) {
                    factor *= (Math.sqrt((gain - 1.0) * 8.0 * q * q + 1.0) + 1.0) / 2.0; // operational gain
                }
                // seq is the current feedback ratio R4/R3, used in the Q of the gain-above-1 case.
                double seq = r4Eff / r3Eff;
                ESeries.ValueIterator seriesPass = ESeries.ceilingIterator(start, eSeries);
                do {
                    double rr = seriesPass.current();
                    double x, y;
                    // Below unity, x is the rounded R1 ∥ R1.2 used as R2, and y is the rounded
                    // R1.2. Otherwise y = −1 marks that there is no divider and x = rr.
                    if (gain < 1.0) {
                        double r12Ideal = gain * rr / (1.0 - gain); // R1.2
                        x = ESeries.roundToNearest(rr * r12Ideal / (rr + r12Ideal), eSeries);
                        y = ESeries.roundToNearest(r12Ideal, eSeries);
                    }
                    else {
                        y = -1.0;
                        x = rr;
                    }
                    double c = factor / x; // C1
                    double cc = 1.0 / (w0Sq * x * x * c);
                    double c1Round = ESeries.roundToNearest(c, grid2);
                    double c2Round = ESeries.roundToNearest(cc, grid2);
                    // The corner frequency uses a2 = Ra·R2·C1·C2, with Ra = rr ∥ y only when y is
                    // positive.
                    double fc = 1.0 / (Math.sqrt((y > 0.0 ? rr * y / (rr + y) : rr) * x * c1Round * c2Round)
                            * 2.0 * Math.PI);
                    double qv;
                    if (gain > 1.0) {
                        // a1 = (R1 + R2)·C1 − R1·C2·R4/R3, and a non-positive a1 gives Q = 0, as
                        // in computeQ.
                        double div = (rr + x) * c1Round - rr * c2Round * seq;
                        qv = div <= 0.0 ? 0.0 : Math.sqrt(x * rr * c1Round * c2Round) / div;
                    }
                    else {
                        double rp = gain < 1.0 ? rr * y / (y + rr) : rr;
                        qv = Math.sqrt(rp * x * c1Round * c2Round) / ((rp + x) * c1Round);
                    }
                    rep.onMessage(new String[]{UnitFormatter.formatResistance(rr),
                            UnitFormatter.formatScientific(qv),
                            UnitFormatter.formatHertz(fc * q3dBFactor(qv))});
                } while (seriesPass.hasNext() && rep.isRunning());
                return;
            }
            case 3:
            {
                double w0 = 2.0 * Math.PI * freq * freqScale;
                double w0Sq = w0 * w0;
                // factor equals the mode-3 R2 coefficient, since 1/((w0 + w0)·q) = 1/(2·Q·w0). The
                // walk here goes over the capacitor grid, with C1 = C2 = cc.
                double factor = 1.0 / ((w0 + w0) * q) * (Math.sqrt((gain - 2.0) * 4.0 * q * q + 1.0) + 1.0);
                double seq = r4Eff / r3Eff;
                ESeries.ValueIterator seriesPass2 = ESeries.ceilingIterator(start, grid2);
                do {
                    double cc = seriesPass2.current();
                    double r2Ideal = factor / cc;
                    double r1Round = ESeries.roundToNearest(1.0 / (w0Sq * cc * cc * r2Ideal), eSeries); // R1
                    double r2Round = ESeries.roundToNearest(r2Ideal, eSeries); // R2
                    // root = sqrt(a2). It gives both the corner frequency and Q = root/a1, where
                    // a1 = C·(R2 + R1) − R1·C·R4/R3.
                    double root = Math.sqrt(r1Round * r2Round * cc * cc);
                    double fc = 1.0 / (root * 2.0 * Math.PI);
                    double div = (r2Round + r1Round) * cc - r1Round * cc * seq;
                    double qv = div <= 0.0 ? 0.0 : root / div;
                    rep.onMessage(new String[]{UnitFormatter.formatFarad(cc),
                            UnitFormatter.formatScientific(qv),
                            UnitFormatter.formatHertz(fc * q3dBFactor(qv))});
                } while (seriesPass2.hasNext() && rep.isRunning());
                return;
            }
            default:
                return;
        }
    }

    /** Complex frequency response.
     * @param mode is the outputs choice index.
     * @param freqs are the frequency values, in Hertz.
     * @return complex response at the frequencies. */
    @Override
    public final Complex[] getComplexResponses(int mode, double[] freqs)
    {
        // Passes G, a2 and a1 of the effective design to the inherited lowPassNyquist. The mode
        // argument is not read.
        double g = nominalGain();
        double sum = resistanceSum();
        double denom = rcProduct();
        return lowPassNyquist(freqs, g, denom, sum);
    }

    /** Time response curves.
     * @param mode is the outputs choice index.
     * @param freq3dB first range value.
     * @param time second range value.
     * @param points in the plot.
     * @return an array of Curves. */
    @Override
    public final MutableValue[] getSamples(int mode, double freq3dB, double time, int points)
    {
        // Passes the same G, a2 and a1 to the inherited dampedRisePoints, with the given
        // frequency, time and point count.
        double g = nominalGain();
        double sum = resistanceSum();
        double denom = rcProduct();
        return dampedRisePoints(freq3dB, time, points, g, denom, sum);
    }

    /** Response values at the given frequencies.
     * @param mode is the outputs choice index.
     * @param freqs are the frequency values, in Hertz.
     * @return response values at the frequencies. */
    @Override
    public final double[] getMagnitudes(int mode, double[] freqs)
    {
        // Only a1 and a2 go to resonantMagnitude here. The pass-band gain is not passed.
        double sum = resistanceSum();
        double denom = rcProduct();
        return resonantMagnitude(freqs, denom, sum);
    }
}
