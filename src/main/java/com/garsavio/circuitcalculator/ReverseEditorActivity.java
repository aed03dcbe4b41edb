/*
 * Shows one circuit element, passed in the launching intent under the extra "stage", as a
 * read-only summary. A two-column table lists the element's name/value pairs from
 * listElements(true), and a list shows only the positive components from listProperties(true).
 * Tapping a list row opens an InfoDialogBuilder for that component. When TheApp reports a
 * landscape orientation, the table and the list sit side by side; otherwise they are stacked.
 * onCreate must build the views and create the adapter before fillAdapter runs.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import model.CircuitElement;
import model.Component;
import model.StringPair;
import widgets.InfoDialogBuilder;
import widgets.UiHelper;

import java.util.ArrayList;

public final class ReverseEditorActivity extends Activity implements View.OnClickListener,
    AdapterView.OnItemClickListener
{
  /**
   * Read once in onCreate and never replaced, so the table and the list always describe the same
   * element.
   */
  private CircuitElement stage;
  private TableLayout table;
  private StageAdapter adapter;


  /**
   * Rebuilds the list from scratch, so calling it twice gives no duplicates. Components whose
   * isPositive is false are skipped, and notifyDataSetChanged makes the ListView pick up the new
   * contents.
   */
  private void fillAdapter()
  {
    adapter.clearItems();
    for (Component comp : (ArrayList<Component>)stage.listProperties(true))
      if (comp.isPositive())
        adapter.addItem(comp);
    adapter.notifyDataSetChanged();
  }

  /**
   * Removes the old rows first, then adds one row per StringPair: a bold right-aligned label
   * ending in a colon, and the value centred.
   */
  private void buildTable()
  {
    table.removeAllViews();
    // Width 0 with weight 1 on both cells gives the two columns equal shares of the row. The same
    // params object is reused for every cell, and the margins are raw pixels, not dp.
    TableRow.LayoutParams clp = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
    clp.setMargins(2, 0, 2, 0);
    TableLayout.LayoutParams rlp = new TableLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);

    final CircuitElement stg = stage;
    for (StringPair info : (ArrayList<StringPair>)stg.listElements(true))
    {
      TableRow row = new TableRow(this);

      TextView tv = new TextView(this);
      tv.setText(info.first + ":");
      tv.setTypeface(null, Typeface.BOLD);
      tv.setGravity(Gravity.END);
      row.addView(tv, clp);

      tv = new TextView(this);
      tv.setText(info.second);
      tv.setGravity(Gravity.CENTER);
      row.addView(tv, clp);

      table.addView(row, rlp);
    }
  }


  /* View.OnClickListener */

  @Override
  public final void onClick(View v)
  {
    // Matches against the drawable ids given to createDefaultIconButton in onCreate, so those
    // buttons must carry these values as their view ids; any other id is ignored.
    switch (v.getId())
    {
      case R.drawable.ico_help:
        UiHelper.showHelp(this, "help", "reverse");
        break;

      case R.drawable.ico_return:
        finish();
        break;
    }
  }


  /* Activity */

  @Override
  protected final void onCreate(Bundle savedInstanceState)
  {
    // The theme is set before super.onCreate, and the title feature is requested before
    // setContentView, which the framework requires.
    setTheme(TheApp.themeResId());

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    // If the extra is missing, stage is null and buildTable throws a NullPointerException.
    stage = (CircuitElement)getIntent().getSerializableExtra("stage");

    LinearLayout vl = new LinearLayout(this);
    vl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));
    vl.setOrientation(LinearLayout.VERTICAL);

    LinearLayout.LayoutParams vclp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);

    LinearLayout actionBar = new LinearLayout(this);
    actionBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    // Width 0 with weight 1 lets the title take all the space between the two icon buttons.
    LinearLayout.LayoutParams abclp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);

    actionBar.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_return, this));

    TextView tv = new TextView(this);
    tv.setTextAppearance(this, android.R.style.TextAppearance_DialogWindowTitle);
    tv.setText(R.string.TitleInfo);
    tv.setGravity(Gravity.CENTER);
    actionBar.addView(tv, abclp);

    actionBar.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_help, this));

    vl.addView(actionBar, vclp);

    ListView lv = new ListView(this);
    // The adapter is created here but stays empty until fillAdapter runs at the end of onCreate.
    lv.setAdapter(adapter = new StageAdapter());
    lv.setOnItemClickListener(this);

    table = new TableLayout(this);
    table.setStretchAllColumns(true);
    buildTable();

    ScrollView sview = new ScrollView(this);
    sview.addView(table);

    if (TheApp.isOrientationFixed())
    {
      // 2 dp converted to pixels; at a density of 2.0 this gives 4 px, so the two columns end up 8
      // px apart.
      final int MARGIN = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
          2, getResources().getDisplayMetrics());

      LinearLayout hl = new LinearLayout(this);

      LinearLayout lvl;
      lvl = new LinearLayout(this);
      lvl.setOrientation(LinearLayout.VERTICAL);
      lvl.addView(UiHelper.createTitleView(this, stage.kind.toString()));
      lvl.addView(UiHelper.createTitleView(this, getString(R.string.TitleParams)));
      lvl.addView(sview);
      // The margin is set after addView because the params object is only attached to lvl at that
      // point; each addView is given its own params object so the margins stay separate.
      hl.addView(lvl, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
      ((LinearLayout.LayoutParams)lvl.getLayoutParams()).setMargins(0, 0, MARGIN, 0);

      lvl = new LinearLayout(this);
      lvl.setOrientation(LinearLayout.VERTICAL);
      lvl.addView(UiHelper.createTitleView(this, getString(R.string.TitleValues)));
      lvl.addView(lv);
      hl.addView(lvl, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
      ((LinearLayout.LayoutParams)lvl.getLayoutParams()).setMargins(MARGIN, 0, 0, 0);

      // Height 0 with weight 1 makes the side-by-side panes fill everything below the action bar.
      vl.addView(hl, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }
    else
    {
      vl.addView(UiHelper.createTitleView(this, stage.kind.toString()));
      vl.addView(UiHelper.createTitleView(this, getString(R.string.TitleParams)));
      vl.addView(sview, vclp);
      vl.addView(UiHelper.createTitleView(this, getString(R.string.TitleValues)));
      // Only the list is weighted, so the table keeps its natural height and the list takes the
      // rest of the screen.
      vl.addView(lv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }


    setContentView(vl);

    fillAdapter();
  }


  /* AdapterView.OnItemClickListener */

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Positions follow the order in which fillAdapter added the components.
    Component comp = (Component)adapter.getItem(position);
    // The instance is not kept; only the constructor call is relied on.
    new InfoDialogBuilder(this, comp, true);
  }

  /**
   * Holds components in insertion order and uses each position as its item id.
   */
  private final static class StageAdapter extends BaseAdapter
  {
    private final ArrayList items = new ArrayList();

    StageAdapter()
    {
    }

    /**
     * The name and the formatted value, separated by four spaces.
     */
    private String titleOf(Component comp)
    {
      return comp.name + "    " + comp.formatValue();
    }

    /**
     * Joins the detail entries with "; ". An entry prints its first string, then ": " and its
     * second string if it has one, leaving out the colon when the first string is empty. For
     * example {"R","10"}, {"x"}, {"","5"} gives "R: 10; x; 5".
     */
    private String describeParams(Component comp)
    {
      StringBuilder params = new StringBuilder();
      for (String[] info : comp.getDetails())
      {
        if (params.length() != 0)
          params.append("; ");
        params.append(info[0]);

        if (info.length > 1)
        {
          if (info[0].length() > 0)
            params.append(": ");
          params.append(info[1]);
        }
      }
      return params.toString();
    }

    private void addItem(Component comp)
    {
      items.add(comp);
    }

    private void clearItems()
    {
      items.clear();
    }

    @Override
    public final int getCount()
    {
      return items.size();
    }

    @Override
    public final Object getItem(int position)
    {
      return items.get(position);
    }

    @Override
    public final long getItemId(int position)
    {
      return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
      Context context = parent.getContext();
      Component comp = (Component)items.get(position);

      // A recycled view is assumed to be the layout built below: a horizontal row whose first
      // child holds the title and then the parameter text. Any change to that structure must be
      // mirrored here.
      if (convertView != null)
      {
        LinearLayout vl = (LinearLayout)convertView;
        vl = (LinearLayout)vl.getChildAt(0);
        TextView tv = (TextView)vl.getChildAt(0);
        tv.setText(titleOf(comp));
        tv = (TextView)vl.getChildAt(1);
        tv.setText(describeParams(comp));
        return convertView;
      }

      LinearLayout hl = new LinearLayout(context);
      hl.setOrientation(LinearLayout.HORIZONTAL);

      LinearLayout.LayoutParams vclp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
          LayoutParams.WRAP_CONTENT);

      LinearLayout vl = new LinearLayout(context);
      vl.setOrientation(LinearLayout.VERTICAL);

      TextView tv = new TextView(context);
      tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
      tv.setText(titleOf(comp));
      tv.setGravity(Gravity.TOP);
      vl.addView(tv, vclp);

      tv = new TextView(context);
      tv.setTextAppearance(context, android.R.style.TextAppearance_Small);
      tv.setText(describeParams(comp));
      // A single line keeps every row the same height however long the parameter text is.
      tv.setSingleLine(true);
      tv.setGravity(Gravity.BOTTOM);
      vl.addView(tv, vclp);

      hl.addView(vl, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

      // The ">" marker gets its own column, which is only as wide as its content.
      tv = new TextView(context);
      tv.setText(">");
      tv.setGravity(Gravity.CENTER_VERTICAL);
      hl.addView(tv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

      return hl;
    }
  }
}
