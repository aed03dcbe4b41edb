/*
 * Computes one of three values for a pair of traces over a dielectric (pair impedance, trace width
 * W or clearance S) from the other inputs, using closed-form formulas. onCreateView builds the
 * input table and a schematic, then resetDefaults fills the fields. Each arrow toggle picks which
 * quantity is the read-only result. Edits to a focused field update the matching field of the
 * model and call recalculate, which writes only the selected result field. Switching the unit
 * radio rescales the four length fields in place, with updatingFromText blocking the text watcher
 * while it does so.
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

import drawing.Dimension;
import drawing.RoundRect;
import drawing.Shape;
import drawing.TextLabel;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;

import java.util.ArrayList;

/**
 * Coupled trace calculator: solves for the impedance, the width W or the clearance S.
 */
public final class MicrostripFragment4 extends BaseToolFragment implements
        TextWatcher, CompoundButton.OnCheckedChangeListener, 
        RadioGroup.OnCheckedChangeListener
{
    /**
     * Input type captured from impedanceField before any field is made read-only, so
     * onCheckedChanged can restore editability to the fields that stop being the result.
     */
    private int inputType = 0;
    /**
     * These initial values are replaced by resetDefaults during onCreateView before anything is
     * shown.
     */
    private double impedance = 91.48; // [Ohm]
    private double width = 120.0; // W [um]
    private double clearance = 100.0;  // S [um]
    private double dielectricThickness = 100.0;  // h [um]
    private double dielectricConstant = 4.3;  // er
    private double traceThickness = 35.0;  // t [um]
    
    private EditText impedanceField;
    private EditText widthField;
    private EditText clearanceField;
    private EditText dielectricThicknessField;
    private EditText dielectricConstField;
    private EditText traceThicknessField;
    
    /**
     * Exactly one of these three is checked at a time, and it marks which field recalculate
     * overwrites.
     */
    private ToggleButton clearanceToggle;
    private ToggleButton impedanceToggle;
    private ToggleButton widthToggle;
    
    /**
     * Only the first checked toggle in the order impedance, width, clearance is solved; the other
     * branches return early. If any input is non-positive, or the solver gives a non-positive or
     * NaN result, the result field is set to the empty string while the stored value keeps its
     * last good number.
     */
    private void recalculate() {      
        double newValue;
        String strValue = "";
        
        if(impedanceToggle.isChecked()) {
            if( (clearance > 0.0) &&
                (width > 0.0) &&
                (dielectricThickness > 0.0) &&
                (dielectricConstant > 0.0) &&
                (traceThickness  > 0.0) ) {
                
                newValue = solveImpedance(traceThickness, 
                        clearance, 
                        dielectricThickness, 
                        width, 
                        dielectricConstant);
                
                // A NaN result also fails this test, so the field is cleared rather than showing
                // NaN.
                if(newValue > 0.0) {
                    impedance = newValue;
                    strValue = UnitFormatter.formatScientific(newValue);
                }
            }
            impedanceField.setText(strValue);
            return;
        }
        
        if(widthToggle.isChecked()) {
            if( (clearance > 0.0) &&
                (dielectricThickness > 0.0) &&
                (dielectricConstant > 0.0) &&
                (traceThickness  > 0.0) &&
                (impedance > 0.0) ) {
                
                newValue = solveWidth(traceThickness, 
                        clearance, 
                        dielectricThickness, 
                        dielectricConstant,
                        impedance);
                
                if(newValue > 0.0) {
                    width = newValue;
                    strValue = UnitFormatter.formatScientific(newValue);
                }
            }
            widthField.setText(strValue);
            return;
        }
        
        if(clearanceToggle.isChecked()) {
            if( (width > 0.0) &&
                (dielectricThickness > 0.0) &&
                (dielectricConstant > 0.0) &&
                (traceThickness > 0.0) &&
                (impedance > 0.0) ) {
                
                newValue = solveClearance(traceThickness, 
                        dielectricThickness, 
                        width, 
                        dielectricConstant,
                        impedance);

                if(newValue > 0.0) {
                    clearance = newValue;
                    strValue = UnitFormatter.formatScientific(newValue);
                }
            }
            clearanceField.setText(strValue);            
        }
    }
    
    /**
     * Inverts solveImpedance for S: from Z = 2*Z0*(1 - 0.374*exp(-2.9*S/h)), S =
     * (h/2.9)*ln(0.748*Z0/(2*Z0 - Z)).
     */
    private static double solveClearance(double traceThickness,
        double dielectricThickness,
        double width,
        double dielectricConstant,
        double impedance) {
    
        double wEff = 0.8 * width + traceThickness;
        // 2.1048670779051615 = 0.67 * pi
        double Z0 = 60.0 * Math.log(4.0 * dielectricThickness / (wEff * 2.1048670779051615)) / Math.sqrt(dielectricConstant);
        // Here 187/250 is 0.748 and 10*ln(x^(1/29)) equals ln(x)/2.9. For Z = 90.01, Z0 ≈ 50.00
        // and h = 200, the log argument is about 3.74 and S ≈ 91. When Z exceeds 2*Z0 the pow base
        // is negative, the result is NaN, and recalculate discards it.
        double S = 10.0 * dielectricThickness * Math.log(Math.pow(187.0 * Z0 / ((2.0 * Z0 - impedance) * 250.0), 1.0 / 29.0));
        return S;
    }
    
    /**
     * Solves the same formula for W from S, h, t, er and the requested impedance, first recovering
     * the logarithm term of solveImpedance and then undoing the effective-width expression.
     */
    private static double solveWidth(double traceThickness,
        double clearance,
        double dielectricThickness,
        double dielectricConstant,
        double impedance) {
    
        double expS = Math.exp(clearance * 29.0 / (10.0 * dielectricThickness));
        // Dividing the top and bottom by 3000*expS gives sqrt(er)*Z/(120*(1 -
        // 0.374*exp(-2.9*S/h))), which equals Z0*sqrt(er)/60 for the single-trace Z0 that yields
        // impedance Z.
        double x = Math.sqrt(dielectricConstant) * 25.0 * expS * impedance / (expS * 3000.0 - 1122.0);
        // With the um defaults (Z = 90.01, S = 91, h = 200, t = 35, er = 4.3) this gives W ≈
        // 40.63. A thick trace relative to h can make the result negative, which recalculate
        // rejects.
        double W = Math.exp(-x) * (dielectricThickness * 2000.0 - traceThickness * 1052.4335389525806 * Math.exp(x))
                / 841.9468311620645;
        return W;
    }

    /**
     * Single-trace Z0 comes from an effective width 0.8*W + t. The pair value is 2*Z0 reduced by a
     * coupling term that shrinks as S/h grows.
     */
    private static double solveImpedance(double traceThickness,
            double clearance,
            double dielectricThickness,
            double width,
            double dielectricConstant) {
        
        // Example with the um defaults: wEff = 0.8*40.63 + 35 = 67.504, 800/(67.504*2.10487) ≈
        // 5.63, ln ≈ 1.728, so Z0 ≈ 60*1.728/2.0736 ≈ 50.00.
        double wEff = 0.8 * width + traceThickness;
        // 2.1048670779051615 = 0.67 * pi
        double Z0 = 60.0 * Math.log(4.0 * dielectricThickness / (wEff * 2.1048670779051615)) / Math.sqrt(dielectricConstant);
        // Continuing: exp(-2.9*91/200) ≈ 0.267, times 0.374 ≈ 0.100, so the result is
        // 2*50.00*0.900 ≈ 90.01. If wEff*0.67*pi exceeds 4h, the log goes negative and the result
        // is rejected.
        return Z0 * 2.0 * (1.0 - Math.exp(-2.9 * clearance / dielectricThickness) * 0.374);
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * Only an edit to the field that has focus is applied. Programmatic setText calls on unfocused
     * fields (results, defaults) therefore do not loop back into recalculate. Non-positive values
     * are ignored, and an unparsable value is caught below, so both leave the previous model value
     * in place.
     */
    @Override public void afterTextChanged(Editable editable) {
        // Set during unit conversion, when the converted field may itself be focused.
        if(updatingFromText) return;
        try {
            if((editable == impedanceField.getEditableText()) && (impedanceField.isFocused())) {
                double newValue = UnitFormatter.parseValue(editable.toString());
                if(newValue > 0.0) {
                    impedance = newValue;
                    recalculate();
                }
                return;
            }
            if((editable == widthField.getEditableText()) && (widthField.isFocused())) {
                double newValue = UnitFormatter.parseValue(editable.toString());
                if(newValue > 0.0) {
                    width = newValue;
                    recalculate();
                }
                return;
            }
            if((editable == clearanceField.getEditableText()) && (clearanceField.isFocused())) {
                double newValue = UnitFormatter.parseValue(editable.toString());
                if(newValue > 0.0) {
                    clearance = newValue;
                    recalculate();
                }
                return;
            }
            
            if((editable == dielectricThicknessField.getEditableText()) && (dielectricThicknessField.isFocused())) {
                double newValue = UnitFormatter.parseValue(editable.toString());
                if(newValue > 0.0) {
                    dielectricThickness = newValue;
                    recalculate();
                }
                return;
            }
            if((editable == dielectricConstField.getEditableText()) && (dielectricConstField.isFocused())) {
                double newValue = UnitFormatter.parseValue(editable.toString());
                if(newValue > 0.0) {
                    dielectricConstant = newValue;
                    recalculate();
                }
                return;
            }
            if((editable == traceThicknessField.getEditableText()) && (traceThicknessField.isFocused())) {
                double newValue = UnitFormatter.parseValue(editable.toString());
                if(newValue > 0.0) {
                    traceThickness = newValue;
                    recalculate();
                }
            }
        }
        catch(NumberFormatException e) {}
    }

    /**
     * Makes the toggle that fired the only checked one. Its field becomes read-only via a null key
     * listener, and the toggle itself becomes unclickable so the user cannot uncheck it and leave
     * no result selected.
     */
    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {      
        // Listeners are detached first because the setChecked calls below would otherwise re-enter
        // this method once per toggle.
        clearanceToggle.setOnCheckedChangeListener(null);
        impedanceToggle.setOnCheckedChangeListener(null);
        widthToggle.setOnCheckedChangeListener(null);
        
        clearanceToggle.setChecked(buttonView == clearanceToggle);
        clearanceToggle.setClickable((buttonView != clearanceToggle));
        if(buttonView != clearanceToggle) {
            // Restoring the saved input type also makes a previously read-only field editable
            // again.
            clearanceField.setInputType(inputType);
        }
        else {
            clearanceField.setKeyListener(null);
        }
        
        impedanceToggle.setChecked(buttonView == impedanceToggle);
        impedanceToggle.setClickable((buttonView != impedanceToggle));
        if(buttonView != impedanceToggle) {
            impedanceField.setInputType(inputType);
        }
        else {
            impedanceField.setKeyListener(null);
        }
                
        widthToggle.setChecked(buttonView == widthToggle);
        widthToggle.setClickable((buttonView != widthToggle));
        if(buttonView != widthToggle) {
            widthField.setInputType(inputType);
        }
        else {
            widthField.setKeyListener(null);
        }
        
        // Reattached only after all three toggles are consistent.
        clearanceToggle.setOnCheckedChangeListener(this);
        impedanceToggle.setOnCheckedChangeListener(this);
        widthToggle.setOnCheckedChangeListener(this);
    }
    
    /**
     * Parses the field, rescales the value with UnitFormatter.inchesToMm, writes it back and
     * returns it for the model. On any failure it returns 0.0, which then blocks recalculation
     * through the positive-value checks until that field is edited.
     */
    private static double convertFieldToMil(EditText field) {
        try {
            double newValue = UnitFormatter.parseValue(field.getText().toString());
            newValue = UnitFormatter.inchesToMm(newValue);
            field.setText(UnitFormatter.formatScientific(newValue));
            // Reselecting keeps the cursor behaviour of a focused field after its text is
            // replaced.
            if(field.isFocused()) {
                field.selectAll();
            }
            return newValue;
        }
        catch(Exception ex) {
            return 0.0;
        }
    }
    
    /**
     * Same steps as convertFieldToMil, but with UnitFormatter.mmToInches as the rescaling.
     */
    private static double convertFieldToMm(EditText field) {
        try {
            double newValue = UnitFormatter.parseValue(field.getText().toString());
            newValue = UnitFormatter.mmToInches(newValue);
            field.setText(UnitFormatter.formatScientific(newValue));
            if(field.isFocused()) {
                field.selectAll();
            }
            return newValue;
        }
        catch(Exception ex) {
            return 0.0;
        }
    }
    /**
     * Chooses which default set resetDefaults loads. It is reset to false on every onCreateView,
     * matching the um radio being checked.
     */
    private boolean milUnits = false;
    
    /**
     * True only while onCheckedChanged for the unit radio rewrites fields; afterTextChanged
     * ignores edits then.
     */
    private boolean updatingFromText = false;
    
    /**
     * The checked id is a string resource id, because onCreateView gives each radio button the id
     * of its own label. Impedance and dielectric constant are left as they are. recalculate is not
     * called, so the result field is rescaled like the others.
     */
    @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        updatingFromText = true;
        
        switch(checkedId) {
            case R.string.LblMil:
                milUnits = true;
                this.clearance = convertFieldToMm(clearanceField);
                this.dielectricThickness = convertFieldToMm(dielectricThicknessField);                
                this.width = convertFieldToMm(widthField);
                this.traceThickness = convertFieldToMm(traceThicknessField);
                break;
                
            case R.string.LblUm:
                milUnits = false;
                this.clearance = convertFieldToMil(clearanceField);
                this.dielectricThickness = convertFieldToMil(dielectricThicknessField);                
                this.width = convertFieldToMil(widthField);
                this.traceThickness = convertFieldToMil(traceThicknessField);
                break;
        }
        
        updatingFromText = false;
    }
    
    /**
     * Toggle listeners are registered before resetDefaults, so its final setChecked runs
     * onCheckedChanged and makes the impedance field read-only. Text watchers are added after it,
     * so the default setText calls fire no recalculation.
     */
    @Override public View onCreateView(final LayoutInflater layoutInflater, ViewGroup container,
            final Bundle savedInstanceState) {
        final Context context = getActivity();
        milUnits = false;
        
        final RadioGroup unitSelector = new RadioGroup(context);
        unitSelector.setOrientation(RadioGroup.HORIZONTAL);
        
        final RadioButton umRadio = new RadioButton(context);
        umRadio.setText(R.string.LblUm);
        umRadio.setChecked(true);
        umRadio.setId(R.string.LblUm);
        unitSelector.addView(umRadio);

        final RadioButton milRadio = new RadioButton(context);
        milRadio.setText(R.string.LblMil);
        milRadio.setId(R.string.LblMil);
        unitSelector.addView(milRadio);
        
        this.dielectricThicknessField = UiHelper.createInputField(context, 1);
        this.dielectricConstField = UiHelper.createInputField(context, 2);        
        final CheckBox simpleEqBox = new CheckBox(context);
        simpleEqBox.setText(R.string.CalcLblSimpleEq);
        simpleEqBox.setChecked(true);
        // Shown checked but disabled; nothing reads its state.
        simpleEqBox.setEnabled(false);
        this.traceThicknessField = UiHelper.createInputField(context, 3);
                
        this.impedanceField = UiHelper.createInputField(context, 4);
        this.clearanceField = UiHelper.createInputField(context, 5);
        this.widthField = UiHelper.createInputField(context, 6);
        // Read here, while impedanceField is still editable, so it holds the editable input type.
        inputType = impedanceField.getInputType();
        
        clearanceToggle = createArrowToggle(context);
        impedanceToggle = createArrowToggle(context);
        widthToggle = createArrowToggle(context);
        clearanceToggle.setOnCheckedChangeListener(this);
        impedanceToggle.setOnCheckedChangeListener(this);
        widthToggle.setOnCheckedChangeListener(this);
        
        resetDefaults();
        
        unitSelector.setOnCheckedChangeListener(this);
        
        dielectricThicknessField.addTextChangedListener(this);
        traceThicknessField.addTextChangedListener(this);
        dielectricConstField.addTextChangedListener(this);
        impedanceField.addTextChangedListener(this);
        clearanceField.addTextChangedListener(this);
        widthField.addTextChangedListener(this);
        
        final LinearLayout firstRow = new LinearLayout(context);
        firstRow.addView(unitSelector, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        firstRow.addView(simpleEqBox);
        
        final TableLayout infoTable = new TableLayout(context);
        final TableRow.LayoutParams toggleFlags = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // dpToPx is inherited; the 2 dp margin separates each toggle from its label and field.
        int padding = dpToPx(context, 2.0f);
        toggleFlags.setMargins(padding, 0, padding, 0);
        final TableRow.LayoutParams fieldFlags = new TableRow.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        
        final TableRow tr1 = new TableRow(context);
        final TextView impedanceLbl = new TextView(context);
        impedanceLbl.setText(R.string.CalcLblImp);
        impedanceLbl.setGravity(Gravity.END);
        tr1.addView(impedanceLbl);
        tr1.addView(this.impedanceToggle, toggleFlags);
        tr1.addView(this.impedanceField, fieldFlags);
        final TextView dielectricThicknessLbl1 = new TextView(context);
        dielectricThicknessLbl1.setText(R.string.CalcLblDielectricThickness);
        dielectricThicknessLbl1.setGravity(Gravity.END);
        tr1.addView(dielectricThicknessLbl1);
        tr1.addView(this.dielectricThicknessField, fieldFlags);
        infoTable.addView(tr1);
        
        final TableRow tr2 = new TableRow(context);
        final TextView widthLbl = new TextView(context);
        widthLbl.setText(R.string.CalcLblWidthW);
        widthLbl.setGravity(Gravity.END);
        tr2.addView(widthLbl);
        tr2.addView(this.widthToggle, toggleFlags);
        tr2.addView(this.widthField, fieldFlags);
        final TextView dielectricConstLbl = new TextView(context);
        dielectricConstLbl.setText(R.string.CalcLblDielectricConst);
        dielectricConstLbl.setGravity(Gravity.END);
        tr2.addView(dielectricConstLbl);
        tr2.addView(this.dielectricConstField, fieldFlags);
        infoTable.addView(tr2);
        
        final TableRow tr3 = new TableRow(context);
        final TextView clearanceLbl = new TextView(context);
        clearanceLbl.setText(R.string.CalcLblClearanceS);
        clearanceLbl.setGravity(Gravity.END);
        tr3.addView(clearanceLbl);
        tr3.addView(this.clearanceToggle, toggleFlags);
        tr3.addView(clearanceField, fieldFlags);
        final TextView traceThicknessLbl = new TextView(context);
        traceThicknessLbl.setText(R.string.CalcLblTraceThickness);
        traceThicknessLbl.setGravity(Gravity.END);
        tr3.addView(traceThicknessLbl);
        tr3.addView(this.traceThicknessField, fieldFlags);
        infoTable.addView(tr3);

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        final ViewGroup.LayoutParams layoutFlags = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(firstRow, layoutFlags);
        layout.addView(infoTable, layoutFlags);
        
        // Shapes use the schematic's own coordinate space: the dielectric spans 0..90 in y, with
        // the two traces and the ground-plane strips placed relative to it.
        final SchematicView schematicView = new SchematicView(context, null, false);
        final ArrayList<Shape> schematic = new ArrayList<Shape>();
        
        schematic.add(new RoundRect(0xFF3F722E, 0xFF785E00, 3.0f,   0.0f, 0.0f, 350.0f, 90.0f));  // dielectric
        schematic.add(new RoundRect(0xFFC66B70, 0xFF7E433F, 3.0f, 100.0f, 40.0f, 150.0f, 50.0f));  // left trace
        schematic.add(new RoundRect(0xFFC66B70, 0xFF7E433F, 3.0f, 200.0f, 40.0f, 250.0f, 50.0f));  // right trace
        schematic.add(new RoundRect(0xFFC66B70, 0xFF7E433F, 3.0f,   0.0f, 90.0f, 350.0f, 100.0f));   // ground plane
        schematic.add(new RoundRect(0xFFC66B70, 0xFF7E433F, 3.0f,   0.0f, -10.0f, 350.0f, 0.0f));   // ground plane
        
        schematic.add(new Dimension(null, 1, "S", 150.0f, 200.0f, 40.0f, 70.0f));
        schematic.add(new Dimension(null, 1, "W", 100.0f, 150.0f, 40.0f, 70.0f));
        
        schematic.add(new Dimension(null, 3, "t", 40.0f, 50.0f, 250.0f, 280.0f));
        schematic.add(new Dimension(null, 3, "h", 0.0f, 90.0f, 350.0f, 380.0f));
        
        // These labels only display conditions as text; none of the solvers checks them.
        schematic.add(new TextLabel(5.0f, 40.0f, "h > 4 t"));
        schematic.add(new TextLabel(5.0f, 15.0f, "h − t > 2 W"));
        schematic.add(new TextLabel(175.0f, 20.0f, "εr", 2));
        
        schematicView.setSchematic(schematic);
        // The schematic height is 100 dp converted to pixels for the current display density.
        layout.addView(schematicView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics())));
        
        // Focus goes to the container so no input field is focused at start, which keeps
        // afterTextChanged inert until the user taps a field.
        layout.setTag(this);
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        return layout;
    }

    /**
     * Writes the defaults for the current unit choice into the model and all six fields, then
     * makes impedance the solved quantity.
     */
    @Override final void resetDefaults() {
        this.impedance = 90.01;
        this.dielectricConstant = 4.3;
        if(milUnits) {
            this.width = 1.6;
            this.clearance = 3.583;
            this.dielectricThickness = 7.874;
            this.traceThickness = 1.378;
        }
        else {
            // These um values give the stored impedance 90.01 through solveImpedance, as traced
            // there.
            this.width = 40.63; // W [um]
            this.clearance = 91.0;  // S [um]
            this.dielectricThickness = 200;  // h [um]
            this.traceThickness = 35.0;  // t [um]
        }
        
        this.dielectricThicknessField.setText(UnitFormatter.formatScientific(dielectricThickness));
        this.dielectricConstField.setText(UnitFormatter.formatScientific(dielectricConstant));
        this.traceThicknessField.setText(UnitFormatter.formatScientific(traceThickness));
        
        this.impedanceField.setText(UnitFormatter.formatScientific(impedance));
        this.widthField.setText(UnitFormatter.formatScientific(width));
        this.clearanceField.setText(UnitFormatter.formatScientific(clearance));
        
        // When listeners are attached, this runs onCheckedChanged, which locks the impedance field
        // and unlocks the others.
        impedanceToggle.setChecked(true);
    }
}
