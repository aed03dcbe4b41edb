/*
 * Sizes a wire antenna from a frequency and a wire diameter, and shows the results as labels on a
 * fixed schematic. onCreateView builds the inputs, the schematic and the layout, then calls
 * resetDefaults, which fills in default values and runs computeResults. computeResults parses and
 * checks the inputs, calls setFrequency to store every result in millimetres, and passes the rows
 * from buildResultRows to the schematic. Changing the unit spinner goes through
 * recomputeFromDiameter, which rewrites the diameter in the new unit and redraws the stored
 * results without recomputing them. selectedType holds the unit the diameter field is currently
 * written in, and both paths keep it in step with the spinner.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.Dimension;
import drawing.Ellipse;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.LengthUnit;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;

import java.util.ArrayList;

public final class AntennaFragment extends BaseToolFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
	private EditText freqField = null;
	private EditText diameterField = null;
	private Spinner typeSpinner;
	/**
	 * Unit that the diameter field text is currently written in. It is read as the source unit
	 * when the spinner changes, so it must be updated whenever the field is rewritten in another
	 * unit.
	 */
	private LengthUnit selectedType;
	
	private SchematicView schematicView = null;
	
	/**
	 * Results of the last successful setFrequency call. Lengths are kept in millimetres and
	 * converted only when buildResultRows formats them.
	 */
	private double kFactor;
	private double inductance;
	private double wavelength;
	private double currentI;
	private double resistance;
	private double spacing;

	@Override
	final void resetDefaults()
	{
		freqField.setText("100");
		// The default diameter is 5 mm converted into the unit the spinner shows, so the field
		// text and the spinner agree before computing.
		diameterField.setText(UnitFormatter.formatScientific(selectedTypeFromSpinner().apply(5, LengthUnit.mm)));
		
		// computeResults draws into schematicView, so this must run only after onCreateView has
		// created it.
		computeResults();
	}
	@Override
	public final void onClick(View V)
	{
		computeResults();
		UiHelper.hideKeyboard(getActivity());
	}
	@Override
 	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
 	{
 		// Only the unit has changed here, so the stored results are redisplayed rather than
 		// recomputed.
 		recomputeFromDiameter();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent)
	{
		
	}
	
	
	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {    	
    	final Activity activityRef = getActivity();
        
		/* инициализация */
		
    	freqField = UiHelper.createInputField(activityRef, 1);
    	diameterField = UiHelper.createInputField(activityRef, 2);
    	typeSpinner = new Spinner(activityRef);
    	typeSpinner.setAdapter(UiHelper.createArrayAdapter(activityRef, LengthUnit.values()));
    	typeSpinner.setSelected(false);
    	// Starting on millimetres means the default 5 mm diameter appears unconverted; passing
    	// false skips the selection animation.
    	typeSpinner.setSelection(LengthUnit.mm.ordinal(), false);
    	
    	ArrayList<Shape> schematic = new ArrayList<Shape>();
    	
    	// The two thick bars are the antenna halves, from x 50 to 200 and from 220 to 370 at y
    	// 100. They leave a 20-unit gap that the S dimension spans, and their stroke of 15 gives
    	// the 92.5 to 107.5 extent that the R dimension marks.
    	schematic.add(new Line(Shape.colorGuide, 15, new float[]{ 50, 200 }, new float[]{ 100, 100 }));
    	schematic.add(new Line(Shape.colorGuide, 15, new float[]{ 220, 370 }, new float[]{ 100, 100 }));
		
    	schematic.add(new Line(Shape.colorGuide, 3, new float[]{ 200, 210, 210 }, new float[]{ 100, 90, 25 }));
		schematic.add(new Ellipse(210, 75, 10, 5, 0, 360, Shape.colorGuide));
    	schematic.add(new Line(Shape.colorGuide, 3, new float[]{ 200, 200 }, new float[]{ 25, 75 }));
    	schematic.add(new Line(Shape.colorGuide, 3, new float[]{ 220, 220, 225 }, new float[]{ 25, 90, 100 }));
    	
    	// The names I, W, K, L, R and S match the row names produced by buildResultRows.
    	schematic.add(new TextLabel("I", 210, 0, 2));
    	schematic.add(new TextLabel("W", 210, -25, 2));
    	schematic.add(new TextLabel("K", 210, -50, 2));

    	schematic.add(new Dimension("R", 5, 92.5f, 107.5f, 370, 400));
    	
    	schematic.add(new Dimension("L", 1, 50, 370, 100, 200));
		
		schematic.add(new Dimension("S", 1, 200, 220, 100, 150));
    	
    	schematicView = new SchematicView(activityRef, null, true);
    	schematicView.setSchematic(schematic);
		
    	resetDefaults();
		
		/* размещение */
		
        LinearLayout mainLayout = new LinearLayout(activityRef);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout.LayoutParams expandedHeight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        
        // все датчики
        LinearLayout sensorsLayout = new LinearLayout(activityRef);
        sensorsLayout.setGravity(Gravity.CENTER_VERTICAL);
        sensorsLayout.addView(UiHelper.createRightAlignedText(activityRef, R.string.CalcLblFreqM));
        sensorsLayout.addView(freqField, expandedHeight);
        sensorsLayout.addView(UiHelper.createRightAlignedText(activityRef, R.string.CalcLblDiameter));
        sensorsLayout.addView(diameterField, expandedHeight);
        sensorsLayout.addView(typeSpinner);
        mainLayout.addView(sensorsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button computeBtn = new Button(activityRef);
        computeBtn.setText(R.string.CalcBtnCompute);
        mainLayout.addView(computeBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
        
        computeBtn.setOnClickListener(this);
        typeSpinner.setOnItemSelectedListener(this);
        
        // Overrides the ADJUST_RESIZE mode that ToolsActivity.showCalc sets before creating this
        // fragment, so the soft keyboard does not resize this layout.
        activityRef.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        
		return mainLayout;
    }

	private void computeResults()
	{
		try
		{
			final double freqM = UnitFormatter.parseValue(freqField.getText().toString());
			final double diameterMm = UnitFormatter.parseValue(diameterField.getText().toString());

			// Updated before validation, so even when the checks below fail, the stored unit
			// matches the spinner for the next unit change.
			selectedType = selectedTypeFromSpinner();
			
			if(diameterMm <= 0)
				throw new CalcException( TheApp.loadString(R.string.DipoleExIncorrectWire) );
			
			if(freqM <= 0)
				throw new CalcException( TheApp.formatString(R.string.AntExFreqMustGreater1, UnitFormatter.formatHertz(0)) );
			
			// The diameter is converted from the selected unit into millimetres, the unit every
			// stored result uses.
			setFrequency(freqM, LengthUnit.mm.apply(diameterMm, selectedType));
			
			// Results go to layer 0 of the schematic, and invalidate forces a redraw. On any error
			// this is skipped and the previous results stay displayed.
			schematicView.appendToLayer(buildResultRows(), 0);
			schematicView.invalidate();	
		}
		catch(NumberFormatException|CalcException e)
		{
			UiHelper.showErrorMessage(getActivity(), e.getMessage());
		}
	}
	private void recomputeFromDiameter()
	{
		LengthUnit newType = selectedTypeFromSpinner();

		try
		{
			double diameterN = UnitFormatter.parseValue(diameterField.getText().toString());
			// Converts the number from the previous unit held in selectedType into the newly
			// chosen unit.
			diameterN = newType.apply(diameterN, selectedType);
			selectedType = newType;
			diameterField.setText(UnitFormatter.formatScientific(diameterN));	
			
			schematicView.appendToLayer(buildResultRows(), 0);
			schematicView.invalidate();	
		}
		catch(NumberFormatException e)
		{
			UiHelper.showErrorMessage(getActivity(), e.getMessage());
		}
		
		// Repeated after the catch so the unit follows the spinner even when the field could not
		// be parsed.
		selectedType = newType;
	}
	/**
	 * Derives all results from the frequency and from the diameter in millimetres, overwriting the
	 * previous values.
	 */
	private void setFrequency(double freqM, double diameterMm)
	{		
		resistance = diameterMm;

		// With the default frequency of 100 this gives 2997.92458, which buildResultRows treats as
		// millimetres.
		wavelength = 299792.458/*Km/s*/ / freqM;
		// Ratio of wavelength to wire diameter; it indexes both tables. With the defaults it is
		// 2997.92458 / 5 ≈ 599.58.
		double wireWavelenFactor = wavelength/resistance;
		kFactor = lookupKFactor(wireWavelenFactor);
		// Half the wavelength, shortened by kFactor. With the defaults this is 2997.92458 ×
		// 0.94499 / 2 ≈ 1416.5.
		inductance = wavelength * kFactor/2;
		// With the defaults this is 2997.92458 / 75 ≈ 39.97, shown as an upper bound in the S row.
		spacing = wavelength / 75;
		currentI = lookupCurrent(wireWavelenFactor);
	}
	
	private ArrayList buildResultRows()
	{
		ArrayList rows = new ArrayList<Component>();
		// Every length is converted from millimetres into the unit the diameter is shown in.
		LengthUnit resultT = selectedType;
		
		rows.add(new Component(null, "L", -49, UnitFormatter.formatConverted(inductance, LengthUnit.mm, resultT)));
		rows.add(new Component(null, "R", -49, UnitFormatter.formatConverted(resistance, LengthUnit.mm, resultT)));
		rows.add(new Component(null, "S", -49, "< " + UnitFormatter.formatConverted(spacing, LengthUnit.mm, resultT)));
		rows.add(new Component(null, "I", -49, UnitFormatter.formatResistance(currentI)));
		rows.add(new Component(null, "W", -49, TheApp.formatString(R.string.AntWavelength1, UnitFormatter.formatConverted(wavelength, LengthUnit.mm, resultT))));
		rows.add(new Component(null, "K", -49, TheApp.formatString(R.string.AntReduction1, UnitFormatter.formatScientific(kFactor))));
		
		return rows;
	}
	
	/**
	 * Breakpoints of the wavelength-to-diameter ratio, in ascending order. The two value tables
	 * below give the result at each breakpoint, so all three tables must keep the same length and
	 * order.
	 */
	private static final double []FREQ_TABLE = new double[] { 25, 50, 100, 200, 400, 800, 1600, 3200, 6400, 1e6 };
	private static final double []K_FACTOR_TABLE = new double[] { 0.85, 0.89, 0.92, 0.93, 0.94, 0.95, 0.96, 0.96, 0.97, 0.98 };
	private static final double []CURRENT_TABLE = new double[] { 64, 65, 66, 67, 68, 69, 70, 71, 72, 73 };
	
	/**
	 * Finds the first breakpoint above partition and interpolates linearly between it and the
	 * breakpoint before it. The caller must ensure partition is at least FREQ_TABLE[0]; otherwise
	 * idx stays 0 and idx - 1 is out of range. Example: 599.58 stops at idx 5 (800), giving 0.94 +
	 * 0.01 / 400 × 199.58 ≈ 0.94499 from the K table.
	 */
	private static double interpolate(final double partition, final double []values)
	{
		int idx = 0;
		
		for(;; ++idx)
		{
			if(!(FREQ_TABLE[idx] <= partition))
				break;
			
			// At the last breakpoint the loop stops with idx 9, so a partition of exactly 1e6
			// yields the last table value.
			if(idx + 1 >= FREQ_TABLE.length)
			{
				break;
			}
		}
		
		double t1 = values[idx];
		double t0 = values[idx - 1];
		double v = (t1 - t0) / (FREQ_TABLE[idx] - FREQ_TABLE[idx - 1]) * (partition - FREQ_TABLE[idx - 1]) + t0;
		return v;
	}
	
	private static double lookupKFactor(final double partition)
	{
		// Outside the table range, fixed values just beyond the end entries are returned. This
		// also keeps interpolate within its bounds.
		if(partition < FREQ_TABLE[0])
			return 0.84;
		if(partition > FREQ_TABLE[FREQ_TABLE.length - 1])
			return 0.99;
		
		return interpolate(partition, K_FACTOR_TABLE);
	}
	
	/**
	 * Uses the same breakpoints as lookupKFactor. The default ratio of 599.58 gives 68 + 1 / 400 ×
	 * 199.58 ≈ 68.5.
	 */
	private static double lookupCurrent(final double partition)
	{
		if(partition < FREQ_TABLE[0])
			return 63.9;
		if(partition > FREQ_TABLE[FREQ_TABLE.length - 1])
			return 73.12;
		
		return interpolate(partition, CURRENT_TABLE);
	}
	
	private LengthUnit selectedTypeFromSpinner()
	{
		// The cast holds because the spinner's adapter was built from LengthUnit.values().
		return (LengthUnit)typeSpinner.getSelectedItem();
	}
}
