/*
 * Computes, draws and simulates an LC bandpass ladder from coefficients returned by
 * EllipticCoefficients. loadProperties reads the user's settings and sizes four parallel arrays.
 * computeAll fills them by scaling prototype coefficients so that every inductor/capacitor pair
 * resonates at the center frequency, optionally recasts each resonator pair into dipole
 * Type2–Type4, and adjusts values for balanced layouts. listChildren turns the working values into
 * a schematic for one of four topologies, and getCircuit turns them into a netlist with source,
 * terminations, ground and voltmeter for a gain sweep. loadProperties must run before computeAll,
 * and computeAll before anything that reads the arrays; a design with a negative value is
 * overwritten with -1 everywhere and reported as having no solution.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.Inductor;
import app.stamp.Resistor;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * The Simulation side (getCircuit, setSweep, sweepAll) and the CircuitElement side (property
 * lists, schematics) all read the same four arrays through one index layout. A change to where
 * pairs or chain elements are stored must therefore be made in both ladder builders, all four
 * drawers, getCircuit and computeAll together.
 */
final class EllipticBandpassFilter extends CircuitElement implements Simulation {
    /**
     * Dipole form applied to each resonator pair by transformSeries or transformShunt. Type1 keeps
     * the pair exactly as the ladder builder computed it.
     */
    private FilterType filterType;
    /**
     * Selects the branch taken in the ladder builders, the drawer returned by listChildren, the
     * wiring in getCircuit and the slots scaled for balanced forms in computeAll.
     */
    private Topology topology;
    /**
     * Computed values, indexed from 0, so slot k is shown as L(k+1)/C(k+1). Slots 0 to 2·half − 1
     * hold resonator pairs, with the pair's first element at the even index. The rest hold the
     * series chain (series topologies) or the shunt branches (shunt topologies). For order 5 the
     * length is 7: pairs at 0–1 and 2–3, chain or branches at 4–6.
     */
    private double[] lNominals, cNominals;
    /**
     * Working values. They equal the nominals right after computeAll, are rounded by sweepAll, or
     * are edited one at a time by setSweep within 0.9 to 1.1 times the nominal. Schematics and
     * getCircuit read these, not the nominals.
     */
    private double[] lValues, cValues;
    /**
     * Both are held after the 1E6 multiplication in loadProperties and are multiplied by 2π inside
     * the ladder builders.
     */
    private double centerFreq = 0d, bandwidth = 0d;
    /**
     * Handed unchanged to the coefficient routines; loadProperties refuses any attenuation that is
     * not greater than the ripple.
     */
    private double ripple = 0d, attenuation = 0d;
    /**
     * terminationR serves as both the source and the load resistor in getCircuit and as the
     * impedance scale in the builders. criticalQ is assigned only by buildPrototypeLadderC, so for
     * even orders it keeps whatever it held before.
     */
    private double terminationR = 0d, criticalQ;
    /**
     * Zero until loadProperties runs; the constructor offers 3 to 11.
     */
    private int order = 0;

    EllipticBandpassFilter(int kind) {
        super(BandpassType.BandpassEllipticLC, kind);
        topology = Topology.SeriesSingleEnded;
        filterType = FilterType.Type1;
        AbstractMap<String, Message> propertySet = getPropertySet();
        // Every key registered here is read back under the same name by loadProperties, and F and
        // B are multiplied there by 1E6.
        propertySet.put("F", new Message(3, R.string.FltInCenterFreqM, "1", 1E-6, 10000d));
        propertySet.put("B", new Message(3, R.string.FltInPassM, "2", 1E-6, 10000d));
        propertySet.put("RdB", new Message(3, R.string.FltInRipple, "1", 1E-3, 3d));
        propertySet.put("A", new Message(3, R.string.FltInAttEll, "40", 3d, 200d));
        // The order choice lists 3 through 11. defaultOrder is used both as the preselection and
        // as the third list entry, so the two stay the same object.
        Integer defaultOrder = 5;
        propertySet.put("O", new Message(5, R.string.FltInOrder, defaultOrder,
                new Integer[]{3, 4, defaultOrder, 6, 7, 8, 9, 10, 11}));
        // Offers every FilterType constant; its string form is the digit label defined in the
        // enum.
        propertySet.put("D", new Message(5, R.string.FltInDipole, filterType, FilterType.values()));
        propertySet.put("Z", new Message(3, R.string.FltInRsrcRterm, "50", 1d, 1E6));
        // Offers every Topology constant, shown through the resource-loaded label each constant
        // carries.
        propertySet.put("I", new Message(5, R.string.ImpMatchInImplementation, topology, Topology.values()));
    }

    // converts the series resonator pair at idx, idx + 1 into the selected dipole type
    private void transformSeries(int idx) {
        // The four inputs are copied into locals first because every case body overwrites both
        // slots of the pair. Since the right-hand sides use only the copies, the order of
        // assignments inside a case does not matter. Each result goes to the nominal and working
        // arrays alike.
        double l1 = lNominals[idx], l2 = lNominals[idx + 1];
        double c1 = cNominals[idx], c2 = cNominals[idx + 1];

        // With a zero inductance in either slot the pair stays as computed, whatever the type. The
        // schematic and getCircuit test the pair's first inductance for the same condition and
        // then draw or wire the pair in its plain form.
        if (l1 == 0d || l2 == 0d)
            return;

        // Each case replaces the pair (l1, c1), (l2, c2) by four new values. The new values come
        // only from products and quotients of the old ones, so the centre-frequency tuning set by
        // the builder is what the formulas start from.
        switch (filterType) {
            case Type2: {
                // Worked case with all four inputs equal to 1: k = 2, so slot idx gets L = 4 and C
                // = 0.5, and slot idx + 1 gets L = 1 and C = 0.5.
                double k = c2 / c1 + 1d;
                lValues[idx + 1] = lNominals[idx + 1] = l1;
                lValues[idx] = lNominals[idx] = l2 * k * k;
                cValues[idx + 1] = cNominals[idx + 1] = c1 * c2 / (c2 + c1);
                cValues[idx] = cNominals[idx] = c1 / k;
                break;
            }

            case Type3: {
                // Worked case with all inputs 1: sum = 2 and k = 0.5. Slot idx + 1 gets L = 2 and
                // C = 1; slot idx gets L = 1·(1 + 1) = 2 and C = 1·0.25 = 0.25.
                double sum = l1 + l2, k = l2 / sum;
                lValues[idx + 1] = lNominals[idx + 1] = sum;
                lValues[idx] = lNominals[idx] = l1 * (l1 / l2 + 1d);
                cValues[idx + 1] = cNominals[idx + 1] = c1;
                cValues[idx] = cNominals[idx] = c2 * k * k;
                break;
            }

            case Type4: {
                // kk is the larger root of x² − b·x + a = 0. For positive inputs b² ≥ (l1c1 +
                // l2c2)² ≥ 4·l1c1·l2c2 = 4a, so the square root is real. Worked case with all
                // inputs 1: a = 1, b = 3, kk ≈ 2.618, e ≈ −5.854, f ≈ −1.618, g ≈ −1.618. That
                // gives L ≈ 1.382 and 3.618 and C ≈ 0.276 and 0.724 for slots idx and idx + 1.
                double a = l1 * l2 * c1 * c2;
                double c = l2 * c1;
                double b = l1 * c1 + l2 * c2 + c;
                double d = c * c2;
                double kk = (b + Math.sqrt(b * b - 4d * a)) * 0.5;
                double e = a - kk * kk;
                double f = a * c1 - kk * d;
                lValues[idx] = lNominals[idx] = a * e / (kk * f);
                double g = d - c1 * kk;
                lValues[idx + 1] = lNominals[idx + 1] = e / g;
                cValues[idx] = cNominals[idx] = f / e;
                cValues[idx + 1] = cNominals[idx + 1] = kk * g / e;
                break;
            }

            // Type1 leaves both slots exactly as the builder wrote them.
            case Type1:
                break;
        }
    }

    // converts the shunt resonator pair at idx, idx + 1 into the selected dipole type
    private void transformShunt(int idx) {
        // Same local-copy rule as transformSeries: each case reads only these copies, so it can
        // overwrite the slots in any order.
        double l1 = lNominals[idx], l2 = lNominals[idx + 1];
        double c1 = cNominals[idx], c2 = cNominals[idx + 1];

        // Mirrors the series guard with capacitances. The shunt builders can leave the pair's
        // second capacitance at or below zero, and shuntSchematic checks that same slot before
        // drawing the second element.
        if (c1 == 0d || c2 == 0d)
            return;

        switch (filterType) {
            case Type2: {
                // Worked case with all inputs 1: sum = 2 and k = 2. Slot idx gets L = 0.5 and C =
                // 4; slot idx + 1 gets L = 0.5 and C = 1.
                double sum = l1 + l2, k = sum / l2;
                lValues[idx + 1] = lNominals[idx + 1] = l2 * l2 / sum;
                lValues[idx] = lNominals[idx] = l1 * l2 / sum;
                cValues[idx] = cNominals[idx] = c1 * k * k;
                cValues[idx + 1] = cNominals[idx + 1] = c2;
                break;
            }

            case Type3: {
                // Worked case with all inputs 1: sum = 2 and k = 0.5. Slot idx gets L = 0.25 and C
                // = 2; slot idx + 1 gets L = 1 and C = 2.
                double sum = c1 + c2, k = c1 / sum;
                lValues[idx] = lNominals[idx] = l1 * k * k;
                lValues[idx + 1] = lNominals[idx + 1] = l2;
                cValues[idx + 1] = cNominals[idx + 1] = c2 * (c2 / c1 + 1d);
                cValues[idx] = cNominals[idx] = sum;
                break;
            }

            case Type4: {
                // Same quadratic as the series Type4 with inductance and capacitance roles
                // swapped; the discriminant c² − 4b stays non-negative for positive inputs by the
                // same inequality. With all inputs 1, kk ≈ 2.618, giving C ≈ 1.382 and 3.618 and L
                // ≈ 0.724 and 0.276 for slots idx and idx + 1.
                double a = l1 * l2 * c1;
                double b = a * c2;
                double c = l1 * c1 + c2 * l2 + c1 * l2;
                double kk = (c + Math.sqrt(c * c - 4d * b)) * 0.5;
                double d = b - kk * kk;
                double e = b * l2 - kk * a;
                cValues[idx] = cNominals[idx] = b * d / (kk * e);
                double f = a - l2 * kk;
                cValues[idx + 1] = cNominals[idx + 1] = d / f;
                lValues[idx + 1] = lNominals[idx + 1] = e / d;
                lValues[idx] = lNominals[idx] = kk * f / d;
                break;
            }

            case Type1:
                break;
        }
    }

