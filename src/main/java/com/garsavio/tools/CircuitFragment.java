/*
 * Implements a wye–delta conversion calculator for impedances and capacitances drawn on a
 * schematic. onCreateView lays out both networks as labelled shapes in a SchematicView, then
 * resetDefaults seeds the values and pushes them to layer 0. Tapping a labelled shape reaches
 * onEntry, which wraps that value in a Component and opens ValueEditDialog2. The OK click in
 * onClick passes the edited value to setValue, which stores it, recomputes the opposite network
 * and refreshes the view. The twelve value fields are the shared state, and selectedElement
 * carries a selection from onEntry to the next onClick.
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

import model.CalcException;
import model.Component;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

/**
 * The fragment is handed as listener both to SchematicView, which calls onEntry and onRemove, and
 * to ValueEditDialog2, whose button clicks arrive in onClick.
 */
public final class CircuitFragment extends BaseToolFragment implements View.OnClickListener, app.util.Listener {
    /**
     * Component built for the shape last tapped; it is null when no edit is pending, so an OK
     * click without a selection changes nothing.
     */
    private Component selectedElement = null;

    /**
     * Impedances of the two networks, Z1–Z3 on one side and Za–Zc on the other; after every edit
     * one triple is recomputed from the other.
     */
    private double z1Value = 0, z2Value = 0, z3Value = 0, zaValue = 0, zbValue = 0, zcValue = 0;
    /**
     * Capacitances, paired the same way as the impedances, with C1–C3 and Ca–Cc each derivable
     * from the other triple.
     */
    private double c1Value = 0, c2Value = 0, c3Value = 0, caValue = 0, cbValue = 0, ccValue = 0;

    private SchematicView schematicView;

    /**
     * Each result is the sum of pairwise products of Z1–Z3 divided by one of them; with all three
     * at 100 the sum is 30000, giving 300 for Za, Zb and Zc.
     */
    private void wyeToDeltaImpedances() {
        zaValue = (z1Value*z2Value + z2Value*z3Value + z3Value*z1Value)/z1Value;
        zbValue = (z1Value*z2Value + z2Value*z3Value + z3Value*z1Value)/z2Value;
        zcValue = (z1Value*z2Value + z2Value*z3Value + z3Value*z1Value)/z3Value;
    }

    /**
     * Each result is the product of two of Za–Zc over their total, so 300, 300, 300 gives
     * 90000/900 = 100, restoring the default Z values.
     */
    private void deltaToWyeImpedances() {
        double sum = (zaValue + zbValue + zcValue);
        z1Value = zbValue*zcValue/sum;
        z2Value = zcValue*zaValue/sum;
        z3Value = zaValue*zbValue/sum;
    }

    /**
     * Divides the pairwise product sum of Ca–Cc by one of them: C1 uses Cc, C2 uses Cb and C3 uses
     * Ca.
     */
    private void wyeToDeltaCapacitors() {
        double products = (caValue*cbValue + cbValue*ccValue + caValue*ccValue);

        c1Value = products/ccValue;
        c2Value = products/cbValue;
        c3Value = products/caValue;
    }

    /**
     * Each result is one pair product over the total; with every C at 1e-06 the total is 3e-06 and
     * each result is 1e-12/3e-06, about 3.33e-07.
     */
    private void deltaToWyeCapacitors() {
        double sum = (c1Value + c2Value + c3Value);
        caValue = (c1Value*c2Value)/sum;
        cbValue = (c1Value*c3Value)/sum;
        ccValue = (c2Value*c3Value)/sum;
    }

    private void setValue(String name, double value) throws CalcException {
        // The check runs before any field is assigned, so a rejected value leaves every field
        // unchanged. It also keeps the sums and divisors in the conversions from being zero,
        // provided the untouched values are positive, as the defaults are.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }

        // A name matching no case leaves every field unchanged.
        switch (name) {
        // Editing any of Z1–Z3 recomputes Za–Zc, and editing any of Za–Zc recomputes Z1–Z3; the
        // triple the user typed into keeps its values.
        case "Z1":
            z1Value = value;
            wyeToDeltaImpedances();
            break;
        case "Z2":
            z2Value = value;
            wyeToDeltaImpedances();
            break;
        case "Z3":
            z3Value = value;
            wyeToDeltaImpedances();
            break;
        case "Za":
            zaValue = value;
            deltaToWyeImpedances();
            break;
        case "Zb":
            zbValue = value;
            deltaToWyeImpedances();
            break;
        case "Zc":
            zcValue = value;
            deltaToWyeImpedances();
            break;

        // The capacitor cases follow the same pattern: C1–C3 edits rebuild Ca–Cc, and Ca–Cc edits
        // rebuild C1–C3.
        case "C1":
            c1Value = value;
            deltaToWyeCapacitors();
            break;
        case "C2":
            c2Value = value;
            deltaToWyeCapacitors();
            break;
        case "C3":
            c3Value = value;
            deltaToWyeCapacitors();
            break;
        case "Ca":
            caValue = value;
            wyeToDeltaCapacitors();
            break;
        case "Cb":
            cbValue = value;
            wyeToDeltaCapacitors();
            break;
        case "Cc":
            ccValue = value;
            wyeToDeltaCapacitors();
            break;
        }
    }

