/*
 * Shows a thermal-noise calculator as a schematic: a resistor with its temperature and bandwidth,
 * plus a tick scale labelled with noise density, RMS, dBm and peak values. When the SchematicView
 * reports an entry on a labelled shape, onEntry wraps the current value in pendingEdit and opens
 * ValueEditDialog2. onClick then feeds the edited value to applyInputValue and redraws the result
 * rows on layer 0. Only temperature, bandwidth and resistance are stored. Every noise figure is
 * derived from them on demand, and editing a noise figure solves back for resistance.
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
import app.util.Listener;
import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Dimension;
import drawing.Labeled;
import drawing.Line;
import drawing.RoundRect;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.TemperatureUnit;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

public final class NoiseFragment extends BaseToolFragment implements Listener, View.OnClickListener
{
    /**
     * Holds the Component shown in the open editor. onEntry sets it, and onClick reads it and then
     * clears it, so a click with nothing pending changes no value.
     */
    private Component pendingEdit = null;
    private SchematicView schematic = null;

    /**
     * Temperature is stored in temperatureUnit and converted at each use, so choosing another unit
     * in the editor stores the entered number together with that unit rather than rescaling.
     */
    private double temperature, bandwidth, resistance;
    private TemperatureUnit temperatureUnit;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        final Activity activity = getActivity();

        ArrayList<Shape> sch = new ArrayList<Shape>();

        // The label strings on these shapes match the Component names built in buildResultRows and
        // the cases in onEntry, so renaming one needs the same change in all three places.
        sch.add(new CompositeShape(200, 150, Shape.resistorHorizontal,            "R", 0, 20, 0, -35));
        sch.add(new TextLabel(          "D", 225, 90, 2));
        sch.add(new CompositeShape(0, 200, Shape.buildShapeSetLowerU(), "T", 50, -50, 50, -75));
        sch.add(new drawing.RoundRect(Shape.colorGrid, Shape.colorFrame, 3, 125, 50, 200f + 125f, 75));
        sch.add(new drawing.ArrowedLine(Shape.colorFrame, new float[] { 100, 100 + 275f }, new float[] {   50, 50 }).withArrows(0, 2));
        sch.add(new Dimension     ("B", 1, "", 125, 325, 50, 0));

// Now build scale
        sch.add(new drawing.RoundRect  (Shape.colorGrid, 0, -150, 250, -130));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] {  10,  10 }, new float[] { -130, -100 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] {  30,  30 }, new float[] { -130, -100 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] {  60,  60 }, new float[] { -130, -100 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] { 100, 100 }, new float[] { -130, -100 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] { 130, 130 }, new float[] { -130, -100 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] { 170, 170 }, new float[] { -130, -100 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] { 200, 200 }, new float[] { -130, -100 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] { 230, 230 }, new float[] { -130, -100 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] { 240, 240 }, new float[] { -130, -100 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] {  20,  20 }, new float[] { -130,  -75 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] {  90,  90 }, new float[] { -130,  -75 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] { 150, 150 }, new float[] { -130,  -75 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] { 190, 190 }, new float[] { -130,  -75 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] {  40,  40 }, new float[] { -130,  -50 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] { 210, 210 }, new float[] { -130,  -50 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] {  70,  70 }, new float[] { -130,  -30 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] { 140, 140 }, new float[] { -130,  -30 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] { 180, 180 }, new float[] { -130,  -20 }));
        sch.add(new drawing.Line(Shape.colorGrid, new float[] { 120, 120 }, new float[] { -130,  -10 }));
