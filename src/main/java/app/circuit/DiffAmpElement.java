/*
 * Models a single op-amp differential amplifier whose four resistors come in two matched pairs, so
 * R3 always reports R1's values and R4 reports R2's, and the gain is the ratio R2/R1.
 * loadProperties reads the target gain, an optional minimum input resistance and a frequency.
 * computeAll then derives the resistor pair from those, optionally snapped to a preferred-value
 * table, and setValue, setSweep, simulate and sweepAll later change the pair. The display methods
 * turn the current pair plus the noise settings into schematic labels, readouts and noise
 * estimates, while getCircuit turns them into a netlist for a frequency sweep. computeAll and gbw
 * read gain and minRin, which stay zero until loadProperties runs.
 */
package app.circuit;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Ground;
import app.stamp.OpAmp;
import app.stamp.Resistor2;
import app.stamp.ResistorStamp;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import model.CalcException;
import model.CircuitElement;
import model.Choice;
import model.Component;
import model.ESeries;
import model.Message;
import model.OhmUnit;
import model.ParamMap;
import model.Quad;
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps two copies of each resistor: the r1Saved/r2Saved targets and the r1/r2 values that are
 * drawn, simulated and used in every gain and noise formula.
 */
final class DiffAmpElement extends CircuitElement implements Solver, Simulation {
    /**
     * Targets before rounding to a preferred series; computeAll, setSweep, setValue and simulate
     * write them, and sweepAll rounds them into r1 and r2. Both start at -1 until one of those
     * runs.
     */
    private double r1Saved = -1.0;
    private double r2Saved = -1.0;
    /**
     * Values in use; gainRatio, the noise formulas and getCircuit all read these rather than the
     * saved targets.
     */
    private double r1 = -1.0;
    private double r2 = -1.0;
    
    /**
     * Target gain from loadProperties; unlike gainRatio it does not change when resistors are
     * edited, and setSweep uses it to derive the partner resistor.
     */
    public double gain = 0.0;
    /**
     * Minimum input resistance; zero, which is also the result when "Rin" is absent, turns off the
     * sizing in computeAll and the check in setSweep.
     */
    private double minRin = 0.0;
    /**
     * Design frequency; it feeds gbw and getCircuit's sweep and becomes fMax in loadProperties.
     */
    private double freq = 0.0;
    
    /**
     * Input voltage and the noise model: op-amp voltage and current noise densities, their 1/f
     * corner frequencies, the integration band fMin..fMax and the temperature in degrees Celsius
     * used for resistor thermal noise. loadProperties resets all but vIn to these defaults.
     */
    private double vIn = 1.0;
    private double vNoise = 5.0e-9;
    private double iNoise = 1.0e-12;
    private double fMin = 100.0;
    private double fMax = 100000.0;
    private double vnCorner = 200.0;
    private double inCorner = 100.0;
    private double temperature = 25.0;
    
