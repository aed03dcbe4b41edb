package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

/**
 * Enumeration defining the units used to display time values.
 *
 */
public enum TimeUnit implements UnitScale {

    /**
     * The femtosecond unit.
     */
    fs(1e-15),
    /**
     * The picosecond unit.
     */
    ps(1e-12),
    /**
     * The nanosecond unit.
     */
    ns(1e-9),
    /**
     * The microsecond unit.
     */
    us(1e-6),
    /**
     * The millisecond unit.
     */
    ms(1e-3),
    /**
     * The second unit.
     */
    s(1d);


    private final String symbol;
    private final double factor;


    // constructors
    TimeUnit(double factor) {
        // The label is loaded once per constant at enum initialization, so it does not follow
        // later locale changes.
        symbol = UnitFormatter.prefixedUnit(factor, TheApp.loadString(R.string.LblSec));
        this.factor = factor;
    }


    // implementation of UnitScale interface
    @Override
    public final double getFactor() {
        return factor;
    }

    @Override
    public final String toString() {
        return symbol;
    }

}
