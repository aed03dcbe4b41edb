/*
 * Designs a passive LC ladder filter and produces both a component list and a schematic for it.
 * loadProperties reads the user settings, validates them and allocates the component arrays.
 * computeAll asks EllipticCoefficients for the normalized prototype and scales it to farads and
 * henries. sweepAll and setSweep then replace the working values by E-series or user-chosen ones
 * while the nominals stay fixed. getCircuit turns the current values into a netlist for a gain
 * sweep, and listChildren draws the ladder for the chosen topology. loadProperties must run before
 * any other method that touches the arrays, because it creates them.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.Inductor;
import app.stamp.Resistor;
import app.stamp.Voltmeter;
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
import model.Simulation;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Keeps two parallel pairs of arrays. The nominals hold the computed design, and the values hold
 * what is simulated and displayed. In the balanced topologies both inductor arrays store the
 * per-rail half of each inductance.
 */
final class LadderFilter extends CircuitElement implements Simulation
{
    /**
     * cornerFrequency is stored in hertz. loadProperties multiplies the "F" setting by 1e6, so
     * that setting is entered in megahertz.
     */
    private double cornerFrequency = 0.0, rippleDb = 0.0, sourceResistance = 0.0, loadResistance = 0.0;
    private int order;
    private FilterResponse approximation;
    private Topology topology;
    /**
     * The arrays are allocated by loadProperties, filled by computeAll, and modified by sweepAll
     * and setSweep. A nominal of -1 marks a design with no realizable solution.
     */
    private double[] capacitorNominals, inductorNominals, capacitorValues, inductorValues;

