/*
 * Draws a polyline like Line and then, for each end marked with a nonzero arrow kind, an arrowhead
 * whose tip sits on that end point. draw strokes the segments, works out the direction from each
 * end point toward its neighbour with atan2 and hands it to drawArrowhead. drawArrowhead builds
 * the head in screen space with the same origin, flipped y and scale that place the segments.
 * withArrows returns the instance so it can be chained right after construction, as Dimension
 * does.
 */
package drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Represents a line that may have arrowheads on either end. The start and end arrow kinds
 * specify the kind of arrowhead drawn on each end.
 */
public final class ArrowedLine extends Line {
    /**
     * Set by setDecoration and carried over by copy().
     */
    private int decoration = 0;
    /**
     * Arrow kind per end: 0 draws none, 1 open barbs, 2 filled, 3 filled with a flat tip; any
     * other value also draws nothing because the switch has no default.
     */
    private int startArrow = 0;
    private int endArrow = 0;

    public ArrowedLine(int color, float strokeWidth, float[] xs, float[] ys) {
        super(color, strokeWidth, xs, ys);
    }

    public ArrowedLine(int color, float[] xs, float[] ys) {
        // Defaults the stroke width to 3, the same default Line uses.
        super(color, 3f, xs, ys);
    }

    public final ArrowedLine withArrows(int start, int end) {
        this.startArrow = start;
        this.endArrow = end;
        return this;
    }

    /**
     * angle is in world axes (y up) and points from the tip back along the line, so barb ends at
     * tip plus arrowSize times (cos, sin), with the y part subtracted on screen, lie on the line's
     * side of the tip.
     */
    private void drawArrowhead(
        Canvas canvas,
        Paint paint,
        int arrowhead,
        float originX,
        float originY,
        float scaleFactor,
        double angle,
        float x,
        float y) {
        float arrowSize = 20;
        // PI/9 is the 20 degree half-angle between each barb and the shaft.
        double thetaArrow = Math.PI / 9;

        // For widths above 3 the length becomes 4 times the width, e.g. width 4 gives 16 and width
        // 8 gives 32, instead of 20; either value is then multiplied by scaleFactor.
        if (this.strokeWidth > 3) {
            arrowSize = 4 * this.strokeWidth;
        }
        arrowSize = arrowSize * scaleFactor;

        // Tip in screen coordinates: world y grows upward, so it is subtracted from originY.
        float x1 = originX + x * scaleFactor;
        float y1 = originY - y * scaleFactor;

        switch (arrowhead) {
            // Two open barbs, each drawn from its far end to the tip at angle plus and minus 20
            // degrees.
            case 1: // (normal)
                canvas.drawLine(
                    x1 + arrowSize * (float)Math.cos(angle + thetaArrow),
                    y1 - arrowSize * (float)Math.sin(angle + thetaArrow),
                    x1, y1, paint);

                canvas.drawLine(
                    x1 + arrowSize * (float)Math.cos(angle - thetaArrow),
                    y1 - arrowSize * (float)Math.sin(angle - thetaArrow),
                    x1, y1, paint);
                break;

            case 2: // (filled)
                // The style change stays on the paint after this call, and draw passes the same
                // paint on to the end arrowhead.
                paint.setStyle(Paint.Style.FILL);
                Path arrowSidesPath2 = new Path();
                double diamondTheta = Math.PI / 9;
                // e.g. width 3 and scale 1 give cos 20 degrees times 2 times 3, about 5.64.
                float diamondHypotenuse = (float) Math.cos(diamondTheta) * 2 * scaleFactor * this.strokeWidth;
                float diamondHeight = (float) Math.sin(angle) * diamondHypotenuse;
                float diamondLength = diamondHypotenuse * (float) Math.cos(angle);
                // First vertex lies diamondHypotenuse beyond the tip, on the side opposite the
                // barbs, so the filled triangle reaches past the end point.
                arrowSidesPath2.moveTo(x1 - diamondLength, diamondHeight + y1);
                arrowSidesPath2.lineTo(x1 + arrowSize * (float)Math.cos(angle + thetaArrow), y1 - arrowSize * (float)Math.sin(angle + thetaArrow));
                arrowSidesPath2.lineTo(x1 + arrowSize * (float)Math.cos(angle - thetaArrow), y1 - arrowSize * (float)Math.sin(angle - thetaArrow));
                arrowSidesPath2.close();
                canvas.drawPath(arrowSidesPath2, paint);
                break;

            case 3: // (filled, flat tip)
                paint.setStyle(Paint.Style.FILL);
                Path arrowSidesPath3 = new Path();
                // Half the scaled stroke width, so the flat edge spans the full line width across
                // the tip.
                float adjust = 0.5f * scaleFactor * strokeWidth;
                // Changes the width of the paint passed in; the width is restored after drawing.
                float savedWidth = paint.getStrokeWidth();
                // Outline width for the flat-tip path, never below 1 pixel; the caller's width is
                // put back after drawing.
                paint.setStrokeWidth(Math.max(adjust, 1));
                // (sin, cos) in screen axes is perpendicular to the shaft direction (cos, -sin),
                // so these offsets run across the line.
                float dx = (float) Math.sin(angle) * adjust;
                float dy = adjust * (float) Math.cos(angle);
                arrowSidesPath3.moveTo(x1 + dx, y1 + dy);
                arrowSidesPath3.lineTo(x1 - dx, y1 - dy);
                arrowSidesPath3.lineTo(x1 + arrowSize * (float)Math.cos(angle + thetaArrow), y1 - arrowSize * (float)Math.sin(angle + thetaArrow));
                arrowSidesPath3.lineTo(x1 + arrowSize * (float)Math.cos(angle - thetaArrow), y1 - arrowSize * (float)Math.sin(angle - thetaArrow));
                arrowSidesPath3.close();
                canvas.drawPath(arrowSidesPath3, paint);
                paint.setStrokeWidth(savedWidth);
                break;
        }
    }

