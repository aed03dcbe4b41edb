/*
 * Shared base for filter stage models. It turns a stage's frequency, Q and gain into display
 * labels, and it supplies static numeric kernels that subclasses call to fill plots. The
 * frequency-domain kernels evaluate a complex response or a magnitude curve at ω = 2π·f for each
 * entry of a frequency array. The time-domain kernels sample step or impulse shapes on a uniform
 * grid that runs from start toward stop. Many time-domain kernels pick one of three closed forms
 * from the sign of a discriminant, and the third-order and convolved kernels build on those
 * second-order ones. mapValues keeps the linear gain and dB gain fields in step, and subclasses
 * supply computePeakQ and nominalGain.
 */
package app.filter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import math.Complex;
import math.RootFinder;
import math.RootSolver;
import model.CircuitElement;
import model.UnitFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for filter model stages.
 */
abstract class FilterStage extends CircuitElement implements FilterModel {

    /**
     * Passes the stage kind and stage index to CircuitElement; toString later reads them back as
     * kind and stage.
     */
    FilterStage(Enum type, int stage) {
        super(type, stage);
    }

    /**
     * Shows the lower −3 dB frequency as freq divided by q3dBFactor(q). For freq 1000 and q = 1
     * the factor is about 1.272, giving about 786 Hz. A q of zero or less shows the unstable text
     * instead of a frequency.
     */
    final String lowFreq3dBLabel(double freq, double q) {
        return q > 0 ? TheApp.formatString(R.string.FltSchFreq3dB1, UnitFormatter.formatHertz(freq / q3dBFactor(q)))
            : TheApp.loadString(R.string.SchUnstable);
    }

    /**
     * Mirror of lowFreq3dBLabel that multiplies by the factor instead, so freq 1000 and q = 1 give
     * about 1272 Hz. A q of zero or less again shows the unstable text.
     */
    final String highFreq3dBLabel(double freq, double q) {
        return q > 0 ? TheApp.formatString(R.string.FltSchFreq3dB1, UnitFormatter.formatHertz(freq * q3dBFactor(q)))
            : TheApp.loadString(R.string.SchUnstable);
    }

    final String cutoffFreqLabel(double freq) {
        return TheApp.formatString(R.string.FltSchCutoffFreq1, UnitFormatter.formatHertz(freq));
    }

    /**
     * A non-positive q is shown as unstable rather than as a number, which matches the two 3 dB
     * labels.
     */
    final String qLabel(double q) {
        return q > 0 ? TheApp.formatString(R.string.FltSchQ1, UnitFormatter.formatScientific(q))
            : TheApp.loadString(R.string.SchUnstable);
    }

    /**
     * Shows the gain twice, once as a plain ratio and once converted to dB through voltageToDb.
     */
    final String gainLabel(double gain) {
        return TheApp.formatString(R.string.FltSchGain2, UnitFormatter.formatScientific(gain),
            UnitFormatter.formatDb(UnitFormatter.voltageToDb(gain)));
    }

    final String centerFreqLabel(double freq) {
        return TheApp.formatString(R.string.FltSchCenterFreq1, UnitFormatter.formatHertz(freq));
    }

    @Override
    public final double getNominalValue() {
        double q = computePeakQ();
        return q > 0 ? q : 1000;
    }

    /**
     * Subclasses report their peak Q here; getNominalValue treats a value of zero or less as
     * unusable.
     */
    abstract double computePeakQ();
    abstract double nominalGain();

    /**
     * For each frequency, the numerator (gain, 0) is divided by the pair (1, ω·τ), where ω = 2π·f.
     * At f = 0 the second argument is 0.
     */
    static Complex[] delayFactors(double[] frequencies, double gain, double tau) {
        int count = frequencies.length;
        Complex[] delays = new Complex[count];
        for (int i = 0; i < count; i++) {
            delays[i] = new Complex(gain, 0).divide(1, frequencies[i] * 2.0 * Math.PI * tau);
        }
        return delays;
    }

    /**
     * Samples gain·e^(−t/τ). The step is (stop − start)/count, so the last sample falls one step
     * short of stop; for example start 0, stop 1 and count 4 give t = 0, 0.25, 0.5 and 0.75. A
     * count of 0 yields an empty array, and a negative count throws NegativeArraySizeException.
     */
    static MutableValue[] expDecayPoints(double start, double stop, int count, double gain, double tau) {
        MutableValue[] points = new MutableValue[count];
        double step = (stop - start) / count;
        double t = start;
        for (int i = 0; i < count; i++) {
            points[i] = new MutableValue(t, gain * Math.exp(t / -tau));
            t += step;
        }
        return points;
    }

    /**
     * Uses the same time grid as expDecayPoints but samples gain·(1 − e^(−t/τ)), so the curve
     * starts at 0 when t = 0 and approaches gain.
     */
    static MutableValue[] expRisePoints(double start, double stop, int count, double gain, double tau) {
        MutableValue[] points = new MutableValue[count];
        double step = (stop - start) / count;
        double t = start;
        for (int i = 0; i < count; i++) {
            points[i] = new MutableValue(t, (1.0 - Math.exp(t / -tau)) * gain);
            t += step;
        }
        return points;
    }

    /**
     * With a = 0.5/zeta, returns 100·exp(−π·a/√(1 − a²)). For example zeta = 1 gives a = 0.5 and
     * about 16.3. At zeta = 0.5 the square root is 0, the exponent is −∞ and the result is 0.
     * Below 0.5 the square root is NaN, so the result is NaN.
     */
    static double percentOvershoot(double zeta) {
        double a = 0.5 / zeta;
        return 100.0 * Math.exp(a * -Math.PI / Math.sqrt(1 - a * a));
    }

