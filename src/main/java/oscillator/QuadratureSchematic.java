/*
 * Picks one resistor value R and one capacitor value C, each used three times in the two-op-amp
 * quadrature oscillator drawn by buildLayout, so that 1/(2πRC) matches the frequency read by
 * loadProperties. Each part has a nominal value and a tuned value. The nominal value is the ideal
 * or user-entered one; the tuned value is the one used for the reported frequency, usually rounded
 * to a standard series. computeAll searches the resistor series for the best pair, while setValue,
 * setSweep and simulate fix one or both parts, and sweepAll re-rounds. getOutputs and runSweep
 * drive a tuning table that lists each candidate capacitor with its matching resistor and the
 * resulting frequency.
 */
package oscillator;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.FaradUnit;
import model.Message;
import model.ParamMap;
import model.Solver;
import model.StringPair;
import model.Choice;
import model.UnitFormatter;

import java.util.ArrayList;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

/**
 *  Calculates frequencies for op-amp Quadrature oscillator
 *
 */
final class QuadratureSchematic extends CircuitElement implements Solver {

    /**
     * targetFreq is in hertz and stays 0 until loadProperties runs. The RC formulas below divide
     * by it, so it must be loaded before computeAll or setSweep.
     */
    private double targetFreq = 0.0;
    /**
     * The nominal fields keep the unrounded value shown as the ideal part; the tuned fields are
     * what oscFrequency and the tuning output use. All start at -1 until first computed or set.
     */
    private double rNominal = -1;
    private double cNominal = -1;
    private double rTuned = -1;
    private double cTuned = -1;

    QuadratureSchematic(int module) {
        super(OscillatorType.QuadratureOscillator, module);
        getPropertySet().put("Freq", new Message(3, R.string.OscInFreq, "1000", 100e-3, 1e9));
    }

    // Returns the layout elements of the schematic
    static ArrayList buildLayout() {
        ArrayList gl = new ArrayList<>();
        gl.add(new CompositeShape(200, 125, Shape.opAmp, "U1", 30, -5, 30, -110));
        gl.add(new CompositeShape(500, 75, Shape.opAmp, "U2", 30, -5, 30, -110));
        gl.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R", 0, 20, 0, -35));
        gl.add(new CompositeShape(375, 100, Shape.resistorHorizontal, "R", 0, 20, 0, -35));
        gl.add(new CompositeShape(375, -50, Shape.resistorHorizontal, "R", 0, 20, 0, -35));
        gl.add(new CompositeShape(275, 150, Shape.capacitorHorizontal, "C", 5, 25, -10, -40));
        gl.add(new CompositeShape(575, 100, Shape.capacitorHorizontal, "C", 5, 25, -10, -40));
        gl.add(new CompositeShape(150, -75, Shape.capacitorVertical, "C", 10, 0, 10, -40));
        gl.add(new CompositeShape(50, 0, Shape.ground));
        gl.add(new CompositeShape(150, -125, Shape.ground));
        gl.add(new Line(new float[]{50, 50, 450}, new float[]{150, 0, 0}));
        gl.add(new Line(new float[]{150, 150, 250}, new float[]{100, 150, 150}));
        gl.add(new Line(new float[]{450, 450, 550}, new float[]{50, 100, 100}));
        gl.add(new Line(new float[]{350, 350}, new float[]{75, 150}));
        gl.add(new Line(new float[]{150, 150, 350}, new float[]{50, -50, -50}));
        gl.add(new Line(new float[]{450, 650, 650}, new float[]{-50, -50, 100}));
        gl.add(new Line(new float[]{325, 700}, new float[]{150, 150}));
        gl.add(new Line(new float[]{625, 700}, new float[]{100, 100}));
        gl.add(new Junction(50, 0));
        gl.add(new Junction(150, -50));
        gl.add(new Junction(150, 150));
        gl.add(new Junction(350, 100));
        gl.add(new Junction(350, 150));
        gl.add(new Junction(450, 100));
        gl.add(new Junction(650, 25));
        gl.add(new Junction(650, 100));
        gl.add(new TextLabel(60, 10, TheApp.loadString(R.string.SchVref)));
        gl.add(new Line(Shape.colorFrame, new float[]{575, 700}, new float[]{210, 210}));
        gl.add(new Line(Shape.colorGrid, new float[]{600, 610, 630, 650, 670, 680}, new float[]{210, 230, 190, 230, 190, 210}));
        gl.add(new Line(Shape.colorFrame, new float[]{575, 700}, new float[]{-90, -90}));
        gl.add(new Line(Shape.colorGrid, new float[]{600, 620, 640, 660, 680}, new float[]{-70, -110, -70, -110, -70}));
        gl.add(new TextLabel(700,160, TheApp.loadString(R.string.OscSin), 1));
        gl.add(new TextLabel(700,110, TheApp.loadString(R.string.OscCos), 1));
        gl.add(new TextLabel("F", 250, -125));
        return gl;
    }

