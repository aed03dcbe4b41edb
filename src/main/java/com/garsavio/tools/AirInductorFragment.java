/*
 * Calculates an air-core coil's inductance from its radius, length and turn count, along with a
 * capacitance estimated from its size, the resonant frequency of that pair, the wire length and
 * the turn pitch, and shows them on a drawing. onCreateView builds the drawing and then calls
 * resetDefaults, which fills layer 0 from buildItems. Tapping a labeled shape makes onEntry store
 * an editable item in pendingItem and open the editor. The OK button reaches onClick, which hands
 * the value to setParameter, recomputes the inductance and rebuilds the layer. Geometry is kept in
 * millimetres and converted to the unit in medium only for display and editing.
 */
package com.garsavio.tools;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

import model.UnitFormatter;
import model.Component;
import model.CalcException;
import model.LengthUnit;
import app.util.Listener;
import drawing.Dimension;
import drawing.Labeled;
import drawing.Shape;
import widgets.ValueEditDialog2;
import widgets.UiHelper;
import widgets.SchematicView;

/**
 * Air inductor calculator.
 */
public class AirInductorFragment extends BaseToolFragment implements Listener, View.OnClickListener {

    /**
     * Inductance is in henries and geometry in millimetres; coilDiameter holds the radius, since R
     * shows it as is and D shows it doubled.
     */
    private double
        turns, inductance, coilDiameter, coilLength;

    /**
     * Unit of the last length the user entered; lengths are shown in it but stored in mm.
     */
    private LengthUnit
        medium;

    private SchematicView
        view;

    /**
     * Item being edited, set by onEntry and read then cleared by onClick.
     */
    private Component
        pendingItem = null;

    /**
     * Builds layer 0's items, one per name used on the drawing, each text formatted from the
     * current state; the defaults show about 28.7 µH, 0.63 pF, 37.5 MHz, 3142 mm of wire and a 0.3
     * mm pitch.
     */
    private ArrayList buildItems() {
        ArrayList p = new ArrayList();
        p.add(new Component(null, "R", -49, UnitFormatter.formatConverted(coilDiameter, LengthUnit.mm, medium)));
        p.add(new Component(null, "D", -49, UnitFormatter.formatConverted(coilDiameter + coilDiameter, LengthUnit.mm, medium)));
        p.add(new Component(null, "L", -49, UnitFormatter.formatConverted(coilLength, LengthUnit.mm, medium)));
        p.add(new Component(null, "T", -49, TheApp.formatString(R.string.AirIndTurn1, UnitFormatter.formatScientific(turns))));
        p.add(new Component(null, "I", -49, TheApp.formatString(R.string.AirIndInd1, UnitFormatter.formatHenry(inductance))));
        double cap = computeCapacitance();
        p.add(new Component(null, "C", -49, TheApp.formatString(R.string.AirIndCap1, UnitFormatter.formatFarad(cap))));
        // This is 1/(2π√(LC)) for the computed capacitance and inductance: 28.7 µH with 0.626 pF
        // gives about 37.5 MHz.
        p.add(new Component(null, "F", -49, TheApp.formatString(R.string.AirIndF1, UnitFormatter.formatHertz(1d / (Math.sqrt(inductance * cap) * (2d * Math.PI))))));
        p.add(new Component(null, "W", -49, TheApp.formatString(R.string.AirIndWire1, UnitFormatter.formatConverted(computeWireLength(), LengthUnit.mm, medium))));
        p.add(new Component(null, "S", -49, UnitFormatter.formatConverted(computePitch(), LengthUnit.mm, medium)));
        return p;
        }// buildItems

    private double correctionFactor(double t) {
        return (1d + 0.383901d * t + 0.017108d * t * t) / (1d + 0.258952d * t);
        }// correctionFactor

    private double secondaryCorrection(double t) {
        return (0.093842d + 0.002029d * t - 0.000801d * t * t) * t;
        }// secondaryCorrection

    /**
     * Converts radius and length to metres and picks one of two formulas; the defaults r = 0.005 m
     * and l = 0.03 m count as long, the bracketed term is about 1.0137 - 0.1415 = 0.872, and the
     * result is about 28.7 µH. Both branches grow with turns squared, which setParameter relies
     * on.
     */
    private double computeInductance() {
        // 1.2566370624663596e-6 is the magnetic constant used here (H/m)
        double d = coilDiameter * 1e-3d, l = coilLength * 1e-3d;
        // The long-coil branch is taken when the diameter is no more than the length; shorter
        // coils use the ln(8r/l) form below.
        if (d + d <= l) // Long coil
            return ((correctionFactor(4d * d * d / (l * l)) - 8d * d / (9.42477796076938d * l)) * 1.2566370624663596e-6d) * turns * turns * Math.PI * d * d / l;
        else {
            double t = l * l / (4d * d * d);
            return ((Math.log(8d * d / l) - 0.5d) * correctionFactor(t) + secondaryCorrection(t)) * 1.2566370624663596e-6d * turns * turns * d;
            }
        }// computeInductance

