/*
 * Describes a circuit sweep. Sweep owns a list of elements, the chart types to draw and a
 * SweepParams holding the range, point count, tolerances, input and output resistance, sweep and
 * skip counts and a time step. Static factories derive the range and charts from a base frequency,
 * and the main constructor seeds both resistances from the PhasorElement with the largest positive
 * getReal, or 1000 if there is none. ChartType labels each plot and separates frequency-domain
 * charts from time-domain ones, which hasFrequencyChart and hasTimeChart test.
 */
package model;

import app.stamp.Adjustable;
import app.stamp.Element;
import app.stamp.PhasorElement;
import app.stamp.Switch;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.io.Serializable;
import java.util.ArrayList;

public interface Simulation extends Serializable {

    public abstract Sweep getCircuit();

    class Sweep implements Serializable {

        public boolean enabled;
        /**
         * Raw list that mixes element kinds; the typed getters below filter it with instanceof.
         */
        public final ArrayList elements;
        public final ChartType[] chartTypes;
        public final SweepParams params;

        /**
         * elements must be assigned before findLargestGain runs, because that search reads it. The
         * phasor's imaginary part seeds inputResistance and its real part seeds outputResistance.
         */
        public Sweep(final ArrayList elements, double min_freq, double max_freq, int freq_num, final ChartType[] chart_types, boolean enabled) {
            this.elements = elements;
            this.chartTypes = chart_types;
            this.enabled = enabled;
            final PhasorElement phasor = findLargestGain();
            params = new SweepParams(min_freq, max_freq, freq_num, 0.0D, 0.0D, 0.0D, phasor != null ? phasor.getImag() : 1000.0, phasor != null ? phasor.getReal() : 1000.0);
        }

        /**
         * Deep-copies elements by cloning each one, and an element whose clone throws
         * CloneNotSupportedException is left out. chartTypes is shared with the original, while
         * params gets its own SweepParams.
         */
        public Sweep(Sweep other) {
            this.elements = new ArrayList(other.elements.size());
            this.chartTypes = other.chartTypes;
            this.enabled = other.enabled;
            for (final Object element : other.elements) {
                try {
                    this.elements.add(((Element) element).clone());
                } catch (CloneNotSupportedException ex1) {
                }
            }
            this.params = new SweepParams(other.params);
        }

        /**
         * Backs createEmpty: disabled, no elements, dB and linear charts, and parameters that are
         * all zero.
         */
        private Sweep() {
            this.enabled = false;
            this.elements = new ArrayList(0);
            this.chartTypes = ChartType.decibelAndLinear();
            this.params = new SweepParams();
        }

        /**
         * Spans a thousandth of the base frequency up to twice it with 50 points. Base 1000 gives
         * 1 to 2000 and a delta of 10/sqrt(2000), about 0.224.
         */
        public static Sweep createFrequencySweep(final ArrayList elements, double base_freq) {
            final double min_freq = base_freq * 0.001;
            final double max_freq = base_freq * 2.0;
            return new Sweep(elements, min_freq, max_freq, 50, ChartType.basicCharts(), false);
        }

        /**
         * Fixed range of 1 to 100 with 2 points, so delta is 10/sqrt(100) = 1 and the step size is
         * 0.5.
         */
        public static Sweep createDefaultSweep(final ArrayList components) {
            return new Sweep(components, 1.0D, 100.0D, 2, ChartType.voltageMagnitude(), false);
        }

        public static Sweep createFrequencySweepWithFlag(final ArrayList elements, double base_freq, boolean enabled) {
            final double min_freq = base_freq * 0.001;
            final double max_freq = base_freq * 2.0;
            return new Sweep(elements, min_freq, max_freq, 50, ChartType.basicCharts(), enabled);
        }

        public static Sweep createEmpty() {
            return new Sweep();
        }

