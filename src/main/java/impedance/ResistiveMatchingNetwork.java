/*
 * Designs a two-resistor L-pad that matches a port of impedance Z1 to a port of impedance Z2, with
 * each port single-ended or balanced. loadProperties reads Z1, Z2 and the connection mode.
 * computeAll then solves for the exact resistor values and calls sweepAll, which rounds them to
 * the chosen E series. The impedance and attenuation helpers work only from the rounded values and
 * feed listElements and listProperties, while listChildren picks one of eight drawings from the
 * mode and from which impedance is larger. Calling the listing methods before loadProperties and
 * computeAll leaves every value at zero.
 */
package impedance;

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
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

final class ResistiveMatchingNetwork extends CircuitElement {

    /**
     * Port impedances in ohms, as read by loadProperties; they are never equal once loading
     * succeeds.
     */
    private double z1;
    private double z2;
    /**
     * In balanced modes the series resistor value stored here is one leg's half of the total
     * series resistance.
     */
    private double r1Exact;    // Exactly computed resistor values
    private double r2Exact;
    /**
     * Values rounded from the exact ones by sweepAll; every reported impedance and attenuation is
     * computed from these.
     */
    private double r1Rounded;
    private double r2Rounded;
    /**
     * Initial choice offered by the "Conn" entry; loadProperties replaces it with the user's
     * selection.
     */
    private ConnectionMode connection = ConnectionMode.SingleEndedBalance;

    ResistiveMatchingNetwork(final int id) {
        super(MatchingType.ImpMatchingResistiveL, id);
        AbstractMap p = getPropertySet();
        p.put("Z1", new Message(3, R.string.ImpMatchInZsrc, "75", 0.001, 10e3));
        p.put("Z2", new Message(3, R.string.ImpMatchInZload, "110", 0.001, 10e3));
        // The choice list is built from every ConnectionMode value, whose toString gives the
        // localised label.
        p.put("Conn", new Message(5, R.string.ImpMatchInConnection, connection,
                ConnectionMode.values()));
    }

    //----------------------------------------------------------------------------------------
    // Private functions
    //----------------------------------------------------------------------------------------

