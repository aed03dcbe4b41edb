/*
 * Computes normalized filter prototypes: pole positions for Butterworth, Chebyshev, Bessel,
 * Gaussian and linear-phase responses, element sequences from continued-fraction division of
 * polynomials built from those poles, and the pole and zero arrays of two nome-series designs.
 * pole supplies one pole per index, either from a closed form or from the static tables.
 * polynomialCoefs expands the poles and their conjugates into a polynomial. designFilter then uses
 * designNormalized when iSource is not positive, or designPolynomial for a source/load ratio.
 * checkParameters is a separate call that designFilter does not make. The elliptic routines only
 * read their arguments and the only shared state is the immutable tables.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import math.Complex;
import math.RootSolver;
import model.CalcException;
import model.UnitFormatter;

/**
 * Each instance holds one pole as a pair whose real field carries no sign; polynomialCoefs negates
 * it to place the pole at −real ± j·imag, and an imag of zero marks a real pole that adds a single
 * root.
 */
final class EllipticCoefficients {

    /**
     * Degree 1 and 2 entries: pole returns entry degree − 1 whatever poleIdx is, so index 0 is the
     * one real pole of a first-degree filter and index 1 the one complex pair of a second-degree
     * filter.
     */
    private static final EllipticCoefficients[] linearPhase005Low = {
            new EllipticCoefficients(1, +0.0000), new EllipticCoefficients(1.0087, +0.6680)
    };

    /**
     * Row degree − 3 serves degrees 3 to 10 and holds ceil(degree/2) entries; odd-degree rows open
     * with a zero-imag entry, so one real pole plus the pairs give exactly degree roots, e.g.
     * degree 5 gives 1 + 2 + 2 = 5.
     */
    private static final EllipticCoefficients[][] linearPhase005High =
            {{new EllipticCoefficients(1.0459, +0.0000), new EllipticCoefficients(0.8541, +1.0725)},
                    {new EllipticCoefficients(0.9648, +0.4748), new EllipticCoefficients(0.7448, +1.4008)},
                    {new EllipticCoefficients(0.9430, +0.0000), new EllipticCoefficients(0.8915, +0.8733), new EllipticCoefficients(0.6731, +1.7085)},
                    {new EllipticCoefficients(0.8904, +0.4111), new EllipticCoefficients(0.8233, +1.2179), new EllipticCoefficients(0.6152, +1.9810)},
                    {new EllipticCoefficients(0.8615, +0.0000), new EllipticCoefficients(0.8425, +0.7791), new EllipticCoefficients(0.7708, +1.5351), new EllipticCoefficients(0.5727, +2.2456)},
                    {new EllipticCoefficients(0.8195, +0.3711), new EllipticCoefficients(0.7930, +1.1054), new EllipticCoefficients(0.7213, +1.8134), new EllipticCoefficients(0.5341, +2.4761)},
                    {new EllipticCoefficients(0.7938, +0.0000), new EllipticCoefficients(0.7853, +0.7125), new EllipticCoefficients(0.7555, +1.4127), new EllipticCoefficients(0.6849, +2.0854), new EllipticCoefficients(0.5060, +2.7133)},
                    {new EllipticCoefficients(0.7592, +0.3413), new EllipticCoefficients(0.7467, +1.0195), new EllipticCoefficients(0.7159, +1.6836), new EllipticCoefficients(0.6475, +2.3198), new EllipticCoefficients(0.4777, +2.9128)}};

    private static final EllipticCoefficients[] linearPhase05Low = {
            new EllipticCoefficients(1, +0.0000), new EllipticCoefficients(0.8590, +0.6981)
    };

    private static final EllipticCoefficients[][] linearPhase05High =
            {{new EllipticCoefficients(0.8257, +0.0000), new EllipticCoefficients(0.6969, +1.1318)},
                    {new EllipticCoefficients(0.7448, +0.5133), new EllipticCoefficients(0.6037, +1.4983)},
                    {new EllipticCoefficients(0.7056, +0.0000), new EllipticCoefficients(0.6775, +0.9401), new EllipticCoefficients(0.5412, +1.8256)},
                    {new EllipticCoefficients(0.6519, +0.4374), new EllipticCoefficients(0.6167, +1.2963), new EllipticCoefficients(0.4893, +2.0982)},
                    {new EllipticCoefficients(0.6283, +0.0000), new EllipticCoefficients(0.6190, +0.8338), new EllipticCoefficients(0.5816, +1.6453), new EllipticCoefficients(0.4598, +2.3994)},
                    {new EllipticCoefficients(0.5791, +0.3857), new EllipticCoefficients(0.5665, +1.1505), new EllipticCoefficients(0.5303, +1.8914), new EllipticCoefficients(0.4184, +2.5780)},
                    {new EllipticCoefficients(0.5728, +0.0000), new EllipticCoefficients(0.5688, +0.7595), new EllipticCoefficients(0.5545, +1.5089), new EllipticCoefficients(0.5179, +2.2329), new EllipticCoefficients(0.4080, +2.9028)},
                    {new EllipticCoefficients(0.5249, +0.3487), new EllipticCoefficients(0.5193, +1.0429), new EllipticCoefficients(0.5051, +1.7261), new EllipticCoefficients(0.4711, +2.3850), new EllipticCoefficients(0.3708, +2.9940)}};

    private static final EllipticCoefficients[] besselLow = {
            new EllipticCoefficients(1, +0.0000000000), new EllipticCoefficients(1.1016013306, +0.6360098248)
    };

