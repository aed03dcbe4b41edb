/*
 * Models a stepped attenuator built as a ladder of identical L pads, each a series R1 and a shunt
 * R2 to ground, ending in R3, and finds resistor values that give every stage the same voltage
 * ratio. loadProperties must run first: it sets the step ratio, stage count and optional fixed
 * input resistance, and sizes ladderFactors. computeAll, setValue, setSweep, sweepAll and simulate
 * then pick ideal and standard-series values and refresh ladderFactors through updateFactors. The
 * listing, drawing and circuit methods read those fields, so they show whatever the last
 * computation left there.
 */
package app.raltatec;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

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
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Logarithmic raltatec ladder composed of N identical L pads.
 */
final class LogRaltatecLadder extends CircuitElement implements Solver, Simulation {
    /**
     * Bounds for the R parameter: the same 1/1000 to 100 limits as the dB step S, converted to
     * ratios so both inputs cover one range.
     */
    private static final double MIN_STEP = UnitFormatter.dbVoltageRatio(1/1000.0);
    private static final double MAX_STEP = UnitFormatter.dbVoltageRatio(100);
    /**
     * Voltage ratio per stage, taken from S in loadProperties; the constructor's default S of 1.5
     * pairs with the default R of 1.189.
     */
    private double stepRatio = 0;
    private int stageCount = 0;
    /**
     * Fixed input resistance from Rin; 0 means not fixed, which enables the series search, the
     * tuner and setSweep.
     */
    private double inputResistance = 0;
    /**
     * Rout resistance: getCircuit puts it in series between the sweep source and the ladder input,
     * and listProperties adds it to the back resistance at each node; it may be 0.
     */
    private double outputResistance = 0;

    // Computed (Ideal) and standard-series (Std) resistor values, identical for all stages.
    private double r1Ideal = -1;
    private double r2Ideal = -1;
    private double r3Ideal = -1;
    private double r1Std = -1;
    private double r2Std = -1;
    private double r3Std = -1;
    /**
     * After updateFactors, entry i is the voltage at stage i's output node divided by the ladder
     * input, where stage 0 ends in R3 and stage stageCount-1 is driven from the input. Entry 0 is
     * therefore the whole ladder's ratio; the length is stageCount.
     */
    private double[] ladderFactors = null;

    /**
     * Registers the editable parameters: S step in dB, R the same step as a ratio, N stage count
     * from 1 to 128, and optional Rin; mapValues keeps S and R consistent.
     */
    LogRaltatecLadder(int elemId) {
        super(RaltatecType.ResLogAttLadder, elemId);
        AbstractMap p = getPropertySet();
        p.put("S", new Message(3, R.string.LogAttInStepDb, "1.5", 1/1000.0, 100));
        p.put("R", new Message(3, R.string.LogAttInStepTimes, "1.189", MIN_STEP, MAX_STEP));
        p.put("N", new Message(2, R.string.LogAttInCount, "3", 1, 128));
        p.put("Rin", new Message(3, R.string.LogAttInRin, "", 1, 1e8));
    }

