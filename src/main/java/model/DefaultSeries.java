package model;

/**
 * Static fallbacks for Series data: no values or labels, a count of one, null units and every
 * trace visible. All arguments are ignored.
 */
public abstract class DefaultSeries {

  public static double[] defaultValues(final Series model, int index) {
    return new double[0];
  }

  public static String[] defaultLabels(final Series model, int index) {
    return new String[0];
  }

  public static int defaultCount(final Series model) {
    return 1;
  }

  public static String[] defaultUnits(final Series model) {
    return null;
  }

  public static boolean defaultVisible(final Series model, int trace) {
    return true;
  }
}
