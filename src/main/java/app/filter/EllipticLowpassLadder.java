/*
 * Designs a lowpass LC ladder with paired resonant branches from elliptic coefficient tables, for
 * orders 3 to 11, with equal source and load resistance, and exposes the parts for display, tuning
 * and simulation. loadProperties reads the inputs and sizes the element arrays. computeAll then
 * fills them by scaling normalized coefficients by R/ω and 1/(Rω), using one generator for odd
 * orders and another for even, and afterwards splits values per leg for balanced topologies. Each
 * part keeps a nominal design value and an in-use value: sweepAll rounds the in-use value to a
 * preferred series and setSweep moves it within ten percent. getCircuit turns the in-use values
 * into a single-ended netlist for a gain sweep, and listChildren draws the chosen topology. A
 * negative design value sets every part to -1, which the other methods read as no solution.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Element;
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
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Methods must follow the order loadProperties, then computeAll, then anything else, because the
 * arrays are null until loadProperties allocates them.
 */
final class EllipticLowpassLadder extends CircuitElement implements Simulation {
    /**
     * In-use capacitor values. Indices 0 to sections-1 are the branch (series topologies) or tank
     * (shunt topologies) capacitors. Only shunt topologies have more entries: the shunt capacitors
     * along the ladder, from index sections onward.
     */
    private double[] capacitances;
    /**
     * In-use inductor values, with the same layout as capacitances but with the roles swapped.
     * Series topologies store the series-arm inductors from index sections onward.
     */
    private double[] inductances;
    /**
     * Design values from computeAll. setSweep bounds changes against them and sweepAll rounds from
     * them afresh each time.
     */
    private double[] nominalCapacitances;
    private double[] nominalInductances;
    /**
     * cornerFrequency is held in hertz. terminationResistance is used for both the source resistor
     * and the load resistor in the netlist and as R in the scaling.
     */
    private double cornerFrequency = 0, rippleDb = 0, attenuationDb = 0, terminationResistance = 0;
    private Topology topology = Topology.SeriesSingleEnded;
    /**
     * Comes from the option list 3 to 11. Half of it, rounded down, is the number of paired
     * branches.
     */
    private int order = 0;
    /**
     * Written only by fillCoefficientsFromZeros, which runs only for odd orders, so listElements
     * shows it only then.
     */
    private double criticalQ;

    /**
     * Registers the six inputs under the keys loadProperties reads. Each numeric entry carries a
     * default string followed by two limits. F is entered in megahertz, since loadProperties
     * multiplies it by 1E06.
     */
    EllipticLowpassLadder(int uid) {
        super(FilterType2.LowpassEllipticLC, uid);
        AbstractMap params = getPropertySet();
        params.put("F", new Message(3, R.string.FltInCornerFreqM, "1", 1e-06, 10000.0));
        params.put("RdB", new Message(3, R.string.FltInRipple, "1", 0.001, 3.0));
        params.put("A", new Message(3, R.string.FltInAttEll, "40", 3.0, 200.0));
        params.put("O", new Message(5, R.string.FltInOrder, Integer.valueOf(5), new Integer[]{3, 4, 5, 6, 7, 8, 9, 10, 11}));
        params.put("Z", new Message(3, R.string.FltInRsrcRterm, "50", 1.0, 1E06));
        params.put("I", new Message(5, R.string.ImpMatchInImplementation, Topology.SeriesSingleEnded, Topology.values()));
    }

