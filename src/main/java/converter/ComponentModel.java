/*
 * Serializable contract for a component model. Every query takes an OperatingPoint, and solveStep
 * maps a double array and a Complex array to a new Complex array.
 */
package converter;

import java.io.Serializable;

import math.Complex;

public interface ComponentModel extends Serializable {
    String[] getValueLabels(OperatingPoint op);

    double[] getInitialValues(OperatingPoint op);

    String getUnit(OperatingPoint op);

    String[] getNodeNames(OperatingPoint op);

    Characteristics getComponent(OperatingPoint op);

    Complex[] solveStep(OperatingPoint op, double[] pd, Complex[] nv);

    double[] getLimits(OperatingPoint op);
}
