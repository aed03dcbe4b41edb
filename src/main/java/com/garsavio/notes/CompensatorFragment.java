/*
 * Shows op-amp compensator notes. A spinner picks one of eight configurations, and each pick
 * redraws a SchematicView with that configuration's circuit and a sketch of its gain and phase
 * against frequency. onCreateView builds the spinner and the view and selects the entry named by
 * the "sub" argument. The spinner reports selections to onItemSelected, which passes that
 * position's freshly built shape list to the view. getNoteKey and getSubNote read the same spinner
 * for NoteFragment. Three things share one index order: configKeys, getConfigLabels() and the
 * switch cases.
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

import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Shape;
import drawing.Junction;
import drawing.TextLabel;
import drawing.Line;
import widgets.SchematicView;

import java.util.ArrayList;

/**
 * The fragment is its own spinner listener, so the spinner's selection events arrive in
 * onItemSelected and onNothingSelected below.
 */
public final class CompensatorFragment extends NoteFragment implements AdapterView.OnItemSelectedListener {
    // Note keys, in the same order as the spinner labels
    private static final String[] configKeys = new String[]{"p", "i", "d", "type2a", "type2b", "type2", "type3a", "type3"};
    /**
     * Created in onCreateView and replaced each time the view is rebuilt. onItemSelected only
     * swaps the schematic it shows.
     */
    private SchematicView schematicView;
    /**
     * Stays null until onCreateView runs, so getNoteKey and getSubNote may only be called after
     * the view exists.
     */
    private Spinner configSpinner = null;

    @Override
    final String getNoteKey() {
        // Uses the selected position as an index into configKeys, so the selection must be in
        // 0..7; position 4, for example, gives "type2b".
        return configKeys[this.configSpinner.getSelectedItemPosition()];
    }

    @Override
    final String getSubNote() {
        // Returns the displayed label rather than the key. The cast needs the adapter's items to
        // be the Strings from getConfigLabels().
        return (String) this.configSpinner.getSelectedItem();
    }

    /**
     * Loads the eight labels fresh through TheApp.loadString on each call. Their order must match
     * configKeys and the onItemSelected cases, or a label would show the wrong key and schematic.
     */
    static String[] getConfigLabels() {
        return new String[]{TheApp.loadString(R.string.NoteCompConfigP), TheApp.loadString(R.string.NoteCompConfigI), TheApp.loadString(R.string.NoteCompConfigD), TheApp.loadString(R.string.NoteCompConfigPI2A), TheApp.loadString(R.string.NoteCompConfigPI2B), TheApp.loadString(R.string.NoteCompConfigPI2), TheApp.loadString(R.string.NoteCompConfigPID), TheApp.loadString(R.string.NoteCompConfigPID2)};
    }

