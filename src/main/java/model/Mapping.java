/*
 * Serializable contract with a one-argument evaluate and a two-argument combine on doubles.
 */
package model;

import java.io.Serializable;

public interface Mapping extends Serializable {
  public abstract double evaluate(double value);

  public abstract double combine(double first, double second);
}
