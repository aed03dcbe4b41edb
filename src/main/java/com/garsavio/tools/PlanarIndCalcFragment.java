/*
 * Planar-inductor calculator screen. A spinner picks one of eight layouts. Each selection rebuilds
 * the drawn shapes (RoundRect trace bars, Dimension markers and keyed TextLabels) and resets the
 * geometry fields to that layout's defaults. The fields hold one shared design in micrometres,
 * henries and hertz, and every builder, edit path and label formatter reads or writes them.
 * Tapping a keyed shape makes onEntry fill pendingEdit and open ValueEditDialog2; onClick then
 * applies the value through storeEdit or solveEdit by spinner position, and refreshShapeLabels
 * rewrites every text, including closed-form inductance estimates. onCreateView must run first,
 * since the other callbacks use activity, typeSpinner and schematicView.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import drawing.Dimension;
import drawing.RoundRect;
import drawing.Shape;
import drawing.TextLabel;
import app.util.Listener;
import math.RootFinder;
import math.SolverException;
import model.CalcException;
import model.Component;
import model.LengthUnit;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

public final class PlanarIndCalcFragment extends BaseToolFragment implements Listener, View.OnClickListener,
	AdapterView.OnItemSelectedListener {
/**
 * Host activity captured in onCreateView; every string lookup, error message and edit dialog goes
 * through it.
 */
private Activity activity;
private SchematicView schematicView;
private Spinner typeSpinner;
/**
 * Shapes of the current layout, replaced whole on each spinner selection; refreshShapeLabels walks
 * it as Shape instances, so every entry must be a Shape. Null until the first selection.
 */
private ArrayList shapes;
/**
 * Value being edited: set by onEntry for a recognised key, then read and cleared by onClick.
 */
private Component pendingEdit = null;
/**
 * Unit used to show and enter lengths; the length fields themselves stay in micrometres and are
 * converted only for display and entry. A confirmed length edit replaces it with the unit chosen
 * in the dialog.
 */
private LengthUnit preferredLengthUnit = LengthUnit.um;
/**
 * Henries, shown with formatHenry; the square and double-spiral solvers treat it as the value
 * their geometry must reproduce.
 */
private double inductance = 0.0;
/**
 * May be fractional: calcTurns returns non-integer counts, and the layout formulas apply Math.ceil
 * where they need whole rings.
 */
private double turnCount = 0.0;
/**
 * These lengths are micrometres, matching the LengthUnit.um conversions used for display. For the
 * rectangular and one-turn layouts, innerDiameter and outerDiameter hold the inner and outer
 * widths.
 */
private double innerDiameter = 0.0;
private double outerDiameter = 0.0;
private double traceWidth = 0.0;
private double traceSpacing = 0.0;
private double area = 0.0; // meander area
private double meanderHeight = 0.0;
private double traceLength = 0.0;
private double thickness = 0.0; // metallization thickness
/**
 * Hertz; among the formulas only calcWireInductance reads it, for its skin-depth correction.
 */
private double frequency = 0.0;
private double rectHeight = 0.0; // outer height of the rectangular shapes

/**
 * Self term for one straight segment: 2l·(ln(2l/(w+t)) + 0.50049 + (w+t)/(3l)), since length +
 * doubleLength is 3l. calcLoopInductance adds one per side with lengths already scaled by 1e-4.
 * Example: l = 1 and w + t = 0.1 give 2·(2.9957 + 0.50049 + 0.0333) ≈ 7.06.
 */
private static double calcStripTerm(double length, double width, double thick) {
	double perimeter = width + thick;
	double doubleLength = 2.0 * length;
	return doubleLength * (Math.log(doubleLength / perimeter) + 0.50049 + perimeter / (length + doubleLength));
}

/**
 * Draws a two-turn square spiral, after resetting the fields to the square defaults so picture and
 * numbers agree. Each pass adds left, top, right and bottom bars 25 units wide, each 50 shorter
 * than the one before. The first pass spans x 37.5 to 362.5, and the second starts at x 87.5 and
 * ends with a bottom bar from x 137.5 to 312.5.
 */
private ArrayList buildSquareShapes(boolean reverse) {
	setSquareDefaults();
	ArrayList shapes = new ArrayList<>();
	float len = 300.0F, bottom = 337.5F, left = 37.5F;
	for (int n = 0; n < 2; ++n) {
		float top = bottom - len - 25.0F;
		shapes.add(new RoundRect(-3773584, left, top, left + 25.0F, bottom));
		if (n > 0) len -= 50.0F;
		float right = left + len + 25.0F;
		shapes.add(new RoundRect(-3773584, left, top, right, top + 25.0F));
		bottom = top + len + 25.0F;
		shapes.add(new RoundRect(-3773584, right - 25.0F, top, right, bottom));
		len -= 50.0F;
		left = right - len - 25.0F;
		shapes.add(new RoundRect(-3773584, left, bottom - 25.0F, right, bottom));
	}
	shapes.add(new Dimension("SW", 1, "W", 337.5F, 362.5F, 337.5F, 382.5F));
	shapes.add(new Dimension("SS", 1, "S", 62.5F, 87.5F, 337.5F, 382.5F));
	shapes.add(new Dimension("SO", 1, 37.5F, 362.5F, 12.5F, -32.5F));
	shapes.add(new Dimension("SI", 1, 112.5F, 287.5F, 175.0F, 220.0F));
	shapes.add(new TextLabel("ST", 150.0F, 150.0F));
	shapes.add(new TextLabel("SS", 137.5F, 347.5F));
	shapes.add(new TextLabel("SW", 137.5F, 372.5F));
	// The SL inductance input appears only in the forward layout, the one onClick routes to
	// solveEdit; both variants show the SR line of three estimates.
	if (!reverse) shapes.add(new TextLabel("SL", 100.0F, 405.0F));
	shapes.add(new TextLabel(200.0F, -50.0F, activity.getString(R.string.CalcHdrPcbIndMWCSAME), 2));
	shapes.add(new TextLabel("SR", 200.0F, -75.0F, 2));
	return shapes;
}

// turns needed to reach the current inductance between the given diameters
private double calcTurns(int type, double d1, double d2) {
	// Inverse of calcCurrentSheetInductance for turns. Since d2²−d1² = a·b, the root term equals a² times
	// the same fill polynomial F as there. That gives n = 2·sqrt(L·1e6 /
	// (1.27·1.2566370624663596e-06·a·F)). Types without a branch return -1.
	double a = d2+d1, b = d2-d1;
	// If d2 ≤ d1, b is zero or negative and the result is 0 or NaN, which the BI and BO solves
	// reject with their turns > 0 test.
	if (type == 1 || type == 2) return Math.sqrt(a)*2.0*Math.sqrt(inductance*1E06) / (Math.sqrt(1.27)*Math.sqrt(1.2566370624663596e-06)
			*Math.sqrt(a*a*Math.log(a*2.07/b)+0.13*b*b+(d2*d2-d1*d1)*0.18));
	double numerator, denominator, term, factor;
	switch (type) {
	// Types 8 to 11 invert the same form with their own calcCurrentSheetInductance constants: 1.09
	// with 2.23 and 0.17, and 1.07 with 2.29 and 0.19.
	case 8:
	case 9:
		numerator = Math.sqrt(a)*2.0*Math.sqrt(inductance*1E06);
		denominator = Math.sqrt(1.09)*Math.sqrt(1.2566370624663596e-06);
		term = a*a*Math.log(a*2.23/b);
		factor = 0.17;
		break;
	case 10:
	case 11:
		numerator = Math.sqrt(a)*2.0*Math.sqrt(inductance*1E06);
		denominator = Math.sqrt(1.07)*Math.sqrt(1.2566370624663596e-06);
		term = a*a*Math.log(a*2.29/b);
		factor = 0.19;
		break;
	default:
		return -1.0;
	}
	return numerator / (denominator*Math.sqrt(term+factor*b*b+(d2*d2-d1*d1)*0.0));
}

