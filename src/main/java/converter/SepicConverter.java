/*
 * Sizes a dual-output SEPIC stage built around a switching IC chosen from a parts file, in one of
 * three inductor arrangements picked by CouplingMode. loadProperties checks the entered limits and
 * picks the switching frequency. computeAll then resets the results and runs the feedback steps
 * from FeedbackTuner. Next it runs computeInductorLimits to bound and pick L1 and L2, and
 * computeInductors to find ripple, currents and minimum capacitors. Last it rounds the capacitors
 * up to table values and sets rippleVoltage and the crossover limit. setSweep and sweepAll redo
 * part of this after one component is edited, never letting a capacitor drop below its earlier
 * value. The listing and layout methods only read the shared fields, where -1 or 0 marks a result
 * that is cleared.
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
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Dual-output SEPIC converter (Single-Ended Primary Inductor Converter)
 * with coupled or uncoupled inductors.
 */
final class SepicConverter extends FeedbackTuner {
    /**
     * Each constant keeps its resource text and returns it from toString, so a constant shows that
     * text wherever it is turned into a string, such as the "L" choice the constructor registers
     * with CouplingMode.values().
     */
    enum CouplingMode {
        Coupled(R.string.PwrConvInSepicCoupled),
        Uncoupled(R.string.PwrConvInSepicDoubleUncoupled),
        CoupledL2(R.string.PwrConvInSepicCoupledL2);

        private final String label;
        /**
         * The label is loaded once, when the enum class initializes, so TheApp must already be
         * able to load strings by the first use of this enum.
         */
        CouplingMode(int resId) { label = TheApp.loadString(resId); }
        @Override
        public final String toString() { return label; }
    }

    /**
     * Replaced by loadProperties from the "L" parameter; it picks the equivalent-inductance
     * formula, the inductor split, the extra listing rows and which of the three schematic layouts
     * listChildren returns.
     */
    private CouplingMode couplingMode = CouplingMode.Coupled;
    /**
     * Enters the formulas as (2 - K) and (1 - K); setSweep accepts only values from 0 to 1 for it
     * and then reruns computeAll.
     */
    private double couplingFactor = 0.99;     // K factor of coupled inductors
    /**
     * Added to targetVout in dutyCycleAt, minOutputVoltage and the load checks; setSweep on "D1"
     * or "D2" limits it to 0..1 and reruns computeAll.
     */
    private double diodeFraction = 0.5;       // diode forward voltage
    /**
     * Each bound is -1 while nothing is computed or when computeInductorLimits finds no inductance
     * that meets both ripple limits; setSweep checks user entries against these bounds.
     */
    private double l1Min = -1, l1Max = -1;    // allowed range for L1
    private double l2Min = -1, l2Max = -1;    // allowed range for L2
    /**
     * Only computeInductors sets it; in Coupled mode dcCapacitance can end up larger, and setSweep
     * checks a user Cdc only against this floor.
     */
    private double cdcMin = -1;               // minimum Cdc
    /**
     * updateRipple sets it to vinMax plus half-cycle ripple across Cdc; minOutputVoltage and the
     * Cdc voltage rating build on it.
     */
    private double rippleVoltage = 0;         // peak voltage across Cdc
    /**
     * Starts at -1; computeInductorLimits picks it from the inductor table, and setSweep and
     * sweepAll later snap it back inside [l1Min, l1Max].
     */
    private double l1Current = -1;            // calculated L1 inductance
    private double l2Current = -1;            // calculated L2 inductance
    /**
     * Starts at -1 and becomes the table value chosen for Cdc; resonantFrequency and updateRipple
     * read it.
     */
    private double dcCapacitance = -1;        // calculated Cdc value

