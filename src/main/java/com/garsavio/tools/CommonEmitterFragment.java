/*
 * Models the bias point and small-signal behaviour of a single-transistor common-emitter
 * amplifier, drawn as an interactive schematic. onCreateView builds the shape list once, and
 * resetDefaults loads default inputs and draws a readout layer computed by buildReadouts. Tapping
 * a labeled part runs onEntry, which copies that part's current value into selectedProperty and
 * opens an editor. The OK id in onClick passes the edited value to setComponentValue, which
 * range-checks it, stores it and re-derives the dependent fields through the update helpers before
 * the readouts are rebuilt. Ic, the gains, input resistance, distortion and noise are not stored;
 * they are recomputed from the fields each time the readouts are built.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.content.Context;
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
import model.TemperatureUnit;
import model.UnitFormatter;
import app.util.Listener;
import drawing.Junction;
import drawing.Labeled;
import drawing.Shape;
import drawing.Line;
import drawing.CompositeShape;
import drawing.TextLabel;
import widgets.UiHelper;
import widgets.SchematicView;
import widgets.ValueEditDialog2;

/**
 * This instance is handed to SchematicView and to ValueEditDialog2.showEditor as the callback.
 * onEntry reacts to labeled shapes, and onClick reacts to the reset, OK and cancel ids.
 */
