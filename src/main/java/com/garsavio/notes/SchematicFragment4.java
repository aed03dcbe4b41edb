/*
 * Shows a selectable set of circuit schematics: a spinner lists ten localized note titles, and a
 * SchematicView below it draws the circuit for the chosen entry. onCreateView builds both views,
 * fills the spinner from buildNoteNames, registers the fragment as the selection listener and
 * preselects the entry named by the "sub" argument. Each selection reaches onItemSelected, which
 * calls one static builder to create a fresh list of parts, wires, junction dots and text labels,
 * then hands that list to the view. The keys array, the order of buildNoteNames and the switch
 * cases share one index, so spinner position i names, identifies and draws the same note.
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

import java.util.ArrayList;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.UnitFormatter;
import widgets.SchematicView;

/**
 * Acts as its own spinner listener, so every selection event comes back into this fragment and
 * replaces the drawn schematic. getSubNote and getNoteKey answer the NoteFragment base from the
 * live spinner state.
 */
public final class SchematicFragment4 extends NoteFragment implements AdapterView.OnItemSelectedListener
{
    /**
     * Note identifiers indexed by spinner position. Entry i must describe the same note as the
     * i-th title in buildNoteNames and case i in onItemSelected. For example, position 2 is
     * "jfetmuteblock", the series-shunt JFET mute title and buildJFetMuteSchematic. The array
     * length also sizes the title array.
     */
    private static final String[] keys = { "activeinimp", "bootrailcmdist", "jfetmuteblock", "volctrl", "tonectrl2", "tonectrl3", "tonebalctrl", "eq", "eqoct", "lpfgic" };

    /**
     * Created in onCreateView and null until then, so onItemSelected, getSubNote and getNoteKey
     * must only run once the view exists.
     */
    private SchematicView schematicView = null;
    /**
     * Holds the current note: its selected position indexes keys, and its selected item is
     * returned as the sub-note title.
     */
    private Spinner spinner = null;

    /**
     * Builds the series-shunt JFET mute around U1 with J112 transistors Q1 and Q2, four resistors,
     * three capacitors and two grounds, then the wires and junction dots. Values reach
     * UnitFormatter in base units, so 100e3 is 100 kΩ for R1 and R2, 4.7e3 is 4.7 kΩ for R3 and
     * R4, 47e-6 is 47 µF and 22e-12 is 22 pF for C3.
     */
    private static ArrayList buildJFetMuteSchematic()
    {
        ArrayList l = new ArrayList();
        l.add(new CompositeShape(400f, 175f, Shape.opAmp, "U1", 40f, -10f, TheApp.loadString(R.string.LblFetOA), 0f, -200f));
        // Q1 takes its shape from Shape.buildShapeSetC rather than a fixed Shape field, while Q2
        // uses Shape.buildNJfet; both carry the same J112 part text.
        l.add(new CompositeShape(275f, 175f, Shape.buildShapeSetC(), "Q1", 10f, -30f, "J112", 10f, -50f));
        l.add(new CompositeShape(225f, 75f, Shape.buildNJfet(), "Q2", 35f, 20f, "J112", 35f, 0f));
        l.add(new CompositeShape(225f, 200f, Shape.resistorHorizontal, "R1", -25f, 20f, UnitFormatter.formatResistanceNoUnit(100e3), 10f, 20f));
        l.add(new CompositeShape(125f, 75f, Shape.resistorHorizontal, "R2", 0f, -35f, UnitFormatter.formatResistanceNoUnit(100e3), 0f, -55f));
        l.add(new CompositeShape(175f, 150f, Shape.resistorHorizontal, "R3", 0f, 20f, UnitFormatter.formatResistanceNoUnit(4.7e3), 0f, -35f));
        l.add(new CompositeShape(475f, 200f, Shape.resistorHorizontal, "R4", 0f, 20f, UnitFormatter.formatResistanceNoUnit(4.7e3), 0f, -35f));
        l.add(new CompositeShape(475f, 50f, Shape.resistorHorizontal, "R5", 0f, 20f, UnitFormatter.formatResistanceNoUnit(47e3), 0f, -35f));
        l.add(new CompositeShape(100f, 150f, Shape.capacitorHorizontal, "C1", 0f, 25f, UnitFormatter.formatFaradNoSpace(47e-6), 12f, -45f, 2));
        l.add(new CompositeShape(250f, 25f, Shape.capacitorVertical, "C2", 10f, 0f, UnitFormatter.formatFaradNoSpace(47e-6), 10f, -45f));
        l.add(new CompositeShape(375f, 250f, Shape.capacitorHorizontal, "C3", -30f, 10f, UnitFormatter.formatFaradNoSpace(22e-12), 25f, 10f));
        l.add(new CompositeShape(250f, -25f, Shape.ground));
        l.add(new CompositeShape(350f, 100f, Shape.ground));
        // Each Line pairs its x and y arrays by index, and every call in this class gives both
        // arrays the same length. Here the wire runs from (0, 150) to (75, 150) and ends at C1,
        // which is placed at x 100.
        l.add(new Line(new float[] { 0f, 75f }, new float[] { 150f, 150f }));
        l.add(new Line(new float[] { 0f, 200f }, new float[] { 200f, 200f }));
        l.add(new Line(new float[] { 0f, 100f }, new float[] { 75f, 75f }));
        l.add(new Line(new float[] { 300f, 325f }, new float[] { 200f, 200f }));
        l.add(new Line(new float[] { 550f, 600f }, new float[] { 150f, 150f }));
        l.add(new Line(new float[] { 350f, 350f }, new float[] { 150f, 250f }));
        l.add(new Line(new float[] { 350f, 450f }, new float[] { 200f, 200f }));
        // Horizontal wire along y 50 from C2's column at x 250 to x 450; the dot at (250, 50)
        // marks where C2 meets it.
        l.add(new Line(new float[] { 250f, 450f }, new float[] { 50f, 50f }));
        // Three-point path (425, 250) → (550, 250) → (550, 50), joining C3's row to the vertical
        // at x 550. The dots at (550, 125) and (550, 150) mark where other conductors meet that
        // vertical.
        l.add(new Line(new float[] { 425f, 550f, 550f }, new float[] { 250f, 250f, 50f }));
        l.add(new Junction(250f, 50f));
        l.add(new Junction(250f, 150f));
        l.add(new Junction(350f, 150f));
        l.add(new Junction(350f, 200f));
        l.add(new Junction(550f, 125f));
        l.add(new Junction(550f, 150f));

        // The two control tags show opposite voltages in each state. The input on the wire at y
        // 200, toward R1, reads 0 V / −10 V, while the one at y 75, toward R2, reads −10 V / 0 V.
        // So whenever one side is at 0 V, the other is at −10 V. Each tag sits 10 units off its
        // wire.
        l.add(new TextLabel(0f, 210f, UnitFormatter.formatVolt(0.0) + " / " + UnitFormatter.formatVolt(-10.0)));
        l.add(new TextLabel(0f, 85f, UnitFormatter.formatVolt(-10.0) + " / " + UnitFormatter.formatVolt(0.0)));
        return l;
    }

