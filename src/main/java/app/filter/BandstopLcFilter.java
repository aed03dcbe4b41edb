/*
 * Turns the bandstop parameters entered by the user into capacitor and inductor values for a
 * ladder of LC branches that all resonate at the center frequency, then presents them as a
 * schematic drawing, a component list and a netlist for a frequency sweep. loadProperties reads
 * the parameters and allocates the four value arrays, computeAll fills them from normalized
 * coefficients through scaleElements, and sweepAll or setSweep then change only the actual values
 * while the nominal ones keep the design. getCircuit, listProperties and findProperty read the
 * arrays, so they need loadProperties and computeAll to have run first; the schematic builders
 * read only order and implementation. Index i of the arrays is one branch: in series layouts even
 * indices are series branches and odd ones shunt branches, and in shunt layouts the reverse.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.stamp.Capacitor;
import app.stamp.Ground;
import app.stamp.Inductor;
import app.stamp.Resistor;
import app.stamp.Sweep;
import app.stamp.Voltmeter;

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
 * Simulation model of an LC bandstop filter. The simulation circuit and on-screen schematic
 * are also defined here.
 */
final class BandstopLcFilter extends CircuitElement implements Simulation
{
    /**
     * Chooses the topology: whether the ladder starts with a series or a shunt branch, and whether
     * it is drawn on one line over ground or mirrored on two lines. Each constant's label is
     * loaded from string resources when the enum is initialized, and toString returns it, so a
     * choice list showing these constants shows that text.
     */
    enum Implementation
    {
        SeriesSingleEnded(R.string.FltInSeriesSE),
        ShuntSingleEnded(R.string.FltInShuntSE),
        SeriesBalanced(R.string.FltInSeriesBal),
        ShuntBalanced(R.string.FltInShuntBal);

        private final String label;

        Implementation(int labelId)
        {
            label = TheApp.loadString(labelId);
        }

        @Override public final String toString()
        {
            return label;
        }
    }

    private double centerFrequency;         // Hz
    private double bandstopFrequency;       // Hz
    /**
     * Design ripple in dB, passed unchanged to the coefficient design.
     */
    private double rippleDb;
    /**
     * May be zero, since its property's lower bound is 0.0; scaleElements then scales series
     * layouts by the load resistance alone.
     */
    private double sourceResistance;
    private double loadResistance;
    private FilterResponse approximation;
    private Implementation implementation;
    /**
     * Number of LC branches; loadProperties sizes all four arrays to it.
     */
    private int order;
    /**
     * Actual values, overwritten by sweepAll and setSweep and used to build the simulated circuit.
     */
    private double[] capacitances;          // F
    private double[] inductances;           // H
    /**
     * Design values, written only by scaleElements and computeAll; setSweep checks new actual
     * values against them and allValuesPositive tests only these.
     */
    private double[] nominalCapacitances;   // F
    private double[] nominalInductances;    // H

    /**
     * Starts with zeroed design fields and registers one editable property per design parameter,
     * each with a default and bounds; the value arrays stay unallocated until loadProperties runs.
     */
    BandstopLcFilter(int paramId)
    {
        super(BandstopFilterType.BandstopLC, paramId);

        centerFrequency = 0.0;
        bandstopFrequency = 0.0;
        rippleDb = 0.0;
        sourceResistance = 0.0;
        loadResistance = 0.0;
        approximation = FilterResponse.Butterworth;
        implementation = Implementation.SeriesSingleEnded;
        order = 0;

        // Each key stored here must match the key that loadProperties reads back.
        final AbstractMap<String, Message> properties = getPropertySet();

        // The bounds are in the entered unit that loadProperties multiplies by 1e6, so 1.0e-6 to
        // 10000 spans 1 Hz to 10 GHz.
        properties.put(PARAM_CENTER_FREQUENCY,
                new Message(3, R.string.FltInCenterFreqM, "1", 1.0e-6, 10000.0));
        properties.put(PARAM_BANDSTOP_FREQUENCY,
                new Message(3, R.string.FltInBandstopM, "2", 1.0e-6, 10000.0));
        // Ripple accepts 0.001 to 3 dB, with 1 dB as the default.
        properties.put(PARAM_BANDSTOP_RIPPLE_DB,
                new Message(3, R.string.FltInRipple, "1", 1.0e-3, 3.0));
        // The same Integer object is both the default and the fifth choice, so order 5 is
        // preselected among the choices 1 to 10.
        final Integer defaultOrder = 5;
        properties.put(PARAM_BANDSTOP_ORDER, new Message(5, R.string.FltInOrder, defaultOrder,
                new Integer[] {1, 2, 3, 4, defaultOrder, 6, 7, 8, 9, 10}));
        properties.put(PARAM_APPROX_TYPE,
                new Message(5, R.string.ImpMatchInType, approximation, (Object[])FilterResponse.values()));
        // The source resistance may be zero while the load must be at least 1 ohm, which keeps rZ
        // positive in every case of scaleElements.
        properties.put(PARAM_IMPEDANCE_SRC,
                new Message(3, R.string.FltInRsrcRterm, "50", 0.0, 1.0e6));
        properties.put(PARAM_IMPEDANCE_TERM,
                new Message(3, R.string.FltInRterm, "50", 1.0, 1.0e6));
        properties.put(PARAM_IMPLEMENTATION,
                new Message(5, R.string.ImpMatchInImplementation, implementation,
                        (Object[])Implementation.values()));
    }

