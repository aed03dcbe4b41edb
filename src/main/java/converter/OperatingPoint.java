package converter;

/**
 * Mutable settings holder for limit, threshold, scale and enabled; omitted values default to scale
 * 1.0 and enabled true, or to threshold 0.55 and limit 10.
 */
public class OperatingPoint {

    public double limit;
    public double threshold;
    public double scale;
    public boolean enabled;
    public OperatingPoint(double l, double t) {
        scale = 1.0;
        enabled=true;
        limit=l;threshold=t;
    }

    public OperatingPoint(double l, double t, double s,boolean e) {
        limit=l;threshold=t;scale=s;enabled=e;
    }

    public OperatingPoint(boolean e) {
        threshold=0.55;limit=10;scale=1.0;enabled=e;
    }
}
