/*
 * Computes a tunable antenna's dimensions from a frequency in MHz, a conductor diameter and a
 * conductor spacing, and shows the results on a drawn schematic. onCreateView builds the inputs
 * and the drawing, then calls resetDefaults, which fills in default values and runs calculate. The
 * Calculate button also runs calculate, which validates the inputs, converts them to mm, lets
 * computeDimensions store the results in fields, and has buildResultRows format them for the
 * schematic. Changing the unit spinner runs convertFields, which rescales the two length inputs
 * and redraws the stored results in the new unit.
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
import model.Transform;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;

import java.util.ArrayList;

public final class Tunable extends BaseToolFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private EditText frequencyField = null;
    private EditText diameterField = null;
    private EditText distanceField = null;
    private Spinner unitSpinner;

    private SchematicView schematicView = null;

    /**
     * Results of the last successful computeDimensions, with every length in mm; buildResultRows
     * converts them only when it displays them.
     */
    private double wavelength;
    private double dipoleLength;
    private double capacitiveLength;
    private double stubLength;
    private double reduction;
    private double inductance;
    private double diameter;
    /**
     * Unit in which the field texts were last read; convertFields rescales from this unit to the
     * newly selected one.
     */
    private LengthUnit unit;
    private double distance;

    /**
     * The keys are compared with the ratio λ / sqrt(d·(D+d)), not with a frequency; they are
     * ascending and line up index for index with wireFactors.
     */
    private static final double[] frequencyBands = {25.0, 50.0, 100.0, 200.0, 400.0, 800.0, 1600.0, 3200.0, 6400.0, 1.0E6};
    private static final double[] wireFactors = {0.85, 0.89, 0.92, 0.93, 0.94, 0.95, 0.96, 0.96, 0.97, 0.98};


    /**
     * Requires key ≥ frequencyBands[0], which velocityFactor ensures. The loop stops at the first
     * band above key, or at the last index if no band is above it, and the line through the two
     * neighbouring points is evaluated at key.
     */
    private static double interpolate(double key, double[] values) {
        int i;
        for (i = 0; i < frequencyBands.length - 1; i++) {
            if (frequencyBands[i] > key)
                break; // key in [i-1, i)
        }

        // Linear interpolation between band i-1 and band i
        double upperBand = frequencyBands[i];
        // The post-decrement reads the upper value first and then moves i to the lower neighbour.
        double upperValue = values[i--];
        double lowerValue = values[i];
        double lowerBand = frequencyBands[i];
        double offset = key - lowerBand;

        // Example: key 180.8 falls between 100 and 200, so 0.92 + (0.93 − 0.92) / 100 · 80.8 ≈
        // 0.9208.
        return (upperValue - lowerValue) / (upperBand - lowerBand) * offset + lowerValue;
    }

    private static double velocityFactor(double speed) {
        // Ratios outside the table get fixed factors instead of being extrapolated.
        if (speed < frequencyBands[0]) return 0.84;
        if (speed > frequencyBands[frequencyBands.length - 1]) return 0.99;
        return interpolate(speed, wireFactors);
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();

        frequencyField = UiHelper.createInputField(activity, 1);
        diameterField = UiHelper.createInputField(activity, 2);
        distanceField = UiHelper.createInputField(activity, 3);
        unitSpinner = new Spinner(activity);
        unitSpinner.setAdapter(UiHelper.createArrayAdapter(activity, LengthUnit.values()));
        unitSpinner.setSelected(false);
        // mm is selected before the listener is attached, so this selection does not go through
        // convertFields.
        unitSpinner.setSelection(LengthUnit.mm.ordinal(), false);

        // Antenna schematic with the labelled dimensions
        ArrayList<Shape> shapes = new ArrayList<>();

        // Two half arcs at x = 75 and x = 345 are joined by lines at y = 200 and y = 100, and the
        // upper line is broken between x = 200 and x = 220, the gap that the S dimension spans.
        shapes.add(new Ellipse(75.0f, 150.0f, 50.0f, 90.0f, 180.0f, Shape.colorGuide, 15.0f));
        shapes.add(new Ellipse(345.0f, 150.0f, 50.0f, -90.0f, 180.0f, Shape.colorGuide, 15.0f));
        shapes.add(new Ellipse(75.0f, 150.0f, 42.5f, 0.0f, 360.0f, Shape.colorGuide, 0.1f));
        shapes.add(new Ellipse(345.0f, 150.0f, 42.5f, 0.0f, 360.0f, Shape.colorGuide, 0.1f));

        shapes.add(new Line(Shape.colorGuide, 15f, new float[]{75.0f, 345.0f}, new float[]{200.0f, 200.0f}));
        shapes.add(new Line(Shape.colorGuide, 15f, new float[]{75.0f, 200.0f}, new float[]{100.0f, 100.0f}));
        shapes.add(new Line(Shape.colorGuide, 15f, new float[]{220.0f, 345.0f}, new float[]{100.0f, 100.0f}));

        shapes.add(new Line(Shape.colorGuide, 3f, new float[]{200.0f, 210.0f, 210.0f}, new float[]{100.0f, 90.0f, 25.0f}));
        shapes.add(new Ellipse(210.0f, 75.0f, 10.0f, 5f, 0.0f, 360.0f, Shape.colorGuide));

        shapes.add(new Line(Shape.colorGuide, 3f, new float[]{200.0f, 200.0f}, new float[]{25.0f, 75.0f}));
        shapes.add(new Line(Shape.colorGuide, 3f, new float[]{220.0f, 220.0f, 225.0f}, new float[]{25.0f, 90.0f, 100.0f}));

        shapes.add(new TextLabel("I", 210.0f, 0.0f, 2));
        shapes.add(new TextLabel("W", 210.0f, -25.0f, 2));
        shapes.add(new TextLabel("K", 210.0f, -50.0f, 2));
        // R's 92.5 and 107.5 are the edges of the 15-wide stroke at y = 100, and D's 107.5 and
        // 192.5 are the facing edges of the y = 100 and y = 200 strokes.
        shapes.add(new Dimension("R", 5, 92.5f, 107.5f, 325.0f, 425.0f));
        shapes.add(new Dimension("D", 3, 107.5f, 192.5f, 75.0f, 135.0f, 25.0f));
        shapes.add(new Dimension("C", 1, 75.0f, 345.0f, 150.0f, 250.0f));
        shapes.add(new Dimension("L", 1, 17.5f, 402.5f, 150.0f, 300.0f));
        shapes.add(new Dimension("S", 1, 200.0f, 220.0f, 100.0f, 130.0f));

        // The view must exist before resetDefaults, because calculate appends its result rows to
        // it.
        schematicView = new SchematicView(activity, null, true);
        schematicView.setSchematic(shapes);
        resetDefaults();

        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        {
            // A width of 0 with weight 1 makes each input field share the leftover row width
            // equally; the same params object is reused for all three.
            LinearLayout.LayoutParams inputFieldParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            {
                LinearLayout hl = new LinearLayout(activity);
                hl.setGravity(Gravity.CENTER_VERTICAL);
                {
                    hl.addView(UiHelper.createRightAlignedText(activity, R.string.CalcLblFreqM));
                    hl.addView(frequencyField, inputFieldParams);
                }
                rootLayout.addView(hl);
            }
            {
                LinearLayout hl = new LinearLayout(activity);
                hl.setGravity(Gravity.CENTER_VERTICAL);
                {
                    hl.addView(UiHelper.createRightAlignedText(activity, R.string.CalcLblDiameter));
                    hl.addView(diameterField, inputFieldParams);
                }
                {
                    hl.addView(UiHelper.createRightAlignedText(activity, R.string.CalcLblDistance));
                    hl.addView(distanceField, inputFieldParams);
                }
                {
                    hl.addView(unitSpinner);
                }
                rootLayout.addView(hl, new LinearLayout.LayoutParams(-1, -2));
            }
            {
                Button calculateButton = new Button(activity);
                calculateButton.setText(R.string.CalcBtnCompute);
                rootLayout.addView(calculateButton, new LinearLayout.LayoutParams(-1, -2));

                // A height of 0 with weight 1 gives the schematic all the remaining height; -1 and
                // -2 are MATCH_PARENT and WRAP_CONTENT.
                rootLayout.addView(schematicView, new LinearLayout.LayoutParams(-1, 0, 1.0f));

                calculateButton.setOnClickListener(this);
                unitSpinner.setOnItemSelectedListener(this);
            }
        }
        // The keyboard then overlays the layout instead of resizing it, so the schematic keeps its
        // size.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return rootLayout;
    }

    private void calculate() {
        try {
            // parseValue failures arrive as NumberFormatException and are shown by the catch
            // below.
            double freqMHz = UnitFormatter.parseValue((frequencyField.getText().toString()));
            double diameter = UnitFormatter.parseValue(diameterField.getText().toString());
            double distance = UnitFormatter.parseValue(distanceField.getText().toString());

            LengthUnit unit = selectedUnit();
            // The unit is stored before validation, so it follows the spinner even when the inputs
            // are rejected.
            this.unit = unit;

            if (diameter <= 0) {
                throw new CalcException(TheApp.loadString(R.string.DipoleExIncorrectWire));
            } else if (distance <= 0) {
                throw new CalcException(TheApp.loadString(R.string.DipoleExIncorrectDist));
            } else if (freqMHz <= 0) {
                throw new CalcException(TheApp.formatString(R.string.AntExFreqMustGreater1, UnitFormatter.formatHertz(0.0)));
            }

            // computeDimensions works in mm, so only the two lengths are converted from the
            // selected unit; the frequency stays in MHz.
            Transform transform = LengthUnit.mm;
            computeDimensions(freqMHz, transform.apply(diameter, unit), transform.apply(distance, unit));
            // This is reached only when computeDimensions returns; after an exception the
            // previously drawn rows stay.
            schematicView.appendToLayer(buildResultRows(), 0);
            schematicView.invalidate();

        } catch (CalcException | NumberFormatException e) {
            UiHelper.showErrorMessage(getActivity(), e.getMessage());
        }
    }

    private void computeDimensions(double freqMHz, double diameter, double distance) throws CalcException {
        // Wavelength in mm: 100 MHz gives 2997.92 mm.
        double lambda = 299792.458 / freqMHz;
        // With the defaults d = 5 and D = 50, sqrt(275) ≈ 16.58, the ratio is ≈ 180.8 and k ≈
        // 0.9208.
        double k = velocityFactor(lambda / Math.sqrt(diameter * (distance + diameter)));
        double diameter2 = 2.0 * diameter;
        double dipoleLength = 0.5 * (lambda * k);
        // Defaults: L ≈ 0.5 · 2997.92 · 0.9208 ≈ 1380.3, C ≈ 1380.3 − 50 − 10 = 1320.3 and S ≈
        // 39.97.
        double capacitiveLength = dipoleLength - distance - diameter2;
        double stubLength = lambda / 75.0;

        // Requires C > 2D + S. Solving λk/2 − D − 2d > 2D + λ/75 for D gives D < ((75k − 2)λ −
        // 300d) / 450, about 443 mm for the defaults, which is the limit shown in the selected
        // unit.
        if (capacitiveLength <= distance + distance + stubLength) {
            throw new CalcException(TheApp.formatString(R.string.DipoleExDistMustLess1,
                    UnitFormatter.formatConverted(((k * 75.0 - 2.0) * lambda - diameter2 * 150.0) / 450.0, LengthUnit.mm, selectedUnit())));
        }

        // The fields are assigned only after the check, so rejected input leaves the previous
        // results intact.
        reduction = k;
        this.capacitiveLength = capacitiveLength;
        this.dipoleLength = dipoleLength;
        this.stubLength = stubLength;

        double diameterSquared = diameter * diameter;
        // Defaults: (2 · 55² − 25) / 25 = 241, acosh(241) ≈ 6.18, so the stored value is ≈ 370.
        inductance = 59.95844171100973 * UnitFormatter.acosh((2.0 * (diameter + distance) * (diameter + distance) - diameterSquared) / diameterSquared);
        wavelength = lambda;
        this.diameter = diameter;
        this.distance = distance;

    }

    /**
     * Builds one row per schematic label from the stored mm values, converted into this.unit; the
     * S row is prefixed with "< ".
     */
    private ArrayList buildResultRows() {
        ArrayList rows = new ArrayList<>();

        LengthUnit transform = LengthUnit.mm;
        LengthUnit unit = this.unit;

        rows.add(new Component(null, "L", -49, UnitFormatter.formatConverted(dipoleLength, transform, unit)));
        rows.add(new Component(null, "C", -49, UnitFormatter.formatConverted(capacitiveLength, transform, unit)));
        rows.add(new Component(null, "D", -49, UnitFormatter.formatConverted(distance, transform, unit)));
        rows.add(new Component(null, "R", -49, UnitFormatter.formatConverted(diameter, transform, unit)));
        rows.add(new Component(null, "S", -49, "< " + (UnitFormatter.formatConverted(stubLength, transform, unit))));
        rows.add(new Component(null, "I", -49, UnitFormatter.formatResistance(inductance)));
        rows.add(new Component(null, "W", -49, TheApp.formatString(R.string.AntWavelength1, UnitFormatter.formatConverted(wavelength, transform, unit))));
        rows.add(new Component(null, "K", -49, TheApp.formatString(R.string.AntReduction1, UnitFormatter.formatScientific(reduction))));
        return rows;
    }

    private void convertFields() {

        // Despite its name, this is the newly selected unit, while the unit field still holds the
        // old one, so apply(v, unit) rescales each value from the old unit into the new one.
        LengthUnit prevUnit = selectedUnit();
        try {

            double v = UnitFormatter.parseValue(diameterField.getText().toString());
            diameterField.setText(UnitFormatter.formatScientific(prevUnit.apply(v, unit)));

            v = UnitFormatter.parseValue(distanceField.getText().toString());
            distanceField.setText(UnitFormatter.formatScientific(prevUnit.apply(v, unit)));
            unit = prevUnit;

            // Only the display is redone; the stored results stay in mm, so no recalculation is
            // needed.
            schematicView.appendToLayer(buildResultRows(), 0);
            schematicView.invalidate();


        } catch (NumberFormatException e) {
            UiHelper.showErrorMessage(getActivity(), e.getMessage());
        }
        // The unit follows the selection even when parsing fails, so later conversions start from
        // the new unit.
        unit = prevUnit;
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        convertFields();
    }

    @Override
    public final void onClick(View view) {
        // The results are computed before the keyboard is dismissed.
        calculate();
        UiHelper.hideKeyboard(getActivity());
    }

    @Override
    final void resetDefaults() {
        frequencyField.setText("100");
        // The defaults are 5 mm and 50 mm, converted into whichever unit the spinner shows, so the
        // texts agree with the unit selection.
        diameterField.setText(UnitFormatter.formatScientific(selectedUnit().apply(5.0, LengthUnit.mm)));
        distanceField.setText(UnitFormatter.formatScientific(selectedUnit().apply(50.0, LengthUnit.mm)));
        // Runs the first calculation, which also sets the unit field before any spinner change can
        // read it.
        calculate();
    }

    private LengthUnit selectedUnit() {
        // The cast holds because the adapter is built from LengthUnit.values().
        return ((LengthUnit) unitSpinner.getSelectedItem());
    }


}