    // even orders
    private void buildPrototypeLadderB() {
        // half is the number of resonator pairs. For order 6 it is 3, so pairs fill slots 0–5 and
        // the series or shunt elements fill slots 6–8.
        int half = halfOrder();

        // The prototype arrays poleImags, poleReals and zeroFreqs are read at indices from 0 up to
        // half.
        final EllipticCoefficients.EllipticResult prototype = EllipticCoefficients.ellipticPrototype(half, ripple, attenuation, 3);

        // 6.283185307179586 is 2π, turning the stored bandwidth and centre frequency into angular
        // frequencies.
        double omega = bandwidth * 6.283185307179586;
        double omega0 = centerFreq * 6.283185307179586;
        // A coefficient times c0 (R/ω_B) becomes an inductance and a coefficient times r0
        // (1/(R·ω_B)) a capacitance. The partner element of the same slot is 1/(ω0²·x), so every
        // slot's L and C resonate at ω0. Example: F = 1, B = 2, R = 50 give ω_B ≈ 1.257E7, c0 ≈
        // 3.98E-6 and r0 ≈ 1.59E-9. A coefficient of 1 then yields L ≈ 3.98E-6 and C ≈ 6.37E-9.
        double l0 = omega0 * omega0, c0 = terminationR / omega, r0 = 1d / (terminationR * omega);

        // Only the four topology constants are handled; the two single-ended and two balanced
        // forms share their computation, and balanced scaling is added later in computeAll.
        switch (topology) {
            case SeriesSingleEnded:
            case SeriesBalanced: {
                // idx walks the resonator slots from 0 and lFast walks the series slots from
                // 2·half. Both advance inside the assignment expressions (idx++, lFast++), so each
                // pair of statements writes one slot and then moves on.
                int idx = 0, lFast = half + half;

                // resonator pairs from the front, series pairs from half + half
                for (int j = 1; j <= half; j += 2) {
                    // The forward loop takes odd prototype indices 1, 3, … up to half. Each pair
                    // gets a pole-derived inductance in its first slot and a pole-derived
                    // capacitance in its second.
                    lValues[idx] = lNominals[idx] = prototype.poleImags[j] * c0;
                    cValues[idx] = cNominals[idx] = 1d / (l0 * lValues[idx++]);

                    cValues[idx] = cNominals[idx] = prototype.poleReals[j] * r0;
                    lValues[idx] = lNominals[idx] = 1d / (l0 * cValues[idx++]);
                    // idx has advanced twice by now, so idx − 2 names the pair just completed;
                    // both its slots must be written before the transform reads them.
                    transformSeries(idx - 2);

                    // Each forward step also fills one series slot from a zeroFreqs entry.
                    lValues[lFast] = lNominals[lFast] = prototype.zeroFreqs[j] * c0;
                    cValues[lFast] = cNominals[lFast] = 1d / (l0 * lValues[lFast++]);
                }

                // center series pair
                lValues[lFast] = lNominals[lFast] = prototype.zeroFreqs[half] * c0;
                // lFast steps past the centre slot, so the reverse loop's alt starts at the next
                // free series slot.
                cValues[lFast] = cNominals[lFast] = 1d / (l0 * lValues[lFast++]);

                // remaining coefficients in reverse order
                for (int j = (half & ~1) - 2, alt = lFast; j >= 0; j -= 2) {
                    // The reverse loop takes even indices from (half rounded down to even) − 2
                    // down to 0; for order 6 (half = 3) only j = 0 runs.
                    lValues[idx] = lNominals[idx] = prototype.poleImags[j] * c0;
                    // A first inductance that is not positive gets an infinite capacitance.
                    // transformSeries then skips the pair if the inductance is exactly zero, and
                    // the schematic draws the plain form.
                    cValues[idx] = cNominals[idx] = lValues[idx] > 0d ? 1d / (l0 * lValues[idx]) : Double.POSITIVE_INFINITY;
                    idx += 1;

                    cValues[idx] = cNominals[idx] = prototype.poleReals[j] * r0;
                    lValues[idx] = lNominals[idx] = 1d / (l0 * cValues[idx]);
                    // idx has advanced only once in this loop, so idx − 1 is the pair's first
                    // slot, the same pair the forward loop reaches with idx − 2.
                    transformSeries(idx - 1);
                    idx += 1;

                    // alt − half < order is the same as alt < half + order, the array length, so
                    // this skips a write that would fall past the end. Order 6: alt = 9 and 9 − 3
                    // < 6 fails, so nothing is written. Order 8: j = 2 writes slot 11, then j = 0
                    // finds alt = 12 and stops.
                    if (alt - half < order) {
                        lValues[alt] = lNominals[alt] = prototype.zeroFreqs[j] * c0;
                        cValues[alt] = cNominals[alt] = 1d / (l0 * lValues[alt]);
                    }
                    alt += 1;
                }
            }
            break;

            case ShuntSingleEnded:
            case ShuntBalanced: {
                // The shunt branch mirrors the series one. Pairs take poleReals times c0 as the
                // first slot's inductance and poleImags times r0 as the second slot's capacitance.
                // The shunt slots from 2·half take zeroFreqs times r0 as capacitances, with
                // inductances derived from them.
                int idx = 0, cFast = half + half;

                // resonator pairs from the front, shunt pairs from half + half
                for (int j = 1; j <= half; j += 2) {
                    lValues[idx] = lNominals[idx] = prototype.poleReals[j] * c0;
                    cValues[idx] = cNominals[idx] = 1d / (l0 * lValues[idx++]);

                    cValues[idx] = cNominals[idx] = prototype.poleImags[j] * r0;
                    lValues[idx] = lNominals[idx] = 1d / (l0 * cValues[idx++]);
                    // The transform runs on the pair just written, after both of its slots hold
                    // values.
                    transformShunt(idx - 2);

                    cValues[cFast] = cNominals[cFast] = prototype.zeroFreqs[j] * r0;
                    lValues[cFast] = lNominals[cFast] = 1d / (l0 * cValues[cFast++]);
                }

                // center shunt pair
                cValues[cFast] = cNominals[cFast] = prototype.zeroFreqs[half] * r0;
                // As in the series case, cFast steps past the centre slot so alt continues from
                // the next shunt slot.
                lValues[cFast] = lNominals[cFast] = 1d / (l0 * cValues[cFast++]);

                // remaining coefficients in reverse order
                for (int j = (half & ~1) - 2, alt = cFast; j >= 0; j -= 2) {
                    lValues[idx] = lNominals[idx] = prototype.poleReals[j] * c0;
                    cValues[idx] = cNominals[idx] = 1d / (l0 * lValues[idx]);
                    idx += 1;

                    cValues[idx] = cNominals[idx] = prototype.poleImags[j] * r0;
                    // Here the guard sits on the second slot's capacitance. If that capacitance is
                    // zero, transformShunt leaves the pair unchanged and shuntSchematic omits the
                    // second element.
                    lValues[idx] = lNominals[idx] = cValues[idx] > 0d ? 1d / (l0 * cValues[idx]) : Double.POSITIVE_INFINITY;
                    transformShunt(idx - 1);
                    idx += 1;

                    // The same array-length bound as in the series branch: alt must stay below
                    // half + order.
                    if (alt - half < order) {
                        cValues[alt] = cNominals[alt] = prototype.zeroFreqs[j] * r0;
                        lValues[alt] = lNominals[alt] = 1d / (l0 * cValues[alt]);
                    }
                    alt += 1;
                }
            }
            break;
        }
    }

    // odd orders
    private void buildPrototypeLadderC() {
        // For odd orders half = (order − 1)/2 pairs and half + 1 series or shunt slots. Order 5
        // gives pairs at 0–3 and slots 4–6.
        int half = halfOrder();
        // Odd orders use a different coefficient routine from the even case, returning numeratorA,
        // numeratorB, denominatorB and a scale.
        final EllipticCoefficients.BandCoefficients coeffs = EllipticCoefficients.ellipticPoles(half, ripple, attenuation);

        // This is the only assignment of criticalQ, so listElements shows it only for odd orders.
        criticalQ = coeffs.scale;

        double omega = bandwidth * 6.283185307179586;
        double omega0 = centerFreq * 6.283185307179586;
        // Same frequency and impedance scaling as the even builder, so every slot again resonates
        // at the centre frequency.
        double l0 = omega0 * omega0, c0 = terminationR / omega, r0 = 1d / (terminationR * omega);

        switch (topology) {
            case SeriesSingleEnded:
            case SeriesBalanced: {
                // The forward loop takes even indices 0, 2, … below half, the centre uses index
                // half, and the reverse loop takes odd indices down to 1. Every numeratorB index
                // 0..half lands in exactly one series slot. Order 7: forward j = 0 and 2 fill
                // slots 6 and 7, the centre fills 8, and reverse j = 1 fills 9, the last slot, so
                // no bounds guard is needed.
                int idx = 0, lFast = half + half;

                // resonator pairs from the front, series pairs from half + half
                for (int j = 0; j < half; j += 2) {
                    // In the series form the pair's first slot takes numeratorA as inductance and
                    // its second slot takes denominatorB as capacitance.
                    lValues[idx] = lNominals[idx] = coeffs.numeratorA[j] * c0;
                    cValues[idx] = cNominals[idx] = 1d / (l0 * lValues[idx++]);

                    cValues[idx] = cNominals[idx] = coeffs.denominatorB[j] * r0;
                    lValues[idx] = lNominals[idx] = 1d / (l0 * cValues[idx++]);
                    transformSeries(idx - 2);

                    lValues[lFast] = lNominals[lFast] = coeffs.numeratorB[j] * c0;
                    cValues[lFast] = cNominals[lFast] = 1d / (l0 * lValues[lFast++]);
                }

                // center series pair
                lValues[lFast] = lNominals[lFast] = coeffs.numeratorB[half] * c0;
                cValues[lFast] = cNominals[lFast] = 1d / (l0 * lValues[lFast++]);

                // remaining coefficients in reverse order
                for (int j = (half & ~1) - 1, alt = lFast; j > 0; j -= 2) {
                    // The reverse loop fills the remaining pairs in descending coefficient order.
                    // Together with the forward loop that makes half pairs: ceil(half/2) forward
                    // plus floor(half/2) here.
                    lValues[idx] = lNominals[idx] = coeffs.numeratorA[j] * c0;
                    cValues[idx] = cNominals[idx] = 1d / (l0 * lValues[idx++]);

                    cValues[idx] = cNominals[idx] = coeffs.denominatorB[j] * r0;
                    lValues[idx] = lNominals[idx] = 1d / (l0 * cValues[idx++]);
                    transformSeries(idx - 2);

                    // alt advances after the write. Its final value equals the array length, since
                    // the counts fit exactly.
                    lValues[alt] = lNominals[alt] = coeffs.numeratorB[j] * c0;
                    cValues[alt] = cNominals[alt] = 1d / (l0 * lValues[alt]);
                    alt += 1;
                }
            }
            break;
            case ShuntSingleEnded:
            case ShuntBalanced: {
                // The shunt form swaps the pair coefficients relative to the series form:
                // denominatorB becomes the first slot's inductance and numeratorA the second
                // slot's capacitance. numeratorB still feeds the shunt slots, now as capacitances.
                int idx = 0, cFast = half + half;

                // resonator pairs from the front, shunt pairs from half + half
                for (int j = 0; j < half; j += 2) {
                    lValues[idx] = lNominals[idx] = coeffs.denominatorB[j] * c0;
                    cValues[idx] = cNominals[idx] = 1d / (l0 * lValues[idx++]);

                    cValues[idx] = cNominals[idx] = coeffs.numeratorA[j] * r0;
                    lValues[idx] = lNominals[idx] = 1d / (l0 * cValues[idx++]);
                    transformShunt(idx - 2);

                    // Forward steps fill shunt slots from 2·half upward, one per even coefficient
                    // index.
                    cValues[cFast] = cNominals[cFast] = coeffs.numeratorB[j] * r0;
                    lValues[cFast] = lNominals[cFast] = 1d / (l0 * cValues[cFast++]);
                }

                // center shunt pair
                cValues[cFast] = cNominals[cFast] = coeffs.numeratorB[half] * r0;
                lValues[cFast] = lNominals[cFast] = 1d / (l0 * cValues[cFast++]);

                // remaining coefficients in reverse order
                for (int j = (half & ~1) - 1, alt = cFast; j > 0; j -= 2) {
                    lValues[idx] = lNominals[idx] = coeffs.denominatorB[j] * c0;
                    cValues[idx] = cNominals[idx] = 1d / (l0 * lValues[idx++]);

                    cValues[idx] = cNominals[idx] = coeffs.numeratorA[j] * r0;
                    lValues[idx] = lNominals[idx] = 1d / (l0 * cValues[idx++]);
                    transformShunt(idx - 2);

                    cValues[alt] = cNominals[alt] = coeffs.numeratorB[j] * r0;
                    // alt++ inside the index advances to the next slot after this write, replacing
                    // the separate increment used in the series branch.
                    lValues[alt] = lNominals[alt] = 1d / (l0 * cValues[alt++]);
                }
            }
            break;
        }
    }

