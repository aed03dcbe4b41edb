/*
 * Shows a spinner of six modes above a schematic view, and redraws the view with a hand-placed
 * circuit drawing whenever the mode changes. onCreateView builds both widgets, registers the
 * fragment as the spinner's selection listener and selects the mode named by the "sub" argument.
 * onItemSelected then maps the selected position to one of six static builders. Each builder
 * returns a fresh list of drawing primitives (parts, wires, dots and text), which is handed to
 * SchematicView.setSchematic. One position index ties together the modeKeys order, the label slots
 * filled by buildModeLabels and the switch cases in onItemSelected. getNoteKey and getSubNote read
 * the spinner's current selection, so they depend on onCreateView having run first.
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
import drawing.Ellipse;
import drawing.Shape;
import drawing.Junction;
import drawing.TextLabel;
import drawing.Line;
import widgets.SchematicView;

import static model.UnitFormatter.formatFaradNoSpace;
import static model.UnitFormatter.formatPpmC;
import static model.UnitFormatter.formatResistanceNoUnit;
import static model.UnitFormatter.formatVolt;

import java.util.ArrayList;

/**
 * The fragment is its own spinner listener, so the spinner and the schematic view it updates live
 * in one object; both widget fields are assigned only in onCreateView.
 */
public final class SchematicFragment5 extends NoteFragment implements AdapterView.OnItemSelectedListener {

	/**
	 * Note keys indexed by spinner position. The same index is used by buildModeLabels and by the
	 * switch in onItemSelected, so inserting or reordering a key means changing all three
	 * together; for example index 3 pairs the key "muldiv" with the label from R.string.NoteMulDiv
	 * and with buildMuldivCircuit.
	 */
	private static final String modeKeys[] = {
			"logamp",
			"cube",
			"sqroot",
			"muldiv",
			"rms",
			"sqtocurr"
	};

    /**
     * Returns one label per key, fetched through TheApp.loadString on every call. The array length
     * comes from modeKeys, but the slots are filled by fixed index: with a seventh key, slot 6
     * would stay null, and with fewer than six keys the later assignments would throw
     * ArrayIndexOutOfBoundsException.
     */
    static String[] buildModeLabels() {

		String modeLabels[] = new String[modeKeys.length];
		
		// Each slot index here must equal the position of the matching key in modeKeys, since the
		// spinner shows these labels in array order.
		modeLabels[0] = TheApp.loadString(R.string.NoteLogExpAmp);
		modeLabels[1] = TheApp.loadString(R.string.NoteCube);
		modeLabels[2] = TheApp.loadString(R.string.NoteSqRoot);
		modeLabels[3] = TheApp.loadString(R.string.NoteMulDiv);
		modeLabels[4] = TheApp.loadString(R.string.NoteTrueRms);
		modeLabels[5] = TheApp.loadString(R.string.NoteSqToCurr);
		
		return modeLabels;
    }

	/**
	 * Stays null until onCreateView runs, so getNoteKey and getSubNote must not be called before
	 * the view exists.
	 */
	private Spinner modeSpinner = null;
	/**
	 * Receives a newly built primitive list on every spinner selection; the fragment keeps no
	 * other reference to the drawn schematic.
	 */
	private SchematicView schematicView;
	
	/**
	 * Looks the key up by the spinner's position, so the key follows the selection rather than the
	 * label text. The position must lie in 0 to 5; with no selection Android reports -1 and the
	 * array lookup throws.
	 */
	@Override
	final String getNoteKey() {
		return modeKeys[modeSpinner.getSelectedItemPosition()];
	}
	
	/**
	 * Returns the label text of the current selection, whereas getNoteKey returns the fixed key
	 * for the same position. The cast relies on the adapter holding the String labels passed in
	 * from buildModeLabels.
	 */
	@Override
	final String getSubNote() {
		return (String) modeSpinner.getSelectedItem();
	}
	
