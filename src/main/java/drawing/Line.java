/*
 * Holds a polyline as parallel world-space coordinate arrays and draws it as joined segments,
 * mapping each point to originX + x times scale and originY - y times scale. scale, translate and
 * shift rewrite the arrays in place. The constructor keeps the arrays it is given, so a caller
 * holding them sees those changes, while copy makes independent arrays. Loops run over xs.length,
 * so ys must be at least that long.
 */
package drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Represents a polyline: a sequence of line segments passing through a sequence of points.
 */
public class Line extends Shape {
    final int color;
    final float strokeWidth;
    /**
     * Package-visible so ArrowedLine reuses them in its copy and its arrowheads.
     */
    final float[] xs;
    final float[] ys;

    public Line(int color, float strokeWidth, float[] xs, float[] ys) {
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.xs = xs;
        this.ys = ys;
    }

    public Line(float[] xs, float[] ys) {
        this(Shape.colorGuide, 3f, xs, ys);
    }

    public Line(int color, float[] xs, float[] ys) {
        this(color, 3f, xs, ys);
    }

    @Override
    final void scale(float shift) {
        int len = this.xs.length;
        float[] xs = this.xs;
        for (int i = 0; i < len; ++i) {
            // Mirrors about x = shift: with shift 10, x = 4 becomes 16.
            xs[i] = 2*shift - xs[i];
        }
    }

    @Override
    final void translate(float originX, float originY) {
        int size = this.xs.length;
        float[] xs = this.xs;
        float[] ys = this.ys;

        for (int i = 0; i < size; ++i) {
            // x is saved before xs[i] is overwritten, since the new y needs the old x.
            float x = xs[i];
            xs[i] = ys[i] - originY + originX;
            ys[i] = originY - (x - originX);
        }
    }

    @Override
    public final void shift(float dx, float dy) {
        int len = this.xs.length;
        float[] xs = this.xs;
        float[] ys = this.ys;

        for (int i = 0; i < len; ++i) {
            xs[i] += dx;
            ys[i] += dy;
        }
    }

    @Override
    Shape copy() {
        int size = this.xs.length;
        float[] xs = new float[size];
        System.arraycopy(this.xs, 0, xs, 0, size);

        size = this.ys.length;
        float[] ys = new float[size];
        System.arraycopy(this.ys, 0, ys, 0, size);

        return new Line(this.color, this.strokeWidth, xs, ys);
    }

    @Override
    public void draw(Canvas canvas, float originX, float originY, float scaleFactor) {
        Paint paint = new Paint();
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // At least 1 pixel wide however far the view is zoomed out.
        paint.setStrokeWidth(Math.max(this.strokeWidth * scaleFactor,1));

        float[] x = this.xs;
        float[] y = this.ys;
        int len = x.length;

        // Points are joined in order; a line with fewer than two points draws nothing.
        for (int i = 1; i < len; ++i) {
            canvas.drawLine(
                originX + x[i-1] * scaleFactor,
                originY - y[i-1] * scaleFactor,
                originX + x[i] * scaleFactor,
                originY - y[i] * scaleFactor,
                paint);
        }
    }

    @Override
    public final void paintWith(Bounds b) {
        float[] xs = this.xs, ys = this.ys;
        int len = xs.length;
        for (int i = 0; i < len; ++i) {
            // Only the points count toward the bounds, not the stroke width.
            b.extendX(xs[i]);
            b.extendY(ys[i]);
        }
    }

    @Override
    public final String toString() {
        return "Line, " + this.xs.length;
    }
}
