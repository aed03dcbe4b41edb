/*
 * Models a parallel-plate capacitor drawn as a schematic whose labelled dimensions the user taps
 * to edit. Lengths are stored in microns and permittivity as a plain ratio; unit only sets how
 * lengths are shown and entered. A tap reaches onEntry, which builds pendingItem and opens the
 * value editor. The editor's OK button reaches onClick, which converts the value, stores it
 * through setParameter and redraws the property list from buildPropertyItems. onCreateView creates
 * schematic before calling resetDefaults, which writes into it.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

/**
 * Parallel-plate (PCB) capacitor model.
 *
 *   C = eps_0 * eps_r * L * W / t   (F)
 *     = 8.854e-18 F/um * eps_r * L[um] * W[um] / t[um]
 *
 *  - L, W and t are conductive plate length, width and separation.
 *  - All corrections (edge fields due to proximity of other conductors, etc.) are ignored.
 */

public final class PcbCapacitorFragment extends BaseToolFragment implements
    app.util.Listener, View.OnClickListener
{
    private widgets.SchematicView schematic;   // ui element

    /**
     * Set by onEntry and cleared on every onClick, so a click with no pending edit changes
     * nothing.
     */
    private model.Component  pendingItem = null;  // item currently edited in the value dialog

    private model.LengthUnit unit   = model.LengthUnit.mm;
    private double           width  = 0;    // width of plates
    private double           length = 0;    // length of plates
    private double           thickness  = 0;    // distance between plates
    private double           permittivity  = 0; // relative permittivity of dielectric

    /**
     * Multiplies the constant in F/um by permittivity and by width*length/thickness, all in
     * microns. The defaults give 8.854e-18*3.5*1000*10000/100 ≈ 3.1e-12 F. setParameter rejects
     * non-positive values, so after resetDefaults the thickness divisor stays positive.
     */
    private double computeCapacitance()
    {
        // C = eps_0 * eps_r * L * W / t
        final double eps0 = 8.854187810359957e-18;      // F / um

        double capacitance = eps0 * permittivity * width * length / thickness;

        return capacitance;
    }

    /**
     * @return The property items shown next to the schematic.
     */
    private ArrayList<model.Component> buildPropertyItems()
    {
        // Every property row shares this type code; the names E, R, L, W and D match the labels
        // used in buildSchematicItems.
        final int itemType = -49;

        ArrayList<model.Component> result = new ArrayList<model.Component>(5);

        result.add( new model.Component(null, "E", itemType, TheApp.formatString(R.string.CapEr1, model.UnitFormatter.formatScientific(permittivity))) );

        result.add( new model.Component(null, "R", itemType, TheApp.formatString(R.string.CapCap1, model.UnitFormatter.formatFarad(computeCapacitance()))) );

        // Lengths are kept in um and converted to the chosen unit only for display.
        result.add( new model.Component(null, "L", itemType, model.UnitFormatter.formatConverted(length, model.LengthUnit.um, unit)) );

        result.add( new model.Component(null, "W", itemType, model.UnitFormatter.formatConverted(width, model.LengthUnit.um, unit)) );

        result.add( new model.Component(null, "D", itemType, model.UnitFormatter.formatConverted(thickness, model.LengthUnit.um, unit)) );

        return result;
    }

    /**
     * @return A list of shapes forming the drawing of the capacitor.
     */
    private ArrayList<drawing.Shape> buildSchematicItems()
    {
        final float strokeWidth = 3;
        ArrayList<drawing.Shape> result = new ArrayList<drawing.Shape>();

        // dielectric
        drawing.RoundRect item1  = new drawing.RoundRect(-12619218, 0xff785e00, strokeWidth, 0.0f, 10.0f, 120.0f, 60.0f);
        result.add(item1);

        // plates
        drawing.RoundRect item2a = new drawing.RoundRect(0xffc66b70, 0xff7e433f, strokeWidth, 0.0f, 60.0f, 120.0f, 70.0f);
        result.add(item2a);

        drawing.RoundRect item3a = new drawing.RoundRect(0xffc66b70, 0xff7e433f, strokeWidth, 0.0f, 70.0f, 120.0f, 260.0f);
        result.add(item3a);

        drawing.RoundRect item3b = new drawing.RoundRect(0xffc66b70, 0xff7e433f, strokeWidth, 0.0f, 0.0f, 120.0f, 10.0f);
        result.add(item3b);

        // dimensions
        drawing.Dimension dim1 = new drawing.Dimension("W", 1, 0.0f, 120.0f, 0.0f, -45);
        result.add(dim1);
        drawing.Dimension dim2 = new drawing.Dimension("L", 3, 70.0f, 260.0f, 120.0f, 165);
        result.add(dim2);
        drawing.Dimension dim3 = new drawing.Dimension("D", 3, 10.0f, 60.0f, 120.0f, 165);
        result.add(dim3);

        // labels
        drawing.TextLabel tl1 = new drawing.TextLabel("E", 50, 275);
        result.add(tl1);
        drawing.TextLabel tl2 = new drawing.TextLabel("R", 105.0f, -75.0f, 2);
        result.add(tl2);

        return result;
    }

    /**
     * Rejects zero or negative values with a CalcException before touching any field, so a failed
     * edit leaves the model unchanged. Lengths arrive here already in microns from onClick. A name
     * with no case, such as R, is accepted and changes nothing.
     */
    private void setParameter(final String parameter, double value) throws model.CalcException
    {
        if( value <= 0 )
        {
            throw new model.CalcException(TheApp.formatString(R.string.SchExInvalidVal1, parameter));
        }

        switch( parameter )
        {
            case "E":    // relative permittivity
                permittivity = value;
                break;

            case "L":    // length
                length = value;
                break;

            case "W":    // width
                width = value;
                break;

            case "D":    // distance between plates
                thickness = value;
                break;
        }

    }

    /**
     * Opens the value editor for a tapped labelled shape. Lengths use type code -36 and pass
     * through unit.apply from microns; permittivity uses -41 and carries no length unit. A label
     * with no case leaves pendingItem as it was, and the editor opens only while pendingItem is
     * set.
     */
    @Override
    public final void onEntry(int layerIndex, drawing.Shape item)
    {
        if( item instanceof drawing.Labeled )
        {
            final String label = ((drawing.Labeled)item).getLabel();

            switch( label )
            {
                case "D":
                    pendingItem = new model.Component(null, label, TheApp.loadString(R.string.CalcLblPcbThick), -36, unit.apply(thickness, model.LengthUnit.um), unit);
                    break;
                case "E":
                    pendingItem = new model.Component(null, label, TheApp.loadString(R.string.CalcLblPcbEr), -41, permittivity, permittivity);
                    break;
                case "L":
                    pendingItem = new model.Component(null, label, TheApp.loadString(R.string.CalcLblPcbLength), -36, unit.apply(length, model.LengthUnit.um), unit);
                    break;
                case "W":
                    pendingItem = new model.Component(null, label, TheApp.loadString(R.string.CalcLblPcbTW), -36, unit.apply(width, model.LengthUnit.um), unit);
                    break;
            }

            if( pendingItem != null )
            {
                widgets.ValueEditDialog2.showEditor(getActivity(), this, false, pendingItem, null, null, null);
            }
        }
    }

    @Override
    public final void onRemove(int layerIndex)
    {
        // ignored
    }

    /**
     * Uses schematic, so it must run after onCreateView creates it. The display unit is not reset.
     */
    @Override
    final void resetDefaults()
    {
        length   = 10000.0f;     // 1 cm long
        width    = 1000.0f;      // 1 mm wide
        thickness = 100.0f;      // 100 um distance
        permittivity = 3.50f;

        // Layer 0 holds the property list; invalidate redraws it with the new values.
        schematic.appendToLayer(buildPropertyItems(), 0);
        schematic.invalidate();
    }

    /**
     * Handles the editor's OK button. For lengths (-36) it adopts the unit chosen in the dialog
     * and converts the entered value back to microns with model.LengthUnit.um.apply, then stores
     * it and rebuilds the property list. An invalid value shows the CalcException message and
     * leaves the model unchanged.
     */
    @Override
    public final void onClick(View v)
    {
        if( v.getId() == R.string.BtnPropOkId && pendingItem != null )
        {
            try
            {
                double value = pendingItem.baseValue;

                // only length can be expressed in non-natural units
                if( pendingItem.typeCode == -36 )
                {
                    // The unit picked in the dialog becomes the display unit for every length, not
                    // just the edited one.
                    unit  = (model.LengthUnit)pendingItem.extra;
                    value = model.LengthUnit.um.apply(value, unit);
                }

                setParameter(pendingItem.name, value);
                schematic.appendToLayer(buildPropertyItems(), 0);
                schematic.invalidate();
            }
            catch( model.CalcException ex )
            {
                widgets.UiHelper.showErrorMessage(getActivity(), ex.getMessage());
            }
        }

        // clear this reference regardless of the user actions
        pendingItem = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity activity = getActivity();

        // this is passed as the app.util.Listener that implements onEntry and onRemove; the bounds
        // below set the coordinate area of the drawing.
        schematic = new widgets.SchematicView(activity, this, true);
        schematic.setLayerBounds(buildSchematicItems(), 0.0f, -70.0f, 250.0f, 300.0f );

        resetDefaults();
        // ADJUST_NOTHING keeps the layout size unchanged when the soft keyboard appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return schematic;
    }
}
