package com.garsavio.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import model.UnitFormatter;
import widgets.PlotView;

import java.util.ArrayList;

/** Note describing the duty-cycle formulas for buck, boost and sepic
 * 
 */
public final class DutyCycleFragment extends NoteFragment implements AdapterView.OnItemSelectedListener
{
  /**
   * Help keys, in the same order as getDutyNames and the onItemSelected cases; the spinner
   * position indexes both arrays.
   */
  private static final String[] DUTIES = {"buck", "boost", "sepic"};
  
  /**
   * Localized labels shown in the spinner and saved as the sub-note.
   */
  static String[] getDutyNames() {
    return new String[] {
      TheApp.loadString(R.string.NoteDutyBuck),
      TheApp.loadString(R.string.NoteDutyBoost),
      TheApp.loadString(R.string.NoteDutySepic)
    };
  }

  private Spinner dutySpinner = null;
  private PlotView graph;
  
  @Override final String getNoteKey() {
    return DUTIES[dutySpinner.getSelectedItemPosition()];
  }

  @Override final String getSubNote() {
    return (String) dutySpinner.getSelectedItem();
  }

  /**
   * Duty cycle in percent on the x axis. Plots the step-down ratio Vin/Vout = 100/d; starting at
   * d=5 caps it at 20, the same top as the boost and SEPIC curves.
   */
  private static ArrayList buckPoints() {
    ArrayList points = new ArrayList();
    for (double d=5.0; d<=100.0; d+=2.0) {
      double ds = 100 / d;
      points.add(new PlotView.Sample(d, new double[] { ds }));
    }
    return points;
  }
  /**
   * Plots Vout/Vin = 100/(100-d). The loop stops at 95, where the value is 20, before the pole at
   * 100.
   */
  private static ArrayList boostPoints() {
    ArrayList points = new ArrayList();
    for (double d=0.0; d<=95.0; d+=2.0) {
      double ds = 100 / (100 - d);
      points.add(new PlotView.Sample(d, new double[] { ds }));
    }
    return points;
  }
  /**
   * Plots Vout/Vin = d/(100-d). The bound is where the value reaches 20; with a step of 2 the last
   * sample is d=94, about 15.7.
   */
  private static ArrayList sepicPoints() {
    ArrayList points = new ArrayList();
    for (double d=0.0; d<=95.23809523809524; d+=2.0) {
      double ds = d / (100 - d);
      points.add(new PlotView.Sample(d, new double[] { ds }));
    }
    return points;
  }

  // plot data for current point selection
  private void plot(ArrayList pts) 
  {
    graph.setData(pts, 1, 0, null, 0, UnitFormatter::formatPercentPlain, UnitFormatter::formatScientific);
  }
  
  // selection change handler: plot the curve of the selected converter type
  @Override public final void onItemSelected(AdapterView av, View view, int i, long id) {
    // Position values follow the DUTIES order. Any other position leaves the current plot
    // unchanged.
    switch (i) {
    case 0:
      plot(buckPoints());
      break;
    case 1:
      plot(boostPoints());
      break;
    case 2:
      plot(sepicPoints());
      break;
    }
  }
  @Override public final void onNothingSelected(AdapterView av) { }

  // On-demand view creation: perform various needed initializations and then set the fragment content
  @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    final Activity ctx = getActivity();
    
    dutySpinner = new Spinner(ctx);
    SafePositionAdapter dutyItemAdapter = new SafePositionAdapter(ctx, getDutyNames());
    dutySpinner.setAdapter(dutyItemAdapter);
 
    // plot of the selected curve
    graph = new PlotView(ctx);
    
    // Build the top-level layout
    LinearLayout layout = new LinearLayout(ctx);
    layout.setOrientation(LinearLayout.VERTICAL);
    
    // Place our controls within it 
    layout.addView(dutySpinner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // Weight 1 with zero height lets the graph take the space under the spinner.
    layout.addView(graph, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    
    // Hook ourselves to event handlers
    dutySpinner.setOnItemSelectedListener(this);
    
    // Select starting duty type
    String d = getArguments().getString("sub");
    // An unknown or missing "sub" selects buck. setSelection then triggers onItemSelected, which
    // draws the first plot.
    dutySpinner.setSelection(dutyItemAdapter.safePosition(d));
    
    return layout;
  }
}
