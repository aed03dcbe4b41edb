package app.filter;

import java.io.Serializable;

import math.Complex;

// Common interface of the filter models.
public interface FilterModel extends Serializable
{
    // returns the labels for this filter
    String[] getLabels();

    // return the transfer functions for this filter.
    Complex[] getComplexResponses(int id, double[] variable);

    // returns the input impedance in ohms at each frequency (the impedance chart), despite its name.
    double[] getPhases(double[] param);

    // returns samples over the given range
    MutableValue[] getSamples(int id, double from, double to, int steps);

    // returns the group delay in seconds of output id at each frequency (the delay chart), despite its name.
    double[] getMagnitudes(int id, double[] variable);
    
    /**
     * A code identifying the filter type.
     */
    int getTypeCode();

    /**
     * The nominal value is passed to the gain sweep as its reference.
     */
    double getNominalValue();
}
