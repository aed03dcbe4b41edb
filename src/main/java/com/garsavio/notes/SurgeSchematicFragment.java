/*
 * Shows a spinner of five surge test types above a SchematicView, and on each selection replaces
 * the view's content with a newly built list of drawing shapes for that type. For ESD, EFT and
 * lightning, the list holds a Table of test levels, L-shaped arrowed axes, and one or two sampled
 * Heidler pulse curves. The "auto" entry draws a labelled polyline trace, and the vehicle wiring
 * entry draws a small R, L, C circuit. Spinner position is the shared key: getSurgeTypeNames,
 * surgeKeys and the switch in onItemSelected must list the types in the same order. Both views
 * exist only after onCreateView, which also selects the entry named by the "sub" argument.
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

import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Dimension;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.Table;
import drawing.TextLabel;
import model.UnitFormatter;
import widgets.SchematicView;

import java.util.ArrayList;

/**
 * Acts as its own spinner listener, so the current spinner selection decides both the schematic on
 * screen and the key and sub-note the fragment reports.
 */
public class SurgeSchematicFragment extends NoteFragment implements AdapterView.OnItemSelectedListener
{
    /**
     * Indexed by spinner position. Entry i must describe the same type as items[i] in
     * getSurgeTypeNames and case i in onItemSelected; for example, position 2 gives "lightning"
     * and buildLightningSchematic.
     */
    private static final String[] surgeKeys = new String[]{"esd", "eft", "lightning", "auto", "vehicle_wiring"};
    /**
     * Both views are created in onCreateView and stay null before it, so getSubNote and getNoteKey
     * must not run earlier.
     */
    private SchematicView schematicView = null;
    private Spinner spinner = null;

    /**
     * Appends four shapes to shapes, all offset by (x0, y0): a 200-point curve, a duration
     * dimension and two horizontal reference lines. Each point is v0 times (t/tp)^nn/(1+(t/tp)^nn)
     * times exp(-t/tau2), divided by expNorm. The rising fraction climbs from 0 towards 1 while
     * the exponential decays, which gives a fast rise and a slow tail.
     */
    private static void addLightningVoltageWaveform(final ArrayList shapes, final float x0, final float y0)
    {
        // The total time plotted is n times dt, and dt is fixed below, so changing n alone would
        // stretch or shrink the curve's width.
        final int n = 200;
        final float[] xPlot = new float[n];
        final float[] yPlot = new float[n];
        final double nn = 2.741;
        final double tau2 = 4.296e-6;
        final double tp = 4.752e-5;
        final double v0 = 0.939;
        // peak normalisation of the Heidler function
        final double expNorm = Math.exp(Math.pow(0.24779747474747477, 0.36483035388544327) * -tp / tau2);
        // At t = 0, pow(0, nn) is 0, so the first point sits exactly on the baseline y0. The
        // divisor is never zero because expNorm is positive and p + 1 is at least 1.
        double t = 0.0;
        // 199 steps of this size span 6e-5 s. At the x scale of 8e6 units per second, the last
        // point lands at x0 + 480, the same length as xOffset = 48 × 10.
        final double dt = 3.0150753768844224e-07;
        for (int i = 0; i < n; i++) {
            xPlot[i] = x0 + (float)(8e6 * t);
            final double p = Math.pow(t / tp, nn);
            final double v = v0 * p * Math.exp(-t / tau2) / (expNorm * (p + 1.0));
            // A value of 1 plots 100 units above y0, where the upper reference line is drawn; the
            // other line marks half height at y0 + 50.
            yPlot[i] = y0 + (float)v * 100.0F;
            t += dt;
        }

        final float xOffset = 48.0F * 10.0F;
        // The dimension's horizontal ends are 160 units apart, and at 8e6 units per second that is
        // 20 µs, the 2e-5 s printed in its label.
        final Dimension d1 = new Dimension("", 1, String.format("%s \u00b1%s",
                                                                UnitFormatter.formatSeconds(2e-5),
                                                                UnitFormatter.formatPercentPlain(20.0)),
                                           x0 + 32, x0 + 192, y0 + 35, y0 - 60);
        shapes.add(new Line(-16728064, xPlot, yPlot)); // the graph
        shapes.add(d1);
        shapes.add(new Line(Shape.colorFrame, 0.1f, new float[]{x0, x0 + xOffset}, new float[]{y0 + 50, y0 + 50}));
        shapes.add(new Line(Shape.colorFrame, 0.1f, new float[]{x0, x0 + xOffset}, new float[]{y0 + 100, y0 + 100}));
    }

