/*
 * Draws a stroked chevron centred in a text view and rotates it by the direction; setDirection
 * stores a new value and invalidates the view so onDraw repaints.
 */
package com.garsavio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.TextView;

/**
 * A chevron button drawn in the theme's text colour. The direction counts quarter turns clockwise
 * from pointing up: 1 points right, 2 points down.
 */
final class ArrowButton extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int direction;

    ArrowButton(Context context, int id, int direction) {
        super(context);
        setId(id);
        this.direction = direction;
        float dp = context.getResources().getDisplayMetrics().density;
        // Minimum size is 24 by 48 dp, scaled by density: at density 2 that is 48 by 96 px.
        setMinimumWidth((int)(24 * dp));
        setMinimumHeight((int)(48 * dp));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * dp);
    }

    void setDirection(int direction) {
        this.direction = direction;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // At 48 by 96 px, cx is 24, cy is 48 and size is 12, so the path runs (12,54) to (24,42)
        // to (36,54), pointing up before rotation.
        float size = Math.min(cx, cy) / 2f;
        path.reset();
        path.moveTo(cx - size, cy + size / 2);
        path.lineTo(cx, cy - size / 2);
        path.lineTo(cx + size, cy + size / 2);
        paint.setColor(getCurrentTextColor());
        canvas.save();
        canvas.rotate(direction * 90f, cx, cy);
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
