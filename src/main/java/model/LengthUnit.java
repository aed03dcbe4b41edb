package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

/**
 * Enumeration defining the units of length.
 *
 */
public enum LengthUnit implements Transform {

    /**
     * The micrometer unit.
     */
    um(R.string.LblUm) {
        @Override
        public double apply(double value, Transform format) {
            // conversion to micrometer
            double factor;
            // The cast assumes the source is a LengthUnit; any other Transform throws
            // ClassCastException. The default branch is the same-unit case.
            switch ((LengthUnit) format) {
                case mm:
                    factor = 1000d; // um per mm
                    break;
                case cm:
                    factor = 10000d; // um per cm
                    break;
                case inch:
                    factor = 25400d; // um per inch
                    break;
                case mil:
                    factor = 25.4d; // um per mil
                    break;
                default:
                    return value;
            }
            return value * factor;
        }
    },
    /**
     * The millimeter unit.
     */
    mm(R.string.LblMm) {
        @Override
        public double apply(double value, Transform format) {
            // conversion to millimeter
            double factor;
            switch ((LengthUnit) format) {
                case um:
                    factor = 0.001d; // mm per um
                    break;
                case cm:
                    factor = 10d; // mm per cm
                    break;
                case inch:
                    factor = 25.4d; // mm per inch
                    break;
                case mil:
                    factor = 0.0254d; // mm per mil
                    break;
                default:
                    return value;
            }
            return value * factor;
        }
    },
    /**
     * The centimeter unit.
     */
    cm(R.string.LblCm) {
        @Override
        public double apply(double value, Transform format) {
            // conversion to centimeter
            double factor;
            switch ((LengthUnit) format) {
                case mm:
                    factor = 0.1d; // cm per mm
                    break;
                case um:
                    factor = 0.0001d; // cm per um
                    break;
                case inch:
                    factor = 2.54d; // cm per inch
                    break;
                case mil:
                    factor = 0.00254; // cm per mil
                    break;
                default:
                    return value;
            }
            return value * factor;
        }
    },
    /**
     * The mil unit.
     */
    mil(R.string.LblMil) {
        @Override
        public double apply(double value, Transform format) {
            // conversion to mil
            switch ((LengthUnit) format) {
                case mm:
                    return value / 0.0254d; // mm per mil
                case um:
                    return value / 25.4d; // um per mil
                case cm:
                    return value / 0.00254d; // cm per mil
                case inch:
                    // One inch is 1000 mil. The other branches divide by the size of one mil in
                    // the source unit, for example 1 mm / 0.0254 gives about 39.37 mil.
                    return value * 1000d;
                default:
                    return value;
            }
        }
    },
    /**
     * The inch unit.
     */
    inch(R.string.LblInch) {
        @Override
        public double apply(double value, Transform format) {
            // conversion to inch
            double factor;
            switch ((LengthUnit) format) {
                case mm:
                    factor = 25.4d; // mm per inch
                    break;
                case cm:
                    factor = 2.54d; // cm per inch
                    break;
                case mil:
                    factor = 1000d; // mil per inch
                    break;
                case um:
                    factor = 25400d; // um per inch
                    break;
                default:
                    return value;
            }
            // This branch divides by the source units per inch, for example 50.8 mm / 25.4 gives 2
            // inches.
            return value / factor;
        }
    };

    private final String label;


    // constructor
    LengthUnit(int labelId) {
        label = TheApp.loadString(labelId);
    }


    @Override
    public final String toString() {
        return label;
    }
}