    /**
     * Snapshot of all twelve values as Components for layer 0 of the schematic. Impedances pass 1
     * and capacitors pass 4 as the third argument, the same codes that onEntry uses.
     */
    private ArrayList buildPropertyList() {
        ArrayList propList = new ArrayList();

        propList.add(new Component(null, "Za", 1, zaValue, zaValue));
        propList.add(new Component(null, "Zb", 1, zbValue, zbValue));
        propList.add(new Component(null, "Zc", 1, zcValue, zcValue));

        propList.add(new Component(null, "Z1", 1, z1Value, z1Value));
        propList.add(new Component(null, "Z2", 1, z2Value, z2Value));
        propList.add(new Component(null, "Z3", 1, z3Value, z3Value));

        propList.add(new Component(null, "Ca", 4, caValue, caValue));
        propList.add(new Component(null, "Cb", 4, cbValue, cbValue));
        propList.add(new Component(null, "Cc", 4, ccValue, ccValue));

        propList.add(new Component(null, "C1", 4, c1Value, c1Value));
        propList.add(new Component(null, "C2", 4, c2Value, c2Value));
        propList.add(new Component(null, "C3", 4, c3Value, c3Value));

        return propList;
    }

    @Override
    public final void onEntry(int layer, Shape shape) {
        // Only composite shapes carry a label here; taps on lines and junctions do nothing.
        if (shape instanceof CompositeShape) {
            String name = ((CompositeShape) shape).getLabel2();
            // The label from getLabel2 chooses which stored value seeds the editor; these labels
            // are the same strings set in onCreateView and switched on in setValue.
            switch (name) {
            case "Z1": selectedElement = new Component(null, name, 1, z1Value, z1Value); break;
            case "Z2": selectedElement = new Component(null, name, 1, z2Value, z2Value); break;
            case "Z3": selectedElement = new Component(null, name, 1, z3Value, z3Value); break;
            case "Za": selectedElement = new Component(null, name, 1, zaValue, zaValue); break;
            case "Zb": selectedElement = new Component(null, name, 1, zbValue, zbValue); break;
            case "Zc": selectedElement = new Component(null, name, 1, zcValue, zcValue); break;

            case "C1": selectedElement = new Component(null, name, 4, c1Value, c1Value); break;
            case "C2": selectedElement = new Component(null, name, 4, c2Value, c2Value); break;
            case "C3": selectedElement = new Component(null, name, 4, c3Value, c3Value); break;
            case "Ca": selectedElement = new Component(null, name, 4, caValue, caValue); break;
            case "Cb": selectedElement = new Component(null, name, 4, cbValue, cbValue); break;
            case "Cc": selectedElement = new Component(null, name, 4, ccValue, ccValue); break;
            }

            if (selectedElement != null) {
                // The dialog gets this fragment and the Component; onClick later reads baseValue
                // back from that same Component.
                ValueEditDialog2.showEditor(getActivity(), this, false, selectedElement, null, null, null);
            }
        }
    }

    @Override
    public final void onRemove(int layer) {}

    @Override
    final void resetDefaults() {
        z1Value = 100;
        z2Value = 100;
        z3Value = 100;

        wyeToDeltaImpedances();

        c1Value = 1e-06;
        c2Value = 1e-06;
        c3Value = 1e-06;

        // Capacitors are seeded on the C1–C3 side, so Ca–Cc start near 3.33e-07 each.
        deltaToWyeCapacitors();

        schematicView.appendToLayer(buildPropertyList(), 0);
        schematicView.invalidate();
    }

