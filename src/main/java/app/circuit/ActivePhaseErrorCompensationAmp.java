/*
 * Sizes the resistors of a two- or three-op-amp amplifier from a target gain: it derives R1–R6 and
 * the source resistor Rs, rounds them to a standard series, and feeds the results to the
 * schematic, parts-list and tuning views. loadProperties must run first, because gain and order
 * drive every formula. computeAll then builds a starting design, sweepAll rounds it, and setSweep
 * or simulate recompute the dependent values when one resistor is fixed. Every view reads the same
 * shared primary/secondary fields. Order 2 mirrors the first stage into R3/R4, while order 3 adds
 * U3 with R5/R6 and golden-ratio stage ratios.
 */
package app.circuit;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Mapping;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class ActivePhaseErrorCompensationAmp extends CircuitElement implements Mapping, Solver {
    /**
     * φ ≈ 1.618. The order-3 stage ratios φ(G−1)+(φ−1) and (φ−1)(G−1)−1/(φ+1) are built from it.
     */
    private static final double goldenRatio = (Math.sqrt(5.0d) + 1.0d) / 2.0d;
    /**
     * Allowed values for the Order property; index 0 (order 2) is the default.
     */
    private static final Integer[] orderOptions = {2, 3};
    private static final Integer defaultOrder = orderOptions[0];
    /**
     * Target voltage gain G as a ratio, set by loadProperties. G−1 is the R1/R2 ratio that every
     * formula starts from.
     */
    private double gain = 0.0d;
    private int order = defaultOrder.intValue();
    /**
     * The 100 kHz default matches the Freq property's "100k" default and the fallback in
     * loadProperties.
     */
    private double frequency = 100000.0d;
    /**
     * Primary fields hold each resistor's exact computed or entered value, and secondary fields
     * hold the value shown after series rounding. −1 marks a value not yet computed, and
     * computeAll resets R5/R6 to it before every run.
     */
    private double r1Primary = -1.0d;
    private double r2Primary = -1.0d;
    private double r3Primary = -1.0d;
    private double r4Primary = -1.0d;
    private double r5Primary = -1.0d;
    private double r6Primary = -1.0d;
    /**
     * Rs has no rounded variant: it holds R1∥R2 or the value entered, so one field fills both
     * columns.
     */
    private double rsValue = -1.0d;
    private double r1Secondary = -1.0d;
    private double r2Secondary = -1.0d;
    private double r3Secondary = -1.0d;
    private double r4Secondary = -1.0d;
    private double r5Secondary = -1.0d;
    private double r6Secondary = -1.0d;

    /**
     * Registers the four user inputs. Gain and GainDb describe the same quantity, and mapValues
     * keeps them in step.
     */
    ActivePhaseErrorCompensationAmp(int setIndex) {
        super(AmplifierType.ActivePhaseErrorCompensation, setIndex);
        AbstractMap _props = getPropertySet();
        _props.put("Gain", new Message(3, R.string.AmpInGain, "10", 10.0d, 1000000.0d));
        _props.put("GainDb", new Message(3, R.string.AmpInGainDb, "20", 20.0d, 120.0d));
        _props.put("Order", new Message(5, R.string.AmpInOrder, defaultOrder, orderOptions));
        _props.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0d, 1.0E12d));
    }

    /**
     * Minimum op-amp gain-bandwidth reported for U1–U3. It combines gain, frequency and a factor
     * of 10 through CircuitElement.multiplyAll.
     */
    private double gainBandwidthProduct() {
        return CircuitElement.multiplyAll(this.gain, this.frequency, 10.0d);
    }

    /**
     * Text for the schematic "G" label. It uses the achieved noise gain, not the target, so it
     * reflects rounded resistor values.
     */
    private String gainLabel() {
        double ng = noiseGain();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatScientific(ng), UnitFormatter.formatDb(UnitFormatter.voltageToDb(ng)));
    }

    /**
     * Static order-2 layout: U1, U2, Rs, R1–R4, two grounds, wires, junctions and the G label.
     * AmplifierType uses it as the preview, and listChildren uses it for any order other than 3.
     */
    static ArrayList buildComponents() {
        ArrayList result = new ArrayList();
        result.add(new CompositeShape(200.0f, 175.0f, Shape.opAmpFlipped, "U1", 40.0f, -10.0f, 40.0f, -100.0f));
        result.add(new CompositeShape(75.0f, 150.0f, Shape.resistorHorizontal, "Rs", 0.0f, 20.0f, 0.0f, -35.0f));
        result.add(new CompositeShape(350.0f, 100.0f, Shape.resistorVertical, "R1", 20.0f, -20.0f, 20.0f, -40.0f));
        result.add(new CompositeShape(350.0f, 0.0f, Shape.resistorVertical, "R2", 20.0f, 0.0f, 20.0f, -20.0f));
        result.add(new CompositeShape(450.0f, 50.0f, Shape.opAmpFlipped, "U2", 40.0f, -10.0f, 40.0f, -100.0f));
        result.add(new CompositeShape(600.0f, -50.0f, Shape.resistorVertical, "R3", 20.0f, -20.0f, 20.0f, -40.0f));
        result.add(new CompositeShape(600.0f, -150.0f, Shape.resistorVertical, "R4", 20.0f, -20.0f, 20.0f, -40.0f));
        result.add(new CompositeShape(350.0f, -75.0f, Shape.ground));
        result.add(new CompositeShape(600.0f, -225.0f, Shape.ground));
        result.add(new Line(new float[]{0.0f, 50.0f}, new float[]{150.0f, 150.0f}));
        result.add(new Line(new float[]{150.0f, 150.0f, 600.0f}, new float[]{100.0f, -125.0f, -125.0f}));
        result.add(new Line(new float[]{350.0f, 350.0f, 700.0f}, new float[]{125.0f, 150.0f, 150.0f}));
        result.add(new Line(new float[]{350.0f, 400.0f}, new float[]{25.0f, 25.0f}));
        result.add(new Line(new float[]{400.0f, 400.0f}, new float[]{-25.0f, -125.0f}));
        result.add(new Line(new float[]{600.0f, 600.0f}, new float[]{0.0f, -25.0f}));
        result.add(new Junction(350.0f, 125.0f));
        result.add(new Junction(350.0f, 25.0f));
        result.add(new Junction(400.0f, -125.0f));
        result.add(new Junction(600.0f, -125.0f));
        result.add(new TextLabel("G", 100.0f, -175.0f));
        return result;
    }

    /**
     * Achieved gain 1 + R1/R2 from the secondary values; e.g. R1 = 910 and R2 = 100 give 10.1.
     */
    private double noiseGain() {
        return (this.r1Secondary + this.r2Secondary) / this.r2Secondary;
    }

    /**
     * Two-way conversion between Gain (a ratio) and GainDb. Editing one returns a map holding the
     * other's new text, and any other key returns null.
     */
    @Override
    public final Map mapValues(Object changedKey, Object changedValue) {
        if (changedKey.equals("Gain")) {
            Map result = new HashMap();
            try {
                double gainRatio = UnitFormatter.parseValue(changedValue.toString());
                // A non-positive ratio has no decibel value, so the dB field is cleared;
                // unparseable text is cleared the same way in the catch below.
                if (gainRatio <= 0.0d) {
                    result.put("GainDb", "");
                } else {
                    String gainStr = UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gainRatio));
                    result.put("GainDb", gainStr);
                }
            } catch (NumberFormatException e) {
                result.put("GainDb", "");
            }
            return result;
        }
        if (!changedKey.equals("GainDb")) {
            return null;
        }
        Map result2 = new HashMap();
        try {
            // Converts the dB text back to a voltage ratio. Unparseable text clears Gain instead
            // of throwing.
            double dbVal = UnitFormatter.parseValue(changedValue.toString());
            double ratio = UnitFormatter.dbVoltageRatio(dbVal);
            String gainStr2 = UnitFormatter.formatScientific(ratio);
            result2.put("Gain", gainStr2);
        } catch (NumberFormatException e2) {
            result2.put("Gain", "");
        }
        return result2;
    }

    @Override
    public final Choice[] getOutputs() {
        // Single tuning target: the gain, shown as ratio and dB, with R2 as the editable
        // resistance and table columns R2, R1 and deviation.
        return new Choice[]{new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(this.gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(this.gain))), "R2", UnitFormatter.formatResistance(this.r2Secondary), OhmUnit.values(), new String[]{"R2", "R1", TheApp.loadString(R.string.TuneHdrDev)})};
    }

    @Override
    public final void simulate(int index, String[] inputs, double[] series, double[] tolValues, double[] priceValues) throws CalcException {
        // Only the gain target exists, so any other index is ignored.
        if (index != R.string.TuneLblGain) {
            return;
        }
        try {
            // inputs[0] is R2 and inputs[1] is R1. Each is stored as both primary and secondary,
            // because the tuned values are taken as final parts.
            double r2Val = UnitFormatter.parseValue(inputs[0]);
            this.r2Primary = r2Val;
            this.r2Secondary = r2Val;
            double r1Val = UnitFormatter.parseValue(inputs[1]);
            this.r1Primary = r1Val;
            this.r1Secondary = r1Val;
            // In order 2 the second stage repeats the first, so R3/R4 follow R1/R2; order 3 leaves
            // R3–R6 untouched.
            if (this.order == 2) {
                this.r3Primary = r1Val;
                this.r3Secondary = r1Val;
                this.r4Primary = this.r2Primary;
                this.r4Secondary = this.r2Primary;
            }
            double d = this.r2Primary;
            // Rs = R1·R2/(R1+R2), the parallel value; e.g. 900 and 100 give 90.
            this.rsValue = (r1Val * d) / (r1Val + d);
        } catch (NumberFormatException e) {
            // Parse failures are rethrown as CalcException with the parser's message.
            throw new CalcException(e.getMessage());
        }
    }

    @Override
    public final void runSweep(int index, double value, double[] series, double[] tolValues, double[] priceValues, Solver.Listener listener) {
        if (index != R.string.TuneLblGain) {
            return;
        }
        // Passes the swept value and ten times that value, with the resistance formatter, to
        // CircuitElement.reportEvaluated, which reports through listener.
        CircuitElement.reportEvaluated(listener, this, value, 10.0d * value, UnitFormatter::formatResistance, series);
    }

    @Override
    public final ArrayList listElements(boolean forCircuit) {
        ArrayList result = new ArrayList();
        double ng = noiseGain();
        result.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(ng), UnitFormatter.formatDb(UnitFormatter.voltageToDb(ng)))));
        // GBW is added only to the non-circuit list; the achieved gain is always listed.
        if (!forCircuit) {
            result.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidthProduct())));
        }
        return result;
    }

    @Override
    public final ArrayList listChildren(boolean forCircuit) {
        // Order 3 draws the extra stage U3 with R5/R6 and a third ground. It extends the top and
        // bottom wires to x = 650 and 950 and moves the R4 label; every other order falls back to
        // buildComponents.
        if (this.order == 3) {
            ArrayList result = new ArrayList();
            result.add(new CompositeShape(200.0f, 175.0f, Shape.opAmpFlipped, "U1", 40.0f, -10.0f, 40.0f, -100.0f));
            result.add(new CompositeShape(75.0f, 150.0f, Shape.resistorHorizontal, "Rs", 0.0f, 20.0f, 0.0f, -35.0f));
            result.add(new CompositeShape(350.0f, 100.0f, Shape.resistorVertical, "R1", 20.0f, -20.0f, 20.0f, -40.0f));
            result.add(new CompositeShape(350.0f, 0.0f, Shape.resistorVertical, "R2", 20.0f, 0.0f, 20.0f, -20.0f));
            result.add(new CompositeShape(450.0f, 50.0f, Shape.opAmpFlipped, "U2", 40.0f, -10.0f, 40.0f, -100.0f));
            result.add(new CompositeShape(600.0f, -50.0f, Shape.resistorVertical, "R3", 20.0f, -20.0f, 20.0f, -40.0f));
            result.add(new CompositeShape(600.0f, -150.0f, Shape.resistorVertical, "R4", 20.0f, 0.0f, 20.0f, -20.0f));
            result.add(new CompositeShape(700.0f, -100.0f, Shape.opAmpFlipped, "U3", 40.0f, -10.0f, 40.0f, -100.0f));
            result.add(new CompositeShape(850.0f, -200.0f, Shape.resistorVertical, "R5", 20.0f, -20.0f, 20.0f, -40.0f));
            result.add(new CompositeShape(850.0f, -300.0f, Shape.resistorVertical, "R6", 20.0f, -20.0f, 20.0f, -40.0f));
            result.add(new CompositeShape(350.0f, -75.0f, Shape.ground));
            result.add(new CompositeShape(600.0f, -225.0f, Shape.ground));
            result.add(new CompositeShape(850.0f, -375.0f, Shape.ground));
            result.add(new Line(new float[]{0.0f, 50.0f}, new float[]{150.0f, 150.0f}));
            result.add(new Line(new float[]{150.0f, 150.0f, 650.0f}, new float[]{100.0f, -125.0f, -125.0f}));
            result.add(new Line(new float[]{350.0f, 350.0f, 950.0f}, new float[]{125.0f, 150.0f, 150.0f}));
            result.add(new Line(new float[]{350.0f, 400.0f}, new float[]{25.0f, 25.0f}));
            result.add(new Line(new float[]{400.0f, 400.0f, 850.0f}, new float[]{-25.0f, -275.0f, -275.0f}));
            result.add(new Line(new float[]{600.0f, 600.0f}, new float[]{0.0f, -25.0f}));
            result.add(new Line(new float[]{650.0f, 650.0f}, new float[]{-175.0f, -275.0f}));
            result.add(new Line(new float[]{850.0f, 850.0f}, new float[]{-150.0f, -175.0f}));
            result.add(new Junction(350.0f, 125.0f));
            result.add(new Junction(350.0f, 25.0f));
            result.add(new Junction(600.0f, -125.0f));
            result.add(new Junction(650.0f, -275.0f));
            result.add(new Junction(850.0f, -275.0f));
            result.add(new TextLabel("G", 100.0f, -175.0f));
            return result;
        }
        return buildComponents();
    }

    @Override
    public final Component findProperty(String key, boolean forCircuit) {
        // Looks up one part by its schematic label, and unknown keys give null. R5, R6 and U3 are
        // answered whatever the order; resistors carry primary and secondary values, and the
        // op-amps share one GBW detail.
        switch (key) {
            case "R1":
                return new Component(this, key, 1, this.r1Primary, this.r1Secondary);
            case "R2":
                return new Component(this, key, 1, this.r2Primary, this.r2Secondary);
            case "R3":
                return new Component(this, key, 1, this.r3Primary, this.r3Secondary);
            case "R4":
                return new Component(this, key, 1, this.r4Primary, this.r4Secondary);
            case "R5":
                return new Component(this, key, 1, this.r5Primary, this.r5Secondary);
            case "R6":
                return new Component(this, key, 1, this.r6Primary, this.r6Secondary);
            case "Rs":
                return new Component(this, key, 1, this.rsValue, this.rsValue);
            case "U1":
            case "U2":
            case "U3": {
                return new Component(this, key, 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidthProduct()));
            }
            default:
                return null;
        }
    }

    @Override
    public final ArrayList listProperties(boolean forCircuit) {
        ArrayList<Component> result = new ArrayList<>();
        result.add(new Component(this, "R1", 1, this.r1Primary, this.r1Secondary));
        result.add(new Component(this, "R2", 1, this.r2Primary, this.r2Secondary));
        result.add(new Component(this, "R3", 1, this.r3Primary, this.r3Secondary));
        result.add(new Component(this, "R4", 1, this.r4Primary, this.r4Secondary));
        // R5, R6 and U3 are listed only for order 3, unlike findProperty.
        if (this.order > 2) {
            result.add(new Component(this, "R5", 1, this.r5Primary, this.r5Secondary));
            result.add(new Component(this, "R6", 1, this.r6Primary, this.r6Secondary));
        }
        result.add(new Component(this, "Rs", 1, this.rsValue, this.rsValue));
        // The GBW text is formatted once and shared by every op-amp entry.
        String value = UnitFormatter.formatHertz(gainBandwidthProduct());
        result.add(new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), value));
        result.add(new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), value));
        if (this.order > 2) {
            result.add(new Component(this, "U3", 47, TheApp.loadString(R.string.LblOA)).addDetail(TheApp.loadString(R.string.ICMinGBW), value));
        }
        // G carries the gain label text under code −49 rather than a resistance.
        result.add(new Component(this, "G", -49, gainLabel()));
        return result;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{new float[]{1.0f, 1.0f}, new float[]{1.0f}, new float[]{1.0f}};
    }

    @Override
    public final double combine(double mainVal, double altVal) {
        // Relative gain error of a candidate pair: mainVal/altVal is R1/R2, giving ((R1/R2)+1)/G −
        // 1. For example, R1 = 910, R2 = 100 and G = 10 give 0.01.
        return (((mainVal / altVal) + 1.0d) / this.gain) - 1.0d;
    }

    @Override
    public final double evaluate(double secondary) {
        // Ideal R1 for a given R2: R2·(G−1); e.g. R2 = 100 at G = 10 gives 900.
        return secondary * (this.gain - 1.0d);
    }

    @Override
    public final void sweepAll(double[] series, double[] tolValues, double[] priceValues) {
        // Each secondary is replaced by its primary rounded to the nearest series value,
        // overwriting any earlier secondary.
        this.r1Secondary = ESeries.roundToNearest(this.r1Primary, series);
        this.r2Secondary = ESeries.roundToNearest(this.r2Primary, series);
        this.r3Secondary = ESeries.roundToNearest(this.r3Primary, series);
        this.r4Secondary = ESeries.roundToNearest(this.r4Primary, series);
        this.r5Secondary = ESeries.roundToNearest(this.r5Primary, series);
        this.r6Secondary = ESeries.roundToNearest(this.r6Primary, series);
    }

    @Override
    public final void setValue(String key, double primaryValue) throws CalcException {
        // Every key is rejected with CalcException; setSweep is the method here that accepts a
        // fixed resistor value.
        throw new CalcException();
    }

    @Override
    public final void setSweep(String key, double primaryValue, double[] series, double[] tolValues, double[] priceValues) throws CalcException {
        // Negatives always fail. Rs may still be zero, while every other key must be strictly
        // positive (checked below).
        if (primaryValue < 0.0d) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
        }
        // G − 1 is the R1/R2 ratio, and for order 2 also R3/R4.
        double primaryNoiseGain = this.gain - 1.0d;
        if (!key.equals("Rs")) {
            if (primaryValue <= 0.0d) {
                throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
            }
            // Each case fixes one resistor at primaryValue and derives its partner from the gain,
            // rounding only the derived value. Unknown keys return without change.
            switch (key) {
                case "R1": {
                    this.r1Primary = primaryValue;
                    this.r1Secondary = primaryValue;
                    // For example, G = 10 and R1 = 1000 give R2 = 111.1 before rounding. Rs uses
                    // the rounded R2, so it matches the parts actually placed.
                    this.r2Primary = primaryValue / primaryNoiseGain;
                    double r2Val = ESeries.roundToNearest(this.r2Primary, series);
                    this.r2Secondary = r2Val;
                    double r1Val = this.r1Secondary;
                    this.rsValue = (r1Val * r2Val) / (r1Val + r2Val);
                    // Order 3 keeps its own R3/R4 ratio, so only order 2 mirrors R1/R2 into the
                    // second stage.
                    if (this.order != 2) {
                        return;
                    }
                    this.r3Primary = primaryValue;
                    this.r3Secondary = primaryValue;
                    this.r4Primary = this.r2Primary;
                    this.r4Secondary = r2Val;
                    return;
                }
                case "R2": {
                    this.r2Primary = primaryValue;
                    this.r2Secondary = primaryValue;
                    // For example, G = 10 and R2 = 100 give R1 = 900, which is then rounded.
                    this.r1Primary = primaryNoiseGain * primaryValue;
                    double r1Val = ESeries.roundToNearest(this.r1Primary, series);
                    this.r1Secondary = r1Val;
                    double r2Val = this.r2Secondary;
                    this.rsValue = (r1Val * r2Val) / (r2Val + r1Val);
                    if (this.order != 2) {
                        return;
                    }
                    this.r4Primary = primaryValue;
                    this.r4Secondary = primaryValue;
                    this.r3Primary = this.r1Primary;
                    this.r3Secondary = r1Val;
                    return;
                }
                case "R3":
                    this.r3Primary = primaryValue;
                    this.r3Secondary = primaryValue;
                    // In order 2 R3/R4 share the R1/R2 ratio, so fixing R3 also sets R1 = R3, R2 =
                    // R4 and Rs, keeping both stages identical.
                    if (this.order != 3) {
                        this.r4Primary = primaryValue / primaryNoiseGain;
                        double r4Val = ESeries.roundToNearest(this.r4Primary, series);
                        this.r4Secondary = r4Val;
                        this.r1Primary = primaryValue;
                        this.r1Secondary = primaryValue;
                        this.r2Primary = this.r4Primary;
                        this.r2Secondary = r4Val;
                        this.rsValue = (primaryValue * r4Val) / (primaryValue + r4Val);
                    } else {
                        // Order 3 uses the ratio φ(G−1)+(φ−1) instead. At G = 10 that is about
                        // 15.18, so R3 = 1518 gives R4 ≈ 100.
                        this.r4Primary = primaryValue / ((primaryNoiseGain * goldenRatio) + (goldenRatio - 1.0d));
                        this.r4Secondary = ESeries.roundToNearest(this.r4Primary, series);
                    }
                    return;
                case "R4":
                    // Mirror of the R3 case. R3 = R4·(G−1) for order 2, also copied to R1/R2 and
                    // Rs; for order 3, R3 is R4 times the golden-ratio factor.
                    if (this.order != 3) {
                        this.r4Primary = primaryValue;
                        this.r4Secondary = primaryValue;
                        this.r3Primary = primaryNoiseGain * primaryValue;
                        double r3Val = ESeries.roundToNearest(this.r3Primary, series);
                        this.r3Secondary = r3Val;
                        this.r2Primary = primaryValue;
                        this.r2Secondary = primaryValue;
                        this.r1Primary = this.r3Primary;
                        this.r1Secondary = r3Val;
                        this.rsValue = (r3Val * primaryValue) / (r3Val + primaryValue);
                    } else {
                        this.r4Primary = primaryValue;
                        this.r4Secondary = primaryValue;
                        this.r3Primary = primaryValue * ((primaryNoiseGain * goldenRatio) + (goldenRatio - 1.0d));
                        this.r3Secondary = ESeries.roundToNearest(this.r3Primary, series);
                    }
                    return;
                case "R5":
                    this.r5Primary = primaryValue;
                    this.r5Secondary = primaryValue;
                    // The R5/R6 ratio (φ−1)(G−1) − 1/(φ+1) is about 5.18 at G = 10. It is positive
                    // only when G exceeds φ.
                    this.r6Primary = primaryValue / (((goldenRatio - 1.0d) * primaryNoiseGain) - (1.0d / (goldenRatio + 1.0d)));
                    this.r6Secondary = ESeries.roundToNearest(this.r6Primary, series);
                    return;
                case "R6":
                    this.r6Primary = primaryValue;
                    this.r6Secondary = primaryValue;
                    // Inverse of the R5 case: R5 is R6 times the same factor.
                    this.r5Primary = primaryValue * (((goldenRatio - 1.0d) * primaryNoiseGain) - (1.0d / (goldenRatio + 1.0d)));
                    this.r5Secondary = ESeries.roundToNearest(this.r5Primary, series);
                    return;
                default:
                    return;
            }
        }
        // Since R1 = (G−1)·R2, R1∥R2 = R1/G, so R1 = Rs·G. For example, Rs = 90 and G = 10 give R1
        // = 900, and then R2 = 100 from the rounded R1.
        this.rsValue = primaryValue;
        // A zero Rs is stored alone and leaves every resistor unchanged.
        if (primaryValue > 0.0d) {
            this.r1Primary = primaryValue * this.gain;
            this.r1Secondary = ESeries.roundToNearest(this.r1Primary, series);
            this.r2Primary = this.r1Secondary / primaryNoiseGain;
            this.r2Secondary = ESeries.roundToNearest(this.r2Primary, series);
            // Only order 2 copies into R3/R4; order 3's R3–R6 are not recomputed from Rs.
            if (this.order == 2) {
                this.r3Primary = this.r1Primary;
                this.r3Secondary = this.r1Secondary;
                this.r4Primary = this.r2Primary;
                this.r4Secondary = this.r2Secondary;
            }
        }
    }

    @Override
    public final void computeAll(double[] series, double[] tolValues, double[] absTol) {
        // Starting design anchored at R2 = 100. R5/R6 are reset to −1 first, so order 2 leaves
        // them unset.
        this.r5Primary = -1.0d;
        this.r5Secondary = -1.0d;
        this.r6Primary = -1.0d;
        this.r6Secondary = -1.0d;
        double primaryNoiseGain = this.gain - 1.0d;
        this.r2Primary = 100.0d;
        // With no series (null), ideal values are used directly and each secondary equals its
        // primary.
        if (series == null) {
            // For example, G = 10 gives R1 = 900 and Rs = 90. Order 3 also gives R3 ≈ 1518 and R5
            // ≈ 518, with R4 = R6 = 100.
            this.r1Primary = 100.0d * primaryNoiseGain;
            if (this.order == 3) {
                this.r3Primary = 100.0d * ((goldenRatio * primaryNoiseGain) + (goldenRatio - 1.0d));
                this.r4Primary = 100.0d;
                this.r5Primary = 100.0d * ((primaryNoiseGain * (goldenRatio - 1.0d)) - (1.0d / (goldenRatio + 1.0d)));
                this.r6Primary = 100.0d;
            } else {
                this.r3Primary = this.r1Primary;
                this.r4Primary = 100.0d;
            }
            this.r1Secondary = this.r1Primary;
            this.r2Secondary = this.r2Primary;
            this.r3Secondary = this.r3Primary;
            this.r4Secondary = this.r4Primary;
            this.r5Secondary = this.r5Primary;
            this.r6Secondary = this.r6Primary;
            // Rs is R1 in parallel with R2
            this.rsValue = (this.r1Secondary * this.r2Secondary) / (this.r1Secondary + this.r2Secondary);
            return;
        }
        // The first entry from closestRatios is taken as the chosen pair. yMin is the lower
        // resistor, used for both its values; xMin and xMax become the upper resistor's primary
        // and secondary.
        Quad result = (Quad) CircuitElement.closestRatios(primaryNoiseGain, 100.0d, series).get(0);
        this.r2Secondary = result.yMin;
        this.r2Primary = this.r2Secondary;
        this.r1Primary = result.xMin;
        this.r1Secondary = result.xMax;
        if (this.order == 3) {
            // The same search is run for the two golden-ratio stage ratios, each anchored at 100.
            Quad resG = (Quad) CircuitElement.closestRatios((primaryNoiseGain * goldenRatio) + (goldenRatio - 1.0d), 100.0d, series).get(0);
            this.r4Primary = resG.yMin;
            this.r4Secondary = this.r4Primary;
            this.r3Primary = resG.xMin;
            this.r3Secondary = resG.xMax;
            Quad resGAM1 = (Quad) CircuitElement.closestRatios((primaryNoiseGain * (goldenRatio - 1.0d)) - (1.0d / (goldenRatio + 1.0d)), 100.0d, series).get(0);
            this.r6Primary = resGAM1.yMin;
            this.r6Secondary = this.r6Primary;
            this.r5Primary = resGAM1.xMin;
            this.r5Secondary = resGAM1.xMax;
        } else {
            // Order 2 mirrors the first stage; the R3/R4 secondaries are filled only by sweepAll
            // below.
            this.r3Primary = this.r1Primary;
            this.r4Primary = this.r2Secondary;
        }
        // Rs is taken from the closestRatios secondaries before sweepAll re-rounds every primary.
        this.rsValue = (this.r1Secondary * this.r2Secondary) / (this.r1Secondary + this.r2Secondary);
        sweepAll(series, tolValues, absTol);
    }

    @Override
    public final void loadProperties(ParamMap props) throws CalcException {
        // Must run before computeAll or setSweep. Order is read raw and cast to Integer, matching
        // the Integer options registered in the constructor; Freq falls back to 100000.
        this.gain = props.getDouble("Gain");
        this.order = ((Integer) props.getRaw("Order")).intValue();
        this.frequency = props.getDoubleOr("Freq", 100000.0d);
    }
}
