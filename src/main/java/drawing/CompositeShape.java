/*
 * Groups child shapes and text labels into one shape placed at a model offset. Besides the
 * children, it holds a name label, a primary value label keyed "$V" and any extra keyed property
 * labels. Children and labels keep their own coordinates; draw and paintWith add the offset, and
 * shift moves only the offset and the cached box. Every constructor ends in the full one, which
 * builds the labels and caches the bounding box and center through updateBounds. Text changes made
 * through applyProperties or setPrimaryValue remeasure that box, which offsetCopy and hitDistance
 * then read.
 */
package drawing;

import android.graphics.Canvas;

import java.util.ArrayList;

public class CompositeShape extends Shape implements Labeled {
    private final TextLabel titleProperty;
    /**
     * Slot 0 always holds the primary value label with key "$V"; slots 1 onward follow the order
     * of the PropertySpec array passed in.
     */
    private final TextLabel[] properties;
    /**
     * May be null, or hold null entries, which draw and paintWith skip; a subclass that fills
     * slots after construction must call updateBounds again.
     */
    final Shape[] children;
    float offsetX, offsetY;
    /**
     * Cached box and center in model units; only updateBounds and shift change them.
     */
    private float maxX, maxY, minX, minY, centerX, centerY;

    public CompositeShape(float offsetX, float offsetY, String nameText, PropertySpec[] properties) {
        // Passes null children, so only the value and property labels are drawn and measured; the
        // name text is kept but never drawn.
        this(offsetX, offsetY, null, colorSecondary, nameText, 0, 0, "", 0, 0, 0, properties);
    }

    public CompositeShape(float offX, float offY, Shape[] args) {
        this(offX, offY, args, colorSecondary, "", 0, 0, "", 0, 0, 0, null);
    }

    public CompositeShape(float offX, float offY, Shape[] args, int color, String nameText, float nameOffX, float nameOffY, float labelOffX, float labelOffY) {
        this(offX, offY, args, color, nameText, nameOffX, nameOffY, "", labelOffX, labelOffY, 0, null);
    }

    public CompositeShape(float offX, float offY, Shape[] args, int color, String nameText, float nameOffX, float nameOffY, float labelOffX, float labelOffY, int labelStyle) {
        this(offX, offY, args, color, nameText, nameOffX, nameOffY, "", labelOffX, labelOffY, labelStyle, null);
    }

    public CompositeShape(float offX, float offY, Shape[] args, int color, String nameText, float nameOffX, float nameOffY, String labelText, float labelOffX, float labelOffY) {
        this(offX, offY, args, color, nameText, nameOffX, nameOffY, labelText, labelOffX, labelOffY, 0, null);
    }

    public CompositeShape(float offX, float offY, Shape[] args, String nameText, float nameOffX, float nameOffY, float labelOffX, float labelOffY) {
        this(offX, offY, args, colorSecondary, nameText, nameOffX, nameOffY, "", labelOffX, labelOffY, 0, null);
    }

    public CompositeShape(float offX, float offY, Shape[] args, String nameText, float nameOffX, float nameOffY, float labelOffX, float labelOffY, int labelStyle) {
        this(offX, offY, args, colorSecondary, nameText, nameOffX, nameOffY, "", labelOffX, labelOffY, labelStyle, null);
    }

    public CompositeShape(float offX, float offY, Shape[] args, String nameText, float nameOffX, float nameOffY, float labelOffX, float labelOffY, int labelStyle, PropertySpec[] props) {
        this(offX, offY, args, colorSecondary, nameText, nameOffX, nameOffY, "", labelOffX, labelOffY, labelStyle, props);
    }

    public CompositeShape(float offX, float offY, Shape[] args, String nameText, float nameOffX, float nameOffY, float labelOffX, float labelOffY, PropertySpec[] props) {
        this(offX, offY, args, colorSecondary, nameText, nameOffX, nameOffY, "", labelOffX, labelOffY, 0, props);
    }

