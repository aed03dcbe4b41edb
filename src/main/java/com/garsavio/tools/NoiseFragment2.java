/*
 * Shows a tool screen for resistor thermal noise: a schematic of a source resistor, noise voltage
 * and current sources and an amplifier, above a plot of noise voltage against resistance. Tapping
 * a labeled shape reaches onEntry, which builds a pending Component and opens ValueEditDialog2.
 * The dialog's OK button reaches onClick, which validates and stores the value through
 * applyProperty, then rebuilds the schematic value labels and the plot from the fields. The four
 * double fields and tempUnit are the shared state, and every redraw needs the views that
 * onCreateView creates first.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

import drawing.CompositeShape;
import drawing.Ellipse;
import drawing.Junction;
import drawing.Labeled;
import drawing.Line;
import drawing.Polygon;
import drawing.Shape;
import drawing.TextLabel;
import app.util.Listener;
import model.CalcException;
import model.Component;
import model.TemperatureUnit;
import model.UnitFormatter;
import widgets.PlotView;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

public final class NoiseFragment2 extends BaseToolFragment implements Listener, OnClickListener {

    /**
     * Both views stay null until onCreateView creates them, and resetDefaults and plotNoise
     * dereference them.
     */
    private SchematicView schematicView = null;
    private PlotView graphView = null;
    /**
     * Pending edit between onEntry opening the dialog and onClick handling its result; onClick
     * reads the edited number from its baseValue and the chosen unit from extra.
     */
    private Component selectedProp = null;

    /**
     * The temperature is kept in whatever unit tempUnit names, and is converted only where a
     * calculation or check needs another unit.
     */
    private TemperatureUnit tempUnit;
    private double temperature, resistance, noiseVoltage, noiseCurrent;

    /**
     * Rebuilds every plot overlay from the current fields, so it must run after any field changes.
     * The temperature is first converted to Celsius, because that is the unit thermalNoiseVoltageSquared is
     * given here.
     */
    private void plotNoise() {
        final double absEMF =
                Math.sqrt(UnitFormatter.thermalNoiseVoltageSquared(resistance,
                        TemperatureUnit.C.apply(temperature, tempUnit)));
        // This is the resistance at which the set noise voltage and current balance. The defaults
        // give 1e-9 / 1e-12 = 1000, so the marker sits at x 1000 and y 1e-9.
        final double curResistance = noiseVoltage / noiseCurrent;
        graphView.clearOverlays();
        graphView.addMarker(0, curResistance, noiseVoltage, null);

        // The x range runs from the lower of resistance/100 and curResistance/2 up to the higher
        // of resistance×100 and curResistance×2, so the set resistance and the marker always fall
        // inside it. The defaults of 200 and 1000 give a range of 2 to 20000.
        final ArrayList<PlotView.Sample> samples = new ArrayList<PlotView.Sample>(3);
        samples.add(new PlotView.Sample(Math.min(resistance / 100.0, curResistance / 2.0), new double[] { absEMF / 100.0 }));
        samples.add(new PlotView.Sample(resistance, new double[] { absEMF }));
        samples.add(new PlotView.Sample(Math.max(resistance * 100.0, curResistance * 2.0), new double[] { absEMF }));

        // The caption shows the computed noise voltage together with the temperature in the unit
        // the user entered, not the Celsius value used in the calculation.
        final String infoText =
                TheApp.formatString(R.string.CalcLblRes2, UnitFormatter.formatVoltPerHertz(absEMF),
                        UnitFormatter.formatSignedUnit(temperature, tempUnit));
        graphView.addTextBox(0, infoText, 0);

        graphView.setData(samples, 1, 19,
                null, Double.NEGATIVE_INFINITY,
                UnitFormatter::formatResistance, UnitFormatter::formatVoltPerHertz);
    }

    /**
     * Squares the current and divides it by a fixed constant. The default noise current 1e-12
     * gives 1e-24 / 3.204353268e-19 ≈ 3.12e-6.
     */
    private static double currentSquaredOverCharge(final double current) {
        return current * current / 3.204353268e-19;
    }

    /**
     * Builds the value labels for schematic layer 0 from the current fields, using the same label
     * strings as the schematic shapes. Every entry except R carries a preformatted string, while R
     * passes the raw resistance.
     */
    private ArrayList<Component> buildProperties() {
        final ArrayList<Component> properties = new ArrayList<Component>();

        String label = TheApp.loadString(R.string.CalcSchTemperature);
        String value = UnitFormatter.formatSignedUnit(temperature, tempUnit);
        properties.add(new Component(null, label, -49, value));

        label = "R";
        double rValue = resistance;
        properties.add(new Component(null, label, 1, rValue, rValue));

        label = TheApp.loadString(R.string.CalcSchNoiseVolt);
        value = UnitFormatter.formatVoltPerHertz(noiseVoltage);
        properties.add(new Component(null, label, -49, value));

        label = TheApp.loadString(R.string.CalcSchNoiseCurr);
        value = UnitFormatter.formatAmpereHertz(noiseCurrent);
        properties.add(new Component(null, label, -49, value));

        label = "B";
        // The "B" bias current is never stored; it is derived from the noise current, so it
        // changes whenever the noise current is edited.
        value = UnitFormatter.formatAmpere(currentSquaredOverCharge(noiseCurrent));
        properties.add(new Component(null, label, -49, value));

        return properties;
    }

    /**
     * Writes a field only after its value passes the checks, so a thrown CalcException leaves all
     * state unchanged, and a key that matches no branch is ignored. R is matched as a literal; the
     * other keys are matched against the localized label strings that onEntry uses as Component
     * names.
     */
    private void applyProperty(final String key, final double value, final Object valueUnit) throws CalcException {
        if ("R".equals(key)) {
            if (value > 0.0)
                resistance = value;
            else
                throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                        UnitFormatter.formatResistanceNoUnit(0.0)));
        } else if (key.equals(TheApp.loadString(R.string.CalcSchTemperature))) {
            // The unit comes from the Component's extra, which onEntry sets to a TemperatureUnit.
            // The value is accepted when it converts to 0 K or more, and the error message shows 0
            // K expressed in the chosen unit.
            final TemperatureUnit newTempUnit = (TemperatureUnit) valueUnit;
            if (TemperatureUnit.K.apply(value, newTempUnit) >= 0) {
                temperature = value;
                tempUnit = newTempUnit;
            } else throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                    UnitFormatter.formatSignedUnit(newTempUnit.apply(0.0, TemperatureUnit.K), newTempUnit)));
        } else if (key.equals(TheApp.loadString(R.string.CalcSchNoiseVolt))) {
            // Noise voltage must lie in (0, 0.1e-6] and noise current must lie in (0, 0.1e-9].
            // Zero and negative values fall to the outer else; values above the limit fall to the
            // inner else.
            if (value > 0.0) {
                if (value <= 0.1e-6)
                    noiseVoltage = value;
                else throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                        UnitFormatter.formatVoltPerHertz(0.1e-6)));
            } else throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                    UnitFormatter.formatVoltPerHertz(0.0)));
        } else if (key.equals(TheApp.loadString(R.string.CalcSchNoiseCurr))) {
            if (value > 0.0) {
                if (value <= 0.1e-9)
                    noiseCurrent = value;
                else throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                        UnitFormatter.formatAmpereHertz(0.1e-9)));
            } else throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                    UnitFormatter.formatAmpereHertz(0.0)));
        }
    }

    /**
     * Both the resistor "R" and the source "S" edit the resistance under the name "R", which is
     * the key applyProperty tests. The temperature entry carries tempUnit as its extra, so the
     * editor opens in the current unit. A label matching no branch leaves selectedProp as onClick
     * left it, null, so no dialog opens.
     */
    @Override
    public final void onEntry(final int entryId, final Shape shape) {
        if (shape instanceof Labeled) {
            final String shapeLabel = ((Labeled) shape).getLabel();
            if ("R".equals(shapeLabel) || "S".equals(shapeLabel))
                selectedProp = new Component(null, "R", TheApp.loadString(R.string.CalcLblSrcRes), 1,
                        resistance, resistance);
            else if (shapeLabel.equals(TheApp.loadString(R.string.CalcSchTemperature)))
                selectedProp = new Component(null, shapeLabel, -16, temperature, tempUnit);
            else if (shapeLabel.equals(TheApp.loadString(R.string.CalcSchNoiseVolt)))
                selectedProp = new Component(null, shapeLabel, -21, noiseVoltage, noiseVoltage);
            else if (shapeLabel.equals(TheApp.loadString(R.string.CalcSchNoiseCurr)))
                selectedProp = new Component(null, shapeLabel, -22, noiseCurrent, noiseCurrent);
            if (selectedProp != null) ValueEditDialog2.showEditor(getActivity(), this, false, selectedProp, null, null, null);
        }
    }

    @Override
    public final void onRemove(final int entryId) {
    }

    /**
     * Restores the default inputs and redraws both views, so it must only run after onCreateView
     * has created schematicView and graphView.
     */
    @Override
    final void resetDefaults() {
        tempUnit = TemperatureUnit.C;
        temperature = 25.0;
        resistance = 200.0;

        noiseVoltage = 1e-9;
        noiseCurrent = 1e-12;

        schematicView.appendToLayer(buildProperties(), 0);
        schematicView.invalidate();

        plotNoise();
    }

    @Override
    public final void onClick(final View view) {
        // Only the OK button with a pending selection applies the edit. On a CalcException the
        // message is shown and the views are not redrawn, because the fields did not change.
        if (view.getId() == R.string.BtnPropOkId && selectedProp != null) {
            try {
                applyProperty(selectedProp.name, selectedProp.baseValue, selectedProp.extra);
                schematicView.appendToLayer(buildProperties(), 0);
                schematicView.invalidate();

                plotNoise();
            } catch (final CalcException e) {
                UiHelper.showErrorMessage(getActivity(), e.getMessage());
            }
        }
        // The selection is cleared after any click, including cancel or a failed edit, so nothing
        // carries over to the next tap.
        selectedProp = null;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup viewRoot, final Bundle savedState) {
        final Activity activity = getActivity();

        /******************************** Schematic ********************************/

        final Shape[] sourceShapes = {
                new Line(Shape.colorOutline, new float[] { -50.f, 0.f }, new float[] { 0.f, 0.f }),
                new Line(Shape.colorOutline, new float[] { 50.f, 100.f }, new float[] { 0.f, 0.f }),
                new Polygon(Shape.colorLine, Shape.colorDanger, new float[] { 0.f, 0.f, 50.f, 0.f },
                        new float[] { 25.f, -25.f, 0.f, 25.f })
        };

        // A circle of radius 20 marked "V", with leads on both sides, drawn as the noise voltage
        // source symbol.
        final Shape[] sourceOfNoiseShapes = {
                new Line(Shape.colorOutline, new float[] { 20.f, 50.f }, new float[] { 0.f, 0.f }),
                new Line(Shape.colorOutline, new float[] { -20.f, -50.f }, new float[] { 0.f, 0.f }),
                new Ellipse(0.0f, 0.0f, 20.f, 0.f, 360.f, Shape.colorFill),
                new TextLabel(0.f, 0.f, "V", 10)
        };

        // The label of each CompositeShape is the string onEntry matches. Changing a label or its
        // localized string changes which value a tap edits.
        final ArrayList<Shape> schematicShapes = new ArrayList<Shape>();

        schematicShapes.add(
                new CompositeShape(0.f, 200.f,
                        Shape.buildShapeSetLowerU(),
                        TheApp.loadString(R.string.CalcSchTemperature), 0.f, 5.f, 50.f, -25.f));
        // A closed rectangle from (175,0) to (475,225); the first point is repeated at the end to
        // close the outline.
        schematicShapes.add(new Line(Shape.colorDanger,
                new float[] { 175.f, 175.f, 475.f, 475.f, 175.f },
                new float[] { 0.f, 225.f, 225.f, 0.f, 0.f }));

        schematicShapes.add(
                new CompositeShape(75.f, 100.f, Shape.voltageSource, "S", -20.f, 25.f, 10.f, -40.f));
        schematicShapes.add(
                new CompositeShape(100.f, 150.f, Shape.resistorHorizontal, "R", 0.f, -35.f, 0.f, -60.f));

        schematicShapes.add(
                new CompositeShape(225.f, 150.f, sourceOfNoiseShapes, TheApp.loadString(R.string.CalcSchNoiseVolt),
                        -40.f, 50.f, -40.f, 25.f));
        schematicShapes.add(
                new CompositeShape(275.f, 100.f, Shape.ampereSymbol, TheApp.loadString(R.string.CalcSchNoiseCurr),
                        10.f, -40.f, 10.f, -60.f));

        // The amplifier uses the triangle from sourceShapes. onEntry has no branch for its label
        // "U", so tapping it opens no editor.
        schematicShapes.add(
                new CompositeShape(400.f, 150.f, sourceShapes, "U",
                        25.f, 20.f, TheApp.loadString(R.string.LblOA), 60.f, -50.f, 1));

        schematicShapes.add(new CompositeShape(75.f, 50.f, Shape.ground));
        schematicShapes.add(new CompositeShape(275.f, 50.f, Shape.ground));
        schematicShapes.add(new Line(new float[] { 275.f, 350.f }, new float[] { 150.f, 150.f }));
        schematicShapes.add(new Junction(275.f, 150.f));

        schematicShapes.add(new TextLabel(330.f, 160.f, TheApp.loadString(R.string.CalcSchBiasCurr), 2));
        schematicShapes.add(new TextLabel("B", 330.f, 125.f, 2));

        schematicView = new SchematicView(activity, this, true);
        schematicView.setSchematic(schematicShapes);

        graphView = new PlotView(activity);

        // This runs only after both views exist, because it fills the schematic labels and the
        // plot.
        resetDefaults();

        final LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Giving both children height 0 and weight 1 splits the vertical space equally between the
        // schematic and the plot.
        final LinearLayout.LayoutParams layoutWeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1.f);

        mainLayout.addView(schematicView, layoutWeight);
        mainLayout.addView(graphView, layoutWeight);

        // The window does not resize when the soft keyboard opens for the value editor, so the
        // layout does not jump.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return mainLayout;
    }
}
