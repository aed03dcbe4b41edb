/*
 * Models an optocoupler feedback compensation network made of an integrator, one zero (R1, C1) and
 * one pole (Rp, Cp), sizes its parts from user targets, and reports and draws the result.
 * loadProperties reads the targets and selects one of two design modes. With a positive phase
 * boost, the zero and pole are placed around the boost frequency; otherwise the given zero and
 * pole frequencies are used. computeAll derives Rd, R1, C1 and Cp from those targets and from the
 * current Rfb1 and Rp. setSweep changes one part and re-solves the others, while setValue stores a
 * part or re-solves from a target frequency. The solvers keep the exact value in each Low field
 * and its E24 or E12 rounding in High, and getSamples and the compute helpers read only the High
 * fields.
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

final class OptoCompNetwork extends CircuitElement implements Series {
    /**
     * Holds property C, which findProperty and listProperties report as U2's CTR. It scales the
     * gain in getSamples and computeFp0 and divides several solver formulas, so it must be nonzero
     * before computeAll runs.
     */
    private double capacitance = 0;
    /**
     * Boost frequency in Hz from property F; in phase mode the zero sits below it and the pole
     * above it.
     */
    private double freq = 0;
    /**
     * Linear gain from GainDb via dbVoltageRatio; the 10 dB default gives about 3.162, the same as
     * the Gain default.
     */
    private double gainLin = 0;
    /**
     * Degrees from property P, or 0 when absent; a value above 0 selects phase mode (see
     * isZeroMode).
     */
    private double phaseBoost = 0;
    /**
     * zeroFreq1 and poleFreq1 come from Z1 and P1 and are read only in zero mode.
     */
    private double zeroFreq1 = 0;
    private double poleFreq1 = 0;
    /**
     * A value of -1 marks a part not yet computed; computeAll or a solver fills these pairs.
     */
    private double c1Low = -1, c1High = -1;
    private double cpLow = -1, cpHigh = -1;
    /**
     * Rfb1 and Rp start at 10 kOhm because computeAll reads them as inputs and never derives them.
     */
    private double rfb1Low = 10e3, rfb1High = 10e3;
    private double rpLow = 10e3, rpHigh = 10e3;
    private double r1Low = -1, r1High = -1;
    private double rdLow = -1, rdHigh = -1;

    /**
     * Registers the seven input properties with default text and limits. P defaults to 25, so a
     * new element starts in phase mode whatever Z1 and P1 hold.
     */
    OptoCompNetwork(int type) {
        super(CompensationType.CompensationOpAmpOptoPullDownNoFastLaneTypeII, type);

        final AbstractMap<String, Message> props = getPropertySet();
        props.put("C", new Message(3, R.string.CtrInCTR, "1", 0.01, 100));
        props.put("F", new Message(3, R.string.CtrInFreqBoost, "5000", 1e0, 1e6));
        props.put("GainDb", new Message(3, R.string.CtrInGainBoostDb, "10", -60, 120));
        props.put("Gain", new Message(3, R.string.CtrInGainBoost, "3.162", 1e-3, 1e6));
        props.put("P", new Message(3, R.string.CtrInPhaseBoost, "25", 1, 89));
        props.put("Z1", new Message(3, R.string.CtrInFreqZero1, TheApp.loadString(R.string.WzdInAuto), 0.1, 1e6));
        props.put("P1", new Message(3, R.string.CtrInFreqPole1, TheApp.loadString(R.string.WzdInAuto), 1, 5e6));
    }

    /**
     * Returns a new list on every call, so listChildren can append its plot shapes without
     * touching shapes from an earlier call.
     */
    static ArrayList<Shape> buildBaseSchematic() {
        final ArrayList<Shape> shapes = new ArrayList<>();

        final float rowB = 275;
        final float colL = 25;

        shapes.add(new CompositeShape(125, 75, Shape.opAmp, "U1",
                40, -15, 40, -100));
        // U2, Rd, Rp and the Vled and Vcc rails are placed relative to opAmpRef1X, so changing it
        // moves them together. The Cp column at 475 and the wire coordinates are fixed and would
        // not follow.
        float opAmpRef1X = 325;
        float opAmpRef1Y = 125;
        shapes.add(new CompositeShape(opAmpRef1X, opAmpRef1Y, Shape.buildOptocoupler(), "U2",
                40, 35, -50, -125, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICCTR), 40, -65, 2),}));

        shapes.add(new CompositeShape(colL, 250, Shape.resistorVertical, "Rfb1", 20, -20, 20, -40));
        shapes.add(new CompositeShape(colL, 150, Shape.resistorVertical, "", 20, -20, 20, -40));

        shapes.add(new CompositeShape(200, 175, Shape.resistorHorizontal, "R1",
                0, +20, 0, -35));
        shapes.add(new CompositeShape(opAmpRef1X, 250, Shape.resistorVertical, "Rd", 20, -20, 20, -40));
        shapes.add(new CompositeShape(opAmpRef1X + 100, 250, Shape.resistorVertical, "Rp", 20, -20, 20, -40));
        shapes.add(new CompositeShape(125, 175, Shape.capacitorHorizontal, "C1",
                0, 25, -10, -40));
        shapes.add(new CompositeShape(475, 75, Shape.capacitorVertical, "Cp", 10, 0, 10, -40));

        shapes.add(new CompositeShape(colL, rowB, Shape.positiveRail, Shape.colorText, "Vout", -20, 30, 0, 0));
        shapes.add(new CompositeShape(opAmpRef1X + 0, rowB, Shape.positiveRail, Shape.colorText, "Vled", -20, 30, 0, 0));
        shapes.add(new CompositeShape(opAmpRef1X + 100, rowB, Shape.positiveRail, Shape.colorText, "Vcc", -20, 30, 0, 0));

        shapes.add(new CompositeShape(colL, 75, Shape.ground));
        shapes.add(new CompositeShape(425, 25, Shape.chassisGround));
        shapes.add(new CompositeShape(475, 25, Shape.chassisGround));

        // Each junction below sits on a point that these paths share, for example (475, 175),
        // where the Cp lead ends on the output wire.
        shapes.add(new Line(new float[]{colL, 75}, new float[]{0, 0}));
        shapes.add(new Line(new float[]{colL, 100}, new float[]{175, 175}));
        shapes.add(new Line(new float[]{75, 75}, new float[]{50, 175}));
        shapes.add(new Line(new float[]{275, 275, 325}, new float[]{175, 25, 25}));
        shapes.add(new Line(new float[]{opAmpRef1X + 100, 550}, new float[]{175, 175}));
        shapes.add(new Line(new float[]{475, 475}, new float[]{100, 175}));

        shapes.add(new Junction(colL, 175));
        shapes.add(new Junction(75, 175));
        shapes.add(new Junction(275, 25));
        shapes.add(new Junction(opAmpRef1X + 100, 175));
        shapes.add(new Junction(475, 175));

        shapes.add(new TextLabel(colL, 10, TheApp.loadString(R.string.SchVref)));
        shapes.add(new TextLabel(550, 185, TheApp.loadString(R.string.CtrCompVerr), 1));

        return shapes;
    }


    /**
     * Crossover of the integrator term CTR·Rp/(Rd·2πf·Rfb1·C1), where its magnitude is 1. With CTR
     * 1 and Rp = Rd = Rfb1 = 10k, C1 = 10 nF gives 1/(2π·1e-4) ≈ 1592 Hz.
     */
    private double computeFp0() {
        return capacitance * rpHigh / (c1High * 2 * Math.PI * rfb1High * rdHigh);
    }

    /**
     * Pole of Rp and Cp. For example, 10k with 1 nF gives 1/(2π·1e-5) ≈ 15.9 kHz.
     */
    private double computeFp1() {
        return 1 / (2 * Math.PI * rpHigh * cpHigh);
    }

    private double computeFz1() {
        return 1 / (2 * Math.PI * r1High * c1High);
    }

    /**
     * Samples the magnitude at fp1, using the rounded parts, and passes it with fp1 and 100 to
     * multiplyAll. setValue and setSweep test an entered U1 value against this result.
     */
    private double computeGbw() {
        final double F1 = computeFp1();
        final Complex[] c = new Complex[1];
        return multiplyAll(getSamples(0, new double[]{F1}, c)[0].abs(), F1, 100);
    }

    /**
     * Subtracts the 90° that the sign-inverted integrator alone contributes (-1/(jw) has angle
     * 90°), so only the extra phase from the zero and the pole remains.
     */
    private static double phaseBoostOf(Complex gainCmplx) {
        return gainCmplx.argDegrees() - 90;
    }

    /**
     * A phase boost of 0 or less means the design follows the entered zero and pole frequencies;
     * loadProperties has already ensured that both are positive in that case.
     */
    private boolean isZeroMode() {
        return phaseBoost <= 0;
    }

    /**
     * tan_2 is the factor k that places the zero at freq/k and the pole at freq·k. For P 25°, k =
     * tan 57.5° ≈ 1.570, so at 5 kHz the zero is at about 3.18 kHz and the pole at about 7.85 kHz.
     */
    private void solvePhaseMode(String name, double val, double[] E24, double[] E12) {
        final double ws = 2 * Math.PI * freq;
        final double tan_2 = Math.tan(Math.toRadians(45 + phaseBoost * 0.5));

        //Set the property 'name' to 'val' and compute the dependent properties,
        //rounding resistors to E24 and capacitors to E12 values.
        //(This method is only called from setSweep)
        switch (name) {
            case "Rfb1":
                //set Rfb1 and recompute R1, C1
                rfb1Low = rfb1High = val;
                // R1 keeps the midband gain CTR·Rp·R1/(Rd·Rfb1) at gainLin. C1 is computed from
                // the rounded R1, so the zero lands near freq/k for the part actually chosen.
                r1High = ESeries.roundToNearest(r1Low = val * gainLin * rdHigh / (rpHigh * capacitance), E24);
                c1High = ESeries.roundToNearest(c1Low = tan_2 / (ws * r1High), E12);
                break;
            case "Rd":
                //set Rd and recompute R1, C1
                rdLow = rdHigh = val;
                r1High = ESeries.roundToNearest(r1Low = rfb1High * gainLin * val / (rpHigh * capacitance), E24);
                c1High = ESeries.roundToNearest(c1Low = tan_2 / (ws * r1High), E12);
                break;
            case "Rp":
                //set Rp and recompute Cp, R1, C1
                rpLow = rpHigh = val;
                // Cp = 1/(ws·k·Rp) puts the pole at k·freq. R1 then follows the new Rp to hold the
                // gain, and C1 follows R1.
                cpHigh = ESeries.roundToNearest(cpLow = 1 / (ws * tan_2 * val), E12);
                r1High = ESeries.roundToNearest(r1Low = rfb1High * gainLin * rdHigh / (rpHigh * capacitance), E24);
                c1High = ESeries.roundToNearest(c1Low = tan_2 / (ws * r1High), E12);
                break;
            case "R1":
                //set R1 and recompute Rfb1, C1
                r1Low = r1High = val;
                // Solves the same gain relation for Rfb1, because R1 is now fixed. C1 still
                // depends only on R1 and k.
                rfb1High = ESeries.roundToNearest(rfb1Low = r1High * rpHigh * capacitance / (gainLin * rdHigh), E24);
                c1High = ESeries.roundToNearest(c1Low = tan_2 / (ws * r1High), E12);
                break;
            case "C1":
                //set C1 and recompute R1, Rfb1
                c1Low = c1High = val;
                // C1 fixes the zero, which gives R1 = k/(ws·C1). Rfb1 then comes from R1 so that
                // the gain is kept.
                r1High = ESeries.roundToNearest(r1Low = tan_2 / (ws * val), E24);
                rfb1High = ESeries.roundToNearest(rfb1Low = r1High * rpHigh * capacitance / (gainLin * rdHigh), E24);
                break;
            case "Cp":
                //set Cp and recompute Rp, R1, C1
                cpLow = cpHigh = val;
                // Inverts the pole formula so Rp puts the pole at k·freq for the given Cp. R1 and
                // C1 are then redone because the gain depends on Rp.
                rpHigh = ESeries.roundToNearest(rpLow = 1 / (ws * tan_2 * val), E24);
                r1High = ESeries.roundToNearest(r1Low = rfb1High * gainLin * rdHigh / (rpHigh * capacitance), E24);
                c1High = ESeries.roundToNearest(c1Low = tan_2 / (ws * r1High), E12);
                break;
        }
    }

    private void solveZeroMode(String iFixedName, double val, double[] E24, double[] E12) {
        // F2 is the integrator crossover fp0 that makes the magnitude at freq equal gainLin, given
        // zero Z1 and pole P1. With 5 kHz, Z1 1 kHz, P1 20 kHz and 3.162, it is about 3.2 kHz.
        final double F2 = freq * Math.sqrt(poleFreq1 * poleFreq1 + freq * freq) * zeroFreq1 * gainLin / (poleFreq1 * Math.sqrt(zeroFreq1 * zeroFreq1 + freq * freq));
        // kk = Rd/(CTR·Rp) is taken from the parts before this change. The Rd and Rp cases ignore
        // it, because solveFromPoles computes its own value after the new part is stored.
        final double kk = rdHigh / (capacitance * rpHigh);
        switch (iFixedName) {
            case "Rfb1":
                //set Rfb1, compute all
                rfb1Low = rfb1High = val;
                // These are the solveFromPoles formulas with Rfb1 fixed, with each result rounded:
                // C1 sets fp0 to F2, and R1 sets fz1 to Z1.
                c1High = ESeries.roundToNearest(c1Low = 1 / (2 * Math.PI * F2 * val * kk), E12);
                r1High = ESeries.roundToNearest(r1Low = kk * (F2 * val) / zeroFreq1, E24);
                break;
            case "Rd":
                //set Rd, compute all
                rdLow = rdHigh = val;

                // Cp is left unrounded here, because solveFromPoles writes it straight into both
                // Cp fields.
                solveFromPoles(F2, poleFreq1, zeroFreq1);

                r1High = ESeries.roundToNearest(r1Low, E24);
                c1High = ESeries.roundToNearest(c1Low, E12);
                break;
            case "Rp":
                //set Rp, compute all
                rpLow = rpHigh = val;

                solveFromPoles(F2, poleFreq1, zeroFreq1);

                r1High = ESeries.roundToNearest(r1Low, E24);
                c1High = ESeries.roundToNearest(c1Low, E12);
                break;
            case "R1":
                //set R1, compute all
                r1Low = r1High = val;
                // Rfb1 is solved so that the fixed R1 keeps fz1 at Z1. C1 then uses the rounded
                // Rfb1 to keep fp0 at F2.
                rfb1High = ESeries.roundToNearest(rfb1Low = val * zeroFreq1 / (kk * F2), E24);
                c1High = ESeries.roundToNearest(c1Low = 1 / (F2 * 2 * Math.PI * rfb1High * kk), E12);
                break;
            case "C1":
                //set C1, compute all
                c1Low = c1High = val;
                rfb1High = ESeries.roundToNearest(rfb1Low = 1 / (2 * Math.PI * F2 * val * kk), E24);
                r1High = ESeries.roundToNearest(r1Low = kk * (F2 * rfb1High) / zeroFreq1, E24);
                break;
            case "Cp":
                //set Cp, compute all
                cpLow = cpHigh = val;
                // Rp is chosen for the pole at P1. Rd is scaled with the old kk, so Rd/Rp and with
                // it R1 and C1 stay valid.
                rpHigh = ESeries.roundToNearest(rpLow = 1 / (poleFreq1 * 2 * Math.PI * val), E24);
                rdHigh = ESeries.roundToNearest(rdLow = kk * capacitance * rpHigh, E24);
                break;
        }
    }

    /**
     * F1, F2 and F3 are fp0, fp1 and fz1, in that order. The results are written unrounded to both
     * fields, so callers that need series values round them afterwards.
     */
    private void solveFromPoles(double F1, double F2, double F3) {
        double kk = rdHigh / (capacitance * rpHigh);
        c1High = c1Low = 1 / (F1 * 2 * Math.PI * rfb1High * kk);
        cpHigh = cpLow = 1 / (2 * Math.PI * F2 * rpHigh);
        r1High = r1Low = kk * (F1 * rfb1High) / F3;
    }

    @Override
    public final double[] getValues(int parameter) {
        // Returns fz1 and fp1 for any parameter, in the same order as getLabels.
        return new double[]{computeFz1(), computeFp1()};
    }

    @Override
    public final Component findProperty(String name, boolean calculated) {
        switch (name) {
            case "U1": {
                final double gbw = computeGbw();
                return new Component(this, name, -18, gbw, gbw);
            }
            case "R1":
                return new Component(this, name, 1, r1Low, r1High);
            case "C1":
                return new Component(this, name, 4, c1Low, c1High);
            case "Rfb1":
                return new Component(this, name, 1, rfb1Low, rfb1High);
            case "Rd":
                return new Component(this, name, 1, rdLow, rdHigh);
            case "Rp":
                return new Component(this, name, 1, rpLow, rpHigh);
            case "Cp":
                return new Component(this, name, 4, cpLow, cpHigh);
            // U2 and the three frequencies are returned only when calculated is true; otherwise
            // they, and any unknown name, fall through to null.
            default:
                if (calculated) {
                    switch (name) {
                        case "U2":  //optocoupler CTR
                            return new Component(this, name, -35, capacitance, capacitance);
                        case "fz1": {
                            final double fz1 = computeFz1();
                            return new Component(this, name, -18, fz1, fz1);
                        }
                        case "fp1": {
                            final double fp1 = computeFp1();
                            return new Component(this, name, -18, fp1, fp1);
                        }
                        case "fp0": {
                            final double fp0 = computeFp0();
                            return new Component(this, name, -18, fp0, fp0);
                        }
                    }
                }
        }
        return null;
    }

    @Override
    public final ArrayList<Component> listProperties(boolean details) {
        final ArrayList<Component> props = new ArrayList<>();
        props.add(new Component(this, "Rfb1", 1, rfb1Low, rfb1High));
        props.add(new Component(this, "R1", 1, r1Low, r1High));
        props.add(new Component(this, "Rd", 1, rdLow, rdHigh));
        props.add(new Component(this, "Rp", 1, rpLow, rpHigh));
        props.add(new Component(this, "C1", 4, c1Low, c1High));
        props.add(new Component(this, "Cp", 4, cpLow, cpHigh));

        final double gbw = computeGbw();
        props.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw)));
        props.add(new Component(this, "U2", 47, TheApp.loadString(R.string.LblOpto)).addDetail(TheApp.loadString(R.string.ICCTR), UnitFormatter.formatScientific(capacitance)));

        final double fz1 = computeFz1();
        final double fp1 = computeFp1();
        props.add(new Component(this, "zf1", -49, UnitFormatter.formatHertz(fz1)));
        props.add(new Component(this, "pf1", -49, UnitFormatter.formatHertz(fp1)));
        // Without details, gain and phase are shown at the target freq. With details they are
        // shown at sqrt(fz1·fp1), the frequency where the rounded zero and pole give the most
        // phase.
        double freq1 = freq;
        if (details) {
            freq1 = Math.sqrt(fz1 * fp1);
            props.add(new Component(this, "cf", -49, TheApp.formatString(R.string.CtrCompSchFboost1, UnitFormatter.formatHertz(freq1))));
            props.add(new Component(this, "pf0", -49, UnitFormatter.formatHertz(computeFp0())));
        }
        final Complex[] gainCmplx = getSamples(0, new double[]{freq1}, new Complex[1]);
        double gain = gainCmplx[0].abs();
        props.add(new Component(this, "A", -49, TheApp.formatString(R.string.CtrCompSchA2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        final double phaseShift = phaseBoostOf(gainCmplx[0]);
        props.add(new Component(this, "P", -49, TheApp.formatString(R.string.CtrCompSchPhase1, UnitFormatter.formatDegrees(phaseShift))));

        return props;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{
                {1}, {1},
                {1, 1},
                {1}, {1}, {1},
        };
    }

    @Override
    public final ArrayList<StringPair> listElements(boolean details) {
        final ArrayList<StringPair> props = new ArrayList<>();

        props.add(new StringPair(TheApp.loadString(R.string.CtrCompFp0), UnitFormatter.formatHertz(computeFp0())));
        final double fz1 = computeFz1();
        final double fp1 = computeFp1();
        props.add(new StringPair(TheApp.loadString(R.string.CtrCompFz1), UnitFormatter.formatHertz(fz1)));
        props.add(new StringPair(TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(fp1)));
        double freq1 = freq;
        if (details) {
            freq1 = Math.sqrt(fz1 * fp1);
            props.add(new StringPair(TheApp.loadString(R.string.CtrFboost), UnitFormatter.formatHertz(freq1)));
        }
        final Complex[] gainCmplx = getSamples(0, new double[]{freq1}, new Complex[1]);
        final double gain = gainCmplx[0].abs();
        props.add(new StringPair(TheApp.loadString(R.string.CtrGainBoost), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)))));
        final double phaseShift = phaseBoostOf(gainCmplx[0]);
        props.add(new StringPair(TheApp.loadString(R.string.CtrCompPhaseBoost), UnitFormatter.formatDegrees(phaseShift)));

        final double gbw = computeGbw();
        props.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gbw)));

        return props;
    }

    @Override
    public final ArrayList<Shape> listChildren(boolean details) {
        final ArrayList<Shape> shapes = buildBaseSchematic();

        shapes.add(new ArrowedLine(Shape.colorFrame, new float[]{50, 50, 500}, new float[]{575, 400, 400}).withArrows(2, 2));

        shapes.add(new Line(Shape.colorGrid, new float[]{50, 100, 200, 350, 450}, new float[]{550, 550, 500, 500, 450}));
        shapes.add(new Line(Shape.colorGrid, new float[]{50, 75, 125, 175, 225, 325, 375, 450}, new float[]{475, 475, 425, 425, 475, 475, 425, 425}));

        if (details)
            shapes.add(new Line(Shape.colorAxis, 0.1f, new float[]{200, 400}, new float[]{500, 400}));
        shapes.add(new Line(Shape.colorAxis, 0.1f, new float[]{200, 200}, new float[]{400, 500})); //fz1
        shapes.add(new Line(Shape.colorAxis, 0.1f, new float[]{350, 350}, new float[]{400, 500})); //fp1
        shapes.add(new Line(Shape.colorAxis, 0.1f, new float[]{250, 300}, new float[]{425, 425}));

        //fboost
        shapes.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{275, 275}, new float[]{400, 500}).withArrows(2, 2));
        shapes.add(new ArrowedLine(Shape.colorFrame, 0.1f, new float[]{275, 275}, new float[]{425, 475}).withArrows(2, 2));

        // In detail mode the labels take their text from the property keys. Otherwise fixed text
        // names the parts that set each frequency.
        if (details) {
            shapes.add(new TextLabel("fz1", 200, 405, ">fz1", 2));
            shapes.add(new TextLabel("fp1", 350, 405, ">fp1", 2));
            shapes.add(new TextLabel("fp0", 400, 405, ">fp0", 2));
            shapes.add(new TextLabel("pf0", 400, 435, 2));
            shapes.add(new TextLabel("cf", 225, 510));
        } else {
            shapes.add(new TextLabel(200, 405, "fz1", 2));
            shapes.add(new TextLabel(200, 480, "R1 C1", 2));
            shapes.add(new TextLabel(350, 405, "fp1", 2));
            shapes.add(new TextLabel(350, 510, "Rp Cp", 2));
            shapes.add(new TextLabel(275, 510, "fboost", 2));
        }

        shapes.add(new TextLabel("zf1", 200, 375, 2));
        shapes.add(new TextLabel("pf1", 350, 375, 2));
        shapes.add(new TextLabel("A", 275, 350, 2));
        shapes.add(new TextLabel("P", 275, 325, 2));

        return shapes;
    }

    @Override
    public final double getScale() {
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

    @Override
    public final void computeAll(double[] E24, double[] E12, double[] E6) {
        if (isZeroMode()) {
            rdHigh = ESeries.roundToNearest(rdLow = capacitance * rpHigh / gainLin, E24);

            // Same crossover as F2 in solveZeroMode. The zero and pole frequencies are then
            // applied through solveFromPoles, and Rfb1 and Rp keep their current values.
            final double F3 = freq * Math.sqrt(poleFreq1 * poleFreq1 + freq * freq) * zeroFreq1 * gainLin / (poleFreq1 * Math.sqrt(zeroFreq1 * zeroFreq1 + freq * freq));
            solveFromPoles(F3, poleFreq1, zeroFreq1);
            r1High = ESeries.roundToNearest(r1Low, E24);
            c1High = ESeries.roundToNearest(c1Low, E12);
            cpHigh = ESeries.roundToNearest(cpLow, E12);
        } else {
            final double ws = 2 * Math.PI * freq;
            final double tan_2 = Math.tan(Math.toRadians(45 + phaseBoost * 0.5));
            rdHigh = ESeries.roundToNearest(rdLow = capacitance * rpHigh / gainLin, E24);
            // This reduces to Rfb1·rdHigh/rdLow, so R1 equals Rfb1 when Rd is already an E24
            // value.
            r1High = ESeries.roundToNearest(r1Low = rfb1High * gainLin * rdHigh / (rpHigh * capacitance), E24);
            c1High = ESeries.roundToNearest(c1Low = tan_2 / (ws * r1High), E12);
            cpLow = 1 / (ws * tan_2 * rpHigh);
            cpHigh = ESeries.roundToNearest(cpLow, E12);
        }
    }

    @Override
    public final void setValue(String name, double val) throws CalcException {
        if (val <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }

        // Part names are stored unrounded in both fields; the other parts are not recomputed.
        switch (name) {
            case "Rfb1":
                rfb1Low = val;
                rfb1High = rfb1Low;
                break;
            case "R1":
                r1Low = val;
                r1High = r1Low;
                break;
            case "C1":
                c1Low = val;
                c1High = c1Low;
                break;
            case "Rd":
                rdLow = val;
                rdHigh = rdLow;
                break;
            case "Rp":
                rpLow = val;
                rpHigh = rpLow;
                break;
            case "Cp":
                cpLow = val;
                cpHigh = cpLow;
                break;
            case "U1":
                // U1 is only checked against the computed GBW and is not stored. At 75% of it or
                // more the value is accepted, and below 3% it is rejected.
                final double gbw = computeGbw();
                if (val >= gbw * 0.75)
                    return;
                if (val < gbw * 0.03) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(gbw * 0.03)));
                }
                // mdelta is Cp minus the capacitance that would put a pole at val with the current
                // Rp. A positive result rejects val, and the message also shows a resistance that
                // pairs mdelta with val.
                final double mdelta = cpHigh - 1 / (2.0 * Math.PI * val * rpHigh);
                if (mdelta > 0) {
                    throw new CalcException(TheApp.formatString(R.string.CtrMsgType2OptoGBW3, UnitFormatter.formatHertz(val), UnitFormatter.formatFarad(mdelta), UnitFormatter.formatResistance(1 / (2.0 * Math.PI * val * mdelta))));
                }
                break;
            case "U2":
                capacitance = val;
                break;
            case "fz1":
                // Java evaluates the current fp0 and fp1 before solveFromPoles changes any field,
                // so only the named frequency moves. The same holds for the two cases below.
                solveFromPoles(computeFp0(), computeFp1(), val);
                break;
            case "fp1":
                solveFromPoles(computeFp0(), val, computeFz1());
                break;
            case "fp0":
                solveFromPoles(val, computeFp1(), computeFz1());
                break;
        }
    }

    @Override
    public final void setSweep(String name, double val, double[] E24, double[] E12, double[] E6) throws CalcException {
        if (val <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }

        switch (name) {
            case "U1":
                final double gbw = computeGbw();
                if (val >= gbw * 0.75)
                    return;
                if (val < gbw * 0.03) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(gbw * 0.03)));
                }
                // Unlike setValue, the reported capacitance is rounded to E12 and the resistance
                // to E24, so the message shows values that can be bought.
                final double mdelta = ESeries.roundToNearest(cpHigh - 1 / (2.0 * Math.PI * val * rpHigh), E12);
                if (mdelta > 0) {
                    final double rx = ESeries.roundToNearest(1 / (2.0 * Math.PI * val * mdelta), E24);
                    throw new CalcException(TheApp.formatString(R.string.CtrMsgType2OptoGBW3, UnitFormatter.formatHertz(val), UnitFormatter.formatFarad(mdelta), UnitFormatter.formatResistance(rx)));
                }
                break;
        }

        if (isZeroMode()) {
            solveZeroMode(name, val, E24, E12);
        } else {
            solvePhaseMode(name, val, E24, E12);
        }
    }

    @Override
    public final String[] getLabels(int parameter) {
        return new String[]{"Fz1", "Fp1"};
    }

    @Override
    public final void sweepAll(double[] E24, double[] E12, double[] E6) {
        rfb1High = ESeries.roundToNearest(rfb1Low, E24);
        r1High = ESeries.roundToNearest(r1Low, E24);
        rdHigh = ESeries.roundToNearest(rdLow, E24);
        rpHigh = ESeries.roundToNearest(rpLow, E24);
        c1High = ESeries.roundToNearest(c1Low, E12);
        cpHigh = ESeries.roundToNearest(cpLow, E12);
    }

    @Override
    public final void loadProperties(ParamMap p) throws CalcException {
        // GainDb is read instead of Gain; mapValues keeps the two in step while editing.
        capacitance = p.getDouble("C");
        freq = p.getDouble("F");
        gainLin = UnitFormatter.dbVoltageRatio(p.getDouble("GainDb"));
        phaseBoost = p.getDoubleOr("P", 0);
        zeroFreq1 = p.getDoubleOr("Z1", 0);
        poleFreq1 = p.getDoubleOr("P1", 0);

        // A design needs either a positive phase boost or both a positive zero and a positive
        // pole. Zero mode also requires the zero to lie below the pole.
        if (phaseBoost <= 0 && (zeroFreq1 <= 0 || poleFreq1 <= 0)) {
            throw new CalcException(TheApp.loadString(R.string.CtrExNoPhaseNoFr));
        }
        if (isZeroMode()) {
            if (zeroFreq1 >= poleFreq1) {
                throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan3, TheApp.loadString(R.string.CtrCompFz1), TheApp.loadString(R.string.CtrCompFp1), UnitFormatter.formatHertz(poleFreq1)));
            }
        }
    }

    @Override
    public final Map<String, String> mapValues(Object key, Object value) {
        if (key.equals("Gain")) {
            final HashMap<String, String> ret = new HashMap<>(1);
            try {
                double d = UnitFormatter.parseValue(value.toString());
                if (d > 0) {
                    ret.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(d)));
                    return ret;
                }
            } catch (NumberFormatException ignored) {
            }
            ret.put("GainDb", "");
            return ret;
        } else if (key.equals("GainDb")) {
            final HashMap<String, String> ret = new HashMap<>(1);
            try {
                ret.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(value.toString()))));
                return ret;
            } catch (NumberFormatException ignored) {
            }
            ret.put("Gain", "");
            return ret;
        } else if (key.equals("P")) {
            final HashMap<String, String> ret = new HashMap<>(2);
            ret.put("Z1", TheApp.loadString(R.string.WzdInAuto));
            ret.put("P1", TheApp.loadString(R.string.WzdInAuto));
            return ret;
        } else if (key.equals("Z1") || key.equals("P1")) {
            final HashMap<String, String> ret = new HashMap<>(1);
            ret.put("P", TheApp.loadString(R.string.WzdInAuto));
            return ret;
        }
        return null;
    }

    @Override
    public boolean isVisible(int index) {
        return DefaultSeries.defaultVisible(this, index);
    }

    @Override
    public final Complex[] getSamples(int index, double[] f, Complex[] out) {
        final double d1Gain = -capacitance * rpHigh / rdHigh;
        final double Da1 = d1Gain * c1High * r1High;
        final double Da0 = rfb1High * c1High;
        final double An = -rpHigh * cpHigh * Da0;

        final int size = f.length;
        for (int i = 0; i < size; i++) {
            final double ws = f[i] * 2 * Math.PI;
            // The divisor has real part An·w² and imaginary part w·Da0, which expands to
            // jwRfb1C1(1 + jwRpCp). A frequency of 0 makes the divisor zero.
            out[i] = new Complex(d1Gain, Da1 * ws).divide(An * ws * ws, ws * Da0);
        }
        return out;
    }
}