    /**
     * Returns √(1 − 1/(2·zeta²)). For zeta = 1 this is about 0.707. At zeta = 1/√2 it is 0, and
     * any smaller zeta gives NaN.
     */
    static double resonantFreqRatio(double zeta) {
        return Math.sqrt(1 - 1.0 / (2 * zeta * zeta));
    }

    /**
     * Folds zeta, a and b into fixed coefficients once, outside the loop. Each frequency then
     * evaluates, by Horner's rule in r², the numerator zeta·a·r⁴ + b0·r² + b over the denominator
     * zeta²·r⁶ + b1·r⁴ + b2·r² + 1. At f = 0 the result is b.
     */
    static double[] biquadMagnitude(double[] freqs, double zeta, double a, double b) {
        double zetaA = a * zeta;
        double zetaSq = zeta * zeta;
        double b0 = b * a - zeta - zeta - zeta;
        double b1 = a * a - (b + b) * zeta;
        double b2 = b * b - a - a;

        int count = freqs.length;
        double[] result = new double[count];
        for (int i = 0; i < count; i++) {
            double r = 2.0 * Math.PI * freqs[i];
            double r2 = r * r;
            result[i] = ((zetaA * r2 + b0) * r2 + b) / (((zetaSq * r2 + b1) * r2 + b2) * r2 + 1.0);
        }
        return result;
    }

