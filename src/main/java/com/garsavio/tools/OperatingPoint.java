/*
 * Computes a radio link budget and draws it as a tappable diagram of transmitter, antennas, line
 * losses and receiver. Tapping a labelled shape in onEntry opens an editor for that quantity, and
 * the editor's OK click in onClick passes the edited value through applyField. solve() then
 * computes whichever of SNR, transmit power or range the radio-button mode marks as the unknown,
 * and buildResultItems refreshes the diagram's text. All quantities live in instance fields shared
 * by these methods. The chart must exist before resetDefaults runs, since resetDefaults both
 * solves and redraws.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Dimension;
import drawing.Ellipse;
import drawing.Labeled;
import drawing.Line;
import drawing.RoundRect;
import drawing.Shape;
import drawing.TextLabel;
import app.util.Listener;
import model.CalcException;
import model.Component;
import model.LengthUnit2;
import model.ScaleUnit;
import model.TemperatureUnit;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

public final class OperatingPoint extends BaseToolFragment implements Listener, View.OnClickListener {
    private SchematicView chart;
    private double frequency;
    private double temperature;
    private double bandwidth;
    private double txGain;
    private double rxGain;
    private double atmLoss;
    private double txLineLoss;
    private double rxLineLoss;
    private double range;
    private double attenuation;
    private double txPower;
    private double rxPower;
    private double noiseFigure;
    private double snr;
    /**
     * Holds the quantity being edited between onEntry opening the editor and onClick confirming or
     * cancelling it; null means no edit is pending.
     */
    private Component editItem = null;
    // 1 = solve for SNR, 2 = solve for transmit power, 3 = solve for range
    private int mode = 1;
    /**
     * Unit used only to display and edit the range; the range field itself is always stored in
     * metres.
     */
    private LengthUnit2 rangeUnit = LengthUnit2.km;
    /**
     * Unit used only to display and edit the noise figure; noiseFigure itself is stored as a
     * figure in dB.
     */
    private ScaleUnit noiseUnit = ScaleUnit.Figure;

    /**
     * Recomputed at the end of every solver so the displayed loss always matches the current or
     * newly solved range and frequency.
     */
    private void computeAttenuation() {
        // free-space path loss in dB; the constant is c / (4 * pi)
        attenuation = UnitFormatter.voltageToDb(frequency * range)
                - UnitFormatter.voltageToDb(2.385672579618471E07D);
    }

    /**
     * Inverts the received-power equation used by solveSnr: the needed received power is the noise
     * floor plus the target SNR, and range = sqrt(Pt·Gt·Ae / (L·Pr·4π)).
     */
    private void solveRange() {
        double txGainVal = fromDb(txGain);
        double rxGainVal = computeGainFactor();
        double lossValue = lossFactor();
        rxPower = fromDb(noiseFloor() + snr);
        range = Math.sqrt(txPower * txGainVal * rxGainVal / (lossValue * rxPower * 4.0D * Math.PI));
        computeAttenuation();
    }

    /**
     * Received power is the transmit power spread over a sphere of radius range, times transmit
     * gain and receiving aperture, divided by the linear losses. With the defaults: 5000 W · 1.995
     * · 0.900 m² / (1.995 · 4π · 50000²) ≈ 1.43e-7 W, or about -68.4 dBW, which minus a floor of
     * about -147.9 dBW gives an SNR of about 79.5 dB.
     */
    private void solveSnr() {
        double txGainVal = fromDb(txGain);
        double rxGainVal = computeGainFactor();
        double lossValue = lossFactor();
        // 12.566370614359172 is 4 * pi
        rxPower = txPower * txGainVal * rxGainVal / (lossValue * 12.566370614359172D * range * range);
        snr = toDb(rxPower) - noiseFloor();
        computeAttenuation();
    }

    /**
     * Rearranges the same equation for Pt, so the result equals the Pr that reaches the
     * floor-plus-SNR target at the given range.
     */
    private void solveTxPower() {
        double txGainVal = fromDb(txGain);
        double lossValue = lossFactor();
        rxPower = fromDb(noiseFloor() + snr);
        double rxGainVal = computeGainFactor();
        txPower = rxPower * (lossValue * 4.0D * Math.PI * range * range) / (txGainVal * rxGainVal);
        computeAttenuation();
    }

    /**
     * Only one branch runs. The mode picks which of snr, txPower or range is overwritten, while
     * the other two act as inputs.
     */
    private void solve() {
        if (isSnrMode()) {
            solveSnr();
        } else if (isPowerMode()) {
            solveTxPower();
        } else if (isRangeMode()) {
            solveRange();
        }
    }

    /**
     * Converts decibels to a linear power ratio, e.g. 3 dB gives about 1.995 and 20 dB gives 100.
     */
    private static double fromDb(double val) {
        return Math.pow(10.0D, val / 10.0D);
    }

    /**
     * Inverse of fromDb: 100 gives 20. Non-positive input yields -Infinity or NaN from Math.log10.
     */
    private static double toDb(double val) {
        return Math.log10(val) * 10.0D;
    }

    /**
     * The string resource id doubles as the view id, which is how onClick tells the three mode
     * buttons apart.
     */
    private RadioButton createRadioButton(int id) {
        RadioButton button = new RadioButton(getActivity());
        button.setText(id);
        button.setId(id);
        button.setOnClickListener(this);
        return button;
    }

    // effective aperture of the receiving antenna: gain * wavelength^2 / (4 * pi)
    private double computeGainFactor() {
        // With the default 100 MHz the wavelength is about 2.998 m, so the aperture is 1.259 ·
        // 8.988 / 4π ≈ 0.900 m². A zero frequency is blocked earlier by applyField.
        double lambda = 2.99792458E08D / frequency;
        return fromDb(rxGain) * lambda * lambda / 12.566370614359172D;
    }

    /**
     * Each item's second argument matches a label on a shape from buildCharts, which is how the
     * text is tied to its place in the diagram. The solved quantity is prefixed with a check mark.
     */
    private ArrayList buildResultItems() {
        ArrayList items = new ArrayList(16);
        items.add(new Component(null, "F", -49, TheApp.formatString(R.string.FSPathLossFreq1, UnitFormatter.formatHertz(frequency))));
        items.add(new Component(null, "B", -49, TheApp.formatString(R.string.FSPathLossBand1, UnitFormatter.formatHertz(bandwidth))));
        items.add(new Component(null, "AT", -49, TheApp.formatString(R.string.FSPathLossTemp1, UnitFormatter.formatWithUnit(temperature, TemperatureUnit.K))));
        String powerText = UnitFormatter.formatWatt(txPower);
        if (isPowerMode()) {
            powerText = "✓ " + powerText;
        }
        items.add(new Component(null, ">T", -49, powerText));
        items.add(new Component(null, "R", -49, UnitFormatter.formatWatt(rxPower)));
        items.add(new Component(null, ">GT", -49, UnitFormatter.formatDbi(txGain)));
        items.add(new Component(null, ">GR", -49, UnitFormatter.formatDbi(rxGain)));
        items.add(new Component(null, "AL", -49, TheApp.formatString(R.string.FSPathLossAtmLoss1, UnitFormatter.formatDb(atmLoss))));
        items.add(new Component(null, ">RL", -49, UnitFormatter.formatDb(rxLineLoss)));
        items.add(new Component(null, ">TL", -49, UnitFormatter.formatDb(txLineLoss)));
        String noiseText;
        // Factor, and any unit not listed, shows the noise figure as a linear power ratio; Figure
        // shows dB; Temperature shows the equivalent noise temperature in kelvin.
        switch (noiseUnit) {
            case Factor:
            default:
                noiseText = TheApp.formatString(R.string.FSPathLossRnf1, UnitFormatter.formatScientific(UnitFormatter.dbToPowerRatio(noiseFigure)));
                break;
            case Figure:
                noiseText = TheApp.formatString(R.string.FSPathLossRNF1, UnitFormatter.formatDb(noiseFigure));
                break;
            case Temperature:
                noiseText = TheApp.formatString(R.string.FSPathLossRNT1, UnitFormatter.formatWithUnit(UnitFormatter.noiseFigureToTemp(noiseFigure), TemperatureUnit.K));
        }
        items.add(new Component(null, "N", -49, noiseText));
        String snrText = UnitFormatter.formatDb(snr);
        if (isSnrMode()) {
            snrText = "✓ " + snrText;
        }
        items.add(new Component(null, "S", -49, TheApp.formatString(R.string.FSPathLossSNR1, snrText)));
        items.add(new Component(null, "W", -49, TheApp.formatString(R.string.FSPathLossWLength1,
                UnitFormatter.formatMetres(wavelength(frequency)))));
        items.add(new Component(null, "A", -49, UnitFormatter.formatDb(attenuation)));
        // Range is kept in metres and only converted to rangeUnit for display.
        String rangeText = UnitFormatter.formatConverted(range, LengthUnit2.m, rangeUnit);
        if (isRangeMode()) {
            rangeText = "✓ " + rangeText;
        }
        items.add(new Component(null, ">D", -49, rangeText));
        return items;
    }

    /**
     * Same c / f calculation as in computeGainFactor, used here only for the displayed wavelength.
     */
    private static double wavelength(double frequency) {
        return 2.99792458E08D / frequency;
    }

    /**
     * Static diagram geometry whose labels must match the names used in buildResultItems, onEntry
     * and applyField; a label changed in only one place stops that item from being displayed or
     * edited. All coordinates fall within the bounds set in onCreateView.
     */
    private static ArrayList buildCharts() {
        Shape[] shapes = new Shape[2];
        shapes[0] = new Line(Shape.colorOutline, 3.0F, new float[]{50.0F, 50.0F}, new float[]{0.0F, 25.0F});
        shapes[1] = new RoundRect(Shape.colorLine, Shape.colorDanger, 3.0F, 0.0F, -50.0F, 100.0F, 0.0F);
        Shape[] rtShapes = new Shape[3];
        rtShapes[0] = new Line(Shape.colorOutline, 3.0F, new float[]{50.0F, 50.0F}, new float[]{0.0F, 25.0F});
        rtShapes[1] = new RoundRect(Shape.colorLine, Shape.colorDanger, 3.0F, 0.0F, -50.0F, 100.0F, 0.0F);
        rtShapes[2] = new Line(Shape.colorDanger, 3.0F, new float[]{25.0F, 35.0F, 65.0F, 75.0F}, new float[]{-40.0F, -10.0F, -10.0F, -40.0F});
        Shape[] gtShapes = new Shape[2];
        gtShapes[0] = new Line(Shape.colorOutline, 3.0F, new float[]{-50.0F, 0.0F}, new float[]{-25.0F, -25.0F});
        gtShapes[1] = new Ellipse(25.0F, -25.0F, 25.0F, 25.0F, -90.0F, -180.0F, Shape.colorFill);
        Shape[] grShapes = new Shape[2];
        grShapes[0] = new Line(Shape.colorOutline, 3.0F, new float[]{25.0F, 75.0F}, new float[]{-25.0F, -25.0F});
        grShapes[1] = new Ellipse(0.0F, -25.0F, 25.0F, 25.0F, -90.0F, 180.0F, Shape.colorFill);
        Shape[] lossShapes = new Shape[2];
        lossShapes[0] = new Line(Shape.colorGuide, new float[]{0.0F, 0.0F}, new float[]{-75.0F, 0.0F});
        lossShapes[1] = new Line(Shape.colorOutline, new float[]{-10.0F, -10.0F, 10.0F, 10.0F, -10.0F}, new float[]{-65.0F, -10.0F, -10.0F, -65.0F, -65.0F});
        ArrayList shapesList = new ArrayList();
        // The same lossShapes array backs both the transmit (>TL) and receive (>RL) line-loss
        // composites, placed at different origins.
        shapesList.add(new CompositeShape(0.0F, 100.0F, shapes, ">T", 10.0F, -25.0F, 0.0F, -75.0F));
        shapesList.add(new CompositeShape(100.0F, 225.0F, gtShapes, ">GT", 20.0F, -20.0F, 20.0F, -40.0F));
        shapesList.add(new CompositeShape(50.0F, 200.0F, lossShapes, ">TL", 20.0F, -35.0F, 20.0F, -60.0F));
        shapesList.add(new CompositeShape(350.0F, 100.0F, rtShapes, "R", 10.0F, -25.0F, 0.0F, -75.0F));
        shapesList.add(new CompositeShape(325.0F, 225.0F, grShapes, ">GR", -40.0F, -20.0F, 0.0F, -40.0F, 1));
        shapesList.add(new CompositeShape(400.0F, 200.0F, lossShapes, ">RL", -55.0F, -35.0F, -20.0F, -60.0F, 1));
        shapesList.add((new ArrowedLine(Shape.colorGrid, new float[]{200.0F, 250.0F}, new float[]{215.0F, 215.0F})).withArrows(0, 2));
        // The distance dimension carries the range label so tapping it edits or shows the range.
        shapesList.add(new Dimension(">D", 1, 125.0F, 325.0F, 125.0F, 75.0F));
        shapesList.add(new TextLabel("AL", 100.0F, 275.0F));
        shapesList.add(new TextLabel("F", 0.0F, 0.0F));
        shapesList.add(new TextLabel("W", 0.0F, -25.0F));
        shapesList.add(new TextLabel(225.0F, 50.0F, TheApp.loadString(R.string.FSPathLossLoss), 2));
        shapesList.add(new TextLabel("A", 225.0F, 25.0F, 2));
        shapesList.add(new TextLabel("AT", 450.0F, 240.0F, 1));
        shapesList.add(new TextLabel("N", 250.0F, 0.0F));
        shapesList.add(new TextLabel("B", 250.0F, -25.0F));
        shapesList.add(new TextLabel("S", 250.0F, -50.0F));
        return shapesList;
    }

    /**
     * Returns the receiver noise floor in dB relative to 1 W. With 293 K and 200 kHz, kTB ≈
     * 8.09e-16 W, or about -150.9 dBW, and adding the 3 dB noise figure gives about -147.9 dBW.
     */
    private double noiseFloor() {
        double nfVal = noiseFigure;
        // thermal noise power k * T * B, with Boltzmann's constant
        double noiseVal = temperature * 1.380649E-23D * bandwidth;
        return nfVal + toDb(noiseVal);
    }

    /**
     * All three losses are in dB, so they are summed before a single conversion to a linear
     * divisor; the default 1+1+1 dB gives about 1.995.
     */
    private double lossFactor() {
        return fromDb(atmLoss + rxLineLoss + txLineLoss);
    }

    private boolean isRangeMode() {
        int m = mode;
        return m == 3;
    }

    private boolean isSnrMode() {
        return mode == 1;
    }

    private boolean isPowerMode() {
        return mode == 2;
    }

    /**
     * Checks a value before assigning it, so a thrown CalcException leaves every field unchanged.
     * Losses and the noise figure may be zero but not negative, while temperature, bandwidth,
     * frequency, range and transmit power must be strictly positive. Gains and SNR accept any
     * value, since they are in dB.
     */
    private void applyField(String name, double value, Object extra) throws CalcException {
        switch (name) {
            case "AL":
                if (value < 0.0D) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatDb(0.0D)));
                }
                atmLoss = value;
                break;
            case "AT":
                // Converts from the unit chosen in the editor to kelvin before the positivity
                // test, so the limit always applies to absolute temperature.
                double tempVal = TemperatureUnit.K.apply(value, (TemperatureUnit) extra);
                if (tempVal <= 0.0D) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatWithUnit(0.0D, TemperatureUnit.K)));
                }
                temperature = tempVal;
                break;
            case ">GT":
                txGain = value;
                break;
            case "N":
                // The value arrives in the editor's noise unit and is normalised to a figure in
                // dB. The unit is kept so the result text and the next edit use it again.
                double noiseVal = ScaleUnit.Figure.apply(value, (ScaleUnit) extra);
                if (noiseVal < 0.0D) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatDb(0.0D)));
                }
                noiseFigure = noiseVal;
                noiseUnit = (ScaleUnit) extra;
                break;
            case ">TL":
                if (value < 0.0D) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatDb(0.0D)));
                }
                txLineLoss = value;
                break;
            case "B":
                if (value <= 0.0D) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatHertz(0.0D)));
                }
                bandwidth = value;
                break;
            case "F":
                if (value <= 0.0D) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatHertz(0.0D)));
                }
                frequency = value;
                break;
            // The range, transmit power and SNR cases ignore input while that quantity is the one
            // being solved, so a computed value cannot be overwritten.
            case ">D":
                if (!isRangeMode()) {
                    if (value <= 0.0D) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                UnitFormatter.formatWithUnit(0.0D, LengthUnit2.m)));
                    }
                    rangeUnit = (LengthUnit2) extra;
                    // Stores metres and mirrors the rangeUnit.apply(range, LengthUnit2.m)
                    // conversion in onEntry that showed the value in the chosen unit.
                    range = LengthUnit2.m.apply(value, rangeUnit);
                }
                break;
            case ">T":
                if (!isPowerMode()) {
                    if (value <= 0.0D) {
                        throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                UnitFormatter.formatWatt(0.0D)));
                    }
                    txPower = value;
                }
                break;
            case "S":
                if (!isSnrMode()) {
                    snr = value;
                }
                break;
            case ">GR":
                rxGain = value;
                break;
            case ">RL":
                if (value < 0.0D) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatDb(0.0D)));
                }
                rxLineLoss = value;
        }
    }

    @Override
    public final void onEntry(int index, Shape shape) {
        // Only labelled shapes are editable. The quantity currently being solved for opens no
        // editor, since its case skips building a Component.
        if (shape instanceof Labeled) {
            String label = ((Labeled) shape).getLabel();
            Component component;
            switch (label) {
                case "AL":
                    component = new Component(null, label, TheApp.loadString(R.string.FSPathLossLblAtmLoss), -31, atmLoss, atmLoss);
                    editItem = component;
                    break;
                case "AT":
                    component = new Component(null, label, TheApp.loadString(R.string.FSPathLossLblAntTemp), -16, temperature, TemperatureUnit.K);
                    editItem = component;
                    break;
                case ">GT":
                    component = new Component(null, label, TheApp.loadString(R.string.FSPathLossLblGT), -33, txGain, txGain);
                    editItem = component;
                    break;
                case "N":
                    // The noise figure is shown converted into its current display unit, and
                    // applyField reverses this conversion when the edit is confirmed.
                    component = new Component(null, label, TheApp.loadString(R.string.FSPathLossLblRN), -42,
                            noiseUnit.apply(noiseFigure, ScaleUnit.Figure), noiseUnit);
                    editItem = component;
                    break;
                case ">TL":
                    component = new Component(null, label, TheApp.loadString(R.string.FSPathLossLblTL), -31, txLineLoss, txLineLoss);
                    editItem = component;
                    break;
                case "B":
                    component = new Component(null, label, -19, bandwidth, bandwidth);
                    editItem = component;
                    break;
                case "F":
                    component = new Component(null, label, -18, frequency, frequency);
                    editItem = component;
                    break;
                case ">D":
                    if (!isRangeMode()) {
                        component = new Component(null, label, TheApp.loadString(R.string.FSPathLossLblRange), -37,
                                rangeUnit.apply(range, LengthUnit2.m), rangeUnit);
                        editItem = component;
                    }
                    break;
                case ">T":
                    if (!isPowerMode()) {
                        component = new Component(null, label, TheApp.loadString(R.string.FSPathLossLblTPwr), -13, txPower, txPower);
                        editItem = component;
                    }
                    break;
                case "S":
                    if (!isSnrMode()) {
                        component = new Component(null, label, TheApp.loadString(R.string.FSPathLossLblSNR), -31, snr, snr);
                        editItem = component;
                    }
                    break;
                case ">GR":
                    component = new Component(null, label, TheApp.loadString(R.string.FSPathLossLblGR), -33, rxGain, rxGain);
                    editItem = component;
                    break;
                case ">RL":
                    component = new Component(null, label, TheApp.loadString(R.string.FSPathLossLblRL), -31, rxLineLoss, rxLineLoss);
                    editItem = component;
                    break;
            }
            // Opens the editor for whichever item was prepared; onClick later reads its name,
            // baseValue and extra.
            if (editItem != null) {
                ValueEditDialog2.showEditor(getActivity(), this, false, editItem, null, null, null);
            }
        }
    }

    @Override
    public final void onRemove(int index) {
    }

    @Override
    final void resetDefaults() {
        frequency = 1.0E8D;
        temperature = 293.0D;
        bandwidth = 200000.0D;
        txGain = 3.0D;
        rxGain = 1.0D;
        atmLoss = 1.0D;
        txLineLoss = 1.0D;
        rxLineLoss = 1.0D;
        range = 50000.0D;
        attenuation = 0.0D;
        txPower = 5000.0D;
        rxPower = 0.0D;
        noiseFigure = 3.0D;
        snr = 0.0D;
        solve();
        chart.appendToLayer(buildResultItems(), 0);
        chart.invalidate();
    }

    /**
     * Handles the editor's OK and Cancel buttons as well as the three mode radio buttons, telling
     * them apart by view id.
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.string.BtnPropCancelId:
                this.editItem = null;
                return;
            case R.string.BtnPropOkId:
                if (editItem != null) {
                    Context context;
                    String message;
                    try {
                        // Apply, solve and redraw run in that order so the new input feeds the
                        // solver before the text is rebuilt. On any exception the later steps are
                        // skipped.
                        applyField(editItem.name, editItem.baseValue, editItem.extra);
                        solve();
                        chart.appendToLayer(buildResultItems(), 0);
                        chart.invalidate();
                        this.editItem = null;
                        return;
                    } catch (CalcException ex) {
                        context = v.getContext();
                        message = ex.getMessage();
                    } catch (NumberFormatException nfe) {
                        context = v.getContext();
                        message = TheApp.formatString(R.string.SchExInvalidVal1, this.editItem.getLabel());
                    }
                    UiHelper.showErrorMessage(context, message);
                }
                // Cleared on both success and failure, so a failed edit must be started again by
                // tapping the shape.
                this.editItem = null;
                return;
            // Changing mode only rebuilds the result text and moves the check mark; values are
            // recomputed on the next confirmed edit.
            case R.string.FSPathLossBtnSNR:
                if (((RadioButton) v).isChecked()) {
                    mode = 1;
                }
                chart.appendToLayer(buildResultItems(), 0);
                chart.invalidate();
                return;
            case R.string.FSPathLossBtnPwr:
                if (((RadioButton) v).isChecked()) {
                    mode = 2;
                }
                chart.appendToLayer(buildResultItems(), 0);
                chart.invalidate();
                return;
            case R.string.FSPathLossBtnRange:
                if (((RadioButton) v).isChecked()) {
                    mode = 3;
                }
                chart.appendToLayer(buildResultItems(), 0);
                chart.invalidate();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // The chart is created before resetDefaults, which appends to it and invalidates it.
        chart = new SchematicView(activity, this, true);
        chart.setLayerBounds(buildCharts(), 0.0F, -50.0F, 450.0F, 300.0F);
        // Starts in SNR mode to match the SNR radio button checked just below.
        mode = 1;
        resetDefaults();
        RadioGroup.LayoutParams radioLayout = new RadioGroup.LayoutParams(0, -2, 1.0F);
        LinearLayout containerLayout = new LinearLayout(activity);
        containerLayout.setOrientation(1);
        RadioGroup radioGroup = new RadioGroup(activity);
        radioGroup.setId(1);
        radioGroup.setOrientation(0);
        radioGroup.setGravity(16);
        CompoundButton snrButton = createRadioButton(R.string.FSPathLossBtnSNR);
        snrButton.setChecked(true);
        radioGroup.addView(snrButton, radioLayout);
        radioGroup.addView(createRadioButton(R.string.FSPathLossBtnPwr), radioLayout);
        radioGroup.addView(createRadioButton(R.string.FSPathLossBtnRange), radioLayout);
        containerLayout.addView(radioGroup, new LinearLayout.LayoutParams(-1, -2));
        // The chart takes all remaining vertical space below the mode buttons through its weight
        // of 1.
        containerLayout.addView(chart, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        getActivity().getWindow().setSoftInputMode(48);
        return containerLayout;
    }
}