// estimated turns for the given inductance between the given diameters
private double estimateTurns(int type, double inductance, double d1, double d2) {
	// Inverts calcWheelerInductance for turns. With s = d1+d2 and b = d2−d1, n² = 2e6·L·(factor·b + s) /
	// (c·s²), where c is calcWheelerInductance's constant times 1e6. Callers round the result, and -1
	// for an unknown type fails their turns > 0 check.
	double a, c;
	switch (type) {
	case 1:
	case 2:
		a = inductance*2E06*((d2-d1)*2.75+d2+d1);
		c = 2.940530726171281e-06;
		break;
	case 8:
	case 9:
		a = inductance*2E06*((d2-d1)*3.82+d2+d1);
		c = 2.927964355546618e-06;
		break;
	case 10:
	case 11:
		a = inductance*2E06*((d2-d1)*3.55+d2+d1);
		c = 2.827433390549309e-06;
		break;
	default:
		return -1.0;
	}
	// Square defaults: L = 34.4 nH, d1 = 500 and d2 = 4000 give a = 0.0688·(3500·2.75 + 4500) ≈
	// 971.8, sqrt(a/c) ≈ 18180 and n ≈ 4.04, which callers round to 4.
	return Math.sqrt(a/c) / (d2+d1);
}

/**
 * Residual of calcCurrentSheetInductance against the target, with the inner diameter read from
 * innerDiameter; the SL solve has RootFinder.newton drive it to zero over the outer diameter.
 */
private double inductanceErrorFromInner(int type, double turns, double inductance, double outer) { return calcCurrentSheetInductance(type, turns, innerDiameter, outer) - inductance; }

/**
 * Same residual with the inner diameter passed in; being static with no field reads, it lets the
 * BL lambda use a pitch-shifted local inner value.
 */
private static double inductanceError(int type, double turns, double inner, double inductance, double outer) { return calcCurrentSheetInductance(type, turns, inner, outer) - inductance; }

/**
 * Default double-spiral design. Like every set*Defaults method it assigns only its own fields, so
 * fields it does not touch keep the values the previously selected layout left.
 */
private void setBiSquareDefaults(boolean reverse) {
	innerDiameter = 19700.0;
	outerDiameter = 55300.0;
	traceWidth = 550.0;
	traceSpacing = 200.0;
	turnCount = 12.0;
	inductance = 7.0e-06;
	frequency = 100.0e6;
	if (!reverse) traceWidth = 550.2;
}
/**
 * calcMeanderInductance of these values gives about 2.56 nH, close to the stored 2.55 nH.
 */
private void setMeanderDefaults() {
	area = 55.0;
	meanderHeight = 600.0;
	traceSpacing = 110.0;
	traceWidth = 30.0;
	turnCount = 5.0;
	inductance = 2.55e-9;
	frequency = 100.0e6;
}
private void setWireDefaults() {
	traceLength = 10000.0;
	traceWidth = 1000.0;
	thickness = 35.0;
	frequency = 100.0e6;
	inductance = 6.9689e-09;
}

/**
 * Four turns of width 200 and spacing 200 use 2·(4·400 − 200) = 2800 of each side, so the inner
 * width 17200 is the outer width 20000 less that span.
 */
private void setRectDefaults() {
	turnCount = 4.0;
	traceWidth = 200.0;
	traceSpacing = 200.0;
	rectHeight = 40000.0;
	outerDiameter = 20000.0;
	innerDiameter = 17200.0;
	thickness = 35.0;
	inductance = 1.32e-06;
}

/**
 * innerDiameter is not set here; calcLoopInductance, the only formula this layout uses, does not
 * read it.
 */
private void setOneTurnDefaults() {
	turnCount = 1.0;
	traceWidth = 5080.0;
	traceSpacing = 36920.0;
	rectHeight = 259080.0;
	outerDiameter = 194400.0;
	thickness = 1.0;
	inductance = 717.2;
}

/**
 * Self-consistent defaults: calcSquareOuter gives 500 + 2·(4·500 − 250) = 4000 from them, and
 * calcCurrentSheetInductance of 4 turns between 500 and 4000 gives the 34.4 nH stored here.
 */
private void setSquareDefaults() {
	innerDiameter = 500.0;
	outerDiameter = 4000.0;
	traceWidth = 250.0;
	traceSpacing = 250.0;
	turnCount = 4.0;
	inductance = 3.44e-08;
	frequency = 100.0e6;
}

// outer diameter of the double spiral
private void calcBiSquareOuter() {
	// Each of the two interleaved spirals adds a ring per half turn, hence ceil(2·turns) pitches
	// per side; up to half a turn only one trace width per side remains. Defaults: 19700 + (24·750
	// − 200)·2 = 55300.
	if (turnCount <= 0.5) {
		outerDiameter = innerDiameter+traceWidth+traceWidth;
	} else {
		outerDiameter = innerDiameter+(Math.ceil(turnCount*2.0)*(traceWidth+traceSpacing)-traceSpacing)*2.0;
	}
}

// outer diameter of the single spiral
private void calcSquareOuter() {
	// Up to one turn the spiral is a single trace on each side, so no spacing enters the outer
	// diameter.
	if (turnCount <= 1.0) {
		outerDiameter = innerDiameter+traceWidth+traceWidth;
	} else {
		// Whole turns per ring: setSquareDefaults gives 500 + 2·(4·500 − 250) = 4000.
		outerDiameter = innerDiameter+(Math.ceil(turnCount)*(traceWidth+traceSpacing)-traceSpacing)*2.0;
	}
}

// recomputes width and spacing of the double spiral from the diameters, keeping width/spacing = ratio
private void fitBiSquareWidthSpacing(double ratio) {
	// Solves the calcBiSquareOuter span for spacing with width = ratio·spacing. It uses turns without ceil,
	// so non-integer turns give a slightly different layout than calcBiSquareOuter. Defaults: 35600 /
	// ((24·3.75 − 1)·2) = 200.
	traceSpacing = (outerDiameter-innerDiameter)/((turnCount*2.0*(ratio+1.0)-1.0)*2.0);
	traceWidth = ratio*traceSpacing;
}

// recomputes width and spacing of the single spiral from the diameters, keeping width/spacing = ratio
private void fitSquareWidthSpacing(double ratio) {
	// Single-spiral form of the same solve, with turns·(ratio+1) − 1 in the divisor. Square
	// defaults with ratio 1: 3500 / ((4·2 − 1)·2) = 250.
	traceSpacing = (outerDiameter-innerDiameter)/((turnCount*(ratio+1.0)-1.0)*2.0);
	traceWidth = ratio*traceSpacing;
}

@Override
final void resetDefaults() {
	// Positions follow the list built in onCreateView: 1 and 2 square, 3 and 4 double spiral, 5
	// rectangular spiral, 6 one turn, 7 meander, 0 wire. Only field values and label texts change
	// here; the drawn shapes stay as built.
	int selectedid = typeSpinner.getSelectedItemPosition();
	switch (selectedid) {
	case 1 :
	case 2 : setSquareDefaults(); break;
	case 3 : setBiSquareDefaults(false); break;
	case 4 : setBiSquareDefaults(true); break;
	case 5 : setRectDefaults(); break;
	case 6 : setOneTurnDefaults(); break;
	case 7 : setMeanderDefaults(); break;
	default : setWireDefaults(); break;}
	refreshShapeLabels(selectedid);
	schematicView.invalidate();
}

@Override
public final void onClick(View v) {
	// Only the OK button with a pending value applies anything; any other click just discards
	// pendingEdit below.
	if (v.getId() == R.string.BtnPropOkId && pendingEdit != null) {
		try {
			double value = pendingEdit.baseValue;
			// Length components (type code -36) carry the dialog's unit in extra; that unit
			// becomes the preferred one, and the value is converted back to micrometres, the
			// reverse of the conversion onEntry applied.
			if (pendingEdit.typeCode == -36) {preferredLengthUnit = (LengthUnit)pendingEdit.extra; value = LengthUnit.um.apply(value, preferredLengthUnit);}
			int selectedid = typeSpinner.getSelectedItemPosition();
			// Only positions 1 and 3 (square and double spiral without the reverse suffix) take an
			// inductance target. Their edits go to solveEdit, which re-solves dependent geometry;
			// all other positions store the value with light recomputation.
			switch (selectedid) {
			case 0 :
			case 2 :
			case 4 :
			case 5 :
			case 6 :
			case 7 : storeEdit(pendingEdit.name, value); break;
			default : solveEdit(1, pendingEdit.name, value); break;}
			refreshShapeLabels(selectedid);
			schematicView.invalidate();
		} catch (CalcException e) {
			// Both edit paths validate before assigning any field, so a rejected value leaves
			// fields and labels as they were.
			UiHelper.showErrorMessage(activity, e.getMessage());}}
	// Cleared on every click, whatever the button, so the next tap starts a fresh edit.
	pendingEdit = null;}

