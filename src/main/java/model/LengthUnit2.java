/*
 * Converts lengths between feet, yards, metres, kilometres, miles and nautical miles. Each
 * constant's apply() reads the value in the argument's unit and returns it in the constant's own
 * unit. An argument equal to the constant itself returns the value unchanged. Display labels are
 * loaded once, when the enum is initialised.
 */
package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

// apply() converts a value expressed in the given unit into this unit
public enum LengthUnit2 implements Transform {
	ft(R.string.LblFeet) {
		@Override
		public final double apply(double value, Transform unit) {
			double factor;
			// Casting means a Transform that is not a LengthUnit2 throws ClassCastException, and
			// switching on null throws NullPointerException.
			switch ((LengthUnit2) unit) {
				case m:
					factor = 100;
					break;
				case mi:
					factor = 160934.4;
					break;
				case nmi:
					factor = 1852 * 100;
					break;
				case yd:
					factor = 91.44;
					break;
				case km:
					factor = 1000 * 100;
					break;
				default:
					return value;
			}
			// factor is the source unit's length in centimetres, and 30.48 is centimetres per
			// foot. For example, 1 yd gives 1 * 91.44 / 30.48 = 3 ft.
			return value * factor / 30.48;
		}
	},
	yd(R.string.LblYard) {
		@Override
		public final double apply(double value, Transform unit) {
			double factor;
			switch ((LengthUnit2) unit) {
				case m:
					factor = 100;
					break;
				case mi:
					factor = 160934.4;
					break;
				case nmi:
					factor = 1852 * 100;
					break;
				case ft:
					factor = 30.48;
					break;
				case km:
					factor = 1000 * 100;
					break;
				default:
					return value;
			}
			return value * factor / 91.44;
		}
	},
	m(R.string.LblMetres) {
		@Override
		public final double apply(double value, Transform unit) {
			double factor;
			switch ((LengthUnit2) unit) {
				case mi:
					factor = 1609.344;
					break;
				case nmi:
					factor = 1852;
					break;
				case ft:
					factor = 0.3048;
					break;
				case yd:
					factor = 0.9144;
					break;
				case km:
					factor = 1000;
					break;
				default:
					return value;
			}
			// factor is the source unit's length in metres, so 2 km gives 2000.
			return value * factor;
		}
	},
	km(R.string.LblKiloMetres) {
		@Override
		public final double apply(double value, Transform unit) {
			double factor;
			switch ((LengthUnit2) unit) {
				case mi:
					factor = 1.609344;
					break;
				case nmi:
					factor = 1.852;
					break;
				case ft:
					// Here each factor is the source unit's length in kilometres.
					factor = 0.0003048;
					break;
				case yd:
					factor = 0.0009144;
					break;
				case m:
					factor = 0.001;
					break;
				default:
					return value;
			}
			return value * factor;
		}
	},
	mi(R.string.LblMiles) {
		@Override
		public final double apply(double value, Transform unit) {
			switch ((LengthUnit2) unit) {
				case nmi:
					// Nautical miles and miles are both expressed in metres, so 1 nmi gives about
					// 1.1508 mi.
					return value * 1852 / 1609.344;
				case ft:
					return value * 30.48 / 160934.4;
				case yd:
					return value * 91.44 / 160934.4;
				case m:
					return value / 1609.344;
				case km:
					return value / 1.609344;
			}
			// This line is reached only when the source is already miles.
			return value;
		}
	},
	nmi(R.string.LblNauticalMiles) {
		@Override
		public final double apply(double value, Transform unit) {
			switch ((LengthUnit2) unit) {
				case ft:
					return value * 30.48 / (1852 * 100);
				case yd:
					return value * 91.44 / (1852 * 100);
				case m:
					return value / 1852;
				case km:
					return value / 1.852;
				case mi:
					// For example, 1 mi gives 1609.344 / 1852, or about 0.869 nmi.
					return value * 1609.344 / 1852;
			}
			return value;
		}
	};
	private final String label;

	private LengthUnit2(int label) {
		// The label is resolved during enum class initialisation, so TheApp must be able to load
		// strings by then.
		this.label = TheApp.loadString(label);
	}

	@Override
	public final String toString() {
		return label;
	}
}
