/*
 * Contract for a double operation that also receives another Transform, plus ordinal.
 */
package model;

public interface Transform {
  public abstract double apply(double value, Transform other);

  public abstract int ordinal();
}