/**
 * Edit path for layouts with an inductance target: B keys belong to the double spiral, S keys to
 * the square spiral. Diameter and turn edits derive the other of the two from the stored
 * inductance, width and spacing edits share out the fixed span, and inductance edits solve turns
 * and outer diameter. Cases that break (BI, BO, BT) end in the trailing refit at the current
 * width/spacing ratio; the others return.
 */
private void solveEdit(int type, final String key, double value) throws CalcException {
	// Every key rejects zero and negative input before any case runs.
	if (value <= 0.0) throw new CalcException(activity.getString(R.string.SchExInvalidVal1, key));
	switch (key) {
	case "BI" : { // Inner diameter
		if (value >= outerDiameter) throw new CalcException(activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(outerDiameter, LengthUnit.um, preferredLengthUnit)));
		// Double-spiral solves work between diameters moved one pitch in from each edge, inner +
		// ts and outer − ts.
		double ts = traceWidth+traceSpacing;
		double turns = calcTurns(type, value+ts, outerDiameter-ts);
		if (!(turns > 0.0)) throw new CalcException(activity.getString(R.string.CalcMsgNoSolution));
		innerDiameter = value;
		turnCount = turns;
		// For positive diameters the ratio is below 1, so this branch breaks to the trailing
		// fitBiSquareWidthSpacing call.
		double ratio = (outerDiameter-innerDiameter)/(outerDiameter+innerDiameter);
		if (ratio < 1.0) {
			outerDiameter = (innerDiameter*ratio+innerDiameter)/(1.0-ratio);
			break;}
		return;}
	case "BL" : { // Inductance
		double ts = traceWidth+traceSpacing;
		// Turns come from inverting calcWheelerInductance and are rounded to a whole number before
		// the outer diameter is solved at that fixed count.
		double turns = Math.round(estimateTurns(type, value, innerDiameter+ts, outerDiameter-ts));
		if (turns > 0.0) {
			double inner = innerDiameter+ts;
			double outer = -1.0;
			try {
				// RootFinder.newton seeks the shifted outer bound where calcCurrentSheetInductance
				// meets the target, starting from calcOuterGuess; adding ts back turns it into the
				// drawn outer diameter. A SolverException leaves outer at -1.
				outer = ts+RootFinder.newton(x -> inductanceError(type, turns, inner, value, x), calcOuterGuess(type, value, turns, inner), value*1e-05, 200);
			} catch (SolverException ex) {
				// no solution, reported below
			}
			if (outer > 0.0) {
				inductance = value;
				turnCount = turns;
				outerDiameter = outer;
				// After an inductance solve, width and spacing are refit as equal, whatever their
				// earlier ratio.
				fitBiSquareWidthSpacing(1.0);
				return;}}
		throw new CalcException(activity.getString(R.string.CalcMsgNoSolution));}
	case "BO" : { // Outer diameter
		if (value <= innerDiameter) throw new CalcException(activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(innerDiameter, LengthUnit.um, preferredLengthUnit)));
		double ts = traceWidth+traceSpacing;
		double turns = calcTurns(type, innerDiameter+ts, value-ts);
		// The negated test also rejects NaN from a non-positive log argument in calcTurns.
		if (!(turns > 0.0)) throw new CalcException(activity.getString(R.string.CalcMsgNoSolution));
		outerDiameter = value;
		turnCount = turns;
		double ratio = (value-innerDiameter)/(innerDiameter+value);
		if (ratio < 1.0) {
			innerDiameter = (value-value*ratio)/(ratio+1.0);
			break;}
		return;}
	case "BS" : { // Trace spacing
		traceSpacing = value;
		if (turnCount > 0.5) {
			// Each spiral crosses the span twice per turn, so n = 4·ceil(turns) traces with n − 2
			// spacings counted. Defaults: n = 48 and width = (35600 − 46·200) / 48 = 550.
			double n = Math.ceil(turnCount)*4.0;
			traceWidth = (outerDiameter-innerDiameter-(n-2.0)*traceSpacing)/n;
			return;}
		// Half a turn or less: the outer diameter is rebuilt from one trace and one pitch per
		// side, then turns are derived again.
		double ts = traceWidth+value;
		outerDiameter = innerDiameter+traceWidth+traceWidth+ts+ts;
		turnCount = calcTurns(type, innerDiameter+ts, outerDiameter-ts);
		return;}
	case "BT" : { // Turns
		if (value < 1.0) throw new CalcException(activity.getString(R.string.SchExMustNotLessThan1, "1"));
		double ts = traceWidth+traceSpacing;
		// Fill ratio of the windings measured one pitch inside each edge. The next statement
		// solves the calcCurrentSheetInductance form for d1+d2 at the new turn count, so outer = sum −
		// inner.
		double ratio = (outerDiameter-ts-innerDiameter-ts)/(outerDiameter+innerDiameter);
		double sum = inductance*2E06/(value*value*1.2566370624663596e-06*1.27
				*((0.13*ratio+0.18)*ratio+Math.log(2.07/ratio)))*2.0;
		double outer = sum-innerDiameter;
		// The new outer diameter must exceed the inner one, otherwise nothing is assigned.
		if (!(outer > innerDiameter)) throw new CalcException(activity.getString(R.string.CalcMsgNoSolution));
		turnCount = value;
		outerDiameter = outer;
		break;}
	case "BW" : { // Trace width
		traceWidth = value;
		if (turnCount > 0.5) {
			double n = Math.ceil(turnCount)*4.0;
			// Counterpart of the BS case: spacing from what n traces leave of the span. Defaults:
			// (35600 − 550·48) / 46 = 200.
			traceSpacing = (outerDiameter-innerDiameter-traceWidth*n)/(n-2.0);
			return;}
		double ts = traceSpacing+value;
		outerDiameter = innerDiameter+value+value+ts+ts;
		turnCount = calcTurns(type, innerDiameter+ts, outerDiameter-ts);
		return;}
	case "SI" : { // Inner diameter
		if (value >= outerDiameter) throw new CalcException(activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(outerDiameter, LengthUnit.um, preferredLengthUnit)));
		innerDiameter = value;
		// Turns are derived from the stored inductance for the new diameter pair, then width and
		// spacing are refit at their ratio, since ratio < 1 holds for positive diameters.
		turnCount = calcTurns(type, value, outerDiameter);
		double ratio = (outerDiameter-innerDiameter)/(outerDiameter+innerDiameter);
		if (ratio < 1.0) {
			outerDiameter = (innerDiameter*ratio+innerDiameter)/(1.0-ratio);
			fitSquareWidthSpacing(traceWidth/traceSpacing);}
		return;}
	case "SL" : { // Inductance
		// Same scheme as BL, but on the full diameters without the pitch offset.
		double turns = Math.round(estimateTurns(type, value, innerDiameter, outerDiameter));
		if (turns > 0.0) {
			double outer = -1.0;
			try {
				// This catch takes any Exception, not only SolverException, and leaves outer at -1
				// so the failure message follows.
				outer = RootFinder.newton(x -> inductanceErrorFromInner(type, turns, value, x), calcOuterGuess(type, value, turns, innerDiameter), value*1e-05, 200);
			} catch (Exception ex) {
				// no solution, reported below
			}
			if (outer > 0.0) {
				inductance = value;
				turnCount = turns;
				outerDiameter = outer;
				fitSquareWidthSpacing(1.0);
				return;}}
		throw new CalcException(activity.getString(R.string.CalcMsgNoSolution));}
	case "SO" : { // Outer diameter
		if (value <= innerDiameter) throw new CalcException(activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(innerDiameter, LengthUnit.um, preferredLengthUnit)));
		outerDiameter = value;
		turnCount = calcTurns(type, innerDiameter, value);
		double ratio = (outerDiameter-innerDiameter)/(innerDiameter+outerDiameter);
		if (ratio < 1.0) {
			innerDiameter = (outerDiameter-outerDiameter*ratio)/(ratio+1.0);
			fitSquareWidthSpacing(traceWidth/traceSpacing);}
		return;}
	case "SS" : { // Trace spacing
		traceSpacing = value;
		if (turnCount > 1.0) {
			// A square spiral has n = 2·ceil(turns) traces across the span, with n − 2 spacings
			// counted. Defaults: n = 8 and width = (3500 − 6·250) / 8 = 250.
			double n = Math.ceil(turnCount)*2.0;
			traceWidth = (outerDiameter-innerDiameter-(n-2.0)*traceSpacing)/n;
			return;}
		outerDiameter = innerDiameter+traceWidth+traceWidth;
		turnCount = calcTurns(type, innerDiameter, outerDiameter);
		return;}
	case "ST" : { // Turns
		if (value < 1.0) throw new CalcException(activity.getString(R.string.SchExMustNotLessThan1, "1"));
		// Unlike BT, this fill ratio uses the full diameters, matching the other square solves.
		double ratio = (outerDiameter-innerDiameter)/(outerDiameter+innerDiameter);
		double sum = inductance*2E06/(value*value*1.2566370624663596e-06*1.27
				*((0.13*ratio+0.18)*ratio+Math.log(2.07/ratio)))*2.0;
		double outer = sum-innerDiameter;
		if (!(outer > innerDiameter)) throw new CalcException(activity.getString(R.string.CalcMsgNoSolution));
		turnCount = value;
		outerDiameter = outer;
		fitSquareWidthSpacing(traceWidth/traceSpacing);
		return;}
	case "SW" : { // Trace width
		traceWidth = value;
		if (turnCount > 1.0) {
			double n = Math.ceil(turnCount)*2.0;
			traceSpacing = (outerDiameter-innerDiameter-traceWidth*n)/(n-2.0);
			return;}
		outerDiameter = innerDiameter+value+value;
		turnCount = calcTurns(type, innerDiameter, outerDiameter);
		return;}
	default : return;}
	// Reached only by the cases that break: BI, BO and BT.
	fitBiSquareWidthSpacing(traceWidth/traceSpacing);}

