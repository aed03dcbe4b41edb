/*
 * Models an inductor simulated by an op-amp circuit in one of three topologies, and picks resistor
 * and capacitor values from preferred-value series so the circuit reaches a target inductance.
 * loadProperties reads the target inductance, working frequency and topology. computeAll then
 * fills every part value, and the amplifier GBW last, because minimumAmpGbw reads the parts chosen
 * before it. Each part keeps an ideal value (the *Value fields) and a value rounded to a series
 * (the *Effective fields). The response, resonance, Q and schematic outputs all read the rounded
 * values. setValue, setSweep, simulate and sweepAll rewrite these fields later, and some of them
 * recompute partner parts so the ratios between parts hold.
 */
package app.obvevio;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Ellipse;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.CalcException;
import model.Series;
import model.Choice;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.Solver;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Shared state is the target inputs, the ideal and rounded part values, the amplifier GBW, and
 * `impedance`, which holds henries (getNames formats it with formatHenry) and drives the ideal
 * response curve.
 */
final class ObvevioElement extends CircuitElement implements Series, Solver {

    // Regular inputs
    private double inductance = 0, frequency = 0;
    /**
     * Default until loadProperties replaces it with the "Sch" property.
     */
    private Topology topology = Topology.Antoniou1;

    // Component values, ideal and rounded to the series
    private double
            r1Value = -1, r2Value = -1, r3Value = -1, r4Value = -1, c1Value = -1,
            r1Effective = -1, r2Effective = -1, r3Effective = -1, r4Effective = -1, c1Effective = -1,
            ampGbw = 0;

    // Derived values
    private double impedance = 0;

    // Constructors and initialisers

    public ObvevioElement(int identifier) {
        // Registers the three inputs under the keys "Ind", "Freq" and "Sch", which loadProperties
        // reads back by the same names.
        super(ObvevioType.ObvevioL, identifier);
        Topology defaultType = Topology.Antoniou1;
        AbstractMap properties = getPropertySet();
        // loadProperties multiplies this entry by 1e-6 to get henries, so it is entered in
        // microhenries.
        properties.put("Ind", new Message(
                3, R.string.ObvevioInIndUh, "10000", 0.001, 1e9));
        // loadProperties falls back to 20e3 Hz when this entry is absent.
        properties.put("Freq", new Message(
                3, R.string.ObvevioInMaxFr, "20k", 1, 1e6));
        // The choice list holds every Topology constant, and loadProperties casts the chosen raw
        // value back to Topology.
        properties.put("Sch", new Message(
                5, R.string.ObvevioInSch, defaultType, Topology.values()));
    }

    /**
     * Antoniou1 and Antoniou2 use two amplifiers, U1 and U2, and share the same formulas. OneOpAmp
     * uses only U1 and adds a second capacitor entry, C2, that mirrors C1.
     */
    private enum Topology {
        Antoniou1(R.string.ObvevioInAntoniou1), Antoniou2(R.string.ObvevioInAntoniou2), OneOpAmp(R.string.ObvevioInOne);

        private final String label;

        /**
         * The label is loaded once, when the enum is first used, and toString returns it, so
         * choice lists show the localized text.
         */
        Topology(int resourceId) {
            label = TheApp.loadString(resourceId);
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    // Transfer function

    private Complex[] antoniouAdmittances(double[] frequencies, Complex[] result) {
        // Evaluates the two-amplifier model with finite gain-bandwidth. The coefficients are
        // computed once from the rounded part values and reused at every frequency. The numerator
        // is nb2·ω² + j(nb1·ω − nb3·ω³) and the denominator is (dc0 − dc2·ω²) + j(dc1·ω − dc3·ω³),
        // so even powers of ω go into the real parts and odd powers into the imaginary parts. The
        // caller's array must be at least as long as `frequencies`; it is filled and returned.
        double gbwOmega = 2 * Math.PI * ampGbw;
        double c1r2 = c1Effective * r2Effective;
        double gbwC1r2 = gbwOmega * c1r2;
        double r34 = r3Effective + r4Effective;
        double
                nb1 = gbwOmega * r1Effective * (r4Effective * gbwC1r2 + r34),
                nb2 = -(r1Effective * r34 * (gbwC1r2 + 1)),
                nb3 = r1Effective * c1r2 * r34,
                dc0 = gbwOmega * gbwOmega * r3Effective,
                dc1 = gbwOmega * r34,
                dc2 = (gbwC1r2 + 1) * r34,
                dc3 = c1r2 * r34;
        // Results are written in the same order as the input frequencies.
        int index = 0;
        for (final double frequency : frequencies) {
            double omega = 2 * Math.PI * frequency;
            double omega2 = omega * omega;
            double omega3 = omega * omega2;
            result[index++] = new Complex(nb2 * omega2, nb1 * omega - nb3 * omega3)
                    .divide(dc0 - omega2 * dc2, omega * dc1 - omega3 * dc3);
        }
        return result;
    }

    /**
     * Returns an angular frequency; callers divide by 2π before formatting it as hertz. The
     * formula is the zero of the denominator's real part, dc0 − dc2·ω², with gbwC1r2 + 1 taken as
     * gbwC1r2, which holds when 2π·GBW·C1·R2 is much larger than 1. Example: GBW 1 MHz, C1 10 nF,
     * R2 = R3 = R4 = 1 kΩ gives √(6.283e9 / 0.02) ≈ 5.6e5 rad/s, about 89 kHz.
     */
    private double antoniouResonance() {
        return Math.sqrt(2 * Math.PI * ampGbw * r3Effective / (c1Effective * r2Effective * (r3Effective + r4Effective)));
    }

    // Utilities

    private static double equivalentCapacitance(double omega, double inductance) {
        // Gives the capacitance that resonates with `inductance` at angular frequency `omega`, C =
        // 1/(ω²L). Callers pass the angular resonance from resonanceFrequency. A zero omega or
        // inductance gives infinity.
        return 1 / (omega * omega * inductance);
    }

    /**
     * Builds the drawing for Antoniou1. The inductor symbol at (0, 100) is made of two lines and
     * two half-ellipse arcs. The part names match those findProperty and listProperties use. The
     * "F", "C" and "Q" text labels match the names listProperties gives to its resonance,
     * capacitance and Q rows.
     */
    static ArrayList schematicAntoniou1() {
        ArrayList shapes = new ArrayList();

        Shape ind0 = new Line(Shape.colorOutline, new float[]{0, 0}, new float[]{25, 0});
        Shape ind1 = new Line(Shape.colorOutline, new float[]{0, 0}, new float[]{-50, -75});
        Shape ind2 = new Ellipse(0, -12.5f, 12.5f, 270, 180, Shape.colorMuted);
        Shape ind3 = new Ellipse(0, -37.5f, 12.5f, 270, 180, Shape.colorMuted);
        shapes.add(new CompositeShape(0, 100, new Shape[]{ind0, ind1, ind2, ind3},
                "L", 20, -20, 20, -40));

        Shape[] oa0 = Shape.opAmp;
        // Each amplifier carries one extra property line, labelled with the minimum-GBW string.
        shapes.add(new CompositeShape(150, 125, oa0, "U1",
                40, -10, 40, -100,
                new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICMinGBW),
                        40, -125)}));