    private static final EllipticCoefficients[][] besselHigh =
            {{new EllipticCoefficients(1.3226757999, +0.0000000000), new EllipticCoefficients(1.0474091610, +0.9992644363)},
                    {new EllipticCoefficients(1.3700678306, +0.4102497175), new EllipticCoefficients(0.9952087644, +1.2571057395)},
                    {new EllipticCoefficients(1.5023162714, +0.0000000000), new EllipticCoefficients(1.3808773259, +0.7179095876), new EllipticCoefficients(0.9576765486, +1.4711243207)},
                    {new EllipticCoefficients(1.5714904036, +0.3208963742), new EllipticCoefficients(1.3818580976, +0.9714718907), new EllipticCoefficients(0.9306565229, +1.6618632689)},
                    {new EllipticCoefficients(1.6843681793, +0.0000000000), new EllipticCoefficients(1.6120387662, +0.5892445069), new EllipticCoefficients(1.3789032168, +1.1915667778), new EllipticCoefficients(0.9098677806, +1.8364513530)},
                    {new EllipticCoefficients(1.7574084004, +0.2728675751), new EllipticCoefficients(1.6369394181, +0.8227956251), new EllipticCoefficients(1.3738412176, +1.3883565759), new EllipticCoefficients(0.8928697188, +1.9983258436)},
                    {new EllipticCoefficients(1.8566005012, +0.0000000000), new EllipticCoefficients(1.8071705350, +0.5123837306), new EllipticCoefficients(1.6523964846, +1.0313895670), new EllipticCoefficients(1.3675883098, +1.5677337122), new EllipticCoefficients(0.8783992762, +2.1498005243)},
                    {new EllipticCoefficients(1.9276196914, +0.241623471), new EllipticCoefficients(1.8421962445, +0.7272575978), new EllipticCoefficients(1.6618102414, +1.2211002186), new EllipticCoefficients(1.3606922784, +1.7335057427), new EllipticCoefficients(0.8657569017, +2.2926048310)}};

    /**
     * For degree 2 this entry has zero imag, so polynomialCoefs collects only one root and returns
     * null; checkParameters rejects Gaussian degrees below 3.
     */
    private static final EllipticCoefficients[] gaussian6dBLow = {
            new EllipticCoefficients(1, +0.0000), new EllipticCoefficients(1.0000, +0.0000)
    };

    private static final EllipticCoefficients[][] gaussian6dBHigh =
            {{new EllipticCoefficients(0.9776, +0.0000), new EllipticCoefficients(0.9622, +1.2214)},
                    {new EllipticCoefficients(0.7940, +0.5029), new EllipticCoefficients(0.6304, +1.5407)},
                    {new EllipticCoefficients(0.6650, +0.0000), new EllipticCoefficients(0.6190, +0.8254), new EllipticCoefficients(0.3559, +1.5688)},
                    {new EllipticCoefficients(0.5433, +0.3431), new EllipticCoefficients(0.4672, +0.9991), new EllipticCoefficients(0.2204, +1.5067)},
                    {new EllipticCoefficients(0.4828, +0.0000), new EllipticCoefficients(0.4580, +0.5932), new EllipticCoefficients(0.3649, +1.1286), new EllipticCoefficients(0.1522, +1.4938)},
                    {new EllipticCoefficients(0.4222, +0.2640), new EllipticCoefficients(0.3833, +0.7716), new EllipticCoefficients(0.2878, +1.2066), new EllipticCoefficients(0.1122, +1.4798)},
                    {new EllipticCoefficients(0.3842, +0.0000), new EllipticCoefficients(0.3700, +0.4704), new EllipticCoefficients(0.3230, +0.9068), new EllipticCoefficients(0.2309, +1.2634), new EllipticCoefficients(0.08604, +1.4740)},
                    {new EllipticCoefficients(0.3384, +0.2101), new EllipticCoefficients(0.3164, +0.6180), new EllipticCoefficients(0.2677, +0.9852), new EllipticCoefficients(0.1849, +1.2745), new EllipticCoefficients(0.06706, +1.4389)}};

    private static final EllipticCoefficients[] gaussian12dBLow = {
            new EllipticCoefficients(1, +0.0000), new EllipticCoefficients(1.0000, +0.0000)
    };

    /**
     * The degree-4 row lists its larger-imag pair first; polynomialCoefs only collects roots, so
     * order within a row changes the order of roots passed on, not which roots they are.
     */
    private static final EllipticCoefficients[][] gaussian12dBHigh =
            {{new EllipticCoefficients(0.9630, +0.0000), new EllipticCoefficients(0.9360, +1.2168)},
                    {new EllipticCoefficients(0.9278, +1.6995), new EllipticCoefficients(0.9192, +0.5560)},
                    {new EllipticCoefficients(0.8131, +0.0000), new EllipticCoefficients(0.8075, +0.9973), new EllipticCoefficients(0.7153, +2.0532)},
                    {new EllipticCoefficients(0.7019, +0.4322), new EllipticCoefficients(0.6667, +1.2931), new EllipticCoefficients(0.4479, +2.1363)},
                    {new EllipticCoefficients(0.6291, +0.0000), new EllipticCoefficients(0.6155, +0.7703), new EllipticCoefficients(0.5486, +1.5156), new EllipticCoefficients(0.2905, +2.1486)},
                    {new EllipticCoefficients(0.5441, +0.3358), new EllipticCoefficients(0.5175, +0.9962), new EllipticCoefficients(0.4328, +1.6100), new EllipticCoefficients(0.1978, +2.0703)},
                    {new EllipticCoefficients(0.5065, +0.0000), new EllipticCoefficients(0.4961, +0.6192), new EllipticCoefficients(0.4568, +1.2145), new EllipticCoefficients(0.3592, +1.7429), new EllipticCoefficients(0.1489, +2.1003)},
                    {new EllipticCoefficients(0.4535, +0.2794), new EllipticCoefficients(0.4352, +0.8289), new EllipticCoefficients(0.3886, +1.3448), new EllipticCoefficients(0.2908, +1.7837), new EllipticCoefficients(0.1136, +2.0599)}};

    /**
     * Output of ellipticPrototype; every array has n + 1 slots indexed 0 to n, and slot n starts
     * from copies of slot n − 1's inputs but is then handled in the other parity class.
     */
    final static class EllipticResult {

        /**
         * Square of (1 − psi·phi)/(psi + phi), or 1 when shunt is 3; even slots of both arrays
         * below were scaled by it.
         */
        final double gain;
        /**
         * Final pole values after inversion; with start = 1, slot 0 holds the reciprocal of gain
         * times the sum of all pole real parts.
         */
        final double[] poleReals;
        /**
         * Receives the converted zeroW array, 1/(w²·p) per slot with p that slot's final pole
         * value; slot 0 stays 0 when no zero was placed there.
         */
        final double[] poleImags;
        /**
         * t/z per slot after the parity elimination, even slots multiplied by gain; slot 0 stays 0
         * when start = 1.
         */
        final double[] zeroFreqs;