/**
 * Edit path for layouts without an inductance target. Each key range-checks the value against the
 * current geometry, sets its field and then at most recomputes dependent sizes: calcBiSquareOuter
 * or calcSquareOuter after pitch or turn edits, fitSquareWidthSpacing after diameter edits. BI and
 * BO break to the trailing refit; all other cases return.
 */
private void storeEdit(final String key, double value) throws CalcException {
	if (value <= 0.0) throw new CalcException(activity.getString(R.string.SchExInvalidVal1, key));
	switch (key) {
	case "F" : // Frequency
		frequency = value;
		return;
	case "BI" : // Inner diameter
		if (value >= outerDiameter) throw new CalcException(activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(outerDiameter, LengthUnit.um, preferredLengthUnit)));
		innerDiameter = value;
		break;
	case "BO" : // Outer diameter
		if (value <= innerDiameter) throw new CalcException(activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(innerDiameter, LengthUnit.um, preferredLengthUnit)));
		outerDiameter = value;
		break;
	case "BS" : // Trace spacing
		traceSpacing = value;
		calcBiSquareOuter();
		return;
	case "BT" : // Turns
		if (value < 1.0) throw new CalcException(activity.getString(R.string.SchExMustNotLessThan1, "1"));
		turnCount = value;
		calcBiSquareOuter();
		return;
	case "BW" : // Trace width
		traceWidth = value;
		calcBiSquareOuter();
		return;
	case "MA" : // Area
		area = value;
		return;
	case "MH" : // Height
		if (value <= traceWidth) throw new CalcException(activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(traceWidth, LengthUnit.um, preferredLengthUnit)));
		meanderHeight = value;
		return;
	case "MS" : // Trace spacing
		// Spacing must exceed twice the trace width, and the message quotes that doubled limit.
		if (value/2.0 <= traceWidth) throw new CalcException(activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(traceWidth*2.0, LengthUnit.um, preferredLengthUnit)));
		traceSpacing = value;
		return;
	case "MT" : // Turns
		if (value < 1.0) throw new CalcException(activity.getString(R.string.SchExMustNotLessThan1, "1"));
		turnCount = value;
		return;
	case "MW" : // Trace width
		if (value >= meanderHeight) throw new CalcException(activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(meanderHeight, LengthUnit.um, preferredLengthUnit)));
		traceWidth = value;
		return;
	case "OG" : { // Winding gap
		// The gap must stay below outer − 2·width, leaving room for both vertical traces.
		double limit = outerDiameter-traceWidth-traceWidth;
		if (value >= limit) throw new CalcException(activity.getString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatConverted(limit, LengthUnit.um, preferredLengthUnit)));
		traceSpacing = value;
		return;}
	case "OH" : { // Height
		// The height must exceed two trace widths, so l2 in calcLoopInductance stays positive.
		double limit = traceWidth+traceWidth;
		if (value <= limit) throw new CalcException(activity.getString(R.string.SchExMustNotLessThan1, UnitFormatter.formatConverted(limit, LengthUnit.um, preferredLengthUnit)));
		rectHeight = value;
		return;}
	case "OT" :
	case "RT" :
	case "TT" : // Thickness
		thickness = value;
		return;
	case "OU" : { // Outer width
		// The outer width must exceed the gap plus both side traces.
		double limit = traceSpacing+traceWidth+traceWidth;
		if (value <= limit) throw new CalcException(activity.getString(R.string.SchExMustNotLessThan1, UnitFormatter.formatConverted(limit, LengthUnit.um, preferredLengthUnit)));
		outerDiameter = value;
		return;}
	case "OW" : { // Trace width
		// Capped so two traces and the gap fit in the outer width: (outer − gap)/2.
		double limit = (outerDiameter-traceSpacing)/2.0;
		if (value >= limit) throw new CalcException(activity.getString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatConverted(limit, LengthUnit.um, preferredLengthUnit)));
		traceWidth = value;
		return;}
	case "RH" : // Height
		// The height may not be below the outer width.
		if (value < outerDiameter) throw new CalcException(activity.getString(R.string.SchExMustNotLessThan1, UnitFormatter.formatConverted(outerDiameter, LengthUnit.um, preferredLengthUnit)));
		rectHeight = value;
		return;
	case "RI" : // Inner width
		if (value >= outerDiameter) throw new CalcException(activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(outerDiameter, LengthUnit.um, preferredLengthUnit)));
		innerDiameter = value;
		fitSquareWidthSpacing(traceWidth/traceSpacing);
		return;
	case "RO" : // Turns
		if (value < 1.0) throw new CalcException(activity.getString(R.string.SchExMustNotLessThan1, "1"));
		turnCount = value;
		calcSquareOuter();
		return;
	case "RS" : { // Trace spacing
		if (turnCount > 1.0) {
			double n = Math.ceil(turnCount);
			// n whole turns stack n traces and n − 1 spacings across the height, so the spacing
			// must stay below what that leaves. Defaults: (40000 − 4·200) / 3 ≈ 13067.
			double limit = (rectHeight-traceWidth*n)/(n-1.0);
			if (limit <= value) throw new CalcException(activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(limit, LengthUnit.um, preferredLengthUnit)));
			traceSpacing = value;
			calcSquareOuter();
			return;}
		// With one turn or less the spacing is bounded by the inner width instead.
		if (innerDiameter <= value) throw new CalcException(activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(innerDiameter, LengthUnit.um, preferredLengthUnit)));
		traceSpacing = value;
		calcSquareOuter();
		return;}
	case "RU" : // Outer width
		// The outer width must lie above the inner width and not above the height.
		if (value > rectHeight) throw new CalcException(activity.getString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatConverted(rectHeight, LengthUnit.um, preferredLengthUnit)));
		if (value <= innerDiameter) throw new CalcException(activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(innerDiameter, LengthUnit.um, preferredLengthUnit)));
		outerDiameter = value;
		fitSquareWidthSpacing(traceWidth/traceSpacing);
		return;
	case "RW" : { // Trace width
		// Width limit from the same stacking across the height. Defaults: (40000 + 200) / 4 − 200
		// = 9850.
		double limit = (rectHeight+traceSpacing)/Math.ceil(turnCount)-traceSpacing;
		if (limit <= value) throw new CalcException(activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(limit, LengthUnit.um, preferredLengthUnit)));
		traceWidth = value;
		calcSquareOuter();
		return;}
	case "SI" : // Inner diameter
		if (value >= outerDiameter) throw new CalcException(activity.getString(R.string.SchExMustLessThan1, UnitFormatter.formatConverted(outerDiameter, LengthUnit.um, preferredLengthUnit)));
		innerDiameter = value;
		fitSquareWidthSpacing(traceWidth/traceSpacing);
		return;
	case "SO" : // Outer diameter
		if (value <= innerDiameter) throw new CalcException(activity.getString(R.string.SchExMustGreaterThan1, UnitFormatter.formatConverted(innerDiameter, LengthUnit.um, preferredLengthUnit)));
		outerDiameter = value;
		fitSquareWidthSpacing(traceWidth/traceSpacing);
		return;
	case "SS" : // Trace spacing
		traceSpacing = value;
		calcSquareOuter();
		return;
	case "ST" : // Turns
		if (value < 1.0) throw new CalcException(activity.getString(R.string.SchExMustNotLessThan1, "1"));
		turnCount = value;
		calcSquareOuter();
		return;
	case "SW" : // Trace width
		traceWidth = value;
		calcSquareOuter();
		return;
	case "TL" : // Length
		traceLength = value;
		return;
	case "TW" : // Trace width
		traceWidth = value;
		return;
	default : return;}
	// Reached only by BI and BO, refitting double-spiral width and spacing to the new diameters at
	// their current ratio.
	fitBiSquareWidthSpacing(traceWidth/traceSpacing);}