    // Assigns element values to both the nominal and the actual arrays.
    private void scaleElements(final double[] values)
    {
        // Properly convert the normalized element values to realizable values.
        final int size = values.length;
        // Both loops write index j, which equals i, so the four arrays must be at least as long as
        // values; loadProperties sizes them to order.
        int i, j;
        assignLC:
        {
            // radW0 is 1/(2π·fB) and sqW0 is (2π·f0)². Every branch gets L·C = 1/sqW0, so it
            // resonates at the center frequency, while the bandstop frequency and the coefficient
            // set its impedance. Example in the series case with g = 1, rZ = 50 Ω, fB = 2 MHz, f0
            // = 1 MHz: a = 50·2π·2e6 ≈ 6.28e8, so the capacitance is 1/a ≈ 1.59 nF and the
            // inductance is a/(2π·1e6)² ≈ 15.9 µH, and 1/(2π√(LC)) ≈ 1 MHz.
            final double radW0 = 1.0 / (bandstopFrequency * 6.283185307179586);
            final double omega0 = centerFrequency * 6.283185307179586;
            final double sqW0 = omega0 * omega0;
            switch (implementation)
            {
            case SeriesBalanced: case SeriesSingleEnded:
                {
                    // A zero source resistance leaves the load resistance to set the impedance
                    // level; otherwise the smaller of the two is used. Series layouts take the
                    // minimum here, while shunt layouts below take the maximum.
                    final double rZ = (sourceResistance > 0.0)
                            ? Math.min(sourceResistance, loadResistance) : loadResistance;
                    final double a = rZ / radW0;
                    for (i = 0, j = 0; i < size; i += 2, j += 2)
                    {
                        // Even indices are the series branches in this layout: a larger
                        // coefficient gives a smaller capacitance and a larger inductance.
                        final double C = values[i] * a;
                        capacitances[j] = nominalCapacitances[j] = (1.0 / C);
                        inductances[j] = nominalInductances[j] = C / sqW0;
                    }

                    final double b = 1.0 / (rZ * radW0);
                    for (i = 1, j = 1; i < size; i += 2, j += 2)
                    {
                        // Odd indices are the shunt branches: the inductance becomes rZ/(g·2π·fB)
                        // and the capacitance follows from resonance at f0.
                        final double L = values[i] * b;
                        inductances[j] = nominalInductances[j] = (1.0 / L);
                        capacitances[j] = nominalCapacitances[j] = L / sqW0;
                    }

                    break assignLC;
                }
            case ShuntBalanced: case ShuntSingleEnded:
                {
                    // Shunt layouts scale by the larger resistance; with the default 50 Ω at both
                    // ends rZ is 50 either way.
                    final double rZ = Math.max(sourceResistance, loadResistance);
                    final double a = 1.0 / (rZ * radW0);
                    for (i = 0, j = 0; i < size; i += 2, j += 2)
                    {
                        // Here the even indices are the shunt branches, so the L and C formulas
                        // swap roles compared with the series case.
                        final double L = values[i] * a;
                        inductances[j] = nominalInductances[j] = (1.0 / L);
                        capacitances[j] = nominalCapacitances[j] = L / sqW0;
                    }

                    final double b = rZ / radW0;
                    for (i = 1, j = 1; i < size; i += 2, j += 2)
                    {
                        final double C = values[i] * b;
                        nominalCapacitances[j] = capacitances[j] = (1.0 / C);
                        nominalInductances[j] = inductances[j] = C / sqW0;
                    }

                    break assignLC;
                }
            }
        }
    }