        EllipticResult(double gain, double[] poleReals, double[] poleImags, double[] zeroFreqs) {
            this.gain = gain;
            this.poleReals = poleReals;
            this.poleImags = poleImags;
            this.zeroFreqs = zeroFreqs;
        }
    }

    /**
     * Output of ellipticPoles: a scale factor plus four arrays derived from the nome-series
     * products.
     */
    final static class BandCoefficients {

        /**
         * u / ((1 − q0)·4·q0^degree), computed from the nome before the series runs.
         */
        final double scale;
        /**
         * denominatorA is the 2·degree array zaehler, whose slots j and 2·degree − 1 − j are
         * equal; denominatorB is nennerq with degree + 1 slots, all inverted except the last.
         */
        final double[] denominatorA, denominatorB;
        /**
         * numeratorA is zaehlerq, squared zaehler entries times the matching nennerq before
         * inversion; numeratorB is nennerq_ after elimination. Slot degree of both is the copy of
         * slot degree − 1.
         */
        final double[] numeratorA, numeratorB;

        BandCoefficients(double scale, double[] denominatorA, double[] denominatorB, double[] numeratorA, double[] numeratorB) {
            this.scale = scale;
            this.denominatorA = denominatorA;
            this.denominatorB = denominatorB;
            this.numeratorA = numeratorA;
            this.numeratorB = numeratorB;
        }
    }

    /**
     * Stores both parts without checks; every table entry and closed form in pole gives
     * non-negative values for both.
     */
    EllipticCoefficients(double real, double imag) {
        this.real = real;
        this.imag = imag;
    }

    final double real, imag;

    /**
     * Runs a continued-fraction expansion of p over q and returns its order quotients. Both arrays
     * are overwritten: at step i the quotient p[i]/q[i+1] cancels p's leading term, the remainder
     * moves into q and the old q into p, so the next step divides the old divisor by the
     * remainder. Both arrays need order + 1 entries; a zero q[i+1] yields an infinite or NaN
     * quotient.
     */
    private static double[] polynomialDivide(double[] p, double[] q, int order) {
        final double[] result = new double[order];
        double tmp;

        for (int i = 0; i < order; i++) {
            // Example p = [2, 0, 1], q = [0, 1, 0], order 2: result[0] = 2/1 = 2, leaving p = [0,
            // 1, 0] and q = [0, 0, 1]; then result[1] = 1/1 = 1, so the result is [2, 1].
            result[i] = p[i] / q[i + 1];
            for (int j = i; j < order; j++) {
                tmp = p[j] - result[i] * q[j + 1];
                p[j] = q[j];
                q[j] = tmp;
            }
            // The inner loop ends at order − 1 because it reads q[j + 1]; the last slot is swapped
            // separately so p and q exchange roles in every slot.
            tmp = p[order];
            p[order] = q[order];
            q[order] = tmp;
        }
        return result;
    }

