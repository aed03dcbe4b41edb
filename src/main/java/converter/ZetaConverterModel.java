/*
 * Models a zeta DC-DC converter design. loadProperties reads and checks the user inputs (IC, input
 * range, output voltage and current, switching frequency, ripple bounds, coupling mode) into this
 * class's fields and those inherited from FeedbackTuner. computeAll then derives the feedback and
 * control values, the duty cycles, an inductor range and value, and the capacitor values. sweepAll
 * and setSweep recompute after a change of component series or a user edit of one part, and they
 * rely on the inductor bounds that computeAll leaves behind, so computeAll must run first.
 * findProperty, listProperties and listElements report the results, and listChildren returns the
 * schematic for the coupled or the uncoupled layout. Across the class, -1 (or 0 for some values)
 * marks a value that has not been computed.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import model.CalcException;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Zeta converter model on top of FeedbackTuner; the fields below hold the zeta-specific design
 * state that is shared between the compute, sweep and reporting methods.
 */
final class ZetaConverterModel extends FeedbackTuner {
    /**
     * Sum of targetVout, the Cdc ripple voltage and diodeDrop, set by updateVoltageOffset; it
     * stays 0 until a design exists and feeds diodeReverseVoltage, cdcVoltageRating and
     * minVoutLimit.
     */
    private double vOffset = 0.;
    /**
     * Chosen inductance, used for both L1 and L2; -1 means no valid inductor range was found.
     */
    private double l1Current = -1.;
    /**
     * Chosen Cdc capacitance, not a current; -1 until computeAll or a sweep sets it.
     */
    private double cdcCurrent = -1.;
    /**
     * Inductance bounds from solveInductorRange, already scaled for coupling; setSweep rejects an
     * L1 or L2 value outside them, and sweepAll clamps to them.
     */
    private double l1CurrentMin = -1.;
    private double l1CurrentMax = -1.;
    /**
     * Minimum allowed Cdc, computed in updateDesignFromL; setSweep rejects a smaller user value.
     */
    private double cdcLowerBound = -1.;
    /**
     * Diode forward voltage, 0.5 V by default; it is added to targetVout in dutyCycle, and
     * setSweep accepts only values from 0 to 1.
     */
    private double diodeDrop = 0.5;
    /**
     * Set from the "L" input in loadProperties; it selects the schematic, the inductance scaling
     * and the extra Cdc and RHP-zero terms.
     */
    private boolean coupled = true;
    /**
     * Coupling factor used only while coupled is true; setSweep accepts only values from 0 to 1.
     */
    private double couplingFactor = 0.83;

