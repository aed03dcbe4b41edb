/*
 * Lets the user explore a second-order low-pass response. It draws a frequency-response and
 * step-response sketch, labels it with derived quantities, and lets any label be edited so that
 * the rest are recomputed. The state is five doubles (quality, cutoffFrequency, gain, peak,
 * overshoot), and updateFromQ keeps peak and overshoot consistent with quality. onCreateView
 * builds the drawing and calls resetDefaults. Tapping a labeled shape reaches onEntry, which
 * stores a Component in selectedItem and opens ValueEditDialog2. The dialog's OK button reaches
 * onClick, which runs applyPropertyValue and rebuilds every label through buildPropertyList.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Dimension;
import drawing.Labeled;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import app.util.Listener;
import model.CircuitElement;
import model.UnitFormatter;
import model.Component;
import model.CalcException;
import model.ResponseMode;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

/**
 * Acts both as the SchematicView's listener, receiving taps in onEntry, and as the listener handed
 * to the edit dialog, receiving its button in onClick.
 */
public final class LowPassFilterFragment extends BaseToolFragment
    implements Listener, View.OnClickListener {

    /**
     * About 0.7071. Above it a magnitude peak exists, peakFrequency is nonzero and the "F"/"X"
     * roles swap; at exactly this Q, qToPeak gives 1 and qToFrequencyRatio gives 1.
     */
    static final double qualityThreshold = 1.0 / Math.sqrt(2);
    /**
     * Vertical offsets added to the baseline y to form the magnitude polyline, one point per
     * entry, spaced w/40 apart.
     */
    private static final float[] magnitudeTable = {
        100, 101, 105, 111.5f, 119, 127, 134, 141, 147, 150,
        149.75f, 149, 147.75f, 145, 141, 136, 130, 122.5f, 115, 106,
        97, 88, 79, 71, 65, 60
    };
    /**
     * Vertical offsets for the step-response polyline, one point per entry, spaced w/100 apart.
     */
    private static final float[] phaseTable = {
        0, 6.75f, 23.25f, 44, 65.25f, 85, 102, 114.5f, 123, 125,
        123, 119, 111, 97.25f, 83, 75, 73.75f, 72.75f, 72.25f, 72.5f,
        72.75f, 73.25f, 73.85f, 74.4f, 74.85f, 75.15f
    };

    /**
     * Peak magnitude ratio, e.g. Q 1 gives 1/sqrt(0.75) = 1.1547; updateFromQ calls it only at or
     * above qualityThreshold.
     */
    private static double qToPeak(final double q) {
        return q / Math.sqrt(1 - 1 / (4 * q * q));
    }

    /**
     * Ratio of pass frequency to cutoff frequency: Q 1 gives sqrt(0.5 + 1.118) = 1.272, Q 0.7071
     * gives 1, Q 0.5 gives 0.644.
     */
    private static double qToFrequencyRatio(final double q) {
        final double q2 = 2 * q * q;
        final double op2 = 1 - 1 / q2;
        return Math.sqrt(op2 + Math.sqrt(op2 * op2 + 1));
    }

    /**
     * Step overshoot in percent: Q 1 gives 100·exp(-π/1.732) = 16.3; at Q 0.5 the root is zero,
     * which updateFromQ avoids.
     */
    private static double qToOvershoot(final double q) {
        return 100 * Math.exp(-Math.PI / Math.sqrt(4 * q * q - 1));
    }

    /**
     * Q 1 gives sqrt(0.5) = 0.7071; below qualityThreshold the root goes negative, so callers
     * check the threshold first.
     */
    private static double qToPeakFrequencyRatio(final double q) {
        return Math.sqrt(1 - 1 / ((q + q) * q));
    }

    /**
     * Inverse of groupDelay at the current cutoff: 318.3 µs at 1000 Hz gives Q 1.
     */
    private double delayToQScale(final double d) {
        return cutoffFrequency * Math.PI * d;
    }

    /**
     * Inverse of phaseMargin: 51.8° gives n 1.112, c 5, p 1, Q 1. Near 90° n tends to 0 and p to
     * 0, so a floor of 0.01 keeps Q positive.
     */
    private static double phaseMarginToQ(final double phase) {
        final double n = Math.sqrt(2) / Math.tan(Math.toRadians(phase));
        final double c = (n * n + 1) * (n * n + 1);
        final double p = (c - 1) / 4;
        return p <= 0 ? 0.01 : Math.pow(p, 0.25);
    }

    private double peakGain() {
        return gain * peak;
    }

    /**
     * Q/(π·fc), e.g. Q 1 and 1000 Hz give 318.3 µs.
     */
    private double groupDelay() {
        return quality / Math.PI / cutoffFrequency;
    }

    /**
     * Gain scaled by one plus the overshoot fraction: 16.3 % with gain 1 gives 1.163.
     */
    private double overshootGain() {
        return gain * (overshoot / 100 + 1);
    }

    /**
     * With 1000 Hz and Q 1 this is 1272 Hz.
     */
    private double passFrequency() {
        return cutoffFrequency * qToFrequencyRatio(quality);
    }

    private double peakFrequency() {
        // 0 Hz whenever Q is at or below qualityThreshold, since no peak exists then.
        return cutoffFrequency * (quality > qualityThreshold ? qToPeakFrequencyRatio(quality) : 0);
    }

    /**
     * Q 1 gives sqrt(5) - 1 = 1.236, then atan(1.414/1.112) = 51.8°. The Q ≤ 0 branch returns the
     * 90° limit directly instead of dividing by zero.
     */
    private double phaseMargin() {
        if (quality <= 0)
            return 90;
        else
            return Math.toDegrees(Math.atan(Math.sqrt(2) /
                Math.sqrt(Math.sqrt(1 + 4 * quality * quality * quality * quality) - 1)));
    }

    /**
     * Produces one Component of display text per label name. The result is passed with the drawing
     * items to CircuitElement.applyProperties by resetDefaults and onClick.
     */
    private ArrayList buildPropertyList() {
        final ArrayList list = new ArrayList();

        //Quality
        list.add(
            new Component(null, "Q", -49, TheApp.formatString(
                    R.string.CLPFInQuality1, UnitFormatter.formatScientific(quality))));
        // Damping text comes from converting quality through ResponseMode rather than from a
        // stored field.
        list.add(
            new Component(null, "E", -49, TheApp.formatString(
                    R.string.CLPFInDamping1, UnitFormatter.formatScientific(
                    ResponseMode.Quality.apply(quality, ResponseMode.Damping)))));
        list.add(
            new Component(null, "A", -49, TheApp.formatString(
                R.string.CLPFInPhaseMargin1, UnitFormatter.formatDegrees(phaseMargin()))));
        list.add(
            new Component(null, "J", -49, TheApp.formatString(
                R.string.CLPFInGroupDelay1, UnitFormatter.formatSeconds(groupDelay()))));
        // Shows 0 Hz at low Q, per peakFrequency.
        list.add(
            new Component(null, "P", -49,
                UnitFormatter.formatHertz(peakFrequency())));

        //Frequencies
        list.add(isHighQ() ?
            new Component(null, "F", -49,
                UnitFormatter.formatHertz(cutoffFrequency))
                .addDetail("H", TheApp.loadString(R.string.CLPFLblCutFreq1)).addDetail(
                "K", TheApp.loadString(R.string.CLPFLblCutFreq2)) :
            new Component(null, "X", -49,
                UnitFormatter.formatHertz(cutoffFrequency))
                .addDetail("L", TheApp.loadString(R.string.CLPFLblCutFreq1)).addDetail(
                "M", TheApp.loadString(R.string.CLPFLblCutFreq2)));
        // The cutoff and pass frequencies trade the "F" and "X" names, with their H/K and L/M
        // detail texts, on isHighQ. This keeps the lower one on the "F" shape at x 250 and the
        // higher one on "X" at x 375: at Q 1 the pass frequency is 1.272 times cutoff, at Q 0.5
        // only 0.644 times.
        list.add(isHighQ() ?
            new Component(null, "X", -49,
                UnitFormatter.formatHertz(passFrequency()))
                .addDetail("L", TheApp.loadString(R.string.CLPFLblPassFreq1)).addDetail(
                "M", TheApp.loadString(R.string.CLPFLblPassFreq2)) :
            new Component(null, "F", -49,
                UnitFormatter.formatHertz(passFrequency()))
                .addDetail("H", TheApp.loadString(R.string.CLPFLblPassFreq1)).addDetail(
                "K", TheApp.loadString(R.string.CLPFLblPassFreq2)));

        //Passband gain
        list.add(new Component(null, "G", -49,
            UnitFormatter.formatScientific(gain)));
        list.add(new Component(null, "D", -49,
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))));

        //Peak gain
        list.add(new Component(null, "B", -49,
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(peak))));
        // Computed once and shown both as a plain ratio and in dB.
        final double peakGain = peakGain();
        list.add(new Component(null, "R", -49,
            String.format("%1$s / %2$s",
                UnitFormatter.formatScientific(peakGain),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(peakGain)))));

        //Overshoot
        list.add(new Component(null, "O", -49,
            UnitFormatter.formatPercentPlain(overshoot)));
        // Same ratio-and-dB pairing as the peak gain above.
        final double overshootGain = overshootGain();
        list.add(new Component(null, "S", -49,
            String.format("%1$s / %2$s",
                UnitFormatter.formatScientific(overshootGain),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(overshootGain)))));

        return list;
    }

    private boolean isHighQ() {
        return quality > qualityThreshold;
    }

    /**
     * Builds a polyline of table length plus one points. With x 25 and w 415 the step is 10.375,
     * the table points end near x 284, and a closing point at x + w returns to the baseline.
     */
    private static void addMagnitudeCurves(
        final ArrayList list,
        float x,
        final float y,
        final float w,
        final float h
    ) {
        final float x2 = w / 40;
        float[] t = new float[magnitudeTable.length + 1];
        float[] v = new float[magnitudeTable.length + 1];
        // The closing x is set before the loop because the loop advances x.
        t[magnitudeTable.length] = x + w;
        for (int i = 0; i < magnitudeTable.length; i++) {
            t[i] = x;
            v[i] = y + magnitudeTable[i];
            x += x2;
        }
        v[magnitudeTable.length] = y;
        list.add(new Line(Shape.colorGrid, t, v));
        list.add(new Line(Shape.colorGrid, t, v));
    }

    /**
     * With x 25 and w 425 the step is 4.25, so the table points end at 131.25. A final point at x
     * + w repeats the last table height, extending the curve flat to 450.
     */
    private static void addStepCurves(
        final ArrayList list,
        float x,
        final float y,
        final float w,
        final float h
    ) {
        final float x2 = w / 100;
        float[] t = new float[phaseTable.length + 1];
        float[] v = new float[phaseTable.length + 1];
        t[phaseTable.length] = x + w;
        for (int i = 0; i < phaseTable.length; i++) {
            t[i] = x;
            v[i] = y + phaseTable[i];
            x += x2;
        }
        v[phaseTable.length - 1 + 1] = y + phaseTable[phaseTable.length - 1];
        list.add(new Line(Shape.colorGrid, t, v));
    }

    /**
     * Turns an edited value into state. Q-type labels go through updateFromQ, frequency labels
     * solve for cutoffFrequency and gain labels solve for gain. Every throw happens before any
     * field is assigned, so a rejected value leaves the state as it was.
     */
    private void applyPropertyValue(final String name, final double value, final Object extra)
        throws CalcException {
        // "B" and "O" have their own range checks; every other value must be positive
        if (!name.equals("B") && !name.equals("O") && value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        switch (name) {
            case "Q":
            case "E":
                // extra is the ResponseMode the value was entered in, set by onEntry, and the
                // value is converted to quality from it.
                updateFromQ(ResponseMode.Quality.apply(value, (ResponseMode)extra));
                break;
            case "A":
                if (value > 90)
                    throw new CalcException(
                        TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                            UnitFormatter.formatDegrees(90.0)));
                updateFromQ(phaseMarginToQ(value));
                break;
            case "J":
                updateFromQ(delayToQScale(value));
                break;
            case "P":
                // At or below qualityThreshold no peak frequency exists, so the value is dropped
                // without changing anything.
                if (quality > qualityThreshold)
                    cutoffFrequency = value / qToPeakFrequencyRatio(quality);
                break;
            // "F" and "X" swap meaning with isHighQ(): the cutoff and pass frequencies change
            // places in the drawing. Each case must match the same mapping used in
            // buildPropertyList and onEntry.
            case "F":
                // At high Q, "F" is the cutoff itself; otherwise it is the pass frequency, so 1272
                // Hz at Q 1 would divide back to 1000 Hz.
                if (isHighQ())
                    cutoffFrequency = value;
                else
                    cutoffFrequency = value / qToFrequencyRatio(quality);
                break;
            case "X":
                if (!isHighQ())
                    cutoffFrequency = value;
                else
                    cutoffFrequency = value / qToFrequencyRatio(quality);
                break;
            // Both labels set gain from the dialog's base value.
            case "G":
            case "D":
                gain = value;
                break;
            case "B":
                if (value < 1)
                    throw new CalcException(
                        TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatDb(0.0)));
                peak = value;
                // Inverse of qToPeak: 1.1547 gives Q 1, and 1 gives Q 0.7071. updateFromQ then
                // recomputes peak from that Q, replacing the assignment above.
                updateFromQ(value * Math.sqrt(1 + Math.sqrt(1 - 1 / (value * value))) / Math.sqrt(2));
                break;
            case "R":
                // Keeps the peak ratio and solves for gain.
                gain = value / peak;
                break;
            case "O":
                if (value < 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                        "0"));
                if (value >= 100)
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
                overshoot = value;
                // Inverse of qToOvershoot: 16.3 gives ln -1.814, x 0.866 and Q 1. An input of 0
                // gives log -∞, x 0, Q 0.5 and overshoot 0. 100 is rejected above because log(1) =
                // 0 would be a divisor.
                final double x = -Math.PI / 2 / Math.log(value / 100);
                updateFromQ(Math.sqrt(x * x + 0.25));
                break;
            case "S":
                // Keeps the overshoot and solves for gain.
                gain = value / (overshoot / 100 + 1);
                break;
            default:
                break;
        }
    }

    /**
     * Peak is held at 1 below qualityThreshold, where qToPeak would exceed its domain. Overshoot
     * is 0 at or below Q 0.5, avoiding the zero root in qToOvershoot.
     */
    private void updateFromQ(final double q) {
        quality = q;
        peak = q < qualityThreshold ? 1 : qToPeak(q);
        overshoot = q <= 0.5 ? 0 : qToOvershoot(q);
    }

    private Activity activity = null;

    @Override
    public final void onEntry(int index, Shape pk) {
        if (pk instanceof Labeled) {
            final String name = ((Labeled)pk).getLabel();
            switch (name) {
                case "Q":
                    // The trailing ResponseMode becomes selectedItem.extra and is read back by
                    // applyPropertyValue.
                    selectedItem = new Component(null, name, -29,
                        quality, ResponseMode.Quality);
                    break;
                case "E":
                    selectedItem = new Component(null, name, -29,
                        ResponseMode.Damping.apply(quality, ResponseMode.Quality),
                        ResponseMode.Damping);
                    break;
                case "J":
                    selectedItem = new Component(null, name, TheApp.loadString(
                        R.string.CLPFLblGroupDelay), -24,
                        groupDelay(), groupDelay());
                    break;
                case "A":
                    selectedItem = new Component(null, name, TheApp.loadString(
                        R.string.CLPFLblPhaseMargin), -30,
                        phaseMargin(), phaseMargin());
                    break;
                case "G":
                case "D":
                    selectedItem = new Component(null, name, TheApp.loadString(R.string.CLPFLblGain),
                        -26, gain, gain);
                    break;
                case "B":
                    selectedItem = new Component(null, name, TheApp.loadString(R.string.CLPFLblPeak),
                        -26, peak, peak);
                    break;
                case "R":
                    selectedItem = new Component(null, name, TheApp.loadString(R.string.CLPFLblPeak) + " × " +
                        TheApp.loadString(R.string.CLPFLblGain), -26,
                        peakGain(), peakGain());
                    break;
                case "O":
                    selectedItem = new Component(null, name, TheApp.loadString(R.string.CLPFLblOvershoot),
                        -23, overshoot, overshoot);
                    break;
                case "S":
                    selectedItem = new Component(null, name, TheApp.loadString(R.string.CLPFLblOvershoot) +
                        " × " + TheApp.loadString(R.string.CLPFLblGain), -26,
                        overshootGain(), overshootGain());
                    break;
                case "F":
                    if (isHighQ())
                        selectedItem = new Component(null, name, TheApp.loadString(
                            R.string.CLPFLblCutFreq), -18,
                            cutoffFrequency, cutoffFrequency);
                    else
                        selectedItem = new Component(null, name, TheApp.loadString(
                            R.string.CLPFLblPassFreq), -18,
                            passFrequency(), passFrequency());
                    break;
                case "X":
                    if (isHighQ())
                        selectedItem = new Component(null, name, TheApp.loadString(
                            R.string.CLPFLblPassFreq), -18,
                            passFrequency(), passFrequency());
                    else
                        selectedItem = new Component(null, name, TheApp.loadString(
                            R.string.CLPFLblCutFreq), -18,
                            cutoffFrequency, cutoffFrequency);
                    break;
                case "P":
                    selectedItem = new Component(null, name, TheApp.loadString(
                        R.string.CLPFLblPeakFreq), -18,
                        peakFrequency(), peakFrequency());
                    break;
            }

            if (selectedItem != null)
                ValueEditDialog2.showEditor(activity, this, false, selectedItem, null, null, null);
        }
    }

    @Override
    public final void onRemove(int index) {
    }

    @Override
    final void resetDefaults() {
        updateFromQ(1);
        cutoffFrequency = 1000;
        gain = 1;
        CircuitElement.applyProperties(schematicItems, buildPropertyList());
        schematicView.invalidate();
    }

    @Override
    public final void onClick(final View view) {
        // Only the OK button applies the edit, but any click clears selectedItem afterwards.
        if (view.getId() == R.string.BtnPropOkId && selectedItem != null)
            try {
                applyPropertyValue(selectedItem.name, selectedItem.baseValue, selectedItem.extra);
                CircuitElement.applyProperties(schematicItems, buildPropertyList());
                schematicView.invalidate();
            } catch (final CalcException ex) {
                // The message comes from the CalcException, and the state is unchanged because
                // applyPropertyValue throws before assigning.
                UiHelper.showErrorMessage(activity, ex.getMessage());
            }
        selectedItem = null;
    }

    private SchematicView schematicView;
    private ArrayList schematicItems;
    private Component selectedItem = null;
    /**
     * These stay zero until resetDefaults runs from onCreateView.
     */
    private double quality = 0;
    private double cutoffFrequency = 0;
    private double gain = 0;
    private double peak = 0;
    private double overshoot = 0;

    @Override
    @SuppressWarnings("deprecation")
    public final View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState
    ) {
        // Kept for the edit dialog and error messages.
        activity = getActivity();
        final ArrayList items = new ArrayList();

        //Quality
        items.add(new TextLabel("Q", 75, 485));
        items.add(new TextLabel("E", 250, 485));

        //Frequency response
        items.add(new ArrowedLine(Shape.colorFrame, new float[]{25, 25, 475},
            new float[]{475, 300, 300}).withArrows(2, 2));
        // Magnitude curve inside the frequency-response axes drawn just above, whose corner is at
        // (25, 300).
        LowPassFilterFragment.addMagnitudeCurves(items, 25, 300, 415, 100);
        items.add(new Line(Shape.colorFrame, 0.1f, new float[]{125, 125}, new float[]{300, 450}));
        items.add(new Line(Shape.colorFrame, 0.1f, new float[]{250, 250}, new float[]{300, 400}));
        items.add(new Line(Shape.colorFrame, 0.1f, new float[]{375, 375}, new float[]{300, 350}));
        items.add(new Line(Shape.colorFrame, 0.1f, new float[]{25, 425}, new float[]{325, 325}));
        // "P" has two fixed text lines. The "F" and "X" shapes instead name detail properties H/K
        // and L/M, whose text is filled by addDetail in buildPropertyList.
        items.add(new CompositeShape(125, 275, null, "P", -25, 0, 0, 0, 2,
            new CompositeShape.PropertySpec[]{
            new CompositeShape.PropertySpec(0, -25, TheApp.loadString(R.string.CLPFLblPeakFreq1),
                2),
            new CompositeShape.PropertySpec(0, -45, TheApp.loadString(R.string.CLPFLblPeakFreq2),
                2)}));
        items.add(
            new CompositeShape(250, 275, null, "F", -25, 0, 0, 0, 2, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec("H", 0, -25, 2),
                new CompositeShape.PropertySpec("K", 0, -45, 2)}));
        items.add(new CompositeShape(375, 275, null, "X", -25, 0, 0, 0, 2,
            new CompositeShape.PropertySpec[]{
            new CompositeShape.PropertySpec("L", 0, -25, 2),
            new CompositeShape.PropertySpec("M", 0, -45, 2)}));
        items.add(new TextLabel(75, 460, TheApp.loadString(R.string.CLPFLblFreqResp)));
        items.add(new Dimension("B", 3, 400, 450, 25, 150));
        items.add(new TextLabel(115, 425, "β", 9));
        items.add(new Dimension("D", 3, 300, 400, 25, 150));
        items.add(new Dimension("R", 3, 300, 450, 25, 275));
        items.add(new TextLabel(275, 425, TheApp.loadString(R.string.CLPFLblPeak)));
        items.add(new TextLabel(35, 335, UnitFormatter.formatDb(-3.0)));

        //Step response
        items.add(new ArrowedLine(Shape.colorFrame, new float[]{25, 25, 475},
            new float[]{200, 50, 50}).withArrows(2, 2));
        // Step curve inside the step-response axes cornered at (25, 50).
        LowPassFilterFragment.addStepCurves(items, 25, 50, 425, 100);
        items.add(new TextLabel(75, 185, TheApp.loadString(R.string.CLPFLblStepResp)));
        items.add(new Dimension("O", 3, 125, 175, 50, 150));
        items.add(new Dimension("G", 3, 50, 125, 50, 150));
        items.add(new Dimension("S", 3, 50, 175, 50, 275));
        items.add(new TextLabel(275, 150, TheApp.loadString(R.string.CLPFLblOvershoot)));

        //Other
        items.add(new TextLabel("A", 100, 25));
        items.add(new TextLabel("J", 100, 0));

        //Commit
        (schematicView = new SchematicView(activity, this, true)).setSchematic(items);
        // Must be assigned before resetDefaults, which uses both schematicItems and schematicView.
        schematicItems = items;
        LowPassFilterFragment.this.resetDefaults();
        // ADJUST_NOTHING stops the window from resizing when the soft keyboard opens for the edit
        // dialog.
        getActivity().getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return schematicView;
    }
}