    /**
     * Builds the active input-impedance circuit with three op amps and an input resistor split
     * into R1.1 and R1.2. Only part names are printed here, with no values; the design rule
     * appears as a ratio label at the foot of the drawing.
     */
    private static ArrayList buildActiveInImpSchematic()
    {
        ArrayList l = new ArrayList();
        l.add(new CompositeShape(475f, 175f, Shape.opAmpFlipped, "U1", 40f, -10f, TheApp.loadString(R.string.LblOA), 80f, -10f));
        l.add(new CompositeShape(225f, -100f, Shape.opAmpMirrored, "U2", -80f, -10f, TheApp.loadString(R.string.LblOA), -40f, -100f, 1));
        l.add(new CompositeShape(525f, -75f, Shape.opAmpMirrored, "U3", -80f, -10f, TheApp.loadString(R.string.LblOA), -40f, -100f, 1));
        l.add(new CompositeShape(75f, 125f, Shape.resistorVertical, "R1.1", 20f, -20f, 20f, -40f));
        l.add(new CompositeShape(75f, 25f, Shape.resistorVertical, "R1.2", 20f, -20f, 20f, -40f));
        l.add(new CompositeShape(350f, 50f, Shape.resistorHorizontal, "R2", 0f, 20f, 0f, -35f));
        l.add(new CompositeShape(550f, 50f, Shape.resistorHorizontal, "R3", 0f, 20f, 0f, -35f));
        l.add(new CompositeShape(200f, -50f, Shape.resistorHorizontal, "R4", 0f, 20f, 0f, -35f));
        l.add(new CompositeShape(300f, -125f, Shape.resistorHorizontal, "R5", 0f, 20f, 0f, -35f));
        l.add(new Line(new float[] { 0f, 425f }, new float[] { 150f, 150f }));
        // Five-point path from the input node at (275, 150) through (275, 0), (625, 0) and (625,
        // −150) to (575, −150), joining the input wire to U3's side of the drawing.
        l.add(new Line(new float[] { 275f, 275f, 625f, 625f, 575f }, new float [] { 150f, 0f, 0f, -150f, -150f }));
        l.add(new Line(new float[] { 375f, 375f, 575f, 575f }, new float [] { -125f, -50f, -50f, -100f }));
        l.add(new Line(new float[] { 75f, 75f, 175f }, new float [] { -150f, -50f, -50f }));
        l.add(new Line(new float[] { 275f, 275f }, new float [] { -125f, -50f }));
        l.add(new Line(new float[] { 425f, 425f, 525f }, new float [] { 100f, 50f, 50f }));
        l.add(new Line(new float[] { 625f, 625f, 675f }, new float [] { 50f, 125f, 125f }));
        l.add(new CompositeShape(275f, -175f, Shape.ground));
        l.add(new CompositeShape(325f, 50f, Shape.groundHorizontal));
        l.add(new Junction(75f, -50f));
        l.add(new Junction(75f, 50f));
        // Dots on the input column and the input wire: (75, −50) and (75, 150) close R1.2 and
        // R1.1, and (75, 50) is their midpoint.
        l.add(new Junction(75f, 150f));
        l.add(new Junction(275f, 150f));
        l.add(new Junction(275f, -125f));
        l.add(new Junction(375f, -125f));
        l.add(new Junction(425f, 50f));
        l.add(new Junction(625f, 125f));

        // The Rin tag sits beside the R1.1/R1.2 column at x 75. The virtual-ground tag at (85, 50)
        // sits next to the dot at (75, 50), between R1.1 (at y 125) and R1.2 (at y 25).
        l.add(new TextLabel(55f, 100f, "Rin", 1));
        l.add(new TextLabel(85f, 50f, TheApp.loadString(R.string.NoteSchVirtualGnd), 8));

        // Printed design condition: the ratio of R1's two halves has to equal R4 / R5. For
        // example, R1.2 = 2 × R1.1 calls for R4 = 2 × R5.
        l.add(new TextLabel(75f, -250f, "R1.2 / R1.1 = R4 / R5"));
        return l;
    }

    /**
     * Builds the active volume control around linear potentiometer VR1 and two op amps, with R1
     * and R2 setting B. The labels give the wiper fractions on either side of VR1, the
     * input-impedance bounds and the gain in terms of X and B.
     */
    private static ArrayList buildVolCtrlSchematic()
    {
        ArrayList l = new ArrayList();

        l.add(new CompositeShape(150f, 100f, Shape.opAmpFlipped, "U1", 40f, -10f, TheApp.loadString(R.string.LblOA), 40f, -100f));
        l.add(new CompositeShape(450f, 75f, Shape.opAmp, "U2", 40f, -10f, TheApp.loadString(R.string.LblOA), 40f, -100f));

        // VR1's value text is a localized "linear" string rather than a resistance.
        l.add(new CompositeShape(75f, 150f, Shape.potentiometer, "VR1", -25f, 20f, TheApp.loadString(R.string.NoteSchVarLinear), 20f, 20f));
        l.add(new CompositeShape(325f, 50f, Shape.resistorHorizontal, "R1", 0f, 20f, 0f, -35f));
        l.add(new CompositeShape(400f, 125f, Shape.resistorVertical, "R2", 20f, -20f, 20f, -40f));

        l.add(new CompositeShape(400f, 0f, Shape.ground));

        l.add(new Line(new float[] { 0f, 50f }, new float[] { 150f, 150f }));
        l.add(new Line(new float[] { 100f, 100f }, new float[] { 75f, 100f }));
        // Four-point path from (100, 25) through (100, −25) and (300, −25) to (300, 50), linking
        // VR1's lower end to the R1 node marked by the dot at (300, 50).
        l.add(new Line(new float[] { 100f, 100f, 300f, 300f }, new float[] { 25f, -25f, -25f, 50f }));
        l.add(new Line(new float[] { 150f, 650f }, new float[] { 150f, 150f }));
        l.add(new Line(new float[] { 600f, 600f }, new float[] { 25f, 150f }));

        l.add(new Junction(300f, 50f));
        l.add(new Junction(400f, 50f));
        l.add(new Junction(400f, 150f));
        l.add(new Junction(600f, 150f));

        // The two wiper tags split VR1 into fractions |1 − X| and |X|, so X runs from 0 to 1 along
        // the track.
        l.add(new TextLabel(90f, 100f, "|1 \u2212 X|", 1));
        l.add(new TextLabel(110f, 100f, "|X|"));
        // formatString inserts each formula into its localized template. The minimum input
        // impedance is VR1 × R1 / (R1 + R2): for example, VR1 = 10 k, R1 = 10 k and R2 = 90 k give
        // 10 k × 10 k / 100 k = 1 k. The maximum is VR1 itself.
        l.add(new TextLabel(50f, -75f, TheApp.formatString(R.string.NoteSchZinMin, "VR1 \u00d7 R1 / (R1 + R2)")));
        l.add(new TextLabel(50f, -100f, TheApp.formatString(R.string.NoteSchZinMax, "VR1")));
        l.add(new TextLabel(350f, -75f, "B = R2 / R1"));
        // Gain formula with B = R2 / R1. For example, R2 = 4 × R1 gives B = 4, and at X = 0.5 the
        // formula reads 0.5 / (0.5 − 0.25) = 2.
        l.add(new TextLabel(350f, -100f, TheApp.formatString(R.string.NoteSchGain1, "X / [(1 \u2212 X) \u2212 1 / B]")));

        return l;
    }