    /**
     * Builds the pole and zero data of a degree-n prototype from levels A and epsilon, each put
     * through exp of a fixed positive multiple minus one, then from a nome series. shunt 1 places
     * a zero in slot 0 and adds an angle phi; shunt 3 fixes gain at 1 and replaces r by
     * −nenner[0]; other values leave slot 0 empty. A must exceed epsilon so ge − 1 is positive. n
     * must be at least 2; for n = 1 the first series step indexes slot −1 and throws.
     */
    static EllipticResult ellipticPrototype(int n, double epsilon, double A, int shunt) {
        final int o = n << 1; // 2 * n
        final double ga = Math.exp(A * 0.23025850929940456) - 1.0;
        final double ge = ga / (Math.exp(0.23025850929940456 * epsilon) - 1.0);
        final double b = Math.sqrt(ge) + Math.sqrt(ge - 1.0);
        final double k0 = 9.869604401089358 / (Math.log(b + b) * 2.0);
        final double kp = b / (Math.sqrt(ga) + Math.sqrt(ga + 1.0));
        final double arg = Math.log(kp + Math.sqrt(kp * kp + 1.0)) * k0 / Math.PI;
        // tanW starts as tan(arg) and is refined by factors from the series.
        double tanW = Math.sin(arg) / Math.cos(arg);
        final double tanW2 = tanW * tanW;
        // With ge ≥ 1, b ≥ 1 and log(2b) > 0, so k0 is positive and q0 lies in (0, 1), which makes
        // the series terms shrink.
        final double q0 = Math.exp(-k0);
        // Each of the 2n slots starts at 1 and becomes a product of (1 − q0^k)/(1 + q0^k) factors.
        final double[] nenner = new double[o];
        for (int v = 0; v < o; v++)
            nenner[v] = 1.0;

        // product series in the nome q0, stopped when the terms become negligible
        final int mid = n - 1;
        // qn is q0^v at step v; pos walks down from n − 1 and wraps from 0 to 2n, visiting each
        // slot once per 2n steps. Example n = 2: steps 1 to 4 touch slots 0, 3, 2, 1, and step 4
        // also updates tanW because pos equals n.
        double qn = q0;
        int pos = mid;
        for (int v = 1; v <= 1024; v++) {
            // tanW changes only on steps that feed slot n − 1, the slot overwritten with 0 after
            // the loop.
            if (pos == n) {
                final double r = (1.0 - qn) / (qn + 1.0);
                final double r2 = r * r;
                tanW *= (tanW2 + r2) / (r2 * tanW2 + 1.0);
            }
            nenner[pos - 1] *= (1.0 - qn) / (qn + 1.0);
            qn *= q0;
            // Stops once q0^v falls below 2.5E-19; the 1024 bound ends the loop even if q0 is so
            // close to 1 that this never happens.
            if (qn < 2.5E-19)
                break;
            if (--pos == 0)
                pos = o;
        }
        nenner[mid] = 0.0;
        final int last = o - 1;
        nenner[last] = nenner[last] * nenner[last];
        final int m = n - 2;
        // Pairs slot v with slot 2n − 2 − v; the right side runs first on both old values, so slot
        // v becomes −old[idx]·old[v] and slot idx +old[idx]·old[v]. For n = 3 this pairs 0 with 4
        // and 1 with 3.
        for (int v = 0; v <= m; v++) {
            final double r = nenner[v];
            final int idx = o - v - 2;
            nenner[idx] = -(nenner[v] = -nenner[idx] * r);
        }

        // conjugate pole pairs
        final double[] rePart = new double[n];
        final double[] imPart = new double[n];
        // r is the squared last slot; w2 and r2 feed a root term shared by every complex pole.
        double r = nenner[last];
        final double w2 = tanW * tanW;
        final double r2 = r * r;
        final double root = Math.sqrt(w2 + 1.0 / w2 + r2 + 1.0 / r2);
        // Fills pairs from both ends: for n = 4, v = 0 fills slots 0 and 3 and v = 2 fills slots 1
        // and 2, the mirror slot always getting the negated imaginary part.
        for (int v = 0; v <= m; v += 2) {
            pos = (v + 2) >>> 1;
            final double t = nenner[v];
            final double tw = tanW * t;
            final double s = tw + 1.0 / tw;
            final double tr = t * r;
            final int idx = pos - 1;
            rePart[idx] = nenner[m - v] * (1.0 / tr - tr) / s;
            imPart[idx] = -root / s;
            final int mirror = n - pos;
            rePart[mirror] = rePart[idx];
            imPart[mirror] = -imPart[idx];
        }
        // pos keeps its last loop value; when 2·pos ≠ n (odd n) the middle slot is still empty and
        // gets the real pole −tanW. For n = 3 pos ends at 1 and slot 1 is filled.
        if (pos + pos != n) {
            rePart[pos] = -tanW;
            imPart[pos] = 0.0;
        }

        // shunt 1 sets zm = r and computes a zero for slot 0 too; otherwise zm = −nenner[0] and
        // slot 0 keeps zeros, which later loops read as no zero there.
        final double first = nenner[0];
        double zm = -first;
        int start;
        if (shunt == 1) {
            zm = r;
            start = 0;
        } else
            start = 1;
        if (shunt == 3)
            r = -first;
        final int len = n + 1;
        final double[] zeroSq = new double[len];
        final double[] zeroW = new double[len];
        zeroSq[0] = 0.0;
        // Each zero uses every second nenner slot; zeroSq is stored inside the expression, so
        // zeroW is 1/sqrt of it. Slot n is filled later by copying slot n − 1.
        for (int v = start; v < n; v++) {
            final double t = nenner[v << 1];
            zeroW[v] = Math.sqrt(1.0 / (zeroSq[v] = (t + zm) / (t * r + 1.0)));
        }

        final double[] poleReals = new double[len];
        poleReals[0] = 0.0;
        int sign = 1;
        double phi = 0.0, psi = 0.0;
        // Maps each pole through an expression in zm, r and ratio, then takes a complex square
        // root: mag and re are the modulus and real part of the mapped value, and sqrt((mag ∓
        // re)/2) give the two parts of its root, with the (mag − re) half stored as the real part.
        for (int v = 0; v < n; v++) {
            final double t = nenner[v << 1];
            final double ratio = (w2 + t * t) / (w2 * t * t + 1.0);
            final double im = imPart[v];
            final double den = (zm + zm) * im + 1.0 + zm * zm * ratio;
            final double mag = Math.sqrt((r * r + (r + r) * im + ratio) / den);
            final double re = ((r * zm + 1.0) * im + r + zm * ratio) / den;
            rePart[v] = Math.sqrt((mag - re) * 0.5);
            final double sq = Math.sqrt((mag + re) * 0.5);
            imPart[v] = sq;
            sign = -sign;
            final double pr = rePart[v];
            final double tp = sign * pr / sq;
            // Tangent addition: psi becomes tan(atan psi + atan tp), so after the loop psi is the
            // tangent of the alternating-sign sum of pole angles without calling atan.
            psi = (psi + tp) / (1.0 - psi * tp);
            // Only shunt 1 accumulates phi, from the zero in slot 1 against each pole; otherwise
            // phi stays 0.
            if (shunt == 1) {
                final double z = zeroW[1];
                final double lo = (z - sq) / pr;
                final double hi = (z + sq) / pr;
                final double tz = sign * (hi - lo) / (lo * hi + 1.0);
                phi = (phi + tz) / (1.0 - phi * tz);
            }
            // Slot 0 collects the sum of all pole real parts; when start is 0 the later loop
            // starting at slot 0 overwrites it.
            poleReals[0] += pr;
        }
        // Half-angle step: tan(x/2) = tan x / (sec x + 1), taking the secant as positive.
        if (shunt == 1)
            phi /= Math.sqrt(phi * phi + 1.0) + 1.0;

        // For each zero, sums adds pr/(pr² + (z ∓ im)²) over all poles, and tans chains tangent
        // additions from phi with the sign of im alternating per pole.
        final double[] sums = new double[len];
        final double[] tans = new double[len];
        for (int v = start; v < n; v++) {
            sums[v] = 0.0;
            tans[v] = phi;
            int s = 1;
            for (int w = 0; w < n; w++) {
                final double z = zeroW[v];
                final double im = imPart[w];
                final double dm = z - im;
                final double dp = z + im;
                final double pr = rePart[w];
                final double pr2 = pr * pr;
                sums[v] = sums[v] + (pr / (pr2 + dm * dm) + pr / (pr2 + dp * dp));
                s = -s;
                final double tz = (z - s * im) / pr;
                final double prev = tans[v];
                tans[v] = (prev + tz) / (1.0 - prev * tz);
            }
        }
        // Slot n repeats slot n − 1's inputs; below, slots n − 1 and n fall into different parity
        // classes.
        zeroSq[n] = zeroSq[mid];
        zeroW[n] = zeroW[mid];
        sums[n] = sums[mid];
        tans[n] = tans[mid];

        final double[] zeroFreqs = new double[len];
        zeroFreqs[0] = 0.0;
        final int count = n - start;
        // Replaces tans at slots n − 1, n − 3, … down to start by −1/tan, the tangent of the angle
        // plus a right angle. Example n = 4, start = 1: count = 3, so slots 3 and 1 change.
        for (int v = 1; v <= count; v += 2) {
            final int idx = n - v;
            tans[idx] = -1.0 / tans[idx];
        }
        // Per slot, poleReals = (t² + 1)·sums/(4·zeroSq) − t·z/2 and zeroFreqs = t/z, each from
        // that slot's own tangent, sum and zero.
        for (int v = start; v <= n; v++) {
            final double t = tans[v];
            final double z = zeroW[v];
            poleReals[v] = (t * t + 1.0) * sums[v] / (zeroSq[v] * 4.0) - t * 0.5 * z;
            zeroFreqs[v] = t / z;
        }
        // Elimination inside each parity class: p = 0 handles even slots and p = 1 odd ones; each
        // later slot v is updated against every earlier slot h of its class in order, so h is
        // final when v uses it. ellipticPoles repeats this scheme.
        for (int p = 0; p < 2; p++)
            for (int v = p + 2; v <= n; v += 2)
                for (int h = p; h <= v - 2; h += 2) {
                    final double diff = zeroFreqs[h] - zeroFreqs[v];
                    final double base = poleReals[h];
                    final double f = 1.0 / (diff / ((zeroSq[v] - zeroSq[h]) * base) - 1.0);
                    poleReals[v] = (poleReals[v] - base) * f * f - base * (f + f + 1.0);
                    zeroFreqs[v] = diff * f;
                }

        double gain;
        // (1 − psi·phi)/(psi + phi) is 1/tan of the summed angles of psi and phi; shunt 3 skips it
        // and uses 1.
        if (shunt != 3) {
            final double t = (1.0 - psi * phi) / (psi + phi);
            gain = t * t;
        } else
            gain = 1.0;
        // Even slots are inverted together with gain and their zero frequencies scaled by it; the
        // z != 0 test skips slot 0 when start = 1 left it empty.
        for (int v = 0; v <= n; v += 2) {
            poleReals[v] = 1.0 / (poleReals[v] * gain);
            zeroFreqs[v] = zeroFreqs[v] * gain;
            final double z = zeroW[v];
            if (z != 0.0)
                zeroW[v] = 1.0 / (z * z * poleReals[v]);
        }
        // Odd slots are at least 1, so each has a zero; they are only inverted, without gain.
        for (int v = 1; v <= n; v += 2) {
            poleReals[v] = 1.0 / poleReals[v];
            final double z = zeroW[v];
            zeroW[v] = 1.0 / (z * z * poleReals[v]);
        }

        // zeroW, not imPart, fills the poleImags position.
        return new EllipticResult(gain, poleReals, zeroW, zeroFreqs);
    }