        /**
         * Two decades each side of the centre: centre 1000 spans 10 to 100000 over 100 points.
         */
        public static Sweep createGainSweep(final ArrayList elements, double center_freq) {
            return new Sweep(elements, center_freq * 0.01D, center_freq * 100.0D, 100, ChartType.standardCharts(), false);
        }

        /**
         * One hundredth to ten times the centre, with 50 points and the three basic charts.
         */
        public static Sweep createRatioSweep(final ArrayList elements, double center_freq) {
            return new Sweep(elements, center_freq * 0.01D, center_freq * 10.0D, 50, ChartType.basicCharts(), false);
        }

        /**
         * Half to double the centre over 100 points. Centre 1000 gives 500 to 2000 and a delta of
         * 10/1000 = 0.01.
         */
        public static Sweep createMagnitudeSweep(final ArrayList elements, double center_freq) {
            return new Sweep(elements, center_freq * 0.5D, center_freq * 2.0D, 100, ChartType.standardCharts(), false);
        }

        public static Sweep createMagnitude(final ArrayList components) {
            return new Sweep(components, 1.0D, 100.0D, 2, ChartType.decibelAndLinear(), false);
        }

        public static Sweep createWithChartTypes(final ArrayList components, final ChartType[] chart_types) {
            return new Sweep(components, 1.0D, 100.0D, 2, chart_types, false);
        }

        /**
         * Sets both minimum and maximum to 10/frequency, so delta equals frequency. Frequency 50
         * gives 0.2, a delta of 50, 200 steps and a step size of 0.25. A frequency of 0 makes both
         * bounds Infinity and delta 0.
         */
        public static Sweep createTransientSweep(final ArrayList elements, double frequency) {
            final double time_constant = 10.0 / frequency;
            return new Sweep(elements, time_constant, time_constant, 200, ChartType.transientOnly(), false);
        }

        /**
         * Returns true at the first frequency-domain chart. An empty chart array gives false here
         * and in hasTimeChart.
         */
        public final boolean hasFrequencyChart() {
            ChartType[] types = this.chartTypes;
            int count = types.length;

            for (int index = 0; index < count; ++index) {
                final ChartType ct = types[index];
                if (ct.isFrequencyDomain()) {
                    return true;
                }
            }

            return false;
        }

        public final boolean hasTimeChart() {
            ChartType[] types = this.chartTypes;
            int count = types.length;

            for (int index = 0; index < count; ++index) {
                final ChartType ct = types[index];
                if (!ct.isFrequencyDomain()) {
                    return true;
                }
            }

            return false;
        }

        public final boolean isEmpty() {
            return elements.isEmpty();
        }

        /**
         * Stores the output and input resistance, then passes the same pair, output first, to
         * every PhasorElement in the list.
         */
        public final void setLimits(double out_resistance, double in_resistance) {
            this.params.outputResistance = out_resistance;
            this.params.inputResistance = in_resistance;
            for (final Object element : elements) {
                if (element instanceof PhasorElement) {
                    ((PhasorElement) element).setValue(out_resistance, in_resistance);
                }
            }
        }

        /**
         * Collects the elements that are instances of the given class, in list order, casting each
         * match to Adjustable as it is added.
         */
        public final ArrayList getElementsOf(final Class type_class) {
            final ArrayList result = new ArrayList();

            for (final Object obj : elements) {
                if (type_class.isInstance(obj)) {
                    result.add(((Adjustable) obj));
                }
            }

            return result;
        }

        /**
         * Comparison is strict and starts at 0, so ties keep the first match, and a list with no
         * positive real part returns null.
         */
        public final PhasorElement findLargestGain() {
            PhasorElement result = null;
            double max_gain = 0.0;

            for (final Object obj : elements) {
                if (obj instanceof PhasorElement) {
                    final PhasorElement phasor = (PhasorElement) obj;
                    final double gain_value = phasor.getReal();
                    if (max_gain < gain_value) {
                        max_gain = gain_value;
                        result = phasor;
                    }
                }
            }

            return result;
        }

