/*
 * Models a compensation network whose response is an inverted integrator with one zero set by Rfb
 * and Cz and one pole set by Rp and Cp, scaled by capacitance·Rp/Rd. loadProperties reads the
 * targets. computeAll then derives Cz, Cp and Rd either from a phase boost centred on a frequency
 * or from explicit zero and pole frequencies, with hasNoPhase choosing which. setValue and
 * setSweep change one part, setSweep also refitting the parts tied to it, and sweepAll rounds
 * every part to the preferred series. Each part keeps a raw value and an Alt value, and responses,
 * derived frequencies and listed results all use the Alt values.
 */
package app.compensation;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;

import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.DefaultSeries;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Series;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class ShuntTypeIICompensation
        extends CircuitElement
        implements Series {

    /**
     * Value of input C; it multiplies Rp in the loop gain K = capacitance·Rp/Rd used by getSamples
     * and computeFp0, and it is never rounded to a series.
     */
    private double capacitance = 0;


    /**
     * Entered frequency F in hertz at which the gain, and in phase mode the boost, are set.
     */
    private double frequency = 0;


    /**
     * Linear gain ratio converted from GainDb; the input defaults pair 20 dB with a ratio of 10.
     */
    private double gain = 0;


    /**
     * Boost in degrees; zero or less selects the frequency mode.
     */
    private double phaseBoost = 0;


    /**
     * Target zero frequency in hertz, used only in frequency mode.
     */
    private double zero1Freq = 0;


    /**
     * Target pole frequency in hertz for frequency mode; loadProperties requires it to exceed
     * zero1Freq.
     */
    private double pole1Freq = 0;


    /**
     * Cp capacitor value in farads, forming Rp·Cp for the pole; -1 until computed.
     */
    private double cpFreq = -1;


    /**
     * Cp as used by every response calculation, rounded to series2 by computeAll, setSweep and
     * sweepAll.
     */
    private double cpFreqAlt = -1;


    /**
     * Cz value in farads, forming Rfb·Cz for the zero; -1 until computed.
     */
    private double czFreq = -1;


    private double czFreqAlt = -1;


    /**
     * Rfb in ohms, starting at 10 kΩ; computeAll reads it but never writes it, so only setValue
     * and setSweep change it.
     */
    private double rfbRes = 10000;


    private double rfbResAlt = 10000;


    /**
     * Rp in ohms, starting at 10 kΩ; like Rfb, computeAll only reads it.
     */
    private double rpRes = 10000;


    private double rpResAlt = 10000;


    /**
     * Rd in ohms; -1 until computeAll or a setter fills it.
     */
    private double rdRes = -1;


    private double rdResAlt = -1;


    /**
     * Registers the input fields with default texts and allowed ranges. Z1 and P1 start as the
     * auto text while P defaults to 50, so the phase-boost path applies by default. The P range of
     * 1 to 89 keeps 45 + P/2 below 90 degrees, where the tangent used by computeAll and
     * updateInPhaseMode stays finite.
     */
    ShuntTypeIICompensation(int id) {

        super(CompensationType.CompensationShuntTypeII, id);


        // 设置属性
        AbstractMap props = getPropertySet();
        props.put("C", new Message(3, R.string.CtrInCTR, "1", 0.01, 100));
        props.put("F", new Message(3, R.string.CtrInFreqBoost, "1000", 1, 1e6));
        props.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "20", -60, 120));
        props.put("Gain", new Message(3, R.string.CtrInGainBoost, "10", 1e-3, 1e6));
        props.put("P", new Message(3, R.string.CtrInPhaseBoost, "50", 1, 89));
        props.put("Z1", new Message(3, R.string.CtrInFreqZero1,
                TheApp.loadString(R.string.WzdInAuto), 0.1, 1e6));
        props.put("P1", new Message(3, R.string.CtrInFreqPole1,
                TheApp.loadString(R.string.WzdInAuto), 1, 5e6));
    }


    /**
     * Removes the +90 degrees contributed by the inverted integrator, leaving the boost
     * atan(f/fz1) - atan(f/fp1); at the centre of a 50 degree design the response sits at 140
     * degrees and this returns 50.
     */
    private static double phaseOf(Complex z) {
        return z.argDegrees() - 90;
    }


    /**
     * Builds the fixed schematic: devices U1 and U2, five resistors of which three are labelled,
     * two capacitors, rails, grounds, wires and junction dots. The part labels are the same
     * strings findProperty, setValue and setSweep switch on. Nothing depends on state, so the
     * method is static.
     */
    static ArrayList buildSchematicBoxes() {

        ArrayList list = new ArrayList();
        list.add(new CompositeShape(225, 125, Shape.buildOptocoupler(), "U1", 40, 35, 100, -165, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICCTR), 40, -65, 2)}));
        list.add(new CompositeShape(225, -25, Shape.buildShapeSetLowerT(), "U2",
                30, 0, 30, -20));
        list.add(new CompositeShape(25, 250, Shape.resistorVertical, "Rfb1", 20, -20, 20, -40));
        list.add(new CompositeShape(25, 0, Shape.resistorVertical, "", 20, -50, 20, -70));
        list.add(new CompositeShape(125, 125, Shape.resistorVertical, "", 20, -20, 20, -40));
        list.add(new CompositeShape(225, 250, Shape.resistorVertical, "Rd", 20, -20, 20, -40));
        list.add(new CompositeShape(325, 250, Shape.resistorVertical, "Rp", 20, -20, 20, -40));
        list.add(new CompositeShape(125, 25, Shape.capacitorVertical, "Cz", 10, -40, -20, -75));
        list.add(new CompositeShape(375, 75, Shape.capacitorVertical, "Cp", 10, 0, 10, -40));
        list.add(new CompositeShape(25, 275, Shape.positiveRail, Shape.colorText, "Vout", -20, 30, 0, 0));
        list.add(new CompositeShape(325, 275, Shape.positiveRail, Shape.colorText, "Vcc", -20, 30, 0, 0));
        list.add(new CompositeShape(25, -75, Shape.ground));
        list.add(new CompositeShape(225, -75, Shape.ground));
        list.add(new CompositeShape(325, 25, Shape.chassisGround));
        list.add(new CompositeShape(375, 25, Shape.chassisGround));
        list.add(new Line(new float[]{25, 25, 75, 75, 175},
                new float[]{175, 25, 25, -25, -25}));
        list.add(new Line(new float[]{125, 175, 175, 225},
                new float[]{50, 50, 25, 25}));
        list.add(new Line(new float[]{25, 225},
                new float[]{275, 275}));
        list.add(new Line(new float[]{125, 125},
                new float[]{150, 275}));
        list.add(new Line(new float[]{325, 475},
                new float[]{175, 175}));
        list.add(new Line(new float[]{375, 375},
                new float[]{100, 175}));
        list.add(new Junction(25, 25));
        list.add(new Junction(25, 275));
        list.add(new Junction(125, -25));
        list.add(new Junction(125, 50));
        list.add(new Junction(125, 275));
        list.add(new Junction(225, 25));
        list.add(new Junction(325, 175));
        list.add(new Junction(375, 175));
        list.add(new TextLabel(475, 185, TheApp.loadString(R.string.CtrCompVerr), 1));
        return list;
    }


    /**
     * Unity-gain frequency of the integrator term: |K/(ω·Rfb·Cz)| = 1 gives f =
     * capacitance·Rp/(2π·Rfb·Cz·Rd), from the Alt values.
     */
    private double computeFp0() {
        return capacitance * rpResAlt / (czFreqAlt * 2 * Math.PI * rfbResAlt * rdResAlt);
    }


    /**
     * Pole frequency 1/(2π·Rp·Cp) from the Alt values; Rp 10 kΩ with Cp 5.79 nF gives about 2.75
     * kHz.
     */
    private double computeFp1() {
        return 1 / (rpResAlt * 2 * Math.PI * cpFreqAlt);
    }


    /**
     * Zero frequency 1/(2π·Rfb·Cz) from the Alt values; 10 kΩ with 43.7 nF gives about 364 Hz.
     */
    private double computeFz1() {
        return 1 / (czFreqAlt * 2 * Math.PI * rfbResAlt);
    }


    /**
     * Zero, the fallback loadProperties passes for P, lands here and selects frequency mode.
     */
    private boolean hasNoPhase() {
        return phaseBoost <= 0;
    }


    /**
     * Inverts the three frequency formulas against the current Alt resistors: Cz from fz1 and Rfb,
     * Cp from fp1 and Rp, and Rd = fz1·capacitance·Rp/fp0, which follows from computeFp0 once
     * Rfb·Cz = 1/(2π·fz1). Raw and Alt get the same unrounded value, so callers wanting series
     * values round afterwards. Example: fz1 364 Hz, capacitance 1, Rp 10 kΩ and fp0 3640 Hz give
     * Rd 1 kΩ.
     */
    private void setPolesFromFreqs(double fPole0, double fPole1, double fZero1) {
        czFreq = 1 / (fZero1 * 2 * Math.PI * rfbResAlt);
        czFreqAlt = czFreq;
        cpFreq = 1 / (fPole1 * 2 * Math.PI * rpResAlt);
        cpFreqAlt = cpFreq;
        rdRes = fZero1 * capacitance * rpResAlt / fPole0;
        rdResAlt = rdRes;
    }


    /**
     * Returns fz1 and fp1 whatever id is, in the order of the names from getLabels.
     */
    @Override
    public final double[] getValues(int id) {
        return new double[]{
            computeFz1(), computeFp1()
        };
    }


    /**
     * The five passive parts are always found and carry raw and Alt values; U1 and the derived
     * frequencies fz1, fp0 and fp1 are returned only when isFree is set, with the same value in
     * both slots. Any other label gives null.
     */
    @Override
    public final Component findProperty(String label, boolean isFree) {

        switch (label) {
            case "Rfb1":

                return new Component(this, label, 1, rfbRes, rfbResAlt);
            case "Rd":

                return new Component(this, label, 1, rdRes, rdResAlt);
            case "Rp":

                return new Component(this, label, 1, rpRes, rpResAlt);
            case "Cz":

                return new Component(this, label, 4, czFreq, czFreqAlt);
            case "Cp":

                return new Component(this, label, 4, cpFreq, cpFreqAlt);
            default:
                if (isFree) {

                    switch (label) {
                        case "U1":
                            return new Component(this, label, -35, capacitance, capacitance);
                        case "fz1":
                            return new Component(this, label, -18, computeFz1(), computeFz1());
                        case "fp0":
                            return new Component(this, label, -18, computeFp0(), computeFp0());
                        case "fp1":
                            return new Component(this, label, -18, computeFp1(), computeFp1());
                    }
                }
        }
        return null;
    }


    /**
     * Lists the parts, then result rows whose labels (zf1, pf1, cf, pf0, A, P) match the first
     * arguments of the text labels listChildren adds.
     */
    @Override
    public final ArrayList listProperties(boolean includeDerived) {
        ArrayList list = new ArrayList();
        list.add(new Component(this, "Rfb1", 1, rfbRes, rfbResAlt));
        list.add(new Component(this, "Rd", 1, rdRes, rdResAlt));
        list.add(new Component(this, "Rp", 1, rpRes, rpResAlt));
        list.add(new Component(this, "Cp", 4, cpFreq, cpFreqAlt));
        list.add(new Component(this, "Cz", 4, czFreq, czFreqAlt));
        list.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOpto))
                .addDetail(TheApp.loadString(R.string.ICCTR), UnitFormatter.formatScientific(capacitance)));
        list.add(new Component(this, "U2", 47, "TL431"));
        double fz1 = computeFz1();
        double fp1 = computeFp1();
        list.add(new Component(this, "zf1", -49, UnitFormatter.formatHertz(fz1)));
        list.add(new Component(this, "pf1", -49, UnitFormatter.formatHertz(fp1)));
        double freq = frequency;
        if (includeDerived) {
            // With derived values the response is read at the geometric mean of fz1 and fp1, where
            // the boost peaks; 364 Hz and 2747 Hz give about 1000 Hz. Otherwise the entered
            // frequency is used.
            freq = Math.sqrt(fz1 * fp1);
            list.add(new Component(this, "cf", -49,
                    TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(freq))));
            list.add(new Component(this, "pf0", -49, UnitFormatter.formatHertz(computeFp0())));
        }
        // Reading the response through getSamples makes the reported gain and phase include the
        // effect of the rounded parts.
        Complex res = getSamples(0, new double[]{freq}, new Complex[1])[0];
        double a = res.abs();
        list.add(new Component(this, "A", -49,
                TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatScientific(a), UnitFormatter.formatDb(UnitFormatter.voltageToDb(a)))));
        double p = phaseOf(res);
        list.add(new Component(this, "P", -49,
                TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(p))));
        return list;
    }


    @Override
    public final float[][] getPoints() {
        return new float[][]{
            {1}, {1}, {1, 1}, {1}, {1}, {1}
        };
    }


    /**
     * Same figures as listProperties but as label and value text pairs; fp0 appears in both modes,
     * not only with derived values.
     */
    @Override
    public final ArrayList listElements(boolean includeDerived) {
        ArrayList list = new ArrayList();
        double fp = computeFp0();
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0), UnitFormatter.formatHertz(fp)));
        double fz1 = computeFz1();
        double fp1 = computeFp1();
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompFz1), UnitFormatter.formatHertz(fz1)));
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(fp1)));
        double freq = frequency;
        if (includeDerived) {
            freq = Math.sqrt(fz1 * fp1);
            list.add(new StringPair(TheApp.loadString(R.string.CtrFboost), UnitFormatter.formatHertz(freq)));
        }
        Complex res = getSamples(0, new double[]{freq}, new Complex[1])[0];
        double a = res.abs();
        list.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(a), UnitFormatter.formatDb(UnitFormatter.voltageToDb(a)))));
        double p = phaseOf(res);
        list.add(new StringPair(TheApp.loadString(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(p)));
        return list;
    }


    // 电路图及其频率响应示意图
    @Override
    public final ArrayList listChildren(boolean includeDerived) {
        // The response sketch is drawn into the same list as the schematic. In derived mode a
        // sloped line and labels bound to result rows are added; otherwise fixed text names the
        // resistor and capacitor that set each corner.
        ArrayList list = buildSchematicBoxes();

        list.add(new ArrowedLine(Shape.colorFrame, new float[]{25, 25, 475}, new float[]{575, 400, 400}).withArrows(2, 2));
        list.add(new Line(Shape.colorGrid, new float[]{25, 175, 325, 425},
                new float[]{575, 500, 500, 450}));
        list.add(new Line(Shape.colorGrid, new float[]{25, 150, 200, 300, 350, 425},
                new float[]{425, 425, 475, 475, 425, 425}));

        if (includeDerived) {
            list.add(new Line(Shape.colorAxis, 0.1f, new float[]{175, 375}, new float[]{500, 400}));
        }
        list.add(new Line(Shape.colorAxis, 0.1f, new float[]{175, 175}, new float[]{400, 500}));
        list.add(new Line(Shape.colorAxis, 0.1f, new float[]{325, 325}, new float[]{400, 500}));
        list.add(new Line(Shape.colorAxis, 0.1f, new float[]{225, 275}, new float[]{425, 425}));
        list.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{250, 250}, new float[]{400, 500}).withArrows(2, 2));
        list.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{250, 250}, new float[]{425, 475}).withArrows(2, 2));
        // 画出标签
        if (includeDerived) {
            list.add(new TextLabel("fz1", 175, 405, ">fz1", 2));
            list.add(new TextLabel("fp1", 325, 405, ">fp1", 2));
            list.add(new TextLabel("fp0", 375, 405, ">fp0", 2));
            list.add(new TextLabel("pf0", 375, 435, 2));
            list.add(new TextLabel("cf", 200, 510));
        } else {
            list.add(new TextLabel(175, 405, "fz1", 2));
            list.add(new TextLabel(175, 480, "Rfb1 Cz", 2));
            list.add(new TextLabel(325, 405, "fp1", 2));
            list.add(new TextLabel(325, 510, "Rp Cp", 2));
            list.add(new TextLabel(250, 510, "fboost", 2));
        }
        list.add(new TextLabel("zf1", 175, 375, 2));
        list.add(new TextLabel("pf1", 325, 375, 2));
        list.add(new TextLabel("A", 250, 350, 2));
        list.add(new TextLabel("P", 250, 325, 2));
        return list;
    }


    // ================================================================
    // 线序列接口
    // ================================================================

    @Override
    public final double getScale() {
        // Centre of the boost, sqrt(fp1·fz1), from the Alt parts; about 1 kHz for the 364 Hz and
        // 2747 Hz example.
        return Math.sqrt(computeFp1() * computeFz1());
    }


    @Override
    public String[] getNames() {
        return DefaultSeries.defaultUnits(this);
    }


    @Override
    public int getCount() {
        return DefaultSeries.defaultCount(this);
    }


    // ================================================================
    // 设置接口
    // ================================================================


    @Override
    public final void computeAll(double[] series1, double[] series2, double[] series3) {
        // 重新计算网络组件

        // 无需相位提升？
        if (hasNoPhase()) {
            // Frequency mode: fp0 is chosen so the magnitude at f equals gain, since |H(f)| =
            // (fp0/f)·sqrt(1+(f/fz1)²)/sqrt(1+(f/fp1)²). Example: f 1 kHz, fz1 364 Hz, fp1 2747 Hz
            // and gain 10 give fp0 of about 3640 Hz.
            double freq = frequency * Math.sqrt(pole1Freq * pole1Freq + frequency * frequency) * zero1Freq * gain / (pole1Freq * Math.sqrt(zero1Freq * zero1Freq + frequency * frequency));
            setPolesFromFreqs(freq, pole1Freq, zero1Freq);

            // Only the derived parts are rounded; Rfb and Rp keep their existing Alt values, which
            // setPolesFromFreqs used, so rounding can shift fz1, fp1 and fp0 slightly.
            czFreqAlt = ESeries.roundToNearest(czFreq, series2);
            cpFreqAlt = ESeries.roundToNearest(cpFreq, series2);
            rdResAlt = ESeries.roundToNearest(rdRes, series1);
            return;
        }

        // 利用相位提升信息获取电容
        double omegac = frequency * 2 * Math.PI;
        // 提升相位
        double tanB = Math.tan(Math.toRadians(45 + 0.5 * phaseBoost));
        // 推导输入电容
        czFreq = tanB / (omegac * rfbResAlt);
        // 推导输出电容
        cpFreq = 1 / (omegac * tanB * rpResAlt);
        // 设置 Rd
        rdRes = capacitance * rpResAlt / gain;
        // Phase mode, with B = 45 + P/2: the Cz and Cp above put fz1 at f/tan B and fp1 at f·tan
        // B, so their geometric mean is f and the boost at f is 2B - 90 = P. The magnitude at f
        // then reduces to capacitance·Rp/Rd, hence this Rd. Example: P 50, f 1 kHz, 10 kΩ
        // resistors, capacitance 1 and gain 10 give Cz ≈ 43.7 nF, Cp ≈ 5.79 nF and Rd 1 kΩ.
        rdResAlt = ESeries.roundToNearest(rdRes, series1);

        cpFreqAlt = ESeries.roundToNearest(cpFreq, series2);
        czFreqAlt = ESeries.roundToNearest(czFreq, series2);
    }


    /**
     * Sets a part exactly as given, copying it to raw and Alt without rounding, and leaves the
     * other parts alone; a frequency label instead refits Cz, Cp and Rd. Zero or negative values
     * are rejected before anything changes, and unknown labels are ignored.
     */
    @Override
    public final void setValue(String label, double value) throws CalcException {

        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
        }

        switch (label) {
            case "Rfb1":

                rfbRes = value;
                rfbResAlt = value;
                return;
            case "Rp":

                rpRes = value;
                rpResAlt = value;
                return;
            case "Rd":

                rdRes = value;
                rdResAlt = value;
                return;
            case "Cp":

                cpFreq = value;
                cpFreqAlt = value;
                return;
            case "Cz":

                czFreq = value;
                czFreqAlt = value;
                return;
            case "U1":

                capacitance = value;
                return;
            case "fz1":

                // All three arguments are evaluated before setPolesFromFreqs writes any field, so
                // the two frequencies not being set keep their current values; a new fz1 rewrites
                // Cz and, through the Rd formula, Rd as well.
                setPolesFromFreqs(computeFp0(), computeFp1(), value);
                return;
            case "fp1":

                setPolesFromFreqs(computeFp0(), value, computeFz1());
                return;
            case "fp0":

                setPolesFromFreqs(value, computeFp1(), computeFz1());
                return;
            default:
                break;
        }
    }


    /**
     * The given part is held at the value while the parts tied to it are recomputed to keep the
     * design targets, with resistors rounded to series1 and capacitors to series2; hasNoPhase
     * picks which targets are kept.
     */
    @Override
    public final void setSweep(String label, double value, double[] series1, double[] series2, double[] series3) throws CalcException {

        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
        }

        if (hasNoPhase()) {
            updateInFreqMode(label, value, series1, series2);
        } else {
            updateInPhaseMode(label, value, series1, series2);
        }
    }


    // 零极点频率模式更新
    private void updateInFreqMode(String label, double val, double[] series1, double[] series2) {

        // 采用可变设置，锁定其他预设设置
        switch (label) {
            // Frequency mode keeps the entered zero1Freq and pole1Freq: a new Rfb refits Cz to the
            // same zero. The held part gets the exact value in raw and Alt, and refitted parts are
            // rounded. Example: Rfb 20 kΩ with fz1 364 Hz gives Cz ≈ 21.9 nF before rounding.
            case "Rfb1":

                rfbRes = val;
                rfbResAlt = val;
                czFreq = 1 / (zero1Freq * 2 * Math.PI * val);
                czFreqAlt = ESeries.roundToNearest(czFreq, series2);
                return;
            // Besides Cp, Rd is refitted so the magnitude at the entered frequency stays at gain;
            // the expression equals capacitance·Rp·fz1/fp0 with fp0 from computeAll's
            // frequency-mode formula.
            case "Rp":

                rpRes = val;
                rpResAlt = val;
                cpFreq = 1 / (pole1Freq * 2 * Math.PI * val);
                cpFreqAlt = ESeries.roundToNearest(cpFreq, series2);
                // 更新 Rd
                rdRes = capacitance * rpResAlt * pole1Freq * Math.sqrt(zero1Freq * zero1Freq + frequency * frequency) / (frequency * Math.sqrt(pole1Freq * pole1Freq + frequency * frequency) * gain);
                rdResAlt = ESeries.roundToNearest(rdRes, series1);
                return;
            case "Rd":

                rdRes = val;
                rdResAlt = val;
                // Inverse of the Rd formula of the Rp case. Rp is recomputed and rounded, and Cp is
                // then refit to the rounded Rp so the pole frequency holds.
                rpRes = val * frequency * Math.sqrt(pole1Freq * pole1Freq + frequency * frequency) * gain / (capacitance * pole1Freq * Math.sqrt(zero1Freq * zero1Freq + frequency * frequency));
                rpResAlt = ESeries.roundToNearest(rpRes, series1);
                cpFreq = 1 / (pole1Freq * 2 * Math.PI * rpResAlt);
                cpFreqAlt = ESeries.roundToNearest(cpFreq, series2);
                return;
            // Rd here is based on the rounded Rp, the value getSamples will use, not on the exact
            // one.
            case "Cp":

                cpFreqAlt = val;
                cpFreq = val;
                rpRes = 1 / (pole1Freq * 2 * Math.PI * val);
                rpResAlt = ESeries.roundToNearest(rpRes, series1);
                // 更新 Rd
                rdRes = capacitance * rpResAlt * pole1Freq * Math.sqrt(zero1Freq * zero1Freq + frequency * frequency) / (frequency * Math.sqrt(pole1Freq * pole1Freq + frequency * frequency) * gain);
                rdResAlt = ESeries.roundToNearest(rdRes, series1);
                return;
            // Cz fixes Rfb for the same zero; the frequency-mode Rd does not involve Rfb, so Cp
            // and Rd stay.
            case "Cz":

                czFreq = val;
                czFreqAlt = val;
                rfbRes = 1 / (zero1Freq * 2 * Math.PI * val);
                rfbResAlt = ESeries.roundToNearest(rfbRes, series1);
                break;
            default:
                break;
        }
    }


    // 相位提升模式更新
    private void updateInPhaseMode(String label, double val, double[] series1, double[] series2) {

        // Phase mode keeps f, the boost and the gain: every refit uses the tan B relations of
        // computeAll, so fz1 = f/tan B and fp1 = f·tan B hold for the held part.
        double omegac = frequency * 2 * Math.PI;
        // 提升相位
        double tanB = Math.tan(Math.toRadians(45 + 0.5 * phaseBoost));

        // 采用可变设置，锁定其他预设设置
        switch (label) {
            case "Rfb1":

                rfbRes = val;
                rfbResAlt = val;
                czFreq = tanB / (omegac * val);
                czFreqAlt = ESeries.roundToNearest(czFreq, series2);
                return;
            // Here Rd depends only on Rp, since the magnitude at f reduces to capacitance·Rp/Rd;
            // the exact Rp is used because Rp is the held part.
            case "Rp":

                rpRes = val;
                rpResAlt = val;
                cpFreq = 1 / (omegac * tanB * val);
                cpFreqAlt = ESeries.roundToNearest(cpFreq, series2);
                // 更新 Rd
                rdRes = capacitance * val / gain;
                rdResAlt = ESeries.roundToNearest(rdRes, series1);
                return;
            // Inverse of the Rp case, Rp = Rd·gain/capacitance, rounded, with Cp then refitted to
            // the rounded Rp so fp1 stays at f·tan B. Example: Rd 2 kΩ, gain 10 and capacitance 1
            // give Rp 20 kΩ.
            case "Rd":

                rdRes = val;
                rdResAlt = val;
                rpRes = val * gain / capacitance;
                rpResAlt = ESeries.roundToNearest(rpRes, series1);
                cpFreq = 1 / (omegac * tanB * rpResAlt);
                cpFreqAlt = ESeries.roundToNearest(cpFreq, series2);
                return;
            case "Cp":

                cpFreqAlt = val;
                cpFreq = val;
                rpRes = 1 / (omegac * tanB * val);
                rpResAlt = ESeries.roundToNearest(rpRes, series1);
                // 更新 Rd
                rdRes = capacitance * rpResAlt / gain;
                rdResAlt = ESeries.roundToNearest(rdRes, series1);
                return;
            // The Rfb case's relation solved for Rfb; Cp and Rd do not involve Rfb and stay.
            case "Cz":

                czFreq = val;
                czFreqAlt = val;
                rfbRes = tanB / (omegac * val);
                rfbResAlt = ESeries.roundToNearest(rfbRes, series1);
                break;
            default:
                break;
        }
    }


    /**
     * Re-rounds every part from its raw value, so values set exactly through setValue become
     * series values too; capacitance is left as entered.
     */
    @Override
    public final void sweepAll(double[] series1, double[] series2, double[] series3) {
        rfbResAlt = ESeries.roundToNearest(rfbRes, series1);
        rpResAlt = ESeries.roundToNearest(rpRes, series1);
        rdResAlt = ESeries.roundToNearest(rdRes, series1);
        cpFreqAlt = ESeries.roundToNearest(cpFreq, series2);
        czFreqAlt = ESeries.roundToNearest(czFreq, series2);
    }


    /**
     * Names for the two values getValues returns, in the same order, for any type.
     */
    @Override
    public String[] getLabels(int type) {
        return new String[]{
            "Fz1", "Fp1"
        };
    }


    /**
     * Fills the design fields that computeAll and setSweep read; a CalcException leaves the fields
     * read before the check already updated.
     */
    @Override
    public final void loadProperties(ParamMap pm) throws CalcException {

        // 从用户读取设置
        capacitance = pm.getDouble("C");
        frequency = pm.getDouble("F");
        // Only the dB field is read; mapValues keeps the linear Gain field in step with it.
        gain = UnitFormatter.dbVoltageRatio(pm.getDouble("GainDb"));
        // 0 is the fallback passed for P, Z1 and P1, and a P of 0 is what switches to frequency
        // mode.
        phaseBoost = pm.getDoubleOr("P", 0);
        zero1Freq = pm.getDoubleOr("Z1", 0);
        pole1Freq = pm.getDoubleOr("P1", 0);
        // Neither mode can be built without a boost or both frequencies; with a positive boost the
        // frequencies are ignored.
        if (phaseBoost <= 0 && (zero1Freq <= 0 || pole1Freq <= 0)) {
            throw new CalcException(TheApp.loadString(R.string.CtrExNoPhaseNoFr));
        }
        // In frequency mode the zero must lie below the pole to give a positive boost; equal
        // values are rejected as well.
        if (hasNoPhase() && zero1Freq >= pole1Freq) {
            throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan3,
                    TheApp.loadString(R.string.CtrCompFz1), TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(pole1Freq)));
        }
    }


    /**
     * Returns the other form fields to rewrite after one changes, or null when none. Gain and
     * GainDb mirror each other, giving blank text when the entry does not parse or, for Gain, is
     * not positive. Editing P sets Z1 and P1 to the auto text, and editing either sets P to it, so
     * only one mode's inputs stay filled.
     */
    @Override
    public final Map mapValues(Object label, Object value) {

        if (label.equals("Gain")) {
            Map map = new HashMap(1);
            try {
                double val = UnitFormatter.parseValue(value.toString());
                if (val > 0) {
                    map.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(val)));
                    return map;
                }
            } catch (NumberFormatException ex) {
            }
            map.put("GainDb", "");
            return map;
        }

        if (label.equals("GainDb")) {
            Map map = new HashMap(1);
            try {
                map.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(value.toString()))));
                return map;
            } catch (NumberFormatException ex) {
            }
            map.put("Gain", "");
            return map;
        }

        if (label.equals("P")) {
            Map map = new HashMap(2);
            map.put("Z1", TheApp.loadString(R.string.WzdInAuto));
            map.put("P1", TheApp.loadString(R.string.WzdInAuto));
            return map;
        }

        if (label.equals("Z1") || label.equals("P1")) {
            Map map = new HashMap(1);
            map.put("P", TheApp.loadString(R.string.WzdInAuto));
            return map;
        }
        return null;
    }


    @Override
    public boolean isVisible(int type) {
        return DefaultSeries.defaultVisible(this, type);
    }


    // 在 s = jω 处计算传递函数 (a + jωb) / (cω² + jωd)。
    @Override
    public final Complex[] getSamples(int type, double[] freq, Complex[] res) {

        // With K = capacitance·Rp/Rd, τz = Rfb·Cz and τp = Rp·Cp, these terms give H = -K(1 +
        // jωτz)/(jωτz(1 + jωτp)), using only Alt values.
        double dcTerm = -(capacitance * rpResAlt / rdResAlt);
        double zeroTerm = czFreqAlt * rfbResAlt * dcTerm;
        double zeroTime = rfbResAlt * czFreqAlt;
        double poleTerm = -(rpResAlt * cpFreqAlt) * zeroTime;

        // res needs at least as many entries as freq; each is filled and the same array is
        // returned. Example: K 10 at the 1 kHz centre of a 50 degree design gives magnitude 10 and
        // phase 140 degrees.
        int count = freq.length;
        for (int ii = 0; ii < count; ii++) {
            double omega = freq[ii] * 2 * Math.PI;
            res[ii] = new Complex(dcTerm, zeroTerm * omega)
                    .divide(poleTerm * omega * omega, omega * zeroTime);
        }
        return res;
    }

}
