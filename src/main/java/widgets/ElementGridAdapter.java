package widgets;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import model.Entries;

/** Spinner adapter that shows the components as rows of schematics in its drop down list */
public final class ElementGridAdapter extends BaseAdapter implements View.OnClickListener {
    /** Spinner that uses this adapter */
    private final ClickTrackingSpinner host;
    /** Components to place in the cells of the drop down menu */
    private final Entries[] components;
    /** Layout for the schematics in the drop down menu */
    private LinearLayout.LayoutParams cellParams;
    /** Number of components shown in one row of the drop down menu */
    private int itemsPerRow;

    /**
     * Builds this adapter from a list of components and determines the layout.
     * @param components components to display
     * @param host parent view to be notified about events and used to determine maximum element size
     */
    public ElementGridAdapter(final Entries[] components, final ClickTrackingSpinner host) {
        this.components = components;
        this.host = host;
        updateLayout(host.getContext());
    }

    /** Calculates the number of rows needed to show all components with the given number per row */
    private int countPages(final int itemsPerRow) {
        // Ceiling division without floating point. For example, 7 components with 3 per row give 7
        // / 3 = 2, and 2 * 3 < 7, so the result is 3 rows. An itemsPerRow of zero would throw
        // ArithmeticException.
        int rows = components.length / itemsPerRow;
        if (rows * itemsPerRow < components.length) ++rows;
        return rows;
    }

    /**
     * Calculates the row in which the given position is displayed
     * @param position position in the list view (0-based)
     */
    int rowIndex(int position) {
        return position / itemsPerRow;
    }

    /**
     * Updates the layout of the cells based on the display metrics of the given context.
     */
    public void updateLayout(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Cell height is capped at one inch, and on short screens at half the screen height. The
        // unsigned shift halves the pixel count.
        int vertical = Math.min(metrics.heightPixels >>> 1, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_IN, 1, metrics)); // max one inch or half the screen height
        int horizontal = metrics.widthPixels;
        cellParams = new LinearLayout.LayoutParams(-1, vertical);
        int minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, metrics);
        // Columns are how many one-inch cells fit across the current width, at least one. The
        // value is recomputed on every call, so rotating the screen changes it.
        int itemsPerRow = Math.max(1, horizontal / minWidth); // can change in landscape mode!
        itemsPerRow = Math.min(components.length, itemsPerRow); // no more views than are needed for all elements
        // Rebalancing keeps the number of rows and spreads components evenly across them. For
        // example, 7 components with 5 per row need 2 rows, so 7 / 2 rounds up to 4 per row. The
        // last row then holds 3 cells instead of 2. An empty components array makes pages zero and
        // this division throws.
        int pages = countPages(itemsPerRow);
        itemsPerRow = (components.length / pages); // spread the elements evenly over the rows
        if (itemsPerRow * pages < components.length) ++itemsPerRow; // ensure all elements are shown
        this.itemsPerRow = itemsPerRow;
    }

    // list drop down -------------------------------------------------------------------------------------------------

    /** @return number of rows (drop-down view open) or number of components (closed) */
    public int getCount() {
        // While the drop down is open, each position is a whole row of cells. Closed, each
        // position is one component. getItem and getView index components directly, so they assume
        // the closed count.
        if (host.isOpened()) return countPages(itemsPerRow); // return number of rows for the drop down
        else return components.length; // elements are chooseable directly in upper list
    }

    /**
     * Returns a row of cells, each showing the schematic and the name of a component.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        LinearLayout group = new LinearLayout(context);
        final LinearLayout.LayoutParams in = new LinearLayout.LayoutParams(0, -1, 1.0f); // in-group
        final LinearLayout.LayoutParams out = new LinearLayout.LayoutParams(-1, -2); // label

        // Every row gets exactly itemsPerRow cells, so the last row may include empty cells past
        // the end of the array. Those still get an id and a click listener, and onClick filters
        // them out.
        for (int i = position * itemsPerRow, end = i + itemsPerRow; i < end; ++i) {
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            SchematicView schematic = new SchematicView(context, null, false);
            cell.addView(schematic, cellParams);
            TextView text = new TextView(context);
            text.setSingleLine(false);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.addView(text, out);
            cell.setBackgroundDrawable(UiHelper.createOutlineDrawable(
                    text.getTextColors().getDefaultColor(), 1));
            cell.setPadding(1, 1, 1, 1);
            group.addView(cell, in);
            // The view id carries the absolute component index, which onClick reads back to select
            // the component.
            cell.setId(i);
            cell.setOnClickListener(this);

            // Cells beyond the last component stay blank but keep their space, so columns line up
            // across rows.
            if (i < components.length) {
                Entries c = components[i];
                schematic.setSchematic(c.getEntries());
                text.setText(c.toString());
            }
        }

        return group;
    }

    /** @return the data item associated with the specified position in the data set. */
    public Object getItem(int position) {
        return components[position];
    }

    /** @return row id associated with the specified position in the list */
    public long getItemId(int position) {
        return position; // the position is the same as the id
    }

    /** @return view showing the component's name, reusing the given view if present */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    android.R.layout.simple_spinner_item, parent, false);
        }
        ((TextView) convertView).setText(components[position].toString());

        return convertView;
    }

    // OnClick --------------------------------------------------------------------------------------------------------

    public void onClick(View v) {
        int index = v.getId();
        // Ids at or past the array length come from the blank padding cells in the last row.
        if (index < components.length) { // ignore empty part of last drop down row
            host.setSelection(index);
            host.dismiss();
        }
    }
}
