/*
 * Computes Yagi antenna dimensions from a frequency in MHz, a feed impedance and a gain in dBi,
 * and shows them as lettered values on a drawn schematic. onCreateView builds the input fields,
 * unit spinner, compute button and schematic shapes, then calls resetDefaults to fill in defaults
 * and run a first computation. computeFromInputs parses and range-checks the inputs,
 * computeDimensions stores every result in fields, and buildResultRows formats those fields in the
 * spinner's unit for the schematic. A unit change only reformats the stored results through
 * refreshSchematic, so the fields hold the last successful computation between calls.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import widgets.SchematicView;
import widgets.UiHelper;
import model.CalcException;
import model.Component;
import model.LengthUnit;
import model.UnitFormatter;
import drawing.Dimension;
import drawing.Ellipse;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.ArrayList;

public final class YagiCalculatorFragment extends BaseToolFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Lengths are in mm, except gammaTapA and gammaTapB (shown as degrees) and lowerFreq and
	 * upperFreq (hertz); computeDimensions writes them and buildResultRows reads them.
	 */
	private double wavelength, waveLengthRef, dipoleLen, lowerFreq, upperFreq;
	private double reflectorLen, directorLen, connLen, directorSpace, elementSpacing;
	private double feedLen, gammaTapA, gammaTapB, feedSpace;
	private AutoCompleteTextView frequencyField = null;
	private EditText impedanceField = null, dbiField = null;
	private Spinner lengthUnitSpinner = null;
	private SchematicView schema = null;

	/**
	 * Rejects a gain outside 12 to 48 dBi inclusive before anything is written. Parse errors
	 * arrive as NumberFormatException and range errors as CalcException; both show a message and
	 * leave the stored results and the schematic as they were.
	 */
	private void computeFromInputs() {
		try {
			double freqMHz = UnitFormatter.parseValue(frequencyField.getText().toString());
			double impedance = UnitFormatter.parseValue(impedanceField.getText().toString());
			double dbi = UnitFormatter.parseValue(dbiField.getText().toString());

			if (dbi < 12) {
				String message = TheApp.formatString(R.string.AntExGainMustNotLess1, UnitFormatter.formatDbi(12)); 
				throw new CalcException(message);
			}
			
			if (dbi > 48) {
				String message = TheApp.formatString(R.string.AntExGainMustNotGreater1, UnitFormatter.formatDbi(48));
				throw new CalcException(message);
			}

			computeDimensions(freqMHz, impedance, dbi);
			
			schema.appendToLayer(buildResultRows(), 0);
			schema.invalidate();
			
		} catch (CalcException | NumberFormatException e) {
			UiHelper.showErrorMessage(getActivity(), e.getMessage());
		}
	}
	
	/**
	 * Reformats the stored results without reparsing the inputs, so a unit change shows the last
	 * computed dimensions even if the text fields were edited since.
	 */
	private void refreshSchematic() {
		schema.appendToLayer(buildResultRows(), 0);
		schema.invalidate();
	}
	
	// Derives the antenna dimensions (in mm) from the frequency in MHz, the feed impedance and the gain in dBi
	private void computeDimensions(double freqMhz, double is50ohm, double dbi) {
		final double c = 299792458; // speed of light in meters per second
		// With c in m/s and the frequency in MHz, this yields millimetres: 2445 MHz gives about
		// 122.6 mm.
		double lambda = c / (1000 * freqMhz);
		// These simplify to 1000 * c / (1.2 * lambda) and 1000 * c / (0.8 * lambda), so the band
		// always spans a 1.5 ratio. The "F" row shows them through formatHertz.
		lowerFreq  = 1000 * c / (0.9 * lambda / 0.75);
		// For 2445 MHz the band runs from about 2.04 GHz to 3.06 GHz.
		upperFreq = 1000 * c / (0.6 * lambda / 0.75);
		
		double lamdaReflector = 0.75 * lambda;
		double reflectorLen = lamdaReflector / 2;
		// Scales λ²/(2π) by 10^((dbi-2)/9.5), divides by 1.5 and takes the root; at 12 dBi and
		// 122.6 mm this is about 134 mm, so directorLen below is about 201 mm.
		double waveLengthRef = Math.pow(10, (dbi - 2.0) / 9.5) * lambda * lambda / (2 * Math.PI);
		waveLengthRef /= 1.5;
		waveLengthRef = Math.sqrt(waveLengthRef);
		
		double directorLen = 1.5 * waveLengthRef;
		// Takes the larger of two spacing estimates; at the defaults they are about 48 mm and 60
		// mm, so the director-based one wins.
		double elementSpacing = Math.max((waveLengthRef - reflectorLen) * waveLengthRef / (2 * lambda), 
									(directorLen - lamdaReflector) * directorLen / (3 * lambda));
		double directorLen2 = 4 * (lamdaReflector * lamdaReflector);
		// Because directorLen2 is 4·(0.75λ)², λ²/directorLen2 is always 4/9. So beta is √(5/9) ≈
		// 0.745 for any frequency, and wlcg is about 1.342λ (about 164.5 mm at the defaults).
		double beta = Math.sqrt(1 - (lambda * lambda) / directorLen2);
		double wlcg = lambda / beta;
		double beta_reflector = (2 * Math.PI) / lambda;
	
		// Both taps divide 67λ and 56λ by lengths that grow with gain; at the defaults they come
		// to about 40.8 and 51.2, which buildResultRows shows as degrees.
		double gammaTapB = (67 * lambda) / directorLen;
		double gammaTapA = (56 * lambda) / waveLengthRef;

		// Several locals shadow fields with other meanings: field reflectorLen gets 0.75λ while
		// the local half of it goes to connLen, field waveLengthRef gets wlcg, and the local
		// waveLengthRef goes to feedLen.
		this.wavelength = lambda;
		this.waveLengthRef = wlcg;
		this.gammaTapB = gammaTapB;
		this.gammaTapA = gammaTapA;
		this.reflectorLen = lamdaReflector;
		this.connLen = reflectorLen;
		this.directorLen = directorLen;
		this.elementSpacing = elementSpacing;
		this.feedLen = waveLengthRef;
		
		double directorSpace = 0.15 * wlcg;
		// Like beta, this ratio is fixed at 16/9, so directorLen3 is about 0.646λ and dipoleLen
		// about 0.847λ, roughly 104 mm at 2445 MHz.
		double squreOfSlope = (lambda * lambda) / (lamdaReflector * lamdaReflector);
		double directorLen3 = 4.6 * Math.sqrt(squreOfSlope - 1) / beta_reflector;
		double dipoleLength = directorSpace + directorLen3;
		this.directorSpace = directorSpace;
		
		// The root's argument is about 0.011 times the impedance, whatever the frequency. 50 Ω
		// gives acos(0.259) ≈ 1.31 rad and feedSpace ≈ 0.219λ, about 26.8 mm. Above roughly 365 Ω
		// the acos argument falls below -1 and feedSpace becomes NaN, with no exception.
		double feedspacing = Math.acos(1 -  Math.sqrt(is50ohm * lamdaReflector * reflectorLen * beta_reflector /
															(wlcg * 120)));
		double feedSpace = 1.05 * feedspacing / beta_reflector;
		
		this.dipoleLen = dipoleLength;
		this.feedSpace = feedSpace;
	}
	
	/**
	 * Builds one row per result, each tagged with a letter that also labels a shape drawn in
	 * onCreateView. Lengths and wavelengths are converted from mm to the selected unit, while the
	 * gamma taps are shown in degrees and the band row in hertz.
	 */
	private ArrayList buildResultRows() {
		ArrayList rows = new ArrayList();
		// length unit of the computation
		LengthUnit initialUnit = LengthUnit.mm;
		LengthUnit selectedUnit = getSelectedLengthUnit();
		
		rows.add(new Component(null, "L", -49, UnitFormatter.formatConverted(dipoleLen, initialUnit, selectedUnit)));
		rows.add(new Component(null, "C", -49, UnitFormatter.formatConverted(reflectorLen, initialUnit, selectedUnit)));
		rows.add(new Component(null, "H", -49, UnitFormatter.formatConverted(connLen, initialUnit, selectedUnit)));
		rows.add(new Component(null, "M", -49, UnitFormatter.formatConverted(elementSpacing, initialUnit, selectedUnit)));
		rows.add(new Component(null, "D", -49, UnitFormatter.formatConverted(directorLen, initialUnit, selectedUnit)));
		rows.add(new Component(null, "N", -49, UnitFormatter.formatConverted(feedLen, initialUnit, selectedUnit)));
		rows.add(new Component(null, "A", -49, UnitFormatter.formatDegrees(gammaTapA)));
		rows.add(new Component(null, "B", -49, UnitFormatter.formatDegrees(gammaTapB)));
		rows.add(new Component(null, "P", -49, UnitFormatter.formatConverted(feedSpace, initialUnit, selectedUnit)));
		rows.add(new Component(null, "S", -49, UnitFormatter.formatConverted(directorSpace, initialUnit, selectedUnit)));
		
		// The band limits are in hertz, since the mm wavelength is scaled back to m, so they are
		// shown exactly as formatHertz renders those numbers.
		rows.add(new Component(null, "F", -49, String.format("%1$s … %2$s", UnitFormatter.formatHertz(lowerFreq), UnitFormatter.formatHertz(upperFreq))));
		rows.add(new Component(null, "W", -49, TheApp.formatString(R.string.AntWavelength1, UnitFormatter.formatConverted(wavelength, initialUnit, selectedUnit))));
		rows.add(new Component(null, "V", -49, TheApp.formatString(R.string.AntWavelengthWaveguide1, UnitFormatter.formatConverted(waveLengthRef, initialUnit, selectedUnit))));

		return rows;
	}

	private LengthUnit getSelectedLengthUnit() {
		// The adapter is filled from LengthUnit.values(), so the cast holds; the spinner must
		// already exist when this runs.
		LengthUnit selectedUnit = (LengthUnit)lengthUnitSpinner.getSelectedItem();
		return selectedUnit;
	}
	
	/**
	 * Sets the inputs and computes at once, so the fields, spinner and schema must already be
	 * created.
	 */
	@Override
	final void resetDefaults() {
		frequencyField.setText("2445"); // in MHz
		impedanceField.setText("50");
		dbiField.setText("12");
		computeFromInputs();
	}
	
	/**
	 * Registered only on the compute button; the keyboard is hidden after computing whether or not
	 * an error message was shown.
	 */
	@Override
    public void onClick(View v) {
		computeFromInputs();
		UiHelper.hideKeyboard(getActivity());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every view is built before resetDefaults runs, since that call reaches all inputs, the
		// spinner and the schema.
		Activity activity = getActivity();

		frequencyField = new AutoCompleteTextView(activity);
		frequencyField.setRawInputType(Configuration.KEYBOARD_12KEY);
		frequencyField.setSingleLine(true);
		frequencyField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		frequencyField.setSelectAllOnFocus(true);
		frequencyField.setAdapter(UiHelper.createArrayAdapter(activity, 
				new String[] {"1795", "1920", "1932.5", "2045", "2350", "2445", "2593", "2600", "5530"}));
		// Suggestions appear after one typed character.
		frequencyField.setThreshold(1);
		frequencyField.setId(1);

		impedanceField = UiHelper.createInputField(activity, 2);
		dbiField = UiHelper.createInputField(activity, 3);

		lengthUnitSpinner = new Spinner(activity);
		lengthUnitSpinner.setAdapter(UiHelper.createArrayAdapter(activity,  LengthUnit.values()));
		lengthUnitSpinner.setSelected(false);
		// Starts on mm, the unit computeDimensions works in; no selection listener is attached
		// yet.
		lengthUnitSpinner.setSelection(LengthUnit.mm.ordinal(), false);
		
		// Letters on the Dimension and TextLabel shapes match the row letters produced by
		// buildResultRows.
		ArrayList<Shape> schemaLines = new ArrayList<>();
		schemaLines.add(new Line(new float[] {50, 50, 200 + 175, 200 + 175, 50}, new float[] {250, 400 + 50, 400 + 50, 250, 250}));
		schemaLines.add(new Line(new float[] {200 + 175, 500, 500, 200 + 175}, new float[] {400 + 50, 475, 200 + 25, 200 + 50}));
		schemaLines.add(new Ellipse(200 - 25, 400 - 50, 3.5f, Shape.colorGuide));
		
		schemaLines.add(new Ellipse(200 - 25, 400 - 50, 10, 0, 360, Shape.colorGuide));
		schemaLines.add(new Dimension("C", 3, 250, 450, 50, 75, -30));
		schemaLines.add(new Dimension("M", 1, 200 + 175, 400 + 100, 400 - 50, 400));
		schemaLines.add(new Dimension("D", 5, 200 + 25, 400 + 75, 400 + 100, 400 + 125));

		schemaLines.add(new TextLabel("A", 385, 400 - 50, 8));
		schemaLines.add(new TextLabel("W", 50, 180 + 45));
		schemaLines.add(new TextLabel("V", 50, 200));
		
		schemaLines.add(new Line(new float[] {200 - 35, 50, 50, 200 + 175, 200 + 175, 400 - 215}, new float[] {50, 50, 150, 150, 50, 50}));
		schemaLines.add(new Line(new float[] {200 + 175, 500, 500, 200 + 175}, new float[] {150, 175, 25, 50}));
		schemaLines.add(new Line(Shape.colorGuide, 7, new float[] {175, 175}, new float[] {50, 100}));
		schemaLines.add(new Line(Shape.colorGuide, 3, new float[] {175, 175}, new float[] {0, 50}));

		schemaLines.add(new Ellipse(200 - 50, 0, 25, 0, 90, Shape.colorGuide));
		schemaLines.add(new Line(Shape.colorGuide, 3, new float[] {75, 150}, new float[] {-25, -25}));
		schemaLines.add(new Line(Shape.colorGuide, 3, new float[] {165, 165}, new float[] {0, 50}));
		schemaLines.add(new Ellipse(200 - 50, 0, 15, 0, 90, Shape.colorGuide));
		schemaLines.add(new Line(Shape.colorGuide, 3, new float[] {75, 150}, new float[] {-15, -15}));
		schemaLines.add(new Line(Shape.colorGuide, 3, new float[] {185, 185}, new float[] {0, 50}));
		schemaLines.add(new Ellipse(200 - 50, 0, 35, 0, 90, Shape.colorGuide));
		schemaLines.add(new Line(Shape.colorGuide, 3, new float[] {75, 150}, new float[] {-35, -35}));

		schemaLines.add(new TextLabel("F", 325, 0, 2));
		
		schemaLines.add(new Dimension("H", 3, 50, 150, 50, 75, 15));
		schemaLines.add(new Dimension("N", 5, 25, 175, 400 + 100, 400 + 125));

		schemaLines.add(new Dimension("L", 1, 50, 175 + 200, 200 - 50, 200 - 25));
		schemaLines.add(new Dimension("P", 3, 50, 85 + 15, 200 - 15, 200 - 15 + 40));
		schemaLines.add(new Dimension("S", 1, 50, 100 + 75, 50, 0));

		schemaLines.add(new TextLabel("B", 385, 100, 8));
		
		schema = new SchematicView(activity, null, true);
		schema.setSchematic(schemaLines);

		// Runs after the schematic is set and before the layout is built, so the first rows are in
		// place when the view appears.
		resetDefaults();
		
		LinearLayout all = new LinearLayout(activity);
		all.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams lp1, lpFillWrap;
		lpFillWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
		// Zero width with weight 1 lets the two input fields in a row share the leftover width
		// equally.
		lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		LinearLayout lay = new LinearLayout(activity);
		lay.setGravity(Gravity.CENTER_VERTICAL);
		lay.addView(UiHelper.createRightAlignedText(activity, R.string.CalcLblFreqM));
		lay.addView(frequencyField, lp1);
		lay.addView(UiHelper.createRightAlignedText(activity, R.string.CalcLblGainDBI));
		lay.addView(dbiField, lp1);
		all.addView(lay, lpFillWrap);

		lay = new LinearLayout(activity);
		lay.setGravity(Gravity.CENTER_VERTICAL);

		lay.addView(UiHelper.createRightAlignedText(activity, R.string.CalcLblImp));
		lay.addView(impedanceField, lp1);
		
		lay.addView(UiHelper.createRightAlignedText(activity, R.string.CalcLblUnit));
		lay.addView(lengthUnitSpinner);
		all.addView(lay, lpFillWrap);
		
		Button doit = new Button(activity);
		doit.setText(R.string.CalcBtnCompute);
		all.addView(doit, lpFillWrap);

		// Zero height with weight 1 gives the schematic all the vertical space left below the
		// inputs and button.
		all.addView(schema, new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT,
		        0,
		        1.0f));
		// Listeners are attached after resetDefaults, so the defaults are computed once, through
		// that call.
		doit.setOnClickListener(this);
		lengthUnitSpinner.setOnItemSelectedListener(this);

		// The window neither resizes nor pans for the soft keyboard, so the schematic keeps its
		// size while typing.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return all;
	}

	/**
	 * Any unit choice reformats the last results; it does not reparse the inputs.
	 */
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		refreshSchematic();
	}

	/**
	 * Nothing to update: the previous unit and results stay shown.
	 */
	@Override
	public void onNothingSelected(AdapterView parent) {
		
	}

}