    /**
     * Uses the same sampling scheme as addLightningVoltageWaveform, with nanosecond constants: a
     * single Heidler term, its duration dimension, and reference lines at 50 and 100 above y0.
     */
    private static void addEftWaveform(final ArrayList shapes, final float x0, final float y0)
    {
        final int n = 200;
        final float[] xPlot = new float[n];
        final float[] yPlot = new float[n];
        final double nn = 1.8;
        final double tau2 = 5.1e-8;
        final double tp = 3.5e-9;
        final double v0 = 0.92;
        // peak normalisation of the Heidler function
        final double expNorm = Math.exp(Math.pow(26.22857142857143, 0.5555555555555556) * -tp / tau2);
        double t = 0.0;
        // 199 steps of this size span 1.5e-7 s. At 3e9 units per second the curve ends at x0 +
        // 450, matching xOffset = 48 × 9.375.
        final double dt = 7.537688442211055e-10;
        for (int i = 0; i < n; i++) {
            xPlot[i] = x0 + (float)(3e9 * t);
            final double p = Math.pow(t / tp, nn);
            final double v = v0 * p * Math.exp(-t / tau2) / (expNorm * (p + 1.0));
            yPlot[i] = y0 + (float)v * 100.0F;
            t += dt;
        }

        final float xOffset = 48.0F * 9.375F;
        // The ends at x0 + 9 and x0 + 156 are 147 units apart, about 49 ns at 3e9 units per
        // second, close to the 5e-8 s in the label.
        final Dimension d1 = new Dimension("", 1, String.format("%s \u00b1%s",
                                                                UnitFormatter.formatSeconds(5e-8),
                                                                UnitFormatter.formatPercentPlain(30.0)),
                                           x0 + 9, x0 + 156, y0 + 50, y0 - 75);
        shapes.add(new Line(-8355585, xPlot, yPlot)); // the graph
        shapes.add(d1);
        shapes.add(new Line(Shape.colorFrame, 0.1f, new float[]{x0, x0 + xOffset}, new float[]{y0 + 50, y0 + 50}));
        shapes.add(new Line(Shape.colorFrame, 0.1f, new float[]{x0, x0 + xOffset}, new float[]{y0 + 100, y0 + 100}));
    }

    /**
     * Adds two Heidler terms, each with its own rise, decay, amplitude and normalisation: a fast
     * one (tp1, tau12) and a slower one (tp2, tau22). Their sum is plotted as one curve, followed
     * by the same dimension and reference lines as the single-term methods.
     */
    private static void addEsdWaveform(final ArrayList shapes, final float x0, final float y0)
    {
        final int n = 200;
        final float[] xPlot = new float[n];
        final float[] yPlot = new float[n];
        final double nn1 = 1.8;
        final double tau12 = 2e-9;
        final double tp1 = 1.1e-9;
        final double v01 = 16.6;

        final double nn2 = 1.8;
        final double tau22 = 3.7e-8;
        final double tp2 = 1.2e-8;
        final double v02 = 9.3;

        // peak normalisation of both Heidler terms
        final double expNorm1 = Math.exp(Math.pow(3.2727272727272734, 0.5555555555555556) * -tp1 / tau12);
        final double expNorm2 = Math.exp(Math.pow(5.55, 0.5555555555555556) * -tp2 / tau22);
        double t = 0.0;
        // 199 steps span 9e-8 s. At 6e9 units per second the curve ends at x0 + 540, the same as
        // xOffset = 48 × 11.25.
        final double dt = 4.5226130653266333e-10;
        for (int i = 0; i < n; i++) {
            xPlot[i] = x0 + (float)(6e9 * t);
            final double p1 = Math.pow(t / tp1, nn1);
            final double p2 = Math.pow(t / tp2, nn2);
            final double v1 = v01 * p1 * Math.exp(-t / tau12) / (expNorm1 * (p1 + 1.0));
            final double v2 = v02 * p2 * Math.exp(-t / tau22) / (expNorm2 * (p2 + 1.0));

            // Here the amplitudes v01 and v02 are 16.6 and 9.3 rather than values near 1, so the
            // sum is scaled by 6.75 instead of 100. A sum of about 14.8 reaches the upper
            // reference line at y0 + 100.
            yPlot[i] = y0 + (float)(v1 + v2) * 6.75F;
            t += dt;
        }

        final float xOffset = 48.0F * 11.25F;
        // The 180-unit span between x0 + 6 and x0 + 186 equals 30 ns at 6e9 units per second, the
        // 3e-8 s in the label.
        final Dimension d1 = new Dimension("", 1, String.format("%s \u00b1%s",
                                                                UnitFormatter.formatSeconds(3e-8),
                                                                UnitFormatter.formatPercentPlain(30.0)),
                                           x0 + 6, x0 + 186, y0 + 50, y0 - 75);
        shapes.add(new Line(-16728064, xPlot, yPlot)); // the graph
        shapes.add(d1);
        shapes.add(new Line(Shape.colorFrame, 0.1f, new float[]{x0, x0 + xOffset}, new float[]{y0 + 50, y0 + 50}));
        shapes.add(new Line(Shape.colorFrame, 0.1f, new float[]{x0, x0 + xOffset}, new float[]{y0 + 100, y0 + 100}));
    }

