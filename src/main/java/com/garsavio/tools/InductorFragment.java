/*
 * Solves the relation V × ΔT = ΔI × L for one of four quantities and shows all of them, plus
 * L·I²/2 and L·I, as rows on a circuit drawing. The mode field picks the unknown: 0 current, 1
 * time, 2 voltage, 3 inductance, the order of the spinner entries. Tapping a labelled shape calls
 * onEntry, which puts a copy of that quantity in editRow and opens ValueEditDialog2. The dialog's
 * OK reaches onClick, which passes the row to applyEdit to store the value and recompute the
 * unknown; buildRows then redraws. editRow only lives between onEntry and the next onClick.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import app.util.Listener;
import drawing.CompositeShape;
import drawing.Labeled;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

public final class InductorFragment extends BaseToolFragment implements Listener,
        View.OnClickListener, AdapterView.OnItemSelectedListener {

    private SchematicView schematic = null;
    /**
     * Pending edit created by onEntry; onClick reads its name and baseValue, then clears it.
     */
    private Component editRow = null;
    /**
     * The four quantities in base units (volts, seconds, henries, amperes); resetDefaults sets a
     * set that already satisfies the relation.
     */
    private double voltage = 0;
    private double deltaTime = 0;
    private double inductance = 0;
    private double current = 0;
    /**
     * Index of the quantity to solve for, equal to the selected spinner position.
     */
    private int mode = 0;

    /**
     * I = V·ΔT/L; the defaults give 10 V × 1 µs / 10 µH = 1 A.
     */
    private double computeCurrent() {
        return this.voltage * this.deltaTime / this.inductance;
    }

    /**
     * Rows use the same names as the drawing's CompositeShape and TextLabel labels; the row of the
     * quantity the mode computes gets a check-mark prefix.
     */
    private ArrayList buildRows() {
        ArrayList<Component> list = new ArrayList<Component>();
        list.add(new Component(null,
                "E", -49,
                TheApp.formatString(R.string.CalcSchIndEnergy1, UnitFormatter.formatScientific(this.energy()))));
        list.add(new Component(null,
                "F", -49,
                TheApp.formatString(R.string.CalcSchIndFlux1, UnitFormatter.formatScientific(this.flux()))));
        String textCurrent = UnitFormatter.formatAmpere(this.current);
        if (this.isCurrentMode()) {
            textCurrent = "\u2713 " + textCurrent;
        }
        list.add(new Component(null, "dI", -49, textCurrent));
        String textTime = UnitFormatter.formatSeconds(this.deltaTime);
        if (this.isTimeMode()) {
            textTime = "\u2713 " + textTime;
        }
        list.add(new Component(null, "dT", -49, textTime));
        String textVoltage = UnitFormatter.formatVolt(this.voltage);
        if (this.isVoltageMode()) {
            textVoltage = "\u2713 " + textVoltage;
        }
        list.add(new Component(null, "V", -49, textVoltage));
        String textInductance = UnitFormatter.formatHenry(this.inductance);
        if (this.isInductanceMode()) {
            textInductance = "\u2713 " + textInductance;
        }
        list.add(new Component(null, "L", -49, textInductance));
        return list;
    }

    /**
     * ½·L·I²; the defaults give 0.5 × 10 µH × 1 A² = 5 µJ.
     */
    private double energy() {
        return this.inductance * this.current * this.current * 0.5;
    }

    /**
     * L·I, 10 µWb with the defaults.
     */
    private double flux() {
        return this.inductance * this.current;
    }

    /**
     * Each compute method rearranges V·ΔT = ΔI·L for one unknown; applyEdit accepts only positive
     * values and the defaults are positive, so the divisors are never zero.
     */
    private double computeInductance() {
        return this.voltage * this.deltaTime / this.current;
    }

    private double computeDeltaTime() {
        return this.inductance * this.current / this.voltage;
    }

    private double computeVoltage() {
        return this.inductance * this.current / this.deltaTime;
    }

    /**
     * Mode numbers follow the order of the spinner entries built in onCreateView.
     */
    private boolean isCurrentMode() {
        return this.mode == 0;
    }

    private boolean isInductanceMode() {
        return this.mode == 3;
    }

    private boolean isTimeMode() {
        return this.mode == 1;
    }

    private boolean isVoltageMode() {
        return this.mode == 2;
    }

    /**
     * Rejects zero and negative input before any field changes, then stores the edited quantity
     * and recomputes the one selected by mode. The recomputation runs last, so an edit to the
     * selected quantity itself is replaced by the derived value. Example: mode 0 with the defaults
     * and V edited to 20 gives current 20 × 1 µs / 10 µH = 2 A.
     */
    private void applyEdit(String label, double value, int mode) throws CalcException {
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
        }
        switch (label) {
            case "L":
                this.inductance = value;
                break;
            case "V":
                this.voltage = value;
                break;
            case "dI":
                this.current = value;
                break;
            case "dT":
                this.deltaTime = value;
                break;
            // An unknown label stores nothing, but the mode's quantity is still recomputed below.
            default:
                break;
        }
        switch (mode) {
            case 1:
                this.deltaTime = this.computeDeltaTime();
                break;
            case 2:
                this.voltage = this.computeVoltage();
                break;
            case 3:
                this.inductance = this.computeInductance();
                break;
            case 0:
                this.current = this.computeCurrent();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onEntry(int layer, Shape clicked) {
        if (!(clicked instanceof Labeled)) {
            return;
        }
        String label = ((Labeled)clicked).getLabel();
        switch (label) {
            case "L":
                // Each case copies the current value into both value slots of the row handed to
                // the dialog.
                this.editRow = new Component(null,
                        label, 7,
                        this.inductance, this.inductance);
                break;
            case "V":
                this.editRow = new Component(null,
                        label, -11,
                        this.voltage, this.voltage);
                break;
            case "dI":
                this.editRow = new Component(null,
                        label, -12,
                        this.current, this.current);
                break;
            case "dT":
                this.editRow = new Component(null,
                        label, -24,
                        this.deltaTime, this.deltaTime);
                break;
            default:
                break;
        }
        if (this.editRow != null) {
            ValueEditDialog2.showEditor(this.getActivity(), this, false,
                    this.editRow, null, null, null);
        }
    }

    @Override
    public final void onRemove(int index) {
        // no action
    }

    @Override
    final void resetDefaults() {
        // Defaults satisfy the relation, since 10 V × 1 µs equals 1 A × 10 µH. The schematic must
        // already exist, which is why onCreateView calls this after creating it.
        this.voltage = 10;
        this.deltaTime = 0.000001;
        this.inductance = 0.00001;
        this.current = 1.0;
        this.schematic.appendToLayer(this.buildRows(), 0);
        this.schematic.invalidate();
    }

    @Override
    public final void onClick(View view) {
        // Only the dialog's OK button applies the edit; every click clears editRow, so a later
        // click cannot reapply a stale edit.
        if (view.getId() == R.string.BtnPropOkId && this.editRow != null) {
            try {
                // A rejected value leaves all quantities unchanged, because applyEdit throws
                // before assigning.
                this.applyEdit(this.editRow.name, this.editRow.baseValue, this.mode);
                this.schematic.appendToLayer(this.buildRows(), 0);
                this.schematic.invalidate();
            } catch (CalcException ex) {
                UiHelper.showErrorMessage(this.getActivity(), ex.getMessage());
            }
        }
        this.editRow = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = this.getActivity();
        ArrayList<Shape> data = new ArrayList<Shape>();
        // Each CompositeShape label is the key onEntry switches on and the row name buildRows
        // uses.
        data.add(new CompositeShape(125, 75, Shape.voltageSource,
                "V", 15, 15, 15, -25));
        data.add(new CompositeShape(200, 150, Shape.switchVertical,
                "dT", -25, 10, 35, 10));
        data.add(new CompositeShape(325, 125, Shape.inductorHorizontal,
                "L", -30, -25, -10, -50, 1));
        data.add(new CompositeShape(225, 0, Shape.currentSource,
                "dI", -12, 25, 0, -40, 2));
        data.add(new Line(new float[]{125, 125, 175}, new float[]{100, 150, 150}));
        data.add(new Line(new float[]{250, 325}, new float[]{150, 150}));
        data.add(new Line(new float[]{125, 125, 175}, new float[]{50, 0, 0}));
        data.add(new Line(new float[]{275, 325}, new float[]{0, 0}));
        data.add(new TextLabel(225, 200, "V \u00d7 \u0394T = \u0394I \u00d7 L", 2));
        data.add(new TextLabel("E", 225, -75, 2));
        data.add(new TextLabel("F", 225, -100, 2));
        // Passing this as the listener routes taps on the drawing to onEntry.
        this.schematic = new SchematicView(activity, this, true);
        this.schematic.setSchematic(data);
        // Runs before the mode spinner exists; buildRows only reads mode, which is still 0 here.
        this.resetDefaults();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Spinner modeList = new Spinner(activity);
        modeList.setAdapter(UiHelper.createArrayAdapter(activity, new String[]{
                this.getString(R.string.CalcLblCurrent),
                this.getString(R.string.CalcLblTime),
                this.getString(R.string.CalcLblVoltage),
                this.getString(R.string.CalcLblInd)
        }));
        modeList.setOnItemSelectedListener(this);
        LinearLayout modeLayout = new LinearLayout(activity);
        TextView modeText = new TextView(activity);
        modeText.setText(R.string.CalcLblCompute);
        modeText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        modeLayout.addView(modeText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        modeLayout.addView(modeList, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        layout.addView(modeLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(this.schematic, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return layout;
    }

    @Override
    public final void onItemSelected(AdapterView adapter, View itemWidget, int index, long id) {
        // Changing mode only moves the check mark; values are recomputed at the next applied edit.
        this.mode = index;
        this.schematic.appendToLayer(this.buildRows(), 0);
        this.schematic.invalidate();
    }

    @Override
    public final void onNothingSelected(AdapterView adapter) {
        // no action
    }
}
