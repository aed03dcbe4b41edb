/*
 * Converts temperatures between Celsius, Kelvin and Fahrenheit. Each constant's apply takes a
 * value in the unit passed as format and returns it in the constant's own unit. The label shown by
 * toString is loaded from string resources when the constant is created. Format must be a
 * TemperatureUnit, or the cast fails.
 */
package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

/**
 * Enumeration defining the units used temperature.
 *
 */
public enum TemperatureUnit implements Transform {

    /**
     * The Celsius unit.
     */
    C(R.string.LblCelsius) {
        @Override
        public double apply(double value, Transform format) {
            // conversion to Celsius
            switch ((TemperatureUnit) format) {
                case K:
                    return value - 273.15d;
                case F:
                    // Example: 212 F gives (212 - 32) * 5 / 9 = 100 C.
                    return (value - 32d) * 5d / 9d;
                default:
                    return value;
            }
        }

    },
    /**
     * The Kelvin unit.
     */
    K(R.string.LblKelvin) {
        @Override
        public double apply(double value, Transform format) {
            // conversion to Kelvin
            switch ((TemperatureUnit) format) {
                case C:
                    return value + 273.15d;
                case F:
                    // Converts Fahrenheit to Celsius first, then adds 273.15, so 32 F gives 273.15
                    // K.
                    return (value - 32d) * 5d / 9d + 273.15d;
                default:
                    return value;
            }
        }

    },
    /**
     * The Fahrenheit unit.
     */
    F(R.string.LblFahrenheit) {
        @Override
        public double apply(double value, Transform format) {
            // conversion to Fahrenheit
            switch ((TemperatureUnit) format) {
                case K:
                    // Shifts Kelvin to Celsius, then falls through to the Celsius formula: 273.15
                    // K gives 0 * 9 / 5 + 32 = 32 F.
                    value -= 273.15d;
                    // break intentionally omitted
                case C:
                    return value * 9d / 5d + 32d;
                // A format equal to this unit returns the value unchanged.
                default:
                    return value;
            }
        }

    };

    private final String label;


    // constructor
    TemperatureUnit(int labelId) {
        label = TheApp.loadString(labelId);
    }


    @Override
    public final String toString() {
        return label;
    }
}