    /**
     * Draws R1 as the input resistor and R2 as the feedback resistor. The sketch below the axes
     * has a flat gain line and a flat phase line.
     */
    private static ArrayList buildProportionalSchematic() {
        ArrayList devList = new ArrayList();
        // The op-amp goes at (250,125). Its name "U1" and the "OpAmp" text each take the offset
        // pair that follows them.
        devList.add(new CompositeShape(250.0f, 125.0f, Shape.opAmp, "U1", 40.0f, -10.0f, "OpAmp", 40.0f, -100.0f));
        devList.add(new CompositeShape(125.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new CompositeShape(325.0f, 150.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
        // The input wire runs from x=0 to R1, the feedback wire joins the amplifier's input at
        // x=200, and the output wire leaves from x=400.
        devList.add(new Line(new float[]{0.0f, 100.0f}, new float[]{150.0f, 150.0f}));
        devList.add(new Line(new float[]{200.0f, 200.0f, 300.0f}, new float[]{100.0f, 150.0f, 150.0f}));
        devList.add(new Line(new float[]{400.0f, 400.0f, 475.0f}, new float[]{75.0f, 150.0f, 150.0f}));
        // Junction dots mark where the feedback path meets the input node (x=200) and the output
        // node (x=400).
        devList.add(new Junction(200.0f, 150.0f));
        devList.add(new Junction(400.0f, 150.0f));
        // The axes run from (25,425) up to a corner at (25,250), then right to x=475. Every sketch
        // in this class measures from this y=250 line.
        devList.add(new ArrowedLine(Shape.colorGuide, new float[]{25.0f, 25.0f, 475.0f}, new float[]{425.0f, 250.0f, 250.0f}).withArrows(2, 2));
        // The gain line sits at y=350, 100 units from the axis. The arrow below spans exactly that
        // gap and carries the A=R2/R1 label.
        devList.add(new Line(-8355585, new float[]{25.0f, 425.0f}, new float[]{350.0f, 350.0f}));
        devList.add(new ArrowedLine(Shape.colorGuide, 0.1f, new float[]{250.0f, 250.0f}, new float[]{250.0f, 350.0f}).withArrows(2, 2));
        // The phase line sits at y=300, the level labelled 180°.
        devList.add(new Line(-16728064, new float[]{25.0f, 425.0f}, new float[]{300.0f, 300.0f}));
        devList.add(new TextLabel(435.0f, 300.0f, "180°", 8));
        devList.add(new TextLabel(245.0f, 275.0f, "A=R2/R1", 1));
        return devList;
    }

    /**
     * Same layout as the proportional case, with C1 in place of R2 as the feedback part, so the
     * gain line slopes instead of staying flat.
     */
    private static ArrayList buildIntegralSchematic() {
        ArrayList devList = new ArrayList();
        devList.add(new CompositeShape(250.0f, 125.0f, Shape.opAmp, "U1", 40.0f, -10.0f, "OpAmp", 40.0f, -100.0f));
        devList.add(new CompositeShape(125.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        // C1 takes R2's place on the feedback row. The feedback wire therefore stops at x=325
        // instead of 300.
        devList.add(new CompositeShape(350.0f, 150.0f, Shape.capacitorHorizontal, "C1", -25.0f, 10.0f, 0.0f, 10.0f));
        devList.add(new Line(new float[]{0.0f, 100.0f}, new float[]{150.0f, 150.0f}));
        devList.add(new Line(new float[]{200.0f, 200.0f, 325.0f}, new float[]{100.0f, 150.0f, 150.0f}));
        devList.add(new Line(new float[]{400.0f, 400.0f, 475.0f}, new float[]{75.0f, 150.0f, 150.0f}));
        devList.add(new Junction(200.0f, 150.0f));
        devList.add(new Junction(400.0f, 150.0f));
        devList.add(new ArrowedLine(Shape.colorGuide, new float[]{25.0f, 25.0f, 475.0f}, new float[]{425.0f, 250.0f, 250.0f}).withArrows(2, 2));
        // The gain is flat at y=400 up to x=75, then slopes to (425,225). At x=250 that slope is
        // at y=400−175·175/350=312.5, which is where the fc arrow ends.
        devList.add(new Line(-8355585, new float[]{25.0f, 75.0f, 425.0f}, new float[]{400.0f, 400.0f, 225.0f}));
        // The phase steps from y=350 (labelled +180°) to y=300 (labelled +90°) between x=50 and
        // x=100.
        devList.add(new Line(-16728064, new float[]{25.0f, 50.0f, 100.0f, 425.0f}, new float[]{350.0f, 350.0f, 300.0f, 300.0f}));
        // This vertical guide at x=375 marks the frequency labelled fp, with "R1 C1" written under
        // its foot at y=380.
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{375.0f, 375.0f}, new float[]{250.0f, 375.0f}));
        // These two horizontal guides extend the two phase levels across the plot so the
        // right-hand degree labels line up with them.
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{300.0f, 300.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{350.0f, 350.0f}));
        devList.add(new TextLabel(435.0f, 350.0f, "+180°", 8));
        devList.add(new TextLabel(435.0f, 300.0f, "+90°", 8));
        // The arrow runs from the axis at y=250 down to y=312, reaching the gain line at x=250,
        // where fc is labelled.
        devList.add(new ArrowedLine(Shape.colorGuide, 0.1f, new float[]{250.0f, 250.0f}, new float[]{250.0f, 312.0f}).withArrows(2, 2));
        devList.add(new TextLabel(250.0f, 225.0f, "fc", 2));
        devList.add(new TextLabel(375.0f, 380.0f, "R1 C1", 2));
        devList.add(new TextLabel(375.0f, 225.0f, "fp", 2));
        return devList;
    }

    /**
     * C1 is the input part and R1 the feedback part. The input wire stops at x=125 to meet the
     * capacitor placed at x=150.
     */
    private static ArrayList buildDerivativeSchematic() {
        ArrayList devList = new ArrayList();
        devList.add(new CompositeShape(250.0f, 125.0f, Shape.opAmp, "U1", 40.0f, -10.0f, "OpAmp", 40.0f, -100.0f));
        devList.add(new CompositeShape(150.0f, 150.0f, Shape.capacitorHorizontal, "C1", -25.0f, 10.0f, 0.0f, 10.0f));
        devList.add(new CompositeShape(325.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new Line(new float[]{0.0f, 125.0f}, new float[]{150.0f, 150.0f}));
        devList.add(new Line(new float[]{200.0f, 200.0f, 300.0f}, new float[]{100.0f, 150.0f, 150.0f}));
        devList.add(new Line(new float[]{400.0f, 400.0f, 475.0f}, new float[]{75.0f, 150.0f, 150.0f}));
        devList.add(new Junction(200.0f, 150.0f));
        devList.add(new Junction(400.0f, 150.0f));
        devList.add(new ArrowedLine(Shape.colorGuide, new float[]{25.0f, 25.0f, 475.0f}, new float[]{425.0f, 250.0f, 250.0f}).withArrows(2, 2));
        // The gain runs from (25,225) down to (375,400), then turns back to y=375 at x=425.
        devList.add(new Line(-8355585, new float[]{25.0f, 375.0f, 425.0f}, new float[]{225.0f, 400.0f, 375.0f}));
        // The phase holds at y=325 up to x=350, then moves to y=275 by x=400. The two levels are
        // labelled −90° and −270°.
        devList.add(new Line(-16728064, new float[]{25.0f, 350.0f, 400.0f, 425.0f}, new float[]{325.0f, 325.0f, 275.0f, 275.0f}));
        // The guide at x=75 marks fz, with "R1 C1" under it at y=380.
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{75.0f, 75.0f}, new float[]{250.0f, 375.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{275.0f, 275.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{325.0f, 325.0f}));
        // These labels use Unicode escapes for the minus sign and the degree sign, while other
        // labels in this class type ° directly.
        devList.add(new TextLabel(435.0f, 325.0f, "\u221290\u00b0", 8));
        devList.add(new TextLabel(435.0f, 275.0f, "\u2212270\u00b0", 8));
        devList.add(new TextLabel(75.0f, 380.0f, "R1 C1", 2));
        devList.add(new TextLabel(75.0f, 225.0f, "fz", 2));
        return devList;
    }

    /**
     * R1 is the input resistor. In the feedback path, R2 and C1 share the y=150 row, and C2 sits
     * on a second row at y=100 between the junctions at x=200 and x=400. The sketch adds the
     * frequencies fz1, fp1 and fp0 around fc.
     */
    private static ArrayList buildType2Schematic() {
        ArrayList devList = new ArrayList();
        // The op-amp is raised to y=75 so both feedback rows fit below it.
        devList.add(new CompositeShape(250.0f, 75.0f, Shape.opAmp, "U1", 40.0f, -10.0f, "OpAmp", 40.0f, -100.0f));
        devList.add(new CompositeShape(125.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new CompositeShape(250.0f, 150.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new CompositeShape(350.0f, 150.0f, Shape.capacitorHorizontal, "C1", -25.0f, 10.0f, 0.0f, 10.0f));
        devList.add(new CompositeShape(350.0f, 100.0f, Shape.capacitorHorizontal, "C2", -25.0f, 10.0f, 0.0f, 10.0f));
        devList.add(new Line(new float[]{0.0f, 100.0f}, new float[]{150.0f, 150.0f}));
        // The amplifier-input wire drops from y=50 to the R2 row, and the wire after it feeds the
        // C2 row.
        devList.add(new Line(new float[]{200.0f, 200.0f, 225.0f}, new float[]{50.0f, 150.0f, 150.0f}));
        devList.add(new Line(new float[]{200.0f, 325.0f}, new float[]{100.0f, 100.0f}));
        // The output wire starts higher, at y=25, to match the raised op-amp, and passes both
        // output junctions.
        devList.add(new Line(new float[]{400.0f, 400.0f, 475.0f}, new float[]{25.0f, 150.0f, 150.0f}));
        devList.add(new Junction(200.0f, 100.0f));
        devList.add(new Junction(200.0f, 150.0f));
        devList.add(new Junction(400.0f, 100.0f));
        devList.add(new Junction(400.0f, 150.0f));
        devList.add(new ArrowedLine(Shape.colorGuide, new float[]{25.0f, 25.0f, 475.0f}, new float[]{425.0f, 250.0f, 250.0f}).withArrows(2, 2));
        // The gain is flat at y=400 to x=75, falls to y=350 at x=175 (fz1), stays flat through
        // x=325 (fp1), then falls to y=300 at x=425.
        devList.add(new Line(-8355585, new float[]{25.0f, 75.0f, 175.0f, 325.0f, 425.0f}, new float[]{400.0f, 400.0f, 350.0f, 350.0f, 300.0f}));
        // The phase moves back and forth between y=325 (180°) and y=275 (90°), with changes around
        // x=50–100, 150–200 and 300–350.
        devList.add(new Line(-16728064, new float[]{25.0f, 50.0f, 100.0f, 150.0f, 200.0f, 300.0f, 350.0f, 425.0f}, new float[]{325.0f, 325.0f, 275.0f, 275.0f, 325.0f, 325.0f, 275.0f, 275.0f}));
        // The vertical guides at x=75, 175 and 325 drop to where the gain line bends. The diagonal
        // guide from (175,350) to (375,250) continues the middle slope up to the axis at fp0.
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{75.0f, 75.0f}, new float[]{250.0f, 400.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{175.0f, 175.0f}, new float[]{250.0f, 350.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{325.0f, 325.0f}, new float[]{250.0f, 350.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{175.0f, 375.0f}, new float[]{350.0f, 250.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{375.0f, 375.0f}, new float[]{250.0f, 300.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{275.0f, 275.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{325.0f, 325.0f}));
        devList.add(new TextLabel(435.0f, 325.0f, "180°", 8));
        devList.add(new TextLabel(435.0f, 275.0f, "90°", 8));
        // The first arrow measures the flat gain from the axis to y=350 (A=R2/R1). The second
        // spans the gap between the two phase levels, y=275 to y=325, at x=250.
        devList.add(new ArrowedLine(Shape.colorGuide, 0.1f, new float[]{250.0f, 250.0f}, new float[]{250.0f, 350.0f}).withArrows(2, 2));
        devList.add(new ArrowedLine(Shape.colorGuide, 0.1f, new float[]{250.0f, 250.0f}, new float[]{275.0f, 325.0f}).withArrows(2, 2));
        devList.add(new TextLabel(175.0f, 225.0f, "fz1", 2));
        devList.add(new TextLabel(175.0f, 330.0f, "R2 C1", 2));
        devList.add(new TextLabel(250.0f, 225.0f, "fc", 2));
        devList.add(new TextLabel(325.0f, 225.0f, "fp1", 2));
        devList.add(new TextLabel(325.0f, 355.0f, "R2 C2", 2));
        devList.add(new TextLabel(375.0f, 225.0f, "fp0", 2));
        devList.add(new TextLabel(375.0f, 280.0f, "R1 C1", 2));
        devList.add(new TextLabel(245.0f, 280.0f, "A=R2/R1", 1));
        // The label states the relation C1 >> C2 that this sketch assumes.
        devList.add(new TextLabel(225.0f, 400.0f, "C1 >> C2", 2));
        return devList;
    }

    /**
     * Type 2 without C2. With no second feedback row, the op-amp returns to y=125 and there are
     * only two feedback junctions.
     */
    private static ArrayList buildType2aSchematic() {
        ArrayList devList = new ArrayList();
        devList.add(new CompositeShape(250.0f, 125.0f, Shape.opAmp, "U1", 40.0f, -10.0f, "OpAmp", 40.0f, -100.0f));
        devList.add(new CompositeShape(125.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new CompositeShape(250.0f, 150.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new CompositeShape(350.0f, 150.0f, Shape.capacitorHorizontal, "C1", -25.0f, 10.0f, 0.0f, 10.0f));
        devList.add(new Line(new float[]{0.0f, 100.0f}, new float[]{150.0f, 150.0f}));
        devList.add(new Line(new float[]{200.0f, 200.0f, 225.0f}, new float[]{100.0f, 150.0f, 150.0f}));
        devList.add(new Line(new float[]{400.0f, 400.0f, 475.0f}, new float[]{75.0f, 150.0f, 150.0f}));
        devList.add(new Junction(200.0f, 150.0f));
        devList.add(new Junction(400.0f, 150.0f));
        devList.add(new ArrowedLine(Shape.colorGuide, new float[]{25.0f, 25.0f, 475.0f}, new float[]{425.0f, 250.0f, 250.0f}).withArrows(2, 2));
        // With no fp1, the gain stays at y=350 from x=175 all the way to x=425.
        devList.add(new Line(-8355585, new float[]{25.0f, 75.0f, 175.0f, 425.0f}, new float[]{400.0f, 400.0f, 350.0f, 350.0f}));
        // After its change near x=150–200, the phase stays at y=325 (180°) to the end of the plot.
        devList.add(new Line(-16728064, new float[]{25.0f, 50.0f, 100.0f, 150.0f, 200.0f, 425.0f}, new float[]{325.0f, 325.0f, 275.0f, 275.0f, 325.0f, 325.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{75.0f, 75.0f}, new float[]{250.0f, 400.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{175.0f, 175.0f}, new float[]{250.0f, 350.0f}));
        // The diagonal guide still reaches from the end of the fz1 slope to the axis at x=375,
        // where fp0 is labelled.
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{175.0f, 375.0f}, new float[]{350.0f, 250.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{375.0f, 375.0f}, new float[]{250.0f, 300.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{275.0f, 275.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{325.0f, 325.0f}));
        devList.add(new TextLabel(435.0f, 325.0f, "180°", 8));
        devList.add(new TextLabel(435.0f, 275.0f, "90°", 8));
        devList.add(new ArrowedLine(Shape.colorGuide, 0.1f, new float[]{250.0f, 250.0f}, new float[]{250.0f, 350.0f}).withArrows(2, 2));
        devList.add(new ArrowedLine(Shape.colorGuide, 0.1f, new float[]{250.0f, 250.0f}, new float[]{275.0f, 325.0f}).withArrows(2, 2));
        devList.add(new TextLabel(175.0f, 225.0f, "fz1", 2));
        devList.add(new TextLabel(250.0f, 225.0f, "fc", 2));
        devList.add(new TextLabel(175.0f, 330.0f, "R2 C1", 2));
        devList.add(new TextLabel(375.0f, 225.0f, "fp0", 2));
        devList.add(new TextLabel(375.0f, 280.0f, "R1 C1", 2));
        devList.add(new TextLabel(245.0f, 280.0f, "A=R2/R1", 1));
        return devList;
    }

    /**
     * R2 (row y=150) and C1 (row y=100) are drawn side by side between the junctions at x=200 and
     * x=400, so the sketch has a single bend, fp1, after fc.
     */
    private static ArrayList buildType2bSchematic() {
        ArrayList devList = new ArrayList();
        // The op-amp is raised to y=75 to leave room for the two feedback rows, as in the type 2
        // layout.
        devList.add(new CompositeShape(250.0f, 75.0f, Shape.opAmp, "U1", 40.0f, -10.0f, "OpAmp", 40.0f, -100.0f));
        devList.add(new CompositeShape(125.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new CompositeShape(325.0f, 150.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new CompositeShape(350.0f, 100.0f, Shape.capacitorHorizontal, "C1", -25.0f, 10.0f, 0.0f, 10.0f));
        devList.add(new Line(new float[]{0.0f, 100.0f}, new float[]{150.0f, 150.0f}));
        devList.add(new Line(new float[]{200.0f, 200.0f, 300.0f}, new float[]{50.0f, 150.0f, 150.0f}));
        devList.add(new Line(new float[]{200.0f, 325.0f}, new float[]{100.0f, 100.0f}));
        devList.add(new Line(new float[]{400.0f, 400.0f, 475.0f}, new float[]{25.0f, 150.0f, 150.0f}));
        devList.add(new Junction(200.0f, 100.0f));
        devList.add(new Junction(200.0f, 150.0f));
        devList.add(new Junction(400.0f, 100.0f));
        devList.add(new Junction(400.0f, 150.0f));
        devList.add(new ArrowedLine(Shape.colorGuide, new float[]{25.0f, 25.0f, 475.0f}, new float[]{425.0f, 250.0f, 250.0f}).withArrows(2, 2));
        // The gain is flat at y=350 from x=25 to x=325 (fp1), then falls to y=300 at x=425.
        devList.add(new Line(-8355585, new float[]{25.0f, 325.0f, 425.0f}, new float[]{350.0f, 350.0f, 300.0f}));
        // The phase holds at y=325 (180°) to x=300, then moves to y=275 (90°) by x=350.
        devList.add(new Line(-16728064, new float[]{25.0f, 300.0f, 350.0f, 425.0f}, new float[]{325.0f, 325.0f, 275.0f, 275.0f}));
        // A single vertical guide at x=325 marks fp1, labelled "R2 C1" at y=355.
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{325.0f, 325.0f}, new float[]{250.0f, 350.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{275.0f, 275.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{325.0f, 325.0f}));
        devList.add(new TextLabel(435.0f, 325.0f, "180°", 8));
        devList.add(new TextLabel(435.0f, 275.0f, "90°", 8));
        devList.add(new ArrowedLine(Shape.colorGuide, 0.1f, new float[]{250.0f, 250.0f}, new float[]{250.0f, 350.0f}).withArrows(2, 2));
        devList.add(new TextLabel(250.0f, 225.0f, "fc", 2));
        devList.add(new TextLabel(325.0f, 225.0f, "fp1", 2));
        devList.add(new TextLabel(325.0f, 355.0f, "R2 C1", 2));
        devList.add(new TextLabel(245.0f, 280.0f, "A=R2/R1", 1));
        return devList;
    }

    /**
     * The input has R1 at y=150 and an R3–C1 branch at y=100 that joins it at x=50. The feedback
     * has R2 and C2 at y=150 and C3 at y=100. The sketch uses three phase levels and two pairs of
     * nearby break marks.
     */
    private static ArrayList buildType3Schematic() {
        ArrayList devList = new ArrayList();
        // The op-amp moves right to x=275 and up to y=75 to make room for the input branch and two
        // feedback rows.
        devList.add(new CompositeShape(275.0f, 75.0f, Shape.opAmp, "U1", 40.0f, -10.0f, "OpAmp", 40.0f, -100.0f));
        devList.add(new CompositeShape(75.0f, 100.0f, Shape.resistorHorizontal, "R3", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new CompositeShape(150.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new CompositeShape(275.0f, 150.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new CompositeShape(175.0f, 100.0f, Shape.capacitorHorizontal, "C1", -25.0f, 10.0f, 0.0f, 10.0f));
        devList.add(new CompositeShape(375.0f, 150.0f, Shape.capacitorHorizontal, "C2", -25.0f, 10.0f, 0.0f, 10.0f));
        devList.add(new CompositeShape(375.0f, 100.0f, Shape.capacitorHorizontal, "C3", -25.0f, 10.0f, 0.0f, 10.0f));
        devList.add(new Line(new float[]{0.0f, 125.0f}, new float[]{150.0f, 150.0f}));
        // This short vertical wire at x=50 connects the input line to the R3–C1 row. The junction
        // dot at (50,150) marks that joint.
        devList.add(new Line(new float[]{50.0f, 50.0f}, new float[]{100.0f, 150.0f}));
        devList.add(new Line(new float[]{225.0f, 225.0f, 250.0f}, new float[]{50.0f, 150.0f, 150.0f}));
        devList.add(new Line(new float[]{225.0f, 350.0f}, new float[]{100.0f, 100.0f}));
        devList.add(new Line(new float[]{425.0f, 425.0f, 475.0f}, new float[]{25.0f, 150.0f, 150.0f}));
        devList.add(new Junction(50.0f, 150.0f));
        devList.add(new Junction(225.0f, 100.0f));
        devList.add(new Junction(225.0f, 150.0f));
        devList.add(new Junction(425.0f, 100.0f));
        devList.add(new Junction(425.0f, 150.0f));
        devList.add(new ArrowedLine(Shape.colorGuide, new float[]{25.0f, 25.0f, 475.0f}, new float[]{425.0f, 250.0f, 250.0f}).withArrows(2, 2));
        // The gain falls from (25,425) to (175,350), holds to x=200, rises to y=400 at x=300,
        // holds to x=325, then falls to y=350 at x=425.
        devList.add(new Line(-8355585, new float[]{25.0f, 175.0f, 200.0f, 300.0f, 325.0f, 425.0f}, new float[]{425.0f, 350.0f, 350.0f, 400.0f, 400.0f, 350.0f}));
        // The phase goes from y=300 to y=275 by x=50, moves to y=350 by x=225 after a step at
        // 150–200, and returns to y=275 between x=275 and x=350.
        devList.add(new Line(-16728064, new float[]{25.0f, 50.0f, 150.0f, 200.0f, 225.0f, 275.0f, 350.0f, 425.0f}, new float[]{300.0f, 275.0f, 275.0f, 325.0f, 350.0f, 350.0f, 275.0f, 275.0f}));
        // The guides come in pairs: x=175 and 200 mark fz1 and fz2, and x=300 and 325 mark fp1 and
        // fp2, each dropping to the gain line.
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{175.0f, 175.0f}, new float[]{250.0f, 350.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{200.0f, 200.0f}, new float[]{250.0f, 350.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{300.0f, 300.0f}, new float[]{250.0f, 400.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{325.0f, 325.0f}, new float[]{250.0f, 400.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{175.0f, 375.0f}, new float[]{350.0f, 250.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{375.0f, 375.0f}, new float[]{250.0f, 300.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{275.0f, 275.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{325.0f, 325.0f}));
        // The third horizontal guide, at y=375, carries the 270° level, which only the type 3
        // sketches use.
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{375.0f, 375.0f}));
        devList.add(new TextLabel(435.0f, 275.0f, "90°", 8));
        devList.add(new TextLabel(435.0f, 325.0f, "180°", 8));
        devList.add(new TextLabel(435.0f, 375.0f, "270°", 8));
        // The longer arrow runs from the axis to y=375. The shorter one spans y=275 to y=350 at
        // the fc position.
        devList.add(new ArrowedLine(Shape.colorGuide, 0.1f, new float[]{250.0f, 250.0f}, new float[]{250.0f, 375.0f}).withArrows(2, 2));
        devList.add(new ArrowedLine(Shape.colorGuide, 0.1f, new float[]{250.0f, 250.0f}, new float[]{275.0f, 350.0f}).withArrows(2, 2));
        devList.add(new TextLabel(150.0f, 405.0f, "C2 >> C1, C2 >> C3", 2));
        devList.add(new TextLabel(175.0f, 225.0f, "fz1", 2));
        devList.add(new TextLabel(170.0f, 330.0f, "R1+R3 C1", 1));
        devList.add(new TextLabel(250.0f, 225.0f, "fc", 2));
        devList.add(new TextLabel(245.0f, 280.0f, "A=R2/R1", 1));
        // This label uses the three-argument TextLabel constructor, without the trailing integer
        // passed to the other labels.
        devList.add(new TextLabel(190.0f, 330.0f, "R2 C2"));
        devList.add(new TextLabel(200.0f, 255.0f, "fz2", 2));
        devList.add(new TextLabel(300.0f, 405.0f, "R3 C1", 1));
        devList.add(new TextLabel(300.0f, 225.0f, "fp1", 2));
        devList.add(new TextLabel(350.0f, 405.0f, "R2 C3", 2));
        devList.add(new TextLabel(325.0f, 255.0f, "fp2", 2));
        devList.add(new TextLabel(375.0f, 225.0f, "fp0", 2));
        devList.add(new TextLabel(375.0f, 280.0f, "R1 C2", 2));
        return devList;
    }

    /**
     * C1 is drawn on a row at y=100 that bridges R1 between the junctions at x=100 and x=200. The
     * feedback has R2 and C2 in series on one row. Two zeros (fz1, fz2), fc and fp0 are marked,
     * with fc moved to x=300.
     */
    private static ArrayList buildType3aSchematic() {
        ArrayList devList = new ArrayList();
        devList.add(new CompositeShape(250.0f, 125.0f, Shape.opAmp, "U1", 40.0f, -10.0f, "OpAmp", 40.0f, -100.0f));
        devList.add(new CompositeShape(125.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new CompositeShape(250.0f, 150.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, 0.0f, -35.0f));
        devList.add(new CompositeShape(150.0f, 100.0f, Shape.capacitorHorizontal, "C1", -25.0f, 10.0f, 0.0f, 10.0f));
        devList.add(new CompositeShape(350.0f, 150.0f, Shape.capacitorHorizontal, "C2", -25.0f, 10.0f, 0.0f, 10.0f));
        // The input wire reaches x=100, then climbs to the C1 row at y=100. The junction dots at
        // (100,150) and (200,100) close the bridge around R1.
        devList.add(new Line(new float[]{0.0f, 100.0f, 100.0f, 125.0f}, new float[]{150.0f, 150.0f, 100.0f, 100.0f}));
        devList.add(new Line(new float[]{200.0f, 200.0f, 225.0f}, new float[]{100.0f, 150.0f, 150.0f}));
        devList.add(new Line(new float[]{400.0f, 400.0f, 475.0f}, new float[]{75.0f, 150.0f, 150.0f}));
        devList.add(new Junction(100.0f, 150.0f));
        devList.add(new Junction(200.0f, 100.0f));
        devList.add(new Junction(200.0f, 150.0f));
        devList.add(new Junction(400.0f, 150.0f));
        devList.add(new ArrowedLine(Shape.colorGuide, new float[]{25.0f, 25.0f, 475.0f}, new float[]{425.0f, 250.0f, 250.0f}).withArrows(2, 2));
        // The gain falls from y=400 to y=350 between x=75 and x=175, holds to x=225, drops to
        // y=425 by x=375, and ends at y=412 at x=425.
        devList.add(new Line(-8355585, new float[]{25.0f, 75.0f, 175.0f, 225.0f, 375.0f, 400.0f, 425.0f}, new float[]{400.0f, 400.0f, 350.0f, 350.0f, 425.0f, 425.0f, 412.0f}));
        // The phase starts at y=325, rises to y=275 over x=50–100, holds to x=150, falls to y=375
        // at x=250, holds to x=350, and ends at y=300.
        devList.add(new Line(-16728064, new float[]{25.0f, 50.0f, 100.0f, 150.0f, 250.0f, 350.0f, 425.0f}, new float[]{325.0f, 325.0f, 275.0f, 275.0f, 375.0f, 375.0f, 300.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{75.0f, 75.0f}, new float[]{250.0f, 400.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{175.0f, 175.0f}, new float[]{250.0f, 350.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{225.0f, 225.0f}, new float[]{250.0f, 350.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{175.0f, 375.0f}, new float[]{350.0f, 250.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{375.0f, 375.0f}, new float[]{250.0f, 300.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{275.0f, 275.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{325.0f, 325.0f}));
        devList.add(new Line(Shape.colorGuide, 0.1f, new float[]{25.0f, 425.0f}, new float[]{375.0f, 375.0f}));
        devList.add(new TextLabel(435.0f, 275.0f, "90°", 8));
        devList.add(new TextLabel(435.0f, 325.0f, "180°", 8));
        devList.add(new TextLabel(435.0f, 375.0f, "270°", 8));
        // In this variant the measuring arrows sit at x=300, the fc position, instead of x=250.
        devList.add(new ArrowedLine(Shape.colorGuide, 0.1f, new float[]{300.0f, 300.0f}, new float[]{250.0f, 387.0f}).withArrows(2, 2));
        devList.add(new ArrowedLine(Shape.colorGuide, 0.1f, new float[]{300.0f, 300.0f}, new float[]{275.0f, 375.0f}).withArrows(2, 2));
        devList.add(new TextLabel(175.0f, 225.0f, "fz1", 2));
        devList.add(new TextLabel(170.0f, 330.0f, "R2 C2", 1));
        devList.add(new TextLabel(300.0f, 225.0f, "fc", 2));
        devList.add(new TextLabel(225.0f, 225.0f, "fz2", 2));
        devList.add(new TextLabel(255.0f, 330.0f, "R1 C1", 2));
        devList.add(new TextLabel(375.0f, 225.0f, "fp0", 2));
        devList.add(new TextLabel(375.0f, 280.0f, "R1 C2", 2));
        devList.add(new TextLabel(295.0f, 280.0f, "A=R2/R1", 1));
        // The label states the relation C2 >> C1 that this sketch assumes.
        devList.add(new TextLabel(200.0f, 400.0f, "C2 >> C1", 2));
        return devList;
    }

    /**
     * Builds the layout in code: the spinner on top and the schematic view filling the rest. It
     * then selects the configuration passed in the arguments.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Spinner spinner = new Spinner(activity);
        this.configSpinner = spinner;
        // The adapter lists the eight labels in configKeys order. Its positionOf method maps the
        // saved label back to a spinner position.
        NoteFragment.SafePositionAdapter safePositionAdapter = new NoteFragment.SafePositionAdapter(activity, getConfigLabels());
        spinner.setAdapter(safePositionAdapter);
        this.schematicView = new SchematicView(activity, null, false);
        LinearLayout layout = new LinearLayout(activity);
        // Orientation 1 is LinearLayout.VERTICAL, so the spinner sits above the schematic view.
        layout.setOrientation(1);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the spinner is full width and only as
        // tall as it needs to be.
        layout.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
        // A height of 0 with weight 1 gives the schematic view all the height the spinner leaves
        // over.
        layout.addView(this.schematicView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        // The listener is attached before the first selection is applied, so that selection
        // reaches onItemSelected, which is the only place the schematic view gets its content.
        spinner.setOnItemSelectedListener(this);
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments Bundle. The "sub" entry is looked up as a label, not as a key.
        spinner.setSelection(safePositionAdapter.positionOf(getArguments().getString("sub")));
        return layout;
    }

    // Positions follow the order of configKeys and getConfigLabels()
    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int i, long id) {
        // Each case builds a new shape list, so no drawing objects are shared between selections.
        // Position 5 gives the type 2 sketch, because "type2" comes after "type2a" and "type2b" in
        // configKeys.
        switch (i) {
            case 0:
                this.schematicView.setSchematic(buildProportionalSchematic());
                return;
            case 1:
                this.schematicView.setSchematic(buildIntegralSchematic());
                return;
            case 2:
                this.schematicView.setSchematic(buildDerivativeSchematic());
                return;
            case 3:
                this.schematicView.setSchematic(buildType2aSchematic());
                return;
            case 4:
                this.schematicView.setSchematic(buildType2bSchematic());
                return;
            case 5:
                this.schematicView.setSchematic(buildType2Schematic());
                return;
            case 6:
                this.schematicView.setSchematic(buildType3aSchematic());
                return;
            case 7:
                this.schematicView.setSchematic(buildType3Schematic());
                return;
            // Any other position leaves the schematic view showing whatever it had before.
            default:
                return;
        }
    }

    /**
     * With nothing selected, the current schematic is left as it is.
     */
    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
