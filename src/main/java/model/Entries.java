/*
 * Serializable source of an untyped ArrayList of entries; Schematic extends it.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;

public interface Entries extends Serializable {
  public abstract ArrayList getEntries();
}