    /**
     * Returns pole poleIdx (1-based, up to ceil(degree/2)) of a degree-degree filter: closed forms
     * for Chebyshev and Butterworth, table lookups otherwise. ripple is read only for Chebyshev.
     * Table types need degree 1 to 10; any response type without its own case uses the Butterworth
     * formula.
     */
    static EllipticCoefficients pole(FilterResponse approximationType, int degree, int poleIdx, double ripple) {

        switch (approximationType) {
            case Chebyshev: {
                double real, imag;
                double alpha, a, a0;

                // For odd degree, index 1 is the real pole sinh(asinh(1/ε)/n) with ε² =
                // 10^(ripple/10) − 1; degree 1 returns 1 without reading ripple.
                boolean odd = degree % 2 != 0;
                if (odd && (poleIdx == 1)) {
                    if (degree == 1)
                        return new EllipticCoefficients(1, +0.0);
                    real = Math.sinh(1.0 / degree * UnitFormatter.asinh(1 / Math.sqrt(Math.pow(10, ripple / 10) - 1)));
                    imag = 0;
                } else {
                    // Maps poleIdx to an odd multiplier a0 that falls to 1 as poleIdx grows.
                    // Example n = 5: poleIdx 2 gives a0 = 2·(3 − 2 + 2) − 3 = 3, alpha = 3π/10;
                    // poleIdx 3 gives a0 = 1.
                    if (odd) {
                        a0 = Math.ceil(degree / 2.0) - poleIdx + 2;
                        a0 = 2 * a0 - 3;
                    } else {
                        // Even case: n = 4, poleIdx 1 gives a0 = 2·(2 − 1 + 1) − 1 = 3 and poleIdx
                        // 2 gives 1.
                        a0 = degree / 2 - poleIdx + 1;
                        a0 = 2 * a0 - 1;
                    }
                    // Standard Chebyshev placement: real part sinh(a)·sin(alpha), imaginary part
                    // cosh(a)·cos(alpha), with a = asinh(1/ε)/n.
                    alpha = Math.PI * a0 / (2 * degree);
                    a = 1.0 / degree * UnitFormatter.asinh(1 / Math.sqrt(Math.pow(10, ripple / 10) - 1));

                    real = Math.sinh(a) * Math.sin(alpha);
                    imag = Math.cosh(a) * Math.cos(alpha);
                }
                return new EllipticCoefficients(real, imag);
            }

            // Table types read row degree − 3, entry poleIdx − 1; degree 1 or 2 reads the low
            // array at degree − 1 and ignores poleIdx.
            case Bessel:
                return (degree < 3)
                        ? besselLow[degree - 1]
                        : besselHigh[degree - 3][poleIdx - 1];

            case Butterworth:
            default: {
                double real, imag;
                boolean odd = degree % 2 != 0;
                if (odd && (poleIdx == 1)) {
                    return new EllipticCoefficients(1, +0.0);
                }
                // Angle θ = (poleIdx − 1)·π/n for odd degree and (poleIdx − 0.5)·π/n for even; the
                // constructor gets cos θ as real and sin θ as imag, a pole on the unit circle.
                // Example n = 3, poleIdx 2: θ = π/3 gives 0.5 and 0.866.
                real = Math.sin((poleIdx - (odd ? 1 : 0.5)) / degree * Math.PI);
                imag = Math.cos((poleIdx - (odd ? 1 : 0.5)) / degree * Math.PI);
                return new EllipticCoefficients(imag, real);
            }

            case Gaussian_6dB:
                return (degree < 3)
                        ? gaussian6dBLow[degree - 1]
                        : gaussian6dBHigh[degree - 3][poleIdx - 1];

            case Gaussian_12dB:
                return (degree < 3)
                        ? gaussian12dBLow[degree - 1]
                        : gaussian12dBHigh[degree - 3][poleIdx - 1];

            case LinearPhase005:
                return (degree < 3)
                        ? linearPhase005Low[degree - 1]
                        : linearPhase005High[degree - 3][poleIdx - 1];

            case LinearPhase05:
                return (degree < 3)
                        ? linearPhase05Low[degree - 1]
                        : linearPhase05High[degree - 3][poleIdx - 1];
        }
    }

