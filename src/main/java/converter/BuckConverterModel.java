/*
 * Sizes a buck converter around one regulator part chosen from two part tables. loadProperties
 * reads and checks the user inputs and picks a switching frequency. computeAll then runs the
 * inherited feedback search and derives the inductance window, the chosen inductor, ripple, peak
 * current and capacitor minimums. setSweep and sweepAll redo parts of this after an edit to D1 or
 * L1 or after a change of value grids. findProperty, listProperties and listElements format the
 * results for the schematic from buildSchematic and for a summary list; a value of -1 marks a
 * result that has not been computed or has no valid design.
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

final class BuckConverterModel extends FeedbackTuner
{
    /**
     * Lower end of the allowed inductance window from computeInductanceRange; -1 when no window
     * exists.
     */
    private double minInductance;
    /**
     * Upper end of the allowed inductance window; setSweep rejects L1 values outside
     * minInductance..maxInductance.
     */
    private double maxInductance;
    /**
     * Chosen inductor value, which every ripple, peak-current and capacitor result in
     * updateDerivedParams depends on.
     */
    private double inductance;

    BuckConverterModel(int themeIndex)
    {
        super(ConverterType.BuckConv, themeIndex);
        // -1 is the "not computed" sentinel that computeAll also restores before each run.
        this.minInductance = -1.0D;this.maxInductance = -1.0D;this.inductance = -1.0D;
        AbstractMap params = getPropertySet();
        // The combined list puts buck_sw.txt parts first, which matches loadProperties trying that
        // file before buck_zeta_sw.txt.
        String[] ic_list = SwitchSpec.findParts("buck_sw.txt", true, false, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
        String[] zeta_list = SwitchSpec.findParts("buck_zeta_sw.txt", true, false, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
        String[] all_ics = new String[ic_list.length + zeta_list.length];
        System.arraycopy(ic_list, 0, all_ics, 0, ic_list.length);
        System.arraycopy(zeta_list, 0, all_ics, ic_list.length, zeta_list.length);
        // The first part is the default; if both lists are empty, all_ics[0] throws an index
        // exception.
        params.put("IC", new Message(5, R.string.PwrInIC, all_ics[0], all_ics));
        // The two doubles after the default text bound the accepted input, here 0.1 to 10000
        // volts.
        params.put("Vinmin", new Message(3, R.string.PwrInVinMin, "12", 0.1D, 10000.0D));params.put("Vinmax", new Message(3, R.string.PwrInVinMax, "18", 0.1D, 10000.0D));
        params.put("Vout", new Message(3, R.string.PwrInVout, "5", 0.1D, 10000.0D));
        // Iout and Fsw default to localized text instead of a number; loadProperties reads them
        // with getDoubleOr and a -1 fallback, so a non-numeric entry means no current limit or an
        // automatic frequency.
        params.put("Iout", new Message(3, R.string.PwrInIout, TheApp.loadString(R.string.WzdInMax), 0.001D, 100.0D));
        // Fsw is entered in kHz; loadProperties multiplies it by 1000.
        params.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.loadString(R.string.WzdInAuto), 10.0D, 10000.0D));
        params.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1.0D, 100.0D));
        params.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1.0D, 100.0D));
    }

    /**
     * Computes the inductance window at both input-voltage extremes, then picks a grid value near
     * its middle. The lower bounds come from the largest allowed ripple ratio plus a term that is
     * positive only when duty exceeds 0.5. The upper bound comes from the smallest ripple ratio.
     * Example: Vin 12 V, switchDrop 0.5 V, Vout plus drop 5.5 V gives duty 0.458 and v_a 2.75.
     * With f 500 kHz and ipmax 2 A, ratio 0.33 gives a lower bound of 8.3 µH, and ratio 0.06 gives
     * an upper bound of 45.8 µH.
     */
    private void computeInductanceRange(double[] lgrid)
    {
        // getDefaultDuty() is added to the output voltage like a forward drop; listProperties
        // shows the same value as D1's forward voltage.
        double vload = this.targetVout + getDefaultDuty();
        SwitchSpec tp = this.tuneParams;
        // assumed efficiency when the part data gives none
        double eff = tp.efficiency > 0.0D ? tp.efficiency : 0.87D;
        double ipmax = tp.iSwitch;
        // A positive requested output current caps the current base at Iout divided by efficiency,
        // so a lighter load gives a larger inductance window.
        if (this.vLimitLow > 0.0D) {
            ipmax = Math.min(ipmax, this.vLimitLow / eff);
        }
        double vin = this.vinMin;
        double duty = computeDutyCycle(vin);
        double v_ery = vin - this.tuneParams.switchDrop;
        double v_a = (v_ery - vload) * duty;
        // l1 keeps the larger of the two lower bounds at minimum input; the 0.56 term only matters
        // when 2·duty−1 is positive.
        double l1 = Math.max(v_a / (this.maxRippleRatio * this.spikeLimitV * ipmax), v_ery * (2.0D * duty - 1.0D) / (0.56D * this.spikeLimitV * ipmax));
        double l2 = v_a / (this.minRippleRatio * this.spikeLimitV * ipmax);

        vin = this.vinMax;
        duty = computeDutyCycle(vin);
        v_ery = vin - this.tuneParams.switchDrop;
        v_a = (v_ery - vload) * duty;
        // l3 is the largest of all lower bounds from both input extremes, and l2 the smallest
        // upper bound.
        double l3 = Math.max(Math.max(l1, v_a / (this.maxRippleRatio * this.spikeLimitV * ipmax)), v_ery * (2.0D * duty - 1.0D) / (0.56D * this.spikeLimitV * ipmax));
        l2 = Math.min(l2, v_a / (this.minRippleRatio * this.spikeLimitV * ipmax));
        // An empty window marks all three inductance fields -1; updateDerivedParams then zeroes
        // the ripple results.
        if (l3 > l2)
        {
            this.maxInductance = (this.minInductance = this.inductance = -1.0D);
        }
        else
        {
            this.minInductance = l3;this.maxInductance = l2;
            // Takes the grid value nearest the midpoint and clamps it back into the window, since
            // rounding can step outside a narrow range.
            l1 = ESeries.roundToNearest((l3 + l2) * 0.5D, lgrid);
            this.inductance = l1; if (l1 < l3) { this.inductance = l3; } else if (l1 > l2) { this.inductance = l2;
            }
        }
    }

    /**
     * Returns one twelfth of iLoad, which loadProperties sets to the switching frequency; for
     * example, 500 kHz gives about 41.7 kHz. computeAll stores the result in transitionVoltage.
     */
    private double divideFswBy12() {
        return this.iLoad / 12.0D;
    }

    /**
     * Input-capacitor ripple-current rating, of the form I·sqrt(Vout·(Vin−Vout))/Vin, evaluated at
     * both input extremes with the output current available at each. The larger value gets a 1.3
     * margin and is rounded up to two significant digits. Example: 2 A, 5 V out, 18 V in gives
     * 0.896 A.
     */
    private double computeSwitchCurrentRating()
    {
        double v1 = this.vOutLow * Math.sqrt(this.targetVout * (this.vinMax - this.targetVout)) / this.vinMax;
        double v2 = this.vOutHigh * Math.sqrt(this.targetVout * (this.vinMin - this.targetVout)) / this.vinMin;
        return UnitFormatter.roundUpSignificant(1.3D * Math.max(v1, v2), 2);
    }

    /**
     * Reactance of the input capacitor at spikeLimitV, which listProperties shows as the Cin ESR
     * detail.
     */
    private double computeCapReactance()
    {
        return 1.0D / (6.283185307179586D * this.spikeLimitV * this.cinValue);
    }

    /**
     * Builds the fixed schematic from shapes, wires, junctions and labels in drawing coordinates.
     * The part names match the keys of findProperty, and the text labels match the names of the
     * value Components in listProperties.
     */
    static ArrayList buildSchematic() {
        ArrayList arr = new ArrayList();
        arr.add(new CompositeShape(200.0F, 50.0F, Shape.icBlock, "U1", 50.0F, 160.0F, 150.0F, -100.0F));

        arr.add(new CompositeShape(150.0F, 175.0F, Shape.resistorVertical, "Ren1", -70.0F, -25.0F, -20.0F, -50.0F, 1));
        arr.add(new CompositeShape(150.0F, 75.0F, Shape.resistorVertical, "Ren2", -70.0F, -25.0F, -20.0F, -50.0F, 1));
        arr.add(new CompositeShape(600.0F, 175.0F, Shape.resistorVertical, "Rfb1", 20.0F, -25.0F, 20.0F, -50.0F));
        arr.add(new CompositeShape(600.0F, 75.0F, Shape.resistorVertical, "Rfb2", 20.0F, -25.0F, 20.0F, -50.0F));
        arr.add(new CompositeShape(450.0F, 75.0F, Shape.resistorVertical, "Rt", 20.0F, -25.0F, 20.0F, -50.0F));

        arr.add(new CompositeShape(50.0F, 275.0F, Shape.capacitorVertical, "Cin", -40.0F, 0.0F, 10.0F, 0.0F,
                new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 10.0F, -40.0F),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0F, -60.0F) }));

        arr.add(new CompositeShape(675.0F, 275.0F, Shape.capacitorVertical, "Cout", -55.0F, 0.0F, 10.0F, 0.0F,
                new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVoltRating), 25.0F, -20.0F),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0F, -40.0F),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0F, -60.0F) }));

        arr.add(new CompositeShape(475.0F, 300.0F, Shape.inductorHorizontal, "L1", 0.0F, 30.0F, 30.0F, 30.0F));
        arr.add(new CompositeShape(450.0F, 275.0F, Shape.diode, "D1", 20.0F, -20.0F, 20.0F, -40.0F,
                new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 20.0F, -60.0F) }));

        arr.add(new CompositeShape(50.0F, 225.0F, Shape.ground));
        arr.add(new CompositeShape(300.0F, 0.0F, Shape.ground));
        arr.add(new CompositeShape(450.0F, 225.0F, Shape.ground));
        arr.add(new CompositeShape(675.0F, 225.0F, Shape.ground));

        arr.add(new Line(new float[] { 0.0F, 225.0F, 225.0F }, new float[] { 300.0F, 300.0F, 250.0F }));
        arr.add(new Line(new float[] { 600.0F, 600.0F, 775.0F }, new float[] { 200.0F, 300.0F, 300.0F }));
        arr.add(new Line(new float[] { 150.0F, 150.0F }, new float[] { 200.0F, 300.0F }));
        arr.add(new Line(new float[] { 375.0F, 375.0F, 450.0F }, new float[] { 250.0F, 300.0F, 300.0F }));
        arr.add(new Line(new float[] { 450.0F, 500.0F, 500.0F, 600.0F }, new float[] { 150.0F, 150.0F, 100.0F, 100.0F }));
        arr.add(new Line(new float[] { 150.0F, 600.0F }, new float[] { 0.0F, 0.0F }));

        arr.add(new Junction(50.0F, 300.0F));
        arr.add(new Junction(150.0F, 300.0F));
        arr.add(new Junction(150.0F, 100.0F));
        arr.add(new Junction(450.0F, 300.0F));
        arr.add(new Junction(600.0F, 300.0F));
        arr.add(new Junction(600.0F, 100.0F));
        arr.add(new Junction(675.0F, 300.0F));
        arr.add(new Junction(300.0F, 0.0F));
        arr.add(new Junction(450.0F, 0.0F));

        arr.add(new TextLabel("Vi", 10.0F, 310.0F));
        arr.add(new TextLabel("Vo", 675.0F, 330.0F));
        arr.add(new TextLabel("Io", 675.0F, 310.0F));
        arr.add(new TextLabel("Ien", 130.0F, 100.0F, 9));
        arr.add(new TextLabel("Ifb", 620.0F, 100.0F, 8));
        arr.add(new TextLabel("Ven", 100.0F, -75.0F));
        arr.add(new TextLabel("Fsw", 350.0F, -75.0F));
        arr.add(new TextLabel("L", 100.0F, -100.0F));
        arr.add(new TextLabel("Ip", 100.0F, -125.0F));
        arr.add(new TextLabel("Ir", 350.0F, -125.0F));
        arr.add(new TextLabel("Zc", 775.0F, -75.0F, 1));
        arr.add(new TextLabel("Vu", 775.0F, -100.0F, 1));

        return arr;
    }

    /**
     * The RMS value of a triangular ripple of peak-to-peak ΔI is ΔI/(2√3); this applies that to
     * the worst-case inductor ripple with a 1.3 margin, rounded up to two significant digits.
     */
    private double computeRmsRipple()
    {
        return UnitFormatter.roundUpSignificant(1.3D * this.vOutSpikeEdge / (Math.sqrt(3.0D) * 2.0D), 2);
    }
    /**
     * Reactance of the output capacitor at spikeLimitV; it is used as the Cout ESR detail and as
     * the resistance passed to the output-impedance and load-step helpers.
     */
    private double computeOutputReactance() {
        return 1.0D / (6.283185307179586D * this.spikeLimitV * this.coutValue);
    }

    /**
     * Average diode current is the output current times the off fraction 1−D at maximum input; the
     * local named vdiode holds that fraction, not a voltage.
     */
    private double computeDiodeRating()
    {
        double vdiode = 1.0D - computeDutyCycle(this.vinMax);
        return UnitFormatter.roundUpSignificant(1.3D * this.vOutLow * vdiode, 2);
    }

    /**
     * A 20% margin over maximum input, used for both the Cin voltage rating and the D1 reverse
     * voltage.
     */
    private double computeInputVoltageRating()
    {
        return UnitFormatter.roundUpSignificant(1.2D * this.vinMax, 2);
    }

    /**
     * Duty cycle as (Vout + drop) / (Vin − switchDrop + drop). Example: 5 V out, 0.5 V drop, 12 V
     * in, 0.5 V switchDrop gives 5.5/12 = 0.458. Duty falls as Vin rises, so vinMax gives the
     * minimum duty and vinMin the maximum.
     */
    private double computeDutyCycle(double vin)
    {
        double out = getDefaultDuty();
        return (this.targetVout + out) / (vin - this.tuneParams.switchDrop + out);
    }

    /**
     * Derives peak current, worst-case ripple, available output current at each input extreme,
     * minimum capacitances and the continuous-mode load limit from one inductance. A non-positive
     * inductance resets these results to their zero or -1 sentinels, so callers may pass a -1
     * inductance.
     */
    private void updateDerivedParams(double ind)
    {
        if (ind <= 0.0D)
        {
            this.vOutSpikeEdge = (this.vOutHigh = this.vOutLow = 0.0D);
            this.spikeLimitI = 0.0D;this.rLimitA = (this.coutMin = this.cinMin = this.cinValue = this.coutValue = -1.0D); return;
        }
        SwitchSpec tp = this.tuneParams;
        // Peak current is the switch current plus the rise over offTime at slope (vinMax −
        // Vout)/L.
        this.spikeLimitI = (tp.iSwitch + (this.vinMax - this.targetVout) * tp.offTime / ind);
        double eff = tp.efficiency > 0.0D ? tp.efficiency : 0.87D;
        double vq = this.targetVout + getDefaultDuty();
        double vin = this.vinMax;
        // Unlike computeInductanceRange, v_ery holds only switchDrop here; the subtraction from
        // Vin happens inside di1 and di2.
        double v_ery = tp.switchDrop;
        double d1 = computeDutyCycle(this.vinMin);
        double d2 = computeDutyCycle(this.vinMax);
        // Ripple ΔI = (Vin − switchDrop − Vout − drop)·D/(f·L); di1 is at maximum input and di2 at
        // minimum input.
        double di1 = (vin - v_ery - vq) * d2 / (this.spikeLimitV * ind);
        double di2 = (this.vinMin - v_ery - vq) * d1 / (this.spikeLimitV * ind);
        this.vOutSpikeEdge = Math.max(di1, di2);
        double i2 = this.tuneParams.iSwitch - 0.5D * di2;
        // Output current available at each input extreme is the switch current minus half the
        // ripple, times efficiency.
        this.vOutHigh = (eff * (this.tuneParams.iSwitch - 0.5D * di1));
        this.vOutLow = (eff * i2);
        // Input capacitance for 1% input ripple, C = I·D/(Vin·0.01·f), with the frequency taken
        // from iLoad.
        this.cinMin = (this.cinValue = i2 * computeDutyCycle(this.vinMin) / (this.vinMin * 0.01D * this.iLoad));
        // Output capacitance from the ripple at maximum input for 1% of Vout, with a factor of 2
        // on the usual ΔI/(8·f·ΔV).
        this.coutMin = (this.coutValue = 2.0D * di1 / (8.0D * this.spikeLimitV * 0.01D * this.targetVout));
        // The known continuous-mode boundary R = 2·L·f/(1−D) at minimum duty; listElements shows
        // it and Vout/R as the minimum load.
        this.rLimitA = (2.0D * ind * this.spikeLimitV / (1.0D - d2));
    }

    /**
     * Looks up one schematic part by name and returns its minimum and chosen values. It returns
     * null for names it does not handle, including the text-only labels other than Vu and Zc.
     */
    @Override
    public final Component findProperty(String name, boolean permissive) {
        switch (name)
        {
            case "L1":
                return new Component(this, name, 7, this.inductance, this.inductance);

            case "D1":
                return new Component(this, name, -11, this.tuneParams.vd, this.tuneParams.vd);

            case "U1":
                return new Component(this, name, 47, this.tuneParams.name, this.componentLabels);

            case "Ren1":
                return new Component(this, name, 1, this.rfbValue, this.rfbTotal);

            case "Ren2":
                return new Component(this, name, 1, this.rfbDetected, this.cinCout);

            case "Rfb1":
                return new Component(this, name, 1, this.rfbLow, this.rfbSecond);

            case "Rfb2":
                return new Component(this, name, 1, this.rfbHigh, this.rfbSet);


            case "Rt":
                return new Component(this, name, 1, this.rLimitB, this.vCtrl);


            case "Cin":
                return new Component(this, name, 4, this.cinMin, this.cinValue);

            case "Cout":
                return new Component(this, name, 4, this.coutMin, this.coutValue);


            case "Vu":
            // Vu and Zc both report transitionVoltage under the same label.
            case "Zc":
                return new Component(this, name, TheApp.loadString(R.string.PwrLblFc), -18, this.transitionVoltage, this.transitionVoltage);
        }
        return null;
    }

    /**
     * Lists every part with its values and rating details, followed by one text Component per
     * schematic label. All values come from fields set by computeAll, so before that run they show
     * zeros or -1 sentinels.
     */
    @Override
    public final ArrayList listProperties(boolean permissive)
    {
        ArrayList props = new ArrayList();
        // The Cin voltage rating repeats the 1.2·vinMax formula of computeInputVoltageRating
        // inline.
        props.add(new Component(this, "Cin", 5, this.cinMin, this.cinValue)
                .addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(1.2D * this.vinMax, 2)))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(computeSwitchCurrentRating()))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(computeCapReactance())));

        // Cout is rated at 1.2 times the target output voltage, not the input.
        props.add(new Component(this, "Cout", 5, this.coutMin, this.coutValue)
                .addDetail(TheApp.loadString(R.string.ICVoltRating), UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(1.2D * this.targetVout, 2)))
                .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(computeRmsRipple()))
                .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(computeOutputReactance())));

        props.add(new Component(this, "L1", 7, this.inductance, this.inductance)
                .addDetail(TheApp.loadString(R.string.ICImax), UnitFormatter.formatAmpere(this.spikeLimitI)));
        props.add(new Component(this, "Ren1", 1, this.rfbValue, this.rfbTotal));
        props.add(new Component(this, "Ren2", 1, this.rfbDetected, this.cinCout));
        props.add(new Component(this, "Rfb1", 1, this.rfbLow, this.rfbSecond));

        props.add(new Component(this, "Rfb2", 1, this.rfbHigh, this.rfbSet));


        props.add(new Component(this, "Rt", 1, this.rLimitB, this.vCtrl));

        // The same voltage and current strings feed both D1's summary value and its Vrev and Iavg
        // details.
        String vd = UnitFormatter.formatVolt(computeInputVoltageRating());
        String idio = UnitFormatter.formatAmpere(computeDiodeRating());
        String rating = vd + "/" + idio;
        props.add(new Component(this, "D1", 43, rating)
                .addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(getDefaultDuty()))
                .addDetail(TheApp.loadString(R.string.ICVrev), vd)
                .addDetail(TheApp.loadString(R.string.ICIavg), idio)
                .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(this.spikeLimitI)));

        props.add(new Component(this, "U1", 47, this.tuneParams.name, this.componentLabels));

        String vi = UnitFormatter.formatVolt(this.vinMin) + "…" + UnitFormatter.formatVolt(this.vinMax);
        props.add(new Component(this, "Vi", -49, vi));

        String vo = UnitFormatter.formatVolt(getRfbMax());
        props.add(new Component(this, "Vo", -49, vo));

        String ien = UnitFormatter.formatAmpere(getUnderVoltageMargin());
        props.add(new Component(this, "Ien", -49, ien));

        String ifb = UnitFormatter.formatAmpere(calculateLoadRegulation());
        props.add(new Component(this, "Ifb", -49, ifb));

        String ven = TheApp.formatString(R.string.PwrConvSchVen2, new Object[] { UnitFormatter.formatVolt(getFbNeeded()), UnitFormatter.formatVolt(getCinPeakToPeakFactor()) });
        props.add(new Component(this, "Ven", -49, ven));

        String fsw1 = TheApp.formatString(R.string.PwrConvSchF1, new Object[] { UnitFormatter.formatHertz(this.spikeLimitV) });
        props.add(new Component(this, "Fsw", -49, fsw1));

        // An empty inductance window shows -1 for both bounds here.
        String indL = TheApp.formatString(R.string.PwrConvSchL2, new Object[] { UnitFormatter.formatHenry(this.minInductance), UnitFormatter.formatHenry(this.maxInductance) });
        props.add(new Component(this, "L", -49, indL));

        double i = effectiveVoutLimit();
        String iout = UnitFormatter.formatAmpere(i);
        props.add(new Component(this, "Io", -49, iout));

        String ilp = TheApp.formatString(R.string.PwrConvSchLcurr1, new Object[] { UnitFormatter.formatAmpere(this.spikeLimitI) });
        props.add(new Component(this, "Ip", -49, ilp));

        String ilr = TheApp.formatString(R.string.PwrConvSchIripple1, new Object[] { UnitFormatter.formatAmpere(this.vOutSpikeEdge) });
        props.add(new Component(this, "Ir", -49, ilr));


        // Output impedance and load-step deviation are evaluated at transitionVoltage, using
        // Cout's reactance at the switching frequency as its resistance.
        double fc = this.transitionVoltage;
        String fcs = UnitFormatter.formatHertz(fc);
        double rout = computeOutputReactance();
        double xc = FeedbackTuner.outputImpedance(fc, this.coutValue, rout);
        String zc = String.format("%s @ %s", new Object[] { UnitFormatter.formatResistance(xc), fcs });
        props.add(new Component(this, "Zc", -49, zc));

        String vu = TheApp.formatString(R.string.PwrConvSchVu3, new Object[] { UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(fc, i, this.coutValue, rout)), UnitFormatter.formatAmpere(i), fcs });
        props.add(new Component(this, "Vu", -49, vu));
        return props;
    }

    /**
     * Returns a constant jagged array of ones with row lengths 1, 2, 2, 1 and 2, independent of
     * any computed state.
     */
    @Override
    public final float[][] getPoints()
    {
        return new float[][] { { 1.0F }, { 1.0F, 1.0F }, { 1.0F, 1.0F }, { 1.0F }, { 1.0F, 1.0F } };
    }

    /**
     * Builds label/value pairs for the summary view. The mode is always the CCM text, and
     * efficiency falls back to 0.87 as elsewhere.
     */
    @Override
    public final ArrayList listElements(boolean permissive)
    {
        ArrayList rarr = new ArrayList();
        String key = TheApp.loadString(R.string.PwrConvMode);
        String value = TheApp.loadString(R.string.PwrConvCCM);
        rarr.add(new StringPair(key, value));

        double eff = this.tuneParams.efficiency > 0.0D ? this.tuneParams.efficiency : 0.87D;

        key = TheApp.loadString(R.string.PwrConvEfficiency);
        value = UnitFormatter.formatPercentPlain(100.0D * eff);
        rarr.add(new StringPair(key, value));

        key = TheApp.loadString(R.string.PwrConvFsw);
        value = UnitFormatter.formatHertz(this.spikeLimitV);
        rarr.add(new StringPair(key, value));

        key = TheApp.loadString(R.string.PwrConvDuty);
        // Minimum duty at vinMax is formatted first, then maximum duty at vinMin.
        value = TheApp.formatString(R.string.PwrConvDutyParam2, new Object[] { UnitFormatter.formatScientific(computeDutyCycle(this.vinMax)), UnitFormatter.formatScientific(computeDutyCycle(this.vinMin)) });
        rarr.add(new StringPair(key, value));

        key = TheApp.loadString(R.string.PwrVout);
        double vo = getRfbMax();
        // Relative error of the achieved output voltage; for example, 5.05 V against a 5 V target
        // shows 1%.
        double errRatio = (vo - this.targetVout) / this.targetVout;
        value = TheApp.formatString(R.string.SchVal2, new Object[] { UnitFormatter.formatVolt(vo), UnitFormatter.formatPercentPlain(100.0D * errRatio) });
        rarr.add(new StringPair(key, value));

        double i = effectiveVoutLimit();
        key = TheApp.loadString(R.string.PwrIout);
        value = UnitFormatter.formatAmpere(i);
        rarr.add(new StringPair(key, value));

        // The minimum-load row appears only when updateDerivedParams ran with a positive
        // inductance.
        if (this.rLimitA > 0.0D)
        {
            key = TheApp.loadString(R.string.PwrConvMinLoad);
            double rload = this.targetVout / this.rLimitA;
            value = UnitFormatter.formatResistance(this.rLimitA) + " / " + UnitFormatter.formatAmpere(rload);
            rarr.add(new StringPair(key, value));
        }

        key = TheApp.loadString(R.string.PwrConvILpeak);
        value = UnitFormatter.formatAmpere(this.spikeLimitI);
        rarr.add(new StringPair(key, value));

        key = TheApp.loadString(R.string.PwrConvILrating);
        // The inductor current rating adds a 30% margin to the peak current.
        double irating = this.spikeLimitI * 1.3D;
        value = UnitFormatter.formatAmpere(irating);
        rarr.add(new StringPair(key, value));

        key = TheApp.loadString(R.string.PwrConvIripple);
        value = UnitFormatter.formatAmpere(this.vOutSpikeEdge);
        rarr.add(new StringPair(key, value));

        // Self-heating row, shown only when the part has a positive thermalR. The loss is
        // Vout·I·(1−eff)/eff; for example, 5 V, 2 A and eff 0.87 give 1.49 W. 2% of the loss and
        // an inductor share are removed, and the result is floored at 5.
        if (this.tuneParams.thermalR > 0.0D)
        {
            double pin = this.targetVout * i;
            double pout = pin * (1.0D - eff) / eff;
            double pswitch = pout * 0.02D;
            double duty = computeDutyCycle(this.vinMin);
            double pind = this.vOutHigh * getDefaultDuty() * (1.0D - duty);
            double pcond = pout - pind - pswitch;
            double ptherm = Math.max(5.0D, this.tuneParams.thermalR * pcond);

            key = TheApp.loadString(R.string.PwrConvSelfHeating);
            value = UnitFormatter.formatDbu(ptherm);
            rarr.add(new StringPair(key, value));
        }
        return rarr;
    }

    @Override
    public final ArrayList listChildren(boolean permissive)
    {
        return buildSchematic();
    }

    /**
     * Runs the full design after loadProperties has set tuneParams and the inputs. It clears
     * derived results, runs the inherited feedback steps in order, and sets the frequency. If the
     * duty limits fail, it returns early with the -1 and zero sentinels still in place. Otherwise
     * it sizes the inductor and capacitors.
     */
    @Override
    public final void computeAll(double[] grid, double[] cgrid, double[] lgrid)
    {
        this.vOutSpikeEdge = (this.vOutLow = (this.vOutHigh = 0.0D));this.spikeLimitI = 0.0D;
        this.rLimitA = (this.coutMin = (this.cinMin = this.cinValue = this.coutValue = -1.0D));
        this.maxInductance = (this.minInductance = this.inductance = -1.0D);

        searchRfbSet(grid);
        tuneVoutFromResult(grid);
        calcCtrlVoltage(grid);

        // The frequency from loadProperties is replaced by one computed from vCtrl, so the duty
        // limits are checked again below.
        this.spikeLimitV = calculateIout(this.vCtrl);

        double dmax = computeDutyCycle(this.vinMax);
        double dmin = this.tuneParams.scaledOnTime(this.spikeLimitV);
        // Minimum duty below the part's scaled on-time limit ends the run with no inductor or
        // capacitors.
        if (dmax < dmin) {
            return;
        }
        double dmin_at_maxvin = computeDutyCycle(this.vinMin);
        // Maximum duty above the part's limit also ends the run.
        if (dmin_at_maxvin > this.tuneParams.dutyCycleLimit(this.spikeLimitV)) {
            return;
        }
        computeInductanceRange(lgrid);
        updateDerivedParams(this.inductance);

        // Capacitances round up to the next grid value so they never fall below the computed
        // minimum.
        this.cinValue = ESeries.ceilingValue(this.cinMin, cgrid);
        this.coutValue = ESeries.ceilingValue(this.coutMin, cgrid);
        this.transitionVoltage = divideFswBy12();
    }

    /**
     * Applies a user edit to one part after the superclass has handled it. D1 takes a value in (0,
     * 1] and triggers a full recompute. L1 must lie inside the current inductance window and only
     * refreshes the derived values and capacitors; feedback results stay as they were.
     */
    @Override
    public final void setSweep(String name, double value, double[] grid, double[] cgrid, double[] lgrid)
            throws CalcException
    {
        super.setSweep(name, value, grid, cgrid, lgrid);
        switch (name)
        {
            case "D1":
                if (value <= 0.0D)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, new Object[] { "0" }));
                if (value > 1.0D)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, new Object[] { "1" }));
                this.tuneParams.vd = value;

                computeAll(grid, cgrid, lgrid);
                break;

            case "L1":
                // With no valid window both bounds are -1, so only a value of exactly -1 passes
                // this check.
                if ((value < this.minInductance) || (value > this.maxInductance))
                {
                    throw new CalcException(TheApp.formatString(R.string.SchExOffRange3, new Object[] { name,
                            UnitFormatter.formatHenryNoSpace(this.minInductance), UnitFormatter.formatHenryNoSpace(this.maxInductance) }));
                }
                this.inductance = value;
                // The updated inductance changes the ripple and therefore both capacitor minimums,
                // so the capacitors are re-rounded after it.
                updateDerivedParams(this.inductance);

                this.cinValue = ESeries.ceilingValue(this.cinMin, cgrid);
                this.coutValue = ESeries.ceilingValue(this.coutMin, cgrid);
        }
    }

    /**
     * Refits to new value grids without recomputing the inductance window. It reruns the feedback
     * search, snaps the current inductance to the grid and clamps it into the window, then redoes
     * the derived values and capacitors.
     */
    @Override
    public final void sweepAll(double[] grid, double[] cgrid, double[] lgrid)
    {
        searchRfbSet(grid);
        tuneVoutFromResult(grid);

        // Rounding can leave the window; clamping with min then max brings it back. If the window
        // is -1, the result is -1, which updateDerivedParams treats as a reset.
        this.inductance = ESeries.roundToNearest(this.inductance, lgrid);
        this.inductance = Math.min(this.inductance, this.maxInductance);
        this.inductance = Math.max(this.inductance, this.minInductance);
        updateDerivedParams(this.inductance);

        this.cinValue = ESeries.ceilingValue(this.cinMin, cgrid);
        this.coutValue = ESeries.ceilingValue(this.coutMin, cgrid);
    }

    /**
     * Reads and checks the inputs, throwing CalcException on the first violation, and must run
     * before computeAll. It loads the part, checks the voltage ranges, and picks or checks the
     * switching frequency. It also checks both duty limits at that frequency, converts the ripple
     * percentages and checks the requested current, then builds the component list.
     */
    @Override
    public final void loadProperties(ParamMap params) throws CalcException
    {
        // Only the first token of the chosen entry identifies the part; buck_sw.txt is searched
        // before buck_zeta_sw.txt.
        String name = (String)params.getRaw("IC");
        this.tuneParams = SwitchSpec.load("buck_sw.txt", SwitchSpec.firstToken(name));
        if (this.tuneParams == null)
        {
            this.tuneParams = SwitchSpec.load("buck_zeta_sw.txt", SwitchSpec.firstToken(name));
            if (this.tuneParams == null) {
                throw new CalcException(TheApp.formatString(R.string.PwrExUnknownIc1, new Object[] { name }));
            }
        }
        this.vinMin = params.getDouble("Vinmin");
        this.vinMax = params.getDouble("Vinmax");
        // The input range must be ordered and lie within the part's own minVin..maxVin.
        if ((this.vinMin > this.vinMax) || (this.vinMin < this.tuneParams.minVin) || (this.vinMax > this.tuneParams.maxVin))
        {
            throw new CalcException(TheApp.formatString(R.string.PwrExVin2, new Object[] { UnitFormatter.formatVolt(this.tuneParams.minVin), UnitFormatter.formatVolt(this.tuneParams.maxVin) }));
        }
        this.targetVout = params.getDouble("Vout");
        // A non-positive reference voltage is rejected before Vout is compared with it.
        if (this.tuneParams.vfb <= 0.0D) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVref1, new Object[] { UnitFormatter.formatVolt(this.tuneParams.vfb) }));
        }
        if (this.targetVout < this.tuneParams.vfb) {
            throw new CalcException(TheApp.formatString(R.string.PwrExVoutTooLow1, new Object[] { UnitFormatter.formatVolt(this.tuneParams.vfb) }));
        }
        // A non-positive result, including the -1 fallback for non-numeric text, selects automatic
        // frequency.
        double fsw = params.getDoubleOr("Fsw", -1.0D) * 1000.0D;
        if (fsw > 0.0D)
        {
            if ((fsw < this.tuneParams.minFosc) || (fsw > this.tuneParams.maxFosc))
            {
                throw new CalcException(TheApp.formatString(R.string.PwrExFsw3, new Object[] { UnitFormatter.formatHertz(fsw),
                        UnitFormatter.formatHertz(this.tuneParams.minFosc), UnitFormatter.formatHertz(this.tuneParams.maxFosc) }));
            }
        }
        else
        {
            // Parts with a single fixed frequency use it directly.
            if (this.tuneParams.minFosc == this.tuneParams.maxFosc) {
                fsw = this.tuneParams.maxFosc;
            } else {
                // half of the highest frequency the minimum on and off times allow
                fsw = Math.min(computeDutyCycle(this.vinMax) / this.tuneParams.onTime, (1.0D - computeDutyCycle(this.vinMin)) / this.tuneParams.offTime) / 2.0D;
            }
            // An automatic choice above the part's maximum drops to half that maximum; a choice
            // below the minimum still fails the check that follows.
            if (fsw > this.tuneParams.maxFosc) {
                fsw = this.tuneParams.maxFosc / 2.0D;
            }
            if ((fsw < this.tuneParams.minFosc) || (fsw > this.tuneParams.maxFosc)) {
                throw new CalcException(TheApp.formatString(R.string.PwrExFsw3, new Object[] { UnitFormatter.formatHertz(fsw),
                        UnitFormatter.formatHertz(this.tuneParams.minFosc), UnitFormatter.formatHertz(this.tuneParams.maxFosc) }));
            }
        }
        // Both fields receive the frequency; spikeLimitV is later replaced in computeAll, while
        // iLoad keeps this value.
        this.spikeLimitV = fsw;this.iLoad = fsw;
        double dmin = this.tuneParams.scaledOnTime(fsw);
        double dmax = this.tuneParams.dutyCycleLimit(fsw);
        double dmin_at_maxvin = computeDutyCycle(this.vinMax);
        // Duty is lowest at maximum input, so that case is checked against the minimum on-time
        // limit.
        if (dmin_at_maxvin < dmin)
        {
            throw new CalcException(TheApp.formatString(R.string.PwrExMinDuty3, new Object[] { UnitFormatter.formatPercentPlain(100.0D * dmin_at_maxvin),
                    UnitFormatter.formatPercentPlain(100.0D * dmin), UnitFormatter.formatPercentPlain(100.0D * dmax) }));
        }
        double dmax_at_minvin = computeDutyCycle(this.vinMin);
        // Duty is highest at minimum input, so that case is checked against the maximum duty
        // limit.
        if (dmax_at_minvin > dmax)
        {
            throw new CalcException(TheApp.formatString(R.string.PwrExMaxDuty3, new Object[] { UnitFormatter.formatPercentPlain(100.0D * dmax_at_minvin),
                    UnitFormatter.formatPercentPlain(100.0D * dmin), UnitFormatter.formatPercentPlain(100.0D * dmax) }));
        }
        double error_at_maxvin = params.getDouble("dImin");
        // Percent inputs become fractions, for example 6 becomes 0.06 and 33 becomes 0.33.
        this.minRippleRatio = (error_at_maxvin / 100.0D);
        double error_at_minvin = params.getDouble("dImax");
        this.maxRippleRatio = (error_at_minvin / 100.0D);
        // Equal ratios are rejected too, since the inductance window needs a strictly smaller
        // minimum ripple.
        if (this.minRippleRatio >= this.maxRippleRatio) {
            throw new CalcException(TheApp.loadString(R.string.PwrExDI));
        }
        // -1 means no requested current, which leaves the inductor sizing based on the full switch
        // current.
        this.vLimitLow = params.getDoubleOr("Iout", -1.0D);
        double eff = this.tuneParams.efficiency > 0.0D ? this.tuneParams.efficiency : 0.87D;
        double ilim = this.tuneParams.iSwitch * eff;
        // The request may not exceed switch current times efficiency; for example, 3 A at 0.87
        // allows at most 2.61 A.
        if (this.vLimitLow > ilim) {
            throw new CalcException(TheApp.formatString(R.string.PwrExIoutTooHigh1, new Object[] { UnitFormatter.formatAmpere(ilim) }));
        }
        initializeComponentList(this.tuneParams.spec);
    }
}
