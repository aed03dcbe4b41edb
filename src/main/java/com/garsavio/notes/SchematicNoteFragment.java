/*
 * Shows one illustrated design note at a time: a spinner lists the note titles, and picking one
 * rebuilds a list of drawing shapes that is handed to a SchematicView below it. The static build
 * methods each return a fresh ArrayList of shapes placed in a fixed coordinate space, often
 * through the small add helpers that append several shapes for one part. The spinner position is
 * the shared index across three orderings: the titles from loadNotes, the keys array read by
 * getNoteKey, and the switch in onItemSelected. onCreateView must run first, since it creates both
 * views and picks the starting note from the "sub" fragment argument.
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
import drawing.Dimension;
import drawing.Ellipse;
import drawing.Junction;
import drawing.Line;
import drawing.Polygon;
import drawing.RoundRect;
import drawing.Shape;
import drawing.TextLabel;
import model.LengthUnit;
import model.UnitFormatter;
import widgets.SchematicView;

import java.util.ArrayList;

public final class SchematicNoteFragment extends NoteFragment implements AdapterView.OnItemSelectedListener {

	/**
	 * Set only in onCreateView; getNoteKey and getSubNote read it, so they work only after the
	 * view has been created.
	 */
	private Spinner topologySpinner = null;
	/**
	 * Receives a newly built shape list on every selection; it is never given a list that is
	 * reused between selections.
	 */
	private SchematicView schematicView;

	/**
	 * One key per spinner position, in the same order as loadNotes and the switch in
	 * onItemSelected, 16 entries in all. Positions 0, 1 and 2 share the key "match", so getNoteKey
	 * cannot tell those three notes apart; getSubNote returns the title and can. Adding a note
	 * means adding an entry here, a title in loadNotes and a case in onItemSelected at the same
	 * index.
	 */
	private static final String[] keys = new String[]{
			"match", "match", "match", "space", "symmetry", "return", "triplets",
			"split", "pwr", "smd", "stub", "viastub", "connstub", "bend", "length",
			"island"
	 };

	/**
	 * Loads the spinner titles from string resources each time it is called, in the order that
	 * keys and onItemSelected expect.
	 */
	static String[] loadNotes() {
		return new String[]{
			TheApp.loadString(R.string.NoteDiffMatch1),
			TheApp.loadString(R.string.NoteDiffMatch2),
			TheApp.loadString(R.string.NoteOneDrv),
			TheApp.loadString(R.string.NoteDiffPairSpace),
			TheApp.loadString(R.string.NoteDiffPairSymm),
			TheApp.loadString(R.string.NoteDiffPairViaReturnPath),
			TheApp.loadString(R.string.NoteTriplets),
			TheApp.loadString(R.string.NoteOverSplitRefPlane),
			TheApp.loadString(R.string.NotePwrRefPlane),
			TheApp.loadString(R.string.NoteSmdOnDiffTraces),
			TheApp.loadString(R.string.NoteStubReduce),
			TheApp.loadString(R.string.NoteStubViaReduce),
			TheApp.loadString(R.string.NoteStubConn),
			TheApp.loadString(R.string.NoteSignalBend),
			TheApp.loadString(R.string.NoteLengthDiffCompensation),
			TheApp.loadString(R.string.NoteMetalIsland)
		};
	}

	// outline polyline shifted to (x, y)
	private static Shape makeSymbol(float x, float y) {
		// Both arrays hold nine values and are read as paired x and y coordinates. The first and
		// last pairs are both (0, 0), so the polyline closes on itself.
		float mainShape[] = {0, 0, 10, 40, 60, 60, 45, 15, 0};
		float accentShape[] = {0, 5, 5, 30, 30, 25, 25, 0, 0};
		// Only the x array is offset by x here, and only the y array by y in the next loop. For
		// makeSymbol(125, 285) the second point (0, 5) becomes (125, 290).
		for (int i = 0; i < mainShape.length; i++) {
			mainShape[i] += x;
		}
		// The bound is mainShape.length, which works because both arrays have nine values.
		for (int i = 0; i < mainShape.length; i++) {
			accentShape[i] += y;
		}
		Line line = new Line(Shape.colorOutline, mainShape, accentShape);
		return line;
	}

	/**
	 * Draws two board sections, each labelled with a loaded string. In the first, near y 275, a
	 * red strip runs from x 0 to 150 with the symbol from makeSymbol at its end and a part outline
	 * beside it. In the second, near y 25 to 150, a dark barrel with a lighter core crosses the
	 * board at x 190 to 210 under a part outline, and a blue strip runs from x 0 to 210 at y 15 to
	 * 25.
	 */
	private static ArrayList buildStubSchematic() {
		ArrayList list = new ArrayList();
		list.add(new TextLabel(150, 335, TheApp.loadString(R.string.NoteSchStubsSMConn), 2));
		list.add(new RoundRect(0xFF3F722E, 0xFF785E00, 3, 0, 200, 300, 275));
		list.add(new RoundRect(0xFFFF0000, 0, 275, 150, 285));
		list.add(makeSymbol(125, 285));

		list.add(new RoundRect(Shape.colorLine, Shape.colorOutline, 3, 175, 275, 300, 325));

		list.add(new TextLabel(150, 165, TheApp.loadString(R.string.NoteSchStubsTHConn), 2));
		list.add(new RoundRect(0xFF3F722E, 0xFF785E00, 3, 0, 25, 300, 100));
		list.add(new RoundRect(Shape.colorLine, Shape.colorOutline, 3, 175, 100, 300, 150));
		list.add(new RoundRect(0xFF202020, 190, 25, 210, 100));
		list.add(new RoundRect(0xFFC0C0C0, 197, 25, 203, 100));
		list.add(new RoundRect(0xFF0000C0, 0, 15, 210, 25));
		return list;
	}

	/**
	 * Builds a differential driver and receiver circuit: a source and a load 575 units apart,
	 * series Rs and Cs in both legs, shunt resistors Rsd and Rrd, and an Rp/Rn divider from +Vdd
	 * to ground at each receiver line. The labels state the sizing rules. For example, the Vcm
	 * label with Rn = Rp gives Vcm = Vdd / 2, and the Rp || Rn = Zse label with Zse = 50 gives Rp
	 * = Rn = 100.
	 */
	private static ArrayList buildDiffPairSchematic() {
		ArrayList list = new ArrayList();
		list.add(new CompositeShape(75, 225, Shape.voltageSource, "U", 20, 0, 20, -40));
		list.add(new CompositeShape(650, 225, Shape.impedanceSymbol, "U", 20, 0, 20, -40));
		list.add(new CompositeShape(200, 125, Shape.resistorHorizontal, "Rs", 0, -40, "Zse", 35, -40));
		list.add(new CompositeShape(200, 225, Shape.resistorHorizontal, "Rs", 0, 20, "Zse", 35, 20));
		list.add(new CompositeShape(275, 200, Shape.resistorVertical, "Rsd*", 20, -30, 20, -50));
		list.add(new CompositeShape(475, 200, Shape.resistorVertical, "Rrd*", 35, -30, 35, -50));
		list.add(new CompositeShape(500, 325, Shape.resistorVertical, "Rp", 20, -20, 20, -40));
		list.add(new CompositeShape(500, 75, Shape.resistorVertical, "Rn", 20, -20, 20, -40));
		list.add(new CompositeShape(575, 325, Shape.resistorVertical, "Rp", 20, -20, 20, -40));
		list.add(new CompositeShape(575, 75, Shape.resistorVertical, "Rn", 20, -20, 20, -40));
		list.add(new CompositeShape(300, 125, Shape.capacitorHorizontal, "Cs", 0, -45, -10, -45));
		list.add(new CompositeShape(300, 225, Shape.capacitorHorizontal, "Cs", 0, 30, -10, 30));
		list.add(new CompositeShape(500, 350, Shape.positiveRail, "+Vdd", -25, 30, -20, 30));
		list.add(new CompositeShape(575, 350, Shape.positiveRail, "+Vdd", -25, 30, -20, 30));
		list.add(new CompositeShape(500, 0, Shape.ground));
		list.add(new CompositeShape(575, 0, Shape.ground));

		// These two thicker lines in the guide colour, drawn with width 7, mark the two
		// transmission line runs that the "Zse" and "Zdiff" labels below describe.
		list.add(new Line(Shape.colorGuide, 7.0f, new float[]{350, 450}, new float[]{125, 125}));
		list.add(new Line(Shape.colorGuide, 7.0f, new float[]{350, 450}, new float[]{225, 225}));
		list.add(new Line(new float[]{175, 175}, new float[]{200, 225}));
		list.add(new Line(new float[]{175, 175}, new float[]{125, 150}));
		list.add(new Line(new float[]{450, 600, 600}, new float[]{125, 125, 150}));
		list.add(new Line(new float[]{450, 600, 600}, new float[]{225, 225, 200}));
		list.add(new Line(new float[]{500, 500}, new float[]{100, 250}));
		list.add(new Line(new float[]{575, 575}, new float[]{100, 250}));
		// The junction dots sit exactly where the resistor symbols meet the wires. If a symbol
		// moves, its junction must move too.
		list.add(new Junction(275, 125));
		list.add(new Junction(275, 225));
		list.add(new Junction(475, 125));
		list.add(new Junction(475, 225));
		list.add(new Junction(500, 225));
		list.add(new Junction(575, 125));

		list.add(new TextLabel(400, 235, "Zse", 2));
		list.add(new TextLabel(400, 100, "Zse", 2));
		list.add(new TextLabel(400, 175, "Zdiff", 10));
		list.add(new TextLabel(200, 50, "Rsd || [2 " + '\u00d7' + " Zse] = Zdiff"));
		list.add(new TextLabel(450, 0, "Vcm = Vdd " + '\u00d7' + " Rn / (Rn + Rp)", 1));
		list.add(new TextLabel(200, 300, "Rrd || [2 " + '\u00d7' + " Zse] = Zdiff"));
		list.add(new TextLabel(200, 325, "Rp || Rn = Zse"));
		list.add(new TextLabel(200, 350, "Zdiff " + '\u2264' + " 2 " + '\u00d7' + " Zse"));

		return list;
	}

	/**
	 * A variant of buildDiffPairSchematic with the same source side. Here each receiver line ends
	 * in a horizontal Rt resistor feeding one node at x 575. That node is biased by the Rp/Rn
	 * divider and taken to ground through Cd. Because the divider no longer sits on the lines, the
	 * Rp || Rn = Zse label is left out.
	 */
	private static ArrayList buildDiffPairAltSchematic() {
		ArrayList list = new ArrayList();
		list.add(new CompositeShape(75, 225, Shape.voltageSource, "U", 20, 0, 20, -40));
		list.add(new CompositeShape(650, 225, Shape.impedanceSymbol, "U", 20, 0, 20, -40));
		list.add(new CompositeShape(200, 125, Shape.resistorHorizontal, "Rs", 0, -40, "Zse", 35, -40));
		list.add(new CompositeShape(200, 225, Shape.resistorHorizontal, "Rs", 0, 20, "Zse", 35, 20));
		list.add(new CompositeShape(275, 200, Shape.resistorVertical, "Rsd*", 20, -30, 20, -50));
		list.add(new CompositeShape(475, 200, Shape.resistorVertical, "Rrd*", 20, -30, 20, -50));
		list.add(new CompositeShape(500, 250, Shape.resistorHorizontal, "Rt", 0, 40, "Zse", 0, 20));
		list.add(new CompositeShape(500, 100, Shape.resistorHorizontal, "Rt", 0, -35, "Zse", 0, -55));
		list.add(new CompositeShape(575, 325, Shape.resistorVertical, "Rp", 20, -20, 20, -40));
		list.add(new CompositeShape(575, 75, Shape.resistorVertical, "Rn", 20, -20, 20, -40));
		list.add(new CompositeShape(300, 125, Shape.capacitorHorizontal, "Cs", 0, -45, -10, -45));
		list.add(new CompositeShape(300, 225, Shape.capacitorHorizontal, "Cs", 0, 30, -10, 30));
		list.add(new CompositeShape(675, 50, Shape.capacitorVertical, "Cd", 10, 0, 10, -40));
		list.add(new CompositeShape(575, 350, Shape.positiveRail, "+Vdd", -25, 30, -20, 30));
		list.add(new CompositeShape(575, 0, Shape.ground));
		list.add(new CompositeShape(675, 0, Shape.ground));

		list.add(new Line(Shape.colorGuide, 7.0f, new float[]{350, 450}, new float[]{125, 125}));
		list.add(new Line(Shape.colorGuide, 7.0f, new float[]{350, 450}, new float[]{225, 225}));
		list.add(new Line(new float[]{175, 175}, new float[]{200, 225}));
		list.add(new Line(new float[]{175, 175}, new float[]{125, 150}));
		list.add(new Line(new float[]{450, 600, 600}, new float[]{125, 125, 150}));
		list.add(new Line(new float[]{450, 600, 600}, new float[]{225, 225, 200}));
		list.add(new Line(new float[]{475, 475}, new float[]{100, 125}));
		list.add(new Line(new float[]{475, 475}, new float[]{225, 250}));
		// A single polyline joins the two Rt ends at x 575 and then goes right to the top of the
		// Cd capacitor at x 675.
		list.add(new Line(new float[]{575, 575, 675, 675}, new float[]{250, 100, 100, 75}));
		list.add(new Junction(275, 125));
		list.add(new Junction(275, 225));
		list.add(new Junction(475, 125));
		list.add(new Junction(475, 225));
		list.add(new Junction(575, 100));
		list.add(new Junction(575, 250));

		list.add(new TextLabel(400, 235, "Zse", 2));
		list.add(new TextLabel(400, 100, "Zse", 2));
		list.add(new TextLabel(400, 175, "Zdiff", 10));
		list.add(new TextLabel(200, 50, "Rsd || [2 " + '\u00d7' + " Zse] = Zdiff"));
		list.add(new TextLabel(450, 0, "Vcm = Vdd " + '\u00d7' + " Rn / (Rn + Rp)", 1));
		list.add(new TextLabel(200, 300, "Rrd || [2 " + '\u00d7' + " Zse] = Zdiff"));
		list.add(new TextLabel(200, 350, "Zdiff " + '\u2264' + " 2 " + '\u00d7' + " Zse"));

		return list;
	}

	/**
	 * Builds two board cross-sections, each showing a pair of traces with width W at x 250 to 325
	 * and a neighbouring trace. The Dimension markers give the required gap: at least 5x W from an
	 * ordinary trace, at x 125 to 250, and more than 8x W from the one that the loaded label
	 * NoteSchPcbDiffToClock names, at x 50 to 250. colorSS and colorSig are the two colours passed
	 * to each trace's RoundRect.
	 */
	private static ArrayList buildPcbDiffSchematic() {
		final int colorSS = 0xFFC66B70, colorSig = 0xFF7E433F;
		ArrayList list = new ArrayList();
		list.add(new RoundRect(0xFF3F722E, 0xFF785E00, 3, 0, 200, 575, 250));
		list.add(new RoundRect(colorSS, colorSig, 3, 250, 250, 275, 260));
		list.add(new RoundRect(colorSS, colorSig, 3, 300, 250, 325, 260));
		list.add(new RoundRect(colorSS, colorSig, 3, 100, 250, 125, 260));
		list.add(new RoundRect(colorSS, colorSig, 3, 450, 250, 475, 260));
		list.add(new Dimension(null, 1, "\u2265 5x W", 125, 250, 260, 290));
		list.add(new Dimension(null, 1, "W", 300, 325, 260, 290));
		list.add(new RoundRect(0xFF3F722E, 0xFF785E00, 3, 0, 0, 575, 50));
		list.add(new RoundRect(colorSS, colorSig, 3, 250, 50, 275, 60));
		list.add(new RoundRect(colorSS, colorSig, 3, 300, 50, 325, 60));
		list.add(new RoundRect(colorSS, colorSig, 3, 25, 50, 50, 60));
		list.add(new RoundRect(colorSS, colorSig, 3, 525, 50, 550, 60));
		list.add(new Dimension(null, 1, "> 8x W", 50, 250, 60, 90));
		list.add(new Dimension(null, 1, "W", 300, 325, 60, 90));
		list.add(new TextLabel(287.5f, 125f, TheApp.loadString(R.string.NoteSchPcbDiffToClock), 2));
		list.add(new TextLabel(287.5f, 325f, TheApp.loadString(R.string.NoteSchPcbDiffToOther), 2));
		return list;
	}

	/**
	 * Adds one small dot, a full 0 to 360 degree Ellipse, at a bend or pad.
	 */
	private static void addDot(ArrayList list, float x, float y, int color) {
		list.add(new Ellipse(x, y, 2.5f, 0, 360, color, 5f));
	}

	// dots on the inner vertices of a polyline
	private static void addDotsAlong(ArrayList list, float xy[], float xy2[], int color) {
		// Starts at 1 and stops before the last index, so neither endpoint gets a dot. A six-point
		// polyline gets four dots. xy2 must be at least as long as xy, because only xy.length
		// bounds the loop.
		for (int i = 1; i < xy.length - 1; i++) {
			list.add(new Ellipse(xy[i], xy2[i], 2.5f, 0, 360, color, 5f));
		}
	}

	/**
	 * Adds a two-terminal part centred on (x, y) and 70 units wide. Two outline pads span x-35 to
	 * x-5 and x+5 to x+35. Metal ends fill x-25 to x-10 and x+10 to x+25, and the body fills x-10
	 * to x+10, all 25 units tall.
	 */
	private static void addChip(ArrayList list, float x, float y) {
		final int colorOutline = 0xFFFF0000, colorMetal = 0xFFB6ADA8, colorSi = 0xFFAB9376;
		list.add(new RoundRect(colorOutline, x - 35, y-15, x - 35 + 30, y+15));
		list.add(new RoundRect(colorOutline, x + 35 - 30, y-15, x + 35, y+15));
		list.add(new RoundRect(colorMetal, x - 25, y-12.5f, x - 25 + 15, y+12.5f));
		list.add(new RoundRect(colorMetal, x + 25 - 15, y-12.5f, x + 25, y+12.5f));
		list.add(new RoundRect(colorSi, x - 25 + 15, y-12.5f, x + 25 - 15, y+12.5f));
	}

	/**
	 * Adds two concentric full-circle Ellipses, sizes 10 and 5, in a light and a darker colour.
	 * Callers add it after the traces that reach the same point.
	 */
	private static void addPadPair(ArrayList list, float x, float y) {
		list.add(new Ellipse(x, y, 10, 0, 360, 0xFFC0C0C0, 20f));
		list.add(new Ellipse(x, y, 5, 0, 360, 0xFF816200, 10f));
	}

	/**
	 * Adds one dark full-circle Ellipse of size 16. Callers put a pad from addPadPair at the same
	 * centre, so a ring appears around it.
	 */
	private static void addRingPad(ArrayList list, float x, float y) {
		list.add(new Ellipse(x, y, 16, 0, 360, 0xFF202020, 32f));
	}

	private static void addHole(ArrayList list, float x, float y, int color) {
		list.add(new Ellipse(x, y, 8, 0, 360, color, 16f));
	}

	/**
	 * Builds a top view of two paired traces, coloured red, with a bend that goes around a part at
	 * (200, 200) before running to x 375, which is layerTopPos - 25. Above the part, two via pads
	 * at x 200 (y 35 and 115) carry the pair from red traces on the left to blue traces on the
	 * right. viaWithPadPos keeps the vias, their dots and the trace endpoints aligned.
	 */
	private static ArrayList buildViaSchematic() {
		final int layerBottomColor = 0xFF006000;
		final int viaWithPadPos = 200, layerTopPos = 400;
		ArrayList list = new ArrayList();
		list.add(new RoundRect(layerBottomColor, 0, 0, layerTopPos, 300));
		float bot[] = {25, 125, 175, 225, 275, layerTopPos-25};
		float top[] = {200, 200, 250, 250, 200, 200};
		// The bottom pair of lines bends outward at 125 and 120, then comes back at 275 and 280,
		// so the pair keeps its gap around the bend.
		list.add(new Line(0xFFFF0000, 10, bot, top));
		addDotsAlong(list, bot, top, 0xFFFF0000);
		float bot1[] = {25, 120, 170, 230, 280, layerTopPos-25};
		float top1[] = {225, 225, 275, 275, 225, 225};
		list.add(new Line(0xFFFF0000, 10, bot1, top1));
		addDotsAlong(list, bot1, top1, 0xFFFF0000);
		addChip(list, viaWithPadPos, 200);
		addRingPad(list, viaWithPadPos, 35);
		addRingPad(list, viaWithPadPos, 115);
		float botv[] = {viaWithPadPos, 220, layerTopPos-25};
		float topv[] = {35, 55, 55};
		list.add(new Line(0xFF0000C0, 10, botv, topv));
		float botv2[] = {viaWithPadPos, 220, layerTopPos-25};
		float topv2[] = {115, 95, 95};
		list.add(new Line(0xFF0000C0, 10, botv2, topv2));
		// Dots are placed by hand here because these short three-point lines mark their bends
		// explicitly rather than through addDotsAlong.
		addDot(list, 220, 55, 0xFF0000C0);
		addDot(list, 220, 95, 0xFF0000C0);
		addPadPair(list, 200, 35);
		addPadPair(list, 200, 115);
		float botv21[] = {25, 180, viaWithPadPos};
		float topv21[] = {55, 55, 35};
		list.add(new Line(0xFFFF0000, 10, botv21, topv21));
		float botv22[] = {25, 180, viaWithPadPos};
		float topv22[] = {95, 95, 115};
		list.add(new Line(0xFFFF0000, 10, botv22, topv22));
		addDot(list, 180, 55, 0xFFFF0000);
		addDot(list, 180, 95, 0xFFFF0000);
		addDot(list, viaWithPadPos, 35, 0xFFFF0000);
		addDot(list, viaWithPadPos, 115, 0xFFFF0000);
		return list;
	}

	// outlined, hatched marker of height w at (x, y)
	private static void addDimension(ArrayList list, float x, float y, float w) {
		// y2 is the marker tip at y + w and y3 is where the point begins, h below the tip. For x
		// 100, y 25, w 55 the outline runs from (90, 25) to (90, 70), then to the tip (100, 80),
		// then (110, 70), then back along y 25.
		float h = 10, y2 = y + w, y3 = y2 - h;
		list.add(new Line(-1, 3, new float[]{x-h, x-h, x, x+h, x+h, x-h}, new float[]{y, y3, y2, y3, y, y}));
		// hatching
		while (y < y3) {
			float y4 = y + h;
			float x4 = x + h;
			if (y4 > y3) {
				x4 = x - h + (y4 - y3) * 2;
				y4 = y3;
			}
			list.add(new Line(-1, 3, new float[]{x-h, x4}, new float[]{y, y4}));
			y = y4;
		}
		// Closes the hatched part with a line across the marker at y3.
		list.add(new Line(-1, 3, new float[]{x - h, x + h}, new float[]{y3, y3}));
	}

	/**
	 * Adds a board section 300 wide and h = 75 tall that starts at y. Two dark barrels with
	 * lighter cores run at x 90 to 110 and 190 to 210. Two red traces, 10 tall and lying just
	 * beyond y + h, run from each board edge to the nearer barrel. buildStubsSchematic stacks
	 * three of these at y 275, 150 and 25.
	 */
	private static void addStubDrawing(ArrayList list, float y) {
		final float h = 75;
		list.add(new RoundRect(0xFF3F722E, 0xFF785E00, 3, 0, y, 300, y+h));
		list.add(new RoundRect(0xFF202020, 90, y, 110, y+h));
		list.add(new RoundRect(0xFF202020, 190, y, 210, y+h));
		list.add(new RoundRect(0xFFC0C0C0, 97, y, 103, y+h));
		list.add(new RoundRect(0xFFC0C0C0, 197, y, 203, y+h));
		list.add(new RoundRect(0xFFFF0000, 0, y+h, 110, y+h+10));
		list.add(new RoundRect(0xFFFF0000, 190, y+h, 300, y+h+10));
	}

	/**
	 * Shows the same two-barrel section three times, under three loaded captions. The sections
	 * differ in one bar: a blue link at y 265 to 275 just outside the first section, a brown one
	 * inside the second at y 160 to 170, and a brown one in the third at y 80 to 90. The third
	 * section also gets hatched markers over both barrels, each 55 tall, from y 25 to 80.
	 */
	private static ArrayList buildStubsSchematic() {
		ArrayList list = new ArrayList();
		list.add(new TextLabel(150, 365, TheApp.loadString(R.string.NoteSchStubsNo), 2));
		addStubDrawing(list, 275);
		float y = 265, h = 10;
		list.add(new RoundRect(0xFF0000C0, 90, y, 210, y + h));
		list.add(new TextLabel(150, 240, TheApp.loadString(R.string.NoteSchStubsShort), 2));
		addStubDrawing(list, 150);
		list.add(new RoundRect(0xFF601000, 90, 160, 210, 170));
		list.add(new TextLabel(150, 115, TheApp.loadString(R.string.NoteSchStubsDrills), 2));
		addStubDrawing(list, 25);
		list.add(new RoundRect(0xFF601000, 90, 80, 210, 90));
		addDimension(list, 100, 25, 55);
		addDimension(list, 200, 25, 55);
		return list;
	}

	/**
	 * Builds a plane in colorSS split at x 245 to 255 and joined only by a strip 240 to 260 wide
	 * from y 0 to 75. A trace crosses the whole width between two holes, while a part at (250,
	 * 150) sits across the gap, wired to pads at x 190 and 310. The two ArrowedLines run in
	 * opposite directions because of their withArrows arguments (0, 2) and (2, 0).
	 */
	private static ArrayList buildPcbStitchSchematic() {
		final int colorSS = 0xFF006000;
		ArrayList list = new ArrayList();
		list.add(new RoundRect(colorSS, 0, 0, 245, 300));
		list.add(new RoundRect(colorSS, 240, 0, 260, 75));
		list.add(new RoundRect(colorSS, 255, 0, 500, 300));
		addHole(list, 50, 185, 0xFFFF0000);
		addHole(list, 450, 185, 0xFFFF0000);
		list.add(new Line(0xFFFF0000, 10, new float[]{50, 450}, new float[]{185, 185}));
		list.add(new Line(0xFFFF0000, 10, new float[]{190, 225}, new float[]{150, 150}));
		list.add(new Line(0xFFFF0000, 10, new float[]{275, 310}, new float[]{150, 150}));
		addPadPair(list, 190, 150);
		addPadPair(list, 310, 150);
		addChip(list, 250, 150);
		list.add(new ArrowedLine(0xFF400000, 3, new float[]{75, 425}, new float[]{210, 210})
				.withArrows(0, 2));
		list.add(new ArrowedLine(0xFF000004, 3, new float[]{100, 400}, new float[]{150, 150})
				.withArrows(2, 0));
		list.add(new TextLabel(-1, 25, 275, TheApp.loadString(R.string.NoteSchPcbGndRefL)));
		list.add(new TextLabel(-1, 250, 50, TheApp.loadString(R.string.NoteSchPcbStitchCap), 2));
		return list;
	}

	/**
	 * Builds a trace with two bends at (75, 200) and (175, 200) plus two Dimension markers. The
	 * first, between the bends, is labelled at least 1.5 times the trace width. The second,
	 * between the trace ends at x 25 and 225, is labelled at least 5 times. An arc from 0 to 135
	 * degrees at (75, 200) goes with the ≥ 135° label.
	 */
	private static ArrayList buildRefPlaneSchematic() {
		ArrayList list = new ArrayList();
		list.add(new RoundRect(0xFF006000, 0, 0, 400, 300));
		float x[] = {25, 25, 75, 175, 225, 225};
		float y[] = {75, 150, 200, 200, 150, 75};
		list.add(new Line(0xFFFF0000, 10, x, y));
		addDotsAlong(list, x, y, 0xFFFF0000);
		list.add(new Dimension(null, 1, -1, "\u2265 1.5" + '\u00D7' + " " + TheApp.loadString(R.string.NoteSchPcbTraceWidth), 75, 175, 200, 250, 60) );
		list.add(new Dimension(null, 1, -1, "\u2265 5" + '\u00D7' + " " + TheApp.loadString(R.string.NoteSchPcbTraceWidth), 25, 225, 75, 25) );
		list.add(new Ellipse(75, 200, 25, 0, 135, -1));
		list.add(new TextLabel(-1, 75, 150, "\u2265 135" + '\u00B0'));
		return list;
	}

	/**
	 * Builds one driver, a triangle with Rdrv, feeding three branches from a shared bus at x 300.
	 * Each branch has Rs and Zload in series to a ground. The label states Rs = Z − N × Rdrv. For
	 * example, Z = 50, N = 2 and Rdrv = 10 give Rs = 30. The branch captions are filled with "1",
	 * "2" and "N".
	 */
	private static ArrayList buildOneDriverSchematic() {
		ArrayList list = new ArrayList();
		list.add(new Line(Shape.colorOutline, new float[]{50, 100}, new float[]{100, 100}));
		list.add(new Line(Shape.colorOutline, new float[]{250, 300}, new float[]{100, 100}));
		list.add(new Polygon(Shape.colorLine, Shape.colorDanger, new float[]{100, 100, 250, 100}, new float[]{25, 175, 100, 25}));
		list.add(new CompositeShape(175, 100, Shape.resistorHorizontal, "Rdrv", 20, 40, 20, -40));
		list.add(new CompositeShape(325, 25, Shape.resistorHorizontal, "Rs", 10, 20, 20, -40));
		list.add(new CompositeShape(575, 25, Shape.resistorHorizontal, "Zload", 0, 20, 20, -40));
		list.add(new CompositeShape(325, 100, Shape.resistorHorizontal, "Rs", 10, 20, 20, -40));
		list.add(new CompositeShape(575, 100, Shape.resistorHorizontal, "Zload", 0, 20, 20, -40));
		list.add(new CompositeShape(325, 175, Shape.resistorHorizontal, "Rs", 10, 20, 20, -40));
		list.add(new CompositeShape(575, 175, Shape.resistorHorizontal, "Zload", 0, 20, 20, -40));
		list.add(new CompositeShape(150, 100, Shape.ground));

		list.add(new CompositeShape(650, 25, Shape.groundHorizontalReversed));
		list.add(new CompositeShape(650, 100, Shape.groundHorizontalReversed));
		list.add(new CompositeShape(650, 175, Shape.groundHorizontalReversed));

		list.add(new Line(new float[]{300, 300}, new float[]{25, 175}));
		list.add(new Line(Shape.colorGuide, 7.0f, new float[]{400, 550}, new float[]{25, 25}));
		list.add(new Line(Shape.colorGuide, 7.0f, new float[]{400, 550}, new float[]{100, 100}));
		list.add(new Line(Shape.colorGuide, 7.0f, new float[]{400, 550}, new float[]{175, 175}));
		list.add(new Junction(300, 100));

		list.add(new TextLabel(425, 185, TheApp.formatString(R.string.NoteOneDrvLn1, "1")));
		list.add(new TextLabel(425, 110, TheApp.formatString(R.string.NoteOneDrvLn1, "2")));
		list.add(new TextLabel(425, 35, TheApp.formatString(R.string.NoteOneDrvLn1, "N")));

		list.add(new TextLabel(300, -25, "Rs = Z \u2212 N \u00d7 Rdrv"));
		list.add(new TextLabel(325, -50, TheApp.loadString(R.string.NoteOneDrvDescr), 2));
		return list;
	}

	/**
	 * Builds two traces that dip toward each other at x 150 to 250, where two parts sit. Two dark
	 * cut-outs of the plane (colorSS) lie under those parts, at y 105 to 145 and 155 to 195.
	 */
	private static ArrayList buildRemoveRefSchematic() {
		final int colorSS = 0xFF202020;
		ArrayList list = new ArrayList();
		list.add(new RoundRect(0xFF006000, 0, 0, 400, 300));
		list.add(new RoundRect(colorSS, 160, 155, 240, 195));
		list.add(new RoundRect(colorSS, 160, 105, 240, 145));
		// x and x2 are the same; only the y values differ, so the two traces mirror each other
		// about y 150.
		float x[] = {25, 150, 165, 235, 250, 375};
		float y[] = {140, 140, 125, 125, 140, 140};
		list.add(new Line(0xFFFF0000, 10, x, y));
		addDotsAlong(list, x, y, 0xFFFF0000);
		float x2[] = {25, 150, 165, 235, 250, 375};
		float y2[] = {160, 160, 175, 175, 160, 160};
		list.add(new Line(0xFFFF0000, 10, x2, y2));
		addDotsAlong(list, x2, y2, 0xFFFF0000);
		addChip(list, 200, 175);
		addChip(list, 200, 125);
		list.add(new TextLabel(-1, 200, 75, TheApp.loadString(R.string.NoteSchPcbRemoveRefPlane1), 2));
		list.add(new TextLabel(-1, 200, 50, TheApp.loadString(R.string.NoteSchPcbRemoveRefPlane2), 2));
		return list;
	}

	/**
	 * Builds three traces ending on pads at y 100, 150 and 200. The outer two step in at x 345 to
	 * meet their pads, and the middle one, labelled with the loaded ground caption, stays
	 * straight.
	 */
	private static ArrayList buildTripletsSchematic() {
		ArrayList list = new ArrayList();
		addPadPair(list, 375, 100);
		addPadPair(list, 375, 150);
		addPadPair(list, 375, 200);
		list.add(new Line(0xFFFF0000, 10, new float[]{25, 345, 375}, new float[]{130, 130, 100}));
		list.add(new Line(0xFFFF0000, 10, new float[]{25, 345, 375}, new float[]{170, 170, 200}));
		list.add(new Line(0xFFFF0000, 10, new float[]{25, 375}, new float[]{150, 150}));
		addDot(list, 345, 130, 0xFFFF0000);
		addDot(list, 345, 170, 0xFFFF0000);
		addDot(list, 375, 100, 0xFFFF0000);
		addDot(list, 375, 150, 0xFFFF0000);
		addDot(list, 375, 200, 0xFFFF0000);
		list.add(new TextLabel(25, 50, TheApp.loadString(R.string.NoteSchPcbL2)));
		list.add(new TextLabel(200, 100, TheApp.formatString(R.string.NoteSchPcbS1, "1"), 2));
		list.add(new TextLabel(200, 150, TheApp.loadString(R.string.NoteSchPcbGnd), 10));
		list.add(new TextLabel(200, 190, TheApp.formatString(R.string.NoteSchPcbS1, "2"), 2));
		return list;
	}

	/**
	 * Builds a paired route that enters on red traces at the left and leaves as blue traces
	 * through two via pads at x 200. Extra pads at (200, 50) and (200, 250) are labelled with the
	 * ground via caption. Dimension markers show the distance from each signal via to its ground
	 * via.
	 */
	private static ArrayList buildGroundSchematic() {
		ArrayList list = new ArrayList();
		list.add(new RoundRect(0xFF006000, 0, 0, 400, 300));
		addRingPad(list, 200, 110);
		addRingPad(list, 200, 190);
		addHole(list, 25, 170, 0xFFFF0000);
		addHole(list, 25, 130, 0xFFFF0000);
		addHole(list, 375, 170, 0xFF0000C0);
		addHole(list, 375, 130, 0xFF0000C0);
		list.add(new Line(0xFF0000C0, 10, new float[]{200, 220, 375}, new float[]{110, 130, 130}));
		list.add(new Line(0xFF0000C0, 10, new float[]{200, 220, 375}, new float[]{190, 170, 170}));
		addDot(list, 220, 130, 0xFF0000C0);
		addDot(list, 220, 170, 0xFF0000C0);

		addPadPair(list, 200, 110);
		addPadPair(list, 200, 190);
		list.add(new Line(0xFFFF0000, 10, new float[]{25, 180, 200}, new float[]{130, 130, 110}));
		list.add(new Line(0xFFFF0000, 10, new float[]{25, 180, 200}, new float[]{170, 170, 190}));
		addDot(list, 180, 130, 0xFFFF0000);
		addDot(list, 180, 170, 0xFFFF0000);
		addDot(list, 200, 110, 0xFFFF0000);
		addDot(list, 200, 190, 0xFFFF0000);

		addPadPair(list, 200, 50);
		addPadPair(list, 200, 250);

		// One string serves both markers. It is built from UnitFormatter's output for 5 mm and 200
		// mil, inside the pattern "< first/second".
		String lengthUnitLabel = String.format("< %1$s/%2$s",
				UnitFormatter.formatWithUnit(5.0, LengthUnit.mm),
				UnitFormatter.formatWithUnit(200.0, LengthUnit.mil));
		list.add(new Dimension(null, 3, -1, lengthUnitLabel, 50, 110, 200, 250));
		list.add(new Dimension(null, 3, -1, lengthUnitLabel, 190, 250, 200, 250));
		list.add(new TextLabel(-1, 25, 10, TheApp.loadString(R.string.NoteSchPcbL6)));
		list.add(new TextLabel(-1, 25, 275, TheApp.loadString(R.string.NoteSchPcbGndRefL)));
		final String gndVia = TheApp.loadString(R.string.NoteSchPcbGndVia);
		list.add(new TextLabel(-1, 175, 50, gndVia, 1));
		list.add(new TextLabel(-1, 175, 250, gndVia, 1));
		list.add(new TextLabel(-1, 50, 150, TheApp.loadString(R.string.NoteSchPcbGndL2), 8));
		list.add(new TextLabel(-1, 350, 150, TheApp.loadString(R.string.NoteSchPcbGndL5), 9));
		return list;
	}

	/**
	 * Builds two paired routes, one blue and one red. Each has one trace with extra small bends
	 * while the other stays plain, plus markers for gap S and width W. The markers are labelled "<
	 * 2S" and "< 3W" over the x 125 to 160 bump, which are the limits the figure gives for each
	 * such bend.
	 */
	private static ArrayList buildLengthCompSchematic() {
		ArrayList list = new ArrayList();
		list.add(new RoundRect(0xFF006000, 0, 0, 500, 300));
		addRingPad(list, 250, 110);
		addRingPad(list, 250, 190);
		// Each x value is written as an offset from the pad at x 250, so moving the pad means
		// changing only that base value.
		float x[] = {250, 250+35, 250+60, 250+85, 250+100, 250+125, 250+140, 250+175,  250+200, 450};
		float y[] = {190, 190,    165,    165,    180,     180,     165,     165,      190,    275};
		list.add(new Line(0xFF0000C0, 10, x, y));
		addDotsAlong(list, x, y, 0xFF0000C0);
		float x2[] =  {250, 250+35, 250+60, 250+185, 250+225,250+225};
		float y2[] =  {110, 110,    135,    135,     175,    275};
		list.add(new Line(0xFF0000C0, 10, x2, y2));
		addDotsAlong(list, x2, y2, 0xFF0000C0);
		addPadPair(list, 250, 110);
		addPadPair(list, 250, 190);
		
		float x3[] = {25, 25, 65,   190, 215,     250};
		float y3[] = {25, 125,165,   165, 190,    190};
		float x4[] = {50, 50, 75, 110, 125, 150, 165, 190, 215, 250};
		float y4[] = {25, 110, 135, 135, 120, 120, 135, 135, 110, 110};
		list.add(new Line(0xFFFF0000, 10, x3, y3));
		addDotsAlong(list, x3, y3, 0xFFFF0000);
		list.add(new Line(0xFFFF0000, 10, x4, y4));
		addDotsAlong(list, x4, y4, 0xFFFF0000);
		addDot(list, 250, 110, 0xFFFF0000);
		addDot(list, 250, 190, 0xFFFF0000);
		addDotsAlong(list, x4, y4, 0xFFFF0000);
		list.add(new Dimension(null, 3, -1, "S", 140, 160, 70, 100));
		list.add(new Dimension(null, 3, -1, "< 2S", 125, 160, 120, 150));
		list.add(new Dimension(null, 1, -1, "W",    45, 55, 70, 40, 30));
		list.add(new Dimension(null, 1, -1, "< 3W", 125, 150, 120, 80, 20));
		list.add(new TextLabel(-1, 75, 10, TheApp.loadString(R.string.NoteLengthDiffCompEachSegm)));
		return list;
	}

	/**
	 * Builds an octagon-shaped metal island spanning x 85 to 415, with three traces routed around
	 * it between x 25 and 475. Two pads at x 125 and 375 sit inside it. The text loaded from
	 * NoteMetalIslandTie is placed at y 10.
	 */
	private static ArrayList buildMetalIslandSchematic() {
		ArrayList list = new ArrayList();
		list.add(new RoundRect(0xFF006000, 0, 0, 500, 300));
		list.add(new Polygon(0xFFFF0000, 0xFFFF0000, new float[]{85, 110, 390, 415, 415, 390, 110, 85},
																 new float[]{160, 185, 185, 160, 140, 115, 115, 140}));
		// The first trace takes a wider path than the other two: it reaches y 230, while the
		// others reach y 210 and y 90.
		float x[] = {25, 25+25, 100, 100+300, 100+350, 100+375};
		float y[] = {180, 180, 230, 230, 180, 180};
		list.add(new Line(0xFFFF0000, 10, x, y));
		addDotsAlong(list, x, y, 0xFFFF0000);
		float x2[] = {25, 25+35, 110,400-10, 440, 475};
		float y2[] = {160, 160,  210,210, 160, 160};
		list.add(new Line(0xFFFF0000, 10, x2, y2));
		addDotsAlong(list, x2, y2, 0xFFFF0000);

		float x4[] = {25, 25+35, 110,400-10, 440, 475};
		float y4[] = {140, 140,  90, 90, 140, 140};
		list.add(new Line(0xFFFF0000, 10, x4, y4));
		addDotsAlong(list, x4, y4, 0xFFFF0000);

		addPadPair(list, 125, 150);
		addPadPair(list, 500-125, 150);
		final String tiePointText = TheApp.loadString(R.string.NoteMetalIslandTie);
		list.add(new TextLabel(-1, 250, 10, tiePointText, 2));
		return list;
	}

	/**
	 * Builds a plane with a trace crossing it between two holes at y 200. There are two ground and
	 * two power vias, and above them two parts at x 150 and 400, each wired to a pair of pads. The
	 * ArrowedLines show two straight runs and one stepped path between v0, v1 and v2. Their
	 * withArrows arguments set which end each arrow is on.
	 */
	private static ArrayList buildTieSchematic() {
		ArrayList list = new ArrayList();
		list.add(new RoundRect(0xFF606000, 0, 0, 550, 300));
		addRingPad(list, 125, 150);
		addRingPad(list, 425, 150);
		addHole(list, 125, 200, 0xFFFF0000);
		addHole(list, 425, 200, 0xFFFF0000);
		list.add(new Line(0xFFFF0000, 10, new float[]{125, 425}, new float[]{200, 200}));
		list.add(new Line(0xFFFF0000, 10, new float[]{125, 125}, new float[]{150, 110}));
		list.add(new Line(0xFFFF0000, 10, new float[]{175, 175}, new float[]{150, 110}));
		list.add(new Line(0xFFFF0000, 10, new float[]{375, 375}, new float[]{150, 110}));
		list.add(new Line(0xFFFF0000, 10, new float[]{425, 425}, new float[]{150, 110}));
		addPadPair(list, 125, 150);
		addPadPair(list, 175, 150);
		addPadPair(list, 375, 150);
		addPadPair(list, 425, 150);
		addChip(list, 150, 110);
		addChip(list, 400, 110);
		list.add(new ArrowedLine(0xFF400000, 3, new float[]{125, 425}, new float[]{225, 225})
				.withArrows(0, 2));
		list.add(new ArrowedLine(0xFF000004, 3, new float[]{150, 400}, new float[]{185, 185})
				.withArrows(2, 0));
		float v1 = 75, v0 = 115, v2 = 150;
		// The stepped path goes from v0 = 115 down to v1 = 75, up to v2 = 150 between x 200 and
		// 350, then back through v1 to v0. So it reaches the two parts from above and below.
		list.add(new ArrowedLine(0xFF000004, 3, new float[]{100, 100, 200, 200, 350, 350, 450, 450},
				new float[]{v0, v1, v1, v2, v2, v1, v1, v0}).withArrows(2, 0));
		list.add(new TextLabel(-1, 25, 275, TheApp.loadString(R.string.NoteSchPcbPwrRefL)));
		list.add(new TextLabel(-1, 90, 140, TheApp.loadString(R.string.NoteSchPcbGndVia), 1));
		list.add(new TextLabel(-1, 460, 140, TheApp.loadString(R.string.NoteSchPcbGndVia)));
		list.add(new TextLabel(-1, 210, 160, TheApp.loadString(R.string.NoteSchPcbPwrVia)));
		list.add(new TextLabel(-1, 340, 130, TheApp.loadString(R.string.NoteSchPcbPwrVia), 1));
		list.add(new TextLabel(-1, 150, 50, TheApp.loadString(R.string.NoteSchPcbStitchCap), 2));
		list.add(new TextLabel(-1, 400, 50, TheApp.loadString(R.string.NoteSchPcbStitchCap), 2));
		return list;
	}

	/**
	 * Builds two parts on either side of a bent four-point line that runs from (250, 25) to (150,
	 * 275). Each part is wired to a pad, one at (50, 225) and one at (350, 75), and dots mark the
	 * line's two bends and both pads.
	 */
	private static ArrayList buildSplitSchematic() {
		ArrayList list = new ArrayList();
		list.add(new RoundRect(0xFF006000, 0, 0, 400, 300));
		list.add(new Line(0xFFFF0000, 10, new float[]{250, 250, 150, 150}, new float[]{25, 100, 200, 275}));
		addPadPair(list, 50, 225);
		list.add(new Line(0xFFFF0000, 10, new float[]{50, 100}, new float[]{225, 225}));
		addPadPair(list, 350, 75);
		list.add(new Line(0xFFFF0000, 10, new float[]{250+50, 400-50}, new float[]{75, 75}));
		addDot(list, 150, 200, 0xFFFF0000);
		addDot(list, 250, 100, 0xFFFF0000);
		addDot(list, 50, 225, 0xFFFF0000);
		addDot(list, 350, 75, 0xFFFF0000);
		addChip(list, 125, 225);
		addChip(list, 275, 75);
		return list;
	}

	@Override
	String getNoteKey() {
		// Reads the spinner, so it throws if called before onCreateView. Positions 0 to 2 all
		// return "match".
		int pos = topologySpinner.getSelectedItemPosition();
		return keys[pos];
	}

	@Override
	String getSubNote() {
		// Returns the selected title. This is a String because the adapter was built from the
		// array returned by loadNotes.
		return (String) topologySpinner.getSelectedItem();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();

		Spinner spinner = new Spinner(activity);
		topologySpinner = spinner;
		// The adapter gets the titles in loadNotes order; that order is what makes spinner
		// positions match keys and the switch cases.
		NoteFragment.SafePositionAdapter adapter = new NoteFragment.SafePositionAdapter(activity, loadNotes());
		spinner.setAdapter(adapter);

		// The view is created once per onCreateView. Later selections only replace its shape list
		// through setSchematic.
		schematicView = new SchematicView(activity, null, false);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// A height of 0 with weight 1 lets the SchematicView take all the height that the
		// wrap-content spinner leaves.
		layout.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

		// The listener is set before setSelection, so the starting selection is delivered to
		// onItemSelected and the first schematic gets built.
		spinner.setOnItemSelectedListener(this);

		// getArguments() must return a Bundle here, because it is used without a null check. The
		// "sub" value is a title, which positionOf maps to a position.
		Bundle arguments = getArguments();
		String defNote = arguments.getString("sub");
		int pos = adapter.positionOf(defNote);
		spinner.setSelection(pos);

		return layout;
	}

	@Override
	public void onItemSelected(AdapterView container, View v, int position, long id) {
		// Each selection builds a new list rather than reusing one, so no list is shared between
		// notes.
		final ArrayList list;
		final SchematicView view = schematicView;
		// Case numbers follow the title order in loadNotes and the keys array. For example,
		// position 3 shows buildPcbDiffSchematic for the NoteDiffPairSpace title and the "space"
		// key.
		switch (position) {
		case 0: list = buildDiffPairSchematic(); break;
		case 1: list = buildDiffPairAltSchematic(); break;
		case 2: list = buildOneDriverSchematic(); break;
		case 3: list = buildPcbDiffSchematic(); break;
		case 4: list = buildViaSchematic(); break;
		case 5: list = buildGroundSchematic(); break;
		case 6: list = buildTripletsSchematic(); break;
		case 7: list = buildPcbStitchSchematic(); break;
		case 8: list = buildTieSchematic(); break;
		case 9: list = buildRemoveRefSchematic(); break;
		case 10: list = buildSplitSchematic(); break;
		case 11: list = buildStubsSchematic(); break;
		case 12: list = buildStubSchematic(); break;
		case 13: list = buildRefPlaneSchematic(); break;
		case 14: list = buildLengthCompSchematic(); break;
		case 15: list = buildMetalIslandSchematic(); break;
		// A position outside 0 to 15 leaves the current schematic as it is.
		default: return;
		}
		view.setSchematic(list);
	}

	/**
	 * The view keeps its last schematic when the selection is cleared.
	 */
	@Override
	public void onNothingSelected(AdapterView container) { }

}