    /**
     * Computes BandCoefficients for a given degree from two attenuation figures, using a nome
     * series like ellipticPrototype's with its own slot layout. dampingAtStopBand goes through
     * 10^(x/10) and must be positive so epsilon − 1 is positive; stopFrequencyDamp goes through
     * exp of a fixed multiple.
     */
    static BandCoefficients ellipticPoles(int degree, double dampingAtStopBand, double stopFrequencyDamp) {
        final int degree_2 = degree << 1;
        final double epsilon_s = Math.exp(0.11512925464970228 * stopFrequencyDamp);
        final double epsilon = Math.pow(10, dampingAtStopBand / 10);
        final double alfa = Math.sqrt(epsilon_s - 1) * 2 * Math.sqrt(epsilon_s + 1);
        final double es2 = epsilon_s * epsilon_s;

        // k1 must exceed 1 for u to be positive and q0 = exp(−π/u) to lie in (0, 1); for k1 below
        // 1, q0 exceeds 1 and the series loop runs all 1024 steps.
        final double k1 = Math.sqrt(alfa * Math.sqrt(es2 - epsilon) + epsilon_s * 2 * epsilon_s - epsilon - 1) * 2 / Math.sqrt(epsilon - 1);
        final double u = Math.log(k1) / Math.PI;
        final double q0 = Math.exp(-Math.PI / u);
        // Example degree 2, q0 = 0.01: scale = u / (0.99·4·0.0001) ≈ 2525.25·u.
        final double scale = u / ((1 - q0) * 4 * Math.pow(q0, degree));

        final double k3 = k1 / ((epsilon_s + Math.sqrt(es2 - 1)) * 2);
        final double k4 = Math.log(k3 + Math.sqrt(k3 * k3 + 1)) / (u + u);
        // w0 = tan(k4) becomes the last tangent entry and is refined by the series.
        final double w0 = Math.sin(k4) / Math.cos(k4);

        final double[] tangent = new double[degree];
        // zaehler has 2·degree product slots, each starting at 1.
        final double[] zaehler = new double[degree_2];
        final int last = degree - 1;
        tangent[last] = w0;
        final double w02 = w0 * w0;

        for (int j = 0; j < degree_2; j++)
            zaehler[j] = 1;
        // product series in the nome q0, stopped when the terms become negligible
        double q = q0;
        // p cycles 1 to 2·degree, multiplying slot p − 1 by (1 − q)/(1 + q); after the last slot q
        // advances an extra power for the tangent update, giving a period of 2·degree + 1. Example
        // degree 1: slot 0 gets powers 1, 4, 7, slot 1 gets 2, 5, 8 and the tangent 3, 6, 9.
        for (int j = 1, p = 1; j <= 1024; j++, p++) {
            zaehler[p - 1] *= (1 - q) / (q + 1);
            if (p >= degree_2) {
                q *= q0;
                final double h = (1 - q) / (q + 1);
                final double h2 = h * h;
                tangent[last] = tangent[last] * (w02 + h2) / (h2 * w02 + 1);
                p = 0;
            }
            q *= q0;
            // Ends once q falls below 2.5E-19 or after 1024 steps.
            if (q < 2.5E-19) break;
        }
        // Multiplies slots j and 2·degree − 1 − j and stores the product in both; for degree 2,
        // slots 0 and 3 share one value and slots 1 and 2 another.
        for (int j = 0; j < degree; j++) {
            final double z = zaehler[j];
            final int k = degree_2 - j - 1;
            zaehler[k] = zaehler[j] = z * zaehler[k];
        }

        final double[] nennerq = new double[degree + 1];
        final double[] zaehlerq = new double[degree + 1];
        final double[] nennerq_ = new double[degree + 1];
        // zaehlerq[j] is odd slot 2j + 1 times (1 − z⁴)/z of slot j; nennerq[j] is the refined
        // tangent times slot j.
        for (int j = 0; j < degree; j++) {
            final double z = zaehler[j];
            zaehlerq[j] = zaehler[(j << 1) + 1] * (1 - z * z * z * z) / z;
            nennerq[j] = tangent[last] * z;
        }
        // Seeds the tangent-difference chain with the reciprocal of the last nennerq.
        nennerq_[0] = 1 / nennerq[last];

        final int m = degree - 2;
        // nennerq_[j + 1] = tan(atan nennerq_[j] − atan nennerq[m − j]) by tangent subtraction,
        // walking nennerq backwards; in the same pass tangent fills from index m down to 0 as a
        // running sum from the refined last entry.
        for (int j = 0; j <= m; j++) {
            final double prev = nennerq_[j];
            final int k = m - j;
            final double nk = nennerq[k];
            nennerq_[j + 1] = (prev - nk) / (prev * nk + 1);
            final double nj = nennerq[j];
            tangent[k] = tangent[k + 1] + tangent[last] * zaehlerq[j] / (nj * nj + 1);
        }

        // Order matters: nennerq reads the old nennerq_ and old zaehlerq, ((x² +
        // 1)·tangent/zaehlerq − x/z)/2, before nennerq_ is scaled by z and zaehlerq replaced by
        // z².
        for (int j = 0; j < degree; j++) {
            final double prev = nennerq_[j];
            final double z = zaehler[j];
            nennerq[j] = ((prev * prev + 1) * tangent[j] / zaehlerq[j] - prev / z) * 0.5;
            nennerq_[j] = prev * z;
            zaehlerq[j] = z * z;
        }
        // Slot degree copies slot degree − 1 so each parity class in the elimination has a closing
        // entry.
        nennerq[degree] = nennerq[last];
        nennerq_[degree] = nennerq_[last];
        zaehlerq[degree] = zaehlerq[last];

        // Same parity elimination as in ellipticPrototype; for degree 1 no two same-parity slots
        // exist, so it would change nothing.
        if (degree != 1) for (int p = 0; p < 2; p++) {
            for (int j = p + 2; j <= degree; j += 2)
                for (int h = p; h <= j - 2; h += 2) {
                    final double diff = nennerq_[h] - nennerq_[j];
                    final double base = nennerq[h];
                    final double f = 1 / (diff / ((zaehlerq[j] - zaehlerq[h]) * base) - 1);
                    nennerq[j] = (nennerq[j] - base) * f * f - base * (f + 1 + f);
                    nennerq_[j] = diff * f;
                }
        }

        // zaehlerq is multiplied by the uninverted nennerq before that is inverted; slot degree of
        // both stays as copied.
        for (int j = 0; j < degree; j++) {
            zaehlerq[j] *= nennerq[j];
            nennerq[j] = 1 / nennerq[j];
        }

        return new BandCoefficients(scale, zaehler, nennerq, zaehlerq, nennerq_);
    }