    /**
     * Returns a fixed drawing of a fifth-order series layout, with source and load resistors and a
     * ground under each vertical part. It ignores order and implementation and is static, so it
     * needs no loaded parameters; listChildren returns it from its default branch.
     */
    static ArrayList defaultSchematic()
    {
        final ArrayList list = new ArrayList();

        // Schematic for n=5.
        list.add(new CompositeShape(50.0f, 0.0f, Shape.resistorVertical, "Rs", 20.0f, -20.0f, 20.0f, -20.0f));
        list.add(new CompositeShape(500.0f, 0.0f, Shape.resistorVertical, "Rt", 20.0f, -20.0f, 20.0f, -20.0f));
        list.add(new CompositeShape(75.0f, 150.0f, Shape.inductorHorizontal, "L1", 0.0f, 20.0f, 0.0f, 20.0f));
        list.add(new CompositeShape(200.0f, 125.0f, Shape.inductorVertical, "L2", 25.0f, -50.0f, 25.0f, -50.0f));
        list.add(new CompositeShape(225.0f, 150.0f, Shape.inductorHorizontal, "L3", 0.0f, 20.0f, 0.0f, 20.0f));
        list.add(new CompositeShape(350.0f, 125.0f, Shape.inductorVertical, "L4", 25.0f, -50.0f, 25.0f, -50.0f));
        list.add(new CompositeShape(375.0f, 150.0f, Shape.inductorHorizontal, "L5", 0.0f, 20.0f, 0.0f, 20.0f));
        list.add(new CompositeShape(75.0f, 225.0f, Shape.capacitorHorizontal, "C1", 0.0f, 30.0f, 0.0f, 30.0f));
        list.add(new CompositeShape(200.0f, -25.0f, Shape.capacitorVertical, "C2", 10.0f, 0.0f, 10.0f, 0.0f));
        list.add(new CompositeShape(225.0f, 225.0f, Shape.capacitorHorizontal, "C3", 0.0f, 30.0f, 0.0f, 30.0f));
        list.add(new CompositeShape(350.0f, -25.0f, Shape.capacitorVertical, "C4", 10.0f, 0.0f, 10.0f, 0.0f));
        list.add(new CompositeShape(375.0f, 225.0f, Shape.capacitorHorizontal, "C5", 0.0f, 30.0f, 0.0f, 30.0f));
        list.add(new CompositeShape(50.0f, -75.0f, Shape.ground));
        list.add(new CompositeShape(200.0f, -75.0f, Shape.ground));
        list.add(new CompositeShape(350.0f, -75.0f, Shape.ground));
        list.add(new CompositeShape(500.0f, -75.0f, Shape.ground));
        // These wires join the source resistor to both rows at x = 50, run from the end of C5 to
        // the load resistor at x = 500, and bring the ends of C1 and C3 back to the rail at the
        // shunt taps x = 200 and 350.
        list.add(new Line(new float[] {50.0f, 50.0f}, new float[] {25.0f, 225.0f}));
        list.add(new Line(new float[] {425.0f, 500.0f, 500.0f}, new float[] {225.0f, 225.0f, 25.0f}));
        list.add(new Line(new float[] {125.0f, 200.0f, 200.0f}, new float[] {225.0f, 225.0f, 150.0f}));
        list.add(new Line(new float[] {275.0f, 350.0f, 350.0f}, new float[] {225.0f, 225.0f, 150.0f}));
        list.add(new Junction(50.0f, 150.0f));
        list.add(new Junction(200.0f, 150.0f));
        list.add(new Junction(200.0f, 225.0f));
        list.add(new Junction(350.0f, 150.0f));
        list.add(new Junction(350.0f, 225.0f));
        list.add(new Junction(500.0f, 150.0f));

        return list;
    }

    /**
     * Draws the series layout twice, mirrored about y = 0, with one line on rows 150 and 225 and
     * the other on rows −150 and −225. Series branches (odd labels 1, 3, 5 …) are parallel L and C
     * placed every 150 units from x = 75; shunt branches (even labels) are L in series with C,
     * joining the two lines without a ground. Labels are 1-based while the arrays are 0-based, so
     * label L1 is index 0.
     */
    private ArrayList seriesBalancedSchematic()
    {
        final ArrayList list = new ArrayList();

        float xOffset = 0.0f;
        list.add(new TextLabel("I", xOffset, -300.0f));
        // The lead-in turns at x = 50 to reach the capacitor row as well as the rail, so the first
        // branch's L and C are both fed.
        list.add(new Line(new float[] {xOffset, 50.0f + xOffset, 50.0f + xOffset}, new float[] {150.0f, 150.0f, 225.0f}));
        list.add(new Line(new float[] {xOffset, 50.0f + xOffset, 50.0f + xOffset}, new float[] {-150.0f, -150.0f, -225.0f}));

        xOffset = 75.0f;
        int index = 1;
        // Each pass draws one series branch: the inductor on the rail row and the capacitor on the
        // outer row, with a wire from the capacitor's right end back to the rail at x + 125, where
        // the next element starts.
        while (index <= order)
        {
            list.add(new CompositeShape(xOffset, 150.0f, Shape.inductorHorizontal, "L" + index, 0.0f, 20.0f, 0.0f, -25.0f));
            list.add(new CompositeShape(xOffset, 225.0f, Shape.capacitorHorizontal, "C" + index, 0.0f, 30.0f, 30.0f, 10.0f));
            list.add(new CompositeShape(xOffset, -150.0f, Shape.inductorHorizontal, "L" + index, 0.0f, 20.0f, 0.0f, -25.0f));
            list.add(new CompositeShape(xOffset, -225.0f, Shape.capacitorHorizontal, "C" + index, 0.0f, -45.0f, 30.0f, -25.0f));
            list.add(new Line(new float[] {50.0f + xOffset, 125.0f + xOffset, 125.0f + xOffset}, new float[] {225.0f, 225.0f, 150.0f}));
            list.add(new Line(new float[] {50.0f + xOffset, 125.0f + xOffset, 125.0f + xOffset}, new float[] {-225.0f, -225.0f, -150.0f}));
            // The first branch meets the lead-in on the rail at x = 50. Later branches meet the
            // previous branch's return wire at its corner on the capacitor row, so the dot goes
            // there.
            if (index > 1)
            {
                list.add(new Junction(-25.0f + xOffset, 225.0f));
                list.add(new Junction(-25.0f + xOffset, -225.0f));
            }
            else
            {
                list.add(new Junction(-25.0f + xOffset, 150.0f));
                list.add(new Junction(-25.0f + xOffset, -150.0f));
            }
            xOffset += 150.0f;
            index += 2;
        }

        xOffset = 200.0f;
        index = 2;
        // Shunt label k sits at x = 200 + 150·(k/2 − 1), which is exactly where the preceding
        // series branch's return wire reaches the rail.
        while (index <= order)
        {
            list.add(new CompositeShape(xOffset, 100.0f, Shape.inductorVertical, "L" + index, 20.0f, -50.0f, 20.0f, -75.0f));
            list.add(new CompositeShape(xOffset, -50.0f, Shape.capacitorVertical, "C" + index, 10.0f, 0.0f, 10.0f, -45.0f));
            list.add(new Line(new float[] {xOffset, xOffset}, new float[] {125.0f, 150.0f}));
            list.add(new Line(new float[] {xOffset, xOffset}, new float[] {-150.0f, -100.0f}));
            list.add(new Junction(xOffset, 150.0f));
            list.add(new Junction(xOffset, -150.0f));
            xOffset += 150.0f;
            index += 2;
        }

        // After the loops, xOffset is one step past the last shunt position. An even order ends on
        // a shunt branch, so the output wire starts 150 units back; an odd order ends on a series
        // branch whose return reaches xOffset. Example: order 4 puts shunts at 200 and 350, leaves
        // xOffset at 500 and draws the wire from 350 to 450; order 5 returns its last series
        // branch at 500 and draws 500 to 550.
        if ((order & 1) == 0)
        {
            list.add(new Line(new float[] {xOffset - 150.0f, 100.0f + xOffset - 150.0f},
                    new float[] {150.0f, 150.0f}));
            list.add(new Line(new float[] {xOffset - 150.0f, 100.0f + xOffset - 150.0f},
                    new float[] {-150.0f, -150.0f}));
        }
        else
        {
            list.add(new Line(new float[] {xOffset, 50.0f + xOffset}, new float[] {150.0f, 150.0f}));
            list.add(new Line(new float[] {xOffset, 50.0f + xOffset}, new float[] {-150.0f, -150.0f}));
            list.add(new Junction(xOffset, 150.0f));
            list.add(new Junction(xOffset, -150.0f));
        }

        return list;
    }

