package amp;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Quad;
import model.StringPair;
import model.UnitFormatter;

import drawing.CompositeShape;
import drawing.Ellipse;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.util.ArrayList;

/**
 * Model of a basic DC motor driver with current-sense feedback.
 *
 */
public final class DcMotorDriverElement extends CircuitElement {
    /** Gain (V/V) of the motor-driver stage. */
    private double gain = 0;
    /** Resistance of the motor winding in ohms. */
    private double windingResistance = 0;
    /** Calculated R1 resistance. */
    private double r1Min = -1;
    /** Calculated R2 resistance. */
    private double r2Min = -1;
    /** Calculated R3 resistance. */
    private double r3Min = -1;
    /** Calculated Rsense resistance. */
    private double rsenseMin = -1;
    /** R1 resistance taken from the selected series. */
    private double r1Max = -1;
    /** R2 resistance taken from the selected series. */
    private double r2Max = -1;
    /** R3 resistance taken from the selected series. */
    private double r3Max = -1;
    /** Rsense resistance taken from the selected series. */
    private double rsenseMax = -1;

    /**
     * Create a DC motor-driver model.
     * @param instanceNumber Instance number.
     */
    DcMotorDriverElement(final int instanceNumber) {
        super(DriverType.DCMotorDriver, instanceNumber);
        var props = getPropertySet();
        // The gain is limited to between 0.001 and 1000 V/V, with a default of 10.
        props.put("Gain", new Message(3, R.string.AmpInGain, "10", 0.001, 1000.0));
        // The winding resistance is limited to between 0.1 and 10000 ohms, with a default of 12.
        props.put("Rw", new Message(3, R.string.DrvInRwind, "12", 0.1, 10000.0));
    }

    /**
     * Calculate the gain of the amplifier in volts per volt.
     * @return Gain of the amplifier.
     */
    private double amplifierGain() {
        // The gain is taken from the series-rounded resistors, so it can differ slightly from the
        // requested gain.
        return this.r2Max / this.r1Max;
    }

    /**
     * Create a list of shapes describing this circuit element.
     * @return Shape list.
     */
    static ArrayList buildSymbols() {
        var shapeList = new ArrayList<>();

        // Build the motor symbol.
        Shape[] motorShapes = {
            // Outline box.
            new Line(Shape.colorFill, new float[]{-15, -15, 140, 140, -15}, new float[]{25, -25, -25, 25, 25}),
            // Leads.
            new Line(Shape.colorOutline, new float[]{-25, 5}, new float[]{0, 0}),
            new Line(Shape.colorOutline, new float[]{45, 75}, new float[]{0, 0}),
            new Line(Shape.colorOutline, new float[]{125, 150}, new float[]{0, 0}),
            // Rectangle.
            new Line(Shape.colorHighlight, new float[]{75, 75, 125, 125, 75}, new float[]{-12, 12, 12, -12, -12}),
            // Circle.
            new Ellipse(25, 0, 20, 0, 360, Shape.colorFill),
            // "M" label.
            new TextLabel(25, 0, "M", 10)
        };
 
        shapeList.add(new CompositeShape(200, 125, Shape.opAmp, "U1", 30, -10, 40, -100));
        shapeList.add(new CompositeShape(200, -25, motorShapes, "M1", 10, 30, 75, 30));
        shapeList.add(new CompositeShape(75, 150, Shape.resistorVertical, "R1", 0, 20, 30, 20));
        shapeList.add(new CompositeShape(275, 150, Shape.resistorVertical, "R2", 0, 20, 0, -35));
        shapeList.add(new CompositeShape(75, 100, Shape.resistorVertical, "R3", 0, -35, 0, -55));
        shapeList.add(new CompositeShape(150, -50, Shape.resistorVertical, "Rsense", 20, -30, 20, -50));

        // Ground symbols.
        shapeList.add(new CompositeShape(50, 100, Shape.ground));

        shapeList.add(new CompositeShape(150, -125, Shape.ground));

        // The wire coordinates match the CompositeShape positions above, so moving a symbol means
        // moving its wires and junctions too.
        shapeList.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        shapeList.add(new Line(new float[]{150, 150, 250}, new float[]{100, 150, 150}));
        shapeList.add(new Line(new float[]{350, 350}, new float[]{-25, 150}));
        shapeList.add(new Line(new float[]{150, 150, 175}, new float[]{50, -25, -25}));

        shapeList.add(new Junction(150, -25));
        shapeList.add(new Junction(150, 100));
        shapeList.add(new Junction(150, 150));
        shapeList.add(new Junction(350, 75));
        // This label anchors the gain readout from listProperties.
        shapeList.add(new TextLabel("G", 75, -200));

        return shapeList;
    }