    /**
     * Uses the same time step and 8e6 scale as addLightningVoltageWaveform. Both curves therefore
     * share one time axis when drawn at the same origin, as buildLightningSchematic does.
     */
    private static void addLightningCurrentWaveform(final ArrayList shapes, final float x0, final float y0)
    {
        final int n = 200;
        final float[] xPlot = new float[n];
        final float[] yPlot = new float[n];
        final double nn = 1.852;
        final double tau2 = 6.5845e-5;
        final double tp = 3.56e-7;
        final double v0 = 0.94;
        // peak normalisation of the Heidler function
        final double expNorm = Math.exp(Math.pow(342.5419662921348, 0.5399568034557235) * -tp / tau2);
        double t = 0.0;
        final double dt = 3.0150753768844224e-07;
        for (int i = 0; i < n; i++) {
            xPlot[i] = x0 + (float)(8e6 * t);
            final double p = Math.pow(t / tp, nn);
            final double v = v0 * p * Math.exp(-t / tau2) / (expNorm * (p + 1.0));
            yPlot[i] = y0 + (float)v * 100.0F;
            t += dt;
        }

        final float xOffset = 48.0F * 10.0F;
        // From x0 + 4 to x0 + 400 is 396 units, about 49.5 µs at 8e6 units per second, matching
        // the 50e-6 s label.
        final Dimension d1 = new Dimension("", 1, String.format("%s \u00b1%s",
                                                                UnitFormatter.formatSeconds(50e-6),
                                                                UnitFormatter.formatPercentPlain(20.0)),
                                           x0 + 4, x0 + 400, y0 + 50, y0 - 100);
        shapes.add(new Line(-8355585, xPlot, yPlot)); // the graph
        shapes.add(d1);
        shapes.add(new Line(Shape.colorFrame, 0.1f, new float[]{x0, x0 + xOffset}, new float[]{y0 + 50, y0 + 50}));
        shapes.add(new Line(Shape.colorFrame, 0.1f, new float[]{x0, x0 + xOffset}, new float[]{y0 + 100, y0 + 100}));
    }

