/*
 * Sizes the resistors of an inverting comparator with hysteresis so that its two switching
 * thresholds hit the targets held in the voltage fields. It then reports the resulting thresholds,
 * divider currents and schematic. computeAll resets every resistor to -1 and picks a solver: a
 * plain R1/R2 divider when both thresholds are equal, linear ratios for a push-pull output, and
 * square-root closed forms for an open-drain output. Each solver runs either exactly with R1 at
 * 10k or as a search over series values that keeps the candidate with the smallest summed relative
 * threshold error. setSweep and setValue change one part and re-solve or store the rest, and
 * sweepAll rounds the exact values to a series. The Ideal/Std fields, rload and vload are the
 * shared state that the listing and threshold methods read, and hasSolution gates on R1 and R2
 * being non-negative.
 */
package app.circuit2;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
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

/**
 * Inverting comparator with hysteresis: R1/R2 set the reference divider, R3 feeds the output back,
 * and for an open-drain output R4 is the pull-up with an optional load. Resistor fields of -1 mean
 * not solved. The Ideal fields hold exact values and the Std fields their series picks.
 */
final class InvCompWithHyst extends CircuitElement implements Mapping, Solver {
    /**
     * Selects which output stage is modeled. PushPull switches the output between minVout and
     * maxVout, while OpenDrain adds the R4 pull-up and optional load to the high level. Each
     * constant loads its label string once when the enum is initialized, and toString returns that
     * text.
     */
    private enum OutputType {
        PushPull(R.string.LblOutPushPull),
        OpenDrain(R.string.LblOutOpenCollDrain);

        private final String label;

