package widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;

import model.Component;

/**
 * Dialog builder to display component information.
 */
public final class InfoDialogBuilder extends AlertDialog.Builder {

    /**
     * Creates and shows a new information dialog for a component.
     * @param context    context to build the dialog in
     * @param component   component to create an information dialog for
     * @param cascadable whether to show the cascade level in the title
     */
    public InfoDialogBuilder(final Context context, final Component component, final boolean cascadable) {
        // The dialog is built and shown from within the constructor, so callers only need to
        // construct it.
        super(context);

        final TableRow.LayoutParams
                param = new TableRow.LayoutParams(0, -2, 1.0f);
        param.setMargins(2, 0, 2, 0);
        TableLayout prop = new TableLayout(context);
        prop.setStretchAllColumns(true);
        prop.addView(this.createRow(context, context.getString(R.string.ICName),
                component.formatValue(), param));
        for (final String[] d : component.getDetails()) {
            // Detail entries with fewer than two strings are skipped. Any strings beyond the first
            // two are ignored.
            if (d.length >= 2) prop.addView(this.createRow(context, d[0], d[1], param));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(prop);
        TextView textView = new TextView(context);
        textView.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
        // The cascade suffix is joined with a non-breaking space, so the word and its level number
        // stay on one line.
        String label = component.name;
        if (cascadable) {
            label += ", " + context.getString(R.string.ElmLblCascade) + "\u00a0" +
                    Integer.toString(component.chartType.stage);
        }
        textView.setText(label);
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        textView.setGravity(Gravity.CENTER);
        this.setCustomTitle(textView).setView(scroll).setPositiveButton(R.string.BtnTxtOk, null);
        this.create().show();
    }

    /**
     * Creates a row for the information table.
     * @param context      application context to create the text views in
     * @param title        title of the property displayed in the first column
     * @param info         value or description of the property displayed in the second column
     * @param layoutParams parameters for the two text views in the row
     * @return a new table row
     */
    private TableRow createRow(Context context, String title, String info,
                               TableRow.LayoutParams layoutParams) {
        TableRow row = new TableRow(context);

        TextView properties = new TextView(context);
        properties.setSingleLine(false);
        properties.setMaxLines(5);
        // An empty title stays empty, so no lone colon appears in the first column.
        properties.setText((title.isEmpty() ? title : title + ":"));
        properties.setGravity(Gravity.END);
        properties.setTypeface(null, Typeface.BOLD);
        row.addView(properties, layoutParams);

        TextView values = new TextView(context);
        values.setSingleLine(false);
        values.setMaxLines(5);
        values.setText(info);
        values.setGravity(Gravity.CENTER);
        row.addView(values, layoutParams);

        return row;
    }
}