    /**
     * Builds a two-pot tone control around one op amp. VR1 sits on the row tagged low, at y 275
     * with R1, R2 and C1, C2 just beside it. VR2 sits on the row tagged high, at y 150 with C3,
     * C4, and R6, R7 hang from it. C5 (10 pF) is placed near the op amp at y 0.
     */
    private static ArrayList buildToneCtrl2Schematic()
    {
        ArrayList l = new ArrayList();

        l.add(new CompositeShape(275f, -25f, Shape.opAmp, "U1", 40f, -10f, TheApp.loadString(R.string.LblOA), 40f, -100f));

        // The value text is "B" followed by the formatted 100e3; VR1 and VR2 carry the same text.
        l.add(new CompositeShape(200f, 275f, Shape.potentiometer, "VR1", -25f, 20f, "B" + UnitFormatter.formatResistanceNoUnit(100e3), 20f, 20f));
        l.add(new CompositeShape(300f, 150f, Shape.potentiometer, "VR2", -25f, 20f, "B" + UnitFormatter.formatResistanceNoUnit(100e3), 20f, 20f));
        l.add(new CompositeShape(75f, 275f, Shape.resistorHorizontal, "R1", 0f, 20f, UnitFormatter.formatResistanceNoUnit(10e3), 0f, -35f));
        l.add(new CompositeShape(375f, 275f, Shape.resistorHorizontal, "R2", 0f, 20f, UnitFormatter.formatResistanceNoUnit(10e3), 0f, -35f));
        l.add(new CompositeShape(225f, 75f, Shape.resistorVertical, "R6", 20f, -20f, UnitFormatter.formatResistanceNoUnit(10e3), 20f, -40f));
        l.add(new CompositeShape(325f, 75f, Shape.resistorVertical, "R7", 20f, -20f, UnitFormatter.formatResistanceNoUnit(3.3e3), 20f, -40f));
        l.add(new CompositeShape(175f, 225f, Shape.capacitorHorizontal, "C1", -25f, -25f, UnitFormatter.formatFaradNoSpace(33e-9), -25f, -45f));
        l.add(new CompositeShape(300f, 225f, Shape.capacitorHorizontal, "C2", -25f, -25f, UnitFormatter.formatFaradNoSpace(33e-9), 30f, -25f));
        l.add(new CompositeShape(75f, 150f, Shape.capacitorHorizontal, "C3", 30f, 10f, UnitFormatter.formatFaradNoSpace(3.3e-9), 30f, -25f));
        l.add(new CompositeShape(400f, 150f, Shape.capacitorHorizontal, "C4", -25f, -25f, UnitFormatter.formatFaradNoSpace(3.3e-9), -25f, -45f));
        l.add(new CompositeShape(400f, 0f, Shape.capacitorHorizontal, "C5", -40f, 10f, UnitFormatter.formatFaradNoSpace(10e-12), -10f, -25f, 1));

        l.add(new CompositeShape(225f, -100f, Shape.ground));

        // Input wire from (0, 150) to (50, 150), then along x 50 to the R1 row at y 275. The dot
        // at (50, 150) marks the branch toward C3.
        l.add(new Line(new float[] { 0f, 50f, 50f }, new float[] { 150f, 150f, 275f }));
        l.add(new Line(new float[] { 450f, 500f }, new float[] { 150f, 150f }));
        // Path from U1's side at (425, −75) to x 450, then along x 450 to y 275. The dots at (450,
        // 0) and (450, 150) mark where the C5 row and the output wire join this column.
        l.add(new Line(new float[] { 425f, 450f, 450f }, new float[] { -75f, -75f, 275f }));
        l.add(new Line(new float[] { 150f, 150f, 200f }, new float[] { 225f, 275f, 275f }));
        l.add(new Line(new float[] { 225f, 275f }, new float[] { 225f, 225f }));
        l.add(new Line(new float[] { 275f, 350f, 350f }, new float[] { 275f, 275f, 225f }));
        l.add(new Line(new float[] { 225f, 225f }, new float[] { 100f, 225f }));
        l.add(new Line(new float[] { 125f, 275f }, new float[] { 150f, 150f }));
        // Path from the ground side at (225, −50) to (225, 0), then along y 0 to C5 at x 375. The
        // dots at (225, 0) and (325, 0) mark the R6 and R7 columns.
        l.add(new Line(new float[] { 225f, 225f, 375f }, new float[] { -50f, 0f, 0f }));

        l.add(new Junction(50f, 150f));
        l.add(new Junction(150f, 275f));
        l.add(new Junction(225f, 0f));
        l.add(new Junction(225f, 225f));
        l.add(new Junction(325f, 0f));
        l.add(new Junction(350f, 275f));
        l.add(new Junction(450f, 0f));
        l.add(new Junction(450f, 150f));

        l.add(new TextLabel(275f, 250f, TheApp.loadString(R.string.NoteSchToneLow)));
        l.add(new TextLabel(250f, 100f, TheApp.loadString(R.string.NoteSchToneHigh)));

        return l;
    }