        /**
         * Sizes a scratch array for the worst case and fills it in list order. It then copies the
         * first len entries into an exactly sized result, which is empty when there is no
         * Voltmeter.
         */
        public final Voltmeter[] getVoltmeters() {
            final Voltmeter[] meters = new Voltmeter[elements.size()];
            int len = 0;

            for (final Object obj : elements) {
                if (obj instanceof Voltmeter) {
                    meters[len] = (Voltmeter) obj;
                    ++len;
                }
            }

            final Voltmeter[] result = new Voltmeter[len];
            System.arraycopy(meters, 0, result, 0, len);
            return result;
        }

        /**
         * Same two-pass trimming as getVoltmeters, applied to Switch elements.
         */
        public final Switch[] getSwitches() {
            final Switch[] switches = new Switch[elements.size()];
            int len = 0;

            for (final Object obj : elements) {
                if (obj instanceof Switch) {
                    switches[len] = (Switch) obj;
                    ++len;
                }
            }

            final Switch[] result = new Switch[len];
            System.arraycopy(switches, 0, result, 0, len);
            return result;
        }
    }

    public final class SweepParams implements Serializable {

        public double minimum;
        public double maximum;
        public int points;
        public double resistorTolerance;
        public double capacitorTolerance;
        public double inductorTolerance;
        public double inputResistance;
        public double outputResistance;
        /**
         * The setters keep sweepCount at 1 or more and skipCount at 0 or more.
         */
        public int sweepCount;
        public int skipCount;
        /**
         * Time step set by computeDelta and divided by steps in getStepSize.
         */
        public double delta;
        public int steps;

        /**
         * Tolerances start at 0, delta is derived from the given range and steps copies the point
         * count. sweepCount and skipCount stay 0 until they are set.
         */
        private SweepParams(double min, double max, int freq_num, double resistor_tol, double capacitor_tol, double inductor_tol, double input_res, double output_res) {
            this.sweepCount = 0;
            this.skipCount = 0;
            this.delta = 0.0D;
            this.steps = 0;
            this.minimum = min;
            this.maximum = max;
            this.points = freq_num;
            this.resistorTolerance = resistor_tol;
            this.capacitorTolerance = capacitor_tol;
            this.inductorTolerance = inductor_tol;
            this.inputResistance = input_res;
            this.outputResistance = output_res;
            this.delta = this.computeDelta();
            this.steps = freq_num;
        }

        private SweepParams() {
            this.resistorTolerance = 0.0D;
            this.capacitorTolerance = 0.0D;
            this.inductorTolerance = 0.0D;
            this.sweepCount = 0;
            this.skipCount = 0;
            this.delta = 0.0D;
            this.steps = 0;
        }

        /**
         * Builds an independent copy through copyFrom.
         */
        private SweepParams(SweepParams other) {
            this.resistorTolerance = 0.0D;
            this.capacitorTolerance = 0.0D;
            this.inductorTolerance = 0.0D;
            this.sweepCount = 0;
            this.skipCount = 0;
            this.delta = 0.0D;
            this.steps = 0;
            this.copyFrom(other);
        }

        public final void setSweepCount(int count) {
            this.sweepCount = Math.max(1, count);
        }

        public final void setSkipCount(int count) {
            this.skipCount = Math.max(0, count);
        }

        public final void copyFrom(SweepParams other) {
            this.minimum = other.minimum;
            this.maximum = other.maximum;
            this.points = other.points;
            this.resistorTolerance = other.resistorTolerance;
            this.capacitorTolerance = other.capacitorTolerance;
            this.inductorTolerance = other.inductorTolerance;
            this.inputResistance = other.inputResistance;
            this.outputResistance = other.outputResistance;
            this.sweepCount = other.sweepCount;
            this.skipCount = other.skipCount;
            this.delta = other.delta;
            this.steps = other.steps;
        }