    /**
     * Uses the same placement and end cases as the balanced version but draws only the upper line;
     * each shunt branch ends at its own ground symbol instead of joining a mirrored line.
     */
    private ArrayList seriesSingleEndedSchematic()
    {
        final ArrayList list = new ArrayList();
        float xOffset = 0.0f;
        list.add(new TextLabel("I", xOffset, -150.0f));
        list.add(new Line(new float[] {xOffset, 50.0f + xOffset, 50.0f + xOffset}, new float[] {150.0f, 150.0f, 225.0f}));

        xOffset = 75.0f;
        int index = 1;
        while (index <= order)
        {
            list.add(new CompositeShape(xOffset, 150.0f, Shape.inductorHorizontal, "L" + index, 0.0f, 20.0f, 0.0f, -25.0f));
            list.add(new CompositeShape(xOffset, 225.0f, Shape.capacitorHorizontal, "C" + index, 0.0f, 30.0f, 30.0f, 10.0f));
            list.add(new Line(new float[] {50.0f + xOffset, 125.0f + xOffset, 125.0f + xOffset}, new float[] {225.0f, 225.0f, 150.0f}));
            if (index > 1) list.add(new Junction(-25.0f + xOffset, 225.0f)); else list.add(new Junction(-25.0f + xOffset, 150.0f));
            xOffset += 150.0f;
            index += 2;
        }

        xOffset = 200.0f;
        index = 2;
        while (index <= order)
        {
            list.add(new CompositeShape(xOffset, 125.0f, Shape.inductorVertical, "L" + index, 20.0f, -50.0f, 20.0f, -75.0f));
            list.add(new CompositeShape(xOffset, -25.0f, Shape.capacitorVertical, "C" + index, 10.0f, 0.0f, 10.0f, -45.0f));
            list.add(new CompositeShape(xOffset, -75.0f, Shape.ground));
            list.add(new Junction(xOffset, 150.0f));
            xOffset += 150.0f;
            index += 2;
        }

        if ((order & 1) == 0)
            list.add(new Line(new float[] {xOffset - 150.0f, 100.0f + xOffset - 150.0f},
                    new float[] {150.0f, 150.0f}));
        else
        {
            list.add(new Line(new float[] {xOffset, 50.0f + xOffset}, new float[] {150.0f, 150.0f}));
            list.add(new Junction(xOffset, 150.0f));
        }

        return list;
    }