    /**
     * The unsigned shift halves the order, rounding down: 5 → 2, 6 → 3. This is the pair count;
     * for even orders it is also the count of series or shunt slots, for odd orders that count is
     * one more.
     */
    private int halfOrder() {
        return order >>> 1;
    }

    /**
     * Only nominals are examined, and only a negative entry fails, so zeros and +∞ pass. After
     * computeAll fills everything with -1, this stays false until a later computeAll succeeds.
     */
    private boolean allValuesPositive() {
        for (double cap : cNominals)
            if (cap < 0d)
                return false;

        for (double ind : lNominals)
            if (ind < 0d)
                return false;

        return true;
    }

    /**
     * Draws the single-ended series form from the working values. The chain lies along y = 150
     * from x = 75, and one grounded resonator section per pair sits between chain elements, 275
     * units apart, all labelled with 1-based slot numbers.
     */
    private ArrayList seriesSchematic() {
        ArrayList schematicChildren = new ArrayList();

        // input label and wire
        schematicChildren.add(new TextLabel("I", 0f, -75f));
        // Input stub from the source side to the first chain inductor at x = 75.
        schematicChildren.add(new Line(new float[]{0f, 50f},
                new float[]{150f, 150f}));

        // lStart is the first chain label, 2·half + 1, which is slot 2·half. lFinish adds (order +
        // 1) >>> 1 chain elements, since + binds tighter than >>>. Order 5 draws labels 5, 6 and
        // 7.
        int half = halfOrder(), lStart = half + 1 + half, lFinish = lStart + (order + 1 >>> 1);

        // series LC pairs
        for (float u = 75f; lStart < lFinish; ++lStart, u += 275f) {
            // Each chain step draws the inductor at u and its capacitor 150 units to the right,
            // matching getCircuit's inductor-then-capacitor order.
            schematicChildren.add(new CompositeShape(u, 150f,
                    Shape.inductorHorizontal, "L" + lStart, 0f, 25f, 0f, -25f));

            schematicChildren.add(new CompositeShape(u + 150f, 150f,
                    Shape.capacitorHorizontal, "C" + lStart, -40f, 10f, 30f, 10f));
        }

        // resonator sections
        float u = 275f;
        // Sections start at x = 275, so each sits between two chain elements. lOdd and lEven are
        // the labels of a pair's two slots, meaning array slots lOdd − 1 and lOdd.
        for (int m = half + half, lOdd = 1; lOdd <= m; lOdd += 2, u += 275f) {
            int lEven = lOdd + 1;

            // A non-positive first inductance marks the plain pair the builders can leave behind.
            // Only the lEven elements are drawn, each to ground, matching getCircuit's else
            // branch.
            if (lValues[lOdd - 1] <= 0d) {
                schematicChildren.add(new CompositeShape(u, -75f,
                        Shape.capacitorVertical, "C" + lEven, -45f, 0f, -10f, -45f, 1));

                schematicChildren.add(new CompositeShape(u + 50f, 0f,
                        Shape.inductorVertical, "L" + lEven, 20f, -50f, 20f, -75f));

                schematicChildren.add(new CompositeShape(u, -125f, Shape.ground));
                schematicChildren.add(new CompositeShape(u + 50f, -125f, Shape.ground));

                schematicChildren.add(new Line(new float[]{u, u + 50f, u + 50f, u, u},
                        new float[]{150f, 150f, 100f, 100f, 25f}));

                schematicChildren.add(new Line(new float[]{u, u, u + 50f},
                        new float[]{-50f, 25f, 25f}));

                schematicChildren.add(new Junction(u, 25f));
            } else {
                // Each case places the four pair elements to mirror getCircuit's wiring for the
                // same type.
                switch (filterType) {
                    // Both lEven elements sit above their own ground symbol and the lOdd elements
                    // run from the chain down to them, as in getCircuit's Type1 wiring.
                    case Type1: {
                        schematicChildren.add(new CompositeShape(u, -75f,
                                Shape.capacitorVertical, "C" + lEven, -45f, 0f, -10f, -45f, 1));

                        schematicChildren.add(new CompositeShape(u + 50f, 0f,
                                Shape.inductorVertical, "L" + lEven, 20f, -50f, 20f, -75f));

                        schematicChildren.add(new CompositeShape(u, -125f, Shape.ground));
                        schematicChildren.add(new CompositeShape(u + 50f, -125f, Shape.ground));

                        schematicChildren.add(new CompositeShape(u - 75f, 100f,
                                Shape.inductorHorizontal, "L" + lOdd, 0f, -25f, 40f, -25f));

                        schematicChildren.add(new CompositeShape(u - 50f, 25f,
                                Shape.capacitorHorizontal, "C" + lOdd, -40f, 10f, 30f, 10f));

                        // top wire
                        schematicChildren.add(new Line(new float[]{u, u + 50f, u + 50f},
                                new float[]{150f, 150f, 100f}));

                        // center side wire
                        schematicChildren.add(new Line(new float[]{u - 100f, u - 100f, u - 75f},
                                new float[]{100f, 25f, 25f}));

                        // bottom side wire
                        schematicChildren.add(new Line(new float[]{u, u, u + 50f},
                                new float[]{-50f, 25f, 25f}));

                        schematicChildren.add(new Junction(u, 25f));
                    }
                    break;

                    // Only L(lEven) is grounded; C(lEven) sits above it, and C(lOdd) is drawn with
                    // its label moved so it fits beside the bridge. This matches getCircuit
                    // returning C2 to the tap.
                    case Type2: {
                        schematicChildren.add(new CompositeShape(u + 50f, 75f,
                                Shape.capacitorVertical, "C" + lEven, 10f, 0f, 10f, -45f));

                        schematicChildren.add(new CompositeShape(u + 50f, 0f,
                                Shape.inductorVertical, "L" + lEven, 20f, -50f, 20f, -75f));

                        schematicChildren.add(new CompositeShape(u + 50f, -125f, Shape.ground));

                        schematicChildren.add(new CompositeShape(u - 75f, 100f,
                                Shape.inductorHorizontal, "L" + lOdd, 0f, -25f, 40f, -25f));

                        schematicChildren.add(new CompositeShape(u - 50f, 25f,
                                Shape.capacitorHorizontal, "C" + lOdd, -40f, 10f, -40f, -45f));

                        // top wire
                        schematicChildren.add(new Line(new float[]{u, u + 50f, u + 50f},
                                new float[]{150f, 150f, 100f}));

                        // center side wire
                        schematicChildren.add(new Line(new float[]{u - 100f, u - 100f, u - 75f},
                                new float[]{100f, 25f, 25f}));

                        // bottom wire
                        schematicChildren.add(new Line(new float[]{u, u + 50f},
                                new float[]{25f, 25f}));

                        schematicChildren.add(new Junction(u + 50f, 25f));
                        schematicChildren.add(new Junction(u + 50f, 100f));
                    }
                    break;

                    // Only C(lEven) is grounded while L(lEven) hangs from the chain junction,
                    // matching getCircuit connecting L2 to the tap.
                    case Type3: {
                        schematicChildren.add(new CompositeShape(u + 50f, -75f,
                                Shape.capacitorVertical, "C" + lEven, -45f, 0f, -10f, -45f, 1));

                        schematicChildren.add(new CompositeShape(u + 50f, 75f,
                                Shape.inductorVertical, "L" + lEven, 20f, -50f, 20f, -75f));

                        schematicChildren.add(new CompositeShape(u - 75f, 100f,
                                Shape.inductorHorizontal, "L" + lOdd, 0f, -25f, 40f, -25f));

                        schematicChildren.add(new CompositeShape(u - 50f, -50f,
                                Shape.capacitorHorizontal, "C" + lOdd, 0f, 50f, 0f, 30f));

                        schematicChildren.add(new CompositeShape(u + 50f, -125f, Shape.ground));

                        // top wire
                        schematicChildren.add(new Line(new float[]{u, u + 50f, u + 50f},
                                new float[]{150f, 150f, 100f}));

                        // center side wire
                        schematicChildren.add(new Line(new float[]{u - 100f, u - 100f, u - 75f},
                                new float[]{100f, -50f, -50f}));

                        // bottom wire
                        schematicChildren.add(new Line(new float[]{u, u + 50f},
                                new float[]{-50f, -50f}));

                        schematicChildren.add(new Junction(u + 50f, -50f));
                        schematicChildren.add(new Junction(u + 50f, 100f));
                    }
                    break;

                    // Two vertical columns, each an inductor over a capacitor to ground, matching
                    // getCircuit's two separate series paths from the tap to ground in Type4.
                    case Type4: {
                        schematicChildren.add(new CompositeShape(u, 75f,
                                Shape.inductorVertical, "L" + lOdd, -50f, -50f, -10f, -75f, 1));

                        schematicChildren.add(new CompositeShape(u, -75f,
                                Shape.capacitorVertical, "C" + lOdd, -50f, 0f, -10f, -45f, 1));

                        schematicChildren.add(new CompositeShape(u + 50f, 75f,
                                Shape.inductorVertical, "L" + lEven, 20f, -50f, 20f, -75f));

                        schematicChildren.add(new CompositeShape(u + 50f, -75f,
                                Shape.capacitorVertical, "C" + lEven, 10f, 0f, 10f, -45f));

                        schematicChildren.add(new CompositeShape(u, -125f, Shape.ground));
                        schematicChildren.add(new CompositeShape(u + 50f, -125f, Shape.ground));

                        // top wire
                        schematicChildren.add(new Line(new float[]{u, u, u + 50f, u + 50f},
                                new float[]{100f, 150f, 150f, 100f}));

                        schematicChildren.add(new Junction(u, 150f));
                    }
                    break;
                }
            }

            // The junction where the section meets the chain is drawn for every section, whatever
            // the type.
            schematicChildren.add(new Junction(u + 50f, 150f));
        }

        // output side
        if ((order & 1) == 0) {
            // u has moved one step past the last section. Even orders end on a section, and u −
            // 225 is that section's x + 50. Odd orders have one more chain element than sections,
            // so the wire starts at u instead.
            schematicChildren.add(new Line(new float[]{u - 225f, u - 225f + 100f},
                    new float[]{150f, 150f}));
        } else {
            schematicChildren.add(new Line(new float[]{u, u + 50f},
                    new float[]{150f, 150f}));
        }

        return schematicChildren;
    }