    /**
     * Builds the rail-bootstrapping schematic. Op amp U1 has supply nodes at (300, 75) and (300,
     * −75), tied to transistors Q1 (MPSA42) and Q2 (MPSA92), which hang from ±15 V rail symbols. A
     * second op amp U2 has its own rails, and the drawing adds capacitors C1–C5, resistors R1–R7
     * and a source element with a localized impedance label.
     */
    private static ArrayList buildBootRailSchematic()
    {
        ArrayList l = new ArrayList();

        // Outline-colored segments along x 300 link U1 to the nodes at y 75 and −75, which the +10
        // V and −10 V tags further down mark. The segments at x 625 below do the same between U2
        // and its own rail symbols.
        l.add(new Line(Shape.colorOutline, new float[] { 300f, 300f }, new float[] { 25f, 75f }));
        l.add(new Line(Shape.colorOutline, new float[] { 300f, 300f }, new float[] { -25f, -75f }));
        // Opamps
        l.add(new CompositeShape(250f, 50f, Shape.opAmp, "U1", -50f, 0f, TheApp.loadString(R.string.LblOA), -50f, -125f));
        l.add(new Line(Shape.colorOutline, new float[] { 625f, 625f }, new float[] { 0f, -50f }));
        l.add(new Line(Shape.colorOutline, new float[] { 625f, 625f }, new float[] { -100f, -150f }));
        l.add(new CompositeShape(675f, -25f, Shape.opAmpMirrored, "U2", -135f, 5f, TheApp.loadString(R.string.LblOA), -140f, -20f));
        // Transistors
        l.add(new CompositeShape(325f, 175f, Shape.npnMirrored, "Q1", 10f, 10f, "MPSA42", 10f, -25f));
        l.add(new CompositeShape(325f, -125f, Shape.pnpMirrored, "Q2", 10f, 10f, "MPSA92", 10f, -25f));
        // Capacitors
        l.add(new CompositeShape(250f, 225f, Shape.capacitorHorizontal, "C1", 0f, -45f, UnitFormatter.formatFaradNoSpace(1e-6), 10f, -65f, 2));
        l.add(new CompositeShape(250f, -175f, Shape.capacitorHorizontal, "C2", 0f, 45f, UnitFormatter.formatFaradNoSpace(1e-6), 10f, 25f, 2));
        l.add(new CompositeShape(425f, -25f, Shape.capacitorVertical, "C3", -50f, -20f, UnitFormatter.formatFaradNoSpace(10e-6), -60f, -40f));
        l.add(new CompositeShape(525f, 175f, Shape.capacitorVertical, "C4", 10f, 0f, UnitFormatter.formatFaradNoSpace(10e-6), 10f, -40f));
        l.add(new CompositeShape(525f, -100f, Shape.capacitorVertical, "C5", 10f, 0f, UnitFormatter.formatFaradNoSpace(10e-6), 10f, -40f));
        // Resistors
        l.add(new CompositeShape(100f, 100f, Shape.resistorHorizontal, "R1", 0f, 20f, 0f, -35f));
        l.add(new CompositeShape(200f, 100f, Shape.resistorHorizontal, "R2", 0f, 20f, 0f, -35f));
        l.add(new CompositeShape(350f, 225f, Shape.resistorHorizontal, "R3", 0f, 20f, UnitFormatter.formatResistanceNoUnit(10e3), 30f, 20f));
        l.add(new CompositeShape(350f, -175f, Shape.resistorHorizontal, "R4", 0f, -35f, UnitFormatter.formatResistanceNoUnit(10e3), 30f, -35f));
        l.add(new CompositeShape(475f, 200f, Shape.resistorVertical, "R5", -25f, 35f, UnitFormatter.formatResistanceNoUnit(22e3), 10f, 35f));
        l.add(new CompositeShape(475f, -100f, Shape.resistorVertical, "R6", -25f, -100f, UnitFormatter.formatResistanceNoUnit(22e3), 10f, -100f));
        // R7 is 47.0, i.e. 47 Ω, with its value text placed above its name.
        l.add(new CompositeShape(625f, 100f, Shape.resistorHorizontal, "R7", 0f, 40f, UnitFormatter.formatResistanceNoUnit(47.0), 0f, 20f));

        // The source element uses localized strings for both its name and value instead of a part
        // name and resistance.
        l.add(new CompositeShape(25f, -25f, Shape.resistorHorizontal, TheApp.loadString(R.string.NoteSchZout), 0f, 20f, TheApp.loadString(R.string.NoteSchZhigh), 0f, -35f));
        l.add(new CompositeShape(75f, 100f, Shape.groundHorizontal));
        l.add(new CompositeShape(225f, 225f, Shape.groundHorizontal));
        l.add(new CompositeShape(225f, -175f, Shape.groundHorizontal));
        // Supply lines
        l.add(new CompositeShape(300f, 225f, Shape.positiveRail, Shape.colorText, "+Vs", -20f, 50f, UnitFormatter.formatSignedVolt(15.0), -25f, 30f));
        l.add(new CompositeShape(300f, -175f, Shape.negativeRail, Shape.colorLabel, "\u2212Vs", -20f, -65f, UnitFormatter.formatSignedVolt(-15.0), -25f, -45f));
        l.add(new CompositeShape(625f, 0f, Shape.positiveRail, Shape.colorText, "+Vs", -20f, 50f, UnitFormatter.formatSignedVolt(15.0), -25f, 30f));
        l.add(new CompositeShape(625f, -150f, Shape.negativeRail, Shape.colorLabel, "\u2212Vs", -20f, -65f, UnitFormatter.formatSignedVolt(-15.0), -25f, -45f));

        l.add(new Line(new float[] { 100f, 200f }, new float[] { -25f, -25f }));
        // Four-point feedback path from the node at (175, −25) through (175, −250) and (725, −250)
        // to (725, −100), linking the R1/R2 junction column to U2's side.
        l.add(new Line(new float[] { 175f, 175f, 725f, 725f }, new float[] { -25f, -250f, -250f, -100f }));
        l.add(new Line(new float[] { 175f, 175f, 200f }, new float[] { 100f, 25f, 25f }));
        l.add(new Line(new float[] { 275f, 600f }, new float[] { 100f, 100f }));
        l.add(new Line(new float[] { 400f, 400f }, new float[] { 0f, 100f }));
        l.add(new Line(new float[] { 350f, 425f, 425f, 525f, 525f }, new float[] { 175f, 175f, 225f, 225f, 200f }));
        l.add(new Line(new float[] { 300f, 425f }, new float[] { -75f, -75f }));
        // Seven-point path starting at (525, 125), passing the dots at (475, 125), (475, −75) and
        // (525, −75), and ending at (725, −50) near U2.
        l.add(new Line(new float[] { 525f, 475f, 475f, 525f, 525f, 725f, 725f }, new float[] { 125f, 125f, -75f, -75f, 75f, 75f, -50f }));
        l.add(new Line(new float[] { 300f, 300f, 425f, 425f }, new float[] { 125f, 75f, 75f, -25f }));
        l.add(new Line(new float[] { 300f, 325f}, new float[] { 225f, 225f }));
        l.add(new Line(new float[] { 300f, 325f}, new float[] { -175f, -175f }));
        l.add(new Line(new float[] { 350f, 425f, 425f, 525f, 525f }, new float[] { -125f, -125f, -175f, -175f, -150f }));
        l.add(new Line(new float[] { 700f, 750f }, new float[] { 100f, 100f }));
        l.add(new Junction(175f, -25f));
        l.add(new Junction(175f, 100f));
        l.add(new Junction(300f, 225f));
        l.add(new Junction(300f, -175f));
        l.add(new Junction(300f, -75f));
        l.add(new Junction(300f, 75f));
        l.add(new Junction(400f, 100f));
        l.add(new Junction(425f, 225f));
        l.add(new Junction(425f, -175f));
        l.add(new Junction(475f, -175f));
        l.add(new Junction(475f, -75f));
        l.add(new Junction(475f, 125f));
        l.add(new Junction(475f, 225f));
        l.add(new Junction(525f, -75f));

        // Voltage tags beside U1's supply segments, 10.0 and −10.0, drawn in the same colors as
        // the matching +Vs and −Vs symbols.
        l.add(new TextLabel(Shape.colorText, 310f, 30f, UnitFormatter.formatSignedVolt(10.0)));
        l.add(new TextLabel(Shape.colorLabel, 310f, -45f, UnitFormatter.formatSignedVolt(-10.0)));

        // Gain label 1 + R2 / R1; for example, R1 = R2 gives 2.
        l.add(new TextLabel(100f, -275f, TheApp.formatString(R.string.NoteSchGain1, "1 + R2 / R1")));
        return l;
    }

