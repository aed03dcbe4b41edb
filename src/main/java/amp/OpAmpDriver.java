/*
 * Designs a driver made of two op-amps and a resistor network, whose two outputs must come out
 * close to equal in size and opposite in sign. loadProperties stores the target gain, load Rout,
 * series Ro, feedback Rfb and frequency. computeAll then walks series values around targets
 * derived from them and evaluates closed-form output levels with and without the load. It keeps
 * the lowest-scoring candidates in a fixed-size sorted pool. The chosen entry, best, feeds the
 * listings, the simulation netlist and the tuning screens, and cancel may be called from another
 * thread to end the search early.
 */
package amp;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Switch;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the loaded parameters, the pool of found solutions and best, the currently selected entry.
 * Every method that reads best expects computeAll to have run, since best starts as null.
 */
final class OpAmpDriver extends CircuitElement implements Solver, Simulation {

    /**
     * One candidate design: resistor values, the four output levels computed for it and its score.
     * Sets order by score, lowest first. A set whose score is Double.MAX_VALUE is the placeholder
     * that computeAll uses for "no result".
     */
    private static final class ResistorSet implements Serializable, Comparable {

        /**
         * R1, R2, R9 and R10 are not final because the setR*Value methods rescale them after the
         * search; every other value stays as found.
         */
        private double r1;
        private double r2;
        private final double r3;
        private final double r4;
        private final double r5;
        private final double r6;
        private final double r7;
        private final double r8;
        private double r9;
        private double r10;

        /**
         * One value serves both outputs: getCircuit places a resistor of this size behind each
         * op-amp.
         */
        private final double ro;

        // ratio
        private final double ratio1, ratio2;

        // output levels with load (outHigh, outLow) and without load (outHighN, outLowN)
        private final double outHigh, outLow;
        private final double outHighN, outLowN;

        /**
         * Lower is better. Double.MAX_VALUE marks the placeholder, and the cancel path in
         * computeAll stores 0.0.
         */
        private final double score;

        /**
         * ratio1 and ratio2 are fixed here from the values found by the search, so later rescaling
         * keeps the divider ratios of the original solution. For example, R1 = 10k and R2 = 20k
         * give ratio1 = 0.5, and R9 = 12k with R10 = 6k gives ratio2 = 2.
         */
        private ResistorSet(double r1, double r2, double r3, double r4, double r5, double r6, double r7, double r8, double r9, double r10, double ro, double uoh, double uol, double uohn, double uoln, double score) {
            this.r1 = r1;
            this.r2 = r2;
            this.r3 = r3;
            this.r4 = r4;
            this.r5 = r5;
            this.r6 = r6;
            this.r7 = r7;
            this.r8 = r8;
            this.r9 = r9;
            this.r10 = r10;
            this.ro = ro;

            ratio1 = r1 / r2;
            ratio2 = r9 / r10;

            outHigh = uoh;
            outLow = uol;
            outHighN = uohn;
            outLowN = uoln;

            this.score = score;
        }

        /**
         * Sets R1 and derives R2 from the stored ratio, snapped with ESeries.roundToNearest. With
         * ratio1 = 0.5, setting R1 to 12k asks for R2 near 24k. The r1 > 0 guard leaves the
         * placeholder, whose values are all -1, untouched.
         */
        private void setR1Value(double value, double[] eSet) {
            if (r1 > 0) {
                r1 = value;
                r2 = ESeries.roundToNearest(value / ratio1, eSet);
            }
        }

        /**
         * Mirror of setR1Value: R2 is set and R1 follows as value × ratio1. For example, ratio1 =
         * 0.5 and R2 = 22k ask for R1 near 11k.
         */
        private void setR2Value(double value, double[] eSet) {
            if (r2 > 0) {
                r2 = value;
                r1 = ESeries.roundToNearest(value * ratio1, eSet);
            }
        }

        /**
         * Sets R9 and derives R10 as value / ratio2. With ratio2 = 2, setting R9 to 15k asks for
         * R10 near 7.5k.
         */
        private void setR9Value(double value, double[] eSet) {
            if (r9 > 0) {
                r9 = value;
                r10 = ESeries.roundToNearest(value / ratio2, eSet);
            }
        }

        /**
         * Sets R10 and derives R9 as value × ratio2, snapped to the series the same way as the
         * other setters.
         */
        private void setR10Value(double value, double[] eSet) {
            if (r1 > 0) {
                r10 = value;
                r9 = ESeries.roundToNearest(value * ratio2, eSet);
            }
        }

        /**
         * Raw Comparable: the argument is cast, so comparing with anything other than a
         * ResistorSet throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return compareScore((ResistorSet) o);
        }

        /**
         * Double.compare gives ascending score order, and it ranks NaN above every number.
         */
        public final int compareScore(final ResistorSet other) {
            return Double.compare(score, other.score);
        }

        /**
         * The distance between the two outputs, which this class reports as the achieved gain. For
         * example, outHigh 0.251 and outLow -0.249 give 0.5.
         */
        private double swing() {
            return outHigh - outLow;
        }

        /**
         * Input resistance of the R9/R10 pair as a parallel combination; the placeholder returns
         * -1 instead.
         */
        private double parallelR9R10() {
            if (isValid()) {
                double r9 = this.r9;
                double r10 = this.r10;
                return r9 * r10 / (r9 + r10);
            }
            return -1;
        }

        /**
         * Three-way parallel combination by summing conductances. For example, three 30k resistors
         * give 10k; the placeholder returns -1.
         */
        private double parallelR6R7R8() {
            if (isValid()) {
                return 1 / (1 / r6 + 1 / r7 + 1 / r8);
            }
            return -1;
        }

