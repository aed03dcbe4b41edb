/*
 * Sizes and reports a lumped phase-shifting network in one of four topologies: a series inductor
 * between two shunt capacitors, two series inductors around a shunt capacitor, a series capacitor
 * between two shunt inductors, or two series capacitors around a shunt inductor. loadProperties
 * must run first to set frequency, impedance, phase and topology. computeAll then derives ideal C
 * and L from them, and sweepAll replaces the working values with E-series rounded ones. The phase
 * readout, the sweep circuit and the component list all read the working values; the drawing
 * depends on the topology alone.
 */
package impedance;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.StringPair;

import java.util.AbstractMap;
import java.util.ArrayList;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.Inductor;
import app.stamp.Resistor2;
import app.stamp.Voltmeter;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

final class PhaseShifterMatch extends CircuitElement implements Simulation {
    
    private double frequency;
    private double impedance;
    private double phase;
    private Topology topology;

    /**
     * All four values stay -1 until computeAll runs. The Initial pair keeps the ideal values, and
     * the Value pair is what the phase, the circuit and the listings use.
     */
    private double capacitorInitial = -1;
    private double inductorInitial = -1;
    private double capacitorValue = -1;
    private double inductorValue = -1;

    /**
     * Registers the four inputs that loadProperties later reads back by the same keys "Freq", "Z",
     * "Q" and "Type"; the topology defaults to LowpassShunt.
     */
    PhaseShifterMatch(int id) {
        super(MatchingType.LumpedPhaseShifter, id);

        AbstractMap<String, Message> pset = getPropertySet();
        // input frequency, values are in Hz but displayed in MHz
        pset.put("Freq", new Message(
                3,
                R.string.ImpMatchInFreqMHz,
                "100", 1.0E-6, 1.0E6));

        // input impedance
        pset.put("Z", new Message(
                3,
                R.string.ImpMatchInZ,
                "50", 1.0, 10000.0));

        // input phase difference
        pset.put("Q", new Message(
                3,
                R.string.ImpMatchInPhaseDeg,
                "90", 0.1, 179.9));

        // type of circuit
        pset.put("Type", new Message(
                5,
                R.string.ImpMatchInType,
                Topology.LowpassShunt,
                Topology.values()));
    }

    /**
     * The two capacitors carry the same label because both get one value, the one listed under
     * "C1".
     */
    private static ArrayList highpassSeriesLayout() {
        ArrayList result = new ArrayList();
        result.add(new CompositeShape(125, 150, Shape.capacitorHorizontal, "C1", -30, 10, 30, 10));
        result.add(new CompositeShape(300, 150, Shape.capacitorHorizontal, "C1", -30, 10, 30, 10));
        result.add(new CompositeShape(225, 125, Shape.inductorVertical, "L1", 20, -50, 20, -75));
        result.add(new Line(new float[] {0, 100}, new float[] {150, 150}));
        result.add(new Line(new float[] {350, 450}, new float[] {150, 150}));
        result.add(new Line(new float[] {0, 450}, new float[] {0, 0}));
        result.add(new Line(new float[] {175, 275}, new float[] {150, 150}));
        result.add(new Junction(225, 0));
        result.add(new Junction(225, 150));
        result.add(new TextLabel("P", 25, -25));
        return result;
    }

    /**
     * Shunt inductors at x 125 and 275 each get a pair of junctions where they meet the two
     * horizontal lines.
     */
    private static ArrayList highpassShuntLayout() {
        ArrayList result = new ArrayList();
        result.add(new CompositeShape(125, 125, Shape.inductorVertical, "L1", 20, -50, 20, -75));
        result.add(new CompositeShape(275, 125, Shape.inductorVertical, "L1", 20, -50, 20, -75));
        result.add(new CompositeShape(200, 150, Shape.capacitorHorizontal, "C1", -30, 10, 30, 10));
        result.add(new Line(new float[] {0, 175}, new float[] {150, 150}));
        result.add(new Line(new float[] {250, 400}, new float[] {150, 150}));
        result.add(new Line(new float[] {0, 400}, new float[] {0, 0}));
        result.add(new Junction(125, 0));
        result.add(new Junction(125, 150));
        result.add(new Junction(275, 0));
        result.add(new Junction(275, 150));
        result.add(new TextLabel("P", 25, -25));
        return result;
    }

