/*
 * Sizes a switching converter stage built around a chosen controller part, with one inductor,
 * three diodes, input and output capacitors and a capacitor Cdc, and reports the parts, schematic
 * labels and status lines. loadProperties checks the inputs against the part's SwitchSpec and
 * picks or checks the switching frequency. computeAll then runs the inherited feedback steps,
 * recomputes the frequency, bounds and picks the inductance, derives ripple, peak current and
 * capacitor minimums in updateStageValues, and rounds the capacitors up to series values. setSweep
 * and sweepAll change single values later and recompute only what depends on them. The reporting
 * methods read whatever the last computation left in the shared fields, where -1 marks a value
 * that was not found.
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
 * Inherited fields are reused with their own meaning here: spikeLimitV and iLoad both receive the
 * switching frequency in loadProperties, and computeAll later replaces only spikeLimitV. vLimitLow
 * holds the requested output current, or -1 when none was given. spikeLimitI holds the
 * peak-to-peak inductor ripple, and vOutSpikeEdge holds the peak inductor current.
 */
final class BoostSepicConverter extends FeedbackTuner {

    /**
     * Starting forward voltage for D1 and D2, kept until a sweep of either diode replaces it.
     */
    private static final double DEFAULT_DIODE_FORWARD_VOLTAGE = 0.5;

    /**
     * D1 and D2 share this one value, so sweeping either diode changes both.
     */
    private double forwardVoltage = DEFAULT_DIODE_FORWARD_VOLTAGE;
    /**
     * Lower bound of the allowed inductance, shown with formatHenry. It is -1 until
     * computeInductorRange finds a non-empty range.
     */
    private double inductorMinCurrent = -1.0;
    /**
     * Upper bound of the allowed inductance. It pairs with the lower bound, and both are -1
     * together when no range exists.
     */
    private double inductorMaxCurrent = -1.0;
    /**
     * Smallest capacitance allowed for Cdc, set by updateStageValues. A sweep of Cdc may not go
     * below it.
     */
    private double dcCapMinValue = -1.0;
    /**
     * The selected inductance. It is reported as L1 and divides into rhpzMinLoad, so -1 here means
     * no inductor was chosen.
     */
    private double inductorCurrent = -1.0;
    /**
     * Chosen capacitance of Cdc: the computed minimum, rounded up to a series value by computeAll,
     * sweepAll or the L1 sweep.
     */
    private double dcCapValue = -1.0;

