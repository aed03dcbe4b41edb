/*
 * Defines the abstract drawing element and a static library of symbol shape sets, each an array of
 * lines, arrowed lines, ellipses, polygons, round rectangles and text labels. Subclasses supply
 * drawing, painting with a Bounds, moving, shifting, scaling and copying, and the static helpers
 * apply one of those operations to every element of an array. applyTheme first writes the shared
 * colour fields for the chosen theme and then builds every static set from them, making variants
 * by copying a base array and transforming only the copy. The build methods return a new array on
 * each call, either created from the current colours or copied from a static set, and the static
 * sets exist only after applyTheme has run.
 */
package drawing;

import android.graphics.Canvas;

/**
 * Holds no instance state of its own; all shared data is static, so one palette and one set of
 * symbol arrays serve the whole program at a time.
 */
public abstract class Shape {
    /**
     * Shared palette read by applyTheme while it builds shapes and readable by other code. These
     * initial values apply only until applyTheme first runs, since every branch of its switch
     * assigns all 24 colour fields.
     */
    public static int colorBackground = 0xFFFFFFFF;
    public static int colorBorder = 0xFFCCCCCC;
    public static int colorPrimary = 0xFF000000;
    public static int colorSecondary = 0xFF000000;
    public static int colorTertiary = 0xFF000000;
    public static int colorOutline = 0xFF000000;
    public static int colorHighlight = 0xFF000000;
    public static int colorNormalTint = 0xFF000000;
    /**
     * Has no initializer, so it holds the int default 0 until applyTheme runs. The Light and Dark
     * branches also set it to 0, while the other branches give it a nonzero value.
     */
    public static int colorLine;
    public static int colorDanger = 0xFF000000;
    public static int colorAccent = 0xFF000000;
    public static int colorWarning = 0xFF000000;
    public static int colorInfo = 0xFF000000;
    public static int colorMuted = 0xFF000000;
    public static int colorSurface = 0xFF000000;
    public static int colorDivider = 0xFFCCCCCC;
    public static int colorGuide = 0xFF000000;
    public static int colorText = 0xFF000000;
    public static int colorLabel = 0xFF000000;
    public static int colorFrame = 0xFF000000;
    public static int colorGrid = 0xFF888888;
    public static int colorAxis = 0xFFCCCCCC;
    public static int colorSuccess = 0xFF000000;
    public static int colorFill = 0xFF000000;

    /**
     * All symbol arrays stay null until applyTheme assigns them, so reading one before that call
     * gives null, and passing it to copyShapes throws NullPointerException.
     */
    public static Shape[] dcSource, squareSource;

    /**
     * Each array is replaced, not changed in place, when applyTheme runs again. Code that kept a
     * reference to an earlier array keeps the shapes with the earlier colours.
     */
    public static Shape[] voltageSource, ampereSymbol, ampereSymbolHorizontal, voltageSymbol, opAmp, opAmpFlipped;
    public static Shape[] opAmpMirrored, opAmpFlippedMirrored, shapeSetI, fullyDiffAmp, transconductanceAmp, resistorHorizontal, resistorVertical;
    public static Shape[] potentiometer, capacitorHorizontal, capacitorVertical, inductorHorizontal, inductorVertical, inductorPrimary, inductorSecondary;
    public static Shape[] inductorTertiary, transformerHorizontal, transformer, transformerHorizontalMirrored, transformerInverting, centerTapTransformer;

    public static Shape[] chassisGround, positiveRail, negativeRail, icBlock, converterBlock;

    /**
     * The transistor, diode, switch and ground sets are built in base-and-copy pairs inside
     * applyTheme, and several build methods copy them later, so their contents depend on the order
     * of the transforms in that method.
     */
    public static Shape[] pnp, pnpFlipped, pnpMirrored, npn, npnFlipped;
    public static Shape[] npnMirrored, nMosfet, nMosfetFlipped, pMosfet, diode;
    public static Shape[] diodeVertical, diodeReversed, diodeVerticalReversed, schottkyDiode, schottkyDiodeVertical;
    public static Shape[] schottkyDiodeReversed, schottkyDiodeVerticalReversed, led, zenerDiode, zenerDiodeReversed;
    public static Shape[] switchHorizontal, switchVertical, ground, groundInverted, groundHorizontal, groundHorizontalReversed;

    /**
     * The current source and impedance symbols, built by applyTheme like the sets above.
     */
    public static Shape[] currentSource, impedanceSymbol;

    /**
     * Implemented by each subclass; the base class does no drawing, and callers supply the canvas
     * together with a position and a size.
     */
    public abstract void draw(Canvas canvas, float x, float y, float size);

    /**
     * Each subclass decides how a Bounds is used when it paints; nothing here reads it.
     */
    public abstract void paintWith(Bounds bnds);

    /**
     * Package-private, so only code in this package, such as translateShapes, can call it.
     * applyTheme calls it many times on copied sets to make variants.
     */
    abstract void translate(float originX, float originY);

    /**
     * Public counterpart used by shiftShapes. applyTheme calls it after translate or scale on some
     * sets, and the order of the calls is kept as written.
     */
    public abstract void shift(float deltaX, float deltaY);

    /**
     * Returns the largest float unless a subclass overrides it, so a shape without an override
     * never comes out nearest when distances are compared.
     */
    public float hitDistance(float x, float y) {
        return Float.MAX_VALUE; // default: shape doesn't respond to clicks
    }

    /**
     * copyShapes depends on this returning a separate object for each call. If a subclass returned
     * the same instance, a transform on a derived set would also change its base.
     */
    abstract Shape copy();

    /**
     * Returns null unless a subclass overrides it, so a caller of this base version gets no shape
     * back.
     */
    public Shape offsetCopy(float dx, float dy) {
        return null;
    }

    /**
     * Applied to every element by scaleShapes. applyTheme and the build methods pass literal
     * values such as 0, 25 and 50, and each subclass defines what a value does to its points.
     */
    abstract void scale(float scaleValue);

