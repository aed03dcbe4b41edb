package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

import model.UnitFormatter;
import widgets.PlotView;
import widgets.UiHelper;

// ToolFragment for the "three point estimation" calculator
public final class ThreePointFragment extends BaseToolFragment implements TextWatcher, OnClickListener {
	/**
	 * Inputs are parsed on every text change; an entry is valid only when 0 <= optimistic <
	 * realistic < pessimistic.
	 */
	private EditText optimisticInput, realisticInput, pessimisticInput;
	private ImageButton addButton;
	private TextView taskLabel, sumLabel;
	private PlotView chartView=null;

	/**
	 * Counts the current, not yet added point too, so resetDefaults starts it at 1.
	 */
	private int pointCount=0; // number of points
	/**
	 * pointSum and range belong to the point being edited and are 0 while its input is invalid;
	 * sumOfMeans and varianceSum hold only points added with the add button.
	 */
	private double pointSum=0.0, sumOfMeans=0.0, varianceSum=0.0, range=0.0; // sums for the total mean and total variance

	// Standard deviation of a single point: (pessimistic-optimistic)/6 --> variance is range^2/36
	private double stdDeviation() {return Math.sqrt(varianceSum+range*range/36.0);} // sqrt(sum of added variances + variance of the current point)
	/**
	 * Example with the defaults 1, 2, 5: pointSum=1+8+5=14, so the mean is 14/6, about 2.33, and
	 * the standard deviation is 4/6, about 0.67.
	 */
	private double mean() {return (sumOfMeans+pointSum)/6.0;} // weighted sums of all added points and the current point, divided by 6

	// plot the normal distribution
	private void plotDistribution(double mean, double stdDeviation) {
		// xStart is clamped at 0 because estimates are never negative, so the curve can be cut off
		// on the left when mean < 3 sigma.
		final double variance=stdDeviation*stdDeviation,
					 xStart=Math.max(0, mean-3.0*stdDeviation), xEnd=mean+3.0*stdDeviation,
					 xStep=(xEnd-xStart)/(200-1);
		// create data: 200 points
		final ArrayList<PlotView.Sample> graphPoints=new ArrayList<>(200);
		double x=xStart;
		for (int n=0; n<200; n++, x+=xStep) {
			// This is the normal density multiplied by sigma, so the peak is always 1/sqrt(2*pi),
			// about 0.399, whatever sigma is; the fixed arrow heights below rely on that scale.
			final double deviation=x-mean, y=stdDeviation*Math.exp(deviation*deviation/(-2.0*variance))/Math.sqrt(2.0*Math.PI*variance);
			graphPoints.add(new PlotView.Sample(x, new double[]{y}));
		}
		// mean = expectedValue = "E"
		chartView.clearOverlays();
		chartView.addVerticalLine(0, mean);
		// range in which 95.45% of all values are
		final double minus=mean-stdDeviation, plus=mean+stdDeviation;
		// Two sigma on each side of the mean.
		final double allMinus=minus-stdDeviation, allPlus=plus+stdDeviation;
		chartView.addVerticalLine(1, allMinus);
		chartView.addVerticalLine(1, allPlus);
		// Fixed height in the scaled density units, below the peak value of about 0.399.
		final double minusY=0.055;
		chartView.addArrow(1, allMinus, minusY, allPlus, minusY);
		// range in which 68.26% of all values are
		chartView.addVerticalLine(2, minus);
		chartView.addVerticalLine(2, plus);
		// Sits higher than the two-sigma arrow so the two arrows don't overlap.
		final double plusY=0.24;
		chartView.addArrow(2, minus, plusY, plus, plusY);
		// show
		chartView.setData(graphPoints, 1, 16, null, 0.0, UnitFormatter::formatScientific, val -> formatValue(val));
	}

	// Format a double value as string e.g. for the Y axis of the chart. 0.0 if below 0.0001
	private static String formatValue(final double value) {return UnitFormatter.formatScientific(value<1e-4?0.0:value);}

	// update the result values
	private void updateResults() {
		final double mean=mean(), stdDev=stdDeviation();
		// When the current point is invalid it is not part of the total, so it is left out of the
		// shown count, which is never less than 1.
		int sumCount=pointCount;
		if (pointSum<=0.0 || range<=0.0 ) {
			sumCount--;
			if (sumCount < 1) {
				sumCount = 1;
			}
		}
		taskLabel.setText(TheApp.formatString(R.string.CalcLblThreePointInfoTask3, Integer.toString(pointCount),
			UnitFormatter.formatScientific(pointSum/6.0), UnitFormatter.formatScientific(range/6.0)));
		sumLabel.setText(TheApp.formatString(R.string.CalcLblThreePointInfoSum4, Integer.toString(sumCount),
			UnitFormatter.formatScientific(mean), UnitFormatter.formatScientific(stdDev), UnitFormatter.formatScientific(2.0*stdDev)));
		// Without a positive mean and deviation the plot would get a zero or negative variance, so
		// the chart keeps its previous curve.
		if (mean>0.0 && stdDev>0.0) {
			plotDistribution(mean, stdDev);
		}
	} // updateResults()