    // Base-class methods overriden below.

    @Override
    public final Component findProperty(final String property, final boolean stdOnly) {
        switch (property) {
            case "R1" -> {
                return new Component(this, property, 1, this.r1Min, this.r1Max);
            }
            case "R2" -> {
                return new Component(this, property, 1, this.r2Min, this.r2Max);
            }
            case "R3" -> {
                return new Component(this, property, 1, this.r3Min, this.r3Max);
            }
            case "Rsense" -> {
                return new Component(this, property, 1, this.rsenseMin, this.rsenseMax);
            }
        }
        // Any name other than the four resistors yields null.
        return null;
    }

    @Override
    public final ArrayList listProperties(final boolean stdOnly) {
        var props = new ArrayList<Component>();

        // R1, R2, and R3.
        props.add(new Component(this, "R1", 1, this.r1Min, this.r1Max));
        props.add(new Component(this, "R2", 1, this.r2Min, this.r2Max));
        props.add(new Component(this, "R3", 1, this.r3Min, this.r3Max));

        // Rsense (current-sense resistor).
        props.add(new Component(this, "Rsense", 1, this.rsenseMin, this.rsenseMax));

        // Winding resistance.
        props.add(new Component(this, "M1", 1, this.windingResistance, this.windingResistance));

        // Gain.
        final var ag = amplifierGain();
        final var gainString = TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatScientific(ag), UnitFormatter.formatDb(UnitFormatter.voltageToDb(ag)));
        // The gain label is placed at the "G" text position from buildSymbols.
        props.add(new Component(this, "G", -49, gainString));