    /**
     * Builds the "auto" view from three parts: an arrowed line along y = 0 from x 50 to 925, one
     * long polyline with excursions above and below, and stacks of text placed beside those
     * excursions.
     */
    private static ArrayList buildAutoSchematic()
    {
        final ArrayList schematic = new ArrayList<>();

        schematic.add(new ArrowedLine(Shape.colorFrame, new float[]{50, 925}, new float[]{0, 0}).withArrows(0, 3));

        // The X and Y arrays pair up by index and must keep equal length (44 points each). Between
        // excursions the trace returns to y = 50, the height of the 14 V label, while y = 0
        // carries the 0 V label.
        schematic.add(new Line(Shape.colorGrid,
                                new float[]{50, 75, 75, 100, 115, 125, 125, 140, 165, 210, 270, 375,
                                            375, 380, 390, 400, 400, 407, 410, 417, 425, 460,
                                            460, 500, 500, 550, 550, 565, 585, 605, 625, 650,
                                            700, 700, 750, 750, 800, 800, 810, 820, 835, 855, 875, 925},
                                new float[]{50, 50, 20, 20, 50, 50, 310, 200, 130, 80, 60, 50,
                                            357, 125, 75, 50, -535, -50, 0, 30, 50, 50,
                                            -50, -50, 50, 50, 179, 125, 87, 67, 55, 50,
                                            50, 86, 86, 50, 50, -357, -150, -75, -15, 30, 50, 50}));

        schematic.add(new TextLabel(0, 0, UnitFormatter.formatVolt(0)));
        schematic.add(new TextLabel(0, 50, UnitFormatter.formatVolt(14)));
        // Each group below stacks three string resources 25 units apart, top line first, at the x
        // of the excursion it describes.
        schematic.add(new TextLabel(10, 75, TheApp.loadString(R.string.NoteSchAutoN)));
        schematic.add(new TextLabel(75, -25, TheApp.loadString(R.string.NoteSchAutoP41)));
        schematic.add(new TextLabel(75, -50, TheApp.loadString(R.string.NoteSchAutoP42)));
        schematic.add(new TextLabel(75, -75, TheApp.loadString(R.string.NoteSchAutoP43)));

        schematic.add(new TextLabel(125, 375, TheApp.loadString(R.string.NoteSchAutoP51), 2));
        schematic.add(new TextLabel(125, 350, TheApp.loadString(R.string.NoteSchAutoP52), 2));
        schematic.add(new TextLabel(125, 325, TheApp.loadString(R.string.NoteSchAutoP53), 2));

        schematic.add(new TextLabel(375, 425, TheApp.loadString(R.string.NoteSchAutoP31), 2));
        schematic.add(new TextLabel(375, 400, TheApp.loadString(R.string.NoteSchAutoP32), 2));
        schematic.add(new TextLabel(375, 375, TheApp.loadString(R.string.NoteSchAutoP33), 2));

        schematic.add(new TextLabel(450, -75, TheApp.loadString(R.string.NoteSchAutoR11)));
        schematic.add(new TextLabel(450, -100, TheApp.loadString(R.string.NoteSchAutoR12)));
        schematic.add(new TextLabel(450, -125, TheApp.loadString(R.string.NoteSchAutoR13)));

        schematic.add(new TextLabel(550, 240, TheApp.loadString(R.string.NoteSchAutoP21), 2));
        schematic.add(new TextLabel(550, 215, TheApp.loadString(R.string.NoteSchAutoP22), 2));
        schematic.add(new TextLabel(550, 190, TheApp.loadString(R.string.NoteSchAutoP23), 2));

        schematic.add(new TextLabel(725, 150, TheApp.loadString(R.string.NoteSchAutoJ11), 2));
        schematic.add(new TextLabel(725, 125, TheApp.loadString(R.string.NoteSchAutoJ12), 2));
        schematic.add(new TextLabel(725, 100, TheApp.loadString(R.string.NoteSchAutoJ13), 2));

        schematic.add(new TextLabel(800, -390, TheApp.loadString(R.string.NoteSchAutoP11), 2));
        schematic.add(new TextLabel(800, -415, TheApp.loadString(R.string.NoteSchAutoP12), 2));
        schematic.add(new TextLabel(800, -440, TheApp.loadString(R.string.NoteSchAutoP13), 2));

        return schematic;
    }