    /**
     * Builds a three-band tone control around one op amp. The bands are tagged by the low, mid and
     * high labels at (300, 350), (300, 250) and (125, −25). VR1 and VR2 use the potentiometer
     * shape, while VR3 uses the shape from Shape.buildShapeSetO.
     */
    private static ArrayList buildToneCtrl3Schematic()
    {
        ArrayList l = new ArrayList();

        l.add(new CompositeShape(325f, 75f, Shape.opAmp, "U1", 40f, -10f, TheApp.loadString(R.string.LblOA), 40f, -100f));

        l.add(new CompositeShape(250f, 400f, Shape.potentiometer, "VR1", -25f, 20f, "B" + UnitFormatter.formatResistanceNoUnit(100e3), 20f, 20f));
        // VR2's name and value are offset to the right (30 and 110), unlike VR1's.
        l.add(new CompositeShape(175f, 275f, Shape.potentiometer, "VR2", 30f, 20f, "B" + UnitFormatter.formatResistanceNoUnit(100e3), 110f, 20f));
        l.add(new CompositeShape(75f, -75f, Shape.buildShapeSetO(), "VR3", 60f, 20f, "B" + UnitFormatter.formatResistanceNoUnit(100e3), 110f, 20f));
        l.add(new CompositeShape(75f, 450f, Shape.resistorHorizontal, "R1", 0f, 20f, UnitFormatter.formatResistanceNoUnit(15e3), 0f, -35f));
        l.add(new CompositeShape(400f, 450f, Shape.resistorHorizontal, "R2", 0f, 20f, UnitFormatter.formatResistanceNoUnit(15e3), 0f, -35f));
        l.add(new CompositeShape(75f, 325f, Shape.resistorHorizontal, "R3", 0f, 20f, UnitFormatter.formatResistanceNoUnit(3.9e3), 0f, -35f));
        l.add(new CompositeShape(400f, 325f, Shape.resistorHorizontal, "R4", 0f, 20f, UnitFormatter.formatResistanceNoUnit(3.9e3), 0f, -35f));
        l.add(new CompositeShape(125f, 225f, Shape.resistorHorizontal, "R5", 0f, 20f, UnitFormatter.formatResistanceNoUnit(15e3), 0f, -35f));
        l.add(new CompositeShape(275f, 225f, Shape.resistorVertical, "R6", 20f, -20f, UnitFormatter.formatResistanceNoUnit(47e3), 20f, -40f));
        l.add(new CompositeShape(200f, 125f, Shape.resistorVertical, "R7", 20f, -20f, UnitFormatter.formatResistanceNoUnit(4.7e3), 20f, -40f));
        l.add(new CompositeShape(125f, 50f, Shape.resistorHorizontal, "R8", 0f, 20f, UnitFormatter.formatResistanceNoUnit(10e3), 0f, -35f));
        l.add(new CompositeShape(175f, 450f, Shape.capacitorHorizontal, "C1", -25f, 10f, UnitFormatter.formatFaradNoSpace(22e-9), 30f, 10f));
        l.add(new CompositeShape(175f, 325f, Shape.capacitorHorizontal, "C2", -25f, 10f, UnitFormatter.formatFaradNoSpace(3.3e-9), 30f, 10f));
        l.add(new CompositeShape(200f, 200f, Shape.capacitorVertical, "C3", 10f, 0f, UnitFormatter.formatFaradNoSpace(8.2e-9), 10f, -45f));
        l.add(new CompositeShape(100f, 25f, Shape.capacitorVertical, "C4", -35f, 0f, UnitFormatter.formatFaradNoSpace(1e-9), -10f, -40f, 1));
        l.add(new CompositeShape(425f, 150f, Shape.capacitorHorizontal, "C5", -40f, 10f, UnitFormatter.formatFaradNoSpace(10e-12), -10f, -25f, 1));

        l.add(new CompositeShape(100f, 225f, Shape.ground));
        l.add(new CompositeShape(275f, 0f, Shape.ground));

        l.add(new Line(new float[] { 0f, 50f }, new float[] { 150f, 150f }));
        // Input column at x 50 from y −75 to 450, linking the input dot at (50, 150) to the VR3
        // row at y −75 and the R1 row at y 450. The dot at (50, 325) adds the R3 row.
        l.add(new Line(new float[] { 50f, 50f }, new float[] { -75f, 450f }));
        l.add(new Line(new float[] { 475f, 525f }, new float[] { 150f, 150f }));
        // Matching column at x 475 from the VR3 row at y −75 to the R2 row at y 450. The dots at y
        // 25, 150 and 325 mark where other conductors join it.
        l.add(new Line(new float[] { 150f, 475f, 475f }, new float[] { -75f, -75f, 450f }));
        l.add(new Line(new float[] { 150f, 150f, 225f }, new float[] { 450f, 400f, 400f }));
        l.add(new Line(new float[] { 225f, 375f, 375f, 325f }, new float[] { 450f, 450f, 400f, 400f }));
        l.add(new Line(new float[] { 150f, 150f }, new float[] { 275f, 325f }));
        l.add(new Line(new float[] { 225f, 375f }, new float[] { 325f, 325f }));
        l.add(new Line(new float[] { 250f, 250f }, new float[] { 275f, 325f }));
        l.add(new Line(new float[] { 275f, 275f }, new float[] { 250f, 350f }));
        // Four-point path from (200, 50) through (275, 50) and (275, 150) to (400, 150), with dots
        // at each corner junction where R7, C4 and the op-amp side meet.
        l.add(new Line(new float[] { 200f, 275f, 275f, 400f }, new float[] { 50f, 50f, 150f, 150f }));

        l.add(new Junction(50f, 150f));
        l.add(new Junction(50f, 325f));
        l.add(new Junction(150f, 325f));
        l.add(new Junction(150f, 450f));
        l.add(new Junction(200f, 50f));
        l.add(new Junction(200f, 225f));
        l.add(new Junction(250f, 325f));
        l.add(new Junction(275f, 50f));
        l.add(new Junction(275f, 150f));
        l.add(new Junction(375f, 450f));
        l.add(new Junction(475f, 25f));
        l.add(new Junction(475f, 150f));
        l.add(new Junction(475f, 325f));

        l.add(new TextLabel(300f, 350f, TheApp.loadString(R.string.NoteSchToneLow)));
        l.add(new TextLabel(300f, 250f, TheApp.loadString(R.string.NoteSchToneMid)));
        l.add(new TextLabel(125f, -25f, TheApp.loadString(R.string.NoteSchToneHigh)));

        return l;
    }

