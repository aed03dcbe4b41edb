package com.garsavio.circuitcalculator;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import model.Entries;
import widgets.SchematicView;
import widgets.UiHelper;

/**
* Wizard page with a grid of clickable circuit schematics.
* The clicked item is returned as the chosen circuit type.
*/

public final class SchematicPickerFragment extends Fragment implements
	AdapterView.OnItemClickListener
{
	private Enum selectedSchematic;

	private static final class SchematicAdapter extends BaseAdapter
	{
		private final Entries[] items;
		private final LinearLayout.LayoutParams itemParams;
		/**
		 * A value of -1 means no cell gets the thick outline.
		 */
		private int selectedIndex = -1;

		private SchematicAdapter(Entries[] items, int height)
		{
			super();
			this.items = items;
			this.itemParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				height
				);
		}

		private void setSelectedIndex(int index)
		{
			this.selectedIndex = index;
		}

		@Override
		public final Entries getItem(int position)
		{
			return this.items[position];
		}

		@Override
		public final int getCount()
		{
			return this.items.length;
		}

		@Override
		public final long getItemId(int position)
		{
			return (long)position;
		}

		/**
		 * convertView is never reused; each call builds a new cell, so the outline always matches
		 * selectedIndex.
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			Context context = parent.getContext();
			// Read once so the outline test below uses a single value.
			final int parentIndex = this.selectedIndex;

			// Create a parent cell to hold the schematic and caption
			LinearLayout cell = new LinearLayout(context);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setLayoutParams(new AbsListView.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
				));

			// Create a subview to draw the schematic
			SchematicView schView = new SchematicView(context, null, false);
			cell.addView(schView, this.itemParams);

			// Create a subview to display the schematic name
			TextView text = new TextView(context);
			text.setLines(4);
			text.setGravity(Gravity.CENTER);
			cell.addView(text, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				));

			// Pad the cell by 4 dp
			Resources res = context.getResources();
			int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				4.0f, res.getDisplayMetrics());
			cell.setPadding(px, px, px, px);

			// Outline the cell, with a thicker outline for the selected item
			Drawable outline = UiHelper.createOutlineDrawable(
				text.getTextColors().getDefaultColor(),
				(position == parentIndex) ? px : 1
				);

			cell.setBackgroundDrawable(outline);

			// Initialize the subviews for the specified schematic
			Entries item = this.items[position];
			schView.setSchematic(item.getEntries());
			text.setText(item.toString());

			return cell;
		}
	}

	public SchematicPickerFragment()
	{
		super();
		this.selectedSchematic = null;
	}

	public static SchematicPickerFragment newInstance()
	{
		SchematicPickerFragment fragment = new SchematicPickerFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	final Enum getSelectedSchematic()
	{
		return this.selectedSchematic;
	}

	final String selectedName()
	{
		// With no schematic given, "help" is returned as the name.
		return this.selectedSchematic != null ?
			this.selectedSchematic.name() :
			"help";
	}

	@SuppressWarnings("unchecked")	// Raw Enum types
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The schematics diagram is only shown when a
		// schematic of an enum type was passed.
		this.selectedSchematic = (Enum)this.getArguments().getSerializable("sch");

		// All constants of the passed value's enum become the grid items, so the ordinal of the
		// passed value is also its position in the grid.
		Enum[] enumConstants = this.selectedSchematic != null ?
			(Enum[])this.selectedSchematic.getDeclaringClass().getEnumConstants() :
			null;

		// Initialize the container to which schematics diagram is added.
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT
			));

		if (enumConstants == null)
		{
			TextView msg = UiHelper.createTitleView(
				getActivity(),
				getString(R.string.WzdMsgCircuitMoved)
				);

			root.addView(msg, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				));
		}
		else
		{
			// Create a grid to hold the schematics.
			// The width of each cell is roughly 1 inch,
			// and the items fill the horizontal dimension.
			GridView grid = new GridView(getActivity());
			DisplayMetrics metrics = this.getResources().getDisplayMetrics();

			float inch = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN,
				1.0f, metrics);
			grid.setColumnWidth((int)inch);
			grid.setNumColumns(GridView.AUTO_FIT);
			grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				4.0f, metrics);
			grid.setHorizontalSpacing((int)px);
			grid.setVerticalSpacing((int)px);

			// Cells are one inch tall, capped at half the screen height. For example, 1920 px tall
			// at 480 dpi gives min(960, 480) = 480 px.
			int cellHeight = Math.min(metrics.heightPixels >>> 1, (int)inch);

			// Populate with data
			SchematicAdapter adapter = new SchematicAdapter((Entries[])enumConstants, cellHeight);
			grid.setAdapter(adapter);

			// Add to UI
			root.addView(grid, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
				));

			// Set listener for confirming the selection
			grid.setOnItemClickListener(this);

			// Highlight the selected cell
			adapter.setSelectedIndex(this.selectedSchematic.ordinal());

			// Bring into view
			grid.setSelection(this.selectedSchematic.ordinal());
		}

		return root;
	}

	@Override
	public final void onDestroy()
	{
		this.selectedSchematic = null;
		super.onDestroy();
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// The clicked item comes from the adapter's Entries array, which holds the enum constants.
		Enum schematic = (Enum)parent.getItemAtPosition(position);
		// This fragment must be hosted by WizardActivity; any other host throws on the cast.
		WizardActivity wizard = (WizardActivity)(this.getActivity());
		wizard.selectSchematic(schematic);
	}
}