    private double oscFrequency() {
        // Uses the tuned pair, so it reports the frequency actually obtained after series
        // rounding, not the target.
        return 1 / (2 * Math.PI * rTuned * cTuned);
    }

    private double gbwProduct() {
        // Depends only on targetFreq, so the minimum GBW shown for U1 and U2 does not change when
        // R or C are edited.
        return CircuitElement.multiplyAll(1, targetFreq, 10);
    }

    @Override
    public final void simulate(int field,
                               String[] data,
                               double[] rSeries, double[] cSeries, double[] currentSeries) throws CalcException {
        // Only the frequency tuning field is handled. data[0] is read as the capacitance and
        // data[1] as the resistance, and each is set as both nominal and tuned. If the second
        // parse fails, the capacitor has already been updated.
        switch (field) {
            case R.string.TuneLblFreq:
                try {
                    double val = UnitFormatter.parseValue(data[0]);
                    cNominal = val;
                    cTuned = val;
                    val = UnitFormatter.parseValue(data[1]);
                    rTuned = val;
                    rNominal = val;
                } catch (NumberFormatException e) {
                    // Parse failures are rethrown as CalcException so that callers see a single
                    // exception type.
                    throw new CalcException(e.getMessage());
                }
                break;
            default:
                break;
        }

    }

    @Override
    public final Component findProperty(String key, boolean checkUndo) {
        // "F" and unknown keys return null, even though listProperties emits an "F" row.
        switch (key) {
            case "C":
                return new Component(this, key, 4, cNominal, cTuned);
            case "R":
                return new Component(this, key, 1, rNominal, rTuned);
            case "U1":
            case "U2":
                return new Component(this, key, 47, TheApp.loadString(R.string.LblOA))
                            .addDetail(TheApp.loadString(R.string.ICMinGBW), UnitFormatter.formatHertz(gbwProduct()));
        }
        return null;
    }