    /**
     * Builds a tilt (tone balance) control with one pot, VR1, between mirrored pairs: R1/R2 (15 k)
     * and R3/R4 (3.9 k). It also includes C1, C2 (33 nF) and a small C3 (22 pF) near U1. Labels
     * name the tilt and mark the low-frequency boost side with a chevron.
     */
    private static ArrayList buildToneBalCtrlSchematic()
    {
        ArrayList l = new ArrayList();

        l.add(new CompositeShape(250f, 75f, Shape.opAmp, "U1", 40f, -10f, TheApp.loadString(R.string.LblOA), 40f, -100f));

        l.add(new CompositeShape(175f, 150f, Shape.potentiometer, "VR1", -15f, 20f, "B" + UnitFormatter.formatResistanceNoUnit(100e3), 30f, 20f));
        l.add(new CompositeShape(75f, 275f, Shape.resistorHorizontal, "R1", 0f, 20f, UnitFormatter.formatResistanceNoUnit(15e3), 0f, -35f));
        l.add(new CompositeShape(325f, 225f, Shape.resistorHorizontal, "R2", -10f, 20f, UnitFormatter.formatResistanceNoUnit(15e3), 20f, 20f));
        l.add(new CompositeShape(75f, 150f, Shape.resistorHorizontal, "R3", 0f, 20f, UnitFormatter.formatResistanceNoUnit(3.9e3), 0f, -35f));
        l.add(new CompositeShape(325f, 150f, Shape.resistorHorizontal, "R4", -10f, 20f, UnitFormatter.formatResistanceNoUnit(3.9e3), 20f, 20f));
        l.add(new CompositeShape(175f, 275f, Shape.capacitorHorizontal, "C1", -25f, 10f, UnitFormatter.formatFaradNoSpace(33e-9), 30f, 10f));
        l.add(new CompositeShape(175f, 225f, Shape.capacitorHorizontal, "C2", -25f, 10f, UnitFormatter.formatFaradNoSpace(33e-9), 30f, 10f));
        l.add(new CompositeShape(350f, 100f, Shape.capacitorHorizontal, "C3", -25f, 10f, UnitFormatter.formatFaradNoSpace(22e-12), 12f, -40f, 2));

        l.add(new CompositeShape(200f, 0f, Shape.ground));

        l.add(new Line(new float[] { 0f, 50f, 50f }, new float[] { 150f, 150f, 275f }));
        // Column at x 400 from y 25 to 225. The dots at (400, 100) and (400, 150) mark where the
        // C3 row and the output wire meet it.
        l.add(new Line(new float[] { 400f, 400f }, new float[] { 25f, 225f }));
        l.add(new Line(new float[] { 400f, 450f }, new float[] { 150f, 150f }));
        l.add(new Line(new float[] { 150f, 150f }, new float[] { 150f, 225f }));
        l.add(new Line(new float[] { 225f, 275f, 275f }, new float[] { 275f, 275f, 150f }));
        l.add(new Line(new float[] { 225f, 300f }, new float[] { 225f, 225f }));
        l.add(new Line(new float[] { 250f, 300f }, new float[] { 150f, 150f }));
        l.add(new Line(new float[] { 200f, 200f, 325f }, new float[] { 50f, 100f, 100f }));

        l.add(new Junction(50f, 150f));
        l.add(new Junction(150f, 150f));
        l.add(new Junction(200f, 100f));
        l.add(new Junction(275f, 150f));
        l.add(new Junction(400f, 100f));
        l.add(new Junction(400f, 150f));

        l.add(new TextLabel(240f, 125f, TheApp.loadString(R.string.NoteSchTilt)));
        // Grid-colored chevron through (175, 55), (160, 75) and (175, 95), with its point toward x
        // 160, next to the boost-LF label at (150, 75).
        l.add(new Line(Shape.colorGrid, new float[] { 175f, 160f, 175f }, new float[] { 55f, 75f, 95f }));
        l.add(new TextLabel(150f, 75f, TheApp.loadString(R.string.NoteSchBoostLF), 9));
        return l;
    }

    /**
     * Draws one section of a obvevio graphic equalizer. The three stacked axis-colored boxes
     * numbered 1, 2 and N stand for repeated sections, and only section 1 is detailed.
     */
    private static ArrayList buildEqSchematic()
    {
        ArrayList l = new ArrayList();

        // Closed five-point outline from (100, −330) around to its start, framing section 1. The
        // next two calls each add an open three-sided strip 25 units tall that reuses the edge
        // above, giving strips at −330…−355 and −355…−380 for sections 2 and N.
        l.add(new Line(Shape.colorAxis, new float[] { 100f, 100f, 275f, 275f, 100f }, new float[] { -330f, 125f, 125f, -330f, -330f }));
        l.add(new Line(Shape.colorAxis, new float[] { 100f, 100f, 275f, 275f }, new float[] { -330f, -355f, -355f, -330f }));
        l.add(new Line(Shape.colorAxis, new float[] { 100f, 100f, 275f, 275f }, new float[] { -355f, -380f, -380f, -355f }));

        // Section numbers sit 5 units inside the top of each strip: −325, −350 and −375.
        l.add(new TextLabel(150f, -325f, "1"));
        l.add(new TextLabel(150f, -350f, "2"));
        l.add(new TextLabel(150f, -375f, "N"));

        l.add(new CompositeShape(300f, 175f, Shape.opAmpFlipped, "U1", 40f, -10f, TheApp.loadString(R.string.LblOA), 40f, -100f));
        // VR1 uses the shape from Shape.buildShapeSetN, with value text "B" plus 10e3. R1 and R2
        // are 3e3, i.e. 3 k, and R11 is 470.0, i.e. 470 Ω.
        l.add(new CompositeShape(225f, 100f, Shape.buildShapeSetN(), "VR1", -100f, -30f, "B" + UnitFormatter.formatResistanceNoUnit(10e3), -100f, -50f));
        l.add(new CompositeShape(75f, 150f, Shape.resistorHorizontal, "R1", 0f, 20f, UnitFormatter.formatResistanceNoUnit(3e3), 30f, 20f));
        l.add(new CompositeShape(200f, -50f, Shape.resistorVertical, "R11", 20f, -20f, UnitFormatter.formatResistanceNoUnit(470.0), 20f, -40f));
        l.add(new CompositeShape(375f, 50f, Shape.resistorHorizontal, "R2", 0f, -35f, UnitFormatter.formatResistanceNoUnit(3e3), 30f, -35f));
        // C11 and L11 are built without value text, so only their names are printed.
        l.add(new CompositeShape(200f, 25f, Shape.capacitorVertical, "C11", 10f, 0f, 10f, -45f));
        l.add(new CompositeShape(200f, -150f, Shape.inductorVertical, "L11", 20f, -50f, 20f, -75f));

        l.add(new CompositeShape(200f, -275f, Shape.ground));

        // Input and output wires, plus two three-point paths joining R1 and R2 to VR1's ends at x
        // 150 and 250. The dots at (150, 150) and (250, 100) mark those joins.
        l.add(new Line(new float[] { 0f, 50f }, new float[] { 150f, 150f }));
        l.add(new Line(new float[] { 450f, 450f, 500f }, new float[] { 50f, 150f, 150f }));
        l.add(new Line(new float[] { 150f, 150f, 250f }, new float[] { 100f, 150f, 150f }));
        l.add(new Line(new float[] { 250f, 250f, 350f }, new float[] { 100f, 50f, 50f }));

        l.add(new Junction(150f, 150f));
        l.add(new Junction(250f, 100f));
        l.add(new Junction(450f, 125f));

        return l;
    }