/**
 * Rewrites every keyed text from the current fields: TextLabel keys pick a formatted value or
 * computed inductance, Dimension labels a length in the preferred unit. Keys without a case hit
 * continue and keep their text. type is the spinner position, passed on to the square formulas for
 * SR.
 */
private void refreshShapeLabels(int type) {
	for (Shape shape : (ArrayList<Shape>) shapes) {
		if (shape instanceof TextLabel) {
			TextLabel tl = (TextLabel)shape;
			String s;
			switch (tl.key) {
			case "F" : // Frequency
				s = activity.getString(R.string.PlanarIndInFreq1, UnitFormatter.formatHertz(frequency)); break;
			case "BL" : { // Inductance
				String s1 = UnitFormatter.formatHenry(inductance);
				// Double-spiral inductance and turns are shown as "x + x", one value per spiral.
				s = activity.getString(R.string.PlanarIndInInd1, s1+" + "+s1); break;}
			case "BR" : {
				double x = calcOuterInductance(), y = calcInnerInductance();
				// Shows calcOuterInductance, calcInnerInductance and their ratio y/x.
				s = UnitFormatter.formatHenry(x)+" / "+UnitFormatter.formatHenry(y)+" / "+UnitFormatter.formatScientific(y/x); break;}
			case "BS" :
			case "MS" :
			case "OG" :
			case "RS" :
			case "SS" : // Trace spacing
				s = activity.getString(R.string.PlanarIndS1, UnitFormatter.formatConverted(traceSpacing, LengthUnit.um, preferredLengthUnit)); break;
			case "BT" : { // Turns
				String s1 = UnitFormatter.formatScientific(turnCount);
				s = activity.getString(R.string.PlanarIndTurns1, s1+" + "+s1); break;}
			case "BW" :
			case "MW" :
			case "OW" :
			case "RW" :
			case "SW" : // Trace width
				s = activity.getString(R.string.PlanarIndW1, UnitFormatter.formatConverted(traceWidth, LengthUnit.um, preferredLengthUnit)); break;
			case "MA" : // Area
				s = "A: "+UnitFormatter.formatConverted(area, LengthUnit.um, preferredLengthUnit); break;
			case "MR" :
				s = activity.getString(R.string.PlanarIndInd1, UnitFormatter.formatHenry(calcMeanderInductance(turnCount, traceWidth, traceSpacing, area, meanderHeight))); break;
			case "MT" :
			case "RO" :
			case "ST" : // Turns
				s = activity.getString(R.string.PlanarIndTurns1, UnitFormatter.formatScientific(turnCount)); break;
			case "OR" :
				s = activity.getString(R.string.PlanarIndInd1, UnitFormatter.formatHenry(calcLoopInductance())); break;
			case "OT" :
			case "RT" : // Thickness
				s = activity.getString(R.string.PlanarIndThick1, UnitFormatter.formatConverted(thickness, LengthUnit.um, preferredLengthUnit)); break;
			case "RR" : {
				// Inner height uses the same ring span as calcSquareOuter. Defaults: 40000 − 2800
				// = 37200.
				double innerHeight = rectHeight-(Math.ceil(turnCount)*(traceWidth+traceSpacing)-traceSpacing)*2.0;
				// Three estimates: calcRectSpiralInductance, then current-sheet and monomial
				// results, each averaged over the width pair and the height pair, both with the
				// type 1 constants.
				s = UnitFormatter.formatHenry(calcRectSpiralInductance())+" / "
					+UnitFormatter.formatHenry((calcCurrentSheetInductance(1, turnCount, innerDiameter, outerDiameter)+calcCurrentSheetInductance(1, turnCount, innerHeight, rectHeight))/2.0)+" / "
					+UnitFormatter.formatHenry((calcMonomialInductance(1, turnCount, traceWidth, traceSpacing, innerDiameter, outerDiameter)
						+calcMonomialInductance(1, turnCount, traceWidth, traceSpacing, innerHeight, rectHeight))/2.0); break;}
			case "SL" : // Inductance
				s = activity.getString(R.string.PlanarIndInInd1, UnitFormatter.formatHenry(inductance)); break;
			case "SR" :
				// Wheeler, current-sheet and monomial estimates of the same geometry; spinner
				// position 1 or 2 selects their type 1/2 constants.
				s = UnitFormatter.formatHenry(calcWheelerInductance(type, turnCount, innerDiameter, outerDiameter))+" / "
					+UnitFormatter.formatHenryNoSpace(calcCurrentSheetInductance(type, turnCount, innerDiameter, outerDiameter))+" / "
					+UnitFormatter.formatHenryNoSpace(calcMonomialInductance(type, turnCount, traceWidth, traceSpacing, innerDiameter, outerDiameter)); break;
			case "TR" :
				s = activity.getString(R.string.PlanarIndInd1, UnitFormatter.formatHenry(calcWireInductance(traceLength, traceWidth, thickness, frequency))); break;
			default : continue;}
			tl.setText(s);
		} else if (shape instanceof Dimension) {
			Dimension ds = (Dimension)shape;
			double x;
			switch (ds.label) {
			case "BI" :
			case "RI" :
			case "SI" : // Inner diameter
				x = innerDiameter; break;
			case "BO" :
			case "OU" :
			case "RU" :
			case "SO" : // Outer diameter
				x = outerDiameter; break;
			case "MH" : // Height
				x = meanderHeight; break;
			case "OH" :
			case "RH" : // Height
				x = rectHeight; break;
			case "TL" : // Length
				x = traceLength; break;
			case "TT" : // Thickness
				x = thickness; break;
			case "TW" : // Trace width
				x = traceWidth; break;
			default : continue;}
			ds.setText(UnitFormatter.formatConverted(x, LengthUnit.um, preferredLengthUnit));}}}

/**
 * Current-sheet inductance between diameters moved one pitch in, the same bounds the double-spiral
 * solves use.
 */
private double calcOuterInductance() {
	double ts = traceWidth+traceSpacing;
	return calcCurrentSheetInductance(2, turnCount, innerDiameter+ts, outerDiameter-ts);
}

private double calcInnerInductance() {
	// Half the current-sheet inductance of twice the turns over the full diameters, less
	// calcOuterInductance.
	return calcCurrentSheetInductance(2, turnCount*2.0, innerDiameter, outerDiameter)/2.0-calcOuterInductance();
}

/**
 * Draws two interleaved spirals in different colours after setBiSquareDefaults, so drawing and
 * fields match. The second is the first reflected through the point (262.5, 237.5): the first's
 * top bar at x 37.5–437.5, y 12.5–37.5 maps to the second's bottom bar at x 87.5–487.5, y
 * 437.5–462.5. Each pass shortens the next bars by 100.
 */