    /**
     * Registers the inputs that loadProperties reads (Gain, Rin, Freq) plus GainDb, which
     * mapValues keeps in step with Gain.
     */
    DiffAmpElement (int letterCode) {
        super(AmplifierType.DiffAmplifier, letterCode);
        
        var props = getPropertySet();
        props.put("Gain", new Message(3, R.string.AmpInGain, "1", 1e-3, 1e6));
        props.put("GainDb", new Message(3, R.string.AmpInGainDb, "0", -60.0, 120.0));
        props.put("Rin", new Message(3, R.string.AmpInRinMin, "10k", 1.0, 1e6));
        props.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1.0, 1e12));
    }
    
    /**
     * Actual gain magnitude from the resistors in use, e.g. r1 = 10k and r2 = 47k give 4.7; it
     * drifts from gain once rounding or editing moves the pair.
     */
    private double gainRatio () {
        return r2 / r1;
    }
    
    /**
     * Static drawing shared by listChildren: the op-amp, R1/R2 along y = 150, R3/R4 along y =
     * -150, a ground at the R4 end, wiring and three junction dots. Callers append their own
     * labels to the returned list.
     */
    static ArrayList buildSchematic () {
        var items = new ArrayList();
        items.add(new CompositeShape(250F, 50F, Shape.opAmp, "U1", 40F, -10F, 40F, -100F));
        items.add(new CompositeShape(125F, 150F, Shape.resistorHorizontal, "R1", 0F, 20F, 0F, -35F));
        items.add(new CompositeShape(225F, 150F, Shape.resistorHorizontal, "R2", 0F, 20F, 0F, -35F));
        items.add(new CompositeShape(125F, -150F, Shape.resistorHorizontal, "R3", 0F, 20F, 0F, -35F));
        items.add(new CompositeShape(225F, -150F, Shape.resistorHorizontal, "R4", 0F, 20F, 0F, -35F));
        items.add(new CompositeShape(400F, -150F, Shape.ground));
        items.add(new Line(new float[]{0F, 100F}, new float[]{150F, 150F}));
        items.add(new Line(new float[]{0F, 100F}, new float[]{-150F, -150F}));
        items.add(new Line(new float[]{200F, 200F}, new float[]{25F, 150F}));
        items.add(new Line(new float[]{200F, 200F}, new float[]{-25F, -150F}));
        items.add(new Line(new float[]{300F, 500F}, new float[]{150F, 150F}));
        items.add(new Line(new float[]{300F, 400F}, new float[]{-150F, -150F}));
        items.add(new Line(new float[]{400F, 400F}, new float[]{0F, 150F}));
        items.add(new Junction(200F, 150F));
        items.add(new Junction(200F, -150F));
        items.add(new Junction(400F, 150F));
        items.add(new TextLabel(300F, -140F, TheApp.loadString(R.string.SchVref)));
        return items;
    }
    
    /**
     * Gain-bandwidth figure handed to the OpAmp stamp and shown as the minimum GBW; multiplyAll
     * derives it from the target gain, freq and a factor of 100, so it follows gain, not the
     * rounded ratio.
     */
    private double gbw () {
        return multiplyAll(gain, freq, 100.0);
    }
    
    /**
     * Text for the "G" label: the actual ratio in scientific form and in dB.
     */
    private String gainText () {
        var g = gainRatio();
        return TheApp.formatString(R.string.AmpSchGain2,
                UnitFormatter.formatScientific(g),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)));
    }
    
    /**
     * Shows two input-resistance figures: r1·(r1+r2)/(r2+r1+r2) and r1+r2. For r1 = r2 = 10k that
     * gives 10k·20k/30k ≈ 6.67k and 20k. The first is the quantity computeAll sizes against
     * minRin.
     */
    private String rinText () {
        var r = r1 + r2;
        var diff = (r1 * r) / (r2 + r);
        return TheApp.formatString(R.string.AmpSchRin2,
                UnitFormatter.formatResistance(diff),
                UnitFormatter.formatResistance(r));
    }
    
    /**
     * Ratio in ohms; the zero test avoids dividing by a zero current noise, which setValue allows.
     * The defaults give 5e-9 / 1e-12 = 5k.
     */
    private double noiseRatio () {
        return (iNoise != 0.0) ? (vNoise / iNoise) : 0.0;
    }
    
    // Output noise integrated over fMin..fMax, including the 1/f corners of the op-amp noise sources
    private double outputNoise () {
        // nr2 = 1 + r2/r1 is the factor applied to the resistor and voltage-noise terms; for r1 =
        // 10k and r2 = 47k it is 5.7.
        var rp = r1 + r2;
        var nr2 = rp / r1;
        
        // Squared thermal noise of r2 at the current temperature, taken from UnitFormatter.
        var fa = UnitFormatter.thermalNoiseVoltageSquared(r2, temperature);
        // f1 is the flat-band width scaled by π/2, and f2 is the log span that weights the 1/f
        // parts through vnCorner and inCorner. With the loadProperties defaults at freq = 100k
        // (fMin = 100), f1 ≈ 156,922 and f2 = ln 1000 ≈ 6.91.
        var f1 = (fMax - fMin) * (Math.PI / 2.0);
        var f2 = Math.log(fMax / fMin);
        
        // The r2 thermal term plus the current-noise term iNoise²·r2²·2, whose 1/f part adds
        // inCorner·f2 to the band.
        var o = f1 * 2.0 * fa * nr2 + iNoise * iNoise * r2 * r2 * 2.0 * (inCorner * f2 + f1);
        
        // Adds the voltage-noise term before the square root. With vNoise = 5 nV and nr2 = 2, this
        // term alone is 25e-18·4·(156,922 + 200·6.91) ≈ 1.58e-11 V², about 4 µV rms.
        return Math.sqrt(o + vNoise * vNoise * nr2 * nr2 * (f1 + vnCorner * f2));
    }
    
    // Output noise spectral density
    private double diffNoise () {
        // Same three terms as outputNoise without the bandwidth and 1/f factors, giving a density
        // per root hertz.
        var rp = r1 + r2;
        var nr2 = rp / r1;
        
        var fa = UnitFormatter.thermalNoiseVoltageSquared(r2, temperature) * 2.0 * nr2;
        
        return Math.sqrt(fa + iNoise * iNoise * r2 * r2 * 2.0 + vNoise * vNoise * nr2 * nr2);
    }
    
    @Override
    public final void simulate (int label, String[] text, double[] valsR, double[] valsL, double[] valsNl) throws CalcException {
        // Only the gain tuning row is acted on; text[0] and text[1] are taken as R1 and R2,
        // matching the column order in getOutputs, and both the saved and used values are
        // overwritten.
        if (label == R.string.TuneLblGain) {
            try {
                r1 = r1Saved = UnitFormatter.parseValue(text[0]);
                r2 = r2Saved = UnitFormatter.parseValue(text[1]);
            } catch (NumberFormatException e) {
                // Parse errors become a CalcException. Nothing is assigned if text[0] fails, but
                // r1 is already changed if only text[1] fails.
                throw new CalcException(e.getMessage());
            }
        }
    }
    
    @Override
    public final Simulation.Sweep getCircuit () {
        var items = new ArrayList();
        // Node 1 is ground, as the Ground and Voltmeter lines show, and node 6 is where the
        // feedback r2 lands and the voltmeter reads. The 0.5 stamp ties nodes 1, 3 and 2, and each
        // r1 runs from node 2 or 3 to node 4 or 5 at the op-amp.
        items.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
        items.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 4));
        // The r2 from node 4 to node 6 links the op-amp to the measured node, while the second r2
        // (node 5 to node 1) goes to ground, mirroring the R4-to-ground drawing.
        items.add(Resistor2.create(r2).setNode(0, 4).setNode(1, 6));
        items.add(Resistor2.create(r1).setNode(0, 3).setNode(1, 5));
        items.add(Resistor2.create(r2).setNode(0, 1).setNode(1, 5));
        items.add(new OpAmp(gbw()).setNode(2, 6).setNode(1, 5).setNode(0, 4));
        items.add(new Ground().setNode(0, 1));
        items.add(new Voltmeter().setNode(0, 1).setNode(1, 6));
        
        return Simulation.Sweep.createFrequencySweep(items, freq);
    }
    
    @Override
    public final Component findProperty (String label, boolean branches) {
        // Labels follow listProperties; R3 and R4 return the same values as R1 and R2 because the
        // pairs are matched. Derived readouts such as "G" or "Rin" are not handled and fall
        // through to null.
        switch (label) {
        case "R1", "R3": {
            return new Component(this, label, 1, r1Saved, r1);
        }
        case "R2", "R4": {
            return new Component(this, label, 1, r2Saved, r2);
        }
        case "U1": {
            var p = new Component(this, label, 47, TheApp.loadString(R.string.LblOA));
            // The GBW detail appears only when branches is false, the same rule that
            // listProperties and listElements apply.
            if (!branches) p.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));
            return p;
        }
        case "Vi": {
            return new Component(this, label, -11, vIn, vIn);
        }
        case "Vo": {
            // Reported with the same inverting sign that listProperties applies to Vo.
            var vo = -vIn * gainRatio();
            return new Component(this, label, -11, vo, vo);
        }
        case "Vn": {
            return new Component(this, label, -21, vNoise, vNoise);
        }
        case "In": {
            return new Component(this, label, -22, iNoise, iNoise);
        }
        case "VnF": {
            return new Component(this, label, -18, vnCorner, vnCorner);
        }
        case "InF": {
            return new Component(this, label, -18, inCorner, inCorner);
        }
        case "Fmin": {
            return new Component(this, label, -18, fMin, fMin);
        }
        case "Fmax": {
            return new Component(this, label, -18, fMax, fMax);
        }
        case "T": {
            return new Component(this, label, -15, temperature, temperature);
        }
        }
        
        return null;
    }
    
    @Override
    public final ArrayList<Component> listProperties (boolean branches) {
        var items = new ArrayList<Component>();
        items.add(new Component(this, "R1", 1, r1Saved, r1));
        items.add(new Component(this, "R2", 1, r2Saved, r2));
        items.add(new Component(this, "R3", 1, r1Saved, r1));
        items.add(new Component(this, "R4", 1, r2Saved, r2));
        
        var p = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
        if (!branches) p.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));
        items.add(p);
        
        // Parallel value of one pair, e.g. 10k || 47k ≈ 8.25k; because R3/R4 equal R1/R2, the same
        // text serves both labels.
        var diff = (r1 * r2) / (r1 + r2);
        var diffText = UnitFormatter.formatResistanceNoUnit(diff);
        items.add(new Component(this, "R1R2", -49, "R1 || R2 = " + diffText));
        items.add(new Component(this, "R3R4", -49, "R3 || R4 = " + diffText));
        items.add(new Component(this, "G", -49, gainText()));
        items.add(new Component(this, "Rin", -49, rinText()));
        
        items.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(vIn)));
        // Vo is shown negated as -vIn·r2/r1, so 1 V in with 10k/47k reads -4.7 V; setValue inverts
        // this same relation.
        items.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(-vIn * gainRatio())));
        items.add(new Component(this, "Vn", -49,
                TheApp.formatString(R.string.AmpSchInVdn1, UnitFormatter.formatVoltPerHertz(vNoise))));
        items.add(new Component(this, "In", -49,
                TheApp.formatString(R.string.AmpSchInIdn1, UnitFormatter.formatAmpereHertz(iNoise))));
        items.add(new Component(this, "NR", -49,
                TheApp.formatString(R.string.AmpSchNR1, UnitFormatter.formatResistance(noiseRatio()))));
        items.add(new Component(this, "VnF", -49,
                TheApp.formatString(R.string.AmpSchInVnF1, UnitFormatter.formatHertz(vnCorner))));
        items.add(new Component(this, "InF", -49,
                TheApp.formatString(R.string.AmpSchInInF1, UnitFormatter.formatHertz(inCorner))));
        items.add(new Component(this, "Fmin", -49,
                TheApp.formatString(R.string.AmpSchFmin1, UnitFormatter.formatHertz(fMin))));
        items.add(new Component(this, "Fmax", -49,
                TheApp.formatString(R.string.AmpSchFmax1, UnitFormatter.formatHertz(fMax))));
        items.add(new Component(this, "T", -49,
                TheApp.formatString(R.string.AmpSchT1, UnitFormatter.formatSignedUnitC(temperature))));
        // Density from diffNoise, then the integrated rms from outputNoise, which is also shown as
        // dBu.
        items.add(new Component(this, "Vndo", -49,
                TheApp.formatString(R.string.AmpSchVdn1, UnitFormatter.formatVoltPerHertz(diffNoise()))));
        
        var vno = outputNoise();
        items.add(new Component(this, "Vno", -49, TheApp.formatString(R.string.AmpSchVn2,
                UnitFormatter.formatVolt(vno),
                UnitFormatter.formatDbu(UnitFormatter.voltsToDbm(vno)))));
        
        return items;
    }
    
    @Override
    public final float[][] getPoints () {
        // Fixed point layout for this element, independent of the resistor values.
        return new float[][]{{1F, 1F}, {1F}, {1F}};
    }
    
    @Override
    public final ArrayList<StringPair> listElements (boolean branches) {
        var items = new ArrayList<StringPair>();
        var g = gainRatio();
        items.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2,
                UnitFormatter.formatScientific(g),
                UnitFormatter.formatDb(UnitFormatter.voltageToDb(g)))));
        
        // Sums r1 and r2, matching rinText.
        var r = r1 + r2;
        var rinDiff = (r1 * r) / (r2 + r);
        items.add(new StringPair(TheApp.loadString(R.string.AmpRinDiff),
                UnitFormatter.formatResistance(rinDiff) + " / " + UnitFormatter.formatResistance(r)));
        
        // The GBW row is added only when branches is false.
        if (!branches) items.add(new StringPair(TheApp.loadString(R.string.AmpGBW),
                UnitFormatter.formatHertz(gbw())));
        return items;
    }
    
    @Override
    public final ArrayList listChildren (boolean branches) {
        // Starts from the shared drawing and adds text anchors keyed by the listProperties labels,
        // so each readout is drawn at a fixed spot.
        var items = buildSchematic();
        items.add(new TextLabel("R1R2", 210F, 75F));
        items.add(new TextLabel("R3R4", 210F, -90F));
        items.add(new TextLabel("G", 100F, -225F));
        items.add(new TextLabel("Rin", 100F, -250F));
        items.add(new TextLabel("Vi", 0F, 0F, 8));
        items.add(new TextLabel("Vo", 500F, 160F, 1));
        
        // Frame around the noise panel, spanning x 10..490 and y 190..450; the labels below sit
        // inside it, 25 units apart.
        items.add(new Line(Shape.colorTertiary, 0.1F,
                new float[]{10F, 10F, 490F, 490F, 10F}, new float[]{190F, 450F, 450F, 190F, 190F}));
        
        items.add(new TextLabel("Vno", 20F, 200F));
        items.add(new TextLabel("Fmax", 20F, 225F));
        items.add(new TextLabel("Fmin", 20F, 250F));
        items.add(new TextLabel("Vndo", 20F, 275F));
        items.add(new TextLabel("T", 20F, 300F));
        items.add(new TextLabel("NR", 20F, 325F));
        items.add(new TextLabel("InF", 20F, 350F));
        items.add(new TextLabel("In", 20F, 375F));
        items.add(new TextLabel("VnF", 20F, 400F));
        items.add(new TextLabel("Vn", 20F, 425F));
        
        return items;
    }
    
    @Override
    public final void computeAll (double[] bestR, double[] bestL, double[] bestNl) {
        r1Saved = 10e3;
        // Without a minimum, R1 defaults to 10k. With one, r1 = minRin·(1 + 2g)/(1 + g) makes the
        // rinText figure r1·(r1+r2)/(r1+2·r2) equal minRin once r2 = g·r1. For example, minRin =
        // 10k and g = 1 give r1 = r2 = 15k and 15k·30k/45k = 10k.
        if (minRin > 0.0) r1Saved = (minRin + 2.0 * gain * minRin) / (1.0 + gain);
        r2Saved = r1Saved * gain;
        
        // With no preferred-value table, the exact pair is used as is.
        if (bestR == null) {
            r1 = r1Saved;
            r2 = r2Saved;
        } else {
            // Otherwise the first entry that closestRatios returns for the target gain near
            // r1Saved is used. Its yMin becomes both R1 values, its xMax the R2 in use and its
            // xMin the saved R2 target.
            var pair = (Quad) closestRatios(gain, r1Saved, bestR).get(0);
            r1 = r1Saved = pair.yMin;
            r2 = pair.xMax;
            r2Saved = pair.xMin;
        }
    }
    
    @Override
    public final void setValue (String label, double val) throws CalcException {
        switch (label) {
        // T, Vi and Vo may be negative; every other label is rejected below zero here and again at
        // zero in the default branch.
        case "T", "Vi", "Vo":
            break;
        default:
            if (val < 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
        }
        
        switch (label) {
        case "T": {
            // Temperature is in degrees Celsius and must stay above absolute zero, -273.15.
            if (val <= -273.15) throw new CalcException(TheApp.formatString(
                    R.string.SchExMustGreaterThan1, UnitFormatter.formatSignedUnitC(-273.15)));
            temperature = val;
            break;
        }
        case "Vi": {
            vIn = val;
            break;
        }
        case "Vo": {
            // Inverts Vo = -vIn·r2/r1 using the current resistors, so Vo = 4.7 V with 10k/47k
            // stores vIn ≈ -1 V.
            vIn = -val / gainRatio();
            break;
        }
        // Noise densities and corner frequencies accept zero, since only the negative check above
        // applies to them.
        case "Vn": {
            vNoise = val;
            break;
        }
        case "In": {
            iNoise = val;
            break;
        }
        case "VnF": {
            vnCorner = val;
            break;
        }
        case "InF": {
            inCorner = val;
            break;
        }
        default: {
            // Zero is refused here for resistors, frequency limits and any unlisted label; an
            // unlisted positive value passes without effect.
            if (val <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
            switch (label) {
            // A direct edit sets the saved and used values alike with no rounding, and only one
            // member of the pair changes, so gainRatio moves away from gain.
            case "R1", "R3": {
                r1Saved = val;
                r1 = val;
                
                break;
            }
            case "R2", "R4": {
                r2Saved = val;
                r2 = val;
                
                break;
            }
            // Keeps fMin < fMax, which outputNoise needs for a positive log span.
            case "Fmax": {
                if (val <= fMin) throw new CalcException(TheApp.formatString(
                        R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(fMin)));
                
                fMax = val;
                break;
            }
            case "Fmin": {
                if (val >= fMax) throw new CalcException(TheApp.formatString(
                        R.string.SchExMustLessThan1, UnitFormatter.formatHertz(fMax)));
                
                fMin = val;
                break;
            }
            }
        }
        }
    }
    
    @Override
    public final void setSweep (String label, double val, double[] valsR, double[] valsL, double[] valsNl) throws CalcException {
        switch (label) {
        case "T", "Vi", "Vo":
            break;
        default:
            if (val < 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
        }
        
        switch (label) {
        case "T": {
            if (val <= -273.15) throw new CalcException(TheApp.formatString(
                    R.string.SchExMustGreaterThan1, UnitFormatter.formatSignedUnitC(-273.15)));
            temperature = val;
            break;
        }
        case "Vi": {
            vIn = val;
            break;
        }
        case "Vo": {
            vIn = -val / gainRatio();
            break;
        }
        case "Vn": {
            vNoise = val;
            break;
        }
        case "In": {
            iNoise = val;
            break;
        }
        case "VnF": {
            vnCorner = val;
            break;
        }
        case "InF": {
            inCorner = val;
            break;
        }
        default: {
            if (val <= 0.0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
            switch (label) {
            case "R1", "R3": {
                // In a sweep the partner resistor follows the target gain: R2 = val·gain is
                // rounded to valsR for use, while the unrounded value is kept as the target.
                if (minRin > 0.0) {
                    var newR2 = val * gain;
                    var newR3 = ESeries.roundToNearest(newR2, valsR);
                    var p = val + newR3;
                    // Checks input resistance with the rounded R2 before anything is stored, so a
                    // failure leaves both resistors unchanged. For gain 1, minRin 10k and val 12k
                    // (if 12k is in valsR), p = 24k and 12k·24k/36k = 8k, which is below 10k, so
                    // the call throws.
                    var minR2In = (val * p) / (p + newR3);
                    if (minR2In < minRin) throw new CalcException(TheApp.formatString(R.string.AmpExRinTooLow));
                    r1Saved = val;
                    r1 = val;
                    r2Saved = newR2;
                    r2 = newR3;
                } else {
                    // With no minimum, the same pairing is applied without the check.
                    r1Saved = val;
                    r1 = val;
                    r2Saved = val * gain;
                    r2 = ESeries.roundToNearest(r2Saved, valsR);
                }
                
                break;
            }
            case "R2", "R4": {
                if (minRin > 0.0) {
                    // R1 follows as val/gain, e.g. 47k with gain 4.7 gives 10k before rounding.
                    var newR1 = val / gain;
                    var newR4 = ESeries.roundToNearest(newR1, valsR);
                    var p = newR4 + val;
                    // As in the R1 branch, the check uses the rounded R1 that is stored below.
                    var minR2In = (newR4 * p) / (p + val);
                    if (minR2In < minRin) throw new CalcException(TheApp.formatString(R.string.AmpExRinTooLow));
                    r2Saved = val;
                    r2 = val;
                    r1Saved = newR1;
                    r1 = newR4;
                } else {
                    r2Saved = val;
                    r2 = val;
                    // Without a minimum, only rounding is applied to the derived R1.
                    r1Saved = val / gain;
                    r1 = ESeries.roundToNearest(r1Saved, valsR);
                }
                
                break;
            }
            case "Fmax": {
                if (val <= fMin) throw new CalcException(TheApp.formatString(
                        R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(fMin)));
                
                fMax = val;
                break;
            }
            case "Fmin": {
                if (val >= fMax) throw new CalcException(TheApp.formatString(
                        R.string.SchExMustLessThan1, UnitFormatter.formatHertz(fMax)));
                
                fMin = val;
                break;
            }
            }
        }
        }
    }
    
    @Override
    public final void sweepAll (double[] valsR, double[] valsL, double[] valsNl) {
        // Each target is rounded on its own, so the rounded ratio can differ from r2Saved/r1Saved.
        r1 = ESeries.roundToNearest(r1Saved, valsR);
        r2 = ESeries.roundToNearest(r2Saved, valsR);
    }
    
    @Override
    public final void loadProperties (ParamMap params) throws CalcException {
        // Gain is read with no fallback, unlike Rin and Freq; a missing Rin leaves minRin at 0 and
        // disables the input-resistance rules.
        gain = params.getDouble("Gain");
        minRin = params.getDoubleOr("Rin", 0.0);
        freq = params.getDoubleOr("Freq", 100e3);
        
        // The noise band covers the three decades below freq, e.g. 100 Hz to 100 kHz at the
        // default.
        fMax = freq;
        fMin = freq / 1e3;
        
        // Each load resets the noise settings to their defaults, discarding values set through
        // setValue or setSweep; vIn keeps its value.
        vNoise = 5e-9;
        iNoise = 1.0e-12;
        vnCorner = 200.0;
        inCorner = 100.0;
        temperature = 25.0;
    }
    
    @Override
    public final Map<String, String> mapValues (Object updatedLabel, Object value) {
        // Keeps the Gain and GainDb fields in step: editing one returns new text for the other,
        // and an unparsable entry blanks the other field.
        if (updatedLabel.equals("Gain")) {
            var values = new HashMap<String, String>();
            
            try {
                var g = UnitFormatter.parseValue(value.toString());
                // Only a positive gain is converted, since a dB value needs a positive ratio; zero
                // or a negative gain blanks GainDb.
                if (g > 0.0) {
                    values.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(g)));
                    return values;
                }
            } catch (NumberFormatException ignored) {}
            
            values.put("GainDb", "");
            return values;
        } else if (updatedLabel.equals("GainDb")) {
            var values = new HashMap<String, String>();
            
            try {
                var gx = UnitFormatter.parseValue(value.toString());
                // Any parsable dB value is converted, with no sign check like the one in the Gain
                // branch.
                values.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(gx)));
            } catch (NumberFormatException ignored) {
                values.put("Gain", "");
            }
            
            return values;
        }
        
        // Other labels have no linked field.
        return null;
    }
    
    @Override
    public final Choice[] getOutputs () {
        // A single tuning target: the gain, shown in scientific and dB form, with R1 starting at
        // its current value. Its columns R1, R2 and deviation match the order that simulate reads.
        return new Choice[]{
            new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain),
                    TheApp.formatString(R.string.TuneTgtGain2,
                            UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                    "R1", UnitFormatter.formatResistance(r1), OhmUnit.values(),
                    new String[]{"R1", "R2", TheApp.loadString(R.string.TuneHdrDev)})
        };
    }
    
    @Override
    public final void runSweep (int label, double start, double[] valsR, double[] valsL, double[] valsNl, Solver.Listener listener) {
        // Other labels are ignored; reportSweep gets the target gain, a one-decade span from start
        // to start·10 formatted as resistances, and the valsR table.
        if (label != R.string.TuneLblGain) return;
        reportSweep(listener, gain, start, start * 10.0, UnitFormatter::formatResistance, valsR);
    }
}
