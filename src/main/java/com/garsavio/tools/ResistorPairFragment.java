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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import model.OhmUnit;
import model.UnitFormatter;
import widgets.UiHelper;

/**
 * ToolFragment for finding E-series (decades') resistor pair(s) that
 * matches a given resistor value within a given tolerance.
 * 
 * @see ESeries for more details on the standard values of E series.
 */
public final class ResistorPairFragment extends BaseToolFragment implements TextWatcher, OnItemSelectedListener {
	/**
	 * Built in onCreateView; the listeners use it, so it must exist before they are registered.
	 */
	private ResultAdapter resultAdapter;
	private EditText resistorInput, toleranceInput; 
	private Spinner unitSpinner, seriesSpinner;
	/**
	 * Array of actual resistor values from the currently selected E series (i.e. E12, E24, ...). 
	 * 
	 * @see ESeries#getValues()
	 * @see ESeries#roundToNearestPair(double, double[], double[]) bracketing an input value with this array
	 */
	private double eSeriesValues[]=ESeries.E24.getValues();

	/**
	 * Resistor data class (pair of actual resistors for the same desired value).
	 */
	private static final class Solution implements Comparable {
		private final double value, errorPercent, firstResistor, secondResistor;
		private final boolean isSeries;

		/**
		 * Natural order: smallest absolute error first; on equal error the pair with the smaller
		 * gap between its two resistors comes first.
		 */
		@Override
		public int compareTo(final Object another) {
			return compareByError((Solution) another);
		}

		public final int compareByError(final Solution another) {
			final int result=Double.compare(Math.abs(errorPercent), Math.abs(another.errorPercent));
			if (result == 0) {
				return Double.compare(Math.abs(firstResistor-secondResistor), Math.abs(another.firstResistor-another.secondResistor));
			}
			return result;
		}

		private Solution(final double value, boolean isSeries, final double firstResistor, final double secondResistor, final double errorPercent) {
			super();
			this.value=value;
			this.isSeries=isSeries;
			this.firstResistor=firstResistor;
			this.secondResistor=secondResistor;
			this.errorPercent=errorPercent;
		}
	} // class Solution

	/**
	 * Find two-resistor series solutions that match the given desired value within a given tolerance.
	 * 
	 * @param targetValue target resistance value.
	 * @param maxErrorPercent allowed maximum deviation in percent. >= 0.
	 * @param eSeriesValues array of resistor values from the selected E series.
	 * @return all valid series solutions found for the given input, or an empty list for no solutions. Not null.
	 */
	private ArrayList findSeriesPairs(final double targetValue, final double maxErrorPercent, final double[] eSeriesValues) {
		final ArrayList solutions=new ArrayList(8);
		// Only second resistors down to half the target are tried, because a series pair (a, b)
		// and (b, a) are the same solution; at a=b=target/2 both halves meet.
		final double allowedError=(maxErrorPercent*targetValue/100.0), maximumFirstResistance=0.5*targetValue;
		double secondResistor, actualValue, errorPercent;
		final double knownResistors[]=new double[2]; // the closest E-series values around the needed first resistor
		final ESeries.ValueIterator iteratorPlaceholder=null;
		final ESeries.ValueIterator iterator=ESeries.lowerIterator(targetValue, eSeriesValues);
		do {
			secondResistor=iterator.previous(); // get the next lower value
			// knownResistors gets the E-series values around the missing part; the inner loop
			// tries every bracket entry from index i-1 down to 0.
			int i=ESeries.roundToNearestPair(targetValue-secondResistor, eSeriesValues, knownResistors);
			do {
				i--;
				actualValue=knownResistors[i]+secondResistor;
				errorPercent=(actualValue-targetValue)/targetValue*100.0;
				// The tolerance is compared in Ohm: e.g. 1 % of 17 kOhm allows 170 Ohm either way.
				if (Math.abs(actualValue-targetValue) <= allowedError) {
					solutions.add(new Solution(actualValue, true, knownResistors[i], secondResistor, errorPercent));
				}
			} while (i > 0);
		} while (secondResistor > maximumFirstResistance); // all solutions for values below this exist also for values above this, and the other way round
		Collections.sort(solutions);
		return solutions;
	} // findSeriesPairs()

