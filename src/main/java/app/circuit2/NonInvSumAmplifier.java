/*
 * Sizes and models a non-inverting summing op-amp amplifier in which each input reaches the +
 * input through its own R1, so each input gets its own gain. loadProperties parses the gains (V/V
 * or dB), the optional base gain and the frequency, and allocates the R1 arrays. computeAll then
 * picks R1 values and calls solveNetwork for R2, R3 and R4, keeping both the ideal (Set) values
 * and the rounded values. stageGain recomputes each input's real gain from the rounded parts, and
 * the listing, schematic and simulation methods all read this shared state, so loadProperties must
 * run before any of them.
 */
package app.circuit2;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Switch;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import lombok.SneakyThrows;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

final class NonInvSumAmplifier extends CircuitElement implements Simulation {
    /**
     * Gain unit picked by the user. The label is loaded once when the enum initialises, and
     * toString returns it, so it appears as-is in the gains heading of listElements.
     */
    private enum GainUnit {
        VV(R.string.LblVV), dB(R.string.LblDb);
        private final String label;

        GainUnit(int labelRes) {
            label = TheApp.loadString(labelRes);
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * Fixed two-input drawing: the flipped op amp U1, R1.1 and R1.2 on the left, R2 to ground at x
     * 150 and R3 across to the output, joined by lines and three junction dots.
     */
    static ArrayList createSchematic() {
        final ArrayList res = new ArrayList();

        res.add(new CompositeShape(200, 200, Shape.opAmpFlipped, "U1", 40, -10, 40, -100));

        res.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1.1", 0, 20, 0, -35));
        res.add(new CompositeShape(75, 225, Shape.resistorHorizontal, "R1.2", 0, 20, 0, -35));

        res.add(new CompositeShape(150, 25, Shape.resistorVertical, "R2", 20, -20, 20, -40));
        res.add(new CompositeShape(275, 50, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));

        res.add(new CompositeShape(150, -50, Shape.ground));

        res.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
        res.add(new Line(new float[] { 0, 50 }, new float[] { 225, 225 }));
        res.add(new Line(new float[] { 150, 150 }, new float[] { 225, 150 }));

        res.add(new Line(new float[] { 150, 150, 250 }, new float[] { 125, 50, 50 }));

        res.add(new Line(new float[] { 350, 350, 400 }, new float[] { 50, 150, 150 }));

        res.add(new Junction(150, 50));
        res.add(new Junction(150, 175));
        res.add(new Junction(350, 150));
        return res;
    }

    /**
     * Base drawing used by listChildren: U1 sits at x 275 and only the first input R1.1 is drawn,
     * with its G1 label. R2 and R3 each go to a ground and R4 is the feedback. Further inputs are
     * added below as stage drawings.
     */
    private static ArrayList createWideSchematic() {
        final ArrayList res = new ArrayList();

        res.add(new CompositeShape(275, 200, Shape.opAmpFlipped, "U1", 40, -10, 40, -100));

        res.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1.1", 0, 20, 0, -35));

        res.add(new CompositeShape(150, 25, Shape.resistorVertical, "R2", 20, -40, 10, -70));
        res.add(new CompositeShape(225, 25, Shape.resistorVertical, "R3", 20, -20, 20, -40));
        res.add(new CompositeShape(350, 50, Shape.resistorHorizontal, "R4", 0, 20, 0, -35));

        res.add(new CompositeShape(150, -50, Shape.ground));
        res.add(new CompositeShape(225, -50, Shape.ground));

        res.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
        res.add(new Line(new float[] { 150, 150 }, new float[] { 50, 150 }));
        res.add(new Line(new float[] { 150, 225 }, new float[] { 175, 175 }));
        res.add(new Line(new float[] { 225, 225, 325 }, new float[] { 125, 50, 50 }));
        res.add(new Line(new float[] { 425, 425, 500 }, new float[] { 50, 150, 150 }));

        res.add(new Junction(150, 175));
        res.add(new Junction(225, 50));
        res.add(new Junction(425, 150));

        res.add(new TextLabel("G"+String.valueOf(1), 160, 215));
        return res;
    }

    /**
     * Draws one extra input row at y 0: the R1.<branch> resistor, its input wire, a wire rising 75
     * units to a junction, and the G<branch> label. listChildren shifts each row down so that this
     * junction lands on the row above.
     */
    private static ArrayList createStageSchematic(int branch) {
        final String number = String.valueOf(branch);
        final ArrayList res = new ArrayList();
        res.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R1."+number, 0, 20, 0, -35));
        res.add(new Line(new float[] { 0, 50 }, new float[] { 0, 0 }));
        res.add(new Line(new float[] { 150, 150 }, new float[] { 0, -75 }));
        res.add(new Junction(150, -75));
        res.add(new TextLabel("G"+number, 160, 20));
        return res;
    }

    /**
     * Gains are typed and listed in this unit, but the gains array holds V/V, because dB entries
     * are converted on load.
     */
    private GainUnit unit = GainUnit.VV;

    /**
     * Wanted gains per input in V/V. baseIndex is the input whose gain is matched alone when
     * scoring, or -1 for none. frequency feeds gainBandwidth and the frequency sweep.
     */
    private double[] gains = null;
    private int baseIndex = -1;
    private double frequency = 100000;

    /**
     * Each part has a target value (Set), which comes from solveNetwork or from the user, and a
     * used value rounded to the E-series. stageGain, the simulation and the listings work from the
     * used values. -1 marks a part that is absent, such as R2 when no divider is needed.
     */
    private double[] r1Set = null;
    private double r2Set = -1;
    private double r3Set = -1;
    private double r4Set = -1;
    private double[] r1 = null;
    private double r2 = -1;
    private double r3 = -1;
    private double r4 = -1;

    /**
     * Registers the four user inputs: the gain unit with its choices, the optional base gain, the
     * gain list with default 0 3 6 9, and the frequency with default 100k.
     */
    NonInvSumAmplifier(int id) {
        super(OpAmpCircuitType.NonInvSumAmplifier, id);
        final AbstractMap pi = getPropertySet();
        pi.put("Unit", new Message(5,
                R.string.AmpInGainUnit, GainUnit.dB, GainUnit.values()));
        pi.put("Base", new Message(3, R.string.AmpInBase, "", -1000.0, 1e6));
        pi.put("Gains", new Message(1, R.string.AmpInGains, "0 3 6 9"));
        pi.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1e12));
    }

