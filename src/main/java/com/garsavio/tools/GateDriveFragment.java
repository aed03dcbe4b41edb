/*
 * Computes MOSFET gate-drive figures (turn-on and turn-off times, peak gate currents, driver and
 * switching losses) and shows them on an editable schematic. onCreateView builds the fixed drawing
 * and an E-series spinner, then resetDefaults loads a sample part. A tap on a labeled shape
 * reaches onEntry, which opens a value editor. Its OK button comes back through onClick, which
 * validates the value in applyEdit, runs recalculate and pushes a fresh value list from
 * buildComponents into the view. All methods share the double fields, and the spinner's series
 * supplies the rounding table for Ron and Roff.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

import model.CalcException;
import model.Component;
import model.ESeries;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Labeled;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import app.util.Listener;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

/**
 * Acts as the schematic's tap listener (onEntry), the editor's button listener (onClick) and the
 * series spinner's listener (onItemSelected).
 */
public final class GateDriveFragment extends BaseToolFragment implements Listener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	private Spinner seriesSpinner = null;
	private SchematicView schematic = null;
	/**
	 * Holds the component being edited between onEntry opening the dialog and onClick reading its
	 * baseValue back.
	 */
	private Component pendingComponent = null;
	
	/**
	 * All quantities are in base SI units, as the defaults show (20 nH is written 2e-08, 300 kHz
	 * as 300000.0).
	 */
	private double rmsCurrent = 0, minCurrent = 0, maxCurrent = 0,
			vDs = 0,
			rGate = 0, lOn = 0, cIss = 0, cOss = 0,
			qGd = 0, qG = 0, vMiller = 0, vth = 0, rDs = 0, vDrv = 0, frequency = 0,
			ronMin = 0, ron = 0, roffMin = 0, roff = 0, tOnRise = 0, tOn = 0, tOffFall = 0, tOff = 0, driverPower = 0, switchPower = 0,
			ionPeak = 0, ioffPeak = 0;
	
	/**
	 * Derives every output purely from the input fields, so it must run after each input change
	 * and after updateTimes has settled ron and roff.
	 */
	private void recalculate() {
		// With the defaults, 7.5e-8 C * 4.5 V * 300000 Hz gives about 0.101 W.
		driverPower = qG *vDrv * frequency;
		
		// roff1 is the turn-on loop resistance; roff2 and roff3 are the drive voltage left above
		// threshold and above the plateau.
		double roff1 = ron + rGate, roff2 = vDrv - vth, roff3 = vDrv - vMiller;
		// The log term charges Ciss from threshold to plateau, and the second term moves Qgd at
		// the plateau current (vDrv - vMiller) / R. With R = 2.7 ohm and the defaults this is
		// about 4.5 ns + 29.8 ns = 34.4 ns.
		tOnRise = cIss * roff1 * Math.log(roff2 / roff3) + qGd * roff1 / roff3;
		// Adds the delay for the gate to charge from zero to threshold, so tOn is delay plus rise.
		tOn = cIss * roff1 * Math.log(vDrv / roff2) + tOnRise;
		
		double roff4 = roff + rGate;
		// The plateau is discharged at vMiller / R, then the gate falls from plateau to threshold;
		// vMiller > vth keeps this log positive.
		tOffFall = qGd * roff4 / vMiller + cIss * roff4 * Math.log(vMiller / vth);
		tOff = cIss * roff4 * Math.log(vDrv * vth / (roff2 * roff2)) + tOffFall;
		
		// 2 / e
		double roff5 = 0.7357588823428847;
		// For a critically damped series RLC step the current peaks at 2V / (eR); with 4.5 V and
		// 2.7 ohm that is about 1.23 A.
		ionPeak = vDrv * roff5 / roff1;
		ioffPeak = roff5 * vDrv / roff4;
		// Sums conduction loss, overlap loss during the rise and fall times (weighted by Imin at
		// turn-on and Imax at turn-off), and the energy to charge Ciss and Coss once per cycle.
		switchPower = rmsCurrent * rmsCurrent * rDs +
				(vDs * 0.5 * frequency) * (tOnRise * minCurrent + tOffFall * maxCurrent) +
				cIss * 0.5 * vDrv * vDrv * frequency + cOss * 0.5 * vDs * vDs * frequency;
	}
	
	/**
	 * Recomputes the resistor minima and the chosen Ron and Roff from the loop inductance, Ciss
	 * and Rgate; the times themselves are left to recalculate.
	 */
	private void updateTimes(double []roundTo) {
		// total gate loop resistance for critical damping is 2 * sqrt(L / C)
		double d = 2 *  Math.sqrt(lOn / cIss);
		// The external resistor only needs to supply what Rgate lacks; with the defaults d is
		// about 2.649 ohm, so ronMin is about 1.749 ohm. A large Rgate clamps this to zero.
		ronMin = Math.max(d - rGate, 0);
		// Ron goes through ESeries.ceilingValue, while Roff below goes through roundToNearest.
		ron = ESeries.ceilingValue(ronMin, roundTo);
		
		// Roff's minimum is half of Ron's, so turn-off is driven harder than turn-on.
		roffMin = ronMin / 2;
		roff = ESeries.roundToNearest(roffMin, roundTo);
	}
	
	/**
	 * Rebuilds the full name-to-value list shown on the schematic from the current fields; names
	 * match the shape and text-label names set up in onCreateView.
	 */
	private ArrayList buildComponents() {
		ArrayList components = new ArrayList();
		// Ron and Roff carry both their minimum and their chosen value.
		components.add(new Component(null, "Ron", 1, ronMin, ron));
		components.add(new Component(null, "Roff", 1, roffMin, roff));
		components.add(new Component(null, "Vds", -11, vDs, vDs));
		// Entries with code -49 carry a ready-formatted string instead of numeric values.
		components.add(new Component(null, "Irms", -49, TheApp.formatString(R.string.GateDriveSchInIrms1,
				UnitFormatter.formatAmpere(rmsCurrent))));
		components.add(new Component(null, "Imin", -49, TheApp.formatString(R.string.GateDriveSchInImin1,
				UnitFormatter.formatAmpere(minCurrent))));
		components.add(new Component(null, "Imax", -49, TheApp.formatString(R.string.GateDriveSchInImax1,
				UnitFormatter.formatAmpere(maxCurrent))));
		components.add(new Component(null, "Rds", 1, rDs, rDs));
		components.add(new Component(null, "Vgsth", -49, TheApp.formatString(R.string.GateDriveSchInVth1,
				UnitFormatter.formatVolt(vth))));
		components.add(new Component(null, "Vmiller", -49, TheApp.formatString(R.string.GateDriveSchInVplateau1,
				UnitFormatter.formatVolt(vMiller))));
		components.add(new Component(null, "Ton", -49, TheApp.formatString(R.string.GateDriveSchDelayOnTime2,
				UnitFormatter.formatSeconds(tOnRise), UnitFormatter.formatSeconds(tOn))));
		components.add(new Component(null, "Qgd", -49, TheApp.formatString(R.string.GateDriveSchInQgd1,
				UnitFormatter.formatCoulomb(qGd))));
		components.add(new Component(null, "Toff", -49, TheApp.formatString(R.string.GateDriveSchDelayOffTime2,
				UnitFormatter.formatSeconds(tOffFall), UnitFormatter.formatSeconds(tOff))));
		components.add(new Component(null, "Qg", -49, TheApp.formatString(R.string.GateDriveSchInQg1,
				UnitFormatter.formatCoulomb(qG))));
		components.add(new Component(null, "Rgate", 1, rGate, rGate));
		components.add(new Component(null, "Ciss", -49, TheApp.formatString(R.string.GateDriveSchInCiss1,
				UnitFormatter.formatFarad(cIss))));
		components.add(new Component(null, "Coss", -49, TheApp.formatString(R.string.GateDriveSchInCoss1,
				UnitFormatter.formatFarad(cOss))));
		components.add(new Component(null, "Lon", 7, lOn, lOn));
		// Loff is built from the lOn values, so both inductors show the same inductance.
		components.add(new Component(null, "Loff", 7, lOn, lOn));
		components.add(new Component(null, "Vdrv", -11, vDrv, vDrv));
		components.add(new Component(null, "F", -49, TheApp.formatString(R.string.GateDriveSchInFreq1,
				UnitFormatter.formatHertz(frequency))));
		components.add(new Component(null, "Pdrv", -49, TheApp.formatString(R.string.GateDriveSchDrvPwr1,
				UnitFormatter.formatWatt(driverPower))));
		components.add(new Component(null, "Psw", -49, TheApp.formatString(R.string.GateDriveSchSwPwr1,
				UnitFormatter.formatWatt(switchPower))));
		// Ion and Ioff show only the formatted current, with no resource string around it.
		components.add(new Component(null, "Ion", -49, UnitFormatter.formatAmpere(ionPeak)));
		components.add(new Component(null, "Ioff", -49, UnitFormatter.formatAmpere(ioffPeak)));
		return components;
	}
	
	/**
	 * The spinner's adapter is filled from ESeries.values() in onCreateView, so the selected item
	 * is an ESeries.
	 */
	private ESeries selectedSeries() {
		return (ESeries) seriesSpinner.getSelectedItem();
	}
	
	/**
	 * Validates one edited value against the current fields and stores it. Each check runs before
	 * any assignment, so a rejected edit leaves all state unchanged. Names with no case are
	 * ignored.
	 */
	private void applyEdit(String name, double newVal, double []roundTo) throws CalcException {
		// Every input must be strictly positive, which also keeps the divisions and square root in
		// updateTimes and recalculate defined.
		if (newVal <= 0) {
			throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
		}
		switch (name) {
			case "Ron":
				// On success Roff is reset to half the new Ron, rounded to the series, replacing
				// any Roff chosen earlier.
				if (newVal >= ronMin) {
					ron = newVal;
					roffMin = newVal * 0.5;
					roff = ESeries.roundToNearest(roffMin, roundTo);
				} else {
					throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatResistance(ronMin)));
				}
				break;
				
			case "Roff":
				// Roff may not exceed Ron; an accepted value also becomes roffMin.
				if (newVal <= ron) {
					roffMin = roff = newVal;
				} else {
					throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatResistance(ron)));
				}
				break;
				
			case "Vds":
				vDs = newVal;
				break;
				
			case "Irms":
				rmsCurrent = newVal;
				break;
				
			case "Imin":
				minCurrent = newVal;
				break;
				
			case "Imax":
				maxCurrent = newVal;
				break;
				
			case "Rds":
				rDs = newVal;
				break;
				
			case "Vgsth":
				// Together with the Vmiller and Vdrv cases this keeps vth < vMiller < vDrv, which
				// keeps every log argument in recalculate above one and its denominators nonzero.
				if (newVal < vMiller) {
					vth = newVal;
				} else {
					throw new CalcException(TheApp.loadString(R.string.GateDriveExPlThV));
				}
				break;
				
			case "Vmiller":
				if (newVal <= vth) {
					throw new CalcException(TheApp.loadString(R.string.GateDriveExPlThV));
				} else if (newVal >= vDrv) {
					throw new CalcException(TheApp.loadString(R.string.GateDriveExSwPlV));
				}
				vMiller = newVal;
				break;
				
			case "Qgd":
				// Qgd and Qg check each other so that Qgd stays strictly below Qg.
				if (newVal < qG) {
					qGd = newVal;
				} else {
					throw new CalcException(TheApp.loadString(R.string.GateDriveExChTotDrain));
				}
				break;
				
			case "Qg":
				if (newVal > qGd) {
					qG = newVal;
				} else {
					throw new CalcException(TheApp.loadString(R.string.GateDriveExChTotDrain));
				}
				break;
				
			case "Rgate":
				rGate = newVal;
				// Rgate, Ciss and Lon feed the damping minimum, so Ron and Roff are recomputed and
				// any hand-chosen values are replaced.
				updateTimes(roundTo);
				break;
				
			case "Ciss":
				cIss = newVal;
				updateTimes(roundTo);
				break;
				
			case "Coss":
				cOss = newVal;
				break;
				
			case "Lon":
				lOn = newVal;
				updateTimes(roundTo);
				break;
				
			case "Vdrv":
				if (newVal > vMiller) {
					vDrv = newVal;
				} else {
					throw new CalcException(TheApp.loadString(R.string.GateDriveExSwPlV));
				}
				break;
				
			case "F":
				frequency = newVal;
				break;
		}
	}
	
	/**
	 * Passes the fresh value list to layer 0 and requests a redraw.
	 */
	private void refreshSchematic() {
		schematic.appendToLayer(buildComponents(), 0);
		schematic.invalidate();
	}
	
	@Override
	public void onEntry(int index, Shape sh) {
		// Only labeled shapes are editable. A new Component snapshot of the tapped value is built
		// for the editor, and labels with no case (such as Loff) leave p null.
		if (sh instanceof Labeled) {
			Labeled lb = (Labeled) sh;
			String name = lb.getLabel();
			Component p = null;
			switch (name) {
				case "Ron":
					p = new Component(null, name, 1, ronMin, ron);
					break;
				case "Roff":
					p = new Component(null, name, 1, roffMin, roff);
					break;
				case "Vds":
					p = new Component(null, name, -11, vDs, vDs);
					break;
				case "Irms":
					// Currents, voltages and charges are edited with numeric codes (-12, -11, -25)
					// instead of the -49 text form used for display.
					p = new Component(null, name, -12, rmsCurrent, rmsCurrent);
					break;
				case "Imin":
					p = new Component(null, name, -12, minCurrent, minCurrent);
					break;
				case "Imax":
					p = new Component(null, name, -12, maxCurrent, maxCurrent);
					break;
				case "Rds":
					p = new Component(null, name, 1, rDs, rDs);
					break;
				case "Vgsth":
					p = new Component(null, name, -11, vth, vth);
					break;
				case "Vmiller":
					p = new Component(null, name, -11, vMiller, vMiller);
					break;
				case "Qgd":
					p = new Component(null, name, -25, qGd, qGd);
					break;
				case "Qg":
					p = new Component(null, name, -25, qG, qG);
					break;
				case "Rgate":
					p = new Component(null, name, 1, rGate, rGate);
					break;
				case "Ciss":
					p = new Component(null, name, 4, cIss, cIss);
					break;
				case "Coss":
					p = new Component(null, name, 4, cOss, cOss);
					break;
				case "Lon":
					p = new Component(null, name, 7, lOn, lOn);
					break;
				case "Vdrv":
					p = new Component(null, name, -11, vDrv, vDrv);
					break;
				case "F":
					p = new Component(null, name, -18, frequency, frequency);
					break;
			}
			if (p != null) {
				pendingComponent = p;
			}
			// When p is null the editor opens only if pendingComponent is still set from before.
			if (pendingComponent != null) {
				ValueEditDialog2.showEditor(getActivity(), this, false, pendingComponent, selectedSeries(), null, null);
			}
		}
	}
	
	@Override
	public void onRemove(int index) {}
	
	@Override
	void resetDefaults() {
		rmsCurrent = 5.5;
		minCurrent = 6.0;
		maxCurrent = 8.0;
		vDs = 7.5;
		rGate = 0.9;
		lOn = 2e-08;
		cIss = 1.14e-08;
		cOss = 1.08e-09;
		qG = 7.5e-08;
		qGd = 2.1e-08;
		vMiller = 2.6;
		vth = 2.3;
		rDs = 0.0012;
		vDrv = 4.5;
		frequency = 300000.0;
		// ronMin is set directly here instead of through updateTimes.
		ronMin = 1.8;
		roffMin = ronMin / 2;
		seriesSpinner.setSelected(false);
		// Passing false to setSelection means the spinner does not animate the change.
		seriesSpinner.setSelection(ESeries.E24.ordinal(), false);
		double [] roundTo = ESeries.E24.getValues();
		ron = ESeries.ceilingValue(ronMin, roundTo);
		roff = ESeries.roundToNearest(roffMin, roundTo);
		// Outputs are derived only after ron and roff are rounded to E24.
		recalculate();
		refreshSchematic();
	}
	
	@Override
	public void onClick(View v) {
		// Only the OK button applies the edit. The edited value is read from
		// pendingComponent.baseValue, as written by the editor dialog.
		if (v.getId() == R.string.BtnPropOkId && pendingComponent != null) {
			try {
				applyEdit(pendingComponent.name, pendingComponent.baseValue, selectedSeries().getValues());
				recalculate();
				refreshSchematic();
			} catch (CalcException e) {
				// A rejected value leaves the fields unchanged, so nothing is recalculated.
				UiHelper.showErrorMessage(getActivity(), e.getMessage());
			}
		}
		// Cleared after every click, including cancel, so a later tap starts a new edit.
		pendingComponent = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity act = getActivity();
		ArrayList components = new ArrayList();
		// CompositeShape takes a position, a symbol, a label name and two label offsets.
		components.add(new CompositeShape(50.0F, 100.0F, Shape.voltageSource, "Vdrv", 25.0F, -5.0F, 10.0F, 25.0F));
		components.add(new CompositeShape(700.0F, 50.0F, Shape.voltageSource, "Vds", 10.0F, 25.0F, 10.0F, -40.0F));
		
		components.add(new CompositeShape(75.0F, 150.0F, Shape.switchVertical, TheApp.loadString(R.string.GateDriveSchOn), 0.0F, 25.0F, -50.0F, -30.0F));
		components.add(new CompositeShape(75.0F, 50.0F, Shape.switchVertical, TheApp.loadString(R.string.GateDriveSchOff), 0.0F, -25.0F, -50.0F, -30.0F));
		components.add(new CompositeShape(250.0F, 150.0F, Shape.inductorHorizontal, "Lon", -15.0F, 20.0F, 30.0F, 20.0F));
		components.add(new CompositeShape(250.0F, 50.0F, Shape.inductorHorizontal, "Loff", -15.0F, 20.0F, 30.0F, 20.0F));
		components.add(new CompositeShape(525.0F, 150.0F, Shape.nMosfet, "Q1", 60.0F, 50.0F, TheApp.loadString(R.string.LblMOSFET), 60.0F, 25.0F));
		components.add(new CompositeShape(150.0F, 150.0F, Shape.resistorHorizontal, "Ron", 0.0F, 20.0F, 0.0F, -35.0F));
		components.add(new CompositeShape(150.0F, 50.0F, Shape.resistorHorizontal, "Roff", 0.0F, 20.0F, 0.0F, -35.0F));
		components.add(new CompositeShape(425.0F, 150.0F, Shape.resistorHorizontal, "Rgate", 0.0F, 20.0F, 0.0F, -35.0F));
		components.add(new CompositeShape(550.0F, 75.0F, Shape.resistorVertical, "Rds", 35.0F, -20.0F, 35.0F, -40.0F));
		components.add(new CompositeShape(500.0F, 200.0F, Shape.capacitorVertical, "Cgd", -50.0F, 0.0F, -80.0F, -40.0F));
		components.add(new CompositeShape(500.0F, 50.0F, Shape.capacitorVertical, "Cgs", -50.0F, 0.0F, -80.0F, -40.0F));
		components.add(new CompositeShape(575.0F, 125.0F, Shape.capacitorVertical, "Cds", 10.0F, 0.0F, 5.0F, -40.0F));
		components.add(new CompositeShape(550.0F, 400.0F, Shape.inductorVertical, "L", -25.0F, -50.0F, -25.0F, -75.0F));
		components.add(new CompositeShape(550.0F, 425.0F, Shape.positiveRail, Shape.colorText, "+Vs", -20.0F, 30.0F, 0.0F, 30.0F, 2));
		// Red outlines frame the driver switches (x 10 to 125) and the MOSFET with its parasitics
		// (x 400 to 675).
		components.add(new Line(Shape.colorDanger, new float[]{10.0F, 10.0F, 125.0F, 125.0F, 10.0F}, new float[]{-15.0F, 240.0F, 240.0F, -15.0F, -15.0F}));
		components.add(new Line(Shape.colorDanger, new float[]{400.0F, 400.0F, 675.0F, 675.0F, 400.0F}, new float[]{-15.0F, 240.0F, 240.0F, -15.0F, -15.0F}));
		components.add(new Line(new float[]{375.0F, 375.0F, 400.0F}, new float[]{50.0F, 150.0F, 150.0F}));
		components.add(new Line(new float[]{500.0F, 500.0F}, new float[]{75.0F, 150.0F}));
		components.add(new Line(new float[]{550.0F, 550.0F, 700.0F, 700.0F}, new float[]{225.0F, 275.0F, 275.0F, 100.0F}));
		components.add(new Line(new float[]{500.0F, 575.0F, 575.0F}, new float[]{225.0F, 225.0F, 150.0F}));
		components.add(new Line(new float[]{550.0F, 550.0F}, new float[]{100.0F, 150.0F}));
		components.add(new Line(new float[]{575.0F, 575.0F}, new float[]{0.0F, 100.0F}));
		components.add(new Line(new float[]{50.0F, 50.0F, 700.0F}, new float[]{50.0F, 0.0F, 0.0F}));
		components.add(new Junction(50.0F, 50.0F));
		components.add(new Junction(375.0F, 150.0F));
		components.add(new Junction(500.0F, 0.0F));
		components.add(new Junction(500.0F, 150.0F));
		components.add(new Junction(550.0F, 0.0F));
		components.add(new Junction(550.0F, 225.0F));
		components.add(new Junction(550.0F, 275.0F));
		components.add(new Junction(575.0F, 0.0F));
		// A thin box at y 265 to 475 groups the parameter labels placed inside it below.
		components.add(new Line(Shape.colorTertiary, 0.1F, new float[]{10.0F, 10.0F, 475.0F, 475.0F, 10.0F}, new float[]{265.0F, 475.0F, 475.0F, 265.0F, 265.0F}));
		// These TextLabel names match the names in buildComponents, onEntry and applyEdit.
		components.add(new TextLabel("Imin", 575.0F, 300.0F));
		components.add(new TextLabel("Imax", 575.0F, 340.0F));
		components.add(new TextLabel("Irms", 575.0F, 380.0F));
		components.add(new TextLabel("Vgsth", 50.0F, 450.0F));
		components.add(new TextLabel("Vmiller", 50.0F, 425.0F));
		components.add(new TextLabel("Ciss", 75.0F, 400.0F));
		components.add(new TextLabel("Coss", 75.0F, 375.0F));
		components.add(new TextLabel("Qgd", 50.0F, 350.0F));
		components.add(new TextLabel("Qg", 50.0F, 325.0F));
		components.add(new TextLabel("Ton", 25.0F, 300.0F));
		components.add(new TextLabel("Toff", 25.0F, 275.0F));
		components.add(new TextLabel("F", 150.0F, 225.0F));
		components.add(new TextLabel("Ion", 250.0F, 125.0F));
		components.add(new TextLabel("Ioff", 250.0F, 25.0F));
		components.add(new TextLabel("Pdrv", 25.0F, -50.0F));
		components.add(new TextLabel("Psw", 400.0F, -50.0F));
		seriesSpinner = new Spinner(act);
		seriesSpinner.setAdapter(UiHelper.createArrayAdapter(act, ESeries.values()));
		schematic = new SchematicView(act, this, true);
		// The bounds reach from y -50 to 500 so that the Pdrv and Psw labels above the circuit,
		// and the parameter box below it, fit in the view.
		schematic.setLayerBounds(components, 0.0F, -50.0F, 775.0F, 500.0F);
		LinearLayout mainLayout = new LinearLayout(act);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout linearLayout0 = new LinearLayout(act);
		TextView textView0 = new TextView(act);
		textView0.setText(R.string.SchLblResTol);
		textView0.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		textView0.setTypeface(null, Typeface.BOLD);
		linearLayout0.addView(textView0, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// A width of 0 with weight 1 lets the spinner fill whatever the bold label leaves.
		linearLayout0.addView(seriesSpinner, new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0F));
		mainLayout.addView(linearLayout0, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// A height of 0 with weight 1 gives the schematic all the vertical space under the spinner
		// row.
		mainLayout.addView(schematic, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0, 1.0f));
		
		// The listener is attached only after the defaults are set, so any selection callback
		// finds ronMin and the spinner already filled.
		resetDefaults();
		seriesSpinner.setOnItemSelectedListener(this);
		// Keeps the window from resizing when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return mainLayout;
	}
	
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		// A series change re-rounds only Ron up from its current minimum; Roff is left untouched,
		// and the times, peak currents and losses follow the new Ron.
		double minRon = ESeries.ceilingValue(ronMin, selectedSeries().getValues());
		ron = minRon;
		recalculate();
		refreshSchematic();
	}
	
	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}