    /**
     * Fixed three-stage schematic for illustration, independent of any instance; listChildren
     * draws the real stage count.
     */
    static ArrayList buildDrawing() {
        ArrayList out = new ArrayList();
        // Three stages.
        out.add(new CompositeShape(125, 275, Shape.resistorVertical, "R1", 20, -20, 20, -40));
        out.add(new CompositeShape(125, 175, Shape.resistorVertical, "R1", 20, -20, 20, -40));
        out.add(new CompositeShape(125, 75, Shape.resistorVertical, "R1", 20, -20, 20, -40));
        out.add(new CompositeShape(50, 200, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        out.add(new CompositeShape(50, 100, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        out.add(new CompositeShape(50, 0, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        out.add(new CompositeShape(25, 0, Shape.ground));
        // Connections.
        out.add(new Line(new float[] { 0, 300 }, new float[] { 300, 300 }));
        out.add(new Line(new float[] { 25, 25 }, new float[] { 0, 200 }));
        out.add(new Line(new float[] { 125, 300 }, new float[] { 200, 200 }));
        out.add(new Line(new float[] { 125, 300 }, new float[] { 100, 100 }));
        out.add(new Line(new float[] { 125, 300 }, new float[] { 0, 0 }));
        out.add(new Junction(25, 100));
        out.add(new Junction(25, 0));
        out.add(new Junction(125, 300));
        out.add(new Junction(125, 200));
        out.add(new Junction(125, 100));
        out.add(new Junction(125, 0));
        return out;
    }

    /**
     * Folds the ladder from the R3 end toward the input: each pass puts R1 in series with the
     * running load and that sum in parallel with R2. Example with N=2, R1=189, R2=6291, R3=1000:
     * (189+1000)||6291 = 1000, so the result is 189+1000 = 1189.
     */
    private double totalInputResistance() {
        double rLoad = r3Std;
        // Runs stageCount-1 times; the input stage's R1 is added after the loop because no R2 sits
        // in front of it.
        for (int i = stageCount; --i > 0; ) {
            rLoad = (r1Std + rLoad) * r2Std / (r1Std + rLoad + r2Std);
        }
        return r1Std + rLoad;
    }

    /**
     * Average step per stage: the stageCount-th root of the whole ladder's ratio in
     * ladderFactors[0], converted to dB and negated so an attenuation reads as a positive step.
     * Requires updateFactors to have run.
     */
    private double stepDb() {
        double k = ladderFactors[0];
        return -UnitFormatter.voltageToDb(Math.pow(k, 1f / (double)stageCount));
    }

    /**
     * Computes the attenuation factor of each stage of a ladder with resistors r1, r2, and r3,
     * then turns every entry into the product of its own and all later factors. During the
     * iteration, rLoad contains the total resistance seen at current nodes.
     */
    private void updateFactors() {
        // Stage 0 is R1 feeding R3, so its ratio is R3/(R1+R3); with R1=189 and R3=1000 that is
        // 1000/1189, about 1/1.189.
        double rLoad = r1Std + r3Std;
        ladderFactors[0] = r3Std / rLoad;
        for (int i = 1; i < stageCount; i++) {
            // Each further stage's shunt is R2 in parallel with everything beyond it. When R2 =
            // R3(R3/R1+1), as computeAll chooses, (R1+R3)||R2 equals R3, so every stage repeats
            // the same ratio.
            double rShunt = rLoad * r2Std / (rLoad + r2Std);
            rLoad = rShunt + r1Std;
            ladderFactors[i] = rShunt / rLoad;
        }
        double total = 1;
        // Running product from the input end back to stage 0, so entry i becomes the product of
        // entries i through stageCount-1.
        for (int i = stageCount; --i >= 0; ) {
            total *= ladderFactors[i];
            ladderFactors[i] = total;
        }
    }

    /**
     * Handles the step tuner: table[0] is taken as R3 and table[1] as R1, both used as given, and
     * R2 is matched to them and then rounded to the series. Parse failures become CalcException;
     * other tuner ids do nothing.
     */
    @Override
    public void simulate(
            int tunerId, String[] table, double[] series, double[] series2, double[] rndSeries)
            throws CalcException {
        switch (tunerId) {
            case R.string.TuneLblAttStep:
                try {
                    double rLoad = UnitFormatter.parseValue(table[0]);
                    double rSeries = UnitFormatter.parseValue(table[1]);
                    r1Std = r1Ideal = rSeries;
                    r3Std = r3Ideal = rLoad;
                    // The matching formula makes R1+R3 in parallel with R2 equal R3; the ideal is
                    // kept before rounding so both can be listed.
                    r2Std = r2Ideal = rLoad * (rLoad / rSeries + 1);
                    r2Std = ESeries.roundToNearest(r2Ideal, series);
                    updateFactors();
                } catch (NumberFormatException e) {
                    throw new CalcException(e.getMessage());
                }
                break;
        }
    }

    /**
     * Builds the netlist: node 1 is ground, the sweep drives node 2, Rout joins node 2 to the
     * ladder input at node 3, and each stage adds R1 from the previous node to a new one plus a
     * shunt and a voltmeter to ground. For N=3 the series resistors run 3-4, 4-5 and 5-6, R2 sits
     * on nodes 4 and 5, and R3 on node 6.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList devices = new ArrayList();
        devices.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        devices.add(Resistor.ofResistance(outputResistance).setNode(0, 2).setNode(1, 3));
        int i = 4;
        // Covers the first stageCount-1 stages from the input; i advances per stage, so afterwards
        // it names the node for the last stage, which ends in R3 instead of R2.
        for (int n = stageCount; --n > 0; i++) {
            devices.add(Resistor2.create(r1Std).setNode(0, i - 1).setNode(1, i));
            devices.add(Resistor2.create(r2Std).setNode(0, 1).setNode(1, i));
            devices.add(new Voltmeter().setNode(0, 1).setNode(1, i));
        }
        devices.add(Resistor2.create(r1Std).setNode(0, i - 1).setNode(1, i));
        devices.add(Resistor2.create(r3Std).setNode(0, 1).setNode(1, i));
        devices.add(new Voltmeter().setNode(0, 1).setNode(1, i));
        devices.add(new Ground().setNode(0, 1));
        return Sweep.createMagnitude(devices);
    }

    /**
     * Returns ideal and standard values for the tunable resistors, or null for an unknown id; Rout
     * has no separate ideal, so the same value fills both.
     */
    @Override
    public final Component findProperty(String id, boolean reduced) {
        switch (id) {
            case "Rout":
                return new Component(this, id, 1,
                        outputResistance, outputResistance);
            case "R1":
                return new Component(this, id, 1,
                        r1Ideal, r1Std);
            case "R2":
                return new Component(this, id, 1,
                        r2Ideal, r2Std);
            case "R3":
                return new Component(this, id, 1,
                        r3Ideal, r3Std);
            default:
                return null;
        }
    }

    /**
     * Lists resistor values and derived results; the A and Ro ids match the TextLabel names placed
     * by listChildren.
     */
    @Override
    public final ArrayList listProperties(boolean reduced) {
        ArrayList out = new ArrayList();
        out.add(new Component(this, "R1", 1, r1Ideal, r1Std));
        out.add(new Component(this, "R2", 1, r2Ideal, r2Std));
        out.add(new Component(this, "R3", 1, r3Ideal, r3Std));
        double rIn = totalInputResistance();
        String resistanceStr = TheApp.formatString(R.string.LogAttSchRin,
                UnitFormatter.formatResistance(rIn));
        out.add(new Component(this, "Rin", -49, resistanceStr));
        resistanceStr = UnitFormatter.formatResistanceNoUnit(outputResistance);
        out.add(new Component(this, "Rout", -49, resistanceStr));
        if (!reduced) {
            resistanceStr = TheApp.formatString(R.string.LogAttSchStep,
                    UnitFormatter.formatDb(stepDb()));
            out.add(new Component(this, "K", -49, resistanceStr));
        }
        // Resistance at the ladder input node: Rout in parallel with the ladder's input
        // resistance.
        resistanceStr = UnitFormatter.formatResistance(
                outputResistance * rIn / (outputResistance + rIn));
        out.add(new Component(this, "Ro", -49, resistanceStr));
        // Show stage attenuation.
        double rLoad = outputResistance + r1Std;
        // Walks from the input toward R3: A1 uses ladderFactors[stageCount-1], the first stage
        // alone, and the last A uses ladderFactors[0], the whole ladder. rLoad starts as the
        // resistance looking back through Rout and the first R1.
        for (int i = 1; i <= stageCount; i++) {
            String id = "A" + i;
            String value = UnitFormatter.formatDb(UnitFormatter.voltageToDb(
                    ladderFactors[stageCount - i]));
            out.add(new Component(this, id, -49, value));
            // Parallel combination with R3.
            id = "Ro" + i;
            // A node's load toward the R3 end is R2 in parallel with the rest of the ladder, which
            // reduces to R3 when R2 matches, so R3 stands in for it here.
            value = UnitFormatter.formatResistance(rLoad * r3Std / (r3Std + rLoad));
            out.add(new Component(this, id, -49, value));
            // Add the series combination of (R2 | RLoad) + R1.
            rLoad = r1Std + rLoad * r2Std / (rLoad + r2Std);
        }
        return out;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][] { { 1, 1 }, { 1, 1.25f } };
    }

    /**
     * Summary rows: the average step in dB, omitted when reduced, and the input resistance.
     */
    @Override
    public final ArrayList listElements(boolean reduced) {
        ArrayList out = new ArrayList();
        if (!reduced) {
            out.add(new StringPair(TheApp.loadString(R.string.LogAttStep), UnitFormatter.formatDb(stepDb())));
        }
        String resistanceStr = UnitFormatter.formatResistance(totalInputResistance());
        out.add(new StringPair(TheApp.loadString(R.string.LogAttRin), resistanceStr));
        return out;
    }

    /**
     * Draws the schematic for the current stageCount, with R3 and ground at y=0 and rows 100 units
     * apart toward the input row at y=100*stageCount, where Rout joins. Rows are drawn from the R3
     * end, so the A labels count down from A(stageCount) at y=0 to A1 on the row next to the
     * input.
     */
    @Override
    public final ArrayList listChildren(boolean reduced) {
        ArrayList children = new ArrayList();
        children.add(new CompositeShape(50, 0, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        children.add(new CompositeShape(25, 0, Shape.ground));
        float node1y = 0;
        float y = 100;
        // Draw only the first N-1 stages.
        for (int n = stageCount; n > 1; n--, y += 100) {
            children.add(new CompositeShape(125, y - 25, Shape.resistorVertical, "R1", 20, -20, 20, -40));
            children.add(new CompositeShape(50, y, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        }
        // After the loop y is 100*stageCount, the input row holding Rout and the first R1.
        children.add(new CompositeShape(25, y, Shape.resistorHorizontal, "Rout", 0, 20, 0, -35));
        children.add(new CompositeShape(125, y - 25, Shape.resistorVertical, "R1", 20, -20, 20, -40));
        // Ground rail joining the shunt resistors' left ends, from R3's row to the last R2 row.
        children.add(new Line(new float[] { 25, 25 }, new float[] { 0, y - 100 }));
        // Top wires and connections.
        for (int n = stageCount; n > 0; n--, node1y += 100) {
            children.add(new Line(new float[] { 125, 300 }, new float[] { node1y, node1y }));
            // The rail ends on this row, so no junction is drawn there.
            if (n > 1) {
                children.add(new Junction(25, node1y));
            }
            children.add(new Junction(125, node1y));
            children.add(new TextLabel("A" + n, 200, node1y + 10));
            children.add(new TextLabel("Ro" + n, 200, node1y - 25));
        }
        // Bottom node wire.
        children.add(new Line(new float[] { 100, 300 }, new float[] { node1y, node1y }));
        children.add(new Junction(125, node1y));
        // Labels.
        String interpolated = UnitFormatter.formatDb(0);
        children.add(new TextLabel(200, node1y + 10, interpolated));
        children.add(new TextLabel("Ro", 200, node1y - 25));
        children.add(new TextLabel("K", 25, -75));
        children.add(new TextLabel("Rin", 85, node1y + 35));
        return children;
    }

    /**
     * Chooses the resistors in one of three ways: with Rin fixed, ideals follow from Rin and the
     * step and are rounded independently; with no series, R3 is 1 kOhm and nothing is rounded;
     * otherwise a search over series values keeps the best-matching combination.
     */
    @Override
    public final void computeAll(double[] series, double[] series2, double[] rndSeries) {
        if (inputResistance > 0) {
            // Input impedance matching.
            r1Ideal = inputResistance - inputResistance / stepRatio;
            // These give R1+R3 = Rin with a matching R2, so every stage presents Rin. Example
            // Rin=1000 at stepRatio 1.189: R1 about 159, R2 about 5291, R3 about 841.
            r2Ideal = inputResistance / (stepRatio - 1);
            r3Ideal = inputResistance / stepRatio;
            sweepAll(series, series2, rndSeries);
            updateFactors();
            return;
        }
        if (series == null) {
            // Assume R3 of 1 Kohm when no standard series is selected.
            r1Std = r1Ideal = 1000 * stepRatio - 1000;
            // For stepRatio 1.189 this gives R1 = 189 and R2 about 6291.
            r2Std = r2Ideal = 1000 * (1000 / r1Ideal + 1);
            r3Std = r3Ideal = 1000;
            updateFactors();
            return;
        }
        // Search the optimal standard-series combination, starting with R3 of 1 Kohm.
        ESeries.ValueIterator j = ESeries.ceilingIterator(1000, series);
        // Holds the smallest error so far; because the test below is strict, the first combination
        // found wins a tie.
        double bestError = Double.MAX_VALUE;
        // Actual values for this iteration.
        double series_r1; // Single value, series R1.
        double[] roundR1 = new double[2];
        double roundR2[] = new double[2];
        double series_r2;
        double series_r3;
        double ideal_r1;
        double ideal_r2;
        double error;
        do {
            series_r3 = j.current();
            ideal_r1 = stepRatio * series_r3 - series_r3;
            // The returned count is how many neighbouring series values were written into roundR1;
            // the loop takes them from the last index down to 0, and since the body runs before
            // the test the count must be at least one. The same holds for roundR2.
            int k = ESeries.roundToNearestPair(ideal_r1, series, roundR1);
            do {
                k--;
                series_r1 = roundR1[k];
                // R2 is matched to the rounded R1 candidate, not the ideal, so it partly absorbs
                // R1's rounding.
                ideal_r2 = series_r3 * (series_r3 / series_r1 + 1);
                int m = ESeries.roundToNearestPair(ideal_r2, series, roundR2);
                do {
                    m--;
                    series_r2 = roundR2[m];
                    double rUpper = series_r3 + series_r1;
                    double rGround = rUpper * series_r2 / (rUpper + series_r2);
                    // kPredicted is the ratio of the stage before R3's, times stepRatio; kTarget
                    // is the inverse of the R3 stage's ratio, divided by stepRatio. Both are 1 for
                    // an exact match, so their difference measures how unevenly the rounded values
                    // attenuate.
                    double kPredicted = rGround / (rGround + series_r1) * stepRatio;
                    double kTarget = rUpper / series_r3 / stepRatio;
                    error = Math.abs(kPredicted - kTarget);
                    if (error < bestError) {
                        r3Ideal = series_r3;
                        r3Std = series_r3;
                        r1Ideal = ideal_r1;
                        r1Std = series_r1;
                        r2Ideal = ideal_r2;
                        r2Std = series_r2;
                        bestError = error;
                    }
                } while (m > 0);
            } while (k > 0);
        } while (j.hasNext());
        updateFactors();
    }

    /**
     * Sets one value directly, without rounding or deriving the others. Negative values are
     * refused for every id; only Rout may be 0, and it returns before updateFactors because the
     * stage ratios do not use it. R1, R2 and R3 must be positive; any other positive id changes
     * nothing but still recomputes the ratios.
     */
    @Override
    public final void setValue(String id, double value) throws CalcException {
        if (value < 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        switch (id) {
            case "Rout":
                outputResistance = value;
                return;
        }
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        // Resistance attributes.
        switch (id) {
            case "R1":
                r1Std = r1Ideal = value;
                break;
            case "R2":
                r2Std = r2Ideal = value;
                break;
            case "R3":
                r3Std = r3Ideal = value;
                break;
        }
        updateFactors();
    }

    /**
     * Fixes one resistor and derives the other two for the current step, each from values already
     * rounded to the series so later ones offset earlier rounding. Rout behaves as in setValue;
     * the resistors are refused while Rin is fixed, since Rin then determines them.
     */
    @Override
    public void setSweep(String id, double value, double[] series, double[] series2,
            double[] rndSeries) throws CalcException {
        if (value < 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        switch (id) {
            case "Rout":
                outputResistance = value;
                return;
        }
        // Not supported while the input resistance is fixed.
        if (inputResistance > 0) {
            throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
        }
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        // Derive the other resistors from the given one.
        switch (id) {
            case "R1":
                r1Std = r1Ideal = value;
                // Inverse of R1 = (stepRatio-1)R3.
                r3Ideal = value / (stepRatio - 1);
                r3Std = ESeries.roundToNearest(r3Ideal, series);
                r2Ideal = r3Std * (r3Std / r1Std + 1);
                r2Std = ESeries.roundToNearest(r2Ideal, series);
                break;
            case "R2":
                r2Std = r2Ideal = value;
                // With R1 = (stepRatio-1)R3 the matching R2 is R3*stepRatio/(stepRatio-1), so this
                // inverts it; R2=6291 at 1.189 gives R3 about 1000.
                r3Ideal = (stepRatio - 1) * value / stepRatio;
                r3Std = ESeries.roundToNearest(r3Ideal, series);
                r1Ideal = stepRatio * r3Std - r3Std;
                r1Std = ESeries.roundToNearest(r1Ideal, series);
                break;
            case "R3":
                r3Std = r3Ideal = value;
                // R3=1000 at stepRatio 1.189 gives an ideal R1 of 189; R2 is then matched to the
                // rounded R1.
                r1Ideal = stepRatio * value - value;
                r1Std = ESeries.roundToNearest(r1Ideal, series);
                r2Ideal = r3Std * (r3Std / r1Std + 1);
                r2Std = ESeries.roundToNearest(r2Ideal, series);
                break;
        }
        updateFactors();
    }

    /**
     * Rounds each ideal to the nearest series value on its own, without rematching; computeAll
     * uses it when Rin is fixed.
     */
    @Override
    public void sweepAll(double[] series, double[] series2, double[] rndSeries) {
        r1Std = ESeries.roundToNearest(r1Ideal, series);
        r2Std = ESeries.roundToNearest(r2Ideal, series);
        r3Std = ESeries.roundToNearest(r3Ideal, series);
        updateFactors();
    }

    /**
     * Reads the step in dB and converts it to a ratio; R is not read, since mapValues keeps it
     * equal to S. A missing Rin yields 0, meaning not fixed.
     */
    @Override
    public final void loadProperties(ParamMap paramMap) throws CalcException {
        stepRatio = UnitFormatter.dbVoltageRatio(paramMap.getDouble("S"));
        stageCount = paramMap.getInt("N");
        inputResistance = paramMap.getDoubleOr("Rin", 0);
        // Allocated here, so this must run before any call that reaches updateFactors.
        ladderFactors = new double[stageCount];
    }

    /**
     * Keeps the paired S (dB) and R (ratio) parameters consistent: an edit to one returns a map
     * with the other's converted text, or an empty string when the input does not parse. Other
     * keys return null.
     */
    @Override
    public final Map mapValues(Object key, Object values) {
        if (key.equals("R")) {
            Map resistances = new HashMap();
            try {
                double rx = UnitFormatter.parseValue(values.toString());
                // A ratio of zero or less has no logarithm, so S is cleared instead.
                if (rx > 0) {
                    double dbValue = UnitFormatter.voltageToDb(rx);
                    resistances.put("S", UnitFormatter.formatScientific(dbValue));
                    return resistances; // Success.
                }
            } catch (NumberFormatException e) {
                // Fall-through.
            }
            // Show empty value.
            resistances.put("S", "");
            return resistances;
        } else if (key.equals("S")) {
            Map resistances = new HashMap();
            try {
                double db = UnitFormatter.parseValue(values.toString());
                resistances.put("R", UnitFormatter.formatScientific(
                        UnitFormatter.dbVoltageRatio(db)));
                return resistances; // Success.
            } catch (NumberFormatException e) {
                // Fall-through.
            }
            resistances.put("R", "");
            return resistances;
        }
        return null;
    }

    /**
     * Offers one tuner, the attenuation step, starting from the current R3, with columns R3, R1
     * and deviation matching the rows runSweep sends.
     */
    @Override
    public final Choice[] getOutputs() {
        if (inputResistance > 0) {
            // No tuning while the input resistance is fixed.
            return null;
        }
        String stepStr = UnitFormatter.formatDb(UnitFormatter.voltageToDb(stepRatio));
        Choice options[] = new Choice[] {
                new Choice(R.string.TuneLblAttStep,
                        TheApp.loadString(R.string.TuneLblAttStep),
                        TheApp.formatString(R.string.TuneTgtAttStep1, stepStr),
                        "R3", UnitFormatter.formatResistance(r3Std), OhmUnit.values(),
                        new String[] { "R3", "R1", TheApp.loadString(R.string.TuneHdrDev) })
        };
        return options;
    }

    /**
     * Repeats computeAll's series search from the user's R3, but reports every candidate to
     * progress as R3, ideal R1 and signed error instead of keeping the best. It stops when the
     * iterator runs out or progress stops running; that check comes only between R3 values, so the
     * inner loops for one R3 always finish.
     */
    @Override
    public final void runSweep(int tunerId, double value, double[] series, double[] series2,
            double[] rndSeries, Listener progress) {
        switch (tunerId) {
            case R.string.TuneLblAttStep:
                double[] roundR1 = new double[2];
                double[] roundR2 = new double[2];
                ESeries.ValueIterator j = ESeries.ceilingIterator(value, series);
                do {
                    double series_r3 = j.current();
                    double ideal_r1 = stepRatio * series_r3 - series_r3;
                    int k = ESeries.roundToNearestPair(ideal_r1, series, roundR1);
                    do {
                        k--;
                        double series_r1 = roundR1[k];
                        int m = ESeries.roundToNearestPair(series_r3 * (series_r3 / series_r1 + 1), series, roundR2);
                        do {
                            m--;
                            double series_r2 = roundR2[m];
                            double rUpper = series_r3 + series_r1;
                            double rGround = rUpper * series_r2 / (rUpper + series_r2);
                            double kPredicted = rGround / (rGround + series_r1) * stepRatio;
                            double kTarget = rUpper / series_r3 / stepRatio;
                            // Difference scaled to percent: kPredicted 1.002 against kTarget 1.000
                            // gives 0.2 with its sign.
                            String error = UnitFormatter.formatSignedPercent((kPredicted - kTarget) * 100);
                            progress.onMessage(new String[] { UnitFormatter.formatResistance(series_r3),
                                    UnitFormatter.formatResistance(ideal_r1), error });
                        } while (m > 0);
                    } while (k > 0);
                } while (j.hasNext() && progress.isRunning());
                break;
        }
    }
}