    private static ArrayList lowpassSeriesLayout() {
        ArrayList result = new ArrayList();
        result.add(new CompositeShape(200, 50, Shape.capacitorVertical, "C1", 10, 25, 10, 0));
        result.add(new CompositeShape(75, 150, Shape.inductorHorizontal, "L1", 0, 20, 30, 20));
        result.add(new CompositeShape(225, 150, Shape.inductorHorizontal, "L1", 0, 20, 30, 20));
        result.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
        result.add(new Line(new float[] {350, 400}, new float[] {150, 150}));
        result.add(new Line(new float[] {200, 200}, new float[] {75, 150}));
        result.add(new Line(new float[] {0, 400}, new float[] {0, 0}));
        result.add(new Junction(200, 0));
        result.add(new Junction(200, 150));
        result.add(new TextLabel("P", 25, -25));
        return result;
    }

    /**
     * The "P" label matches the Component named "P" that listProperties emits with the phase text.
     */
    static ArrayList lowpassShuntLayout() {
        ArrayList result = new ArrayList();
        result.add(new CompositeShape(125, 50, Shape.capacitorVertical, "C1", 10, 25, 10, 0));
        result.add(new CompositeShape(275, 50, Shape.capacitorVertical, "C1", 10, 25, 10, 0));
        result.add(new CompositeShape(150, 150, Shape.inductorHorizontal, "L1", 0, 20, 30, 20));
        result.add(new Line(new float[] {0, 125, 125}, new float[] {150, 150, 75}));
        result.add(new Line(new float[] {275, 275, 400}, new float[] {75, 150, 150}));
        result.add(new Line(new float[] {0, 400}, new float[] {0, 0}));
        result.add(new Junction(125, 0));
        result.add(new Junction(125, 150));
        result.add(new Junction(275, 0));
        result.add(new Junction(275, 150));
        result.add(new TextLabel("P", 25, -25));
        return result;
    }

    /**
     * Return phase shift in degrees
     */
    private double phaseAt(double omega) {
        // M is the impedance, used for both source and load. The ratio of the num and denom terms
        // forms the network's transfer function.
        final double omega2 = omega * omega;
        final double M = impedance;
        final double C = capacitorValue;
        final double L = inductorValue;

        double arg;
        double num;
        double denom;
        // A null topology, before loadProperties has run, makes this switch throw
        // NullPointerException.
        switch (topology) {
        case LowpassShunt:
            // The sign of num decides the quadrant. At the defaults (100 MHz, 50 ohm, 90 degrees),
            // C·L·omega² is 1, so denom is near 0 and num·omega is -2M = -100, giving an angle of
            // about -90 degrees.
            num = C*C*L*M*M * omega2 - (C*2.0*M*M + L);
            denom = M*2.0 * (1.0 - C*L * omega2);
            // atan2 rather than atan keeps the quadrant, so shifts beyond ±90 degrees are not
            // folded back.
            arg = Math.atan2(num * omega, denom);
            break;
        case LowpassSeries:
            num = C*L*L * omega2 - (C*M*M + L + L);
            denom = M*2.0 * (1.0 - C*L * omega2);
            arg = Math.atan2(num * omega, denom);
            break;
        case HighpassShunt:
            arg = Math.atan2((C*L * omega2 - 1.0) * L*M * (omega + omega),
                    M*M - ((C*2.0*M*M + L)*L) * omega2);
            // (2·arg - π)/2 is arg - π/2. The highpass forms are offset by a quarter turn; for
            // example, an atan2 result of π becomes π/2, which is 90 degrees.
            arg = (2.0*arg - Math.PI) / 2.0;
            break;
        case HighpassSeries:
            arg = Math.atan2((C*L * omega2 - 1.0) * C*M * (omega + omega),
                    1.0 - (C*M*M + L + L) * C * omega2);
            arg = (2.0*arg - Math.PI) / 2.0;
            break;
        default:
            // dead code for the compiler
            return 0.0;
        }
        return Math.toDegrees(arg);
    }

