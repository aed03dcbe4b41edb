package drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class RoundRect extends Shape {
    private final int fillColor, color;
    private final float thickness, cornerRadius;
    /**
     * The fields hold x1, y1, x2, y2 despite their names: right is the second x and halfHeight the
     * second y.
     */
    private float left, averageY, right, halfHeight;

    public RoundRect(int fillColor, float x1, float y1, float width, float height) {
        this(fillColor, 0, 0, x1, y1, width, height, 0);
    }

    public RoundRect(int fillColor, float x1, float y1, float width, float height, float cornerRadius) {
        this(fillColor, 0, 0, x1, y1, width, height, cornerRadius);
    }

    public RoundRect(int fillColor, int color, float thickness, float x1, float y1, float width, float height) {
        this(fillColor, color, thickness, x1, y1, width, height, 0);
    }

    public RoundRect(int fillColor, int color, float thickness, float x1, float y1, float width, float height, float cornerRadius) {
        this.fillColor = fillColor;
        this.color = color;
        this.thickness = thickness;
        left = x1;
        averageY = y1;
        right = width;
        halfHeight = height;
        this.cornerRadius = cornerRadius;
    }

    @Override
    final void scale(float scale) {
        final float s = scale + scale;
        // This mirrors both x edges about x = scale, the same way as Polygon.scale; after the
        // mirror, left may be greater than right.
        this.left = s - this.left;
        this.right = s - this.right;
    }

    @Override
    final void translate(float originX, float originY) {
        // The old left is saved before it is overwritten, because the new halfHeight is computed
        // from it. This is the same quarter-turn rotation as in Polygon, applied to the two
        // corners.
        float k = this.left;
        this.left = this.averageY - originY + originX;
        this.averageY = originY - (this.right - originX);
        this.right = this.halfHeight - originY + originX;
        this.halfHeight = originY - (k - originX);
    }

    @Override
    public final void shift(float offX, float offY) {
        this.left += offX;
        this.right += offX;
        this.averageY += offY;
        this.halfHeight += offY;
    }

    @Override
    final Shape copy() {
        return new RoundRect(this.fillColor, this.color, this.thickness, this.left, this.averageY, this.right, this.halfHeight, this.cornerRadius);
    }

    @Override
    public final void draw(Canvas canvas, final float zeroX, final float zeroY, final float sf) {
        final float xa = zeroX + left * sf;
        // The top on screen comes from halfHeight and the bottom from averageY, because y is
        // flipped.
        final float ya = zeroY - halfHeight * sf;
        final float xb = zeroX + right * sf;
        final float yb = zeroY - averageY * sf;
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
        bounds.extendRect(this.left, this.averageY, this.right, this.halfHeight);
    }
}
