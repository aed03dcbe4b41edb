/*
 * Entries source that also supplies note topics, a chart element and calculation settings.
 */
package model;

import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

public interface Schematic extends Entries {
  public abstract NoteTopic[] getNotes();

  public abstract CircuitElement getChart();

  public abstract CalcType[] getSettings();

}
