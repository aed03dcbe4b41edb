/*
 * Lists note topics as an expandable tree, with each topic's sub notes as children, and sends the
 * user's pick to the hosting NotesActivity through openNote. A child click passes the topic and
 * the child's title. A click on a topic with no children passes the topic and null, while a topic
 * with children is left to the list's own expand and collapse. The "note" argument, if present,
 * scrolls to and expands one topic when the view is built. The host must be a NotesActivity, since
 * both click handlers cast to it.
 */
package com.garsavio.notes;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;

public final class NotesListFragment extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
  static NotesListFragment newInstance() {
    // Arguments are always set, even when empty, so onCreateView can read "note" and get -1.
    final NotesListFragment result = new NotesListFragment();
    final Bundle args = new Bundle();
    result.setArguments(args);
    return result;
  }

  @Override
  public final boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
    final ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
    final NoteTopic group = (NoteTopic)adapter.getGroup(groupPosition);
    final String child = (String)adapter.getChild(groupPosition, childPosition);
    ((NotesActivity)getActivity()).openNote(group, child);
    return true;
  }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final ExpandableListView expList = new ExpandableListView(getActivity());
    expList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    // The default arrow is removed; each group row instead shows a coloured bar made by the
    // adapter.
    expList.setGroupIndicator(null);
    expList.setAdapter(new NotesTreeAdapter(getActivity(), NoteTopic.getTopics()));
    expList.setOnChildClickListener(this);
    expList.setOnGroupClickListener(this);
    final int noteIndex = getArguments().getInt("note", -1);
    if (noteIndex >= 0) {
      // noteIndex serves as both a flat list position and a group position. The two agree here
      // because every group is still collapsed, so group n sits at flat position n.
      expList.setSelection(noteIndex);
      expList.expandGroup(noteIndex);
    }

    widgets.UiHelper.hideKeyboard(getActivity());

    return expList;
  }

  @Override
  public final boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
    final ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
    // Returning true claims the click, so a childless topic opens straight away and is not
    // expanded; returning false for other topics lets the list toggle them.
    if (adapter.getChildrenCount(groupPosition) == 0) {
      final NoteTopic group = (NoteTopic)adapter.getGroup(groupPosition);
      ((NotesActivity)getActivity()).openNote(group, null);
      return true;
    }

    return false;
  }

  private static final class NotesTreeAdapter extends BaseExpandableListAdapter {
    private final NoteTopic[] groups;
    private final String[][] children;
    private final int indicatorWidth;
    private final int iconPadding;

    private NotesTreeAdapter(Context context, NoteTopic[] notes) {
      groups = notes;
      // Sub note arrays are read once here, so the tree shows the topics as they were when the
      // adapter was built.
      children = new String[notes.length][];
      for (int i = 0; i < notes.length; i++)
        children[i] = notes[i].getSubNotes();

      // Dip values become pixels for the display and are truncated by the cast; at density 2.0 the
      // bar is 4 px wide and the padding is 16 px.
      indicatorWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, context.getResources().getDisplayMetrics());
      iconPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, context.getResources().getDisplayMetrics());
    }

    @Override
    public final String getChild(int groupPosition, int childPosition) {
      return children[groupPosition][childPosition];
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
      return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
      TextView result = (TextView)view;
      // A recycled row already has its icon, so on reuse only the text is set.
      if (view == null) {
        final Context context = viewGroup.getContext();
        result = widgets.UiHelper.createListItemView(context);
        final Drawable topicIndicator = widgets.UiHelper.loadTintedDrawable(context, R.drawable.ico_tree_child);
        result.setCompoundDrawablesWithIntrinsicBounds(topicIndicator, null, null, null);
      }

      result.setText(getChild(groupPosition, childPosition));
      return result;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
      return children[groupPosition].length;
    }

    @Override
    public final NoteTopic getGroup(int groupPosition) {
      return groups[groupPosition];
    }

    @Override
    public final int getGroupCount() {
      return groups.length;
    }

    @Override
    public final long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
      TextView result = (TextView)view;
      if (view == null)
        result = (TextView)LayoutInflater.from(viewGroup.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);

      result.setText(groups[groupPosition].toString());

      // A new bar is made on every bind, so a recycled row takes the colour of its new position.
      final Drawable topicIndicator = makeIndicator(groupPosition);
      result.setCompoundDrawables(topicIndicator, null, null, null);
      result.setCompoundDrawablePadding(iconPadding);
      final TextView label = result;
      // stretch the colour bar to the full height of the row; a recycled row already has this listener
      if (view == null)
      result.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          // Reads the current left drawable instead of keeping topicIndicator, so a recycled row
          // stretches whichever bar it was last given.
          final Drawable indicatorDrawable = label.getCompoundDrawables()[0];
          indicatorDrawable.setBounds(0, 0, indicatorWidth, label.getHeight());
          // Setting the drawable again after changing its bounds makes the TextView lay it out at
          // the new size.
          label.setCompoundDrawables(indicatorDrawable, null, null, null);
        }
      });

      return result;
    }

    @Override
    public final boolean hasStableIds() {
      // Ids are plain positions, which stay stable because the group and child arrays never change
      // after construction.
      return true;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }

    private Drawable makeIndicator(int index) {
      final ShapeDrawable indicator = new ShapeDrawable(new RectShape());
      indicator.setIntrinsicWidth(indicatorWidth);
      final Paint paint = indicator.getPaint();
      // hue spread evenly over all topics
      paint.setColor(Color.HSVToColor(new float[]{index * 360.0F / groups.length, 1.0F, 1.0F}));
      return indicator;
    }
  }
}
