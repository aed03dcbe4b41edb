/*
 * Works out a resonant LC pair: from the quantities the user fixes among capacitance, inductance,
 * resonant frequency and characteristic impedance, it derives the rest, plus both reactances at
 * resonance, and plots low-pass, high-pass, band-pass and band-stop magnitudes for a chosen Q.
 * Tapping a labeled shape in the schematic selects that value and opens an editor (onEntry).
 * Confirming with OK (onClick) passes it to applyValue, which recomputes the dependent fields. The
 * schematic value layer is then rebuilt with buildValueList and the plot is redrawn. The doubles,
 * mode and previousMode are shared state across these steps, and resetDefaults must run only after
 * onCreateView has created both views.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.util.Listener;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Labeled;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import math.Complex;
import model.CalcException;
import model.Component;
import model.ResponseMode;
import model.UnitFormatter;
import widgets.PlotView;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

public final class RlcFilterFragment extends BaseToolFragment implements Listener, View.OnClickListener {
    private double capacitance;
    private double capacitorImpedance;
    private double frequency;
    private double impedance;
    private double inductance;
    private double inductorImpedance;
    /**
     * Codes for the quantity entered last: 1 capacitance, 2 inductance, 3 frequency, 4 impedance,
     * and 0 when nothing has been entered since resetDefaults.
     */
    private int mode;
    private int previousMode;
    private double quality;
    /**
     * Holds the value chosen in onEntry until onClick applies it, and onClick always clears it
     * afterwards.
     */
    private Component selectedValue;
    private SchematicView schematicView;
    private PlotView bodePlotView;

    public RlcFilterFragment() {
        schematicView = null;
        bodePlotView = null;
        selectedValue = null;
        previousMode = 0;
        mode = 0;
    }

    /**
     * Builds the labeled entries drawn on layer 0 of the schematic, with names matching the
     * TextLabel and CompositeShape labels. C and L carry numeric values, while the other five
     * carry text formatted from the fields at call time.
     */
    private ArrayList buildValueList() {
        ArrayList list = new ArrayList();
        Component item = new Component(null, "C", 4, capacitance, capacitance);
        list.add(item);
        item = new Component(null, "L", 7, inductance, inductance);
        list.add(item);
        item = new Component(null, "ZC", -49, String.format(">|ZC| = %s", UnitFormatter.formatResistance(capacitorImpedance)));
        list.add(item);
        item = new Component(null, "ZL", -49, String.format(">|ZL| = %s", UnitFormatter.formatResistance(inductorImpedance)));
        list.add(item);
        item = new Component(null, "F", -49, TheApp.formatString(R.string.CalcSchResonantF1, UnitFormatter.formatHertz(frequency)));
        list.add(item);
        item = new Component(null, "Z", -49, TheApp.formatString(R.string.CalcSchZ1, UnitFormatter.formatResistance(impedance)));
        list.add(item);
        item = new Component(null, "Q", -49, TheApp.formatString(R.string.CalcSchQ1, UnitFormatter.formatScientific(quality)));
        list.add(item);
        return list;
    }

    // Magnitudes of the low-pass, high-pass, band-pass and band-stop responses over a log frequency sweep
    private void updateBodePlot() {
        // Sweeps two decades either side of resonance, rounded to whole decades. For example, 1
        // MHz gives fmin 10 kHz and fmax 100 MHz, and fmin never drops below 0.01 Hz.
        double fmin = Math.max(0.01, Math.pow(10.0, Math.round(Math.log10(frequency / 100.0))));
        double fmax = Math.pow(10.0, Math.round(Math.log10(frequency * 100.0)));
        double log2 = Math.log(2.0);
        double logFMax = Math.log(fmax) / log2;
        double logFMin = Math.log(fmin) / log2;
        // There are 199 steps across 200 samples, so sample 0 lands exactly on fmin and sample 199
        // on fmax, evenly spaced in log frequency.
        double logStep = (logFMax - logFMin) / 199.0;
        double lc = inductance * capacitance;
        // sqrt(LC)/Q equals 1/(Q·ω0), so the imaginary part below is ω/(Q·ω0).
        double sqrtReso = Math.sqrt(lc) / quality;
        double negLc = -lc;
        ArrayList data = new ArrayList(200);
        for (int d = 0; d < 200; d = d + 1) {
            double freq = Math.exp((logFMin + (d * logStep)) * log2);
            double o = 6.283185307179586 * freq;
            double o2 = o * o;
            // The shared denominator is 1 − ω²LC + jω·sqrt(LC)/Q. The real part reaches zero at
            // resonance, but the imaginary part keeps the division finite for finite Q.
            double denom_re = o2 * negLc + 1.0;
            double denom_im = o * sqrtReso;
            Complex lp = new Complex(1.0, 0.0);
            lp.dividePartsInPlace(denom_re, denom_im);
            Complex hp = new Complex(negLc * o2, 0.0);
            hp.dividePartsInPlace(denom_re, denom_im);
            // The band-pass numerator equals the denominator's imaginary part, so its magnitude
            // peaks at exactly 1 at resonance. The band-stop numerator is the real part, so it
            // drops to 0 there.
            Complex bp = new Complex(0.0, 1.0 * denom_im);
            bp.dividePartsInPlace(denom_re, denom_im);
            Complex bs = new Complex(denom_re, 0.0);
            bs.dividePartsInPlace(denom_re, denom_im);
            // Curve order is LP, HP, BP, BS, matching the legend order and the colorAt indices
            // used for the schematic swatches.
            data.add(new PlotView.Sample(freq, new double[] { lp.abs(), hp.abs(), bp.abs(), bs.abs() }));
        }
        bodePlotView.clearOverlays();
        // This reference line marks 1/√2 ≈ 0.707, the half-power level that the default Q also
        // equals.
        bodePlotView.addHorizontalLine(-1, (1.0 / Math.sqrt(2.0)));
        bodePlotView.addLegend(new String[] {
                TheApp.loadString(R.string.CalcLblLP), TheApp.loadString(R.string.CalcLblHP),
                TheApp.loadString(R.string.CalcLblBP), TheApp.loadString(R.string.CalcLblBS)
        }, 1);
        bodePlotView.setData(data, 4, 5,
                null, 0.0, UnitFormatter::formatHertz, UnitFormatter::formatDb);
    }

    private void updateCapacitorImpedance() {
        // With the defaults 1 MHz and 3.183 nF: 2π·1e6·3.183e-9 ≈ 0.02, so |ZC| ≈ 50 Ω.
        capacitorImpedance = 1.0 / (frequency * 6.283185307179586 * capacitance);
    }

    private void updateCapacitance() {
        double omega = frequency * 6.283185307179586;
        // This solves f = 1/(2π√(LC)) for C, with inductance and frequency held.
        capacitance = 1.0 / (inductance * (omega * omega));
    }

    private void updateImpedance() {
        // Characteristic impedance sqrt(L/C). With the defaults, 7.958 µH over 3.183 nF gives
        // sqrt(2500) = 50 Ω.
        impedance = Math.sqrt(inductance / capacitance);
    }

    // mode is the value entered last and previousMode the one before; both stay fixed while the others are recalculated
    private void applyValue(String name, double baseVal, Object extra) throws CalcException {
        // The check runs before any field is assigned, so a zero or negative entry leaves every
        // value and both modes unchanged.
        if (baseVal <= 0.0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        switch (name) {
            case "C":
                capacitance = baseVal;
                switch (mode) {
                    // Capacitance was also the last entry, so previousMode picks the other fixed
                    // quantity, and the early return keeps mode and previousMode as they are.
                    case 1:
                        switch (previousMode) {
                            case 2:
                                updateFrequency();
                                updateImpedance();
                                break;
                            case 3:
                                updateInductance();
                                updateImpedance();
                                break;
                            case 4:
                                inductance = impedance * impedance * baseVal;
                                updateFrequency();
                                break;
                        }
                        updateCapacitorImpedance();
                        updateInductorImpedance();
                        return;
                    case 2:
                        updateFrequency();
                        updateImpedance();
                        break;
                    case 3:
                        updateInductance();
                        updateImpedance();
                        break;
                    case 4:
                        inductance = impedance * impedance * baseVal;
                        updateFrequency();
                        break;
                    // On the first entry after a reset, inductance is treated as the held
                    // quantity, so previousMode ends up 2.
                    default:
                        mode = 2;
                        updateFrequency();
                        updateImpedance();
                        break;
                }
                updateCapacitorImpedance();
                updateInductorImpedance();
                // Example: entering L and then C leaves previousMode 2 and mode 1. A second C
                // entry then keeps L and recomputes frequency and impedance.
                previousMode = mode;
                mode = 1;
                break;
            case "F":
                frequency = baseVal;
                switch (mode) {
                    case 1:
                        updateInductance();
                        updateImpedance();
                        break;
                    case 2:
                        updateCapacitance();
                        updateImpedance();
                        break;
                    case 3:
                        switch (previousMode) {
                            case 1:
                                updateInductance();
                                updateImpedance();
                                break;
                            case 2:
                                updateCapacitance();
                                updateImpedance();
                                break;
                            case 4:
                                // Combining Z = sqrt(L/C) with 2πf = 1/sqrt(LC) gives L = Z/(2πf)
                                // and C = 1/(2πf·Z). For example, 1 MHz and 50 Ω give about 7.96
                                // µH and 3.18 nF.
                                inductance = impedance / (6.283185307179586 * baseVal);
                                capacitance = 1.0 / (6.283185307179586 * baseVal * impedance);
                                break;
                        }
                        updateCapacitorImpedance();
                        updateInductorImpedance();
                        return;
                    case 4:
                        inductance = impedance / (6.283185307179586 * baseVal);
                        capacitance = 1.0 / (6.283185307179586 * baseVal * impedance);
                        break;
                    // A first entry of frequency holds capacitance and derives inductance.
                    default:
                        mode = 1;
                        updateInductance();
                        updateImpedance();
                        break;
                }
                updateCapacitorImpedance();
                updateInductorImpedance();
                previousMode = mode;
                mode = 3;
                break;
            case "L":
                inductance = baseVal;
                switch (mode) {
                    case 1:
                        updateFrequency();
                        updateImpedance();
                        break;
                    case 2:
                        switch (previousMode) {
                            case 1:
                                updateFrequency();
                                updateImpedance();
                                break;
                            case 3:
                                updateCapacitance();
                                updateImpedance();
                                break;
                            case 4:
                                // From Z = sqrt(L/C), C = L/Z², so holding impedance fixes the L/C
                                // ratio.
                                capacitance = baseVal / (impedance * impedance);
                                updateFrequency();
                                break;
                        }
                        updateInductorImpedance();
                        updateCapacitorImpedance();
                        return;
                    case 3:
                        updateCapacitance();
                        updateImpedance();
                        break;
                    case 4:
                        capacitance = baseVal / (impedance * impedance);
                        updateFrequency();
                        break;
                    // A first entry of inductance holds capacitance and moves the resonant
                    // frequency.
                    default:
                        mode = 1;
                        updateFrequency();
                        updateImpedance();
                        break;
                }
                updateInductorImpedance();
                updateCapacitorImpedance();
                previousMode = mode;
                mode = 2;
                break;
            case "Q":
                // Q is converted through ResponseMode from the unit chosen in the editor. It
                // leaves mode, previousMode and every other field untouched and only changes the
                // plot.
                quality = ResponseMode.Quality.apply(baseVal, (ResponseMode) extra);
                break;
            case "Z":
                impedance = baseVal;
                switch (mode) {
                    case 1:
                        inductance = baseVal * baseVal * capacitance;
                        updateFrequency();
                        break;
                    case 2:
                        capacitance = inductance / (baseVal * baseVal);
                        updateFrequency();
                        break;
                    case 3:
                        inductance = baseVal / (6.283185307179586 * frequency);
                        capacitance = 1.0 / (6.283185307179586 * frequency * baseVal);
                        break;
                    case 4:
                        switch (previousMode) {
                            case 1:
                                inductance = baseVal * baseVal * capacitance;
                                updateFrequency();
                                break;
                            case 2:
                                capacitance = inductance / (baseVal * baseVal);
                                updateFrequency();
                                break;
                            case 3:
                                inductance = baseVal / (6.283185307179586 * frequency);
                                capacitance = 1.0 / (6.283185307179586 * frequency * baseVal);
                                break;
                        }
                        updateCapacitorImpedance();
                        updateInductorImpedance();
                        return;
                    default:
                        // A first entry of impedance holds capacitance, so L = Z²·C. For example,
                        // 50 Ω and 3.183 nF give about 7.96 µH.
                        mode = 1;
                        inductance = baseVal * baseVal * capacitance;
                        updateFrequency();
                        break;
                }
                updateCapacitorImpedance();
                updateInductorImpedance();
                previousMode = mode;
                mode = 4;
                break;
            case "ZC":
                // A reactance entry keeps the current frequency and does not change mode or
                // previousMode. From |ZC| = 1/(2πfC), C follows first, then L at the same
                // resonance.
                capacitorImpedance = baseVal;
                capacitance = 1.0 / (6.283185307179586 * frequency * baseVal);
                updateInductance();
                updateInductorImpedance();
                updateImpedance();
                break;
            case "ZL":
                inductorImpedance = baseVal;
                // |ZL| = 2πfL is solved for L, and C follows at the same frequency.
                inductance = baseVal / (6.283185307179586 * frequency);
                updateCapacitance();
                updateCapacitorImpedance();
                updateImpedance();
                break;
        }
    }

    private void updateFrequency() {
        // The local named omega actually holds 2π·sqrt(LC), so frequency = 1/(2π√(LC)). The
        // defaults give about 1 MHz.
        double omega = Math.sqrt(inductance * capacitance) * 6.283185307179586;
        frequency = 1.0 / omega;
    }

    private void updateInductorImpedance() {
        inductorImpedance = 6.283185307179586 * frequency * inductance;
    }

    private void updateInductance() {
        double omega = frequency * 6.283185307179586;
        inductance = 1.0 / (capacitance * (omega * omega));
    }

    @Override
    public final void onEntry(int i, Shape s) {
        if (s instanceof Labeled) {
            String id = ((Labeled) s).getLabel();
            Component c = null;
            switch (id) {
                case "C":
                    c = new Component(null, id, 4, capacitance, capacitance);
                    break;
                case "L":
                    c = new Component(null, id, 7, inductance, inductance);
                    break;
                case "ZL":
                    c = new Component(null, id, -3, inductorImpedance, inductorImpedance);
                    break;
                case "ZC":
                    c = new Component(null, id, -3, capacitorImpedance, capacitorImpedance);
                    break;
                case "F":
                    c = new Component(null, id, -18, frequency, frequency);
                    break;
                case "Z":
                    c = new Component(null, id, -3, impedance, impedance);
                    break;
                case "Q":
                    c = new Component(null, id, -29, quality, ResponseMode.Quality);
                    break;
            }
            // A label that matches no case keeps whatever selection already existed, so the editor
            // only opens when some value is selected.
            if (c != null) {
                selectedValue = c;
            }
            if (selectedValue != null) {
                ValueEditDialog2.showEditor(getActivity(), this, false, selectedValue, null, null, null);
            }
        }
    }

    @Override
    public final void onRemove(int i) {
    }

    @Override
    final void resetDefaults() {
        // The defaults are 1 MHz and 3.183 nF. updateInductance then gives about 7.958 µH, and
        // both reactances and the impedance come out near 50 Ω. Q = 1/√2 gives the maximally flat
        // low-pass curve.
        previousMode = 0;
        mode = 0;
        frequency = 1E06;
        capacitance = 3.183e-09;
        quality = 1.0 / Math.sqrt(2.0);
        updateInductance();
        updateCapacitorImpedance();
        updateInductorImpedance();
        updateImpedance();
        // The value layer must be rebuilt and the view invalidated after every recalculation,
        // otherwise the shown figures go stale.
        schematicView.appendToLayer(buildValueList(), 0);
        schematicView.invalidate();
        updateBodePlot();
    }

    @Override
    public final void onClick(View view) {
        // Only the OK button applies the selection. Any click, including a cancel, clears it at
        // the end.
        if (view.getId() == R.string.BtnPropOkId && selectedValue != null) {
            try {
                applyValue(selectedValue.name, selectedValue.baseValue, selectedValue.extra);
                schematicView.appendToLayer(buildValueList(), 0);
                schematicView.invalidate();
                updateBodePlot();
            } catch (CalcException ex) {
                // A rejected value shows the exception text, and the fields stay as they were
                // because applyValue throws before assigning anything.
                UiHelper.showErrorMessage(getActivity(), ex.getMessage());
            }
        }
        selectedValue = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Activity ctx = getActivity();
        // The plot view is created before the schematic because the colored legend strokes below
        // take their colors from bodePlotView.colorAt.
        bodePlotView = new PlotView(ctx);
        ArrayList<Shape> initList = new ArrayList<>();
        Shape element = new CompositeShape(25.0F, 325.0F,
                Shape.inductorHorizontal, "L", 0.0F, 20.0F, 25.0F, 20.0F);
        initList.add(element);
        element = new CompositeShape(150.0F, 275.0F,
                Shape.capacitorVertical, "C", -25.0F, 0.0F, -10.0F, -45.0F,
                1);
        initList.add(element);
        initList.add(new CompositeShape(150.0F, 225.0F,
                Shape.ground));
        initList.add(new Line((new float[] {
                150.0F, 150.0F,
                175.0F
        }), (new float[] {
                300.0F, 325.0F,
                325.0F
        })));
        initList.add(new Junction(0.0F, 325.0F));
        initList.add(new Junction(150.0F, 325.0F));
        initList.add(new Junction(175.0F, 325.0F));
        // A short stroke in plot color 0, placed beside the series-L, shunt-C circuit, ties it to
        // the first curve, the low-pass.
        initList.add(new Line(bodePlotView.colorAt(0), 7.0F, (new float[] {
                25.0F, 75.0F
        }), (new float[] {
                275.0F, 275.0F
        })));
        element = new CompositeShape(450.0F, 300.0F,
                Shape.inductorVertical, "L", -25.0F, -50.0F,
                -10.0F, -75.0F, 1);
        initList.add(element);
        element = new CompositeShape(375.0F, 325.0F,
                Shape.capacitorHorizontal, "C", -15.0F, 10.0F,
                30.0F, 10.0F);
        initList.add(element);
        initList.add(new CompositeShape(450.0F, 175.0F,
                Shape.ground));
        initList.add(new Line((new float[] {
                425.0F, 475.0F
        }), (new float[] {
                325.0F, 325.0F
        })));
        initList.add(new Junction(350.0F, 325.0F));
        initList.add((new Junction(450.0F, 325.0F)));
        initList.add((new Junction(475.0F, 325.0F)));
        // Color 1 links the series-C, shunt-L circuit to the high-pass curve.
        initList.add((new Line(bodePlotView.colorAt(1), 7.0F, (new float[] {
                350.0F, 400.0F
        }), (new float[] {
                275.0F, 275.0F
        }))));

        element = new CompositeShape(25.0F, 150.0F,
                Shape.inductorHorizontal, "L", 0.0F, 20.0F, 25.0F, 20.0F);
        initList.add(element);
        element = new CompositeShape(25.0F, 100.0F,
                Shape.capacitorHorizontal, "C", -15.0F, 10.0F,
                30.0F, 10.0F);
        initList.add(element);
        initList.add(new Line((new float[] {
                0.0F, 0.0F
        }), (new float[] {
                100.0F, 150.0F
        })));
        // These lines join the two branches at each end, so L and C sit in parallel, and the
        // stroke below uses color 3, the band-stop curve.
        initList.add(new Line((new float[] {
                50.0F, 150.0F,
                150.0F
        }), (new float[] {
                100.0F, 100.0F,
                150.0F
        })));
        initList.add(new Junction(0.0F, 125.0F));
        initList.add(new Junction(150.0F, 125.0F));
        initList.add(new Line(bodePlotView.colorAt(3), 7.0F, (new float[] {
                75.0F, 125.0F
        }), (new float[] {
                85.0F, 85.0F
        })));

        element = new CompositeShape(225.0F, 100.0F,
                Shape.inductorHorizontal, "L", 0.0F, 20.0F, 25.0F, 20.0F);
        initList.add(element);
        element = new CompositeShape(375.0F, 100.0F,
                Shape.capacitorHorizontal, "C", -15.0F, 10.0F,
                30.0F, 10.0F);
        initList.add(element);
        initList.add(new Line((new float[] {
                425.0F, 475.0F
        }), (new float[] {
                100.0F, 100.0F
        })));
        initList.add(new Junction(200.0F, 100.0F));
        initList.add(new Junction(475.0F, 100.0F));
        // Here L and C are in series, and the stroke uses color 2, the band-pass curve.
        initList.add(new Line(bodePlotView.colorAt(2), 7.0F, (new float[] {
                300.0F, 350.0F
        }), (new float[] {
                85.0F, 85.0F
        })));

        // These text-only labels make ZL, ZC, F, Z and Q tappable, since onEntry handles any
        // Labeled shape.
        initList.add(new TextLabel("ZL", 200.0F, 250.0F));
        initList.add(new TextLabel("ZC", 200.0F, 200.0F));
        initList.add(new TextLabel("F", 225.0F, 375.0F,
                2));
        initList.add(new TextLabel("Z", 225.0F, 50.0F,
                2));
        initList.add(new TextLabel("Q", 225.0F, 15.0F,
                2));
        schematicView = new SchematicView(ctx, this, true);
        schematicView.setSchematic(initList);
        // resetDefaults draws into both views, so it runs only after schematicView and
        // bodePlotView exist.
        resetDefaults();
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        // With height 0 and weight 1, the schematic and the plot split the vertical space equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
        layout.addView(schematicView, layoutParams);
        layout.addView(bodePlotView, layoutParams);
        // SOFT_INPUT_ADJUST_NOTHING keeps the window from resizing when the editor's keyboard
        // appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return layout;
    }
}
