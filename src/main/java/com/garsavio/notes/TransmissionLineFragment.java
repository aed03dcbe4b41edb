/*
 * A "transmission line" note page in which a spinner picks one of five diagrams. Four of them are
 * schematics built as lists of drawing shapes, and one is a frequency chart computed on the spot.
 * onCreateView stacks the spinner above a SchematicView and a PlotView. The spinner's position
 * drives onItemSelected, which shows exactly one of the two views and rebuilds its content. The
 * same position indexes subKeys for getNoteKey, so the order of tabTitles, subKeys and the switch
 * cases has to stay the same.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import math.Complex;
import model.LengthUnit;
import model.UnitFormatter;
import widgets.PlotView;
import widgets.SchematicView;

import java.util.ArrayList;

/**
 * Acts as its own spinner listener, so the two view fields are only read after onCreateView has
 * created them.
 */
public final class TransmissionLineFragment
        extends NoteFragment
        implements AdapterView.OnItemSelectedListener
{
    /**
     * Note key for each spinner position, in tabTitles order. Positions 1, 3 and 4 share "trans",
     * so those three pages resolve to the same note. An entry added to tabTitles needs a matching
     * entry here, or getNoteKey indexes past the end.
     */
    private static final String[] subKeys = {
            "home",
            "trans",
            "freq",
            "trans",
            "trans",
    };

    /**
     * Stays null until onCreateView runs, so getNoteKey and getSubNote only work once the view
     * exists.
     */
    private Spinner spinner = null;
    private SchematicView schematicView;
    private PlotView chartView;

    /**
     * Maps the current spinner position through subKeys; position 2, for example, gives "freq".
     */
    @Override
    final String getNoteKey()
    {
        return subKeys[spinner.getSelectedItemPosition()];
    }

    /**
     * The cast relies on the adapter's items being the title strings produced by tabTitles.
     */
    @Override
    final String getSubNote()
    {
        return (String) spinner.getSelectedItem();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views are created in code rather than inflated, so each call builds a fresh spinner and
        // fresh views and overwrites the fields.
        final Activity activity = getActivity();
        spinner = new Spinner(activity);
        final SafePositionAdapter adapter = new SafePositionAdapter(activity, tabTitles());
        spinner.setAdapter(adapter);

        this.schematicView = new SchematicView(activity, null, false);

        final LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 makes the schematic and the chart share the space left under the
        // spinner. Because one of them is always GONE, the visible one gets all of it.
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        l.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        l.addView(this.schematicView, p);
        this.chartView = new PlotView(activity);
        l.addView(this.chartView, p);
        // Starts hidden because only position 2 shows the chart; onItemSelected switches the
        // visibility for every other page.
        this.chartView.setVisibility(View.GONE);
        // The listener is attached before the selection is set, so the page chosen from the "sub"
        // argument is drawn when the spinner reports it.
        spinner.setOnItemSelectedListener(this);
        spinner.setSelection(adapter.positionOf(getArguments().getString("sub")));

        return l;
    }

    /**
     * Titles in spinner order; the index of each title is the position used by subKeys and by
     * onItemSelected's cases.
     */
    static String[] tabTitles()
    {
        return new String[] {
                TheApp.loadString(R.string.NoteTrLineRegions),
                TheApp.loadString(R.string.NoteTrLineImp),
                TheApp.loadString(R.string.NoteTrLineImpFreq),
                TheApp.loadString(R.string.NoteTrLineShort),
                TheApp.loadString(R.string.NoteTrLineOpen),
        };
    }

    @Override
    public final void onNothingSelected(AdapterView parent)
    {

    }

    /**
     * Each case makes exactly one of the two views visible and then rebuilds its content, so a
     * page is recreated every time it is selected. A position outside 0..4 leaves the views as
     * they were.
     */
    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        switch (position)
        {
        case 0:
            // Trans line regions
            chartView.setVisibility(View.GONE);
            schematicView.setVisibility(View.VISIBLE);
            schematicView.setSchematic(buildRegionShapes());
            break;
        case 1:
            // Transmission line impedance
            chartView.setVisibility(View.GONE);
            schematicView.setVisibility(View.VISIBLE);
            schematicView.setSchematic(buildImpedanceShapes());
            break;
        case 2:
            // Frequency response of transmission line
            schematicView.setVisibility(View.GONE);
            chartView.setVisibility(View.VISIBLE);
            buildChart();
            break;
        case 3:
            // Shorted transmission line
            chartView.setVisibility(View.GONE);
            schematicView.setVisibility(View.VISIBLE);
            schematicView.setSchematic(buildShortShapes());
            break;
        case 4:
            // Open transmission line
            chartView.setVisibility(View.GONE);
            schematicView.setVisibility(View.VISIBLE);
            schematicView.setSchematic(buildOpenShapes());
            break;
        }
    }

    /**
     * Plots impedance magnitude against frequency for a 30 cm, 50 Ω line left open, the same line
     * shorted, and a lumped capacitor and inductor. The lumped parts are sized so that all four
     * curves meet at c/8L.
     */
    private void buildChart()
    {
        // Number of samples, log-spaced from 1 MHz to 10 GHz.
        final int PlotSize = 200;
        final ArrayList<PlotView.Sample> samples = new ArrayList<>(PlotSize);
        final double w1 = Math.log(2.0);
        // Step in log2(frequency): (log2 1e10 − log2 1e6) / 199, about 0.0669. Each sample is
        // therefore about 1.047 times the one before, and 200 samples span four decades exactly.
        final double dth = (Math.log(1.e10) / w1 - Math.log(1.e6) / w1) / (PlotSize - 1);
        final double c = 2.99792458e8;  // speed of light, m/s
        final double l = 0.3;           // line length, m
        final double z0 = 50;
        // A very large but finite load, so the open-end impedance formula never divides by a true
        // infinity.
        final double p = 1.e09;         // open end load
        // From 1/(2π·fc·C) = 50 Ω: C = 1/(2π·1.249e8·50) ≈ 2.548e-11 F. The inductor below uses ωL
        // = 50 Ω, giving L ≈ 6.371e-8 H. Changing z0 or l means recomputing cap, ind and fc.
        final double cap = 2.5482419802605493e-11;  // lumped capacitor equal to z0 at c/8L
        final double ind = 6.370604950651373e-08;   // lumped inductor equal to z0 at c/8L
        // 2.99792458e8 / (8·0.3) = 1.2491e8 Hz. At this frequency βl = 2π·f·l/c = π/4, so t = 1.
        final double fc = 1.2491352416666667E08;    // c/8L
        for (int i = 0; i < PlotSize; ++i)
        {
            // Works in base 2: 2^(log2 1e6 + i·dth). This gives 1e6 Hz at i = 0 and 1e10 Hz at i =
            // 199.
            final double f = Math.exp((Math.log(1e6) / w1 + i * dth) * w1);
            final double w = 2.0 * Math.PI * f;
            // t is tan(βl) for the line's electrical length. The open and shorted lines below use
            // the input-impedance formula drawn by buildImpedanceShapes, Z1 = (Z2 + j·t·Z)/(1 +
            // j·t·Z2/Z), with Z2 = p and Z2 = 0. At fc, t = 1 gives shorted |Z| = 50 and open |Z|
            // ≈ |(1e9 + 50j)/(1 + 2e7j)| ≈ 50, so all four curves meet at the marker.
            final double t = Math.tan(l * w / c);

            // Open line
            final Complex openLine = new Complex(p, t * z0).divide(1.0, p * t / z0);
            // Shorted line
            final Complex shortedLine = new Complex(0.0, t * z0).divide(1.0, t * 0.0 / z0);
            // Capacitor
            final Complex capacitor = new Complex(0.0, -1.0 / (cap * w));
            // Inductor
            final Complex inductor = new Complex(0.0, w * ind);

            // Series order here (capacitor, inductor, open, shorted) must match the legend order
            // further down.
            final double[] y = {
                    capacitor.abs(),
                    inductor.abs(),
                    openLine.abs(),
                    shortedLine.abs(),
            };

            // Each sample pairs one frequency with all four magnitudes, so every series shares the
            // same x values.
            samples.add(new PlotView.Sample(f, y));
        }

        // Cleared first so that reselecting this page does not pile a second marker, line and
        // legend on top of the old ones.
        chartView.clearOverlays();
        // Marks the point (fc, z0) where the line curves cross the lumped ones, labelled with the
        // formatted resistance and frequency.
        chartView.addMarker(-1, fc, z0, String.format("%1$s @ %2$s = c/8L",
                UnitFormatter.formatResistance(z0),
                UnitFormatter.formatHertz(fc)));
        // 2·fc, where βl = π/2. There the tangent passes through infinity, so the shorted line's
        // magnitude peaks and the open line's magnitude dips.
        chartView.addVerticalLine(-1, 2.4982704833333334E08);   // c/4L

        // The 30 cm in the legend is l = 0.3 m written again; it has to change together with l.
        String cmlen = UnitFormatter.formatWithUnit(30.0, LengthUnit.cm);
        String inlen = UnitFormatter.formatConverted(30.0, LengthUnit.cm, LengthUnit.inch);
        chartView.addLegend(new String[]{
                TheApp.formatString(R.string.NoteChartTransmissionCap1, UnitFormatter.formatFarad(cap)),
                TheApp.formatString(R.string.NoteChartTransmissionInd1, UnitFormatter.formatHenry(ind)),
                TheApp.formatString(R.string.NoteChartTransmissionOpen3, UnitFormatter.formatResistance(z0), cmlen, inlen),
                TheApp.formatString(R.string.NoteChartTransmissionShorted3, UnitFormatter.formatResistance(z0), cmlen, inlen),
        }, 0);

        // The two formatters label the x axis as frequency and the y axis as resistance.
        chartView.setData(samples, 4, 3, null, 0.0,
                UnitFormatter::formatHertz,
                UnitFormatter::formatResistance);
    }

    /**
     * Four rows of shorted-line cases, from bottom (y 75/100) to top (y 375/400). Each row starts
     * 100 units further left and ends at x 500, so the drawn length grows with the electrical
     * length. The equivalent lumped circuit is drawn to the right of x 525.
     */
    private static ArrayList buildShortShapes()
    {
        final ArrayList draw = new ArrayList();

        // λ/2 shorted line: series LC
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 100, 500, 500, 100 }, new float[] { 400, 400, 375, 375 })); // line
        // Each line is drawn as one polyline that returns along the far end at x 500, and that
        // vertical segment is the short. The open-line drawings instead use two separate lines.
        draw.add(new drawing.Ellipse(100, 375, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(100, 400, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Dimension(null, 1, drawing.Shape.colorBackground, "λ/2", 100, 500, 400, 425)); // lambda/2
        // Series LC: inductor and capacitor sit next to each other on the same row, with no
        // junctions.
        draw.add(new drawing.CompositeShape(550, 375, drawing.Shape.inductorHorizontal, "", 0, 20, 0, -25)); // inductor
        draw.add(new drawing.CompositeShape(700, 375, drawing.Shape.capacitorHorizontal, "", 0, 20, 0, -40)); // capacitor
        // λ/4 … λ/2 shorted line: capacitive
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 200, 500, 500, 200 }, new float[] { 300, 300, 275, 275 })); // line
        draw.add(new drawing.Ellipse(200, 275, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(200, 300, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Dimension(null, 1, drawing.Shape.colorBackground, "λ/4 … λ/2", 200, 500, 300, 325)); // lambda/4...lambda/2
        draw.add(new drawing.CompositeShape(625, 275, drawing.Shape.capacitorHorizontal, "", 0, 20, 0, -40)); // capacitor
        // Wires that join the lone capacitor's ends to the row's ends at x 525 and 750.
        draw.add(new drawing.Line(new float[] { 525, 600 }, new float[] { 275, 275 }));
        draw.add(new drawing.Line(new float[] { 675, 750 }, new float[] { 275, 275 }));
        // λ/4 shorted line: parallel LC
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 300, 500, 500, 300 }, new float[] { 200, 200, 175, 175 })); // line
        draw.add(new drawing.Ellipse(300, 175, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(300, 200, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Dimension(null, 1, drawing.Shape.colorBackground, "λ/4", 300, 500, 200, 225)); // lambda/4
        // Parallel LC: the inductor branch sits at y 200 and the capacitor branch at y 150, and
        // the two meet at junctions at x 550 and 700 on the port row at y 175.
        draw.add(new drawing.CompositeShape(575, 200, drawing.Shape.inductorHorizontal, "", 0, 20, 0, -25)); // inductor
        draw.add(new drawing.CompositeShape(625, 150, drawing.Shape.capacitorHorizontal, "", 0, 20, 0, -40)); // capacitor
        draw.add(new drawing.Line(new float[] { 525, 550 }, new float[] { 175, 175 }));
        draw.add(new drawing.Line(new float[] { 700, 750 }, new float[] { 175, 175 }));
        draw.add(new drawing.Line(new float[] { 550, 550, 600 }, new float[] { 200, 150, 150 })); // capacitor branch
        draw.add(new drawing.Line(new float[] { 675, 700, 700 }, new float[] { 150, 150, 200 })); // capacitor branch
        draw.add(new drawing.Junction(550, 175));
        draw.add(new drawing.Junction(700, 175));
        // shorted line shorter than λ/4: inductive
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 400, 500, 500, 400 }, new float[] { 100, 100, 75, 75 })); // line
        draw.add(new drawing.Ellipse(400, 75, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(400, 100, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Dimension(null, 1, drawing.Shape.colorBackground, " < λ/4", 400, 500, 100, 125)); // below lambda/4
        // Only this row labels its element with a value, Z·tan(2πL/λ), which is the same t·z0
        // reactance computed for the shorted line in buildChart.
        draw.add(new drawing.CompositeShape(575, 75, drawing.Shape.inductorHorizontal, "", 0, 20, "Z tg( 2π L/λ )", 50, -25, 2)); // inductor
        draw.add(new drawing.Line(new float[] { 525, 550 }, new float[] { 75, 75 }));
        draw.add(new drawing.Line(new float[] { 700, 750 }, new float[] { 75, 75 }));

        return draw;
    }

    /**
     * Mirrors buildShortShapes with the same four row positions and lengths. Each line is two
     * separate strokes with no far-end segment, and the equivalents are swapped: λ/2 gives
     * parallel LC, λ/4 gives series LC, and below λ/4 gives a capacitor.
     */
    private static ArrayList buildOpenShapes()
    {
        final ArrayList draw = new ArrayList();

        // λ/2 open line: parallel LC
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 100, 500 }, new float[] { 400, 400 })); // line
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 100, 500 }, new float[] { 375, 375 })); // line
        draw.add(new drawing.Ellipse(100, 375, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(100, 400, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Dimension(null, 1, drawing.Shape.colorBackground, "λ/2", 100, 500, 400, 425)); // lambda/2
        // Same parallel-LC layout as the λ/4 shorted case, shifted up one row to y 350–400.
        draw.add(new drawing.CompositeShape(575, 400, drawing.Shape.inductorHorizontal, "", 0, 20, 0, -25)); // inductor
        draw.add(new drawing.CompositeShape(625, 350, drawing.Shape.capacitorHorizontal, "", 0, 20, 0, -40)); // capacitor
        draw.add(new drawing.Line(new float[] { 525, 550 }, new float[] { 375, 375 }));
        draw.add(new drawing.Line(new float[] { 700, 750 }, new float[] { 375, 375 }));
        draw.add(new drawing.Line(new float[] { 550, 550, 600 }, new float[] { 400, 350, 350 })); // capacitor branch
        draw.add(new drawing.Line(new float[] { 675, 700, 700 }, new float[] { 350, 350, 400 })); // capacitor branch
        draw.add(new drawing.Junction(550, 375));
        draw.add(new drawing.Junction(700, 375));
        // λ/4 … λ/2 open line: inductive
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 200, 500 }, new float[] { 300, 300 })); // line
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 200, 500 }, new float[] { 275, 275 })); // line
        draw.add(new drawing.Ellipse(200, 275, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(200, 300, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Dimension(null, 1, drawing.Shape.colorBackground, "λ/4 … λ/2", 200, 500, 300, 325)); // lambda/4...lambda/2
        draw.add(new drawing.CompositeShape(575, 275, drawing.Shape.inductorHorizontal, "", 0, 20, 0, -25)); // inductor
        draw.add(new drawing.Line(new float[] { 525, 550 }, new float[] { 275, 275 }));
        draw.add(new drawing.Line(new float[] { 700, 750 }, new float[] { 275, 275 }));
        // λ/4 open line: series LC
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 300, 500 }, new float[] { 200, 200 })); // line
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 300, 500 }, new float[] { 175, 175 })); // line
        draw.add(new drawing.Ellipse(300, 175, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(300, 200, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Dimension(null, 1, drawing.Shape.colorBackground, "λ/4", 300, 500, 200, 225)); // lambda/4
        draw.add(new drawing.CompositeShape(550, 175, drawing.Shape.inductorHorizontal, "", 0, 20, 0, -25)); // inductor
        draw.add(new drawing.CompositeShape(700, 175, drawing.Shape.capacitorHorizontal, "", 0, 20, 0, -40)); // capacitor
        // open line shorter than λ/4: capacitive
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 400, 500 }, new float[] { 100, 100 })); // line
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 400, 500 }, new float[] { 75, 75 })); // line
        draw.add(new drawing.Ellipse(400, 75, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(400, 100, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Dimension(null, 1, drawing.Shape.colorBackground, " < λ/4", 400, 500, 100, 125)); // below lambda/4
        // Capacitive reactance Z / tan(2πL/λ), the reciprocal pattern of the shorted case's Z·tan.
        draw.add(new drawing.CompositeShape(625, 75, drawing.Shape.capacitorHorizontal, "", 10, 20, "Z / tg( 2π L/λ )", 20, -40, 2)); // capacitor
        draw.add(new drawing.Line(new float[] { 525, 600 }, new float[] { 75, 75 }));
        draw.add(new drawing.Line(new float[] { 675, 750 }, new float[] { 75, 75 }));

        return draw;
    }

    /**
     * Four impedance-matching diagrams stacked from top to bottom: the general formula, half-wave,
     * quarter-wave, then the two-section transformer.
     */
    private static ArrayList buildImpedanceShapes()
    {
        final ArrayList draw = new ArrayList();

        // Line of any length: Z1 from Z2
        draw.add(new drawing.Line(drawing.Shape.colorTertiary, 0.1f, new float[] { 100, 100, 450, 450, 100 }, new float[] { 415, 485, 485, 415, 415 })); // box
        // The general case has two ports at each end of a 350-unit line inside a thin box. The Z2
        // load and its wires continue right of x 450, and small arrows mark where Z1 and Z2 are
        // seen.
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 100, 450 }, new float[] { 475, 475 })); // line
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 100, 450 }, new float[] { 425, 425 })); // line
        draw.add(new drawing.Ellipse(100, 425, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(100, 475, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Ellipse(450, 425, 7, 0, 360, drawing.Shape.colorOutline)); // port
        draw.add(new drawing.Ellipse(450, 475, 7, 0, 360, drawing.Shape.colorOutline)); // port
        draw.add(new drawing.CompositeShape(500, 475, drawing.Shape.impedanceSymbol, "", 20, 20, "Z2", 20, -35)); // load
        draw.add(new drawing.Line(new float[] { 450, 475, 475, 500 }, new float[] { 475, 475, 500, 500 })); // line
        draw.add(new drawing.Line(new float[] { 450, 475, 475, 500 }, new float[] { 425, 425, 400, 400 })); // line
        draw.add(new drawing.ArrowedLine(drawing.Shape.colorGrid, 3, new float[] { 75, 100 }, new float[] { 450, 450 }).withArrows(0, 2));
        draw.add(new drawing.ArrowedLine(drawing.Shape.colorGrid, 3, new float[] { 425, 450 }, new float[] { 450, 450 }).withArrows(0, 2));
        draw.add(new drawing.TextLabel(275, 450, "Z", 10));
        draw.add(new drawing.TextLabel(110, 450, "Z1", 8));
        draw.add(new drawing.TextLabel(415, 450, "Z2", 9));
        // The formula that buildChart evaluates for its open and shorted curves.
        draw.add(new drawing.TextLabel(300, 375, "Z1 = [Z2 + j tg(2π L/λ) Z] / [1 + j tg(2π L/λ) Z2 / Z]", 2));
        // Half-wave line: Z1 = Z2
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 100, 500 }, new float[] { 300, 300 })); // line
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 100, 500 }, new float[] { 275, 275 })); // line
        draw.add(new drawing.Ellipse(100, 275, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(100, 300, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Ellipse(500, 275, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(500, 300, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        // Any whole number N of half wavelengths repeats the load impedance, so Z1 = Z2 whatever Z
        // is.
        draw.add(new drawing.Dimension(null, 1, drawing.Shape.colorBackground, "N λ/2, Z", 100, 500, 300, 325)); // N lambda/2
        draw.add(new drawing.TextLabel(80, 287.5f, "Z1", 9));
        draw.add(new drawing.TextLabel(520, 287.5f, "Z2", 8));
        draw.add(new drawing.TextLabel(300, 250, "Z1 = Z2", 2));
        // Quarter-wave transformer
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 200, 400 }, new float[] { 175, 175 })); // line
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 200, 400 }, new float[] { 150, 150 })); // line
        draw.add(new drawing.Ellipse(200, 150, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(200, 175, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Ellipse(400, 150, 7, 0, 360, drawing.Shape.colorOutline)); // port
        draw.add(new drawing.Ellipse(400, 175, 7, 0, 360, drawing.Shape.colorOutline)); // port
        // Odd quarter-wave multiples give the transformer relation Z = √(Z1·Z2). For example,
        // matching 50 Ω to 200 Ω needs a 100 Ω line.
        draw.add(new drawing.Dimension(null, 1, drawing.Shape.colorBackground, "(2 N − 1) λ/4, Z", 200, 400, 175, 200)); // odd multiple of lambda/4
        draw.add(new drawing.TextLabel(180, 162.5f, "Z1", 9));
        draw.add(new drawing.TextLabel(420, 162.5f, "Z2", 8));
        draw.add(new drawing.TextLabel(300, 125, "Z = √(Z1 Z2)", 2));
        draw.add(new drawing.ArrowedLine(drawing.Shape.colorGrid, 3, new float[] { 275, 325 }, new float[] { 37.5f, 37.5f }).withArrows(0, 2));
        // Two-section transformer
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 100, 500 }, new float[] { 50, 50 })); // line
        draw.add(new drawing.Line(drawing.Shape.colorGuide, 7, new float[] { 100, 500 }, new float[] { 25, 25 })); // line
        draw.add(new drawing.Ellipse(100, 25, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(100, 50, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Ellipse(300, 25, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(300, 50, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Ellipse(500, 25, 7, 0, 360, drawing.Shape.colorOutline)); // port1
        draw.add(new drawing.Ellipse(500, 50, 7, 0, 360, drawing.Shape.colorOutline)); // port2
        draw.add(new drawing.Dimension(null, 1, drawing.Shape.colorBackground, "ZL, θ", 100, 300, 50, 75)); // first section
        draw.add(new drawing.Dimension(null, 1, drawing.Shape.colorBackground, "ZS, θ", 300, 500, 50, 75)); // second section
        draw.add(new drawing.TextLabel(80, 37.5f, "ZS", 9));
        draw.add(new drawing.TextLabel(520, 37.5f, "ZL", 8));
        // Two equal-length sections, with the ZL-impedance section on the source side and the
        // ZS-impedance section on the load side. θ follows from the ratio R = ZL/ZS shown in the
        // label.
        draw.add(new drawing.TextLabel(300, 0, "θ = atg[1 / sqrt(R + 1/R + 1)], R = ZL / ZS", 2));

        return draw;
    }

    /**
     * A log-log map of line length against frequency. Frequency runs along x from 10 kHz at x 100
     * to 10 GHz at x 610, 85 units per decade. Length runs along y from 1 mm at y 50 to 1 km at y
     * 500, 75 units per decade. Judging by the tick comments, larger y is drawn higher.
     */
    private static ArrayList buildRegionShapes()
    {
        final ArrayList draw = new ArrayList();

        // log10(2.54)·75 ≈ 30.4 units. 0.1 inch is 2.54 mm, which sits log10(2.54) decades above
        // the 1 mm baseline, so the inch scale is shifted up by S.
        final float S = (float) Math.log10(2.54) * 75;
        final int dark = drawing.Shape.colorFrame;
        final int grid = drawing.Shape.colorGrid;

        // The frame spans six decades across and six decades up.
        draw.add(new drawing.Line(dark, 0.1f, new float[] { 100, 100, 610, 610, 100 }, new float[] { 50, 500, 500, 50, 50 })); // frame

        // Interior decade ticks at x 185, 270, 355, 440 and 525; the frame itself supplies the
        // ticks at 100 and 610.
        for (float x = 100 + 85; x < 610; x += 85)
        {
            draw.add(new drawing.Line(dark, 0.1f, new float[] { x, x }, new float[] { 50, 60 })); // tick bottom
            draw.add(new drawing.Line(dark, 0.1f, new float[] { x, x }, new float[] { 500-10, 500 })); // tick top
        }

        // The lowest inch tick, at 0.1 inch, which the loop below does not reach.
        draw.add(new drawing.Line(dark, 0.1f, new float[] { 610-10, 610 }, new float[] { 50+S, 50+S })); // tick right

        // Starts at y 125, so each pass draws a metre tick and the inch tick S above it; together
        // with the line above this gives inch ticks from y ≈ 80 to y ≈ 455.
        for (float y = 50 + 75; y < 500; y += 75)
        {
            draw.add(new drawing.Line(dark, 0.1f, new float[] { 100, 110 }, new float[] { y, y })); // tick left
            draw.add(new drawing.Line(dark, 0.1f, new float[] { 610-10, 610 }, new float[] { y+S, y+S })); // tick right
        }

        // Left scale
        double metres = 1.e-3;
        // Seven labels, from 1 mm at y 50 to 1000 m at y 500, with the value multiplied by 10 for
        // each 75-unit step.
        for (float y = 50; y <= 500; y += 75, metres *= 10)
        {
            final String ms = UnitFormatter.formatMetres(metres);
            draw.add(new drawing.TextLabel(90, y, ms, 9));
        }

        // Right scale
        double inches = 0.1;
        // Starts at y 50+S, so the labels run 0.1, 1, 10, … inches. The last one fits below y 500
        // at about 455 (10000 inches).
        for (float y = 50+S; y <= 500; y += 75, inches *= 10)
        {
            final String ms = UnitFormatter.formatWithUnit(inches, LengthUnit.inch);
            draw.add(new drawing.TextLabel(620, y, ms, 8));
        }

        // Frequency scale
        double hertz = 10e3;
        // Seven labels from 10e3 Hz (10 kHz) at x 100 to 10 GHz at x 610.
        for (float x = 100; x <= 610; x += 85, hertz *= 10)
        {
            final String fs = UnitFormatter.formatHertz(hertz);
            draw.add(new drawing.TextLabel(x, 25, fs, 2));
        }

        // Region boundaries
        draw.add(new drawing.Line(grid, 0.1f, new float[] { 100, 100+212.5f, 610-25.5f }, new float[] { 500-112.5f, 500-202.5f, 50 }));

        // The first of three vertical boundaries. Each starts at or near the diagonal (this one at
        // its bend) and rises to the top edge, splitting the area above the diagonal into the four
        // columns labelled below.
        draw.add(new drawing.Line(grid, 0.1f, new float[] {100+212.5f, 100+212.5f }, new float[] { 500-202.5f, 500 }));
        draw.add(new drawing.Line(grid, 0.1f, new float[] { 391.55002f, 391.55002f }, new float[] { 226.25f, 500 }));
        draw.add(new drawing.Line(grid, 0.1f, new float[] { 511.40002f, 511.40002f }, new float[] { 117.5f, 500 }));

        // Placed under the diagonal, at short lengths for the frequency, where lumped elements are
        // enough.
        final String lumped = TheApp.loadString(R.string.NoteTrLineRegLumped);
        draw.add(new drawing.TextLabel(210+60, 125, lumped, 2));

        final String rc = TheApp.loadString(R.string.NoteTrLineRegRC);
        // The four column labels sit near the top edge: RC left of x 312.5, LC between 312.5 and
        // 391.55, skin between 391.55 and 511.4, and dielectric right of 511.4. Moving a boundary
        // means moving its label too.
        draw.add(new drawing.TextLabel(110.5f + 100, 500-22.5f, rc, 25));
        final String lc = TheApp.loadString(R.string.NoteTrLineRegLC);
        draw.add(new drawing.TextLabel(110.5f + 236, 500-22.5f, lc, 25));
        final String skin = TheApp.loadString(R.string.NoteTrLineRegSkin);
        draw.add(new drawing.TextLabel(110.5f + 338, 500-22.5f, skin, 25));
        final String dielectric = TheApp.loadString(R.string.NoteTrLineRegDielectric);
        draw.add(new drawing.TextLabel(559, 500-22.5f, dielectric, 25));

        final String legend1 = TheApp.loadString(R.string.NoteTrLineRegLegend);
        // Placed at y 0, below the frequency labels at y 25.
        draw.add(new drawing.TextLabel(255 + 100, 0, legend1, 2));

        return draw;
    }
}
