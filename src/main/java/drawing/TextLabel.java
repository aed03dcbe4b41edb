/*
 * A single line of text anchored at (x, y) in y-up coordinates, with a key returned as its label.
 * layoutText measures the text with a 20-unit Paint and stores a bounding box placed by the
 * alignment flags. shift moves anchor and box together, and paintWith, offsetCopy and hitDistance
 * all read that box. draw renders with a fresh Paint, flipping y for the canvas and applying the
 * same flags through Paint alignment and font metrics.
 */
package drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TextLabel extends Shape implements Labeled
{
	public final String key;
	/**
	 * The bound fields hold the box set by layoutText or setBounds, with boundTop the lower y.
	 */
	private float x, y, boundLeft, boundTop, boundRight, boundBottom;
	private int color;
	private String text;
	private final int alignFlags;

	public TextLabel(float x, float y, String text)
	{
		this("", Shape.colorSecondary, x, y, text, 0);
	}

	public TextLabel(float x, float y, String text, int alignFlags)
	{
		this("", Shape.colorSecondary, x, y, text, alignFlags);
	}

	public TextLabel(int color, float x, float y, String text)
	{
		this("", color, x, y, text, 0);
	}

	public TextLabel(int color, float x, float y, String text, int alignFlags)
	{
		this("", color, x, y, text, alignFlags);
	}

	public TextLabel(String key, float x, float y)
	{
		this(key, Shape.colorSecondary, x, y, "", 0);
	}

	public TextLabel(String key, float x, float y, int alignFlags)
	{
		this(key, Shape.colorSecondary, x, y, "", alignFlags);
	}

	public TextLabel(String key, float x, float y, String text)
	{
		this(key, Shape.colorSecondary, x, y, text, 0);
	}

	public TextLabel(String key, float x, float y, String text, int alignFlags)
	{
		this(key, Shape.colorSecondary, x, y, text, alignFlags);
	}

	public TextLabel(String key, int color, float x, float y)
	{
		this(key, color, x, y, "", 0);
	}

	/**
	 * Callers pass int coordinates as (key, x, y, alignFlags); without this the call would match
	 * both the constructor above and (key, x, y, alignFlags) and not compile.
	 */
	public TextLabel(String key, int x, int y, int alignFlags)
	{
		this(key, (float) x, (float) y, alignFlags);
	}

	public TextLabel(String key, int color, float x, float y, String text, int alignFlags)
	{
		this.key = key;
		this.x = x;
		this.y = y;
		this.color = color;
		this.alignFlags = alignFlags;
		// Starting from null makes the first layoutText call measure, even for an empty string.
		this.text = null;
		layoutText(text);
	}

	@Override
	final void scale(float factor) {}

	@Override
	final void translate(float x, float y) {}

	@Override
	public final void shift(float x, float y)
	{
		this.x += x;
		this.y += y;
		boundLeft += x;
		boundRight += x;
		boundTop += y;
		boundBottom += y;
	}

	final int getAlignFlags()
	{
		return alignFlags;
	}

	public final String getText()
	{
		return text;
	}

	final float getWidth()
	{
		// Width of the stored box, which Table uses to size columns; with flag 0x10 it is the
		// extent the text had vertically before the quarter turn.
		return boundRight - boundLeft;
	}

	@Override
	public final String getLabel()
	{
		return key;
	}

	public final void setText(String text)
	{
		layoutText(text);
	}

	@Override
	public final Shape offsetCopy(float x, float y)
	{
		// Returns this label when the point lies inside its box, edges included, and null
		// otherwise.
		return x >= boundLeft && x <= boundRight && y >= boundTop && y <= boundBottom ? this : null;
	}

	public final void layoutText(String text)
	{
		// Null counts as empty, and unchanged text keeps the current box, so a box from setBounds
		// survives a layoutText call with the same text.
		if (text == null)
			text = "";
		if (!text.equals(this.text))
		{
			this.text = text;
			float left = x;
			Paint p = new Paint();
			p.setTextSize(20f);
			Paint.FontMetrics fontMetrics = p.getFontMetrics();
			float right = left + p.measureText(this.text);
			// FontMetrics ascent is negative and descent positive, so with y up the box runs from
			// y - descent to y + |ascent| around the baseline.
			float top = y - fontMetrics.descent;
			float bottom = y - fontMetrics.ascent;
			final float yOffset = y;
			final float xOffset = x;
			// alignment bits: 1 right, 2 horizontal centre, 4 and 8 vertical placement, 0x10 rotated
			if ((alignFlags & 1) != 0)
			{
				left = x - (right - left);
				right = x;
			}
			if ((alignFlags & 2) != 0)
			{
				float hWDiff = .5f * (right - left);
				left = x - hWDiff;
				right = x + hWDiff;
			}
			if ((alignFlags & 4) != 0)
			{
				// Flag 4 fixes the box to the 20 units below the anchor, regardless of font
				// metrics.
				top = y - 20f;
				bottom = y;
			}
			if ((alignFlags & 8) != 0)
			{
				float vWDiff = .5f * (bottom - top);
				top = y - vWDiff;
				bottom = y + vWDiff;
			}
			// Flag 0x10 turns the box a quarter turn about the anchor: vertical offsets from y
			// become offsets to the left of x, and horizontal offsets from x become vertical ones.
			if ((alignFlags & 0x10) != 0)
			{
				float left_ = x - (bottom - yOffset);
				float top_ = left - xOffset + y;
				float right_ = x - (top - yOffset);
				float bottom_ = right - xOffset + y;
				left = left_;
				top = top_;
				right = right_;
				bottom = bottom_;
			}
			boundLeft = left;
			boundTop = top;
			boundRight = right;
			boundBottom = bottom;
		}
	}

	@Override
	final Shape copy()
	{
		return new TextLabel(key, color, x, y, text, alignFlags);
	}

	public final void setBounds(String text, float left, float top, float right, float bottom)
	{
		// Stores text and box as given without measuring, and leaves the anchor where it is.
		this.text = text;
		boundLeft = left;
		boundTop = top;
		boundRight = right;
		boundBottom = bottom;
	}

	@Override
	public final void draw(Canvas canvas, float offsetX, float offsetY, float scale)
	{
		Paint p = new Paint();
		// Text size follows scale and y is negated for the canvas, whose y grows downward; save
		// and restore keep the rotation from affecting later drawing.
		p.setTextSize(20f * scale);
		p.setColor(color);
		canvas.save();
		float x = this.x * scale;
		float y = this.y * scale;
		if (alignFlags != 0)
		{
			if ((alignFlags & 0x10) != 0)
				canvas.rotate(-90, x + offsetX, -y + offsetY);
			if ((alignFlags & 1) != 0)
				p.setTextAlign(Paint.Align.RIGHT);
			// When flags 1 and 2 are both set, centring wins because it is applied last, as in
			// layoutText.
			if ((alignFlags & 2) != 0)
				p.setTextAlign(Paint.Align.CENTER);
			if ((alignFlags & 4) != 0)
				y += p.getFontMetrics().ascent;
			if ((alignFlags & 8) != 0)
			{
				Paint.FontMetrics fontMetrics = p.getFontMetrics();
				y += .5f * (fontMetrics.ascent + fontMetrics.descent);
			}
		}
		canvas.drawText(text, x + offsetX, -y + offsetY, p);
		canvas.restore();
	}

	@Override
	public final void paintWith(Bounds bounds)
	{
		bounds.extendRect(boundLeft, boundTop, boundRight, boundBottom);
	}

	@Override
	public final float hitDistance(float x, float y)
	{
		// Squared distance from the point to the box centre; with no square root, results order
		// correctly but are not lengths.
		float dx = x - .5f * (boundLeft + boundRight);
		float dy = y - .5f * (boundTop + boundBottom);
		return dx * dx + dy * dy;
	}

	@Override
	public final String toString()
	{
		return "Text, text = " + text;
	}
}
