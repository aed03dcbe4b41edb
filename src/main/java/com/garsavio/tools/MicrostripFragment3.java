/*
 * Computes the impedance of a trace pair on a dielectric from width, clearance, dielectric height,
 * dielectric constant, copper thickness and a solder-mask flag, or solves the clearance back from
 * a target impedance. User edits reach afterTextChanged, which stores the parsed value in a field
 * and calls recalculate. recalculate writes the result into the field whose toggle is checked. The
 * toggle listener makes that field read-only and the others editable. The unit radio group
 * rewrites the length fields in the other unit, and the updating flag plus focus checks keep these
 * programmatic setText calls from starting further calculations.
 */
package com.garsavio.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garsavio.circuitcalculator.R;

import drawing.Dimension;
import drawing.RoundRect;
import drawing.Shape;
import drawing.TextLabel;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;

import java.util.ArrayList;

public final class MicrostripFragment3 extends BaseToolFragment
		implements TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * True while the LblUm button is selected; it chooses the default set in resetDefaults and is
	 * passed to copperOunces.
	 */
	private boolean metric=true;

	/**
	 * Captured from impedanceField in onCreateView and restored on any field that becomes editable
	 * again after its key listener was removed.
	 */
	private int inputType;
	private ToggleButton clearanceToggle;
	private ToggleButton impedanceToggle;
	private ToggleButton widthToggle;

	private EditText impedanceField;
	private EditText widthField;
	private EditText clearanceField;
	private EditText thicknessField;
	private EditText constantField;
	private EditText traceThicknessField;
	private CheckBox solderMaskBox;

	/**
	 * Raised during unit conversion so the setText calls in readMetric/readImperial are ignored by
	 * afterTextChanged.
	 */
	private boolean updating=false;

	private double impedance=100;
	private double width=250;
	private double clearance=111.06;
	private double dielectricThickness=1600;
	private double dielectricConstant=4.3;
	/**
	 * Holds the copperOunces result, not the typed number; this default makes traceCorrection
	 * about -0.025.
	 */
	private double traceThickness=1.0060362173038229;


	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		//do nothing
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		//do nothing
	}

	public void afterTextChanged(Editable s)
	{
		if (updating) return;
		try
		{
			double val;
			// An edit counts only when s belongs to the focused field, so setText on unfocused
			// fields inside recalculate does not trigger another calculation.
			if (s==impedanceField.getEditableText() && impedanceField.isFocused())
			{
				val=UnitFormatter.parseValue(s.toString());
				// Zero or negative input leaves the stored value as it was and skips
				// recalculation.
				if (val>0)
				{
					impedance=val;
					recalculate();
				}
			}
			else if (s==widthField.getEditableText() && widthField.isFocused())
			{
				val=UnitFormatter.parseValue(s.toString());
				if (val>0)
				{
					width=val;
					recalculate();
				}
			}
			else if (s==clearanceField.getEditableText() && clearanceField.isFocused())
			{
				val=UnitFormatter.parseValue(s.toString());
				if (val>0)
				{
					clearance=val;
					recalculate();
				}
			}
			else if (s==thicknessField.getEditableText() && thicknessField.isFocused())
			{
				val=UnitFormatter.parseValue(s.toString());
				if (val>0)
				{
					dielectricThickness=val;
					recalculate();
				}
			}
			else if (s==constantField.getEditableText() && constantField.isFocused())
			{
				val=UnitFormatter.parseValue(s.toString());
				if (val>0)
				{
					dielectricConstant=val;
					recalculate();
				}
			}
			else if (s==traceThicknessField.getEditableText() && traceThicknessField.isFocused())
			{
				val=UnitFormatter.parseValue(s.toString());
				if (val>0)
				{
					// The typed thickness is converted with the current unit flag before storing,
					// the same way onCheckedChanged does it after a unit switch.
					traceThickness=UnitFormatter.copperOunces(val, metric);
					recalculate();
				}
			}
		}
		catch (NumberFormatException ignored) { }
	}



	/**
	 * Solves only for the quantity whose toggle is checked; any non-positive input clears the
	 * output field rather than showing a stale number.
	 */
	private void recalculate()
	{
		double val;
		if (impedanceToggle.isChecked())
		{
			if (clearance>0 && width>0 && dielectricThickness>0 && dielectricConstant>0 && traceThickness>0)
			{
				// f = 1 + (er−1)·atan(2h/w)/π lies between 1 and (er+1)/2 because atan stays below
				// π/2; with defaults h=1600, w=250, er=4.3, atan(12.8)≈1.4928 gives f≈2.568.
				double f=(Math.atan(dielectricThickness*2/width)*(dielectricConstant-1)/Math.PI)+1;
				// Default trace: 160·ln(2·361.1/250)=160·1.0609≈169.7, divided by √2.568≈1.603
				// gives 105.92, plus traceCorrection −0.025 gives 105.89, and the solder-mask step
				// then brings it to about 100.0, matching the default impedance.
				val=160*Math.log(2*(width+clearance)/width)/Math.sqrt(f)+traceCorrection(traceThickness);
				if (solderMaskBox.isChecked())
				{
					val-=5.88;
				}
				// A non-positive result clears the field but keeps the previous stored impedance.
				if (val>0)
				{
					impedance=val;
					impedanceField.setText(UnitFormatter.formatScientific(val));
				}
				else
				{
					impedanceField.setText("");
				}
			}
			else
			{
				impedanceField.setText("");
			}
		}
		else if (widthToggle.isChecked())
		{
			// width is not solved for
		}
		else if (clearanceToggle.isChecked())
		{
			if (impedance>0 && width>0 && dielectricThickness>0 && dielectricConstant>0 && traceThickness>0)
			{
				double f=(Math.atan(dielectricThickness*2/width)*(dielectricConstant-1)/Math.PI)+1;
				// Inverts the impedance formula: the solder-mask 5.88 is added back, the trace
				// correction removed, and the rest scaled by √f/160 and exponentiated to give
				// 2(w+s)/w, so s = e^x·w/2 − w; a 100 target with the default geometry returns
				// s≈111.
				val=Math.exp(((solderMaskBox.isChecked()?impedance+5.88:impedance)-traceCorrection(traceThickness))*Math.sqrt(f)/160)*width/2-width;
				// s is non-positive when e^x ≤ 2, that is, when the target is at or below the
				// impedance this width gives at zero clearance.
				if (val>0)
				{
					clearance=val;
					clearanceField.setText(UnitFormatter.formatScientific(val));
				}
				else
				{
					clearanceField.setText("");
				}
			}
			else
			{
				clearanceField.setText("");
			}
		}
	}

	/**
	 * Linear correction that is zero at t=1, positive below it and negative above; t=1.006 gives
	 * about −0.025.
	 */
	private static double traceCorrection(double t)
	{
		return 4.2*(1-t);
	}

	/**
	 * Rewrites the field with its value passed through inchesToMm and keeps the selection if the
	 * user is in it; any failure yields 0, which recalculate treats as missing input.
	 */
	private static double readMetric(EditText e)
	{
		try
		{
			double d=UnitFormatter.inchesToMm(UnitFormatter.parseValue(e.getText().toString()));
			e.setText(UnitFormatter.formatScientific(d));
			if (e.isFocused()) e.selectAll();
			return d;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	/**
	 * Mirror of readMetric using mmToInches.
	 */
	private static double readImperial(EditText e)
	{
		try
		{
			double d=UnitFormatter.mmToInches(UnitFormatter.parseValue(e.getText().toString()));
			e.setText(UnitFormatter.formatScientific(d));
			if (e.isFocused()) e.selectAll();
			return d;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	/**
	 * Switches on view ids that onCreateView set equal to the string resource ids. Only the four
	 * length fields are converted, because impedance and dielectric constant carry no unit. No
	 * recalculation runs here.
	 */
	public void onCheckedChanged(RadioGroup group, int checked)
	{
		updating=true;
		switch (checked)
		{
		case R.string.LblUm:
			//convert to metric
			metric=true;
			clearance=readMetric(clearanceField);
			dielectricThickness=readMetric(thicknessField);
			// Thickness is recomputed from the converted field using the new metric flag set just
			// above.
			traceThickness=UnitFormatter.copperOunces(readMetric(traceThicknessField), metric);
			width=readMetric(widthField);
			break;
		case R.string.LblMil:
			//convert to imperial
			metric=false;
			clearance=readImperial(clearanceField);
			dielectricThickness=readImperial(thicknessField);
			traceThickness=UnitFormatter.copperOunces(readImperial(traceThicknessField), metric);
			width=readImperial(widthField);
			break;
		}
		updating=false;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean checked)
	{
		if (buttonView==solderMaskBox)
		{
			recalculate();
			return;
		}
		// Listeners are detached so the setChecked calls below do not re-enter this method.
		clearanceToggle.setOnCheckedChangeListener(null);
		impedanceToggle.setOnCheckedChangeListener(null);
		widthToggle.setOnCheckedChangeListener(null);
		// For each toggle, the pressed one becomes checked and unclickable and its field loses its
		// key listener so it only shows results; the others are unchecked, clickable and get their
		// input type back.
		boolean clickable=buttonView!=clearanceToggle;
		clearanceToggle.setChecked(!clickable);
		clearanceToggle.setClickable(clickable);
		if (clickable) clearanceField.setInputType(inputType);
		else clearanceField.setKeyListener(null);
		clickable=buttonView!=impedanceToggle;
		impedanceToggle.setChecked(!clickable);
		impedanceToggle.setClickable(clickable);
		if (clickable) impedanceField.setInputType(inputType);
		else impedanceField.setKeyListener(null);
		clickable=buttonView!=widthToggle;
		widthToggle.setChecked(!clickable);
		widthToggle.setClickable(clickable);
		if (clickable) widthField.setInputType(inputType);
		else widthField.setKeyListener(null);
		// widthToggle is left without a listener, as it has been since onCreateView.
		clearanceToggle.setOnCheckedChangeListener(this);
		impedanceToggle.setOnCheckedChangeListener(this);
	}

	@Override
	void resetDefaults()
	{
		impedance=100;
		dielectricConstant=4.3;
		traceThickness=1.0060362173038229;
		double mil;
		if (metric)
		{
			width=250;
			clearance=111.1;
			dielectricThickness=1600;
			// mil is only the displayed trace thickness; the stored traceThickness was set above
			// and is the same for both unit sets.
			mil=35;
		}
		else
		{
			width=9.843;
			clearance=4.374;
			dielectricThickness=62.99;
			mil=1.378;
		}
		thicknessField.setText(UnitFormatter.formatScientific(dielectricThickness));
		constantField.setText(UnitFormatter.formatScientific(dielectricConstant));
		traceThicknessField.setText(UnitFormatter.formatScientific(mil));
		impedanceField.setText(UnitFormatter.formatScientific(impedance));
		widthField.setText(UnitFormatter.formatScientific(width));
		clearanceField.setText(UnitFormatter.formatScientific(clearance));
		// Makes impedance the output; the toggle listeners are attached before the first call, so
		// this also makes impedanceField read-only, while an already checked toggle fires nothing.
		impedanceToggle.setChecked(true);
	}



	/**
	 * Builds the form and the schematic. The order matters: toggle listeners go on before
	 * resetDefaults so its impedanceToggle.setChecked sets up the field states, and text watchers
	 * come after it so filling in defaults does not trigger recalculation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
	{
		Context ctx=getActivity();


		RadioGroup radioGroup=new RadioGroup(ctx);
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);

		RadioButton um=new RadioButton(ctx);
		// The view id reuses the string resource id so the RadioGroup callback can switch on it.
		um.setText(R.string.LblUm); um.setChecked(true); um.setId(R.string.LblUm);
		radioGroup.addView(um);

		RadioButton mil=new RadioButton(ctx);
		mil.setText(R.string.LblMil); mil.setId(R.string.LblMil);
		radioGroup.addView(mil);

		thicknessField=UiHelper.createInputField(ctx, 1);
		constantField=UiHelper.createInputField(ctx, 2);

		solderMaskBox=new CheckBox(ctx);
		solderMaskBox.setText(R.string.CalcLblSolderMask);
		solderMaskBox.setChecked(true);

		traceThicknessField=UiHelper.createInputField(ctx, 3);
		impedanceField=UiHelper.createInputField(ctx, 4);
		clearanceField=UiHelper.createInputField(ctx, 5);
		widthField=UiHelper.createInputField(ctx, 6);

		// Read before any field loses its key listener, so it is the ordinary editable input type.
		inputType=impedanceField.getInputType();

		clearanceToggle=createArrowToggle(ctx);
		impedanceToggle=createArrowToggle(ctx);
		widthToggle=createArrowToggle(ctx);

		clearanceToggle.setOnCheckedChangeListener(this);
		impedanceToggle.setOnCheckedChangeListener(this);
		// widthToggle is disabled and never given a listener, so width can never be the output.
		widthToggle.setEnabled(false);

		resetDefaults();

		radioGroup.setOnCheckedChangeListener(this);

		thicknessField.addTextChangedListener(this);
		traceThicknessField.addTextChangedListener(this);
		constantField.addTextChangedListener(this);
		impedanceField.addTextChangedListener(this);
		clearanceField.addTextChangedListener(this);
		widthField.addTextChangedListener(this);

		solderMaskBox.setOnCheckedChangeListener(this);


		// Zero width with weight 1 gives the radio group the leftover space and the checkbox its
		// natural size.
		LinearLayout.LayoutParams units=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		LinearLayout l1=new LinearLayout(ctx);
		l1.addView(radioGroup, units);
		l1.addView(solderMaskBox);


		TableLayout t=new TableLayout(ctx);
		TableRow.LayoutParams fieldlp=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		fieldlp.setMargins(dpToPx(ctx, 2), 0, dpToPx(ctx, 2), 0);

		// Edit fields share each row's spare width equally through zero width and weight 1.
		TableRow.LayoutParams etlp=new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
		TableRow row=new TableRow(ctx);
		TextView tet=new TextView(ctx); tet.setText(R.string.CalcLblImp); tet.setGravity(Gravity.END);
		row.addView(tet);
		row.addView(impedanceToggle, fieldlp);
		row.addView(impedanceField, etlp);
		tet=new TextView(ctx); tet.setText(R.string.CalcLblDielectricThickness); tet.setGravity(Gravity.END);
		row.addView(tet);
		row.addView(thicknessField, etlp);
		t.addView(row);

		row=new TableRow(ctx);
		tet=new TextView(ctx); tet.setText(R.string.CalcLblWidthW); tet.setGravity(Gravity.END);
		row.addView(tet);
		row.addView(widthToggle, fieldlp);
		row.addView(widthField, etlp);
		tet=new TextView(ctx); tet.setText(R.string.CalcLblDielectricConst); tet.setGravity(Gravity.END);
		row.addView(tet);
		row.addView(constantField, etlp);
		t.addView(row);

		row=new TableRow(ctx);
		tet=new TextView(ctx); tet.setText(R.string.CalcLblClearanceS); tet.setGravity(Gravity.END);
		row.addView(tet);
		row.addView(clearanceToggle, fieldlp);
		row.addView(clearanceField, etlp);
		tet=new TextView(ctx); tet.setText(R.string.CalcLblTraceThickness); tet.setGravity(Gravity.END);
		row.addView(tet);
		row.addView(traceThicknessField, etlp);
		t.addView(row);

		LinearLayout layout=new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.addView(l1, lp);
		layout.addView(t, lp);

		// Schematic view
		SchematicView sv=new SchematicView(ctx, null, false);
		// Board with two traces, plus dimension marks S, W, t and h that match the input fields.
		ArrayList<Shape> shapes=new ArrayList<Shape>();

		// Board
		shapes.add(new RoundRect(0xff3f722e, 0xff785e00, 3f, 0f, 0f, 350f, 50f));
		// Traces
		shapes.add(new RoundRect(0xffc66b70, 0xff7e433f, 3f, 100f, 50f, 150f, 60f));
		shapes.add(new RoundRect(0xffc66b70, 0xff7e433f, 3f, 200f, 50f, 250f, 60f));
		// Dimensions
		shapes.add(new Dimension(null, 1, "S", 150f, 200f, 60f, 90f));
		shapes.add(new Dimension(null, 1, "W", 100f, 150f, 60f, 90f));
		shapes.add(new Dimension(null, 3, "t", 50f, 60f, 250f, 280f, 20f));
		shapes.add(new Dimension(null, 3, "h", 0f, 50f, 350f, 380f));
		// Dielectric constant
		shapes.add(new TextLabel(175f, 25f, "εr", 2));

		sv.setSchematic(shapes);

		// Fixes the schematic height at 100 dp converted to pixels.
		layout.addView(sv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, ctx.getResources().getDisplayMetrics())));


		// The container takes focus so no field is focused at start, and afterTextChanged ignores
		// text until the user focuses a field.
		layout.setFocusableInTouchMode(true);
		layout.requestFocus();

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return layout;
	}
}
