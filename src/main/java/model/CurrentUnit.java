package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

/**
 * Enumeration defining the units used to display current values.
 *
 */
public enum CurrentUnit implements UnitScale {

	/**
	 * The microampere unit.
	 */
	uA(1e-6),
	/**
	 * The milliampere unit.
	 */
	mA(1e-3),
	/**
	 * The ampere unit.
	 */
	A(1d);


	private final String symbol;
	private final double factor;


	// constructor
	CurrentUnit(double factor) {
		// The symbol is created once per constant, so string resources must be loadable when this
		// enum first initializes.
		symbol = UnitFormatter.prefixedUnit(factor, TheApp.loadString(R.string.LblAmper));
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
