/*
 * Serializable trace source: indexed values and labels, a count, a scale, names, per-trace
 * visibility, and getSamples, which takes input and output arrays.
 */
package model;

import java.io.Serializable;

import math.Complex;

public interface Series extends Serializable {
  public abstract double[] getValues(int index);

  public abstract int getCount();

  public abstract double getScale();

  public abstract String[] getNames();

  public abstract String[] getLabels(int index);

  public abstract boolean isVisible(final int trace);

  public abstract Complex[] getSamples(int index, final double[] input, final Complex[] output);
}
