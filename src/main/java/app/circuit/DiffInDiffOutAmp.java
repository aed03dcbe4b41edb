/*
 * Models a differential amplifier built from two op-amps, with closed-loop gain 1 + 2·R2/R1 and a
 * resistance Rs taken as R2 in parallel with R1/2. A target gain and frequency arrive through
 * loadProperties. computeAll, sweepAll, setSweep and simulate then pick exact or E-series-rounded
 * R1 and R2, and most of these paths finish with updateRs so that rs follows the resistors. The
 * resulting values feed the property and element lists, two noise estimates and the netlist that
 * getCircuit builds for a frequency sweep. A negative R1 means there is no R1: the gain then reads
 * as 1 and rs equals R2.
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

import model.Choice;
import model.CircuitElement;
import model.CalcException;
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

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class DiffInDiffOutAmp extends CircuitElement implements Mapping, Solver, Simulation {
    public double gain; // A_v
    /**
     * Frequency at which the gain must hold. It sets the default noise band and the centre of the
     * frequency sweep in getCircuit, and it feeds gainBandwidth.
     */
    private double gainFreq; // gain @ frequency
    private double r1Min; // R1 at gain
    private double r1Max; // R1 at gain rounded to E-series
    private double rs; // = (R1/2) * R2 / ((R1/2) + R2)
    private double r2Min; // R2 at gain
    private double r2Max; // R2 at gain rounded to E-series
    /**
     * Input amplitude. Vo is always shown as vi times closedLoopGain, so entering Vo changes vi
     * rather than the gain.
     */
    private double vi;
    // noise
    private double vnNoise;
    /**
     * Noise fields: vnNoise and inNoise are formatted as per-root-hertz densities. vnFlicker and
     * inFlicker are formatted as frequencies and scale the ln(fmax/fmin) flicker term.
     */
    private double inNoise;
    /**
     * The setters keep 0 < fmin < fmax. The noise formulas divide fmax by fmin and take the log,
     * so that order must hold.
     */
    private double fmin;
    private double fmax;
    private double vnFlicker;
    private double inFlicker;
    /**
     * Degrees Celsius. The setters reject anything at or below -273.15.
     */
    private double temperature;

    DiffInDiffOutAmp(int from) {
        super(AmplifierType.DiffInDiffOutAmplifier, from);
        // -1 marks R1 as unset. closedLoopGain and updateRs both test for a value that is not
        // positive before using R1.
        r1Max = r1Min = -1.;
        rs = r2Max = r2Min = -1.;
        gain = 0;
        gainFreq = 100e3;
        vi = 1.;
        vnNoise = 5e-9;
        inNoise = 1e-12;
        // The default noise band runs three decades, from gainFreq/1000 up to gainFreq.
        // loadProperties repeats this split.
        fmin = gainFreq / 1000;
        fmax = gainFreq;
        vnFlicker = 200.;
        inFlicker = 100.;
        temperature = 25;
        AbstractMap<String, Message> propSet = getPropertySet();
        // Registers the three user inputs. Gain and GainDb describe one quantity, and mapValues
        // keeps the two in step while the user types.
        propSet.put("Gain", new Message(3, R.string.AmpInGain, "5.5/1.23/2^0.5", 1., 1e6));
        propSet.put("GainDb", new Message(3, R.string.AmpInGainDb, "9.999", -60., 120.));
        propSet.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1., 1e12));
    }

    /**
     * Rs is R2 in parallel with R1/2, for example R1 = 1000 and R2 = 4500 gives 4500·500/5000 =
     * 450. It must run after any change to r1Max or r2Max, because rs is stored, not derived on
     * read.
     */
    private void updateRs() {
        // With no R1 the parallel term vanishes, so rs falls back to R2 alone.
        if (r1Max < 0) {
            rs = r2Max;
            return;
        }
        rs = r2Max * (r1Max / 2) / (r2Max + (r1Max / 2));
    }

    /**
     * Combines the target gain, the gain frequency and a factor of 100 through multiplyAll. The
     * result becomes the minimum op-amp GBW shown to the user and the GBW given to the OpAmp
     * stamps.
     */
    private double gainBandwidth() {
        return multiplyAll(gain, gainFreq, 100.0);
    }

    /**
     * Uses the rounded r1Max and r2Max, so it returns the gain actually achieved, not the target.
     * For example R1 = 1000 and R2 = 4500 gives 1 + 9000/1000 = 10.
     */
    private double closedLoopGain() {
        return (r1Max > 0) ? 1 + (r2Max + r2Max) / r1Max : 1.;
    }

    private double totalOutputNoise() {
        double gain = closedLoopGain();
        // Flat noise is integrated over the band times π/2. Flicker adds the corner value times
        // ln(fmax/fmin); with the defaults this is ln(1000), about 6.9.
        double ef = (fmax - fmin) * (Math.PI / 2);
        double varR2 = UnitFormatter.thermalNoiseVoltageSquared(r2Max, temperature);
        double varRs = UnitFormatter.thermalNoiseVoltageSquared(rs, temperature);
        // Output noise: resistor noise, I_n through R2 and Rs, V_n times gain, each with its flicker part
        double varIn = inNoise * inNoise * (r2Max * r2Max + rs * rs * gain * gain) * (ef + inFlicker * Math.log(fmax/fmin));
        double varVn = vnNoise * vnNoise * gain * gain * (ef + vnFlicker * Math.log(fmax/fmin));
        // Sums the resistor thermal terms, both current-noise terms and the voltage-noise term
        // into one variance. That variance is doubled before the square root.
        double varOut = ef * gain * (varR2 + varRs * gain) +varIn + varVn ;
        return Math.sqrt(2 * varOut);
    }

    /**
     * Same sum as totalOutputNoise without any bandwidth or flicker factor, so the result is a
     * density. listProperties formats it per root hertz.
     */
    private double inputReferredNoise() {
        double gain = closedLoopGain();
        double varR2 = UnitFormatter.thermalNoiseVoltageSquared(r2Max, temperature);
        double varRs = UnitFormatter.thermalNoiseVoltageSquared(rs, temperature);
        double varIn = inNoise * inNoise * (r2Max * r2Max + rs * rs * gain * gain);
        double varVn = vnNoise * vnNoise * gain * gain;
        double varOut = (varR2 + varRs * gain) * gain +varIn + varVn ;
        return Math.sqrt(2 * varOut);
    }

    private double noiseResistance() {
        // With the default densities 5 nV and 1 pA this gives 5000 ohm. A zero current noise
        // returns 0 instead of dividing by zero.
        return (inNoise != 0) ? vnNoise / inNoise : 0;
    }

    @Override
    public double evaluate(double v) {
        // Returns the R2 that gives the target gain for an R1 of v, solving 1 + 2·R2/R1 = gain.
        // For gain 10 and v = 1000 that is 4500, the same value computeAll uses when there is no
        // series.
        return (gain - 1) * 0.5 * v;
    }

    @Override
    public double combine(double from, double to) {
        // from is R2 and to is R1. For R2 = 4700, R1 = 1000 and gain 10: (1 + 9.4 − 10)/10 = 0.04,
        // meaning the achieved gain is 4 % high.
        return (1 + (from + from) / to - gain) / gain; // relative gain error
    }

    private String gainLabel() {
        double g2 = closedLoopGain();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatScientific(g2), UnitFormatter.formatDb(UnitFormatter.voltageToDb(g2)));
    }

    /**
     * Returns one Component by name, using the same values as listProperties. An unknown name
     * gives null.
     */
    @Override
    public Component findProperty(String name, boolean showDetail) {
        switch (name) {
            case "R1":
                return new Component(this, name, 1, r1Min, r1Max);
            case "R2":
                return new Component(this, name, 1, r2Min, r2Max);
            case "Rs":
                return new Component(this, name, 1, rs, rs);
            // Both op-amps share one entry. The GBW detail is attached only when showDetail is
            // false.
            case "U1", "U2":
                Component _ojb = new Component(this, name, 47, TheApp.loadString(R.string.LblOA));
                if (!showDetail) {
                    _ojb.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
                }
                return _ojb;
            case "Vi":
                return new Component(this, name, -11, vi, vi);
            case "Vo":
                // Vo is computed as vi times the achieved gain, so it follows any rounding of R1
                // and R2.
                return new Component(this, name, -11, vi * closedLoopGain(), vi * closedLoopGain());
            case "Vn":
                return new Component(this, name, -21, vnNoise, vnNoise);
            case "In":
                return new Component(this, name, -22, inNoise, inNoise);
            case "VnF":
                return new Component(this, name, -18, vnFlicker, vnFlicker);
            case "InF":
                return new Component(this, name, -18, inFlicker, inFlicker);
            case "Fmax":
                return new Component(this, name, -18, fmax, fmax);
            case "Fmin":
                return new Component(this, name, -18, fmin, fmin);
            case "T":
                return new Component(this, name, -15, temperature, temperature);
            default:
                return null;
        }
    }

    @Override
    public ArrayList<Component> listProperties(boolean showDetail) {
        ArrayList<Component> result = new ArrayList<>();
        result.add(new Component(this, "R1", 1, r1Min, r1Max));
        result.add(new Component(this, "R2", 1, r2Min, r2Max));
        result.add(new Component(this, "Rs", 1, rs, rs));
        Component _ojb1 = new Component(this, "U1", 47, TheApp.loadString(R.string.LblOA));
        if (!showDetail) {
            _ojb1.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        }
        result.add(_ojb1);
        Component _ojb2 = new Component(this, "U2", 47, TheApp.loadString(R.string.LblOA));
        if (!showDetail) {
            _ojb2.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gainBandwidth()));
        }
        result.add(_ojb2);
        result.add(new Component(this, "G", -49, gainLabel()));
        result.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(vi)));
        result.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(closedLoopGain() * vi)));
        result.add(new Component(this, "Vn", -49, TheApp.formatString(R.string.AmpSchInVdn1, UnitFormatter.formatVoltPerHertz(vnNoise))));
        result.add(new Component(this, "In", -49, TheApp.formatString(R.string.AmpSchInIdn1, UnitFormatter.formatAmpereHertz(inNoise))));
        result.add(new Component(this, "NR", -49, TheApp.formatString(R.string.AmpSchNR1, UnitFormatter.formatResistance(noiseResistance()))));
        result.add(new Component(this, "VnF", -49, TheApp.formatString(R.string.AmpSchInVnF1, UnitFormatter.formatHertz(vnFlicker))));
        result.add(new Component(this, "InF", -49, TheApp.formatString(R.string.AmpSchInInF1, UnitFormatter.formatHertz(inFlicker))));
        result.add(new Component(this, "Fmin", -49, TheApp.formatString(R.string.AmpSchFmin1, UnitFormatter.formatHertz(fmin))));
        result.add(new Component(this, "Fmax", -49, TheApp.formatString(R.string.AmpSchFmax1, UnitFormatter.formatHertz(fmax))));
        result.add(new Component(this, "T", -49, TheApp.formatString(R.string.AmpSchT1, UnitFormatter.formatSignedUnitC(temperature))));
        result.add(new Component(this, "Vndo", -49, TheApp.formatString(R.string.AmpSchVdn1, UnitFormatter.formatVoltPerHertz(inputReferredNoise()))));
        double vno = totalOutputNoise();
        // The output noise is computed once and shown twice, once in volts and once in dBu.
        result.add(new Component(this, "Vno", -49, TheApp.formatString(R.string.AmpSchVn2, UnitFormatter.formatVolt(vno), UnitFormatter.formatDbu(UnitFormatter.voltsToDbm(vno)))));
        return result;
    }

    @Override
    public float[][] getPoints() {
        return new float[][]{
                {1, 1},
                {1},
        };
    }

    @Override
    public ArrayList<StringPair> listElements(boolean showDetail) {
        ArrayList<StringPair> elements = new ArrayList<>();
        double g2 = closedLoopGain();
        elements.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(g2), UnitFormatter.formatDb(UnitFormatter.voltageToDb(g2)))));
        if (!showDetail) {
            elements.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gainBandwidth())));
        }
        return elements;
    }

    @Override
    public Map mapValues(Object from, Object to) {
        // Typing a gain fills GainDb. A gain that is zero or below, or that cannot be parsed,
        // clears the field, since it has no dB value.
        if (from.equals("Gain")) {
            Map result = new HashMap();
            try {
                double gainDouble = UnitFormatter.parseValue(to.toString());
                if (gainDouble > 0) {
                    result.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(gainDouble)));
                    return result;
                }
            } catch (NumberFormatException ignore) {}
            result.put("GainDb", "");
            return result;
        } else if (from.equals("GainDb")) {
            Map result = new HashMap();
            try {
                double db = UnitFormatter.parseValue(to.toString());
                result.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(db)));
                return result;
            } catch (NumberFormatException ignore) {
                result.put("Gain", "");
                return result;
            }
        } else {
            return null;
        }
    }

    // Solver

    @Override
    public Choice[] getOutputs() {
        // A gain of 1 or less needs no R1 and R2, so nothing is offered for tuning.
        if (gain <= 1) return null;
        // A single tuning choice: the user enters R1 as a resistance, and the result table has
        // columns for R1, R2 and the deviation.
        return new Choice[] {new Choice(R.string.TuneLblGain,
                TheApp.loadString(R.string.TuneLblGain),
                TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))),
                "R1", UnitFormatter.formatResistance(r1Max), OhmUnit.values(),
                    new String[] {"R1", "R2", TheApp.loadString(R.string.TuneHdrDev)})
        };
    }

    @Override
    public void computeAll(double[] eSerie, double[] shapeHeight, double[] shapeWidth) {
        // A null series means exact values. R1 is fixed at 1 kΩ and R2 = (gain − 1)·500, for
        // example 4500 for gain 10.
        if (eSerie == null) {
            if (gain > 1) {
                r1Max = r1Min = 1e3;
                r2Max = r2Min = (gain - 1) * 500;
            } else {
                r1Max = r1Min = -1.;
                r2Max = r2Min = 0;
            }
        } else {
            // With a series, the first Quad from closestValues supplies R1 (yMin) and a lower and
            // upper R2 (xMin, xMax). The search starts at 1000 and works through evaluate and
            // combine.
            if (gain > 1) {
                Quad res = (Quad) closestValues(this, 1000, eSerie).get(0);
                r1Max = r1Min = res.yMin;
                r2Min = res.xMin;
                r2Max = res.xMax;
            } else {
                // Gain of 1 or less: R1 is marked absent and R2 is set to 0, so closedLoopGain
                // returns 1 and updateRs sets rs to 0.
                r1Max = r1Min = -1.;
                r2Max = r2Min = 0;
            }
        }
        updateRs();
    }

    @Override
    public void sweepAll(double[] eSerie, double[] shapeHeight, double[] shapeWidth) {
        // Keeps the exact min values and stores their nearest series values in the max fields. The
        // displayed min–max pairs therefore show exact against rounded.
        r1Max = ESeries.roundToNearest(r1Min, eSerie);
        r2Max = ESeries.roundToNearest(r2Min, eSerie);
        updateRs();
    }

    @Override
    public void setValue(String label, double value) throws CalcException {
        switch (label) {
            case "T":
                // Temperatures at or below absolute zero are refused.
                if (value <= -273.15) throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatSignedUnitC(-273.15)));
                temperature = value;
                break;
            case "R1":
                // Only zero is refused for R1. closedLoopGain divides by R1 only when it is
                // positive.
                if (value == 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
                r1Max = r1Min = value;
                break;
            case "Vi":
                vi = value;
                break;
            case "Vo":
                // Vo is reached by changing vi. For example Vo = 5 at gain 10 stores vi = 0.5.
                vi = value / closedLoopGain();
                break;
            case "Vn", "In", "R2", "Rs", "InF", "VnF":
                // These values may be zero but not negative. A zero R2 or Rs simply drops that
                // term from the noise sums.
                if (value < 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
                switch (label) {
                    case "R2":
                        r2Max = r2Min = value;
                        break;
                    case "Rs":
                        rs = value;
                        break;
                    case "Vn":
                        vnNoise = value;
                        break;
                    case "In":
                        inNoise = value;
                        break;
                    case "InF":
                        inFlicker = value;
                        break;
                    case "VnF":
                        vnFlicker = value;
                        break;
                }
                break;
            default:
                // Remaining labels must be positive. Each frequency limit is also checked against
                // the other end of the band so that fmin < fmax holds.
                if (value <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
                switch (label) {
                    case "Fmax":
                        if (value <= fmin) throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(fmin)));
                        fmax = value;
                        break;
                    case "Fmin":
                        if (value >= fmax) throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatHertz(fmax)));
                        fmin = value;
                        break;
                }
                break;
        }
    }

    @Override
    public void setSweep(String label, double sweep, double[] eSerie, double[] shapeHeight, double[] shapeWidth) throws CalcException {
        switch (label) {
            case "T":
                if (sweep <= -273.15) throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatSignedUnitC(-273.15)));
                temperature = sweep;
                break;
            case "R1":
                if (sweep <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
                // R2 = (gain − 1)·R1/2. For example R1 = 2000 at gain 10 gives an exact R2 of
                // 9000, stored in r2Min, with its series value in r2Max. R1 itself stays exact.
                // Below gain 1 nothing changes.
                if (gain > 1) {
                    r1Min = sweep;
                    r2Max = r2Min = (gain - 1) * sweep / 2;
                    r1Max = r1Min;
                    r2Max = ESeries.roundToNearest(r2Min, eSerie);
                    updateRs();
                }
                break;
            case "R2":
                if (sweep < 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
                r2Max = r2Min = sweep;
                if (gain > 1) {
                    // R1 = 2·R2/(gain − 1). For example R2 = 4500 at gain 10 gives R1 = 1000
                    // before rounding.
                    r1Max = r1Min = 2 * sweep / (gain - 1);
                    r1Max = ESeries.roundToNearest(r1Min, eSerie);
                    updateRs();
                } else {
                    // Without gain there is no R1, so rs equals R2, which matches what updateRs
                    // would give.
                    rs = sweep;
                }
                break;
            case "Rs":
                if (sweep < 0.) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
                rs = sweep;
                if (sweep > 0) {
                    if (gain > 1) {
                        // Because rs = R2/gain whenever R1 = 2·R2/(gain − 1), R2 is rs·gain. For
                        // example rs = 450 at gain 10 gives R2 = 4500 and R1 = 1000. R1 is derived
                        // from the exact R2 before either value is rounded.
                        r2Max = r2Min = sweep * gain;
                        r1Max = r1Min = 2 * r2Min / (gain - 1);
                        r2Max = ESeries.roundToNearest(r2Max, eSerie);
                        r1Max = ESeries.roundToNearest(r1Max, eSerie);
                    } else {
                        r2Max = r2Min = sweep;
                        r2Max = ESeries.roundToNearest(r2Max, eSerie);
                    }
                }
                // updateRs is not called here, so rs keeps the swept value rather than the value
                // the rounded resistors would give. A zero sweep changes only rs.
                break;
            case "Vi":
                vi = sweep;
                break;
            case "Vo":
                vi = sweep / closedLoopGain();
                break;
            case "In":
                if (sweep < 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
                inNoise = sweep;
                break;
            case "Vn":
                if (sweep < 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
                vnNoise = sweep;
                break;
            case "InF":
                if (sweep < 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
                inFlicker = sweep;
                break;
            case "VnF":
                if (sweep < 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
                vnFlicker = sweep;
                break;
            default:
                if (sweep <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, label));
                switch (label) {
                    case "Fmax":
                        if (sweep <= fmin) throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(fmin)));
                        fmax = sweep;
                        break;
                    case "Fmin":
                        if (sweep >= fmax) throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatHertz(fmax)));
                        fmin = sweep;
                        break;
                }
                break;
        }
    }

    @Override
    public void loadProperties(ParamMap params) throws CalcException {
        // Gain is required, while Freq falls back to 100 kHz. The noise settings are reset to
        // their defaults and the band is rebuilt from Freq. R1 and R2 are left untouched here;
        // they are set by computeAll and the other sizing calls.
        gain = params.getDouble("Gain");
        double freq = params.getDoubleOr("Freq", 100000.0);
        gainFreq = freq;
        fmax = freq;
        fmin = freq / 1000;
        vnNoise = 5e-9;
        inNoise = 1e-12;
        vnFlicker = 200.;
        inFlicker = 100.;
        temperature = 25;
    }

    @Override
    public ArrayList listChildren(boolean showDetail) {
        ArrayList shapes = createDrawItems();
        shapes.add(new TextLabel("G", 100f, -225f));
        shapes.add(new TextLabel("Vi", 0f, 0f, 8));
        shapes.add(new TextLabel("Vo", 475f, 0f, 9));
        shapes.add(new Line(Shape.colorTertiary, 0.1f, new float[] {10f, 10f, 470f, 470f, 10f}, new float[] {190f, 450f, 450f, 190f, 190f}));

        shapes.add(new TextLabel("Vno", 20f, 200f));
        shapes.add(new TextLabel("Fmax", 20f, 225f));
        shapes.add(new TextLabel("Fmin", 20f, 250f));
        shapes.add(new TextLabel("Vndo", 20f, 275f));
        shapes.add(new TextLabel("T", 20f, 300f));
        shapes.add(new TextLabel("NR", 20f, 325f));
        shapes.add(new TextLabel("InF", 20f, 350f));
        shapes.add(new TextLabel("In", 20f, 375f));
        shapes.add(new TextLabel("VnF", 20f, 400f));
        shapes.add(new TextLabel("Vn", 20f, 425f));

        return shapes;
    }

    /**
     * Draws the circuit itself: two op-amps facing opposite ways, an Rs at each input, one R1
     * between the two inverting sides and an R2 on each side. This method is static so that it can
     * be reused without an instance.
     */
    static ArrayList createDrawItems() {
        ArrayList shapes = new ArrayList<>();
        shapes.add(new CompositeShape(250f, 175f, Shape.opAmpFlipped, "U1", 40f, -10f, 80f, -10f));
        shapes.add(new CompositeShape(250f, -75f, Shape.opAmp, "U2", 40f, -100f, 80f, -100f));

        shapes.add(new CompositeShape(125f, 150f, Shape.resistorHorizontal, "Rs", 0f, 20f, 0f, -35f));
        shapes.add(new CompositeShape(125f, -150f, Shape.resistorHorizontal, "Rs", 0f, 20f, 0f, -35f));

        shapes.add(new CompositeShape(200f, 25f, Shape.resistorVertical, "R1", 20f, -20f, 20f, -40f));
        shapes.add(new CompositeShape(325f, 50f, Shape.resistorHorizontal, "R2", 0f, 20f, 0f, -35f));
        shapes.add(new CompositeShape(325f, -50f, Shape.resistorHorizontal, "R2", 0f, 20f, 0f, -35f));

        shapes.add(new Line(new float[] {0f, 100f}, new float[] {150f, 150f})); // +
        shapes.add(new Line(new float[] {0f, 100f}, new float[] {-150f, -150f})); // -
        shapes.add(new Line(new float[] {200f, 200f, 300f}, new float[] {100f, 50f, 50f})); // R2
        shapes.add(new Line(new float[] {200f, 200f, 300f}, new float[] {-100f, -50f, -50f})); // R2
        shapes.add(new Line(new float[] {400f, 400f, 475f}, new float[] {50f, 150f, 150f})); // Out+
        shapes.add(new Line(new float[] {400f, 400f, 475f}, new float[] {-50f, -150f, -150f})); // Out-
        shapes.add(new Junction(200f, 50f));
        shapes.add(new Junction(200f, -50f));
        shapes.add(new Junction(400f, 125f));
        shapes.add(new Junction(400f, -125f));

        return shapes;
    }

    @Override
    public void runSweep(int code, double from, double[] eSerie, double[] shapeHeight, double[] shapeWidth, Listener listener) {
        // Only the gain choice from getOutputs is handled. It reports R1 values across one decade,
        // from the given start to ten times that value.
        if (code == R.string.TuneLblGain) {
            reportEvaluated(listener, this, from, from * 10, UnitFormatter::formatResistance, eSerie);
        }
    }

    // Simulation

    @Override
    public void simulate(int code, String[] deviation, double[] eSerie, double[] shapeHeight, double[] shapeWidth) throws CalcException {
        // Takes the R1 and R2 the user typed in the deviation table and uses them as exact values.
        // A parse failure is turned into a CalcException.
        if (code == R.string.TuneLblGain) {
            try {
                r1Max = r1Min = UnitFormatter.parseValue(deviation[0]);
                r2Max = r2Min = UnitFormatter.parseValue(deviation[1]);
                updateRs();
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }

    @Override
    public Sweep getCircuit() {
        // Wires R1 between nodes 4 and 5, and each R2 from one end of R1 to one op-amp's pin 2
        // (nodes 6 and 7). That R2 closes the feedback loop to the same op-amp's pin 0.
        ArrayList components = new ArrayList<>();
        double gbw = gainBandwidth();
        // The 0.5 stamp spans nodes 1, 2 and 3, and node 1 is grounded. Nodes 2 and 3 reach pin 1
        // of each op-amp.
        components.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
        components.add(Resistor2.create(r1Max).setNode(0, 4).setNode(1, 5));
        components.add(Resistor2.create(r2Max).setNode(0, 4).setNode(1, 6));
        components.add(Resistor2.create(r2Max).setNode(0, 5).setNode(1, 7));
        components.add(new OpAmp(gbw).setNode(2, 6).setNode(1, 2).setNode(0, 4));
        components.add(new OpAmp(gbw).setNode(2, 7).setNode(1, 3).setNode(0, 5));
        components.add(new Ground().setNode(0, 1));
        // The meter reads between the two outputs, nodes 7 and 6, so the sweep measures the
        // differential output around gainFreq.
        components.add(new Voltmeter().setNode(0, 7).setNode(1, 6));
        return Sweep.createFrequencySweep(components, gainFreq);
    }
}
