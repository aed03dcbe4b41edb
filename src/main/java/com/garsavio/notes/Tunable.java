/*
 * Shows a chooser of transistor and protection circuits above a schematic view, and redraws the
 * view whenever the chosen entry changes. onCreateView builds both widgets and selects the entry
 * named by the "sub" argument. From then on, onItemSelected maps each spinner position to one
 * private static builder and hands that builder's list of parts, wires, dots and labels to
 * SchematicView.setSchematic. Three sequences must stay aligned by index: subKeys,
 * getSpinnerLabels and the cases of the switch. getNoteKey and getSubNote read the current spinner
 * position, so they depend on onCreateView having run first.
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

import static model.UnitFormatter.formatAmpere;
import static model.UnitFormatter.formatFaradNoSpace;
import static model.UnitFormatter.formatHenryNoSpace;
import static model.UnitFormatter.formatWatt;
import static model.UnitFormatter.formatResistanceNoUnit;
import static model.UnitFormatter.formatVolt;

/**
 * Note page with a spinner of 20 transistor and protection circuits and a SchematicView that draws
 * the selected one. Each build method returns a new raw ArrayList that mixes CompositeShape, Line,
 * Junction, TextLabel and ArrowedLine items, which is why the list is untyped. Coordinates are
 * hard-coded on a 25-unit grid. Junction dots are placed separately from the wires they sit on, so
 * moving a wire also means moving its dots by hand.
 */
