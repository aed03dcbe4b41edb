package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

/**
 * Enumeration defining the units used to display ohm values.
 *
 */
public enum OhmUnit implements UnitScale {

    /**
     * The milliohm unit.
     */
    mOhm(1e-3),
    /**
     * The ohm unit.
     */
    Ohm(1d),
    /**
     * The kiloohm unit.
     */
    kOhm(1e3),
    /**
     * The megaohm unit.
     */
    MOhm(1e6);


    private final String symbol;
    private final double factor;


    // constructor
    OhmUnit(double factor) {
        // The symbol is built once per constant at enum initialization; the app's string resources
        // must already be loadable when OhmUnit is first touched.
        symbol = UnitFormatter.prefixedUnit(factor, TheApp.loadString(R.string.LblOhm));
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
