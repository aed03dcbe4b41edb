/*
 * Shows an editable cross-section whose tapped dimension labels W, T, Y or A open
 * ValueEditDialog2. Lengths are stored in µm and shown in the current unit. onEntry builds
 * selectedItem and opens the dialog, onClick applies the result on OK through applyEdit, and
 * buildItems rebuilds the layer-0 texts. W and T determine Y and A through updateDerived; editing
 * Y or A solves the width back instead.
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

import app.util.Listener;
import drawing.ArrowedLine;
import drawing.Dimension;
import drawing.Labeled;
import drawing.Line;
import drawing.Polygon;
import drawing.RoundRect;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.LengthUnit;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

public final class StriplineFragment extends BaseToolFragment
		implements Listener, View.OnClickListener
{

	private SchematicView schematicView;
	private Component selectedItem=null;
	/**
	 * The display unit; onClick replaces it with the unit chosen in the dialog.
	 */
	private LengthUnit unit=LengthUnit.mm;

	/**
	 * These four lengths are kept in µm, as buildItems converts from LengthUnit.um.
	 */
	private double traceWidth=0;
	private double traceThickness=0;
	private double dielectricHeight=0;
	private double spacingY=0;


	/**
	 * Defaults w=500, t=100: e^−6.75≈0.00117, so the factor is 1−0.5208=0.4792, giving
	 * Y≈707.1·0.4792≈338.9 and A=500−479.2≈20.8.
	 */
	private void updateDerived(double w, double t)
	{
		spacingY=w*Math.sqrt(2)*(1-(0.65*Math.exp(-1.35*w/t)+0.52));
		dielectricHeight=w-spacingY*Math.sqrt(2);
	}

	private ArrayList<Component> buildItems()
	{
		ArrayList<Component> items=new ArrayList<Component>();
		items.add(new Component(null, "Y", -49, UnitFormatter.formatConverted(spacingY, LengthUnit.um, unit)+" / "+UnitFormatter.formatPercentPlain(computeRatio())));
		items.add(new Component(null, "C", -49, UnitFormatter.formatPercentPlain(100-computeRatio())));
		// Shows traceWidth/traceThickness under the text "W/H"; the defaults give 5.
		items.add(new Component(null, "K", -49, "W/H = "+UnitFormatter.formatScientific(traceWidth/traceThickness)));
		items.add(new Component(null, "A", -49, UnitFormatter.formatConverted(dielectricHeight, LengthUnit.um, unit)));
		items.add(new Component(null, "W", -49, UnitFormatter.formatConverted(traceWidth, LengthUnit.um, unit)));
		items.add(new Component(null, "T", -49, UnitFormatter.formatConverted(traceThickness, LengthUnit.um, unit)));
		return items;
	}

	/**
	 * Equals 100·Y/(W√2), which by updateDerived is 100·(0.48−0.65·e^(−1.35W/T)); the defaults
	 * give about 47.9, so C shows about 52.1.
	 */
	private double computeRatio()
	{
		double xsq=spacingY*100*1;
		xsq=xsq/(traceWidth*Math.sqrt(2));
		return xsq;
	}

	private ArrayList<Shape> buildSchematic()
	{
		ArrayList<Shape> s=new ArrayList<Shape>();
		// dielectric layers
		s.add(new RoundRect(0xff3f722e, 0xff104000, 3f, 0, 10f, 350f, 60f));
		s.add(new RoundRect(0xff3f722e, 0xff104000, 3f, 0, 60f, 350f, 385f));
		// copper
		s.add(new RoundRect(0xffc66b70, 0xff7e433f, 3f, 150, 80f, 325f, 90f));
		s.add(new Polygon(0xffc66b70, 0xff7e433f, 3f, new float[]{25, 25, 150, 150, 25}, new float[]{205, 215, 90, 80, 205}));
		s.add(new Polygon(0xffc66b70, 0xff7e433f, 3f, new float[]{25, 25, 125, 125, 325, 325, 150, 25}, new float[]{215, 365, 365, 190, 190, 90, 90, 215}));
		s.add(new RoundRect(0xffc66b70, 0xff7e433f, 3f, 0, 0f, 350f, 10f));
		// dimensions
		s.add(new Dimension("W", 1, 0xff000000, "", 25, 125, 365, 315));
		s.add(new Dimension("A", 3, 0xff000000, "", 190, 215, 25, 200));
		s.add(new Dimension("T", 3, 0xff000000, "", 10, 60, 150, 200));
		s.add(new Line(0xff000000, new float[]{92.5f, 125}, new float[]{147.5f, 115}));
		s.add(new Line(0xff000000, new float[]{130, 162.5f}, new float[]{185, 152.5f}));
		s.add(new ArrowedLine(0xff000000, new float[]{112.5f, 150}, new float[]{127.5f, 165}).withArrows(3, 3));
		s.add(new TextLabel("Y", 0xff000000, 135f, 125f));
		s.add(new ArrowedLine(0xff000000, new float[]{25, 87.5f}, new float[]{90, 152.5f}).withArrows(3, 3));
		s.add(new TextLabel(0xff000000, 160f, 225, "A"));
		s.add(new TextLabel(0xff000000, 50f, 130, "X", 2));
		s.add(new TextLabel(0xff000000, 120f, 155, "Y", 2));
		//w
		s.add(new TextLabel(0xff000000, 75f, 300, "W", 2));
		s.add(new TextLabel(0xff000000, 160, 35, "H", 8));
		// restrictions
		s.add(new TextLabel(0xff000000, 175f, 350, "2.5 ≤ εr ≤ 25"));
		s.add(new TextLabel(0xff000000, 175f, 325, "0.25 ≤ W/H"));
		//c
		s.add(new TextLabel("C", 0xff000000, 50f, 95f));
		//k
		s.add(new TextLabel("K", 0xff000000, 175f, 275f));
		return s;
	}

	/**
	 * Rejects zero or negative values with a CalcException; codes other than W, Y, T, A leave all
	 * values unchanged.
	 */
	private void applyEdit(String code, double v) throws CalcException
	{
		if (v<=0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, code));
		switch (code)
		{
		case "W":
			traceWidth=v;
			updateDerived(v, traceThickness);
			break;
		case "Y":
			spacingY=v;
			// Inverts Y = W√2·(0.48−0.65/up) into W = 100·Y·up/(48√2·up−65√2), where 3·2^4.5
			// equals 48√2. up uses the width from before the edit, so the exponential term is held
			// at its old value.
			double up=Math.exp(traceWidth*1.35/traceThickness);
			traceWidth=spacingY*100*up/(3*Math.pow(2, 4.5)*up-65*Math.sqrt(2));
			dielectricHeight=traceWidth-spacingY*Math.sqrt(2);
			break;
		case "T":
			traceThickness=v;
			updateDerived(traceWidth, v);
			break;
		case "A":
			dielectricHeight=v;
			double d=Math.exp(1.35*traceWidth/traceThickness);
			// Inverts A = W·(0.04+1.3/d) into W = 50·A·d/(2d+65), with d again taken from the
			// previous width; Y then follows from A = W−Y√2.
			traceWidth=50*dielectricHeight*d/(d*2+65);
			spacingY=(traceWidth-dielectricHeight)/Math.sqrt(2);
			break;
		}
	}

	/**
	 * Only the four editable lengths get a length-type item (typeCode −36) holding the stored µm
	 * value converted with unit.apply; other labels open nothing.
	 */
	@Override
	public void onEntry(int layer, Shape component)
	{
		if (component instanceof Labeled)
		{
			Labeled l=(Labeled)component;
			String code=l.getLabel();
			switch (code)
			{
			case "W":
				selectedItem=new Component(null, code, TheApp.loadString(R.string.CalcLblPcbTW), -36, unit.apply(traceWidth, LengthUnit.um), unit);
				break;
			case "Y":
				selectedItem=new Component(null, code, "Y", -36, unit.apply(spacingY, LengthUnit.um), unit);
				break;
			case "T":
				selectedItem=new Component(null, code, TheApp.loadString(R.string.CalcLblPcbThick), -36, unit.apply(traceThickness, LengthUnit.um), unit);
				break;
			case "A":
				selectedItem=new Component(null, code, "A", -36, unit.apply(dielectricHeight, LengthUnit.um), unit);
				break;
			}
			if (selectedItem!=null)
			{
				Activity ctx=getActivity();
				ValueEditDialog2.showEditor(ctx, this, false, selectedItem, null, null, null);
			}
		}
	}

	@Override
	public void onRemove(int index)
	{

	}

	public void onClick(View v)
	{
		// The dialog's OK button is recognised by a string resource id used as a view id.
		if (v.getId()==R.string.BtnPropOkId && selectedItem!=null)
		{
			try
			{
				double value=selectedItem.baseValue;
				// For length items the dialog's extra carries the chosen unit, which becomes the
				// display unit, and the value is converted back to µm before storing.
				if (selectedItem.typeCode==-36)
				{
					unit=(LengthUnit)selectedItem.extra;
					value=LengthUnit.um.apply(value, unit);
				}
				applyEdit(selectedItem.name, value);
				schematicView.appendToLayer(buildItems(), 0);
				schematicView.invalidate();
			}
			catch (CalcException e)
			{
				UiHelper.showErrorMessage(getActivity(), e.getMessage());
			}

		}
		// Cleared on every click so a cancelled dialog leaves no selection behind.
		selectedItem=null;
	}

	/**
	 * Relies on schematicView existing, so onCreateView creates it before calling this.
	 */
	@Override
	void resetDefaults()
	{
		traceWidth=500.0;
		traceThickness=100.0;
		updateDerived(traceWidth, traceThickness);
		schematicView.appendToLayer(buildItems(), 0);
		schematicView.invalidate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
	{
		Activity ctx=getActivity();
		// Passing this as listener routes taps on labelled shapes to onEntry.
		schematicView=new SchematicView(ctx, this, true);
		schematicView.setSchematic(buildSchematic());

		resetDefaults();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return schematicView;
	}

}