    public CompositeShape(float offX, float offY, Shape[] args, String nameText, float nameOffX, float nameOffY, String labelText, float labelOffX, float labelOffY) {
        this(offX, offY, args, colorSecondary, nameText, nameOffX, nameOffY, labelText, labelOffX, labelOffY, 0, null);
    }

    public CompositeShape(float offX, float offY, Shape[] args, String nameText, float nameOffX, float nameOffY, String labelText, float labelOffX, float labelOffY, int labelStyle) {
        this(offX, offY, args, colorSecondary, nameText, nameOffX, nameOffY, labelText, labelOffX, labelOffY, labelStyle, null);
    }

    public CompositeShape(float offX, float offY, Shape[] args, String nameText, float nameOffX, float nameOffY, String labelText, float labelOffX, float labelOffY, PropertySpec[] props) {
        this(offX, offY, args, colorSecondary, nameText, nameOffX, nameOffY, labelText, labelOffX, labelOffY, 0, props);
    }

    public CompositeShape(float offX, float offY, Shape[] args, int color, String nameText, float nameOffX, float nameOffY, String labelText, float labelOffX, float labelOffY, int labelStyle, PropertySpec[] props) {
        // Example: two PropertySpecs give pc = 3, one slot for the value label and two for the
        // specs.
        final int pc = 1 + (props == null ? 0 : props.length);
        this.children = args;
        offsetX = offX;
        offsetY = offY;
        properties = new TextLabel[pc];
        final int usc = 0;
        titleProperty = new TextLabel(color, nameOffX, nameOffY, nameText);
        // Found by setPrimaryValue through slot 0 and by applyProperties through the key "$V".
        final TextLabel label = new TextLabel("$V", color, labelOffX, labelOffY, labelText, labelStyle);
        properties[usc] = label;
        if (props != null) {
            int i = 0;
            for (int n = pc - 1; i < n; ++i) {
                final PropertySpec po = props[i];
                properties[i + 1] = new TextLabel(po.key, color, po.offsetX, po.offsetY, po.value, po.style);
            }
        }
        // Measures the labels and whatever children exist at this point.
        this.updateBounds();
    }

    @Override
    final void scale(float scale) { //do nothing
    }

    @Override
    final void translate(float originX, float originY) { //do nothing

    }

    @Override
    public final void shift(float offX, float offY) {
        // Moves the cached box and center by the same amount instead of remeasuring, since
        // children and labels sit at fixed places relative to the offset.
        offsetX += offX;
        offsetY += offY;
        minX += offX;
        maxX += offX;
        minY += offY;
        maxY += offY;
        centerX += offX;
        centerY += offY;
    }

    final void updateBounds() {
        // A fresh Bounds keeps earlier values from carrying over; paintWith has already added the
        // offset. Example: x from 0 to 40 and y from -10 to 30 give center (20, 10).
        final Bounds bounds = new Bounds();
        paintWith(bounds);
        this.minX = bounds.minX;
        this.minY = bounds.minY;
        this.maxX = bounds.maxX;
        this.maxY = bounds.maxY;
        this.centerX = (this.minX + this.maxX) * 0.5f;
        this.centerY = (this.minY + this.maxY) * 0.5f;
    }

    public final String getLabel2() {
        return this.titleProperty.getText();
    }

