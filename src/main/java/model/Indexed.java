/*
 * Serializable contract that exposes an order, a code and a name.
 */
package model;

import java.io.Serializable;

public interface Indexed extends Serializable {
  public abstract int getOrder();

  public abstract int getCode();

  public abstract String name();
}
