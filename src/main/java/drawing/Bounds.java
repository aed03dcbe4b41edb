/*
 * Accumulates an axis-aligned box in world units by keeping running minima and maxima of points,
 * rectangles or other boxes. reset, also run by the no-argument constructor, sets the minima to
 * +infinity and the maxima to -infinity, so the first value extended in becomes both limits.
 */
package drawing;

/**
 * Used to find and store the bounds of a list of shapes.
 */
public final class Bounds {

    public float minX;
    public float minY;
    public float maxX;
    public float maxY;

    public Bounds() {
        this.reset();
    }

    public Bounds(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Each axis is merged on its own, so the result covers both the old box and the new rectangle.
     */
    public final void extendRect(float minX, float minY, float maxX, float maxY) {
        this.minX = Math.min(minX, this.minX);
        this.maxX = Math.max(maxX, this.maxX);

        this.minY = Math.min(minY, this.minY);
        this.maxY = Math.max(maxY, this.maxY);
    }

    public final void extendBounds(Bounds b) {
        this.minX = Math.min(b.minX, this.minX);
        this.maxX = Math.max(b.maxX, this.maxX);

        this.minY = Math.min(b.minY, this.minY);
        this.maxY = Math.max(b.maxY, this.maxY);
    }

    /**
     * e.g. after reset, extendX(3) then extendX(-1) leave minX = -1 and maxX = 3.
     */
    final void extendX(float x) {
        this.minX = Math.min(x, this.minX);
        this.maxX = Math.max(x, this.maxX);
    }

    final void extendY(float y) {
        this.minY = Math.min(y, this.minY);
        this.maxY = Math.max(y, this.maxY);
    }

    /**
     * Before anything is extended in, this is NaN (infinity plus negative infinity), and width and
     * height are negative infinity.
     */
    public final float centerX() {
        return (this.minX + this.maxX) * 0.5f;
    }

    public final float centerY() {
        return (this.minY + this.maxY) * 0.5f;
    }

    public final float height() {
        return this.maxY - this.minY;
    }

    public final float width() {
        return this.maxX - this.minX;
    }

    public void reset() {
        this.minX = Float.POSITIVE_INFINITY;
        this.minY = Float.POSITIVE_INFINITY;
        this.maxX = Float.NEGATIVE_INFINITY;
        this.maxY = Float.NEGATIVE_INFINITY;
    }

    @Override
    public final String toString() {
        return "Bound: minX = " + this.minX + ", minY = " + this.minY + ", maxX = " + this.maxX + ", maxY = " + this.maxY;
    }
}
