/*
 * Builds seven fixed op-amp circuit drawings as lists of drawing shapes and shows the one picked
 * in a spinner stacked above a SchematicView. The spinner position is the one index shared by
 * three parallel orderings: the labels from getBoostTypeLabels, the keys in boostTypeKeys returned
 * by getNoteKey, and the cases in onItemSelected that choose a builder. onCreateView must run
 * first, because it creates both typeSpinner and schematicView, and every later callback reads
 * them. Each selection builds a new shape list from scratch, loading resource strings and
 * formatting values at that moment, so nothing is cached between selections.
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
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import widgets.SchematicView;

import java.util.ArrayList;

/**
 * Shows one op-amp output-stage schematic at a time and lets the user pick which one with a
 * spinner above the drawing. The spinner position selects both the drawing and the note key
 * reported to NoteFragment.
 */
public final class SchematicFragment2 extends NoteFragment implements AdapterView.OnItemSelectedListener {
    /**
     * Assigned in onCreateView. onItemSelected gives it a newly built shape list on every
     * selection; it is null until onCreateView runs.
     */
    private SchematicView schematicView;
    /**
     * Set in onCreateView. getNoteKey and getSubNote read its current selection, so both expect
     * the view to exist.
     */
    private Spinner typeSpinner = null;

    // Note keys, in the same order as the spinner entries
    private final static String[] boostTypeKeys = {
            "buf", "dual", "dual2", "currboost", "r2rout", "voltboost", "currsrcboost"
    };

    /**
     * Two op-amps, U1 and the flipped U2, with mostly unvalued resistors. Only R6 carries a number
     * and R1 carries the text R2 || R3, so the gain label, written as a ratio, carries the design.
     */
    private static ArrayList buildBufferSchematic() {
        final ArrayList shapes = new ArrayList();
        // Parts without a value string, like these op-amps, still pass a second offset pair after
        // the first. Parts with one, like R1, put the string between the two pairs.
        shapes.add(new CompositeShape(200, 75, Shape.opAmp, "U1", 40, -10, 40, -100));
        shapes.add(new CompositeShape(400, -50, Shape.opAmpFlipped, "U2", 40, -10, 40, -100));
        shapes.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R1", 0, 20, "R2 || R3", 0, -35));
        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        shapes.add(new CompositeShape(475, 150, Shape.resistorHorizontal, "R3", 20, 20, 0, -35));
        shapes.add(new CompositeShape(350, 0, Shape.resistorVertical, "R4", 20, -20, 20, -40));
        shapes.add(new CompositeShape(475, -175, Shape.resistorHorizontal, "R5", 0, -35, 30, -35));
        shapes.add(new CompositeShape(575, 0, Shape.resistorHorizontal, "R6", 0, 20, UnitFormatter.formatResistanceNoUnit(10), 0, -35));

        shapes.add(new CompositeShape(50, 150, Shape.ground));

        // Input wire from x 0 to 50 along y 0, the row shared with R1 and with the Vi label placed
        // 10 units off it.
        shapes.add(new Line(new float[] {0, 50}, new float[] {0, 0}));
        // Polyline from (150,50) up to (150,150), then across to (450,150). The dot at (150,150)
        // marks its corner on R2's row.
        shapes.add(new Line(new float[] {150, 150, 450}, new float[] {50, 150, 150}));
        // Vertical run at x 550 from y 150 down to -175, linking R3's row to R5's row. The dots at
        // (550,0) and (550,-100) mark taps on it.
        shapes.add(new Line(new float[] {550, 550}, new float[] {150, -175}));
        shapes.add(new Line(new float[] {350, 350, 450}, new float[] {-125, -175, -175}));
        // Output wire from x 650 to 725 at y 0. The Vo label is placed at its right end, x 725.
        shapes.add(new Line(new float[] {650, 725}, new float[] {0, 0}));

        shapes.add(new Junction(550, 0));
        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(550, -100));

