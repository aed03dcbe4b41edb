/*
 * Solves the capacitor relation I·ΔT = ΔV·C for one of four quantities on a tappable schematic,
 * and shows the stored charge and energy alongside. Tapping a labelled shape opens a value editor
 * seeded from the matching field. Confirming the edit reaches onClick, which passes the value to
 * applyValue; applyValue stores it and recomputes whichever quantity the spinner has selected, and
 * buildRows then refreshes the text layer. The four doubles are state shared by every handler.
 * plotView must exist before resetDefaults or any refresh runs, so onCreateView creates it first.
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

import java.util.ArrayList;

import model.CalcException;
import model.Component;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Ellipse;
import drawing.Junction;
import drawing.Labeled;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import app.util.Listener;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

public final class CapacitorFragment extends BaseToolFragment implements Listener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private SchematicView plotView = null;
    private Component editItem = null;
    /**
     * applyValue recomputes one term after each edit so that current × time equals capacitance ×
     * voltage; the defaults from resetDefaults give 1 A × 1 µs = 1 V × 1 µF.
     */
    private double current, time, capacitance, voltage;//I(t)=C*dV/dT.
    /**
     * selectedIndex is both the spinner position and the mode passed to applyValue, so the spinner
     * items must follow this numbering; the default 2 solves for current.
     */
    private int selectedIndex = 2;//Voltage=0, Time=1, Current=2, Capacitance=3.

    /**
     * Each compute helper is I·T = C·V solved for one term; every divisor is a stored field, which
     * the defaults and the check in applyValue keep positive.
     */
    private double computeCapacitance() { return (current * time) / voltage; }
    private double computeCharge() { return capacitance * voltage; }
    private double computeCurrent() { return (capacitance * voltage) / time; }
    /**
     * Builds the text rows for layer 0; each row name repeats a label used in onCreateView, and
     * the quantity being solved for gets a check mark prefix. E and Q are derived: with the
     * defaults, Q = 1 µF × 1 V = 1 µC and E = 0.5 × 1 µF × 1² = 0.5 µJ.
     */
    private ArrayList buildRows() {
        final ArrayList components = new ArrayList();
        components.add(new Component(null, "E", -49, TheApp.formatString(R.string.CalcSchCapEnergy1, UnitFormatter.formatScientific(computeEnergy()))));
        components.add(new Component(null, "Q", -49, TheApp.formatString(R.string.CalcSchCapCharge1, UnitFormatter.formatScientific(computeCharge()))));
        components.add(new Component(null, "dV", -49, isVoltageSelected() ? "\u2713 " + UnitFormatter.formatVolt(voltage) : UnitFormatter.formatVolt(voltage)));
        components.add(new Component(null, "dT", -49, isTimeSelected() ? "\u2713 " + UnitFormatter.formatSeconds(time) : UnitFormatter.formatSeconds(time)));
        components.add(new Component(null, "I", -49, isCurrentSelected() ? "\u2713 " + UnitFormatter.formatAmpere(current) : UnitFormatter.formatAmpere(current)));
        components.add(new Component(null, "C", -49, isCapacitanceSelected() ? "\u2713 " + UnitFormatter.formatFarad(capacitance) : UnitFormatter.formatFarad(capacitance)));
        return components;
    }
    /**
     * E = ½·C·V², so doubling dV quadruples the energy row.
     */
    private double computeEnergy() { return 0.5 * capacitance * voltage * voltage; }
    private double computeTime() { return (capacitance * voltage) / current; }
    private double computeVoltage() { return (current * time) / capacitance; }
    private boolean isCapacitanceSelected() { return selectedIndex == 3; }
    private boolean isCurrentSelected() { return selectedIndex == 2; }
    private boolean isTimeSelected() { return selectedIndex == 1; }
    private boolean isVoltageSelected() { return selectedIndex == 0; }
    /**
     * Stores the edited value under its id, then overwrites the field picked by mode with a value
     * solved from the other three. With the defaults and mode 2, entering dV = 5 gives current = 1
     * µF × 5 / 1 µs = 5 A. If the edited id is the mode's own quantity, the entered value is
     * replaced by the recomputed one.
     */
    private void applyValue(final String id, final double value, final int mode) throws CalcException {
        // Zero and negatives are refused before any field changes, so a bad entry leaves the state
        // as it was.
        if (value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        switch (id) {
            case "dV":
                voltage = value;
                break;
            case "dT":
                time = value;
                break;
            case "C":
                capacitance = value;
                break;
            case "I":
                current = value;
                break;
        }
        // mode comes from selectedIndex; a value outside 0–3 skips recomputation, leaving only the
        // stored edit.
        switch (mode) {
            case 0://Voltage
                voltage = computeVoltage();
                break;
            case 1://Time
                time = computeTime();
                break;
            case 2://Current
                current = computeCurrent();
                break;
            case 3://Capacitance
                capacitance = computeCapacitance();
                break;
        }
    }


    /**
     * Runs with the tapped shape. Only a labelled shape with one of the four ids creates editItem,
     * which is seeded with the current value in both value slots. Any other label leaves editItem
     * unchanged; it is null after any onClick, so no editor opens.
     */
    @Override
    public void onEntry(int layer, Shape element) {
        if (element instanceof Labeled) {
            final String id = ((Labeled) element).getLabel();
            switch (id) {
                case "dV":
                    editItem = new Component(null, id, -11, voltage, voltage);
                    break;
                case "dT":
                    editItem = new Component(null, id, -24, time, time);
                    break;
                case "C":
                    editItem = new Component(null, id, 4, capacitance, capacitance);
                    break;
                case "I":
                    editItem = new Component(null, id, -12, current, current);
                    break;
            }
            // This fragment is handed to the editor, and onClick reads editItem.baseValue when the
            // OK id arrives, so editItem must stay set until then.
            if (editItem != null)
                ValueEditDialog2.showEditor(getActivity(), this, false, editItem, null, null, null);
        }
    }
    @Override
    public void onRemove(int index) {
    }

    @Override
    final void resetDefaults() {
        // The chained assignment sets all four fields to 1.0, and the next two lines narrow
        // capacitance and time to 1 µF and 1 µs. Voltage and current stay at 1, which already
        // satisfies I·T = C·V.
        current = time = capacitance = voltage = 1.0;
        capacitance = 1.0e-6;
        time = 1.0e-6;
        // This dereferences plotView, so resetDefaults may only run after onCreateView has created
        // it.
        plotView.appendToLayer(buildRows(), 0);
        plotView.invalidate();
    }
    /**
     * Only the OK id with a pending edit applies a value. Every click, including one whose apply
     * failed, clears editItem at the end, so a later click cannot reapply a stale edit.
     */
    @Override
    public void onClick(final View sender) {
        if (sender.getId() == R.string.BtnPropOkId && editItem != null) {
            try {
                applyValue(editItem.name, editItem.baseValue, selectedIndex);
                plotView.appendToLayer(buildRows(), 0);
                plotView.invalidate();
            }
            catch (final CalcException ex) {
                UiHelper.showErrorMessage(getActivity(), ex.getMessage());
            }
        }
        editItem = null;
    }

    /**
     * Builds the schematic: an "I" source drawn from lines and an ellipse, a "dT" switch, a "C"
     * capacitor, a "dV" symbol, wiring, junctions, the formula and the E/Q labels. It then creates
     * plotView, loads the defaults and stacks a compute spinner row above the plot.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final ArrayList comps = new ArrayList();

        comps.add(new CompositeShape(125, 75, new Shape[] { new Line(Shape.colorOutline, new float[] { 0, 0 }, new float[] { 20, 50 }), new Line(Shape.colorOutline, new float[] { 0, 0 }, new float[] { -20, -50 }), new Ellipse(0, 0, 20, 0, 360, Shape.colorFill), new Line(Shape.colorOutline, new float[] { 0, 0 }, new float[] { -10, 10 }), new Line(Shape.colorOutline, new float[] { -5, 0, 5 }, new float[] { 0, 10, 0 }) }, "I", 10, 25, 10, -40));

        // The trailing arguments are written as a target coordinate minus this shape's anchor,
        // e.g. 175 - 200 = -25 and 160 - 150 = 10.
        comps.add(new CompositeShape(200, 150, Shape.switchVertical, "dT", 175 - 200, 160 - 150, 235 - 200, 160 - 150));

        comps.add(new CompositeShape(250, 100, Shape.capacitorVertical, "C", 225 - 250, 100 - 100, 260 - 250, 100 - 100));

        comps.add(new CompositeShape(375, 50, Shape.voltageSymbol, "dV", 335 - 375, 75 - 50, 365 - 375, 10 - 50, 1));

        comps.add(new Line(new float[] { 125, 125, 175 }, new float[]{ 125, 150, 150 }));
        comps.add(new Line(new float[] { 250, 250, 375, 375 }, new float[]{ 125, 150, 150, 100 }));
        comps.add(new Line(new float[] { 125, 125, 375 }, new float[]{ 25, 0, 0 }));
        comps.add(new Line(new float[] { 250, 250 }, new float[]{ 0, 50 }));
        comps.add(new Junction(250, 0));
        comps.add(new Junction(250, 150));

        comps.add(new TextLabel(250, 200, "I \u00d7 \u0394T = \u0394V \u00d7 C", 2));
        comps.add(new TextLabel("E", 250, -50 +  25, 2));
        comps.add(new TextLabel("Q", 250, -50, 2));

        // plotView must be assigned before resetDefaults on the next lines, which writes rows into
        // it.
        plotView = new SchematicView(activity, this, true);
        plotView.setSchematic(comps);
        resetDefaults();
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Spinner sel = new Spinner(activity);
        // The item order must match the selectedIndex numbering, because onItemSelected copies the
        // position straight into it.
        sel.setAdapter(UiHelper.createArrayAdapter(activity, new String[] {
                getString(R.string.CalcLblVoltage),
                getString(R.string.CalcLblTime),
                getString(R.string.CalcLblCurrent),
                getString(R.string.CalcLblCap)
        }));
        sel.setSelection(selectedIndex);
        sel.setOnItemSelectedListener(this);

        final LinearLayout cmb = new LinearLayout(activity);
        final TextView label = new TextView(activity);
        label.setText(R.string.CalcLblCompute);
        label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        cmb.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cmb.addView(sel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        layout.addView(cmb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        layout.addView(plotView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // ADJUST_NOTHING keeps the window from resizing or panning when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return layout;
    }

    /**
     * Changing the target only moves the check mark; no value is recomputed until the next
     * confirmed edit.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        selectedIndex = position;
        plotView.appendToLayer(buildRows(), 0);
        plotView.invalidate();
    }
    @Override
    public void onNothingSelected(AdapterView parent) { }
}
