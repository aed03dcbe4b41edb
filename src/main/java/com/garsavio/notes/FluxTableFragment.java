/*
 * Shows one of two flux reference tables, chosen with a spinner placed above a SchematicView.
 * onCreateView builds the spinner and view in a vertical layout, registers this fragment as the
 * spinner's listener, then selects the tab named by the "sub" argument. onItemSelected builds the
 * table for the chosen position and hands it to the view. getNoteKey and getSubNote read the
 * spinner, so they depend on onCreateView having run first.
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

import java.util.ArrayList;

public final class FluxTableFragment extends NoteFragment implements AdapterView.OnItemSelectedListener {
  /**
   * Indexed by spinner position, so it needs one entry per tab title; both entries are the same
   * key, so either tab gives "info".
   */
  private static final String[] subKeys = {"info", "info"};
  /**
   * Null until onCreateView runs, while getNoteKey and getSubNote dereference it.
   */
  private Spinner spinner = null;
  private widgets.SchematicView schematicView;

  @Override
  final String getNoteKey() {
    return subKeys[spinner.getSelectedItemPosition()];
  }

  @Override
  final String getSubNote() {
    // The sub note is the visible tab title itself, the same string that getTabTitles loaded.
    return (String)spinner.getSelectedItem();
  }

  /**
   * The order here fixes the positions that onItemSelected and subKeys index: position 0 draws
   * buildCompositionTable and position 1 draws buildCorrosionTable.
   */
  static String[] getTabTitles() {
    return new String[]{
      TheApp.loadString(R.string.NoteFluxClassification),
      TheApp.loadString(R.string.NoteFluxRequirements)
    };
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Activity context = getActivity();

    final Spinner spinner = new Spinner(context);
    // Stored in the field straight away so the getters can read the selection.
    this.spinner = spinner;

    final NoteFragment.SafePositionAdapter spinnerAdapter = new NoteFragment.SafePositionAdapter(context, getTabTitles());
    spinner.setAdapter(spinnerAdapter);

    schematicView = new widgets.SchematicView(context, null, true);
    final LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // A height of 0 with weight 1 lets the schematic fill whatever height the spinner leaves.
    layout.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // The listener is registered before setSelection, so the tab chosen from the "sub" argument is
    // drawn through onItemSelected rather than separately here.
    spinner.setOnItemSelectedListener(this);
    // getArguments must be non-null here; positionOf maps the stored title back to a spinner
    // position.
    spinner.setSelection(spinnerAdapter.positionOf(getArguments().getString("sub")));

    return layout;
  }

  @Override
  public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    final widgets.SchematicView target;
    final ArrayList shapes;
    // Only positions 0 and 1 have tables; any other position returns and leaves the current
    // drawing in place.
    switch (position) {
      case 0: 
        target = schematicView;
        shapes = buildCompositionTable();
        break;

      case 1: 
        target = schematicView;
        shapes = buildCorrosionTable();
        break;

      default: 
        return;
    }

    target.setSchematic(shapes);
  }

  @Override
  public final void onNothingSelected(AdapterView<?> adapterView) {
  }

  /**
   * Builds a single table shape: a header row plus 24 rows, with six activity rows for each of
   * four composition groups. The group name appears only in the first of its six rows, and the
   * nulls below it are the cells the spans cover.
   */
  private static ArrayList buildCompositionTable() {
    final ArrayList result = new ArrayList();

    final drawing.Table.TableBuilder table = new drawing.Table.TableBuilder(0.0F, 0.0F, 0, 1, 1);
    // Spans read as column, first row, column, last row: (0, 1, 0, 6) merges column 0 of rows 1 to
    // 6 under the first group name, and (3, 19, 3, 24) stretches "Not applicable" over the last
    // group's ISO cells.
    result.add(table
      .addRow(new String[]{
        TheApp.loadString(R.string.NoteTxtFluxComposition),
        TheApp.loadString(R.string.NoteTxtFluxActivity),
        TheApp.loadString(R.string.NoteTxtFluxClassIEC),
        TheApp.loadString(R.string.NoteTxtFluxClassISO)
      })
      .addRow(new String[]{TheApp.loadString(R.string.NoteTxtFluxRO), TheApp.loadString(R.string.NoteTxtFluxActLow0), "ROL0", "1.1.1"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActLow5), "ROL1", "1.1.2.W, 1.1.2.X"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActMod0), "ROM0", "1.1.3"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActMod2), "ROM1", "1.1.2.Y, 1.1.2.X"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActHi0), "ROH0", "1.1.3.X"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActHi2), "ROH1", "1.1.2.Z"})
      .addRow(new String[]{TheApp.loadString(R.string.NoteTxtFluxRE), TheApp.loadString(R.string.NoteTxtFluxActLow0), "REL0", "1.2.1"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActLow5), "REL1", "1.2.2.W, 1.1.2.X"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActMod0), "REM0", "1.2.3"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActMod2), "REM1", "1.2.2.Y, 1.1.2.X"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActHi0), "REH0", "1.2.3.X"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActHi2), "REH1", "1.2.2.Z"})
      .addRow(new String[]{TheApp.loadString(R.string.NoteTxtFluxOR), TheApp.loadString(R.string.NoteTxtFluxActLow0), "ORL0", "2.2.1, 2.2.3.E"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActLow5), "ORL1", "—"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActMod0), "ORM0", "—"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActMod2), "ORM1", "2.1.2, 2.2.2"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActHi0), "ORH0", "2.3.0"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActHi2), "ORH1", "2.2.2"})
      .addRow(new String[]{TheApp.loadString(R.string.NoteTxtFluxIN), TheApp.loadString(R.string.NoteTxtFluxActLow0), "INL0", "Not applicable"})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActLow5), "INL1", null})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActMod0), "INM0", null})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActMod2), "INM1", null})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActHi0), "INH0", null})
      .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtFluxActHi2), "INH1", null})
      .addSpan(0, 1, 0, 6)
      .addSpan(0, 7, 0, 12)
      .addSpan(0, 13, 0, 18)
      .addSpan(0, 19, 0, 24)
      .addSpan(3, 19, 3, 24)
      .build()
    );

    return result;
  }

  /**
   * Uses the same builder layout as buildCompositionTable: a header and six class rows, where the
   * second row of each pair leaves columns 1, 5 and 6 null. The spans merge those columns over
   * rows 1–2, 3–4 and 5–6, so each pair shares one cell.
   */
  private static ArrayList buildCorrosionTable() {
    final ArrayList result = new ArrayList();

    final drawing.Table.TableBuilder table = new drawing.Table.TableBuilder(0.0F, 0.0F, 0, 1, 1);
    result.add(table
      .addRow(new String[]{
        TheApp.loadString(R.string.NoteTxtFluxClass),
        TheApp.loadString(R.string.NoteTxtFluxCopper),
        TheApp.loadString(R.string.NoteTxtFluxSilver),
        TheApp.loadString(R.string.NoteTxtFluxFluorides),
        TheApp.loadString(R.string.NoteTxtFluxHalides),
        TheApp.loadString(R.string.NoteTxtFluxCorrosion),
        TheApp.loadString(R.string.NoteTxtFluxResTest)
      })
      .addRow(new String[]{"LO", TheApp.loadString(R.string.NoteTxtFluxBreakNo), TheApp.loadString(R.string.NoteTxtFluxPass), TheApp.loadString(R.string.NoteTxtFluxPass), "< 0.01", TheApp.loadString(R.string.NoteTxtFluxCorrosionNo), TheApp.loadString(R.string.NoteTxtFluxClnNo)})
      .addRow(new String[]{"L1", null, TheApp.loadString(R.string.NoteTxtFluxPass), TheApp.loadString(R.string.NoteTxtFluxPass), "< 0.15", null, null})
      .addRow(new String[]{"MO", TheApp.loadString(R.string.NoteTxtFluxBreakMid), TheApp.loadString(R.string.NoteTxtFluxPass), TheApp.loadString(R.string.NoteTxtFluxPass), "< 0.01", TheApp.loadString(R.string.NoteTxtFluxCorrosionMin), TheApp.loadString(R.string.NoteTxtFluxClnMid)})
      .addRow(new String[]{"M1", null, TheApp.loadString(R.string.NoteTxtFluxFail), TheApp.loadString(R.string.NoteTxtFluxFail), "0.15 — 2.0", null, null})
      .addRow(new String[]{"HO", TheApp.loadString(R.string.NoteTxtFluxBreakHi), TheApp.loadString(R.string.NoteTxtFluxPass), TheApp.loadString(R.string.NoteTxtFluxPass), "< 0.01", TheApp.loadString(R.string.NoteTxtFluxCorrosionHi), TheApp.loadString(R.string.NoteTxtFluxCln)})
      .addRow(new String[]{"H1", null, TheApp.loadString(R.string.NoteTxtFluxFail), TheApp.loadString(R.string.NoteTxtFluxFail), "> 2.0", null, null})
      .addSpan(1, 1, 1, 2)
      .addSpan(1, 3, 1, 4)
      .addSpan(1, 5, 1, 6)
      .addSpan(1, 7, 1, 8)
      .addSpan(5, 1, 5, 2)
      .addSpan(5, 3, 5, 4)
      .addSpan(5, 5, 5, 6)
      .addSpan(5, 7, 5, 8)
      .addSpan(6, 1, 6, 2)
      .addSpan(6, 3, 6, 4)
      .addSpan(6, 5, 6, 6)
      .addSpan(6, 7, 6, 8)
      .build()
    );

    return result;
  }
}