    /**
     * Builds one octave-band equalizer section framed the same way as buildEqSchematic. It has an
     * outer box from x 25 to 425 and y −130 to 275, with two 25-unit strips below for sections 2
     * and N.
     */
    private static ArrayList buildEqOctSchematic()
    {
        ArrayList l = new ArrayList();

        l.add(new Line(Shape.colorAxis, new float[] { 25f, 25f, 425f, 425f, 25f }, new float[] { -130f, 275f, 275f, -130f, -130f }));
        l.add(new Line(Shape.colorAxis, new float[] { 25f, 25f, 425f, 425f }, new float[] { -130f, -155f, -155f, -130f }));
        l.add(new Line(Shape.colorAxis, new float[] { 25f, 25f, 425f, 425f }, new float[] { -155f, -180f, -180f, -155f }));

        l.add(new TextLabel(150f, -125f, "1"));
        l.add(new TextLabel(150f, -150f, "2"));
        l.add(new TextLabel(150f, -175f, "N"));

        l.add(new CompositeShape(250f, 0f, Shape.opAmp, "U1", 40f, -10f, TheApp.loadString(R.string.LblOA), 40f, -100f));
        l.add(new CompositeShape(175f, 150f, Shape.potentiometer, "VR1", -15f, 20f, "B" + UnitFormatter.formatResistanceNoUnit(100e3), 30f, 20f));
        l.add(new CompositeShape(75f, 150f, Shape.resistorHorizontal, "R1", 0f, 20f, UnitFormatter.formatResistanceNoUnit(10e3), 0f, -35f));
        // The right-hand parts at x 325 reuse the labels R1 and R2 of the left-hand ones at x 75.
        // Each row, y 150 and y 25, is laid out symmetrically about x 200, where C2 and the ground
        // stand.
        l.add(new CompositeShape(325f, 150f, Shape.resistorHorizontal, "R1", -10f, 20f, UnitFormatter.formatResistanceNoUnit(10e3), 20f, 20f));
        l.add(new CompositeShape(75f, 25f, Shape.resistorHorizontal, "R2", 0f, 20f, UnitFormatter.formatResistanceNoUnit(1e6), 0f, -35f));
        l.add(new CompositeShape(325f, 25f, Shape.resistorHorizontal, "R2", 0f, 20f, UnitFormatter.formatResistanceNoUnit(1e6), 0f, -35f));
        // C1 and C2 have no value text, while VR1 is "B" plus 100e3, R1 is 10 k and R2 is 1e6,
        // i.e. 1 M.
        l.add(new CompositeShape(175f, 225f, Shape.capacitorHorizontal, "C1", -25f, 10f, 30f, 10f));
        l.add(new CompositeShape(200f, 75f, Shape.capacitorVertical, "C2", 10f, 0f, 10f, -40f));

        l.add(new CompositeShape(200f, -75f, Shape.ground));

        // Input from (0, 150) to the dot at (50, 150), then along x 50 to the R2 row at y 25.
        l.add(new Line(new float[] { 0f, 50f, 50f }, new float[] { 150f, 150f, 25f }));
        l.add(new Line(new float[] { 400f, 400f, 450f }, new float[] { -50f, 150f, 150f }));
        l.add(new Line(new float[] { 150f, 150f }, new float[] { 150f, 225f }));
        l.add(new Line(new float[] { 250f, 300f }, new float[] { 150f, 150f }));
        l.add(new Line(new float[] { 225f, 275f, 275f }, new float[] { 225f, 225f, 150f }));
        l.add(new Line(new float[] { 150f, 300f }, new float[] { 25f, 25f }));
        l.add(new Line(new float[] { 200f, 200f }, new float[] { -25f, 25f }));

        l.add(new Junction(50f, 150f));
        l.add(new Junction(150f, 150f));
        l.add(new Junction(200f, 25f));
        l.add(new Junction(275f, 150f));
        l.add(new Junction(400f, 25f));
        l.add(new Junction(400f, 150f));

        return l;
    }

    /**
     * Draws three networks stacked at y 800, 625 and 450. The first is an L1–C1–L2 ladder ending
     * in R1. The second places R1 and R2 where L1 and L2 stood, an element labelled C1 s² where C1
     * stood, and C2 where the first R1 stood. The third keeps R1, R2 and C2 and replaces that
     * element with a column at x 300 built from U1, U2, R11, R12, R14, C13 and C15.
     */
    private static ArrayList buildLpfGicSchematic()
    {
        ArrayList l = new ArrayList();

        // The top network's parts have names only and no value text; the same holds throughout
        // this builder.
        l.add(new CompositeShape(125f, 800f, Shape.inductorHorizontal, "L1", 0f, 20f, 0f, -35f));
        l.add(new CompositeShape(375f, 800f, Shape.inductorHorizontal, "L2", 0f, 20f, 0f, -35f));
        l.add(new CompositeShape(300f, 750f, Shape.capacitorVertical, "C1", 10f, 0f, 10f, -45f));
        l.add(new CompositeShape(500f, 775f, Shape.resistorVertical, "R1", 20f, -20f, 20f, -40f));

        l.add(new CompositeShape(300f, 700f, Shape.ground));
        l.add(new CompositeShape(500f, 700f, Shape.ground));

        l.add(new Line(new float[] { 50f, 100f }, new float[] { 800f, 800f }));
        l.add(new Line(new float[] { 250f, 350f }, new float[] { 800f, 800f }));
        l.add(new Line(new float[] { 300f, 300f }, new float[] { 775f, 800f }));
        l.add(new Line(new float[] { 500f, 575f }, new float[] { 800f, 800f }));

        l.add(new Junction(300f, 800f));
        l.add(new Junction(500f, 800f));

        l.add(new CompositeShape(150f, 625f, Shape.resistorHorizontal, "R1", 0f, 20f, 0f, -35f));
        l.add(new CompositeShape(400f, 625f, Shape.resistorHorizontal, "R2", 0f, 20f, 0f, -35f));
        // The element's shape comes from Shape.buildShapeSetLowerK, and its name includes the
        // superscript-two character.
        l.add(new CompositeShape(300f, 600f, Shape.buildShapeSetLowerK(), "C1 s\u00b2", 30f, -30f, 30f, -50f));
        l.add(new CompositeShape(500f, 575f, Shape.capacitorVertical, "C2", 10f, 0f, 10f, -45f));

        l.add(new CompositeShape(300f, 525f, Shape.ground));
        l.add(new CompositeShape(500f, 525f, Shape.ground));

        l.add(new Line(new float[] { 50f, 125f }, new float[] { 625f, 625f }));
        l.add(new Line(new float[] { 225f, 375f }, new float[] { 625f, 625f }));
        l.add(new Line(new float[] { 475f, 575f }, new float[] { 625f, 625f }));
        l.add(new Line(new float[] { 500f, 500f }, new float[] { 600f, 625f }));

        l.add(new Junction(300f, 625f));
        l.add(new Junction(500f, 625f));

        l.add(new CompositeShape(150f, 450f, Shape.resistorHorizontal, "R1", 0f, 20f, 0f, -35f));
        l.add(new CompositeShape(400f, 450f, Shape.resistorHorizontal, "R2", 0f, 20f, 0f, -35f));
        l.add(new CompositeShape(500f, 425f, Shape.capacitorVertical, "C2", 10f, 0f, 10f, -45f));
        // Op amps U1 and U2 share the bottom network's column at x 300 with R11 (y 425), R12
        // (325), C13 (225), R14 (150) and C15 (50), ending at the ground at y 0.
        l.add(new CompositeShape(425f, 325f, Shape.opAmpFlipped, "U1", 40f, -10f, TheApp.loadString(R.string.LblOA), 40f, -100f));
        l.add(new CompositeShape(200f, 275f, Shape.opAmpMirrored, "U2", -80f, -10f, TheApp.loadString(R.string.LblOA), -40f, -100f, 1));
        l.add(new CompositeShape(300f, 425f, Shape.resistorVertical, "R11", 20f, -20f, 20f, -40f));
        l.add(new CompositeShape(300f, 325f, Shape.resistorVertical, "R12", 20f, -20f, 20f, -40f));
        l.add(new CompositeShape(300f, 150f, Shape.resistorVertical, "R14", 20f, -20f, 20f, -40f));
        l.add(new CompositeShape(300f, 225f, Shape.capacitorVertical, "C13", 10f, 0f, 10f, -45f));
        l.add(new CompositeShape(300f, 50f, Shape.capacitorVertical, "C15", 10f, 0f, 10f, -45f));

        l.add(new CompositeShape(300f, 0f, Shape.ground));
        l.add(new CompositeShape(500f, 375f, Shape.ground));

        l.add(new Line(new float[] { 50f, 125f }, new float[] { 450f, 450f }));
        l.add(new Line(new float[] { 225f, 375f, 375f }, new float[] { 450f, 450f, 300f }));
        l.add(new Line(new float[] { 475f, 575f }, new float[] { 450f, 450f }));
        // Path from (50, 225) through (50, 350) to (300, 350), tying U2's side into the dot
        // between R11 and R12.
        l.add(new Line(new float[] { 50f, 50f, 300f }, new float[] { 225f, 350f, 350f }));
        l.add(new Line(new float[] { 250f, 375f }, new float[] { 250f, 250f }));
        l.add(new Line(new float[] { 250f, 250f, 300f }, new float[] { 200f, 75f, 75f }));
        // Path from the dot at (300, 175) to x 575, then to y 275 near U1, joining the R14/C13
        // node to that op amp.
        l.add(new Line(new float[] { 300f, 575f, 575f }, new float[] { 175f, 175f, 275f }));

        l.add(new Junction(300f, 75f));
        l.add(new Junction(300f, 175f));
        l.add(new Junction(300f, 250f));
        l.add(new Junction(300f, 350f));
        l.add(new Junction(300f, 450f));
        l.add(new Junction(375f, 450f));
        l.add(new Junction(500f, 450f));

        // Grid-colored arrow between the top and middle networks: a stem along x 175 from y 675 to
        // 725, with a chevron through (150, 700), (175, 675) and (200, 700). The "× 1/s" tag
        // beside it marks that step.
        l.add(new Line(Shape.colorGrid, new float[] { 175f, 175f }, new float[] { 675f, 725f }));
        l.add(new Line(Shape.colorGrid, new float[] { 150f, 175f, 200f }, new float[] { 700f, 675f, 700f }));
        l.add(new TextLabel(185f, 710f, "\u00d7 1/s"));

        // Same arrow shape 175 units lower, between the middle and bottom networks, with no tag.
        l.add(new Line(Shape.colorGrid, new float[] { 175f, 175f }, new float[] { 500f, 550f }));
        l.add(new Line(Shape.colorGrid, new float[] { 150f, 175f, 200f }, new float[] { 525f, 500f, 525f }));

        return l;
    }

