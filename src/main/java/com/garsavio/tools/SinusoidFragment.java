/*
 * Relates an RMS voltage, a frequency and a third value held in power through power = √2·2π·f·V,
 * drawn on a sine plot whose labelled dimensions and texts can be tapped. Tapping opens an editor
 * seeded from the matching value; confirming reaches onClick, which calls applyValue, and
 * buildRows then refreshes the text layer. V, D and P all edit the one voltage field (RMS volts,
 * UnitFormatter's dBm conversion and peak volts) through setVoltage. driveMode and stateMode
 * record the last two distinct quantities edited; those two are kept and the third is solved.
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
import model.UnitFormatter;
import drawing.Dimension;
import drawing.Labeled;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import app.util.Listener;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

public final class SinusoidFragment extends BaseToolFragment implements Listener, View.OnClickListener {
    private static final double SQRT2 = Math.sqrt(2.0);//1.4142135623730950488016887242097
    private SchematicView plotView = null;
    private Component editItem = null;
    private double voltage, frequency, power;
    /**
     * driveMode is the quantity edited last and stateMode the one edited before it, in the same
     * numbering; both stay 0 until the first edit after a reset.
     */
    private int stateMode = 0;//0-undefined, 1-freq, 2-voltage, 3-power
    private int driveMode = 0;//0-undefined, 1-freq, 2-voltage, 3-power

    /**
     * P shows √2 × V as the peak value, and D converts the same RMS voltage, so the defaults' V =
     * 7.75 gives P ≈ 10.96 V.
     */
    private ArrayList buildRows() {
        final ArrayList components = new ArrayList();
        components.add(new Component(null, "V", -49, UnitFormatter.formatVolt(voltage)));
        components.add(new Component(null, "D", -49, UnitFormatter.formatDbu(UnitFormatter.voltsToDbm(voltage))));
        components.add(new Component(null, "P", -49, UnitFormatter.formatVolt(SQRT2 * voltage)));
        components.add(new Component(null, "S", -49, UnitFormatter.formatMicroVolt(power)));
        components.add(new Component(null, "F", -49, TheApp.formatString(R.string.CalcSchF1, UnitFormatter.formatHertz(frequency))));
        return components;
    }
    /**
     * The positivity check sees the raw entered figure, so for D a negative dBm entry is refused
     * before conversion. P divides by √2 to store RMS, e.g. a peak of 10.96 becomes 7.75.
     */
    private void applyValue(final String id, final double value) throws CalcException {
        if (value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        switch (id) {
            case "V":
                setVoltage(value);
                break;
            case "D":
                setVoltage(UnitFormatter.dbmToVolts(value));
                break;
            case "P":
                setVoltage(value / SQRT2);
                break;
            // After a frequency edit, frequency is kept and voltage is solved; after a repeated S
            // edit, the quantity named by stateMode stays; otherwise (reset or voltage last)
            // voltage is kept and frequency is solved.
            case "S":
                power = value;
                switch (driveMode) {
                    case 1://freq
                        solveVoltage();
                        driveMode = 3;
                        stateMode = 1;
                        break;
                    case 3://power
                        switch (stateMode) {
                            case 1://freq
                                solveVoltage();
                                break;
                            case 2://voltage
                                solveFrequency();
                                break;
                        }
                        break;
                    default:
                        solveFrequency();
                        driveMode = 3;
                        stateMode = 2;
                        break;
                }
                break;
            // This mirrors the S case: after a voltage edit or a reset, voltage is kept and power
            // is recomputed; after an S edit, power is kept and voltage is solved; a repeated F
            // edit keeps whatever stateMode names.
            case "F":
                frequency = value;
                switch (driveMode) {
                    case 1://freq
                        switch (stateMode) {
                            case 2://voltage
                                solvePower();
                                break;
                            case 3://power
                                solveVoltage();
                                break;
                        }
                        break;
                    case 3://power
                        solveVoltage();
                        driveMode = 1;
                        stateMode = 3;
                        break;
                    default:
                        solvePower();
                        driveMode = 1;
                        stateMode = 2;
                        break;
                }
                break;
        }
    }
    /**
     * solveFrequency and solveVoltage invert the relation; their divisors are stored fields that
     * edits keep positive.
     */
    private void solveFrequency() {
        frequency = power / (SQRT2 * 2.0 * Math.PI * voltage);
    }
    private void solveVoltage() {
        voltage = power / (SQRT2 * 2.0 * Math.PI * frequency);
    }
    /**
     * From the reset state (f = 20000 Hz, V = 7.75, power ≈ 1.377e6), entering V = 15.5 takes the
     * default branch. That branch keeps power and solves f = 20000 × 7.75 / 15.5 = 10000 Hz, then
     * records driveMode 2 and stateMode 3.
     */
    private void setVoltage(final double value) {
        voltage = value;
        switch (driveMode) {
            case 1://freq
                solvePower();
                driveMode = 2;
                stateMode = 1;
                break;
            case 2://voltage
                switch (stateMode) {
                    case 1://freq
                        solvePower();
                        break;
                    case 3://power
                        solveFrequency();
                        break;
                }
                break;
            default:
                solveFrequency();
                driveMode = 2;
                stateMode = 3;
                break;
        }
    }
    private void solvePower() {
        power = SQRT2 * 2.0 * Math.PI * frequency * voltage;
    }


    /**
     * The D and P editors start from the voltage converted to dBm or to peak, so the user edits in
     * the unit shown; the extra string carries the RMS or peak caption.
     */
    @Override
    public void onEntry(int layer, Shape element) {
        if (element instanceof Labeled) {
            final String id = ((Labeled) element).getLabel();
            switch (id) {
                case "V":
                    editItem = new Component(null, id, TheApp.loadString(R.string.CalcLblRms), -11, voltage, voltage);
                    break;
                case "D":
                    double dbm = UnitFormatter.voltsToDbm(voltage);
                    editItem = new Component(null, id, TheApp.loadString(R.string.CalcLblRms), -32, dbm, dbm);
                    break;
                case "P":
                    double mv = voltage * SQRT2;
                    editItem = new Component(null, id, TheApp.loadString(R.string.CalcLblPeak), -11, mv, mv);
                    break;
                case "S":
                    editItem = new Component(null, id, -20, power, power);
                    break;
                case "F":
                    editItem = new Component(null, id, -18, frequency, frequency);
                    break;
            }
            if (editItem != null)
                ValueEditDialog2.showEditor(getActivity(), this, false, editItem, null, null, null);
        }
    }
    @Override
    public void onRemove(int index) {
    }

    @Override
    final void resetDefaults() {
        // Clearing both modes sends the next edit down the default branches. Power is derived from
        // the defaults, √2·2π·20000·7.75 ≈ 1.377e6.
        stateMode = 0;
        driveMode = 0;
        frequency = 20000.0;
        voltage = 7.75;
        solvePower();
        plotView.appendToLayer(buildRows(), 0);
        plotView.invalidate();
    }
    /**
     * Only the OK id with a pending edit applies a value, and editItem is cleared after every
     * click, so a stale edit cannot be reapplied.
     */
    @Override
    public void onClick(final View sender) {
        if (sender.getId() == R.string.BtnPropOkId && editItem != null) {
            try {
                applyValue(editItem.name, editItem.baseValue);
                plotView.appendToLayer(buildRows(), 0);
                plotView.invalidate();
            }
            catch (final CalcException ex) {
                UiHelper.showErrorMessage(getActivity(), ex.getMessage());
            }
        }
        editItem = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final ArrayList schematic = new ArrayList();

        // Fills 50 points. x steps by 4.0816326, so i = 49 lands at 200, and the sine argument
        // reaches 2π at i = 49, giving one full period of amplitude 50.
        float x[] = new float[50];
        float y[] = new float[50];
        for (int i = 0; i <= 49; ++i) {
            x[i] = i * 4.0816326f;
            y[i] = (float)Math.sin(i * 0.1282282715750936) * 50.0f;
            schematic.add(new Line(Shape.colorGrid, 7, x, y));
        }

        // These labels use the ids that onEntry and buildRows switch on, which is how taps and
        // rows find their values.
        schematic.add(new TextLabel("F", 0, 110));
        schematic.add(new Dimension("V", 3, 0, 35, 0, 325 - 100));
        schematic.add(new Dimension("P", 3, -50, 0, 0, 325 - 50));
        schematic.add(new Line(Shape.colorLabel, new float[] { 0, 50, 150 }, new float[] { 0, 75, 75 }));
        schematic.add(new TextLabel("S", 50, 85));
        schematic.add(new TextLabel("D", 325 - 100, 30, 4));
        schematic.add(new TextLabel(100, -40, TheApp.loadString(R.string.CalcLblPeak), 1));
        schematic.add(new TextLabel(200, 45, TheApp.loadString(R.string.CalcLblRms), 1));

        plotView = new SchematicView(activity, this, true);
        // plotView must be set before resetDefaults, which writes rows into it.
        plotView.setLayerBounds(schematic, 0, -50, 375 - 25, 215 - 75);
        resetDefaults();
        // ADJUST_NOTHING keeps the plot from resizing or panning when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return plotView;
    }
}