    /**
     * Return circuit for simulation.
     */
    @Override
    public final Simulation.Sweep getCircuit() {
        // Stamps are joined by node numbers, with node 1 as ground. The generator drives node 2,
        // and the source resistor links it to node 3, the network input.
        ArrayList elements = new ArrayList();
        // ground for analysis purposes
        elements.add(new Ground().setNode(0, 1));

        // generator and source impedance
        elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
        elements.add(Resistor2.create(impedance).setNode(0, 2).setNode(1, 3));

        // Each branch adds a load resistor equal to the source impedance from ground to the output
        // node, then the network, then a voltmeter across that load. Series topologies need inner
        // node 4 between their two series parts, so their output is node 5. Shunt topologies
        // output at node 4.
        switch (topology) {
        case LowpassSeries:
            elements.add(Resistor2.create(impedance).setNode(0, 1).setNode(1, 5));
            elements.add(Inductor.ofInductance(inductorValue).setNode(0, 3).setNode(1, 4));
            elements.add(Inductor.ofInductance(inductorValue).setNode(0, 4).setNode(1, 5));
            elements.add(Capacitor.create(capacitorValue).setNode(0, 1).setNode(1, 4));

            elements.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
            break;
        case LowpassShunt:
            elements.add(Resistor2.create(impedance).setNode(0, 1).setNode(1, 4));
            elements.add(Inductor.ofInductance(inductorValue).setNode(0, 3).setNode(1, 4));
            elements.add(Capacitor.create(capacitorValue).setNode(0, 1).setNode(1, 3));
            elements.add(Capacitor.create(capacitorValue).setNode(0, 1).setNode(1, 4));

            elements.add(new Voltmeter().setNode(0, 1).setNode(1, 4));
            break;
        case HighpassShunt:
            elements.add(Resistor2.create(impedance).setNode(0, 1).setNode(1, 4));
            elements.add(Capacitor.create(capacitorValue).setNode(0, 3).setNode(1, 4));
            elements.add(Inductor.ofInductance(inductorValue).setNode(0, 1).setNode(1, 3));
            elements.add(Inductor.ofInductance(inductorValue).setNode(0, 1).setNode(1, 4));

            elements.add(new Voltmeter().setNode(0, 1).setNode(1, 4));
            break;
        case HighpassSeries:
            elements.add(Resistor2.create(impedance).setNode(0, 1).setNode(1, 5));
            elements.add(Capacitor.create(capacitorValue).setNode(0, 3).setNode(1, 4));
            elements.add(Capacitor.create(capacitorValue).setNode(0, 4).setNode(1, 5));
            elements.add(Inductor.ofInductance(inductorValue).setNode(0, 1).setNode(1, 4));

            elements.add(new Voltmeter().setNode(0, 1).setNode(1, 5));
            break;
        }

        // The gain sweep is built around the design frequency in Hz from loadProperties.
        return Sweep.createGainSweep(elements, frequency);
    }

    /**
     * Get a single component by name.
     */
    @Override
    public final Component findProperty(final String param, final boolean weak) {
        // Only "C1" and "L1" are known; any other name yields null. Each name covers both like
        // elements, since they share one value.
        Component result;
        switch (param) {
        case "C1":
            result = new Component(this, param, 4, capacitorInitial, capacitorValue);
            break;
        case "L1":
            result = new Component(this, param, 7, inductorInitial, inductorValue);
            break;
        default:
            result = null;
            break;
        }
        return result;
    }

    /**
     * Get property set for a matching network.
     */
    @Override
    public final ArrayList listProperties(boolean unsolved) {
        final ArrayList result = new ArrayList();

        result.add(new Component(this, "C1", 4, capacitorInitial, capacitorValue));
        result.add(new Component(this, "L1", 7, inductorInitial, inductorValue));
        // The phase is evaluated at omega = 2π·frequency using the working values. After sweepAll,
        // it shows the shift the E-series rounded parts give, not the requested phase.
        result.add(new Component(this, "P", -49,
                TheApp.formatString(
                        R.string.ImpLumpSchPhase2,
                        model.UnitFormatter.formatDegrees(phaseAt(frequency * 6.283185307179586)),
                        model.UnitFormatter.formatHertz(frequency))));
        return result;
    }

    /**
     * Get matching network data.
     */
    @Override
    public final ArrayList listElements(boolean bestVariant) {
        final ArrayList result = new ArrayList();

        // Gives the same phase figure as the "P" entry in listProperties, as a single label and
        // value row.
        result.add(new StringPair(TheApp.loadString(R.string.ImpLumpPhase),
                model.UnitFormatter.formatDegrees(phaseAt(frequency * 6.283185307179586))));
        return result;
    }

