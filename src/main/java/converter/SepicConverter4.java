/*
 * Sizes an inverting converter with a negative output, built either from one coupled inductor pair
 * or from two separate inductors, and produces its schematic, parts list and summary.
 * loadProperties validates the entered voltages, ripple ratios and current against the switch spec
 * loaded from "boost_sepic_sw.txt", and fixes a switching frequency. computeAll then runs the
 * superclass resistor helpers, finds the inductance window and value, and derives the Cin, Cout
 * and Cdc minimums and catalogue values. sweepAll and setSweep re-derive these after catalogue
 * changes or single edits, and keep capacitors from shrinking. listChildren, findProperty,
 * listProperties and listElements read the state those methods fill in, so they belong after them.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.Message;
import model.ParamMap;
import model.StringPair;

import java.util.AbstractMap;
import java.util.ArrayList;

import static model.ESeries.ceilingValue;
import static model.ESeries.roundToNearest;
import static model.UnitFormatter.formatAmpere;
import static model.UnitFormatter.formatFaradNoSpace;
import static model.UnitFormatter.formatHenry;
import static model.UnitFormatter.formatHenryNoSpace;
import static model.UnitFormatter.formatHertz;
import static model.UnitFormatter.formatPercentPlain;
import static model.UnitFormatter.formatResistance;
import static model.UnitFormatter.formatScientific;
import static model.UnitFormatter.formatSignedUnitC;
import static model.UnitFormatter.formatVolt;
import static model.UnitFormatter.roundUpSignificant;

final class SepicConverter4 extends FeedbackTuner {
    /**
     * Choices for the "L" input. toString returns the resource label loaded once in the
     * constructor. loadProperties compares the selected value by identity with Coupled, so any
     * other value, Uncoupled included, yields the two-inductor design.
     */
    private enum CouplingMode {
        Coupled(R.string.PwrConvInSepicCoupled),
        Uncoupled(R.string.PwrConvInSepicUncoupledEq);

        private final String label;

        CouplingMode(final int nameResId) {
            label = TheApp.loadString(nameResId);
        }

        @SuppressWarnings("NullableProblems")
        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * Set from the "L" input in loadProperties. It picks the schematic layout, decides whether L2
     * or K is listed, and decides whether the formulas subtract mutual inductance or simply halve
     * the stored value.
     */
    private boolean coupled = true;
    /**
     * Coupling coefficient k, which setSweep keeps within 0 to 1. Each winding's value is the
     * stored inductance divided by (2 − k), so 0.99 gives a divisor of 1.01.
     */
    private double couplingFactor = 0.99;
    /**
     * Diode forward drop edited through setSweep, which also copies it into tuneParams.vd; it is
     * listed as the diode's forward-voltage detail.
     */
    private double diodeFraction = 0.5f;
    /**
     * Lower and upper bounds of the inductance window from computeInductorRange, already scaled to
     * the stored value; -1 marks that no window exists. setSweep rejects L1/L2 values outside
     * them, and sweepAll clamps into them.
     */
    private double minInductorCurrent = -1.0f;
    private double maxInductorCurrent = -1.0f;
    /**
     * Cdc floor from updateInductorValues, -1 when no inductance is set; setSweep refuses any
     * smaller Cdc.
     */
    private double minCdcValue = -1.0f;
    /**
     * Lowest switch voltage the design needs, set by updateMinSwitchVoltage and compared with
     * tuneParams.vSwitch in listElements.
     */
    private double minSwitchVoltage = 0.0f;
    /**
     * Chosen inductance, formatted in henry. updateInductorValues treats zero or a negative value
     * as "no design" and clears every derived value.
     */
    private double inductorCurrent = -1.0f;
    /**
     * Chosen Cdc. After updateInductorValues it is at least minCdcValue, and callers then round it
     * up to the catalogue.
     */
    private double cdcValue = -1.0f;

    /**
     * Registers the inputs with their defaults and limits, listing the switch parts from
     * "boost_sepic_sw.txt" with the first one preselected. Vout's limits run from -10e3 to -0.1,
     * and the formulas below assume a negative target, for example -0.01 * targetVout as a
     * positive 1% ripple voltage.
     */
    SepicConverter4(int panelId) {
        super(ConverterType.CukConv, panelId);

        final AbstractMap params = getPropertySet();
        final String[] switches = SwitchSpec.findParts("boost_sepic_sw.txt", true, true, 0.0, 0.0, 0.0, 0.0, 0.0);
        params.put("IC", new Message(5, R.string.PwrInIC, switches[0], switches));
        params.put("L", new Message(5, R.string.PwrConvInSepicL,
                CouplingMode.Coupled, CouplingMode.values()));
        params.put("Vinmin", new Message(3, R.string.PwrInVinMin, "5", 0.1, 10e3));
        params.put("Vinmax", new Message(3, R.string.PwrInVinMax, "5", 0.1, 10e3));
        params.put("Vout", new Message(3, R.string.PwrInVout, "-12", -10e3, -0.1));
        // Iout and Fsw default to resource text rather than numbers. loadProperties reads both
        // with getDoubleOr and a -1 fallback, and treats a non-positive result as "not given".
        params.put("Iout", new Message(3, R.string.PwrInIout, TheApp.loadString(R.string.WzdInMax), 1e-3, 100.0));
        params.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.loadString(R.string.WzdInAuto), 10.0, 10e3));
        // Ripple ratios are in percent of the current limit; loadProperties divides them by 100
        // and requires dImin below dImax.
        params.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1.0, 100.0));
        params.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1.0, 100.0));
    }

    /**
     * Re-chooses parts after the catalogue arrays change, without recomputing the inductance
     * window. The existing inductance is snapped to the nearest catalogue value and clamped back
     * into [minInductorCurrent, maxInductorCurrent], then derived values are rebuilt from it.
     * Because clamping follows rounding, a catalogue with no value inside the window still yields
     * an in-range, though off-catalogue, inductance.
     */
    @Override
    public final void sweepAll(double[] resistorPool, double[] caps, double[] inductors) {
        searchRfbSet(resistorPool);
        tuneVoutFromResult(resistorPool);
        inductorCurrent = roundToNearest(inductorCurrent, inductors);
        inductorCurrent = Math.min(inductorCurrent, maxInductorCurrent);
        inductorCurrent = Math.max(inductorCurrent, minInductorCurrent);
        // Saved before updateInductorValues overwrites the three capacitor fields with fresh
        // minimums.
        final double prevCin = cinValue;
        final double prevCout = coutValue;
        final double prevCdc = cdcValue;
        updateInductorValues(inductorCurrent);
        // Capacitors keep a larger earlier value and are raised to at least their minimums before
        // rounding up to the catalogue, so a sweep never lands below a required value.
        cinValue = ceilingValue(Math.max(prevCin, cinMin), caps);
        coutValue = ceilingValue(Math.max(prevCout, coutMin), caps);
        // cdcValue now holds the fresh minimum, or the coupled-mode impedance target, so the max
        // keeps whichever of old and new is larger before rounding.
        cdcValue = Math.max(prevCdc, cdcValue);
        cdcValue = ceilingValue(cdcValue, caps);
        // Cdc ripple depends on the final rounded capacitance, so the switch voltage requirement
        // is recomputed last.
        updateMinSwitchVoltage(cdcValue);
    }

    /**
     * Derives everything that depends on inductance l: ripple current, output current available at
     * both input extremes, capacitor minimums, minimum load, Cdc and peak inductor current. A zero
     * or negative l clears all of these to 0 or -1 and returns, which is what happens after
     * computeInductorRange finds no window. It reads spikeLimitV as the switching frequency, so it
     * must run after loadProperties or computeAll has set that field.
     */
    private void updateInductorValues(final double l) {
        if (l <= 0.0f) {
            spikeLimitI = 0.0f;
            vOutHigh = 0.0f;
            vOutLow = 0.0f;
            coutMin = -1.0f;
            cinMin = -1.0f;
            minCdcValue = -1.0f;
            vOutSpikeEdge = 0.0f;
            minSwitchVoltage = 0.0f;
            rLimitA = 0.0f;
            cdcValue = -1.0f;
            cinValue = -1.0f;
            coutValue = -1.0f;
            return;
        }

        // Per-winding value used by the formulas below. computeInductorRange multiplies by the
        // same factor, so the two must stay inverse. Example: l = 20 µH coupled with k = 0.99
        // gives 19.8 µH; uncoupled it gives 10 µH.
        final double l1 = coupled ? l / (2.0f - couplingFactor) : l * 0.5f;
        // Input voltages minus the switch drop are what the winding sees during the on-time.
        final double vin = vinMin - tuneParams.switchDrop;
        final double vpeak = vinMax - tuneParams.switchDrop;
        final double dutyAtVinMin = computeDutyCycle(vinMin);
        // The duty cycle at maximum input voltage is the smaller of the two.
        final double dutyAtVinMax = computeDutyCycle(vinMax);

        // Peak-to-peak ripple current at maximum input, V·D/(f·L). Example: vpeak 11.7 V, D 0.52,
        // f 500 kHz and l1 19.8 µH give about 0.61 A.
        spikeLimitI = (vpeak * dutyAtVinMax / (spikeLimitV * l1));
        final double vOutMin1 = spikeLimitI;

        // Switch current left for the load at minimum and maximum input voltage
        final double iAvailable = (tuneParams.iSwitch - vin * dutyAtVinMin / (spikeLimitV * l1) * 0.5f) * (1.0f - dutyAtVinMin);
        // Output current available at maximum input: the switch limit minus half the ripple, times
        // the off-time fraction. The minimum-input counterpart above recomputes its own ripple
        // with the larger duty cycle, and both are scaled by efficiency next.
        vOutLow = (tuneParams.iSwitch - vOutMin1 * 0.5f) * (1.0f - dutyAtVinMax);
        // Convert to converter output current
        final double efficiency = !(tuneParams.efficiency > 0.0) ? 0.87 : tuneParams.efficiency;
        vOutHigh = iAvailable * efficiency;
        vOutLow *= efficiency;

        // Cout is sized for 1% output ripple; -0.01 × targetVout is positive because targetVout is
        // negative. Example: ripple 0.6 A, f 500 kHz and Vout -12 V give 0.6 / (500e3 × 8 × 0.12)
        // = 1.25 µF.
        coutMin = vOutMin1 / (spikeLimitV * 8.0 * -0.01 * targetVout);
        coutValue = coutMin;

        // Cin is sized for 1% input ripple at minimum input. iLoad holds the switching frequency
        // assigned in loadProperties, so vinMin·0.01·iLoad is ripple volts times frequency.
        cinMin = ((getDefaultDuty() - targetVout) * vOutHigh / vinMin) * dutyAtVinMin / (vinMin * 0.01 * iLoad);
        cinValue = cinMin;

        // Minimum load resistance
        final double vPeakTotal = vinMax - targetVout + getDefaultDuty();
        // targetVout over (targetVout − getDefaultDuty()) is a ratio of two negatives when
        // getDefaultDuty() is not negative, so the result comes out positive; listElements shows
        // it only when it is above zero.
        rLimitA = iLoad * 2 * l1 * targetVout * vPeakTotal * vPeakTotal
                / ((targetVout - getDefaultDuty()) * vinMax * vinMax);

        // Minimum Cdc capacitance
        cdcValue = 2.0 * l1 * iAvailable * iAvailable / (vin * vin);
        // Plain minimum from the stored energy. Coupled mode may raise cdcValue above it, while
        // minCdcValue stays the floor that setSweep enforces.
        minCdcValue = cdcValue;
        if (coupled) {
            // Coupled only: combines a resistance of 1% of |Vout| divided by the available current
            // with the reactance 2πf(1−k)·l1. Cdc is then sized so its reactance at f is a tenth
            // of their combined magnitude.
            final double resistance = targetVout * -0.01 / iAvailable;
            final double reactance = spikeLimitV * 6.283185307179586 * (1.0f - couplingFactor) * l1;
            final double cdcImpedance = Math.sqrt(resistance * resistance + reactance * reactance);
            // Guards the division; when the magnitude is zero, cdcValue stays at the plain
            // minimum.
            if (cdcImpedance > 0.0f) {
                cdcValue = Math.max(minCdcValue, 10.0f / (spikeLimitV * 6.283185307179586 * cdcImpedance));
            }
        }

        // Peak inductor current is the switch limit plus the rise vinMax·offTime/l1. It is listed
        // as the inductor peak and, multiplied by 1.3, as the inductor rating.
        vOutSpikeEdge = tuneParams.iSwitch + vinMax * tuneParams.offTime / l1;
    }

    /**
     * Full design pass. It clears every derived value and calls searchRfbSet, tuneVoutFromResult
     * and calcCtrlVoltage. It then sets spikeLimitV from calculateIout(vCtrl) and checks the
     * duty-cycle limits at that frequency. A failed check returns with the cleared values in
     * place, whereas loadProperties throws on the same checks. Otherwise it finds the inductance
     * window, derives and rounds the capacitors, and sets transitionVoltage, used as the loop
     * crossover frequency, from the right-half-plane zero and the Cdc resonance.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public final void computeAll(double[] resistorPool, double[] caps, double[] inductors) {
        // Resetting first means an early return below leaves a consistent "no design" state
        // instead of values from a previous input.
        vOutHigh = 0.0f;
        vOutLow = 0.0f;
        vOutSpikeEdge = 0.0f;
        cinMin = -1.0f;
        cinValue = -1.0f;
        coutMin = -1.0f;
        coutValue = -1.0f;
        minCdcValue = -1.0f;
        cdcValue = -1.0f;
        inductorCurrent = -1.0f;
        minSwitchVoltage = 0.0f;
        rLimitA = 0.0f;

        searchRfbSet(resistorPool);

        tuneVoutFromResult(resistorPool);

        calcCtrlVoltage(resistorPool);

        // Switching frequency
        spikeLimitV = calculateIout(vCtrl);

        // Duty cycle at maximum input voltage must not fall below the IC minimum
        final double dCinMax = computeDutyCycle(vinMax);
        if (dCinMax < tuneParams.scaledOnTime(spikeLimitV)) {
            return;
        }
        // Duty cycle at minimum input voltage must not exceed the IC maximum
        final double dCinMin = computeDutyCycle(vinMin);
        if (dCinMin > tuneParams.dutyCycleLimit(spikeLimitV)) {
            return;
        }

        // When no window exists, computeInductorRange stores -1 in inductorCurrent, which makes
        // updateInductorValues clear everything.
        computeInductorRange(inductors);
        updateInductorValues(inductorCurrent);

        // Unlike sweepAll, no earlier values are kept; a full pass starts from the fresh minimums.
        cinValue = ceilingValue(cinMin, caps);
        coutValue = ceilingValue(coutMin, caps);
        cdcValue = Math.max(cdcValue, minCdcValue);
        cdcValue = ceilingValue(cdcValue, caps);
        updateMinSwitchVoltage(cdcValue);

        // Loop crossover frequency
        transitionVoltage = computeCurrentLimit(computeRhpzFrequency());
    }

    /**
     * Ripple across Cdc is the larger of the two available output currents times its duty cycle,
     * divided by 2·C·f. It is added to vinMax − targetVout + getDefaultDuty(). Example: 1 A at D
     * 0.6 with 4.7 µF at 500 kHz gives about 0.13 V of ripple.
     */
    private void updateMinSwitchVoltage(final double c) {
        final double diToDv = Math.max(vOutHigh * computeDutyCycle(vinMin), vOutLow * computeDutyCycle(vinMax))
                * 0.5 / (c * spikeLimitV);
        minSwitchVoltage = vinMax + diToDv - targetVout + getDefaultDuty();
    }

    /**
     * Finds the inductance window for the current limit ilim. The minimum is the largest of the
     * max-ripple bounds and the (2D−1) bounds at both input extremes; the maximum is the smaller
     * of the two min-ripple bounds. For duty cycles below 0.5 the (2D−1) terms are negative, so
     * the ripple bound alone sets the minimum. An empty window sets all three inductance fields to
     * -1.
     */
    private void computeInductorRange(final double[] inductors) {
        final double eff = !(tuneParams.efficiency > 0.0) ? 0.87 : tuneParams.efficiency;
        // Limit input current to converter specifications
        double ilim = tuneParams.iSwitch;
        final double dutyAtVinMin = computeDutyCycle(vinMin);
        // When an output current was requested, ilim drops to the inductor current that load
        // needs, Iout/(eff·(1−D)). Example: 1 A, eff 0.87 and D 0.6 give 2.87 A, used only if it
        // is below tuneParams.iSwitch. With no request, vLimitLow is -1 and the switch limit
        // stays.
        if (vLimitLow > 0.0f) {
            ilim = Math.min(ilim, vLimitLow / (eff * (1.0 - dutyAtVinMin)));
        }

        final double vin = vinMin - tuneParams.switchDrop;
        final double lMin1a = (vin * dutyAtVinMin) / (maxRippleRatio * spikeLimitV * ilim);
        final double lMin1b = vin * (dutyAtVinMin * 2.0 - 1.0) / (spikeLimitV * 0.56 * ilim * (1.0 - dutyAtVinMin));
        double lMin2 = Math.max(lMin1a, lMin1b);

        final double lMax1 = (vin * dutyAtVinMin) / (spikeLimitV * minRippleRatio * ilim);
        final double vpeak = vinMax - tuneParams.switchDrop;
        final double dutyAtVinMax = computeDutyCycle(vinMax);
        final double lMin3a = (vpeak * dutyAtVinMax) / (spikeLimitV * maxRippleRatio * ilim);
        final double lMin3b = vpeak * (dutyAtVinMax * 2.0 - 1.0) / (spikeLimitV * 0.56 * ilim * (1.0 - dutyAtVinMax));
        lMin2 = Math.max(lMin2, lMin3a);
        lMin2 = Math.max(lMin2, lMin3b);
        final double lMax2 = Math.min(lMax1, (vpeak * dutyAtVinMax) / (spikeLimitV * minRippleRatio * ilim));

        if (lMin2 > lMax2) {
            minInductorCurrent = -1.0f;
            maxInductorCurrent = -1.0f;
            inductorCurrent = -1.0f;
            return;
        }

        // Converts the per-winding bounds to the stored value, the inverse of l1 in
        // updateInductorValues. Example: a 10–30 µH window, coupled at k 0.99, becomes 10.1–30.3
        // µH.
        final double lMin, lMax;
        if (coupled) {
            lMin = lMin2 * (2.0f - couplingFactor);
            lMax = lMax2 * (2.0f - couplingFactor);
        } else {
            lMin = lMin2 * 2.0f;
            lMax = lMax2 * 2.0f;
        }

        minInductorCurrent = lMin;
        maxInductorCurrent = lMax;

        // Aims for the window's midpoint in the catalogue, then clamps, because the nearest
        // catalogue value may fall outside. Example: a midpoint of 20.2 µH is rounded; a result of
        // 33 µH against a 30.3 µH maximum is pulled back to 30.3 µH.
        inductorCurrent = roundToNearest((lMin + lMax) * 0.5f, inductors);
        inductorCurrent = Math.min(inductorCurrent, lMax);
        inductorCurrent = Math.max(inductorCurrent, lMin);
    }

    /**
     * Crossover is the smallest of a twelfth of iLoad (the switching frequency), a sixth of bwHz
     * and a sixth of the Cdc resonance. Example: 500 kHz, an RHPZ of 60 kHz and resonance of 90
     * kHz give min(41.7 kHz, 10 kHz) = 10 kHz.
     */
    private double computeCurrentLimit(final double bwHz) {
        return Math.min(iLoad / 12.0, Math.min(bwHz, computeCutoffFrequency()) / 6.0);
    }

    /**
     * Cdc ripple current rating: 1.3 × the output current available at maximum input ×
     * sqrt((getDefaultDuty() − targetVout)/vinMin), rounded up to two significant digits.
     */
    private double computeCdcRipple() {
        return roundUpSignificant(vOutLow * 1.3 * Math.sqrt((getDefaultDuty() - targetVout) / vinMin), 2);
    }

    /**
     * Cdc voltage rating, 20% above minSwitchVoltage; it is also reused as the diode's
     * reverse-voltage detail through computeCdcVoltageRating.
     */
    private double computeCdcVoltage() {
        return roundUpSignificant(minSwitchVoltage * 1.2, 2);
    }

    /**
     * A triangular ripple with peak-to-peak value spikeLimitI has an RMS of p-p/√12, and a 1.3
     * margin is added. Input and output capacitors use the same figure.
     */
    private double computeCinRipple() {
        return roundUpSignificant(spikeLimitI * 1.3 / Math.sqrt(12.0), 2);
    }

    /**
     * ESR target equal to the capacitor's reactance at the switching frequency. Example: 10 µF at
     * 500 kHz gives about 32 mΩ.
     */
    private double computeCinEsr() {
        return 1.0 / (spikeLimitV * 6.283185307179586 * cinValue);
    }

    private double computeCoutRipple() {
        return roundUpSignificant(spikeLimitI * 1.3 / Math.sqrt(12.0), 2);
    }

    private double computeCoutEsr() {
        return 1.0 / (spikeLimitV * 6.283185307179586 * coutValue);
    }

    /**
     * Shown in listProperties as the diode's average-current detail: 1.3 × the output current
     * available at maximum input.
     */
    private double computeDiodeReverse() {
        return roundUpSignificant(vOutLow * 1.3, 2);
    }

    /**
     * Diode peak current, 30% above the switch current limit.
     */
    private double computeDiodeCurrentPeak() {
        return tuneParams.iSwitch * 1.3;
    }

    /**
     * The diode reverse voltage shares the Cdc voltage rating.
     */
    private double computeCdcVoltageRating() {
        return computeCdcVoltage();
    }

    // Duty cycle of the inverting converter at the given input voltage
    private double computeDutyCycle(final double vin) {
        // Because targetVout is negative, getDefaultDuty() − targetVout is the output magnitude
        // plus that offset, and D is this sum over itself plus the effective input. Example:
        // offset 0.5 V, Vout −12 V, vin 5 V and switch drop 0.3 V give 12.5/17.2 ≈ 0.73. When the
        // sum is positive, a higher vin lowers D.
        final double vDiff = getDefaultDuty() - targetVout;
        return vDiff / (vin - tuneParams.switchDrop + vDiff);
    }

    // Resonance of Cdc with the effective inductance
    private double computeCutoffFrequency() {
        // Effective inductance is 2L, or 2L(1−k) when coupled, since sqrt(l·l) is |l|; k 0.99 and
        // 20 µH give 0.4 µH. A zero or negative total, for example at k = 1, returns
        // Double.MAX_VALUE, so the resonance never wins the min in computeCurrentLimit.
        final double l = inductorCurrent;
        double lTotal = l + l;
        if (coupled) {
            lTotal -= couplingFactor * 2.0 * Math.sqrt(l * l);
        }
        if (lTotal > 0.0) {
            return 1.0 / (Math.sqrt(cdcValue * lTotal) * 6.283185307179586);
        }
        return Double.MAX_VALUE;
    }

    // Right-half-plane zero at minimum input voltage
    private double computeRhpzFrequency() {
        // Evaluated at vinMin, where D is largest. With D − 1 negative, both the numerator and
        // (mutual·(D−1) − D·L) are negative, so the result is positive when effectiveVoutLimit()
        // and (vin − (D−1)·getDefaultDuty()) are positive. Coupling adds the mutual term k·|L|,
        // which enlarges the denominator and lowers the zero.
        final double vin = vinMin;
        final double duty = computeDutyCycle(vin);
        final double mutual = coupled ? couplingFactor * Math.sqrt(inductorCurrent * inductorCurrent) : 0.0;
        final double dm1 = duty - 1.0;
        return dm1 * vin * vin / (effectiveVoutLimit() * 6.283185307179586 * (mutual * dm1 - duty * inductorCurrent)
                * (vin - dm1 * getDefaultDuty()));
    }

    private double getMinSwitchVoltage() {
        return minSwitchVoltage;
    }

    /**
     * Coupled-mode schematic with a single inductor symbol L1, a framed "K" label for the coupling
     * factor, and text labels whose names match the components that listProperties returns. A new
     * list is built on each call.
     */
    private static ArrayList buildCoupledLayout() {
        final ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(200, 50, Shape.icBlock, "U1", 50, 160, 150, -100));  // IC

        // Resistors
        shapes.add(new CompositeShape(150, 175, Shape.resistorVertical, "Ren1", -70, -25, -20, -50, 1));
        shapes.add(new CompositeShape(150, 75, Shape.resistorVertical, "Ren2", -70, -25, -20, -50, 1));
        shapes.add(new CompositeShape(550, 175, Shape.resistorVertical, "Rfb1", 20, -25, 20, -50));
        shapes.add(new CompositeShape(550, 75, Shape.resistorVertical, "Rfb2", 20, -25, 20, -50));
        shapes.add(new CompositeShape(450, 75, Shape.resistorVertical, "Rt", 20, -25, 20, -50));

        shapes.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin", -40, 0, 10, 0,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -40),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -60)
                }));               // Input capacitor
        shapes.add(new CompositeShape(400, 250, Shape.capacitorHorizontal, "Cdc", -5, 30, -10, -40,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -60),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -80)
                }));
        shapes.add(new CompositeShape(600, 375, Shape.capacitorVertical, "Cout", 10, 0, 10, -40,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25, -20),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -100)
                }));                     // Output filter cap
        shapes.add(new CompositeShape(400, 400, Shape.inductorPrimary, "L1", -10, 10, 20, 10));       // Coupled inductors
        shapes.add(new CompositeShape(500, 225, Shape.diode, "D1", 10, 10, 60, 10,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 60, -10)
                }));       // Diode

        // Ground symbols
        shapes.add(new CompositeShape(50, 225, Shape.ground));
        shapes.add(new CompositeShape(300, 0, Shape.ground));
        shapes.add(new CompositeShape(500, 175, Shape.ground));
        shapes.add(new CompositeShape(600, 325, Shape.ground));

        // Wires
        shapes.add(new Line(
                new float[]{0, 225},
                new float[]{300, 300}
        ));
        shapes.add(new Line(
                new float[]{225, 225, 375},
                new float[]{250, 400, 400}
        ));
        shapes.add(new Line(
                new float[]{475, 700},
                new float[]{400, 400}
        ));
        shapes.add(new Line(
                new float[]{550, 550},
                new float[]{200, 400}
        ));
        shapes.add(new Line(
                new float[]{450, 500, 500, 475},
                new float[]{250, 250, 300, 300}
        ));
        shapes.add(new Line(
                new float[]{150, 150},
                new float[]{200, 300}
        ));
        shapes.add(new Line(
                new float[]{375, 375},
                new float[]{300, 250}
        ));
        shapes.add(new Line(
                new float[]{450, 475, 475, 550},
                new float[]{150, 150, 100, 100}
        ));
        shapes.add(new Line(
                new float[]{150, 550},
                new float[]{0, 0}
        ));

        // Wire junctions
        shapes.add(new Junction(50, 300));
        shapes.add(new Junction(150, 300));
        shapes.add(new Junction(150, 100));
        shapes.add(new Junction(225, 300));
        shapes.add(new Junction(375, 250));
        shapes.add(new Junction(500, 250));
        shapes.add(new Junction(550, 400));
        shapes.add(new Junction(600, 400));
        shapes.add(new Junction(550, 100));
        shapes.add(new Junction(300, 0));
        shapes.add(new Junction(450, 0));

        // Frame around the coupling factor label
        shapes.add(new Line(Shape.colorTertiary, 0.1f,
                new float[]{240, 240, 370, 370, 240},
                new float[]{340, 380, 380, 340, 340}
        ));
        shapes.add(new TextLabel("K", 250, 350));

        shapes.add(new TextLabel("Vi", 10, 310));
        shapes.add(new TextLabel("Vo", 600, 430));
        shapes.add(new TextLabel("Io", 600, 410));
        shapes.add(new TextLabel("Ien", 130, 100, 9));
        shapes.add(new TextLabel("Ifb", 570, 100, 8));

        shapes.add(new TextLabel("Ven", 100, -75));
        shapes.add(new TextLabel("Fsw", 350, -75));
        shapes.add(new TextLabel("L", 100, -100));
        shapes.add(new TextLabel("Ip", 100, -125));
        shapes.add(new TextLabel("Ir", 350, -125));

        shapes.add(new TextLabel("Zc", 700, -75, 1));
        shapes.add(new TextLabel("Vu", 700, -100, 1));

        return shapes;
    }

    /**
     * Uncoupled variant with separate L1 and L2, no "K" frame and the output side shifted right;
     * its label names match the same listProperties entries.
     */
    static ArrayList buildUncoupledLayout() {
        final ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(200, 50, Shape.icBlock, "U1", 50, 160, 150, -100));  // IC

        // Resistors
        shapes.add(new CompositeShape(150, 175, Shape.resistorVertical, "Ren1", -70, -25, -20, -50, 1));
        shapes.add(new CompositeShape(150, 75, Shape.resistorVertical, "Ren2", -70, -25, -20, -50, 1));
        shapes.add(new CompositeShape(600, 175, Shape.resistorVertical, "Rfb1", 20, -25, 20, -50));
        shapes.add(new CompositeShape(600, 75, Shape.resistorVertical, "Rfb2", 20, -25, 20, -50));
        shapes.add(new CompositeShape(450, 75, Shape.resistorVertical, "Rt", 20, -25, 20, -50));

        shapes.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin", -40, 0, 10, 0,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -40),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -60)
                }));               // Input capacitor
        shapes.add(new CompositeShape(400, 300, Shape.capacitorHorizontal, "Cdc", -20, 70, 20, 70,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), -20, 50),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), -20, 30)
                }));
        shapes.add(new CompositeShape(650, 275, Shape.capacitorVertical, "Cout", 10, 0, 10, -40,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25, -20),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60),
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -95)
                }));                     // Output filter cap
        shapes.add(new CompositeShape(250, 300, Shape.inductorHorizontal, "L1", 0, 30, 30, 30));  // Input inductor
        shapes.add(new CompositeShape(475, 300, Shape.inductorHorizontal, "L2", 0, 30, 30, 30));  // Output inductor
        shapes.add(new CompositeShape(450, 275, Shape.diode, "D1", 25, -10, 25, -30,
                new CompositeShape.PropertySpec[]{
                        new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 25, -50)
                }));   // Diode


        // Ground symbols
        shapes.add(new CompositeShape(50, 225, Shape.ground));
        shapes.add(new CompositeShape(300, 0, Shape.ground));
        shapes.add(new CompositeShape(450, 225, Shape.ground));
        shapes.add(new CompositeShape(650, 225, Shape.ground));

        // Wires
        shapes.add(new Line(
                new float[]{0, 225, 225},
                new float[]{300, 300, 250}
        ));

        shapes.add(new Line(
                new float[]{600, 600, 750},
                new float[]{200, 300, 300}
        ));

        shapes.add(new Line(
                new float[]{150, 150},
                new float[]{200, 300}
        ));
        shapes.add(new Line(
                new float[]{375, 375},
                new float[]{250, 300}
        ));
        shapes.add(new Line(
                new float[]{450, 500, 500, 600},
                new float[]{150, 150, 100, 100}
        ));
        shapes.add(new Line(
                new float[]{150, 600},
                new float[]{0, 0}
        ));

        // Wire junctions
        shapes.add(new Junction(50, 300));
        shapes.add(new Junction(150, 300));
        shapes.add(new Junction(150, 100));
        shapes.add(new Junction(225, 300));
        shapes.add(new Junction(375, 300));
        shapes.add(new Junction(450, 300));
        shapes.add(new Junction(600, 300));
        shapes.add(new Junction(650, 300));
        shapes.add(new Junction(600, 100));
        shapes.add(new Junction(300, 0));
        shapes.add(new Junction(450, 0));

        shapes.add(new TextLabel("Vi", 10, 310));
        shapes.add(new TextLabel("Vo", 650, 330));
        shapes.add(new TextLabel("Io", 650, 310));
        shapes.add(new TextLabel("Ien", 130, 100, 9));
        shapes.add(new TextLabel("Ifb", 620, 100, 8));

        shapes.add(new TextLabel("Ven", 100, -75));
        shapes.add(new TextLabel("Fsw", 350, -75));
        shapes.add(new TextLabel("L", 100, -100));
        shapes.add(new TextLabel("Ip", 100, -125));
        shapes.add(new TextLabel("Ir", 350, -125));

        shapes.add(new TextLabel("Zc", 750, -75, 1));
        shapes.add(new TextLabel("Vu", 750, -100, 1));

        return shapes;
    }

    /**
     * Chooses the layout from the mode set by the last loadProperties.
     */
    @Override
    public final ArrayList listChildren(boolean longForm) {
        return coupled ? buildCoupledLayout() : buildUncoupledLayout();
    }

    /**
     * Returns the same fixed jagged array of ones on every call, six rows of one or two entries,
     * regardless of mode or design state.
     */
    @Override
    public final float[][] getPoints() {
        return new float[][]{
                new float[]{1},
                new float[]{1},
                new float[]{1, 1},
                new float[]{1, 1},
                new float[]{1},
                new float[]{1, 1}
        };
    }

    /**
     * Resolves a schematic element name to a Component carrying its current minimum and chosen
     * values. Any name without a case returns null, including text labels such as "Vi". Zc and Vu
     * both carry transitionVoltage.
     */
    @Override
    public final Component findProperty(String propertyName, boolean longForm) {
        final Component vr;
        switch (propertyName) {
            case "U1":
                vr = new Component(this, propertyName, 47,
                        tuneParams.name, componentLabels);
                break;

            case "Ren1":
                vr = new Component(this, propertyName, 1,
                        rfbValue, rfbTotal);
                break;

            case "Ren2":
                vr = new Component(this, propertyName, 1,
                        rfbDetected, cinCout);
                break;

            case "Rfb1":
                vr = new Component(this, propertyName, 1,
                        rfbLow, rfbSecond);
                break;

            case "Rfb2":
                vr = new Component(this, propertyName, 1,
                        rfbHigh, rfbSet);
                break;

            case "Rt":
                vr = new Component(this, propertyName, 1,
                        rLimitB, vCtrl);
                break;

            case "Cdc":
                vr = new Component(this, propertyName, 4,
                        minCdcValue, cdcValue);
                break;

            case "Cin":
                vr = new Component(this, propertyName, 4,
                        cinMin, cinValue);
                break;

            case "Cout":
                vr = new Component(this, propertyName, 4,
                        coutMin, coutValue);
                break;

            // Both windings report the same inductance; in coupled mode only L1 appears in the
            // layout.
            case "L1":
            case "L2":
                vr = new Component(this, propertyName, 7,
                        inductorCurrent, inductorCurrent);
                break;

            case "D1":
                vr = new Component(this, propertyName, -11,
                        diodeFraction, diodeFraction);
                break;

            case "K":
                vr = new Component(this, propertyName, -39,
                        couplingFactor, couplingFactor);
                break;

            case "Zc":
            case "Vu":
                vr = new Component(this, propertyName, TheApp.loadString(R.string.PwrLblFc), -18,
                        transitionVoltage, transitionVoltage);
                break;

            default:
                vr = null;
                break;
        }

        return vr;
    }

    /**
     * Builds the parts list from the state computeAll left; L2 appears only when uncoupled and "K"
     * only when coupled. Capacitor voltage ratings are 1.2 × vinMax for Cin and 1.2 × |targetVout|
     * for Cout, rounded up to two significant digits. Example: vinMax 12 V gives 14.4 V before
     * rounding.
     */
    @Override
    public final ArrayList listProperties(boolean longForm) {
        final ArrayList result = new ArrayList();
        result.add(
                new Component(this, "Cin", 5, cinMin, cinValue)
                        .addDetail(TheApp.loadString(R.string.ICVoltRating),
                                formatVolt(roundUpSignificant(vinMax * 1.2, 2)))
                        .addDetail(TheApp.loadString(R.string.ICRippleCurrent),
                                formatAmpere(computeCinRipple()))
                        .addDetail(TheApp.loadString(R.string.ICEsr),
                                formatResistance(computeCinEsr()))
        );
        result.add(
                new Component(this, "Cout", 5, coutMin, coutValue)
                        .addDetail(TheApp.loadString(R.string.ICVoltRating),
                                formatVolt(roundUpSignificant(targetVout * -1.2, 2)))
                        .addDetail(TheApp.loadString(R.string.ICRippleCurrent),
                                formatAmpere(computeCoutRipple()))
                        .addDetail(TheApp.loadString(R.string.ICEsr),
                                formatResistance(computeCoutEsr()))
        );
        result.add(
                new Component(this, "Cdc", 5, minCdcValue, cdcValue)
                        .addDetail(TheApp.loadString(R.string.ICVoltRating),
                                formatVolt(computeCdcVoltage()))
                        .addDetail(TheApp.loadString(R.string.ICRippleCurrent),
                                formatAmpere(computeCdcRipple()))
        );
        result.add(
                new Component(this, "L1", 7, inductorCurrent, inductorCurrent)
                        .addDetail(TheApp.loadString(R.string.ICImax),
                                formatAmpere(vOutSpikeEdge))
        );
        if (!coupled) {
            result.add(
                    new Component(this, "L2", 7, inductorCurrent, inductorCurrent)
                            .addDetail(TheApp.loadString(R.string.ICImax),
                                    formatAmpere(vOutSpikeEdge))
            );
        }

        if (coupled)
            result.add(new Component(
                    this, "K", -49, TheApp.formatString(R.string.PwrConvSchInCoupling1, formatScientific(couplingFactor))));

        result.add(new Component(this, "Ren1", 1, rfbValue, rfbTotal));
        result.add(new Component(this, "Ren2", 1, rfbDetected, cinCout));
        result.add(new Component(this, "Rfb1", 1, rfbLow, rfbSecond));
        result.add(new Component(this, "Rfb2", 1, rfbHigh, rfbSet));
        result.add(new Component(this, "Rt", 1, rLimitB, vCtrl));
        // The diode row uses the Cdc voltage rating as its reverse voltage and computeDiodeReverse
        // as its average current; its summary value joins the two with "/".
        final String vrev = formatVolt(computeCdcVoltageRating());
        final String irev = formatAmpere(computeDiodeReverse());
        result.add(
                new Component(this, "D1", 43, vrev + "/" + irev)
                        .addDetail(TheApp.loadString(R.string.ICVfrw), formatVolt(diodeFraction))
                        .addDetail(TheApp.loadString(R.string.ICVrev), vrev)
                        .addDetail(TheApp.loadString(R.string.ICIavg), irev)
                        .addDetail(TheApp.loadString(R.string.ICIpeak), formatAmpere(computeDiodeCurrentPeak()))
        );
        result.add(new Component(this, "U1", 47,
                tuneParams.name, componentLabels));

        result.add(new Component(this, "Vi", -49,
                formatVolt(vinMin) + "…" + formatVolt(vinMax)));
        result.add(new Component(this, "Vo", -49, formatVolt(getRfbMax())));
        result.add(new Component(this, "Ien", -49, formatAmpere(getUnderVoltageMargin())));
        result.add(new Component(this, "Ifb", -49,
                formatAmpere(calculateLoadRegulation())));
        result.add(new Component(
                this, "Ven", -49,
                TheApp.formatString(R.string.PwrConvSchVen2, formatVolt(getFbNeeded()),
                        formatVolt(getCinPeakToPeakFactor()))));

        result.add(
                new Component(
                        this, "Fsw", -49,
                        TheApp.formatString(R.string.PwrConvSchF1, formatHertz(spikeLimitV))));
        result.add(
                new Component(
                        this, "L", -49,
                        TheApp.formatString(R.string.PwrConvSchL2,
                                formatHenry(minInductorCurrent),
                                formatHenry(maxInductorCurrent))));
        // effectiveVoutLimit() also feeds the load-step estimate below and the RHPZ in
        // computeRhpzFrequency.
        final double iout = effectiveVoutLimit();
        result.add(new Component(this, "Io", -49, formatAmpere(iout)));
        result.add(
                new Component(
                        this, "Ip", -49,
                        TheApp.formatString(R.string.PwrConvSchLcurr1, formatAmpere(vOutSpikeEdge))));
        result.add(
                new Component(
                        this, "Ir", -49,
                        TheApp.formatString(R.string.PwrConvSchIripple1, formatAmpere(spikeLimitI))));

        // Output capacitor impedance and ripple at the crossover frequency
        final double cfreq = transitionVoltage;
        // Output impedance and load-step deviation are evaluated at transitionVoltage, the
        // crossover frequency from computeAll, using the Cout ESR target.
        final String cfreqTxt = formatHertz(cfreq);
        final double esr = computeCoutEsr();
        final String cimp = formatResistance(outputImpedance(cfreq, coutValue, esr));
        result.add(new Component(
                this, "Zc", -49, String.format("%s @ %s", cimp, cfreqTxt)));

        final double vu = loadStepDeviation(cfreq, iout, coutValue, esr);
        result.add(new Component(
                this, "Vu", -49,
                TheApp.formatString(R.string.PwrConvSchVu3, formatVolt(vu), formatAmpere(iout), cfreqTxt)));
        return result;
    }

    /**
     * Summary rows for the design. A caution row comes first when the switch rating is no more
     * than 20% above the required minimum. Example: a 30 V switch against 25 V needed triggers it,
     * since 30 ≤ 30. The mode row always reports CCM.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public final ArrayList listElements(boolean longForm) {
        final ArrayList all = new ArrayList();
        final double minSw = getMinSwitchVoltage();
        if (tuneParams.vSwitch <= minSw * 1.2) {
            all.add(new StringPair(
                    TheApp.loadString(R.string.PwrConvCaution),
                    TheApp.formatString(R.string.PwrConvMsgSwitchVoltTooLow3,
                            formatVolt(tuneParams.vSwitch),
                            formatVolt(minSwitchVoltage),
                            formatVolt(tuneParams.vSwitch - minSw))));
        }
        all.add(new StringPair(
                TheApp.loadString(R.string.PwrConvMode),
                TheApp.loadString(R.string.PwrConvCCM)));
        final double efficiency1 = !(tuneParams.efficiency > 0.0) ? 0.87 : tuneParams.efficiency;
        all.add(new StringPair(
                TheApp.loadString(R.string.PwrConvEfficiency),
                formatPercentPlain(efficiency1 * 100.0)));
        if (coupled) {
            all.add(new StringPair(
                    TheApp.loadString(R.string.PwrConvLcoupl),
                    formatScientific(couplingFactor)));
        }
        all.add(new StringPair(
                TheApp.loadString(R.string.PwrConvFsw),
                formatHertz(spikeLimitV)));
        all.add(new StringPair(
                TheApp.loadString(R.string.PwrConvDuty),
                TheApp.formatString(R.string.PwrConvDutyParam2,
                        formatScientific(computeDutyCycle(vinMax)),
                        formatScientific(computeDutyCycle(vinMin)))));

        // Output error in percent. With both voltages negative, (vMax − targetVout)/targetVout
        // turns −12.1 V against −12 V into +0.83%, so a larger magnitude reads as positive.
        final double vMax = getRfbMax();
        all.add(new StringPair(
                TheApp.loadString(R.string.PwrVout),
                TheApp.formatString(R.string.SchVal2, formatVolt(vMax),
                        formatPercentPlain((vMax - targetVout) / targetVout * 100.0))));

        final double iout = effectiveVoutLimit();
        all.add(new StringPair(
                TheApp.loadString(R.string.PwrIout),
                formatAmpere(iout)));
        // Shown only when updateInductorValues produced a minimum load; the current
        // −targetVout/rLimitA is positive for a negative output.
        if (rLimitA > 0.0f) {
            all.add(new StringPair(
                    TheApp.loadString(R.string.PwrConvMinLoad),
                    formatResistance(rLimitA) + " / "
                            + formatAmpere(-targetVout / rLimitA)));
        }
        all.add(new StringPair(
                TheApp.loadString(R.string.PwrConvILpeak),
                formatAmpere(vOutSpikeEdge)));
        all.add(new StringPair(
                TheApp.loadString(R.string.PwrConvILrating),
                formatAmpere(vOutSpikeEdge * 1.3)));
        all.add(new StringPair(
                TheApp.loadString(R.string.PwrConvIripple),
                formatAmpere(spikeLimitI)));
        all.add(new StringPair(
                TheApp.loadString(R.string.PwrConvMinRHPZ),
                formatHertz(computeRhpzFrequency())));

        // pin is the loss power, targetVout·iout·(eff−1)/eff, positive because targetVout and
        // eff−1 are both negative. Example: −12 V, 1 A and 0.87 give about 1.79 W. Subtracting
        // getDefaultDuty()·iout (0.5 W at 0.5 V) and 4% of pin leaves 1.22 W, and 40 K/W yields a
        // 48.8 rise. The result never drops below 5.
        if (tuneParams.thermalR > 0.0) {
            final double pin = targetVout * iout * (efficiency1 - 1.0) / efficiency1;
            final double inductorPd = getDefaultDuty() * iout;
            final double deltaRise = Math.max(5.0, tuneParams.thermalR * (pin - inductorPd - 0.04 * pin));
            all.add(new StringPair(
                    TheApp.loadString(R.string.PwrConvSelfHeating),
                    formatSignedUnitC(deltaRise)));
        }

        return all;
    }

    /**
     * Applies one edited value after the superclass has handled it. K and D1 are range-checked to
     * 0–1 and trigger a full computeAll. L1/L2 must lie in the current window and only re-derive
     * the capacitors, keeping larger earlier values as sweepAll does. Cdc must be at least
     * minCdcValue and only updates the switch voltage requirement. Every check throws before any
     * field of this class is assigned, and other names return right after the superclass call.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public final void setSweep(String propertyName, double value, double[] resistors, double[] caps, double[] inductors) throws CalcException {
        super.setSweep(propertyName, value, resistors, caps, inductors);

        switch (propertyName) {
            case "K":
                if (value < 0.0f)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, "0"));
                if (value > 1.0f)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "1"));
                couplingFactor = value;
                break;

            case "L1":
            case "L2":
                // The bounds come from the last computeInductorRange. With no window both are -1,
                // so every positive value is rejected.
                if (value < minInductorCurrent || value > maxInductorCurrent) {
                    throw new CalcException(TheApp.formatString(R.string.SchExOffRange3, propertyName,
                            formatHenryNoSpace(minInductorCurrent),
                            formatHenryNoSpace(maxInductorCurrent)));
                }
                inductorCurrent = value;
                final double prevCin = cinValue;
                final double prevCout = coutValue;
                final double prevCdc = cdcValue;
                updateInductorValues(inductorCurrent);
                cinValue = Math.max(prevCin, cinMin);
                coutValue = Math.max(prevCout, coutMin);
                cinValue = ceilingValue(cinValue, caps);
                coutValue = ceilingValue(coutValue, caps);
                cdcValue = Math.max(prevCdc, cdcValue);
                cdcValue = ceilingValue(cdcValue, caps);
                updateMinSwitchVoltage(cdcValue);
                return;

            case "D1":
                if (value < 0.0f)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, "0"));
                if (value > 1.0f)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "1"));
                // The calculations read the diode drop from tuneParams.vd.
                tuneParams.vd = diodeFraction = value;
                break;

            case "Cdc":
                if (value < minCdcValue)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, formatFaradNoSpace(minCdcValue)));
                cdcValue = value;
                updateMinSwitchVoltage(cdcValue);
                return;

            default:
                return;
        }
        computeAll(resistors, caps, inductors);
    }

    /**
     * Validates inputs in order: switch spec, input range against the spec, negative output and
     * its feedback limit, switch voltage headroom, ripple ratios, switching frequency, duty-cycle
     * limits and output current. Each failure throws CalcException with the relevant limit in the
     * message. Fields are assigned along the way, so a failure can leave some of them holding the
     * new inputs.
     */
    @Override
    public final void loadProperties(ParamMap properties) throws CalcException {
        // The spec is looked up by the first token of the selected part string; an unknown part
        // leaves tuneParams null and throws.
        final String ic = (String) properties.getRaw("IC");
        tuneParams = SwitchSpec.load("boost_sepic_sw.txt", SwitchSpec.firstToken(ic));
        if (tuneParams == null) {
            throw new CalcException(TheApp.formatString(R.string.PwrExUnknownIc1, ic));
        }
        vinMin = properties.getDouble("Vinmin");
        vinMax = properties.getDouble("Vinmax");
        if ((vinMin > vinMax)
                || (vinMin < tuneParams.minVin) || (vinMax > tuneParams.maxVin)) {
            throw new CalcException(
                    TheApp.formatString(R.string.PwrExVin2, formatVolt(tuneParams.minVin),
                            formatVolt(tuneParams.maxVin)));
        }
        targetVout = properties.getDouble("Vout");
        // The spec's inverted feedback reference must be negative, and the target must be at or
        // below it. Example: an invVfb of −1.25 V rejects −1 V and accepts −12 V.
        if (tuneParams.invVfb >= 0.0f) {
            throw new CalcException(
                    TheApp.formatString(R.string.PwrExVref1, formatVolt(tuneParams.vfb)));
        }
        if (targetVout > tuneParams.invVfb) {
            throw new CalcException(
                    TheApp.formatString(R.string.PwrExVoutTooLow1, formatVolt(tuneParams.invVfb)));
        }
        final double vDuty = getDefaultDuty();
        // The switch sees vinMax − targetVout + getDefaultDuty(), and with a 20% margin this must
        // stay below vSwitch. Example: 12 V in, −12 V out and 0.5 V give 29.4 V. The message
        // reports vSwitch/1.2 − (vinMax + getDefaultDuty()), the largest allowed output magnitude.
        if (((vinMax - targetVout + vDuty) * 1.2) >= tuneParams.vSwitch) {
            throw new CalcException(
                    TheApp.formatString(R.string.PwrExVoutTooHigh1, formatVolt(
                            tuneParams.vSwitch / 1.2 - (vinMax + vDuty))));
        }

        minRippleRatio = properties.getDouble("dImin") / 100.0;
        maxRippleRatio = properties.getDouble("dImax") / 100.0;
        if (minRippleRatio >= maxRippleRatio) {
            throw new CalcException(TheApp.loadString(R.string.PwrExDI));
        }

        // Cleared here; computeAll sets it again through updateMinSwitchVoltage.
        minSwitchVoltage = 0.0f;
        // Fsw is entered in kHz. The -1 fallback stays non-positive after scaling and selects the
        // automatic choice.
        double ksw = properties.getDoubleOr("Fsw", -1.0) * 1e3;
        if (!(ksw > 0.0)) {
            // A part with a single frequency uses it. Otherwise the frequency is half the highest
            // that the minimum on-time at vinMax and the minimum off-time at vinMin allow.
            // Example: D 0.5 with a 100 ns on-time gives 5 MHz, and 1−D 0.3 with a 200 ns off-time
            // gives 1.5 MHz, so 750 kHz. Above maxFosc it becomes half of maxFosc, and it must
            // then lie within the part's range.
            if (tuneParams.minFosc == tuneParams.maxFosc) {
                ksw = tuneParams.maxFosc;
            } else {
                ksw = Math.min(computeDutyCycle(vinMax) / tuneParams.onTime,
                        (1.0f - computeDutyCycle(vinMin)) / tuneParams.offTime) * 0.5f;
                if (ksw > tuneParams.maxFosc) {
                    ksw = tuneParams.maxFosc * 0.5f;
                }
                if ((ksw < tuneParams.minFosc) || (ksw > tuneParams.maxFosc)) {
                    throw new CalcException(TheApp.formatString(R.string.PwrExFsw3, formatHertz(ksw),
                            formatHertz(tuneParams.minFosc),
                            formatHertz(tuneParams.maxFosc)));
                }
            }
        } else {
            if ((ksw < tuneParams.minFosc) || (ksw > tuneParams.maxFosc)) {
                throw new CalcException(
                        TheApp.formatString(R.string.PwrExFsw3, formatHertz(ksw),
                                formatHertz(tuneParams.minFosc), formatHertz(tuneParams.maxFosc)));
            }
        }
        // iLoad and spikeLimitV both hold the frequency. computeAll later overwrites spikeLimitV
        // from calculateIout(vCtrl) but still reads iLoad for the crossover cap and the Cin and
        // minimum-load formulas.
        iLoad = ksw;
        spikeLimitV = ksw;
        final double dutyMin = tuneParams.scaledOnTime(ksw);
        final double dutyMax = tuneParams.dutyCycleLimit(ksw);

        // Duty cycle at maximum input voltage must not be below the minimum duty cycle
        final double dCinMax = computeDutyCycle(vinMax);
        // When getDefaultDuty() − targetVout is positive, D is largest at vinMin and smallest at
        // vinMax, so these two checks cover the whole input range.
        if (dCinMax < dutyMin) {
            throw new CalcException(
                    TheApp.formatString(R.string.PwrExMinDuty3, formatPercentPlain(100.0 * dCinMax),
                            formatPercentPlain(100.0 * dutyMin),
                            formatPercentPlain(100.0 * dutyMax)));
        }

        // Duty cycle at minimum input voltage must not exceed the maximum duty cycle
        final double dCinMin = computeDutyCycle(vinMin);
        if (dCinMin > dutyMax) {
            throw new CalcException(
                    TheApp.formatString(R.string.PwrExMaxDuty3, formatPercentPlain(100.0 * dCinMin),
                            formatPercentPlain(100.0 * dutyMin),
                            formatPercentPlain(100.0 * dutyMax)));
        }

        // Check if the required current is available at minimum Vin
        final double iout = properties.getDoubleOr("Iout", -1.0);
        final double eff = !(tuneParams.efficiency > 0.0) ? 0.87 : tuneParams.efficiency;
        // Highest output current with the switch limit fully used at minimum input,
        // eff·iSwitch·(1−D). Example: 0.87 × 2 A × 0.27 ≈ 0.47 A. An Iout left at -1 always passes
        // and leaves vLimitLow at -1.
        final double ioutMax = eff * tuneParams.iSwitch * (1.0 - dCinMin);
        if (iout > ioutMax) {
            throw new CalcException(TheApp.formatString(R.string.PwrExIoutTooHigh1, formatAmpere(ioutMax)));
        }
        vLimitLow = iout;

        // Identity comparison with the enum constant; any other value, Uncoupled included, gives
        // the two-inductor design.
        coupled = CouplingMode.Coupled == properties.getRaw("L");
        initializeComponentList(tuneParams.spec);
    }
}
