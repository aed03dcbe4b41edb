/*
 * Shows a picker of circuit topics above a schematic canvas, and redraws the canvas with a
 * hand-built drawing whenever the user picks a topic. onCreateView fills the spinner with the
 * localized names from buildTopicNames and stacks it over a SchematicView. It then registers this
 * fragment as the selection listener and selects the topic named by the "sub" argument.
 * onItemSelected maps the selected position to one of twelve static builders; each returns a fresh
 * list of shapes, wires, junction dots and text labels, which is handed to the view. The key
 * array, the name array and the switch cases are parallel by index, so getNoteKey and getSubNote
 * report the key and name for whatever position the spinner holds.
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
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.UnitFormatter;
import widgets.SchematicView;

import java.util.ArrayList;

/**
 * Fulfils the NoteFragment contract through getNoteKey and getSubNote, and acts as its own spinner
 * listener, so selection callbacks reach the schematic builders below directly.
 */
public class CircuitTopicFragment extends NoteFragment implements AdapterView.OnItemSelectedListener {
	/**
	 * Null until onCreateView runs; getNoteKey and getSubNote read it, so they may only be called
	 * once the view has been created.
	 */
	private Spinner topicSpinner = null;
	/**
	 * Stable keys reported by getNoteKey, indexed by spinner position. Entry i must describe the
	 * same topic as name i in buildTopicNames and case i in onItemSelected. Inserting a key in the
	 * middle shifts every later topic, so all three lists have to change together.
	 */
	private static final String topicKeys[] = new String[] {
			"divider",
			"bjtschmitt",
			"bjtbiasing",
			"bjtwilson",
			"bjtcascode",
			"bjtbootce",
			"tcoil",
			"currprotection",
			"currmirrornonunary",
			"i2c",
			"ballast",
			"tc",
	};

	/**
	 * Created in onCreateView and reused for every topic; each selection passes it a newly built
	 * list.
	 */
	private SchematicView schematicView;

	/**
	 * Builds the display names in the same order as topicKeys, with the array sized from that key
	 * array. If a key is added without a matching line here, the trailing slot stays null. If a
	 * name is added without a key, the extra write runs past the end and throws
	 * ArrayIndexOutOfBoundsException. It is static and needs no fragment instance, only the
	 * strings TheApp.loadString supplies.
	 */
	static String[] buildTopicNames() {
		final String result[] = new String[topicKeys.length];
		// The running index ties each line to its slot. Moving a line here moves its name in the
		// spinner but not its key or its schematic, so the key list and the switch must move with
		// it.
		int i = 0;
		result[i++] = TheApp.loadString(R.string.NoteCompensatedDivider);
		result[i++] = TheApp.loadString(R.string.NoteBjtSchmitt);
		result[i++] = TheApp.loadString(R.string.NoteBjtBiasing);
		result[i++] = TheApp.loadString(R.string.NoteBjtRatioCurrMirror);
		result[i++] = TheApp.loadString(R.string.NoteBjtComEm);
		result[i++] = TheApp.loadString(R.string.NoteBjtBootComEm);
		result[i++] = TheApp.loadString(R.string.NoteTCoil);
		result[i++] = TheApp.loadString(R.string.NoteCurrSrcProtection);
		result[i++] = TheApp.loadString(R.string.NoteCurrMirrorNonUnary);
		result[i++] = TheApp.loadString(R.string.NoteIICShift);
		result[i++] = TheApp.loadString(R.string.NoteTransistorActiveBallasting);
		result[i++] = TheApp.loadString(R.string.NoteTransistorCounter);
		return result;
	}

	/**
	 * Resolves the note key by using the spinner's current position as an index into topicKeys;
	 * for example, position 6 yields "tcoil".
	 */
	@Override
	final String getNoteKey() {
		return topicKeys[topicSpinner.getSelectedItemPosition()];
	}

	/**
	 * Returns the localized display name of the current topic rather than its key. The cast holds
	 * because the adapter is built from the String array of buildTopicNames.
	 */
	@Override
	final String getSubNote() {
		return (String) topicSpinner.getSelectedItem();
	}

