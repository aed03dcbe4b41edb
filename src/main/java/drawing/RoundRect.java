package drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class RoundRect extends Shape {
    private final int fillColor, color;
    private final float thickness, cornerRadius;
    /**
     * The two corners: (x1, y1) and (x2, y2).
     */
    private float x1, y1, x2, y2;

    public RoundRect(int fillColor, float x1, float y1, float x2, float y2) {
        this(fillColor, 0, 0, x1, y1, x2, y2, 0);
    }

    public RoundRect(int fillColor, float x1, float y1, float x2, float y2, float cornerRadius) {
        this(fillColor, 0, 0, x1, y1, x2, y2, cornerRadius);
    }

    public RoundRect(int fillColor, int color, float thickness, float x1, float y1, float x2, float y2) {
        this(fillColor, color, thickness, x1, y1, x2, y2, 0);
    }

    public RoundRect(int fillColor, int color, float thickness, float x1, float y1, float x2, float y2, float cornerRadius) {
        this.fillColor = fillColor;
        this.color = color;
        this.thickness = thickness;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.cornerRadius = cornerRadius;
    }

    @Override
    final void scale(float scale) {
        final float s = scale + scale;
        // This mirrors both x edges about x = scale, the same way as Polygon.scale; after the
        // mirror, x1 may be greater than x2.
        this.x1 = s - this.x1;
        this.x2 = s - this.x2;
    }

    @Override
    final void translate(float originX, float originY) {
        // The old x1 is saved before it is overwritten, because the new y2 is computed
        // from it. This is the same quarter-turn rotation as in Polygon, applied to the two
        // corners.
        float oldX1 = this.x1;
        this.x1 = this.y1 - originY + originX;
        this.y1 = originY - (this.x2 - originX);
        this.x2 = this.y2 - originY + originX;
        this.y2 = originY - (oldX1 - originX);
    }

    @Override
    public final void shift(float offX, float offY) {
        this.x1 += offX;
        this.x2 += offX;
        this.y1 += offY;
        this.y2 += offY;
    }

    @Override
    final Shape copy() {
        return new RoundRect(this.fillColor, this.color, this.thickness, this.x1, this.y1, this.x2, this.y2, this.cornerRadius);
    }

    @Override
    public final void draw(Canvas canvas, final float zeroX, final float zeroY, final float sf) {
        final float xa = zeroX + x1 * sf;
        // The top on screen comes from y2 and the bottom from y1, because y is
        // flipped.
        final float ya = zeroY - y2 * sf;
        final float xb = zeroX + x2 * sf;
        final float yb = zeroY - y1 * sf;
        final Paint p = new Paint();
        p.setColor(fillColor);
        p.setStyle(Paint.Style.FILL);
        if (cornerRadius > 0) {
            final float cr = cornerRadius * sf;
            // The overload that takes four floats plus radii needs API 21, so older devices fall
            // back to a RectF.
            if (android.os.Build.VERSION.SDK_INT >= 21)
                canvas.drawRoundRect(xa, ya, xb, yb, cr, cr, p);
            else {
                final RectF rt = new RectF(xa, ya, xb, yb);
                canvas.drawRoundRect(rt, cr, cr, p);
            }
            p.setColor(this.color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            // The outline is drawn after the fill so that it sits on top; its width is at least
            // one pixel.
            p.setStrokeWidth(Math.max(sf * thickness, 1));
            if (android.os.Build.VERSION.SDK_INT >= 21)
                canvas.drawRoundRect(xa, ya, xb, yb, cr, cr, p);
            else {
                final RectF rt = new RectF(xa, ya, xb, yb);
                canvas.drawRoundRect(rt, cr, cr, p);
            }
        } else {
            canvas.drawRect(xa, ya, xb, yb, p);
            p.setColor(this.color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(Math.max(sf * thickness, 1));
            canvas.drawRect(xa, ya, xb, yb, p);
        }
    }

    @Override
    public final void paintWith(final Bounds bounds) {
        bounds.extendRect(this.x1, this.y1, this.x2, this.y2);
    }
}