// Draw dummy items just to calculate correct layout
        sch.add(new drawing.Line         (Shape.colorBackground, 0.1f,                  new float[] {   0, 375 }, new float[] { -10, -10 }));
        sch.add(new drawing.Line         (Shape.colorBackground, 0.1f,                  new float[] {   0, 375 }, new float[] { -150, -150 }));

        sch.add(new drawing.Line         (Shape.colorBackground, 0.1f,                  new float[] {   250, 250 + 50 }, new float[] { -130, -130 }));
        // O and W carry the peak and RMS captions. onEntry treats O like P and W like U, so an
        // entry on a caption edits the same value.
        sch.add(new TextLabel(                 "O", 375, -30, TheApp.loadString(R.string.CalcLblPeak), 1));
        sch.add(new TextLabel(                 "W", 375, -140, TheApp.loadString(R.string.CalcLblRms), 1));
        sch.add(new TextLabel(                 "P", 375, -50, 1));
        sch.add(new TextLabel(                 "S", 375, -90, 1));
        sch.add(new TextLabel(                 "U", 375, -115, 1));

        schematic = new SchematicView(activity, NoiseFragment.this, true);
        schematic.setSchematic(sch);

        resetDefaults();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return schematic;
    }

    @Override
    public void onEntry (int ind, Shape item)
    {
        // Only labelled shapes are editable. Each case copies the current value, computed from the
        // stored inputs where needed, into pendingEdit under the name that applyInputValue
        // switches on.
        if (item instanceof Labeled)
        {
            switch (((Labeled) item).getLabel())
            {
                case "R":
                    pendingEdit = new Component(null, "R", 1, resistance, resistance);
                    break;
                case "T":
                    pendingEdit = new Component(null, "T", -16, temperature, temperatureUnit);
                    break;
                case "B":
                    pendingEdit = new Component(null, "B", -19, bandwidth, bandwidth);
                    break;
                case "W":
                case "U":
                    // W and U both edit the dBm form of the RMS voltage over the bandwidth. With 1
                    // kΩ at 25 °C, a density of about 4.06 nV/√Hz times √20000 gives about 0.574
                    // µV before conversion.
                    double rms = UnitFormatter.voltsToDbm(rmsNoise() * Math.sqrt(bandwidth));
                    pendingEdit = new Component(null, "U", -32, rms, rms);
                    break;
                case "S":
                    rms = rmsNoise() * Math.sqrt(bandwidth);
                    pendingEdit = new Component(null, "S", -11, rms, rms);
                    break;
                case "O":
                case "P":
                    // Uses the same 6.6 peak factor as buildResultRows, and applyInputValue
                    // divides it out again. For example, 0.574 µV RMS becomes about 3.79 µV.
                    rms = rmsNoise() * 6.6 * Math.sqrt(bandwidth);
                    pendingEdit = new Component(null, "P", -11, rms, rms);
                    break;
                case "D":
                    rms = rmsNoise();
                    pendingEdit = new Component(null, "D", -21, rms, rms);
                    break;
                default:
                    break;
            }
            // This fragment is handed to the editor, and onClick is where the edited value is
            // applied.
            if (pendingEdit != null)
                ValueEditDialog2.showEditor(getActivity(), this, false, pendingEdit, null, null, null);
        }
    }

    /**
     * Stores a validated input, or for a noise figure solves for the resistance that gives it at
     * the current temperature and bandwidth. A rejected value throws CalcException before any
     * field is written.
     */
    private void applyInputValue(String name, double v, Object unitObject) throws CalcException
    {
        switch (name)
        {
            case "B":
                if (!(v <= 0.0))
                    bandwidth = v;
                else
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
                break;
            case "T":
                TemperatureUnit unit = (TemperatureUnit) unitObject;
                // The value is converted to kelvin from its own unit, so one check covers every
                // scale. The error message shows absolute zero expressed in the entered unit.
                if (!(TemperatureUnit.K.apply(v, unit) < 0.0))                    // Temperature
                {
                    temperature = v;
                    temperatureUnit = unit;
                }
                else
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatSignedUnit(unit.apply(0, TemperatureUnit.K), unit)));
                break;
            case "R":
                if (!(v <= 0.0))
                    resistance = v;
                else
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
                break;
            case "D":
                // D is a density in V/√Hz, so it maps straight to resistance. For example, 4.06
                // nV/√Hz at 25 °C gives about 1000 Ω.
                resistance = powerFromVoltage(v);
                break;
            case "P":
                // Peak is turned back into RMS and then, with no break, handled by the S case.
                v /= 6.6;
            case "S":
                resistance = powerFromDensity(v);
                break;
            case "U":
                // The dBm value is converted to volts first and then treated like S.
                resistance = powerFromDensity(UnitFormatter.dbmToVolts(v));
                break;
        }
    }

    @Override
    public void onRemove (int ind)
    {}

    @Override
    final void resetDefaults()
    {
        // Restores 25 °C, 20 kHz and 1 kΩ, then rebuilds the result rows so the view matches the
        // new inputs.
        temperatureUnit = TemperatureUnit.C;
        temperature = 25; bandwidth = 20000; resistance = 1000;
        schematic.appendToLayer(buildResultRows(), 0);
        schematic.invalidate();
    }

    @Override
    public void onClick (View v)
    {
        // Any other button, or a click with nothing pending, skips the update but still clears
        // pendingEdit below.
        if (v.getId() == R.string.BtnPropOkId && pendingEdit != null)
            try
            {
                applyInputValue(pendingEdit.name, pendingEdit.baseValue, pendingEdit.extra);
                schematic.appendToLayer(buildResultRows(), 0);
                schematic.invalidate();
            }
            catch (CalcException e)
            {
                UiHelper.showErrorMessage(getActivity(), e.getMessage());
            }
        pendingEdit = null;
    }

    /**
     * Builds one Component per readout, in the order R, T, B, D, S, U, P. R keeps its raw number,
     * while the rest carry preformatted text.
     */
    private ArrayList buildResultRows()
    {
        ArrayList<Component> rows = new ArrayList<Component>();
        rows.add(new Component(null, "R", 1, resistance, resistance));
        rows.add(new Component(null, "T", -49, UnitFormatter.formatSignedUnit(temperature, temperatureUnit)));
        rows.add(new Component(null, "B", -49, UnitFormatter.formatHertz(bandwidth)));
        double density = rmsNoise();
        double rms = Math.sqrt(bandwidth) * density;                                                // Noise spectrum density -> RMS noise voltage
        rows.add(new Component(null, "D", -49, UnitFormatter.formatVoltPerHertz(density)));
        rows.add(new Component(null, "S", -49, UnitFormatter.formatVolt(rms)));
        rows.add(new Component(null, "U", -49, UnitFormatter.formatDbu(UnitFormatter.voltsToDbm(rms))));
        rows.add(new Component(null, "P", -49, UnitFormatter.formatVolt(rms * 6.6))); // Peak noise voltage
        return rows;
    }

    /**
     * Gives the per-√Hz density that buildResultRows shows as D: the square root of the thermal
     * noise voltage squared for the stored resistance, with the temperature converted to Celsius
     * before the call.
     */
    private double rmsNoise()
    {
        return Math.sqrt(UnitFormatter.thermalNoiseVoltageSquared(resistance, TemperatureUnit.C.apply(temperature, temperatureUnit)));
    }

    /**
     * Inverts the density formula by solving v² = 4kTR for R, with the stored temperature
     * converted to kelvin. At 298.15 K, 4kT is about 1.647e-20, so 4.06 nV/√Hz squared gives about
     * 1000 Ω.
     */
    private double powerFromVoltage(double vNoise)
    {
        // 5.522596e-23 = 4 * Boltzmann constant
        return vNoise * vNoise / (TemperatureUnit.K.apply(temperature, temperatureUnit) * 5.522596e-23);
    }

    /**
     * Converts an RMS voltage to a density and then solves for resistance. For example, 0.574 µV
     * over 20 kHz gives about 4.06 nV/√Hz, which is about 1000 Ω.
     */
    private double powerFromDensity(double densityNoise)
    {
        return powerFromVoltage(densityNoise / Math.sqrt(bandwidth)); // RMS noise voltage (V) -> noise density (V/sqrt(Hz))
    }
}
