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

import java.util.ArrayList;
import java.util.Collections;

import model.ESeries;
import model.FaradUnit;
import model.UnitFormatter;
import widgets.UiHelper;

/**
 * A fragment that displays suggestions for series or parallel capacitor combinations that would give a certain
 *   capacitance.  The user provides the desired capacitance and optional maximum error.  The fragment then
 *   searches the current standard series for parallel-connected or series-connected capacitor pairs that come
 *   within the specified error.
 */
public final class CapacitorSplitFragment extends BaseToolFragment implements TextWatcher, AdapterView.OnItemSelectedListener {
    /**
     * Container for a possible series-parallel combination of capacitors.  Immutable.
     */
    private static final class Solution implements Comparable {
        /** The total capacitance of the series or parallel combination, in F.  If {@code -1}, no solution is available. */
        private final double total;
        /** {@code true} if these two capacitors are in series, {@code false} if they are in parallel. */
        private final boolean inSeries;
        /** The capacitance of the first capacitor in the pair, in F. */
        private final double first;
        /** The capacitance of the second capacitor in the pair, in F. */
        private final double second;
        /** The signed error percentage represented by this solution. */
        private final double errorPercent;

        /**
         * Create a representation of the description of the parameters for a possible solution.
         * @param total The total capacitance of the series or parallel combination, in F.
         * @param inSeries {@code true} for series capacitance, {@code false} for parallel capacitance.
         * @param first The capacitance of the first capacitor in the pair, in F.
         * @param second The capacitance of the second capacitor in the pair, in F.
         * @param errorPercent The signed error percentage represented by this solution.
         */
        private Solution(double total, boolean inSeries, double first, double second, double errorPercent) {
            this.total = total;  this.inSeries = inSeries;  this.first = first;  this.second = second;
            this.errorPercent = errorPercent;
        }

        /** {@inheritDoc} */
        @Override public int compareTo(Object object) {  return compareByError((Solution) object);  }

        /**
         * Compare two solutions first by their error, then by the difference between their capacitor values.
         *  A lower error percentage ranks higher than a higher percentage (in absolute value).  Lacking other
         *  preferences, also rank solutions by the difference between the capacitors' values, giving those with
         *  more similar values a higher ranking.
         * @param other The second solution with which to compare.
         * @return A negative value if {@code this} solution should be ranked higher, a positive value if
         *   {@code other} should be ranked higher, zero if they rank equally.
         */
        public final int compareByError(Solution other) {
            final int errorCompare = Double.compare(Math.abs(errorPercent), Math.abs(other.errorPercent));
            // Ties on absolute error fall back to how close the two values are, so equal-error
            // pairs list the most balanced first. Note that +2% and -2% compare equal here.
            return (errorCompare == 0) ? Double.compare(Math.abs(first-second), Math.abs(other.first - other.second)) :
                                       errorCompare;
        }
    }


    /** The adapter that manages the display of possible solutions. */
    private static final class ResultAdapter extends BaseAdapter {
        /** Create a single-line centered text label for a solution cell.
         * @param context The activity in which this text view will be displayed.
         * @param text The text to put into the line. */
        private static TextView makeCell(Context context, String text) {
            final TextView view = new TextView(context);
            view.setSingleLine();  view.setGravity(Gravity.CENTER_HORIZONTAL);  view.setText(text);
            return view;
        }

        /** The list of solutions that will be displayed to the user. */
        private final ArrayList solutions = new ArrayList(0);

        /**
         * Replace the existing list of solutions, then notify the underlying list view that its data has
         *   changed.
         * @param newSolutions The list of solutions to display.
         */
        private void setSolutions(ArrayList newSolutions) {
            solutions.clear();  solutions.addAll(newSolutions);  this.notifyDataSetChanged();
        }

        /** {@inheritDoc} */
        @Override public Solution getItem(int position) {  return (Solution) solutions.get(position);  }

        /**{@inheritDoc} */
        @Override public int getCount() {  return solutions.size();  }

        /** {@inheritDoc} */
        @Override public long getItemId(int position) {  return position;  }

        /** {@inheritDoc} */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext();  final ArrayList list = this.solutions;
            final Solution solution = (Solution) list.get(position);

            // A negative total marks the single placeholder row that showResults adds when nothing
            // matched; such a row has no pair to format.
            if( solution.total < 0 )
                // If there are no solutions, put up a label saying that
                return makeCell(context,  context.getString(R.string.CalcMsgNoSolution));

