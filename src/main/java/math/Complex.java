/*
 * Holds a complex number as two public doubles and supplies arithmetic on it. The static methods
 * product, divide and addReal build a new Complex, while the instance methods change re and im of
 * the object itself. The methods returning this can be chained, as in z.multiply(w).add(v), and
 * the void ones do the same work with no return value. Because the state is public and mutable,
 * every holder of a shared Complex sees each in-place change.
 */
package math;

import java.io.Serializable;
import model.UnitFormatter;

public final class Complex implements Serializable {
    public double re;
    public double im;

    public Complex() {
        re = 0.0;
        im = 0.0;
    }

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }/*
    {@code re} zespolonego
     {@code im} zespolonego
    */

    public Complex(Complex c) {
        this.re = c.re;
        this.im = c.im;
    }
    /*
     konstruktor kopiujący
     c, obiekt Complex do skopiowania
    */

    public static Complex product(Complex a, Complex b) {
        // Expands (a.re + a.im j)(b.re + b.im j); for example (1+2j)(3+4j) gives 3-8 = -5 real and
        // 4+6 = 10 imaginary.
        return new Complex(a.re * b.re - a.im * b.im,
                a.re * b.im + a.im * b.re);
    }

    public static Complex divide(Complex a, Complex b) {
        // Multiplies a by the conjugate of b divided by |b|². For a = 1+2j and b = 1+1j, d = 2 and
        // br = bi = 0.5, giving 1.5+0.5j. A zero b makes d zero, so the parts become NaN or
        // infinite instead of throwing.
        double d = b.re * b.re + b.im * b.im;
        double br = b.re / d;
        double bi = b.im / d;
        return new Complex(a.re * br + a.im * bi,
                a.im * br - a.re * bi);
    }
    /*
     Dzieli dwie liczby zespolone.
     a, dzielna
     b, dzielnik
     Zwraca nowy obiekt Complex: a / b.
    */

    public static Complex addReal(double r, Complex c) {

        return new Complex(r + c.re, c.im);
    }
    /*
      Dodaje liczbę rzeczywistą do liczby zespolonej.
      r, wartość rzeczywista
      c, liczba zespolona
     Zwraca nowy obiekt: c + r (jako zespolony).
    */

    public double frequency() {
        // Modulus divided by 2π, so the angle and the signs of the parts do not affect it.
        final double mod = Math.hypot(re, im);
        return mod / (2. * Math.PI);
    }

    public final double modulusOverRe() {
        final double mod = Math.hypot(re, im);
        // Divides the modulus by twice |re|, so a purely imaginary value gives infinity, and zero
        // gives NaN.
        return mod / Math.abs(2. * re);
    }

    public final double abs() {
        return Math.hypot(re, im);
    }

    public final double getRe() {
        return re;
    }

    public final double getIm() {
        return im;
    }

    public final double argDegrees() {
        // atan2 takes the imaginary part first, so the angle keeps its quadrant; the result is
        // that angle times the fixed factor.
        return Math.atan2(im, re) * 57.29577951308232;
    }

    public final Complex set(Complex c) {
        re = c.re;
        im = c.im;
        return this;
    }

    public final Complex set(double re, double im) {
        this.re = re;
        this.im = im;
        return this;
    }

    public final void assignParts(double r, double i) {
        re = r;
        im = i;
    }

    public final void assign(Complex c) {
        re = c.re;
        im = c.im;
    }

    public final void setToZero() {
        re = 0.0;
        im = 0.0;
    }

    public final void addToRe(double r) {
        re += r;
    }

    public final Complex negate() {
        re = -re;
        im = -im;
        return this;
    }

    public final Complex multiply(double f) {
        re *= f;
        im *= f;
        return this;
    }

    public final void scaleInPlace(double f) {
        re *= f;
        im *= f;
    }

    public final Complex subtract(double aRe, double aIm) {
        re -= aRe;
        im -= aIm;
        return this;
    }

    public final Complex addParts(double aRe, double aIm) {
        re += aRe;
        im += aIm;
        return this;
    }

    public final void subtractInPlace(double aRe, double aIm) {
        re -= aRe;
        im -= aIm;
    }

    public final void subtractInPlace(Complex c) {
        re -= c.re;
        im -= c.im;
    }

    public final void addPartsInPlace(double aRe, double aIm) {
        re += aRe;
        im += aIm;
    }

    public final Complex subtract(Complex c) {
        re -= c.re;
        im -= c.im;
        return this;
    }

    public final Complex add(Complex a) {
        re += a.re;
        im += a.im;
        return this;
    }

    public final Complex multiply(double aRe, double aIm) {
        // The old re is saved because the imaginary part below still needs it; otherwise im would
        // be computed from the new real part.
        final double tempRe = re;
        re = tempRe * aRe - im * aIm;
        im = im * aRe + tempRe * aIm;
        return this;
    }

    public final Complex multiply(Complex a) {
        final double tempRe = re;
        re = tempRe * a.re - im * a.im;
        im = im * a.re + tempRe * a.im;
        return this;
    }

    public final void multiplyInPlace(Complex a) {

        final double tempRe = re;
        re = tempRe * a.re - im * a.im;
        im = im * a.re + tempRe * a.im;
    }

    public final Complex divide(double aRe, double aIm) {
        // Multiplies this by the divisor's conjugate scaled by 1/|a|², the same scheme as the
        // static divide; a zero divisor yields NaN or infinite parts.
        final double denom = aRe * aRe + aIm * aIm;
        final double cRe = aRe / denom;
        final double cIm = aIm / denom;
        final double tempRe = re;
        re = tempRe * cRe + im * cIm;
        im = im * cRe - tempRe * cIm;
        return this;
    }

    public final void dividePartsInPlace(double aRe, double aIm) {
        final double denom = aRe * aRe + aIm * aIm;
        final double cRe = aRe / denom;
        final double cIm = aIm / denom;
        final double tempRe = re;
        re = tempRe * cRe + im * cIm;
        im = im * cRe - tempRe * cIm;
    }

    public final Complex divide(Complex a) {
        final double denom = a.re * a.re + a.im * a.im;
        final double cRe = a.re / denom;
        final double cIm = a.im / denom;
        final double tempRe = re;
        re = tempRe * cRe + im * cIm;
        im = im * cRe - tempRe * cIm;
        return this;
    }

    public final Complex reciprocal() {
        // Conjugate over |z|²: for 3+4j, modSq = 25, giving 0.12 - 0.16j, where dividing im by
        // -modSq flips its sign. Zero input gives NaN parts.
        final double modSq = re * re + im * im;
        re = re / modSq;
        im = im / -modSq;
        return this;
    }

    public final void reciprocalInPlace() {
        final double modSq = re * re + im * im;
        re = re / modSq;
        im = im / -modSq;
    }

    public final Complex plusReal(double aRe) {
        re += aRe;
        return this;
    }

    @Override
    public final String toString() {

        // Shows both parts, then the modulus and the angle from argDegrees.
        final String s =
                "re = " + re + ", im = " + im +
                        ", M = " + abs() +
                        ", P = " + argDegrees();

        return s;
    }

    public final String formatString() {
        return UnitFormatter.formatScientific(re) + "+(" + UnitFormatter.formatScientific(im) +
                " j)";
    }

}
