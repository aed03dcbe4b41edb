/*
 * Designs a lumped-element branchline coupler that splits the input between two outputs at a
 * chosen amplitude ratio, for a given frequency and system impedance. loadProperties reads
 * frequency, impedance and ratio. computeAll derives two inductances and one capacitance and takes
 * them as the parts in use, which sweepAll can later round to preferred values. The two output
 * levels reported in dB depend only on the ratio. mapValues keeps the ratio field R and its dB
 * field D in step while they are edited.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class BranchlineCouplerMatching extends CircuitElement {
    /**
     * ratio comes from R; loadProperties does not read D.
     */
    private double frequency, impedance, ratio;
    private double designCapacitance, designInductance1, designInductance2;
    private double capacitance, inductance1, inductance2;

    BranchlineCouplerMatching(final int i) {
        super(MatchingType.LumpedBranchlineCoupler, i);
        var m = getPropertySet();
        m.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz, "1000", 1e-6, 1e6));
        m.put("Z", new Message(3, R.string.ImpMatchInZ, "50", 1.0, 10e3));
        // R and D describe the same ratio in two forms; mapValues rewrites one whenever the other
        // changes.
        m.put("R", new Message(3, R.string.ImpMatchInRatio, "1", 1e-3, 1e3));
        m.put("D", new Message(3, R.string.ImpMatchInRatioDb, "0", -60, 60));
    }

    /**
     * L1 lies on the two horizontal branches and L2 on the two vertical ones, with a grounded
     * capacitor at each corner. The input label shows a fixed 0 dB.
     */
    public static ArrayList buildLayout() {
        var shapes = new ArrayList<>();
        shapes.add(new CompositeShape(125, 225, Shape.capacitorVertical, "C", 10, 0, 10, -45));
        shapes.add(new CompositeShape(125, -50, Shape.capacitorVertical, "C", 10, 0, 10, -45));
        shapes.add(new CompositeShape(275, 225, Shape.capacitorVertical, "C", 10, 0, 10, -45));
        shapes.add(new CompositeShape(275, -50, Shape.capacitorVertical, "C", 10, 0, 10, -45));
        shapes.add(new CompositeShape(150, 150, Shape.inductorHorizontal, "L1", -5, -25, 25, -25));
        shapes.add(new CompositeShape(150, 0, Shape.inductorHorizontal, "L1", -5, 20, 25, 20));
        shapes.add(new CompositeShape(125, 125, Shape.inductorVertical, "L2", 20, -40, 20, -65));
        shapes.add(new CompositeShape(275, 125, Shape.inductorVertical, "L2", 20, -40, 20, -65));
        shapes.add(new CompositeShape(125, 250, Shape.groundInverted));
        shapes.add(new CompositeShape(125, -100, Shape.ground));
        shapes.add(new CompositeShape(275, 250, Shape.groundInverted));
        shapes.add(new CompositeShape(275, -100, Shape.ground));
        shapes.add(new Line(new float[]{0, 125, 125}, new float[]{150, 150, 175}));
        shapes.add(new Line(new float[]{125, 125}, new float[]{-25, 0}));
        shapes.add(new Line(new float[]{275, 275, 400}, new float[]{175, 150, 150}));
        shapes.add(new Line(new float[]{275, 275, 400}, new float[]{-25, 0, 0}));
        shapes.add(new Junction(125, 0));
        shapes.add(new Junction(125, 150));
        shapes.add(new Junction(275, 0));
        shapes.add(new Junction(275, 150));
        shapes.add(new TextLabel(0, 160, UnitFormatter.formatDb(0)));
        shapes.add(new TextLabel("V2", 400, 125, 1));
        shapes.add(new TextLabel("V3", 400, 10, 1));
        return shapes;
    }

    private double port1Power() {
        // With r the ratio, s31 is r^2 / (1 + r^2) and s21 in port2Power is 1 / (1 + r^2), so the
        // two shares sum to one, and each result is half of voltageToDb of its share. With ratio 1
        // both shares are 0.5; with ratio 2 they are 0.8 and 0.2.
        final double s31 = 1 / (1 + 1 / (ratio * ratio));
        return UnitFormatter.voltageToDb(s31) * 0.5;
    }

    private double port2Power() {
        final double s21 = 1 / (1 + ratio * ratio);
        return UnitFormatter.voltageToDb(s21) * 0.5;
    }

    /**
     * Returns the part for L1, L2 or C with its design value and value in use, and null for any
     * other label.
     */
    @Override
    public final Component findProperty(final String label, final boolean useAltSymbols) {
        switch (label) {
            case "L1" -> {
                return new Component(this, label, 7, designInductance1, inductance1);
            }
            case "L2" -> {
                return new Component(this, label, 7, designInductance2, inductance2);
            }
            case "C" -> {
                return new Component(this, label, 4, designCapacitance, capacitance);
            }
        }
        return null;
    }

    @Override
    public final ArrayList<Component> listProperties(final boolean useAltSymbols) {
        var components = new ArrayList<Component>(4);
        components.add(new Component(this, "C", 4, designCapacitance, capacitance));
        components.add(new Component(this, "L1", 7, designInductance1, inductance1));
        components.add(new Component(this, "L2", 7, designInductance2, inductance2));
        components.add(new Component(this, "V2", -49, UnitFormatter.formatDb(port1Power())));
        components.add(new Component(this, "V3", -49, UnitFormatter.formatDb(port2Power())));
        return components;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1}, {1}, {1, 1}};
    }

    @Override
    public final ArrayList<StringPair> listElements(final boolean useAltSymbols) {
        var equations = new ArrayList<StringPair>();
        equations.add(new StringPair(TheApp.loadString(R.string.ImpLumpO1toI), UnitFormatter.formatDb(port1Power())));
        equations.add(new StringPair(TheApp.loadString(R.string.ImpLumpO2toI), UnitFormatter.formatDb(port2Power())));
        return equations;
    }

    @Override
    public final ArrayList listChildren(final boolean useAltSymbols) {
        return buildLayout();
    }

    @Override
    public final void computeAll(final double[] gridX, final double[] gridY, final double[] gridZ) {
        final double omega = 2 * Math.PI * frequency;
        // s31Pow is r^2 / (1 + r^2) and s31Amp is r / sqrt(1 + r^2), so s21Amp simplifies to r
        // itself and actualImpedance is impedance times ratio.
        final double s31Pow = 1 - 1 / (1 + ratio * ratio);
        final double s31Amp = Math.sqrt(s31Pow);
        final double s21Amp = s31Amp / Math.sqrt(1 - s31Amp * s31Amp);

        // With Z 50, ratio 1 and 1000 MHz, the depicted impedance is 35.36 ohms, the actual
        // impedance 50 ohms and omega 6.283e9. That gives L1 about 5.63 nH, L2 about 7.96 nH, and
        // C = (1/35.36 + 1/50) / 6.283e9, about 7.68 pF.
        final double depictedImpedance = impedance * s31Amp, actualImpedance = impedance * s21Amp;
        designInductance1 = depictedImpedance / omega;
        designInductance2 = actualImpedance / omega;
        designCapacitance = (1 / depictedImpedance + 1 / actualImpedance) / omega;

        // Unlike sweepAll, this step does no rounding, so the parts start equal to the exact
        // design.
        inductance1 = designInductance1;
        inductance2 = designInductance2;
        capacitance = designCapacitance;
    }

    @Override
    public final void setValue(final String property, final double value) throws CalcException {
        // Direct setting is refused for every property.
        throw new CalcException();
    }

    /**
     * The body is empty, so a swept value for any key leaves the parts unchanged.
     */
    @Override
    public final void setSweep(final String property, final double value, final double[] gridX, final double[] gridY, final double[] gridZ) {
    }

    @Override
    public final void sweepAll(final double[] gridX, final double[] gridY, final double[] gridZ) {
        // gridY supplies the capacitor series and gridZ both inductor series.
        capacitance = ESeries.roundToNearest(designCapacitance, gridY);
        inductance1 = ESeries.roundToNearest(designInductance1, gridZ);
        inductance2 = ESeries.roundToNearest(designInductance2, gridZ);
    }

    @Override
    public final void loadProperties(final ParamMap p) throws CalcException {
        // Converts the entry from MHz to Hz.
        frequency = p.getDouble("Freq") * 1e6;
        impedance = p.getDouble("Z");
        ratio = p.getDouble("R");
    }

    /**
     * An R edit yields D as voltageToDb of the parsed ratio, left blank for zero, negative or
     * unparsable input. A D edit yields R through dbVoltageRatio, left blank if unparsable. Any
     * other key returns null.
     */
    @Override
    public final Map mapValues(final Object key, final Object modifiedValue) {
        if (key.equals("R")) {
            var m = new HashMap<String, Object>();
            try {
                final double v = UnitFormatter.parseValue(modifiedValue.toString());
                if (v > 0) m.put("D", UnitFormatter.formatScientific(UnitFormatter.voltageToDb(v)));
                else m.put("D", "");
            } catch (final NumberFormatException e) {
                m.put("D", "");
            }
            return m;
        } else if (key.equals("D")) {
            var m = new HashMap<String, Object>();
            try {
                final double v = UnitFormatter.dbVoltageRatio(UnitFormatter.parseValue(modifiedValue.toString()));
                m.put("R", UnitFormatter.formatScientific(v));
            } catch (final NumberFormatException e) {
                m.put("R", "");
            }
            return m;
        }
        return null;
    }
}