        Shape[] oa1 = Shape.opAmp;
        shapes.add(new CompositeShape(450, 50, oa1, "U2",
                40, -10, 40, -100,
                new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICMinGBW),
                        40, -125)}));

        // Part positions here place C1 horizontally between R4 and R2. Antoniou2 moves these parts
        // around.
        shapes.add(new CompositeShape(225, 150, Shape.resistorHorizontal, "R1",
                0, 20, 0, -35));
        shapes.add(new CompositeShape(425, 75, Shape.resistorHorizontal, "R2",
                -20, 20, 15, 20));
        shapes.add(new CompositeShape(400, -50, Shape.resistorVertical, "R3",
                20, -30, 20, -50));
        shapes.add(new CompositeShape(300, 50, Shape.resistorVertical, "R4",
                20, -30, 20, -50));
        shapes.add(new CompositeShape(325, 75, Shape.capacitorHorizontal, "C1",
                0, 45, 12, 25, 2));

        shapes.add(new CompositeShape(50, 0, Shape.ground));
        shapes.add(new CompositeShape(500, 75, Shape.groundHorizontal));

        shapes.add(new Line(new float[]{0, 200}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{0, 50}, new float[]{0, 0}));
        shapes.add(new Line(new float[]{100, 100}, new float[]{100, 150}));
        shapes.add(new Line(new float[]{375, 400, 400}, new float[]{75, 75, 25}));
        shapes.add(new Line(new float[]{100, 100, 400}, new float[]{50, -25, -25}));
        // The feedback run from the right-hand amplifier comes back at y = -125, level with the R3
        // end.
        shapes.add(new Line(new float[]{300, 600, 600, 400},
                new float[]{150, 150, -125, -125}));

        shapes.add(new Junction(100, 150));
        shapes.add(new Junction(300, -25));
        shapes.add(new Junction(300, 75));
        shapes.add(new Junction(400, -25));
        shapes.add(new Junction(400, 75));
        shapes.add(new Junction(600, 0));

        shapes.add(new TextLabel("F", 50, -100));
        shapes.add(new TextLabel("C", 50, -125));
        shapes.add(new TextLabel("Q", 50, -150));

        return shapes;
    }

    /**
     * Same layout as Antoniou1, except that C1 is drawn vertical where R3 was, R2 is vertical, R3
     * and R4 are horizontal, and the return line ends at y = -100.
     */
    private static ArrayList schematicAntoniou2() {
        ArrayList shapes = new ArrayList();

        Shape ind0 = new Line(Shape.colorOutline, new float[]{0, 0}, new float[]{25, 0});
        Shape ind1 = new Line(Shape.colorOutline, new float[]{0, 0}, new float[]{-50, -75});
        Shape ind2 = new Ellipse(0, -12.5f, 12.5f, 270, 180, Shape.colorMuted);
        Shape ind3 = new Ellipse(0, -37.5f, 12.5f, 270, 180, Shape.colorMuted);
        shapes.add(new CompositeShape(0, 100, new Shape[]{ind0, ind1, ind2, ind3},
                "L", 20, -20, 20, -40));

        Shape[] oa0 = Shape.opAmp;
        shapes.add(new CompositeShape(150, 125, oa0, "U1",
                40, -10, 40, -100,
                new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICMinGBW),
                        40, -125)}));

        Shape[] oa1 = Shape.opAmp;
        shapes.add(new CompositeShape(450, 50, oa1, "U2",
                40, -10, 40, -100,
                new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICMinGBW),
                        40, -125)}));

        shapes.add(new CompositeShape(225, 150, Shape.resistorHorizontal, "R1",
                0, 20, 0, -35));
        shapes.add(new CompositeShape(300, 50, Shape.resistorVertical, "R2",
                20, -40, 20, -60));
        shapes.add(new CompositeShape(325, 75, Shape.resistorHorizontal, "R3",
                0, 20, 0, -35));
        shapes.add(new CompositeShape(425, 75, Shape.resistorHorizontal, "R4",
                -20, 20, 15, 20));
        shapes.add(new CompositeShape(400, -50, Shape.capacitorVertical, "C1",
                10, 0, 10, -40));

        shapes.add(new CompositeShape(50, 0, Shape.ground));
        shapes.add(new CompositeShape(500, 75, Shape.groundHorizontal));

        shapes.add(new Line(new float[]{0, 200}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{0, 50}, new float[]{0, 0}));
        shapes.add(new Line(new float[]{100, 100}, new float[]{100, 150}));
        shapes.add(new Line(new float[]{400, 400}, new float[]{25, 75}));
        shapes.add(new Line(new float[]{100, 100, 400}, new float[]{50, -25, -25}));
        shapes.add(new Line(new float[]{300, 600, 600, 400},
                new float[]{150, 150, -100, -100}));

        shapes.add(new Junction(100, 150));
        shapes.add(new Junction(300, -25));
        shapes.add(new Junction(300, 75));
        shapes.add(new Junction(400, -25));
        shapes.add(new Junction(400, 75));
        shapes.add(new Junction(600, 0));

        shapes.add(new TextLabel("F", 50, -100));
        shapes.add(new TextLabel("C", 50, -125));
        shapes.add(new TextLabel("Q", 50, -150));

        return shapes;
    }

    /**
     * Drawing for the single-amplifier topology, with one amplifier, four resistors, C1 and C2,
     * and three grounds. The amplifier's property line sits at y = -150, so the F, C and Q labels
     * are moved down to -200 through -250.
     */
    private static ArrayList schematicOneOpAmp() {
        ArrayList shapes = new ArrayList();

        Shape ind0 = new Line(Shape.colorOutline, new float[]{0, 0}, new float[]{25, 0});
        Shape ind1 = new Line(Shape.colorOutline, new float[]{0, 0}, new float[]{-50, -75});
        Shape ind2 = new Ellipse(0, -12.5f, 12.5f, 270, 180, Shape.colorMuted);
        Shape ind3 = new Ellipse(0, -37.5f, 12.5f, 270, 180, Shape.colorMuted);
        shapes.add(new CompositeShape(0, 100, new Shape[]{ind0, ind1, ind2, ind3},
                "L", 20, -20, 20, -40));

        Shape[] oa = Shape.opAmp;
        shapes.add(new CompositeShape(250, 75, oa, "U1",
                40, -10, 40, -110,
                new CompositeShape.PropertySpec[]{new CompositeShape.PropertySpec(TheApp.loadString(R.string.ICMinGBW),
                        40, -150)}));

        shapes.add(new CompositeShape(150, 125, Shape.resistorVertical, "R1",
                20, -30, 20, -50));
        shapes.add(new CompositeShape(150, 25, Shape.resistorVertical, "R2",
                -45, -15, 20, -15));
        shapes.add(new CompositeShape(400, 125, Shape.resistorVertical, "R3",
                -45, -30, -20, -50, 1));
        shapes.add(new CompositeShape(475, 125, Shape.resistorVertical, "R4",
                20, -30, 20, -50));
        shapes.add(new CompositeShape(200, -75, Shape.capacitorVertical, "C1",
                10, 0, 10, -40));
        shapes.add(new CompositeShape(425, 25, Shape.capacitorHorizontal, "C2",
                0, -45, -10, -100));

        shapes.add(new CompositeShape(50, 0, Shape.ground));
        shapes.add(new CompositeShape(150, -50, Shape.ground));
        shapes.add(new CompositeShape(200, -125, Shape.ground));

        shapes.add(new Line(new float[]{0, 475}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{0, 50}, new float[]{0, 0}));
        shapes.add(new Line(new float[]{150, 200}, new float[]{50, 50}));
        shapes.add(new Line(new float[]{200, 200, 475, 475}, new float[]{0, -50, -50, 50}));
        shapes.add(new Line(new float[]{400, 400}, new float[]{25, 50}));

        shapes.add(new Junction(150, 50));
        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(200, -50));
        shapes.add(new Junction(400, 25));
        shapes.add(new Junction(400, 150));
        shapes.add(new Junction(475, 25));

        shapes.add(new TextLabel("F", 50, -200));
        shapes.add(new TextLabel("C", 50, -225));
        shapes.add(new TextLabel("Q", 50, -250));

        return shapes;
    }

    // Physical ops

    // Ideal inductor: j * omega * L for every frequency
    private Complex[] shuntAdmittances(double[] frequencies, Complex[] result) {
        int length = frequencies.length;
        for (int index = 0; index < length; index++) {
            double omega = frequencies[index] * 2 * Math.PI;
            // `impedance` is the target inductance after computeAll, or the value setValue derived
            // from the parts, so this curve follows the latest of these.
            result[index] = new Complex(0, omega * impedance);
        }
        return result;
    }

    // Inductance simulated by the circuit with the rounded component values
    private double equivalentInductance() {
        double numerator, denominator;

        // OneOpAmp: L = R3·R4·C1·(R1+R2)/R1. With R1 = R3 = R4 = R and R2 = 3R this is 4R²C, e.g.
        // 1 kΩ with 2.5 nF gives 10 mH. The Antoniou formula C1·R1·R2·R4/R3 reduces to C·R² when
        // all resistors are equal, e.g. 1 kΩ with 10 nF also gives 10 mH.
        switch (topology) {
            case OneOpAmp:
                numerator = r3Effective * r4Effective * c1Effective * (r2Effective + r1Effective);
                denominator = r1Effective;
                break;
            default:
                numerator = c1Effective * r1Effective * r2Effective * r4Effective;
                denominator = r3Effective;
                break;
        }

        return numerator / denominator;
    }

    /**
     * Evaluates the single-amplifier model: numerator ω·nb1 + j·nb2·ω², denominator ω·dc1 +
     * j(dc2·ω² + dc0). Only R1, R2, C1 and the GBW enter these coefficients; R3 and R4 are not
     * read here. Results go into the caller's array in input order.
     */
    private Complex[] oneOpAmpAdmittances(double[] frequencies, Complex[] result) {
        double gbwOmega = 2 * Math.PI * ampGbw;
        double gbwC1r1 = c1Effective * gbwOmega * r1Effective;
        double
                nb1 = (gbwC1r1 * r1Effective + r1Effective) * r2Effective + r1Effective * r1Effective * (gbwC1r1 + 1),
                nb2 = c1Effective * 2 * r1Effective * r1Effective * (r2Effective + r1Effective),
                dc1 = (1 - gbwC1r1) * r2Effective + (3 * c1Effective * gbwOmega * r1Effective + 2) * r1Effective,
                dc0 = -gbwOmega * r1Effective,
                dc2 = c1Effective * r1Effective * (r2Effective * 4 + r1Effective * 6);
        int index = 0;
        for (final double frequency : frequencies) {
            double omega = 2 * Math.PI * frequency;
            double omega2 = omega * omega;
            result[index++] = new Complex(omega * nb1, nb2 * omega2).divide(omega * dc1, omega2 * dc2 + dc0);
        }
        return result;
    }

    /**
     * Returns the angular frequency at which the denominator's imaginary part, dc2·ω² + dc0, is
     * zero. Since dc2 = 2·C1·R1·(2R2+3R1) and dc0 = −2π·GBW·R1, ω² reduces to
     * π·GBW/(C1·(2R2+3R1)).
     */
    private double oneOpAmpResonance() {
        return Math.sqrt(Math.PI * ampGbw / (c1Effective * (2 * r2Effective + 3 * r1Effective)));
    }

    /**
     * Antoniou2 falls to the default case and shares the Antoniou1 formula.
     */
    private double resonanceFrequency() {
        switch (topology) {
            case OneOpAmp:
                return oneOpAmpResonance();
            default:
                return antoniouResonance();
        }
    }

    /**
     * Evaluates the model at a single frequency through a one-element array and returns imaginary
     * over real. A zero real part gives positive infinity instead of a division by zero. A
     * negative real part gives a negative Q.
     */
    private double qualityFactor(double frequency) {
        double[] frequencyList = new double[]{frequency};
        Complex[] result = new Complex[1];
        Complex value;
        switch (topology) {
            case OneOpAmp:
                value = oneOpAmpAdmittances(frequencyList, result)[0];
                break;
            default:
                value = antoniouAdmittances(frequencyList, result)[0];
        }
        double real = value.getRe();
        return real != 0 ? value.getIm() / real : Double.POSITIVE_INFINITY;
    }

    // Internal element value setters

    private double minimumAmpGbw() {
        // polesTo is four times the working angular frequency (8π·f = 4·2π·f), and both formulas
        // scale with its square, so doubling the frequency quadruples the bound. The formulas read
        // the rounded part values, so those must be set first. Example, Antoniou with 20 kHz, 10
        // nF and all resistors 1 kΩ: 1e-8 · (5.03e5)² · 2000 · 1000 / (1000 · 2π) ≈ 804 kHz.
        double polesTo = 8 * Math.PI * frequency;
        double polesBw = CircuitElement.multiplyAll(1, frequency, 200);
        double minimumGbw;
        switch (topology) {
            case OneOpAmp:
                minimumGbw = c1Effective * (r2Effective * 4 + r1Effective * 6) * polesTo * polesTo / (2 * Math.PI);
                break;
            default:
                minimumGbw = c1Effective * polesTo * polesTo * (r4Effective + r3Effective) * r2Effective / (r3Effective * 2 * Math.PI);
        }
        // The result is never below the bandwidth from multiplyAll for gain 1 at the working
        // frequency.
        return Math.max(minimumGbw, polesBw);
    }

    /**
     * Called through setSweep for the Antoniou topologies. It keeps the ideal L = C1·R1·R2·R4/R3
     * by recomputing a partner part, which is rounded to the resistor series `tolerances`.
     * Example: L 10 mH, C1 10 nF, R3 = R4 = 1 kΩ, R1 set to 2 kΩ gives R2 =
     * 0.01·1000/(1e-8·2000·1000) = 500 Ω before rounding. A name that matches no case changes
     * nothing.
     */
    private void setAntoniouValue(String propertyName, double value,
                                  double[] tolerances, double[] primary, double[] secondary) throws CalcException {
        switch (propertyName) {
            case "R1":
                r1Value = value;
                r1Effective = value;
                r2Value = inductance * r3Effective / (c1Effective * r1Effective * r4Effective);
                r2Effective = ESeries.roundToNearest(r2Value, tolerances);
                break;
            case "R2":
                r2Value = value;
                r2Effective = value;
                r1Value = inductance * r3Effective / (c1Effective * r2Effective * r4Effective);
                r1Effective = ESeries.roundToNearest(r1Value, tolerances);
                break;
            case "R3":
            // R3 and R4 are always set together, so their ratio stays 1 and the inductance formula
            // is unchanged.
            case "R4":
                r3Value = r4Value = value;
                r3Effective = r4Effective = value;
                break;
            case "C1":
                c1Value = value;
                c1Effective = value;
                // Splits the inductance evenly over R1 and R2: both become √(L/C1), and both take
                // the same rounded value.
                r2Value = r1Value = Math.sqrt(inductance / c1Value);
                r1Effective = r2Effective = ESeries.roundToNearest(r1Value, tolerances);
                break;
            case "U1":
            case "U2":
                // A GBW down to one tenth of the computed minimum is accepted; anything lower
                // throws before ampGbw changes.
                double minimumGbw = minimumAmpGbw() * 0.1;
                if (value < minimumGbw) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(minimumGbw)));
                }
                ampGbw = value;
                break;
        }
    }

    /**
     * Called through setSweep for OneOpAmp. R1, R3 and R4 always move together, and R2 is tied to
     * three times them, rounded to `tolerances`. Setting C1 gives R = √(L/(4·C1)), e.g. 10 mH with
     * 2.5 nF gives 1 kΩ and R2 = 3 kΩ before rounding. Only "U1" sets the GBW; "U2" matches no
     * case and changes nothing.
     */
    private void setOneOpAmpValue(String propertyName, double value,
                                  double[] tolerances, double[] primary, double[] secondary) throws CalcException {
        switch (propertyName) {
            case "R1":
            case "R3":
            case "R4":
                r1Value = r3Value = r4Value = value;
                r1Effective = r3Effective = r4Effective = value;
                r2Value = value * 3;
                r2Effective = ESeries.roundToNearest(r2Value, tolerances);
                break;
            case "R2":
                r2Value = value;
                r2Effective = value;
                r1Value = r3Value = r4Value = value / 3;
                r1Effective = r3Effective = r4Effective = ESeries.roundToNearest(r4Value, tolerances);
                break;
            case "C1":
                c1Value = value;
                c1Effective = value;
                r3Value = r4Value = r1Value = Math.sqrt(inductance / (c1Value * 4));
                r3Effective = r4Effective = r1Effective = ESeries.roundToNearest(r1Value, tolerances);
                r2Value = r1Effective * 3;
                r2Effective = ESeries.roundToNearest(r2Value, tolerances);
                break;
            case "U1":
                double minimumGbw = minimumAmpGbw() * 0.1;
                if (value < minimumGbw) {
                    throw new CalcException(TheApp.formatString(
                            R.string.SchExMustGreaterThan1, UnitFormatter.formatHertz(minimumGbw)));
                }
                ampGbw = value;
                break;
        }
    }

    // Public interface and implementation

    @Override
    public final void simulate(int resourceId, String[] values,
                                  double[] tolerances, double[] primary, double[] secondary) throws CalcException {
        // Applies one row produced by runSweep: values[0] is the C1 column and values[1] the
        // resistor column. For OneOpAmp, R2 is recomputed as three times the resistor value and
        // rounded, rather than read from the row. Any other resourceId does nothing.
        if (resourceId == R.string.TuneLblInd) {
            try {
                c1Effective = c1Value = UnitFormatter.parseValue(values[0]);
                switch (topology) {
                    case Antoniou1:
                    case Antoniou2: {
                        double resistance = UnitFormatter.parseValue(values[1]);
                        r1Value = r2Value = r3Value = r4Value = resistance;
                        r1Effective = r2Effective = r3Effective = r4Effective = resistance;
                        break;
                    }
                    case OneOpAmp: {
                        double resistance = UnitFormatter.parseValue(values[1]);
                        r1Value = r3Value = r4Value = resistance;
                        r1Effective = r3Effective = r4Effective = resistance;
                        r2Value = resistance * 3;
                        r2Effective = ESeries.roundToNearest(r2Value, tolerances);
                        break;
                    }
                    default:
                        break;
                }
            } catch (NumberFormatException e) {
                // Parse failures from UnitFormatter are turned into CalcException so callers
                // handle a single exception type.
                throw new CalcException(e.getMessage());
            }
        }
    }

    @Override
    public final void loadProperties(ParamMap parameters) throws CalcException {
        // The "Ind" entry is in microhenries and is scaled here to henries; the other inductance
        // formulas all work in henries.
        inductance = parameters.getDouble("Ind") * 1e-6;
        frequency = parameters.getDoubleOr("Freq", 20e3);
        // The raw value must be a Topology constant, or this cast throws.
        topology = (Topology) parameters.getRaw("Sch");
    }

    @Override
    public final void computeAll(double[] tolerances, double[] primary, double[] secondary) {
        // The ideal curve starts at the target inductance. setValue later replaces it with the
        // value derived from the parts.
        impedance = inductance;
        if (topology == Topology.OneOpAmp) {
            // Lower the starting resistance until the matching capacitance exceeds 1e-10,
            //then pick the resistor ratio that gives the closest capacitor value.
            double r = 100;
            // The condition tests the C1 needed when R2 = 3R. With 10 mH, 0.01/(4·100²) = 2.5e-7,
            // so r stays 100. With 1 µH, r drops once to 10, where C1 = 2.5e-9.
            while ((inductance / (4 * r * r)) <= 1e-10) {
                r *= 1e-1;
            }
            if (tolerances != null && primary != null) {
                double cost = Double.MAX_VALUE;
                // Each candidate gives R1, R3 and R4 from yMin and R2 from xMin (ideal) and xMax
                // (rounded). C1 is fitted as L/((R2+R1)·R1). The cost is the absolute gap between
                // that fit and its nearest value in the `primary` series. The strict < keeps the
                // first of tied candidates. If the list is empty, the earlier values stay.
                for (final Quad pair : (ArrayList<Quad>) closestRatios(3, r, tolerances)) {
                    double r1Candidate = pair.yMin;
                    double c1Fit = inductance / ((pair.xMax + r1Candidate) * r1Candidate);
                    double c1Rounded = ESeries.roundToNearest(c1Fit, primary);
                    double newCost = Math.abs(c1Rounded - c1Fit);
                    if (newCost < cost) {
                        r1Value = r1Candidate;
                        r1Effective = r1Candidate;
                        r3Value = r1Candidate;
                        r3Effective = r1Candidate;
                        r4Value = r1Candidate;
                        r4Effective = r1Candidate;
                        r2Value = pair.xMin;
                        r2Effective = pair.xMax;
                        c1Value = c1Fit;
                        c1Effective = c1Rounded;
                        cost = newCost;
                    }
                }
            } else {
                // Without series to choose from, use the ideal values.
                r1Value = r1Effective = r;
                r3Value = r3Effective = r;
                r4Value = r4Effective = r;
                r2Value = r2Effective = r * 3;
                // With R2 = 3r, this is L/(4r²), the equal-resistor case of equivalentInductance.
                c1Value = c1Effective = inductance / (r1Value * (r2Value + r1Value));
                // The rounded fields are then derived from these ideal values by sweepAll.
                sweepAll(tolerances, primary, secondary);
            }
        } else if (tolerances != null && primary != null) {
            // Run through the resistor series and, for each resistance, try the neighbouring
            //capacitor values; retain the combination with the least deviation.
            double r = 1_000;
            double cost = Double.MAX_VALUE;
            double[] covering = new double[2];
            // All four resistors are equal, so the target needs C1 = L/r². Each resistor step is
            // checked against the capacitor values that roundToNearestPair writes into `covering`.
            ESeries.ValueIterator steps = ESeries.ceilingIterator(r, tolerances);
            do {
                r = steps.current();
                double c1Fit = inductance / (r * r);
                // The returned count is how many entries of `covering` were filled; the inner loop
                // walks them from last to first.
                int limit = ESeries.roundToNearestPair(c1Fit, primary, covering);
                do {
                    double c1Candidate = covering[--limit];
                    double newCost = Math.abs(c1Candidate - c1Fit);
                    if (newCost < cost) {
                        c1Value = c1Fit;
                        c1Effective = c1Candidate;
                        r2Value = r1Value = r;
                        r2Effective = r1Effective = r;
                        r3Value = r4Value = r;
                        r3Effective = r4Effective = r;
                        cost = newCost;
                    }
                } while (limit > 0);
            } while (steps.hasNext());
        } else {
            // Without series to choose from, use the ideal values.
            r1Value = r2Value = r3Value = r4Value = 1000;
            // This is L/R² with R = 1000 Ω, e.g. 10 mH gives 10 nF. The rounded fields are left to
            // sweepAll.
            c1Value = impedance * 1000 / (1000 * 1000 * 1000);
            sweepAll(tolerances, primary, secondary);
        }

        // Derive a suitable GBW.
        ampGbw = minimumAmpGbw();
    }

    @Override
    public final void setValue(String componentName, double componentValue) throws CalcException {
        // Unlike setSweep, this assigns the given value exactly, with no rounding. Zero and
        // negative values are rejected before any field changes.
        if (componentValue <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, componentName));
        }
        switch (topology) {
            case OneOpAmp:
                switch (componentName) {
                    case "R1":
                    case "R3":
                    case "R4":
                        r1Value = r3Value = r4Value = componentValue;
                        r1Effective = r3Effective = r4Effective = componentValue;
                        // The rounded R2 is also set to exactly three times the value, not rounded
                        // to a series.
                        r2Value = componentValue * 3;
                        r2Effective = componentValue * 3;
                        break;
                    case "R2":
                        r2Value = componentValue;
                        r2Effective = componentValue;
                        r1Value = r3Value = r4Value = componentValue / 3;
                        r1Effective = r3Effective = r4Effective = componentValue / 3;
                        break;
                    case "C1":
                    // C2 is not stored separately; it writes the same fields as C1.
                    case "C2":
                        c1Value = componentValue;
                        c1Effective = componentValue;
                        break;
                    case "U1":
                        ampGbw = componentValue;
                        // GBW changes and "void" return early, so `impedance` is not recomputed
                        // for them.
                        return;
                    case "void":
                        return;
                }
                // This is equivalentInductance with R3 = R4 = R1, so the ideal curve tracks the
                // edited parts. A name that matches no case still reaches this line.
                impedance = c1Effective * r1Effective * (r1Effective + r2Effective);
                break;
            default:
                switch (componentName) {
                    case "R1":
                        r1Value = componentValue;
                        r1Effective = componentValue;
                        break;
                    case "R2":
                        r2Value = componentValue;
                        r2Effective = componentValue;
                        break;
                    case "R3":
                        r3Value = componentValue;
                        r3Effective = componentValue;
                        break;
                    case "R4":
                        r4Value = componentValue;
                        r4Effective = componentValue;
                        break;
                    case "C1":
                        c1Value = componentValue;
                        c1Effective = componentValue;
                        break;
                    case "U1":
                    case "U2":
                        ampGbw = componentValue;
                        return;
                    case "void":
                        return;
                }
                // Same formula as the Antoniou case of equivalentInductance, applied to the
                // rounded values.
                impedance = c1Effective * r1Effective * r2Effective * r4Effective / r3Effective;
                break;
        }
    }

    @Override
    public final double[] getValues(int band) {
        // Only band 1 has a value: the working frequency. Every other band gets null.
        return band == 1 ? new double[]{frequency} : null;
    }

    @Override
    public final String[] getLabels(int band) {
        return band == 1 ? new String[]{UnitFormatter.formatHertz(frequency)} : null;
    }

    @Override
    public final String[] getNames() {
        // Two names match getCount and sample types 0 and 1: the ideal curve, labelled with
        // `impedance` in henries, then the simulated circuit.
        return new String[]{
                TheApp.formatString(R.string.ObvevioImpL1, UnitFormatter.formatHenry(impedance)),
                TheApp.loadString(R.string.ObvevioImp)
        };
    }

    @Override
    public final int getCount() {
        return 2;
    }

    @Override
    public final Complex[] getSamples(int type, double[] frequencies, Complex[] result) {
        // Type 0 is the ideal j·ω·L; type 1 is the model for the current topology. Other types get
        // null.
        switch (type) {
            case 0:
                return shuntAdmittances(frequencies, result);
            case 1:
                switch (topology) {
                    case Antoniou1:
                    case Antoniou2:
                        return antoniouAdmittances(frequencies, result);
                    case OneOpAmp:
                        return oneOpAmpAdmittances(frequencies, result);
                }
        }
        return null;
    }

    @Override
    public final double getScale() {
        return frequency;
    }

    @Override
    public final void sweepAll(double[] tolerances, double[] primary, double[] secondary) {
        // Resistors are rounded to `tolerances` and C1 to `primary`. ampGbw is left as it is.
        r1Effective = ESeries.roundToNearest(r1Value, tolerances);
        r2Effective = ESeries.roundToNearest(r2Value, tolerances);
        r3Effective = ESeries.roundToNearest(r3Value, tolerances);
        r4Effective = ESeries.roundToNearest(r4Value, tolerances);
        c1Effective = ESeries.roundToNearest(c1Value, primary);
    }

    @Override
    public final void runSweep(int resourceId, double targetValue,
                               double[] tolerances, double[] primary, double[] secondary, Listener onProgress) {
        if (resourceId != R.string.TuneLblInd) {
            return;
        }

        // Step through the capacitor series up to ten times the starting value.
        double maximumInductance = 10 * targetValue;
        double[] covering = new double[2];
        // Each step's c1 comes from `primary`, starting from the iterator floorIterator gives for
        // targetValue. The loop stops once c1 exceeds the bound or the listener stops running.
        ESeries.ValueIterator steps = ESeries.floorIterator(targetValue, primary);
        switch (topology) {
            case OneOpAmp:
                for (double c1 = steps.next(); (c1 <= maximumInductance) && onProgress.isRunning(); c1 = steps.next()) {
                    // The ideal R1 for this C1 comes from L = 4R1²·C1. Each neighbouring series
                    // value of R1 is tried, and R2 is rounded from 3·R1.
                    double r1Initial = Math.sqrt(inductance / (4 * c1));
                    int limit = ESeries.roundToNearestPair(r1Initial, tolerances, covering);
                    do {
                        double r1 = covering[--limit];
                        double r2 = ESeries.roundToNearest(r1 * 3, tolerances);
                        // This is the OneOpAmp equivalentInductance with R3 = R4 = R1, so a row
                        // reports the inductance those parts would give. Example: 2.5 nF, 1 kΩ and
                        // 3 kΩ give 1000·4000·2.5e-9 = 10 mH, a deviation of +0.00% for a 10 mH
                        // target.
                        double l = r1 * (r2 + r1) * c1;
                        double variance = l / inductance;
                        onProgress.onMessage(new String[]{
                                UnitFormatter.formatFarad(c1),
                                UnitFormatter.formatResistance(r1),
                                UnitFormatter.formatResistance(r2),
                                UnitFormatter.formatSignedPercent((variance - 1) * 100)
                        });
                    } while (limit > 0);
                }
                break;
            case Antoniou1:
            case Antoniou2:
                for (double c1 = steps.next(); (c1 <= maximumInductance) && onProgress.isRunning(); c1 = steps.next()) {
                    // With R1 = R2 and R3 = R4, L = C1·R², so the single resistor column holds all
                    // four resistors.
                    double r1r2 = Math.sqrt(inductance / c1);
                    int limit = ESeries.roundToNearestPair(r1r2, tolerances, covering);
                    do {
                        double r1r2Covered = covering[--limit];
                        double l = c1 * r1r2Covered * r1r2Covered;
                        double variance = l / inductance;
                        onProgress.onMessage(new String[]{
                                UnitFormatter.formatFarad(c1),
                                UnitFormatter.formatResistance(r1r2Covered),
                                UnitFormatter.formatSignedPercent((variance - 1) * 100)
                        });
                    } while (limit > 0);
                }
                break;
        }
    }

    @Override
    public final Choice[] getOutputs() {
        // Offers one tuning choice, for inductance, seeded with the rounded C1. The column headers
        // match the row layout runSweep sends: four columns for OneOpAmp and three for the
        // Antoniou topologies.
        switch (topology) {
            case OneOpAmp:
                return new Choice[]{
                        new Choice(R.string.TuneLblInd,
                                TheApp.loadString(R.string.TuneLblInd),
                                TheApp.formatString(R.string.TuneTgtInd1, UnitFormatter.formatHenry(inductance)),
                                "C1", UnitFormatter.formatFarad(c1Effective),
                                FaradUnit.values(),
                                new String[]{"C1", "R1,R3,R4", "R2", TheApp.loadString(R.string.TuneHdrDev)})
                };
            default:
                return new Choice[]{
                        new Choice(R.string.TuneLblInd,
                                TheApp.loadString(R.string.TuneLblInd),
                                TheApp.formatString(R.string.TuneTgtInd1, UnitFormatter.formatHenry(inductance)),
                                "C1", UnitFormatter.formatFarad(c1Effective),
                                FaradUnit.values(),
                                new String[]{"C1", "R1,R2,R3,R4", TheApp.loadString(R.string.TuneHdrDev)})
                };
        }
    }

    @Override
    public final Component findProperty(String name, boolean supply) {
        // C2 reads the C1 fields, and U1 and U2 both report the single ampGbw as ideal and rounded
        // value. Unknown names return null.
        switch (name) {
            case "C1":
            case "C2":
                return new Component(this, name, 4, c1Value, c1Effective);
            case "R1":
                return new Component(this, name, 1, r1Value, r1Effective);
            case "R2":
                return new Component(this, name, 1, r2Value, r2Effective);
            case "R3":
                return new Component(this, name, 1, r3Value, r3Effective);
            case "R4":
                return new Component(this, name, 1, r4Value, r4Effective);
            case "U1":
            case "U2":
                return new Component(this, name, -18, ampGbw, ampGbw);
        }
        return null;
    }

    @Override
    public final ArrayList listProperties(boolean supply) {
        // Every resistor row carries the same tolerance detail. C2 appears only for OneOpAmp and
        // U2 only for the Antoniou topologies, matching the schematics listChildren returns. The
        // rows named L, F, C and Q follow, with the same names as the schematic labels.
        ArrayList components = new ArrayList();
        String tolerance1 = TheApp.loadString(R.string.ICTolerance);
        String deviationRatio1 = UnitFormatter.formatPercentPlain(1);
        components.add(new Component(this, "R1", 1, r1Value, r1Effective).addDetail(tolerance1, deviationRatio1));
        components.add(new Component(this, "R2", 1, r2Value, r2Effective).addDetail(tolerance1, deviationRatio1));
        components.add(new Component(this, "R3", 1, r3Value, r3Effective).addDetail(tolerance1, deviationRatio1));
        components.add(new Component(this, "R4", 1, r4Value, r4Effective).addDetail(tolerance1, deviationRatio1));
        components.add(new Component(this, "C1", 4, c1Value, c1Effective));
        if (topology == Topology.OneOpAmp) {
            components.add(new Component(this, "C2", 4, c1Value, c1Effective));
        }
        components.add(new Component(this, "U1", 47,
                TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(ampGbw)));
        if (topology == Topology.Antoniou1 || topology == Topology.Antoniou2) {
            components.add(new Component(this, "U2", 47,
                    TheApp.loadString(R.string.LblOA))
                    .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(ampGbw)));
        }
        // This local holds the circuit's equivalent inductance from the rounded parts and hides
        // the target field of the same name.
        double inductance = equivalentInductance();
        components.add(new Component(this, "L", -49, UnitFormatter.formatHenryNoSpace(inductance)));
        double resonance = resonanceFrequency();
        // Q is evaluated at the working frequency, while the F row shows the resonance in hertz.
        double qFactor = qualityFactor(this.frequency);
        components.add(new Component(this, "F", -49,
                TheApp.formatString(R.string.ObvevioSchF1, UnitFormatter.formatHertz(resonance / (2 * Math.PI)))));
        components.add(new Component(this, "C", -49,
                TheApp.formatString(R.string.ObvevioSchC1, UnitFormatter.formatFarad(equivalentCapacitance(resonance, inductance)))));
        components.add(new Component(this, "Q", -49,
                TheApp.formatString(R.string.ObvevioSchQ2, UnitFormatter.formatScientific(qFactor), UnitFormatter.formatHertz(this.frequency))));
        return components;
    }

    @Override
    public final ArrayList listElements(boolean supply) {
        // Summary pairs: equivalent inductance, resonance, the capacitance that resonates with it,
        // and the GBW. The local `frequency` hides the field and holds the angular resonance, so
        // it is divided by 2π for display.
        ArrayList result = new ArrayList();
        double inductance = equivalentInductance();
        result.add(new StringPair(TheApp.loadString(R.string.ObvevioInd), UnitFormatter.formatHenry(inductance)));
        double frequency = resonanceFrequency();
        result.add(new StringPair(TheApp.loadString(R.string.ObvevioResonance), UnitFormatter.formatHertz(frequency / (2 * Math.PI))));
        double capacitance = equivalentCapacitance(frequency, inductance);
        result.add(new StringPair(TheApp.loadString(R.string.ObvevioCap), UnitFormatter.formatFarad(capacitance)));
        result.add(new StringPair(TheApp.loadString(R.string.AmpGBW), UnitFormatter.formatHertz(ampGbw)));
        return result;
    }

    @Override
    public final ArrayList listChildren(boolean supply) {
        // Antoniou1 is the default case.
        switch (topology) {
            case OneOpAmp:
                return schematicOneOpAmp();
            case Antoniou2:
                return schematicAntoniou2();
            default:
                return schematicAntoniou1();
        }
    }

    @Override
    public final void setSweep(String componentName, double componentValue,
                               double[] tolerances, double[] primary, double[] secondary) throws CalcException {
        // Non-positive values are rejected before anything changes. The topology helpers then
        // recompute and round partner parts so the inductance holds.
        if (componentValue <= 0) {
            throw new CalcException(
                    TheApp.formatString(R.string.SchExInvalidVal1, componentName));
        }
        switch (topology) {
            case Antoniou1:
            case Antoniou2:
                setAntoniouValue(componentName, componentValue, tolerances, primary, secondary);
                break;
            case OneOpAmp:
                setOneOpAmpValue(componentName, componentValue, tolerances, primary, secondary);
                break;
        }
    }

    @Override
    public final boolean isVisible(int band) {
        // The element reports itself as not visible for every band.
        return false;
    }

}