        /**
         * Shows the achieved gain with its deviation from goal in percent, computed as (gain -
         * goal) × 100 / goal. For example, goal 0.5 and swing 0.51 give +2%.
         */
        private String describeGain(double goal) {
            final double gain = swing();
            return TheApp.formatString(R.string.DrvSchGain3,
                    UnitFormatter.formatScientific(gain),
                    UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)),
                    UnitFormatter.formatSignedPercent((gain - goal) * 100 / goal)
            );
        }

        /**
         * Output levels with no load attached, labelled with an infinity sign followed by the ohm
         * unit text in place of a load value.
         */
        private String describeOpenLoop() {
            return TheApp.formatString(R.string.DrvSchUout3,
                    "\u221E " + TheApp.loadString(R.string.LblOhm),
                    UnitFormatter.formatScientific(outHighN),
                    UnitFormatter.formatScientific(outLowN)
            );
        }

        /**
         * Output levels with the given load resistance attached.
         */
        private String describeOutput(double rout) {
            return TheApp.formatString(R.string.DrvSchUout3,
                    UnitFormatter.formatResistance(rout),
                    UnitFormatter.formatScientific(outHigh),
                    UnitFormatter.formatScientific(outLow)
            );
        }

        /**
         * Treats the load and an internal source resistance as a divider: a loaded swing equals
         * swingN × rout / (rout + Rint), which is solved here for Rint. For example, swingN 1.0,
         * swing 0.5 and rout 50 give 50 × (2 - 1) = 50 Ω. A swing of zero or below, as in the
         * placeholder, reports infinity instead of dividing.
         */
        private double outputResistance(double rout) {
            final double swingN = outHighN - outLowN;
            final double swing = outHigh - outLow;
            return swing <= 0 ? Double.POSITIVE_INFINITY : rout * (swingN / swing - 1);
        }

        /**
         * Input resistance of the R1/R2 pair; the placeholder returns -1.
         */
        private double parallelR1R2() {
            if (isValid()) {
                double r1 = this.r1;
                double r2 = this.r2;
                return r1 * r2 / (r1 + r2);
            }
            return -1;
        }

        /**
         * Parallel combination of R3, R4 and R5 by conductances; the placeholder returns -1.
         */
        private double parallelR3R4R5() {
            if (isValid()) {
                return 1 / (1 / r3 + 1 / r4 + 1 / r5);
            }
            return -1;
        }

        /**
         * Only the placeholder created in computeAll carries Double.MAX_VALUE, so this separates
         * "no solution" from real entries.
         */
        private boolean isValid() {
            return score < Double.MAX_VALUE;
        }

        /**
         * Builds the multi-line text shown for each pool entry by runSweep. The resistors go in
         * two columns, followed by the gain, the loaded and unloaded levels and the output
         * resistance. A null Locale makes String.format apply no localization; the numbers arrive
         * already formatted as strings.
         */
        private String format(double rout) {
            final double gain = swing();
            String uGainW = TheApp.formatString(R.string.DrvSchGain2,
                    UnitFormatter.formatScientific(gain),
                    UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))
            );
            String uOutW = describeOutput(rout);
            String uOutNW = describeOpenLoop();
            String fmt2 = "R1 = %s,  R8 = %s,\nR2 = %s,  R10 = %s,\nR3 = %s,  R9 = %s,\nR4 = %s,  R7 = %s,\nR5 = %s,  R6 = %s,  Ro = %s\n%s\n%s\n%s\nRout: %s";
            return String.format((Locale) null, fmt2,
                    UnitFormatter.formatResistance(r1), UnitFormatter.formatResistance(r8),
                    UnitFormatter.formatResistance(r2), UnitFormatter.formatResistance(r10),
                    UnitFormatter.formatResistance(r3), UnitFormatter.formatResistance(r9),
                    UnitFormatter.formatResistance(r4), UnitFormatter.formatResistance(r7),
                    UnitFormatter.formatResistance(r5), UnitFormatter.formatResistance(r6),
                    UnitFormatter.formatResistance(ro),
                    uGainW, uOutW, uOutNW,
                    UnitFormatter.formatResistance(outputResistance(rout))
            );
        }
    }

    /**
     * Fixed-capacity array kept sorted by ascending score. Once it is full, a new item pushes the
     * highest-scoring entry out, and an item that ranks after all entries of a full pool is
     * dropped.
     */
    private static final class SolutionPool implements Serializable {
        private final ResistorSet[] items;
        private int count;

        private SolutionPool(int size) {
            items = new ResistorSet[size];
            count = 0;
        }

        /**
         * Binary search over the first count entries for the insertion slot. When an equal score
         * is found, the new item goes right after that entry. For example, with scores [0.1, 0.3,
         * 0.5] and a new score of 0.4, the search ends with low = 2. Returns false only when the
         * slot lies past a full array.
         */
        private boolean insertSorted(final ResistorSet item) {
            int low = 0;
            int high = count - 1;
            int middle;
            double diff;
            while (low <= high) {
                middle = (low + high) >>> 1;
                diff = items[middle].score - item.score;
                if (diff < 0) {
                    low = middle + 1;
                } else if (diff > 0) {
                    high = middle - 1;
                } else {
                    return insertAt(middle + 1, item);
                }
            }
            return insertAt(low, item);
        }

        /**
         * Nulls every slot as well as resetting count, so discarded sets are not kept reachable by
         * the array.
         */
        private void clear() {
            count = 0;
            for (int i = 0, n = items.length; i < n; i++) {
                items[i] = null;
            }
        }

        /**
         * No check against count: callers must pass an index below size().
         */
        private ResistorSet get(int index) {
            return items[index];
        }

        /**
         * The slot passed in never exceeds count, because insertSorted ends its search with low ≤
         * count. In the shift, a full pool moves one element fewer, so the last entry falls off.
         * For example, with capacity 25, count 25 and at = 3, entries 3 to 23 move to 4 to 24 and
         * the old entry 24 is lost.
         */
        private boolean insertAt(int at, final ResistorSet item) {
            // boundaries
            if (at >= items.length) {
                return false;
            }
            // insert at free place
            if (at >= count) {
                // Here at equals count, so the item is appended after the last used slot.
                items[at] = item;
                count += 1;
                return true;
            }

            // shift tail to the right
            System.arraycopy(
                    items, at,
                    items, at + 1,
                    (count >= items.length ? count - 1 : count) - at
            );

            // place new item
            items[at] = item;

            // correct container size
            if (count < items.length) {
                // Count grows only while there is room; a full pool keeps its size because the
                // shift above already discarded its last entry.
                count += 1;
            }
            return true;
        }

        private int size() {
            return count;
        }
    }


    // parameters
    private double gain = 0;
    /**
     * Load resistance the outputs must drive; computeAll uses it both in the output formulas and
     * to bound Ro.
     */
    private double rout = 50;
    /**
     * Zero means Ro is not fixed, and computeAll then searches a range derived from rout.
     */
    private double ro = 0;
    /**
     * Centre of the range searched for R2 and R10 (80% to 120%).
     */
    private double rfb = 0;
    /**
     * Frequency used for the simulation sweep and, with the gain, for the minimum GBW.
     */
    private double freq = 100e3;

    // sweeper thread control
    private transient volatile boolean cancelled = false;

    // solutions
    private ResistorSet best = null;
    /**
     * At most 25 solutions are kept, and they are numbered 1 to 25 in runSweep and simulate.
     */
    private final SolutionPool solutions = new SolutionPool(25);

    /**
     * Minimum gain-bandwidth shown for U1 and U2 and given to the simulated op-amps, formed from
     * gain, freq and a factor of 400 through CircuitElement.multiplyAll.
     */
    private double gbw() {
        return CircuitElement.multiplyAll(gain, freq, 400.0);
    }

    /**
     * Builds a new list of drawing items on each call: two op-amps, the resistors, wires, junction
     * markers and text labels. The resistor names match those used by findProperty and
     * listProperties.
     */
    static ArrayList buildLayout() {
        ArrayList arrayList = new ArrayList();
        // U1 sits in the upper half and U2, mirrored, in the lower half; the resistors follow the
        // same split.
        arrayList.add(new CompositeShape(200, 175, Shape.opAmp, "U1", 80, -30, 70, -90));
        arrayList.add(new CompositeShape(200, -75, Shape.opAmpMirrored, "U2", 80, -30, 70, -90));

        arrayList.add(new CompositeShape(75, +150, Shape.resistorHorizontal, "R1", 0, 40, 0, 20));
        arrayList.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R9", 0, -35, 0, -55));
        arrayList.add(new CompositeShape(275, +200, Shape.resistorHorizontal, "R2", -10, 20, 20, 20));
        arrayList.add(new CompositeShape(275, -200, Shape.resistorHorizontal, "R10", -10, -35, 40, -35));
        arrayList.add(new CompositeShape(100, +75, Shape.resistorVertical, "R3", -30, 35, 10, 35));
        arrayList.add(new CompositeShape(75, -100, Shape.resistorHorizontal, "R8", 0, 40, 0, 20));
        arrayList.add(new CompositeShape(175, +50, Shape.resistorHorizontal, "R4", 60, 5, 90, 5));
        arrayList.add(new CompositeShape(175, -50, Shape.resistorHorizontal, "R7", 60, -25, 90, -25));
        arrayList.add(new CompositeShape(325, +25, Shape.resistorHorizontal, "R5", 20, 30, 50, 30));
        arrayList.add(new CompositeShape(325, -25, Shape.resistorHorizontal, "R6", 20, -50, 50, -50));
        // Both output resistors carry the label Ro because a single value is used for both.
        arrayList.add(new CompositeShape(375, +150, Shape.resistorHorizontal, "Ro", 0, 20, 0, -35));
        arrayList.add(new CompositeShape(375, -150, Shape.resistorHorizontal, "Ro", 0, 20, 0, -35));

        // Ground symbols for the R3 branch and for R9.
        arrayList.add(new CompositeShape(100, 0, Shape.ground));
        arrayList.add(new CompositeShape(50, -150, Shape.groundHorizontal));

        // Wires given as matching x and y coordinate arrays.
        arrayList.add(new Line(new float[]{0, 50, 50}, new float[]{150, 150, -100}));
        arrayList.add(new Line(new float[]{100, 150, 150, 300}, new float[]{100, 100, 25, 25}));
        arrayList.add(new Line(new float[]{150, 150, 300}, new float[]{-100, -25, -25}));
        arrayList.add(new Line(new float[]{150, 150, 250}, new float[]{150, 200, 200}));
        arrayList.add(new Line(new float[]{150, 150, 250}, new float[]{-150, -200, -200}));
        arrayList.add(new Line(new float[]{350, 350}, new float[]{125, 200}));
        arrayList.add(new Line(new float[]{350, 350}, new float[]{-125, -200}));
        arrayList.add(new Line(new float[]{400, 425, 425}, new float[]{-25, -25, 50}));
        arrayList.add(new Line(new float[]{400, 450, 450}, new float[]{25, 25, -50}));
        arrayList.add(new Line(new float[]{250, 450, 450, 500}, new float[]{50, 50, 150, 150}));
        arrayList.add(new Line(new float[]{250, 450, 450, 500}, new float[]{-50, -50, -150, -150}));

        // Junction markers at the points where wires meet.
        arrayList.add(new Junction(50, 150));
        arrayList.add(new Junction(150, 150));
        arrayList.add(new Junction(150, -150));
        arrayList.add(new Junction(150, 100));
        arrayList.add(new Junction(150, -100));
        arrayList.add(new Junction(150, 50));
        arrayList.add(new Junction(150, -50));
        arrayList.add(new Junction(350, 150));
        arrayList.add(new Junction(350, -150));
        arrayList.add(new Junction(450, +150));
        arrayList.add(new Junction(450, -150));
        arrayList.add(new Junction(425, 50));
        arrayList.add(new Junction(450, -50));

        // Placeholders for text whose names match the G, UoR, UoN and Rout components added in
        // listProperties.
        arrayList.add(new TextLabel("G", 75, -275));
        arrayList.add(new TextLabel("UoR", 75, -300));
        arrayList.add(new TextLabel("UoN", 75, -325));
        arrayList.add(new TextLabel("Rout", 75, -350));

        // Input resistance labels for the top (Rti, Rtni) and bottom (Rbi, Rbni) stages, filled in
        // by listProperties.
        arrayList.add(new TextLabel("Rti", 125, 210));
        arrayList.add(new TextLabel("Rtni", 125, -20));

        arrayList.add(new TextLabel("Rbi", 125, -225));
        arrayList.add(new TextLabel("Rbni", 125, 5));

        return arrayList;
    }

    /**
     * Builds a netlist for the current best entry. Each node number is a shared net: node 1 is
     * ground, node 2 the input, and nodes 9 and 10 the two outputs behind Ro.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        if (best.isValid()) {
            ArrayList circuit = new ArrayList();
            // Source between ground (node 1) and the input (node 2).
            circuit.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
            // R1 and R8 both start at the input node 2, one feeding each op-amp stage.
            circuit.add(Resistor2.create(best.r1).setNode(0, 2).setNode(1, 3));
            circuit.add(Resistor2.create(best.r2).setNode(0, 3).setNode(1, 7));
            circuit.add(Resistor2.create(best.r3).setNode(0, 1).setNode(1, 4));
            circuit.add(Resistor2.create(best.r4).setNode(0, 4).setNode(1, 9));
            circuit.add(Resistor2.create(best.r5).setNode(0, 4).setNode(1, 10));
            circuit.add(Resistor2.create(best.r6).setNode(0, 5).setNode(1, 9));
            circuit.add(Resistor2.create(best.r7).setNode(0, 5).setNode(1, 10));
            circuit.add(Resistor2.create(best.r8).setNode(0, 2).setNode(1, 5));
            circuit.add(Resistor2.create(best.r9).setNode(0, 1).setNode(1, 6));
            circuit.add(Resistor2.create(best.r10).setNode(0, 6).setNode(1, 8));
            // One Ro for each output: node 7 to node 9 and node 8 to node 10.
            circuit.add(Resistor2.create(best.ro).setNode(0, 7).setNode(1, 9));
            circuit.add(Resistor2.create(best.ro).setNode(0, 8).setNode(1, 10));
            // The load uses the plain Resistor type and the value rout rather than a searched
            // value. Its other end, node 11, goes to the Switch below, which also touches nodes 9
            // and 10.
            circuit.add(Resistor.ofResistance(rout).setNode(0, 10).setNode(1, 11));

            circuit.add(new Switch(1, 2).setNode(0, 11).setNode(1, 9).setNode(2, 10));
            // First op-amp: its pins join node 7 (R2 and Ro), node 4 (R3, R4 and R5) and node 3
            // (R1 and R2).
            circuit.add(new OpAmp(gbw())
                    .setNode(2, 7)
                    .setNode(1, 4)
                    .setNode(0, 3)
            );
            // Second op-amp: node 8 (R10 and Ro), node 5 (R6, R7 and R8) and node 6 (R9 and R10).
            circuit.add(new OpAmp(gbw())
                    .setNode(2, 8)
                    .setNode(1, 5)
                    .setNode(0, 6)
            );
            circuit.add(new Ground().setNode(0, 1));
            // Measures across the two outputs, nodes 10 and 9.
            circuit.add(new Voltmeter().setNode(0, 10).setNode(1, 9));

            // Sweeps at freq, the frequency loaded from the properties.
            return Simulation.Sweep.createFrequencySweep(circuit, freq);
        }
        // The placeholder gives an empty sweep, so nothing is simulated before a solution exists.
        return Simulation.Sweep.createEmpty();
    }

    /**
     * Registers the editable parameters under the keys that loadProperties and mapValues read.
     * Gain's default 0.5 and GainDb's default -6.021 describe the same ratio, since 20·log10(0.5)
     * ≈ -6.021.
     */
    OpAmpDriver(int defaultDriverType) {
        super(DriverType.SingleEndInBalOutActTermDriver, defaultDriverType);

        final AbstractMap props = getPropertySet();
        props.put("Gain", new Message(
                3,
                R.string.AmpInGain,
                "0.5", 1e-3, 1e6)
        );
        props.put("GainDb", new Message(
                3,
                R.string.AmpInGainDb,
                "-6.021", -60, 120)
        );
        // Rout, Ro, Rfb and Freq each get a default text followed by two numbers; Ro's default 30
        // is below Rout's default 50, as loadProperties requires.
        props.put("Rout", new Message(
                3,
                R.string.DrvInRout,
                "50", 1e-3, 1000)
        );
        props.put("Ro", new Message(
                3,
                R.string.DrvInRo,
                "30", 0, 1000)
        );
        props.put("Rfb", new Message(
                3,
                R.string.DrvInRfb,
                "6000", 1, 100e3)
        );
        props.put("Freq", new Message(
                3,
                R.string.AmpInFreq,
                "100k", 1, 10e6)
        );
    }

    /**
     * Direct value setting is not supported here; every call throws, and only setSweep changes
     * values.
     */
    @Override
    public final void setValue(String name, double value) throws CalcException {
        throw new CalcException();
    }

    /**
     * Rescales one of the four adjustable resistors on best; its partner follows through the ratio
     * stored in the set.
     */
    @Override
    public final void setSweep(String name, double value, double[] _eSet, double[] _errDb, double[] _errRel) throws CalcException {
        // Zero and negatives are rejected before the value reaches the ratio arithmetic.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "R1":
                best.setR1Value(value, _eSet);
                break;
            case "R2":
                best.setR2Value(value, _eSet);
                break;
            case "R9":
                best.setR9Value(value, _eSet);
                break;
            case "R10":
                best.setR10Value(value, _eSet);
                break;

            // Only R1, R2, R9 and R10 have a partner ratio, so any other name throws.
            default:
                throw new CalcException(TheApp.loadString(R.string.DrvSchExNotSupported));
        }
    }

    /**
     * A null series skips the search and leaves the previous best and pool as they were.
     */
    @Override
    public final void sweepAll(double[] _eSet, double[] _errDb, double[] _errRel) {
        if (_eSet != null) {
            computeAll(_eSet, _errDb, _errRel);
        }
    }

    /**
     * Reads the parameters in order. If the Ro check fails, gain, rout and ro are already stored,
     * but rfb and freq are not.
     */
    @Override
    public final void loadProperties(ParamMap props) throws CalcException {
        this.gain = props.getDouble("Gain");
        this.rout = props.getDouble("Rout");
        this.ro = props.getDoubleOr("Ro", 0);
        // Keeps ro / rout below 1, so the factor 1 - ro/rout that computeAll divides by stays
        // positive. An absent Ro reads as 0 and passes.
        if (ro >= rout) {
            throw new CalcException(TheApp.formatString(R.string.DrvExRoMustLessThan1, UnitFormatter.formatResistance(rout)));
        }
        this.rfb = props.getDouble("Rfb");
        // An absent Freq falls back to 100 kHz, the same as the field's default.
        this.freq = props.getDoubleOr("Freq", 100e3);
    }

    /**
     * Keeps the linear and dB gain fields in step when one of them is edited, returning the other
     * field's new text. For example, "0.5" for Gain yields about -6.021 for GainDb.
     */
    @Override
    public final Map mapValues(Object paramName, Object value) {
        if (paramName.equals("Gain")) {
            Map out = new HashMap();

            double gainV = 0;
            try {
                gainV = UnitFormatter.parseValue(value.toString());
            } catch (NumberFormatException e) {
                // gain stays 0 and is treated as invalid
            }

            // Only a positive ratio has a logarithm, so zero, negatives and unparsable text blank
            // the dB field.
            if (gainV > 0) {
                out.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gainV)));
            } else {
                out.put("GainDb", "");
            }

            return out;
        }

        // The dB field maps back to a linear ratio; unparsable text blanks Gain.
        if (paramName.equals("GainDb")) {
            Map out = new HashMap();

            try {
                out.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(value.toString()))));
            } catch (NumberFormatException e) {
                out.put("Gain", "");
            }

            return out;
        }

        // Other parameters have no dependent field.
        return null;
    }

    /**
     * Offers one tuning choice that selects Ro among the pool entries. Its id,
     * R.string.TuneLblGainRout, is the callback id that simulate and runSweep check for.
     */
    @Override
    public final Choice[] getOutputs() {
        return new Choice[]{
                new Choice(R.string.TuneLblGainRout,
                        TheApp.loadString(R.string.TuneLblGainRout),
                        TheApp.formatString(R.string.TuneTgtGainRout3,
                                UnitFormatter.formatScientific(gain),
                                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)),
                                UnitFormatter.formatResistance(rout)
                        ),
                        "Ro",
                        UnitFormatter.formatResistance(best.ro),
                        OhmUnit.values(),
                        new String[]{"\u2116", TheApp.loadString(R.string.TuneHdrResult)}
                )
        };
    }

    /**
     * Returns a component for one drawn name: the op-amps, or the four resistors that setSweep can
     * change. Any other name yields null.
     */
    @Override
    public final Component findProperty(String property, boolean extended) {
        switch (property) {
            case "U1":
            case "U2": {
                final Component amp = new Component(this, property, 47, TheApp.loadString(R.string.LblOA));
                // The minimum GBW detail is added only in the non-extended view, as in
                // listProperties and listElements.
                if (!extended) {
                    amp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));
                }
                return amp;
            }
            // Resistors
            case "R1":
                return new Component(this, property, 1, best.r1, best.r1);
            case "R2":
                return new Component(this, property, 1, best.r2, best.r2);
            case "R9":
                return new Component(this, property, 1, best.r9, best.r9);
            case "R10":
                return new Component(this, property, 1, best.r10, best.r10);
            default:
                return null;
        }
    }

    /**
     * Lists every part of best: eleven resistors with a tolerance detail, the two op-amps, and
     * text entries whose names match the labels placed by buildLayout.
     */
    @Override
    public final ArrayList listProperties(boolean extended) {
        ArrayList out = new ArrayList();
        String tol = TheApp.loadString(R.string.ICTolerance);
        // The same tolerance text, formatted from 0.1, is attached to every resistor below.
        String r95 = UnitFormatter.formatPercentPlain(0.1);

        // resistors
        out.add(new Component(this, "R1", 1, best.r1, best.r1).addDetail(tol, r95));
        out.add(new Component(this, "R2", 1, best.r2, best.r2).addDetail(tol, r95));
        out.add(new Component(this, "R3", 1, best.r3, best.r3).addDetail(tol, r95));
        out.add(new Component(this, "R4", 1, best.r4, best.r4).addDetail(tol, r95));
        out.add(new Component(this, "R5", 1, best.r5, best.r5).addDetail(tol, r95));
        out.add(new Component(this, "R6", 1, best.r6, best.r6).addDetail(tol, r95));
        out.add(new Component(this, "R7", 1, best.r7, best.r7).addDetail(tol, r95));
        out.add(new Component(this, "R8", 1, best.r8, best.r8).addDetail(tol, r95));
        out.add(new Component(this, "R9", 1, best.r9, best.r9).addDetail(tol, r95));
        out.add(new Component(this, "R10", 1, best.r10, best.r10).addDetail(tol, r95));
        out.add(new Component(this, "Ro", 1, best.ro, best.ro).addDetail(tol, r95));

        // opa
        final Component opa1 = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
        if (!extended) {
            opa1.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));
        }
        out.add(opa1);
        final Component opa2 = new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA));
        if (!extended) {
            opa2.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));
        }
        out.add(opa2);

        // Achieved gain with its deviation from the loaded target gain.
        out.add(new Component(this, "G",
                -49,
                best.describeGain(gain))
        );
        out.add(new Component(this, "UoR",
                -49,
                best.describeOutput(rout))
        );

        out.add(new Component(this, "UoN",
                -49,
                best.describeOpenLoop())
        );
        // Internal output resistance derived from the loaded and unloaded swings against rout.
        out.add(new Component(this, "Rout",
                -49,
                TheApp.formatString(R.string.DrvSchRout1,
                        UnitFormatter.formatResistance(best.outputResistance(rout))
                ))
        );

        // Input resistance seen by each stage: R1∥R2 and R3∥R4∥R5 on top, R9∥R10 and R6∥R7∥R8
        // below. For example, R1 = 1k with R2 = 2k shows about 667 Ω, and the placeholder shows
        // -1.
        out.add(new Component(this, "Rti",
                -49,
                "Ri = " + UnitFormatter.formatResistance(best.parallelR1R2()))
        );
        out.add(new Component(this, "Rtni",
                -49,
                "Rni = " + UnitFormatter.formatResistance(best.parallelR3R4R5()))
        );

        out.add(new Component(this, "Rbi",
                -49,
                "Ri = " + UnitFormatter.formatResistance(best.parallelR9R10()))
        );
        out.add(new Component(this, "Rbni",
                -49,
                "Rni = " + UnitFormatter.formatResistance(best.parallelR6R7R8()))
        );

        return out;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{
                new float[]{1, 1},
                new float[]{1, 1},
                new float[]{1},
                new float[]{1}
        };
    }

    /**
     * Summary pairs for best: gain, loaded levels, unloaded levels, output resistance and, in the
     * non-extended view, the minimum GBW.
     */
    @Override
    public final ArrayList listElements(boolean extended) {
        ArrayList out = new ArrayList();
        double swing = best.swing();
        out.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(swing), UnitFormatter.formatDb(UnitFormatter.voltageToDb(swing)))));
        out.add(new StringPair(TheApp.loadString(R.string.DrvUoL), TheApp.formatString(R.string.DrvUoutParam2, UnitFormatter.formatScientific(best.outHigh), UnitFormatter.formatScientific(best.outLow))));
        out.add(new StringPair(TheApp.loadString(R.string.DrvUoN), TheApp.formatString(R.string.DrvUoutParam2, UnitFormatter.formatScientific(best.outHighN), UnitFormatter.formatScientific(best.outLowN))));
        out.add(new StringPair(TheApp.loadString(R.string.DrvRout), UnitFormatter.formatResistance(best.outputResistance(rout))));

        if (!extended) {
            out.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gbw())));
        }

        return out;
    }

    /**
     * Returns a new layout on each call, so callers may change the list.
     */
    @Override
    public final ArrayList listChildren(boolean extended) {
        return buildLayout();
    }

    /**
     * Exhaustive nested search. ro is the outermost loop, then R10, R9, R4, R8, R6, R2, R1, R3 and
     * R5. Each range comes from targets built from the outer values, and every innermost candidate
     * goes through three ±1.5% tests. Passing sets go into the pool by score, and at the end the
     * lowest becomes best.
     */
    @Override
    public final void computeAll(final double[] _eSet, final double[] _errDb, final double[] _errRel) {
        // prepare arraylist
        solutions.clear();

        // clear best
        best = new ResistorSet(-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, Double.MAX_VALUE);

        // quit if nothing
        if (_eSet == null) {
            // Leaves the placeholder as best and an empty pool, so getCircuit yields an empty
            // sweep.
            return;
        }

        // clear cancel flag
        cancelled = false;

        // The loops below read these local copies for the target checks, while some target
        // formulas read the fields directly.
        final double rOutput = this.rout;
        final double targetGain = this.gain;
        // Ideal level of each output: +halfGain and -halfGain give a swing of exactly the target
        // gain.
        final double halfGain = 0.5 * targetGain;

        // R10 and R2 are taken from the series around the feedback resistance
        ESeries.ValueIterator r10Cursor = ESeries.ceilingIterator(this.rfb * 0.8, _eSet);
        // Copy of the R10 cursor, so R2 steps through the same range on its own.
        ESeries.ValueIterator r2Cursor = new ESeries.ValueIterator(r10Cursor);
        // Upper bound for R2 and R10. For example, Rfb 6000 gives a range from 4800 up to the
        // first value at or above 7200.
        double rfbMax = this.rfb * 1.2;

        // Chooses the Ro range: a fixed Ro is tried alone, while zero searches from 10% to 80% of
        // rout. For example, rout 50 gives 5 to 40 Ω.
        double roFrom = this.ro;
        double roMax;
        if (roFrom <= 0.0) {
            double routValue = this.rout;
            roMax = routValue * 0.8;
            roFrom = 0.1 * routValue;
        } else {
            roMax = roFrom;
        }
        ESeries.ValueIterator roCursor = ESeries.ceilingIterator(roFrom, _eSet);
        // The cursor starts at the first series value at or above roFrom. If the bound lies below
        // that value, the bound is raised so the loop still ends there. For example, a fixed 31 Ω
        // in a series holding 33 Ω sets roMax to 33.
        double roStart = roCursor.current();
        if (roMax < roStart) {
            roMax = roStart;
        }

        // exhaustive search over series values; each candidate is evaluated with closed-form
        // expressions for the output levels with the load (outHigh, outLow) and without it
        double ro;
        // All loops are do-while, so each runs at least once and also tries the first value at or
        // above its upper bound.
        do {
            ro = roCursor.next();
            // Fraction of the load taken by one Ro. With the defaults Ro 30 and Rout 50 this is
            // 0.6.
            double roRatio = ro / this.rout;
            double r10;
            do {
                r10 = r10Cursor.next();
                double roRatio2 = roRatio * 2.0;
                // R9's target follows from R10, the Ro share and the gain. With R10 6000, roRatio
                // 0.6 and gain 0.5 this gives 6000 / 1.2 / 0.5 = 10000, searched from 9500 to
                // 10500.
                double r9Target = r10 / roRatio2 / this.gain;
                double r9Min = r9Target * 0.95;
                double r9Max = r9Target * 1.05;
                double roLoss = 1.0 - roRatio;
                // With the same numbers roLoss is 0.4 and feedbackRatio = (0.6 + 1) / 0.4 - 1 = 3.
                double feedbackRatio = (r10 / r9Target + 1.0) / roLoss - 1.0;
                // R4 is searched from 90% to 100% of 1.02 × R9 target × feedbackRatio: with the
                // example, 27540 to 30600.
                double r4Max = r9Target * feedbackRatio * 1.02;
                double r4Min = r4Max * 0.9;
                // Each candidate is addressed as a series index plus a decade multiplier, and the
                // value is _eSet[index] × decade.
                double r4Decade = ESeries.decadeScale(r4Min, _eSet);
                int r4Start = ESeries.insertionIndex(_eSet, r4Min / r4Decade);
                // insertionIndex can return the series length when the scaled value lies above the last
                // entry of its decade. In that case the search wraps to the first entry of the
                // next decade.
                if (r4Start >= _eSet.length) {
                    r4Start -= _eSet.length;
                    r4Decade *= 10.0;
                }
                // Same start and wrap handling as for R4, applied to R9's lower bound.
                double r9Decade = ESeries.decadeScale(r9Min, _eSet);
                int r9Index = ESeries.insertionIndex(_eSet, r9Min / r9Decade);
                if (r9Index >= _eSet.length) {
                    r9Index -= _eSet.length;
                    r9Decade *= 10.0;
                }
                double r9;
                do {
                    r9 = _eSet[r9Index] * r9Decade;
                    // R4 restarts from its lower bound for every R9 value.
                    int r4Index = r4Start;
                    double r4Scale = r4Decade;
                    double r4;
                    do {
                        r4 = _eSet[r4Index] * r4Scale;
                        // Reduces R4 by feedbackRatio; with R4 30000 and feedbackRatio 3 this is
                        // 10000.
                        double r4Reduced = r4 / feedbackRatio;
                        // With gain 0.5 the R6 target is 2 × 10000 = 20000.
                        double r6Target = (this.gain * 2.0 + 1.0) * r4Reduced;
                        // Picks R8 so that R8 in parallel with the R6 target equals r4Reduced,
                        // since 1/R8 = 1/r4Reduced - 1/R6. With 10000 and 20000 this gives 20000.
                        double r8Target = r4Reduced * r6Target / (r6Target - r4Reduced);
                        // R6 and R8 are searched from 92% to 110% of their targets; with the
                        // example, 18400 to 22000.
                        double r6Min = r6Target * 0.92;
                        double r6Max = r6Target * 1.1;
                        double r8Min = r8Target * 0.92;
                        double r8Max = r8Target * 1.1;
                        double r6Decade = ESeries.decadeScale(r6Min, _eSet);
                        int r6Start = ESeries.insertionIndex(_eSet, r6Min / r6Decade);
                        if (r6Start >= _eSet.length) {
                            r6Start -= _eSet.length;
                            r6Decade *= 10.0;
                        }
                        double r8Decade = ESeries.decadeScale(r8Min, _eSet);
                        int r8Index = ESeries.insertionIndex(_eSet, r8Min / r8Decade);
                        if (r8Index >= _eSet.length) {
                            r8Index -= _eSet.length;
                            r8Decade *= 10.0;
                        }
                        double r8;
                        do {
                            r8 = _eSet[r8Index] * r8Decade;
                            // R6 restarts from its lower bound for each R8 value.
                            int r6Index = r6Start;
                            double r6Scale = r6Decade;
                            double r6;
                            do {
                                r6 = _eSet[r6Index] * r6Scale;
                                double r2;
                                do {
                                    r2 = r2Cursor.next();
                                    // Same relation as R9 to R10. With R2 6000, gain 0.5 and
                                    // roRatio 0.6, R1's target is 6000 / 0.6 = 10000.
                                    double r1Target = r2 / (this.gain * roRatio2);
                                    // Recomputed from R2 and its R1 target; with the example
                                    // numbers it is again 3.
                                    feedbackRatio = (r2 / r1Target + 1.0) / roLoss - 1.0;
                                    // R1 is searched from 95% to 103% of its target.
                                    double r1Min = r1Target * 0.95;
                                    double r1Max = r1Target * 1.03;
                                    double r1Decade = ESeries.decadeScale(r1Min, _eSet);
                                    int r1Index = ESeries.insertionIndex(_eSet, r1Min / r1Decade);
                                    if (r1Index >= _eSet.length) {
                                        r1Index -= _eSet.length;
                                        r1Decade *= 10.0;
                                    }
                                    double r1;
                                    do {
                                        r1 = _eSet[r1Index] * r1Decade;
                                        // R3 and R5 follow the same form as R6 and R8: R3 in
                                        // parallel with the R5 target equals R4 / feedbackRatio.
                                        double r4Reduced2 = r4 / feedbackRatio;
                                        double r5Target = (this.gain * 2.0 + 1.0) * r4Reduced2;
                                        double r3Target = r4Reduced2 * r5Target / (r5Target - r4Reduced2);
                                        // The windows are asymmetric: R3 from 65% to 99% of its
                                        // target and R5 from 98% to 126.5%. With targets of 20000
                                        // each, R3 runs from 13000 to 19800 and R5 from 19600 to
                                        // 25300.
                                        double r3Min = r3Target * 0.65;
                                        double r3Max = r3Target * 0.99;
                                        double r5Min = r5Target * 0.98;
                                        double r5Max = r5Target * 1.265;
                                        double r3Decade = ESeries.decadeScale(r3Min, _eSet);
                                        int r3Index = ESeries.insertionIndex(_eSet, r3Min / r3Decade);
                                        if (r3Index >= _eSet.length) {
                                            r3Index -= _eSet.length;
                                            r3Decade *= 10.0;
                                        }
                                        double r5Decade = ESeries.decadeScale(r5Min, _eSet);
                                        int r5Start = ESeries.insertionIndex(_eSet, r5Min / r5Decade);
                                        if (r5Start >= _eSet.length) {
                                            r5Start -= _eSet.length;
                                            r5Decade *= 10.0;
                                        }
                                        double r3;
                                        do {
                                            r3 = _eSet[r3Index] * r3Decade;
                                            // R5 restarts from its lower bound for each R3 value.
                                            int r5Index = r5Start;
                                            double r5Scale = r5Decade;
                                            double r5;
                                            do {
                                                r5 = _eSet[r5Index] * r5Scale;
                                                // Named partial products shared by the closed-form
                                                // expressions below, computed once per candidate.
                                                double sumR3R5R8 = r8 + r5 + r3;
                                                double prodR5R8 = r5 * r8;
                                                double termR4 = (r6 * sumR3R5R8 + prodR5R8) * r4;
                                                double sumR4R5 = r5 + r4;
                                                double sumR4R6 = r4 + r6;
                                                double sumR4R5R6 = sumR4R6 + r5;
                                                double termRo = sumR4R5 * r4 + (sumR4R5R6 + r4) * ro;
                                                double sumR3R5 = r5 + r3;
                                                double prodR3R5 = r3 * r5;
                                                double termSumR4R6 = sumR3R5 * sumR4R6 * r4 + prodR3R5 * sumR4R6;
                                                double sumR6R8 = r6 + r8;
                                                double sumR3R4R6R8 = sumR6R8 + r4 + r3;
                                                double r5SumR3R4R6R8 = r5 * sumR3R4R6R8;
                                                double prodR3R6 = r3 * r6;
                                                double sumR3R8 = r3 + r8;
                                                double r6SumR3R5 = r6 * sumR3R5;
                                                double prodR8R10 = r10 * r8;
                                                double sumR4Ro = r4 + ro;
                                                double crossR3R8R4R6 = sumR3R8 * sumR4R6;
                                                double sumR3R4R6 = sumR4R6 + r3;
                                                double r3SumR4R6 = r3 * sumR4R6;
                                                double termR5 = r5 * sumR3R4R6 + r3SumR4R6;
                                                double prodR2R3 = r3 * r2;
                                                double prodR4R5 = r5 * r4;
                                                double roSumR4R5 = ro * sumR4R5;
                                                double termR4R5Ro = prodR4R5 + roSumR4R5;
                                                double r4Squared = r4 * r4;
                                                double prodR5R6 = r5 * r6;
                                                double prodR1Ro = r1 * ro;
                                                double r3SumR4R5 = r3 * sumR4R5;
                                                double prodRoR2 = ro * r2;
                                                // Shared denominator of both loaded levels, which
                                                // depend on rOutput. A zero denominator gives
                                                // infinite or NaN levels, and every range test below
                                                // is then false, so such a candidate is never
                                                // stored.
                                                double denom = (((((r5SumR3R4R6R8 + prodR3R6 + (sumR3R8 + r6) * r4 + ro * sumR3R4R6R8) * ro
                                                        + (prodR5R8 + r6SumR3R5) * r4) * r9 - prodR8R10 * r3 * sumR4Ro) * r4
                                                        + ((termR4 + (r5SumR3R4R6R8 + crossR3R8R4R6) * ro) * r9 - prodR8R10 * termR5) * ro
                                                        - prodR8R10 * r6 * r4 * sumR3R5) * r1
                                                        - ((r8 * termRo + r6 * termR4R5Ro) * r9 + (r4Squared - prodR5R6) * prodR8R10) * prodR2R3)
                                                        * rOutput + ((((r5SumR3R4R6R8 + (sumR6R8 + r3) * r4) * r4
                                                        + (sumR3R5R8 * r4 + sumR3R8 * r5) * r6) * ro
                                                        + ((r4 * 2.0 * r5 + r3SumR4R5) * r6 + prodR4R5 * r8) * r4
                                                        + prodR4R5 * r6 * r8) * prodR1Ro
                                                        - prodRoR2 * r3 * (sumR4R5 * sumR6R8 * r4 + sumR4R5 * r6 * r8)) * r9
                                                        - r8 * r1 * r10 * ro * termSumR4R6;
                                                double r3SumR4R5R6 = sumR4R5R6 * r3;
                                                double sumR3R4 = r4 + r3;
                                                double termR6R8 = ((sumR4R5R6 + r3) * r4 + r3SumR4R5R6) * r8 + sumR3R4 * sumR4R5 * r6;
                                                double r4SumR3R5 = r4 * sumR3R5;
                                                double termR3R5 = r4SumR3R5 + prodR3R5;
                                                double prodR3R4 = r3 * r4;
                                                double termR3R4R5 = sumR3R4 * r5 + prodR3R4;
                                                double prodR6R10 = r10 * r6;
                                                double termR4R5R3 = prodR4R5 + r3SumR4R5;
                                                double sumR6R5R4 = r6 + r5 + r4;
                                                double prodR4R6 = r4 * r6;
                                                double crossR3R4R6R8 = sumR3R4 * sumR6R8 * r5;
                                                double commonTerm = r1 * r10 * ro * r6 * r4 * termR3R4R5;
                                                double termRoR3R6 = termR4R5Ro * prodR3R6;
                                                double prodRoR5 = ro * r5;
                                                double sumR4R5R6Ro = sumR6R5R4 + ro;
                                                double sumR4R6Ro = sumR4R6 + ro;
                                                double prodR4R10 = r10 * r4;
                                                double prodR3R5R6 = prodR3R5 * r6;
                                                double sumR6Ro = r6 + ro;
                                                // Loaded level of the first output, over the shared
                                                // denominator.
                                                double outHigh = (rOutput * ((((r4SumR3R5 + prodRoR5) * prodR4R6 + ((r4 * sumR4R5R6Ro
                                                        + prodR4R6 + ro * sumR6R5R4) * r3 + (r4 * sumR4R6Ro + ro * r6) * r5) * ro) * r9
                                                        + (prodR4R6 * sumR3R5 + termR5 * ro) * prodR4R10) * r1 - ((((prodR4R5
                                                        + (sumR4R5 + ro) * r3) * r4 + (prodR4R5 + sumR6R5R4 * r3) * ro) * r8 + termRoR3R6)
                                                        * r9 + (r8 * termR3R4R5 + prodR3R5R6) * prodR4R10) * r2) + (((sumR3R5 * sumR6Ro * r4
                                                        + prodR3R5 * sumR6Ro) * r1 - (crossR3R4R6R8 + prodR3R4 * sumR6R8) * r2) * r4
                                                        + (prodR1Ro * termR3R4R5 - r2 * r8 * termR4R5R3) * r6) * ro * r9 + commonTerm) / denom;
                                                // Loaded level of the second output, over the same
                                                // denominator.
                                                double outLow = ((((r8 * termR4R5R3 + prodR3R4 * r4) * r2 + r1 * r3 * r4 * sumR4Ro)
                                                        * prodR6R10 + ((prodR3R4 * r6 * r4 + (prodR4R5 * r4 + (r4 * sumR6R5R4 + prodR4R6) * r3
                                                        + ((sumR4R5 + r3) * r4 + r3SumR4R5R6) * ro) * ro) * r1
                                                        - ((crossR3R4R6R8 + prodR3R4 * r8) * r4 + ro * termR6R8) * r2) * r9) * rOutput + ((prodR4R6
                                                        * termR3R5 + termSumR4R6 * ro) * prodR1Ro - prodRoR2 * ((sumR3R5 * sumR6R8 * r4 + r6SumR3R5 * r8)
                                                        * r4 + (sumR4R6 * r8 + prodR4R6) * prodR3R5)) * r9 + commonTerm) / denom;
                                                // The cancel flag is polled once per candidate, so a
                                                // search stops within one candidate of cancel being
                                                // called.
                                                if (isCancelled()) {
                                                    int count = this.solutions.size();
                                                    // With nothing found yet, the current candidate is
                                                    // stored with its unloaded levels and a score of
                                                    // 0.0. This leaves a valid best rather than the
                                                    // placeholder.
                                                    if (count <= 0) {
                                                        double r5SumR6Ro = r5 * sumR6Ro;
                                                        double r5SumR3R6 = (r6 + r3) * r5;
                                                        double r4SumR5Ro = (r5 + ro) * r4;
                                                        double denomN = (((r5 * sumR6R8 + prodR3R6) * r4Squared + ((r5SumR3R4R6R8 + r3SumR4R6
                                                                + sumR6R8 * r4) * r4 + termR4 + (sumR3R4R6R8 * r4 + r5SumR3R4R6R8 + crossR3R8R4R6) * ro)
                                                                * ro) * r9
                                                                - prodR8R10 * ((sumR4R6Ro * r3 + r5SumR6Ro) * r4 + (r5SumR3R6 + r3SumR4R6) * ro))
                                                                * r1 + prodR2R3 * (((prodR5R6 - r4Squared) * r10 - r9 * termRo) * r8
                                                                - r6 * r9 * (r4SumR5Ro + prodRoR5));
                                                        double r4SquaredR6 = prodR4R6 * r4;
                                                        double prodR3R10 = r10 * r3;
                                                        double prodR4R9 = r4 * r9;
                                                        this.solutions.insertSorted(new ResistorSet(r1, r2, r3, r4, r5, r6, r4, r8, r9,
                                                                r10, ro, outHigh, outLow,
                                                                (((r4SquaredR6 * sumR3R5 + ((r4 * sumR3R4R6 + prodR4R6 + sumR3R4R6 * ro) * r5
                                                                + ((r4 + r4) * r6 + r4Squared + (sumR4R6 + r4) * ro) * r3)
                                                                * ro) * r9
                                                                + ((r5SumR6Ro + sumR6Ro * r3) * r4 + (r5SumR3R6 + prodR3R6) * ro) * prodR4R10)
                                                                * r1 - (((termRo * r3 + prodR4R5 * sumR4Ro) * r8 + termRoR3R6) * r9
                                                                + prodR4R10 * (termR3R5 * r8 + prodR3R5R6)) * r2) / denomN,
                                                                ((r4SquaredR6 * r3 * (r9 + r10) + (((r4SumR5Ro + sumR4R5R6Ro * r3) * r4
                                                                + (r6 * sumR4Ro + roSumR4R5) * r3 + ro * r4 * r5) * r9
                                                                + prodR3R10 * r6 * r4) * ro) * r1 + (((prodR6R10 * sumR3R5
                                                                - prodR4R9 * sumR3R5) * r4 + prodR3R5 * (prodR6R10 - prodR4R9)) * r8
                                                                + (prodR3R10 * r4 - r5 * r9 * sumR3R4) * prodR4R6 - ro * r9 * termR6R8)
                                                                * r2) / denomN, 0.0));
                                                        // Re-read after the insert so the step below picks
                                                        // the entry just stored.
                                                        count = this.solutions.size();
                                                    }
                                                    // Takes the entry at the end of the pool, which is
                                                    // the only entry when it was just added.
                                                    count--;
                                                    best = this.solutions.get(count);
                                                    // Returning here skips the final best assignment
                                                    // after the loops.
                                                    return;
                                                }
                                                // Checks that the loaded outputs are opposite in
                                                // sign and equal in size within 1.5% of halfGain.
                                                // For example, halfGain 0.25 with 0.251 and -0.249
                                                // gives 0.008 and passes.
                                                double gainError = outHigh / halfGain + outLow / halfGain;
                                                if (-0.015 < gainError && gainError < 0.015) {
                                                    // Checks that the loaded swing matches the target
                                                    // within 1.5%. With the example, (0.251 + 0.249) /
                                                    // 0.5 - 1 = 0.
                                                    double swingError = (outHigh - outLow) / targetGain - 1.0;
                                                    if (-0.015 < swingError && swingError < 0.015) {
                                                        double r5SumR6Ro = r5 * sumR6Ro;
                                                        double r5SumR3R6 = (r6 + r3) * r5;
                                                        double r4SumR5Ro = (r5 + ro) * r4;
                                                        // The unloaded levels are computed only for
                                                        // candidates that pass both loaded tests.
                                                        double denomN = (((r5 * sumR6R8 + prodR3R6) * r4Squared + ((r5SumR3R4R6R8 + r3SumR4R6
                                                                + sumR6R8 * r4) * r4 + termR4 + (sumR3R4R6R8 * r4 + r5SumR3R4R6R8 + crossR3R8R4R6) * ro)
                                                                * ro) * r9
                                                                - prodR8R10 * ((sumR4R6Ro * r3 + r5SumR6Ro) * r4 + (r5SumR3R6 + r3SumR4R6) * ro))
                                                                * r1 + prodR2R3 * (((prodR5R6 - r4Squared) * r10 - r9 * termRo) * r8
                                                                - r6 * r9 * (r4SumR5Ro + prodRoR5));
                                                        double r4SquaredR6 = prodR4R6 * r4;
                                                        double prodR3R10 = r10 * r3;
                                                        double prodR4R9 = r4 * r9;
                                                        double outHighN = (((r4SquaredR6 * sumR3R5 + ((r4 * sumR3R4R6 + prodR4R6 + sumR3R4R6 * ro)
                                                                * r5
                                                                + ((r4 + r4) * r6 + r4Squared + (sumR4R6 + r4) * ro) * r3)
                                                                * ro) * r9
                                                                + ((r5SumR6Ro + sumR6Ro * r3) * r4 + (r5SumR3R6 + prodR3R6) * ro) * prodR4R10)
                                                                * r1 - (((termRo * r3 + prodR4R5 * sumR4Ro) * r8 + termRoR3R6) * r9
                                                                + prodR4R10 * (termR3R5 * r8 + prodR3R5R6)) * r2) / denomN;
                                                        double outLowN = ((r4SquaredR6 * r3 * (r9 + r10) + (((r4SumR5Ro + sumR4R5R6Ro * r3)
                                                                * r4 + (r6 * sumR4Ro + roSumR4R5) * r3 + ro * r4 * r5) * r9
                                                                + prodR3R10 * r6 * r4) * ro) * r1 + (((prodR6R10 * sumR3R5
                                                                - prodR4R9 * sumR3R5) * r4 + prodR3R5 * (prodR6R10 - prodR4R9)) * r8
                                                                + (prodR3R10 * r4 - r5 * r9 * sumR3R4) * prodR4R6 - ro * r9 * termR6R8)
                                                                * r2) / denomN;
                                                        // Unloaded balance is normalised by the full target
                                                        // gain, so its allowed imbalance is twice that of
                                                        // the loaded test. With gain 0.5, the sum of the
                                                        // outputs may reach ±0.0075 here against ±0.00375
                                                        // above.
                                                        double balanceN = outHighN / targetGain + outLowN / targetGain;
                                                        if (-0.015 < balanceN && balanceN < 0.015) {
                                                            // Sums the loaded and unloaded imbalance and the
                                                            // loaded distance from ±halfGain. For example, 0.251
                                                            // and -0.249 loaded with 0.4 and -0.4 unloaded give
                                                            // 0.002 + 0 + 0.001 + 0.001 = 0.004.
                                                            double score = Math.abs(outHigh + outLow) + Math.abs(outHighN + outLowN)
                                                                    + (Math.abs(outHigh - halfGain) + Math.abs(outLow + halfGain));
                                                            // A false return, meaning the set ranks after
                                                            // everything in a full pool, needs no handling and
                                                            // is ignored.
                                                            this.solutions.insertSorted(new ResistorSet(r1, r2, r3, r4, r5, r6, r4, r8,
                                                                    r9, r10, ro, outHigh, outLow, outHighN, outLowN, score));
                                                        }
                                                    }
                                                }
                                                // Advances to the next series entry; after the last
                                                // entry the index wraps to 0 and the decade
                                                // multiplier grows tenfold.
                                                r5Index++;
                                                if (r5Index >= _eSet.length) {
                                                    r5Scale *= 10.0;
                                                    r5Index = 0;
                                                }
                                            } while (r5 < r5Max);
                                            r3Index++;
                                            if (r3Index >= _eSet.length) {
                                                r3Decade *= 10.0;
                                                r3Index = 0;
                                            }
                                        } while (r3 < r3Max);
                                        r1Index++;
                                        if (r1Index >= _eSet.length) {
                                            r1Decade *= 10.0;
                                            r1Index = 0;
                                        }
                                    } while (r1 < r1Max);
                                } while (r2 < rfbMax);
                                // R2 starts its range again for the next R6 value.
                                r2Cursor.reset();
                                r6Index++;
                                if (r6Index >= _eSet.length) {
                                    r6Scale *= 10.0;
                                    r6Index = 0;
                                }
                            } while (r6 < r6Max);
                            r8Index++;
                            if (r8Index >= _eSet.length) {
                                r8Decade *= 10.0;
                                r8Index = 0;
                            }
                        } while (r8 < r8Max);
                        r4Index++;
                        if (r4Index >= _eSet.length) {
                            r4Scale *= 10.0;
                            r4Index = 0;
                        }
                    } while (r4 < r4Max);
                    r9Index++;
                    if (r9Index >= _eSet.length) {
                        r9Decade *= 10.0;
                        r9Index = 0;
                    }
                } while (r9 < r9Max);
            } while (r10 < rfbMax);
            // R10 starts its range again for the next Ro value.
            r10Cursor.reset();
        } while (ro < roMax);

        // ended
        if (solutions.size() != 0) {
            // The lowest score becomes best; with an empty pool the placeholder stays.
            best = solutions.get(0);
        }
    }

    /**
     * Applies the number entered on the tuning screen, 1-based as runSweep lists it. For example,
     * "1" selects the lowest-scoring entry.
     */
    @Override
    public final void simulate(int callbackId, String[] inputs, double[] _eSet, double[] _errDb, double[] _errRel) throws CalcException {
        if (callbackId == R.string.TuneLblGainRout) {
            try {
                int index = Integer.parseInt(inputs[0]);
                // Out-of-range numbers, including 0 and anything above the pool size, leave best
                // unchanged.
                if (index > 0 && index <= solutions.size()) {
                    best = solutions.get(index - 1);
                }
            } catch (NumberFormatException ex) {
                // Non-numeric input is reported as a CalcException carrying the parse message.
                throw new CalcException(ex.getMessage());
            }
        }
    }

    /**
     * Meant to be called from another thread while computeAll runs. The flag is volatile so the
     * running loop sees the write.
     */
    public void cancel() {
        cancelled = true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Streams the pool to the listener in ascending score order, one message per entry.
     */
    @Override
    public final void runSweep(int callbackId, double value, double[] eSet, double[] errDb, double[] errRel, Solver.Listener progress) {
        if (callbackId == R.string.TuneLblGainRout) {
            // Stops as soon as the listener reports it is no longer running.
            for (int i = 0, n = solutions.size(); i < n && progress.isRunning(); i++) {
                ResistorSet next = solutions.get(i);
                // Each message pairs the 1-based number that simulate accepts with the formatted
                // description of that entry.
                progress.onMessage(new String[]{
                        Integer.toString(i + 1),
                        next.format(rout)
                });
            }
        }
    }
}
