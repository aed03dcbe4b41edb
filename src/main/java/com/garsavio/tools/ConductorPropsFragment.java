/*
 * Shows an editable schematic whose labels D, L, S, E and F display values derived from three
 * stored numbers: decades, logSpan and scale. Tapping a label makes onEntry put the current value
 * in selected and open ValueEditDialog2. The OK click then hands that value to applyValue, which
 * updates the stored numbers, and buildElementList regenerates the text of every label. F is scale
 * × 10^(logSpan / decades) and E is always ten times S, so editing one label moves the others with
 * it.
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

import model.UnitFormatter;
import model.Component;
import model.CalcException;
import model.LengthUnit;
import app.util.Listener;
import drawing.ArrowedLine;
import drawing.Labeled;
import drawing.Shape;
import drawing.TextLabel;
import drawing.Dimension;
import widgets.ValueEditDialog2;
import widgets.UiHelper;
import widgets.SchematicView;

import java.util.ArrayList;

public final class ConductorPropsFragment extends BaseToolFragment
implements Listener, View.OnClickListener
{
	private SchematicView schematic = null;
	private Component selected = null;
	/**
	 * Start of the decade shown as S; E is derived from it as ten times this value.
	 */
	private double scale = 0;
	private LengthUnit unit = LengthUnit.mm;
	/**
	 * decades stays positive: resetDefaults sets 2, and every branch of applyValue that writes it
	 * stores a positive value, so the division in getScaledValue never sees zero.
	 */
	private double decades = 0.0, logSpan = 0.0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Activity act = getActivity();
		final ArrayList<Shape> shapes = new ArrayList<Shape>();
		
		shapes.add(new ArrowedLine(Shape.colorFrame, new float[] { 25, 25, 400 }, new float[] { 150, 50, 50 }).
				withArrows(2, 2));
		
		shapes.add(new Dimension("D", 1, 50, 300, 50, 125));
		shapes.add(new Dimension("L", 1, 50, 175, 50, 75));
		
		shapes.add(new TextLabel("S", 50, 25));
		shapes.add(new TextLabel("E", 300, 25));
		shapes.add(new TextLabel("F", 175, 25));
		
		schematic = new SchematicView(act, this, true);
		schematic.setSchematic(shapes);
		
		resetDefaults();
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return schematic;
	}
	
	@Override
	void resetDefaults()
	{
		// With these defaults F is 1000 × 10^(1 / 2), about 3162.
		decades = 2.0;
		logSpan = 1.0;
		scale = 1000.0;
		unit = LengthUnit.mm;
		
		schematic.appendToLayer(buildElementList(), 0);
		schematic.invalidate();
	}
	
	private double getScaledValue()
	{
		return scale * Math.pow(10.0, logSpan / decades);
	}
	
	private ArrayList<Component> buildElementList()
	{
		final ArrayList<Component> props = new ArrayList<Component>();
		
		props.add(new Component(null, "D", -49, UnitFormatter.formatScientific(decades)));
		props.add(new Component(null, "L", -49, UnitFormatter.formatScientific(logSpan)));
	
		props.add(new Component(null, "S", -49, UnitFormatter.formatHertz(scale)));
		props.add(new Component(null, "E", -49, UnitFormatter.formatHertz(scale * 10.0)));
		props.add(new Component(null, "F", -49, UnitFormatter.formatHertz(getScaledValue())));
		
		return props;
	}
	
	@Override
	public void onEntry(int layer, Shape elem)
	{
		if (!(elem instanceof Labeled)) return;
		
		switch (((Labeled)elem).getLabel())
		{
		case "D":
			selected = new Component(null, "D", "D", -36, decades, unit);
			break;
		case "L":
			selected = new Component(null, "L", "L", -36, logSpan, unit);
			break;
		case "S":
			selected = new Component(null, "S", TheApp.loadString(R.string.CalcLblMin),
				-18, scale, scale);
			break;
		case "E":
			selected = new Component(null, "E", TheApp.loadString(R.string.CalcLblMax),
				-18, scale * 10.0, scale * 10.0);
			break;
		case "F":
			selected = new Component(null, "F", -18, getScaledValue(), getScaledValue());
			break;
		}
		
		if (selected != null) ValueEditDialog2.showEditor(getActivity(), this, false, selected, null, null, null);
	}

	@Override
	public void onRemove(int layer) {}
	
	private void applyValue(String id, double baseValue, Object extraObj) throws CalcException
	{
		// Zero and negative input is rejected here before any field changes, so the state is
		// untouched when the error message is shown.
		if (baseValue <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
		
		switch (id)
		{
		case "D":
			// Shrinking D below L scales L by the same ratio, which keeps F: D going from 2 to 1
			// with L at 1 gives L 0.5. If the new D is at least L, L is kept and F moves.
			if (baseValue < logSpan) logSpan = logSpan / decades * baseValue;
			decades = baseValue;
			unit = (LengthUnit)selected.extra;
			break;
		case "L":
			// When L grows past D, D is scaled by the same ratio so that L / D, and with it F,
			// stays the same. If L was zero, D is set to the new L.
			if (baseValue > decades) decades = logSpan > 0.0 ? decades * baseValue / logSpan : baseValue;
			logSpan = baseValue;
			unit = (LengthUnit)selected.extra;
			break;
		case "S":
			scale = baseValue;
			break;
		case "F":
			// Split the value into the start of its decade and the position within it.
			scale = Math.pow(10.0, Math.floor(Math.log10(baseValue)));
			// For 5000 with decades 2, scale becomes 1000 and logSpan becomes log10(5) × 2 ≈
			// 1.398, so getScaledValue gives back 1000 × 10^0.699 ≈ 5000.
			logSpan = Math.log10(baseValue / scale) * decades;
			break;
		case "E":
			// E is shown as ten times S, so an entered 20000 stores S = 2000.
			baseValue /= 10.0;
			scale = baseValue;
			break;
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.string.BtnPropOkId:
			if (selected == null) break;
			try
			{
				applyValue(selected.name, selected.baseValue, selected.extra);
				// Reached only when applyValue did not throw; on error the labels keep their old
				// text.
				schematic.appendToLayer(buildElementList(), 0);
				schematic.invalidate();
			}
			catch (CalcException err)
			{
				UiHelper.showErrorMessage(getActivity(), err.getMessage());
			}
			break;
		case R.string.BtnPropCancelId:
			break;
		default:
			// Clicks from other views return here, so a pending selection survives them; OK and
			// Cancel both fall through to clear it.
			return;
		}
		selected = null;
	}
}
