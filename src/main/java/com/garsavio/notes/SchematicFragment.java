/*
 * Builds a reference screen of electronics notes: a spinner selects a topic, and each selection
 * builds a list of drawing shapes that is handed to a SchematicView. The variable-resistor page
 * also shows a row of three check boxes, which redraw a chosen subset of taper curves through a
 * bit mask. The ferrite-bead and quartz pages also fill a PlotView with impedance curves computed
 * from the circuit values they draw. onCreateView must run before any listener or builder call,
 * because those calls read the view fields it sets. The spinner position is the shared index into
 * SUBJECT_KEYS, the section titles and the cases of onItemSelected.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;
import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Ellipse;
import drawing.Junction;
import drawing.Line;
import drawing.Polygon;
import drawing.RoundRect;
import drawing.Shape;
import drawing.Table;
import drawing.TextLabel;
import model.UnitFormatter;
import widgets.PlotView;
import widgets.SchematicView;

import java.util.ArrayList;

/**
 * Fragment that acts both as the check-box listener for the taper filter and as the spinner
 * listener that switches between pages.
 */
public final class SchematicFragment extends NoteFragment implements
   CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener
{
   /**
    * The view fields stay null until onCreateView assigns them; every listener and getNoteKey
    * dereferences them without a check.
    */
   private Spinner spinner = null;
   private CheckBox linearCheck = null;
   private CheckBox logCheck = null;
   private CheckBox invLogCheck = null;
   /**
    * Receives a freshly built shape list on every page switch or check-box change.
    */
   private SchematicView schematicView = null;
   /**
    * Second, weighted view below the schematic; it is visible only on the ferrite-bead and quartz
    * pages, whose builders fill it.
    */
   private PlotView altView = null;
   /**
    * Holds the three taper-filter check boxes and is visible only on the variable-resistor page.
    */
   private LinearLayout checkRow = null;
   
   /**
    * Indexed by spinner position, so the 11 entries must stay in the same order as
    * getSectionTitles and the cases in onItemSelected.
    */
   private static final String SUBJECT_KEYS[] = {"restable", "smdres", "currres",
      "tapers", "xycaps", "xycaps", "fets", "switches", "imprefl", "fbeads",
      "quartz"};
   
   //Taper curves of variable resistors: rotation in percent (x) and resistance in percent (y)
   private static final float TAPER_1B_X[] = {0.0f, 5.0f, 95.0f, 100.0f};
   /**
    * Each Y array pairs index by index with the X array above it and must have the same length; 1B
    * stays at 0% for the first 5% of rotation and then rises in a straight line to 100% at 95%.
    */
   private static final float TAPER_1B_Y[] = {0.0f, 0.0f, 100.0f, 100.0f};
   /**
    * Curve points run left to right in rotation; buildVarResSchematic multiplies both coordinates
    * by 5 to turn 0..100% into 0..500 drawing units.
    */
   private static final float TAPER_3B_X[] = {0.0f, 7.0f, 16.0f, 18.0f, 20.0f, 80.0f, 82.0f, 84.0f, 93.0f, 100.0f};
   private static final float TAPER_3B_Y[] = {0.0f, 0.0f, 2.0f, 3.0f, 5.0f, 95.0f, 97.0f, 98.0f, 100.0f, 100.0f};
   /**
    * The 4B curve is flat at both ends and steep between 40% and 60% of rotation, where it rises
    * from 23% to 77%.
    */
   private static final float TAPER_4B_X[] = {0.0f, 5.0f, 30.0f, 32.0f, 35.0f, 38.0f, 40.0f, 60.0f, 62.0f, 65.0f,
      68.0f, 70.0f, 95.0f, 100.0f};
   private static final float TAPER_4B_Y[] = {0.0f, 0.0f, 10.0f, 11.0f, 14.0f, 19.0f, 23.0f, 77.0f, 81.0f, 86.0f,
      89.0f, 90.0f, 100.0f, 100.0f};
   /**
    * The 5B curve has no flat start; it reaches 1% at 18% rotation.
    */
   private static final float TAPER_5B_X[] = {0.0f, 18.0f, 30.0f, 38.0f, 41.0f, 43.0f, 44.0f, 56.0f, 57.0f, 59.0f,
      62.0f, 70.0f, 82.0f, 100.0f};
   private static final float TAPER_5B_Y[] = {0.0f, 1.0f, 5.0f, 9.0f, 11.0f, 14.0f, 16.0f, 84.0f, 86.0f, 89.0f,
      91.0f, 95.0f, 99.0f, 100.0f};
   /**
    * Besides the 15A curve, this pair is rotated by 180 degrees through negateReversed to draw
    * 15C.
    */
   private static final float TAPER_15A_X[] = {0.0f, 5.0f, 20.0f, 60.0f, 63.0f, 65.0f, 67.0f, 70.0f, 90.0f, 91.0f,
      93.0f, 95.0f, 100.0f};
   private static final float TAPER_15A_Y[] = {0.0f, 0.0f, 2.0f, 23.0f, 25.0f, 27.0f, 30.0f, 37.0f, 95.0f, 97.0f,
      99.0f, 100.0f, 100.0f};
   /**
    * Also drives the 25C curve through negateReversed.
    */
   private static final float TAPER_25A_X[] = {0.0f, 5.0f, 20.0f, 50.0f, 60.0f, 90.0f, 91.0f, 93.0f, 95.0f, 100.0f};
   private static final float TAPER_25A_Y[] = {0.0f, 0.0f, 5.0f, 25.0f, 37.0f, 95.0f, 97.0f, 99.0f, 100.0f, 100.0f};
   /**
    * Also drives the 10C curve through negateReversed; this pair is one point shorter than the 25A
    * pair.
    */
   private static final float TAPER_10A_X[] = {0.0f, 20.0f, 50.0f, 60.0f, 90.0f, 91.0f, 93.0f, 95.0f, 100.0f};
   private static final float TAPER_10A_Y[] = {0.0f, 1.0f, 9.0f, 20.0f, 95.0f, 97.0f, 99.0f, 100.0f, 100.0f};
   
   /**
    * Maps the current spinner position to its key; a position outside 0..10 (for instance, no
    * selection) would index past the array.
    */
   @Override final String getNoteKey()
   {
      return SUBJECT_KEYS[spinner.getSelectedItemPosition()];
   }
   
   /**
    * The array order defines the spinner positions, so SUBJECT_KEYS and the switch in
    * onItemSelected follow it; the strings are loaded anew on each call.
    */
   static String[] getSectionTitles()
   {
      return new String[]{
         TheApp.loadString(R.string.NoteResTable),
         TheApp.loadString(R.string.NoteSmdRes),
         TheApp.loadString(R.string.NoteCurrSenseRes),
         TheApp.loadString(R.string.NoteVarResTapers),
         TheApp.loadString(R.string.NoteCapCodes),
         TheApp.loadString(R.string.NoteSafetyCaps),
         TheApp.loadString(R.string.NoteFETs),
         TheApp.loadString(R.string.NoteSwitches),
         TheApp.loadString(R.string.NoteImpReflection),
         TheApp.loadString(R.string.NoteFBead),
         TheApp.loadString(R.string.NoteQuartz),
      };
   }
   
   /**
    * The cast assumes that the adapter items are the title strings passed to it in onCreateView.
    */
   @Override final String getSubNote()
   {
      return (String)spinner.getSelectedItem();
   }
   
   /**
    * Ignores which box fired and rebuilds the whole mask from all three boxes, so the drawing
    * always matches their combined state.
    */
   @Override public final void onCheckedChanged(CompoundButton cb, boolean checked)
   {
      // Bits 0 to 3 select the linear curves, bits 4 to 6 the log curves and bits 7 to 9 the
      // inverse-log curves; with only the log box checked, the mask is 0x70 = 112, and
      // buildVarResSchematic draws 15A, 25A and 10A.
      final int flags =
         (linearCheck.isChecked() ? 0xF : 0) |       //( 1B,  3B,  4B,  5B)
         (logCheck.isChecked() ? 0x70 : 0) |         //(15A, 25A, 10A)
         (invLogCheck.isChecked() ? 0x380 : 0);      //(15C, 25C, 10C)
      schematicView.setSchematic(buildVarResSchematic(flags));
   }
   
   /**
    * Builds the whole layout in code, top to bottom: the spinner, the check-box row, then the
    * schematic and plot views, which share the remaining height.
    */
   @Override public final View onCreateView(LayoutInflater inflater,
                                            ViewGroup container,
                                            Bundle savedInstanceState)
   {
      final Activity activity = getActivity();
      // The spinner is created first, but its selection listener is attached only after every view
      // it touches exists.
      spinner = new Spinner(activity);
      
      final NoteFragment.SafePositionAdapter adapter = new NoteFragment.SafePositionAdapter(activity,
         getSectionTitles());
      spinner.setAdapter(adapter);
      
      final LinearLayout mainView = new LinearLayout(activity);
      mainView.setOrientation(LinearLayout.VERTICAL);
      
      mainView.addView(spinner, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      
      // A width of 0 with weight 1 splits the row into three equal columns; the one params object
      // is reused for all three boxes.
      final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
         0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
      checkRow = new LinearLayout(activity);
      // Each box is checked before its listener is attached, so setting it up does not call
      // onCheckedChanged while schematicView is still null.
      linearCheck = new CheckBox(activity);
      linearCheck.setText(R.string.NoteLblLinear);
      linearCheck.setChecked(true);
      linearCheck.setOnCheckedChangeListener(this);
      checkRow.addView(linearCheck, params);
      logCheck = new CheckBox(activity);
      logCheck.setText(R.string.NoteLblLog);
      logCheck.setChecked(true);
      logCheck.setOnCheckedChangeListener(this);
      checkRow.addView(logCheck, params);
      invLogCheck = new CheckBox(activity);
      invLogCheck.setText(R.string.NoteLblInvLog);
      invLogCheck.setChecked(true);
      invLogCheck.setOnCheckedChangeListener(this);
      checkRow.addView(invLogCheck, params);
      mainView.addView(checkRow, new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      
      // Height 0 with weight 1 lets the two views divide the space below the row; when altView is
      // GONE, the schematic takes all of it.
      final LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
      schematicView = new SchematicView(activity, null, true);
      mainView.addView(schematicView, viewParams);
      
      altView = new PlotView(activity);
      mainView.addView(altView, viewParams);
      // Hidden at start; only cases 9 and 10 of onItemSelected make it visible.
      altView.setVisibility(View.GONE);
      
      // Attached before setSelection, so the initial page is drawn through onItemSelected.
      spinner.setOnItemSelectedListener(this);
      // getArguments must not be null here; the "sub" string picks the starting page through the
      // adapter's positionOf.
      final Bundle args = getArguments();
      final String subItem = args.getString("sub");
      spinner.setSelection(adapter.positionOf(subItem));
      return mainView;
   }
   
   /**
    * Each case first sets the visibility of the check-box row and the plot, then replaces the
    * schematic; positions outside 0..10 change nothing.
    */
   @Override public final void onItemSelected(AdapterView<?> parent, View view,
                                              int position, long id)
   {
      switch(position)
      {
      case 0:  //Resistivity table
         checkRow.setVisibility(View.GONE);
         altView.setVisibility(View.GONE);
         schematicView.setSchematic(buildResistivityTable());
         break;
      case 1:  //SMD resistors
         checkRow.setVisibility(View.GONE);
         altView.setVisibility(View.GONE);
         schematicView.setSchematic(buildSmdResSchematic());
         break;
      case 2:  //Current sense resistor
         checkRow.setVisibility(View.GONE);
         altView.setVisibility(View.GONE);
         schematicView.setSchematic(buildCurrentSenseSchematic());
         break;
      case 3:  //Variable resistors
         // The check-box row is shown only for this page, and the mask 0x3FF sets bits 0 through
         // 9, so all ten curves are drawn whatever the boxes show.
         checkRow.setVisibility(View.VISIBLE);
         altView.setVisibility(View.GONE);
         schematicView.setSchematic(buildVarResSchematic(0x3FF));
         break;
      case 4:  //Capacitor codes
         checkRow.setVisibility(View.GONE);
         altView.setVisibility(View.GONE);
         schematicView.setSchematic(buildCapCodeSchematic());
         break;
      case 5:  //Safety caps
         checkRow.setVisibility(View.GONE);
         altView.setVisibility(View.GONE);
         schematicView.setSchematic(buildSafetyCapSchematic());
         break;
      case 6:  //FETs
         checkRow.setVisibility(View.GONE);
         altView.setVisibility(View.GONE);
         schematicView.setSchematic(buildFetSchematic());
         break;
      case 7:  //Switches
         checkRow.setVisibility(View.GONE);
         altView.setVisibility(View.GONE);
         schematicView.setSchematic(buildSwitchSchematic());
         break;
      case 8:  //Impedance reflection
         checkRow.setVisibility(View.GONE);
         altView.setVisibility(View.GONE);
         schematicView.setSchematic(buildReflectionSchematic());
         break;
      case 9:  //Ferrite beads
         checkRow.setVisibility(View.GONE);
         // The plot is made visible here, and buildFerriteBeadSchematic fills it as a side effect
         // of building the schematic.
         altView.setVisibility(View.VISIBLE);
         schematicView.setSchematic(buildFerriteBeadSchematic());
         break;
      case 10:  //Quartz resonator
         checkRow.setVisibility(View.GONE);
         altView.setVisibility(View.VISIBLE);
         schematicView.setSchematic(buildQuartzSchematic());
      }
   }
   
   /**
    * Keeps whatever drawing is current.
    */
   @Override public final void onNothingSelected(AdapterView<?> parent)
   {
   }
   
   //Draws two metal terminals joined by an outlined body
   private static void addTerminalPair(ArrayList list, float x, float y)
   {
      final int metal = 0xFFB6ADA8;
      final float left = x - 50.0f, top = y - 20.0f, right = x + 50.0f, bottom = y + 20.0f;
      list.add(new RoundRect(metal, left, top, left + 25.0f, bottom));
      list.add(new RoundRect(metal, right - 25.0f, top, right, bottom));
      // The frame starts and ends 12.5 inside each outer edge, so it reaches the middle of each
      // 25-wide pad.
      list.add(new RoundRect(0, 0xFF000000, 3.0f, left + 12.5f, top, right - 12.5f, bottom));
   }
   
   /**
    * Expands the x and y control arrays separately with the same step count, so the two point
    * sequences stay paired for one smoothed Line.
    */
   private static void addPolyline(ArrayList list, int fillColor, int nSteps,
                                   float[] x, float[] y)
   {
      list.add(new Line(fillColor, UnitFormatter.bezierPoints(nSteps, x), UnitFormatter.bezierPoints(nSteps, y)));
   }
   
   /**
    * Adds a full 0–360 degree ellipse at (x, y) in the given color, used to round the corners of
    * thick traces.
    */
   private static void addPoint(ArrayList list, float x, float y,
                                int color)
   {
      list.add(new Ellipse(x, y, 2.5f, 0.0f, 360.0f, color, 5.0f));
   }
   
   /**
    * x and y must be the same length; paths with fewer than three points add nothing.
    */
   private static void addPoints(ArrayList list, float[] x, float[] y,
                                 int color)
   {
      // For the three-point trace {75, 100, 100} / {250, 250, 200}, only the bend at (100, 250) is
      // marked.
      final int nPoints = x.length - 1;   //Marks the inner vertices only
      for(int i = 1; i < nPoints; ++i)
         addPoint(list, x[i], y[i], color);
   }
   
   /**
    * Returns a new array holding value × scale + offset; with offset 100 and scale 5, the 1B X
    * values 0, 5, 95 and 100 become 100, 125, 575 and 600.
    */
   private static float[] scaleOffsets(float[] list, float offset, float scale)
   {
      final int len = list.length;
      final float[] newList = new float[len];
      for(int i = 0; i < len; ++i)
         newList[i] = list[i] * scale + offset;
      return newList;
   }
   
   /**
    * Same as scaleOffsets, but the output is in reverse order: the last input value, scaled, comes
    * first.
    */
   private static float[] reverseScaled(float[] list, float offset, float scale)
   {
      final int len = list.length;
      final float[] newList = new float[len];
      for(int i = 0; i < len; ++i)
         newList[i] = list[list.length - i - 1] * scale + offset;
      return newList;
   }
   
   /**
    * Reverses the order and subtracts each scaled value from the offset, which rotates a curve by
    * 180 degrees about the grid center while keeping its points running left to right.
    */
   private static float[] negateReversed(float[] list, float offset, float scale)
   {
      final int len = list.length;
      final float[] newList = new float[len];
      for(int i = 0; i < len; ++i)
         newList[i] = offset - list[list.length - i - 1] * scale;
      return newList;
   }
   
   /**
    * Draws two transfer-characteristic sketches side by side: n-channel axes centered on x = 125
    * and p-channel axes centered on x = 425. Below them, the channel symbols are placed at
    * negative y in an n column at x = 125 and a p column at x = 375.
    */
   private static ArrayList buildFetSchematic()
   {
      // The three custom symbol arrays share their outline leads and gate plates and differ only
      // in the arrow. The n enhancement arrow tip is at x = 25, the p enhancement tip is at x = 5,
      // and the n depletion symbol adds a line and an arrow at y = 25.
      final Shape[] nEnhSymbol = {
         new Line(Shape.colorOutline, new float[]{25.0f, 25.0f}, new float[]{-25.0f, 0.0f}),
         new Line(Shape.colorOutline, new float[]{25.0f, 25.0f}, new float[]{50.0f, 75.0f}),
         new Line(Shape.colorOutline, new float[]{-25.0f, -5.0f}, new float[]{0.0f, 0.0f}),
         new Line(Shape.colorWarning, new float[]{-5.0f, -5.0f}, new float[]{0.0f, 50.0f}),
         new Line(Shape.colorWarning, new float[]{5.0f, 5.0f}, new float[]{-10.0f, 60.0f}),
         new Line(Shape.colorWarning, new float[]{5.0f, 25.0f}, new float[]{0.0f, 0.0f}),
         new Polygon(Shape.colorWarning, Shape.colorWarning, 0.1f, new float[]{25.0f, 15.0f, 15.0f}, new float[]{0.0f, -5.0f, 5.0f}),
         new Line(Shape.colorWarning, new float[]{5.0f, 25.0f}, new float[]{50.0f, 50.0f}),
         new TextLabel(35.0f, -25.0f, TheApp.loadString(R.string.NoteFETSource)),
         new TextLabel(-25.0f, 10.0f, TheApp.loadString(R.string.NoteFETGate)),
         new TextLabel(35.0f, 60.0f, TheApp.loadString(R.string.NoteFETDrain)),
      };
      final Shape[] pEnhSymbol = {
         new Line(Shape.colorOutline, new float[]{25.0f, 25.0f}, new float[]{-25.0f, 0.0f}),
         new Line(Shape.colorOutline, new float[]{25.0f, 25.0f}, new float[]{50.0f, 75.0f}),
         new Line(Shape.colorOutline, new float[]{-25.0f, -5.0f}, new float[]{0.0f, 0.0f}),
         new Line(Shape.colorWarning, new float[]{-5.0f, -5.0f}, new float[]{0.0f, 50.0f}),
         new Line(Shape.colorWarning, new float[]{5.0f, 5.0f}, new float[]{-10.0f, 60.0f}),
         new Line(Shape.colorWarning, new float[]{5.0f, 25.0f}, new float[]{0.0f, 0.0f}),
         new Polygon(Shape.colorWarning, Shape.colorWarning, 0.1f, new float[]{5.0f, 15.0f, 15.0f}, new float[]{0.0f, -5.0f, 5.0f}),
         new Line(Shape.colorWarning, new float[]{5.0f, 25.0f}, new float[]{50.0f, 50.0f}),
         new TextLabel(35.0f, -25.0f, TheApp.loadString(R.string.NoteFETSource)),
         new TextLabel(-25.0f, 10.0f, TheApp.loadString(R.string.NoteFETGate)),
         new TextLabel(35.0f, 60.0f, TheApp.loadString(R.string.NoteFETDrain)),
      };
      final Shape[] nDepSymbol = {
         new Line(Shape.colorOutline, new float[]{25.0f, 25.0f}, new float[]{-25.0f, 0.0f}),
         new Line(Shape.colorOutline, new float[]{25.0f, 25.0f}, new float[]{50.0f, 75.0f}),
         new Line(Shape.colorOutline, new float[]{-25.0f, -5.0f}, new float[]{0.0f, 0.0f}),
         new Line(Shape.colorWarning, new float[]{-5.0f, -5.0f}, new float[]{0.0f, 50.0f}),
         new Line(Shape.colorWarning, new float[]{5.0f, 5.0f}, new float[]{-10.0f, 60.0f}),
         new Line(Shape.colorWarning, new float[]{5.0f, 25.0f}, new float[]{0.0f, 0.0f}),
         new Line(Shape.colorWarning, new float[]{5.0f, 25.0f}, new float[]{25.0f, 25.0f}),
         new Polygon(Shape.colorWarning, Shape.colorWarning, 0.1f, new float[]{5.0f, 15.0f, 15.0f}, new float[]{25.0f, 20.0f, 30.0f}),
         new Line(Shape.colorWarning, new float[]{5.0f, 25.0f}, new float[]{50.0f, 50.0f}),
         new TextLabel(35.0f, -25.0f, TheApp.loadString(R.string.NoteFETSource)),
         new TextLabel(-25.0f, 10.0f, TheApp.loadString(R.string.NoteFETGate)),
         new TextLabel(35.0f, 60.0f, TheApp.loadString(R.string.NoteFETDrain)),
      };

      //Characteristic curve axes
      final ArrayList list = new ArrayList(16);
      // The horizontal axis runs from 25 to 225 at y = 50, and the vertical axis runs from 50 to
      // 200 at x = 125.
      list.add(new ArrowedLine(Shape.colorFrame, new float[]{25.0f, 225.0f}, new float[]{50.0f, 50.0f}).withArrows(0, 2));
      list.add(new ArrowedLine(Shape.colorFrame, new float[]{125.0f, 125.0f}, new float[]{50.0f, 200.0f}).withArrows(0, 2));
      // Ticks every 25 units; the strict bound leaves out 225, so there are 8 ticks at x =
      // 25..200.
      for(float x = 25.0f; x < 225.0f; x += 25.0f)
         list.add(new Line(Shape.colorFrame, 0.1f, new float[]{x, x}, new float[]{45.0f, 50.0f}));
      // Tick marks at y = 50..175, 6 in all, straddle the vertical axis from 120 to 130.
      for(float y = 50.0f; y < 200.0f; y += 25.0f)
         list.add(new Line(Shape.colorFrame, 0.1f, new float[]{120.0f, 130.0f}, new float[]{y, y}));
      // The p-channel axes repeat the left pair shifted right by 300 units.
      list.add(new ArrowedLine(Shape.colorFrame, new float[]{325.0f, 525.0f}, new float[]{50.0f, 50.0f}).withArrows(0, 2));
      list.add(new ArrowedLine(Shape.colorFrame, new float[]{425.0f, 425.0f}, new float[]{50.0f, 200.0f}).withArrows(0, 2));
      for(float x = 325.0f; x < 525.0f; x += 25.0f)
         list.add(new Line(Shape.colorFrame, 0.1f, new float[]{x, x}, new float[]{45.0f, 50.0f}));
      for(float y = 50.0f; y < 200.0f; y += 25.0f)
         list.add(new Line(Shape.colorFrame, 0.1f, new float[]{420.0f, 430.0f}, new float[]{y, y}));
      // Thin vertical guides at x = 135 and 415 carry the limit labels added below.
      list.add(new Line(Shape.colorFrame, 0.1f, new float[]{135.0f, 135.0f}, new float[]{40.0f, 175.0f}));
      list.add(new Line(Shape.colorFrame, 0.1f, new float[]{415.0f, 415.0f}, new float[]{40.0f, 175.0f}));
      // The Id label is prefixed with a plus sign on the n side and a true minus sign (U+2212) on
      // the p side.
      list.add(new TextLabel(135.0f, 185.0f, "+" + TheApp.loadString(R.string.NoteFETId)));
      list.add(new TextLabel(435.0f, 185.0f, "\u2212" + TheApp.loadString(R.string.NoteFETId)));
      list.add(new TextLabel(25.0f, 25.0f, "\u2212"));
      list.add(new TextLabel(325.0f, 25.0f, "\u2212"));
      list.add(new TextLabel(225.0f, 65.0f, TheApp.loadString(R.string.NoteFETVgs) + "+", 1));
      list.add(new TextLabel(525.0f, 25.0f, TheApp.loadString(R.string.NoteFETVgs) + "+", 1));
      list.add(new TextLabel(135.0f, 25.0f, TheApp.loadString(R.string.NoteFETLimit), 2));
      list.add(new TextLabel(415.0f, 25.0f, TheApp.loadString(R.string.NoteFETLimit), 2));
      // The depletion and enhancement captions sit on either side of each vertical axis, swapped
      // between the n and p plots.
      list.add(new TextLabel(115.0f, 0.0f, TheApp.loadString(R.string.NoteFETDepletion), 1));
      list.add(new TextLabel(135.0f, 0.0f, TheApp.loadString(R.string.NoteFETEnhancement)));
      list.add(new TextLabel(415.0f, 0.0f, TheApp.loadString(R.string.NoteFETEnhancement), 1));
      list.add(new TextLabel(435.0f, 0.0f, TheApp.loadString(R.string.NoteFETDepletion)));
      
      //Rough transfer characteristics
      addPolyline(list, Shape.colorHighlight, 10, new float[]{35.0f, 35.0f, 200.0f}, new float[]{50.0f, 175.0f, 175.0f});
      // Each curve is three control points smoothed with 10 steps through addPolyline.
      addPolyline(list, Shape.colorHighlight, 10, new float[]{140.0f, 140.0f, 225.0f}, new float[]{50.0f, 150.0f, 175.0f});
      addPolyline(list, Shape.colorHighlight, 10, new float[]{415.0f, 500.0f, 500.0f}, new float[]{175.0f, 150.0f, 50.0f});
      addPolyline(list, Shape.colorHighlight, 10, new float[]{325.0f, 410.0f, 410.0f}, new float[]{175.0f, 150.0f, 50.0f});
      
      //FET symbols
      list.add(new CompositeShape(125.0f, -475.0f, nEnhSymbol, TheApp.loadString(R.string.NoteFETEnhancement), 35.0f, 30.0f, TheApp.loadString(R.string.LblFETn), 35.0f, 5.0f));
      // The symbols from Shape builders get separate labels at the same offsets as the custom
      // arrays' own labels: (125, −350) plus (35, −25) gives the source label at (160, −375).
      list.add(new CompositeShape(125.0f, -350.0f, Shape.buildNMosfet(), TheApp.loadString(R.string.NoteFETEnhancement), 35.0f, 30.0f, TheApp.loadString(R.string.LblFETn), 35.0f, 5.0f));
      list.add(new TextLabel(160.0f, -375.0f, TheApp.loadString(R.string.NoteFETSource)));
      list.add(new TextLabel(100.0f, -340.0f, TheApp.loadString(R.string.NoteFETGate)));
      list.add(new TextLabel(160.0f, -290.0f, TheApp.loadString(R.string.NoteFETDrain)));
      list.add(new CompositeShape(125.0f, -225.0f, nDepSymbol, TheApp.loadString(R.string.NoteFETDepletion), 35.0f, 30.0f, TheApp.loadString(R.string.LblFETn), 35.0f, 5.0f));
      list.add(new CompositeShape(125.0f, -100.0f, Shape.buildNJfet(), TheApp.loadString(R.string.NoteFETDepletion), 35.0f, 30.0f, TheApp.loadString(R.string.LblFETnj), 35.0f, 5.0f));
      list.add(new TextLabel(160.0f, -125.0f, TheApp.loadString(R.string.NoteFETSource)));
      list.add(new TextLabel(100.0f, -90.0f, TheApp.loadString(R.string.NoteFETGate)));
      list.add(new TextLabel(160.0f, -40.0f, TheApp.loadString(R.string.NoteFETDrain)));
      list.add(new CompositeShape(375.0f, -475.0f, pEnhSymbol, TheApp.loadString(R.string.NoteFETEnhancement), 35.0f, 30.0f, TheApp.loadString(R.string.LblFETp), 35.0f, 5.0f));
      list.add(new CompositeShape(375.0f, -350.0f, Shape.buildPMosfet(), TheApp.loadString(R.string.NoteFETEnhancement), 35.0f, 30.0f, TheApp.loadString(R.string.LblFETp), 35.0f, 5.0f));
      list.add(new TextLabel(410.0f, -375.0f, TheApp.loadString(R.string.NoteFETSource)));
      list.add(new TextLabel(350.0f, -340.0f, TheApp.loadString(R.string.NoteFETGate)));
      list.add(new TextLabel(410.0f, -290.0f, TheApp.loadString(R.string.NoteFETDrain)));
      list.add(new CompositeShape(375.0f, -100.0f, Shape.buildPJfet(), TheApp.loadString(R.string.NoteFETDepletion), 35.0f, 30.0f, TheApp.loadString(R.string.LblFETpj), 35.0f, 5.0f));
      list.add(new TextLabel(410.0f, -125.0f, TheApp.loadString(R.string.NoteFETSource)));
      list.add(new TextLabel(350.0f, -90.0f, TheApp.loadString(R.string.NoteFETGate)));
      list.add(new TextLabel(410.0f, -40.0f, TheApp.loadString(R.string.NoteFETDrain)));
      return list;
   }
   
   /**
    * Formats the power and voltage cells through UnitFormatter, so the rows follow the same unit
    * style as the rest of the notes.
    */
   private static void addResRow(Table.TableBuilder builder, String chipCode, double powerW, double voltageV)
   {
      builder.addRow(new String[]{chipCode, UnitFormatter.formatWatt(powerW), UnitFormatter.formatVolt(voltageV)});
   }
   
   /**
    * Builds one table with a header row and eight package sizes from largest to smallest, with the
    * two notes placed below it at negative y.
    */
   private ArrayList buildSmdResSchematic()
   {
      final ArrayList list = new ArrayList(3);
      final Table.TableBuilder builder = new Table.TableBuilder(0.0f, 0.0f, 0, 1, 0);
      // Rows are added through the builder returned by addRow, and build() is called once after
      // the last row.
      final Table.TableBuilder table =
         builder.addRow(new String[]{TheApp.loadString(R.string.NoteTxtResSize), TheApp.loadString(R.string.NoteTxtResPwr), TheApp.loadString(R.string.NoteTxtResVolt)});
      addResRow(table, "2512", 1.0, 200.0);
      addResRow(table, "1812", 0.75, 200.0);
      addResRow(table, "1206", 0.25, 200.0);
      addResRow(table, "0805", 0.125, 150.0);
      addResRow(table, "0603", 0.1, 75.0);
      addResRow(table, "0402", 0.063, 50.0);
      addResRow(table, "0201", 0.05, 25.0);
      addResRow(table, "01005", 0.03, 15.0);
      list.add(table.build());
      // Notes sit 25 units apart below the table origin.
      list.add(new TextLabel(0.0f, -25.0f, TheApp.loadString(R.string.NoteTxtResThick)));
      list.add(new TextLabel(0.0f, -50.0f, TheApp.loadString(R.string.NoteTxtResThin)));
      return list;
   }
   
   /**
    * All five symbols share a lead from x = −25 to 0 and a contact circle at the origin; they
    * differ only in the actuator or lever lines.
    */
   private static ArrayList buildSwitchSchematic()
   {
      final Shape[] moSwSymbol = {
         new Line(Shape.colorOutline, new float[]{-25.0f, 0.0f}, new float[]{0.0f, 0.0f}),
         new Line(Shape.colorOutline, new float[]{25.0f, 50.0f}, new float[]{0.0f, 0.0f}),
         new Ellipse(0.0f, 0.0f, 5.0f, 0.0f, 360.0f, Shape.colorOutline),
         new Ellipse(25.0f, 0.0f, 5.0f, 0.0f, 360.0f, Shape.colorOutline),
         new Line(Shape.colorOutline, new float[]{0.0f, 25.0f}, new float[]{15.0f, 15.0f}),
         new Line(Shape.colorOutline, new float[]{12.5f, 12.5f}, new float[]{15.0f, 20.0f}),
      };
      final Shape[] rmSwSymbol = {
         new Line(Shape.colorOutline, new float[]{-25.0f, 0.0f}, new float[]{0.0f, 0.0f}),
         new Line(Shape.colorOutline, new float[]{25.0f, 50.0f}, new float[]{0.0f, 0.0f}),
         new Ellipse(0.0f, 0.0f, 5.0f, 0.0f, 360.0f, Shape.colorOutline),
         new Ellipse(25.0f, 0.0f, 5.0f, 0.0f, 360.0f, Shape.colorOutline),
         new Line(Shape.colorOutline, new float[]{0.0f, 25.0f}, new float[]{-7.0f, -7.0f}),
         new Line(Shape.colorOutline, new float[]{12.5f, 12.5f}, new float[]{-7.0f, 10.0f}),
      };
      final Shape[] swSwSymbol = {
         new Line(Shape.colorOutline, new float[]{-25.0f, 0.0f}, new float[]{0.0f, 0.0f}),
         new Line(Shape.colorOutline, new float[]{25.0f, 50.0f}, new float[]{0.0f, 0.0f}),
         new Ellipse(0.0f, 0.0f, 5.0f, 0.0f, 360.0f, Shape.colorOutline),
         new Ellipse(25.0f, 0.0f, 5.0f, 0.0f, 360.0f, Shape.colorOutline),
         new Line(Shape.colorOutline, new float[]{0.0f, 25.0f}, new float[]{0.0f, 15.0f}),
      };
      final Shape[] toggleSymbol = {
         new Line(Shape.colorOutline, new float[]{-25.0f, 0.0f}, new float[]{0.0f, 0.0f}),
         new Line(Shape.colorOutline, new float[]{25.0f, 50.0f}, new float[]{25.0f, 25.0f}),
         new Line(Shape.colorOutline, new float[]{25.0f, 50.0f}, new float[]{-25.0f, -25.0f}),
         new Ellipse(0.0f, 0.0f, 5.0f, 0.0f, 360.0f, Shape.colorOutline),
         new Ellipse(25.0f, 25.0f, 5.0f, 0.0f, 360.0f, Shape.colorOutline),
         new Ellipse(25.0f, -25.0f, 5.0f, 0.0f, 360.0f, Shape.colorOutline),
         new Line(Shape.colorOutline, new float[]{0.0f, 25.0f}, new float[]{0.0f, 15.0f}),
      };
      final Shape[] centeredSwSymbol = {
         new Line(Shape.colorOutline, new float[]{-25.0f, 0.0f}, new float[]{0.0f, 0.0f}),
         new Line(Shape.colorOutline, new float[]{25.0f, 50.0f}, new float[]{25.0f, 25.0f}),
         new Line(Shape.colorOutline, new float[]{25.0f, 50.0f}, new float[]{-25.0f, -25.0f}),
         new Ellipse(0.0f, 0.0f, 5.0f, 0.0f, 360.0f, Shape.colorOutline),
         new Ellipse(25.0f, 25.0f, 5.0f, 0.0f, 360.0f, Shape.colorOutline),
         new Ellipse(25.0f, -25.0f, 5.0f, 0.0f, 360.0f, Shape.colorOutline),
         new Line(Shape.colorOutline, new float[]{0.0f, 25.0f}, new float[]{0.0f, 0.0f}),
      };
      
      final ArrayList list = new ArrayList(8);
      // Symbols are stacked 75 units apart, with the name at (−25, 10) and the caption at (12.5,
      // −25) relative to each origin.
      list.add(new CompositeShape(100.0f, 0.0f, moSwSymbol, "S1", -25.0f, 10.0f, TheApp.loadString(R.string.NoteSwPBMomOn), 12.5f, -25.0f, 2));
      list.add(new CompositeShape(100.0f, -75.0f, rmSwSymbol, "S2", -25.0f, 10.0f, TheApp.loadString(R.string.NoteSwPBMomOff), 12.5f, -25.0f, 2));
      list.add(new CompositeShape(100.0f, -150.0f, swSwSymbol, "S3", -25.0f, 10.0f, TheApp.loadString(R.string.NoteSwSwOn), 12.5f, -25.0f, 2));
      // The two-throw symbols reach y = ±25, so their captions sit at −50, and the next symbol is
      // placed 100 units lower instead of 75.
      list.add(new CompositeShape(100.0f, -225.0f, toggleSymbol, "S4", -25.0f, 10.0f, TheApp.loadString(R.string.NoteSwSwToggle), 12.5f, -50.0f, 2));
      list.add(new CompositeShape(100.0f, -325.0f, centeredSwSymbol, "S5", -25.0f, 10.0f, TheApp.loadString(R.string.NoteSwSwCentered), 12.5f, -50.0f, 2));
      return list;
   }
   
   /**
    * Draws L and N mains lines feeding transformer T1, with an X capacitor between the junctions
    * on L and N at x = 150 and a Y capacitor from the N junction down to ground. Below them are
    * two rating tables.
    */
   private static ArrayList buildSafetyCapSchematic()
   {
      final ArrayList list = new ArrayList(16);
      list.add(new CompositeShape(350.0f, 675.0f, Shape.transformer, "T1", 60.0f, -50.0f, 0.0f, 0.0f));
      list.add(new CompositeShape(150.0f, 650.0f, Shape.capacitorVertical, "X", 10.0f, 0.0f, TheApp.loadString(R.string.NoteTxtRiskFire), 10.0f, -40.0f));
      list.add(new CompositeShape(150.0f, 550.0f, Shape.capacitorVertical, "Y", 10.0f, 0.0f, TheApp.loadString(R.string.NoteTxtRiskShock), 10.0f, -40.0f));
      list.add(new CompositeShape(150.0f, 500.0f, Shape.ground));
      // The supply lines stop at x = 325 and resume at 425, which leaves room for the transformer
      // symbol at x = 350.
      list.add(new Line(new float[]{50.0f, 325.0f}, new float[]{675.0f, 675.0f}));   //L
      list.add(new Line(new float[]{50.0f, 325.0f}, new float[]{575.0f, 575.0f}));   //N
      // Short wire from the N junction up to the X capacitor at y = 650.
      list.add(new Line(new float[]{150.0f, 150.0f}, new float[]{575.0f, 600.0f}));
      list.add(new Line(new float[]{425.0f, 500.0f}, new float[]{675.0f, 675.0f}));   //L
      list.add(new Line(new float[]{425.0f, 500.0f}, new float[]{575.0f, 575.0f}));   //N
      list.add(new Junction(150.0f, 575.0f));
      list.add(new Junction(150.0f, 675.0f));
      list.add(new TextLabel(40.0f, 675.0f, "L", 9));
      list.add(new TextLabel(40.0f, 575.0f, "N", 9));
      // Each table is titled by a label 10 units above its top.
      list.add(new TextLabel(275.0f, 425.0f, TheApp.loadString(R.string.NoteTxtHdrClassX), 2));
      list.add(new Table.TableBuilder(275.0f, 415.0f, 6, 1, 1)
                     .addRow(new String[]{TheApp.loadString(R.string.NoteTxtSubclass),
                        TheApp.loadString(R.string.NoteTxtPeakImpVolt), TheApp.loadString(R.string.NoteTxtPeakImpTest)})
                     .addRow(new String[]{"X1", TheApp.loadString(R.string.NoteTxtServiceX1), TheApp.loadString(R.string.NoteTxtPulseX1)})
                     .addRow(new String[]{"X2", TheApp.loadString(R.string.NoteTxtServiceX2), TheApp.loadString(R.string.NoteTxtPulseX2)})
                     .build());
      list.add(new TextLabel(275.0f, 225.0f, TheApp.loadString(R.string.NoteTxtHdrClassY), 2));
      list.add(new Table.TableBuilder(275.0f, 215.0f, 6, 1, 1)
                     .addRow(new String[]{TheApp.loadString(R.string.NoteTxtSubclass),
                        TheApp.loadString(R.string.NoteTxtPeakImpVolt), TheApp.loadString(R.string.NoteTxtPeakImpTest)})
                     .addRow(new String[]{"Y1", TheApp.loadString(R.string.NoteTxtServiceY1), TheApp.loadString(R.string.NoteTxtPulseY1)})
                     .addRow(new String[]{"Y2", TheApp.loadString(R.string.NoteTxtServiceY2), TheApp.loadString(R.string.NoteTxtPulseY2)})
                     .addRow(new String[]{"Y4", TheApp.loadString(R.string.NoteTxtServiceY4), TheApp.loadString(R.string.NoteTxtPulseY4)})
                     .build());
      return list;
   }
   
   private static ArrayList buildCapCodeSchematic()
   {
      // The code list is one three-column table; the short columns are padded with null cells
      // because there are 3 minimum-temperature codes, 7 maximum-temperature codes and 12 change
      // codes.
      final ArrayList list = new ArrayList(1);
      list.add(new TextLabel(0.0f, 10.0f, TheApp.loadString(R.string.NoteCapCodes)));
      final Table.TableBuilder builder = new Table.TableBuilder(0.0f, 0.0f, 4, 1, 0);
      // Formats the temperatures with a sign and the symmetric tolerances with a ± prefix; T, U
      // and V use String.format for their uneven ranges, for example −33% … +22%.
      list.add(builder.addRow(new String[]{TheApp.loadString(R.string.NoteTxtHdrMinTemp), TheApp.loadString(R.string.NoteTxtHdrMaxTemp), TheApp.loadString(R.string.NoteTxtHdrCapChange)})
                     .addRow(new String[]{"X = " + UnitFormatter.formatSignedUnitC(-55.0), "2 = " + UnitFormatter.formatSignedUnitC(45.0), "A = \u00b1" + UnitFormatter.formatPercentPlain(1.0)})
                     .addRow(new String[]{"Y = " + UnitFormatter.formatSignedUnitC(-30.0), "4 = " + UnitFormatter.formatSignedUnitC(65.0), "B = \u00b1" + UnitFormatter.formatPercentPlain(1.5)})
                     .addRow(new String[]{"Z = " + UnitFormatter.formatSignedUnitC(10.0), "5 = " + UnitFormatter.formatSignedUnitC(85.0), "C = \u00b1" + UnitFormatter.formatPercentPlain(2.2)})
                     .addRow(new String[]{null, "6 = " + UnitFormatter.formatSignedUnitC(105.0), "D = \u00b1" + UnitFormatter.formatPercentPlain(3.3)})
                     .addRow(new String[]{null, "7 = " + UnitFormatter.formatSignedUnitC(125.0), "E = \u00b1" + UnitFormatter.formatPercentPlain(4.7)})
                     .addRow(new String[]{null, "8 = " + UnitFormatter.formatSignedUnitC(150.0), "F = \u00b1" + UnitFormatter.formatPercentPlain(7.5)})
                     .addRow(new String[]{null, "9 = " + UnitFormatter.formatSignedUnitC(200.0), "P = \u00b1" + UnitFormatter.formatPercentPlain(10.0)})
                     .addRow(new String[]{null, null, "R = \u00b1" + UnitFormatter.formatPercentPlain(15.0)})
                     .addRow(new String[]{null, null, "S = \u00b1" + UnitFormatter.formatPercentPlain(22.0)})
                     .addRow(new String[]{null, null, String.format("T = %s \u2026 %s", UnitFormatter.formatSignedPercent(-33.0),
                       UnitFormatter.formatSignedPercent(22.0))})
                     .addRow(new String[]{null, null, String.format("U = %s \u2026 %s", UnitFormatter.formatSignedPercent(-56.0),
                       UnitFormatter.formatSignedPercent(22.0))})
                     .addRow(new String[]{null, null, String.format("V = %s \u2026 %s", UnitFormatter.formatSignedPercent(-82.0),
                       UnitFormatter.formatSignedPercent(22.0))})
                     .build());
      return list;
   }
   
   /**
    * Draws a 500 by 500 grid from (100, 50) to (600, 550) with 10% per 50 units, so each taper
    * percent maps to 5 units. The curves drawn are chosen by the bits set in flags.
    */
   private static ArrayList buildVarResSchematic(int flags)
   {
      final ArrayList list = new ArrayList(64);
      final float left = 100.0f, right = 600.0f, top = 50.0f, bottom = 550.0f;
      // The closed five-point path forms the grid border, so the interior loops start one step
      // inside each edge.
      list.add(new Line(Shape.colorFrame, 0.1f, new float[]{left, left, right, right, left}, new float[]{top, bottom, bottom, top, top}));
      for(float x = left+50.0f; x < right; x += 50.0f)
         list.add(new Line(Shape.colorFrame, 0.1f, new float[]{x, x}, new float[]{top, bottom}));
      for(float y = top+50.0f; y < bottom; y += 50.0f)
         list.add(new Line(Shape.colorFrame, 0.1f, new float[]{left, right}, new float[]{y, y}));
      double percent = 0.0;
      // Eleven resistance labels from 0% to 100% down the left edge; the float steps of 50 are
      // exact, so the <= bound does include 550.
      for(float y = top; y <= bottom; y += 50.0f)
      {
         list.add(new TextLabel(left - 10.0f, y, UnitFormatter.formatPercentPlain(percent), 9));
         percent += 10.0;
      }
      percent = 0.0;
      // Each rotation column gets two labels: the percent and, beneath it, 3 × percent in degrees,
      // so x = 350 is 50% and 150°, and 100% is 300°.
      for(float x = left; x <= right; x += 50.0f)
      {
         list.add(new TextLabel(x, top - 25.0f, UnitFormatter.formatPercentPlain(percent), 2));
         list.add(new TextLabel(x, top - 50.0f, UnitFormatter.formatDegrees(3.0 * percent), 2));
         percent += 10.0;
      }
      // Bits 1 through 512 each select one curve; the curve labels are placed by hand next to
      // their curves.
      if((flags & 1) != 0)
      {
         list.add(new Line(Shape.colorHighlight, scaleOffsets(TAPER_1B_X, left, 5.0f), scaleOffsets(TAPER_1B_Y, top, 5.0f)));
         list.add(new TextLabel(230.0f, 175.0f, "1B", 1));
      }
      if((flags & 2) != 0)
      {
         list.add(new Line(Shape.colorHighlight, scaleOffsets(TAPER_3B_X, left, 5.0f), scaleOffsets(TAPER_3B_Y, top, 5.0f)));
         list.add(new TextLabel(430.0f, 425.0f, "3B", 1));
      }
      if((flags & 4) != 0)
      {
         list.add(new Line(Shape.colorHighlight, scaleOffsets(TAPER_4B_X, left, 5.0f), scaleOffsets(TAPER_4B_Y, top, 5.0f)));
         list.add(new TextLabel(362.5f, 425.0f, "4B", 1));
      }
      if((flags & 8) != 0)
      {
         list.add(new Line(Shape.colorHighlight, scaleOffsets(TAPER_5B_X, left, 5.0f), scaleOffsets(TAPER_5B_Y, top, 5.0f)));
         list.add(new TextLabel(412.5f, 462.5f, "5B", 1));
      }
      if((flags & 16) != 0)
      {
         list.add(new Line(Shape.colorHighlight, scaleOffsets(TAPER_15A_X, left, 5.0f), scaleOffsets(TAPER_15A_Y, top, 5.0f)));
         list.add(new TextLabel(455.0f, 225.0f, "15A"));
      }
      if((flags & 32) != 0)
      {
         list.add(new Line(Shape.colorHighlight, scaleOffsets(TAPER_25A_X, left, 5.0f), scaleOffsets(TAPER_25A_Y, top, 5.0f)));
         list.add(new TextLabel(400.0f, 255.0f, "25A", 1));
      }
      if((flags & 64) != 0)
      {
         list.add(new Line(Shape.colorHighlight, scaleOffsets(TAPER_10A_X, left, 5.0f), scaleOffsets(TAPER_10A_Y, top, 5.0f)));
         list.add(new TextLabel(300.0f, 62.5f, "10A"));
      }
      if((flags & 128) != 0)
      {
         // C tapers reuse the A data rotated by 180 degrees, so 15C is 15A mirrored through the
         // grid center.
         list.add(new Line(Shape.colorHighlight, negateReversed(TAPER_15A_X, right, 5.0f), negateReversed(TAPER_15A_Y, bottom, 5.0f)));
         list.add(new TextLabel(225.0f, 262.5f, "15C", 1));
      }
      if((flags & 256) != 0)
      {
         list.add(new Line(Shape.colorHighlight, negateReversed(TAPER_25A_X, right, 5.0f), negateReversed(TAPER_25A_Y, bottom, 5.0f)));
         list.add(new TextLabel(262.5f, 325.0f, "25C"));
      }
      if((flags & 512) != 0)
      {
         list.add(new Line(Shape.colorHighlight, negateReversed(TAPER_10A_X, right, 5.0f), negateReversed(TAPER_10A_Y, bottom, 5.0f)));
         list.add(new TextLabel(390.0f, 62.5f, "10C", 1));
      }
      // Axis caption above the degree labels.
      list.add(new TextLabel(350.0f, -25.0f, TheApp.loadString(R.string.NoteTxtRotation), 2));
      return list;
   }
   
   /**
    * Lays out four green boards in a 2 by 2 arrangement with red copper pads, traces 10 units
    * wide, and resistor footprints. The bottom row compares a two-terminal part with one whose
    * terminals are split into three strips; the top row shows two parts side by side on each
    * board.
    */
   private static ArrayList buildCurrentSenseSchematic()
   {
      final ArrayList list = new ArrayList();
      final int green = 0xFF006000, red = 0xFFFF0000, metal = 0xFFB6ADA8;
      // Boards span x 0–225 and 250–475, and y 0–150 and 200–300.
      list.add(new RoundRect(green, 0.0f, 0.0f, 225.0f, 150.0f));
      list.add(new RoundRect(green, 250.0f, 0.0f, 475.0f, 150.0f));
      list.add(new RoundRect(green, 0.0f, 200.0f, 225.0f, 300.0f));
      list.add(new RoundRect(green, 250.0f, 200.0f, 475.0f, 300.0f));
      // Left bottom board: two pads with traces that bend up to the board edge at y = 200, meeting
      // a resistor centered at (112.5, 250).
      list.add(new RoundRect(red, 0.0f, 230.0f, 85.0f, 270.0f));
      list.add(new RoundRect(red, 140.0f, 230.0f, 225.0f, 270.0f));
      final float x1[] = {75.0f, 100.0f, 100.0f};
      final float y1[] = {250.0f, 250.0f, 200.0f};
      list.add(new Line(red, 10.0f, x1, y1));
      // Marks only each trace's bend, so the thick corner looks rounded.
      addPoints(list, x1, y1, red);
      final float x2[] = {125.0f, 125.0f, 150.0f};
      final float y2[] = {200.0f, 250.0f, 250.0f};
      list.add(new Line(red, 10.0f, x2, y2));
      addPoints(list, x2, y2, red);
      addTerminalPair(list, 112.5f, 250.0f);
      list.add(new RoundRect(red, 250.0f, 230.0f, 335.0f, 270.0f));
      list.add(new RoundRect(red, 390.0f, 230.0f, 475.0f, 270.0f));
      // Green strip across the middle of the right bottom footprint, between the two outer pads.
      list.add(new RoundRect(green, 308.0f, 240.0f, 417.0f, 260.0f));
      final float x3[] = {325.0f, 350.0f, 350.0f};
      final float y3[] = {250.0f, 250.0f, 200.0f};
      list.add(new Line(red, 10.0f, x3, y3));
      addPoints(list, x3, y3, red);
      final float x4[] = {375.0f, 375.0f, 400.0f };
      final float y4[] = {200.0f, 250.0f, 250.0f};
      list.add(new Line(red, 10.0f, x4, y4));
      addPoints(list, x4, y4, red);
      // Each end of this resistor is drawn as three separate metal strips instead of one pad,
      // framed at 325–400 by the black outline below.
      list.add(new RoundRect(metal, 312.5f, 230.0f, 337.5f, 240.0f));
      list.add(new RoundRect(metal, 312.5f, 245.0f, 337.5f, 255.0f));
      list.add(new RoundRect(metal, 312.5f, 260.0f, 337.5f, 270.0f));
      list.add(new RoundRect(metal, 387.5f, 230.0f, 412.5f, 240.0f));
      list.add(new RoundRect(metal, 387.5f, 245.0f, 412.5f, 255.0f));
      list.add(new RoundRect(metal, 387.5f, 260.0f, 412.5f, 270.0f));
      list.add(new RoundRect(0, 0xFF000000, 3.0f, 325.0f, 230.0f, 400.0f, 270.0f));
      // Top boards carry two resistors each, at y = 50 and y = 100.
      list.add(new RoundRect(red, 0.0f, 25.0f, 85.0f, 125.0f));
      list.add(new RoundRect(red, 140.0f, 25.0f, 225.0f, 125.0f));
      final float x5[] = {75.0f, 100.0f, 100.0f};
      final float y5[] = {50.0f, 50.0f, 0.0f};
      list.add(new Line(red, 10.0f, x5, y5));
      addPoints(list, x5, y5, red);
      final float x6[] = {125.0f, 125.0f, 150.0f};
      final float y6[] = {0.0f, 50.0f, 50.0f};
      list.add(new Line(red, 10.0f, x6, y6));
      addPoints(list, x6, y6, red);
      addTerminalPair(list, 112.5f, 50.0f);
      addTerminalPair(list, 112.5f, 100.0f);
      // On the right top board, the two pads are staggered: one spans y 0–125 and the other
      // 25–150.
      list.add(new RoundRect(red, 250.0f, 0.0f, 335.0f, 125.0f));
      list.add(new RoundRect(red, 390.0f, 25.0f, 475.0f, 150.0f));
      final float x7[] = {325.0f, 350.0f, 350.0f};
      final float y7[] = {50.0f, 50.0f, 0.0f};
      list.add(new Line(red, 10.0f, x7, y7));
      addPoints(list, x7, y7, red);
      final float x8[] = {375.0f, 375.0f, 400.0f };
      final float y8[] = {0.0f, 50.0f, 50.0f};
      list.add(new Line(red, 10.0f, x8, y8));
      addPoints(list, x8, y8, red);
      addTerminalPair(list, 362.5f, 50.0f);
      addTerminalPair(list, 362.5f, 100.0f);
      // Dark arrows on the right top board span pad lengths: 25 to 100 at x = 275 and 50 to 125 at
      // x = 450.
      list.add(new ArrowedLine(0xFF000040, 3.0f, new float[]{275.0f, 275.0f}, new float[]{25.0f, 100.0f}).withArrows(0, 2));
      list.add(new ArrowedLine(0xFF000040, 3.0f, new float[]{450.0f, 450.0f}, new float[]{50.0f, 125.0f}).withArrows(0, 2));
      return list;
   }
   
   private static ArrayList buildReflectionSchematic()
   {
      final ArrayList list = new ArrayList();
      // Upper drawing, y 150–300: an inductor symbol with turn and inductance labels; lower
      // drawing, y 0–100: transformer T loaded by Z. Each has a highlighted arrow at the left
      // marking Zeq.
      list.add(new Line(Shape.colorOutline, new float[]{200.0f, 225.0f}, new float[]{225.0f, 225.0f}));
      list.add(new CompositeShape(225.0f, 275.0f, Shape.inductorHorizontal, "L", 10.0f, 10.0f, 0.0f, 0.0f));
      list.add(new Line(Shape.colorOutline, new float[]{250.0f, 250.0f}, new float[]{175.0f, 275.0f}));
      // Impedance Z hangs off the junction at (150, 250) and is wired through (200, 250) to the
      // winding lead at (225, 225).
      list.add(new CompositeShape(150.0f, 225.0f, Shape.impedanceSymbol, "Z", -45.0f, -30.0f, 20.0f, -50.0f));
      list.add(new Line(new float[]{100.0f, 225.0f}, new float[]{150.0f, 150.0f}));
      list.add(new Line(new float[]{100.0f, 225.0f}, new float[]{300.0f, 300.0f}));
      list.add(new Line(new float[]{150.0f, 200.0f, 200.0f}, new float[]{250.0f, 250.0f, 225.0f}));
      list.add(new Junction(100.0f, 150.0f));
      list.add(new Junction(100.0f, 300.0f));
      list.add(new Junction(150.0f, 150.0f));
      list.add(new Junction(150.0f, 250.0f));
      // Short highlighted line plus a three-point arrowhead at x = 75 form the Zeq arrow.
      list.add(new Line(Shape.colorHighlight, new float[]{50.0f, 75.0f}, new float[]{225.0f, 225.0f}));
      list.add(new Line(Shape.colorHighlight, new float[]{65.0f, 75.0f, 65.0f}, new float[]{215.0f, 225.0f, 235.0f}));
      list.add(new TextLabel(40.0f, 225.0f, "Zeq", 9));
      list.add(new TextLabel(260.0f, 235.0f, "N1", 8));
      list.add(new TextLabel(260.0f, 210.0f, "L1", 8));
      list.add(new TextLabel(210.0f, 200.0f, "N2", 9));
      list.add(new TextLabel(210.0f, 175.0f, "L2", 9));
      // Transformer centered at (125, 100); its secondary wires run to Z at x = 250 along y = 100
      // and y = 0.
      list.add(new CompositeShape(125.0f, 100.0f, Shape.transformer, "T", 20.0f, 10.0f, 0.0f, 0.0f));
      list.add(new CompositeShape(250.0f, 75.0f, Shape.impedanceSymbol, "Z", 20.0f, -30.0f, 20.0f, -50.0f));
      list.add(new Line(new float[]{200.0f, 250.0f}, new float[]{100.0f, 100.0f}));
      list.add(new Line(new float[]{200.0f, 250.0f}, new float[]{0.0f, 0.0f}));
      list.add(new Junction(100.0f, 0.0f));
      list.add(new Junction(100.0f, 100.0f));
      list.add(new Junction(200.0f, 0.0f));
      list.add(new Junction(200.0f, 100.0f));
      list.add(new Line(Shape.colorHighlight, new float[]{50.0f, 75.0f}, new float[]{50.0f, 50.0f}));
      list.add(new Line(Shape.colorHighlight, new float[]{65.0f, 75.0f, 65.0f}, new float[]{40.0f, 50.0f, 60.0f}));
      list.add(new TextLabel(40.0f, 50.0f, "Zeq", 9));
      list.add(new TextLabel(115.0f, 60.0f, "N1", 9));
      list.add(new TextLabel(115.0f, 35.0f, "L1", 9));
      list.add(new TextLabel(185.0f, 60.0f, "N2", 8));
      list.add(new TextLabel(185.0f, 35.0f, "L2", 8));
      // The formulas are plain text below both drawings; for example, with N1 / N2 = 2, Zeq = 4 ×
      // Z, while capacitance scales by the inverse, Ceq = C / 4.
      list.add(new TextLabel(150.0f, -25.0f, "U2 = U1 \u00d7 N2 / N1", 2));
      list.add(new TextLabel(150.0f, -50.0f, "Zeq = Z \u00d7 (N1 / N2)\u00b2 = Z \u00d7 L1 / L2", 2));
      list.add(new TextLabel(150.0f, -75.0f, "Req = R \u00d7 (N1 / N2)\u00b2 = R \u00d7 L1 / L2", 2));
      list.add(new TextLabel(150.0f, -100.0f, "Leq = L \u00d7 (N1 / N2)\u00b2 = L \u00d7 L1 / L2", 2));
      list.add(new TextLabel(150.0f, -125.0f, "Ceq = C \u00d7 (N2 / N1)\u00b2 = C \u00d7 L2 / L1", 2));
      return list;
   }
   
   //Impedance of a series R-L-C branch in parallel with a capacitor
   private static Complex buildRlcImpedance(double freq, double seriesC, double parallelC, double seriesL, double seriesR)
   {
      final double angFreq = 2.0 * Math.PI * freq;
      // Holds −ω², so adding its products gives the ω² terms with the correct sign.
      final double freq2 = -(angFreq * angFreq);
      final double seriesCR = seriesC * seriesR;
      // The real part of the denominator is R·Cs·Cp·(−ω²), and the imaginary part is ω·(Cs + Cp) +
      // Cs·Cp·L·(−ω²)·ω.
      return new Complex(seriesC * seriesL * freq2 + 1.0, seriesCR * angFreq)
         .divide(seriesCR * parallelC * freq2, (seriesC + parallelC) * angFreq + seriesC * parallelC * seriesL * freq2 * angFreq);
   }
   
   /**
    * Fills the shared plot with the bead impedance over 1 MHz to 1 GHz, then returns the
    * equivalent-circuit drawing. It writes to altView, so it requires onCreateView to have run.
    */
   private ArrayList buildFerriteBeadSchematic()
   {
      final ArrayList data = new ArrayList(200);
      final double log2 = Math.log(2.0);
      // Log base 2 of the end frequencies; stepping linearly between them gives log spacing.
      final double stopF = Math.log(1.0e9) / log2;
      final double startF = Math.log(1.0e6) / log2;
      // With 199 steps over 200 samples, sample 0 is exactly 1 MHz and sample 199 is 1 GHz, each
      // about 1.035 times the previous one.
      final double df = (stopF - startF) / 199.0;
      for(int i = 0; i < 200; ++i)
      {
         // Converts back from base 2: exp(k × ln 2) = 2^k.
         final double freq = Math.exp(((double)i * df + startF) * log2);
         final double angFreq = 2.0 * Math.PI * freq;
         final double freq2 = -(angFreq * angFreq);
         // This is the impedance of the drawn circuit, Rdc = 0.3 in series with L1, Cp and Rac in
         // parallel, with constants premultiplied: 324.6 = 0.3 × 1082, 1.30742e-3 = 1.208e-6 ×
         // (1082 + 0.3), and 2.1932e-15 = L1 × Cp × Rac.
         final Complex z = new Complex(6.579719904e-16 * freq2 + 324.59999999999997, angFreq * 0.0013074183999999998)
            .divide(freq2 * 2.193239968e-15 + 1082.0, 1.208e-6 * angFreq);
         // Value order is magnitude, imaginary part, real part, matching the legend labels below.
         final double values[] = {z.abs(), z.getIm(), z.getRe()};
         data.add(new PlotView.Sample(freq, values));
      }
      
      //Frequencies marked on the plot and joined by an arrow
      final double root = Math.sqrt(1.8762209205298013);
      final double fLow = Math.sqrt(2.1262209205298013 - root) / 1.1407726110974027e-8;
      final double fHigh = Math.sqrt(2.1262209205298013 + root) / 1.1407726110974027e-8;
      // Both plot pages share this view, so existing overlays are cleared before new ones are
      // added.
      altView.clearOverlays();
      altView.addVerticalLine(-1, fLow);
      altView.addVerticalLine(-1, fHigh);
      altView.addArrow(-1, fLow, 0.0, fHigh, 0.0);
      final String labels[] = {TheApp.loadString(R.string.NoteFBeadImpMag),
         TheApp.loadString(R.string.NoteFBeadImpReact), TheApp.loadString(R.string.NoteFBeadImpRes)};
      altView.addLegend(labels, 0);
      // The x values are formatted as hertz and the y values as resistance.
      altView.setData(data, 3, 1,
         null, 0.0, UnitFormatter::formatHertz, UnitFormatter::formatResistance);
      
      final ArrayList list = new ArrayList();
      // Thin frame around the equivalent circuit, from (10, 10) to (340, 250).
      list.add(new Line(Shape.colorTertiary, 0.1f, new float[]{10.0f, 10.0f, 340.0f, 340.0f, 10.0f},
         new float[]{10.0f, 250.0f, 250.0f, 10.0f, 10.0f}));
      // The printed component values match the constants in the impedance formula above, so a
      // value change must update both.
      list.add(new CompositeShape(75.0f, 100.0f, Shape.resistorVertical, "Rdc", 0.0f, 20.0f, UnitFormatter.formatResistanceNoUnit(0.3), 0.0f, -35.0f));
      list.add(new CompositeShape(200.0f, 150.0f, Shape.capacitorHorizontal, "Cp", -30.0f, 10.0f, UnitFormatter.formatFaradNoSpace(1.678e-12), 25.0f, 10.0f));
      list.add(new CompositeShape(175.0f, 100.0f, Shape.inductorHorizontal, "L1", 0.0f, -25.0f, UnitFormatter.formatHenryNoSpace(1.208e-6), 30.0f, -25.0f));
      list.add(new CompositeShape(200.0f, 50.0f, Shape.resistorVertical, "Rac", -20.0f, -35.0f, UnitFormatter.formatResistanceNoUnit(1082.0), 20.0f, -35.0f));
      list.add(new Line(new float[]{0.0f, 50.0f}, new float[]{100.0f, 100.0f}));
      list.add(new Line(new float[]{175.0f, 150.0f, 150.0f, 175.0f}, new float[]{50.0f, 50.0f, 150.0f, 150.0f}));
      list.add(new Line(new float[]{275.0f, 300.0f, 300.0f, 250.0f}, new float[]{50.0f, 50.0f, 150.0f, 150.0f}));
      list.add(new Line(new float[]{300.0f, 350.0f}, new float[]{100.0f, 100.0f}));
      list.add(new Junction(150.0f, 100.0f));
      list.add(new Junction(300.0f, 100.0f));
      list.add(new TextLabel(175.0f, 225.0f, TheApp.loadString(R.string.NoteFBeadEq), 2));
      list.add(new TextLabel(175.0f, 200.0f, String.format("%1$s @ %2$s", UnitFormatter.formatResistance(1000.0), UnitFormatter.formatHertz(1.0e8)), 2));
      return list;
   }
   
   /**
    * Plots only the reactance of three crystal variants from 4.1 to 4.13 MHz into the shared plot,
    * then draws the equivalent circuit and two load-capacitor arrangements.
    */
   private ArrayList buildQuartzSchematic()
   {
      final ArrayList data = new ArrayList(200);
      final double log2 = Math.log(2.0);
      // Same log-2 spacing as the ferrite-bead sweep: 200 samples, with the first at exactly 4.1
      // MHz and the last at 4.13 MHz.
      final double stop = Math.log(4.13e6) / log2;
      final double start = Math.log(4.1e6) / log2;
      final double df = (stop - start) / 199.0;
      for(int i = 0; i < 200; ++i)
      {
         final double freq = Math.exp(((double)i * df + start) * log2);
         // All three use L = 0.1 H and R = 100; the second has a slightly smaller series
         // capacitance and the third a larger parallel capacitance.
         final double values[] = {
            buildRlcImpedance(freq, 1.5e-14, 5e-12, 0.1, 100.0).getIm(),
            buildRlcImpedance(freq, 1.4967925873129008e-14, 5e-12, 0.1, 100.0).getIm(),
            buildRlcImpedance(freq, 1.5e-14, 6.98503207412687e-12, 0.1, 100.0).getIm(),
         };
         data.add(new PlotView.Sample(freq, values));
      }
      
      altView.clearOverlays();
      // Series resonance is 1 / (2π√(L·Cs)); with L·Cs = 0.1 × 1.5e-14 = 1.5e-15, this is about
      // 4.109 MHz, and the second marker uses the reduced Cs of series 1.
      altView.addMarker(0, 1.0/(Math.sqrt(1.5e-15) * (2.0 * Math.PI)), 0.0, "Im = 0");
      altView.addMarker(1, 1.0/(Math.sqrt(1.4967925873129007e-15) * (2.0 * Math.PI)), 0.0, "Im = 0");
      final String labels[] = {TheApp.loadString(R.string.NoteQuartzImp),
         TheApp.loadString(R.string.NoteQuartzSerial), TheApp.loadString(R.string.NoteQuartzParallel)};
      altView.addLegend(labels, 0);
      // Three series plotted; the legend order must match values.
      altView.setData(data, 3, 0,
         null, 0.0, UnitFormatter::formatHertz, UnitFormatter::formatResistance);
      
      // Frame around the equivalent circuit: Cs, L1 and Rs along y = 100, Cp along y = 25, joined
      // at x = 25 and x = 350.
      final ArrayList list = new ArrayList();
      list.add(new Line(Shape.colorTertiary, 0.1f, new float[]{10.0f, 10.0f, 365.0f, 365.0f, 10.0f},
         new float[]{-10.0f, 150.0f, 150.0f, -10.0f, -10.0f}));
      list.add(new CompositeShape(50.0f, 100.0f, Shape.capacitorHorizontal, "Cs", 25.0f, 10.0f, UnitFormatter.formatFaradNoSpace(1.5e-14), 25.0f, -25.0f));
      list.add(new CompositeShape(50.0f, 25.0f, Shape.capacitorHorizontal, "Cp", 25.0f, 10.0f, UnitFormatter.formatFaradNoSpace(5e-12), 25.0f, -25.0f));
      list.add(new CompositeShape(125.0f, 100.0f, Shape.inductorHorizontal, "L1", 0.0f, -25.0f, UnitFormatter.formatHenryNoSpace(0.1), 30.0f, -25.0f));
      list.add(new CompositeShape(275.0f, 100.0f, Shape.resistorVertical, "Rs", -10.0f, -35.0f, UnitFormatter.formatResistanceNoUnit(100.0), 20.0f, -35.0f));
      list.add(new Line(new float[]{0.0f, 25.0f, 25.0f}, new float[]{100.0f, 100.0f, 25.0f}));
      list.add(new Line(new float[]{100.0f, 350.0f, 350.0f, 375.0f}, new float[]{25.0f, 25.0f, 100.0f, 100.0f}));
      list.add(new Junction(25.0f, 100.0f));
      list.add(new Junction(350.0f, 100.0f));
      list.add(new TextLabel(200.0f, 35.0f, UnitFormatter.formatHertz(4.11e6), 2));
      list.add(new TextLabel(187.0f, 130.0f, TheApp.loadString(R.string.NoteQuartzEq), 2));
      
      // One crystal shape array is built once and reused by both placements below.
      final Shape crystalS[] = Shape.buildCrystal();
      list.add(new CompositeShape(450.0f, 125.0f, crystalS, "Q", -25.0f, 10.0f, 25.0f, -25.0f));
      // Top arrangement: crystal and Cload in one line at y = 125.
      list.add(new CompositeShape(525.0f, 125.0f, Shape.capacitorHorizontal, "Cload", 25.0f, 10.0f, UnitFormatter.formatFaradNoSpace(2e-12), 25.0f, -25.0f));
      list.add(new Line(new float[]{400.0f, 425.0f}, new float[]{125.0f, 125.0f}));
      list.add(new Line(new float[]{575.0f, 600.0f}, new float[]{125.0f, 125.0f}));
      // Lower arrangement: Cload at y = 25 is wired across the crystal's two ends through the
      // junctions at x = 475 and 550.
      list.add(new CompositeShape(500.0f, 75.0f, crystalS, "Q", -25.0f, 10.0f, 25.0f, -25.0f));
      list.add(new CompositeShape(500.0f, 25.0f, Shape.capacitorHorizontal, "Cload", -60.0f, -25.0f, UnitFormatter.formatFaradNoSpace(2e-12), 25.0f, -25.0f));
      list.add(new Line(new float[]{400.0f, 475.0f, 475.0f}, new float[]{75.0f, 75.0f, 25.0f}));
      list.add(new Line(new float[]{550.0f, 550.0f, 600.0f}, new float[]{25.0f, 75.0f, 75.0f}));
      list.add(new Junction(475.0f, 75.0f));
      list.add(new Junction(550.0f, 75.0f));
      return list;
   }
   
   //Row of the resistivity table
   private static class MaterialRow
   {
      private final String name;
      private final double resistivity, tempCoeff;
      
      private MaterialRow(String n, double r, double t)
      {
         name = n;
         resistivity = r;
         tempCoeff = t;
      }
   }
   
   private ArrayList buildResistivityTable()
   {
      // The table shows materials in rising order of resistivity.
      final MaterialRow data[] = {
         new MaterialRow(TheApp.loadString(R.string.NoteTxtSilver), 1.59e-8, 3.819e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtCopper), 1.68e-8, 3.9e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtGold), 2.44e-8, 3.4e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtAluminium), 2.82e-8, 3.49e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtTungsten), 5.6e-8, 4.5e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtZinc), 5.9e-8, 3.7e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtNickel), 6.99e-8, 6.0e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtLithium), 9.28e-8, 6.0e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtIron), 9.71e-8, 5.671e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtPlatinum), 1.06e-7, 3.927e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtTin), 1.09e-7, 4.5e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtGallium), 1.4e-7, 4.0e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtLead), 2.2e-7, 3.9e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtManganin), 4.82e-7, 2.0e-6),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtConstantan), 4.9e-7, 8.0e-6),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtStainlessSteel), 6.9e-7, 0.94e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtMercury), 9.8e-7, 0.9e-3),
         new MaterialRow(TheApp.loadString(R.string.NoteTxtNichrome), 1.0e-6, 0.4e-3),
      };
      
      final ArrayList list = new ArrayList();
      // Header row first; each material then adds one row of four formatted numbers.
      final Table.TableBuilder builder = new Table.TableBuilder(0.0f, 0.0f, 0, 1, 1);
      final Table.TableBuilder table = builder.addRow(new String[]{TheApp.loadString(R.string.NoteTxtMaterial),
         TheApp.loadString(R.string.NoteTxtResistivity), TheApp.loadString(R.string.NoteTxtConductivity), TheApp.loadString(R.string.NoteTxtTempCoeff)});
      // The bound 18 must equal the length of data: a longer array leaves rows out, and a shorter
      // one throws.
      for(int i = 0; i < 18; ++i)
      {
         final MaterialRow row = data[i];
         // Conductivity is computed as the reciprocal of resistivity, for example 1 / 1.68e-8 ≈
         // 5.95e7 for copper.
         table.addRow(new String[]{row.name, UnitFormatter.formatScientific(row.resistivity), UnitFormatter.formatScientific(1.0/row.resistivity), UnitFormatter.formatScientific(row.tempCoeff)});
      }
      list.add(table.build());
      // The note under the table gives the temperature at which the values apply.
      list.add(new TextLabel(0.0f, -25.0f, TheApp.loadString(R.string.NoteTxtAtTemp20)));
      return list;
   }
}