	/**
	 * Builds the view tree in code rather than from a layout resource: a vertical LinearLayout
	 * with the mode spinner on top and the schematic view below it.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		final Activity activity = getActivity();

		// A new spinner and adapter are made each time the view is created, so a recreated view
		// takes its starting mode from the "sub" argument again, not from an earlier widget.
		modeSpinner = new Spinner(activity);
		
		// The same adapter instance is used at the end of this method to turn the "sub" argument
		// into a starting position.
		final SafePositionAdapter adapter = new SafePositionAdapter(activity, buildModeLabels());
		modeSpinner.setAdapter(adapter);
		
		schematicView = new SchematicView(activity, null, true);
		
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);

        l.addView(modeSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
    													  	 LinearLayout.LayoutParams.WRAP_CONTENT));

        // Height 0 with weight 1.0 gives the schematic all the vertical space left after the
        // spinner's wrap-content height, so the drawing grows with the screen.
        l.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					  	  		 			                  0,
					  	  		 			                  1.0f));

        // The listener is attached before the starting selection is applied, so that selection is
        // reported to onItemSelected, which draws the first schematic without a separate call.
        modeSpinner.setOnItemSelectedListener(this);

		// Requires an arguments Bundle carrying a "sub" string; a fragment started without
		// arguments fails on the next line.
		final Bundle args = getArguments();
        // positionOf on the adapter built from buildModeLabels turns the "sub" string into the
        // spinner position to start from.
        modeSpinner.setSelection(adapter.positionOf(args.getString("sub")));
	        	        
		// The layout is returned without being added to container; the fragment machinery attaches
		// it.
		return l;
    }

	/**
	 * Puts two schematics in one list, stacked vertically: one in the band from about y -130 to
	 * 160 and one from about y 250 to 560, each with its own caption (NoteSchExp at y -100,
	 * NoteSchLog at y 275). Reference names such as V1, U1, Q1.1 and R1 repeat in both halves,
	 * with different values in some parts: R1 is 70e3 above and 100e3 below, and R5 is 10e3 above
	 * and 700e3 below. A new list is built on every call.
	 */
	private static ArrayList buildLogampCircuit() {
		// The raw list mixes CompositeShape, Junction, Line and TextLabel instances; its element
		// type is not checked.
		final ArrayList list = new ArrayList();
		// Local alias for the mirrored NPN shape array, used for the second transistor (Q1.2) of
		// each pair in both halves.
		final Shape npnVariantB[] = Shape.npnMirrored;
		
		// Each CompositeShape call passes a position, a shape, a reference text with a pair of
		// numbers, a value text with its own pair, and in some calls a trailing int. Values go
		// through the UnitFormatter helpers, so the printed text follows their formatting, for
		// example formatVolt(7.0) for V1.
		list.add(new CompositeShape(  50.0f,  50.0f, Shape.voltageSource, "V1", 30.0f, 10.0f, formatVolt(7.0), 30.0f, -20.0f));
		
		list.add(new CompositeShape( 200.0f, 100.0f, Shape.opAmp, "U1", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
		list.add(new CompositeShape( 600.0f, 100.0f, Shape.opAmp, "U2", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
	
		// Q1.1 and Q1.2 sit 100 apart on the same y, with Q1.1 using Shape.npn and Q1.2 the
		// mirrored alias; both pass the trailing 2.
		list.add(new CompositeShape( 400.0f, 125.0f, Shape.npn, "Q1.1", -20.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
		list.add(new CompositeShape( 500.0f, 125.0f, npnVariantB, "Q1.2", -20.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
	
		list.add(new CompositeShape(  75.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, formatResistanceNoUnit(70e3), 0.0f, -35.0f));
		// R2 at (325,-25) with value offset (0,-35) puts its value text at (325,-60); the "1%"
		// label at (325,-80) below is stacked 20 units beyond it.
		list.add(new CompositeShape( 325.0f, -25.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, formatResistanceNoUnit(15.7e3), 0.0f, -35.0f));
		// R3's value offset (20,-40) places its value at (420,-90); the "1%" at y -110 and the
		// formatPpmC(3500.0) text at y -130 continue that column in 20-unit steps.
		list.add(new CompositeShape( 400.0f, -50.0f, Shape.resistorVertical, "R3", 20.0f, -20.0f, formatResistanceNoUnit(1e3), 20.0f, -40.0f));
		list.add(new CompositeShape( 450.0f, 125.0f, Shape.resistorVertical, "R4", 10.0f, -80.0f, formatResistanceNoUnit(2e3), 10.0f, -100.0f));
		list.add(new CompositeShape( 675.0f, 150.0f, Shape.resistorHorizontal, "R5", 0.0f, 20.0f, formatResistanceNoUnit(10e3), 0.0f, -35.0f));
	
		list.add(new CompositeShape( 350.0f, 125.0f, Shape.capacitorHorizontal, "C1", -45.0f, 0.0f, formatFaradNoSpace(33e-12), -60.0f, -40.0f));
		
		list.add(new Junction(50.0f, 25.0f));
		list.add(new Junction(150.0f, 25.0f));
		list.add(new Junction(400.0f, -125.0f));
		list.add(new Junction(500.0f, 100.0f));
		list.add(new Junction(550.0f, 25.0f));
		
		// Line vertices come as parallel x and y arrays of equal length; for example the wire at
		// (750,50), (750,150), (850,150) is an L-shaped run to the output.
		list.add(new Line(new float[] {  50.0f,  50.0f }, new float[] {  75.0f, 150.0f }));
		// Horizontal wire along y -25 from x 0 to 300; the Vi label at (0,-50) sits 25 units from
		// its left end.
		list.add(new Line(new float[] {   0.0f, 300.0f }, new float[] { -25.0f, -25.0f }));
		list.add(new Line(new float[] { 750.0f, 750.0f, 850.0f}, new float[] { 50.0f, 150.0f, 150.0f }));
		list.add(new Line(new float[] { 150.0f, 150.0f, 350.0f}, new float[] { 75.0f, 150.0f, 150.0f }));
		list.add(new Line(new float[] { 350.0f, 350.0f, 450.0f}, new float[] { 75.0f, 50.0f, 50.0f }));
		list.add(new Line(new float[] { 400.0f, 400.0f }, new float[] { -25.0f, 100.0f }));
		list.add(new Line(new float[] { 550.0f,550.0f, 650.0f }, new float[] {75.0f, 150.0f, 150.0f }));

		// Connection dots sit on wire bends and branch points; for example (150,150) is the bend
		// of the wire (150,75)-(150,150)-(350,150) added above.
		list.add(new Junction(  150.0f, 150.0f)); // dots indicating connections
		list.add(new Junction(  350.0f, 50.0f));
		list.add(new Junction(  350.0f, 150.0f));
		list.add(new Junction(  400.0f, -25.0f));
		list.add(new Junction(  450.0f, 150.0f));
		list.add(new Junction(  550.0f, 150.0f));
		list.add(new Junction(  750.0f, 150.0f));
		
		list.add(new TextLabel( 325.0f, -80.0f, "1%"));
		list.add(new TextLabel( 420.0f, -110.0f, "1%"));
		list.add(new TextLabel( 420.0f, -130.0f, formatPpmC(3500.0)));
		list.add(new TextLabel(   0.0f, -50.0f, TheApp.loadString(R.string.NoteSchVi)));
		// Edge labels sit 10 units past the wire they name: Vo at (800,160) against the segment
		// from (750,150) to (850,150).
		list.add(new TextLabel( 800.0f, 160.0f, TheApp.loadString(R.string.NoteSchVo)));
		list.add(new TextLabel( 100.0f, -100.0f, TheApp.loadString(R.string.NoteSchExp)));

		// Second schematic begins here. Its V1 stands at the right edge (850,450) and uses
		// negative x offsets (-60) for both texts, where the first half's V1 uses +30.
		list.add(new CompositeShape( 850.0f, 450.0f, Shape.voltageSource, "V1", -60.0f, 10.0f, formatVolt(7.0), -60.0f, -20.0f));
		
		list.add(new CompositeShape( 200.0f, 450.0f, Shape.opAmp, "U1", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
		// U2 uses Shape.opAmpMirrored with the trailing 1, and its reference offset -80 is
		// negative where the plain op amps use +40.
		list.add(new CompositeShape( 700.0f, 500.0f, Shape.opAmpMirrored, "U2", -80.0f, -10.0f, TheApp.loadString(R.string.LblOA), -50.0f, -100.0f, 1));
	
		list.add(new CompositeShape( 400.0f, 525.0f, Shape.npn, "Q1.1", -20.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
		list.add(new CompositeShape( 500.0f, 525.0f, npnVariantB, "Q1.2", -20.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
	
		list.add(new CompositeShape(  75.0f, 550.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, formatResistanceNoUnit(100e3), 0.0f, -35.0f));
		// R2 moves to (375,400); its value text at (375,365) and the "1%" at (375,345) keep the
		// same 20-unit gap as in the first half.
		list.add(new CompositeShape( 375.0f, 400.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, formatResistanceNoUnit(15.7e3), 0.0f, -35.0f));
		list.add(new CompositeShape( 500.0f, 375.0f, Shape.resistorVertical, "R3", 20.0f, -20.0f, formatResistanceNoUnit(1e3), 20.0f, -40.0f));
		list.add(new CompositeShape( 450.0f, 525.0f, Shape.resistorVertical, "R4", -20.0f, -100.0f, formatResistanceNoUnit(2e3), 10.0f, -100.0f));
		list.add(new CompositeShape( 775.0f, 550.0f, Shape.resistorHorizontal, "R5", 0.0f, 20.0f, formatResistanceNoUnit(700e3), 0.0f, -35.0f));
	
		list.add(new CompositeShape( 350.0f, 525.0f, Shape.capacitorHorizontal, "C1", -45.0f, 0.0f, formatFaradNoSpace(220e-12), -70.0f, -40.0f));
		// C2 appears only in this lower schematic, beside C1.
		list.add(new CompositeShape( 550.0f, 525.0f, Shape.capacitorHorizontal, "C2", 10.0f, 0.0f, formatFaradNoSpace(33e-12), 10.0f, -40.0f));
		
		list.add(new Junction(150.0f, 375.0f));
		list.add(new Junction(400.0f, 500.0f));
		list.add(new Junction(500.0f, 300.0f));
		list.add(new Junction(750.0f, 425.0f));
		list.add(new Junction(850.0f, 425.0f));
		
		list.add(new Line(new float[] {   0.0f, 50.0f}, new float[] { 550.0f, 550.0f }));
		list.add(new Line(new float[] { 350.0f, 350.0f, 850.0f }, new float[] { 475.0f, 250.0f, 250.0f }));
		list.add(new Line(new float[] { 850.0f, 850.0f}, new float[] { 475.0f, 550.0f }));
		// Four-vertex wire: (0,425), (150,425), (150,550), (350,550); the dots at (150,425) and
		// (150,550) mark its two branch points.
		list.add(new Line(new float[] {   0.0f, 150.0f, 150.0f, 350.0f }, new float[] { 425.0f, 425.0f, 550.0f, 550.0f }));
		list.add(new Line(new float[] { 450.0f, 550.0f, 550.0f }, new float[] { 450.0f, 450.0f, 475.0f }));
		list.add(new Line(new float[] { 450.0f, 500.0f, 500.0f }, new float[] { 400.0f, 400.0f, 500.0f }));
		list.add(new Line(new float[] { 550.0f, 750.0f, 750.0f }, new float[] { 550.0f, 550.0f, 475.0f }));

		list.add(new Junction(  150.0f, 425.0f)); // dots indicating connections
		list.add(new Junction(  150.0f, 550.0f));
		list.add(new Junction(  350.0f, 400.0f));
		list.add(new Junction(  350.0f, 550.0f));
		list.add(new Junction(  450.0f, 550.0f));
		list.add(new Junction(  500.0f, 400.0f));
		list.add(new Junction(  550.0f, 450.0f));
		list.add(new Junction(  550.0f, 550.0f));
		list.add(new Junction(  750.0f, 550.0f));
		
		list.add(new TextLabel( 375.0f, 345.0f, "1%"));
		list.add(new TextLabel( 520.0f, 315.0f, "1%"));
		// Same stacking as the first half: R3 at (500,375) gets its value at (520,335), then "1%"
		// at y 315 and the ppm text at y 295.
		list.add(new TextLabel( 520.0f, 295.0f, formatPpmC(3500.0)));
		list.add(new TextLabel(   0.0f, 560.0f, TheApp.loadString(R.string.NoteSchVi)));
		// NoteSchCurri at (0,435) names the wire along y 425 that starts at x 0, while Vi at
		// (0,560) names the stub along y 550.
		list.add(new TextLabel(   0.0f, 435.0f, TheApp.loadString(R.string.NoteSchCurri)));
		list.add(new TextLabel( 800.0f, 260.0f, TheApp.loadString(R.string.NoteSchVo)));
		list.add(new TextLabel( 100.0f, 275.0f, TheApp.loadString(R.string.NoteSchLog)));
		
		return list;
	}

	/**
	 * Also holds two stacked schematics laid out like buildLogampCircuit, but the upper one uses
	 * V2, U3, U4, Q2.1, Q2.2, R7 to R12 and C3 while the lower one keeps V1, U1, U2, Q1.1, Q1.2,
	 * R1 to R6, C1 and C2, so each reference appears once across the list. The upper half carries
	 * only a Vo label and the lower half the Vi and NoteSchCurri labels; neither half has a
	 * caption text like the log-amp builder's.
	 */
	private static ArrayList buildCubeCircuit() {
		final ArrayList list = new ArrayList();
		final Shape npnVariantB[] = Shape.npnMirrored;
		
		list.add(new CompositeShape(  50.0f,  75.0f, Shape.voltageSource, "V2", 30.0f, 10.0f, formatVolt(15.0), 30.0f, -20.0f));
		
		list.add(new CompositeShape( 200.0f, 100.0f, Shape.opAmp, "U3", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
		list.add(new CompositeShape( 600.0f, 100.0f, Shape.opAmp, "U4", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
	
		// Q2.1 uses Shape.npnFlipped, and its texts move with it: reference offset (10,10) and
		// part-name offset (0,-50) instead of (-20,55) and (0,35).
		list.add(new CompositeShape( 400.0f, 175.0f, Shape.npnFlipped, "Q2.1", 10.0f, 10.0f, "NPN", 0.0f, -50.0f, 2));
		list.add(new CompositeShape( 500.0f, 125.0f, npnVariantB, "Q2.2", -20.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
	
		list.add(new CompositeShape( 350.0f, 375.0f, Shape.resistorVertical, "R7", -40.0f, -80.0f, formatResistanceNoUnit(4.55e3), -40.0f, -100.0f));
		list.add(new CompositeShape( 425.0f, 300.0f, Shape.resistorHorizontal, "R8", 0.0f, 20.0f, formatResistanceNoUnit(1e3), 0.0f, -35.0f));
		list.add(new CompositeShape(  75.0f, 150.0f, Shape.resistorHorizontal, "R9", 0.0f, 20.0f, formatResistanceNoUnit(1500e3), 30.0f, 20.0f));
		// R10 puts its reference at offset (0,-35) and its value at (40,-35), so both texts sit on
		// one row beside each other, unlike R9 just below it.
		list.add(new CompositeShape(  75.0f,  25.0f, Shape.resistorHorizontal, "R10", 0.0f, -35.0f, formatResistanceNoUnit(1500e3), 40.0f, -35.0f));
		list.add(new CompositeShape( 450.0f, 125.0f, Shape.resistorVertical, "R11", -60.0f, -30.0f, formatResistanceNoUnit(2e3), -60.0f, -50.0f));
		list.add(new CompositeShape( 675.0f, 150.0f, Shape.resistorHorizontal, "R12", 0.0f, 20.0f, formatResistanceNoUnit(10e3), 0.0f, -35.0f));
	
		list.add(new CompositeShape( 350.0f, 125.0f, Shape.capacitorHorizontal, "C3", -45.0f, 0.0f, formatFaradNoSpace(20e-12), -60.0f, -40.0f));
		
		list.add(new Junction(50.0f, 25.0f));
		list.add(new Junction(500.0f, 100.0f));
		list.add(new Junction(550.0f, 25.0f));
		
		// The source V2's two short wires at x 50 run from y 100 to 150 and from 25 to 50, and the
		// dot at (50,25) marks the upper end.
		list.add(new Line(new float[] { 50.0f, 50.0f }, new float[] { 100.0f, 150.0f }));
		list.add(new Line(new float[] { 50.0f, 50.0f }, new float[] {  25.0f, 50.0f }));
		list.add(new Line(new float[] { 750.0f, 750.0f, 850.0f }, new float[] { 50.0f, 150.0f, 150.0f }));
		list.add(new Line(new float[] { 150.0f, 150.0f, 350.0f }, new float[] { 75.0f, 150.0f, 150.0f }));
		list.add(new Line(new float[] { 350.0f, 350.0f, 450.0f }, new float[] { 75.0f, 50.0f, 50.0f }));
		list.add(new Line(new float[] { 550.0f, 550.0f, 650.0f }, new float[] { 75.0f, 150.0f, 150.0f }));
		list.add(new Line(new float[] { 350.0f, 400.0f, 400.0f }, new float[] { 300.0f, 300.0f, 200.0f }));
	
		list.add(new Junction(  50.0f, 25.0f)); // dots indicating connections
		list.add(new Junction( 150.0f, 150.0f));
		list.add(new Junction( 350.0f, 50.0f));
		list.add(new Junction( 350.0f, 150.0f));
		list.add(new Junction( 400.0f, 300.0f));
		list.add(new Junction( 450.0f, 150.0f));
		list.add(new Junction( 550.0f, 150.0f));
		list.add(new Junction( 750.0f, 150.0f));
				
		// "1%" marks: (310,255) is 20 units past R7's value text at (310,275), from its (-40,-100)
		// offset on (350,375); (425,245) is 20 past R8's value at (425,265); (75,115) is 35 from
		// R9's position.
		list.add(new TextLabel(  75.0f, 115.0f, "1%"));
		list.add(new TextLabel( 310.0f, 255.0f, "1%"));
		list.add(new TextLabel( 425.0f, 245.0f, "1%"));
		list.add(new TextLabel( 800.0f, 160.0f, TheApp.loadString(R.string.NoteSchVo)));

		// Lower schematic; R5 and R6 here are both 1500e3, matching R9 and R10 in the upper half.
		list.add(new CompositeShape( 850.0f, 450.0f, Shape.voltageSource, "V1", -60.0f, 10.0f, formatVolt(15.0), -70.0f, -20.0f));
		
		list.add(new CompositeShape( 200.0f, 450.0f, Shape.opAmp, "U1", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
		list.add(new CompositeShape( 700.0f, 500.0f, Shape.opAmpMirrored, "U2", -80.0f, -10.0f, TheApp.loadString(R.string.LblOA), -50.0f, -100.0f, 1));
	
		list.add(new CompositeShape( 400.0f, 525.0f, Shape.npn, "Q1.1", -20.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
		list.add(new CompositeShape( 500.0f, 525.0f, npnVariantB, "Q1.2", -20.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
	
		list.add(new CompositeShape(  75.0f, 550.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, formatResistanceNoUnit(100e3), 0.0f, -35.0f));
		list.add(new CompositeShape( 375.0f, 400.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, formatResistanceNoUnit(15.7e3), 0.0f, -35.0f));
		list.add(new CompositeShape( 500.0f, 375.0f, Shape.resistorVertical, "R3", 20.0f, -20.0f, formatResistanceNoUnit(1e3), 20.0f, -40.0f));
		list.add(new CompositeShape( 450.0f, 525.0f, Shape.resistorVertical, "R4", -20.0f, -100.0f, formatResistanceNoUnit(2e3), 10.0f, -100.0f));
		list.add(new CompositeShape( 775.0f, 550.0f, Shape.resistorHorizontal, "R5", 0.0f, 20.0f, formatResistanceNoUnit(1500e3), 0.0f, -35.0f));
		// R6 at (750,400) is absent from the log-amp version of this lower schematic, and the dot
		// at (750,325) takes the place of the one at (750,425) there.
		list.add(new CompositeShape( 750.0f, 400.0f, Shape.resistorVertical, "R6", 20.0f, -20.0f, formatResistanceNoUnit(1500e3), 20.0f, -40.0f));
	
		list.add(new CompositeShape( 350.0f, 525.0f, Shape.capacitorHorizontal, "C1", -45.0f, 0.0f, formatFaradNoSpace(300e-12), -70.0f, -40.0f));
		list.add(new CompositeShape( 550.0f, 525.0f, Shape.capacitorHorizontal, "C2", 10.0f, 0.0f, formatFaradNoSpace(20e-12), 10.0f, -40.0f));
		
		list.add(new Junction(150.0f, 375.0f));
		list.add(new Junction(400.0f, 500.0f));
		list.add(new Junction(500.0f, 300.0f));
		list.add(new Junction(750.0f, 325.0f));
		list.add(new Junction(850.0f, 425.0f));
		
		list.add(new Line(new float[] {   0.0f, 50.0f }, new float[] { 550.0f,550.0f }));
		// Where the log-amp lower half runs a wire (350,475)-(350,250)-(850,250), this one only
		// joins (350,400) to (350,475).
		list.add(new Line(new float[] { 350.0f, 350.0f }, new float[] { 400.0f, 475.0f }));
		list.add(new Line(new float[] { 850.0f, 850.0f }, new float[] { 475.0f, 550.0f }));
		list.add(new Line(new float[] {   0.0f, 150.0f, 150.0f, 350.0f }, new float[] { 425.0f, 425.0f, 550.0f, 550.0f }));
		list.add(new Line(new float[] { 450.0f, 550.0f, 550.0f }, new float[] { 450.0f, 450.0f, 475.0f }));
		list.add(new Line(new float[] { 450.0f, 500.0f, 500.0f }, new float[] { 400.0f, 400.0f, 500.0f }));
		list.add(new Line(new float[] { 550.0f, 750.0f, 750.0f }, new float[] { 550.0f, 550.0f, 475.0f }));
	
		list.add(new Junction( 150.0f, 425.0f)); // dots indicating connections
		list.add(new Junction( 150.0f, 550.0f));
		list.add(new Junction( 350.0f, 400.0f));
		list.add(new Junction( 350.0f, 550.0f));
		list.add(new Junction( 450.0f, 550.0f));
		list.add(new Junction( 500.0f, 300.0f));
		list.add(new Junction( 500.0f, 400.0f));
		list.add(new Junction( 550.0f, 450.0f));
		list.add(new Junction( 550.0f, 550.0f));
		list.add(new Junction( 750.0f, 550.0f));
				
		list.add(new TextLabel( 375.0f, 345.0f, "1%"));
		list.add(new TextLabel( 520.0f, 315.0f, "1%"));
		// "1%" at (775,495) is 20 units past R5's value text at (775,515).
		list.add(new TextLabel( 775.0f, 495.0f, "1%"));
		list.add(new TextLabel(   0.0f, 560.0f, TheApp.loadString(R.string.NoteSchVi)));
		list.add(new TextLabel(   0.0f, 435.0f, TheApp.loadString(R.string.NoteSchCurri)));

		return list;
	}

	/**
	 * Draws a single schematic with op amps U1 to U3, transistors Q1 to Q4, diodes D1 and D2,
	 * resistors R1 to R11, capacitors C1 to C3 and the source V1. Vi enters at x 0 and Vo leaves
	 * at x 975, both along y 150. A new list is built on every call.
	 */
	private static ArrayList buildSqrootCircuit() {

		final ArrayList list = new ArrayList();

		final Shape npnVariantB[] = Shape.npnMirrored;
		
		list.add(new CompositeShape( 200.0f, 125.0f, Shape.opAmp, "U1", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
		list.add(new CompositeShape( 500.0f, 125.0f, Shape.opAmp, "U2", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
		list.add(new CompositeShape( 775.0f, 125.0f, Shape.opAmp, "U3", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
	
		// Q1 and Q3 use Shape.npn and Q2 and Q4 the mirrored alias; Q3's part-name offset (0,-50)
		// moves its text to the other side of the symbol, where the others use (0,35).
		list.add(new CompositeShape( 200.0f, 225.0f, Shape.npn, "Q1", -15.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
		list.add(new CompositeShape( 400.0f, 225.0f, npnVariantB, "Q2", -15.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
		list.add(new CompositeShape( 600.0f, 275.0f, Shape.npn, "Q3", -15.0f, 35.0f, "NPN", 0.0f, -50.0f, 2));
		list.add(new CompositeShape( 725.0f, 275.0f, npnVariantB, "Q4", -15.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
	
		// Diodes use the shorter CompositeShape form: a reference text and two coordinate pairs,
		// but no value string.
		list.add(new CompositeShape( 225.0f, 200.0f, Shape.diode, "D1", 10.0f, 25.0f, 0.0f, 25.0f));
		list.add(new CompositeShape( 675.0f, 250.0f, Shape.diodeReversed, "D2", -10.0f, 25.0f, 0.0f, 25.0f));
	
		list.add(new CompositeShape(  75.0f, 150.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, formatResistanceNoUnit(10e3), 0.0f, -35.0f));
		list.add(new CompositeShape( 150.0f,  25.0f, Shape.resistorVertical, "R2", 20.0f, -25.0f, formatResistanceNoUnit(10e3), 20.0f, -45.0f));
		list.add(new CompositeShape( 350.0f, 225.0f, Shape.resistorVertical, "R3", 10.0f, -70.0f, formatResistanceNoUnit(1e3), 10.0f, -90.0f));
		list.add(new CompositeShape( 450.0f, 325.0f, Shape.resistorVertical, "R4", 20.0f, -20.0f, formatResistanceNoUnit(150e3), 20.0f, -40.0f));
		list.add(new CompositeShape( 400.0f, 125.0f, Shape.resistorVertical, "R5", 20.0f, -30.0f, formatResistanceNoUnit(20e3), 20.0f, -50.0f));
		list.add(new CompositeShape( 400.0f,  25.0f, Shape.resistorVertical, "R6", 20.0f, -25.0f, formatResistanceNoUnit(20e3), 20.0f, -45.0f));
		list.add(new CompositeShape( 475.0f, 350.0f, Shape.resistorHorizontal, "R7", -10.0f, 20.0f, formatResistanceNoUnit(150e3), 25.0f, 20.0f));
		list.add(new CompositeShape( 575.0f, 350.0f, Shape.resistorHorizontal, "R8", -10.0f, 20.0f, formatResistanceNoUnit(20e3), 25.0f, 20.0f));
		list.add(new CompositeShape( 650.0f, 225.0f, Shape.resistorVertical, "R9", 20.0f, -20.0f, formatResistanceNoUnit(1e3), 20.0f, -40.0f));
		list.add(new CompositeShape( 725.0f,  25.0f, Shape.resistorVertical, "R10", 20.0f, -25.0f, formatResistanceNoUnit(10e3), 20.0f, -45.0f));
		list.add(new CompositeShape( 800.0f, 300.0f, Shape.resistorHorizontal, "R11", 0.0f, 20.0f, formatResistanceNoUnit(10e3), 0.0f, -35.0f));
	
		list.add(new CompositeShape( 300.0f, 150.0f, Shape.capacitorVertical, "C1", 0.0f, 25.0f, formatFaradNoSpace(300e-12), -15.0f, -40.0f));
		list.add(new CompositeShape( 600.0f, 150.0f, Shape.capacitorVertical, "C2", 0.0f, 25.0f, formatFaradNoSpace(300e-12), -15.0f, -40.0f));
		list.add(new CompositeShape( 875.0f, 150.0f, Shape.capacitorVertical, "C3", 0.0f, 25.0f, formatFaradNoSpace(30e-12), -10.0f, -40.0f));
		
		list.add(new CompositeShape( 350.0f, 325.0f, Shape.voltageSource, "V1", -60.0f, 10.0f, formatVolt(15.0), -70.0f, -20.0f));
		
		list.add(new Junction(150.0f, -50.0f));
		list.add(new Junction(200.0f, 200.0f));
		list.add(new Junction(350.0f, 300.0f));
		list.add(new Junction(400.0f, -50.0f));
		// This dot alone passes an explicit size of 6 and Shape.colorOutline to Junction, unlike
		// the default dots around it.
		list.add(new Junction(650.0f, 350.0f, 6, Shape.colorOutline));
		list.add(new Junction(725.0f, -50.0f));
		list.add(new Junction(725.0f, 250.0f));
		
		// Input and output stubs share y 150: (0,150)-(50,150) on the left and (925,150)-(975,150)
		// on the right, matching the Vi label at (0,160) and Vo at (935,160).
		list.add(new Line(new float[] {   0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
		list.add(new Line(new float[] { 925.0f, 975.0f }, new float[] { 150.0f, 150.0f }));
		list.add(new Line(new float[] { 150.0f, 275.0f }, new float[] { 150.0f, 150.0f }));
		list.add(new Line(new float[] { 150.0f, 150.0f }, new float[] { 100.0f, 250.0f }));
		list.add(new Line(new float[] { 350.0f, 350.0f }, new float[] {  75.0f, 150.0f }));
		list.add(new Line(new float[] { 250.0f, 350.0f }, new float[] { 250.0f, 250.0f }));
		list.add(new Line(new float[] { 275.0f, 275.0f }, new float[] { 200.0f, 250.0f }));
		list.add(new Line(new float[] { 350.0f, 450.0f }, new float[] { 350.0f, 350.0f }));
		// Four-vertex wire (400,150), (400,200), (450,200), (450,250); the dots at (400,200) and
		// (450,250) mark where it meets other wires.
		list.add(new Line(new float[] { 400.0f, 400.0f, 450.0f, 450.0f }, new float[] { 150.0f, 200.0f, 200.0f, 250.0f }));
		list.add(new Line(new float[] { 400.0f, 450.0f }, new float[] {  50.0f, 50.0f }));
		list.add(new Line(new float[] { 450.0f, 450.0f, 550.0f, 550.0f }, new float[] { 100.0f, 150.0f, 150.0f, 350.0f }));
		list.add(new Line(new float[] { 550.0f, 600.0f }, new float[] { 250.0f, 250.0f }));
		list.add(new Line(new float[] { 650.0f, 650.0f }, new float[] {  75.0f, 150.0f }));
		list.add(new Line(new float[] { 550.0f, 575.0f }, new float[] { 150.0f, 150.0f }));
		list.add(new Line(new float[] { 650.0f, 650.0f, 675.0f }, new float[] { 225.0f, 300.0f, 300.0f }));
		list.add(new Line(new float[] { 725.0f, 725.0f, 850.0f }, new float[] { 100.0f, 150.0f, 150.0f }));
		list.add(new Line(new float[] { 775.0f, 775.0f }, new float[] { 150.0f, 300.0f }));
		// Runs (875,300), (925,300), (925,75); the dot at (925,150) marks where the output stub to
		// (975,150) branches from it.
		list.add(new Line(new float[] { 875.0f, 925.0f, 925.0f }, new float[] { 300.0f, 300.0f, 75.0f }));
	
		list.add(new Junction( 150.0f, 150.0f)); // dots indicating connections
		list.add(new Junction( 200.0f, 200.0f));
		list.add(new Junction( 275.0f, 250.0f));
		list.add(new Junction( 350.0f, 250.0f));
		list.add(new Junction( 350.0f, 150.0f));
		list.add(new Junction( 400.0f, 50.0f));
		list.add(new Junction( 400.0f, 200.0f));
		list.add(new Junction( 450.0f, 250.0f));
		list.add(new Junction( 450.0f, 350.0f));
		list.add(new Junction( 550.0f, 150.0f));
		list.add(new Junction( 550.0f, 250.0f));
		list.add(new Junction( 550.0f, 300.0f));
		list.add(new Junction( 550.0f, 350.0f));
		list.add(new Junction( 650.0f, 150.0f));
		list.add(new Junction( 650.0f, 250.0f));
		list.add(new Junction( 650.0f, 300.0f));
		list.add(new Junction( 725.0f, 250.0f));
		list.add(new Junction( 775.0f, 150.0f));
		list.add(new Junction( 775.0f, 300.0f));
		list.add(new Junction( 925.0f, 150.0f));
				
		list.add(new TextLabel(   0.0f, 160.0f, TheApp.loadString(R.string.NoteSchVi)));
		list.add(new TextLabel( 935.0f, 160.0f, TheApp.loadString(R.string.NoteSchVo)));

		return list;
	}

	/**
	 * Draws one schematic with op amps U1 to U4, transistors Q1 to Q4, seven resistors and
	 * capacitors C1 to C4. Labels X and Y stand on the left edge, Z and Vo on the right edge, and
	 * the transfer formula is printed as text. Coordinates here are int literals, which Java
	 * widens to float both in the constructor calls and in the float[] initializers.
	 */
	private static ArrayList buildMuldivCircuit() {

		final ArrayList list = new ArrayList();

		list.add(new CompositeShape( 200, 350, Shape.opAmp, "U1", 40, -10, TheApp.loadString(R.string.LblOA), 80.0f, -80.0f));
		list.add(new CompositeShape( 300, 125, Shape.opAmp, "U2", 40, -10, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
		list.add(new CompositeShape( 700, 350, Shape.opAmpMirrored, "U3", -70.0f, -10, TheApp.loadString(R.string.LblOA), -50.0f, -100.0f, 1));
		list.add(new CompositeShape( 600, 125, Shape.opAmp, "U4", 40, -10, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
	
		list.add(new CompositeShape( 200, 450, Shape.npn, "Q1", -15, 55, "NPN", 0, 35, 2));
		list.add(new CompositeShape( 400, 275, Shape.npnFlipped, "Q2", 10, 10, "NPN", 0, -50, 2));
		// Q2 and Q3 are the turned transistor, unlike the mirrored second transistors of the
		// other builders.
		list.add(new CompositeShape( 500, 275, Shape.npnFlipped, "Q3", 10, 10, "NPN", 0, -50, 2));
		list.add(new CompositeShape( 700, 450, Shape.npnMirrored, "Q4", -15, 55, "NPN", 0, 35, 2));
	
		list.add(new CompositeShape(  75, 325, Shape.resistorHorizontal, "R1", 0, 20, formatResistanceNoUnit(50e3), 0, -35));
		list.add(new CompositeShape(  75, 150, Shape.resistorHorizontal, "R2", 0, 20, formatResistanceNoUnit(50e3), 0, -35));
		list.add(new CompositeShape( 350, 450, Shape.resistorVertical, "R3", -50, -20, formatResistanceNoUnit(3e3), -50, -40));
		list.add(new CompositeShape( 450, 225, Shape.resistorVertical, "R4", 20, -20, formatResistanceNoUnit(3e3), 20, -40));
		list.add(new CompositeShape( 550, 450, Shape.resistorVertical, "R5", 20, -20, formatResistanceNoUnit(3e3), 20, -40));
		// The reference is the literal text "R6*", while the formula label names the part as R6.
		list.add(new CompositeShape( 575, 200, Shape.resistorHorizontal, "R6*", 0, 20, formatResistanceNoUnit(50e3), 0, -35));
		list.add(new CompositeShape( 775, 325, Shape.resistorHorizontal, "R7", 0, 20, formatResistanceNoUnit(50e3), 0, -35));
	
		list.add(new CompositeShape( 300, 375, Shape.capacitorVertical, "C1", -30, 10, formatFaradNoSpace(300e-12), -15, -40));
		list.add(new CompositeShape( 400, 150, Shape.capacitorVertical, "C2", 0, 25, formatFaradNoSpace(300e-12), -15, -40));
		list.add(new CompositeShape( 575, 375, Shape.capacitorVertical, "C3", 30, 10, formatFaradNoSpace(300e-12), -15, -40));
		list.add(new CompositeShape( 700, 150, Shape.capacitorVertical, "C4", 0, 25, formatFaradNoSpace(300e-12), -15, -40));
		
		list.add(new Junction(150, 275));
		list.add(new Junction(200, 425));
		list.add(new Junction(250, 50));
		list.add(new Junction(550, 50));
		list.add(new Junction(700, 425));
		list.add(new Junction(750, 275));
		
		// The four edge stubs: X along y 325 and Y along y 150 start at x 0, and Z along y 325 and
		// Vo along y 150 end at x 900, each labelled 10 units past its wire.
		list.add(new Line(new float[] {   0, 50 }, new float[] { 325, 325 }));
		list.add(new Line(new float[] {   0, 50 }, new float[] { 150, 150 }));
		list.add(new Line(new float[] { 850, 900 }, new float[] { 325, 325 }));
		list.add(new Line(new float[] { 750, 900 }, new float[] { 150, 150 }));
		list.add(new Line(new float[] { 150, 150 }, new float[] { 325, 475 }));
		list.add(new Line(new float[] { 150, 275 }, new float[] { 375, 375 }));
		list.add(new Line(new float[] { 350, 350 }, new float[] { 300, 375 }));
		list.add(new Line(new float[] { 250, 400, 400 }, new float[] { 475, 475, 300 }));
		list.add(new Line(new float[] { 150, 375 }, new float[] { 150, 150 }));
		list.add(new Line(new float[] { 250, 250, 350 }, new float[] { 100, 250, 250 }));
		list.add(new Line(new float[] { 450, 450 }, new float[] {  75, 150 }));
		list.add(new Line(new float[] { 500, 500, 650 }, new float[] { 300, 475, 475 }));
		list.add(new Line(new float[] { 550, 550 }, new float[] { 300, 375 }));
		list.add(new Line(new float[] { 750, 750 }, new float[] { 325, 475 }));
		list.add(new Line(new float[] { 625, 750 }, new float[] { 375, 375 }));
		list.add(new Line(new float[] { 550, 550 }, new float[] { 100, 250 }));
		list.add(new Line(new float[] { 550, 675 }, new float[] { 150, 150 }));
		list.add(new Line(new float[] { 650, 750, 750 }, new float[] { 200, 200, 75 }));
	
		list.add(new Junction( 150, 325)); // dots indicating connections
		list.add(new Junction( 150, 375));
		list.add(new Junction( 250, 150));
		list.add(new Junction( 350, 375));
		list.add(new Junction( 350, 475));
		list.add(new Junction( 450, 150));
		list.add(new Junction( 450, 250));
		list.add(new Junction( 550, 150));
		list.add(new Junction( 550, 200));
		list.add(new Junction( 550, 375));
		list.add(new Junction( 550, 475));
		list.add(new Junction( 750, 150));
		list.add(new Junction( 750, 325));
		list.add(new Junction( 750, 375));
				
		list.add(new TextLabel(   0, 335, "X"));
		list.add(new TextLabel(   0, 160, "Y"));
		// Right-edge labels at x 900 pass an extra 1 that the left-edge X and Y labels omit.
		list.add(new TextLabel( 900, 335, "Z", 1));
		list.add(new TextLabel( 900, 160, TheApp.loadString(R.string.NoteSchVo), 1));
		// The formula joins the Vo label string with fixed text; only %s is substituted, so the
		// default locale does not alter it. With R6, R1, R2 and R7 all shown as 50e3 here, the
		// resistor factor R6×R7/(R1×R2) is 1, so the printed relation gives X×Y/Z; for X = 2, Y =
		// 3, Z = 1 that is 6.
		list.add(new TextLabel( 900, -25,
							  String.format("%s = R6 \u00d7 X/R1 \u00d7 Y/R2 \u00d7 R7/Z, X \u2265 0, Y \u2265 0, Z > 0", TheApp.loadString(R.string.NoteSchVo)),
							  1));

		return list;
	}

	/**
	 * Draws the widest schematic, spanning x 0 to 1100 and y about -225 to 250, with op amps U1 to
	 * U5, transistors Q1 to Q4, diodes D1 to D5, resistors R1 to R12 and capacitors C1 to C4. Vi
	 * enters along y 150 at x 0 and Vo leaves along y 150 at x 1100.
	 */
	private static ArrayList buildRmsCircuit() {

		final ArrayList list = new ArrayList();

		final Shape npnVariantB[] = Shape.npnMirrored;
		
		list.add(new CompositeShape( 200.0f,  50.0f, Shape.opAmp, "U1", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
		list.add(new CompositeShape( 425.0f, -150.0f, Shape.opAmp, "U2", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
		list.add(new CompositeShape( 525.0f, 125.0f, Shape.opAmp, "U3", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
		list.add(new CompositeShape( 900.0f, 100.0f, Shape.opAmpMirrored, "U4", -80.0f, -10.0f, TheApp.loadString(R.string.LblOA), -50.0f, -100.0f, 1));
		list.add(new CompositeShape( 900.0f, -150.0f, Shape.opAmp, "U5", 40.0f, -10.0f, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
	
		// Q2 is the only flipped transistor in this builder; Q3 and Q4 use the mirrored alias and
		// Q1 the plain shape.
		list.add(new CompositeShape( 700.0f, 225.0f, Shape.npn, "Q1", -15.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
		list.add(new CompositeShape( 700.0f, -75.0f, Shape.npnFlipped, "Q2", 10.0f, 10.0f, "NPN", 0.0f, -45.0f, 2));
		list.add(new CompositeShape( 800.0f, 225.0f, npnVariantB, "Q3", -15.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
		list.add(new CompositeShape( 800.0f, -125.0f, npnVariantB, "Q4", -15.0f, 55.0f, "NPN", 0.0f, 35.0f, 2));
	
		// Diode calls mix int and float literals for their offsets; the ints are widened to float.
		list.add(new CompositeShape( 175.0f, 75.0f, Shape.diodeReversed, "D1", 0.0f, 20.0f, 30, 20.0f));
		list.add(new CompositeShape( 350.0f, 125.0f, Shape.diodeVertical, "D2", -50.0f, -20.0f, -50, -20.0f));
		list.add(new CompositeShape( 650.0f, -125.0f, Shape.diodeVertical, "D3", 25.0f, -20.0f, 25, -20.0f));
		list.add(new CompositeShape( 700.0f, 125.0f, Shape.diodeVerticalReversed, "D4", 10.0f, 10.0f, 10.0f, 10.0f));
		list.add(new CompositeShape( 925.0f, 225.0f, Shape.diodeVertical, "D5", 30.0f, -20.0f, 30, -20.0f));
	
		list.add(new CompositeShape(  75.0f, 250.0f, Shape.resistorHorizontal, "R1", 0.0f, 20.0f, formatResistanceNoUnit(100e3), 30.0f, 20.0f));
		list.add(new CompositeShape(  75.0f, 150.0f, Shape.resistorHorizontal, "R2", 0.0f, 20.0f, formatResistanceNoUnit(100e3), 30.0f, 20.0f));
		list.add(new CompositeShape(  75.0f,-175.0f, Shape.resistorHorizontal, "R3", 0.0f, 20.0f, formatResistanceNoUnit(100e3), 30.0f, 20.0f));
		list.add(new CompositeShape( 175.0f, 150.0f, Shape.resistorHorizontal, "R4", 0.0f, 20.0f, formatResistanceNoUnit(100e3), 30.0f, 20.0f));
		list.add(new CompositeShape( 350.0f, 225.0f, Shape.resistorVertical, "R5", 20.0f, -20.0f, formatResistanceNoUnit(50e3), 20.0f, -40.0f));
		list.add(new CompositeShape( 375.0f, -25.0f, Shape.resistorVertical, "R6", 20.0f, -20.0f, formatResistanceNoUnit(50e3), 20.0f, -40.0f));
		list.add(new CompositeShape( 475.0f, 225.0f, Shape.resistorVertical, "R7", 20.0f, -20.0f, formatResistanceNoUnit(1e3), 20.0f, -40.0f));
		list.add(new CompositeShape( 475.0f, 25.0f, Shape.resistorVertical, "R8", 20.0f, -20.0f, formatResistanceNoUnit(1e3), 20.0f, -40.0f));
		list.add(new CompositeShape( 750.0f, 225.0f, Shape.resistorVertical, "R9", 10.0f, -100.0f, formatResistanceNoUnit(2e3), 10.0f, -125.0f));
		list.add(new CompositeShape( 750.0f,-125.0f, Shape.resistorVertical, "R10", -35.0f, -100.0f, formatResistanceNoUnit(2e3), 10.0f, -100.0f));
		list.add(new CompositeShape( 975.0f,  75.0f, Shape.resistorHorizontal, "R11", 0.0f, 20.0f, formatResistanceNoUnit(100e3), 0.0f, -35.0f));
		list.add(new CompositeShape( 975.0f,-100.0f, Shape.resistorHorizontal, "R12", 0.0f, 20.0f, formatResistanceNoUnit(100e3), 0.0f, -35.0f));
	
		list.add(new CompositeShape( 575.0f,-125.0f, Shape.capacitorHorizontal, "C1", 10.0f, 0.0f, formatFaradNoSpace(15e-12), 10.0f, -45.0f));
		list.add(new CompositeShape( 625.0f, 150.0f, Shape.capacitorVertical, "C2", 0.0f, 25.0f, formatFaradNoSpace(20e-12), -15.0f, -40.0f));
		list.add(new CompositeShape( 850.0f, 225.0f, Shape.capacitorHorizontal, "C3", 10.0f, 0.0f, formatFaradNoSpace(15e-12), 10.0f, -45.0f));
		// C4 is 1e-6, while the other three capacitors here lie between 15e-12 and 20e-12.
		list.add(new CompositeShape( 875.0f,  -50.0f, Shape.capacitorVertical, "C4", 30.0f, 10.0f, formatFaradNoSpace(1e-6), 30.0f, -25.0f));
		
		list.add(new Junction(150.0f, -25.0f));
		list.add(new Junction(375.0f, -225.0f));
		list.add(new Junction(475.0f, -50.0f));
		list.add(new Junction(800.0f, -150.0f));
		list.add(new Junction(850.0f, -225.0f));
		list.add(new Junction(950.0f, 25.0f));
		
		list.add(new Line(new float[] {    0, 50 }, new float[] {  150, 150 }));
		// Vertical wire along x 50 from y -175 to 250, spanning the heights of R3 (y -175), R2
		// (150) and R1 (250), all placed at x 75; the dot at (50,150) marks where the Vi stub
		// joins it.
		list.add(new Line(new float[] {   50, 50 }, new float[] { -175, 250 }));
		// Output wire (1050,-200), (1050,150), (1100,150); the dots at x 1050 mark where it picks
		// up the branches at y -100, -50 and 75.
		list.add(new Line(new float[] { 1050,1050, 1100 }, new float[] { -200, 150, 150 }));
		list.add(new Line(new float[] {  150, 150 }, new float[] {   25, 150 }));
		list.add(new Line(new float[] {  225, 350, 350 }, new float[] {   75,  75,  0 }));
		// Five vertices: (150,250), (650,250), (650,200), (700,200), (700,150); the dots at
		// (650,250) and (700,200) mark branches on it.
		list.add(new Line(new float[] {  150, 650, 650, 700, 700 }, new float[] {  250, 250, 200, 200, 150 }));
		list.add(new Line(new float[] {  250, 375, 375 }, new float[] {  150, 150, 0 }));
		// Four vertices: (150,-175), (375,-175), (375,-100), (650,-100), with dots at (375,-175)
		// and (375,-100) on its two corners.
		list.add(new Line(new float[] {  150, 375, 375, 650 }, new float[] { -175,-175, -100, -100 }));
		list.add(new Line(new float[] {  575, 750 }, new float[] { -200,-200 }));
		list.add(new Line(new float[] {  575, 575 }, new float[] { -200, -175 }));
		list.add(new Line(new float[] {  650, 650 }, new float[] { -200, -175 }));
		list.add(new Line(new float[] {  450, 475 }, new float[] {  50, 50 }));
		list.add(new Line(new float[] {  475, 475, 600 }, new float[] { 100, 150, 150 }));
		list.add(new Line(new float[] {  675, 675, 800, 800 }, new float[] { 150, 75, 75, 200 }));
		list.add(new Line(new float[] {  700, 700 }, new float[] {  -50, 75 }));
		list.add(new Line(new float[] {  750, 750, 925, 925 }, new float[] {  50, 150, 150, 175 }));
		list.add(new Line(new float[] {  850, 950, 950 }, new float[] { 250, 250, 75 }));
		list.add(new Line(new float[] {  850, 850 }, new float[] { 150, 175 }));
		list.add(new Line(new float[] {  850, 850 }, new float[] { -175, -50 }));
		list.add(new Line(new float[] {  850, 950 }, new float[] { -100,-100 }));
		list.add(new Line(new float[] {  925, 1050 }, new float[] { -50,-50 }));

		list.add(new Junction( 50, 150)); // dots indicating connections
		list.add(new Junction( 150, 75));
		list.add(new Junction( 150, 150));
		list.add(new Junction( 350, 75));
		list.add(new Junction( 350, 150));
		list.add(new Junction( 350, 250));
		list.add(new Junction( 375, -175));
		list.add(new Junction( 375, -100));
		list.add(new Junction( 450, 50));
		list.add(new Junction( 475, 50));
		list.add(new Junction( 475, 150));
		list.add(new Junction( 475, 250));
		list.add(new Junction( 575, -200));
		list.add(new Junction( 575, -100));
		list.add(new Junction( 650, -200));
		list.add(new Junction( 650, -100));
		list.add(new Junction( 650, 250));
		list.add(new Junction( 675, 75));
		list.add(new Junction( 700, 75));
		list.add(new Junction( 700, 200));
		list.add(new Junction( 750, -100));
		list.add(new Junction( 750, 150));
		list.add(new Junction( 750, 250));
		list.add(new Junction( 850, 150));
		list.add(new Junction( 850, 250));
		list.add(new Junction( 850, -100));
		list.add(new Junction( 925, 250));
		list.add(new Junction( 950, 75));
		list.add(new Junction( 1050, -100));
		list.add(new Junction( 1050, -50));
		list.add(new Junction( 1050, 75));
				
		list.add(new TextLabel(   0, 160, TheApp.loadString(R.string.NoteSchVi)));
		// Vo at (1100,160) sits 10 units past the end (1100,150) of the output wire and carries
		// the trailing 1 used by other right-edge labels.
		list.add(new TextLabel(1100, 160, TheApp.loadString(R.string.NoteSchVo), 1));

		return list;
	}

	/**
	 * Rebuilds the drawing from scratch on every selection, because each builder returns a new
	 * list. Positions outside 0 to 5 match no case and leave the current schematic in place;
	 * parent, v and id are not used.
	 */
	@Override
	public final void onItemSelected(AdapterView parent, View v, int position, long id) {
		
		// Read here rather than checked; it is set in onCreateView before the listener is
		// registered, so it exists whenever this callback fires.
		final SchematicView sv = schematicView;
		
		// positions follow the order of modeKeys
		switch (position) {
			case 0:
				sv.setSchematic(buildLogampCircuit());
				break;
			case 1:
				sv.setSchematic(buildCubeCircuit());
				break;
			case 2:
				sv.setSchematic(buildSqrootCircuit());
				break;
			case 3:
				sv.setSchematic(buildMuldivCircuit());
				break;
			case 4:
				sv.setSchematic(buildRmsCircuit());
				break;
			case 5:
				sv.setSchematic(buildSqtocurrCircuit());
				break;
		}
	}
	
	/**
	 * Nothing is cleared when the selection goes away, so the last schematic stays on screen.
	 */
	@Override
	public final void onNothingSelected(AdapterView parent) {}

	/**
	 * Draws op amp U1, transistors Q1 to Q4, resistors R1 to R4, capacitor C1 and source V1, plus
	 * an arrow and two labels for the output current Io. The relation between Io and Vi is printed
	 * as text at the top right.
	 */
	private static ArrayList buildSqtocurrCircuit() {
		final ArrayList list = new ArrayList();
		final Shape npnVariantB[] = Shape.npnMirrored;
		
		list.add(new CompositeShape( 200, 125, Shape.opAmp, "U1", 40, -10, TheApp.loadString(R.string.LblOA), 40.0f, -100.0f));
		
		list.add(new CompositeShape( 200, 225, Shape.npn, "Q1", -15, 55, "NPN", 0, 35, 2));
		list.add(new CompositeShape( 300, 225, Shape.npn, "Q2", -15, 55, "NPN", 0, 35, 2));
		// Q1 and Q2 use Shape.npn, and Q3 and Q4 the mirrored alias.
		list.add(new CompositeShape( 500, 225, npnVariantB, "Q3", -15, 55, "NPN", 0, 35, 2));
		list.add(new CompositeShape( 600, 125, npnVariantB, "Q4", -15, 55, "NPN", 0, 35, 2));

		list.add(new CompositeShape(  75, 150, Shape.resistorHorizontal, "R1", 0, 20, formatResistanceNoUnit(100e3), 0, -35));
		list.add(new CompositeShape( 350, 225, Shape.resistorVertical, "R2", 20, -20, formatResistanceNoUnit(2e3), 20, -40));
		list.add(new CompositeShape( 450, 225, Shape.resistorVertical, "R3", -50, -60, formatResistanceNoUnit(150e3), -60, -80));
		list.add(new CompositeShape( 500, 125, Shape.resistorVertical, "R4", 20, -20, formatResistanceNoUnit(150e3), 20, -40));

		list.add(new CompositeShape( 300, 150, Shape.capacitorVertical, "C1", 0, 25, formatFaradNoSpace(300e-12), -15, -40));
		// V1 gets offsets (-50,-25) and (-60,-50), which place both of its texts at smaller x than
		// the source position.
		list.add(new CompositeShape( 450, 75, Shape.voltageSource, "V1", -50, -25, formatVolt(15.0), -60, -50));

		list.add(new Junction(150, 50));
		list.add(new Junction(200, 200));
		// A 6 by 6 Ellipse in Shape.colorGuide stands where other builders place a Junction; it is
		// the left end of the wire (425,100)-(450,100) added below.
		list.add(new Ellipse(425, 100, 6f, 6f, 0f, 360f, Shape.colorGuide));
		list.add(new Junction(600, 100));
		
		list.add(new Line(new float[] {   0, 50 }, new float[] { 150, 150 }));
		list.add(new Line(new float[] { 550, 650 }, new float[] { 250, 250 }));
		list.add(new Line(new float[] { 150, 275 }, new float[] { 150, 150 }));
		list.add(new Line(new float[] { 150, 150 }, new float[] { 100, 250 }));
		list.add(new Line(new float[] { 250, 250, 300 }, new float[] { 250, 200, 200 }));
		list.add(new Line(new float[] { 350, 350 }, new float[] { 75, 150 }));
		list.add(new Line(new float[] { 350, 450 }, new float[] { 250, 250 }));
		list.add(new Line(new float[] { 450, 550 }, new float[] { 150, 150 }));
		list.add(new Line(new float[] { 500, 500 }, new float[] { 150, 200 }));
		list.add(new Line(new float[] { 600, 650, 650 }, new float[] { 100, 100, 150 }));
		list.add(new Line(new float[] { 425, 450 }, new float[] { 100, 100 }));
		list.add(new Line(new float[] { 450, 500 }, new float[] { 50, 50 }));

		list.add(new Junction( 150, 150)); // dots indicating connections
		list.add(new Junction( 250, 250));
		list.add(new Junction( 350, 150));
		list.add(new Junction( 350, 250));
		list.add(new Junction( 450, 250));
		list.add(new Junction( 500, 150));
		list.add(new Junction( 600, 100));
		
		// A 50-unit horizontal ArrowedLine from (600,225) to (650,225) in Shape.colorFrame, with
		// withArrows(2, 0) applied before it is added; the Io label at (650,260) sits beside its
		// right end.
		final ArrowedLine arrow = new ArrowedLine(Shape.colorFrame, new float[] {600, 650}, new float[] {225,225}).withArrows(2, 0);
		list.add(arrow);
				
		list.add(new TextLabel(   0, 160, TheApp.loadString(R.string.NoteSchVi)));

		list.add(new TextLabel( 650, 260, TheApp.loadString(R.string.NoteSchIo), 1));
		// %1$s and %2$s pick the arguments by position, so the Io string fills the left side of
		// the equation and the Vi string the squared term; like the Io label at (650,260), it
		// carries the trailing 1.
		list.add(new TextLabel( 650, 0,
							  String.format("%1$s = 10e\u22126 \u00d7 %2$s\u00b2", TheApp.loadString(R.string.NoteSchIo),
							  			  TheApp.loadString(R.string.NoteSchVi)),
							  1));

		return list;
	}
}
