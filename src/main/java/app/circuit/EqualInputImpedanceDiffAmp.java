/*
 * Sizes and analyses a four-resistor op-amp differential amplifier. From a target gain and input
 * resistance it picks R1 to R4, either exactly or from a preferred-value series, and reports gain,
 * input resistance, GBW and noise. loadProperties stores the targets, then computeAll, sweepAll or
 * setSweep fill the target and used resistor fields that the gain, input resistance and noise
 * reports read; setValue edits single values directly. getCircuit turns the used values into a
 * netlist for a frequency sweep, and runSweep streams candidate resistor sets to a listener.
 * listProperties and listChildren share string keys, so each schematic label finds its text.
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
import model.Simulation;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds two copies of each resistor: the target from the gain relations and the value actually
 * used, which may be rounded to a series; the gain, input resistance and noise figures read the
 * used values.
 */
final class EqualInputImpedanceDiffAmp extends CircuitElement implements Solver, Simulation {

	// ideal resistor values before rounding to the E series
	private double r1Target;
	private double r2Target;
	private double r3Target;
	private double r4Target;
	/**
	 * Values used by outputGain, the noise sums and the netlist; -1 until computeAll, sweepAll,
	 * setSweep, setValue or simulate sets them.
	 */
	private double r1;
	private double r2;
	private double r3;
	private double r4;
	/**
	 * Target ratio for R2/R1 and R4/R3, read from "Gain"; zero until loadProperties runs, and a
	 * divisor in tuning and in setSweep.
	 */
	public double gain;
	/**
	 * Target input resistance, matched as R3 + R4 in computeAll; at or below zero the series
	 * search skips decade scaling.
	 */
	private double rin;

	/**
	 * Op-amp frequency from "Freq"; feeds gbw(), the sweep frequency of getCircuit and, through
	 * loadProperties, the noise band.
	 */
	private double freq;

	/**
	 * Input amplitude in volts; Vo is reported as -ac_input times outputGain, so setting Vo
	 * rewrites this field.
	 */
	private double ac_input;
	private double vn;
	private double in;
	/**
	 * Band edges of the integration in totalOutputNoise; setValue and setSweep keep 0 < fmin <
	 * fmax.
	 */
	private double fmin;
	private double fmax;
	private double vnf;
	private double inf;
	/**
	 * Temperature in degrees Celsius for the thermal noise terms; both setters reject values at or
	 * below -273.15.
	 */
	private double t;

	/**
	 * Starts with resistors at -1 and gain, rin and freq at zero as placeholders until
	 * loadProperties and a compute step run. The property set gets the four input fields, each
	 * with default text and an allowed range; the Gain and GainDb defaults 2.748 and 8.78 agree,
	 * since 20·log10(2.748) is about 8.78.
	 */
	EqualInputImpedanceDiffAmp(int nodes) {
        super(AmplifierType.EqualInputImpedanceDiffAmplifier, nodes);
        r1Target = r2Target = r3Target = r4Target = -1;
        r1 = r2 = r3 = r4 = -1;
        gain = 0;
        rin = 0;
        freq = 0;
        ac_input = 1;
        vn = 5e-9; // V/sqrt(Hz), default voltage noise density
        in = 1e-12; // A/sqrt(Hz), default current noise density
        fmin = 100f; // Hz, fmin
        fmax = 100e3f; // Hz, fmax
        vnf = 200f; // Hz, voltage noise corner frequency
        inf = 100f; // Hz, current noise corner frequency
        t = 25;
        AbstractMap<Object, Object> m = getPropertySet();
        m.put("Gain", new Message(3, R.string.AmpInGain, "2.748", 0.001, 1e6));
        m.put("GainDb", new Message(3, R.string.AmpInGainDb, "8.78", -60, 120));
		m.put("Rin", new Message(3, R.string.AmpInRin, "120", 1, 1e6));
        m.put("Freq", new Message(3, R.string.AmpInFreq, "100k", 1, 1e12));
	}