    /**
     * Draws the shunt layout on two mirrored lines. Each pass draws a shunt branch (odd label) at
     * xOffset and the series branch with the next label 25 units to its right, so pairs advance by
     * 150. The loop runs while a full pair fits, and for odd order one shunt branch is left for
     * after it. Example, order 5: pairs (1, 2) at 50 and (3, 4) at 200, then L5 and C5 at 350.
     */
    private ArrayList shuntBalancedSchematic()
    {
        final ArrayList list = new ArrayList();

        float xOffset = 0.0f;
        list.add(new TextLabel("I", xOffset, -300.0f));
        list.add(new Line(new float[] {xOffset, 50.0f}, new float[] {150.0f, 150.0f}));
        list.add(new Line(new float[] {xOffset, 50.0f}, new float[] {-150.0f, -150.0f}));

        xOffset = 50.0f;
        int index = 1;
        // index is raised once inside the pass to label the series branch and once at its end, so
        // every pass starts on an odd label.
        while (index < order)
        {
            list.add(new CompositeShape(xOffset, 100.0f, Shape.inductorVertical, "L" + index, 20.0f, -50.0f, 20.0f, -75.0f));
            list.add(new CompositeShape(xOffset, -50.0f, Shape.capacitorVertical, "C" + index, 10.0f, 0.0f, 10.0f, -45.0f));
            ++index;
            list.add(new CompositeShape(25.0f + xOffset, 150.0f, Shape.inductorHorizontal, "L" + index, 0.0f, 20.0f, 0.0f, -25.0f));
            list.add(new CompositeShape(25.0f + xOffset, 225.0f, Shape.capacitorHorizontal, "C" + index, 0.0f, 30.0f, 30.0f, 10.0f));
            list.add(new CompositeShape(25.0f + xOffset, -150.0f, Shape.inductorHorizontal, "L" + index, 0.0f, 20.0f, 0.0f, -25.0f));
            list.add(new CompositeShape(25.0f + xOffset, -225.0f, Shape.capacitorHorizontal, "C" + index, 0.0f, -45.0f, 30.0f, -25.0f));
            list.add(new Line(new float[] {xOffset, xOffset}, new float[] {125.0f, 225.0f}));
            list.add(new Line(new float[] {75.0f + xOffset, 150.0f + xOffset, 150.0f + xOffset}, new float[] {225.0f, 225.0f, 150.0f}));
            list.add(new Line(new float[] {xOffset, xOffset}, new float[] {-100.0f, -225.0f}));
            list.add(new Line(new float[] {75.0f + xOffset, 150.0f + xOffset, 150.0f + xOffset}, new float[] {-225.0f, -225.0f, -150.0f}));
            list.add(new Junction(xOffset, 150.0f));
            list.add(new Junction(xOffset, -150.0f));
            // index already holds the even series label here, so index > 2 means an earlier pair
            // exists, and that pair's return wire meets this pair's vertical wire on the capacitor
            // row.
            if (index > 2)
            {
                list.add(new Junction(xOffset, 225.0f));
                list.add(new Junction(xOffset, -225.0f));
            }
            xOffset += 150.0f;
            ++index;
        }

        // For odd order the leftover shunt branch gets a 100-unit output wire. For even order the
        // ladder ends on a series branch that returns at xOffset, so only a 50-unit wire and a dot
        // follow.
        if ((order & 1) != 0)
        {
            list.add(new CompositeShape(xOffset, 100.0f, Shape.inductorVertical, "L" + index, 20.0f, -50.0f, 20.0f, -75.0f));
            list.add(new CompositeShape(xOffset, -50.0f, Shape.capacitorVertical, "C" + index, 10.0f, 0.0f, 10.0f, -45.0f));
            list.add(new Line(new float[] {xOffset, xOffset}, new float[] {125.0f, 150.0f}));
            list.add(new Line(new float[] {xOffset, xOffset}, new float[] {-100.0f, -150.0f}));
            list.add(new Line(new float[] {xOffset, 100.0f + xOffset}, new float[] {150.0f, 150.0f}));
            list.add(new Line(new float[] {xOffset, 100.0f + xOffset}, new float[] {-150.0f, -150.0f}));
            list.add(new Junction(xOffset, 150.0f));
            list.add(new Junction(xOffset, -150.0f));
        }
        else
        {
            list.add(new Line(new float[] {xOffset, 50.0f + xOffset}, new float[] {150.0f, 150.0f}));
            list.add(new Line(new float[] {xOffset, 50.0f + xOffset}, new float[] {-150.0f, -150.0f}));
            list.add(new Junction(xOffset, 150.0f));
            list.add(new Junction(xOffset, -150.0f));
        }

        return list;
    }

    /**
     * Single-line counterpart of shuntBalancedSchematic, with the same pairing and end cases and a
     * ground under each shunt branch.
     */
    private ArrayList shuntSingleEndedSchematic()
    {
        final ArrayList list = new ArrayList();

        float xOffset = 0.0f;
        list.add(new TextLabel("I", xOffset, -150.0f));
        list.add(new Line(new float[] {xOffset, 50.0f}, new float[] {150.0f, 150.0f}));

        xOffset = 50.0f;
        int index = 1;
        while (index < order)
        {
            list.add(new CompositeShape(xOffset, 125.0f, Shape.inductorVertical, "L" + index, 20.0f, -50.0f, 20.0f, -75.0f));
            list.add(new CompositeShape(xOffset, -25.0f, Shape.capacitorVertical, "C" + index, 10.0f, 0.0f, 10.0f, -45.0f));
            ++index;
            list.add(new CompositeShape(25.0f + xOffset, 150.0f, Shape.inductorHorizontal, "L" + index, 0.0f, 20.0f, 0.0f, -25.0f));
            list.add(new CompositeShape(25.0f + xOffset, 225.0f, Shape.capacitorHorizontal, "C" + index, 0.0f, 30.0f, 30.0f, 10.0f));
            list.add(new CompositeShape(xOffset, -75.0f, Shape.ground));
            list.add(new Line(new float[] {xOffset, xOffset}, new float[] {150.0f, 225.0f}));
            list.add(new Line(new float[] {75.0f + xOffset, 150.0f + xOffset, 150.0f + xOffset}, new float[] {225.0f, 225.0f, 150.0f}));
            list.add(new Junction(xOffset, 150.0f));
            if (index > 2) list.add(new Junction(xOffset, 225.0f));
            xOffset += 150.0f;
            ++index;
        }

        if ((order & 1) != 0)
        {
            list.add(new CompositeShape(xOffset, 125.0f, Shape.inductorVertical, "L" + index, 20.0f, -50.0f, 20.0f, -75.0f));
            list.add(new CompositeShape(xOffset, -25.0f, Shape.capacitorVertical, "C" + index, 10.0f, 0.0f, 10.0f, -45.0f));
            list.add(new CompositeShape(xOffset, -75.0f, Shape.ground));
            list.add(new Line(new float[] {xOffset, 100.0f + xOffset}, new float[] {150.0f, 150.0f}));
            list.add(new Junction(xOffset, 150.0f));
        }
        else
        {
            list.add(new Line(new float[] {xOffset, 50.0f + xOffset}, new float[] {150.0f, 150.0f}));
            list.add(new Junction(xOffset, 150.0f));
        }

        return list;
    }