    /**
     * Builds the netlist from the in-use values, not the nominal ones, so rounding and setSweep
     * changes show in the response. Node 1 is ground. The source sweeps between nodes 1 and 2, and
     * the source resistor joins node 2 to the first ladder node 3. Returns an empty sweep when
     * there is no solution.
     */
    @Override
    public final Sweep getCircuit() {
        // This reads the arrays, so loadProperties must already have run.
        if (allValuesPositive()) {
            ArrayList<Element> stamps = new ArrayList<>();
            double portMult, branchMult;
            int outNode = 2, firstNode = 3;
            stamps.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
            stamps.add(Resistor.ofResistance(terminationResistance).setNode(0, outNode).setNode(1, firstNode));

            // Balanced values are scaled back to their single-ended equivalents for simulation.
            switch (topology) {
                // computeAll halves the series inductors for SeriesBalanced, and halves the tank
                // inductors and doubles the tank capacitors for ShuntBalanced. portMult 2 restores
                // those inductors and branchMult 0.5 restores the tank capacitors.
                case SeriesBalanced:
                case ShuntBalanced:
                    portMult = 2.0;
                    branchMult = 0.5;
                    break;
                default:
                    portMult = 1;
                    branchMult = 1;
                    break;
            }

            int numPairs = getSectionCount(), ground = 1;
            switch (topology) {
                case SeriesSingleEnded:
                case SeriesBalanced: {
                    int prevNode = firstNode;
                    // The series chain uses nodes 3 up to 3 plus ceil(order/2), so branch-internal
                    // nodes start just after it. For order 5 the chain is nodes 3 to 6 and the
                    // branches use 7 and 8. For order 4 the chain is 3 to 5 and the branches use 6
                    // and 7.
                    int branchNextNode = ((order + 1) >>> 1) + 4;
                    // Build the branch LCs
                    int prevIndex = numPairs;
                    // Each pass adds the next series inductor, read from index sections upward, to
                    // a new node. It then hangs an L-C branch from that node to ground, with the
                    // inductor on the ladder side and the capacitor on the ground side.
                    for (int pairIter = 0; pairIter < numPairs; ++pairIter) {
                        stamps.add(Inductor.ofInductance(inductances[prevIndex] * portMult).setNode(0, prevNode).setNode(1, ++prevNode));
                        stamps.add(Inductor.ofInductance(inductances[pairIter]).setNode(0, branchNextNode).setNode(1, prevNode));
                        stamps.add(Capacitor.create(capacitances[pairIter]).setNode(0, ground).setNode(1, branchNextNode));
                        ++branchNextNode;
                        ++prevIndex;
                    }
                    // The series half holds sections+1 entries only for odd orders, so only odd
                    // orders end with one more series inductor.
                    if (prevIndex < inductances.length)
                        stamps.add(Inductor.ofInductance(portMult * inductances[prevIndex]).setNode(0, prevNode).setNode(1, ++prevNode));
                    // firstNode now names the output node, where the load resistor and the
                    // voltmeter attach.
                    firstNode = prevNode;
                    break;
                }
                case ShuntSingleEnded:
                case ShuntBalanced: {
                    int prevIndex = numPairs;
                    // Each pass puts a shunt capacitor from ground to the current node, then a
                    // parallel L-C tank to the next node. The pre-increment in the capacitor line
                    // moves firstNode forward, which is why the inductor uses firstNode - 1 and
                    // firstNode to span the same two nodes.
                    for (int pairIter = 0; pairIter < numPairs; ++pairIter) {
                        stamps.add(Capacitor.create(capacitances[prevIndex]).setNode(0, ground).setNode(1, firstNode));
                        stamps.add(Capacitor.create(capacitances[pairIter] * branchMult).setNode(0, firstNode).setNode(1, ++firstNode));
                        stamps.add(Inductor.ofInductance(inductances[pairIter] * portMult).setNode(0, firstNode - 1).setNode(1, firstNode));
                        ++prevIndex;
                    }
                    // This holds only for odd orders, where the shunt half has one more capacitor
                    // than there are tanks.
                    if (prevIndex < capacitances.length)
                        stamps.add(Capacitor.create(capacitances[prevIndex]).setNode(0, ground).setNode(1, firstNode));
                    break;
                }
                default:
                    break;
            }

            // The load resistor equals the source resistor and sits across the output node, where
            // the voltmeter reads the response.
            stamps.add(Resistor.ofResistance(terminationResistance).setNode(0, 1).setNode(1, firstNode));
            stamps.add(new Ground().setNode(0, 1));
            stamps.add(new Voltmeter().setNode(0, 1).setNode(1, firstNode));
            return Sweep.createGainSweep(stamps, cornerFrequency);
        }
        return Sweep.createEmpty();
    }

    /**
     * Parses a name of the form C or L followed by a one-based index, so C3 maps to index 2.
     * Returns nominal and in-use values for that part. A non-numeric suffix or an index past the
     * end yields null.
     */
    @Override
    public final Component findProperty(String name, boolean selectableOnly) {
        if (name.startsWith("C")) {
            try {
                int index = Integer.parseInt(name.substring(1)) - 1;
                if (index < nominalCapacitances.length)
                    return new Component(this, name, 4, nominalCapacitances[index], capacitances[index]);
            } catch (NumberFormatException ignored) {
            }
        } else if (name.startsWith("L"))
            try {
                int index = Integer.parseInt(name.substring(1)) - 1;
                if (index < nominalInductances.length)
                    return new Component(this, name, 7, nominalInductances[index], inductances[index]);
            } catch (NumberFormatException ignored) {
            }
        return null;
    }

