/*
 * Edits one switching converter's parameters as a 24-row form and saves them as a key/value entry.
 * onCreate builds a nav bar, a name field and a table whose rows are filled from the "converter"
 * extra or from built-in defaults. collectParams later reads those rows back by fixed index, so
 * the row order in onCreate is the contract between the two methods. On save, onClick checks the
 * name, collects and validates the rows, writes the map through SwitchSpec.saveEntry to the "path"
 * extra and closes the activity. Leaving by back or by the return button asks for confirmation
 * first and saves nothing.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.tools.CalcType;
import com.garsavio.tools.ToolsActivity;

import model.FrequencyUnit;
import model.CurrentUnit;
import model.TimeUnit;
import model.VoltageUnit;
import model.UnitScale;
import model.OhmUnit;
import model.UnitFormatter;
import model.CalcException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import converter.SwitchSpec;
import widgets.UiHelper;

public final class ConverterEditorActivity extends Activity implements View.OnClickListener {
    /**
     * Holds the form rows in the order onCreate adds them, each laid out by createRow as label,
     * input, then unit spinner or placeholder; assigned only at the end of onCreate.
     */
    private TableLayout rowTable;
    /**
     * Converter name field; its trimmed text becomes the entry name on save.
     */
    private EditText nameEdit;

    /**
     * Reads child 2 of the row, which createRow makes a Spinner only for rows given a unit set.
     * Unitless rows such as RtK, RtP, RtM, N and Tr get factor 1, so their text is parsed
     * unscaled. For a row set to kHz, the selected enum's factor is returned and passed to
     * parseOrDefault as the scale.
     */
    private double getUnitFactor(int rowNo) {
        View v = ((TableRow)rowTable.getChildAt(rowNo)).getChildAt(2);
        if (v instanceof Spinner) {
            return ((UnitScale)((Spinner)v).getSelectedItem()).getFactor();
        }
        return 1;
    }

    /**
     * Every row gets exactly three children, so index 1 is always the input and index 2 always
     * exists for getUnitFactor; unitless rows get an empty TextView in that slot. When unitSet is
     * non-null, selection must be one of its constants, because its ordinal becomes the spinner
     * position, e.g. FrequencyUnit.kHz picks that entry of FrequencyUnit.values().
     */
    private TableRow createRow(int strId, String inputValue, Enum<?>[] unitSet, Enum<?> selection) {
        TableRow row = new TableRow(this);
        row.setBaselineAligned(false);
        TextView label = new TextView(this);
        label.setSingleLine(false);
        label.setMaxLines(5);
        label.setText(strId);
        label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        label.setTypeface(null, Typeface.BOLD);
        TextView inputField = UiHelper.createInputField(this, strId);
        inputField.setGravity(Gravity.CENTER_VERTICAL);
        inputField.setText(inputValue);
        // Width 0 with weight 1 gives label and input equal shares of the width left after the
        // spinner, which wraps its content.
        TableRow.LayoutParams p = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        row.addView(label, p);
        row.addView(inputField, p);
        if (unitSet != null) {
            Spinner spinner = new Spinner(this);
            spinner.setAdapter(UiHelper.createArrayAdapter(this, unitSet));
            spinner.setSelected(false);
            spinner.setSelection(selection.ordinal(), false);
            row.addView(spinner, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            row.addView(new TextView(this));
        }
        return row;
    }

    /**
     * Casts child 1 to EditText, so the view returned by UiHelper.createInputField must be one;
     * surrounding spaces are trimmed before parsing.
     */
    private String getRowText(int rowNo) {
        return ((EditText)((TableRow)rowTable.getChildAt(rowNo)).getChildAt(1)).getText().toString().trim();
    }

    /**
     * A plain number is taken in the row's unit, while text with its own prefix or unit is not
     * scaled again. Text that does not parse, including an empty field, yields 0 instead of
     * aborting the whole form.
     */
    private static double parseOrDefault(String val, double scale) {
        try {
            return UnitFormatter.parseScaledValue(val, scale);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * Only nonzero values are stored, so an empty, unparsable or zero field leaves its key out of
     * the saved entry entirely. The scaled number is stored in base units, with a lowercase
     * exponent that UnitFormatter.parseValue reads back.
     */
    private static void putIfNonZero(HashMap<String, String> map, String key, double num) {
        if (num != 0) {
            map.put(key, Double.toString(num).replace('E', 'e'));
        }
    }

    /**
     * Reads rows 0..23 in the exact order onCreate adds them; reordering or inserting a row there
     * shifts every index here. Both validation and the map use the value in base units, e.g.
     * "1.6" with a kHz unit is checked and saved as 1600 Hz. Returns null after showing all
     * collected errors at once.
     */
    private HashMap<String, String> collectParams() {
        ArrayList<String> errors = new ArrayList<>();
        HashMap<String, String> result = new HashMap<>();
        // Each row goes through the same three steps: read its text, scale it by the row's unit,
        // and store it under its key when nonzero. Note that row 16 is stored as gapVen and row 21
        // as N.
        String strMinFsw = getRowText(0);
        double minFswHz = parseOrDefault(strMinFsw, getUnitFactor(0));
        putIfNonZero(result, "minF", minFswHz);
        String strMaxFsw = getRowText(1);
        double maxFswHz = parseOrDefault(strMaxFsw, getUnitFactor(1));
        putIfNonZero(result, "maxF", maxFswHz);
        String strMinVin = getRowText(2);
        double minVin = parseOrDefault(strMinVin, getUnitFactor(2));
        putIfNonZero(result, "minVin", minVin);
        String strMaxVin = getRowText(3);
        double maxVin = parseOrDefault(strMaxVin, getUnitFactor(3));
        putIfNonZero(result, "maxVin", maxVin);
        String strSwI = getRowText(4);
        double swI = parseOrDefault(strSwI, getUnitFactor(4));
        putIfNonZero(result, "swI", swI);
        String strSwR = getRowText(5);
        double swR = parseOrDefault(strSwR, getUnitFactor(5));
        putIfNonZero(result, "swR", swR);
        String strSwV = getRowText(6);
        double swV = parseOrDefault(strSwV, getUnitFactor(6));
        putIfNonZero(result, "swV", swV);
        String strOnTime = getRowText(7);
        double onTime = parseOrDefault(strOnTime, getUnitFactor(7));
        putIfNonZero(result, "OnTime", onTime);
        String strOffTime = getRowText(8);
        double offTime = parseOrDefault(strOffTime, getUnitFactor(8));
        putIfNonZero(result, "OffTime", offTime);
        String strSwVe = getRowText(9);
        double swVe = parseOrDefault(strSwVe, getUnitFactor(9));
        putIfNonZero(result, "swVe", swVe);
        String strVfb = getRowText(10);
        double vfb = parseOrDefault(strVfb, getUnitFactor(10));
        putIfNonZero(result, "Vfb", vfb);
        String strIb = getRowText(11);
        double ib = parseOrDefault(strIb, getUnitFactor(11));
        putIfNonZero(result, "Ib", ib);
        String strInvVfb = getRowText(12);
        double inv_vfb = parseOrDefault(strInvVfb, getUnitFactor(12));
        putIfNonZero(result, "invVfb", inv_vfb);
        String strInvIb = getRowText(13);
        double inv_ib = parseOrDefault(strInvIb, getUnitFactor(13));
        putIfNonZero(result, "invIb", inv_ib);
        String strVen = getRowText(14);
        double ven = parseOrDefault(strVen, getUnitFactor(14));
        putIfNonZero(result, "Ven", ven);
        String strVsh = getRowText(15);
        double vsh = parseOrDefault(strVsh, getUnitFactor(15));
        putIfNonZero(result, "Vsh", vsh);
        String strEnBl = getRowText(16);
        double enBl = parseOrDefault(strEnBl, getUnitFactor(16));
        putIfNonZero(result, "gapVen", enBl);
        String strRen2 = getRowText(17);
        double ren2 = parseOrDefault(strRen2, getUnitFactor(17));
        putIfNonZero(result, "Ren2", ren2);
        String strK = getRowText(18);
        double k = parseOrDefault(strK, getUnitFactor(18));
        putIfNonZero(result, "RtK", k);
        String strP = getRowText(19);
        double p = parseOrDefault(strP, getUnitFactor(19));
        putIfNonZero(result, "RtP", p);
        String strM = getRowText(20);
        double m = parseOrDefault(strM, getUnitFactor(20));
        putIfNonZero(result, "RtM", m);
        String strN = getRowText(21);
        double n = parseOrDefault(strN, getUnitFactor(21));
        putIfNonZero(result, "N", n);
        String strVd = getRowText(22);
        double vd = parseOrDefault(strVd, getUnitFactor(22));
        putIfNonZero(result, "Vd", vd);
        String strTr = getRowText(23);
        double tr = parseOrDefault(strTr, getUnitFactor(23));
        // Validation below uses every parsed value, including those the map left out, so an empty
        // field takes part as 0.
        putIfNonZero(result, "Tr", tr);
        //validation
        if (minFswHz <= 0 || maxFswHz <= 0 || minFswHz > maxFswHz) {
            // Both frequencies must be positive with min not above max, e.g. 100 kHz to 1.6 MHz
            // passes, while 1.6 MHz to 100 kHz or an empty field fails.
            errors.add(getString(R.string.ConvErrFsw));
        }
        // A fixed frequency (min equal to max) needs no RtK; any range needs a positive RtK, so
        // 1.6e6 to 1.6e6 with RtK empty passes while 1e5 to 1.6e6 with RtK empty fails.
        if (minFswHz != maxFswHz && k <= 0) {
            errors.add(getString(R.string.ConvErrRtk));
        }
        if (minVin <= 0 || maxVin <= 0 || minVin > maxVin) {
            errors.add(getString(R.string.ConvErrVin));
        }
        // Zero current and resistance, as from empty fields, are accepted; resistance is capped at
        // 50 after scaling to base units, so "60" with the Ohm unit fails.
        if (swI < 0) {
            errors.add(getString(R.string.ConvErrSwI));
        }
        if (swR < 0 || swR > 50) {
            errors.add(getString(R.string.ConvErrSwR));
        }
        // swV must strictly exceed minVin: the defaults 26 and 3 pass, 3 and 3 fail.
        if (swV <= minVin) {
            errors.add(getString(R.string.ConvErrSwV));
        }
        // An empty on or off time parses to 0 and fails here.
        if (onTime <= 0 || offTime <= 0) {
            errors.add(getString(R.string.ConvErrOnOffTime));
        }
        // Fails only when neither feedback is set: Vfb must be positive or invVfb negative, the
        // same tests onCreate uses to blank those fields. Vfb 0.8 with invVfb empty passes; both
        // empty fails.
        if (vfb <= 0 && inv_vfb >= 0) {
            errors.add(getString(R.string.ConvErrVfb));
        }
        // Ven must lie below minVin, at or above Vsh, and Ven plus gapVen must not exceed minVin.
        // With all three empty and minVin 3 the checks are 0 < 3, 0 >= 0 and 0 <= 3, so they pass;
        // Ven 2.5 with gapVen 1 fails because 3.5 > 3.
        if (ven >= minVin || ven < vsh || ven + enBl > minVin) {
            errors.add(getString(R.string.ConvErrVenVshdnGap));
        }
        // N must be below 1; an empty field gives 0 and passes, while "1" fails.
        if (n >= 1) {
            errors.add(getString(R.string.ConvErrN));
        }
        // Each message is followed by a newline so all errors show one per line in a single
        // dialog; returning null tells onClick not to save.
        if (errors.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, len = errors.size(); i < len; i++) {
                sb.append(errors.get(i)).append('\n');
            }
            UiHelper.showErrorMessage(this, sb.toString());
            return null;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // The activity is left only on OK; Cancel has no listener and just dismisses the dialog,
        // keeping the form as edited.
        final TextView message = new TextView(this);
        message.setText(R.string.MsgExitConfirm);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        new AlertDialog.Builder(this)
            .setIcon(R.mipmap.ico)
            .setTitle(R.string.TitleConfirm)
            .setView(message)
            .setPositiveButton(R.string.BtnTxtOk, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // Calls the superclass's back handling, which this override replaced; calling
                    // this.onBackPressed would open the dialog again.
                    ConverterEditorActivity.super.onBackPressed();
                }
            })
            .setNegativeButton(R.string.BtnTxtCancel, null)
            .show();
    }

    @Override
    protected void onCreate(Bundle savedState) {
        // Theme and the no-title feature are set before super.onCreate and setContentView, since
        // Android requires window features to be requested before content is added.
        setTheme(TheApp.themeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedState);
        // A missing name becomes empty so setSelection below can put the cursor at its end.
        String conv_name = getIntent().getStringExtra("name");
        if (conv_name == null) {
            conv_name = "";
        }
        // Only the buck/zeta file path shows the row at index 9 and changes one default argument;
        // every other path, including none, hides that row.
        boolean isBuckZeta = "buck_zeta_sw.txt".equals(getIntent().getStringExtra("path"));
        SwitchSpec sw = (SwitchSpec)getIntent().getSerializableExtra("converter");
        LinearLayout.LayoutParams fillWrapParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams fillTwoParams = new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        LinearLayout.LayoutParams fillOneParams = new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout nav = new LinearLayout(this);
        // Return and help wrap their icons, while save takes weight 2 and tools and paste weight 1
        // each of the remaining width.
        nav.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_return, this));
        nav.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_save, this), fillTwoParams);
        nav.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_tools, this), fillOneParams);
        nav.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_paste_down_left, this),
            fillOneParams);
        nav.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_help, this));
        layout.addView(nav, fillWrapParams);
        LinearLayout nameLayout = new LinearLayout(this);
        TextView lblName = new TextView(this);
        lblName.setText(R.string.ConvEdLblName);
        lblName.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        lblName.setTypeface(null, Typeface.BOLD);
        nameLayout.addView(lblName);
        nameEdit = new EditText(this);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameEdit.setText(conv_name);
        nameEdit.setSelection(conv_name.length());
        nameLayout.addView(nameEdit, fillTwoParams);
        layout.addView(nameLayout, fillWrapParams);
        TableLayout table = new TableLayout(this);
        try {
            if (sw == null) {
                // Defaults used when no spec was passed in; the only argument that depends on
                // isBuckZeta is -26 for the buck/zeta file and 0 otherwise.
                sw = new SwitchSpec("", "c=1", 3, 26, 1.6e6, 1.6e6, 0.3, 1,
                    26, isBuckZeta ? -26 : 0, 1e-7, 1e-7,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            }
            // Rows are added in the exact order collectParams reads them, from min frequency at
            // index 0 to Tr at 23. The spinner's preset unit is the scale a plain typed number is
            // multiplied by.
            String elem = UnitFormatter.formatHertz(sw.minFosc);
            table.addView(createRow(R.string.ICminF, elem, FrequencyUnit.values(), FrequencyUnit.kHz));
            elem = UnitFormatter.formatHertz(sw.maxFosc);
            table.addView(createRow(R.string.ICmaxF, elem, FrequencyUnit.values(), FrequencyUnit.kHz));
            elem = UnitFormatter.formatVolt(sw.minVin);
            table.addView(createRow(R.string.ICminVin, elem, VoltageUnit.values(), VoltageUnit.V));
            elem = UnitFormatter.formatVolt(sw.maxVin);
            table.addView(createRow(R.string.ICmaxVin, elem, VoltageUnit.values(), VoltageUnit.V));
            elem = UnitFormatter.formatAmpere(sw.iSwitch);
            table.addView(createRow(R.string.ICswI, elem, CurrentUnit.values(), CurrentUnit.A));
            elem = UnitFormatter.formatResistance(sw.rSwitch);
            table.addView(createRow(R.string.ICswR, elem, OhmUnit.values(), OhmUnit.Ohm));
            elem = UnitFormatter.formatVolt(sw.vSwitch);
            table.addView(createRow(R.string.ICswV, elem, VoltageUnit.values(), VoltageUnit.V));
            elem = UnitFormatter.formatSeconds(sw.onTime);
            table.addView(createRow(R.string.ICOnTime, elem, TimeUnit.values(), TimeUnit.ns));
            elem = UnitFormatter.formatSeconds(sw.offTime);
            table.addView(createRow(R.string.ICOffTime, elem, TimeUnit.values(), TimeUnit.ns));
            elem = UnitFormatter.formatVolt(sw.vSwitchNeg);
            table.addView(createRow(R.string.ICswVe, elem, VoltageUnit.values(), VoltageUnit.V));
            if (!isBuckZeta) {
                // Hidden rather than left out so later rows keep their indices; collectParams
                // still reads this row and stores swVe when it is nonzero.
                table.getChildAt(9).setVisibility(View.GONE);
            }
            // Unset optional values show as an empty field, here when not positive; an empty field
            // parses back to 0, which putIfNonZero omits, so unset values stay absent after
            // saving.
            double dval = sw.vfb;
            elem = (dval <= 0) ? "" : UnitFormatter.formatVolt(dval);
            table.addView(createRow(R.string.ICVfb, elem, VoltageUnit.values(), VoltageUnit.V));
            dval = sw.ib;
            elem = (dval <= 0) ? "" : UnitFormatter.formatAmpere(dval);
            table.addView(createRow(R.string.ICIb, elem, CurrentUnit.values(), CurrentUnit.uA));
            dval = sw.invVfb;
            // The inverting values are shown only when negative, so the test is reversed: 0 or a
            // positive value gives an empty field.
            elem = (dval >= 0) ? "" : UnitFormatter.formatVolt(dval);
            table.addView(createRow(R.string.ICinvVfb, elem, VoltageUnit.values(), VoltageUnit.V));
            dval = sw.invIb;
            elem = (dval >= 0) ? "" : UnitFormatter.formatAmpere(dval);
            table.addView(createRow(R.string.ICinvIb, elem, CurrentUnit.values(), CurrentUnit.uA));
            dval = sw.ven;
            elem = (dval <= 0) ? "" : UnitFormatter.formatVolt(dval);
            table.addView(createRow(R.string.ICVen, elem, VoltageUnit.values(), VoltageUnit.V));
            dval = sw.vShutdown;
            elem = (dval <= 0) ? "" : UnitFormatter.formatVolt(dval);
            table.addView(createRow(R.string.ICVsh, elem, VoltageUnit.values(), VoltageUnit.V));
            dval = sw.enableGap;
            elem = (dval <= 0) ? "" : UnitFormatter.formatVolt(dval);
            table.addView(createRow(R.string.ICgapVen, elem, VoltageUnit.values(), VoltageUnit.V));
            dval = sw.ren2;
            elem = (dval <= 0) ? "" : UnitFormatter.formatResistance(dval);
            table.addView(createRow(R.string.ICRen2, elem, OhmUnit.values(), OhmUnit.kOhm));
            dval = sw.rtK;
            elem = (dval <= 0) ? "" : UnitFormatter.formatScientific(dval);
            // No unit set, so createRow adds a placeholder and getUnitFactor returns 1 for this
            // row.
            table.addView(createRow(R.string.ICRtK, elem, null, null));
            dval = sw.rtP;
            elem = (dval <= 0) ? "" : UnitFormatter.formatScientific(dval);
            table.addView(createRow(R.string.ICRtP, elem, null, null));
            dval = sw.rtM;
            elem = (dval <= 0) ? "" : UnitFormatter.formatScientific(dval);
            table.addView(createRow(R.string.ICRtM, elem, null, null));
            dval = sw.efficiency;
            elem = (dval <= 0) ? "" : UnitFormatter.formatScientific(dval);
            table.addView(createRow(R.string.ICN, elem, null, null));
            dval = sw.vd;
            elem = (dval <= 0) ? "" : UnitFormatter.formatVolt(dval);
            table.addView(createRow(R.string.ICVd, elem, VoltageUnit.values(), VoltageUnit.V));
            dval = sw.thermalR;
            elem = (dval <= 0) ? "" : UnitFormatter.formatScientific(dval);
            table.addView(createRow(R.string.ICTr, elem, null, null));
        } catch (CalcException ce) {
            //rows built so far are kept
        }
        // Assigned only after all rows exist, since getRowText and getUnitFactor index into this
        // table.
        rowTable = table;
        ScrollView sv = new ScrollView(this);
        sv.addView(table);
        layout.addView(sv);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        // Cases use the same drawable ids passed when the nav buttons are built in onCreate, so a
        // new button needs a matching case here.
        switch (v.getId()) {
            case R.drawable.ico_return: {
                // Same confirmation as onBackPressed, but OK calls finish directly.
                final TextView message = new TextView(this);
                message.setText(R.string.MsgExitConfirm);
                message.setGravity(Gravity.CENTER_HORIZONTAL);
                new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ico)
                    .setTitle(R.string.TitleConfirm)
                    .setView(message)
                    .setPositiveButton(R.string.BtnTxtOk, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            ConverterEditorActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.BtnTxtCancel, null)
                    .show();
                break;
            }
            case R.drawable.ico_help:
                UiHelper.showHelp(this, "help", "conveditor");
                break;
            case R.drawable.ico_tools: {
                Intent intent = new Intent(this, ToolsActivity.class);
                // Opens ToolsActivity with the calculation chosen by enum name in the "calc"
                // extra.
                intent.putExtra("calc", CalcType.DutyToTime.name());
                startActivity(intent);
                break;
            }
            // Only a plain-text clip is pasted: its first item replaces the whole text of
            // whichever EditText has focus, including the name field, and is selected so the next
            // keystroke overwrites it. Nothing happens if no EditText has focus.
            case R.drawable.ico_paste_down_left: {
                ClipboardManager cb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                if (cb != null && cb.hasPrimaryClip()) {
                    ClipDescription d = cb.getPrimaryClipDescription();
                    if (d != null && d.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        ClipData cd = cb.getPrimaryClip();
                        if (cd != null) {
                            View focused = getCurrentFocus();
                            if (focused instanceof EditText) {
                                EditText ed = (EditText)focused;
                                ed.setText(cd.getItemAt(0).getText().toString());
                                ed.selectAll();
                            }
                        }
                    }
                }
                break;
            }
            case R.drawable.ico_save: {
                String name = nameEdit.getText().toString().trim();
                // The name is checked before the form, so with a bad name only the name error is
                // shown.
                if (SwitchSpec.isInvalidName(name)) {
                    UiHelper.showResourceMessage(this, R.string.ConvErrName);
                    break;
                }
                HashMap<String, String> params = collectParams();
                if (params != null) {
                    try {
                        String path = getIntent().getStringExtra("path");
                        // Without a path nothing is written, yet the activity still finishes as
                        // after a successful save; a write failure instead keeps the form open and
                        // shows the exception message.
                        if (path != null) {
                            SwitchSpec.saveEntry(path, name, params);
                        }
                        finish();
                    } catch (IOException ioe) {
                        UiHelper.showErrorMessage(this, ioe.getMessage());
                    }
                }
                break;
            }
        }
    }

}
