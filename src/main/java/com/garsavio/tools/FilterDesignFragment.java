/*
 * Lets the user size a Butterworth-style low-pass response by tapping labels on a drawn magnitude
 * diagram and editing the pass band frequency, stop band frequency, stop band attenuation (a
 * linear ratio above 1) or order. The other values are recomputed so the four stay consistent with
 * order = log(sqrt(s))/log(fS/fP), where s = (A²−1)/(10^0.3−1). onCreateView draws the diagram and
 * calls resetDefaults, and onEntry opens an editor for the tapped label, holding it in
 * selectedItem. onClick then passes the edited value to setParameter and rewrites the values on
 * layer 0. setParameter keeps the order between 1 and 10.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.R;
import app.util.Listener;
import drawing.ArrowedLine;
import drawing.Dimension;
import drawing.Ellipse;
import drawing.Labeled;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import widgets.SchematicView;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

import static com.garsavio.circuitcalculator.TheApp.formatString;
import static com.garsavio.circuitcalculator.TheApp.loadString;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.log;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;
import static model.UnitFormatter.formatDb;
import static model.UnitFormatter.formatHertz;
import static model.UnitFormatter.formatScientific;
import static model.UnitFormatter.voltageToDb;
import static widgets.UiHelper.showErrorMessage;

/**
 * Serves both as the diagram's tap listener (onEntry/onRemove) and as the click listener that
 * receives the editor's buttons.
 */
public final class FilterDesignFragment extends BaseToolFragment implements Listener, View.OnClickListener {

    private double passbandFreq;
    private double stopbandFreq;
    /**
     * Stored as a linear ratio greater than 1 and converted to dB only for display.
     */
    private double attenuation;
    /**
     * Whole number from 1 to 10 held as a double, set through ceil, floor or a clamp to 10.
     */
    private double order;

    private SchematicView schematicView = null;
    /**
     * Component being edited between onEntry and onClick, reset to null by onClick.
     */
    private Component selectedItem = null;

    /**
     * Stop band attenuation ratio reached by a given order, e.g. fS/fP = 10 with order 2 gives
     * sqrt(0.995·10^4 + 1) ≈ 99.8.
     */
    private static double attenuationAt(double passbandFreq, double stopbandFreq, double order) {

        // The ripple factor at 3 dB below the pass band is sqrt(10^0.3 - 1)
        return sqrt((pow(10.0, 0.3) - 1) * pow(stopbandFreq / passbandFreq, 2 * order) + 1);
    }

    /**
     * Values are shown on layer 0 as text next to the diagram labels P, S, A and O; the names must
     * match the cases in setParameter and onEntry.
     */
    private ArrayList<Component> buildParamList() {
        ArrayList<Component> pList = new ArrayList<>();
        pList.add(new Component(null, "P", -49, formatHertz(passbandFreq)));
        pList.add(new Component(null, "S", -49, formatHertz(stopbandFreq)));
        pList.add(new Component(null, "A", -49, formatDb(voltageToDb(attenuation))));
        pList.add(new Component(null, "O", -49, formatString(R.string.CalcSchOrder1, formatScientific(order))));
        return pList;
    }

    /**
     * Inverts attenuationAt and returns the order unrounded: A = 100 and fS/fP = 10 give s ≈ 10047
     * and an order of about 2.001, which callers round up to 3.
     */
    private static double requiredOrder(double passband, double stopband, double attenuation) {

        // The ripple factor at 3 dB below the pass band is sqrt(10^0.3 - 1)

        double s = (attenuation * attenuation - 1) / (pow(10.0, 0.3) - 1);
        double rv = 1;
        // For A ≤ 1, s is not positive, so the logarithm is skipped and the order stays 1.
        if (s > 0)
            rv = log(sqrt(s)) / log(stopband / passband);
        return rv;
    }

    // Pass band frequency for which the given order reaches the attenuation at the stop band
    private static double cutoffFrequency(double stopband, double attenuation, double order) {
        double s = (attenuation * attenuation - 1) / (pow(10.0, 0.3) - 1);
        // With order 10 and A = 100, s^(1/20) ≈ 1.59, so the pass band is put about 1.59 times
        // below the stop band.
        return stopband / pow(sqrt(s), 1 / order);
    }