    /**
     * Lists every capacitor and then every inductor, in index order, with the same names
     * findProperty accepts.
     */
    @Override
    public final ArrayList listProperties(boolean selectableOnly) {
        ArrayList list = new ArrayList<>();
        if (allValuesPositive()) {
            for (int iter = 0; iter < nominalCapacitances.length; ++iter)
                list.add(new Component(this, "C" + Integer.toString(iter + 1), 4, nominalCapacitances[iter], capacitances[iter]));
            for (int iter = 0; iter < nominalInductances.length; ++iter)
                list.add(new Component(this, "L" + Integer.toString(iter + 1), 7, nominalInductances[iter], inductances[iter]));
            return list;
        }
        // Without a solution the list holds one entry, keyed I, carrying the localized no-solution
        // text.
        list.add(new Component(this, "I", -49, TheApp.loadString(R.string.SchNoSolution)));
        return list;
    }

    /**
     * Returns the same six-row array whatever the design.
     */
    @Override
    public final float[][] getPoints() {
        return new float[][]{{1}, {1}, {1}, {1}, {1}, {1}};
    }

    /**
     * Returns an empty list for even orders.
     */
    @Override
    public final ArrayList listElements(boolean selectableOnly) {
        ArrayList list = new ArrayList<>();
        if ((order & 1) != 0)
            list.add(new StringPair(TheApp.loadString(R.string.FltCriticalQ), UnitFormatter.formatScientific(criticalQ)));
        return list;
    }

    /**
     * Picks the drawing for the current topology. The builders read order and the branch
     * inductances, so computeAll should already have run.
     */
    @Override
    public final ArrayList listChildren(boolean detailed) {
        switch (topology) {
            default:
                return buildDefaultSchematic();
            case SeriesSingleEnded:
                return buildSeriesSingleEndedSchematic();
            case SeriesBalanced:
                return buildSeriesBalancedSchematic();
            case ShuntSingleEnded:
                return buildShuntSingleEndedSchematic();
            case ShuntBalanced:
                return buildShuntBalancedSchematic();
        }
    }

    /**
     * Odd orders use fillCoefficientsFromZeros and even orders use fillCoefficientsFromPoles. Both
     * write nominal and in-use values together, so any earlier rounding or tuning is lost.
     */
    @Override
    public void computeAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        if ((order & 1) == 1)
            fillCoefficientsFromZeros();
        else
            fillCoefficientsFromPoles();

