package model;

/**
 * Enumeration defining standard E-series.
 *
 */
public enum ESeries {
    /**
     * The E3 series: 10, 22, 47.
     */
    E3 {
        @Override
        public double getTolerance() {
            // Tolerance is a fraction, so 0.2 means plus or minus 20 percent.
            return 0.2;
        }

        @Override
        public double[] getValues() {
            return e3Values;
        }

        @Override
        public String toString() {
            return "E3 20%";
        }
    },
    /**
     * The E6 series: 10, 15, 22, 33, 47, 68.
     */
    E6 {
        @Override
        public double getTolerance() {
            return 0.2;
        }

        @Override
        public double[] getValues() {
            return e6Values;
        }

        @Override
        public String toString() {
            return "E6 20%";
        }
    },
    /**
     * The E12 series: 10, 12, 15, 18, 22, 27, 33, 39, 47, 56, 68, 82.
     */
    E12 {
        @Override
        public double getTolerance() {
            return 0.1;
        }

        @Override
        public double[] getValues() {
            return e12Values;
        }

        @Override
        public String toString() {
            return "E12 10%";
        }
    },
    /**
     * The E24 series: 10, 11, 12, 13, 15, 16, 18, 20, 22, 24, 27, 30, 33, 36, 39, 43, 47, 51, 56, 62, 68, 75, 82, 91.
     */
    E24 {
        @Override
        public double getTolerance() {
            return 0.05;
        }

        @Override
        public double[] getValues() {
            return e24Values;
        }

        @Override
        public String toString() {
            return "E24 5%";
        }
    },
    /**
     * The E48 series: 100, 105, 110, 115, 121, 127, 133, 140, 147, 154, 162, 169, 178, 187, 196, 205, 215, 226, 237,
     * 249, 261, 274, 287, 301, 316, 332, 348, 365, 383, 402, 422, 442, 464, 487, 511, 536, 562, 590, 619, 649, 681,
     * 715, 750, 787, 825, 866, 909, 953.
     */
    E48 {
        @Override
        public double getTolerance() {
            return 0.02;
        }

        @Override
        public double[] getValues() {
            return e48Values;
        }

        @Override
        public String toString() {
            return "E48 2%";
        }
    },
    /**
     * The E96 series: 100, 102, 105, 107, 110, 113, 115, 118, 121, 124, 127, 130, 133, 137, 140, 143, 147, 150, 154,
     * 158, 162, 165, 169, 174, 178, 182, 187, 191, 196, 200, 205, 210, 215, 221, 226, 232, 237, 243, 249, 255, 261,
     * 267, 274, 280, 287, 294, 301, 309, 316, 324, 332, 340, 348, 357, 365, 374, 383, 392, 402, 412, 422, 432, 442,
     * 453, 464, 475, 487, 499, 511, 523, 536, 549, 562, 576, 590, 604, 619, 634, 649, 665, 681, 698, 715, 732, 750,
     * 768, 787, 806, 825, 845, 866, 887, 909, 931, 953, 976.
     */
    E96 {
        @Override
        public double getTolerance() {
            return 0.01;
        }

        @Override
        public double[] getValues() {
            return e96Values;
        }

        @Override
        public String toString() {
            return "E96 1%";
        }
    },
    /**
     * The E192 series: 100, 101, 102, 104, 105, 106, 107, 109, 110, 111, 113, 114, 115, 117, 118, 120, 121, 123, 124,
     * 126, 127, 129, 130, 132, 133, 135, 137, 138, 140, 142, 143, 145, 147, 149, 150, 152, 154, 156, 158, 160, 162,
     * 164, 165, 167, 169, 172, 174, 176, 178, 180, 182, 184, 187, 189, 191, 193, 196, 198, 200, 203, 205, 208, 210,
     * 213, 215, 218, 221, 223, 226, 229, 232, 234, 237, 240, 243, 246, 249, 252, 255, 258, 261, 264, 267, 271, 274,
     * 277, 280, 284, 287, 291, 294, 298, 301, 305, 309, 312, 316, 320, 324, 328, 332, 336, 340, 344, 348, 352, 357,
     * 361, 365, 370, 374, 379, 383, 388, 392, 397, 402, 407, 412, 417, 422, 427, 432, 437, 442, 448, 453, 459, 464,
     * 470, 475, 481, 487, 493, 499, 505, 511, 517, 523, 530, 536, 542, 549, 556, 562, 569, 576, 583, 590, 597, 604,
     * 612, 619, 626, 634, 642, 649, 657, 665, 673, 681, 690, 698, 706, 715, 723, 732, 741, 750, 759, 768, 777, 787,
     * 796, 806, 816, 825, 835, 845, 856, 866, 876, 887, 898, 909, 920, 931, 942, 953, 965, 976, 988.
     */
    E192 {

        @Override
        public double getTolerance() {
            return 0.005;
        }

        @Override
        public double[] getValues() {
            return e192Values;
        }

        @Override
        public String toString() {
            return "E192 0.5%";
        }
    };