    /**
     * Expands the poles of the chosen response into coefficients through RootSolver.polyFromRoots;
     * callers treat the last entry as the constant term.
     */
    private static double[] polynomialCoefs(FilterResponse approximationType, int degree, double ripple) {

        Complex[] roots = new Complex[degree];
        int found = 0;
        // Collects one pole per index. EllipticCoefficients ones add their conjugate. If the table gives too
        // few roots for the degree, null is returned.
        for (int poleIdx = 1, maxIdx = (int) Math.ceil(degree / 2.0); poleIdx <= maxIdx; poleIdx++) {
            EllipticCoefficients cp = pole(approximationType, degree, poleIdx, ripple);

            // A zero imag adds one root, so odd degrees need exactly one real entry among the
            // ceil(degree/2) indices. Example degree 3: index 1 adds one real root and index 2 a
            // pair, 3 in all.
            roots[found++] = new Complex(-cp.real, +cp.imag);
            if (cp.imag != 0)
                roots[found++] = new Complex(-cp.real, -cp.imag);
        }

        return (found == degree)
                ? RootSolver.polyFromRoots(roots, degree)
                : null;
    }

    /**
     * Returns 1/sqrt(v + sqrt(v² + 1)) with v = 1 − 1/(2w²). Example w = 1: v = 0.5, sqrt(1.25) =
     * 1.118, result 1/sqrt(1.618) ≈ 0.786. w = 0 yields NaN.
     */
    static double squareRootRatio(double w) {
        final double w$2 = w * w;
        final double v = 1 - 1 / (w$2 + w$2);
        return 1 / Math.sqrt(v + Math.sqrt(v * v + 1));
    }

    /**
     * A non-positive iSource selects the normalized design; otherwise the source/load ratio goes
     * to designPolynomial against 1.0, inverted for series layouts (shunt false).
     */
    static double[] designFilter(FilterResponse approximationType, final int degree, final double ripple, final double iSource, final double iLoad, boolean shunt) {

        if (iSource <= 0.) {
            return EllipticCoefficients.designNormalized(approximationType, degree, ripple);
        }
        final double[] result;
        final double ratio = shunt ? iSource / iLoad : iLoad / iSource;

        result = EllipticCoefficients.designPolynomial(approximationType, degree, ripple, 1.0, ratio);

        // Only odd degrees are reversed, under the two combinations checkParameters rejects for
        // even degrees: shunt with iSource < iLoad and series with iSource > iLoad.
        if ((degree & 1) != 0) {
            if (shunt) {
                if (iSource < iLoad) EllipticCoefficients.reverseRange(result, 0, result.length);
            } else if (iSource > iLoad) EllipticCoefficients.reverseRange(result, 0, result.length);
        }

        return result;
    }

    /**
     * Builds V from the poles, forms V(s)·V(−s), lowers its constant by a termination term, keeps
     * half of its roots to build P, and expands (V + P)/(V − P) into degree continued-fraction
     * quotients. Failed root finding or an unpaired complex root returns degree entries of −1.
     */
    private static double[] designPolynomial(FilterResponse approximationType, int degree, double ripple, double num, double ratio) {
        // designFilter passes num = 1.0, so this fires only for ratio 1.
        if (approximationType == FilterResponse.Chebyshev && (degree & 1) == 0 && num == ratio) {
            // special case for even Chebyshev with equal ratios
            final double[] result = new double[degree];
            for (int i = 0; i < degree; i++)
                result[i] = -1;

            return result;
        }
        double[] coefV = EllipticCoefficients.polynomialCoefs(approximationType, degree, ripple);
        double r;
        // make polynomial Uq
        final double[] coefU = new double[coefV.length];
        // Negates every second coefficient counting back from the constant term, i.e. the odd
        // powers, turning V(s) into V(−s).
        for (int i = coefV.length - 2; i >= 0; i -= 2)
            coefU[i] = -coefV[i];
        for (int i = coefV.length - 1; i >= 0; i -= 2)
            coefU[i] = coefV[i];
        // make polynomial Vq*Uq
        double[] coefQ = RootSolver.multiply(coefV, coefU);
        // In V(s)·V(−s) the odd powers cancel; rounding leaves residues, so any coefficient below
        // 1e-6 in magnitude is set to 0 in both copies.
        double[] coefQ$2 = new double[coefQ.length];
        for (int i = 0; i < coefQ.length; i++) {
            if (Math.abs(coefQ[i]) < 1e-6) coefQ[i] = 0;
            coefQ$2[i] = coefQ[i];
        }
        // subtract the termination term from the constant coefficient
        r = ratio / (ratio + num);
        // With num = 1: ratio = 1 gives r = 0.5 and subtracts 4·0.25/1 = 1; ratio = 2 subtracts
        // 4·(2/3)²/2 ≈ 0.889.
        coefQ$2[coefQ.length - 1] -= 4 * num * r * r / ratio;

        // get roots of this polynomial
        Complex[] roots = new Complex[coefQ.length - 1];
        // findRoots signals failure by a non-zero return.
        if (RootSolver.findRoots(coefQ$2, roots) != 0) return EllipticCoefficients.negativeOnes(degree);

        // The selection below takes roots from the front of the sorted array and expects each
        // complex root to be followed by its conjugate.
        RootSolver.sortRoots(roots, 0, roots.length);

        // Q has twice V's degree with roots in ± pairs, so half of its roots rebuild a polynomial
        // of V's degree.
        Complex[] newRoots = new Complex[coefQ.length >>> 1];

        int newIdx = 0, rootCount, zeroCount = 0;

        for (int i = 0; i < roots.length; i++) if (roots[i].im == 0.0) zeroCount++;

        // One of each ± pair of real roots and one conjugate pair from each four complex roots.
        // Example degree 3 with 2 real and 4 complex roots: rootCount = 4/4 + 2/2 = 2 picks, one
        // real root and one pair.
        rootCount = ((roots.length - zeroCount) >>> 2) + (zeroCount >>> 1);
        for (int i = 0, rootIdx = 0; i < rootCount; i++) {
            final Complex root = roots[rootIdx++];
            if (root.im == 0.0) {
                newRoots[newIdx++] = root;
            } else {
                newRoots[newIdx++] = root;
                newRoots[newIdx++] = roots[rootIdx++];

                // A neighbour that is not the conjugate within 1e-6 in both parts ends the design
                // with −1 entries.
                if (Math.abs(newRoots[newIdx - 2].re - newRoots[newIdx - 1].re) > 1e-6
                        || Math.abs(newRoots[newIdx - 2].im + newRoots[newIdx - 1].im) > 1e-6)
                    return EllipticCoefficients.negativeOnes(degree);
            }
        }

        // make polynomial Pq from these roots
        double[] coefP = RootSolver.polyFromRoots(newRoots, newIdx);
        // extend to the length of Vq
        if (coefP.length < coefV.length) {
            // coefP is right-aligned into a zero array so its constant term lines up with V's last
            // entry.
            final double[] newCoeffs = new double[coefV.length];
            System.arraycopy(coefP, 0, newCoeffs, newCoeffs.length - coefP.length, coefP.length);
            coefP = newCoeffs;
        }
        // scale to the leading coefficient of Vq
        for (int i = coefP.length; --i >= 0; ) coefP[i] *= coefV[0] / coefP[0];

        // make polynomials Vq+Pq and Vq-Pq
        final double[] coefRoot1 = new double[coefP.length];
        // polynomialDivide consumes and overwrites both arrays.
        final double[] coefRoot2 = new double[coefV.length];
        for (int i = 0; i < coefRoot1.length; i++) {
            coefRoot1[i] = coefV[i] + coefP[i];
            coefRoot2[i] = coefV[i] - coefP[i];
        }
        // now we divide these polynomials to get the final polynomial Tq
        return EllipticCoefficients.polynomialDivide(coefRoot1, coefRoot2, degree);
    }