public final class CommonEmitterFragment extends BaseToolFragment
        implements Listener, View.OnClickListener {

    private SchematicView schematicView;

    /**
     * These volts and ohms are the whole model state, and buildReadouts reads them all.
     * resetDefaults does not set emitterVoltage, smallSignalRe, rb1 or rb2 directly; the update
     * helpers derive them.
     */
    private double supplyVoltage;
    private double emitterVoltage;
    private double baseEmitterVoltage;
    private double collectorVoltage;
    private double emitterResistor;
    private double collectorResistor;
    private double rb1;
    private double rb2;
    private double smallSignalRe;
    /**
     * Output swing amplitude at the collector. clearDeltaVc sets it to 0 whenever the collector
     * resistor is removed.
     */
    private double outputDeltaVc;
    private double earlyVoltage;
    private double beta;
    /**
     * Held in kelvin; it is edited and displayed in Celsius through TemperatureUnit conversions.
     */
    private double temperature;
    /**
     * Apart from its own readout, only the two noise figures read this value; no bias calculation
     * uses it.
     */
    private double baseResistor;
    /**
     * Pending edit between onEntry and onClick; onClick clears it after OK, after an error or on
     * cancel.
     */
    private Component selectedProperty = null;

    /**
     * gm = 1/re; with the defaults re ≈ 42.8 Ω, so gm ≈ 23.4 mS.
     */
    private double transconductance() {
        return 1 / smallSignalRe;
    }

    /**
     * At the default 298.15 K this gives about 25.69 mV, from which re and Ic are derived.
     */
    private double thermalVoltage() {
        // kT/q
        return temperature * 1.380649e-23 / 1.602176634e-19;
    }

    /**
     * onEntry switches on these label strings, and buildReadouts uses the same names for its
     * values, so a label renamed here loses its editor case.
     */
    private static ArrayList buildComponents() {
        final ArrayList c = new ArrayList();

        c.add(new CompositeShape(250, 250, Shape.npn, "Q1",
                                35, 10, 35, -25));
        c.add(new CompositeShape(50, 375, Shape.resistorHorizontal, "RB1",
                                20, -20, 20, -40));
        c.add(new CompositeShape(50, 75, Shape.resistorHorizontal, "RB2",
                                20, -20, 20, -40));
        c.add(new CompositeShape(275, 375, Shape.resistorHorizontal, "Rc",
                                20, -20, 20, -40));
        c.add(new CompositeShape(275, 175, Shape.resistorHorizontal, "re",
                                20, -20, 20, -40));
        c.add(new CompositeShape(275, 75, Shape.resistorHorizontal, "Re",
                                20, -20, 20, -40));
        c.add(new CompositeShape(175, 150, Shape.voltageSymbol, "Vbe",
                                -50, 25, -10, -40,
                                1));
        c.add(new CompositeShape(450, 50, Shape.voltageSymbol, "Ve",
                                10, 25, 10, -40));
        c.add(new CompositeShape(450, 250, Shape.voltageSymbol, "Vc",
                                10, 25, 10, -40));
        c.add(new CompositeShape(175, 350, Shape.voltageSymbol, "Vcc",
                                30, -10, 10, -40));
        c.add(new CompositeShape(225, 400, Shape.ampereSymbolHorizontal, "Ic",
                                -45, 10, 30, 10));

        // Terminals
        c.add(new CompositeShape(50, 0, Shape.voltageSymbol));
        c.add(new CompositeShape(175, 300, Shape.voltageSymbol));
        c.add(new CompositeShape(275, 0, Shape.voltageSymbol));
        c.add(new CompositeShape(450, 0, Shape.voltageSymbol));
        c.add(new CompositeShape(450, 200, Shape.voltageSymbol));

        // Wires
        c.add(new Line(new float[]{50, 175}, new float[]{400, 400}));
        c.add(new Line(new float[]{50, 50}, new float[]{100, 300}));
        c.add(new Line(new float[]{50, 225}, new float[]{250, 250}));
        c.add(new Line(new float[]{275, 450}, new float[]{300, 300}));
        c.add(new Line(new float[]{175, 175}, new float[]{200, 250}));
        c.add(new Line(new float[]{175, 450}, new float[]{100, 100}));

        // Connection points
        c.add(new Junction(50, 250));
        c.add(new Junction(175, 250));
        c.add(new Junction(175, 400));
        c.add(new Junction(275, 100));
        c.add(new Junction(275, 300));

        // Value labels
        c.add(new TextLabel("T", 275, 445, 2));
        c.add(new TextLabel("Gm", 285, 185));
        c.add(new TextLabel("Va", 275, -65, 2));
        c.add(new TextLabel("Ri", 60, 260));
        c.add(new TextLabel("Ib", 165, 225, 1));
        c.add(new TextLabel("G", 350, 310));
        c.add(new TextLabel("E", 350, 110));
        c.add(new TextLabel("DVc", 350, 395));
        c.add(new TextLabel("THD", 350, 370));
        // Frame around the DVc and THD labels, spanning x 340 to 550 and y 360 to 420.
        c.add(new Line(Shape.colorFrame, 0.1F,
                new float[]{340, 340, 550, 550, 340},
                new float[]{420, 360, 360, 420, 420}));

        // Base resistor and noise labels
        c.add(new TextLabel("Rb", 275, -100, 2));
        c.add(new TextLabel("N", 275, -125, 2));
        c.add(new TextLabel("M", 275, -150, 2));
        // Frame around the Rb, N and M labels, which sit at negative y above the circuit.
        c.add(new Line(Shape.colorFrame, 0.1F,
                new float[]{35, 35, 515, 515, 35},
                new float[]{-160, -75, -75, -160, -160}));

        return c;
    }

    /**
     * Returns a fraction, not a percent; buildReadouts multiplies it by 100. With the defaults: 1
     * × 42.8 / (3 × 6 × 142.8) ≈ 0.0167, shown as about 1.67%. The Rc = 0 states set by
     * setComponentValue also have Vc = Vcc, which would zero the denominator, so that branch
     * returns 0.
     */
    private double distortion() {
        if (collectorResistor > 0) {
            return outputDeltaVc * smallSignalRe / (3 * (supplyVoltage - collectorVoltage)
                                                    * (smallSignalRe + emitterResistor));
        } else {
            return 0;
        }
    }

    /**
     * Rebuilds the whole readout list from the current fields. Ic is computed once and then shared
     * by the base current, gain and noise entries, so these readouts agree with each other.
     */
    private ArrayList buildReadouts() {
        final ArrayList r = new ArrayList();

        // The stored kelvin value is converted to Celsius for display.
        r.add(new Component(null, "T", -49, TheApp.formatString(
                R.string.CalcSchTemperature1, UnitFormatter.formatSignedUnitC(
                        TemperatureUnit.C.apply(temperature, TemperatureUnit.K)))));
        r.add(new Component(null, "Q1", -49,
                            UnitFormatter.formatScientific(beta)));
        r.add(new Component(null, "Gm", -49,
                            TheApp.formatString(R.string.CalcSchGm1,
                                    UnitFormatter.formatSiemens(transconductance()))));
        r.add(new Component(null, "RB1", 1, rb1, rb1));
        r.add(new Component(null, "RB2", 1, rb2, rb2));
        r.add(new Component(null, "Rc", 1, collectorResistor, collectorResistor));
        r.add(new Component(null, "Re", 1, emitterResistor, emitterResistor));
        r.add(new Component(null, "re", 1, smallSignalRe, smallSignalRe));
        r.add(new Component(null, "Vbe", -11, baseEmitterVoltage, baseEmitterVoltage));
        r.add(new Component(null, "Ve", -11, emitterVoltage, emitterVoltage));
        r.add(new Component(null, "Vc", -11, collectorVoltage, collectorVoltage));
        r.add(new Component(null, "Vcc", -11, supplyVoltage, supplyVoltage));

        final double Ic = collectorCurrent();
        r.add(new Component(null, "Ic", -12, Ic, Ic));
        r.add(new Component(null, "Va", -49,
                            TheApp.formatString(
                                    R.string.CalcSchEarly1, UnitFormatter.formatVolt(earlyVoltage))));

        r.add(new Component(null, "Ri", -49,
                            UnitFormatter.formatResistance(inputResistance())));

        // Base Current
        r.add(new Component(null, "Ib", -49,
                            UnitFormatter.formatAmpere(baseCurrentFor(Ic))));

        // Voltage gain
        double gain = voltageGain(Ic);
        // Negative because the stage inverts; the defaults give about −69.2.
        r.add(new Component(null, "G", -49,
                            TheApp.formatString(
                                    R.string.CalcSchGain1, UnitFormatter.formatScientific(gain))));

        // Emitter gain (follower)
        r.add(new Component(null, "E", -49, TheApp.formatString(
                R.string.CalcSchGain1, UnitFormatter.formatScientific(emitterGain()))));

        // Output voltage excursion
        r.add(new Component(null, "DVc", -49, TheApp.formatString(
                R.string.CalcSchDVc1, UnitFormatter.formatVolt(outputDeltaVc))));

        // Scaled to a percent for display.
        final double thd = distortion() * 100;
        r.add(new Component(null, "THD", -49,
                            TheApp.formatString(
                                    R.string.CalcSchDistortion1, UnitFormatter.formatPercentPlain(
                                            thd))));

        r.add(new Component(null, "Rb", -49,
                            TheApp.formatString(R.string.CalcSchBaseRes1,
                                    UnitFormatter.formatResistance(baseResistor))));

        // The Rc noise term is referred to the input using the same gain that is displayed above.
        double NRc = noiseAtRc(Ic, gain);
        r.add(new Component(null, "N", -49,
                            TheApp.formatString(
                                    R.string.CalcSchNoiseDensityAtRc1,
                                    UnitFormatter.formatVoltPerHertz(NRc))));
        double NRe = noiseAtRe(Ic);
        r.add(new Component(null, "M", -49,
                            TheApp.formatString(
                                    R.string.CalcSchNoiseDensityAtRe1,
                                    UnitFormatter.formatVoltPerHertz(NRe))));

        return r;
    }

    /**
     * With Rc present, Ic comes from the drop across Rc: (12 − 6) / 10 kΩ = 0.6 mA with the
     * defaults. Without Rc, Ve/Re is the emitter current, and dividing by (1 + 1/β) removes the
     * base share.
     */
    private double collectorCurrent() {
        // The collector current Ic
        if (collectorResistor > 0) {
            return (supplyVoltage - collectorVoltage) / collectorResistor;
        } else {
            // Ic using emitter voltage and resistor
            return emitterVoltage / (emitterResistor + emitterResistor / beta);
        }
    }

    /**
     * Ie = Ic·(1 + 1/β); the defaults give 0.6 mA + 0.02 mA = 0.62 mA.
     */
    private double emitterCurrent() {
        double Ic = collectorCurrent();
        return Ic + Ic / beta;
    }

    /**
     * Takes Ic as a parameter so callers reuse one value. ro = (Va + Vce)/Ic with Vce = Vc − Ve.
     * Defaults: (500 + 5.938)/0.6 mA ≈ 843 kΩ, ro‖Rc ≈ 9.88 kΩ, gain ≈ −9.88 kΩ / (42.8 + 100) Ω ≈
     * −69.2. Returns 0 when Rc is 0.
     */
    private double voltageGain(double Ic) {
        // Gain from vb to vc, with the output resistance ro in parallel with Rc
        final double e = emitterResistor;
        final double re = smallSignalRe;
        if (collectorResistor > 0) {
            final double ro = (earlyVoltage + collectorVoltage - emitterVoltage) / Ic;
            final double load = ro * collectorResistor / (ro + collectorResistor);
            return -load / (re + e);
        } else {
            return 0;
        }
    }

    /**
     * Re divided against re; the defaults give 100 / 142.8 ≈ 0.70.
     */
    private double emitterGain() {
        // The voltage gain from vb to ve is given by (resistor divider):
        if (emitterResistor > 0) {
            return emitterResistor / (smallSignalRe + emitterResistor);
        } else {
            return 0;
        }
    }

    /**
     * Ib = Ic/β; the defaults give 0.6 mA / 30 = 20 µA.
     */
    private double baseCurrentFor(double collectorCurrent) {
        double ib = collectorCurrent / beta;
        return ib;
    }

    /**
     * Computes Ve + Vbe from the emitter current rather than from the stored emitterVoltage field;
     * the defaults give 0.062 + 0.65 = 0.712 V.
     */
    private double baseVoltage() {
        return emitterCurrent() * emitterResistor + baseEmitterVoltage;
    }

    /**
     * Combines four noise densities as a root sum of squares: shot noise of Ic across re, shot
     * noise of Ib across Rb, Johnson noise of Rb, and Johnson noise of Rc divided by the gain. The
     * gain's negative sign vanishes when that term is squared.
     */
    private double noiseAtRc(double Ic, double gain) {
        // Noise profile at Rc
        if (collectorResistor > 0) {
            double Ib = baseCurrentFor(Ic);
            final double re = smallSignalRe;
            // 3.204353268e-19 is 2q
            double vShotC = re * Math.sqrt(Ic * 3.204353268e-19);
            double vShotB = baseResistor * Math.sqrt(Ib * 3.204353268e-19);
            // Base resistor input equivalent (5.522596e-23 is 4k)
            double vJohnsonB = Math.sqrt(temperature * 5.522596e-23
                                         * baseResistor);
            // Collector resistor output referenced to input equivalent
            double vJohnsonC = Math.sqrt(temperature * 5.522596e-23
                                         * collectorResistor) / gain;
            return Math.sqrt(vShotC * vShotC
                             + vShotB * vShotB
                             + vJohnsonB * vJohnsonB
                             + vJohnsonC * vJohnsonC);
        } else {
            return 0;
        }
    }

    /**
     * Uses the same terms as noiseAtRc but without the collector Johnson term, and it is gated on
     * Re > 0 instead of Rc > 0.
     */
    private double noiseAtRe(double Ic) {
        // Noise profile at Re
        if (emitterResistor > 0) {
            double Ib = baseCurrentFor(Ic);
            double vShotC = smallSignalRe * Math.sqrt(Ic * 3.204353268e-19);
            double vShotB = baseResistor * Math.sqrt(Ib * 3.204353268e-19);
            // Base resistor input equivalent
            double vJohnsonB = Math.sqrt(temperature * 5.522596e-23
                                         * baseResistor);
            return Math.sqrt(vShotC * vShotC
                             + vShotB * vShotB
                             + vJohnsonB * vJohnsonB);
        } else {
            return 0;
        }
    }

    /**
     * Puts RB1‖RB2 in parallel with β·(Re + re), the emitter side as seen from the base. Defaults:
     * 51.3 kΩ‖3.56 kΩ ≈ 3.33 kΩ and 30 × 142.8 ≈ 4.28 kΩ, giving about 1.87 kΩ.
     */
    private double inputResistance() {
        // Total amplifier input resistance
        double parallelBiasResistors = rb1 * rb2 / (rb1 + rb2);
        double parallelDegeneration = (emitterResistor + smallSignalRe) * beta;
        double rin = (parallelDegeneration * parallelBiasResistors)
                     / (parallelDegeneration + parallelBiasResistors);
        return rin;
    }

    /**
     * Sets only the primary inputs; re, Ve, RB1 and RB2 come from updateDerivedValues.
     * schematicView must already exist, because the readouts are appended to it and it is redrawn.
     */
    @Override
    final void resetDefaults() {
        temperature = 298.15; // K
        beta = 30.0; // Transistor gain Ic/Ib
        baseEmitterVoltage = 0.65; // Vbe voltage
        supplyVoltage = 12.0; // Vcc
        collectorVoltage = 6; // Desired Vc voltage
        // updateDerivedValues keeps this value because 1 V is within the 5.35 V limit, min(12 − 6,
        // 6) − 0.65.
        outputDeltaVc = 1; // delta Vc amplitude
        earlyVoltage = 500; // Early voltage
        collectorResistor = 10e3;
        emitterResistor = 100;
        baseResistor = 100;

        // Calculate at above voltages and operating current
        updateDerivedValues();

        // Update display for new values
        schematicView.appendToLayer(buildReadouts(), 0);
        schematicView.invalidate();
    }

    /**
     * Builds a Component holding the tapped label's current value and opens the editor on it;
     * onClick applies the edited baseValue later. Labels with no case here, such as Gm, Ri, Ib, G,
     * E, THD, N and M, leave selectedProperty as it is.
     */
    @Override
    public final void onEntry(int layer, Shape schematicPart) {
        if (schematicPart instanceof Labeled) {
            final String name = ((Labeled) schematicPart).getLabel();
            switch (name) {
                // Shown in Celsius; setComponentValue converts the edited value back to kelvin.
                case "T":
                    selectedProperty = new Component(
                            null, name, -15,
                            TemperatureUnit.C.apply(temperature, TemperatureUnit.K),
                            TemperatureUnit.C.apply(temperature, TemperatureUnit.K));
                    break;
                case "Vcc":
                    selectedProperty = new Component(
                            null, name, -11, supplyVoltage, supplyVoltage);
                    break;
                case "Vc":
                    selectedProperty = new Component(
                            null, name, -11, collectorVoltage, collectorVoltage);
                    break;
                case "Ve":
                    selectedProperty = new Component(
                            null, name, -11, emitterVoltage, emitterVoltage);
                    break;
                case "Vbe":
                    selectedProperty = new Component(
                            null, name, -11, baseEmitterVoltage, baseEmitterVoltage);
                    break;
                case "Rc":
                    selectedProperty = new Component(
                            null, name, 1, collectorResistor, collectorResistor);
                    break;
                case "Re":
                    selectedProperty = new Component(
                            null, name, 1, emitterResistor, emitterResistor);
                    break;
                case "Rb":
                    selectedProperty = new Component(
                            null, name, 1, baseResistor, baseResistor);
                    break;
                case "RB1":
                    selectedProperty = new Component(
                            null, name, 1, rb1, rb1);
                    break;
                case "RB2":
                    selectedProperty = new Component(
                            null, name, 1, rb2, rb2);
                    break;
                case "re":
                    selectedProperty = new Component(
                            null, name, 1, smallSignalRe, smallSignalRe);
                    break;
                case "Va":
                    selectedProperty = new Component(
                            null, name, -11, earlyVoltage, earlyVoltage);
                    break;
                case "Q1":
                    selectedProperty = new Component(
                            null, name, -34, beta, beta);
                    break;
                // Ic is not a field, so the editor starts from the value computed at this moment.
                case "Ic":
                    final double Ic = collectorCurrent();
                    selectedProperty = new Component(
                            null, name, -12, Ic, Ic);
                    break;
                case "DVc":
                    selectedProperty = new Component(
                            null, name, -11, outputDeltaVc, outputDeltaVc);
                    break;
            }
            if (selectedProperty != null) {
                ValueEditDialog2.showEditor(getActivity(), this,
                                            false, selectedProperty, null, null, null);
            }
        }
    }

    /**
     * Removal callbacks change no state here.
     */
    @Override
    public final void onRemove(int index) {
        // Ignore
    }

    /**
     * Validates one edited value by its label and updates the fields that depend on it. Each case
     * throws CalcException with a localized message before changing any field, and a name with no
     * case does nothing.
     */
    private void setComponentValue(String name, double value) throws CalcException {
        switch (name) {
            case "T":
                // The input is in Celsius and must be above absolute zero and at most 150 °C. Only
                // re is recomputed here, so Ic, the bias resistors and DVc keep their values after
                // a temperature edit.
                if (value <= -273.15) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatSignedUnitC(-273.15)));
                }
                if (value > 150.0) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustNotGreaterThan1,
                            UnitFormatter.formatSignedUnitC(150.0)));
                }
                temperature = TemperatureUnit.K.apply(value, TemperatureUnit.C);
                updateSmallSignalRe();
                break;
            case "Vcc":
                // The supply must exceed 3·Vbe, which is 1.95 V with the defaults. Vc is then
                // reset to half the new supply before everything is re-derived; for example, 9 V
                // gives Vc = 4.5 V.
                if (value <= 3 * baseEmitterVoltage) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1,
                            UnitFormatter.formatVolt(3 * baseEmitterVoltage)));
                }
                supplyVoltage = value;
                collectorVoltage = supplyVoltage * 0.5;
                updateDerivedValues();
                break;
            case "Vc":
                // The allowed range is Vbe ≤ Vc ≤ Vcc. Vc equal to Vcc means there is no collector
                // resistor, so Rc and DVc are zeroed instead of re-deriving, and re is not
                // recomputed on that path.
                if (value < baseEmitterVoltage) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatVolt(baseEmitterVoltage)));
                }
                if (value > supplyVoltage) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustNotGreaterThan1,
                            UnitFormatter.formatVolt(supplyVoltage)));
                }
                collectorVoltage = value;
                if (collectorVoltage >= supplyVoltage) {
                    // No collector resistor: collector tied to the supply
                    collectorResistor = 0;
                    clearDeltaVc();
                } else {
                    updateDerivedValues();
                }
                break;
            case "Ve":
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustNotLessThan1, UnitFormatter.formatVolt(0)));
                }
                // Ve may not exceed Vc − Vbe; the defaults allow up to 5.35 V.
                double MaxVe = collectorVoltage - baseEmitterVoltage;
                if (value > MaxVe) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustNotGreaterThan1, UnitFormatter.formatVolt(MaxVe)));
                }
                emitterVoltage = value;
                // With Rc present, Rc fixes the current, so Re = Ve/Ie is solved for instead; for
                // example, Ve = 1 V gives Re = 1 / 0.62 mA ≈ 1613 Ω. Without Rc, Ic itself follows
                // Ve through collectorCurrent.
                if (collectorResistor > 0) {
                    // Calculate emitter resistor from Ve
                    emitterResistor = value / (collectorCurrent() * (1 / beta + 1));
                    updateDerivedValues();
                } else {
                    clearDeltaVc();
                }
                break;
            case "Rc":
                // Negative values are refused. Zero is also refused while Re is not positive,
                // because without Rc collectorCurrent divides by Re.
                if (value < 0 || emitterResistor <= 0 && value == 0) {
                    // Okay to set 0 to imply directly connected to Vcc
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustNotLessThan1, UnitFormatter.formatResistance(0)));
                }
                collectorResistor = value;
                // Rc = 0 ties the collector to Vcc. When leaving that mode (Vc still equals Vcc),
                // Vc is reset to half the supply and Re is seeded at a tenth of Rc; for example,
                // 4.7 kΩ gives Re = 470 Ω.
                if (value <= 0) {
                    collectorVoltage = supplyVoltage;
                    clearDeltaVc();
                } else if (collectorVoltage >= supplyVoltage) {
                    collectorVoltage = supplyVoltage * 0.5;
                    // Assume Re = Rc * 0.1 is initial value
                    emitterResistor = value * 0.1;
                    updateDerivedValues();
                } else {
                    updateDerivedValues();
                }
                break;
            case "Re":
                if (value <= 0) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(0)));
                }
                // Because Rc·Ic equals Vcc − Vc, this bound matches the Ve ≤ Vc − Vbe limit: (12 −
                // 6 − 0.65) / 0.62 mA ≈ 8.63 kΩ with the defaults. Ic and Ie are read before Re
                // changes.
                double MaxRe = (supplyVoltage - collectorResistor * collectorCurrent()
                                - baseEmitterVoltage) / emitterCurrent();
                if (value >= MaxRe) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustLessThan1, UnitFormatter.formatResistance(MaxRe)));
                }
                emitterResistor = value;
                updateDerivedValues();
                break;
            case "Rb":
                if (value <= 0) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(0)));
                }
                // Stored without re-deriving anything else.
                baseResistor = value;
                break;
            case "RB1":
                // Ib and Vb come from the present operating point. Above (Vcc − Vb)/Ib, which is
                // 564.4 kΩ with the defaults, the current through RB1 would be smaller than Ib.
                double Ib = baseCurrentFor(collectorCurrent());
                double Vb = baseVoltage();
                double MaxRb1 = (supplyVoltage - Vb) / Ib;
                if (value > MaxRb1) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustNotGreaterThan1,
                            UnitFormatter.formatResistance(MaxRb1)));
                }
                if (value <= 0) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(0)
                    ));
                }
                rb1 = value;
                // The current through rb1 minus Ib flows through rb2, which has Vb across it.
                rb2 = Vb / ((supplyVoltage - Vb) / rb1 - Ib);
                break;
            case "RB2":
                if (value <= 0) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(0)
                    ));
                }
                // This is the inverse of the RB1 case: rb1 carries Ib plus Vb/rb2. For example,
                // rb2 = 3560 Ω at the defaults gives 200 µA + 20 µA, so rb1 ≈ 11.288 V / 220 µA ≈
                // 51.3 kΩ.
                rb2 = value;
                Ib = baseCurrentFor(collectorCurrent());
                Vb = baseVoltage();
                rb1 = (supplyVoltage - Vb) / (Ib + Vb / rb2);
                break;
            case "re":
                if (value <= 0) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1, UnitFormatter.formatResistance(0)));
                }
                // Editing re sets Ic = Vt/re and works backwards to Rc or Re.
                smallSignalRe = value;
                updateFromSmallSignal();
                break;
            case "Va":
                // The sign is dropped, so a negative entry acts like its magnitude; only 0 is
                // refused.
                if (value == 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
                }
                earlyVoltage = Math.abs(value);
                break;
            case "Q1":
                if (value <= 0) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1, UnitFormatter.formatScientific(0)));
                }
                // A new β changes Ie and Ib. With Rc the full chain re-runs; without it, only the
                // bias resistors are refreshed and DVc is zeroed.
                beta = value;
                if (collectorResistor > 0) {
                    updateDerivedValues();
                } else {
                    clearDeltaVc();
                }
                break;
            case "Vbe":
                if (value <= 0) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1, UnitFormatter.formatVolt(0)));
                }
                // The allowed Vbe range is above 0 and at most 3 V.
                if (value > 3) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustNotGreaterThan1, UnitFormatter.formatVolt(3)));
                }
                baseEmitterVoltage = value;
                updateDerivedValues();
                break;
            case "Ic":
                if (value <= 0) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1, UnitFormatter.formatAmpere(0)));
                }
                // Applies the new Ic by resizing Rc for the existing Vc drop; for example, 1 mA at
                // the defaults gives (12 − 6) / 1 mA = 6 kΩ. When Vc equals Vcc the result is 0,
                // so Ve is set instead, making the Rc-free Ic equal the entered value.
                collectorResistor = (supplyVoltage - collectorVoltage) / value;
                if (collectorResistor > 0) {
                    updateDerivedValues();
                } else {
                    // Ic = current through the emitter resistor.
                    emitterVoltage = emitterResistor * (value + value / beta);
                    // Clear outputDeltaVc
                    clearDeltaVc();
                }
                break;
            case "DVc":
                if (value <= 0) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1, UnitFormatter.formatVolt(0)));
                }
                // The swing limit is the smaller of Vc's distances to the two rails, minus Vbe:
                // 5.35 V with the defaults. The value is stored without re-deriving anything else.
                double MaxDVc = Math.min(supplyVoltage - collectorVoltage, collectorVoltage)
                                - baseEmitterVoltage;
                if (value > MaxDVc) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustNotGreaterThan1, UnitFormatter.formatVolt(MaxDVc)));
                }
                outputDeltaVc = value;
                break;
        }
    }

    /**
     * Sets Ic = Vt/re while Vc and Vcc stay fixed; for example, re = 25 Ω at 298.15 K gives Ic ≈
     * 1.03 mA and, with Rc present, Rc = 6 V / 1.03 mA ≈ 5.84 kΩ. Without Rc, Re is resized so the
     * stored Ve yields the new Ic. outputDeltaVc is not revisited here.
     */
    private void updateFromSmallSignal() {
        double Ic = thermalVoltage() / smallSignalRe;
        if (collectorResistor > 0) {
            collectorResistor = (supplyVoltage - collectorVoltage) / Ic;
            updateEmitterVoltage();
        } else {
            // Keep the emitter voltage, adjust the emitter resistor
            emitterResistor = emitterVoltage / (Ic + Ic / beta);
        }
        updateBiasResistors();
    }

    /**
     * Ve = Ie·Re; the defaults give 0.62 mA × 100 Ω = 0.062 V. With Rc = 0, Ie is itself computed
     * from Ve, so this leaves Ve unchanged.
     */
    private void updateEmitterVoltage() {
        emitterVoltage = emitterCurrent() * emitterResistor;
    }

    /**
     * RB1 then carries eleven times Ib, which is the RB2 current plus the base current. Defaults:
     * rb2 = 0.712 V / 200 µA = 3.56 kΩ and rb1 = 11.288 V / 220 µA ≈ 51.3 kΩ.
     */
    private void updateBiasResistors() {
        // Bias resistors: 10*Ib current and assume Vb = Ve + Vbe
        double Ic = collectorCurrent();
        double Ib = baseCurrentFor(Ic);
        double Vb = baseVoltage();
        rb2 = Vb / (Ib * 10);
        rb1 = (supplyVoltage - Vb) / (Ib * 11);
    }

    /**
     * Called on the Rc = 0 paths. The bias resistors still track the current, and a DVc of 0 is
     * replaced by the 20% default the next time updateDerivedValues runs.
     */
    private void clearDeltaVc() {
        updateBiasResistors();
        // Also clear the delta Vc voltage
        outputDeltaVc = 0;
    }

    /**
     * The defaults give 25.69 mV / 0.6 mA ≈ 42.8 Ω.
     */
    private void updateSmallSignalRe() {
        // Calculate re as kT/qIc
        double Ic = collectorCurrent();
        double vT = thermalVoltage();
        smallSignalRe = vT / Ic;
    }

    /**
     * Recomputes re, Ve and the bias pair from the primary fields, then clamps DVc. A DVc that is
     * 0 or beyond the new limit is reset to 20% of that limit, for example 0.2 × 5.35 V = 1.07 V;
     * a DVc within the limit is kept.
     */
    private void updateDerivedValues() {
        updateSmallSignalRe();
        updateEmitterVoltage();
        updateBiasResistors();

        // Default delta Vc is 20% of maximum excursion
        double maxDelta = Math.min(supplyVoltage - collectorVoltage, collectorVoltage)
                          - baseEmitterVoltage;
        if (outputDeltaVc <= 0 || outputDeltaVc > maxDelta) {
            outputDeltaVc = maxDelta * 0.2;
        }
    }

    /**
     * OK applies the pending edit, and on success the break skips the cancel case. A CalcException
     * or NumberFormatException shows a message and falls through, as does OK with nothing pending,
     * so the selection is dropped in every case.
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.drawable.ico_reset:
                resetDefaults();
                break;
            case R.string.BtnPropOkId:
                if (selectedProperty != null) {
                    Context context;
                    String message;
                    try {
                        // baseValue is read from the Component that was handed to the editor; for
                        // T it is in Celsius.
                        setComponentValue(selectedProperty.name,
                                          selectedProperty.baseValue);
                        // Update display for new values
                        schematicView.appendToLayer(buildReadouts(), 0);
                        schematicView.invalidate();
                        selectedProperty = null;
                        break;
                    } catch (CalcException ex) {
                        context = v.getContext();
                        message = ex.getMessage();
                    } catch (NumberFormatException e) {
                        context = v.getContext();
                        message = TheApp.formatString(
                                R.string.SchExInvalidVal1, selectedProperty.getLabel());
                    }
                    UiHelper.showErrorMessage(context, message);
                }
            // fall through
            case R.string.BtnPropCancelId:
                selectedProperty = null;
                break;
        }
    }

    /**
     * schematicView is assigned before resetDefaults because resetDefaults appends the readouts to
     * it and redraws it.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        schematicView = new SchematicView(activity, this, true);

        schematicView.setSchematic(buildComponents());
        resetDefaults();

        // Don't resize the layout for the soft keyboard
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return schematicView;
    }
}