    /**
     * Samples a second-order shape plus a first-order term c3·e^(−t/d), since tau = −d. The
     * parameter e is the linear coefficient and f the quadratic one. The discriminant s = 4f − e²
     * selects the closed form: for example e = 2 and f = 1 give s = 0, while e = 3 and f = 1 give
     * s = −5. The coefficients c1 to c3 divide by k = f − d·e + d², so a k of 0 yields infinite or
     * NaN samples.
     */
    static MutableValue[] secondOrderResponsePoints(double start, double stop, int count,
                                                 double gain, double d, double e, double f) {
        MutableValue[] points = new MutableValue[count];
        double s = 4.0 * f - e * e;
        double k = f - d * e + d * d;
        double c1 = (e - d) * d / k;
        double c2 = e * c1 - 2.0 * d * f / k;
        double c3 = f / k;
        // sigma = −e/(2f) is the decay rate shared by all three branches.
        double sigma = e / (-2.0 * f);
        double tau = -d;
        double step, t;
        // The exact comparison with 0.0 means the repeated-root form is used only when s is
        // exactly zero; values near zero take one of the other two branches.
        if (s == 0.0) {
            double a = c2 / (2.0 * f);
            step = (stop - start) / count;
            t = start;
            for (int i = 0; i < count; i++) {
                double ex = a * t - c1;
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * ex + c3 * Math.exp(t / tau)));
                t += step;
            }
            return points;
        }
        // For nonzero s, b = √|s|/(2f) sets the rate inside sinh and cosh when s < 0, or inside
        // sin and cos when s > 0.
        double sqrtS = Math.sqrt(Math.abs(s));
        double b = sqrtS / (2.0 * f);
        if (s < 0.0) {
            step = (stop - start) / count;
            t = start;
            for (int i = 0; i < count; i++) {
                double ex = (c2 / sqrtS) * Math.sinh(b * t) - c1 * Math.cosh(b * t);
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * ex + c3 * Math.exp(t / tau)));
                t += step;
            }
        } else {
            step = (stop - start) / count;
            t = start;
            for (int i = 0; i < count; i++) {
                double ex = (c2 / sqrtS) * Math.sin(b * t) - c1 * Math.cos(b * t);
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * ex + c3 * Math.exp(t / tau)));
                t += step;
            }
        }

        return points;
    }

    /**
     * The numerator is (0, f1·dj) and the divide arguments are (1 − ω²·f3, g·ω + dj), where dj =
     * −f2·ω³. At f = 0 the numerator is zero.
     */
    static Complex[] secondOrderComplexResponse(double[] freqs, double f1, double f2, double f3, double g) {
        int count = freqs.length;
        Complex[] responses = new Complex[count];
        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            double f2f = f * f;
            double dj = -f2 * f * f2f;
            responses[i] = new Complex(0, f1 * dj).divide(1 - f2f * f3, g * f + dj);
        }
        return responses;
    }

    /**
     * Converts a time delay to phase in degrees at one frequency: 1000 Hz with a 0.25 ms delay
     * gives 90.
     */
    static double phaseDegrees(double freq, double delay) {
        return freq * 360.0 * delay;
    }

    /**
     * Returns an array of zeros with the same length as freqs.
     */
    static double[] zeroVector(double[] freqs) {
        int count = freqs.length;
        double[] zero = new double[count];
        for (int i = 0; i < count; i++) zero[i] = 0;
        return zero;
    }

    /**
     * Returns the expected plotted dB level at the passband edge. For Chebyshev stages with more
     * than one pole, an odd pole count gives the peak minus the ripple and an even pole count
     * gives the peak itself. Every other case, including a single pole, gives the peak minus 3 dB.
     */
    static double ripplePeakDb(int poleCount, double gain, FilterResponse type, double rippleDb) {
        double peak = UnitFormatter.voltageToDb(gain);
        return poleCount > 1 && type == FilterResponse.Chebyshev ? (
            (poleCount & 1) != 0 ? peak - rippleDb : peak
        ) : peak - 3;
    }

    /**
     * About 0.7071.
     */
    static final double INV_SQRT2 = 1.0 / Math.sqrt(2.0);

    /**
     * Every slot holds the same Complex object, so the array does not contain independent
     * instances.
     */
    static Complex[] unitComplexArray(double[] freqs) {
        int count = freqs.length;
        Complex[] array = new Complex[count];
        Complex one = new Complex(1, 0);
        for (int i = 0; i < count; i++) array[i] = one;
        return array;
    }

    /**
     * Uses the same grid as the other samplers with every value 0, for stages that have no time
     * response to draw.
     */
    static MutableValue[] zeroPoints(double start, double stop, int count) {
        MutableValue[] points = new MutableValue[count];
        double step = (stop - start) / count;
        double t  = start;
        for (int i = 0; i < count; i++) {
            points[i] = new MutableValue(t, 0);
            t += step;
        }
        return points;
    }

    /**
     * Reduces the three cubic coefficients c1, c2 and c3 to a second-order part and a first-order
     * part through a closed-form cubic root, then delegates to secondOrderResponsePoints. That
     * call receives the real root term as d, ζ as e and ω0 as f. When q < 0, or when n = 0 makes d
     * zero, the closed form does not apply, and a flat line at gain is returned instead.
     */
    static MutableValue[] thirdOrderStepPoints(double start, double stop, int count,
                                            double gain, double c1, double c2, double c3) {
        double c3sq = c3 * c3;
        double c2sq = c2 * c2;
        double n = c2sq * 9.0 - c3sq * 6.0 * c2 + c3sq * c3sq;
        double nineC1 = c1 * 9.0;
        double twoC3 = c3 + c3;
        double q = (nineC1 * 3.0 * c1 + ((c3sq + c3sq) * c1 - c2 * nineC1) * twoC3
            + (c2sq + c2sq) * (c2 + c2) - c3sq * c2sq) * 3.0;
        if (q >= 0.0) {
            double sqrtQ = Math.sqrt(q);
            double b1 = c3 * c2;
            double b2 = (c1 * 3.0 - b1) * 9.0 + c3sq * twoC3;
            double qt = sqrtQ * 3.0;
            double b3 = qt + b2;
            // Math.pow returns NaN for a negative base with these fractional exponents, so a
            // negative b3 produces NaN samples rather than the constant fallback.
            double m = Math.pow(b3, 1 / 3.0);
            double m2 = Math.pow(b3, 2 / 3.0);
            double d = 12.0 * n;
            if (d != 0.0) {
                double s1 = qt - b2;
                double ζ = (m2 * s1 * Math.pow(2.0, 1 / 3.0) + (8.0 * c3 - Math.pow(2.0, 5 / 3.0) * m) * n) / d;
                double r1 = sqrtQ - nineC1;
                double ω0 = (m * (r1 + b1) * (3.0 * c2 - c3sq) * Math.pow(4.0, 1 / 3.0)
                    + m2 * Math.pow(2.0, 1 / 3.0) * (c3 * r1 + c2sq * 6.0 - c3sq * c2) + c2 * 4.0 * n) / d;
                return secondOrderResponsePoints(start, stop, count, gain,
                    ((Math.pow(4.0, 1 / 3.0) * Math.pow(b3, 1 / 3.0) + twoC3) * 2.0 * n
                    - Math.pow(b3, 2 / 3.0) * Math.pow(2.0, 1 / 3.0) * s1) / d, ζ, ω0);
            }
        }
        return constantPoints(start, stop, count, gain);
    }

    /**
     * Produces a horizontal line at value on the same grid as the other samplers.
     */
    private static MutableValue[] constantPoints(double start, double stop, int count, double value) {
        MutableValue[] points = new MutableValue[count];
        double step = (stop - start) / count;
        double t = start;
        for (int i = 0; i < count; i++) {
            points[i] = new MutableValue(t, value);
            t += step;
        }
        return points;
    }

    /**
     * High-pass counterpart of secondOrderResponsePoints. It uses the same discriminant s and the
     * same sigma and b, but different c1 to c3, subtracts the first-order term and adds 1. Each
     * sample is therefore gain·(decaying part − c3·e^(−t/d) + 1).
     */
    static MutableValue[] secondOrderHighPassPoints(double start, double stop, int count,
                                                 double gain, double d, double e, double f) {
        MutableValue[] points = new MutableValue[count];
        double s = 4.0 * f - e * e;
        double de = d * e;
        double k = f - de + d * d;
        double c1 = (f - de) / k;
        double c2 = e * c1 - ((e + d) * f - de * e) * 2.0 / k;
        double c3 = d * d / k;
        double sigma = e / (-2.0 * f);
        double tau = -d;
        double step, t;
        if (s == 0.0) {
            double a = c2 / (2.0 * f);
            step = (stop - start) / count;
            t = start;
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * (a * t - c1) - c3 * Math.exp(t / tau) + 1.0));
                t += step;
            }
            return points;
        }
        double sqrtS = Math.sqrt(Math.abs(s));
        double b = sqrtS / (2.0 * f);
        if (s < 0.0) {
            step = (stop - start) / count;
            t  = start;
            for (int i = 0; i < count; i++) {
                double ex = (c2 / sqrtS) * Math.sinh(b * t) - c1 * Math.cosh(b * t);
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * ex - c3 * Math.exp(t / tau) + 1.0));
                t += step;
            }
        } else {
            step = (stop - start) / count;
            t  = start;
            for (int i = 0; i < count; i++) {
                double ex = (c2 / sqrtS) * Math.sin(b * t) - c1 * Math.cos(b * t);
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * ex - c3 * Math.exp(t / tau) + 1.0));
                t += step;
            }
        }
        return points;
    }

    /**
     * The numerator is (f1, 0) and the divide arguments are (1 − f3·ω², ω·(g − f2·ω²)). At f = 0
     * the second argument is 0.
     */
    static Complex[] secondOrderBandComplex(double[] freqs, double f1, double f2, double f3, double g) {
        int count = freqs.length;
        Complex[] responses = new Complex[count];
        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            double f2f = f * f;
            responses[i] = new Complex(f1, 0).divide(1 - f3 * f2f, f * (g - f2f * f2));
        }
        return responses;
    }

    /**
     * Same cubic reduction as thirdOrderStepPoints. The difference is that the resulting
     * parameters go to secondOrderHighPassPoints, and q < 0 or a zero d again falls back to
     * constantPoints at gain.
     */
    static MutableValue[] thirdOrderHighPassPoints(double start, double stop, int count,
                                                double gain, double c1, double c2, double c3) {
        double c3sq = c3 * c3;
        double c2sq = c2 * c2;
        double n = c2sq * 9.0 - c3sq * 6.0 * c2 + c3sq * c3sq;
        double nineC1 = c1 * 9.0;
        double twoC3 = c3 + c3;
        double q = (nineC1 * 3.0 * c1 + ((c3sq + c3sq) * c1 - c2 * nineC1) * twoC3
            + (c2sq + c2sq) * (c2 + c2) - c3sq * c2sq) * 3.0;
        if (q >= 0.0) {
            double sqrtQ = Math.sqrt(q);
            double b1 = c3 * c2;
            double b2 = (c1 * 3.0 - b1) * 9.0 + c3sq * twoC3;
            double qt = sqrtQ * 3.0;
            double b3 = qt + b2;
            double m = Math.pow(b3, 1 / 3.0);
            double m2 = Math.pow(b3, 2 / 3.0);
            double d = 12.0 * n;
            if (d != 0.0) {
                double s1 = qt - b2;
                double ζ = (m2 * s1 * Math.pow(2.0, 1 / 3.0) + (8.0 * c3 - Math.pow(2.0, 5 / 3.0) * m) * n) / d;
                double r1 = sqrtQ - nineC1;
                double ω0 = (m * (r1 + b1) * (3.0 * c2 - c3sq) * Math.pow(4.0, 1 / 3.0)
                    + m2 * Math.pow(2.0, 1 / 3.0) * (c3 * r1 + c2sq * 6.0 - c3sq * c2) + c2 * 4.0 * n) / d;
                return secondOrderHighPassPoints(start, stop, count, gain,
                    ((Math.pow(4.0, 1 / 3.0) * Math.pow(b3, 1 / 3.0) + twoC3) * 2.0 * n
                    - Math.pow(b3, 2 / 3.0) * Math.pow(2.0, 1 / 3.0) * s1) / d, ζ, ω0);
            }
        }
        return constantPoints(start, stop, count, gain);
    }

    /**
     * For base = 1 − ω²·f3, the numerator is f1·(base, ω·f2) and the divide arguments are (base,
     * ω·small).
     */
    static Complex[] lowPassComplexResponse(double[] freqs, double f1, double f2, double f3, double small) {
        int count = freqs.length;
        Complex[] responses = new Complex[count];
        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            double base = 1 - f * f * f3;
            responses[i] = new Complex(f1 * base, f1 * f * f2).divide(base, f * small);
        }
        return responses;
    }

    /**
     * Here g is the linear coefficient and f the quadratic one, so s = 4f − g². Each branch adds 1
     * to a decaying term that is zero at t = 0, so every branch starts at gain. The coefficient (e
     * − g) sets how far the curve swings from that level.
     */
    static MutableValue[] dampedSinePoints(double start, double stop, int count,
                                        double gain, double e, double f, double g) {
        MutableValue[] points = new MutableValue[count];
        double s = 4.0 * f - g * g;
        double sigma = g / (-2.0 * f);
        double step, t;
        if (s == 0.0) {
            double a = (e - g) / f;
            step = (stop - start) / count;
            t = start;
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * t * a + 1.0));
                t += step;
            }
            return points;
        }
        double sqrtS = Math.sqrt(Math.abs(s));
        // In the non-critical branches the swing is scaled by 2(e − g)/√|s|; the critical branch
        // uses (e − g)/f times t instead.
        double abc = (e - g) * 2.0 / sqrtS;
        double b = sqrtS / (2.0 * f);
        step = (stop - start) / count;
        t  = start;
        if (s < 0.0) {
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * Math.sinh(b * t) * abc + 1.0));
                t += step;
            }
        } else {
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * Math.sin(b * t) * abc + 1.0));
                t += step;
            }
        }
        return points;
    }

    /**
     * Evaluates, in ω², a cubic numerator n3·ω⁶ + n2·ω⁴ + n1·ω² + n0 over a quartic denominator
     * m4·ω⁸ + … + m1·ω² + 1. The coefficients come from a, c and d and are computed once. At f = 0
     * the result is n0 = d − a.
     */
    static double[] quarticMagnitude(double[] freqs, double a, double c, double d) {
        int count = freqs.length;
        double[] result = new double[count];

        double c2 = c * c;
        double twoC = c + c;
        double n0 = d - a;
        double d2 = d * d;
        double n1 = d * a * a + c * a - d2 * a - d * c;
        double n2 = c * n1;
        double n3 = c2 * c * n0;
        double m1 = a * a + d2 - (twoC + twoC);
        double m2 = (d2 - twoC) * a * a + (3.0 * c - d2) * twoC;
        double m3 = c2 * m1;
        double m4 = c2 * c2;

        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            double f2 = f * f;
            result[i] = (((n3 * f2 + n2) * f2 + n1) * f2 + n0)
                / ((((m4 * f2 + m3) * f2 + m2) * f2 + m1) * f2 + 1.0);
        }
        return result;
    }

    /**
     * For fc = ω·c3, the numerator is (0, f1·fc) and the divide arguments are (1 − ω²·f3, fc). The
     * numerator and the second argument both vanish at f = 0.
     */
    static Complex[] bandPassComplexResponse(double[] freqs, double f1, double f3, double c3) {
        int count = freqs.length;
        Complex[] responses = new Complex[count];
        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            double fc = f * c3;
            responses[i] = new Complex(0, f1 * fc).divide(1 - f * f * f3, fc);
        }
        return responses;
    }

    /**
     * Unlike the second-order samplers above, e is the quadratic coefficient here and f the linear
     * one, so s = 4e − f² and sigma = −f/(2e). Every branch is 0 at t = 0.
     */
    static MutableValue[] bandPassImpulsePoints(double start, double stop, int count,
                                             double gain, double e, double f) {
        MutableValue[] points = new MutableValue[count];
        double s = 4.0 * e - f * f;
        double sigma = f / (-2.0 * e);

        double step, t;

        if (s == 0.0) {
            step = (stop - start) / count;
            t = start;
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, gain * (f * t * Math.exp(sigma * t) / e));
                t += step;
            }
            return points;
        }

        double sqrtS = Math.sqrt(Math.abs(s));
        double b = sqrtS / (2.0 * e);
        // c2 = 2f/√|s| scales sinh when s < 0 and sin when s > 0.
        double c2 = (f + f) / sqrtS;
        step = (stop - start) / count;
        t  = start;

        if (s < 0.0) {
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * c2 * Math.sinh(b * t)));
                t += step;
            }
        } else {
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * c2 * Math.sin(b * t)));
                t += step;
            }
        }
        return points;
    }

    /**
     * Samples gain·(1 − shape), where shape has the same three forms as bandPassImpulsePoints. The
     * curve therefore starts at gain and returns to gain as the shape decays.
     */
    static MutableValue[] bandStopStepPoints(double start, double stop, int count,
                                          double gain, double e, double f) {
        MutableValue[] points = new MutableValue[count];
        double s = 4.0 * e - f * f;
        double sigma = f / (-2.0 * e);

        double step, t;

        if (s == 0.0) {
            double a = f / e;
            step = (stop - start) / count;
            t = start;
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, (1.0 - a * t * Math.exp(sigma * t)) * gain);
                t += step;
            }
            return points;
        }

        double sqrtS = Math.sqrt(Math.abs(s));
        double b = sqrtS / (2.0 * e);
        double c2 = (f + f) / sqrtS;
        step = (stop - start) / count;
        t  = start;

        if (s < 0.0) {
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, (1.0 - Math.exp(sigma * t) * c2 * Math.sinh(b * t)) * gain);
                t += step;
            }
        } else {
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, (1.0 - Math.exp(sigma * t) * c2 * Math.sin(b * t)) * gain);
                t += step;
            }
        }
        return points;
    }

    /**
     * For base = 1 − ω²·f3, the numerator is base·f1 and the divide arguments are (base, ω·f5).
     */
    static Complex[] higherOrderComplex(double[] freqs, double f1, double f3, double f5) {
        int count = freqs.length;
        Complex[] responses = new Complex[count];
        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            double base = 1 - f * f * f3;
            responses[i] = new Complex(base * f1, 0).divide(base, f * f5);
        }
        return responses;
    }

    /**
     * With p = ω²·ro1, returns (p + 1)·α/((1 − p)² + ω²·α²). At f = 0 this is α, and where p = 1
     * only the ω²·α² term remains in the denominator.
     */
    static double[] resonantMagnitude(double[] freqs, double ro1, double alpha) {
        double alphaSq = alpha * alpha;
        int count = freqs.length;
        double[] result = new double[count];
        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            double fSq = f * f;
            double p = fSq * ro1;
            double t = 1.0 - p;
            result[i] = (p + 1.0) * alpha / (t * t + fSq * alphaSq);
        }
        return result;
    }

    /**
     * For val = −ω²·c3, the numerator is c2·val and the divide arguments are (val + 1, ω·n3). At f
     * = 0 the numerator is 0.
     */
    static Complex[] highPassComplexResponse(double[] freqs, double c2, double c3, double n3) {
        int count = freqs.length;
        Complex[] responses = new Complex[count];
        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            double val = -(f * f * c3);
            responses[i] = new Complex(c2 * val, 0).divide(val + 1, f * n3);
        }
        return responses;
    }

    /**
     * Uses the same s = 4e − f² and sigma = −f/(2e) as bandPassImpulsePoints. Each branch equals
     * gain at t = 0 and then decays; the critical form is e^(σt)·(σt + 1).
     */
    static MutableValue[] dampedStepPoints(double start, double stop, int count,
                                        double gain, double e, double f) {
        MutableValue[] points = new MutableValue[count];
        double s = 4.0 * e - f * f;
        double sigma = f / (-2.0 * e);
        if (s == 0.0) {
            double step = (stop - start) / count;
            double t = start;
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * (sigma * t + 1.0)));
                t += step;
            }
            return points;
        }
        double sqrtS = Math.sqrt(Math.abs(s));
        double b = sqrtS / (2.0 * e);
        if (s < 0.0) {
            double step = (stop - start) / count;
            double t  = start;
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * (Math.cosh(b * t) - Math.sinh(b * t) * f / sqrtS)));
                t += step;
            }
        } else {
            double step = (stop - start) / count;
            double t  = start;
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, gain * (Math.exp(sigma * t) * (Math.cos(b * t) - Math.sin(b * t) * f / sqrtS)));
                t += step;
            }
        }
        return points;
    }

    /**
     * Uses the same discriminant as dampedStepPoints. Each branch is 0 at t = 0 and approaches
     * gain as the exponential dies out, provided sigma is negative.
     */
    static MutableValue[] dampedRisePoints(double start, double stop, int count,
                                        double gain, double e, double f) {
        MutableValue[] points = new MutableValue[count];
        double s = 4.0 * e - f * f;
        double sigma = f / (-2.0 * e);
        if (s == 0.0) {
            double step = (stop - start) / count;
            double t = start;
            for (int i = 0; i < count; i++) {
                double x = sigma * t;
                points[i] = new MutableValue(t, ((x - 1.0) * Math.exp(x) + 1.0) * gain);
                t += step;
            }
            return points;
        }
        double sqrtS = Math.sqrt(Math.abs(s));
        double b = sqrtS / (2.0 * e);
        if (s < 0.0) {
            double step = (stop - start) / count;
            double t  = start;
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, gain * (1.0 - Math.exp(sigma * t) * (Math.sinh(b * t) * f / sqrtS + Math.cosh(b * t))));
                t += step;
            }
        } else {
            double step = (stop - start) / count;
            double t  = start;
            for (int i = 0; i < count; i++) {
                points[i] = new MutableValue(t, gain * (1.0 - Math.exp(sigma * t) * (Math.sin(b * t) * f / sqrtS + Math.cos(b * t))));
                t += step;
            }
        }
        return points;
    }

    /**
     * The numerator is (c1, 0) and the divide arguments are (1 − ω²·c2, ω·n2).
     */
    static Complex[] lowPassNyquist(double[] freqs, double c1, double c2, double n2) {
        int count = freqs.length;
        Complex[] responses = new Complex[count];
        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            responses[i] = new Complex(c1, 0).divide(1 - f * f * c2, f * n2);
        }
        return responses;
    }

    /**
     * The numerator is (step, −ω·step·τ) and the divide arguments are (1, ω·τ). Here step is a
     * value passed by the caller, not a time increment.
     */
    static Complex[] lowPassDelayComplex(double[] freqs, double step, double tau) {
        int count = freqs.length;
        Complex[] responses = new Complex[count];
        double num = -step * tau;
        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            responses[i] = new Complex(step, f * num).divide(1, f * tau);
        }
        return responses;
    }

    /**
     * Samples gain·(1 − 2e^(−t/τ)), which starts at −gain when t = 0 and tends to gain.
     */
    static MutableValue[] lowPassStepPoints(double start, double stop, int count, double gain, double tau) {
        double e = -tau;
        MutableValue[] points = new MutableValue[count];
        double step = (stop - start) / count;
        double t  = start;
        for (int i = 0; i < count; i++) {
            points[i] = new MutableValue(t, gain * (1.0 - 2.0 * Math.exp(t / e)));
            t += step;
        }
        return points;
    }

    /**
     * Builds one response from two band-pass shapes sampled on the same grid. Note the argument
     * order: f1 and f2 are passed where bandPassImpulsePoints expects e, and e1 and e2 where it
     * expects f. For each index n, the sum is samples[0]·kernel[n] + Σ(samples[k] −
     * samples[k−1])·kernel[n−k] for k from 1 to n. For example, n = 2 gives s0·k2 + (s2 − s1)·k0 +
     * (s1 − s0)·k1. The sum involves no time-step factor.
     */
    static MutableValue[] convolvedBandPassPoints(double start, double stop, int count,
                                               double gain, double e1, double f1, double e2, double f2) {
        MutableValue[] samples = bandPassImpulsePoints(start, stop, count, gain, f1, e1);
        MutableValue[] kernel = bandPassImpulsePoints(start, stop, count, 1.0, f2, e2);
        int n = kernel.length;
        // Running n from the top index downward is what lets the result overwrite samples in
        // place. Each sum reads only samples[0..n], and none of those has been replaced yet. An
        // ascending loop would read values that had already been overwritten.
        while (--n >= 0) {
            double sum = samples[0].current * kernel[n].current;
            for (int k = n; k >= 1; k--) {
                sum += (samples[k].current - samples[k - 1].current) * kernel[n - k].current;
            }
            // Each sample is overwritten in place, so the returned array shares the MutableValue objects
            // built by the first call.
            samples[n].current = sum;
        }
        return samples;
    }

    /**
     * Returns 2·f1/(1 + (2π·f1·f)²), so the value at f = 0 is 2·f1 and it halves where 2π·f1·f =
     * 1.
     */
    static double[] peakingMagnitude(double[] freqs, double f1) {
        double K = f1 + f1;
        int count = freqs.length;
        double[] result = new double[count];
        for (int i = 0; i < count; i++) {
            double inner = 2.0 * Math.PI * f1 * freqs[i];
            result[i] = K / (1 + inner * inner);
        }
        return result;
    }

    /**
     * Returns ro/(1 + (ω·ro)²), which equals ro at f = 0.
     */
    static double[] resonantPeakMagnitude(double[] freqs, double ro) {
        int count = freqs.length;
        double[] mag = new double[count];
        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            mag[i] = ro / (1 + (f * ro) * (f * ro));
        }
        return mag;
    }

    /**
     * The numerator is (f1, 0) and the divide arguments are (1 + (f2·ω² − f4)·ω², ω·(g − ω²·f3)).
     */
    static Complex[] rationalComplexResponse(double[] freqs,
                                                 double f1, double f2, double f3, double f4, double g) {
        int count = freqs.length;
        Complex[] responses = new Complex[count];
        for (int i = 0; i < count; i++) {
            double w = 2.0 * Math.PI * freqs[i];
            double wSq = w * w;
            responses[i] = new Complex(f1, 0).divide(1 + (f2 * wSq - f4) * wSq, w * (g - wSq * f3));
        }
        return responses;
    }

    /**
     * Same in-place descending convolution as convolvedBandPassPoints, applied to two
     * dampedStepPoints shapes. The arguments are swapped the same way: f1 and f2 go into e, and e1
     * and e2 go into f. The kernel is built at unit gain so that only the first shape carries
     * gain.
     */
    static MutableValue[] convolvedDampedStep(double start, double stop, int count,
                                           double gain, double e1, double f1, double e2, double f2) {
        MutableValue[] samples = dampedStepPoints(start, stop, count, gain, f1, e1);
        MutableValue[] kernel = dampedStepPoints(start, stop, count, 1.0, f2, e2);
        int n = kernel.length;
        while (--n >= 0) {
            double sum = samples[0].current * kernel[n].current;
            for (int k = n; k >= 1; k--) {
                sum += (samples[k].current - samples[k - 1].current) * kernel[n - k].current;
            }
            samples[n].current = sum;
        }
        return samples;
    }

    /**
     * Same scheme again over two dampedRisePoints shapes, with the same argument swap and a
     * unit-gain kernel.
     */
    static MutableValue[] convolvedDampedRise(double start, double stop, int count,
                                           double gain, double e1, double f1, double e2, double f2) {
        MutableValue[] samples = dampedRisePoints(start, stop, count, gain, f1, e1);
        MutableValue[] kernel = dampedRisePoints(start, stop, count, 1.0, f2, e2);
        int n = kernel.length;
        while (--n >= 0) {
            double sum = samples[0].current * kernel[n].current;
            for (int k = n; k >= 1; k--) {
                sum += (samples[k].current - samples[k - 1].current) * kernel[n - k].current;
            }
            samples[n].current = sum;
        }
        return samples;
    }

    /**
     * The numerator is (0, f1) and the divide arguments are (1/(ω·f2), 1). At f = 0 the first
     * argument is infinite.
     */
    static Complex[] integratorComplex(double[] freqs, double f1, double f2) {
        int count = freqs.length;
        Complex[] result = new Complex[count];
        for (int i = 0; i < count; i++) {
            double w = 2.0 * Math.PI * freqs[i];
            result[i] = new Complex(0, f1).divide(1.0 / (w * f2), 1);
        }
        return result;
    }

    /**
     * The numerator is f1·f2·ω⁴ and the divide arguments are (1 + (f2·ω² − f4)·ω², ω·(num −
     * ω²·f3)). At f = 0 the numerator is 0.
     */
    static Complex[] allPassComplex(double[] freqs,
                                        double f1, double f2, double f3, double f4, double num) {
        int count = freqs.length;
        Complex[] responses = new Complex[count];
        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            double fSq = f * f;
            double p = (f2 * fSq - f4) * fSq;
            responses[i] = new Complex(f1 * f2 * fSq * fSq, 0).divide(1 + p, f * (num - fSq * f3));
        }
        return responses;
    }

    /**
     * Another cubic-over-quartic rational in ω², with coefficients taken from a, b, c and d. At f
     * = 0 the result is d.
     */
    static double[] quarticResponse(double[] freqs, double a, double b, double c, double d) {
        double twoC = c + c;
        double n3 = b * a;
        double n2 = c * b - d * 3.0 * a;
        double n1 = d * c - 3.0 * b;
        double m4 = a * a;
        double m3 = b * b - twoC * a;
        double m2 = (a - d * b) * 2.0 + c * c;
        double m1 = d * d - twoC;

        int count = freqs.length;
        double[] result = new double[count];
        for (int i = 0; i < count; i++) {
            double f = 2.0 * Math.PI * freqs[i];
            double fSq = f * f;
            result[i] = (((n3 * fSq + n2) * fSq + n1) * fSq + d)
                / ((((m4 * fSq + m3) * fSq + m2) * fSq + m1) * fSq + 1.0);
        }
        return result;
    }

    /**
     * Multiplies the three values and scales the product to a percentage, so 0.5·0.5·0.4 gives 10.
     */
    static double productPercent(double x, double y, double z) {
        return x * y * z * 100.0;
    }

    /**
     * Note the parameter order a, c, b. Newton's method is run on a function in ω that is zero
     * where (y2² + z2²)/(b²·ω⁶) equals 2. It starts from a tenth of the larger of 1/a and √(a/b),
     * and 0.001 and 100 are passed as the remaining RootFinder arguments. Any exception from the
     * solver becomes NaN. The root is an angular frequency, so dividing by 2π turns it into hertz.
     */
    static double integratedPeriod(double a, double c, double b) {
        double root;
        try {
            root = RootFinder.newton(new RootFinder.UnivariateFunction() {
                @Override
                public final double y(double point) {
                    double pointSq = point * point;
                    double y2 = point * (a - b * pointSq);
                    double z2 = 1.0 - c * pointSq;
                    return (y2 * y2 + z2 * z2) / (b * b * pointSq * pointSq * pointSq) - 2.0;
                }
            }, Math.max(1.0 / a, Math.sqrt(a / b)) * 0.1, 0.001, 100);
        } catch (Exception e) {
            return Double.NaN;
        }
        return root / (2.0 * Math.PI);
    }

    /**
     * Same kind of search as integratedPeriod, on y2² + z2² − 2 without the b²·ω⁶ divisor. It
     * starts from ten times the larger of 1/a and √(a/b), so the search begins far above rather
     * than below that scale. Failures again return NaN, and the root is converted to hertz.
     */
    static double integratedOscillation(double a, double c, double b) {
        RootFinder.UnivariateFunction square = new RootFinder.UnivariateFunction() {
            @Override
            public final double y(double point) {
                double pointSq = point * point;
                double y2 = point * (a - b * pointSq);
                double z2 = 1.0 - c * pointSq;
                return y2 * y2 + z2 * z2 - 2.0;
            }
        };
        try {
            double w = RootFinder.newton(square, Math.max(1.0 / a, Math.sqrt(a / b)) * 10.0, 0.001, 100);
            return w / (2.0 * Math.PI);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /**
     * Holds parallel arrays of section frequencies and Q values, where index i of one pairs with
     * index i of the other. The constructor stores the arrays it is given and does not copy them.
     */
    static final class PoleSet {
        final double[] frequencies;
        final double[] qFactors;
        PoleSet(double[] frequencies, double[] qFactors) {
            this.frequencies = frequencies;
            this.qFactors = qFactors;
        }

        /**
         * Returns false as soon as any frequency or Q is zero or negative. A NaN entry passes this
         * test because NaN <= 0 is false, and empty arrays give true.
         */
        final boolean allPositive() {
            for (double f : frequencies) if (f <= 0) return false;
            for (double q : qFactors) if (q <= 0) return false;
            return true;
        }
    }

    /**
     * Divides every coefficient by g so the polynomial {1, f3, f2, f1, 1} scaled by 1/g is handed
     * to solveQuartic; a g of 0 makes those coefficients infinite. Only the roots at indexes 0 and
     * 2 are read, and their frequency and modulus-over-real-part values become the two sections.
     * The swap puts the lower Q first, and equal Q values are left in solver order.
     */
    static PoleSet quarticSections(double f1, double f2, double f3, double g) {
        Complex[] roots = new Complex[4];
        RootSolver.solveQuartic(new double[] {1, f3 / g, f2 / g, f1 / g, 1.0 / g}, roots, 0);
        double[] frequencies = new double[] { roots[0].frequency(), roots[2].frequency()  };
        double[] qFactors = new double[] {  roots[0].modulusOverRe(), roots[2].modulusOverRe() };
        if (qFactors[0] > qFactors[1]) {
            double f = frequencies[0];
            frequencies[0] = frequencies[1];
            frequencies[1] = f;

            double q = qFactors[0];
            qFactors[0] = qFactors[1];
            qFactors[1] = q;
        }
        return new PoleSet(frequencies, qFactors);
    }

    /**
     * Returns ζ/√(1 − 1/(4ζ²)); for example ζ = 1 gives about 1.155. At ζ = 0.5 the divisor is 0,
     * and any smaller ζ gives NaN.
     */
    static double dampedFreqScale(double zeta) {
        return zeta / Math.sqrt(1.0 - 1.0 / (4.0 * zeta * zeta));
    }

    /**
     * Cubic counterpart of quarticSections. The coefficients are again divided by g, only roots 0
     * and 2 are read, and the pair is ordered so the lower Q comes first.
     */
    static PoleSet cubicSections(double f1, double f2, double g) {
        Complex[] roots = new Complex[3];
        RootSolver.solveCubic(new double[] { 1, f2 / g, f1 / g, 1.0 / g }, roots, 0);
        double[] frequencies = new double[] { roots[0].frequency(), roots[2].frequency()  };
        double[] qFactors = new double[] {  roots[0].modulusOverRe(), roots[2].modulusOverRe() };
        if (qFactors[0] > qFactors[1]) {
            double f = frequencies[0];
            frequencies[0] = frequencies[1];
            frequencies[1] = f;

            double q = qFactors[0];
            qFactors[0] = qFactors[1];
            qFactors[1] = q;
        }
        return new PoleSet(frequencies, qFactors);
    }

    /**
     * With a = 1 − 1/(2ζ²), returns √(a + √(a² + 1)). For ζ = 1/√2, a is 0 and the factor is 1.
     * For ζ = 1, a = 0.5, √1.25 ≈ 1.118 and the factor is about 1.272. The two 3 dB labels divide
     * by or multiply by this value.
     */
    static double q3dBFactor(double zeta) {
        double zetaSq = zeta * zeta;
        double a = 1 - 1 / (2 * zetaSq);
        double b = a * a + 1;
        return Math.sqrt(a + Math.sqrt(b));
    }

    @Override
    public Map mapValues(Object key, Object value) {
        if (key.equals("Gain")) {
            Map<Object, String> map = new HashMap<Object, String>();
            try {
                double g = UnitFormatter.parseValue(value.toString());
                // A gain of zero or less has no dB value, so it clears "GainDb" exactly as an
                // unparsable entry does.
                if (g > 0) {
                    double gainDB = UnitFormatter.voltageToDb(g);
                    map.put("GainDb", UnitFormatter.formatScientific(gainDB));
                    return map;
                }
            } catch (NumberFormatException ignored) {}
            map.put("GainDb", "");
            return map;
        } else if (key.equals("GainDb")) {
            Map<Object, String> map = new HashMap<Object, String>();
            try {
                double gainDB = UnitFormatter.parseValue(value.toString());
                // Any parsed dB value is accepted, including negative ones, since it converts back
                // to a positive ratio.
                double g = UnitFormatter.dbVoltageRatio(gainDB);
                map.put("Gain", UnitFormatter.formatScientific(g));
                return map;
            } catch (NumberFormatException ignored) {
            }
            map.put("Gain", "");
            return map;
        }
        return null;
    }

    @Override
    public String[] getLabels() {
        // Labels are looked up in FilterDefaults using this stage.
        return FilterDefaults.getLabels(this);
    }

    @Override
    public int getTypeCode() {
        // The type code is the order that FilterDefaults reports for this stage.
        return FilterDefaults.getOrder(this);
    }

    @Override
    public final String toString() {
        // Built from the kind and stage fields inherited from CircuitElement.
        return kind + " Filter Stage; Stage = " + stage;
    }

    /**
     * These three do nothing here; being package-private and non-final, they can be overridden by
     * subclasses in this package to receive computed arrays.
     */
    void onComplexResponse(Complex[] array) { }
    void onMagnitudes(double[] magnitudes) { }
    void onPoints(MutableValue[] points) { }
}