    LadderFilter(int componentId)
    {
        super(FilterType2.LowpassLC, componentId);
        approximation = FilterResponse.Butterworth;
        topology = Topology.SeriesSingleEnded;
        order = 0;

        // The keys put into the property set here are the same keys loadProperties reads back from
        // the ParamMap.
        AbstractMap<String, Message> propertySet = getPropertySet();
        propertySet.put("F", new Message(3, R.string.FltInCornerFreqM, "1", 1.0E-6, 10000.0));
        propertySet.put("RdB", new Message(3, R.string.FltInRipple, "1", 1.0E-3, 3.0));
        // The order is offered as a fixed choice from 1 to 10, so loadProperties can cast its raw
        // value straight to Integer.
        propertySet.put("O", new Message(5, R.string.FltInOrder, 5,
                new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }));
        propertySet.put("R", new Message(5, R.string.ImpMatchInType, approximation, FilterResponse.values()));
        propertySet.put("S", new Message(3, R.string.FltInRsrcRterm, "50", 0.0, 1.0E6));
        propertySet.put("T", new Message(3, R.string.FltInRterm, "50", 1.0, 1.0E6));
        propertySet.put("I", new Message(5, R.string.ImpMatchInImplementation, topology, Topology.values()));
    }

    // Scales the normalized prototype coefficients to inductances and capacitances;
    // even coefficients go to the first element kind of the topology, odd ones to the other.
    private void computeComponentValues(double[] coefficients)
    {
        // The angular corner frequency is used as the denominator of every scale factor. For
        // example, 1 MHz gives about 6.283e6 rad/s.
        double sum = cornerFrequency * 2.0 * Math.PI;
        switch (topology) {
            case SeriesSingleEnded:
            case SeriesBalanced:
                // A series ladder is scaled to the smaller of the two terminations, or to the load
                // alone when the source resistance is zero. With Rs=50 and Rl=75 the reference is
                // 50 ohms.
                double averageImpedance = (sourceResistance > 0.0) ? Math.min(sourceResistance, loadResistance) : loadResistance;
                // Inductance is g·R/ω. For g=1, R=50 and 1 MHz this gives about 7.96 µH.
                double normFactor = averageImpedance / sum;
                int j = 0;
                int k = 0;
                // Even coefficient indices 0, 2, 4 fill consecutive inductor slots 0, 1, 2. For
                // order 5 that is three slots, matching the inductor array size chosen in
                // loadProperties.
                while (j < order) {
                    inductorNominals[k] = coefficients[j] * normFactor;
                    // k is incremented before the right-hand side is read, so k - 1 is the slot
                    // just written and the working value starts equal to the nominal.
                    inductorValues[k++] = inductorNominals[k - 1];
                    j += 2;
                }

                // Capacitance is g/(R·ω). For g=1, 50 ohms and 1 MHz this gives about 3.18 nF.
                normFactor = 1.0 / (averageImpedance * sum);
                j = 1;
                k = 0;
                while (j < order) {
                    capacitorNominals[k] = coefficients[j] * normFactor;
                    capacitorValues[k++] = capacitorNominals[k - 1];
                    j += 2;
                }

                break;
            case ShuntSingleEnded:
            case ShuntBalanced:
                // A shunt-first ladder is scaled to the larger termination instead, and its even
                // coefficients become capacitors.
                averageImpedance = Math.max(sourceResistance, loadResistance);
                normFactor = 1.0 / (averageImpedance * sum);
                j = 0;
                k = 0;
                while (j < order) {
                    capacitorNominals[k] = coefficients[j] * normFactor;
                    capacitorValues[k++] = capacitorNominals[k - 1];
                    j += 2;
                }

                normFactor = averageImpedance / sum;
                j = 1;
                k = 0;
                while (j < order) {
                    inductorNominals[k] = coefficients[j] * normFactor;
                    inductorValues[k++] = inductorNominals[k - 1];
                    j += 2;
                }
        }

    }

    /**
     * Fixed drawing of a three-inductor, two-capacitor ladder between Rs and Rt. listChildren
     * returns it only from its default branch.
     */
    static ArrayList defaultSchematic()
    {
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(50.0f, 125.0f, Shape.resistorHorizontal, "Rs", 20.0f, -20.0f, 20.0f, -20.0f));
        shapes.add(new CompositeShape(500.0f, 125.0f, Shape.resistorHorizontal, "Rt", 20.0f, -20.0f, 20.0f, -20.0f));
        shapes.add(new CompositeShape(75.0f, 150.0f, Shape.inductorHorizontal, "L1", 0.0f, 20.0f, 0.0f, 20.0f));
        shapes.add(new CompositeShape(225.0f, 150.0f, Shape.inductorHorizontal, "L2", 0.0f, 20.0f, 0.0f, 20.0f));
        shapes.add(new CompositeShape(375.0f, 150.0f, Shape.inductorHorizontal, "L3", 0.0f, 20.0f, 0.0f, 20.0f));
        shapes.add(new CompositeShape(200.0f, 100.0f, Shape.capacitorHorizontal, "C1", 10.0f, 0.0f, 10.0f, 0.0f));
        shapes.add(new CompositeShape(350.0f, 100.0f, Shape.capacitorHorizontal, "C2", 10.0f, 0.0f, 10.0f, 0.0f));
        shapes.add(new CompositeShape(50.0f, 50.0f, Shape.ground));
        shapes.add(new CompositeShape(200.0f, 50.0f, Shape.ground));
        shapes.add(new CompositeShape(350.0f, 50.0f, Shape.ground));
        shapes.add(new CompositeShape(500.0f, 50.0f, Shape.ground));
        shapes.add(new Line(new float[] { 200.0f, 200.0f }, new float[] { 125.0f, 150.0f }));
        shapes.add(new Line(new float[] { 350.0f, 350.0f }, new float[] { 125.0f, 150.0f }));
        shapes.add(new Junction(200.0f, 150.0f));
        shapes.add(new Junction(350.0f, 150.0f));

        return shapes;
    }

    /**
     * Draws the balanced series ladder on two mirrored rails at y=150 and y=-150. Each inductor
     * appears once per rail under the same label, and each capacitor is vertical at y=25, bridging
     * the rails. Sections are 150 units apart.
     */
    private ArrayList seriesBalancedSchematic()
    {
        ArrayList shapes = new ArrayList();
        shapes.add(new TextLabel("I", 0.0f, -200.0f));
        shapes.add(new Line(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
        shapes.add(new Line(new float[] { 0.0f, 50.0f }, new float[] { -150.0f, -150.0f }));
        // Each full section is one inductor followed by one capacitor, and an odd order adds one
        // trailing inductor.
        int nFullSections = this.order >>> 1;
        float coordinate = 75.0f;
        int j = 0;
        while (j < nFullSections) {
            ++j;
            shapes.add(new CompositeShape(coordinate, 150.0f, Shape.inductorHorizontal, "L" + j, 0.0f, 20.0f, 0.0f, -25.0f));
            shapes.add(new CompositeShape(coordinate, -150.0f, Shape.inductorHorizontal, "L" + j, 0.0f, 20.0f, 0.0f, -25.0f));
            float f = coordinate + 125.0f;
            // The capacitor sits 125 units right of its inductor's start, and the two lines join
            // it to the upper and lower rails.
            shapes.add(new CompositeShape(f, 25.0f, Shape.capacitorHorizontal, "C" + j, -40.0f, 0.0f, -10.0f, -45.0f, 1));
            shapes.add(new Line(new float[] { f, f }, new float[] { 50.0f, 150.0f }));
            shapes.add(new Line(new float[] { f, f }, new float[] { -150.0f, -25.0f }));
            // From the second section on, a junction marks the point where the previous capacitor
            // meets the rail.
            if (j > 1) {
                f = coordinate - 25.0f;
                shapes.add(new Junction(f, 150.0f));
                shapes.add(new Junction(f, -150.0f));
            }

            coordinate += 150.0f;
        }

        // Order 3 gives L1 at x=75 and C1 at x=200, then a trailing L2 at x=225 with output leads
        // from x=350 to x=400.
        if ((order & 1) != 0) {
            ++j;
            shapes.add(new CompositeShape(coordinate, 150.0f, Shape.inductorHorizontal, "L" + j, 0.0f, 20.0f, 0.0f, -25.0f));
            shapes.add(new CompositeShape(coordinate, -150.0f, Shape.inductorHorizontal, "L" + j, 0.0f, 20.0f, 0.0f, -25.0f));
            float latestCoordinate = coordinate + 125.0f;
            float x2 = coordinate + 175.0f;
            shapes.add(new Line(new float[] { latestCoordinate, x2 }, new float[] { 150.0f, 150.0f }));
            shapes.add(new Line(new float[] { latestCoordinate, x2 }, new float[] { -150.0f, -150.0f }));
            if (j > 1) {
                float f = coordinate - 25.0f;
                shapes.add(new Junction(f, 150.0f));
                shapes.add(new Junction(f, -150.0f));
            }
        } else {
            // For an even order the output stub starts at the last capacitor's x. Order 4 ends
            // with coordinate 375, and 375 - 25 = 350 is where C2 was drawn.
            coordinate -= 25.0f;
            shapes.add(new Line(new float[] { coordinate, coordinate + 50.0f }, new float[] { 150.0f, 150.0f }));
            shapes.add(new Line(new float[] { coordinate, coordinate + 50.0f }, new float[] { -150.0f, -150.0f }));
            shapes.add(new Junction(coordinate, 150.0f));
            shapes.add(new Junction(coordinate, -150.0f));
        }

        return shapes;
    }

    /**
     * Single-ended counterpart of seriesBalancedSchematic. It uses one rail at y=150, and each
     * shunt capacitor is drawn at y=75 above its own ground symbol.
     */
    private ArrayList seriesSchematic()
    {
        ArrayList shapes = new ArrayList();
        shapes.add(new TextLabel("I", 0.0f, -50.0f));
        shapes.add(new Line(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
        int n = this.order >>> 1;
        float coordinate = 75.0f;
        int i = 0;
        while (i < n) {
            ++i;
            shapes.add(new CompositeShape(coordinate, 150.0f, Shape.inductorHorizontal, "L" + i, 0.0f, 20.0f, 0.0f, -25.0f));
            float latestCoordinate = coordinate + 125.0f;
            shapes.add(new CompositeShape(latestCoordinate, 75.0f, Shape.capacitorHorizontal, "C" + i, -40.0f, 0.0f, -10.0f, -45.0f, 1));
            shapes.add(new CompositeShape(latestCoordinate, 25.0f, Shape.ground));
            shapes.add(new Line(new float[] { latestCoordinate, latestCoordinate }, new float[] { 100.0f, 150.0f }));
            if (i > 1) {
                shapes.add(new Junction(coordinate - 25.0f, 150.0f));
            }

            coordinate += 150.0f;
        }

        if ((order & 1) != 0) {
            ++i;
            shapes.add(new CompositeShape(coordinate, 150.0f, Shape.inductorHorizontal, "L" + i, 0.0f, 20.0f, 0.0f, -25.0f));
            shapes.add(new Line(new float[] { coordinate + 125.0f, coordinate + 175.0f }, new float[] { 150.0f, 150.0f }));
            if (i > 1) {
                shapes.add(new Junction(coordinate - 25.0f, 150.0f));
            }
        } else {
            coordinate -= 25.0f;
            shapes.add(new Line(new float[] { coordinate, coordinate + 50.0f }, new float[] { 150.0f, 150.0f }));
            shapes.add(new Junction(coordinate, 150.0f));
        }

        return shapes;
    }

    /**
     * Balanced shunt-first drawing: each section starts with a capacitor between the rails at
     * x=coordinate, followed by an inductor on each rail starting 25 units further right.
     */
    private ArrayList shuntBalancedSchematic()
    {
        ArrayList shapes = new ArrayList();
        shapes.add(new TextLabel("I", 0.0f, -200.0f));
        shapes.add(new Line(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
        shapes.add(new Line(new float[] { 0.0f, 50.0f }, new float[] { -150.0f, -150.0f }));
        int nFullSections = this.order >>> 1;
        float coordinate = 50.0f;
        int j;
        // After the loop j is nFullSections + 1, which is exactly the label the odd-order trailing
        // capacitor needs.
        for (j = 1; j <= nFullSections; ++j) {
            shapes.add(new CompositeShape(coordinate, 25.0f, Shape.capacitorHorizontal, "C" + j, 10.0f, 0.0f, 10.0f, -45.0f));
            shapes.add(new CompositeShape(coordinate + 25.0f, 150.0f, Shape.inductorHorizontal, "L" + j, 0.0f, 20.0f, 0.0f, -25.0f));
            shapes.add(new CompositeShape(coordinate + 25.0f, -150.0f, Shape.inductorHorizontal, "L" + j, 0.0f, 20.0f, 0.0f, -25.0f));
            shapes.add(new Line(new float[] { coordinate, coordinate }, new float[] { 50.0f, 150.0f }));
            shapes.add(new Line(new float[] { coordinate, coordinate }, new float[] { -150.0f, -25.0f }));
            shapes.add(new Junction(coordinate, 150.0f));
            shapes.add(new Junction(coordinate, -150.0f));
            coordinate += 150.0f;
        }

        // An odd order ends on a capacitor. Order 3 draws C1 at x=50, L1 at x=75 and C2 at x=200,
        // giving two capacitors and one inductor, as allocated for shunt topologies.
        if ((order & 1) != 0) {
            shapes.add(new CompositeShape(coordinate, 25.0f, Shape.capacitorHorizontal, "C" + j, 10.0f, 0.0f, 10.0f, -45.0f));
            shapes.add(new Line(new float[] { coordinate, coordinate }, new float[] { 50.0f, 150.0f }));
            shapes.add(new Line(new float[] { coordinate, coordinate }, new float[] { -150.0f, -25.0f }));
            shapes.add(new Junction(coordinate, 150.0f));
            shapes.add(new Junction(coordinate, -150.0f));
            float endPoint = coordinate + 100.0f;
            shapes.add(new Line(new float[] { coordinate, endPoint }, new float[] { 150.0f, 150.0f }));
            shapes.add(new Line(new float[] { coordinate, endPoint }, new float[] { -150.0f, -150.0f }));
        } else {
            float endPoint = coordinate + 50.0f;
            shapes.add(new Line(new float[] { coordinate, endPoint }, new float[] { 150.0f, 150.0f }));
            shapes.add(new Line(new float[] { coordinate, endPoint }, new float[] { -150.0f, -150.0f }));
        }

        return shapes;
    }

    /**
     * Single-ended shunt-first drawing with the same section layout as shuntBalancedSchematic.
     * Each capacitor goes from the rail down to its own ground at y=25.
     */
    private ArrayList shuntSchematic()
    {
        ArrayList shapes = new ArrayList();
        shapes.add(new TextLabel("I", 0.0f, -50.0f));
        shapes.add(new Line(new float[] { 0.0f, 50.0f }, new float[] { 150.0f, 150.0f }));
        int nFullSections = this.order >>> 1;
        float coordinate = 50.0f;
        int j;
        for (j = 1; j <= nFullSections; ++j) {
            shapes.add(new CompositeShape(coordinate, 75.0f, Shape.capacitorHorizontal, "C" + j, 10.0f, 0.0f, 10.0f, -45.0f));
            shapes.add(new CompositeShape(coordinate + 25.0f, 150.0f, Shape.inductorHorizontal, "L" + j, 0.0f, 20.0f, 0.0f, -25.0f));
            shapes.add(new CompositeShape(coordinate, 25.0f, Shape.ground));
            shapes.add(new Line(new float[] { coordinate, coordinate }, new float[] { 100.0f, 150.0f }));
            shapes.add(new Junction(coordinate, 150.0f));
            coordinate += 150.0f;
        }

        // The trailing capacitor for odd orders also gets a 100-unit output lead to the right.
        if ((order & 1) != 0) {
            shapes.add(new CompositeShape(coordinate, 75.0f, Shape.capacitorHorizontal, "C" + j, 10.0f, 0.0f, 10.0f, -45.0f));
            shapes.add(new Line(new float[] { coordinate, coordinate }, new float[] { 100.0f, 150.0f }));
            shapes.add(new CompositeShape(coordinate, 25.0f, Shape.ground));
            shapes.add(new Line(new float[] { coordinate, coordinate + 100.0f }, new float[] { 150.0f, 150.0f }));
            shapes.add(new Junction(coordinate, 150.0f));
        } else {
            shapes.add(new Line(new float[] { coordinate, coordinate + 50.0f }, new float[] { 150.0f, 150.0f }));
        }

        return shapes;
    }

    /**
     * Returns false as soon as any nominal capacitor or inductor is zero or negative. This covers
     * the all-zero arrays that loadProperties leaves before computeAll runs, and the -1 marker
     * computeAll writes for an unrealizable design. Both arrays must already be allocated.
     */
    private boolean allValuesPositive()
    {
        double[] array = capacitorNominals;
        int length = array.length;
        int index = 0;
        while (index < length) {
            double value = array[index];
            if (value <= 0.0) {
                return false;
            }
            ++index;
        }

        array = inductorNominals;
        length = array.length;
        index = 0;
        while (index < length) {
            double value = array[index];
            if (value <= 0.0) {
                return false;
            }
            ++index;
        }

        return true;
    }

    @Override
    public final Simulation.Sweep getCircuit()
    {
        // An invalid design yields an empty sweep instead of a netlist built from nonsense values.
        if (!allValuesPositive()) {
            Simulation.Sweep sweep = Simulation.Sweep.createEmpty();
            return sweep;
        } else {
            ArrayList elements = new ArrayList();
            // Node 1 is the reference that is grounded below. The source drives node 2, and Rs
            // feeds the first ladder node 3.
            elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
            elements.add(Resistor.ofResistance(sourceResistance).setNode(0, 2).setNode(1, 3));
            // Balanced variants split each series inductor into two halves
            double coefficient = 1.0;
            // computeAll stored half-inductances for the balanced variants, so doubling restores
            // the total series inductance for the single-ended simulation model.
            switch (topology) {
                case SeriesBalanced:
                case ShuntBalanced:
                    coefficient = 2.0;
            }

            int i;
            // j always names the newest ladder node, and the load and voltmeter are attached to it
            // after the switch.
            int j = 3;
            switch (topology) {
                case SeriesSingleEnded:
                case SeriesBalanced:
                    i = 0;
                    for (j = 3; i < (order >>> 1); ++i) {
                        elements.add(Inductor.ofInductance(inductorValues[i] * coefficient).setNode(0, j).setNode(1, j + 1));
                        // The pre-increment moves j to the inductor's output node before the shunt
                        // capacitor to ground is attached there. Order 3 gives L(3,4), C(1,4),
                        // then the trailing L(4,5), so the load ends up on node 5.
                        elements.add(Capacitor.create(capacitorValues[i]).setNode(0, 1).setNode(1, ++j));
                    }

                    // Series arrays hold one more inductor than full sections only for odd orders,
                    // so this adds the trailing inductor exactly then.
                    if (i < inductorValues.length) {
                        elements.add(Inductor.ofInductance(inductorValues[i] * coefficient).setNode(0, j).setNode(1, j + 1));
                        ++j;
                    }
                    break;
                case ShuntSingleEnded:
                case ShuntBalanced:
                    i = 0;
                    // Shunt order 3 gives C(1,3), L(3,4), then the trailing C(1,4), and the output
                    // stays on node 4.
                    for (j = 3; i < (order >>> 1); ++i) {
                        elements.add(Capacitor.create(capacitorValues[i]).setNode(0, 1).setNode(1, j));
                        elements.add(Inductor.ofInductance(inductorValues[i] * coefficient).setNode(0, j).setNode(1, ++j));
                    }

                    if (i < capacitorValues.length) {
                        elements.add(Capacitor.create(capacitorValues[i]).setNode(0, 1).setNode(1, j));
                    }
            }

            elements.add(Resistor.ofResistance(loadResistance).setNode(0, 1).setNode(1, j));
            elements.add(new Ground().setNode(0, 1));
            elements.add(new Voltmeter().setNode(0, 1).setNode(1, j));
            return Simulation.Sweep.createGainSweep(elements, cornerFrequency);
        }
    }

    @Override
    public final Component findProperty(String name, boolean deep)
    {
        int i;
        // Names are a letter plus a 1-based index, so "C3" maps to index 2. A non-numeric suffix
        // or an index past the end returns null.
        if (name.startsWith("C")) {
            try {
                i = Integer.parseInt(name.substring(1)) - 1;
            } catch (NumberFormatException e) {
                return null;
            }

            if (i < capacitorNominals.length) {
                return new Component(this, name, 4, capacitorNominals[i], capacitorValues[i]);
            }
        } else if (name.startsWith("L")) {
            try {
                i = Integer.parseInt(name.substring(1)) - 1;
            } catch (NumberFormatException e) {
                return null;
            }

            if (i < inductorNominals.length) {
                return new Component(this, name, 7, inductorNominals[i], inductorValues[i]);
            }
        }

        return null;
    }

    @Override
    public final ArrayList listProperties(boolean deep)
    {
        ArrayList properties = new ArrayList();
        // Capacitors are listed before inductors, with 1-based names matching what findProperty
        // and setSweep parse. An invalid design is reported as one entry carrying the no-solution
        // text instead.
        if (allValuesPositive()) {
            for (int i = 0; i < capacitorNominals.length; ++i) {
                String number = Integer.toString(i + 1);
                properties.add(new Component(this, "C" + number, 4, capacitorNominals[i], capacitorValues[i]));
            }

            for (int i = 0; i < inductorNominals.length; ++i) {
                String number = Integer.toString(i + 1);
                properties.add(new Component(this, "L" + number, 7, inductorNominals[i], inductorValues[i]));
            }
        } else {
            properties.add(new Component(this, "I", -49, TheApp.loadString(R.string.SchNoSolution)));
        }

        return properties;
    }

    @Override
    public final float[][] getPoints()
    {
        return new float[][] {new float[] { 1.0f }, new float[] { 1.0f }, new float[] { 1.0f }, new float[] { 1.0f }, new float[] { 1.0f, 1.0f }, new float[] { 1.0f }};
    }

    @Override
    public final ArrayList listElements(boolean deep)
    {
        return new ArrayList();
    }

    @Override
    public final ArrayList listChildren(boolean trans)
    {
        // Picks the drawing that matches the current topology. Every branch depends on order,
        // which loadProperties sets.
        switch (topology) {
            case SeriesSingleEnded:
                return seriesSchematic();
            case SeriesBalanced:
                return seriesBalancedSchematic();
            case ShuntSingleEnded:
                return shuntSchematic();
            case ShuntBalanced:
                return shuntBalancedSchematic();
            default:
                return defaultSchematic();
        }
    }

    @Override
    public void computeAll(double[] rSeries, double[] cSeries, double[] lSeries)
    {
        // reverse is true for the two shunt-first topologies. It is passed to the coefficient
        // design together with the other settings copied into locals.
        FilterResponse approximation = this.approximation;
        int order = this.order;
        double rippleAmplitude = this.rippleDb;
        double sourceResistance = this.sourceResistance;
        double loadResistance = this.loadResistance;
        boolean reverse = topology == Topology.ShuntSingleEnded || topology == Topology.ShuntBalanced;
        double[] coefficients = EllipticCoefficients.designFilter(
                approximation, order, rippleAmplitude, sourceResistance, loadResistance, reverse);
        computeComponentValues(coefficients);
        // A design with any non-positive element is marked invalid as a whole: every entry becomes
        // -1, so allValuesPositive keeps failing for getCircuit and listProperties.
        if (!allValuesPositive()) {
            for (int i = 0; i < capacitorNominals.length; ++i) {
                capacitorNominals[i] = (capacitorValues[i] = -1.0);
            }

            for (int i = 0; i < inductorNominals.length; ++i) {
                inductorNominals[i] = (inductorValues[i] = -1.0);
            }
        } else {
            double factor;
            int i;
            // Single-ended topologies fall through with their values unchanged. Only the balanced
            // ones are halved, and getCircuit doubles them back for simulation.
            switch (topology) {
                case SeriesBalanced:
                case ShuntBalanced:
                    // Each inductor is split between both lines
                    for (factor = 0.5, i = 0; i < inductorValues.length; ++i) {
                        inductorNominals[i] *= factor;
                        inductorValues[i] *= factor;
                    }

                case SeriesSingleEnded:
                case ShuntSingleEnded:
            }
        }
    }

    @Override
    public final void setValue(String componentName, double componentValue) throws CalcException
    {
        // Direct assignment is always rejected, so individual values can change only through
        // setSweep or sweepAll.
        throw new CalcException();
    }

    @Override
    public final void setSweep(String componentName, double componentValue, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException
    {
        int i;
        double expFactor;
        // Accepts a value within 0.9 to 1.1 times the nominal. For example, with a 10 nH nominal,
        // 11.5 nH gives a ratio of 1.15 and is rejected, and the message names the 11 nH limit.
        if (componentName.startsWith("C")) {
            try {
                i = Integer.parseInt(componentName.substring(1)) - 1;
            } catch (NumberFormatException e) {
                // A malformed name is ignored silently, unlike an out-of-range value, which
                // throws.
                return;
            }

            if (i < capacitorNominals.length) {
                expFactor = componentValue / capacitorNominals[i];
                if (expFactor > 1.1) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                            UnitFormatter.formatFarad(capacitorNominals[i] * 1.1)));
                }

                if (expFactor < 0.9) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatFarad(capacitorNominals[i] * 0.9)));
                }

                // Only the working value changes. The nominal stays the reference for later range
                // checks and rounding.
                capacitorValues[i] = componentValue;
            }
        } else if (componentName.startsWith("L")) {
            try {
                i = Integer.parseInt(componentName.substring(1)) - 1;
            } catch (NumberFormatException e) {
                return;
            }

            if (i < inductorNominals.length) {
                expFactor = componentValue / inductorNominals[i];
                if (expFactor > 1.1) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                            UnitFormatter.formatHenry(inductorNominals[i] * 1.1)));
                }

                if (expFactor < 0.9) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            UnitFormatter.formatHenry(inductorNominals[i] * 0.9)));
                }

                inductorValues[i] = componentValue;
            }
        }
    }

    @Override
    public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries)
    {
        int i;
        for (i = 0; i < capacitorValues.length; ++i) {
            // Rounding always starts from the nominal, so it discards any earlier setSweep edits
            // instead of compounding them.
            capacitorValues[i] = ESeries.roundToNearest(capacitorNominals[i], cSeries);
        }

        for (i = 0; i < inductorValues.length; ++i) {
            inductorValues[i] = ESeries.roundToNearest(inductorNominals[i], lSeries);
        }

    }

    @Override
    public final void loadProperties(ParamMap operatingPoint) throws CalcException
    {
        // "F" is entered in megahertz. A setting of 1 becomes 1e6 Hz.
        cornerFrequency = operatingPoint.getDouble("F") * 1.0E6;
        rippleDb = operatingPoint.getDouble("RdB");
        order = (Integer) operatingPoint.getRaw("O");
        sourceResistance = operatingPoint.getDouble("S");
        loadResistance = operatingPoint.getDouble("T");
        approximation = (FilterResponse) operatingPoint.getRaw("R");
        topology = (Topology) operatingPoint.getRaw("I");
        boolean reverse = topology == Topology.ShuntSingleEnded || topology == Topology.ShuntBalanced;
        // The parameters are validated before any array is reallocated. If validation throws, the
        // arrays keep the sizes of the previous successful load.
        EllipticCoefficients.checkParameters(approximation, order, sourceResistance, loadResistance, reverse);
        // Shunt-first ladders get the extra element as a capacitor and series-first ladders get it
        // as an inductor. Order 5 therefore gives 3 capacitors and 2 inductors for shunt, and 2
        // and 3 for series. The fresh arrays are all zeros, which allValuesPositive treats as
        // invalid until computeAll fills them.
        int halfOrder = order >>> 1;
        switch (topology) {
            case ShuntSingleEnded:
            case ShuntBalanced:
                capacitorNominals = new double[halfOrder + (order & 1)];
                capacitorValues = new double[capacitorNominals.length];
                inductorNominals = new double[halfOrder];
                inductorValues = new double[halfOrder];
                break;
            default:
                capacitorNominals = new double[halfOrder];
                capacitorValues = new double[capacitorNominals.length];
                inductorNominals = new double[halfOrder + (order & 1)];
                inductorValues = new double[inductorNominals.length];
        }

    }

    enum Topology
    {
        SeriesSingleEnded(R.string.FltInSeriesSE),
        ShuntSingleEnded(R.string.FltInShuntSE),
        SeriesBalanced(R.string.FltInSeriesBal),
        ShuntBalanced(R.string.FltInShuntBal);

        private final String label;

        /**
         * The label is loaded once when each constant is created, and toString returns it in place
         * of the constant name.
         */
        Topology(int resourceId)
        {
            label = TheApp.loadString(resourceId);
        }

        @Override
        public final String toString()
        {
            return label;
        }
    }
}