private ArrayList buildBiSquareShapes(boolean reverse) {
	setBiSquareDefaults(reverse);
	ArrayList shapes = new ArrayList<>();
	float len = 425.0F, bottom = 462.5F, left = 37.5F, right2 = 462.5F, top2 = 12.5F;
	for (int n = 0; n < 2; ++n) {
		float top = bottom - len - 25.0F;
		shapes.add(new RoundRect(-3773584, left, top, left + 25.0F, bottom));
		float bottom2 = top2 + len + 25.0F;
		float right2End = right2 + 25.0F;
		shapes.add(new RoundRect(-7976128, right2, top2, right2End, bottom2));
		float inner = len - 50.0F;
		if (n > 0) inner -= 50.0F;
		float right = left + inner + 25.0F;
		shapes.add(new RoundRect(-3773584, left, top, right, top + 25.0F));
		float left2 = right2 - inner;
		shapes.add(new RoundRect(-7976128, left2, bottom2 - 25.0F, right2End, bottom2));
		bottom = top + inner + 25.0F;
		shapes.add(new RoundRect(-3773584, right - 25.0F, top, right, bottom));
		top2 = bottom2 - inner - 25.0F;
		shapes.add(new RoundRect(-7976128, left2, top2, left2 + 25.0F, bottom2));
		len = inner - 100.0F;
		left = right - len - 25.0F;
		shapes.add(new RoundRect(-3773584, left, bottom - 25.0F, right, bottom));
		right2 = left2 + len;
		shapes.add(new RoundRect(-7976128, left2, top2, right2 + 25.0F, top2 + 25.0F));
	}
	shapes.add(new Dimension("BW", 1, "W", 462.5F, 487.5F, 462.5F, 507.5F));
	shapes.add(new Dimension("BS", 1, "S", 62.5F, 87.5F, 462.5F, 507.5F));
	shapes.add(new Dimension("BO", 1, 37.5F, 487.5F, 12.5F, -32.5F));
	shapes.add(new Dimension("BI", 1, 212.5F, 312.5F, 215.0F, 260.0F));
	shapes.add(new TextLabel("BS", 137.5F, 475.0F));
	shapes.add(new TextLabel("BW", 137.5F, 500.0F));
	shapes.add(new TextLabel("BT", 125.0F, 530.0F));
	// As in the square layout, only the forward variant gets the BL inductance input.
	if (!reverse) shapes.add(new TextLabel("BL", 125.0F, 555.0F));
	shapes.add(new TextLabel(262.5F, -50.0F, activity.getString(R.string.CalcHdrPcbIndIndMutualCoupling), 2));
	shapes.add(new TextLabel("BR", 262.5F, -75.0F, 2));
	return shapes;
}

private static double calcCurrentSheetInductance(int type, double turns, double inner, double outer) {
	// Square defaults: 4 turns between 500 and 4000 give mean 2250, fill 0.7778 and a bracket of
	// 0.9788 + 0.1400 + 0.0786 = 1.1974, so 7.9796e-13·16·2250·1.1974 ≈ 34.4 nH.
	double sum = inner+outer, mean = sum/2.0, fill = (outer-inner)/sum;
	// For types 1 and 2 the leading constant equals 1.27 × 1.2566370624663596e-06 × 1e-6 / 2. This
	// is what lets calcTurns and the BT/ST edits invert this formula exactly. Diameters are
	// in micrometres and fill is (outer−inner)/(outer+inner). Unknown types return -1.
	if (type == 1 || type == 2) return 7.979645346661382e-13*turns*turns*mean*(Math.log(2.07/fill)+0.18*fill+0.13*fill*fill);
	double k, term, factor;
	switch (type) {
	case 8:
	case 9:
		k = 6.848671990441659e-13*turns*turns*mean;
		term = Math.log(2.23/fill)+0.0*fill;
		factor = 0.17;
		break;
	case 10:
	case 11:
		k = 6.723008284195023e-13*turns*turns*mean;
		term = Math.log(2.29/fill)+0.0*fill;
		factor = 0.19;
		break;
	case 12:
	case 13:
		k = 6.283185312331798e-13*turns*turns*mean;
		term = Math.log(2.46/fill)+0.0*fill;
		factor = 0.2;
		break;
	default:
		return -1.0;
	}
	return k*(term+factor*fill*fill);
}

private static double calcMeanderInductance(double turns, double width, double spacing, double area, double height) {
	// Power law in area, height, turns, spacing and width, in their stored units. Meander
	// defaults: 1.273·17.00·4.643·17.26·0.555·2.66e-12 ≈ 2.56 nH.
	return Math.pow(area, 0.0603)*2.66e-12*Math.pow(height, 0.4429)*Math.pow(turns, 0.954)*Math.pow(spacing, 0.606)*Math.pow(width, -0.173);}

private double calcWheelerInductance(int type, double turns, double inner, double outer) {
	// Returns c0/(1 + factor·fill). Square defaults: 16·2.9405e-12·2250 ≈ 1.0586e-7 divided by 1 +
	// 2.75·0.7778 ≈ 3.139 gives ≈ 33.7 nH.
	double turnsSquared = turns*turns, a = inner+outer, mean = a/2.0, fill = (outer-inner)/a;
	double c0, factor;
	switch (type) {
	case 1:
	case 2:
		c0 = turnsSquared*2.9405307261712807e-12*mean;
		factor = 2.75;
		break;
	case 8:
	case 9:
		c0 = turnsSquared*2.927964355546618e-12*mean;
		factor = 3.82;
		break;
	case 10:
	case 11:
		c0 = turnsSquared*2.827433390549309e-12*mean;
		factor = 3.55;
		break;
	default:
		return -1.0;
	}
	return c0/(fill*factor+1.0);}

private double calcMonomialInductance(int type, double turns, double width, double spacing, double inner, double outer) {
	// Power law in outer diameter, width, mean diameter t, turns and spacing; types 8 to 11 have
	// their own coefficients and exponents, and unknown types return -1.
	double t = (inner+outer)/2.0;
	double k, pow;
	if (type == 1 || type == 2) {
		k = Math.pow(outer, -1.21)*1.62e-12*Math.pow(width, -0.147)*Math.pow(t, 2.4)*Math.pow(turns, 1.78);
		pow = Math.pow(spacing, -0.03);
	} else {
		double c, e;
		switch (type) {
		case 8:
		case 9:
			c = Math.pow(outer, -1.24)*1.2800000000000002e-12*Math.pow(width, -0.174)*Math.pow(t, 2.47);
			e = 1.77;
			break;
		case 10:
		case 11:
			c = Math.pow(outer, -1.12)*1.3300000000000002e-12*Math.pow(width, -0.163)*Math.pow(t, 2.43);
			e = 1.75;
			break;
		default:
			return -1.0;
		}
		k = c*Math.pow(turns, e);
		pow = Math.pow(spacing, -0.049);
	}
	return k*pow;}

private static double calcWireInductance(double len, double w, double t, double freq) {
	// Bracket: ln(2l/(w+t)) + (w+t)/(4l) + 0.5 + 0.028·ln(min(min(w,t), skin)/min(w,t)). The last
	// term is zero while skin is at least the smaller side and negative below. Wire defaults at
	// 100 MHz: skin ≈ 6.52 < 35, term ≈ −0.047, bracket ≈ 3.440, times 2e-13·10000 ≈ 6.88 nH.
	double muCalc = w+t,
			skin = Math.sqrt(1.0/(freq*235.29136911490917))*1E06,
			wt = Math.min(w, t);
	return 2.0000000016399997e-13*len*(Math.log(2.0*len/muCalc)+muCalc/(len*4.0)+0.5+Math.log(Math.min(wt, skin)/wt)*0.028);}

/**
 * Fixed eleven-bar meander picture; only the labels carry values. The forward variant shows the ML
 * input label and the reverse one the MR result, and onItemSelected always passes true.
 */
private ArrayList buildMeanderShapes(boolean reverse) {
	setMeanderDefaults();
	ArrayList shapes = new ArrayList<>();
	shapes.add(new RoundRect(-3773584, 25.0F, -12.5F, 112.5F, 12.5F));
	shapes.add(new RoundRect(-3773584, 87.5F, -12.5F, 112.5F, 112.5F));
	shapes.add(new RoundRect(-3773584, 87.5F, 87.5F, 187.5F, 112.5F));
	shapes.add(new RoundRect(-3773584, 162.5F, -112.5F, 187.5F, 112.5F));
	shapes.add(new RoundRect(-3773584, 162.5F, -112.5F, 262.5F, -87.5F));
	shapes.add(new RoundRect(-3773584, 237.5F, -112.5F, 262.5F, 112.5F));
	shapes.add(new RoundRect(-3773584, 237.5F, 87.5F, 337.5F, 112.5F));
	shapes.add(new RoundRect(-3773584, 312.5F, -112.5F, 337.5F, 112.5F));
	shapes.add(new RoundRect(-3773584, 312.5F, -112.5F, 412.5F, -87.5F));
	shapes.add(new RoundRect(-3773584, 387.5F, -112.5F, 412.5F, 12.5F));
	shapes.add(new RoundRect(-3773584, 387.5F, -12.5F, 487.5F, 12.5F));
	shapes.add(new Dimension("MA", 1, "A", 25.0F, 100.0F, -12.5F, -52.5F));
	shapes.add(new Dimension("MW", 1, "W", 87.5F, 112.5F, 112.5F, 152.5F));
	shapes.add(new Dimension("MS", 1, "S", 175.0F, 250.0F, 112.5F, 152.5F));
	shapes.add(new Dimension("MH", 3, -100.0F, 100.0F, 325.0F, 365.0F, 50.0F));
	shapes.add(new TextLabel("MA", 25.0F, -77.5F));
	shapes.add(new TextLabel("MS", 270.0F, 122.5F));
	shapes.add(new TextLabel("MW", 270.0F, 147.5F));
	shapes.add(new TextLabel("MT", 206.25F, 187.5F));
	shapes.add(reverse ? new TextLabel("MR", 256.25F, -150.0F, 2) : new TextLabel("ML", 206.25F, 212.5F));
	return shapes;
}

