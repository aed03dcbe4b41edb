/*
 * Shows a schematic of a rectangular block with editable length, width and thickness, and lists
 * seven frequencies computed from them. The dimensions are stored in mm. Tapping a dimension opens
 * an edit dialog. Its OK button converts the entry back to mm, stores it, recomputes the
 * frequencies and rebuilds the listing on layer 0 of the schematic view. The display unit follows
 * the unit last confirmed in the dialog.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.R;

import java.util.ArrayList;
import java.util.Arrays;

import drawing.Dimension;
import drawing.RoundRect;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.LengthUnit;
import model.UnitFormatter;
import app.util.Listener;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

public final class PcbTraceFragment extends BaseToolFragment implements Listener, View.OnClickListener
{
    /**
     * Set by onEntry for the dimension being edited and cleared by every click that onClick
     * receives.
     */
    private Component selectedComponent = null;
    /**
     * Display unit for listed and edited lengths; the stored dimensions stay in mm.
     */
    private LengthUnit unit = LengthUnit.mm;
    private double width = 0.0, length = 0.0, thickness = 0.0;
    private Activity activity;

    /**
     * Holds seven computed frequencies in Hz, sorted ascending so labels R0 to
     * R6 run from lowest to highest.
     */
    private final double[] resonances = new double[7];

    /**
     * Each frequency is the velocity times √ of a sum of 1/dimension² terms, one sum for each of
     * the seven non-empty combinations of L, W and T. The defaults L 50, W 20, T 5 give 3 GHz for
     * L alone and 7.5 GHz for W alone. All three dimensions must be nonzero; setDimension rejects
     * values ≤ 0 and the defaults are positive.
     */
    private void computeResonances()
    {
        final double w1 = 1.0 / (width * width);
        final double w2 = 1.0 / (thickness * thickness);
        final double l = 1.0 / (length * length);
        final double velocity = 1.5e11; // half the speed of light in mm/s

        resonances[0] = velocity * Math.sqrt(l);
        resonances[1] = velocity * Math.sqrt(w2);
        resonances[2] = velocity * Math.sqrt(w2 + l);

        resonances[3] = velocity * Math.sqrt(w1);
        resonances[4] = velocity * Math.sqrt(w1 + l);
        resonances[5] = velocity * Math.sqrt(w1 + w2);
        resonances[6] = velocity * Math.sqrt(w1 + w2 + l);

        // After sorting, an index no longer identifies which combination produced the value.
        Arrays.sort(resonances);
    }

    /**
     * Listing for the schematic: the seven sorted frequencies as R0 to R6, then L, W and T
     * converted from mm into the current unit.
     */
    private ArrayList buildComponentList()
    {
        final ArrayList list = new ArrayList();
        list.add(new Component(null, "R0", -49, UnitFormatter.formatHertz(resonances[0])));
        list.add(new Component(null, "R1", -49, UnitFormatter.formatHertz(resonances[1])));
        list.add(new Component(null, "R2", -49, UnitFormatter.formatHertz(resonances[2])));

        list.add(new Component(null, "R3", -49, UnitFormatter.formatHertz(resonances[3])));
        list.add(new Component(null, "R4", -49, UnitFormatter.formatHertz(resonances[4])));
        list.add(new Component(null, "R5", -49, UnitFormatter.formatHertz(resonances[5])));
        list.add(new Component(null, "R6", -49, UnitFormatter.formatHertz(resonances[6])));

        list.add(new Component(null, "L", -49, UnitFormatter.formatConverted(length, LengthUnit.mm, unit)));
        list.add(new Component(null, "W", -49, UnitFormatter.formatConverted(width, LengthUnit.mm, unit)));
        list.add(new Component(null, "T", -49, UnitFormatter.formatConverted(thickness, LengthUnit.mm, unit)));
        return list;
    }

    /**
     * The dimension labels W, L and T are the keys onEntry switches on. The R0 to R6 text labels
     * are stacked 25 units apart, from y −70 up to −220, which is the top of the bounds set in
     * onCreateView.
     */
    private ArrayList buildSchematicShapes()
    {
        final ArrayList schematic = new ArrayList();
        schematic.add(new RoundRect(0xFFC66B70, 0f, 50f, 200f, 250f));
        schematic.add(new RoundRect(0xFF864B40, 0f, 0f, 200f, 50f));
        schematic.add(new Dimension("W", 1, 0f, 200f, 0f, -40f));
        schematic.add(new Dimension("L", 3, 50f, 250f, 200f, 240f));
        schematic.add(new Dimension("T", 3, 0f, 50f, 200f, 240f));
        schematic.add(new TextLabel("R0", 140f, -70f, 2));
        schematic.add(new TextLabel("R1", 140f, -95f, 2));
        schematic.add(new TextLabel("R2", 140f, -120f, 2));
        schematic.add(new TextLabel("R3", 140f, -145f, 2));
        schematic.add(new TextLabel("R4", 140f, -170f, 2));
        schematic.add(new TextLabel("R5", 140f, -195f, 2));
        schematic.add(new TextLabel("R6", 140f, -220f, 2));
        return schematic;
    }

    private SchematicView schematicView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = getActivity();
        schematicView = new SchematicView(activity, this, true);
        // Bounds top of −220 leaves room for the stacked frequency labels above the drawing.
        schematicView.setLayerBounds(buildSchematicShapes(), 0f, -220f, 300f, 250f);
        resetDefaults();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return schematicView;
    }

    /**
     * Defaults in mm, followed by an immediate recompute so the frequencies match.
     */
    private void resetDimensions()
    {
        length = 50.0;
        width = 20.0;
        thickness = 5.0;
        computeResonances();
    }

    @Override
    final void resetDefaults()
    {
        resetDimensions();
        schematicView.appendToLayer(buildComponentList(), 0);
        schematicView.invalidate();
    }

    /**
     * Rejects zero and negative values before changing any field, so a failed edit leaves the
     * dimensions and frequencies as they were. Names other than W, T and L are accepted and
     * ignored.
     */
    private void setDimension(String name, double value) throws CalcException
    {
        if (value <= 0)
            throw new CalcException(activity.getString(R.string.SchExInvalidVal1, name));
        switch (name)
        {
            case "W":
                width = value;
                break;
            case "T":
                thickness = value;
                break;
            case "L":
                length = value;
                break;
        }
    }

    @Override
    public final void onRemove(int index)
    {
    }

    /**
     * Only a tap on a W, L or T dimension creates a selection, with the current value converted
     * from mm into the display unit and type code −36. Other shapes open the editor only if a
     * selection is still pending.
     */
    @Override
    public final void onEntry(int index, Shape shape)
    {
        if (shape instanceof Dimension)
        {
            String label = ((Dimension) shape).label;
            switch (label)
            {
                case "W":
                    selectedComponent = new Component(null, label, activity.getString(R.string.CalcLblPcbTW), -36, unit.apply(width, LengthUnit.mm), unit);
                    break;
                case "L":
                    selectedComponent = new Component(null, label, activity.getString(R.string.CalcLblPcbLength), -36, unit.apply(length, LengthUnit.mm), unit);
                    break;
                case "T":
                    selectedComponent = new Component(null, label, activity.getString(R.string.CalcLblPcbThick), -36, unit.apply(thickness, LengthUnit.mm), unit);
                    break;
            }
        }
        if (selectedComponent != null)
            ValueEditDialog2.showEditor(activity, this, false, selectedComponent, null, null, null);
    }

    @Override
    public final void onClick(View v)
    {
        // Only the dialog's OK button applies the edit; every other click just clears the
        // selection below.
        if (v.getId() == R.string.BtnPropOkId && selectedComponent != null)
        {
            try
            {
                double value = selectedComponent.baseValue;
                if (selectedComponent.typeCode == -36)
                    value = LengthUnit.mm.apply(value, unit = (LengthUnit) selectedComponent.extra);
                // Throws for a value ≤ 0; the error is shown and the recompute and redraw are
                // skipped.
                setDimension(selectedComponent.name, value);
                computeResonances();
                schematicView.appendToLayer(buildComponentList(), 0);
                schematicView.invalidate();
            } catch (CalcException e)
            {
                UiHelper.showErrorMessage(activity, e.getMessage());
            }
        }
        // Cleared on every click, so a later tap that is not a dimension does not reopen the last
        // edit.
        selectedComponent = null;
    }
}
