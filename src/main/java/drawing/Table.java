/*
 * Builds and draws a grid of text cells with ruled borders. TableBuilder collects rows of strings,
 * spanned regions and rule widths, and build() does the layout: it measures each cell's text,
 * turns column widths and row heights into edge coordinates, and places each cell's lines through
 * Cell.layout. build() then emits rules, optional stripe fills and text labels into a Table, which
 * only holds those parts plus its outer box. Table's draw paints fills, then rules, then text;
 * shift moves all parts together, and paintWith reports the outer box. Coordinates are y-up, so
 * row 0 sits at the largest y, and build clears the builder's lists, so it must come after every
 * addRow and addSpan.
 */
package drawing;

import android.graphics.Canvas;

import java.util.ArrayList;

public final class Table extends Shape
{
	/**
	 * Filled by TableBuilder.build; draw paints them in the order fills, lines, texts, so text
	 * lands on top of rules and bands.
	 */
	private final TextLabel texts[];
	private final Line lines[];
	private final RoundRect fills[];
	/**
	 * Outer box of the table, with bottom the larger y because rows run downward toward smaller y.
	 */
	private float left, top, right, bottom;

	private Table(TextLabel texts[], Line lines[], RoundRect fills[],
		float left, float top, float right, float bottom)
	{
		this.texts = texts;
		this.lines = lines;
		this.fills = fills;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	@Override
	final void scale(float factor) {}

	@Override
	final void translate(float x, float y) {}

	@Override
	public final void shift(float x, float y)
	{
		// The box and every part move by the same amount so that paintWith keeps matching what
		// draw paints.
		left += x;
		right += x;
		top += y;
		bottom += y;
		for (RoundRect ij : fills)
			ij.shift(x, y);
		for (Line ij : lines)
			ij.shift(x, y);
		for (TextLabel ij : texts)
			ij.shift(x, y);
	}

	@Override
	final Shape copy()
	{
		return null;
	}

	@Override
	public final void draw(Canvas canvas, float offsetX, float offsetY, float scale)
	{
		for (RoundRect ij : fills)
			ij.draw(canvas, offsetX, offsetY, scale);
		for (Line ij : lines)
			ij.draw(canvas, offsetX, offsetY, scale);
		for (TextLabel ij : texts)
			ij.draw(canvas, offsetX, offsetY, scale);
	}

	@Override
	public final void paintWith(Bounds bounds)
	{
		bounds.extendRect(left, top, right, bottom);
	}

	/**
	 * One block of text covering a single grid cell or a spanned region, with one TextLabel per
	 * newline-separated line; startCol..endCol and startRow..endRow are inclusive grid indices.
	 */
	private static final class Cell
	{
		private final TextLabel lines[];
		private final int startCol;
		private final int endCol;
		private final int startRow;
		private final int endRow;

		private Cell(String text, int column, int row, int align)
		{
			lines = splitLines(text, align);
			startCol = column;
			endCol = column;
			startRow = row;
			endRow = row;
		}

		private Cell(String text, Region rect)
		{
			lines = splitLines(text, rect.style);
			startCol = rect.minX;
			startRow = rect.minY;
			endCol = rect.maxX;
			endRow = rect.maxY;
		}

		/**
		 * Each line takes 20 units, matching the 20-unit text size TextLabel measures with, so a
		 * three-line cell is 60 tall.
		 */
		private float textHeight()
		{
			return lines.length * 20f;
		}

		private float textWidth()
		{
			float width = 0;
			for (TextLabel ij : lines)
				width = Math.max(width, ij.getWidth());
			return width;
		}

		/**
		 * Labels are created at (0, 0) and only reach their place when layout shifts them by
		 * absolute amounts; an empty string yields one empty label.
		 */
		private TextLabel[] splitLines(String text, int align)
		{
			String s[] = text.split("\n");
			TextLabel lines[] = new TextLabel[s.length];
			for (int i = 0; i < s.length; i++)
				lines[i] = new TextLabel(0, 0, s[i], align);
			return lines;
		}

		/**
		 * Takes the finished edge arrays from build, where x[c] is the left edge of column c and
		 * y[r] the upper edge of row r (larger y is higher). By default text starts 5 units inside
		 * the left edge, and the last line sits 5 units above the lower edge y[endRow + 1].
		 */
		private void layout(float x[], float y[])
		{
			float textX = x[startCol];
			float textY = y[endRow + 1];
			// alignment bits: 1 right, 2 horizontal centre, 4 and 8 vertical placement
			final int align = lines[0].getAlignFlags();
			textX += 5;
			textY += 5;
			if ((align & 1) != 0)
				textX = x[endCol + 1] - 5;
			if ((align & 2) != 0)
				textX = .5f * (x[endCol + 1] + x[startCol]);
			if ((align & 4) != 0)
				textY = y[startRow] - (lines.length - 1) * 20f - 5;
			// Centring puts the midpoint between the first and last baselines halfway between the
			// cell's upper and lower edges.
			if ((align & 8) != 0)
				textY = .5f * (y[startRow] + y[endRow + 1] - (lines.length - 1) * 20f);
			for (int i = lines.length; --i >= 0;)
			{
				lines[i].shift(textX, textY);
				textY += 20f;
			}
		}
	}

	/**
	 * Inclusive rectangle of grid cells, columns minX..maxX and rows minY..maxY, plus the
	 * alignment flags its text is laid out with.
	 */
	private static final class Region
	{
		private final int minX, minY, maxX, maxY, style;

		private Region(int minX, int minY, int maxX, int maxY, int style)
		{
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
			this.style = style;
		}

		private boolean contains(int x, int y)
		{
			return x >= minX && x <= maxX && y >= minY && y <= maxY;
		}

		/**
		 * Bounds are inclusive, so a region covering rows 2 to 3 has height 2.
		 */
		private int height()
		{
			return maxY - minY + 1;
		}

		private int width()
		{
			return maxX - minX + 1;
		}

		@Override
		public final String toString()
		{
			return "Rectangle: minX = " + minX + ", minY = " + minY + ", maxX = " + maxX + ", maxY = " + maxY;
		}
	}

	/**
	 * Collects rows and spans, then build produces one Table. The width fields are stroke widths
	 * for the outer, header and body rules, and a width of 0 or less suppresses that rule.
	 */
	public static final class TableBuilder
	{
		private ArrayList<String[]> rows;
		/**
		 * headerRowCount and headerColCount are the numbers of leading rows and columns treated as
		 * headers; build draws the rules separating them from the body at dstY and dstX.
		 */
		private int columnWidths[], rowHeights[], fillColor, alignment, headerRowCount, headerColCount;
		private ArrayList<Region> spans;
		private float left, top, topWidth, innerLeftWidth, innerTopWidth,
			bottomWidth, innerWidth, footerWidth, dividerWidth;

		public TableBuilder(float left, float top, int alignment, int headerRowCount, int headerColCount)
		{
			spans = new ArrayList<Region>(0);
			columnWidths = new int[0];
			rowHeights = new int[0];
			rows = new ArrayList<String[]>(4);
			fillColor = Shape.colorAccent;
			topWidth = 3;
			innerLeftWidth = 3;
			innerTopWidth = 3;
			bottomWidth = 3;
			innerWidth = .1f;
			footerWidth = 3;
			dividerWidth = 3;
			this.left = left;
			this.top = top;
			this.alignment = alignment;
			this.headerRowCount = headerRowCount;
			this.headerColCount = headerColCount;
		}

		/**
		 * Falls back to 10 for any index past the array; the constructor sets the array empty, so
		 * that covers every index.
		 */
		private int rowMinHeight(int row)
		{
			return rowHeights.length <= row ? 10 : rowHeights[row];
		}

		private int colMinWidth(int col)
		{
			return columnWidths.length <= col ? 10 : columnWidths[col];
		}

		// Adds the inner grid rules of the block, leaving gaps where a span covers them.
		private void addRules(ArrayList<Line> lines, float strokeWidth,
			int minX, int minY, int maxX, int maxY, float x[], float y[])
		{
			// Vertical rules run only at interior column edges, since build draws the outer ones.
			// fromY starts at the block's upper edge and moves down past each span, while toY is
			// the lower edge.
			for (int i = minX + 1; i < maxX; i++)
			{
				float lineX = x[i];
				float fromY = y[minY];
				float toY = y[maxY];
				int j = minY;
				while (j < maxY)
				{
					int next = j + 1;
					for (Region region : spans)
					{
						// A span hides this edge when the edge lies strictly inside its columns
						// (minX < i <= maxX) and row j is within its rows.
						if (i <= region.minX || i > region.maxX || j < region.minY || j > region.maxY)
							continue;
						float spanY = y[j];
						if (!(toY < spanY))
							continue;
						// draw the part before the span, then continue after it
						next = region.maxY + 1;
						if (spanY < fromY)
							lines.add(new Line(Shape.colorTertiary, strokeWidth,
								new float[] {lineX, lineX},
								new float[] {spanY, fromY}));
						// Drawing resumes below the span, and next makes the while loop skip the
						// span's remaining rows.
						fromY = y[next];
						break;
					}
					j = next;
				}
				// Draws what remains from the last resume point down to the lower edge; when a
				// span reaches the bottom, fromY equals toY and nothing is added.
				if (toY < fromY)
					lines.add(new Line(Shape.colorTertiary, strokeWidth,
						new float[] {lineX, lineX},
						new float[] {toY, fromY}));
			}
			// Horizontal rules at interior row edges, walked left to right with the same gap
			// logic; a span hides the edge when j lies strictly inside its rows and column i is
			// within its columns.
			for (int j = minY + 1; j < maxY; j++)
			{
				float lineY = y[j];
				float fromX = x[minX];
				float toX = x[maxX];
				int i = minX;
				while (i < maxX)
				{
					int next = i + 1;
					for (Region region : spans)
					{
						if (i < region.minX || i > region.maxX || j <= region.minY || j > region.maxY)
							continue;
						float spanX = x[i];
						if (!(toX > spanX))
							continue;
						// draw the part before the span, then continue after it
						next = region.maxX + 1;
						if (fromX < spanX)
							lines.add(new Line(Shape.colorTertiary, strokeWidth,
								new float[] {fromX, spanX},
								new float[] {lineY, lineY}));
						fromX = x[next];
						break;
					}
					i = next;
				}
				if (toX > fromX)
					lines.add(new Line(Shape.colorTertiary, strokeWidth,
						new float[] {fromX, toX},
						new float[] {lineY, lineY}));
			}
		}

		public final TableBuilder addRow(String[] row)
		{
			// Every row must have as many entries as the first, otherwise
			// IllegalArgumentException; a null entry leaves that cell empty.
			if (!rows.isEmpty() && rows.get(0).length != row.length)
				throw new IllegalArgumentException();
			rows.add(row);
			return this;
		}

		public final Table build()
		{
			final float textInset = 10;
			ArrayList<Cell> cells = new ArrayList<Cell>(4);
			// x and y first hold per-column widths and per-row heights, then are rewritten in
			// place as edge coordinates, one more than the column or row count; with no rows,
			// rows.get(0) throws.
			float x[] = new float[1 + rows.get(0).length], y[] = new float[1 + rows.size()];
			for (int row = 0, nRows = rows.size(); row < nRows; row++)
			{
				String rowData[] = rows.get(row);
				for (int col = 0, nCols = rowData.length; col < nCols; col++)
				{
					String val = rowData[col];
					if (val == null)
						continue;
					Region r = null;
					// The first span that contains the cell wins; text in any cell of a span other
					// than its top-left one is dropped.
					for (Region region: spans)
						if (region.contains(col, row))
						{
							r = region;
							break;
						}
					if (r == null)
					{
						Cell c = new Cell(val, col, row, row < headerRowCount ? colMinWidth(col) : rowMinHeight(col));
						cells.add(c);
						// Each column and row grows to fit its widest and tallest text plus a
						// 10-unit inset.
						x[col] = Math.max(c.textWidth() + textInset, x[col]);
						y[row] = Math.max(c.textHeight() + textInset, y[row]);
					}
					else if (r.minX == col && r.minY == row)
					{
						Cell c = new Cell(val, r);
						cells.add(c);
						// A spanned cell's size is shared evenly: a 90-wide text over two columns
						// asks each for at least (90 + 10) / 2 = 50.
						for (int i = r.minX; i <= r.maxX; i++)
							x[i] = Math.max((c.textWidth() + textInset) / r.width(), x[i]);
						for (int i = r.minY; i <= r.maxY; i++)
							y[i] = Math.max((c.textHeight() + textInset) / r.height(), y[i]);
					}
				}
			}
			// Prefix sums turn widths into left edges: widths 30 and 50 give x = 0, 30, 80, and
			// the last entry is the right edge.
			float lastX = x[0];
			x[0] = 0;
			for (int i = 1; i < x.length; i++)
			{
				float width = x[i];
				x[i] = lastX;
				lastX += width;
			}
			// Heights accumulate as negative offsets: heights 20 and 40 give y = 0, -20, -60, so
			// row 0 is highest.
			float lastY = -y[0];
			y[0] = 0;
			for (int i = 1; i < y.length; i++)
			{
				float height = y[i];
				y[i] = lastY;
				lastY -= height;
			}
			float left = this.left;
			float top = this.top;
			// By default (left, top) is the lower-left corner in y-up terms and bottom the higher
			// edge; the flags below move the box using the same bits as the labels.
			float right = left + x[x.length - 1] - x[0];
			float bottom = top + y[0] - y[y.length - 1];
			if ((alignment & 1) != 0)
			{
				left = this.left - (x[x.length - 1] - x[0]);
				right = this.left;
			}
			if ((alignment & 2) != 0)
			{
				float hWDiff = .5f * (x[x.length - 1] - x[0]);
				left = this.left - hWDiff;
				right = this.left + hWDiff;
			}
			if ((alignment & 4) != 0)
			{
				top = this.top - (y[0] - y[y.length - 1]);
				bottom = this.top;
			}
			if ((alignment & 8) != 0)
			{
				float vWDiff = .5f * (y[0] - y[y.length - 1]);
				top = this.top - vWDiff;
				bottom = this.top + vWDiff;
			}
			for (int i = 0; i < x.length; i++)
				x[i] += left;
			// Adding bottom puts row 0's edge at the highest y and the last edge at top.
			for (int i = 0; i < y.length; i++)
				y[i] += bottom;
			ArrayList<TextLabel> texts = new ArrayList<TextLabel>(4);
			for (Cell cell: cells)
			{
				cell.layout(x, y);
				for (TextLabel label: cell.lines)
					texts.add(label);
			}
			ArrayList<Line> lines = new ArrayList<Line>(4);
			// dstX and dstY are the edges between the header and body columns and rows.
			final float dstX = x[headerColCount], dstY = y[headerRowCount];
			ArrayList<RoundRect> fills = new ArrayList<RoundRect>(0);
			if (fillColor != Shape.colorAccent)
			{
				// Bands cover body rows with an even index, from dstX to the right edge, and are
				// added only when fillColor differs from Shape.colorAccent.
				for (int i = headerRowCount; i < y.length - 1; i++)
					if ((i & 1) == 0)
						fills.add(new RoundRect(fillColor, dstX, y[i + 1], right, y[i]));
			}
			// Three blocks of inner rules: among header rows over the body columns, among header
			// columns over the body rows, and through the body itself.
			if (innerLeftWidth > 0 && headerRowCount > 0)
				addRules(lines, innerLeftWidth, headerColCount, 0, x.length - 1, headerRowCount, x, y);
			if (innerTopWidth > 0 && headerColCount > 0)
				addRules(lines, innerTopWidth, 0, headerRowCount, headerColCount, y.length - 1, x, y);
			if (innerWidth > 0)
				addRules(lines, innerWidth, headerColCount, headerRowCount, x.length - 1, y.length - 1, x, y);
			// With header columns, one rule runs along the low edge from dstX to the left and up
			// the left side, and a divider is drawn at dstX.
			if (headerColCount > 0)
			{
				if (topWidth > 0)
					lines.add(new Line(Shape.colorTertiary, topWidth,
						new float[] {dstX, left, left},
						new float[] {top, top, bottom}));
				if (dividerWidth > 0)
					lines.add(new Line(Shape.colorTertiary, dividerWidth,
						new float[] {dstX, dstX},
						new float[] {top, bottom}));
			}
			if (headerRowCount > 0)
			{
				// With header columns the left side is already drawn, so this runs along the high
				// edge and down the right side to dstY; without them it also covers the left side
				// down to dstY.
				if (topWidth > 0)
					lines.add(new Line(Shape.colorTertiary, topWidth,
						headerColCount != 0 ? new float[] {left, right, right} :
						new float[] {left, left, right, right},
						headerColCount != 0 ? new float[] {bottom, bottom, dstY} :
						new float[] {dstY, bottom, bottom, dstY}));
				// footerWidth is the stroke of the rule under the header rows at dstY.
				if (footerWidth > 0)
					lines.add(new Line(Shape.colorTertiary, footerWidth,
						new float[] {left, right},
						new float[] {dstY, dstY}));
			}
			// Closes the right side and the low edge; when the header-column divider was drawn the
			// run stops at dstX, otherwise it climbs to dstY.
			if (bottomWidth > 0)
			{
				lines.add(new Line(Shape.colorTertiary, bottomWidth,
					dividerWidth > 0 && headerColCount > 0 ? new float[] {right, right, dstX} :
					new float[] {right, right, dstX, dstX},
					dividerWidth > 0 && headerColCount > 0 ? new float[] {dstY, top, top} :
					new float[] {dstY, top, top, dstY}));
			}
			// After this the builder is spent: any further addRow, addSpan or build throws
			// NullPointerException.
			rows = null;
			spans = null;
			columnWidths = null;
			rowHeights = null;
			return new Table(texts.toArray(new TextLabel[0]),
				lines.toArray(new Line[0]),
				fills.toArray(new RoundRect[0]),
				left, top, right, bottom);
		}

		public final TableBuilder addSpan(int startCol, int startRow, int endCol, int endRow)
		{
			// Spans are laid out with flags 10, that is 2 and 8, centred both ways. Indices are
			// inclusive, and the span's text comes from the row entry at (startCol, startRow).
			spans.add(new Region(startCol, startRow, endCol, endRow, 10));
			return this;
		}

		public final TableBuilder setBottomWidth(float width)
		{
			bottomWidth = width;
			return this;
		}

		public final TableBuilder setInnerWidth(float width)
		{
			innerWidth = width;
			return this;
		}

		public final TableBuilder setTopWidth(float width)
		{
			topWidth = width;
			return this;
		}

		public final TableBuilder setInnerTopWidth(float width)
		{
			innerTopWidth = width;
			return this;
		}

		public final TableBuilder setInnerLeftWidth(float width)
		{
			innerLeftWidth = width;
			return this;
		}
	}
}
