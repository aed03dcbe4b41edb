/*
 * Shows one of seven reference diagrams or tables about insulation, chosen from a spinner above a
 * SchematicView. onCreateView builds both views in code, fills the spinner with the localized
 * labels from getInsulationNames, and restores the starting item from the "sub" argument. When an
 * item is selected, onItemSelected calls the matching static builder, which returns a fresh list
 * of drawing shapes and tables for the schematic view. getNoteKey and getSubNote read the same
 * spinner position, so insulationNames, getInsulationNames and the switch cases must keep one
 * shared index order 0 to 6.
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

import model.LengthUnit;
import model.UnitFormatter;

import widgets.SchematicView;

import java.util.ArrayList;

public final class IsolationFragment extends NoteFragment implements AdapterView.OnItemSelectedListener {
    /**
     * Stable keys, one per spinner position, read by getNoteKey; there are seven, in the same
     * order as getInsulationNames and the cases in onItemSelected.
     */
    private static final String[] insulationNames = new String[] {"impulse", "space2221", "space9592", "creepage", "basic", "reinforced", "medical"};
    private static final int[] impulseVoltages = new int[]{
        50, 330, 500, 800, 1500,
        100, 500, 800, 1500, 2500,
        150, 800, 1500, 2500, 4000,
        300, 1500, 2500, 4000, 6000,
        600, 2500, 4000, 6000, 8000,
        1250, 4000, 6000, 8000, 12000,
        1500, 6000, 8000, 10000, 15000
    };

    /**
     * Created in onCreateView; each selection replaces its whole content with a newly built list.
     */
    private SchematicView schematicView;
    /**
     * Stays null until onCreateView runs, so getNoteKey and getSubNote may only be called after
     * the view exists.
     */
    private Spinner spinner = null;

    /**
     * Uses the selected position as an index into insulationNames, so position 3 gives "creepage";
     * the key stays the same whatever language the labels are shown in.
     */
    @Override
    final String getNoteKey() {
        return insulationNames[spinner.getSelectedItemPosition()];
    }

    /**
     * Returns the shown localized label rather than the key; the cast holds because the adapter is
     * built from the String array of getInsulationNames.
     */
    @Override
    final String getSubNote() {
        return (String) spinner.getSelectedItem();
    }

    /**
     * Each case rebuilds its drawing from scratch, so nothing is cached between selections; a
     * position outside 0 to 6 matches no case and leaves the current drawing in place.
     */
    @Override
    public final void onItemSelected(AdapterView parent, View view, int pos, long id ) {
        switch(pos){
        case 0:
            schematicView.setSchematic(buildMainsSchematic());
            break;
        case 1:
            schematicView.setSchematic(buildPcbSchematic());
            break;
        case 2:
            schematicView.setSchematic(buildPcbSpacingTable());
            break;
        case 3:
            schematicView.setSchematic(buildClearanceSchematic());
            break;
        case 4:
            schematicView.setSchematic(buildBasicSchematic());
            break;
        case 5:
            schematicView.setSchematic(buildDielectricSchematic());
            break;
        case 6:
            schematicView.setSchematic(buildMedicalSchematic());
            break;
        }
    }

    /**
     * Leaves the drawing of the last selected item showing.
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {
        // do nothing
    }

    /**
     * The listener is registered before setSelection, so the starting item chosen from the
     * arguments is delivered to onItemSelected and its drawing is loaded without another step.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity parent = getActivity();
        spinner = new Spinner(parent);
        // The same adapter is used below to map the stored "sub" label back to a position, so its
        // items must be exactly the labels from getInsulationNames.
        NoteFragment.SafePositionAdapter adapter = new NoteFragment.SafePositionAdapter(parent, getInsulationNames());
        spinner.setAdapter(adapter);

        schematicView = new SchematicView(parent, null, true);

        LinearLayout layout = new LinearLayout(parent);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the schematic all the vertical space left once the spinner
        // has taken its wrapped height.
        layout.addView(schematicView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        spinner.setOnItemSelectedListener(this);
        // Needs an arguments bundle on the fragment; the "sub" string is looked up among the
        // adapter's labels to pick the starting item.
        spinner.setSelection(adapter.positionOf(getArguments().getString("sub")));

        return layout;
    }

    /**
     * Builds a picture of the supply chain from left to right, four chained arrow spans marked IV
     * down to I, and a table of rated impulse voltages filled from impulseVoltages.
     */
    private static ArrayList buildMainsSchematic() {
        final ArrayList list = new ArrayList();

        // prong
        list.add(new drawing.RoundRect(drawing.Shape.colorSecondary, 20, 375, 30, 530));

        // main plastic
        list.add(new drawing.RoundRect(0, drawing.Shape.colorSecondary, 3.0f, 30, 500, 50, 525));
        // Six vertices, the last repeating the first at (100, 375), so the outline is closed.
        list.add(new drawing.Polygon(0, drawing.Shape.colorSecondary, new float[]
            {100, 100, 250, 400, 400, 100}, new float[]
            {375, 510, 535, 510, 375, 375}));
        list.add(new drawing.RoundRect(0, drawing.Shape.colorSecondary, 3.0f, 100, 450, 120, 475));
        list.add(new drawing.Ellipse(200, 425, 20, 0, 360, drawing.Shape.colorSecondary));

        // wires
        list.add(new drawing.Line(drawing.Shape.colorSecondary, new float[]{40, 40, 100}, new float[]{500, 470, 470}));
        list.add(new drawing.Line(drawing.Shape.colorSecondary, new float[]{110, 110, 180}, new float[]{450, 425, 425}));
        // These three lines and the box after them draw the plug meeting the outlet, with the
        // insulation box drawn around the join at x 300.
        list.add(new drawing.Line(drawing.Shape.colorSecondary, new float[]{200, 295, 295, 200}, new float[]{415, 415, 435, 435}));
        list.add(new drawing.Line(drawing.Shape.colorSecondary, new float[]{335, 305, 305, 335}, new float[]{415, 415, 435, 435}));
        list.add(new drawing.Line(drawing.Shape.colorSecondary, new float[]{300, 300}, new float[]{415, 435}));
        list.add(new drawing.Line(drawing.Shape.colorSecondary, new float[]{275, 275, 325, 325, 275}, new float[]{400, 450, 450, 400, 400}));

        // labels and dims
        list.add(new drawing.TextLabel(25, 550, TheApp.loadString(R.string.NoteTxtPoleMountTrans)));
        list.add(new drawing.TextLabel(110, 485, TheApp.loadString(R.string.NoteTxtDistrBoard)));
        list.add(new drawing.TextLabel(200, 460, TheApp.loadString(R.string.NoteTxtPwrOutlet), 2));
        list.add(new drawing.TextLabel(275, 460, TheApp.loadString(R.string.NoteTxtInsulation)));

        drawing.ArrowedLine arrowLine;
        // The four spans share their end points (25 to 100, 100 to 200, 200 to 300, 300 to 375),
        // so the arrows form one line split into four zones.
        arrowLine = new drawing.ArrowedLine(drawing.Shape.colorSecondary, new float[]{25.0f, 100.0f}, new float[]{350.0f, 350.0f});
        list.add(arrowLine.withArrows(2, 2));
        arrowLine = new drawing.ArrowedLine(drawing.Shape.colorSecondary, new float[]{100.0f, 200.0f}, new float[]{350.0f, 350.0f});
        list.add(arrowLine.withArrows(2, 2));
        arrowLine = new drawing.ArrowedLine(drawing.Shape.colorSecondary, new float[]{200.0f, 300.0f}, new float[]{350.0f, 350.0f});
        list.add(arrowLine.withArrows(2, 2));
        arrowLine = new drawing.ArrowedLine(drawing.Shape.colorSecondary, new float[]{300.0f, 375.0f}, new float[]{350.0f, 350.0f});
        list.add(arrowLine.withArrows(2, 2));

        // Each label sits at the middle of its span, for example 62.5 = (25 + 100) / 2 and 337.5 =
        // (300 + 375) / 2.
        list.add(new drawing.TextLabel(62.5f, 325, "IV", 2));
        list.add(new drawing.TextLabel(150, 325, "III", 2));
        list.add(new drawing.TextLabel(250, 325, "II", 2));
        list.add(new drawing.TextLabel(337.5f, 325, "I", 2));

        // Row 0 holds only the title in column 1, and addSpan(1, 0, 4, 0) merges columns 1 to 4 of
        // that row; row 1 holds the column headings that the data rows line up under.
        drawing.Table.TableBuilder tb = new drawing.Table.TableBuilder(215, 300, 6, 2, 1).
            addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtRatedImpVolt), null, null, null}).
            addRow(new String[]{TheApp.loadString(R.string.NoteTxtMainVolt), "I", "II", "III", "IV"}).
            addSpan(1, 0, 4, 0).setInnerLeftWidth(0).setInnerTopWidth(0).setInnerWidth(0);
        // one table row per five voltages
        for(int i = 0, j = 0, k = impulseVoltages.length / 5; i < k; ++i){
            String[] items = new String[5];
            for(int m = 0; m < 5; ++m){
                items[m] = Integer.toString(impulseVoltages[j++]);
            }
            tb.addRow(items);
        }
        list.add(tb.build());

        return list;
    }

    /**
     * Writes one table row: the voltage label, then one cell per spacing showing the value
     * converted to mil, a line break, and the value in mm. The row length is spacings.length + 1,
     * so seven spacings give the eight cells that match the eight-column header of
     * buildPcbSchematic.
     */
    private static void addSpacingRow(drawing.Table.TableBuilder tb, String voltage, double[] spacings) {
        String[] items = new String[spacings.length + 1];
        items[0] = voltage;
        for(int i = 0; i < spacings.length; ++i){
            items[i + 1] = UnitFormatter.formatConverted(spacings[i], LengthUnit.mm, LengthUnit.mil) + "\n" + UnitFormatter.formatWithUnit(spacings[i], LengthUnit.mm);
        }
        tb.addRow(items);
    }

    /**
     * Builds an eight-column spacing table for columns B1 to A7 and then a legend with one label
     * per column code.
     */
    private static ArrayList buildPcbSchematic() {
        final ArrayList list = new ArrayList();

        // Two header rows: group titles at columns 1 and 5, merged across columns 1 to 4 and 5 to
        // 7, above the codes B1 to A7.
        drawing.Table.TableBuilder tb = new drawing.Table.TableBuilder(0, 0, 0, 2, 1).
            addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtPcbBareBrd), null, null, null, TheApp.loadString(R.string.NoteTxtPcbAssembly), null, null}).
            addRow(new String[]{TheApp.loadString(R.string.NoteTxtPcbVolt), "B1", "B2", "B3", "B4", "A5", "A6", "A7"}).
            addSpan(1, 0, 4, 0).addSpan(5, 0, 7, 0);
        // Each array holds seven values in the order B1 to A7; in the "101-150" row, for example,
        // column B3 shows 3.2 mm.
        addSpacingRow(tb, "0-15", new double[]{0.05d, 0.1d, 0.1d, 0.05d, 0.13d, 0.13d, 0.13d});
        addSpacingRow(tb, "16-30", new double[]{0.05d, 0.1d, 0.1d, 0.05d, 0.13d, 0.25d, 0.13d});
        addSpacingRow(tb, "31-50", new double[]{0.1d, 0.6d, 0.6d, 0.13d, 0.13d, 0.4d, 0.13d});
        addSpacingRow(tb, "51-100", new double[]{0.1d, 0.6d, 1.5d, 0.13d, 0.13d, 0.5d, 0.13d});
        addSpacingRow(tb, "101-150", new double[]{0.2d, 0.6d, 3.2d, 0.4d, 0.4d, 0.8d, 0.4d});
        addSpacingRow(tb, "151-170", new double[]{0.2d, 1.25d, 3.2d, 0.4d, 0.4d, 0.8d, 0.4d});
        addSpacingRow(tb, "171-250", new double[]{0.2d, 1.25d, 6.4d, 0.4d, 0.4d, 0.8d, 0.4d});
        addSpacingRow(tb, "251-300", new double[]{0.2d, 1.25d, 12.5d, 0.4d, 0.4d, 0.8d, 0.8d});
        addSpacingRow(tb, "301-500", new double[]{0.25d, 2.5d, 12.5d, 0.8d, 0.8d, 1.5d, 0.8d});
        list.add(tb.build());

        // Legend labels step down in y by 25, from -25 to -175, in the same order as the column
        // codes.
        list.add(new drawing.TextLabel(0,   -25, TheApp.loadString(R.string.NoteTxtPcbB1)));
        list.add(new drawing.TextLabel(0,   -50, TheApp.loadString(R.string.NoteTxtPcbB2)));
        list.add(new drawing.TextLabel(0,   -75, TheApp.loadString(R.string.NoteTxtPcbB3)));
        list.add(new drawing.TextLabel(0,  -100, TheApp.loadString(R.string.NoteTxtPcbB4)));
        list.add(new drawing.TextLabel(0,  -125, TheApp.loadString(R.string.NoteTxtPcbA5)));
        list.add(new drawing.TextLabel(0,  -150, TheApp.loadString(R.string.NoteTxtPcbA6)));
        list.add(new drawing.TextLabel(0,  -175, TheApp.loadString(R.string.NoteTxtPcbA7)));

        return list;
    }

    /**
     * Two-column table; the first two data rows put mm before mil, the reverse of addSpacingRow.
     */
    private static ArrayList buildPcbSpacingTable() {
        final ArrayList list = new ArrayList();

        drawing.Table.TableBuilder tb = new drawing.Table.TableBuilder(0, 0, 0, 1, 0).
            addRow(new String[]{TheApp.loadString(R.string.NoteTxtPcbVoltRange), TheApp.loadString(R.string.NoteTxtPcbMinSpace)}).
            addRow(new String[]{TheApp.loadString(R.string.NoteTxtVp14), UnitFormatter.formatWithUnit(0.13d, LengthUnit.mm) + "\n" + UnitFormatter.formatConverted(0.13d, LengthUnit.mm, LengthUnit.mil)}).
            addRow(new String[]{TheApp.loadString(R.string.NoteTxtVp29), UnitFormatter.formatWithUnit(0.25d, LengthUnit.mm) + "\n" + UnitFormatter.formatConverted(0.25d, LengthUnit.mm, LengthUnit.mil)}).
            addRow(new String[]{TheApp.loadString(R.string.NoteTxtVp99),  TheApp.formatString(R.string.NoteTxtSpaceVp4, "0.1",  "0.001", "3.937",   "0.03937")}).
            addRow(new String[]{TheApp.loadString(R.string.NoteTxtVp100), TheApp.formatString(R.string.NoteTxtSpaceVp4, "0.6",  "0.005", "23.622",  "0.19685")});
        list.add(tb.build());

        return list;
    }

    /**
     * Closed nine-point outline, 60 wide and 30 tall, offset by (x, y); its last point repeats the
     * first.
     */
    private static drawing.Shape buildLeftConnector( float x, float y ) {
        return new drawing.Line(drawing.Shape.colorOutline,
            new float[]{0 + x,  0 + x, 10 + x, 40 + x, 60 + x, 60 + x, 45 + x, 15 + x, 0 + x},
            new float[]{0 + y,  5 + y,  5 + y, 30 + y, 30 + y, 25 + y, 25 + y,  0 + y, 0 + y}
        );
    }

    /**
     * Mirror image of buildLeftConnector left to right (each x becomes 60 - x), with the same 60
     * by 30 extent.
     */
    private static drawing.Shape buildRightConnector( float x, float y ) {
        return new drawing.Line(drawing.Shape.colorOutline,
            new float[]{0 + x,  0 + x, 20 + x, 50 + x, 60 + x, 60 + x, 45 + x, 15 + x, 0 + x},
            new float[]{25 + y, 30 + y, 30 + y,  5 + y,  5 + y,  0 + y,  0 + y, 25 + y, 25 + y}
        );
    }

    /**
     * Closed seven-point shape, 100 wide and 40 tall, pointed at both ends at y + 20 and flat
     * between x + 10 and x + 90.
     */
    private static drawing.Shape buildArrowHead( float x, float y ) {
        return new drawing.Polygon(drawing.Shape.colorLine, drawing.Shape.colorDanger,
            new float[]{0 + x, 10 + x, 90 + x, 100 + x, 90 + x, 10 + x, 0 + x},
            new float[]{20 + y, 40 + y, 40 + y,   20 + y,  0 + y,  0 + y, 20 + y}
        );
    }

    /**
     * Draws two identical groups, each a left connector, an arrow and a right connector; the
     * second group is the first moved 250 to the right. The creepage label sits under the first
     * group and the clearance label under the second. Two tables follow: minimum creepage, and
     * altitude factors for clearance.
     */
    private static ArrayList buildClearanceSchematic() {
        final ArrayList list = new ArrayList();

        // The arrow starts at the connector origin plus 50, so with the right connector at plus
        // 140 it overlaps each 60-wide connector by 10 (150 to 250 against 100 to 160 and 240 to
        // 300).
        list.add(buildArrowHead(150, 310));
        list.add(buildLeftConnector(100, 300));
        list.add(buildRightConnector(240, 300));

        list.add(buildArrowHead(400, 310));
        list.add(buildLeftConnector(350, 300));
        list.add(buildRightConnector(490, 300));

        list.add(new drawing.Dimension(null, 1,TheApp.loadString(R.string.NoteTxtAir), 380, 520, 310, 270));
        // These two U-shaped paths run from x 150 to 250, the length of the first arrow, one on
        // each side of it; this marks the surface path of the first group.
        list.add(new drawing.ArrowedLine(drawing.Shape.colorBackground,
            new float[]{150, 150, 250, 250}, new float[]{340, 365, 365, 340}).withArrows(2, 2));
        list.add(new drawing.ArrowedLine(drawing.Shape.colorBackground,
            new float[]{150, 150, 250, 250}, new float[]{320, 295, 295, 320}).withArrows(2, 2));

        list.add(new drawing.TextLabel(200, 375, TheApp.loadString(R.string.NoteTxtSurface), 2));

        // Label x values are the group centres: 200 = 150 + 50 for the first arrow and 450 = 400 +
        // 50 for the second.
        list.add(new drawing.TextLabel(200, 425, TheApp.loadString(R.string.NoteCreeClearTxtCreepage), 2));
        list.add(new drawing.TextLabel(450, 425, TheApp.loadString(R.string.NoteCreeClearTxtClearance), 2));

        drawing.Table.TableBuilder tb = new drawing.Table.TableBuilder(425, 250, 5, 4, 1);
        list.add(tb.addRow(new String[]{null, TheApp.loadString(R.string.NoteCreeClearTxtMinCree), null, null, null, null, null}).
            addRow(new String[]{TheApp.loadString(R.string.NoteCreeClearTxtVolt), TheApp.loadString(R.string.NoteCreeClearTxtPollution2), null, null, TheApp.loadString(R.string.NoteCreeClearTxtPollution3), null, null}).
            addRow(new String[]{null, TheApp.loadString(R.string.NoteCreeClearTxtMatGr), null, null, TheApp.loadString(R.string.NoteCreeClearTxtMatGr), null, null}).
            addRow(new String[]{null, "I", "II", "III", "I", "II", "III"}).addSpan(0,1, 0,3).addSpan(1,0, 6,0).addSpan(1,1, 3,1).addSpan(4,1, 6,1).addSpan(1,2, 3,2).addSpan(4,2, 6,2).
            addRow(new String[]{"200",  "2",   "2.4",  "4",   "5",   "5.6",  "6.4"}).
            addRow(new String[]{"600",  "4",   "5.6",  "8",   "10",  "11.2", "12.6"}).
            addRow(new String[]{"800",  "8",   "11.2", "16",  "20",  "22",   "25"}).
            addRow(new String[]{"1000", "10",  "14.2", "20",  "25",  "28",   "32"}).
            build());

        // The builder variable is reused for a second two-column table that pairs altitude with a
        // clearance factor; at 4000 the factor is 1.29.
        tb = new drawing.Table.TableBuilder(435, 250, 4, 1, 1);
        list.add(tb.addRow(new String[]{TheApp.loadString(R.string.NoteCreeClearTxtAltitude), TheApp.loadString(R.string.NoteCreeClearTxtFactorClr)}).
            addRow(new String[]{"2000", "1"}).
            addRow(new String[]{"3000", "1.14"}).
            addRow(new String[]{"4000", "1.29"}).
            addRow(new String[]{"5000", "1.48"}).
            addRow(new String[]{"6000", "1.7"}).
            addRow(new String[]{"7000", "1.95"}).
            build());

        return list;
    }

    /**
     * Two concentric ellipses at the same centre with radii 5 and 2 make up one pad.
     */
    private static void addPad(
        ArrayList list,
        float x, float y
    ) {
        list.add(new drawing.Ellipse(x, y, 5.0f, 0.0f, 360.0f, -10469376, 10.0f));
        list.add(new drawing.Ellipse(x, y, 2.0f, 0.0f, 360.0f, -8297984,  4.0f));
    }

    /**
     * Places 24 pads in four groups of six: columns at x 125, 250, 350 and 475 with y from 200 to
     * 350 in steps of 50, plus pairs at y 175 and 375 at x 160 and 220, and at x 385 and 435.
     */
    private static void addPads( ArrayList list ) {
        addPad(list, 125.0f, 200.0f);
        addPad(list, 125.0f, 250.0f);
        addPad(list, 125.0f, 300.0f);
        addPad(list, 125.0f, 350.0f);
        addPad(list, 160.0f, 375.0f);
        addPad(list, 220.0f, 375.0f);

        addPad(list, 250.0f, 200.0f);
        addPad(list, 250.0f, 250.0f);
        addPad(list, 250.0f, 300.0f);
        addPad(list, 250.0f, 350.0f);
        addPad(list, 160.0f, 175.0f);
        addPad(list, 220.0f, 175.0f);

        addPad(list, 350.0f, 200.0f);
        addPad(list, 350.0f, 250.0f);
        addPad(list, 350.0f, 300.0f);
        addPad(list, 350.0f, 350.0f);
        addPad(list, 385.0f, 375.0f);
        addPad(list, 435.0f, 375.0f);

        addPad(list, 475.0f, 200.0f);
        addPad(list, 475.0f, 250.0f);
        addPad(list, 475.0f, 300.0f);
        addPad(list, 475.0f, 350.0f);
        addPad(list, 385.0f, 175.0f);
        addPad(list, 435.0f, 175.0f);
    }

    /**
     * Draws a board with two slots separated by a 70-wide gap (265 to 335), the shared pads, a bar
     * with four prongs, strips for the left and right circuits, a bracket over the gap labelled as
     * creepage, and a closed rectangle around the board labelled as chassis ground.
     */
    private static ArrayList buildBasicSchematic() {
        final ArrayList list = new ArrayList();

        // plastic/slot/rib
        list.add(new drawing.RoundRect(-12619218, 100, 150, 500, 400));
        // The two slots end at x 265 and begin at x 335; the bracket drawn further down spans 260
        // to 340 to cover this gap.
        list.add(new drawing.RoundRect(-12582912, 110, 160, 265, 390, 10));
        list.add(new drawing.RoundRect(-10481664, 335, 160, 490, 390, 10));

        addPads(list);

        // bars/prongs
        list.add(new drawing.RoundRect(-12619218, -8888832, 3.0f, 100, 25, 500, 100));
        list.add(new drawing.RoundRect(-10469376, 120, 25, 130, 100));
        list.add(new drawing.RoundRect(-10469376, 245, 25, 255, 100));
        list.add(new drawing.RoundRect(-10469376, 345, 25, 355, 100));
        list.add(new drawing.RoundRect(-10469376, 470, 25, 480, 100));

        // spades
        list.add(new drawing.RoundRect(-12582912, 110, 15, 140, 25));
        list.add(new drawing.RoundRect(-12582912, 110, 45, 260, 55));
        list.add(new drawing.RoundRect(-12582912, 110, 70, 260, 80));
        list.add(new drawing.RoundRect(-12582912, 110, 100, 140, 110));

        list.add(new drawing.RoundRect(-12582912, 150, 15, 230, 25));
        list.add(new drawing.RoundRect(-12582912, 150, 100,  230, 110));

        list.add(new drawing.RoundRect(-12582912, 240, 15, 260, 25));
        list.add(new drawing.RoundRect(-12582912, 240, 100, 260, 110));

        // prongs
        list.add(new drawing.RoundRect(-10481664, 340, 15, 360, 25));
        list.add(new drawing.RoundRect(-10481664, 340, 45, 490, 55));
        list.add(new drawing.RoundRect(-10481664, 340, 70, 490, 80));
        list.add(new drawing.RoundRect(-10481664, 340, 100, 360, 110));

        list.add(new drawing.RoundRect(-10481664, 370, 15, 450, 25));
        list.add(new drawing.RoundRect(-10481664, 370, 100, 450, 110));

        list.add(new drawing.RoundRect(-10481664, 460, 15, 490, 25));
        list.add(new drawing.RoundRect(-10481664, 460, 100, 490, 110));

        // wires
        list.add(new drawing.Line(new float[]{260, 260, 340, 340}, new float[]{10, 0, 0, 10}));
        // Five points with the last equal to the first make this a closed outline, 15 units
        // outside the board on every side.
        list.add(new drawing.Line(-12582912, 7.0f, new float[]{85, 85, 515, 515, 85}, new float[]{135, 415, 415, 135, 135}));

        // labels
        list.add(new drawing.TextLabel(75, 100, "S/GND", 9));
        list.add(new drawing.TextLabel(75,  75, "PWR", 9));
        list.add(new drawing.TextLabel(75,  50, "GND", 9));
        list.add(new drawing.TextLabel(75,  25, "S/PWR", 9));

        list.add(new drawing.TextLabel(525, 100, "S/GND", 8));
        list.add(new drawing.TextLabel(525, 75,  "PWR", 8));
        list.add(new drawing.TextLabel(525, 50,  "GND", 8));
        list.add(new drawing.TextLabel(525, 25,  "S/PWR", 8));

        list.add(new drawing.TextLabel(300, -25, TheApp.loadString(R.string.NoteSchCreepage), 2));
        list.add(new drawing.TextLabel(300, 435, TheApp.loadString(R.string.NoteSchGndChasis), 2));
        return list;
    }

    /**
     * Same layout as buildBasicSchematic, but two overlapping inner blocks bridge the slot gap.
     * One left strip reaches to 330 and one right strip starts at 270, so they cross the gap, and
     * the right labels are listed in reverse order. A label and a bent leader line point at the
     * blocks in the gap.
     */
    private static ArrayList buildDielectricSchematic() {
        final ArrayList list = new ArrayList();

        // plastic/slot/rib
        list.add(new drawing.RoundRect(-12619218, 100, 150, 500, 400));
        list.add(new drawing.RoundRect(-12582912, 110, 160, 260, 390, 10));
        list.add(new drawing.RoundRect(-12582912, 250, 170, 330, 380, 10));
        list.add(new drawing.RoundRect(-10481664, 270, 170, 350, 380, 10));
        list.add(new drawing.RoundRect(-10481664, 340, 160, 490, 390, 10));

        addPads(list);

        // bars/prongs
        list.add(new drawing.RoundRect(-12619218, -8888832, 3.0f, 100, 25, 500, 100));
        list.add(new drawing.RoundRect(-10469376, 120, 25, 130, 100));
        list.add(new drawing.RoundRect(-10469376, 245, 25, 255, 100));
        list.add(new drawing.RoundRect(-10469376, 345, 25, 355, 100));
        list.add(new drawing.RoundRect(-10469376, 470, 25, 480, 100));

        // spades
        list.add(new drawing.RoundRect(-12582912, 110, 15, 140, 25));
        list.add(new drawing.RoundRect(-12582912, 110, 45, 330, 55));
        list.add(new drawing.RoundRect(-12582912, 110, 70, 140, 80));
        list.add(new drawing.RoundRect(-12582912, 110, 100, 140, 110));

        list.add(new drawing.RoundRect(-12582912, 150, 15, 230, 25));
        list.add(new drawing.RoundRect(-12582912, 150, 70, 230, 80));
        list.add(new drawing.RoundRect(-12582912, 150, 100,  230, 110));

        list.add(new drawing.RoundRect(-12582912, 240, 15, 260, 25));
        list.add(new drawing.RoundRect(-12582912, 240, 70, 260, 80));
        list.add(new drawing.RoundRect(-12582912, 240, 100, 260, 110));

        // prongs
        list.add(new drawing.RoundRect(-10481664, 340, 15, 360, 25));
        list.add(new drawing.RoundRect(-10481664, 340, 45, 360, 55));
        list.add(new drawing.RoundRect(-10481664, 340, 100, 360, 110));

        list.add(new drawing.RoundRect(-10481664, 370, 15, 450, 25));
        list.add(new drawing.RoundRect(-10481664, 370, 45, 450, 55));
        list.add(new drawing.RoundRect(-10481664, 370, 100, 450, 110));

        list.add(new drawing.RoundRect(-10481664, 460, 15, 490, 25));
        list.add(new drawing.RoundRect(-10481664, 460, 45, 490, 55));
        list.add(new drawing.RoundRect(-10481664, 270, 70, 490, 80));
        list.add(new drawing.RoundRect(-10481664, 460, 100, 490, 110));

        // labels
        list.add(new drawing.TextLabel(75, 100, "S/GND", 9));
        list.add(new drawing.TextLabel(75,  75, "PWR", 9));
        list.add(new drawing.TextLabel(75,  50, "GND", 9));
        list.add(new drawing.TextLabel(75,  25, "S/PWR", 9));

        list.add(new drawing.TextLabel(525, 100, "S/PWR", 8));
        list.add(new drawing.TextLabel(525, 75,  "GND", 8));
        list.add(new drawing.TextLabel(525, 50,  "PWR", 8));
        list.add(new drawing.TextLabel(525, 25,  "S/GND", 8));

        list.add(new drawing.Line(new float[]{260, 260, 340, 340}, new float[]{10, 0, 0, 10}));

        list.add(new drawing.TextLabel(300, -25, TheApp.loadString(R.string.NoteSchCreepage), 2));
        list.add(new drawing.TextLabel(300, 125, TheApp.loadString(R.string.NoteSchCement), 2));

        // The leader bends at (300, 115), just above the label at (300, 125), and runs to the
        // centre blocks on either side.
        list.add(new drawing.Line(new float[]{265, 300, 335}, new float[]{75, 115, 50}));

        return list;
    }

    /**
     * Same layout again, with a single inner block from 200 to 400 spanning both slots. Only 12
     * pads are drawn (the outer columns and the corner pairs), along with two prongs and a wider
     * 100-unit bracket. Two labels, each with its own leader line, mark the layers in the middle.
     */
    private static ArrayList buildMedicalSchematic() {
        final ArrayList list = new ArrayList();

        // plastic/slot/rib
        list.add(new drawing.RoundRect(-12619218, 100, 150, 500, 400));
        list.add(new drawing.RoundRect(-12582912, 110, 160, 285, 390, 10));
        list.add(new drawing.RoundRect(-10481664, 315, 160, 490, 390, 10));
        list.add(new drawing.RoundRect(-10469376, 200, 170, 400, 380, 10));
        addPad(list, 125, 200);
        addPad(list, 125, 250);
        addPad(list, 125, 300);
        addPad(list, 125, 350);
        addPad(list, 160, 375);
        addPad(list, 160, 175);
        addPad(list, 435, 375);
        addPad(list, 475, 200);
        addPad(list, 475, 250);
        addPad(list, 475, 300);
        addPad(list, 475, 350);
        addPad(list, 435, 175);

        // bars/prongs
        list.add(new drawing.RoundRect(-12619218, -8888832, 3.0f, 100, 25, 500, 100));
        list.add(new drawing.RoundRect(-10469376, 120, 25, 130, 100));
        list.add(new drawing.RoundRect(-10469376, 470, 25, 480, 100));

        // spades
        list.add(new drawing.RoundRect(-12582912, 110, 15, 140, 25));
        list.add(new drawing.RoundRect(-12582912, 110, 45, 285, 55));
        list.add(new drawing.RoundRect(-12582912, 110, 70, 185, 80));
        list.add(new drawing.RoundRect(-12582912, 110, 100, 140, 110));

        list.add(new drawing.RoundRect(-12582912, 150, 15, 250, 25));
        list.add(new drawing.RoundRect(-12582912, 150, 100, 250, 110));

        // prongs
        list.add(new drawing.RoundRect(-10481664, 350, 15, 450, 25));
        list.add(new drawing.RoundRect(-10481664, 350, 100, 450, 110));

        list.add(new drawing.RoundRect(-10481664, 460, 15, 490, 25));
        list.add(new drawing.RoundRect(-10481664, 315, 45, 490, 55));
        list.add(new drawing.RoundRect(-10481664, 415, 70, 490, 80));
        list.add(new drawing.RoundRect(-10481664, 460, 100, 490, 110));

        // This strip lies inside the span of the inner block, 200 to 400, and sits between the
        // left strip ending at 185 and the right strip starting at 415 on the same row.
        list.add(new drawing.RoundRect(-10481664, 200, 70, 400, 80));

        // labels
        list.add(new drawing.TextLabel(75, 100, "S/GND", 9));
        list.add(new drawing.TextLabel(75,  75, "PWR", 9));
        list.add(new drawing.TextLabel(75,  50, "GND", 9));
        list.add(new drawing.TextLabel(75,  25, "S/PWR", 9));

        list.add(new drawing.TextLabel(525, 100, "S/GND", 8));
        list.add(new drawing.TextLabel(525, 75,  "PWR", 8));
        list.add(new drawing.TextLabel(525, 50,  "GND", 8));
        list.add(new drawing.TextLabel(525, 25,  "S/PWR", 8));

        list.add(new drawing.Line(new float[]{250, 250, 350, 350}, new float[]{10, 0, 0, 10}));

        list.add(new drawing.TextLabel(300, -25, TheApp.loadString(R.string.NoteSchCreepage), 2));
        list.add(new drawing.TextLabel(290, 125, "2x " + TheApp.loadString(R.string.NoteSchCement), 1));
        list.add(new drawing.Line(new float[]{260, 300}, new float[]{115, 50}));

        list.add(new drawing.TextLabel(310, 125, TheApp.loadString(R.string.NoteSchCement)));
        list.add(new drawing.Line(new float[]{190, 350, 405}, new float[]{75, 115, 75}));

        return list;
    }

    /**
     * Builds a new array of the seven localized labels on each call; the index order must match
     * insulationNames and the cases in onItemSelected, because the spinner position links all
     * three.
     */
    static String[] getInsulationNames() {
        String[] names = new String[7];
        names[0] = TheApp.loadString(R.string.NoteRatedImpulseVoltages);
        names[1] = TheApp.loadString(R.string.NotePcbConductorSpacing2221);
        names[2] = TheApp.loadString(R.string.NotePcbConductorSpacing9592);
        names[3] = TheApp.loadString(R.string.NoteIsoCreepageClearance);

        names[4] = TheApp.loadString(R.string.NoteIsoBasic);
        names[5] = TheApp.loadString(R.string.NoteIsoReinforced);
        names[6] = TheApp.loadString(R.string.NoteIsoMedical);

        return names;
    }
}
