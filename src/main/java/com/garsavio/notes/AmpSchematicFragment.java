/*
 * Shows one of four amplifier schematics in a SchematicView, with a spinner above it to choose
 * which one. onCreateView fills the spinner from getNoteTexts, restores the entry named by the
 * "sub" argument and registers the fragment as the listener. Each selection then reaches
 * onItemSelected, which rebuilds the matching shape list with one of the build methods and hands
 * it to the view. The spinner position is the shared index: it picks the note text, the key in
 * ampTypeKeys and the builder, so those three orders must stay aligned. getNoteKey and getSubNote
 * read the spinner, so they need onCreateView to have run.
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
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import widgets.SchematicView;

import java.util.ArrayList;

public final class AmpSchematicFragment extends NoteFragment implements AdapterView.OnItemSelectedListener
{
    /**
     * Keys are in spinner order: indexes 0 to 3 match getNoteTexts and the cases of
     * onItemSelected. Position 2, for example, yields "noninv2c" and the two-capacitor builder,
     * not the plain non-inverting one.
     */
    private static final String[] ampTypeKeys = {"inv" , "invz" , "noninv2c" , "noninv"};

    /**
     * Stays null until onCreateView creates it, so getNoteKey and getSubNote must not be called
     * before the view exists.
     */
    private Spinner typeSpinner = null;
    /**
     * Receives a newly built shape list on each selection and keeps the last one when nothing is
     * selected.
     */
    private SchematicView schematicView;

    /**
     * Spinner entries in the same order as ampTypeKeys; the strings are loaded anew on every call.
     */
    static String[] getNoteTexts()
    {
        return new String[]{
                TheApp.loadString(R.string.NoteDCServoInvAmp),
                TheApp.loadString(R.string.NoteDCServoInvAmpZero),
                TheApp.loadString(R.string.NoteDCServoNonInvAmp2C),
                TheApp.loadString(R.string.NoteDCServoNonInvAmp)
        };
    }

    /**
     * Builds the two-op-amp inverting circuit. All shapes share one coordinate space: the input
     * wire, R1 and R2 lie on y = 150, Vi is labelled at x = 0, and Vo and Vref at x = 400. Each
     * Line takes its x and y coordinates as parallel arrays, so {150,150,250} with {100,150,150}
     * runs from (150,100) to (150,150) and on to (250,150). The list is new on each call, so no
     * two selections share it.
     */
    private static ArrayList buildInvSchematic()
    {
        ArrayList schematic = new ArrayList();
        CompositeShape cs;
        // U1 (left)
        schematic.add(cs = new CompositeShape(200,125, Shape.opAmp, "U1", 40,-10, TheApp.loadString(R.string.LblOA), 40,-100));
        // U2 (right)
        schematic.add(cs = new CompositeShape(300,-75, Shape.opAmpMirrored, "U2", -60,-10, TheApp.loadString(R.string.LblOA), -40,-100,1));
        schematic.add(cs = new CompositeShape(75,150, Shape.resistorHorizontal, "R1", 0,20, 0,-35));           // R1 horizontal at left
        schematic.add(cs = new CompositeShape(275,150, Shape.resistorHorizontal, "R2", 0,20, 0,-35));          // R2 horizontal in middle
        schematic.add(cs = new CompositeShape(75,25, Shape.resistorVertical, "R3", 20,-20, 20,-40));         // R3 vertical on left
        schematic.add(cs = new CompositeShape(150,25, Shape.resistorVertical, "R4", 20,-20, 20,-40));        // R4 vertical in middle
        schematic.add(cs = new CompositeShape(350,25, Shape.resistorVertical, "R5", 20,-20, 20,-40));        // R5 vertical on right
        schematic.add(cs = new CompositeShape(175,-50, Shape.capacitorHorizontal, "C1", 0,25, -10,-40));

        schematic.add(new CompositeShape(75,-50, Shape.ground));
        // Wires
        schematic.add(new Line(new float[] {0,50}, new float[] {150,150}));
        schematic.add(new Line(new float[] {150,150,250}, new float[] {100,150,150}));
        schematic.add(new Line(new float[] {75,150}, new float[] {50,50}));
        schematic.add(new Line(new float[] {350,350,400}, new float[] {50,150,150}));
        schematic.add(new Line(new float[] {150,150}, new float[] {-50,-125}));
        // Wire from C1's end at x = 225 across to x = 350, then on to (350,-100).
        schematic.add(new Line(new float[] {225,350,350}, new float[] {-50,-50,-100}));
        schematic.add(new Line(new float[] {350,400}, new float[] {-150,-150}));

        // Junction dots mark where wires meet. For example, (150,150) is where the wire from
        // (150,100) joins the line that runs on to (250,150).
        schematic.add(new Junction(150,-50));
        schematic.add(new Junction(150,50));
        schematic.add(new Junction(150,150));
        schematic.add(new Junction(350,150));
        schematic.add(new Junction(350,75));
        schematic.add(new Junction(350,-50));

        schematic.add(new TextLabel(0,160, TheApp.loadString(R.string.NoteSchVi)));
        // The Vo and Vref labels pass a trailing 1 that Vi lacks, and they sit at x = 400, where
        // the output and reference wires end.
        schematic.add(new TextLabel(400,160, TheApp.loadString(R.string.NoteSchVo),1));
        schematic.add(new TextLabel(400,-140, TheApp.loadString(R.string.NoteSchVref),1));
        schematic.add(new TextLabel(25,60, "R1 || R2 = R3 || R4"));
        schematic.add(new TextLabel(25,-150, TheApp.formatString(R.string.NoteSchGain1,"R2 / R1")));
        schematic.add(new TextLabel(25,-175, "T = C1 \u00D7 R5"));
        return schematic;
    }

    /**
     * Uses the same conventions as buildInvSchematic, but U2 uses the flipped op-amp shape and the
     * parts sit elsewhere. Here the balance condition is R1 || R2 = R4 || R5 and the time constant
     * uses R3, as the labels state, and there is no Vref label.
     */
    private static ArrayList buildInvZeroSchematic()
    {
        ArrayList schematic = new ArrayList();
        CompositeShape cs = new CompositeShape(200,125, Shape.opAmp, "U1", 40,-10, TheApp.loadString(R.string.LblOA), 40,-100);
        schematic.add(cs);
        schematic.add(new CompositeShape(200,-75, Shape.opAmpFlipped, "U2", 40,15, TheApp.loadString(R.string.LblOA), 40,-10));
        schematic.add(cs = new CompositeShape(75,150, Shape.resistorHorizontal, "R1", 0,20, 0,-35));           // R1 horizontal at left
        schematic.add(cs = new CompositeShape(275,150, Shape.resistorHorizontal, "R2", 0,20, 0,-35));          // R2 horizontal in middle
        schematic.add(cs = new CompositeShape(75,75, Shape.resistorVertical, "R3", 20,-20, 20,-40));         // R3 vertical on left
        schematic.add(cs = new CompositeShape(150,-25, Shape.resistorVertical, "R4", 20,-20, 20,-40));        // R4 vertical in middle
        schematic.add(cs = new CompositeShape(350,-25, Shape.resistorVertical, "R5", 20,-20, 20,-40));        // R5 vertical on right
        schematic.add(cs = new CompositeShape(300,-200, Shape.capacitorHorizontal, "C1", 0,25, -10,-40));

        schematic.add(new CompositeShape(150,-100, Shape.ground));
        // Wires
        schematic.add(new Line(new float[] {0,50}, new float[] {150,150}));
        // Four-point wire: from (75,100) to (150,100), then to (150,150) and along to x = 250.
        schematic.add(new Line(new float[] {75,150,150,250}, new float[] {100,100,150,150}));
        schematic.add(new Line(new float[] {75,75,275}, new float[] {0,-200,-200}));
        schematic.add(new Line(new float[] {75,150}, new float[] {-150,-150}));
        schematic.add(new Line(new float[] {350,350,400}, new float[] {75,150,150}));
        schematic.add(new Line(new float[] {150,150,350}, new float[] {50,0,0}));
        schematic.add(new Line(new float[] {350,350}, new float[] {-200,-100}));

        schematic.add(new Junction(75,-150));
        schematic.add(new Junction(150,-100));
        schematic.add(new Junction(150,0));
        schematic.add(new Junction(150,100));
        schematic.add(new Junction(150,150));
        schematic.add(new Junction(350,150));
        schematic.add(new Junction(350,-125));

        schematic.add(new TextLabel(0,160, TheApp.loadString(R.string.NoteSchVi)));
        schematic.add(new TextLabel(400,160, TheApp.loadString(R.string.NoteSchVo),1));
        schematic.add(new TextLabel(175,-25, "R1 || R2 = R4 || R5"));
        schematic.add(new TextLabel(25,-225, TheApp.formatString(R.string.NoteSchGain1,"R2 / R1")));
        schematic.add(new TextLabel(25,-250, "T = C1 \u00D7 R3"));
        return schematic;
    }

    /**
     * Non-inverting circuit with R6 at the lower right; unlike the other three builders, it adds
     * no gain or time-constant text. Its parts and wires match buildNonInv2cSchematic except for
     * R6 and the lower-right ground, so a wiring change in one should be checked against the
     * other.
     */
    private static ArrayList buildNonInvSchematic()
    {
        ArrayList schematic = new ArrayList();
        // U1 (left)
        CompositeShape cs1 = new CompositeShape(100,175, Shape.opAmpFlipped, "U1", 40,-10, TheApp.loadString(R.string.LblOA), 40,-100);
        schematic.add(cs1);
        // U2 (right)
        CompositeShape cs2 = new CompositeShape(275,0, Shape.opAmpFlippedMirrored, "U2", -60,-10,
                TheApp.loadString(R.string.LblOA), -20,-110,1);
        schematic.add(cs2);
        CompositeShape cs;
        schematic.add(cs = new CompositeShape(50,25, Shape.resistorVertical, "R1", 20,-20, 20,-40));        // R1 vertical at lower left
        schematic.add(cs = new CompositeShape(175,50, Shape.resistorHorizontal, "R2", 0,-35, 0,-55));         // R2 horizontal at upper middle
        schematic.add(cs = new CompositeShape(125,25, Shape.resistorVertical, "R3", 20,-20, 20,-40));        // R3 vertical at lower middle
        schematic.add(cs = new CompositeShape(325,-150, Shape.resistorVertical, "R4", -45,-20, -45,-40)); // R4 vertical at right
        schematic.add(cs = new CompositeShape(375,50, Shape.resistorVertical, "R5",20,-20, 20,-40));   // R5 vertical at upper right
        schematic.add(cs = new CompositeShape(375,-50, Shape.resistorVertical, "R6",20,-20, 20,-40));   // R6 vertical at lower right
        schematic.add(cs = new CompositeShape(150,-125, Shape.capacitorHorizontal, "C1",-20,10, -10,-40));
        schematic.add(cs = new CompositeShape(50,-50, Shape.ground));
        schematic.add(cs = new CompositeShape(375,-125, Shape.ground));
        // Wires
        schematic.add(new Line(new float[] {0,50},new float[]{150,150}));
        schematic.add(new Line(new float[] {50,50,150},new float[]{100,50,50}));
        schematic.add(new Line(new float[] {250,250,425},new float[]{50,150,150}));
        schematic.add(new Line(new float[] {125,125},new float[]{-50,-125}));
        schematic.add(new Line(new float[] {200,325,325},new float[]{-125,-125,-75}));
        schematic.add(new Line(new float[] {325,375},new float[]{-25,-25}));
        schematic.add(new Line(new float[] {375,375},new float[]{75,150}));
        // Reference wire at y = -225; it ends at x = 400, beside the Vref label.
        schematic.add(new Line(new float[] {325,400},new float[]{-225,-225}));

        schematic.add(new Junction(50,50));
        schematic.add(new Junction(125,50));
        schematic.add(new Junction(125,-50));
        schematic.add(new Junction(250,125));
        schematic.add(new Junction(325,-125));
        schematic.add(new Junction(375,150));
        schematic.add(new Junction(375,-25));

        schematic.add(new TextLabel(0,160, TheApp.loadString(R.string.NoteSchVi)));
        schematic.add(new TextLabel(425,160, TheApp.loadString(R.string.NoteSchVo),1));
        schematic.add(new TextLabel(400,-215, TheApp.loadString(R.string.NoteSchVref),1));
        return schematic;
    }

    /**
     * Two-capacitor variant of buildNonInvSchematic. In place of R6 it puts C2 at (375,-50) and
     * moves the lower-right ground to (375,-100). It also adds the gain formula R2 / R1 + 1 and
     * the time-constant equality T = C1 × R4 = C2 × R5.
     */
    private static ArrayList buildNonInv2cSchematic()
    {
        ArrayList schematic = new ArrayList();
        // U1 (left)
        CompositeShape cs1 = new CompositeShape(100,175, Shape.opAmpFlipped, "U1", 40,-10, TheApp.loadString(R.string.LblOA), 40,-100);
        schematic.add(cs1);
        // U2 (right)
        CompositeShape cs2 = new CompositeShape(275,0, Shape.opAmpFlippedMirrored, "U2", -60,-10,
                TheApp.loadString(R.string.LblOA), -20,-110,1);
        schematic.add(cs2);
        CompositeShape cs;
        schematic.add(cs = new CompositeShape(50,25, Shape.resistorVertical, "R1", 20,-20, 20,-40));        // R1 vertical at lower left
        schematic.add(cs = new CompositeShape(175,50, Shape.resistorHorizontal, "R2", 0,-35, 0,-55));         // R2 horizontal at upper middle
        schematic.add(cs = new CompositeShape(125,25, Shape.resistorVertical, "R3", 20,-20, 20,-40));        // R3 vertical at lower middle
        schematic.add(cs = new CompositeShape(325,-150, Shape.resistorVertical, "R4", -45,-20, -45,-40)); // R4 vertical at right
        schematic.add(cs = new CompositeShape(375,50, Shape.resistorVertical, "R5",20,-20, 20,-40));   // R5 vertical at upper right
        schematic.add(cs = new CompositeShape(150,-125, Shape.capacitorHorizontal, "C1",-20,10, -10,-40));
        schematic.add(new CompositeShape(375,-50, Shape.capacitorVertical, "C2", 10,0, 10,-40));
        schematic.add(cs = new CompositeShape(50,-50, Shape.ground));
        schematic.add(new CompositeShape(375,-100, Shape.ground));

        // Wires
        schematic.add(new Line(new float[] {0,50},new float[]{150,150}));
        schematic.add(new Line(new float[] {50,50,150},new float[]{100,50,50}));
        schematic.add(new Line(new float[] {250,250,425},new float[]{50,150,150}));
        schematic.add(new Line(new float[] {125,125},new float[]{-50,-125}));
        schematic.add(new Line(new float[] {200,325,325},new float[]{-125,-125,-75}));
        schematic.add(new Line(new float[] {325,375},new float[]{-25,-25}));
        schematic.add(new Line(new float[] {375,375},new float[]{75,150}));
        schematic.add(new Line(new float[] {325,400},new float[]{-225,-225}));

        schematic.add(new Junction(50,50));
        schematic.add(new Junction(125,50));
        schematic.add(new Junction(125,-50));
        schematic.add(new Junction(250,125));
        schematic.add(new Junction(325,-125));
        schematic.add(new Junction(375,150));
        schematic.add(new Junction(375,-25));

        schematic.add(new TextLabel(0,160, TheApp.loadString(R.string.NoteSchVi)));
        schematic.add(new TextLabel(425,160, TheApp.loadString(R.string.NoteSchVo),1));
        schematic.add(new TextLabel(400,-215, TheApp.loadString(R.string.NoteSchVref),1));
        schematic.add(new TextLabel(25,-200, TheApp.formatString(R.string.NoteSchGain1,"R2 / R1 + 1")));
        schematic.add(new TextLabel(25,-225, "T = C1 \u00D7 R4 = C2 \u00D7 R5"));
        return schematic;
    }

    /**
     * Uses the current spinner position as the index into ampTypeKeys, so the spinner must have a
     * selection in the range 0 to 3.
     */
    @Override final String getNoteKey()
    {
        return ampTypeKeys[typeSpinner.getSelectedItemPosition()];
    }

    /**
     * Returns the selected adapter item; the cast requires the adapter to hand back String items.
     */
    @Override final String getSubNote()
    {
        return (String)typeSpinner.getSelectedItem();
    }

    /**
     * This method constructs a Spinner with the choice of amplifier type above the schematic view.
     * Spinner's index selects the schematic that is shown.
     */
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity context = getActivity();
        typeSpinner = new Spinner(context);
        SafePositionAdapter textsAdapter =
                new SafePositionAdapter(context, getNoteTexts());
        typeSpinner.setAdapter(textsAdapter);
        // The SchematicView starts empty and gets its content only when a selection is reported.
        schematicView = new SchematicView(context, null, false);
        LinearLayout result = new LinearLayout(context);
        result.setOrientation(LinearLayout.VERTICAL);
        // The spinner spans the full width but takes only its own height.
        result.addView(typeSpinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the schematic all the vertical space the spinner leaves.
        result.addView(schematicView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1.0f));
        // The listener is set before setSelection so that the restored position drives
        // onItemSelected and draws its schematic. getArguments() must be non-null here, because
        // its "sub" string is mapped to a position through positionOf.
        typeSpinner.setOnItemSelectedListener(this);
        typeSpinner.setSelection(textsAdapter.positionOf(getArguments().getString("sub")));
        return result;
    }

    /**
     * Builds a fresh list for the chosen position. There is no default case, so any position
     * outside 0 to 3 leaves the current schematic in place.
     */
    @Override public final void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        switch (position)
        {
            case 0:  schematicView.setSchematic(buildInvSchematic()); break;
            case 1:  schematicView.setSchematic(buildInvZeroSchematic()); break;
            case 2:  schematicView.setSchematic(buildNonInv2cSchematic()); break;
            case 3:  schematicView.setSchematic(buildNonInvSchematic()); break;
        }
    }

    /**
     * Nothing to do: the view keeps its last schematic.
     */
    @Override public final void onNothingSelected(AdapterView parent) {}
}
