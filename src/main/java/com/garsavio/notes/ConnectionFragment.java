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

import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Ellipse;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import widgets.SchematicView;

public final class ConnectionFragment extends NoteFragment
		implements AdapterView.OnItemSelectedListener {

	/**
	 * Position i in this array, in getConnectionNames and in the onItemSelected switch must
	 * describe the same note; reordering one without the others pairs a title with the wrong key
	 * or schematic.
	 */
	private static final String[] keys; // sub-note keys corresponding element-wise to names list in getConnectionNames

	static {
		keys = new String[] { "shield", "unbaltobal", "symtounbal", "baltounbal" };
	}

	/**
	 * Draws an op-amp output with split source impedance feeding a balanced cable, with a ferrite
	 * core sketch and hot, cold and ground labels below. Each Line takes its x coordinates first,
	 * then its y coordinates.
	 */
	private static ArrayList buildUnbalToBal() {
		ArrayList shapeList = new ArrayList();

		// Opamp symbol
		shapeList.add(new CompositeShape(50, 400, Shape.opAmp, "U1", 40, -10, "OpAmp", 40, -100));

		// opamp source impedance

		CompositeShape r1a = new CompositeShape(225, 350, Shape.resistorHorizontal, "Zout", 0, +20, 0, -35);
		shapeList.add(r1a); // top half
		CompositeShape r1b = new CompositeShape(225, 250, Shape.resistorHorizontal, "Zgnd", 0, +20, 0, -35);
		shapeList.add(r1b); // bottom half

		shapeList.add(new CompositeShape(200, 250, Shape.ground)); // wire from output node to bottom of source impedance

		// Both wires start at x 300 and end at x 350, where the Junctions below mark the nodes.
		shapeList.add(new Line(new float[]{300, 350}, new float[]{350, 350})); // wire from output node to top of source impedance
		shapeList.add(new Line(new float[]{300, 350}, new float[]{250, 250})); // wire from output node to bottom of source impedance

		shapeList.add(new Junction(350, 250)); // bottom of source impedance
		shapeList.add(new Junction(350, 350)); // top of source impedance

		// series wire inductor

		shapeList.add(new CompositeShape(450, 350, Shape.transformer, "L1", 10, +10, 0, -125));

		// cable connections

		shapeList.add(new CompositeShape(425, 225, Shape.chassisGround)); // current loop within ferrite

		// These three cable wires end at x 375, the x of the junctions and ferrite ellipses that
		// follow.
		shapeList.add(new Line(new float[]{375, 425}, new float[]{350, 350})); // hot
		shapeList.add(new Line(new float[]{375, 425}, new float[]{250, 250})); // cold
		shapeList.add(new Line(new float[]{375, 425}, new float[]{225, 225})); // shield

		shapeList.add(new Junction(375, 225)); // shield
		shapeList.add(new Junction(375, 250)); // cold
		shapeList.add(new Junction(375, 350)); // hot

		// The three small ellipses at y 50, 75 and 100 line up with the ground, cold and hot wires
		// drawn further down.
		Ellipse ferrite1a = new Ellipse(375, 50, 5, 0, 360, Shape.colorOutline); // bottom ferrite ellipse
		shapeList.add(ferrite1a);
		Ellipse ferrite1b = new Ellipse(375, 75, 5, 0, 360, Shape.colorOutline); // middle ferrite ellipse
		shapeList.add(ferrite1b);
		Ellipse ferrite1c = new Ellipse(375, 100, 5, 0, 360, Shape.colorOutline); // top ferrite ellipse
		shapeList.add(ferrite1c);

		shapeList.add(new Line(Shape.colorOutline, 0.1f, new float[]{225, 225}, new float[]{50, 125})); // shield core face
		shapeList.add(new Line(Shape.colorOutline, 0.1f, new float[]{325, 325}, new float[]{50, 125})); // ground core face

		Ellipse ferrite2a = new Ellipse(110, 100, 10, 90, 180, Shape.colorOutline); // top outer core curve
		shapeList.add(ferrite2a);

		shapeList.add(new Line(Shape.colorOutline,
				new float[]{110, 150, 150, 110},
				new float[]{110, 110, 90, 90})); // top outswung core face

		shapeList.add(new Line(Shape.colorOutline,
				new float[]{125, 125, 175, 175, 125},
				new float[]{+50, 150, 150, 50, +50})); // outer core face

		shapeList.add(new Line(Shape.colorOutline, new float[]{225, 325}, new float[]{50, 50})); // base core face
		shapeList.add(new Line(Shape.colorOutline, new float[]{225, 325}, new float[]{125, 125})); // top core face

		// The wire right ends at x 375 meet the ferrite ellipses; the left ends at 150, 175 and
		// 325 meet the core faces and carry the junctions below.
		shapeList.add(new Line(new float[]{150, 375}, new float[]{100, 100})); // top wire
		shapeList.add(new Line(new float[]{175, 375}, new float[]{75, 75})); // middle wire
		shapeList.add(new Line(new float[]{325, 375}, new float[]{50, 50})); // bottom wire

		shapeList.add(new Junction(150, 100)); // top wire
		shapeList.add(new Junction(175, 75)); // middle wire
		shapeList.add(new Junction(325, 50)); // bottom wire

		// text labels

		shapeList.add(new TextLabel(125, 160, TheApp.loadString(R.string.NoteSchOutput))); // Output
		shapeList.add(new TextLabel(385, 125, TheApp.loadString(R.string.NoteSchInput))); // Input
		shapeList.add(new TextLabel(275, 135, TheApp.loadString(R.string.NoteSchShield), 2)); // Shield
		shapeList.add(new TextLabel(385, 100, TheApp.loadString(R.string.NoteSchHot), 8)); // Hot
		shapeList.add(new TextLabel(385, 75, TheApp.loadString(R.string.NoteSchCold), 8)); // Cold
		shapeList.add(new TextLabel(385, 50, TheApp.loadString(R.string.NoteSchGnd), 8)); // Ground

		return shapeList;
	}

	/**
	 * Builds a grid of shield wiring variants, each labelled with a coupling level in dB. The left
	 * column is x 25 to 325 and the right column repeats it shifted 400 to the right; rows are
	 * placed by ofs, and each Junction must sit on a Line endpoint of the same row.
	 */
	private static ArrayList buildShieldSchematic() {
		ArrayList shapeList = new ArrayList();

		// The source impedance Zgnd
		shapeList.add(new CompositeShape(25, 125, Shape.resistorVertical, "R", 20, -20, "100", 20, -40)); // Zgnd

		// The input impedance Zin
		shapeList.add(new CompositeShape(325, 125, Shape.resistorVertical, "R", 20, -20, "1 M", 20, -40)); // Zin

		// Inductor coils between shields
		addInductorCoil(shapeList, 175, 100);

		// wires to shields
		shapeList.add(new Line(new float[]{250, 300, 325}, new float[]{100, 150, 150})); // upper shield wire
		shapeList.add(new Line(new float[]{250, 300, 325}, new float[]{100, 50, 50})); // lower shield wire

		// shield center tap
		addCenterTap(shapeList, 175, 100);

		// current loops
		shapeList.add(new CompositeShape(25, 50, Shape.chassisGround));
		shapeList.add(new CompositeShape(325, 50, Shape.chassisGround));

		// wires so that circuit forms loop
		shapeList.add(new Line(new float[]{25, 50, 100}, new float[]{150, 150, 100})); // CTC signal wire
		shapeList.add(new Line(new float[]{25, 50, 100}, new float[]{50, 50, 100})); // lower shield wire 25-100
		shapeList.add(new Line(new float[]{25, 75, 100}, new float[]{50, 50, 75})); // shield center tap 25-100
		shapeList.add(new Line(new float[]{250, 275, 325}, new float[]{75, 50, 50})); // center-tap to horizontal lower shield wire 250-325

		// wire junctions
		shapeList.add(new Junction(25, 50));
		shapeList.add(new Junction(100, 75));
		shapeList.add(new Junction(250, 75));
		shapeList.add(new Junction(325, 50));

		// coupling level label
		shapeList.add(new TextLabel(175, 50, UnitFormatter.formatDb(28), 2));

		// Replicate shield schematic

		float ofs = 200;

		shapeList.add(new CompositeShape(25, ofs + 125, Shape.resistorVertical, "R", 20, -20, "100", 20, -40)); // Zgnd
		shapeList.add(new CompositeShape(325, ofs + 125, Shape.resistorVertical, "R", 20, -20, "1 M", 20, -40)); // Zin
		shapeList.add(new Line(new float[]{100, 250, 300, 325}, new float[]{ofs + 100, ofs + 100, ofs + 150, ofs + 150})); // CTC wire and upper shield wire
		addCenterTap(shapeList, 175, ofs + 100);
		shapeList.add(new CompositeShape(25, ofs + 50, Shape.chassisGround)); // Az
		shapeList.add(new CompositeShape(325, ofs + 50, Shape.chassisGround)); // Az
		shapeList.add(new Line(new float[]{25, 50, 100}, new float[]{ofs + 150, ofs + 150, ofs + 100})); // CTC signal wire
		shapeList.add(new Line(new float[]{25, 75, 100}, new float[]{ofs + 50, ofs + 50, ofs + 75})); // shield center tap 25-100
		shapeList.add(new Line(new float[]{250, 275, 325}, new float[]{ofs + 75, ofs + 50, ofs + 50})); // center-tap to horizontal lower shield wire 250-325

		shapeList.add(new Junction(25, ofs + 50)); // Az
		shapeList.add(new Junction(100, ofs + 75)); // AzCT
		shapeList.add(new Junction(250, ofs + 75)); // input-side center tap to CTC
		shapeList.add(new Junction(325, ofs + 50)); // used as Zin -> ground wire junction

		shapeList.add(new TextLabel(175, ofs + 50, UnitFormatter.formatDb(27), 2));

		// Replicate shield schematic

		ofs = 500;

		shapeList.add(new CompositeShape(25, ofs + 25, Shape.resistorVertical, "R", 20, -20, "100", 20, -40)); // Zgnd
		shapeList.add(new CompositeShape(325, ofs + 25, Shape.resistorVertical, "R", 20, -20, "1 M", 20, -40)); // Zin
		addInductorCoil(shapeList, 175, ofs);
		shapeList.add(new Line(new float[]{250, 300, 325}, new float[]{ofs + 0, ofs + 50, ofs + 50})); // CTC signal wire
		shapeList.add(new Line(new float[]{250, 300, 325}, new float[]{ofs + 0, ofs - 50, ofs - 50})); // lower shield wire
		addCenterTap(shapeList, 175, ofs);
		shapeList.add(new CompositeShape(25, ofs - 50, Shape.chassisGround)); // Az
		shapeList.add(new CompositeShape(325, ofs - 50, Shape.chassisGround)); // Az
		shapeList.add(new Line(new float[]{25, 50, 100}, new float[]{ofs + 50, ofs + 50, ofs + 0})); // CTC signal wire
		shapeList.add(new Line(new float[]{25, 50, 100}, new float[]{ofs - 50, ofs - 50, ofs + 0})); // lower shield wire 25-100
		shapeList.add(new Line(new float[]{250, 275, 325}, new float[]{ofs - 25, ofs - 50, ofs - 50})); // center-tap to horizontal lower shield wire 250-325

		shapeList.add(new Junction(25, ofs - 50)); // Az
		shapeList.add(new Junction(250, ofs - 25)); // input-side center tap to CTC
		shapeList.add(new Junction(325, ofs - 50)); // used as Zin -> ground wire junction

		shapeList.add(new TextLabel(175, ofs - 50, UnitFormatter.formatDb(13), 2));

		// Replicate shield schematic

		ofs = 700;

		shapeList.add(new CompositeShape(25, ofs + 25, Shape.resistorVertical, "R", 20, -20, "100", 20, -40)); // Zgnd
		shapeList.add(new CompositeShape(325, ofs + 25, Shape.resistorVertical, "R", 20, -20, "1 M", 20, -40)); // Zin
		addInductorCoil(shapeList, 175, ofs);
		shapeList.add(new CompositeShape(25, ofs - 50, Shape.chassisGround));
		shapeList.add(new CompositeShape(325, ofs - 50, Shape.chassisGround));
		shapeList.add(new Line(new float[]{25, 50, 100}, new float[]{ofs + 50, ofs + 50, ofs + 0})); // upper shield wire 25-100
		shapeList.add(new Line(new float[]{25, 50, 100}, new float[]{ofs - 50, ofs - 50, ofs + 0})); // lower shield wire 25-100
		shapeList.add(new Line(new float[]{250, 300, 325}, new float[]{ofs + 0, ofs + 50, ofs + 50})); // CTC signal
		shapeList.add(new Line(new float[]{250, 300, 325}, new float[]{ofs + 0, ofs - 50, ofs - 50})); // lower shield wire 250-325

		shapeList.add(new Junction(25, ofs - 50)); // Az
		shapeList.add(new Junction(325, ofs - 50)); // used as Zin -> ground wire junction

		shapeList.add(new TextLabel(175, ofs - 50, UnitFormatter.formatDb(13), 2));

		// Replicate shield schematic

		ofs = 900;

		shapeList.add(new CompositeShape(25, ofs + 25, Shape.resistorVertical, "R", 20, -20, "100", 20, -40)); // Zgnd
		shapeList.add(new CompositeShape(325, ofs + 25, Shape.resistorVertical, "R", 20, -20, "1 M", 20, -40)); // Zin
		shapeList.add(new Line(new float[]{100, 250, 300, 325}, new float[]{ofs + 0, ofs + 0, ofs + 50, ofs + 50})); // CTC wire and upper shield wire
		addCenterTap(shapeList, 175, ofs + 0);
		shapeList.add(new CompositeShape(25, ofs - 50, Shape.chassisGround)); // Az
		shapeList.add(new CompositeShape(325, ofs - 50, Shape.chassisGround)); // Az
		shapeList.add(new Line(new float[]{25, 50, 100}, new float[]{ofs + 50, ofs + 50, ofs + 0})); // CTC signal wire
		shapeList.add(new Line(new float[]{250, 275, 325}, new float[]{ofs - 25, ofs - 50, ofs - 50})); // center-tap to horizontal lower shield wire 250-325

		shapeList.add(new Junction(250, ofs - 25)); // input-side center tap to CTC
		shapeList.add(new Junction(325, ofs - 50)); // used as Zin -> ground wire junction

		shapeList.add(new TextLabel(175, ofs - 50, UnitFormatter.formatDb(0), 2));

		// Replicate shield schematic as reference

		ofs = 1100;

		shapeList.add(new CompositeShape(25, ofs + 25, Shape.resistorVertical, "R", 20, -20, "100", 20, -40)); // Zgnd
		shapeList.add(new CompositeShape(325, ofs + 25, Shape.resistorVertical, "R", 20, -20, "1 M", 20, -40)); // Zin
		shapeList.add(new Line(new float[]{100, 250, 300, 325}, new float[]{ofs + 0, ofs + 0, ofs + 50, ofs + 50})); // CTC wire and upper shield wire
		addCenterTap(shapeList, 175, ofs + 0);
		shapeList.add(new CompositeShape(25, ofs - 50, Shape.chassisGround)); // Az
		shapeList.add(new CompositeShape(325, ofs - 50, Shape.chassisGround)); // Az
		shapeList.add(new Line(new float[]{25, 50, 100}, new float[]{ofs + 50, ofs + 50, ofs + 0})); // CTC signal wire

		// reference labels

		shapeList.add(new TextLabel(175, ofs - 50, UnitFormatter.formatDb(0), 2));

		// Placed 25 below the 0 dB label of this row, marking it as the reference for the other
		// levels.
		shapeList.add(new TextLabel(175, ofs - 75, TheApp.loadString(R.string.NoteTxtConnRef), 2));

		// Replicate shield schematic to a second column

		shapeList.add(new CompositeShape(425, 325, Shape.resistorVertical, "R", 20, -20, "100", 20, -40)); // Zgnd
		shapeList.add(new CompositeShape(725, 325, Shape.resistorVertical, "R", 20, -20, "1 M", 20, -40)); // Zin
		shapeList.add(new Line(new float[]{500, 650, 700, 725}, new float[]{300, 300, 350, 350})); // CTC wire and upper shield wire
		addCenterTap(shapeList, 575, 300);
		shapeList.add(new CompositeShape(725, 250, Shape.chassisGround)); // Az
		shapeList.add(new Line(new float[]{425, 450, 500}, new float[]{350, 350, 300})); // CTC signal wire
		shapeList.add(new Line(new float[]{425, 475, 500}, new float[]{250, 250, 275})); // AzCT to CTC wire
		shapeList.add(new Line(new float[]{650, 675, 725}, new float[]{275, 250, 250})); // center-tap to horizontal lower shield wire 650-725

		shapeList.add(new Junction(500, 275)); // input-side center tap to CTC
		shapeList.add(new Junction(650, 275)); // output-side center tap to CTC
		shapeList.add(new Junction(725, 250)); // used as Zin -> ground wire junction

		shapeList.add(new TextLabel(575, 250, UnitFormatter.formatDb(80), 2));

		// Replicate shield schematic in the second column

		ofs = 500;

		shapeList.add(new CompositeShape(425, ofs + 25, Shape.resistorVertical, "R", 20, -20, "100", 20, -40)); // Zgnd
		shapeList.add(new CompositeShape(725, ofs + 25, Shape.resistorVertical, "R", 20, -20, "1 M", 20, -40)); // Zin
		addInductorCoil(shapeList, 575, 500);
		shapeList.add(new Line(new float[]{650, 700, 725}, new float[]{ofs + 0, ofs + 50, ofs + 50})); // CTC wire
		shapeList.add(new Line(new float[]{650, 700, 725}, new float[]{ofs + 0, ofs + -50, ofs + -50})); // CTC lower shield wire
		addCenterTap(shapeList, 575, 500);
		shapeList.add(new CompositeShape(725, ofs + -50, Shape.chassisGround)); // Az
		shapeList.add(new Line(new float[]{425, 450, 500}, new float[]{ofs + 50, ofs + 50, ofs + 0})); // CTC signal wire
		shapeList.add(new Line(new float[]{500, 450, 425, 425, 450, 500},
				new float[]{ofs + -25, ofs + -75, ofs + -75, ofs + -50, ofs + -50, ofs + 0})); // sweep from AzCT to CTC
		shapeList.add(new Line(new float[]{650, 675, 725}, new float[]{ofs + -25, ofs + -50, ofs + -50})); // center-tap to horizontal lower shield wire 650-725

		shapeList.add(new Junction(425, ofs + -50)); // Az
		shapeList.add(new Junction(500, ofs + -25)); // input-side center tap to CTC
		shapeList.add(new Junction(650, ofs + -25)); // output-side center tap to CTC
		shapeList.add(new Junction(725, ofs + -50)); // used as Zin -> ground wire junction

		shapeList.add(new TextLabel(575, ofs + -50, UnitFormatter.formatDb(77), 2));

		// Replicate shield schematic in the second column

		ofs = 725;

		shapeList.add(new CompositeShape(425, ofs, Shape.resistorVertical, "R", 20, -20, "100", 20, -40)); // Zgnd
		shapeList.add(new CompositeShape(725, ofs, Shape.resistorVertical, "R", 20, -20, "1 M", 20, -40)); // Zin
		// The coil and center tap are placed at y 700 while the resistors use ofs 725, so this
		// row's wires are drawn with -25 and -75 offsets to meet them.
		addInductorCoil(shapeList, 575, 700);
		shapeList.add(new Line(new float[]{650, 700, 725}, new float[]{ofs + -25, ofs + 25, ofs + 25})); // CTC signal wire
		shapeList.add(new Line(new float[]{650, 700, 725}, new float[]{ofs + -25, ofs + -75, ofs + -75})); // CTC lower shield wire
		addCenterTap(shapeList, 575, 700);
		shapeList.add(new CompositeShape(725, ofs + -75, Shape.chassisGround)); // Az
		shapeList.add(new Line(new float[]{425, 450, 500}, new float[]{ofs + 25, ofs + 25, ofs + -25})); // CTC signal wire
		shapeList.add(new Line(new float[]{425, 450, 500}, new float[]{ofs + -75, ofs + -75, ofs + -25})); // AzCT to CTC wire 425-500
		shapeList.add(new Line(new float[]{650, 675, 725}, new float[]{ofs + -50, ofs + -75, ofs + -75})); // center-tap to horizontal lower shield wire 650-725

		shapeList.add(new Junction(650, ofs + -50)); // input-side center tap to CTC
		shapeList.add(new Junction(725, ofs + -75)); // used as Zin -> ground wire junction

		shapeList.add(new TextLabel(575, ofs + -75, UnitFormatter.formatDb(70), 2));

		// Replicate shield schematic in the second column

		ofs = 925;

		shapeList.add(new CompositeShape(425, ofs, Shape.resistorVertical, "R", 20, -20, "100", 20, -40)); // Zgnd
		shapeList.add(new CompositeShape(725, ofs, Shape.resistorVertical, "R", 20, -20, "1 M", 20, -40)); // Zin
		addInductorCoil(shapeList, 575, 900);
		shapeList.add(new Line(new float[]{650, 700, 725}, new float[]{ofs + -25, ofs + 25, ofs + 25})); // CTC upper shield wire
		shapeList.add(new Line(new float[]{650, 700, 725}, new float[]{ofs + -25, ofs + -75, ofs + -75})); // CTC lower shield wire
		addCenterTap(shapeList, 575, 900);
		shapeList.add(new CompositeShape(500, ofs + -50, Shape.chassisGround)); // Az
		shapeList.add(new CompositeShape(725, ofs + -75, Shape.chassisGround)); // AzCT
		shapeList.add(new Line(new float[]{425, 450, 500}, new float[]{ofs + 25, ofs + 25, ofs + -25})); // CTC upper shield wire
		shapeList.add(new Line(new float[]{425, 450, 500}, new float[]{ofs + -75, ofs + -75, ofs + -25})); // CTC lower shield wire
		shapeList.add(new Line(new float[]{650, 675, 725}, new float[]{ofs + -50, ofs + -75, ofs + -75})); // AzCT upper horizontal wire

		shapeList.add(new Junction(500, ofs + -50)); // Az
		shapeList.add(new Junction(650, ofs + -50)); // input-side center tap to CTC
		shapeList.add(new Junction(725, ofs + -75)); // output-side center tap used as Zin -> ground wire

		shapeList.add(new TextLabel(575, ofs + -75, UnitFormatter.formatDb(63), 2));

		// Replicate shield schematic in the second column

		ofs = 1125;

		shapeList.add(new CompositeShape(425, ofs, Shape.resistorVertical, "R", 20, -20, "100", 20, -40)); // Zgnd
		shapeList.add(new CompositeShape(725, ofs, Shape.resistorVertical, "R", 20, -20, "1 M", 20, -40)); // Zin
		addInductorCoil(shapeList, 575, 1100);
		shapeList.add(new CompositeShape(725, ofs + -75, Shape.chassisGround)); // Az
		shapeList.add(new Line(new float[]{425, 450, 500}, new float[]{ofs + 25, ofs + 25, ofs + -25})); // CTC upper shield wire
		shapeList.add(new Line(new float[]{425, 450, 500}, new float[]{ofs + -75, ofs + -75, ofs + -25})); // CTC lower shield wire
		shapeList.add(new Line(new float[]{650, 700, 725}, new float[]{ofs + -25, ofs + 25, ofs + 25})); // Az upper
		shapeList.add(new Line(new float[]{650, 700, 725}, new float[]{ofs + -25, ofs + -75, ofs + -75})); // Az lower

		shapeList.add(new Junction(725, ofs + -75)); // used as Zin -> ground wire junction

		shapeList.add(new TextLabel(575, ofs + -75, UnitFormatter.formatDb(55), 2));

		// Notes

		shapeList.add(new TextLabel(575, 125, TheApp.loadString(R.string.NoteTxtConnShield), 2));
		shapeList.add(new TextLabel(575, 75, TheApp.loadString(R.string.NoteTxtConnTwistM), 2));
		shapeList.add(new TextLabel(575, 50, TheApp.loadString(R.string.NoteTxtConnTwistFt), 2));

		return shapeList;
	}

	/**
	 * Draws the balanced output into an op-amp with R1 and R2 feedback; the ferrite sketch is
	 * mirrored from buildUnbalToBal, with the ellipses at x 200 and the curved core face on the
	 * right.
	 */
	private static ArrayList buildBalToUnbal() {
		ArrayList shapeList = new ArrayList();

		// transformer symbol

		shapeList.add(new CompositeShape(50, 450, Shape.transformer, "L1", 10, +10, 0, -125));

		// cable connections

		shapeList.add(new CompositeShape(125, 300, Shape.chassisGround)); // current loop within ferrite

		// The cable wires end at x 175, where the junctions below mark hot at 450, shield at 350
		// and cold at 300.
		shapeList.add(new Line(new float[]{125, 175}, new float[]{450, 450})); // hot
		shapeList.add(new Line(new float[]{125, 175}, new float[]{350, 350})); // shield
		shapeList.add(new Line(new float[]{125, 175}, new float[]{300, 300})); // cold

		shapeList.add(new Junction(175, 300)); // cold
		shapeList.add(new Junction(175, 350)); // shield
		shapeList.add(new Junction(175, 450)); // hot

		// Opamp symbol

		shapeList.add(new CompositeShape(350, 475, Shape.opAmpFlipped, "U1", 40, -10, "OpAmp", 40, -100));

		// feedback resistors

		CompositeShape r1a = new CompositeShape(300, 325, Shape.resistorVertical, "R1", 20, -20, 20, -40);
		shapeList.add(r1a);
		CompositeShape r1b = new CompositeShape(425, 350, Shape.resistorHorizontal, "R2", 0, -35, 0, -55);
		shapeList.add(r1b);

		shapeList.add(new CompositeShape(300, 250, Shape.ground)); // wire from feedback network bottom to bottom of source impedance

		shapeList.add(new Line(new float[]{200, 300}, new float[]{450, 450})); // wire from feedback network top to top of source impedance
		shapeList.add(new Line(new float[]{200, 250, 250, 300}, new float[]{350, 350, 250, 250})); // wire from feedback network bottom to bottom of source impedance

		shapeList.add(new Line(new float[]{300, 300, 400}, new float[]{400, 350, 350})); // wire from cold shield to feedback
		shapeList.add(new Line(new float[]{500, 500, 550}, new float[]{350, 450, 450})); // wire from opamp output to top node of coax loop

		shapeList.add(new Junction(200, 350)); // wire from feedback network bottom
		shapeList.add(new Junction(200, 450)); // wire from feedback network top
		shapeList.add(new Junction(300, 350)); // wire from coax to opamp patch
		shapeList.add(new Junction(300, 250)); // wire from opamp patch to source impedance
		shapeList.add(new Junction(500, 425)); // wire at opamp output

		// ferrite bead

		Ellipse ferrite1a = new Ellipse(200, 50, 5, 0, 360, Shape.colorOutline);
		shapeList.add(ferrite1a); // bottom ellipse
		Ellipse ferrite1b = new Ellipse(200, 75, 5, 0, 360, Shape.colorOutline);
		shapeList.add(ferrite1b); // middle ellipse
		Ellipse ferrite1c = new Ellipse(200, 100, 5, 0, 360, Shape.colorOutline);
		shapeList.add(ferrite1c); // top ellipse

		shapeList.add(new Line(Shape.colorOutline, 0.1f, new float[]{250, 250}, new float[]{50, 125})); // top core face
		shapeList.add(new Line(Shape.colorOutline, 0.1f, new float[]{350, 350}, new float[]{50, 125})); // bottom core face

		// Starts at 270 degrees and sweeps 180, so the curve opens to the left toward the outswung
		// face at x 425.
		Ellipse ferrite2a = new Ellipse(475, 100, 10, 270, 180, Shape.colorOutline);
		shapeList.add(ferrite2a); // middle core curve

		shapeList.add(new Line(Shape.colorOutline,
				new float[]{475, 425, 425, 475},
				new float[]{90, 90, 110, 110})); // middle outswung core face

		shapeList.add(new Line(Shape.colorOutline,
				new float[]{400, 400, 450, 450, 400},
				new float[]{+50, 150, 150, 50, +50})); // outer core face

		shapeList.add(new Line(Shape.colorOutline, new float[]{250, 350}, new float[]{50, 50})); // top core face
		shapeList.add(new Line(Shape.colorOutline, new float[]{250, 350}, new float[]{125, 125})); // bottom core face

		shapeList.add(new Line(new float[]{200, 425}, new float[]{100, 100})); // top wire
		shapeList.add(new Line(new float[]{200, 400}, new float[]{75, 75})); // middle wire
		shapeList.add(new Line(new float[]{200, 250}, new float[]{50, 50})); // bottom wire

		shapeList.add(new Junction(250, 50)); // bottom wire
		shapeList.add(new Junction(425, 100)); // middle right junction
		shapeList.add(new Junction(400, 75)); // middle wire

		// text labels

		shapeList.add(new TextLabel(200, 125, TheApp.loadString(R.string.NoteSchOutput), 1)); // Output
		shapeList.add(new TextLabel(400, 160, TheApp.loadString(R.string.NoteSchInput))); // Input
		shapeList.add(new TextLabel(300, 135, TheApp.loadString(R.string.NoteSchShield), 2)); // Shield
		shapeList.add(new TextLabel(190, 100, TheApp.loadString(R.string.NoteSchHot), 9)); // Hot
		shapeList.add(new TextLabel(190, 75, TheApp.loadString(R.string.NoteSchCold), 9)); // Cold
		shapeList.add(new TextLabel(190, 50, TheApp.loadString(R.string.NoteSchGnd), 9)); // Ground

		return shapeList;
	}

	/**
	 * Same layout as buildBalToUnbal except for the transformer shape, the shield at y 400 between
	 * hot and cold, and a middle wire that bends up from the ground ellipse.
	 */
	private static ArrayList buildSymToUnbal() {
		ArrayList shapeList = new ArrayList();

		// transformer symbol

		shapeList.add(new CompositeShape(50, 450, Shape.centerTapTransformer, "L1", 10, +10, 0, -125));

		// cable connections

		shapeList.add(new CompositeShape(150, 400, Shape.chassisGround)); // current loop within ferrite

		shapeList.add(new Line(new float[]{125, 175}, new float[]{+450, +450})); // hot
		shapeList.add(new Line(new float[]{125, 175}, new float[]{+400, +400})); // shield
		shapeList.add(new Line(new float[]{125, 175}, new float[]{+350, +350})); // cold

		shapeList.add(new Junction(150, 400)); // shield
		shapeList.add(new Junction(175, 350)); // cold
		shapeList.add(new Junction(175, 400)); // shield
		shapeList.add(new Junction(175, 450)); // hot

		// Opamp symbol

		shapeList.add(new CompositeShape(350, 475, Shape.opAmpFlipped, "U1", 40, -10, "OpAmp", 40, -100));

		// feedback resistors

		CompositeShape r1a = new CompositeShape(300, 325, Shape.resistorVertical, "R1", 20, -20, 20, -40);
		shapeList.add(r1a);
		CompositeShape r1b = new CompositeShape(425, 350, Shape.resistorHorizontal, "R2", 0, -35, 0, -55);
		shapeList.add(r1b);

		shapeList.add(new CompositeShape(300, 250, Shape.ground)); // wire from feedback network bottom to bottom of source impedance

		shapeList.add(new Line(new float[]{200, 300}, new float[]{450, 450})); // wire from feedback network top to top of source impedance
		shapeList.add(new Line(new float[]{200, 250, 250, 300}, new float[]{400, 400, 250, 250})); // wire from feedback network bottom to bottom of source impedance

		shapeList.add(new Line(new float[]{300, 300, 400}, new float[]{400, 350, 350})); // wire from cold shield to feedback
		shapeList.add(new Line(new float[]{500, 500, 550}, new float[]{350, 450, 450})); // wire from opamp output to top node of coax loop

		shapeList.add(new Junction(200, 400)); // wire from feedback network bottom
		shapeList.add(new Junction(200, 450)); // wire from feedback network top
		shapeList.add(new Junction(300, 350)); // wire from coax to opamp patch
		shapeList.add(new Junction(300, 250)); // wire from opamp patch to source impedance
		shapeList.add(new Junction(500, 425)); // wire at opamp output

		// ferrite bead

		Ellipse ferrite1a = new Ellipse(200, 50, 5, 0, 360, Shape.colorOutline);
		shapeList.add(ferrite1a); // bottom ellipse
		Ellipse ferrite1b = new Ellipse(200, 75, 5, 0, 360, Shape.colorOutline);
		shapeList.add(ferrite1b); // middle ellipse
		Ellipse ferrite1c = new Ellipse(200, 100, 5, 0, 360, Shape.colorOutline);
		shapeList.add(ferrite1c); // top ellipse

		shapeList.add(new Line(Shape.colorOutline, 0.1f, new float[]{250, 250}, new float[]{50, 125})); // top core face
		shapeList.add(new Line(Shape.colorOutline, 0.1f, new float[]{350, 350}, new float[]{50, 125})); // bottom core face

		Ellipse ferrite2a = new Ellipse(475, 100, 10, 270, 180, Shape.colorOutline);
		shapeList.add(ferrite2a); // middle core curve

		shapeList.add(new Line(Shape.colorOutline,
				new float[]{475, 425, 425, 475},
				new float[]{90, 90, 110, 110})); // middle core face

		shapeList.add(new Line(Shape.colorOutline,
				new float[]{400, 400, 450, 450, 400},
				new float[]{+50, 150, 150, 50, +50})); // outer core face

		shapeList.add(new Line(Shape.colorOutline, new float[]{250, 350}, new float[]{50, 50})); // top core face
		shapeList.add(new Line(Shape.colorOutline, new float[]{250, 350}, new float[]{125, 125})); // bottom core face

		shapeList.add(new Line(new float[]{200, 425}, new float[]{100, 100})); // top wire
		// The middle wire starts at the bottom ellipse (200, 50) and rises to y 75 before running
		// right to x 400.
		shapeList.add(new Line(new float[]{200, 225, 400}, new float[]{50, 75, 75})); // middle wire
		shapeList.add(new Line(new float[]{200, 250}, new float[]{50, 50})); // bottom wire

		shapeList.add(new Junction(250, 50)); // bottom wire
		shapeList.add(new Junction(425, 100)); // middle right junction
		shapeList.add(new Junction(400, 75)); // middle wire

		// text labels

		shapeList.add(new TextLabel(200, 125, TheApp.loadString(R.string.NoteSchOutput), 1)); // Output
		shapeList.add(new TextLabel(400, 160, TheApp.loadString(R.string.NoteSchInput))); // Input
		shapeList.add(new TextLabel(300, 135, TheApp.loadString(R.string.NoteSchShield), 2)); // Shield
		shapeList.add(new TextLabel(190, 100, TheApp.loadString(R.string.NoteSchHot), 9)); // Hot
		shapeList.add(new TextLabel(190, 75, TheApp.loadString(R.string.NoteSchCold), 9)); // Cold
		shapeList.add(new TextLabel(190, 50, TheApp.loadString(R.string.NoteSchGnd), 9)); // Ground

		return shapeList;
	}

	/**
	 * Draws a closed winding 150 wide and 50 tall centered on x, y: a full ellipse at the left
	 * end, a half ellipse at the right, and two straight wires joining them.
	 */
	private static void addCenterTap(ArrayList shapeList, float x, float y) {
		// winding loop

		float ofs = 75; // x spacing of winding ends from center
		float ctofs = 25; // y spacing of winding wires from center line

		// Winding left end
		Ellipse l1 = new Ellipse(x - ofs, y, 5, ctofs, 0, 360, Shape.colorOutline);
		shapeList.add(l1); // left end

		// Winding right end
		Ellipse l2 = new Ellipse(x + ofs, y, 5, ctofs, 270, 180, Shape.colorOutline);
		shapeList.add(l2); // right end

		// winding wires
		shapeList.add(new Line(Shape.colorOutline, new float[]{x - ofs, x + ofs}, new float[]{y - ctofs, y - ctofs}));
		shapeList.add(new Line(Shape.colorOutline, new float[]{x - ofs, x + ofs}, new float[]{y + ctofs, y + ctofs}));
	}

	private static void addInductorCoil(ArrayList shapeList, float x, float y) {
		// inductor coil

		int halfLoopCount = 5; // number of loops drawn
		float loopRadius = 15; // horizontal radius of the coil loops
		float loopHeight = 10; // vertical radius of the coil loops
		// With 5 half loops this is -2 * 4 / 2 = -4, so the first loop center sits 4 radii, 60
		// units, left of x and the coil is centered on x.
		float ofs = -2.0f * (halfLoopCount - 1) / 2; // x offset of the left end of the coil, in loop radii

		// Total coil width: 2 * 15 * 5 = 150.
		float w = 2 * loopRadius * halfLoopCount;

		// Loop centers step by one loop width, 30; with x = 175 they fall at 115, 145, 175, 205,
		// 235, five loops, and the bound of 265 stops the sixth.
		for (float lx = x + ofs * loopRadius; lx < (x + ofs * loopRadius + w); lx += 2 * loopRadius) {
			// Each loop is an upper arc from 0 through 180 degrees and a lower arc from 180
			// through 180 more, drawn at the same center.
			Ellipse coilTop = new Ellipse(lx, y, loopRadius, loopHeight, 0, 180, Shape.colorGuide);
			shapeList.add(coilTop);
			Ellipse coilBottom = new Ellipse(lx, y, loopRadius, loopHeight, 180, 180, Shape.colorGuide);
			shapeList.add(coilBottom);
		}
	}

	/**
	 * The titles are returned in the order of keys and of the onItemSelected cases: shield,
	 * unbalanced-to-balanced, symmetric-to-unbalanced, balanced-to-unbalanced.
	 */
	static String[] getConnectionNames() {
		String titleShield = TheApp.loadString(R.string.NoteConnMagneticShield);
		String titleUnbalToBal = TheApp.loadString(R.string.NoteConnUnbalOutBalIn);
		String titleSymToUnbal = TheApp.loadString(R.string.NoteConnSymOutUnbalIn);
		String titleBalToUnbal = TheApp.loadString(R.string.NoteConnBalOutUnbalIn);
		return new String[]{titleShield, titleUnbalToBal, titleSymToUnbal, titleBalToUnbal};
	}

	private Spinner spinner = null;

	@Override // NoteFragment
	final String getNoteKey() {
		// The spinner position indexes keys directly, so keys, getConnectionNames and the switch
		// in onItemSelected must keep the same four entries in the same order. This reads spinner,
		// which is only set in onCreateView.
		return keys[spinner.getSelectedItemPosition()];
	}

	@Override // NoteFragment
	final String getSubNote() {
		return (String) spinner.getSelectedItem();
	}

	@Override // Fragment
	public final View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstance) {
		Activity me = getActivity();
		Spinner thisSpinner = new Spinner(me);
		spinner = thisSpinner;
		SafePositionAdapter adapter = new SafePositionAdapter(me, getConnectionNames());
		thisSpinner.setAdapter(adapter);
		schematicView = new SchematicView(me, null, true);
		LinearLayout lin = new LinearLayout(me);
		lin.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lin.addView(thisSpinner, lp);
		// Height 0 with weight 1 lets the schematic take all vertical space left under the
		// spinner.
		LinearLayout.LayoutParams lk = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0, 1);
		lin.addView(schematicView, lk);
		// The listener is attached before setSelection so that the initial selection reaches
		// onItemSelected and draws a schematic; schematicView is already assigned above, so the
		// callback never finds it null.
		thisSpinner.setOnItemSelectedListener(this);
		// The "sub" argument names the sub-note to open; the adapter maps that name back to a
		// spinner position.
		String select = getArguments().getString("sub");
		int indexViaName = adapter.positionOf(select);
		thisSpinner.setSelection(indexViaName);
		return lin;
	}

	private SchematicView schematicView;

	@Override // AdapterView.OnItemSelectedListener
	public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// A fresh shape list is built on every selection. A position outside 0 to 3 matches no
		// case and leaves the current schematic in place.
		switch (pos) {
			case 0:
				schematicView.setSchematic(buildShieldSchematic());
				break;
			case 1:
				schematicView.setSchematic(buildUnbalToBal());
				break;
			case 2:
				schematicView.setSchematic(buildSymToUnbal());
				break;
			case 3:
				schematicView.setSchematic(buildBalToUnbal());
				break;
		}
	}

	@Override // AdapterView.OnItemSelectedListener
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
