/*
 * Shows a chosen set of op-amp circuit schematics next to their notes. A spinner lists topic
 * titles loaded from string resources, and picking one makes onItemSelected build that topic's
 * drawing list and hand it to a SchematicView. Three orderings must stay in step, all indexed by
 * spinner position 0 to 19: the topicKeys array, the titles from topicNotes, and the case numbers
 * in onItemSelected. getNoteKey and getSubNote read the spinner's current position and item for
 * the NoteFragment base. Each private builder returns a fresh list of drawing primitives placed at
 * fixed coordinates, with text from TheApp string resources and values formatted by UnitFormatter.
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

import model.UnitFormatter;

import drawing.Ellipse;
import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Shape;
import drawing.Junction;
import drawing.TextLabel;
import drawing.Line;

import widgets.SchematicView;

import java.util.ArrayList;

/**
 * The fragment builds its views in onCreateView and then listens to its own spinner. The
 * topicSpinner and schematicView fields are only set once onCreateView has run, and every method
 * here that reads them relies on that order.
 */
public final class SchematicFragment3 extends NoteFragment
      implements AdapterView.OnItemSelectedListener {
   /**
    * Its adapter holds the topicNotes titles. The selected position indexes topicKeys and picks a
    * case in onItemSelected. The field stays null until onCreateView creates the spinner.
    */
   private Spinner topicSpinner = null;
   /**
    * Receives the drawing list for the selected topic, and the whole list is replaced on every
    * selection. Like the spinner, it is created in onCreateView.
    */
   private SchematicView schematicView;
   /**
    * Note keys by spinner position, in the same order as topicNotes and the onItemSelected cases,
    * so a new topic must go in at the same index in all three. Positions 2 and 3 both hold
    * "protect", so getNoteKey gives one key for both while getSubNote still returns their two
    * different titles.
    */
   private static final String[] topicKeys = {
      "guard",

      "cable",
      "protect",
      "protect",
      "protectdmosfet",
      "extcurrlimit",
      "polarityswitcher",

      "acamp",
      "noninvampfloatingpwr",
      "shuntcap",
      "fbcapdiv",
      "opampcapmul",
      "varcapmul",
      "amp3dboctave",
      "hvdiffamp",
      "diffinout",
      "linopto",
      "bjtsink",

      "rcosc",
      "volttofreq"
   };

   /**
    * Looks up the key for the current spinner position; for example position 13 gives
    * "amp3dboctave". The spinner must exist and have a selected position within the 20 entries of
    * topicKeys.
    */
   @Override String getNoteKey() {
      return topicKeys[topicSpinner.getSelectedItemPosition()];
   }

   /**
    * Returns the displayed title itself, one of the topicNotes strings. The cast relies on the
    * adapter's items being the Strings passed to it in onCreateView.
    */
   @Override String getSubNote() {
      return (String)topicSpinner.getSelectedItem();
   }

   /**
    * Nothing is changed, so the view keeps whatever schematic was set last.
    */
   @Override public void onNothingSelected(final AdapterView parent) {
   }

   /**
    * Builds the AC-coupled amplifier drawing: op amp U1, resistors R1 to R3, capacitors C1 and C2,
    * one ground, wires, junction dots and the AC gain formula. Each Line takes its x values and y
    * values as two arrays of equal length that pair up point by point, so {0, 50} with {150, 150}
    * is a horizontal wire from (0, 150) to (50, 150).
    */
   private static ArrayList acAmpCircuit() {
      final ArrayList circuit = new ArrayList();

      // The op amp is kept in a local only to add it; its second text is loaded from the LblOA
      // string resource rather than written here.
      CompositeShape mainOpAmp =
         new CompositeShape(250, 175, Shape.opAmp, "U1", 65, 0, TheApp.loadString(R.string.LblOA), 65, -25);
      circuit.add(mainOpAmp);

      circuit.add(new CompositeShape(125, 25, Shape.resistorVertical, "R1", 20, -20, 20, -20));
      circuit.add(new CompositeShape(325, 50, Shape.resistorHorizontal, "R2",
                           0, 20, 30, 20));
      circuit.add(new CompositeShape(125, 125, Shape.resistorVertical, "R3", 20, -20, 20, -20));
      circuit.add(new CompositeShape(75, 150, Shape.capacitorHorizontal, "C1",
                           0, 25, -10, -40));
      circuit.add(new CompositeShape(150, 50, Shape.capacitorHorizontal, "C2",
         0, 25, -10, -40));

      circuit.add(new CompositeShape(125, -50, Shape.ground));

      circuit.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
      // A three-point wire turns a corner, from (400, 50) up to (400, 125) and then across to
      // (450, 125). The junction dot added at (400, 125) sits on that bend.
      circuit.add(new Line(new float[] {400, 400, 450}, new float[] {50, 125, 125}));
      circuit.add(new Line(new float[] {125, 200}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {200, 200, 300}, new float[] {100, 50, 50}));

      // A dot only lines up when its coordinates equal a wire point: (125, 150) is the left end of
      // the wire running from x 125 to 200 at y 150.
      circuit.add(new Junction(125, 150));
      circuit.add(new Junction(125, 50));
      circuit.add(new Junction(200, 50));
      circuit.add(new Junction(400, 125));

      // The formula is plain text with no values; for example R2 = 9 × R1 gives Aac = 1 + 9 = 10.
      circuit.add(new TextLabel(200, -75, "Aac = 1 + R2 / R1"));

      return circuit;
   }

   /**
    * Builds a filter drawing with a sketch of its response. R2 to R4 and C1 to C3 are placed as
    * three scaled pairs labelled 1×, 2× and 4× of R and C. The frame, highlight and grid lines
    * below draw the axes, the response curve and two marks at its bends.
    */
   private static ArrayList amp3dBOctaveCircuit() {
      final ArrayList circuit = new ArrayList();

      CompositeShape mainOpAmp =
         new CompositeShape(200, 125, Shape.opAmpFlipped,
      "U1", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100);
      circuit.add(mainOpAmp);

      // The input resistor R1 carries only its name; the scaled parts below carry a multiple of R
      // or C as their value text instead of a number.
      circuit.add(new CompositeShape(75, 150, Shape.resistorHorizontal,
         "R1", 0, 20, 0, -35));
      circuit.add(new CompositeShape(175, 250, Shape.resistorHorizontal,
         "R2", -10, 20, "1\u00d7R", 25, 20));
      circuit.add(new CompositeShape(175, 200, Shape.resistorHorizontal,
         "R3", -10, 20, "2\u00d7R", 25, 20));
      circuit.add(new CompositeShape(175, 150, Shape.resistorHorizontal,
         "R4", -10, 20, "4\u00d7R", 25, 20));

      circuit.add(new CompositeShape(275, 250, Shape.capacitorHorizontal,
         "C1", -30, 10, "1\u00d7C", 30, 10));
      circuit.add(new CompositeShape(275, 200, Shape.capacitorHorizontal,
         "C2", -30, 10, "2\u00d7C", 30, 10));
      circuit.add(new CompositeShape(275, 150, Shape.capacitorHorizontal,
         "C3", -30, 10, "4\u00d7C", 30, 10));

      circuit.add(new CompositeShape(150, 50, Shape.ground));

      circuit.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {325, 400}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {150, 150}, new float[] {100, 250}));
      // This wire links the right ends of the column at x 350, from y 75 up to 250 and then back
      // left to C1's row at (325, 250). The junctions at (350, 150) and (350, 200) mark where the
      // C3 and C2 rows join it.
      circuit.add(new Line(new float[] {350, 350, 325}, new float[] {75, 250, 250}));
      circuit.add(new Line(new float[] {325, 350}, new float[] {200, 200}));

      circuit.add(new Junction(150, 150));
      circuit.add(new Junction(150, 200));
      circuit.add(new Junction(350, 150));
      circuit.add(new Junction(350, 200));

      // Frame for the sketch: an L shape from (25, 500) down to (25, 350) and across to (375,
      // 350), giving a vertical axis and a horizontal axis.
      circuit.add(new ArrowedLine(Shape.colorFrame,
         new float[] {25, 25, 375}, new float[] {500, 350, 350})
         .withArrows(2, 2));

      // Response curve. From (25, 475) to (100, 400) it falls 75 over 75 units; from there to
      // (250, 325) it falls 75 over 150 units, half that slope; after that it is flat. The −6 dB
      // and −3 dB labels below are placed beside those two sloped segments.
      circuit.add(new Line(Shape.colorHighlight,
                      new float[] {25, 100, 250, 375}, new float[] {475, 400, 325, 325}));

      // Thin grid mark at x 100 from the axis at y 350 up to the curve's first bend at y 400,
      // where the 16×RC label is placed.
      circuit.add(new Line(Shape.colorGrid, 0.1f,
      new float[] {100, 100}, new float[] {350, 400}));

      // Second grid mark at x 250, from the curve's flat start at y 325 down to the axis at y 350,
      // under the RC label.
      circuit.add(new Line(Shape.colorGrid, 0.1f,
      new float[] {250, 250}, new float[] {325, 350}));

      // The dB figure is passed as a number through UnitFormatter.formatDb and inserted into the
      // NoteSchOctave1 format, so the format string holds no number of its own.
      circuit.add(new TextLabel(75, 450, TheApp.formatString(R.string.NoteSchOctave1, UnitFormatter.formatDb(-6))));
      circuit.add(new TextLabel(100, 325, "16\u00d7RC", 2));

      circuit.add(new TextLabel(125, 400, TheApp.formatString(R.string.NoteSchOctave1, UnitFormatter.formatDb(-3))));
      circuit.add(new TextLabel(250, 360, "RC", 2));

      // Worked example: with R2 = R, R3 = 2R and R4 = 4R the parallel value is R / (1 + 1/2 + 1/4)
      // = 4R/7, so with R1 = R the label's expression gives 4/7.
      circuit.add(new TextLabel(50, 300, TheApp.formatString(R.string.NoteSchGain1, "(R2 || R3 || R4) / R1")));

      return circuit;
   }

   /**
    * Builds the transistor current sink driven by an op amp, with concrete resistor values that
    * meet the ratio rules written in its own text labels.
    */
   private static ArrayList bjtCurrentSinkCircuit() {
      final ArrayList circuit = new ArrayList();

      // Short guide-coloured stubs at x 250, from y 75 to 100 and from 0 to 25. The positive rail
      // at (250, 100) and the ground at (250, 0) sit on their outer ends.
      circuit.add(new Line(Shape.colorGuide, new float[] {250, 250}, new float[] {75, 100}));
      circuit.add(new Line(Shape.colorGuide, new float[] {250, 250}, new float[] {0, 25}));

      CompositeShape mainOpAmp = new CompositeShape(200, 100, Shape.opAmp,
         "U1", 60, 0, TheApp.loadString(R.string.LblOA), 60, -20);
      circuit.add(mainOpAmp);

      // transistor
      circuit.add(new CompositeShape(475, 50, Shape.npn, "Q1", 30, -10, 30, -10));

      // R1
      circuit.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20,
         UnitFormatter.formatResistanceNoUnit(1000), 30, 20));

      // R2
      circuit.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R2", 0, 20,
         UnitFormatter.formatResistanceNoUnit(47000), 30, 20));

      // R3
      circuit.add(new CompositeShape(375, 50, Shape.resistorHorizontal, "R3", 0, 20,
         UnitFormatter.formatResistanceNoUnit(47), 30, 20));

      // R4 .. R6
      circuit.add(new CompositeShape(375, -25, Shape.resistorHorizontal, "R4", 0, 20,
         UnitFormatter.formatResistanceNoUnit(47000), 30, 20));
      circuit.add(new CompositeShape(375, -75, Shape.resistorHorizontal, "R5", 0, -35,
         UnitFormatter.formatResistanceNoUnit(1000), 30, -35));
      // R6 is given as 1 ohm, which sets the left side of the first ratio label below.
      circuit.add(new CompositeShape(500, -100, Shape.resistorVertical, "R6", 20, -20,
         UnitFormatter.formatResistanceNoUnit(1), 20, -40));

      circuit.add(new CompositeShape(350, 25, Shape.capacitorVertical, "C1", -35, 0, -35, -40));

      //
      // supply connections
      //

      // positive supply
      circuit.add(new CompositeShape(250, 100, Shape.positiveRail, Shape.colorText, "+V", -15, 30, 0, 0));

      circuit.add(new CompositeShape(50, 0, Shape.ground));

      // Chassis ground at (500, −175), at the bottom of the vertical run through R6 at x 500.
      circuit.add(new CompositeShape(500, -175, Shape.chassisGround));

      circuit.add(new CompositeShape(250, 0, Shape.ground));

      //
      // wires
      //

      circuit.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
      // The second point of this wire is (50, 0), where the ground symbol is placed above.
      circuit.add(new Line(new float[] {0, 50}, new float[] {0, 0}));
      circuit.add(new Line(new float[] {500, 500}, new float[] {100, 150}));
      circuit.add(new Line(new float[] {150, 150, 250}, new float[] {75, 150, 150}));
      circuit.add(new Line(new float[] {350, 350}, new float[] {50, 150}));
      // Wire from (150, 25) down to y −75 and across to x 350, then up to y −25. The junctions at
      // (350, −75) and (350, −25) are on its last two points.
      circuit.add(new Line(new float[] {150, 150, 350, 350}, new float[] {25, -75, -75, -25}));
      circuit.add(new Line(new float[] {450, 450}, new float[] {-25, 50}));
      circuit.add(new Line(new float[] {450, 500, 500}, new float[] {-75, -75, 0}));

      circuit.add(new Junction(150, 150));
      circuit.add(new Junction(350, 50));
      circuit.add(new Junction(350, -75));
      circuit.add(new Junction(350, -25));
      circuit.add(new Junction(450, 50));
      circuit.add(new Junction(500, -75));

      // The values above satisfy these labels. R3 / R6 = 47 / 1 = 47 and R2 / R1 = 47000 / 1000 =
      // 47. R4 and R2 are both 47000 and R5 and R1 are both 1000. R2 is 47 times R1 and R5 is 1000
      // times R6.
      circuit.add(new TextLabel(150, -125, "R3 / R6 = R2 / R1"));
      circuit.add(new TextLabel(150, -150, "R2 = R4, R1 = R5"));
      circuit.add(new TextLabel(150, -175, "R2 >> R1, R5 >> R6"));

      // Highlighted arrow at x 475, alongside the wire at x 500 over the same span from y 100 to
      // 150, 25 units to its left.
      circuit.add(new ArrowedLine(Shape.colorHighlight, 3,
      new float[] {475, 475}, new float[] {100, 150})
      .withArrows(2, 0));

      return circuit;
   }

   /**
    * Builds the differential-in, differential-out amplifier. Input wires at y 150 and −150 lead to
    * U1 and U2, and U3 and U4 sit on the output side. R2 to R5 each appear twice, once in the
    * upper half at positive y and once mirrored in the lower half; only R1, between the halves, is
    * single.
    */
   private static ArrayList diffInDiffOutCircuit() {
      final ArrayList circuit = new ArrayList();

      circuit.add(new CompositeShape(100, 175, Shape.opAmp,
      "U1", 40, -10, TheApp.loadString(R.string.LblOA), 80, -10));

      circuit.add(new CompositeShape(100, -75, Shape.opAmpFlipped,
      "U2", 40, -100, TheApp.loadString(R.string.LblOA), 80, -100));

      circuit.add(new CompositeShape(400, 75, Shape.opAmpFlipped,
      "U3", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100));

      circuit.add(new CompositeShape(400, -225, Shape.opAmpFlipped,
      "U4", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100));

      // R1
      circuit.add(new CompositeShape(50, 25, Shape.resistorVertical, "R1", 20, -20, 20, -40));

      // R2 at y 50 and its mirror at y −50 share their name and label offsets, as do the R3, R4
      // and R5 pairs below.
      circuit.add(new CompositeShape(175, 50, Shape.resistorHorizontal,
      "R2", 0, 20, 0, -35));
      circuit.add(new CompositeShape(175, -50, Shape.resistorHorizontal,
      "R2", 0, 20, 0, -35));

      circuit.add(new CompositeShape(275, 125, Shape.resistorHorizontal,
      "R3", 0, 20, 0, -35));
      circuit.add(new CompositeShape(275, -125, Shape.resistorHorizontal,
      "R3", 0, 20, 0, -35));
      circuit.add(new CompositeShape(475, 125, Shape.resistorHorizontal,
      "R4", 0, 20, 0, -35));
      circuit.add(new CompositeShape(475, -125, Shape.resistorHorizontal,
      "R4", 0, 20, 0, -35));
      circuit.add(new CompositeShape(475, -75, Shape.resistorHorizontal,
      "R5", 0, 20, 0, -35));
      circuit.add(new CompositeShape(475, -175, Shape.resistorHorizontal,
      "R5", 0, 20, 0, -35));

      // wires
      circuit.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {0, 50}, new float[] {-150, -150}));
      circuit.add(new Line(new float[] {50, 50, 150}, new float[] {100, 50, 50}));
      circuit.add(new Line(new float[] {50, 50, 150}, new float[] {-100, -50, -50}));
      circuit.add(new Line(new float[] {250, 250}, new float[] {50, 125}));
      circuit.add(new Line(new float[] {250, 250}, new float[] {-50, -125}));
      circuit.add(new Line(new float[] {350, 350, 450}, new float[] {50, 125, 125}));
      circuit.add(new Line(new float[] {350, 350, 450}, new float[] {0, -125, -125}));
      circuit.add(new Line(new float[] {550, 550, 650}, new float[] {-75, 125, 125}));
      // Five-point wire from (350, −250) up to y −175, over to x 400, up to y −75 and across to x
      // 450. The junction at (400, −175) is where the short wire to x 450 branches off it.
      circuit.add(new Line(new float[] {350, 350, 400, 400, 450}, new float[] {-250, -175, -175, -75, -75}));
      circuit.add(new Line(new float[] {400, 450}, new float[] {-175, -175}));
      circuit.add(new Line(new float[] {250, 350}, new float[] {-300, -300}));
      circuit.add(new Line(new float[] {550, 550, 650}, new float[] {-275, -125, -125}));

      // junctions
      circuit.add(new Junction(50, 50));
      circuit.add(new Junction(50, -50));
      circuit.add(new Junction(250, 125));
      circuit.add(new Junction(250, -125));
      circuit.add(new Junction(350, 125));
      circuit.add(new Junction(350, -125));
      circuit.add(new Junction(400, -175));
      circuit.add(new Junction(550, -175));
      circuit.add(new Junction(550, -125));
      circuit.add(new Junction(550, 25));
      circuit.add(new Junction(550, 125));

      // Worked example: R1 = R2 and R3 = R4 give (2 × 1 + 1) × 1 = 3.
      circuit.add(new TextLabel(25, -225, TheApp.formatString(R.string.NoteSchGain1, "(2 \u00d7 R2 / R1 + 1) \u00d7 R4 / R3")));
      circuit.add(new TextLabel(0, 160, "Vi+"));
      circuit.add(new TextLabel(0, -140, "Vi\u2212"));

      // The reference text is loaded once and used three times: on its own at the reference wire
      // and as the prefix of both output labels.
      final String vref = TheApp.loadString(R.string.SchVref);
      circuit.add(new TextLabel(250, -290, vref));
      circuit.add(new TextLabel(550, 135, vref + " + Vo\u2212"));
      circuit.add(new TextLabel(550, -115, vref + " + Vo+"));

      return circuit;
   }

   /**
    * Builds an op amp with an external NPN/PNP driver pair, a diode network including an LED, a
    * resistor R1, and two current-limit terminals placed between the supply rails.
    */
   private static ArrayList extCurrLimitCircuit() {
      final ArrayList circuit = new ArrayList();

      // The same shape array is used for both the Ilim+ and Ilim− terminals below.
      final Shape types[] = Shape.voltageSymbol;

      CompositeShape mainOpAmp =
         new CompositeShape(100, 175, Shape.opAmp, "U1", 50, 15, TheApp.loadString(R.string.LblOA), 50, -10);
      circuit.add(mainOpAmp);

      // Drivers
      circuit.add(new CompositeShape(400, 200, Shape.npn,
      "Q1", 0, 85, "NPN", 0, 60));
      circuit.add(new CompositeShape(400, 50, Shape.pnp,
      "Q2", 0, -75, "PNP", 0, -100));

      // Diodes
      circuit.add(new CompositeShape(300, 175, Shape.diode, "D1", -35, 10, -100, -40));
      // The diodes come in pairs on two rows: D1 and D2 at y 175, D3 and D4 at y 100. D5 and the
      // LED D6 stand alone farther left.
      circuit.add(new CompositeShape(350, 175, Shape.diode, "D2", 25, -30, -100, -40));
      circuit.add(new CompositeShape(300, 100, Shape.diode, "D3", -35, -50, -100, -40));
      circuit.add(new CompositeShape(350, 100, Shape.diode, "D4", 25, -10, -100, -40));
      circuit.add(new CompositeShape(150, 50, Shape.diode, "D5", -35, 10, -100, -40));
      circuit.add(new CompositeShape(150, 0, Shape.led, "D6", -35, 10, -100, -40));

      circuit.add(new CompositeShape(175, -100, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));

      // limit terminals and power supply
      circuit.add(new CompositeShape(325, 250, types, "Ilim+", 25, -10, 20, -40));
      circuit.add(new CompositeShape(325, 0, types, "Ilim\u2212", 25, -10, 20, -40));
      // The rails at y 300 and −50 sit outside the terminals at y 250 and 0, on the same x 325.
      circuit.add(new CompositeShape(325, 300, Shape.positiveRail, Shape.colorText, "+Vs", -20, 30, -20, 30));
      circuit.add(new CompositeShape(325, -50, Shape.negativeRail, Shape.colorLabel, "\u2212Vs", -20, -45, -20, -45));

      circuit.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {350, 500}, new float[] {125, 125}));
      circuit.add(new Line(new float[] {50, 50, 150}, new float[] {100, -100, -100}));
      // Wire from R1's right side at (250, −100) over to x 450 and up to y 125, meeting the output
      // line at the junction (450, 125).
      circuit.add(new Line(new float[] {250, 450, 450}, new float[] {-100, -100, 125}));
      circuit.add(new Line(new float[] {200, 250, 250, 300}, new float[] {0, 0, 125, 125}));
      circuit.add(new Line(new float[] {50, 125}, new float[] {50, 50}));
      circuit.add(new Line(new float[] {200, 250}, new float[] {50, 50}));
      circuit.add(new Line(new float[] {50, 125}, new float[] {0, 0}));
      circuit.add(new Line(new float[] {300, 350}, new float[] {200, 200}));
      circuit.add(new Line(new float[] {300, 350}, new float[] {50, 50}));

      circuit.add(new Junction(50, 0));
      circuit.add(new Junction(50, 50));
      circuit.add(new Junction(250, 50));
      circuit.add(new Junction(250, 125));
      circuit.add(new Junction(300, 125));
      circuit.add(new Junction(325, 50));
      circuit.add(new Junction(325, 200));
      circuit.add(new Junction(350, 125));
      circuit.add(new Junction(450, 125));

      circuit.add(new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi)));
      // Output label just past the right end of the output wire from (350, 125) to (500, 125).
      circuit.add(new TextLabel(500, 135, TheApp.loadString(R.string.NoteSchVo), 1));

      return circuit;
   }

   /**
    * Builds the feedback capacitor divider drawing, with every value given only as a ratio in the
    * labels. R1 = R2/9 makes R1 one tenth of R1 + R2, since (R2/9) / (R2/9 + R2) = 1/10. C1 and C2
    * are labelled as 10 and 100 times Cf.
    */
   private static ArrayList feedbackCapDividerCircuit() {
      final ArrayList circuit = new ArrayList();

      CompositeShape mainOpAmp =
         new CompositeShape(200, 100, Shape.opAmpFlipped,
      "U1", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100);
      circuit.add(mainOpAmp);

      circuit.add(new CompositeShape(75, 225, Shape.resistorHorizontal,
         "R1", 0, 20, "R2/9", 0, -35));
      circuit.add(new CompositeShape(275, 225, Shape.resistorHorizontal,
         "R2", 0, 20, "Rf/100", 0, -35));
      circuit.add(new CompositeShape(275, 150, Shape.resistorHorizontal,
         "Rf", 0, 20, 0, -35));
      
      circuit.add(new CompositeShape(150, 200, Shape.capacitorVertical, "C1", 5, 0, "10\u00d7Cf", 5, -40));
      circuit.add(new CompositeShape(175, 275, Shape.capacitorHorizontal, "C2", 0, 25, "100\u00d7Cf", -10, -40));

      // Dot at (50, 225), just left of R1 at (75, 225). It is added before the wires, unlike the
      // other junction dots.
      circuit.add(new Junction(50, 225));
      circuit.add(new CompositeShape(150, 25, Shape.ground));

      circuit.add(new Line(new float[] {0, 150}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {150, 150, 250}, new float[] {75, 150, 150}));
      circuit.add(new Line(new float[] {150, 150, 250}, new float[] {275, 225, 225}));
      // Wire from C2's right side at (225, 275) across to x 350 and down to y 50. It passes the
      // junctions at (350, 225) and (350, 150).
      circuit.add(new Line(new float[] {225, 350, 350}, new float[] {275, 275, 50}));
      circuit.add(new Line(new float[] {350, 400}, new float[] {150, 150}));
      
      circuit.add(new Junction(150, 150));
      circuit.add(new Junction(150, 225));
      circuit.add(new Junction(350, 150));
      circuit.add(new Junction(350, 225));

      return circuit;
   }

   /**
    * Builds two examples, each with a guide-coloured outline around a group of nodes: an upper one
    * around U at (200, 100) and a lower one around U at (200, −100). The lower half uses its own
    * R1 and R2 and labels R4 and R5 as equal to R2 and R3.
    */
   private static ArrayList guardCircuit() {
      final ArrayList circuit = new ArrayList();

      CompositeShape mainOpAmp =
         new CompositeShape(200, 100, Shape.opAmpFlipped,
      "U", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100);
      circuit.add(mainOpAmp);
      
      circuit.add(new CompositeShape(200, -100, Shape.opAmp,
      "U", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100));

      circuit.add(new CompositeShape(50, 150, Shape.resistorHorizontal,
         "R1", 0, 20, 0, -35));
      circuit.add(new CompositeShape(200, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));

      circuit.add(new CompositeShape(50, -175, Shape.resistorVertical, "R1", 20, -20, 20, -40));
      circuit.add(new CompositeShape(75, -250, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
      circuit.add(new CompositeShape(275, -250, Shape.resistorHorizontal,
      "R3", 0, 20, 0, -35));
      circuit.add(new CompositeShape(75, -50, Shape.resistorHorizontal,
      "R4", 0, 20, "= R2", 0, -35));
      circuit.add(new CompositeShape(275, -50, Shape.resistorHorizontal,
      "R5", 0, 20, "= R3", 0, -35));

      // junctions
      circuit.add(new Junction(50, -50));

      // grounds
      circuit.add(new CompositeShape(150, 25, Shape.ground));
      circuit.add(new CompositeShape(50, -250, Shape.ground));

      // wires
      circuit.add(new Line(new float[] {0, 25}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {125, 175}, new float[] {150, 150}));
      // Horizontal wire at y −125 from x 0 to 150, with junctions at x 25, 50 and 150 along it,
      // all inside the lower outline.
      circuit.add(new Line(new float[] {0, 150}, new float[] {-125, -125}));
      circuit.add(new Line(new float[] {50, 50}, new float[] {-125, -150}));
      circuit.add(new Line(new float[] {150, 150}, new float[] {75, 150}));
      circuit.add(new Line(new float[] {150, 150, 250}, new float[] {-175, -250, -250}));
      circuit.add(new Line(new float[] {275, 375}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {350, 350}, new float[] {50, 150}));
      circuit.add(new Line(new float[] {350, 350}, new float[] {-250, -50}));
      circuit.add(new Line(new float[] {350, 375}, new float[] {-150, -150}));
      circuit.add(new Line(new float[] {150, 150}, new float[] {25, 50}));
      circuit.add(new Line(new float[] {150, 150, 250}, new float[] {-100, -50, -50}));

      // junctions
      circuit.add(new Junction(25, -125));
      circuit.add(new Junction(50, -125));
      circuit.add(new Junction(50, -250));
      circuit.add(new Junction(125, 150));
      circuit.add(new Junction(150, 150));
      circuit.add(new Junction(150, 75));
      circuit.add(new Junction(150, 25));
      circuit.add(new Junction(150, -50));
      circuit.add(new Junction(150, -125));
      circuit.add(new Junction(150, -250));
      circuit.add(new Junction(175, 150));
      circuit.add(new Junction(350, 150));
      circuit.add(new Junction(350, -150));

      // outlined regions
      circuit.add(new Line(Shape.colorGuide, 3,
      new float[] {115, 185, 185, 115, 115}, new float[] {50, 50, 175, 175, 50}));
      // Second closed rectangle, x 10 to 175 and y −150 to −100, around the junctions at (25,
      // −125), (50, −125) and (150, −125).
      circuit.add(new Line(Shape.colorGuide, 3,
      new float[] {10, 175, 175, 10, 10}, new float[] {-150, -150, -100, -100, -150}));

      return circuit;
   }

   /**
    * Builds the high-voltage difference amplifier with a motor load and sense resistor Rs. The
    * four input resistors are 200000 and R5 to R8 are 10000, and the "1/20" text beside R5 states
    * that ratio: 10000 / 200000 = 1/20.
    */
   private static ArrayList hvDiffAmpCircuit() {
      final ArrayList circuit = new ArrayList();

      CompositeShape mainOpAmp =
         new CompositeShape(375, -175, Shape.opAmpMirrored,
      "U1", -80, -10, TheApp.loadString(R.string.LblOA), -40, -100, 1);
      circuit.add(mainOpAmp);
      
      circuit.add(new CompositeShape(500, 50, Shape.opAmpFlipped,
      "U2", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100));

      circuit.add(new CompositeShape(100, 25, Shape.resistorVertical, "Rs", 20, -20, 20, -40));

      // The tolerance spec is held in an array so it can be passed to the CompositeShape constructor.
      // R1 and R3 are built with the array while it holds the first placement.
      CompositeShape.PropertySpec[] props =
         { new CompositeShape.PropertySpec("T", 0, -55, UnitFormatter.formatPercentPlain(0.01)) };
      // input resistors
      circuit.add(new CompositeShape(125, 150, Shape.resistorHorizontal,
         "R1", 0, 20, UnitFormatter.formatResistanceNoUnit(200000), 0, -35, props));
      // R2 and R4 are built without the tolerance array, so of the four 200000 resistors only R1
      // and R3 carry the "T" property.
      circuit.add(new CompositeShape(475, 150, Shape.resistorHorizontal,
      "R2", 0, 20, UnitFormatter.formatResistanceNoUnit(200000), 0, -35));
      circuit.add(new CompositeShape(125, -150, Shape.resistorHorizontal,
         "R3", 0, 20, UnitFormatter.formatResistanceNoUnit(200000), 0, -35, props));
      circuit.add(new CompositeShape(475, -150, Shape.resistorHorizontal,
      "R4", 0, 20, UnitFormatter.formatResistanceNoUnit(200000), 0, -35));

      // same tolerance property, placed for the vertical resistors
      props[0] = new CompositeShape.PropertySpec("T", 20, -60, UnitFormatter.formatPercentPlain(0.01));
      // R5 and R6 take the array after its element was replaced. The value passed to
      // formatPercentPlain is still 0.01; only the label offset moves from (0, −55) to (20, −60).
      // R7 and R8 get no tolerance.
      circuit.add(new CompositeShape(250, 125, Shape.resistorVertical, "R5", 20, -20,
                           UnitFormatter.formatResistanceNoUnit(10000), 20, -40, props));
      circuit.add(new CompositeShape(250, -75, Shape.resistorVertical, "R6", 20, -20,
                           UnitFormatter.formatResistanceNoUnit(10000), 20, -40, props));

      circuit.add(new CompositeShape(350, 125, Shape.resistorVertical, "R7", 20, -20,
                           UnitFormatter.formatResistanceNoUnit(10000), 20, -40));
      circuit.add(new CompositeShape(350, -75, Shape.resistorVertical, "R8", 20, -20,
                           UnitFormatter.formatResistanceNoUnit(10000), 20, -40));

      circuit.add(new CompositeShape(650, -150, Shape.ground));
      circuit.add(new CompositeShape(425, -250, Shape.ground));

      // Motor drawn as a full circle with centre (50, −50), radius 25 and sweep 0 to 360, with "M"
      // on its centre. The guide stubs at y −50 run from x 0 to 25 and from 75 to 100, the
      // circle's left and right edges.
      Ellipse motor = new Ellipse(50, -50, 25, 0, 360, Shape.colorOutline);
      circuit.add(motor);
      circuit.add(new TextLabel(50, -50, "M", 10));

      circuit.add(new Line(Shape.colorGuide, new float[] {0, 25}, new float[] {-50, -50}));
      circuit.add(new Line(Shape.colorGuide, new float[] {75, 100}, new float[] {-50, -50}));
      // Four-point wire from (75, 150) down to y 50, across to x 100 and back up to y 150. The
      // junction at (100, 50) sits above Rs, which is placed at (100, 25).
      circuit.add(new Line(new float[] {75, 75, 100, 100}, new float[] {150, 50, 50, 150}));
      circuit.add(new Line(new float[] {0, 0}, new float[] {150, -50}));
      circuit.add(new Line(new float[] {100, 100}, new float[] {-50, -150}));

      circuit.add(new Line(new float[] {200, 450, 450}, new float[] {150, 150, 25}));
      circuit.add(new Line(new float[] {200, 450, 450}, new float[] {-150, -150, -25}));

      circuit.add(new Line(new float[] {550, 700}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {550, 650}, new float[] {-150, -150}));

      circuit.add(new Line(new float[] {650, 650}, new float[] {0, 150}));

      circuit.add(new Line(new float[] {250, 250}, new float[] {-50, 50}));
      circuit.add(new Line(new float[] {350, 350}, new float[] {-50, 50}));
      // Wire from (225, −225) up to y 0 and right to x 250. Its end is the junction between R5 and
      // R6 at (250, 0), and R7 and R8 meet the same way at (350, 0).
      circuit.add(new Line(new float[] {225, 225, 250}, new float[] {-225, 0, 0}));
      circuit.add(new Line(new float[] {350, 425, 425}, new float[] {0, 0, -200}));

      circuit.add(new Junction(100, 50));
      circuit.add(new Junction(100, -50));
      circuit.add(new Junction(250, 150));
      circuit.add(new Junction(350, 150));
      circuit.add(new Junction(250, 0));
      circuit.add(new Junction(350, 0));
      circuit.add(new Junction(450, 150));
      circuit.add(new Junction(250, -150));
      circuit.add(new Junction(350, -150));
      circuit.add(new Junction(450, -150));
      
      circuit.add(new Junction(650, 150));

      // The label joins a tilde prefix to 110 volts formatted by UnitFormatter, placed near the
      // left input wire.
      circuit.add(new TextLabel(35, 160, "~" + UnitFormatter.formatVolt(110), 2));
      circuit.add(new TextLabel(275, 0, "1/20"));

      return circuit;
   }

   /**
    * Builds the isolation amplifier with an optocoupler: input op amp U1, optocoupler U2 drawn
    * from a shape list built by Shape, two unnamed diodes and output op amp U3. A
    * tertiary-coloured box spans U2 and both diodes.
    */
   private static ArrayList linearizingOptoCircuit() {
      final ArrayList circuit = new ArrayList();

      // left
      CompositeShape mainOpAmp =
         new CompositeShape(200, 225, Shape.opAmp, "U1", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100);
      circuit.add(mainOpAmp);

      // right
      circuit.add(new CompositeShape(575, 275, Shape.opAmpFlipped,
      "U3", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100));

      // opto-isolator and diodes
      final Shape types[] = Shape.copyShapes(Shape.buildOptocoupler());
      Shape.translateShapes(types, 0, 0);
      circuit.add(new CompositeShape(400, 225, types, "U2", 110, -125, "HCNR200", 110, -150));
      // Both diodes pass an empty name, so they appear without a reference designator.
      circuit.add(new CompositeShape(475, 225, Shape.diodeVertical, "", 40, 35, -50, -125));
      circuit.add(new CompositeShape(475, 75, Shape.diodeVertical, "", 40, 35, -50, -125));

      // wires
      circuit.add(new Line(Shape.colorGuide, new float[] {350, 400}, new float[] {175, 175}));
      circuit.add(new Line(Shape.colorGuide, new float[] {350, 475}, new float[] {100, 100}));
      circuit.add(new Line(Shape.colorGuide, new float[] {475, 525}, new float[] {175, 175}));
      // Closed box from (375, 35) to (500, 240), whose last point repeats the first. It contains
      // U2 at (400, 225) and the diodes at (475, 225) and (475, 75).
      circuit.add(new Line(Shape.colorTertiary, new float[] {375, 375, 500, 500, 375}, new float[] {35, 240, 240, 35, 35}));

      // Rin and Rfb are both given as 100000.
      circuit.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "Rin", 0, 20,
         UnitFormatter.formatResistanceNoUnit(100000), 0, -35));

      circuit.add(new CompositeShape(400, 325, Shape.resistorVertical, "Rd", 20, -20, 20, -40));

      circuit.add(new CompositeShape(550, 350, Shape.resistorHorizontal, "Rfb", 0, 20,
         UnitFormatter.formatResistanceNoUnit(100000), 0, -35));

      circuit.add(new CompositeShape(350, 150, Shape.capacitorVertical, "C1", -35, 0, -10, -40));
      circuit.add(new CompositeShape(675, 300, Shape.capacitorHorizontal, "C2", 0, 25, -10, -40));

      // supply
      circuit.add(new CompositeShape(400, 350, Shape.positiveRail, Shape.colorText, "+V", -15, 30, 0, 0));

      circuit.add(new Junction(150, 200));

      circuit.add(new CompositeShape(525, 175, Shape.chassisGround));
      circuit.add(new CompositeShape(475, 25, Shape.chassisGround));

      circuit.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
      // Output wire from (625, 350) right to x 725, down to y 225 and out to 775, beneath the Vo
      // label at (775, 200). The junction at (725, 225) marks the bend.
      circuit.add(new Line(new float[] {625, 725, 725, 775}, new float[] {350, 350, 225, 225}));
      circuit.add(new Line(new float[] {150, 150, 350}, new float[] {150, 100, 100}));
      circuit.add(new Line(new float[] {525, 525}, new float[] {175, 200}));
      circuit.add(new Line(new float[] {475, 525, 525}, new float[] {250, 250, 350}));
      circuit.add(new Line(new float[] {525, 650}, new float[] {300, 300}));

      circuit.add(new Junction(150, 150));
      circuit.add(new Junction(350, 100));
      circuit.add(new Junction(350, 175));
      circuit.add(new Junction(525, 175));
      circuit.add(new Junction(525, 250));
      circuit.add(new Junction(525, 300));
      circuit.add(new Junction(725, 225));
      circuit.add(new Junction(725, 300));

      circuit.add(new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi)));
      circuit.add(new TextLabel(775, 200, TheApp.loadString(R.string.NoteSchVo), 1));

      return circuit;
   }

   /**
    * Builds the drawing for neutralizing shunt capacitance. The label states the matching rule R2
    * × Cf = R3 × C1; for example R3 = 2 × R2 needs C1 = Cf / 2.
    */
   private static ArrayList shuntCapCircuit() {
      final ArrayList circuit = new ArrayList();

      CompositeShape mainOpAmp =
         new CompositeShape(175, 25, Shape.opAmpFlipped, "U1", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100);
      circuit.add(mainOpAmp);

      circuit.add(new CompositeShape(50, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
      circuit.add(new CompositeShape(150, 150, Shape.resistorHorizontal, "R2", 0, -35, 0, -55));
      circuit.add(new CompositeShape(250, 150, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));

      circuit.add(new CompositeShape(150, 200, Shape.capacitorHorizontal, "Cf", 0, 25, -10, -25));
      circuit.add(new CompositeShape(225, 125, Shape.capacitorVertical, "C1", 10, -40, 10, -40));

      circuit.add(new CompositeShape(125, -50, Shape.ground));
      circuit.add(new CompositeShape(225, 75, Shape.ground));

      circuit.add(new Line(new float[] {0, 25}, new float[] {150, 150}));
      // Vertical wire at x 125 from y 0 to 200. It crosses the input row at the junction (125,
      // 150) and reaches Cf's row at y 200.
      circuit.add(new Line(new float[] {125, 125}, new float[] {0, 200}));
      circuit.add(new Line(new float[] {200, 225, 225}, new float[] {200, 200, 150}));
      circuit.add(new Line(new float[] {325, 325, 375}, new float[] {-25, 150, 150}));

      circuit.add(new Junction(125, 150));
      circuit.add(new Junction(225, 150));
      circuit.add(new Junction(325, 150));

      circuit.add(new TextLabel(200, 225, "R2 \u00d7 Cf = R3 \u00d7 C1"));
      
      return circuit;
   }

   /**
    * Builds the non-inverting amplifier drawing with diodes D1 and D2, resistor R3 and the ±V
    * rails. Its labels give A = R2 / (R1 + R2) and Rin = R1 + R2; for R1 = R2 that is A = 1/2 and
    * Rin = 2 × R1.
    */
   private static ArrayList nonInvAmpFloatingPowerCircuit() {
      final ArrayList circuit = new ArrayList();

      // Guide stubs at x 250 as in bjtCurrentSinkCircuit. Here the wires starting at (250, 100)
      // and (250, 0) continue from the stubs' outer ends toward D1 and the negative rail.
      circuit.add(new Line(Shape.colorGuide, new float[] {250, 250}, new float[] {75, 100}));
      circuit.add(new Line(Shape.colorGuide, new float[] {250, 250}, new float[] {0, 25}));

      circuit.add(new CompositeShape(200, 100, Shape.opAmpFlipped,
      "U1", 65, -25, TheApp.loadString(R.string.LblOA), 65, -90));

      circuit.add(new CompositeShape(400, 0, Shape.diode, "D1", 20, -20, 20, -20));
      circuit.add(new CompositeShape(400, -75, Shape.diode, "D2", 20, -20, 20, -20));

      circuit.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 30, 20));
      circuit.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R2", 0, 20, 30, 20));
      circuit.add(new CompositeShape(425, 100, Shape.resistorHorizontal, "R3", 0, 20, 30, 20));

      // supply connections
      circuit.add(new CompositeShape(525, 100, Shape.positiveRail, Shape.colorText, "+V", -15, 30, 0, 0));
      circuit.add(new CompositeShape(525, -125, Shape.negativeRail, Shape.colorLabel, "\u2212V", -15, -45, -15, -45));
      circuit.add(new CompositeShape(50, 0, Shape.ground));
      circuit.add(new CompositeShape(350, 0, Shape.ground));
      circuit.add(new CompositeShape(500, -75, Shape.ground));

      //
      // wires
      //

      circuit.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {0, 50}, new float[] {0, 0}));
      circuit.add(new Line(new float[] {500, 550}, new float[] {-75, -75}));
      circuit.add(new Line(new float[] {500, 525}, new float[] {100, 100}));
      circuit.add(new Line(new float[] {250, 400, 400}, new float[] {100, 100, 25}));
      // Wire from (250, 0) down to y −125 and across to the negative rail at x 525, passing the
      // junction at (400, −125).
      circuit.add(new Line(new float[] {250, 250, 525}, new float[] {0, -125, -125}));
      circuit.add(new Line(new float[] {150, 150, 250}, new float[] {75, 150, 150}));
      circuit.add(new Line(new float[] {350, 350}, new float[] {0, 150}));
      circuit.add(new Line(new float[] {150, 150, 550}, new float[] {25, -50, -50}));

      // junctions
      circuit.add(new Junction(150, 150));
      circuit.add(new Junction(350, 50));
      circuit.add(new Junction(400, 100));
      circuit.add(new Junction(400, -50));
      circuit.add(new Junction(400, -125));
      
      circuit.add(new TextLabel(50, -100, "A = R2 / (R1 + R2)"));
      circuit.add(new TextLabel(50, -125, "Rin = R1 + R2"));

      return circuit;
   }

   /**
    * Builds the op-amp capacitance multiplier. The labels set R1 = N×R and C1 = C/N, so R1 × C1 =
    * N×R × C/N = R × C, the product written in the label. With N = 10, C1 is a tenth of C while R1
    * is ten times R.
    */
   private static ArrayList opAmpCapMulCircuit() {
      final ArrayList circuit = new ArrayList();

      CompositeShape mainOpAmp =
         new CompositeShape(200, 125, Shape.opAmpFlipped,
      "U1", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100);
      circuit.add(mainOpAmp);

      circuit.add(new CompositeShape(75, 150, Shape.resistorHorizontal,
         "R", 0, 20, 0, -35));
      circuit.add(new CompositeShape(75, 50, Shape.resistorHorizontal,
         "R1", 0, 20, "N\u00d7R", 0, -35));
      
      circuit.add(new CompositeShape(150, 0, Shape.capacitorVertical, "C1", 10, 0, "C/N", 10, -40));
      circuit.add(new CompositeShape(150, -50, Shape.ground));

      // Input wire from (0, 150) to x 50 and then down to R1's row at y 50. The junction at (50,
      // 150) marks the corner where R's row branches off.
      circuit.add(new Line(new float[] {0, 50, 50}, new float[] {150, 150, 50}));
      circuit.add(new Line(new float[] {150, 150, 400}, new float[] {100, 150, 150}));
      circuit.add(new Line(new float[] {150, 150}, new float[] {25, 50}));
      circuit.add(new Line(new float[] {350, 350}, new float[] {75, 150}));

      circuit.add(new Junction(50, 150));
      circuit.add(new Junction(150, 150));
      circuit.add(new Junction(150, 50));
      circuit.add(new Junction(350, 150));

      circuit.add(new TextLabel(175, 160, "R \u00d7 C = R \u00d7 N \u00d7 C1"));
      
      return circuit;
   }

   /**
    * Loads the spinner titles from string resources in spinner-position order, building a new
    * array on each call. Index i must name the same topic as topicKeys[i] and case i in
    * onItemSelected; for example index 5 is NoteExtCurrLimit, key "extcurrlimit", case 5
    * extCurrLimitCircuit.
    */
   static String[] topicNotes() {
      final String[] notes =
         {
            TheApp.loadString(R.string.NoteGuardTechniques),

            TheApp.loadString(R.string.NoteGuardCable),
            TheApp.loadString(R.string.NoteProtectHighImpAc),
            TheApp.loadString(R.string.NoteProtectHighImpDc),
            TheApp.loadString(R.string.NoteProtectHighImpDepletion),
            TheApp.loadString(R.string.NoteExtCurrLimit),
            TheApp.loadString(R.string.NotePolaritySwitcher),

            TheApp.loadString(R.string.NoteAcAmp),
            TheApp.loadString(R.string.NoteNonInvAmpWithFloatingPwr),
            
            TheApp.loadString(R.string.NoteNeutralizingShuntCap),
            TheApp.loadString(R.string.NoteFeedbackCapDivider),
            TheApp.loadString(R.string.NoteOpAmpCapMul),
            TheApp.loadString(R.string.NoteVarCapMul),
            TheApp.loadString(R.string.NoteAmp3dBOctave),
            TheApp.loadString(R.string.NoteHighVoltDiffAmp),
            TheApp.loadString(R.string.NoteDiffInDiffOutAmp),
            TheApp.loadString(R.string.NoteLinearizingOpto),
            TheApp.loadString(R.string.NoteBjtCurrSink),
            
            TheApp.loadString(R.string.NoteOpAmpOscRC),
            TheApp.loadString(R.string.NoteVoltToFreq)
   };
   
   return notes;
   }
   
   /**
    * Builds the op-amp RC oscillator with set values: R1 and R2 at 20000, R3 at 10000 and C1 at
    * 1e-11 farads, plus a highlighted square-wave sketch below the output.
    */
   private static ArrayList opAmpRcOscCircuit() {
      final ArrayList circuit = new ArrayList();

      circuit.add(new Line(Shape.colorGuide, new float[] {250, 250}, new float[] {75, 100}));
      circuit.add(new Line(Shape.colorGuide, new float[] {250, 250}, new float[] {0, 25}));

      CompositeShape mainOpAmp = new CompositeShape(200, 100, Shape.opAmp,
      "U1", 60, -10, TheApp.loadString(R.string.LblOA), 60, -100);
      circuit.add(mainOpAmp);

      circuit.add(new CompositeShape(50, 250, Shape.resistorVertical, "R1", 20, -20,
                           UnitFormatter.formatResistanceNoUnit(20000), 20, -40));
      circuit.add(new CompositeShape(50, -50, Shape.resistorVertical, "R2", 20, -20,
                           UnitFormatter.formatResistanceNoUnit(20000), 20, -40));

      circuit.add(new CompositeShape(275, 175, Shape.resistorHorizontal, "R3", 0, 20,
                           UnitFormatter.formatResistanceNoUnit(10000), 0, -35));
      circuit.add(new CompositeShape(275, -50, Shape.resistorHorizontal, "R4", 0, 20, 30, 20));

      circuit.add(new CompositeShape(300, 250, Shape.capacitorHorizontal, "C1", -25, 10,
                           UnitFormatter.formatFaradNoSpace(1e-11), 30, 10));
      circuit.add(new CompositeShape(150, -75, Shape.capacitorVertical, "C2", 10, 0, 10, -40));

      // supply connection
      circuit.add(new CompositeShape(50, 275, Shape.positiveRail, Shape.colorText, "+V", -15, 30, 0, 0));
      // A second positive rail at (250, 100) sits on the guide stub above the op amp, in addition
      // to the one feeding R1 at (50, 275).
      circuit.add(new CompositeShape(250, 100, Shape.positiveRail, Shape.colorText, "+V", -15, 30, 0, 0));

      circuit.add(new CompositeShape(50, -125, Shape.ground));
      circuit.add(new CompositeShape(150, -125, Shape.ground));
      circuit.add(new CompositeShape(250, 0, Shape.ground));

      // One wire from R2's top at (50, −25) up to (50, 175), across to (250, 175), up to (250,
      // 250) and right to C1 at (275, 250). It passes the junctions at (50, 75), (50, 175) and
      // (250, 175).
      circuit.add(new Line(new float[] {50, 50, 250, 250, 275}, new float[] {-25, 175, 175, 250, 250}));

      circuit.add(new Line(new float[] {50, 150}, new float[] {75, 75}));
      circuit.add(new Line(new float[] {350, 400}, new float[] {50, 50}));
      circuit.add(new Line(new float[] {350, 350}, new float[] {-50, 250}));
      circuit.add(new Line(new float[] {150, 150, 250}, new float[] {25, -50, -50}));

      circuit.add(new Junction(50, 75));
      circuit.add(new Junction(50, 175));
      circuit.add(new Junction(150, -50));
      circuit.add(new Junction(250, 175));
      circuit.add(new Junction(350, 175));
      circuit.add(new Junction(350, 50));
      
      // square-wave output sketch
      circuit.add(new Line(Shape.colorHighlight, 3,
      new float[] {300, 325, 325, 350, 350, 375, 375, 400, 400},
      new float[] {-125, -125, -75, -75, -125, -125, -75, -75, -125}));

      return circuit;
   }

   /**
    * Builds the polarity switcher drawing: op amp U1, two equal resistors, a capacitor-symbol
    * part, a ground and three position labels on the left.
    */
   private static ArrayList polaritySwitcherCircuit() {
      final ArrayList circuit = new ArrayList();

      CompositeShape mainOpAmp =
         new CompositeShape(225, 125, Shape.opAmpFlipped,
      "U1", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100);
      circuit.add(mainOpAmp);

      circuit.add(new CompositeShape(100, 150, Shape.resistorHorizontal, "R1", 0, 20,
         0, -35));
      circuit.add(new CompositeShape(300, 150, Shape.resistorHorizontal, "R1", 0, 20,
         0, -55));
      circuit.add(new CompositeShape(75, 75, Shape.capacitorVertical, "R2",
         20, -10, 20, -100));
      circuit.add(new CompositeShape(75, 0, Shape.ground));

      // Input wire from (0, 150) to x 75 and then down to y 100, the top of the part placed at
      // (75, 75).
      circuit.add(new Line(new float[] {0, 75, 75}, new float[] {150, 150, 100}));
      circuit.add(new Line(new float[] {125, 175}, new float[] {50, 50}));
      circuit.add(new Line(new float[] {175, 175, 275}, new float[] {100, 150, 150}));
      circuit.add(new Line(new float[] {375, 375, 425}, new float[] {75, 150, 150}));

      circuit.add(new Junction(75, 150));
      circuit.add(new Junction(175, 150));
      circuit.add(new Junction(375, 150));

      // The labels −1, 0 and +1 step 50 units apart up the left side at x 50, each with its own
      // trailing TextLabel argument.
      circuit.add(new TextLabel(50, 0, "\u22121", 1));
      circuit.add(new TextLabel(50, 50, "0", 9));
      circuit.add(new TextLabel(50, 100, "+1", 5));
      
      return circuit;
   }

   /**
    * Shares its layout with protectDcCircuit except for one node. Here Rg returns through C2
    * (0.1e-6 F) to a ground at y −150, and the wire from x 375 meets the Rg–C2 node at (425, −75)
    * instead of (375, 25). The label therefore adds a frequency condition.
    */
   private static ArrayList protectAcCircuit() {
      final ArrayList circuit = new ArrayList();

      CompositeShape mainOpAmp =
         new CompositeShape(250, 175, Shape.opAmp,
      "U1", 40, -10, TheApp.loadString(R.string.LblOA), 80, -10);
      circuit.add(mainOpAmp);
      
      CompositeShape driverOpAmp =
         new CompositeShape(325, -50, Shape.opAmpFlipped,
      "U2", -70, -10, TheApp.loadString(R.string.LblOA), -40, -100, 1);
      circuit.add(driverOpAmp);

      // Clamp group: zener D1 and diode D2 on the input row at y 125, D3 and LED D4 below, with
      // their dots at x 50 and 100.
      circuit.add(new CompositeShape(50, 125, Shape.zenerDiode, "D1",
         -50, -20, 10, -20));
      circuit.add(new CompositeShape(100, 125, Shape.diode, "D2",
         20, -20, 10, -20));
      circuit.add(new CompositeShape(50, 50, Shape.diode, "D3",
         -50, -20, 10, -20));
      circuit.add(new CompositeShape(50, -25, Shape.led, "D4",
         -50, -20, 10, -20));

      circuit.add(new CompositeShape(125, 150, Shape.resistorHorizontal, "R1", 0, 20, 
         UnitFormatter.formatResistanceNoUnit(200), 30, 20));
      circuit.add(new CompositeShape(175, -25, Shape.resistorVertical, "R2", 20, -20,
         UnitFormatter.formatResistanceNoUnit(200), 20, -40));
      
      circuit.add(new CompositeShape(425, 100, Shape.resistorVertical, "Rf", 20, -20, 20, -40));
      circuit.add(new CompositeShape(425, 0, Shape.resistorVertical, "Rg", 20, -20, 20, -40));

      circuit.add(new CompositeShape(100, -25, Shape.capacitorVertical, "C1", 5, 0,
                           UnitFormatter.formatFaradNoSpace(.01e-6), 5, -40));
      circuit.add(new CompositeShape(425, -100, Shape.capacitorVertical, "C2", 5, 0,
                           UnitFormatter.formatFaradNoSpace(.1e-6), 5, -40));

      circuit.add(new CompositeShape(50, -75, Shape.ground));
      circuit.add(new CompositeShape(100, -75, Shape.ground));
      circuit.add(new CompositeShape(425, -150, Shape.ground));
      
      circuit.add(new Line(new float[] {0, 100}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {400, 500}, new float[] {125, 125}));
      circuit.add(new Line(new float[] {50, 100, 100, 175}, new float[] {75, 75, 0, 0}));
      circuit.add(new Line(new float[] {200, 200, 425}, new float[] {100, 25, 25}));
      circuit.add(new Line(new float[] {375, 425}, new float[] {-75, -75}));
      circuit.add(new Line(new float[] {175, 175, 375, 375}, new float[] {-100, -175, -175, -125}));
      
      circuit.add(new Junction(50, 150));
      circuit.add(new Junction(50, 75));
      circuit.add(new Junction(100, 150));
      circuit.add(new Junction(100, 75));
      circuit.add(new Junction(100, 0));
      circuit.add(new Junction(175, -100));
      circuit.add(new Junction(425, 125));
      circuit.add(new Junction(425, 25));
      circuit.add(new Junction(425, -75));

      // NoteSchGainAbove2 takes two arguments, the gain expression and the frequency condition.
      // For example Rg = 1000 with C2 = 0.1e-6 gives 1 / (2π × 1000 × 1e-7), about 1592 Hz.
      circuit.add(new TextLabel(0, -225, TheApp.formatString(R.string.NoteSchGainAbove2, "1 + Rf / Rg", "F > 1 / (2 \u03c0 Rg C2)")));
      
      return circuit;
   }

   /**
    * Builds the DC form of the protection circuit. Every part and position up to C1 matches
    * protectAcCircuit, so a layout change in one usually belongs in both. Rg goes straight to the
    * ground at (425, −75).
    */
   private static ArrayList protectDcCircuit() {
      final ArrayList circuit = new ArrayList();

      CompositeShape mainOpAmp =
         new CompositeShape(250, 175, Shape.opAmp, "U1", 40, -10, TheApp.loadString(R.string.LblOA), 80, -10);
      circuit.add(mainOpAmp);

      CompositeShape driverOpAmp =
         new CompositeShape(325, -50, Shape.opAmpFlipped,
      "U2", -70, -10, TheApp.loadString(R.string.LblOA), -40, -100, 1);
      circuit.add(driverOpAmp);

      circuit.add(new CompositeShape(50, 125, Shape.zenerDiode, "D1",
         -50, -20, 10, -20));
      circuit.add(new CompositeShape(100, 125, Shape.diode, "D2",
         20, -20, 10, -20));
      circuit.add(new CompositeShape(50, 50, Shape.diode, "D3",
         -50, -20, 10, -20));
      circuit.add(new CompositeShape(50, -25, Shape.led, "D4",
         -50, -20, 10, -20));

      circuit.add(new CompositeShape(125, 150, Shape.resistorHorizontal, "R1", 0, 20, 
         UnitFormatter.formatResistanceNoUnit(200), 30, 20));
      circuit.add(new CompositeShape(175, -25, Shape.resistorVertical, "R2", 20, -20,
         UnitFormatter.formatResistanceNoUnit(200), 20, -40));

      circuit.add(new CompositeShape(425, 100, Shape.resistorVertical, "Rf", 20, -20, 20, -40));
      circuit.add(new CompositeShape(425, 0, Shape.resistorVertical, "Rg", 20, -20, 20, -40));

      circuit.add(new CompositeShape(100, -25, Shape.capacitorVertical, "C1", 5, 0,
                           UnitFormatter.formatFaradNoSpace(.01e-6), 5, -40));

      circuit.add(new CompositeShape(50, -75, Shape.ground));
      circuit.add(new CompositeShape(100, -75, Shape.ground));
      circuit.add(new CompositeShape(425, -75, Shape.ground));

      circuit.add(new Line(new float[] {0, 100}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {400, 500}, new float[] {125, 125}));
      circuit.add(new Line(new float[] {50, 100, 100, 175}, new float[] {75, 75, 0, 0}));
      circuit.add(new Line(new float[] {200, 200, 425}, new float[] {100, 25, 25}));
      // Vertical wire at x 375 from y −75 up to the Rf–Rg node at y 25, which the junction at
      // (375, 25) marks.
      circuit.add(new Line(new float[] {375, 375}, new float[] {-75, 25}));
      circuit.add(new Line(new float[] {175, 175, 375, 375}, new float[] {-100, -175, -175, -125}));
      
      circuit.add(new Junction(50, 150));
      circuit.add(new Junction(50, 75));
      circuit.add(new Junction(100, 150));
      circuit.add(new Junction(100, 75));
      circuit.add(new Junction(100, 0));
      circuit.add(new Junction(175, -100));
      circuit.add(new Junction(375, 25));
      circuit.add(new Junction(425, 125));
      circuit.add(new Junction(425, 25));

      // Only the plain gain 1 + Rf / Rg is given; for example Rf = 9 × Rg gives 10.
      circuit.add(new TextLabel(100, -225, TheApp.formatString(R.string.NoteSchGain1, "1 + Rf / Rg")));
      
      return circuit;
   }

   /**
    * Builds the drawing for the "protectdmosfet" topic: two transistors from Shape.buildNJfet and
    * Shape.buildPJfet with the same part-number text, zener diodes D1 and D2 between the ±V rails,
    * a 1000-ohm R1, and U1 with gain resistors Rf and Rg.
    */
   private static ArrayList protectDmosfetCircuit() {
      final ArrayList circuit = new ArrayList();

      CompositeShape mainOpAmp =
         new CompositeShape(450, 175, Shape.opAmp,
      "U1", 40, -10, TheApp.loadString(R.string.LblOA), 80, -10);
      circuit.add(mainOpAmp);

      // transistors
      circuit.add(new CompositeShape(125, 175, Shape.buildNJfet(), "Q1",
      -50, -50, "LND150", -50, -75));
      circuit.add(new CompositeShape(275, 175, Shape.buildPJfet(), "Q2",
      0, -50, "LND150", 0, -75));

      circuit.add(new CompositeShape(375, 200, Shape.zenerDiode, "D1",
         20, -20, 10, -20));
      circuit.add(new CompositeShape(375, 125, Shape.zenerDiode, "D2",
         20, -20, 10, -20));

      circuit.add(new CompositeShape(175, 150, Shape.resistorHorizontal, "R1", 0, -35,
         UnitFormatter.formatResistanceNoUnit(1000), 0, -55));
      circuit.add(new CompositeShape(600, 100, Shape.resistorVertical, "Rf", 20, -20, 20, -40));
      circuit.add(new CompositeShape(600, 0, Shape.resistorVertical, "Rg", 20, -20, 20, -40));

      circuit.add(new CompositeShape(375, 225, Shape.positiveRail, Shape.colorText, "+V", -15, 35, 0, 0));
      circuit.add(new CompositeShape(375, 75, Shape.negativeRail, Shape.colorLabel, "\u2212V", -15, -50, 0, 0));

      circuit.add(new CompositeShape(600, -75, Shape.ground));
      
      circuit.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {125, 250, 250}, new float[] {200, 200, 150}));
      // Wire from R1's left end at (150, 150) up to y 225, across to x 275 and down to Q2 at y
      // 200. With the wire above it, this joins the two transistors around R1.
      circuit.add(new Line(new float[] {150, 150, 275, 275}, new float[] {150, 225, 225, 200}));
      circuit.add(new Line(new float[] {350, 400}, new float[] {150, 150}));
      circuit.add(new Line(new float[] {400, 400, 600}, new float[] {100, 25, 25}));
      
      circuit.add(new Junction(150, 150));
      circuit.add(new Junction(250, 150));
      circuit.add(new Junction(375, 150));
      circuit.add(new Junction(600, 25));

      // The explanation text comes whole from a string resource and is placed below the
      // transistors.
      circuit.add(new TextLabel(75, 0, TheApp.loadString(R.string.NoteSchProtectionDFOSFETInfo)));
      
      return circuit;
   }

   /**
    * Builds the guarded-cable drawing. Two Rs inputs lead to U1 and U2, with R1 between two R2
    * resistors. R5 and R6 meet at the junction (450, 0), which connects to U3 at (425, −225). A
    * guard wire runs from the cable source to U3.
    */
   private static ArrayList cableCircuit() {
      final ArrayList circuit = new ArrayList();

      CompositeShape mainOpAmp =
         new CompositeShape(250, 175, Shape.opAmp,
      "U1", 40, -10, TheApp.loadString(R.string.LblOA), 80, -10);
      circuit.add(mainOpAmp);

      CompositeShape bridgeOpAmp =
         new CompositeShape(250, -75, Shape.opAmpFlipped,
      "U2", 40, -100, TheApp.loadString(R.string.LblOA), 80, -100);
      circuit.add(bridgeOpAmp);
      
      CompositeShape guardOpAmp =
         new CompositeShape(375, -200, Shape.opAmpFlipped,
      "U3", -80, -10, TheApp.loadString(R.string.LblOA), -130, -100);
      circuit.add(guardOpAmp);

      circuit.add(new CompositeShape(125, 150, Shape.resistorHorizontal, "Rs", 0, 20, 0, -35));
      circuit.add(new CompositeShape(125, -150, Shape.resistorHorizontal, "Rs", 0, 20, 0, -35));

      circuit.add(new CompositeShape(200, 25, Shape.resistorVertical, "R1", 20, -20, 20, -40));

      circuit.add(new CompositeShape(325, 50, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
      circuit.add(new CompositeShape(325, -50, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));

      circuit.add(new CompositeShape(450, 125, Shape.resistorVertical, "R5", 20, -20, 20, -40));
      circuit.add(new CompositeShape(450, -75, Shape.resistorVertical, "R6", 20, -20, 20, -40));

      // The cable source's two terminals at y 25 and −25 go out to x 100 and then up or down to
      // the Rs rows at y 150 and −150.
      circuit.add(new Line(new float[] {0, 100, 100}, new float[] {25, 25, 150}));
      circuit.add(new Line(new float[] {0, 100, 100}, new float[] {-25, -25, -150}));
      
      circuit.add(new Line(new float[] {200, 200, 300}, new float[] {100, 50, 50}));
      circuit.add(new Line(new float[] {200, 200, 300}, new float[] {-100, -50, -50}));

      circuit.add(new Line(new float[] {400, 400, 550}, new float[] {50, 150, 150}));
      circuit.add(new Line(new float[] {400, 400, 550}, new float[] {-50, -150, -150}));

      circuit.add(new Line(new float[] {450, 450}, new float[] {50, -50}));
      circuit.add(new Line(new float[] {425, 425, 450}, new float[] {-225, 0, 0}));
      
      circuit.add(new Junction(200, 50));
      circuit.add(new Junction(200, -50));
      circuit.add(new Junction(400, 125));
      circuit.add(new Junction(400, -125));
      circuit.add(new Junction(450, 150));
      circuit.add(new Junction(450, 0));
      circuit.add(new Junction(450, -150));

      // The source symbol lines at y ±37.5 use the same 37.5 that is passed to the Ellipse, so the
      // wires meet the drawn outline.
      final Ellipse batt = new Ellipse(75, 0, 10, 37.5f, 0, 360, Shape.colorGuide, 3);
      circuit.add(batt);
      circuit.add(new Line(Shape.colorGuide, new float[] {0, 75}, new float[] {-37.5f, -37.5f}));
      circuit.add(new Line(Shape.colorGuide, new float[] {0, 75}, new float[] {37.5f, 37.5f}));

      // Guard wire from the source's lower terminal at (75, −37.5) down to y −250, over to x 225,
      // down to −325, across to 425 and up to −275. The NoteSchGuard label sits at (85, −240),
      // beside its first corner.
      circuit.add(new Line(new float[] { 75, 75, 225, 225, 425, 425 }, new float[] { -37.5f, -250, -250, -325, -325, -275 }));

      circuit.add(new Junction(75, -37.5f));
      circuit.add(new Junction(225, -250));
      circuit.add(new TextLabel(85, -240, TheApp.loadString(R.string.NoteSchGuard)));
      
      // Reference source drawn like batt but with half-height 50. Its lower terminal at (50, −50)
      // carries the chassis ground and a junction dot.
      final Ellipse ref = new Ellipse(50, 0, 10, 50, 0, 360, Shape.colorGuide, 3);
      circuit.add(ref);
      circuit.add(new Line(Shape.colorGuide, new float[] {0, 50}, new float[] {-50, -50}));
      circuit.add(new Line(Shape.colorGuide, new float[] {0, 50}, new float[] {50, 50}));
      circuit.add(new CompositeShape(50, -50, Shape.chassisGround));
      circuit.add(new Junction(50, -50));

      return circuit;
   }

   /**
    * Builds the variable capacitance multiplier around potentiometer VR1, whose two sides are
    * labelled R1 and R2. By the formula C = (1 + R2 / R1) × C1, R2 = R1 gives 2 × C1 and R2 = 9 ×
    * R1 gives 10 × C1.
    */
   private static ArrayList varCapMulCircuit() {
      final ArrayList circuit = new ArrayList();

      CompositeShape mainOpAmp =
         new CompositeShape(100, 125, Shape.opAmp,
      "U1", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100);
      circuit.add(mainOpAmp);
      
      CompositeShape ampU2 =
         new CompositeShape(350, 50, Shape.opAmpFlipped,
      "U2", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100);
      circuit.add(ampU2);
      
      circuit.add(new CompositeShape(275, 75, Shape.potentiometer, "VR1", 0, 20, 0, -35));
      circuit.add(new CompositeShape(300, 150, Shape.capacitorHorizontal, "C1", -25, 10, 25, 10));
      circuit.add(new CompositeShape(300, -25, Shape.ground));

      circuit.add(new Line(new float[] { 0, 275 }, new float[] { 150, 150 }));
      circuit.add(new Line(new float[] { 50, 50 }, new float[] { 100, 150 }));
      // Wire from (50, 50) down to y 0, across to x 250 and up to VR1's left end at (250, 75),
      // where a junction marks the meeting point.
      circuit.add(new Line(new float[] { 50, 50, 250, 250 }, new float[] { 50, 0, 0, 75 }));
      circuit.add(new Line(new float[] { 350, 500, 500 }, new float[] { 150, 150, 0 }));
      circuit.add(new Line(new float[] { 350, 500 }, new float[] { 75, 75 }));

      circuit.add(new Junction(50, 150));
      circuit.add(new Junction(250, 75));
      circuit.add(new Junction(500, 75));
      
      circuit.add(new TextLabel(0, 160, "C = (1 + R2 / R1) \u00d7 C1"));
      // Labels placed either side of VR1 at x 275: R1 at x 265 with a trailing 1 argument, and R2
      // at x 335 without one.
      circuit.add(new TextLabel(265, 85, "R1", 1));
      circuit.add(new TextLabel(335, 85, "R2"));

      return circuit;
   }

   /**
    * Builds the voltage-to-frequency converter with concrete part numbers and values. The range
    * labels state 0 to 10 volts at the input and 1 to 10000 hertz near the output.
    */
   private static ArrayList voltToFreqCircuit() {
      // D10 uses a shape list derived from Shape.diode and shifted by (0, 0), and it carries its
      // own part-number text. D1 to D9 share the single text line near the bottom.
      final Shape types[] = Shape.copyShapes(Shape.diode);
      Shape.translateShapes(types, 0, 0);
      
      final ArrayList circuit = new ArrayList();

      circuit.add(new CompositeShape(400, 175, Shape.opAmpFlipped,
                           "U1", 60, -10, "LT1056", 60, -100));
      circuit.add(new CompositeShape(175, 0, Shape.pnpMirrored,
                           "Q1", -60, 0, "2N3906", -35, -25, 1));
      circuit.add(new CompositeShape(175, 300, Shape.diode, "D1", 0, 25, 0, 25));
      circuit.add(new CompositeShape(250, 300, Shape.diode, "D2", 0, 25, 0, 25));
      circuit.add(new CompositeShape(150, 275, Shape.diodeVertical, "D3", 25, -20, 25, -20));
      circuit.add(new CompositeShape(150, 200, Shape.diodeVertical, "D4", 25, -20, 25, -20));
      // D5, D7 and D8 use the reversed vertical diode symbol, while D3, D4, D6 and D9 use the
      // upright one.
      circuit.add(new CompositeShape(200, -25, Shape.diodeVerticalReversed, "D5", 10, -50, 10, -50));

      circuit.add(new CompositeShape(575, 50, Shape.diodeVertical, "D6", 25, -20, 25, -20));
      circuit.add(new CompositeShape(575, -25, Shape.diodeVerticalReversed, "D7", 25, -20, 25, -20));
      circuit.add(new CompositeShape(650, 50, Shape.diodeVerticalReversed, "D8", 25, -20, 25, -20));
      circuit.add(new CompositeShape(650, -25, Shape.diodeVertical, "D9", 25, -20, 25, -20));

      circuit.add(new CompositeShape(625, 0, types, "D10", -125, 35, "LM329", -85, 10, 1));
      // R1* is the only name here with an asterisk; its value is 80000.
      circuit.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1*", 0, 20,
                           UnitFormatter.formatResistanceNoUnit(80000), 0, -35));
      circuit.add(new CompositeShape(75, 300, Shape.resistorHorizontal, "R2", 0, 20,
                           UnitFormatter.formatResistanceNoUnit(4700), 0, -35));
      circuit.add(new CompositeShape(275, 100, Shape.resistorHorizontal, "R3", 0, 20,
                           UnitFormatter.formatResistanceNoUnit(22000), 0, -35));
      circuit.add(new CompositeShape(275, 0, Shape.resistorHorizontal, "R4", 0, 20,
                           UnitFormatter.formatResistanceNoUnit(3300000), 0, -35));
      circuit.add(new CompositeShape(575, 300, Shape.resistorHorizontal, "R5", 0, 20,
                           UnitFormatter.formatResistanceNoUnit(3000000), 0, -35));
      circuit.add(new CompositeShape(575, 125, Shape.resistorHorizontal, "R6", 0, 35,
                           UnitFormatter.formatResistanceNoUnit(1500), 0, -35));

      circuit.add(new CompositeShape(175, 125, Shape.capacitorVertical, "C1", 10, 0,
                           UnitFormatter.formatFaradNoSpace(.1e-6), 10, -40));
      circuit.add(new CompositeShape(250, -25, Shape.capacitorVertical, "C2", 10, -40,
                           UnitFormatter.formatFaradNoSpace(.1e-6), 10, -60));
      circuit.add(new CompositeShape(350, 50, Shape.capacitorVertical, "C3", 10, 0,
                           UnitFormatter.formatFaradNoSpace(33e-12), 10, -40));
      circuit.add(new CompositeShape(600, 225, Shape.capacitorHorizontal, "C4", -25, 10,
                           UnitFormatter.formatFaradNoSpace(1e-9), 0, -25, 1));

      // supply connection
      circuit.add(new CompositeShape(50, 300, Shape.positiveRail, Shape.colorText, "+V", -12, 50,
                           UnitFormatter.formatSignedVolt(15), -30, 30));
      circuit.add(new CompositeShape(150, -50, Shape.negativeRail, Shape.colorLabel, "\u2212V", -12, -65,
                           UnitFormatter.formatSignedVolt(-15), -30, -45));

      circuit.add(new CompositeShape(175, 75, Shape.ground));
      circuit.add(new CompositeShape(200, -75, Shape.ground));
      circuit.add(new CompositeShape(250, -75, Shape.ground));
      circuit.add(new CompositeShape(250, 75, Shape.ground));
      circuit.add(new CompositeShape(300, 300, Shape.ground));
      circuit.add(new CompositeShape(575, -75, Shape.ground));
      circuit.add(new CompositeShape(650, -75, Shape.ground));

      circuit.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
      // Output-side wire from (350, 0) right to x 550, up to y 150 and out to x 700. The junction
      // at (550, 125) lies on its vertical run.
      circuit.add(new Line(new float[] {350, 550, 550, 700}, new float[] {0, 0, 150, 150}));
      circuit.add(new Line(new float[] {150, 150, 350}, new float[] {50, 150, 150}));
      circuit.add(new Line(new float[] {150, 575}, new float[] {225, 225}));
      circuit.add(new Line(new float[] {250, 250}, new float[] {75, 100}));
      circuit.add(new Line(new float[] {350, 350}, new float[] {75, 100}));
      circuit.add(new Line(new float[] {200, 250}, new float[] {0, 0}));
      circuit.add(new Line(new float[] {550, 550}, new float[] {225, 300}));
      circuit.add(new Line(new float[] {575, 650, 650}, new float[] {75, 75, 300}));

      circuit.add(new Junction(150, 150));
      circuit.add(new Junction(150, 225));
      circuit.add(new Junction(150, 300));
      circuit.add(new Junction(175, 150));
      circuit.add(new Junction(200, 0));
      circuit.add(new Junction(250, 0));
      circuit.add(new Junction(350, 0));
      circuit.add(new Junction(350, 100));
      circuit.add(new Junction(550, 125));
      circuit.add(new Junction(550, 225));
      circuit.add(new Junction(575, 0));
      circuit.add(new Junction(650, 0));
      circuit.add(new Junction(650, 75));
      circuit.add(new Junction(650, 125));
      circuit.add(new Junction(650, 225));

      // One text line names the part for D1 through D9 instead of labelling each diode.
      circuit.add(new TextLabel(375, -75, "D1\u2026D9 1N4148"));
      // Each range label joins two UnitFormatter values with an ellipsis character: 0 and 10 volts
      // at the input, 1 and 10000 hertz near the output.
      circuit.add(new TextLabel(0, 200, UnitFormatter.formatVolt(0) + "\u2026" + UnitFormatter.formatVolt(10)));
      circuit.add(new TextLabel(350, 275, UnitFormatter.formatHertz(1) + "\u2026" + UnitFormatter.formatHertz(10000)));
      
      return circuit;
   }

   /**
    * Builds the UI in code: a spinner on top and the schematic view below, stacked in a vertical
    * LinearLayout that is returned as the fragment's root. container and savedInstanceState are
    * not read.
    */
   @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
         final Bundle savedInstanceState) {
      final Activity activity = getActivity();

      topicSpinner = new Spinner(activity);
      // The adapter is filled from topicNotes, so spinner positions follow its order and
      // getSubNote returns those strings.
      topicSpinner.setAdapter(new SafePositionAdapter(activity, topicNotes()));

      // The view starts with no schematic. The first one arrives through onItemSelected once the
      // spinner reports its selection.
      schematicView = new SchematicView(activity, null, false);

      final LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(LinearLayout.VERTICAL);

      layout.addView(topicSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

      // Height 0 with weight 1 gives the schematic all the vertical space left after the
      // wrap-content spinner.
      layout.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

      // Registering the listener before setSelection lets the starting position reach
      // onItemSelected, which draws that topic.
      topicSpinner.setOnItemSelectedListener(this);
      // The fragment must be created with an arguments bundle. Its "sub" entry is a topic title,
      // which positionOf turns back into a spinner position.
      final Bundle arguments = getArguments();
      topicSpinner.setSelection(((SafePositionAdapter)topicSpinner.getAdapter()).positionOf(arguments.getString("sub")));

      return layout;
   }

   /**
    * Maps a spinner position to its builder and replaces the shown schematic with the freshly
    * built list, redoing the resource lookups on every selection. A position outside 0 to 19 falls
    * to default and leaves the current schematic as it is.
    */
   @Override public void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
      switch (position) {
         default:
            break;
         case 0:
            schematicView.setSchematic(guardCircuit());
            break;
         case 1:
            schematicView.setSchematic(cableCircuit());
            break;
         // Positions 2 and 3 draw different circuits even though topicKeys gives both the same
         // key.
         case 2:
            schematicView.setSchematic(protectAcCircuit());
            break;
         case 3:
            schematicView.setSchematic(protectDcCircuit());
            break;
         case 4:
            schematicView.setSchematic(protectDmosfetCircuit());
            break;
         case 5:
            schematicView.setSchematic(extCurrLimitCircuit());
            break;
         case 6:
            schematicView.setSchematic(polaritySwitcherCircuit());
            break;
         case 7:
            schematicView.setSchematic(acAmpCircuit());
            break;
         case 8:
            schematicView.setSchematic(nonInvAmpFloatingPowerCircuit());
            break;
         case 9:
            schematicView.setSchematic(shuntCapCircuit());
            break;
         case 10:
            schematicView.setSchematic(feedbackCapDividerCircuit());
            break;
         case 11:
            schematicView.setSchematic(opAmpCapMulCircuit());
            break;
         case 12:
            schematicView.setSchematic(varCapMulCircuit());
            break;
         case 13:
            schematicView.setSchematic(amp3dBOctaveCircuit());
            break;
         case 14:
            schematicView.setSchematic(hvDiffAmpCircuit());
            break;
         case 15:
            schematicView.setSchematic(diffInDiffOutCircuit());
            break;
         case 16:
            schematicView.setSchematic(linearizingOptoCircuit());
            break;
         case 17:
            schematicView.setSchematic(bjtCurrentSinkCircuit());
            break;
         case 18:
            schematicView.setSchematic(opAmpRcOscCircuit());
            break;
         // Last case; its index matches the final entries of topicKeys and topicNotes, so a new
         // topic appended there needs a case 20 here.
         case 19:
            schematicView.setSchematic(voltToFreqCircuit());
            break;
      }
   }
}
