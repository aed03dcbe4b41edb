/*
 * Displays reference tables of copper thickness. A spinner picks one of three tables, and each
 * pick builds a fresh list of drawing items (a caption label followed by a table) and hands it to
 * the schematic view. onCreateView creates the spinner and view, registers this fragment as the
 * listener, then selects the position matching the "sub" argument, which fills the view. Spinner
 * positions follow the order of adapterLabels.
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

import drawing.Table;
import drawing.TextLabel;
import model.LengthUnit;
import model.UnitFormatter;
import widgets.SchematicView;

import java.util.ArrayList;

public class ThicknessFragment extends NoteFragment implements AdapterView.OnItemSelectedListener {
	private Spinner spinner = null;
	private SchematicView schematic;

	private static ArrayList baseThicknessItems() {
		// Each row holds an imperial value, an actual metric value and a rounded industry metric
		// value, in the order of the header row; the values are already strings and only get a
		// unit suffix.
		String[][] thickness = {{"3/8", "11.599", "12"},
								{"1/2", "17.399", "18"},
								{"1", "34.798", "35"},
								{"2", "69.596", "70"},
								{"3", "104.394", "105"},
								};

		ArrayList list = new ArrayList();
		list.add(new TextLabel(250.0f, 0f, TheApp.loadString(R.string.NoteTxtBaseThickness), 2));

		Table.TableBuilder builder = new Table.TableBuilder(250.0f, -25f, 6, 1, 0);
		//...header
		String imperial = " " + TheApp.loadString(R.string.LblOz);
		String metric = " " + TheApp.loadString(R.string.LblUm);
		// The header is added first so it becomes the table's top row, ahead of the data rows from
		// the loop.
		builder = builder.addRow(new String[]{
				TheApp.loadString(R.string.NoteTxtImperial),
				TheApp.loadString(R.string.NoteTxtActual),
				TheApp.loadString(R.string.NoteTxtIndustry)
		});
		//...data...
		for (String[] row : thickness) {
			builder.addRow(new String[]{
					row[0] + imperial,
					row[1] + metric,
					row[2] + metric,
			});
		}
		list.add(builder.build());
		return list;
	}

	private static ArrayList innerLayerItems() {
		// Columns are industry, start and minimum end thickness in micrometres, matching the
		// header; for example the row {35.0, 35.0, 24.9} becomes three cells, each passed through
		// UnitFormatter with LengthUnit.um.
		double[][] thickness = {{12.0, 12.0, 9.3},
								{18.0, 18.0, 11.4},
								{35.0, 35.0, 24.9},
								{70.0, 70.0, 55.7},
								{105.0, 105.0, 86.6},
								};

		ArrayList list = new ArrayList();
		list.add(new TextLabel(250.0f, 0f, TheApp.loadString(R.string.NoteTxtInLayers), 2));

		Table.TableBuilder builder = new Table.TableBuilder(250.0f, -25f, 6, 1, 0);
		//...header
		builder = builder.addRow(new String[]{
				TheApp.loadString(R.string.NoteTxtIndustry),
				TheApp.loadString(R.string.NoteTxtStart),
				TheApp.loadString(R.string.NoteTxtMinEnd)
		});
		//...data...
		for (double[] row : thickness) {
			// One cell per column, so every number in a row is formatted separately with its unit.
			String[] data = new String[row.length];
			for (int i = 0; i < data.length; i++) {
				data[i] = UnitFormatter.formatWithUnit(row[i], LengthUnit.um);
			}
			builder.addRow(data);
		}
		list.add(builder.build());
		return list;
	}

	private static ArrayList outerLayerItems()
	{
	// Same column layout as the inner-layer table; for example {70.0, 35.0, 47.9} is the industry
	// value 70, start 35 and minimum end 47.9.
	double[][] thickness = {
							{30.0, 12.0, 29.3},
							{35.0, 18.0, 33.4},
							{70.0, 35.0, 47.9},
							{105.0, 70.0, 78.7},
							{140.0, 105.0, 108.6},
							};
		ArrayList list = new ArrayList();
		list.add(new TextLabel(250.0f, 0f, TheApp.loadString(R.string.NoteTxtOutLayers), 2));

		Table.TableBuilder builder = new Table.TableBuilder(250.0f, -25f, 6, 1, 0);
		//...header
		builder = builder.addRow(new String[]{
				TheApp.loadString(R.string.NoteTxtIndustry),
				TheApp.loadString(R.string.NoteTxtStart),
				TheApp.loadString(R.string.NoteTxtMinEnd)
		});
		//...data...
		for (double[] row : thickness) {
			String[] data = new String[row.length];
			for (int i = 0; i < data.length; i++) {
				data[i] = UnitFormatter.formatWithUnit(row[i], LengthUnit.um);
			}
			builder.addRow(data);
		}
		list.add(builder.build());
		return list;
	}

	/**
	 * The order here fixes the spinner positions: 0 is base thickness, 1 outer layers, 2 inner
	 * layers, as onItemSelected expects.
	 */
	static String[] adapterLabels() {
		String[] adapter = new String[] {
				TheApp.loadString(R.string.NoteBaseThickness),
				TheApp.loadString(R.string.NoteOuterLayers),
				TheApp.loadString(R.string.NoteInnerLayers)
		};
		return adapter;
	}

	@Override
	String getNoteKey() {
		return null;
	}

	@Override
	String getSubNote() {
		// Returns the selected label from adapterLabels, which relies on onCreateView having
		// assigned the spinner field.
		return (String) spinner.getSelectedItem();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		NoteFragment.SafePositionAdapter adapter;
		Activity activity = getActivity();
		Spinner spinner;

		this.spinner = spinner = new Spinner(activity);
		spinner.setAdapter(adapter = new NoteFragment.SafePositionAdapter(activity, adapterLabels()));

		schematic = new SchematicView(activity, null, false);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(schematic, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		spinner.setOnItemSelectedListener(this);
		// The listener is set before the selection, so onItemSelected fills the schematic for the
		// initial table.
		spinner.setSelection(adapter.positionOf(getArguments().getString("sub")));
		return layout;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View selectedItemView, int position,
									  long id) {
		SchematicView schematic = this.schematic;
		ArrayList schematicList;
		// Case 1 builds the outer-layer table and case 2 the inner-layer table, following
		// adapterLabels rather than the order of the builder methods; any other position leaves
		// the view unchanged.
		switch (position) {
			default:
				return;
			case 0:
				schematicList = baseThicknessItems();
				break;
			case 1:
				schematicList = outerLayerItems();
				break;
			case 2:
				schematicList = innerLayerItems();
				break;
		}
		// A new item list is built on every selection, and it replaces what the view showed
		// before.
		schematic.setSchematic(schematicList);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
