/*
 * Insertion-ordered map whose values are Message entries, read back through typed getters that
 * check each entry's code. Numeric getters parse the stored text with UnitFormatter.parseValue and
 * accept the result only within the entry's inclusive rangeLow to rangeHigh bounds. Otherwise they
 * throw CalcException naming the entry's text and bounds.
 */
package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.LinkedHashMap;

// Entry codes: 1 text, 2 integer, 3 number, 5 raw object.
public final class ParamMap extends LinkedHashMap {

  /**
   * A missing key returns the default untrimmed, an entry with another code throws, and stored
   * text comes back trimmed.
   */
  public final String getText(Object key, String defaultValue) throws CalcException {
    final Message msg = ((Message) this.get(key));
    if (msg == null) return defaultValue;
    else {
      if (msg.code != 1)
        throw new CalcException("There isn't a text data for Key: " + key.toString());
      else return ((String) msg.value).trim();
    }
  }

  /**
   * Unparsable text and out-of-range numbers raise the same range message, while a missing key or
   * a non-3 code gives the no-data message.
   */
  public final double getDouble(Object key) throws CalcException {
    final Message msg = ((Message) get(key));
    if (msg != null && msg.code == 3) {
      try {
        final double result = UnitFormatter.parseValue(msg.value.toString());
        if (result >= msg.rangeLow && result <= msg.rangeHigh) return result;
      } catch (NumberFormatException ignored) {
      }

      throw new CalcException(TheApp.formatString(R.string.SchExOffRange3, msg.text, UnitFormatter.formatScientific(msg.rangeLow), UnitFormatter.formatScientific(msg.rangeHigh)));
    } else {
      throw new CalcException("There isn't a data for Key: " + key.toString());
    }
  }

  /**
   * Lenient variant: missing, wrong-code and unparsable entries return fallback. A parsed value
   * outside the range still throws, because only NumberFormatException is caught.
   */
  public final double getDoubleOr(final Object key, double fallback) throws CalcException {
    final Message msg = (Message) get(key);

    if (msg == null || msg.code != 3) {
      return fallback;
    }

    try {
      final double value = UnitFormatter.parseValue(msg.value.toString());

      if (value >= msg.rangeLow && value <= msg.rangeHigh) {
        return value;
      }
      throw new CalcException(TheApp.formatString(R.string.SchExOffRange3, msg.text, UnitFormatter.formatScientific(msg.rangeLow), UnitFormatter.formatScientific(msg.rangeHigh)));
    } catch (NumberFormatException e) {
      // unparsable text falls back to the default
    }

    return fallback;
  }

  /**
   * Requires code 2. The parsed double is range-checked before truncation, so 3.9 with bounds 0 to
   * 5 returns 3.
   */
  public final int getInt(Object key) throws CalcException {
    final Message msg = ((Message) get(key));
    if (msg != null && msg.code == 2) {
      try {
        final double result = UnitFormatter.parseValue(msg.value.toString());
        if (result >= msg.rangeLow && result <= msg.rangeHigh) return (int) result;
      } catch (NumberFormatException ignored) {
      }

      throw new CalcException(TheApp.formatString(R.string.SchExOffRange3, msg.text, UnitFormatter.formatScientific(msg.rangeLow), UnitFormatter.formatScientific(msg.rangeHigh)));
    } else {
      throw new CalcException("There isn't a data for Key: " + key.toString());
    }
  }

  public final Object getRaw(Object key) throws CalcException {
    final Message msg = ((Message) get(key));
    if (msg != null && msg.code == 5) return msg.value;
    else throw new CalcException("There isn't a data for Key: " + key.toString());
  }
}