    /**
     * Registers the user inputs under the keys that loadProperties reads back: "IC", "L", the
     * input range, "Vout", "Iout", "Fsw" in kHz and the two ripple limits in percent.
     */
    SepicConverter(int type) {
        super(ConverterType.SepicDualConv, type);
        AbstractMap props = getPropertySet();
        // The "IC" choice gets part[0] and the whole array returned for the parts file that
        // loadProperties later searches with SwitchSpec.load.
        String[] part = SwitchSpec.findParts("boost_sepic_sw.txt",
            true, false, 0, 0, 0, 0, 0);
        props.put("IC", new Message(5, R.string.PwrInIC, part[0], part));
        props.put("L", new Message(5, R.string.PwrConvInSepicL, couplingMode, CouplingMode.values()));
        props.put("Vinmin", new Message(3, R.string.PwrInVinMin, "8", 0.1, 10000.0));
        props.put("Vinmax", new Message(3, R.string.PwrInVinMax, "10", 0.1, 10000.0));
        props.put("Vout", new Message(3, R.string.PwrInVoutD, "5", 0.1, 10000.0));
        // The default is resource text, not a number; loadProperties reads this entry with
        // getDoubleOr and a -1 fallback, and a negative value skips the current check and the
        // switch-current clamp.
        props.put("Iout", new Message(3, R.string.PwrInIout, TheApp.loadString(R.string.WzdInMax), 0.001, 100.0));
        // Like "Iout", the default here is text; a fallback of -1 times 1e3 is not positive, which
        // makes loadProperties pick the frequency itself.
        props.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.loadString(R.string.WzdInAuto), 10.0, 10000.0));
        // Both limits are percentages of switch current; loadProperties divides them by 100 and
        // requires dImin to be strictly below dImax.
        props.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1.0, 100.0));
        props.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1.0, 100.0));
    }

    /**
     * Compute valid ranges for input/output inductors.
     */
    private void computeInductorLimits(double[] inductorTable) {
        // Finds an inductance window that meets both ripple ratios at each end of the input range,
        // doubles it into per-inductor bounds, and picks a starting L1 and L2 from the midpoint
        // rounded to inductorTable. When the window is empty, every bound and value is set to -1.
        double ipri, isec;
        final SwitchSpec spec = tuneParams;
        // A missing or zero efficiency in the part data falls back to 80 %, the same default that
        // computeInductors, listElements and loadProperties use.
        double efficiency = spec.efficiency > 0 ? spec.efficiency : 0.8;
        double iSwitch = spec.iSwitch;
        // The duty at the lowest input is the largest, since dutyCycleAt falls as the input rises.
        double dOn = dutyCycleAt(vinMin);

        // Limit the switch current to what the requested output current needs
        if (vLimitLow > 0) {
            // vLimitLow holds the requested output current, or -1 when none was entered. With 0.5
            // A, efficiency 0.8 and dOn 0.423, the limit is 1.0 / (0.8 * 0.577) = 2.17 A, so a 3 A
            // switch is sized as a 2.17 A one.
            isec = vLimitLow * 2;
            iSwitch = Math.min(iSwitch, isec / (efficiency * (1 - dOn)));
        }
        // Inductance bounds from the ripple limits at minimum and maximum input voltage
        double onVoltage = vinMin - spec.switchDrop;
        // ipri here is on-voltage times duty; dividing it by spikeLimitV, a ripple ratio and the
        // switch current gives an inductance.
        ipri = onVoltage * dOn;
        // The larger of the ripple bound and the 0.56 term sets the smallest allowed inductance.
        double inductanceMin = Math.max(ipri / (spikeLimitV * maxRippleRatio * iSwitch), onVoltage * (2 * dOn - 1) / (spikeLimitV * 0.56 * iSwitch * (1 - dOn)));

        // The smaller ripple ratio gives the larger inductance, and loadProperties ensures
        // minRippleRatio < maxRippleRatio.
        double inductanceMax = ipri / (spikeLimitV * minRippleRatio * iSwitch);
        // The same bounds are taken at vinMax and intersected with the ones at vinMin. With vinMin
        // 8 V, vinMax 10 V, Vout 5 V, diode 0.5 V, switch drop 0.5 V, 500 kHz, 2 A and ratios 0.06
        // and 0.33, the window is 10.6 µH to 52.9 µH.
        dOn = dutyCycleAt(vinMax);
        onVoltage = vinMax - spec.switchDrop;
        ipri = onVoltage * dOn;
        inductanceMin = Math.max(Math.max(inductanceMin, ipri / (spikeLimitV * maxRippleRatio * iSwitch)), onVoltage * (2 * dOn - 1) / (spikeLimitV * 0.56 * iSwitch * (1 - dOn)));
        inductanceMax = Math.min(inductanceMax, ipri / (spikeLimitV * minRippleRatio * iSwitch));
        // An empty window leaves l1Current and l2Current at -1, which makes the next
        // computeInductors call clear all results.
        if (inductanceMin > inductanceMax) {
            // No inductance meets both ripple limits
            l1Min = l1Max = l2Min = l2Max = l1Current = l2Current = -1;
            return;
        }
        // Bounds for the single inductors
        ipri = inductanceMin * 2;
        double ilMax = inductanceMax * 2;
        l1Min = ipri;
        l1Max = ilMax;

        switch (couplingMode) {
            case Coupled:
                // Both bounds are scaled by (2 - K): with K 0.99 the example L2 range becomes 21.3
                // µH to 106.9 µH. The two windings then take one shared value.
                ipri *= 2 - couplingFactor;
                ilMax *= 2 - couplingFactor;
                l2Min = ipri;
                l2Max = ilMax;
                // The midpoint of the L2 range is rounded to the nearest table value, capped at
                // l2Max, and then raised to at least l2Min.
                ipri = (ipri + ilMax) * 0.5;
                ipri = ESeries.roundToNearest(ipri, inductorTable);
                ipri = Math.min(ipri, ilMax);
                l1Current = Math.max(ipri, l2Min);
                l2Current = l1Current;
                break;
            case CoupledL2:
                // This arrangement uses the L1 bounds unchanged for L2 and also gives both
                // inductors one shared value.
                l2Min = ipri;
                l2Max = ilMax;
                ipri = (ipri + ilMax) * 0.5;
                ipri = ESeries.roundToNearest(ipri, inductorTable);
                ipri = Math.min(ipri, ilMax);
                l1Current = Math.max(ipri, l2Min);
                l2Current = l1Current;
                break;
            case Uncoupled:
                // L2 gets twice the L1 range; L1 takes the midpoint rounded and clamped to its own
                // range.
                l2Min = ipri * 2;
                l2Max = ilMax * 2;
                ipri = (ipri + ilMax) * 0.5;
                l1Current = Math.max(Math.min(ESeries.roundToNearest(ipri, inductorTable), ilMax), l1Min);
                // L2 starts from twice the unrounded L1 midpoint and is then rounded and clamped
                // to the L2 range, so it need not be exactly 2 * L1.
                ipri += ipri;
                ipri = ESeries.roundToNearest(ipri, inductorTable);
                ipri = Math.min(ipri, l2Max);
                l2Current = Math.max(ipri, l2Min);
                break;
        }
    }

    /**
     * Upper limit for the loop crossover frequency.
     */
    private double ripplePeakLimit(double currentLimit) {
        // The result is the smallest of iLoad / 12 and one sixth of the smaller of the given
        // frequency and the Cdc resonance. iLoad holds the switching frequency set by
        // loadProperties. With 500 kHz, a 120 kHz RHP zero and a 30 kHz resonance, the limit is
        // min(41.7 kHz, 5 kHz) = 5 kHz.
        return Math.min(iLoad / 12, Math.min(currentLimit, resonantFrequency()) / 6);
    }

    /**
     * Rating of Cdc to withstand ripple current.
     */
    private double dcRippleCurrentRating() {
        // 1.3 * vOutLow, scaled by the square root of (targetVout + getDefaultDuty()) / vinMin,
        // then rounded up to two significant digits.
        return UnitFormatter.roundUpSignificant(1.3 * vOutLow
            * Math.sqrt((targetVout + getDefaultDuty()) / vinMin), 2);
    }

    /**
     * Rating of Cdc to withstand voltage.
     */
    private double dcVoltageRating() {
        // 20 % over rippleVoltage, rounded up to two significant digits: a rippleVoltage of 10.3 V
        // gives 12.36 V, which rounds up to 13 V.
        return UnitFormatter.roundUpSignificant(rippleVoltage * 1.2, 2);
    }

    /**
     * Rating of Cin to withstand ripple current.
     */
    private double cinRippleCurrentRating() {
        // spikeLimitI is the peak-to-peak ripple current; dividing by sqrt(12) gives the RMS value
        // of a triangle wave, and 1.3 adds margin. With 0.6 A the rating is 0.173 * 1.3 = 0.225 A,
        // which rounds up to 0.23 A.
        return UnitFormatter.roundUpSignificant(1.3 * spikeLimitI / Math.sqrt(12), 2);
    }

    /**
     * Maximum ESR for Cin.
     */
    private double cinEsr() {
        // The reactance of cinValue at spikeLimitV: 10 µF at 500 kHz gives 1 / (2π * 5) = 0.032 Ω.
        return 1.0 / (2.0 * Math.PI * spikeLimitV * cinValue);
    }

    /**
     * Schematic layout for independent L1, L2 and L3 (uncoupled).
     */
    static ArrayList schematicLayoutC() {
        // Builds the Uncoupled drawing with separate L1, L2 and L3. Unlike the other two layouts,
        // this one has package visibility. The list mixes shapes, lines, junctions and labels in
        // the order they are added.
        final ArrayList<Object> items = new ArrayList<>();
        // Each PropertySpec pairs a rating caption with an x and y offset from its part.
        final CompositeShape.PropertySpec[] cinLabels = new CompositeShape.PropertySpec[] {
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -40),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -60),
        };

        // IC
        items.add(new CompositeShape(200, 50, Shape.icBlock, "U1", 50, 160, 150, -100));
        items.add(new CompositeShape(150, 175, Shape.resistorVertical, "Ren1", -70, -25, -20, -50, 1));   // Ren1
        items.add(new CompositeShape(150, 75, Shape.resistorVertical, "Ren2", -70, -25, -20, -50, 1));    // Ren2
        items.add(new CompositeShape(600, 175, Shape.resistorVertical, "Rfb1", 20, -25, 20, -50));        // Rfb1
        items.add(new CompositeShape(600, 75, Shape.resistorVertical, "Rfb2", 20, -25, 20, -50));         // Rfb2
        items.add(new CompositeShape(450, 75, Shape.resistorVertical, "Rt", 20, -25, 20, -50));           // Rt
        items.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin", -40, 0, 10, 0, cinLabels)); // Cin
        // Both capacitor symbols share the id "Cdc", as the two output capacitors share "Cout", so
        // both draw from the one Cdc or Cout entry that findProperty and listProperties return.
        items.add(new CompositeShape(400, 300, Shape.capacitorVertical, "Cdc", -10, 30, -10, -45, new CompositeShape.PropertySpec[] { // Cdc (upper)
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), -10, -70),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), -10, -90),
        }));
        items.add(new CompositeShape(400, 500, Shape.capacitorVertical, "Cdc", -10, 30, -10, -45, new CompositeShape.PropertySpec[] { // Cdc (lower)
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), -10, -70),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), -10, -90),
        }));
        items.add(new CompositeShape(650, 275, Shape.capacitorVertical, "Cout", 10, 0, 10, -40, new CompositeShape.PropertySpec[] { // Cout (upper)
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25, -20),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -100),
        }));
        items.add(new CompositeShape(650, 475, Shape.capacitorVertical, "Cout", 10, 0, 10, -40, new CompositeShape.PropertySpec[] { // Cout (lower)
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25, -20),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -100),
        }));
        // L1, L2 and L3 use the primary, secondary and tertiary inductor shapes; findProperty
        // returns the l2Current value for both "L2" and "L3".
        items.add(new CompositeShape(250, 300, Shape.inductorPrimary, "L1", 0, 30, 30, 30));            // L1
        items.add(new CompositeShape(525, 500, Shape.inductorSecondary, "L2", 0, 30, 30, 30));          // L2
        items.add(new CompositeShape(500, 275, Shape.inductorTertiary, "L3", -30, -200, 0, -200));      // L3
        items.add(new CompositeShape(500, 475, Shape.diodeVertical, "D1", 20, -20, 10, -60, new CompositeShape.PropertySpec[] {    // D1
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 20, -40),
        }));
        items.add(new CompositeShape(550, 300, Shape.diode, "D2", 0, -40, 10, 45, 2, new CompositeShape.PropertySpec[] {    // D2
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 0, 25),
        }));
        // Ground symbols are placed by coordinates only and carry no id.
        items.add(new CompositeShape(50, 225, Shape.ground));
        items.add(new CompositeShape(300, 0, Shape.ground));
        items.add(new CompositeShape(500, 150, Shape.ground));
        items.add(new CompositeShape(500, 425, Shape.ground));
        items.add(new CompositeShape(650, 225, Shape.ground));
        items.add(new CompositeShape(650, 425, Shape.ground));
        // A Line takes its x values and y values as two parallel arrays; this one runs through
        // (0,300), (225,300) and (225,250).
        items.add(new Line(new float[]{0, 225, 225}, new float[]{300, 300, 250}));
        items.add(new Line(new float[]{600, 600, 750}, new float[]{200, 300, 300}));
        items.add(new Line(new float[]{650, 750}, new float[]{500, 500}));
        items.add(new Line(new float[]{450, 525}, new float[]{300, 300}));
        items.add(new Line(new float[]{450, 500}, new float[]{500, 500}));
        items.add(new Line(new float[]{150, 150}, new float[]{200, 300}));
        items.add(new Line(new float[]{375, 375}, new float[]{250, 500}));
        items.add(new Line(new float[]{450, 475, 475, 600}, new float[]{150, 150, 100, 100}));
        items.add(new Line(new float[]{150, 600}, new float[]{0, 0}));
        // Junction dots mark the points where three or more wires meet.
        items.add(new Junction(50, 300));
        items.add(new Junction(150, 300));
        items.add(new Junction(150, 100));
        items.add(new Junction(225, 300));
        items.add(new Junction(375, 300));
        items.add(new Junction(500, 300));
        items.add(new Junction(500, 500));
        items.add(new Junction(600, 300));
        items.add(new Junction(650, 300));
        items.add(new Junction(650, 500));
        items.add(new Junction(600, 100));
        items.add(new Junction(300, 0));
        items.add(new Junction(450, 0));

        // Labels
        items.add(new TextLabel("Vi", 10, 310));
        items.add(new TextLabel("Vo", 650, 330));
        items.add(new TextLabel("Io", 650, 310));
        items.add(new TextLabel("NVo", 650, 530));
        items.add(new TextLabel("Io", 650, 510));
        items.add(new TextLabel("Ien", 130, 100, 9));
        items.add(new TextLabel("Ifb", 620, 100, 8));
        items.add(new TextLabel("Ven", 100, -75));
        items.add(new TextLabel("Fsw", 350, -75));
        items.add(new TextLabel("L", 100, -100));
        items.add(new TextLabel("Ip", 100, -125));
        items.add(new TextLabel("Ir", 350, -125));
        items.add(new TextLabel("Vu", 750, -25, 1));
        return items;
    }

    /**
     * Schematic layout for L1 and L2, coupled.
     */
    private static ArrayList schematicLayoutA() {
        // Builds the Coupled drawing with two horizontal inductors, two Cdc symbols and a framed
        // "K" label; this layout places the Rfb resistors at x 550 rather than 600.
        final ArrayList<Object> items = new ArrayList<>();
        final CompositeShape.PropertySpec[] cinLabels = new CompositeShape.PropertySpec[] {
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -40),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -60),
        };

        // IC
        items.add(new CompositeShape(200, 50, Shape.icBlock, "U1", 50, 160, 150, -100));
        items.add(new CompositeShape(150, 175, Shape.resistorVertical, "Ren1", -70, -25, -20, -50, 1));   // Ren1
        items.add(new CompositeShape(150, 75, Shape.resistorVertical, "Ren2", -70, -25, -20, -50, 1));    // Ren2
        items.add(new CompositeShape(550, 175, Shape.resistorVertical, "Rfb1", 20, -25, 20, -50));        // Rfb1
        items.add(new CompositeShape(550, 75, Shape.resistorVertical, "Rfb2", 20, -25, 20, -50));         // Rfb2
        items.add(new CompositeShape(450, 75, Shape.resistorVertical, "Rt", 20, -25, 20, -50));           // Rt
        items.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin", -40, 0, 10, 0, cinLabels)); // Cin
        items.add(new CompositeShape(425, 250, Shape.capacitorVertical, "Cdc", -10, 30, -10, -40, new CompositeShape.PropertySpec[] { // Cdc (upper)
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), -10, -60),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), -10, -80),
        }));
        items.add(new CompositeShape(325, 450, Shape.capacitorVertical, "Cdc", -10, 35, -10, -40, new CompositeShape.PropertySpec[] { // Cdc (lower)
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), -10, -80),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), -10, -100),
        }));
        items.add(new CompositeShape(650, 275, Shape.capacitorVertical, "Cout", 10, 0, 10, -40, new CompositeShape.PropertySpec[] { // Cout (upper)
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25, -20),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -100),
        }));
        items.add(new CompositeShape(650, 550, Shape.capacitorVertical, "Cout", 10, 0, 10, -40, new CompositeShape.PropertySpec[] { // Cout (lower)
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25, -20),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -80),
        }));
        // Two plain horizontal inductors are drawn here; the coupling shows only through the "K"
        // label.
        items.add(new CompositeShape(400, 575, Shape.inductorHorizontal, "L1", -10, 10, 20, 10));     // L1
        items.add(new CompositeShape(400, 400, Shape.inductorHorizontal, "L2", -10, 10, 20, 10));     // L2
        items.add(new CompositeShape(500, 475, Shape.diode, "D1", 0, 45, -20, 25, new CompositeShape.PropertySpec[] {    // D1
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 0, -40),
        }));
        items.add(new CompositeShape(500, 300, Shape.diode, "D2", 0, -40, -20, 30, new CompositeShape.PropertySpec[] {    // D2
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40, 10),
        }));
        items.add(new CompositeShape(50, 225, Shape.ground));
        items.add(new CompositeShape(300, 0, Shape.ground));
        items.add(new CompositeShape(500, 400, Shape.ground));
        items.add(new CompositeShape(650, 225, Shape.ground));
        items.add(new CompositeShape(650, 475, Shape.ground));
        items.add(new Line(new float[]{0, 225}, new float[]{300, 300}));
        items.add(new Line(new float[]{225, 225, 375}, new float[]{250, 575, 575}));
        items.add(new Line(new float[]{225, 375}, new float[]{400, 400}));
        items.add(new Line(new float[]{550, 550, 750}, new float[]{200, 300, 300}));
        items.add(new Line(new float[]{475, 750}, new float[]{575, 575}));
        items.add(new Line(new float[]{475, 475}, new float[]{250, 300}));
        items.add(new Line(new float[]{375, 475, 475}, new float[]{450, 450, 475}));
        items.add(new Line(new float[]{150, 150}, new float[]{200, 300}));
        items.add(new Line(new float[]{375, 375}, new float[]{300, 250}));
        items.add(new Line(new float[]{375, 300, 300, 400}, new float[]{475, 475, 250, 250}));
        items.add(new Line(new float[]{450, 475, 475, 550}, new float[]{150, 150, 100, 100}));
        items.add(new Line(new float[]{475, 500}, new float[]{400, 400}));
        items.add(new Line(new float[]{150, 550}, new float[]{0, 0}));
        items.add(new Line(new float[]{550, 650, 650}, new float[]{475, 475, 500}));
        items.add(new Junction(50, 300));
        items.add(new Junction(150, 300));
        items.add(new Junction(150, 100));
        items.add(new Junction(225, 300));
        items.add(new Junction(225, 400));
        items.add(new Junction(300, 450));
        items.add(new Junction(375, 250));
        items.add(new Junction(475, 300));
        items.add(new Junction(475, 475));
        items.add(new Junction(550, 300));
        items.add(new Junction(650, 300));
        items.add(new Junction(650, 475));
        items.add(new Junction(650, 575));
        items.add(new Junction(550, 100));
        items.add(new Junction(300, 0));
        items.add(new Junction(450, 0));

        // Frame around the coupling label
        items.add(new Line(Shape.colorTertiary, 0.1f, new float[] { 90, 90,
            210, 210, 90 }, new float[] { 415,
            455, 455, 415, 415 }));
        // Placed inside the tertiary-color frame drawn just above; findProperty and listProperties
        // supply the coupling factor for this id.
        items.add(new TextLabel("K", 100, 425));

        // Labels
        items.add(new TextLabel("Vi", 10, 310));
        items.add(new TextLabel("Vo", 650, 330));
        items.add(new TextLabel("Io", 650, 310));
        items.add(new TextLabel("NVo", 650, 605));
        items.add(new TextLabel("Io", 650, 585));
        items.add(new TextLabel("Ien", 130, 100, 9));
        items.add(new TextLabel("Ifb", 570, 100, 8));
        items.add(new TextLabel("Ven", 100, -75));
        items.add(new TextLabel("Fsw", 350, -75));
        items.add(new TextLabel("L", 100, -100));
        items.add(new TextLabel("Ip", 100, -125));
        items.add(new TextLabel("Ir", 350, -125));
        items.add(new TextLabel("Vu", 750, -25, 1));
        return items;
    }

    /**
     * Schematic layout for coupled inductors with a separate L2.
     */
    private static ArrayList schematicLayoutB() {
        // Builds the CoupledL2 drawing: L1 uses the primary inductor shape, L2 is a separate
        // horizontal inductor, and there is a single Cdc and no "K" label.
        final ArrayList<Object> items = new ArrayList<>();
        final CompositeShape.PropertySpec[] cinLabels = new CompositeShape.PropertySpec[] {
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -40),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -60),
        };

        // IC
        items.add(new CompositeShape(200, 50, Shape.icBlock, "U1", 50, 160, 150, -100));
        items.add(new CompositeShape(150, 175, Shape.resistorVertical, "Ren1", -70, -25, -20, -50, 1));   // Ren1
        items.add(new CompositeShape(150, 75, Shape.resistorVertical, "Ren2", -70, -25, -20, -50, 1));    // Ren2
        items.add(new CompositeShape(550, 175, Shape.resistorVertical, "Rfb1", 20, -25, 20, -50));        // Rfb1
        items.add(new CompositeShape(550, 75, Shape.resistorVertical, "Rfb2", 20, -25, 20, -50));         // Rfb2
        items.add(new CompositeShape(450, 75, Shape.resistorVertical, "Rt", 20, -25, 20, -50));           // Rt
        items.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin", -40, 0, 10, 0, cinLabels)); // Cin
        items.add(new CompositeShape(425, 300, Shape.capacitorVertical, "Cdc", -10, 30, -10, -40, new CompositeShape.PropertySpec[] { // Cdc
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), -10, -60),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), -10, -80),
        }));
        items.add(new CompositeShape(650, 275, Shape.capacitorVertical, "Cout", 10, 0, 10, -40, new CompositeShape.PropertySpec[] { // Cout (upper)
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25, -20),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -100),
        }));
        items.add(new CompositeShape(650, 525, Shape.capacitorVertical, "Cout", 10, 0, 10, -40, new CompositeShape.PropertySpec[] { // Cout (lower)
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25, -20),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60),
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -100),
        }));
        items.add(new CompositeShape(250, 300, Shape.inductorPrimary, "L1", 0, 30, 30, 30));          // L1
        // In this layout L2 stands alone, while L1 keeps the primary winding shape.
        items.add(new CompositeShape(400, 500, Shape.inductorHorizontal, "L2", -10, 10, 20, 10));               // L2
        // D1 is drawn with the reversed diode shape, so its pin placement differs from layouts A
        // and C.
        items.add(new CompositeShape(500, 550, Shape.diodeReversed, "D1", -55, 30, -20, 30, new CompositeShape.PropertySpec[] {    // D1
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 30, 10),
        }));
        items.add(new CompositeShape(500, 300, Shape.diode, "D2", 0, -40, -20, 45, new CompositeShape.PropertySpec[] { // D2
            new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 0, 25),
        }));
        items.add(new CompositeShape(50, 225, Shape.ground));
        items.add(new CompositeShape(300, 0, Shape.ground));
        items.add(new CompositeShape(375, 400, Shape.ground));
        items.add(new CompositeShape(500, 475, Shape.ground));
        items.add(new CompositeShape(650, 225, Shape.ground));
        items.add(new CompositeShape(650, 475, Shape.ground));
        items.add(new Line(new float[]{0, 225, 225}, new float[]{300, 300, 250}));
        items.add(new Line(new float[]{550, 550, 750}, new float[]{200, 300, 300}));
        items.add(new Line(new float[]{550, 750}, new float[]{550, 550}));
        items.add(new Line(new float[]{475, 475}, new float[]{300, 400}));
        items.add(new Line(new float[]{150, 150}, new float[]{200, 300}));
        items.add(new Line(new float[]{375, 375, 400}, new float[]{250, 300, 300}));
        items.add(new Line(new float[]{375, 375, 475}, new float[]{500, 550, 550}));
        items.add(new Line(new float[]{450, 475, 475, 550}, new float[]{150, 150, 100, 100}));
        items.add(new Line(new float[]{475, 500, 500}, new float[]{500, 500, 475}));
        items.add(new Line(new float[]{150, 550}, new float[]{0, 0}));
        items.add(new Junction(50, 300));
        items.add(new Junction(150, 300));
        items.add(new Junction(150, 100));
        items.add(new Junction(225, 300));
        items.add(new Junction(375, 300));
        items.add(new Junction(475, 300));
        items.add(new Junction(550, 300));
        items.add(new Junction(650, 300));
        items.add(new Junction(650, 550));
        items.add(new Junction(550, 100));
        items.add(new Junction(300, 0));
        items.add(new Junction(450, 0));

        // Labels
        items.add(new TextLabel("Vi", 10, 310));
        items.add(new TextLabel("Vo", 650, 330));
        items.add(new TextLabel("Io", 650, 310));
        items.add(new TextLabel("NVo", 650, 580));
        items.add(new TextLabel("Io", 650, 560));
        items.add(new TextLabel("Ien", 130, 100, 9));
        items.add(new TextLabel("Ifb", 570, 100, 8));
        items.add(new TextLabel("Ven", 100, -75));
        items.add(new TextLabel("Fsw", 350, -75));
        items.add(new TextLabel("L", 100, -100));
        items.add(new TextLabel("Ip", 100, -125));
        items.add(new TextLabel("Ir", 350, -125));
        items.add(new TextLabel("Vu", 750, -25, 1));
        return items;
    }

    /**
     * Average diode current rating.
     * Also used for D2 (same as D1).
     */
    private double diodeAvgCurrent() {
        // 1.3 times the output current estimate in vOutLow, rounded up to two significant digits.
        return UnitFormatter.roundUpSignificant(1.3 * vOutLow, 2);
    }

    /**
     * Diode peak current rating.
     */
    private double diodePeakCurrent() {
        // 65 % of the part's switch current limit; unlike the other ratings, it is not rounded.
        return tuneParams.iSwitch * 0.65;
    }

    /**
     * Diode reverse voltage.
     * Also used for D2, which has the same rating as D1.
     */
    private double diodeReverseVoltage() {
        // The same figure as the switch voltage rating.
        return switchVoltageRating();
    }

    /**
     * Duty cycle at given input voltage.
     */
    private double dutyCycleAt(double vinMin) {
        // The parameter shadows the field of the same name, and callers pass vinMax as well. The
        // result is D = (Vout + Vd) / (Vin - switchDrop + Vout + Vd), which stays between 0 and 1
        // while Vin is above switchDrop.
        final double VD = diodeFraction;
        final double vo = targetVout + VD;
        // With Vout 5 V, Vd 0.5 V and switchDrop 0.5 V: 8 V gives 5.5 / 13 = 0.423, and 10 V gives
        // 5.5 / 15 = 0.367.
        return vo / (vinMin - tuneParams.switchDrop + vo);
    }

    /**
     * Resonant frequency of Cdc with the inductors.
     */
    private double resonantFrequency() {
        // Picks an inductance for the mode and returns the LC resonance with dcCapacitance; a
        // non-positive inductance returns Double.MAX_VALUE, so the min in ripplePeakLimit passes
        // it by.
        double l;
        switch (couplingMode) {
            case Uncoupled:
                // Uncoupled: the sum of the two inductances.
                l = l1Current + l2Current;
                break;
            case CoupledL2:
                // CoupledL2: l2Current is counted twice, so the result is L1 + 2 * L2.
                l = l1Current + l2Current;
                l += l2Current;
                break;
            default: // case Coupled:
                // sqrt(L * L) is |L|, so each term reduces to 2L(1 - K). With 64 µH and K 0.99
                // that is 1.28 µH, and with 10 µF it gives about 44.5 kHz.
                l = l1Current+l1Current - 2 * couplingFactor * Math.sqrt(l1Current * l1Current);
                final double l2 = l2Current+l2Current - 2 * couplingFactor * Math.sqrt(l2Current * l2Current);
                l = Math.max(l, l2);
                break;
        }
        // A K of 1, or inductances still at -1, make l zero or negative.
        if (l > 0) {
            return 1.0 / (2.0 * Math.PI * Math.sqrt(dcCapacitance * l));
        }
        return Double.MAX_VALUE;
    }

    /**
     * Minimum voltage rating for switch.
     */
    private double switchVoltageRating() {
        // 20 % above minOutputVoltage, rounded up to two significant digits: 15.8 V gives 18.96 V,
        // which rounds up to 19 V.
        return UnitFormatter.roundUpSignificant(minOutputVoltage() * 1.2, 2);
    }

    /**
     * Inductor label showing range of supported values of L1 (and L2).
     */
    private String inductorLabel() {
        // Coupled mode shows only the L1 range, since the two windings share one value; the other
        // modes show both ranges.
        if (couplingMode == CouplingMode.Coupled) {
            return TheApp.formatString(R.string.PwrConvSchL2,
                UnitFormatter.formatHenry(l1Min), UnitFormatter.formatHenry(l1Max));
        }
        return TheApp.formatString(R.string.PwrConvSchL4,
            UnitFormatter.formatHenry(l1Min), UnitFormatter.formatHenry(l1Max),
            UnitFormatter.formatHenry(l2Min), UnitFormatter.formatHenry(l2Max));
    }

    /**
     * Lowest right-half-plane zero frequency.
     */
    private double rhpZeroFrequency() {
        // Computes the right-half-plane zero at the lowest input from the duty there, the output
        // current estimate from effectiveVoutLimit and getDefaultDuty.
        double l, l2;
        switch (couplingMode) {
            case Uncoupled:
            case CoupledL2:
                l = 0;
                l2 = l1Current;
                break;
            default: // case Coupled:
                // In Coupled mode, l becomes K times the larger inductance (sqrt(L * L) is |L|)
                // and l2 becomes the larger inductance.
                final double l1 = couplingFactor * Math.sqrt(l1Current * l1Current);
                l2 = couplingFactor * Math.sqrt(l2Current * l2Current);
                l = Math.max(l1, l2);
                l2 = Math.max(l1Current, l2Current);
                break;
        }
        // In the Uncoupled and CoupledL2 cases l is 0, and the formula reduces to (1 - D) * Vin² /
        // (4π * I * L1 * D * d).
        final double vSw = vinMin;
        final double dOn = dutyCycleAt(vSw);
        // dMax is dOn - 1, so it is negative; both the numerator and the l * dMax term carry this
        // sign.
        final double dMax = dOn - 1;
        final double iLout = effectiveVoutLimit();
        final double c = 4.0 * Math.PI * iLout;
        final double d = vSw - dMax * getDefaultDuty();
        final double rtp = c * (l * dMax - l2 * dOn) * d;
        return (dMax * vSw * vSw) / rtp;
    }

    /**
     * Ripple current rating for Cout.
     */
    private double coutRippleCurrent() {
        // 1.3 * vOutLow * sqrt(targetVout / vinMin), rounded up to two significant digits.
        return UnitFormatter.roundUpSignificant(1.3 * vOutLow * Math.sqrt(targetVout / vinMin), 2);
    }

    /**
     * Maximum ESR for Cout.
     */
    private double coutEsr() {
        // The reactance of coutValue at spikeLimitV. listProperties also passes this value to
        // loadStepDeviation for the "Vu" entry.
        return 1.0 / (2.0 * Math.PI * spikeLimitV * coutValue);
    }

    /**
     * Voltage across the switch: Cdc voltage plus output voltage plus diode drop.
     */
    private double minOutputVoltage() {
        // The example values 10.3 V + 5 V + 0.5 V give 15.8 V; the switch and diode ratings and
        // the listElements caution all build on this sum.
        return rippleVoltage + targetVout + diodeFraction;
    }

    /**
     * Must run after dcCapacitance takes its final value; computeAll, setSweep and sweepAll each
     * call it right after choosing Cdc.
     */
    private void updateRipple(double ciValue) {
        // Takes the larger of vOutHigh times the duty at vinMin and vOutLow times the duty at
        // vinMax.
        double dVc = Math.max(vOutHigh * dutyCycleAt(vinMin), vOutLow * dutyCycleAt(vinMax));
        // Half that charge over C * f: with 0.254 and 10 µF at 500 kHz this is 0.254 * 0.5 / 5 =
        // 0.025 V.
        dVc = dVc * 0.5 / (ciValue * spikeLimitV);
        // The example gives 10 V + 0.025 V = 10.025 V.
        rippleVoltage = vinMax + dVc;
    }

    /**
     * Ripple, output currents, minimum capacitors, peak current and minimum load
     * for the given L1 and L2; a non-positive inductance clears the results.
     */
    private void computeInductors(double inductorValue1, double inductorValue2) {
        // When either inductance is not positive, for example the -1 left by an empty window,
        // every result clears. rLimitA is not reset here; computeAll zeroes it.
        if (inductorValue1 <= 0 || inductorValue2 <= 0) {
            spikeLimitI = 0;
            vOutHigh = vOutLow = 0;
            cdcMin = coutMin = cinMin = -1;
            vOutSpikeEdge = 0;
            rippleVoltage = 0;
            cinValue = coutValue = dcCapacitance = -1;
            return;
        }
        double iLr1, iLr2;

        // Equivalent inductance
        double inductorHenry;
        // Reduces L1 and L2 to one equivalent inductance that all later steps share.
        switch (couplingMode) {
            case Coupled:
                // Coupled: L1 in parallel with L2, divided by (2 - K); with 64 µH each and K 0.99
                // this is 32 / 1.01 = 31.7 µH.
                inductorHenry = inductorValue1 * inductorValue2 / (inductorValue1 + inductorValue2);
                inductorHenry /= 2.0 - couplingFactor;
                break;
            case Uncoupled:
                // Uncoupled: L1 in parallel with half of L2; when L2 = 2 * L1 this gives L1 / 2.
                inductorHenry = (inductorValue1) * (inductorValue2 / 2.0);
                inductorHenry /= inductorValue1 + (inductorValue2 / 2.0);
                break;
            case CoupledL2:
                // CoupledL2: L1 in parallel with L2, with no coupling term.
                inductorHenry = (inductorValue1 * inductorValue2) / (inductorValue1 + inductorValue2);
                break;
            default:    // should not get here
                inductorHenry = 0;
                break;
        }

        // Ripple current at maximum input voltage.
        double dvr = vinMin - tuneParams.switchDrop;
        double dvo = vinMax - tuneParams.switchDrop;
        double dOffMin = dutyCycleAt(vinMin);
        double dOffMax = dutyCycleAt(vinMax);
        // Ripple current at vinMax: with 9.5 V, duty 0.367, 31.7 µH and 500 kHz this is 3.483 /
        // 15.85 = 0.22 A, stored as spikeLimitI.
        iLr1 = dvo * dOffMax / (inductorHenry * spikeLimitV);
        spikeLimitI = iLr1;

        // Output current, average.
        double dvod2 = tuneParams.iSwitch - iLr1 / 2;
        // Switch current minus half the ripple, times half of (1 - D) at vinMax: with 2 A this is
        // 1.89 * 0.5 * 0.633 = 0.598 A.
        dvod2 *= 0.5 * (1.0 - dOffMax);
        // The same estimate at vinMin, with its own ripple: (2 - 0.1) * 0.5 * 0.577 = 0.548 A.
        iLr2 = tuneParams.iSwitch - dvr * dOffMin / (inductorHenry * spikeLimitV) / 2;
        iLr2 *= 0.5 * (1.0 - dOffMin);
        double efficiency = tuneParams.efficiency;
        if (!(efficiency > 0)) {
            efficiency = 0.8;
        }
        // vOutHigh comes from the vinMin case and vOutLow from the vinMax case, both scaled by
        // efficiency; in the example these are 0.438 A and 0.479 A.
        vOutHigh = efficiency * iLr2;
        vOutLow = efficiency * dvod2;

        // Minimum Cout value to limit dc ripple to 1%.
        iLr1 = Math.max(dvod2 * dOffMax / (spikeLimitV * 0.01 * targetVout), iLr2 * dOffMin / (spikeLimitV * 0.01 * targetVout)) * 2;
        // The Cout floor is twice the larger charge-based value; with a 5 V output the example
        // gives max(8.8 µF, 9.3 µF) * 2 = 18.5 µF.
        coutValue = coutMin = iLr1;

        // Minimum Cin value to limit dc ripple to 1%.
        iLr1 = targetVout + getDefaultDuty();
        // The Cin floor scales with twice vOutHigh and the vinMin duty and divides by vinMin *
        // 0.01 * iLoad, where iLoad holds the switching frequency.
        iLr1 *= vOutHigh + vOutHigh;
        iLr1 /= vinMin;
        iLr1 *= dOffMin;
        iLr1 /= vinMin * 0.01 * iLoad;
        cinMin = cinValue = iLr1;

        // Minimum Cdc value.
        double dcCap = 2.0 * inductorHenry * iLr2 * iLr2 / (dvr * dvr);
        // 2 * Leq * I² / V² at vinMin: 2 * 31.7 µH * 0.548² / 7.5² = 0.34 µF.
        dcCapacitance = cdcMin = dcCap;

        // Peak inductor current
        vOutSpikeEdge = tuneParams.iSwitch + vinMax * tuneParams.offTime / inductorHenry;

        // Only the Coupled case halves the peak current and raises Cdc; the other modes keep the
        // values found above.
        switch (couplingMode) {
            case Coupled:
                vOutSpikeEdge *= 0.5;

                // Cdc sized against the leakage inductance of the coupled pair
                double zEsr = targetVout * 0.01 / iLr2;
                // The leakage reactance uses (1 - K) * Leq at spikeLimitV: 2π * 500 kHz * 0.01 *
                // 31.7 µH = 1.0 Ω.
                double xLeak = spikeLimitV * 2.0 * Math.PI * (1.0 - couplingFactor) * inductorHenry;
                double zTotal = Math.sqrt(zEsr * zEsr + xLeak * xLeak);
                if (zTotal > 0) {
                    // A capacitor whose reactance is one tenth of zTotal: 10 / (2π * 500 kHz * 1.0
                    // Ω) = 3.2 µF, which beats the 0.34 µF floor; cdcMin keeps the lower value.
                    double rDc = 10.0 / (spikeLimitV * 2.0 * Math.PI * zTotal);
                    dcCapacitance = Math.max(dcCap, rDc);
                }
                break;

            default:
                break;
        }

        // Minimum load resistance
        rLimitA = inductorHenry * 4.0 * iLoad * targetVout * (vinMax+targetVout+diodeFraction) * (vinMax+targetVout+diodeFraction);
        // With 31.7 µH, iLoad 500 kHz, 5 V, vinMax 10 V and diode 0.5 V: 63.4 * 5 * 15.5² / (5.5 *
        // 100) = 139 Ω, which listElements also shows as 0.036 A.
        rLimitA /= (targetVout+diodeFraction) * vinMax * vinMax;
    }

    @Override
    public final Component findProperty(String labelId, boolean allowMissing) {
        // Maps one schematic id to its Component with the current bounds and values; ids not
        // listed give null.
        switch (labelId) {
            case "K":   return new Component(this, labelId, -39, couplingFactor, couplingFactor);
            case "D1":  // fallthrough
            case "D2":
                return new Component(this, labelId, -11, diodeFraction, diodeFraction);
            case "L1":
                return new Component(this, labelId, 7, l1Current, l1Current);
            case "L2":
            case "L3":
                // L3 exists only in the Uncoupled layout and reads the same l2Current as L2.
                return new Component(this, labelId, 7, l2Current, l2Current);
            case "Rt":
                return new Component(this, labelId, 1, rLimitB, vCtrl);
            case "U1":
                return new Component(this, labelId, 47, tuneParams.name, componentLabels);
            case "Vu":
            case "Zc":
                // Both ids show transitionVoltage, the crossover limit that computeAll sets
                // through ripplePeakLimit.
                return new Component(this, labelId, TheApp.loadString(R.string.PwrLblFc), -18, transitionVoltage, transitionVoltage);
            case "Cdc":
                // The minimum is cdcMin, while the value may be higher in Coupled mode because of
                // the leakage step in computeInductors.
                return new Component(this, labelId, 4, cdcMin, dcCapacitance);
            case "Cin":
                return new Component(this, labelId, 4, cinMin, cinValue);
            case "Cout":
                return new Component(this, labelId, 4, coutMin, coutValue);
            case "Ren1":
                return new Component(this, labelId, 1, rfbValue, rfbTotal);
            case "Ren2":
                return new Component(this, labelId, 1, rfbDetected, cinCout);
            case "Rfb1":
                return new Component(this, labelId, 1, rfbLow, rfbSecond);
            case "Rfb2":
                return new Component(this, labelId, 1, rfbHigh, rfbSet);
            default:
                return null;
        }
    }

    @Override
    public final ArrayList<Component> listProperties(boolean branchesOnly) {
        // Builds every component row with its rating details from the current results; call it
        // only after computeAll or a sweep, because the ratings read the shared fields.
        final ArrayList<Component> list = new ArrayList<>();
        String s1;
        ArrayList<String[]> labels;
        double cInput;
        double cOutput;

        // Cin
        list.add(new Component(this, "Cin", 5, cinMin, cinValue)
            .addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(vinMax * 1.2, 2)))
            .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(cinRippleCurrentRating()))
            .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(cinEsr())));

        // Cout
        list.add(new Component(this, "Cout", 5, coutMin, coutValue)
            .addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(targetVout * 1.2, 2)))
            .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(coutRippleCurrent()))
            .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(coutEsr())));

        // Cdc
        list.add(new Component(this, "Cdc", 5, cdcMin, dcCapacitance)
            .addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(dcVoltageRating()))
            .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(dcRippleCurrentRating())));

        // L1, L2, L3
        list.add(new Component(this, "L1", 7, l1Current, l1Current)
            .addDetail(TheApp.loadString(R.string.ICImax), UnitFormatter.formatAmpere(vOutSpikeEdge)));
        // L2 shows the same peak current as L1; L3 is added only for Uncoupled, and the K row only
        // for Coupled.
        list.add(new Component(this, "L2", 7, l2Current, l2Current)
            .addDetail(TheApp.loadString(R.string.ICImax), UnitFormatter.formatAmpere(vOutSpikeEdge)));
        switch (couplingMode) {
            case Uncoupled:
                list.add(new Component(this, "L3", 7, l2Current, l2Current)
                    .addDetail(TheApp.loadString(R.string.ICImax), UnitFormatter.formatAmpere(vOutSpikeEdge)));
                break;
            case Coupled:
                s1 = TheApp.formatString(R.string.PwrConvSchInCoupling1,
                    UnitFormatter.formatScientific(couplingFactor));
                list.add(new Component(this, "K", -49, s1));     // coupled inductors
                break;
            default:
                break;
        }

        // Ren1, Ren2, Rfb1, Rfb2
        list.add(new Component(this, "Ren1", 1, rfbValue, rfbTotal));     // Ren1
        // The feedback and enable resistor values come from fields that the FeedbackTuner steps in
        // computeAll set.
        list.add(new Component(this, "Ren2", 1, rfbDetected, cinCout));   // Ren2
        list.add(new Component(this, "Rfb1", 1, rfbLow, rfbSecond));      // Rfb1
        list.add(new Component(this, "Rfb2", 1, rfbHigh, rfbSet));        // Rfb2
        list.add(new Component(this, "Rt", 1, rLimitB, vCtrl));           // Rt

        // D1, D2, U1
        final String s2 = UnitFormatter.formatVolt(diodeReverseVoltage());
        // D1 and D2 get one shared caption and the same labels list; the reverse voltage equals
        // the switch rating.
        final String s3 = UnitFormatter.formatAmpere(diodeAvgCurrent());
        s1 = s2 + "/" + s3;
        // The list starts with capacity 3 and grows to hold the four diode rows.
        labels = new ArrayList<>(3);
        labels.add(new String[]{TheApp.loadString(R.string.ICVfrw),
            UnitFormatter.formatVolt(diodeFraction)});
        labels.add(new String[]{TheApp.loadString(R.string.ICVrev), s2});
        labels.add(new String[]{TheApp.loadString(R.string.ICIavg), s3});
        labels.add(new String[]{TheApp.loadString(R.string.ICIpeak),
            UnitFormatter.formatAmpere(diodePeakCurrent())});
        list.add(new Component(this, "D1", 43, s1, labels));              // D1
        list.add(new Component(this, "D2", 43, s1, labels));              // D2
        list.add(new Component(this, "U1", 47, tuneParams.name, componentLabels));    // U1
        // The input range is printed as min…max, joined by a horizontal ellipsis.
        s1 = UnitFormatter.formatVolt(vinMin) + "\u2026" + UnitFormatter.formatVolt(vinMax);
        list.add(new Component(this, "Vi", -49, s1));                     // Vi
        // Vo and NVo show the same magnitude with opposite signs.
        s1 = UnitFormatter.formatSignedVolt(getRfbMax());
        list.add(new Component(this, "Vo", -49, s1));                     // Vo
        s1 = UnitFormatter.formatAmpere(getUnderVoltageMargin());
        list.add(new Component(this, "Ien", -49, s1));                    // Ien
        s1 = UnitFormatter.formatAmpere(calculateLoadRegulation());
        list.add(new Component(this, "Ifb", -49, s1));                    // Ifb
        s1 = UnitFormatter.formatSignedVolt(-getRfbMax());
        list.add(new Component(this, "NVo", -49, s1));                    // NVo
        s1 = TheApp.formatString(R.string.PwrConvSchVen2,
            UnitFormatter.formatVolt(getFbNeeded()),
            UnitFormatter.formatVolt(getCinPeakToPeakFactor()));
        list.add(new Component(this, "Ven", -49, s1));                    // Ven
        s1 = TheApp.formatString(R.string.PwrConvSchF1,
            UnitFormatter.formatHertz(spikeLimitV));
        list.add(new Component(this, "Fsw", -49, s1));                    // Fsw
        s1 = inductorLabel();
        list.add(new Component(this, "L", -49, s1));                      // L
        // The output current estimate is kept here, because the Io row and the load-step figure
        // for Vu both use it.
        cOutput = effectiveVoutLimit();
        s1 = UnitFormatter.formatAmpere(cOutput);
        list.add(new Component(this, "Io", -49, s1));                     // Io
        s1 = TheApp.formatString(R.string.PwrConvSchLcurr1,
            UnitFormatter.formatAmpere(vOutSpikeEdge));
        list.add(new Component(this, "Ip", -49, s1));                     // Ip
        s1 = TheApp.formatString(R.string.PwrConvSchIripple1,
            UnitFormatter.formatAmpere(spikeLimitI));
        list.add(new Component(this, "Ir", -49, s1));                     // Ir
        cInput = transitionVoltage;
        final String s4 = UnitFormatter.formatHertz(cInput);
        // The load-step deviation uses the crossover limit, the output current, the chosen Cout
        // and its ESR.
        s1 = TheApp.formatString(R.string.PwrConvSchVu3,
                UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(cInput,
                    cOutput, coutValue, coutEsr())),
            UnitFormatter.formatAmpere(cOutput), s4);
        list.add(new Component(this, "Vu", -49, s1));                     // Vu
        return list;
    }

    @Override
    public final float[][] getPoints() {
        // Returns a fixed table of six arrays of lengths 1, 1, 2, 2, 1 and 2, all filled with 1;
        // no field affects it.
        final float[][] p = new float[6][];
        p[0] = new float[]{1};
        p[1] = new float[]{1};
        p[2] = new float[]{1, 1};
        p[3] = new float[]{1, 1};
        p[4] = new float[]{1};
        p[5] = new float[]{1, 1};
        return p;
    }

    @Override
    public final ArrayList<StringPair> listElements(boolean svgOutput) {
        // Builds the summary lines shown beside the schematic from the current results and the
        // part data.
        final ArrayList<StringPair> list = new ArrayList<>();
        final SwitchSpec spec = tuneParams;
        final double outputVoltage = minOutputVoltage();
        final double outputCurrent = effectiveVoutLimit();

        // A caution line appears when the part's switch voltage is not above 1.2 times
        // minOutputVoltage; it shows the rating, rippleVoltage and the margin left.
        if (spec.vSwitch <= 1.2 * outputVoltage) {
            final String msg = TheApp.formatString(R.string.PwrConvMsgSwitchVoltTooLow3,
                UnitFormatter.formatVolt(spec.vSwitch),
                UnitFormatter.formatVolt(rippleVoltage),
                UnitFormatter.formatVolt(spec.vSwitch - outputVoltage));
            list.add(new StringPair(TheApp.loadString(R.string.PwrConvCaution), msg));
        }
        // The conduction mode line is always the CCM text.
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvMode),
            TheApp.loadString(R.string.PwrConvCCM)));
        double dspEfficiency = spec.efficiency;
        if (!(dspEfficiency > 0)) {
            dspEfficiency = 0.8;
        }
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvEfficiency),
            UnitFormatter.formatPercentPlain(dspEfficiency * 100.0)));
        // Coupled shows K; CoupledL2 shows a fixed "1"; Uncoupled shows no coupling line.
        switch (couplingMode) {
            case Coupled:
                list.add(new StringPair(TheApp.loadString(R.string.PwrConvLcoupl),
                    UnitFormatter.formatScientific(couplingFactor)));
                break;
            case CoupledL2:
                list.add(new StringPair(TheApp.loadString(R.string.PwrConvLcoupl), "1"));
                break;
            default:
                break;
        }
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvFsw),
            UnitFormatter.formatHertz(spikeLimitV)));
        // The first duty shown is the one at vinMax (smallest) and the second the one at vinMin
        // (largest).
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty),
            TheApp.formatString(R.string.PwrConvDutyParam2,
                UnitFormatter.formatScientific(dutyCycleAt(vinMax)),
                UnitFormatter.formatScientific(dutyCycleAt(vinMin)))));
        // The percentage is the deviation from the target: 5.05 V against 5 V prints 1 %.
        final double vOut = getRfbMax();
        list.add(new StringPair(TheApp.loadString(R.string.PwrVout),
            TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolt(vOut),
                UnitFormatter.formatPercentPlain((vOut - targetVout) / targetVout * 100.0))));
        list.add(new StringPair(TheApp.loadString(R.string.PwrIout),
            UnitFormatter.formatAmpere(outputCurrent)));
        // The minimum-load line is skipped while the results are cleared, when rLimitA holds 0.
        if (rLimitA > 0) {
            list.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad),
                UnitFormatter.formatResistance(rLimitA) + " / "
                    + UnitFormatter.formatAmpere(targetVout / rLimitA)));
        }

        list.add(new StringPair(TheApp.loadString(R.string.PwrConvILpeak),
            UnitFormatter.formatAmpere(vOutSpikeEdge)));
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvILrating),
            UnitFormatter.formatAmpere(1.3 * vOutSpikeEdge)));
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvIripple),
            UnitFormatter.formatAmpere(spikeLimitI)));
        final double rhpZero = rhpZeroFrequency();
        list.add(new StringPair(TheApp.loadString(R.string.PwrConvMinRHPZ),
            UnitFormatter.formatHertz(rhpZero)));
        if (spec.thermalR > 0) {
            final double loss = 1 - dspEfficiency;
            // The loss term counts twice the output power times (1 - eff) / eff, then subtracts
            // the diode share and a 6 % share.
            double p = outputCurrent * 2 * targetVout * loss / dspEfficiency;
            p -= diodeFraction * 2 * outputCurrent;
            p -= outputCurrent * targetVout * loss / dspEfficiency * 0.06;
            // Example: 0.45 A, 5 V and efficiency 0.8 give 1.125 - 0.45 - 0.034 = 0.64 W; times
            // the part's thermal resistance, the value shown is never below 5.
            p *= spec.thermalR;
            list.add(new StringPair(TheApp.loadString(R.string.PwrConvSelfHeating),
                UnitFormatter.formatDb(Math.max(5.0, p))));
        }
        return list;
    }

    @Override
    public final ArrayList listChildren(boolean svgOutput) {
        // Uncoupled draws layout C, CoupledL2 layout B, and Coupled falls to layout A; each call
        // builds a new list.
        switch (couplingMode) {
            case Uncoupled:
                return schematicLayoutC();
            case CoupledL2:
                return schematicLayoutB();
            default:
                return schematicLayoutA();
        }
    }

    @Override
    public final void computeAll(double[] dcDcCapacitorTable, double[] inputCapacitorTable,
                           double[] inductorTable) {
        // Every result is reset first, so an early return below leaves cleared values (-1 or 0)
        // for the listings.
        vOutHigh = vOutLow = vOutSpikeEdge = 0;
        coutMin = cinMin = cdcMin = -1;
        coutValue = cinValue = dcCapacitance = -1;
        l1Current = l2Current = -1;
        rippleVoltage = 0;
        rLimitA = 0;
        // The FeedbackTuner steps use the dc-dc capacitor table; this method rounds Cin, Cout and
        // Cdc with inputCapacitorTable.
        searchRfbSet(dcDcCapacitorTable);
        tuneVoutFromResult(dcDcCapacitorTable);
        calcCtrlVoltage(dcDcCapacitorTable);
        // spikeLimitV is replaced here by calculateIout(vCtrl); every later formula in this pass
        // reads the new value.
        spikeLimitV = calculateIout(vCtrl);

        // Both duty checks repeat the ones in loadProperties for the new spikeLimitV; if either
        // fails, all results stay cleared.
        if (dutyCycleAt(vinMax) < tuneParams.scaledOnTime(spikeLimitV)) {
            return;
        }
        if (dutyCycleAt(vinMin) > tuneParams.dutyCycleLimit(spikeLimitV)) {
            return;
        }
        // Must come before computeInductors, because it picks the l1Current and l2Current that
        // computeInductors reads.
        computeInductorLimits(inductorTable);
        computeInductors(l1Current, l2Current);
        // Each floor from computeInductors is rounded up to the next table value.
        cinValue = ESeries.ceilingValue(cinMin, inputCapacitorTable);
        coutValue = ESeries.ceilingValue(coutMin, inputCapacitorTable);
        // Cdc rounds up from the larger of the leakage-based value and cdcMin, since the Coupled
        // case can raise dcCapacitance above cdcMin.
        dcCapacitance = ESeries.ceilingValue(Math.max(dcCapacitance, cdcMin), inputCapacitorTable);
        // The ripple voltage needs the final Cdc, so it comes after rounding.
        updateRipple(dcCapacitance);
        // Comes last because the resonance and RHP zero it uses need the chosen inductors and Cdc.
        transitionVoltage = ripplePeakLimit(rhpZeroFrequency());
    }

    @Override
    public final void setSweep(String labelId, double value, double[] dcDcCapacitorTable,
                         double[] outputCapacitorTable, double[] inductorTable) throws CalcException {
        // The superclass handles its own ids first; this method then acts only on the ids listed
        // below and ignores the rest.
        super.setSweep(labelId, value, dcDcCapacitorTable, outputCapacitorTable, inductorTable);
        final double prevCin, prevCout, prevCdc;
        switch (labelId) {
            case "K":
                // K and the diode voltage must both lie from 0 to 1; a valid value triggers a full
                // computeAll.
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, "0"));
                }
                if (value > 1) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "1"));
                }
                couplingFactor = value;
                computeAll(dcDcCapacitorTable, outputCapacitorTable, inductorTable);
                return;

            case "D1":
            case "D2":
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, "0"));
                }
                if (value > 1) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "1"));
                }
                diodeFraction = value;
                computeAll(dcDcCapacitorTable, outputCapacitorTable, inductorTable);
                return;

            case "L1":
                // A user L1 outside the range found by computeInductorLimits is refused and
                // nothing changes.
                if (value < l1Min || value > l1Max) {
                    throw new CalcException(TheApp.formatString(R.string.SchExOffRange3,
                        labelId, UnitFormatter.formatHenryNoSpace(l1Min), UnitFormatter.formatHenryNoSpace(l1Max)));
                }
                // L1 keeps the user value as typed; only the derived L2 is snapped to the table
                // and clamped.
                l1Current = value;
                // The paired inductance follows the same split as computeInductorLimits: twice L1
                // for Uncoupled, equal otherwise. Example: 47 µH makes L2 94 µH before rounding.
                switch (couplingMode) {
                    case Uncoupled:
                        l2Current = value + value;
                        break;
                    case Coupled:   // fall through
                    case CoupledL2:
                        l2Current = value;
                        break;
                    default:
                        break;
                }
                l2Current = ESeries.roundToNearest(l2Current, inductorTable);
                l2Current = Math.min(l2Current, l2Max);
                l2Current = Math.max(l2Current, l2Min);
                // The previous capacitor values are kept so that a new choice is never smaller
                // than before.
                prevCin = cinValue;
                prevCout = coutValue;
                prevCdc = dcCapacitance;
                // computeInductors rewrites the floors and dcCapacitance; the stored previous
                // values then set the lower limit.
                computeInductors(l1Current, l2Current);
                // This step uses outputCapacitorTable for all three capacitors, while computeAll
                // uses inputCapacitorTable.
                cinValue = ESeries.ceilingValue(Math.max(prevCin, cinMin), outputCapacitorTable);
                coutValue = ESeries.ceilingValue(Math.max(prevCout, coutMin), outputCapacitorTable);
                dcCapacitance = ESeries.ceilingValue(Math.max(prevCdc, dcCapacitance), outputCapacitorTable);
                updateRipple(dcCapacitance);
                return;

            case "L2":  // fall through
            case "L3":
                // This mirrors the L1 case; here L1 becomes half of L2 for Uncoupled and equal
                // otherwise.
                if (value < l2Min || value > l2Max) {
                    throw new CalcException(TheApp.formatString(R.string.SchExOffRange3,
                        labelId, UnitFormatter.formatHenryNoSpace(l2Min), UnitFormatter.formatHenryNoSpace(l2Max)));
                }
                l2Current = value;
                switch (couplingMode) {
                    case Uncoupled:
                        l1Current = value / 2;
                        break;
                    case Coupled:   // fall through
                    case CoupledL2:
                        l1Current = value;
                        break;
                    default:
                        break;
                }
                l1Current = ESeries.roundToNearest(l1Current, inductorTable);
                l1Current = Math.min(l1Current, l1Max);
                l1Current = Math.max(l1Current, l1Min);
                prevCin = cinValue;
                prevCout = coutValue;
                prevCdc = dcCapacitance;
                computeInductors(l1Current, l2Current);
                cinValue = ESeries.ceilingValue(Math.max(prevCin, cinMin), outputCapacitorTable);
                coutValue = ESeries.ceilingValue(Math.max(prevCout, coutMin), outputCapacitorTable);
                dcCapacitance = ESeries.ceilingValue(Math.max(prevCdc, dcCapacitance), outputCapacitorTable);
                updateRipple(dcCapacitance);
                return;

            case "Cdc":
                // A user Cdc must be at least cdcMin; after that, only the ripple voltage is
                // recomputed.
                if (value < cdcMin) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatFaradNoSpace(cdcMin)));
                }
                dcCapacitance = value;
                updateRipple(value);
                break;
            case "Cout":
                // A user Cout must be at least coutMin; nothing else is recomputed.
                if (value < coutMin) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatFaradNoSpace(coutMin)));
                }
                coutValue = value;
                break;
            default:
                break;
        }
    }

    @Override
    public final void sweepAll(double[] dcDcCapacitorTable, double[] inputCapacitorTable,
                         double[] inductorTable) {
        // Reruns the feedback steps without calcCtrlVoltage or the frequency step, then re-snaps
        // both inductors into their ranges.
        searchRfbSet(dcDcCapacitorTable);
        tuneVoutFromResult(dcDcCapacitorTable);

        l1Current = Math.min(ESeries.roundToNearest(l1Current, inductorTable), l1Max);
        l1Current = Math.max(l1Current, l1Min);
        l2Current = Math.min(ESeries.roundToNearest(l2Current, inductorTable), l2Max);
        l2Current = Math.max(l2Current, l2Min);
        // As in setSweep, the capacitors are rounded up from the larger of their previous value
        // and the new floor, so they never shrink.
        final double prevCin = cinValue;
        final double prevCout = coutValue;
        final double prevCdc = dcCapacitance;
        computeInductors(l1Current, l2Current);

        cinValue = ESeries.ceilingValue(Math.max(prevCin, cinMin), inputCapacitorTable);
        coutValue = ESeries.ceilingValue(Math.max(prevCout, coutMin), inputCapacitorTable);
        dcCapacitance = ESeries.ceilingValue(Math.max(prevCdc, dcCapacitance), inputCapacitorTable);
        updateRipple(dcCapacitance);
    }

    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        // Every check here throws CalcException, and fields assigned before a failing check keep
        // their new values.
        final String sw = (String) params.getRaw("IC");
        // The first token of the selected text is the key that SwitchSpec.load looks up in the
        // parts file.
        final String key = SwitchSpec.firstToken(sw);
        tuneParams = SwitchSpec.load("boost_sepic_sw.txt", key);
        if (tuneParams == null) {
            throw new CalcException(TheApp.formatString(R.string.PwrExUnknownIc1, sw));
        }

        // The input range must be ordered and lie inside the part's limits.
        vinMin = params.getDouble("Vinmin");
        vinMax = params.getDouble("Vinmax");
        if (vinMin > vinMax || vinMin < tuneParams.minVin || vinMax > tuneParams.maxVin) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVin2,
                UnitFormatter.formatVolt(tuneParams.minVin), UnitFormatter.formatVolt(tuneParams.maxVin)));
        }
        targetVout = params.getDouble("Vout");
        // The reference voltage is checked first, so the low-output message below always has a
        // positive value to print.
        if (tuneParams.vfb <= 0) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVref1,
                UnitFormatter.formatVolt(tuneParams.vfb)));
        }
        if (targetVout < tuneParams.vfb) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooLow1,
                UnitFormatter.formatVolt(tuneParams.vfb)));
        }
        // The highest switch stress, (vinMax + Vout + Vd) * 1.2, must stay below the part's
        // rating; with 40 V, 10 V and 0.5 V the message allows up to 40 / 1.2 - 10.5 = 22.8 V.
        if ((vinMax + targetVout + diodeFraction) * 1.2 >= tuneParams.vSwitch) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooHigh1,
                UnitFormatter.formatVolt(tuneParams.vSwitch / 1.2 - (vinMax + diodeFraction))));
        }
        // The percentages become fractions, and the lower limit must be strictly smaller than the
        // upper one.
        minRippleRatio = params.getDouble("dImin") / 100.0;
        maxRippleRatio = params.getDouble("dImax") / 100.0;
        if (minRippleRatio >= maxRippleRatio) {
            throw new CalcException(TheApp.loadString(R.string.PwrExDI));
        }

        // The entry is in kHz; the -1 fallback becomes -1000, which is not positive and so selects
        // the automatic path.
        double fSw = params.getDoubleOr("Fsw", -1) * 1e3;
        if (fSw > 0) {
            if (fSw < tuneParams.minFosc || fSw > tuneParams.maxFosc) {
                throw new CalcException(TheApp.formatString(R.string.PwrExFsw3,
                    UnitFormatter.formatHertz(fSw), UnitFormatter.formatHertz(tuneParams.minFosc),
                    UnitFormatter.formatHertz(tuneParams.maxFosc)));
            }
        } else {
            // Automatic: half the frequency allowed by the minimum on and off times.
            fSw = tuneParams.maxFosc;
            // When the part has a single fixed frequency, that frequency is used without the steps
            // below.
            if (tuneParams.minFosc != fSw) {
                final double dutyCycleC = dutyCycleAt(vinMax) / tuneParams.onTime;
                final double dutyCycleA = (1.0 - dutyCycleAt(vinMin)) / tuneParams.offTime;
                // Example: a 100 ns on time with duty 0.367 allows 3.67 MHz, and a 200 ns off time
                // with 0.577 allows 2.89 MHz, so half the smaller gives 1.44 MHz.
                fSw = Math.min(dutyCycleC, dutyCycleA) / 2.0;
                // Above the part's maximum, half the maximum is used instead: a 1 MHz part gives
                // 500 kHz.
                if (fSw > tuneParams.maxFosc) {
                    fSw = tuneParams.maxFosc / 2.0;
                }
                if (fSw < tuneParams.minFosc || fSw > tuneParams.maxFosc) {
                    throw new CalcException(TheApp.formatString(R.string.PwrExFsw3,
                        UnitFormatter.formatHertz(fSw), UnitFormatter.formatHertz(tuneParams.minFosc),
                        UnitFormatter.formatHertz(tuneParams.maxFosc)));
                }
            }
        }
        // The field iLoad and spikeLimitV both take the frequency here; later formulas read iLoad
        // as that frequency.
        iLoad = spikeLimitV = fSw;
        double dutyOn = tuneParams.scaledOnTime(fSw);
        double dutyOff = tuneParams.dutyCycleLimit(fSw);
        // The duty at vinMax must not fall below the scaled minimum on-time duty, and the duty at
        // vinMin must not exceed the part's limit.
        double dOnMin = dutyCycleAt(vinMax);
        if (dOnMin < dutyOn) {
            throw new CalcException(TheApp.formatString(R.string.PwrExMinDuty3,
                UnitFormatter.formatPercentPlain(dOnMin * 100),
                UnitFormatter.formatPercentPlain(dutyOn * 100),
                UnitFormatter.formatPercentPlain(dutyOff * 100)));
        }
        double dOnMax = dutyCycleAt(vinMin);
        if (dOnMax > dutyOff) {
            throw new CalcException(TheApp.formatString(R.string.PwrExMaxDuty3,
                UnitFormatter.formatPercentPlain(dOnMax * 100),
                UnitFormatter.formatPercentPlain(dutyOn * 100),
                UnitFormatter.formatPercentPlain(dutyOff * 100)));
        }

        // This local variable shadows the field iLoad, so the field keeps the frequency; a -1
        // fallback passes the check below.
        double iLoad = params.getDoubleOr("Iout", -1);
        double dspEfficiency = tuneParams.efficiency;
        if (!(dspEfficiency > 0)) {
            dspEfficiency = 0.8;
        }
        // Half of the efficiency-scaled switch current over the off fraction at vinMin: 0.8 * 2 A
        // * 0.577 / 2 = 0.46 A.
        final double iMax = dspEfficiency * tuneParams.iSwitch * (1.0 - dOnMax) / 2.0;
        if (iLoad > iMax) {
            throw new CalcException(TheApp.formatString(R.string.PwrExIoutTooHigh1,
                UnitFormatter.formatAmpere(iMax)));
        }
        // vLimitLow carries the requested current into computeInductorLimits, where it clamps the
        // switch current.
        vLimitLow = iLoad;
        // The coupling mode is set only after all checks pass, so a failed load keeps the previous
        // mode.
        couplingMode = (CouplingMode) params.getRaw("L");
        initializeComponentList(tuneParams.spec);
    }
}