    /**
     * Each entry is a key and value pair; every label whose key matches gets the new text, so
     * labels sharing a key all change together, and a key given twice ends with its later value.
     * An entry not of length 2 throws IllegalArgumentException, and labels changed before it keep
     * their new text without a remeasure.
     */
    public final void applyProperties(final ArrayList<String[]> props) {
        boolean changed = false;
        // Both branches do the same matching and differ only in which list drives the outer loop.
        if (props.size() < properties.length) {
            for (final String[] prop : props) {
                if (prop.length != 2) throw new IllegalArgumentException("Property size != 2");
                for (TextLabel label : this.properties) {
                    if (label.key.equals(prop[0])) {
                        final String val = prop[1];
                        if (!label.getText().equals(val)) {
                            label.layoutText(val);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            for (final TextLabel label : this.properties) {
                final String key = label.key;
                for (final String[] prop : props) {
                    if (prop.length != 2) throw new IllegalArgumentException("Property size != 2");
                    if (key.equals(prop[0])) {
                        final String val = prop[1];
                        if (!label.getText().equals(val)) {
                            label.layoutText(val);
                            changed = true;
                        }
                    }
                }
            }
        }
        if (changed) this.updateBounds();
    }

    @Override
    public final String getLabel() {
        return this.getLabel2();
    }

    /**
     * Changes the slot 0 label, remeasuring only when the text differs.
     */
    public final void setPrimaryValue(final String v) {
        final TextLabel label = this.properties[0];
        if (!label.getText().equals(v)) {
            label.layoutText(v);
            this.updateBounds();
        }
    }

    @Override
    public final Shape offsetCopy(float x, float y) {
        // Acts as a hit test on the cached box: returns this composite when (x, y) lies inside,
        // edges included, and null otherwise.
        if (x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY)
            return this;
        else
            return null;
    }

    @Override
    final Shape copy() {
        return null;
    }

    @Override
    public final void draw(Canvas canvas, float zeroX, float zeroY, float sf) {
        // Offsets are model units, so they are scaled before adding; y is subtracted because
        // screen y grows downward. Example: offsetY 10 at sf 2 moves the origin 20 pixels up.
        zeroX += this.offsetX * sf;
        zeroY -= this.offsetY * sf;
        if (this.children != null) {
            for (int i = 0, n = this.children.length; i < n; i++) {
                final Shape sh = this.children[i];
                if (sh != null) sh.draw(canvas, zeroX, zeroY, sf);
            }
            this.titleProperty.draw(canvas, zeroX, zeroY, sf);
        }
        for (int i = 0, n = this.properties.length; i < n; ++i) properties[i].draw(canvas, zeroX, zeroY, sf);
    }

    @Override
    public final void paintWith(final Bounds target) {
        final Bounds bounds = new Bounds();
        if (this.children != null) {
            for (int i = 0, l = this.children.length; i < l; ++i) {
                final Shape sh = this.children[i];
                if (sh != null) sh.paintWith(bounds);
            }
            this.titleProperty.paintWith(bounds);
            for (int i = 0, l = properties.length; i < l; ++i) properties[i].paintWith(bounds);
        } else for (final TextLabel label : properties) label.paintWith(bounds);
        // The offset is added once after all parts are measured, matching how draw applies it.
        bounds.minX += this.offsetX;
        bounds.maxX += this.offsetX;
        bounds.minY += this.offsetY;
        bounds.maxY += this.offsetY;
        target.extendBounds(bounds);
    }

    @Override
    public final float hitDistance(final float x, final float y) {
        // Returns the squared distance to the cached center with no square root; example: center
        // (10, 20) and point (13, 24) give 9 + 16 = 25.
        final float dx = x - centerX, dy = y - centerY;
        return dx * dx + dy * dy;
    }

    @Override
    public final String toString() {
        return "Comp, name = " + this.titleProperty.getText() + ", val = " + this.properties[0].getText();
    }

    /**
     * One extra property label: its key for applyProperties, starting text, offset and style;
     * omitted keys and values default to the empty string and style to 0.
     */
    public static final class PropertySpec {
        private final String key;
        private final String value;
        private final float offsetX;
        private final float offsetY;
        private final int style;

        public PropertySpec(float offX, float offY, String value, int style) {
            this("", offX, offY, value, style);
        }

        public PropertySpec(String key, float offX, float offY) {
            this(key, offX, offY, "", 0);
        }

        public PropertySpec(String key, float offX, float offY, int style) {
            this(key, offX, offY, "", style);
        }

        public PropertySpec(String key, float offX, float offY, String value) {
            this(key, offX, offY, value, 0);
        }

        public PropertySpec(String key, float offX, float offY, String value, int style) {
            this.key = key;
            this.value = value;
            this.offsetX = offX;
            this.offsetY = offY;
            this.style = style;
        }


    }
}