    // Stop band frequency at which the given order reaches the attenuation
    private static double scaleFrequency(double passband, double attenuation, double order) {
	    // Mirror of cutoffFrequency: multiplies the pass band by the same factor s^(1/(2·order)).
	    return passband * pow(sqrt((attenuation * attenuation - 1) / (pow(10.0, 0.3) - 1)), 1 / order);
    }

    private void setParameter(String Label, double value) throws CalcException {

        // Every rejection happens before any field is written, so a thrown CalcException leaves
        // all four parameters unchanged. Labels other than P, S, A and O pass this check and
        // change nothing.
        if (value <= 0) {
            throw new CalcException(formatString(R.string.SchExInvalidVal1, Label));
        }

        switch (Label) {
            case "P":   // pass band frequency
                passbandFreq = value;
                // No order can place the stop band at or below the pass band, so the maximum order
                // 10 is used and the stop band is moved above the new pass band.
                if (value >= stopbandFreq) {
                    order = 10;
                    stopbandFreq = scaleFrequency(value, attenuation, order);
                } else {
                    double n = requiredOrder(value, stopbandFreq, attenuation);
                    // An order above 10 is clamped, and the stop band is moved out so the
                    // requested attenuation still holds.
                    if (n > 10) {
                        order = 10;
                        stopbandFreq = scaleFrequency(passbandFreq, attenuation, order);
                    } else {
                        // Rounding up makes the order meet or exceed the requested attenuation.
                        // When the order does change, attenuation keeps the requested value rather
                        // than the one the new order reaches.
                        n = ceil(n);
                        // If the order is not changed, recalculate the attenuation instead
                        if (order != n)
                            order = n;
                        else
                            attenuation = attenuationAt(passbandFreq, stopbandFreq, order);
                    }
                }
                break;
            case "S":   // stop band frequency
                stopbandFreq = value;
                // Same handling as the pass band case, except that the pass band is the frequency
                // moved when order 10 is needed.
                if (passbandFreq >= value) {
                    order = 10;
                    passbandFreq = cutoffFrequency(stopbandFreq, attenuation, order);
                } else {
                    double n = requiredOrder(passbandFreq, value, attenuation);
                    if (n > 10) {
                        order = 10;
                        passbandFreq = cutoffFrequency(stopbandFreq, attenuation, order);
                    } else {
                        n = ceil(n);
                        // If the order is not changed, recalculate the attenuation instead
                        if (order != n)
                            order = n;
                        else
                            attenuation = attenuationAt(passbandFreq, stopbandFreq, order);
                    }
                }
                break;
            case "A":   // attenuation at stop frequency
                // A ratio of 1 or less means no attenuation (0 dB), for which requiredOrder has no
                // meaningful order.
                if (value <= 1) {
                    throw new CalcException(formatString(R.string.SchExMustGreaterThan1, formatDb(0.0)));
                }
                attenuation = value;
                double n = requiredOrder(passbandFreq, stopbandFreq, attenuation);
                if (n > 10) {
                    order = 10;
                    passbandFreq = cutoffFrequency(stopbandFreq, attenuation, order);
                } else {
                    // Here the order is always rounded up and attenuation keeps the value as
                    // entered.
                    order = ceil(n);
                }
                break;
            case "O":   // order
                if (value > 10) {
                    throw new CalcException(formatString(R.string.SchExMustNotGreaterThan1,
                            formatScientific(10.0)));
                }
                // Fractional orders are truncated; since value is already above 0, values below 1
                // are raised to 1, the lowest valid order.
                order = Math.max(1.0, floor(value));
                // With the order fixed, both frequencies stay and the attenuation they imply is
                // recomputed, e.g. order 2 with fS/fP = 10 gives about 99.8.
                attenuation = attenuationAt(passbandFreq, stopbandFreq, order);
                break;
        }
    }

