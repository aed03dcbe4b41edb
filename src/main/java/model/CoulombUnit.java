package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

/**
 * Enumeration defining the units used to display coulomb values.
 *
 */
public enum CoulombUnit implements UnitScale {

	/**
	 * The femtocoulomb unit.
	 */
	fC(1e-15),
	/**
	 * The picocoulomb unit.
	 */
	pC(1e-12),
	/**
	 * The nanocoulomb unit.
	 */
	nC(1e-9),
	/**
	 * The microcoulomb unit.
	 */
	uC(1e-6),
	/**
	 * The millicoulomb unit.
	 */
	mC(1e-3),
	/**
	 * The coulomb unit.
	 */
	C(1d);


	private final String symbol;
	private final double factor;


	// constructor
	CoulombUnit(double factor) {
		// The label is resolved once per constant during enum initialization, so the string
		// resources must be available before the first use of this enum.
		symbol = UnitFormatter.prefixedUnit(factor, TheApp.loadString(R.string.LblCoulomb));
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
