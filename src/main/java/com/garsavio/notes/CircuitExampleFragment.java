/*
 * Shows a spinner of nine titled example circuits and, below it, a SchematicView that draws the
 * one picked. onCreateView builds both views, keeps them in the typeSpinner and schematic fields,
 * and restores the last pick from the "sub" argument. Each selection then reaches onItemSelected,
 * which maps the position to one of nine static builders and hands the newly built list to
 * setSchematic. Every builder fills an untyped ArrayList with drawing objects on a shared
 * coordinate grid: components, wires, junction dots, zigzag traces from the addInductor helpers,
 * red rectangles and text labels. getSubNote reads the current pick back, so it relies on
 * onCreateView having run first.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.graphics.Color;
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

public final class CircuitExampleFragment extends NoteFragment
    implements AdapterView.OnItemSelectedListener
{
    /**
     * Null until onCreateView creates it; getSubNote reads its selected item, so that method must
     * not run before the view exists.
     */
    private Spinner typeSpinner = null;
    /**
     * Created in onCreateView; every onItemSelected call hands it a newly built list, so it never
     * holds a list that a builder keeps a reference to.
     */
    private widgets.SchematicView schematic;

    /**
     * Adds one polyline, 3 wide in the grid colour, shaped as a sawtooth that starts at (x, y),
     * ends at (x+100, y) and dips to y+25. For x=125, y=200 the x points are
     * 125,125,150,150,175,175,200,200,225 and the y points
     * 200,212.5,225,200,200,212.5,225,200,200: drop halfway, slope to the bottom, jump back up,
     * run flat, then repeat once.
     */
    private static void addInductorA(ArrayList sc, float x, float y)
    {
        float dx = 25f;
        float dy = 25f;
        sc.add(new drawing.Line(drawing.Shape.colorGrid, 3f, new float[]{x,x,x+dx,x+dx,x+2*dx,x+2*dx,x+3*dx,x+3*dx,x+4*dx}, new float[]{y,y+dy/2,y+dy,y,y,y+dy/2,y+dy,y,y}));
    }
    /**
     * Same 100 wide, 25 deep extent as addInductorA, but each step runs flat first, drops the full
     * depth, slopes back up halfway and then returns to y. For x=175, y=-25 the points go
     * (175,-25), (200,-25), (200,0), (225,-12.5), (225,-25), then repeat to end at (275,-25).
     */
    private static void addInductorB(ArrayList sc, float x, float y)
    {
        float dx = 25f;
        float dy = 25f;
        sc.add(new drawing.Line(drawing.Shape.colorGrid, 3f, new float[]{x,x+dx,x+dx,x+2*dx,x+2*dx,x+3*dx,x+3*dx,x+4*dx,x+4*dx}, new float[]{y,y,y+dy,y+dy/2,y,y,y+dy,y+dy/2,y}));
    }
    /**
     * Variant of addInductorB with narrow flat runs of dx=15 and wide slopes of skip=35; the total
     * width is still 2*15+2*35 = 100, so it fits the same spacing as the other helpers. From
     * (125,250) the x points are 125,140,140,175,175,190,190,225,225 and the y points
     * 250,250,275,262.5,250,250,275,262.5,250.
     */
    private static void addInductorC(ArrayList sc, float x, float y)
    {
        float dx = 15f;
        float dy = 25f;
        float skip = 35f;
        sc.add(new drawing.Line(drawing.Shape.colorGrid, 3f, new float[]{x,x+dx,x+dx,x+dx+skip,x+dx+skip,x+2*dx+skip,x+2*dx+skip,x+2*dx+2*skip,x+2*dx+2*skip}, new float[]{y,y,y+dy,y+dy/2,y,y,y+dy,y+dy/2,y}));
    }
    /**
     * Variant of addInductorA with the same 15/35 split as addInductorC, again 100 wide. From
     * (250,25) the points run (250,25), (250,37.5), (265,50), (265,25), (300,25), then repeat to
     * end at (350,25).
     */
    private static void addInductorD(ArrayList sc, float x, float y)
    {
        float dx = 15f;
        float dy = 25f;
        float skip = 35f;
        sc.add(new drawing.Line(drawing.Shape.colorGrid, 3f, new float[]{x,x,x+dx,x+dx,x+dx+skip,x+dx+skip,x+2*dx+skip,x+2*dx+skip,x+2*dx+2*skip}, new float[]{y,y+dy/2,y+dy,y,y,y+dy/2,y+dy,y,y}));
    }
    /**
     * Plain triangle wave of four 25-wide strokes: from (175,200) it goes to (200,225), (225,200),
     * (250,225) and (275,200). Only five points, but the same 100 by 25 extent as the other
     * helpers.
     */
    private static void addInductorE(ArrayList sc, float x, float y)
    {
        float dx = 25f;
        float dy = 25f;
        sc.add(new drawing.Line(drawing.Shape.colorGrid, 3f, new float[]{x,x+dx,x+2*dx,x+3*dx,x+4*dx}, new float[]{y,y+dy,y,y+dy,y}));
    }

    /**
     * The order of these titles is the contract with onItemSelected: position 0 must be the title
     * drawn by buckSchematic, through position 8 for forwardSchematic. Adding, removing or
     * reordering a title needs the matching change in that switch. The strings are loaded through
     * TheApp on every call.
     */
    static String[] getNoteTitles()
    {
        return new String[] {
            TheApp.loadString(R.string.NoteBuck),
            TheApp.loadString(R.string.NoteBoost),
            TheApp.loadString(R.string.NoteInvBuckBoost),
            TheApp.loadString(R.string.NoteSEPIC),
            TheApp.loadString(R.string.NoteCuk),
            TheApp.loadString(R.string.NoteZETA),
            TheApp.loadString(R.string.NoteBuckBoost),
            TheApp.loadString(R.string.NoteFlyback),
            TheApp.loadString(R.string.NoteForward),
            };
    }

    /**
     * Builds the list for position 0. V1 sits at x=75, wires run along y=150 below and y=25 above,
     * and Rload at x=450 closes the loop; the Vi and Vo labels sit 10 units below the ends of the
     * lower wires.
     */
    private static ArrayList buckSchematic()
    {
        ArrayList sc = new ArrayList();
        // V1 gets the same position and arguments in all nine builders, so the source stays in one
        // place whichever example is picked.
        sc.add(new drawing.CompositeShape(75f, 75f, drawing.Shape.voltageSource, "V1", 10f, 20f, 10f, -10f));
        sc.add(new drawing.CompositeShape(175f, 150f, drawing.Shape.switchHorizontal, "SW1", 0f, 20f, 0f, -30f));
        sc.add(new drawing.CompositeShape(250f, 150f, drawing.Shape.inductorPrimary, "L1", 40f, 20f, 40f, -30f));
        sc.add(new drawing.CompositeShape(225f, 100f, drawing.Shape.schottkyDiodeVerticalReversed, "D1", 10f, 10f, 10f, -20f));
        sc.add(new drawing.CompositeShape(450f, 125f, drawing.Shape.resistorVertical, "Rload", 20f, -20f, 20f, -40f));
        sc.add(new drawing.CompositeShape(150f, 100f, drawing.Shape.capacitorVertical, "Cin", -35f, 0f, -35f, -40f));
        sc.add(new drawing.CompositeShape(375f, 100f, drawing.Shape.capacitorVertical, "Cout", 10f, 0f, 10f, -40f));

        // Lower wire from the source, down to y=150 and across to Cin's column at x=150; Cin's
        // lower lead is a separate line just below.
        sc.add(new drawing.Line(new float[]{75f, 75f, 150f}, new float[]{100f, 150f, 150f}));
        sc.add(new drawing.Line(new float[]{375f, 375f, 450f}, new float[]{125f, 150f, 150f}));

        // Top rail as one four-point line: from V1's top at (75,50) up to y=25, across to x=450
        // and down to Rload's top at (450,50). The short stubs that follow join each component in
        // between to this rail.
        sc.add(new drawing.Line(new float[]{75f, 75f, 450f, 450f}, new float[]{50f, 25f, 25f, 50f}));

        // Leads from the rails to each component's terminals: Cin at x=150 spans 125 to 150 below
        // and 25 to 50 above, D1 at x=225 spans 150 to 125. The junction dots below mark where
        // these leads meet the rails.
        sc.add(new drawing.Line(new float[]{150f, 150f}, new float[]{125f, 150f}));
        sc.add(new drawing.Line(new float[]{150f, 150f}, new float[]{25f, 50f}));
        sc.add(new drawing.Line(new float[]{225f, 225f}, new float[]{150f, 125f}));
        sc.add(new drawing.Line(new float[]{225f, 225f}, new float[]{25f, 50f}));
        sc.add(new drawing.Line(new float[]{375f, 375f}, new float[]{25f, 50f}));

        // Junctions
        sc.add(new drawing.Junction(150f, 25f));
        sc.add(new drawing.Junction(150f, 150f));
        sc.add(new drawing.Junction(225f, 25f));
        sc.add(new drawing.Junction(225f, 150f));
        sc.add(new drawing.Junction(375f, 25f));
        sc.add(new drawing.Junction(375f, 150f));

        // Zigzag traces and red frame
        addInductorA(sc, 125f, 200f);
        addInductorB(sc, 175f, -25f);
        addInductorE(sc, 250f, 200f);
        // Closed red rectangle: five points with the last equal to the first, here x 180 to 200
        // and y 35 to 140, a 20 by 105 box.
        sc.add(new drawing.Line(Color.RED, new float[]{180f, 180f, 200f, 200f, 180f}, new float[]{35f, 140f, 140f, 35f, 35f}));

        // Labels
        sc.add(new drawing.TextLabel(75f, 160f, TheApp.loadString(R.string.NoteSchVi)));
        sc.add(new drawing.TextLabel(450f, 160f, TheApp.loadString(R.string.NoteSchVo), 1));
        return sc;
    }

    /**
     * Position 1. Same frame as buckSchematic (V1 at 75, rails at y=25 and y=150, Rload at 450),
     * but the switch stands vertically at x=300 between the rails and the diode sits in the lower
     * wire at x=325.
     */
    private static ArrayList boostSchematic()
    {
        ArrayList sc = new ArrayList();
        sc.add(new drawing.CompositeShape(75f, 75f, drawing.Shape.voltageSource, "V1", 10f, 20f, 10f, -10f));
        sc.add(new drawing.CompositeShape(300f, 100f, drawing.Shape.switchVertical, "SW1", -50f, 20f, -50f, -30f));
        sc.add(new drawing.CompositeShape(175f, 150f, drawing.Shape.inductorSecondary, "L1", 40f, 20f, 40f, -30f));
        sc.add(new drawing.CompositeShape(325f, 150f, drawing.Shape.schottkyDiode, "D1", 0f, 20f, 40f, 20f));
        sc.add(new drawing.CompositeShape(450f, 125f, drawing.Shape.resistorVertical, "Rload", 20f, -20f, 20f, -40f));
        sc.add(new drawing.CompositeShape(150f, 100f, drawing.Shape.capacitorVertical, "Cin", -35f, 0f, -35f, -40f));
        sc.add(new drawing.CompositeShape(375f, 100f, drawing.Shape.capacitorVertical, "Cout", 10f, 0f, 10f, -40f));

        // Unlike buckSchematic, the lower input wire and Cin's lower lead are a single line here,
        // ending at (150,125).
        sc.add(new drawing.Line(new float[]{75f, 75f, 150f, 150f}, new float[]{100f, 150f, 150f, 125f}));
        sc.add(new drawing.Line(new float[]{375f, 375f, 450f}, new float[]{125f, 150f, 150f}));

        sc.add(new drawing.Line(new float[]{75f, 75f, 450f, 450f}, new float[]{50f, 25f, 25f, 50f}));

        sc.add(new drawing.Line(new float[]{150f, 150f}, new float[]{25f, 50f}));
        sc.add(new drawing.Line(new float[]{300f, 300f}, new float[]{125f, 150f}));
        sc.add(new drawing.Line(new float[]{300f, 300f}, new float[]{25f, 50f}));
        sc.add(new drawing.Line(new float[]{375f, 375f}, new float[]{25f, 50f}));

        // Junctions
        sc.add(new drawing.Junction(150f, 25f));
        sc.add(new drawing.Junction(150f, 150f));
        sc.add(new drawing.Junction(300f, 25f));
        sc.add(new drawing.Junction(300f, 150f));
        sc.add(new drawing.Junction(375f, 25f));
        sc.add(new drawing.Junction(375f, 150f));

        // Zigzag traces and red frame
        addInductorE(sc, 175f, 200f);
        addInductorA(sc, 250f, -25f);
        addInductorB(sc, 300f, 200f);
        // Frame spans x 310 to 345 and y 35 to 120.
        sc.add(new drawing.Line(Color.RED, new float[]{310f, 310f, 345f, 345f, 310f}, new float[]{35f, 120f, 120f, 35f, 35f}));

        // Labels
        sc.add(new drawing.TextLabel(75f, 160f, TheApp.loadString(R.string.NoteSchVi)));
        sc.add(new drawing.TextLabel(450f, 160f, TheApp.loadString(R.string.NoteSchVo), 1));
        return sc;
    }

    /**
     * Position 2. Narrower layout: the top rail moves up to y=0, so the component stubs run from 0
     * to 25, and Rload at x=375 is the right end of the loop.
     */
    private static ArrayList invBuckBoostSchematic()
    {
        ArrayList sc = new ArrayList();
        sc.add(new drawing.CompositeShape(75f, 75f, drawing.Shape.voltageSource, "V1", 10f, 20f, 10f, -10f));
        sc.add(new drawing.CompositeShape(175f, 150f, drawing.Shape.switchHorizontal, "SW1", 0f, 20f, 0f, -30f));
        sc.add(new drawing.CompositeShape(225f, 125f, drawing.Shape.inductorTertiary, "L1", -30f, -40f, -30f, -60f));
        sc.add(new drawing.CompositeShape(250f, 150f, drawing.Shape.schottkyDiodeReversed, "D2", 0f, 20f, 40f, 20f));
        sc.add(new drawing.CompositeShape(375f, 100f, drawing.Shape.resistorVertical, "Rload", 20f, -20f, 20f, -40f));
        sc.add(new drawing.CompositeShape(150f, 75f, drawing.Shape.capacitorVertical, "Cin", -35f, 0f, -35f, -40f));
        sc.add(new drawing.CompositeShape(300f, 75f, drawing.Shape.capacitorVertical, "Cout", 10f, 0f, 10f, -40f));

        sc.add(new drawing.Line(new float[]{75f, 75f, 150f, 150f}, new float[]{100f, 150f, 150f, 100f}));

        sc.add(new drawing.Line(new float[]{300f, 375f, 375f}, new float[]{150f, 150f, 125f}));

        // Top rail at y=0: from V1's top at (75,50) up to y=0, across to x=375 and down to Rload
        // at (375,25).
        sc.add(new drawing.Line(new float[]{75f, 75f, 375f, 375f}, new float[]{50f, 0f, 0f, 25f}));

        sc.add(new drawing.Line(new float[]{150f, 150f}, new float[]{0f, 25f}));
        sc.add(new drawing.Line(new float[]{300f, 300f}, new float[]{100f, 150f}));
        sc.add(new drawing.Line(new float[]{300f, 300f}, new float[]{0f, 25f}));

        // Junctions
        sc.add(new drawing.Junction(150f, 0f));
        sc.add(new drawing.Junction(150f, 150f));
        sc.add(new drawing.Junction(225f, 0f));
        sc.add(new drawing.Junction(225f, 150f));
        sc.add(new drawing.Junction(300f, 0f));
        sc.add(new drawing.Junction(300f, 150f));

        // Zigzag traces and red frame
        addInductorA(sc, 125f, 200f);
        addInductorE(sc, 175f, -50f);
        addInductorB(sc, 250f, 200f);
        // A wider frame, x 180 to 270 and y 10 to 120, starting just below the top rail at y=0.
        sc.add(new drawing.Line(Color.RED, new float[]{180f, 180f, 270f, 270f, 180f}, new float[]{10f, 120f, 120f, 10f, 10f}));

        // Labels
        sc.add(new drawing.TextLabel(75f, 160f, TheApp.loadString(R.string.NoteSchVi)));
        sc.add(new drawing.TextLabel(375f, 160f, TheApp.loadString(R.string.NoteSchVo), 1));
        return sc;
    }

    /**
     * Position 3. Uses the y=0 top rail, widens to Rload at x=525 and adds a second inductor L2
     * and the horizontal Cdc capacitor in the lower path, so four columns (150, 300, 375, 450) get
     * junction dots.
     */
    private static ArrayList sepicSchematic()
    {
        ArrayList sc = new ArrayList();
        sc.add(new drawing.CompositeShape(75f, 75f, drawing.Shape.voltageSource, "V1", 10f, 20f, 10f, -10f));
        sc.add(new drawing.CompositeShape(300f, 75f, drawing.Shape.switchVertical, "SW1", -50f, 20f, -50f, -30f));
        sc.add(new drawing.CompositeShape(175f, 150f, drawing.Shape.inductorSecondary, "L1", 40f, 20f, 40f, -30f));
        sc.add(new drawing.CompositeShape(375f, 125f, drawing.Shape.inductorTertiary, "L2", -30f, -40f, -30f, -60f));
        sc.add(new drawing.CompositeShape(400f, 150f, drawing.Shape.schottkyDiode, "D1", 0f, 20f, 40f, 20f));
        sc.add(new drawing.CompositeShape(525f, 100f, drawing.Shape.resistorVertical, "Rload", 20f, -20f, 20f, -40f));
        sc.add(new drawing.CompositeShape(150f, 75f, drawing.Shape.capacitorVertical, "Cin", -35f, 0f, -35f, -40f));
        sc.add(new drawing.CompositeShape(325f, 150f, drawing.Shape.capacitorHorizontal, "Cdc", -5f, 30f, -5f, -40f));
        sc.add(new drawing.CompositeShape(450f, 75f, drawing.Shape.capacitorVertical, "Cout", 10f, 0f, 10f, -40f));

        sc.add(new drawing.Line(new float[]{75f, 75f, 150f, 150f}, new float[]{100f, 150f, 150f, 100f}));
        sc.add(new drawing.Line(new float[]{450f, 450f, 525f, 525f}, new float[]{100f, 150f, 150f, 125f}));

        sc.add(new drawing.Line(new float[]{75f, 75f, 525f, 525f}, new float[]{50f, 0f, 0f, 25f}));

        sc.add(new drawing.Line(new float[]{150f, 150f}, new float[]{0f, 25f}));
        sc.add(new drawing.Line(new float[]{300f, 300f}, new float[]{100f, 150f}));
        sc.add(new drawing.Line(new float[]{300f, 300f}, new float[]{0f, 25f}));
        sc.add(new drawing.Line(new float[]{450f, 450f}, new float[]{0f, 25f}));

        // Junctions
        sc.add(new drawing.Junction(150f, 0f));
        sc.add(new drawing.Junction(150f, 150f));
        sc.add(new drawing.Junction(300f, 0f));
        sc.add(new drawing.Junction(300f, 150f));
        sc.add(new drawing.Junction(375f, 0f));
        sc.add(new drawing.Junction(375f, 150f));
        sc.add(new drawing.Junction(450f, 0f));
        sc.add(new drawing.Junction(450f, 150f));

        // Zigzag traces and red frame
        addInductorE(sc, 175f, 200f);
        addInductorA(sc, 225f, -50f);
        // Second addInductorE in this builder: one sits at the bottom (y=200) and this one above
        // the top rail (y=-50).
        addInductorE(sc, 350f, -50f);
        addInductorB(sc, 375f, 200f);
        // Frame spans x 310 to 420 and y 10 to 120.
        sc.add(new drawing.Line(Color.RED, new float[]{310f, 310f, 420f, 420f, 310f}, new float[]{10f, 120f, 120f, 10f, 10f}));

        // Labels
        sc.add(new drawing.TextLabel(75f, 160f, TheApp.loadString(R.string.NoteSchVi)));
        sc.add(new drawing.TextLabel(525f, 160f, TheApp.loadString(R.string.NoteSchVo), 1));
        return sc;
    }

    /**
     * Position 4. Widest single-switch layout, with Rload at x=600; like sepicSchematic it has two
     * inductors and Cdc, but diode D2 stands vertically at x=375 with its own lower lead.
     */
    private static ArrayList cukSchematic()
    {
        ArrayList sc = new ArrayList();
        sc.add(new drawing.CompositeShape(75f, 75f, drawing.Shape.voltageSource, "V1", 10f, 20f, 10f, -10f));
        sc.add(new drawing.CompositeShape(300f, 75f, drawing.Shape.switchVertical, "SW1", -50f, 20f, -50f, -30f));
        sc.add(new drawing.CompositeShape(175f, 150f, drawing.Shape.inductorSecondary, "L1", 40f, 20f, 40f, -30f));
        sc.add(new drawing.CompositeShape(400f, 150f, drawing.Shape.inductorPrimary, "L2", 40f, 20f, 40f, -30f));
        sc.add(new drawing.CompositeShape(375f, 75f, drawing.Shape.schottkyDiodeVertical, "D2", 10f, 10f, 10f, -20f));
        sc.add(new drawing.CompositeShape(600f, 100f, drawing.Shape.resistorVertical, "Rload", 20f, -20f, 20f, -40f));
        sc.add(new drawing.CompositeShape(150f, 75f, drawing.Shape.capacitorVertical, "Cin", -35f, 0f, -35f, -40f));
        sc.add(new drawing.CompositeShape(325f, 150f, drawing.Shape.capacitorHorizontal, "Cdc", -5f, 30f, -5f, -40f));
        sc.add(new drawing.CompositeShape(525f, 75f, drawing.Shape.capacitorVertical, "Cout", 10f, 0f, 10f, -40f));

        sc.add(new drawing.Line(new float[]{75f, 75f, 150f, 150f}, new float[]{100f, 150f, 150f, 100f}));
        sc.add(new drawing.Line(new float[]{525f, 525f, 600f, 600f}, new float[]{100f, 150f, 150f, 125f}));

        sc.add(new drawing.Line(new float[]{75f, 75f, 600f, 600f}, new float[]{50f, 0f, 0f, 25f}));

        sc.add(new drawing.Line(new float[]{150f, 150f}, new float[]{0f, 25f}));
        sc.add(new drawing.Line(new float[]{300f, 300f}, new float[]{100f, 150f}));
        // D2's lower lead; its y values run from 150 to 100, the reverse of the other stubs, which
        // draws the same segment.
        sc.add(new drawing.Line(new float[]{375f, 375f}, new float[]{150f, 100f}));
        sc.add(new drawing.Line(new float[]{300f, 300f}, new float[]{0f, 25f}));
        sc.add(new drawing.Line(new float[]{375f, 375f}, new float[]{0f, 25f}));
        sc.add(new drawing.Line(new float[]{525f, 525f}, new float[]{0f, 25f}));

        // Junctions
        sc.add(new drawing.Junction(150f, 0f));
        sc.add(new drawing.Junction(150f, 150f));
        sc.add(new drawing.Junction(300f, 0f));
        sc.add(new drawing.Junction(300f, 150f));
        sc.add(new drawing.Junction(375f, 0f));
        sc.add(new drawing.Junction(375f, 150f));
        sc.add(new drawing.Junction(525f, 0f));
        sc.add(new drawing.Junction(525f, 150f));

        // Zigzag traces and red frame
        addInductorE(sc, 175f, 200f);
        addInductorA(sc, 225f, -50f);
        addInductorB(sc, 350f, -50f);
        addInductorE(sc, 400f, 200f);
        sc.add(new drawing.Line(Color.RED, new float[]{310f, 310f, 350f, 350f, 310f}, new float[]{10f, 120f, 120f, 10f, 10f}));

        // Labels
        sc.add(new drawing.TextLabel(75f, 160f, TheApp.loadString(R.string.NoteSchVi)));
        sc.add(new drawing.TextLabel(600f, 160f, TheApp.loadString(R.string.NoteSchVo), 1));
        return sc;
    }

    /**
     * Position 5. Horizontal switch as in buckSchematic, but with the y=0 top rail and Rload at
     * x=525; L1 stands at x=225, Cdc sits at x=250 in the lower wire and D1 stands vertically at
     * x=300.
     */
    private static ArrayList zetaSchematic()
    {
        ArrayList sc = new ArrayList();
        sc.add(new drawing.CompositeShape(75f, 75f, drawing.Shape.voltageSource, "V1", 10f, 20f, 10f, -10f));
        sc.add(new drawing.CompositeShape(175f, 150f, drawing.Shape.switchHorizontal, "SW1", 0f, 20f, 0f, -30f));
        sc.add(new drawing.CompositeShape(225f, 125f, drawing.Shape.inductorTertiary, "L1", -30f, -40f, -30f, -60f));
        sc.add(new drawing.CompositeShape(325f, 150f, drawing.Shape.inductorPrimary, "L2", 40f, 20f, 40f, -30f));
        sc.add(new drawing.CompositeShape(300f, 75f, drawing.Shape.schottkyDiodeVerticalReversed, "D1", 10f, 10f, 10f, -20f));
        sc.add(new drawing.CompositeShape(525f, 100f, drawing.Shape.resistorVertical, "Rload", 20f, -20f, 20f, -40f));
        sc.add(new drawing.CompositeShape(150f, 75f, drawing.Shape.capacitorVertical, "Cin", -35f, 0f, -35f, -40f));
        sc.add(new drawing.CompositeShape(250f, 150f, drawing.Shape.capacitorHorizontal, "Cdc", -5f, 30f, -5f, -40f));
        sc.add(new drawing.CompositeShape(450f, 75f, drawing.Shape.capacitorVertical, "Cout", 10f, 0f, 10f, -40f));

        sc.add(new drawing.Line(new float[]{75f, 75f, 150f, 150f}, new float[]{100f, 150f, 150f, 100f}));
        sc.add(new drawing.Line(new float[]{450f, 450f, 525f, 525f}, new float[]{100f, 150f, 150f, 125f}));

        sc.add(new drawing.Line(new float[]{75f, 75f, 525f, 525f}, new float[]{50f, 0f, 0f, 25f}));

        sc.add(new drawing.Line(new float[]{150f, 150f}, new float[]{0f, 25f}));
        sc.add(new drawing.Line(new float[]{300f, 300f}, new float[]{100f, 150f}));
        sc.add(new drawing.Line(new float[]{300f, 300f}, new float[]{0f, 25f}));
        sc.add(new drawing.Line(new float[]{450f, 450f}, new float[]{0f, 25f}));

        // Junctions
        sc.add(new drawing.Junction(150f, 0f));
        sc.add(new drawing.Junction(150f, 150f));
        sc.add(new drawing.Junction(225f, 0f));
        sc.add(new drawing.Junction(225f, 150f));
        sc.add(new drawing.Junction(300f, 0f));
        sc.add(new drawing.Junction(300f, 150f));
        sc.add(new drawing.Junction(450f, 0f));
        sc.add(new drawing.Junction(450f, 150f));

        // Zigzag traces and red frame
        addInductorA(sc, 125f, 200f);
        addInductorE(sc, 150f, -50f);
        addInductorB(sc, 275f, -50f);
        addInductorE(sc, 325f, 200f);
        sc.add(new drawing.Line(Color.RED, new float[]{180f, 180f, 275f, 275f, 180f}, new float[]{10f, 120f, 120f, 10f, 10f}));

        // Labels
        sc.add(new drawing.TextLabel(75f, 160f, TheApp.loadString(R.string.NoteSchVi)));
        sc.add(new drawing.TextLabel(525f, 160f, TheApp.loadString(R.string.NoteSchVo), 1));
        return sc;
    }

    /**
     * Position 6. Four switches: SW1 and SW4 lie horizontally on the lower wire and SW2 and SW3
     * stand vertically at x=225 and x=375, with one inductor between them. It is one of three
     * builders with more than one red frame, and the only one with mode labels.
     */
    private static ArrayList buckBoostSchematic()
    {
        ArrayList sc = new ArrayList();
        sc.add(new drawing.CompositeShape(75f, 75f, drawing.Shape.voltageSource, "V1", 10f, 20f, 10f, -10f));
        sc.add(new drawing.CompositeShape(175f, 150f, drawing.Shape.switchHorizontal, "SW1", 0f, 20f, 0f, -30f));
        sc.add(new drawing.CompositeShape(225f, 100f, drawing.Shape.switchVertical, "SW2", 10f, -20f, 10f, -20f));
        sc.add(new drawing.CompositeShape(375f, 100f, drawing.Shape.switchVertical, "SW3", -60f, -20f, -60f, -20f));
        sc.add(new drawing.CompositeShape(400f, 150f, drawing.Shape.switchHorizontal, "SW4", 0f, 20f, 0f, -30f));
        sc.add(new drawing.CompositeShape(250f, 150f, drawing.Shape.inductorHorizontal, "L1", 40f, 20f, 40f, -30f));
        sc.add(new drawing.CompositeShape(525f, 125f, drawing.Shape.resistorVertical, "Rload", 20f, -20f, 20f, -40f));
        sc.add(new drawing.CompositeShape(150f, 100f, drawing.Shape.capacitorVertical, "Cin", -35f, 0f, -35f, -40f));
        sc.add(new drawing.CompositeShape(450f, 100f, drawing.Shape.capacitorVertical, "Cout", 10f, 0f, 10f, -40f));

        sc.add(new drawing.Line(new float[]{75f, 75f, 150f, 150f}, new float[]{100f, 150f, 150f, 125f}));

        sc.add(new drawing.Line(new float[]{450f, 450f, 525f}, new float[]{125f, 150f, 150f}));
        sc.add(new drawing.Line(new float[]{75f, 75f, 525f, 525f}, new float[]{50f, 25f, 25f, 50f}));

        sc.add(new drawing.Line(new float[]{150f, 150f}, new float[]{25f, 50f}));
        sc.add(new drawing.Line(new float[]{225f, 225f}, new float[]{150f, 125f}));
        sc.add(new drawing.Line(new float[]{375f, 375f}, new float[]{125f, 150f}));
        sc.add(new drawing.Line(new float[]{225f, 225f}, new float[]{25f, 50f}));
        sc.add(new drawing.Line(new float[]{375f, 375f}, new float[]{25f, 50f}));
        sc.add(new drawing.Line(new float[]{450f, 450f}, new float[]{25f, 50f}));

        // Junctions
        sc.add(new drawing.Junction(150f, 25f));
        sc.add(new drawing.Junction(150f, 150f));
        sc.add(new drawing.Junction(225f, 25f));
        sc.add(new drawing.Junction(225f, 150f));
        sc.add(new drawing.Junction(375f, 25f));
        sc.add(new drawing.Junction(375f, 150f));
        sc.add(new drawing.Junction(450f, 25f));
        sc.add(new drawing.Junction(450f, 150f));

        // Zigzag traces and red frames
        addInductorA(sc, 125f, 235f);
        // Zigzags come in stacked pairs: at x=125 and x=375 one trace sits at y=200 and another at
        // y=235, 35 apart, so the 25-deep traces leave a 10-unit gap.
        addInductorB(sc, 375f, 200f);
        addInductorE(sc, 125f, 200f);
        addInductorE(sc, 375f, 235f);
        addInductorB(sc, 175f, -50f);
        addInductorA(sc, 325f, -50f);
        // Two frames, x 180 to 200 and x 385 to 420, both over y 35 to 140.
        sc.add(new drawing.Line(Color.RED, new float[]{180f, 180f, 200f, 200f, 180f}, new float[]{35f, 140f, 140f, 35f, 35f}));
        sc.add(new drawing.Line(Color.RED, new float[]{385f, 385f, 420f, 420f, 385f}, new float[]{35f, 140f, 140f, 35f, 35f}));

        // Labels
        sc.add(new drawing.TextLabel(75f, 160f, TheApp.loadString(R.string.NoteSchVi)));
        sc.add(new drawing.TextLabel(525f, 160f, TheApp.loadString(R.string.NoteSchVo), 1));
        // Each mode label appears twice: once above the top rail (y=0, at x=175 and x=425) and
        // once at x=300, level with a zigzag row (y=235 and y=200). These four labels pass 2 where
        // the Vo label passes 1.
        sc.add(new drawing.TextLabel(175f, 0f, TheApp.loadString(R.string.NoteSchBuckMode), 2));
        sc.add(new drawing.TextLabel(300f, 235f, TheApp.loadString(R.string.NoteSchBuckMode), 2));
        sc.add(new drawing.TextLabel(425f, 0f, TheApp.loadString(R.string.NoteSchBoostMode), 2));
        sc.add(new drawing.TextLabel(300f, 200f, TheApp.loadString(R.string.NoteSchBoostMode), 2));
        return sc;
    }

    /**
     * Position 7. The lower wires move down to y=200 and the labels to y=210. The transformer L1
     * at (250,200) takes the place of a separate inductor, and a wire at y=100 runs from x=325 to
     * Rload at x=475.
     */
    private static ArrayList flybackSchematic()
    {
        ArrayList sc = new ArrayList();
        sc.add(new drawing.CompositeShape(75f, 75f, drawing.Shape.voltageSource, "V1", 10f, 20f, 10f, -10f));
        sc.add(new drawing.CompositeShape(225f, 75f, drawing.Shape.switchVertical, "SW1", 10f, -20f, 10f, -20f));
        sc.add(new drawing.CompositeShape(350f, 200f, drawing.Shape.schottkyDiode, "D1", 0f, 20f, 0f, -30f));
        sc.add(new drawing.CompositeShape(250f, 200f, drawing.Shape.transformerInverting, "L1", 10f, 20f, 10f, 20f));
        sc.add(new drawing.CompositeShape(475f, 175f, drawing.Shape.resistorVertical, "Rload", 20f, -20f, 20f, -40f));
        sc.add(new drawing.CompositeShape(150f, 100f, drawing.Shape.capacitorVertical, "Cin", -35f, 0f, -35f, -40f));
        sc.add(new drawing.CompositeShape(400f, 150f, drawing.Shape.capacitorVertical, "Cout", 10f, 0f, 10f, -40f));

        sc.add(new drawing.Line(new float[]{75f, 75f, 225f}, new float[]{100f, 200f, 200f}));
        sc.add(new drawing.Line(new float[]{400f, 400f, 475f}, new float[]{175f, 200f, 200f}));
        sc.add(new drawing.Line(new float[]{75f, 75f, 225f}, new float[]{50f, 25f, 25f}));
        // Output-side upper wire at y=100, from x=325 to x=475; the junction at (400,100) marks
        // Cout's tap on it.
        sc.add(new drawing.Line(new float[]{325f, 475f}, new float[]{100f, 100f}));
        sc.add(new drawing.Line(new float[]{150f, 150f}, new float[]{125f, 200f}));
        sc.add(new drawing.Line(new float[]{150f, 150f}, new float[]{25f, 50f}));

        // Junctions
        sc.add(new drawing.Junction(150f, 25f));
        sc.add(new drawing.Junction(150f, 200f));
        sc.add(new drawing.Junction(400f, 100f));
        sc.add(new drawing.Junction(400f, 200f));

        // Zigzag traces and red frames
        addInductorB(sc, 300f, 250f);
        addInductorA(sc, 150f, 250f);
        // Two frames: a tall one at x 180 to 200, y 35 to 190, and a smaller one at x 315 to 370,
        // y 110 to 175.
        sc.add(new drawing.Line(Color.RED, new float[]{180f, 180f, 200f, 200f, 180f}, new float[]{35f, 190f, 190f, 35f, 35f}));
        sc.add(new drawing.Line(Color.RED, new float[]{315f, 315f, 370f, 370f, 315f}, new float[]{110f, 175f, 175f, 110f, 110f}));

        // Labels
        sc.add(new drawing.TextLabel(75f, 210f, TheApp.loadString(R.string.NoteSchVi)));
        sc.add(new drawing.TextLabel(475f, 210f, TheApp.loadString(R.string.NoteSchVo), 1));
        return sc;
    }

    /**
     * Position 8. Widest layout, with Rload at x=625, three diodes, the center-tapped transformer
     * T1 and a chassis-ground symbol at (150,200). The output label is at y=210, while the input
     * label stays at y=160.
     */
    private static ArrayList forwardSchematic()
    {
        ArrayList sc = new ArrayList();
        sc.add(new drawing.CompositeShape(75f, 75f, drawing.Shape.voltageSource, "V1", 10f, 20f, 10f, -10f));
        sc.add(new drawing.CompositeShape(225f, 75f, drawing.Shape.switchVertical, "SW1", 10f, -20f, 10f, -20f));
        sc.add(new drawing.CompositeShape(175f, 200f, drawing.Shape.schottkyDiode, "D1", 0f, 20f, 0f, -30f));
        sc.add(new drawing.CompositeShape(350f, 200f, drawing.Shape.schottkyDiode, "D2", 0f, 20f, 0f, -30f));
        sc.add(new drawing.CompositeShape(400f, 150f, drawing.Shape.schottkyDiodeVerticalReversed, "D3", 25f, -25f, 25f, -50f));
        sc.add(new drawing.CompositeShape(425f, 200f, drawing.Shape.inductorPrimary, "L1", 0f, 25f, 30f, 25f));
        // Works on the array returned by copyShapes rather than on
        // drawing.Shape.centerTapTransformer itself; that array, not a single Shape, is what the
        // CompositeShape for T1 receives.
        drawing.Shape[] transformerShapes = drawing.Shape.copyShapes(drawing.Shape.centerTapTransformer);
        // Each call turns the copy a quarter turn about its origin, so the two turn it half round.
        drawing.Shape.translateShapes(transformerShapes, 0f, 0f);
        drawing.Shape.translateShapes(transformerShapes, 0f, 0f);
        sc.add(new drawing.CompositeShape(300f, 100f, transformerShapes, "T1", -40f, 110f, 10f, 20f));
        sc.add(new drawing.CompositeShape(625f, 175f, drawing.Shape.resistorVertical, "Rload", 20f, -20f, 20f, -40f));
        sc.add(new drawing.CompositeShape(150f, 100f, drawing.Shape.capacitorVertical, "Cin", -35f, 0f, -35f, -40f));
        sc.add(new drawing.CompositeShape(550f, 150f, drawing.Shape.capacitorVertical, "Cout", 10f, 0f, 10f, -40f));
        // Built from only a position and a shape, with no name and no label offsets, unlike every
        // other CompositeShape here.
        sc.add(new drawing.CompositeShape(150f, 200f, drawing.Shape.chassisGround));

        sc.add(new drawing.Line(new float[]{75f, 75f, 225f}, new float[]{100f, 150f, 150f}));
        sc.add(new drawing.Line(new float[]{550f, 550f, 625f}, new float[]{175f, 200f, 200f}));
        sc.add(new drawing.Line(new float[]{400f, 400f}, new float[]{175f, 200f}));
        sc.add(new drawing.Line(new float[]{75f, 75f, 225f}, new float[]{50f, 25f, 25f}));
        sc.add(new drawing.Line(new float[]{325f, 625f}, new float[]{100f, 100f}));
        sc.add(new drawing.Line(new float[]{150f, 150f}, new float[]{125f, 150f}));
        sc.add(new drawing.Line(new float[]{150f, 150f}, new float[]{25f, 50f}));

        // Junctions
        sc.add(new drawing.Junction(150f, 25f));
        sc.add(new drawing.Junction(150f, 150f));
        sc.add(new drawing.Junction(400f, 100f));
        sc.add(new drawing.Junction(400f, 200f));
        sc.add(new drawing.Junction(550f, 100f));
        sc.add(new drawing.Junction(550f, 200f));

        // Zigzag traces and red frames
        addInductorD(sc, 250f, 25f);
        // addInductorC and addInductorD appear only in this builder, each twice, beside one
        // addInductorE.
        addInductorD(sc, 300f, 250f);
        addInductorC(sc, 125f, 250f);
        addInductorC(sc, 350f, 50f);
        addInductorE(sc, 425f, 250f);
        // Three frames. The first two share x 180 to 200 and split that column into a short box (y
        // 160 to 175) and a tall one (y 35 to 135).
        sc.add(new drawing.Line(Color.RED, new float[]{180f, 180f, 200f, 200f, 180f}, new float[]{160f, 175f, 175f, 160f, 160f}));
        sc.add(new drawing.Line(Color.RED, new float[]{180f, 180f, 200f, 200f, 180f}, new float[]{35f, 135f, 135f, 35f, 35f}));
        sc.add(new drawing.Line(Color.RED, new float[]{315f, 315f, 370f, 370f, 315f}, new float[]{110f, 175f, 175f, 110f, 110f}));

        // Labels
        sc.add(new drawing.TextLabel(75f, 160f, TheApp.loadString(R.string.NoteSchVi)));
        sc.add(new drawing.TextLabel(625f, 210f, TheApp.loadString(R.string.NoteSchVo), 1));
        return sc;
    }

    @Override final String getNoteKey() { return null; }
    /**
     * typeSpinner is only set in onCreateView, so this must not run before it; the selected item
     * is cast to String.
     */
    @Override final String getSubNote() { return (String)typeSpinner.getSelectedItem(); }

    /**
     * Builds a new view tree each time the fragment's view is created and replaces both fields
     * with new objects. It reads getArguments(), so the fragment must carry an arguments bundle; a
     * missing "sub" entry reaches positionOf as null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Activity mainActivity = getActivity();

        // Create type spinner
        typeSpinner = new Spinner(mainActivity);
        // The adapter lists getNoteTitles() in order, so spinner positions line up with the cases
        // in onItemSelected.
        NoteFragment.SafePositionAdapter typeSpinnerAdapter = new NoteFragment.SafePositionAdapter(mainActivity, getNoteTitles());
        typeSpinner.setAdapter(typeSpinnerAdapter);

        // Create schematic
        schematic = new widgets.SchematicView(mainActivity, null, false);

        // Add into layout
        LinearLayout ll = new LinearLayout(mainActivity);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(typeSpinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the schematic take all the height left after the spinner's
        // wrap-content row.
        ll.addView(schematic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Listen for changes on spinner and restore last
        typeSpinner.setOnItemSelectedListener(this);
        // The listener is attached before this call, so the selection restored from the "sub"
        // title reaches onItemSelected and its schematic is drawn.
        typeSpinner.setSelection(typeSpinnerAdapter.positionOf(getArguments().getString("sub")));
        return ll;
    }
    /**
     * Builds a new list for every pick instead of caching one. Positions 0 to 8 follow
     * getNoteTitles; any other index matches no case and leaves the current schematic in place.
     */
    @Override final public void onItemSelected(AdapterView p, View v, int index, long id)
    {
        switch(index)
        {
        case 0: schematic.setSchematic(buckSchematic()); break;
        case 1: schematic.setSchematic(boostSchematic()); break;
        case 2: schematic.setSchematic(invBuckBoostSchematic()); break;
        case 3: schematic.setSchematic(sepicSchematic()); break;
        case 4: schematic.setSchematic(cukSchematic()); break;
        case 5: schematic.setSchematic(zetaSchematic()); break;
        case 6: schematic.setSchematic(buckBoostSchematic()); break;
        case 7: schematic.setSchematic(flybackSchematic()); break;
        case 8: schematic.setSchematic(forwardSchematic()); break;
        }
    }
    /**
     * No action: the last schematic stays shown.
     */
    @Override final public void onNothingSelected(AdapterView p) {}
};
