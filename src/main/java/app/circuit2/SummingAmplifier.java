/*
 * Designs and reports an op-amp adder-subtractor. loadProperties parses the gain unit, the
 * impedance ratio, the frequency and the lists of negative and positive gains, then sizes the
 * resistor arrays to match. computeAll sizes the feedback resistor R3 from the larger gain sum,
 * adds R4 or R5 so both op-amp inputs see the same conductance, derives each input resistor and
 * rounds every ideal value to the supplied series. The list methods, findProperty and getCircuit
 * only read these fields, so loadProperties and computeAll must have run first. setValue and
 * sweepAll change stored values later without going back to the gains.
 */
package app.circuit2;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor;
import app.stamp.Resistor2;
import app.stamp.Sweep;
import app.stamp.Switch;
import app.stamp.Voltmeter;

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

final class SummingAmplifier extends CircuitElement implements Simulation {

    /**
     * Unit in which gains are typed and shown; toString returns the label loaded from resources,
     * which listElements appends to its gain headings.
     */
    private enum GainUnit {
        VV(R.string.LblVV),
        dB(R.string.LblDb);
        private final String label;
        GainUnit(int textId) {
            label = TheApp.loadString(textId);
        }
        @Override public final String toString() { return label; }
    }

    /**
     * Replaced by loadProperties with the user's choice; only dB makes the gain loops convert
     * between decibels and voltage ratios.
     */
    private GainUnit unit = GainUnit.VV;
    /**
     * impRatio scales the larger gain sum into the ideal R3 in computeAll; freq feeds the
     * gain-bandwidth figure and is the frequency passed to the sweep.
     */
    private double impRatio = -1, freq = 100000;
    /**
     * Each ideal value comes from computeAll or setValue, and its real twin is that value rounded
     * to the series by computeAll or sweepAll. The arrays stay null until loadProperties sizes
     * them to the gain counts, indexed like negGains and posGains. For R4 and R5, -1 or any value
     * not above zero means the resistor is left out, as the r4 > 0 and r5 > 0 checks show.
     */
    private double
            /* Required gains */
            posGains[] = null, negGains[] = null,
            /* Ideal values */
            negIdealR[] = null, posIdealR[] = null, idealFeedbackR = -1, r4Ideal = -1, r5Ideal = -1,
            /* Real values */
            negR[] = null, posR[] = null, feedbackR = -1, r4 = -1, r5 = -1;