    public final void setDecoration(int decoration) {
        this.decoration = decoration;
    }

    @Override
    final Shape copy() {
        // Fresh arrays, so scale, translate and shift on the copy, which write into xs and ys in
        // place, leave this line untouched.
        int size = this.xs.length;
        float[] xs = new float[size];
        System.arraycopy(this.xs, 0, xs, 0, size);
        size = this.ys.length;
        float[] ys = new float[size];
        System.arraycopy(this.ys, 0, ys, 0, size);
        ArrowedLine line = new ArrowedLine(this.color, this.strokeWidth, xs, ys);
        line.withArrows(startArrow,endArrow);
        line.setDecoration(this.decoration);
        return line;
    }

    @Override
    public final void draw(Canvas canvas, float originX, float originY, float scaleFactor) {
        Paint paint = new Paint();
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Math.max(this.strokeWidth * scaleFactor,1));

        float[] x = this.xs;
        float[] y = this.ys;
        int len = x.length;
        // Consecutive points are joined; fewer than two points draw no segments and, by the checks
        // below, no arrowheads.
        for (int i = 1; i < len; ++i) {
            canvas.drawLine(
                originX + x[i-1] * scaleFactor, originY - y[i-1] * scaleFactor,
                originX + x[i] * scaleFactor, originY - y[i] * scaleFactor, paint);
        }

        if (this.startArrow != 0 && len > 1) {
            // Direction from the first point toward the second; e.g. points (0,0) then (10,0) give
            // theta0 = 0, so the barbs open toward +x and the tip sits at (0,0).
            double dx = x[1] - x[0];
            double dy = y[1] - y[0];
            double theta0 = Math.atan2(dy, dx);
            this.drawArrowhead(canvas, paint, this.startArrow, originX, originY, scaleFactor, theta0, x[0], y[0]);
        }

        if (this.endArrow != 0 && x.length > 1) {
            // len becomes the last index, and the direction is taken from the last point back
            // toward the one before it.
            len = x.length - 1;
            double dx = x[len-1] - x[len];
            double dy = y[len-1] - y[len];
            double theta = Math.atan2(dy, dx);
            this.drawArrowhead(canvas, paint, this.endArrow, originX, originY, scaleFactor, theta, x[len], y[len]);
        }
    }
}
