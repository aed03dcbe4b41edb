/*
 * Models a non-inverting op-amp amplifier whose gain is 1 + R2/R1, with R3 set to R1 in parallel
 * with R2, and lets the user size it, tune it against E-series values and simulate its frequency
 * response. Gain and Freq come in through loadProperties and drive every derivation. computeAll,
 * simulate, setValue, setSweep and sweepAll write the shared resistor fields. The listing, lookup
 * and netlist methods only read those fields. Each resistor keeps two values: the exact computed
 * one and the one actually used, which is usually rounded to the series, and gain() and the
 * netlist are built from the used values.
 */
package app.circuit;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.Choice;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.VoltageSource;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class FloatingAmplifier extends CircuitElement implements Mapping, Solver, Simulation {
    /**
     * Exact resistor values, before any E-series rounding; -1 marks a value that has not been
     * computed yet.
     */
    private double r1Value = -1.0;
    private double r2Value = -1.0;
    private double r3Value = -1.0;

    /**
     * Values actually used for R1 and R2, often rounded to the E-series; gain() and getCircuit
     * read these rather than the exact ones.
     */
    private double r1Other = -1.0;
    private double r2Other = -1.0;
    private double gain = 0;
    private double freq = 0;
    private double inputVoltage = 1.0;

    /**
     * Registers the editable Gain, GainDb and Freq properties; the defaults of gain 1 and 0 dB
     * describe the same setting, and mapValues keeps the two in step after edits.
     */
    FloatingAmplifier(int editIndex) {
        super(AmplifierType.FloatingInAmplifier, editIndex);
        var propMap = getPropertySet();
        propMap.put("Gain", new Message(3,
                R.string.AmpInGain, "1",  1.0, 1e6));
        propMap.put("GainDb", new Message(3,
                R.string.AmpInGainDb, "0",  -60.0, 120.0));
        propMap.put("Freq", new Message(3,
                R.string.AmpInFreq, "100k", 1.0, 1e12));
    }

    /**
     * Achieved gain from the used resistors, for example R1 = 1k and R2 = 9k give 10; a
     * non-positive R1, including the initial -1, reports unity gain instead of dividing by it.
     */
    private double gain() {
        return (r1Other <= 0) ? 1 : 1 + r2Other / r1Other;
    }

    /**
     * Builds the drawn schematic: the op amp U1, R1 and R3 each above a ground symbol, R2 across
     * the top as feedback, wires and junctions, and labels for G, Vi and Vo.
     */
    static ArrayList buildParts() {
        ArrayList pList = new ArrayList();
        var amp = new CompositeShape(200, 100, Shape.opAmp, "U1",
                65, -25, TheApp.loadString(R.string.LblOA), 65, -90);
        pList.add(amp);
        pList.add(new CompositeShape(50, 0, Shape.resistorVertical, "R1",
                20, -30, 20, -50));
        pList.add(new CompositeShape(275, 150, Shape.resistorHorizontal, "R2",
                0, 20, 0, -35));
        pList.add(new CompositeShape(150, 0, Shape.resistorVertical, "R3",
                20, -30, 20, -50));

        pList.add(new CompositeShape(50, -75, Shape.ground));
        pList.add(new CompositeShape(150, -75, Shape.ground));
        pList.add(new Line(new float[]{0, 250}, new float[]{150, 150}));
        pList.add(new Line(new float[]{0, 150}, new float[]{75, 75}));
        pList.add(new Line(new float[]{50, 50}, new float[]{25, 150}));

        pList.add(new Line(new float[]{350, 350, 400}, new float[]{50, 150, 150}));
        pList.add(new Junction(50, 150));
        pList.add(new Junction(350, 150));
        pList.add(new TextLabel("G", 50, -150));
        pList.add(new TextLabel("Vi", 0, 160));
        pList.add(new TextLabel("Vo", 400, 160, 1));
        return pList;
    }

    /**
     * Minimum gain-bandwidth shown for U1 and given to the simulated op amp, derived by
     * multiplyAll from the target gain, the frequency and 100.
     */
    private double gbw() {
        return CircuitElement.multiplyAll(gain, freq, 100);
    }

    /**
     * Shows the achieved gain, not the target, both as a plain number and in dB.
     */
    private String gainStr() {
        double gainVal = gain();
        return TheApp.formatString(R.string.AmpSchGain2,
                UnitFormatter.formatScientific(gainVal),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gainVal)));
    }

    /**
     * Only the gain tuning target is handled; others holds the R1 and R2 strings picked by the
     * user, and a value that fails to parse becomes a CalcException.
     */
    @Override
    public final void simulate(int propId, String[] others, double[] freqList,
                               double[] params, double[] tempList) throws CalcException {
        if (propId == R.string.TuneLblGain) {
            try {
                r1Other = r1Value = UnitFormatter.parseValue(others[0]);
                r2Other = r2Value = UnitFormatter.parseValue(others[1]);
                // R3 follows the target gain field rather than the parsed pair: at gain 1 or below
                // it copies R2, otherwise it is R1 parallel R2.
                double r3 = r2Value;
                if (gain > 1) {
                    r3 = (r1Value * r2Value) / (r1Value + r2Value);
                }
                r3Value = r3;
            } catch (NumberFormatException exp) {
                throw new CalcException(exp.getMessage());
            }
        }
    }

    @Override
    public final Simulation.Sweep getCircuit() {
        // Netlist: the swept source sits between nodes 2 and 3, R1 runs from 1 to 3, R2 from 3 to
        // 4, the op amp connects to 2, 1 and 4, node 1 is ground, and the voltmeter reads across 1
        // and 4; R3 has no part in it.
        var simList = new ArrayList();
        simList.add(new app.stamp.Sweep().setNode(0, 2).setNode(1, 3));
        simList.add(Resistor2.create(r1Other).setNode(0, 1).setNode(1, 3));
        simList.add(Resistor2.create(r2Other).setNode(0, 3).setNode(1, 4));
        simList.add(new OpAmp(gbw()).setNode(2, 4).setNode(1, 1).setNode(0, 2));

        simList.add(new Ground().setNode(0, 1));
        simList.add(new Voltmeter().setNode(0, 1).setNode(1, 4));
        return Simulation.Sweep.createFrequencySweep(simList, freq);
    }

    @Override
    public final Component findProperty(String label, boolean scErr) {
        Component elem = null;
        double amax1, amax2;
        switch (label) {
            case "U1" -> {
                String name = TheApp.loadString(R.string.LblOA);
                elem = new Component(this, label, 47, name);
                if (!scErr) {
                    elem.addDetail(TheApp.loadString(R.string.ICMinGBW),
                            UnitFormatter.formatHertz(gbw()));
                }
            }

            case "R1" -> {
                amax1 = r1Value;
                amax2 = r1Other;
                elem = new Component(this, label, 1, amax1, amax2);
            }

            case "R2" -> {
                amax1 = r2Value;
                amax2 = r2Other;
                elem = new Component(this, label, 1, amax1, amax2);
            }

            case "R3" -> {
                amax1 = amax2 = r3Value;
                elem = new Component(this, label, 1, amax1, amax2);
            }

            case "Vi" -> {
                amax1 = amax2 = inputVoltage;
                elem = new Component(this, label, -11, amax1, amax2);
            }

            case "Vo" -> {
                // Output voltage uses the achieved gain, so 1 V in with R1 = 1k and R2 = 9k shows
                // 10 V.
                amax1 = amax2 = inputVoltage * gain();
                elem = new Component(this, label, -11, amax1, amax2);
            }
        }
        return elem;
    }

    @Override
    public final ArrayList listProperties(boolean scErr) {
        var pList = new ArrayList();
        double amax1, amax2;

        amax1 = r1Value;
        amax2 = r1Other;
        pList.add(new Component(this, "R1", 1, amax1, amax2));

        amax1 = r2Value;
        amax2 = r2Other;
        pList.add(new Component(this, "R2", 1, amax1, amax2));

        amax1 = amax2 = r3Value;
        pList.add(new Component(this, "R3", 1, amax1, amax2));

        Component elem = new Component(this, "U1",
              47, TheApp.loadString(R.string.LblOA));
        if (!scErr) {
            elem.addDetail(TheApp.loadString(R.string.ICMinGBW),
                    UnitFormatter.formatHertz(gbw()));
        }
        pList.add(elem);

        var gainStr = gainStr();
        pList.add(new Component(this, "G", -49, gainStr));

        var inStr = UnitFormatter.formatVolt(inputVoltage);
        pList.add(new Component(this, "Vi", -49, inStr));

        var outStr = UnitFormatter.formatVolt(inputVoltage * gain());
        pList.add(new Component(this, "Vo", -49, outStr));

        return pList;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][] {
                {1, 1}, {1}
        };
    }

    @Override
    public final ArrayList listElements(boolean scErr) {
        var pList = new ArrayList();
        var gainVal = gain();
        pList.add(new StringPair(TheApp.loadString(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2,
                        UnitFormatter.formatScientific(gainVal),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(gainVal)))));
        if (!scErr) {
            pList.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
                    UnitFormatter.formatHertz(gbw())));
        }
        return pList;
    }

    @Override
    public final ArrayList listChildren(boolean scErr) {
       return buildParts();
    }

    @Override
    public final void computeAll(double[] freqList, double[] eSeries, double[] params) {
        if (freqList == null) {
            r1Value = 1000;
            r1Other = 1000;
            r2Value  = (gain - 1) * 1000;
            r2Other = r2Value;
            r3Value = r1Value * r2Value / (r1Value + r2Value);
            return;
        } else {
            // Defaults hold when gain is 1 or below, so no series search is made; the -1 for R1
            // makes gain() report unity.
            r1Value = r1Other = -1;
            r2Value = r2Other = 0;
            if (gain > 1) {
                // The first entry from closestValues supplies R1 from yMin and R2 from xMin
                // (exact) and xMax (used).
                var results = CircuitElement.closestValues(this, 1000, freqList);
                Quad result = (Quad) results.get(0);
                r1Value = r1Other = result.yMin;
                r2Value = result.xMin;
                r2Other = result.xMax;
            }
            // R3 is computed from the used values, so it matches the resistors actually fitted.
            r3Value = (gain <= 1) ? r2Other : (r1Other * r2Other) / (r1Other + r2Other);
        }
    }

    @Override
    public final void setValue(String label, double value) throws CalcException {
        switch (label) {
            case "R1" -> {
                // Only zero is rejected for R1; gain() and the R3 formula both divide by it.
                if (value == 0) {
                    throw new CalcException(
                            TheApp.formatString(R.string.SchExInvalidVal2, label,
                            UnitFormatter.formatResistance(value)));
                }
                r1Other = r1Value = value;
            }
            case "R2" -> {
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            label));
                }
                r2Other = r2Value = value;
            }
            case "R3" -> {
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            label));
                }
                r3Value = value;
            }
            // Any other label only has its sign checked, and nothing is stored for it.
            case "Vi" -> inputVoltage = value;
            // Vo = Vi * gain(), as findProperty shows it, so the input is the output divided by the
            // gain.
            case "Vo" -> inputVoltage = value/gain();
            default -> {
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            label));
                }
            }
        }
    }

    @Override
    public final void setSweep(String label, double value, double[] eSeries, double[] vMin, double[] vMax)
            throws CalcException {
        switch (label) {
            case "R1" -> {
                // Gain exactly 1 needs no R1 at all, so sweeping R1 is refused there.
                if (value == 0 || gain == 1.0) {
                    throw new CalcException(
                            TheApp.formatString(R.string.SchExInvalidVal2, label,
                                    UnitFormatter.formatResistance(value)));
                }
                r1Other = r1Value = value;
                if (gain > 1) {
                    // With gain 11, R1 = 1k gives R2 = 10k before rounding.
                    r2Value = r1Value * (gain - 1);
                    r2Other = ESeries.roundToNearest(r2Value, eSeries);
                    r3Value = (r1Other * r2Other) / (r1Other + r2Other);
                }
            }

            case "R2" -> {
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            label));
                }
                r2Other = r2Value = value;
                var g = gain - 1;
                if (g > 0) {
                    // Inverse of the R1 case: with gain 11, R2 = 47k gives R1 = 4.7k, which is
                    // then rounded; R2 keeps the exact value given.
                    r1Other = r1Value = value / g;
                    r1Other = ESeries.roundToNearest(r1Other, eSeries);
                    r3Value = (r1Other * r2Other) / (r1Other + r2Other);
                } else {
                    // At unity gain R1 is left untouched, and R3 simply mirrors R2.
                    r3Value = r2Value;
                }
            }

            case "R3" -> {
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            label));
                }
                r3Value = value;
                // R3 = 0 is stored but leaves R1 and R2 unchanged.
                if (r3Value > 0) {
                    var g = gain - 1;
                    if (g > 0) {
                        // Since R2 = R1(G-1), R1 parallel R2 equals R2/G, so R2 = R3 * G; with
                        // gain 11, R3 = 909 gives R2 about 10k and R1 about 1k.
                        r2Value = value * gain;
                        r2Other = ESeries.roundToNearest(r2Value, eSeries);
                        // R1 follows from the rounded R2
                        r1Value = r2Other / g;
                        r1Other = ESeries.roundToNearest(r1Value, eSeries);
                    } else {
                        r2Value = value;
                        r2Other = ESeries.roundToNearest(r2Value, eSeries);
                    }
                }
            }

            case "Vi" -> inputVoltage = value;
            case "Vo" -> inputVoltage = value/gain();

            default -> {
                if (value < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1,
                            label));
                }
            }
        }
    }

    @Override
    public final void sweepAll(double[] eSeries, double[] vMin, double[] vMax) {
        r1Other = ESeries.roundToNearest(r1Value, eSeries);
        r2Other = ESeries.roundToNearest(r2Value, eSeries);
    }

    @Override
    public final double evaluate(double params) {
        return (gain - 1) * params;
    }

    @Override
    public final void loadProperties(ParamMap propMap) throws CalcException {
        // Gain must be present, while Freq falls back to 1e5, which matches the "100k" default.
        gain = propMap.getDouble("Gain");
        freq = propMap.getDoubleOr("Freq", 1e5);
    }

    @Override
    public final double combine(double newVal, double params) {
        return (newVal/params + 1)/gain - 1;
    }

    @Override
    public final Map mapValues(Object value, Object newVal) {
        if (value.equals("Gain")) {
            // Recompute GainDb from the new gain
            var propMap = new HashMap();
            try {
                double val = UnitFormatter.parseValue(newVal.toString());
                // A decibel value exists only for a positive gain, so zero, a negative or an
                // unparsable gain blanks GainDb.
                if (val > 0) {
                    propMap.put("GainDb",
                            UnitFormatter.formatScientific(UnitFormatter.voltageToDb(val)));
                } else {
                    propMap.put("GainDb", "");
                }
            } catch (NumberFormatException e) {
                propMap.put("GainDb", "");
            }
            return propMap;

        } else if (value.equals("GainDb")) {
            // Recompute gain from the new GainDb
            var  propMap = new HashMap();
            try {
                double val = UnitFormatter.parseValue(newVal.toString());
                propMap.put("Gain",
                        UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(val)));
            } catch (NumberFormatException e) {
                propMap.put("Gain", "");
            }
            return propMap;
        }
        return null;
    }

    @Override
    public final Choice[] getOutputs() {
        if (gain > 1.0) {
            return new Choice[] {
                new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                        TheApp.formatString(R.string.TuneTgtGain2,
                                UnitFormatter.formatScientific(gain),
                                UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                        "R1", UnitFormatter.formatResistance(r1Other),
                        OhmUnit.values(),
                        new String[] {"R1", "R2", TheApp.loadString(R.string.TuneHdrDev)})
            };
        }
        return null;
    }

    @Override
    public final void runSweep(int propId, double ratio, double[] eSeries, double[] paramScales,
                                double[] outParams, Solver.Listener callback) {
        // Reports evaluated pairs for the gain target over the decade from ratio up to ten times
        // ratio, formatting values as resistances.
        if (propId == R.string.TuneLblGain) {
            CircuitElement.reportEvaluated(callback, this, ratio, ratio*10.0,
                    UnitFormatter::formatResistance, eSeries);
        }
    }
}