    /**
     * Splits V into coefficients at alternate indices, expands their ratio into degree
     * continued-fraction quotients, then reverses the quotient order.
     */
    private static double[] designNormalized(FilterResponse approximationType, int degree, double ripple) {
        double[] coefV = EllipticCoefficients.polynomialCoefs(approximationType, degree, ripple);
        double[] coefEvn = new double[coefV.length];
        double[] coefOdd = new double[coefV.length];
        double[] coefQ;

        // split original polynomial Vq into the odd and even polynomials
        for (int i = degree; i >= 0; i -= 2)
            coefEvn[i] = coefV[i];
        // The part holding index 0, V's leading coefficient, is always the dividend: coefOdd for
        // odd degree, coefEvn for even, so polynomialDivide's first step p[0]/q[1] divides two
        // leading terms. Example degree 3: coefEvn holds indices 3 and 1, coefOdd 2 and 0.
        for (int i = degree - 1; i >= 0; i -= 2)
            coefOdd[i] = coefV[i];

        // we divide these arrays to get the final polynomial Tq
        if ((degree & 1) != 0) coefQ = EllipticCoefficients.polynomialDivide(coefOdd, coefEvn, degree);
        else coefQ = EllipticCoefficients.polynomialDivide(coefEvn, coefOdd, degree);

        // reverse the coefficient order
        EllipticCoefficients.reverseRange(coefQ, 0, coefQ.length);

        return coefQ;
    }

    /**
     * Failure result of designPolynomial: size entries, each −1.
     */
    private static double[] negativeOnes(int size) {
        final double[] result = new double[size];
        for (int i = 0; i < size; i++)
            result[i] = -1;

        return result;
    }

    /**
     * Reverses array[startIdx, endIdx) in place; endIdx is exclusive because it is decremented
     * before the first swap, and ranges of 0 or 1 elements stay unchanged.
     */
    private static void reverseRange(double[] array, int startIdx, int endIdx) {
        for (double tmp; --endIdx > startIdx; ++startIdx) {
            tmp = array[endIdx];
            array[endIdx] = array[startIdx];
            array[startIdx] = tmp;
        }
    }

    /**
     * Throws CalcException with a localized message for combinations the design code does not
     * serve; returns normally otherwise.
     */
    static void checkParameters(FilterResponse approximationType, int degree, double iSource, double iLoad, boolean shunt) throws CalcException {
        boolean castException = false;
        switch (approximationType) {
            case Butterworth:
            case Chebyshev:
                // any degree is valid
                break;

            case Bessel:
            case LinearPhase005:
            case LinearPhase05:
                // degree <= 1 is unsupported
                if (degree <= 1) castException = true;
                break;

            // With iSource ≤ 0 the Gaussian types get no upper degree bound here.
            case Gaussian_6dB:
            case Gaussian_12dB:
                // degree <= 2 is unsupported, degree >= 10 too when iSource > 0
                if (degree <= 2)
                    castException = true;
                else if (iSource <= 0)
                    ;
                else if (degree >= 10)
                    castException = true;
                break;

            // Any response type without a case, including those pole sends to its Butterworth
            // formula, is rejected.
            default:
                castException = true;
        }
        if (castException)
            throw new CalcException(TheApp.loadString(R.string.FltExOrderUnsupported));

        // Even degrees with unequal terminations pass only as shunt with iSource > iLoad or series
        // with iSource < iLoad; equal values skip the check.
        if (iSource != iLoad && (degree & 1) == 0) {
            if (iSource < iLoad && shunt)
                throw new CalcException(TheApp.loadString(R.string.FltExUnequalImpEvenShunt));
            else if (iSource > iLoad && !shunt)
                throw new CalcException(TheApp.loadString(R.string.FltExUnequalImpEvenSeries));
        }
    }

    /**
     * A real pole returns its real field as is, sign included; otherwise the modulus. Example
     * (0.5, 0.866) gives 1.0.
     */
    final double magnitude() {
        if (imag == 0) return real;
        return Math.sqrt(real * real + imag * imag);
    }

    /**
     * Modulus over twice the real part: (0.5, 0.866) gives 1.0/1.0 = 1.0 and a real pole (1, 0)
     * gives 0.5; real = 0 divides by zero.
     */
    final double qFactor() {
        return Math.sqrt(real * real + imag * imag) / (real + real);
    }
}
