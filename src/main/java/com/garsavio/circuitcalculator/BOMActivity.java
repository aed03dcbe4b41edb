/*
 * Shows a bill of materials: it reads a circuit and a stage number from the launching intent,
 * groups each child element's components that pass isPositive, and lists them in a ListView with
 * one title row per group. populate fills the shared groups map and refreshes the adapter's cached
 * row count. BomAdapter maps flat list positions onto that map by walking the groups in insertion
 * order. Tapping an item row opens an info dialog for its component, which is found through the
 * row view's id and tag. onCreate must create the adapter before populate runs, because populate
 * calls into it.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import model.CircuitElement;
import model.CompositeElement;
import model.Component;
import widgets.InfoDialogBuilder;
import widgets.UiHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Represents Bill of Materials of a circuit. Read-only.
 */
final public class BOMActivity extends Activity implements
   View.OnClickListener, AdapterView.OnItemClickListener {

   /**
    * Circuit read from the intent extra "circuit"; its children become the groups.
    */
   private CompositeElement circuit;
   /**
    * Maps each child element to its components that pass isPositive; insertion order keeps the
    * children in circuit order, which the adapter's flat positions rely on.
    */
   private LinkedHashMap groups;
   private BomAdapter adapter;

   /**
    * Rebuilds groups and returns the flat list position to select. Stages count from 1, like the
    * sheet's frames; that is the row count of the groups before the stage, with their title rows,
    * so with stage 2 and groups of 3 and 4 items it returns 4, the title row of stage 2.
    */
   private int populate(int stage) {
      groups.clear();
      // Children are fetched by 1-based index, from 1 through childListSize.
      int count = circuit.childListSize(), itemCount = 0;
      for (int j = 1; j <= count; j += 1) {
         CircuitElement element = circuit.childAt(j);
         ArrayList children = new ArrayList(4);
         for (Component c : (ArrayList<Component>)element.listProperties(false))
            if (c.isPositive())
               children.add(c);
         groups.put(element, children);
         // Decrementing before the test counts only the groups ahead of the requested stage; a
         // stage of 0 or less adds nothing, so the top row is selected.
         if (--stage > 0)
            itemCount += children.size() + 1;
      }
      // The cached count must be refreshed before notifying, because getCount only returns the
      // cached value.
      adapter.updateCount();
      adapter.notifyDataSetChanged();
      return itemCount;
   }

   /**
    * Join parameter notes into a single string.
    * @param component Object with notes about one component.
    * @return Notes on a single string.
    */
   private static String joinNotes(Component component) {
      StringBuilder builder = new StringBuilder();
      // Each note is an array whose element 0 is a label and whose optional element 1 is a value.
      for (String[] note : (ArrayList<String[]>)component.getDetails()) {
         if (builder.length() != 0)
            builder.append("; ");
         builder.append(note[0]);
         if (note.length > 1) {
            // An empty label drops the colon, so the notes {"Tol","5%"} and {"","SMD"} join as
            // "Tol: 5%; SMD".
            if (note[0].length() > 0)
               builder.append(": ");
            builder.append(note[1]);
         }
      }
      return builder.toString();
   }

   /**
    * @param component Object with note on a single component.
    * @return Component's name and value as a printable string.
    */
   private static String formatTitle(Component component) {
      return component.name + "    " + component.formatValue();
   }

   @Override
   public final void onClick(View view) {
      // Cases are drawable resources, so a match relies on the icon buttons carrying those
      // resources as their view ids.
      switch (view.getId()) {
         case R.drawable.ico_help:
            UiHelper.showHelp(this, "help", "bom");
            break;
         case R.drawable.ico_return:
            finish();
            break;
      }
   }

   @Override
   protected final void onCreate(Bundle state) {
      // The theme and the no-title feature are set before super.onCreate and before any content is
      // added, because window features must be requested before content exists.
      setTheme(TheApp.themeResId());
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(state);
      // When the extra is missing the stage is 0, which selects the first row.
      int stage = getIntent().getIntExtra("stage", 0);
      circuit = (CompositeElement)getIntent().getSerializableExtra("circuit");
      groups = new LinkedHashMap();

      LinearLayout rootLayout = new LinearLayout(this);
      rootLayout.setLayoutParams(new LayoutParams(FILL_PARENT, FILL_PARENT));
      rootLayout.setOrientation(LinearLayout.VERTICAL);

      LayoutParams params = new LayoutParams(FILL_PARENT, WRAP_CONTENT);

      LinearLayout titleLine = new LinearLayout(this);
      LayoutParams par = new LayoutParams(0, FILL_PARENT, 1);
      titleLine.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_return, this));
      TextView caption = new TextView(this);
      caption.setTextAppearance(this, android.R.style.TextAppearance_DialogWindowTitle);
      caption.setText(R.string.TitleBOM);
      caption.setGravity(Gravity.CENTER);
      titleLine.addView(caption, par);
      titleLine.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_help, this));
      rootLayout.addView(titleLine, params);

      ListView list = new ListView(this);
      list.setAdapter(adapter = new BomAdapter());
      list.setOnItemClickListener(this);
      rootLayout.addView(list, new LayoutParams(MATCH_PARENT, 0, 1));

      setContentView(rootLayout);
      // populate runs only after the list has its adapter; its result scrolls the list to the
      // title row of the requested stage.
      list.setSelection(populate(stage));
   }

   @Override
   public final void onItemClick(AdapterView parent, View v, int flatPosition,
         long id) {
      // The flat position is not used. The row's id holds the item's index within its group, and
      // title rows carry -1, so they open nothing.
      int position = v.getId();
      if (position >= 0) {
         // The row's tag is the group's key element, which is looked up in groups to reach the
         // component.
         Component item = (Component)((ArrayList)groups.get(v.getTag())).get(position);
         new InfoDialogBuilder(this, item, true);
      }
   }

   /**
    * A custom adapter to enumerate elements of the LinkedHashMap groups and to
    * create corresponding views. Every group is preceded by a title view,
    * which is not an element of groups. Title views have -1 for identifier
    * and are disabled; item views have their index within the group as
    * identifier and the group as tag.
    */
   private final class BomAdapter extends BaseAdapter {
   
      /**
       * Total rows, one title per group plus its items; it tracks groups only through updateCount.
       */
      private int count = 0;
   
      private void updateCount() {
         count = 0;
         // Groups of 3 and 4 items give 3+1+4+1 = 9 rows.
         for (Object stage : groups.keySet())
            count += ((ArrayList)groups.get(stage)).size() + 1;
      }
   
      @Override
      public final int getCount() {
         return count;
      }
   
      @Override
      public final Object getItem(int index) {
         // Each group takes one title slot and then its items. With groups of 3 and 4, index 5
         // passes the first group's 4 rows and returns item 0 of the second group.
         for (Object stage : groups.keySet()) {
            if (index == 0)
               return stage;
            ArrayList list = (ArrayList)groups.get(stage);
            int stageSize = list.size();
            if (--index < stageSize)
               return list.get(index);
            index -= stageSize;
         }
         // An index past the last row falls through to null.
         return null;
      }
   
      @Override
      public final long getItemId(int index) {
         return index;
      }
   
      @Override
      public final View getView(int index, View view, ViewGroup parent) {
         // The recycled view argument is not reused; each call builds a new row by the same walk
         // as getItem.
         for (CircuitElement stage : (Set<CircuitElement>)groups.keySet()) {
            if (index == 0) {
               view = UiHelper.createTitleView(BOMActivity.this,
                     getString(R.string.SchCascade) + ": " + stage.stage);
               view.setId(-1);
               return view;
            }
            ArrayList list = (ArrayList)groups.get(stage);
            int stageSize = list.size();
            if (--index < stageSize) {
               Component item = (Component)list.get(index);
               LinearLayout rootLayout = new LinearLayout(BOMActivity.this);
               LayoutParams param = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
               LinearLayout messageLayout = new LinearLayout(BOMActivity.this);
               messageLayout.setOrientation(LinearLayout.VERTICAL);
               TextView captionView = new TextView(BOMActivity.this);
               captionView.setTextAppearance(BOMActivity.this,
                     android.R.style.TextAppearance_Medium);
               captionView.setText(formatTitle(item));
               captionView.setGravity(Gravity.TOP);
               messageLayout.addView(captionView, param);
               TextView notesView = new TextView(BOMActivity.this);
               notesView.setTextAppearance(BOMActivity.this,
                     android.R.style.TextAppearance_Small);
               notesView.setText(joinNotes(item));
               // Notes are kept to one line so that every item row has the same height.
               notesView.setSingleLine(true);
               notesView.setGravity(Gravity.BOTTOM);
               messageLayout.addView(notesView, param);
               rootLayout.addView(messageLayout, new LayoutParams(0,
                     WRAP_CONTENT, 1));
               TextView marker = new TextView(BOMActivity.this);
               marker.setText(">");
               marker.setGravity(Gravity.CENTER_VERTICAL);
               rootLayout.addView(marker, new LayoutParams(WRAP_CONTENT,
                     MATCH_PARENT));
               // Here index has already been reduced to the position within the group; onItemClick
               // reads this id and the tag.
               rootLayout.setId(index);
               rootLayout.setTag(stage);
               return rootLayout;
            }
            index -= stageSize;
         }
         return null;
      }
   
      @Override
      public final boolean isEnabled(int index) {
         for (CircuitElement stage : (Set<CircuitElement>)groups.keySet()) {
            if (index == 0)
               return false;
            index -= ((ArrayList)groups.get(stage)).size() + 1;
         }
         return true;
      }
   
   } // private class BomAdapter

} // public final class BOMActivity