	// Event listener for EditText
	// --> TextWatcher interface: afterTextChanged, beforeTextChanged, onTextChanged
	@Override public final void afterTextChanged(final Editable s) {
		boolean error=true;
		try {
			double optimistic  =Double.parseDouble(optimisticInput.getText().toString().trim()),
				   realistic   =Double.parseDouble(realisticInput .getText().toString().trim()),
				   pessimistic=Double.parseDouble(pessimisticInput  .getText().toString().trim());
			// Strictly ascending values are required, so range is always > 0 for a valid point.
			if (optimistic>=0.0 && realistic>optimistic && pessimistic>realistic) {
				pointSum=optimistic+4.0*realistic+pessimistic; // weighted sum: realistic counts 4 times
				range=pessimistic-optimistic;
				addButton.setEnabled(true);
				error=false;
			}
		} catch (final NumberFormatException nfe) {/* ignore */ }
		// Invalid or unparsable input clears the current point so it adds nothing to the totals
		// and can't be added.
		if (error) {
			pointSum=0.0;
			range=0.0;
			addButton.setEnabled(false);
		}
		updateResults();
	} // afterTextChanged()

	@Override public final void beforeTextChanged(final CharSequence s, final int startIndex, final int count, final int after) {/* unused */ }
	@Override public final void onTextChanged(final CharSequence s, final int startIndex, final int before, final int count) {/* unused */ }

	// reset the default values (estimates 1, 2, 5, points=1)
	@Override final void resetDefaults() {
		// Matches the inputs set below: 1+4*2+5=14 and 5-1=4.
		pointCount=1;
		sumOfMeans=0.0;
		varianceSum=0.0;
		pointSum=14.0;
		range=4.0;
		// These setText calls run before the listeners are registered in onCreateView, so the
		// fields are set directly and updateResults is called by hand.
		optimisticInput.setText("1");
		realisticInput.setText("2");
		pessimisticInput.setText("5");
		updateResults();
	}

	// Event listener for ImageButtons
	@Override public final void onClick(final View v) {
		// The button id is the drawable id, since createDefaultIconButton gets R.drawable.ico_add.
		switch (v.getId()) { // add data point
			case R.drawable.ico_add:
				// add mean and variance of this point to the total mean and total variance
				sumOfMeans+=pointSum;
				// Variance of one point is (range/6)^2.
				varianceSum+=range*range/36.0;
				// reset this point
				pointSum=0.0; range=0.0; pointCount++;
				// "0" in all fields is invalid input, so afterTextChanged clears the point and
				// disables the add button until new values are entered.
				optimisticInput.setText("0"); realisticInput.setText("0"); pessimisticInput.setText("0"); // Text changes --> afterTextChanged()
				break;
		}
	} // onClick()

	@Override public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// create all GUI components
		final Activity activity=getActivity();
		taskLabel =UiHelper.createHeaderView(activity);
		sumLabel =UiHelper.createHeaderView(activity);
		optimisticInput=UiHelper.createNumberField(activity, 1);
		realisticInput=UiHelper.createNumberField(activity, 2);
		pessimisticInput=UiHelper.createNumberField(activity, 3);
		// flexible row layout
		final ViewGroup.LayoutParams layHeaderRow=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final TableRow.LayoutParams layHeaderCell=new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f), // width=0: weight distributes remainder		height=wrap_content
			layControlCell=new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int padding=dpToPx(activity, 2f);
		layControlCell.setMargins(padding, 0, padding, 0); // l,t,r,b
		final TableLayout tableHeaderInput=new TableLayout(activity);
		final TableRow rowHeader=new TableRow(activity);
		rowHeader.addView(UiHelper.createHeaderView(activity, R.string.CalcHdrOptimistic), layHeaderCell);
		rowHeader.addView(UiHelper.createHeaderView(activity, R.string.CalcHdrRealistic), layHeaderCell);
		rowHeader.addView(UiHelper.createHeaderView(activity, R.string.CalcHdrPessimistic), layHeaderCell);
		tableHeaderInput.addView(rowHeader, layHeaderRow);
		final TableRow rowInput=new TableRow(activity);
		rowInput.addView(optimisticInput, layHeaderCell);
		rowInput.addView(realisticInput, layHeaderCell);
		rowInput.addView(pessimisticInput, layHeaderCell);
		tableHeaderInput.addView(rowInput, layHeaderRow);
		final LinearLayout layoutInput=new LinearLayout(activity);
		layoutInput.addView(tableHeaderInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		addButton = UiHelper.createDefaultIconButton(activity, R.drawable.ico_add, this);
		layoutInput.addView(addButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		chartView=new PlotView(activity);
		final LinearLayout outputLayout = new LinearLayout(activity);
		outputLayout.setOrientation(LinearLayout.VERTICAL);
		outputLayout.addView(layoutInput, layHeaderRow);
		outputLayout.addView(taskLabel, layHeaderRow);
		outputLayout.addView(sumLabel, layHeaderRow);
		outputLayout.addView(chartView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)); // fill all left space after config layout

		// Must run before the listeners are added, otherwise each setText would trigger a
		// recalculation with half-filled fields.
		resetDefaults();
		optimisticInput.addTextChangedListener(this);
		realisticInput.addTextChangedListener(this);
		pessimisticInput.addTextChangedListener(this);
		final Window window=getActivity().getWindow();
		// don't resize or pan the layout when the screen keyboard is shown
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return outputLayout;
	} // onCreateView()
} // class ThreePointFragment
