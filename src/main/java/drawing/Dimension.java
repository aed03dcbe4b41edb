/*
 * Builds a dimension annotation from drawing primitives: two extension lines, a dimension line
 * with flat-tipped arrows, and a TextLabel. The constructor picks the layout by orientation and by
 * whether the measured span is wide enough. Drawing delegates to the parts and then the label,
 * while the class itself keeps only a hit box and an anchor point. shift moves that box and
 * anchor, paintWith widens the box with the label's extent, and offsetCopy and hitDistance test
 * points against them.
 */
package drawing;

import android.graphics.Canvas;

/**
 * Represents a dimension annotation in a diagram. Includes a text label, exposed via getText(). The
 * setText() method may be used to change the text.
 */
public final class Dimension extends Shape implements Labeled {
    private final TextLabel textLabel;
    /**
     * Drawn in array order, before the label.
     */
    private final Shape[] parts;
    /**
     * Hit box in world units used by offsetCopy; set by the constructor and widened by paintWith.
     */
    private float minX;
    private float minY;
    private float maxX;
    private float maxY;
    /**
     * Point that hitDistance measures from: the span's midpoint plus delta, on the dimension line.
     */
    private float anchorX;
    private float anchorY;
    public final String label;

    public Dimension(String label, int orient, String text, float x, float y, float z, float l) {
        this(label, orient, Shape.colorBackground, text, x, y, z, l, 0);
    }

    public Dimension(String label, int orient, float x, float y, float z, float l) {
        this(label, orient, Shape.colorBackground, "", x, y, z, l, 0);
    }

    public Dimension(String label, int orient, String text, float x, float y, float z, float l, float delta) {
        this(label, orient, Shape.colorBackground, text, x, y, z, l, delta);
    }

    public Dimension(String label, int orient, float x, float y, float z, float l, float delta) {
        this(label, orient, Shape.colorBackground, "", x, y, z, l, delta);
    }

    public Dimension(String label, int orient, int color, String text, float x, float y, float z, float l) {
        this(label, orient, color, text, x, y, z, l, 0);
    }

    /**
     * x and y are the two measured coordinates, z is where the extension lines start and l where
     * they end; orient 3, 4 or 5 selects the vertical branch, any other value the horizontal one.
     */
    public Dimension(String label, int orient, int color, String text, float x, float y, float z, float l, float delta) {
        this.label = label;
        if (orient != 3 && orient != 4 && orient != 5) {
            // horizontal dimension: measures from x to y along the x axis
            boolean invert = l - z > 0;

            // The dimension line sits 10 units from l on z's side, and the extensions start 5
            // units from z on l's side; e.g. z = 0, l = 50 give lineY = 40 with extensions from 5
            // to 50, while z = 100, l = 50 give lineY = 60 with extensions from 95 to 50.
            float lineY = invert ? l - 10f : l + 10f;
            float extensionGap = invert ? 5f : -5f;

            // Vertical extent of the hit box is fixed relative to the line: from 10 below it to 40
            // above it (labelY + 30).
            this.minY = lineY - 10;
            float labelY = lineY + 10;
            this.maxY = labelY + 30;

            this.anchorX = (x + y) * 0.5f + delta;
            this.anchorY = lineY;

            // The sign of delta picks the alignment code passed to TextLabel: negative gives 1,
            // positive 0, zero 2.
            int anchor = delta < 0.0f ? 1 : (delta > 0.0f ? 0 : 2);

            float extensionStart = z + extensionGap;

            // Spans over 42 units get one line with arrows at both ends, tips on the extension
            // lines. Narrower spans get two 30-unit stubs outside, each tipped at an extension
            // line; e.g. x = 0, y = 30 yields stubs from -30 to 0 and from 30 to 60.
            if (y - x > 42) {
                this.parts = new Shape[]{
                    new Line(color, new float[]{x, x}, new float[]{extensionStart, l}),
                    new Line(color, new float[]{y, y}, new float[]{extensionStart, l}),
                    new ArrowedLine(color, new float[]{x, y}, new float[]{lineY, lineY}).withArrows(3, 3)
                };
                this.minX = x;
                this.maxX = y;
                // orient 2 places the label 30 units below the line instead of 10 above it (20
                // above in the narrow case).
                this.textLabel = orient == 2
                    ? new TextLabel(color, this.anchorX, lineY - 20 - 10, text, anchor)
                    : new TextLabel(color, this.anchorX, labelY, text, anchor);
            }
            else {
                this.parts = new Shape[]{
                    new Line(color, new float[]{x, x}, new float[]{extensionStart, l}),
                    new Line(color, new float[]{y, y}, new float[]{extensionStart, l}),
                    new ArrowedLine(color, new float[]{x - 30f, x}, new float[]{lineY, lineY}).withArrows(0, 3),
                    new ArrowedLine(color, new float[]{y, y + 30f}, new float[]{lineY, lineY}).withArrows(3, 0),
                };
                // The hit box is widened by 40 on each side to take in the 30-unit stubs.
                this.minX = x - 40f;
                this.maxX = y + 40f;
                this.textLabel = orient == 2
                    ? new TextLabel(color, this.anchorX, lineY - 20 - 10, text, anchor)
                    : new TextLabel(color, this.anchorX, labelY + 10, text, anchor);
            }
        }
        else {
            // vertical dimension: measures from x to y along the y axis
            boolean invert = l - z > 0.0f;
            float lineX = (invert ? l - 10f : l + 10f);
            float extensionGap = (invert ? 5f : -5f);

            // Horizontal extent of the hit box is fixed: from 10 before the line to 200 past it.
            this.minX = lineX - 10;
            this.maxX = lineX + 200;

            this.anchorX = lineX;
            this.anchorY = (x + y) * 0.5f + delta;

            float extensionStart = z + extensionGap;
            if (y - x > 42) {
                this.parts = new Shape[]{
                    new Line(color, new float[]{extensionStart, l}, new float[]{x, x}),
                    new Line(color, new float[]{extensionStart, l}, new float[]{y, y}),
                    new ArrowedLine(color, new float[]{lineX, lineX}, new float[]{x, y}).withArrows(3, 3)
                };
                // Label x and alignment code depend on orient: 4 puts it 10 before the line, 5
                // puts it 30 past it, 3 puts it 10 past it.
                switch (orient) {
                    case 4:
                        this.textLabel = new TextLabel(color, lineX - 10, this.anchorY, text, 18);
                        break;
                    case 5:
                        this.textLabel = new TextLabel(color, lineX + 20 + 10, this.anchorY, text, 18);
                        break;
                    default:
                        this.textLabel = new TextLabel(color, lineX + 10.0f, this.anchorY, text, 8);
                        break;
                }
                this.minY = x;
                this.maxY = y;
            }
            else {
                this.parts = new Shape[]{
                    new Line(color, new float[]{extensionStart, l}, new float[]{x, x}),
                    new Line(color, new float[]{extensionStart, l}, new float[]{y, y}),
                    new ArrowedLine(color, new float[]{lineX, lineX}, new float[]{x - 30f, x}).withArrows(0, 3),
                    new ArrowedLine(color, new float[]{lineX, lineX}, new float[]{y, y + 30f}).withArrows(3, 0),
                };

                // Alignment code for orient 4 follows the sign of delta: negative gives 17, zero
                // 18, positive 16.
                int adjust = delta < 0f ? 17 : delta == 0f ? 18 : 16;

                switch (orient) {
                    case 4:
                        // For orient 4 the label sits 10 before lineX when l > z, otherwise 10
                        // before l.
                        this.textLabel = new TextLabel(color, (invert ? lineX : l) - 10, this.anchorY, text, adjust);
                        break;
                    case 5:
                        this.textLabel = new TextLabel(color, lineX + 10 + 10 + 20, this.anchorY, text, 18);
                        break;
                    default:
                        // orient 3 puts the label 10 past l when l > z and otherwise 10 before l,
                        // with a different alignment code for each side.
                        if (invert) {
                            this.textLabel = new TextLabel(color, l + 10f, this.anchorY, text, 8);
                        }
                        else {
                            this.textLabel = new TextLabel(color, l - 10f, this.anchorY, text, 9);
                        }
                        break;
                }
                // Widened by 40 at both ends to take in the stubs, as in the horizontal case.
                this.minY = x - 40f;
                this.maxY = y + 40f;
            }
        }
    }