public class Tunable extends NoteFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Indexed by spinner position, so entry i must name the note for the circuit that case i of
     * onItemSelected draws and that entry i of getSpinnerLabels titles. Adding a circuit means
     * extending all three in the same order. Positions 3, 4 and 5, the three reverse-voltage
     * builders, share one key, so getNoteKey returns the same string for each of them while
     * getSubNote still returns their separate labels.
     */
    private static final String[] subKeys = new String[] {
        "bjtvreg", "diode", "usbsw",
        "revvolt", "revvolt", "revvolt",        // reverse voltage protection
        "battpolarity", "over",
        "pwrzener",
        "crowbarscr", "crowbartriac",
        "curr", "revcurr", "currmon", "trcurrmon", "extinldo",
        "tbuck", "tled1", "tled2", "currboostbuck"
    };
    /**
     * Null until onCreateView runs; getNoteKey and getSubNote read from it directly, so both
     * require the view to have been created.
     */
    private Spinner spinner = null;
    /**
     * Assigned in onCreateView and written by every onItemSelected call, which hands it a newly
     * built item list.
     */
    private SchematicView schematicView = null;

    /**
     * Maps the selected position straight into subKeys, so the result depends on position order,
     * not on the label text; the position has to stay within the 20 entries of subKeys.
     */
    @Override final String getNoteKey() {
        return subKeys[spinner.getSelectedItemPosition()];
    }
    /**
     * The cast holds because the adapter is built from the String array returned by
     * getSpinnerLabels.
     */
    @Override final String getSubNote() {
        return (String)spinner.getSelectedItem();
    }

    /**
     * Builds the spinner and the schematic view, stacks them vertically and picks the initial
     * circuit. Both fields are reassigned on every call, so a recreated view always works with
     * fresh widgets, and the listener registered here is this fragment itself.
     */
    @Override public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final Activity ctx = getActivity();

        spinner = new Spinner(ctx);
        // Labels are loaded each time the view is created, so they reflect the resources in effect
        // at that moment.
        final SafePositionAdapter adapter = new SafePositionAdapter(ctx, getSpinnerLabels());
        spinner.setAdapter(adapter);

        schematicView = new SchematicView(ctx, null, false);
        final LinearLayout linLayout = new LinearLayout(ctx);
        linLayout.setOrientation(LinearLayout.VERTICAL);
        linLayout.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the schematic all the vertical space that the wrap-content
        // spinner leaves free.
        linLayout.addView(schematicView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The listener is attached before the initial setSelection, so the first schematic comes
        // from the same onItemSelected switch as later user choices.
        spinner.setOnItemSelectedListener(this);
        // getArguments() is dereferenced without a check, so the fragment must be created with an
        // arguments bundle; the "sub" string is turned into a position by the adapter's positionOf
        // and then selected.
        spinner.setSelection(adapter.positionOf(getArguments().getString("sub")));

        return linLayout;
    }

    /**
     * Dispatches on the position alone. Every case allocates a new list through its builder, so
     * switching back to a circuit rebuilds it rather than reusing the earlier list, and a position
     * with no case leaves the shown schematic untouched.
     */
    @Override public final void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
        switch (position) {
            case 0:
                schematicView.setSchematic(buildBjtVoltageReg());
                break;
            case 1:
                schematicView.setSchematic(buildIdealDiode());
                break;
            case 2:
                schematicView.setSchematic(buildUsbBatteryPowerSwitch());
                break;
            case 3:
                schematicView.setSchematic(buildReverseVoltageProtectionP());
                break;
            case 4:
                schematicView.setSchematic(buildReverseVoltageProtectionN());
                break;
            case 5:
                schematicView.setSchematic(buildReverseVoltageProtectionR());
                break;
            case 6:
                schematicView.setSchematic(buildPolarityCorrection());
                break;
            case 7:
                schematicView.setSchematic(buildOverVoltageProtection());
                break;
            case 8:
                schematicView.setSchematic(buildActivePowerZener());
                break;
            case 9:
                schematicView.setSchematic(buildCrowbarScr());
                break;
            case 10:
                schematicView.setSchematic(buildCrowbarTriac());
                break;
            case 11:
                schematicView.setSchematic(buildActiveCurrentLimit());
                break;
            case 12:
                schematicView.setSchematic(buildReverseCurrentBlock());
                break;
            case 13:
                schematicView.setSchematic(buildCurrentMonitor());
                break;
            case 14:
                schematicView.setSchematic(buildTransistorCurrentMonitor());
                break;
            case 15:
                schematicView.setSchematic(buildExtendingInLdo());
                break;
            case 16:
                schematicView.setSchematic(buildTransistorBuck());
                break;
            case 17:
                schematicView.setSchematic(buildTransistorLedDriver1());
                break;
            case 18:
                schematicView.setSchematic(buildTransistorLedDriver2());
                break;
            case 19:
                schematicView.setSchematic(buildCurrentBoostBuck());
                break;
        }
    }
    /**
     * Nothing is cleared, so the last schematic stays on screen when the selection is lost.
     */
    @Override public final void onNothingSelected(final AdapterView parent) { }

    /**
     * Array order fixes spinner positions, so label i must correspond to subKeys[i] and to case i
     * in onItemSelected. The method is static and package-visible, and it reloads every string
     * through TheApp on each call.
     */
    static String[] getSpinnerLabels() {
        return new String[] {
            TheApp.loadString(R.string.NoteBjtVoltReg),
            TheApp.loadString(R.string.NoteIdealDiode),
            TheApp.loadString(R.string.NoteUsbBatteryPwrSw),
            TheApp.loadString(R.string.NoteRevProtectionP),
            TheApp.loadString(R.string.NoteRevProtectionN),
            TheApp.loadString(R.string.NoteRevProtectionR),
            TheApp.loadString(R.string.NotePolarityCorr),
            TheApp.loadString(R.string.NoteOverVltProtection),
            TheApp.loadString(R.string.NoteActivePwrZener),
            TheApp.loadString(R.string.NoteOverVltCrowbarSCR),
            TheApp.loadString(R.string.NoteOverVltCrowbarTriac),
            TheApp.loadString(R.string.NoteActiveCurrLimit),
            TheApp.loadString(R.string.NoteRevCurrBlock),
            TheApp.loadString(R.string.NoteCurrMonitor),
            TheApp.loadString(R.string.NoteTransistorCurrMonitor),
            TheApp.loadString(R.string.NoteExtendingInLDO),
            TheApp.loadString(R.string.NoteTransistorBuck),
            TheApp.loadString(R.string.NoteTransistorLedDrv1),
            TheApp.loadString(R.string.NoteTransistorLedDrv2),
            TheApp.loadString(R.string.NoteCurrBoostBuck)
        };
    }

    /**
     * Draws the BJT voltage regulator, with input at x = 0 and output at x = 350, both on the y =
     * 150 rail. Each Line takes x and y vertex arrays paired by index, and every wire here keeps
     * them the same length. For example, {0, 100} with {150, 150} is one horizontal segment.
     */
    private static ArrayList buildBjtVoltageReg() {
        // Items are appended in groups: parts first, then wires, junction dots and labels. Most
        // builders below follow the same grouping, though some interleave variants or add a
        // highlighted wire after the labels.
        final ArrayList items = new ArrayList();

        // NPN transistors
        CompositeShape comp = new CompositeShape(150, 125, Shape.npnFlipped, "Q1", -40, 35, "NPN", 0, 35);
        // Part anchors share the grid with the wires: Q1 at (150, 125) lies in the gap the rail
        // leaves between x = 100 and x = 200, 25 units from the y = 150 rail.
        items.add(comp);
        comp = new CompositeShape(175, 50, Shape.npnMirrored, "Q2", -65, 0, "NPN", -75, -25);
        items.add(comp);
        // Diode
        comp = new CompositeShape(150, -25, Shape.zenerDiode, "D1", 10, -50, 10, -50);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(75, 100, Shape.resistorHorizontal, "R1", 0, 20, 0, -35);
        items.add(comp);
        comp = new CompositeShape(175, 0, Shape.resistorHorizontal, "R2*", 20, 20, 0, -35);
        items.add(comp);
        comp = new CompositeShape(275, 125, Shape.resistorVertical, "R3", 20, -30, 20, -30);
        items.add(comp);
        comp = new CompositeShape(275, 0, Shape.resistorVertical, "R4", 20, -30, 20, -30);
        items.add(comp);
        // Capacitor
        comp = new CompositeShape(175, 100, Shape.capacitorHorizontal, "C1*", 10, 25, 0, -40);
        items.add(comp);

        comp = new CompositeShape(150, -75, Shape.ground);
        items.add(comp);
        comp = new CompositeShape(275, -75, Shape.ground);
        items.add(comp);

        // Wiring
        Line wire = new Line(new float[] { 0, 100 }, new float[] { 150, 150 });
        // Input rail from x = 0 to 100 on y = 150; the output rail resumes at x = 200, so no wire
        // is drawn on the rail across Q1's x = 150.
        items.add(wire);
        // Branch at x = 50 from y = 100 to the rail at y = 150; its rail end is marked by the (50,
        // 150) dot.
        wire = new Line(new float[] { 50, 50 }, new float[] { 100, 150 });
        items.add(wire);
        // Output rail from x = 200 to 350; the Vo label uses x = 350 to sit at this wire's end, so
        // moving the end means moving the label too.
        wire = new Line(new float[] { 200, 350 }, new float[] { 150, 150 });
        items.add(wire);
        // Vertical at x = 250 spanning y = 0 to 150, so it meets the output rail at the (250, 150)
        // dot.
        wire = new Line(new float[] { 250, 250 }, new float[] { 0, 150 });
        items.add(wire);
        // Path (200, 50) → (275, 50) → (275, 25); its corner (275, 50) and the point (225, 50),
        // where the next vertical starts on it, both get dots.
        wire = new Line(new float[] { 200, 275, 275 }, new float[] { 50, 50, 25 });
        items.add(wire);
        wire = new Line(new float[] { 225, 225 }, new float[] { 50, 100 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(50, 150);
        // Of these seven dots, (50, 150), (225, 50), (250, 150), (275, 50) and (275, 150) lie on
        // the wires above; (150, 0) and (150, 100) touch no Line in this list.
        items.add(node);
        node = new Junction(150, 0);
        items.add(node);
        node = new Junction(150, 100);
        items.add(node);
        node = new Junction(225, 50);
        items.add(node);
        node = new Junction(250, 150);
        items.add(node);
        node = new Junction(275, 50);
        items.add(node);
        node = new Junction(275, 150);
        items.add(node);

        // Text sits 10 units from its wire, here y = 160 for the y = 150 rail, a spacing most
        // labels in this file follow. In this file the trailing 1 is passed only to labels whose x
        // equals the rightmost wire x of their circuit, as with Vo at x = 350.
        TextLabel lbl = new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(350, 160, TheApp.loadString(R.string.NoteSchVo), 1);
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 1, with input at x = 0 and output at x = 425 near y =
     * 150. The resistor numbers go through formatResistanceNoUnit as display text only; changing
     * them moves no geometry.
     */
    private static ArrayList buildIdealDiode() {
        final ArrayList items = new ArrayList();

        // P-FET
        CompositeShape comp = new CompositeShape(225, 125, Shape.buildShapeSetB(), "Q1", -75, 75, "P-FET", -25, 75);
        // Q1's FET shape at (225, 125) and an unnamed diode item at (175, 175) are separate list
        // entries; the diode's y = 175 matches the row that the input and output paths step to.
        items.add(comp);
        comp = new CompositeShape(175, 175, Shape.diode, "", 40, -10, 40, -100);
        items.add(comp);
        // Dual transistor
        comp = new CompositeShape(75, 75, Shape.pnpMirrored, "Q2.1", -60, -10, "BC807DS", 35, -60);
        // Q2.1 and Q2.2 mirror each other at x = 75 and x = 275 on y = 75, 200 units apart, and
        // both carry the same part text.
        items.add(comp);
        comp = new CompositeShape(275, 75, Shape.pnp, "Q2.2", 20, -10, "BC807DS", -85, -85);
        items.add(comp);
        // Diode
        comp = new CompositeShape(350, 125, Shape.zenerDiode, "D1", 20, -25, 10, -50);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(100, 0, Shape.resistorVertical, "R1", 20, -20, formatResistanceNoUnit(4.7E6), 20, -40);
        items.add(comp);
        comp = new CompositeShape(125, 75, Shape.resistorHorizontal, "R2", 0, 20, formatResistanceNoUnit(1E5), 0, -35);
        items.add(comp);
        comp = new CompositeShape(300, 0, Shape.resistorVertical, "R3", 20, -20, formatResistanceNoUnit(1.2E5), 20, -40);
        items.add(comp);

        comp = new CompositeShape(100, -75, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(300, -75, Shape.chassisGround);
        items.add(comp);

        // Wiring
        Line wire = new Line(new float[] { 0, 150, 150 }, new float[] { 150, 150, 175 });
        // Input path (0, 150) → (150, 150) → (150, 175) steps to the y = 175 row; the output path
        // leaves that row at (225, 175) and returns to y = 150 at x = 250. The corners (150, 150)
        // and (250, 150) carry dots.
        items.add(wire);
        wire = new Line(new float[] { 225, 250, 250, 425 }, new float[] { 175, 175, 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 50, 50 }, new float[] { 125, 150 });
        items.add(wire);
        wire = new Line(new float[] { 50, 100, 100 }, new float[] { 25, 25, 75 });
        items.add(wire);
        wire = new Line(new float[] { 200, 250 }, new float[] { 75, 75 });
        items.add(wire);
        wire = new Line(new float[] { 300, 300 }, new float[] { 125, 150 });
        items.add(wire);
        // Path (225, 100) → (225, 25) → (350, 25) → (350, 75) links Q1's column to D1's; it passes
        // (300, 25), where R3's column at x = 300 meets it, and that point gets a dot.
        wire = new Line(new float[] { 225, 225, 350, 350 }, new float[] { 100, 25, 25, 75 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(50, 150);
        // (50, 150), (300, 150) and (350, 150) lie on the rails where the x = 50, R3 and D1
        // columns meet them; (100, 25) and (100, 75) are the corner and end of the (50, 25) →
        // (100, 25) → (100, 75) wire.
        items.add(node);
        node = new Junction(100, 25);
        items.add(node);
        node = new Junction(100, 75);
        items.add(node);
        node = new Junction(150, 150);
        items.add(node);
        node = new Junction(250, 150);
        items.add(node);
        node = new Junction(300, 25);
        items.add(node);
        node = new Junction(300, 150);
        items.add(node);
        node = new Junction(350, 150);
        items.add(node);

        TextLabel lbl = new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(425, 160, TheApp.loadString(R.string.NoteSchVo), 1);
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 2. Three inputs enter from x = 0 at y = 100, 150 and
     * 250, and one output leaves at (300, 150); each input label sits 10 units from its wire, for
     * example VBUS at y = 110 for the y = 100 wire.
     */
    private static ArrayList buildUsbBatteryPowerSwitch() {
        final ArrayList items = new ArrayList();

        // N-FET
        CompositeShape comp = new CompositeShape(100, 225, Shape.buildShapeSetLowerY(), "Q1.1", -30, 60, "N-FET", 60, 60);
        // Q1.1 and Q1.2 use different FET shapes at (100, 225) and (200, 125); the two unnamed
        // diode items added after Q1.2 sit at (175, 175) and (125, 275).
        items.add(comp);
        // P-FET
        comp = new CompositeShape(200, 125, Shape.buildShapeSetB(), "Q1.2", -80, 60, "P-FET", 35, 60);
        items.add(comp);
        comp = new CompositeShape(175, 175, Shape.diode, "", 40, -10, 40, -100);
        items.add(comp);
        comp = new CompositeShape(125, 275, Shape.diode, "", 40, -10, 40, -100);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(125, 100, Shape.resistorHorizontal, "R1", 0, -35, formatResistanceNoUnit(4700.0), 0, -55);
        items.add(comp);
        comp = new CompositeShape(200, 75, Shape.resistorVertical, "R2", 20, -20, formatResistanceNoUnit(6800.0), 20, -40);
        items.add(comp);
        comp = new CompositeShape(200, 0, Shape.chassisGround);
        items.add(comp);

        // Wiring
        Line wire = new Line(new float[] { 0, 75, 75, 100 }, new float[] { 250, 250, 275, 275 });
        // VREG path (0, 250) → (75, 250) → (75, 275) → (100, 275), with a dot at the (75, 250)
        // corner.
        items.add(wire);
        // VBAT path (0, 150) → (125, 150) → (125, 175) → (150, 175); the corner (125, 150) gets a
        // dot.
        wire = new Line(new float[] { 0, 125, 125, 150 }, new float[] { 150, 150, 175, 175 });
        items.add(wire);
        // VBUS path (0, 100) → (100, 100) → (100, 200), dotted at its corner (100, 100).
        wire = new Line(new float[] { 0, 100, 100 }, new float[] { 100, 100, 200 });
        items.add(wire);
        // Shared output (175, 275) → (175, 250) → (225, 250) → (225, 150) → (300, 150) ends at the
        // VDD label's x = 300; dots mark its corners (175, 250) and (225, 150).
        wire = new Line(new float[] { 175, 175, 225, 225, 300 }, new float[] { 275, 250, 250, 150, 150 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(75, 250);
        // (200, 100) and (225, 175) touch no Line in this list; the other five dots sit on corners
        // of the four paths above.
        items.add(node);
        node = new Junction(100, 100);
        items.add(node);
        node = new Junction(125, 150);
        items.add(node);
        node = new Junction(200, 100);
        items.add(node);
        node = new Junction(175, 250);
        items.add(node);
        node = new Junction(225, 150);
        items.add(node);
        node = new Junction(225, 175);
        items.add(node);

        // These labels are literal strings, not TheApp.loadString resources, so they read the same
        // under every language setting.
        TextLabel lbl = new TextLabel(25, 0, "Q1 FDC6420C");
        items.add(lbl);
        lbl = new TextLabel(0, 160, "VBAT");
        items.add(lbl);
        lbl = new TextLabel(0, 110, "VBUS");
        items.add(lbl);
        lbl = new TextLabel(0, 260, "VREG");
        items.add(lbl);
        lbl = new TextLabel(300, 160, "VDD", 1);
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 7. The y = 150 rail is split at 325..425, where Q1 at x
     * = 350 sits, and chassis grounds at y = −25 close the x = 50, 300, 350 and 450 columns.
     */
    private static ArrayList buildOverVoltageProtection() {
        final ArrayList items = new ArrayList();

        // P-FETs
        CompositeShape comp = new CompositeShape(350, 125, Shape.buildShapeSetLowerZ(), "Q1", -25, 35, "P-FET", 15, 35);
        items.add(comp);
        comp = new CompositeShape(175, 50, Shape.buildShapeSetK(), "Q2", -40, -30, "P-FET", -15, -55, 1);
        items.add(comp);
        // Diodes
        comp = new CompositeShape(50, 25, Shape.zenerDiode, "D1", 20, -25, TheApp.loadString(R.string.NoteSchViMax), 10, -50);
        items.add(comp);
        comp = new CompositeShape(150, 125, Shape.zenerDiode, "D2", -45, -25, 10, -50);
        items.add(comp);
        comp = new CompositeShape(300, 125, Shape.zenerDiode, "D3", 20, -25, 10, -50);
        items.add(comp);
        comp = new CompositeShape(300, 25, Shape.diodeVerticalReversed, "D4", 10, -50, 10, -50);
        items.add(comp);
        comp = new CompositeShape(450, 25, Shape.diodeVerticalReversed, "D5", 10, -50, 10, -50);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(50, 125, Shape.resistorVertical, "R1", 20, -20, 20, -40);
        items.add(comp);
        comp = new CompositeShape(75, 50, Shape.resistorHorizontal, "R2", 0, 20, 0, -35);
        items.add(comp);
        comp = new CompositeShape(350, 50, Shape.resistorVertical, "R3", 20, -40, formatResistanceNoUnit(3.0E5), 20, -60);
        // Numbers such as 3.0E5 and 1.0E-6 are turned into display text by formatResistanceNoUnit
        // and formatFaradNoSpace and have no effect on positions.
        items.add(comp);
        comp = new CompositeShape(375, 75, Shape.resistorHorizontal, "R4", 0, 20, formatResistanceNoUnit(1.0E4), 0, -35);
        items.add(comp);
        // Capacitors
        comp = new CompositeShape(225, 125, Shape.capacitorVertical, "C1", 10, 0, formatFaradNoSpace(1.0E-6), 10, -40);
        items.add(comp);
        comp = new CompositeShape(450, 125, Shape.capacitorVertical, "C2", 10, 0, formatFaradNoSpace(1.0E-7), 10, -40);
        items.add(comp);
        comp = new CompositeShape(50, -25, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(300, -25, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(350, -25, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(450, -25, Shape.chassisGround);
        items.add(comp);

        // Wiring
        Line wire = new Line(new float[] { 0, 325 }, new float[] { 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 425, 550 }, new float[] { 150, 150 });
        items.add(wire);
        // Short vertical at x = 150 from y = 50 to 75; its y = 50 end is the (150, 50) dot.
        wire = new Line(new float[] { 150, 150 }, new float[] { 50, 75 });
        items.add(wire);
        wire = new Line(new float[] { 200, 200 }, new float[] { 75, 150 });
        items.add(wire);
        // Path (200, −25) → (225, −25) → (225, 75) → (350, 75) → (350, 100). The x = 300 vertical
        // added next ends on it at (300, 75), so that point, the corner (225, 75) and the corner
        // (350, 75) all get dots.
        wire = new Line(new float[] { 200, 225, 225, 350, 350 }, new float[] { -25, -25, 75, 75, 100 });
        items.add(wire);
        wire = new Line(new float[] { 300, 300 }, new float[] { 50, 75 });
        items.add(wire);
        wire = new Line(new float[] { 450, 450 }, new float[] { 50, 75 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(50, 150);
        // Six dots, at x = 50, 150, 200, 225, 300 and 450, lie on the split y = 150 rail where
        // part columns meet it; (450, 150) falls on the 425..550 piece and the rest on 0..325.
        items.add(node);
        node = new Junction(50, 50);
        items.add(node);
        node = new Junction(150, 50);
        items.add(node);
        node = new Junction(150, 150);
        items.add(node);
        node = new Junction(200, 150);
        items.add(node);
        node = new Junction(225, 75);
        items.add(node);
        node = new Junction(225, 150);
        items.add(node);
        node = new Junction(300, 75);
        items.add(node);
        node = new Junction(300, 150);
        items.add(node);
        node = new Junction(350, 75);
        items.add(node);
        node = new Junction(450, 75);
        items.add(node);
        node = new Junction(450, 150);
        items.add(node);

        TextLabel lbl = new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(550, 160, TheApp.loadString(R.string.NoteSchVo), 1);
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 11. On y = 150 only 0..50 and 300..350 are plain rail;
     * between them lie the detour wire from x = 100 to 200 and Q1 at x = 225.
     */
    private static ArrayList buildActiveCurrentLimit() {
        final ArrayList items = new ArrayList();

        // P-FET
        CompositeShape comp = new CompositeShape(225, 125, Shape.buildShapeSetLowerZ(), "Q1", -25, 35, "P-FET", 15, 35);
        items.add(comp);
        // PNP transistor
        comp = new CompositeShape(75, 100, Shape.pnpMirrored, "Q2", 10, 10, "PNP", 10, -25);
        items.add(comp);
        // Diode
        comp = new CompositeShape(175, 125, Shape.zenerDiode, "D1", 20, -25, 10, -50);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35);
        items.add(comp);
        comp = new CompositeShape(225, 50, Shape.resistorVertical, "R2", 20, -20, 20, -40);
        items.add(comp);
        comp = new CompositeShape(225, -25, Shape.chassisGround);
        items.add(comp);

        // Wiring
        Line wire = new Line(new float[] { 0, 50 }, new float[] { 150, 150 });
        items.add(wire);
        // Detour (100, 100) → (150, 100) → (150, 150) → (200, 150); the (150, 150) corner and the
        // point (175, 150) on its last segment, at D1's x = 175, carry dots.
        wire = new Line(new float[] { 100, 150, 150, 200 }, new float[] { 100, 100, 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 300, 350 }, new float[] { 150, 150 });
        items.add(wire);
        // Path (50, 50) → (175, 50) → (175, 75) → (225, 75) → (225, 100); dots at (175, 75) and
        // (225, 75) mark where D1's and R2's columns join it.
        wire = new Line(new float[] { 50, 175, 175, 225, 225 }, new float[] { 50, 50, 75, 75, 100 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(50, 150);
        items.add(node);
        node = new Junction(150, 150);
        items.add(node);
        node = new Junction(175, 75);
        items.add(node);
        node = new Junction(175, 150);
        items.add(node);
        node = new Junction(225, 75);
        items.add(node);

        TextLabel lbl = new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(350, 160, TheApp.loadString(R.string.NoteSchVo), 1);
        items.add(lbl);

        return items;
    }

    /**
     * Draws two variants side by side, 175 units apart. CompositeShape, node and label x positions are
     * computed as base + 175 × i; for example, i = 1 moves the diode from x = 25 to x = 200. The
     * wires in each branch of the if use absolute coordinates, so moving a variant means editing
     * both the offsets and those wires.
     */
    private static ArrayList buildActivePowerZener() {
        final ArrayList items = new ArrayList();
        CompositeShape comp;
        Line wire;

        // Two variants side by side
        for (int i = 0; i < 2; i++) {
            // Diode
            comp = new CompositeShape(25 + 175 * i, 125, Shape.zenerDiode, "D1",
                20, -20, 20, -20);
            items.add(comp);
            // Transistor
            comp = new CompositeShape(100 + 175 * i, 75,
                i == 0 ? Shape.npn : Shape.nMosfet, "Q1",
                -35, 10, -35, 10);
            // Only the symbol differs between the variants: an NPN for i = 0 and an N-MOSFET for i
            // = 1, at the same relative spot (100 + 175 × i, 75).
            items.add(comp);
            // Resistor
            comp = new CompositeShape(25 + 175 * i, 50, Shape.resistorVertical, "R1", 20, -20, 20, -40);
            items.add(comp);
            // Wires
            if (i == 0) {
                // Variant 0 wires, at absolute x: the rail (25, 150) → (125, 150) → (125, 175), a
                // vertical at x = 125 from 125 to 175, the y = −25 link from 25 to 125, an upright
                // at x = 125 from −50 to 25, and the y = 75 stub from 25 to 75.
                wire = new Line(new float[] { 25, 125, 125 }, new float[] { 150, 150, 175 });
                items.add(wire);
                wire = new Line(new float[] { 125, 125 }, new float[] { 125, 175 });
                items.add(wire);
                wire = new Line(new float[] { 25, 125 }, new float[] { -25, -25 });
                items.add(wire);
                wire = new Line(new float[] { 125, 125 }, new float[] { -50, 25 });
                items.add(wire);
                wire = new Line(new float[] { 25, 75 }, new float[] { 75, 75 });
                items.add(wire);
            } else {
                // Variant 1 is not a shifted copy of variant 0. Its first path matches (200 = 25 +
                // 175, 300 = 125 + 175), but a single upright at x = 300 spans y = 50 to −50 and
                // there is no separate 125..175 vertical, so the two branches must be edited
                // separately.
                wire = new Line(new float[] { 200, 300, 300 }, new float[] { 150, 150, 175 });
                items.add(wire);
                wire = new Line(new float[] { 200, 300, 300 }, new float[] { -25, -25, -25 });
                items.add(wire);
                wire = new Line(new float[] { 300, 300 }, new float[] { 50, -50 });
                items.add(wire);
                wire = new Line(new float[] { 200, 250 }, new float[] { 75, 75 });
                items.add(wire);
            }
            // Junction dots
            Junction node = new Junction(25 + 175 * i, 75);
            // For i = 1 these dots land at x = 200 and 300, the absolute x values used in the else
            // branch; for i = 0 they land at x = 25 and 125.
            items.add(node);
            node = new Junction(125 + 175 * i, -25);
            items.add(node);
            node = new Junction(125 + 175 * i, -50);
            items.add(node);
            node = new Junction(125 + 175 * i, 150);
            items.add(node);
            node = new Junction(125 + 175 * i, 175);
            items.add(node);
            // Polarity labels
            TextLabel label = new TextLabel(100 + 175 * i, 160, "+");
            items.add(label);
            label = new TextLabel(100 + 175 * i, -50, "\u2212");
            items.add(label);
        }

        return items;
    }

    /**
     * Builds the list for spinner position 4. Unlike the P variant, the y = 150 rail runs unbroken
     * from 0 to 250, and Q1 at (100, −25) sits on the y = −75/−50 path that ends at the PCB ground
     * label.
     */
    private static ArrayList buildReverseVoltageProtectionN() {
        final ArrayList items = new ArrayList();

        // N-FET
        CompositeShape comp = new CompositeShape(100, -25, Shape.buildShapeSetD(), "Q1",
            -50, 15, "N-FET", -15, -75);
        items.add(comp);
        comp = new CompositeShape(50, -75, Shape.diodeReversed, "", 0, 0, 0, 0);
        items.add(comp);
        // Diode
        comp = new CompositeShape(175, 0, Shape.zenerDiode, "D1", 20, -25, 20, -25);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(100, 125, Shape.resistorVertical, "R1", 20, -20, 20, -40);
        items.add(comp);
        comp = new CompositeShape(125, 25, Shape.resistorVertical, "R2", 20, -20, 20, -40);
        items.add(comp);
        comp = new CompositeShape(25, -75, Shape.chassisGround);
        items.add(comp);

        // Wiring
        Line wire = new Line(new float[] { 0, 250 }, new float[] { 150, 150 });
        // Unbroken rail on y = 150 from input to output; R1's column meets it at the (100, 150)
        // dot.
        items.add(wire);
        // Path (100, −75) → (125, −75) → (125, −50) → (250, −50). The (125, −50) corner and the
        // point (175, −50), at D1's x = 175, get dots, and the PCB ground label at (250, −75) sits
        // 25 units from its end.
        wire = new Line(new float[] { 100, 125, 125, 250 }, new float[] { -75, -75, -50, -50 });
        items.add(wire);
        // Path (100, 0) → (100, 50) → (175, 50) → (175, 25); the corner (100, 50) and the point
        // (125, 50), at R2's x = 125, are dotted.
        wire = new Line(new float[] { 100, 100, 175, 175 }, new float[] { 0, 50, 50, 25 });
        items.add(wire);
        // Short vertical from (25, −75), the same point as the chassis ground and the first dot,
        // to y = −50.
        wire = new Line(new float[] { 25, 25 }, new float[] { -75, -50 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(25, -75);
        items.add(node);
        node = new Junction(100, 50);
        items.add(node);
        node = new Junction(100, 150);
        items.add(node);
        node = new Junction(125, 50);
        items.add(node);
        node = new Junction(125, -50);
        items.add(node);
        node = new Junction(175, -50);
        items.add(node);

        TextLabel lbl = new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(250, 160, TheApp.loadString(R.string.NoteSchVo), 1);
        items.add(lbl);
        lbl = new TextLabel(250, -75, TheApp.loadString(R.string.NoteSchPcbGnd), 1);
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 3. Here the y = 150 rail is broken: the input steps to
     * y = 175 at x = 50 and the output returns at x = 150, leaving 50..125 on y = 175 to Q1's
     * symbol and the unnamed diode item at (75, 175).
     */
    private static ArrayList buildReverseVoltageProtectionP() {
        final ArrayList items = new ArrayList();

        // P-FET
        CompositeShape comp = new CompositeShape(125, 125, Shape.buildShapeSetB(), "Q1",
            -75, 75, "P-FET", -25, 75);
        items.add(comp);
        comp = new CompositeShape(75, 175, Shape.diode, "", 0, 0, 0, 0);
        items.add(comp);
        // Diode
        comp = new CompositeShape(200, 125, Shape.zenerDiode, "D1", 20, -25, 20, -25);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(125, 25, Shape.resistorVertical, "R1", 20, -20, 20, -40);
        items.add(comp);
        comp = new CompositeShape(150, 125, Shape.resistorVertical, "R2", 20, -50, 20, -40);
        items.add(comp);
        comp = new CompositeShape(125, -50, Shape.chassisGround);
        items.add(comp);

        // Wiring
        Line wire = new Line(new float[] { 0, 50, 50 }, new float[] { 150, 150, 175 });
        items.add(wire);
        // Output path (125, 175) → (150, 175) → (150, 150) → (250, 150); its corner (150, 150) and
        // the point (200, 150), at D1's x, carry dots.
        wire = new Line(new float[] { 125, 150, 150, 250 }, new float[] { 175, 175, 150, 150 });
        items.add(wire);
        // Path (125, 100) → (125, 50) → (200, 50) → (200, 75); dots mark the corner (125, 50) and
        // the point (150, 50), where R2's column at x = 150 meets it.
        wire = new Line(new float[] { 125, 125, 200, 200 }, new float[] { 100, 50, 50, 75 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(50, 150);
        items.add(node);
        node = new Junction(125, 50);
        items.add(node);
        node = new Junction(150, 150);
        items.add(node);
        node = new Junction(150, 50);
        items.add(node);
        node = new Junction(200, 150);
        items.add(node);

        TextLabel lbl = new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(250, 160, TheApp.loadString(R.string.NoteSchVo), 1);
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 5. The y = 150 rail is split between x = 100 and 175,
     * where the switch K1 at (125, 150) is drawn, while C1 at (100, 75) and the relay symbol at
     * (175, 75) sit on the y = 75 row.
     */
    private static ArrayList buildReverseVoltageProtectionR() {
        final ArrayList items = new ArrayList();

        // Diodes
        CompositeShape comp = new CompositeShape(50, 125, Shape.diodeVertical, "D1", 20, -10, 20, -100);
        items.add(comp);
        comp = new CompositeShape(175, 25, Shape.diodeReversed, "D2", 0, -40, 0, -40);
        items.add(comp);
        // Resistor
        comp = new CompositeShape(75, 25, Shape.resistorHorizontal, "R1", 0, 20, 20, -40);
        items.add(comp);
        // Capacitor
        comp = new CompositeShape(100, 75, Shape.capacitorHorizontal, "C1", 0, 25, 0, -40);
        items.add(comp);
        // Relay
        comp = new CompositeShape(175, 75, Shape.buildImpedanceSymbol(), "Relay",
            -10, 30, -40, 0);
        items.add(comp);
        comp = new CompositeShape(125, 150, Shape.switchHorizontal, "K1", 0, 20, 0, -30);
        items.add(comp);
        comp = new CompositeShape(225, 0, Shape.chassisGround);
        items.add(comp);

        // Wiring
        Line wire = new Line(new float[] { 0, 100 }, new float[] { 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 175, 250 }, new float[] { 150, 150 });
        items.add(wire);
        // Path (50, 25) → (50, 75) → (75, 75); its corner (50, 75) is dotted, and the x = 50
        // column continues to the input rail through D1 at (50, 125).
        wire = new Line(new float[] { 50, 50, 75 }, new float[] { 25, 75, 75 });
        items.add(wire);
        wire = new Line(new float[] { 150, 150 }, new float[] { 25, 75 });
        items.add(wire);
        // Vertical from the chassis ground at (225, 0) to y = 75; the (225, 25) dot lies on it at
        // the y = 25 row shared by R1 and D2.
        wire = new Line(new float[] { 225, 225 }, new float[] { 0, 75 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(50, 150);
        items.add(node);
        node = new Junction(50, 75);
        items.add(node);
        node = new Junction(150, 25);
        items.add(node);
        node = new Junction(150, 75);
        items.add(node);
        node = new Junction(225, 25);
        items.add(node);

        TextLabel lbl = new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(250, 160, TheApp.loadString(R.string.NoteSchVo), 1);
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 6. The two supply paths mirror each other across y = 0:
     * the second negates every y of the first, so (25, 150) becomes (25, −150) and (300, 50)
     * becomes (300, −50). The source B sits at (25, 0) between their ends at y = 25 and y = −25.
     */
    private static ArrayList buildPolarityCorrection() {
        final ArrayList items = new ArrayList();
        CompositeShape comp;
        Line wire;
        Junction node;

        comp = new CompositeShape(25, 0, Shape.dcSource, "B", 10, 20, "", 0, 0);
        items.add(comp);
        // N-FETs
        comp = new CompositeShape(225, 100, Shape.buildShapeSetA(), "Q1",
            -25, 60, "N-FET", 10, 60);
        // Q1 and Q3 share x = 225 and Q2 and Q4 share x = 375, at y = 100 or −100. Each FET is
        // followed by an unnamed diode item at y = 50 or −50, at x = 225 for the N-FETs and x =
        // 350 for the P-FETs.
        items.add(comp);
        comp = new CompositeShape(225, 50, Shape.diode, "", 40, -10,
            40, -100);
        items.add(comp);
        comp = new CompositeShape(225, -100, Shape.buildShapeSetLowerY(), "Q3",
            -25, 85, "N-FET", 10, 85);
        items.add(comp);
        comp = new CompositeShape(225, -50, Shape.diode, "",
            40, -10, 40, -100);
        items.add(comp);
        // P-FETs
        comp = new CompositeShape(375, 100, Shape.buildShapeSetE(), "Q2",
            -60, 60, "P-FET", -25, 60);
        items.add(comp);
        comp = new CompositeShape(350, 50, Shape.diode, "",
            40, -10, 40, -100);
        items.add(comp);
        comp = new CompositeShape(375, -100, Shape.buildShapeSetB(), "Q4",
            -60, 85, "P-FET", -25, 85);
        items.add(comp);
        comp = new CompositeShape(350, -50, Shape.diode, "",
            40, -10, 40, -100);
        items.add(comp);
        // Diodes
        comp = new CompositeShape(175, 100, Shape.zenerDiode, "D1",
            -45, -25, 10, -50);
        // D1 and D4 are plain zeners and D2 and D3 reversed ones, but D1 and D2 are at y = 100
        // while D3 and D4 are at y = −75, so the parts are not an exact mirror across y = 0.
        items.add(comp);
        comp = new CompositeShape(425, 100, Shape.zenerDiodeReversed, "D2",
            20, -25, 10, -50);
        items.add(comp);
        comp = new CompositeShape(175, -75, Shape.zenerDiodeReversed, "D3",
            -45, -25, 10, -50);
        items.add(comp);
        comp = new CompositeShape(425, -75, Shape.zenerDiode, "D4",
            20, -25, 10, -50);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(75, 125, Shape.resistorVertical, "R1",
            -40, -20, 20, -40);
        items.add(comp);
        comp = new CompositeShape(100, -75, Shape.resistorVertical, "R2",
            -40, -20, 20, -40);
        items.add(comp);

        // Wiring
        wire = new Line(new float[] { 25, 25, 300, 300 }, new float[] { 25, 150, 150, 50 });
        items.add(wire);
        wire = new Line(new float[] { 25, 25, 300, 300 }, new float[] { -25, -150, -150, -50 });
        items.add(wire);
        // Output wires run on y = −25 from x = 175 to 500 and on y = 25 from x = 425 to 500; the
        // "−" and "+" labels at x = 475 follow them.
        wire = new Line(new float[] { 175, 500 }, new float[] { -25, -25 });
        items.add(wire);
        wire = new Line(new float[] { 425, 500 }, new float[] { 25, 25 });
        items.add(wire);
        // Cross link (75, 50) → (125, 50) → (125, −125) → (425, −125), with its partner (100, −50)
        // → (100, 125) → (425, 125) next. Dots at x = 175, 225 and 375 sit on their y = ±125 runs,
        // but none is placed at (100, 50), where this path's first segment crosses the partner's x
        // = 100 upright.
        wire = new Line(new float[] { 75, 125, 125, 425 }, new float[] { 50, 50, -125, -125 });
        items.add(wire);
        wire = new Line(new float[] { 100, 100, 425 }, new float[] { -50, 125, 125 });
        items.add(wire);
        wire = new Line(new float[] { 275, 325 }, new float[] { 50, 50 });
        items.add(wire);
        wire = new Line(new float[] { 275, 325 }, new float[] { -50, -50 });
        items.add(wire);
        // Zigzag (200, −75) → (200, −50) → (175, −50) → (175, 50) → (200, 50) → (200, 75). The x =
        // 400/425 path after it is its mirror image about x = 300, with 200 ↔ 400 and 175 ↔ 425.
        wire = new Line(new float[] { 200, 200, 175, 175, 200, 200 },
            new float[] { -75, -50, -50, 50, 50, 75 });
        items.add(wire);
        wire = new Line(new float[] { 400, 400, 425, 425, 400, 400 },
            new float[] { -75, -50, -50, 50, 50, 75 });
        items.add(wire);

        // Junction dots
        node = new Junction(75, 150);
        // Twenty-two dots. For example, (175, −25) lies on the y = −25 output wire and on the
        // zigzag's x = 175 run, and (425, 25) starts the y = 25 output wire on the other zigzag's
        // x = 425 run.
        items.add(node);
        node = new Junction(100, -150);
        items.add(node);
        node = new Junction(175, 125);
        items.add(node);
        node = new Junction(175, 50);
        items.add(node);
        node = new Junction(175, -25);
        items.add(node);
        node = new Junction(175, -50);
        items.add(node);
        node = new Junction(175, -125);
        items.add(node);
        node = new Junction(200, -50);
        items.add(node);
        node = new Junction(200, 50);
        items.add(node);
        node = new Junction(225, 125);
        items.add(node);
        node = new Junction(225, -125);
        items.add(node);
        node = new Junction(300, 50);
        items.add(node);
        node = new Junction(300, 75);
        items.add(node);
        node = new Junction(300, -50);
        items.add(node);
        node = new Junction(300, -75);
        items.add(node);
        node = new Junction(375, 125);
        items.add(node);
        node = new Junction(375, -125);
        items.add(node);
        node = new Junction(400, -50);
        items.add(node);
        node = new Junction(400, 50);
        items.add(node);
        node = new Junction(425, -50);
        items.add(node);
        node = new Junction(425, 25);
        items.add(node);
        node = new Junction(425, 50);
        items.add(node);

        // y = 50 − 65 = −15 puts "−" 10 units from the y = −25 output wire, and 50 − 15 = 35 puts
        // "+" 10 units from the y = 25 one.
        TextLabel lbl = new TextLabel(475, 50 - 65, "\u2212");
        items.add(lbl);
        lbl = new TextLabel(475, 50 - 15, "+");
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 15. The input enters on y = 200, and a ground rail runs
     * along y = 0 from x = 0 to 500, with dots at x = 250, 350 and 450 where C1's column, the
     * ground symbol and the R3/R4 column meet it.
     */
    private static ArrayList buildExtendingInLdo() {
        final ArrayList items = new ArrayList();
        CompositeShape comp;
        Line wire;

        // Series transistor
        comp = new CompositeShape(125, 225, Shape.buildShapeSetLowerJ(), "Q1",
            -50, 10, "IXTP08N50, DN2450", -100, -75);
        items.add(comp);
        // LDO
        comp = new CompositeShape(300, 50, Shape.converterBlock, "U1", 20, -20, 20, -20);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(175, 200, Shape.resistorHorizontal, "R1", 0, 20, 0 ,20);
        items.add(comp);
        comp = new CompositeShape(300, 250, Shape.resistorHorizontal, "R2", 0, 20, 0 ,20);
        items.add(comp);
        comp = new CompositeShape(450, 175, Shape.resistorVertical, "R3", 20, -25, 20, -45);
        items.add(comp);
        comp = new CompositeShape(450, 75, Shape.resistorVertical, "R4", 20, -25, 20, -45);
        items.add(comp);
        // Capacitor
        comp = new CompositeShape(250, 50, Shape.capacitorVertical, "C1", 10, 0, 10, -45);
        items.add(comp);
        comp = new CompositeShape(350, 0, Shape.ground);
        items.add(comp);

        // Wiring
        wire = new Line(new float[] { 0, 50 }, new float[] { 200, 200 });
        items.add(wire);
        wire = new Line(new float[] { 0, 500 }, new float[] { 0, 0 });
        items.add(wire);
        // Path (375, 250) → (450, 250) → (450, 200) → (500, 200); its corner (450, 200) is dotted,
        // while (450, 100), between R3 at y = 175 and R4 at y = 75, touches no Line.
        wire = new Line(new float[] { 375, 450, 450, 500 }, new float[] { 250, 250, 200, 200 });
        items.add(wire);
        wire = new Line(new float[] { 125, 275 }, new float[] { 250, 250 });
        items.add(wire);
        // Vertical at x = 250 from y = 75 to the input row at 200, ending on the (250, 200) dot;
        // C1 at (250, 50) continues the column toward the (250, 0) dot.
        wire = new Line(new float[] { 250, 250 }, new float[] { 75, 200 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(250, 0);
        items.add(node);
        node = new Junction(250, 200);
        items.add(node);
        node = new Junction(350, 0);
        items.add(node);
        node = new Junction(450, 0);
        items.add(node);
        node = new Junction(450, 100);
        items.add(node);
        node = new Junction(450, 200);
        items.add(node);

        TextLabel lbl = new TextLabel(0, 210, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(50, 100, TheApp.loadString(R.string.NoteSchIlim));
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 19. A top path at y = 275, an output wire at y = 100 to
     * Rload at x = 475 and a y = 0 return from x = 75 to 475 frame the circuit. The Vi and Vo
     * labels sit 10 units from the y = 275 and y = 100 wires.
     */
    private static ArrayList buildCurrentBoostBuck() {
        final ArrayList items = new ArrayList();
        CompositeShape comp;
        Line wire;
        TextLabel lbl;

        // Source
        comp = new CompositeShape(75, 75, Shape.dcSource, "V1", 10, 20, 10, -10);
        // V1 at (75, 75) sits between the wire ends at y = 50 and y = 100 on the x = 75 column.
        items.add(comp);
        // Switch
        comp = new CompositeShape(225, 150, Shape.switchVertical, "SW1", 10, -20, 10, -20);
        items.add(comp);
        // Diode
        comp = new CompositeShape(350, 275, Shape.schottkyDiode, "D1", 0, 20, 0, -30);
        items.add(comp);
        // T1 at (250, 275) lies just past the x = 225 end of the top path, with D1 at (350, 275)
        // further along the same row.
        comp = new CompositeShape(250, 275, Shape.transformerInverting, "T1", 10, 10, "N", 60, -55);
        items.add(comp);
        // Load
        comp = new CompositeShape(475, 75, Shape.resistorVertical, "Rload", 20, -20, 20, -40);
        items.add(comp);
        // Input capacitor
        comp = new CompositeShape(150, 50, Shape.capacitorVertical, "Cin", -35, 0, -35, -40);
        items.add(comp);
        // Output capacitor
        comp = new CompositeShape(400, 50, Shape.capacitorVertical, "Cout", 10, 0, 10, -40);
        items.add(comp);

        // Wires
        wire = new Line(new float[] { 75, 75, 225 }, new float[] { 100, 275, 275 });
        items.add(wire);
        wire = new Line(new float[] { 225, 475 }, new float[] { 100, 100 });
        items.add(wire);
        // Vertical at x = 400 from y = 75 to 275; it meets the y = 100 output wire at the dotted
        // (400, 100), and Cout at (400, 50) fills the gap to the (400, 0) dot.
        wire = new Line(new float[] { 400, 400 }, new float[] { 75, 275 });
        items.add(wire);
        // Return path (75, 50) → (75, 0) → (475, 0); dots at x = 150, 325 and 400 mark where Cin,
        // the x = 325 vertical and Cout join it.
        wire = new Line(new float[] { 75, 75, 475 }, new float[] { 50, 0, 0 });
        items.add(wire);
        wire = new Line(new float[] { 325, 325 }, new float[] { 0, 175 });
        items.add(wire);
        // Vertical at x = 150 from y = 75 to 275 ends on the top path at the (150, 275) dot; Cin
        // at (150, 50) continues it toward (150, 0).
        wire = new Line(new float[] { 150, 150 }, new float[] { 75, 275 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(150, 0);
        items.add(node);
        node = new Junction(150, 275);
        items.add(node);
        node = new Junction(325, 0);
        items.add(node);
        node = new Junction(400, 0);
        items.add(node);
        node = new Junction(400, 100);
        items.add(node);

        // Labels
        lbl = new TextLabel(230, 220, "1");
        // The "1" at (230, 220) is literal text placed near T1 and the x = 225 column, with no
        // resource lookup.
        items.add(lbl);
        lbl = new TextLabel(75, 285, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(475, 110, TheApp.loadString(R.string.NoteSchVo), 1);
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 13, with two variants side by side. Most of the second
     * is the first shifted by +400 in x (U1 200 → 600, R1 50 → 450, wire ends 0 → 400 and 350 →
     * 750), but Q1 moves from y = 25 to −25 and uses another shape, so its wiring differs in y
     * too.
     */
    private static ArrayList buildCurrentMonitor() {
        final ArrayList items = new ArrayList();
        CompositeShape comp;
        Line wire;
        TextLabel lbl;

        // P-MOSFET variant
        comp = new CompositeShape(200, 125, Shape.opAmpFlipped, "U1", 50, -10, TheApp.loadString(R.string.LblOA), 50, -100);
        items.add(comp);
        comp = new CompositeShape(75, 25, Shape.buildShapeSetL(), "Q1", 10, -25, "P-MOSFET", 10, -50);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(50, 125, Shape.resistorVertical, "R1", 20, -20, formatResistanceNoUnit(100), 20, -40);
        items.add(comp);
        comp = new CompositeShape(50, -75, Shape.resistorVertical, "R2", 20, -20, formatResistanceNoUnit(5000), 20, -40);
        items.add(comp);
        // Sense resistor
        comp = new CompositeShape(75, 150, Shape.resistorHorizontal, "Rs", 0, 20, formatResistanceNoUnit(0.1), 30, 20);
        // Rs at (75, 150) fills the 50..150 gap on y = 150 between the input wire and the (150,
        // 150) start of the load path.
        items.add(comp);
        comp = new CompositeShape(50, -150, Shape.ground);
        items.add(comp);

        // Wiring
        wire = new Line(new float[] { 0, 50 }, new float[] { 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 150, 150, 350 }, new float[] { 100, 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 50, 150 }, new float[] { 50, 50 });
        items.add(wire);
        // Path (100, 25) → (150, 25) → (150, 0) → (350, 0) → (350, 75); the second variant's
        // counterpart starts at (500, −25) instead of (500, 25).
        wire = new Line(new float[] { 100, 150, 150, 350, 350 }, new float[] { 25, 25, 0, 0, 75 });
        items.add(wire);
        wire = new Line(new float[] { 50, 350 }, new float[] { -50, -50 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(50, -50);
        items.add(node);
        node = new Junction(50, 50);
        items.add(node);
        node = new Junction(50, 150);
        items.add(node);
        node = new Junction(150, 150);
        items.add(node);

        // Labels
        lbl = new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(350, 160, TheApp.loadString(R.string.NoteSchToLoad), 1);
        items.add(lbl);
        lbl = new TextLabel(350, -40, TheApp.loadString(R.string.NoteSchMonOut), 1);
        items.add(lbl);
        // Worked example with the values drawn here: Rs = 0.1, R2 = 5000 and R1 = 100 give 0.1 ×
        // 5000 / 100 = 5, the figure passed to SchGainVA1 on the next line, so changing any of the
        // three resistor values means updating that 5.0 too.
        lbl = new TextLabel(350, -75, "Vo = I Rs R2 / R1", 1);
        items.add(lbl);
        lbl = new TextLabel(350, -100, TheApp.formatString(R.string.SchGainVA1, 5.0), 1);
        items.add(lbl);

        // Arrow
        ArrowedLine arrL = new ArrowedLine(Shape.colorFrame, new float[]{ 300, 350 }, new float[]{ 125, 125 });
        // The arrow spans x = 300 to 350 at y = 125, 25 units from the y = 150 load wire;
        // withArrows's result replaces arrL, and that is what gets added.
        arrL = arrL.withArrows(0, 2);
        items.add(arrL);

        // N-JFET variant
        comp = new CompositeShape(600, 125, Shape.opAmp, "U1", 50, -10, TheApp.loadString(R.string.LblOA), 50, -100);
        items.add(comp);
        comp = new CompositeShape(475, -25, Shape.buildShapeSetJ(), "Q1", 10, 35, "N-JFET", 45, 35);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(450, 125, Shape.resistorVertical, "R1", 20, -20, formatResistanceNoUnit(100), 20, -40);
        items.add(comp);
        comp = new CompositeShape(450, -75, Shape.resistorVertical, "R2", 20, -20, formatResistanceNoUnit(5000), 20, -40);
        items.add(comp);
        // Sense resistor
        comp = new CompositeShape(475, 150, Shape.resistorHorizontal, "Rs", 0, 20, formatResistanceNoUnit(0.1), 30, 20);
        items.add(comp);
        comp = new CompositeShape(450, -150, Shape.ground);
        items.add(comp);

        // Wiring
        wire = new Line(new float[] { 400, 450 }, new float[] { 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 550, 550, 750 }, new float[] { 100, 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 450, 550 }, new float[] { 50, 50 });
        items.add(wire);
        // The second variant's Q1 path starts at y = −25 to match Q1's move to y = −25; its other
        // vertices are the first variant's shifted by 400.
        wire = new Line(new float[] { 500, 550, 550, 750, 750 }, new float[] { -25, -25, 0, 0, 75 });
        items.add(wire);
        wire = new Line(new float[] { 450, 750 }, new float[] { -50, -50 });
        items.add(wire);

        // Junction dots
        node = new Junction(450, -50);
        items.add(node);
        node = new Junction(450, 50);
        items.add(node);
        node = new Junction(450, 150);
        items.add(node);
        node = new Junction(550, 150);
        items.add(node);

        // Labels
        lbl = new TextLabel(400, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(750, 160, TheApp.loadString(R.string.NoteSchToLoad), 1);
        items.add(lbl);
        lbl = new TextLabel(750, -40, TheApp.loadString(R.string.NoteSchMonOut), 1);
        items.add(lbl);
        // Same formula and gain as the first variant, placed at x = 750; the resistor values are
        // repeated in both variants, so both copies need updating together.
        lbl = new TextLabel(750, -75, "Vo = I Rs R2 / R1", 1);
        items.add(lbl);
        lbl = new TextLabel(750, -100, TheApp.formatString(R.string.SchGainVA1, 5.0), 1);
        items.add(lbl);

        // Arrow
        arrL = new ArrowedLine(Shape.colorFrame, new float[]{ 700, 750 }, new float[]{ 125, 125 });
        arrL = arrL.withArrows(0, 2);
        items.add(arrL);

        return items;
    }

    /**
     * Builds the list for spinner position 14. The y = 150 rail is split at 50..150 for Rs at x =
     * 75, and R3, R4 and R5, each given 1.0E4, stand at x = 50, 150 and 250 with grounds at y =
     * −200.
     */
    private static ArrayList buildTransistorCurrentMonitor() {
        final ArrayList items = new ArrayList();
        CompositeShape comp;
        Line wire;

        // BCM857 transistor pair
        comp = new CompositeShape(75, -50, Shape.pnpMirrored, "Q1a", -60, -10, "BCM857", -15, 50);
        // Q1a and Q1b mirror each other at x = 75 and 125 on y = −50 and share the same part text.
        items.add(comp);
        comp = new CompositeShape(125, -50, Shape.pnp, "Q1b", 20, -10, "BCM857", 35, 50);
        items.add(comp);
        // PNP transistor
        comp = new CompositeShape(225, -50, Shape.pnp, "Q2", 35, 50, "PNP", 35, 25);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(50, 125, Shape.resistorVertical, "R1", 20, -20, formatResistanceNoUnit(100), 20, -40);
        items.add(comp);
        comp = new CompositeShape(150, 125, Shape.resistorVertical, "R2", 20, -20, formatResistanceNoUnit(100), 20, -40);
        items.add(comp);
        comp = new CompositeShape(50, -125, Shape.resistorVertical, "R3", 20, -20, formatResistanceNoUnit(1.0E4), 20, -40);
        items.add(comp);
        comp = new CompositeShape(150, -125, Shape.resistorVertical, "R4", 20, -20, formatResistanceNoUnit(1.0E4), 20, -40);
        items.add(comp);
        comp = new CompositeShape(250, -125, Shape.resistorVertical, "R5", 20, -20, formatResistanceNoUnit(1.0E4), 20, -40);
        items.add(comp);
        // Sense resistor
        comp = new CompositeShape(75, 150, Shape.resistorHorizontal, "Rs", 0, 20, formatResistanceNoUnit(0.1), 30, 20);
        items.add(comp);
        comp = new CompositeShape(50, -200, Shape.ground);
        items.add(comp);
        comp = new CompositeShape(150, -200, Shape.ground);
        items.add(comp);
        comp = new CompositeShape(250, -200, Shape.ground);
        items.add(comp);

        // Wiring
        wire = new Line(new float[] { 0, 50 }, new float[] { 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 150, 425 }, new float[] { 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 50, 50 }, new float[] { 0, 50 });
        items.add(wire);
        wire = new Line(new float[] { 150, 150 }, new float[] { 0, 50 });
        items.add(wire);
        // Paths (50, −100) → (100, −100) → (100, −50) and next (150, −100) → (200, −100) → (200,
        // −50) have the same shape 100 apart; only the first gets a dot at its end, (100, −50).
        wire = new Line(new float[] { 50, 100, 100 }, new float[] { -100, -100, -50 });
        items.add(wire);
        wire = new Line(new float[] { 150, 200, 200 }, new float[] { -100, -100, -50 });
        items.add(wire);
        // Path (50, 25) → (250, 25) → (250, 0) starts on the x = 50 upright at the (50, 25) dot;
        // it crosses the x = 150 upright (y = 0..50) at (150, 25), where no dot is placed.
        wire = new Line(new float[] { 50, 250, 250 }, new float[] { 25, 25, 0 });
        items.add(wire);
        // Output wire on y = −100 from R5's column at x = 250 to 425; the monitor labels at x =
        // 260 sit just past that column and take no trailing 1.
        wire = new Line(new float[] { 250, 425 }, new float[] { -100, -100 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(50, -100);
        items.add(node);
        node = new Junction(50, 25);
        items.add(node);
        node = new Junction(50, 150);
        items.add(node);
        node = new Junction(100, -50);
        items.add(node);
        node = new Junction(150, -100);
        items.add(node);
        node = new Junction(150, 150);
        items.add(node);
        node = new Junction(250, -100);
        items.add(node);

        // Labels
        TextLabel lbl = new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(425, 160, TheApp.loadString(R.string.NoteSchToLoad), 1);
        items.add(lbl);

        lbl = new TextLabel(260, -65, TheApp.loadString(R.string.NoteSchMonOut));
        items.add(lbl);
        lbl = new TextLabel(260, -90, "Vo ≈ I Rs R5 / R1");
        items.add(lbl);

        // Arrow
        ArrowedLine arrL = new ArrowedLine(Shape.colorFrame, new float[]{ 375, 425 }, new float[]{ 125, 125 });
        arrL = arrL.withArrows(0, 2);
        items.add(arrL);

        return items;
    }

    /**
     * Builds the list for spinner position 16. Input comes in on y = 150 from x = 0 to 225, and
     * the output leaves on y = 50 from x = 475 to 625, where the formatVolt(12.5) and
     * formatAmpere(0.45) text is placed.
     */
    private static ArrayList buildTransistorBuck() {
        final ArrayList items = new ArrayList();
        CompositeShape comp;
        Line wire;
        TextLabel lbl;

        // BC327
        comp = new CompositeShape(275, 125, Shape.pnpFlipped, "Q1", -70, 35, "BC327", -30, 35);
        items.add(comp);
        // BC337
        comp = new CompositeShape(250, -50, Shape.npn, "Q2", 30, 0, "BC337", 30, -20);
        items.add(comp);
        comp = new CompositeShape(500, 150, Shape.npn, "Q3", 30, 0, "BC337", 30, -20);
        items.add(comp);
        // Inductor
        comp = new CompositeShape(350, 150, Shape.inductorHorizontal, "L1", 20, 20, formatHenryNoSpace(470.0E-6), 20, -25);
        items.add(comp);
        // 13 V diode
        comp = new CompositeShape(175, -125, Shape.zenerDiode, "D1", 20, -20, formatVolt(13), 10, -50);
        items.add(comp);
        // 1N5819 diode
        comp = new CompositeShape(325, 125, Shape.schottkyDiodeVerticalReversed, "D2", 25, -30, "1N5819", 25, -50);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(175, 75, Shape.resistorVertical, "R1", 20, -40, formatResistanceNoUnit(15000.0), 20, -60);
        items.add(comp);
        comp = new CompositeShape(200, 100, Shape.resistorHorizontal, "R2", 0, 20, formatResistanceNoUnit(470.0), 0, -35);
        items.add(comp);
        comp = new CompositeShape(275, 75, Shape.resistorVertical, "R3", 20, -60, formatResistanceNoUnit(2700.0), 20, -80);
        items.add(comp);
        comp = new CompositeShape(450, 225, Shape.resistorHorizontal, "R4", 0, 20, formatResistanceNoUnit(68.0), 0, -35);
        items.add(comp);
        comp = new CompositeShape(475, 125, Shape.resistorVertical, "R5", -35, -100, formatResistanceNoUnit(1.2), 0, -100);
        items.add(comp);
        // Capacitors
        comp = new CompositeShape(50, -125, Shape.capacitorVertical, "C1", 10, 0, formatFaradNoSpace(100.0E-6), 10, -40);
        items.add(comp);
        comp = new CompositeShape(250, -125, Shape.capacitorVertical, "C2", 10, 0, formatFaradNoSpace(3.9E-9), 10, -40);
        items.add(comp);
        comp = new CompositeShape(325, 200, Shape.capacitorVertical, "C3", -35, 0, formatFaradNoSpace(1.0E-9), 10, 0);
        items.add(comp);
        comp = new CompositeShape(525, -125, Shape.capacitorVertical, "C4", 10, 0, formatFaradNoSpace(100.0E-6), 10, -40);
        items.add(comp);
        comp = new CompositeShape(50, -175, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(175, -175, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(250, -175, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(325, 75, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(525, -175, Shape.chassisGround);
        items.add(comp);

        // Wires
        wire = new Line(new float[] { 0, 225 }, new float[] { 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 475, 625 }, new float[] { 50, 50 });
        items.add(wire);
        wire = new Line(new float[] { 50, 50 }, new float[] { -125, 150 });
        items.add(wire);
        wire = new Line(new float[] { 175, 175 }, new float[] { 100, 150 });
        items.add(wire);
        // Path (175, 25) → (175, −100) → (250, −100); its x = 175 run passes (175, −50), where the
        // y = −50 wire added later crosses it, and that crossing is dotted.
        wire = new Line(new float[] { 175, 175, 250 }, new float[] { 25, -100, -100 });
        items.add(wire);
        wire = new Line(new float[] { 525, 525 }, new float[] { 200, 225 });
        items.add(wire);
        // Path (275, −100) → (525, −100) → (525, 100); it passes (525, 50) on the output wire,
        // which is dotted, and its corner (525, −100) is dotted too.
        wire = new Line(new float[] { 275, 525, 525 }, new float[] { -100, -100, 100 });
        items.add(wire);
        // Path (225, −50) → (125, −50) → (125, 225) → (425, 225) is listed from its right end
        // first; (325, 225) on its last run, at C3's x = 325, is dotted.
        wire = new Line(new float[] { 225, 125, 125, 425 }, new float[] { -50, -50, 225, 225 });
        items.add(wire);

        // Nodes
        Junction node = new Junction(50, 150);
        // (50, 150) and (175, 150) lie on the input wire; (275, 100), (325, 150) and (475, 150)
        // touch no Line here.
        items.add(node);
        node = new Junction(175, 150);
        items.add(node);
        node = new Junction(175, 100);
        items.add(node);
        node = new Junction(175, -100);
        items.add(node);
        node = new Junction(175, -50);
        items.add(node);
        node = new Junction(275, 100);
        items.add(node);
        node = new Junction(325, 150);
        items.add(node);
        node = new Junction(325, 225);
        items.add(node);
        node = new Junction(475, 150);
        items.add(node);
        node = new Junction(525, -100);
        items.add(node);
        node = new Junction(525, 50);
        items.add(node);

        // Labels
        lbl = new TextLabel(0, 160, formatVolt(22) + "\u2026" + formatVolt(30));
        items.add(lbl);
        lbl = new TextLabel(535, 85, formatVolt(12.5));
        items.add(lbl);
        lbl = new TextLabel(535, 60, formatAmpere(0.45));
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 9. The y = 150 rail runs unbroken from 0 to 300, SCR1
     * sits at (250, 125) next to it, and the x = 250 wire runs from the ground at y = −25 to 75.
     */
    private static ArrayList buildCrowbarScr() {
        final ArrayList items = new ArrayList();
        CompositeShape comp;
        Line wire;

        // Diode
        comp = new CompositeShape(50, 125, Shape.zenerDiode, "D1", 20, 0, TheApp.loadString(R.string.NoteSchViMax), 20, -25);
        items.add(comp);
        // SCR
        comp = new CompositeShape(250, 125, Shape.buildShapeSetLowerR(), "SCR1", -75, -10, -75, -10);
        items.add(comp);
        // Resistor and capacitor
        comp = new CompositeShape(50, 50, Shape.resistorVertical, "R1", 20, -20, 20, -40);
        items.add(comp);
        comp = new CompositeShape(150, 50, Shape.capacitorVertical, "C1", 10, 0, 10, -45);
        items.add(comp);
        comp = new CompositeShape(50, -25, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(150, -25, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(250, -25, Shape.chassisGround);
        items.add(comp);

        // Wiring
        wire = new Line(new float[] { 0, 300 }, new float[] { 150, 150 });
        items.add(wire);
        // Horizontal on y = 75 from x = 50 to 225; dots at (50, 75) and (150, 75) join R1's and
        // C1's columns to it, and it ends 25 units before the SCR column at x = 250.
        wire = new Line(new float[] { 50, 225 }, new float[] { 75, 75 });
        items.add(wire);
        wire = new Line(new float[] { 150, 150 }, new float[] { -25, 0 });
        items.add(wire);
        wire = new Line(new float[] { 250, 250 }, new float[] { -25, 75 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(50, 150);
        items.add(node);
        node = new Junction(50, 75);
        items.add(node);
        node = new Junction(150, 75);
        items.add(node);
        node = new Junction(250, 150);
        items.add(node);

        TextLabel lbl = new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 10. The y = 150 rail runs unbroken from 0 to 400, and
     * R1/R2, C1, U1/R3 and TR1 stand in columns at x = 50, 150, 250 and 350, each ending at a
     * chassis ground at y = −50.
     */
    private static ArrayList buildCrowbarTriac() {
        final ArrayList items = new ArrayList();
        CompositeShape comp;
        Line wire;

        // TL431
        comp = new CompositeShape(250, 0, Shape.buildShapeSetLowerT(), "U1", -35, -50, "TL431", 10, -50);
        items.add(comp);
        // Triac
        comp = new CompositeShape(350, 25, Shape.buildShapeSetM(), "TR1", -45, 35, -45, 35);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(50, 125, Shape.resistorVertical, "R1", 20, -20, 20, -40);
        items.add(comp);
        comp = new CompositeShape(50, 25, Shape.resistorVertical, "R2", 20, -20, 20, -40);
        items.add(comp);
        comp = new CompositeShape(250, 125, Shape.resistorVertical, "R3", -45, -20, -45, -40);
        items.add(comp);
        // Capacitor
        comp = new CompositeShape(150, 25, Shape.capacitorVertical, "C1", 10, 0, 10, -45);
        items.add(comp);
        comp = new CompositeShape(50, -50, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(150, -50, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(250, -50, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(350, -50, Shape.chassisGround);
        items.add(comp);

        // Wiring
        wire = new Line(new float[] { 0, 400 }, new float[] { 150, 150 });
        items.add(wire);
        // Path (50, 50) → (200, 50) → (200, 0); its start (50, 50) and the point (150, 50) at C1's
        // column are dotted.
        wire = new Line(new float[] { 50, 200, 200 }, new float[] { 50, 50, 0 });
        items.add(wire);
        // Link on y = 50 from U1's column at x = 250 to 300, starting on the (250, 50) dot.
        wire = new Line(new float[] { 250, 300 }, new float[] { 50, 50 });
        items.add(wire);
        wire = new Line(new float[] { 350, 350 }, new float[] { 50, 150 });
        items.add(wire);
        // Short verticals at x = 150 and 350 run from the grounds at y = −50 to −25, toward C1 and
        // TR1 placed at y = 25.
        wire = new Line(new float[] { 150, 150 }, new float[] { -50, -25 });
        items.add(wire);
        wire = new Line(new float[] { 350, 350 }, new float[] { -50, -25 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(50, 150);
        items.add(node);
        node = new Junction(50, 50);
        items.add(node);
        node = new Junction(150, 50);
        items.add(node);
        node = new Junction(250, 50);
        items.add(node);
        node = new Junction(250, 150);
        items.add(node);
        node = new Junction(350, 150);
        items.add(node);

        TextLabel lbl = new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 12. Q1 at x = 125 and Q2 at x = 225, each with an
     * unnamed diode item, sit on the y = 175 row, and the control step is drawn at the far left
     * near y = −100.
     */
    private static ArrayList buildReverseCurrentBlock() {
        final ArrayList items = new ArrayList();
        CompositeShape comp;
        Line wire;
        TextLabel lbl;

        // P-FETs
        comp = new CompositeShape(125, 125, Shape.buildShapeSetB(), "Q1", -75, 75, "P-FET", -25, 75);
        items.add(comp);
        comp = new CompositeShape(225, 125, Shape.buildShapeSetLowerZ(), "Q2", -25, 75, "P-FET", 25, 75);
        items.add(comp);
        // NPN transistor
        comp = new CompositeShape(175, -100, Shape.npn, "Q3", 35, 10, "NPN", 35, -15);
        items.add(comp);
        comp = new CompositeShape(75, 175, Shape.diode, "", 40, -10, 40, -100);
        items.add(comp);
        comp = new CompositeShape(250, 175, Shape.diodeReversed, "", 40, -10, 40, -100);
        items.add(comp);
        // Diode
        comp = new CompositeShape(200, 100, Shape.zenerDiode, "D1", 35, -25, 35, -50);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(75, -100, Shape.resistorHorizontal, "R1", 0, 20, 0, -40);
        items.add(comp);
        comp = new CompositeShape(150, 125, Shape.resistorVertical, "R2", 20, -15, 20, -40);
        items.add(comp);
        comp = new CompositeShape(200, 25, Shape.resistorVertical, "R3", 20, -20, 20, -40);
        items.add(comp);
        comp = new CompositeShape(200, -150, Shape.chassisGround);
        items.add(comp);

        // Wiring
        wire = new Line(new float[] { 0, 50, 50 }, new float[] { 150, 150, 175 });
        items.add(wire);
        wire = new Line(new float[] { 300, 300, 350 }, new float[] { 175, 150, 150 });
        items.add(wire);
        // Middle path (125, 175) → (150, 175) → (150, 150) → (200, 150) → (200, 175) → (225, 175)
        // dips to y = 150 between the two FETs; its dotted corners (150, 150) and (200, 150) meet
        // R2's column and the x = 200 vertical added next.
        wire = new Line(new float[] { 125, 150, 150, 200, 200, 225 }, new float[] { 175, 175,
            150, 150, 175, 175 });
        items.add(wire);
        wire = new Line(new float[] { 200, 200 }, new float[] { 125, 150 });
        items.add(wire);
        // Path (125, 100) → (125, 50) → (225, 50) → (225, 100) joins the two FET columns; dots at
        // (150, 50) and (200, 50) mark where R2 at x = 150 and R3 at x = 200 meet it.
        wire = new Line(new float[] { 125, 125, 225, 225 }, new float[] { 100, 50, 50, 100 });
        items.add(wire);

        // Junction dots
        Junction node = new Junction(50, 150);
        items.add(node);
        node = new Junction(150, 150);
        items.add(node);
        node = new Junction(150, 50);
        items.add(node);
        node = new Junction(200, 50);
        items.add(node);
        node = new Junction(200, 150);
        items.add(node);
        node = new Junction(300, 150);
        items.add(node);

        lbl = new TextLabel(0, 160, TheApp.loadString(R.string.NoteSchVi));
        items.add(lbl);
        lbl = new TextLabel(350, 160, TheApp.loadString(R.string.NoteSchVo), 1);
        items.add(lbl);

        // Control signal with off/on levels
        wire = new Line(Shape.colorHighlight, new float[] { 0, 25, 25, 50 },
            new float[] { -100, -100, -75, -75 });
        // The control waveform is a Line in the highlight colour: a step from y = −100 to y = −75. The
        // off and on labels sit beside the first and the second level respectively.
        items.add(wire);
        lbl = new TextLabel(0, -125, TheApp.loadString(R.string.NoteSchOff));
        items.add(lbl);
        lbl = new TextLabel(25, -65, TheApp.loadString(R.string.NoteSchOn));
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 17. Input on y = 150 runs from x = 0 to 200, and the x
     * = 550 vertical from y = −100 to 150 meets R5 at the (550, −100) dot.
     */
    private static ArrayList buildTransistorLedDriver1() {
        final ArrayList items = new ArrayList();
        CompositeShape comp;
        Line wire;

        // LED
        comp = new CompositeShape(500, 150, Shape.led, "LED1", -50, 50, formatWatt(1.0), 10, 50);
        items.add(comp);
        // Transistors
        comp = new CompositeShape(225, 125, Shape.buildShapeSetLowerZ(), "Q1", -20, 35, "IRF9540", 20, 35);
        items.add(comp);
        comp = new CompositeShape(200, -50, Shape.npn, "Q2", 30, 0, "BC547", 30, -20);
        items.add(comp);
        comp = new CompositeShape(150, -150, Shape.npnMirrored, "Q3", 10, 10, "BC547", 10, -25);
        items.add(comp);
        // Inductor
        comp = new CompositeShape(350, 150, Shape.inductorHorizontal, "L1", 20, 20, formatHenryNoSpace(0.00013), 20, -25);
        items.add(comp);
        // 1N5819 diode
        comp = new CompositeShape(325, 125, Shape.schottkyDiodeVerticalReversed, "D1", 25, -30, "1N5819", 25, -50);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(125, 75, Shape.resistorVertical, "R1", 20, -40, formatResistanceNoUnit(3900.0), 20, -60);
        items.add(comp);
        comp = new CompositeShape(150, 100, Shape.resistorHorizontal, "R2", 0, 20, formatResistanceNoUnit(3900.0), 0, -35);
        items.add(comp);
        comp = new CompositeShape(225, 75, Shape.resistorVertical, "R3", 20, -20, formatResistanceNoUnit(0.0), 20, -40);
        items.add(comp);
        comp = new CompositeShape(475, -100, Shape.resistorHorizontal, "R4", 0, 20, formatResistanceNoUnit(470.0), 0, -35);
        items.add(comp);
        comp = new CompositeShape(550, -125, Shape.resistorVertical, "R5", -50, -40, formatResistanceNoUnit(3.6), -20, -60, 1);
        items.add(comp);
        // Capacitors
        comp = new CompositeShape(50, -150, Shape.capacitorVertical, "C1", 10, 0, formatFaradNoSpace(1e-05), 10, -40);
        items.add(comp);
        comp = new CompositeShape(475, 125, Shape.capacitorVertical, "C2", 10, -40, formatFaradNoSpace(1e-05), 10, -60);
        items.add(comp);
        comp = new CompositeShape(50, -200, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(125, -200, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(225, -100, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(325, 75, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(475, 75, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(550, -200, Shape.chassisGround);
        items.add(comp);

        // Wires
        wire = new Line(new float[] { 0, 200 }, new float[] { 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 50, 50 }, new float[] { -125, 150 });
        items.add(wire);
        wire = new Line(new float[] { 125, 125 }, new float[] { 100, 150 });
        items.add(wire);
        wire = new Line(new float[] { 125, 125 }, new float[] { -100, 0 });
        items.add(wire);
        // Stub on y = −50 from the x = 125 upright to 175, dotted at (125, −50) where it leaves
        // that upright, which spans y = −100 to 0.
        wire = new Line(new float[] { 125, 175 }, new float[] { -50, -50 });
        items.add(wire);
        wire = new Line(new float[] { 300, 325 }, new float[] { 150, 150 });
        items.add(wire);
        // Path (175, −150) → (450, −150) → (450, −100) runs from Q3's side to R4 at (475, −100).
        wire = new Line(new float[] { 175, 450, 450 }, new float[] { -150, -150, -100 });
        items.add(wire);
        wire = new Line(new float[] { 550, 550 }, new float[] { -100, 150 });
        items.add(wire);

        // Nodes
        Junction node = new Junction(50, 150);
        // (325, 150) is the end of the y = 150 wire from x = 300; (225, 100) and (475, 150) touch
        // no Line here.
        items.add(node);
        node = new Junction(125, 150);
        items.add(node);
        node = new Junction(125, 100);
        items.add(node);
        node = new Junction(125, -50);
        items.add(node);
        node = new Junction(225, 100);
        items.add(node);
        node = new Junction(325, 150);
        items.add(node);
        node = new Junction(475, 150);
        items.add(node);
        node = new Junction(550, -100);
        items.add(node);

        // Labels
        TextLabel lbl = new TextLabel(0, 160, formatVolt(6.0) + "\u2026" + formatVolt(10.0));
        items.add(lbl);

        return items;
    }

    /**
     * Builds the list for spinner position 18; the LED's value text uses formatAmpere here, where
     * the other driver uses formatWatt.
     */
    private static ArrayList buildTransistorLedDriver2() {
        final ArrayList items = new ArrayList();
        CompositeShape comp;
        Line wire;

        // LED
        comp = new CompositeShape(250, 150, Shape.led, "LED1", -50, 50, formatAmpere(0.3), 10, 50);
        items.add(comp);
        // Transistors
        comp = new CompositeShape(75, -150, Shape.npnMirrored, "Q1", 10, 10, "BC547", 10, -25);
        items.add(comp);
        comp = new CompositeShape(275, -50, Shape.npn, "Q2", 30, 0, "BD139", 30, -20);
        items.add(comp);
        // Inductor
        comp = new CompositeShape(300, 125, Shape.inductorVertical, "L1", -50, -75, formatHenryNoSpace(3.3e-05), -70, -100);
        items.add(comp);
        // 1N5819 diode
        comp = new CompositeShape(150, 125, Shape.schottkyDiodeVerticalReversed, "D1", 25, -10, "1N5819", 25, -30);
        items.add(comp);
        // Resistors
        comp = new CompositeShape(50, 75, Shape.resistorVertical, "R1", 20, -20, formatResistanceNoUnit(2200.0), 20, -40);
        items.add(comp);
        comp = new CompositeShape(225, -100, Shape.resistorHorizontal, "R2", 0, 20, formatResistanceNoUnit(390.0), 0, -35);
        items.add(comp);
        comp = new CompositeShape(300, -125, Shape.resistorVertical, "R3", -50, -40, formatResistanceNoUnit(2.2), -20, -60, 1);
        items.add(comp);
        // Capacitor
        comp = new CompositeShape(150, -100, Shape.capacitorVertical, "C1", -35, 10, formatFaradNoSpace(1e-09), 10, 10);
        items.add(comp);
        comp = new CompositeShape(50, -200, Shape.chassisGround);
        items.add(comp);
        comp = new CompositeShape(300, -200, Shape.chassisGround);
        items.add(comp);

        // Wires
        wire = new Line(new float[] { 0, 225 }, new float[] { 150, 150 });
        items.add(wire);
        wire = new Line(new float[] { 50, 50 }, new float[] { 100, 150 });
        items.add(wire);
        wire = new Line(new float[] { 50, 50 }, new float[] { -100, 0 });
        items.add(wire);
        // y = −50 from x = 50 to 250; the x = 150 vertical added next crosses it at (150, −50), a
        // point with no dot, while (50, −50) on the x = 50 upright is dotted.
        wire = new Line(new float[] { 50, 250 }, new float[] { -50, -50 });
        items.add(wire);
        wire = new Line(new float[] { 150, 150 }, new float[] { -75, 75 });
        items.add(wire);
        // y = 0 from the (150, 0) dot on the x = 150 vertical to the (300, 0) dot in the column of
        // L1 at (300, 125) and R3 at (300, −125).
        wire = new Line(new float[] { 150, 300 }, new float[] { 0, 0 });
        items.add(wire);
        // Path (100, −150) → (200, −150) → (200, −100) toward R2 at (225, −100); the (150, −150)
        // dot on it meets C1's column at x = 150.
        wire = new Line(new float[] { 100, 200, 200 }, new float[] { -150, -150, -100 });
        items.add(wire);

        // Nodes
        Junction node = new Junction(50, 150);
        items.add(node);
        node = new Junction(50, -50);
        items.add(node);
        node = new Junction(150, -150);
        items.add(node);
        node = new Junction(150, 150);
        items.add(node);
        node = new Junction(150, 0);
        items.add(node);
        node = new Junction(300, 0);
        items.add(node);
        node = new Junction(300, -100);
        items.add(node);

        // Labels
        TextLabel lbl = new TextLabel(0, 160, formatVolt(12.0));
        // Unlike the other LED driver, the input text is a single formatVolt value rather than a
        // range.
        items.add(lbl);

        return items;
    }
}