	/**
	 * Builds the layout in code: a vertical LinearLayout with the spinner at its natural height on
	 * top and the schematic below it.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity act = getActivity();

		topicSpinner = new Spinner(act);
		// The adapter also supplies positionOf, used below to turn the "sub" argument back into a
		// spinner position.
		final SafePositionAdapter adpt = new SafePositionAdapter(act, buildTopicNames());
		topicSpinner.setAdapter(adpt);

		schematicView = new SchematicView(act, null, false);

		final LinearLayout lay = new LinearLayout(act);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.addView(topicSpinner, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1.0 makes the schematic take all the vertical space left after the
		// spinner.
		lay.addView(schematicView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

		// The listener is attached before the initial selection is set, so the selection made next
		// is delivered to onItemSelected and draws the first schematic without a separate call.
		topicSpinner.setOnItemSelectedListener(this);
		// getArguments() must return a Bundle here. The "sub" entry is looked up as a display
		// name, the same kind of string getSubNote returns.
		topicSpinner.setSelection(adpt
				.positionOf(getArguments().getString("sub")));
		// The container is returned, while the spinner and the schematic stay reachable through
		// the fields for later callbacks.
		return lay;
	}

	/**
	 * Each selection builds its list anew, so reselecting a topic never reuses an earlier list.
	 * Positions outside 0 to 11 match no case and leave the current drawing in place. Example:
	 * picking the last entry gives position 11, key "tc" and buildCounterSchematic.
	 */
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		switch (position) {
		case 0:
			schematicView.setSchematic(buildDividerSchematic());
			break;
		case 1:
			schematicView.setSchematic(buildSchmittSchematic());
			break;
		case 2:
			schematicView.setSchematic(buildBiasingSchematic());
			break;
		case 3:
			schematicView.setSchematic(buildWilsonSchematic());
			break;
		case 4:
			schematicView.setSchematic(buildCascodeSchematic());
			break;
		case 5:
			schematicView.setSchematic(buildBootstrapSchematic());
			break;
		case 6:
			schematicView.setSchematic(buildTCoilSchematic());
			break;
		case 7:
			schematicView.setSchematic(buildCurrentProtectionSchematic());
			break;
		case 8:
			schematicView.setSchematic(buildNonUnaryMirrorSchematic());
			break;
		case 9:
			schematicView.setSchematic(buildI2cSchematic());
			break;
		case 10:
			schematicView.setSchematic(buildBallastSchematic());
			break;
		case 11:
			schematicView.setSchematic(buildCounterSchematic());
			break;
		}
	}

	/**
	 * Nothing to do; the view keeps the last schematic it was given.
	 */
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Each builder returns a raw ArrayList that mixes CompositeShape parts, Line wires, Junction
	 * dots, TextLabels and, in some builders, ArrowedLines. A Line takes its x and y coordinates
	 * as two parallel arrays paired by index, so both arrays must have the same length.
	 */
	private static ArrayList buildDividerSchematic() {
		final ArrayList result = new ArrayList();

		// resistor voltage divider
		result.add(new CompositeShape(100, 150, Shape.resistorHorizontal, "R1", 0, 20,
				0, -35));
		// The first two arguments of each CompositeShape are its anchor x and y, in the same space
		// as the wires. R2 here lines up with the vertical wire at x = 175.
		result.add(new CompositeShape(175, 75, Shape.resistorVertical, "R2", 20, -30,
				20, -50));

		// C1 carries a second caption string instead of a formatted value, giving its value as an
		// expression of Cin, R2 and R1.
		result.add(new CompositeShape(125, 225, Shape.capacitorHorizontal, "C1", -25, 10,
				"Cin \u00d7 R2 / R1", 25, 10));
		result.add(new CompositeShape(275, 50, Shape.capacitorVertical, "Cin", 25, -20,
				25, -30));

		// Worked trace: x {0, 75, 75, 100} with y {150, 150, 225, 225} gives a wire from (0,150)
		// to (75,150), then to (75,225), then to (100,225), reaching the C1 part anchored at x
		// 125.
		result.add(new Line(new float[] { 0, 75, 75, 100 }, new float[] { 150,
				150, 225, 225 }));
		result.add(new Line(new float[] { 175, 375 }, new float[] { 150, 150 }));
		result.add(new Line(new float[] { 175, 175 }, new float[] { 100, 225 }));
		result.add(new Line(new float[] { 275, 275 }, new float[] { 75, 150 }));
		// The wire along y = 0 is shared by both branches; the junctions at x 175 and 275 on it
		// mark the taps of the R2 and Cin columns.
		result.add(new Line(new float[] { 0, 375 }, new float[] { 0, 0 }));
		result.add(new Junction(75, 150));
		result.add(new Junction(175, 150));
		result.add(new Junction(275, 150));
		result.add(new Junction(175, 0));
		result.add(new Junction(275, 0));

		// The input and output labels sit 10 units off the y = 150 signal wire. The output label
		// at x 375 adds the trailing 1 that the right-hand labels in the other builders also pass.
		result.add(new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi)));
		result.add(new TextLabel(375, 160, TheApp.loadString(R.string.NoteSchVo), 1));
		return result;
	}

	/**
	 * Two NPN stages with fixed part values. The resistances and the supply are passed through
	 * UnitFormatter, so their text follows its formatting rather than being spelled out here.
	 */
	private static ArrayList buildSchmittSchematic() {
		final ArrayList result = new ArrayList();

		result.add(new CompositeShape(175, 150, Shape.npn, "Q1", -30,
				-50, "NPN", -30, -75));
		result.add(new CompositeShape(225, 200, Shape.npn, "Q2", 30,
				0, "NPN", 30, -25));
		// R1 sits on the input wire, and its caption is formatted from 25000.
		result.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, UnitFormatter.formatResistanceNoUnit(25000), 0, -35));
		result.add(new CompositeShape(200, 325, Shape.resistorVertical, "R2", -40, -30,
				UnitFormatter.formatResistanceNoUnit(1000), -20, -50, 1));
		result.add(new CompositeShape(250, 325, Shape.resistorVertical, "R3", 20, -30,
				UnitFormatter.formatResistanceNoUnit(1000), 20, -50));
		result.add(new CompositeShape(250, 75, Shape.resistorVertical, "R4", 20, -30,
				UnitFormatter.formatResistanceNoUnit(20), 20, -50));
		// positiveRail takes a colour before its caption, and the supply is formatted as a signed
		// volt value.
		result.add(new CompositeShape(250, 350, Shape.positiveRail, Shape.colorText, UnitFormatter.formatSignedVolt(5), -20, 30, -20, 30));
		result.add(new CompositeShape(250, 0, Shape.ground)); // ground

		// The input wire runs from (0,150) to (50,150), ending at R1.
		result.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
		result.add(new Line(new float[] { 200, 250 }, new float[] { 350, 350 }));
		result.add(new Line(new float[] { 250, 325 }, new float[] { 250, 250 }));
		result.add(new Line(new float[] { 200, 200 }, new float[] { 200, 250 }));
		result.add(new Line(new float[] { 200, 250, 250 }, new float[] { 100,
				100, 150 }));
		result.add(new Junction(200, 200));
		result.add(new Junction(250, 100));
		result.add(new Junction(250, 250));
		result.add(new Junction(250, 350));
		// The hysteresis note is a fixed string; it is not computed from the R3 and R4 values
		// drawn above.
		result.add(new TextLabel(50, 0, "ΔV ≈ Vcc R4 / R3"));
		return result;
	}

	/**
	 * Two transistors with their resistors on either side of the x = 175 wire. Vi enters at the
	 * junction (100,250) and Vo leaves at (425,200).
	 */
	private static ArrayList buildBiasingSchematic() {
		final ArrayList result = new ArrayList();

		result.add(new CompositeShape(50, 150, Shape.npnMirrored, "Q1.1", 10,
				-50, "NPN", 10, -75));
		result.add(new CompositeShape(300, 150, Shape.npn, "Q1.2", -60,
				-50, "NPN", -60, -75));
		result.add(new CompositeShape(25, 275, Shape.resistorVertical, "R1", 20, -30,
				20, -50));
		result.add(new CompositeShape(25, 75, Shape.resistorVertical, "R2", 20, -30,
				-20, -50));
		result.add(new CompositeShape(100, 150, Shape.resistorHorizontal, "R3", 0, 20,
				0, -35));
		// Names are captions only: nothing here looks a part up by its name, so two parts may
		// carry the same text.
		result.add(new CompositeShape(200, 150, Shape.resistorHorizontal, "R3", 0, 20,
				0, -35));
		result.add(new CompositeShape(325, 275, Shape.resistorVertical, "R4", 20, -30,
				20, -50));
		result.add(new CompositeShape(325, 75, Shape.resistorVertical, "R2", 20, -30,
				20, -50));
		result.add(new CompositeShape(225, 250, Shape.capacitorHorizontal, "C1", -30, 10,
				0, 0));
		result.add(new CompositeShape(325, 300, Shape.positiveRail, Shape.colorText, "+V", -15, 30, -20, 30));
		result.add(new CompositeShape(25, 0, Shape.ground)); // ground
		result.add(new CompositeShape(325, 0, Shape.ground)); // ground

		// Worked trace: (25,200) to (175,200), then to (175,150), joining the left resistor node
		// to the junction at (175,150) between the two horizontal resistors.
		result.add(new Line(new float[] { 25, 175, 175 }, new float[] { 200, 200, 150 }));
		result.add(new Line(new float[] { 25, 325 }, new float[] { 300, 300 }));
		result.add(new Line(new float[] { 325, 425 }, new float[] { 200, 200 }));
		result.add(new Line(new float[] { 275, 275 }, new float[] { 150, 250 }));
		result.add(new Line(new float[] { 100, 200 }, new float[] { 250, 250 }));
		result.add(new Junction(25, 200));
		result.add(new Junction(100, 250));
		result.add(new Junction(175, 150));
		result.add(new Junction(275, 150));
		result.add(new Junction(325, 200));
		result.add(new Junction(325, 300));
		result.add(new Junction(425, 200));
		result.add(new TextLabel(100, 260, TheApp.loadString(R.string.NoteSchVi)));
		result.add(new TextLabel(425, 210, TheApp.loadString(R.string.NoteSchVo), 1));
		return result;
	}

	/**
	 * A current mirror with its formula block placed below the circuit at negative y, where the
	 * other builders also put their equations.
	 */
	private static ArrayList buildWilsonSchematic() {
		final ArrayList result = new ArrayList();

		result.add(new CompositeShape(50, 150, Shape.npnMirrored, "Q1.1", -10, -50, "NPN", -10, -75));
		result.add(new CompositeShape(150, 150, Shape.npn, "Q1.2", -30, -50, "NPN", -30, -75));
		result.add(new CompositeShape(150, 250, Shape.npn, "Q2", -50, 35, "NPN", -50, 10));
		result.add(new CompositeShape(25, 325, Shape.resistorVertical, "R1", 20, -30, 20, -50));
		result.add(new CompositeShape(175, 75, Shape.resistorVertical, "Re", -45, -30, -45, -50));
		result.add(new CompositeShape(25, 350, Shape.positiveRail, Shape.colorText, "+V", -15, 30, -20, 30));
		result.add(new CompositeShape(25, 0, Shape.ground)); // ground
		result.add(new CompositeShape(175, 0, Shape.ground)); // ground

		// Trace: (75,150) to (125,150), then (125,200) and (175,200). The junctions at (125,150)
		// and (175,200) mark the branch points on this wire.
		result.add(new Line(new float[] { 75, 125, 125, 175 }, new float[] { 150, 150, 200, 200 }));
		result.add(new Line(new float[] { 25, 25, 125 }, new float[] { 200, 250, 250 }));
		result.add(new Line(new float[] { 25, 25 }, new float[] { 0, 100 }));

		result.add(new Junction(25, 250));
		result.add(new Junction(125, 150));
		result.add(new Junction(175, 200));

		// The two ArrowedLines between y 325 and 375, at x 50 and x 175, stand beside the input
		// and output branches. The "Ip" label and the output-current label are placed next to them
		// at y 350.
		result.add(new ArrowedLine(Shape.colorFrame, 3, new float[]{50, 50}, new float[]{325, 375}).withArrows(2, 0));
		result.add(new ArrowedLine(Shape.colorFrame, 3, new float[]{175, 175}, new float[]{325, 375}).withArrows(2, 0));
		result.add(new TextLabel(60, 350, "Ip"));
		// The output-current name is loaded once and reused in three labels, so all of them show
		// the same localized text.
		final String io = TheApp.loadString(R.string.NoteSchIo);
		result.add(new TextLabel(165, 350, io, 1));
		result.add(new TextLabel(100, -75, String.format("%1$s = Ip e^(\u2212%1$s Re / Vt)", io), 2));
		// With the same resource, this becomes "Io = Ip @ Re = 0".
		result.add(new TextLabel(100, -100, String.format("%s = Ip @ Re = 0", io), 2));
		return result;
	}

	/**
	 * A single-transistor stage with two design conditions as text below it. The conditions are
	 * plain strings, and nothing checks them against the drawn parts.
	 */
	private static ArrayList buildBootstrapSchematic() {
		final ArrayList result = new ArrayList();

		result.add(new CompositeShape(300, 150, Shape.npn, "Q1", 35, -10, 35, -10));
		result.add(new CompositeShape(175, 275, Shape.resistorVertical, "R1", 20, -30, 20, -50));
		result.add(new CompositeShape(175, 25, Shape.resistorVertical, "R2", 20, -30,
				20, -50));
		result.add(new CompositeShape(225, 125, Shape.resistorVertical, "Rb", 20, -30,
				20, -50));
		result.add(new CompositeShape(325, 275, Shape.resistorVertical, "Rc", 20, -30,
				20, -50));
		result.add(new CompositeShape(325, 25, Shape.resistorVertical, "Re", 20, -30,
				20, -50));
		result.add(new CompositeShape(100, 150, Shape.capacitorHorizontal, "C1", -30, 10,
				0, 0));
		result.add(new CompositeShape(275, 50, Shape.capacitorHorizontal, "C2", -30, 10, 0,
				0));
		result.add(new CompositeShape(325, 300, Shape.positiveRail, Shape.colorText, "+V", -15, 30, -20, 30));
		result.add(new CompositeShape(175, -50, Shape.ground)); // ground
		result.add(new CompositeShape(325, -50, Shape.ground)); // ground

		// The input wire runs from x 0 to C1 at x 100, with a junction dot at its open end
		// (0,150).
		result.add(new Line(new float[] { 0, 75 }, new float[] { 150, 150 }));
		result.add(new Line(new float[] { 175, 325 }, new float[] { 300, 300 }));
		result.add(new Line(new float[] { 325, 425 }, new float[] { 200, 200 }));
		result.add(new Line(new float[] { 150, 275 }, new float[] { 150, 150 }));
		result.add(new Line(new float[] { 175, 175, 250 }, new float[] { 200,
				50, 50 }));
		result.add(new Line(new float[] { 325, 325 }, new float[] { 50, 100 }));
		result.add(new Junction(0, 150));
		result.add(new Junction(175, 50));
		result.add(new Junction(225, 50));
		result.add(new Junction(225, 150));
		result.add(new Junction(325, 50));
		result.add(new Junction(325, 200));
		result.add(new Junction(325, 300));
		result.add(new Junction(425, 200));
		result.add(new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi)));
		result.add(new TextLabel(425, 210, TheApp.loadString(R.string.NoteSchVo), 1));
		// The formula labels here pass 2, as do the Wilson and I2C notes.
		result.add(new TextLabel(200, -125, "R1 || R2 + Rb << β Re", 2));
		result.add(new TextLabel(200, -150, "C1 ≥ 1 / [2 π F (R1 || R2 + Rb)]", 2));
		return result;
	}

	/**
	 * Each variant is drawn in its own band, offset by 175 units in x, with transistors at x 75,
	 * 250, 425 and 600. A variant can be edited on its own as long as its shapes stay inside its
	 * band.
	 */
	private static ArrayList buildCascodeSchematic() {
		final ArrayList result = new ArrayList();

		// four variants side by side, each with its bandwidth and gain
		result.add(new CompositeShape(75, 50, Shape.npn, "Q1", 30, 0, "NPN", 30, -25));
		result.add(new CompositeShape(100, 375, Shape.resistorVertical, "R1", 20, -30, 20, -30));
		result.add(new CompositeShape(100, 0, Shape.ground)); // ground
		result.add(new Line(new float[] { 25, 50 }, new float[] { 50, 50 }));
		result.add(new Line(new float[] { 100, 100 }, new float[] { 100, 300 }));
		result.add(new Line(new float[] { 100, 125 }, new float[] { 200, 200 }));
		result.add(new Junction(25, 50));
		result.add(new Junction(100, 200));
		result.add(new Junction(125, 200));
		// The bandwidth and gain figures go as plain strings into formatted resources, so they
		// appear exactly as written. Across the four variants they are 1/1, 1/20, 2.5/40 and
		// 2.5/2000.
		result.add(new TextLabel(25, -75, TheApp.formatString(R.string.NoteSchBjtBand1, "1")));
		result.add(new TextLabel(25, -100, TheApp.formatString(R.string.NoteSchBjtGain1, "1")));

		// Names restart at Q1 in each variant, because each band is a separate circuit.
		result.add(new CompositeShape(250, 50, Shape.npn, "Q1", 30, 0, "NPN", 30, -25));
		result.add(new CompositeShape(200, 350, Shape.pnpMirrored, "Q2", -15, 35, "PNP", -15, -75));
		result.add(new CompositeShape(250, 350, Shape.pnp, "Q3", 30, 0, "PNP", 30, -25));
		result.add(new CompositeShape(275, 0, Shape.ground)); // ground
		result.add(new Line(new float[] { 200, 225 }, new float[] { 50, 50 }));
		result.add(new Line(new float[] { 275, 275 }, new float[] { 100, 300 }));
		result.add(new Line(new float[] { 175, 175, 225, 225 }, new float[] { 275,
				300, 300, 350 }));
		result.add(new Line(new float[] { 275, 300 }, new float[] { 200, 200 }));
		result.add(new Junction(200, 50));
		result.add(new Junction(175, 300));
		result.add(new Junction(225, 350));
		result.add(new Junction(275, 200));
		result.add(new Junction(300, 200));
		result.add(new TextLabel(200, -75, TheApp.formatString(R.string.NoteSchBjtBand1, "1")));
		result.add(new TextLabel(200, -100, TheApp.formatString(R.string.NoteSchBjtGain1, "20")));

		result.add(new CompositeShape(425, 50, Shape.npn, "Q1", 30, 0, "NPN", 30, -25));
		result.add(new CompositeShape(425, 150, Shape.npn, "Q2", 30, 0, "NPN", 30, -25));
		result.add(new CompositeShape(375, 350, Shape.pnpMirrored, "Q3", -15, 35, "PNP", -15, -75));
		result.add(new CompositeShape(425, 350, Shape.pnp, "Q4", 30, 0, "PNP", 30, -25));
		result.add(new CompositeShape(400, 125, Shape.voltageSource, "V1", -50, 0, -50, 0));
		result.add(new CompositeShape(400, 100, Shape.ground)); // ground
		result.add(new CompositeShape(450, 0, Shape.ground)); // ground

		result.add(new Line(new float[] { 375, 400 }, new float[] { 50, 50 }));
		result.add(new Line(new float[] { 450, 450 }, new float[] { 200, 300 }));
		result.add(new Line(new float[] { 350, 350, 400, 400 }, new float[] { 275,
				300, 300, 350 }));
		result.add(new Line(new float[] { 450, 475 }, new float[] { 200, 200 }));
		result.add(new Junction(375, 50));
		result.add(new Junction(350, 300));
		result.add(new Junction(400, 350));
		result.add(new Junction(450, 200));
		result.add(new Junction(475, 200));
		result.add(new TextLabel(375, -75, TheApp.formatString(R.string.NoteSchBjtBand1, "2.5")));
		result.add(new TextLabel(375, -100, TheApp.formatString(R.string.NoteSchBjtGain1, "40")));

		// The last variant adds a third stacked transistor and a second source V2. Each source has
		// its own ground symbol 25 units from it, at y 100 and y 200.
		result.add(new CompositeShape(600, 50, Shape.npn, "Q1", 30, 0, "NPN", 30, -25));
		result.add(new CompositeShape(600, 150, Shape.npn, "Q2", 30, 0, "NPN", 30, -25));
		result.add(new CompositeShape(600, 250, Shape.pnp, "Q3", 30, 0, "PNP", 30, -25));
		result.add(new CompositeShape(550, 350, Shape.pnpMirrored, "Q4", -15, 35, "PNP", -15, -75));
		result.add(new CompositeShape(600, 350, Shape.pnp, "Q5", 30, 0, "PNP", 30, -25));
		result.add(new CompositeShape(575, 125, Shape.voltageSource, "V1", -50, 0, -50, 0));
		result.add(new CompositeShape(575, 225, Shape.voltageSource, "V2", -50, 0, -50, 0));
		result.add(new CompositeShape(575, 100, Shape.ground)); // ground
		result.add(new CompositeShape(575, 200, Shape.ground)); // ground
		result.add(new CompositeShape(625, 0, Shape.ground)); // ground

		result.add(new Line(new float[] { 550, 575 }, new float[] { 50, 50 }));
		result.add(new Line(new float[] { 525, 525, 575, 575 }, new float[] { 275,
				300, 300, 350 }));
		result.add(new Line(new float[] { 625, 650 }, new float[] { 200, 200 }));
		result.add(new Junction(550, 50));
		result.add(new Junction(525, 300));
		result.add(new Junction(575, 350));
		result.add(new Junction(625, 200));
		result.add(new Junction(650, 200));
		result.add(new TextLabel(550, -75, TheApp.formatString(R.string.NoteSchBjtBand1, "2.5")));
		result.add(new TextLabel(550, -100, TheApp.formatString(R.string.NoteSchBjtGain1, "2000")));

		return result;
	}

	/**
	 * The four design equations are fixed text labels spaced 25 units apart from y −25 to −100;
	 * none is derived from a value in the drawing.
	 */
	private static ArrayList buildTCoilSchematic() {
		final ArrayList result = new ArrayList();

		result.add(new CompositeShape(50, 75, Shape.npn, "Q1", 30, 25, 30, 25));
		// The coupled-inductor symbol, with L1 and L2 used as the two name labels.
		result.add(new CompositeShape(100, 250, Shape.inductorPrimary, "L1", -30, -50, "L2", 60, -50));
		// R1 and the +Vs rail share x 175 and sit 25 units apart, tying the resistor to the
		// supply.
		result.add(new CompositeShape(175, 375, Shape.resistorVertical, "R1", 20, -30, 20, -30));
		result.add(new CompositeShape(25, 200, Shape.capacitorVertical, "C1", 10, 0, 10, -40));
		result.add(new CompositeShape(200, 100, Shape.capacitorVertical, "CL", 10, 0, 10, -40));
		result.add(new CompositeShape(175, 400, Shape.positiveRail, Shape.colorText, "+Vs", -20, 30, -20, 30));
		result.add(new CompositeShape(75, 50, Shape.ground)); // ground
		result.add(new CompositeShape(200, 50, Shape.ground)); // ground

		result.add(new Line(new float[] { 25, 75 }, new float[] { 150, 150 }));
		// Trace: (25,225) to (25,300) to (175,300) to (175,250). This ties C1 to the R1 node
		// marked by the junction at (175,300).
		result.add(new Line(new float[] { 25, 25, 175,175 }, new float[] { 225, 300, 300, 250 }));
		result.add(new Line(new float[] { 75, 75, 200, 200 }, new float[] { 250, 275, 275, 125 }));
		result.add(new Line(new float[] { 175, 250 }, new float[] { 150, 150 }));
		result.add(new Junction(75, 150));
		result.add(new Junction(175, 300));
		result.add(new Junction(200, 150));

		result.add(new TextLabel(25, -25, "K = 0.333"));
		result.add(new TextLabel(25, -50, "L1 = L2 = 0.375 R1² CL"));
		result.add(new TextLabel(25, -75, "C1 = 0.125 CL"));
		result.add(new TextLabel(25, -100, "ω = 2.828 / (R1 CL)"));
		return result;
	}

	/**
	 * Four rows, each with one resistor and two PNP parts, repeat every 100 units in y. The
	 * part-number strings are captions only.
	 */
	private static ArrayList buildCurrentProtectionSchematic() {
		final ArrayList result = new ArrayList();

		// The JFET symbol comes from the method Shape.buildNJfet() rather than from a static field
		// like the other shapes.
		result.add(new CompositeShape(75, 500, Shape.buildNJfet(), "Q1", -50, 110, "MMBF4117A", -50, 85));
		result.add(new CompositeShape(125, 425, Shape.pnp, "Q2", 20, -10, -25, 75));
		result.add(new CompositeShape(125, 325, Shape.pnp, "Q3", 20, -10, -25, 75));
		result.add(new CompositeShape(125, 225, Shape.pnp, "Q4", 20, -10, -25, 75));
		result.add(new CompositeShape(125, 125, Shape.pnp, "Q5", 20, -10, -25, 75));

		result.add(new CompositeShape(175, 475, Shape.pnp, "Q6", 20, -10, -25, 75));
		result.add(new CompositeShape(175, 375, Shape.pnp, "Q7", 20, -10, -25, 75));
		result.add(new CompositeShape(175, 275, Shape.pnp, "Q8", 20, -10, -25, 75));
		result.add(new CompositeShape(175, 175, Shape.pnp, "Q9", 20, -10, -25, 75));

		result.add(new CompositeShape(150, 0, Shape.diodeVertical, "D1", 25, -10, "CR202", 25, -30));
		// All four resistors repeat the same formatted value, so changing it means editing each of
		// the four lines.
		result.add(new CompositeShape(100, 400, Shape.resistorVertical, "R1", -50, -20, UnitFormatter.formatResistanceNoUnit(196000), -20, -40, 1));
		result.add(new CompositeShape(100, 300, Shape.resistorVertical, "R2", -50, -20, UnitFormatter.formatResistanceNoUnit(196000), -20, -40, 1));
		result.add(new CompositeShape(100, 200, Shape.resistorVertical, "R3", -50, -20, UnitFormatter.formatResistanceNoUnit(196000), -20, -40, 1));
		result.add(new CompositeShape(100, 100, Shape.resistorVertical, "R4", -50, -20, UnitFormatter.formatResistanceNoUnit(196000), -20, -40, 1));
		result.add(new CompositeShape(50, 500, Shape.ground)); // ground

		// wires
		result.add(new Line(new float[] { 200, 200 }, new float[] { 525, 575 }));
		// This short wire at x 150, from y −100 to −50, and the arrow beside it at x 125 mark the
		// terminal labelled at y −100. The pair at x 200 and 175 marks the upper terminal in the
		// same way.
		result.add(new Line(new float[] { 150, 150 }, new float[] { -100, -50 }));
		// Trace: (100,425) to (100,475), to (125,475), to (125,575), and back to (100,575),
		// joining the lowest resistor node to the JFET drawn at y 500.
		result.add(new Line(new float[] { 100, 100, 125, 125, 100 }, new float[] {
				425, 475, 475, 575, 575 }));
		result.add(new Line(new float[] { 100, 200, 200 }, new float[] { 25, 25,
				125 }));
		result.add(new Line(new float[] { 150, 150 }, new float[] { 25, 75 }));

		result.add(new Junction(100, 125));
		result.add(new Junction(100, 225));
		result.add(new Junction(100, 325));
		result.add(new Junction(100, 425));
		result.add(new Junction(100, 475));

		result.add(new Junction(150, 175));
		result.add(new Junction(150, 275));
		result.add(new Junction(150, 375));
		result.add(new Junction(150, 25));

		result.add(new ArrowedLine(Shape.colorFrame, 3, new float[]{175, 175}, new float[]{525, 575}).withArrows(2, 0));
		result.add(new ArrowedLine(Shape.colorFrame, 3, new float[]{125, 125}, new float[]{-100, -50}).withArrows(2, 0));

		result.add(new TextLabel(175, 610, "Q2…Q9:"));
		result.add(new TextLabel(175, 585, "MMBT6520L"));
		result.add(new TextLabel(210, 550, UnitFormatter.formatSignedVolt(18)));
		// A literal "±" is prepended to the formatted 1e3 volt value. The current range below is
		// two formatted values joined by an ellipsis character.
		result.add(new TextLabel(175, -100, "±" + UnitFormatter.formatVolt(1e3)));
		result.add(new TextLabel(210, 525, UnitFormatter.formatAmpere(0.5e-6) + "…" + UnitFormatter.formatAmpere(1e-3)));
		return result;
	}

	/**
	 * A two-channel drawing: the left side is labelled for a 3.3 V supply and the right for 5 V,
	 * and a centred note states the required order of the two supplies.
	 */
	private static ArrayList buildI2cSchematic() {
		final ArrayList result = new ArrayList();

		// both transistors share the same symbol set
		final Shape[] fetSymbol = Shape.nMosfet;
		// One shared shape array serves both transistors, so any change to Shape.nMosfet shows on
		// both.
		result.add(new CompositeShape(175, 50, fetSymbol, "Q1", 10, 15, "N-FET", 0, -85));
		result.add(new CompositeShape(275, -25, fetSymbol, "Q2", 10, 15, "N-FET", 0, -85));

		result.add(new CompositeShape(175, 0, Shape.diode, "", 40, -10, 40, -100));
		result.add(new CompositeShape(275, -75, Shape.diode, "", 40, -10, 40, -100));

		result.add(new CompositeShape(75, 125, Shape.resistorVertical, "R1", -40, -20, 20, -40));
		result.add(new CompositeShape(125, 125, Shape.resistorVertical, "R2", 20, -20, 20, -40));
		result.add(new CompositeShape(325, 125, Shape.resistorVertical, "R3", -40, -20, 20, -40));
		result.add(new CompositeShape(375, 125, Shape.resistorVertical, "R4", 20, -20, 20, -40));

		// wires
		result.add(new Line(new float[] { 0, 275, 275 }, new float[] { 150, 150, 0 }));
		result.add(new Line(new float[] { 325, 450 }, new float[] { 150, 150 }));

		// The left-hand SCL and SDA wires start at x 0 and reach the transistor columns; the next
		// two wires carry the same pair on to x 450.
		result.add(new Line(new float[] { 0, 150, 150 }, new float[] { 25, 25, 0 }));
		result.add(new Line(new float[] { 0, 250, 250 }, new float[] { -50, -50, -75 }));
		result.add(new Line(new float[] { 225, 250, 250, 450 }, new float[] { 0, 0, 25, 25 }));
		result.add(new Line(new float[] { 325, 350, 350, 450 }, new float[] { -75, -75, -50, -50 }));

		result.add(new Line(new float[] { 75, 75 }, new float[] { 25, 50 }));
		result.add(new Line(new float[] { 125, 125 }, new float[] { -50, 50 }));
		result.add(new Line(new float[] { 175, 175 }, new float[] { 75, 150 }));
		result.add(new Line(new float[] { 325, 325 }, new float[] { 25, 50}));
		result.add(new Line(new float[] { 375, 375}, new float[] { -50, 50 }));

		result.add(new Junction(75, 25));
		result.add(new Junction(75, 150));
		result.add(new Junction(125, -50));
		result.add(new Junction(125, 150));
		result.add(new Junction(150, 25));
		result.add(new Junction(175, 150));
		result.add(new Junction(250, -50));
		result.add(new Junction(250, 25));
		result.add(new Junction(325, 25));
		result.add(new Junction(350, -50));
		result.add(new Junction(375, -50));
		result.add(new Junction(375, 150));

		// The supply values are formatted by UnitFormatter and prefixed with fixed names. The
		// right-hand one passes 1, like the other right-edge labels.
		result.add(new TextLabel(0, 160, "Vdd1 = " + UnitFormatter.formatVolt(3.3)));
		result.add(new TextLabel(0, 35, "SCL1"));
		result.add(new TextLabel(0, -40, "SDA1"));

		result.add(new TextLabel(450, 160, "Vdd2 = " + UnitFormatter.formatVolt(5), 1));
		result.add(new TextLabel(400, 35, "SCL2"));
		result.add(new TextLabel(400, -40, "SDA2"));

		result.add(new TextLabel(225, 160, "Vdd1 ≤ Vdd2", 2));
		return result;
	}

	/**
	 * The output label states Io = Ii·N/M. With the 2 inputs (Q1, Q2) against 3 outputs (Q3–Q5) as
	 * drawn, the text gives a ratio of 3/2.
	 */
	private static ArrayList buildNonUnaryMirrorSchematic() {
		final ArrayList result = new ArrayList();

		result.add(new CompositeShape(50, 50, Shape.npnMirrored, "Q1", 10, -25, 0, 0));
		result.add(new CompositeShape(125, 50, Shape.npnMirrored, "Q2", 10, -25, 0, 0));
		result.add(new CompositeShape(225, 50, Shape.npn, "Q3", -35, -25, 0, 0));
		result.add(new CompositeShape(300, 50, Shape.npn, "Q4", -35, -25, 0, 0));
		result.add(new CompositeShape(375, 50, Shape.npn, "Q5", -35, -25, 0, 0));
		result.add(new CompositeShape(25, 175, Shape.resistorVertical, "R1", 20, -20, 20, -40));
		result.add(new CompositeShape(250, 0, Shape.ground)); // ground

		result.add(new Line(new float[] { 25, 25 }, new float[] { 200, 225 }));
		result.add(new Line(new float[] { 250, 400, 400 }, new float[] { 100, 100, 225 }));
		result.add(new Line(new float[] { 25, 400 }, new float[] { 0, 0 }));
		// The shared wire runs from (25,100) to (100,100), down to (100,125), along to (350,125)
		// and on to (350,50). It passes the junctions at (150,125), (200,125) and (275,125).
		result.add(new Line(new float[] { 25, 100, 100, 350, 350 }, new float[] {
				100, 100, 125, 125, 50 }));
		result.add(new Line(new float[] { 75, 75 }, new float[] { 50, 100 }));
		result.add(new Line(new float[] { 150, 150 }, new float[] { 50, 125 }));
		result.add(new Line(new float[] { 200, 200 }, new float[] { 50, 125 }));
		result.add(new Line(new float[] { 275, 275 }, new float[] { 50, 125 }));

		result.add(new Junction(25, 100));
		result.add(new Junction(75, 100));
		result.add(new Junction(100, 100));
		result.add(new Junction(100, 0));
		result.add(new Junction(150, 125));
		result.add(new Junction(200, 125));
		result.add(new Junction(250, 0));
		result.add(new Junction(275, 125));
		result.add(new Junction(325, 0));
		result.add(new Junction(325, 100));
		result.add(new Junction(400, 100));

		result.add(new TextLabel(100, -25, "M"));
		result.add(new TextLabel(300, -25, "N"));

		// Both current names are loaded once and reused in the plain labels and in the formula.
		final String ii = TheApp.loadString(R.string.NoteSchIi);
		final String io = TheApp.loadString(R.string.NoteSchIo);
		result.add(new TextLabel(35, 200, ii));
		result.add(new TextLabel(390, 200, io, 1));
		// Positional specifiers let a name appear more than once, and %2$s fills both input slots.
		// With resources reading "Io" and "Ii", the text is "Io = Ii N / M = Ii 3 / 2".
		result.add(new TextLabel(390, 175, String.format("%1$s = %2$s N / M = %2$s 3 / 2", io, ii), 1));
		return result;
	}

	/**
	 * Three identical cells are spaced 150 units apart in x, with transistors at 100, 250 and 400.
	 * They are tied to shared B, C and E rails that end in the pin labels.
	 */
	private static ArrayList buildBallastSchematic() {
		final ArrayList result = new ArrayList();

		// The label offsets repeat in every cell, so the three cells read alike.
		result.add(new CompositeShape(100, 50, Shape.npn, "Q1", 20, -10, -15, 50));
		result.add(new CompositeShape(250, 50, Shape.npn, "Q2", 20, -10, -15, 50));
		result.add(new CompositeShape(400, 50, Shape.npn, "Q3", 20, -10, -15, 50));

		result.add(new CompositeShape(75, 0, Shape.npnMirrored, "Q4", -50, -10, -15, 50));
		result.add(new CompositeShape(225, 0, Shape.npnMirrored, "Q5", -50, -10, -15, 50));
		result.add(new CompositeShape(375, 0, Shape.npnMirrored, "Q6", -50, -10, -15, 50));

		// The one transistor the three cells act as, drawn at (50,−175).
		result.add(new CompositeShape(50, -175, Shape.npn, "", 20, -10, -15, 50));

		// Each cell's resistor values repeat across the three lines of its kind, so a value change
		// means editing all three.
		result.add(new CompositeShape(50, 125, Shape.resistorVertical, "R1.1", 20, -20, UnitFormatter.formatResistanceNoUnit(220), 20, -40));
		result.add(new CompositeShape(200, 125, Shape.resistorVertical, "R1.2", 20, -20, UnitFormatter.formatResistanceNoUnit(220), 20, -40));
		result.add(new CompositeShape(350, 125, Shape.resistorVertical, "R1.3", 20, -20, UnitFormatter.formatResistanceNoUnit(220), 20, -40));

		result.add(new CompositeShape(125, -25, Shape.resistorVertical, "R2.1", 20, -20, UnitFormatter.formatResistanceNoUnit(0.05), 20, -40));
		result.add(new CompositeShape(275, -25, Shape.resistorVertical, "R2.2", 20, -20, UnitFormatter.formatResistanceNoUnit(0.05), 20, -40));
		result.add(new CompositeShape(425, -25, Shape.resistorVertical, "R2.3", 20, -20, UnitFormatter.formatResistanceNoUnit(0.05), 20, -40));

		// The B rail runs along y 150 from x 0. The C rail is the column at x 425 ending at the
		// junction (425,225), and the E rail ends at (425,−150).
		result.add(new Line(new float[] { 0, 350 }, new float[] { 150, 150 }));
		result.add(new Line(new float[] { 125, 125, 425 }, new float[] { 100, 175, 175 }));
		result.add(new Line(new float[] { 275, 275 }, new float[] { 100, 175 }));
		result.add(new Line(new float[] { 425, 425 }, new float[] { 100, 225 }));

		result.add(new Line(new float[] { 125, 425, 425 }, new float[] { -100, -100, -150 }));
		result.add(new Line(new float[] { 50, 50, 350, 350}, new float[] { -50, -125, -125, -50 }));
		result.add(new Line(new float[] { 200, 200 }, new float[] { -50, -125 }));

		result.add(new Line(new float[] { 50, 75 }, new float[] { 50, 50 }));
		result.add(new Line(new float[] { 200, 225 }, new float[] { 50, 50 }));
		result.add(new Line(new float[] { 350, 375 }, new float[] { 50, 50 }));

		result.add(new Line(new float[] { 100, 125 }, new float[] { 0, 0 }));
		result.add(new Line(new float[] { 250, 275 }, new float[] { 0, 0 }));
		result.add(new Line(new float[] { 400, 425 }, new float[] { 0, 0 }));

		result.add(new Junction(0, 150));
		result.add(new Junction(425, 225));
		result.add(new Junction(425, -150));
		result.add(new Junction(50, -125));
		result.add(new Junction(50, 50));
		result.add(new Junction(50, 150));
		result.add(new Junction(125, 0));
		result.add(new Junction(200, -125));
		result.add(new Junction(200, 50));
		result.add(new Junction(200, 150));
		result.add(new Junction(275, -100));
		result.add(new Junction(275, 0));
		result.add(new Junction(275, 175));
		result.add(new Junction(350, 50));
		result.add(new Junction(425, -100));
		result.add(new Junction(425, 0));
		result.add(new Junction(425, 175));

		// The pin letters sit at the ends of those rails, at the same points as the end junctions.
		result.add(new TextLabel(0, 160, "B"));
		result.add(new TextLabel(425, 235, "C", 1));
		result.add(new TextLabel(425, -175, "E", 1));
		return result;
	}

	/**
	 * The largest drawing: one switch, three diodes, two transistors, eleven resistors and four
	 * capacitors, with every value formatted through UnitFormatter.
	 */
	private static ArrayList buildCounterSchematic() {
		final ArrayList result = new ArrayList();

		result.add(new CompositeShape(25, -175, Shape.switchVertical, "S1", 10, -25, 10, -50));
		result.add(new CompositeShape(250, 50, Shape.diode, "D1", 0, -50, 0, -70));
		result.add(new CompositeShape(325, -50, Shape.diodeReversed, "D2", 10, 10, 50, 10));
		result.add(new CompositeShape(450, 0, Shape.diodeReversed, "D3", -50, -20, 20, -20));
		result.add(new CompositeShape(250, -175, Shape.npnMirrored, "Q1", 10, 30, "3904", 10, 10));
		result.add(new CompositeShape(525, -175, Shape.npn, "Q2", -40, 30, "3904", -10, 10, 1));
		result.add(new CompositeShape(50, 25, Shape.resistorHorizontal, "R1", 0, 20, UnitFormatter.formatResistanceNoUnit(3900), 0, -35));
		result.add(new CompositeShape(125, 125, Shape.resistorVertical, "R2", -50, -20, UnitFormatter.formatResistanceNoUnit(100e3), -20, -40, 1));
		result.add(new CompositeShape(225, 125, Shape.resistorVertical, "R3", -50, -10, UnitFormatter.formatResistanceNoUnit(3900), -20, -30, 1));
		result.add(new CompositeShape(250, -50, Shape.resistorVertical, "R4", 20, -20, UnitFormatter.formatResistanceNoUnit(51e3), 20, -40));
		result.add(new CompositeShape(250, -225, Shape.resistorHorizontal, "R5", 10, 20, UnitFormatter.formatResistanceNoUnit(20e3), 10, -35));
		result.add(new CompositeShape(300, 125, Shape.resistorVertical, "R6", 20, -10, UnitFormatter.formatResistanceNoUnit(51e3), 20, -30));
		result.add(new CompositeShape(350, -100, Shape.resistorHorizontal, "R7", 10, 20, UnitFormatter.formatResistanceNoUnit(51e3), 10, -35));
		result.add(new CompositeShape(375, -175, Shape.resistorHorizontal, "R8", 0, 20, UnitFormatter.formatResistanceNoUnit(51e3), 0, -35));
		result.add(new CompositeShape(475, 25, Shape.resistorHorizontal, "R9", 0, 20, UnitFormatter.formatResistanceNoUnit(51e3), 0, -35));
		result.add(new CompositeShape(475, -225, Shape.resistorHorizontal, "R10", 0, 20, UnitFormatter.formatResistanceNoUnit(20e3), 0, -35));
		result.add(new CompositeShape(550, 125, Shape.resistorVertical, "R11", -60, -20, UnitFormatter.formatResistanceNoUnit(3900), -20, -40, 1));
		// Capacitances use formatFaradNoSpace, which no other builder here calls.
		result.add(new CompositeShape(125, -175, Shape.capacitorVertical, "C1", 10, 0, UnitFormatter.formatFaradNoSpace(1e-7), 10, -40));
		result.add(new CompositeShape(150, 25, Shape.capacitorHorizontal, "C2", 0, 45, UnitFormatter.formatFaradNoSpace(1e-7), -10, 25));
		result.add(new CompositeShape(150, -25, Shape.capacitorHorizontal, "C3", 0, -40, UnitFormatter.formatFaradNoSpace(1e-7), -10, -60));
		result.add(new CompositeShape(325, 50, Shape.capacitorHorizontal, "C4", 0, 25, UnitFormatter.formatFaradNoSpace(1e-6), 0, -50));
		result.add(new CompositeShape(25, -225, Shape.ground)); // ground
		result.add(new CompositeShape(125, -225, Shape.ground)); // ground
		result.add(new CompositeShape(225, -225, Shape.ground)); // ground
		// The voltage symbol, like the grounds, is given only a position and a shape.
		result.add(new CompositeShape(375, 50, Shape.voltageSymbol));
		result.add(new CompositeShape(550, -225, Shape.ground)); // ground

		// The supply wire along y 150 spans the full width, from x 0 to 550, and is labelled at
		// its left end with the supply range.
		result.add(new Line(new float[] { 0, 550 }, new float[] { 150, 150 }));
		result.add(new Line(new float[] { 25, 25 }, new float[] { -150, 25 }));
		result.add(new Line(new float[] { 125, 125 }, new float[] { -150, 50 }));
		result.add(new Line(new float[] { 200, 450 }, new float[] { 25, 25 }));
		result.add(new Line(new float[] { 200, 325 }, new float[] { -25, -25 }));
		result.add(new Line(new float[] { 425, 550 }, new float[] { -100, -100 }));
		result.add(new Line(new float[] { 225, 225, 350, 350 }, new float[] { 50, -125, -125, -175 }));
		result.add(new Line(new float[] { 275, 325 }, new float[] { -175, -175 }));
		result.add(new Line(new float[] { 450, 500 }, new float[] { -175, -175 }));
		result.add(new Line(new float[] { 325, 325 }, new float[] { -225, -100 }));
		result.add(new Line(new float[] { 450, 450 }, new float[] { -225, -50 }));
		result.add(new Line(new float[] { 550, 550 }, new float[] { -125, 50 }));

		result.add(new Junction(125, -25));
		result.add(new Junction(125, 25));
		result.add(new Junction(125, 150));
		result.add(new Junction(225, -225));
		result.add(new Junction(225, -125));
		result.add(new Junction(225, 50));
		result.add(new Junction(225, 150));
		result.add(new Junction(250, -125));
		result.add(new Junction(250, -25));
		result.add(new Junction(300, 50));
		result.add(new Junction(300, 150));
		result.add(new Junction(325, -175));
		result.add(new Junction(325, -100));
		result.add(new Junction(450, -175));
		result.add(new Junction(450, 25));
		result.add(new Junction(550, -225));
		result.add(new Junction(550, -100));
		result.add(new Junction(550, 25));

		// The range label joins two formatted volt values with an ellipsis, as in the
		// current-protection note.
		result.add(new TextLabel(0, 160, UnitFormatter.formatVolt(5) + "…" + UnitFormatter.formatVolt(12)));
		return result;
	}
}