        // Label text is loaded through TheApp each time the list is built, so every rebuild reads
        // the resource again.
        shapes.add(new TextLabel(0, 10, TheApp.loadString(R.string.NoteSchVi)));
        shapes.add(new TextLabel(725, 10, TheApp.loadString(R.string.NoteSchVo), 1));
        // The gain expression is passed as literal text into the NoteSchGain1 format; nothing is
        // computed.
        shapes.add(new TextLabel(50, -100, TheApp.formatString(R.string.NoteSchGain1, "R3 / R2 + 1")));
        return shapes;
    }

    /**
     * Two-branch layout around the y 0 row. R2/R3, R4/R5 and Q1/Q2 sit at y values of equal size
     * and opposite sign, and the two transistors meet the output row between x 200 and 400.
     */
    private static ArrayList buildDualSchematic() {
        final ArrayList shapes = new ArrayList();
        // Q2 is drawn from bjtShapes, built from Shape.pnp, instead of one of the stock symbol
        // arrays that the other parts pass directly.
        final Shape[] bjtShapes = Shape.copyShapes(Shape.pnp);
        Shape.translateShapes(bjtShapes, 0, 0);

        shapes.add(new CompositeShape(200, 175, Shape.opAmp, "U1A", 40, -10, 40, -100));
        shapes.add(new CompositeShape(200, -75, Shape.opAmpFlipped, "U1B", 40, -105, 40, -105));
        shapes.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R1", 0, 20, UnitFormatter.formatResistanceNoUnit(100), 0, -35));
        shapes.add(new CompositeShape(275, 200, Shape.resistorHorizontal, "R2", 20, 20, 0, -35));
        shapes.add(new CompositeShape(275, -200, Shape.resistorHorizontal, "R3", 20, 20, 0, -35));
        shapes.add(new CompositeShape(375, 125, Shape.resistorHorizontal, "R4", 0, 20, UnitFormatter.formatResistanceNoUnit(10), 0, -35));
        shapes.add(new CompositeShape(375, -125, Shape.resistorHorizontal, "R5", 0, 20, UnitFormatter.formatResistanceNoUnit(10), 0, -35));
        shapes.add(new CompositeShape(225, 0, Shape.resistorHorizontal, "R6", 0, 20, UnitFormatter.formatResistanceNoUnit(1000), 0, -35));
        shapes.add(new CompositeShape(325, 0, Shape.resistorHorizontal, "R7", 20, 20, UnitFormatter.formatResistanceNoUnit(1000), 20, -35));
        shapes.add(new CompositeShape(300, 25, Shape.npnFlipped, "Q1", -10, 55, "PN2222A", -40, 35));
        shapes.add(new CompositeShape(300, -25, bjtShapes, "Q2", -10, -50, "PN2907A", -40, -70));

        shapes.add(new Line(new float[] {0, 50}, new float[] { 0, 0 }));
        // Vertical run at x 150 from y 100 to -100 feeds both branches. The dot at (150,0) joins
        // it to the input wire.
        shapes.add(new Line(new float[] {150, 150}, new float[] { 100, -100 }));

        // Upper and lower polylines are exact y mirrors. Each rises from 150 or -150 to 200 or
        // -200 and runs to x 250, next to R2 and R3 at x 275.
        shapes.add(new Line(new float[] {150, 150, 250}, new float[] { 150, 200, 200 }));
        shapes.add(new Line(new float[] {150, 150, 250}, new float[] { -150, -200, -200 }));

        shapes.add(new Line(new float[] {350, 350}, new float[] { 200, 125 }));
        shapes.add(new Line(new float[] {350, 350}, new float[] { -200, -125 }));
        // Output column at x 450 spans y 125 to -125, the rows of R4 and R5. The dot at (450,0)
        // taps it for the output wire to x 525.
        shapes.add(new Line(new float[] {450, 450}, new float[] { 125, -125 }));
        shapes.add(new Line(new float[] {450, 525}, new float[] { 0, 0 }));

        // Open four-point polylines. Each goes out along y 50, down its side column (x 200 or x
        // 400), and back along y -50.
        shapes.add(new Line(new float[] {250, 200, 200, 250}, new float[] { 50, 50, -50, -50 }));
        shapes.add(new Line(new float[] {350, 400, 400, 350}, new float[] { 50, 50, -50, -50 }));
        shapes.add(new Line(new float[] {175, 200}, new float[] { 0, 0 }));
        shapes.add(new Line(new float[] {400, 425}, new float[] { 0, 0 }));

        shapes.add(new Junction(150, 0));
        shapes.add(new Junction(200, 0));
        shapes.add(new Junction(300, 0));
        shapes.add(new Junction(400, 0));
        shapes.add(new Junction(450, 0));
        shapes.add(new Junction(350, 125));
        shapes.add(new Junction(350, -125));

        shapes.add(new TextLabel(0, 10, TheApp.loadString(R.string.NoteSchVi)));
        shapes.add(new TextLabel(525, 10, TheApp.loadString(R.string.NoteSchVo), 1));
        // Gain text here is the literal 1.
        shapes.add(new TextLabel(25, -125, TheApp.formatString(R.string.NoteSchGain1, "1")));
        return shapes;
    }

    /**
     * The largest drawing: one op-amp with eight transistors, four diodes and eleven resistors. It
     * has op-amp rails from 15 and -15, output rails from 120 and -120, and a long feedback wire
     * looping under the circuit back to x 150.
     */
    private static ArrayList buildVoltageBoostSchematic() {
        final ArrayList shapes = new ArrayList();
        // Supply stubs in Shape.colorOutline at x 250, spanning y 200 to 250 and y 100 to 150.
        // They end on the +Vs symbol at (250,250) and the -Vs symbol at (250,100), and are added
        // ahead of U1.
        shapes.add(new Line(Shape.colorOutline, new float[] {250, 250}, new float[] {200, 250}));
        shapes.add(new Line(Shape.colorOutline, new float[] {250, 250}, new float[] {100, 150}));

        shapes.add(new CompositeShape(200, 225, Shape.opAmp, "U1", 60, -20, TheApp.loadString(R.string.LblOA), 60, -90));

        shapes.add(new CompositeShape(475, 225, Shape.npnMirrored, "Q1", -50, 0, -50, -30));
        shapes.add(new CompositeShape(475, 125, Shape.pnpMirrored, "Q2", -50, -10, -50, -30));
        shapes.add(new CompositeShape(500, 425, Shape.pnp, "Q3", -40, -30, -50, -50));
        shapes.add(new CompositeShape(500, -75, Shape.npn, "Q4", -40, 10, -50, -30));
        shapes.add(new CompositeShape(575, 375, Shape.pnp, "Q5", 20, -10, 50, -30));
        shapes.add(new CompositeShape(575, -25, Shape.pnp, "Q6", 20, -10, 50, -30));
        shapes.add(new CompositeShape(625, 325, Shape.npn, "Q7", 15, -5, 30, -30));
        shapes.add(new CompositeShape(625, 25, Shape.pnp, "Q8", 15, -10, 30 ,-30));

        shapes.add(new CompositeShape(550, 500, Shape.diode, "D1", 5, -45, 0, -40));
        shapes.add(new CompositeShape(550, 425, Shape.diode, "D2", 5, 10, 0, -40));
        shapes.add(new CompositeShape(600, 225, Shape.diode, "D3", -50, -20, -100, -40));
        shapes.add(new CompositeShape(600, 150, Shape.diode, "D4", -50, -20, -100, -40));

        shapes.add(new CompositeShape(75, 200, Shape.resistorHorizontal, "R1", 0, 40, UnitFormatter.formatResistanceNoUnit(27000), 0, 20));
        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R2", 0, -35, UnitFormatter.formatResistanceNoUnit(10000), 0, -55));
        // R3 at 100000 over R2 at 10000 gives the R3 / R2 gain label a value of 100000 / 10000 =
        // 10.
        shapes.add(new CompositeShape(150, -25, Shape.resistorVertical, "R3", 20, -20, UnitFormatter.formatResistanceNoUnit(100000), 20, -40));
        shapes.add(new CompositeShape(375, 175, Shape.resistorHorizontal, "R4", 0, 20, UnitFormatter.formatResistanceNoUnit(10000), 0, -35));
        shapes.add(new CompositeShape(450, 500, Shape.resistorVertical, "R5", 20, -20, UnitFormatter.formatResistanceNoUnit(1000), 20, -40));
        shapes.add(new CompositeShape(450, -100, Shape.resistorVertical, "R6", 20, -20, UnitFormatter.formatResistanceNoUnit(1000), 20, -40));
        shapes.add(new CompositeShape(550, 350, Shape.resistorVertical, "R7", -60, -20, UnitFormatter.formatResistanceNoUnit(68000), -35, -40, 1));
        shapes.add(new CompositeShape(550, -100, Shape.resistorVertical, "R8", 20, -60, UnitFormatter.formatResistanceNoUnit(120000), -30, -100));
        shapes.add(new CompositeShape(600, 500, Shape.resistorVertical, "R9", 60, -20, UnitFormatter.formatResistanceNoUnit(330), 60, -40));
        shapes.add(new CompositeShape(650, 250, Shape.resistorVertical, "R10", 20, -20, UnitFormatter.formatResistanceNoUnit(100), 20, -40));
        shapes.add(new CompositeShape(650, 150, Shape.resistorVertical, "R11", 35, -20, UnitFormatter.formatResistanceNoUnit(100), 35, -40));

        // 1e-10 F is 100 pF and 2e-11 F is 20 pF; formatFaradNoSpace builds the shown text.
        shapes.add(new CompositeShape(150, 250, Shape.capacitorVertical, "C1", 10, 20, UnitFormatter.formatFaradNoSpace(1e-10), 10, 0));
        shapes.add(new CompositeShape(250, -25, Shape.capacitorVertical, "C2", 10, 0, UnitFormatter.formatFaradNoSpace(2e-11), 10, -40));

        // Rails are composite symbols with a name in colorText or colorLabel plus a signed voltage
        // string placed by the second offset pair.
        shapes.add(new CompositeShape(250, 250, Shape.positiveRail, Shape.colorText, "+Vs", -20, 50, UnitFormatter.formatSignedVolt(15), -25, 30));
        shapes.add(new CompositeShape(250, 100, Shape.negativeRail, Shape.colorLabel, "\u2212Vs", -20, -65, UnitFormatter.formatSignedVolt(-15), -25, -45));
        shapes.add(new CompositeShape(600, 525, Shape.positiveRail, Shape.colorText, "+VO", -20, 50, UnitFormatter.formatSignedVolt(120), -35, 30));
        shapes.add(new CompositeShape(600, -175, Shape.negativeRail, Shape.colorLabel, "\u2212VO", -20, -65, UnitFormatter.formatSignedVolt(-120), -35, -45));

        shapes.add(new CompositeShape(50, 200, Shape.chassisGround));
        shapes.add(new CompositeShape(500, 100, Shape.ground));
        shapes.add(new CompositeShape(550, 275, Shape.ground));

        shapes.add(new Line(new float[] {0, 50}, new float[] { 150, 150 }));
        shapes.add(new Line(new float[] {650, 750}, new float[] { 175, 175 }));

        shapes.add(new Line(new float[] {150, 150, 350, 350}, new float[] { 275, 325, 325, 175 }));
        shapes.add(new Line(new float[] {150, 150, 250}, new float[] { 150, 0, 0 }));
        // Feedback route from (250,-75) down to -100, left to x 150, down to -250, right to x 675,
        // then up to y 175. The dot at (675,175) joins it to the output wire, and the dot at
        // (150,-100) joins it to R3's column.
        shapes.add(new Line(new float[] {250, 250, 150, 150, 675, 675}, new float[] { -75, -100, -100, -250, -250, 175 }));
        // The top and bottom rail wires mirror each other at y 525 and -175. Each runs from x 450
        // to 650, then turns toward the transistors at y 375 or -25.
        shapes.add(new Line(new float[] {450, 650, 650}, new float[] { 525, 525, 375 }));
        shapes.add(new Line(new float[] {450, 650, 650}, new float[] { -175, -175, -25 }));
        shapes.add(new Line(new float[] {450, 450, 475}, new float[] { 275, 425, 425 }));
        shapes.add(new Line(new float[] {450, 450, 475}, new float[] { 75, -75, -75 }));
        shapes.add(new Line(new float[] {500, 500}, new float[] { 100, 225 }));
        shapes.add(new Line(new float[] {525, 525}, new float[] { 475, 525 }));
        shapes.add(new Line(new float[] {525, 525}, new float[] { -175, -125 }));
        shapes.add(new Line(new float[] {525, 525, 550, 550}, new float[] { 375, -25, -25, -75 }));
        shapes.add(new Line(new float[] {600, 600}, new float[] { 250, 325 }));
        shapes.add(new Line(new float[] {600, 600}, new float[] { 25, 100 }));
        shapes.add(new Line(new float[] {600, 600}, new float[] { -175, -75 }));

        // Dots are listed in ascending x, then ascending y. A new tee added to the wiring needs
        // its own entry in this ordering.
        shapes.add(new Junction(150, -100));
        shapes.add(new Junction(150, 0));
        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(150, 200));
        shapes.add(new Junction(350, 175));
        shapes.add(new Junction(450, -75));
        shapes.add(new Junction(450, 175));
        shapes.add(new Junction(450, 425));
        shapes.add(new Junction(500, 125));
        shapes.add(new Junction(525, -175));
        shapes.add(new Junction(525, -25));
        shapes.add(new Junction(525, 525));
        shapes.add(new Junction(550, -175));
        shapes.add(new Junction(550, -25));
        shapes.add(new Junction(550, 375));
        shapes.add(new Junction(550, 525));
        shapes.add(new Junction(600, -175));
        shapes.add(new Junction(600, 25));
        shapes.add(new Junction(600, 325));
        shapes.add(new Junction(600, 525));
        shapes.add(new Junction(650, 175));
        shapes.add(new Junction(675, 175));

        shapes.add(new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi)));
        shapes.add(new TextLabel(750, 185, TheApp.loadString(R.string.NoteSchVo), 1));
        shapes.add(new TextLabel(175, 350, TheApp.formatString(R.string.NoteSchGain1, "R3 / R2")));

        // Part types are fixed text, not loaded through TheApp like the other labels.
        shapes.add(new TextLabel(175, -200, "Q1, Q4, Q7 2N3440 (NPN)"));
        shapes.add(new TextLabel(175, -225, "Q2, Q3, Q5, Q6, Q8 2N5415 (PNP)"));
        // The rating line is built from formatVolt(100) and formatResistance(2000), that is 100 V
        // and 2 kΩ, with symbol characters between them.
        shapes.add(new TextLabel(175, 400,
                "\u00b1" + UnitFormatter.formatVolt(100) + " @ \u2265 " + UnitFormatter.formatResistance(2000)));
        return shapes;
    }

    /**
     * Two op-amps, U1 and the mirrored U2, each drawn with its own Vs2 rail symbols, alongside a
     * mirrored Q1/Q2 pair on rails from 145 and -145. The input arrives on two wires at y 150 and
     * y -150.
     */
    private static ArrayList buildCurrentSourceSchematic() {
        final ArrayList shapes = new ArrayList();
        // Outline-colored stubs at x 300 reach from U1 to y 75 and -75. There, the wires from
        // (300,175) and (300,-175) turn right to the Vs2 symbols at x 350.
        shapes.add(new Line(Shape.colorOutline, new float[] { 300, 300 }, new float[] { 25, 75 }));
        shapes.add(new Line(Shape.colorOutline, new float[] { 300, 300 }, new float[] { -25, -75 }));
        shapes.add(new CompositeShape(250, 50, Shape.opAmp, "U1", 60, -20, "INA149", 60, -90));
        // The same kind of stubs for U2 at x 600, ending on its own Vs2 symbols at y -75 and -225.
        shapes.add(new Line(Shape.colorOutline, new float[] { 600, 600 }, new float[] { -75, -125 }));
        shapes.add(new Line(Shape.colorOutline, new float[] { 600, 600 }, new float[] { -175, -225 }));
        shapes.add(new CompositeShape(650, -100, Shape.opAmpMirrored, "U2", -85, -10, "OPA140", -135, -100));

        shapes.add(new CompositeShape(325, 225, Shape.npnMirrored, "Q1", -75, -10, "MJD340", -110, -30));
        shapes.add(new CompositeShape(325, -225, Shape.pnpMirrored, "Q2", -75, 10, "MJD350", -110, -10));
        shapes.add(new CompositeShape(475, 50, Shape.diode, "D1", 20, -10, "1N4007", 20, -30));
        shapes.add(new CompositeShape(475, -25, Shape.diode, "D2", 20, -10, "1N4007", 20, -30));

        // C1 and C2 are 1e-6 F (1 µF), each next to a chassis ground at (225,275) or (225,-275).
        // C3 is 1e-7 F (100 nF).
        shapes.add(new CompositeShape(250, 275, Shape.capacitorHorizontal, "C1", -30, 10,
                UnitFormatter.formatFaradNoSpace(1e-6), -35, -25));
        shapes.add(new CompositeShape(250, -275, Shape.capacitorHorizontal, "C2", -30, 10,
                UnitFormatter.formatFaradNoSpace(1e-6), -35, -25));
        shapes.add(new CompositeShape(425, 200, Shape.capacitorVertical, "C3", -40, 0,
                UnitFormatter.formatFaradNoSpace(1e-7), -10, -40, 1));

        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, UnitFormatter.formatResistanceNoUnit(380000), 0, -35));
        shapes.add(new CompositeShape(200, 150, Shape.resistorHorizontal, "R2", 0, 20, UnitFormatter.formatResistanceNoUnit(380000), 0, -35));
        shapes.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R3", 0, 20, UnitFormatter.formatResistanceNoUnit(380000), 0, -35));
        shapes.add(new CompositeShape(200, -150, Shape.resistorHorizontal, "R4", 0, -35, UnitFormatter.formatResistanceNoUnit(19000), 40, -35));
        shapes.add(new CompositeShape(200, -100, Shape.resistorHorizontal, "R5", 0, 20, UnitFormatter.formatResistanceNoUnit(20000), 40, 20));
        // R6 and R7, both 88400, sit on the rows y 275 and -275, the same rows as the Vs rail
        // symbols at x 300.
        shapes.add(new CompositeShape(350, 275, Shape.resistorHorizontal, "R6", 0, 20, UnitFormatter.formatResistanceNoUnit(88400), 40, 20));
        shapes.add(new CompositeShape(350, -275, Shape.resistorHorizontal, "R7", 0, -35, UnitFormatter.formatResistanceNoUnit(88400), 40, -35));
        shapes.add(new CompositeShape(475, 150, Shape.resistorVertical, "R8", 20, -20, UnitFormatter.formatResistanceNoUnit(10000), 20, -40));
        shapes.add(new CompositeShape(475, -200, Shape.resistorVertical, "R9", 35, -25, UnitFormatter.formatResistanceNoUnit(10000), 35, -45));
        shapes.add(new CompositeShape(625, 0, Shape.resistorHorizontal, "R10", 0, 20, UnitFormatter.formatResistanceNoUnit(1000), 0, -35));

        shapes.add(new CompositeShape(225, 275, Shape.chassisGround));
        shapes.add(new CompositeShape(225, -275, Shape.chassisGround));

        shapes.add(new CompositeShape(300, 275, Shape.positiveRail, Shape.colorText, "+Vs", -20, 50, UnitFormatter.formatSignedVolt(145), -25, 30));
        shapes.add(new CompositeShape(300, -275, Shape.negativeRail, Shape.colorLabel, "\u2212Vs", -20, -65, UnitFormatter.formatSignedVolt(-145), -25, -45));
        shapes.add(new CompositeShape(350, 75, Shape.positiveRail, Shape.colorText, "+Vs2", -25, 30, -25, 30));
        shapes.add(new CompositeShape(350, -75, Shape.negativeRail, Shape.colorLabel, "\u2212Vs2", -25, -45, -25, -45));
        shapes.add(new CompositeShape(600, -75, Shape.positiveRail, Shape.colorText, "+Vs2", -25, 30, -30, 30));
        shapes.add(new CompositeShape(600, -225, Shape.negativeRail, Shape.colorLabel, "\u2212Vs2", -25, -45, -30, -45));

        shapes.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
        shapes.add(new Line(new float[] { 0, 50 }, new float[] { -150, -150 }));
        shapes.add(new Line(new float[] { 175, 150, 150, 200 }, new float[] { 150, 150, 25, 25 }));
        shapes.add(new Line(new float[] { 175, 150, 150, 200 }, new float[] { -150, -150, -25, -25 }));

        shapes.add(new Line(new float[] { 175, 175 }, new float[] { 25, -100 }));
        // Polyline from (275,150) right to x 400, down to y 0, then right to x 600. The dots at
        // (400,0) and (475,0) mark taps on its last legs.
        shapes.add(new Line(new float[] { 275, 400, 400, 600 }, new float[] { 150, 150, 0, 0 }));
        shapes.add(new Line(new float[] { 350, 425, 425, 475, 475 }, new float[] { 225, 225, 275, 275, 175 }));
        shapes.add(new Line(new float[] { 425, 425, 475 }, new float[] { 150, -275, -275 }));
        shapes.add(new Line(new float[] { 475, 475 }, new float[] { -75, -175 }));
        // Wire from (275,-100) down to -150, right to 500, down to -300, right to 700 and up to
        // -175. It passes the dots at (275,-150) and (500,-150).
        shapes.add(new Line(new float[] { 275, 275, 500, 500, 700, 700 }, new float[] { -100, -150, -150, -300, -300, -175 }));
        // From (700,-125) up to y 0 and out to x 750. The dot at (700,0) is on the row of R10,
        // which sits at (625,0).
        shapes.add(new Line(new float[] { 700, 700, 750 }, new float[] { -125, 0, 0 }));
        shapes.add(new Line(new float[] { 300, 300, 350 }, new float[] { 175, 75, 75 }));
        shapes.add(new Line(new float[] { 300, 300, 350 }, new float[] { -175, -75, -75 }));
        shapes.add(new Line(new float[] { 300, 325 }, new float[] { 275, 275 }));
        shapes.add(new Line(new float[] { 300, 325 }, new float[] { -275, -275 }));
        shapes.add(new Line(new float[] { 350, 425 }, new float[] { -225, -225 }));

        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(150, -150));
        shapes.add(new Junction(175, 25));
        shapes.add(new Junction(275, -150));
        shapes.add(new Junction(300, 275));
        shapes.add(new Junction(300, 75));
        shapes.add(new Junction(300, -75));
        shapes.add(new Junction(300, -275));
        shapes.add(new Junction(400, 0));
        shapes.add(new Junction(425, 225));
        shapes.add(new Junction(425, 275));
        shapes.add(new Junction(425, -225));
        shapes.add(new Junction(425, -275));
        shapes.add(new Junction(475, 0));
        shapes.add(new Junction(500, -150));
        shapes.add(new Junction(700, 0));

        // Polarity marks placed 10 units off the two input wires at y 150 and y -150.
        shapes.add(new TextLabel(10, 160, "\u2212"));
        shapes.add(new TextLabel(10, -140, "+"));

        // Rating text from 10e-3 A, 10e3 Ω and 50e3 Hz, that is 10 mA, 10 kΩ and 50 kHz, joined by
        // @.
        shapes.add(new TextLabel(500, 175,
                UnitFormatter.formatAmpere(10e-3) + " @ " +
                        UnitFormatter.formatResistance(10e3) + " @ " +
                        UnitFormatter.formatHertz(50e3)));
        return shapes;
    }

    /**
     * Reuses the buffer drawing's op-amp positions, R1, R2, ground, input wire and gain label. R4
     * to R7 carry values, and the output is taken at (625,25) instead of (725,0).
     */
    private static ArrayList buildDual2Schematic() {
        final ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(200, 75, Shape.opAmp, "U1A", 40, -10, "OP275", 40, -100));
        shapes.add(new CompositeShape(400, -50, Shape.opAmpFlipped, "U1B", 40, -10, "OP275", 40, -100));
        shapes.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R1", 0, 20, "R2 || R3", 0, -35));
        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        shapes.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R3", 20, 20, 0, -35));
        shapes.add(new CompositeShape(350, 0, Shape.resistorVertical, "R4", 20, -20, UnitFormatter.formatResistanceNoUnit(1000), 20, -40));
        shapes.add(new CompositeShape(475, -175, Shape.resistorHorizontal, "R5", 0, -35, UnitFormatter.formatResistanceNoUnit(1000), 30, -35));
        // R6 and R7 pass non-integer ohms, 33.2 and 49.9, to formatResistanceNoUnit.
        shapes.add(new CompositeShape(475, 25, Shape.resistorHorizontal, "R6", 0, 20, UnitFormatter.formatResistanceNoUnit(33.2), 0, -35));
        shapes.add(new CompositeShape(550, -25, Shape.resistorVertical, "R7", 20, -20, UnitFormatter.formatResistanceNoUnit(49.9), 20, -40));

        shapes.add(new CompositeShape(50, 150, Shape.ground));

        shapes.add(new Line(new float[] {0, 50}, new float[] {0, 0}));
        shapes.add(new Line(new float[] {150, 150, 250}, new float[] {50, 150, 150}));
        // From R3's row at (350,150) down to (350,25), then across to x 450. The dot at (350,25)
        // sits just above R4 at (350,0).
        shapes.add(new Line(new float[] {350, 350, 450}, new float[] {150, 25, 25}));
        shapes.add(new Line(new float[] {350, 350, 450}, new float[] {-125, -175, -175}));
        shapes.add(new Line(new float[] {550, 550}, new float[] {-100, -175}));
        // Output leg from (550,0) up to y 25 and out to x 625, where the Vo label sits at
        // (625,35).
        shapes.add(new Line(new float[] {550, 550, 625}, new float[] {0, 25, 25}));

        shapes.add(new Junction(350, 25));
        shapes.add(new Junction(550, 25));
        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(550, -100));

        shapes.add(new TextLabel(0, 10, TheApp.loadString(R.string.NoteSchVi)));
        shapes.add(new TextLabel(625, 35, TheApp.loadString(R.string.NoteSchVo), 1));
        shapes.add(new TextLabel(50, -100, TheApp.formatString(R.string.NoteSchGain1, "R3 / R2 + 1")));
        return shapes;
    }

    /**
     * One op-amp with Q1 at y 300 and Q2 at y -125, two diodes between them and eight resistors.
     * No resistor other than R2 carries value text, so only the R5 / R1 ratio is stated.
     */
    private static ArrayList buildCurrentBoostSchematic() {
        final ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(200, 75, Shape.opAmp, "U1", 50, -10,
                TheApp.loadString(R.string.LblOA), 50, -100));

        shapes.add(new CompositeShape(475, 300, Shape.npn, "Q1", -50, 10, "NPN", -50, -25));
        shapes.add(new CompositeShape(475, -125, Shape.pnp, "Q2", -50, 10, "PNP", -50, -25));

        shapes.add(new CompositeShape(350, 75, Shape.diode, "D1", 30, -20, -100, -40));
        shapes.add(new CompositeShape(350, 0, Shape.diode, "D2", 30, -20, -100, -40));

        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        // R2's value text names the same two resistors as the gain label, R1 and R5, as a parallel
        // pair.
        shapes.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R2", 0, 20, "R1 || R5", 0, -35));
        shapes.add(new CompositeShape(350, 375, Shape.resistorVertical, "R3", 20, -20, 20, -40));
        shapes.add(new CompositeShape(350, -150, Shape.resistorVertical, "R4", 20, -20, 20, -40));
        shapes.add(new CompositeShape(425, 150, Shape.resistorHorizontal, "R5", 0, 20, 20, 20));
        shapes.add(new CompositeShape(425, 25, Shape.resistorHorizontal, "R6", 0, 20, 0, -35));
        shapes.add(new CompositeShape(500, 225, Shape.resistorVertical, "R7", 20, -20, 20, -40));
        shapes.add(new CompositeShape(500, 0, Shape.resistorVertical, "R8", 20, -20, 20, -40));
        shapes.add(new CompositeShape(450, 100, Shape.capacitorHorizontal, "C1", -30, 10, -50, -25));

        shapes.add(new CompositeShape(500, 400, Shape.positiveRail, Shape.colorText, "+Vs", -20, 30, -20, 30));
        shapes.add(new CompositeShape(500, -225, Shape.negativeRail, Shape.colorLabel, "\u2212Vs", -20, -45, -20, -45));

        shapes.add(new CompositeShape(50, 0, Shape.ground));

        shapes.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
        // From (150,50) up to y 150, right to x 400, down to y 100 and over to C1's row at x 425.
        // The dot at (400,150) is where R5's row at (425,150) branches off.
        shapes.add(new Line(new float[] {150, 150, 400, 400, 425}, new float[] {50, 150, 150, 100, 100}));
        shapes.add(new Line(new float[] {350, 350, 450}, new float[] {100, 300, 300}));
        shapes.add(new Line(new float[] {350, 350, 450}, new float[] {-50, -125, -125}));
        shapes.add(new Line(new float[] {350, 400}, new float[] {25, 25}));
        shapes.add(new Line(new float[] {500, 500}, new float[] {150, 25}));
        shapes.add(new Line(new float[] {500, 575}, new float[] {25, 25}));
        // Rail wires mirror each other at y 400 and -225. Each runs from x 350 across to 500, then
        // toward the transistor rows at y 350 or -175.
        shapes.add(new Line(new float[] {350, 500, 500}, new float[] {400, 400, 350}));
        shapes.add(new Line(new float[] {350, 500, 500}, new float[] {-225, -225, -175}));

        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(350, 25));
        shapes.add(new Junction(350, 300));
        shapes.add(new Junction(350, -125));
        shapes.add(new Junction(400, 150));
        shapes.add(new Junction(500, 25));
        shapes.add(new Junction(500, 100));
        shapes.add(new Junction(500, 150));
        shapes.add(new Junction(500, 400));
        shapes.add(new Junction(500, -225));

        shapes.add(new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi)));
        shapes.add(new TextLabel(575, 35, TheApp.loadString(R.string.NoteSchVo), 1));
        shapes.add(new TextLabel(50, -125, TheApp.formatString(R.string.NoteSchGain1, "R5 / R1")));
        return shapes;
    }

    /**
     * One op-amp with transistor pairs Q1/Q2 at x 275 and Q3/Q4 at x 475, two diodes and nine
     * resistors. Supply ranges and current notes from the NoteSchIq1 and NoteSchIb1 formats are
     * written on the drawing.
     */
    private static ArrayList buildR2RoutSchematic() {
        final ArrayList shapes = new ArrayList();
        // Outline-colored stubs at x 250, spanning y 50 to 100 and y 0 to -50. They join U1 to the
        // wires that continue to the dots at (250,175) and (250,-100).
        shapes.add(new Line(Shape.colorOutline, new float[] {250, 250}, new float[] {50, 100}));
        shapes.add(new Line(Shape.colorOutline, new float[] {250, 250}, new float[] {0, -50}));
        shapes.add(new CompositeShape(200, 75, Shape.opAmp, "U1", 60, -20,
                "OP97", 60, -90));

        shapes.add(new CompositeShape(275, 225, Shape.pnpMirrored, "Q1", 35, 10,
                "MMDT2907A", 35, -30));
        shapes.add(new CompositeShape(275, -150, Shape.npnMirrored, "Q2", 35, 10,
                "MMDT2222A", 35, -30));
        shapes.add(new CompositeShape(475, 225, Shape.pnp, "Q3", -50, 55,
                "MMDT2907A", 15, 30, 1));
        shapes.add(new CompositeShape(475, -150, Shape.npn, "Q4", -50, 55,
                "MMDT2222A", 15, 30, 1));

        shapes.add(new CompositeShape(200, 350, Shape.diode, "D1", -50, -20,
                "1N4148", -20, -40, 1));
        shapes.add(new CompositeShape(200, -250, Shape.diode, "D2", -50, -20,
                "1N4148", -20, -40, 1));

        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20,
                UnitFormatter.formatResistanceNoUnit(10000), 0, -35));
        // 9090 matches R1 || R6: 10000 × 100000 / 110000 ≈ 9091, the same pairing other drawings
        // spell out as text.
        shapes.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R2", 0, 20,
                UnitFormatter.formatResistanceNoUnit(9090), 0, -35));
        shapes.add(new CompositeShape(250, 350, Shape.resistorVertical, "R3", 20, -20,
                UnitFormatter.formatResistanceNoUnit(249), 20, -40));
        shapes.add(new CompositeShape(250, -225, Shape.resistorVertical, "R4", 20, -20,
                UnitFormatter.formatResistanceNoUnit(249), 20, -40));
        shapes.add(new CompositeShape(350, 0, Shape.resistorVertical, "R5", -50, -50,
                UnitFormatter.formatResistanceNoUnit(100), -60, -70));
        // R6 at 100000 over R1 at 10000 gives the R6 / R1 gain label a value of 10.
        shapes.add(new CompositeShape(425, 150, Shape.resistorHorizontal, "R6", -20, 20,
                UnitFormatter.formatResistanceNoUnit(100000), 20, 20));
        shapes.add(new CompositeShape(425, 25, Shape.resistorHorizontal, "R7", 0, 20,
                UnitFormatter.formatResistanceNoUnit(499), 0, -35));

        shapes.add(new CompositeShape(500, 350, Shape.resistorVertical, "R8", 20, -20,
                UnitFormatter.formatResistanceNoUnit(10), 20, -40));
        shapes.add(new CompositeShape(500, -225, Shape.resistorVertical, "R9", 20, -20,
                UnitFormatter.formatResistanceNoUnit(10), 20, -40));

        // 33e-12 F is 33 pF and 10e-9 F is 10 nF.
        shapes.add(new CompositeShape(450, 100, Shape.capacitorHorizontal, "C1", -40, 10,
                UnitFormatter.formatFaradNoSpace(33e-12), -50, -25));
        shapes.add(new CompositeShape(450, -50, Shape.capacitorHorizontal, "C2", -40, 10,
                UnitFormatter.formatFaradNoSpace(10e-9), -50, -25));

        // Each supply label shows a range: two signed voltages, 6 and 15 or -6 and -15, joined by
        // one separator character.
        shapes.add(new CompositeShape(500, 375, Shape.positiveRail, Shape.colorText, "+Vs", -20, 50,
                UnitFormatter.formatSignedVolt(6) + "\u2026" +
                        UnitFormatter.formatSignedVolt(15), -50, 30));
        shapes.add(new CompositeShape(500, -300, Shape.negativeRail, Shape.colorLabel, "\u2212Vs", -20, -65,
                UnitFormatter.formatSignedVolt(-6) + "\u2026" +
                        UnitFormatter.formatSignedVolt(-15), -50, -45));

        shapes.add(new CompositeShape(50, 0, Shape.ground));
        shapes.add(new CompositeShape(350, -75, Shape.ground));

        shapes.add(new Line(new float[] {0, 50}, new float[] { 150, 150 }));
        shapes.add(new Line(new float[] {150, 150, 400, 400, 425}, new float[] {50, 150, 150, 100, 100}));

        shapes.add(new Line(new float[] { 350, 400, 400, 425 }, new float[] { 25, 25, -50, -50 }));
        shapes.add(new Line(new float[] { 250, 250, 300, 300, 450 }, new float[] { 100, 175, 175, 225, 225 }));
        shapes.add(new Line(new float[] { 250, 250, 300, 300, 450 }, new float[] { -50, -100, -100, -150, -150 }));

        // Shared column at x 500 from y 175 to -100. Its dots at y 150, 100, 25 and -50 lie on the
        // rows of R6, C1, the output wire and C2.
        shapes.add(new Line(new float[] { 500, 500 }, new float[] { 175, -100 }));
        shapes.add(new Line(new float[] { 500, 575 }, new float[] { 25, 25 }));
        // The top and bottom rails at y 375 and -300 run from x 200 to 500. That spans the x
        // positions of D1, R3 and R8 above and D2, R4 and R9 below.
        shapes.add(new Line(new float[] { 200, 500 }, new float[] { 375, 375 }));
        shapes.add(new Line(new float[] { 200, 500 }, new float[] { -300, -300 }));
        shapes.add(new Line(new float[] { 200, 200, 250 }, new float[] { 300, 275, 275 }));
        shapes.add(new Line(new float[] { 200, 200, 250 }, new float[] { -225, -200, -200 }));

        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(250, 175));
        shapes.add(new Junction(250, 275));
        shapes.add(new Junction(250, 375));
        shapes.add(new Junction(250, -100));
        shapes.add(new Junction(250, -200));
        shapes.add(new Junction(250, -300));
        shapes.add(new Junction(300, 225));
        shapes.add(new Junction(300, -150));
        shapes.add(new Junction(350, 25));
        shapes.add(new Junction(400, 25));
        shapes.add(new Junction(400, 150));
        shapes.add(new Junction(500, 25));
        shapes.add(new Junction(500, 100));
        shapes.add(new Junction(500, 150));
        shapes.add(new Junction(500, 375));
        shapes.add(new Junction(500, -50));
        shapes.add(new Junction(500, -300));

        shapes.add(new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi)));
        shapes.add(new TextLabel(575, 35, TheApp.loadString(R.string.NoteSchVo), 1));
        shapes.add(new TextLabel(50, -125, TheApp.formatString(R.string.NoteSchGain1, "R6 / R1")));
        // Load note built from formatResistance(100), 100 Ω.
        shapes.add(new TextLabel(50, -175,
                TheApp.formatString(R.string.NoteSchRload1,
                        UnitFormatter.formatResistance(100))));
        // 400e-6 A is 400 µA. The same text appears at y 100 and y -75, the lower copy taking the
        // extra trailing argument 1.
        shapes.add(new TextLabel(260, 100,
                TheApp.formatString(R.string.NoteSchIq1,
                        UnitFormatter.formatAmpere(400e-6))));
        shapes.add(new TextLabel(240, -75,
                TheApp.formatString(R.string.NoteSchIq1,
                        UnitFormatter.formatAmpere(400e-6)), 1));
        // 10e-3 A is 10 mA, used for both notes at y 325 and y -275.
        shapes.add(new TextLabel(470, 325,
                TheApp.formatString(R.string.NoteSchIb1,
                        UnitFormatter.formatAmpere(10e-3)), 1));
        shapes.add(new TextLabel(470, -275,
                TheApp.formatString(R.string.NoteSchIb1,
                        UnitFormatter.formatAmpere(10e-3)), 1));
        return shapes;
    }

    /**
     * This label order is the spinner order. It must stay aligned with boostTypeKeys and the cases
     * of onItemSelected, so a new entry needs all three changed together. Strings are loaded again
     * on each call.
     */
    static String[] getBoostTypeLabels() {
        return new String[] {
                TheApp.loadString(R.string.NoteBoostBuf),
                TheApp.loadString(R.string.NoteBoostDualOpAmp),
                TheApp.loadString(R.string.NoteBoostDualOpAmp2),
                TheApp.loadString(R.string.NoteBoostCurrent),
                TheApp.loadString(R.string.NoteBoostVoltRailRailOpAmp),
                TheApp.loadString(R.string.NoteHighOutVolt),
                TheApp.loadString(R.string.NoteCurrSrcBoost)
        };
    }

    /**
     * Maps the spinner position straight into boostTypeKeys; for example, position 4 gives r2rout.
     * It needs onCreateView to have run and a selected position in 0 to 6, since the position is
     * used as an array index.
     */
    @Override
    final String getNoteKey() {
        return boostTypeKeys[typeSpinner.getSelectedItemPosition()];
    }

    /**
     * Returns the selected label itself. The cast expects the adapter's items to be the strings
     * from getBoostTypeLabels, the same kind of string onCreateView looks up from the sub
     * argument.
     */
    @Override
    final String getSubNote() {
        return (String)typeSpinner.getSelectedItem();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity ctx = getActivity();
        // The spinner is built in code and stored in typeSpinner at once, so the note accessors
        // can read it.
        final Spinner spinner = (typeSpinner = new Spinner(ctx));
        final SafePositionAdapter boostTypeAdapter = new SafePositionAdapter(ctx, getBoostTypeLabels());
        spinner.setAdapter(boostTypeAdapter);

        // schematicView is assigned before the listener is attached below, because onItemSelected
        // writes to it.
        schematicView = new SchematicView(ctx, null, false);

        final LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(spinner, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Height 0 with weight 1 gives the schematic all the vertical space left after the
        // wrap-content spinner.
        layout.addView(schematicView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        // The listener is attached before setSelection, so the drawing for the restored position
        // comes from onItemSelected and needs no separate call. getArguments must be non-null
        // here; positionOf turns the saved label into a position.
        spinner.setOnItemSelectedListener(this);
        spinner.setSelection(boostTypeAdapter.positionOf(getArguments().getString("sub")));

        return layout;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int pos, long id) {
        // Cases follow spinner order, not the order the builders are declared: position 4 builds
        // buildR2RoutSchematic and position 5 builds buildVoltageBoostSchematic.
        switch (pos) {
            case 0:
                schematicView.setSchematic(buildBufferSchematic());
                break;
            case 1:
                schematicView.setSchematic(buildDualSchematic());
                break;
            case 2:
                schematicView.setSchematic(buildDual2Schematic());
                break;
            case 3:
                schematicView.setSchematic(buildCurrentBoostSchematic());
                break;
            case 4:
                schematicView.setSchematic(buildR2RoutSchematic());
                break;
            case 5:
                schematicView.setSchematic(buildVoltageBoostSchematic());
                break;
            case 6:
                schematicView.setSchematic(buildCurrentSourceSchematic());
                break;
            // Any other position, including -1, leaves the current drawing unchanged.
            default:
                break;
        }
    }

    /**
     * Nothing to do here; the last schematic stays on screen.
     */
    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
