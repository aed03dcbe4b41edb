/*
 * Draws a full or partial ellipse onto a Canvas from a world-space centre, two radii, and start
 * and sweep angles in degrees, using the same origin, flipped y and scale as the other shapes.
 * scale and translate mirror or rotate the centre and adjust startAngle so the arc turns with it,
 * while the radii never change. A fill is drawn first only when the fill colour has nonzero alpha,
 * then the outline.
 */
package drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Represents an Ellipse or part of an ellipse, as in an arc.
 */
public final class Ellipse extends Shape {
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private final float radiusX;
    private final float radiusY;

    private float x;
    private float y;
    private float startAngle;

    private final float sweepAngle;

    public Ellipse(float x, float y, float xr, float yr, float startAngle, float sweepAngle, int strokeColor) {
        // A fillColor of 0 has zero alpha, so these arcs are outlined only.
        this(x,y,xr,yr,startAngle,sweepAngle,0,strokeColor,3f);
    }

    public Ellipse(float x, float y, float xr, float yr, float startAngle, float sweepAngle, int strokeColor, float strokeWidth) {
        this(x,y,xr,yr,startAngle,sweepAngle,0,strokeColor,strokeWidth);
    }

    public Ellipse(float x, float y, float xr, float yr, float startAngle, float sweepAngle, int fillColor, int strokeColor, float strokeWidth) {
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.x = x;
        this.y = y;
        this.radiusX = xr;
        this.radiusY = yr;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.fillColor = fillColor;
    }

    /**
     * Seven arguments ending in two ints are read as (x, y, xr, yr, startAngle, sweepAngle, color),
     * as most callers mean them; a stroke width after a color must then be written as a float.
     */
    public Ellipse(float x, float y, float xr, float yr, float startAngle, int sweepAngle, int strokeColor) {
        this(x,y,xr,yr,startAngle,sweepAngle,0,strokeColor,3f);
    }

    public Ellipse(float x, float y, float radius, float startAngle, float sweepAngle, int strokeColor) {
        this(x,y,radius,radius,startAngle,sweepAngle,0,strokeColor,3f);
    }

    public Ellipse(float x, float y, float radius, float startAngle, float sweepAngle, int strokeColor, float strokeWidth) {
        this(x,y,radius,radius,startAngle,sweepAngle,0,strokeColor,strokeWidth);
    }

    public Ellipse(float x, float y, float radius, int strokeColor) {
        // The colour argument lands in the fill slot and the stroke colour is 0 (fully transparent
        // ARGB), so this circle is filled and its outline pass uses colour 0; the constructor
        // below does the same.
        this(x,y,radius,radius,0,360,strokeColor,0,3f);
    }

    public Ellipse(float x, float y, float xr, float yr, int strokeColor) {
        this(x,y,xr,yr,0,360,strokeColor,0,3f);
    }

    @Override
    final void scale(float shift) {
        // Mirrors the centre about x = shift and the arc with it, mapping angle a to 180 - a: an
        // arc starting at 0 and sweeping 90 becomes one starting at 90.
        this.x = 2*shift - this.x;
        this.startAngle = 180 - this.startAngle - this.sweepAngle;
    }

    @Override
    final void translate(float originX, float originY) {
        float tmp = this.x;
        // Quarter turn about (originX, originY): with the origin at (0, 0), centre (1, 0) moves to
        // (0, -1), and adding 90 to startAngle turns the arc by the same step.
        this.x = this.y - originY + originX;
        this.y = originY - (tmp - originX);
        this.startAngle += 90f;
    }

    @Override
    public final void shift(float dx, float dy) {
        this.x += dx;
        this.y += dy;
    }

    @Override
    final Ellipse copy() {
        return new Ellipse(x,y,radiusX,radiusY,startAngle,sweepAngle,fillColor,strokeColor,strokeWidth);
    }

    @Override
    public final void draw(Canvas canvas, float originX, float originY, float scaleFactor) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Math.max(this.strokeWidth * scaleFactor,1));

        // Radii are truncated and the centre rounded to whole pixels before the bounding rectangle
        // is built.
        int xr = (int)(this.radiusX * scaleFactor);
        int yr = (int)(this.radiusY * scaleFactor);
        int x = Math.round(originX + this.x * scaleFactor);
        int y = Math.round(originY - this.y * scaleFactor);
        RectF r = new RectF(x - xr, y - yr, x + xr, y + yr);
        int color = this.fillColor;
        // Alpha byte test: a colour with zero alpha skips the fill pass.
        if ((color & 0xff000000) != 0) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            // useCenter is false, so a partial arc fills the region between the arc and its chord.
            canvas.drawArc(r, startAngle, sweepAngle,false, paint);
        }
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(r, startAngle, sweepAngle,false, paint);
    }

    @Override
    public final void paintWith(Bounds b) {
        // Uses the whole ellipse's box regardless of sweep, so a partial arc reports the full
        // extent.
        b.extendRect(this.x - this.radiusX, this.y - this.radiusY, this.x + this.radiusX, this.y + this.radiusY);
    }

    @Override
    public final String toString() {
        return "Ellipse, x = " + this.x + ", y = " + this.y + ", xr = " + this.radiusX + ", yr = " + this.radiusY;
    }
}
