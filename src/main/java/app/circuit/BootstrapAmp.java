/*
 * Sizes the parts of an op-amp circuit drawn with an NPN/PNP transistor pair, R5/R6 bias dividers
 * and two supply pairs ±Vs and ±Vs2, starting from a requested gain, main supply, op-amp supply,
 * common-mode voltage and pass frequency. loadProperties must run first to read those inputs;
 * computeAll then picks every part, setSweep re-derives the dependent parts when one part is
 * overridden, and sweepAll re-rounds every ideal value to the supplied series. Each part is kept
 * as an ideal value and a series-rounded partner, and the rounded partners feed the gain, pole,
 * zero and slew-rate figures. A negative rgValue marks the design without the R2 branch, which
 * changes the formulas and several setSweep paths.
 */
package app.circuit;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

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
import model.Quad;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class BootstrapAmp extends CircuitElement {
    /**
     * Requested closed-loop gain as a plain voltage ratio; mapValues keeps it in step with the dB
     * field.
     */
    private double gain = 0;
    private double supplyV = 0;
    private double opAmpSupplyV = 0;
    private double inputCm = 0;
    private double passFreq = 0;
    /**
     * Forward drop of D1/D2 in volts, also used as the drop subtracted from the supply in the bias
     * and rail formulas.
     */
    private double diodeDrop = 0.7;
    /**
     * Transistor current gain, shown as h21e for Q1/Q2; setSweep refuses values below 10.
     */
    private double beta = 50;
    /**
     * Quiescent current in amperes, shown as Ipwr and as the op-amp's maximum output current.
     */
    private double quiescentI = 0.03;
    /**
     * Input step in volts; loadProperties sets it to supplyV / gain, so 60 V at gain 10 gives 6 V.
     */
    private double stepSize = 0;
    /**
     * Ideal values for R1 to R6 and C1; -1 means not yet computed, and sweepAll rounds each of
     * them into its partner field below.
     */
    private double r1Value = -1;
    private double r2Value = -1;
    private double r3Value = -1;
    private double r4Value = -1;
    private double r5Value = -1;
    private double r6Value = -1;
    private double c1Value = -1;
    /**
     * Series-rounded partners: rfValue for R1, rgValue for R2, rgParallel for R3, rfParallel for
     * R4, r5Parallel and r6Parallel for R5 and R6, c2Value for C1.
     */
    private double rfValue = -1;
    private double rgValue = -1;
    private double rgParallel = -1;
    private double rfParallel = -1;
    private double r5Parallel = -1;
    private double r6Parallel = -1;
    private double c2Value = -1;

    /**
     * Registers the six inputs with their default texts; Gain 10 and GainDb 20 agree under the
     * voltage dB conversion used in mapValues.
     */
    BootstrapAmp(int index) {
        super(AmplifierType.BootstrappingOpAmp, index);

        AbstractMap h = getPropertySet();
        h.put("Gain", new Message(3, R.string.AmpInGain, "10", 1, 1e6));
        h.put("GainDb", new Message(3, R.string.AmpInGainDb, "20", -60, 120));
        h.put("Pwr", new Message(3, R.string.AmpInPowerV, "60", 10, 1e3));
        h.put("PwrOA", new Message(3, R.string.AmpInOpAmpV, "15", 2, 60));
        h.put("Vcm", new Message(3, R.string.AmpInVcm, "13.5", 1, 1e3));
        h.put("Pass", new Message(3, R.string.AmpInPass, "10k", 1, 1e7));
    }

    // Picks R3 and R2 from the series so that R2 comes closest to its ideal value.
    private void solveResistors(double[] e) {
        // Starts R3 at 10·R4/gain, so R4 = 100 kΩ and gain 20 give R3 = 50 kΩ.
        r3Value = r4Value / (gain / 10);
        rgParallel = r3Value;
        double d = rfParallel / r3Value;
        // Solves the closedLoopGain formula for R2: R2 = R1·gain·d / (gain − 1 − d), with d =
        // R4/R3. A positive result needs d < gain − 1.
        rgValue = r2Value = rfValue / ((gain - 1 - d) / (gain * d));

        // With no series, the ideal values from above are kept. Otherwise every series value of R3
        // from half to twice the first estimate is tried, and for each one the R2 it needs is
        // rounded.
        if (e != null) {
            double minErr = Double.MAX_VALUE;
            // Captured before the loop, so the upper bound stays fixed while r3Value changes
            // inside it.
            double minR3 = r3Value * 2;

            double[] quads = new double[2];
            ESeries.ValueIterator r3Iterator = ESeries.ceilingIterator(r3Value / 2, e);
            double t;
            do {
                t = r3Iterator.next();
                d = rfParallel / t;
                double r2 = rfValue / ((gain - 1 - d) / (gain * d));
                // roundToNearestPair fills quads with the series values around r2 and returns how many are
                // valid. The inner loop tries each one, from the last down to the first.
                int v = ESeries.roundToNearestPair(r2, e, quads);
                do {
                    v--;
                    double p = quads[v];
                    double err = Math.abs(p - r2);
                    if (err < minErr) {
                        // Keeps the ideal R2 together with its rounded value and the R3 that
                        // produced them, so findProperty can show both.
                        r2Value = r2;
                        rgValue = p;
                        r3Value = t;
                        rgParallel = t;
                        minErr = err;
                    }
                } while (v > 0);
            } while (t < minR3);
        }
    }

    // Recomputes the bias resistors R5 and R6 from the transistor base current.
    private void updateBias(double[] e) {
        double io = baseCurrent();
        double vo = outputLevel();

        // R6 is sized to carry 10× the base current and R5 11×, so the extra base current flows
        // into the transistor base. Defaults: io = 0.03/51 ≈ 0.588 mA, vo = 15.7 V, R6 = 15 / 5.88
        // mA ≈ 2550 Ω, R5 = 44.3 / 6.47 mA ≈ 6847 Ω.
        r6Value = (vo - diodeDrop) / (10 * io);
        r5Value = (supplyV - vo) / (io * 11);
        r6Parallel = ESeries.roundToNearest(r6Value, e);
        r5Parallel = ESeries.roundToNearest(r5Value, e);
    }

    /**
     * Without R2 the gain is 1 + R4/R3, for example 1 + 900k/100k = 10. With R2 it is (R3 + R4)·R2
     * / (R3·R2 − R4·R1), all using rounded values.
     */
    private double closedLoopGain() {
        return (rgValue < 0 ? 1 + rfParallel / rgParallel : (rgParallel+rfParallel)*rgValue/(rgParallel*rgValue-rfParallel*rfValue) );
    }

    private double baseCurrent() {
        return quiescentI / (beta + 1);
    }

    private double outputLevel() {
        return opAmpSupplyV + diodeDrop;
    }

    /**
     * Builds the static drawing, mirrored about y = 0. Q1 (NPN) and the +Vs/+Vs2 rails sit above,
     * and Q2 (PNP) and the −Vs/−Vs2 rails sit below. R5, R6 and Ipwr are drawn twice under the
     * same name, so one computed value labels both halves. C2 to C4 carry fixed labels that match
     * the fixed values in listProperties.
     */
    public static ArrayList schematicShapes() {
        ArrayList e = new ArrayList();
        e.add(new Line(Shape.colorOutline, new float[] { 275, 275 }, new float[] { 25, 50 }));
        e.add(new Line(Shape.colorOutline, new float[] { 275, 275 }, new float[] { -25, -50 }));
        e.add(new CompositeShape(225, 50, Shape.opAmp, "U1", 70, -25, 70, -85));
        e.add(new CompositeShape(300, 225, Shape.npn, "Q1", -50, -5, 10, 10, new CompositeShape.PropertySpec[] {
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), -65, -5, 1)} ));
        e.add(new CompositeShape(300, -225, Shape.pnp, "Q2", -50, -5, 10, 10, new CompositeShape.PropertySpec[] {
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICPwrDissipation), -65, -5, 1)} ));
        e.add(new CompositeShape(275, 100, Shape.currentSource, "Ipwr", -75, -10, -20, -40, 1));
        e.add(new CompositeShape(275, -100, Shape.currentSource, "Ipwr", -75, -5, -20, 25, 1));
        e.add(new CompositeShape(450, 50, Shape.diode, "D1", 20, -10, 20, -30));
        e.add(new CompositeShape(450, -25, Shape.diode, "D2", 20, -10, 20, -30));
        e.add(new CompositeShape(75, 25, Shape.capacitorVertical, "C1", 0, 25, -10, -40));
        e.add(new CompositeShape(225, 275, Shape.capacitorVertical, "C2", -30, 10, UnitFormatter.formatFaradNoSpace(1.0e-6), -35, -25));
        e.add(new CompositeShape(225, -275, Shape.capacitorVertical, "C3", -30, 10, UnitFormatter.formatFaradNoSpace(1.0e-6), -35, -25));
        e.add(new CompositeShape(400, 200, Shape.capacitorVertical, "C4", -50, 0, UnitFormatter.formatFaradNoSpace(1.0e-7), -70, -40));
        e.add(new CompositeShape(75, 150, Shape.resistorVertical, "R1", 0, 20, 0, -35));
        e.add(new CompositeShape(175, 150, Shape.resistorVertical, "R2", 0, 20, 0, -35));
        e.add(new CompositeShape(75, -150, Shape.resistorVertical, "R3", 0, 20, 0, -35));
        e.add(new CompositeShape(175, -150, Shape.resistorVertical, "R4", 0, 20, 0, -35));
        e.add(new CompositeShape(325, 275, Shape.resistorVertical, "R5", 0, 20, 40, 20));
        e.add(new CompositeShape(325, -275, Shape.resistorVertical, "R5", 0, -35, 40, -35));
        e.add(new CompositeShape(450, 150, Shape.resistorVertical, "R6", 20, -20, 20, -40));
        e.add(new CompositeShape(450, -200, Shape.resistorVertical, "R6", 20, -20, 20, -40));
        e.add(new CompositeShape(50, 25, Shape.ground));
        e.add(new CompositeShape(50, -150, Shape.ground));
        e.add(new CompositeShape(200, 275, Shape.ground));
        e.add(new CompositeShape(200, -275, Shape.ground));
        e.add(new CompositeShape(275, 275, Shape.positiveRail, Shape.colorText, "+Vs", -20, 50, 0, 30, 2));
        e.add(new CompositeShape(275, -275, Shape.negativeRail, Shape.colorLabel, "\u2212Vs", -20, -70, 0, -50, 2));
        e.add(new CompositeShape(325, 50, Shape.positiveRail, Shape.colorText, "+Vs2", -20, 30, 0, 75, 2));
        e.add(new CompositeShape(325, -50, Shape.negativeRail, Shape.colorLabel, "\u2212Vs2", -20, -50, 0, -90, 2));
        e.add(new Line(new float[] { 0, 50 }, new float[] { 150, 150 }));
        e.add(new Line(new float[] { 150, 150, 200 }, new float[] { 150, 25, 25 }));
        e.add(new Line(new float[] { 125, 150 }, new float[] { 25, 25 }));
        e.add(new Line(new float[] { 150, 150, 200 }, new float[] { -150, -25, -25 }));
        e.add(new Line(new float[] { 250, 375, 375, 250 }, new float[] { 150, 150, -150, -150 }));
        e.add(new Line(new float[] { 375, 575 }, new float[] { 0, 0 }));
        e.add(new Line(new float[] { 325, 400, 400, 450, 450 }, new float[] { 225, 225, 275, 275, 175 }));
        e.add(new Line(new float[] { 400, 400, 450 }, new float[] { 150, -275, -275 }));
        e.add(new Line(new float[] { 450, 450 }, new float[] { -75, -175 }));
        e.add(new Line(new float[] { 275, 275 }, new float[] { 175, 150 }));
        e.add(new Line(new float[] { 275, 275 }, new float[] { -175, -150 }));
        e.add(new Line(new float[] { 275, 325 }, new float[] { 50, 50 }));
        e.add(new Line(new float[] { 275, 325 }, new float[] { -50, -50 }));
        e.add(new Line(new float[] { 275, 300 }, new float[] { 275, 275 }));
        e.add(new Line(new float[] { 275, 300 }, new float[] { -275, -275 }));
        e.add(new Line(new float[] { 325, 400 }, new float[] { -225, -225 }));
        // Junction dots mark the points where the wires above meet.
        e.add(new Junction(150, 150));
        e.add(new Junction(150, -150));
        e.add(new Junction(150, 25));
        e.add(new Junction(275, 275));
        e.add(new Junction(275, 50));
        e.add(new Junction(275, -50));
        e.add(new Junction(275, -275));
        e.add(new Junction(375, 0));
        e.add(new Junction(400, 225));
        e.add(new Junction(400, 275));
        e.add(new Junction(400, -225));
        e.add(new Junction(400, -275));
        e.add(new Junction(450, 0));

        return e;
    }

    private double minGainBandwidth() {
        // Combines the requested gain, the pass frequency and a factor of 100 through
        // CircuitElement.multiplyAll to give the op-amp's minimum gain-bandwidth figure.
        return CircuitElement.multiplyAll(gain, passFreq, 100);
    }

    private double zeroFrequency() {
        // Zero at (1/(R1·C) + 1/(R2·C)) / 2π; listProperties and listElements show it only when
        // rgValue > 0.
        return (((1 / (rfValue * c2Value)) + (1 / (c2Value * rgValue))) / (2 * Math.PI));
    }

    private String gainLabel() {
        double poleF = closedLoopGain();
        double d = UnitFormatter.voltageToDb(poleF);

        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatScientific(poleF), UnitFormatter.formatDb(d));
    }

    private double poleFrequency() {
        // Without R2 the pole is 1/(2π·R1·C). With R2 it is lowered by R4/(2π·C·R3·R2), which is
        // the relation computeAll and setSweep solve for C1 or R1 to place the pole at passFreq.
        double loss = 1 / (rfValue * 2 * Math.PI * c2Value);
        if (rgValue <= 0) return loss;
        return loss - (rfParallel / (2 * Math.PI * c2Value * rgParallel * rgValue));
    }

    private double slewRate() {
        // Step voltage divided by the R1·C time constant.
        return stepSize / (c2Value * rfValue);
    }

    private double noiseGain() {
        // Noise gain (R4 + R3)(R2 + R1) / (R3·R2 − R4·R1), reported only when the R2 branch
        // exists.
        double poleF = (rfParallel + rgParallel) * (rgValue + rfValue) / (rgParallel * rgValue - rfParallel * rfValue);
        return poleF;
    }

    /**
     * Estimates the ±Vs2 voltage. The op-amp load is taken as opAmpSupplyV / base current, put in
     * parallel with R6, and the result forms a divider with R5 from supplyV − diodeDrop. Defaults:
     * 15 V / 0.588 mA = 25.5 kΩ, parallel with 2550 Ω ≈ 2318 Ω, and 59.3 V · 2318 / (6847 + 2318)
     * ≈ 15.0 V.
     */
    private double opAmpSupplyRail() {
        double re = quiescentI / (beta + 1);
        double r5pr6 = r6Parallel * (opAmpSupplyV / re) / (r6Parallel + (opAmpSupplyV / re));
        double re2 = (supplyV - diodeDrop) * r5pr6 / (r5Parallel + r5pr6);
        return re2;
    }

    private double transistorDissipation() {
        // Voltage across both transistors times the quiescent current; defaults give ((60 − 15)·2
        // − 0.7)·0.03 ≈ 2.68 W.
        double re = (supplyV - opAmpSupplyV) * 2 - diodeDrop;
        return re * quiescentI;
    }

    @Override
    public final Component findProperty(String id, boolean x) {
        // Returns the part named by id with its ideal and rounded values, or null for an id not
        // listed here; the boolean argument is not read.
        switch (id) {
            case "Q1":
            case "Q2":
                return new Component(this, id, -34, beta, beta);
            case "R1":
                return new Component(this, id, 1, r1Value, rfValue);
            case "R2":
                return new Component(this, id, 1, r2Value, rgValue);
            case "R3":
                return new Component(this, id, 1, r3Value, rgParallel);
            case "R4":
                return new Component(this, id, 1, r4Value, rfParallel);
            case "R5":
                return new Component(this, id, 1, r5Value, r5Parallel);
            case "R6":
                return new Component(this, id, 1, r6Value, r6Parallel);
            case "C1": {
                return new Component(this, id, 4, c1Value, c2Value);
            }
            case "D1":
            case "D2":
                return new Component(this, id, -11, diodeDrop, diodeDrop);
            case "U1": {
                String amp = TheApp.loadString(R.string.LblOA);

                return new Component(this, id, 47, amp)
                    .addDetail(TheApp.loadString(R.string.ICVpwr), UnitFormatter.formatVolt(opAmpSupplyV))
                    .addDetail(TheApp.loadString(R.string.ICVcm), UnitFormatter.formatVolt(inputCm))
                    .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGainBandwidth()))
                    .addDetail(TheApp.loadString(R.string.ICMinSR), UnitFormatter.formatMicroVolt(slewRate()))
                    .addDetail(TheApp.loadString(R.string.ICMaxOutCurrent), UnitFormatter.formatAmpere(quiescentI));
            }
            case "Ipwr":
                return new Component(this, id, -12, quiescentI, quiescentI);
            case "Step":
                return new Component(this, id, -11, stepSize, stepSize);

            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean x) {
        // Builds every labelled item of the schematic; the ids match the names drawn by
        // schematicShapes and the TextLabels added in listChildren.
        ArrayList all = new ArrayList();
        all.add(new Component(this, "R1", 1, r1Value, rfValue));
        all.add(new Component(this, "R2", 1, r2Value, rgValue));
        all.add(new Component(this, "R3", 1, r3Value, rgParallel));
        all.add(new Component(this, "R4", 1, r4Value, rfParallel));
        all.add(new Component(this, "R5", 1, r5Value, r5Parallel));
        all.add(new Component(this, "R6", 1, r6Value, r6Parallel));

        // Capacitor voltage rating is 1.3 × supplyV rounded up to two significant digits, so 60 V
        // gives 78 V.
        String vI = UnitFormatter.formatVolt(UnitFormatter.roundUpSignificant(1.3 * supplyV, 2));
        all.add(new Component(this, "C1", 4, c1Value, c2Value).addDetail(TheApp.loadString(R.string.ICVoltRating), vI));
        all.add(new Component(this, "C2", 4, 1.0e-6, 1.0e-6).addDetail(TheApp.loadString(R.string.ICVoltRating), vI));
        all.add(new Component(this, "C3", 4, 1.0e-6, 1.0e-6).addDetail(TheApp.loadString(R.string.ICVoltRating), vI));
        all.add(new Component(this, "C4", 4, 1.0e-7, 1.0e-7).addDetail(TheApp.loadString(R.string.ICVoltRating), vI));

        String vD = UnitFormatter.formatVolt(diodeDrop);
        all.add(new Component(this, "D1", 43, vD).addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeDrop)));
        all.add(new Component(this, "D2", 43, vD).addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeDrop)));

        String modelName = "h21e " + UnitFormatter.formatScientific(beta);
        all.add(new Component(this, "Q1", 45, modelName).addDetail(TheApp.loadString(R.string.ICh21e), UnitFormatter.formatScientific(beta)).addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(transistorDissipation())));
        all.add(new Component(this, "Q2", 45, modelName).addDetail(TheApp.loadString(R.string.ICh21e), UnitFormatter.formatScientific(beta)).addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(transistorDissipation())));

        String amp = TheApp.loadString(R.string.LblOA);
        all.add(new Component(this, "U1", 47, amp).addDetail(TheApp.loadString(R.string.ICVpwr), UnitFormatter.formatVolt(opAmpSupplyV)).addDetail(TheApp.loadString(R.string.ICVcm), UnitFormatter.formatVolt(inputCm)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(minGainBandwidth())).addDetail(TheApp.loadString(R.string.ICMinSR), UnitFormatter.formatMicroVolt(slewRate())).addDetail(TheApp.loadString(R.string.ICMaxOutCurrent), UnitFormatter.formatAmpere(quiescentI)));

        // Result of opAmpSupplyRail, shown as the ±Vs2 rail voltages.
        double tSpeed = opAmpSupplyRail();

        String v = UnitFormatter.formatSignedVolt(supplyV);
        all.add(new Component(this, "+Vs", -49, v));

        v = UnitFormatter.formatSignedVolt(-supplyV);
        all.add(new Component(this, "\u2212Vs", -49, v));
        v = UnitFormatter.formatSignedVolt(tSpeed);
        all.add(new Component(this, "+Vs2", -49, v));
        v = UnitFormatter.formatSignedVolt(-tSpeed);
        all.add(new Component(this, "\u2212Vs2", -49, v));
        all.add(new Component(this, "Ipwr", -49, UnitFormatter.formatAmpere(quiescentI)));
        // Divider current through the rounded R5 + R6 from supplyV − diodeDrop; defaults give 59.3
        // / (6847 + 2550) ≈ 6.3 mA.
        all.add(new Component(this, "Ib", -49, UnitFormatter.formatAmpere( (supplyV-diodeDrop)/ (r5Parallel + r6Parallel))) );

        all.add(new Component(this, "G", -49, gainLabel()));
        all.add(new Component(this, "Pole", -49, TheApp.formatString(R.string.AmpSchPole1, UnitFormatter.formatHertz(poleFrequency()))));
        // The zero exists only with the R2 branch, so its label is left out otherwise.
        if (rgValue > 0)
            all.add(new Component(this, "Zero", -49, TheApp.formatString(R.string.AmpSchZero1, UnitFormatter.formatHertz(zeroFrequency()))) );

        all.add(new Component(this, "Step", -49, TheApp.formatString(R.string.AmpSchInStep1, UnitFormatter.formatVolt(stepSize))) );

        all.add(new Component(this, "SR", -49, TheApp.formatString(R.string.AmpSchSR1, UnitFormatter.formatMicroVolt(slewRate()))) );

        return all;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][] { { 1, 1 }, { 1, 1 }, { 1, 1 } };
    }

    @Override
    public final ArrayList listElements(boolean x) {
        ArrayList all = new ArrayList();
        // Summary rows: gain, noise gain and zero only when R2 exists, transistor dissipation and
        // pole, gain-bandwidth only when x is false, and slew rate.
        double poleF = closedLoopGain();
        double d = UnitFormatter.voltageToDb(poleF);
        all.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(poleF), UnitFormatter.formatDb(d))));

        if (rgValue > 0) {
            double poleF1 = noiseGain();
            d = UnitFormatter.voltageToDb(poleF1);
            all.add(new StringPair(TheApp.loadString(R.string.AmpNoiseGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(poleF1), UnitFormatter.formatDb(d))) );
        }
        all.add(new StringPair(TheApp.loadString(R.string.AmpPwrTransistor), UnitFormatter.formatWatt(transistorDissipation())));
        all.add(new StringPair(TheApp.loadString(R.string.AmpPoleFr), UnitFormatter.formatHertz(poleFrequency())));
        if (rgValue > 0) all.add(new StringPair(TheApp.loadString(R.string.AmpZeroFr), UnitFormatter.formatHertz(zeroFrequency())));
        if (!x) all.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(minGainBandwidth())));
        all.add(new StringPair(TheApp.loadString(R.string.AmpSR), UnitFormatter.formatMicroVolt(slewRate())));

        return all;
    }

    @Override
    public final ArrayList listChildren(boolean x) {
        // Starts from the static drawing and adds text placeholders whose ids match the Components
        // built in listProperties.
        ArrayList all = schematicShapes();

        all.add(new TextLabel("G", 125, -375));
        all.add(new TextLabel("Pole", 125, -400));
        all.add(new TextLabel("Zero", 125, -425));

        all.add(new TextLabel("Ib", 460, 75));
        all.add(new TextLabel("Ib", 460, -100));

        // Outlines the box spanning x 90 to 470 and y 360 to 425 that encloses the SR and Step
        // labels at y 375 and 400.
        all.add(new Line(Shape.colorTertiary, 0.1f, new float[] { 90, 90, 470, 470, 90 }, new float[] { 360, 425, 425, 360, 360 }));
        all.add(new TextLabel("SR", 100, 375));
        all.add(new TextLabel("Step", 100, 400));

        return all;
    }

    @Override
    public final void computeAll(double[] e, double[] p, double[] z) {
        // d is the R1·C product for a pole at passFreq. If R1 = 100 kΩ would need at least 10 pF,
        // that pair is used; above about 159 kHz C1 is picked first and R1 follows. At 10 kHz, d ≈
        // 1.59e-5 and C1 ≈ 159 pF.
        double d = 1 / (2 * passFreq * Math.PI);
        if ( (d / 100000) >= 1.0e-11) {
            r1Value = 100000;
            c1Value = d / (rfValue = ESeries.roundToNearest(100000, e));
            c2Value = ESeries.roundToNearest(c1Value, p);
        }
        else {
            c2Value = ESeries.roundToNearest(c1Value = CircuitElement.defaultStep(passFreq), p);
            rfValue = ESeries.roundToNearest(r1Value = 1 / (2 * Math.PI * passFreq * c2Value), e);
        }
        // Bias depends only on the supplies, beta and quiescent current, so it is set before the
        // gain network is chosen.
        updateBias(e);
        // Resets R2 and R3 to -1 so that the design starts without the R2 branch.
        rgParallel = rgValue = r2Value = r3Value = -1;
        r4Value = 100000;
        rfParallel = ESeries.roundToNearest(100000, e);

        // Reduces to supplyV − diodeDrop − opAmpSupplyV − inputCm; defaults give 30.8 V and a
        // threshold gain of 59.3 / 30.8 ≈ 1.93, so the default gain of 10 takes the R2 path below.
        double halfSwing = supplyV - diodeDrop - 2*opAmpSupplyV + (opAmpSupplyV - inputCm);
        if (halfSwing <= 0 || gain < (supplyV - diodeDrop)/halfSwing ) {
            // At gain 1 this is a follower: R3 100 kΩ and R4 0 Ω.
            if (gain >= 1) {
                r3Value = 100000;
                rgParallel = 100000;
                r4Value = (gain - 1) * 100000;
                rfParallel = r4Value;
                if (e != null && gain > 1)  {
                    // Takes the first Quad from closestRatios for the ratio gain − 1 on a 100 kΩ
                    // base. R3 comes from yMin, ideal R4 from xMin and rounded R4 from xMax.
                    Quad q = (Quad)CircuitElement.closestRatios(gain-1, 100000, e).get(0);

                    rgParallel = r3Value = q.yMin;
                    r4Value = q.xMin;
                    rfParallel = q.xMax;
                }
            }
            return;
        }

        if (gain > 1) {
            r4Value = 100000;
            rfParallel = ESeries.roundToNearest(100000, e);
            solveResistors(e);

            // Solves the poleFrequency formula for C: C1 = (R2·R3 − R4·R1) / (2π·f·R2·R3·R1), then
            // rounds it to the capacitor series.
            c2Value = ESeries.roundToNearest( c1Value = (rgValue*rgParallel-rfParallel * rfValue) / (2 * Math.PI * passFreq* rgValue*rgParallel*rfValue), p);
        }
    }

    @Override
    public final void setValue(String id, double value) throws CalcException {
        // Direct editing is refused for every id; values change only through setSweep.
        throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
    }

    @Override
    public final void setSweep(String id, double value, double[] e, double[] p, double[] z) throws CalcException {
        // Zero and negative values are rejected for every id before the switch.
        if (value <= 0)
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));

        switch (id) {
            case "R1" : {
                r1Value = value;
                // The swept value becomes both the ideal and the used R1, without rounding, and C1
                // is recomputed for the same pole.
                rfValue = value;
                c1Value = 1 / (2 * passFreq * Math.PI * value);
                if (rgValue > 0) {
                    r4Value= 100000;
                    rfParallel= ESeries.roundToNearest(100000, e);
                    solveResistors(e);
                    c1Value = (rgValue * rgParallel - rfParallel * rfValue) / (2 * Math.PI * passFreq * rgValue * rgParallel * rfValue);
                }
                c2Value = ESeries.roundToNearest(c1Value, p);
                return;
            }
            case "R2" : {
                // R2 can be swept only when the R2 branch already exists.
                if (rgValue < 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));

                r2Value = value;
                rgValue = value;
                double d = rfValue / value;
                // Turns d = R1/R2 into the R4/R3 ratio that keeps the gain: (gain − 1)/(d·gain +
                // 1). Gain 10 with R1 = R2 gives 9/11 ≈ 0.818, so R4 ≈ 81.8 kΩ on R3 = 100 kΩ.
                d = (gain-1)/(d*gain+1);
                r3Value = 100000;
                rgParallel = 100000;
                r4Value = d * 100000;
                rfParallel = r4Value;
                if (e != null) {
                    Quad q = (Quad)CircuitElement.closestRatios(d, 100000, e).get(0);

                    rgParallel = r3Value = q.yMin;
                    r4Value = q.xMin;
                    rfParallel = q.xMax;
                }
                c1Value = (rgValue * rgParallel-rfParallel * rfValue) / (2 * Math.PI * passFreq* rgValue*rgParallel*rfValue);
                c2Value = ESeries.roundToNearest(c1Value, p);
                return;
            }
            case "R3": {
                rgParallel = r3Value = value;
                if (rgValue > 0) {
                    double d = rfParallel / value;
                    // With the R2 branch, R3 sets d = R4/R3 and R2 is re-solved. q ≤ 0 means d ≥
                    // gain − 1, so this R3 is too low.
                    double q = (gain - 1 - d) / (d * gain);
                    if (q <= 0) throw new CalcException(TheApp.formatString(R.string.SchExValTooLow2, id, UnitFormatter.formatResistance(value)));

                    r2Value = rfValue / q;
                    rgValue = ESeries.roundToNearest(r2Value, e);
                    c1Value = (rgValue * rgParallel - rfParallel * rfValue) / (2 * Math.PI * passFreq * rgValue * rgParallel * rfValue);
                    c2Value = ESeries.roundToNearest(c1Value, p);
                }
                else {
                    // Without R2, R4 follows as R3·(gain − 1); below gain 1 it falls back to 100
                    // kΩ.
                    r4Value = 100000;
                    rfParallel = 100000;
                    if (gain >= 1) {
                        r4Value = value * (gain - 1);
                        rfParallel = ESeries.roundToNearest(r4Value, e);
                    }
                }
                return;
            }
            case "R4": {
                r4Value = value;
                rfParallel = value;
                if (rgValue > 0) {
                    double d = value / rgParallel;
                    double q = (gain - 1 - d) / (d * gain);
                    // Same relation as for R3, but here a large R4 drives q to zero or below.
                    if (q <= 0) throw new CalcException(TheApp.formatString(R.string.SchExValTooBig2, id, UnitFormatter.formatResistance(value)));
                    r2Value = rfValue / q;
                    rgValue = ESeries.roundToNearest(r2Value, e);
                    c1Value = (rgValue * rgParallel - rfParallel * rfValue) / (2 * Math.PI * passFreq * rgValue * rgParallel * rfValue);
                    c2Value = ESeries.roundToNearest(c1Value, p);
                }
                return;
            }
            case "R5" : {
                double io = baseCurrent();
                double vo = outputLevel();
                // Limits R5 so that its current is at least twice the base current, which keeps
                // the denominator of the R6 formula at or above io. Defaults give about 37.7 kΩ.
                double limit = (supplyV - vo) / io * 0.5;
                if (value > limit)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatResistance(limit)));

                r5Value = value;
                r5Parallel = r5Value;
                // R6 carries the R5 current minus the base current.
                r6Value = (vo - diodeDrop) / ((supplyV - vo) / value  - io);
                r6Parallel = ESeries.roundToNearest(r6Value, e);
            }
            return;
            case "R6" : {
                double io = baseCurrent();
                double vo = outputLevel();
                // Requires the R6 current to be at least 2.5× the base current; defaults give 15 V
                // / 1.47 mA ≈ 10.2 kΩ.
                double limit = (vo - diodeDrop) / (2.5*io);
                if (value > limit)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatResistance(limit)));

                r6Value = value;
                r6Parallel = r6Value;
                // R5 carries the base current plus the R6 current.
                r5Value = (supplyV - vo) / (io + (vo - diodeDrop) / value);
                r5Parallel = ESeries.roundToNearest(r5Value, e);
            }
            return;
            case "C1" : {
                c1Value = value;
                c2Value = value;
                // C1 is kept as given, and R1 is re-solved for the same pole.
                r1Value = 1 / (2 * passFreq * Math.PI * value);
                rfValue = ESeries.roundToNearest(r1Value, e);
                if (rgValue > 0) {
                    r4Value = 100000;
                    rfParallel = ESeries.roundToNearest(100000, e);
                    solveResistors(e);
                    // The pole formula solved for R1: R1 = R2·R3 / (2π·f·C·R2·R3 + R4).
                    r1Value = rgValue*rgParallel/ (2*Math.PI*passFreq*c2Value*rgValue*rgParallel+rfParallel);
                    rfValue = ESeries.roundToNearest(r1Value, e);
                }
                return;
            }
            case "D1":
            case "D2" : {
                // The drop must leave supplyV − drop − 2·opAmpSupplyV positive; defaults allow
                // drops below 30 V.
                if ( (supplyV - value - opAmpSupplyV * 2) <= 0)
                    throw new CalcException(TheApp.formatString(R.string.SchExValTooBig2, id, UnitFormatter.formatVolt(value)));

                diodeDrop = value;
                updateBias(e);
                return;
            }
            case "Q1":
            case "Q2" : {
                if (value < 10)
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatScientific(10.0) ));
                beta = value;
                updateBias(e);
                return;
            }
            case "Ipwr" : {
                quiescentI = value;
                updateBias(e);
                return;
            }
            case "Step" : {
                // Changes only the step used by slewRate; no part is recomputed.
                stepSize = value;
                return;
            }
            // Ids without a case, such as C2 or U1, are accepted and ignored.
            default: break;
        }
        return;
    }

    @Override
    public final void sweepAll(double[] e, double[] p, double[] z) {
        // Re-rounds each ideal value into its partner with the current series. The ideal fields
        // are left unchanged, so sweeping to another series starts from the same design.
        c2Value = ESeries.roundToNearest(c1Value, p);
        rfValue = ESeries.roundToNearest(r1Value, e);
        rgValue = ESeries.roundToNearest(r2Value, e);
        rgParallel = ESeries.roundToNearest(r3Value, e);
        rfParallel = ESeries.roundToNearest(r4Value, e);
        r5Parallel = ESeries.roundToNearest(r5Value, e);
        r6Parallel = ESeries.roundToNearest(r6Value, e);
    }

    @Override
    public final void loadProperties(ParamMap paramMap) throws CalcException {
        gain = paramMap.getDouble("Gain");
        supplyV = paramMap.getDouble("Pwr");
        opAmpSupplyV = paramMap.getDouble("PwrOA");
        inputCm = paramMap.getDouble("Vcm");
        // Pass frequency falls back to 10 kHz when absent, while the other four inputs use
        // getDouble.
        passFreq = paramMap.getDoubleOr("Pass", 10000);

        // Rejects an op-amp supply at or above the main supply plus one diode drop.
        if ( (diodeDrop + supplyV) <= opAmpSupplyV) throw new CalcException(TheApp.loadString(R.string.AmpExVpwrTooLow));
        stepSize = supplyV/gain;
    }

    @Override
    public final Map mapValues(Object s1, Object t) {
        // Keeps Gain and GainDb in step: each edit returns the other field's new text, for example
        // 10 → 20 dB. An unparsable or non-positive gain clears GainDb, and any other key returns
        // null.
        if (s1.equals("Gain")) {
            HashMap h = new HashMap();
            try
            {
                double d = UnitFormatter.parseValue(t.toString());
                if (d > 0) {
                    h.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(d)));
                    return h;
                }
            } catch (NumberFormatException x)
            {
            }
            h.put("GainDb", "");
            return h;
        }
        else if (s1.equals("GainDb")) {
            HashMap h = new HashMap();
            try
            {
                h.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(t.toString()))));
                return h;
            } catch (NumberFormatException x)
            {
            }
            h.put("Gain", "");
            return h;
        }
        return null;
    }
}
