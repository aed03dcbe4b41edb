/*
 * Computes antenna element lengths from an entered frequency and shows them as labelled values on
 * a fixed schematic drawing. The frequency is treated as megahertz, since band results are
 * multiplied by 1e6 to get hertz. onCreateView builds the form, spinner and drawing, then
 * resetDefaults enters 100 and runs calculate. calculate parses and checks the input, stores every
 * length in millimeters through computeDimensions, and sends formatted rows to the schematic.
 * Changing the unit only reformats the stored millimeter values through refresh, so the screen
 * always reflects the last successful calculation.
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.Dimension;
import drawing.Ellipse;
import drawing.Junction;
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

public final class AntennaDesigner extends BaseToolFragment implements View.OnClickListener, OnItemSelectedListener
{
	private EditText frequencyField = null;

	private Spinner unitSpinner;

	private SchematicView schematicView = null;



	// The selected unit of measurement
	private LengthUnit unit;

	// Antenna dimensions, in mm
	private double dipoleLength; // D
	private double reflectorLength; // O
	private double collinearLength; // C
	private double lambdaHalfLength; // L
	private double stubLength; // S

	// Wavelength, in mm
	private double wavelength; // W

	// Frequency band, in Hz
	private double minFrequency; // K
	/**
	 * Band edges are whole megahertz expressed in hertz.
	 */
	private double maxFrequency;
	/**
	 * Also in hertz: 4.25 MHz of bandwidth per input megahertz.
	 */
	private double bandwidth;




	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		Activity ctx = getActivity();

		frequencyField = UiHelper.createInputField(ctx, 1);

		unitSpinner = new Spinner(ctx);
		unitSpinner.setAdapter(UiHelper.createArrayAdapter(ctx, LengthUnit.values()));

		unitSpinner.setSelected(false);
		// Millimeters are selected first because dimensions are stored in millimeters, so the
		// first results need no conversion.
		unitSpinner.setSelection(LengthUnit.mm.ordinal(), false);


		// The drawing uses fixed coordinates. The letters on its Dimension and TextLabel shapes
		// are the same letters that buildResultRows uses for the value rows.
		ArrayList<Shape> objects = new ArrayList<Shape>();

		objects.add(new Ellipse(200, 303.5f, 76.5f, 10, 0, 360, Shape.colorGuide, 7));
		objects.add(new Ellipse(200, 270, 10, 4, 0, 360, Shape.colorGuide, 3));
		objects.add(new Ellipse(200, 100, 100, 12, 0, 360, Shape.colorGuide, 3));

		objects.add(new Line(Shape.colorGuide, 7, new float[] { 102, 190 }, new float[] { 100, 270 }));
		objects.add(new Line(Shape.colorGuide, 7, new float[] { 210, 298 }, new float[] { 270, 100 }));

		objects.add(new Line(Shape.colorGuide, 3, new float[] { 200, 200 }, new float[] { 175, 303.5f }));
		objects.add(new Ellipse(200, 250, 10, 4, 0, 360, Shape.colorGuide));
		objects.add(new Line(Shape.colorGuide, 3, new float[] { 190, 190 }, new float[] { 175, 275 }));
		objects.add(new Line(Shape.colorGuide, 3, new float[] { 210, 210 }, new float[] { 175, 250 }));

		objects.add(new Junction(190, 270));
		objects.add(new Junction(200, 303.5f));

		objects.add(new TextLabel(200, 150, UnitFormatter.formatResistance(50), 2));
		objects.add(new TextLabel(200, 125, UnitFormatter.formatDegrees(60), 2));
		objects.add(new TextLabel("W", 210, 0, 2));
		objects.add(new TextLabel("K", 200, -25, 2));

		objects.add(new Dimension("D", 1, 120, 280, 300, 400));
		objects.add(new Dimension("O", 1, 190, 210, 270, 350));
		objects.add(new Dimension("C", 2, 100, 300, 100, 50));
		objects.add(new Dimension("L", 4, 100, 270, 210, 340));
		objects.add(new Dimension("S", 4, 270, 296.5f, 180, 80));

		// The view must exist before resetDefaults runs, because calculate writes its results into
		// it.
		schematicView = new SchematicView(ctx, null, true);
		schematicView.setSchematic(objects);

		resetDefaults();


		LinearLayout mainPanel = new LinearLayout(ctx);
		mainPanel.setOrientation(LinearLayout.VERTICAL);

		// Make input field fill the free space
		LayoutParams formFieldParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);

		LinearLayout formPanel;

		// Input Form

		formPanel = new LinearLayout(ctx);
		formPanel.setGravity(Gravity.CENTER_VERTICAL);
		formPanel.addView(UiHelper.createRightAlignedText(ctx, R.string.CalcLblFreqMinM));
		formPanel.addView(frequencyField, formFieldParams);
		formPanel.addView(UiHelper.createRightAlignedText(ctx, R.string.CalcLblUnit));
		formPanel.addView(unitSpinner);

		mainPanel.addView(formPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Compute Button

		Button button = new Button(ctx);
		button.setText(R.string.CalcBtnCompute);
		mainPanel.addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Schematic Diagram

		mainPanel.addView(schematicView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));


		// Listeners are attached only after the defaults and the initial spinner selection are
		// set.
		button.setOnClickListener(this);
		unitSpinner.setOnItemSelectedListener(this);

		// Stops the window from resizing when the keyboard opens, so the schematic keeps its
		// height.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		return mainPanel;
	}


	@Override
	final void resetDefaults()
	{
		frequencyField.setText("100");

		calculate();
	}


	@Override
	public final void onClick(View v)
	{
		calculate();

		// The keyboard is hidden even when calculate has shown an error.
		UiHelper.hideKeyboard(getActivity());
	}


	@Override
	public final void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
	{
		refresh();
	}


	@Override
	public final void onNothingSelected(AdapterView<?> adapter)
	{
	}


	private void calculate()
	{
		try
		{
			/******************************************************************************
			 *	Get Input Values
			 *****************************************************************************/

			double freq = UnitFormatter.parseValue(frequencyField.getText().toString());
			// The unit is read only after parsing succeeds, so bad input leaves both the unit and
			// the dimensions at their previous values.
			unit = getSelectedUnit();


			/******************************************************************************
			 *	Validate Input Values
			 *****************************************************************************/

			if (freq <= 0) throw new CalcException(TheApp.formatString(R.string.AntExFreqMustGreater1, UnitFormatter.formatHertz(0)));

			/******************************************************************************
			 *	Calculate
			 *****************************************************************************/

			computeDimensions(freq);


			/******************************************************************************
			 *	Show Results
			 *****************************************************************************/

			schematicView.appendToLayer(buildResultRows(), 0);
			// Forces a redraw so the new rows appear.
			schematicView.invalidate();
		}
		catch (CalcException|NumberFormatException e)
		{
			// The stored dimensions still hold the last valid results, so a later unit change
			// shows those values.
			UiHelper.showErrorMessage(getActivity(), e.getMessage());
		}
	}


	private void refresh()
	{
		// Nothing is recomputed here. The last stored results are only reformatted in the newly
		// chosen unit.
		unit = getSelectedUnit();

		schematicView.appendToLayer(buildResultRows(), 0);
		schematicView.invalidate();
	}


	private void computeDimensions(double frequency)
	{
		// At the default of 100 the wavelength is about 2997.92 mm, the dipole about 599.58 mm,
		// and the half-wave length starts at 720 mm.
		wavelength = 299792.458 / frequency;

		// Lengths of passive elements (in mm)
		dipoleLength = wavelength / 5;
		lambdaHalfLength = 72000 / frequency;
		// At 100 this gives 720 / cos 30° / 25, about 33.26 mm, and the collinear length is about
		// 856.55 mm.
		reflectorLength = lambdaHalfLength / Math.cos(Math.PI / 6) / 25;
		collinearLength = dipoleLength / 0.7;

		stubLength = 0.3 * reflectorLength;
		// The reflector is computed from the half-wave length before the stub is subtracted.
		// Reversing these steps would change the reflector. At 100 the stub is about 9.98 mm,
		// leaving about 710.02 mm.
		lambdaHalfLength -= stubLength;

		// Usable frequency band
		bandwidth = 4.25e6 * frequency;
		// Math.round keeps the band edges on whole megahertz before scaling to hertz. At 100 the
		// bandwidth is 425e6 Hz.
		minFrequency = Math.round(1.175 * frequency) * 1e6;
		maxFrequency = Math.round(2.925 * frequency) * 1e6;
	}


	private ArrayList buildResultRows()
	{
		// Each row carries the same letter as its shape in the drawing.
		ArrayList list = new ArrayList();

		// Dimensions are computed in millimeters and converted to the selected unit
		LengthUnit u = LengthUnit.mm;

		list.add(new Component(null, "D", -49, UnitFormatter.formatConverted(dipoleLength, u, unit)));
		list.add(new Component(null, "O", -49, UnitFormatter.formatConverted(reflectorLength, u, unit)));
		list.add(new Component(null, "C", -49, UnitFormatter.formatConverted(collinearLength, u, unit)));
		list.add(new Component(null, "L", -49, UnitFormatter.formatConverted(lambdaHalfLength, u, unit)));
		list.add(new Component(null, "S", -49, UnitFormatter.formatConverted(stubLength, u, unit)));
		// The wavelength and band rows wrap their values in format strings. The band row passes
		// the minimum, maximum and bandwidth in that order.
		list.add(new Component(null, "W", -49, TheApp.formatString(R.string.AntWavelength1, UnitFormatter.formatConverted(wavelength, u, unit))));
		list.add(new Component(null, "K", -49, TheApp.formatString(R.string.AntFreq3, UnitFormatter.formatHertz(minFrequency), UnitFormatter.formatHertz(maxFrequency), UnitFormatter.formatHertz(bandwidth))));

		return list;
	}


	/**
	 * Gets the unit of length selected by the user from the spinner.
	 */
	private LengthUnit getSelectedUnit()
	{
		// The cast holds because the adapter was built from LengthUnit.values().
		return (LengthUnit) unitSpinner.getSelectedItem();
	}
}