    // E-series values
    private static final double[] e3Values = {10, 22, 47,};
    private static final double[] e6Values = {10, 15, 22, 33, 47, 68};
    private static final double[] e12Values = {10, 12, 15, 18, 22, 27, 33, 39, 47, 56, 68, 82};
    private static final double[] e24Values = {10, 11, 12, 13, 15, 16, 18, 20, 22, 24, 27, 30, 33, 36, 39, 43, 47, 51,
            56, 62, 68, 75, 82, 91};
    /**
     * E48 and above hold three significant digits (100..953), while E3..E24 hold two (10..91);
     * decadeScale and the searches work for both because they only compare against the first and
     * last entries.
     */
    private static final double[] e48Values = {100, 105, 110, 115, 121, 127, 133, 140, 147, 154, 162, 169, 178, 187,
            196, 205, 215, 226, 237, 249, 261, 274, 287, 301, 316, 332, 348, 365, 383, 402, 422, 442, 464, 487, 511,
            536, 562, 590, 619, 649, 681, 715, 750, 787, 825, 866, 909, 953,};
    private static final double[] e96Values = {100, 102, 105, 107, 110, 113, 115, 118, 121, 124, 127, 130, 133, 137,
            140, 143, 147, 150, 154, 158, 162, 165, 169, 174, 178, 182, 187, 191, 196, 200, 205, 210, 215, 221, 226, 232,
            237, 243, 249, 255, 261, 267, 274, 280, 287, 294, 301, 309, 316, 324, 332, 340, 348, 357, 365, 374, 383, 392,
            402, 412, 422, 432, 442, 453, 464, 475, 487, 499, 511, 523, 536, 549, 562, 576, 590, 604, 619, 634, 649, 665,
            681, 698, 715, 732, 750, 768, 787, 806, 825, 845, 866, 887, 909, 931, 953, 976,};
    private static final double[] e192Values = {100, 101, 102, 104, 105, 106, 107, 109, 110, 111, 113,
            114, 115, 117, 118, 120, 121, 123, 124, 126, 127, 129, 130, 132, 133, 135, 137, 138, 140, 142, 143, 145, 147,
            149, 150, 152, 154, 156, 158, 160, 162, 164, 165, 167, 169, 172, 174, 176, 178, 180, 182, 184, 187, 189, 191,
            193, 196, 198, 200, 203, 205, 208, 210, 213, 215, 218, 221, 223, 226, 229, 232, 234, 237, 240, 243, 246, 249,
            252, 255, 258, 261, 264, 267, 271, 274, 277, 280, 284, 287, 291, 294, 298, 301, 305, 309, 312, 316, 320, 324,
            328, 332, 336, 340, 344, 348, 352, 357, 361, 365, 370, 374, 379, 383, 388, 392, 397, 402, 407, 412, 417, 422,
            427, 432, 437, 442, 448, 453, 459, 464, 470, 475, 481, 487, 493, 499, 505, 511, 517, 523, 530, 536, 542, 549,
            556, 562, 569, 576, 583, 590, 597, 604, 612, 619, 626, 634, 642, 649, 657, 665, 673, 681, 690, 698, 706, 715,
            723, 732, 741, 750, 759, 768, 777, 787, 796, 806, 816, 825, 835, 845, 856, 866, 876, 887, 898, 909, 920, 931,
            942, 953, 965, 976, 988,};


    /**
     * Returns the tolerance of the series.
     * @return The tolerance as a fraction (for example 0.05 for 5%).
     */
    public abstract double getTolerance();

    /**
     * Returns the standard values series.
     * @return The standard values series, as a double array.
     */
    public abstract double[] getValues();