	/**
	 * Find two-resistor parallel solutions that match the given desired value within a given tolerance.
	 * 
	 * @param targetValue target resistance value.
	 * @param maxErrorPercent allowed maximum deviation in percent. >= 0.
	 * @param eSeriesValues array of resistor values from the selected E series.
	 * @return all valid solutions found for the given input, or an empty list for no solutions. Not null.
	 */
	private ArrayList findParallelPairs(final double targetValue, final double maxErrorPercent, final double[] eSeriesValues) {
		final ArrayList solutions=new ArrayList(8);
		// For parallel pairs the second resistor goes up from the target to twice the target;
		// above that the roles of the two resistors only swap.
		final double allowedError=(maxErrorPercent*targetValue/100.0), maximumFirstResistance=2.0*targetValue;
		double secondResistor, actualValue, errorPercent;
		final double knownResistors[]=new double[2]; // the closest E-series values around the needed other resistor
		final ESeries.ValueIterator iterator=ESeries.higherIterator(targetValue, eSeriesValues);
		do {
			secondResistor=iterator.next(); // get the next higher value
			// Needed partner for a parallel total: R1*R2/(R2-R1); the iterator starts above the
			// target, so the divisor stays positive.
			int i=ESeries.roundToNearestPair(targetValue*secondResistor/(secondResistor-targetValue), eSeriesValues, knownResistors);
			do {
				i--;
				actualValue=secondResistor*knownResistors[i]/(secondResistor+knownResistors[i]);
				errorPercent=(actualValue-targetValue)/targetValue*100.0;
				if (Math.abs(actualValue-targetValue) <= allowedError) {
					solutions.add(new Solution(actualValue, false, secondResistor, knownResistors[i], errorPercent));
				}
			} while (i > 0);
		} while (secondResistor < maximumFirstResistance); // all solutions for values above this exist also for values below this, and the other way round
		Collections.sort(solutions);
		return solutions;
	} // findParallelPairs()

	/**
	 * Look for two-resistor series and parallel solutions that match the given desired resistance value within a given tolerance and show them.
	 * 
	 * @param desiredResistance desired resistance in Ohm.
	 * @param toleranceWanted allowed deviation in percent. >= 0
	 */
	private void updateSolutions(final double desiredResistance, final double toleranceWanted) {
		// Each list is sorted by itself, so the shown list has the parallel solutions first, then
		// the series solutions, not one shared order.
		final ArrayList results = findParallelPairs(desiredResistance, toleranceWanted, eSeriesValues); // Order matters --> find parallel before series solutions
		results.addAll(findSeriesPairs(desiredResistance, toleranceWanted, eSeriesValues));
		if (results.isEmpty()) {
			// Marker entry: a negative value tells getView to show the no-solution message in
			// place of a table row.
			results.add(new Solution(-1, false, -1, -1, Double.POSITIVE_INFINITY));
		}
		resultAdapter.setResults(results);
	} // updateSolutions()

	/**
	 * Array adapter for the result list with all valid matching two-resistor solutions.
	 */
	private static final class ResultAdapter extends BaseAdapter {
		private final ArrayList solutions=new ArrayList(0);

		/**
		 * Copies the given entries into the adapter's own list, so later changes to the caller's
		 * list don't affect the shown rows.
		 */
		private void setResults(final ArrayList results) {
			solutions.clear();
			solutions.addAll(results);
			notifyDataSetChanged();
		}
		
		@Override
		public final int getCount() {
			return solutions.size();
		}

		@Override
		public final Solution getItem(final int pos) {
			return (Solution)solutions.get(pos);
		}

		@Override
		public final long getItemId(final int pos) {
			return pos;
		}
				
