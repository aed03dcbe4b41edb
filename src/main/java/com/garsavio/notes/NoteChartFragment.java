/*
 * Shows one of three reference views below a spinner: a table that converts ppm errors to percent,
 * volts, dB, bits and settling time, a chart of bits against settling time, and a
 * dB-versus-frequency drawing. onCreateView stacks the spinner and an initial table in a vertical
 * layout, then selects the entry named by the "sub" argument. Each selection callback swaps the
 * layout's last child for the view built for that position. The spinner position also picks the
 * note key through subKeys, so the spinner must exist before getNoteKey or getSubNote run.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import model.UnitFormatter;
import drawing.ArrowedLine;
import drawing.Dimension;
import drawing.Ellipse;
import drawing.Line;
import drawing.Shape;
import drawing.Table;
import drawing.TextLabel;
import widgets.PlotView;
import widgets.SchematicView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public final class NoteChartFragment extends NoteFragment
        implements AdapterView.OnItemSelectedListener {
    private Spinner spinner = null;
    private LinearLayout layout = null;

    /**
     * Indexed by spinner position, so its order must match getSubtitles; positions 0 and 1 both
     * map to "factors", so the table and the bits chart share one note key.
     */
    private static final String subKeys[] = {"factors", "factors", "brick"};

    /**
     * Prints up to seven fraction digits and drops trailing zeros, e.g. 0.001 ppm as 0.001 and
     * 0.001/10000 % as 0.0000001.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.#######");

    /**
     * About 6.02 dB per extra bit and a 1.76 dB offset; buildTable inverts dB = 6.02·bits + 1.76
     * to get bits from a ratio in dB.
     */
    private static final double dbPerDoubling = 20 * Math.log10(2), dbOffset15 = 20 * Math.log10(Math.sqrt(1.5));

    public NoteChartFragment() {
        // always use '.' as decimal separator, independent of the locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);
    }

    /**
     * Uses units w = 50 and h = 100: the frame spans x 100..600 and y 50..350, each frequency
     * decade takes 2w and each 20 dB step takes h, so −60..0 dB labels land at y 50, 150, 250, 350
     * and 10 Hz..1 MHz labels at x 100..600.
     */
    private View buildSchematic(Context ctx) {
        ArrayList<Shape> mSchematic = new ArrayList<>();
        final float w = 50, h = 100;
        mSchematic.add(new Line(Shape.colorFrame, 0.1f,
                new float[]{2 * w, 2 * w, 12 * w, 12 * w, 2 * w}, new float[]{0.5f * h, 3.5f * h, 3.5f * h, 0.5f * h, 0.5f * h}));

        // i takes 15 and 25, giving grid rows at y 150 and 250, the two inner dB levels.
        for (int i = 15; i <= 25; i += 10)
            mSchematic.add(new Line(Shape.colorGrid, 0.1f, new float[]{2 * w, 12 * w}, new float[]{i * h / 10, i * h / 10}));

        // Vertical grid at x 200, 300, 400 and 500, one per inner decade.
        for (int i = 4; i <= 10; i += 2)
            mSchematic.add(new Line(Shape.colorGrid, 0.1f, new float[]{i * w, i * w}, new float[]{0.5f * h, 3.5f * h}));

        float y = 0.5f * h;
        for (double k = -60; k <= 0; k += 20, y += h)
            mSchematic.add(new TextLabel(1.8f * w, y, UnitFormatter.formatDb(k), 9));

        float x = 2 * w;
        for (double f = 10; f <= 1e6; f *= 10, x += 2 * w)
            mSchematic.add(new TextLabel(x, 0.25f * h, UnitFormatter.formatHertz(f), 2));

        // Three curves start near (310, 320) and rise to the frame edge y 50 at x 375, 400 and
        // 450.
        mSchematic.add(new Line(Color.RED, new float[]{6.16f * w, 7.5f * w}, new float[]{6.4f * w, 0.5f * h}));
        mSchematic.add(new Line(0xff4040ff, new float[]{6.16f * w, 8 * w}, new float[]{6.4f * w, 0.5f * h}));
        mSchematic.add(new Line(Color.GREEN, new float[]{6.18f * w, 9 * w}, new float[]{6.34f * w, 0.5f * h}));

        // Cyan segments run at y 350 from x 100 to 240 and from (320, 320) to (600, 50).
        mSchematic.add(new Line(Color.CYAN, new float[]{2 * w, 240}, new float[]{7 * w, 7 * w}));
        mSchematic.add(new Line(Color.CYAN, new float[]{6.4f * w, 12 * w}, new float[]{6.4f * w, 0.5f * h}));

        mSchematic.add(new Ellipse(240, 260, 90, 270, 0.5f * h, Color.GREEN));
        mSchematic.add(new Ellipse(240, 225, 125, 270, 0.4f * h, Color.CYAN));

        // Dimension across x 100..350 at y 300, labelled with the 3 dB band text.
        mSchematic.add(new Dimension("", 1, TheApp.loadString(R.string.NoteTxtBand3dB), 2 * w, 3 * h, 7 * w, 3 * h));

        // Arrows start at x 290 and end at x 395, 355, 345 and 335, each at the y of the matching
        // label below.
        mSchematic.add(new ArrowedLine(Shape.colorBackground, new float[]{290, 7.9f * w}, new float[]{240, 240})
                .withArrows(0, 2));
        mSchematic.add(new ArrowedLine(Shape.colorBackground, new float[]{290, 7.1f * w}, new float[]{215, 215})
                .withArrows(0, 2));
        mSchematic.add(new ArrowedLine(Shape.colorBackground, new float[]{290, 6.9f * w}, new float[]{190, 190})
                .withArrows(0, 2));
        mSchematic.add(new ArrowedLine(Shape.colorBackground, new float[]{290, 6.7f * w}, new float[]{165, 165})
                .withArrows(0, 2));
        // Labels pair an order number with a factor, stacked 25 units apart to line up with the
        // arrows.
        mSchematic.add(new TextLabel(5.6f * w, 240, "1, 1.57×", 9));
        mSchematic.add(new TextLabel(5.6f * w, 215, "2, 1.22×", 9));
        mSchematic.add(new TextLabel(5.6f * w, 190, "3, 1.16×", 9));
        mSchematic.add(new TextLabel(5.6f * w, 165, "4, 1.13×", 9));

        final SchematicView myView = new SchematicView(ctx, null, false);
        myView.setSchematic(mSchematic);
        return myView;
    }

    /**
     * Builds one header row and nine data rows; for k ppm the columns are k/10000 %, k ppm, k/1e6
     * of one volt, that fraction in dB, the bits needed to resolve it, and bits·ln 2 time
     * constants, since e^−t = 2^−bits gives t = bits·ln 2.
     */
    private View buildTable(Context ctx) {
        ArrayList<Shape> mSchematic = new ArrayList<>(1);

        Table.TableBuilder tb = (new Table.TableBuilder(0, 0, 0, 1, 0)).addRow(
                new String[]{
                        TheApp.loadString(R.string.NoteTxtCFPercent),
                        TheApp.loadString(R.string.NoteTxtCFPPM),
                        TheApp.loadString(R.string.NoteTxtCFPart1V),
                        TheApp.loadString(R.string.LblDb),
                        TheApp.loadString(R.string.NoteTxtCFBits),
                        TheApp.loadString(R.string.NoteTxtCFSetTime)
                }).setBottomWidth(0).setInnerWidth(0).setTopWidth(0).setInnerLeftWidth(0);
        // nine rows, one per decade starting at 0.001 ppm
        double k = 0.001;
        // k goes 0.001, 0.01, … up to 100000 ppm, one decade per row.
        for (int i = 0; i < 9; i++, k *= 10) {
            // db is the ratio 1e6/k in dB; e.g. 1 ppm is a ratio of 1e6, and if that reads 120 dB
            // then bits = (120 − 1.76)/6.02 ≈ 19.6 and settling ≈ 19.6·0.693 ≈ 13.6 time
            // constants.
            final double db = UnitFormatter.voltageToDb(1e6 / k);
            final double bits = (db - dbOffset15) / dbPerDoubling;
            tb.addRow(new String[]{
                    decimalFormat.format(k / 10000) + '%',
                    decimalFormat.format(k),
                    UnitFormatter.formatVolt(k / 1e6),
                    UnitFormatter.formatScientific(UnitFormatter.voltageToDb(k / 1e6)),
                    UnitFormatter.formatScientific(bits),
                    UnitFormatter.formatScientific(bits * Math.log(2))
            });
        }

        mSchematic.add(tb.build());

        final SchematicView myView = new SchematicView(ctx, null, true);
        myView.setSchematic(mSchematic);
        return myView;
    }

    /**
     * Order must match subKeys and the switch in onItemSelected.
     */
    static String[] getSubtitles() {
        return new String[]{TheApp.loadString(R.string.NoteCFTable),
                TheApp.loadString(R.string.NoteSettlingTimeADC),
                TheApp.loadString(R.string.NoteNoiseBand)};
    }

    /**
     * ln(e^x)/ln 2 reduces to x/ln 2 ≈ 1.443·x, so 10 time constants give about 14.4 bits; x steps
     * by 0.115 from 1 to 23, about 190 samples.
     */
    private static View buildBitsChart(Context ctx) {
        final PlotView res = new PlotView(ctx);
        ArrayList<PlotView.Sample> samples = new ArrayList<>();
        for (double x = 1; x <= 23; x += 0.115)
            samples.add(new PlotView.Sample(x, new double[]{Math.log(Math.exp(x)) / Math.log(2)}));
        // X labels get a "t" suffix and y labels the localized bits word.
        res.setData(samples, 1, 0, null, 0,
                x -> (UnitFormatter.formatScientific(x) + "t"),
                x -> (UnitFormatter.formatScientific(x) + ' ' + TheApp.loadString(R.string.NoteChartBits)));
        return res;
    }

    @Override
    final String getNoteKey() {
        // Depends on onCreateView having created the spinner.
        int pos = spinner.getSelectedItemPosition();
        return subKeys[pos];
    }

    @Override
    final String getSubNote() {
        return (String) spinner.getSelectedItem();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        spinner = new Spinner(activity);
        // The adapter also maps the "sub" title back to a position for setSelection below.
        final SafePositionAdapter adapt = new SafePositionAdapter(activity, getSubtitles());
        spinner.setAdapter(adapt);
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Placeholder content; onItemSelected removes it as the layout's last child, so the
        // spinner must stay first.
        layout.addView(buildTable(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Attached before setSelection so the chosen entry reaches onItemSelected, which replaces
        // the placeholder table.
        spinner.setOnItemSelectedListener(this);
        spinner.setSelection(adapt.positionOf(getArguments().getString("sub")));
        return layout;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Removes the current content view, relying on it being the last child after the spinner.
        layout.removeViewAt(layout.getChildCount() - 1);

        final View content;
        // Positions follow getSubtitles order: table, bits chart, drawing.
        switch (position) {
            case 0:
                content = buildTable(parent.getContext());
                break;
            case 1:
                content = buildBitsChart(parent.getContext());
                break;
            case 2:
                content = buildSchematic(parent.getContext());
                break;
            default:
                return;
        }
        layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * No action: the previous content stays in place.
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {
    }


}