        OutputType(int labelId) {
            label = TheApp.loadString(labelId);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Exact resistor values in ohms from the last solve or sweep. A value of -1 marks a resistor
     * that has not been solved or whose formula came out negative and was clamped.
     */
    private double r1Ideal;
    private double r2Ideal;
    private double r3Ideal;
    private double r4Ideal;
    /**
     * Values the threshold and current calculations actually read. They hold the series pick when
     * a tolerance series was given, and otherwise a copy of the exact value. computeMinVth,
     * computeMaxVth, computeMaxVo and the Ir1/Ir2 currents all use these fields, not the Ideal
     * ones.
     */
    private double r1Std;
    private double r2Std;
    private double r3Std;
    private double r4Std;

    /**
     * Decides which branch computeAll and setSweep take, which parts listProperties adds and which
     * drawing listChildren returns.
     */
    private OutputType outType;
    /**
     * Target lower and upper switching thresholds. Equal values select the no-hysteresis path,
     * where R3 stays -1 and only the R1/R2 divider is sized.
     */
    private double minVth;
    private double maxVth;
    /**
     * Rails at the two ends of the divider. R1 goes to maxVref and R2 to minVref, which is why
     * every threshold formula weights maxVref by R2 and minVref by R1.
     */
    private double minVref;
    private double maxVref;
    /**
     * Output levels for the low and high output state. For an open-drain output, maxVout is also
     * the rail that R4 pulls up to, as computeMaxVo shows.
     */
    private double minVout;
    private double maxVout;
    /**
     * Load voltage and resistance on the open-drain output. rload stays -1 while no load is set,
     * and the open-drain formulas test its sign to choose the loaded or unloaded branch. setSweep
     * never stores zero for it.
     */
    private double vload;
    private double rload;

    InvCompWithHyst(int id) {
        super(OpAmpCircuitType.InvCompWithHyst, id);

        // defType is reused below as the default of the Out property.
        OutputType defType = outType = OutputType.PushPull;
        minVth = 0;
        maxVth = 0;
        minVref = 0;
        maxVref = 0;
        minVout = 0;
        maxVout = 0;
        vload = 0;
        // -1 marks no load, so computeMaxVo returns plain maxVout until a load is swept in through
        // setSweep.
        rload = -1;

        // Each key added here is read back by the same name in loadProperties. The default strings
        // give thresholds of -1 V and 1 V between references of -5 V and 5 V, with outputs of -4.5
        // V and 4.5 V, and these pass every check there. Out gets the push-pull default and the
        // full OutputType.values() array.
        AbstractMap props = getPropertySet();
        props.put("Out", new Message(5,
                R.string.InvCompInOut,
                defType, OutputType.values()));
        props.put("MinVth", new Message(3,
                R.string.InvCompInMinVth,
                "-1", -1e3, 1e3));
        props.put("MaxVth", new Message(3,
                R.string.InvCompInMaxVth,
                "1", -1e3, 1e3));
        props.put("MinVref", new Message(3,
                R.string.InvCompInMinVref,
                "-5", -1e3, 1e3));
        props.put("MaxVref", new Message(3,
                R.string.InvCompInMaxVref,
                "5", -1e3, 1e3));
        props.put("MinVout", new Message(3,
                R.string.InvCompInMinVout,
                "-4.5", -1e3, 1e3));
        props.put("MaxVout", new Message(3,
                R.string.InvCompInMaxVout,
                "4.5", -1e3, 1e3));
    }

    /**
     * Builds the open-drain drawing: the same comparator, R1/R2 divider and R3 as pushPullLayout,
     * plus R4 and Rload in a column at x 275 between the MaxVout and Vload rails. The text keys of
     * the shapes and labels match the names that listProperties returns, such as MaxVo, Ir1 and
     * MinVth. This drawing carries extra junctions at the R4 and Rload ends.
     */
    private static ArrayList openDrainLayout() {
        ArrayList layout = new ArrayList();

        layout.add(new CompositeShape(125, 225,
                Shape.opAmpFlipped, "U1", 40, -10, 80, -10));
        layout.add(new CompositeShape(50, 275,
                Shape.resistorVertical, "R1", 20, -20, 20, -40));
        layout.add(new CompositeShape(50, 75,
                Shape.resistorVertical, "R2", 20, -20, 20, -40));
        layout.add(new CompositeShape(200, 100,
                Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        layout.add(new CompositeShape(275, 275,
                Shape.resistorVertical, "R4", 20, -20, 20, -40));
        layout.add(new CompositeShape(275, 75,
                Shape.resistorVertical, "Rload", 20, -20, 20, -40));
        layout.add(new CompositeShape(50, 300,
                Shape.positiveRail, Shape.colorText, "MaxVref", -40, 50, -20, 30));
        layout.add(new CompositeShape(50, 0,
                Shape.negativeRail, Shape.colorLabel, "MinVref", -35, -65, -20, -45));
        layout.add(new CompositeShape(275, 300,
                Shape.positiveRail, Shape.colorText, "MaxVout", -40, 50, -20, 30));
        layout.add(new CompositeShape(275, 0,
                Shape.negativeRail, Shape.colorLabel, "Vload", -25, -45, -20, -65));

        layout.add(new Line(
                new float[]{0, 75},
                new float[]{150, 150}));
        layout.add(new Line(
                new float[]{75, 50, 50, 175},
                new float[]{200, 200, 100, 100}));
        // This wire runs down to y 200 to meet R4 and the load, whereas the push-pull drawing
        // stops it at y 175.
        layout.add(new Line(
                new float[]{275, 275},
                new float[]{100, 200}));
        layout.add(new Line(
                new float[]{275, 375},
                new float[]{150, 150}));

        layout.add(new Junction(50, 200));
        layout.add(new Junction(50, 100));
        layout.add(new Junction(275, 175));
        layout.add(new Junction(275, 150));
        layout.add(new Junction(275, 100));

        // Label keys match the computed entries in listProperties: output levels, divider currents
        // and thresholds.
        layout.add(new TextLabel("MaxVo", 285, 160));
        layout.add(new TextLabel("MinVo", 285, 125));
        layout.add(new TextLabel("Ir1", 60, 300));
        layout.add(new TextLabel("Ir2", 60, -10));
        layout.add(new TextLabel("MinVth", 100, -100));
        layout.add(new TextLabel("MaxVth", 100, -125));

        return layout;
    }

    /**
     * Builds the push-pull drawing: the comparator, the R1/R2 divider between the MaxVref and
     * MinVref rails, and R3 across the top at y 100. It has no R4, load or Vload rail, so only one
     * junction sits on the right-hand column.
     */
    static ArrayList pushPullLayout() {
        ArrayList layout = new ArrayList();

        layout.add(new CompositeShape(125, 225,
                Shape.opAmpFlipped, "U1", 40, -10, 80, -10));
        layout.add(new CompositeShape(50, 275,
                Shape.resistorVertical, "R1", 20, -20, 20, -40));
        layout.add(new CompositeShape(50, 75,
                Shape.resistorVertical, "R2", 20, -20, 20, -40));
        layout.add(new CompositeShape(200, 100,
                Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        layout.add(new CompositeShape(50, 300,
                Shape.positiveRail, Shape.colorText, "MaxVref", -40, 50, -20, 30));
        layout.add(new CompositeShape(50, 0,
                Shape.negativeRail, Shape.colorLabel, "MinVref", -35, -65, -20, -45));

        layout.add(new Line(
                new float[]{0, 75},
                new float[]{150, 150}));
        layout.add(new Line(
                new float[]{75, 50, 50, 175},
                new float[]{200, 200, 100, 100}));
        layout.add(new Line(
                new float[]{275, 275},
                new float[]{100, 175}));
        layout.add(new Line(
                new float[]{275, 375},
                new float[]{150, 150}));

        layout.add(new Junction(50, 200));
        layout.add(new Junction(50, 100));
        layout.add(new Junction(275, 150));

        layout.add(new TextLabel("MaxVo", 285, 160));
        layout.add(new TextLabel("MinVo", 285, 125));
        layout.add(new TextLabel("Ir1", 60, 300));
        layout.add(new TextLabel("Ir2", 60, -10));
        layout.add(new TextLabel("MinVth", 100, -100));
        layout.add(new TextLabel("MaxVth", 100, -125));

        return layout;
    }

    // High output level, including the load on an open-drain output
    private double computeMaxVo() {
        // Only an open-drain output with a load has a high level different from maxVout.
        switch (outType) {
        case PushPull: {
            return maxVout;
        }

        case OpenDrain: {
            // rload is -1 while no load is set, so the level is just maxVout. Example for the
            // branch without R3: maxVout 5 V, R4 10k, rload 10k and vload 0 give (5*10k +
            // 0*10k)/20k = 2.5 V.
            if (rload < 0)
                return maxVout;

            // A negative R3 means there is no feedback path, so the high level is only the divider
            // of R4 against the load toward vload.
            if (r3Std < 0)
                return (maxVout * rload + vload * r4Std) /
                        (rload + r4Std);

            // With feedback, the output node sees R4 to maxVout, the load to vload, and R3 into
            // the R1/R2 divider between maxVref and minVref. The ratio below is that node voltage,
            // and sum collects the terms weighted by R1.
            double sum = minVref * r4Std + maxVout * (r3Std + r2Std);
            return (((maxVref * r4Std + maxVout * r3Std) * r2Std + sum * r1Std) * rload
                    + vload * r4Std * (r2Std * r3Std + (r3Std + r2Std) * r1Std))
                    / (((r4Std + r3Std) * r2Std + (r4Std + r3Std + r2Std) * r1Std) * rload
                    + r4Std * ((r2Std + r1Std) * r3Std + r1Std * r2Std));
        }

        default:
            return 0;
        }
    }

    // Upper threshold voltage for the current resistor values
    private double computeMaxVth() {
        double numer, denom;

        // numer/denom is the plain divider voltage (maxVref*R2 + minVref*R1)/(R1+R2). It is used
        // alone when R3 is -1 and forms the base of every feedback form below. Example: R1 = R2 =
        // 10k with references of -5 V and 5 V gives 0 V.
        numer = maxVref * r2Std + minVref * r1Std;
        denom = r2Std + r1Std;

        if (r3Std < 0)
            return numer / denom;

        switch (outType) {
        case PushPull: {
            if (r3Std < 0)
                return numer / denom;

            // The high output at maxVout feeds the divider node through R3. Example with R1 = R2 =
            // 10k, R3 = 17.5k, references of -5 V and 5 V, and maxVout 4.5 V: (0*17.5k +
            // 4.5*1e8)/(17.5k*20k + 1e8) = 4.5e8/4.5e8 = 1 V.
            return (numer * r3Std + maxVout * r1Std * r2Std) /
                    (r3Std * denom + r1Std * r2Std);
        }

        case OpenDrain: {
            // With no load the high threshold uses R4+R3 in series from maxVout. This matches
            // highError in solveOpenDrainResistors.
            if (rload <= 0) {
                return (r1Std * r2Std * maxVout
                        + (r4Std + r3Std) * (minVref * r1Std + maxVref * r2Std))
                        / (denom * (r4Std + r3Std) + r1Std * r2Std);
            }

            // With a load, the high output node is shared by R4, the load and R3, so the threshold
            // includes vload weighted by R4 as well as maxVout weighted by rload.
            return (((r4Std + r3Std) * numer + r1Std * r2Std * maxVout) * rload
                    + (numer * r3Std + r1Std * r2Std * vload) * r4Std)
                    / (((r4Std + r3Std) * denom + r1Std * r2Std) * rload
                    + (denom * r3Std + r1Std * r2Std) * r4Std);
        }

        default:
            return 0;
        }
    }

    // Lower threshold voltage for the current resistor values
    private double computeMinVth() {
        // The low output is taken as minVout driving R3 directly for both output types, so R4 and
        // the load never appear here. Example with R1 = R2 = 10k, R3 = 17.5k, references of -5 V
        // and 5 V, and minVout -4.5 V: -4.5e8/(1.75e8 + 10k*27.5k) = -4.5e8/4.5e8 = -1 V.
        double numer = maxVref * r2Std + minVref * r1Std;
        if (r3Std < 0)
            return numer / (r2Std + r1Std);

        return (numer * r3Std + minVout * r1Std * r2Std) /
                (r2Std * r3Std + r1Std * (r3Std + r2Std));
    }

    // R2 for the open-drain output with a load, given R1 and R4
    private double solveCoefficientA(double vLoad, double r1, double r4,
                                     double rLoad, double root) {
        // Callers pass the root from sqrtDiscriminant computed with the same vLoad, r1, r4 and
        // rLoad. They accept the result only when both it and the R3 value from solveCoefficientB
        // are non-negative.
        return ((minVth - minVref) * root * r1
                + (minVth * minVth - minVref * 2.0 * minVth + minVref * minVref) * r1 * r1 * r4 * vLoad
                + ((maxVref * minVth * minVth
                + (-minVth * minVth + (minVth + maxVref) * maxVth - maxVref * minVth) * minVref
                + minVref * minVref * (minVth - maxVth) - maxVref * maxVth * minVth) * r1 * r4
                + (maxVout * minVth * minVth
                + (-minVth * minVth + (minVth + minVout) * maxVth + minVout * minVth - maxVout * 2.0 * minVth) * minVref
                + minVref * minVref * (minVth - minVout - maxVth + maxVout) - maxVth * minVout * minVth) * r1 * r1) * rLoad
                + ((-minVth * minVth + (minVth + minVout) * maxVth + minVout * minVth) * minVref
                + minVref * minVref * (minVth - minVout - maxVth) - maxVth * minVout * minVth) * r1 * r1 * r4)
                / ((maxVref - minVth) * root
                + (minVref - minVth) * (minVth - maxVref) * r1 * r4 * vLoad
                - ((maxVref * minVth * minVth
                + ((minVth - maxVref) * maxVth - minVth * minVth + maxVref * minVth) * minVref
                + ((maxVref - minVth) * maxVth - maxVref * minVth) * maxVref) * r4
                + ((minVth * minVth + (minVth - minVout + maxVout) * maxVref - minVout * minVth - maxVout * minVth
                + (minVout * 2.0 - minVth - maxVref) * maxVth) * minVref
                + maxVout * minVth * minVth + maxVref * minVth * ((minVout - minVth) * 2.0 - maxVout)
                + ((minVth * 2.0 - minVout) * maxVref - minVout * minVth) * maxVth) * r1) * rLoad
                - (minVref * (minVth * minVth + (minVth - minVout) * maxVref - minVout * minVth
                + (-minVth + minVout * 2.0 - maxVref) * maxVth)
                + maxVref * 2.0 * (minVout * minVth - minVth * minVth)
                + maxVth * ((minVth * 2.0 - minVout) * maxVref - minVout * minVth)) * r1 * r4);
    }

    // R3 for the open-drain output with a load, given R1 and R4
    private double solveCoefficientB(double vLoad, double r1, double r4,
                                     double rLoad, double root) {
        // Like a quadratic-formula root, the result is a sum of terms minus the root, divided by
        // twice a coefficient. It must be paired with solveCoefficientA using the same root so
        // that R2 and R3 come from one branch.
        return ((minVref - minVth) * r1 * r4 * vLoad - root
                + (((minVth - maxVth) * minVref + (maxVth - minVth) * maxVref) * r4
                + ((minVth - minVout - maxVth + maxVout) * minVref - maxVout * minVth + maxVth * minVout) * r1) * rLoad
                + ((minVth - minVout - maxVth) * minVref + minVout * maxVth) * r1 * r4)
                / (((minVref - maxVref) * (maxVth - minVth) * rLoad
                + (maxVref * minVth + minVref * (maxVth - minVth) - maxVref * maxVth) * r4) * 2.0);
    }

    // Square root of the discriminant used by solveCoefficientA/B, or -1 if there is no real root
    private double sqrtDiscriminant(double vLoad, double r1, double r4, double rLoad) {
        double d;

        d = (minVth - minVref) * (minVth - minVref) * r1 * r1 * r4 * r4 * vLoad * vLoad
                + (((maxVref * minVth * minVth + ((maxVth - minVth - maxVref) * minVth + maxVth * maxVref) * minVref
                + minVref * minVref * (minVth - maxVth) - maxVref * maxVth * minVth) * 2.0 * r1 * r4 * r4
                + (maxVout * minVth * minVth
                + ((minVth + minVout) * maxVth + (minVout - minVth - maxVout * 2.0) * minVth
                + (minVth - minVout - maxVth + maxVout) * minVref) * minVref
                - maxVth * minVout * minVth) * 2.0 * r1 * r1 * r4) * rLoad
                + (((minVth + minVout) * maxVth + (minVout - minVth) * minVth) * minVref
                + minVref * minVref * (minVth - minVout - maxVth) - maxVth * minVout * minVth) * 2.0 * r1 * r1 * r4 * r4)
                * vLoad
                + (((minVref * minVref + maxVref * maxVref) * (maxVth - minVth) * (maxVth - minVth)
                - minVref * 2.0 * maxVref * (maxVth - minVth) * (maxVth - minVth)) * r4 * r4
                + (((((minVth * 2.0 - minVout + maxVout) * minVth + (minVout + maxVout) * maxVref) * maxVth
                + maxVref * minVth * (minVth - minVout - maxVout) - maxVout * minVth * minVth
                + maxVth * maxVth * (minVout - minVth * 2.0 - maxVref)) * minVref
                + maxVout * maxVref * minVth * minVth
                + minVref * minVref * ((minVout - minVth + maxVout) * minVth + (maxVth - (minVout + maxVout)) * maxVth)
                + maxVref * maxVth * minVth * (minVout - minVth * 2.0 - maxVout)
                + maxVref * maxVth * maxVth * (minVth * 2.0 - minVout)) * 2.0 * r1 * r4
                + (minVref * minVref
                * ((minVth + (maxVout - minVout - maxVth) * 2.0) * minVth
                + (maxVth * minVout - maxVout * minVout - maxVth * maxVout) * 2.0
                + minVout * minVout + maxVth * maxVth + maxVout * maxVout)
                + maxVout * maxVout * minVth * minVth
                + minVref * 2.0 * (maxVout * minVth * (minVout - minVth)
                + ((minVth + minVout) * maxVout + minVout * minVth - minVout * minVout) * maxVth
                - maxVout * maxVout * minVth - maxVth * maxVth * minVout)
                + maxVth * minVout * (maxVth * minVout - maxVout * 2.0 * minVth)) * r1 * r1)) * rLoad * rLoad
                + ((((((minVth * 2.0 - minVout) * minVth + maxVref * minVout) * maxVth
                + maxVref * minVth * (minVth - minVout) + maxVth * maxVth * (minVout - minVth * 2.0 - maxVref)) * minVref
                + minVref * minVref * ((minVout - minVth) * minVth + (maxVth - minVout) * maxVth)
                + maxVref * maxVth * minVth * (minVout - minVth * 2.0)
                + maxVref * maxVth * maxVth * (minVth * 2.0 - minVout)) * 2.0 * r1 * r4 * r4
                + (minVref * minVref
                * ((minVth - minVout * 2.0) * minVth + (minVth - minVout) * maxVout
                + (minVout * 2.0 - minVth * 2.0 - maxVout) * maxVth + minVout * minVout + maxVth * maxVth)
                + (maxVout * minVth * (minVout - minVth)
                + ((minVth + minVout) * maxVout + minVout * 2.0 * (minVth - minVout)) * maxVth
                - maxVth * 2.0 * maxVth * minVout) * minVref
                + maxVth * minVout * (maxVth * minVout - maxVout * minVth)) * 2.0 * r1 * r1 * r4) * rLoad
                + (minVref * minVref
                * (minVth * minVth - minVout * 2.0 * minVth + maxVth * 2.0 * (minVout - minVth)
                + minVout * minVout + maxVth * maxVth)
                + maxVth * minVout * (minVref * 2.0 * (minVth - minVout - maxVth) + maxVth * minVout))
                * r1 * r1 * r4 * r4);

        // A zero discriminant also gives -1, so a double root counts as no solution. Callers test
        // the result with > 0 and treat -1 as failure.
        if (d <= 0)
            return -1;

        return Math.sqrt(d);
    }

    private boolean hasSolution() {
        // R3 is not checked because the equal-threshold path leaves it at -1 and still has a
        // usable divider. R4 is not checked either.
        return r1Std >= 0 && r2Std >= 0;
    }

    // Computes R1..R4 of the open-drain output without a load; with a series the best
    // combination is searched, starting at R4 (or from 10k to 100k when r4 is negative)
    private void solveOpenDrainResistors(double r4, double[] toleranceValues) {
        // dVref and dVout are the reference and output spans, and maxVoutVth is the product
        // maxVout*minVth. All of these are reused by the discriminant and by the R2/R3 closed
        // forms below.
        double dVref = maxVref - minVref;
        double dVout = maxVout - minVout;
        double maxVoutVth = maxVout * minVth;
        double dVref2 = dVref * dVref;

        // Exact mode fixes R1 at 10k and solves R2 and R3 in closed form for the given R4. If the
        // discriminant is not positive, only R1 is written and R2 to R4 keep their previous
        // values; computeAll has set those to -1, so hasSolution then reports no solution.
        if (toleranceValues == null) {
            r1Ideal = 10000.0;
            r1Std = 10000.0;

            // The discriminant has the same form as the one in the series loop below, with r1Value
            // replaced by 10000 and r4Value by r4.
            double d = (dVref2 * r4 * r4 + ((minVth * 2.0 - minVout) * maxVref
                    + (minVout - maxVref - minVth * 2.0 + minVref) * minVref) * 2.0 * 10000.0 * r4
                    + (minVref - minVout) * (minVref - minVout) * 10000.0 * 10000.0) * maxVth * maxVth
                    + ((((minVth * 2.0 + dVout) * minVth + (minVout + maxVout) * maxVref) * minVref
                    - maxVref * minVth * (minVth * 2.0 + dVout) - (minVout + maxVout) * minVref * minVref)
                    * 2.0 * 10000.0 * r4 - dVref2 * minVth * 2.0 * r4 * r4
                    + (((minVth + minVout) * maxVout + (minVth - minVout) * minVout) * minVref
                    - maxVout * minVout * minVth - minVref * minVref * (minVth + dVout)) * 2.0 * 10000.0 * 10000.0)
                    * maxVth + dVref2 * minVth * minVth * r4 * r4
                    + (((minVth * minVth - minVout * minVth - maxVoutVth) * maxVref - maxVoutVth * minVth) * minVref
                    + maxVout * maxVref * minVth * minVth
                    + minVref * minVref * (minVout * minVth + maxVoutVth - minVth * minVth)) * 2.0 * 10000.0 * r4
                    + (minVref * minVref
                    * ((minVth - minVout) * (minVth - minVout) + ((minVth - minVout) * 2.0 + maxVout) * maxVout)
                    + maxVout * maxVout * minVth * minVth - minVref * 2.0 * maxVoutVth * (minVth + dVout))
                    * 10000.0 * 10000.0;

            if (d > 0) {
                double root = Math.sqrt(d);
                // Neither value is sign-checked here. A negative R2 makes hasSolution false, and a
                // negative R3 sends the threshold methods to their no-feedback branch.
                double r2Value = (r1Ideal * root * (minVref - minVth)
                        + ((maxVref * minVth - (dVref + minVth) * minVref) * r1Ideal * r4
                        + (minVout * minVth + (-minVth - minVout) * minVref + minVref * minVref) * r1Ideal * r1Ideal)
                        * maxVth
                        + ((minVth * minVth + maxVref * minVth) * minVref - maxVref * minVth * minVth
                        - minVref * minVref * minVth) * r1Ideal * r4
                        + ((minVth * minVth - minVout * minVth + maxVoutVth * 2.0) * minVref - maxVoutVth * minVth
                        - minVref * minVref * (minVth + dVout)) * r1Ideal * r1Ideal)
                        / ((minVth - maxVref) * root
                        - ((maxVref * minVth + (maxVref - minVth) * minVref - maxVref * maxVref) * r4
                        + ((minVth - minVout * 2.0 + maxVref) * minVref + minVout * minVth
                        + (minVout - minVth * 2.0) * maxVref) * r1Ideal) * maxVth
                        - ((minVth - maxVref) * minVref + (maxVref - minVth) * maxVref) * minVth * r4
                        - ((minVth * 2.0 * (minVth - minVout) + maxVoutVth) * maxVref - maxVoutVth * minVth
                        + ((maxVout + minVout - minVth) * minVth - maxVref * (minVth + dVout)) * minVref) * r1Ideal);
                // R3 takes the root with a plus sign over 2*dVref*(maxVth - minVth). That
                // denominator is non-zero whenever both the references and the thresholds differ.
                double r3Value = (root + ((minVref - minVout) * r1Ideal - dVref * r4) * maxVth
                        + dVref * minVth * r4 + (maxVoutVth - minVref * (minVth + dVout)) * r1Ideal)
                        / (dVref * 2.0 * (maxVth - minVth));
                r2Ideal = r2Value;
                r3Ideal = r3Value;
                r2Std = r2Value;
                r3Std = r3Value;
                // R4 is stored as passed, so in exact mode r4Std equals the requested R4 rather
                // than a series value.
                r4Ideal = r4;
                r4Std = r4;
            }

            return;
        }

        // These arrays are reused for every candidate; each receives the series neighbours of one
        // exact value from roundToNearestPair.
        double[] sol1 = new double[2];
        double[] sol2 = new double[2];
        // With no given R4 (r4 negative) the R4 search starts at 10k, otherwise at r4. The R1
        // search always starts at 10k.
        ESeries.ValueIterator r4Iter = ESeries.ceilingIterator(r4 < 0 ? 10000.0 : r4, toleranceValues);
        ESeries.ValueIterator r1Iter = ESeries.ceilingIterator(10000.0, toleranceValues);
        double ceil;

        // Upper bound for R4: 100k for a free search, or the iterator's current value when R4 was
        // given, so no R4 above that series value is tried.
        if (r4 < 0)
            ceil = 100000.0;
        else
            ceil = r4Iter.current();

        // Smallest error so far. It is only ever lowered, so a pass that finds no valid pair
        // leaves the fields from earlier passes or from the caller untouched.
        double min = Double.MAX_VALUE;
        while (true) {
            double r4Value = r4Iter.next();
            // This return is the only exit from the outer loop. The method therefore returns
            // normally even if no combination was accepted, and the caller learns that only
            // through hasSolution.
            if (!(r4Value <= ceil))
                return;

            do {
                // For each R1 the discriminant, R2 and R3 come from the same closed forms as the
                // exact branch, with r1Value and r4Value in place of 10k and r4.
                double r1Value = r1Iter.current();
                double d = (dVref2 * r4Value * r4Value + ((minVth * 2.0 - minVout) * maxVref
                        + (minVout - maxVref - minVth * 2.0 + minVref) * minVref) * 2.0 * r1Value * r4Value
                        + (minVref - minVout) * (minVref - minVout) * r1Value * r1Value) * maxVth * maxVth
                        + ((((minVth * 2.0 + dVout) * minVth + (minVout + maxVout) * maxVref) * minVref
                        - maxVref * minVth * (minVth * 2.0 + dVout) - (minVout + maxVout) * minVref * minVref)
                        * 2.0 * r1Value * r4Value - dVref2 * minVth * 2.0 * r4Value * r4Value
                        + (((minVth + minVout) * maxVout + (minVth - minVout) * minVout) * minVref
                        - maxVout * minVout * minVth - minVref * minVref * (minVth + dVout)) * 2.0 * r1Value * r1Value)
                        * maxVth + dVref2 * minVth * minVth * r4Value * r4Value
                        + (((minVth * minVth - minVout * minVth - maxVoutVth) * maxVref - maxVoutVth * minVth) * minVref
                        + maxVref * maxVout * minVth * minVth
                        + minVref * minVref * (minVout * minVth + maxVoutVth - minVth * minVth)) * 2.0 * r1Value * r4Value
                        + (minVref * minVref
                        * (minVth * minVth + maxVout * 2.0 * (minVth - minVout) + minVout * (minVout - minVth * 2.0)
                        + maxVout * maxVout) + maxVout * maxVout * minVth * minVth
                        - minVref * 2.0 * maxVoutVth * (minVth + dVout)) * r1Value * r1Value;

                if (d > 0) {
                    double root = Math.sqrt(d);
                    double r2Value = (r1Value * root * (minVref - minVth)
                            + ((maxVref * minVth - (dVref + minVth) * minVref) * r1Value * r4Value
                            + (minVout * minVth - (minVth + minVout) * minVref + minVref * minVref) * r1Value * r1Value)
                            * maxVth
                            + ((minVth * minVth + maxVref * minVth) * minVref - maxVref * minVth * minVth
                            - minVref * minVref * minVth) * r1Value * r4Value
                            + ((minVth * minVth - minVout * minVth + maxVoutVth * 2.0) * minVref - maxVoutVth * minVth
                            - minVref * minVref * (minVth + dVout)) * r1Value * r1Value)
                            / ((minVth - maxVref) * root
                            - ((maxVref * minVth + (maxVref - minVth) * minVref - maxVref * maxVref) * r4Value
                            + ((minVth - minVout * 2.0 + maxVref) * minVref + minVout * minVth
                            + (minVout - minVth * 2.0) * maxVref) * r1Value) * maxVth
                            - ((minVth - maxVref) * minVref + (maxVref - minVth) * maxVref) * minVth * r4Value
                            - ((minVth * 2.0 * (minVth - minVout) + maxVoutVth) * maxVref - maxVoutVth * minVth
                            + ((minVout + maxVout - minVth) * minVth - maxVref * (minVth + dVout)) * minVref) * r1Value);
                    double r3Value = (root + ((minVref - minVout) * r1Value - dVref * r4Value) * maxVth
                            + dVref * minVth * r4Value + (maxVoutVth - minVref * (minVth + dVout)) * r1Value)
                            / (dVref * 2.0 * (maxVth - minVth));

                    // Only non-negative exact values are rounded and scored. A negative one means
                    // no real resistor fits this R1/R4 pair, so the pair is skipped.
                    if (r2Value >= 0 && r3Value >= 0) {
                        // roundToNearestPair fills sol1 with the series values around r2Value. The
                        // loops below walk down from the returned index to 0 and try every pair of
                        // neighbours.
                        int q1 = ESeries.roundToNearestPair(r2Value, toleranceValues, sol1);
                        int q2 = ESeries.roundToNearestPair(r3Value, toleranceValues, sol2);

                        do {
                            q1--;
                            double r2 = sol1[q1];
                            int n = q2;
                            do {
                                n--;
                                double r3 = sol2[n];
                                // vthLow is the low threshold with the output at minVout through
                                // R3. highError uses R3+R4 in series from maxVout, which is the
                                // unloaded open-drain high threshold.
                                double vthLow = ((maxVref * r2 + minVref * r1Value) * r3 + minVout * r1Value * r2)
                                        / (r2 * r3 + (r3 + r2) * r1Value);
                                double r12 = r1Value * r2;
                                double r34 = r4Value + r3;
                                double lowError = vthLow - minVth;
                                double highError = (maxVout * r12 + (minVref * r1Value + maxVref * r2) * r34)
                                        / ((r2 + r1Value) * r34 + r12) - maxVth;
                                // Each error is divided by its target to make it relative. A zero
                                // target keeps the signed difference.
                                if (minVth != 0)
                                    lowError = Math.abs(lowError / minVth);
                                if (maxVth != 0)
                                    highError = Math.abs(highError / maxVth);

                                // Keep the combination with the smallest relative threshold error
                                double error = lowError + highError;
                                if (error < min) {
                                    // The Ideal fields receive the exact R2 and R3 for this R1/R4
                                    // pair, while the Std fields receive the series pair. R1 and
                                    // R4 are series values in both.
                                    r1Ideal = r1Value;
                                    r1Std = r1Value;
                                    r2Ideal = r2Value;
                                    r2Std = r2;
                                    r3Ideal = r3Value;
                                    r3Std = r3;
                                    r4Ideal = r4Value;
                                    r4Std = r4Value;
                                    min = error;
                                }
                            } while (n > 0);
                        } while (q1 > 0);
                    }
                }
            } while (r1Iter.hasNext());
            // Rewinds R1 so that the next R4 scans the same R1 values again from 10k.
            r1Iter.reset();
        }
    }

    // Computes R1..R3 of the open-drain output with a load for the given R4 and load;
    // returns false if there is no valid solution
    private boolean solveFeasible(double vLoad, double r4, double rLoad, double[] toleranceValues) {
        // Exact mode uses R1 = 10k. On success R1 to R3 are written but R4 is not, so the caller
        // stores the R4 it passed. On failure no field changes.
        if (toleranceValues == null) {
            double result = sqrtDiscriminant(vLoad, 10000.0, r4, rLoad);

            if (result > 0) {
                double r2Value = solveCoefficientA(vLoad, 10000.0, r4, rLoad, result);
                double r3Value = solveCoefficientB(vLoad, 10000.0, r4, rLoad, result);

                if (r2Value >= 0 && r3Value >= 0) {
                    r1Ideal = 10000.0;
                    r1Std = 10000.0;
                    r2Ideal = r2Value;
                    r2Std = r2Value;
                    r3Ideal = r3Value;
                    r3Std = r3Value;

                    return true;
                }
            }

            return false;
        }

        // Series mode clears R1 to R3 to -1 first, so a failed search leaves no solution behind
        // and hasSolution turns false.
        r3Ideal = -1;
        r3Std = -1;
        r2Ideal = -1;
        r2Std = -1;
        r1Ideal = -1;
        r1Std = -1;

        double[] sol1 = new double[2];
        double[] sol2 = new double[2];
        ESeries.ValueIterator r1Iter = ESeries.ceilingIterator(10000.0, toleranceValues);
        // The best candidate is held in locals and written only after the whole R1 scan, whereas
        // solveOpenDrainResistors writes fields as it goes.
        double bestR1 = -1;
        double bestR2 = -1;
        double bestR3 = -1;
        double bestR2Series = -1;
        double bestR3Series = -1;
        double min = Double.MAX_VALUE;

        do {
            // R4, the load and vLoad stay fixed; only R1 varies, from 10k upward through the
            // iterator.
            double mid = r1Iter.current();
            double result = sqrtDiscriminant(vLoad, mid, r4, rLoad);

            if (result > 0) {
                double r2Value = solveCoefficientA(vLoad, mid, r4, rLoad, result);
                double r3Value = solveCoefficientB(vLoad, mid, r4, rLoad, result);

                if (r2Value >= 0 && r3Value >= 0) {
                    int q1 = ESeries.roundToNearestPair(r2Value, toleranceValues, sol1);
                    int q2 = ESeries.roundToNearestPair(r3Value, toleranceValues, sol2);

                    do {
                        q1--;
                        double r2 = sol1[q1];
                        int n = q2;
                        do {
                            n--;
                            double r3 = sol2[n];
                            // The candidate is scored with the threshold forms for an output
                            // switching between minVout and maxVout through R3. These forms
                            // contain neither R4 nor the load.
                            double r12 = mid * r2;
                            double denom = r2 * r3 + mid * r3 + r12;
                            double refPart = (maxVref * r2 + minVref * mid) * r3;
                            double vthLow = (minVout * r12 + refPart) / denom;
                            double vthHigh = (refPart + maxVout * r12) / denom;
                            double lowError = vthLow - minVth;
                            double highError = vthHigh - maxVth;
                            if (minVth != 0)
                                lowError = Math.abs(lowError / minVth);
                            if (maxVth != 0)
                                highError = Math.abs(highError / maxVth);

                            // Keep the combination with the smallest relative threshold error
                            double error = lowError + highError;
                            if (error < min) {
                                min = error;
                                bestR1 = mid;
                                bestR3Series = r3;
                                bestR3 = r3Value;
                                bestR2 = r2Value;
                                bestR2Series = r2;
                            }
                        } while (n > 0);
                    } while (q1 > 0);
                }
            }
        } while (r1Iter.hasNext());

        // min keeps Double.MAX_VALUE only when no candidate was scored, which is the failure case.
        if (min < Double.MAX_VALUE) {
            r1Ideal = bestR1;
            r1Std = bestR1;
            // The exact R1 equals the series R1, because R1 is taken straight from the series
            // iterator.
            r2Ideal = bestR2;
            // The Ideal fields keep the exact solution and the Std fields hold the series values
            // that were picked.
            r2Std = bestR2Series;
            r3Ideal = bestR3;
            r3Std = bestR3Series;

            return true;
        }

        return false;
    }

    @Override
    public void simulate(int type, String[] params, double[] toleranceValues, double[] vac, double[] idc) throws CalcException {
        // Only the threshold tuning output is handled. params[0] is parsed as R2 and params[1] as
        // R1, in the column order R2, R1 set in getOutputs, and both the exact and series fields
        // take each parsed value. Any other type leaves the state unchanged.
        if (type == R.string.TuneLblTh)
            try {
                r2Std = r2Ideal = UnitFormatter.parseValue(params[0]);
                r1Std = r1Ideal = UnitFormatter.parseValue(params[1]);
            } catch (NumberFormatException x) {
                // A parse failure is rethrown as CalcException with the same message.
                throw new CalcException(x.getMessage());
            }
    }

    @Override
    public Component findProperty(String key, boolean extended) {
        // Returns the exact and series values for the four resistors. Rload and Vload pass the
        // same value twice because they are never rounded. Any other key gives null.
        switch (key) {
        case "R1":
            return new Component(this, key, 1,
                    r1Ideal, r1Std);
        case "R2":
            return new Component(this, key, 1,
                    r2Ideal, r2Std);
        case "R3":
            return new Component(this, key, 1,
                    r3Ideal, r3Std);
        case "R4":
            return new Component(this, key, 1,
                    r4Ideal, r4Std);
        case "Rload":
            return new Component(this, key, 1,
                    rload, rload);
        case "Vload":
            return new Component(this, key, -11,
                    vload, vload);
        }

        return null;
    }

    @Override
    public ArrayList listProperties(boolean extended) {
        // Entries follow a fixed order: R1 to R3, the output-stage parts, the supply and output
        // levels, then the thresholds and divider currents.
        ArrayList list = new ArrayList();

        list.add(new Component(this, "R1", 1, r1Ideal, r1Std));
        list.add(new Component(this, "R2", 1, r2Ideal, r2Std));
        list.add(new Component(this, "R3", 1, r3Ideal, r3Std));

        // Open-drain adds R4 and Rload before U1. Push-pull lists only U1 with its output-type
        // detail.
        switch (outType) {
        case PushPull: {
            list.add((new Component(this, "U1",
                    47,
                    TheApp.loadString(R.string.LblCmp))
            ).addDetail(TheApp.loadString(R.string.ICOutType),
                    TheApp.loadString(R.string.LblOutPushPull)));
            break;
        }

        case OpenDrain: {
            list.add(new Component(this, "R4", 1, r4Ideal, r4Std));
            list.add(new Component(this, "Rload", 1, rload, rload));
            list.add((new Component(this, "U1",
                    47,
                    TheApp.loadString(R.string.LblCmp))
            ).addDetail(TheApp.loadString(R.string.ICOutType),
                    TheApp.loadString(R.string.LblOutOpenCollDrain)));
            break;
        }
        }

        // Voltages are shown as entered, formatted with UnitFormatter.formatVolt; MinVo reuses
        // minVout directly.
        list.add(new Component(this, "MinVref", -49,
                UnitFormatter.formatVolt(minVref)));
        list.add(new Component(this, "MaxVref", -49,
                UnitFormatter.formatVolt(maxVref)));
        list.add(new Component(this, "MaxVout", -49,
                UnitFormatter.formatVolt(maxVout)));
        list.add(new Component(this, "MinVo", -49,
                UnitFormatter.formatVolt(minVout)));

        // The high output level, including any load, is computed first. The same variable is then
        // reused for the high threshold when a solution exists.
        double newMaxVth = computeMaxVo();
        list.add(new Component(this, "MaxVo", -49,
                UnitFormatter.formatVolt(newMaxVth)));

        list.add(new Component(this, "Vload", -49,
                UnitFormatter.formatVolt(vload)));

        // Thresholds are computed from the Std values, so they show what the chosen parts give
        // rather than the targets.
        if (hasSolution()) {
            newMaxVth = computeMaxVth();
            double newMinVth = computeMinVth();

            list.add(new Component(this, "MinVth", -49,
                    TheApp.formatString(R.string.InvCompSchMinVth1,
                            UnitFormatter.formatVolt(newMinVth))));
            list.add(new Component(this, "MaxVth", -49,
                    TheApp.formatString(R.string.InvCompSchMaxVth1,
                            UnitFormatter.formatVolt(newMaxVth))));

            // Divider currents at each threshold: through R1 from maxVref down to the threshold,
            // and through R2 from the threshold to minVref. With R1 = R2 = 10k, references of -5 V
            // and 5 V, and thresholds of -1 V and 1 V, Ir1 is 0.6 mA and 0.4 mA, and Ir2 is 0.4 mA
            // and 0.6 mA.
            list.add(new Component(this, "Ir1", -49,
                    TheApp.formatString(R.string.InvCompSchCurrent2,
                            UnitFormatter.formatAmpere((maxVref - newMinVth) / r1Std),
                            UnitFormatter.formatAmpere((maxVref - newMaxVth) / r1Std))));
            list.add(new Component(this, "Ir2", -49,
                    TheApp.formatString(R.string.InvCompSchCurrent2,
                            UnitFormatter.formatAmpere((newMinVth - minVref) / r2Std),
                            UnitFormatter.formatAmpere((newMaxVth - minVref) / r2Std))));
        } else {
            // Without R1 and R2, the thresholds read as no solution and the current labels stay
            // empty.
            list.add(new Component(this, "MinVth", -49,
                    TheApp.formatString(R.string.InvCompSchMinVth1,
                            TheApp.loadString(R.string.SchNoSolution))));
            list.add(new Component(this, "MaxVth", -49,
                    TheApp.formatString(R.string.InvCompSchMaxVth1,
                            TheApp.loadString(R.string.SchNoSolution))));

            list.add(new Component(this, "Ir1", -49, ""));
            list.add(new Component(this, "Ir2", -49, ""));
        }

        return list;
    }

    @Override
    public float[][] getPoints() {
        return new float[][]{
                {1},
                {1, 1},
                {1, 1},
                {1, 1}
        };
    }

    @Override
    public ArrayList listElements(boolean extended) {
        // Short summary holding only the two computed thresholds, or the no-solution text when R1
        // or R2 is missing.
        ArrayList elements = new ArrayList();

        if (hasSolution()) {
            elements.add(new StringPair(
                    TheApp.loadString(R.string.InvCompMinVth),
                    UnitFormatter.formatVolt(computeMinVth())));
            elements.add(new StringPair(
                    TheApp.loadString(R.string.InvCompMaxVth),
                    UnitFormatter.formatVolt(computeMaxVth())));
        } else {
            String na = TheApp.loadString(R.string.SchNoSolution);

            elements.add(new StringPair(
                    TheApp.loadString(R.string.InvCompMinVth), na));
            elements.add(new StringPair(
                    TheApp.loadString(R.string.InvCompMaxVth), na));
        }

        return elements;
    }

    @Override
    public ArrayList listChildren(boolean extended) {
        // Any type other than OpenDrain gets the push-pull drawing.
        switch (outType) {
        case OpenDrain:
            return openDrainLayout();

        default:
            return pushPullLayout();
        }
    }

    @Override
    public void computeAll(double[] toleranceValues, double[] vac, double[] idc) {
        // Every solve starts from a clean state: all resistors -1, no load and vload 0. A branch
        // that cannot solve therefore leaves hasSolution false, and any earlier load is dropped.
        r4Ideal = r3Ideal = r2Ideal = r1Ideal = r4Std = r3Std = r2Std = r1Std = -1;
        rload = -1;
        vload = 0;

        // Equal thresholds mean no hysteresis: R3 stays -1 and only the divider is sized. The
        // checks in loadProperties give minVref < minVth < maxVref here, so R2 is positive.
        // Example: references of -5 V and 5 V with a 1 V threshold give R2 = 6*10k/4 = 15k, and
        // (5*15k - 5*10k)/25k = 1 V.
        if (minVth == maxVth) {
            if (toleranceValues == null) {
                r1Ideal = r1Std = 10000.0;
                r2Std = r2Ideal = (minVth - minVref) * 10000.0 / (maxVref - minVth);

                switch (outType) {
                case OpenDrain:
                    // Open-drain only adds R4 at 10k. It does not change the threshold, because
                    // without R3 computeMaxVth returns the plain divider.
                    r4Ideal = 10000.0;
                    r4Std = 10000.0;
                    return;
                default:
                    return;
                }
            }

            // With a series, the first entry of closestValues for 10k supplies the parts: its yMin
            // becomes R2, and its xMin and xMax become the exact and series R1.
            Quad picks = (Quad) CircuitElement.closestValues(this, 10000.0, toleranceValues).get(0);
            r2Std = r2Ideal = picks.yMin;
            r1Ideal = picks.xMin;
            r1Std = picks.xMax;

            switch (outType) {
            case OpenDrain:
                r4Ideal = 10000.0;
                // The exact R4 stays at 10k while the series value is rounded, so the Ideal/Std
                // pair shows the difference.
                r4Std = ESeries.roundToNearest(10000.0, toleranceValues);
                return;
            default:
                return;
            }
        }

        if (toleranceValues == null) {
            // Exact mode with hysteresis: R1 is fixed at 10k and the other resistors are scaled
            // from it.
            r1Ideal = r1Std = 10000.0;

            switch (outType) {
            case PushPull: {
                // swingMinusGap is the output swing minus the threshold gap. With the defaults
                // (references of -5 V and 5 V, outputs of -4.5 V and 4.5 V, thresholds of -1 V and
                // 1 V) it is 9 - 2 = 7, R2 = 35/35*10k = 10k and R3 = -35/-20*10k = 17.5k. A
                // negative result is clamped to -1, which marks that resistor unsolved.
                double swingMinusGap = maxVout + minVth - maxVth - minVout;
                r2Std = r2Ideal = Math.max((minVth * maxVout - minVref * swingMinusGap - maxVth * minVout) * r1Ideal
                        / (maxVth * minVout + maxVref * swingMinusGap - minVth * maxVout), -1.0);
                double v1 = swingMinusGap * minVref + minVout * maxVth;
                r3Std = r3Ideal = Math.max((v1 - maxVout * minVth) * r1Ideal
                        / ((maxVth - minVth) * (minVref - maxVref)), -1.0);
                return;
            }

            case OpenDrain: {
                // Open-drain without a series is solved with R4 fixed at 10k.
                solveOpenDrainResistors(10000.0, null);
                return;
            }

            default:
                return;
            }
        }

        switch (outType) {
            case PushPull: {
                double swingMinusGap = maxVout + minVth - maxVth - minVout;
                // Series mode first reduces R2 and R3 to fixed multiples of R1. If either multiple
                // is zero or negative, the search is skipped and every resistor stays -1.
                double r2Ratio = (minVth * maxVout - swingMinusGap * minVref - maxVth * minVout) /
                        (maxVth * minVout + maxVref * swingMinusGap - minVth * maxVout);
                double r3Ratio = (swingMinusGap * minVref + maxVth * minVout - maxVout * minVth) /
                        ((maxVth - minVth) * (minVref - maxVref));
                if (!(r2Ratio <= 0) && !(r3Ratio <= 0)) {
                    double[] sol1 = new double[2];
                    double[] sol2 = new double[2];
                    ESeries.ValueIterator r1Iter = ESeries.ceilingIterator(10000.0, toleranceValues);
                    double deviation = Double.MAX_VALUE;

                    // For each R1 from the iterator, the exact R2 and R3 follow from the ratios,
                    // and every combination of their series neighbours is scored. The Ideal fields
                    // keep the exact values that belong to the winning R1.
                    do {
                        double r1Value = r1Iter.current();
                        double r2Value = r2Ratio * r1Value;
                        double r3Value = r3Ratio * r1Value;
                        int q1 = ESeries.roundToNearestPair(r2Value, toleranceValues, sol1);
                        int q2 = ESeries.roundToNearestPair(r3Value, toleranceValues, sol2);

                        do {
                            q1--;
                            double r2 = sol1[q1];
                            int n = q2;
                            do {
                                n--;
                                double r3 = sol2[n];
                                double r12 = r1Value * r2;
                                double denom = r2 * r3 + r1Value * r3 + r12;
                                double refPart = (maxVref * r2 + minVref * r1Value) * r3;
                                // These are the same forms as computeMinVth and the push-pull
                                // branch of computeMaxVth, rewritten over one shared denominator.
                                double vthLow = (minVout * r12 + refPart) / denom;
                                double vthHigh = (refPart + maxVout * r12) / denom;
                                double lowError = vthLow - minVth;
                                if (minVth != 0)
                                    lowError = Math.abs(lowError / minVth);
                                double highError = vthHigh - maxVth;
                                if (maxVth != 0)
                                    highError = Math.abs(highError / maxVth);

                                // Find minimum relative error for target Vth values
                                double result = lowError + highError;
                                if (result < deviation) {
                                    r1Ideal = r1Value;
                                    r1Std = r1Value;
                                    r2Ideal = r2Value;
                                    r2Std = r2;
                                    r3Ideal = r3Value;
                                    r3Std = r3;
                                    deviation = result;
                                }
                            } while (n > 0);
                        } while (q1 > 0);
                    } while (r1Iter.hasNext());
                    return;
                }
                return;
            }

            case OpenDrain: {
                // Passing -1 lets the open-drain search choose R4 as well, from 10k up to 100k.
                solveOpenDrainResistors(-1, toleranceValues);
                return;
            }

            default:
                return;
        }
    }

    // Stores a user-entered component value; R3 must not be zero and values must be positive
    @Override
    public void setValue(String key, double value) throws CalcException {
        // R3 is tested for zero first so the message can show the rejected value.
        if (key.equals("R3")) {
            if (value == 0) {
                String vs = UnitFormatter.formatResistance(value);
                throw new CalcException(TheApp.formatString(
                        R.string.SchExInvalidVal2, key, vs));
            }

            r3Ideal = r3Std = value;
        } else if (key.equals("Vload"))
            vload = value;

        // R3 and Vload have already been stored by this point, so a negative value for either is
        // kept in the field before this exception is raised.
        if (value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));

        // Only R1, R2 and R4 are stored here. Any other key, such as Rload, is only checked for
        // positivity.
        switch (key) {
            case "R1":
                r1Ideal = r1Std = value;
                return;
            case "R2":
                r2Ideal = r2Std = value;
                return;
            case "R4":
                r4Ideal = r4Std = value;
                return;
        }
    }

    // Sets one component value and recomputes the other resistors to keep the target thresholds.
    // If not possible, throw exception with error message
    @Override
    public void setSweep(String key, double value, double[] toleranceValues, double[] vac, double[] idc) throws CalcException {
        // Without a solved divider there is nothing to keep consistent, so the call returns
        // without an error.
        if (r1Std < 0 || r2Std < 0)
            return;

        if (minVth == maxVth) {
            if (value <= 0)
                throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));

            // Only the divider ratio matters here: the swept resistor is stored exactly, and the
            // other is solved and rounded. Example with references of -5 V and 5 V and a 1 V
            // threshold: R1 = 20k gives R2 = 6*20k/4 = 30k, and R2 = 30k gives R1 = 4*30k/6 = 20k.
            // R4, Rload and Vload are just stored.
            switch (key) {
                case "R1":
                    r1Ideal = r1Std = value;
                    r2Ideal = (minVth - minVref) * value / (maxVref - minVth);
                    r2Std = ESeries.roundToNearest(r2Ideal, toleranceValues);
                    break;
                case "R2":
                    r2Ideal = r2Std = value;
                    r1Ideal = (maxVref - minVth) * value / (minVth - minVref);
                    r1Std = ESeries.roundToNearest(r1Ideal, toleranceValues);
                    break;
                case "R4":
                    r4Ideal = r4Std = value;
                    break;
                case "Rload":
                    rload = value;
                    break;
                case "Vload":
                    vload = value;
                    break;
            }

            return;
        }

        switch (outType) {
            case PushPull: {
                if (value <= 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));

                // swingMinusGap is the output swing with the threshold gap taken away. The push-pull
                // ratios are linear in the swept resistor.
                double swingMinusGap = maxVout + minVth - maxVth - minVout;

                switch (key) {
                    // With the defaults R2 equals R1 and R3 is 1.75 times R1, so R1 = 20k gives R2
                    // = 20k and R3 = 35k before rounding.
                    case "R1":      // R1 is swept
                        r1Ideal = r1Std = value;
                        r2Ideal = (minVth * maxVout - swingMinusGap * minVref - maxVth * minVout) * value /
                                (maxVth * minVout + maxVref * swingMinusGap - minVth * maxVout);
                        r3Ideal = (swingMinusGap * minVref + minVout * maxVth - minVth * maxVout) * value /
                                ((maxVth - minVth) * (minVref - maxVref));
                        // Negative results are clamped to -1 before rounding, the same unsolved
                        // marker computeAll uses.
                        r2Ideal = Math.max(r2Ideal, -1.0);
                        r3Ideal = Math.max(r3Ideal, -1.0);
                        r2Std = ESeries.roundToNearest(r2Ideal, toleranceValues);
                        r3Std = ESeries.roundToNearest(r3Ideal, toleranceValues);
                        return;
                    case "R2":      // R2 is swept
                        r2Ideal = r2Std = value;
                        // With the defaults the R1 factor is -35/-35 = 1 and the R3 factor is
                        // -35/-20 = 1.75, the inverse of the R1 case.
                        r1Ideal = (minVth * maxVout - maxVth * minVout - maxVref * swingMinusGap) * value /
                                (swingMinusGap * minVref + maxVth * minVout - minVth * maxVout);
                        r3Ideal = (maxVout * minVth - minVout * maxVth - swingMinusGap * maxVref) * value /
                                ((maxVth - minVth) * (minVref - maxVref));
                        r1Ideal = Math.max(r1Ideal, -1.0);
                        r3Ideal = Math.max(r3Ideal, -1.0);
                        r1Std = ESeries.roundToNearest(r1Ideal, toleranceValues);
                        r3Std = ESeries.roundToNearest(r3Ideal, toleranceValues);
                        return;
                    case "R3":      // R3 is swept
                        r3Ideal = r3Std = value;
                        // With the defaults, R1 = -20/-35 times R3, so R3 = 17.5k gives R1 = 10k,
                        // and R2 = 20*17.5k/35 = 10k.
                        r1Ideal = (maxVth - minVth) * (minVref - maxVref) * value /
                                (swingMinusGap * minVref + maxVth * minVout - minVth * maxVout);
                        r2Ideal = (maxVth - minVth) * (maxVref - minVref) * value /
                                (maxVth * minVout + maxVref * swingMinusGap - minVth * maxVout);
                        r1Ideal = Math.max(r1Ideal, -1.0);
                        r2Ideal = Math.max(r2Ideal, -1.0);
                        r1Std = ESeries.roundToNearest(r1Ideal, toleranceValues);
                        r2Std = ESeries.roundToNearest(r2Ideal, toleranceValues);
                        return;
                    default:
                        return;
                }
            }

            case OpenDrain: {
                // Rload and Vload are handled before the positive-value check. A negative Rload
                // removes the load, and Vload may take any value.
                if (key.equals("Rload")) {
                    if (value > 0) {
                        // The resistors are re-solved with the current vload and series R4 before
                        // rload is stored, so a failed solve leaves rload unchanged. In series
                        // mode, however, solveFeasible has already reset R1 to R3 to -1 by then.
                        if (!solveFeasible(vload, r4Std, value, toleranceValues))
                            throw new CalcException(TheApp.formatString(R.string.SchExValTooLow2,
                                    key, UnitFormatter.formatResistance(value)));
                        rload = value;
                        return;
                    }
                    if (!(value < 0))
                        throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
                                key, UnitFormatter.formatResistance(value)));
                    // A negative value removes the load and reruns the unloaded search at the
                    // current series R4.
                    rload = -1;
                    solveOpenDrainResistors(r4Std, toleranceValues);
                    return;
                }

                if (key.equals("Vload")) {
                    // Vload only affects the solution while a load is present; without one it is
                    // simply stored for later.
                    if (rload > 0) {
                        if (!solveFeasible(value, r4Std, rload, toleranceValues))
                            throw new CalcException(TheApp.formatString(R.string.SchExValTooLow2,
                                    key, UnitFormatter.formatResistance(value)));
                        vload = value;
                        return;
                    }
                    vload = value;
                    return;
                }

                if (value <= 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));

                switch (key) {
                    case "R1": {    // R1 is swept
                        // Unloaded R1 sweep: R2 and R3 come from a discriminant and closed forms
                        // in the swept R1 and the exact R4, like those in solveOpenDrainResistors.
                        if (rload <= 0) {
                            double dVref = maxVref - minVref;
                            double dVout = maxVout - minVout;
                            double maxVoutVth = maxVout * minVth;
                            double dVref2 = dVref * dVref;

                            double d = (dVref2 * r4Ideal * r4Ideal + ((minVth * 2.0 - minVout) * maxVref
                                    + (minVout - maxVref - minVth * 2.0 + minVref) * minVref) * 2.0 * value * r4Ideal
                                    + (minVref - minVout) * (minVref - minVout) * value * value) * maxVth * maxVth
                                    + ((((minVth * 2.0 + dVout) * minVth + (minVout + maxVout) * maxVref) * minVref
                                    - maxVref * minVth * (minVth * 2.0 + dVout) - (minVout + maxVout) * minVref * minVref)
                                    * value * r4Ideal - dVref2 * minVth * r4Ideal * r4Ideal
                                    + (((minVth + minVout) * maxVout + (minVth - minVout) * minVout) * minVref
                                    - maxVout * minVout * minVth - minVref * minVref * (minVth + dVout)) * value * value)
                                    * 2.0 * maxVth + dVref2 * minVth * minVth * r4Ideal * r4Ideal
                                    + (((minVth * minVth - minVout * minVth - maxVoutVth) * maxVref - maxVoutVth * minVth) * minVref
                                    + maxVref * maxVout * minVth * minVth
                                    + minVref * minVref * (minVout * minVth + maxVoutVth - minVth * minVth)) * 2.0 * value * r4Ideal
                                    + (minVref * minVref
                                    * (minVth * minVth + maxVout * 2.0 * (minVth - minVout) - minVout * 2.0 * minVth
                                    + minVout * minVout + maxVout * maxVout)
                                    + maxVout * maxVout * minVth * minVth - minVref * 2.0 * maxVoutVth * (minVth + dVout))
                                    * value * value;

                            // A non-positive discriminant rejects the value before any field
                            // changes.
                            if (d <= 0)
                                throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
                                        key, UnitFormatter.formatResistance(value)));

                            double root = Math.sqrt(d);
                            r1Ideal = value;
                            r1Std = value;
                            double r2Value = (value * root * (minVref - minVth)
                                    + ((maxVref * minVth - (dVref + minVth) * minVref) * value * r4Ideal
                                    + (minVout * minVth - (minVth + minVout) * minVref + minVref * minVref)
                                    * value * value) * maxVth
                                    + ((minVth + maxVref) * minVref - maxVref * minVth - minVref * minVref)
                                    * minVth * value * r4Ideal
                                    + (((minVth - minVout) * minVth + maxVoutVth * 2.0) * minVref - maxVoutVth * minVth
                                    - minVref * minVref * (minVth + dVout)) * value * value)
                                    / ((minVth - maxVref) * root
                                    - ((maxVref * minVth + (maxVref - minVth) * minVref - maxVref * maxVref) * r4Ideal
                                    + ((minVth - minVout * 2.0 + maxVref) * minVref + minVout * minVth
                                    + (minVout - minVth * 2.0) * maxVref) * value) * maxVth
                                    - ((minVth - maxVref) * minVref + (maxVref - minVth) * maxVref) * minVth * r4Ideal
                                    - ((minVth * 2.0 * (minVth - minVout) + maxVoutVth) * maxVref - maxVoutVth * minVth
                                    + ((minVout + maxVout - minVth - maxVref) * minVth - maxVref * dVout) * minVref)
                                    * value);
                            double r3Value = (root + ((minVref - minVout) * value - dVref * r4Ideal) * maxVth
                                    + dVref * minVth * r4Ideal + (maxVoutVth - minVref * (minVth + dVout)) * value)
                                    / (dVref * 2.0 * (maxVth - minVth));
                            // Negative roots are clamped to -1 and then rounded, without raising
                            // an error.
                            r2Ideal = Math.max(r2Value, -1.0);
                            r3Ideal = Math.max(r3Value, -1.0);
                            r2Std = ESeries.roundToNearest(r2Ideal, toleranceValues);
                            r3Std = ESeries.roundToNearest(r3Ideal, toleranceValues);
                            return;
                        }

                        // With a load, the shared helpers solve R2 and R3 for the swept R1, the
                        // series R4 and the current load. Fields change only when both results are
                        // non-negative.
                        double root = sqrtDiscriminant(vload, value, r4Std, rload);
                        if (root > 0) {
                            double r2Value = solveCoefficientA(vload, value, r4Std, rload, root);
                            double r3Value = solveCoefficientB(vload, value, r4Std, rload, root);
                            if (r2Value >= 0 && r3Value >= 0) {
                                r1Ideal = value;
                                r1Std = value;
                                r2Ideal = r2Value;
                                r3Ideal = r3Value;
                                r2Std = ESeries.roundToNearest(r2Value, toleranceValues);
                                r3Std = ESeries.roundToNearest(r3Value, toleranceValues);
                                return;
                            }
                        }
                        throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
                                key, UnitFormatter.formatResistance(value)));
                    }
                    case "R2": {    // R2 is swept
                        if (rload <= 0) {
                            // Unloaded R2 sweep: the roles swap, and R1 and R3 are solved from a
                            // discriminant in the swept R2 and the exact R4.
                            double dVth = maxVth - minVth;
                            double d = (minVref * dVth * dVth * (minVref - maxVref * 2.0) + maxVref * maxVref * dVth * dVth)
                                    * r4Ideal * r4Ideal
                                    + ((maxVref * minVth * (minVth * 2.0 - minVout + maxVout)
                                    - maxVref * maxVref * (minVout + maxVout)) * maxVth
                                    + minVref * (maxVref * minVth * (minVth - minVout - maxVout) + maxVout * minVth * minVth
                                    + ((minVout - minVth * 2.0 - maxVout) * minVth + (minVout + maxVout) * maxVref) * maxVth
                                    + maxVth * maxVth * (minVth * 2.0 - minVout - maxVref))
                                    - maxVout * maxVref * minVth * minVth
                                    + maxVref * maxVref * minVth * (minVout + maxVout - minVth)
                                    + maxVth * maxVth * maxVref * (minVout - minVth * 2.0 + maxVref))
                                    * 2.0 * value * r4Ideal
                                    + (maxVref * maxVref
                                    * (minVth * minVth + maxVout * 2.0 * (minVth - minVout)
                                    + (minVout - minVth * 2.0) * minVout + maxVout * maxVout)
                                    + maxVout * minVth * (maxVout * minVth + maxVref * 2.0 * (minVout - minVth - maxVout))
                                    + maxVth * ((((minVth + minVout) * maxVout + (minVth - minVout) * minVout) * maxVref
                                    - maxVout * minVout * minVth + maxVref * maxVref * (minVout - minVth - maxVout))
                                    * 2.0 + (minVout - maxVref) * maxVth * (minVout - maxVref))) * value * value;

                            if (d <= 0)
                                throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
                                        key, UnitFormatter.formatResistance(value)));

                            double root = Math.sqrt(d);
                            r2Ideal = value;
                            r2Std = value;
                            double r1Value = (value * root * (maxVref - minVth)
                                    + ((minVth * minVth - maxVref * minVth + (maxVref - minVth) * maxVth) * minVref
                                    - maxVref * minVth * minVth + maxVth * maxVref * (minVth - maxVref)
                                    + maxVref * maxVref * minVth) * value * r4Ideal
                                    + (maxVout * minVth * minVth
                                    + maxVref * minVth * (minVout - maxVout * 2.0 - minVth)
                                    + ((minVth + minVout) * maxVref - minVout * minVth - maxVref * maxVref) * maxVth
                                    + maxVref * maxVref * (minVth - minVout + maxVout)) * value * value)
                                    / ((minVth - minVref) * root
                                    - ((minVth * minVth + maxVref * minVth - (minVth + maxVref) * maxVth) * minVref
                                    - maxVref * minVth * minVth + maxVref * maxVth * minVth
                                    + minVref * minVref * dVth) * r4Ideal
                                    - ((minVth * minVth - minVout * minVth - maxVout * minVth) * maxVref
                                    + maxVout * minVth * minVth
                                    + ((minVth * 2.0 - minVout - maxVref) * maxVth - minVth * 2.0 * minVth
                                    + (minVth - minVout + maxVout) * maxVref + minVout * 2.0 * minVth
                                    - maxVout * minVth) * minVref
                                    + ((minVout * 2.0 - minVth) * maxVref - minVout * minVth) * maxVth) * value);
                            double r3Value = (root + (maxVref * minVth + minVref * dVth - maxVref * maxVth) * r4Ideal
                                    + ((minVth - minVout + maxVout) * maxVref - maxVout * minVth
                                    + maxVth * (minVout - maxVref)) * value)
                                    / (dVth * 2.0 * (maxVref - minVref));
                            r1Ideal = Math.max(r1Value, -1.0);
                            r3Ideal = Math.max(r3Value, -1.0);
                            r1Std = ESeries.roundToNearest(r1Ideal, toleranceValues);
                            r3Std = ESeries.roundToNearest(r3Ideal, toleranceValues);
                            return;
                        }

                        // With a load R1 and R3 are solved again for the swept R2
                        double oldR2 = r2Ideal;
                        // The formulas below read r2Ideal, so it is set to the swept value first
                        // and restored from oldR2 if no non-negative R1 and R3 exist.
                        r2Ideal = value;
                        double d = (minVth * minVth - maxVref * 2.0 * minVth + maxVref * maxVref)
                                * r2Ideal * r2Ideal * r4Ideal * r4Ideal * vload * vload
                                + ((((minVth * minVth - maxVref * minVth + (maxVref - minVth) * maxVth) * minVref
                                - maxVref * minVth * minVth + (maxVref * minVth - maxVref * maxVref) * maxVth
                                + maxVref * maxVref * minVth) * 2.0 * r2Ideal * r4Ideal * r4Ideal
                                + (maxVout * minVth * minVth + maxVref * minVth * (minVout - minVth - maxVout * 2.0)
                                + ((minVth + minVout) * maxVref - minVout * minVth - maxVref * maxVref) * maxVth
                                + maxVref * maxVref * (minVth - minVout + maxVout)) * 2.0 * r2Ideal * r2Ideal * r4Ideal)
                                * rload
                                + (maxVref * minVth * 2.0 * (minVout - minVth)
                                + (maxVref * 2.0 * (minVth + minVout) - minVout * 2.0 * minVth
                                - maxVref * 2.0 * maxVref) * maxVth
                                + maxVref * maxVref * 2.0 * (minVth - minVout)) * r2Ideal * r2Ideal * r4Ideal * r4Ideal)
                                * vload
                                + (((maxVref * -2.0 * minVth * minVth + maxVref * 4.0 * maxVth * minVth
                                - maxVref * 2.0 * maxVth * maxVth) * minVref
                                + minVref * minVref * (minVth * minVth - maxVth * 2.0 * minVth + maxVth * maxVth)
                                + maxVref * maxVref * minVth * minVth
                                - maxVref * 2.0 * maxVref * maxVth * minVth + maxVref * maxVref * maxVth * maxVth)
                                * r4Ideal * r4Ideal
                                + (((minVth * 4.0 * minVth - minVout * 2.0 * minVth + maxVout * 2.0 * minVth) * maxVref
                                + maxVref * maxVref * (minVout * -2.0 - maxVout * 2.0)) * maxVth
                                + ((minVth * 2.0 * minVth - minVout * 2.0 * minVth - maxVout * 2.0 * minVth) * maxVref
                                + maxVout * 2.0 * minVth * minVth
                                + (minVth * -4.0 * minVth + minVout * 2.0 * minVth - maxVout * 2.0 * minVth
                                + (minVout * 2.0 + maxVout * 2.0) * maxVref) * maxVth
                                + maxVth * maxVth * (minVth * 4.0 - minVout * 2.0 - maxVref * 2.0)) * minVref
                                - maxVout * 2.0 * maxVref * minVth * minVth
                                + maxVref * maxVref * (minVth * -2.0 * minVth + minVout * 2.0 * minVth
                                + maxVout * 2.0 * minVth)
                                + maxVth * maxVth * ((minVout * 2.0 - minVth * 4.0) * maxVref + maxVref * 2.0 * maxVref))
                                * r2Ideal * r4Ideal
                                + (maxVref * maxVref * (minVth * minVth + (minVth * 2.0 - minVout * 2.0) * maxVout
                                - minVout * 2.0 * minVth + minVout * minVout + maxVout * maxVout)
                                + maxVout * maxVout * minVth * minVth
                                + ((minVout * 2.0 * minVth - minVth * 2.0 * minVth) * maxVout
                                - maxVout * 2.0 * maxVout * minVth) * maxVref
                                + (((minVth * 2.0 + minVout * 2.0) * maxVout + minVout * 2.0 * minVth
                                - minVout * 2.0 * minVout) * maxVref
                                - maxVout * 2.0 * minVout * minVth
                                + maxVref * maxVref * (minVth * -2.0 + minVout * 2.0 - maxVout * 2.0)) * maxVth
                                + maxVth * maxVth * (minVout * minVout - maxVref * 2.0 * minVout + maxVref * maxVref))
                                * r2Ideal * r2Ideal) * rload * rload
                                + ((((minVth * 4.0 * minVth - minVout * 2.0 * minVth) * maxVref
                                - maxVref * 2.0 * maxVref * minVout) * maxVth
                                + minVref * ((minVth * 2.0 * minVth - minVout * 2.0 * minVth) * maxVref
                                + (minVth * -4.0 * minVth + minVout * 2.0 * minVth + maxVref * 2.0 * minVout) * maxVth
                                + maxVth * maxVth * (minVth * 4.0 - minVout * 2.0 - maxVref * 2.0))
                                + maxVref * maxVref * (minVout * 2.0 * minVth - minVth * 2.0 * minVth)
                                + maxVth * maxVth * ((minVout * 2.0 - minVth * 4.0) * maxVref + maxVref * 2.0 * maxVref))
                                * r2Ideal * r4Ideal * r4Ideal
                                + (maxVref * maxVref * (minVth * 2.0 * minVth + (minVth * 2.0 - minVout * 2.0) * maxVout
                                - minVout * 4.0 * minVth + minVout * 2.0 * minVout)
                                + maxVout * maxVref * (minVout * 2.0 * minVth - minVth * 2.0 * minVth)
                                + (((minVth * 2.0 + minVout * 2.0) * maxVout + minVout * 4.0 * minVth
                                - minVout * 4.0 * minVout) * maxVref
                                - maxVout * 2.0 * minVout * minVth
                                + maxVref * maxVref * (-4.0 * minVth + minVout * 4.0 - maxVout * 2.0)) * maxVth
                                + maxVth * maxVth * (minVout * 2.0 * minVout - 4.0 * maxVref * minVout
                                + maxVref * 2.0 * maxVref)) * r2Ideal * r2Ideal * r4Ideal) * rload
                                + (maxVref * maxVref * (minVth * minVth - minVout * 2.0 * minVth + minVout * minVout)
                                + ((minVout * 2.0 * minVth - minVout * 2.0 * minVout) * maxVref
                                + maxVref * maxVref * (minVout * 2.0 - minVth * 2.0)) * maxVth
                                + maxVth * maxVth * (minVout * minVout - maxVref * 2.0 * minVout + maxVref * maxVref))
                                * r2Ideal * r2Ideal * r4Ideal * r4Ideal;

                        // Fields other than r2Ideal are written only after both R1 and R3 turn out
                        // non-negative.
                        if (d > 0) {
                            double root = Math.sqrt(d);
                            double r1Value = -(r2Ideal * root * (maxVref - minVth)
                                    + (minVth * minVth - maxVref * 2.0 * minVth + maxVref * maxVref)
                                    * r2Ideal * r2Ideal * r4Ideal * vload
                                    + (((minVth * minVth - maxVref * minVth + (maxVref - minVth) * maxVth) * minVref
                                    - maxVref * minVth * minVth + (maxVref * minVth - maxVref * maxVref) * maxVth
                                    + maxVref * maxVref * minVth) * r2Ideal * r4Ideal
                                    + (maxVout * minVth * minVth
                                    + (-minVth * minVth + minVout * minVth - maxVout * 2.0 * minVth) * maxVref
                                    + ((minVth + minVout) * maxVref - minVout * minVth - maxVref * maxVref) * maxVth
                                    + maxVref * maxVref * (minVth - minVout + maxVout)) * r2Ideal * r2Ideal) * rload
                                    + ((minVout * minVth - minVth * minVth) * maxVref
                                    + ((minVth + minVout) * maxVref - minVout * minVth - maxVref * maxVref) * maxVth
                                    + maxVref * maxVref * (minVth - minVout)) * r2Ideal * r2Ideal * r4Ideal)
                                    / (-minVth * root + minVref * root
                                    + (minVth * minVth - maxVref * minVth + (maxVref - minVth) * minVref)
                                    * r2Ideal * r4Ideal * vload
                                    + ((minVref * (minVth * minVth + maxVref * minVth + (-minVth - maxVref) * maxVth)
                                    - maxVref * minVth * minVth + maxVref * maxVth * minVth
                                    + minVref * minVref * (maxVth - minVth)) * r4Ideal
                                    + ((minVth * minVth - minVout * minVth - maxVout * minVth) * maxVref
                                    + maxVout * minVth * minVth
                                    + (minVth * -2.0 * minVth + (minVth * 2.0 - minVout - maxVref) * maxVth
                                    + (minVth - minVout + maxVout) * maxVref + minVout * 2.0 * minVth
                                    - maxVout * minVth) * minVref
                                    + ((minVout * 2.0 - minVth) * maxVref - minVout * minVth) * maxVth) * r2Ideal)
                                    * rload
                                    + ((minVth * minVth - minVout * minVth) * maxVref
                                    + (-2.0 * minVth * minVth + (minVth * 2.0 - minVout - maxVref) * maxVth
                                    + (minVth - minVout) * maxVref + minVout * 2.0 * minVth) * minVref
                                    + ((minVout * 2.0 - minVth) * maxVref - minVout * minVth) * maxVth)
                                    * r2Ideal * r4Ideal);
                            double r3Value = -(root + (maxVref - minVth) * r2Ideal * r4Ideal * vload
                                    + ((maxVref * minVth + (maxVth - minVth) * minVref - maxVref * maxVth) * r4Ideal
                                    + ((minVth - minVout + maxVout) * maxVref - maxVout * minVth
                                    + (minVout - maxVref) * maxVth) * r2Ideal) * rload
                                    + ((minVth - minVout) * maxVref + (minVout - maxVref) * maxVth) * r2Ideal * r4Ideal)
                                    / ((maxVref * 2.0 * minVth + (maxVth * 2.0 - minVth * 2.0) * minVref
                                    - maxVref * 2.0 * maxVth) * rload
                                    + (maxVref * 2.0 * minVth + minVref * (maxVth * 2.0 - minVth * 2.0)
                                    - maxVref * 2.0 * maxVth) * r4Ideal);
                            if (r1Value >= 0.0 && r3Value >= 0.0) {
                                r2Ideal = value;
                                r2Std = value;
                                r1Ideal = r1Value;
                                r3Ideal = r3Value;
                                r1Std = ESeries.roundToNearest(r1Ideal, toleranceValues);
                                r3Std = ESeries.roundToNearest(r3Ideal, toleranceValues);
                                return;
                            }
                        }
                        r2Ideal = oldR2;
                        throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
                                key, UnitFormatter.formatResistance(value)));
                    }
                    case "R3": {    // R3 is swept
                        // The R3 sweep has no failure path. R1 and R2 follow directly by division,
                        // with no discriminant, and negative results are clamped to -1.
                        r3Ideal = r3Std = value;
                        // factor is shared by both numerators. With the defaults it is 5*(-1) +
                        // 2*(-5) - 5*1 = -20.
                        double factor = maxVref * minVth + (maxVth - minVth) * minVref - maxVref * maxVth;
                        if (rload <= 0) {
                            double numerator = factor * value * r4Ideal + factor * value * value;
                            r1Ideal = numerator / (((minVth - minVout) * minVref + (minVout - minVth) * maxVth) * r4Ideal
                                    + (minVref * (minVth - minVout - maxVth + maxVout) - maxVout * minVth
                                    + maxVth * minVout) * value);
                            r2Ideal = numerator / (((minVth - minVout) * maxVth + (minVout - minVth) * maxVref) * r4Ideal
                                    + (maxVout * minVth + (-minVth + minVout - maxVout) * maxVref
                                    + maxVth * (maxVref - minVout)) * value);
                        } else {
                            // The loaded form adds rload and vload terms, and with rload present
                            // the numerator gains factor*R3*R3*R4.
                            double numerator = (factor * value * r4Ideal + factor * value * value) * rload
                                    + factor * value * value * r4Ideal;
                            r1Ideal = numerator / ((minVref - minVth) * value * r4Ideal * vload
                                    + (((minVth - minVout) * minVref + (minVout - minVth) * maxVth) * r4Ideal
                                    + ((minVth - minVout - maxVth + maxVout) * minVref - maxVout * minVth
                                    + maxVth * minVout) * value) * rload
                                    + (minVref * (minVth - minVout - maxVth) + maxVth * minVout) * value * r4Ideal);
                            r2Ideal = numerator / (((maxVref - maxVth) * (minVout - minVth) * r4Ideal
                                    - ((minVth - minVout + maxVout) * maxVref - maxVout * minVth
                                    + (minVout - maxVref) * maxVth) * value) * rload
                                    - (maxVref - minVth) * value * r4Ideal * vload
                                    - (maxVref * (minVth - minVout) + maxVth * (minVout - maxVref)) * value * r4Ideal);
                        }
                        r1Ideal = Math.max(r1Ideal, -1.0);
                        r2Ideal = Math.max(r2Ideal, -1.0);
                        r1Std = ESeries.roundToNearest(r1Ideal, toleranceValues);
                        r2Std = ESeries.roundToNearest(r2Ideal, toleranceValues);
                        return;
                    }
                    case "R4":      // R4 is swept
                        // Without a load the search is rerun at this R4. The exact R4 is kept as
                        // given, while the solver may set r4Std to the series value.
                        if (rload <= 0) {
                            r4Ideal = r4Std = value;
                            solveOpenDrainResistors(value, toleranceValues);
                            return;
                        }

                        // With a load, the resistors are re-solved for the new R4 first, and R4 is
                        // stored only if that succeeds.
                        if (!solveFeasible(vload, value, rload, toleranceValues))
                            throw new CalcException(TheApp.formatString(R.string.SchExValTooBig2,
                                    key, UnitFormatter.formatResistance(value)));
                        r4Ideal = value;
                        r4Std = value;
                        return;
                    default:
                        return;
                }
            }

            default:
                return;
        }
    }

    // Rounds the computed resistor values to the selected series
    @Override
    public void sweepAll(double[] toleranceValues, double[] vac, double[] idc) {
        // Only the Std fields change; the exact values, rload and vload are left as they are.
        r1Std = ESeries.roundToNearest(r1Ideal, toleranceValues);
        r2Std = ESeries.roundToNearest(r2Ideal, toleranceValues);
        r3Std = ESeries.roundToNearest(r3Ideal, toleranceValues);
        r4Std = ESeries.roundToNearest(r4Ideal, toleranceValues);
    }

    @Override
    public double evaluate(double yOut) {
        // Returns the R1 that the equal-threshold divider needs for a given R2, R2*(maxVref -
        // minVth)/(minVth - minVref), the same ratio setSweep uses. With references of -5 V and 5
        // V and a 1 V threshold, 15k gives 15k*4/6 = 10k.
        return yOut * (maxVref - minVth) / (minVth - minVref);
    }

    @Override
    public void loadProperties(ParamMap params) throws CalcException {
        // All inputs are read before any check, so a rejected set still replaces the fields. The
        // checks require minVref < minVth, maxVth < maxVref, minVout < maxVout and minVth <=
        // maxVth.
        outType = (OutputType) params.getRaw("Out");
        minVth = params.getDouble("MinVth");
        maxVth = params.getDouble("MaxVth");
        minVref = params.getDouble("MinVref");
        maxVref = params.getDouble("MaxVref");
        minVout = params.getDouble("MinVout");
        maxVout = params.getDouble("MaxVout");

        // Equal thresholds pass this check and select the no-hysteresis path in computeAll and
        // setSweep.
        if (minVth > maxVth)
            throw new CalcException(TheApp.formatString(R.string.SchExMustGreater2,
                    TheApp.loadString(R.string.InvCompInMaxVth),
                    TheApp.loadString(R.string.InvCompInMinVth)));
        if (minVref >= maxVref)
            throw new CalcException(TheApp.formatString(R.string.SchExMustGreater2,
                    TheApp.loadString(R.string.InvCompInMaxVref),
                    TheApp.loadString(R.string.InvCompInMinVref)));
        // These two bounds keep the divider denominators (minVth - minVref) and (maxVref - minVth)
        // positive when the thresholds are equal.
        if (minVth <= minVref)
            throw new CalcException(TheApp.formatString(R.string.SchExMustGreater2,
                    TheApp.loadString(R.string.InvCompInMinVth),
                    TheApp.loadString(R.string.InvCompInMinVref)));
        if (maxVth >= maxVref)
            throw new CalcException(TheApp.formatString(R.string.SchExMustGreater2,
                    TheApp.loadString(R.string.InvCompInMaxVref),
                    TheApp.loadString(R.string.InvCompInMaxVth)));
        if (minVout >= maxVout)
            throw new CalcException(TheApp.formatString(R.string.SchExMustGreater2,
                    TheApp.loadString(R.string.InvCompInMaxVout),
                    TheApp.loadString(R.string.InvCompInMinVout)));
    }

    @Override
    public double combine(double leftOut, double rightOut) {
        // Treats leftOut as R1 and rightOut as R2 and computes the divider voltage. It returns
        // that voltage's error relative to minVth, or the voltage itself when minVth is zero.
        // Example: R1 = 10k and R2 = 15k with references of -5 V and 5 V give 1 V, an error of 0
        // against a 1 V target.
        double combined1 = (maxVref * rightOut +
                minVref * leftOut) /
                (rightOut + leftOut);
        return minVth != 0 ? (combined1 - minVth) / minVth : combined1;
    }

    @Override
    public Choice[] getOutputs() {
        // Tuning is offered only without hysteresis, where one threshold is set by R1 and R2
        // alone. The choice carries the current series R2 and the column headers R2, R1 and
        // deviation.
        if (minVth != maxVth)
            return null;

        return new Choice[] { new Choice(R.string.TuneLblTh, TheApp.loadString(R.string.TuneLblTh),
                TheApp.formatString(R.string.TuneTgtVth1, UnitFormatter.formatVolt(maxVth)),
                "R2", UnitFormatter.formatResistance(r2Std), OhmUnit.values(),
                new String[] { "R2", "R1", TheApp.loadString(R.string.TuneHdrDev) }) };
    }

    @Override
    public void runSweep(int which, double iDiv, double[] toleranceValues, double[] vac, double[] idc, Solver.Listener listener) {
        // Passes the decade from iDiv to 10*iDiv to CircuitElement.reportEvaluated with resistance
        // formatting; any other output is ignored.
        if (which == R.string.TuneLblTh)
            CircuitElement.reportEvaluated(listener, this, iDiv,
                    iDiv * 10.0, UnitFormatter::formatResistance, toleranceValues);
    }
}