            // The pair column gets weight 2 against 1 for the other three, matching the header row
            // built in onCreateView, so cells line up under their headings.
            final LinearLayout.LayoutParams evenLyt = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1),
                                            splitLyt = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2);

            final LinearLayout from = new LinearLayout(context);

            from.addView(makeCell(context, UnitFormatter.formatFaradNoSpace(solution.total)), evenLyt);
            from.addView(makeCell(context, UnitFormatter.formatFaradNoSpace(solution.first) +
                                                           (solution.inSeries ? " -- " : " || ") +
                                                           UnitFormatter.formatFaradNoSpace(solution.second)),
                         splitLyt);
            // The ratio shows C2/C1; a zero first value would divide by zero, so an infinity sign
            // is shown instead.
            from.addView(makeCell(context, solution.first > 0 ? UnitFormatter.formatScientific(solution.second / solution.first) : "\u221e"),
                         evenLyt);
            from.addView(makeCell(context, UnitFormatter.formatSignedPercent(solution.errorPercent)), evenLyt);

            return from;
        }
    }


    /**
     * The current series of capacitor values that will be used to find the possible combinations.
     */
    private double[] seriesValues = ESeries.E24.getValues();
    /** The view that the user enters the desired capacitance into. */
    private EditText capacitanceInput;
    /** The view that the user enters the maximum error percentage into. */
    private EditText toleranceInput;
    /** The spinner that lets the user choose the farad unit for the desired capacitance. */
    private Spinner unitSpinner;
    /** The spinner that lets the user select the current series from which solutions will be chosen. */
    private Spinner seriesSpinner;
    /** The adapter managing the display of possible solutions.  Set up in onCreateView(). */
    private ResultAdapter resultAdapter;


    /**
     * Search the specified series of capacitor values for a pair, the parallel combination of which will have
     *  a total capacitance within the specified error range.
     * @param capacitance The desired total capacitance of the parallel combination of capacitors, in farads.
     * @param maxErrorPercent The maximum percentage by which the actual total can deviate from the desired total.
     * @param series The series from which solutions will be chosen.
     * @return A sorted list of {@link Solution} objects whose totals are within the maximum allowed error from
     *   the desired total.  The most acceptable solutions are at the top of the list, the least acceptable at the bottom.
     */
    private ArrayList findParallelPairs(double capacitance, double maxErrorPercent, double[] series) {
        final ArrayList solutions = new ArrayList(8);
        // The allowed error is turned into an absolute band in farads. For example, 1% of 100 nF
        // gives a band of 1 nF, so totals from 99 nF to 101 nF are kept.
        final double errorRange = maxErrorPercent * capacitance / 100.0, halfCapacitance = capacitance / 2.0;
        final double[] bracket = new double[2];

        // Search each capacitor value in the series, from highest to lowest...
        ESeries.ValueIterator iter = ESeries.lowerIterator(capacitance, series);
        double c1, c2, parallelTotal;
        int bracketCount;
        // The outer loop walks C1 downward from the largest series value below the target. It
        // stops once C1 reaches half the target, because beyond that C1 would become the smaller
        // value and the pairs would repeat ones already found with the roles swapped.
        do {
            c1 = iter.previous();  // "C1" is the value we are ensuring is the largest of the two looked for
            // Search for a value close to the other half of C
            bracketCount = ESeries.roundToNearestPair(capacitance - c1, series, bracket);
            // A do-while is used, so the body runs at least once; this assumes roundToNearestPair always
            // returns at least one value.
            do {
                c2 = bracket[--bracketCount];
                parallelTotal = c2 + c1;
                if( Math.abs(parallelTotal - capacitance) <= errorRange )
                    // This combination would be within the allowed error:  add it to the list
                    solutions.add( new Solution(parallelTotal, false, c2, c1, ((parallelTotal - capacitance) / capacitance) * 100.0) );
            } while( bracketCount > 0 );
        } while( c1 > halfCapacitance );

        Collections.sort(solutions);  return solutions;
    }

    /**
     * Search the specified series of capacitor values for a pair, the series combination of which will have
     *  a total capacitance within the specified error range.
     * @param capacitance The desired total capacitance of the series combination of capacitors, in farads.
     * @param maxErrorPercent The maximum percentage by which the actual total can deviate from the desired total.
     * @param series The series from which values will be chosen.
     * @return A sorted list of {@link Solution} objects whose totals are within the maximum allowed error from
     *   the desired total.  The most acceptable solutions are at the top of the list, the least acceptable at the bottom.
     */
    private ArrayList findSeriesPairs(double capacitance, double maxErrorPercent, double[] series) {
        final ArrayList solutions = new ArrayList(8);
        // Series capacitors give 1/C = 1/C1 + 1/C2, so each one must be larger than the target.
        // Equal halves give C1 = C2 = 2C, which is where the search stops.
        final double errorRange = maxErrorPercent * capacitance / 100.0, doubleCapacitance = capacitance * 2.0;
        final double[] bracket = new double[2];

        // Search each capacitor value in the series, from lowest to highest...
        ESeries.ValueIterator iter = ESeries.higherIterator(capacitance, series);
        double c, seriesTotal, solvedC2;
        int bracketCount;
        // The outer loop walks C upward from the first series value above the target, until C
        // reaches twice the target. Past that point the matching partner would be below 2C, so the
        // pair would duplicate one already found.
        do {
            c = iter.next();
            // This is the series formula solved for the partner value. For example, a 17 nF target
            // with C = 22 nF gives 17·22/5 = 74.8 nF. Because C starts above the target, the
            // denominator stays positive.
            solvedC2 = capacitance * c / (c - capacitance);  // the second capacitor that would give exactly the desired total
            // Search for a value close to that solved C
            bracketCount = ESeries.roundToNearestPair(solvedC2, series, bracket);
            do {
                solvedC2 = bracket[--bracketCount];
                // solvedC2 is reused here to hold each bracketing standard value, and the actual
                // series total is recomputed from it.
                seriesTotal = (c * solvedC2) / (c + solvedC2);
                if( Math.abs(seriesTotal - capacitance) <= errorRange )
                    // This combination would be within the allowed error:  add it to the list
                    solutions.add( new Solution(seriesTotal, true, c, solvedC2, ((seriesTotal - capacitance) / capacitance) * 100.0) );
            } while( bracketCount > 0 );
        } while( c < doubleCapacitance );

        Collections.sort(solutions);  return solutions;
    }

    /**
     * Find solution pairs with the specified maximum error, and fill the adapter with the list of solutions.
     * @param capacitance The desired total capacitance of the combination, in farads.
     * @param errorPercent The greatest error amount by which solutions may be different than {@code capacitance},
     *   expressed as a percentage of {@code capacitance}.
     */
    private void showResults(double capacitance, double errorPercent) {
        // Find solutions from each type of series combinations
        final ArrayList list = findParallelPairs(capacitance, errorPercent, seriesValues);  list.addAll( findSeriesPairs(capacitance, errorPercent, seriesValues) );
        // An empty result list is replaced with a placeholder that has a negative total, so the
        // list view shows a "no solution" row instead of going blank.
        if( list.isEmpty() )
            // If no solutions at this error level, set up a solution to say this
            list.add( new Solution(-1, false, -1, -1, Double.POSITIVE_INFINITY) );

        // Add all the solutions to the list adapter for display to the user
        resultAdapter.setSolutions(list);
    }


    /* AdapterView.OnItemSelectedListener interface */

    /** {@inheritDoc}
     * If the unit spinner was changed, focus the capacitance input.  If the series spinner
     * was changed, use the new series of capacitor values for finding solution pairs. */
    @Override public void onItemSelected(AdapterView parent, View view, int position, long id) {
        if( parent == unitSpinner ) {
            focusAndSelectAll(capacitanceInput);
        }
        else if( parent == seriesSpinner ) {
            // The series array is switched before re-solving, so the new results use the chosen
            // standard.
            this.seriesValues = ((ESeries) parent.getSelectedItem()).getValues();
            try {
                final double capacitance = UnitFormatter.parseScaledValue(capacitanceInput.getText().toString(),
                                                                          ((FaradUnit) unitSpinner.getSelectedItem()).getFactor());
                // A zero or negative capacitance is skipped. The searches divide by the target and
                // assume it is positive.
                if( capacitance > 0 )
                    showResults(capacitance, Math.abs( UnitFormatter.parseValue(toleranceInput.getText().toString()) ));
            }
            catch( NumberFormatException e) {  /* ignore formatting errors until user approves */  }
        }
    }

    /** {@inheritDoc} */
    @Override public void onNothingSelected(AdapterView parent) { /* Ignore */ }


    /* TextWatcher interface */

    /** {@inheritDoc} */
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Ignore */ }

    /** {@inheritDoc} */
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { /* Ignore */ }

    /** {@inheritDoc}
     * When the user changes the target capacitance, find solutions for it.  If the user changes the error percentage,
     *   also find solutions for that value. */
    @Override public void afterTextChanged(Editable s) {
        try {
            // Only edits made while the field has focus trigger a search. Text set in code, for
            // example by resetDefaults, does not re-solve unless that field holds focus.
            if( (s == capacitanceInput.getEditableText()) && capacitanceInput.isFocused() ) {
                // User entered a new capacitance, so re-solve
                final double capacitance = UnitFormatter.parseScaledValue(s.toString(), ((FaradUnit) unitSpinner.getSelectedItem()).getFactor());
                if( capacitance > 0 )
                    showResults(capacitance, Math.abs( UnitFormatter.parseValue(toleranceInput.getText().toString()) ));
            }
            else if( (s == toleranceInput.getEditableText()) && toleranceInput.isFocused() ) {
                // User entered a new tolerance, so re-solve
                final double errorPercent = Math.abs( UnitFormatter.parseValue(s.toString()) ),
                             capacitance = UnitFormatter.parseScaledValue(capacitanceInput.getText().toString(), ((FaradUnit) unitSpinner.getSelectedItem()).getFactor());
                if( capacitance > 0 )  showResults(capacitance, errorPercent);
            }
        }
        catch( NumberFormatException e) {  /* ignore formatting errors until user approves */  }
    }


    /* BaseToolFragment overrides */

    @Override final void resetDefaults() {
        // Set error to 1%, unit to nF and series to E24
        toleranceInput.setText("1");
        // Calling setSelection with animate set to false, before the listeners are attached in
        // onCreateView, avoids an early onItemSelected callback that would act on fields that are
        // not ready.
        unitSpinner.setSelected(false);  unitSpinner.setSelection(FaradUnit.nF.ordinal(), false);
        final ESeries series = ESeries.E24;  this.seriesValues = series.getValues();
        seriesSpinner.setSelected(false);  seriesSpinner.setSelection(series.ordinal(), false);
    }

    /** {@inheritDoc} */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final LinearLayout containerLyt;

        // Prepare local widgets
        capacitanceInput = UiHelper.createInputField(activity, 1);
        toleranceInput = UiHelper.createInputField(activity, 2);
        unitSpinner = new Spinner(activity);  unitSpinner.setAdapter( UiHelper.createArrayAdapter(activity, FaradUnit.values()) );
        seriesSpinner = new Spinner(activity);  seriesSpinner.setAdapter( UiHelper.createArrayAdapter(activity, ESeries.values()) );

        // Set up the container layout
        containerLyt = new LinearLayout(activity);  containerLyt.setOrientation(LinearLayout.VERTICAL);

        // Add the capacitance entry and standard-selection controls
        final LinearLayout.LayoutParams evenLyt = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1),
                                        oddLyt = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.75f),
                                        shrinkLyt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TextView label;  ViewGroup row = new LinearLayout(activity);
        label = new TextView(activity);  label.setText("C:");  label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(label, shrinkLyt);
        row.addView(capacitanceInput, evenLyt);
        row.addView(unitSpinner, shrinkLyt);
        label = new TextView(activity);  label.setText("%:");  label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(label, shrinkLyt);
        row.addView(toleranceInput, oddLyt);
        label = new TextView(activity);  label.setText(R.string.CalcLblStandard);  label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(label, shrinkLyt);
        row.addView(seriesSpinner, shrinkLyt);
        containerLyt.addView(row);

        // Add the list of solution values
        row = new LinearLayout(activity);
        row.addView( UiHelper.createHeaderView(activity, "C"), evenLyt );
        row.addView( UiHelper.createHeaderView(activity, "C1, C2"), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2) );
        row.addView( UiHelper.createHeaderView(activity, "C2 / C1"), evenLyt );
        row.addView( UiHelper.createHeaderView(activity, R.string.CalcHdrError), evenLyt );
        containerLyt.addView(row);
        final ListView view = new ListView(activity);  view.setAdapter(resultAdapter = new ResultAdapter());
        containerLyt.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));

        // Default text must be present before resetDefaults runs and before the listeners are
        // added, so that setting it does not start a search.
        toleranceInput.setHint("\u22645");  capacitanceInput.setText("17");  resetDefaults();

        seriesSpinner.setOnItemSelectedListener(this);  unitSpinner.setOnItemSelectedListener(this);
        capacitanceInput.addTextChangedListener(this);  toleranceInput.addTextChangedListener(this);

        // Focus is moved to the container so neither input field is focused at start. This keeps
        // the focus checks in afterTextChanged from firing on setup.
        containerLyt.setFocusableInTouchMode(true);  containerLyt.requestFocus();
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return containerLyt;
    }
}