    @Override
    public final ArrayList listProperties(boolean transferFunction) {
        ArrayList<Component> cl = new ArrayList<>();
        double value = cNominal;
        cl.add(new Component(this, "C", 4, value, cTuned));
        value = rNominal;
        cl.add(new Component(this, "R", 1, value, rTuned));
        String valueString = UnitFormatter.formatHertz(gbwProduct());
        cl.add(new Component(this, "U1", 47,TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), valueString));
        cl.add(new Component(this, "U2", 47,TheApp.loadString(R.string.LblOA))
                .addDetail(TheApp.loadString(R.string.ICMinGBW), valueString));
        // The "F" row matches the "F" label placed in buildLayout and shows the frequency from the
        // tuned pair.
        valueString = TheApp.formatString(R.string.OscSchFreq1, UnitFormatter.formatHertz(oscFrequency()));
        cl.add(new Component(this, "F", -49, valueString));
        return cl;
    }

    @Override
    public final ArrayList listElements(boolean transferFunction) {
        ArrayList<StringPair> data = new ArrayList<>();
        data.add(new StringPair(TheApp.loadString(R.string.FltGBW), UnitFormatter.formatHertz(gbwProduct())));
        data.add(new StringPair(TheApp.loadString(R.string.OscFreq), UnitFormatter.formatHertz(oscFrequency())));
        return data;
    }

    @Override
    public final ArrayList listChildren(boolean transferFunction) {
        return buildLayout();
    }

    @Override
    public final void computeAll(double[] rSeries, double[] capSeries, double[] currentSeries) {
        final double freq = targetFreq;
        // Without a resistor series, C comes from defaultStep and R is solved exactly. Only C is
        // rounded, to capSeries, so rTuned equals rNominal.
        if (rSeries == null) {
            double val = CircuitElement.defaultStep(freq);
            cNominal = val;
            rNominal = 1 / (freq * 2 * Math.PI * val);
            cTuned = ESeries.roundToNearest(val, capSeries);
            rTuned = rNominal;
            return;
        }
        // Required product R * C
        final double rc = 1 / (freq * 2 * Math.PI);
        // The error is measured as an absolute RC difference. Because the target rc is fixed for
        // the whole search, the smallest absolute error is also the smallest relative frequency
        // error.
        double deviation = Double.MAX_VALUE;
        // Every resistor value the iterator yields from 1e3 onward is tried. For each one, C is
        // solved and rounded, and the pair whose rounded product is closest to rc is kept.
        ESeries.ValueIterator iterator = ESeries.ceilingIterator(1e3, rSeries);
        while (true) {
            double r = iterator.next();
            double c = rc / r;
            double mse = ESeries.roundToNearest(c, capSeries); // Rounding correction
            // Example: at 1 kHz, rc ≈ 159.15 µs. With r = 10 kΩ, c ≈ 15.9 nF; if capSeries rounds
            // this to 15 nF, dev ≈ 9.15 µs.
            double dev = Math.abs(r * mse - rc);
            // The strict comparison keeps the earliest pair when two deviations are equal.
            if (dev < deviation) {
                cNominal = c;
                cTuned = mse;
                rNominal = r;
                rTuned = r;
                deviation = dev;
            }
            // next() runs before hasNext() is checked, so at least one resistor is always
            // evaluated.
            if (!iterator.hasNext()) {
                break;
            }
        }
    }

    @Override
    public final void setValue(String id, double value) throws CalcException {
        // Setting R or C here does not re-solve the other part, so the frequency reflects both
        // values exactly as entered. Unknown ids are ignored.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        switch (id) {
            case "C":
                cNominal = value;
                cTuned = value;
                break;
            case "R":
                rNominal = value;
                rTuned = value;
                break;
            default:
                break;
        }
    }

    @Override
    public final void setSweep(String id, double value, double[] rSeries, double[] cSeries, double[] currentSeries) throws CalcException {
        // If loadProperties has not run, targetFreq is 0 and rc becomes Infinity, which makes the
        // solved partner Infinity too.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, id));
        }
        // Required product R * C
        final double rc = 1 / (targetFreq * 2 * Math.PI);
        // The given part is fixed and the other is solved from rc and then rounded. Example: at 1
        // kHz, C = 10 nF gives R ≈ 15.92 kΩ nominal before rounding to rSeries. Unknown ids change
        // nothing.
        switch (id) {
            case "C": {
                cNominal = value;
                cTuned = value;
                rNominal = rc / value;
                rTuned = ESeries.roundToNearest(rNominal, rSeries); // Correction
                break;
            }
            case "R": {
                rNominal = value;
                rTuned = value;
                cNominal = rc / value;
                cTuned = ESeries.roundToNearest(cNominal, cSeries); // Correction
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void sweepAll(double[] rSeries, double[] capSeries, double[] currentSeries) {
        // The tuned values are recomputed from the nominal ones, so repeated calls with the same
        // series give the same result.
        cTuned = ESeries.roundToNearest(cNominal, capSeries);
        rTuned = ESeries.roundToNearest(rNominal, rSeries);
    }

    @Override
    public final void loadProperties(ParamMap pm) throws CalcException {
        // Only the frequency is read; R and C stay unchanged until computeAll or one of the
        // setters runs.
        targetFreq = pm.getDouble("Freq");
    }

    @Override
    public final Choice[] getOutputs() {
        // The single choice uses the same id that simulate and runSweep switch on. Its three
        // column headers correspond to the three strings that runSweep sends for each row.
        return new Choice[] {
                new Choice(R.string.TuneLblFreq,
                        TheApp.loadString(R.string.TuneLblFreq),
                        TheApp.formatString(R.string.TuneTgtFreq1, UnitFormatter.formatHertz(targetFreq)),
                        "C", UnitFormatter.formatFarad(cTuned), FaradUnit.values(),
                        new String[] {"C", "R", TheApp.loadString(R.string.TuneHdrDev)} )
        };
    }

    @Override
    public final void runSweep(int field, double plimit, double[] rSeries, double[] capSeries, double[] voltageSeries, final Listener task) {
        switch (field) {

            case R.string.TuneLblFreq: {
                // Required product R * C
                final double rc = 1 / (targetFreq * 2 * Math.PI);
                // Candidate capacitors start from plimit in capSeries. Each one fixes C, and R is
                // solved and rounded.
                final ESeries.ValueIterator iterator = ESeries.ceilingIterator(plimit, capSeries);
                while (true) {
                    double c = iterator.next();
                    double r = rc / c;
                    r = ESeries.roundToNearest(r, rSeries); // Rounding correction
                    // The frequency is recomputed from the rounded R. Example: at 1 kHz, 10 nF
                    // gives ≈15.92 kΩ; if that rounds to 16 kΩ, f ≈ 994.7 Hz.
                    double f = 1 / (2 * Math.PI * r * c);
                    task.onMessage(new String[]{
                            UnitFormatter.formatFarad(c),
                            UnitFormatter.formatResistance(r),
                            UnitFormatter.formatHertz(f)});
                    // At least one row is always sent. The loop stops when the series is exhausted
                    // or the listener reports it is no longer running.
                    if (!(iterator.hasNext() && task.isRunning())) {
                        break;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

}
