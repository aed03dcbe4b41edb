/*
 * Builds a table with two parts: a fixed header row made from the column labels, and a scrolling
 * body filled one row at a time by addRow. Boolean cells become checkboxes, and other cells become
 * edit fields or plain text depending on isCellEditable. Each body row's view id equals its index,
 * and selection is held in the rows' View selected state. onLayout sets header column widths to
 * match the body whenever the row count changes. Listeners receive row clicks, checkbox toggles
 * and focus loss of edit fields.
 */
package widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;

public class SelectableTable extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

    /**
     * Decides whether a click changes the selection, and whether new rows get the state selector
     * background and become focusable and clickable.
     */
    private boolean rowSelectionEnabled = true;
    /**
     * These three arrays are sized to the header column count and indexed by column; cells past
     * the header columns use default values instead.
     */
    private final boolean[] singleLineFlags;
    private final int[]     gravities;
    private final float[]   columnWeights;
    private final TableLayout rowTable, headerTable;
    private final ScrollView  scrollView;

    /**
     * headerColumns is the number of labels. lastChildCount is the body row count at the last
     * header alignment; setting it to 0 makes the next onLayout realign.
     */
    private int headerColumns, lastChildCount = 0;
    /**
     * Receives the clicked row, null after clearRows, or the removed row if that row was selected.
     */
    private View.OnClickListener rowSelectionListener = null;
    /**
     * Receives the checkbox on a toggle, or the edit field when it loses focus.
     */
    private View.OnClickListener changeListener = null;
    /**
     * Subtracted from the measured width before it is split among the header columns.
     */
    private float reservedWidth = 0;

    public SelectableTable(Context context, Object[] columns) {
        super(context);

        setOrientation(VERTICAL);
        // A weight of 1 lets the table take the space left in its parent.
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
        setLayoutParams(params);

        TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        TableLayout    header = new TableLayout(context);
        header.setLayoutParams(tableLayoutParams);
        TableRow    headings = new TableRow(context);
        headings.setGravity(Gravity.CENTER);
        headings.setFocusable(true);
        headings.setFocusableInTouchMode(false);
        headings.setClickable(true);
        for (Object col : columns) {
            TextView tv = new TextView(context);
            tv.setText(col.toString());
            tv.setTypeface(null, Typeface.BOLD);
            // The border is drawn in the label's default text color, so it follows the theme.
            tv.setBackgroundDrawable(createBorderDrawable(tv.getTextColors().getDefaultColor()));
            tv.setPadding(1, 1, 1, 1);
            tv.setGravity(Gravity.CENTER);
            headings.addView(tv);
            TableRow.LayoutParams tvParam = (TableRow.LayoutParams) tv.getLayoutParams();
            // Filling the row height makes every header border as tall as the tallest label.
            tvParam.height = LayoutParams.FILL_PARENT;
            tv.setLayoutParams(tvParam);
        }
        header.addView(headings);
        header.setStretchAllColumns(true);
        header.setShrinkAllColumns(true);
        headerTable = header;
        addView(headerTable);

        rowTable = new TableLayout(context);
        rowTable.setLayoutParams(tableLayoutParams);
        rowTable.setStretchAllColumns(true);
        rowTable.setShrinkAllColumns(true);
        singleLineFlags = new boolean[columns.length];
        gravities = new int[columns.length];
        columnWeights = new float[columns.length];
        headerColumns = columns.length;

        scrollView = new ScrollView(context);
        scrollView.setLayoutParams(tableLayoutParams);
        // Only the body scrolls, so the header stays in view.
        scrollView.addView(rowTable);
        addView(scrollView);
    }

    private static Drawable createBorderDrawable(int color) {
        ShapeDrawable borderDrawable = new ShapeDrawable(new RectShape());
        borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
        borderDrawable.getPaint().setStrokeWidth(1);
        borderDrawable.getPaint().setColor(color);
        return borderDrawable;
    }

    private static Drawable createInsetBorderDrawable(int color) {
        Drawable borderDrawable = createBorderDrawable(color);
        // Negative top and bottom insets stretch the border one pixel past the cell's top and
        // bottom edges.
        return new InsetDrawable(borderDrawable, 0, -1, 0, -1);
    }

    private static StateListDrawable getRowStateSelector() {

        // StateListDrawable uses the first state that matches, so pressed wins over selected,
        // selected wins over focused, and the wild card comes last. Light themes invert the shades
        // used by the other themes.
        StateListDrawable r = new StateListDrawable();

        switch (TheApp.currentThemeName()) {
        case "Light":
        case "HoloLight":
        case "MaterialLight":
            r.addState(new int[]{ android.R.attr.state_pressed }, new ColorDrawable(Color.DKGRAY));
            r.addState(new int[]{ android.R.attr.state_selected }, new ColorDrawable(Color.LTGRAY));
            r.addState(new int[]{ android.R.attr.state_focused }, createBorderDrawable(Color.LTGRAY));
            r.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
            break;
        default:
            r.addState(new int[]{ android.R.attr.state_pressed }, new ColorDrawable(Color.LTGRAY));
            r.addState(new int[]{ android.R.attr.state_selected }, new ColorDrawable(Color.DKGRAY));
            r.addState(new int[]{ android.R.attr.state_focused }, createBorderDrawable(Color.DKGRAY));
            r.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
            break;
        }
        return r;
    }

    private void scrollBodyTo(final int x, final int y) {
        // Posting defers the scroll to the UI thread's queue instead of running it during the
        // current call.
        post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(x, y);
            }
        });
    }

    private final class SelectableRow extends TableRow implements View.OnClickListener {

        public SelectableRow(Context context) {
            super(context);
            setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The row id is its index, because addRow and removeRow keep ids equal to positions.
            if (rowSelectionEnabled) {
                setRowSelection(view.getId());
            }
            if (rowSelectionListener != null) {
                rowSelectionListener.onClick(view);
            }
        }
    }

    public void addRow(Object[] row) {
        Context context = getContext();
        // The index the new row will take, which is passed to isCellEditable.
        int rowId = rowTable.getChildCount();
        TableRow r = new SelectableRow(context);
        r.setGravity(Gravity.CENTER);
        // Comes from the last measure pass, so it is 0 before the table has been measured.
        float rowWidth = rowTable.getMeasuredWidth();
        if (headerColumns < row.length) {
            // With the weight sum set to the width in pixels, weights act as pixel widths. For
            // example, with width 600, reservedWidth 0 and 3 header columns, an unweighted text
            // cell gets weight 200.
            r.setWeightSum(rowWidth);
        }
        for (int i = 0; i < row.length; i++) {
            Object cell = row[i];
            float colWeight = i < headerColumns ? columnWeights[i] : 0;
            TextView tvCell;
            if (cell instanceof Boolean) {
                CheckBox cb = new CheckBox(context);
                tvCell = cb;
                cb.setChecked((Boolean) cell);
                cb.setEnabled(isCellEditable(rowId, i));
                cb.setPadding(1, 1, 1, 1);
                // The cell id is its column index, so a listener that gets this view can find the
                // column.
                cb.setId(i);
                cb.setOnCheckedChangeListener(this);
                r.addView(cb);
                TableRow.LayoutParams cbParam = (TableRow.LayoutParams) cb.getLayoutParams();
                cbParam.gravity = Gravity.CENTER_HORIZONTAL;
                // A checkbox gets a weight only when its column has one set, whatever the row
                // length.
                if (colWeight > 0) {
                    cbParam.width = 0;
                    cbParam.weight = colWeight;
                }
            } else {
                if (isCellEditable(rowId, i)) {
                    tvCell = new EditText(context);
                    // Edit fields report focus loss to changeListener through onFocusChange.
                    tvCell.setOnFocusChangeListener(this);
                } else {
                    tvCell = new TextView(context);
                }
                if (cell != null) {
                    tvCell.setText(cell.toString());
                }
                tvCell.setGravity(Gravity.CENTER_VERTICAL);
                tvCell.setPadding(1, 1, 1, 1);
                tvCell.setId(i);
                tvCell.setBackgroundDrawable(createInsetBorderDrawable(tvCell.getTextColors().getDefaultColor()));
                tvCell.setSingleLine(i < headerColumns && singleLineFlags[i]);
                tvCell.setGravity(i < headerColumns ? gravities[i] : Gravity.NO_GRAVITY);
                r.addView(tvCell);
                TableRow.LayoutParams tvParam = (TableRow.LayoutParams) tvCell.getLayoutParams();
                tvParam.height = LayoutParams.FILL_PARENT;
                // With more cells than header columns, cells share the measured width by weight.
                if (headerColumns < row.length) {
                    tvParam.width = 0;
                    float width = colWeight > 0 ? colWeight : ((rowWidth - reservedWidth) / headerColumns);
                    tvParam.weight = width;
                }
            }
            // Assigns the changed params again so the cell picks up its new width, weight and
            // height.
            tvCell.setLayoutParams((TableRow.LayoutParams) tvCell.getLayoutParams());
        }
        r.setId(rowTable.getChildCount());
        if (rowSelectionEnabled) {
            r.setBackgroundDrawable(getRowStateSelector());
        }
        r.setFocusable(rowSelectionEnabled);
        r.setClickable(rowSelectionEnabled);
        rowTable.addView(r);
    }


    /**
     * Counts the labels in the header row, not the body cells.
     */
    public final int getColumnCount() {
        return ((TableRow) headerTable.getChildAt(0)).getChildCount();
    }

    public final int getRowCount() {
        return rowTable.getChildCount();
    }

    public final int getSelectedRow() {

        // Scans from the last row, so the highest selected index is returned, or -1 if no row is
        // selected.
        for (int rowId = rowTable.getChildCount(); rowId-- > 0; ) {
            if (rowTable.getChildAt(rowId).isSelected()) {
                return rowId;
            }
        }
        return -1;
    }

    public final Object getCellValue(int row, int col) {
        // Returns a Boolean for a checkbox and a String for any other cell; row and col must be in
        // range.
        View c = ((TableRow) rowTable.getChildAt(row)).getChildAt(col);
        if (c instanceof CheckBox) {
            return ((CheckBox) c).isChecked();
        }
        return ((TextView) c).getText().toString();
    }

    /**
     * Hook for subclasses. It is read only while addRow builds a row, so rows already added keep
     * their cell types.
     */
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    public final void clearRows() {
        rowTable.removeAllViews();
        if (rowSelectionListener != null) {
            // null tells the listener that no row remains.
            rowSelectionListener.onClick(null);
        }
        lastChildCount = 0;
    }

    public final void removeRow(int rowIndex) {
        // The reference is kept so the selected check can run after the row is removed.
        View r = rowTable.getChildAt(rowIndex);
        rowTable.removeViewAt(rowIndex);
        // Renumbers the following rows so each id still equals its index.
        for (int i = rowIndex, n = rowTable.getChildCount(); i < n; i++) {
            rowTable.getChildAt(i).setId(i);
        }
        if (r.isSelected() && (rowSelectionListener != null)) {
            rowSelectionListener.onClick(r);
        }
    }

    public final void scrollToRow(int row, int col) {
        View r = rowTable.getChildAt(row);
        // Leaves one row height above the target. For example, top 500 and height 50 scroll to y
        // 450.
        scrollBodyTo(0, r.getTop() - r.getHeight());
    }

    public final void setCellValue(int row, int col, Object value) {
        // A Boolean for a cell that is not a checkbox is ignored. Any other value is written as
        // text and must not be null.
        if (value instanceof Boolean) {
            View c = ((TableRow) rowTable.getChildAt(row)).getChildAt(col);
            if (c instanceof CheckBox) {
                ((CheckBox) c).setChecked((Boolean) value);
            }
        } else {
            ((TextView) ((TableRow) rowTable.getChildAt(row)).getChildAt(col)).setText(value.toString());
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (changeListener != null) {
            changeListener.onClick(compoundButton);
        }
    }

    @Override
    protected final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lastChildCount = 0;  // Force redraw
        // lastChildCount is now 0, so this layout pass realigns the header for any non-empty body.
        requestLayout();
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Only focus loss is reported, so a finished edit fires once.
        if (!hasFocus && (changeListener != null)) {
            changeListener.onClick(view);
        }
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        TableLayout rowTable = this.rowTable;
        int rowCount = rowTable.getChildCount();
        // Realigns only when the row count changed and is nonzero; editing cell contents does not
        // trigger it.
        if ((rowCount != lastChildCount) && (rowCount != 0)) {
            lastChildCount = rowCount;
            // Make header column widths better match body column widths
            int tableWidth = rowTable.getMeasuredWidth();
            // Every body row needs at least this many cells, or getChildAt returns null below.
            int colCount = getColumnCount();
            float[] colWidths = new float[colCount];
            for (int row = 0; row < rowCount; row++) {
                TableRow tr = (TableRow) rowTable.getChildAt(row);
                if (headerColumns < colCount) {
                    tr.setWeightSum(tableWidth);
                    for (int col = 0; col < colCount; col++) {
                        float weight = columnWeights[col] > 0 ? columnWeights[col] : ((tableWidth - reservedWidth) / headerColumns);
                        colWidths[col] = weight;
                    }
                }
                for (int col = 0; col < colCount; col++) {
                    View cell = tr.getChildAt(col);
                    TableRow.LayoutParams cellParam = (TableRow.LayoutParams) cell.getLayoutParams();
                    if (headerColumns < colCount) {
                        cellParam.width = 0;
                        cellParam.weight = colWidths[col];
                        cell.setLayoutParams(cellParam);
                    } else {
                        // Keeps the widest cell of each column across all rows. For example,
                        // widths 80 and 120 leave 120.
                        float width = cell.getWidth();
                        if (width > colWidths[col]) {
                            colWidths[col] = width;
                        }
                    }
                }
            }
            TableLayout headerTable = this.headerTable;
            for (int row = 0, n = headerTable.getChildCount(); row < n; row++) {
                TableRow headerRow = (TableRow) headerTable.getChildAt(row);
                if (headerColumns < colCount) {
                    headerRow.setWeightSum(tableWidth);
                }
                for (int col = 0; col < colCount; col++) {
                    TableRow.LayoutParams cp = (TableRow.LayoutParams) headerRow.getChildAt(col).getLayoutParams();
                    if (headerColumns < colCount) {
                        cp.width = 0;
                        cp.weight = colWidths[col];
                    } else {
                        // Each header cell is fixed to the widest body cell in its column.
                        cp.width = (int) colWidths[col];
                    }
                }
            }

            // The header's relayout is posted so it runs in a later layout pass with the new
            // widths.
            post(new Runnable() {
                @Override
                public void run() {
                    headerTable.requestLayout();
                }
            });
        }
    }

    /**
     * Affects only existing rows. It replaces this table's own focus listener on edit fields, so
     * changeListener no longer hears their focus loss.
     */
    public final void setCellOnFocusChangeListener(OnFocusChangeListener listener) {
        TableLayout rowTable = this.rowTable;
        for (int i = 0, nRows = rowTable.getChildCount(); i < nRows; i++) {
            TableRow tr = (TableRow) rowTable.getChildAt(i);
            for (int col = 0, nCols = tr.getChildCount(); col < nCols; col++) {
                tr.getChildAt(col).setOnFocusChangeListener(listener);
            }
        }
    }

    public final void setChangeListener(View.OnClickListener listener) {
        changeListener = listener;
    }

    public final void setRowSelection(int rowId) {

        // Clears every row first, so at most one row stays selected; rowId must be in range.
        for (int i = rowTable.getChildCount(); i-- > 0; ) {
            rowTable.getChildAt(i).setSelected(false);
        }
        rowTable.getChildAt(rowId).setSelected(true);
    }

    public final void setRowSelectionEnable(boolean state) {
        rowSelectionEnabled = state;
        TableLayout table = rowTable;
        // Updates existing rows, but does not add or remove their selector backgrounds.
        for (int row = table.getChildCount(); row-- > 0; ) {
            View r = table.getChildAt(row);
            r.setFocusable(state);
            r.setFocusableInTouchMode(state);
            r.setClickable(state);
        }
    }

    public final void setRowSelectionListener(final View.OnClickListener listener) {
        rowSelectionListener = listener;
    }
}
