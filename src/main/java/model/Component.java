/*
 * Value object for one result line: it pairs a CircuitElement with a name, an optional label, an
 * integer type code, a current value, a base value and an extra slot. The type code selects the
 * formatting: formatValue and formatDetailed pick a UnitFormatter routine or the label, and
 * getDetails and getVariableDetails build String[2] key/value pairs, then append any pairs
 * gathered through addDetail.
 */
package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

public final class Component {

  public final CircuitElement chartType;
  public final String name;
  /**
   * Replaces name in getLabel and is returned as the formatted text for codes -49, -48 and 43 to
   * 47; null with any constructor that takes no label.
   */
  private final String labelOverride;
  public final int typeCode;
  public double value;
  public double baseValue;
  /**
   * Either null, an ArrayList of String[2] pairs, or an Enum given at construction; readers test
   * it with instanceof before treating it as a list.
   */
  public Object extra;

  public Component(final CircuitElement kind, String name, final int typeCode, final double value, final double fallbackValue) {
    this(kind, name, null, typeCode, value, fallbackValue, (Object) null);
  }

  public Component(final CircuitElement kind, String name, final int typeCode, final double value, final double fallbackValue, String labelOverride) {
    this(kind, name, labelOverride, typeCode, value, fallbackValue, (Object) null);
  }

  public Component(final CircuitElement kind, String name, final int typeCode, final double value, final Enum extra) {
    this(kind, name, null, typeCode, value, value, extra);
  }

  public Component(final CircuitElement kind, String name, final int typeCode, final String label) {
    this(kind, name, label, typeCode, 0.0D, 0.0D, null);
  }

  /**
   * The given list becomes the extra slot itself, so later addDetail calls append to the caller's
   * list.
   */
  public Component(final CircuitElement kind, String name, final int typeCode, final String label, ArrayList<?> extra) {
    this(kind, name, label, typeCode, 0.0D, 0.0D, extra);
  }

  public Component(final CircuitElement kind, String name, String labelOverride, final int typeCode, final double value) {
    this(kind, name, labelOverride, typeCode, value, value, (Object) null);
  }

  public Component(final CircuitElement chartType, String name, String labelOverride, final int typeCode, final double value, final double baseValue) {
    this(chartType, name, labelOverride, typeCode, value, baseValue, (Object) null);
  }

  private Component(final CircuitElement chartType, String name, String labelOverride, final int typeCode, final double value, final double baseValue, final Object extra) {
    this.chartType = chartType;
    this.name = name;
    this.labelOverride = labelOverride;
    this.typeCode = typeCode;
    this.value = value;
    this.baseValue = baseValue;
    this.extra = extra;
  }

  public Component(final CircuitElement kind, String name, String labelOverride, final int typeCode, final double value, final Enum extra) {
    this(kind,name,labelOverride, typeCode, value, value, extra);
  }

  /**
   * Copies every field, but extra is the same object, so when it holds a list an addDetail on
   * either copy shows up in both.
   */
  public Component(final Component other) {
    this(other.chartType, other.name, other.labelOverride, other.typeCode, other.value, other.baseValue, other.extra);
  }

  /**
   * Creates a two-slot list on first use and returns this so calls chain. If extra already holds
   * an Enum or any other non-list object, it throws IllegalArgumentException.
   */
  public final Component addDetail(final String key, final String value) {
    if (extra == null) {
      extra = new ArrayList<String[]>(2);
    }
    
    if (!(extra instanceof ArrayList)) {
      throw new IllegalArgumentException();
    }

    ((ArrayList) extra).add(new String[]{key, value});
    return this;
  }

  /**
   * Resistance for codes 1, 2 and -3, farad for 4 to 6, henry for 7 to 10, the label for -48 and
   * 43 to 47, and an empty string for every other code.
   */
  public final String formatValue() {
    switch (typeCode) {
    case 1:
    case 2:
      return UnitFormatter.formatResistance(baseValue);
    case 4:
    case 5:
    case 6:
      return UnitFormatter.formatFarad(baseValue);
    case 7:
    case 8:
    case 9:
    case 10:
      return UnitFormatter.formatHenry(baseValue);
    case -48:
      return labelOverride;
    case -3:
      return UnitFormatter.formatResistance(baseValue);
    case 43:
    case 44:
    case 45:
    case 46:
    case 47:
      return labelOverride;
    default:
      return "";
    }
  }