    /**
     * Registers the input descriptors under the keys that loadProperties later reads; numeric
     * entries carry a default text and a minimum and maximum.
     */
    ZetaConverterModel(final int maxPoles) {
        super(ConverterType.ZetaConv, maxPoles);

        final AbstractMap inputs = getPropertySet();

        // The IC choices come from the part list in "buck_zeta_sw.txt", and the first returned
        // name is the default; loadProperties loads the same file.
        final String[] icNames = SwitchSpec.findParts("buck_zeta_sw.txt", true, true, 0, 0, 0, 0, 0);
        inputs.put("IC", new Message(5, R.string.PwrInIC, icNames[0], icNames));

        // The coupling choice offers the CouplingMode values; loadProperties compares the raw
        // value to CouplingMode.Coupled by identity, so any other value means uncoupled.
        inputs.put("L", new Message(5, R.string.PwrConvInSepicL, CouplingMode.Coupled, CouplingMode.values()));
        inputs.put("Vinmin", new Message(3, R.string.PwrInVinMin, "4", 0.1, 10000));
        inputs.put("Vinmax", new Message(3, R.string.PwrInVinMax, "25", 0.1, 10000));
        inputs.put("Vout", new Message(3, R.string.PwrInVout, "5", 0.1, 10000));
        // Iout and Fsw default to localized text rather than a number; loadProperties reads them
        // with getDoubleOr and a fallback of -1, and for Fsw a non-positive result selects the
        // automatic frequency.
        inputs.put("Iout", new Message(3, R.string.PwrInIout, TheApp.loadString(R.string.WzdInMax), 0.001, 100));
        inputs.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.loadString(R.string.WzdInAuto), 10, 10000));
        // Ripple bounds in percent; loadProperties divides them by 100 and requires dImin to be
        // below dImax.
        inputs.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1, 100));
        inputs.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1, 100));
    }

    /**
     * Finds the inductance window allowed by the ripple bounds at two operating points (the local
     * vinmax holds vinMin, and the second block uses vinMax), then picks a value inside it.
     */
    private void solveInductorRange(final double[] inductorSeries) {
        // A missing or zero efficiency in the IC data falls back to 0.87, the same default used in
        // every other place in the class.
        final double efficiency = tuneParams.efficiency > 0. ? tuneParams.efficiency : 0.87;
        final double iload = tuneParams.iSwitch;
        final double vinmax = vinMin;
        final double dMax = dutyCycle(vinmax);

        // vLimitLow holds the requested Iout, or -1 when none was given. When it is positive, the
        // current is capped at Iout/(eff*(1-D)); for example Iout 1 A, eff 0.87 and D 0.579 give
        // 2.73 A, and the smaller of that and iSwitch is used.
        final double iMax = vLimitLow > 0. ? Math.min(iload, vLimitLow / (efficiency * (1 - dMax))) : iload;
        final double vTick1 = vinmax - tuneParams.switchDrop;
        final double vtd = vTick1 * dMax;
        // Dividing by maxRippleRatio gives the smallest inductance that keeps the ripple under the
        // upper bound, which is why this value joins the lower limits rather than the upper ones.
        final double lMax1 = vtd / (maxRippleRatio * spikeLimitV * iMax);
        // When dMax is below 0.5, (2*dMax - 1) is negative, so this term is negative and does not
        // constrain lMin.
        final double lMin1 = vTick1 * (2 * dMax - 1) / (spikeLimitV * 0.56 * iMax * (1 - dMax));
        final double lMax2 = vtd / (minRippleRatio * spikeLimitV * iMax);

        // Same three limits at vinMax, where the duty cycle is lowest.
        final double dMax2 = dutyCycle(vinMax);
        final double vTh2 = vinMax - tuneParams.switchDrop;
        final double vth2d = vTh2 * dMax2;
        final double lMax3 = vth2d / (maxRippleRatio * spikeLimitV * iMax);
        final double lMin2 = vTh2 * (2 * dMax2 - 1) / (spikeLimitV * 0.56 * iMax * (1 - dMax2));
        final double lMax4 = vth2d / (minRippleRatio * spikeLimitV * iMax);

        // The lower bound is the largest of the four lower candidates and the upper bound is the
        // smaller of the two values derived from minRippleRatio.
        final double lMin = Math.max(Math.max(lMin1, lMin2), Math.max(lMax1, lMax3));
        final double lMax = Math.min(lMax2, lMax4);
        // An empty window marks the inductor as absent; computeAll then passes -1 to
        // updateDesignFromL, which resets the values that depend on it.
        if (lMin > lMax) {
            l1Current = -1;
            l1CurrentMax = l1CurrentMin = -1;

        } else {
            // Scales the bounds by 2 - k when coupled (1.17 for k = 0.83) or by 2 when uncoupled;
            // updateDesignFromL divides by the same factor. For example, a 10 µH lower limit
            // becomes 11.7 µH coupled or 20 µH uncoupled.
            final double l1 = coupled ? lMin * (2 - couplingFactor) : lMin * 2;
            final double l2 = coupled ? lMax * (2 - couplingFactor) : lMax * 2;
            l1CurrentMax = l2;
            l1CurrentMin = l1;
            // Rounds the midpoint of the window to the nearest series value, then clamps it back
            // inside [l1, l2]. For example, l1 = 11.7 µH and l2 = 35.1 µH give a midpoint of 23.4
            // µH, which becomes 22 µH if the series holds that value.
            l1Current = Math.max(Math.min(ESeries.roundToNearest((l1 + l2) / 2, inductorSeries), l2), l1);
        }
    }

    /**
     * Builds the coupled-inductor schematic as drawing primitives; the part names match the ids
     * handled by findProperty and listProperties, and this layout draws a single inductor L1.
     */
    private static ArrayList coupledShapes() {
        final ArrayList result = new ArrayList();
        result.add(new CompositeShape(200, 50, Shape.icBlock, "U1", 50, 160, 150, -100));
        result.add(new CompositeShape(150, 175, Shape.resistorVertical, "Ren1", -70, -25, -20, -50, 1));
        result.add(new CompositeShape(150, 75, Shape.resistorVertical, "Ren2", -70, -25, -20, -50, 1));
        result.add(new CompositeShape(550, 175, Shape.resistorVertical, "Rfb1", 20, -25, 20, -50));
        result.add(new CompositeShape(550, 75, Shape.resistorVertical, "Rfb2", 20, -25, 20, -50));
        result.add(new CompositeShape(450, 75, Shape.resistorVertical, "Rt", 20, -25, 20, -50));
        result.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin", -40, 0, 10, 0, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -40), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -60)}));
        result.add(new CompositeShape(400, 250, Shape.capacitorHorizontal, "Cdc", -5, 30, -10, -40, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -60), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -80)}));
        result.add(new CompositeShape(600, 375, Shape.capacitorVertical, "Cout", 10, 0, 10, -40, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25, -20), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -100)}));
        result.add(new CompositeShape(400, 400, Shape.inductorPrimary, "L1", -10, 10, 20, 10));
        result.add(new CompositeShape(500, 225, Shape.diode, "D1", 10, 10, 60, 10, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 60, -10)}));

        // Ground symbols at the return points of the circuit.
        result.add(new CompositeShape(50, 225, Shape.chassisGround));
        result.add(new CompositeShape(300, 0, Shape.chassisGround));
        result.add(new CompositeShape(350, 400, Shape.chassisGround));
        result.add(new CompositeShape(500, 175, Shape.chassisGround));
        result.add(new CompositeShape(600, 325, Shape.chassisGround));

        // Wires are polylines given as an x array and a matching y array.
        result.add(new Line(new float[]{0, 225, 225}, new float[]{300, 300, 250}));
        result.add(new Line(new float[]{475, 700}, new float[]{400, 400}));
        result.add(new Line(new float[]{550, 550}, new float[]{200, 400}));
        result.add(new Line(new float[]{450, 500, 500, 475}, new float[]{250, 250, 300, 300}));
        result.add(new Line(new float[]{150, 150}, new float[]{200, 300}));
        result.add(new Line(new float[]{375, 375}, new float[]{300, 250}));
        result.add(new Line(new float[]{450, 475, 475, 550}, new float[]{150, 150, 100, 100}));
        result.add(new Line(new float[]{350, 375}, new float[]{400, 400}));
        result.add(new Line(new float[]{150, 550}, new float[]{0, 0}));
        // Junction dots where wires meet.
        result.add(new Junction(50, 300));
        result.add(new Junction(150, 300));
        result.add(new Junction(150, 100));
        result.add(new Junction(375, 250));
        result.add(new Junction(500, 250));
        result.add(new Junction(550, 400));
        result.add(new Junction(600, 400));
        result.add(new Junction(550, 100));
        result.add(new Junction(300, 0));
        result.add(new Junction(450, 0));
        // A closed rectangle in the tertiary colour, labelled "K", around the inductor; "K" is the
        // id that findProperty answers with the coupling factor.
        result.add(new Line(Shape.colorTertiary, 0.1f, new float[]{190, 190, 320, 320, 190}, new float[]{340, 380, 380, 340, 340}));
        result.add(new TextLabel("K", 200, 350));

        // Node and annotation labels; each id matches a Component built in listProperties.
        result.add(new TextLabel("Vi", 10, 310));
        result.add(new TextLabel("Vo", 600, 430));
        result.add(new TextLabel("Io", 600, 410));
        result.add(new TextLabel("Ien", 130, 100, 9));
        result.add(new TextLabel("Ifb", 570, 100, 8));
        result.add(new TextLabel("Ven", 100, -75));
        result.add(new TextLabel("Fsw", 350, -75));
        result.add(new TextLabel("L", 100, -100));
        result.add(new TextLabel("Ip", 100, -125));
        result.add(new TextLabel("Ir", 350, -125));
        result.add(new TextLabel("Zc", 700, -75, 1));
        result.add(new TextLabel("Vu", 700, -100, 1));
        return result;
    }

    /**
     * The pcb flag is ignored, and the layout follows coupled, which loadProperties sets.
     */
    @Override
    public final ArrayList listChildren(final boolean pcb) {
        if (coupled) {
            return coupledShapes();
        }
        return uncoupledShapes();
    }

    /**
     * Uncoupled layout with separate L1 and L2 shapes and a wider drawing; the feedback resistors,
     * Cout and the output labels are shifted to the right.
     */
    static ArrayList uncoupledShapes() {
        final ArrayList result = new ArrayList();
        result.add(new CompositeShape(200, 50, Shape.icBlock, "U1", 50, 160, 150, -100));
        result.add(new CompositeShape(150, 175, Shape.resistorVertical, "Ren1", -70, -25, -20, -50, 1));
        result.add(new CompositeShape(150, 75, Shape.resistorVertical, "Ren2", -70, -25, -20, -50, 1));
        result.add(new CompositeShape(725, 175, Shape.resistorVertical, "Rfb1", 20, -25, 20, -50));
        result.add(new CompositeShape(725, 75, Shape.resistorVertical, "Rfb2", 20, -25, 20, -50));
        result.add(new CompositeShape(450, 75, Shape.resistorVertical, "Rt", 20, -25, 20, -50));
        result.add(new CompositeShape(50, 275, Shape.capacitorVertical, "Cin", -40, 0, 10, 0, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10, -40), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -60)}));
        result.add(new CompositeShape(525, 300, Shape.capacitorHorizontal, "Cdc", -30, 70, 10, 70, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), -20, 50), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), -20, 30)}));
        result.add(new CompositeShape(775, 275, Shape.capacitorVertical, "Cout", 10, 0, 10, -40, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25, -20), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10, -60), new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10, -95)}));
        result.add(new CompositeShape(500, 275, Shape.inductorVertical, "L1", 20, -120, 50, -120));
        result.add(new CompositeShape(600, 300, Shape.inductorVertical, "L2", 0, 30, 30, 30));
        result.add(new CompositeShape(575, 275, Shape.diode, "D1", 20, -30, 10, -50, new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 50, -30)}));

        result.add(new CompositeShape(50, 225, Shape.chassisGround));
        result.add(new CompositeShape(300, 0, Shape.chassisGround));
        result.add(new CompositeShape(500, 150, Shape.chassisGround));
        result.add(new CompositeShape(575, 225, Shape.chassisGround));
        result.add(new CompositeShape(775, 225, Shape.chassisGround));

        result.add(new Line(new float[]{0, 225, 225}, new float[]{300, 300, 250}));
        result.add(new Line(new float[]{725, 725, 875}, new float[]{200, 300, 300}));
        result.add(new Line(new float[]{150, 150}, new float[]{200, 300}));
        result.add(new Line(new float[]{375, 375, 500}, new float[]{250, 300, 300}));
        result.add(new Line(new float[]{450, 475, 475, 725}, new float[]{150, 150, 100, 100}));
        result.add(new Line(new float[]{150, 725}, new float[]{0, 0}));
        result.add(new Junction(50, 300));
        result.add(new Junction(150, 300));
        result.add(new Junction(150, 100));
        result.add(new Junction(500, 300));
        result.add(new Junction(575, 300));
        result.add(new Junction(725, 300));
        result.add(new Junction(775, 300));
        result.add(new Junction(725, 100));
        result.add(new Junction(300, 0));
        result.add(new Junction(450, 0));

        result.add(new TextLabel("Vi", 10, 310));
        result.add(new TextLabel("Vo", 775, 330));
        result.add(new TextLabel("Io", 775, 310));
        result.add(new TextLabel("Ien", 130, 100, 9));
        result.add(new TextLabel("Ifb", 745, 100, 8));
        result.add(new TextLabel("Ven", 100, -75));
        result.add(new TextLabel("Fsw", 350, -75));
        result.add(new TextLabel("L", 100, -100));
        result.add(new TextLabel("Ip", 100, -125));
        result.add(new TextLabel("Ir", 350, -125));
        result.add(new TextLabel("Zc", 875, -75, 1));
        result.add(new TextLabel("Vu", 875, -100, 1));
        return result;
    }

    /**
     * Choices for the "L" input; toString supplies the localized label, and identity with Coupled
     * decides coupled mode.
     */
    private enum CouplingMode {
        Coupled(R.string.PwrConvInSepicCoupled), Uncoupled(R.string.PwrConvInSepicUncoupledEq);

        private final String label;

        /**
         * The label string is loaded once, when each constant is created.
         */
        CouplingMode(final int resId) {
            this.label = TheApp.loadString(resId);
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * Maps a schematic id to a Component that carries its current minimum or value. L1 and L2 both
     * report l1Current, Vu and Zc both report transitionVoltage, and an unknown id returns null,
     * so callers must handle null.
     */
    @Override
    public final Component findProperty(final String id, final boolean compact) {
        switch (id) {
            case "L1":
            case "L2":
                return new Component(this, id, 7, l1Current, l1Current);
            case "D1":
                return new Component(this, id, -11, diodeDrop, diodeDrop);
            case "Cdc":
                return new Component(this, id, 4, cdcLowerBound, cdcCurrent);
            case "Cin":
                return new Component(this, id, 4, cinMin, cinValue);
            case "Cout":
                return new Component(this, id, 4, coutMin, coutValue);
            case "Rt":
                return new Component(this, id, 1, rLimitB, vCtrl);
            case "U1":
                return new Component(this, id, 47, tuneParams.name, componentLabels);
            case "Ren1":
                return new Component(this, id, 1, rfbValue, rfbTotal);
            case "Ren2":
                return new Component(this, id, 1, rfbDetected, cinCout);
            case "Rfb1":
                return new Component(this, id, 1, rfbLow, rfbSecond);
            case "Rfb2":
                return new Component(this, id, 1, rfbHigh, rfbSet);
            case "K":
                return new Component(this, id, -39, couplingFactor, couplingFactor);
            case "Vu":
            case "Zc":
                return new Component(this, id, TheApp.loadString(R.string.PwrLblFc), -18, transitionVoltage, transitionVoltage);
            default:
                return null;
        }
    }

    /**
     * Returns a new, fixed nested array on each call: six groups of one or two entries, all 1.0.
     */
    @Override
    public final float[][] getPoints() {
        return new float[][]{{1.0F}, {1.0F}, {1.0F, 1.0F}, {1.0F, 1.0F}, {1.0F}, {1.0F, 1.0F}};
    }

    /**
     * D = (Vout + Vd) / (Vin - Vsw + Vout + Vd). For example, Vout 5, Vd 0.5, Vin 4 and Vsw 0 give
     * 5.5/9.5 = 0.579. A higher Vin gives a lower D, so dutyCycle(vinMax) is the minimum duty and
     * dutyCycle(vinMin) the maximum.
     */
    private double dutyCycle(final double vin) {
        final double targetVoltage = targetVout + diodeDrop;
        return targetVoltage / (vin - tuneParams.switchDrop + targetVoltage);
    }

    /**
     * Derives the ripple current, the current limits at both input extremes, the minimum
     * capacitances, the minimum load, Cdc and the peak inductor current from an inductance. A
     * non-positive inductance resets these outputs and returns, which is the no-design state.
     */
    private void updateDesignFromL(final double inductor) {
        if (inductor <= 0) {
            spikeLimitI = 0;
            vOutHigh = 0;
            vOutLow = 0;
            coutMin = -1;
            cinMin = -1;
            cdcLowerBound = -1;
            vOutSpikeEdge = 0;
            vOffset = 0;
            cdcCurrent = -1;
            cinValue = -1;
            coutValue = -1;
            return;
        }
        // Undoes the coupling scaling applied in solveInductorRange, so despite its name this
        // local holds an inductance.
        final double maxCurrent = coupled ? inductor / (2 - couplingFactor) : inductor / 2;
        final double v1 = vinMin - tuneParams.switchDrop;
        final double vx = vinMax - tuneParams.switchDrop;
        final double d1 = dutyCycle(vinMin);
        final double dx = dutyCycle(vinMax);
        // Ripple current at vinMax, (Vin - Vsw) * D / (f * L), with spikeLimitV holding the
        // switching frequency; it is stored in spikeLimitI, which is reported as the ripple.
        final double currentSlope = vx * dx / (spikeLimitV * maxCurrent);
        spikeLimitI = currentSlope;
        final double recoveryEnd = currentSlope / 2;
        // Average switch current less half the ripple, times (1 - D), at vinMax; iBlock is the
        // same quantity at vinMin, using its own ripple.
        final double recoveryCurrent = (tuneParams.iSwitch - recoveryEnd) * (1 - dx);
        final double iBlock = (tuneParams.iSwitch - v1 * d1 / (spikeLimitV * maxCurrent) / 2) * (1 - d1);
        final double eff = tuneParams.efficiency > 0. ? tuneParams.efficiency : 0.87;

        // After scaling by efficiency, vOutHigh and vOutLow hold the output-current limits at
        // vinMin and vinMax respectively, despite their names.
        vOutHigh = eff * iBlock;
        vOutLow = eff * recoveryCurrent;

        // Cout for 1% output ripple: ripple / (8 * f * 0.01 * Vout). For example, 0.5 A, 500 kHz
        // and 5 V give 0.5/200000 = 2.5 µF. The value also becomes the starting coutValue.
        coutValue = coutMin = currentSlope / (spikeLimitV * 8 * 0.01 * targetVout);
        final double iin = (targetVout + getRfbMax()) * vOutHigh;
        // iLoad holds the switching frequency here, because loadProperties sets iLoad to fsw; the
        // result sizes Cin for 1% ripple at vinMin.
        cinValue = cinMin = iin / vinMin * d1 / (vinMin * 0.01 * iLoad);

        final double feedbackLimit = 2 * maxCurrent;
        final double xFbLimitB = targetVout;
        final double vinmax = vinMax;
        // Minimum load resistance; listElements reports it, together with Vout/ra, only when it is
        // positive.
        final double ra = iLoad * feedbackLimit * xFbLimitB * (vinmax + xFbLimitB + diodeDrop) * (vinmax + xFbLimitB + diodeDrop) /
                ((diodeDrop + xFbLimitB) * vinmax * vinmax);
        rLimitA = ra;
        // Lower bound for Cdc, scaling with the square of iBlock over the square of the usable
        // input voltage.
        final double base = feedbackLimit * iBlock * iBlock / (v1 * v1);
        cdcLowerBound = base;
        cdcCurrent = base;
        // In coupled mode, two impedance terms are combined as the root of the sum of their
        // squares. Cdc is then raised to at least the capacitance whose reactance at f is a tenth
        // of that value, and it never drops below the lower bound.
        if (coupled) {
            final double esr1 = xFbLimitB * 0.01 / iBlock;
            final double esrL1 = spikeLimitV * (2 * Math.PI) * (1 - couplingFactor) * maxCurrent;
            final double esr = Math.sqrt(esr1 * esr1 + esrL1 * esrL1);
            if (esr > 0) {
                final double esrMax = 10 / (spikeLimitV * (2 * Math.PI) * esr);
                cdcCurrent = Math.max(cdcLowerBound, esrMax);
            }
        }

        // Peak current: iSwitch plus vinMax * offTime / L; listElements shows it as the peak and
        // 1.3 times it as the rating.
        vOutSpikeEdge = tuneParams.iSwitch + vinMax * tuneParams.offTime / maxCurrent;
    }

    /**
     * Full design pass. It first resets every derived output, so an early return leaves a
     * consistent no-design state rather than values from an earlier run.
     */
    @Override
    public final void computeAll(final double[] resistorSeries, final double[] capacitorSeries, final double[] inductorSeries) {
        vOutHigh = 0;
        vOutLow = 0;
        vOutSpikeEdge = 0;
        coutMin = -1;
        cinMin = -1;
        cdcLowerBound = -1;
        coutValue = -1;
        cinValue = -1;
        cdcCurrent = -1;
        l1Current = -1;
        l1CurrentMax = l1CurrentMin = -1;
        spikeLimitI = 0;
        rLimitA = -1;
        transitionVoltage = -1;
        vOffset = 0;

        // The three inherited steps run before calculateIout(vCtrl), whose result replaces the
        // frequency that loadProperties stored in spikeLimitV.
        searchRfbSet(resistorSeries);
        tuneVoutFromResult(resistorSeries);
        calcCtrlVoltage(resistorSeries);

        spikeLimitV = calculateIout(vCtrl);

        // If the duty range no longer fits the IC limits at the recomputed frequency, the method
        // stops with the outputs still at their reset markers.
        if (dutyCycle(vinMax) < tuneParams.scaledOnTime(spikeLimitV)) {
            return;
        }
        if (dutyCycle(vinMin) > tuneParams.dutyCycleLimit(spikeLimitV)) {
            return;
        }

        solveInductorRange(inductorSeries);
        updateDesignFromL(l1Current);

        // Cin and Cout are taken from the capacitor series via ceilingValue, starting from their
        // minima.
        cinValue = ESeries.ceilingValue(cinMin, capacitorSeries);
        coutValue = ESeries.ceilingValue(coutMin, capacitorSeries);

        // Starts from the larger of the coupled-mode Cdc candidate and the lower bound before
        // fitting it to the series.
        final double d = Math.max(cdcCurrent, cdcLowerBound);
        final double firstCdc = ESeries.ceilingValue(d, capacitorSeries);
        cdcCurrent = firstCdc;

        updateVoltageOffset(firstCdc);

        // Computed only when an inductor exists; it is the smaller of iLoad/12 and a sixth of the
        // lower of the RHP zero and the Cdc-inductance resonance, and listProperties uses it as
        // the frequency for Zc and Vu.
        transitionVoltage = l1Current > 0 ? limitRippleCurrent(computeRhpZero()) : -1;
    }

    /**
     * The Cdc ripple voltage is the larger current-times-duty product divided by 2*C*f. For
     * example, 1 A at D 0.579 with 10 µF at 500 kHz gives 0.058 V, so vOffset = 5 + 0.058 + 0.5 =
     * 5.558 V.
     */
    private void updateVoltageOffset(final double firstCdc) {
        final double ripple = Math.max(vOutHigh * dutyCycle(vinMin), vOutLow * dutyCycle(vinMax)) * 0.5 / (firstCdc * spikeLimitV);
        vOffset = targetVout + ripple + diodeDrop;
    }

    /**
     * The loop inductance is 2L, less 2kL when coupled (sqrt(L*L) is L for positive L), and it
     * resonates with Cdc at 1/(2π·sqrt(C·Lt)).
     */
    private double outputPoleFrequency() {
        double lineInductance = l1Current + l1Current;
        if (coupled) {
            lineInductance -= couplingFactor * 2 * Math.sqrt(l1Current * l1Current);
        }
        if (lineInductance > 0) {
            return 1 / (Math.sqrt(cdcCurrent * lineInductance) * (2 * Math.PI));
        }
        // A non-positive total inductance, for example k = 1 in coupled mode, returns MAX_VALUE so
        // that limitRippleCurrent ignores this pole.
        return Double.MAX_VALUE;
    }

    private double limitRippleCurrent(final double rhpPoleFrequency) {
        final double baseRipple = iLoad / 12;
        final double freq = Math.min(rhpPoleFrequency, outputPoleFrequency());
        return Math.min(baseRipple, freq / 6);
    }

    /**
     * Negative of vOffset plus the feedback output voltage; listElements compares the switch's
     * negative voltage limit against 1.2 times this value.
     */
    private double minVoutLimit() {
        return -(vOffset + getRfbMax());
    }

    /**
     * Re-fits the existing design to new component series without recomputing the frequency or the
     * inductor window, so it needs a prior computeAll.
     */
    @Override
    public final void sweepAll(final double[] resistorSeries, final double[] capacitorSeries, final double[] inductorSeries) {
        searchRfbSet(resistorSeries);
        tuneVoutFromResult(resistorSeries);

        // The value is rounded to the series, then capped at the maximum, then raised to the
        // minimum, so the minimum wins if the bounds cross. With no window (both -1), the result
        // is -1 and updateDesignFromL resets.
        l1Current = ESeries.roundToNearest(l1Current, inductorSeries);
        l1Current = Math.min(l1Current, l1CurrentMax);
        l1Current = Math.max(l1Current, l1CurrentMin);

        updateDesignFromL(l1Current);

        // The previous choices are kept when they are still at or above the new minima; otherwise
        // the minima are used.
        final double firstCin = Math.max(cinValue, cinMin);
        final double firstCout = Math.max(coutValue, coutMin);
        final double d = Math.max(cdcCurrent, cdcLowerBound);

        cinValue = ESeries.ceilingValue(firstCin, capacitorSeries);
        coutValue = ESeries.ceilingValue(firstCout, capacitorSeries);
        final double firstCdc = ESeries.ceilingValue(d, capacitorSeries);
        cdcCurrent = firstCdc;

        updateVoltageOffset(firstCdc);
    }

    /**
     * The superclass handles its own ids first, and then the zeta-specific parts are updated.
     */
    @Override
    public final void setSweep(final String selectedId, final double selectedValue, final double[] resistorSeries, final double[] capacitorSeries, final double[] inductorSeries) throws CalcException {
        super.setSweep(selectedId, selectedValue, resistorSeries, capacitorSeries, inductorSeries);

        switch (selectedId) {
            case "L1":
            case "L2":
                // A user inductance must lie inside the computed window; the design is then
                // rebuilt around the exact value, without rounding it to a series.
                if (selectedValue < l1CurrentMin || selectedValue > l1CurrentMax) {
                    throw new CalcException(TheApp.formatString(R.string.SchExOffRange3, selectedId, UnitFormatter.formatHenryNoSpace(l1CurrentMin), UnitFormatter.formatHenryNoSpace(l1CurrentMax)));
                }
                l1Current = selectedValue;
                updateDesignFromL(selectedValue);

                final double firstCin = Math.max(cinValue, cinMin);
                cinValue = ESeries.ceilingValue(firstCin, capacitorSeries);
                final double firstCout = Math.max(coutValue, coutMin);
                coutValue = ESeries.ceilingValue(firstCout, capacitorSeries);
                final double d = Math.max(cdcCurrent, cdcLowerBound);
                final double firstCdc = ESeries.ceilingValue(d, capacitorSeries);
                cdcCurrent = firstCdc;

                updateVoltageOffset(firstCdc);

                return;

            // The diode drop and the coupling factor change the duty cycles and the inductor
            // scaling, so both trigger a full computeAll.
            case "D1":
                if (selectedValue < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, "0"));
                }
                if (selectedValue > 1) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "1"));
                }
                diodeDrop = selectedValue;

                computeAll(resistorSeries, capacitorSeries, inductorSeries);
                return;

            case "Cdc":
                // Only the lower bound is checked, and the user's Cdc is kept exactly, with only
                // the offset voltage recomputed.
                if (selectedValue < cdcLowerBound) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatFaradNoSpace(cdcLowerBound)));
                }
                cdcCurrent = selectedValue;

                updateVoltageOffset(selectedValue);
                return;

            case "K":
                if (selectedValue < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, "0"));
                }
                if (selectedValue > 1) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "1"));
                }
                couplingFactor = selectedValue;

                computeAll(resistorSeries, capacitorSeries, inductorSeries);
                return;

            // Any other id is handled only by the superclass call above.
            default:
        }
    }

    /**
     * Builds the summary rows of the result screen, using values from the last computeAll or
     * sweep.
     */
    @Override
    public final ArrayList listElements(final boolean compact) {
        final ArrayList result = new ArrayList();

        // Warns when the switch's negative voltage limit reaches 1.2 times minVoutLimit, showing
        // the limit, the offset and their difference.
        if (tuneParams.vSwitchNeg >= 1.2 * minVoutLimit()) {
            result.add(new StringPair(TheApp.loadString(R.string.PwrConvCaution),
                    TheApp.formatString(R.string.PwrConvMsgSwitchVoltTooLow3, UnitFormatter.formatVolt(tuneParams.vSwitchNeg),
                            UnitFormatter.formatVolt(vOffset), UnitFormatter.formatVolt(minVoutLimit() - tuneParams.vSwitchNeg))));
        }

        // The operating-mode row always reports CCM.
        result.add(new StringPair(TheApp.loadString(R.string.PwrConvMode), TheApp.loadString(R.string.PwrConvCCM)));

        final double efficiency = tuneParams.efficiency > 0. ? tuneParams.efficiency : 0.87;
        result.add(new StringPair(TheApp.loadString(R.string.PwrConvEfficiency), UnitFormatter.formatPercentPlain(efficiency * 100)));

        if (coupled) {
            result.add(new StringPair(TheApp.loadString(R.string.PwrConvLcoupl), UnitFormatter.formatScientific(couplingFactor)));
        }
        result.add(new StringPair(TheApp.loadString(R.string.PwrConvFsw), UnitFormatter.formatHertz(spikeLimitV)));
        result.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty), TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatScientific(dutyCycle(vinMax)), UnitFormatter.formatScientific(dutyCycle(vinMin)))));

        final double maxVout = getRfbMax();
        // Percentage difference between the output set by the resistor divider and the target; for
        // example, 5.05 V against 5 V gives 1%.
        final double vd = (maxVout - targetVout) / targetVout * 100;
        result.add(new StringPair(TheApp.loadString(R.string.PwrVout), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolt(maxVout), UnitFormatter.formatPercentPlain(vd))));

        final double iout = effectiveVoutLimit();
        result.add(new StringPair(TheApp.loadString(R.string.PwrIout), UnitFormatter.formatAmpere(iout)));

        if (rLimitA > 0) {
            result.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad), UnitFormatter.formatResistance(rLimitA) + " / " + UnitFormatter.formatAmpere(targetVout / rLimitA)));
        }

        result.add(new StringPair(TheApp.loadString(R.string.PwrConvILpeak), UnitFormatter.formatAmpere(vOutSpikeEdge)));
        result.add(new StringPair(TheApp.loadString(R.string.PwrConvILrating), UnitFormatter.formatAmpere(vOutSpikeEdge * 1.3)));
        result.add(new StringPair(TheApp.loadString(R.string.PwrConvIripple), UnitFormatter.formatAmpere(spikeLimitI)));

        final double rhpPoleFrequency = computeRhpZero();
        result.add(new StringPair(TheApp.loadString(R.string.PwrConvMinRHPZ), UnitFormatter.formatHertz(rhpPoleFrequency)));

        // Loss = Vout*Iout*(1-η)/η, less the diode loss and 4%, times the thermal resistance, with
        // a floor of 5. For example, 5 V, 1 A and η 0.87 give 0.747 W, then 0.217 W, and 40 K/W
        // gives 8.7.
        if (tuneParams.thermalR > 0) {
            final double outputPowerComponent = targetVout * iout * (1 - efficiency) / efficiency;
            final double boardVoltageDrop = outputPowerComponent - diodeDrop * iout - 0.04 * outputPowerComponent;
            final double boardTemp = Math.max(5, tuneParams.thermalR * boardVoltageDrop);
            result.add(new StringPair(TheApp.loadString(R.string.PwrConvSelfHeating), UnitFormatter.formatSignedUnitC(boardTemp)));
        }
        return result;
    }

    /**
     * Right-half-plane zero at vinMin; in coupled mode the mutual inductance k*L enters the
     * denominator, and in uncoupled mode it is zero.
     */
    private double computeRhpZero() {
        final double vin = vinMin;
        final double d = dutyCycle(vin);
        final double mutual;
        if (coupled) {
            mutual = couplingFactor * Math.sqrt(l1Current * l1Current);

        } else {
            mutual = 0;
        }
        final double dm1 = d - 1;
        return dm1 * vin * vin /
                (effectiveVoutLimit() * (2 * Math.PI) * (mutual * dm1 - d * l1Current) * (vin - dm1 * getRfbMax()));
    }

    /**
     * Used as the diode peak-current rating: 1.3 times the IC switch current.
     */
    private double inputCurrentRating() {
        return tuneParams.iSwitch * 1.3;
    }

    /**
     * The diode blocks the offset voltage plus the maximum input plus its own drop; the result is
     * passed through roundUpSignificant with two digits.
     */
    private double diodeReverseVoltage() {
        return UnitFormatter.roundUpSignificant(vOffset + vinMax + diodeDrop, 2);
    }

    /**
     * Average diode current rating is 1.3 times the vinMax output-current limit.
     */
    private double diodeCurrentRating() {
        return UnitFormatter.roundUpSignificant(vOutLow * 1.3, 2);
    }

    /**
     * ESR target equal to Cout's reactance at the switching frequency; cinEsr does the same for
     * Cin.
     */
    private double coutEsr() {
        return 1 / (spikeLimitV * (2 * Math.PI) * coutValue);
    }

    /**
     * Triangular-ripple RMS with a 1.3 margin: spikeLimitI * 1.3 / sqrt(3).
     */
    private double coutRippleCurrent() {
        return UnitFormatter.roundUpSignificant(spikeLimitI * 1.3 / Math.sqrt(3), 2);
    }

    private double cinEsr() {
        return 1 / (spikeLimitV * (2 * Math.PI) * cinValue);
    }

    /**
     * Takes the larger of the two operating points, each current scaled by sqrt(Vout/Vin), with a
     * 1.3 margin.
     */
    private double cinRippleCurrent() {
        final double first = vOutHigh * Math.sqrt(targetVout / vinMin);
        final double second = vOutLow * Math.sqrt(targetVout / vinMax);
        return UnitFormatter.roundUpSignificant(Math.max(first, second) * 1.3, 2);
    }

    /**
     * Cdc ripple is the diode current with margin, scaled by sqrt of (Vout plus the feedback
     * output) over vinMin.
     */
    private double cdcRippleCurrent() {
        final double diodeCurrent = vOutLow * 1.3;
        final double a = targetVout + getRfbMax();
        return UnitFormatter.roundUpSignificant(diodeCurrent * Math.sqrt(a / vinMin), 2);
    }

    /**
     * Cdc voltage rating is vOffset with a 20% margin.
     */
    private double cdcVoltageRating() {
        return UnitFormatter.roundUpSignificant(vOffset * 1.2, 2);
    }

    /**
     * Full parts list with ratings and annotations; L2 appears only in uncoupled mode and K only
     * in coupled mode, matching the schematic that listChildren returns.
     */
    @Override
    public final ArrayList listProperties(final boolean compact) {
        final ArrayList result = new ArrayList();

        result.add(new Component(this, "Cin", 5, cinMin, cinValue).addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(vinMax * 1.2, 2))).addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(cinRippleCurrent())).addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(cinEsr())));
        result.add(new Component(this, "Cout", 5, coutMin, coutValue).addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(targetVout * 1.2, 2))).addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(coutRippleCurrent())).addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(coutEsr())));
        result.add(new Component(this, "Cdc", 5, cdcLowerBound, cdcCurrent).addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(cdcVoltageRating())).addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(cdcRippleCurrent())));
        result.add(new Component(this, "L1", 7, l1Current, l1Current).addDetail(TheApp.loadString(R.string.ICImax), UnitFormatter.formatAmpere(vOutSpikeEdge)));
        if (!coupled) {
            result.add(new Component(this, "L2", 7, l1Current, l1Current).addDetail(TheApp.loadString(R.string.ICImax), UnitFormatter.formatAmpere(vOutSpikeEdge)));
        }
        if (coupled) {
            result.add(new Component(this, "K", -49, TheApp.formatString(R.string.PwrConvSchInCoupling1, UnitFormatter.formatScientific(couplingFactor))));
        }
        result.add(new Component(this, "Ren1", 1, rfbValue, rfbTotal));
        result.add(new Component(this, "Ren2", 1, rfbDetected, cinCout));
        result.add(new Component(this, "Rfb1", 1, rfbLow, rfbSecond));
        result.add(new Component(this, "Rfb2", 1, rfbHigh, rfbSet));
        result.add(new Component(this, "Rt", 1, rLimitB, vCtrl));

        final String vreverse = UnitFormatter.formatVolt(diodeReverseVoltage());
        final String iavg = UnitFormatter.formatAmpere(diodeCurrentRating());
        result.add(new Component(this, "D1", 43, vreverse + "/" + iavg).addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeDrop)).addDetail(TheApp.loadString(R.string.ICVrev), vreverse).addDetail(TheApp.loadString(R.string.ICIavg), iavg).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(inputCurrentRating())));
        result.add(new Component(this, "U1", 47, tuneParams.name, componentLabels));

        // Shown as Vinmin…Vinmax, because vinMin holds Vinmin and vinMax holds Vinmax.
        result.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(vinMin) + "\u2026" + UnitFormatter.formatVolt(vinMax)));
        result.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(getRfbMax())));
        result.add(new Component(this, "Ien", -49, UnitFormatter.formatAmpere(getUnderVoltageMargin())));
        result.add(new Component(this, "Ifb", -49, UnitFormatter.formatAmpere(calculateLoadRegulation())));
        result.add(new Component(this, "Ven", -49, TheApp.formatString(R.string.PwrConvSchVen2, UnitFormatter.formatVolt(getCinPeakToPeakFactor()), UnitFormatter.formatVolt(getFbNeeded()))));
        result.add(new Component(this, "Fsw", -49, TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(spikeLimitV))));
        result.add(new Component(this, "L", -49, TheApp.formatString(R.string.PwrConvSchL2, UnitFormatter.formatHenry(l1CurrentMin), UnitFormatter.formatHenry(l1CurrentMax))));

        final double iout = effectiveVoutLimit();
        result.add(new Component(this, "Io", -49, UnitFormatter.formatAmpere(iout)));
        result.add(new Component(this, "Ip", -49, TheApp.formatString(R.string.PwrConvSchLcurr1, UnitFormatter.formatAmpere(vOutSpikeEdge))));
        result.add(new Component(this, "Ir", -49, TheApp.formatString(R.string.PwrConvSchIripple1, UnitFormatter.formatAmpere(spikeLimitI))));

        // transitionVoltage is used here as a frequency: it feeds both the output impedance and
        // the load-step deviation, computed with Cout and its ESR.
        final double esrZeroFrequency = transitionVoltage;
        final String h2 = UnitFormatter.formatHertz(esrZeroFrequency);
        final double esr2 = coutEsr();
        result.add(new Component(this, "Zc", -49, String.format("%s @ %s", UnitFormatter.formatResistance(FeedbackTuner.outputImpedance(esrZeroFrequency, coutValue, esr2)), h2)));

        result.add(new Component(this, "Vu", -49, TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(esrZeroFrequency, iout, coutValue, esr2)), UnitFormatter.formatAmpere(iout), h2)));
        return result;
    }

    /**
     * Reads and checks the inputs in order. tuneParams must be loaded first, because every later
     * check reads it, and targetVout must be set before dutyCycle is used for the frequency and
     * duty checks.
     */
    @Override
    public final void loadProperties(final ParamMap params) throws CalcException {
        final String icName = (String) params.getRaw("IC");
        // The IC name is cut to its first token before lookup; an unknown IC raises a
        // CalcException.
        if ((tuneParams = SwitchSpec.load("buck_zeta_sw.txt", SwitchSpec.firstToken(icName))) == null) {
            throw new CalcException(TheApp.formatString(R.string.PwrExUnknownIc1, icName));
        }
        vinMin = params.getDouble("Vinmin");
        vinMax = params.getDouble("Vinmax");
        // Requires vinMin ≤ vinMax and both within the IC's input range.
        if (vinMin > vinMax || vinMin < tuneParams.minVin || vinMax > tuneParams.maxVin) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVin2, UnitFormatter.formatVolt(tuneParams.minVin), UnitFormatter.formatVolt(tuneParams.maxVin)));
        }

        targetVout = params.getDouble("Vout");
        final double vref = tuneParams.vfb;
        if (vref <= 0) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVref1, UnitFormatter.formatVolt(tuneParams.vfb)));
        }
        if (targetVout < vref) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooLow1, UnitFormatter.formatVolt(tuneParams.vfb)));
        }
        final double vswMin = tuneParams.vSwitchNeg;
        // Vout + Vd with a 20% margin must stay below the magnitude of the negative switch limit,
        // and, added to vinMax, below the switch's total voltage span. For example, with a -20 V
        // limit, 5.5 V * 1.2 = 6.6 V passes the first check.
        if ((targetVout + diodeDrop) * 1.2 >= -vswMin || (targetVout + diodeDrop) * 1.2 + vinMax >= tuneParams.vSwitch - vswMin) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooHigh1, UnitFormatter.formatVolt(tuneParams.vSwitchNeg / -1.2 - diodeDrop)));
        }

        minRippleRatio = params.getDouble("dImin") / 100;
        maxRippleRatio = params.getDouble("dImax") / 100;
        if (minRippleRatio >= maxRippleRatio) {
            throw new CalcException(TheApp.loadString(R.string.PwrExDI));
        }
        // Clears the previous offset, because the inputs have changed.
        vOffset = 0;

        // Fsw is entered in kHz; the -1 fallback becomes -1000, which takes the automatic branch.
        double fsw = params.getDoubleOr("Fsw", -1) * 1000;
        if (fsw > 0) {
            if (fsw < tuneParams.minFosc || fsw > tuneParams.maxFosc) {
                throw new CalcException(TheApp.formatString(R.string.PwrExFsw3, UnitFormatter.formatHertz(fsw), UnitFormatter.formatHertz(tuneParams.minFosc), UnitFormatter.formatHertz(tuneParams.maxFosc)));
            }
        } else {
            fsw = tuneParams.maxFosc;
            // An IC whose minimum and maximum frequency are equal just uses that frequency.
            if (tuneParams.minFosc != fsw) {
                // automatic choice from the minimum on and off times
                fsw = Math.min(dutyCycle(vinMax) / tuneParams.onTime, (1 - dutyCycle(vinMin)) / tuneParams.offTime) / 2;
                final double maxFsw = tuneParams.maxFosc;
                if (fsw > maxFsw) {
                    // A computed frequency above the IC maximum drops to half the maximum, and the
                    // range check that follows still applies.
                    fsw = maxFsw / 2;
                }
                if (fsw < tuneParams.minFosc || fsw > maxFsw) {
                    throw new CalcException(TheApp.formatString(R.string.PwrExFsw3, UnitFormatter.formatHertz(fsw), UnitFormatter.formatHertz(tuneParams.minFosc), UnitFormatter.formatHertz(tuneParams.maxFosc)));
                }
            }
        }
        // Both fields receive the frequency, and the later formulas in updateDesignFromL and
        // limitRippleCurrent use iLoad as a frequency.
        iLoad = fsw;
        spikeLimitV = fsw;

        // The IC's duty-cycle limits depend on the frequency; the minimum duty occurs at vinMax
        // and the maximum at vinMin.
        final double minDuty = tuneParams.scaledOnTime(fsw);
        final double maxDuty = tuneParams.dutyCycleLimit(fsw);
        final double dMin = dutyCycle(vinMax);
        if (dMin < minDuty) {
            throw new CalcException(TheApp.formatString(R.string.PwrExMinDuty3, UnitFormatter.formatPercentPlain(dMin * 100), UnitFormatter.formatPercentPlain(minDuty * 100),
                    UnitFormatter.formatPercentPlain(maxDuty * 100)));
        }
        final double dMax = dutyCycle(vinMin);
        if (dMax > maxDuty) {
            throw new CalcException(TheApp.formatString(R.string.PwrExMaxDuty3, UnitFormatter.formatPercentPlain(dMax * 100), UnitFormatter.formatPercentPlain(minDuty * 100),
                    UnitFormatter.formatPercentPlain(maxDuty * 100)));
        }

        final double iout = params.getDoubleOr("Iout", -1);
        final double efficiency = tuneParams.efficiency > 0. ? tuneParams.efficiency : 0.87;
        // Largest output current the switch allows at vinMin: η * iSwitch * (1 - Dmax). For
        // example, 0.87 * 3 A * 0.421 = 1.10 A. A blank Iout (-1) always passes, and
        // solveInductorRange then uses iSwitch.
        final double ioutMax = efficiency * tuneParams.iSwitch * (1 - dMax);
        if (iout > ioutMax) {
            throw new CalcException(TheApp.formatString(R.string.PwrExIoutTooHigh1, UnitFormatter.formatAmpere(ioutMax)));
        }
        vLimitLow = iout;
        // Identity comparison with the enum constant decides the coupling mode.
        coupled = CouplingMode.Coupled == params.getRaw("L");
        initializeComponentList(tuneParams.spec);
    }
}
