/*
 * Sizes an active-clamp forward converter from an input voltage range, output voltage and current,
 * frequency, duty limit and ripple fractions, and reports part values, stresses, waveforms, a
 * schematic and a loop response. The constructor registers the inputs, loadProperties reads them,
 * and computeAll derives the turns ratio and inductances before recalculateAll solves the highest
 * and lowest input voltage and keeps the larger stress of the two. Each solveOperatingPoint call
 * overwrites one shared set of per-point fields that updateMaxima and the waveform builders read,
 * so they must run right after it. setSweep edits one value and recomputes what depends on it.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;
import math.Complex;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Inputs, sized parts, two-corner maxima and the last operating point all live in mutable fields
 * of one instance. The listing, waveform and response methods read whatever earlier calls left
 * behind. Those values are only filled in once loadProperties and then computeAll have run; before
 * that every field is still 0.
 */
final class ForwardActiveClampConverter extends CircuitElement implements ComponentModel, ParameterModel {

    /**
     * Localized winding names, loaded once when the class initializes. They serve both as entries
     * of getNames and as the keys createParameter matches. They are runtime strings, not
     * compile-time constants, so they cannot be switch cases.
     */
    private static final String primaryLabel = TheApp.loadString(R.string.LblTrPr);
    private static final String secondaryLabel = TheApp.loadString(R.string.LblTrSec);

    /**
     * Topology choice. It switches between the two clamp-voltage formulas, the two maxVds rules,
     * the two schematics and the FET type reported for Q2.
     */
    private enum SideType {
        LowSide(R.string.PwrConvInForwardACLo), HiSide(R.string.PwrConvInForwardACHi);
        private final String label;

        /**
         * Returns the resource string resolved in the constructor, so converting a constant to
         * text yields its localized label rather than its Java name.
         */
        @Override
        public final String toString() {
            return this.label;
        }

        SideType(int id) {
            this.label = TheApp.loadString(id);
        }
    }
    /**
     * Replaced in loadProperties by the object stored under the "ACT" key.
     */
    private SideType side = SideType.LowSide;
    /**
     * Design inputs as read by loadProperties, in volts, amperes and hertz. The three percentage
     * inputs are already divided by 100 into the ...Ratio fields.
     */
    private double vinMin = 0.0;
    private double vinMax = 0.0;
    private double vout = 0.0;
    private double iout = 0.0;
    private double fsw = 0.0;
    private double dImagRatio = 0.0;
    private double dImaxRatio = 0.0;
    private double dcRatio = 0.0;
    /**
     * Forward drop used for both D1 and D2. It stays 0 until loadProperties picks a default. After
     * that only setSweep changes it.
     */
    private double diodeDrop = 0.0;
    /**
     * Ripple voltage targets in volts. Each is tied to its capacitor, so setting either one in
     * setSweep recomputes the other.
     */
    private double inputRipple = 0.0;
    private double outputRipple = 0.0;
    /**
     * Frequency used for the output-impedance and load-step figures. computeAll sets it to the
     * stability crossover, and setSweep can set it directly.
     */
    private double zc = 0.0;
    /**
     * Turns ratio fixed by computeAll. setSweep accepts turnsRatio only between half of this value
     * and this value.
     */
    private double turnsMax = 0.0;
    private double turnsRatio = 0.0;

    /**
     * Each ...Min field is the smallest value the sizing allows and is the lower bound setSweep
     * enforces. The paired field is the value the calculations actually use.
     */
    private double lPrimaryMin = 0.0;
    private double lPrimary = 0.0;
    private double l1Min = 0.0;
    private double l1Value = 0.0;
    private double cclpMin = 0.0;
    private double cclpValue = 0.0;
    private double cinValue = 0.0;
    private double coutValue = 0.0;
    private double esrCout = 0.0;

    /**
     * Worst cases over the two input-voltage corners, cleared and refilled by recalculateAll. The
     * ripple and input-power fields instead keep the value at each corner.
     */
    private double maxImag = 0.0;
    private double maxImagPct = 0.0;
    private double maxPrimaryRms = 0.0;
    private double maxL1Rms = 0.0;
    private double rippleAtVinMin = 0.0;
    private double ripplePctAtVinMin = 0.0;
    private double rippleAtVinMax = 0.0;
    private double ripplePctAtVinMax = 0.0;
    private double maxQ1Rms = 0.0;
    private double maxQ1Peak = 0.0;
    private double q1RippleAtMax = 0.0;
    private double maxVds = 0.0;
    private double maxD1Avg = 0.0;
    private double maxD1Rms = 0.0;
    private double maxSecondaryPeak = 0.0;
    private double maxD2Avg = 0.0;
    private double maxD2Rms = 0.0;
    private double maxD2Peak = 0.0;
    private double maxD1Power = 0.0;
    private double maxD2Power = 0.0;
    private double maxQ2Rms = 0.0;
    private double maxQ2Peak = 0.0;
    private double q2RippleAtMax = 0.0;
    private double maxClampVoltage = 0.0;
    private double maxCinRipple = 0.0;
    private double maxCoutRipple = 0.0;
    private double inputPowerAtVinMin = 0.0;
    private double inputPowerAtVinMax = 0.0;

    // results of the last solveOperatingPoint call
    private double inputPower;
    private double d1Power;
    private double d2Power;
    /**
     * Phase durations in seconds. Their sum is always one switching period, because the reset time
     * (continuous) or the idle time (discontinuous) is computed as the remainder of 1/fsw.
     */
    private double tOn;
    private double tReset;
    private double tIdle;
    private double cinCurrentStart;
    private double cinCurrentEnd;
    private double inputCurrentAvg;
    private double cinRms;
    private double primaryStart;
    private double primaryPeak;
    private double q1Rms;
    private double q1Avg;
    private double l1Rms;
    private double l1Avg;
    private double rippleCurrent;
    private double primaryRms;
    private double secondaryStart;
    private double secondaryPeak;
    private double d1Rms;
    private double d1Avg;
    private double d2Rms;
    private double d2Avg;
    /**
     * Clamp-path current samples. clampPeak is half the magnetizing current, clampStart is its
     * negative, and clampMid is the value where the reset interval ends.
     */
    private double clampStart;
    private double clampPeak;
    private double clampMid;
    private double clampRms;
    private double magPeak;
    private double magPercent;
    private double coutLow;
    private double coutHigh;
    private double coutRms;

    /**
     * Registers the nine design inputs under the same keys loadProperties reads back. Fsw is
     * entered in kHz, and DC, dImag and dImax in percent; loadProperties converts all of these.
     * The ACT entry offers every SideType constant, with LowSide preselected.
     */
    ForwardActiveClampConverter(int id) {
        super(ConverterType.ForwardActiveClampBasic, id);
        AbstractMap props = getPropertySet();
        props.put("Vinmin", new Message(3, com.garsavio.circuitcalculator.R.string.PwrInVinMin, "36", 0.1, 10000.0));
        props.put("Vinmax", new Message(3, com.garsavio.circuitcalculator.R.string.PwrInVinMax, "72", 0.1, 10000.0));
        props.put("Vout", new Message(3, com.garsavio.circuitcalculator.R.string.PwrInVout, "3.3", 0.1, 10000.0));
        props.put("Iout", new Message(3, com.garsavio.circuitcalculator.R.string.PwrInIout, "10", 0.001, 500.0));
        props.put("Fsw", new Message(3, com.garsavio.circuitcalculator.R.string.PwrConvInFswK, "250", 10.0, 10000.0));
        props.put("DC", new Message(3, com.garsavio.circuitcalculator.R.string.PwrConvInDCmax, "60", 1.0, 75.0));
        props.put("dImag", new Message(3, com.garsavio.circuitcalculator.R.string.PwrConvInImag, "5", 0.01, 50.0));
        props.put("dImax", new Message(3, com.garsavio.circuitcalculator.R.string.PwrConvInMaxDInd, "20", 1.0, 200.0));
        props.put("ACT", new Message(5, com.garsavio.circuitcalculator.R.string.PwrConvInForwardACTopology, SideType.LowSide, SideType.values()));
    }

    /**
     * Converts the raw entries. The three percentages become fractions, so a DC of 60 is stored as
     * 0.6, and an Fsw of 250 becomes 250000 Hz.
     */
    @Override
    public final void loadProperties(ParamMap map) throws CalcException {
        side = (SideType) map.getRaw("ACT");
        vinMin = map.getDouble("Vinmin");
        vinMax = map.getDouble("Vinmax");
        vout = map.getDouble("Vout");
        iout = map.getDouble("Iout");
        dImagRatio = map.getDouble("dImag") / 100.0;
        dImaxRatio = map.getDouble("dImax") / 100.0;
        dcRatio = map.getDouble("DC") / 100.0;
        fsw = map.getDouble("Fsw") * 1000.0;

        // The drop is defaulted only while it is not positive, so a value set earlier through
        // setSweep for D1 or D2 survives a reload. With Iout of 3 A or more the default is 0.05 V,
        // otherwise 0.5 V. The default Iout of 10 A therefore gives 0.05 V.
        if (diodeDrop <= 0.0) {
            diodeDrop = 0.5;
            if (iout >= 3.0)
                diodeDrop = 0.05;
        }

        // The ripple targets are taken before the min/max swap below: 1 % of the lower input
        // voltage and 1 % of Vout.
        double lo = vinMin;
        inputRipple = Math.min(lo, vinMax) * 0.01;
        outputRipple = vout * 0.01;

        // Swaps the two input limits when they were entered in reverse order, so every later
        // formula can rely on vinMin not exceeding vinMax. With the defaults of 36 V and 72 V
        // nothing changes, and the input ripple target is 0.36 V.
        double hi = vinMax;
        if (lo > hi) {
            vinMin = hi;
            vinMax = lo;
        }
    }

    /**
     * Highest input reflected to the secondary through turnsRatio. With the defaults, 72 V over
     * about 6.45 gives about 11.2 V.
     */
    private double d2ReverseVoltage() {
        return vinMax / turnsRatio;
    }

    /**
     * Same as d2ReverseVoltage, except that two diode drops are added to vinMax before dividing by
     * the turns ratio.
     */
    private double d1ReverseVoltage() {
        return (vinMax + diodeDrop + diodeDrop) / turnsRatio;
    }

    /**
     * Load resistance at which the L1 ripple at vinMax equals twice the load current, the boundary
     * used by the continuous test in solveOperatingPoint. With L1 at its sized minimum this
     * reduces to 2·Vout/(dImax·Iout), which is 3.3 Ω, or 1 A, for the defaults.
     */
    private double minLoadResistance() {
        return fsw * 2.0 * vout * l1Value * vinMax / ((vout + diodeDrop) * (vinMax - (vout + diodeDrop) * turnsRatio));
    }

