/*
 * Computes the dimensions of a wire antenna from a frequency and a wire diameter and shows them as
 * labelled rows on a fixed drawing. recalculate parses and checks both fields, converts the
 * diameter into millimetres, and computeDimensions fills the shared result fields. buildRows then
 * formats one row per drawing label, in the unit chosen on the spinner. The unit field remembers
 * which unit the diameter text is written in, so updateDiameter can convert the typed number when
 * the spinner changes; resetDefaults, through recalculate, sets it during onCreateView before the
 * spinner listener is attached.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.Dimension;
import drawing.Ellipse;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.LengthUnit;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;

import java.util.ArrayList;

public final class AntennaFragment4 extends BaseToolFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * X axis of the velocity-factor table: wavelength-to-diameter ratios in ascending order, which
     * the search loop in interpolate relies on; velocityFactors holds the matching y values and
     * must have the same length.
     */
    private static final double[] diameterRatios = {2, 4, 6, 10, 20, 100, 10000};
    private static final double[] velocityFactors = {0.72, 0.86, 0.9, 0.92, 0.94, 0.96, 0.98};
    private EditText frequencyField = null;
    private EditText diameterField = null;
    private SchematicView schematic = null;
    /**
     * Unit the diameter field's text is currently expressed in; updateDiameter converts from it
     * before replacing it with the spinner's new choice.
     */
    private LengthUnit unit;
    private Spinner unitSpinner;
    /**
     * Results of computeDimensions, in millimetres apart from the dimensionless velocity factor;
     * buildRows converts them for display.
     */
    private double lengthL;
    private double lengthJ;
    private double impedance;
    private double wavelength;
    private double velocityFactor;
    private double spacingS;
    private double lengthF;

    public AntennaFragment4() {
        super();
    }

    private void recalculate() {
        try {
            String freqText = this.frequencyField.getText().toString();
            String diamText = this.diameterField.getText().toString();
            double freqValue = UnitFormatter.parseValue(freqText);
            double diamValue = UnitFormatter.parseValue(diamText);
            // The unit is refreshed before the checks, so later row formatting uses the current
            // spinner choice even when the input is rejected.
            this.unit = this.selectedUnit();
            // Zero and negative values are rejected before computeDimensions, which divides by the
            // frequency and by the diameter; a NumberFormatException from parsing is reported
            // through the same error message path.
            if (diamValue <= 0) {
                throw new CalcException(TheApp.loadString(R.string.DipoleExIncorrectWire));
            } else if (freqValue <= 0) {
                String s = UnitFormatter.formatHertz(0);
                throw new CalcException(TheApp.formatString(R.string.AntExFreqMustGreater1, s));
            }
            // The diameter goes from the selected unit into millimetres, the unit
            // computeDimensions works in.
            this.computeDimensions(freqValue, LengthUnit.mm.apply(diamValue, this.unit));
            // Rows go onto layer 0 of the schematic, and invalidate forces the redraw.
            this.schematic.appendToLayer(this.buildRows(), 0);
            this.schematic.invalidate();
        } catch (CalcException | NumberFormatException ex) {
            UiHelper.showErrorMessage(this.getActivity(), ex.getMessage());
        }
    }

    /**
     * Keeps the diameter's physical size when the unit changes: the text is reparsed in the old
     * unit, rewritten in the new one, and the rows are reformatted without recomputing. On
     * unparsable text the error is shown and the unit still switches.
     */
    private void updateDiameter() {
        LengthUnit newUnit = this.selectedUnit();
        try {
            String diamText = this.diameterField.getText().toString();
            double diamValue = UnitFormatter.parseValue(diamText);
            // Must run before this.unit is overwritten, because this.unit is the source unit of
            // the conversion.
            diamValue = newUnit.apply(diamValue, this.unit);
            this.unit = newUnit;
            this.diameterField.setText(UnitFormatter.formatScientific(diamValue));
            this.schematic.appendToLayer(this.buildRows(), 0);
            this.schematic.invalidate();
        } catch (NumberFormatException ex) {
            UiHelper.showErrorMessage(this.getActivity(), ex.getMessage());
        }
        this.unit = newUnit;
    }

    /**
     * Example: frequency 100 with a 5 mm wire gives wavelen 2997.92 mm and ratio 599.58, so vf is
     * about 0.961, L about 2160.8, J about 720.3, S about 57.7 and F about 72.0 mm.
     */
    private void computeDimensions(double frequency, double diameter) {
        // Speed of light in km/s; divided by a frequency in MHz it yields a wavelength in
        // millimetres, the unit buildRows assumes.
        double u = 299792.458;
        double wavelen = u / frequency;
        double vf = AntennaFragment4.lookupVelocityFactor(wavelen / diameter);
        this.velocityFactor = vf;
        this.lengthL = 0.75 * wavelen * vf;
        this.lengthJ = 0.25 * wavelen * vf;
        // Subtracting the diameter makes S zero or negative once the diameter reaches 0.02175 ×
        // wavelen × vf.
        this.spacingS = 0.02175 * wavelen * vf - diameter;
        this.lengthF = 0.025 * wavelen * vf;
        this.impedance = diameter;
        this.wavelength = wavelen;
    }

    /**
     * One row per result, named to match the Dimension and TextLabel letters drawn in
     * onCreateView; each length is converted from millimetres into the unit held in this.unit.
     */
    private ArrayList buildRows() {
        ArrayList<Component> list = new ArrayList<Component>();
        LengthUnit def = LengthUnit.mm;
        LengthUnit sel = this.unit;
        list.add(new Component(null,
                "L", -49,
                UnitFormatter.formatConverted(this.lengthL, def, sel)));
        list.add(new Component(null,
                "J", -49,
                UnitFormatter.formatConverted(this.lengthJ, def, sel)));
        list.add(new Component(null,
                "R", -49,
                UnitFormatter.formatConverted(this.impedance, def, sel)));
        list.add(new Component(null,
                "S", -49,
                UnitFormatter.formatConverted(this.spacingS, def, sel)));
        list.add(new Component(null,
                "F", -49,
                UnitFormatter.formatConverted(this.lengthF, def, sel)));
        list.add(new Component(null,
                "W", -49,
                TheApp.formatString(R.string.AntWavelength1, UnitFormatter.formatConverted(this.wavelength, def, sel))));
        // The velocity factor has no unit, so it is formatted without conversion.
        list.add(new Component(null,
                "K", -49,
                TheApp.formatString(R.string.AntReduction1, UnitFormatter.formatScientific(this.velocityFactor))));
        return list;
    }

    /**
     * Linear interpolation over the diameterRatios axis: the loop stops at the first ratio greater
     * than value, and the segment ending there supplies the slope. A value equal to the last ratio
     * runs past the end and is pulled back onto the final segment. Precondition: value is at least
     * diameterRatios[0], otherwise index stays 0 and index - 1 is out of range. Example: 599.58
     * falls in the 100..10000 segment, giving 0.96 + 0.02 × 499.58 / 9900 ≈ 0.961.
     */
    private static double interpolate(double value, double[] values) {
        int index = 0;
        while (index < AntennaFragment4.diameterRatios.length
                && AntennaFragment4.diameterRatios[index] <= value) {
            ++index;
        }
        if (index >= AntennaFragment4.diameterRatios.length) {
            --index;
        }
        value = value - AntennaFragment4.diameterRatios[index - 1];
        double x10 = AntennaFragment4.diameterRatios[index] - AntennaFragment4.diameterRatios[index - 1];
        double y10 = values[index] - values[index - 1];
        return y10 / x10 * value + values[index - 1];
    }

    /**
     * Returns 0.7 below the table and 0.99 above it, and interpolates inside it, which also
     * guarantees interpolate's precondition.
     */
    private static double lookupVelocityFactor(double ratio) {
        if (ratio < AntennaFragment4.diameterRatios[0]) {
            return 0.7;
        } else if (ratio > AntennaFragment4.diameterRatios[AntennaFragment4.diameterRatios.length - 1]) {
            return 0.99;
        } else {
            return AntennaFragment4.interpolate(ratio, AntennaFragment4.velocityFactors);
        }
    }

    /**
     * Relies on the spinner adapter holding LengthUnit values, as set up in onCreateView.
     */
    private LengthUnit selectedUnit() {
        return (LengthUnit) this.unitSpinner.getSelectedItem();
    }

    /**
     * The 5 mm default is converted into whatever unit the spinner shows before it is written,
     * then recalculate runs so the drawing has rows from the start.
     */
    @Override
    final void resetDefaults() {
        this.frequencyField.setText("100");
        double value = 5;
        this.diameterField.setText(UnitFormatter.formatScientific(this.selectedUnit().apply(value, LengthUnit.mm)));
        this.recalculate();
    }

    @Override
    public final void onClick(View view) {
        // Compute button: recomputes from the fields, then hides the soft keyboard.
        this.recalculate();
        UiHelper.hideKeyboard(this.getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = this.getActivity();
        this.frequencyField = UiHelper.createInputField(activity, 1);
        this.diameterField = UiHelper.createInputField(activity, 2);
        this.unitSpinner = new Spinner(activity);
        this.unitSpinner.setAdapter(UiHelper.createArrayAdapter(activity, LengthUnit.values()));
        this.unitSpinner.setSelected(false);
        // Done before the item-selected listener is attached, so this selection does not call
        // updateDiameter.
        this.unitSpinner.setSelection(LengthUnit.mm.ordinal(), false);
        float lineSize = 3;
        // Fixed drawing in schematic coordinates; each Dimension and TextLabel letter matches the
        // name of a row from buildRows.
        ArrayList<Shape> data = new ArrayList<Shape>();
        data.add(new Ellipse(200, 100, 50, 0, 180, Shape.colorGuide, lineSize * 5));
        data.add(new Line(Shape.colorGuide, lineSize * 5, new float[]{150, 150}, new float[]{100, 225}));
        data.add(new Line(Shape.colorGuide, lineSize * 5, new float[]{250, 250}, new float[]{100, 350}));
        data.add(new Line(Shape.colorGuide, lineSize, new float[]{200, 200, 250}, new float[]{75, 140, 175}));
        data.add(new Ellipse(200, 125, 10, 5, 0, 360, Shape.colorGuide));
        data.add(new Line(Shape.colorGuide, lineSize, new float[]{190, 190, 150}, new float[]{75, 125, 175}));
        data.add(new Line(Shape.colorGuide, lineSize, new float[]{210, 210}, new float[]{75, 125}));
        data.add(new TextLabel(210, -50, UnitFormatter.formatResistance(50), 2));
        data.add(new TextLabel("W", 175, -75, 2));
        data.add(new TextLabel("K", 175, -100, 2));
        data.add(new Dimension("R", 1, 142.5F, 157.5F, 225, 260));
        data.add(new Dimension("L", 5, 42.5F, 350, 200, 300));
        data.add(new Dimension("J", 4, 42.5F, 225, 150, 50));
        data.add(new Dimension("F", 4, 42.5F, 175, 250, 100));
        data.add(new Dimension("S", 2, 157.5F, 242.5F, 100, 10));
        this.schematic = new SchematicView(activity, null, true);
        this.schematic.setSchematic(data);
        // Must run after the fields, the spinner and the schematic exist, since resetDefaults and
        // recalculate use all three.
        this.resetDefaults();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // One weight-1 params object shared by both input fields, so they split the row's leftover
        // width equally.
        LinearLayout.LayoutParams sep = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(UiHelper.createRightAlignedText(activity, R.string.CalcLblFreqM));
        head.addView(this.frequencyField, sep);
        head.addView(UiHelper.createRightAlignedText(activity, R.string.CalcLblDiameter));
        head.addView(this.diameterField, sep);
        head.addView(this.unitSpinner);
        layout.addView(head, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button btn = new Button(activity);
        btn.setText(R.string.CalcBtnCompute);
        layout.addView(btn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(this.schematic, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        btn.setOnClickListener(this);
        this.unitSpinner.setOnItemSelectedListener(this);
        // The window is not resized when the soft keyboard opens.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return layout;
    }

    @Override
    public final void onItemSelected(AdapterView adapter, View itemWidget, int index, long id) {
        // Each spinner change converts the diameter text into the newly chosen unit.
        this.updateDiameter();
    }

    @Override
    public final void onNothingSelected(AdapterView adapter) {
        // no action
    }

}