    /**
     * Finds R2, R3 and R4 for the current R1 values so that input 0 gets gains[0]. First rParallel
     * is all the other R1 in parallel, so the divider seen by input 0 is
     * rParallel/(R1[0]+rParallel). Dividing gains[0] by that ratio gives the non-inverting gain the
     * op amp stage must add.
     */
    private void solveNetwork(double[] eSeries) {
        // Conductance sum of inputs 1 to n-1. loadProperties demands at least two gains, so this
        // loop runs at least once.
        double rParallel = 0;

        for (int i=1; i < r1.length; ++i)
            rParallel += 1/r1[i];

        rParallel = 1/rParallel; // parallel R

        // For example, two 1000 ohm inputs and gains[0] = 1 give rParallel = 1000 and a ratio of
        // 0.5, so ampGain = 2.
        double ampGain = gains[0] / (rParallel / (r1[0] + rParallel));
        // From here rParallel is every R1 in parallel, which is the source resistance at the +
        // input.
        rParallel = rParallel * r1[0] / (rParallel + r1[0]);
        // R2 is reset so that a value from an earlier solve does not survive when this solve needs
        // no divider. r3Value stays -1 for a follower.
        double r3Value = -1;
        r2Set = -1;
        r2 = -1;

        // A stage gain below 1 cannot be made by the op amp. The divider is pulled down with R2 to
        // ground instead, and the op amp runs as a follower (ampGain = 1).
        if (ampGain < 1) {
            // Gains within 0.0001 of 1 count as 1 and get no R2, because 1 - ampGain would be near
            // zero. Example: a 500 ohm source and ampGain 0.5 give R2 = 500, which halves the
            // signal.
            if (ampGain < 0.9999) {
                r2Set = rParallel * ampGain / (1 - ampGain);
                r2 = ESeries.roundToNearest(r2Set, eSeries);
                // From here the + input source resistance includes R2, so R4 below is matched to
                // it.
                rParallel = rParallel * r2 / (rParallel + r2);
            }
            ampGain = 1;
        }
        // R4 = source resistance * gain. With R3 = R4/(ampGain-1), R3 parallel R4 equals the +
        // input source resistance. In the example above, 500 * 2 gives R4 = 1000 and R3 = 1000.
        r4Set = rParallel * ampGain;
        r4 = ESeries.roundToNearest(r4Set, eSeries);
        // With ampGain exactly 1, R3 stays at -1, which stageGain and gainBandwidth read as no R3
        // (gain 1).
        if (ampGain > 1) r3Value = r4 / (ampGain - 1);
        r3Set = r3Value;
        r3 = ESeries.roundToNearest(r3Value, eSeries);
    }