    /**
     * Neither the parts nor the label are mirrored or rotated by these two methods, so the
     * annotation keeps its constructed position under them.
     */
    @Override
    final void scale(float scale) {
        // does nothing
    }

    @Override
    final void translate(float originX, float originY) {
        // does nothing
    }

    /**
     * Only the hit box and the anchor move; the parts and the label keep their coordinates, so the
     * drawn annotation stays where it was.
     */
    @Override
    public final void shift(float dx, float dy) {
        this.minX += dx;
        this.maxX += dx;
        this.minY += dy;
        this.maxY += dy;

        this.anchorX += dx;
        this.anchorY += dy;
    }

    public final String getText() {
        return this.textLabel.getText();
    }

    public final void setText(String text) {
        this.textLabel.layoutText(text);
    }

    @Override
    public final String getLabel() {
        return this.label;
    }

    /**
     * Returns this same instance, not a copy, when (x, y) lies inside the hit box, edges included,
     * and null otherwise.
     */
    @Override
    public final Shape offsetCopy(float x, float y) {
        if (x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY) {
            return this;
        }
        return null;
    }

    /**
     * Yields null rather than a duplicate, so a null result has to be expected from copy() for a
     * Dimension.
     */
    @Override
    final Shape copy() {
        return null;
    }

    @Override
    public final void draw(Canvas canvas, float originX, float originY, float scaleFactor) {
        // Parts first, so the label is painted over them.
        for (Shape shape : this.parts) {
            shape.draw(canvas, originX, originY, scaleFactor);
        }
        this.textLabel.draw(canvas, originX, originY, scaleFactor);
    }

    @Override
    public final void paintWith(Bounds b) {
        // A fresh box gathers only this dimension's extent before it is merged into b.
        Bounds tb = new Bounds();
        this.textLabel.paintWith(tb);
        // The hit box grows to cover the label but not the parts, which are added only to tb after
        // this step.
        this.minX = Math.min(this.minX, tb.minX);
        this.minY = Math.min(this.minY, tb.minY);
        this.maxX = Math.max(this.maxX, tb.maxX);
        this.maxY = Math.max(this.maxY, tb.maxY);
        for (Shape shape: this.parts) {
            shape.paintWith(tb);
        }
        // b receives the label plus the parts, which can differ from the stored hit box.
        b.extendBounds(tb);
    }

    @Override
    public final float hitDistance(float x, float y) {
        // Squared distance, with no square root: a point 3 and 4 units off the anchor gives 25.
        float dx = x - this.anchorX;
        float dy = y - this.anchorY;
        return dx * dx + dy * dy;
    }

    @Override
    public final String toString() {
        return "Dimension, val = " + this.textLabel.getText();
    }
}