    /**
     * Balanced series form: the same layout as seriesSchematic with a mirrored rail at y = −150.
     * Every chain element is drawn on both rails under the same label, and each resonator section
     * spans the rails instead of going to ground.
     */
    private ArrayList seriesBalancedSchematic() {
        ArrayList schematicChildren = new ArrayList();

        // input label and wires
        schematicChildren.add(new TextLabel("I", 0f, -200f));
        schematicChildren.add(new Line(new float[]{0f, 50f},
                new float[]{150f, 150f}));
        // Second input stub for the lower rail.
        schematicChildren.add(new Line(new float[]{0f, 50f},
                new float[]{-150f, -150f}));

        // Same label arithmetic as seriesSchematic: the chain starts at label 2·half + 1 and runs
        // for (order + 1) >>> 1 elements.
        int half = halfOrder(), lStart = half + 1 + half, lFinish = lStart + (order + 1 >>> 1);

        // series LC pairs on both rails
        for (float u = 75f; lStart < lFinish; ++lStart, u += 275f) {
            schematicChildren.add(new CompositeShape(u, 150f,
                    Shape.inductorHorizontal, "L" + lStart, 0f, 25f, 0f, -25f));

            schematicChildren.add(new CompositeShape(u + 150f, 150f,
                    Shape.capacitorHorizontal, "C" + lStart, -40f, 10f, 30f, 10f));

            // The lower-rail copy reuses the upper element's label, since both rails carry the
            // same stored value.
            schematicChildren.add(new CompositeShape(u, -150f,
                    Shape.inductorHorizontal, "L" + lStart, 0f, 25f, 0f, -25f));

            schematicChildren.add(new CompositeShape(u + 150f, -150f,
                    Shape.capacitorHorizontal, "C" + lStart, -40f, -25f, 30f, -25f));
        }

        // resonator sections
        float u = 275f;
        for (int m = half + half, lOdd = 1; lOdd <= m; lOdd += 2, u += 275f) {
            int lEven = lOdd + 1;

            // The same plain-pair test as the single-ended drawing. The section runs rail to rail
            // with only the lEven elements and has no ground symbols.
            if (lValues[lOdd - 1] <= 0d) {
                schematicChildren.add(new CompositeShape(u, -50f,
                        Shape.capacitorVertical, "C" + lEven, -45f, 0f, -10f, -45f, 1));

                schematicChildren.add(new CompositeShape(u + 50f, -25f,
                        Shape.inductorVertical, "L" + lEven, 20f, -50f, 20f, -75f));

                schematicChildren.add(new Line(new float[]{u, u + 50f, u + 50f, u, u},
                        new float[]{150f, 150f, 100f, 100f, 0f}));

                schematicChildren.add(new Line(new float[]{u, u, u + 50f},
                        new float[]{-100f, -150f, -150f}));

                schematicChildren.add(new Line(new float[]{u, u, u + 50f},
                        new float[]{-25f, 0f, 0f}));

                schematicChildren.add(new Junction(u, -150f));
                schematicChildren.add(new Junction(u, 0f));
            } else {
                // The four cases follow the single-ended arrangements with the ground connection
                // replaced by the lower rail.
                switch (filterType) {
                    case Type1: {
                        schematicChildren.add(new CompositeShape(u, -50f,
                                Shape.capacitorVertical, "C" + lEven, -45f, 0f, -10f, -45f, 1));

                        schematicChildren.add(new CompositeShape(u + 50f, -25f,
                                Shape.inductorVertical, "L" + lEven, 20f, -50f, 20f, -75f));

                        schematicChildren.add(new CompositeShape(u - 75f, 100f,
                                Shape.inductorHorizontal, "L" + lOdd, 0f, -25f, 40f, -25f));

                        schematicChildren.add(new CompositeShape(u - 50f, 0f,
                                Shape.capacitorHorizontal, "C" + lOdd, -40f, 10f, 30f, 10f));

                        schematicChildren.add(new Line(new float[]{u, u + 50f, u + 50f},
                                new float[]{150f, 150f, 100f}));

                        schematicChildren.add(new Line(new float[]{u - 100f, u - 100f, u - 75f},
                                new float[]{100f, 0f, 0f}));

                        schematicChildren.add(new Line(new float[]{u, u, u + 50f},
                                new float[]{-100f, -150f, -150f}));

                        schematicChildren.add(new Line(new float[]{u, u, u + 50f},
                                new float[]{-25f, 0f, 0f}));

                        schematicChildren.add(new Junction(u, -150f));
                        schematicChildren.add(new Junction(u, 0f));
                    }
                    break;

                    // As in the single-ended Type2, only L(lEven) reaches the lower rail, with
                    // C(lEven) stacked above it.
                    case Type2: {
                        schematicChildren.add(new CompositeShape(u + 50f, 50f,
                                Shape.capacitorVertical, "C" + lEven, 10f, 0f, 10f, -45f));

                        schematicChildren.add(new CompositeShape(u + 50f, -25f,
                                Shape.inductorVertical, "L" + lEven, 20f, -50f, 20f, -75f));

                        schematicChildren.add(new CompositeShape(u - 75f, 100f,
                                Shape.inductorHorizontal, "L" + lOdd, 0f, -25f, 40f, -25f));

                        schematicChildren.add(new CompositeShape(u - 50f, 0f,
                                Shape.capacitorHorizontal, "C" + lOdd, -40f, 10f, -40f, -45f));

                        schematicChildren.add(new Line(new float[]{u, u + 50f, u + 50f},
                                new float[]{150f, 150f, 75f}));

                        schematicChildren.add(new Line(new float[]{u, u + 50f},
                                new float[]{-150f, -150f}));

                        schematicChildren.add(new Line(new float[]{u - 100f, u - 100f, u - 75f},
                                new float[]{100f, 0f, 0f}));

                        schematicChildren.add(new Line(new float[]{u, u + 50f},
                                new float[]{0f, 0f}));

                        schematicChildren.add(new Junction(u + 50f, 0f));
                        schematicChildren.add(new Junction(u + 50f, 100f));
                    }
                    break;

                    // As in the single-ended Type3, C(lEven) reaches the lower rail while L(lEven)
                    // hangs from the upper one.
                    case Type3: {
                        schematicChildren.add(new CompositeShape(u + 50f, -75f,
                                Shape.capacitorVertical, "C" + lEven, -45f, 0f, -10f, -45f, 1));

                        schematicChildren.add(new CompositeShape(u + 50f, 75f,
                                Shape.inductorVertical, "L" + lEven, 20f, -50f, 20f, -75f));

                        schematicChildren.add(new CompositeShape(u - 75f, 100f,
                                Shape.inductorHorizontal, "L" + lOdd, 0f, -25f, 40f, -25f));

                        schematicChildren.add(new CompositeShape(u - 50f, -50f,
                                Shape.capacitorHorizontal, "C" + lOdd, 0f, 50f, 0f, 30f));

                        schematicChildren.add(new Line(new float[]{u, u + 50f, u + 50f},
                                new float[]{150f, 150f, 100f}));

                        schematicChildren.add(new Line(new float[]{u, u + 50f, u + 50f},
                                new float[]{-150f, -150f, -125f}));

                        schematicChildren.add(new Line(new float[]{u - 100f, u - 100f, u - 75f},
                                new float[]{100f, -50f, -50f}));

                        schematicChildren.add(new Line(new float[]{u, u + 50f},
                                new float[]{-50f, -50f}));

                        schematicChildren.add(new Junction(u + 50f, -50f));
                        schematicChildren.add(new Junction(u + 50f, 100f));
                    }
                    break;

                    // Two rail-to-rail columns, each an inductor over a capacitor.
                    case Type4: {
                        schematicChildren.add(new CompositeShape(u, 100f,
                                Shape.inductorVertical, "L" + lOdd, -50f, -50f, -10f, -75f, 1));

                        schematicChildren.add(new CompositeShape(u, -50f,
                                Shape.capacitorVertical, "C" + lOdd, -50f, 0f, -10f, -45f, 1));

                        schematicChildren.add(new CompositeShape(u + 50f, 100f,
                                Shape.inductorVertical, "L" + lEven, 20f, -50f, 20f, -75f));

                        schematicChildren.add(new CompositeShape(u + 50f, -50f,
                                Shape.capacitorVertical, "C" + lEven, 10f, 0f, 10f, -45f));

                        schematicChildren.add(new Line(new float[]{u, u, u + 50f, u + 50f},
                                new float[]{125f, 150f, 150f, 125f}));

                        schematicChildren.add(new Line(new float[]{u, u, u + 50f, u + 50f},
                                new float[]{-100f, -150f, -150f, -100f}));

                        schematicChildren.add(new Junction(u, -150f));
                        schematicChildren.add(new Junction(u, 150f));
                    }
                    break;
                }
            }

            // Junctions on both rails are added for every section.
            schematicChildren.add(new Junction(u + 50f, 150f));
            schematicChildren.add(new Junction(u + 50f, -150f));
        }

        // output side
        if ((order & 1) == 0) {
            // Same end-position rule as seriesSchematic, applied to both rails.
            schematicChildren.add(new Line(new float[]{u - 225f, u - 225f + 100f},
                    new float[]{150f, 150f}));
            schematicChildren.add(new Line(new float[]{u - 225f, u - 225f + 100f},
                    new float[]{-150f, -150f}));
        } else {
            schematicChildren.add(new Line(new float[]{u, u + 50f},
                    new float[]{150f, 150f}));
            schematicChildren.add(new Line(new float[]{u, u + 50f},
                    new float[]{-150f, -150f}));
        }

        return schematicChildren;
    }