        return props;
    }

    @Override
    public final ArrayList listElements(final boolean stdOnly) {
        var elements = new ArrayList<StringPair>();

        // Compute overall gain.
        final var ag = amplifierGain();
        elements.add(new StringPair(TheApp.loadString(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatScientific(ag), UnitFormatter.formatDb(UnitFormatter.voltageToDb(ag)))));

        return elements;
    }

    @Override
    public final ArrayList listChildren(final boolean stdOnly) {
        return buildSymbols();
    }

    @Override
    public final void computeAll(final double[] series, final double[] precision, final double[] resistorValues) {
        // Compute R1 and R2 as a ratio pair, taking the series into consideration.
        if (series == null) {
            // With no series, the values are exact: R1 is 1000 ohms and R2 is gain*1000, so R2/R1
            // equals the gain.
            this.r1Max = this.r1Min = 1000;
            this.r2Max = this.r2Min = this.gain * 1000;
        } else {
            // R1 is anchored near 1000 ohms, and the pair is chosen so that R2/R1 is as close to
            // the requested gain as the series allows.
            final var divider = (Quad) closestRatios(this.gain, 1000, series).get(0);
            this.r1Max = this.r1Min = divider.yMin;
            // R2 keeps separate min and max values from the ratio search, while R1 is fixed at a
            // single value.
            this.r2Min = divider.xMin;
            this.r2Max = divider.xMax;
        }

        // Size the sense resistor at 85% of the winding resistance scaled by R1/R2, then take the series value
        // not above it.
        this.rsenseMin = this.windingResistance * this.r1Max / this.r2Max * 0.85;
        // The series value is taken downward, not to the nearest, so rounding cannot push Rsense
        // up to the Rw*R1/R2 limit.
        this.rsenseMax = ESeries.floorValue(this.rsenseMin, series);

        // Adjust R3 to the chosen sense resistor value.
        this.r3Min = this.r2Max / (this.windingResistance / this.rsenseMax - this.r2Max / this.r1Max);
        this.r3Max = ESeries.roundToNearest(this.r3Min, series);
    }

    @Override
    public final void setValue(final String property, final double value) throws CalcException {
        // No property of this element can be set directly, so every call fails.
        throw new CalcException();
    }

    @Override
    public final void setSweep(final String property, final double value, final double[] series, final double[] precision, final double[] resistorValues) throws CalcException {
        switch (property) {
            case "R1" -> {
                // Save the new value of R1.
                this.r1Max = this.r1Min = value;

                // Adjust R2 accordingly.
                this.r2Min = value * this.gain;
                this.r2Max = ESeries.roundToNearest(this.r2Min, series);

                // Recompute the sense resistor.
                this.rsenseMin = this.windingResistance * this.r1Max / this.r2Max * 0.85;
                this.rsenseMax = ESeries.floorValue(this.rsenseMin, series);

                // Adjust R3 to the chosen sense resistor value.
                this.r3Min = this.r2Max / (this.windingResistance / this.rsenseMax - this.r2Max / this.r1Max);
                this.r3Max = ESeries.roundToNearest(this.r3Min, series);
            }
            case "R2" -> {
                // Save the new value of R2.
                this.r2Max = this.r2Min = value;

                // Adjust R1 accordingly.
                this.r1Min = value / this.gain;
                this.r1Max = ESeries.roundToNearest(this.r1Min, series);

                // Recompute the sense resistor.
                this.rsenseMin = this.windingResistance * this.r1Max / this.r2Max * 0.85;
                this.rsenseMax = ESeries.floorValue(this.rsenseMin, series);

                // Adjust R3 to the chosen sense resistor value.
                this.r3Min = this.r2Max / (this.windingResistance / this.rsenseMax - this.r2Max / this.r1Max);
                this.r3Max = ESeries.roundToNearest(this.r3Min, series);
            }
            // R3 is always derived from the other resistors and cannot be set directly.
            case "R3" -> throw new CalcException(TheApp.loadString(R.string.SchExNotSupported));
            case "Rsense" -> {
                // The sense resistor must stay below the winding resistance scaled by R1/R2.
                final var minimumWindingDrop = this.windingResistance * this.r1Max / this.r2Max;
                if (value >= minimumWindingDrop) {
                    throw new CalcException(TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatResistance(minimumWindingDrop)));
                }
                // The user value is stored as is, without series rounding, so it can sit anywhere
                // below the limit.
                this.rsenseMax = this.rsenseMin = value;

                // Adjust R3 to the chosen sense resistor value.
                this.r3Min = this.r2Max / (this.windingResistance / value - this.r2Max / this.r1Max);
                this.r3Max = ESeries.roundToNearest(this.r3Min, series);
            }
        }
    }

    @Override
    public final void sweepAll(final double[] series, final double[] precision, final double[] resistorValues) {
        // Prepare for sweep by rounding all resistor values to the nearest resistor in the selected series.
        this.r1Max = ESeries.roundToNearest(this.r1Min, series);
        this.r2Max = ESeries.roundToNearest(this.r2Min, series);
        this.r3Max = ESeries.roundToNearest(this.r3Min, series);
        this.rsenseMax = ESeries.floorValue(this.rsenseMin, series);
    }

    @Override
    public final void loadProperties(final ParamMap values) throws CalcException {
        // Load the gain.
        this.gain = values.getDouble("Gain");

        // Load the winding resistance of the motor.
        this.windingResistance = values.getDouble("Rw");
    }
}