    // binary search
    private static int searchIndex(double[] values, double searchKey) {
        // Returns the index of a value within 0.001 of the key, or -(insertion point + 1) when
        // there is none. The tolerance absorbs floating error from dividing by a power of ten, for
        // example 4.7e-9 / 1e-10 giving 46.99999...
        int low = 0;
        int high = values.length - 1;
        while (true) {
            if (low > high) {
                return -(low + 1); // key not found
            }
            // The unsigned shift keeps the midpoint non-negative even if low + high overflowed
            // int.
            int mid = (low + high) >>> 1; // update mid value (binary shift, unsigned int)
            double delta = values[mid] - searchKey;
            if (delta < -0.001) {
                low = mid + 1;
            } else if (delta > 0.001) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
    }

    /**
     * Rounds the value to nearest standard value in the series. If the value is zero or negative, the value is not
     * rounded.
     * @param value The value.
     * @param values The series. If <code>null</code> no rounding is performed.
     * @return The rounded value.
     * @see #roundToNearestPair(double, double[], double[])
     */
    public static double roundToNearest(double value, double[] values) {
        // Zero and negative values would give a NaN or infinite logarithm in decadeScale, so they
        // are returned unchanged.
        if (value <= 0d) {
            return value;
        }
        double factor;
        double result;
        if (values != null) {
            factor = decadeScale(value, values); // calculate decade
            // After scaling, value / factor lies between the first and last series entries. For
            // example, 4700 with E12 gives a factor of 100 and a key of 47.
            int i = searchIndex(values, value / factor); // search series index in the current decade
            double fract1, fract2;
            if (i < 0) { // standard value is not in series
                i = -i - 1; // set bounding index
                // The key lies above the last entry, so the upper neighbour is the first entry of
                // the next decade.
                if (i >= values.length) {
                    i -= values.length;
                    factor *= 10d;
                } // convert to ascending index
                fract1 = values[i] * factor; // upper bound
                // A bounding index of 0 means the lower neighbour is the last entry of the
                // previous decade.
                if (--i < 0) {
                    i += values.length;
                    factor *= 0.1d;
                } // convert to descending index
                fract2 = values[i] * factor; // lower bound
                // On an exact tie the upper bound wins. For 4700 with E3 after scaling, 22 and 47
                // bracket nothing and 47 is an exact match; for 3450 with E6 (33 and 47) the
                // result is 3300.
                result = Math.abs(value - fract2) < Math.abs(value - fract1) ? fract2 : fract1; // compare lower and upper bound
            } else {
                result = value; // no adjustment needed, already in the series
            }
        } else {
            result = value;
        }
        return result;
    }

    /**
     * Rounds the value to the nearest standard values in the series. If the value is zero or negative, zero is
     * returned as the only value. If the two nearest values are equidistant to the given value, both values are
     * returned.
     * @param value The value.
     * @param series The series.
     * @param valueBuffer The output buffer. It must contain at least two elements.
     * @return The number of returned values.
     * @see #roundToNearest(double, double[])
     */
    public static int roundToNearestPair(double value, double[] series, double[] valueBuffer) {
        // The buffer must hold at least two elements, because a tie writes both neighbours.
        if (value <= 0d) {
            valueBuffer[0] = 0d;
            return 1;
        }
        double factor = decadeScale(value, series); // calculate decade
        int i = searchIndex(series, value / factor); // search series index in the current decade
        double fract1, fract2, d1, d2;
        if (i < 0) { // standard value is not in series
            i = -i - 1; // set bounding index
            if (i >= series.length) {
                i -= series.length;
                factor *= 10d;
            } // convert to ascending index
            fract1 = series[i] * factor; // upper bound
            if (--i < 0) {
                i += series.length;
                factor *= 0.1d;
            } // convert to descending index
            fract2 = series[i] * factor; // lower bound
            d1 = Math.abs(value - fract2);
            d2 = Math.abs(value - fract1);
            // This is an exact double comparison, so a tie is reported only when both distances
            // are bitwise equal.
            if (d1 == d2) {
                // case of two nearest values - return them both
                valueBuffer[0] = fract2;
                valueBuffer[1] = fract1;
                return 2;
            }
            value = d1 < d2 ? fract2 : fract1; // compare lower and upper bound
        }
        valueBuffer[0] = value;
        return 1;
    }

    /**
     * Gets an iterator that starts at the lowest series value that is higher than or equal to the target value.
     * @param value The target value.
     * @param series The series.
     * @return The iterator.
     */
    public static ValueIterator ceilingIterator(double value, double[] series) {
        // Unlike ceilingValue, there is no check for non-positive or null input here. The value
        // must be positive and the series non-null.
        double scale = decadeScale(value, series); // calculate decade
        int index = searchIndex(series, value / scale); // search series index in the current decade
        if (index < 0) {
            index = -index - 1; // set right boundary index
            if (index >= series.length) {
                index = 0;
                scale *= 10d;
            } // convert to ascending index in next decade
        }
        return new ValueIterator(series, index, scale);
    }

    /**
     * Searches the series for the key.
     * @param series The series.
     * @param searchKey The key.
     * @return The index of the key, or the index at which the key would be inserted if it is not in the series.
     */
    public static int insertionIndex(double[] series, double searchKey) {
        // Uses the same 0.001 match tolerance as searchIndex, but returns the plain insertion
        // point instead of a negative encoding.
        int low = 0;
        int high = series.length - 1;
        while (true) {
            if (low > high) {
                return low; // key not found -> return selector value which determines where to insert the key
            }
            int mid = (low + high) >>> 1; // update mid value (binary shift, unsigned int)
            double delta = series[mid] - searchKey;
            if (delta < -0.001) {
                low = mid + 1;
            } else if (delta > 0.001) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
    }

    /**
     * Gets an iterator that starts at the highest series value that is lower than or equal to the target value.
     * @param value The target value.
     * @param series The series.
     * @return The iterator.
     */
    public static ValueIterator floorIterator(double value, double[] series) {
        double scale = decadeScale(value, series); // calculate decade
        int index = searchIndex(series, value / scale); // search series index in the current decade
        if (index < 0) {
            // -index - 2 equals the insertion point minus one, which is the entry just below the
            // key.
            index = -index - 2; // set left boundary index
            if (index < 0) {
                index += series.length;
                scale *= 0.1d;
            } // convert to descending index in previous decade
        }
        return new ValueIterator(series, index, scale);
    }

    /**
     * Gets an iterator that starts at the lowest series value that is strictly higher than the target value.
     * @param value The target value.
     * @param series The series.
     * @return The iterator.
     */
    public static ValueIterator higherIterator(double value, double[] series) {
        double scale = decadeScale(value, series); // calculate decade
        int index = searchIndex(series, value / scale); // search series index in the current decade
        // On an exact match, the iterator starts one step past it so that the match itself is
        // excluded.
        if (index >= 0) {
            index++; // next index
            if (index >= series.length) {
                index -= series.length;
                scale *= 10d;
            } // convert to ascending index in next decade
            return new ValueIterator(series, index, scale);
        } else {
            index = -index - 1; // set right boundary index
            if (index >= series.length) {
                index = 0;
                scale *= 10d;
            } // convert to ascending index in next decade
            return new ValueIterator(series, index, scale);
        }
    }

    /**
     * Rounds the value to the closest higher standard value in the series. If the value is zero or negative, or exact
     * standard value is already in the proper series, the value is not rounded and given value is returned.
     * @param value The value.
     * @param series The series. If <code>null</code> no rounding is performed.
     * @return The rounded value.
     * @see #ceilingIterator(double, double[])
     */
    public static double ceilingValue(double value, double[] series) {
        if (value <= 0d) {
            return value;
        }
        if (series != null) {
            double scale = decadeScale(value, series); // calculate decade
            int index = searchIndex(series, value / scale); // search series index in the current decade
            if (index < 0) {
                index = -index - 1; // set right boundary index
                if (index >= series.length) {
                    index = 0;
                    scale *= 10d;
                } // convert to ascending index in next decade
                // A value already in the series (within 0.001 after scaling) is returned
                // unchanged, not snapped to the exact entry.
                value = series[index] * scale;
            }
        }
        return value;
    }

    /**
     * Gets an iterator that starts at the highest series value that is strictly lower than the target value.
     * @param value The target value.
     * @param series The series.
     * @return The iterator.
     */
    public static ValueIterator lowerIterator(double value, double[] series) {
        double scale = decadeScale(value, series); // calculate decade
        int index = searchIndex(series, value / scale); // search series index in the current decade
        // On an exact match, the iterator starts one step before it so that the match itself is
        // excluded.
        if (index >= 0) {
            index--; // previous index
            if (index < 0) {
                index += series.length;
                scale *= 0.1d;
            } // convert to descending index in previous decade
            return new ValueIterator(series, index, scale);
        } else {
            index = -index - 2; // set left boundary index
            if (index < 0) {
                index += series.length;
                scale *= 0.1d;
            } // convert to descending index in previous decade
            return new ValueIterator(series, index, scale);
        }
    }

    /**
     * Rounds the value to the closest lower standard value in the series. If the value is zero or negative, or exact
     * standard value is already in the proper series, the value is not rounded and given value is returned.
     * @param value The value.
     * @param series The series. If <code>null</code> no rounding is performed.
     * @return The rounded value.
     * @see #floorIterator(double, double[])
     */
    public static double floorValue(double value, double[] series) {
        if (value <= 0d) {
            return value;
        }
        if (series != null) {
            double scale = decadeScale(value, series); // calculate decade
            int index = searchIndex(series, value / scale); // search series index in the current decade
            if (index < 0) {
                index = -index - 2; // set left boundary index
                if (index < 0) {
                    index += series.length;
                    scale *= 0.1d;
                } // convert to descending index in previous decade
                value = series[index] * scale;
            }
        }
        return value;
    }

    /**
     * Calculates decade scale.
     * @param value The value.
     * @param values The values series.
     * @return A new decade scale.
     */
    public static double decadeScale(double value, double[] values) {
        double factor;
        // The series must be non-empty and sorted ascending. Only the first and last entries bound
        // the decade.
        double first = values[0];
        if (value < first) {
            // A value below the first entry gives a negative power. For example, 4.7 with E12
            // gives floor(log10(0.47)) = -1, so the scale is 0.1 and the key is 47.
            factor = Math.floor(Math.log10(value / first));
        } else {
            double last = values[values.length - 1];
            if (value > last) {
                // A value above the last entry gives a positive power. For example, 4700 with E12
                // gives ceil(log10(4700/82)) = 2, so the scale is 100.
                factor = Math.ceil(Math.log10(value / last));
            } else {
                return 1d; // same decade
            }
        }
        return Math.pow(10d, factor);
    }

    /**
     * Gets the default E-series values: E24.
     * @return The default values.
     */
    public static double[] defaultValues() {
        return E24.getValues();
    }


    /**
     * Iterates over the series values across decades, starting at a given index and decade scale.
     *
     */
    public static final class ValueIterator {

        private final double[] values;
        private final int startIndex;
        private final double startScale;
        private int index;
        private double scale;


        // constructor
        private ValueIterator(double[] arr, int idx, double scl) {
            values = arr;
            startIndex = idx;
            index = idx;
            startScale = scl;
            scale = scl;
        }

        /**
         * The copy starts from the other iterator's current index and scale, and reset() on the
         * copy restores that index and scale.
         */
        public ValueIterator(ValueIterator other) {
            values = other.values;
            startIndex = other.index;
            index = startIndex;
            startScale = other.scale;
            scale = other.scale;
        }


        // steps back one value; returns false once the start index is reached again
        public final boolean hasPrevious() {
            // This moves the cursor as a side effect, unlike a usual hasPrevious. A full cycle
            // returns false when it reaches startIndex, but the scale has already shifted down a
            // decade by then.
            if (--index < 0) {
                index += values.length;
                scale *= 0.1d;
            }
            return index != startIndex;
        }

        // steps forward one value; returns false once the start index is reached again
        public final boolean hasNext() {
            // This advances the cursor as a side effect. After one full pass it returns false at
            // startIndex, with the scale ten times the starting scale.
            if (++index >= values.length) {
                index = 0;
                scale *= 10d;
            }
            return index != startIndex;
        }

        public final double current() {
            return values[index] * scale;
        }

        public final double previous() {
            double res = values[index] * scale;
            if (--index < 0) {
                index += values.length;
                scale *= 0.1d;
            }
            return res;
        }

        public final double next() {
            double res = values[index] * scale;
            if (++index >= values.length) {
                index = 0;
                scale *= 10d;
            }
            return res;
        }

        public final void reset() {
            index = startIndex;
            scale = startScale;
        }
    }
}