    private double outputPower() {
        return vout * iout;
    }

    /**
     * Primary inductance divided by the square of the turns ratio; about 1.11 mH over 41.6 gives
     * roughly 27 µH for the defaults.
     */
    private double secondaryInductance() {
        return lPrimary / (turnsRatio * turnsRatio);
    }

    /**
     * Continuous-mode duty cycle: output voltage plus diode drop, reflected to the primary,
     * divided by the input. computeAll picks turnsRatio so this equals the DC input at vinMin. The
     * defaults give 6.45·3.35/36 = 0.6 at 36 V and 0.3 at 72 V.
     */
    private double dutyCycle(double vin) {
        return turnsRatio * (vout + diodeDrop) / vin;
    }

    /**
     * Combines the analysis fields threshold and limit with Vout, the turns ratio and L1. The
     * result feeds the current-mode ramp factor and the text built by getUnit.
     */
    private double reflectedRatio(OperatingPoint analysis) {
        return analysis.threshold * vout / (analysis.limit * turnsRatio * l1Value);
    }

    /**
     * Crossover target: the lower of fsw/12 and a quarter of the clamp resonance at vinMin. With
     * the defaults fsw/12 is about 20.8 kHz and the clamp resonance at 36 V is about 45 kHz, so
     * the result is about 11.3 kHz.
     */
    private double stabilityCrossover() {
        return Math.min(fsw / 12.0, clampFrequency(vinMin) / 4.0);
    }

    /**
     * The clamp, input and output capacitor ESR figures are each set equal to that capacitor's
     * reactance at fsw, 1/(2π·fsw·C).
     */
    private double clampCapEsr() {
        return 1.0 / (fsw * 6.283185307179586 * cclpValue);
    }

    private double inputCapEsr() {
        return 1.0 / (fsw * 6.283185307179586 * cinValue);
    }

    // resonance of the clamp capacitor with the primary inductance
    private double clampFrequency(double vin) {
        return (1.0 - dutyCycle(vin)) / (Math.sqrt(lPrimary * cclpValue) * 6.283185307179586);
    }

    /**
     * Called by recalculateAll and by setSweep for Ro, so the ESR follows each new output
     * capacitor computed there.
     */
    private double outputCapEsr() {
        return 1.0 / (fsw * 6.283185307179586 * coutValue);
    }

    // draws a zigzag line 100 units long starting at (x, y)
    private static void addZigzag(ArrayList parent, float x, float y) {
        parent.add(new Line(Shape.colorGrid, 3.0f, new float[]{x, 15.0f + x, 15.0f + x, 50.0f + x, 50.0f + x, 65.0f + x, 65.0f + x, x + 100.0f, x + 100.0f},
                new float[]{y, y, y + 12.0f, y - 12.0f, y, y, y + 12.0f, y - 12.0f, y}));
    }