    /**
     * Applies a colour theme by name and rebuilds all shared shape sets with its colours.
     * "Dark" and unknown names use the default dark palette.
     */
    public static void applyTheme(String theme) {
        // colours used only while building the shape sets below
        int diodeColor;
        // These two locals are read after the switch, so Java requires every branch, the default
        // included, to assign both; a new case that leaves one out fails to compile.
        int groundColor;
        // A switch on a String matches with equals and is case-sensitive, so names in another case
        // fall through to the default branch, and a null theme throws NullPointerException.
        switch (theme) {
            // Assigns all 24 palette fields plus the two locals, so nothing from an earlier theme
            // remains after this branch.
            case "HoloDark":
                colorBackground = 0xFF080808;
                colorBorder = 0xFF808080;
                colorPrimary = 0xFFFFFFFF;
                colorSecondary = 0xFFFFFFFF;
                colorTertiary = 0xFFFFFFFF;
                colorOutline = 0xFFFFFFFF;
                colorHighlight = 0xFF40E040;
                colorNormalTint = 0xFF60B0FF;
                colorMuted = 0xFFFFA880;
                colorAccent = 0xFFE07840;
                colorFill = 0xFF60A0FF;
                colorLine = 0xFF301810;
                colorDanger = 0xFFFFA020;
                colorWarning = 0xFFFFA020;
                colorInfo = 0xFF40A040;
                colorSurface = 0xFFDFDFDF;
                colorDivider = 0xFF9F9F9F;
                colorGuide = 0xFFFFC080;
                colorText = 0xFFFFA0A0;
                colorLabel = 0xFF90C8FF;
                colorFrame = 0xFFFFFFFF;
                colorGrid = 0xFF809090;
                colorAxis = 0xFF888888;
                colorSuccess = 0xFFFFFFFF;
                diodeColor = 0xFFE0B040;
                groundColor = 0xFFB97A57;
                break;

            // Uses the same structure as HoloDark but different values for the background, tints
            // and diode colour; the two branches stay separate because their values differ.
            case "MaterialDark":
                colorBackground = 0xFF303030;
                colorBorder = 0xFF808080;
                colorPrimary = 0xFFFFFFFF;
                colorSecondary = 0xFFFFFFFF;
                colorTertiary = 0xFFFFFFFF;
                colorOutline = 0xFFFFFFFF;
                colorHighlight = 0xFF70C060;
                colorNormalTint = 0xFF80C0FF;
                colorMuted = 0xFFCC7832;
                colorAccent = 0xFFE07840;
                colorFill = 0xFF60A0E0;
                colorLine = 0xFF302014;
                colorDanger = 0xFFFF9020;
                colorWarning = 0xFFFF9020;
                colorInfo = 0xFF78C257;
                colorSurface = 0xFFDFDFDF;
                colorDivider = 0xFF9F9F9F;
                colorGuide = 0xFFFFC080;
                colorText = 0xFFFFA0A0;
                colorLabel = 0xFF90C8FF;
                colorFrame = 0xFFFFFFFF;
                colorGrid = 0xFF809090;
                colorAxis = 0xFF888888;
                colorSuccess = 0xFFFFFFFF;
                diodeColor = 0xFFE0E060;
                groundColor = 0xFFB97A57;
                break;

            // Assigns one value to diodeColor and to eight fields: Highlight, NormalTint, Muted,
            // Accent, Fill, Danger, Warning and Info. Symbols drawn in any of these colours
            // therefore all match under this theme.
            case "Light":
                colorBackground = 0xFFFFFAF8;
                colorBorder = 0xFF808080;
                colorPrimary = 0xFF000000;
                colorSecondary = 0xFF000000;
                colorTertiary = 0xFF000000;
                colorOutline = 0xFF000000;
                diodeColor = 0xFF008000;
                colorHighlight = 0xFF008000;
                colorNormalTint = 0xFF008000;
                colorMuted = 0xFF008000;
                colorAccent = 0xFF008000;
                colorFill = 0xFF008000;
                // Light and Dark both set colorLine to 0; it is the first colour argument of the
                // op-amp body polygons and of the round-rectangle boxes built below.
                colorLine = 0;
                colorDanger = 0xFF008000;
                colorWarning = 0xFF008000;
                colorInfo = 0xFF008000;
                colorSurface = 0xFF202020;
                colorDivider = 0xFF606060;
                colorGuide = 0xFF505070;
                colorText = 0xFFC00000;
                colorLabel = 0xFF0000FF;
                colorFrame = 0xFF000000;
                colorGrid = 0xFF004060;
                colorAxis = 0xFF888888;
                colorSuccess = 0xFF000000;
                groundColor = 0xFF602000;
                break;

            // The two stacked labels share one branch, so both names give the same palette.
            case "HoloLight":
            case "MaterialLight":
                colorBackground = 0xFFFFFAF8;
                colorBorder = 0xFF808080;
                colorPrimary = 0xFF000000;
                colorSecondary = 0xFF000000;
                colorTertiary = 0xFF000000;
                colorOutline = 0xFF000000;
                colorHighlight = 0xFF406060;
                colorNormalTint = 0xFF0060A0;
                colorMuted = 0xFFB06040;
                colorAccent = 0xFF2070FF;
                colorFill = 0xFF0000FF;
                colorLine = 0xFFFFFFB0;
                colorDanger = 0xFF800000;
                colorWarning = 0xFF903000;
                colorInfo = 0xFF0000FF;
                colorSurface = 0xFF202020;
                colorDivider = 0xFF606060;
                colorGuide = 0xFF003040;
                colorText = 0xFFC00000;
                colorLabel = 0xFF0000FF;
                colorFrame = 0xFF000000;
                colorGrid = 0xFF004060;
                colorAxis = 0xFF888888;
                colorSuccess = 0xFF000000;
                diodeColor = 0xFF007030;
                groundColor = 0xFF703010;
                break;

            // Like Light, assigns one value to diodeColor and the same eight fields, so those
            // symbols share one colour here as well.
            case "Dark":
            default:
                colorBackground = 0xFF080808;
                colorBorder = 0xFF808080;
                colorPrimary = 0xFFFFFFFF;
                colorSecondary = 0xFFFFFFFF;
                colorTertiary = 0xFFFFFFFF;
                colorOutline = 0xFFFFFFFF;
                diodeColor = 0xFF40A040;
                colorHighlight = 0xFF40A040;
                colorNormalTint = 0xFF40A040;
                colorMuted = 0xFF40A040;
                colorAccent = 0xFF40A040;
                colorFill = 0xFF40A040;
                colorLine = 0;
                colorDanger = 0xFF40A040;
                colorWarning = 0xFF40A040;
                colorInfo = 0xFF40A040;
                colorSurface = 0xFFDFDFDF;
                colorDivider = 0xFF9F9F9F;
                colorGuide = 0xFFFF9468;
                colorText = 0xFFFFA0A0;
                colorLabel = 0xFF90C8FF;
                colorFrame = 0xFFFFFFFF;
                colorGrid = 0xFF809090;
                colorAxis = 0xFF888888;
                colorSuccess = 0xFFFFFFFF;
                groundColor = 0xFFA06020;
                break;
        }

        // Shapes receive the colour ints by value when they are constructed. This is why the
        // switch must finish before any set is built, and why a later change to a colour field
        // does not reach existing shapes until applyTheme runs again.
        dcSource = new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{5, 25}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-5, -25}),

                new Line(colorOutline, 3, new float[]{-20, 20}, new float[]{5, 5}),
                new Line(colorOutline, 7, new float[]{-10, 10}, new float[]{-5, -5}),
                new Line(colorOutline, 3, new float[]{-20, -10}, new float[]{15, 15}),
                new Line(colorOutline, 3, new float[]{-15, -15}, new float[]{10, 20}),
        };
        // Reading the two arrays as x and y lists, as the rectangle below shows, the leads run
        // along x = 0 from y 20 to 50 and from -20 to -50. The zigzag inside uses six points from
        // x -12 to 12.
        squareSource = new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{20, 50}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-20, -50}),

                new Ellipse(0, 0, 20, 0, 360, colorFill),
                new Line(colorSecondary, new float[]{-12, -6, -6, 6, 6, 12}, new float[]{-8, -8, 8, 8, -8, -8})
        };

        // Has the same leads and Ellipse(0, 0, 20, 0, 360, colorFill) as squareSource, followed by
        // two smaller ellipses at x -6 and 6 that use the longer Ellipse constructor with two more
        // arguments.
        voltageSource = new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{20, 50}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-20, -50}),

                new Ellipse(0, 0, 20, 0, 360, colorFill),
                new Ellipse(-6, 0, 6, 12, 180, 180, colorSecondary, 3),
                new Ellipse(6, 0, 6, 12, 180, -180, colorSecondary, 3),
        };
        // Matches voltageSymbol except for the text of the label, so changing the shared geometry
        // means editing both arrays, and ampereSymbolHorizontal too.
        ampereSymbol = new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{20, 50}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-20, -50}),

                new Ellipse(0, 0, 20, 0, 360, colorFill),
                new TextLabel(0, 0, "A", 10),
        };

        // same as ampereSymbol, laid out horizontally
        ampereSymbolHorizontal = new Shape[]{
                new Line(colorOutline, new float[]{20, 50}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{-20, -50}, new float[]{0, 0}),

                new Ellipse(0, 0, 20, 0, 360, colorFill),
                new TextLabel(0, 0, "A", 10)
        };
        // Uses the same leads and ellipse as ampereSymbol with the label "V"; the 10 passed to
        // TextLabel matches the value the ampere sets use.
        voltageSymbol = new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{20, 50}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-20, -50}),

                new Ellipse(0, 0, 20, 0, 360, colorFill),
                new TextLabel(0, 0, "V", 10)
        };

        // The inputs sit at y -25 and -75 and run from x -50 to 0. The output runs from x 100 to
        // 150 at y -50, the middle of the body polygon's y range of 0 to -100.
        opAmp = new Shape[]{
                new Line(colorOutline, new float[]{-50, 0}, new float[]{-25, -25}),
                new Line(colorOutline, new float[]{-50, 0}, new float[]{-75, -75}),
                new Line(colorOutline, new float[]{100, 150}, new float[]{-50, -50}),

                // triangular body
                new Polygon(colorLine, colorDanger, new float[]{0, 0, 100, 0}, new float[]{0, -100, -50, 0}),

                new Ellipse(0, -25, 7, 0, 360, colorOutline),
        };

        // A derived set is copied from its base before it is scaled or moved, so the base array
        // stays unchanged. Without the copy, the transforms would also alter opAmp.
        opAmpFlipped = copyShapes(opAmp);
        // This literal scale value goes to each copied element; the base opAmp is not touched
        // because the copy above made new objects.
        scaleShapes(opAmpFlipped, 0);
        // Two translates run in sequence with originX 50 and then -50. Each subclass defines how
        // its points respond, so the pair stays in this order on the same copy.
        translateShapes(opAmpFlipped, 50, 0);
        translateShapes(opAmpFlipped, -50, 0);
        // opAmpMirrored comes from opAmp, not from opAmpFlipped. It therefore does not carry the
        // transforms applied to opAmpFlipped.
        opAmpMirrored = copyShapes(opAmp);
        // This is the only transform applied to opAmpMirrored.
        scaleShapes(opAmpMirrored, 0);
        // opAmpFlippedMirrored copies opAmpFlipped after its scale and translates, so it inherits
        // those changes and then gets its own scale.
        opAmpFlippedMirrored = copyShapes(opAmpFlipped);
        // Stacks on top of the scale and two translates that opAmpFlipped already received.
        scaleShapes(opAmpFlippedMirrored, 0);

        // Copies the fully transformed opAmpFlippedMirrored, so it carries opAmp's chain of scales
        // and translates before its own calls.
        shapeSetI = copyShapes(opAmpFlippedMirrored);
        // The translate runs before the shift of (100, 0) below; both act on this copy only.
        translateShapes(shapeSetI, 0, 0);
        // Uses the private shiftShapes helper; a change of dx here moves only shapeSetI.
        shiftShapes(shapeSetI, 100, 0);

        // Differs from opAmp in having two outputs, at y -25 and -75 running from x 50 to 100, and
        // a second small ellipse at (50, -75) beside the one at (0, -25).
        fullyDiffAmp = new Shape[]{
                new Line(colorOutline, new float[]{-50, 0}, new float[]{-25, -25}),
                new Line(colorOutline, new float[]{-50, 0}, new float[]{-75, -75}),
                new Line(colorOutline, new float[]{50, 100}, new float[]{-25, -25}),
                new Line(colorOutline, new float[]{50, 100}, new float[]{-75, -75}),
                new Polygon(colorLine, colorDanger, new float[]{0, 0, 100, 0}, new float[]{0, -100, -50, 0}),
                new Ellipse(0, -25, 7, 0, 360, colorOutline),
                new Ellipse(50, -75, 7, 0, 360, colorOutline),
        };
        // Keeps opAmp's leads and body, and adds two overlapping ellipses centred at x 65 and 75
        // on y -50 and the label "gm" at (10, -50).
        transconductanceAmp = new Shape[]{
                new Line(colorOutline, new float[]{-50, 0}, new float[]{-25, -25}),
                new Line(colorOutline, new float[]{-50, 0}, new float[]{-75, -75}),
                new Line(colorOutline, new float[]{100, 150}, new float[]{-50, -50}),

                new Polygon(colorLine, colorDanger, new float[]{0, 0, 100, 0}, new float[]{0, -100, -50, 0}),
                new Ellipse(0, -25, 7, 0, 360, colorOutline),
                new Ellipse(65, -50, 10, 0, 360, colorOutline),
                new Ellipse(75, -50, 10, 0, 360, colorOutline),
                new TextLabel(10, -50, "gm", 8),
        };
        // The leads cover x -25 to 0 and 50 to 75, and the body outline is a closed five-point
        // path from x 0 to 50 and y -12 to 12. The repeated first point closes the outline.
        resistorHorizontal = new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{50, 75}, new float[]{0, 0}),
                // rectangular body
                new Line(colorHighlight, new float[]{0, 0, 50, 50, 0}, new float[]{-12, 12, 12, -12, -12})
        };
        // resistorVertical is an independent copy of resistorHorizontal. Later transforms on it do
        // not touch resistorHorizontal, which can keep serving as a base for other sets.
        resistorVertical = copyShapes(resistorHorizontal);
        // Only the copy is translated, so resistorHorizontal keeps its built coordinates.
        translateShapes(resistorVertical, 0, 0);

        // Starts from the resistor geometry and adds a vertical line from y -25 to -50 at x 25
        // plus an arrowed line from y -12 to -25. withArrows must return a Shape, because its
        // result is stored directly as an array element.
        potentiometer = new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{50, 75}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{25, 25}, new float[]{-25, -50}),
                new Line(colorHighlight, new float[]{0, 0, 50, 50, 0},
                        new float[]{-12, 12, 12, -12, -12}),
                new ArrowedLine(colorOutline,
                        new float[]{25, 25}, new float[]{-12, -25}).withArrows(3, 0),
                new Ellipse(50, -25, 2, 0, 360, colorOutline)
        };

        // The two plates lie at x 7 and 18, spanning y 20 to -20. The tinted segments from 0 to 7
        // and 18 to 25 join them to the leads, which end at x 0 and 25.
        capacitorHorizontal = new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{25, 50}, new float[]{0, 0}),
                new Line(colorNormalTint, new float[]{0, 7}, new float[]{0, 0}),
                new Line(colorNormalTint, new float[]{18, 25}, new float[]{0, 0}),
                new Line(colorNormalTint, new float[]{7, 7}, new float[]{20, -20}),
                new Line(colorNormalTint, new float[]{18, 18}, new float[]{20, -20}),
        };

        // Same copy-then-translate pattern as resistorVertical; capacitorHorizontal remains the
        // untransformed base.
        capacitorVertical = copyShapes(capacitorHorizontal);
        translateShapes(capacitorVertical, 0, 0);

        // four half-circle arcs in a row
        inductorHorizontal = new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{100, 125}, new float[]{0, 0}),

                new Ellipse(12.5f, 0, 12.5f, 180, 180, colorMuted),
                new Ellipse(37.5f, 0, 12.5f, 180, 180, colorMuted),
                new Ellipse(62.5f, 0, 12.5f, 180, 180, colorMuted),
                new Ellipse(87.5f, 0, 12.5f, 180, 180, colorMuted),
        };

        // Copies the four-arc set before translating it, so inductorHorizontal keeps its
        // coordinates.
        inductorVertical = copyShapes(inductorHorizontal);
        translateShapes(inductorVertical, 0, 0);

        // Repeats inductorHorizontal and adds one element using the four-argument Ellipse
        // constructor at (12.5, 0).
        inductorPrimary = new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{100, 125}, new float[]{0, 0}),

                new Ellipse(12.5f, 0, 12.5f, 180, 180, colorMuted),
                new Ellipse(37.5f, 0, 12.5f, 180, 180, colorMuted),
                new Ellipse(62.5f, 0, 12.5f, 180, 180, colorMuted),
                new Ellipse(87.5f, 0, 12.5f, 180, 180, colorMuted),

                new Ellipse(12.5f, 0, 4, colorMuted),
        };
        // Each derived set copies inductorPrimary itself, so inductorSecondary and inductorTertiary
        // are siblings and do not stack each other's transforms.
        inductorSecondary = copyShapes(inductorPrimary);
        // Scale value 50 is used here and for transformerHorizontalMirrored, while most other
        // derived sets in this method pass 0.
        scaleShapes(inductorSecondary, 50);

        // Copies inductorPrimary directly, so inductorSecondary's scale is not part of this set.
        inductorTertiary = copyShapes(inductorPrimary);
        translateShapes(inductorTertiary, 0, 0);

        // The top row of arcs lies on y 0 with a start argument of 180, and the lower row on y 50
        // with 0. The two lines at y 20 and 30 run across x 0 to 100 between them.
        transformerHorizontal = new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{-25, 0}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{50, 75}),
                new Line(colorOutline, new float[]{100, 100}, new float[]{-25, 0}),
                new Line(colorOutline, new float[]{100, 100}, new float[]{50, 75}),

                // Top row
                new Ellipse(12.5f, 0, 12.5f, 180, 180, colorMuted),
                new Ellipse(37.5f, 0, 12.5f, 180, 180, colorMuted),
                new Ellipse(62.5f, 0, 12.5f, 180, 180, colorMuted),
                new Ellipse(87.5f, 0, 12.5f, 180, 180, colorMuted),

                // Lower row
                new Ellipse(12.5f, 50, 12.5f, 0, 180, colorMuted),
                new Ellipse(37.5f, 50, 12.5f, 0, 180, colorMuted),
                new Ellipse(62.5f, 50, 12.5f, 0, 180, colorMuted),
                new Ellipse(87.5f, 50, 12.5f, 0, 180, colorMuted),
                new Ellipse(12.5f, 50, 4, colorMuted),
                new Ellipse(12.5f, 0, 4, colorMuted),
                new Line(colorOutline, new float[]{0,100}, new float[]{20,20}),
                new Line(colorOutline, new float[]{0,100}, new float[]{30,30}),
        };
        // Copy and translate of transformerHorizontal; its own coordinates stay as built.
        transformer = copyShapes(transformerHorizontal);
        translateShapes(transformer,0,0);
        transformerHorizontalMirrored = copyShapes(transformerHorizontal);
        // transformerHorizontalMirrored is copied from transformerHorizontal, not from transformer,
        // so transformer's translate is not part of it.
        scaleShapes(transformerHorizontalMirrored, 50);
        // Runs after the scale of 50, so this translate acts on the scaled points.
        translateShapes(transformerHorizontalMirrored, 0, 0);

        // Lays the windings out in columns at x 0 and 50, with arcs centred from y -12.5 to -87.5
        // and start arguments 270 and 90. The two lines at x 20 and 30 span y 0 to -100.
        transformerInverting = new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{50, 75}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{-25, 0}, new float[]{-100, -100}),
                new Line(colorOutline, new float[]{50, 75}, new float[]{-100, -100}),

                // Left column
                new Ellipse(0, -12.5f, 12.5f, 270, 180, colorMuted),
                new Ellipse(0, -37.5f, 12.5f, 270, 180, colorMuted),
                new Ellipse(0, -62.5f, 12.5f, 270, 180, colorMuted),
                new Ellipse(0, -87.5f, 12.5f, 270, 180, colorMuted),

                // Right column
                new Ellipse(50, -12.5f, 12.5f, 90, 180, colorMuted),
                new Ellipse(50, -37.5f, 12.5f, 90, 180, colorMuted),
                new Ellipse(50, -62.5f, 12.5f, 90, 180, colorMuted),
                new Ellipse(50, -87.5f, 12.5f, 90, 180, colorMuted),

                new Ellipse(50, -12.5f, 4, colorMuted),
                new Ellipse(0, -87.5f, 4, colorMuted),
                new Line(colorOutline, new float[]{20,20}, new float[]{0,-100}),
                new Line(colorOutline, new float[]{30,30}, new float[]{0,-100}),
        };

        // Differs from transformerInverting in the extra lead at y -50, halfway along the right
        // column's 0 to -100, and in placing the second small ellipse at (0, -12.5) instead of (0,
        // -87.5).
        centerTapTransformer = new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{50, 75}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{-25, 0}, new float[]{-100, -100}),
                new Line(colorOutline, new float[]{50, 75}, new float[]{-50, -50}),
                new Line(colorOutline, new float[]{50, 75}, new float[]{-100, -100}),

                // Left column
                new Ellipse(0, -12.5f, 12.5f, 270, 180, colorMuted),
                new Ellipse(0, -37.5f, 12.5f, 270, 180, colorMuted),
                new Ellipse(0, -62.5f, 12.5f, 270, 180, colorMuted),
                new Ellipse(0, -87.5f, 12.5f, 270, 180, colorMuted),

                // Right column
                new Ellipse(50, -12.5f, 12.5f, 90, 180, colorMuted),
                new Ellipse(50, -37.5f, 12.5f, 90, 180, colorMuted),
                new Ellipse(50, -62.5f, 12.5f, 90, 180, colorMuted),
                new Ellipse(50, -87.5f, 12.5f, 90, 180, colorMuted),

                new Ellipse(50, -12.5f, 4, colorMuted),
                new Ellipse(0, -12.5f, 4, colorMuted),
                new Line(colorOutline, new float[]{20,20}, new float[]{0,-100}),
                new Line(colorOutline, new float[]{30,30}, new float[]{0,-100}),
        };

        // This nested assignment first stores the new array in pnp, then stores a copy
        // of it in pnpFlipped, and translates only that copy. Splitting the line must keep
        // that order, or pnp would be moved as well.
        translateShapes(pnpFlipped = copyShapes(pnp = new Shape[]{
                new Line(colorOutline, new float[]{25,25}, new float[]{-50,-25}),
                new Line(colorOutline, new float[]{25,25}, new float[]{25,50}),
                new Line(colorOutline, new float[]{-25,0}, new float[]{0,0}),
                new Line(colorWarning, new float[]{0,0}, new float[]{-25,25}),
                new Line(colorWarning, new float[]{0,25}, new float[]{-7,-25}),
                new ArrowedLine(colorWarning, new float[]{0,25}, new float[]{7,25}).withArrows(3,0),
        }), 0, 0);
        // Only pnpFlipped receives these extra translates, so pnp stays as the untransformed base
        // that pnpMirrored copies below.
        translateShapes(pnpFlipped, 0, 0);
        // A third translate on pnpFlipped; like the first two, it leaves pnp unchanged.
        translateShapes(pnpFlipped, 0, 0);

        // pnpMirrored copies pnp and not pnpFlipped, so none of pnpFlipped's translates are part of
        // pnpMirrored.
        pnpMirrored = copyShapes(pnp);
        // pnpMirrored gets only this scale on top of pnp's built coordinates.
        scaleShapes(pnpMirrored, 0);

        // This follows the same pattern as pnp/pnpFlipped. npn holds the original array, and
        // npnFlipped is the copy that gets moved.
        translateShapes(npnFlipped = copyShapes(npn = new Shape[]{
                new Line(colorOutline, new float[]{25,25}, new float[]{-50,-25}),
                new Line(colorOutline, new float[]{25,25}, new float[]{25,50}),
                new Line(colorOutline, new float[]{-25,0}, new float[]{0,0}),
                new Line(colorWarning, new float[]{0,0}, new float[]{-25,25}),
                new ArrowedLine(colorWarning, new float[]{25,0,0,25}, new float[]{-25,-7,7,25}).withArrows(3,0),
        }), 0, 0);
        // Two more translates follow on npnFlipped; npn stays the base that npnMirrored and
        // buildShapeSetLowerW copy.
        translateShapes(npnFlipped, 0, 0);
        // This third translate completes npnFlipped as buildShapeSetLowerV and buildShapeSetLowerX
        // later copy it.
        translateShapes(npnFlipped, 0, 0);

        // npnMirrored copies the untransformed npn, not npnFlipped.
        npnMirrored = copyShapes(npn);
        // The scale here is the only transform on npnMirrored.
        scaleShapes(npnMirrored, 0);

        // nMosfet keeps the original array and nMosfetFlipped gets the transformed copy. The build
        // methods below copy them again, so both must be assigned before any of those methods is
        // called.
        translateShapes(nMosfetFlipped = copyShapes(nMosfet = new Shape[]{
                new Line(colorOutline, new float[]{25, 25}, new float[]{-25, 0}),
                new Line(colorOutline, new float[]{25, 25}, new float[]{50, 75}),
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorWarning, new float[]{0, 0}, new float[]{0, 50}),
                new Line(colorWarning, new float[]{8, 8}, new float[]{-10, 10}),
                new Line(colorWarning, new float[]{8, 8}, new float[]{15, 35}),
                new Line(colorWarning, new float[]{8, 8}, new float[]{40, 60}),
                new Line(colorWarning, new float[]{8, 25, 25, 8}, new float[]{25, 25, 0, 0}),
                new Polygon(colorWarning, colorWarning, 0.1f, new float[]{8, 18, 18}, new float[]{25, 20, 30}),       // arrow
                new Line(colorWarning, new float[]{8, 25}, new float[]{50, 50}),
        }), 0, 0);
        // Further translates on nMosfetFlipped only; buildShapeSetLowerY copies the result after
        // all three.
        translateShapes(nMosfetFlipped,0,0);
        // This last translate comes before buildShapeSetLowerY reads nMosfetFlipped, so that
        // builder sees all three translates.
        translateShapes(nMosfetFlipped,0,0);

        // Has no derived copy inside this method, but buildShapeSetB, E, K, L and Z copy it.
        // Compared with nMosfet, the arrow polygon's x points run 25, 15, 15 instead of 8, 18, 18.
        pMosfet = new Shape[]{
                new Line(colorOutline, new float[]{25, 25}, new float[]{-25, 0}),
                new Line(colorOutline, new float[]{25, 25}, new float[]{50, 75}),
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorWarning, new float[]{0, 0}, new float[]{0, 50}),
                new Line(colorWarning, new float[]{8, 8}, new float[]{-10, 10}),
                new Line(colorWarning, new float[]{8, 8}, new float[]{15, 35}),
                new Line(colorWarning, new float[]{8, 8}, new float[]{40, 60}),
                new Line(colorWarning, new float[]{8, 25, 25}, new float[]{0, 0, 25}),
                new Line(colorWarning, new float[]{8, 25}, new float[]{25, 25}),
                new Polygon(colorWarning, colorWarning, 0.1f, new float[]{25, 15, 15}, new float[]{25, 20, 30}),       // arrow
                new Line(colorWarning, new float[]{8, 25}, new float[]{50, 50}),
        };

        // diode is the base for diodeVertical, diodeReversed and, through diodeReversed, for
        // diodeVerticalReversed. Only diodeVertical is translated here.
        translateShapes(diodeVertical = copyShapes(diode = new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{25, 50}, new float[]{0, 0}),
                // triangle pointing at the bar
                new Line(diodeColor, new float[]{25,0,0,25,0}, new float[]{0,-15,15,0,0}),
                new Line(diodeColor, new float[]{25,25}, new float[]{-15,15})
        }),0,0);

        // diodeReversed copies diode, not the translated diodeVertical.
        diodeReversed = copyShapes(diode);
        // The scale runs on the copy before the shift of (25, 0) below.
        scaleShapes(diodeReversed, 0);

        // diodeReversed is scaled first and then shifted. Changing that order can change the result,
        // because a scale may also act on an earlier offset.
        shiftShapes(diodeReversed, 25, 0);

        // diodeVerticalReversed copies diodeReversed after its scale and shift, so it inherits both.
        translateShapes(diodeVerticalReversed = copyShapes(diodeReversed), 0, 0);
        // Follows the diode pattern: schottkyDiode holds the built array and schottkyDiodeVertical
        // is its translated copy.
        translateShapes(schottkyDiodeVertical = copyShapes(schottkyDiode = new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{25, 50}, new float[]{0, 0}),
                new Line(diodeColor, new float[]{25,0,0,25,0}, new float[]{0,-15,15,0,0}),
                // bar with bent ends
                new Line(diodeColor, new float[]{20,20,25,25,30,30}, new float[]{-12,-15,-15,15,15,12})
        }),0,0);
        // schottkyDiodeReversed copies schottkyDiodeVertical, which is itself the translated copy
        // of schottkyDiode. schottkyDiodeVerticalReversed then copies schottkyDiodeReversed after
        // its shift, so each set builds on the one before it.
        schottkyDiodeReversed = copyShapes(schottkyDiodeVertical);
        // This translate adds to the one schottkyDiodeVertical already received, because this set
        // was copied from that array and not from schottkyDiode.
        translateShapes(schottkyDiodeReversed, 0, 0);
        // Shifts by (25, 0) after the translate, the same shift diodeReversed gets.
        shiftShapes(schottkyDiodeReversed, 25, 0);
        // The copy is taken after the shift, so schottkyDiodeVerticalReversed includes every
        // transform above.
        translateShapes(schottkyDiodeVerticalReversed = copyShapes(schottkyDiodeReversed), 0, 0);
        // Uses colorInfo for every element except the leads. The small polygons at x 10 to 15 and
        // 35 to 40 each take three points.
        led = new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{25, 50}, new float[]{0, 0}),

                new Polygon(colorInfo, colorInfo, new float[]{25, 0, 0, 25}, new float[]{0, -15, 15, 0}),
                new Line(colorInfo, new float[]{25, 25}, new float[]{-15, 15}),
                new Line(colorInfo, new float[]{0, 15}, new float[]{25, 40}),
                new Polygon(colorInfo, colorInfo, new float[]{10, 15, 15}, new float[]{40, 35, 40}),
                new Line(colorInfo, new float[]{25, 40}, new float[]{25, 40}),

                new Polygon(colorInfo, colorInfo, new float[]{35, 40, 40}, new float[]{40, 35, 40}),
        };
        // zenerDiode stays as built, while zenerDiodeReversed is a copy that gets translated and
        // then shifted by (0, -25).
        translateShapes(zenerDiodeReversed = copyShapes(zenerDiode = new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{25, 0}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-25, -50}),
                new Line(colorAccent, new float[]{0,-15,15, 0, 0}, new float[]{0,-25,-25, 0, -25}),
                new Line(colorAccent, new float[]{-15, 15,15}, new float[]{0, 0,-5}),
        }),0,0);
        // A second translate on the copy only; zenerDiode remains as built.
        translateShapes(zenerDiodeReversed,0,0);
        // The shift of -25 in y comes after both translates.
        shiftShapes(zenerDiodeReversed,0,-25);
        // switchHorizontal is the base array. switchVertical is a copy that gets three translates
        // and a shift of -25 in y.
        translateShapes(switchVertical = copyShapes(switchHorizontal = new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{25, 50}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{0, 25}, new float[]{0, 15}),
        }),0,0);
        // Second and third translates on switchVertical only; switchHorizontal stays the base.
        translateShapes(switchVertical,0,0);
        translateShapes(switchVertical,0,0);
        // Shift runs last, after all three translates.
        shiftShapes(switchVertical,0,-25);
        // ground is the base array. groundInverted, groundHorizontal and groundHorizontalReversed
        // are all copies of it, either directly or through groundHorizontal.
        translateShapes(groundInverted = copyShapes(ground = new Shape[]{
                new Line(groundColor, new float[]{0, 0}, new float[]{0, -20}),
                // downward triangle
                new Line(groundColor, new float[]{-20,20,0,-20}, new float[]{-20,-20,-40,-20}),
        }),0,0);
        // Second translate on groundInverted only.
        translateShapes(groundInverted,0,0);
        // groundHorizontal copies ground directly, so groundInverted's translates are not part of
        // it.
        translateShapes( groundHorizontal = copyShapes(ground),0,0);
        // groundHorizontalReversed copies groundHorizontal after its translate and then adds its
        // own, so groundHorizontal's movement is carried into it.
        translateShapes(  groundHorizontalReversed = copyShapes(groundHorizontal),0,0);
        // Adds a second translate to groundHorizontalReversed on top of the one it inherited from
        // groundHorizontal.
        translateShapes(  groundHorizontalReversed,0,0);

        // The bars lie at y -20, -28 and -36 with half-widths 20, 12 and 5, all in the theme's
        // groundColor.
        chassisGround = new Shape[]{
                new Line(groundColor, new float[]{0, 0}, new float[]{0, -20}),
                // three bars of decreasing width
                new Line(groundColor, new float[]{-20, 20}, new float[]{-20, -20}),
                new Line(groundColor, new float[]{-12, 12}, new float[]{-28, -28}),
                new Line(groundColor, new float[]{-5, 5}, new float[]{-36, -36}),
        };
        // Drawn in colorText, a vertical stem from y 0 to 25 topped by a bar at y 25 from x -20 to
        // 20.
        positiveRail = new Shape[]{
                new Line(colorText, new float[]{0, 0}, new float[]{0, 25}),
                new Line(colorText, new float[]{-20, 20}, new float[]{25, 25}),
        };
        // Mirrors positiveRail in y and uses colorLabel, so the two rails can differ in colour.
        negativeRail = new Shape[]{
                new Line(colorLabel, new float[]{0, 0}, new float[]{0, -25}),
                new Line(colorLabel, new float[]{-20, 20},  new float[]{-25, -25}),
        };
        // Uses the Line constructor with an extra argument of 3 for each pin line, and a RoundRect
        // at (0, 0) with arguments 100 and 175. The labels pass varying final arguments to
        // TextLabel.
        converterBlock = new Shape[]{
                new Line(colorOutline, 3, new float[]{-50, 0}, new float[]{150, 150}),
                new Line(colorOutline, 3, new float[]{100, 150}, new float[]{150, 150}),
                new Line(colorOutline, 3, new float[]{100, 150}, new float[]{50, 50}),
                new Line(colorOutline, 3, new float[]{50, 50}, new float[]{0, -50}),

                // component box
                new RoundRect(colorLine, colorDanger, 3, 0, 0, 100, 175),

                // Labels
                new TextLabel(10, 150, "Vin", 8),
                new TextLabel(90, 150, "Vout", 9),
                new TextLabel(90, 50, "Vfb", 9),
                new TextLabel(50, 10, "GND", 2),
        };

        // Same construction as converterBlock with more pins; the box arguments are 200 and 150,
        // and each pin has a matching TextLabel.
        icBlock = new Shape[]{
                new Line(colorOutline, 3, new float[]{-50, 0}, new float[]{50, 50}),
                new Line(colorOutline, 3, new float[]{25, 25}, new float[]{150, 200}),
                new Line(colorOutline, 3, new float[]{175, 175}, new float[]{150, 200}),
                new Line(colorOutline, 3, new float[]{100, 100}, new float[]{0, -50}),
                new Line(colorOutline, 3, new float[]{200, 250}, new float[]{50, 50}),
                new Line(colorOutline, 3, new float[]{200, 250}, new float[]{100, 100}),

                // component box
                new RoundRect(colorLine, colorDanger, 3, 0, 0, 200, 150),

                // Labels
                new TextLabel(10, 50, "EN", 8),
                new TextLabel(25, 125, "VIN", 2),
                new TextLabel(175, 125, "SW", 2),
                new TextLabel(100, 10, "GND", 2),
                new TextLabel(190, 100, "FBX", 9),
                new TextLabel(190, 50, "RT", 9),
        };

        // These two are built by public methods at the very end, so they read the palette already
        // set above; each call to those methods returns a fresh array.
        currentSource = buildCurrentSource();
        impedanceSymbol = buildImpedanceSymbol();
    }

    /**
     * Mutates each element in place and returns nothing. A null array or a null element throws
     * NullPointerException partway through, leaving earlier elements already shifted.
     */
    private static void shiftShapes(Shape[] shapes, float dx, float dy) {
        for (Shape s : shapes) {
            s.shift(dx, dy);
        }
    }

    /**
     * Calls translate on each element in array order. Because elements are changed in place, the
     * caller must pass a copy when the original set has to stay unchanged.
     */
    public static void translateShapes(Shape[] shapes, float originX, float originY) {
        for (Shape s : shapes) {
            s.translate(originX, originY);
        }
    }

    /**
     * Like the other helpers, this changes the given shapes directly; an empty array is a no-op.
     */
    public static void scaleShapes(Shape[] shapes, float scaleValue) {
        for (Shape s : shapes) {
            s.scale(scaleValue);
        }
    }

    /**
     * Returns a new array holding a copy of each shape.
     */
    public static Shape[] copyShapes(Shape[] source) {
        // The result always has the source's length, so an empty source gives an empty array, and
        // a null source throws NullPointerException here.
        Shape[] result = new Shape[source.length];
        for (int i = 0; i < source.length; i++) {
            // A null element throws NullPointerException. How deep each copy goes is decided by
            // the subclass's copy method.
            result[i] = source[i].copy();
        }
        return result;
    }

    public static Shape[] buildShapeSetA() {
        // This reads nMosfet, which is null until applyTheme has run. Calling this earlier
        // throws NullPointerException. The same applies to every builder below that copies a
        // static set.
        Shape[] shapes = copyShapes(nMosfet);
        translateShapes(shapes,0,0);
        return shapes;
    }

    /**
     * Three translates on a copy of pMosfet; pMosfet itself is never transformed in this file.
     */
    public static Shape[] buildShapeSetB() {
        Shape[] shapes = copyShapes(pMosfet);
        translateShapes(shapes,0,0);
        translateShapes(shapes,0,0);
        translateShapes(shapes,0,0);
        return shapes;
    }

    public static Shape[] buildShapeSetC() {
        // buildNJfet already returns new shapes, so this copy adds a second set of copies on
        // top of fresh objects.
        Shape[] shapes = copyShapes(buildNJfet());
        // The translate runs before the scale of 25; the scale value differs from the 0 used by
        // most other builders.
        translateShapes(shapes,0,0);
        scaleShapes(shapes,25);
        return shapes;
    }

    /**
     * Same source as buildShapeSetA with an added scale after the translate.
     */
    public static Shape[] buildShapeSetD() {
        Shape[] shapes = copyShapes(nMosfet);
        translateShapes(shapes,0,0);
        scaleShapes(shapes,0);
        return shapes;
    }

    /**
     * Reads pMosfet, so it throws NullPointerException if applyTheme has not yet run.
     */
    public static Shape[] buildShapeSetE() {
        Shape[] shapes = copyShapes(pMosfet);
        translateShapes(shapes,0,0);
        scaleShapes(shapes,0);
        return shapes;
    }

    /**
     * Builds new shapes from the current colour fields, so the result follows whichever theme was
     * last applied, even without applyTheme having run.
     */
    public static Shape[] buildNJfet() {
        return new Shape[]{
                new Line(colorOutline, new float[]{25, 25}, new float[]{-25, 0}),
                new Line(colorOutline, new float[]{25, 25}, new float[]{50, 75}),
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorWarning, new float[]{0, 0}, new float[]{-10, 60}),
                new Line(colorWarning, new float[]{0, 25}, new float[]{0, 0}),
                new Polygon(colorWarning, colorWarning, 0.1f, new float[]{0, -10, -10}, new float[]{0, -5, 5}),       // arrow
                new Line(colorWarning, new float[]{0, 25}, new float[]{50, 50}),
        };
    }

    /**
     * Differs from the static nMosfet in placing the gate line at x -5 and the body lines at x 5.
     * It needs no earlier applyTheme call because it copies no static set.
     */
    public static Shape[] buildNMosfet() {
        return new Shape[]{
                new Line(colorOutline, new float[]{25, 25}, new float[]{-25, 0}),
                new Line(colorOutline, new float[]{25, 25}, new float[]{50, 75}),
                new Line(colorOutline, new float[]{-25, -5}, new float[]{0, 0}),
                new Line(colorWarning, new float[]{-5, -5}, new float[]{0, 50}),
                new Line(colorWarning, new float[]{5, 5}, new float[]{-10, 10}),
                new Line(colorWarning, new float[]{5, 5}, new float[]{15, 35}),
                new Line(colorWarning, new float[]{5, 5}, new float[]{40, 60}),
                new Line(colorWarning, new float[]{5, 25}, new float[]{0, 0}),
                new Line(colorWarning, new float[]{5, 25}, new float[]{25, 25}),
                new Polygon(colorWarning, colorWarning, 0.1f, new float[]{5, 15, 15}, new float[]{25, 20, 30}),       // arrow
                new Line(colorWarning, new float[]{5, 25}, new float[]{50, 50}),
        };
    }

    /**
     * Its gate lead ends at x -15 instead of 0, and its arrow polygon's x points run -15, 0, 0,
     * the reverse of buildNJfet's 0, -10, -10.
     */
    public static Shape[] buildPJfet() {
        return new Shape[]{
                new Line(colorOutline, new float[]{25, 25}, new float[]{-25, 0}),
                new Line(colorOutline, new float[]{25, 25}, new float[]{50, 75}),
                new Line(colorOutline, new float[]{-25, -15}, new float[]{0, 0}),
                new Line(colorWarning, new float[]{5, 5}, new float[]{-10, 60}),
                new Line(colorWarning, new float[]{-15, 25}, new float[]{0, 0}),
                new Polygon(colorWarning, colorWarning, 0.1f, new float[]{-15, 0, 0}, new float[]{0, -5, 5}),       // arrow
                new Line(colorWarning, new float[]{5, 25}, new float[]{50, 50}),
        };
    }

    /**
     * Identical to buildNMosfet except the arrow polygon's x points, 25, 15, 15 instead of 5, 15,
     * 15.
     */
    public static Shape[] buildPMosfet() {
        return new Shape[]{
                new Line(colorOutline, new float[]{25, 25}, new float[]{-25, 0}),
                new Line(colorOutline, new float[]{25, 25}, new float[]{50, 75}),
                new Line(colorOutline, new float[]{-25, -5}, new float[]{0, 0}),
                new Line(colorWarning, new float[]{-5, -5}, new float[]{0, 50}),
                new Line(colorWarning, new float[]{5, 5}, new float[]{-10, 10}),
                new Line(colorWarning, new float[]{5, 5}, new float[]{15, 35}),
                new Line(colorWarning, new float[]{5, 5}, new float[]{40, 60}),
                new Line(colorWarning, new float[]{5, 25}, new float[]{0, 0}),
                new Line(colorWarning, new float[]{5, 25}, new float[]{25, 25}),
                new Polygon(colorWarning, colorWarning, 0.1f, new float[]{25, 15, 15}, new float[]{25, 20, 30}),       // arrow
                new Line(colorWarning, new float[]{5, 25}, new float[]{50, 50}),
        };
    }

    public static Shape[] buildShapeSetJ() {
            // buildNJfet already returns new shapes, so this copy makes a second set before the
            // scale.
            Shape[] shapes = copyShapes(buildNJfet());
            scaleShapes(shapes,0);
            return shapes;
        }

    /**
     * The scale falls between the third and fourth translates, so moving it changes which
     * translates act on the scaled points.
     */
    public static Shape[] buildShapeSetK() {
        Shape[] shapes = copyShapes( pMosfet);
        translateShapes(shapes,0,0);
        translateShapes(shapes,0,0);
        translateShapes(shapes,0,0);
        scaleShapes(shapes,0);
        translateShapes(shapes,0,0);
        return shapes;
    }

    /**
     * Two translates on a copy of pMosfet with no scale.
     */
    public static Shape[] buildShapeSetL() {
          Shape[] shapes = copyShapes(pMosfet);
          translateShapes(shapes,0,0);
          translateShapes(shapes,0,0);
          return shapes;
    }

    /**
     * Builds fresh shapes with no copy. The two four-point polygons are closed by repeating their
     * first point.
     */
    public static Shape[] buildShapeSetM() {
        return new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{25, 0}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-25, -50}),
                new Line(colorOutline, new float[]{-50, -25, 0}, new float[]{25, 25, -5}),

                new Polygon(colorWarning, colorWarning,
                        new float[]{
                                10, -3, 23, 10
                        },
                        new float[]{
                                -25, 0, 0, -25
                        }),

                new Polygon(colorWarning, colorWarning,
                        new float[]{
                                -10, -23, 3, -10
                        },
                        new float[]{
                                0, -25, -25, 0
                        }),

                new Line(colorWarning, new float[]{-30, 30}, new float[]{0, 0}),
                new Line(colorWarning, new float[]{-30, 30}, new float[]{-25, -25}),

        };
    }

    /**
     * This copies potentiometer so that scaling the result does not change the shared static set.
     */
    public static Shape[] buildShapeSetN() {
        // Scale only; compare buildShapeSetO and buildShapeSetP, which differ by the number of
        // translates and their order relative to this scale.
        Shape[] shapes = copyShapes(potentiometer);
        scaleShapes(shapes,0);
        return shapes;
    }

    /**
     * Scales first and translates twice after it.
     */
    public static Shape[] buildShapeSetO() {
        Shape[] shapes = copyShapes(potentiometer);
        scaleShapes(shapes,0);
        translateShapes(shapes,0,0);
        translateShapes(shapes,0,0);
        return shapes;
    }

    /**
     * Translates before scaling, the reverse order of buildShapeSetO.
     */
    public static Shape[] buildShapeSetP() {
        Shape[] shapes = copyShapes(potentiometer);
        translateShapes(shapes,0,0);
        scaleShapes(shapes,0);
        return shapes;
    }

    /**
     * Lays out the same arcs as transformerInverting but without its two lines at x 20 and 30, and
     * places both small ellipses at y -87.5.
     */
    public static Shape[] buildShapeSetLowerG() {
        return new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{50, 75}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{-25, 0}, new float[]{-100, -100}),
                new Line(colorOutline, new float[]{50, 75}, new float[]{-100, -100}),

                new Ellipse(0, -12.5f, 12.5f, 270, 180, colorMuted),
                new Ellipse(0, -37.5f, 12.5f, 270, 180, colorMuted),
                new Ellipse(0, -62.5f, 12.5f, 270, 180, colorMuted),
                new Ellipse(0, -87.5f, 12.5f, 270, 180, colorMuted),

                new Ellipse(50, -12.5f, 12.5f, 90, 180, colorMuted),
                new Ellipse(50, -37.5f, 12.5f, 90, 180, colorMuted),
                new Ellipse(50, -62.5f, 12.5f, 90, 180, colorMuted),
                new Ellipse(50, -87.5f, 12.5f, 90, 180, colorMuted),

                new Ellipse(50, -87.5f, 4, colorMuted),
                new Ellipse(0, -87.5f, 4, colorMuted),
        };
    }

    /**
     * Called by applyTheme for currentSource and callable again later; the result reads the
     * colours at the time of the call.
     */
    public static Shape[] buildCurrentSource() {
        return new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{20, 50}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-20, -50}),
                new Ellipse(0, 0, 20, 0, 360, colorFill),
                // arrow inside the circle
                new Line(colorOutline, new float[]{0, 0}, new float[]{-10, 10}),
                new Line(colorOutline, new float[]{-5, 0, 5}, new float[]{0, -10, 0}),
        };
    }

    /**
     * Builds new shapes, and buildShapeSetLowerJ copies this result again before scaling it.
     */
    public static Shape[] buildShapeSetLowerI() {
        return new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{-25, -25}),
                new Line(colorOutline, new float[]{50, 75}, new float[]{-25, -25}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{25, 5}),
                new Line(colorWarning, new float[]{0, 50}, new float[]{5, 5}),
                new Line(colorWarning, new float[]{-10, 60}, new float[]{-5, -5}),
                new Line(colorWarning, new float[]{25, 25, 0, 0}, new float[]{-5, -25, -25, -5}),
                new Polygon(colorWarning, colorWarning, 0.1f, new float[]{25, 20, 30}, new float[]{-5, -15, -15}),       // arrow
                new Line(colorWarning, new float[]{50, 50}, new float[]{-5, -25}),
        };
    }

    /**
     * The extra copy creates a second set of objects on top of those just built.
     */
    public static Shape[] buildShapeSetLowerJ() {
        Shape[] shapes = copyShapes(buildShapeSetLowerI());
        scaleShapes(shapes,0);
        return shapes;
    }

    /**
     * Its three bars at y -14, -25 and -36 all run from x -20 to 20 in colorNormalTint.
     */
    public static Shape[] buildShapeSetLowerK() {
        return new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{25, 0}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-50, -75}),
                new Line(colorNormalTint, new float[]{0, 0}, new float[]{0, -14}),
                new Line(colorNormalTint, new float[]{0, 0}, new float[]{-36, -50}),
                new Line(colorNormalTint, new float[]{-20, 20}, new float[]{-14, -14}),
                new Line(colorNormalTint, new float[]{-20, 20}, new float[]{-25, -25}),
                new Line(colorNormalTint, new float[]{-20, 20}, new float[]{-36, -36}),
        };
    }

    /**
     * Outlines a closed five-point body from x 0 to 25 and y -20 to 20 in colorHighlight between
     * the two leads.
     */
    public static Shape[] buildImpedanceSymbol() {
        return new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{25, 50}, new float[]{0, 0}),
                new Line(colorHighlight, new float[]{0, 0, 25, 25, 0}, new float[]{-20, 20, 20, -20, -20}),
        };
    }

    /**
     * Has four input leads at y -25, -50, -150 and -175, and an output at y -100, the middle of
     * the body polygon's 0 to -200 range.
     */
    public static Shape[] buildInAmp() {
        return new Shape[]{
                new Line(colorOutline, new float[]{-50, 0}, new float[]{-25, -25}),
                new Line(colorOutline, new float[]{-50, 0}, new float[]{-50, -50}),
                new Line(colorOutline, new float[]{-50, 0}, new float[]{-150, -150}),
                new Line(colorOutline, new float[]{-50, 0}, new float[]{-175, -175}),
                new Line(colorOutline, new float[]{100, 150}, new float[]{-100, -100}),
                new Line(colorOutline, new float[]{75, 75}, new float[]{-175, -110}),
                new Polygon(colorLine, colorDanger, new float[]{0, 0, 100, 0}, new float[]{0, -200, -100, 0}),
                new Ellipse(0, -25, 7, 0, 360, colorOutline),
        };
    }

    /**
     * Mixes colorInfo, colorWarning, colorOutline and colorDanger. The last element is a closed
     * frame from x -25 to 120 and y -75 to 25.
     */
    public static Shape[] buildOptocoupler() {
        return new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{0, 50}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-25, -100}),

                new Polygon(colorInfo, colorInfo,
                        new float[]{0,-15,15, 0}, new float[]{-25,0,0,-25}),

                new Line(colorInfo, new float[]{-15,15}, new float[]{-25,-25}),

                new Line(colorInfo, new float[]{25,40}, new float[]{0,-15}),

                new Polygon(colorInfo, colorInfo,
                        new float[]{40,35,40}, new float[]{-10,-15,-15}),

                new Line(colorInfo, new float[]{25,40}, new float[]{-25,-40}),

                new Polygon(colorInfo, colorInfo,
                        new float[]{40,35,40}, new float[]{-35,-40,-40}),
                new Line(colorOutline, new float[]{100,100}, new float[]{-100,-50}),

                new Line(colorOutline, new float[]{100,100}, new float[]{0,50}),

                new Line(colorOutline, new float[]{50, 75}, new float[]{-25, -25}),

                new Line (colorWarning, new float[]{75,75}, new float[]{-50,0}),

                new ArrowedLine(colorWarning, new float[]{100,75,75,100}, new float[]{-50,-32,-18,0}).withArrows(3,0),

                // frame around the assembly
                new Line(colorDanger, new float[]{-25,-25,120,120,-25}, new float[]{-75,25,25,-75,-75}),
        };
    }

    /**
     * The body outline spans x 5 to 20, and two plate lines stand at x 0 and 25 where the leads
     * end.
     */
    public static Shape[] buildCrystal() {
        return new Shape[]{
                new Line(colorOutline, new float[]{-25, 0}, new float[]{0, 0}),
                new Line(colorOutline, new float[]{25, 50}, new float[]{0, 0}),
                new Line(colorNormalTint, new float[]{0, 0}, new float[]{-10, 10}),
                new Line(colorNormalTint, new float[]{25, 25}, new float[]{-10, 10}),
                new Line(colorNormalTint, new float[]{5, 5, 20, 20, 5}, new float[]{-20, 20, 20, -20, -20}),
        };
    }

    /**
     * Matches buildShapeSetLowerQ except for the withArrows arguments, (2, 0) here and (0, 2)
     * there.
     */
    public static Shape[] buildShapeSetLowerP() {
        return new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{25, 0}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-50, -75}),
                new Line(colorHighlight, new float[]{12, -12, -12, 12, 12}, new float[]{-50, -50, 0, 0, -50}),
                new ArrowedLine(colorOutline, new float[]{-25, 25}, new float[]{-50, 0}).withArrows(2, 0),
        };
    }

    /**
     * Only the order of the two withArrows arguments separates this set from buildShapeSetLowerP.
     */
    public static Shape[] buildShapeSetLowerQ() {
        return new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{25, 0}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-50, -75}),
                new Line(colorHighlight, new float[]{12, -12, -12, 12, 12}, new float[]{-50, -50, 0, 0, -50}),
                new ArrowedLine(colorOutline, new float[]{-25, 25}, new float[]{-50, 0}).withArrows(0, 2),
        };
    }

    /**
     * The polygon's four points close on themselves by repeating (0, -25).
     */
    public static Shape[] buildShapeSetLowerR() {
        return new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{25, 0}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-25, -50}),
                new Line(colorOutline, new float[]{-25, -15}, new float[]{-50, -25}),
                new Polygon(colorWarning, colorWarning, new float[]{0, -15, 15, 0}, new float[]{-25, 0, 0, -25}),
                new Line(colorWarning, new float[]{-15, 15}, new float[]{-25, -25}),
        };
    }

    /**
     * The closing frame runs from x -25 to 25 and y -25 to 25 in colorDanger around the
     * colorAccent lines.
     */
    public static Shape[] buildShapeSetLowerT() {
        return new Shape[]{
                new Line(colorOutline, new float[]{0, 0}, new float[]{25, 50}),
                new Line(colorOutline, new float[]{0, 0}, new float[]{-25, -50}),
                new Line(colorOutline, new float[]{-50, -25}, new float[]{0, 0}),
                new Line(colorAccent, new float[]{-15, 0, 15, -15}, new float[]{-15, 15, -15, -15}),
                new Line(colorAccent, new float[]{-15, 15, 15}, new float[]{15, 15, 10}),
                new Line(colorAccent, new float[]{0, 0}, new float[]{-25, 25}),
                new Line(colorAccent, new float[]{-25, -8}, new float[]{0, 0}),
                // frame around the symbol
                new Line(colorDanger, new float[]{-25, -25, 25, 25, -25}, new float[]{-25, 25, 25, -25, -25}),
        };
    }

    /**
     * Passes literal colour ints instead of palette fields, so this set looks the same under every
     * theme. It uses two different RoundRect constructors.
     */
    public static Shape[] buildShapeSetLowerU() {
        return new Shape[]{
                new RoundRect(0xFFFFFFFF, 0xFF809090, 10f, 10f, -190f, 40f, -10f, 15f),
                new RoundRect(0xFFFF0000, 20f, -180f, 30f, -70f, 7f),
        };
    }

    public static Shape[] buildShapeSetLowerV() {
        // This copies npnFlipped, which already holds the translates from applyTheme. Scaling
        // applies on top of that moved position.
        Shape[] shapes = copyShapes(npnFlipped);
        scaleShapes(shapes,0);
        return shapes;
    }

    /**
     * Copies npn, the untransformed base, and not npnFlipped.
     */
    public static Shape[] buildShapeSetLowerW() {
        Shape[] shapes = copyShapes(npn);
        translateShapes(shapes,0,0);
        return shapes;
    }

    /**
     * Starts from npnFlipped's three translates, then scales and translates twice more.
     */
    public static Shape[] buildShapeSetLowerX() {
        Shape[] shapes = copyShapes(npnFlipped);
        scaleShapes(shapes,0);
        translateShapes(shapes,0,0);
        translateShapes(shapes,0,0);
        return shapes;
    }

    /**
     * Reads nMosfetFlipped, so it depends on applyTheme having run.
     */
    public static Shape[] buildShapeSetLowerY() {
        Shape[] shapes = copyShapes(nMosfetFlipped);
        scaleShapes(shapes,0);
        return shapes;
    }

    /**
     * Matches buildShapeSetK except that K ends with one more translate after the scale.
     */
    public static Shape[] buildShapeSetLowerZ() {
        Shape[] shapes = copyShapes(pMosfet);
        translateShapes(shapes,0,0);
        translateShapes(shapes,0,0);
        translateShapes(shapes,0,0);
        scaleShapes(shapes,0);
        return shapes;
    }
}
