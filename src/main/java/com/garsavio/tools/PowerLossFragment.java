/*
 * Lets the user pick one of six periodic waveforms, tap a dimension on its drawn schematic to edit
 * peak, RMS, mean, pulse time, period or the two trapezoid levels, and see the resulting
 * conduction power loss and temperature rise. All waveform quantities live in shared double fields
 * that the per-waveform setters keep consistent with each other. Control runs from onItemSelected,
 * which rebuilds the schematic and recomputes from a kept value, to onEntry, which opens a value
 * editor, to onClick, which validates the entry and dispatches to the setter matching
 * waveformIndex. updateDisplay then writes every dimension label and the loss header. The
 * schematic list must be built before any updateDisplay call, because it iterates that list.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.util.Listener;
import drawing.ArrowedLine;
import drawing.Dimension;
import drawing.Ellipse;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

/**
 * The Fragment related to power losses calculation.
 */
public final class PowerLossFragment extends BaseToolFragment
implements Listener, View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher {

	/**
	 * Parameter fields for forward voltage drop, series resistance and thermal resistance; every
	 * edit re-runs updateDisplay through afterTextChanged.
	 */
	private EditText vdropEdit, rseriesEdit, tresEdit;
	private Button powerLossButton;
	private TableLayout paramsTable;
	private TextView powerLossText;
	private SchematicView schematicView;

	/**
	 * Display names indexed by position: 0 peak, 1 "Va", 2 "Vb", 3 RMS, 4 mean, 5 "t", 6 "T". They
	 * are used for the schematic text labels and as editor titles. The Dimension labels that drive
	 * the switches are the fixed English strings, not these.
	 */
	private final String[] quantityLabels = {

		TheApp.loadString(R.string.CalcLblPeak), "Va", "Vb", TheApp.loadString(R.string.CalcLblRms),
		TheApp.loadString(R.string.CalcLblMean), "t", "T"
	};

	private Activity activity = null;
	/**
	 * Shape list currently shown by schematicView; updateDisplay rewrites the text of its
	 * Dimension elements in place, so it must be non-null before the first updateDisplay call.
	 */
	private ArrayList<Shape> schematic;
	/**
	 * Set by onEntry for the dimension being edited and cleared at the end of every onClick, so a
	 * stray OK click without a preceding tap does nothing.
	 */
	private Component selectedProperty = null;
	/**
	 * Spinner position of the current waveform; the same 0 to 5 order is used by onClick,
	 * onItemSelected and resetDefaults to choose a builder or setter.
	 */
	private int waveformIndex = 0;

	/**
	 * For the trapezoid this field holds the Vb level, which is why both "Peak" and "Vb" read it
	 * in updateDisplay and onEntry.
	 */
	private double peakValue = 0.0;
	/**
	 * The Va level; only the trapezoid formulas read or write it.
	 */
	private double secondaryVoltage = 0.0;
	private double rmsValue = 0.0;
	private double meanValue = 0.0;
	/**
	 * Pulse time and period in seconds, shown with formatSeconds. With these defaults t is half of
	 * T, the ratio used in the worked numbers below.
	 */
	private double pulseTime = 0.01;
	private double period = 0.02;


	/**
	 * Full-wave schematic: three half-sine arcs 125 units high sit on the time axis. The Peak
	 * dimension spans 525 - 400 = 125, matching that height, and the RMS one spans 88, close to
	 * 125 / sqrt(2).
	 */
	private ArrayList<Shape> buildFullWaveSchematic() {
		ArrayList <Shape> elements = new ArrayList<>();

		// Axis polyline from (0, 150) down to the origin and out to (575, 0), with arrow ends
		// added by withArrows.
		ArrowedLine timeAxis = new ArrowedLine(Shape.colorFrame, 3.0f,
                                            new float [] {0.0f, 0.0f, 575.0f}, new float [] {150.0f, 0.0f, 0.0f});
		elements.add(timeAxis.withArrows(2, 2));
		
		elements.add(new Ellipse(50.0f, 0.0f, 50.0f, 125.0f, 180.0f, 180.0f, Shape.colorGrid, 7.0f));
		elements.add(new Ellipse(150.0f, 0.0f, 50.0f, 125.0f, 180.0f, 180.0f, Shape.colorGrid, 7.0f));
		elements.add(new Ellipse(250.0f, 0.0f, 50.0f, 125.0f, 180.0f, 180.0f, Shape.colorGrid, 7.0f));

		// Dimensions given as a difference keep both the top coordinate and the spanned height
		// visible in the call.
		Dimension avgDimension = new Dimension("Mean", 3, 0.0f, 350.0f - 283.0f, 0.0f, 325.0f);
		elements.add(avgDimension);
		Dimension rmsDimension = new Dimension("RMS", 3, 0.0f, 425.0f - 337.0f, 0.0f, 425.0f);
		elements.add(rmsDimension);
		Dimension peakDimension = new Dimension("Peak", 3, 0.0f, 525.0f - 400.0f, 0.0f, 525.0f);
		elements.add(peakDimension);


		// Text labels are drawn from quantityLabels rather than the Dimension names, so they
		// follow the app language.
		elements.add(new TextLabel(350.0f, 105.0f, quantityLabels[0]));
		elements.add(new TextLabel(350.0f, 68.0f, quantityLabels[3]));
		elements.add(new TextLabel(250.0f, 47.0f, quantityLabels[4], 2));
		return elements;
	}

	/**
	 * Half-wave schematic: two arcs at x 50 and 250 joined by a flat segment from 100 to 200,
	 * showing the conducting half and the idle gap of each period.
	 */
	private ArrayList<Shape> buildHalfWaveSchematic() {
		ArrayList <Shape> elements = new ArrayList<>();
		ArrowedLine timeAxis = new ArrowedLine(Shape.colorFrame, 3.0f, new float [] {0.0f, 0.0f, 575.0f}, new float [] {150.0f, 0.0f, 0.0f});
		elements.add(timeAxis.withArrows(2, 2));
		
		elements.add(new Ellipse(50.0f, 0.0f, 50.0f, 125.0f, 180.0f, 180.0f, Shape.colorGrid, 7.0f));
		elements.add(new Ellipse(250.0f, 0.0f, 50.0f, 125.0f, 180.0f, 180.0f, Shape.colorGrid, 7.0f));

		// Flat zero-level segment between the two arcs, standing for the non-conducting part of
		// the period.
		elements.add(new Line(Shape.colorGrid, 7.0f, new float [] {100.0f, 200.0f}, new float [] {0.0f, 0.0f}));

		// Pulse dimension spans 100 units and the period dimension 200, the same 1 : 2 ratio as
		// the default t and T.
		Dimension pulseDimension = new Dimension("t", 1, 0.0f, 100.0f, 0.0f, -40.0f);
		elements.add(pulseDimension);

		Dimension periodDimension = new Dimension("T", 1, 0.0f, 200.0f, 0.0f, -80.0f);
		elements.add(periodDimension);


		Dimension avgDimension = new Dimension("Mean", 3, 0.0f, 50.0f, 0.0f, 325.0f);
		elements.add(avgDimension);

		Dimension rmsDimension = new Dimension("RMS", 3, 0.0f, 75.0f, 0.0f, 425.0f);
		elements.add(rmsDimension);

		Dimension peakDimension = new Dimension("Peak", 3, 0.0f, 125.0f, 0.0f, 525.0f);
		elements.add(peakDimension);


		elements.add(new TextLabel(350.0f, 105.0f, quantityLabels[0]));
		elements.add(new TextLabel(350.0f, 55.0f, quantityLabels[3]));
		elements.add(new TextLabel(250.0f, 20.0f, quantityLabels[4], 2));
		return elements;
	}

	/**
	 * Phase-controlled schematic: each arc is drawn thin over its full span and thick over the
	 * part after a vertical edge, marking where conduction starts in each half cycle.
	 */
	private ArrayList<Shape> buildPhCtrFullWaveSchematic() {
		ArrayList <Shape> elements = new ArrayList<>();

		ArrowedLine timeAxis = new ArrowedLine(Shape.colorFrame, 3.0f, new float [] {0.0f, 0.0f, 575.0f}, new float [] {150.0f, 0.0f, 0.0f});
		elements.add(timeAxis.withArrows(2, 2));
		
		// Thin outline of the whole half cycle, drawn under the thick conducting section.
		elements.add(new Ellipse(50.0f, 0.0f, 50.0f, 125.0f, 180.0f, 45.0f, Shape.colorGrid, 0.1f));
		elements.add(new Ellipse(150.0f, 0.0f, 50.0f, 125.0f, 180.0f, 45.0f, Shape.colorGrid, 0.1f));
		elements.add(new Ellipse(250.0f, 0.0f, 50.0f, 125.0f, 180.0f, 45.0f, Shape.colorGrid, 0.1f));

		elements.add(new Ellipse(50.0f, 0.0f, 50.0f, 125.0f, 225.0f, 135.0f, Shape.colorGrid, 7.0f));
		elements.add(new Ellipse(150.0f, 0.0f, 50.0f, 125.0f, 225.0f, 135.0f, Shape.colorGrid, 7.0f));
		elements.add(new Ellipse(250.0f, 0.0f, 50.0f, 125.0f, 225.0f, 135.0f, Shape.colorGrid, 7.0f));

		// Vertical edges at x 15, 115 and 215 rise to 90 units, where each thick conducting arc
		// begins.
		elements.add(new Line(Shape.colorGrid, 7.0f, new float [] {15.0f, 15.0f}, new float [] {90.0f, 0.0f}));
		elements.add(new Line(Shape.colorGrid, 7.0f, new float [] {115.0f, 115.0f}, new float [] {90.0f, 0.0f}));
		elements.add(new Line(Shape.colorGrid, 7.0f, new float [] {215.0f, 215.0f}, new float [] {90.0f, 0.0f}));

		// The pulse dimension starts at 65 + 50 = 115 and reaches 200, covering only the
		// conducting part of one half cycle.
		Dimension pulseDimension = new Dimension("t", 1, 65.0f + 50.0f, 200.0f, 0.0f, -40.0f);
		elements.add(pulseDimension);

		Dimension periodDimension = new Dimension("T", 1, 0.0f, 200.0f, 0.0f, -80.0f);
		elements.add(periodDimension);


		Dimension avgDimension = new Dimension("Mean", 3, 0.0f, 350.0f - 283.0f, 0.0f, 325.0f);
		elements.add(avgDimension);

		Dimension rmsDimension = new Dimension("RMS", 3, 0.0f, 425.0f - 337.0f, 0.0f, 425.0f);
		elements.add(rmsDimension);

		Dimension peakDimension = new Dimension("Peak", 3, 0.0f, 525.0f - 400.0f, 0.0f, 525.0f);
		elements.add(peakDimension);


		elements.add(new TextLabel(350.0f, 105.0f, quantityLabels[0]));
		elements.add(new TextLabel(350.0f, 68.0f, quantityLabels[3]));
		elements.add(new TextLabel(250.0f, 47.0f, quantityLabels[4], 2));
		return elements;
	}

	/**
	 * Square-wave schematic: one polyline traces two 125-unit pulses 100 wide in a 200-unit
	 * period. The Mean dimension (62) and RMS dimension (88) are near 125 * 0.5 and 125 *
	 * sqrt(0.5).
	 */
	private ArrayList<Shape> buildSquareWaveSchematic() {
		ArrayList <Shape> elements = new ArrayList<>();
		ArrowedLine timeAxis = new ArrowedLine(Shape.colorFrame, 3.0f, new float [] {0.0f, 0.0f, 575.0f}, new float [] {150.0f, 0.0f, 0.0f});
		elements.add(timeAxis.withArrows(2, 2));

		// Paired x and y arrays: the points go up at 0, across to 100, down, flat to 200, then
		// repeat once.
		elements.add(new Line(Shape.colorGrid, 7.0f, new float [] {0.0f, 0.0f, 100.0f, 100.0f, 200.0f, 200.0f, 300.0f, 300.0f}, new float [] {0.0f, 125.0f, 125.0f, 0.0f, 0.0f, 125.0f, 125.0f, 0.0f}));

		Dimension pulseDimension = new Dimension("t", 1, 0.0f, 100.0f, 0.0f, -40.0f);
		elements.add(pulseDimension);

		Dimension periodDimension = new Dimension("T", 1, 0.0f, 200.0f, 0.0f, -80.0f);
		elements.add(periodDimension);


		Dimension avgDimension = new Dimension("Mean", 3, 0.0f, 62.0f, 0.0f, 325.0f);
		elements.add(avgDimension);

		Dimension rmsDimension = new Dimension("RMS", 3, 0.0f, 88.0f, 0.0f, 425.0f);
		elements.add(rmsDimension);

		Dimension peakDimension = new Dimension("Peak", 3, 0.0f, 125.0f, 0.0f, 525.0f);
		elements.add(peakDimension);


		elements.add(new TextLabel(350.0f, 105.0f, quantityLabels[0]));
		elements.add(new TextLabel(350.0f, 68.0f, quantityLabels[3]));
		elements.add(new TextLabel(250.0f, 42.0f, quantityLabels[4], 2));
		return elements;
	}

	/**
	 * Trapezoid schematic: each pulse ramps from 100 units at its start to 125 at its end. This is
	 * why Va (start level) spans 100 and Vb (end level) spans 125.
	 */
	private ArrayList<Shape> buildTrapezoidalSchematic() {
		ArrayList <Shape> elements = new ArrayList<>();

		ArrowedLine timeAxis = new ArrowedLine(Shape.colorFrame, 3.0f, new float [] {0.0f, 0.0f, 625.0f}, new float [] {150.0f, 0.0f, 0.0f});
		elements.add(timeAxis.withArrows(2, 2));

		// Second pulse starts at x 150, so the drawn period is 150 while the pulse is 100.
		elements.add(new Line(Shape.colorGrid, 7.0f, new float [] {0.0f, 0.0f, 100.0f, 100.0f, 100.0f + 50.0f, 100.0f + 50.0f, 100.0f + 150.0f, 100.0f + 150.0f}, new float [] {0.0f, 100.0f, 125.0f, 0.0f, 0.0f, 100.0f, 125.0f, 0.0f}));

		Dimension pulseDimension = new Dimension("t", 1, 0.0f, 100.0f, 0.0f, -40.0f);
		elements.add(pulseDimension);

		// 100 + 100 - 50 = 150, the distance between the two pulse starts in the polyline above.
		Dimension periodDimension = new Dimension("T", 1, 0.0f, 100.0f + 100.0f - 50.0f, 0.0f, -80.0f);
		elements.add(periodDimension);


		Dimension avgDimension = new Dimension("Mean", 3, 0.0f, 325.0f - 275.0f, 0.0f, 275.0f);
		elements.add(avgDimension);

		Dimension rmsDimension = new Dimension("RMS", 3, 0.0f, 425.0f - 350.0f, 0.0f, 375.0f);
		elements.add(rmsDimension);

		Dimension vaDimension = new Dimension("Va", 3, 0.0f, 475.0f - 375.0f, 0.0f, 475.0f);
		elements.add(vaDimension);

		Dimension vbDimension = new Dimension("Vb", 3, 0.0f, 575.0f - 450.0f, 0.0f, 575.0f);
		elements.add(vbDimension);


		// The trapezoid shows Vb and Va labels instead of a peak label, since it has no "Peak"
		// dimension.
		elements.add(new TextLabel(300.0f, 105.0f, quantityLabels[2]));
		elements.add(new TextLabel(300.0f, 80.0f, quantityLabels[1]));
		elements.add(new TextLabel(300.0f, 68.0f - 13.0f, quantityLabels[3]));
		elements.add(new TextLabel(200.0f, 30.0f, quantityLabels[4], 2));
		return elements;
	}

	/**
	 * Triangle schematic: a ramp from 0 to 125 over the 100-unit pulse, an instant drop, a flat
	 * gap to 200, then the next ramp.
	 */
	private ArrayList<Shape> buildTriangleSchematic() {
		ArrayList <Shape> elements = new ArrayList<>();
		ArrowedLine timeAxis = new ArrowedLine(Shape.colorFrame, 3.0f, new float [] {0.0f, 0.0f, 575.0f}, new float [] {150.0f, 0.0f, 0.0f});
		elements.add(timeAxis.withArrows(2, 2));

		// Six points: rise to (100, 125), drop to zero, flat to 200, rise to (300, 125), drop.
		elements.add(new Line(Shape.colorGrid, 7.0f, new float [] {0.0f,  100.0f, 100.0f, 200.0f, 300.0f, 300.0f}, new float [] {0.0f, 125.0f, 0.0f, 0.0f, 125.0f, 0.0f}));

		Dimension pulseDimension = new Dimension("t", 1, 0.0f, 100.0f, 0.0f, -40.0f);
		elements.add(pulseDimension);

		Dimension periodDimension = new Dimension("T", 1, 0.0f, 200.0f, 0.0f, -80.0f);
		elements.add(periodDimension);


		Dimension avgDimension = new Dimension("Mean", 3, 0.0f, 50.0f, 0.0f, 325.0f);
		elements.add(avgDimension);

		Dimension rmsDimension = new Dimension("RMS", 3, 0.0f, 425.0f - 363.0f, 0.0f, 425.0f);
		elements.add(rmsDimension);

		Dimension peakDimension = new Dimension("Peak", 3, 0.0f, 125.0f, 0.0f, 525.0f);
		elements.add(peakDimension);


		elements.add(new TextLabel(350.0f, 105.0f, quantityLabels[0]));
		elements.add(new TextLabel(350.0f, 42.0f, quantityLabels[3]));
		// Unlike the other builders this mean label uses the three-argument TextLabel constructor.
		elements.add(new TextLabel(120.0f, 68.0f - 38.0f, quantityLabels[4]));
		return elements;
	}


	/**
	 * Takes the current visibility and flips it: passing GONE expands the table and header,
	 * passing VISIBLE collapses them. Other values change nothing but still refresh the display.
	 */
	private void toggleParamsTable(int visibility) {
		if (visibility == View.GONE) {
			Drawable drawableIco = UiHelper.loadTintedDrawable(activity, R.drawable.ico_history_expanded);
			powerLossButton.setCompoundDrawablesWithIntrinsicBounds(drawableIco, null, null, null);
			paramsTable.setVisibility(View.VISIBLE);
			powerLossText.setVisibility(View.VISIBLE);
		} else if (visibility == View.VISIBLE) {
			Drawable drawableIco = UiHelper.loadTintedDrawable(activity, R.drawable.ico_history_collapsed);
			powerLossButton.setCompoundDrawablesWithIntrinsicBounds(drawableIco, null, null, null);
			paramsTable.setVisibility(View.GONE);
			powerLossText.setVisibility(View.GONE);
		}
		// Refresh is required because updateDisplay formats dimension values in amperes while the
		// table is visible and in volts while it is hidden.
		updateDisplay();
		schematicView.invalidate();
	}

	/**
	 * Sinusoidal full-wave relations, each derived from the edited quantity. Example: RMS 230
	 * gives peak 230 * 1.414 = 325.3 and mean 230 * 2.828 / 3.1416 = 207.1. Labels other than
	 * Peak, RMS and Mean fall through and change nothing.
	 */
	private void setFullWaveValues(String quantityLabel, double quantityValue) {
		switch (quantityLabel) {
			case "Peak":
				peakValue = quantityValue;
				rmsValue = quantityValue / Math.sqrt(2.0);
				meanValue = 2.0 * quantityValue / Math.PI;
			break;
			case "RMS":
				rmsValue = quantityValue;
				peakValue = Math.sqrt(2.0) * quantityValue;
				meanValue = quantityValue * Math.sqrt(8.0) / Math.PI;
			break;
			case "Mean":
				meanValue = quantityValue;
				peakValue = Math.PI * quantityValue / 2.0;
				rmsValue = Math.PI * quantityValue / Math.sqrt(8.0);
			break;
		}
	}

	/**
	 * Half-sine pulse of length t repeating every T. The formulas are rms = peak * sqrt(t / 2T)
	 * and mean = 2 * peak * t / (pi * T). With t = 0.01 and T = 0.02 that gives rms = peak / 2 and
	 * mean = peak / pi, e.g. 325.3 becomes 162.6 and 103.5.
	 */
	private void setHalfWaveValues(String quantityLabel, double quantityValue) {
		switch (quantityLabel) {
			case "T":
				period = quantityValue;
				// The pulse may fill at most half the period, so a shorter T pulls t down to T / 2
				// before recomputing.
				if ((quantityValue / 2.0) < pulseTime) {
					pulseTime = quantityValue / 2.0;
				}
				// Uses quantityValue, which equals the period just stored.
				rmsValue = peakValue * Math.sqrt(pulseTime / (quantityValue * 2.0));
				meanValue = peakValue * 2.0 * pulseTime / (period * Math.PI);
			break;
			case "t":
			    // Pulse time
			    pulseTime = quantityValue;
			    // Symmetric rule for editing t: a pulse longer than half the period stretches T to
			    // 2t.
			    if ((quantityValue * 2.0) > period) {
                    period = quantityValue * 2.0;
                }
				rmsValue = peakValue * Math.sqrt(quantityValue / (period * 2.0));
				meanValue = peakValue * 2.0 * pulseTime / (period * Math.PI);
			break;

			case "Mean":
				meanValue = quantityValue;
				// Inverse of mean = 2 * peak * t / (pi * T), keeping t and T fixed.
				peakValue = quantityValue * period / pulseTime * Math.PI / 2.0;
				rmsValue = quantityValue * Math.PI / 2.0 * Math.sqrt(period / (pulseTime * 2.0));
			break;

			case "RMS":
				rmsValue = quantityValue;
				peakValue = quantityValue / Math.sqrt(pulseTime / (period * 2.0));
				meanValue = quantityValue * 2.0 / (Math.sqrt(period / (pulseTime * 2.0)) * Math.PI);
			break;

			case "Peak":
				peakValue = quantityValue;
				rmsValue = Math.sqrt(pulseTime / (period * 2.0)) * quantityValue;
				meanValue = quantityValue * 2.0 * pulseTime / (period * Math.PI);
			break;
		}
	}

	/**
	 * Phase-controlled sine. dutyCycle = 1 - 2t / T, where t is the conducting part of each half
	 * period. Then mean = peak * (1 + cos(pi * d)) / pi and rms = peak * sqrt(0.5 * (1 - d) +
	 * sin(2 * pi * d) / (4 * pi)). With t = T / 2, d = 0 and the results equal the full-wave ones.
	 * With t = T / 4, d = 0.5, giving mean = peak / pi and rms = peak / 2.
	 */
	private void setPhCtrFullWaveValues(String quantityLabel, double quantityValue) {
		double dutyCycle;
		switch (quantityLabel) {
			case "T":
				period = quantityValue;
				// The conducting time may not exceed half the period; the clamp keeps dutyCycle at
				// zero or above.
				if (quantityValue < pulseTime * 2.0) {
					pulseTime = quantityValue * 0.5;
				}
				dutyCycle = 1.0 - 2.0 * pulseTime / period;
				meanValue = peakValue * (1.0 + Math.cos(Math.PI * dutyCycle)) / Math.PI;
				rmsValue = peakValue * Math.sqrt(0.5 * (1.0 - dutyCycle) + Math.sin(Math.PI * 2.0 * dutyCycle) / (4.0 * Math.PI));
			break;
			case "t":
			    // Pulse time
                pulseTime = quantityValue;
                if ((quantityValue + quantityValue) > period) {
                    period = quantityValue + quantityValue;
                }
                dutyCycle = 1.0 - 2.0 * pulseTime / period;
                meanValue = peakValue * (1.0 + Math.cos(Math.PI * dutyCycle)) / Math.PI;
				rmsValue = peakValue * Math.sqrt(0.5 * (1.0 - dutyCycle) + Math.sin(Math.PI * 2.0 * dutyCycle) / (4.0 * Math.PI));
			break;

			case "Mean":
				meanValue = quantityValue;
                dutyCycle = 1.0 - 2.0 * pulseTime / period;
				// Inverse of the mean formula at the current duty cycle; rms is then derived from
				// the new peak.
				peakValue = quantityValue / ((1.0 + Math.cos(Math.PI * dutyCycle)) / Math.PI);
				rmsValue = peakValue * Math.sqrt(0.5 * (1.0 - dutyCycle) + Math.sin(Math.PI * 2.0 * dutyCycle) / (4.0 * Math.PI));
			break;

			case "RMS":
				rmsValue = quantityValue;
                dutyCycle = 1.0 - 2.0 * pulseTime / period;
				peakValue = quantityValue / Math.sqrt(0.5 * (1.0 - dutyCycle) + Math.sin(Math.PI * 2.0 * dutyCycle) / (4.0 * Math.PI));
				meanValue = peakValue * (1.0 + Math.cos(Math.PI * dutyCycle)) / Math.PI;
			break;

			case "Peak":
				peakValue = quantityValue;
                dutyCycle = 1.0 - 2.0 * pulseTime / period;
				rmsValue = quantityValue * Math.sqrt(0.5 * (1.0 - dutyCycle) + Math.sin(Math.PI * 2.0 * dutyCycle) / (4.0 * Math.PI));
				meanValue = quantityValue * (1.0 + Math.cos(Math.PI * dutyCycle)) / Math.PI;
			break;
		}
	}

	/**
	 * Rectangular pulse of height peak and width t per period T: rms = peak * sqrt(t / T) and mean
	 * = peak * t / T. Example: RMS 230 at t / T = 0.5 gives peak 230 / 0.707 = 325.3 and mean
	 * 162.6.
	 */
	private void setSquareWaveValues(String quantityLabel, double quantityValue) {
		switch (quantityLabel) {
			case "T":
				period = quantityValue;
				// A full-duty pulse is allowed here: t is clamped to T, not T / 2.
				if (quantityValue < pulseTime) {
					pulseTime = quantityValue;
				}
                rmsValue = peakValue * Math.sqrt(pulseTime / quantityValue);
                meanValue = peakValue * pulseTime / period;
			break;
			case "t":
			    // Pulse time
			    pulseTime = quantityValue;
			    if (quantityValue > period) {
                    period = quantityValue;
                }
				rmsValue = peakValue * Math.sqrt(quantityValue / period);
				meanValue = peakValue * pulseTime / period;
			break;

			case "Mean":
				meanValue = quantityValue;
				peakValue = quantityValue * period / pulseTime;
				rmsValue = quantityValue * Math.sqrt(period / pulseTime);
			break;

			case "RMS":
				rmsValue = quantityValue;
				peakValue = quantityValue / Math.sqrt(pulseTime / period);
				// Equals rms * sqrt(t / T), the mean of a rectangular pulse expressed through its
				// RMS.
				meanValue = quantityValue * pulseTime / Math.sqrt(period * pulseTime);
			break;

			case "Peak":
				peakValue = quantityValue;
				rmsValue = Math.sqrt(pulseTime / period) * quantityValue;
				meanValue = quantityValue * pulseTime / period;
			break;
		}
	}

	/**
	 * Linear ramp from Va at pulse start to Vb (stored in peakValue) at pulse end, then zero until
	 * T. mean = (Va + Vb) * t / (2T) and rms = sqrt((Vb^2 + Vb * Va + Va^2) * t / (3T)). The
	 * defaults Vb 325.3, Va 162.6 and t / T = 0.5 give mean 122.0 and rms sqrt(185150 / 6) =
	 * 175.7.
	 */
	private void setTrapezoidalValues(String quantityLabel, double quantityValue) {
		double ratio;
		double largerValue;
		switch (quantityLabel) {
			// Period.
			case "T":
				period = quantityValue;
				if (quantityValue < pulseTime) {
					pulseTime = quantityValue;
				}
				// Both results use the possibly clamped pulseTime, so shortening T below t also
				// shortens the pulse.
				meanValue = (peakValue + secondaryVoltage) * pulseTime / (2.0 * period);
				rmsValue = Math.sqrt((peakValue * peakValue + peakValue * secondaryVoltage
                        + secondaryVoltage * secondaryVoltage) * pulseTime / (3.0 * quantityValue));
			break;
			// Pulse time.
			case "t":
			    pulseTime = quantityValue;
				if (quantityValue > period) {
					period = quantityValue;
				}
				meanValue = (peakValue + secondaryVoltage) * pulseTime / (2.0 * period);
				rmsValue = Math.sqrt((peakValue * peakValue + peakValue * secondaryVoltage
                        + secondaryVoltage * secondaryVoltage) * pulseTime / (3.0 * period));
			break;

			// Secondary value.
			case "Va":
			    secondaryVoltage = quantityValue;
                meanValue = (peakValue + secondaryVoltage) * pulseTime / (2.0 * period);
                rmsValue = Math.sqrt((peakValue * peakValue + peakValue * secondaryVoltage
                        + secondaryVoltage * secondaryVoltage) * pulseTime / (3.0 * period));
			break;

			// Primary value.
			case "Vb":
			    peakValue = quantityValue;
                meanValue =  (peakValue + secondaryVoltage) * pulseTime / (2.0 * period);
                rmsValue = Math.sqrt((peakValue * peakValue + peakValue * secondaryVoltage
                        + secondaryVoltage * secondaryVoltage) * pulseTime / (3.0 * period));
			break;

			case "Mean":
				meanValue = quantityValue;
                // Ratio of the smaller level to the larger one.
                ratio = (secondaryVoltage > peakValue) ? peakValue / secondaryVoltage : secondaryVoltage / peakValue;
                // Scales both levels together, keeping their ratio, so the mean formula returns
                // quantityValue. Example: mean 100, t / T = 0.5 and ratio 0.5 give largerValue 2 *
                // 100 * 2 / 1.5 = 266.7 and smaller level 133.3.
                largerValue = 2.0 * quantityValue * period / pulseTime / (1.0 + ratio);
				// Whichever level was larger before stays the larger one, so the ramp keeps its
				// direction.
				if (secondaryVoltage > peakValue) {
					peakValue = ratio * largerValue;
					secondaryVoltage = largerValue;
				} else {
					peakValue = largerValue;
					secondaryVoltage = largerValue * ratio;
				}

                rmsValue = Math.sqrt((peakValue * peakValue + peakValue * secondaryVoltage
                        + secondaryVoltage * secondaryVoltage) * pulseTime / (3.0 * period));
			break;

			case "RMS":
				rmsValue = quantityValue;
                // Ratio of the smaller level to the larger one.
                ratio = (secondaryVoltage > peakValue) ? peakValue / secondaryVoltage : secondaryVoltage / peakValue;
                // Same ratio-preserving scaling, solved from rms^2 = larger^2 * (1 + r + r^2) * t
                // / (3T).
                largerValue = Math.sqrt(quantityValue * quantityValue * 3.0 * period / pulseTime / (ratio * ratio + ratio + 1.0));
				if (secondaryVoltage > peakValue) {
					peakValue = ratio * largerValue;
					secondaryVoltage = largerValue;
				} else {
					peakValue = largerValue;
					secondaryVoltage = largerValue * ratio;
				}

                meanValue = (peakValue + secondaryVoltage) * pulseTime / (2.0 * period);
			break;
		}
	}


	/**
	 * Sawtooth pulse rising from zero to peak over t, then zero until T: rms = peak * sqrt(t / 3T)
	 * and mean = peak * t / (2T). Example: RMS 127 at t / T = 0.5 gives peak 127 * sqrt(6) = 311.1
	 * and mean 77.8.
	 */
	private void setTriangleValues(String quantityLabel, double quantityValue) {
		switch (quantityLabel) {
			case "T":
				period = quantityValue;
				if (quantityValue < pulseTime) {
					pulseTime = quantityValue;
				}
				// t may equal T here (a continuous sawtooth), so the clamp is to T rather than T /
				// 2.
				rmsValue = peakValue * Math.sqrt(pulseTime / (quantityValue * 3.0));
				meanValue = peakValue * pulseTime / (period * 2.0);
			break;
			case "t":
			    // Pulse time
                pulseTime = quantityValue;
                if (quantityValue > period) {
                    period = quantityValue;
                }
				rmsValue = peakValue * Math.sqrt(quantityValue / (period * 3.0));
				meanValue = peakValue * pulseTime / (period * 2.0);
			break;

			case "Mean":
				meanValue = quantityValue;
                // Inverse of mean = peak * t / (2T).
                peakValue = 2.0 * quantityValue * period / pulseTime;
				rmsValue = 2.0 * quantityValue * Math.sqrt(period / (3.0 * pulseTime));
			break;

			case "RMS":
				rmsValue = quantityValue;
				peakValue = quantityValue / Math.sqrt(pulseTime / (period * 3.0));
				meanValue = quantityValue / Math.sqrt(period * 4.0 / (pulseTime * 3.0));
			break;

			case "Peak":
			    peakValue = quantityValue;
                rmsValue = Math.sqrt(pulseTime / (period * 3.0)) * quantityValue;
                meanValue = quantityValue * pulseTime / (period * 2.0);
			break;
		}
	}

	/**
	 * Pushes the stored quantities into the Dimension texts of the current schematic, then
	 * recomputes the loss header from the three parameter fields. It is called after every value
	 * change, waveform change, table toggle and field edit.
	 */
	private void updateDisplay() {
        // Update the values of the dimensions.
		for (Shape element: schematic) {
			if (element instanceof Dimension) {
				Dimension valueDimension = (Dimension) element;
				String text = null;
				// Dimensions with other labels are skipped by the continue in the default branch,
				// leaving their text untouched.
				switch (valueDimension.label) {
					case "Peak":
					case "Va":
					case "Vb":
					case "RMS":
					case "Mean":
					{
						double quantityValue = 0.0;
						switch (valueDimension.label) {
							case "Peak":
								quantityValue = peakValue;
							break;
							case "Va":
								quantityValue = secondaryVoltage;
							break;
							// Vb is the trapezoid's end level, which is stored in peakValue.
							case "Vb":
								quantityValue = peakValue;
							break;
							case "RMS":
								quantityValue = rmsValue;
							break;
							case "Mean":
								quantityValue = meanValue;
							break;
						}

                        // With the table open the waveform is read as a current, matching the loss
                        // formula that multiplies it by a voltage drop and a resistance.
                        if (isParamsTableVisible()) {
                            // Current.
                            text = UnitFormatter.formatAmpere(quantityValue);
                        } else {
                            // Voltage.
                            text = UnitFormatter.formatVolt(quantityValue);
                        }
					}
					break;

					case "T":
						text = UnitFormatter.formatSeconds(period);
					break;
					case "t":
						text = UnitFormatter.formatSeconds(pulseTime);
					break;
					default:
						continue;
				}

                // Update dimension value.
				valueDimension.setText(text);
			}
		}


		// Check if all parameters required to calculate the power losses are valid.
		try {
            // Voltage drop in diode.
            double forwardDiodeVoltage = UnitFormatter.parseValue(vdropEdit.getText().toString());
            // Series resistance for forwarded current/resistor.
            double seriesResistance = 0.001 * UnitFormatter.parseValue(rseriesEdit.getText().toString());
            // Thermal resistance.
            double tres = UnitFormatter.parseValue(tresEdit.getText().toString());
            // A negative parameter, like an unparseable one, falls through to the "?" header
            // instead of showing a number.
            if (forwardDiodeVoltage >= 0.0 && seriesResistance >= 0.0 && tres >= 0.0) {
                // Conduction losses.
                double powerLoss = forwardDiodeVoltage * meanValue + seriesResistance * rmsValue * rmsValue;
                // Temperature rise is loss times thermal resistance; with the default thermal
                // resistance of 1 it equals the loss in watts.
                double deltaTemp = powerLoss * tres;

                String headerText = TheApp.formatString(R.string.CalcLblPwrLoss2,
                        UnitFormatter.formatWatt(powerLoss),
                        UnitFormatter.formatSignedUnitC(deltaTemp));
                powerLossText.setText(headerText);
                return;
            }
        } catch (Exception ignored) {
        }

		// Otherwise, invalid values were found.
		String headerText = TheApp.formatString(R.string.CalcLblPwrLoss2, "?", "?");
		powerLossText.setText(headerText);
	}


	/**
	 * Also chooses the ampere or volt formatting in updateDisplay and the margin passed to the
	 * editor in onEntry.
	 */
	public boolean isParamsTableVisible() {
		return paramsTable.getVisibility() == View.VISIBLE;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final void afterTextChanged(Editable s) {
		// Recomputes on every edit of any of the three parameter fields, so the header always
		// reflects their current text.
		updateDisplay();
	}

	@Override
	public final void onEntry(int layer, Shape element) {
		// Only Dimension taps open an editor; other shapes are ignored.
		if (!(element instanceof Dimension)) {
			return;
		}
		// Value-quantity editors get -12 while the table is open and -11 when hidden; time editors
		// always get -24.
		final int margin = isParamsTableVisible() ? -12 : -11;
		String quantityLabel = ((Dimension) element).label;
		switch (quantityLabel) {
			case "t":
				// The Dimension label becomes the name onClick passes to the waveform setter, so
				// it must match that setter's case strings.
				selectedProperty = new Component(null, quantityLabel, quantityLabels[5], -24, pulseTime);
			break;
			case "T":
				selectedProperty = new Component(null, quantityLabel, quantityLabels[6], -24, period);
			break;
			case "Peak":
				selectedProperty = new Component(null, quantityLabel, quantityLabels[0], margin, peakValue);
			break;
			case "Va":
                selectedProperty = new Component(null, quantityLabel, quantityLabels[1], margin, secondaryVoltage);
            break;
            case "Vb":
                selectedProperty = new Component(null, quantityLabel, quantityLabels[2], margin, peakValue);
            break;
			case "RMS":
				selectedProperty = new Component(null, quantityLabel, quantityLabels[3], margin, rmsValue);
			break;
			case "Mean":
				selectedProperty = new Component(null, quantityLabel, quantityLabels[4], margin, meanValue);
			break;
		}
		
		// The editor reports back through onClick on this fragment, which applies or rejects the
		// value.
		if (selectedProperty != null) {
			ValueEditDialog2.showEditor(activity, this, false, selectedProperty, null, null, null);
		}
	}

	@Override
	public final void onRemove(int index) {
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the whole UI in code: toggle button, parameter table, loss header, waveform
		// spinner and schematic, stacked vertically with the schematic taking the remaining
		// height.
		activity = this.getActivity();

		// Waveform selector.
		Spinner schematicSpinner = new Spinner(activity);
		// Order must stay aligned with waveformIndex handling: 0 full-wave, 1 phase-controlled, 2
		// half-wave, 3 square, 4 trapezoid, 5 triangle.
		String[] waveformNames = {
            TheApp.loadString(R.string.CalcLblFullWave),
            TheApp.loadString(R.string.CalcLblPhCtrFullWave),
            TheApp.loadString(R.string.CalcLblHalfWave),
            TheApp.loadString(R.string.CalcLblSquareWave),
            TheApp.loadString(R.string.CalcLblTrapezoidalWave),
            TheApp.loadString(R.string.CalcLblTriangleWave)
        };
		schematicSpinner.setAdapter(UiHelper.createArrayAdapter(activity, waveformNames));
		schematicSpinner.setOnItemSelectedListener(this);

		
		// Togglable power loss parameters table.
        ViewGroup.LayoutParams tableRowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Zero width with weight 1 splits each table row into three equal columns.
        TableRow.LayoutParams columnParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        
        // Clicks on this button reach onClick, which identifies it by its string resource id.
        powerLossButton = UiHelper.createTextButton(activity, R.string.CalcBtnPwrLosses, this);
        powerLossButton.setMinHeight(0);
		powerLossButton.setMinimumHeight(0);
	    vdropEdit = UiHelper.createNumberField(activity, 1);
	    rseriesEdit = UiHelper.createNumberField(activity, 2);
	    tresEdit = UiHelper.createNumberField(activity, 3);
        powerLossText = UiHelper.createHeaderView(activity);

		// Listeners are attached before resetDefaults runs, so its setText calls already trigger
		// updateDisplay.
		vdropEdit.addTextChangedListener(this);
		rseriesEdit.addTextChangedListener(this);
		tresEdit.addTextChangedListener(this);
		
		TableLayout elementParamsTableLayout = new TableLayout(activity);
		    // Header parameters table row.
		    TableRow elementParamsTableRow1 = new TableRow(activity);
			elementParamsTableRow1.addView(UiHelper.createHeaderView(activity, R.string.CalcHdrVdrop), columnParams);
			elementParamsTableRow1.addView(UiHelper.createHeaderView(activity, R.string.CalcHdrRseries), columnParams);
			elementParamsTableRow1.addView(UiHelper.createHeaderView(activity, R.string.CalcHdrTres), columnParams);
			elementParamsTableLayout.addView(elementParamsTableRow1, tableRowParams);
			    // Data parameters table row.
			    TableRow elementParamsTableRow2 = new TableRow(activity);
				elementParamsTableRow2.addView(vdropEdit, columnParams);
				elementParamsTableRow2.addView(rseriesEdit, columnParams);
				elementParamsTableRow2.addView(tresEdit, columnParams);
			elementParamsTableLayout.addView(elementParamsTableRow2, tableRowParams);
		paramsTable = elementParamsTableLayout;
	
		// Schematic.
		schematicView = new SchematicView(activity, this, true);
		
		
		LinearLayout rootLayout = new LinearLayout(activity);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
		    rootLayout.addView(powerLossButton, tableRowParams);
		    rootLayout.addView(elementParamsTableLayout, tableRowParams);
		    rootLayout.addView(powerLossText, tableRowParams);
		    rootLayout.addView(schematicSpinner, tableRowParams);
		    // Height 0 with weight 1 lets the schematic fill the space left under the other views.
		    rootLayout.addView(schematicView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));


        // The schematic must exist before toggleParamsTable, because toggleParamsTable calls
        // updateDisplay, which iterates it.
        waveformIndex = 0;
        schematic = buildFullWaveSchematic();
        schematicView.setSchematic(schematic);
		// Passing VISIBLE collapses the table, so the fragment starts with the loss parameters
		// hidden and values shown as volts.
		toggleParamsTable(View.VISIBLE);

		
        // Apply the default values to all dimensions and calculate the rest of the parameters.
        resetDefaults();
        
	    // Keep the layout from resizing when the keyboard is shown.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		return rootLayout;
	}
	
	@Override
	public final void onClick(View view) {
		// Editor OK: values of zero or below are rejected with an error message and no state
		// changes. Otherwise the value goes to the setter for the current waveform.
		if (view.getId() == R.string.BtnPropOkId && selectedProperty != null) {
            try {
                // Reject zero and negative values.
                if (selectedProperty.baseValue <= 0.0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, selectedProperty.name));
                }

                // Cases follow the spinner order; an index outside 0 to 5 applies nothing but
                // still refreshes.
                switch (waveformIndex) {
                    case 0:
                        setFullWaveValues(selectedProperty.name, selectedProperty.baseValue);
                    break;
                    case 1:
                        setPhCtrFullWaveValues(selectedProperty.name, selectedProperty.baseValue);
                    break;
                    case 2:
                        setHalfWaveValues(selectedProperty.name, selectedProperty.baseValue);
                    break;
                    case 3:
                        setSquareWaveValues(selectedProperty.name, selectedProperty.baseValue);
                    break;
                    case 4:
                        setTrapezoidalValues(selectedProperty.name, selectedProperty.baseValue);
                    break;
                    case 5:
                        setTriangleValues(selectedProperty.name, selectedProperty.baseValue);
                    break;
                }


                // Text must be refreshed before invalidate so the redraw shows the new values.
                updateDisplay();
                schematicView.invalidate();
            } catch (CalcException ex) {
                UiHelper.showErrorMessage(activity, ex.getMessage());
            }
		}
        // Cleared on every click, including the toggle button, so each edit needs a fresh tap on a
        // dimension.
        selectedProperty = null;
		
		// Passes the current visibility, which toggleParamsTable then flips.
		if (view.getId() == R.string.CalcBtnPwrLosses) {
			toggleParamsTable(paramsTable.getVisibility());
		}
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		// Switching waveform keeps the current peak and period and rederives the rest for the new
		// shape, rather than resetting to defaults.
		waveformIndex = position;
		switch (position) {
			case 0: // Full-wave rectifier
			    schematic = buildFullWaveSchematic();
                // Full-wave has no time dimensions, so it is recomputed from peak alone.
                setFullWaveValues("Peak", peakValue);
			break;
            case 1: // Phase-controlled full-wave rectifier
                schematic = buildPhCtrFullWaveSchematic();
                // Recomputing through "T" also reapplies the pulse clamp of the new waveform, e.g.
                // t at most T / 2 here.
                setPhCtrFullWaveValues("T", period);
            break;
			case 2: // Half-wave rectifier
			    schematic = buildHalfWaveSchematic();
				setHalfWaveValues("T", period);
			break;
			case 3: // Square waveform.
			    schematic = buildSquareWaveSchematic();
			    setSquareWaveValues("T", period);
			break;
			case 4: // Trapezoidal waveform.
            {
                schematic = buildTrapezoidalSchematic();
                // Starts the trapezoid with Va at half of the kept peak, a ramp from 50 % to 100 %
                // like the drawing.
                secondaryVoltage = peakValue / 2.0;
                setTrapezoidalValues("T", period);
            }
			break;
			case 5: // Triangle waveform.
			    schematic = buildTriangleSchematic();
			    setTriangleValues("T", period);
			break;
		}

		// Dimension texts are written into the new list before the view receives it.
		updateDisplay();
		schematicView.setSchematic(schematic);
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
		
	}

	@Override
	final void resetDefaults() {
        // Each setText fires afterTextChanged, so updateDisplay runs here with the old waveform
        // values; the final call below corrects them.
        vdropEdit.setText("1");
        rseriesEdit.setText("100");
        tresEdit.setText("1");

        // Times are reset before the setters run because every setter reads pulseTime and period.
        pulseTime = 0.01;
        period = 0.02;

		// Only the current waveform's defaults are applied. The phase-controlled case recomputes
		// from T using whatever peak is already stored.
		switch (waveformIndex) {
			case 0: // Full-wave rectifier.
				setFullWaveValues("RMS", 230.0);
			break;
            case 1: // Phase-controlled full-wave rectifier.
                setPhCtrFullWaveValues("T", 0.02);
            break;
			case 2: // Half-wave rectifier (sine waveform half).
				// Peak 230 * sqrt(2) = 325.3 with t / T = 0.5 gives RMS 162.6 and mean 103.5.
				setHalfWaveValues("Peak", Math.sqrt(2.0) * 230.0);
			break;
			case 3: // Square waveform.
			    setSquareWaveValues("RMS", 230.0);
			break;
			case 4: // Trapezoidal waveform.
			    // Sets both levels directly and lets the "T" case derive mean 122.0 and RMS 175.7
			    // from them.
			    peakValue = 230.0 * Math.sqrt(2.0);
			    secondaryVoltage = peakValue / 2.0;
			    setTrapezoidalValues("T", period);
			break;
			case 5: // Triangular waveform.
			    setTriangleValues("RMS", 127.0);
			break;
		}

        updateDisplay();
        schematicView.invalidate();
	}
}
