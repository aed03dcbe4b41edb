package app.stamp;

import math.Complex;

/**
 * Holds the source phasor's parts and magnitude; subclasses set them through setValue.
 */
public abstract class PhasorElement extends Element
{
   double real; // real part of the source phasor
   double imag; // imaginary part of the source phasor

   double magnitude; // magnitude of the source signal

   // source admittance/impedance
   final Complex admittance = new Complex();

   public final double getReal()
   {
      return real;
   }

   public final double getImag()
   {
      return imag;
   }

   public abstract void setValue(double r, double i);
}