    /**
     * Registers the inputs under the keys loadProperties reads; both gain lists start with four
     * entries in the default dB unit.
     */
    SummingAmplifier(int initStageCount) {
        super(OpAmpCircuitType.AdderSubtractor, initStageCount);
        // User inputs
        final AbstractMap properties = getPropertySet();
        properties.put("Unit", new Message(5, R.string.AmpInGainUnit, GainUnit.dB, GainUnit.values()));
        properties.put("Imp", new Message(3, R.string.MathAddSubInImpIn, "1000", 1, 100000000));
        properties.put("NegG", new Message(1, R.string.MathAddSubInNegG, "0 3 6 9"));
        properties.put("PosG", new Message(1, R.string.MathAddSubInPosG, "0 3 6 9"));
        properties.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1000000000000d));
    }

    /**
     * Gain from one positive input to the output, from the rounded resistors. Callers pass the
     * parallel of R4 and the negative resistors, so the first factor is the non-inverting gain 1 +
     * R3 / parallelPosR; the second is the divider of this input's resistor against R5 and the
     * other positive resistors. Example: R3 = 4000, negative resistors 4000 and 2000, no R4:
     * parallel 1333.3, factor 4; one positive input of 4000 with R5 = 1333.3 gives 1333.3 / 5333.3
     * = 0.25, so gain 1.
     */
    private double stageGain(final double parallelPosR, final int stage) {
        final double nonInvGain = 1 + feedbackR / parallelPosR;
        double r5InvRBranch = 0;
        if (r5 > 0) r5InvRBranch = 1 / r5;
        for (int i = 0; i < posR.length; i++) {
            if (i != stage) r5InvRBranch += 1 / posR[i];
        }
        final double parallelR5PosR = 1 / r5InvRBranch;
        // With one positive input and no R5 the sum stays zero and 1 / 0 gives infinity; infinity
        // over infinity would be NaN, so the divider is skipped and the full non-inverting gain
        // returned.
        return r5InvRBranch == 0 ? nonInvGain : nonInvGain * parallelR5PosR / (posR[stage] + parallelR5PosR);
    }

    /**
     * Fixed drawing with two inputs of each sign, negative ones at y 150 and 225 and positive ones
     * at y -150 and -225, plus R3 and its junctions; it has no R4 or R5.
     */
    static ArrayList defaultLayoutA() {
        final ArrayList layout = new ArrayList();
        layout.add(new CompositeShape(200, 50, Shape.opAmp, "U1", 40, -10, 40, -100));
        layout.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1.1", 0, 20, 0, -35));
        layout.add(new CompositeShape(75, 225, Shape.resistorHorizontal, "R1.2", 0, 20, 0, -35));
        layout.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R2.1", 0, 20, 0, -35));
        layout.add(new CompositeShape(75, -225, Shape.resistorHorizontal, "R2.2", 0, 20, 0, -35));
        layout.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        layout.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        layout.add(new Line(new float[]{0, 50}, new float[]{225, 225}));
        layout.add(new Line(new float[]{0, 50}, new float[]{-150, -150}));
        layout.add(new Line(new float[]{0, 50}, new float[]{-225, -225}));
        layout.add(new Line(new float[]{150, 150}, new float[]{225, 150}));
        layout.add(new Line(new float[]{150, 150}, new float[]{-225, -25}));
        layout.add(new Line(new float[]{150, 150, 250}, new float[]{25, 150, 150}));
        layout.add(new Line(new float[]{350, 350, 400}, new float[]{0, 150, 150}));
        layout.add(new Junction(150, -150));
        layout.add(new Junction(150, 150));
        layout.add(new Junction(350, 150));
        return layout;
    }

    /**
     * Base drawing for input 1 of each sign plus R4 and R5 tied to ground symbols; its text labels
     * carry the RP, RN, PG1 and NG1 ids that listProperties emits.
     */
    private static ArrayList defaultLayoutB() {
        final ArrayList layout = new ArrayList();
        layout.add(new CompositeShape(250, 50, Shape.opAmp, "U1", 40, -10, 40, -100));
        layout.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1.1", 0, 20, 0, -35));
        layout.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R2.1", 0, 20, 0, -35));
        layout.add(new CompositeShape(325, 150, Shape.resistorHorizontal, "R3", 0, -35, 0, -55));
        layout.add(new CompositeShape(75, 25, Shape.resistorHorizontal, "R4", 0, 40, 0, 20));
        layout.add(new CompositeShape(75, -25, Shape.resistorHorizontal, "R5", 0, -35, 0, -55));
        layout.add(new CompositeShape(50, -25, Shape.groundHorizontal)); // R5-GND
        layout.add(new CompositeShape(50, 25, Shape.groundHorizontal)); // R4-GND
        layout.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        layout.add(new Line(new float[]{0, 50}, new float[]{-150, -150}));
        layout.add(new Line(new float[]{200, 150, 150, 300}, new float[]{25, 25, 150, 150}));
        layout.add(new Line(new float[]{150, 150, 200}, new float[]{-150, -25, -25}));
        layout.add(new Line(new float[]{400, 400, 450}, new float[]{0, 150, 150}));
        layout.add(new Junction(150, -25));
        layout.add(new Junction(150, 25));
        layout.add(new Junction(150, 150));
        layout.add(new Junction(400, 150));
        layout.add(new TextLabel("RP", 160, -75));
        layout.add(new TextLabel("RN", 160, 60));
        layout.add(new TextLabel("PG1", 160, -150));
        layout.add(new TextLabel("NG1", 160, 175));
        return layout;
    }

    /**
     * One extra negative row drawn at y = 0 for listChildren to shift; its wire rises to y = -75,
     * which after the shift meets the previous row. Only inputs from 3 on get a junction there,
     * because input 2's wire ends at (150, 150), where defaultLayoutB already has one.
     */
    private static ArrayList buildNegativeBranch(int stage) {
        final String suffix = Integer.toString(stage);
        ArrayList layout = new ArrayList();
        layout.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R1." + suffix, 0, 20, 0, -35));
        layout.add(new Line(new float[]{0, 50}, new float[]{0, 0}));
        layout.add(new Line(new float[]{150, 150}, new float[]{0, -75}));
        if (stage > 2) layout.add(new Junction(150, -75));
        layout.add(new TextLabel("NG" + suffix, 160, 0));
        return layout;
    }

    /**
     * Mirror of the negative branch with the wire running to y = +75; every row, input 2 included,
     * gets a junction, since defaultLayoutB has none at (150, -150) where input 2's wire ends.
     */
    private static ArrayList buildPositiveBranch(int stage) {
        final String suffix = Integer.toString(stage);
        ArrayList layout = new ArrayList();
        layout.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R2." + suffix, 0, 20, 0, -35));
        layout.add(new Line(new float[]{0, 50}, new float[]{0, 0}));
        layout.add(new Line(new float[]{150, 150}, new float[]{0, 75}));
        layout.add(new Junction(150, 75));
        layout.add(new TextLabel("PG" + suffix, 160, 0));
        return layout;
    }

    /**
     * Passes the sum of the required negative gains, the signal frequency and a factor of 100 to
     * multiplyAll; it reads the requested gains, not those the rounded resistors give.
     */
    private double gainBandwidth() {
        double sumNegGain = 0, minGbw;
        for (int i = 0; i < negGains.length; i++) {
            sumNegGain += negGains[i];
        }
        minGbw = CircuitElement.multiplyAll(sumNegGain, freq, 100);
        return minGbw;
    }

    /**
     * Parallel resistance of R3, R4 when fitted and every rounded negative resistor, reported as
     * RN.
     */
    private double negParallelR() {
        double invR = 1 / feedbackR;
        if (r4 > 0) invR += 1 / r4;
        for (int i = negR.length; --i >= 0; ) invR += 1 / negR[i];
        return 1 / invR;
    }

    /**
     * Parallel resistance of R5 when fitted and every rounded positive resistor, reported as RP;
     * R3 is not part of it.
     */
    private double posParallelR() {
        double invR = 0;
        if (r5 > 0) invR = 1 / r5;
        for (int i = posR.length; --i >= 0; ) invR += 1 / posR[i];
        return 1 / invR;
    }

    /**
     * Achieved inverting gain, R3 over the input's rounded resistor, as a ratio and in dB.
     */
    private String negGainText(final int stage) {
        final double voltage = feedbackR / negR[stage];
        return TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(voltage),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(voltage)));
    }

    /**
     * Uses stageGain, since the positive path also depends on the divider and the non-inverting
     * gain.
     */
    private String posGainText(final double parallelPosR, final int stage) {
        final double voltage = stageGain(parallelPosR, stage);
        return TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(voltage),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(voltage)));
    }

    /**
     * Rows come in a fixed order: R3, R4, R5, each R1.n with its NG row, each R2.n with its PG
     * row, then U1, RP and RN; the ids match those findProperty, setValue and the drawing use.
     */
    @Override
    public final ArrayList listProperties(final boolean hideMathUtils) {
        final ArrayList props = new ArrayList();
        props.add(new Component(this, "R3", 1, idealFeedbackR, feedbackR));
        props.add(new Component(this, "R4", 1, r4Ideal, r4));
        props.add(new Component(this, "R5", 1, r5Ideal, r5));
        // Inverse of the parallel resistance of R4 and the negative-input resistors
        double invRfb1 = 0;
        if (r4 > 0) invRfb1 = 1 / r4;
        for (int i = 0, size = negIdealR.length; i < size; i++) {
            final String suffix = Integer.toString(i + 1);
            final double rs = negR[i];
            props.add(new Component(this, "R1." + suffix, 1, negIdealR[i], rs));
            props.add(new Component(this, "NG" + suffix, -49, negGainText(i)));
            // Summed inside this loop so the positive gain rows below reuse the rounded negative
            // values just listed.
            invRfb1 += 1 / rs;
        }
        // Positive gains depend on that parallel resistance
        final double parallelPosR = 1 / invRfb1;
        for (int i = 0, size = posIdealR.length; i < size; i++) {
            final String suffix = Integer.toString(i + 1);
            final double rs = posR[i];
            props.add(new Component(this, "R2." + suffix, 1, posIdealR[i], rs));
            props.add(new Component(this, "PG" + suffix, -49, posGainText(parallelPosR, i)));
        }
        final Component opAmp = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
        if (!hideMathUtils) opAmp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        props.add(opAmp);
        props.add(new Component(this, "RP", -49, UnitFormatter.formatResistance(posParallelR())));
        props.add(new Component(this, "RN", -49, UnitFormatter.formatResistance(negParallelR())));
        return props;
    }

    /**
     * Gains are recomputed from the rounded resistors, so the listed values can differ slightly
     * from the requested ones.
     */
    @Override
    public final ArrayList listElements(final boolean hideMathUtils) {
        ArrayList elements = new ArrayList();
        double gain, invR = 0, maxGain = 0;
        if (r4 > 0) invR = 1 / r4;
        final StringBuilder sb = new StringBuilder();
        for (double rs : negR) {
            invR += 1 / rs;
            gain = feedbackR / rs;
            maxGain = Math.max(maxGain, gain);
            switch (unit) {
                case dB: gain = UnitFormatter.voltageToDb(gain); break;
            }
            sb.append(UnitFormatter.formatScientific(gain)).append(" ");
        }
        // loadProperties admits at least one gain per sign, so the builder holds an entry before
        // its trailing space is cut.
        elements.add(new StringPair(TheApp.loadString(R.string.MathAddSubNegG) + ", " + unit,
                sb.substring(0, sb.length() - 1))); // Remove last space
        sb.setLength(0); // Reset

        final double parallelPosR = 1 / invR;
        for (int i = 0; i < posGains.length; i++) {
            gain = stageGain(parallelPosR, i);
            switch (unit) {
                case dB: gain = UnitFormatter.voltageToDb(gain); break;
            }
            sb.append(UnitFormatter.formatScientific(gain)).append(" ");
        }
        elements.add(new StringPair(TheApp.loadString(R.string.MathAddSubPosG) + ", " + unit,
                sb.substring(0, sb.length() - 1))); // Remove last space
        if (!hideMathUtils) {
            final double bandwidth = gainBandwidth();
            elements.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(bandwidth)));
        }
        return elements;
    }

    /**
     * defaultLayoutB covers input 1 of each sign; each further input gets a branch 75 units past
     * the last, negative rows from y = 225 upward in y and positive rows from y = -225 downward.
     * Example: three negative gains add rows for inputs 2 and 3 at y = 225 and 300.
     */
    @Override
    public final ArrayList listChildren(final boolean hideMathUtils) {
        ArrayList allLayoutElements = defaultLayoutB();
        // Build negative-gain branches
        float dy = 225;
        for (int i = 1, size = negIdealR.length; i < size; i++) {
            final ArrayList layoutElements = buildNegativeBranch(i + 1);
            for (int j = 0, count = layoutElements.size(); j < count; j++) {
                Shape element = (Shape)layoutElements.get(j);
                element.shift(0, dy);
                allLayoutElements.add(element);
            }
            dy += 75;
        }
        // Build positive-gain branches
        dy = -225;
        for (int i = 1, size = posIdealR.length; i < size; i++) {
            final ArrayList layoutElements = buildPositiveBranch(i + 1);
            for (int j = 0, count = layoutElements.size(); j < count; j++) {
                Shape element = (Shape)layoutElements.get(j);
                element.shift(0, dy);
                allLayoutElements.add(element);
            }
            dy -= 75;
        }
        return allLayoutElements;
    }

    @Override
    public final void computeAll(final double[] frLo, final double[] frHi, final double[] frMed) {
        // The inverting node sees R3 itself besides the negative inputs, so its conductance is (1
        // + negative sum) / R3 against (positive sum) / R3 at the other input; the extra 1 lets
        // the two sums be compared directly.
        double sumRequiredNegGain = 1; // Add 1 to normal feedback
        for (int i = negGains.length; --i >= 0; ) sumRequiredNegGain += negGains[i];
        double sumRequiredPosGain = 0;
        for (int i = posGains.length; --i >= 0; ) sumRequiredPosGain += posGains[i];
        // Feedback resistor sized for the larger gain sum:
        double maxGain = Math.max(sumRequiredPosGain, sumRequiredNegGain);
        idealFeedbackR = maxGain * impRatio;
        feedbackR = ESeries.roundToNearest(idealFeedbackR, frLo);
        // Reset R4 and R5 to mark them as unused:
        r4Ideal = r5Ideal = -1;
        r4 = r5 = -1;
        // R4 or R5 balances the difference between the gain sums:
        final double diffGain = sumRequiredNegGain - sumRequiredPosGain;
        // The resistor joins the side whose sum is smaller, with conductance |diffGain| / R3, so
        // both inputs end at maxGain / R3; equal sums leave both at -1. Example: negative gains 1
        // and 2, positive gain 1, impRatio 1000: sums 4 and 1, ideal R3 4000, diffGain 3, so R5 is
        // R3 / 3, 1333.3 taking R3 as 4000.
        if (diffGain < 0) {
            r4Ideal = feedbackR / -diffGain;
            r4 = ESeries.roundToNearest(r4Ideal, frLo);
        }
        if (diffGain > 0) {
            r5Ideal = feedbackR / diffGain;
            r5 = ESeries.roundToNearest(r5Ideal, frLo);
        }
        // Finally, set input resistors and round them to the series:
        for (int i = posGains.length; --i >= 0; ) {
            posIdealR[i] = feedbackR / posGains[i];
            posR[i] = ESeries.roundToNearest(posIdealR[i], frLo);
        }
        for (int i = negGains.length; --i >= 0; ) {
            negIdealR[i] = feedbackR / negGains[i];
            negR[i] = ESeries.roundToNearest(negIdealR[i], frLo);
        }
    }

    /**
     * Writes both the ideal and the real field, so a later sweepAll rounds the edited value rather
     * than restoring the design. Zero is refused for every id; R4 and R5 accept negative values,
     * which mark them as not fitted, while other resistors must be positive. The R1.n and R2.n
     * suffix is one-based; an unparsable or out-of-range suffix, or an unknown id, is ignored
     * without error.
     */
    @Override
    public final void setValue(final String id, final double newValue) throws CalcException {
        if (newValue == 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, id, UnitFormatter.formatResistance(newValue)));
        switch (id) {
            case "R4": r4Ideal = r4 = newValue; return;
            case "R5": r5Ideal = r5 = newValue; return;
        }
        if (newValue <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, id, UnitFormatter.formatResistance(newValue)));
        if (id.startsWith("R1.")) {
            try {
                int index = Integer.parseInt(id.substring(3));
                index--;
                if (index < 0 || index >= negIdealR.length) return;
                negR[index] = negIdealR[index] = newValue;
            } catch (NumberFormatException e) {
                // Ignore
            }
            return;
        }
        if (id.startsWith("R2.")) {
            try {
                int index = Integer.parseInt(id.substring(3));
                index--;
                if (index < 0 || index >= posIdealR.length) return;
                posR[index] = posIdealR[index] = newValue;
            } catch (NumberFormatException e) {
                // Ignore
            }
            return;
        }
        if (!id.equals("R3")) return;
        feedbackR = idealFeedbackR = newValue;
    }

    @Override
    public final void setSweep(String id, double swpLo, double[] frLo, double[] frHi, double[] frMed) throws CalcException {
        throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
    }

    /**
     * Re-rounds the stored ideal values without going back to the gains, so edits made through
     * setValue survive a change of series.
     */
    @Override
    public final void sweepAll(final double[] frLo, final double[] frHi, final double[] frMed) {
        for (int i = 0; i < negR.length; i++) negR[i] = ESeries.roundToNearest(negIdealR[i], frLo);
        for (int i = 0; i < posR.length; i++) posR[i] = ESeries.roundToNearest(posIdealR[i], frLo);
        feedbackR = ESeries.roundToNearest(idealFeedbackR, frLo);
        // R4 and R5 are re-rounded too; roundToNearest keeps a negative value, which marks them unused.
        r4 = ESeries.roundToNearest(r4Ideal, frLo);
        r5 = ESeries.roundToNearest(r5Ideal, frLo);
    }

    /**
     * Must run before computeAll. Each entry is parsed, converted from dB when that unit is
     * chosen, and must fall between 0.001 and 1,000,000 as a ratio, so in VV a 0 entry is refused;
     * 1 to 32 entries are allowed per sign.
     */
    @Override
    public final void loadProperties(ParamMap buttons) {
        try {
            freq = buttons.getDoubleOr("Freq", 100000);
            unit = (GainUnit)buttons.getRaw("Unit");
            impRatio = buttons.getDouble("Imp");
            // Gains are separated by spaces or line breaks:
            final String[] textNegGs = buttons.getText("NegG", "").split("[ \n]");
            if (textNegGs.length < 1 || textNegGs.length > 32) {
                throw new CalcException(TheApp.formatString(R.string.MathSumExGainCount2, "1", Integer.toString(32)));
            }
            negGains = new double[textNegGs.length];
            final String[] textPosGs = buttons.getText("PosG", "").split("[ \n]");
            if (textPosGs.length < 1 || textPosGs.length > 32) {
                throw new CalcException(TheApp.formatString(R.string.MathSumExGainCount2, "1", Integer.toString(32)));
            }
            posGains = new double[textPosGs.length];
            try {
                for (int i = 0; i < textNegGs.length; i++) {
                    double gain = UnitFormatter.parseValue(textNegGs[i]);
                    switch (unit) {
                        case dB: gain = UnitFormatter.dbVoltageRatio(gain); break;
                    }
                    if (gain < 1E-3 || gain > 1E+6) {
                        throw new CalcException(TheApp.formatString(R.string.SwNonInvExIncorrectGain1, textNegGs[i]));
                    }
                    negGains[i] = gain;
                }
            } catch (NumberFormatException ex) {
                throw new CalcException(ex.getMessage());
            }
            try {
                for (int i = 0; i < textPosGs.length; i++) {
                    double gain = UnitFormatter.parseValue(textPosGs[i]);
                    switch (unit) {
                        case dB: gain = UnitFormatter.dbVoltageRatio(gain); break;
                    }
                    if (gain < 1E-3 || gain > 1E+6) {
                        throw new CalcException(TheApp.formatString(R.string.SwNonInvExIncorrectGain1, textPosGs[i]));
                    }
                    posGains[i] = gain;
                }
            } catch (NumberFormatException ex) {
                throw new CalcException(ex.getMessage());
            }
            // Allocated only once both lists have passed, and left for computeAll to fill.
            negIdealR = new double[negGains.length];
            negR = new double[negGains.length];
            posIdealR = new double[posGains.length];
            posR = new double[posGains.length];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable goes out unchanged; at the call site
        // T is inferred as RuntimeException, which lets loadProperties, with no throws clause,
        // pass on a CalcException.
        throw (T) thrown;
    }

    /**
     * Returns the same rows listProperties builds; an unmatched id or an unparsable suffix gives
     * null.
     */
    @Override
    public final Component findProperty(final String id, final boolean hideMathUtils) {
        if (!hideMathUtils && id.equals("U1")) {
            // With math utilities shown, U1 also carries its minimum gain-bandwidth.
            return new Component(this, id, 47, TheApp.loadString(R.string.LblOA))
                    .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        }
        switch (id) {
            case "R3": return new Component(this, id, 1, idealFeedbackR, feedbackR);
            case "R4": return new Component(this, id, 1, r4Ideal, r4);
            case "R5": return new Component(this, id, 1, r5Ideal, r5);
            case "U1": return new Component(this, id, 47, TheApp.loadString(R.string.LblOA));
        }
        if (id.startsWith("R1.")) {
            try {
                int index = Integer.parseInt(id.substring(3));
                index--;
                if (index < negIdealR.length) return new Component(this, id, 1, negIdealR[index], negR[index]);
            } catch (NumberFormatException e) {
                // Ignore
            }
        }
        if (id.startsWith("R2.")) {
            try {
                int index = Integer.parseInt(id.substring(3));
                index--;
                if (index < posIdealR.length) return new Component(this, id, 1, posIdealR[index], posR[index]);
            } catch (NumberFormatException e) {
                // Ignore
            }
        }
        return null;
    }

    /**
     * Node 1 is ground, the source drives node 2, node 3 joins R3, R4 and the negative resistors,
     * node 4 joins R5 and the positive resistors, and node 5 is the output the voltmeter reads.
     * Inputs are numbered negatives first, then positives.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        final ArrayList circuit = new ArrayList();
        circuit.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        int stages = negGains.length + posGains.length;
        // Switch that routes the source to the inputs, one position per input
        Switch switchA = new Switch(stages + 1, stages);
        switchA.setConnection(0, 0, 2);
        circuit.add(switchA);
        for (int stage = 0; stage < stages; stage++) {
            boolean isSign = (stage < negGains.length);
            // Each input uses node stage + 6 behind its resistor and node stage + 6 + stages, tied
            // to ground by a 1-ohm resistor. Example: two negative gains and one positive give
            // stages = 3; index 2 is posR[0] on nodes 8 and 11.
            int r1_id = stage + 6;
            int r2_id = r1_id + stages;
            circuit.add(isSign ?
                    Resistor2.create(negR[stage]).setNode(0, r1_id).setNode(1, 3)
                    :
                    Resistor2.create(posR[stage - negGains.length]).setNode(0, r1_id).setNode(1, 4));
            switchA.setConnection(0, stage + 1, r1_id);
            switchA.setConnection(stage + 1, 0, 1);
            // In row stage + 1, the entry equal to that row maps to the grounded 1-ohm node and
            // every other entry to this input's resistor node.
            for (int i = 1; i <= stages; i++) {
                if (i == stage + 1) {
                    circuit.add(Resistor.ofResistance(1).setNode(0, 1).setNode(1, r2_id));
                    switchA.setConnection(stage + 1, i, r2_id);
                } else {
                    switchA.setConnection(stage + 1, i, r1_id);
                }
            }
        }
        // The op-amp gets the same minimum gain-bandwidth the results report, and R3, R4 and R5
        // use the rounded values.
        circuit.add(new OpAmp(gainBandwidth()).setNode(2, 5).setNode(1, 3).setNode(0, 4));
        circuit.add(Resistor2.create(feedbackR).setNode(0, 3).setNode(1, 5));
        circuit.add(Resistor2.create(r4).setNode(0, 1).setNode(1, 3));
        circuit.add(Resistor2.create(r5).setNode(0, 1).setNode(1, 4));
        circuit.add(new Ground().setNode(0, 1));
        circuit.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
        return Simulation.Sweep.createFrequencySweep(circuit, freq);
    }

}
