package converter;

import java.io.Serializable;

/**
 * Compensator design that the SMPS Bode chart plots: the crossover frequency, the gain the
 * compensator must add there (1/|G(fc)|), and its zero and pole placements. Two placements give a
 * type II compensator (current mode), four a type III (voltage mode); the empty instance means no
 * design.
 */
public final class Characteristics implements Serializable {
    public final int type;
    public final double crossover, gain;
    public final double zero, pole, zero2, pole2;

    public Characteristics() {
        this(0, 0, 0, 0, 0, 0, 0);
    }

    public Characteristics(double fc, double gain, double fz, double fp) {
        this(2, fc, gain, fz, fp, 0, 0);
    }

    public Characteristics(double fc, double gain, double fz, double fp, double fz2, double fp2) {
        this(3, fc, gain, fz, fp, fz2, fp2);
    }

    private Characteristics(int type, double fc, double gain, double fz, double fp, double fz2, double fp2) {
        this.type = type;
        crossover = fc;
        this.gain = gain;
        zero = fz;
        pole = fp;
        zero2 = fz2;
        pole2 = fp2;
    }
}
