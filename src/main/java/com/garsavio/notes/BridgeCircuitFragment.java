/*
 * Shows seven bridge-circuit notes behind a spinner, each paired with a schematic drawn from lists
 * of drawing shapes. onCreateView builds a vertical layout with the spinner above a SchematicView,
 * fills the spinner from getNoteTexts, and selects the entry named by the "sub" argument. Each
 * selection reaches onItemSelected, which builds the matching list with one of the seven build
 * methods and hands it to the view. getNoteKey and getSubNote report the current selection, so
 * TAB_KEYS, the text array and the switch cases must share one order by position. Both view fields
 * are set in onCreateView and read by the later callbacks.
 */
package com.garsavio.notes;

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

import drawing.CompositeShape;
import drawing.Ellipse;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import widgets.SchematicView;

import java.util.ArrayList;

/**
 * Acts as its own spinner listener; the listener is attached in onCreateView after both views
 * exist, so selection callbacks find schematicView already built.
 */
public class BridgeCircuitFragment	// View for Bridge Circuit
  extends NoteFragment implements android.widget.AdapterView.OnItemSelectedListener
  {
  // keys of the sub-notes, in the same order as the spinner entries
  static private final String TAB_KEYS [] =
    { "sens", "single1", "single2", "two1", "two2", "wiring", "kelvin" };
  /**
   * Stays null until onCreateView runs, so getNoteKey and getSubNote must not be called before the
   * view is created.
   */
  private Spinner subSpinner = null;
  /**
   * Receives every setSchematic call in onItemSelected; it is created in onCreateView together
   * with the spinner.
   */
  private SchematicView schematicView;

  /**
   * Loads the seven spinner texts from string resources through TheApp.loadString and builds a new
   * array on each call. Entry i is the heading for TAB_KEYS[i] and for case i in onItemSelected.
   */
  static final String [] //HEADINGS
    getNoteTexts ()
      {
      // The trailing comma after the last entry is legal Java array syntax and adds no element, so
      // the array holds exactly seven texts.
      final String texts[] =
        {
        TheApp.loadString (R.string.NoteBridgeSensitivityLinearity),
        TheApp.loadString (R.string.NoteBridgeLinearizingSingleElm1),
        TheApp.loadString (R.string.NoteBridgeLinearizingSingleElm2),
        TheApp.loadString (R.string.NoteBridgeLinearizingTwoElm1),
        TheApp.loadString (R.string.NoteBridgeLinearizingTwoElm2),
        TheApp.loadString (R.string.NoteBridgeReduceErrorRemote),
        TheApp.loadString (R.string.NoteBridgeKelvinSensing),
        };
      return texts;
      }//getNoteTexts

  /**
   * Maps the current spinner position to its key; for example position 5 gives "wiring" and
   * position 6 gives "kelvin". An item must be selected, since the position is used directly as an
   * index into TAB_KEYS.
   */
  @Override
  final String
    getNoteKey ()
      {
      return TAB_KEYS [subSpinner.getSelectedItemPosition()];
      }

  /**
   * Returns the selected spinner item cast to String, so the adapter must supply String items;
   * getNoteKey gives the short TAB_KEYS key for the same position.
   */
  @Override
  final String
    getSubNote ()
      {
      return (String) subSpinner.getSelectedItem();
      }//getSubNote

  /**
   * Builds the whole view in code rather than inflating a layout. inflater, container and
   * savedInstanceState are not used, so the starting selection comes only from the "sub" argument.
   */
  @Override
  public final View
    onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
      {
      final Activity activ = getActivity();

      // A new spinner is made on each call and replaces whatever the field held before.
      subSpinner = new Spinner (activ);
      // The adapter wraps the seven texts from getNoteTexts; its positionOf call further down
      // turns the "sub" argument into the starting position.
      final SafePositionAdapter spinnerAdapter =
        new SafePositionAdapter (activ, getNoteTexts());
      subSpinner.setAdapter (spinnerAdapter);

      schematicView = new SchematicView (activ, null, false);

      final LinearLayout layout = new LinearLayout (activ);
      layout.setOrientation (LinearLayout.VERTICAL);
      // The spinner spans the full width and takes only the height its content needs.
      layout.addView (subSpinner, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      // Height 0 with weight 1 gives the schematic all the vertical space left below the spinner.
      layout.addView (schematicView, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
      // The listener is registered before setSelection, so the starting selection reaches
      // onItemSelected and the first schematic gets drawn.
      subSpinner.setOnItemSelectedListener (this);
      // Requires an arguments Bundle; its "sub" string is resolved to a spinner position by the
      // adapter.
      subSpinner.setSelection (spinnerAdapter.positionOf (getArguments().getString ("sub")));
      return layout;
      }//onCreateView

  /**
   * Lays out eight bridges in two rows of four columns, 200 units apart in x. The upper row (y 350
   * to 560) is labelled Vb and the lower row (y 0 to 210) Ib. In each row the first column has one
   * ΔR element, the middle two have two and the last has four. Each bridge block adds the same 18
   * items: four resistors, two grounds, three lines, five junctions and four labels, 144 entries
   * in all.
   */
  private static final ArrayList
    buildSensitivitySchematic ()
      {
      final ArrayList diagram = new ArrayList<> ();
      // Each shape set is built once and the same array is passed to every ΔR resistor that uses
      // it; plain resistors use Shape.resistorVertical.
      final Shape shapeSet6[] = Shape.buildShapeSetLowerQ();
      final Shape shapeSet7[] = Shape.buildShapeSetLowerP();
      // rrLabelDy = -20 * 7 / 4 = -35, passed for both label offsets of every resistor. yVb = 550
      // + 10 and yVo = 450 + 10 place those labels just past the rail wires at 550 and 450.
      final float Rstd = 20f, rrLabelDy = -Rstd * 7f / 4f,
                  yVb = 560f, yVo = 460f, yEqs = 275f, ySens = 250f;
      // Column a, upper row: resistors stack at y 425 and 525 on x 50 and 150, and only rl2a
      // carries ΔR.
      final CompositeShape
                  rl1a = new CompositeShape (50f, 425f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rr1a = new CompositeShape (50f, 525f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rl2a = new CompositeShape (150f, 425f, shapeSet6, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rr2a = new CompositeShape (150f, 525f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy);
      diagram.add (rl1a);
      diagram.add (rr1a);
      diagram.add (rl2a);
      diagram.add (rr2a);
      // Both grounds sit at y 350, one per arm.
      diagram.add (new CompositeShape (50f, 350f, Shape.ground));
      diagram.add (new CompositeShape (150f, 350f, Shape.ground));
      // One wire joins both arms at y 550; two stubs at y 450 stop at x 75 and x 125, leaving a
      // gap around x 100 where the Vo label is placed.
      diagram.add (new Line (new float[] {50f, 150f}, new float[] {550f, 550f}));
      diagram.add (new Line (new float[] {50f,  75f}, new float[] {450f, 450f}));
      diagram.add (new Line (new float[] {125f, 150f}, new float[] {450f, 450f}));
      // Junction dots mark both arm taps at y 450, the stub ends at 75 and 125, and the midpoint
      // of the y 550 wire.
      diagram.add (new Junction (50f, 450f));
      diagram.add (new Junction (75f, 450f));
      diagram.add (new Junction (100f, 550f));
      diagram.add (new Junction (125f, 450f));
      diagram.add (new Junction (150f, 450f));
      // The four labels sit at the column's middle x of 100; the last TextLabel argument is 2 for
      // every label in this method.
      diagram.add (new TextLabel (100f, yVb, "Vb", 2));
      diagram.add (new TextLabel (100f, yVo, TheApp.loadString (R.string.NoteSchVo), 2));
      diagram.add (new TextLabel (100f, yEqs, "Vb \u0394R / [4 (R+\u0394R/2)]", 2));
      diagram.add (new TextLabel (100f, ySens, "0.5%/%", 2));
      // Column b repeats column a shifted 200 in x; here rl2b and rr1b carry ΔR.
      final CompositeShape
                  rl1b = new CompositeShape (250f, 425f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rl2b = new CompositeShape (250f, 525f, shapeSet6, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rr1b = new CompositeShape (350f, 425f, shapeSet6, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rr2b = new CompositeShape (350f, 525f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy);
      diagram.add (rl1b);
      diagram.add (rl2b);
      diagram.add (rr1b);
      diagram.add (rr2b);
      diagram.add (new CompositeShape (250f, 350f, Shape.ground));
      diagram.add (new CompositeShape (350f, 350f, Shape.ground));
      diagram.add (new Line (new float[] {250f, 350f}, new float[] {550f, 550f}));
      diagram.add (new Line (new float[] {250f, 275f}, new float[] {450f, 450f}));
      diagram.add (new Line (new float[] {325f, 350f}, new float[] {450f, 450f}));
      diagram.add (new Junction (250f, 450f));
      diagram.add (new Junction (275f, 450f));
      diagram.add (new Junction (300f, 550f));
      diagram.add (new Junction (325f, 450f));
      diagram.add (new Junction (350f, 450f));
      diagram.add (new TextLabel (300f, yVb, "Vb", 2));
      diagram.add (new TextLabel (300f, yVo, TheApp.loadString (R.string.NoteSchVo), 2));
      diagram.add (new TextLabel (300f, yEqs, "Vb \u0394R / [2 (R+\u0394R/2)]", 2));
      diagram.add (new TextLabel (300f, ySens, "0.5%/%", 2));
      // Column c, shifted 400: both right-arm resistors carry ΔR, rr2c using shapeSet7.
      final CompositeShape
                  rl1c = new CompositeShape (450f, 425f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rl2c = new CompositeShape (450f, 525f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rr1c = new CompositeShape (550f, 425f, shapeSet6, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rr2c = new CompositeShape (550f, 525f, shapeSet7, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy);
      diagram.add (rl1c);
      diagram.add (rl2c);
      diagram.add (rr1c);
      diagram.add (rr2c);
      diagram.add (new CompositeShape (450f, 350f, Shape.ground));
      diagram.add (new CompositeShape (550f, 350f, Shape.ground));
      diagram.add (new Line (new float[] {450f, 550f}, new float[] {550f, 550f}));
      diagram.add (new Line (new float[] {450f, 475f}, new float[] {450f, 450f}));
      diagram.add (new Line (new float[] {525f, 550f}, new float[] {450f, 450f}));
      diagram.add (new Junction (450f, 450f));
      diagram.add (new Junction (475f, 450f));
      diagram.add (new Junction (500f, 550f));
      diagram.add (new Junction (525f, 450f));
      diagram.add (new Junction (550f, 450f));
      diagram.add (new TextLabel (500f, yVb, "Vb", 2));
      diagram.add (new TextLabel (500f, yVo, TheApp.loadString (R.string.NoteSchVo), 2));
      diagram.add (new TextLabel (500f, yEqs, "Vb \u0394R / [2 R]", 2));
      diagram.add (new TextLabel (500f, ySens, "0%", 2));
      // Column d, shifted 600: all four resistors carry ΔR, and each arm holds one shapeSet7 and
      // one shapeSet6 resistor.
      final CompositeShape
                  rl1d = new CompositeShape (650f, 425f, shapeSet7, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rl2d = new CompositeShape (650f, 525f, shapeSet6, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rr1d = new CompositeShape (750f, 425f, shapeSet6, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rr2d = new CompositeShape (750f, 525f, shapeSet7, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy);
      diagram.add (rl1d);
      diagram.add (rl2d);
      diagram.add (rr1d);
      diagram.add (rr2d);
      diagram.add (new CompositeShape (650f, 350f, Shape.ground));
      diagram.add (new CompositeShape (750f, 350f, Shape.ground));
      diagram.add (new Line (new float[] {650f, 750f}, new float[] {550f, 550f}));
      diagram.add (new Line (new float[] {650f, 675f}, new float[] {450f, 450f}));
      diagram.add (new Line (new float[] {725f, 750f}, new float[] {450f, 450f}));
      diagram.add (new Junction (650f, 450f));
      diagram.add (new Junction (675f, 450f));
      diagram.add (new Junction (700f, 550f));
      diagram.add (new Junction (725f, 450f));
      diagram.add (new Junction (750f, 450f));
      diagram.add (new TextLabel (700f, yVb, "Vb", 2));
      diagram.add (new TextLabel (700f, yVo, TheApp.loadString (R.string.NoteSchVo), 2));
      diagram.add (new TextLabel (700f, yEqs, "Vb \u0394R / R", 2));
      diagram.add (new TextLabel (700f, ySens, "0%", 2));
      // The lower row repeats the upper one 350 units lower: resistors at y 75 and 175 instead of
      // 425 and 525, grounds at 0, wires at 100 and 200, and labels at 210, 110, -75 and -100
      // instead of 560, 460, 275 and 250. Its equation labels use Ib in place of Vb.
      final CompositeShape
                  il1a = new CompositeShape (50f, 75f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  il2a = new CompositeShape (50f, 175f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  ir1a = new CompositeShape (150f, 75f, shapeSet6, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  ir2a = new CompositeShape (150f, 175f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy);
      diagram.add (il1a);
      diagram.add (il2a);
      diagram.add (ir1a);
      diagram.add (ir2a);
      diagram.add (new CompositeShape (50f, 0f, Shape.ground));
      diagram.add (new CompositeShape (150f, 0f, Shape.ground));
      diagram.add (new Line (new float[] { 50f, 150f}, new float[] {200f, 200f}));
      diagram.add (new Line (new float[] { 50f,  75f}, new float[] {100f, 100f}));
      diagram.add (new Line (new float[] {125f, 150f}, new float[] {100f, 100f}));
      diagram.add (new Junction ( 50f, 100f));
      diagram.add (new Junction ( 75f, 100f));
      diagram.add (new Junction (100f, 200f));
      diagram.add (new Junction (125f, 100f));
      diagram.add (new Junction (150f, 100f));
      diagram.add (new TextLabel (100f,  210f, "Ib",      2));
      diagram.add (new TextLabel (100f,  110f, TheApp.loadString (R.string.NoteSchVo), 2));
      diagram.add (new TextLabel (100f,  -75f, "Ib \u0394R / [4 (R+\u0394R/4)]", 2));
      diagram.add (new TextLabel (100f, -100f, "0.25%/%", 2));
      // Lower column b: il2b and ir1b carry ΔR, matching upper column b.
      final CompositeShape
                  il1b = new CompositeShape (250f,  75f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  il2b = new CompositeShape (250f, 175f, shapeSet6, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  ir1b = new CompositeShape (350f,  75f, shapeSet6, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  ir2b = new CompositeShape (350f, 175f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy);
      diagram.add (il1b);
      diagram.add (il2b);
      diagram.add (ir1b);
      diagram.add (ir2b);
      diagram.add (new CompositeShape (250f, 0f, Shape.ground));
      diagram.add (new CompositeShape (350f, 0f, Shape.ground));
      diagram.add (new Line (new float[] {250f, 350f}, new float[] {200f, 200f}));
      diagram.add (new Line (new float[] {250f, 275f}, new float[] {100f, 100f}));
      diagram.add (new Line (new float[] {325f, 350f}, new float[] {100f, 100f}));
      diagram.add (new Junction (250f, 100f));
      diagram.add (new Junction (275f, 100f));
      diagram.add (new Junction (300f, 200f));
      diagram.add (new Junction (325f, 100f));
      diagram.add (new Junction (350f, 100f));
      diagram.add (new TextLabel (300f,  210f, "Ib", 2));
      diagram.add (new TextLabel (300f,  110f, TheApp.loadString (R.string.NoteSchVo), 2));
      diagram.add (new TextLabel (300f,  -75f, "Ib \u0394R / 2", 2));
      diagram.add (new TextLabel (300f, -100f, "0%", 2));
      // Lower column c: the right arm carries ΔR with shapeSet6 then shapeSet7, as in upper column
      // c.
      final CompositeShape
                  il1c = new CompositeShape (450f,  75f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  il2c = new CompositeShape (450f, 175f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  ir1c = new CompositeShape (550f,  75f, shapeSet6, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  ir2c = new CompositeShape (550f, 175f, shapeSet7, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy);
      diagram.add (il1c);
      diagram.add (il2c);
      diagram.add (ir1c);
      diagram.add (ir2c);
      diagram.add (new CompositeShape (450f, 0f, Shape.ground));
      diagram.add (new CompositeShape (550f, 0f, Shape.ground));
      diagram.add (new Line (new float[] {450f, 550f}, new float[] {200f, 200f}));
      diagram.add (new Line (new float[] {450f, 475f}, new float[] {100f, 100f}));
      diagram.add (new Line (new float[] {525f, 550f}, new float[] {100f, 100f}));
      diagram.add (new Junction (450f, 100f));
      diagram.add (new Junction (475f, 100f));
      diagram.add (new Junction (500f, 200f));
      diagram.add (new Junction (525f, 100f));
      diagram.add (new Junction (550f, 100f));
      diagram.add (new TextLabel (500f,  210f, "Ib", 2));
      diagram.add (new TextLabel (500f,  110f, TheApp.loadString (R.string.NoteSchVo), 2));
      diagram.add (new TextLabel (500f,  -75f, "Ib \u0394R / 2", 2));
      diagram.add (new TextLabel (500f, -100f, "0%", 2));
      // Lower column d: all four resistors carry ΔR in the same shape-set pattern as upper column
      // d.
      final CompositeShape
                  il1d = new CompositeShape (650f,  75f, shapeSet7, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  il2d = new CompositeShape (650f, 175f, shapeSet6, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  ir1d = new CompositeShape (750f,  75f, shapeSet6, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  ir2d = new CompositeShape (750f, 175f, shapeSet7, "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy);
      diagram.add (il1d);
      diagram.add (il2d);
      diagram.add (ir1d);
      diagram.add (ir2d);
      diagram.add (new CompositeShape (650f, 0f, Shape.ground));
      diagram.add (new CompositeShape (750f, 0f, Shape.ground));
      diagram.add (new Line (new float[] {650f, 750f}, new float[] {200f, 200f}));
      diagram.add (new Line (new float[] {650f, 675f}, new float[] {100f, 100f}));
      diagram.add (new Line (new float[] {725f, 750f}, new float[] {100f, 100f}));
      diagram.add (new Junction (650f, 100f));
      diagram.add (new Junction (675f, 100f));
      diagram.add (new Junction (700f, 200f));
      diagram.add (new Junction (725f, 100f));
      diagram.add (new Junction (750f, 100f));
      diagram.add (new TextLabel (700f,  210f, "Ib", 2));
      diagram.add (new TextLabel (700f,  110f, TheApp.loadString (R.string.NoteSchVo), 2));
      diagram.add (new TextLabel (700f,  -75f, "Ib \u0394R", 2));
      diagram.add (new TextLabel (700f, -100f, "0%", 2));
      // A new list is returned on each call; nothing is cached between selections.
      return diagram;
      }//buildSensitivitySchematic

  /**
   * Draws one op amp U at (250,200) reading a bridge whose only ΔR element is rr at (150,75). Taps
   * at y 125 on the left arm and y 175 on the right arm run to x 200. A polyline from (150,0) goes
   * to (400,0), up to (400,150) and out to (450,150), where the Vo label sits.
   */
  private static final ArrayList
    buildSingleElm1Schematic ()
      {
      final ArrayList diagram = new ArrayList<> ();
      // rrLabelDy again works out to -35.
      final float Rstd = 20f, rrLabelDy = -Rstd * 7f / 4f;
      final CompositeShape
                  M1 = new CompositeShape (250f, 200f, Shape.opAmp, "U", 40f, -10f, TheApp.loadString (R.string.LblOA), 40f, -100f),
                  rl = new CompositeShape (50f,   75f, Shape.resistorVertical, "R",         Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rL = new CompositeShape (50f,  275f, Shape.resistorVertical, "R",         Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rr = new CompositeShape (150f,  75f, Shape.buildShapeSetLowerQ(), "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rR = new CompositeShape (150f, 275f, Shape.resistorVertical, "R",         Rstd, rrLabelDy, Rstd, rrLabelDy);
      diagram.add (M1);
      diagram.add (rl);
      diagram.add (rL);
      diagram.add (rr);
      diagram.add (rR);
      diagram.add (new CompositeShape (50f, 0f, Shape.ground));
      // Vb wire along y 300 from x 0 to 150, then links from y 100 to 200 inside each arm, then
      // the two taps out to x 200.
      diagram.add (new Line (new float[] {   0f,  150f}, new float[] {300f, 300f}));
      diagram.add (new Line (new float[] {  50f,   50f}, new float[] {100f, 200f}));
      diagram.add (new Line (new float[] { 150f,  150f}, new float[] {100f, 200f}));
      diagram.add (new Line (new float[] {  50f,  200f}, new float[] {125f, 125f}));
      diagram.add (new Line (new float[] { 150f,  200f}, new float[] {175f, 175f}));
      diagram.add (new Line (new float[] { 150f,  400f, 400f, 450f}, new float[] {0f, 0f, 150f, 150f}));
      // Junctions mark the left tap, the corner at (50,300), the right tap and the output corner
      // at (400,150).
      diagram.add (new Junction (50f, 125f));
      diagram.add (new Junction (50f, 300f));
      diagram.add (new Junction (150f, 175f));
      diagram.add (new Junction (400f, 150f));
      diagram.add (new TextLabel (  0f, 310f, "Vb"));
      diagram.add (new TextLabel (450f, 160f, TheApp.loadString (R.string.NoteSchVo), 1));
      // buildTwoElm1Schematic draws the same circuit but ends with −Vb ΔR / R in this label.
      diagram.add (new TextLabel (150f, -25f, "Vout = \u2212Vb \u0394R / (2 R)"));
      return diagram;
      }//buildSingleElm1Schematic

  /**
   * Draws two op amps, U1 from Shape.opAmp at (75,50) and U2 from Shape.opAmpFlipped at (425,125).
   * The bridge spans x 225 to 325 with R22 as its only ΔR element. R1 and R2 stack at x 575 over a
   * ground at (575,-125); their junction at (575,-25) is wired back to (375,50), and the Vo label
   * sits at the end of the wire leaving (575,75).
   */
  private static final ArrayList
    buildSingleElm2Schematic ()
      {
      final ArrayList diagram = new ArrayList<> ();
      // rrLabelDy is -35, as in the other builders.
      final float Rstd = 20f, rrLabelDy = -Rstd * 7f / 4f;
      final CompositeShape
                  M1  = new CompositeShape (75f,  50f, Shape.opAmp, "U1", 40f, -10f, TheApp.loadString (R.string.LblOA), 40f, -100f),
                  M2  = new CompositeShape (425f, 125f, Shape.opAmpFlipped, "U2", 40f, -10f, TheApp.loadString (R.string.LblOA), 40f, -100f),
                  R22 = new CompositeShape (225f,  75f, Shape.buildShapeSetLowerQ(), "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  R11 = new CompositeShape (225f, 175f, Shape.resistorVertical, "R",         Rstd, rrLabelDy, Rstd, rrLabelDy),
                  R12 = new CompositeShape (325f,  75f, Shape.resistorVertical, "R",         Rstd, rrLabelDy, Rstd, rrLabelDy),
                  R21 = new CompositeShape (325f, 175f, Shape.resistorVertical, "R",         Rstd, rrLabelDy, Rstd, rrLabelDy),
                  R1  = new CompositeShape (575f, -50f, Shape.resistorVertical, "R1",        Rstd, rrLabelDy, Rstd, rrLabelDy),
                  R2  = new CompositeShape (575f,  50f, Shape.resistorVertical, "R2",        Rstd, rrLabelDy, Rstd, rrLabelDy);
      diagram.add (M1);
      diagram.add (M2);
      diagram.add (R22);
      diagram.add (R11);
      diagram.add (R12);
      diagram.add (R21);
      diagram.add (R1);
      diagram.add (R2);
      diagram.add (new CompositeShape (25f, -25f, Shape.ground));
      diagram.add (new CompositeShape (575f, -125f, Shape.ground));
      // Vb wire along y 200 from x 0 to 325, across the ends of both lower resistors.
      diagram.add (new Line (new float[] {  0f,  325f}, new float[] {200f, 200f}));
      diagram.add (new Line (new float[] { 25f,   25f, 225f}, new float[] {25f, 100f, 100f}));
      diagram.add (new Line (new float[] {225f,  325f}, new float[] {0f, 0f}));
      diagram.add (new Line (new float[] {325f,  375f}, new float[] {100f, 100f}));
      diagram.add (new Line (new float[] {375f,  375f, 575f}, new float[] {50f, -25f, -25f}));
      diagram.add (new Line (new float[] {575f,  625f}, new float[] {75f, 75f}));
      diagram.add (new Junction (225f, 0f));
      diagram.add (new Junction (225f, 100f));
      diagram.add (new Junction (225f, 200f));
      diagram.add (new Junction (325f, 100f));
      diagram.add (new Junction (575f, -25f));
      diagram.add (new Junction (575f, 75f));
      diagram.add (new TextLabel (  0f, 210f, "Vb"));
      diagram.add (new TextLabel (625f, 85f, TheApp.loadString (R.string.NoteSchVo), 1));
      // Compared with buildSingleElm1Schematic, this label adds the (1+R2/R1) factor.
      diagram.add (new TextLabel (325f, 210f, "Vout = \u2212Vb (1+R2/R1) \u0394R / (2 R)"));
      return diagram;
      }//buildSingleElm2Schematic

  /**
   * Uses the same op amp, wires, junctions and label positions as buildSingleElm1Schematic; only
   * rL also carries ΔR, and the equation label becomes −Vb ΔR / R.
   */
  private static final ArrayList
    buildTwoElm1Schematic ()
      {
      final ArrayList diagram = new ArrayList<> ();
      final float  Rstd = 20f, rrLabelDy = -Rstd * 7f / 4f;
      // One shape-set array is built here and passed to both ΔR resistors, rL and rr.
      final Shape[]
           shapeSet = Shape.buildShapeSetLowerQ();
      final CompositeShape
                  M1 = new CompositeShape (250f, 200f, Shape.opAmp, "U", 40f, -10f, TheApp.loadString (R.string.LblOA), 40f, -100f),
                  rl = new CompositeShape (50f,   75f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rL = new CompositeShape (50f,  275f, shapeSet,        "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rr = new CompositeShape (150f,  75f, shapeSet,        "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rR = new CompositeShape (150f, 275f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy);
      diagram.add (M1);
      diagram.add (rl);
      diagram.add (rL);
      diagram.add (rr);
      diagram.add (rR);
      diagram.add (new CompositeShape (50f, 0f, Shape.ground));
      diagram.add (new Line (new float[] {   0f,  150f}, new float[] {300f, 300f}));
      diagram.add (new Line (new float[] {  50f,   50f}, new float[] {100f, 200f}));
      diagram.add (new Line (new float[] { 150f,  150f}, new float[] {100f, 200f}));
      diagram.add (new Line (new float[] {  50f,  200f}, new float[] {125f, 125f}));
      diagram.add (new Line (new float[] { 150f,  200f}, new float[] {175f, 175f}));
      diagram.add (new Line (new float[] { 150f,  400f, 400f, 450f}, new float[] {0f, 0f, 150f, 150f}));
      diagram.add (new Junction (50f, 125f));
      diagram.add (new Junction (50f, 300f));
      diagram.add (new Junction (150f, 175f));
      diagram.add (new Junction (400f, 150f));
      diagram.add (new TextLabel (  0f, 310f, "Vb"));
      diagram.add (new TextLabel (450f, 160f, TheApp.loadString (R.string.NoteSchVo), 1));
      diagram.add (new TextLabel (150f, -25f, "Vout = \u2212Vb \u0394R / R"));
      return diagram;
      }//buildTwoElm1Schematic

  /**
   * Draws a mirrored op amp U1 at (150,25) and an in-amp U2 at (425,275) from Shape.buildInAmp().
   * Rsense at (300,-25) sits over a ground at (300,-100). The ΔR elements are the diagonal pair rL
   * and rr. Two outputs leave at x 625: Vref on the y 100 wire and Vo on the y 175 wire.
   */
  private static final ArrayList
    buildTwoElm2Schematic ()
      {
      final ArrayList diagram = new ArrayList<> ();
      final float  Rstd = 20f, rrLabelDy = -Rstd * 7f / 4f;
      final Shape[]
           shapeSet = Shape.buildShapeSetLowerQ();
      final CompositeShape
                  M1 = new CompositeShape (150f,  25f, Shape.opAmpMirrored, "U1",      -75f, -10f, TheApp.loadString (R.string.LblOA),      -125f, -100f),
                  M2 = new CompositeShape (425f, 275f, Shape.buildInAmp(), "U2",       40f, -10f, TheApp.loadString (R.string.LblIA),        40f, -200f),
                  rl = new CompositeShape (200f,  75f, Shape.resistorVertical, "R",          Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rL = new CompositeShape (200f, 325f, shapeSet,        "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rr = new CompositeShape (300f,  75f, shapeSet,        "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rR = new CompositeShape (300f, 325f, Shape.resistorVertical, "R",          Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rS = new CompositeShape (300f, -25f, Shape.resistorVertical, "Rsense",     Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rg = new CompositeShape (375f, 200f, Shape.resistorVertical,  "Rg",       -50f, rrLabelDy, -50f, rrLabelDy);
      diagram.add (M1);
      diagram.add (M2);
      diagram.add (rl);
      diagram.add (rL);
      diagram.add (rr);
      diagram.add (rR);
      diagram.add (rS);
      diagram.add (rg);
      diagram.add (new CompositeShape (300f, -100f, Shape.ground));
      // The left wire runs from (0,-25) up to y 350 and across to x 300, past the junction at
      // (200,350).
      diagram.add (new Line (new float[] {   0f,   0f, 300f}, new float[] {-25f,  350f, 350f}));
      diagram.add (new Line (new float[] { 200f, 300f}, new float[] {  0f,   0f}));
      // The left tap leaves x 200 at y 250 and the right tap leaves x 300 at y 100; both end at x
      // 375, the column where Rg sits.
      diagram.add (new Line (new float[] { 200f, 200f, 375f}, new float[] {100f, 250f, 250f}));
      diagram.add (new Line (new float[] { 300f, 300f, 375f}, new float[] {250f, 100f, 100f}));
      diagram.add (new Line (new float[] { 500f, 625f}, new float[] {100f, 100f}));
      diagram.add (new Line (new float[] { 575f, 625f}, new float[] {175f, 175f}));
      diagram.add (new Junction (200f, 0f));
      diagram.add (new Junction (200f, 250f));
      diagram.add (new Junction (200f, 350f));
      diagram.add (new Junction (300f, 0f));
      diagram.add (new Junction (300f, 100f));
      diagram.add (new TextLabel (  0f, 360f, "Ib = Vb / Rsense"));
      diagram.add (new TextLabel (200f, -40f, "Vb"));
      diagram.add (new TextLabel (625f, 185f, TheApp.loadString (R.string.NoteSchVo),   1));
      diagram.add (new TextLabel (625f, 110f, TheApp.loadString (R.string.NoteSchVref), 1));
      diagram.add (new TextLabel (325f, 360f, "Vout = Ib Gain \u0394R / 2"));
      return diagram;
      }//buildTwoElm2Schematic

  /**
   * Draws a bridge whose ΔR element rr sits at (400,75), apart from the other three, joined to
   * them through three horizontal Rlead resistors at x 275 on y 0, 150 and 200. Wires from the
   * bridge side end at x 250 and wires from x 350 reach rr, the third turning up to y 100.
   */
  private static final ArrayList
    buildWiringSchematic ()
      {
      final ArrayList diagram = new ArrayList<> ();
      final float Rstd = 20f, rrLabelDy = -Rstd * 7f / 4f;
      final CompositeShape
                  rl = new CompositeShape (50f,  75f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rL = new CompositeShape (50f, 275f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rr = new CompositeShape (400f, 75f, Shape.buildShapeSetLowerQ(), "R+\u0394R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  rR = new CompositeShape (150f, 275f, Shape.resistorVertical, "R", Rstd, rrLabelDy, Rstd, rrLabelDy),
                  r1 = new CompositeShape (275f, 0f, Shape.resistorHorizontal, "Rlead", 0f, Rstd, 0f, rrLabelDy),
                  r2 = new CompositeShape (275f, 150f, Shape.resistorHorizontal, "Rlead", 0f, rrLabelDy, 0f, rrLabelDy),
                  r3 = new CompositeShape (275f, 200f, Shape.resistorHorizontal, "Rlead", 0f, Rstd, 0f, rrLabelDy);
      diagram.add (rl);
      diagram.add (rL);
      diagram.add (rr);
      diagram.add (rR);
      diagram.add (r1);
      diagram.add (r2);
      diagram.add (r3);
      diagram.add (new CompositeShape (50f, 0f, Shape.ground));
      diagram.add (new Line (new float[] {   0f,  150f}, new float[] {300f, 300f}));
      diagram.add (new Line (new float[] {  50f,   50f}, new float[] {100f, 200f}));
      // The stub at y 150 stops at x 75 and the lead wire starts at x 125, leaving a gap where the
      // Vo label at (100,160) is placed.
      diagram.add (new Line (new float[] {  50f,   75f}, new float[] {150f, 150f}));
      diagram.add (new Line (new float[] {  50f,  250f}, new float[] {  0f, 0f}));
      diagram.add (new Line (new float[] { 125f,  250f}, new float[] {150f, 150f}));
      diagram.add (new Line (new float[] { 150f,  250f}, new float[] {200f, 200f}));
      diagram.add (new Line (new float[] { 350f,  400f}, new float[] {0f, 0f}));
      diagram.add (new Line (new float[] { 350f,  400f}, new float[] {150f, 150f}));
      diagram.add (new Line (new float[] { 350f,  400f, 400f}, new float[] {200f, 200f, 100f}));
      diagram.add (new Junction (50f, 0f));
      diagram.add (new Junction (50f, 150f));
      diagram.add (new Junction (50f, 300f));
      diagram.add (new Junction (75f, 150f));
      diagram.add (new Junction (125f, 150f));
      diagram.add (new Junction (400f, 150f));
      // A full 0 to 360 ellipse in Shape.colorOutline, anchored at (300,100), midway between the
      // leads at y 0 and 200.
      diagram.add (new Ellipse (300f, 100f, 75f, 125f, 0f, 360f, Shape.colorOutline));
      diagram.add (new TextLabel (  0f, 310f, "Vb"));
      diagram.add (new TextLabel (100f, 160f, TheApp.loadString (R.string.NoteSchVo), 2));
      return diagram;
      }//buildWiringSchematic

  /**
   * Draws two op amps, U1 from Shape.opAmpFlipped at (75,300) and U2 from Shape.opAmp at (75,50),
   * connected through four Rlead resistors at x 300 (y 0, 75, 175 and 250) to a bridge of four
   * plain R resistors at x 425 and 525. No element here carries ΔR. The Vo label sits at (475,135)
   * between the tap junctions at (450,125) and (500,125).
   */
  private static final ArrayList
    buildKelvinSchematic ()
      {
      final ArrayList diagram = new ArrayList<> ();
      final float Rstd = 20f, rrLabelDy = -Rstd * 7f / 4f;
      final CompositeShape
                  u1 = new CompositeShape (75f,  300f, Shape.opAmpFlipped, "U1",       40f, -10f, TheApp.loadString (R.string.LblOA),         40f, -100f),
                  u2 = new CompositeShape (75f,   50f, Shape.opAmp, "U2",       40f, -10f, TheApp.loadString (R.string.LblOA),         40f, -100f),
                  ra  = new CompositeShape (425f,  75f, Shape.resistorVertical,  "R",   Rstd, -Rstd * 7f / 4f, Rstd, -Rstd * 7f / 4f),
                  rr = new CompositeShape (425f, 225f, Shape.resistorVertical,  "R",   Rstd, -Rstd * 7f / 4f, Rstd, -Rstd * 7f / 4f),
                  rb  = new CompositeShape (525f,  75f, Shape.resistorVertical,  "R",   Rstd, -Rstd * 7f / 4f, Rstd, -Rstd * 7f / 4f),
                  rl = new CompositeShape (525f, 225f, Shape.resistorVertical,  "R",   Rstd, -Rstd * 7f / 4f, Rstd, -Rstd * 7f / 4f),
                  r1  = new CompositeShape (300f,  0f, Shape.resistorHorizontal,  "Rlead", 0f,  Rstd, 0f, rrLabelDy),
                  r4  = new CompositeShape (300f, 75f, Shape.resistorHorizontal,  "Rlead", 0f,  Rstd, 0f, rrLabelDy),
                  r2  = new CompositeShape (300f,175f, Shape.resistorHorizontal,  "Rlead", 0f,  Rstd, 0f, rrLabelDy),
                  r3  = new CompositeShape (300f,250f, Shape.resistorHorizontal,  "Rlead", 0f,  Rstd, 0f, rrLabelDy);
      diagram.add (u1);
      diagram.add (u2);
      diagram.add (ra);
      diagram.add (rr);
      diagram.add (rb);
      diagram.add (rl);
      diagram.add (r1);
      diagram.add (r4);
      diagram.add (r2);
      diagram.add (r3);
      diagram.add (new CompositeShape (25f, -25f, Shape.ground));
      // Wires from x 25 reach the leads at y 175 and 75; the shorter wires from x 225 reach the
      // leads at y 250 and 0.
      diagram.add (new Line (new float[] {  25f,  25f, 275f}, new float[] {225f, 175f, 175f}));
      diagram.add (new Line (new float[] {  25f,  25f, 275f}, new float[] { 25f,  75f,  75f}));
      diagram.add (new Line (new float[] { 225f, 275f}, new float[] {250f, 250f}));
      diagram.add (new Line (new float[] { 225f, 275f}, new float[] {  0f,   0f}));
      // On the far side, the leads at y 175 and 250 meet at x 375 and run on to (525,250); the
      // leads at y 75 and 0 meet at x 375 and run on to (525,0).
      diagram.add (new Line (new float[] { 375f, 375f, 525f}, new float[] {175f, 250f, 250f}));
      diagram.add (new Line (new float[] { 375f, 375f, 525f}, new float[] { 75f,   0f,   0f}));
      // Each arm is joined between its two resistors from y 100 to 150, with taps at y 125
      // stopping at x 450 and 500.
      diagram.add (new Line (new float[] { 425f, 425f}, new float[] {100f, 150f}));
      diagram.add (new Line (new float[] { 525f, 525f}, new float[] {100f, 150f}));
      diagram.add (new Line (new float[] { 425f, 450f}, new float[] {125f, 125f}));
      diagram.add (new Line (new float[] { 500f, 525f}, new float[] {125f, 125f}));
      diagram.add (new Junction (375f,   0f));
      diagram.add (new Junction (375f, 250f));
      diagram.add (new Junction (425f,   0f));
      diagram.add (new Junction (425f, 125f));
      diagram.add (new Junction (425f, 250f));
      diagram.add (new Junction (450f, 125f));
      diagram.add (new Junction (500f, 125f));
      diagram.add (new Junction (525f, 125f));
      // The ellipse is anchored at (325,125), midway between the outer leads at y 0 and 250.
      diagram.add (new Ellipse (325f, 125f, 75f, 175f, 0f, 360f, Shape.colorOutline));
      diagram.add (new TextLabel (  0f, 285f, "Vb"));
      diagram.add (new TextLabel (475f, 135f, TheApp.loadString (R.string.NoteSchVo), 2));
      return diagram;
      }//buildKelvinSchematic

  /**
   * Leaves the last schematic in place when the selection is cleared.
   */
  @Override
  public final void
    onNothingSelected (AdapterView adView)
      {}

  /**
   * Builds a new shape list for the chosen position and passes it to the view. Case i must match
   * TAB_KEYS[i] and the i-th text from getNoteTexts; any other position falls to default and keeps
   * the current schematic.
   */
  @Override
  public final void
    onItemSelected (AdapterView adView, View view, int position, long id)
      {
      switch (position)
        {
        case 0:  schematicView.setSchematic (buildSensitivitySchematic());    break;
        case 1:  schematicView.setSchematic (buildSingleElm1Schematic());     break;
        case 2:  schematicView.setSchematic (buildSingleElm2Schematic());     break;
        case 3:  schematicView.setSchematic (buildTwoElm1Schematic());        break;
        case 4:  schematicView.setSchematic (buildTwoElm2Schematic());        break;
        case 5:  schematicView.setSchematic (buildWiringSchematic());         break;
        case 6:  schematicView.setSchematic (buildKelvinSchematic());         break;
        default:                                                              break;
        }//switch
      }//onItemSelected
  }//class BridgeCircuitFragment
