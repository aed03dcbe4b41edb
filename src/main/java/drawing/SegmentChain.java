/*
 * Composite of stacked horizontal segment lines, a tip line, a frame rectangle and an optional
 * dot, with accessors that return segment and tip endpoints in model coordinates by adding the
 * composite offset.
 */
package drawing;

public final class SegmentChain extends CompositeShape {
    private final int tipIndex;

    public static float segmentOffset(int index) {
        // Equals 25 * index + 25; example: index 1 gives 50, index 3 gives 100.
        return 25f * (index - 1) + 25 + 25;
    }

    public SegmentChain(float offX, float offY, String label, String value, int size, boolean dot) {
        super(offX, offY, new Shape[2 + size + (dot ? 1 : 0)], label, 0, 30, value, 10, 0);
        tipIndex = size;
        Shape[] shapes = this.children;
        float position = 0;
        int segCount = 0;
        while (segCount < size) {
            shapes[segCount] = new Line(colorOutline, 3, new float[]{-50, 0}, new float[]{position, position});
            position -= 25;
            ++segCount;
        }
        shapes[segCount] = new Line(colorOutline, 3, new float[]{50, 100}, new float[]{0, 0});
        // For size 2 the frame spans y from -50 to 25, leaving 25 units around the segment lines
        // at 0 and -25.
        shapes[segCount + 1] = new RoundRect(colorLine, colorDanger, 3, 0, (1 - size) * 25 - 25, 50, 25);
        if (dot) shapes[segCount + 2] = new Ellipse(50, 0, 5, 0, 360, colorOutline);
        // The super constructor measured the still-empty children array, so bounds are computed
        // again once all children exist.
        this.updateBounds();
    }

    public final float jointX(int segment) {
        // Left end of a segment line, at x -50 and y -25 * segment; segment must be below size,
        // since index size holds the tip line.
        return this.offsetX + ((Line) children[segment]).xs[0];
    }

    public final float jointY(int segment) {
        return this.offsetY + ((Line) children[segment]).ys[0];
    }

    public final float tipX() {
        return this.offsetX + ((Line) children[tipIndex]).xs[1];
    }

    public final float tipY() {
        return this.offsetY + ((Line) children[tipIndex]).ys[1];
    }


}