    @Override
    public final void onClick(View view) {
        // Only the OK button, with a pending selection, applies the edit; any other click just
        // clears the selection below.
        if (view.getId() == R.string.BtnPropOkId && selectedElement != null) {
            try {
                setValue(selectedElement.name, selectedElement.baseValue);
                // The whole list is rebuilt because one edit changes the edited value and all
                // three values on the opposite side.
                schematicView.appendToLayer(buildPropertyList(), 0);
                schematicView.invalidate();
            }
            catch (CalcException ex) {
                // A non-positive entry ends here, showing the formatted message while the stored
                // values stay as they were.
                UiHelper.showErrorMessage(getActivity(), ex.getMessage());
            }
        }

        // Cleared after every click, whether OK or not, so the next edit needs a fresh tap.
        selectedElement = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arrow drawings in local coordinates; arrowLeft and arrowUp mirror arrowRight and
        // arrowDown by negating every x coordinate.
        Shape arrowRight[] = {
            new Line(drawing.Shape.colorOutline, new float[]{0, 22}, new float[]{0, 13}),
            new Line(drawing.Shape.colorOutline, new float[]{65, 88}, new float[]{38, 51}),
            new Line(drawing.Shape.colorHighlight, new float[]{17, 59, 71, 29, 17}, new float[]{24, 48, 28, 3, 24})
        };

        Shape arrowLeft[] = {
            new Line(drawing.Shape.colorOutline, new float[]{0, -22}, new float[]{0, 13}),
            new Line(drawing.Shape.colorOutline, new float[]{-65, -88}, new float[]{38, 51}),
            new Line(drawing.Shape.colorHighlight, new float[]{-17, -59, -71, -29, -17}, new float[]{24, 48, 28, 3, 24})
        };

        Shape arrowDown[] = {
            new Line(drawing.Shape.colorOutline, new float[]{0, 14}, new float[]{0, 22}),
            new Line(drawing.Shape.colorOutline, new float[]{38, 51}, new float[]{65, 87}),
            new Line(drawing.Shape.colorHighlight, new float[]{3, 27, 47, 24, 3}, new float[]{29, 71, 60, 17, 29})
        };

        Shape arrowUp[] = {
            new Line(drawing.Shape.colorOutline, new float[]{0, -14}, new float[]{0, 22}),
            new Line(drawing.Shape.colorOutline, new float[]{-38, -51}, new float[]{65, 87}),
            new Line(drawing.Shape.colorHighlight, new float[]{-24, -47, -27, -3, -24}, new float[]{17, 60, 71, 29, 17})
        };

        Activity activity = getActivity();

        ArrayList shapesList = new ArrayList();

        // Impedance shapes sit at positive y, with Z1–Z3 left of x = 200 and Za–Zc to its right.
        shapesList.add(new CompositeShape(100, 150, Shape.resistorVertical, "Z1", -45, -20, -20, -40, 1));
        shapesList.add(new CompositeShape(15, 25, arrowRight, "Z2", 20, -20, 20, -40));
        shapesList.add(new CompositeShape(185, 25, arrowLeft, "Z3", -60, -20, -60, -40));

        shapesList.add(new CompositeShape(225, 50, arrowDown, "Zc", -20, 70, 5, 50, 1));
        shapesList.add(new CompositeShape(375, 50, arrowUp, "Zb", -10, 70, -10, 50));
        shapesList.add(new CompositeShape(275, 25, Shape.resistorHorizontal, "Za", 0, 20, 0, -35));

        shapesList.add(new Line(drawing.Shape.colorGuide, new float[]{225, 210, 250}, new float[]{50, 25, 25}));
        shapesList.add(new Line(drawing.Shape.colorGuide, new float[]{350, 390, 375}, new float[]{25, 25, 50}));
        shapesList.add(new Line(drawing.Shape.colorGuide, new float[]{276, 300, 324}, new float[]{137, 175, 137}));

        shapesList.add(new Junction(100, 75));
        shapesList.add(new Junction(100, 175));

        shapesList.add(new Junction(15, 25));

        shapesList.add(new Junction(185, 25));
        shapesList.add(new Junction(210, 25));

        shapesList.add(new Junction(390, 25));
        shapesList.add(new Junction(300, 175));

        // Capacitor shapes sit at negative y, with C1–C3 on the left and Ca–Cc on the right,
        // matching the impedance layout.
        shapesList.add(new CompositeShape(50, -100, Shape.capacitorHorizontal, "C1", 0, 50, -10, 30));
        shapesList.add(new CompositeShape(125, -100, Shape.capacitorHorizontal, "C3", 0, 50, 0, 30));
        shapesList.add(new CompositeShape(100, -125, Shape.capacitorVertical, "C2", 10, -45, 10, -65));

        shapesList.add(new CompositeShape(250, -125, Shape.capacitorVertical, "Ca", -40, 0, -10, -45, 1));
        shapesList.add(new CompositeShape(325, -125, Shape.capacitorVertical, "Cc", 10, 0, 10, -45));
        shapesList.add(new CompositeShape(275, -100, Shape.capacitorHorizontal, "Cb", 0, 50, -10, 30));

        shapesList.add(new Line(drawing.Shape.colorGuide, new float[]{250, 325}, new float[]{-175, -175}));

        shapesList.add(new Junction(25, -100));
        shapesList.add(new Junction(100, -100));
        shapesList.add(new Junction(175, -100));
        shapesList.add(new Junction(100, -175));

        shapesList.add(new Junction(250, -100));
        shapesList.add(new Junction(325, -100));
        shapesList.add(new Junction(287, -175));

        schematicView = new SchematicView(activity, this, true);
        schematicView.setLayerBounds(shapesList, 0, -200, 425, 200);

        // Called only after schematicView is assigned, because resetDefaults writes to it.
        resetDefaults();

        // SOFT_INPUT_ADJUST_NOTHING stops the window from being resized or panned when the
        // keyboard opens for the edit dialog, so the schematic keeps its layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return schematicView;
    }
}