    /**
     * Real gain of input branch with the used values: 1 + R4/R3 (or 1 without R3) times the
     * divider formed by R1[branch] against the other R1s and R2 in parallel. With R1 = 2000 and
     * 1000, R3 = 1000 and R4 = 2000, branch 1 sees 2000/3000 and gets 3 * 2/3 = 2.
     */
    private double stageGain(int branch) {
        final double ampGain = r3 > 0 ? r4 / r3 + 1 : 1;
        double rParallel = r2 > 0 ? 1 / r2 : 0;

        for (int i=0; i < r1.length; ++i) {
            if (i != branch) rParallel += 1 / r1[i];
        }
        rParallel = 1 / rParallel; // parallel R
        return ampGain * (rParallel / (r1[branch] + rParallel));
    }

    /**
     * Passes the noise gain 1 + R4/R3 (or 1 without R3), the frequency and 100 to multiplyAll. The
     * result is listed as the op amp's minimum GBW and given to the OpAmp model in getCircuit.
     */
    private double gainBandwidth() {
        return CircuitElement.multiplyAll((r3 > 0 ? 1 + r4 / r3 : 1), frequency, 100);
    }

    /**
     * Node 1 is ground, 2 the sweep source, 3 the + node where all R1s and R2 meet, 4 the R3/R4
     * junction and 5 the output read by the voltmeter. Input wires take nodes 6 to 5+size, and the
     * 1-ohm loads take nodes from 6+size on. Switch position 0 is given node 2 and every input
     * wire.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        final ArrayList se = new ArrayList();
        se.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));

        final int size = gains.length;
        final Switch sw = new Switch(size+1, size);
        sw.setConnection(0, 0, 2);
        se.add(sw);

        // i is advanced inside the Resistor2 call, so r1 is read 0-based while the switch calls
        // below use the 1-based input number.
        for (int i=0, sf=6; i < size; ) {
            final int wireIx = sf++;
            se.add(Resistor2.create(r1[i++]).setNode(0, wireIx).setNode(1, 3));
            sw.setConnection(0, i, wireIx);

            // For position i, contact 0 goes to ground and contact i goes to a node with a 1-ohm
            // resistor to ground. Every other contact gets this input's wire.
            sw.setConnection(i, 0, 1);
            for (int j=1; j <= size; ++j) {
                if (j == i) {
                    final int swNode = wireIx + size;
                    se.add(Resistor.ofResistance(1).setNode(0, 1).setNode(1, swNode));
                    sw.setConnection(i, i, swNode);
                } else {
                    sw.setConnection(i, j, wireIx);
                }
            }
        }

        se.add(new OpAmp(gainBandwidth()).setNode(2, 5).setNode(1, 3).setNode(0, 4));
        // R2 ties the + node to ground, R3 runs from ground to node 4, and R4 runs from node 4 to
        // the output, matching the model in stageGain.
        se.add(Resistor2.create(r2).setNode(0, 1).setNode(1, 3));
        se.add(Resistor2.create(r3).setNode(0, 1).setNode(1, 4));
        se.add(Resistor2.create(r4).setNode(0, 4).setNode(1, 5));

        se.add(new Ground().setNode(0, 1));
        se.add(new Voltmeter().setNode(0, 1).setNode(1, 5));

        return Simulation.Sweep.createFrequencySweep(se, frequency);
    }

    /**
     * Text for a G<n> label: the input's real gain, both as a ratio and in dB.
     */
    private String gainText(int branch) {
        final double g = stageGain(branch);
        return TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(g),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)));
    }

    /**
     * Returns null for unknown names. R1.<n> is 1-based, so R1.1 is index 0; a non-numeric suffix
     * or an n above the input count also yields null. U1 gets the GBW detail only when details is
     * false.
     */
    @Override
    public final Component findProperty(String designator, boolean details) {
        switch (designator) {
            case "R2": return new Component(this, designator, 1,
                    r2Set, r2);
            case "R3": return new Component(this, designator, 1,
                    r3Set, r3);
            case "R4": return new Component(this, designator, 1,
                    r4Set, r4);
            case "U1":
                final Component res = new Component(this, designator, 47,
                        TheApp.loadString(R.string.LblOA));
                if (!details) res.addDetail(TheApp.loadString(R.string.ICMinGBW),
                        UnitFormatter.formatHertz(gainBandwidth()));
                return res;
        }

        if (designator.startsWith("R1.")) {
            try {
                final int ix = Integer.parseInt(designator.substring(3)) - 1;
                if (ix < r1Set.length)
                    return new Component(this, designator, 1,
                            r1Set[ix], r1[ix]);
            } catch (NumberFormatException ignore) {}
        }
        return null;
    }

    /**
     * Lists R2 to R4, then each R1.<n> with its G<n> gain label, then U1. i is pre-incremented, so
     * the names are 1-based while i-1 indexes the arrays.
     */
    @Override
    public final ArrayList listProperties(boolean details) {
        final ArrayList res = new ArrayList();
        res.add(new Component(this, "R2", 1, r2Set, r2));
        res.add(new Component(this, "R3", 1, r3Set, r3));
        res.add(new Component(this, "R4", 1, r4Set, r4));

        for (int i = 0; i < r1Set.length;) {
            final String numbering = String.valueOf(++i);
            res.add(new Component(this, "R1." + numbering,
                    1, r1Set[i-1], r1[i-1]));
            res.add(new Component(this, "G" + numbering,
                    -49, gainText(i-1)));
        }

        final Component u1 = new Component(this, "U1", 47,
                TheApp.loadString(R.string.LblOA));
        if (!details) u1.addDetail(TheApp.loadString(R.string.ICMinGBW),
                UnitFormatter.formatHertz(gainBandwidth()));
        res.add(u1);
        return res;
    }

    /**
     * Real gain of every input, space-separated, in the chosen unit. There are at least two gains,
     * so the substring only drops the trailing space.
     */
    @Override
    public final ArrayList listElements(boolean details) {
        final ArrayList res = new ArrayList();

        final StringBuilder sb = new StringBuilder();
        for (int i=0; i < gains.length; ++i) {
            double d = stageGain(i);
            switch (unit) {
                case dB:
                    d = UnitFormatter.voltageToDb(d);
                    break;
            }
            sb.append(UnitFormatter.formatScientific(d));
            sb.append(" ");
        }

        res.add(new StringPair(TheApp.loadString(R.string.AmpGains) + ", " + unit,
                sb.substring(0, sb.length()-1)));
        if (!details) res.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
                UnitFormatter.formatHertz(gainBandwidth())));
        return res;
    }

    /**
     * Input 1 comes from the wide base drawing; inputs 2 to n are stage drawings moved down in
     * 75-unit steps from y 225. For example, three inputs put stages 2 and 3 at y 225 and 300.
     */
    @Override
    public final ArrayList listChildren(boolean details) {
        final ArrayList res = createWideSchematic();
        float yp = 225;
        for (int i = 1, sn = r1Set.length; i < sn;) {
            final ArrayList stageShapes = createStageSchematic(++i);
            for (Shape shp : (ArrayList<Shape>) stageShapes) {
                shp.shift(0, yp);
                res.add(shp);
            }
            yp += 75;
        }
        return res;
    }

    @Override
    @SneakyThrows
    public final void loadProperties(ParamMap propInput) {
        frequency = propInput.getDoubleOr("Freq", 100000);
        unit = (GainUnit) propInput.getRaw("Unit");
        final String gainsBuffer = propInput.getText("Gains", "");
        final String[] gainsTokens = gainsBuffer.split("[ \n]");
        // Tokens are split at each single space or newline, and only 2 to 64 of them are accepted.
        if (gainsTokens.length < 2 || gainsTokens.length > 64) {
            throw new CalcException(TheApp.formatString(R.string.MathSumExGainCount2,
                    "2", Integer.toString(64)));
        }
        gains = new double[gainsTokens.length];
        try {
            for (int i = 0, sn = gainsTokens.length; i < sn; ++i) {
                double d = UnitFormatter.parseValue(gainsTokens[i]);
                // dB entries are converted to V/V before the range check, so the 0.001 to 1e6
                // limits apply to the ratio.
                switch (unit) {
                    case dB:
                        d = UnitFormatter.dbVoltageRatio(d);
                        break;
                }
                if (d < 0.001 || d > 1000000) {
                    throw new CalcException(TheApp.formatString(R.string.SwNonInvExIncorrectGain1,
                            gainsTokens[i]));
                }
                gains[i] = d;
            }
        } catch (NumberFormatException ex) {
            throw new CalcException(ex.getMessage());
        }
        baseIndex = -1;
        // Without a base entry, baseGain is Double.MAX_VALUE, which in V/V exceeds every accepted
        // gain. Matching uses exact equality and scans from the last input, so with duplicate
        // gains the last one wins; no match leaves -1.
        double baseGain = propInput.getDoubleOr("Base", Double.MAX_VALUE);
        switch (unit) {
            case dB:
                baseGain = UnitFormatter.dbVoltageRatio(baseGain);
                break;
        }
        for (int i = gainsTokens.length; --i >= 0; ) {
            if (gains[i] == baseGain) {
                baseIndex = i;
                break;
            }
        }
        r1Set = new double[gains.length];
        r1 = new double[gains.length];
    }

    /**
     * R1 is set to the base value divided by gain/maxGain, so the highest gain gets the base
     * value. Without a series the base is 1000, so gains 1 and 2 give R1 = 2000 and 1000. With a
     * series, each value from ceilingIterator(1000) is tried as the base, scored, and the best is
     * applied.
     */
    @Override
    public final void computeAll(double[] eSeries, double[] rSeries, double[] range) {
        double maxGain = 0;
        for (final double d : gains) {
            if (d > maxGain) maxGain = d;
        }
        final int size = gains.length;
        final double s[] = new double[size];
        for (int i = 0, si = gains.length; i < si; ++i) s[i] = gains[i] / maxGain;

        if (eSeries == null) {
            for (int i = 0, r = r1Set.length; i < r; ++i)
                r1[i] = r1Set[i] = 1000 / s[i];
            solveNetwork(null);
            return;
        }

        double eVal = 0;
        double err = Double.MAX_VALUE;
        final ESeries.ValueIterator ei = ESeries.ceilingIterator(1000, eSeries);

        do {
            final double d = ei.current();
            for (int i = 0; i < size; ++i) {
                r1[i] = r1Set[i] = d/s[i];
                r1[i] = ESeries.roundToNearest(r1Set[i], eSeries);
            }
            solveNetwork(eSeries);

            // With a base input, only its absolute gain error counts. Otherwise the relative
            // errors add up: real gains 1.02 and 1.98 against wanted 1 and 2 score 0.02 + 0.01 =
            // 0.03.
            double em = 0;
            if (baseIndex >= 0) {
                em = Math.abs(gains[baseIndex] - stageGain(baseIndex));
            } else {
                for (int i = 0, sn = gains.length; i < sn; ++i) {
                    em += Math.abs(stageGain(i) / gains[i] - 1);
                }
            }

            // A tie keeps the earlier candidate, since the error must be strictly lower.
            if (em < err) {
                eVal = d;
                err = em;
            }
        } while (ei.hasNext());

        // The arrays still hold the last candidate tried, so the best one is rebuilt and solved
        // again.
        for (int i = 0; i < size; ++i) {
            r1[i] = r1Set[i] = eVal/s[i];
            r1[i] = ESeries.roundToNearest(r1Set[i], eSeries);
        }
        solveNetwork(eSeries);
    }

    /**
     * Stores a user value as both target and used value without re-solving the rest. R2 and R3
     * reject only zero, R4 rejects negatives but allows 0, and R1.<n> needs a positive value and
     * an n in range. Other names are ignored.
     */
    @Override
    public final void setValue(String designator, double value) throws CalcException {
        switch (designator) {
            case "R2":
                if (value == 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
                            designator, UnitFormatter.formatResistance(value)));
                }
                r2Set = value;
                r2 = value;
                return;

            case "R3":
                if (value == 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2,
                            designator, UnitFormatter.formatResistance(value)));
                }
                r3Set = value;
                r3 = value;
                return;

            case "R4":
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExInvalidVal1, designator));
                }
                r4Set = value;
                r4 = value;
                return;
        }

        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, designator));
        }

        if (designator.startsWith("R1.")) {
            try {
                final int ix = Integer.parseInt(designator.substring(3))-1;
                if (ix >= 0 && ix < r1Set.length) r1[ix] = r1Set[ix] = value;
            } catch (NumberFormatException ignore) {}
        }
    }

    /**
     * Rounds every target to the given series and leaves the targets unchanged, so each sweep
     * starts from the same values.
     */
    @Override
    public final void sweepAll(double[] eSeries, double[] rSeries, double[] range) {
        for (int i = 0, sn = r1.length; i < sn; ++i)
            r1[i] = ESeries.roundToNearest(r1Set[i], eSeries);

        r2 = ESeries.roundToNearest(r2Set, eSeries);
        r3 = ESeries.roundToNearest(r3Set, eSeries);
        r4 = ESeries.roundToNearest(r4Set, eSeries);
    }

    /**
     * Only R1 inputs can be swept. R4 is refused after the negative-value check, so a negative R4
     * reports an invalid value rather than not supported.
     */
    @Override
    public final void setSweep(String designator, double value,
                               double[] eSeries, double[] rSeries, double[] range) throws CalcException {
        switch (designator) {
            // Not supported
            case "R2":
            case "R3":
                throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
        }

        if (value < 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, designator));
        }

        if (designator.equals("R4")) {
            throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
        }

        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, designator));
        }

        if (designator.startsWith("R1.")) {
            try {
                final int ix = Integer.parseInt(designator.substring(3))-1;
                if (ix >= 0 && ix < r1Set.length) {
                    // The swept R1 keeps its exact value. The others are rescaled so that R1 times
                    // gain matches this input's, then rounded, and R2 to R4 are solved again. For
                    // example, R1.1 = 2000 with gains 1 and 2 sets R1.2 to 1000.
                    r1[ix] = r1Set[ix] = value;

                    final double gain = gains[ix];

                    for (int i = 0, sn = gains.length; i < sn; ++i) {
                        if (ix == i) continue;
                        r1[i] = r1Set[i] = value * gain / gains[i];
                        r1[i] = ESeries.roundToNearest(r1Set[i], eSeries);
                    }
                    solveNetwork(eSeries);
                }
            } catch (NumberFormatException ignore) {}
        }
    }
}