private static double calcStripInductance(double len, double dist) {
	// Returns 2l·(asinh(l/d) − sqrt((d/l)² + 1) + d/l), with asinh written as ln(x + sqrt(x² +
	// 1)). calcLoopInductance uses it for opposite sides of length l spaced d apart. Example: l =
	// d = 1 gives 2·(0.8814 − 1.4142 + 1) ≈ 0.934.
	double aspect = len/dist, r = dist/len;
	double log = Math.log(aspect+Math.sqrt(aspect*aspect+1.0));
	return len*2.0*(log-Math.sqrt(r*r+1.0)+r);}

// start value for the outer diameter search
private static double calcOuterGuess(int type, double l, double turns, double d) {
	// Outer diameter from the calcWheelerInductance relation at fixed turns and inner diameter, taken as
	// the root of a quadratic. k is the fill factor plus one (2.75 +
	// 1 = 3.75), and 14.0625, 23.2324 and 20.7025 are k squared. The second term inside t is the
	// fill factor times c (2.75 × 2.9405e-06 ≈ 8.0865e-06). A non-positive discriminant returns
	// -1.
	double turnsSquared = turns*turns;
	double c, rootTerm, scaledInductance, k;
	switch (type) {
	case 1:
	case 2: {
		double t = (250000.0*l*14.0625-8.086459496971023e-06*d*turnsSquared)*l;
		if (t <= 0.0) return -1.0;
		double root = Math.sqrt(t)*2000.0;
		c = 2.940530726171281e-06;
		rootTerm = root-d*2.940530726171281e-06*turnsSquared;
		scaledInductance = l*1E06;
		k = 3.75;
		break;}
	case 8:
	case 9: {
		double t = (250000.0*l*23.2324-1.1184823838188081e-05*d*turnsSquared)*l;
		if (t <= 0.0) return -1.0;
		double root = Math.sqrt(t)*2000.0;
		c = 2.927964355546618e-06;
		rootTerm = root-d*2.927964355546618e-06*turnsSquared;
		scaledInductance = l*1E06;
		k = 4.82;
		break;}
	case 10:
	case 11: {
		double t = (250000.0*l*20.7025-1.0037388536450047e-05*d*turnsSquared)*l;
		if (t <= 0.0) return -1.0;
		double root = Math.sqrt(t)*2000.0;
		c = 2.827433390549309e-06;
		rootTerm = root-d*2.827433390549309e-06*turnsSquared;
		scaledInductance = l*1E06;
		k = 4.55;
		break;}
	default:
		return -1.0;
	}
	// The result seeds RootFinder.newton in the BL and SL solves, in the same micrometre scale as
	// the diameters.
	return (rootTerm+scaledInductance*k)/(turnsSquared*c);}

/**
 * Draws the trace as a long bar with a shorter bar in a second colour, which the TT dimension
 * spans; TL, TW and TT hold the editable sizes and the F label the frequency.
 */
private ArrayList buildWireShapes(boolean reverse) {
	setWireDefaults();
	ArrayList shapes = new ArrayList<>();
	shapes.add(new RoundRect(-3773584, 0.0F, 50.0F, 100.0F, 250.0F));
	shapes.add(new RoundRect(-7976128, 0.0F, 0.0F, 100.0F, 50.0F));
	shapes.add(new Dimension("TW", 1, 0.0F, 100.0F, 0.0F, -45.0F));
	shapes.add(new Dimension("TL", 3, 50.0F, 250.0F, 100.0F, 145.0F));
	shapes.add(new Dimension("TT", 3, 0.0F, 50.0F, 100.0F, 145.0F));
	shapes.add(new TextLabel("F", 0.0F, 275.0F));
	// The TR result appears only in the reverse variant, the one onItemSelected builds.
	if (reverse) shapes.add(new TextLabel("TR", 95.0F, -75.0F, 2));
	return shapes;
}

/**
 * One open loop: the top is split into two bars, x 37.5–150 and 200–312.5, leaving the gap that
 * the OG dimension marks.
 */
private ArrayList buildOneTurnShapes(boolean reverse) {
	setOneTurnDefaults();
	ArrayList shapes = new ArrayList<>();
	shapes.add(new RoundRect(-3773584, 37.5F, 12.5F, 150.0F, 37.5F));
	shapes.add(new RoundRect(-3773584, 37.5F, 12.5F, 62.5F, 337.5F));
	shapes.add(new RoundRect(-3773584, 37.5F, 312.5F, 312.5F, 337.5F));
	shapes.add(new RoundRect(-3773584, 287.5F, 12.5F, 312.5F, 337.5F));
	shapes.add(new RoundRect(-3773584, 200.0F, 12.5F, 312.5F, 37.5F));
	shapes.add(new Dimension("OW", 1, "W", 287.5F, 312.5F, 337.5F, 377.5F, 25.0F));
	shapes.add(new Dimension("OU", 1, 37.5F, 312.5F, 337.5F, 417.5F));
	shapes.add(new Dimension("OH", 5, 12.5F, 337.5F, 312.5F, 352.5F));
	shapes.add(new Dimension("OG", 1, "S", 150.0F, 200.0F, 37.5F, 77.5F));
	shapes.add(new TextLabel("OG", 62.5F, 350.0F));
	shapes.add(new TextLabel("OW", 62.5F, 375.0F));
	shapes.add(new TextLabel("OT", 100.0F, 450.0F));
	shapes.add(new TextLabel("OR", 195.0F, -25.0F, 2));
	return shapes;
}

/**
 * Lengths are scaled by 1e-4 (micrometres to centimetres). l1 is each half of the gapped side, l2
 * the two vertical sides and l3 the closed side, all less the trace widths. calcStripTerm gives
 * the self terms; a combination of calcStripInductance terms for opposite sides is doubled and
 * subtracted, and 1e-9 scales the total. Defaults: l1 ≈ 7.366, l2 ≈ 24.892, l3 ≈ 18.424.
 */
private double calcLoopInductance() {
	double w = traceWidth,
		len = thickness*0.0001,
		gap = traceSpacing,
		outer = outerDiameter,
		l1 = (outer-gap-w-w)*0.0001/2.0,
		l2 = (rectHeight-w-w)*0.0001,
		l3 = (outer-w-w)*0.0001,
		hw = w*0.0001;
	double self = calcStripTerm(l1, hw, len)
			+calcStripTerm(l1, hw, len)
			+calcStripTerm(l2, hw, len)*2.0
			+calcStripTerm(l3, hw, len);
	double t = calcStripInductance(l3, l2);
	double sum = calcStripInductance(l1, l2)+t;
	double l = l1+gap*0.0001;
	return (self-((sum-calcStripInductance(l, l2))/2.0+(calcStripInductance(l1, l2)+t-calcStripInductance(l, l2))/2.0+calcStripInductance(l2, l3))*2.0)*1e-09;
}

/**
 * Draws a two-pass rectangular spiral, 275 wide by 325 high at the outset, with each bar 50
 * shorter than the one before, after setRectDefaults.
 */
