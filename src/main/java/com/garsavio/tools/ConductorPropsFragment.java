package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import data.CircuitMath;
import data.ComponentProperty;
import data.InvalidValueException;
import data.LengthUnit;
import events.ComponentSelectListener;
import drawing.ArrowedLine;
import shapes.NamedPart;
import shapes.PartKind;
import shapes.TextLabel;
import shapes.ValueNode;
import views.EditDialog;
import views.MessageHelper;
import views.SchematicView;

import java.util.ArrayList;

public final class ConductorPropsFragment extends BaseToolFragment
implements ComponentSelectListener, View.OnClickListener
{
	private SchematicView schematic = null;
	private ComponentProperty selected = null;
	private double scale = 0;
	private LengthUnit unit = LengthUnit.mm;
	private double decades = 0.0, logSpan = 0.0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Activity act = getActivity();
		final ArrayList<PartKind> shapes = new ArrayList<PartKind>();
		
		shapes.add(new ArrowedLine(PartKind.colorFrame, new float[] { 25, 25, 400 }, new float[] { 150, 50, 50 }).
				withArrows(2, 2));
		
		shapes.add(new ValueNode("D", 1, 50, 300, 50, 125));
		shapes.add(new ValueNode("L", 1, 50, 175, 50, 75));
		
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
		decades = 2.0;
		logSpan = 1.0;
		scale = 1000.0;
		unit = LengthUnit.mm;
		
		schematic.appendToLayer(buildElementList(), 0);
		schematic.invalidate();
	}
	
	/**
	 * Computes F = S * 10^(L / D). The defaults S = 1000, L = 1 and D = 2 give about 3162.
	 */
	private double getScaledValue()
	{
		return scale * Math.pow(10.0, logSpan / decades);
	}
	
	private ArrayList<ComponentProperty> buildElementList()
	{
		final ArrayList<ComponentProperty> props = new ArrayList<ComponentProperty>();
		
		props.add(new ComponentProperty(null, "D", -49, CircuitMath.formatScientific(decades)));
		props.add(new ComponentProperty(null, "L", -49, CircuitMath.formatScientific(logSpan)));
	
		props.add(new ComponentProperty(null, "S", -49, CircuitMath.formatHertz(scale)));
		// E is always one decade above S.
		props.add(new ComponentProperty(null, "E", -49, CircuitMath.formatHertz(scale * 10.0)));
		props.add(new ComponentProperty(null, "F", -49, CircuitMath.formatHertz(getScaledValue())));
		
		return props;
	}
	
	@Override
	public void onItemSelected(int layer, PartKind elem)
	{
		if (!(elem instanceof NamedPart)) return;
		
		switch (((NamedPart)elem).getLabel())
		{
		case "D":
			// D and L carry the current unit as extra, and applyValue reads that unit back when
			// the edit is applied.
			selected = new ComponentProperty(null, "D", "D", -36, decades, unit);
			break;
		case "L":
			selected = new ComponentProperty(null, "L", "L", -36, logSpan, unit);
			break;
		case "S":
			selected = new ComponentProperty(null, "S", TheApp.loadString(R.string.CalcLblMin),
				-18, scale, scale);
			break;
		case "E":
			selected = new ComponentProperty(null, "E", TheApp.loadString(R.string.CalcLblMax),
				-18, scale * 10.0, scale * 10.0);
			break;
		case "F":
			selected = new ComponentProperty(null, "F", -18, getScaledValue(), getScaledValue());
			break;
		}
		
		if (selected != null) EditDialog.showEditor(getActivity(), this, false, selected, null, null, null);
	}

	@Override
	public void onSelectionCleared(int layer) {}
	
	private void applyValue(String id, double baseValue, Object extraObj) throws InvalidValueException
	{
		// Every value here must be strictly positive. This check also rules out log10 of 0 for F
		// and a zero divisor for D.
		if (baseValue <= 0.0) throw new InvalidValueException(TheApp.formatString(R.string.SchExInvalidVal1, id));
		
		switch (id)
		{
		case "D":
			// When D shrinks below L, L is scaled by the same ratio so that L / D, and with it F,
			// stays the same.
			if (baseValue < logSpan) logSpan = logSpan / decades * baseValue;
			decades = baseValue;
			// This takes the unit from the edited property, not from extraObj, so selected must
			// still be set at this point.
			unit = (LengthUnit)selected.extra;
			break;
		case "L":
			// When L grows past D, D is scaled by the same ratio so that L / D, and with it F,
			// stays the same.
			if (baseValue > decades) decades = decades * baseValue / logSpan;
			logSpan = baseValue;
			unit = (LengthUnit)selected.extra;
			break;
		case "S":
			scale = baseValue;
			break;
		case "F":
			// Split the value into the start of its decade and the position within it.
			scale = Math.pow(10.0, Math.floor(Math.log10(baseValue)));
			logSpan = Math.log10(baseValue / scale) * decades;
			break;
		case "E":
			// E is stored as S, one decade below the entered value.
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
				schematic.appendToLayer(buildElementList(), 0);
				schematic.invalidate();
			}
			catch (InvalidValueException err)
			{
				MessageHelper.showErrorMessage(getActivity(), err.getMessage());
			}
			break;
		case R.string.BtnPropCancelId:
			break;
		default:
			// Clicks on other views return here without clearing selected, so an open edit
			// survives them.
			return;
		}
		selected = null;
	}
}
