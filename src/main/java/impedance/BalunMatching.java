/*
 * Designs a lumped LC balun that matches a source resistance to a load resistance at one
 * frequency, and reports the resulting impedances and resonance. loadProperties reads the inputs.
 * computeAll derives ideal L and C from them and rounds both to preferred values through sweepAll.
 * setSweep then lets a single part be replaced if it stays close to its design value. The reports
 * are recomputed from the parts in use each time they are requested, so they must follow
 * computeAll.
 */
package impedance;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;

import java.util.ArrayList;

final class BalunMatching extends CircuitElement {
    /**
     * The design fields hold exact computed values, while inductance and capacitance hold the
     * parts in use, which sweepAll or setSweep may move away from the design.
     */
    private double sourceResistance, loadResistance, frequency, designInductance, designCapacitance, inductance;
    private double capacitance;

    BalunMatching(final int id) {
        super(MatchingType.ImpMatchingLumpedBalun, id);
        var m = getPropertySet();
        // These keys are the ones loadProperties reads. Freq is scaled by 1e6 there, so the string
        // 2450 given here becomes 2.45e9 Hz.
        m.put("ZB", new Message(3, R.string.ImpMatchInZsrcRe, "100", 1e-3, 1e4));
        m.put("ZU", new Message(3, R.string.ImpMatchInZloadRe, "50", 1e-3, 1e4));
        m.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz, "2450", 1e-6, 1e6));
    }

    /**
     * The shapes carry the keys L and C that findProperty answers, and the text labels use the
     * ZbR, ZbI, ZuR, ZuI and F keys that listProperties emits.
     */
    static ArrayList buildLayout() {
        var layout = new ArrayList<>();
        layout.add(new CompositeShape(125, 125, Shape.inductorVertical, "L", 0, 60, 60, 35, 1));
        layout.add(new CompositeShape(300, 125, Shape.inductorVertical, "L", 20, -25, 20, -50));
        layout.add(new CompositeShape(200, 0, Shape.capacitorHorizontal, "C", 5, 30, 25, -75, 2));
        layout.add(new CompositeShape(200, 150, Shape.capacitorHorizontal, "C", 5, 30, 30, 10));
        layout.add(new CompositeShape(450, -100, Shape.ground));
        layout.add(new Line(new float[]{0, 175}, new float[]{150, 150}));
        layout.add(new Line(new float[]{0, 300, 300, 250}, new float[]{-50, -50, 0, 0}));
        layout.add(new Line(new float[]{250, 500}, new float[]{150, 150}));
        layout.add(new Line(new float[]{175, 125, 125, 500}, new float[]{0, 0, -100, -100}));
        layout.add(new Junction(125, 0));
        layout.add(new Junction(125, 150));
        layout.add(new Junction(300, 0));
        layout.add(new Junction(300, 150));
        layout.add(new Junction(450, -100));
        layout.add(new TextLabel("ZbR", 0, 50));
        layout.add(new TextLabel("ZbI", 0, 25));
        layout.add(new TextLabel("ZuR", 500, 25, 1));
        layout.add(new TextLabel("ZuI", 500, 0, 1));
        layout.add(new TextLabel("F", 175, -125));
        return layout;
    }

    private double resonantFrequency() {
        // With the design values, LC equals 1 / omega squared, so this returns the input
        // frequency; rounding either part shifts it.
        return 1 / (2 * Math.PI * Math.sqrt(capacitance * inductance));
    }

    private Complex inputImpedance() {
        var angularFrequency = 2 * Math.PI * frequency;
        var lcProduct = capacitance * inductance;
        var frequencySquared = angularFrequency * angularFrequency;
        // coefficient k is omega squared times LC, which is 1 at the design point. The numerator's
        // real part equals RL(1 - k)^2, and the divisor's real part k(k - 2) + 1 also equals (1 -
        // k)^2, so numerator and divisor share the factor (1 - k).
        var coefficient = lcProduct * frequencySquared;
        return new Complex(
                loadResistance + coefficient * loadResistance * (coefficient - 2),
                inductance * 2 * angularFrequency * (1 - coefficient)
        ).divide(coefficient * (coefficient - 2) + 1, loadResistance * 2 * angularFrequency * capacitance * (1 - coefficient));
    }

    private Complex outputImpedance() {
        var angularFrequency = 2 * Math.PI * frequency;
        var lcProduct = capacitance * inductance;
        var frequencySquared = angularFrequency * angularFrequency;
        var coefficient = lcProduct * frequencySquared;
        // Same expression as inputImpedance with the source resistance in place of the load;
        // lcProduct * frequencySquared here equals coefficient.
        return new Complex(
                sourceResistance + lcProduct * sourceResistance * frequencySquared * (coefficient - 2),
                inductance * 2 * angularFrequency * (1 - coefficient)
        ).divide(coefficient * (coefficient - 2) + 1, sourceResistance * 2 * angularFrequency * capacitance * (1 - coefficient));
    }

    /**
     * Only L and C have a design value and a value in use; any other key returns null.
     */
    @Override
    public final Component findProperty(final String s, final boolean showGroups) {
        return switch (s) {
            case "L" -> new Component(this, s, 7, designInductance, inductance);
            case "C" -> new Component(this, s, 4, designCapacitance, capacitance);
            default -> null;
        };
    }

    @Override
    public final ArrayList<Component> listProperties(final boolean showGroups) {
        final ArrayList<Component> properties = new ArrayList<>();
        properties.add(new Component(this, "C", 6, designCapacitance, capacitance));
        properties.add(new Component(this, "L", 10, designInductance, inductance));
        var inputImpedance = inputImpedance();
        // These rows carry preformatted text instead of a design and actual pair, and the
        // imaginary parts get a trailing j.
        properties.add(new Component(this, "ZbR", -49, UnitFormatter.formatScientific(inputImpedance.getRe())));
        properties.add(new Component(this, "ZbI", -49, UnitFormatter.formatScientific(inputImpedance.getIm()) + " j"));
        var outputImpedance = outputImpedance();
        properties.add(new Component(this, "ZuR", -49, UnitFormatter.formatScientific(outputImpedance.getRe())));
        properties.add(new Component(this, "ZuI", -49, UnitFormatter.formatScientific(outputImpedance.getIm()) + " j"));
        properties.add(new Component(this, "F", -49, UnitFormatter.formatHertz(resonantFrequency())));
        return properties;
    }

    @Override
    public final ArrayList<StringPair> listElements(final boolean showDetails) {
        final ArrayList<StringPair> equations = new ArrayList<>();
        equations.add(new StringPair(TheApp.loadString(R.string.ImpMatchZin), inputImpedance().formatString()));
        equations.add(new StringPair(TheApp.loadString(R.string.ImpMatchZout), outputImpedance().formatString()));
        equations.add(new StringPair(TheApp.loadString(R.string.ImpMatchF), UnitFormatter.formatHertz(resonantFrequency())));
        return equations;
    }

    @Override
    public final ArrayList listChildren(final boolean useAltSymbols) {
        return buildLayout();
    }

    @Override
    public final void computeAll(final double[] gridX, final double[] gridY, final double[] gridZ) {
        // The geometric mean of the two resistances sets both reactances. With 100 and 50 ohms at
        // 2450 MHz, it is 70.71 ohms and omega is 1.539e10, so C is about 0.919 pF and L about
        // 4.59 nH.
        final double matchingResistance = Math.sqrt(sourceResistance * loadResistance);

        designCapacitance = 1 / (2 * Math.PI * frequency * matchingResistance);
        designInductance = matchingResistance / (2 * Math.PI * frequency);
        // Rounds immediately, so after computeAll the parts in use are preferred values rather
        // than the exact design.
        sweepAll(gridX, gridY, gridZ);
    }

    /**
     * Direct setting of any property is refused; parts change only through setSweep or sweepAll.
     */
    @Override
    public final void setValue(final String property, final double value) throws CalcException {
        throw new CalcException();
    }

    @Override
    public final void setSweep(final String property, final double value, final double[] gridX, final double[] gridY, final double[] gridZ) throws CalcException {
        // Zero and negative values are rejected before the tolerance test. Each part must then lie
        // within 20 percent of its design: with a design L of 4.59 nH, 4.7 nH gives a margin of
        // 0.023 and is kept, while 5.6 nH gives 0.219 and throws. Keys other than L and C are
        // ignored.
        if (value <= 0) throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, property));
        switch (property) {
            case "L" -> {
                final double errorMargin = Math.abs((value / designInductance) - 1);
                if (errorMargin > 0.200) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, property, UnitFormatter.formatHenry(value)));
                } else {
                    inductance = value;
                }
            }
            case "C" -> {
                final double errorMargin = Math.abs((value / designCapacitance) - 1);
                if (errorMargin > 0.200) {
                    throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal2, property, UnitFormatter.formatFarad(value)));
                } else {
                    capacitance = value;
                }
            }
        }
    }

    @Override
    public final void sweepAll(final double[] gridX, final double[] gridY, final double[] gridZ) {
        // gridY supplies the capacitor series and gridZ the inductor series; gridX is not used
        // here.
        capacitance = ESeries.roundToNearest(designCapacitance, gridY);
        inductance = ESeries.roundToNearest(designInductance, gridZ);
    }

    @Override
    public final void loadProperties(final ParamMap p) throws CalcException {
        sourceResistance = p.getDouble("ZB");
        loadResistance = p.getDouble("ZU");
        // Converts the entry from MHz to Hz; computeAll reads these three fields.
        frequency = p.getDouble("Freq") * 1e6;
    }
}
