/*
 * Lets the user pick a target capacitance C and an E-series, then finds series values C1 and C2
 * whose combination C1 + C2 / 2 comes closest to C. The schematic shows the parts, the value
 * reached, its percent error and the C1 / C2 ratio. onCreateView builds the schematic, spinner and
 * layout, then resetDefaults loads a matching starting set. Tapping a C, C1 or C2 symbol stores a
 * Component in selected and opens the value editor, and its OK click passes the new value to
 * solveComponent. Changing the series re-solves from C, and each solve writes the shared value
 * fields that buildResults turns into the lines redrawn on layer 0.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.util.Listener;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.ESeries;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

public final class CapacitorToleranceFragment extends BaseToolFragment
        implements AdapterView.OnItemSelectedListener, View.OnClickListener, Listener {
    /**
     * Left fields hold the exact value the formula asks for, or the value entered; Right fields
     * hold the value actually used, and only the Right values enter the formula in buildResults.
     * totalC changes only when solving for C.
     */
    private double totalC, c1Left, c1Right, c2Left, c2Right;
    /**
     * Set by onEntry when a symbol is tapped, read by onClick, and cleared by onClick whichever
     * view was clicked.
     */
    private Component selected = null;
    private SchematicView schematicView;
    private Spinner spinner;

    /**
     * The cast holds because onCreateView builds the spinner's adapter from ESeries.values().
     */
    private ESeries getSelectedSeries() {
        return (ESeries)spinner.getSelectedItem();
    }

    /**
     * The C, C1 and C2 entries carry a left and a right value, while V and R carry preformatted
     * text and share their names with the TextLabels added in onCreateView.
     */
    private ArrayList<Component> buildResults() {
        final String formattedFormula;
        final ArrayList<Component> res = new ArrayList<>();

        res.add(new Component(null, "C", 4, totalC, totalC));
        res.add(new Component(null, "C1", 4, c1Left, c1Right));
        res.add(new Component(null, "C2", 4, c2Left, c2Right));

        // With the defaults, 0.91 nF + 0.18 nF / 2 = 1.0 nF, so the deviation from totalC = 1 nF
        // is 0 %.
        final double result = c1Right + c2Right / 2.0;
        formattedFormula = String.format("C = C1 + C2 / 2 = %1$s (%2$s)",
                UnitFormatter.formatFarad(result),
                UnitFormatter.formatSignedPercent((result - totalC) * 100.0 / totalC));
        res.add(new Component(null, "V", -49, formattedFormula));

        // A zero or negative c2Right shows the infinity sign instead of dividing.
        res.add(new Component(null, "R", -49,
                String.format("C1 / C2 = %s", c2Right > 0.0 ? UnitFormatter.formatScientific(c1Right / c2Right) : "\u221E")));

        return res;
    }

    private void solveComponent(final String componentName, final double value,
                                        final double[] series) throws CalcException {

        // Rejects non-positive input before any field changes; a name other than C, C1 or C2 then
        // leaves every field as it was.
        if (value <= 0.0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, componentName));
        switch (componentName) {
        case "C":
            totalC = value;

            // Walk down the series from C while C1 > C / 2. For each C1, try the
            // series values nearest to C2 = 2 * (C - C1) and keep the pair whose
            // C1 + C2 / 2 is closest to C; ties go to the pair with the smaller
            // |C1 - 10 * C2|.

            final ESeries.ValueIterator it = ESeries.lowerIterator(value, series);
            double currentDeviation, minDeviation = Double.MAX_VALUE;
            // The do-while tries at least one C1 and stops once a C1 at or below C / 2 has been
            // tried.
            final double vc2 = value * 0.5;
            final double[] c2Neighbours = new double[2];
            double alternateDeviation = Double.MAX_VALUE;
            double vc1;
            do {
                vc1 = it.previous();
                // cc2 is the exact C2 for this C1; for example C = 1 nF and C1 = 0.91 nF give cc2
                // of about 0.18 nF.
                final double cc2 = (value - vc1) * 2.0;

                // The return value is the count of neighbours written to c2Neighbours. The inner loop
                // reads them from the last one down to index 0, so it expects at least one.
                int i = ESeries.roundToNearestPair(cc2, series, c2Neighbours);
                do {
                    i--;
                    final double vc2Local = c2Neighbours[i];
                    final double currentSum = vc1 + vc2Local * 0.5;
                    currentDeviation = Math.abs(currentSum - value);
                    // A strictly smaller deviation always wins and resets the tie-break score,
                    // while an exactly equal one falls to the else branch, which reuses
                    // currentDeviation to hold the |C1 - 10 * C2| score.
                    if (currentDeviation <= minDeviation)
                        if (currentDeviation < minDeviation) {
                            c1Right = c1Left = vc1;
                            c2Right = vc2Local;
                            // c2Left keeps the exact cc2 and c2Right the series neighbour; C1
                            // needs no such split because vc1 already comes from the series.
                            c2Left = cc2;
                            alternateDeviation = Math.abs(vc1 - vc2Local * 10.0);
                            minDeviation = currentDeviation;
                        } else {
                            currentDeviation = Math.abs(vc1 - 10.0 * vc2Local);
                            if (currentDeviation < alternateDeviation) {
                                c1Right = c1Left = vc1;
                                c2Right = vc2Local;
                                c2Left = cc2;
                                alternateDeviation = currentDeviation;
                            }
                        }
                } while (i > 0);
            } while (vc1 > vc2);

            break;

        case "C1":
            // C1 must stay below the current C, otherwise C2 = 2 * (C - C1) would be zero or
            // negative. For example, C = 1 nF and C1 = 0.8 nF give c2Left = 0.4 nF, which is then
            // rounded into the series; totalC is kept.
            if (totalC <= value)
                throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                        UnitFormatter.formatFarad(totalC)));
            c1Right = c1Left = value;
            c2Right = ESeries.roundToNearest(c2Left = 2.0 * (totalC - value), series);
            break;

        case "C2":
            // C2 / 2 must stay below C so that C1 stays positive; C = 1 nF and C2 = 0.5 nF give
            // c1Left = 0.75 nF before rounding.
            if (totalC <= value * 0.5)
                throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1,
                        UnitFormatter.formatFarad(totalC * 2.0)));
            c2Right = c2Left = value;
            c1Right = ESeries.roundToNearest(c1Left = totalC - value * 0.5, series);
            break;
        }
    }

    @Override
    public void onEntry(final int layer, final Shape element) {
        // Only composite symbols are editable. Both C2 symbols carry the label C2, so either one
        // opens the same value, seeded with the current left and right values.
        if (element instanceof CompositeShape) {
            final String str = ((CompositeShape)element).getLabel2();
            switch (str) {
            case "C":
                selected = new Component(null, str, 4, totalC, totalC);
                break;

            case "C1":
                selected = new Component(null, str, 4, c1Left, c1Right);
                break;

            case "C2":
                selected = new Component(null, str, 4, c2Left, c2Right);
                break;
            }
            if (selected != null)
                ValueEditDialog2.showEditor(getActivity(), this, false, selected, null,
                        getSelectedSeries(), null);
        }
    }

    @Override
    public void onRemove(final int index) {}

    @Override
    public void onItemSelected(final AdapterView<?> av, final View view, final int index, final long id) {
        // Re-solving from the current C fits the pair to the newly chosen series and replaces any
        // C1 or C2 entered by hand. A failure is dropped and the previous values are redrawn.
        try {
            solveComponent("C", totalC, getSelectedSeries().getValues());
        } catch(final CalcException e) {}
        schematicView.appendToLayer(buildResults(), 0);
        schematicView.invalidate();
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {}

    @Override
    void resetDefaults() {
        // These defaults already satisfy the formula (0.91 nF + 0.18 nF / 2 = 1 nF), so the first
        // drawing is an exact match without solving.
        totalC = 1e-9;
        c1Left = c1Right = 0.91e-9;
        c2Left = c2Right = 0.18e-9;
        spinner.setSelected(false);
        spinner.setSelection(ESeries.E24.ordinal(), false);
        schematicView.appendToLayer(buildResults(), 0);
        schematicView.invalidate();
    }

    @Override
    public void onClick(final View view) {
        // Only the editor's OK button applies the edit, and clearing selected afterwards stops a
        // later click from applying it again.
        if (view.getId() == R.string.BtnPropOkId && selected != null) {
            try {
                solveComponent(selected.name, selected.baseValue,
                        getSelectedSeries().getValues());
                schematicView.appendToLayer(buildResults(), 0);
                schematicView.invalidate();
            } catch (final CalcException e) {
                UiHelper.showErrorMessage(getActivity(), e.getMessage());
            }
        }
        selected = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final Activity context = getActivity();
        final ArrayList<Shape> schematic = new ArrayList<>();
        Shape shape;

        // The labels set here are the strings onEntry switches on; C sits on the left, and C1 and
        // two stacked C2 symbols sit on the right.
        schematic.add(shape = new CompositeShape(50, 75, Shape.capacitorVertical, "C", 5, 0, 5,
                -40));
        schematic.add(shape = new CompositeShape(175, 75, Shape.capacitorVertical, "C1", 5, 0, 5,
                -40));
        schematic.add(shape = new CompositeShape(275, 125, Shape.capacitorVertical, "C2", 5, 0, 5,
                -40));
        schematic.add(shape = new CompositeShape(275, 50, Shape.capacitorVertical, "C2", 5, 0, 5,
                -40));
        schematic.add(shape = new CompositeShape(275, 75, Shape.groundHorizontal));
        schematic.add(shape = new Line(new float[] { 0, 100 }, new float[] { 150, 150 }));
        schematic.add(shape = new Line(new float[] { 50, 50 }, new float[] { 100, 150 }));
        schematic.add(shape = new Line(new float[] { 0, 100 }, new float[] { 0, 0 }));
        schematic.add(shape = new Line(new float[] { 50, 50 }, new float[] { 0, 25 }));
        schematic.add(shape = new Line(new float[] { 150, 350 }, new float[] { 150, 150 }));
        schematic.add(shape = new Line(new float[] { 175, 175 }, new float[] { 100, 150 }));
        schematic.add(shape = new Line(new float[] { 150, 350 }, new float[] { 0, 0 }));
        schematic.add(shape = new Line(new float[] { 175, 175 }, new float[] { 0, 25 }));
        schematic.add(shape = new Junction(50, 0));
        schematic.add(shape = new Junction(50, 150));
        schematic.add(shape = new Junction(175, 0));
        schematic.add(shape = new Junction(175, 150));
        schematic.add(shape = new Junction(275, 0));
        schematic.add(shape = new Junction(275, 75));
        schematic.add(shape = new Junction(275, 150));
        // These two frame-coloured lines draw a horizontal line with a chevron at its right end.
        schematic.add(new Line(Shape.colorFrame, new float[] { 110, 140 }, new float[] { 75, 75 }));
        schematic.add(shape = new Line(Shape.colorFrame, new float[] { 130, 140, 130 }, new float[]{85, 75, 65}));
        schematic.add(shape = new TextLabel("V", 25, -25));
        schematic.add(shape = new TextLabel("R", 25, -50));

        spinner = new Spinner(context);
        spinner.setAdapter(UiHelper.createArrayAdapter(context, ESeries.values()));
        spinner.setOnItemSelectedListener(this);

        // The fragment is passed as the Listener, the interface whose onEntry and onRemove
        // callbacks it implements.
        schematicView = new SchematicView(context, this, true);
        schematicView.setSchematic(schematic);

        final LinearLayout res = new LinearLayout(context);
        res.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout layout = new LinearLayout(context);
        TextView tv = new TextView(context);
        tv.setText(R.string.SchLblCapTol);
        tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tv.setTypeface(null, Typeface.BOLD);
        layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f));
        res.addView(layout);
        // Zero height with weight 1 lets the schematic take all the height left below the series
        // row.
        res.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
                1.0f));

        // Runs last because it uses spinner and schematicView, both created above.
        resetDefaults();

        // ADJUST_NOTHING keeps the window from resizing when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return res;
    }
}
