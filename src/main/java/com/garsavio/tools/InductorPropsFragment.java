/*
 * Keeps two self-inductances and their mutual inductance, and shows on a schematic the derived
 * coupling coefficient, the series and parallel combinations and the two leakage inductances.
 * onEntry opens ValueEditDialog2 for the tapped label with its current value in selected. The OK
 * click hands that value to applyValue, which solves for the stored fields, and buildElementList
 * then rebuilds every label from them. Only L1, L2 and M are stored, so editing K, P, S, E1 or E2
 * changes M, while editing L1 or L2 keeps K fixed and rescales M.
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
import app.util.Listener;
import drawing.Junction;
import drawing.Labeled;
import drawing.Shape;
import drawing.Line;
import drawing.CompositeShape;
import drawing.TextLabel;
import widgets.ValueEditDialog2;
import widgets.UiHelper;
import widgets.SchematicView;

import java.util.ArrayList;

public final class InductorPropsFragment extends BaseToolFragment
	implements View.OnClickListener, Listener
{
	private SchematicView schematic = null;
	private Component selected = null;
	/**
	 * L1 and L2 only ever receive positive values, so the square root used by getCoupling and by
	 * the clamps in applyValue is never zero.
	 */
	private double inductance1 = 0.0, inductance2 = 0.0, mutualInductance = 0.0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Activity act = getActivity();
		final ArrayList<Shape> shapes = new ArrayList<Shape>();
		Shape[] inductanceShape = Shape.copyShapes(Shape.inductorSecondary);
		Shape.translateShapes(inductanceShape, 50.0f, 50.0f);
		Shape.translateShapes(inductanceShape, 0.0f, 0.0f);
		
		// Inductors, in order: L1_left, L2_left, L1_right, L2_right.
		shapes.add(new CompositeShape(25.0f, 175.0f, inductanceShape, "L1", 0.0f, 10.0f, 30.0f, 10.0f));
		shapes.add(new CompositeShape(25.0f, 125.0f, Shape.inductorPrimary, "L2", 0.0f, -25.0f, 30.0f, -25.0f));
		
		shapes.add(new CompositeShape(225.0f, 175.0f, inductanceShape, "L1", 0.0f, 10.0f, 30.0f, 10.0f));
		shapes.add(new CompositeShape(225.0f, 125.0f, Shape.inductorPrimary, "L2", 0.0f, -25.0f, 30.0f, -25.0f));
		
		// Wires between the inductors.
		shapes.add(new Line(new float[] { 0.0f, 0.0f }, new float[] { 50.0f, 175.0f }));
		shapes.add(new Line(new float[] { 150.0f, 150.0f }, new float[] { 50.0f, 175.0f }));
		shapes.add(new Line(new float[] { 175.0f, 175.0f, 200.0f }, new float[] { 50.0f, 175.0f, 175.0f }));
		shapes.add(new Line(new float[] { 350.0f, 350.0f }, new float[] { 50.0f, 125.0f }));
		shapes.add(new Line(new float[] { 200.0f, 200.0f, 375.0f, 375.0f, 350.0f },
			new float[] { 125.0f, 90.0f, 90.0f, 175.0f, 175.0f }));
		
		// Junction dots.
		shapes.add(new Junction(0.0f, 50.0f));
		shapes.add(new Junction(0.0f, 125.0f));
		shapes.add(new Junction(150.0f, 50.0f));
		shapes.add(new Junction(150.0f, 125.0f));
		shapes.add(new Junction(175.0f, 50.0f));
		shapes.add(new Junction(350.0f, 50.0f));
		
		shapes.add(new TextLabel("M", 50.0f, 250.0f));
		shapes.add(new TextLabel("K", 50.0f, 225.0f));
		shapes.add(new TextLabel("P", 75.0f, 60.0f, 2));
		shapes.add(new TextLabel("S", 275.0f, 60.0f, 2));
		shapes.add(new TextLabel("E1", 25.0f, 25.0f));
		shapes.add(new TextLabel("E2", 25.0f, 0.0f));
		
		schematic = new SchematicView(act, this, true);
		schematic.setSchematic(shapes);
		
		resetDefaults();
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return schematic;
	}
	
	@Override
	void resetDefaults()
	{
		// With all three equal, K is 1, the series value is 4 µH, the parallel value is 1 µH
		// through the degenerate branch, and both leakages are zero.
		inductance1 = inductance2 = mutualInductance = 1.0e-6;
		
		schematic.appendToLayer(buildElementList(), 0);
		schematic.invalidate();
	}
	
	private void setMutualFromCoupling(double coeff)
	{
		// For L1 = 4 µH, L2 = 1 µH and a coefficient of 0.5, M = 0.5 × 2 µH = 1 µH.
		mutualInductance = coeff * Math.sqrt(inductance1 * inductance2);
	}
	
	private double getCoupling() { return mutualInductance / Math.sqrt(inductance1 * inductance2); }
	
	private ArrayList<Component> buildElementList()
	{
		final ArrayList<Component> props = new ArrayList<Component>();
		
		props.add(new Component(null, "L1", 7, inductance1, inductance1));
		props.add(new Component(null, "L2", 7, inductance2, inductance2));
		
		final double coupling = getCoupling();
		props.add(new Component(null, "K", -49, TheApp.formatString(R.string.IndCouplngCoeff1, UnitFormatter.formatScientific(coupling))));
		props.add(new Component(null, "M", -49, TheApp.formatString(R.string.IndMutual1, UnitFormatter.formatHenry(mutualInductance))));
		props.add(new Component(null, "P", -49,
			">L: " + UnitFormatter.formatHenry(parallelInductance())));
		props.add(new Component(null, "S", -49,
			">L: " + UnitFormatter.formatHenry(seriesInductance())));
		props.add(new Component(null, "E1", -49,
			TheApp.formatString(R.string.IndLeak2, "1", UnitFormatter.formatHenry(leakInductance(inductance1, coupling)))));
		props.add(new Component(null, "E2", -49,
			TheApp.formatString(R.string.IndLeak2, "2", UnitFormatter.formatHenry(leakInductance(inductance2, coupling)))));
		
		return props;
	}
	
	private static double leakInductance(double L, double coupling)
	{
		// Clamped at zero, so a coupling above 1 never yields a negative leakage.
		return Math.max(0.0, L * (1.0 - coupling));
	}
	
	private double parallelInductance()
	{
		final double denom = inductance1 + inductance2 - 2.0 * mutualInductance;
		// The denominator is 0 only when L1 = L2 = M, where the value tends to (L1 + M) / 2.
		if (denom <= 0.0) return 0.5 * (inductance1 + mutualInductance);
		// With L1 = L2 = 1 µH and M = 0.5 µH this is (1 − 0.25) / (2 − 1), giving 0.75 µH.
		return (inductance1 * inductance2 - mutualInductance * mutualInductance) / denom;
	}
	
	private double seriesInductance()
	{
		// The mutual term counts twice: with L1 = L2 = 1 µH and M = 0.5 µH this gives 1 + 1 + 2 ×
		// 0.5 = 3 µH.
		return inductance1 + inductance2 + mutualInductance + mutualInductance;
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
				applyValue(selected.name, selected.baseValue);
				// Rebuilt only after a successful apply; a CalcException leaves both fields and
				// labels as they were.
				schematic.appendToLayer(buildElementList(), 0);
				schematic.invalidate();
			}
			catch (CalcException err)
			{
				UiHelper.showErrorMessage(getActivity(), err.getMessage());
			}
			break;
		}
		// There is no default case, so any click, including Cancel, clears the pending selection.
		selected = null;
	}

	@Override
	public void onEntry(int layer, Shape elem)
	{
		if (elem instanceof Labeled)
		{
			final Labeled part = (Labeled)elem;
			switch (part.getLabel())
			{
			case "L1":
				selected = new Component(null, part.getLabel(), 7,
					inductance1, inductance1);
				break;
			case "L2":
				selected = new Component(null, part.getLabel(), 7,
					inductance2, inductance2);
				break;
			case "M":
				selected = new Component(null, part.getLabel(), TheApp.loadString(R.string.CalcLblIndMutual),
					7, mutualInductance, mutualInductance);
				break;
			case "P":
				final double parallel = parallelInductance();
				selected = new Component(null, part.getLabel(), TheApp.loadString(R.string.CalcLblIndParallel),
					7, parallel, parallel);
				break;
			case "S":
				final double series = seriesInductance();
				selected = new Component(null, part.getLabel(), TheApp.loadString(R.string.CalcLblIndSerial),
					7, series, series);
				break;
			case "E1":
				final double coupling = getCoupling(),
					leak1 = leakInductance(inductance1, coupling);
				selected = new Component(null, part.getLabel(), TheApp.formatString(R.string.CalcLblIndLeak1, "1"),
					7, leak1, leak1);
				break;
			case "E2":
				final double coupling2 = getCoupling(),
					leak2 = leakInductance(inductance2, coupling2);
				selected = new Component(null, part.getLabel(), TheApp.formatString(R.string.CalcLblIndLeak1, "2"),
					7, leak2, leak2);
				break;
			case "K":
				final double coeff = getCoupling();
				selected = new Component(null, part.getLabel(),
					-39, coeff, coeff);
				break;
			}
			
			if (selected != null) ValueEditDialog2.showEditor(getActivity(), this, false, selected, null, null, null);
		}
	}

	@Override
	public void onRemove(int layer) {}
	
	private void applyValue(String id, double baseValue) throws CalcException
	{
		// Negative input is treated as zero, so K, M, E1 and E2 accept zero without an error.
		baseValue = Math.max(0.0, baseValue);
		
		switch (id)
		{
		case "K":
			// Capping K at 1 keeps M within sqrt(L1 × L2).
			setMutualFromCoupling(Math.min(1.0, baseValue));
			break;
		case "M":
			mutualInductance = Math.min(baseValue, Math.sqrt(inductance1 * inductance2));
			break;
		case "E1":
			// Inverts leakage = L1 × (1 − K): with L1 = 1 µH and E1 = 0.2 µH, K becomes 0.8, and a
			// leakage above L1 gives K = 0.
			setMutualFromCoupling(Math.max(0.0, 1.0 - baseValue / inductance1));
			break;
		case "E2":
			setMutualFromCoupling(Math.max(0.0, 1.0 - baseValue / inductance2));
			break;
		default:
			// The remaining values must be strictly positive.
			if (baseValue <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
			switch (id)
			{
			case "P":
				final double indBase = inductance1 * inductance2;
				// Solves P = (L1·L2 − M²) / (L1 + L2 − 2M) for M by taking the smaller root of M²
				// − 2PM + P(L1 + L2) − L1·L2 = 0. A negative discriminant counts as zero, and the
				// result is clamped to [0, sqrt(L1·L2)]. With L1 = L2 = 1 µH and P = 0.75 µH the
				// root is 0.75 − 0.25 = 0.5 µH.
				mutualInductance = Math.min(Math.max(0.0, baseValue -
					Math.sqrt(Math.max(0.0, indBase - inductance2 * baseValue - inductance1 * baseValue + baseValue * baseValue))),
					Math.sqrt(inductance1 * inductance2));
				break;
			case "S":
				// Inverts L1 + L2 + 2M: 3 µH with L1 = L2 = 1 µH gives M = 0.5 µH, clamped to [0,
				// sqrt(L1·L2)].
				mutualInductance = Math.min(Math.max(0.0, 0.5 * (baseValue - inductance1 - inductance2)),
					Math.sqrt(inductance1 * inductance2));
				break;
			case "L1":
				// The coupling is read before L1 changes, so K is preserved and M is rescaled:
				// doubling L1 multiplies M by sqrt 2.
				double currentK = getCoupling();
				inductance1 = baseValue;
				setMutualFromCoupling(currentK);
				break;
			case "L2":
				// As for L1, K is kept and M follows the new L2.
				double currentK2 = getCoupling();
				inductance2 = baseValue;
				setMutualFromCoupling(currentK2);
				break;
			}
			break;
		}
	}
}
