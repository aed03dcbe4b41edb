/*
 * Immutable x and y bounds that only this package can construct; nothing checks that each minimum
 * lies below its maximum.
 */
package model;

public final class Quad {
  public final double xMin;
  public final double xMax;
  public final double yMin;
  public final double yMax;

  Quad(final double xMin, final double xMax, final double yMin, final double yMax) {
    this.xMin = xMin;
    this.xMax = xMax;
    this.yMin = yMin;
    this.yMax = yMax;
  }
}
