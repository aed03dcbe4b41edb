/*
 * Shows a tool relating frequency, relative permittivity, period and wavelength, drawn as a sine
 * wave with dimension markers for λ, λ/2, λ/4, λ/8 and the period. Tapping a labeled shape reaches
 * onEntry, which prepares a Component and opens ValueEditDialog2. onClick takes the confirmed
 * value, updates either frequency or permittivity, and rebuilds the value labels. The period and
 * all lengths are derived from those two fields on each rebuild. Lengths are computed in
 * millimetres and converted to lengthUnit only for display and editing.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

import drawing.Dimension;
import drawing.Labeled;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import app.util.Listener;
import model.CalcException;
import model.Component;
import model.LengthUnit;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

public final class WavelengthFragment extends BaseToolFragment implements Listener, OnClickListener {

    /**
     * schematicView is created in onCreateView, and resetDefaults dereferences it, so
     * resetDefaults must run after that.
     */
    private SchematicView schematicView;
    private Component selectedProp = null;

    /**
     * lengthUnit sets the display and edit unit for every length. frequency and
     * relativePermittivity are the only stored inputs; no length is stored.
     */
    private LengthUnit lengthUnit = LengthUnit.mm;
    private double frequency, relativePermittivity;

    /**
     * Recomputes every label from the two inputs. The wavelength is computed once and then divided
     * by 2, 4 and 8. The defaults 2.4e9 and 4.0 give about 62.46 mm, 31.23 mm, 15.61 mm and 7.81
     * mm.
     */
    private ArrayList<Component> buildProperties() {
        final ArrayList<Component> properties = new ArrayList<Component>();
        final double length = wavelength();

        String label = "F";
        String value = TheApp.formatString(R.string.WaveFreq1, UnitFormatter.formatHertz(frequency));
        properties.add(new Component(null, label, -49, value));

        label = "E";
        value = TheApp.formatString(R.string.WaveEr1, UnitFormatter.formatScientific(relativePermittivity));
        properties.add(new Component(null, label, -49, value));

        label = "T";
        // The period is 1/frequency; 2.4e9 gives about 4.17e-10.
        value = UnitFormatter.formatSeconds(1.0 / frequency);
        properties.add(new Component(null, label, -49, value));

        label = "L";
        value = UnitFormatter.formatConverted(length, LengthUnit.mm, lengthUnit);
        properties.add(new Component(null, label, -49, value));

        label = "2";
        value = UnitFormatter.formatConverted(length / 2.0, LengthUnit.mm, lengthUnit);
        properties.add(new Component(null, label, -49, value));

        label = "4";
        value = UnitFormatter.formatConverted(length / 4.0, LengthUnit.mm, lengthUnit);
        properties.add(new Component(null, label, -49, value));

        label = "8";
        value = UnitFormatter.formatConverted(length / 8.0, LengthUnit.mm, lengthUnit);
        properties.add(new Component(null, label, -49, value));

        return properties;
    }

    /**
     * Uses the same relation as wavelength() but takes its input as an argument. Wavelength ×
     * frequency × √εr equals the constant, so passing a length in mm returns the matching
     * frequency; onClick uses this to turn length entries back into a frequency.
     */
    private double wavelengthAt(final double frequency) {
        return 2.99792458E11 / (frequency * Math.sqrt(relativePermittivity));
    }

    /**
     * The result is in millimetres, as every caller treats it. With 2.4e9 and εr 4: 2.99792458e11
     * / (2.4e9 × 2) ≈ 62.46.
     */
    private double wavelength() {
        return 2.99792458E11 / (frequency * Math.sqrt(relativePermittivity));
    }

    /**
     * Length entries start with the current value converted from mm into lengthUnit, with that
     * unit as extra, under type code -36; onClick uses that code to recognize them. T is edited as
     * the period 1/frequency. An unmatched label leaves selectedProp null, so no editor opens.
     */
    @Override
    public final void onEntry(final int entryId, final Shape shape) {
        if (shape instanceof Labeled) {
            final String shapeLabel = ((Labeled) shape).getLabel();
            switch (shapeLabel) {
                case "F":
                    selectedProp = new Component(null, shapeLabel, -18, frequency, frequency);
                    break;

                case "T":
                    selectedProp = new Component(null, shapeLabel, -24, 1.0 / frequency, 1.0 / frequency);
                    break;

                case "E":
                    selectedProp = new Component(null, shapeLabel, TheApp.loadString(R.string.CalcLblPcbEr),
                            -41, relativePermittivity, relativePermittivity);
                    break;

                case "L":
                    selectedProp = new Component(null, shapeLabel, "\u03bb",
                            -36, lengthUnit.apply(wavelength(),
                            LengthUnit.mm), lengthUnit);
                    break;

                case "2":
                    selectedProp = new Component(null, shapeLabel, "\u03bb/2",
                            -36, lengthUnit.apply(wavelength() / 2.0,
                            LengthUnit.mm), lengthUnit);
                    break;

                case "4":
                    selectedProp = new Component(null, shapeLabel, "\u03bb/4",
                            -36, lengthUnit.apply(wavelength() / 4.0,
                            LengthUnit.mm), lengthUnit);
                    break;

                case "8":
                    selectedProp = new Component(null, shapeLabel, "\u03bb/8",
                            -36, lengthUnit.apply(wavelength() / 8.0,
                            LengthUnit.mm), lengthUnit);
                    break;
            }
            if (selectedProp != null) {
                ValueEditDialog2.showEditor(getActivity(), this, false, selectedProp, null, null, null);
            }
        }
    }

    @Override
    public final void onRemove(final int entryIdx) {
    }

    /**
     * Restores the default inputs and rebuilds the labels. Lengths are not stored, so they follow
     * from the new frequency and permittivity.
     */
    @Override
    final void resetDefaults() {
        lengthUnit = LengthUnit.mm;
        frequency = 2.4e9;
        relativePermittivity = 4.0;
        schematicView.appendToLayer(buildProperties(), 0);
        schematicView.invalidate();
    }

    @Override
    public final void onClick(final View view) {
        if (view.getId() == R.string.BtnPropOkId && selectedProp != null) {
            try {
                double value = selectedProp.baseValue;
                // Every accepted value must be positive, which rules out division by zero in the T
                // and length cases. Zero or a negative value raises CalcException naming the
                // entry.
                if (value > 0.0) {
                    // For a length entry, the unit picked in the editor becomes the display unit,
                    // and the value is converted to mm before it is turned into a frequency.
                    if (selectedProp.typeCode == -36) {
                        lengthUnit = (LengthUnit) selectedProp.extra;
                        value = LengthUnit.mm.apply(value, lengthUnit);
                    }
                    switch (selectedProp.name) {
                        case "F":
                            frequency = value;
                            break;
                        case "T":
                            frequency = 1.0 / value;
                            break;
                        case "E":
                            relativePermittivity = value;
                            break;
                        case "L":
                            frequency = wavelengthAt(value);
                            break;
                        // Each fraction is scaled back to a full wavelength before inverting. For
                        // example, λ/4 set to 10 mm at εr 4 gives 40 mm and 2.99792458e11 / (40 ×
                        // 2) ≈ 3.75e9.
                        case "2":
                            frequency = wavelengthAt(value * 2.0);
                            break;
                        case "4":
                            frequency = wavelengthAt(value * 4.0);
                            break;
                        case "8":
                            frequency = wavelengthAt(value * 8.0);
                            break;
                    }
                    schematicView.appendToLayer(buildProperties(), 0);
                    schematicView.invalidate();
                } else throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, selectedProp.name));
            } catch (final CalcException e) {
                UiHelper.showErrorMessage(getActivity(), e.getMessage());
            }
        }
        // The selection is cleared after any click, so a cancelled or rejected edit never carries
        // over to the next tap.
        selectedProp = null;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup viewRoot, final Bundle savedState) {
        //noinspection ConstantConditions
        final Activity activity = getActivity();

        /******************************** Schematic ********************************/

        final ArrayList<Shape> schematicShapes = new ArrayList<Shape>();
        // The last x is 49 × 8.163265 ≈ 400, matching the 0 to 400 span of the L and T dimensions.
        // The phase after 49 steps is about 6.283 rad, one full sine cycle.
        final float[] waveX = new float[50];
        final float[] waveY = new float[waveX.length];
        for (int i = 0; i < waveX.length; ++i) {
            waveX[i] = i * 8.163265f;
            waveY[i] = 50.0f * (float) Math.sin(i * 0.1282282715750936);
            final Line sinLine = new Line(Shape.colorGrid, 7.f, waveX, waveY);
            schematicShapes.add(sinLine);
        }

        schematicShapes.add(new TextLabel("F", 25.f, 110.f));
        schematicShapes.add(new TextLabel("E", 300.f, 110.f));

        // The labels "L", "2", "4", "8" and "T" are the strings onEntry switches on, so tapping a
        // dimension edits its value.
        final Dimension dimL = new Dimension("L", 1, 0.f, 400.f, 0.f, 75.f);
        schematicShapes.add(dimL);

        final Dimension dim2 = new Dimension("2", 1, 0.f, 200.f, 0.f, -85.f);
        schematicShapes.add(dim2);

        final Dimension dim4 = new Dimension("4", 1, 0.f, 100.f, 50.f, -35.f);
        schematicShapes.add(dim4);

        final Dimension dim8 = new Dimension("8", 1, 200.f, 250.f, -75.f, 30.f, 35.f);
        schematicShapes.add(dim8);

        final Dimension dimT = new Dimension("T", 1, 0.f, 400.f, 0.f, -125.f);
        schematicShapes.add(dimT);

        schematicShapes.add(new TextLabel(200.f, 45.f, "\u03bb", 2));
        schematicShapes.add(new TextLabel(100.f, -95.f, "\u03bb/2", 2));
        schematicShapes.add(new TextLabel(50.f, -45.f, "\u03bb/4", 2));
        schematicShapes.add(new TextLabel(275.f, 0.f, "\u03bb/8", 2));

        schematicView =new SchematicView(activity, this, true);
        schematicView.setSchematic(schematicShapes);

        // This runs only after schematicView is created, because resetDefaults appends the labels
        // to it.
        resetDefaults();

        // The window does not resize when the soft keyboard appears for the value editor.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return schematicView;
    }
}
