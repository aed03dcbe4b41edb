/*
 * Finds pairs of standard-series resistor values R1 and R2 for which (R2 + r2) / (r1 + R1) comes
 * within a percent tolerance of a target ratio, and shows them as an Android fragment with inputs,
 * a clickable schematic and a sorted results table. Typing a ratio or tolerance, or picking a
 * series, runs findClosestPair, which fills the table and copies the best pair into the schematic.
 * Clicking a resistor on the schematic opens a value editor. On OK, applyElementValue stores the
 * value, re-solves the partner resistor so the target holds, and lists series alternatives. All
 * handlers share the fields for the four resistances, the ratio, the tolerance and the series
 * values, and onCreateView must run first because it creates every view the handlers touch.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.util.Listener;
import drawing.Junction;
import drawing.Labeled;
import drawing.Shape;
import drawing.Line;
import drawing.CompositeShape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.ESeries;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as its own listener for schematic clicks, the editor's buttons, both text fields, the
 * spinner and the results list, so every event lands in one of the methods below and works on the
 * same shared fields.
 */
public final class ResistorRatioFragment extends BaseToolFragment implements Listener, View.OnClickListener, TextWatcher, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
    /**
     * The ratio field holds Z2 / Z1 as a plain number; the percent field is divided by 100, so an
     * entry of 1 means a tolerance of 0.01.
     */
    private EditText ratioInput = null, percentInput = null;
    // Selected resistor series
    private Spinner standardSpinner = null;
    /**
     * Created in onCreateView; all three search methods write their sorted candidate pairs into
     * it.
     */
    private ResultsAdapter resultsAdapter = null;
    private SchematicView schematicView = null;
    // Component selected by user click on the schematic diagram
    private Component selectedElement = null;
    // Target ratio
    private double ratio = 1.0;
    // Allowed relative error
    private double tolerance = 0.01;
    // Selected standard values for the results
    private double[] seriesValues = ESeries.E96.getValues();
    // Current values of resistors
    private double r1Ohms = 0.0, bigR1Ohms = 0.0, bigR2Ohms = 0.0, r2Ohms = 0.0;

    /**
     * Builds the value components drawn on the schematic: one per resistor with its current
     * resistance, plus a caption named "R" showing the achieved ratio and its signed deviation
     * from the target. Example: target 2 and achieved 2.02 give (2.02 / 2 - 1) * 100 = +1%.
     */
    private ArrayList buildElements() {
        final ArrayList elements = new ArrayList(6);
        // Resistors
        elements.add(new Component(null, "r1", 1, r1Ohms, r1Ohms));
        elements.add(new Component(null, "R1", 1, bigR1Ohms, bigR1Ohms));
        // Fill the ratio caption
        final String ratioCaption;
        {
            final double actualRatio = computeRatio();
            ratioCaption = TheApp.formatString(R.string.CalcSchRatio2, UnitFormatter.formatScientific(actualRatio), UnitFormatter.formatSignedPercent((actualRatio / ratio - 1.0) * 100.0));
        }
        // Resistors
        elements.add(new Component(null, "R2", 1, bigR2Ohms, bigR2Ohms));
        elements.add(new Component(null, "r2", 1, r2Ohms, r2Ohms));
        // Ratio caption
        elements.add(new Component(null, "R", -49, ratioCaption));
        return elements;
    }

    /**
     * Z1 is r1 + R1 and Z2 is R2 + r2; with r1 = r2 = 0, R1 = 1000 and R2 = 2000 this returns 2.
     */
    private double computeRatio() {
        return (bigR2Ohms + r2Ohms) / (r1Ohms + bigR1Ohms);
    }

    /**
     * The spinner's adapter is built from ESeries.values() in onCreateView, which is what makes
     * this cast hold.
     */
    private ESeries selectedSeries() {
        return (ESeries) standardSpinner.getSelectedItem();
    }

    /** Finds the resistor pairs within the given tolerance of the ratio asc and shows the best one. */
    private void findClosestPair(final double asc, final double tolerance, final double[] series) {
        // Find all possible pairs with given absolute error; compute the error
        final ArrayList pairs = new ArrayList();
        // Maximum absolute deviation of the ratio
        final double maxError = tolerance * asc;
        {
            // From (x + r1) * asc = (r2 + y):
            final double bigR1MinOhms = Math.max(1.0, r2Ohms / asc - r1Ohms);
            // Do the enumeration looking for the respective R1 values
            for (ESeries.ValueIterator iter = ESeries.floorIterator(bigR1MinOhms, series); ; ) {
                // The start value for R1 comes from requiring R2 = (r1 + R1) * asc - r2 to be
                // non-negative, so R1 >= r2 / asc - r1, with 1 ohm as the floor. For each R1 the
                // ideal R2 is solved and roundToNearestPair fills bigR2Values with up to two
                // series values for it, returning how many it filled. Example: r1 = r2 = 0, asc =
                // 2 and R1 = 1000 give an ideal R2 of 2000.
                final double bigR1Ohms = iter.current();
                final double bigR2MinOhms = (r1Ohms + bigR1Ohms) * asc - r2Ohms;
                final double[] bigR2Values = new double[2];
                final int bigR2ValuesCount = ESeries.roundToNearestPair(bigR2MinOhms, series, bigR2Values);
                // Consider each candidate value of the dependent resistor
                int i = bigR2ValuesCount;
                // Walks the filled slots from last to first and computes the ratio each pair
                // really gives. A pair is kept only if its absolute deviation is at most maxError
                // = tolerance * asc. Example: asc 2 and tolerance 0.01 give maxError 0.02, so R2 =
                // 2010 with R1 = 1000 (ratio 2.01) is kept, while 2050 (ratio 2.05) is dropped.
                do {
                    i--;
                    final double bigR2Ohms = bigR2Values[i];
                    final double actualAsc = (r2Ohms + bigR2Ohms) / (r1Ohms + bigR1Ohms);
                    final double error = actualAsc - asc;
                    if (Math.abs(error) <= maxError) {
                        // The error is stored as a percentage of the target, so the 2.01 example
                        // above stores 100 * (0.01 / 2) = +0.5. Both the table's error column and
                        // the sort order use this value.
                        pairs.add(new RatioResult(bigR1Ohms, bigR2Ohms, actualAsc, 100.0 * (error / asc)));
                    }
                } while (i > 0);
                // Advance if possible
                if (!iter.hasNext()) {
                    // The loop ends only here, once the iterator reports no further value.
                    break;
                }
            }
        }
        // Sort the results
        Collections.sort(pairs);
        // The table is replaced even when no pair qualified, so an empty search clears it while
        // the schematic keeps its previous values.
        resultsAdapter.setResults(pairs);
        // Display the pair with minimal error
        if (!pairs.isEmpty()) {
            // Sorting puts the smallest absolute error first, so element 0 is the best pair. Its
            // values go into the shared R1 and R2 fields before buildElements reads them.
            final RatioResult result = (RatioResult) pairs.get(0);
            bigR1Ohms = result.firstOhms;
            bigR2Ohms = result.secondOhms;
            schematicView.appendToLayer(buildElements(), 0);
            schematicView.invalidate();
        }
    }

    /**
     * Runs after R2 or r2 is edited. R1 is stepped through the series, starting at the value at or
     * below its current setting, and R2 candidates are derived for each step as in
     * findClosestPair. Results go to the table only, so the schematic keeps the values
     * applyElementValue set. A non-positive R1 gives no start value, so the table is cleared
     * instead.
     */
    private void enumerateWithFixedR1(final double asc, final double tolerance, final double[] series) {
        if (bigR1Ohms <= 0.0) {
            resultsAdapter.clearResults();
            return;
        }
        // Find all possible pairs with given absolute error; compute the error
        final ArrayList pairs = new ArrayList();
        // Maximum absolute deviation of the ratio
        final double maxError = tolerance * asc;
        {
            // Do the enumeration looking for the respective R2 values
            for (ESeries.ValueIterator iter = ESeries.floorIterator(bigR1Ohms, series); ; ) {
                // This local shadows the field, so the field keeps the edited value while the loop
                // variable moves through the series.
                final double bigR1Ohms = iter.current();
                final double bigR2MinOhms = (r1Ohms + bigR1Ohms) * asc - r2Ohms;
                final double[] bigR2Values = new double[2];
                final int bigR2ValuesCount = ESeries.roundToNearestPair(bigR2MinOhms, series, bigR2Values);
                // Consider each candidate value of the dependent resistor
                int i = bigR2ValuesCount;
                do {
                    i--;
                    final double bigR2Ohms = bigR2Values[i];
                    final double actualAsc = (r2Ohms + bigR2Ohms) / (r1Ohms + bigR1Ohms);
                    final double error = actualAsc - asc;
                    if (Math.abs(error) <= maxError) {
                        pairs.add(new RatioResult(bigR1Ohms, bigR2Ohms, actualAsc, 100.0 * (error / asc)));
                    }
                } while (i > 0);
                // Advance if possible
                if (!iter.hasNext()) {
                    break;
                }
            }
        }
        // Sort the results
        Collections.sort(pairs);
        resultsAdapter.setResults(pairs);
    }

    /**
     * Runs after r1 or R1 is edited and mirrors enumerateWithFixedR1 with the roles swapped. R2 is
     * stepped through the series from the value at or below its current setting, and R1 is solved
     * for each step.
     */
    private void enumerateWithFixedR2(final double asc, final double tolerance, final double[] series) {
        if (bigR2Ohms <= 0.0) {
            resultsAdapter.clearResults();
            return;
        }
        // Find all possible pairs with given absolute error; compute the error
        final ArrayList pairs = new ArrayList();
        // Maximum absolute deviation of the ratio
        final double maxError = tolerance * asc;
        {
            // Do the enumeration looking for the respective R1 values
            for (ESeries.ValueIterator iter = ESeries.floorIterator(bigR2Ohms, series); ; ) {
                final double bigR2Ohms = iter.current();
                // R1 = (R2 + r2) / asc - r1. Example: r1 = r2 = 0, asc = 2 and R2 = 2000 give an
                // ideal R1 of 1000.
                final double bigR1MinOhms = (r2Ohms + bigR2Ohms) / asc - r1Ohms;
                final double[] bigR1Values = new double[2];
                final int bigR1ValuesCount = ESeries.roundToNearestPair(bigR1MinOhms, series, bigR1Values);
                // Consider each candidate value of the dependent resistor
                int i = bigR1ValuesCount;
                do {
                    i--;
                    final double bigR1Ohms = bigR1Values[i];
                    final double actualAsc = (r2Ohms + bigR2Ohms) / (r1Ohms + bigR1Ohms);
                    final double error = actualAsc - asc;
                    if (Math.abs(error) <= maxError) {
                        pairs.add(new RatioResult(bigR1Ohms, bigR2Ohms, actualAsc, 100.0 * (error / asc)));
                    }
                } while (i > 0);
                // Advance if possible
                if (!iter.hasNext()) {
                    break;
                }
            }
        }
        // Sort the results
        Collections.sort(pairs);
        resultsAdapter.setResults(pairs);
    }

    /**
     * The sign is dropped and the value clamped: "-5" becomes 5, "0" becomes 0.0001, and 20000
     * becomes 10000. This keeps the later divisions by the ratio away from zero.
     */
    private void readRatio() {
        ratio = Math.abs(UnitFormatter.parseValue(ratioInput.getText().toString()));
        // Keep the ratio between 0.0001 and 10000
        ratio = Math.max(Math.min(ratio, 10000.0), 0.0001);
    }

    /**
     * Stores one edited resistance and re-solves a resistor on the other side of the ratio so that
     * Z2 / Z1 equals the target again. The resistor sharing the edited one's impedance is kept
     * unless that impedance would be zero. A negative value throws before any field changes; zero
     * is accepted.
     */
    private void applyElementValue(final String elementName, final double elementValue) throws CalcException {
        if (elementValue < 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, elementName));
        }
        switch (elementName) {
            case "r1":
                r1Ohms = elementValue;
                // Z1 must stay positive for the ratio to be defined, so a zero sum forces R1 to 1
                // ohm.
                if (bigR1Ohms + r1Ohms <= 0.0) {
                    bigR1Ohms = 1.0;
                }
                // Example: ratio 2, R1 = 1 and r2 = 0 with a new r1 of 100 give R2 = 2 * (1 + 100)
                // - 0 = 202. If r2 were 500, R2 would come out at -298, so the branch below sets
                // R2 to 0 and moves the whole of Z2 into r2, giving r2 = 202.
                bigR2Ohms = ratio * (bigR1Ohms + r1Ohms) - r2Ohms;
                // If negative, correct
                if (bigR2Ohms <= 0.0) {
                    bigR2Ohms = 0.0;
                    r2Ohms = ratio * (bigR1Ohms + r1Ohms) - bigR2Ohms;
                }
                enumerateWithFixedR2(ratio, tolerance, seriesValues);
                break;
            case "R1":
                bigR1Ohms = elementValue;
                if (r1Ohms + bigR1Ohms <= 0.0) {
                    r1Ohms = 1.0;
                }
                // Same steps as the r1 case, with r1 forced to 1 ohm when Z1 would be zero.
                bigR2Ohms = ratio * (r1Ohms + bigR1Ohms) - r2Ohms;
                // If negative, correct
                if (bigR2Ohms <= 0.0) {
                    bigR2Ohms = 0.0;
                    r2Ohms = ratio * (r1Ohms + bigR1Ohms) - bigR2Ohms;
                }
                enumerateWithFixedR2(ratio, tolerance, seriesValues);
                break;
            case "R2":
                bigR2Ohms = elementValue;
                if (r2Ohms + bigR2Ohms <= 0.0) {
                    r2Ohms = 1.0;
                }
                // Here Z2 is the given side, so R1 = Z2 / ratio - r1, and if that is not positive
                // the whole of Z1 moves into r1. Example: ratio 2, r1 = r2 = 0 and R2 = 2000 give
                // R1 = 1000.
                bigR1Ohms = (r2Ohms + bigR2Ohms) / ratio - r1Ohms;
                // If negative, correct
                if (bigR1Ohms <= 0.0) {
                    bigR1Ohms = 0.0;
                    r1Ohms = (r2Ohms + bigR2Ohms) / ratio - bigR1Ohms;
                }
                // After a Z2-side edit R1 is the one searched, starting from the R1 just computed.
                // If R1 was forced to 0, the table is cleared instead.
                enumerateWithFixedR1(ratio, tolerance, seriesValues);
                break;
            case "r2":
                r2Ohms = elementValue;
                if (bigR2Ohms + r2Ohms <= 0.0) {
                    bigR2Ohms = 1.0;
                }
                // Same steps as the R2 case, with R2 forced to 1 ohm when Z2 would be zero.
                bigR1Ohms = (bigR2Ohms + r2Ohms) / ratio - r1Ohms;
                // If negative, correct
                if (bigR1Ohms <= 0.0) {
                    bigR1Ohms = 0.0;
                    r1Ohms = (bigR2Ohms + r2Ohms) / ratio - bigR1Ohms;
                }
                enumerateWithFixedR1(ratio, tolerance, seriesValues);
                break;
        }
    }

    /** Implements {@link TextWatcher}. */
    @Override
    public final void afterTextChanged(final Editable text) {
        // If a value fails to parse, ratio and tolerance keep their previous values and the
        // previous results stay on screen.
        try {
            // Only the focused field starts a search, so text set in an unfocused field does
            // nothing here. An entry of 1 in the percent field becomes a tolerance of 0.01.
            if (text == ratioInput.getEditableText() && ratioInput.isFocused()) {
                // Read and clamp the ratio
                readRatio();
                // Find the resistors near the ratio
                findClosestPair(ratio, tolerance, seriesValues);
            } else if (text == percentInput.getEditableText() && percentInput.isFocused()) {
                // Convert the tolerance
                final double absoluteError = Math.abs(UnitFormatter.parseValue(text.toString()));
                // The sign is dropped, so "-2" and "2" both give 0.02.
                tolerance = absoluteError * 0.01;
                // Find the resistors near the ratio
                findClosestPair(ratio, tolerance, seriesValues);
            }
        } catch (NumberFormatException e) {
            // Bad value: ignored
        }
    }

    /** Implements {@link TextWatcher}. */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no code required
    }

    /** Implements {@link Listener}. */
    @Override
    public final void onEntry(int elementIndex, Shape kind) {
        // Skip component clicks
        if (!(kind instanceof Labeled)) {
            // Only Labeled shapes pass this check. Their labels are the names given to the
            // CompositeShape objects in onCreateView.
            return;
        }
        // Which element was clicked?
        switch (((Labeled) kind).getLabel()) {
            // Each case snapshots the current resistance into a new Component, so the editor opens
            // on the value the schematic shows.
            case "r1":
                // r1
                selectedElement = new Component(null, "r1", 1, r1Ohms, r1Ohms);
                break;
            case "R1":
                // R1
                selectedElement = new Component(null, "R1", 1, bigR1Ohms, bigR1Ohms);
                break;
            case "R2":
                // R2
                selectedElement = new Component(null, "R2", 1, bigR2Ohms, bigR2Ohms);
                break;
            case "r2":
                // r2
                selectedElement = new Component(null, "r2", 1, r2Ohms, r2Ohms);
                break;
            default:
                // Others are not allowed for edit
                break;
        }
        // Show the dialog, if any
        if (selectedElement != null) {
            // The editor gets this fragment as its listener and the selected series. The edit is
            // applied later, in onClick, not here.
            ValueEditDialog2.showEditor(getActivity(), this, false, selectedElement, selectedSeries(), null, null);
        }
    }

    /** Implements {@link TextWatcher}. */
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // no code required
    }

    /** Implements {@link Listener}. */
    @Override
    public final void onRemove(int index) {
        // no code required
    }

    /**
     * The shared fields are set before the views because setText and setSelection can fire the
     * listeners, once attached, that read them. R1 = R2 = 1 ohm with r1 = r2 = 0 gives a ratio of
     * 1, matching the target.
     */
    @Override
    final void resetDefaults() {
        // Reset the parameters
        ratio = 1.0;
        tolerance = 0.01;
        seriesValues = ESeries.E96.getValues();
        r1Ohms = 0.0;
        bigR1Ohms = 1.0;
        bigR2Ohms = 1.0;
        r2Ohms = 0.0;
        // Reset the UI, reinitialize the schematic
        ratioInput.setText("1");
        percentInput.setText("1");
        standardSpinner.setSelected(false);
        // Uses the enum ordinal as the spinner position, which works because the adapter lists
        // ESeries.values() in declaration order.
        standardSpinner.setSelection(ESeries.E96.ordinal(), false);
        // Focus the tolerance input
        percentInput.requestFocus();
        // Initialize the schematic
        schematicView.appendToLayer(buildElements(), 0);
        // Redraws the schematic with the reset values; the results table is not touched here.
        schematicView.invalidate();
    }

    /** Implements {@link View.OnClickListener}. */
    @Override
    public final void onClick(View clickedView) {
        // Was the OK button clicked?
        if (clickedView.getId() == R.string.BtnPropOkId) {
            // Try to apply the value
            if (selectedElement != null) {
                // The OK button is matched by the id R.string.BtnPropOkId. Any other button only
                // drops the selection. The value applied is the baseValue of the Component handed
                // to the editor in onEntry. A negative value shows the CalcException message and
                // leaves every field unchanged.
                try {
                    applyElementValue(selectedElement.name, selectedElement.baseValue);
                    schematicView.appendToLayer(buildElements(), 0);
                    schematicView.invalidate();
                } catch (CalcException e) {
                    UiHelper.showErrorMessage(getActivity(), e.getMessage());
                }
            }
        }
        // Cleanup
        selectedElement = null;
    }

    /** Creates the layout. */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create controls
        final Activity activity = getActivity();
        ratioInput = UiHelper.createInputField(activity, 1);
        percentInput = UiHelper.createInputField(activity, 2);
        standardSpinner = new Spinner(activity);
        standardSpinner.setAdapter(UiHelper.createArrayAdapter(activity, ESeries.values()));
        // Create the schematic
        final ArrayList elements = new ArrayList();
        // Elements with names defined
        elements.add(new CompositeShape(75.0f, 75.0f, Shape.resistorHorizontal, "r1", 0.0f, 20.0f, 0.0f, -35.0f));
        // The four resistor shapes are named like the components from buildElements and the cases
        // in onEntry. They sit 100 units apart on the row at y = 75.
        elements.add(new CompositeShape(175.0f, 75.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        elements.add(new CompositeShape(275.0f, 75.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
        elements.add(new CompositeShape(375.0f, 75.0f, Shape.resistorHorizontal, "r2", 0.0f, 20.0f, 0.0f, -35.0f));
        // Wires
        elements.add(new Line(new float[]{50.0f, 50.0f}, new float[]{25.0f, 75.0f}));
        // Vertical wires at x = 50, 250 and 450 run from y 25 to 75. The middle one meets the row
        // at the junction between R1 and R2.
        elements.add(new Line(new float[]{250.0f, 250.0f}, new float[]{25.0f, 75.0f}));
        elements.add(new Line(new float[]{450.0f, 450.0f}, new float[]{25.0f, 75.0f}));
        elements.add(new Junction(250.0f, 75.0f));
        // Impedance labels
        elements.add(new TextLabel(150.0f, 85.0f, "Z1", 2));
        // The Z1 and Z2 labels are centred under r1 + R1 (x 150) and R2 + r2 (x 350).
        elements.add(new TextLabel(350.0f, 85.0f, "Z2", 2));
        // Ratio caption
        elements.add(new TextLabel("R", ((250.0f)), 0.0f, 2));
        // The schematic reports clicks on its shapes to onEntry through this fragment.
        schematicView = new SchematicView(activity, this, true);
        schematicView.setSchematic(elements);
        // Initial drawing
        resetDefaults();
        // Lay out the views
        final LinearLayout rootLayout = new LinearLayout(activity);
        // resetDefaults has already run, before any listener is attached below, so its setText and
        // setSelection calls start no search and never reach the still-null resultsAdapter.
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The schematic and the results list share
        // schematicParams (zero height, weight 1), so they split the height left by the input line
        // and header equally.
        final LinearLayout.LayoutParams schematicParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        final LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        final LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(-2, -1);
        // Layout object for the input line
        {
            final LinearLayout inputLine = new LinearLayout(activity);
            // Ratio input
            {
                final TextView prompt = new TextView(activity);
                prompt.setText(R.string.CalcLblRatio);
                prompt.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                inputLine.addView(prompt, captionParams);
                inputLine.addView(ratioInput, cellParams);
            }
            // Tolerance input
            {
                final TextView prompt = new TextView(activity);
                prompt.setText("%:");
                prompt.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                inputLine.addView(prompt, captionParams);
                // The percent field gets half the width weight of the ratio field.
                inputLine.addView(percentInput, new LinearLayout.LayoutParams(0, -1, 0.5f));
            }
            // Spinner
            {
                final TextView prompt = new TextView(activity);
                prompt.setText(R.string.CalcLblStandard);
                prompt.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                inputLine.addView(prompt, captionParams);
                inputLine.addView(standardSpinner, captionParams);
            }
            // Add the line
            rootLayout.addView(inputLine);
        }
        // Schematic diagram
        rootLayout.addView(schematicView, schematicParams);
        // Table header
        {
            final LinearLayout headerLayout = new LinearLayout(activity);
            headerLayout.addView(UiHelper.createHeaderView(activity, "R1"), cellParams);
            headerLayout.addView(UiHelper.createHeaderView(activity, "R2"), cellParams);
            // The column order matches the four cells that ResultsAdapter.getView builds.
            headerLayout.addView(UiHelper.createHeaderView(activity, "Z2 / Z1"), cellParams);
            headerLayout.addView(UiHelper.createHeaderView(activity, R.string.CalcHdrError), cellParams);
            rootLayout.addView(headerLayout);
        }
        // Results list
        {
            final ListView resultsListView = new ListView(activity);
            resultsAdapter = new ResultsAdapter();
            resultsListView.setAdapter(resultsAdapter);
            rootLayout.addView(resultsListView, schematicParams);
            // Row clicks go to onItemClick, which puts that row's pair on the schematic.
            resultsListView.setOnItemClickListener(this);
        }
        // Add listeners
        standardSpinner.setOnItemSelectedListener(this);
        ratioInput.addTextChangedListener(this);
        percentInput.addTextChangedListener(this);
        // Keep the layout unchanged when the soft keyboard shows
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return rootLayout;
    }

    /** Implements {@link AdapterView.OnItemClickListener}. */
    @Override
    public final void onItemClick(AdapterView parent, View clickedView, int position, long id) {
        // A picked row only replaces R1 and R2 and redraws; the table and r1, r2 stay as they are.
        final RatioResult result = resultsAdapter.getItem(position);
        bigR1Ohms = result.firstOhms;
        bigR2Ohms = result.secondOhms;
        schematicView.appendToLayer(buildElements(), 0);
        schematicView.invalidate();
    }

    /** Implements {@link AdapterView.OnItemSelectedListener}. */
    @Override
    public final void onItemSelected(final AdapterView parent, final View selectedItemView, final int position, final long id) {
        // Only the spinner is handled. A new series reruns the ratio search, so both the table and
        // the schematic switch to values from that series.
        if (parent == standardSpinner) {
            try {
                seriesValues = selectedSeries().getValues();
                findClosestPair(ratio, tolerance, seriesValues);
            } catch (NumberFormatException e) {
                // Incorrect value, no response
            }
        }
    }

    /** Implements {@link AdapterView.OnItemSelectedListener}. */
    @Override
    public final void onNothingSelected(AdapterView parent) {
        // no code required
    }

    /**
     * Keeps its own list and copies each new result set into it, so the list a search builds is
     * not shared with the adapter.
     */
    private static final class ResultsAdapter extends BaseAdapter {
        final private ArrayList results;

        private static TextView makeCell(final Context context, final String caption) {
            final TextView cell = new TextView(context);
            cell.setSingleLine();
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setText(caption);
            return cell;
        }

        private ResultsAdapter() {
            results = new ArrayList(0);
        }

        private void clearResults() {
            results.clear();
            notifyDataSetChanged();
        }

        /**
         * Clears before copying, so passing an empty list empties the table.
         */
        private void setResults(final ArrayList results) {
            this.results.clear();
            this.results.addAll(results);
            notifyDataSetChanged();
        }

        /** Implements {@link ListAdapter}. */
        @Override
        public final RatioResult getItem(final int position) {
            return (RatioResult) results.get(position);
        }

        /** Implements {@link ListAdapter}. */
        @Override
        public final int getCount() {
            return results.size();
        }

        /** Implements {@link ListAdapter}. */
        @Override
        public final long getItemId(final int position) {
            // The position doubles as the id because rows have no other key.
            return position;
        }

        /** Implements {@link ListAdapter}. */
        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            // Every call builds a new row of four equal-weight, single-line cells: R1, R2, the
            // achieved ratio and the signed error.
            final Context context = parent.getContext();
            final RatioResult result = (RatioResult) results.get(position);
            final LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            final ViewGroup rowLayout = new LinearLayout(context);
            rowLayout.addView(makeCell(context, UnitFormatter.formatResistanceNoUnit(result.firstOhms)), cellParams);
            rowLayout.addView(makeCell(context, UnitFormatter.formatResistanceNoUnit(result.secondOhms)), cellParams);
            rowLayout.addView(makeCell(context, UnitFormatter.formatScientific(result.ratioValue)), cellParams);
            rowLayout.addView(makeCell(context, UnitFormatter.formatSignedPercent(result.errorPercent)), cellParams);
            return rowLayout;
        }
    }

    /**
     * Describes one candidate pair: firstOhms is R1, secondOhms is R2, ratioValue is the ratio
     * they give, and errorPercent is its signed deviation from the target in percent.
     */
    private static final class RatioResult implements Comparable {
        final double firstOhms, secondOhms, ratioValue, errorPercent;

        private RatioResult(final double firstOhms, final double secondOhms, final double ratioValue, final double errorPercent) {
            this.firstOhms = firstOhms;
            this.secondOhms = secondOhms;
            this.ratioValue = ratioValue;
            this.errorPercent = errorPercent;
        }

        /** Implements {@link Comparable}. */
        @Override
        public int compareTo(Object o) {
            return compareError((RatioResult) o);
        }

        /**
         * Compares absolute errors, so +0.5% and -0.5% tie. Ties go to the pair whose two values
         * are closer together; a pair differing by 10 ohms sorts before one differing by 100.
         */
        public final int compareError(final RatioResult o) {
            final double thisAbsError = Math.abs(errorPercent);
            final double thatAbsError = Math.abs(o.errorPercent);
            final int result = Double.compare(thisAbsError, thatAbsError);
            // A matching error - use the difference of the values as secondary key
            if (result == 0) {
                return Double.compare(Math.abs(firstOhms - secondOhms), Math.abs(o.firstOhms - o.secondOhms));
            } else {
                return result;
            }
        }
    }
}
