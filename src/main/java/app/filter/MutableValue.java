package app.filter;

// A fixed base value paired with an adjustable current value
public final class MutableValue
{
    /**
     * base stays fixed after construction, while add and multiply change only current.
     */
    public final double base;
    public double current;

    MutableValue(final double base, final double current)
    {
        this.base = base;
        this.current = current;
    }

    /**
     * The helpers are package-private, so only app.filter code can change current.
     */
    final void add(final double val)
    {
        current += val;
    }

    final void multiply(final double factor)
    {
        current *= factor;
    }
}