    /**
     * Uses the diameter in cm and the length-to-diameter ratio; the defaults give 1.0 cm and a
     * ratio of 3, so about 1.0e-12 × 0.626 = 0.626 pF. The ratio is a divisor, so a zero length
     * would make this infinite, which setParameter's check keeps out.
     */
    private double computeCapacitance() {
        double r = LengthUnit.cm.apply(coilDiameter + coilDiameter, LengthUnit.mm), l;
        l = coilLength / (coilDiameter + coilDiameter);
        return r * 1e-12d * (0.299267d + 0.1012d * l + 0.0705822d / l + 3.568348e-6d / (l * l));
        }// computeCapacitance

    /**
     * Length per turn in mm; turns stays positive because setParameter rejects values <= 0.
     */
    private double computePitch() {
        return coilLength / turns;
        }// computePitch

    /**
     * Allows 2πr of wire per turn, in mm: 100 turns at a 5 mm radius give about 3142 mm.
     */
    private double computeWireLength() {
        return 2d * turns * Math.PI * coilDiameter;
        }// computeWireLength

    /**
     * Applies one edited value, with lengths already in mm, then recomputes the inductance. A
     * value <= 0 throws before any field changes.
     */
    private void setParameter(String param, double value) throws CalcException {
        if (value <= 0d)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, param));
        switch (param) {
            // D is halved and falls through to R because the field stores the radius.
            case "D": // Coil diameter
                value *= 0.5d;
            case "R": // Coil radius
                coilDiameter = value;
                break;
            // A pitch becomes a length by multiplying by the turn count, then falls through to L.
            case "S":
                value *= turns;
            case "L":
                coilLength = value;
                break;
            case "I": // Inductance scales with the square of the turns
                // Geometry stays fixed, so going from 28.7 µH to 114.8 µH multiplies turns by 2,
                // from 100 to 200, and the recomputed inductance then matches the value asked for.
                turns *= Math.sqrt(value / inductance);
                break;
            case "T":
                turns = value;
                break;
            }
        inductance = computeInductance();
        }// setParameter

    @Override
    public final void onEntry(int i, Shape item) {
        if (item instanceof Labeled) {
            String param = ((Labeled) item).getLabel();
            switch (param) {
                case "R": // Coil radius
                    pendingItem = new Component(null, param, -36, medium.apply(coilDiameter, LengthUnit.mm), medium);
                    break;
                case "D": // Coil diameter
                    pendingItem = new Component(null, param, -36, medium.apply(coilDiameter + coilDiameter, LengthUnit.mm), medium);
                    break;
                case "S":
                    pendingItem = new Component(null, param, -36, medium.apply(computePitch(), LengthUnit.mm), medium);
                    break;
                case "L":
                    pendingItem = new Component(null, param, -36, medium.apply(coilLength, LengthUnit.mm), medium);
                    break;

                case "I":
                    pendingItem = new Component(null, param, -38, inductance, inductance);
                    break;

                case "T":
                    pendingItem = new Component(null, param, -38, turns, turns);
                    break;
                }
            // The editor opens only when pendingItem is set; C, F and W have no case above.
            if (pendingItem != null)
                ValueEditDialog2.showEditor(getActivity(), this, false, pendingItem, null, null, null);
            }
        }// onItemSelected

    @Override
    public final void onRemove(int i) {
        }// onSelectionChanged

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Draws four turns in cross-section, 40 units apart, each a thick guide-colour arc with
        // thinner outlines inside and out, then leads at both ends, the R, D, L and S dimensions
        // and the T, I, C, F and W labels, the same names buildItems gives its items.
        ArrayList sh = new ArrayList();

        float[] hsv = new float[3];
        Color.colorToHSV(Shape.colorGuide, hsv);
        // Outlines use the guide colour at 70% of its brightness.
        hsv[2] *= 0.7f;
        int color = Color.HSVToColor(hsv);

        sh.add(new drawing.Ellipse(100f, 100f, 15f + 15f, 37.5f + 37.5f, 135f, 270f, Shape.colorGuide, 15f)); sh.add(new drawing.Ellipse(100f, 100f, 18.75f + 18.75f, 41.25f + 41.25f, 135f, 270f, color, 3f));
        sh.add(new drawing.Ellipse(100f, 100f, 11.25f + 11.25f, 33.75f + 33.75f, 135f, 270f, color, 3f));

        sh.add(new drawing.Ellipse(140f, 100f, 15f + 15f, 37.5f + 37.5f, 135f, 270f, Shape.colorGuide, 15f)); sh.add(new drawing.Ellipse(140f, 100f, 18.75f + 18.75f, 41.25f + 41.25f, 135f, 270f, color, 3f));
        sh.add(new drawing.Ellipse(140f, 100f, 11.25f + 11.25f, 33.75f + 33.75f, 135f, 270f, color, 3f));

        sh.add(new drawing.Ellipse(180f, 100f, 15f + 15f, 37.5f + 37.5f, 135f, 270f, Shape.colorGuide, 15f)); sh.add(new drawing.Ellipse(180f, 100f, 18.75f + 18.75f, 41.25f + 41.25f, 135f, 270f, color, 3f));
        sh.add(new drawing.Ellipse(180f, 100f, 11.25f + 11.25f, 33.75f + 33.75f, 135f, 270f, color, 3f));

        sh.add(new drawing.Ellipse(220f, 100, 15f + 15f, 37.5f + 37.5f, 135f, 270f, Shape.colorGuide, 15f)); sh.add(new drawing.Ellipse(220f, 100f, 18.75f + 18.75f, 41.25f + 41.25f, 135f, 270f, color, 3f));
        sh.add(new drawing.Ellipse(220f, 100f, 11.25f + 11.25f, 33.75f + 33.75f, 135f, 270f, color, 3f));

        sh.add(new drawing.Line(Shape.colorGuide, 15f, new float[]{45f, 80f}, new float[]{47f, 47f}));
        sh.add(new drawing.Line(color, 3f, new float[]{45f, 80f}, new float[]{39.5f, 39.5f})); sh.add(new drawing.Line(color, 3f, new float[]{45f, 70f}, new float[]{54.5f, 54.5f}));

        sh.add(new drawing.Line(Shape.colorGuide, 15f, new float[]{240f, 275f}, new float[]{47f, 47f}));
        sh.add(new drawing.Line(color, 3f, new float[]{240f, 275f}, new float[]{39.5f, 39.5f})); sh.add(new drawing.Line(color, 3f, new float[]{250f, 275f}, new float[]{54.5f, 54.5f}));

        sh.add(new Dimension("R", 3, 107.5f, 175f, 100f, 300f));

        sh.add(new Dimension("D", 3, 47f, 175f, 100f, 425f));
        sh.add(new Dimension("L", 1, 100f, 220f, 175f, 225f));

        sh.add(new Dimension("S", 2, 120f, 160f, 50f, 0f));

        sh.add(new drawing.TextLabel("T", 50f, 275f));

        sh.add(new drawing.TextLabel("I", 250f, 275f));

        sh.add(new drawing.TextLabel("C", 250f, 250f));

        sh.add(new drawing.TextLabel("F", 250f, 225f));

        sh.add(new drawing.TextLabel("W", 250f, 200f));

        view = new SchematicView(getActivity(), this, true);

        view.setLayerBounds(sh, 25f, 0f, 525f, 300f);

        // resetDefaults writes into view, so it must run after the view is created.
        resetDefaults();

        return view;
        }// onCreateView

    /**
     * Restores a coil with a 5 mm radius, 30 mm length and 100 turns, shown in mm, and redraws;
     * view must already exist.
     */
    @Override
    final void resetDefaults() {
        medium = LengthUnit.mm;

        coilDiameter = 5d;
        coilLength = 30d;
        turns = 100d;
        inductance = computeInductance();
        view.appendToLayer(buildItems(), 0);
        view.invalidate();
        }// resetDefaults

    @Override
    public final void onClick(View v) {
        // Acts only on the OK button with an item pending; pendingItem is cleared afterwards
        // whichever button was pressed.
        if (v.getId() == R.string.BtnPropOkId && pendingItem != null)
            try {
                double value = pendingItem.baseValue;
                // A length edit switches the display unit to the one chosen and converts the value
                // back to mm for storage.
                if (pendingItem.typeCode == -36) {
                    LengthUnit unit = (LengthUnit) pendingItem.extra;
                    medium = unit;
                    value = LengthUnit.mm.apply(value, unit);
                    }

                setParameter(pendingItem.name, value);

                view.appendToLayer(buildItems(), 0);
                view.invalidate();
                }// try
            catch (CalcException ex) {
                // On error the message is shown and the drawing is not rebuilt.
                UiHelper.showErrorMessage(getActivity(), ex.getMessage());
                }

        pendingItem = null;
        }// onClick
    }