    /**
     * Builds the EFT view from a level table, axes, the EFT curve with its legend swatch, and two
     * timing text lines above the table.
     */
    private static ArrayList buildEftSchematic()
    {
        final ArrayList schematic = new ArrayList<>();

        // Cells are filled row by row; null marks a cell that a span covers or that stays empty.
        // Every row has five entries, which matches the column range 0 to 4 used by the spans.
        Table.TableBuilder builder = new Table.TableBuilder(250, -100, 6, 3, 1);
        schematic.add(builder.addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtSurgeEFTAmpl), null, null, null})
                             .addRow(new String[]{null, TheApp.loadString(R.string.NoteTxtSurgeEFTPwrPort), null, TheApp.loadString(R.string.NoteTxtSurgeEFTIO), null})
                             .addRow(new String[]{TheApp.loadString(R.string.NoteTxtSurgeLevel),
                                                  TheApp.loadString(R.string.NoteTxtSurgeEFTVcc), TheApp.loadString(R.string.NoteTxtSurgeEFTIsc),
                                                  TheApp.loadString(R.string.NoteTxtSurgeEFTVcc), TheApp.loadString(R.string.NoteTxtSurgeEFTIsc)})
                             .addSpan(1, 0, 4, 0)  // amplitude header spans columns 1 to 4 @ row 0
                             .addSpan(1, 1, 2, 1)  // power port header spans columns 1 to 2 @ row 1
                             .addSpan(3, 1, 4, 1)  // I/O port header spans columns 3 to 4 @ row 1
                             .addRow(new String[]{"1", "0.5", "10", "0.25", "5"})
                             .addRow(new String[]{"2", "1",   "20", "0.5",  "10"})
                             .addRow(new String[]{"3", "2",   "40", "1",    "20"})
                             .addRow(new String[]{"4", "4",   "80", "2",    "40"})
                             .build());

        // The axes run from (0, 125) down to the origin and right to x = 500, enough room for the
        // 450-unit curve drawn at origin (0, 0).
        schematic.add(new ArrowedLine(Shape.colorBackground, new float[]{0, 0, 500}, new float[]{125, 0, 0}).withArrows(3, 3));
        addEftWaveform(schematic, 0, 0); // x0, y0 of waveform
        // The short swatch at y = 115 uses the same colour value as the EFT curve, so it acts as
        // that curve's legend entry beside the label at x = 50.
        schematic.add(new Line(-8355585, new float[]{25, 45}, new float[]{115, 115}));
        schematic.add(new TextLabel(50, 110, TheApp.loadString(R.string.NoteTxtSurgeEFTVolt)));

        // Each line shows a duration over a period at a frequency. Both work out to 75 pulses per
        // duration: 0.015 s × 5 kHz = 75 and 0.00075 s × 100 kHz = 75.
        schematic.add(new TextLabel(200, -25, String.format("%s / %s @ %s",
                                                            UnitFormatter.formatSeconds(0.015),
                                                            UnitFormatter.formatSeconds(0.3),
                                                            UnitFormatter.formatHertz(5000.0))));
        schematic.add(new TextLabel(200, -50, String.format("%s / %s @ %s",
                                                            UnitFormatter.formatSeconds(0.00075),
                                                            UnitFormatter.formatSeconds(0.3),
                                                            UnitFormatter.formatHertz(100000.0))));

        return schematic;
    }

    /**
     * Builds the ESD view in the same pattern: a two-part level table, axes 600 units wide for the
     * 540-unit curve, and one legend swatch.
     */
    private static ArrayList buildEsdSchematic()
    {
        final ArrayList schematic = new ArrayList<>();

        // Row 0 has only two titles, at columns 0 and 3, and the spans below widen them. The data
        // rows give level and voltage for both halves, plus a third column for the first half
        // only.
        Table.TableBuilder builder = new Table.TableBuilder(300, -100, 6, 2, 0);
        schematic.add(builder.addRow(new String[]{TheApp.loadString(R.string.NoteTxtSurgeESDCnt), null, null, TheApp.loadString(R.string.NoteTxtSurgeESDAir), null})
                             .addRow(new String[]{TheApp.loadString(R.string.NoteTxtSurgeLevel), TheApp.loadString(R.string.NoteTxtSurgeESDVlt), TheApp.loadString(R.string.NoteTxtSurgeESDPeak),
                                                  TheApp.loadString(R.string.NoteTxtSurgeLevel), TheApp.loadString(R.string.NoteTxtSurgeESDVlt)})
                             .addSpan(0, 0, 2, 0)  // title runs through 3 columns @ row 0
                             .addSpan(3, 0, 4, 0)  // title runs through 2 columns @ row 0
                             .addRow(new String[]{"1", "2", "7.5", "1", "2"})
                             .addRow(new String[]{"2", "4", "15",  "2", "4"})
                             .addRow(new String[]{"3", "6", "22.5","3", "8"})
                             .addRow(new String[]{"4", "8", "30",  "4", "15"})
                             .build());

        schematic.add(new ArrowedLine(Shape.colorBackground, new float[]{0, 0, 600}, new float[]{125, 0, 0}).withArrows(3, 3));
        addEsdWaveform(schematic, 0, 0); // x0, y0 of waveform
        schematic.add(new Line(-16728064, new float[]{25, 45}, new float[]{115, 115}));
        schematic.add(new TextLabel(50, 110, TheApp.loadString(R.string.NoteTxtSurgeESDCurr)));

        return schematic;
    }

    /**
     * Builds the lightning view: a table of currents per class and row, axes, and two curves drawn
     * at the same origin, each with a legend swatch.
     */
    private static ArrayList buildLightningSchematic()
    {
        final ArrayList schematic = new ArrayList<>();

        Table.TableBuilder builder = new Table.TableBuilder(250, -125, 6, 2, 1);
        // Each current is the column voltage divided by the number in the row label, rounded up at
        // the shown precision. For example, 25/42 ≈ 0.595 → 0.6, 4000/12 ≈ 333.3 → 334 and 500/2 =
        // 250.
        schematic.add(builder.addRow(new String[]{null, TheApp.formatString(R.string.NoteTxtSurgeClass1, "0"), TheApp.formatString(R.string.NoteTxtSurgeClass1, "1"),
                                                  TheApp.formatString(R.string.NoteTxtSurgeClass1, "2"), TheApp.formatString(R.string.NoteTxtSurgeClass1, "3"),
                                                  TheApp.formatString(R.string.NoteTxtSurgeClass1, "4")})
                             .addRow(new String[]{null, UnitFormatter.formatVolt(25), UnitFormatter.formatVolt(500), UnitFormatter.formatVolt(1000), UnitFormatter.formatVolt(2000), UnitFormatter.formatVolt(4000)})
                             .addRow(new String[]{TheApp.formatString(R.string.NoteTxtSurgeR1, "42"), UnitFormatter.formatAmpere(0.6), UnitFormatter.formatAmpere(12), UnitFormatter.formatAmpere(24),
                                                  UnitFormatter.formatAmpere(48), UnitFormatter.formatAmpere(96)})
                             .addRow(new String[]{TheApp.formatString(R.string.NoteTxtSurgeR1, "12"), UnitFormatter.formatAmpere(2.1), UnitFormatter.formatAmpere(42), UnitFormatter.formatAmpere(84),
                                                  UnitFormatter.formatAmpere(167), UnitFormatter.formatAmpere(334)})
                             .addRow(new String[]{TheApp.formatString(R.string.NoteTxtSurgeR1, "2"), UnitFormatter.formatAmpere(12.5), UnitFormatter.formatAmpere(250), UnitFormatter.formatAmpere(500),
                                                  UnitFormatter.formatAmpere(1000), UnitFormatter.formatAmpere(2000)})
                             .build());

        // Both curves end at x = 480, which fits inside this 500-wide axis.
        schematic.add(new ArrowedLine(Shape.colorBackground, new float[]{0, 0, 500}, new float[]{125, 0, 0}).withArrows(3, 3));
        addLightningCurrentWaveform(schematic, 0, 0); // x0, y0 of waveform
        addLightningVoltageWaveform(schematic, 0, 0); // x0, y0 of waveform

        // The two legend swatches sit on y = 115, at x 25 to 45 and x 300 to 320, each followed by
        // its text label five units to the right.
        schematic.add(new Line(-8355585, new float[]{25, 45}, new float[]{115, 115}));
        schematic.add(new TextLabel(50, 110, TheApp.loadString(R.string.NoteTxtSurgeVolt)));

        schematic.add(new Line(-16728064, new float[]{300, 320}, new float[]{115, 115}));
        schematic.add(new TextLabel(325, 110, TheApp.loadString(R.string.NoteTxtSurgeCurr)));

        return schematic;
    }

    /**
     * Display names in spinner order. The array size and order must stay in step with surgeKeys
     * and the cases in onItemSelected, or the reported key and the drawn schematic will disagree
     * with the shown name.
     */
    static String[] getSurgeTypeNames()
    {
        final String[] items = new String[5];
        items[0] = TheApp.loadString(R.string.NoteSurgeESD);
        items[1] = TheApp.loadString(R.string.NoteSurgeEFT);
        items[2] = TheApp.loadString(R.string.NoteSurgeLightning);
        items[3] = TheApp.loadString(R.string.NoteSurgeAuto);
        items[4] = TheApp.loadString(R.string.NoteSurgeVehicleWiring);
        return items;
    }

    /**
     * Lays out R1 and L1 along y = 150 between a wire from x 0 to 50 and a wire from x 300 to 400.
     * C1 and R2 are stacked vertically at x = 300 above a ground symbol at y = -25, and junction
     * dots mark x 0, 300 and 400 on y = 150. R1's value text is prefixed with "<", so it reads as
     * an upper bound.
     */
    private static ArrayList buildVehicleWiringSchematic()
    {
        final ArrayList schematic = new ArrayList<>();

        schematic.add(new CompositeShape(75, 150, Shape.resistorHorizontal,
                                         "R1", 0, 20, "<" + UnitFormatter.formatResistanceNoUnit(5e-3), 0, -35));
        schematic.add(new CompositeShape(300, 50, Shape.resistorVertical,
                                         "R2", 20, -30, UnitFormatter.formatResistanceNoUnit(50), 20, -50));
        schematic.add(new CompositeShape(175, 150, Shape.inductorHorizontal,
                                         "L1", 0, 20, UnitFormatter.formatHenryNoSpace(5e-6), 0, -30));
        schematic.add(new CompositeShape(300, 125, Shape.capacitorVertical,
                                         "C1", 10, 0, UnitFormatter.formatFaradNoSpace(1e-7), 10, -40));
        schematic.add(new CompositeShape(300, -25, Shape.ground));
        schematic.add(new Line(new float[]{0, 50}, new float[]{150, 150}));
        schematic.add(new Line(new float[]{300, 400}, new float[]{150, 150}));
        schematic.add(new Junction(0, 150));
        schematic.add(new Junction(300, 150));
        schematic.add(new Junction(400, 150));

        return schematic;
    }

    /**
     * Returns the display text of the current spinner entry, which comes from getSurgeTypeNames
     * through the adapter.
     */
    @Override
    final String getSubNote()
    {
        return (String)spinner.getSelectedItem();
    }

    /**
     * Maps the spinner position to its key, which relies on surgeKeys following the adapter's
     * order.
     */
    @Override
    final String getNoteKey()
    {
        return surgeKeys[spinner.getSelectedItemPosition()];
    }

    /**
     * Builds the view tree in code: a vertical LinearLayout holds the spinner at its natural
     * height and the SchematicView below it.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final Activity activity = getActivity();
        spinner = new Spinner(activity);
        SafePositionAdapter adapter = new SafePositionAdapter(activity, getSurgeTypeNames());
        spinner.setAdapter(adapter);

        // build SchematicView
        schematicView = new SchematicView(activity, null, true);

        // the whole fragment layout
        final LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final float orientationWeight = 1;
        // A height of 0 with weight 1 gives the schematic all the height the spinner does not use.
        linearLayout.addView(schematicView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, orientationWeight));

        // select the sub note passed in the arguments
        spinner.setOnItemSelectedListener(this);
        // The listener is registered before setSelection, so the selection reaches onItemSelected,
        // the only place a schematic is set. getArguments() must return a bundle, or this line
        // throws NullPointerException. How an absent or unknown "sub" maps to a position is
        // decided by positionOf.
        int currentPosition = adapter.positionOf(getArguments().getString("sub"));
        spinner.setSelection(currentPosition);

        return linearLayout;
    }

    /**
     * Builds a new shape list on every selection, so types never share a list. A position outside
     * 0 to 4 matches no case and leaves the current schematic in place.
     */
    @Override
    public final void onItemSelected(final AdapterView parent, final View view, final int i, final long id)
    {
        switch (i) {
        case 0:
            schematicView.setSchematic(buildEsdSchematic());
            break;
        case 1:
            schematicView.setSchematic(buildEftSchematic());
            break;
        case 2:
            schematicView.setSchematic(buildLightningSchematic());
            break;
        case 3:
            schematicView.setSchematic(buildAutoSchematic());
            break;
        case 4:
            schematicView.setSchematic(buildVehicleWiringSchematic());
            break;
        }
    }

    /**
     * Nothing to do here; the last schematic stays on screen.
     */
    @Override
    public final void onNothingSelected(AdapterView parent)
    {
    }
}