        if (allValuesPositive()) {
            switch (topology) {
                case SeriesSingleEnded:
                case ShuntSingleEnded:
                    break;
                case SeriesBalanced: {
                    // Series inductors from index sections upward are drawn in both legs, so each
                    // leg gets half. The branches sit between the legs and keep their values.
                    for (int iter = getSectionCount(); iter < inductances.length; ++iter) {
                        nominalInductances[iter] *= 0.5;
                        inductances[iter] *= 0.5;
                    }
                    break;
                }
                case ShuntBalanced: {
                    // Each tank is drawn in both legs, so each copy gets half the inductance and
                    // twice the capacitance. The two copies in series add back to L and C, and
                    // each copy's resonance is unchanged. The shunt capacitors between the legs
                    // are untouched.
                    for (int iter = getSectionCount() - 1; iter >= 0; --iter) {
                        nominalInductances[iter] *= 0.5;
                        inductances[iter] *= 0.5;
                        nominalCapacitances[iter] *= 2.0;
                        capacitances[iter] *= 2.0;
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            // Writing -1 keeps allValuesPositive false, so getCircuit and listProperties report no
            // solution until the next computeAll.
            for (int iter = 0; iter < nominalCapacitances.length; ++iter) {
                nominalCapacitances[iter] = -1.0;
                capacitances[iter] = -1.0;
            }
            for (int iter = 0; iter < nominalInductances.length; ++iter) {
                nominalInductances[iter] = -1.0;
                inductances[iter] = -1.0;
            }
        }
    }

    /**
     * Direct entry is always refused; parts change only through setSweep.
     */
    @Override
    public final void setValue(String name, double value) throws CalcException {
        throw new CalcException();
    }

    /**
     * Sets one part's in-use value within ten percent of its nominal value. For a 100 nH nominal,
     * 115 nH gives a ratio of 1.15 and throws with the 110 nH limit, while 95 nH is stored.
     * Unknown names and indices past the end are ignored silently. The nominal value is never
     * changed, so the limits stay tied to the design.
     */
    @Override
    public final void setSweep(String name, double value, double[] rSeries, double[] cSeries, double[] lSeries) throws CalcException {
        if (name.startsWith("C")) {
            try {
                int index = Integer.parseInt(name.substring(1)) - 1;
                if (index < nominalCapacitances.length) {
                    double ratio = value / nominalCapacitances[index];
                    if (ratio > 1.1)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatFarad(nominalCapacitances[index] * 1.1)));
                    if (ratio < 0.9)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatFarad(nominalCapacitances[index] * 0.9)));
                    capacitances[index] = value;
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (name.startsWith("L"))
            try {
                int index = Integer.parseInt(name.substring(1)) - 1;
                if (index < nominalInductances.length) {
                    double ratio = value / nominalInductances[index];
                    if (ratio > 1.1)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1, UnitFormatter.formatHenry(nominalInductances[index] * 1.1)));
                    if (ratio < 0.9)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1, UnitFormatter.formatHenry(nominalInductances[index] * 0.9)));
                    inductances[index] = value;
                }
            } catch (NumberFormatException ignored) {
            }
    }

    /**
     * Replaces every in-use value with its nominal value rounded to the nearest member of the
     * given capacitor or inductor series, discarding earlier setSweep changes.
     */
    @Override
    public final void sweepAll(double[] rSeries, double[] cSeries, double[] lSeries) {
        for (int iter = 0; iter < capacitances.length; ++iter)
            capacitances[iter] = ESeries.roundToNearest(nominalCapacitances[iter], cSeries);

        for (int iter = 0; iter < inductances.length; ++iter)
            inductances[iter] = ESeries.roundToNearest(nominalInductances[iter], lSeries);
    }

    /**
     * Reads the inputs and reallocates all four arrays to fit the order. Series topologies get
     * order inductors and sections capacitors, and shunt topologies get the reverse. Order 7 in
     * series gives 7 inductors (3 branch, 4 series) and 3 capacitors.
     */
    @Override
    public final void loadProperties(ParamMap params) throws CalcException {
        cornerFrequency = params.getDouble("F") * 1E06;
        rippleDb = params.getDouble("RdB");
        attenuationDb = params.getDouble("A");
        order = (Integer) params.getRaw("O");
        terminationResistance = params.getDouble("Z");
        topology = (Topology) params.getRaw("I");
        // Equal values are rejected too, so a 1 dB ripple with a 1 dB attenuation throws.
        if (attenuationDb <= rippleDb)
            throw new CalcException(TheApp.loadString(R.string.FltExAttRej));

        switch (topology) {
            case ShuntSingleEnded:
            case ShuntBalanced:
                nominalCapacitances = new double[order];
                capacitances = new double[nominalCapacitances.length];
                nominalInductances = new double[getSectionCount()];
                inductances = new double[nominalInductances.length];
                break;
            default:
                nominalCapacitances = new double[getSectionCount()];
                capacitances = new double[nominalCapacitances.length];
                nominalInductances = new double[order];
                inductances = new double[nominalInductances.length];
                break;
        }
    }

    /**
     * The series topologies put inductors in the signal path with L-C branches across it. The
     * shunt topologies put capacitors across the path with L-C tanks in it. The balanced ones
     * repeat the path in two legs.
     */
    enum Topology {
        SeriesSingleEnded(R.string.FltInSeriesSE),
        ShuntSingleEnded(R.string.FltInShuntSE),
        SeriesBalanced(R.string.FltInSeriesBal),
        ShuntBalanced(R.string.FltInShuntBal);

        private final String label;

        /**
         * The label is loaded once per constant, and toString returns it so the option list shows
         * localized text.
         */
        Topology(int id) {
            this.label = TheApp.loadString(id);
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * Runs for even orders. ω is 2π times cornerFrequency. Normalized inductances are multiplied
     * by R/ω and capacitances by 1/(Rω). For 50 Ω at 1 MHz, ω ≈ 6.283e6, so a normalized 1.0
     * becomes about 7.96 µH or 3.18 nF.
     */
    private void fillCoefficientsFromPoles() {
        int numPairs = getSectionCount();
        EllipticCoefficients.EllipticResult coeff = EllipticCoefficients.ellipticPrototype(numPairs, rippleDb, attenuationDb, 3);
        double radianFreq = cornerFrequency * 6.283185307179586;
        double inductScale = terminationResistance / radianFreq;
        double capScale = 1 / (terminationResistance * radianFreq);
        int branchIndex = 0;

        switch (topology) {
            case SeriesSingleEnded:
            case SeriesBalanced: {
                int seriesIndex = numPairs;
                // Odd coefficient indices, ascending.
                for (int iter = 1; iter <= numPairs; iter += 2, ++branchIndex, ++seriesIndex) {
                    inductances[branchIndex] = nominalInductances[branchIndex] = coeff.poleImags[iter] * inductScale;
                    capacitances[branchIndex] = nominalCapacitances[branchIndex] = coeff.poleReals[iter] * capScale;
                    inductances[seriesIndex] = nominalInductances[seriesIndex] = coeff.zeroFreqs[iter] * inductScale;
                }
                // The series slot after the ascending pass takes the coefficient at index sections
                // itself.
                inductances[seriesIndex] = nominalInductances[seriesIndex] = coeff.zeroFreqs[numPairs] * inductScale;
                ++seriesIndex;

                // Even coefficient indices, descending.
                for (int iter = (numPairs & ~1) - 2; iter >= 0; iter -= 2, ++branchIndex, ++seriesIndex) {
                    inductances[branchIndex] = nominalInductances[branchIndex] = coeff.poleImags[iter] * inductScale;
                    capacitances[branchIndex] = nominalCapacitances[branchIndex] = coeff.poleReals[iter] * capScale;
                    // Even orders have exactly sections series slots, and the last pass of this
                    // loop always reaches one slot past them.
                    if (seriesIndex < order)
                        inductances[seriesIndex] = nominalInductances[seriesIndex] = coeff.zeroFreqs[iter] * inductScale;
                }
                break;
            }
            case ShuntSingleEnded:
            case ShuntBalanced: {
                int seriesIndex = numPairs;
                // Same index order as the series case, with roles swapped: the paired coefficients
                // scale tank capacitors and inductors, and zeroFreqs scale the shunt capacitors.
                for (int iter = 1; iter <= numPairs; iter += 2, ++branchIndex, ++seriesIndex) {
                    capacitances[branchIndex] = nominalCapacitances[branchIndex] = coeff.poleImags[iter] * capScale;
                    inductances[branchIndex] = nominalInductances[branchIndex] = coeff.poleReals[iter] * inductScale;
                    capacitances[seriesIndex] = nominalCapacitances[seriesIndex] = coeff.zeroFreqs[iter] * capScale;
                }
                capacitances[seriesIndex] = nominalCapacitances[seriesIndex] = coeff.zeroFreqs[numPairs] * capScale;
                ++seriesIndex;
                for (int iter = (numPairs & ~1) - 2; iter >= 0; iter -= 2, ++branchIndex, ++seriesIndex) {
                    capacitances[branchIndex] = nominalCapacitances[branchIndex] = coeff.poleImags[iter] * capScale;
                    inductances[branchIndex] = nominalInductances[branchIndex] = coeff.poleReals[iter] * inductScale;
                    if (seriesIndex < order)
                        capacitances[seriesIndex] = nominalCapacitances[seriesIndex] = coeff.zeroFreqs[iter] * capScale;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs for odd orders, with the same scaling as the even path. The series half has sections+1
     * slots here and every pass fills exactly one, so no bound check is needed. For order 5
     * (sections 2), index 0 fills branch 0 and series slot 2, slot 3 takes numeratorB[2], and
     * index 1 fills branch 1 and slot 4.
     */
    private void fillCoefficientsFromZeros() {
        int numPairs = getSectionCount();
        EllipticCoefficients.BandCoefficients data = EllipticCoefficients.ellipticPoles(numPairs, rippleDb, attenuationDb);
        criticalQ = data.scale;
        double radianFreq = cornerFrequency * 6.283185307179586;
        double inductScale = terminationResistance / radianFreq;
        double capScale = 1 / (terminationResistance * radianFreq);
        int iter = 0, branchIndex = 0, seriesIndex = numPairs;

        switch (topology) {
            case SeriesSingleEnded:
            case SeriesBalanced:
                // Even coefficient indices, ascending.
                for (; iter < numPairs; iter += 2, ++branchIndex, ++seriesIndex) {
                    inductances[branchIndex] = nominalInductances[branchIndex] = data.numeratorA[iter] * inductScale;
                    capacitances[branchIndex] = nominalCapacitances[branchIndex] = data.denominatorB[iter] * capScale;
                    inductances[seriesIndex] = nominalInductances[seriesIndex] = data.numeratorB[iter] * inductScale;
                }
                inductances[seriesIndex] = nominalInductances[seriesIndex] = data.numeratorB[numPairs] * inductScale;
                ++seriesIndex;

                // Odd coefficient indices, descending.
                for (iter = (numPairs & ~1) - 1; iter > 0; iter -= 2, ++branchIndex, ++seriesIndex) {
                    inductances[branchIndex] = nominalInductances[branchIndex] = data.numeratorA[iter] * inductScale;
                    capacitances[branchIndex] = nominalCapacitances[branchIndex] = data.denominatorB[iter] * capScale;
                    inductances[seriesIndex] = nominalInductances[seriesIndex] = data.numeratorB[iter] * inductScale;
                }
                break;
            case ShuntSingleEnded:
            case ShuntBalanced:
                // The shunt layout reuses the series index order, with capacitors and inductors
                // swapped.
                for (; iter < numPairs; iter += 2, ++branchIndex, ++seriesIndex) {
                    capacitances[branchIndex] = nominalCapacitances[branchIndex] = data.numeratorA[iter] * capScale;
                    inductances[branchIndex] = nominalInductances[branchIndex] = data.denominatorB[iter] * inductScale;
                    capacitances[seriesIndex] = nominalCapacitances[seriesIndex] = data.numeratorB[iter] * capScale;
                }
                capacitances[seriesIndex] = nominalCapacitances[seriesIndex] = data.numeratorB[numPairs] * capScale;
                ++seriesIndex;
                for (iter = (numPairs & ~1) - 1; iter > 0; iter -= 2, ++branchIndex, ++seriesIndex) {
                    capacitances[branchIndex] = nominalCapacitances[branchIndex] = data.numeratorA[iter] * capScale;
                    inductances[branchIndex] = nominalInductances[branchIndex] = data.denominatorB[iter] * inductScale;
                    capacitances[seriesIndex] = nominalCapacitances[seriesIndex] = data.numeratorB[iter] * capScale;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Order 5 gives 2 and order 6 gives 3.
     */
    private int getSectionCount() {
        return order >>> 1;
    }

    /**
     * Only nominal values are checked, and zero passes. Both arrays must exist, so this cannot run
     * before loadProperties.
     */
    private boolean allValuesPositive() {
        for (double value : this.nominalCapacitances)
            if (value < 0)
                return false;

        for (double value : this.nominalInductances)
            if (value < 0)
                return false;

        return true;
    }

    /**
     * Series inductors run along y = 150 in steps of 150 from x = 75, each followed by a branch at
     * x + 125 down to ground. Series parts are labelled from sections+1 upward and branch parts
     * from 1, matching the array indices. For order 5 the branches sit at x = 200 and 350, and L5
     * is at x = 375.
     */
    private ArrayList buildSeriesSingleEndedSchematic() {
        ArrayList list = new ArrayList();
        list.add(new TextLabel("I", 0, -50F));
        list.add(new Line(new float[]{0, 50F}, new float[]{150F, 150F}));
        float x = 75F;
        int oddCount = getSectionCount(), evenCount = 1;
        for (; evenCount <= oddCount; ++evenCount, x += 150F) {
            list.add(new CompositeShape(x, 150F, Shape.inductorHorizontal, "L" + (oddCount + evenCount), 0, 20F, 0, -25F));
            float x2 = x + 125F;
            // A branch without a positive inductance is drawn as a wire, so only its capacitor
            // shows.
            if (inductances[evenCount - 1] > 0)
                list.add(new CompositeShape(x2, 125F, Shape.inductorVertical, "L" + evenCount, -45F, -50F, -10F, -75F, 1));
            else
                list.add(new Line(new float[]{x2, x2}, new float[]{0, 150F}));
            list.add(new CompositeShape(x2, -25F, Shape.capacitorVertical, "C" + evenCount, -45F, 0, -10F, -45F, 1));
            list.add(new CompositeShape(x2, -75F, Shape.ground));
            // From the second section on, the previous branch node at x - 25 joins two series
            // parts, so it gets a junction dot.
            if (evenCount > 1)
                list.add(new Junction(x - 25F, 150F));
        }

        // Odd orders end with one more series inductor and an output lead. Even orders run a short
        // lead out from the last branch node.
        if ((order & 1) != 0) {
            list.add(new CompositeShape(x, 150F, Shape.inductorHorizontal, "L" + (oddCount + evenCount), 0, 20F, 0, -25F));
            list.add(new Line(new float[]{x + 125F, 175F + x}, new float[]{150F, 150F}));
            if (evenCount > 1)
                list.add(new Junction(x - 25F, 150F));
        } else {
            float x2 = x - 25F, x3 = 50F + x2;
            list.add(new Line(new float[]{x2, x3}, new float[]{150F, 150F}));
            list.add(new Junction(x2, 150F));
        }
        return list;
    }

    /**
     * Each section draws a shunt capacitor to ground at x and a tank at x + 25, with its inductor
     * on y = 150 and its capacitor on y = 225. The vertical line at x and the return line from x +
     * 75 to x + 150 tie the tank capacitor's ends to the ladder nodes.
     */
    private ArrayList buildShuntSingleEndedSchematic() {
        ArrayList list = new ArrayList();
        list.add(new TextLabel("I", 0, -50));
        list.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        float x = 50;
        int capIndex = getSectionCount(), indIndex = 1;
        for (; indIndex <= capIndex; ++indIndex, x += 150) {
            list.add(new CompositeShape(x, 75, Shape.capacitorVertical, "C" + (indIndex + capIndex), 10, 0, 10, -45));
            float x2 = x + 25;
            list.add(new CompositeShape(x2, 150, Shape.inductorHorizontal, "L" + indIndex, 0, 20, 0, -25));
            list.add(new CompositeShape(x2, 225, Shape.capacitorHorizontal, "C" + indIndex, 0, 30, 30, 10));
            list.add(new CompositeShape(x, 25, Shape.ground));
            list.add(new Line(new float[]{x, x}, new float[]{100, 225}));
            list.add(new Line(new float[]{75 + x, x + 150}, new float[]{225, 225}));
            list.add(new Junction(x, 150));
            // From the second section on, (x, 225) also meets the previous tank capacitor's return
            // line.
            if (indIndex > 1)
                list.add(new Junction(x, 225));
        }

        // Odd orders add the last shunt capacitor. Even orders drop the final return line from y =
        // 225 to the output.
        if ((order & 1) != 0) {
            list.add(new CompositeShape(x, 75, Shape.capacitorVertical, "C" + (indIndex + capIndex), 10, 0, 10, -45));
            list.add(new CompositeShape(x, 25, Shape.ground));
            list.add(new Line(new float[]{x, x}, new float[]{100, 225}));
            list.add(new Line(new float[]{x, 100 + x}, new float[]{150, 150}));
            list.add(new Junction(x, 150));
        } else {
            list.add(new Line(new float[]{x, x, 50 + x}, new float[]{225, 150, 150}));
            list.add(new Junction(x, 150));
        }
        return list;
    }

    /**
     * Repeats the series ladder in two legs at y = 150 and -150, with each series inductor in both
     * legs under one label because each leg holds the halved value. Branches span the legs with
     * the capacitor below and the inductor or wire above, and have no ground.
     */
    private ArrayList buildSeriesBalancedSchematic() {
        ArrayList list = new ArrayList();
        list.add(new TextLabel("I", 0, -200));
        list.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        list.add(new Line(new float[]{0, 50}, new float[]{-150, -150}));

        float x = 75;
        int oddCount = getSectionCount(), evenCount = 1;
        for (; evenCount <= oddCount; ++evenCount, x += 150) {
            list.add(new CompositeShape(x, 150, Shape.inductorHorizontal, "L" + (oddCount + evenCount), 0, 20, 0, -25));
            list.add(new CompositeShape(x, -150, Shape.inductorHorizontal, "L" + (oddCount + evenCount), 0, 20, 0, -25));

            float x2 = x + 125;
            list.add(new CompositeShape(x2, -50, Shape.capacitorVertical, "C" + evenCount, -45, 0, -10, -45, 1));
            if (inductances[evenCount - 1] > 0) {
                list.add(new CompositeShape(x2, 100, Shape.inductorVertical, "L" + evenCount, 25, -50, 25, -75));
                list.add(new Line(new float[]{x2, x2}, new float[]{125, 150}));
            } else
                list.add(new Line(new float[]{x2, x2}, new float[]{-25, 150}));
            list.add(new Line(new float[]{x2, x2}, new float[]{-150, -100}));

            if (evenCount > 1) {
                float x3 = x - 25;
                list.add(new Junction(x3, 150));
                list.add(new Junction(x3, -150));
            }
        }

        if ((order & 1) != 0) {
            list.add(new CompositeShape(x, 150, Shape.inductorHorizontal, "L" + (oddCount + evenCount), 0, 20, 0, -25));
            list.add(new CompositeShape(x, -150, Shape.inductorHorizontal, "L" + (oddCount + evenCount), 0, 20, 0, -25));

            float x2 = x + 125, x3 = 175 + x;
            list.add(new Line(new float[]{x2, x3}, new float[]{150, 150}));
            list.add(new Line(new float[]{x2, x3}, new float[]{-150, -150}));
            if (evenCount > 1) {
                x3 = x - 25;
                list.add(new Junction(x3, 150));
                list.add(new Junction(x3, -150));
            }
        } else {
            float x2 = x - 25, x3 = 50 + x2;
            list.add(new Line(new float[]{x2, x3}, new float[]{150, 150}));
            list.add(new Line(new float[]{x2, x3}, new float[]{-150, -150}));
            list.add(new Junction(x2, 150));
            list.add(new Junction(x2, -150));
        }
        return list;
    }

    /**
     * Repeats each tank in both legs under one label and places the shunt capacitors between the
     * legs at x, with no ground symbol.
     */
    private ArrayList buildShuntBalancedSchematic() {
        ArrayList list = new ArrayList();
        list.add(new TextLabel("I", 0, -300));
        list.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        list.add(new Line(new float[]{0, 50}, new float[]{-150, -150}));

        float x = 50;
        int oddCount = getSectionCount(), evenCount = 1;
        for (; evenCount <= oddCount; ++evenCount, x += 150) {
            list.add(new CompositeShape(x, 25, Shape.capacitorVertical, "C" + (oddCount + evenCount), 10, 0, 10, -45));

            float shape_x = 25 + x;
            list.add(new CompositeShape(shape_x, 150, Shape.inductorHorizontal, "L" + evenCount, 0, 20, 0, -25));
            list.add(new CompositeShape(shape_x, 225, Shape.capacitorHorizontal, "C" + evenCount, 0, 30, 30, 10));
            list.add(new CompositeShape(shape_x, -150, Shape.inductorHorizontal, "L" + evenCount, 0, 20, 0, -25));
            list.add(new CompositeShape(shape_x, -225, Shape.capacitorHorizontal, "C" + evenCount, 0, -45, 30, -25));

            list.add(new Line(new float[]{x, x}, new float[]{50, 225}));
            float x2 = 75 + x, x3 = x + 150;
            list.add(new Line(new float[]{x2, x3, x3}, new float[]{225, 225, 150}));
            list.add(new Line(new float[]{x, x}, new float[]{-25, -225}));
            list.add(new Line(new float[]{x2, x3, x3}, new float[]{-225, -225, -150}));

            list.add(new Junction(x, 150));
            list.add(new Junction(x, -150));
            if (evenCount > 1) {
                list.add(new Junction(x, 225));
                list.add(new Junction(x, -225));
            }
        }

        if ((order & 1) != 0) {
            list.add(new CompositeShape(x, 25, Shape.capacitorVertical, "C" + (oddCount + evenCount), 10, 0, 10, -45));
            list.add(new Line(new float[]{x, x}, new float[]{50, 150}));
            list.add(new Line(new float[]{x, x}, new float[]{-25, -150}));
            list.add(new Line(new float[]{x, 100 + x}, new float[]{150, 150}));
            list.add(new Line(new float[]{x, 100 + x}, new float[]{-150, -150}));
            list.add(new Junction(x, 150));
            list.add(new Junction(x, -150));
        } else {
            float x2 = 50 + x;
            list.add(new Line(new float[]{x, x2}, new float[]{150, 150}));
            list.add(new Line(new float[]{x, x2}, new float[]{-150, -150}));
            list.add(new Junction(x, 150));
            list.add(new Junction(x, -150));
        }
        return list;
    }

    /**
     * Returns a fixed drawing that reads no field: five inductors and two capacitors between
     * resistors Rs and Rt, labelled L1 to L3 along the path and L4, L5 in the branches.
     */
    static ArrayList buildDefaultSchematic() {
        ArrayList list = new ArrayList();
        list.add(new CompositeShape(50, 0, Shape.resistorHorizontal, "Rs", 20, -20, 20, -20));
        list.add(new CompositeShape(500, 0, Shape.resistorHorizontal, "Rt", 20, -20, 20, -20));

        list.add(new CompositeShape(75, 150, Shape.inductorHorizontal, "L1", 0, 20, 0, 20));
        list.add(new CompositeShape(225, 150, Shape.inductorHorizontal, "L2", 0, 20, 0, 20));
        list.add(new CompositeShape(375, 150, Shape.inductorHorizontal, "L3", 0, 20, 0, 20));
        list.add(new CompositeShape(200, 125, Shape.inductorVertical, "L4", 25, -50, 25, -50));
        list.add(new CompositeShape(350, 125, Shape.inductorVertical, "L5", 25, -50, 25, -50));
        list.add(new CompositeShape(200, -25, Shape.capacitorVertical, "C1", 10, 0, 10, 0));
        list.add(new CompositeShape(350, -25, Shape.capacitorVertical, "C2", 10, 0, 10, 0));
        list.add(new CompositeShape(50, -75, Shape.ground));
        list.add(new CompositeShape(200, -75, Shape.ground));
        list.add(new CompositeShape(350, -75, Shape.ground));
        list.add(new CompositeShape(500, -75, Shape.ground));

        list.add(new Line(new float[]{50, 50}, new float[]{25, 150}));
        list.add(new Line(new float[]{500, 500}, new float[]{25, 150}));
        list.add(new Junction(200, 150));
        list.add(new Junction(350, 150));
        return list;
    }
}
