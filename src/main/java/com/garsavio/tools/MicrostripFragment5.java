/*
 * A calculator screen for a coupled microstrip pair: three closed-form equations relate impedance,
 * trace width and trace clearance to dielectric thickness, dielectric constant and trace
 * thickness. Exactly one of impedance, width and clearance is the read-only result, chosen by
 * three arrow toggles. Each positive edit to a focused field updates the matching field and then
 * calls recalculate, which solves for the selected result and writes it back. A radio group
 * switches lengths between microns and mils, with the updating flag suppressing the text watcher
 * while the converted values are written.
 */
package com.garsavio.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garsavio.circuitcalculator.R;

import java.util.ArrayList;

import drawing.Dimension;
import drawing.RoundRect;
import drawing.Shape;
import drawing.TextLabel;
import widgets.SchematicView;
import widgets.UiHelper;
import model.UnitFormatter;

/**
 * Microstrip pair calculator.
 * Allows solving for impedance, trace width, or spacing clearance.
 */
public final class MicrostripFragment5 extends BaseToolFragment
        implements TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Editable input type, copied from impedanceEdit before any field is made read-only; it is
     * restored on a field when it stops being the result.
     */
    private int inputType = 0;

    /**
     * Defaults are mutually consistent: computeImpedance(t=35, s=100, h=100, w=120, er=4.3) gives
     * 91.48, so the first screen needs no recalculation.
     */
    private double impedance = 91.48;
    private double width = 120.0;
    private double clearance = 100.0;
    private double dielectricThickness = 100.0;
    private double dielectricConstant = 4.3;
    private double traceThickness = 35.0;

    private EditText dielectricThicknessEdit;
    private EditText dielectricConstEdit;
    private EditText traceThicknessEdit;
    private EditText impedanceEdit;
    private EditText clearanceEdit;
    private EditText widthEdit;

    private ToggleButton impedanceToggle;
    private ToggleButton widthToggle;
    private ToggleButton clearanceToggle;

    /**
     * True while a unit switch rewrites the length fields, so afterTextChanged ignores those
     * writes instead of treating them as user input.
     */
    private boolean updating = false;
    private boolean milUnits = false;

    /**
     * Only the branch for the checked toggle runs; if no toggle is checked, nothing changes. Any
     * guard or solver failure, including NaN, which fails every "> 0" test, leaves resultText
     * empty and blanks the result field rather than showing a stale value.
     */
    private void recalculate() {
        String resultText = "";
        
        if (impedanceToggle.isChecked()) {
            if (clearance > 0 && width > 0 && dielectricThickness > 0 && dielectricConstant > 0 && traceThickness > 0) {
                // Worked default: 88.75/sqrt(5.77)=36.95, ln(597/131)=1.517, product 56.04,
                // shielding 1-0.48*e^-0.96=0.816, so Z=56.04*2*0.816=91.48.
                double Z = computeImpedance(traceThickness, clearance, dielectricThickness, width,
                        dielectricConstant);
                if (Z > 0) {
                    impedance = Z;
                    resultText = UnitFormatter.formatScientific(impedance);
                }
            }
            // setText fires afterTextChanged, which only acts when this field has focus.
            impedanceEdit.setText(resultText);
        } else if (widthToggle.isChecked()) {
            if (clearance > 0 && dielectricThickness > 0 && dielectricConstant > 0 && traceThickness > 0 && impedance > 0) {
                // A result of zero or below, which happens when the thickness correction exceeds
                // the solved width, is rejected by the check below.
                double w = solveWidth(traceThickness, clearance, dielectricThickness, dielectricConstant, impedance);
                if (w > 0) {
                    width = w;
                    resultText = UnitFormatter.formatScientific(width);
                }
            }
            widthEdit.setText(resultText);
        } else if (clearanceToggle.isChecked()) {
            // This tests width, the input solveClearance uses, rather than clearance, the value
            // being solved.
            if (width > 0 && dielectricThickness > 0 && dielectricConstant > 0 && traceThickness > 0 && impedance > 0) {
                double c = solveClearance(traceThickness, dielectricThickness, width, dielectricConstant, impedance);
                if (c > 0) {
                    clearance = c;
                    resultText = UnitFormatter.formatScientific(clearance);
                }
            }
            clearanceEdit.setText(resultText);
        }
    }

    /**
     * Inverts computeImpedance for s: 2.0833 is 1/0.48 and 85.2 is 2*0.48*88.75, so inner equals
     * e^(-0.96 s/h). With the defaults, inner=2.0833-1.7005=0.3828, and -104.17*ln(0.3828) gives
     * s=100. Returns -1 when the log argument or inner is not positive, and recalculate rejects
     * that value.
     */
    private static double solveClearance(double t, double h, double w, double er, double z0) {
        double term1 = 5.97 * h / (t + 0.8 * w);
        // The negated comparison also catches NaN, for example 0/0 when h, t and w are all zero.
        if (!(term1 > 0)) return -1;
        double term2 = Math.log(term1);
        double term3 = term2 * 85.2;
        double term4 = z0 * Math.sqrt(er + 1.47) / term3;
        double inner = 2.0833333333333335 - term4;
        // inner <= 0 means the requested impedance is unreachable at any clearance for this width,
        // since the shielding factor cannot exceed 1.
        if (!(inner > 0)) return -1;
        return h / -0.96 * Math.log(inner);
    }

    /**
     * Inverts computeImpedance for w: 0.56338 is 100/177.5, undoing the doubled 88.75 factor, and
     * 7.4625 is 5.97/0.8. With the defaults, 746.25*e^(123.8/-81.62)=163.75, and subtracting
     * 1.25*35 gives w=120.
     */
    private static double solveWidth(double t, double s, double h, double er, double z0) {
        double z0_sqrt = z0 * 0.5633802816901409 * Math.sqrt(er + 1.47);
        double exp_term = Math.exp(s * -0.96 / h);
        double w = 7.4625 * h * Math.exp(z0_sqrt / (exp_term * 48.0 - 100.0));
        // Removes the 1.25*t thickness correction that computeImpedance folds in as 0.8w+t.
        return w - t * 1.25;
    }

    /**
     * Single-trace term (88.75/sqrt(er+1.47))*ln(5.97h/(0.8w+t)) is doubled and scaled by
     * 1-0.48*e^(-0.96 s/h). When 5.97h is smaller than 0.8w+t, the log is negative and so is Z.
     */
    private static double computeImpedance(double t, double s, double h, double w, double er) {
        double term1 = 88.75 / Math.sqrt(er + 1.47);
        double term2 = 5.97 * h / (0.8 * w + t);
        double term3 = Math.log(term2);
        double z0_unshielded = term1 * term3;
        double sh = s * -0.96 / h;
        double shielding_factor = 1.0 - Math.exp(sh) * 0.48;
        return z0_unshielded * 2.0 * shielding_factor;
    }

    /**
     * Parses the field, converts it with milsToMicrons, rewrites the field with the converted
     * number and returns it. A parse failure returns 0 and leaves the text untouched;
     * recalculate's positivity guards then reject that 0.
     */
    private static double readMillimetres(EditText edit) {
        try {
            double metersValue = UnitFormatter.parseValue(edit.getText().toString());
            double millimetersValue = UnitFormatter.milsToMicrons(metersValue);
            edit.setText(UnitFormatter.formatScientific(millimetersValue));
            // setText drops the selection, so a focused field is reselected to let the next
            // keystroke replace the whole value.
            if (edit.isFocused()) edit.selectAll();
            return millimetersValue;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Mirror of readMillimetres, converting with micronsToMils.
     */
    private static double readMils(EditText edit) {
        try {
            double metersValue = UnitFormatter.parseValue(edit.getText().toString());
            double milsValue = UnitFormatter.micronsToMils(metersValue);
            edit.setText(UnitFormatter.formatScientific(milsValue));
            if (edit.isFocused()) edit.selectAll();
            return milsValue;
        } catch (Exception ignored) {
            return 0;
        }
    }

    // TextWatcher implementation
    @Override
    public void afterTextChanged(Editable s) {
        // Unit switches rewrite focused fields too, and without this guard each rewrite would
        // recompute.
        if (updating) return;

        // Only the focused field counts, so writes made by recalculate, resetDefaults or the
        // toggles to unfocused fields never loop back. Non-positive and unparsable text is
        // ignored, which keeps the last good value, so partial input such as "0." does not clear
        // anything.
        try {
            if (s == impedanceEdit.getEditableText() && impedanceEdit.isFocused()) {
                double value = UnitFormatter.parseValue(s.toString());
                if (value > 0) {
                    impedance = value;
                    recalculate();
                }
            } else if (s == widthEdit.getEditableText() && widthEdit.isFocused()) {
                double value = UnitFormatter.parseValue(s.toString());
                if (value > 0) {
                    width = value;
                    recalculate();
                }
            } else if (s == clearanceEdit.getEditableText() && clearanceEdit.isFocused()) {
                double value = UnitFormatter.parseValue(s.toString());
                if (value > 0) {
                    clearance = value;
                    recalculate();
                }
            } else if (s == dielectricThicknessEdit.getEditableText() && dielectricThicknessEdit.isFocused()) {
                double value = UnitFormatter.parseValue(s.toString());
                if (value > 0) {
                    dielectricThickness = value;
                    recalculate();
                }
            } else if (s == dielectricConstEdit.getEditableText() && dielectricConstEdit.isFocused()) {
                double value = UnitFormatter.parseValue(s.toString());
                if (value > 0) {
                    dielectricConstant = value;
                    recalculate();
                }
            } else if (s == traceThicknessEdit.getEditableText() && traceThicknessEdit.isFocused()) {
                double value = UnitFormatter.parseValue(s.toString());
                if (value > 0) {
                    traceThickness = value;
                    recalculate();
                }
            }
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // Tool fragment implementation
    @Override
    void resetDefaults() {
        // Impedance and dielectric constant have no length unit and share one default in both unit
        // systems.
        impedance = 91.48;
        dielectricConstant = 4.3;
        
        if (milUnits) {
            // The micron defaults divided by 25.4: for example, 120/25.4=4.724 and 35/25.4=1.378.
            width = 4.724;
            clearance = 3.937;
            dielectricThickness = 3.937;
            traceThickness = 1.378;
        } else {
            width = 120.0;
            clearance = 100.0;
            dielectricThickness = 100.0;
            traceThickness = 35.0;
        }

        dielectricThicknessEdit.setText(UnitFormatter.formatScientific(dielectricThickness));
        dielectricConstEdit.setText(UnitFormatter.formatScientific(dielectricConstant));
        traceThicknessEdit.setText(UnitFormatter.formatScientific(traceThickness));
        impedanceEdit.setText(UnitFormatter.formatScientific(impedance));
        widthEdit.setText(UnitFormatter.formatScientific(width));
        clearanceEdit.setText(UnitFormatter.formatScientific(clearance));
        // When impedanceToggle is not already checked, this fires onCheckedChanged and makes
        // impedance the read-only result again.
        impedanceToggle.setChecked(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Detached so that the setChecked calls below do not re-enter this handler for the other
        // toggles.
        clearanceToggle.setOnCheckedChangeListener(null);
        impedanceToggle.setOnCheckedChangeListener(null);
        widthToggle.setOnCheckedChangeListener(null);

        // The pressed toggle stays checked and its field becomes the read-only result
        clearanceToggle.setChecked(buttonView == clearanceToggle);
        // The selected toggle is made unclickable, so the user can only change the result by
        // pressing another toggle, never clear it. No recalculation happens here; the new result
        // field updates on the next accepted edit.
        clearanceToggle.setClickable(buttonView != clearanceToggle);
        if (buttonView != clearanceToggle) {
            // Restoring the saved input type also restores a key listener that an earlier
            // setKeyListener(null) removed.
            clearanceEdit.setInputType(inputType);
        } else {
            clearanceEdit.setKeyListener(null);
        }

        impedanceToggle.setChecked(buttonView == impedanceToggle);
        impedanceToggle.setClickable(buttonView != impedanceToggle);
        if (buttonView != impedanceToggle) {
            impedanceEdit.setInputType(inputType);
        } else {
            impedanceEdit.setKeyListener(null);
        }

        widthToggle.setChecked(buttonView == widthToggle);
        widthToggle.setClickable(buttonView != widthToggle);
        if (buttonView != widthToggle) {
            widthEdit.setInputType(inputType);
        } else {
            widthEdit.setKeyListener(null);
        }

        // Reattached only after all three states are settled, leaving exactly one toggle checked.
        clearanceToggle.setOnCheckedChangeListener(this);
        impedanceToggle.setOnCheckedChangeListener(this);
        widthToggle.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updating = true;
        // Button ids are the string resource ids assigned in onCreateView. Only the four length
        // fields are converted, and recalculate is not called, because the geometry is unchanged.
        if (checkedId == R.string.LblMil) {
            milUnits = true;
            clearance = readMils(clearanceEdit);
            dielectricThickness = readMils(dielectricThicknessEdit);
            width = readMils(widthEdit);
            traceThickness = readMils(traceThicknessEdit);
        } else if (checkedId == R.string.LblUm) {
            milUnits = false;
            clearance = readMillimetres(clearanceEdit);
            dielectricThickness = readMillimetres(dielectricThicknessEdit);
            width = readMillimetres(widthEdit);
            traceThickness = readMillimetres(traceThicknessEdit);
        }
        updating = false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        // Matches the micron radio button that starts checked.
        milUnits = false;
        RadioGroup unitsGroup = new RadioGroup(context);
        unitsGroup.setOrientation(LinearLayout.HORIZONTAL);

        RadioButton umRadioButton = new RadioButton(context);
        umRadioButton.setText(R.string.LblUm);
        umRadioButton.setChecked(true);
        umRadioButton.setId(R.string.LblUm);
        unitsGroup.addView(umRadioButton);

        RadioButton milRadioButton = new RadioButton(context);
        milRadioButton.setText(R.string.LblMil);
        milRadioButton.setId(R.string.LblMil);
        unitsGroup.addView(milRadioButton);

        dielectricThicknessEdit = UiHelper.createInputField(context, 1);
        dielectricConstEdit = UiHelper.createInputField(context, 2);
        CheckBox eqFitBox = new CheckBox(context);
        eqFitBox.setText(R.string.CalcLblSimpleEq);
        eqFitBox.setChecked(true);
        eqFitBox.setEnabled(false);

        traceThicknessEdit = UiHelper.createInputField(context, 3);
        impedanceEdit = UiHelper.createInputField(context, 4);
        clearanceEdit = UiHelper.createInputField(context, 5);
        widthEdit = UiHelper.createInputField(context, 6);

        // Read before resetDefaults runs, while no field has yet had its key listener removed.
        inputType = impedanceEdit.getInputType();

        clearanceToggle = BaseToolFragment.createArrowToggle(context);
        impedanceToggle = BaseToolFragment.createArrowToggle(context);
        widthToggle = BaseToolFragment.createArrowToggle(context);

        // Attached before resetDefaults so its impedanceToggle.setChecked(true) sets up the result
        // field.
        clearanceToggle.setOnCheckedChangeListener(this);
        impedanceToggle.setOnCheckedChangeListener(this);
        widthToggle.setOnCheckedChangeListener(this);

        resetDefaults();
        // Set after the micron button is checked, so start-up triggers no unit conversion.
        unitsGroup.setOnCheckedChangeListener(this);

        // Attached after resetDefaults, so the default texts do not trigger the watcher.
        dielectricThicknessEdit.addTextChangedListener(this);
        traceThicknessEdit.addTextChangedListener(this);
        dielectricConstEdit.addTextChangedListener(this);
        impedanceEdit.addTextChangedListener(this);
        clearanceEdit.addTextChangedListener(this);
        widthEdit.addTextChangedListener(this);

        LinearLayout unitsLayout = new LinearLayout(context);
        unitsLayout.addView(unitsGroup, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        unitsLayout.addView(eqFitBox);

        TableLayout formLayout = new TableLayout(context);
        TableRow.LayoutParams toggleParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        int margin = BaseToolFragment.dpToPx(context, 2.0F);
        toggleParams.setMargins(margin, 0, margin, 0);

        // One weight-1 params object is shared by every edit field, so the edit columns split the
        // spare row width equally.
        TableRow.LayoutParams editParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);

        // Row 1: Impedance and Die. Thickness
        TableRow row1 = new TableRow(context);
        TextView zLabel = new TextView(context);
        zLabel.setText(R.string.CalcLblImp);
        zLabel.setGravity(Gravity.END);
        row1.addView(zLabel);
        row1.addView(impedanceToggle, toggleParams);
        row1.addView(impedanceEdit, editParams);

        TextView hLabel = new TextView(context);
        hLabel.setText(R.string.CalcLblDielectricThickness);
        hLabel.setGravity(Gravity.END);
        row1.addView(hLabel);
        row1.addView(dielectricThicknessEdit, editParams);
        formLayout.addView(row1);

        // Row 2: Width and Die. Const
        TableRow row2 = new TableRow(context);
        TextView wLabel = new TextView(context);
        wLabel.setText(R.string.CalcLblWidthW);
        wLabel.setGravity(Gravity.END);
        row2.addView(wLabel);
        row2.addView(widthToggle, toggleParams);
        row2.addView(widthEdit, editParams);

        TextView erLabel = new TextView(context);
        erLabel.setText(R.string.CalcLblDielectricConst);
        erLabel.setGravity(Gravity.END);
        row2.addView(erLabel);
        row2.addView(dielectricConstEdit, editParams);
        formLayout.addView(row2);

        // Row 3: Clearance and Trace Thickness
        TableRow row3 = new TableRow(context);
        TextView sLabel = new TextView(context);
        sLabel.setText(R.string.CalcLblClearanceS);
        sLabel.setGravity(Gravity.END);
        row3.addView(sLabel);
        row3.addView(clearanceToggle, toggleParams);
        row3.addView(clearanceEdit, editParams);

        TextView tLabel = new TextView(context);
        tLabel.setText(R.string.CalcLblTraceThickness);
        tLabel.setGravity(Gravity.END);
        row3.addView(tLabel);
        row3.addView(traceThicknessEdit, editParams);
        formLayout.addView(row3);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams matchWrap = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.addView(unitsLayout, matchWrap);
        mainLayout.addView(formLayout, matchWrap);

        SchematicView schematic = new SchematicView(context, null, false);
        ArrayList<Shape> shapes = new ArrayList<>();
        shapes.add(new RoundRect(-12619218, -8888832, 3, 0, 0, 350, 50));
        shapes.add(new RoundRect(-3773584, -8502465, 3, 100, 50, 150, 60));
        shapes.add(new RoundRect(-3773584, -8502465, 3, 200, 50, 250, 60));
        shapes.add(new RoundRect(-3773584, -8502465, 3, 0, -10, 350, 0));
        // The S, W, t and h dimensions label the clearance, width, trace thickness and dielectric
        // thickness fields. The range labels are display text only; recalculate checks only that
        // inputs are positive.
        shapes.add(new Dimension(null, 1, "S", 150, 200, 60, 90));
        shapes.add(new Dimension(null, 1, "W", 100, 150, 60, 90));
        shapes.add(new Dimension(null, 3, "t", 50, 60, 250, 280, 20));
        shapes.add(new Dimension(null, 3, "h", 0, 50, 350, 380));
        shapes.add(new TextLabel(325, 110, "0.1 ≤ S/h ≤ 10"));
        shapes.add(new TextLabel(325, 85, "0.1 ≤ W/h ≤ 10"));
        shapes.add(new TextLabel(325, 60, "1.0 ≤ εr ≤ 18"));
        shapes.add(new TextLabel(175, 25, "εr", 2));
        schematic.setSchematic(shapes);

        int heightInDp = 100;
        mainLayout.addView(schematic, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, context.getResources().getDisplayMetrics())));

        mainLayout.setTag(this);
        // The root takes focus so no field starts focused, and afterTextChanged stays idle until
        // the user taps a field.
        mainLayout.setFocusableInTouchMode(true);
        mainLayout.requestFocus();
        // Resizes the window for the soft keyboard so the form stays visible while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return mainLayout;
    }
}