		/**
		 * Return a view showing a single result (i.e. solution).
		 * It has the columns: Resistance, R1||R2, Ratio, Error
		 */
		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			final Context context = parent.getContext();
			final Solution solution=(Solution)solutions.get(position);
			// The no-solution marker gets a single message cell.
			if (solution.value < 0) {
				return makeCell(context, context.getString(R.string.CalcMsgNoSolution));
			}
			final LinearLayout.LayoutParams layFixedCell=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f),
								            layFuncCell=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
			final LinearLayout layout=new LinearLayout(context);
			layout.addView(makeCell(context, UnitFormatter.formatResistanceNoUnit(solution.value)), layFixedCell);
			layout.addView(makeCell(context, new StringBuilder(UnitFormatter.formatResistanceNoUnit(solution.firstResistor)).append(solution.isSeries?" -- ":" || ").append(UnitFormatter.formatResistanceNoUnit(solution.secondResistor)).toString()), layFuncCell);
			// Shows infinity when firstResistor is not positive, to avoid dividing by zero.
			layout.addView(makeCell(context, solution.firstResistor > 0 ? UnitFormatter.formatScientific(solution.secondResistor/solution.firstResistor): "\u221E"), layFixedCell);
			layout.addView(makeCell(context, UnitFormatter.formatSignedPercent(solution.errorPercent)), layFixedCell);
			return layout;
		} // getView()

		/**
		 * Create a result table cell.
		 * 
		 * @param context Android context from the current view
		 * @param text string to show, can be empty.
		 * @return TextView with 1 line
		 */
		private static TextView makeCell(final Context context, final String text) {
			final TextView view=new TextView(context);
			view.setSingleLine();
			view.setGravity(Gravity.CENTER_HORIZONTAL);
			view.setText(text);
			return view;
		}

	} // class ResultAdapter

	@Override final void resetDefaults() {
		toleranceInput.setText("1");
		// The false argument to setSelection does not animate; resetDefaults is called before the
		// listeners are added, so no recalculation is started here.
		unitSpinner.setSelected(false);
		unitSpinner.setSelection(OhmUnit.kOhm.ordinal(), false); // Default unit is kOhm
		final ESeries series=ESeries.E24;
		eSeriesValues=series.getValues();
		seriesSpinner.setSelected(false);
		seriesSpinner.setSelection(series.ordinal(), false);
	}

	@Override public final void afterTextChanged(final Editable s) {
		try {
			// Only changes typed into the focused field count, so programmatic setText while
			// building the view or resetting does not start a search.
			if (s == resistorInput.getEditableText() && resistorInput.isFocused()) {
				final double theValue=UnitFormatter.parseScaledValue(s.toString(), ((OhmUnit) unitSpinner.getSelectedItem()).getFactor());
				if (theValue > 0) {
					// A negative tolerance is used as its absolute value.
					updateSolutions(theValue, Math.abs(UnitFormatter.parseValue(toleranceInput.getText().toString())));
				}
			} else if (s == toleranceInput.getEditableText() && toleranceInput.isFocused()) {
				final double tolerance = Math.abs(UnitFormatter.parseValue(s.toString()));
				final double theValue=UnitFormatter.parseScaledValue(resistorInput.getText().toString(), ((OhmUnit) unitSpinner.getSelectedItem()).getFactor());
				if (theValue > 0) {
					updateSolutions(theValue, tolerance);
				}
			}
		} catch (final NumberFormatException nfe) {
			// nothing to do
		}
	} // afterTextChanged()

	@Override public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {/* intentionally empty. */ }

	@Override public final void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
		if (parent == unitSpinner) {
			// Changing the unit only moves the focus; the value is not recalculated until the
			// field is edited again.
			focusAndSelectAll(resistorInput);
		} else if (parent == seriesSpinner) {
			// Choosing a series changes the candidate values, so the search runs again with the
			// current inputs.
			eSeriesValues=((ESeries) parent.getSelectedItem()).getValues();
			try {
				final double theValue = UnitFormatter.parseScaledValue(resistorInput.getText().toString(), ((OhmUnit) unitSpinner.getSelectedItem()).getFactor());
				if (theValue > 0) {
					updateSolutions(theValue, Math.abs(UnitFormatter.parseValue(toleranceInput.getText().toString())));
				}
			} catch (final NumberFormatException nfe) {
				// nothing to do
			}
		}
	} // onItemSelected()

	@Override public final void onNothingSelected(final AdapterView parent) {/* intentionally empty. */ }

	@Override public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {/* intentionally empty. */ }

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final Activity activity=getActivity();
		// create all GUI components
		resistorInput = UiHelper.createInputField(activity, 1);
		toleranceInput = UiHelper.createInputField(activity, 2);
		unitSpinner=new Spinner(activity);
		unitSpinner.setAdapter(UiHelper.createArrayAdapter(activity, OhmUnit.values()));
		seriesSpinner=new Spinner(activity);
		seriesSpinner.setAdapter(UiHelper.createArrayAdapter(activity, ESeries.values()));
		// layouts
		final LinearLayout layout=new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout linearLayout1=new LinearLayout(activity); // flexible field+unit layout
		final LinearLayout.LayoutParams layFieldCell=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f),
										layLabelCell=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		TextView tv=new TextView(activity);
		tv.setText("R:");
		tv.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
		linearLayout1.addView(tv, layLabelCell);
		linearLayout1.addView(resistorInput, layFieldCell);
		linearLayout1.addView(unitSpinner, layLabelCell);
		tv=new TextView(activity);
		tv.setText("%:");
		tv.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
		linearLayout1.addView(tv, layLabelCell);
		linearLayout1.addView(toleranceInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.75f));
		tv=new TextView(activity);
		tv.setText(R.string.CalcLblStandard);
		tv.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
		linearLayout1.addView(tv, layLabelCell);
		linearLayout1.addView(seriesSpinner, layLabelCell);
		layout.addView(linearLayout1); // Resistance field with units, Tolerance field, e-series
		linearLayout1 = new LinearLayout(activity);
		final LinearLayout.LayoutParams layPairCell=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f); // more space for the pair
		linearLayout1.addView(UiHelper.createHeaderView(activity, "R"), layFieldCell);
		linearLayout1.addView(UiHelper.createHeaderView(activity, "R1, R2"), layPairCell);
		linearLayout1.addView(UiHelper.createHeaderView(activity, "R2 / R1"), layFieldCell);
		linearLayout1.addView(UiHelper.createHeaderView(activity, R.string.CalcHdrError), layFieldCell);
		layout.addView(linearLayout1);
		final ListView resultList = new ListView(activity);
		resultAdapter=new ResultAdapter();
		resultList.setAdapter(resultAdapter);
		layout.addView(resultList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)); // fill all left space after config layout
		// set up events
		toleranceInput.setHint("\u22645");
		// Set before resetDefaults and before the listeners, so no solutions are searched for
		// until the user edits a field or chooses a series.
		resistorInput.setText("17");
		resetDefaults();
		unitSpinner.setOnItemSelectedListener(this);
		seriesSpinner.setOnItemSelectedListener(this);
		resistorInput.addTextChangedListener(this);
		toleranceInput.addTextChangedListener(this);
		// the layout takes the focus instead of the input fields
		layout.setFocusableInTouchMode(true);
		layout.requestFocus();
		final Window window=getActivity().getWindow();
		// don't resize or pan the layout when the screen keyboard is shown
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return layout;
	} // onCreateView()

} // class ResistorPairFragment