    /**
     * Streams resistor sets close to the target gain, one row per set in the column order R1, R2,
     * R3, R4, deviation that getOutputs declares. Each series value scaled into ch's decade is an
     * R3 candidate; R4, R1 and R2 come from the series neighbours of gain*R3, (1+2*gain)*R3 and
     * gain*R1. A set is sent when R4/R3 and R2/R1 are within 10% of gain and, if ch is positive,
     * R3 + R4 is within 20% of ch.
     */
    private void tuneCombinations(Solver.Listener listener, double ch, double[] series) {
        double diffGain = 1 + 2 * gain;
        double[] r4v = new double[2];
        double[] r2v = new double[2];
        double[] r1v = new double[2];
        // s1 moves series values into the decade of the requested resistance ch; without a
        // positive ch the raw series values are used.
        double s1 = ch <= 0 ? 1 : ESeries.decadeScale(ch, series);
        for (double v4 : series) {
            // isRunning is checked once per R3 candidate, so after a stop request the remaining
            // series values are skipped while the current inner loops finish.
            if (listener.isRunning()) {
                double vv1 = v4 * s1;
                // Keeps R3 below ch so R4 still fits in the R3 + R4 budget; a candidate equal to
                // ch drops to a tenth of it.
                if (ch > 0 && vv1 >= ch) vv1 *= 0.1;
                double vv2 = gain * vv1;
                // roundToNearestPair returns how many neighbours it stored. The do-while walks them
                // from the last down to index 0, so it relies on at least one being stored.
                int p4 = ESeries.roundToNearestPair(vv2, series, r4v);
                do {
                    p4--;
                    double v_4 = r4v[p4];
                    // R3 + R4 must be within 20% of ch, e.g. ch 3k allows 2.4k to 3.6k.
                    if (ch <= 0 || Math.abs((v_4 + vv1 - ch) / ch) <= 0.2) {
                        // R4/R3 must be within 10% of gain, e.g. gain 2 accepts ratios from 1.8 to
                        // 2.2.
                        if (Math.abs((v_4 / vv1 - gain) / gain) <= 0.1) {
                            // (1+2*gain)*R3 is the R1 candidate, the same relation computeAll and
                            // setSweep use; gain 2 and R3 1k give 5k.
                            double vv3 = diffGain * vv1;
                            int p2 = ESeries.roundToNearestPair(vv3, series, r2v);
                            do {
                                p2--;
                                double v_2 = r2v[p2];
                                double vv_3 = gain * v_2;
                                int p1 = ESeries.roundToNearestPair(vv_3, series, r1v);
                                do {
                                    p1--;
                                    double v_1 = r1v[p1];
                                    // gg is R2/R1 for this pair; v_2 is R1 and v_1 is R2, as the
                                    // row order shows.
                                    double gg = v_1 / v_2;
                                    if (Math.abs((gg - gain) / gain) <= 0.1) {
                                        // d is the gain outputGain would give for this set; R1 5k,
                                        // R2 10k, R3 1k, R4 2k yield (1+2)*(2k/3k) = 2, so a
                                        // target of 2 shows 0% deviation.
                                        double d = (1 + gg) * (v_4 / (vv1 + v_4));
                                        listener.onMessage(new String[]{
                                                UnitFormatter.formatResistance(v_2),
                                                UnitFormatter.formatResistance(v_1),
                                                UnitFormatter.formatResistance(vv1),
                                                UnitFormatter.formatResistance(v_4),
                                                UnitFormatter.formatSignedPercent((d / gain - 1) * 100)
                                        });
                                    }
                                } while (p1 > 0);
                            } while (p2 > 0);
                        }
                    }
                } while (p4 > 0);
            }
        }
    }

    /**
     * Gain (1 + R2/R1) * R4/(R3 + R4) from the used values; R1 1k, R2 2k, R3 1k, R4 2k give 3 *
     * 2/3 = 2.
     */
    private double outputGain() {
        return (r2 / r1 + 1) * (r4 / (r3 + r4));
    }

