/*
 * Designs two-part L-section networks that conjugately match a complex source impedance to a
 * complex load at one frequency, and exposes the selected design as a circuit element.
 * loadProperties copies the two impedances and the frequency into fields. computeAll then clears
 * the solution table, runs each topology's solvers through addSolutions, and rounds the kept
 * results to standard values with sweepAll. Each solver either drops its case or stores a Solution
 * holding nominal and current part values plus the match Q, and addSolution skips near-duplicates.
 * The cursor set by setStage decides which Solution the property, listing and drawing methods
 * report, so loadProperties and computeAll must run before them.
 */
package impedance;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.StringPair;
import model.UnitFormatter;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Holds the inputs, a fixed table of candidate networks and a cursor into that table; computeAll
 * rebuilds the table from scratch each time.
 */
final class ReactiveMatch extends CircuitElement {
    /**
     * Source impedance sourceR + j·sourceX in ohms; the solvers receive it as side 1 or side 2
     * depending on call order.
     */
    private double sourceR;
    private double sourceX;
    /**
     * Load impedance loadR + j·loadX in ohms.
     */
    private double loadR;
    private double loadX;
    /**
     * Operating frequency in hertz, not the MHz value the user enters.
     */
    private double frequency;
    /**
     * Requested topology; All makes computeAll try every concrete topology.
     */
    private Topology topology;
    /**
     * Candidate designs; only the first count slots are filled and the rest are null after
     * computeAll.
     */
    private final Solution[] solutions;
    private int count;
    /**
     * Index of the design that the property, listing and drawing methods report; setStage sets it
     * and computeAll resets it to 0.
     */
    private int selected;