    BoostSepicConverter(int type) {
        // Properties are added to the set returned by getPropertySet. loadProperties reads them
        // back under the same keys.
        super(ConverterType.BoostDualConv, type);
        AbstractMap properties = getPropertySet();

        final String[] fileList = SwitchSpec.findParts("boost_sw.txt", true, false, 0.0, 0.0, 0.0, 0.0, 0.0);
        final String[] fileList0 = SwitchSpec.findParts("boost_sepic_sw.txt", true, false, 0.0, 0.0, 0.0, 0.0, 0.0);
        // The parts from boost_sw.txt come first, so the first of them becomes the default IC when
        // that file lists any parts.
        String[] fileList1 = new String[fileList.length + fileList0.length];
        System.arraycopy(fileList, 0, fileList1, 0, fileList.length);
        System.arraycopy(fileList0, 0, fileList1, fileList.length, fileList0.length);

        // Element 0 of the combined list is the default, so at least one part must be found in the
        // two files together, or this indexing throws.
        properties.put("IC", new Message(5, R.string.PwrInIC, fileList1[0], fileList1));
        properties.put("Vinmin", new Message(3, R.string.PwrInVinMin, "4.5", 0.1, 10000.0));
        properties.put("Vinmax", new Message(3, R.string.PwrInVinMax, "5.5", 0.1, 10000.0));
        properties.put("Vout", new Message(3, R.string.PwrInVoutD, "12", 0.1, 10000.0));
        // The default text comes from a string resource. loadProperties reads Iout with
        // getDoubleOr and a fallback of -1, which means no current limit.
        properties.put("Iout", new Message(3, R.string.PwrInIout, TheApp.loadString(R.string.WzdInMax), 0.001, 100.0));
        // The value is entered in kHz and multiplied by 1000 in loadProperties. A non-positive
        // result there makes the frequency be chosen automatically.
        properties.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.loadString(R.string.WzdInAuto), 10.0, 10000.0));
        // Ripple limits are percentages of the switch current. loadProperties divides them by 100
        // and requires dImin to be strictly below dImax.
        properties.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1.0, 100.0));
        properties.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1.0, 100.0));
    }

    // Bounds the inductance at both input voltage extremes, then picks the nearest standard value inside the bounds.
    private void computeInductorRange(double[] inductorValues) {
        // targetVout plus getDefaultDuty() is the total voltage used in the duty cycle formula.
        // The same sum appears in dutyCycleAt, so the two must change together.
        double outputCapacitorVoltage = targetVout + getDefaultDuty();
        SwitchSpec tune = tuneParams;
        // A part with no positive efficiency is assumed to be 80% efficient. updateStageValues,
        // listElements and loadProperties repeat the same fallback, so all four must agree.
        double efficiency = tune.efficiency > 0.0 ? tune.efficiency : 0.8;
        double current = tune.iSwitch;

        // The switch current is capped only when an output current was requested. Example: Iout
        // 0.5 A, total voltage 12.5 V, vinMin 4.5 V and efficiency 0.8 give 2·0.5·12.5/4.5/0.8 ≈
        // 3.47 A, so a 2 A switch rating stays at 2 A.
        if (vLimitLow > 0.0) {
            current = Math.min(current, 2.0 * vLimitLow * outputCapacitorVoltage / vinMin / efficiency);
        }

        double onTime = dutyCycleAt(vinMin);
        double vCurrent = vinMin - tune.switchDrop;
        double numerator = vCurrent * onTime;

        // This is L = V·D/(f·ΔI) with ΔI set by the largest allowed ripple, and a larger ripple
        // allows a smaller L, so this gives a lower bound. Example: 4.2 V·0.656 ≈ 2.755 V over 1
        // MHz·0.33·2 A gives about 4.17 µH.
        double minSupplyEnergy = numerator / (spikeLimitV * maxRippleRatio * current);
        // A further lower bound that grows with duty cycles above one half. Below D = 0.5 its
        // numerator turns negative, so it never wins the maximum against the positive ripple
        // bounds.
        double currentAtDmax = vCurrent * (2.0 * onTime - 1.0) / (spikeLimitV * 0.56 * current * (1.0 - onTime));

        // The smallest allowed ripple gives the upper bound on inductance. With the same numbers
        // and a ratio of 0.06, 2.755/(1e6·0.06·2) ≈ 23 µH.
        double maxEnergy = numerator / (spikeLimitV * minRippleRatio * current);

        // The same bounds are evaluated again at the highest input voltage, because the duty
        // cycle, and so the ripple, changes with the input.
        double peakDuty = dutyCycleAt(vinMax);
        double peakVin = vinMax - tune.switchDrop;
        double peakNumerator = peakVin * peakDuty;

        double minPeakEnergy = peakNumerator / (spikeLimitV * maxRippleRatio * current);
        double currentAtPeakDmax = peakVin * (2.0 * peakDuty - 1.0) / (spikeLimitV * 0.56 * current * (1.0 - peakDuty));

        // The range is the tightest pair: the largest of the four lower bounds and the smaller of
        // the two upper bounds.
        double minInductance = Math.max(Math.max(Math.max(minSupplyEnergy, currentAtDmax), minPeakEnergy), currentAtPeakDmax);
        double maxInductance = Math.min(maxEnergy, peakNumerator / (spikeLimitV * minRippleRatio * current));

        // An empty range stores -1 sentinels. updateStageValues then takes the inductance <= 0
        // branch and clears every derived stage value.
        if (minInductance > maxInductance) {
            inductorCurrent = -1.0;
            inductorMaxCurrent = -1.0;
            inductorMinCurrent = -1.0;
            return;
        }

        inductorMinCurrent = minInductance;
        inductorMaxCurrent = maxInductance;

        // The midpoint of the range is rounded to the nearest value in the given series. Example:
        // a range of 4.17 µH to 23 µH has a midpoint of about 13.6 µH, which rounds to a nearby
        // series value such as 15 µH.
        double selectedInductance = ESeries.roundToNearest(0.5 * (minInductance + maxInductance), inductorValues);
        inductorCurrent = selectedInductance;
        // When the nearest series value falls outside the range, the matching bound is used
        // instead, so the result can be a value that is not in the series.
        if (inductorCurrent < minInductance) {
            inductorCurrent = minInductance;
        } else if (inductorCurrent > maxInductance) {
            inductorCurrent = maxInductance;
        }
    }

    private double peakCurrentLimit(double nominalCurrent) {
        // Caps the input at one twelfth of the switching frequency and one sixth of the given
        // value. Example: f = 1 MHz and 90 kHz give min(83.3 kHz, 15 kHz) = 15 kHz. computeAll
        // stores the result in transitionVoltage, which listProperties formats in hertz.
        return Math.min(spikeLimitV / 12.0, nominalCurrent / 6.0);
    }

    private double dcCapRippleCurrent() {
        // The current from updateStageValues gets a 1.3 margin, is scaled by the square root of
        // the total output voltage over vinMin, and is rounded up to two significant digits.
        return UnitFormatter.roundUpSignificant(vOutLow * 1.3 * Math.sqrt((targetVout + getDefaultDuty()) / vinMin), 2);
    }

    private double esrVoltageRipple(double outputCapacitance) {
        // The larger of the two charge terms over capacitance times iLoad (the frequency from
        // loadProperties), halved. A capacitance of -1 left by a failed computation gives a
        // negative result.
        return 0.5 / (outputCapacitance * iLoad) * Math.max(vOutHigh * dutyCycleAt(vinMin), vOutLow * dutyCycleAt(vinMax));
    }

    private double inputRippleCurrent() {
        // ΔI/√12 is the RMS value of a triangular ripple of peak-to-peak ΔI, raised by a 1.3
        // margin and rounded up to two significant digits.
        return UnitFormatter.roundUpSignificant(spikeLimitI * 1.3 / Math.sqrt(12.0), 2);
    }

    private double inputCapEsr() {
        // The capacitor's reactance at the switching frequency, 1/(2πfC). Example: 1 MHz and 10 µF
        // give about 15.9 mΩ.
        return 1.0 / (2.0 * Math.PI * spikeLimitV * cinValue);
    }

    /**
     * Builds a new, fixed schematic on each call. Each label's text matches a Component name from
     * listProperties, which presumably lets the view fill in the values.
     */
    static ArrayList createSchematicItems() {
        ArrayList shapes = new ArrayList<>();

        shapes.add(new CompositeShape(200.0f, 50.0f, Shape.icBlock, "U1", 50.0f, 160.0f, 150.0f, -100.0f));
        shapes.add(new CompositeShape(150.0f, 175.0f, Shape.resistorVertical, "Ren1", -70.0f, -25.0f, -20.0f, -50.0f, 1));
        shapes.add(new CompositeShape(150.0f, 75.0f, Shape.resistorVertical, "Ren2", -70.0f, -25.0f, -20.0f, -50.0f, 1));
        shapes.add(new CompositeShape(575.0f, 175.0f, Shape.resistorVertical, "Rfb1", 20.0f, -25.0f, 20.0f, -50.0f));
        shapes.add(new CompositeShape(575.0f, 75.0f, Shape.resistorVertical, "Rfb2", 20.0f, -25.0f, 20.0f, -50.0f));
        shapes.add(new CompositeShape(450.0f, 75.0f, Shape.resistorVertical, "Rt", 20.0f, -25, 20, -50.0f));

        shapes.add(new CompositeShape(50.0f, 275.0f, Shape.capacitorVertical, "Cin", -40.0f, 0.0f, 10.0f, 0.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10.0f, -40.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -60.0f)
        }));

        shapes.add(new CompositeShape(400.0f, 500.0f, Shape.capacitorVertical, "Cdc", -20.0f, 30.0f, 20.0f, 30.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), -10.0f, -45.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), -10.0f, -65.0f)
        }));

        shapes.add(new CompositeShape(650.0f, 475.0f, Shape.capacitorVertical, "Cout", -55.0f, 0.0f, 10.0f, 0.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25.0f, -20.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -40.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -60.0f)
        }));

        // A second shape also named Cout, so both output capacitors show the single Cout entry
        // from findProperty and listProperties.
        shapes.add(new CompositeShape(650.0f, 275.0f, Shape.capacitorVertical, "Cout", -55.0f, 0.0f, 10.0f, 0.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25.0f, -20.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -40.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -60.0f)
        }));

        shapes.add(new CompositeShape(250.0f, 300.0f, Shape.inductorHorizontal, "L1", 0.0f, 30.0f, 30.0f, 30.0f));

        shapes.add(new CompositeShape(500.0f, 475.0f, Shape.diodeVertical, "D1", 20.0f, -20.0f, 20.0f, -40.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 20.0f, -60.0f)
        }));

        shapes.add(new CompositeShape(525.0f, 500.0f, Shape.diodeReversed, "D2", 0.0f, 50.0f, -20.0f, 30.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40.0f, 10.0f)
        }));

        shapes.add(new CompositeShape(525.0f, 300.0f, Shape.diode, "D3", 0.0f, -40.0f, -20.0f, 30.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 40.0f, 10.0f)
        }));

        // Ground symbols. The five positions match the lower ends of Cin, U1, the diode and the
        // two Cout shapes.
        shapes.add(new CompositeShape(50.0f, 225.0f, Shape.ground));
        shapes.add(new CompositeShape(300.0f, 0.0f, Shape.ground));
        shapes.add(new CompositeShape(500.0f, 425.0f, Shape.ground));
        shapes.add(new CompositeShape(650.0f, 425.0f, Shape.ground));
        shapes.add(new CompositeShape(650.0f, 225.0f, Shape.ground));

        // Each Line takes matching x and y arrays, one point per index, drawn as connected
        // segments.
        shapes.add(new Line(new float[]{0.0f, 225.0f, 225.0f}, new float[]{300.0f, 300.0f, 250.0f}));
        shapes.add(new Line(new float[]{575.0f, 575.0f, 750.0f}, new float[]{200.0f, 300.0f, 300.0f}));
        shapes.add(new Line(new float[]{575.0f, 750.0f}, new float[]{500.0f, 500.0f}));
        shapes.add(new Line(new float[]{150.0f, 150.0f}, new float[]{200.0f, 300.0f}));
        shapes.add(new Line(new float[]{375.0f, 500.0f}, new float[]{300.0f, 300.0f}));
        shapes.add(new Line(new float[]{375.0f, 375.0f}, new float[]{250.0f, 500.0f}));
        shapes.add(new Line(new float[]{450.0f, 500.0f}, new float[]{500.0f, 500.0f}));
        shapes.add(new Line(new float[]{450.0f, 500.0f, 500.0f, 575.0f}, new float[]{150.0f, 150.0f, 100.0f, 100.0f}));
        shapes.add(new Line(new float[]{150.0f, 575.0f}, new float[]{0.0f, 0.0f}));

        // Junction dots mark the points where three or more wires meet.
        shapes.add(new Junction(50.0f, 300.0f));
        shapes.add(new Junction(150.0f, 300.0f));
        shapes.add(new Junction(150.0f, 100.0f));
        shapes.add(new Junction(225.0f, 300.0f));
        shapes.add(new Junction(375.0f, 300.0f));
        shapes.add(new Junction(500.0f, 500.0f));
        shapes.add(new Junction(575.0f, 300.0f));
        shapes.add(new Junction(575.0f, 100.0f));
        shapes.add(new Junction(650.0f, 300.0f));
        shapes.add(new Junction(650.0f, 500.0f));
        shapes.add(new Junction(300.0f, 0.0f));
        shapes.add(new Junction(450.0f, 0.0f));

        shapes.add(new TextLabel("Vi", 10.0f, 310.0f));
        shapes.add(new TextLabel("Vo", 650.0f, 330.0f));
        shapes.add(new TextLabel("NVo", 650.0f, 530.0f));
        shapes.add(new TextLabel("Io", 650.0f, 310.0f));
        shapes.add(new TextLabel("Io", 650.0f, 510.0f));

        // Unlike the other labels, these and the Zc and Vu labels pass an extra integer argument
        // to TextLabel.
        shapes.add(new TextLabel("Ien", 130.0f, 100.0f, 9));
        shapes.add(new TextLabel("Ifb", 595.0f, 100.0f, 8));

        shapes.add(new TextLabel("Ven", 100.0f, -75.0f));
        shapes.add(new TextLabel("Fsw", 350.0f, -75.0f));
        shapes.add(new TextLabel("L", 100.0f, -100.0f));
        shapes.add(new TextLabel("Ip", 100.0f, -125.0f));
        shapes.add(new TextLabel("Ir", 350.0f, -125.0f));
        shapes.add(new TextLabel("Zc", 750.0f, -75.0f, 1));
        shapes.add(new TextLabel("Vu", 750.0f, -100.0f, 1));

        return shapes;
    }

    private double outputRippleCurrent() {
        // The same margin and rounding as dcCapRippleCurrent, but scaled by the square root of
        // (targetVout - vinMin)/vinMin instead.
        return UnitFormatter.roundUpSignificant(vOutLow * 1.3 * Math.sqrt((targetVout - vinMin) / vinMin), 2);
    }

    private double outputCapEsr() {
        return 1.0 / (2.0 * Math.PI * spikeLimitV * coutValue);
    }

    private double diodeCurrentRating() {
        // The output-side current from updateStageValues times a 1.3 margin, rounded up to two
        // significant digits. It appears as the average-current rating of all three diodes.
        return UnitFormatter.roundUpSignificant(vOutLow * 1.3, 2);
    }

    private double diodeReverseVoltage() {
        // A 1.2 margin over the total output voltage plus the Cdc ripple voltage, rounded up to
        // two significant digits.
        return UnitFormatter.roundUpSignificant(1.2 * (targetVout + getDefaultDuty() + esrVoltageRipple(dcCapValue)), 2);
    }

    // Boost duty cycle at the given input voltage.
    private double dutyCycleAt(double inputVoltage) {
        double total = targetVout + getDefaultDuty();
        // Example: targetVout 12 and getDefaultDuty() 0.5 give a total of 12.5. With an input of
        // 4.5 V and a switchDrop of 0.3 V, the result is (12.5-4.5)/(12.5-0.3) = 8/12.2 ≈ 0.656.
        return (total - inputVoltage) / (total - tuneParams.switchDrop);
    }

    private double dcCapVoltageRating() {
        double offDuty = getDefaultDuty();
        // Cdc sees the highest input voltage plus the total output voltage plus its own ripple,
        // with a 1.2 margin.
        return UnitFormatter.roundUpSignificant(1.2 * (vinMax + targetVout + offDuty + esrVoltageRipple(dcCapValue)), 2);
    }

    private String buildVenLabel() {
        return TheApp.formatString(R.string.PwrConvSchVen2, UnitFormatter.formatVolt(getFbNeeded()), UnitFormatter.formatVolt(getCinPeakToPeakFactor()));
    }

    private double rhpzMinLoad() {
        double voutMax = effectiveVoutLimit();
        // The result is shown in hertz as the minimum RHPZ. It divides by the selected inductance,
        // so callers get a meaningful value only after an inductor was chosen.
        return vinMin * (1.0 - dutyCycleAt(vinMin)) / (inductorCurrent * 4.0 * Math.PI * voutMax);
    }

    private double reverseVoltageMargin() {
        // Reported as NVo and formatted as a signed voltage, so a negative result is displayed
        // with its sign.
        return forwardVoltage - getDefaultDuty() - getRfbMax();
    }

    // Derives ripple, peak current and capacitor minimums for the given inductance.
    private void updateStageValues(double inductance) {
        // With no usable inductance, every derived value returns to its sentinel, so the reports
        // show nothing stale from an earlier pass.
        if (inductance <= 0.0) {
            spikeLimitI = 0.0;
            vOutHigh = 0.0;
            vOutLow = 0.0;
            rLimitA = -1.0;
            coutMin = -1.0;
            cinMin = -1.0;
            cinValue = -1.0;
            coutValue = -1.0;
            vOutSpikeEdge = 0.0;
            return;
        }

        SwitchSpec tune = tuneParams;
        double offTime = tune.iSwitch;
        double peakVoltage = vinMax;
        // The peak inductor current: iSwitch plus offTime·vinMax/L. It appears as the L1 maximum,
        // the diode peak current and the Ip label.
        vOutSpikeEdge = offTime + tune.offTime * peakVoltage / inductance;

        double efficiency = tune.efficiency > 0.0 ? tune.efficiency : 0.8;
        double switchDrop = tune.switchDrop;

        double onTimeLow = dutyCycleAt(vinMin);
        double onTimeHigh = dutyCycleAt(peakVoltage);

        // The ripple ΔI = (Vin − drop)·D/(f·L) is evaluated at both input extremes, and the larger
        // one is kept below.
        double rippleHigh = (peakVoltage - switchDrop) * onTimeHigh / (spikeLimitV * inductance);
        double rippleLow = (vinMin - switchDrop) * onTimeLow / (spikeLimitV * inductance);

        spikeLimitI = Math.max(rippleHigh, rippleLow);

        // (Isw − ΔI/2)·(1 − D) is evaluated once per input extreme.
        double highSide = (tune.iSwitch - rippleHigh / 2.0) * (1.0 - onTimeHigh);
        double lowSide = (tune.iSwitch - rippleLow / 2.0) * (1.0 - onTimeLow);

        // vOutHigh is taken from the vinMin side and vOutLow from the vinMax side, each scaled by
        // efficiency and halved.
        vOutHigh = lowSide * efficiency / 2.0;
        vOutLow = highSide * efficiency / 2.0;

        // The 0.01 sets the output ripple to 1% of targetVout. Example: 1 A, D = 0.6, f = 1 MHz
        // and 12 V give 0.6/(1e6·0.12) = 5 µF. coutValue starts at this minimum and is rounded up
        // later.
        coutMin = coutValue = Math.max(highSide * onTimeHigh / (spikeLimitV * 0.01 * targetVout), lowSide * onTimeLow / (spikeLimitV * 0.01 * targetVout));

        // Twice the vinMin-side current times the total output voltage. Dividing by vinMin below
        // turns it into an input current.
        double loadCurrent = (lowSide + lowSide) * (targetVout + getDefaultDuty());

        // Sizes Cin for a ripple of 1% of vinMin. iLoad carries the frequency stored by
        // loadProperties.
        cinMin = cinValue = loadCurrent / vinMin * onTimeLow / (vinMin * 0.01 * iLoad);
        // 4·f·L/(D(1−D)²) at the vinMax duty. listElements reports it as a minimum load resistance
        // and also as the current targetVout/rLimitA.
        rLimitA = 4.0 * spikeLimitV * inductance / (onTimeHigh * (1.0 - onTimeHigh) * (1.0 - onTimeHigh));
        // 50/(Vout·f) equals 1/(0.02·Vout·f), so Cdc is sized for a ripple of 2% of targetVout.
        dcCapMinValue = dcCapValue = 50.0 / (targetVout * spikeLimitV) * Math
                .max(vOutHigh * onTimeLow, vOutLow * onTimeHigh);
    }

    @Override
    public final Component findProperty(String name, boolean includeDebug) {
        // Returns the editable value pair for one schematic name, or null for names with no
        // matching case, such as the text labels.
        switch(name) {
            case "U1":
                ArrayList list = componentLabels;
                return new Component(this, name, 47, tuneParams.name, list);
            case "Rt":
                return new Component(this, name, 1, rLimitB, vCtrl);
            case "Ren1":
                return new Component(this, name, 1, rfbValue, rfbTotal);
            case "Ren2":
                return new Component(this, name, 1, rfbDetected, cinCout);
            case "Rfb1":
                return new Component(this, name, 1, rfbLow, rfbSecond);
            case "Rfb2":
                return new Component(this, name, 1, rfbHigh, rfbSet);
            case "Cin":
                return new Component(this, name, 4, cinMin, cinValue);
            case "Cout":
                return new Component(this, name, 4, coutMin, coutValue);
            case "L1":
                // The inductor reports the selected inductance as both its values, since there is
                // no separate minimum.
                return new Component(this, name, 7, inductorCurrent, inductorCurrent);
            case "D1":
            // D1 and D2 both return forwardVoltage, so an edit to either one goes through the same
            // setSweep branch.
            case "D2":
                return new Component(this, name, -11, forwardVoltage, forwardVoltage);
            case "D3":
                return new Component(this, name, -11, tuneParams.vd, tuneParams.vd);
            case "Zc":
            case "Vu":
                // Zc and Vu both expose transitionVoltage under a shared label, so editing either
                // one targets the same value.
                return new Component(this, name, TheApp.loadString(R.string.PwrLblFc), -18, transitionVoltage, transitionVoltage);
            default:
                return null;

        }
    }

    @Override
    public final ArrayList listProperties(boolean includeDebug) {
        // Builds the full parts list from the current computed state. Voltage ratings carry a 1.2
        // margin and are rounded up to two significant digits.
        ArrayList components = new ArrayList<>();
        String cinDetails = UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(1.2 * vinMax, 2));
        String cinRipple = UnitFormatter.formatAmpere(inputRippleCurrent());
        String cinEsr = UnitFormatter.formatResistance(inputCapEsr());
        components.add(new Component(this, "Cin", 5, cinMin, cinValue).addDetail(TheApp.loadString(R.string.ICVoltRating), cinDetails).addDetail(TheApp.loadString(R.string.ICRippleCurrent), cinRipple).addDetail(TheApp.loadString(R.string.ICEsr), cinEsr));

        String coutDetails = UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(1.2 * targetVout, 2));
        String coutRipple = UnitFormatter.formatAmpere(outputRippleCurrent());
        String coutEsr = UnitFormatter.formatResistance(outputCapEsr());
        components.add(new Component(this, "Cout", 5, coutMin, coutValue).addDetail(TheApp.loadString(R.string.ICVoltRating), coutDetails).addDetail(TheApp.loadString(R.string.ICRippleCurrent), coutRipple).addDetail(TheApp.loadString(R.string.ICEsr), coutEsr));

        // Cdc has no ESR detail, unlike Cin and Cout.
        String cdcDetails = UnitFormatter.formatVolt(dcCapVoltageRating());
        String cdcRipple = UnitFormatter.formatAmpere(dcCapRippleCurrent());
        components.add(new Component(this, "Cdc", 5, dcCapMinValue, dcCapValue).addDetail(TheApp.loadString(R.string.ICVoltRating), cdcDetails).addDetail(TheApp.loadString(R.string.ICRippleCurrent), cdcRipple));

        // The inductor's current rating is the peak current from updateStageValues.
        components.add(new Component(this, "L1", 7, inductorCurrent, inductorCurrent).addDetail(TheApp.loadString(R.string.ICImax), UnitFormatter.formatAmpere(vOutSpikeEdge)));

        components.add(new Component(this, "Ren1", 1, rfbValue, rfbTotal));
        components.add(new Component(this, "Ren2", 1, rfbDetected, cinCout));
        components.add(new Component(this, "Rfb1", 1, rfbLow, rfbSecond));
        components.add(new Component(this, "Rfb2", 1, rfbHigh, rfbSet));
        components.add(new Component(this, "Rt", 1, rLimitB, vCtrl));

        String diodeVr = UnitFormatter.formatVolt(diodeReverseVoltage());
        String diodeIf = UnitFormatter.formatAmpere(diodeCurrentRating());
        // All three diodes share one part string of reverse voltage and average current, joined by
        // a slash.
        String diodePart = diodeVr + '/' + diodeIf;

        components.add(new Component(this, "D1", 43, diodePart).addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(forwardVoltage)).addDetail(TheApp.loadString(R.string.ICVrev), diodeVr).addDetail(TheApp.loadString(R.string.ICIavg), diodeIf).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(vOutSpikeEdge)));

        components.add(new Component(this, "D2", 43, diodePart).addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(forwardVoltage)).addDetail(TheApp.loadString(R.string.ICVrev), diodeVr).addDetail(TheApp.loadString(R.string.ICIavg), diodeIf).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(vOutSpikeEdge)));

        // D3's forward voltage is shown as getDefaultDuty(), while findProperty reports
        // tuneParams.vd for D3.
        components.add(new Component(this, "D3", 43, diodePart).addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(getDefaultDuty())).addDetail(TheApp.loadString(R.string.ICVrev), diodeVr).addDetail(TheApp.loadString(R.string.ICIavg), diodeIf).addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(vOutSpikeEdge)));

        components.add(new Component(this, "U1", 47, tuneParams.name, componentLabels));

        // The input range is shown as minimum and maximum joined by an ellipsis character.
        String viRange = UnitFormatter.formatVolt(vinMin) + "\u2026" + UnitFormatter.formatVolt(vinMax);
        components.add(new Component(this, "Vi", -49, viRange));

        String voText = UnitFormatter.formatSignedVolt(getRfbMax());
        components.add(new Component(this, "Vo", -49, voText));

        String nvoText = UnitFormatter.formatSignedVolt(reverseVoltageMargin());
        components.add(new Component(this, "NVo", -49, nvoText));

        String ienText = UnitFormatter.formatAmpere(getUnderVoltageMargin());
        components.add(new Component(this, "Ien", -49, ienText));

        String ifbText = UnitFormatter.formatAmpere(calculateLoadRegulation());
        components.add(new Component(this, "Ifb", -49, ifbText));

        String venText = buildVenLabel();
        components.add(new Component(this, "Ven", -49, venText));

        String fswText = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(spikeLimitV));
        components.add(new Component(this, "Fsw", -49, fswText));

        String lText = TheApp.formatString(R.string.PwrConvSchL2, UnitFormatter.formatHenry(inductorMinCurrent), UnitFormatter.formatHenry(inductorMaxCurrent));
        components.add(new Component(this, "L", -49, lText));

        // The current from effectiveVoutLimit feeds the Io label here and the load step used for
        // Vu below.
        double loadCurrent = effectiveVoutLimit();
        String ioText = UnitFormatter.formatAmpere(loadCurrent);
        components.add(new Component(this, "Io", -49, ioText));

        String ipText = TheApp.formatString(R.string.PwrConvSchLcurr1, UnitFormatter.formatAmpere(vOutSpikeEdge));
        components.add(new Component(this, "Ip", -49, ipText));

        String irText = TheApp.formatString(R.string.PwrConvSchIripple1, UnitFormatter.formatAmpere(spikeLimitI));
        components.add(new Component(this, "Ir", -49, irText));

        double fc = transitionVoltage;
        String fcText = UnitFormatter.formatHertz(fc);
        double esr = outputCapEsr();
        // Both Zc and Vu are evaluated at transitionVoltage with the output capacitance and its
        // ESR at the switching frequency.
        double zc = FeedbackTuner.outputImpedance(fc, coutValue, esr);
        String zcText = UnitFormatter.formatResistance(zc);
        String zcLabel = String.format("%s @ %s", zcText, fcText);
        components.add(new Component(this, "Zc", -49, zcLabel));

        double vu = FeedbackTuner.loadStepDeviation(fc, loadCurrent, coutValue, esr);
        String vuText = UnitFormatter.formatVolt(vu);
        String vuLabel = TheApp.formatString(R.string.PwrConvSchVu3, vuText, UnitFormatter.formatAmpere(loadCurrent), fcText);
        components.add(new Component(this, "Vu", -49, vuLabel));

        return components;
    }

    @Override
    public final float[][] getPoints() {
        // Returns five rows holding 1, 2, 2, 1 and 2 entries, every entry 1.0.
        return new float[][]{new float[]{1.0F}, new float[]{1.0F, 1.0F}, new float[]{1.0F, 1.0F}, new float[]{1.0F}, new float[]{1.0F, 1.0F}};
    }

    @Override
    public final ArrayList listElements(boolean includeDebug) {
        ArrayList statusPairs = new ArrayList<>();
        // Both names refer to the same list, so adding through pairs fills the list that is
        // returned.
        ArrayList pairs = statusPairs;

        String modeLabel = TheApp.loadString(R.string.PwrConvMode);
        String modeValue = TheApp.loadString(R.string.PwrConvCCM);
        pairs.add(new StringPair(modeLabel, modeValue));

        SwitchSpec tune = tuneParams;
        double efficiency = tune.efficiency > 0.0 ? tune.efficiency : 0.8;

        String effLabel = TheApp.loadString(R.string.PwrConvEfficiency);
        String effValue = UnitFormatter.formatPercentPlain(efficiency * 100.0);
        pairs.add(new StringPair(effLabel, effValue));

        String fswLabel = TheApp.loadString(R.string.PwrConvFsw);
        String fswValue = UnitFormatter.formatHertz(spikeLimitV);
        pairs.add(new StringPair(fswLabel, fswValue));

        String dutyLabel = TheApp.loadString(R.string.PwrConvDuty);
        // The duty cycle is lowest at the highest input voltage, so the range is shown from the
        // vinMax value up to the vinMin value.
        double dutyLow = dutyCycleAt(vinMax);
        double dutyHigh = dutyCycleAt(vinMin);
        String dutyValue = TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatScientific(dutyLow), UnitFormatter.formatScientific(dutyHigh));

        pairs.add(new StringPair(dutyLabel, dutyValue));

        double vout = getRfbMax();

        String voutLabel = TheApp.loadString(R.string.PwrVout);
        // Percent deviation of the output voltage set by the divider from the requested one.
        // Example: 12.1 V against 12 V gives about +0.83%.
        double voutDelta = (vout - targetVout) / targetVout * 100.0;
        String voutValue = TheApp.formatString(R.string.SchVal2, UnitFormatter.formatVolt(vout), UnitFormatter.formatPercentPlain(voutDelta));

        pairs.add(new StringPair(voutLabel, voutValue));

        double iout = effectiveVoutLimit();
        String ioutLabel = TheApp.loadString(R.string.PwrIout);
        String ioutValue = UnitFormatter.formatAmpere(iout);
        pairs.add(new StringPair(ioutLabel, ioutValue));

        // The minimum load is listed only after updateStageValues has run with a positive
        // inductance, since otherwise rLimitA stays -1.
        if (rLimitA > 0.0) {
            String minLoadLabel = TheApp.loadString(R.string.PwrConvMinLoad);
            String minLoadValue = UnitFormatter.formatResistance(rLimitA) + " / " + UnitFormatter.formatAmpere(targetVout / rLimitA);

            pairs.add(new StringPair(minLoadLabel, minLoadValue));
        }

        String ilPeakLabel = TheApp.loadString(R.string.PwrConvILpeak);
        String ilPeakValue = UnitFormatter.formatAmpere(vOutSpikeEdge);
        pairs.add(new StringPair(ilPeakLabel, ilPeakValue));

        String ilRatingLabel = TheApp.loadString(R.string.PwrConvILrating);
        // The suggested inductor rating is 1.3 times the peak current.
        String ilRatingValue = UnitFormatter.formatAmpere(vOutSpikeEdge * 1.3);
        pairs.add(new StringPair(ilRatingLabel, ilRatingValue));

        String irLabel = TheApp.loadString(R.string.PwrConvIripple);
        String irValue = UnitFormatter.formatAmpere(spikeLimitI);
        pairs.add(new StringPair(irLabel, irValue));

        // rhpzMinLoad is called whether or not an inductor was found. With inductorCurrent at -1
        // the displayed frequency comes out negative.
        double fRhpz = rhpzMinLoad();
        String rhpzLabel = TheApp.loadString(R.string.PwrConvMinRHPZ);
        String rhpzValue = UnitFormatter.formatHertz(fRhpz);
        pairs.add(new StringPair(rhpzLabel, rhpzValue));

        // The self-heating line appears only for parts with a positive thermal resistance. It
        // multiplies that resistance by the total loss, minus the diode loss and 2% of the total
        // loss.
        if (tuneParams.thermalR > 0.0) {
            double totalLoss = targetVout * iout * (1.0 - efficiency) / efficiency;
            double inputDuty = dutyCycleAt(vinMin);
            double diodeLoss = (getDefaultDuty() + 1.0) * iout * (1.0 - inputDuty);
            // The estimate never goes below 5. Example: 12 V, 1 A and efficiency 0.8 give a 3 W
            // loss; a diode loss of 1.5·1·0.344 ≈ 0.52 W and 0.06 W are subtracted, and a
            // resistance of 40 then gives about 97.
            double losses = Math.max(5.0, tuneParams.thermalR * (totalLoss - diodeLoss - 0.02 * totalLoss));

            String thermalLabel = TheApp.loadString(R.string.PwrConvSelfHeating);
            String thermalValue = UnitFormatter.formatSignedUnitC(losses);
            pairs.add(new StringPair(thermalLabel, thermalValue));
        }

        return statusPairs;
    }

    @Override
    public final ArrayList listChildren(boolean includeDebug) {
        // A new schematic is built on each call, so callers may change the returned list.
        return BoostSepicConverter.createSchematicItems();
    }

    @Override
    public final void computeAll(double[] inductorValues, double[] capacitorValues, double[] riValues) {
        // Every derived value is reset first, so the early return below leaves sentinels and not
        // values from a previous input.
        vOutHigh = 0.0;
        vOutLow = 0.0;
        vOutSpikeEdge = 0.0;
        coutMin = -1.0;
        cinMin = -1.0;
        cinValue = -1.0;
        coutValue = -1.0;
        inductorCurrent = -1.0;
        spikeLimitI = 0.0;
        rLimitA = -1.0;
        dcCapMinValue = -1.0;
        dcCapValue = -1.0;
        inductorMinCurrent = -1.0;
        inductorMaxCurrent = -1.0;

        // The three inherited feedback steps run in this order, each using the inductorValues
        // series. The inductor itself is later rounded to riValues.
        searchRfbSet(inductorValues);
        tuneVoutFromResult(inductorValues);
        calcCtrlVoltage(inductorValues);

        // The switching frequency is recomputed from the control value that calcCtrlVoltage just
        // set, replacing the one from loadProperties. iLoad keeps the older frequency.
        spikeLimitV = calculateIout(vCtrl);

        boolean onTimeValid = true;

        // The new frequency must still allow the minimum on-time at the highest input and the
        // maximum duty at the lowest input. Otherwise the stage is left unsized.
        if (dutyCycleAt(vinMax) < tuneParams.scaledOnTime(spikeLimitV)) {
            onTimeValid = false;
        }

        if (dutyCycleAt(vinMin) > tuneParams.dutyCycleLimit(spikeLimitV)) {
            onTimeValid = false;
        }

        if (!onTimeValid) {
            return;
        }

        // The inductor must be chosen before updateStageValues, which reads inductorCurrent, and a
        // failed range passes -1 to clear the stage.
        computeInductorRange(riValues);
        updateStageValues(inductorCurrent);

        // Minimum capacitances are rounded up, never down, to the next series value, so ripple
        // stays within its target.
        cinValue = ESeries.ceilingValue(cinMin, capacitorValues);
        coutValue = ESeries.ceilingValue(coutMin, capacitorValues);
        dcCapValue = ESeries.ceilingValue(dcCapValue, capacitorValues);

        // Stays 0 when no inductor was chosen, which also avoids the division by inductorCurrent
        // in rhpzMinLoad.
        transitionVoltage = inductorCurrent > 0.0 ? peakCurrentLimit(rhpzMinLoad()) : 0.0;
    }

    @Override
    public final void setSweep(String paramName, double value, double[] inductorValues, double[] capacitorValues, double[] riValues) throws CalcException {
        // The superclass handles the shared names first. The cases below then handle this stage's
        // own parts, and other names get no further handling.
        super.setSweep(paramName, value, inductorValues, capacitorValues, riValues);

        switch (paramName) {
            // A D3 value must lie in (0, 1]. It is written into tuneParams.vd, and the whole
            // design is recomputed.
            case "D3":
                if (value <= 0.0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, "0"));
                } else if (value > 1.0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "1"));
                }
                tuneParams.vd = value;
                computeAll(inductorValues, capacitorValues, riValues);
                break;
            // D1 and D2 accept 0 through 1 inclusive and trigger a full recompute, since the
            // forward voltage changes other values.
            case "D1":
            case "D2":
                if (value < 0.0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, "0"));
                } else if (value > 1.0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, "1"));
                }
                forwardVoltage = value;
                computeAll(inductorValues, capacitorValues, riValues);
                break;
            case "L1":
                // The new inductance must lie within the range from the last computeInductorRange.
                // When no range was found both bounds are -1, so any positive value is rejected.
                if (value < this.inductorMinCurrent || value > inductorMaxCurrent) {
                    throw new CalcException(TheApp.formatString(R.string.SchExOffRange3, paramName, UnitFormatter.formatHenryNoSpace(inductorMinCurrent), UnitFormatter.formatHenryNoSpace(inductorMaxCurrent)));
                }
                inductorCurrent = value;
                // Only the stage values and the capacitors are recomputed here. updateStageValues
                // resets dcCapValue to its new minimum, which is then rounded up to a series value.
                updateStageValues(value);
                cinValue = ESeries.ceilingValue(this.cinMin, capacitorValues);
                coutValue = ESeries.ceilingValue(coutMin, capacitorValues);
                dcCapValue = ESeries.ceilingValue(dcCapValue, capacitorValues);
                break;
            case "Cdc":
                // A Cdc value at or above the minimum is stored as it is, with no rounding and
                // nothing recomputed. A smaller value throws with the minimum in the message.
                if (value < dcCapMinValue) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatFaradNoSpace(dcCapMinValue)));
                } else {
                    dcCapValue = value;
                }
        }
    }

    @Override
    public final void sweepAll(double[] inductorValues, double[] capacitorValues, double[] riValues) {
        // The feedback steps rerun, but calcCtrlVoltage and the frequency are left as computeAll
        // set them.
        searchRfbSet(inductorValues);
        tuneVoutFromResult(inductorValues);
        // The stored inductance is snapped to the nearest series value and clamped into range, so
        // the result may lie outside the series. When no range exists, the clamp yields -1 and
        // updateStageValues clears the stage.
        inductorCurrent = ESeries.roundToNearest(inductorCurrent, riValues);
        inductorCurrent = Math.min(inductorCurrent, inductorMaxCurrent);
        inductorCurrent = Math.max(inductorCurrent, inductorMinCurrent);
        updateStageValues(inductorCurrent);
        cinValue = ESeries.ceilingValue(cinMin, capacitorValues);
        coutValue = ESeries.ceilingValue(coutMin, capacitorValues);
        dcCapValue = ESeries.ceilingValue(dcCapValue, capacitorValues);
    }

    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        // Only the first token of the IC text is used as the part name. It is looked up in
        // boost_sw.txt first, then in boost_sepic_sw.txt.
        String icName = (String) params.getRaw("IC");
        tuneParams = SwitchSpec.load("boost_sw.txt", SwitchSpec.firstToken(icName));

        if (tuneParams == null) {
            tuneParams = SwitchSpec.load("boost_sepic_sw.txt", SwitchSpec.firstToken(icName));
        }

        if (tuneParams == null) {
            throw new CalcException(TheApp.formatString(R.string.PwrExUnknownIc1, icName));
        }

        this.vinMin = params.getDouble("Vinmin");
        vinMax = params.getDouble("Vinmax");

        // The input range must be ordered and lie inside the part's supported input voltage range.
        boolean invalidVin = vinMin > vinMax || vinMin < tuneParams.minVin || vinMax > tuneParams.maxVin;
        if (invalidVin) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVin2, UnitFormatter.formatVolt(tuneParams.minVin), UnitFormatter.formatVolt(tuneParams.maxVin)));
        }

        this.targetVout = params.getDouble("Vout");

        // The reference voltage must be positive, and the output cannot be set below it.
        if (tuneParams.vfb <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVref1, UnitFormatter.formatVolt(tuneParams.vfb)));
        } else if (targetVout < tuneParams.vfb) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooLow1, UnitFormatter.formatVolt(tuneParams.vfb)));
        }

        double offDuty = getDefaultDuty();
        // The output must exceed vinMax plus getDefaultDuty(). Its total must also stay under the
        // switch voltage rating divided by 1.2. Example: a 40 V rating allows up to 40/1.2 − 0.5 ≈
        // 32.8 V.
        if (targetVout < offDuty + vinMax) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooLow1, UnitFormatter.formatVolt(offDuty + vinMax)));
        } else if (1.2 * (targetVout + offDuty) >= tuneParams.vSwitch) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooHigh1, UnitFormatter.formatVolt(tuneParams.vSwitch / 1.2 - offDuty)));
        }

        // The percentages become fractions, so 6 and 33 become 0.06 and 0.33.
        minRippleRatio = params.getDouble("dImin") / 100.0;
        maxRippleRatio = params.getDouble("dImax") / 100.0;
        if (minRippleRatio >= maxRippleRatio) {
            throw new CalcException(TheApp.loadString(R.string.PwrExDI));
        }

        // Stored as -1 when getDoubleOr falls back. computeInductorRange caps the switch current
        // only when this is positive.
        vLimitLow = params.getDoubleOr("Iout", -1.0);

        {
            double efficiency = tuneParams.efficiency;
            if (efficiency > 0.0) {
            } else {
                efficiency = 0.8;
            }

            // The largest output current the switch can support at the lowest input. Example:
            // 0.8·2 A·4.5 V/(2·12 V) = 0.3 A.
            double maxIout = efficiency * tuneParams.iSwitch * vinMin / (2.0 * targetVout);

            if (vLimitLow > maxIout) {
                throw new CalcException(TheApp.formatString(R.string.PwrExIoutTooHigh1, UnitFormatter.formatAmpere(maxIout)));
            }

            // A positive frequency entered by the user is only range-checked against the part's
            // limits, never adjusted.
            double fsw = params.getDoubleOr("Fsw", -1.0) * 1000.0;
            if (fsw > 0.0) {
                if (fsw < tuneParams.minFosc || fsw > tuneParams.maxFosc) {
                    throw new CalcException(TheApp.formatString(R.string.PwrExFsw3, UnitFormatter.formatHertz(fsw), UnitFormatter.formatHertz(tuneParams.minFosc), UnitFormatter.formatHertz(tuneParams.maxFosc)));
                }
            } else {
                // A fixed-frequency part runs at its only frequency; otherwise pick one from the duty limits.
                fsw = tuneParams.maxFosc;
                if (tuneParams.minFosc != tuneParams.maxFosc) {
                    // Takes the lower of the frequencies allowed by the minimum on-time at vinMax
                    // and the minimum off-time at vinMin, halved for margin. Example: with onTime
                    // and offTime both 1e-7, 0.574/1e-7 and 0.344/1e-7 give 1.72e6 after halving.
                    fsw = Math.min(dutyCycleAt(vinMax) / tuneParams.onTime, (1.0 - dutyCycleAt(vinMin)) / tuneParams.offTime) / 2.0;
                    if (fsw > tuneParams.maxFosc) {
                        // A result above the part's maximum falls back to half that maximum, not
                        // to the maximum itself.
                        fsw = tuneParams.maxFosc / 2.0;
                    }
                    if (fsw < tuneParams.minFosc || fsw > tuneParams.maxFosc) {
                        throw new CalcException(TheApp.formatString(R.string.PwrExFsw3, UnitFormatter.formatHertz(fsw), UnitFormatter.formatHertz(tuneParams.minFosc), UnitFormatter.formatHertz(tuneParams.maxFosc)));
                    }
                }
            }

            double frequency = fsw;
            // The same frequency goes into both fields. computeAll later updates only spikeLimitV.
            spikeLimitV = frequency;
            iLoad = frequency;

            // The duty cycle at vinMax must meet the minimum and the one at vinMin must not exceed
            // the maximum. The component list is initialized only when both checks pass.
            double minDuty = tuneParams.scaledOnTime(frequency);
            double maxDuty = tuneParams.dutyCycleLimit(frequency);
            double duty = dutyCycleAt(vinMax);
            if (duty < minDuty) {
                throw new CalcException(TheApp.formatString(R.string.PwrExMinDuty3, UnitFormatter.formatPercentPlain(duty * 100.0), UnitFormatter.formatPercentPlain(minDuty * 100.0), UnitFormatter.formatPercentPlain(maxDuty * 100.0)));
            } else {
                duty = dutyCycleAt(vinMin);
                if (duty > maxDuty) {
                    throw new CalcException(TheApp.formatString(R.string.PwrExMaxDuty3, UnitFormatter.formatPercentPlain(duty * 100.0), UnitFormatter.formatPercentPlain(minDuty * 100.0), UnitFormatter.formatPercentPlain(maxDuty * 100.0)));
                }
                initializeComponentList(tuneParams.spec);
            }
        }
    }
}
