package converter;

import java.io.Serializable;

/**
 * Serializable source of parameter names, a nominal value, a range and a step, and WaveformStats
 * for a named variable.
 */
public interface ParameterModel extends Serializable {

    String[] getNames();

    double getNominal();

    WaveformStats createParameter(String var, double min, double max);

    double getMinimum();

    double getMaximum();

    double getStep();
}