    /**
     * Registers the six inputs with their defaults and bounds: source 25 + j50 ohms, load 50 +
     * j100 ohms, frequency 10, and topology All, chosen from every Topology value.
     */
    ReactiveMatch(int id) {
        super(MatchingType.ImpMatchingReactiveL, id);
        this.count = 0;
        this.solutions = new Solution[12];
        this.selected = 0;
        AbstractMap<String, Message> props = this.getPropertySet();
        props.put("Z1R", new Message(3, R.string.ImpMatchInZsrcRe, "25", 0.0, 10000.0));
        props.put("Z1I", new Message(3, R.string.ImpMatchInZsrcIm, "50", -10000.0, 10000.0));
        props.put("Z2R", new Message(3, R.string.ImpMatchInZloadRe, "50", 0.0, 10000.0));
        props.put("Z2I", new Message(3, R.string.ImpMatchInZloadIm, "100", -10000.0, 10000.0));
        props.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz, "10", 0.000001, 1000000.0));
        props.put("Type", new Message(5, R.string.ImpMatchInType, Topology.All, Topology.values()));
    }

    private double getFrequency() {
        return this.frequency;
    }

    /**
     * Puts reactance xl in parallel with ra + j·xa, then adds reactance xs in series. The parallel
     * step works in admittance, where a reactance xl contributes -j/xl. Example: xs 25, xl -50 and
     * load 50 + j100 give 1/(50 + j100) = 0.004 - j0.008; adding j0.02 gives 0.004 + j0.012, which
     * inverts to 25 - j75, and adding j25 gives 25 - j50.
     */
    private static Complex transformSeries(double xs, double xl, double ra, double xa) {
        return (new Complex(ra, xa))
                .reciprocal()
                .addParts(0, -1 / xl)
                .reciprocal()
                .addParts(0, xs);
    }

    /**
     * Mirror of transformSeries: xp is added in series with ra + j·xa first, then xl is placed in
     * parallel with that sum, so the result is the impedance seen across xl.
     */
    private static Complex transformShunt(double xp, double xl, double ra, double xa) {
        return (new Complex(ra, xa + xp))
                .reciprocal()
                .addParts(0, -1 / xl)
                .reciprocal();
    }

    /**
     * Inductor reactance, positive and proportional to omega.
     */
    private static double inductiveReactance(double inductance, double omega) {
        return omega * inductance;
    }

    /**
     * Capacitor reactance, always negative; a capacitor with ωC = 0.02 gives -50 ohms.
     */
    private static double capacitiveReactance(double capacitance, double omega) {
        return -1 / (omega * capacitance);
    }

    private Solution currentSolution() {
        return this.solutions[this.selected];
    }

    /**
     * Impedance seen from the source terminals looking into the network terminated by the load. It
     * uses the current part values, which may be rounded or set by the user, not the nominals. For
     * an exact design it equals the conjugate of the source, for example 25 - j50 for the default
     * lowpass design.
     */
    private Complex loadTransform(Solution solution) {
        double omega = 2 * Math.PI * this.frequency;
        double ra = this.loadR;
        double xa = this.loadX;
        // The topology decides whether each stored value becomes an inductive or a capacitive
        // reactance. Series topologies call transformSeries, so the shunt part sits across the
        // load, and shunt topologies call transformShunt, so the series part touches the load.
        switch (solution.topology) {
            case LowpassSeries:
                return transformSeries(inductiveReactance(solution.primaryValue, omega), capacitiveReactance(solution.secondaryValue, omega), ra, xa);
            case HighpassSeries:
                return transformSeries(capacitiveReactance(solution.primaryValue, omega), inductiveReactance(solution.secondaryValue, omega), ra, xa);
            case BandpassCapSeries:
                return transformSeries(capacitiveReactance(solution.primaryValue, omega), capacitiveReactance(solution.secondaryValue, omega), ra, xa);
            case BandpassIndSeries:
                return transformSeries(inductiveReactance(solution.primaryValue, omega), inductiveReactance(solution.secondaryValue, omega), ra, xa);
            case LowpassShunt:
                return transformShunt(inductiveReactance(solution.primaryValue, omega), capacitiveReactance(solution.secondaryValue, omega), ra, xa);
            case HighpassShunt:
                return transformShunt(capacitiveReactance(solution.primaryValue, omega), inductiveReactance(solution.secondaryValue, omega), ra, xa);
            case BandpassCapShunt:
                return transformShunt(capacitiveReactance(solution.primaryValue, omega), capacitiveReactance(solution.secondaryValue, omega), ra, xa);
            case BandpassIndShunt:
                return transformShunt(inductiveReactance(solution.primaryValue, omega), inductiveReactance(solution.secondaryValue, omega), ra, xa);
            // Reached only for All, which only the placeholder can carry; callers check isValid
            // first, so this zero is not displayed.
            default:
                return new Complex(0.0, 0.0);
        }
    }

    /**
     * Works in the reverse direction: it starts from the source and swaps the two transforms,
     * giving the impedance seen from the load terminals, which for an exact design is the
     * conjugate of the load.
     */
    private Complex sourceTransform(Solution solution) {
        double omega = 2 * Math.PI * this.frequency;
        double ra = this.sourceR;
        double xa = this.sourceX;
        switch (solution.topology) {
            case LowpassSeries:
                return transformShunt(inductiveReactance(solution.primaryValue, omega), capacitiveReactance(solution.secondaryValue, omega), ra, xa);
            case HighpassSeries:
                return transformShunt(capacitiveReactance(solution.primaryValue, omega), inductiveReactance(solution.secondaryValue, omega), ra, xa);
            case BandpassCapSeries:
                return transformShunt(capacitiveReactance(solution.primaryValue, omega), capacitiveReactance(solution.secondaryValue, omega), ra, xa);
            case BandpassIndSeries:
                return transformShunt(inductiveReactance(solution.primaryValue, omega), inductiveReactance(solution.secondaryValue, omega), ra, xa);
            case LowpassShunt:
                return transformSeries(inductiveReactance(solution.primaryValue, omega), capacitiveReactance(solution.secondaryValue, omega), ra, xa);
            case HighpassShunt:
                return transformSeries(capacitiveReactance(solution.primaryValue, omega), inductiveReactance(solution.secondaryValue, omega), ra, xa);
            case BandpassCapShunt:
                return transformSeries(capacitiveReactance(solution.primaryValue, omega), capacitiveReactance(solution.secondaryValue, omega), ra, xa);
            case BandpassIndShunt:
                return transformSeries(inductiveReactance(solution.primaryValue, omega), inductiveReactance(solution.secondaryValue, omega), ra, xa);
            default:
                return new Complex(0.0, 0.0);
        }
    }

    /**
     * Appends the design unless a stored one has both nominal values within 0.01% of it.
     * Solution.equals ignores topology, so a same-valued result from another topology is dropped
     * too. With the default inputs both LowpassSeries solves give L ≈ 398 nH and C ≈ 318 pF, so
     * the second one is skipped here.
     */
    private void addSolution(Solution solution) {
        for (int i = 0; i < this.count; i++) {
            if (this.solutions[i].equals(solution)) {
                // Solution already exists
                return;
            }
        }
        this.solutions[count++] = solution;
    }

    /**
     * Computes a shunt capacitor across impedance 2 and a series inductor toward impedance 1, so
     * that the network seen from side 1 reads r1 - j·x1. rp is the parallel-equivalent resistance
     * of impedance 2, that is 1/G with G = r2/zm.
     */
    private void solveLowpassFirst(double r1, double x1, double r2, double x2, Topology configuration) {
        double zm = r2 * r2 + x2 * x2;
        double rp = zm / r2;
        // This is B², the square of the total shunt susceptance for which G/(G² + B²) = r1. It is
        // positive only when rp exceeds r1. A zero r2 with nonzero x2 makes rp infinite and q
        // zero, so that case returns.
        double q = (1 / r1 - 1 / rp) / rp;
        if (q <= 0) {
            // Solution does not exist
            return;
        }

        double omega = 2 * Math.PI * this.frequency;
        q = Math.sqrt(q);
        // y is minus the susceptance of impedance 2, because 1/(r2 + j·x2) = (r2 - j·x2)/zm.
        double y = x2 / zm;

        // After the shunt step the impedance is r1 - j·q·r1·rp, because 1/(G² + q²) = r1·rp; the
        // inductor adds q·r1·rp - x1 to reach r1 - j·x1. Defaults (r1 25, x1 50, r2 50, x2 100, 10
        // MHz): zm 12500, rp 250, q 0.012, y 0.008, so ωL = 75 - 50 = 25 and L ≈ 398 nH.
        double l = (q * r1 * rp - x1) / omega;
        // The capacitor adds +ωC, and ωC - y must equal +q; the defaults give 0.02/ω ≈ 318 pF.
        double c = (q + y) / omega;
        // Quality factor of the match
        rp = Math.sqrt(rp / r1 - 1);

        // A negative result means this sign choice would need the other part type, so a design is
        // kept only when both parts are positive; a NaN also fails these tests. For the defaults Q
        // = sqrt(250/25 - 1) = 3.
        if (c > 0 && l > 0) {
            Solution solution = new Solution(configuration, rp, l, c);
            addSolution(solution);
        }
    }

    /**
     * Computes a shunt capacitor across impedance 1 and a series inductor toward impedance 2. rp,
     * here the parallel-equivalent resistance of impedance 1, must be at least r2. x is then the
     * reactance magnitude for which the shunted side 1 reads r2 - j·x.
     */
    private void solveLowpassSecond(double r1, double x1, double r2, double x2, Topology configuration) {
        double zm = r1 * r1 + x1 * x1;
        double rp = zm / r1;
        if (rp < r2) {
            // Solution does not exist
            return;
        }

        double omega = 2 * Math.PI * this.frequency;
        double x = Math.sqrt(r2 * (rp - r2));

        // The series inductor moves r2 - j·x to r2 - j·x2, the conjugate of impedance 2. With the
        // impedances swapped as LowpassSeries passes them (r1 50, x1 100, r2 25, x2 50), rp is 250
        // and x = sqrt(25·225) = 75, so ωL = 25, the same as in solveLowpassFirst.
        double l = (x - x2) / omega;
        // The shunt susceptance must supply x/(r2² + x²) to reach r2 - j·x and must also cancel
        // impedance 1's own -x1/zm; the defaults give 0.012 + 0.008 = 0.02.
        double c = (x / (r2 * r2 + x * x) + x1 / zm) / omega;
        // rp is reused to hold Q; it becomes 0 when rp equals r2 exactly.
        rp = Math.sqrt(rp / r2 - 1);

        if (c > 0 && l > 0) {
            Solution solution = new Solution(configuration, rp, l, c);
            addSolution(solution);
        }
    }

    /**
     * Same shunt-then-series geometry as solveLowpassFirst with the part types swapped: a shunt
     * inductor across impedance 2 and a series capacitor toward impedance 1. Here the total shunt
     * susceptance is set to -q instead of +q.
     */
    private void solveHighpassFirst(double r1, double x1, double r2, double x2, Topology configuration) {
        double zm = r2 * r2 + x2 * x2;
        double rp = zm / r2;
        double q = (1 / r1 - 1 / rp) / rp;
        if (q <= 0) {
            // Solution does not exist
            return;
        }

        double omega = 2 * Math.PI * this.frequency;
        q = Math.sqrt(q);
        double y = x2 / zm;

        // An inductor adds -1/(ωL), and -1/(ωL) - y = -q gives 1/(ωL) = q - y, so L is positive
        // only when q exceeds y.
        double l = 1 / ((q - y) * omega);
        // After the shunt step the side reads r1 + j·q·r1·rp, so the capacitor must supply
        // -(q·r1·rp + x1) to leave r1 - j·x1.
        double c = 1 / (omega * (q * r1 * rp + x1));
        rp = Math.sqrt(rp / r1 - 1);

        if (c > 0 && l > 0) {
            // Arguments are passed as (c, l) because the series capacitor is the primary part for
            // highpass designs, as updateValues and setSweep expect.
            Solution solution = new Solution(configuration, rp, c, l);
            addSolution(solution);
        }
    }

    /**
     * Computes a shunt inductor across impedance 1 and a series capacitor toward impedance 2. Here
     * the shunted side reads r2 + j·x, so a capacitor reactance of -(x2 + x) leaves r2 - j·x2.
     */
    private void solveHighpassSecond(double r1, double x1, double r2, double x2, Topology configuration) {
        double zm = r1 * r1 + x1 * x1;
        double rp = zm / r1;

        if (rp < r2) {
            // Solution does not exist
            return;
        }

        double omega = 2 * Math.PI * this.frequency;
        double x = Math.sqrt(r2 * (rp - r2));

        // The inductor's -1/(ωL) must equal -x/(r2² + x²) plus x1/zm, the latter cancelling
        // impedance 1's susceptance.
        double l = 1 / ((x / (r2 * r2 + x * x) - x1 / zm) * omega);
        double c = 1 / (omega * (x2 + x));
        rp = Math.sqrt(rp / r2 - 1);

        if (c > 0 && l > 0) {
            Solution solution = new Solution(configuration, rp, c, l);
            addSolution(solution);
        }
    }

    /**
     * Computes a series capacitor toward impedance 1 and a shunt capacitor across impedance 2.
     * Besides the positive-q test it also returns when rp < r1 or when r1 < r2.
     */
    private void solveBandpassCapFirst(double r1, double x1, double r2, double x2, Topology configuration) {
        double zm = r2 * r2 + x2 * x2;
        double rp = zm / r2;
        if (rp < r1) {
            // Solution does not exist
            return;
        }
        double q = (1 / r1 - 1 / rp) / rp;
        if (q <= 0) {
            // Solution does not exist
            return;
        }
        if (r1 < r2) {
            // Solution does not exist
            return;
        }

        double omega = 2 * Math.PI * this.frequency;
        q = Math.sqrt(q);
        double y = x2 / zm;

        // Uses the same series-capacitor formula as solveHighpassFirst.
        double c1 = 1 / ((q * r1 * rp + x1) * omega);
        // The shunt capacitor adds +ωC2, and ωC2 - y = -q needs y > q; otherwise C2 is negative
        // and the case is dropped.
        double c2 = (y - q) / omega;
        rp = Math.sqrt(rp / r1 - 1);
        if (c1 > 0 && c2 > 0) {
            Solution solution = new Solution(configuration, rp, c1, c2);
            addSolution(solution);
        }
    }

    /**
     * Computes a shunt capacitor across impedance 1 and a series capacitor toward impedance 2.
     */
    private void solveBandpassCapSecond(double r1, double x1, double r2, double x2, Topology configuration) {
        double zm = r1 * r1 + x1 * x1;
        double rp = zm / r1;
        if (rp < r2) {
            // Solution does not exist
            return;
        }

        double omega = 2 * Math.PI * this.frequency;
        // x is the series reactance itself, sqrt(r2·(rp - r2)) - x2. It must be negative for a
        // capacitor, hence C1 = -1/(ω·x).
        double x = Math.sqrt(r2 * (rp - r2)) - x2;

        double c1 = -1 / (omega * x);
        // xt restores the magnitude sqrt(r2·(rp - r2)); the shunted side must read r2 - j·xt so
        // that adding x leaves r2 - j·x2.
        double xt = x + x2;
        double c2 = (xt / (r2 * r2 + xt * xt) + x1 / zm) / omega;
        rp = Math.sqrt(rp / r2 - 1);

        if (c1 > 0 && c2 > 0) {
            Solution solution = new Solution(configuration, rp, c1, c2);
            addSolution(solution);
        }
    }

    /**
     * Computes a series inductor toward impedance 1, using solveLowpassFirst's formula, and a
     * shunt inductor across impedance 2.
     */
    private void solveBandpassIndFirst(double r1, double x1, double r2, double x2, Topology configuration) {
        double zm = r2 * r2 + x2 * x2;
        double rp = zm / r2;
        double q = (1 / r1 - 1 / rp) / rp;
        if (q <= 0) {
            // Solution does not exist
            return;
        }
        if (rp < r1) {
            // Solution does not exist
            return;
        }

        double omega = 2 * Math.PI * this.frequency;
        q = Math.sqrt(q);
        double y = x2 / zm;

        double l1 = (q * r1 * rp - x1) / omega;
        // The shunt inductor adds -1/(ωL2), and -1/(ωL2) - y = +q gives L2 = -1/((q + y)·ω). This
        // is positive only when q + y < 0, which requires x2 to be negative.
        double l2 = -1 / ((q + y) * omega);
        rp = Math.sqrt(rp / r1 - 1);

        if (l1 > 0 && l2 > 0) {
            Solution solution = new Solution(configuration, rp, l1, l2);
            addSolution(solution);
        }
    }

    /**
     * Computes a shunt inductor across impedance 1, using solveHighpassSecond's formula, and a
     * series inductor toward impedance 2.
     */
    private void solveBandpassIndSecond(double r1, double x1, double r2, double x2, Topology configuration) {
        double zm = r1 * r1 + x1 * x1;
        double rp = zm / r1;
        if (rp < r2) {
            // Solution does not exist
            return;
        }

        double omega = 2 * Math.PI * this.frequency;
        double x = Math.sqrt(r2 * (rp - r2));

        // The shunted side reads r2 + j·x, so the series reactance must be -(x + x2), positive
        // only when x2 < -x.
        double l1 = -(x + x2) / omega;
        double l2 = 1 / ((x / (r2 * r2 + x * x) - x1 / zm) * omega);
        rp = Math.sqrt(rp / r2 - 1);

        if (l1 > 0 && l2 > 0) {
            Solution solution = new Solution(configuration, rp, l1, l2);
            addSolution(solution);
        }
    }

    /**
     * Runs both solvers of one topology, once from each end with the impedance pairs swapped.
     * Series topologies start with the First solver on (source, load), which puts the series part
     * at the source. Shunt topologies start with the Second solver, which puts the shunt part
     * across the source. Both calls describe the same network, so equal results can arise and
     * addSolution merges them.
     */
    private void addSolutions(Topology configuration) {
        double r1 = this.sourceR;
        double x1 = this.sourceX;
        double r2 = this.loadR;
        double x2 = this.loadX;
        switch (configuration) {
            case LowpassSeries:
                solveLowpassFirst(r1, x1, r2, x2, configuration);
                solveLowpassSecond(r2, x2, r1, x1, configuration);
                break;
            case LowpassShunt:
                solveLowpassSecond(r1, x1, r2, x2, configuration);
                solveLowpassFirst(r2, x2, r1, x1, configuration);
                break;
            case HighpassSeries:
                solveHighpassFirst(r1, x1, r2, x2, configuration);
                solveHighpassSecond(r2, x2, r1, x1, configuration);
                break;
            case HighpassShunt:
                solveHighpassSecond(r1, x1, r2, x2, configuration);
                solveHighpassFirst(r2, x2, r1, x1, configuration);
                break;
            case BandpassCapSeries:
                solveBandpassCapFirst(r1, x1, r2, x2, configuration);
                solveBandpassCapSecond(r2, x2, r1, x1, configuration);
                break;
            case BandpassCapShunt:
                solveBandpassCapSecond(r1, x1, r2, x2, configuration);
                solveBandpassCapFirst(r2, x2, r1, x1, configuration);
                break;
            case BandpassIndSeries:
                solveBandpassIndFirst(r1, x1, r2, x2, configuration);
                solveBandpassIndSecond(r2, x2, r1, x1, configuration);
                break;
            case BandpassIndShunt:
                solveBandpassIndSecond(r1, x1, r2, x2, configuration);
                solveBandpassIndFirst(r2, x2, r1, x1, configuration);
                break;
            // All is expanded by computeAll, so nothing is solved here.
            case All:
                break;
        }
    }

    /**
     * Clears all twelve slots and the cursor before solving, so designs from earlier inputs cannot
     * survive, then fills the table for the requested topology.
     */
    @Override
    public void computeAll(double[] vOther, double[] vC, double[] vL) {
        this.count = 0;
        this.selected = 0;
        for (int i = 0;  i < this.solutions.length; i++) {
            this.solutions[i] = null;
        }
        Topology main = this.topology;
        if (main == Topology.All) {
            addSolutions(Topology.LowpassSeries);
            addSolutions(Topology.LowpassShunt);
            addSolutions(Topology.HighpassSeries);
            addSolutions(Topology.HighpassShunt);
            addSolutions(Topology.BandpassCapSeries);
            addSolutions(Topology.BandpassCapShunt);
            addSolutions(Topology.BandpassIndSeries);
            // Switching main to the eighth topology lets the shared addSolutions call below cover
            // it.
            main = Topology.BandpassIndShunt;
        }
        addSolutions(main);
        // Rounding runs before the empty check, so the placeholder added below keeps its -1
        // values.
        sweepAll(vOther, vC, vL);

        // A placeholder with Q -1 gives currentSolution something to return; it fails isValid, so
        // listings show the no-solution text, and childCount becomes 1.
        if (this.count <= 0) {
            addSolution(new Solution(this.topology, -1, -1, -1));
        }
    }

    /**
     * Every call throws; part values change only through setSweep or sweepAll.
     */
    @Override
    public void setValue(String name, double value) throws CalcException {
        throw new CalcException();
    }

    /**
     * Replaces one part of the selected design, accepting only values within ±20% of that part's
     * nominal. Example: for nominal L1 ≈ 398 nH, 470 nH gives |470/398 - 1| ≈ 0.18 and is stored,
     * while 500 nH gives ≈ 0.26 and throws with the formatted value. A name not used by the
     * current topology matches no case and changes nothing.
     */
    @Override
    public void setSweep(String name, double value, double[] vOther, double[] vC, double[] vL) throws CalcException {
        // Zero and negative values are rejected before the ratio is formed.
        if (value <= 0) {
            throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
        }
        final Solution solution = this.currentSolution();
        switch (solution.topology) {
            case LowpassSeries:
            case LowpassShunt:
                switch(name) {
                    case "L1":
                        // For lowpass designs L1 is the series part in primaryValue and C1 is the
                        // shunt part in secondaryValue.
                        if (Math.abs(value / solution.primaryNominal - 1) > 0.2) {
                            throw new CalcException(TheApp.formatString(
                                    R.string.SchExInvalidVal2, name, UnitFormatter.formatHenry(value)));
                        } else {
                            solution.primaryValue = value;
                        }
                        break;
                    case "C1":
                        if (Math.abs(value / solution.secondaryNominal - 1) > 0.2) {
                            throw new CalcException(TheApp.formatString(
                                    R.string.SchExInvalidVal2, name, UnitFormatter.formatFarad(value)));
                        } else {
                            solution.secondaryValue = value;
                        }
                        break;
                }
                break;
            case HighpassSeries:
            case HighpassShunt:
                switch (name) {
                    // Highpass designs swap the roles: C1 is the series primary part and L1 the
                    // shunt secondary part.
                    case "C1":
                        if (Math.abs(value / solution.primaryNominal - 1) > 0.2) {
                            throw new CalcException(TheApp.formatString(
                                    R.string.SchExInvalidVal2, name, UnitFormatter.formatFarad(value)));
                        } else {
                            solution.primaryValue = value;
                        }
                        break;
                    case "L1":
                        if (Math.abs(value / solution.secondaryNominal - 1) > 0.2) {
                            throw new CalcException(TheApp.formatString(
                                    R.string.SchExInvalidVal2, name, UnitFormatter.formatHenry(value)));
                        } else {
                            solution.secondaryValue = value;
                        }
                        break;
                }
                break;
            case BandpassCapSeries:
            case BandpassCapShunt:
                switch(name) {
                    // Capacitor bandpass designs: C1 is the series primary part and C2 the shunt
                    // secondary part.
                    case "C1":
                        if (Math.abs(value / solution.primaryNominal - 1) > 0.2) {
                            throw new CalcException(TheApp.formatString(
                                    R.string.SchExInvalidVal2, name, UnitFormatter.formatFarad(value)));
                        } else {
                            solution.primaryValue = value;
                        }
                        break;
                    case "C2":
                        if (Math.abs(value / solution.secondaryNominal - 1) > 0.2) {
                            throw new CalcException(TheApp.formatString(
                                    R.string.SchExInvalidVal2, name, UnitFormatter.formatFarad(value)));
                        } else {
                            solution.secondaryValue = value;
                        }
                        break;
                }
                break;
            case BandpassIndSeries:
            case BandpassIndShunt:
                switch(name) {
                    // Inductor bandpass designs: L1 is the series primary part and L2 the shunt
                    // secondary part.
                    case "L1":
                        if (Math.abs(value / solution.primaryNominal - 1) > 0.2) {
                            throw new CalcException(TheApp.formatString(
                                    R.string.SchExInvalidVal2, name, UnitFormatter.formatHenry(value)));
                        } else {
                            solution.primaryValue = value;
                        }
                        break;
                    case "L2":
                        if (Math.abs(value / solution.secondaryNominal - 1) > 0.2) {
                            throw new CalcException(TheApp.formatString(
                                    R.string.SchExInvalidVal2, name, UnitFormatter.formatHenry(value)));
                        } else {
                            solution.secondaryValue = value;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * The index is used unchecked by currentSolution, so it must stay within 0 to childCount() -
     * 1.
     */
    @Override
    public void setStage(int stage) {
        this.selected = stage;
    }

    /**
     * Rounds each stored design's nominals to the nearest entries of the capacitor list vC and the
     * inductor list vL. This overwrites any value set through setSweep, and vOther is not read.
     */
    @Override
    public void sweepAll(double[] vOther, double[] vC, double[] vL) {
        for (int i = 0; i < this.count; i++) {
            this.solutions[i].updateValues(vC, vL);
        }
    }

    /**
     * Must run before computeAll. It throws when either impedance is zero in both parts or when
     * source and load are equal. A purely reactive side passes here and is left to the solvers'
     * own checks.
     */
    @Override
    public void loadProperties(ParamMap params) throws CalcException {
        this.sourceR = params.getDouble("Z1R");
        this.sourceX = params.getDouble("Z1I");
        this.loadR = params.getDouble("Z2R");
        this.loadX = params.getDouble("Z2I");
        if ((this.sourceR == 0 && this.sourceX == 0) || (this.loadR == 0 && this.loadX == 0)) {
            throw new CalcException(TheApp.loadString(R.string.ImpMatchExInvalidInput));
        }
        if (this.sourceR == this.loadR && this.sourceX == this.loadX) {
            throw new CalcException(TheApp.loadString(R.string.ImpMatchExEqZ));
        }
        // The MHz input is scaled to hertz, so the default 10 becomes 1e7.
        this.frequency = 1000000 * params.getDouble("Freq");
        // The raw value is the Topology picked from the list registered in the constructor.
        this.topology = (Topology) params.getRaw("Type");
    }

    /**
     * Builds a Component for one named part of the selected design, pairing its nominal with its
     * current value. Names outside the current topology, and the All placeholder, return null.
     */
    @Override
    public Component findProperty(String name, boolean recursive) {
        Solution solution = this.currentSolution();
        switch (solution.topology) {
            case LowpassSeries:
            case LowpassShunt:
                switch(name) {
                    case "L1":
                        return new Component(this, name, 7, solution.primaryNominal, solution.primaryValue);
                    case "C1":
                        return new Component(this, name, 4, solution.secondaryNominal, solution.secondaryValue);
                }
                break;
            case HighpassSeries:
            case HighpassShunt:
                switch(name) {
                    case "C1":
                        return new Component(this, name, 4, solution.primaryNominal, solution.primaryValue);
                    case "L1":
                        return new Component(this, name, 7, solution.secondaryNominal, solution.secondaryValue);
                }
                break;
            case BandpassCapSeries:
            case BandpassCapShunt:
                switch(name) {
                    case "C1":
                        return new Component(this, name, 4, solution.primaryNominal, solution.primaryValue);
                    case "C2":
                        return new Component(this, name, 4, solution.secondaryNominal, solution.secondaryValue);
                }
                break;
            case BandpassIndSeries:
            case BandpassIndShunt:
                switch(name) {
                    case "L1":
                        return new Component(this, name, 7, solution.primaryNominal, solution.primaryValue);
                    case "L2":
                        return new Component(this, name, 7, solution.secondaryNominal, solution.secondaryValue);
                }
                break;
        }
        return null;
    }

    /**
     * Returns the selected design's two parts, then five text entries named Z1R, Z1I, Z2R, Z2I and
     * Q, the same names the layouts give their TextLabels. Lowpass designs list C1 before L1 even
     * though L1 is the primary part.
     */
    @Override
    public ArrayList<Component> listProperties(boolean recursive) {
        ArrayList<Component> components = new ArrayList<>();
        String value;
        Solution solution = this.currentSolution();
        switch (solution.topology) {
            case LowpassSeries:
            case LowpassShunt:
                components.add(new Component(this, "C1", 6, solution.secondaryNominal, solution.secondaryValue));
                components.add(new Component(this, "L1", 10, solution.primaryNominal, solution.primaryValue));
                break;
            case HighpassSeries:
            case HighpassShunt:
                components.add(new Component(this, "C1", 6, solution.primaryNominal, solution.primaryValue));
                components.add(new Component(this, "L1", 10, solution.secondaryNominal, solution.secondaryValue));
                break;
            case BandpassCapSeries:
            case BandpassCapShunt:
                components.add(new Component(this, "C1", 6, solution.primaryNominal, solution.primaryValue));
                components.add(new Component(this, "C2", 6, solution.secondaryNominal, solution.secondaryValue));
                break;
            case BandpassIndSeries:
            case BandpassIndShunt:
                components.add(new Component(this, "L1", 10, solution.primaryNominal, solution.primaryValue));
                components.add(new Component(this, "L2", 10, solution.secondaryNominal, solution.secondaryValue));
                break;
        }
        String z1Re;
        String z1Im;
        String z2Re;
        String z2Im;
        // Impedances are formatted only for a valid design; the placeholder gets empty strings for
        // all five texts.
        if (solution.isValid()) {
            // Built from current values, so after rounding Z1 can differ from the exact conjugate
            // of the source.
            Complex input = this.loadTransform(solution);
            z1Re = UnitFormatter.formatScientific(input.getRe());
            z1Im = UnitFormatter.formatScientific(input.getIm()) + " j";
            Complex output = this.sourceTransform(solution);
            z2Re = UnitFormatter.formatScientific(output.getRe());
            z2Im = UnitFormatter.formatScientific(output.getIm()) + " j";
            value = TheApp.formatString(R.string.ImpMatchSchQ1, UnitFormatter.formatScientific(solution.q));
        } else {
            z1Re = z1Im = z2Re = z2Im = value = "";
        }
        components.add(new Component(this, "Z1R", -49, z1Re));
        components.add(new Component(this, "Z1I", -49, z1Im));
        components.add(new Component(this, "Z2R", -49, z2Re));
        components.add(new Component(this, "Z2I", -49, z2Im));
        components.add(new Component(this, "Q", -49, value));
        return components;
    }

    @Override
    public float[][] getPoints() {
        return new float[][] {{1, 1}, {1, 1}, {1}, {1}};
    }

    /**
     * Summarises the selected design as label/value pairs: topology name, impedances seen from
     * each end, Q and a bandwidth. When there is no design, or only the invalid placeholder, a
     * single no-solution pair is returned; the final pair is appended after either branch.
     */
    @Override
    public ArrayList<StringPair> listElements(boolean unused) {
        ArrayList<StringPair> list = new ArrayList<>();
        StringPair pair;
        // count is 0 before any computeAll, when currentSolution would return null.
        if (this.count > 0) {
            Solution solution = this.currentSolution();
            if (solution.isValid()) {
                list.add(new StringPair(TheApp.loadString(R.string.ImpMatchType), solution.topology.toString()));
                list.add(new StringPair(TheApp.loadString(R.string.ImpMatchZin), this.loadTransform(solution).formatString()));
                list.add(new StringPair(TheApp.loadString(R.string.ImpMatchZout), this.sourceTransform(solution).formatString()));
                double q = solution.q;
                list.add(new StringPair(TheApp.loadString(R.string.ImpMatchQ), UnitFormatter.formatScientific(q)));
                // Bandwidth is frequency / Q; the default design gives 10 MHz / 3 ≈ 3.33 MHz.
                pair = new StringPair(TheApp.loadString(R.string.ImpMatchBand), UnitFormatter.formatHertz(getFrequency() / q));
            } else {
                pair = new StringPair("", TheApp.loadString(R.string.SchNoSolution));
            }
        } else {
            pair = new StringPair("", TheApp.loadString(R.string.SchNoSolution));
        }
        list.add(pair);
        return list;
    }

    /**
     * Returns the drawing matching the selected design's topology; the All placeholder falls back
     * to the highpass shunt drawing.
     */
    @Override
    public ArrayList<Shape> listChildren(boolean unused) {
        Solution solution = this.currentSolution();
        switch (solution.topology) {
            case LowpassSeries: return lowpassSeriesLayout();
            case LowpassShunt: return lowpassShuntLayout();
            case HighpassSeries: return highpassSeriesLayout();
            case HighpassShunt: return highpassShuntLayout();
            case BandpassCapSeries: return bandpassCapSeriesLayout();
            case BandpassCapShunt: return bandpassCapShuntLayout();
            case BandpassIndSeries: return bandpassIndSeriesLayout();
            case BandpassIndShunt: return bandpassIndShuntLayout();
            default: return highpassShuntLayout();
        }
    }

    /**
     * Number of selectable designs, including the placeholder when no real design exists.
     */
    @Override
    public int childCount() {
        return this.count;
    }

    /**
     * Label for a design is its localized topology name; position must be below childCount.
     */
    @Override
    public String labelFor(int position) {
        return this.solutions[position].topology.toString();
    }

    /**
     * Draws the shunt C1 at x 125 beside the source terminals (Z1 labels on the left), then the
     * series L1 from x 150 toward the load (Z2 labels on the right). The junctions mark where C1
     * meets the top wire and the rail at y 0.
     */
    static ArrayList<Shape> lowpassShuntLayout() {
        ArrayList<Shape> shapes = new ArrayList<>();
        shapes.add(new CompositeShape(125, 50, Shape.capacitorVertical, "C1", 10, 0, 10, -40));
        shapes.add(new CompositeShape(150, 150, Shape.inductorHorizontal, "L1", 0, 20, 30, 20));

        shapes.add(new Line(new float[] {0, 125, 125}, new float[] {150, 150, 75}));
        shapes.add(new Line(new float[] {275, 350}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {0, 350}, new float[] {0, 0}));

        shapes.add(new Junction(125, 150));
        shapes.add(new Junction(125, 0));

        shapes.add(new TextLabel("Z1R", 10, 75));
        shapes.add(new TextLabel("Z1I", 10, 50));
        shapes.add(new TextLabel("Z2R", 340, 75, 1));
        shapes.add(new TextLabel("Z2I", 340, 50, 1));
        shapes.add(new TextLabel("Q", 175, -25, 2));

        return shapes;
    }

    /**
     * Draws the series L1 next to the source, then the shunt C1 at x 175 beside the load, the same
     * order loadTransform applies for LowpassSeries.
     */
    private static ArrayList<Shape> lowpassSeriesLayout() {
        ArrayList<Shape> shapes = new ArrayList<>();
        shapes.add(new CompositeShape(175, 50, Shape.capacitorVertical, "C1", 10, 0, 10, -40));
        shapes.add(new CompositeShape(50, 150, Shape.inductorHorizontal, "L1", 0, 20, 40, 20));

        shapes.add(new Line(new float[] {0, 25}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {175, 175, 350}, new float[] {75, 150, 150}));
        shapes.add(new Line(new float[] {0, 350}, new float[] {0, 0}));

        shapes.add(new Junction(175, 150));
        shapes.add(new Junction(175, 0));

        shapes.add(new TextLabel("Z1R", 10, 75));
        shapes.add(new TextLabel("Z1I", 10, 50));
        shapes.add(new TextLabel("Z2R", 340, 75, 1));
        shapes.add(new TextLabel("Z2I", 340, 50, 1));
        shapes.add(new TextLabel("Q", 175, -25, 2));

        return shapes;
    }

    /**
     * Draws the series C1 from the source side and the shunt L1 at x 150. Every layout puts the
     * five text labels at the same coordinates, so only the parts and wires differ.
     */
    private static ArrayList<Shape> highpassSeriesLayout() {
        ArrayList<Shape> shapes = new ArrayList<>();
        shapes.add(new CompositeShape(150, 125, Shape.inductorVertical, "L1", 20, -75, 20, -100));
        shapes.add(new CompositeShape(75, 150, Shape.capacitorHorizontal, "C1", -25, 10, 25, 10));

        shapes.add(new Line(new float[] {0, 50}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {125, 350}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {0, 350}, new float[] {0, 0}));

        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(150, 0));

        shapes.add(new TextLabel("Z1R", 10, 75));
        shapes.add(new TextLabel("Z1I", 10, 50));
        shapes.add(new TextLabel("Z2R", 340, 75, 1));
        shapes.add(new TextLabel("Z2I", 340, 50, 1));
        shapes.add(new TextLabel("Q", 175, -25, 2));

        return shapes;
    }

    /**
     * Draws the shunt L1 at x 125 across the source side, then the series C1 toward the load.
     */
    private static ArrayList<Shape> highpassShuntLayout() {
        ArrayList<Shape> shapes = new ArrayList<>();
        shapes.add(new CompositeShape(125, 125, Shape.inductorVertical, "L1", 20, -75, 20, -100));
        shapes.add(new CompositeShape(150, 150, Shape.capacitorHorizontal, "C1", -25, 10, 25, 10));

        shapes.add(new Line(new float[] {0, 125}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {200, 350}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {0, 350}, new float[] {0, 0}));

        shapes.add(new Junction(125, 150));
        shapes.add(new Junction(125, 0));

        shapes.add(new TextLabel("Z1R", 10, 75));
        shapes.add(new TextLabel("Z1I", 10, 50));
        shapes.add(new TextLabel("Z2R", 340, 75, 1));
        shapes.add(new TextLabel("Z2I", 340, 50, 1));
        shapes.add(new TextLabel("Q", 175, -25, 2));

        return shapes;
    }

    /**
     * Draws the shunt C2 at x 150 on the source side, then the series C1 toward the load.
     */
    static ArrayList<Shape> bandpassCapShuntLayout() {
        ArrayList<Shape> shapes = new ArrayList<>();
        shapes.add(new CompositeShape(175, 150, Shape.capacitorHorizontal, "C1", -25, 10, 25, 10));
        shapes.add(new CompositeShape(150, 50, Shape.capacitorVertical, "C2", 10, 0, 10, -40));

        shapes.add(new Line(new float[] {0, 150, 150}, new float[] {150, 150, 75}));
        shapes.add(new Line(new float[] {225, 350}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {0, 350}, new float[] {0, 0}));

        shapes.add(new Junction(150, 150));
        shapes.add(new Junction(150, 0));

        shapes.add(new TextLabel("Z1R", 10, 75));
        shapes.add(new TextLabel("Z1I", 10, 50));
        shapes.add(new TextLabel("Z2R", 340, 75, 1));
        shapes.add(new TextLabel("Z2I", 340, 50, 1));
        shapes.add(new TextLabel("Q", 175, -25, 2));

        return shapes;
    }

    /**
     * Draws the series C1 from the source side, then the shunt C2 at x 175 beside the load, joined
     * to the top wire by a separate short line.
     */
    private static ArrayList<Shape> bandpassCapSeriesLayout() {
        ArrayList<Shape> shapes = new ArrayList<>();
        shapes.add(new CompositeShape(100, 150, Shape.capacitorHorizontal, "C1", -25, 10, 25, 10));
        shapes.add(new CompositeShape(175, 50, Shape.capacitorVertical, "C2", 10, 0, 10, -40));

        shapes.add(new Line(new float[] {0, 75}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {150, 350}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {175, 175}, new float[] {75, 150}));
        shapes.add(new Line(new float[] {0, 350}, new float[] {0, 0}));

        shapes.add(new Junction(175, 150));
        shapes.add(new Junction(175, 0));

        shapes.add(new TextLabel("Z1R", 10, 75));
        shapes.add(new TextLabel("Z1I", 10, 50));
        shapes.add(new TextLabel("Z2R", 340, 75, 1));
        shapes.add(new TextLabel("Z2I", 340, 50, 1));
        shapes.add(new TextLabel("Q", 175, -25, 2));

        return shapes;
    }

    /**
     * Draws the shunt L2 at x 125 on the source side, then the series L1 from x 150 toward the
     * load.
     */
    private static ArrayList<Shape> bandpassIndShuntLayout() {
        ArrayList<Shape> shapes = new ArrayList<>();
        shapes.add(new CompositeShape(150, 150, Shape.inductorHorizontal, "L1", 0, 20, 40, 20));
        shapes.add(new CompositeShape(125, 125, Shape.inductorVertical, "L2", 20, -75, 20, -100));

        shapes.add(new Line(new float[] {0, 125}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {275, 350}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {0, 350}, new float[] {0, 0}));

        shapes.add(new Junction(125, 150));
        shapes.add(new Junction(125, 0));

        shapes.add(new TextLabel("Z1R", 10, 75));
        shapes.add(new TextLabel("Z1I", 10, 50));
        shapes.add(new TextLabel("Z2R", 340, 75, 1));
        shapes.add(new TextLabel("Z2I", 340, 50, 1));
        shapes.add(new TextLabel("Q", 175, -25, 2));

        return shapes;
    }

    /**
     * Draws the series L1 from the source side, then the shunt L2 at x 175 beside the load.
     */
    private static ArrayList<Shape> bandpassIndSeriesLayout() {
        ArrayList<Shape> shapes = new ArrayList<>();
        shapes.add(new CompositeShape(50, 150, Shape.inductorHorizontal, "L1", 0, 20, 40, 20));
        shapes.add(new CompositeShape(175, 125, Shape.inductorVertical, "L2", 20, -75, 20, -100));

        shapes.add(new Line(new float[] {0, 25}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {175, 350}, new float[] {150, 150}));
        shapes.add(new Line(new float[] {0, 350}, new float[] {0, 0}));

        shapes.add(new Junction(175, 150));
        shapes.add(new Junction(175, 0));

        shapes.add(new TextLabel("Z1R", 10, 75));
        shapes.add(new TextLabel("Z1I", 10, 50));
        shapes.add(new TextLabel("Z2R", 340, 75, 1));
        shapes.add(new TextLabel("Z2I", 340, 50, 1));
        shapes.add(new TextLabel("Q", 175, -25, 2));

        return shapes;
    }

    /**
     * One candidate network: its topology, the exact nominal values from a solver, current values
     * that rounding or setSweep may replace, and the match Q. Primary is always the series part
     * and secondary the shunt part.
     */
    private final static class Solution implements Serializable {

        private final Topology topology;
        private final double primaryNominal;
        private final double secondaryNominal;
        private double primaryValue;
        private double secondaryValue;
        /**
         * Match Q; -1 marks the placeholder built when no design exists.
         */
        private final double q;

        private Solution(Topology t, double q, double v1, double v2) {
            this.topology = t;
            this.q = q;
            this.primaryNominal = v1;
            this.primaryValue = v1;
            this.secondaryNominal = v2;
            this.secondaryValue = v2;
        }

        /**
         * A positive Q marks a usable design. The -1 placeholder fails, and so does a solver
         * result with Q exactly 0.
         */
        private boolean isValid() {
            return this.q > 0;
        }

        /**
         * Compares only the two nominal values, each within a relative 0.0001; topology, current
         * values and Q are ignored.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || Solution.class != object.getClass()) {
                return false;
            } else {
                Solution s = (Solution) object;
                return (Math.abs(s.primaryNominal / this.primaryNominal - 1) < 0.0001) &&
                        (Math.abs(s.secondaryNominal / this.secondaryNominal - 1) < 0.0001);
            }
        }

        /**
         * Rounds each nominal against the list for its part type, l for inductors and c for
         * capacitors, with the same primary/secondary roles as setSweep. Topology All has no
         * branch, so values stay unchanged.
         */
        private void updateValues(double[] c, double[] l) {
            switch (this.topology) {
                case LowpassSeries:
                case LowpassShunt:
                    this.primaryValue = ESeries.roundToNearest(this.primaryNominal, l);
                    this.secondaryValue = ESeries.roundToNearest(this.secondaryNominal, c);
                    break;
                case HighpassSeries:
                case HighpassShunt:
                    this.primaryValue = ESeries.roundToNearest(this.primaryNominal, c);
                    this.secondaryValue = ESeries.roundToNearest(this.secondaryNominal, l);
                    break;
                case BandpassCapSeries:
                case BandpassCapShunt:
                    this.primaryValue = ESeries.roundToNearest(this.primaryNominal, c);
                    this.secondaryValue = ESeries.roundToNearest(this.secondaryNominal, c);
                    break;
                case BandpassIndSeries:
                case BandpassIndShunt:
                    this.primaryValue = ESeries.roundToNearest(this.primaryNominal, l);
                    this.secondaryValue= ESeries.roundToNearest(this.secondaryNominal, l);
                    break;
            }
        }
    }

    /**
     * Choices for the Type property, where All means try every other value. Each constant loads
     * its localized label once when the enum is initialised, and toString returns that label for
     * listElements and labelFor.
     */
    private enum Topology {
        All(R.string.ImpMatchInAll),
        LowpassSeries(R.string.ImpMatchInLPSeries),
        LowpassShunt(R.string.ImpMatchInLPShunt),
        HighpassSeries(R.string.ImpMatchInHPSeries),
        HighpassShunt(R.string.ImpMatchInHPShunt),
        BandpassCapSeries(R.string.ImpMatchInBPCapSeries),
        BandpassCapShunt(R.string.ImpMatchInBPCapShunt),
        BandpassIndSeries(R.string.ImpMatchInBPIndSeries),
        BandpassIndShunt(R.string.ImpMatchInBPIndShunt);

        private final String label;

        Topology(int resource) {
            this.label = TheApp.loadString(resource);
        }

        @Override
        public String toString() {
            return this.label;
        }
    }
}