    /**
     * Get network drawing.
     */
    @Override
    public final ArrayList listChildren(boolean bestVariant) {
        // The shape list depends only on topology, so bestVariant has no effect here.
        switch (topology) {
        case LowpassShunt:
            return lowpassShuntLayout();
        case LowpassSeries:
            return lowpassSeriesLayout();
        case HighpassShunt:
            return highpassShuntLayout();
        case HighpassSeries:
            return highpassSeriesLayout();
        default:
            // not reached, dead code for compiler
            return new ArrayList();
        }
    }

    /**
     * Calculate component values of a matching network.
     */
    @Override
    public final void computeAll(final double source[],
            final double load[], final double ground[]) {

        // 6.283185307179586 is 2π, which turns Hz into rad/s. At the default 100 MHz, omega is
        // about 6.283e8.
        final double omega = frequency * 6.283185307179586;
        final double phi = Math.toRadians(phase);
        // Allowed phases run from 0.1 to 179.9 degrees, so P stays strictly between -1 and 1 and Q
        // stays above 0. That keeps every square-root denominator and the divisions by Q nonzero.
        final double P = Math.cos(phi);
        final double Q = Math.sin(phi);
        final double C;
        final double L;

        switch (topology) {
        case LowpassShunt:
            // With the defaults, P is about 0 and Q is 1. L = 50/6.283e8 is about 79.6 nH, and C =
            // 1/(50·6.283e8) is about 31.8 pF.
            L = impedance * Q / omega;
            C = Math.sqrt((1.0 - P) / (1.0 + P)) / (impedance * omega);
            break;
        case LowpassSeries:
            C = Q / (impedance * omega);
            L = impedance * Math.sqrt((1.0 - P) / (1.0 + P)) / omega;
            break;
        case HighpassShunt:
            // Q sits in the denominator here, so small phases give large parts. At 0.1 degrees, Q
            // is about 0.001745, and C grows about 573 times over its value at 90 degrees.
            C = 1.0 / (impedance * Q * omega);
            L = impedance * Math.sqrt((1.0 + P) / (1.0 - P)) / omega; 
            break;
        case HighpassSeries:
            C = Math.sqrt((1.0 + P) / (1.0 - P)) / (impedance * omega);
            L = impedance / (Q * omega); 
            break;
        default:
            // should be unreachable, dead code for compiler
            return;
        }

        // initial values at calculations with ideal components
        capacitorInitial = C;
        inductorInitial = L;
        // working values, same as the ideal ones until rounded
        capacitorValue = C;
        inductorValue = L;
    }

    /**
     * Set custom value of element.
     */
    @Override
    public final void setValue(String id, double value)
            throws CalcException
    {
        // Custom component values are rejected: every call fails with CalcException. The values
        // change only through computeAll and sweepAll.
        throw new CalcException();
    }

    /**
     * Set sweep value of element.
     */
    @Override
    public final void setSweep(String id, double value,
            final double source[], final double load[],
            final double ground[])
    {
    }

    /**
     * Calculate output with custom and swept parameters.
     */
    @Override
    public final void sweepAll(final double source[],
            final double load[], final double ground[]) {

        // values after E-series rounding
        capacitorValue = ESeries.roundToNearest(capacitorInitial, load);
        // Rounding always starts from the ideal Initial values, so repeated sweeps never round an
        // already-rounded value again. Capacitors use the load array as their series setting and
        // inductors use the ground array. computeAll must run first, or the -1 defaults are what
        // gets rounded.
        inductorValue = ESeries.roundToNearest(inductorInitial, ground);
    }
    
    /**
     * Load properties of a phase shifter network.
     */
    @Override
    public final void loadProperties(
            final ParamMap properties) throws CalcException {

        // The frequency is entered in MHz and stored in Hz, so an input of 100 becomes 1.0E8.
        frequency = properties.getDouble("Freq") * 1.0E6;
        impedance = properties.getDouble("Z");
        phase = properties.getDouble("Q");
        // The cast holds because the "Type" entry is offered only the Topology values.
        topology = (Topology)properties.getRaw("Type");
    }

    /**
     * Each constant loads its resource string once, when the enum is initialised, and toString
     * returns it so the choice list shows that text instead of the constant name.
     */
    private enum Topology {
        LowpassShunt(R.string.ImpMatchInLPShunt),
        LowpassSeries(R.string.ImpMatchInLPSeries),
        HighpassShunt(R.string.ImpMatchInHPShunt),
        HighpassSeries(R.string.ImpMatchInHPSeries);

        private final String label;

        Topology(int id) {
            label = TheApp.loadString(id);
        }

        @Override
        public final String toString() {
            return label;
        }
    }
}
