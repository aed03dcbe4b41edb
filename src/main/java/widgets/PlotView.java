/*
 * Android View that plots one or more data series against a shared X axis, with linear or
 * logarithmic axes, optional dB conversion and translucent area fills. setData stores the samples
 * and options, then updateRange derives the X and Y bounds, flattens every series into flatValues
 * and marks the cached size stale. Whenever the view size changed or a cache key was reset, onDraw
 * rebuilds the grid, tick and label lists through buildTicks and caches the sample pixel columns.
 * It then draws the grid, ticks, labels, frame, series and finally the overlay objects. Overlays
 * are added through the add methods, sorted by layer in setData, and some of them can widen the Y
 * range in updateRange.
 */
package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import com.garsavio.circuitcalculator.TheApp;

import model.Formatter;
import model.UnitFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class PlotView extends View {

    /**
     * One X position with one value per series; updateRange reads values[s] for series s, so the
     * array needs at least seriesCount entries.
     */
    public static final class Sample {

        private final double x;
        private final double[] values;

        public Sample(double x, double[] values) {
            this.x = x;
            this.values = values;
        }

    }

// Theme colors:

    private static int backgroundColor = 0xFF000000; // black
    /**
     * These colors are static, so every PlotView and every overlay reads the same values, and
     * initTheme rewrites them for all instances whenever a view is constructed.
     */
    private static int foregroundColor = 0xFFFFFFFF; // white
    private static int majorGridColor  = 0xFF777777;
    private static int minorGridColor  = 0xFF555555;
    private static int        gridColor  = 0xFF333333;

    // Private Fields:
    // Data bounds (min/max for the visible range):
    private double minX = 0.0;
    private double maxX = 1.0;
    /**
     * Natural logs of the bounds, used when the matching log bit is set; non-positive bounds are
     * replaced by 1e-18 before taking the log.
     */
    private double logMinX = Math.log(1e-18);
    private double logMaxX = Math.log(1e-18);
    private double minY = -10.0;
    private double maxY =  10.0;
    private double logMaxY = Math.log(1e-18);
    private double logMinY = Math.log(1e-18);

    // Calculated elements:
    private final ArrayList gridLines = new ArrayList();
    /**
     * Filled by buildTicks and replayed by onDraw; grid segments carry their own colors, while
     * ticks and labels are drawn in foregroundColor.
     */
    private final ArrayList tickLines = new ArrayList();
    private final ArrayList labels    = new ArrayList();

    // Series colors (set in initTheme):
    private int colorCount = 4;
    /**
     * Both palettes hold four entries, sized from the initial colorCount; later changes to
     * colorCount only limit how many entries are cycled.
     */
    private final int[] seriesColors = new int[colorCount];
    private final int[] seriesFillColors = new int[colorCount];

    // Data:
    private ArrayList samples = new ArrayList(0);
    /**
     * Number of series; zero skips series drawing in onDraw.
     */
    private int seriesCount = 0;
    // Bits: 1 = logarithmic X, 2 = logarithmic Y, 4 = values in dB,
    // 8 = angular Y steps, 0x10 = fill series by default
    private int         flags      = 0;
    /**
     * Per-series fill switches indexed by series, set by setData.
     */
    private boolean[]   fillSeries = null;
    /**
     * Y value that fills are drawn toward; see the sentinel rules in onDraw.
     */
    private double baseline = 0.0;
    private double[]    flatValues = new double[0];

    // Overlays:
    private final ArrayList overlays = new ArrayList(2);

    // Sizes:
    private int   cachedWidth  = -1;
    /**
     * -1 marks the cache as stale, so the next onDraw rebuilds ticks and pixel columns.
     */
    private int   cachedHeight = -1;
    private final Bounds bounds       = new Bounds();

    // Cached pixel position of x-axis samples:
    private float[]     xPixels     = null;

    // Formatters:
    private Formatter xFormatter = null;
    /**
     * A null formatter falls back to UnitFormatter.formatScientific when labels are built.
     */
    private Formatter yFormatter = null;

    // Stuff for drawing:
    private final Paint paint;
    /**
     * Shared path reused for fill triangles and rewound after each fill.
     */
    private final Path path = new Path();

    // Constructors:
    public PlotView(Context context) {
        // The constructor only prepares the paint and theme; data comes later from setData.
        super(context);

        paint = new Paint();
        initTheme();
    }

    // Internals:
    private float[] toPixelX(double[] xs) {
        // Maps data X to screen X across bounds.left..bounds.right; with bit 1 set, both the value
        // and the bounds are natural logs. Example: minX 0, maxX 10, left 40 and right 440 give 40
        // pixels per unit, so x = 2.5 lands at 140.
        final boolean linear = (flags & 1) == 0;

        final double rangeX = linear ?
            (maxX - minX) : (logMaxX - logMinX);
        final double pixX = (double) (bounds.right - bounds.left) /
            rangeX;
        final double beginX = linear ? minX : logMinX;

        final float[] result = new float[xs.length];
        int i = 0;
        for (double x : xs) {
            if (!linear) {
                x = Math.log(x);
            }
            result[i] = bounds.left + (float) ((x - beginX) * pixX);
            ++i;
        }

        return result;
    }

    private float[] toPixelY(double[] ys) {
        // With bit 4 set, positive raw values are converted by UnitFormatter.voltageToDb and
        // non-positive ones are pinned at -144. This matches what updateRange stored for the
        // series, so overlays given raw values line up with the plotted dB curves.
        final boolean dB = (flags & 4) != 0;
        final boolean linear = (flags & 2) == 0;

        final double rangeY = linear ?
            (maxY - minY) : (logMaxY - logMinY);
        final double fromY = linear ? maxY : logMaxY;
        final double pixY = (bounds.bottom - bounds.top) / rangeY;

        final float[] result = new float[ys.length];
        int i = 0;
        for (double y : ys) {
            if (dB) {
                y = y > 0.0d ? UnitFormatter.voltageToDb(y) : -144.0d;
            }
            if (!linear) {
                y = Math.log(y);
            }
            // Screen Y grows downward, so maxY maps to bounds.top and minY to bounds.bottom.
            // Example: minY -10, maxY 10, top 0 and bottom 200 give 10 px per unit, so y = 5
            // becomes 0 - (5 - 10) * 10 = 50.
            result[i] = bounds.top - (float) ((y - fromY) * pixY);
            ++i;
        }

        return result;
    }

    /**
     * Snaps a desired Y step in degrees up to 360, 180, 90, 45 or 22.5; steps of 10 or less fall
     * through to niceStep. Example: 100 becomes 180, 30 becomes 45 and 7 becomes 10.
     */
    private static double angularStep(double step) {
        if (step > 180.0d) {
            return 360.0d;
        } else if (step > 90.0d) {
            return 180.0d;
        } else if (step > 45.0d) {
            return 90.0d;
        } else if (step > 22.5d) {
            return 45.0d;
        } else if (step > 10.0d) {
            return 22.5d;
        }

        return niceStep(step);
    }

    /**
     * Rounds a positive step up to 1, 2, 5 or 10 times a power of ten. The loops scale the value
     * into [1, 10) and keep the inverse scale in result, which the final division undoes. Example:
     * 250 is scaled to 2.5 with result 0.01, rounds to 5 and returns 500; 0.03 becomes 3 with
     * result 100 and returns 0.05.
     */
    private static double niceStep(double desiredStep) {
        double result = 1.0d;
        while (desiredStep >= 10.0d) {
            result /= 10.0d;
            desiredStep /= 10.0d;
        }
        while (desiredStep < 1.0d) {
            result *= 10.0d;
            desiredStep *= 10.0d;
        }
        // In [1, 5], floor(d + 1) gives 2 for [1, 2) and 3 to 6 from 2 on, which is raised to 5,
        // so 1.2 becomes 2 and 2.5 becomes 5.
        if (desiredStep <= 5.0d) {
            desiredStep = Math.floor(desiredStep + 1.0d);
            if (desiredStep >= 3.0d) {
                desiredStep = 5.0d;
            }
        } else {
            // Above 5, (int)(d + 5) lies in 10..14, and integer division by 10 followed by
            // multiplying by 10 yields 10, so 7 becomes 10.
            desiredStep = (int) (desiredStep + 5.0d) / 10 * 10;
        }

        return desiredStep / result;
    }

    /**
     * Largest power of ten not above a positive d. The check catches Math.pow landing above d and
     * steps one decade down. Example: 30 gives 10 and 0.05 gives 0.01.
     */
    private static double floorPowerOfTen(double d) {
        final double pow = Math.pow(10.0, Math.floor(Math.log10(d)));
        return pow > d ? pow * 0.1d : pow;
    }

    /**
     * Step rule for dB axes: above 12 it rounds up to a multiple of 20, above 3 up to a multiple
     * of 6, above 1 it becomes 3, and smaller steps use niceStep. Example: 7 becomes 12 and 15
     * becomes 20.
     */
    private static double coarseStep(double desiredStep) {
        return (
            desiredStep > 12.0d ? Math.ceil(desiredStep / 20.0d) * 20.0d :
            desiredStep > 3.0d ? Math.ceil(desiredStep / 6.0d) * 6.0d :
            desiredStep > 1.0d ? 3.0d :
            niceStep(desiredStep));
    }

    /**
     * Recomputes the plot bounds, grid lines, tick marks and axis labels for the given view size,
     * replacing the previous lists. It must run before series and overlays are drawn, since
     * toPixelX, toPixelY and onDraw read the bounds it sets. The Y axis is handled first because
     * its widest label fixes the left edge o, where the X axis then starts.
     */
    private void buildTicks(final float width, final float height) {
        final ArrayList gridLines = this.gridLines;
        final ArrayList tickLines = this.tickLines;
        final ArrayList labels    = this.labels;
        gridLines.clear();
        tickLines.clear();
        labels   .clear();

        // Metrics:
        final float ll = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 6.0f,
            getResources().getDisplayMetrics());
        // Tick lengths: ll for labelled major ticks, ls for half-way ticks and lt for the other
        // minor ticks.
        final float ls = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 4.0f,
            getResources().getDisplayMetrics());
        final float lt = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2.0f,
            getResources().getDisplayMetrics());

        final Paint paint = this.paint;
        final Paint.FontMetrics fm = paint.getFontMetrics();

        // h0 is the height of one text line; the plot bottom t leaves that line plus a long tick
        // below the plot for the X labels.
        final float h0 = fm.bottom - fm.top;
        final float h = height + 0.0f;
        final float e = h - h0 - ll;
        final float t = e - 0.0f;

        // Y
        float w = 0.0f;

        final Formatter formatter = yFormatter != null ? yFormatter :
            (Formatter) UnitFormatter::formatScientific;
        final double minValue = minY;
        final double maxValue = maxY;

        final double rangeY = maxValue - minValue;
        final double pixY = t / rangeY;
        // Y labels should sit about 1.5 text lines apart, converted here to data units. Example: t
        // = 300 px over a range of 20 gives 15 px per unit; with h0 = 16 px the desired 24 px is
        // 1.6 units, which niceStep turns into 2.
        final double desiredLetterHeight = h0 * 1.5f;
        double unit = desiredLetterHeight / pixY;

        final boolean angular = (flags & 8) != 0;
        // dB mode takes precedence over angular steps when both bits are set.
        if ((flags & 4) != 0) {
            unit = coarseStep(unit);
        } else if (angular) {
            unit = angularStep(unit);
        } else {
            unit = niceStep(unit);
        }
        double n = Math.floor(maxValue / unit) * unit;

        // The two labels at each end of the axis are measured as a sample of the widest ones; w
        // becomes the label column width, widened by two X characters, and o the left edge of the
        // plot after a long tick and a space.
        w = Math.max(w, paint.measureText(formatter.format(n)));
        w = Math.max(w, paint.measureText(formatter.format(n - unit)));
        n = Math.ceil(minValue / unit) * unit;
        w = Math.max(w, paint.measureText(formatter.format(n)));
        w = Math.max(w, paint.measureText(formatter.format(n + unit)));
        w += paint.measureText("XX");
        final float o = w + (ll + paint.measureText(" "));
        // The plot bounds are set here from the label column and from the height left above the X
        // labels.
        bounds.top = 0.0f;
        bounds.left = o;
        bounds.right = width - 1.0f;
        bounds.bottom = t;

        // Moving the baseline down by half the ascent centres each label vertically on its tick.
        final float text_top = -fm.ascent * 0.5f;

        if ((flags & 2) == 0) {
            final double step = unit;
            final double half_step = step * 0.5;
            // Linear Y: ticks start at the highest multiple of unit not above maxY and step down
            // while still above minY, and the do-while always yields at least one tick. Example:
            // maxY 10.5, minY -0.5 and unit 2 give ticks at 10, 8, 6, 4, 2 and 0.
            n = Math.floor(maxValue / unit) * unit;

            do {
                final float pixel = bounds.top + (int) ((maxY - n) * pixY);
                tickLines.add(new Segment(o - ll, pixel, o, pixel,
                    foregroundColor));
                gridLines.add(new Segment(o, pixel, width, pixel,
                    majorGridColor));

                // Repeated subtraction can leave a tiny residue where zero should be, so a tick
                // within half a step of zero is labelled as exactly 0.
                final double label_value = Math.abs(n) < half_step ? 0.0 : n;
                final String label_text = formatter.format(label_value);

                labels.add(
                    new Label(label_text, w - paint.measureText(label_text),
                    pixel + text_top));
                n -= step;
            } while (n > minValue);
        } else {
            final double rangeLogY = logMaxY - logMinY;
            final double pixLogY = t / rangeLogY;

            // Log Y: n is the decade step, starting at the power of ten below minY, or at or below
            // 1e-18 when minY is not positive. s is the first tick value, and i counts down the
            // positions of the decade so that after each decrement 9 marks a power of ten and 5
            // the five-times mark.
            n = floorPowerOfTen(minY > 0.0 ? minY : 1.0e-18);
            double s = Math.max(minY, 1.0e-18);
            int i;
            // Example: minY 30 gives n 10, count 3, i 7 and a first tick at 40; ticks then run 50
            // (i 5), 60 and onward up to 100, where i reaches 0, n becomes 100 and the tick is
            // labelled. With minY exactly 10, i starts at 10, so the first decrement labels 10
            // itself.
            if (s > n) {
                // Start at the next multiple of the decade step
                final int count = (int) (s / n);
                i = 9 - count + 1;
                s = (count + 1) * n;
            } else if (s == n) {
                i = 10;
            } else {
                i = 9;
            }

            unit = s;

            // The position is measured down from logMaxY, the same mapping toPixelY uses with
            // bounds.top at 0.
            do {
                final float pixel = 0.0f - (float) ((Math.log(unit) - logMaxY) *
                    pixLogY);

                if (--i == 0) {
                    n *= 10.0;
                    i = 9;
                }

                if (i == 9) {
                    tickLines.add(new Segment(o - ll, pixel, o, pixel,
                        foregroundColor));

                    final String label_text = formatter.format(unit);
                    labels.add(
                        new Label(label_text, w - paint.measureText(label_text),
                            pixel + text_top));
                } else {
                    // Minor ticks at the five-times position get the medium length and all other
                    // minor positions the short one; every position also gets a grid line.
                    tickLines.add(new Segment(o - (i == 5 ? ls : lt), pixel,
                        o, pixel, foregroundColor));
                }

                gridLines.add(new Segment(o, pixel, width, pixel,
                    majorGridColor));

                // Ticks advance by the current decade step until they reach maxY, so the spacing
                // grows tenfold at each power of ten.
                unit += n;
            } while (unit < maxY);
        }

        // X
        final Formatter format = xFormatter != null ? xFormatter :
            UnitFormatter::formatScientific;

        final double spanX;
        float smallWidth;
        float mediumWidth;
        float largeWidth;

        final float q = o;
        // r is the baseline for the X labels, keeping the descent inside the view height.
        final float r = h - fm.descent;
        w = q;

        if ((flags & 1) == 0) {
            // Linear X: the label width is estimated from maxX and a tenth of it with 20 percent
            // to spare, then converted to data units. The nice step is divided by 10 so that
            // labels fall on every tenth minor step. Example: 40 px labels at 4 px per unit want
            // 48 px, which is 12 units; niceStep gives 20, so minor steps are 2 and labels fall
            // every 20.
            mediumWidth = paint.measureText(format.format(maxX));
            smallWidth = paint.measureText(format.format(maxX * 0.1));
            largeWidth = Math.max(mediumWidth, smallWidth) * 1.2f * 1.0f;

            spanX = maxX - minX;

            // A zero or negative span is replaced by 1 to keep the scale finite.
            final double rangeX = spanX <= 0.0 ? 1.0 : spanX;
            final double pixX = (double) (width - o) /
                rangeX;
            final double desiredStep = largeWidth / pixX;
            final double unitX = niceStep(desiredStep) / 10.0;

            // k indexes the first minor step at or above minX and j its place within a group of
            // ten; when j is 0, minX itself lies on a labelled step, which is drawn before the
            // loop at the left edge.
            int k = (int) Math.ceil(minX / unitX);
            double mx = k * unitX;
            int j = k % 10;
            String text;

            if (j == 0) {
                text = format.format(mx);
                labels.add(new Label(text, w - paint.measureText(text) * 0.5f,
                    r));
                tickLines.add(new Segment(w, t, w, t + ll,
                    foregroundColor));
            }

            do {
                final float pixel = q + (float) ((mx - minX) * pixX);

                // j goes from 10 to 11 on every tenth step, which gets a major grid line, a label
                // and a long tick before j restarts at 1. j 6 is the half-way step, drawn with a
                // medium tick and minorGridColor. Minor steps at or left of the edge are skipped
                // by the pixel > w check.
                ++j;
                if (j >= 11) {
                    j = 1;

                    gridLines.add(new Segment(pixel, 0, pixel, t,
                        majorGridColor));

                    text = format.format(mx);
                    labels.add(new Label(text,
                        pixel - paint.measureText(text) * 0.5f, r));

                    tickLines.add(new Segment(pixel, t, pixel,
                        t + ll, foregroundColor));
                } else if (pixel > w) {
                    int color = gridColor;
                    if (j == 6) {
                        tickLines.add(new Segment(pixel, t, pixel, t + ls,
                            foregroundColor));
                        color = minorGridColor;
                    }

                    gridLines.add(new Segment(pixel, 0, pixel, t, color));
                }

                mx += unitX;
            } while (mx < maxX);
        } else {
            // Logarithmic X uses the same decade counting as the logarithmic Y axis, with unitX as
            // the step that grows tenfold at each power of ten and i 9 marking a labelled decade.
            final double rangeLogX = logMaxX - logMinX;
            final double pixLogX = (double) (width - o) /
                rangeLogX;
            int i;
            double unitX = floorPowerOfTen(minX > 0.0 ? minX : 1.0e-18);
            double s = minX;
            if (s > unitX) {
                // Start at the next multiple of the decade step
                final int count = (int) (s / unitX);
                i = 9 - count + 1;
                s = (count + 1) * unitX;
            } else if (s == unitX) {
                i = 10;
            } else {
                i = 9;
            }

            double mx = s;

            do {
                final float pixel = q + (float) ((Math.log(mx) - logMinX) *
                    pixLogX);

                if (--i == 0) {
                    unitX *= 10.0;
                    i = 9;
                }

                if (i == 9) {
                    tickLines.add(new Segment(pixel, t, pixel, t + ll,
                        foregroundColor));

                    final String text = format.format(mx);
                    labels.add(new Label(text, pixel - paint.measureText(text) *
                        0.5f, r));

                    gridLines.add(new Segment(pixel, 0, pixel, t,
                        majorGridColor));
                } else {
                    int color = gridColor;
                    // For i 5 the conditional assigns minorGridColor to color and always picks ls;
                    // every other position keeps gridColor and lt.
                    final float mark_length =
                        (i == 5 ? (color = minorGridColor) != 0L || true : false) ?
                            ls : lt;

                    gridLines.add(new Segment(pixel, 0, pixel, t, color));

                    tickLines.add(new Segment(pixel, t, pixel,
                        t + mark_length, foregroundColor));
                }

                mx += unitX;
            } while (mx < maxX);
        }
    }

    /**
     * Sets the text size to 12dp and picks the static colors from TheApp.currentThemeName(). The
     * first switch sets the background for four named themes, with black for any other name. The
     * second gives the three light themes dark text, light grid lines and their own series
     * palette, and every other name the dark defaults. Fill colors repeat the series colors with a
     * small alpha, so filled areas stay translucent.
     */
    private void initTheme() {
        final Paint paint = this.paint;

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 12.0f,
            getResources().getDisplayMetrics()));

        final String theme = TheApp.currentThemeName();

        switch (theme) {
        case "HoloLight":
            backgroundColor = 0xFFF0F0F0;
            break;
        case "MaterialDark":
            backgroundColor = 0xFF202020;
            break;
        case "MaterialLight": case "Light":
            backgroundColor = 0xFFFFFFFF;
            break;
        default:
            backgroundColor = 0xFF000000;
            break;
        }

        switch (theme) {
        case "HoloLight": case "Light": case "MaterialLight":
            foregroundColor = 0xFF000000;
            majorGridColor  = 0xFF808080;
            minorGridColor  = 0xFFA0A0A0;
            gridColor       = 0xFFD0D0D0;

            seriesColors[0] = 0xFF0554C3;
            seriesColors[1] = 0xFF058015;
            seriesColors[2] = 0xFFB94321;
            seriesColors[3] = 0xFFA000A0;

            seriesFillColors[0] = 0x200554C3;
            seriesFillColors[1] = 0x20058015;
            seriesFillColors[2] = 0x20B94321;
            seriesFillColors[3] = 0x20A000A0;

            break;
        default:
            foregroundColor = 0xFFFFFFFF;
            majorGridColor  = 0xFF777777;
            minorGridColor  = 0xFF606060;
            gridColor       = 0xFF404040;

            seriesColors[0] = 0xFFD0C333;
            seriesColors[1] = 0xFF51B5FD;
            seriesColors[2] = 0xFFFF5F23;
            seriesColors[3] = 0xFF45C055;

            seriesFillColors[0] = 0x20D0C333;
            seriesFillColors[1] = 0x2051B5FD;
            seriesFillColors[2] = 0x20FF5F23;
            seriesFillColors[3] = 0x2045C055;

            break;
        }
    }

    /**
     * Overlay adders resolve the color index through colorAt, so an index outside 0..3 draws in
     * foregroundColor. New overlays stay in insertion order until the next setData sorts them.
     */
    public void addHorizontalLine(int colorIndex, double value) {
        overlays.add(new HorizontalLine(value, colorAt(colorIndex)));
    }

    public void addVerticalLine(int colorIndex, double value) {
        overlays.add(new VerticalLine(value, colorAt(colorIndex)));
    }

    public void addMarker(int colorIndex, double xValue, double yValue,
        String text) {
        overlays.add(new PointLabel(xValue, yValue, text, colorAt(colorIndex)));
    }

    public void addArrow(int colorIndex, double x1, double y1,
        double x2, double y2) {
        overlays.add(new Arrow(x1, y1, x2, y2, colorAt(colorIndex)));
    }

    public void addTextBox(int colorIndex, String text, int placement) {
        overlays.add(new TextBox(text, placement, colorAt(colorIndex)));
    }

    public void addLegend(String[] names, int placement) {
        overlays.add(new Legend(names, placement));
    }

    /**
     * The Y range only stops accounting for removed overlays at the next updateRange.
     */
    public void clearOverlays() {
        overlays.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = this.getWidth();
        final int height = this.getHeight();

        // Bounds, ticks and pixel columns are rebuilt only when the size differs from the cached
        // one; setData and updateRange reset cachedWidth or cachedHeight to -1 to force a rebuild.
        if (cachedWidth != width || cachedHeight != height) {
            buildTicks(width, height);
            cachedWidth  = width;
            cachedHeight = height;

            // Sample X pixels are cached after buildTicks has set the bounds they depend on.
            final ArrayList _samples = this.samples;
            final int samplesLength = _samples.size();
            final double[] xs = new double[samplesLength];
            for (int i = 0; i < samplesLength; i++) {
                xs[i] = ((Sample) _samples.get(i)).x;
            }

            xPixels = toPixelX(xs);
        }

        canvas.drawColor(backgroundColor);

        final Paint paint = this.paint;
        paint.setStrokeWidth(0.0f);

        // Each grid segment carries its own color; ticks and labels all use foregroundColor.
        for (final Iterator i = gridLines.iterator(); i.hasNext(); ) {
            final Segment g = (Segment) i.next();
            paint.setColor(g.color);
            canvas.drawLine(g.startX, g.startY, g.endX, g.endY, paint);
        }

        paint.setColor(foregroundColor);

        for (final Iterator i = tickLines.iterator(); i.hasNext(); ) {
            final Segment l = (Segment) i.next();
            canvas.drawLine(l.startX, l.startY, l.endX, l.endY, paint);
        }

        for (final Iterator i = labels.iterator(); i.hasNext(); ) {
            final Label l = (Label) i.next();
            canvas.drawText(l.text, l.x, l.y, paint);
        }

        // The frame is stroked while the stroke width is still 0, the hairline width, before it is
        // raised for the series.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
            paint);

        // Series drawing is clipped to the plot bounds so out-of-range values do not spill onto
        // the labels; the clip stays in force for the overlays drawn afterwards.
        if (seriesCount > 0) {
            canvas.clipRect(bounds.left, bounds.top, bounds.right,
                bounds.bottom);
            paint.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2.0f,
                getResources().getDisplayMetrics()));

            // Series Y pixels are computed inline from flatValues, which already hold dB values
            // when bit 4 is set, so the dB step of toPixelY is not repeated here.
            final boolean linear = (flags & 2) == 0;
            final double rangeY = linear ?
                (maxY - minY) :    (logMaxY - logMinY);
            final double fromY = linear ? maxY : logMaxY;
            final double pixY = (bounds.bottom - bounds.top) / rangeY;
            final float  b = bounds.top;
            // Baseline sentinels: at or above Double.MAX_VALUE fills to the top edge; at or below
            // -Double.MAX_VALUE (on a log axis, at or below Double.MIN_VALUE) fills to the
            // bottom edge. Any other value is mapped
            // to pixels and clamped into the plot bounds.
            final float base_y = this.baseline >= Double.MAX_VALUE ?
                    bounds.top :
                    this.baseline <= (linear ? -Double.MAX_VALUE : Double.MIN_VALUE) ? bounds.bottom :
                        Math.min(
                            Math.max(
                                b - (float) (((linear ?
                                        this.baseline : Math.log(this.baseline)) -
                                        fromY) * pixY),
                                bounds.top),
                            bounds.bottom);

            Path p = path;
            final double[] yi = flatValues;
            final int ni = yi.length;
            final float[] xi = xPixels;
            // flatValues is series-major: series s occupies indices [s*nj, (s+1)*nj). nj only
            // equals the sample count when updateRange stored one value per sample per series.
            // Non-finite values are stored as well, so each series keeps its alignment.
            final int nj = yi.length / seriesCount;
            int i = 0;
            int idx = 0;
            int j;

            paint.setStyle(Paint.Style.FILL);

            // One series per pass, cycling the palette by colorCount; i carries on from one series
            // into the next.
            while (i < ni) {
                paint.setColor(seriesColors[idx % colorCount]);

                // Every series starts at the first cached X pixel, and j walks xPixels in step
                // with i.
                float x = xi[0];
                float line_top = b -
                    (float) (((linear ? yi[i] : Math.log(yi[i])) - fromY) *
                        pixY);
                ++i;
                float line_bottom = line_top;
                float oldx = x;
                float first_y = line_bottom;
                for (j = 1; j < nj; ++j, ++i) {
                    final float new_x = xi[j];

                    final float new_y = b -
                        (float) (((linear ? yi[i] : Math.log(yi[i])) - fromY) * pixY);

                    if (new_x == x) {
                        // Same pixel column: only track the vertical extent
                        if (line_bottom < new_y) {
                            line_bottom = new_y;
                        }
                        if (line_top > new_y) {
                            line_top = new_y;
                        }
                        continue;
                    }

                    // Filled series paint the area between the segment and base_y in the
                    // translucent fill color once the span since oldx is more than one pixel wide.
                    // Narrower steps leave oldx behind, so the next wide fill covers the gap from
                    // there.
                    if (fillSeries[idx]) {
                        paint.setColor(seriesFillColors[idx % colorCount]);

                        if (new_x - oldx > 1.0f) {
                            p.moveTo(oldx, first_y);
                            p.lineTo(new_x, new_y);

                            float b_top;
                            float b_bottom;

                            // Each fill is a triangle between the sloped segment and the
                            // horizontal through one endpoint, plus a rectangle from that
                            // horizontal to the baseline. Example: with first_y 100, new_y 120 and
                            // base_y 200, the triangle closes at (oldx, 120) and the rectangle
                            // spans 120 to 200.
                            if (new_y > first_y) {
                                if (base_y > new_y) {
                                    p.lineTo(oldx, new_y);
                                    p.close();

                                    canvas.drawPath(p, paint);
                                    b_top = new_y;
                                    b_bottom = base_y;
                                } else {
                                    p.lineTo(new_x, first_y);
                                    p.close();

                                    canvas.drawPath(p, paint);
                                    b_top = base_y;
                                    b_bottom = first_y;
                                }
                            } else if (base_y >= first_y) {
                                p.lineTo(new_x, first_y);
                                p.close();

                                canvas.drawPath(p, paint);
                                b_top = first_y;
                                b_bottom = base_y;
                            } else {
                                p.lineTo(oldx, new_y);
                                p.close();

                                canvas.drawPath(p, paint);
                                b_top = base_y;
                                b_bottom = new_y;
                            }

                            canvas.drawRect(oldx, b_top, new_x, b_bottom, paint);
                            // rewind empties the shared path for the next fill.
                            p.rewind();
                            oldx = new_x;
                        }

                        // Restore the line color after the fill.
                        paint.setColor(seriesColors[idx % colorCount]);
                    } else {
                        // Unfilled series draw the vertical extent of samples that shared the
                        // previous pixel column, so a burst inside one column still shows as a
                        // vertical stroke.
                        if (line_top != line_bottom) {
                            canvas.drawLine(x, line_top, x, line_bottom,
                                paint);
                        }
                    }

                    // The connecting line is drawn for every series, over any fill.
                    canvas.drawLine(x, first_y, new_x, new_y, paint);

                    x = new_x;
                    first_y = new_y;
                    line_top = new_y;
                    line_bottom = new_y;
                }
                ++idx;
            }
        }

        // Overlays draw in list order after the series, using the shared paint and whatever style
        // and color the series left on it.
        for (final Iterator i = overlays.iterator(); i.hasNext(); ) {
            final Overlay overlay = (Overlay) i.next();
            overlay.draw(canvas, paint, this);
        }
    }

    @Override
    protected void onMeasure(int measureSpecWidth, int measureSpecHeight) {
        // Defaults to 200dp square; EXACTLY takes the given size, AT_MOST caps the default, and
        // any other mode keeps it.
        int width  = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 200.0f,
            getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 200.0f,
            getResources().getDisplayMetrics());

        final int measureWidth = MeasureSpec.getMode(measureSpecWidth);
        if (measureWidth == MeasureSpec.EXACTLY) {
            width  = MeasureSpec.getSize(measureSpecWidth);
        } else if (measureWidth == MeasureSpec.AT_MOST) {
            width  = Math.min(width,  MeasureSpec.getSize(measureSpecWidth));
        }

        final int measureHeight = MeasureSpec.getMode(measureSpecHeight);
        if (measureHeight == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(measureSpecHeight);
        } else if (measureHeight == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(measureSpecHeight));
        }

        setMeasuredDimension(width, height);
    }

    // Public Properties:
    public int colorAt(int seriesIndex) {
        // Indexes the full four-entry palette regardless of colorCount; out-of-range indices fall
        // back to foregroundColor.
        return (seriesIndex < 0 || seriesIndex >= seriesColors.length) ?
            foregroundColor : seriesColors[seriesIndex];
    }

    public void setMaxUsedColorsCount(final int count) {
        // Clamped to 1..4, since a count of 0 would make the modulo in onDraw and Legend divide by
        // zero.
        this.colorCount = Math.min(Math.max(count, 1), seriesColors.length);
    }

    public void setData(ArrayList values, int seriesCount, int flags,
        boolean[] fillSeries, double baselineY,
        Formatter xFormatter, Formatter yFormatter) {
        // The list is stored by reference, so later changes to it affect the next drawing.
        this.samples   = values;
        this.seriesCount = seriesCount;
        this.flags       = flags;
        this.baseline = baselineY;
        this.xFormatter  = xFormatter;
        this.yFormatter  = yFormatter;

        // A null fillSeries is replaced by one flag per series, all taken from bit 0x10.
        if (fillSeries != null) {
            this.fillSeries = fillSeries;
        } else {
            this.fillSeries = new boolean[seriesCount];
            final boolean filled = (flags & 0x0010) != 0;
            for (int i = 0; i < seriesCount; ++i) {
                this.fillSeries[i] = filled;
            }
        }

        // Sorting puts higher layers first, so they are drawn first and lower layers such as the
        // legend end up on top.
        Collections.sort(overlays);

        // The X range is taken from the first and last samples, so the list is expected in
        // ascending X order. With no samples, the range, flatValues and cached ticks keep their
        // previous values.
        if (values.size() > 0) {
            cachedWidth = -1;
            updateRange(((Sample) values.get(0)).x,
                ((Sample) values.get(values.size() - 1)).x);
        }

        this.invalidate();
    }

    /**
     * Sets the visible X range, rebuilds flatValues from all samples, and fits the Y range to the
     * samples whose X lies in the range plus any active overlays. Each changed bound resets its
     * cache key, so the next onDraw rebuilds ticks and pixels. Inside this method minX and maxX
     * are the raw parameters, not the rounded fields, so samples are filtered against the
     * unrounded range.
     */
    public void updateRange(double minX, double maxX) {
        double d;

        // The linear bounds go through UnitFormatter.roundSignificant with 3, while the log bounds
        // below use the unrounded argument.
        d = UnitFormatter.roundSignificant(minX, 3);
        if (d != this.minX) {
            this.minX    = d;
            cachedWidth = -1;
        }

        d = Math.log(minX > 0.0d ? minX : 1.0e-18d);
        if (d != logMinX) {
            logMinX = d;
            cachedWidth = -1;
        }

        d = UnitFormatter.roundSignificant(maxX, 3);
        if (d != this.maxX) {
            this.maxX    = d;
            cachedWidth = -1;
        }

        d = Math.log(maxX > 0.0d ? maxX : 1.0e-18d);
        if (d != logMaxX) {
            logMaxX = d;
            cachedWidth = -1;
        }

        final ArrayList _samples = this.samples;
        double minY;
        double maxY;

        // One slot per sample per series, filled series by series.
        final double[] flatValues = new double[_samples.size() * seriesCount];

        int k = 0;
        if ((flags & 4) != 0) {
            minY = Double.POSITIVE_INFINITY;
            maxY = Double.NEGATIVE_INFINITY;

            for (int i = 0; i < seriesCount; ++i) {
                for (final Iterator j = _samples.iterator(); j.hasNext(); ) {
                    final Sample sample = (Sample) j.next();
                    d = sample.values[i];
                    // Non-positive values have no dB value; they are stored as -144 so the series
                    // stays aligned, and are left out of the Y range.
                    if (d > 0.0d) {
                        d = UnitFormatter.voltageToDb(d);
                        flatValues[k++] = d;
                        if (sample.x >= minX && sample.x <= maxX) {
                            maxY = Math.max(maxY, d);
                            minY = Math.min(minY, d);
                        }
                    } else {
                        flatValues[k++] = -144.0d;
                    }
                }
            }
        } else {
            minY = Double.POSITIVE_INFINITY;
            maxY = Double.NEGATIVE_INFINITY;

            for (int i = 0; i < seriesCount; ++i) {
                for (final Iterator j = _samples.iterator(); j.hasNext(); ) {
                    final Sample sample = (Sample) j.next();
                    d = sample.values[i];
                    // NaN and infinite values are stored but kept out of the Y range.
                    flatValues[k++] = d;
                    if (Math.abs(d) <= Double.MAX_VALUE) {
                        if (sample.x >= minX && sample.x <= maxX) {
                            maxY = Math.max(maxY, d);
                            minY = Math.min(minY, d);
                        }
                    }
                }
            }
        }

        this.flatValues = flatValues;

        // Adjust range to include overlays that are in range, compute min/max:
        double lower;
        double upper;
        // Only PointLabel and Arrow overlays can be active; the others report Double.MAX_VALUE
        // from both value methods and would be skipped by the checks below anyway.
        for (final Iterator i = overlays.iterator(); i.hasNext(); ) {
            final Overlay overlay = (Overlay) i.next();
            boolean active = false;

            if (overlay instanceof PointLabel) {
                final double v = ((PointLabel) overlay).xValue;
                active =  (v >= minX && v <= maxX);
            }
            if (overlay instanceof Arrow) {
                final Arrow a = (Arrow) overlay;
                final double ax = a.x1;
                final double bx = a.x2;
                // An arrow counts if it lies within [minX, maxX] or crosses either edge, judged
                // with x1 as its left end. Example: with minX 0 and maxX 10, an arrow from -5 to 3
                // crosses the left edge and is included.
                active =  (ax >= minX && bx <= maxX) ||
                          (ax <= minX && bx >= minX) ||
                          (ax <= maxX && bx >= maxX);
            }

            if (active) {
                upper = overlay.upperValue();
                // Double.MAX_VALUE means the overlay has no vertical extent; real values are
                // converted to dB like the series when bit 4 is set.
                if (upper < Double.MAX_VALUE) {
                    if ((flags & 4) != 0) {
                        upper = upper > 0.0d ? UnitFormatter.voltageToDb(upper) : -144.0d;
                    }

                    maxY = Math.max(maxY, upper);
                }

                lower = overlay.lowerValue();
                if (lower < Double.MAX_VALUE) {
                    if ((flags & 4) != 0) {
                        lower = lower > 0.0d ? UnitFormatter.voltageToDb(lower) : -144.0d;
                    }

                    minY = Math.min(minY, lower);
                }
            }
        }

        // Determine Y range:
        final double minimumY;
        final double maximumY;
        // Linear Y pads the data span by 10 percent, 5 percent on each side, around its midpoint.
        // Example: data from 0 to 10 gives mid 5 and half-range 5.5, so the axis runs from -0.5 to
        // 10.5. Flat or single-valued data gets plus or minus 1, a padded half-range under 0.0001
        // is raised to 0.0001, and no finite data gives -10 to 10.
        if ((flags & 2) == 0) {
            boolean empty = false;
            if (maxY == Double.NEGATIVE_INFINITY &&
                minY == Double.POSITIVE_INFINITY) {
                empty = true;
            }

            if (!empty) {
                final double mid = (maxY + minY) * 0.5d;
                double range = (maxY - minY) * 0.55d;
                if (range < 0.0001d) {
                    range = maxY <= minY ? 1.0d : 0.0001d;
                }

                minimumY = mid - range;
                maximumY = mid + range;
            } else {
                minimumY = -10.0d;
                maximumY =  10.0d;
            }
        } else {
            // Log Y keeps a factor of two of margin each way by halving the minimum and doubling
            // the maximum.
            minimumY = minY * 0.5d;
            maximumY = maxY * 2.0d;
        }

        // Log bounds are floored at 1e-18 like the X ones, and any change resets cachedHeight so
        // onDraw rebuilds the ticks.
        if (this.minY != minimumY) {
            this.minY   = minimumY;
            logMinY = Math.log(minimumY > 0.0d ? minimumY : 1.0e-18);
            cachedHeight = -1;
        }

        if (this.maxY != maximumY) {
            this.maxY   = maximumY;
            logMaxY = Math.log(maximumY > 0.0d ? maximumY : 1.0e-18);
            cachedHeight = -1;
        }
    }

    /**
     * Pixel rectangle of the plot area, written by buildTicks and read by onDraw and the overlays.
     */
    private static final class Bounds {

        // Properties:
        private float left;
        private float top;
        private float right;
        private float bottom;
    }

    /**
     * Base for items drawn over the series: layer sets the drawing order, and upperValue and
     * lowerValue give the Y extent that updateRange keeps in view, with Double.MAX_VALUE meaning
     * none.
     */
    private abstract static class Overlay implements Comparable {

        // Helpers:
        public final int compareLayer(Overlay y) {
            // The reversed difference sorts higher layers first. Example: a line at layer 4
            // compared with a legend at layer 0 gives -4, so the line comes first.
            return y.layer() - layer();
        }

        abstract int layer();

        abstract double upperValue();

        abstract double lowerValue();

        abstract void draw(Canvas canvas, Paint paint, PlotView plot);

        @Override
        public int compareTo(Object o) {
            return compareLayer((Overlay) o);
        }
    }

    private static final class Label {

        // Properties:
        private final String text;
        private final float x;
        private final float y;

        // Constructor:
        private Label(String text, float x, float y) {
            this.text = text;
            this.x    = x;
            this.y    = y;
        }
    }

    private static final class Segment {

        // Properties:
        private final float startX;
        private final float startY;
        private final float endX;
        private final float endY;
        private final int   color;

        // Constructor:
        private Segment(float startX, float startY, float endX, float endY,
            int color) {
            this.startX = startX;
            this.startY = startY;
            this.endX   = endX;
            this.endY   = endY;
            this.color  = color;
        }
    }

    /**
     * Box listing the series names, each next to a short line in its series color. Bits of flags
     * move it from the bottom-left corner: 1 to the right edge, 2 to the top and 4 to the vertical
     * middle, with 4 overriding 2.
     */
    private static final class Legend extends Overlay {

        // Properties:
        private final String[] labels;
        private final int    flags;

        // Constructor:
        private Legend(String[] labels, int flags) {
            this.labels = labels;
            this.flags  = flags;
        }

        // Properties:
        @Override
        final int layer() {
            return 0;
        }

        @Override
        final double upperValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final double lowerValue() {
            return Double.MAX_VALUE;
        }

        // Operations:
        @Override
        final void draw(Canvas canvas, Paint paint, PlotView plot) {
            // Bold is set on the shared paint before measuring, so the widths match the drawn
            // text.
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            float textWidth = 0.0f;
            for (final String text : labels) {
                final float w = paint.measureText(text);
                if (textWidth < w) {
                    textWidth = w;
                }
            }

            final float size = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10.0f,
                plot.getResources().getDisplayMetrics());
            // semiMargin, half a line, pads the box; the width adds three of them to the text
            // width and the 10dp line sample.
            final float semiMargin = paint.getFontSpacing() * 0.5f;

            float left   = plot.bounds.left + 0.0f;
            float top    = plot.bounds.bottom - semiMargin -
                paint.getFontSpacing() * (float) labels.length;
            float w = textWidth + semiMargin + semiMargin +
                semiMargin + size;
            float h = semiMargin + 0.0f +
                paint.getFontSpacing() * (float) labels.length;

            if ((1 & flags) != 0) {
                left = plot.bounds.right - w;
            }
            if ((2 & flags) != 0) {
                top = plot.bounds.top + 0.0f;
            }
            if ((4 & flags) != 0) {
                top = (plot.bounds.top + plot.bounds.bottom +
                    0.0f - paint.getFontSpacing() *
                        (float) labels.length - semiMargin) *
                    0.5f;
            }

            // With an opaque background, the mask leaves alpha 0xA0, giving a translucent backing.
            paint.setColor(backgroundColor & 0xA0FFFFFF);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, left + w, top + h, paint);
            paint.setColor(majorGridColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left, top, left + w, top + h, paint);

            left += semiMargin;

            paint.setStyle(Paint.Style.FILL);
            int colorIndex = 0;
            float lineX = left;
            float textX = left + semiMargin + size;
            float lineHeightY = top + paint.getFontSpacing();
            // Half the negative ascent lifts each line sample to about mid-text height above the
            // baseline.
            float descent = 0.5f * paint.getFontMetrics().ascent;

            for (final String text : labels) {
                // Colors cycle by colorCount, matching the series palette in onDraw.
                final int color = plot.seriesColors[colorIndex++ %
                    plot.colorCount];
                paint.setColor(color);
                canvas.drawLine(lineX, lineHeightY + descent,
                    lineX + size, lineHeightY + descent, paint);
                paint.setColor(color);
                canvas.drawText(text, textX, lineHeightY, paint);
                lineHeightY += paint.getFontSpacing();
            }
        }
    }

    /**
     * Multi-line text box anchored inside the plot, using the same placement bits as Legend (1
     * right, 2 top, 4 middle, otherwise bottom-left); top holds the first line's baseline.
     */
    private static final class TextBox extends Overlay {

        private final String[] lines;
        private final int    flags;

        private final int color;

        // Constructor:
        private TextBox(String text, int placementFlags, int color) {
            // Each newline-separated piece is drawn on its own line, one font spacing below the
            // previous.
            this.lines = text.split("\n");
            this.flags  = placementFlags;

            this.color  = color;
        }

        // Properties:
        @Override
        final int layer() {
            return 1;
        }

        @Override
        final double upperValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final double lowerValue() {
            return Double.MAX_VALUE;
        }

        // Operations:
        @Override
        final void draw(Canvas canvas, Paint paint, PlotView plot) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            float textWidth = 0.0f;
            for (final String text : lines) {
                final float w = paint.measureText(text);
                if (textWidth < w) {
                    textWidth = w;
                }
            }

            // linesHeight spans the baselines from the first line to the last, so a single line
            // gives 0.
            final float linesHeight = (float) (lines.length - 1) *
                paint.getFontSpacing();
            final float semiSpacing = paint.getFontSpacing() * 0.25f;
            float left = plot.bounds.left + semiSpacing;
            float top  = plot.bounds.bottom - semiSpacing - linesHeight;

            if ((flags & 0x0001) != 0) {
                left = plot.bounds.right - semiSpacing - textWidth;
            }
            if ((flags & 0x0002) != 0) {
                final Paint.FontMetrics fm = paint.getFontMetrics();
                // Top placement moves the first baseline down by the ascent so the text starts
                // inside the frame.
                top  = plot.bounds.top + (0.0f - fm.ascent) + semiSpacing;
            }
            if ((flags & 0x0004) != 0) {
                top = (plot.bounds.top + plot.bounds.bottom - linesHeight +
                    semiSpacing) * 0.5f;
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor & 0xA0FFFFFF);
            // The backing rectangle runs from one font spacing above the first baseline to a
            // little below the last.
            canvas.drawRect(left, top - paint.getFontSpacing(),
                left + textWidth, top + paint.getFontSpacing() *
                    (float) (lines.length - 1) + semiSpacing,
                paint);

            paint.setColor(color);

            for (final String text : lines) {
                canvas.drawText(text, left, top, paint);
                top += paint.getFontSpacing();
            }
        }
    }

    /**
     * Full-height line at a data X value on layer 4; it has no Y extent, so it never widens the
     * range.
     */
    private static final class VerticalLine extends Overlay {

        private final double value;

        private final int color;

        // Constructor:
        private VerticalLine(double value, int color) {
            this.value  = value;
            this.color  = color;
        }

        // Properties:
        @Override
        final int layer() {
            return 4;
        }

        @Override
        final double upperValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final double lowerValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final void draw(Canvas canvas, Paint paint, PlotView plot) {
            paint.setColor(color);
            // toPixelX with a one-element array applies log X and the current bounds.
            final float x = plot.toPixelX(new double[] { value })[0];
            canvas.drawLine(x, plot.bounds.top, x, plot.bounds.bottom,
                paint);
        }
    }

    /**
     * Full-width line at a data Y value on layer 4; toPixelY applies the dB conversion when bit 4
     * is set, so value is given in raw units.
     */
    private static final class HorizontalLine extends Overlay {

        private final double value;

        private final int color;

        // Constructor:
        private HorizontalLine(double value, int color) {
            this.value  = value;
            this.color  = color;
        }

        // Properties:
        @Override
        final int layer() {
            return 4;
        }

        @Override
        final double upperValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final double lowerValue() {
            return Double.MAX_VALUE;
        }

        @Override
        final void draw(Canvas canvas, Paint paint, PlotView plot) {
            paint.setColor(color);
            final float y = plot.toPixelY(new double[] { value })[0];
            canvas.drawLine(plot.bounds.left, y, plot.bounds.right,
                y, paint);
        }
    }

    /**
     * Line between two data points with a head at each end, on layer 3; its Y extent is the span
     * of y1 and y2, so an in-range arrow keeps both ends in view.
     */
    private static final class Arrow extends Overlay {

        private final double x1;
        private final double y1;

        private final double x2;
        private final double y2;

        private final int color;

        private Arrow(double x1, double y1, double x2, double y2, int color) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;

            this.color = color;
        }

        @Override
        final int layer() {
            return 3;
        }

        @Override
        final double upperValue() {
            return Math.max(y1, y2);
        }

        @Override
        final double lowerValue() {
            return Math.min(y1, y2);
        }

        /**
         * Fills a triangle whose two wing corners lie radius away from the center at angle plus
         * and minus spread, in mathematical orientation, and whose tip sits a small offset behind
         * the center, opposite to angle. The head therefore points away from the direction angle,
         * with its tip at the given point.
         */
        private void drawArrowHead(Canvas canvas, Paint paint, double angle,
            float centerX, float centerY, float radius) {
            // Half opening angle of the arrow head (20 degrees)
            final double spread = 0.3490658503988659;
            final float offset = (float) Math.cos(spread) * 2.0f;
            final float padding = (float) Math.sin(angle) * offset;

            paint.setStyle(Paint.Style.FILL);

            final Path ab = new Path();

            // Canvas Y grows downward, so sines are subtracted for the wings and added for the tip
            // offset.
            ab.moveTo(centerX - offset * (float) Math.cos(angle),
                padding + centerY);
            ab.lineTo((float) Math.cos(angle + spread) * radius + centerX,
                centerY - (float) Math.sin(angle + spread) * radius);
            ab.lineTo(centerX + (float) Math.cos(angle - spread) * radius,
                centerY - radius * (float) Math.sin(angle - spread));
            ab.close();

            canvas.drawPath(ab, paint);
        }

        @Override
        final void draw(Canvas canvas, Paint paint, PlotView plot) {
            paint.setColor(color);

            // Both endpoints go through the plot's own mappings, including log axes and dB.
            final float[] xs = plot.toPixelX(new double[] { x1, x2 });
            final float[] ys = plot.toPixelY(new double[] { y1, y2 });

            final float radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10.0f,
                plot.getResources().getDisplayMetrics());

            final float fromX = xs[0];
            final float toX = xs[1];

            final float fromY = ys[0];
            final float toY = ys[1];

            final float dx = toX - fromX;
            final double absDx = Math.abs(dx);
            final double dy = fromY - toY;
            final double length = (float) Math.hypot(absDx, dy);

            canvas.drawLine(fromX, fromY, toX, toY, paint);

            // dy is flipped because screen Y grows downward, so the angle uses the mathematical
            // orientation that drawArrowHead expects.
            final double angle = Math.atan2(dy, dx);

            // Arrows shorter than 2.4 radii get heads outside their ends pointing inward, like a
            // dimension mark; longer ones get heads inside the ends pointing outward. Example:
            // with a 10 px radius, a 20 px arrow is short and a 30 px one is long.
            if ((float) (length) < (radius + radius) * 1.2f) {
                drawArrowHead(canvas, paint, angle, toX, toY, radius);
                drawArrowHead(canvas, paint, angle + Math.PI, fromX, fromY,
                    radius);
            } else {
                drawArrowHead(canvas, paint, angle, fromX, fromY, radius);
                drawArrowHead(canvas, paint, angle + Math.PI, toX, toY, radius);
            }
        }
    }

    /**
     * Filled dot at a data point with its text above it, on layer 2; its Y extent is the point's
     * own Y value, so an in-range marker stays in view.
     */
    private static final class PointLabel extends Overlay {

        private final double xValue;
        private final double yValue;

        private final String text;

        private final int color;

        private PointLabel(double xValue, double yValue, String text,
            int color) {
            this.xValue = xValue;
            this.yValue = yValue;
            // Null text is stored as empty, so measuring and drawing need no checks.
            this.text   = text != null ? text : "";
            this.color  = color;
        }

        @Override
        final int layer() {
            return 2;
        }

        @Override
        final double upperValue() {
            return yValue;
        }

        @Override
        final double lowerValue() {
            return yValue;
        }

        @Override
        final void draw(Canvas canvas, Paint paint, PlotView plot) {
            float x = plot.toPixelX(new double[] { xValue })[0];
            float y = plot.toPixelY(new double[] { yValue })[0];

            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);

            final float radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4.0f,
                plot.getResources().getDisplayMetrics());

            canvas.drawOval(new RectF(x - radius, y - radius,
                x + radius, y + radius), paint);

            paint.setTypeface(Typeface.DEFAULT_BOLD);

            // The text baseline starts 1.5 radii above the dot; if the text would rise past the
            // plot top, it moves to just below the dot instead.
            y -= radius * 1.5f;

            final float fontSpacing = paint.getFontSpacing();

            if (y - fontSpacing < plot.bounds.top) {
                y += radius * 3.0f + fontSpacing;
            }

            paint.setColor(backgroundColor & 0xA0FFFFFF);

            final float w = paint.measureText(text);
            float left = x - w * 0.5f;

            // Near the right edge the text shifts left by half its width, and near the left edge
            // it shifts right by half, pulling it back toward the plot.
            if (left + w >= plot.bounds.right) {
                left -= w * 0.5f;
            }

            if (left < plot.bounds.left) {
                left += w * 0.5f;
            }

            canvas.drawRect(left, y - fontSpacing, left + w, y, paint);

            paint.setColor(color);

            // The text is raised by the descent so it sits inside the backing rectangle that ends
            // at y.
            canvas.drawText(text, left,
                y - paint.getFontMetrics().descent, paint);
        }
    }
}
