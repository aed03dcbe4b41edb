/*
 * One-method contract that turns a double value into text.
 */
package model;

public interface Formatter {
  public abstract String format(double value);
}