    /**
     * Checks only the nominal arrays, so swept actual values don't affect the result. Zero-length
     * arrays give true. When a design fails, computeAll fills the arrays with −1, which makes this
     * false for getCircuit and listProperties.
     */
    private boolean allValuesPositive()
    {
        for (double value: nominalCapacitances)
        {
            if (value <= 0.0)
                return false;
        }

        for (double value: nominalInductances)
        {
            if (value <= 0.0)
                return false;
        }

        return true;
    }

    /**
     * These keys link the property set built in the constructor to the ParamMap read in
     * loadProperties; both sides must use the same strings.
     */
    private static final String PARAM_CENTER_FREQUENCY = "F";
    private static final String PARAM_BANDSTOP_FREQUENCY = "B";
    static final String PARAM_BANDSTOP_RIPPLE_DB = "RdB";
    static final String PARAM_BANDSTOP_ORDER = "O";
    static final String PARAM_APPROX_TYPE = "R";
    static final String PARAM_IMPEDANCE_TERM = "T";
    static final String PARAM_IMPEDANCE_SRC = "S";
    static final String PARAM_IMPLEMENTATION = "I";

    /**
     * Builds a netlist from the actual (swept) values and hands it to a gain sweep, or returns an
     * empty sweep if any nominal value is not positive. Node 1 is ground, the sweep source drives
     * node 2 against it, the source resistor feeds node 3, and the load and voltmeter sit on the
     * final value of n0.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final Simulation.Sweep getCircuit()
    {
        if (allValuesPositive())
        {
            final ArrayList list = new ArrayList();
            list.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
            int n0 = 3;     // next (internal) node number
            list.add(Resistor.ofResistance(sourceResistance).setNode(0, 2).setNode(1, n0));
            final double ratioL, ratioC;
            // For balanced layouts computeAll stored per-line series-branch values, with L halved
            // and C doubled. Multiplying by 2 and 0.5 restores the two halves in series, so one
            // single-ended circuit is simulated.
            switch (implementation)
            {
            case SeriesBalanced: case ShuntBalanced:
                ratioL = 2.0;
                ratioC = 0.5;
                break;
            default:
                ratioL = 1.0;
                ratioC = 1.0;
                break;
            }
            switch (implementation)
            {
            case SeriesBalanced: case SeriesSingleEnded:
                {
                    // The series branches, at even indices, are parallel L and C chained from node
                    // 3; for order 5 they span 3–4, 4–5 and 5–6.
                    int i = 0;
                    while (i < order)
                    {
                        list.add(Inductor.ofInductance(inductances[i] * ratioL).setNode(0, n0).setNode(1, n0 + 1));
                        list.add(Capacitor.create(capacitances[i] * ratioC).setNode(0, n0).setNode(1, n0 + 1));
                        i += 2;
                        ++n0;
                    }

                    // Shunt branches hang off the series chain (starting at node 4) and get their own nodes after it.
                    int k = (((order + 1) >>> 1) + 4);
                    n0 = 4;
                    i = 1;
                    // The (order + 1)/2 series branches use nodes 3 up to 3 + (order + 1)/2, so k
                    // begins right after them; for order 5, k = 7 and shunt i = 1 runs through L
                    // from node 4 to node 7 and through C from node 7 to ground.
                    while (i < order)
                    {
                        list.add(Inductor.ofInductance(inductances[i]).setNode(0, n0).setNode(1, k));
                        list.add(Capacitor.create(capacitances[i]).setNode(0, 1).setNode(1, k));
                        i += 2;
                        ++n0;
                        ++k;
                    }

                    // n0 ends one past the last node used by a shunt branch. With an odd order
                    // that is the last series node (6 for order 5), which is the output. With an
                    // even order the last shunt branch taps the output node, one lower (order 4:
                    // the loop ends at 6 and the output is 5).
                    if ((order & 1) == 0)
                        --n0;

                    break;
                }
            case ShuntBalanced: case ShuntSingleEnded:
                {
                    // The shunt branches, at even indices, start at node 3 and take two nodes
                    // each: L from j to j + 1 and C from j + 1 to ground, so for order 5 they hang
                    // off nodes 3, 5 and 7.
                    int i = 0, j = n0;
                    while (i < order)
                    {
                        list.add(Inductor.ofInductance(inductances[i]).setNode(0, j).setNode(1, j + 1));
                        list.add(Capacitor.create(capacitances[i]).setNode(0, 1).setNode(1, j + 1));
                        i += 2;
                        j += 2;
                    }

                    // The series branches, at odd indices, are parallel L and C from n0 to n0 + 2,
                    // linking consecutive shunt tap nodes. n0 ends on the last tap, which for
                    // order 4 is node 7 even though no shunt branch uses it.
                    i = 1;
                    while (i < order)
                    {
                        list.add(Inductor.ofInductance(inductances[i] * ratioL).setNode(0, n0).setNode(1, n0 + 2));
                        list.add(Capacitor.create(capacitances[i] * ratioC).setNode(0, n0).setNode(1, n0 + 2));
                        i += 2;
                        n0 += 2;
                    }

                    break;
                }
            }
            // The load and the voltmeter share the output node found by whichever layout ran
            // above.
            list.add(Resistor.ofResistance(loadResistance).setNode(0, 1).setNode(1, n0));
            list.add(new Ground().setNode(0, 1));
            list.add(new Voltmeter().setNode(0, 1).setNode(1, n0));

            return Simulation.Sweep.createGainSweep(list, centerFrequency);
        }
        else
            return Simulation.Sweep.createEmpty();
    }

    /**
     * Parses names such as "C3" or "L3" into zero-based index 2 and returns that element's nominal
     * and actual value. A non-numeric suffix, an index at or past the array length, or any other
     * prefix gives null; tempCoeffs is not read.
     */
    @Override
    public final Component findProperty(final String name, final boolean tempCoeffs)
    {
        if (name.startsWith("C"))
        {
            try
            {
                final int array = Integer.parseInt(name.substring(1)) - 1;
                if (array < nominalCapacitances.length)
                    return new Component(this, name, 4,
                            nominalCapacitances[array], capacitances[array]);
            }
            catch (final NumberFormatException ignored)
            {
            }
        }
        else if (name.startsWith("L"))
        {
            try
            {
                final int array = Integer.parseInt(name.substring(1)) - 1;
                if (array < nominalInductances.length)
                    return new Component(this, name, 7, nominalInductances[array],
                            inductances[array]);
            }
            catch (final NumberFormatException ignored)
            {
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final ArrayList listProperties(final boolean tempCoeffs)
    {
        // Lists every capacitor and then every inductor under 1-based names, the same ones
        // findProperty and setSweep accept. If the design failed, a single entry with a loaded
        // message string replaces them.
        final ArrayList list = new ArrayList();
        if (allValuesPositive())
        {
            for (int i = 0; i < nominalCapacitances.length; ++i)
            {
                final String N = Integer.toString(i + 1);
                list.add(new Component(this, "C" + N, 4,
                        nominalCapacitances[i], capacitances[i]));
            }
            for (int i = 0; i < nominalInductances.length; ++i)
            {
                final String N = Integer.toString(i + 1);
                list.add(new Component(this, "L" + N, 7,
                        nominalInductances[i], inductances[i]));
            }
        }
        else
            list.add(new Component(this, "I", -49, TheApp.loadString(R.string.SchNoSolution)));
        return list;
    }

    @Override
    public final float[][] getPoints()
    {
        // Returns the same table on every call, independent of order and implementation: five
        // one-element rows, one two-element row and a final one-element row.
        return new float[][] {
                { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f }, { 1.0f },
                { 1.0f, 1.0f },
                { 1.0f }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public final ArrayList listElements(final boolean tempCoeffs)
    {
        // This filter produces no element list, so callers get a new empty list each time.
        return new ArrayList();
    }

    @Override
    public final ArrayList listChildren(final boolean tempCoeffs)
    {
        // The drawing follows implementation and reads order; the default branch gives the fixed
        // fifth-order layout.
        switch (implementation)
        {
        case SeriesSingleEnded:
            return seriesSingleEndedSchematic();
        case SeriesBalanced:
            return seriesBalancedSchematic();
        case ShuntSingleEnded:
            return shuntSingleEndedSchematic();
        case ShuntBalanced:
            return shuntBalancedSchematic();
        default:
            return defaultSchematic();
        }
    }

    /**
     * Runs the design for the current parameters: designFilter returns normalized coefficients,
     * which are scaled into both arrays, and then balanced layouts split their series branches.
     * The flag passed to designFilter is true for both shunt layouts. The series tables passed in
     * are not read here.
     */
    @Override
    public void computeAll(final double[] rSeries, final double[] cSeries, final double[] lSeries)
    {
        final double[] designParameters = EllipticCoefficients.designFilter(approximation, order, rippleDb,
                sourceResistance, loadResistance, ((implementation == Implementation.ShuntSingleEnded)
                        || (implementation == Implementation.ShuntBalanced)));
        scaleElements(designParameters);

        // Positivity is checked before the split, which only multiplies by positive factors and so
        // cannot change the outcome.
        if (allValuesPositive())
        {
            // Series branches of a balanced circuit are split between the two lines.
            switch (implementation)
            {
            case SeriesSingleEnded: case ShuntSingleEnded:
                break;
            case SeriesBalanced:
                {
                    // In SeriesBalanced the series branches are the even indices. Halving L and
                    // doubling C keeps L·C, so each half still resonates at f0; for example, 15.9
                    // µH and 1.59 nF become 7.96 µH and 3.18 nF per line.
                    int i = 0;
                    while (i < inductances.length)
                    {
                        nominalCapacitances[i] *= 2.0;
                        capacitances[i] *= 2.0;
                        nominalInductances[i] *= 0.5;
                        inductances[i] *= 0.5;
                        i += 2;
                    }

                    break;
                }
            case ShuntBalanced:
                {
                    // In ShuntBalanced the series branches are the odd indices, so the split
                    // starts at 1.
                    int i = 1;
                    while (i < inductances.length)
                    {
                        nominalCapacitances[i] *= 2.0;
                        capacitances[i] *= 2.0;
                        nominalInductances[i] *= 0.5;
                        inductances[i] *= 0.5;
                        i += 2;
                    }

                    break;
                }
            }
        }
        else
        {
            // A failed design sets every value in all four arrays to −1, so allValuesPositive
            // stays false and the circuit and property list report no solution instead of partial
            // values.
            int i = 0;
            while (i < nominalCapacitances.length)
            {
                nominalCapacitances[i] = -1.0;
                capacitances[i] = -1.0;
                ++i;
            }

            i = 0;
            while (i < nominalInductances.length)
            {
                nominalInductances[i] = -1.0;
                inductances[i] = -1.0;
                ++i;
            }
        }
    }

    @Override
    public final void setValue(final String name, final double value) throws CalcException
    {
        // Direct value entry is refused for every name; values change only through computeAll,
        // sweepAll and setSweep.
        throw new CalcException();
    }

    @Override
    public final void setSweep(final String name, final double value, final double[] rSeries, final double[] cSeries,
                               final double[] lSeries) throws CalcException
    {
        // Accepts a new actual value only within ±10 % of the nominal value and never changes the
        // nominal. Example: nominal 100 nH and value 115 nH give f = 1.15 > 1.1, so it throws with
        // the limit 110 nH, while 95 nH gives 0.95 and is stored. A non-numeric suffix, an index
        // at or past the array length, or another prefix changes nothing.
        if (name.startsWith("C"))
        {
            try
            {
                final int array = Integer.parseInt(name.substring(1)) - 1;
                if (array < nominalCapacitances.length)
                {
                    final double f = value / nominalCapacitances[array];
                    if (f > 1.1)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                                UnitFormatter.formatFarad(nominalCapacitances[array] * 1.1)));
                    else if (f < 0.9)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                UnitFormatter.formatFarad(nominalCapacitances[array] * 0.9)));
                    capacitances[array] = value;
                }
            }
            catch (final NumberFormatException ignored)
            {
            }
        }
        else if (name.startsWith("L"))
        {
            try
            {
                final int array = Integer.parseInt(name.substring(1)) - 1;
                if (array < nominalInductances.length)
                {
                    final double f = value / nominalInductances[array];
                    if (f > 1.1)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                                UnitFormatter.formatHenry(nominalInductances[array] * 1.1)));
                    else if (f < 0.9)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                UnitFormatter.formatHenry(nominalInductances[array] * 0.9)));
                    inductances[array] = value;
                }
            }
            catch (final NumberFormatException ignored)
            {
            }
        }
    }

    @Override
    public final void sweepAll(final double[] rSeries, final double[] cSeries, final double[] lSeries)
    {
        // Replaces each actual value with its nominal value rounded to the nearest entry of the
        // capacitor or inductor series. The nominal arrays and rSeries are not changed.
        int i = 0;
        while (i < capacitances.length)
        {
            capacitances[i] = ESeries.roundToNearest(nominalCapacitances[i], cSeries);
            ++i;
        }

        i = 0;
        while (i < inductances.length)
        {
            inductances[i] = ESeries.roundToNearest(nominalInductances[i], lSeries);
            ++i;
        }
    }

    @Override public final void loadProperties(final ParamMap parameters) throws CalcException
    {
        // The stored value is 1.0e6 times the entered one, so the default "1" becomes 1 MHz, in
        // the Hz unit of the fields.
        centerFrequency = parameters.getDouble(PARAM_CENTER_FREQUENCY) * 1.0e6;
        bandstopFrequency = parameters.getDouble(PARAM_BANDSTOP_FREQUENCY) * 1.0e6;
        rippleDb = parameters.getDouble(PARAM_BANDSTOP_RIPPLE_DB);
        // Order and the two choices come back as the objects offered in the property set, so they
        // are cast rather than parsed.
        order = ((Integer)parameters.getRaw(PARAM_BANDSTOP_ORDER));
        sourceResistance = parameters.getDouble(PARAM_IMPEDANCE_SRC);
        loadResistance = parameters.getDouble(PARAM_IMPEDANCE_TERM);
        approximation = ((FilterResponse)parameters.getRaw(PARAM_APPROX_TYPE));
        implementation = ((Implementation)parameters.getRaw(PARAM_IMPLEMENTATION));

        // This check runs after every field above is assigned and before the arrays are resized,
        // so if it throws, the fields hold the new values while the arrays keep their previous
        // length.
        EllipticCoefficients.checkParameters(approximation, order, sourceResistance, loadResistance,
                implementation == Implementation.ShuntSingleEnded || implementation == Implementation.ShuntBalanced);

        // New arrays hold zeros, which allValuesPositive treats as a failed design, so computeAll
        // must run after this before the circuit or property list is asked for.
        capacitances = new double[order];
        nominalCapacitances = new double[order];
        inductances = new double[order];
        nominalInductances = new double[order];
    }
}