        /**
         * Forces every field into a usable range. minimum is clamped first, so maximum is compared
         * with the clamped value: min 5 and max 3 give max 10, while min -5 and max -1 give 0 and
         * 0. Points and steps become at least 2, tolerances fall between 0 and 0.2, and both
         * resistances are at least 1000.
         */
        public final void clampValues() {
            this.minimum = Math.max(0.0D, minimum);
            this.maximum = maximum <= minimum ? minimum + minimum : maximum;
            this.points = Math.max(2, points);
            this.resistorTolerance = Math.max(0.0D, Math.min(0.2D, resistorTolerance));
            this.capacitorTolerance = Math.max(0.0D, Math.min(0.2D, capacitorTolerance));
            this.inductorTolerance = Math.max(0.0D, Math.min(0.2D, inductorTolerance));
            this.inputResistance = Math.max(1000.0D, inputResistance);
            this.outputResistance = Math.max(1000.0D, outputResistance);
            this.setSweepCount(sweepCount);
            this.setSkipCount(skipCount);
            this.delta = Math.max(0.0D, delta);
            this.steps = Math.max(2, steps);
        }

        /**
         * Ten over the geometric mean of the range: min 1 and max 100 give 1. A zero minimum
         * yields Infinity.
         */
        public final double computeDelta() {
            return 10.0 / Math.sqrt(minimum * maximum);
        }

        /**
         * Divides delta by steps as doubles, so steps 0 gives Infinity or NaN rather than an
         * exception.
         */
        public final double getStepSize() {
            double stepValue = delta;
            final double count = this.steps;
            return stepValue / count;
        }
    }

    /**
     * Six constants report frequency-domain; StepResponse and TransientVoltage do not.
     */
    enum ChartType {
        Magnitude_dB(R.string.ChartLblMagDb) {
            @Override
            public final boolean isFrequencyDomain() {
                return true;
            }
        },
        Magnitude_times(R.string.ChartLblMagTimes) {
            @Override
            public final boolean isFrequencyDomain() {
                return true;
            }
        },
        Magnitude_dBu(R.string.ChartLblMagDbU) {
            @Override
            public final boolean isFrequencyDomain() {
                return true;
            }
        },
        Magnitude_V(R.string.ChartLblMagV) {
            @Override
            public final boolean isFrequencyDomain() {
                return true;
            }
        },
        Phase_deg(R.string.ChartLblPhase) {
            @Override
            public final boolean isFrequencyDomain() {
                return true;
            }
        },
        GroupDelay(R.string.ChartLblDelay) {
            @Override
            public final boolean isFrequencyDomain() {
                return true;
            }
        },
        StepResponse(R.string.ChartLblStep) {
            @Override
            public final boolean isFrequencyDomain() {
                return false;
            }
        },
        TransientVoltage(R.string.ChartLblTransient) {
            @Override
            public final boolean isFrequencyDomain() {
                return false;
            }
        };

        private final String label;

        /**
         * Reads the label once, when the enum class initializes, so TheApp.loadString must work
         * before ChartType is first used.
         */
        ChartType(int resId) {
            this.label = TheApp.loadString(resId);
        }

        public abstract boolean isFrequencyDomain();

        /**
         * Each factory returns a new array, so a caller can change it without affecting others.
         */
        public static ChartType[] voltageMagnitude() {
            return new ChartType[]{Magnitude_V};
        }

        public static ChartType[] transientOnly() {
            return new ChartType[]{TransientVoltage};
        }

        public static ChartType[] decibelAndLinear() {
            return new ChartType[]{Magnitude_dB, Magnitude_times};
        }

        public static ChartType[] standardCharts() {
            return new ChartType[]{Magnitude_dB, Magnitude_times, Phase_deg, GroupDelay, StepResponse};
        }

        public static ChartType[] basicCharts() {
            return new ChartType[]{Magnitude_dB, Magnitude_times, Phase_deg};
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }
}
