package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

/**
 * Enumeration defining the units used to display farad values.
 *
 */
public enum FaradUnit implements UnitScale {

	/**
	 * The femtofarad unit.
	 */
	fF(1e-15),
	/**
	 * The picofarad unit.
	 */
	pF(1e-12),
	/**
	 * The nanofarad unit.
	 */
	nF(1e-9),
	/**
	 * The microfarad unit.
	 */
	uF(1e-6);


	private final String symbol;
	private final double factor;


	// constructor
	FaradUnit(double factor) {
		// The symbol is built once per constant at enum initialization, so the app's string
		// resources must be loadable by the time this enum is first used.
		symbol = UnitFormatter.prefixedUnit(factor, TheApp.loadString(R.string.LblFarade));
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