    private static ArrayList buildDefaultBelow() {
        // Used when Z1 < Z2 with both ports single-ended: shunt R1 sits at x=100 across the input,
        // and series R2 runs along the top rail to the output at x=300.
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(100, 75, Shape.resistorVertical, "R1", 20, -20, 20, -40));
        shapes.add(new CompositeShape(125, 150, Shape.resistorHorizontal, "R2", 0, 20, 30, 20));
        shapes.add(new CompositeShape(100, 0, Shape.ground));
        shapes.add(new Line(new float[]{0, 100, 100}, new float[]{150, 150, 100}));
        shapes.add(new Line(new float[]{200, 300}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{0, 300}, new float[]{0, 0}));
        shapes.add(new Junction(100, 150));
        shapes.add(new Junction(100, 0));
        shapes.add(new TextLabel("Z1", 0, 75));
        shapes.add(new TextLabel("Z2", 300, 75, 1));
        return shapes;
    }

    /**
     * Used when Z1 > Z2 with both ports single-ended: series R1 comes first on the top rail, and
     * shunt R2 at x=150 goes to ground across the output.
     */
    static ArrayList buildDefaultAbove() {
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 30, 20));
        shapes.add(new CompositeShape(150, 75, Shape.resistorVertical, "R2", 20, -20, 20, -40));
        shapes.add(new CompositeShape(150, 0, Shape.ground));
        shapes.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{150, 150, 300}, new float[]{100, 150, 150}));
        shapes.add(new Line(new float[]{0, 300}, new float[]{0, 0}));
        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(150, 0));
        shapes.add(new TextLabel("Z1", 0, 75));
        shapes.add(new TextLabel("Z2", 300, 75, 1));
        return shapes;
    }

    /**
     * No ground symbol is drawn; the second half of series R2 sits on the lower rail at y=-150,
     * mirroring the upper one.
     */
    private static ArrayList buildBalanceBalanceBelow() {
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(100, 25, Shape.resistorVertical, "R1", 20, -10, 20, -60));
        shapes.add(new CompositeShape(125, 150, Shape.resistorHorizontal, "R2", 0, 20, 30, 20));
        shapes.add(new CompositeShape(125, -150, Shape.resistorHorizontal, "R2", 0, +20, 30, 20));
        shapes.add(new Line(new float[]{0, 100, 100}, new float[]{150, 150, 50}));
        shapes.add(new Line(new float[]{0, 100, 100}, new float[]{-150, -150, -50}));
        shapes.add(new Line(new float[]{200, 300}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{200, 300}, new float[]{-150, -150}));
        shapes.add(new Junction(100, 150));
        shapes.add(new Junction(100, -150));
        shapes.add(new TextLabel("Z1", 0, -10));
        shapes.add(new TextLabel("Z2", 300, -10, 1));
        return shapes;
    }

    /**
     * Only the input side has a lower rail at y=-150; the second R2 half sits on the y=0 return,
     * which is grounded at x=200 on the single-ended output.
     */
    private static ArrayList buildBalanceSingleBelow() {
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(100, 100, Shape.resistorVertical, "R1", 20, -20, 20, -50));
        shapes.add(new CompositeShape(125, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -40));
        shapes.add(new CompositeShape(125, 0, Shape.resistorHorizontal, "R2", 0, -40, 0, -60));
        shapes.add(new CompositeShape(200, 0, Shape.ground));
        shapes.add(new Line(new float[]{0, 100, 100}, new float[]{150, 150, 125}));
        shapes.add(new Line(new float[]{0, 100, 100}, new float[]{-150, -150, 25}));
        shapes.add(new Line(new float[]{200, 300}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{200, 300}, new float[]{0, 0}));
        shapes.add(new Junction(100, 150));
        shapes.add(new Junction(100, 0));
        shapes.add(new Junction(200, 0));
        shapes.add(new TextLabel("Z1", 0, 0));
        shapes.add(new TextLabel("Z2", 300, 75, 1));
        return shapes;
    }

    /**
     * Both R1 halves sit on the balanced input side, one on the top rail and one on the return,
     * before the grounded shunt R2.
     */
    private static ArrayList buildBalanceSingleAbove() {
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 40, 20));
        shapes.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R1", 0, -40, 0, -60));
        shapes.add(new CompositeShape(150, 75, Shape.resistorVertical, "R2", 20, -20, 20, -40));
        shapes.add(new CompositeShape(150, 0, Shape.ground));
        shapes.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{0, 50, 50}, new float[]{-150, -150, 0}));
        shapes.add(new Line(new float[]{150, 150, 300}, new float[]{100, 150, 150}));
        shapes.add(new Line(new float[]{150, 300}, new float[]{0, 0}));
        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(150, 0));
        shapes.add(new TextLabel("Z1", 0, 25));
        shapes.add(new TextLabel("Z2", 300, 75, 1));
        return shapes;
    }

    /**
     * The input return is grounded at x=50, and the output's lower leg is drawn down to y=-150 for
     * the balanced load.
     */
    private static ArrayList buildSingleBalanceAbove() {
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 40, 20));
        shapes.add(new CompositeShape(75, 0, Shape.resistorHorizontal, "R1", 0, -40, 80, -40));
        shapes.add(new CompositeShape(150, 75, Shape.resistorVertical, "R2", 20, -20, 20, -40));
        shapes.add(new CompositeShape(50, 0, Shape.ground));
        shapes.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{0, 50}, new float[]{0, 0}));
        shapes.add(new Line(new float[]{150, 150, 300}, new float[]{100, 150, 150}));
        shapes.add(new Line(new float[]{150, 150, 300}, new float[]{0, -150, -150}));
        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(50, 0));
        shapes.add(new Junction(150, 0));
        shapes.add(new TextLabel("Z1", 0, 75));
        shapes.add(new TextLabel("Z2", 300, 0, 1));
        return shapes;
    }

    /**
     * The first R2 half is on the top rail, and the second is on the grounded return, which then
     * runs to the lower balanced output rail.
     */
    private static ArrayList buildSingleBalanceBelow() {
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(100, 100, Shape.resistorVertical, "R1", 20, -20, 20, -40));
        shapes.add(new CompositeShape(125, 150, Shape.resistorHorizontal, "R2", 0, 20, 30, 20));
        shapes.add(new CompositeShape(125, 0, Shape.resistorHorizontal, "R2", 0, 20, 30, 20));
        shapes.add(new CompositeShape(100, 0, Shape.ground));
        shapes.add(new Line(new float[]{0, 100, 100}, new float[]{150, 150, 125}));
        shapes.add(new Line(new float[]{200, 300}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{200, 200, 300}, new float[]{0, -150, -150}));
        shapes.add(new Line(new float[]{0, 100, 100}, new float[]{0, 0, 25}));
        shapes.add(new Junction(100, 150));
        shapes.add(new Junction(100, 0));
        shapes.add(new TextLabel("Z1", 0, 75));
        shapes.add(new TextLabel("Z2", 300, -10, 1));
        return shapes;
    }

    /**
     * Both R1 halves feed a shunt R2 that bridges the two rails directly, with no ground.
     */
    private static ArrayList buildBalanceBalanceAbove() {
        ArrayList shapes = new ArrayList();
        shapes.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 40, 20));
        shapes.add(new CompositeShape(75, -150, Shape.resistorHorizontal, "R1", 0, -40, 40, -40));
        shapes.add(new CompositeShape(150, 25, Shape.resistorVertical, "R2", 20, -40, 20, -60));
        shapes.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        shapes.add(new Line(new float[]{0, 50}, new float[]{-150, -150}));
        shapes.add(new Line(new float[]{150, 150, 300}, new float[]{50, 150, 150}));
        shapes.add(new Line(new float[]{150, 150, 300}, new float[]{-50, -150, -150}));
        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(150, -150));
        shapes.add(new TextLabel("Z1", 0, -10));
        shapes.add(new TextLabel("Z2", 300, -10, 1));
        return shapes;
    }

    //----------------------------------------------------------------------------------------
    // Overridden functions
    //----------------------------------------------------------------------------------------

    @Override
    public ArrayList listChildren(boolean clone) {
        // A fresh drawing is built on every call, so the clone flag has no effect. The series
        // resistor always sits on the lower-impedance side: Z1 > Z2 picks an "Above" layout with
        // R1 in series, otherwise a "Below" layout with R2 in series.
        switch (connection) {
            case BalanceBalance:
                return z1 > z2 ? buildBalanceBalanceAbove() : buildBalanceBalanceBelow();
            case BalanceSingleEnded:
                return z1 > z2 ? buildBalanceSingleAbove() : buildBalanceSingleBelow();
            case SingleEndedBalance:
                return z1 > z2 ? buildSingleBalanceAbove() : buildSingleBalanceBelow();
            default:
                // SingleEndedSingleEnded is the only mode that reaches this branch.
                return z1 > z2 ? buildDefaultAbove() : buildDefaultBelow();
        }
    }

    @Override
    public ArrayList listElements(boolean clone) {
        // Reports the impedance seen at each port and the voltage and power loss in both
        // directions, all from the rounded resistor values.
        ArrayList children = new ArrayList();

        // Z1 impedance
        children.add(new StringPair(TheApp.loadString(R.string.ImpMatchZin), UnitFormatter.formatResistance(impedanceZ1())));
        // Z2 impedance
        children.add(new StringPair(TheApp.loadString(R.string.ImpMatchZout), UnitFormatter.formatResistance(impedanceZ2())));
        // Power and voltage attenuation for V1 -> V2
        double att = attenuation12();
        // Defaults 75 Ω → 110 Ω, single-ended: attenuation12 gives 172.05/110 ≈ 1.564.
        children.add(new StringPair(TheApp.loadString(R.string.ImpMatchAttZ1Z2V),
                TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(att),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(att)))));
        // Power ratio P1/P2 = (V1²/Z1)/(V2²/Z2) = (V1/V2)²·Z2/Z1; for the defaults, 1.564²·110/75
        // ≈ 3.59.
        att = att * att * (z2 / z1);
        // The dB conversion is halved because att now holds a squared, power-type ratio.
        children.add(new StringPair(TheApp.loadString(R.string.ImpMatchAttZ1Z2W),
                TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(att),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(att) * 0.5))));
        // Power and voltage attenuation for V2 -> V1
        att = attenuation21();
        children.add(new StringPair(TheApp.loadString(R.string.ImpMatchAttZ2Z1V),
                TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(att),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(att)))));
        // The same conversion for the reverse direction, with the impedance ratio inverted because
        // power now flows from Z2 to Z1.
        att = att * att * (z1 / z2);
        children.add(new StringPair(TheApp.loadString(R.string.ImpMatchAttZ2Z1W),
                TheApp.formatString(R.string.SchVal2, UnitFormatter.formatScientific(att),
                        UnitFormatter.formatDb(UnitFormatter.voltageToDb(att) * 0.5))));

        return children;
    }

    @Override
    public ArrayList listProperties(boolean clone) {
        // R1 and R2 carry both exact and rounded values, while Z1 and Z2 show the impedances
        // achieved with the rounded parts.
        ArrayList children = new ArrayList(4);
        children.add(new Component(this, "R1", 2, r1Exact, r1Rounded));
        children.add(new Component(this, "R2", 2, r2Exact, r2Rounded));
        children.add(new Component(this, "Z1", -49, UnitFormatter.formatResistance(impedanceZ1())));
        children.add(new Component(this, "Z2", -49, UnitFormatter.formatResistance(impedanceZ2())));

        return children;
    }

    @Override
    public Component findProperty(String name, boolean clone) {
        // Only the two resistors can be looked up; any other name, including Z1 and Z2, returns
        // null.
        switch (name) {
            case "R1":
                return new Component(this, name, 1, r1Exact, r1Rounded);
            case "R2":
                return new Component(this, name, 1, r2Exact, r2Rounded);
        }
        return null;
    }

    @Override
    public void setValue(String property, double value) throws CalcException {
        // All properties here are derived, so setting any of them always fails.
        throw new CalcException();
    }

    @Override
    public void setSweep(String property, double value, double[] seriesE, double[] seriesE3, double[] seriesE6) {
        // This function has no properties
    }

    /**
     * Only the main series table seriesE is applied; both resistors are snapped to their nearest
     * entry in it.
     */
    @Override
    public void sweepAll(double[] seriesE, double[] seriesE3, double[] seriesE6) {
        // r1Rounded and r2Rounded hold the E-series rounded values. All displayed impedances and
        // attenuations use these rounded values, not the exact ones.
        r1Rounded = ESeries.roundToNearest(r1Exact, seriesE);
        r2Rounded = ESeries.roundToNearest(r2Exact, seriesE);
    }

    @Override
    public void computeAll(double[] seriesE, double[] seriesE3, double[] seriesE6) {
        // Solves R1 ∥ (R2 + Z2) = Z1 together with R2 + (R1 ∥ Z1) = Z2. For 75 Ω → 110 Ω: R1 =
        // √(110·75²/35) ≈ 132.96 Ω and R2 = 110 − 75·132.96/207.96 ≈ 62.05 Ω. The z1 ≠ z2 check in
        // loadProperties keeps the denominator from being zero.
        if (z1 < z2) {
            // To increase the impedance, Z1 must be in series with R2^ (R2 divided by 2 if a balanced port)
            r1Exact = Math.sqrt(z2 * z1 * z1 / (z2 - z1));
            r2Exact = z2 - z1 * r1Exact / (z1 + r1Exact);
            // A balanced connection splits the series resistor into two halves
            switch (connection) {
                case BalanceBalance:
                case BalanceSingleEnded:
                case SingleEndedBalance:
                    // Balanced modes keep only the per-leg half, e.g. 62.05 → 31.02 Ω.
                    r2Exact /= 2.0;
            }
        } else {
            // To decrease the impedance, Z2 must be in series with R1^
            r2Exact = Math.sqrt(z1 * z2 * z2 / (z1 - z2));
            r1Exact = z1 - z2 * r2Exact / (z2 + r2Exact);
            // A balanced connection splits the series resistor into two halves
            switch (connection) {
                case BalanceBalance:
                case BalanceSingleEnded:
                case SingleEndedBalance:
                    r1Exact /= 2.0;
            }
        }
        // Rounding must follow immediately, since every derived output reads r1Rounded and
        // r2Rounded.
        sweepAll(seriesE, seriesE3, seriesE6);
    }

    @Override
    public void loadProperties(ParamMap properties) throws CalcException {
        // Both impedances are read before the equality test, so equal ports are rejected before
        // the mode is read or anything is computed.
        z1 = properties.getDouble("Z1");
        z2 = properties.getDouble("Z2");
        if (z1 == z2) throw new CalcException(TheApp.loadString(R.string.ImpMatchExEqZ));
        connection = (ConnectionMode) properties.getRaw("Conn");
    }

    /**
     * Compute impedance Z1 from the current set of properties
     */
    private double impedanceZ1() {
        // Z1 < Z2 means R1 is the shunt across port 1 and R2 is in series toward port 2.
        if (z1 < z2) {
            // To increase the impedance, Z1 must be in series with R2^ (R2 divided by 2 if a balanced port)
            double r2Parallel = r2Rounded;
            switch (connection) {
                case BalanceBalance:
                case BalanceSingleEnded:
                case SingleEndedBalance:
                    // In balanced modes r2Rounded is one leg's half, so it is doubled to get the
                    // total series resistance.
                    r2Parallel += r2Parallel;
            }
            double r12 = r2Parallel + z2;
            // R1 shunts the input, in parallel with R2 and Z2 in series.
            return (r12 * r1Rounded) / (r12 + r1Rounded);
        } else {
            // To decrease the impedance, Z2 must be in series with R1^
            double r12 = r2Rounded * z2 / (r2Rounded + z2) + r1Rounded;
            // A balanced connection has a second series resistor
            switch (connection) {
                case BalanceBalance:
                case BalanceSingleEnded:
                case SingleEndedBalance:
                    // The second leg adds another r1Rounded in series, giving twice the per-leg
                    // value.
                    return r12 + r1Rounded;
                default:
                    return r12;
            }
        }
    }

    /**
     * Compute impedance Z2 from the current set of properties.
     */
    private double impedanceZ2() {
        if (z1 < z2) {
            // To increase the impedance, Z1 must be in series with R2^
            double r12 = r1Rounded * z1 / (r1Rounded + z1) + r2Rounded;
            // A balanced connection has a second series resistor
            switch (connection) {
                case BalanceBalance:
                case BalanceSingleEnded:
                case SingleEndedBalance:
                    // The second leg adds another r2Rounded in series.
                    return r12 + r2Rounded;
                default:
                    return r12;
            }
        } else {
            // To decrease the impedance, Z2 must be in series with R1^
            double r2Parallel = r1Rounded;
            switch (connection) {
                case BalanceBalance:
                case BalanceSingleEnded:
                case SingleEndedBalance:
                    // Doubles the per-leg r1Rounded to get the total series resistance in the
                    // balanced modes.
                    r2Parallel += r2Parallel;
            }
            double r12 = r2Parallel + z1;
            // R2 shunts the output, in parallel with R1 and Z1 in series.
            return (r12 * r2Rounded) / (r12 + r2Rounded);
        }
    }

    /**
     * Compute voltage attenuation factor V2/V1
     */
    private double attenuation21() {
        // To decrease the impedance, Z2 must be in series with R1^
        if (z1 > z2) {
            // Driving from port 2 with R2 as the shunt: V2/V1 = (R1 + Z1)/Z1, using the full
            // two-leg R1 in balanced modes.
            double r2Parallel = r1Rounded;
            switch (connection) {
                case BalanceBalance:
                case BalanceSingleEnded:
                case SingleEndedBalance:
                    r2Parallel += r2Parallel;
            }
            return (1.0 + r2Parallel / z1);
        } else {
            // To increase the impedance, Z1 must be in series with R2^ (R2 divided by 2 if a balanced port)
            double r2Parallel = r1Rounded * z1 / (z1 + r1Rounded);
            double att = r2Rounded / r2Parallel;
            switch (connection) {
                case BalanceBalance:
                case BalanceSingleEnded:
                case SingleEndedBalance:
                    // Doubling the ratio is the same as doubling the per-leg R2. For the defaults,
                    // single-ended gives 1 + 62.05/47.95 ≈ 2.29.
                    att += att;
            }
            return (1.0 + att);
        }
    }

    /**
     * Compute voltage attenuation factor V1/V2
     */
    private double attenuation12() {
        // To increase the impedance, Z1 must be in series with R2^ (R2 divided by 2 if a balanced port)
        if (z1 < z2) {
            double r2Parallel = r2Rounded;
            switch (connection) {
                case BalanceBalance:
                case BalanceSingleEnded:
                case SingleEndedBalance:
                    r2Parallel += r2Parallel;
            }
            // Series R2 then load Z2: V1/V2 = (R2 + Z2)/Z2, for example 172.05/110 ≈ 1.564.
            return (r2Parallel + z2) / z2;
        } else {
            // To decrease the impedance, Z2 must be in series with R1^
            double r2Parallel = r2Rounded * z2 / (z2 + r2Rounded);
            // The shunt R2 in parallel with Z2 forms the divider's lower arm, with series R1 above
            // it, so V1/V2 = 1 + R1/(R2 ∥ Z2).
            double att = r1Rounded / r2Parallel;
            switch (connection) {
                case BalanceBalance:
                case BalanceSingleEnded:
                case SingleEndedBalance:
                    att += att;
            }
            return (1.0 + att);
        }
    }

    // Port connection types
    private enum ConnectionMode {
        SingleEndedSingleEnded(R.string.ImpMatchInSeSe),
        BalanceBalance(R.string.ImpMatchInBalBal),
        BalanceSingleEnded(R.string.ImpMatchInBalSe),
        SingleEndedBalance(R.string.ImpMatchInSeBal);

        /**
         * The label is loaded once, when the enum constant is created, and is returned by toString
         * for display in the choice list.
         */
        private final String label;

        ConnectionMode(final int id) {
            label = TheApp.loadString(id);
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