  /**
   * For codes 2, 6 and 10 the SchVal2 template gets both the baseValue and value texts. Other unit
   * codes show only baseValue, and codes -49, -48 and 43 to 47 return the label.
   */
  final String formatDetailed() {
    switch (typeCode) {
    case 1:
      return UnitFormatter.formatResistanceNoUnit(baseValue);
    case 2:
      return TheApp.formatString(R.string.SchVal2, UnitFormatter.formatResistanceNoUnit(baseValue),
                                 UnitFormatter.formatResistanceNoUnit(value));
    case 4:
    case 5:
      return UnitFormatter.formatFaradNoSpace(baseValue);
    case 6:
      return TheApp.formatString(R.string.SchVal2, UnitFormatter.formatFaradNoSpace(baseValue),
                                 UnitFormatter.formatFaradNoSpace(value));
    case 7:
    case 8:
    case 9:
      return UnitFormatter.formatHenryNoSpace(baseValue);
    case 10:
      return TheApp.formatString(R.string.SchVal2, UnitFormatter.formatHenryNoSpace(baseValue),
                                 UnitFormatter.formatHenryNoSpace(value));
    case -49:
      return labelOverride;
    case -48:
      return labelOverride;
    case -24:
      return UnitFormatter.formatSeconds(baseValue);
    case -18:
      return UnitFormatter.formatHertz(baseValue);
    case -12:
      return UnitFormatter.formatAmpere(baseValue);
    case -11:
      return UnitFormatter.formatVolt(baseValue);
    case -3:
      return UnitFormatter.formatResistance(baseValue);
    case 43:
    case 44:
    case 45:
    case 46:
    case 47:
      return labelOverride;
    default:
      return "";
    }
  }

  /**
   * Builds a new list on each call. Codes that have a unit add one pair formatted from value, not
   * baseValue, under the ICValExact text, the ICValMin text for 5 and 8, or the ICValMax text for
   * 9. Codes without a case yield only the extra pairs.
   */
  public final ArrayList<String[]> getDetails() {
    ArrayList<String[]> entries = new ArrayList<String[]>();
    switch (typeCode) {
    case 1:
    case 2:
      entries.add(new String[]{TheApp.loadString(R.string.ICValExact), UnitFormatter.formatResistance(value)});
      break;
    case 4:
    case 6:
      entries.add(new String[]{TheApp.loadString(R.string.ICValExact), UnitFormatter.formatFarad(value)});
      break;
    case 5:
      entries.add(new String[]{TheApp.loadString(R.string.ICValMin), UnitFormatter.formatFarad(value)});
      break;
    case 7:
    case 10:
      entries.add(new String[]{TheApp.loadString(R.string.ICValExact), UnitFormatter.formatHenry(value)});
      break;
    case 8:
      entries.add(new String[]{TheApp.loadString(R.string.ICValMin), UnitFormatter.formatHenry(value)});
      break;
    case 9:
      entries.add(new String[]{TheApp.loadString(R.string.ICValMax), UnitFormatter.formatHenry(value)});
      break;
    case -3:
      entries.add(new String[]{TheApp.loadString(R.string.ICValExact), UnitFormatter.formatResistance(value)});
      break;
    default:
      break;
    }

    if (this.extra instanceof ArrayList) {
      entries.addAll((ArrayList) extra);
    }

    return entries;
  }

  public final String getLabel() {
    return labelOverride != null ? labelOverride : name;
  }

  /**
   * The first pair, keyed "$V", carries formatDetailed; the extra pairs follow in insertion order.
   */
  final ArrayList getVariableDetails() {
    ArrayList entries = new ArrayList(2);
    entries.add(new String[]{"$V", formatDetailed()});
    if (this.extra instanceof ArrayList) {
      entries.addAll((ArrayList) extra);
    }
    return entries;
  }

  public final boolean isPositive() {
    return typeCode > 0;
  }

  @Override
  public final String toString() {
    return name + ", val = " + value;
  }
}