    @Override
    public void onEntry(int layer, Shape shape) {

        // Only labeled shapes (the P, S and A dimensions and the O text label built in
        // onCreateView) lead to an editor, which gets this fragment as its callback target.
        if (shape instanceof Labeled) {
            String name = ((Labeled) shape).getLabel();
            switch (name) {
                case "P":   // pass band frequency
                    selectedItem = new Component(null, name, loadString(R.string.CalcSchPassband),
                            -19, passbandFreq, passbandFreq);
                    break;
                case "S":   // stop band frequency
                    selectedItem = new Component(null, name, loadString(R.string.CalcSchStopband),
                            -19, stopbandFreq, stopbandFreq);
                    break;
                case "A":   // attenuation at stop frequency
                    selectedItem = new Component(null, name, -27, attenuation, attenuation);
                    break;
                case "O":   // order
                    selectedItem = new Component(null, name, -28, order, order);
                    break;
                default:
                    break;
            }

            if (selectedItem != null) {
                ValueEditDialog2.showEditor(getActivity(), this,
                        false, selectedItem, null, null, null);
            }
        }
    }

    @Override
    public void onRemove(int layer) {
    }

    /**
     * Needs schematicView, which onCreateView creates before calling this.
     */
    @Override
    void resetDefaults() {

        passbandFreq = 112634.0;
        stopbandFreq = 11289600.0;
        attenuation = 100;
        order = 1;

        // Writing the list to layer 0 places the current values beside the diagram labels, and
        // onClick repeats this after each accepted edit.
        schematicView.appendToLayer(buildParamList(), 0);
        schematicView.invalidate();
    }

    @Override
    public void onClick(View view) {

        // Only the OK button applies the edit, and any other click just discards selectedItem
        // below.
        if (view.getId() == R.string.BtnPropOkId) {
            if (selectedItem != null) {
                try {
                    setParameter(selectedItem.name, selectedItem.baseValue);
                    schematicView.appendToLayer(buildParamList(), 0);
                    schematicView.invalidate();

                } catch (CalcException ex) {
                    // setParameter validates before writing, so after this error the diagram still
                    // shows the previous values.
                    showErrorMessage(getActivity(), ex.getMessage());
                }
            }
        }
        selectedItem = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();

        // Prepare diagram (shapes with labels) to display on a SchematicView
        ArrayList<Shape> shapes = new ArrayList<>();
        // Diagram coordinates span 350 by 250 units, matching the bounds passed to setLayerBounds
        // below.
        shapes.add(new ArrowedLine(Shape.colorFrame, new float[]{25, 25, 325}, new float[]{250, 0, 0}).
                withArrows(2, 2));
        shapes.add(new Dimension("A", 3, "", 75, 225, 25, 275));
        shapes.add(new Line(Shape.colorFrame, 0.1f, new float[]{25, 200}, new float[]{200, 200}));
        shapes.add(new Line(Shape.colorGrid, new float[]{25, 150}, new float[]{225, 225}));
        shapes.add(new Line(Shape.colorGrid, new float[]{193, 300}, new float[]{200, 0}));
        shapes.add(new Ellipse(150, 175, 50, 270, 60, Shape.colorGrid));
        shapes.add(new TextLabel(205, 200, formatDb(-3.0), 8));
        shapes.add(new Dimension("P", 1, "", 25, 193, 200, 150));
        shapes.add(new TextLabel(110, 135, loadString(R.string.CalcSchPassband), 2));
        shapes.add(new Dimension("S", 1, "", 25, 260, 75, 25));
        shapes.add(new TextLabel(142, 10, loadString(R.string.CalcSchStopband), 2));
        shapes.add(new TextLabel("O", 50, 100));

        schematicView = new SchematicView(activity, this, true);
        schematicView.setLayerBounds(shapes, 0, 0, 350, 250);
        // Must follow the SchematicView construction because resetDefaults writes into that view.
        resetDefaults();
        // Stops the window from resizing or panning when the soft keyboard opens for the value
        // editor.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return schematicView;
    }
}
