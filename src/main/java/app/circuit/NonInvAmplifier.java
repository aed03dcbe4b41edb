/*
 * Models a non-inverting op-amp stage for a circuit calculator. It chooses or accepts feedback
 * resistors R1 and R2 and a source resistance Rs, derives the realised gain and noise figures from
 * them, and supplies schematic shapes, property rows and a frequency-sweep netlist. loadProperties
 * reads the target gain and frequency. computeAll, setSweep, sweepAll or simulate then fill the
 * resistor fields, and the listing and drawing methods read those fields back. Each of R1 and R2
 * is kept twice, as a requested value and an effective value that may be rounded to a standard
 * series, and the gain and noise formulas read only the effective ones.
 */
package app.circuit;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Quad;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class NonInvAmplifier extends CircuitElement implements Mapping, Solver, Simulation {

    /**
     * Target voltage gain from the loaded properties; the solving paths derive R2 and Rs only when
     * it exceeds 1.
     */
    private double gain;
    private double vi;
    private double vnNoise;
    private double inNoise;
    /**
     * fMin and fMax bound the noise band; setValue and setSweep keep both positive and fMin
     * strictly below fMax, which the logarithm in outputNoise relies on.
     */
    private double fMin;
    private double fMax;
    private double vnFlicker;
    private double inFlicker;
    /**
     * Degrees Celsius, passed to the thermal-noise helper; the setters refuse values at or below
     * -273.15.
     */
    private double temperature;
    private double freq;
    /**
     * r1 and r2 are requested values, while r1Eff and r2Eff are the values stageGain and the noise
     * formulas use; in the sweep paths the effective ones are the requested ones rounded to the
     * given series.
     */
    private double r1;
    private double r1Eff;
    private double r2;
    private double r2Eff;
    /**
     * Source resistance used in the noise terms; the solving paths set it to R1 parallel R2, or to
     * R2 when the gain is not above 1.
     */
    private double rs;

    NonInvAmplifier(int id) {
        super(AmplifierType.NonInvAmplifier, id);
        // -1 marks the resistors as not yet computed; with r1Eff at -1, stageGain reports unity
        // gain.
        r1 = r2 = rs = r1Eff = r2Eff = -1;
        gain = freq = 0;
        vi = 1;
        vnNoise = 5e-9;
        inNoise = 1e-12;
        fMin = 100;
        fMax = 100e3;
        vnFlicker = 200;
        inFlicker = 100;
        temperature = 25;
        AbstractMap properties = getPropertySet();
        // Registers the user inputs with default text and allowed range; Gain and GainDb describe
        // the same quantity and mapValues keeps them in step.
        properties.put("Gain", new Message(3, R.string.AmpInGain, "1", 1, 1e6));
        properties.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", -60, 120));
        properties.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e12));
    }

    /**
     * Gain realised by the effective resistors, R2/R1 + 1, so R1 = 1k and R2 = 9.1k give 10.1; a
     * non-positive R1, including the -1 sentinel, is treated as a follower with gain 1 and is
     * never divided by.
     */
    private double stageGain() {
        return (r1Eff <= 0) ? 1 : (r2Eff / r1Eff + 1);
    }

    /**
     * Static and returns a fresh list on each call, so listChildren can append labels without
     * changing what later calls get.
     */
    static ArrayList baseShapes() {
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(250, 175, Shape.opAmpFlipped, "U1", 40, -10, 40, -100));
        shapes.add(new CompositeShape(125, 150, Shape.resistorHorizontal, "Rs", 0, 20, 0, -35));
        shapes.add(new CompositeShape(200, 25, Shape.resistorVertical, "R1", 20, -20, 20, -40));
        shapes.add(new CompositeShape(325, 50, Shape.resistorHorizontal, "R2", 0, -35, 0, -55));
        shapes.add(new CompositeShape(200, -50, Shape.ground));
        shapes.add(new Line(new float[]{0, 100}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{200, 200, 300}, new float[]{100, 50, 50}));
        shapes.add(new Line(new float[]{400, 400, 475}, new float[]{50, 150, 150}));
        shapes.add(new Junction(200, 50));
        shapes.add(new Junction(400, 125));
        return shapes;
    }

    /**
     * Delegates to the inherited multiplyAll with the target gain, the frequency and a factor of
     * 100; findProperty, listProperties and listElements show it, and getCircuit gives it to the
     * op-amp stamp.
     */
    private double gainBandwidth() {
        return multiplyAll(gain, freq, 100);
    }

    /**
     * Formats the realised gain as a plain ratio together with its dB value, for the "G" row.
     */
    private String gainLabel() {
        double estimatedGain = stageGain();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatScientific(estimatedGain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(estimatedGain)));
    }

    /**
     * Ratio of voltage to current noise density; with the defaults 5e-9 / 1e-12 gives 5000 ohms,
     * and a zero current noise yields 0 instead of dividing by zero.
     */
    private double noiseResistance() {
        return (inNoise != 0) ? (vnNoise / inNoise) : 0;
    }

    // resistor, current and voltage noise at the output, integrated from fMin to fMax
    private double outputNoise() {
        // noiseSum adds Rs thermal noise scaled by the gain to R2 thermal noise; below, white
        // terms are weighted by the band width and flicker terms by ln(fMax/fMin).
        double estimatedGain = stageGain();
        double voltageNoise = UnitFormatter.thermalNoiseVoltageSquared(r2Eff, temperature);
        double signalNoise = UnitFormatter.thermalNoiseVoltageSquared(rs, temperature);
        double noiseSum = signalNoise * estimatedGain + voltageNoise;
        // With the defaults fMin = 100 and fMax = 100e3 this is 99900 × π/2 ≈ 156,920 and the log
        // term is ln(1000) ≈ 6.91, so a vnFlicker of 200 adds about 1,382 to the voltage-noise
        // band.
        double inhiMinusInlo = (fMax - fMin) * (Math.PI / 2);
        double inhiDivInlo = Math.log(fMax / fMin);
        return Math.sqrt((inhiMinusInlo * estimatedGain * noiseSum) +
                (inNoise * inNoise * (r2Eff * r2Eff + rs * rs * estimatedGain * estimatedGain) * (inhiMinusInlo + inFlicker * inhiDivInlo)) +
                (vnNoise * vnNoise * estimatedGain * estimatedGain * (inhiMinusInlo + vnFlicker * inhiDivInlo)));
    }

    /**
     * Same three contributions as outputNoise but with no band or flicker factor, giving a
     * per-root-hertz density rather than an integrated voltage; listProperties shows it as Vndo.
     */
    private double inputNoise() {
        double estimatedGain = stageGain();
        double voltageNoise = UnitFormatter.thermalNoiseVoltageSquared(r2Eff, temperature);
        double signalNoise = UnitFormatter.thermalNoiseVoltageSquared(rs, temperature);
        double noiseSum = signalNoise * estimatedGain + voltageNoise;
        return Math.sqrt((noiseSum * estimatedGain) +
                (inNoise * inNoise * (r2Eff * r2Eff + rs * rs * estimatedGain * estimatedGain)) +
                (vnNoise * vnNoise * estimatedGain * estimatedGain));
    }

    @Override
    public final void simulate(int type, String[] valueString, double[] eSeries, double[] ampValues, double[] frequency) throws CalcException {
        // Only the gain tuning output is handled; any other type leaves the fields untouched.
        if (type != R.string.TuneLblGain) {
            return;
        }
        try {
            // R1 is taken as typed, and R2 becomes both its requested and effective value.
            r1Eff = r1 = UnitFormatter.parseValue(valueString[0]);
            double r2new = UnitFormatter.parseValue(valueString[1]);
            double rsnew = r2new;
            r2 = rsnew;
            r2Eff = rsnew;
            // Rs follows the computeAll rule: R1 parallel R2 when gain > 1, so R1 = 1000 and R2 =
            // 9000 give 900, otherwise R2 itself.
            if (gain > 1) {
                rsnew = r1 * rsnew / (r1 + rsnew);
            }
            rs = rsnew;
        } catch (NumberFormatException ex) {
            // Parse failures reach the caller as CalcException, the only checked failure this
            // interface declares.
            throw new CalcException(ex.getMessage());
        }
    }

    @Override
    public final Simulation.Sweep getCircuit() {
        // Netlist: the sweep source sits between nodes 1 and 2 with node 1 grounded, R1 joins
        // nodes 1 and 3, R2 joins nodes 3 and 4, and the voltmeter reads node 4 against node 1,
        // where op-amp terminal 2 also connects.
        ArrayList circuit = new ArrayList();
        circuit.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        circuit.add(new OpAmp(gainBandwidth()).setNode(2, 4).setNode(1, 2).setNode(0, 3));
        circuit.add(Resistor2.create(r1Eff).setNode(0, 1).setNode(1, 3));
        circuit.add(Resistor2.create(r2Eff).setNode(0, 3).setNode(1, 4));
        circuit.add(new Ground().setNode(0, 1));
        circuit.add(new Voltmeter().setNode(0, 1).setNode(1, 4));
        // The sweep is built around the loaded frequency.
        return Simulation.Sweep.createFrequencySweep(circuit, freq);
    }

    @Override
    public final Component findProperty(String name, boolean hover) {
        // Resolves one schematic name to a Component, or null for names not listed; Vo is
        // recomputed from vi and the realised gain on each call.
        String message;
        switch (name) {
            case "Rs":
                return new Component(this, name, 1, rs, rs);
            case "R1":
                return new Component(this, name, 1, r1, r1Eff);
            case "R2":
                return new Component(this, name, 1, r2, r2Eff);
            case "U1":
                message = TheApp.loadString(R.string.LblOA);
                Component e = new Component(this, name, 47, message);
                // The gain-bandwidth detail is added only for the full view, not for hover.
                if (!hover)
                    e.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
                return e;
            case "Vi":
                return new Component(this, name, -11, vi, vi);
            case "Vo":
                double vo = vi * stageGain();
                return new Component(this, name, -11, vo, vo);
            case "Vn":
                return new Component(this, name, -21, vnNoise, vnNoise);
            case "In":
                return new Component(this, name, -22, inNoise, inNoise);
            case "Fmin":
                return new Component(this, name, -18, fMin, fMin);
            case "Fmax":
                return new Component(this, name, -18, fMax, fMax);
            case "VnF":
                return new Component(this, name, -18, vnFlicker, vnFlicker);
            case "InF":
                return new Component(this, name, -18, inFlicker, inFlicker);
            case "T":
                return new Component(this, name, -15, temperature, temperature);
        }
        return null;
    }

    @Override
    public final ArrayList listProperties(boolean hover) {
        // Builds every row in display order; the names match the labels placed by listChildren,
        // and derived rows (G, Vo, NR, Vndo, Vno) are recomputed from the current fields each
        // call.
        ArrayList values = new ArrayList();
        values.add(new Component(this, "R1", 1, r1, r1Eff));
        values.add(new Component(this, "R2", 1, r2, r2Eff));
        values.add(new Component(this, "Rs", 1, rs, rs));
        String value = TheApp.loadString(R.string.LblOA);
        Component e = new Component(this, "U1", 47, value);
        if (!hover)
            e.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        values.add(e);
        value = gainLabel();
        values.add(new Component(this, "G", -49, value));
        value = UnitFormatter.formatVolt(vi);
        values.add(new Component(this, "Vi", -49, value));
        value = UnitFormatter.formatVolt(vi * stageGain());
        values.add(new Component(this, "Vo", -49, value));
        value = TheApp.formatString(R.string.AmpSchInVdn1, UnitFormatter.formatVoltPerHertz(vnNoise));
        values.add(new Component(this, "Vn", -49, value));
        value = TheApp.formatString(R.string.AmpSchInIdn1, UnitFormatter.formatAmpereHertz(inNoise));
        values.add(new Component(this, "In", -49, value));
        value = TheApp.formatString(R.string.AmpSchNR1, UnitFormatter.formatResistance(noiseResistance()));
        values.add(new Component(this, "NR", -49, value));
        value = TheApp.formatString(R.string.AmpSchInVnF1, UnitFormatter.formatHertz(vnFlicker));
        values.add(new Component(this, "VnF", -49, value));
        value = TheApp.formatString(R.string.AmpSchInInF1, UnitFormatter.formatHertz(inFlicker));
        values.add(new Component(this, "InF", -49, value));
        value = TheApp.formatString(R.string.AmpSchFmin1, UnitFormatter.formatHertz(fMin));
        values.add(new Component(this, "Fmin", -49, value));
        value = TheApp.formatString(R.string.AmpSchFmax1, UnitFormatter.formatHertz(fMax));
        values.add(new Component(this, "Fmax", -49, value));
        value = TheApp.formatString(R.string.AmpSchT1, UnitFormatter.formatSignedUnitC(temperature));
        values.add(new Component(this, "T", -49, value));
        value = TheApp.formatString(R.string.AmpSchVdn1, UnitFormatter.formatVoltPerHertz(inputNoise()));
        values.add(new Component(this, "Vndo", -49, value));
        double voltage = outputNoise();
        // Output noise is shown both in volts and in dBu.
        value = TheApp.formatString(R.string.AmpSchVn2, UnitFormatter.formatVolt(voltage), UnitFormatter.formatDbu(UnitFormatter.voltsToDbm(voltage)));
        values.add(new Component(this, "Vno", -49, value));
        return values;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{new float[]{1, 1},
                new float[]{1},
        };
    }

    @Override
    public final ArrayList listElements(boolean hover) {
        // Short summary of realised gain, with the gain-bandwidth line only when not hovering.
        ArrayList elements = new ArrayList();
        double estimatedGain = stageGain();
        elements.add(new StringPair(TheApp.loadString(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(estimatedGain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(estimatedGain)))));
        if (!hover) {
            elements.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));
        }
        return elements;
    }

    @Override
    public final ArrayList listChildren(boolean hover) {
        ArrayList values = baseShapes();
        values.add(new TextLabel("G", 100, -125));
        values.add(new TextLabel("Vi", 0, 160));
        values.add(new TextLabel("Vo", 475, 160, 1));
        // Thin tertiary-colour box drawn around the column of noise labels below the schematic.
        values.add(new Line(Shape.colorTertiary, 0.1f, new float[]{10, 10, 470, 470, 10}, new float[]{190, 450, 450, 190, 190}));
        values.add(new TextLabel("Vno", 20, 200));
        values.add(new TextLabel("Fmax", 20, 225));
        values.add(new TextLabel("Fmin", 20, 250));
        values.add(new TextLabel("Vndo", 20, 275));
        values.add(new TextLabel("T", 20, 300));
        values.add(new TextLabel("NR", 20, 325));
        values.add(new TextLabel("InF", 20, 350));
        values.add(new TextLabel("In", 20, 375));
        values.add(new TextLabel("VnF", 20, 400));
        values.add(new TextLabel("Vn", 20, 425));
        return values;
    }

    @Override
    public final void computeAll(double[] stdSeries, double[] ampValues, double[] frequency) {
        // Without a series the exact solution is used with R1 fixed at 1k: gain 10 gives R2 = 9000
        // and Rs = 900 × ... that is 9000 × 1000 / 10000 = 900.
        if (stdSeries == null) {
            r1 = 1e3;
            r2 = (gain - 1) * 1e3;
            rs = r2 * 1e3 / (1e3 + r2);
            r1Eff = 1e3;
            r2Eff = r2;
            return;
        }
        // Reset first so that for gain ≤ 1 r1Eff stays at -1, stageGain returns 1, and Rs becomes
        // r2Eff, which is 0.
        r1 = r1Eff = -1;
        r2 = r2Eff = 0;
        if (gain > 1) {
            // closestValues searches the series using this object's evaluate and combine; only its
            // first result is used, supplying R1 and the requested and effective R2.
            Quad result = (Quad) closestValues(this, 1000, stdSeries).get(0);
            r1 = r1Eff = result.yMin;
            r2 = result.xMin;
            r2Eff = result.xMax;
        }
        // Rs is the parallel pair of effective resistors, the impedance seen from the inverting
        // node.
        rs = (gain <= 1) ? r2Eff : (r1Eff * r2Eff / (r1Eff + r2Eff));
    }

    /**
     * Validation is tiered: T, R1, Vi and Vo have their own rules, other names must be
     * non-negative, and names past the noise fields must also be strictly positive; each case
     * stores only its own field and re-derives no partner resistor.
     */
    @Override
    public final void setValue(String name, double value) throws CalcException {
        switch (name) {
            case "T":
                // -273.15 is absolute zero in Celsius, so only physical temperatures pass.
                if (value <= -273.15) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatSignedUnitC(-273.15)));
                } else {
                    temperature = value;
                    return;
                }
            case "R1":
                // Zero is refused; a negative R1 is stored and makes stageGain fall back to 1.
                if (value == 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, name, UnitFormatter.formatResistance(value)));
                } else {
                    r1 = r1Eff = value;
                    return;
                }
            case "Vi":
                vi = value;
                return;
            case "Vo":
                // Vo is stored by back-computing the input, so with a realised gain of 10.1 a Vo
                // of 5.05 sets vi to 0.5.
                vi = value / stageGain();
                return;
            default:
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
                }
                switch (name) {
                    case "R2":
                        r2 = value;
                        r2Eff = value;
                        return;
                    case "Rs":
                        rs = value;
                        return;
                    case "Vn":
                        vnNoise = value;
                        return;
                    case "In":
                        inNoise = value;
                        return;
                    case "VnF":
                        vnFlicker = value;
                        return;
                    case "InF":
                        inFlicker = value;
                        return;
                    default:
                        // Remaining names must be strictly positive, since the band edges feed a
                        // logarithm.
                        if (value <= 0) {
                            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
                        }
                        switch (name) {
                            case "Fmin":
                                // Keeps fMin below fMax so the band width and log ratio stay
                                // positive.
                                if (value >= fMax) {
                                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatHertz(fMax)));
                                } else {
                                    fMin = value;
                                    return;
                                }
                            case "Fmax":
                                if (value <= fMin) {
                                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(fMin)));
                                } else {
                                    fMax = value;
                                    return;
                                }
                        }
                }
                // A name matching no case is silently ignored once it has passed the sign checks;
                // a negative or zero value for it still throws.
                return;
        }
    }

    /**
     * Unlike setValue, setting one resistor derives the other from the target gain, rounds it to
     * the series and recomputes Rs from the effective pair; gm1 is the R2/R1 ratio the target gain
     * needs.
     */
    @Override
    public final void setSweep(String name, double value, double[] series, double[] ampValues, double[] frequency) throws CalcException {
        double gm1 = gain - 1;
        switch (name) {
            case "T":
                if (value <= -273.15) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatSignedUnitC(-273.15)));
                } else {
                    temperature = value;
                    return;
                }
            case "R1":
                // Zero is refused, as is R1 when the target gain is exactly 1.
                if (value == 0 || gain == 1) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, name, UnitFormatter.formatResistance(value)));
                }
                r1 = r1Eff = value;
                if (gain > 1) {
                    // For gain 10 and R1 = 1.2k, R2 is 10.8k before rounding to the series.
                    r2 = value * gm1;
                    r2Eff = ESeries.roundToNearest(r2, series);
                    rs = r1Eff * r2Eff / (r1Eff + r2Eff);
                }
                return;
            case "Vi":
                vi = value;
                return;
            case "Vo":
                vi = value / stageGain();
                return;
            default:
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
                }
                switch (name) {
                    case "R2":
                        r2 = value;
                        r2Eff = value;
                        if (gm1 > 0) {
                            // For gain 10 and R2 = 22k, R1 is about 2444 before rounding.
                            r1 = value / gm1;
                            r1Eff = ESeries.roundToNearest(r1, series);
                            rs = r1Eff * r2Eff / (r1Eff + r2Eff);
                        } else {
                            // At gain 1 or below there is no R1 to solve, and Rs equals R2 as in
                            // computeAll.
                            rs = value;
                        }
                        return;
                    case "Rs":
                        rs = value;
                        // A zero Rs is stored without solving the resistors.
                        if (value <= 0) {
                            return;
                        }
                        if (gm1 > 0) {
                            // Since R1 = R2/(G-1), the parallel pair is R2/G, so R2 = Rs × G; Rs =
                            // 900 at gain 10 gives R2 = 9000 and R1 = 1000.
                            r2 = value * gain;
                            r2Eff = ESeries.roundToNearest(r2, series);
                            // R1 is derived from the rounded R2 so that the pair keeps the gain as
                            // closely as the rounded R2 allows.
                            r1 = r2Eff / gm1;
                            r1Eff = ESeries.roundToNearest(r1, series);
                        } else {
                            r2 = value;
                            r2Eff = ESeries.roundToNearest(r2, series);
                        }
                        return;
                    case "Vn":
                        vnNoise = value;
                        return;
                    case "In":
                        inNoise = value;
                        return;
                    case "VnF":
                        vnFlicker = value;
                        return;
                    case "InF":
                        inFlicker = value;
                        return;
                    default:
                        if (value <= 0) {
                            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
                        }
                        switch (name) {
                            case "Fmin":
                                if (value >= fMax) {
                                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatHertz(fMax)));
                                } else {
                                    fMin = value;
                                    return;
                                }
                            case "Fmax":
                                if (value <= fMin) {
                                    throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(fMin)));
                                } else {
                                    fMax = value;
                                    return;
                                }
                        }
                }
                return;
        }
    }

    @Override
    public final void sweepAll(double[] stdSeries, double[] ampValues, double[] frequency) {
        // Rounds the requested resistors to the series while keeping the unrounded targets in r1
        // and r2.
        r1Eff = ESeries.roundToNearest(r1, stdSeries);
        r2Eff = ESeries.roundToNearest(r2, stdSeries);
    }

    @Override
    public final double evaluate(double vInput) {
        // Maps an R1 value to the R2 that gives the target gain, since gain = R2/R1 + 1; gain 10
        // and 1000 give 9000.
        return vInput * (gain - 1);
    }

    @Override
    public final void loadProperties(ParamMap prop) throws CalcException {
        // Reads the target gain and the frequency, defaulting to 100e3 when none is stored.
        gain = prop.getDouble("Gain");
        freq = prop.getDoubleOr("Freq", 100e3);
        fMax = freq;
        // The noise band spans three decades ending at the frequency, so 100k gives 100 Hz to 100
        // kHz.
        fMin = freq / 1e3;
        // Noise parameters and temperature are reset to the constructor defaults on every load,
        // discarding earlier edits.
        vnNoise = 5e-9;
        inNoise = 1e-12;
        vnFlicker = 200;
        inFlicker = 100;
        temperature = 25;
    }

    @Override
    public final double combine(double voltage, double voltage1) {
        // Relative gain error for a candidate pair, with the first argument in the role of R2 and
        // the second of R1: 9.1k and 1k at gain 10 give 10.1/10 - 1 = 0.01.
        return (voltage / voltage1 + 1) / gain - 1;
    }

    @Override
    public final Map mapValues(Object prop, Object newValue) {
        // Keeps the linear and dB gain inputs consistent: editing one returns the matching text
        // for the other, and an unrecognised property returns null.
        if (prop.equals("Gain")) {
            Map map = new HashMap();
            try {
                double value = UnitFormatter.parseValue(newValue.toString());
                // A non-positive or unparsable ratio has no dB value, so GainDb is cleared
                // instead.
                if (value > 0) {
                    value = UnitFormatter.voltageToDb(value);
                    map.put("GainDb", UnitFormatter.formatScientific(value));
                    return map;
                }
            } catch (NumberFormatException e) {
            }
            map.put("GainDb", "");
            return map;
        } else if (prop.equals("GainDb")) {
            Map map = new HashMap();
            try {
                double value = UnitFormatter.parseValue(newValue.toString());
                // Any parsable dB value maps to a ratio; unparsable text clears Gain.
                value = UnitFormatter.dbVoltageRatio(value);
                map.put("Gain", UnitFormatter.formatScientific(value));
                return map;
            } catch (NumberFormatException e) {
                map.put("Gain", "");
                return map;
            }
        }
        return null;
    }

    @Override
    public final Choice[] getOutputs() {
        // Tuning is offered only when gain exceeds 1, with R1 as the adjusted value and columns
        // for R1, R2 and the deviation; otherwise there are no outputs.
        if (gain > 1) {
            return new Choice[]{new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                    TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                    "R1", UnitFormatter.formatResistance(r1Eff), OhmUnit.values(), new String[]{"R1", "R2", TheApp.loadString(R.string.TuneHdrDev)})};
        }
        return null;
    }

    @Override
    public final void runSweep(int type, double tolerance, double[] stdSeries, double[] ampValues, double[] frequency, Solver.Listener listener) {
        if (type != R.string.TuneLblGain)
            return;
        // Only gain tuning runs; the shared reporter is given the tolerance and ten times it, and
        // formats values as resistances.
        CircuitElement.reportEvaluated(listener, this, tolerance, tolerance * 10, UnitFormatter::formatResistance, stdSeries);
    }
}