    /**
     * Single-ended shunt form. Each loop step draws a grounded shunt L/C branch at u, then the
     * pair's first resonator element in series toward the next branch, plus the second element
     * when its capacitance is positive.
     */
    private ArrayList shuntSchematic() {
        ArrayList schematicChildren = new ArrayList();

        // input label and wire
        schematicChildren.add(new TextLabel("I", 0f, -75f));
        schematicChildren.add(new Line(new float[]{0f, 100f},
                new float[]{150f, 150f}));

        // lShunt labels the shunt slots from 2·half + 1. lOdd is declared outside the loop because
        // the even-order ending reads its final value, m + 1.
        int half = halfOrder(), lShunt = half + 1 + half, m = half + half, lOdd;
        float u = 100f;

        // shunt LC pairs followed by series resonators
        for (lOdd = 1; lOdd < m; lOdd += 2, ++lShunt, u += 275f) {
            // The shunt capacitor and inductor are both grounded and joined at the top, matching
            // getCircuit's parallel L and C from each branch node to ground.
            schematicChildren.add(new CompositeShape(u, 50f,
                    Shape.capacitorVertical, "C" + lShunt, -45f, 0f, -10f, -45f, 1));

            schematicChildren.add(new CompositeShape(u + 50f, 125f,
                    Shape.inductorVertical, "L" + lShunt, 20f, -50f, 20f, -75f));

            schematicChildren.add(new CompositeShape(u, 0f, Shape.ground));

            schematicChildren.add(new CompositeShape(u + 50f, 0f, Shape.ground));

            // L(lOdd) and C(lOdd) run in series along y = 150 toward the next shunt branch, as
            // getCircuit connects node to node + 2 through node + 1.
            schematicChildren.add(new CompositeShape(u + 75f, 150f,
                    Shape.inductorHorizontal, "L" + lOdd, 0f, 25f, 0f, -25f));

            schematicChildren.add(new CompositeShape(u + 225f, 150f,
                    Shape.capacitorHorizontal, "C" + lOdd, -40f, -25f, 40f, -50f, 1));

            // cValues[lOdd] is the capacitance of the pair's second slot (label lOdd + 1). When it
            // is not positive, only the series element is drawn.
            if (cValues[lOdd] > 0d) {
                switch (filterType) {
                    // L and C of the second slot both bridge the whole series path above it, as in
                    // getCircuit's Type1.
                    case Type1:
                        schematicChildren.add(new CompositeShape(u + 75f, 200f,
                                Shape.inductorHorizontal, "L" + (lOdd + 1), 0f, 25f, 40f, 25f));

                        schematicChildren.add(new CompositeShape(u + 225f, 250f,
                                Shape.capacitorHorizontal, "C" + (lOdd + 1), -40f, 10f, 30f, 10f));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 50f, u + 200f},
                                new float[]{150f, 250f, 250f}));

                        schematicChildren.add(new Line(new float[]{u + 200f, u + 275f},
                                new float[]{200f, 200f}));

                        schematicChildren.add(new Line(new float[]{u + 275f, u + 275f},
                                new float[]{150f, 250f}));

                        schematicChildren.add(new Junction(u + 50f, 200f));
                        schematicChildren.add(new Junction(u + 275f, 200f));
                        break;

                    // The second slot's inductor sits over C(lOdd) and its capacitor bridges the
                    // whole path, as getCircuit wires Type2.
                    case Type2:
                        schematicChildren.add(new CompositeShape(u + 150f, 200f,
                                Shape.inductorHorizontal, "L" + (lOdd + 1), 0f, 25f, 40f, 25f));

                        schematicChildren.add(new CompositeShape(u + 75f, 250f,
                                Shape.capacitorHorizontal, "C" + (lOdd + 1), -40f, 10f, 30f, 10f));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 50f},
                                new float[]{150f, 250f}));

                        schematicChildren.add(new Line(new float[]{u + 125f, u + 125f, u + 200f, u + 200f},
                                new float[]{200f, 175f, 175f, 150f}));

                        schematicChildren.add(new Line(new float[]{u + 125f, u + 275f, u + 275f},
                                new float[]{250f, 250f, 150f}));

                        schematicChildren.add(new Junction(u + 200f, 150f));
                        schematicChildren.add(new Junction(u + 275f, 200f));
                        break;

                    // The second slot's inductor bridges the whole path and its capacitor sits
                    // over L(lOdd), as in getCircuit's Type3.
                    case Type3:
                        schematicChildren.add(new CompositeShape(u + 75f, 250f,
                                Shape.inductorHorizontal, "L" + (lOdd + 1), 0f, 25f, 40f, 25f));

                        schematicChildren.add(new CompositeShape(u + 150f, 200f,
                                Shape.capacitorHorizontal, "C" + (lOdd + 1), -40f, 10f, 30f, 10f));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 50f},
                                new float[]{150f, 250f}));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 125f},
                                new float[]{200f, 200f}));

                        schematicChildren.add(new Line(new float[]{u + 200f, u + 200f},
                                new float[]{150f, 200f}));

                        schematicChildren.add(new Line(new float[]{u + 200f, u + 275f, u + 275f},
                                new float[]{250f, 250f, 150f}));

                        schematicChildren.add(new Junction(u + 200f, 150f));
                        schematicChildren.add(new Junction(u + 50f, 200f));
                        break;

                    // Each second-slot element sits over one first-slot element, the inductor over
                    // C(lOdd) and the capacitor over L(lOdd), as getCircuit wires Type4.
                    case Type4:
                        schematicChildren.add(new CompositeShape(u + 150f, 225f,
                                Shape.inductorHorizontal, "L" + (lOdd + 1), 0f, -25f, 40f, -25f));

                        schematicChildren.add(new CompositeShape(u + 75f, 225f,
                                Shape.capacitorHorizontal, "C" + (lOdd + 1), -40f, 25f, 30f, 25f));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 50f},
                                new float[]{150f, 225f}));

                        schematicChildren.add(new Line(new float[]{u + 125f, u + 125f, u + 200f, u + 200f},
                                new float[]{225f, 175f, 175f, 150f}));

                        schematicChildren.add(new Line(new float[]{u + 275f, u + 275f},
                                new float[]{150f, 225f}));

                        schematicChildren.add(new Junction(u + 125f, 225f));
                        schematicChildren.add(new Junction(u + 200f, 150f));
                        break;
                }
            }

            // Connects the shunt capacitor's top to the signal line and the shunt inductor, drawn
            // for every step.
            schematicChildren.add(new Line(new float[]{u, u, u + 50f},
                    new float[]{75f, 150f, 150f}));

            schematicChildren.add(new Junction(u, 150f));
            schematicChildren.add(new Junction(u + 50f, 150f));
        }

        // output side
        if ((order & 1) != 0) {
            // Odd orders have one more shunt slot than pairs. It is drawn at the final u with the
            // label lShunt has reached, and the method returns before the even-order ending.
            schematicChildren.add(new CompositeShape(u, 50f,
                    Shape.capacitorVertical, "C" + lShunt, -40f, 0f, -10f, -45f, 1));

            schematicChildren.add(new CompositeShape(u + 50f, 125f,
                    Shape.inductorVertical, "L" + lShunt, 20f, -50f, 20f, -75f));

            schematicChildren.add(new Line(new float[]{u, u, u + 50f},
                    new float[]{75f, 150f, 150f}));

            schematicChildren.add(new CompositeShape(u, 0f, Shape.ground));

            schematicChildren.add(new CompositeShape(u + 50f, 0f, Shape.ground));

            // Output stub to the right of the last shunt branch.
            schematicChildren.add(new Line(new float[]{u + 50f, u + 150f},
                    new float[]{150f, 150f}));

            schematicChildren.add(new Junction(u, 150f));
            schematicChildren.add(new Junction(u + 50f, 150f));
            return schematicChildren;
        }

        // Even orders end on a series resonator, so only a stub is drawn after it.
        schematicChildren.add(new Line(new float[]{u, u + 50f},
                new float[]{150f, 150f}));

        // lOdd − 2 is the last pair's second slot. Order 6 ends the loop at lOdd = 7, so slot 5 is
        // tested, and the junction appears only if that second element was drawn.
        if (cValues[lOdd - 2] > 0d)
            schematicChildren.add(new Junction(u, 150f));

        return schematicChildren;
    }

    /**
     * Balanced shunt form: each shunt branch spans the rails at y = ±150 instead of going to
     * ground, and every resonator element, including the second slot's, is drawn on both rails.
     */
    private ArrayList shuntBalancedSchematic() {
        ArrayList schematicChildren = new ArrayList();

        // input label and wires
        schematicChildren.add(new TextLabel("I", 0f, -200f));
        schematicChildren.add(new Line(new float[]{0f, 100f},
                new float[]{150f, 150f}));
        schematicChildren.add(new Line(new float[]{0f, 100f},
                new float[]{-150f, -150f}));

        // Same label bookkeeping as shuntSchematic, including lOdd surviving the loop for the even
        // ending.
        int half = halfOrder(), lShunt = half + 1 + half, m = half + half, lOdd;
        float u = 100f;

        // shunt LC pairs followed by series resonators on both rails
        for (lOdd = 1; lOdd < m; lOdd += 2, ++lShunt, u += 275f) {
            // No ground symbols are added here; the shunt branch connects the upper and lower
            // rails.
            schematicChildren.add(new CompositeShape(u, 25f,
                    Shape.capacitorVertical, "C" + lShunt, -45f, 0f, -10f, -45f, 1));

            schematicChildren.add(new CompositeShape(u + 50f, 50f,
                    Shape.inductorVertical, "L" + lShunt, 25f, -50f, 20f, -75f));

            schematicChildren.add(new CompositeShape(u + 75f, 150f,
                    Shape.inductorHorizontal, "L" + lOdd, 0f, 25f, 0f, -25f));

            schematicChildren.add(new CompositeShape(u + 225f, 150f,
                    Shape.capacitorHorizontal, "C" + lOdd, -45f, -25f, 40f, -50f, 1));

            // The lower-rail copy of the series resonator reuses the same labels as the upper one.
            schematicChildren.add(new CompositeShape(u + 75f, -150f,
                    Shape.inductorHorizontal, "L" + lOdd, 0f, -25f, 0f, 25f));

            schematicChildren.add(new CompositeShape(u + 225f, -150f,
                    Shape.capacitorHorizontal, "C" + lOdd, -45f, 10f, 40f, 35f, 1));

            // Same second-slot capacitance test as the single-ended drawing, applied to both rails
            // at once.
            if (cValues[lOdd] > 0d) {
                switch (filterType) {
                    // Bridging elements are mirrored to negative y with the same x positions, so
                    // each rail shows the Type1 arrangement.
                    case Type1:
                        schematicChildren.add(new CompositeShape(u + 75f, 200f,
                                Shape.inductorHorizontal, "L" + (lOdd + 1), 0f, 25f, 40f, 20f));

                        schematicChildren.add(new CompositeShape(u + 225f, 250f,
                                Shape.capacitorHorizontal, "C" + (lOdd + 1), -40f, 10f, 30f, 10f));

                        schematicChildren.add(new CompositeShape(u + 75f, -200f,
                                Shape.inductorHorizontal, "L" + (lOdd + 1), 0f, -25f, 40f, -25f));

                        schematicChildren.add(new CompositeShape(u + 225f, -250f,
                                Shape.capacitorHorizontal, "C" + (lOdd + 1), -40f, -25f, 30f, -25f));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 50f, u + 200f},
                                new float[]{150f, 250f, 250f}));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 50f, u + 200f},
                                new float[]{-150f, -250f, -250f}));

                        schematicChildren.add(new Line(new float[]{u + 200f, u + 275f},
                                new float[]{200f, 200f}));

                        schematicChildren.add(new Line(new float[]{u + 200f, u + 275f},
                                new float[]{-200f, -200f}));

                        schematicChildren.add(new Line(new float[]{u + 275f, u + 275f},
                                new float[]{150f, 250f}));

                        schematicChildren.add(new Line(new float[]{u + 275f, u + 275f},
                                new float[]{-150f, -250f}));

                        schematicChildren.add(new Junction(u + 50f, 200f));
                        schematicChildren.add(new Junction(u + 275f, 200f));
                        schematicChildren.add(new Junction(u + 50f, -200f));
                        schematicChildren.add(new Junction(u + 275f, -200f));
                        break;

                    // Type2 arrangement repeated on both rails, with the inductor over C(lOdd) and
                    // the capacitor bridging.
                    case Type2:
                        schematicChildren.add(new CompositeShape(u + 150f, 200f,
                                Shape.inductorHorizontal, "L" + (lOdd + 1), 0f, 25f, 40f, 25f));

                        schematicChildren.add(new CompositeShape(u + 75f, 250f,
                                Shape.capacitorHorizontal, "C" + (lOdd + 1), -40f, 10f, 30f, 10f));

                        schematicChildren.add(new CompositeShape(u + 150f, -200f,
                                Shape.inductorHorizontal, "L" + (lOdd + 1), 0f, -25f, 40f, -25f));

                        schematicChildren.add(new CompositeShape(u + 75f, -250f,
                                Shape.capacitorHorizontal, "C" + (lOdd + 1), -40f, -25f, 30f, -25f));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 50f},
                                new float[]{150f, 250f}));

                        schematicChildren.add(new Line(new float[]{u + 125f, u + 125f, u + 200f, u + 200f},
                                new float[]{200f, 175f, 175f, 150f}));

                        schematicChildren.add(new Line(new float[]{u + 125f, u + 275f, u + 275f},
                                new float[]{250f, 250f, 150f}));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 50f},
                                new float[]{-150f, -250f}));

                        schematicChildren.add(new Line(new float[]{u + 125f, u + 125f, u + 200f, u + 200f},
                                new float[]{-200f, -175f, -175f, -150f}));

                        schematicChildren.add(new Line(new float[]{u + 125f, u + 275f, u + 275f},
                                new float[]{-250f, -250f, -150f}));

                        schematicChildren.add(new Junction(u + 200f, 150f));
                        schematicChildren.add(new Junction(u + 275f, 200f));
                        schematicChildren.add(new Junction(u + 200f, -150f));
                        schematicChildren.add(new Junction(u + 275f, -200f));
                        break;

                    // Type3 arrangement repeated on both rails.
                    case Type3:
                        schematicChildren.add(new CompositeShape(u + 75f, 250f,
                                Shape.inductorHorizontal, "L" + (lOdd + 1), 0f, 25f, 40f, 25f));

                        schematicChildren.add(new CompositeShape(u + 150f, 200f,
                                Shape.capacitorHorizontal, "C" + (lOdd + 1), -40f, 10f, 30f, 10f));

                        schematicChildren.add(new CompositeShape(u + 75f, -250f,
                                Shape.inductorHorizontal, "L" + (lOdd + 1), 0f, -25f, 40f, -25f));

                        schematicChildren.add(new CompositeShape(u + 150f, -200f,
                                Shape.capacitorHorizontal, "C" + (lOdd + 1), -40f, -25f, 30f, -25f));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 50f},
                                new float[]{150f, 250f}));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 125f},
                                new float[]{200f, 200f}));

                        schematicChildren.add(new Line(new float[]{u + 200f, u + 200f},
                                new float[]{150f, 200f}));

                        schematicChildren.add(new Line(new float[]{u + 200f, u + 275f, u + 275f},
                                new float[]{250f, 250f, 150f}));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 50f},
                                new float[]{-150f, -250f}));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 125f},
                                new float[]{-200f, -200f}));

                        schematicChildren.add(new Line(new float[]{u + 200f, u + 200f},
                                new float[]{-150f, -200f}));

                        schematicChildren.add(new Line(new float[]{u + 200f, u + 275f, u + 275f},
                                new float[]{-250f, -250f, -150f}));

                        schematicChildren.add(new Junction(u + 200f, 150f));
                        schematicChildren.add(new Junction(u + 50f, 200f));
                        schematicChildren.add(new Junction(u + 200f, -150f));
                        schematicChildren.add(new Junction(u + 50f, -200f));
                        break;

                    // Type4 arrangement repeated on both rails.
                    case Type4:
                        schematicChildren.add(new CompositeShape(u + 150f, 225f,
                                Shape.inductorHorizontal, "L" + (lOdd + 1), 0f, -25f, 40f, -25f));

                        schematicChildren.add(new CompositeShape(u + 75f, 225f,
                                Shape.capacitorHorizontal, "C" + (lOdd + 1), -40f, 25f, 30f, 25f));

                        schematicChildren.add(new CompositeShape(u + 150f, -225f,
                                Shape.inductorHorizontal, "L" + (lOdd + 1), 0f, 25f, 40f, 25f));

                        schematicChildren.add(new CompositeShape(u + 75f, -225f,
                                Shape.capacitorHorizontal, "C" + (lOdd + 1), -40f, -25f, 30f, -25f));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 50f},
                                new float[]{150f, 225f}));

                        schematicChildren.add(new Line(new float[]{u + 125f, u + 125f, u + 200f, u + 200f},
                                new float[]{225f, 175f, 175f, 150f}));

                        schematicChildren.add(new Line(new float[]{u + 275f, u + 275f},
                                new float[]{150f, 225f}));

                        schematicChildren.add(new Line(new float[]{u + 50f, u + 50f},
                                new float[]{-150f, -225f}));

                        schematicChildren.add(new Line(new float[]{u + 125f, u + 125f, u + 200f, u + 200f},
                                new float[]{-225f, -175f, -175f, -150f}));

                        schematicChildren.add(new Line(new float[]{u + 275f, u + 275f},
                                new float[]{-150f, -225f}));

                        schematicChildren.add(new Junction(u + 125f, 225f));
                        schematicChildren.add(new Junction(u + 125f, -225f));
                        schematicChildren.add(new Junction(u + 200f, 150f));
                        schematicChildren.add(new Junction(u + 200f, -150f));
                        break;
                }
            }

            // Joins each shunt element to both rails.
            schematicChildren.add(new Line(new float[]{u, u, u + 50f, u + 50f},
                    new float[]{50f, 150f, 150f, 75f}));

            schematicChildren.add(new Line(new float[]{u, u, u + 50f, u + 50f},
                    new float[]{-25f, -150f, -150f, -75f}));

            schematicChildren.add(new Junction(u, 150f));
            schematicChildren.add(new Junction(u + 50f, 150f));
            schematicChildren.add(new Junction(u, -150f));
            schematicChildren.add(new Junction(u + 50f, -150f));
        }

        // output side
        if ((order & 1) != 0) {
            // The final shunt branch for odd orders spans both rails, followed by output stubs on
            // each rail, and the method returns early.
            schematicChildren.add(new CompositeShape(u, 25f,
                    Shape.capacitorVertical, "C" + lShunt, -40f, 0f, -10f, -45f, 1));

            schematicChildren.add(new CompositeShape(u + 50f, 50f,
                    Shape.inductorVertical, "L" + lShunt, 20f, -50f, 20f, -75f));

            schematicChildren.add(new Line(new float[]{u, u, u + 50f, u + 50f},
                    new float[]{50f, 150f, 150f, 75f}));
            schematicChildren.add(new Line(new float[]{u + 50f, u + 150f},
                    new float[]{150f, 150f}));
            schematicChildren.add(new Line(new float[]{u, u, u + 50f, u + 50f},
                    new float[]{-25f, -150f, -150f, -75f}));
            schematicChildren.add(new Line(new float[]{u + 50f, u + 150f},
                    new float[]{-150f, -150f}));

            schematicChildren.add(new Junction(u, 150f));
            schematicChildren.add(new Junction(u + 50f, 150f));
            schematicChildren.add(new Junction(u, -150f));
            schematicChildren.add(new Junction(u + 50f, -150f));
            return schematicChildren;
        }

        // Even orders end on resonators, so only a stub per rail is drawn.
        schematicChildren.add(new Line(new float[]{u, u + 50f},
                new float[]{150f, 150f}));

        schematicChildren.add(new Line(new float[]{u, u + 50f},
                new float[]{-150f, -150f}));

        // The same last-pair test as shuntSchematic decides whether the end junctions appear.
        if (cValues[lOdd - 2] > 0d) {
            schematicChildren.add(new Junction(u, 150f));
            schematicChildren.add(new Junction(u, -150f));
        }

        return schematicChildren;
    }

    /**
     * A fixed drawing that reads no field: resistors Rs and Rt, labels L1–L7 and C1–C7, and
     * grounds at set coordinates. listChildren returns it when the topology matches none of its
     * cases, and being static it can be called without an instance.
     */
    static ArrayList defaultSchematic() {
        ArrayList schematicChildren = new ArrayList();

        // Source and termination resistors at the two ends, each above a ground at y = −125.
        schematicChildren.add(new CompositeShape(50f, -50f,
                Shape.resistorVertical, "Rs", 20f, -20f, 20f, -20f));
        schematicChildren.add(new CompositeShape(825f, -50f,
                Shape.resistorVertical, "Rt", 20f, -20f, 20f, -20f));

        // Series elements L1, L4 and L7 lie along y = 150.
        schematicChildren.add(new CompositeShape(75f, 150f,
                Shape.inductorHorizontal, "L1", 0f, 20f, 0f, 20f));
        schematicChildren.add(new CompositeShape(200f, 100f,
                Shape.inductorHorizontal, "L2", 0f, -30f, 30f, -30f));
        schematicChildren.add(new CompositeShape(325f, 0f,
                Shape.inductorVertical, "L3", 25f, -50f, 25f, -50f));
        schematicChildren.add(new CompositeShape(350f, 150f,
                Shape.inductorHorizontal, "L4", 0f, 20f, 0f, 20f));
        schematicChildren.add(new CompositeShape(475f, 100f,
                Shape.inductorHorizontal, "L5", 0f, -30f, 30f, -30f));
        schematicChildren.add(new CompositeShape(600f, 0f,
                Shape.inductorVertical, "L6", 25f, -50f, 25f, -50f));
        schematicChildren.add(new CompositeShape(625f, 150f,
                Shape.inductorHorizontal, "L7", 0f, 20f, 0f, 20f));

        schematicChildren.add(new CompositeShape(225f, 150f,
                Shape.capacitorHorizontal, "C1", 0f, 30f, 0f, 30f));
        schematicChildren.add(new CompositeShape(225f, 25f,
                Shape.capacitorHorizontal, "C2", -30f, 10f, 25f, 10f));
        schematicChildren.add(new CompositeShape(275f, -75f,
                Shape.capacitorVertical, "C3", -40f, 0f, -40f, 0f));
        schematicChildren.add(new CompositeShape(500f, 150f,
                Shape.capacitorHorizontal, "C4", 0f, 30f, 0f, 30f));
        schematicChildren.add(new CompositeShape(500f, 25f,
                Shape.capacitorHorizontal, "C5", -30f, 10f, 25f, 10f));
        schematicChildren.add(new CompositeShape(550f, -75f,
                Shape.capacitorVertical, "C6", -40f, 0f, -40f, 0f));
        schematicChildren.add(new CompositeShape(775f, 150f,
                Shape.capacitorHorizontal, "C7", 0f, 30f, 0f, 30f));

        schematicChildren.add(new CompositeShape(50f, -125f, Shape.ground));
        schematicChildren.add(new CompositeShape(275f, -125f, Shape.ground));
        schematicChildren.add(new CompositeShape(325f, -125f, Shape.ground));
        schematicChildren.add(new CompositeShape(550f, -125f, Shape.ground));
        schematicChildren.add(new CompositeShape(600f, -125f, Shape.ground));
        schematicChildren.add(new CompositeShape(825f, -125f, Shape.ground));

        // Vertical wires from each resistor up to the signal line at y = 150.
        schematicChildren.add(new Line(new float[]{50f, 50f}, new float[]{-25f, 150f}));
        schematicChildren.add(new Line(new float[]{825f, 825f}, new float[]{-25f, 150f}));

        // Wiring for the first section; the next group repeats it 275 units to the right.
        schematicChildren.add(new Line(new float[]{275f, 325f, 325f},
                new float[]{150f, 150f, 100f}));
        schematicChildren.add(new Line(new float[]{175f, 175f, 200f},
                new float[]{100f, 25f, 25f}));
        schematicChildren.add(new Line(new float[]{275f, 275f, 325f},
                new float[]{-50f, 25f, 25f}));

        schematicChildren.add(new Line(new float[]{550f, 600f, 600f},
                new float[]{150f, 150f, 100f}));
        schematicChildren.add(new Line(new float[]{450f, 450f, 475f},
                new float[]{100f, 25f, 25f}));
        schematicChildren.add(new Line(new float[]{550f, 550f, 600f},
                new float[]{-50f, 25f, 25f}));

        // Junctions where the two drawn sections join the signal line and their grounded columns.
        schematicChildren.add(new Junction(275f, 25f));
        schematicChildren.add(new Junction(325f, 150f));

        schematicChildren.add(new Junction(550f, 25f));
        schematicChildren.add(new Junction(600f, 150f));

        return schematicChildren;
    }

    /**
     * Produces the gain-sweep netlist from the working values; node numbers are assigned here and
     * must match across all elements.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        // A design with a negative value, including the -1 fill from a failed computeAll, gets
        // createEmpty instead of a netlist.
        if (allValuesPositive()) {
            ArrayList body = new ArrayList();

            // source
            body.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));

            // source resistor
            body.add(Resistor.ofResistance(terminationR).setNode(0, 2).setNode(1, 3));

            // Balanced designs store halved inductances and doubled capacitances in the scaled
            // slots (see computeAll). Multiplying by 2 and 0.5 restores single-ended values for
            // the simulation, so a stored 0.5 becomes 1 again. Single-ended topologies use factor
            // 1.
            double lScale, cScale;
            switch (topology) {
                case SeriesBalanced:
                case ShuntBalanced:
                    lScale = 2d;
                    cScale = 0.5d;
                    break;
                default:
                    lScale = 1d;
                    cScale = 1d;
                    break;
            }

            int half = halfOrder();
            // Node 1 is ground (see the Ground element below). The source drives node 2, and the
            // source resistor ends at node 3, where the ladder begins.
            int node = 3;

            switch (topology) {
                case SeriesSingleEnded:
                case SeriesBalanced: {
                    // lStart = 2·half is the first chain slot and lFinish = half + order the array
                    // length. Each chain step uses nodes node, node + 1 and node + 2, so chain
                    // junctions fall on odd nodes 3, 5, 7 and so on.
                    int lStart = half + half, lFinish = half + order;

                    // series LC chain
                    for (int j = lStart; j < lFinish; ++j) {
                        // Only chain elements get the balanced correction; the resonator pairs
                        // below are used as stored.
                        body.add(Inductor.ofInductance(lValues[j] * lScale).setNode(0, node).setNode(1, node + 1));
                        body.add(Capacitor.create(cValues[j] * cScale).setNode(0, node + 1).setNode(1, node + 2));
                        node += 2;
                    }

                    // resonators to ground, tapped at every second chain node
                    int tap = 5, branch = node + 1;
                    // tap starts at 5, the junction after the first chain element, and steps by 2
                    // per pair. branch starts one past the chain's last node and reserves two new
                    // nodes per pair. j is advanced by 2 inside each case rather than in the loop
                    // header.
                    for (int j = 0; j < lStart; tap += 2, branch += 2) {
                        // The pair's first inductance always runs from the tap to branch; the
                        // three remaining elements are wired according to the dipole type.
                        body.add(Inductor.ofInductance(lValues[j]).setNode(0, tap).setNode(1, branch));

                        // A non-positive first inductance takes the else branch, wired like Type1,
                        // matching the plain drawing in the schematic.
                        if (lValues[j] > 0d) {
                            switch (filterType) {
                                // L1 and C1 in series from the tap to branch + 1, then L2 and C2
                                // in parallel from there to ground.
                                case Type1:
                                    body.add(Capacitor.create(cValues[j]).setNode(0, branch).setNode(1, branch + 1));
                                    body.add(Inductor.ofInductance(lValues[j + 1]).setNode(0, 1).setNode(1, branch + 1));
                                    body.add(Capacitor.create(cValues[j + 1]).setNode(0, 1).setNode(1, branch + 1));
                                    j += 2;
                                    break;
                                // Like Type1, but C2 returns to the tap instead of ground,
                                // bridging the series L1–C1.
                                case Type2:
                                    body.add(Capacitor.create(cValues[j]).setNode(0, branch).setNode(1, branch + 1));
                                    body.add(Inductor.ofInductance(lValues[j + 1]).setNode(0, 1).setNode(1, branch + 1));
                                    body.add(Capacitor.create(cValues[j + 1]).setNode(0, tap).setNode(1, branch + 1));
                                    j += 2;
                                    break;
                                // Like Type1, but L2 connects to the tap instead of ground.
                                case Type3:
                                    body.add(Capacitor.create(cValues[j]).setNode(0, branch).setNode(1, branch + 1));
                                    body.add(Inductor.ofInductance(lValues[j + 1]).setNode(0, tap).setNode(1, branch + 1));
                                    body.add(Capacitor.create(cValues[j + 1]).setNode(0, 1).setNode(1, branch + 1));
                                    j += 2;
                                    break;
                                // C1 goes from branch to ground, so L1–C1 and L2–C2 form two
                                // separate series paths from the tap to ground.
                                case Type4:
                                    body.add(Capacitor.create(cValues[j]).setNode(0, 1).setNode(1, branch));
                                    body.add(Inductor.ofInductance(lValues[j + 1]).setNode(0, tap).setNode(1, branch + 1));
                                    body.add(Capacitor.create(cValues[j + 1]).setNode(0, 1).setNode(1, branch + 1));
                                    j += 2;
                                    break;
                            }
                        } else {
                            // Plain pair, wired as Type1.
                            body.add(Capacitor.create(cValues[j]).setNode(0, branch).setNode(1, branch + 1));
                            body.add(Inductor.ofInductance(lValues[j + 1]).setNode(0, 1).setNode(1, branch + 1));
                            body.add(Capacitor.create(cValues[j + 1]).setNode(0, 1).setNode(1, branch + 1));
                            j += 2;
                        }
                    }
                }
                break;

                case ShuntSingleEnded:
                case ShuntBalanced: {
                    // lStart and lFinish have the same meaning as in the series case. shunt starts
                    // at 1 and is incremented before use, so branches land on nodes 3, 5, 7 and so
                    // on.
                    int lStart = half + half, lFinish = half + order;
                    int shunt = 1;

                    // parallel LC branches to ground
                    for (int j = lStart; j < lFinish; ++j) {
                        // Each branch is L and C in parallel from ground to its node, left
                        // unscaled because computeAll does not scale these slots.
                        shunt += 2;
                        body.add(Inductor.ofInductance(lValues[j]).setNode(0, 1).setNode(1, shunt));
                        body.add(Capacitor.create(cValues[j]).setNode(0, 1).setNode(1, shunt));
                    }

                    // series resonators between the branches
                    for (int j = 0; j < lStart; j += 2) {
                        // node still holds 3 here. Each pair connects two consecutive branch
                        // nodes, node and node + 2, through L1 and C1 in series with node + 1
                        // between them.
                        body.add(Inductor.ofInductance(lValues[j] * lScale).setNode(0, node).setNode(1, node + 1));
                        body.add(Capacitor.create(cValues[j] * cScale).setNode(0, node + 1).setNode(1, node + 2));

                        switch (filterType) {
                            // L2 and C2 both bridge the whole L1–C1 series path.
                            case Type1:
                                body.add(Inductor.ofInductance(lValues[j + 1] * lScale).setNode(0, node).setNode(1, node + 2));
                                body.add(Capacitor.create(cValues[j + 1] * cScale).setNode(0, node).setNode(1, node + 2));
                                break;
                            // L2 parallels C1, and C2 bridges the whole path.
                            case Type2:
                                body.add(Inductor.ofInductance(lValues[j + 1] * lScale).setNode(0, node + 1).setNode(1, node + 2));
                                body.add(Capacitor.create(cValues[j + 1] * cScale).setNode(0, node).setNode(1, node + 2));
                                break;
                            // L2 bridges the whole path, and C2 parallels L1.
                            case Type3:
                                body.add(Inductor.ofInductance(lValues[j + 1] * lScale).setNode(0, node).setNode(1, node + 2));
                                body.add(Capacitor.create(cValues[j + 1] * cScale).setNode(0, node).setNode(1, node + 1));
                                break;
                            // L2 parallels C1, and C2 parallels L1.
                            case Type4:
                                body.add(Inductor.ofInductance(lValues[j + 1] * lScale).setNode(0, node + 1).setNode(1, node + 2));
                                body.add(Capacitor.create(cValues[j + 1] * cScale).setNode(0, node).setNode(1, node + 1));
                                break;
                        }

                        // The next pair starts at the branch node where this one ended.
                        node += 2;
                    }
                }
                break;
            }

            // termination resistor
            body.add(Resistor.ofResistance(terminationR).setNode(0, 1).setNode(1, node));

            // add ground
            body.add(new Ground().setNode(0, 1));

            // voltmeter
            body.add(new Voltmeter().setNode(0, 1).setNode(1, node));

            // The termination resistor and voltmeter sit on node, the last node reached. That is
            // the chain's end for the series form and the last resonator's end for the shunt form,
            // which for odd shunt orders is also the final branch node.
            return Simulation.Sweep.createGainSweep(body, centerFreq);
        }

        // An empty sweep for designs that failed the sign check.
        return Simulation.Sweep.createEmpty();
    }

    /**
     * Keys are a letter plus a 1-based slot number, so C3 maps to slot 2.
     */
    @Override
    public final Component findProperty(String key, boolean preview) {
        // A suffix that does not parse is swallowed and yields null, as does an index at or beyond
        // the array length.
        if (key.startsWith("C")) {
            // C1 .. Cn
            try {
                final int kMax = Integer.parseInt(key.substring(1)) - 1;
                // Component receives both nominal and working values; code 4 is the same one
                // listProperties uses for capacitors.
                if (kMax < cNominals.length)
                    return new Component(this, key, 4, cNominals[kMax], cValues[kMax]);
            } catch (NumberFormatException exception) {
            }
            return null;
        }

        // L keys use code 7. When nothing matches they fall through to the final return of null.
        if (key.startsWith("L")) {
            // L1 .. Ln
            try {
                final int kMax = Integer.parseInt(key.substring(1)) - 1;
                if (kMax < lNominals.length)
                    return new Component(this, key, 7, lNominals[kMax], lValues[kMax]);
            } catch (NumberFormatException exception) {
            }
        }

        return null;
    }

    /**
     * Lists every component, or a single no-solution entry when the design holds a negative value.
     */
    @Override
    public final ArrayList listProperties(boolean preview) {
        ArrayList properties = new ArrayList();

        // All capacitors come first, then all inductors. i is incremented inside the label
        // computation, so labels run 1..n while i − 1 indexes the slot.
        if (allValuesPositive()) {
            for (int i = 0; i < cNominals.length; ) {
                final String idx = Integer.toString(++i);
                properties.add(new Component(this, "C" + idx, 4, cNominals[i - 1], cValues[i - 1]));
            }

            for (int i = 0; i < lNominals.length; ) {
                final String idx = Integer.toString(++i);
                properties.add(new Component(this, "L" + idx, 7, lNominals[i - 1], lValues[i - 1]));
            }
        } else {
            // no solution message
            properties.add(new Component(this, "I", -49, TheApp.loadString(R.string.SchNoSolution)));
        }

        return properties;
    }

    /**
     * Extra result rows shown beside the component list.
     */
    @Override
    public final ArrayList listElements(boolean preview) {
        // criticalQ is assigned only for odd orders, so even orders list nothing.
        ArrayList elements = new ArrayList();

        // quality factor
        if ((order & 1) != 0)
            elements.add(new StringPair(TheApp.loadString(R.string.FltCriticalQ),
                    UnitFormatter.formatScientific(criticalQ)));

        return elements;
    }

    @Override
    public final float[][] getPoints() {
        // A new constant array on each call with seven rows, the fifth holding two entries; it
        // reads no field.
        return new float[][]{{1f}, {1f}, {1f}, {1f}, {1f, 1f}, {1f}, {1f}};
    }

    @Override
    public final ArrayList listChildren(boolean preview) {
        // Each topology has its own drawer, and all of them read the working arrays, so computeAll
        // must have run for the current properties.
        switch (topology) {
            case SeriesSingleEnded:
                return seriesSchematic();
            case SeriesBalanced:
                return seriesBalancedSchematic();
            case ShuntSingleEnded:
                return shuntSchematic();
            case ShuntBalanced:
                return shuntBalancedSchematic();
            default:
                return defaultSchematic();
        }
    }

    /**
     * Rebuilds nominal and working arrays from scratch, so any earlier sweepAll rounding or
     * setSweep edits are lost. Order parity picks the builder: 5 uses buildPrototypeLadderC, 6
     * uses buildPrototypeLadderB.
     */
    @Override
    public void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        // select the prototype by the parity of the order
        if ((order & 1) == 1)
            buildPrototypeLadderC();
        else
            buildPrototypeLadderB();

        // Balanced scaling applies only to a design that passed the sign check; the single-ended
        // topologies match no case and stay as built.
        if (allValuesPositive()) {
            // balanced forms: capacitors doubled, inductors halved
            switch (topology) {
                case SeriesBalanced: {
                    int m = halfOrder();
                    // SeriesBalanced scales slots from 2·half to the end, the series chain.
                    // ShuntBalanced below scales slots 0 to 2·half − 1, the resonator pairs. A 1.0
                    // inductance becomes 0.5 and a 1.0 capacitance 2.0, and getCircuit undoes
                    // exactly these slots.
                    for (int j = m << 1, k = lValues.length; j < k; ++j) {
                        cNominals[j] *= 2d;
                        cValues[j] *= 2d;
                        lNominals[j] *= 0.5d;
                        lValues[j] *= 0.5d;
                    }
                }
                break;

                case ShuntBalanced: {
                    int m = halfOrder();
                    // Scales only the pair slots, leaving the rail-to-rail shunt branches as
                    // computed.
                    for (int j = 0, k = m << 1; j < k; ++j) {
                        cNominals[j] *= 2d;
                        cValues[j] *= 2d;
                        lNominals[j] *= 0.5d;
                        lValues[j] *= 0.5d;
                    }
                }
                break;
            }
        } else {
            // mark the solution as invalid
            for (int j = 0, k = cNominals.length; j < k; ++j)
                cNominals[j] = cValues[j] = -1d;

            // -1 in every slot keeps allValuesPositive false, so getCircuit and listProperties
            // report no solution until a later computeAll succeeds.
            for (int j = 0, k = lNominals.length; j < k; ++j)
                lNominals[j] = lValues[j] = -1d;
        }
    }

    /**
     * No key can be set directly; every call throws.
     */
    @Override
    public final void setValue(String key, double value) throws CalcException {
        throw new CalcException();
    }

    /**
     * Changes one working value by key, checked against its nominal.
     */
    @Override
    public final void setSweep(String key, double value, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
        // Accepts a working value from 0.9 to 1.1 times the nominal. With nominal 10, a value of
        // 11.5 gives a ratio of 1.15 and throws, citing the limit 11; a value of 9.5 is stored.
        // Only the working array changes.
        if (key.startsWith("C")) {
            // C1..n
            try {
                final int kMax = Integer.parseInt(key.substring(1)) - 1;
                if (kMax < cNominals.length) {
                    // The message carries the limit itself, the nominal times 1.1, formatted as a
                    // capacitance.
                    if (value / cNominals[kMax] > 1.1d)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatFarad(cNominals[kMax] * 1.1)));

                    if (value / cNominals[kMax] < 0.9d)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatFarad(cNominals[kMax] * 0.9)));

                    // Nominals stay untouched, so sweepAll or computeAll will later overwrite this
                    // edit.
                    cValues[kMax] = value;
                }
            } catch (NumberFormatException exception) {
            }
            // Returns silently for an unparsable suffix or an index at or beyond the array length;
            // such keys raise no error.
            return;
        }

        // Inductors follow the same 0.9 to 1.1 rule, with the limits formatted as inductances.
        if (key.startsWith("L")) {
            // L1..n
            try {
                final int kMax = Integer.parseInt(key.substring(1)) - 1;
                if (kMax < lNominals.length) {
                    if (value / lNominals[kMax] > 1.1d)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatHenry(lNominals[kMax] * 1.1)));

                    if (value / lNominals[kMax] < 0.9d)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(lNominals[kMax] * 0.9)));

                    lValues[kMax] = value;
                }
            } catch (NumberFormatException exception) {
            }
        }
    }

    /**
     * Nominal values are kept and only the working values are rounded. Capacitors are rounded to
     * the series in cSeries, inductors to the one in lSeries.
     */
    @Override
    public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        // round the nominal values to the given standard series

        for (int j = 0, k = cValues.length; j < k; ++j)
            cValues[j] = ESeries.roundToNearest(cNominals[j], cSeries);

        // Each working value is recomputed from its nominal, so setSweep edits made before this
        // call are replaced.
        for (int j = 0, k = lValues.length; j < k; ++j)
            lValues[j] = ESeries.roundToNearest(lNominals[j], lSeries);
    }

    /**
     * Reads the settings and reallocates the arrays for the new order; computeAll must follow
     * before any array reader.
     */
    @Override
    public final void loadProperties(ParamMap props) throws CalcException {
        // F and B are multiplied by 1E6, so an input of 1 is stored as 1E6 and later becomes
        // 2π·1E6 in the builders.
        centerFreq = props.getDouble("F") * 1E6;
        bandwidth = props.getDouble("B") * 1E6;
        ripple = props.getDouble("RdB");
        attenuation = props.getDouble("A");
        order = (Integer) props.getRaw("O");
        terminationR = props.getDouble("Z");
        topology = (Topology) props.getRaw("I");
        filterType = (FilterType) props.getRaw("D");

        // The check runs after all scalar fields are already updated but before the arrays are
        // reallocated, so a rejected load leaves the new settings beside the old arrays.
        if (attenuation <= ripple)
            throw new CalcException(TheApp.loadString(R.string.FltExAttRej));

        // Length is half + order: 2·half slots for the pairs plus order − half for the chain or
        // branches. Order 5 gives 7 and order 6 gives 9. The new arrays hold zeros until
        // computeAll fills them.
        lNominals = new double[halfOrder() + order];
        cNominals = new double[halfOrder() + order];
        lValues = new double[lNominals.length];
        cValues = new double[cNominals.length];
    }

    /**
     * toString returns the digit label, so string conversion gives 1 to 4 rather than the constant
     * name.
     */
    enum FilterType {
        Type1("1"), Type2("2"), Type3("3"), Type4("4");

        private final String label;

        FilterType(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * Each constant's label comes from a string resource, returned unchanged by toString.
     */
    enum Topology {
        SeriesSingleEnded(R.string.FltInSeriesSE), ShuntSingleEnded(R.string.FltInShuntSE), SeriesBalanced(R.string.FltInSeriesBal), ShuntBalanced(R.string.FltInShuntBal);

        private final String label;

        Topology(int resourceIdx) {
            // The label is loaded once per constant when the enum is first initialized, so TheApp
            // must be able to load strings by then.
            label = TheApp.loadString(resourceIdx);
        }

        @Override
        public final String toString() {
            return label;
        }
    }
}
