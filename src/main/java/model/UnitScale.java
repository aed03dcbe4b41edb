/*
 * Unit with a numeric multiplier and an ordinal, implemented by the unit enums.
 */
package model;

public interface UnitScale {

  public abstract double getFactor();

  public abstract int ordinal();
}
