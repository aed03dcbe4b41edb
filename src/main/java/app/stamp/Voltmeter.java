/*
 * Models a two-node meter with no stamp of its own. It reports the voltage of node 1 minus node 0,
 * either as a real value or written into a complex reading supplied by the caller.
 */
package app.stamp;

import math.Complex;

public final class Voltmeter extends Element {
    @Override
    final int getNodeCount() {
        return 2;
    }

    @Override
    public final Voltmeter clone() throws CloneNotSupportedException {
        return (Voltmeter) super.clone();
    }

    public final double getVoltage() {
        return realValues[1] - realValues[0];
    }

    public final void recordReading(final Complex reading) {
        reading.set(realValues[1], imagValues[1]).subtractInPlace(realValues[0], imagValues[0]);
    }

    @Override
    public final String toString() {
        return "Voltmeter";
    }
}
