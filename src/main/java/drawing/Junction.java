/*
 * Draws a filled dot at a world-space point; its radius, 6 by default, is in world units and so
 * grows and shrinks with scaleFactor. It follows the same mirror, quarter-turn rotation and shift
 * as the other shapes, and it reports a square of side 2 times radius to bounds.
 */
package drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Represents a junction dot that appears on top of lines to indicate they join.
 */
public final class Junction extends Shape {
    private final int color;
    private float x;
    private float y;
    private final float radius;

    public Junction(float x, float y) {
        this.x = x;
        this.y = y;
        this.radius = 6;
        this.color = Shape.colorGuide;
    }

    public Junction(float x, float y, float radius, int color) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.color = color;
    }

    /**
     * The dot keeps its radius under scale; its x is mirrored about x = scale, as in Line.
     */
    @Override
    final void scale(float scale) {
        this.x = 2*scale - this.x;
    }

    @Override
    final void translate(float originX, float originY) {
        // Same quarter turn about the origin point as Ellipse and Line: with origin (0, 0), (1, 0)
        // goes to (0, -1).
        float oldX = this.x;
        this.x = this.y - originY + originX;
        this.y = originY - (oldX - originX);
    }

    @Override
    public final void shift(float dx, float dy) {
        this.x += dx;
        this.y += dy;
    }

    @Override
    final Shape copy() {
        return new Junction(x, y, radius, color);
    }

    @Override
    public final void draw(Canvas canvas, float originX, float originY, float scaleFactor) {
        float r = this.radius * scaleFactor;
        float x = originX + this.x * scaleFactor;
        // World y grows upward, so it is subtracted from originY for screen space.
        float y = originY - this.y * scaleFactor;
        Paint paint = new Paint();
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, r, paint);
    }

    @Override
    public final void paintWith(Bounds b) {
        float x = this.x, y = this.y, p = this.radius;
        b.extendRect(x - p, y - p, x + p, y + p);
    }

    @Override
    public final String toString() {
        return "Junction: x = " + this.x + ", y = " + this.y;
    }
}
