/*
 * Closed outline given by parallel x and y arrays in model units, which draw fills and then
 * strokes. The arrays are stored as passed and changed in place by scale, translate and shift, so
 * copy builds fresh arrays before any change reaches a duplicate. paintWith feeds each vertex to a
 * Bounds.
 */
package drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public final class Polygon extends Shape {
    private final int fillColor, color;
    private final float thickness;
    /**
     * Must have equal length; loops run over xs.length and index ys with the same i.
     */
    private final float[] xs, ys;

    public Polygon(int fillColor, int color, float thickness, float[] xs, float[] ys) {
        this.fillColor = fillColor;
        this.color = color;
        this.thickness = thickness;
        this.xs = xs;
        this.ys = ys;
    }

    public Polygon(int fillColor, int color, float[] xs, float[] ys) {
        this(fillColor, color, 3, xs, ys);
    }

    @Override
    final void scale(float scale) {
        int i = 0;
        // Mirrors each x about x = scale by computing 2 * scale - x, so with scale 10 an x of 3
        // becomes 17; y is unchanged.
        float k = scale + scale;
        float[] xs = this.xs;
        for (int n = xs.length; i < n; ++i) xs[i] = k - xs[i];
    }

    @Override
    final void translate(float originX, float originY) {
        int i = 0;
        float[] xs = this.xs;
        float[] ys = this.ys;
        float x;
        for (int n = xs.length; i < n; ++i) {
            x = xs[i];
            // This rotates each point a quarter turn about (originX, originY). Both coordinates
            // are read before either is written, so x is kept first.
            xs[i] = ys[i] - originY + originX;
            ys[i] = originY - (x - originX);
        }
    }

    @Override
    public final void shift(float offX, float offY) {
        int i = 0;
        for (int n = xs.length; i < n; ++i) {
            xs[i] += offX;
            ys[i] += offY;
        }
    }

    @Override
    final Shape copy() {
        float[] xsCopy, ysCopy;
        int length = (xsCopy = xs).length;
        System.arraycopy(xsCopy, 0, xsCopy = new float[length], 0, length);
        length = (ysCopy = ys).length;
        System.arraycopy(ysCopy, 0, ysCopy = new float[length], 0, length);
        return new Polygon(fillColor, color, thickness, xsCopy, ysCopy);
    }

    @Override
    public final void draw(Canvas canvas, float zeroX, float zeroY, float sf) {
        float[] xs = this.xs;
        float[] ys = this.ys;
        // Needs at least one point, since xs[0] is read unconditionally; the same path serves the
        // fill and the stroke.
        final Object path = new Path();
        ((Path) path).moveTo(zeroX + xs[0] * sf, zeroY - ys[0] * sf);
        int i = 1;
        for (int size = xs.length; i < size; ++i) {
            ((Path) path).lineTo(zeroX + xs[i] * sf, zeroY - ys[i] * sf);
        }
        ((Path) path).close();
        Paint p = new Paint();
        p.setColor(fillColor);
        p.setStyle(Paint.Style.FILL);
        canvas.drawPath((Path) path, p);
        p.setColor(this.color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width scales with sf but never falls below 1 pixel; example: thickness 3 at sf
        // 0.2 gives 1, not 0.6.
        p.setStrokeWidth(Math.max(sf * this.thickness, 1));
        canvas.drawPath((Path) path, p);
    }

    @Override
    public final void paintWith(final Bounds bounds) {
        int i = 0;
        final float[] xs = this.xs;
        final float[] ys = this.ys;
        for (int size = xs.length; i < size; ++i) {
            bounds.extendX(xs[i]);
            bounds.extendY(ys[i]);
        }
    }

}