    /**
     * Returns localized titles in spinner order. t advances once per title, so the ten assignments
     * fill indexes 0–9 in the same order as keys. One more title than keys would overflow the
     * array at t++, while a key without a title would leave a null last entry.
     */
    static String[] buildNoteNames()
    {
        String[] translations = new String[keys.length];

        int t = 0;
        translations[t++] = TheApp.loadString(R.string.NoteActiveInImp);
        translations[t++] = TheApp.loadString(R.string.NoteBootstrapRailsReduceCMDist);
        translations[t++] = TheApp.loadString(R.string.NoteSeriesShuntJFetMute);
        translations[t++] = TheApp.loadString(R.string.NoteBaxandallActiveVolCtrl);
        translations[t++] = TheApp.loadString(R.string.NoteBaxandallToneCtrl);
        translations[t++] = TheApp.loadString(R.string.NoteToneCtrl);
        translations[t++] = TheApp.loadString(R.string.NoteToneBalCtrl);
        translations[t++] = TheApp.loadString(R.string.NoteEqGraphicObvevio);
        translations[t++] = TheApp.loadString(R.string.NoteEqOctave);
        translations[t++] = TheApp.loadString(R.string.NoteLPFGIC);

        return translations;
    }

    @Override
    final String getSubNote()
    {
        // The adapter is built from buildNoteNames' String array, so the cast gives the localized
        // title of the selected note. This needs spinner to be set, i.e. onCreateView must have
        // run.
        return (String)this.spinner.getSelectedItem();
    }

    @Override
    final String getNoteKey()
    {
        // Maps the selected position to its key. This needs a real selection, because an empty
        // selection reports −1 (AdapterView.INVALID_POSITION), which is outside keys.
        return keys[this.spinner.getSelectedItemPosition()];
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        // Each call builds a new list, so nothing is kept between selections. A position outside
        // 0–9 matches no case and leaves the current schematic in place. The case order follows
        // keys and buildNoteNames, not the order in which the builders appear in this class.
        switch (position)
        {
            case 0: this.schematicView.setSchematic(SchematicFragment4.buildActiveInImpSchematic()); break;
            case 1: this.schematicView.setSchematic(SchematicFragment4.buildBootRailSchematic()); break;
            case 2: this.schematicView.setSchematic(SchematicFragment4.buildJFetMuteSchematic()); break;
            case 3: this.schematicView.setSchematic(SchematicFragment4.buildVolCtrlSchematic()); break;
            case 4: this.schematicView.setSchematic(SchematicFragment4.buildToneCtrl2Schematic()); break;
            case 5: this.schematicView.setSchematic(SchematicFragment4.buildToneCtrl3Schematic()); break;
            case 6: this.schematicView.setSchematic(SchematicFragment4.buildToneBalCtrlSchematic()); break;
            case 7: this.schematicView.setSchematic(SchematicFragment4.buildEqSchematic()); break;
            case 8: this.schematicView.setSchematic(SchematicFragment4.buildEqOctSchematic()); break;
            case 9: this.schematicView.setSchematic(SchematicFragment4.buildLpfGicSchematic()); break;
        }
    }

    /**
     * Nothing to do: the last schematic stays on screen when the selection is cleared.
     */
    @Override
    public final void onNothingSelected(AdapterView parent)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        final Activity activity = getActivity();
        // The spinner is kept in the field for getSubNote and getNoteKey, and the local alias is
        // used for the setup calls below.
        this.spinner = new Spinner(activity);
        final Spinner s = this.spinner;
        // The adapter's items are the ten localized titles, in keys order.
        SafePositionAdapter adapter = new SafePositionAdapter(activity, buildNoteNames());
        s.setAdapter(adapter);
        // The view shows nothing until onItemSelected calls setSchematic on it.
        schematicView = new SchematicView(activity, null, false);
        final LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Spinner across the full width, as tall as its content, above the schematic.
        ll.addView(s, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the schematic all the vertical space left after the
        // spinner.
        ll.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1.0f));
        // onItemSelected is the only place a schematic reaches schematicView, so this listener has
        // to be set for anything to be drawn.
        s.setOnItemSelectedListener(this);

        // The fragment must be created with an arguments bundle holding a "sub" string;
        // getArguments returning null would fail on the next line.
        final Bundle args = getArguments();
        // The title string in "sub" goes through the adapter's positionOf to find the index
        // selected at start-up.
        s.setSelection(adapter.positionOf(args.getString("sub")));
        return ll;
    }

}
