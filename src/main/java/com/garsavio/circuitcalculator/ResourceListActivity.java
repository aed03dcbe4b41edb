/*
 * Shows a two-level list of the calculators and note topics passed in as encoded extras, under a
 * small toolbar, and opens the chosen resource. onCreate decodes the "tools" and "notes" extras
 * and hands both arrays to ResourceAdapter, which lists the calculators first and the note topics
 * after them. A tap on any child, or on a group with no children, goes through openResource, which
 * starts the tools or notes screen and finishes this one. Groups that have children expand
 * instead.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.notes.NoteTopic;
import com.garsavio.notes.NotesActivity;
import com.garsavio.tools.Calculator;
import com.garsavio.tools.ToolsActivity;

import model.Indexed;
import widgets.UiHelper;

public final class ResourceListActivity extends Activity implements View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	/**
	 * Chooses the target screen by runtime type. A Calculator opens the tools screen by name, and
	 * a NoteTopic opens the notes screen with the sub-note, which is null when a group was tapped.
	 * Any other Indexed returns without starting anything and without finishing this activity.
	 */
	private void openResource(Indexed item, String sub) {
		Intent request;
		if(item instanceof Calculator) request = new Intent(this, ToolsActivity.class).putExtra("calc", item.name());
		else if(item instanceof NoteTopic) request = new Intent(this, NotesActivity.class).putExtra("note", item.name()).putExtra("sub", sub);
		else return;
		startActivity(request);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Only note topics can have children, because the adapter gives every calculator an empty
		// child array, so casting the group to NoteTopic holds for any child click.
		NoteTopic item = (NoteTopic)parent.getExpandableListAdapter().getGroup(groupPosition);
		String sub = (String)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
		openResource(item, sub);
		return true;
	}

	@Override
	public void onClick(View v) {
		// The switch matches button ids against the same drawable ids that onCreate passed to
		// createDefaultIconButton.
		switch(v.getId()) {
			case R.drawable.ico_help:
				UiHelper.showHelp(this, "help", "tools");
				break;
			case R.drawable.ico_notes:
				// There is no break here. After opening the notes screen with an empty topic, the
				// case falls through to finish, so this screen closes just as it does for the
				// return button.
				startActivity(new Intent(this, NotesActivity.class).putExtra("note", ""));
			case R.drawable.ico_return:
				finish();
				break;
			case R.drawable.ico_tools:
				startActivity(new Intent(this, ToolsActivity.class).putExtra("calc", ""));
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(TheApp.themeResId());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		// Zero width with weight 1 lets the tools and notes buttons share the space left after the
		// return and help buttons.
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		LinearLayout top = new LinearLayout(this);
		top.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_return, this));
		top.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_tools, this), itemParams);
		top.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_notes, this), itemParams);
		top.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_help, this));
		content.addView(top);
		// If decoding either extra throws, or the adapter cannot be built from the result, the
		// whole list is skipped and only the toolbar is shown.
		try {
			Calculator[] calcs = (Calculator[])TheApp.decodeObject(getIntent().getStringExtra("tools"));
			NoteTopic[] notes = (NoteTopic[])TheApp.decodeObject(getIntent().getStringExtra("notes"));
			ExpandableListView table = new ExpandableListView(this);
			table.setTranscriptMode(ExpandableListView.TRANSCRIPT_MODE_DISABLED);
			table.setGroupIndicator(null);
			table.setAdapter(new ResourceAdapter(this, calcs, notes));
			table.setOnChildClickListener(this);
			table.setOnGroupClickListener(this);
			content.addView(table);
		} catch(Exception ignored) {}
		setContentView(content);
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// A group with children returns false, so the list handles the tap and expands it. A
		// childless group, meaning any calculator or a note topic without sub-notes, opens
		// directly.
		if(parent.getExpandableListAdapter().getChildrenCount(groupPosition) == 0) {
			Indexed item = (Indexed)parent.getExpandableListAdapter().getGroup(groupPosition);
			openResource(item, null);
			return true;
		}
		return false;
	}

	/**
	 * Groups are the calculators followed by the note topics, and childNames runs parallel to
	 * items. Example: 3 calculators and 2 notes give an items array of length 5, where indexes 3
	 * and 4 hold the notes and carry their sub-note names as children.
	 */
	private static final class ResourceAdapter extends BaseExpandableListAdapter {

		private final Indexed[] items;
		private final int iconPadding;
		private final String[][] childNames;

		private ResourceAdapter(Context context, Calculator[] calcs, NoteTopic[] notes) {
			items = new Indexed[calcs.length + notes.length];
			System.arraycopy(calcs, 0, items, 0, calcs.length);
			System.arraycopy(notes, 0, items, calcs.length, notes.length);
			childNames = new String[items.length][];
			for(int i = 0; i < calcs.length; i++) childNames[i] = new String[0];
			for(int i = calcs.length; i < items.length; i++) childNames[i] = ((NoteTopic)items[i]).getSubNotes();
			// Converts 4 dp to pixels for the gap between a group's icon and its text.
			iconPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
		}

		@Override
		public String getChild(int groupPosition, int childPosition) {
			return childNames[groupPosition][childPosition];
		}

		@Override
		public Indexed getGroup(int groupPosition) {
			return items[groupPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			TextView nameWnd = (TextView)convertView;
			// A recycled view already carries the child icon, so only a newly created view gets
			// it; the text is set in both cases.
			if(nameWnd == null) {
				final Context context = parent.getContext();
				nameWnd = UiHelper.createListItemView(context);
				Drawable icon = UiHelper.loadTintedDrawable(context, R.drawable.ico_tree_child);
				nameWnd.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			}
			nameWnd.setText(getChild(groupPosition, childPosition));
			return nameWnd;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childNames[groupPosition].length;
		}

		@Override
		public int getGroupCount() {
			return items.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			TextView nameWnd = (TextView)convertView;
			if(convertView == null) nameWnd = UiHelper.createListItemView(parent.getContext());
			Indexed item = items[groupPosition];
			nameWnd.setText(item.toString());
			// When getCode and getOrder differ, getCode is used directly as a drawable resource.
			// When they are equal, getOrder is loaded as a tinted drawable instead.
			if(item.getCode() != item.getOrder()) nameWnd.setCompoundDrawablesWithIntrinsicBounds(item.getCode(), 0, 0, 0);
			else nameWnd.setCompoundDrawablesWithIntrinsicBounds(UiHelper.loadTintedDrawable(parent.getContext(), item.getOrder()), null, null, null);
			nameWnd.setCompoundDrawablePadding(iconPadding);
			return nameWnd;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