private ArrayList buildRectShapes(boolean reverse) {
	setRectDefaults();
	ArrayList shapes = new ArrayList<>();
	float len = 325.0F, width = 275.0F, bottom = 362.5F, left = 37.5F;
	for (int n = 0; n < 2; ++n) {
		float top = bottom - len - 25.0F;
		shapes.add(new RoundRect(-3773584, left, top, left + 25.0F, bottom));
		if (n > 0) len -= 50.0F;
		float right = left + width + 25.0F;
		shapes.add(new RoundRect(-3773584, left, top, right, top + 25.0F));
		bottom = top + len + 25.0F;
		shapes.add(new RoundRect(-3773584, right - 25.0F, top, right, bottom));
		float inner = width - 50.0F;
		left = right - inner - 25.0F;
		shapes.add(new RoundRect(-3773584, left, bottom - 25.0F, right, bottom));
		len -= 50.0F;
		width = inner - 50.0F;
	}
	shapes.add(new Dimension("RW", 1, "W", 312.5F, 337.5F, 362.5F, 407.5F));
	shapes.add(new Dimension("RS", 1, "S", 62.5F, 87.5F, 362.5F, 407.5F));
	shapes.add(new Dimension("RH", 5, 12.5F, 362.5F, 337.5F, 382.5F));
	shapes.add(new Dimension("RU", 1, 37.5F, 337.5F, 12.5F, -32.5F));
	shapes.add(new Dimension("RI", 1, 112.5F, 262.5F, 187.5F, 232.5F));
	shapes.add(new TextLabel("RO", 125.0F, 137.5F));
	shapes.add(new TextLabel("RS", 137.5F, 375.0F));
	shapes.add(new TextLabel("RW", 137.5F, 400.0F));
	if (!reverse) shapes.add(new TextLabel("SL", 100.0F, 455.0F));
	shapes.add(new TextLabel("RT", 100.0F, 430.0F));
	shapes.add(new TextLabel(210.0F, -50.0F, activity.getString(R.string.CalcHdrPcbIndNXPCSAME), 2));
	shapes.add(new TextLabel("RR", 210.0F, -75.0F, 2));
	return shapes;
}

private double calcRectSpiralInductance() {
	// d = 2(t + w)/π. a and b are height and width less one ring span og, as in calcSquareOuter,
	// and diag is their diagonal. Defaults: og = 2800, a = 37200, b = 17200, diag ≈ 40984; the
	// bracket is scaled by turns^1.8 and 4e-13.
	double d = (thickness+traceWidth)*2.0/3.141592653589793;
	double og = Math.ceil(turnCount)*(traceWidth+traceSpacing)-traceSpacing;
	double a = rectHeight-og;
	double b = outerDiameter-og;
	double diag = Math.sqrt(a*a+b*b);
	double ab = a*2.0*b;
	double ta = Math.log(ab/((a+diag)*d))*a;
	double tb = Math.log(ab/(d*(b+diag)))*b;
	double sum = a+b;
	return Math.pow(turnCount, 1.8)*4.0000000032799995e-13*(ta+tb-(sum-diag)*2.0+sum/4.0);
}

@Override
public final void onRemove(int index) {}

/**
 * Called when a shape is tapped. The key picks the field to edit and builds a Component with type
 * code -18 for frequency, 7 for inductance, -38 for turns or -36 for lengths. Length values are
 * converted from micrometres to the preferred unit and carry that unit in extra for onClick.
 */
@Override
public final void onEntry(int index, Shape s) {
	if (s instanceof TextLabel) {
		String key = ((TextLabel)s).getLabel();
		switch (key) {
		case "F" : // Frequency
			pendingEdit = new Component(null, key, -18, frequency, frequency); break;
		case "BL" :
		case "SL" : // Inductance
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbInductance), 7, inductance, inductance); break;
		case "BS" :
		case "MS" :
		case "OG" :
		case "RS" :
		case "SS" : // Trace spacing
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbTS), -36, preferredLengthUnit.apply(traceSpacing, LengthUnit.um), preferredLengthUnit); break;
		case "BT" :
		case "MT" :
		case "RO" :
		case "ST" : // Turns
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbTurns), -38, turnCount, turnCount); break;
		case "BW" :
		case "MW" :
		case "OW" :
		case "RW" :
		case "SW" : // Trace width
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbTW), -36, preferredLengthUnit.apply(traceWidth, LengthUnit.um), preferredLengthUnit); break;
		case "MA" : // Area
			pendingEdit = new Component(null, key, "A", -36, preferredLengthUnit.apply(area, LengthUnit.um), preferredLengthUnit); break;
		case "OT" :
		case "RT" : // Thickness
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbThick), -36, preferredLengthUnit.apply(thickness, LengthUnit.um), preferredLengthUnit); break;
		default : break;}
	} else if (s instanceof Dimension) {
		String key = ((Dimension)s).label;
		switch (key) {
		case "BI" :
		case "RI" :
		case "SI" : // Inner diameter
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbInD), -36, preferredLengthUnit.apply(innerDiameter, LengthUnit.um), preferredLengthUnit); break;
		case "BO" :
		case "SO" : // Outer diameter
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbOutD), -36, preferredLengthUnit.apply(outerDiameter, LengthUnit.um), preferredLengthUnit); break;
		case "BS" :
		case "MS" :
		case "OG" :
		case "RS" :
		case "SS" : // Trace spacing
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbTS), -36, preferredLengthUnit.apply(traceSpacing, LengthUnit.um), preferredLengthUnit); break;
		case "BW" :
		case "MW" :
		case "OW" :
		case "RW" :
		case "SW" :
		case "TW" : // Trace width
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbTW), -36, preferredLengthUnit.apply(traceWidth, LengthUnit.um), preferredLengthUnit); break;
		case "MA" : // Area
			pendingEdit = new Component(null, key, "A", -36, preferredLengthUnit.apply(area, LengthUnit.um), preferredLengthUnit); break;
		case "MH" : // Height
			pendingEdit = new Component(null, key, "H", -36, preferredLengthUnit.apply(meanderHeight, LengthUnit.um), preferredLengthUnit); break;
		case "OH" :
		case "RH" : // Height
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbTS), -36, preferredLengthUnit.apply(rectHeight, LengthUnit.um), preferredLengthUnit); break;
		case "OU" :
		case "RU" : // Outer width
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbTS), -36, preferredLengthUnit.apply(outerDiameter, LengthUnit.um), preferredLengthUnit); break;
		case "TL" : // Length
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbLength), -36, preferredLengthUnit.apply(traceLength, LengthUnit.um), preferredLengthUnit); break;
		case "TT" : // Thickness
			pendingEdit = new Component(null, key, activity.getString(R.string.CalcLblPcbThick), -36, preferredLengthUnit.apply(thickness, LengthUnit.um), preferredLengthUnit); break;
		default : break;}}
	// The dialog gets this fragment as listener; onClick then applies or discards pendingEdit.
	if (pendingEdit != null) ValueEditDialog2.showEditor(activity, this, false, pendingEdit, null, null, null);}

@Override
public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	this.activity = getActivity();
	typeSpinner = new Spinner(activity);
	// Suffix marking the reverse variants: positions 0, 2, 4, 5, 6 and 7, exactly those onClick
	// sends to storeEdit.
	String rs = ", "+activity.getString(R.string.CalcLblPcbIndReverse);
	typeSpinner.setAdapter(UiHelper.createArrayAdapter(activity, new String[] {
		activity.getString(R.string.CalcLblPcbIndRectWire)+rs,
		activity.getString(R.string.CalcLblPcbIndSquare),
		activity.getString(R.string.CalcLblPcbIndSquare)+rs,
		activity.getString(R.string.CalcLblPcbIndBiSquare),
		activity.getString(R.string.CalcLblPcbIndBiSquare)+rs,
		activity.getString(R.string.CalcLblPcbIndRectSpiral)+rs,
		activity.getString(R.string.CalcLblPcbIndRectOneTurn)+rs,
		activity.getString(R.string.CalcLblPcbIndMeander)+rs}));
	schematicView = new SchematicView(activity, this, true);
	LinearLayout layout = new LinearLayout(activity);
	layout.setOrientation(LinearLayout.VERTICAL);
	layout.addView(typeSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	layout.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	typeSpinner.setOnItemSelectedListener(this);
	// SOFT_INPUT_ADJUST_NOTHING keeps the window from resizing when the keyboard opens, so the
	// schematic keeps its size.
	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	return layout;}

@Override
public final void onItemSelected(AdapterView parent, View view, int position, long id) {
	// Each selection rebuilds the shapes, which also resets the fields to that layout's defaults,
	// and fills the label texts before handing the list to the view.
	if (parent == typeSpinner) {
		switch (position) {
		case 0 : shapes = buildWireShapes(true); break;
		case 1 : shapes = buildSquareShapes(false); break;
		case 2 : shapes = buildSquareShapes(true); break;
		case 3 : shapes = buildBiSquareShapes(false); break;
		case 4 : shapes = buildBiSquareShapes(true); break;
		case 5 : shapes = buildRectShapes(true); break;
		case 6 : shapes = buildOneTurnShapes(true); break;
		case 7 : shapes = buildMeanderShapes(true); break;
		default : break;}
		refreshShapeLabels(position);
		schematicView.setSchematic(shapes);}}

@Override
public final void onNothingSelected(AdapterView parent) {}}