    /**
     * Builds the symbol list for the HiSide layout, where Q2 is drawn as an n-channel MOSFET and
     * Cclp is placed differently than in the LowSide drawing. A new list is created on every call,
     * so callers may append to it.
     */
    private static ArrayList getHiSideSchematic() {
        ArrayList scheme = new ArrayList<>();
        scheme.add(new CompositeShape(325.0f, 50.0f, Shape.nMosfet, "Q1", -35.0f, -25.0f, 35.0f, -25.0f));

        scheme.add(new CompositeShape(300.0f, 100.0f, Shape.nMosfet, "Q2", -75.0f, -25.0f, -10.0f, -50.0f, 1));
        scheme.add(new CompositeShape(250.0f, 150.0f, Shape.opAmp, "", -30.0f, -50.0f, -50.0f, -140.0f));

        scheme.add(new CompositeShape(475.0f, 300.0f, Shape.diode, "D1", -30.0f, 5.0f, 60.0f, 25.0f, 1, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 0.0f, -35.0f, 2)
        }));
        scheme.add(new CompositeShape(525.0f, 250.0f, Shape.diodeVertical, "D2", -40.0f, -45.0f, 0.0f, -75.0f, 2, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 10.0f, -45.0f)
        }));

        scheme.add(new CompositeShape(550.0f, 300.0f, Shape.inductorHorizontal, "L1", 0.0f, 25.0f, 30.0f, 25.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0.0f, -25.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0.0f, -45.0f)
        }));

        scheme.add(new CompositeShape(50.0f, 275.0f, Shape.capacitorVertical, "Cin", -40.0f, 0.0f, 10.0f, 0.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -60.0f)
        }));
        scheme.add(new CompositeShape(175.0f, 275.0f, Shape.capacitorVertical, "Cclp", 10.0f, 0.0f, 10.0f, -40.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVmax), 10.0f, -60.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -80.0f)
        }));
        scheme.add(new CompositeShape(675.0f, 275.0f, Shape.capacitorVertical, "Cout", -50.0f, 0.0f, 10.0f, 0.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -60.0f)
        }));
        scheme.add(new CompositeShape(675.0f, 200.0f, Shape.resistorVertical, "ESRcout", 20.0f, -20.0f, 20.0f, -40.0f));

        scheme.add(new CompositeShape(375.0f, 300.0f, Shape.transformer, "T1", -40.0f, -30.0f, -15.0f, -50.0f, 1, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrmsWp), -15.0f, -70.0f, 1),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeakWp), -15.0f, -90.0f, 1)
        }));
        scheme.add(new CompositeShape(50.0f, 225.0f, Shape.ground));
        scheme.add(new CompositeShape(350.0f, 25.0f, Shape.ground));
        scheme.add(new CompositeShape(675.0f, 125.0f, Shape.chassisGround));

        scheme.add(new Line(new float[]{0, 350}, new float[]{300, 300}));
        scheme.add(new Line(new float[]{175, 175, 225, 225}, new float[]{225, 125, 125, 150}));
        scheme.add(new Line(new float[]{300, 325, 325, 350, 350}, new float[]{150, 150, 125, 125, 200}));
        scheme.add(new Line(new float[]{525, 525}, new float[]{275, 300}));
        scheme.add(new Line(new float[]{675, 775}, new float[]{300, 300}));
        scheme.add(new Line(new float[]{450, 650, 650, 675}, new float[]{200, 200, 125, 125}));

        scheme.add(new Junction(50, 300));
        scheme.add(new Junction(175, 300));
        scheme.add(new Junction(225, 125));
        scheme.add(new Junction(325, 125));
        scheme.add(new Junction(350, 125));
        scheme.add(new Junction(525, 200));
        scheme.add(new Junction(525, 300));
        scheme.add(new Junction(675, 125));
        scheme.add(new Junction(675, 300));

        return scheme;
    }

    /**
     * Same parts as the HiSide drawing, but Q2 is a p-channel MOSFET, Cclp is moved, and an extra
     * ground symbol gets its own wiring. Lines and junction dots use the same coordinate grid as
     * the symbols.
     */
    static ArrayList getLowSideSchematic() {
        ArrayList scheme = new ArrayList<>();
        scheme.add(new CompositeShape(325.0f, 50.0f, Shape.nMosfet, "Q1", -35.0f, -25.0f, -35.0f, -90.0f));
        scheme.add(new CompositeShape(200.0f, 50.0f, Shape.pMosfet, "Q2", -35.0f, -25.0f, 75.0f, -90.0f, 1));
        scheme.add(new CompositeShape(250.0f, 75.0f, Shape.opAmp, "", -30.0f, -50.0f, -50.0f, -140.0f));

        scheme.add(new CompositeShape(475.0f, 300.0f, Shape.diode, "D1", -30.0f, 5.0f, 60.0f, 25.0f, 1, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 0.0f, -35.0f, 2)
        }));
        scheme.add(new CompositeShape(525.0f, 250.0f, Shape.diodeVertical, "D2", -40.0f, -45.0f, 0.0f, -75.0f, 2, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVfrw), 10.0f, -45.0f)
        }));

        scheme.add(new CompositeShape(550.0f, 300.0f, Shape.inductorHorizontal, "L1", 0.0f, 25.0f, 30.0f, 25.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrms), 0.0f, -25.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeak), 0.0f, -45.0f)
        }));

        scheme.add(new CompositeShape(50.0f, 275.0f, Shape.capacitorVertical, "Cin", -40.0f, 0.0f, 10.0f, 0.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -60.0f)
        }));
        scheme.add(new CompositeShape(225.0f, 175.0f, Shape.capacitorVertical, "Cclp", -50.0f, 0.0f, 10.0f, 0.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICVmax), 35.0f, -20.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f)
        }));
        scheme.add(new CompositeShape(675.0f, 275.0f, Shape.capacitorVertical, "Cout", -50.0f, 0.0f, 10.0f, 0.0f, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICRippleCurrent), 10.0f, -40.0f),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICEsr), 10.0f, -60.0f)
        }));
        scheme.add(new CompositeShape(675.0f, 200.0f, Shape.resistorVertical, "ESRcout", 20.0f, -20.0f, 20.0f, -40.0f));

        scheme.add(new CompositeShape(375.0f, 300.0f, Shape.transformer, "T1", -40.0f, -30.0f, -15.0f, -50.0f, 1, new CompositeShape.PropertySpec[]{
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIrmsWp), -15.0f, -70.0f, 1),
                new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICIpeakWp), -15.0f, -90.0f, 1)
        }));
        scheme.add(new CompositeShape(50.0f, 225.0f, Shape.ground));
        scheme.add(new CompositeShape(225.0f, 25.0f, Shape.ground));
        scheme.add(new CompositeShape(350.0f, 25.0f, Shape.ground));
        scheme.add(new CompositeShape(675.0f, 125.0f, Shape.chassisGround));

        scheme.add(new Line(new float[]{0, 350}, new float[]{300, 300}));
        scheme.add(new Line(new float[]{225, 350, 350}, new float[]{200, 200, 125}));
        scheme.add(new Line(new float[]{225, 250, 250}, new float[]{125, 125, 100}));
        scheme.add(new Line(new float[]{225, 250}, new float[]{25, 25}));
        scheme.add(new Line(new float[]{525, 525}, new float[]{275, 300}));
        scheme.add(new Line(new float[]{675, 775}, new float[]{300, 300}));
        scheme.add(new Line(new float[]{450, 650, 650, 675}, new float[]{200, 200, 125, 125}));

        scheme.add(new Junction(50, 300));
        scheme.add(new Junction(225, 25));
        scheme.add(new Junction(225, 125));
        scheme.add(new Junction(350, 200));
        scheme.add(new Junction(525, 200));
        scheme.add(new Junction(525, 300));
        scheme.add(new Junction(675, 125));
        scheme.add(new Junction(675, 300));

        return scheme;
    }

    // no idle time means the L1 current never falls to zero
    private boolean isContinuous() {
        return tIdle <= 0.0;
    }

    /**
     * Folds the current operating point into the worst-case fields. The two ripple figures are
     * captured together with their reference: q1RippleAtMax is the Q1 peak-to-start span at the
     * point with the largest Q1 peak, and q2RippleAtMax is the clamp span at the point with the
     * largest Q2 RMS. D2's peak is taken from the secondary peak, the current D2 starts conducting
     * at.
     */
    private void updateMaxima() {
        maxImag = Math.max(maxImag, magPeak);
        maxImagPct = Math.max(maxImagPct, magPercent);
        maxPrimaryRms = Math.max(maxPrimaryRms, primaryRms);
        maxL1Rms = Math.max(maxL1Rms, l1Rms);
        maxQ1Rms = Math.max(maxQ1Rms, q1Rms);
        if (maxQ1Peak < primaryPeak) {
            maxQ1Peak = primaryPeak;
            q1RippleAtMax = primaryPeak - primaryStart;
        }
        maxD1Avg = Math.max(maxD1Avg, d1Avg);
        maxD1Rms = Math.max(maxD1Rms, d1Rms);
        maxSecondaryPeak = Math.max(maxSecondaryPeak, secondaryPeak);
        maxD2Avg = Math.max(maxD2Avg, d2Avg);
        maxD2Rms = Math.max(maxD2Rms, d2Rms);
        maxD2Peak = Math.max(maxD2Peak, secondaryPeak);
        maxD1Power = Math.max(maxD1Power, d1Power);
        maxD2Power = Math.max(maxD2Power, d2Power);
        if (maxQ2Rms < clampRms) {
            maxQ2Rms = clampRms;
            q2RippleAtMax = clampPeak - clampStart;
        }
        maxQ2Peak = Math.max(maxQ2Peak, clampPeak);
        maxCinRipple = Math.max(maxCinRipple, cinRms);
        maxCoutRipple = Math.max(maxCoutRipple, coutRms);
    }

    /**
     * Clears every maximum first so results from an earlier design cannot carry over, then solves
     * at vinMax and at vinMin. vinMin runs last, which leaves the per-point fields in the
     * low-input state. The capacitors depend on the maxima, so they are sized only after both
     * corners are folded in. Cclp, Cin, Cout and the output ESR are all overwritten here.
     */
    private void recalculateAll() {
        maxImag = 0.0;
        maxImagPct = 0.0;
        maxPrimaryRms = 0.0;
        maxL1Rms = 0.0;
        rippleAtVinMin = 0.0;
        ripplePctAtVinMin = 0.0;
        rippleAtVinMax = 0.0;
        ripplePctAtVinMax = 0.0;
        maxQ1Rms = 0.0;
        maxQ1Peak = 0.0;
        q1RippleAtMax = 0.0;
        maxD1Avg = 0.0;
        maxD1Rms = 0.0;
        maxSecondaryPeak = 0.0;
        maxD2Avg = 0.0;
        maxD2Rms = 0.0;
        maxD2Peak = 0.0;
        maxD1Power = 0.0;
        maxD2Power = 0.0;
        maxQ2Rms = 0.0;
        maxQ2Peak = 0.0;
        q2RippleAtMax = 0.0;
        maxCinRipple = 0.0;
        maxCoutRipple = 0.0;
        inputPowerAtVinMin = 0.0;
        inputPowerAtVinMax = 0.0;

        solveOperatingPoint(vinMax, iout);
        // Ripple as a percentage of load current. With the defaults the vinMax ripple is 2 A, 20 %
        // of 10 A, which equals the dImax input because L1 was sized for exactly this corner.
        ripplePctAtVinMax = (rippleAtVinMax = rippleCurrent) * 100.0 / iout;
        inputPowerAtVinMax = inputPower;
        updateMaxima();
        solveOperatingPoint(vinMin, iout);
        ripplePctAtVinMin = (rippleAtVinMin = rippleCurrent) * 100.0 / iout;
        inputPowerAtVinMin = inputPower;
        updateMaxima();
        // With D(vinMax) = 0.3 the off fraction is 0.7. 39.478… is (2π)², so for 250 kHz and about
        // 1.11 mH the minimum clamp capacitor comes out at roughly 1.78 nF.
        double off = 1.0 - dutyCycle(vinMax);
        // places the clamp resonance at fsw / sqrt(10)
        cclpValue = cclpMin = 10.0 * off * off / (39.47841760435743 * fsw * fsw * lPrimary);
        switch (side) {
            case LowSide: {
                // For LowSide, Q1 sees the clamp voltage itself. With the defaults that is about
                // 104.5 V at 36 V and 153.6 V at 72 V, so maxVds is about 153.7 V.
                double atMin = lowSideClampVoltage(vinMin);
                double atMax = lowSideClampVoltage(vinMax);
                maxClampVoltage = Math.max(atMin, atMax);
                maxVds = Math.max(atMin, atMax) + diodeDrop;
                break;
            }
            case HiSide: {
                // For HiSide, the clamp voltage is added to the input at the same corner before
                // taking the larger corner, then one drop is added. The defaults give 36 + 62.7
                // and 72 + 46.1 V, so maxVds is about 118.1 V.
                double atMin = hiSideClampVoltage(vinMin);
                double atMax = hiSideClampVoltage(vinMax);
                maxClampVoltage = Math.max(atMin, atMax);
                maxVds = Math.max(vinMin + atMin, vinMax + atMax) + diodeDrop;
                break;
            }
            default:
                break;
        }
        // Cin equals the largest Q1 peak current flowing for half a period divided by the
        // inputRipple target, about 9.7 µF for the defaults. Cout uses ripple/(8·fsw·ΔV) with the
        // vinMax ripple, about 30.3 µF, and its ESR then follows.
        cinValue = maxQ1Peak / (inputRipple * 2.0 * fsw);
        coutValue = rippleAtVinMax / (fsw * 8.0 * outputRipple);
        esrCout = outputCapEsr();
    }

    /**
     * Computes one steady-state point for a given input voltage and load current from the current
     * design values and stores every result in the per-point fields. It changes no design value
     * and no maximum. Currents are straight ramps between a start and a peak value. The RMS values
     * are FeedbackTuner.rampMeanSquare results multiplied by the fraction of the period each ramp
     * lasts, then square-rooted.
     */
    private void solveOperatingPoint(double vin, double iOut) {
        // The input reflected to the secondary, minus the D1 drop, is the voltage driving L1 while
        // Q1 is on.
        double reflected = vin / turnsRatio;
        double secondaryVoltage = reflected - diodeDrop;
        // doubleOut is the 2·Iout bound of the continuous test. At 72 V with the defaults the
        // ripple is 2 A against 20 A, so that point is continuous.
        double doubleOut = iOut + iOut;

        // continuous when the L1 ripple does not exceed twice the load current
        boolean continuous = (secondaryVoltage - vout) * (vout + diodeDrop) / (fsw * l1Value * (secondaryVoltage + diodeDrop)) <= doubleOut;

        double onTime;
        double resetTime;
        double idleTime;
        if (continuous) {
            // Here vd + secondaryVoltage equals vin/turnsRatio, so onTime reduces to
            // dutyCycle(vin)/fsw, e.g. 0.3/250 kHz = 1.2 µs at 72 V. The reset interval fills the
            // rest of the period.
            onTime = (vout + diodeDrop) / ((diodeDrop + secondaryVoltage) * fsw);
            resetTime = 1.0 / fsw - onTime;
            idleTime = 0.0;
        } else {
            // The on time is chosen so that the triangular L1 current averages exactly the load
            // current. The reset time then follows from volt-second balance on L1,
            // (secondaryVoltage − Vout)·tOn = (Vout + drop)·tReset, and the rest of the period is
            // idle.
            onTime = Math.sqrt(doubleOut * l1Value * ((vout + diodeDrop) / (fsw * (secondaryVoltage - vout) * (diodeDrop + secondaryVoltage))));
            resetTime = (secondaryVoltage + diodeDrop) * onTime / (vout + diodeDrop) - onTime;
            idleTime = 1.0 / fsw - onTime - resetTime;
        }

        double onFraction = onTime * fsw;
        double resetFraction = resetTime * fsw;
        // Magnetizing current rise over the on time. In continuous mode it equals
        // dImag·Iout/turnsRatio, about 0.078 A for the defaults. magCurrentPct then comes out as
        // the dImag input, 5 %, because its denominator reduces to the reflected load current
        // Iout/turnsRatio.
        double magCurrent = vin * onTime / lPrimary;
        double idleFraction = fsw * idleTime;
        double magCurrentPct = 100.0 * magCurrent / ((diodeDrop + vout) * iOut / (vin * onFraction));
        // L1 ripple during the on time: about 2 A at 72 V and about 1.14 A at 36 V with the
        // defaults.
        double ripple = (secondaryVoltage - vout) * onTime / l1Value;
        double secondaryPeakCurrent;
        double primaryStartCurrent;
        double secondaryStartCurrent;
        // In continuous mode the L1 current swings half the ripple around the load current. The
        // magnetizing ramp runs from −halfMag to +halfMag, so half of it is subtracted from the
        // primary start and added to the primary peak.
        if (continuous) {
            double halfRipple = ripple * 0.5;
            secondaryPeakCurrent = iOut + halfRipple;
            secondaryStartCurrent = iOut - halfRipple;
            primaryStartCurrent = secondaryStartCurrent / turnsRatio - magCurrent * 0.5;
        } else {
            secondaryPeakCurrent = (secondaryVoltage - vout) * onTime / l1Value;
            primaryStartCurrent = 0.0;
            secondaryStartCurrent = 0.0;
        }
        double halfMag = magCurrent * 0.5;
        // At 72 V with the defaults, the 11 A secondary peak over 6.45 gives about 1.706 A; adding
        // 0.039 A gives about 1.745 A, which becomes maxQ1Peak.
        double primaryPeakCurrent = secondaryPeakCurrent / turnsRatio + halfMag;
        double halfOn = onFraction * 0.5;
        // Average of the primary ramp over the on fraction. It is stored both as the average input
        // current and as Q1's average current.
        double inputAvg = halfOn * (primaryStartCurrent + primaryPeakCurrent);
        double q1RmsCurrent = Math.sqrt(FeedbackTuner.rampMeanSquare(primaryStartCurrent, primaryPeakCurrent) * onFraction);
        double offFraction = resetFraction + idleFraction;
        // The clamp path carries the magnetizing ramp during reset and idle. Its RMS is combined
        // with Q1's as a root-sum-square to give the primary-winding RMS.
        double clampRmsCurrent = Math.sqrt(FeedbackTuner.rampMeanSquareFromZero(magCurrent) * offFraction) * 0.5;
        double primaryRmsCurrent = Math.sqrt(q1RmsCurrent * q1RmsCurrent + clampRmsCurrent * clampRmsCurrent);
        double secondarySum = secondaryStartCurrent + secondaryPeakCurrent;
        double d1AvgCurrent = halfOn * secondarySum;
        double d1MeanSquare = FeedbackTuner.rampMeanSquare(secondaryStartCurrent, secondaryPeakCurrent) * onFraction;
        double clampStartCurrent = magCurrent * -0.5;
        double d1RmsCurrent = Math.sqrt(d1MeanSquare);
        // D2 shares D1's start and peak currents but conducts over the reset fraction. L1 carries
        // both diodes' currents, so its RMS uses the on plus reset fraction.
        double d2AvgCurrent = 0.5 * resetFraction * secondarySum;
        double d2RmsCurrent = Math.sqrt(FeedbackTuner.rampMeanSquare(secondaryStartCurrent, secondaryPeakCurrent) * resetFraction);
        double conductFraction = onFraction + resetFraction;
        double l1RmsCurrent = Math.sqrt(FeedbackTuner.rampMeanSquare(secondaryStartCurrent, secondaryPeakCurrent) * conductFraction);
        // While Q1 conducts, Cin supplies the difference between the average input current and the
        // primary ramp, so its current runs from inputAvg − start down to a negative inputAvg −
        // peak. For the rest of the period it charges at inputAvg.
        double cinEnd = inputAvg - primaryPeakCurrent;
        double cinStart = inputAvg - primaryStartCurrent;
        double cinRmsCurrent = Math.sqrt(onFraction * FeedbackTuner.rampMeanSquare(cinEnd, cinStart) + offFraction * inputAvg * inputAvg);
        // Cout takes the L1 current minus the load. While L1 conducts this is a ramp; during idle
        // it holds the start value, which in discontinuous mode is −Iout.
        double coutLowCurrent = secondaryStartCurrent - iOut;
        double coutHighCurrent = secondaryPeakCurrent - iOut;
        double coutRmsCurrent = Math.sqrt(conductFraction * FeedbackTuner.rampMeanSquare(coutLowCurrent, coutHighCurrent) + idleFraction * coutLowCurrent * coutLowCurrent);
        // Input power is the output power plus the two diode conduction losses only. At 72 V with
        // the defaults D1 averages 3 A and D2 7 A, giving 33 + 0.15 + 0.35 = 33.5 W.
        double d1Loss = diodeDrop * d1AvgCurrent;
        double d2Loss = diodeDrop * d2AvgCurrent;
        double power = vout * iOut + d1Loss + d2Loss;

        tOn = onTime;
        tReset = resetTime;
        tIdle = idleTime;
        cinCurrentEnd = cinEnd;
        inputCurrentAvg = inputAvg;
        cinRms = cinRmsCurrent;
        cinCurrentStart = cinStart;
        primaryStart = primaryStartCurrent;
        primaryPeak = primaryPeakCurrent;
        q1Rms = q1RmsCurrent;
        q1Avg = inputAvg;
        primaryRms = primaryRmsCurrent;
        secondaryStart = secondaryStartCurrent;
        secondaryPeak = secondaryPeakCurrent;
        d1Rms = d1RmsCurrent;
        d1Avg = d1AvgCurrent;
        d2Rms = d2RmsCurrent;
        d2Avg = d2AvgCurrent;
        clampStart = clampStartCurrent;
        clampPeak = halfMag;
        // Linear interpolation of the clamp ramp at the end of the reset interval. In continuous
        // mode the idle time is zero, so clampMid equals clampStart.
        clampMid = halfMag - (halfMag - clampStartCurrent) * resetTime / (resetTime + idleTime);
        clampRms = clampRmsCurrent;
        l1Rms = l1RmsCurrent;
        l1Avg = iOut;
        rippleCurrent = ripple;
        coutLow = coutLowCurrent;
        coutHigh = coutHighCurrent;
        coutRms = coutRmsCurrent;
        magPeak = magCurrent;
        magPercent = magCurrentPct;
        d1Power = d1Loss;
        d2Power = d2Loss;
        inputPower = power;
    }

    /**
     * Base clamp voltage vin/(1−D) plus a peak term that grows with the off fraction squared and
     * shrinks as Cclp·Lp·fsw² grows. With Cclp at its minimum, at 72 V this adds about 50.8 V on
     * top of 102.9 V.
     */
    private double lowSideClampVoltage(double vin) {
        double off = 1.0 - dutyCycle(vin);
        double clamp = vin / off;
        double resonance = cclpValue * 8.0 * lPrimary;
        return clamp + clamp * off * off / (resonance * fsw * fsw);
    }

    /**
     * HiSide variant: the base is vin·D/(1−D), e.g. 72·0.3/0.7 ≈ 30.9 V, plus the same peak term,
     * about 15.2 V with the defaults.
     */
    private double hiSideClampVoltage(double vin) {
        double duty = dutyCycle(vin);
        double off = 1.0 - duty;
        double clamp = vin * duty / off;
        double resonance = cclpValue * 8.0 * lPrimary;
        return clamp + clamp * off * off / (resonance * fsw * fsw);
    }

    /**
     * Caption text built from the last solved point: duty percentage, on, reset and idle
     * durations, and the period.
     */
    private String waveformLabel() {
        return TheApp.formatString(R.string.WavDCOnOffZeroPeriod5, UnitFormatter.formatPercentPlain(tOn * fsw * 100.0),
                UnitFormatter.formatSeconds(tOn), UnitFormatter.formatSeconds(tReset),
                UnitFormatter.formatSeconds(tIdle), UnitFormatter.formatSeconds(1.0 / fsw));
    }

    /**
     * Builds the 21 time points shared by every waveform. Each edge at tOn, at tOn+tReset and at
     * every period boundary appears twice, 1 ns before and 1 ns after, so straight segments
     * between points render switching steps as near-vertical jumps. The points run from 0 to just
     * before 3T + tOn, where T = tOn+tReset+tIdle is one period. Every voltage and current array
     * paired with them must hold 21 values in this order.
     */
    private double[] phaseOffsets() {
        double wave0 = tOn;
        double wave1 = tReset;
        double wave2 = tIdle;
        double wave3 = wave0 + wave1;
        double wave4 = wave2 + wave3;
        double wave5 = wave4 + wave4;
        return new double[]{0.0, 0.000000001,
                wave0 - 0.000000001, wave0 + 0.000000001,
                wave3 - 0.000000001, wave3 + 0.000000001,
                wave4 - 0.000000001, wave4 + 0.000000001,
                wave4 + wave0 - 0.000000001, wave4 + wave0 + 0.000000001,
                wave4 + wave0 + wave1 - 0.000000001, wave4 + wave0 + wave1 + 0.000000001,
                wave5 - 0.000000001, wave5 + 0.000000001,
                wave5 + wave0 - 0.000000001, wave5 + wave0 + 0.000000001,
                wave5 + wave0 + wave1 - 0.000000001, wave5 + wave0 + wave1 + 0.000000001,
                wave5 + wave4 - 0.000000001, wave5 + wave4 + 0.000000001,
                wave5 + wave4 + wave0 - 0.000000001};
    }

    /**
     * The clamp voltage alternates between its base value and the computed peak in runs of three
     * points. The current is zero while Q1 conducts, then follows the clamp ramp from clampPeak
     * through clampMid to clampStart.
     */
    private WaveformStats buildClampCurves(double vin) {
        double duty = dutyCycle(vin);
        double clampVoltage;
        switch (side) {
            case LowSide:
                clampVoltage = vin / (1.0 - duty);
                break;
            default:
                clampVoltage = vin * duty / (1.0 - duty);
                break;
        }
        double off = 1.0 - duty;
        double swing = clampVoltage * off * off;
        double resonance = cclpValue * 8.0 * lPrimary;
        double peak = swing / (resonance * fsw * fsw) + clampVoltage;
        double[] voltages = {
                clampVoltage, clampVoltage, clampVoltage, peak, peak, peak,
                clampVoltage, clampVoltage, clampVoltage, peak, peak, peak,
                clampVoltage, clampVoltage, clampVoltage, peak, peak, peak,
                clampVoltage, clampVoltage, clampVoltage};
        double[] currents = {
                0.0, 0.0, 0.0, clampPeak, clampMid, clampMid, clampStart, 0.0, 0.0,
                clampPeak, clampMid, clampMid, clampStart, 0.0, 0.0,
                clampPeak, clampMid, clampMid, clampStart, 0.0, 0.0};
        return new WaveformStats(phaseOffsets(), voltages, currents, waveformLabel(),
                WaveformStats.voltageSummary("Cclp", clampVoltage, peak),
                WaveformStats.currentSummary("Cclp", clampStart, clampPeak, clampRms, 0.0));
    }

    /**
     * Voltage stays flat at vin. The current starts each period at cinCurrentStart, ramps to
     * cinCurrentEnd while Q1 conducts, then holds at inputCurrentAvg for the rest of the period.
     */
    private WaveformStats buildCinCurves(double vin) {
        return new WaveformStats(phaseOffsets(), new double[]{
                vin, vin, vin, vin, vin, vin, vin,
                vin, vin, vin, vin, vin, vin, vin,
                vin, vin, vin, vin, vin, vin, vin,
        }, new double[]{
                cinCurrentStart, cinCurrentStart, cinCurrentEnd,
                inputCurrentAvg, inputCurrentAvg, inputCurrentAvg, inputCurrentAvg,
                cinCurrentStart, cinCurrentEnd, inputCurrentAvg, inputCurrentAvg,
                inputCurrentAvg, inputCurrentAvg, cinCurrentStart, cinCurrentEnd,
                inputCurrentAvg, inputCurrentAvg, inputCurrentAvg, inputCurrentAvg,
                cinCurrentStart, cinCurrentEnd}, waveformLabel(),
                WaveformStats.voltageSummary("Cin", vin, vin),
                WaveformStats.currentSummary("Cin", cinCurrentEnd, inputCurrentAvg, cinRms, 0.0));
    }

    /**
     * Voltage stays flat at Vout while the current ramps between coutLow and coutHigh. These
     * arrays do not depend on isContinuous, so both modes share one pattern.
     */
    private WaveformStats buildCoutCurves() {
        return new WaveformStats(phaseOffsets(), new double[]{
                vout, vout, vout, vout, vout, vout, vout,
                vout, vout, vout, vout, vout, vout, vout,
                vout, vout, vout, vout, vout, vout, vout,
        }, new double[]{
                coutLow, coutLow, coutHigh,
                coutHigh, coutLow, coutLow, coutLow,
                coutLow, coutHigh, coutHigh, coutLow,
                coutLow, coutLow, coutLow, coutHigh,
                coutHigh, coutLow, coutLow, coutLow,
                coutLow, coutHigh}, waveformLabel(),
                WaveformStats.voltageSummary("Cout", vout, vout),
                WaveformStats.currentSummary("Cout", coutLow, coutHigh, coutRms, 0.0));
    }

    /**
     * Q1's off-state voltage is the clamp voltage (LowSide) or input plus clamp voltage (HiSide),
     * plus one diode drop, which is the same rule recalculateAll uses for maxVds. The voltage is
     * zero while Q1 conducts.
     */
    private WaveformStats buildQ1Curves(double vin) {
        double wave;
        switch (side) {
            case LowSide:
                wave = lowSideClampVoltage(vin);
                break;
            default:
                wave = vin + hiSideClampVoltage(vin);
                break;
        }
        double offVoltage = wave + diodeDrop;
        return new WaveformStats(phaseOffsets(), new double[]{
                0.0, 0.0, 0.0, offVoltage, offVoltage, offVoltage, offVoltage,
                0.0, 0.0, offVoltage, offVoltage, offVoltage, offVoltage,
                0.0, 0.0, offVoltage, offVoltage, offVoltage, offVoltage,
                0.0, 0.0}, new double[]{
                primaryStart, primaryStart, primaryPeak, 0.0, 0.0, 0.0, 0.0,
                primaryStart, primaryPeak, 0.0, 0.0, 0.0, 0.0,
                primaryStart, primaryPeak, 0.0, 0.0, 0.0, 0.0,
                primaryStart, primaryPeak}, waveformLabel(),
                WaveformStats.voltageSummary("Q1", 0.0, offVoltage),
                WaveformStats.currentSummary("Q1", primaryStart, primaryPeak, q1Rms, q1Avg));
    }

    /**
     * Q2 blocks the same voltage as Q1 while Q1 conducts. It sits one diode drop below zero while
     * it carries the clamp current in the off interval.
     */
    private WaveformStats buildQ2Curves(double vin) {
        double wave0 = -diodeDrop;
        double wave1;
        switch (side) {
            case LowSide:
                wave1 = lowSideClampVoltage(vin);
                break;
            default:
                wave1 = vin + hiSideClampVoltage(vin);
                break;
        }
        double offVoltage = wave1 + diodeDrop;
        return new WaveformStats(phaseOffsets(), new double[]{
                offVoltage, offVoltage, offVoltage, wave0, wave0, wave0, wave0,
                offVoltage, offVoltage, wave0, wave0, wave0, wave0,
                offVoltage, offVoltage, wave0, wave0, wave0, wave0,
                offVoltage, offVoltage}, new double[]{
                0.0, 0.0, 0.0, clampPeak, clampMid, clampMid, clampStart, 0.0, 0.0,
                clampPeak, clampMid, clampMid, clampStart, 0.0, 0.0,
                clampPeak, clampMid, clampMid, clampStart, 0.0, 0.0}, waveformLabel(),
                WaveformStats.voltageSummary("Q2", wave0, offVoltage),
                WaveformStats.currentSummary("Q2", clampStart, clampPeak, clampRms, 0.0));
    }

    /**
     * D1 drops diodeDrop while conducting and is reverse biased by the reflected clamp voltage
     * afterwards. In discontinuous mode the idle interval adds a third level, and the lower of the
     * two reverse voltages is reported as the minimum.
     */
    private WaveformStats buildD1Curves(double vin) {
        double wave;
        switch (side) {
            case LowSide:
                wave = lowSideClampVoltage(vin);
                break;
            default:
                wave = hiSideClampVoltage(vin);
                break;
        }
        double wave1 = wave + diodeDrop;
        double wave2 = diodeDrop - wave1 / turnsRatio;
        double[] voltages;
        double[] currents;
        if (isContinuous()) {
            voltages = new double[]{
                    diodeDrop, diodeDrop, diodeDrop, wave2, wave2, wave2, wave2,
                    diodeDrop, diodeDrop, wave2, wave2, wave2, wave2,
                    diodeDrop, diodeDrop, wave2, wave2, wave2, wave2,
                    diodeDrop, diodeDrop};
            currents = new double[]{
                    secondaryStart, secondaryStart, secondaryPeak, 0.0, 0.0, 0.0, 0.0,
                    secondaryStart, secondaryPeak, 0.0, 0.0, 0.0, 0.0,
                    secondaryStart, secondaryPeak, 0.0, 0.0, 0.0, 0.0,
                    secondaryStart, secondaryPeak};
        } else {
            double idleVoltage = -(wave1 / turnsRatio + vout);
            double lowest = wave2 > idleVoltage ? idleVoltage : wave2;
            voltages = new double[]{
                    diodeDrop, diodeDrop, diodeDrop, wave2, wave2, idleVoltage, idleVoltage,
                    diodeDrop, diodeDrop, wave2, wave2, idleVoltage, idleVoltage,
                    diodeDrop, diodeDrop, wave2, wave2, idleVoltage, idleVoltage,
                    diodeDrop, diodeDrop};
            currents = new double[]{
                    0.0, 0.0, secondaryPeak, 0.0, 0.0, 0.0, 0.0,
                    0.0, secondaryPeak, 0.0, 0.0, 0.0, 0.0,
                    0.0, secondaryPeak, 0.0, 0.0, 0.0, 0.0,
                    0.0, secondaryPeak};
            wave2 = lowest;
        }
        return new WaveformStats(phaseOffsets(), voltages, currents, waveformLabel(),
                WaveformStats.voltageSummary("D1", wave2, diodeDrop),
                WaveformStats.currentSummary("D1", secondaryStart, secondaryPeak, d1Rms, d1Avg));
    }

    /**
     * D2 blocks the reflected input minus one drop while Q1 conducts and carries the falling L1
     * current during reset. In discontinuous mode it sees −Vout with zero current while idle.
     */
    private WaveformStats buildD2Curves(double vin) {
        double wave1 = diodeDrop - vin / turnsRatio;
        double[] voltages;
        double[] currents;
        if (isContinuous()) {
            voltages = new double[]{
                    wave1, wave1, wave1, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
                    wave1, wave1, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
                    wave1, wave1, diodeDrop, diodeDrop, diodeDrop, diodeDrop,
                    wave1, wave1};
            currents = new double[]{
                    0.0, 0.0, 0.0, secondaryPeak, secondaryStart, secondaryStart, secondaryStart, 0.0, 0.0,
                    secondaryPeak, secondaryStart, secondaryStart, secondaryStart, 0.0, 0.0,
                    secondaryPeak, secondaryStart, secondaryStart, secondaryStart, 0.0, 0.0};
        } else {
            double wave0 = -vout;
            voltages = new double[]{
                    wave1, wave1, wave1, diodeDrop, diodeDrop, wave0, wave0, wave1, wave1,
                    diodeDrop, diodeDrop, wave0, wave0, wave1, wave1, diodeDrop, diodeDrop,
                    wave0, wave0, wave1, wave1};
            currents = new double[]{
                    0.0, 0.0, 0.0, secondaryPeak, secondaryStart, 0.0, 0.0, 0.0, 0.0,
                    secondaryPeak, secondaryStart, 0.0, 0.0, 0.0, 0.0,
                    secondaryPeak, secondaryStart, 0.0, 0.0, 0.0, 0.0};
        }
        return new WaveformStats(phaseOffsets(), voltages, currents, waveformLabel(),
                WaveformStats.voltageSummary("D2", wave1, diodeDrop),
                WaveformStats.currentSummary("D2", secondaryStart, secondaryPeak, d2Rms, d2Avg));
    }

    /**
     * L1 sees the reflected input minus Vout and one drop while Q1 is on, and −(Vout + drop)
     * during reset. In discontinuous mode both voltage and current are zero while idle.
     */
    private WaveformStats buildL1Curves(double vin) {
        double wave0 = -(vout + diodeDrop);
        double wave1 = vin / turnsRatio + wave0;
        double[] voltages;
        double[] currents;
        if (isContinuous()) {
            voltages = new double[]{
                    wave1, wave1, wave1, wave0, wave0, wave0, wave0,
                    wave1, wave1, wave0, wave0, wave0, wave0,
                    wave1, wave1, wave0, wave0, wave0, wave0,
                    wave1, wave1};
            currents = new double[]{
                    secondaryStart, secondaryStart, secondaryPeak, secondaryPeak, secondaryStart, secondaryStart, secondaryStart,
                    secondaryStart, secondaryPeak, secondaryPeak, secondaryStart, secondaryStart, secondaryStart,
                    secondaryStart, secondaryPeak, secondaryPeak, secondaryStart, secondaryStart, secondaryStart,
                    secondaryStart, secondaryPeak};
        } else {
            voltages = new double[]{
                    wave1, wave1, wave1, wave0, wave0, 0.0, 0.0, wave1, wave1,
                    wave0, wave0, 0.0, 0.0, wave1, wave1, wave0, wave0,
                    0.0, 0.0, wave1, wave1};
            currents = new double[]{
                    0.0, 0.0, secondaryPeak, secondaryPeak, 0.0, 0.0, 0.0, 0.0, secondaryPeak, secondaryPeak, 0.0,
                    0.0, 0.0, 0.0, secondaryPeak, secondaryPeak, 0.0, 0.0, 0.0, 0.0, secondaryPeak};
        }
        return new WaveformStats(phaseOffsets(), voltages, currents, waveformLabel(),
                WaveformStats.voltageSummary("L1", wave0, wave1),
                WaveformStats.currentSummary("L1", secondaryStart, secondaryPeak, l1Rms, l1Avg));
    }

    /**
     * The primary sees vin while Q1 is on and the negative clamp voltage minus one drop
     * afterwards. Its current joins the Q1 ramp with the clamp ramp.
     */
    private WaveformStats buildPrimaryCurves(double vin) {
        double wave1;
        switch (side) {
            case LowSide:
                wave1 = lowSideClampVoltage(vin);
                break;
            default:
                wave1 = hiSideClampVoltage(vin);
                break;
        }
        double wave0 = -(wave1 + diodeDrop);
        String label = TheApp.loadString(R.string.LblTrPrShort);
        return new WaveformStats(phaseOffsets(), new double[]{
                vin, vin, vin, wave0, wave0, wave0, wave0, vin, vin,
                wave0, wave0, wave0, wave0, vin, vin, wave0, wave0,
                wave0, wave0, vin, vin
        }, new double[]{
                primaryStart, primaryStart, primaryPeak, clampPeak, clampMid, clampMid, clampStart,
                primaryStart, primaryPeak, clampPeak, clampMid, clampMid, clampStart,
                primaryStart, primaryPeak, clampPeak, clampMid, clampMid, clampStart,
                primaryStart, primaryPeak}, waveformLabel(),
                WaveformStats.voltageSummary(label, wave0, vin),
                WaveformStats.currentSummary(label, primaryStart, primaryPeak, primaryRms, q1Avg));
    }

    /**
     * The secondary voltage is the primary level divided by turnsRatio. Only the D1 current
     * appears in this winding's current array, so its summary reuses d1Rms and d1Avg.
     */
    private WaveformStats buildSecondaryCurves(double vin) {
        double wave1 = vin / turnsRatio;
        double wave0;
        switch (side) {
            case LowSide:
                wave0 = lowSideClampVoltage(vin);
                break;
            default:
                wave0 = hiSideClampVoltage(vin);
                break;
        }
        wave0 = -(wave0 + diodeDrop) / turnsRatio;
        double[] voltages = {
                wave1, wave1, wave1,
                wave0, wave0, wave0, wave0,
                wave1, wave1,
                wave0, wave0, wave0, wave0,
                wave1, wave1,
                wave0, wave0, wave0, wave0,
                wave1, wave1
        };
        double[] currents;
        if (isContinuous()) {
            currents = new double[]{
                    secondaryStart, secondaryStart, secondaryPeak, 0.0, 0.0, 0.0, 0.0,
                    secondaryStart, secondaryPeak, 0.0, 0.0, 0.0, 0.0,
                    secondaryStart, secondaryPeak, 0.0, 0.0, 0.0, 0.0,
                    secondaryStart, secondaryPeak
            };
        } else {
            currents = new double[]{
                    0.0, 0.0, secondaryPeak, 0.0, 0.0, 0.0, 0.0,
                    0.0, secondaryPeak, 0.0, 0.0, 0.0, 0.0, 0.0,
                    secondaryPeak, 0.0, 0.0, 0.0, 0.0, 0.0, secondaryPeak
            };
        }
        String label = TheApp.loadString(R.string.LblTrSecShort);
        return new WaveformStats(phaseOffsets(), voltages, currents, waveformLabel(),
                WaveformStats.voltageSummary(label, wave0, wave1),
                WaveformStats.currentSummary(label, secondaryStart, secondaryPeak, d1Rms, d1Avg));
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f}};
    }

    @Override
    public final String[] getValueLabels(OperatingPoint analysis) {
        return !analysis.enabled ? new String[]{"Fp", "Fclp"} : new String[]{"Fdp", "Fclp"};
    }

    @Override
    public final String[] getNodeNames(OperatingPoint analysis) {
        return new String[]{"Fz.esr"};
    }

    /**
     * Waveform names accepted by createParameter, with the two windings given by their localized
     * names.
     */
    @Override
    public final String[] getNames() {
        return new String[]{"Q1", "Q2", "D1", "D2", "L1", primaryLabel, secondaryLabel, "Cclp", "Cout", "Cin"};
    }

    /**
     * Full sizing from the inputs. The turns ratio makes the duty at vinMin equal the DC input,
     * T1's inductance makes the magnetizing current the dImag fraction of Iout/turnsRatio, and L1
     * makes the vinMax ripple the dImax fraction of Iout. The defaults give a ratio of about 6.45,
     * about 1.11 mH and about 4.69 µH. Any TR, T1 or L1 chosen through setSweep is replaced.
     */
    @Override
    public final void computeAll(double[] frequencies, double[] response, double[] phase) {
        double turn = dcRatio * vinMin / (vout + diodeDrop);
        turnsMax = turn;
        turnsRatio = turn;
        lPrimary = lPrimaryMin = (vout + diodeDrop) * turn * turn / (dImagRatio * fsw * iout);
        l1Value = l1Min = (vout + diodeDrop) * (vinMax - turn * (vout + diodeDrop)) / (fsw * dImaxRatio * iout * vinMax);
        recalculateAll();
        zc = stabilityCrossover();
    }

    /**
     * Passes several values to Characteristics: the crossover frequency, the gain 1/|H| that
     * brings the response magnitude to one there, three quarters of the first initial value, and
     * fsw/4 (plus fsw/2 in the enabled case).
     */
    @Override
    public final Characteristics getComponent(OperatingPoint analysis) {
        double freq = stabilityCrossover();
        double gain = 1.0 / solveStep(analysis, new double[]{freq}, new Complex[1])[0].abs();
        double factor = getInitialValues(analysis)[0] * 0.75;
        return analysis.enabled ? new Characteristics(freq, gain, factor, fsw * 0.25, factor, fsw * 0.5) :
                new Characteristics(freq, gain, factor, fsw * 0.25);
    }

    /**
     * Describes the analysed point at vinMin and Iout. The second branch also shows limit,
     * threshold as a percentage, and reflectedRatio.
     */
    @Override
    public final String getUnit(OperatingPoint analysis) {
        return analysis.enabled ? TheApp.formatString(R.string.PwrLblVMDescr4, TheApp.loadString(R.string.PwrLblCCM),
                UnitFormatter.formatVolt(vinMin), UnitFormatter.formatAmpere(iout), UnitFormatter.formatVolt(analysis.scale)) :
                TheApp.formatString(R.string.PwrLblCMDescr6, TheApp.loadString(R.string.PwrLblCCM),
                        UnitFormatter.formatVolt(vinMin), UnitFormatter.formatAmpere(iout), UnitFormatter.formatAmpere(analysis.limit),
                        UnitFormatter.formatPercentPlain(analysis.threshold * 100.0), UnitFormatter.formatVolt(reflectedRatio(analysis)));
    }

    @Override
    public final double getMinimum() {
        return iout;
    }

    @Override
    public final double getStep() {
        return vinMin;
    }

    @Override
    public final double getMaximum() {
        return vinMax;
    }

    @Override
    public final double getNominal() {
        return iout * 0.01;
    }

    @Override
    public final void sweepAll(double[] frequencies, double[] response, double[] phase) {
    }

    /**
     * Returns the dominant frequency for the chosen mode first and the clamp resonance at vinMin
     * second. When enabled, the first value is the L1–Cout resonance, about 13.4 kHz for the
     * defaults. Otherwise it is constTerm/(2π·linearTerm), built from the same coefficients
     * computeCurrentModeSpectrum uses.
     */
    @Override
    public final double[] getInitialValues(OperatingPoint analysis) {
        double vin = vinMin;
        double clampFreq = clampFrequency(vin);
        if (analysis.enabled) {
            return new double[]{1.0 / (Math.sqrt(l1Value * coutValue) * 6.283185307179586), clampFreq};
        }
        double rampSlope = (vin / turnsRatio - vout - diodeDrop) / (analysis.limit * turnsRatio * l1Value);
        double duty = dutyCycle(vin);
        double loadR = vout / iout;
        double lcTerm = l1Value * Math.PI * Math.PI;
        double rampFactor = (1.0 - duty) * reflectedRatio(analysis) / rampSlope + 0.5 - duty;
        double qTerm = rampFactor / (fsw * l1Value);
        return new double[]{1.0 / ((coutValue * loadR + 1.0 / (lcTerm * fsw * fsw) * loadR + qTerm * l1Value) * 6.283185307179586 / (qTerm * loadR + 1.0)),
                clampFreq};
    }

    /**
     * Output-capacitor ESR zero frequency. While esrCout comes from outputCapEsr it equals fsw
     * exactly, since that ESR is 1/(2π·fsw·Cout). It moves only after ESRcout or Cout is set on
     * its own through setSweep.
     */
    @Override
    public final double[] getLimits(OperatingPoint analysis) {
        return new double[]{1.0 / (coutValue * 6.283185307179586 * esrCout)};
    }

    /**
     * Fills response in place for each frequency with the voltage-mode model when analysis.enabled
     * is set and the current-mode model otherwise, then returns the same array.
     */
    @Override
    public final Complex[] solveStep(OperatingPoint analysis, double[] frequencies, Complex[] response) {
        return analysis.enabled ? computeVoltageModeSpectrum(frequencies, response, analysis) : computeCurrentModeSpectrum(frequencies, response, analysis);
    }

    /**
     * Evaluates H(s) = dcGain·(1 + s/ωz)/(constTerm + linearTerm·s + quadTerm·s² + cubicTerm·s³)
     * at s = jω, using vinMin. ωz is esrZero in rad/s. The real part of the denominator collects
     * the even powers, constTerm − ω²·quadTerm, and the imaginary part the odd ones, ω·linearTerm
     * − ω³·cubicTerm.
     */
    private Complex[] computeCurrentModeSpectrum(double[] frequencies, Complex[] response, OperatingPoint analysis) {
        double vin = vinMin;
        double senseGain = analysis.limit * turnsRatio;
        double rampSlope = (vin / turnsRatio - vout - diodeDrop) / (l1Value * senseGain);
        double duty = dutyCycle(vin);
        double esrZero = 1.0 / (coutValue * esrCout);
        double loadR = vout / iout;
        double lcTerm = l1Value * Math.PI * Math.PI;
        double samplingTerm = 1.0 / (lcTerm * fsw * fsw);
        double rampFactor = (1.0 - duty) * reflectedRatio(analysis) / rampSlope + 0.5 - duty;
        double qTerm = rampFactor / (fsw * l1Value);
        double dcGain = senseGain * loadR;
        double constTerm = qTerm * loadR + 1.0;
        double linearTerm = coutValue * loadR + samplingTerm * loadR + qTerm * l1Value;
        double quadTerm = qTerm * coutValue * l1Value * loadR + samplingTerm * l1Value;
        double cubicTerm = samplingTerm * coutValue * l1Value * loadR;
        int count = frequencies.length;
        for (int k = 0; k < count; k++) {
            // Frequencies arrive in hertz and are turned into angular frequency first. response
            // must have at least as many slots as frequencies.
            double w = frequencies[k] * 6.283185307179586;
            double w2 = w * w;
            response[k] = new Complex(dcGain, 0.0).multiply(1.0, w / esrZero).divide(constTerm - w2 * quadTerm, w * linearTerm - w * w2 * cubicTerm);
        }

        return response;
    }

    /**
     * Second-order response: gain vin/(turnsRatio·scale) times the ESR zero, over 1 − ω²·L1·Cout +
     * jω·L1/R. Here R = Vout/Iout, so the damping term is L1·Iout/Vout.
     */
    private Complex[] computeVoltageModeSpectrum(double[] frequencies, Complex[] response, OperatingPoint analysis) {
        double vin = vinMin;
        double esrZero = 1.0 / (esrCout * coutValue);
        double gain = vin / (turnsRatio * analysis.scale);
        double damping = iout * l1Value / vout;
        double lc = l1Value * coutValue;
        int count = frequencies.length;
        for (int k = 0; k < count; k++) {
            double w = frequencies[k] * 6.283185307179586;
            response[k] = new Complex(gain, gain * w / esrZero).
                    divide(1.0 - w * w * lc, w * damping);
        }

        return response;
    }

    /**
     * Every call fails; values in this model are changed through setSweep.
     */
    @Override
    public final void setValue(String name, double value) throws CalcException {
        throw new CalcException();
    }

    /**
     * Rejects zero and negative values, then applies one named value. Cases that return at once
     * touch only their own fields. L1, T1 and TR fall through to recalculateAll, which also resets
     * Cclp, Cin, Cout and ESRcout to their sized values. D1 and D2 rerun the whole sizing in
     * computeAll.
     */
    @Override
    public final void setSweep(String name, double value, double[] frequencies, double[] response, double[] phase) throws CalcException {
        if (value <= 0.0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        switch (name) {
            case "ESRcout":
                esrCout = value;
                return;
            case "D1":
            case "D2":
                // One drop is shared by both diodes and must stay below 3 V. Changing it resizes
                // the turns ratio and both inductors, since all of them depend on Vout plus the
                // drop.
                if (value >= 3.0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(3.0)));
                }
                diodeDrop = value;
                computeAll(frequencies, response, phase);
                return;
            case "L1":
                if (value < l1Min) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(l1Min)));
                }
                l1Value = value;
                break;
            case "Ri":
                // The input ripple must stay below half of vinMin, 18 V with the defaults. Cin is
                // then resized from maxQ1Peak with the same formula as recalculateAll.
                if (value >= vinMin * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vinMin * 0.5)));
                }
                inputRipple = value;
                cinValue = maxQ1Peak / (value * 2.0 * fsw);
                return;
            case "T1":
                if (value < lPrimaryMin) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(lPrimaryMin)));
                }
                lPrimary = value;
                break;
            case "Ro":
                if (value >= vout * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(vout * 0.5)));
                }
                outputRipple = value;
                coutValue = rippleAtVinMax / (fsw * 8.0 * value);
                esrCout = outputCapEsr();
                return;
            case "TR":
                // The accepted range is half the sized ratio up to the sized ratio, about 3.22 to
                // 6.45 with the defaults. The minimum inductances are recomputed for the new
                // ratio, while lPrimary and l1Value keep their current values.
                if (value < turnsMax * 0.5) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatScientific(turnsMax * 0.5)));
                }
                if (value > turnsMax) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatScientific(turnsMax)));
                }
                turnsRatio = value;
                lPrimaryMin = (vout + diodeDrop) * value * value / (dImagRatio * fsw * iout);
                l1Min = (vout + diodeDrop) * (vinMax - value * (vout + diodeDrop)) / (fsw * dImaxRatio * iout * vinMax);
                break;
            case "Vu":
            case "Zc":
                // Both names set the same frequency, which listProperties uses for the
                // output-impedance and load-step figures.
                zc = value;
                return;
            case "Cin":
                // Cin and the input ripple are two sides of one relation through maxQ1Peak;
                // setting Cin back-computes the ripple.
                cinValue = value;
                inputRipple = maxQ1Peak / (value * 2.0 * fsw);
                return;
            case "Cclp":
                // Cclp may only grow above the size that places the clamp resonance at fsw/√10.
                // Nothing else is recomputed, so maxClampVoltage and maxVds keep the values from
                // the last recalculateAll.
                if (value < cclpMin) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatFarad(cclpMin)));
                }
                cclpValue = value;
                return;
            case "Cout":
                // Back-computes the output ripple from the vinMax ripple current; esrCout keeps
                // its previous value.
                coutValue = value;
                outputRipple = rippleAtVinMax / (fsw * 8.0 * value);
                return;
            default:
                return;
        }
        recalculateAll();
    }

    /**
     * Returns one entry for a name, or null for an unknown name. Q1 and Q2 build a detailed entry
     * and leave the switch, so the ripple-at-maximum detail is appended once after it.
     */
    @Override
    public final Component findProperty(String name, boolean useDetail) {
        Component entry;
        String rippleLabel;
        double ripple;
        switch (name) {
            case "ESRcout":
                return new Component(this, name, 1, esrCout, esrCout);
            case "D1":
            case "D2":
                return new Component(this, name, -11, diodeDrop, diodeDrop);
            case "L1":
                return new Component(this, name, 8, l1Min, l1Value);
            case "Q1": {
                String type = TheApp.loadString(R.string.LblFETn);
                entry = new Component(this, name, -48, type).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(maxVds))
                        .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxQ1Rms))
                        .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxQ1Peak));
                rippleLabel = TheApp.loadString(R.string.ICIrippleAtMaxRMS);
                ripple = q1RippleAtMax;
                break;
            }
            case "Q2": {
                String type;
                // Q2 is reported as n-channel for HiSide and p-channel otherwise, matching the
                // MOSFET symbol each schematic draws.
                switch (side) {
                    case HiSide:
                        type = TheApp.loadString(R.string.LblFETn);
                        break;
                    default:
                        type = TheApp.loadString(R.string.LblFETp);
                        break;
                }
                entry = new Component(this, name, -48, type).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(maxVds))
                        .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxQ2Rms))
                        .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxQ2Peak));
                rippleLabel = TheApp.loadString(R.string.ICIrippleAtMaxRMS);
                ripple = q2RippleAtMax;
                break;
            }
            case "Ri":
                return new Component(this, name, -11, inputRipple, inputRipple);
            case "T1":
                return new Component(this, name, 8, lPrimaryMin, lPrimary);
            case "Ro":
                return new Component(this, name, -11, outputRipple, outputRipple);
            case "TR":
                return new Component(this, name, -40, turnsMax, turnsRatio);
            case "Vu":
            case "Zc":
                return new Component(this, name, TheApp.loadString(R.string.PwrLblFc), -18, zc, zc);
            case "Cin":
                return new Component(this, name, 5, cinValue, cinValue);
            case "Cclp":
                return new Component(this, name, 5, cclpMin, cclpValue);
            case "Cout":
                return new Component(this, name, 5, coutValue, coutValue);
            default:
                return null;
        }
        return entry.addDetail(rippleLabel, UnitFormatter.formatAmpere(ripple));
    }

    /**
     * Builds the full display list, one block per component or figure. Most values are the worst
     * cases from recalculateAll. Reverse voltages, ESRs, duty ranges and clamp frequencies are
     * computed on the spot from the current design values.
     */
    @Override
    public final ArrayList listProperties(boolean useDetail) {
        ArrayList res = new ArrayList<>();
        {
            String displayValue = UnitFormatter.formatVolt(maxVds) + "/" + UnitFormatter.formatAmpere(maxQ1Rms) + "/" + UnitFormatter.formatAmpere(maxQ1Peak);
            res.add(new Component(this, "Q1", 46, displayValue).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(maxVds))
                    .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxQ1Rms))
                    .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxQ1Peak))
                    .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(q1RippleAtMax)));
        }
        {
            String displayValue = UnitFormatter.formatVolt(maxVds) + "/" + UnitFormatter.formatAmpere(maxQ2Rms) + "/" + UnitFormatter.formatAmpere(maxQ2Peak);
            res.add(new Component(this, "Q2", 46, displayValue).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(maxVds))
                    .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxQ2Rms))
                    .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxQ2Peak))
                    .addDetail(TheApp.loadString(R.string.ICIrippleAtMaxRMS), UnitFormatter.formatAmpere(q2RippleAtMax)));
        }
        {
            double d1Vr = d1ReverseVoltage();
            String displayValue = UnitFormatter.formatVolt(d1Vr) + "/" + UnitFormatter.formatAmpere(maxD1Avg) + "/" + UnitFormatter.formatAmpere(maxSecondaryPeak);
            res.add(new Component(this, "D1", 43, displayValue).addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeDrop))
                    .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(d1Vr))
                    .addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(maxD1Avg))
                    .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxD1Rms))
                    .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxSecondaryPeak))
                    .addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(maxD1Power)));
        }
        {
            double d2Vr = d2ReverseVoltage();
            String displayValue = UnitFormatter.formatVolt(d2Vr) + "/" + UnitFormatter.formatAmpere(maxD2Avg) + "/" + UnitFormatter.formatAmpere(maxD2Peak);
            res.add(new Component(this, "D2", 43, displayValue).addDetail(TheApp.loadString(R.string.ICVfrw), UnitFormatter.formatVolt(diodeDrop))
                    .addDetail(TheApp.loadString(R.string.ICVrev), UnitFormatter.formatVolt(d2Vr))
                    .addDetail(TheApp.loadString(R.string.ICIavg), UnitFormatter.formatAmpere(maxD2Avg))
                    .addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxD2Rms))
                    .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxD2Peak))
                    .addDetail(TheApp.loadString(R.string.ICPwrDissipation), UnitFormatter.formatWatt(maxD2Power)));
        }
        {
            double cclpC = cclpValue;
            // The clamp capacitor carries the Q2 current, so its ripple figure reuses maxQ2Rms.
            res.add(new Component(this, "Cclp", 5, cclpC, cclpC).addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(maxClampVoltage))
                    .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(maxQ2Rms))
                    .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(clampCapEsr())));
        }
        {
            double cinC = cinValue;
            // The Cin and Cout voltage figures add half of each ripple target to the DC voltage
            // that capacitor sees, vinMax or Vout.
            res.add(new Component(this, "Cin", 5, cinC, cinC)
                    .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vinMax + inputRipple * 0.5))
                    .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(maxCinRipple))
                    .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(inputCapEsr())));
        }
        {
            double coutC = coutValue;
            res.add(new Component(this, "Cout", 5, coutC, coutC)
                    .addDetail(TheApp.loadString(R.string.ICVmax), UnitFormatter.formatVolt(vout + outputRipple * 0.5))
                    .addDetail(TheApp.loadString(R.string.ICRippleCurrent), UnitFormatter.formatAmpere(maxCoutRipple))
                    .addDetail(TheApp.loadString(R.string.ICEsr), UnitFormatter.formatResistance(esrCout)));
        }
        {
            res.add(new Component(this, "T1", 8, lPrimaryMin, lPrimary)
                    .addDetail(TheApp.loadString(R.string.ICLratios), UnitFormatter.formatScientific(turnsRatio) + ":1")
                    .addDetail(TheApp.loadString(R.string.ICLwp), UnitFormatter.formatHenryNoSpace(lPrimary))
                    .addDetail(TheApp.loadString(R.string.ICIrmsWp), UnitFormatter.formatAmpere(maxPrimaryRms))
                    .addDetail(TheApp.loadString(R.string.ICIpeakWp), UnitFormatter.formatAmpere(maxQ1Peak))
                    .addDetail(TheApp.loadString(R.string.ICLws), UnitFormatter.formatHenryNoSpace(secondaryInductance()))
                    .addDetail(TheApp.loadString(R.string.ICIrmsWs), UnitFormatter.formatAmpere(maxD1Rms))
                    .addDetail(TheApp.loadString(R.string.ICIpeakWs), UnitFormatter.formatAmpere(maxSecondaryPeak)));
        }
        {
            String displayValue = TheApp.formatString(R.string.PwrConvSchInTurnRatio1, UnitFormatter.formatScientific(turnsRatio));
            res.add(new Component(this, "TR", -49, displayValue));
        }
        {
            res.add(new Component(this, "L1", 8, l1Min, l1Value).addDetail(TheApp.loadString(R.string.ICIrms), UnitFormatter.formatAmpere(maxL1Rms))
                    .addDetail(TheApp.loadString(R.string.ICIpeak), UnitFormatter.formatAmpere(maxSecondaryPeak)));
        }
        {
            String displayValue = UnitFormatter.formatVolt(vinMin) + "…" + UnitFormatter.formatVolt(vinMax);
            res.add(new Component(this, "Vi", -49, displayValue));
        }
        {
            // Input current at each corner is input power over that corner's voltage, e.g. 33.5 W
            // / 72 V ≈ 0.47 A for the defaults.
            String displayValue = UnitFormatter.formatAmpere(inputPowerAtVinMin / vinMin) + "…" + UnitFormatter.formatAmpere(inputPowerAtVinMax / vinMax);
            res.add(new Component(this, "Ii", -49, displayValue));
        }
        {
            String displayValue = UnitFormatter.formatWatt(inputPowerAtVinMin) + "…" + UnitFormatter.formatWatt(inputPowerAtVinMax);
            res.add(new Component(this, "Pi", -49, displayValue));
        }
        {
            String displayValue = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(inputRipple));
            res.add(new Component(this, "Ri", -49, displayValue));
        }
        {
            String displayValue = UnitFormatter.formatVolt(vout);
            res.add(new Component(this, "Vo", -49, displayValue));
        }
        {
            String displayValue = UnitFormatter.formatAmpere(iout);
            res.add(new Component(this, "Io", -49, displayValue));
        }
        {
            String displayValue = UnitFormatter.formatWatt(outputPower());
            res.add(new Component(this, "Po", -49, displayValue));
        }
        {
            String displayValue = TheApp.formatString(R.string.PwrConvSchInVripple1, UnitFormatter.formatVolt(outputRipple));
            res.add(new Component(this, "Ro", -49, displayValue));
        }
        {
            // Both figures come from FeedbackTuner at frequency zc with the current Cout and its
            // ESR; Vu uses the full load current as the step.
            double fz1 = zc;
            String freqValue = UnitFormatter.formatHertz(fz1);
            String displayValue = String.format("%s @ %s", UnitFormatter.formatResistance(FeedbackTuner.outputImpedance(fz1, coutValue, esrCout)), freqValue);
            res.add(new Component(this, "Zc", -49, displayValue));
            displayValue = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolt(FeedbackTuner.loadStepDeviation(fz1, iout, coutValue, esrCout)),
                    UnitFormatter.formatAmpere(iout), freqValue);
            res.add(new Component(this, "Vu", -49, displayValue));
        }
        {
            String displayValue = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(fsw));
            res.add(new Component(this, "Fsw", -49, displayValue));
        }
        {
            String displayValue = TheApp.formatString(R.string.PwrConvSchT1, UnitFormatter.formatSeconds(1.0 / fsw));
            res.add(new Component(this, "T", -49, displayValue));
        }
        {
            // The lowest duty occurs at vinMax and the highest at vinMin; the on and off times are
            // these fractions of one period.
            double dutyMin = dutyCycle(vinMax);
            String displayValue = TheApp.formatString(R.string.PwrConvSchDCmin3, UnitFormatter.formatPercentPlain(100.0 * dutyMin),
                    UnitFormatter.formatSeconds(dutyMin / fsw), UnitFormatter.formatSeconds((1.0 - dutyMin) / fsw));
            res.add(new Component(this, "Dmin", -49, displayValue));
        }
        {
            double dutyMax = dutyCycle(vinMin);
            String displayValue = TheApp.formatString(R.string.PwrConvSchDCmax3, UnitFormatter.formatPercentPlain(100.0 * dutyMax),
                    UnitFormatter.formatSeconds(dutyMax / fsw), UnitFormatter.formatSeconds((1.0 - dutyMax) / fsw));
            res.add(new Component(this, "Dmax", -49, displayValue));
        }
        {
            // Clamp resonance at both input corners; the lower-input one is the lower frequency,
            // because the off fraction shrinks there.
            String displayValue = TheApp.formatString(R.string.PwrConvSchFclp2, UnitFormatter.formatHertz(clampFrequency(vinMin)),
                    UnitFormatter.formatHertz(clampFrequency(vinMax)));
            res.add(new Component(this, "Fclp", -49, displayValue));
        }
        {
            String displayValue = TheApp.formatString(R.string.PwrConvSchIripple4, UnitFormatter.formatAmpere(rippleAtVinMin),
                    UnitFormatter.formatAmpere(rippleAtVinMax), UnitFormatter.formatPercentPlain(ripplePctAtVinMin),
                    UnitFormatter.formatPercentPlain(ripplePctAtVinMax));
            res.add(new Component(this, "Ir", -49, displayValue));
        }
        {
            String displayValue = TheApp.formatString(R.string.PwrConvSchMaxImag2, UnitFormatter.formatAmpere(maxImag),
                    UnitFormatter.formatPercentPlain(maxImagPct));
            res.add(new Component(this, "Im", -49, displayValue));
        }
        return res;
    }

    /**
     * Summarises the duty range and the minimum load. The load is given as a resistance and its
     * current, the current below which solveOperatingPoint would take the discontinuous branch at
     * vinMax.
     */
    @Override
    public final ArrayList listElements(boolean allElements) {
        ArrayList result = new ArrayList<>();
        result.add(new StringPair(TheApp.loadString(R.string.PwrConvDuty),
                TheApp.formatString(R.string.PwrConvDutyParam2, UnitFormatter.formatScientific(dutyCycle(vinMax)), UnitFormatter.formatScientific(dutyCycle(vinMin)))));
        double loadR = minLoadResistance();
        result.add(new StringPair(TheApp.loadString(R.string.PwrConvMinLoad),
                UnitFormatter.formatResistance(loadR) + " / " + UnitFormatter.formatAmpere(vout / loadR)));
        return result;
    }

    /**
     * Starts from a new schematic for the chosen side and adds the shared decorations and text
     * labels. Every TextLabel name matches the name of a Component produced by listProperties.
     */
    @Override
    public final ArrayList listChildren(boolean useDetail) {
        ArrayList scheme;
        switch (side) {
            case HiSide:
                scheme = getHiSideSchematic();
                break;
            default:
                scheme = getLowSideSchematic();
                break;
        }
        addZigzag(scheme, 75.0f, 100.0f);
        FeedbackTuner.plotNarrowVoltageDrop(scheme, 375.0f, 125.0f);
        FeedbackTuner.plotNarrowVoltageDrop(scheme, 450.0f, 350.0f);
        FeedbackTuner.plotPulses(scheme, 500.0f, 125.0f);
        scheme.add(new Line(Shape.colorFrame, new float[]{725.0f, 775.0f}, new float[]{-10.0f, -10.0f}));
        scheme.add(new Line(Shape.colorFrame, new float[]{725.0f, 775.0f}, new float[]{-35.0f, -35.0f}));
        FeedbackTuner.plotSettling(scheme, 650.0f, -35.0f);
        scheme.add(new Line(Shape.colorTertiary, 0.1f, new float[]{365.0f, 365.0f, 545.0f, 545.0f, 365.0f},
                new float[]{75.0f, 115.0f, 115.0f, 75.0f, 75.0f}));
        scheme.add(new TextLabel("TR", 375.0f, 85.0f));
        scheme.add(new TextLabel("Vi", 0.0f, 350.0f));
        scheme.add(new TextLabel("Ii", 0.0f, 330.0f));
        scheme.add(new TextLabel("Pi", 0.0f, 310.0f));
        scheme.add(new TextLabel("Ri", 0.0f, 150.0f));
        scheme.add(new TextLabel("Vo", 675.0f, 350.0f));
        scheme.add(new TextLabel("Io", 675.0f, 330.0f));
        scheme.add(new TextLabel("Po", 675.0f, 310.0f));
        scheme.add(new TextLabel("Vu", 775.0f, 50.0f, 1));
        scheme.add(new TextLabel("Zc", 775.0f, 25.0f, 1));
        scheme.add(new TextLabel("Ro", 775.0f, 0.0f, 1));
        scheme.add(new TextLabel("Fsw", 0.0f, 25.0f));
        scheme.add(new TextLabel("T", 0.0f, 0.0f));
        scheme.add(new TextLabel("Dmin", 125.0f, -75.0f));
        scheme.add(new TextLabel("Dmax", 125.0f, -100.0f));
        scheme.add(new TextLabel("Fclp", 125.0f, -125.0f));
        scheme.add(new TextLabel("Ir", 125.0f, -150.0f));
        scheme.add(new TextLabel("Im", 125.0f, -175.0f));
        return scheme;
    }

    /**
     * Solves the requested input voltage and load current first, overwriting the per-point fields
     * but not the worst-case maxima, then builds that part's curves from them. The winding names
     * are compared with equals because they are runtime strings. Any other name yields an empty
     * WaveformStats.
     */
    @Override
    public final WaveformStats createParameter(String name, double vin, double iOut) {
        solveOperatingPoint(vin, iOut);
        switch (name) {
            case "D1":
                return buildD1Curves(vin);
            case "D2":
                return buildD2Curves(vin);
            case "L1":
                return buildL1Curves(vin);
            case "Q1":
                return buildQ1Curves(vin);
            case "Q2":
                return buildQ2Curves(vin);
            case "Cin":
                return buildCinCurves(vin);
            case "Cclp":
                return buildClampCurves(vin);
            case "Cout":
                return buildCoutCurves();
            default:
                if (primaryLabel.equals(name)) {
                    return buildPrimaryCurves(vin);
                }
                if (secondaryLabel.equals(name)) {
                    return buildSecondaryCurves(vin);
                }
                return new WaveformStats();
        }
    }
}