    /**
     * Fixed drawing of the op-amp, R1 and R2 along y 150, R3 and R4 along y -150, ground, a
     * reference label, wires and junctions; listChildren appends its value labels to the returned
     * list.
     */
    static ArrayList buildSchematic() {
        ArrayList children = new ArrayList();
        children.add(new CompositeShape(250, 50, Shape.opAmp, "U1", 40, -10, 40, -100));
        children.add(new CompositeShape(125, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        children.add(new CompositeShape(225, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        children.add(new CompositeShape(125, -150, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        children.add(new CompositeShape(225, -150, Shape.resistorHorizontal, "R4", 0, 20, 0, -35));
        children.add(new CompositeShape(400, -150, Shape.ground));
        children.add(new Line(new float[]{0, 100}, new float[]{150, 150}));
        children.add(new Line(new float[]{0, 100}, new float[]{-150, -150}));
        children.add(new Line(new float[]{200, 200}, new float[]{25, 150}));
        children.add(new Line(new float[]{200, 200}, new float[]{-25, -150}));
        children.add(new Line(new float[]{300, 500}, new float[]{150, 150}));
        children.add(new Line(new float[]{300, 400}, new float[]{-150, -150}));
        children.add(new Line(new float[]{400, 400}, new float[]{0, 150}));
        children.add(new Junction(200, 150));
        children.add(new Junction(200, -150));
        children.add(new Junction(400, 150));
        children.add(new TextLabel(300, -140, TheApp.loadString(R.string.SchVref)));
        return children;
    }

    /**
     * Minimum GBW shown for U1 and used as the op-amp GBW in getCircuit, built from gain, freq and
     * a factor of 100 through CircuitElement.multiplyAll.
     */
    private double gbw() {
        return CircuitElement.multiplyAll(gain, freq, 100);
    }

    /**
     * Text for the "G" schematic label, giving outputGain as a ratio and in dB.
     */
    private String gainLabel() {
        double a = outputGain();
        return TheApp.formatString(R.string.AmpSchGain2, UnitFormatter.formatScientific(a), UnitFormatter.formatDb(UnitFormatter.voltageToDb(a)));
    }

    /**
     * Text for the "Rin" label: r1*r/(r4+r) with r = R3 + R4, then R3 + R4 itself; listElements
     * shows the same pair.
     */
    private String rinLabel() {
        double r = (r3 + r4);
        return TheApp.formatString(R.string.AmpSchRin2, UnitFormatter.formatResistance(r1 * r / (r4 + r)), UnitFormatter.formatResistance(r));
    }

	/**
	 * Ratio vn/in in ohms, shown as NR; a zero current density gives 0 instead of a division by
	 * zero. The defaults give 5e-9 / 1e-12 = 5 kΩ.
	 */
	private double noiseResistance() {
	    return in != 0 ? vn/in : 0;
    }

    /**
     * RMS output noise in volts: the power of R2 and R4 thermal noise, current noise through R2
     * and R4, and op-amp voltage noise, summed and square-rooted. Each flat part is weighted by
     * pi/2 times the band width; the current and voltage terms also add corner*ln(fmax/fmin) for
     * their 1/f region. With fmin 100 Hz and fmax 100 kHz the voltage weight is 200*6.91 +
     * 1.571*99900, about 158300 Hz.
     */
    private double totalOutputNoise() {
	    // a1 = 1 + R2/R1, e.g. 3 for R1 1k and R2 2k; it scales the thermal term once and the
	    // voltage noise term squared.
	    double a1 = (r1 + r2) / r1;
	    // noise integrated from fmin to fmax, including the 1/f corners
        double v2 = (Math.PI/2*(fmax-fmin))*a1*(UnitFormatter.thermalNoiseVoltageSquared(r2, t) + UnitFormatter.thermalNoiseVoltageSquared(r4, t)) // thermal
                + in*in*(r2*r2+r4*r4)*(inf*Math.log(fmax/fmin)+Math.PI/2*(fmax-fmin)) // current noise
                + vn*vn*a1*a1*(vnf*Math.log(fmax/fmin)+Math.PI/2*(fmax-fmin)); // voltage noise
	    return Math.sqrt(v2);
    }

    /**
     * Noise density in V/sqrt(Hz) from the same three terms as totalOutputNoise, but with no band
     * integration or 1/f corners; shown as Vndo.
     */
    private double totalInputNoise() {
        double a1 = (r1 + r2) / r1;
        // thermal, current and voltage noise densities
        double v2 = a1*(UnitFormatter.thermalNoiseVoltageSquared(r2, t) + UnitFormatter.thermalNoiseVoltageSquared(r4, t))
                + in*in*(r2*r2+r4*r4)
                + vn*vn*a1*a1;
        return Math.sqrt(v2);
    }

    /**
     * For the tune command, takes one row of four resistor strings in R1..R4 order and makes them
     * both targets and used values, so later reports show that row unrounded. values needs at
     * least four entries; a parse failure becomes a CalcException with the parser's message, and
     * other commands do nothing.
     */
    @Override
    public final void simulate(int cmd, String[] values, double[] r_series, double[] c_series, double[] l_series) throws CalcException {
        if (cmd == R.string.TuneLblGain) {
            try {
                r1 = r1Target = UnitFormatter.parseValue(values[0]);
                r2 = r2Target = UnitFormatter.parseValue(values[1]);
                r3 = r3Target = UnitFormatter.parseValue(values[2]);
                r4 = r4Target = UnitFormatter.parseValue(values[3]);
            } catch (NumberFormatException e) {
                throw new CalcException(e.getMessage());
            }
        }
    }

    /**
     * Netlist swept at freq: R1 joins nodes 2 and 4, R2 nodes 4 and 6, R3 nodes 3 and 5, R4 nodes
     * 1 and 5. Node 1 is ground, the op-amp's pins 0, 1 and 2 sit on nodes 4, 5 and 6, the
     * voltmeter reads between nodes 1 and 6, and the ResistorStamp of 0.5 sits on nodes 1, 3 and
     * 2. It reads the current used resistor values.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        ArrayList children = new ArrayList();
        children.add(new ResistorStamp(0.5).setNode(0, 1).setNode(1, 3).setNode(2, 2));
        children.add(Resistor2.create(r1).setNode(0, 2).setNode(1, 4));
        children.add(Resistor2.create(r2).setNode(0, 4).setNode(1, 6));
        children.add(Resistor2.create(r3).setNode(0, 3).setNode(1, 5));
        children.add(Resistor2.create(r4).setNode(0, 1).setNode(1, 5));
        children.add(new OpAmp(gbw()).setNode(2, 6).setNode(1, 5).setNode(0, 4));
        children.add(new Ground().setNode(0, 1));
        children.add(new Voltmeter().setNode(0, 1).setNode(1, 6));
        return Simulation.Sweep.createFrequencySweep(children, freq);
    }

    /**
     * Looks up one value by the keys listProperties and listChildren use; resistors carry target
     * and used value, most other keys the same value twice. U1 gets the GBW detail only when
     * includeDetails is false, and Vo is recomputed from the resistors each call. Unknown keys
     * give null.
     */
    @Override
    public final Component findProperty(String key, boolean includeDetails) {
        Component component;
        switch (key) {
            case "R1": return new Component(this, key, 1, r1Target, r1);
            case "R2": return new Component(this, key, 1, r2Target, r2);
            case "R3": return new Component(this, key, 1, r3Target, r3);
            case "R4": return new Component(this, key, 1, r4Target, r4);
            case "T": return new Component(this, key, -15, t, t);
            case "VnF": return new Component(this, key, -18, vnf, vnf);
            case "In": return new Component(this, key, -22, in, in);
            case "InF": return new Component(this, key, -18, inf, inf);
            case "Fmax": return new Component(this, key, -18, fmax, fmax);
            case "Fmin": return new Component(this, key, -18, fmin, fmin);
            case "Vn": return new Component(this, key, -21, vn, vn);
            case "U1":
                String param = TheApp.loadString(R.string.LblOA);
                component = new Component(this, key, 47, param);
                if (!includeDetails) component.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));
                return component;

            case "Vi": return new Component(this, key, -11, ac_input, ac_input);
            case "Vo":
                double value = -ac_input * outputGain();
                return new Component(this, key, -11, value, value);
            default: return null;
        }
	}

	/**
	 * Builds the full property list; the -49 entries carry the text for the labels listChildren
	 * places under the same keys. Noise figures are recomputed on every call from the current
	 * resistors and noise settings.
	 */
	@Override
	public final ArrayList listProperties(boolean includeDetails) {
		ArrayList al = new ArrayList();
		al.add(new Component(this, "R1", 1, r1Target, r1));
		al.add(new Component(this, "R2", 1, r2Target, r2));
		al.add(new Component(this, "R3", 1, r3Target, r3));
		al.add(new Component(this, "R4", 1, r4Target, r4));
        String label = TheApp.loadString(R.string.LblOA);
        Component comp = new Component(this, "U1", 47, label);
        if (!includeDetails) comp.addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbw()));
        al.add(comp);
		// Parallel resistance, e.g. 1k and 2k give 667 Ω.
		al.add(new Component(this, "R1R2", -49, "R1 || R2 = " + UnitFormatter.formatResistanceNoUnit(r1*r2/(r1+r2))));
		al.add(new Component(this, "R3R4", -49, "R3 || R4 = " + UnitFormatter.formatResistanceNoUnit(r3*r4/(r3+r4))));
        al.add(new Component(this, "G", -49, gainLabel()));
        al.add(new Component(this, "Rin", -49, rinLabel()));
        al.add(new Component(this, "Vi", -49, UnitFormatter.formatVolt(ac_input)));
        // Same sign rule as findProperty's Vo, so the two reports agree.
        double ac_output = -outputGain() * ac_input;
        al.add(new Component(this, "Vo", -49, UnitFormatter.formatVolt(ac_output)));
        al.add(new Component(this, "Vn", -49, TheApp.formatString(R.string.AmpSchInVdn1, UnitFormatter.formatVoltPerHertz(vn))));
        al.add(new Component(this, "In", -49, TheApp.formatString(R.string.AmpSchInIdn1, UnitFormatter.formatAmpereHertz(in))));
        al.add(new Component(this, "NR", -49, TheApp.formatString(R.string.AmpSchNR1, UnitFormatter.formatResistance(noiseResistance()))));
        al.add(new Component(this, "VnF", -49, TheApp.formatString(R.string.AmpSchInVnF1, UnitFormatter.formatHertz(vnf))));
        al.add(new Component(this, "InF", -49, TheApp.formatString(R.string.AmpSchInInF1, UnitFormatter.formatHertz(inf))));
        al.add(new Component(this, "Fmin", -49, TheApp.formatString(R.string.AmpSchFmin1, UnitFormatter.formatHertz(fmin))));
        al.add(new Component(this, "Fmax", -49, TheApp.formatString(R.string.AmpSchFmax1, UnitFormatter.formatHertz(fmax))));
        al.add(new Component(this, "T", -49, TheApp.formatString(R.string.AmpSchT1, UnitFormatter.formatSignedUnitC(t))));
        double totalIn = totalInputNoise(); // V/sqrt(Hz)
        al.add(new Component(this, "Vndo", -49, TheApp.formatString(R.string.AmpSchVdn1, UnitFormatter.formatVoltPerHertz(totalIn))));
        double totalOut = totalOutputNoise(); //volt
        // Output noise is shown in volts and as dBu converted through voltsToDbm.
        al.add(new Component(this, "Vno", -49, TheApp.formatString(R.string.AmpSchVn2, UnitFormatter.formatVolt(totalOut), UnitFormatter.formatDbu(UnitFormatter.voltsToDbm(totalOut)))));
		return al;
	}

	@Override
	public final float[][] getPoints() {
		return new float[][]{{1, 1}, {1}, {1}};
	}

	/**
	 * Short summary: gain as ratio and dB, the input resistance pair as in rinLabel, and GBW only
	 * when includeDetails is false.
	 */
	@Override
	public final ArrayList listElements(boolean includeDetails) {
		ArrayList properties = new ArrayList();
        double a = outputGain();
        properties.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(a), UnitFormatter.formatDb(UnitFormatter.voltageToDb(a)))));
        double r = r3+r4;
        properties.add(new StringPair(TheApp.loadString(R.string.AmpRinDiff), UnitFormatter.formatResistance(r1*r/(r4+r))+" / "+UnitFormatter.formatResistance(r)));
		if (!includeDetails) properties.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(gbw())));
		return properties;
	}

	/**
	 * Display schematic: buildSchematic's shapes plus text labels whose keys match listProperties
	 * entries. The noise labels sit in a box from (10,190) to (490,450), stacked every 25 units.
	 */
	@Override
	public final ArrayList listChildren(boolean includeDetails) {
		ArrayList children = buildSchematic();
		children.add(new TextLabel("R1R2", 210, 75));
		children.add(new TextLabel("R3R4", 210, -90));
        children.add(new TextLabel("G", 100, -225));
        children.add(new TextLabel("Rin", 100, -250));
        children.add(new TextLabel("Vi", 0, 0, 8));
        children.add(new TextLabel("Vo", 500, 160, 1));
        children.add(new Line(Shape.colorTertiary, 0.1f, new float[]{10, 10, 490, 490, 10}, new float[]{190, 450, 450, 190, 190}));
        children.add(new TextLabel("Vno", 20, 200));
        children.add(new TextLabel("Fmax", 20, 225));
        children.add(new TextLabel("Fmin", 20, 250));
        children.add(new TextLabel("Vndo", 20, 275));
        children.add(new TextLabel("T", 20, 300));
        children.add(new TextLabel("NR", 20, 325));
        children.add(new TextLabel("InF", 20, 350));
        children.add(new TextLabel("In", 20, 375));
        children.add(new TextLabel("VnF", 20, 400));
        children.add(new TextLabel("Vn", 20, 425));
        return children;
	}

	/**
	 * Chooses R1 to R4 for the target gain and rin. Without a series the exact values are set;
	 * with a series every candidate set is scored, and the lowest total relative error wins.
	 */
	@Override
	public final void computeAll(double[] r_series, double[] c_series, double[] l_series) {
		if (r_series == null) {
            // exact values: R4/R3 = R2/R1 = gain, R3 + R4 = rin
            r3Target = r3 = rin/(gain+1);
            r4Target = r4 = r3*gain;
            r1Target = r1 = r3*(2*gain+1);
            r2Target = r2 = gain*r1;
            return;
        }
        // 1+2*gain is the R1/R3 ratio of the exact solution; gain 2 gives 5.
        final double granularity = 1+2*gain;
		// Starts at infinity so the first finite score replaces it.
		double min_error = Double.POSITIVE_INFINITY;
        final double[] r_4 = new double[2], r_2 = new double[2], r_1 = new double[2];
		// Puts series values into rin's decade; with rin at or below zero the raw series values
		// become R3 candidates.
		double scale_1 = rin <= 0 ? 1 : ESeries.decadeScale(rin, r_series);
		for (double s_4: r_series) {
            // R3
            double r3_0 = s_4 * scale_1;
            // Keeps R3 below rin so R3 + R4 can come close to rin.
            if (rin > 0 && r3_0 >= rin) r3_0 /= 10;
            // R4
            double r4_0 = gain*r3_0;
            // Up to two series neighbours of gain*R3 are tried as R4; the do-while walks the
            // stored count down to index 0.
            int i_4 = ESeries.roundToNearestPair(r4_0, r_series, r_4);
            do {
                i_4--;
                double r4_ = r_4[i_4];
                double r_ = r4_ + r3_0;
                double g1 = r4_/r3_0;
                // R1
                double r1_ = granularity*r3_0;
                // Despite the array name r_2, these are R1 candidates near (1+2*gain)*R3.
                int i_2 = ESeries.roundToNearestPair(r1_, r_series, r_2);
                do {
                    i_2--;
                    double r1__ = r_2[i_2];
                    // R2
                    double r2_ = gain * r1__;
                    // r_1 holds R2 candidates near gain*R1; r1___ below is the R2 value.
                    int i_1 = ESeries.roundToNearestPair(r2_, r_series, r_1);
                    do {
                        i_1--;
                        double r1___ = r_1[i_1];
                        // The score sums four relative errors, R2/R1 and R4/R3 against gain and
                        // two input-resistance forms against rin; a perfect set scores 0.
                        double dd = Math.abs(r1___/r1__/gain-1) // try to match R2/R1
                                +Math.abs(g1/gain - 1) // try to match gain
                                +Math.abs(r_ / rin - 1) // try to match rin
                                +Math.abs((r1__*r_)/(r4_+r_) / rin - 1) // try to match rin with equation instead
                        ;
                        // Strict comparison keeps the first of equally scored sets.
                        if (dd < min_error) {
                            min_error = dd;
                            // Targets keep the unrounded relation values, while r1..r4 keep the
                            // series picks; R3 has no separate target because it is taken straight
                            // from the scaled series.
                            r1Target = r1_;
                            r1 = r1__;
                            r2Target = r2_;
                            r2 = r1___;
                            r3Target = r3 = r3_0;
                            r4Target = r4_0;
                            r4 = r4_;
                        }
                    } while (i_1 > 0);
                } while (i_2 > 0);
            } while (i_4 > 0);
        }
	}

	/**
	 * Sets one value without re-deriving the other resistors. Checks run in layers: T must exceed
	 * -273.15, Vi and Vo take any number, noise densities and corners must not be negative,
	 * resistors and band edges must be positive, and Fmin must stay below Fmax. A key that passes
	 * the checks but matches no case is ignored.
	 */
	@Override
	public final void setValue(String key, double d) throws CalcException {
        double t_min = -273.15;
        switch(key) {
            case "T":
                if (d <= t_min) throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatSignedUnitC(t_min)));
                t = d; break;
			case "Vi":
			    ac_input = d;
				break;
			case "Vo":
                // input amplitude that gives the requested output
                ac_input = -d / outputGain();
				break;
            default:
                if (d < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
                }
                switch (key) {
                    case "In":
                        in = d;
                        break;
                    case "Vn":
                        vn = d;
                        break;
                    case "InF":
                        inf = d;
                        break;
                    case "VnF":
                        vnf = d;
                        break;
                    default:
                        if (d <= 0) {
                            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
                        }
                        switch (key) {
                            // Target and used value are set together, so this resistor is shown
                            // unrounded.
                            case "R1": r1Target = d; r1 = d; break;
                            case "R2": r2Target = d; r2 = d; break;
                            case "R3": r3Target = d; r3 = d; break;
                            case "R4": r4Target = d; r4 = d; break;
                            case "Fmax":
                                if (d <= fmin) throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(fmin)));
                                fmax = d; break;
                            case "Fmin":
                                if (d >= fmax) throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatHertz(fmax)));
                                fmin = d; break;
                        }
                }
        }

	}

	/**
	 * Like setValue, but a resistor edit re-derives all four targets from the gain relations and
	 * rounds the other three to r_series, keeping the edited one exact.
	 */
	@Override
	public final void setSweep(String key, double d, double[] r_series, double[] c_series, double[] l_series) throws CalcException {
        double t_min = -273.15;
        switch(key) {
            case "T":
                if (d <= t_min) throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatSignedUnitC(t_min)));
                t = d; break;
			case "Vi":
                ac_input = d;
				break;
			case "Vo":
                // input amplitude that gives the requested output
                ac_input = -d / outputGain();
				break;
            default:
                if (d < 0) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
                }
                switch (key) {
                    case "In":
                        in = d;
                        break;
                    case "Vn":
                        vn = d;
                        break;
                    case "InF":
                        inf = d;
                        break;
                    case "VnF":
                        vnf = d;
                        break;
                    default:
                        if (d <= 0) {
                            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, key));
                        }
                        switch (key) {
                            case "R1":
                                r1Target = d;
                                r2Target = d * gain;
                                // With gain 2 and R1 5k: R2 10k, R4 10k/5 = 2k, R3 1k, the same
                                // set computeAll finds exactly.
                                r4Target = r2Target / (2 * gain + 1);
                                r3Target = r4Target / gain;
                                break;
                            case "R2":
                                r2Target = d;
                                r1Target = d / gain;
                                r4Target = d / (2 * gain + 1);
                                r3Target = r4Target / gain;
                                break;
                            case "R3":
                                r3Target = d;
                                r4Target = d * gain;
                                // R3 1k with gain 2 gives R4 2k, R2 2k*5 = 10k, R1 5k.
                                r2Target = r4Target * (2 * gain + 1);
                                r1Target = r2Target / gain;
                                break;
                            case "R4":
                                r4Target = d;
                                r3Target = d / gain;
                                r2Target = d * (2 * gain + 1);
                                r1Target = r2Target / gain;
                                break;
                            case "Fmax":
                                if (d <= fmin) throw new CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(fmin)));
                                fmax = d;
                                // Returns so the band edges skip the resistor rounding below.
                                return;
                            case "Fmin":
                                if (d >= fmax) throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatHertz(fmax)));
                                fmin = d;
                                return;
                        }
                        // Reached after a resistor case or any other key with a positive value,
                        // which re-rounds all four; the noise keys break out earlier and leave the
                        // resistors untouched.
                        r1 = key.equals("R1") ? r1Target : ESeries.roundToNearest(r1Target, r_series);
                        r2 = key.equals("R2") ? r2Target : ESeries.roundToNearest(r2Target, r_series);
                        r3 = key.equals("R3") ? r3Target : ESeries.roundToNearest(r3Target, r_series);
                        r4 = key.equals("R4") ? r4Target : ESeries.roundToNearest(r4Target, r_series);
                }
        }
	}

	/**
	 * Rounds each target to its nearest r_series value; the targets are left as they are, so
	 * repeated calls give the same result.
	 */
	@Override
	public final void sweepAll(double[] r_series, double[] c_series, double[] l_series) {
		r1 = ESeries.roundToNearest(r1Target, r_series);
        r2 = ESeries.roundToNearest(r2Target, r_series);
        r3 = ESeries.roundToNearest(r3Target, r_series);
        r4 = ESeries.roundToNearest(r4Target, r_series);
	}

	/**
	 * Reads the required Gain and Rin and an optional Freq defaulting to 100 kHz, then sets the
	 * noise band from freq/1000 up to freq, e.g. 100 Hz to 100 kHz. Noise densities, corners and
	 * temperature go back to the constructor defaults; the resistors are left for computeAll or
	 * sweepAll.
	 */
	@Override
	public final void loadProperties(ParamMap params) throws CalcException {
        gain = params.getDouble("Gain");
        rin = params.getDouble("Rin");
		freq = params.getDoubleOr("Freq", 100000);
		fmax = freq;
		fmin = freq/1e3f;
        vn = 5e-9; // V/sqrt(Hz), default voltage noise density
        in = 1e-12; // A/sqrt(Hz), default current noise density
        vnf = 200f; // Hz, voltage noise corner frequency
        inf = 100f; // Hz, current noise corner frequency
        t = 25;
    }

    /**
     * Keeps the Gain and GainDb input fields in step: editing one returns a map with the other's
     * new text. A non-positive or unparsable gain, or an unparsable dB value, clears the other
     * field; other keys give null.
     */
    @Override
    public final Map mapValues(Object key, Object value) {
        if (key.equals("Gain")) {
            Map m = new HashMap();
            try {
                double d = UnitFormatter.parseValue(value.toString());
                if (d > 0) m.put("GainDb", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(d)));
                else m.put("GainDb", "");
            } catch (NumberFormatException e) {
                m.put("GainDb", "");
            }
            return m;
        } else if (key.equals("GainDb")) {
            Map m = new HashMap();
            try {
                double res = UnitFormatter.parseValue(value.toString());
                m.put("Gain", UnitFormatter.formatScientific(UnitFormatter.dbVoltageRatio(res)));
            } catch (NumberFormatException e) {
                m.put("Gain", "");
            }
            return m;
        } else {
            return null;
        }
    }

	/**
	 * Offers one tuning choice showing the target gain and rin, with columns R1, R2, R3, R4 and
	 * deviation in the order tuneCombinations sends its rows.
	 */
	@Override
	public final Choice[] getOutputs() {
        Choice choice1 = new Choice(R.string.TuneLblGain, TheApp.loadString(R.string.TuneLblGain), TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatScientific(gain), UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain))), TheApp.loadString(R.string.AmpRin), UnitFormatter.formatResistance(rin), OhmUnit.values(), new String[]{"R1", "R2", "R3", "R4", TheApp.loadString(R.string.TuneHdrDev)});
		return new Choice[]{choice1};
	}

	/**
	 * Only the gain tune command runs; ch is the R3 + R4 target that tuneCombinations filters on.
	 */
	@Override
	public final void runSweep(int cmd, double ch, double[] series, double[] c_series, double[] l_series, Solver.Listener listener) {
        if (cmd == R.string.TuneLblGain) {
            tuneCombinations(listener, ch, series);
        }
	}

}
