package app.filter;

// Default values for a FilterModel 
abstract public class FilterDefaults
{
    /** Returns a list of default labels */
    public static String[] getLabels(FilterModel filter)
    {
        // There are no default labels for any filter; callers receive null.
        return null;
    }
    
    /** Returns the default order */
    public static int getOrder(final FilterModel filter)
    {
        // The default order is always 1, whatever the filter.
        return 1;
    }
}
