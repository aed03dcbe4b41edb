/*
 * Shows a set of stability notes picked from a spinner. onCreateView builds a vertical layout with
 * the spinner on top and a placeholder view below it, then selects the entry named by the "sub"
 * argument. Each selection reaches onItemSelected, which builds either a SchematicView filled by
 * one of the static build methods or a PlotView of phase margin computed on the spot, and swaps it
 * in for the layout's last child. The spinner position is the shared index: it picks the key from
 * subKeys, the title from getTitles and the branch in onItemSelected, so those three orders must
 * stay aligned. getNoteKey and getSubNote read the spinner, so they need onCreateView to have run
 * first.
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
import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Dimension;
import drawing.Shape;
import drawing.Ellipse;
import drawing.Junction;
import drawing.RoundRect;
import drawing.TextLabel;
import drawing.Line;
import model.UnitFormatter;
import widgets.PlotView;
import widgets.SchematicView;

import java.util.ArrayList;

public final class StabilityNotesFragment extends NoteFragment implements AdapterView.OnItemSelectedListener
{
    /**
     * Note keys indexed by spinner position. Entry i must describe the same note as titles[i] and
     * case i in onItemSelected; for example, index 6 is "regulator", the feedback-injection
     * schematic.
     */
    private static final String subKeys[] = { "analysis", "analysis2", "square", "overshoot", "sine",
                                              "peaking", "regulator", "criterion" };

    /**
     * The vertical layout built in onCreateView. Its last child is the view on display below the
     * spinner, and each selection replaces it.
     */
    private LinearLayout container;

    /**
     * Loads the localized spinner titles on every call. The array size of 8 matches subKeys and
     * the eight cases of onItemSelected.
     */
    static String[] getTitles()
    {
        String titles[] = new String[8];
        titles[0] = TheApp.loadString(R.string.NoteStabilityCommon);
        titles[1] = TheApp.loadString(R.string.NoteStabilityAlternative);
        titles[2] = TheApp.loadString(R.string.NoteStabilityTransientSquare);
        titles[3] = TheApp.loadString(R.string.NotePhaseMarginOvershoot);
        titles[4] = TheApp.loadString(R.string.NoteStabilitySineWave);
        titles[5] = TheApp.loadString(R.string.NotePhaseMarginPeaking);
        titles[6] = TheApp.loadString(R.string.NoteStabilityRegulator);
        titles[7] = TheApp.loadString(R.string.NoteStabilityCriterion);
        return titles;
    }

    /**
     * Created in onCreateView and null before that, so getNoteKey and getSubNote must not run
     * earlier.
     */
    private Spinner spinner = null;

    @Override
    final String getNoteKey()
    {
        // The position indexes subKeys directly, so the adapter must list exactly the titles from
        // getTitles, in the same order.
        int index = spinner.getSelectedItemPosition();
        return subKeys[index];
    }

    @Override
    final String getSubNote()
    {
        // Returns the title text shown for the current entry rather than its key. The cast relies
        // on the adapter holding the Strings from getTitles.
        return (String)spinner.getSelectedItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Activity activity = getActivity();

        // The spinner and the layout are rebuilt on each call, and the spinner field is
        // overwritten.
        spinner = new Spinner(activity);
        String titles[] = getTitles();
        SafePositionAdapter adapter = new SafePositionAdapter(activity, titles);
        spinner.setAdapter(adapter);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and only as tall as the spinner
        // needs.
        layout.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
        // Empty placeholder, so that the first onItemSelected has a last child to remove; without
        // it the spinner itself would be removed.
        layout.addView(new View(activity));
        // Kept in the field because the parameter named container shadows it; that parameter is
        // the parent passed in by the framework, not this layout.
        this.container = layout;

        spinner.setOnItemSelectedListener(this);
        Bundle arguments = getArguments();
        // The arguments bundle must be present and carry the "sub" key. The key is mapped to a
        // spinner position through the adapter.
        String subKey = arguments.getString("sub");
        int idx = adapter.positionOf(subKey);
        // The spinner reports this selection to onItemSelected, which replaces the placeholder
        // with the chosen drawing.
        spinner.setSelection(idx);

        return layout;
    }

    /**
     * Op-amp circuit shown for the "analysis2" note. Coordinates are schematic units, and each
     * Junction marks a junction that sits on the wires above it.
     */
    private static ArrayList buildOpAmpCircuit()
    {
        ArrayList schematic = new ArrayList();
        schematic.add(new CompositeShape(200, -25, Shape.opAmp, "U1", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100));
        schematic.add(new CompositeShape(75, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        schematic.add(new CompositeShape(375, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        schematic.add(new CompositeShape(150, 75, Shape.inductorHorizontal, "L1", 20, -50, "1TH", 20, -75));
        schematic.add(new CompositeShape(375, -75, Shape.resistorHorizontal, "R3", 0, 20, 0, -35));
        schematic.add(new CompositeShape(100, -50, Shape.capacitorHorizontal, "C1", 0, 30, "1TF", 0, -40));
        schematic.add(new CompositeShape(75, 100, Shape.capacitorHorizontal, "C2", -30, 10, "Cd+Ccm", -30, -40));
        schematic.add(new CompositeShape(300, 100, Shape.capacitorHorizontal, "C3", -30, 10, 0, -40));

        schematic.add(new CompositeShape(450, -100, Shape.capacitorVertical, "C4", 10, 0, 10, -40));
        schematic.add(new CompositeShape(50, 150, Shape.groundHorizontal));
        schematic.add(new CompositeShape(50, 100, Shape.groundHorizontal));
        schematic.add(new CompositeShape(150, -100, Shape.ground));
        schematic.add(new CompositeShape(450, -150, Shape.ground));

        schematic.add(new Line(new float[]{150, 150, 350}, new float[]{100, 150, 150}));
        schematic.add(new Line(new float[]{125, 275}, new float[]{100, 100}));
        schematic.add(new Line(new float[]{0, 75}, new float[]{-50, -50}));
        schematic.add(new Line(new float[]{350, 350}, new float[]{100, -75}));
        schematic.add(new Line(new float[]{450, 450, 525}, new float[]{150, -75, -75}));
        schematic.add(new Line(new float[]{150, 150, 525}, new float[]{150, 200, 200}));

        schematic.add(new Junction(150, 150));
        schematic.add(new Junction(150, 100));
        schematic.add(new Junction(150, -50));
        schematic.add(new Junction(350, -75));
        schematic.add(new Junction(450, -75));

        schematic.add(new TextLabel(0, -40, "Vin"));
        schematic.add(new TextLabel(475, 210, "Vout"));
        return schematic;
    }

    /**
     * Schematic for the "analysis" note (position 0): the op-amp with R1, R2, L1 and C1, and an
     * impedance Zload hanging from the Vout wire at y = 0 down to a ground at y = -100.
     */
    private static ArrayList buildZloadCircuit()
    {
        ArrayList schematic = new ArrayList();
        schematic.add(new CompositeShape(175, 50, Shape.opAmp, "U1", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100));
        schematic.add(new CompositeShape(50, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        schematic.add(new CompositeShape(250, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        schematic.add(new CompositeShape(325, 125, Shape.inductorHorizontal, "L1", 20, -50, "1TH", 20, -75));
        schematic.add(new CompositeShape(325, -25, Shape.impedanceSymbol, "Zload", 20, -20, 20, -40));
        schematic.add(new CompositeShape(350, 150, Shape.capacitorHorizontal, "C1", 0, 30, "1TF", 0, -40));

        schematic.add(new CompositeShape(25, 150, Shape.ground));
        schematic.add(new CompositeShape(125, -25, Shape.ground));
        schematic.add(new CompositeShape(325, -100, Shape.ground));

        schematic.add(new Line(new float[]{125, 125, 225}, new float[]{25, 150, 150}));
        schematic.add(new Line(new float[]{400, 450}, new float[]{150, 150}));
        schematic.add(new Line(new float[]{325, 450}, new float[]{0, 0}));

        schematic.add(new Junction(125, 150));
        schematic.add(new Junction(325, 150));
        schematic.add(new Junction(325, 0));

        schematic.add(new TextLabel(400, 160, "Vin"));
        schematic.add(new TextLabel(400, 10, "Vout"));
        return schematic;
    }

    /**
     * Builds the "criterion" drawing in schematic units: a Bode plot in the band y ≥ 0 and a
     * Nyquist sketch in the box from x 50 to 350 and y -350 to -50.
     */
    private static ArrayList buildBodePlot()
    {
        ArrayList schematic = new ArrayList();
        // Sized for the sweep below: six decades (1 Hz up to, but not including, 1e6) times five
        // steps each gives exactly 30 points.
        float xp[] = new float[30];
        float yp[] = new float[30];
        float yn[] = new float[30];
        // x position of each point. It starts at the left axis end, 50, and steps 10 per point, so
        // the 30 points span 50 to 340, inside the 50 to 350 axis lines.
        float xHz = 50;
        float prevDegP = 0;
        int n = 0;
        // open-loop gain and phase, five points per decade
        for (double freq = 1.0; freq < 1e6; freq *= 10)
        {
            for (double mul = 0; mul < 1.0; mul += 0.2)
            {
                // mul takes 0, 0.2, 0.4, 0.6 and 0.8, so f walks 1, 1.58, 2.51, 3.98 and 6.31
                // times the decade start.
                double f = Math.pow(10, mul) * freq;
                double fSq = f * f;
                // Numerator and denominator each have a real part in powers of f² and an imaginary
                // part of f times a polynomial in f². The quotient is read only through abs() and
                // argDegrees().
                Complex Hf = new Complex(100001.0 - 2.5000285000000008e-05 * fSq, f * (2.5e-16 * fSq + 3.500036))
                        .divide((1.1275e-16 * fSq - 1.15586425e-06) * fSq + 2.05,
                                (0.0022287999999999995 - fSq * 1.1390363750000002e-10) * f);
                xp[n] = xHz;
                // Magnitude is drawn at 40 units per decade of gain, which is twice the dB value.
                // So |H| = 1 lands on the y = 0 axis labeled 0 dB, and |H| = 10 (20 dB) lands at y
                // = 40.
                yp[n] = (float)(Math.log10(Hf.abs()) * 40);
                float degP = (float)Hf.argDegrees();
                // Unwraps the phase. A jump of more than 90 degrees from the previous point is
                // treated as a wrap, and 360 is subtracted to keep the curve continuous; for
                // example, -170 followed by a raw +175 becomes -185.
                if (Math.abs(degP - prevDegP) > 90)
                    degP -= 360;
                prevDegP = degP;
                // Offset by 180, so -180 degrees sits on the y = 0 line labeled -180° and 0
                // degrees on the y = 180 line labeled 0°. The magnitude and phase curves therefore
                // share y = 0 as both 0 dB and -180°.
                yn[n] = prevDegP + 180;
                n++;
                xHz += 10;
            }
        }

        schematic.add(new Line(Shape.colorAxis, .1f, new float[]{50, 350}, new float[]{180, 180}));
        schematic.add(new Line(Shape.colorAxis, .1f, new float[]{50, 350}, new float[]{0, 0}));
        schematic.add(new Line(-8355585, xp, yp));
        schematic.add(new Line(-16728064, xp, yn));
        schematic.add(new TextLabel(40, 0, UnitFormatter.formatDb(0), 9));
        schematic.add(new TextLabel(360, 180, UnitFormatter.formatDegrees(0), 8));
        schematic.add(new TextLabel(360, 0, UnitFormatter.formatDegrees(-180), 8));
        schematic.add(new ArrowedLine(Shape.colorAccent, new float[]{320, 320}, new float[]{0, 45}).withArrows(3,3));
        schematic.add(new TextLabel(330, 15, TheApp.loadString(R.string.NoteTxtPhaseMargin)));
        schematic.add(new TextLabel(60, 75, TheApp.loadString(R.string.NoteTxtBodePlot)));

        /* Nyquist plot */
        schematic.add(new Line(Shape.colorAxis, new float[]{50, 50, 350, 350, 50}, new float[]{-350, -50, -50, -350, -350}));
        // The two cross lines meet at (200, -200), the origin of the Nyquist sketch; the points
        // below are placed relative to it.
        schematic.add(new Line(Shape.colorAxis, .1f, new float[]{200, 200}, new float[]{-350, -50}));
        schematic.add(new Line(Shape.colorAxis, .1f, new float[]{50, 350}, new float[]{-200, -200}));
        // Marks -1 + 0j, 50 units left of the origin, which sets the sketch scale at 50 units per
        // unit of the real axis.
        schematic.add(new Ellipse(150, -200, 7, Shape.colorHighlight));
        schematic.add(new TextLabel(210, -60, "Im", 4));
        schematic.add(new TextLabel(340, -190, "Re", 1));
        schematic.add(new TextLabel(150, -190, "\u22121 + 0j", 2));
        schematic.add(new TextLabel(150, -270, "\u0394M > 0.5", 2));

        // Hand-placed curve points relative to the origin. shift(200, -200) moves them so the
        // first point (0, 0) lands on the origin and the last point (150, 0) on the real axis at x
        // = 350.
        float xPmXonly[] =  { 0f, -12f, -25f, -35f, -50f, -70f, -85f, -95f, -104f, -115f, -125f, -135f, -140f,
                              -143f, -145f, -142f, -130f, -117f, -100f, -75f, -50f, -25f, 0f, 25f, 50f, 75f, 100f,
                              125f, 137f, 150f };
        float yPmXonly[] = { 0f, -14f, -23f, -28f, -30f, -26f, -18f, -5f, 6f, 10f, 8f, 0f, -10f, -20f, -35f, -50f,
                             -70f, -85f, -97f, -108f, -115f, -119f, -120f, -117f, -110f, -97f, -78f, -50f, -30f, 0f };
        Line gLmXonlyYp = new Line(-8355585, xPmXonly, yPmXonly);
        gLmXonlyYp.shift(200, -200);
        schematic.add(gLmXonlyYp);

        schematic.add(new Line(-8355585, new float[]{200, 180, 200}, new float[]{-325, -320, -315}));

        // Unit circle: radius 50 around the origin, matching the scale set by the -1 marker.
        Ellipse oneT = new Ellipse(200, -200, 50, 0, 360, Shape.colorAccent, .1f);
        schematic.add(oneT);
        // Circle of radius 25 around -1. On the 50-unit scale that is 0.5, the figure in the "ΔM >
        // 0.5" label.
        Ellipse alfaT = new Ellipse(150, -200, 25, 0, 360, Shape.colorAccent, .1f);
        schematic.add(alfaT);
        schematic.add(new ArrowedLine(Shape.colorAccent, new float[]{150, 150}, new float[]{-200, -230}).withArrows(0, 3));
        schematic.add(new TextLabel(60, -75, TheApp.loadString(R.string.NoteTxtNyquistPlot)));
        schematic.add(new TextLabel(60, -100, TheApp.loadString(R.string.NoteTxtNotToScale)));
        return schematic;
    }

    /**
     * Builds the "regulator" drawing: the regulator block with VIN, VOUT and FB pins, the
     * impedances Rfb1, Rfb2, Ri and Zload, and generator G with transformer T. Two accent paths
     * join points a and b to the second rounded box, touching its edge at y = 100.
     */
    private static ArrayList buildFeedbackCircuit()
    {
        ArrayList schematic = new ArrayList();
        schematic.add(new Line(Shape.colorOutline, new float[]{50, 100}, new float[]{150, 150}));
        schematic.add(new Line(Shape.colorOutline, new float[]{200, 250}, new float[]{300, 300}));
        schematic.add(new Line(Shape.colorOutline, new float[]{200, 250}, new float[]{100, 100}));
        schematic.add(new RoundRect(Shape.colorLine, Shape.colorDanger, 3, 100, 75, 200, 325));
        schematic.add(new TextLabel(110, 150, "VIN", 8));
        schematic.add(new TextLabel(190, 300, "VOUT", 9));
        schematic.add(new TextLabel(190, 100, "FB", 9));
        schematic.add(new RoundRect(Shape.colorLine, Shape.colorDanger, 3, 350, 25, 500, 100));
        schematic.add(new Ellipse( 418, 50, 7, 15, 180, 180, Shape.colorMuted, 3));
        schematic.add(new Ellipse( 432, 50, 7, 15, 180, -180, Shape.colorMuted, 3));
        schematic.add(new Ellipse( 418, 75, 7, 15, 180, 180, Shape.colorMuted, 3));
        schematic.add(new Ellipse( 432, 75, 7, 15, 180, -180, Shape.colorMuted, 3));
        schematic.add(new Line(Shape.colorMuted, new float[]{375, 375, 400}, new float[]{100, 75, 75}));
        schematic.add(new Line(Shape.colorMuted, new float[]{450, 475, 475}, new float[]{50, 50, 100}));

        schematic.add(new CompositeShape(250, 175, Shape.impedanceSymbol, "Rfb1", 20, -20, 20, -40));
        schematic.add(new CompositeShape(250, 75, Shape.impedanceSymbol, "Rfb2", 20, -20, 20, -40));
        schematic.add(new CompositeShape(250, 275, Shape.impedanceSymbol, "Ri", 20, -20, 20, -40));
        schematic.add(new CompositeShape(575, 275, Shape.impedanceSymbol, "Zload", 20, -20, 20, -40));
        schematic.add(new CompositeShape(350, 300, Shape.transformer, "T", 20, -135, 0, -125));
        schematic.add(new CompositeShape(475, 250, Shape.voltageSource, "G", 10, 30, 10, -125));

        schematic.add(new CompositeShape(250, 0, Shape.chassisGround));
        schematic.add(new CompositeShape(475, 200, Shape.chassisGround));
        schematic.add(new CompositeShape(575, 200, Shape.chassisGround));
        schematic.add(new Line(new float[]{25, 50}, new float[]{150, 150}));
        schematic.add(new Line(new float[]{325, 250, 250, 575, 575}, new float[]{300, 300, 350, 350, 300}));
        schematic.add(new Line(new float[]{425, 475}, new float[]{200, 200}));
        schematic.add(new Line(new float[]{425, 475}, new float[]{300, 300}));
        schematic.add(new Line(new float[]{250, 325}, new float[]{200, 200}));

        schematic.add(new ArrowedLine(Shape.colorAccent, new float[]{325, 325, 375, 375}, new float[]{200, 150, 150, 100}).withArrows(3, 0));
        schematic.add(new ArrowedLine(Shape.colorAccent, new float[]{475, 475, 550, 550}, new float[]{100, 150, 150, 350}).withArrows(0, 3));

        schematic.add(new Junction(250, 100));
        schematic.add(new Junction(250, 200));
        schematic.add(new Junction(250, 300));
        schematic.add(new Junction(475, 200));
        // Thin frame around x 225 to 440 and y 185 to 360. The NoteSchInjection caption sits just
        // past its y = 360 edge.
        schematic.add(new Line(Shape.colorFrame, .1f, new float[]{225, 225, 440, 440, 225}, new float[]{185, 360, 360, 185, 185}));
        schematic.add(new TextLabel(225, 370, TheApp.loadString(R.string.NoteSchInjection)));
        schematic.add(new TextLabel(100, 400, "(Rfb1 + Rfb2) >> Ri \u2248 50\u2026100\u03A9 >> (Zo || Rload)"));
        schematic.add(new TextLabel(350, 310, "10\u2026100 " + TheApp.loadString(R.string.LblFm) + TheApp.loadString(R.string.LblVp), 2));
        schematic.add(new TextLabel(175, 335, "Zo"));
        schematic.add(new TextLabel(335, 160, "a"));
        schematic.add(new TextLabel(525, 160, "b"));
        schematic.add(new TextLabel(425, 0, TheApp.loadString(R.string.NoteSchOscOrNetAnalyzer), 2));
        schematic.add(new TextLabel(425, -25, TheApp.loadString(R.string.NoteSchLPFs), 2));
        schematic.add(new TextLabel(425, -50, "T(s) = Vb(s)/Va(s), Zb(s) << Za(s)", 2));
        return schematic;
    }

    /**
     * Builds the "sine" drawing: the op-amp stage with Voffset stacked on the sine source Vin,
     * plus a waveform sketch. Three half-ellipses with alternating sweep sign form humps around
     * the Voffset line at y = -100, under a 50 mVpp dimension from y -125 to -75.
     */
    private static ArrayList buildOffsetCircuit()
    {
        ArrayList schematic = new ArrayList();
        schematic.add(new CompositeShape(175, 125, Shape.opAmp, "U1", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100));
        schematic.add(new CompositeShape(50, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        schematic.add(new CompositeShape(250, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        schematic.add(new CompositeShape(100, 25, Shape.dcSource, "Voffset", -100, 0, 30, 0));
        schematic.add(new CompositeShape(100, -50, Shape.voltageSource, "Vin", -75, 0, 30, 0));
        schematic.add(new CompositeShape(25, 150, Shape.ground));
        schematic.add(new CompositeShape(100, -100, Shape.ground));
        schematic.add(new Line(new float[]{125, 125, 225}, new float[]{100, 150, 150}));
        schematic.add(new Line(new float[]{325, 325, 400}, new float[]{75, 150, 150}));
        schematic.add(new Line(new float[]{100, 125}, new float[]{50, 50}));
        schematic.add(new Junction(126, 150));
        schematic.add(new Junction(325, 150));
        schematic.add(new ArrowedLine(Shape.colorAxis, 3, new float[]{200, 200, 400}, new float[]{-25, -150, -150}).withArrows(2, 2));
        schematic.add(new Ellipse(215, -100, 15, 25, 180, 180, Shape.colorHighlight, 3));
        schematic.add(new Ellipse(245, -100, 15, 25, 180, -180, Shape.colorHighlight, 3));
        schematic.add(new Ellipse(275, -100, 15, 25, 180, 180, Shape.colorHighlight, 3));
        schematic.add(new Line(Shape.colorAxis, .1f, new float[]{200, 310}, new float[]{-100, -100}));
        schematic.add(new Dimension(null, 3, "50 mVpp", -125, -75, 250, 325));
        schematic.add(new TextLabel(330, 160, "Vout"));
        schematic.add(new TextLabel(175, -15, "Volts"));
        schematic.add(new TextLabel(190, -100, "Voffset", 9));
        schematic.add(new TextLabel(300, -65, "Vout"));
        return schematic;
    }

    /**
     * Same layout as buildOffsetCircuit, except that Vin is a square source. The waveform is a
     * polyline toggling between y = -125 and -75 every 25 units of x, which is 25 either side of
     * the Voffset line and the same 50 units the 50 mVpp dimension spans.
     */
    private static ArrayList buildOffsetSweepCircuit()
    {
        ArrayList schematic = new ArrayList();
        schematic.add(new CompositeShape(175, 125, Shape.opAmp, "U1", 40, -10, TheApp.loadString(R.string.LblOA), 40, -100));
        schematic.add(new CompositeShape(50, 150, Shape.resistorHorizontal, "R1", 0, 20, 0, -35));
        schematic.add(new CompositeShape(250, 150, Shape.resistorHorizontal, "R2", 0, 20, 0, -35));
        schematic.add(new CompositeShape(100, 25, Shape.dcSource, "Voffset", -100, 0, 30, 0));
        schematic.add(new CompositeShape(100, -50, Shape.squareSource, "Vin", -75, 0, 30, 0));
        schematic.add(new CompositeShape(25, 150, Shape.ground));
        schematic.add(new CompositeShape(100, -100, Shape.ground));
        schematic.add(new Line(new float[]{125, 125, 225}, new float[]{100, 150, 150}));
        schematic.add(new Line(new float[]{325, 325, 400}, new float[]{75, 150, 150}));
        schematic.add(new Line(new float[]{100, 125}, new float[]{50, 50}));
        schematic.add(new Junction(126, 150));
        schematic.add(new Junction(325, 150));
        schematic.add(new ArrowedLine(Shape.colorAxis, 3, new float[]{200, 200, 400}, new float[]{-25, -150, -150}).withArrows(2, 2));
        schematic.add(new Line(Shape.colorHighlight, 3, new float[]{200, 225, 225, 250, 250, 275, 275, 300, 300}, new float[]{-125, -125, -75, -75, -125, -125, -75, -75, -125}));
        schematic.add(new Line(Shape.colorAxis, .1f, new float[]{200, 310}, new float[]{-100, -100}));
        schematic.add(new Dimension(null, 3, "50 mVpp", -125, -75, 300, 325));
        schematic.add(new TextLabel(330, 160, "Vout"));
        schematic.add(new TextLabel(175, -15, "Volts"));
        schematic.add(new TextLabel(190, -100, "Voffset", 9));
        schematic.add(new TextLabel(300, -65, "Vout"));
        return schematic;
    }

    /**
     * Builds a new view for the picked position on every call, with nothing cached, and puts it in
     * place of the layout's last child. Case numbers follow subKeys, so case 0 is "analysis" and
     * case 7 is "criterion".
     */
    @Override
    public final void onItemSelected(AdapterView<?> av, View view, int position, long id)
    {
        View plot;
        switch (position)
        {
        case 0:
            SchematicView zloadSchematicView = new SchematicView(av.getContext(), null, false);
            zloadSchematicView.setSchematic(buildZloadCircuit());
            plot = zloadSchematicView;
            break;
        case 1:
            SchematicView opAmpSvgView = new SchematicView(av.getContext(), null, false);
            opAmpSvgView.setSchematic(buildOpAmpCircuit());
            plot = opAmpSvgView;
            break;
        case 2:
            SchematicView offsetSweepSchematicView = new SchematicView(av.getContext(), null, false);
            offsetSweepSchematicView.setSchematic(buildOffsetSweepCircuit());
            plot = offsetSweepSchematicView;
            break;
        case 3:
            // Phase margin against step overshoot for a second-order loop: x is overshoot in
            // percent, y is the margin in degrees.
            PlotView pmVsz = new PlotView(av.getContext());
            ArrayList pmVszSteps = new ArrayList();
            pmVszSteps.add(new PlotView.Sample(0, new double[]{90}));
            // Overshoot fraction z runs from 0.005 to 1.0 in steps of 0.005, about 200 samples
            // after the one at 0.
            for (double z = 0.005; z <= 1.0; z += 0.005)
            {
                double lnZ = Math.log(z);
                // Damping ratio from overshoot: ζ = -ln z / √(ln²z + π²). For z = 0.5, ln z ≈
                // -0.693 and ζ ≈ 0.693 / 3.217 ≈ 0.215; z = 1 gives ζ = 0.
                double alfa = -lnZ/Math.sqrt(lnZ*lnZ + Math.PI*Math.PI);
                // Phase margin from damping: atan(2ζ / √(√(4ζ⁴ + 1) - 2ζ²)). The code writes 2ζ²
                // as alfa*2*alfa and 4ζ⁴ as the product of two such terms. ζ ≈ 0.215 gives about
                // 24°, and ζ = 0 gives 0°.
                double pm = Math.atan(2*alfa/Math.sqrt(-alfa*2*alfa + Math.sqrt(alfa*2*alfa*alfa*2*alfa + 1)));
                pmVszSteps.add(new PlotView.Sample(z*100, new double[]{Math.toDegrees(pm)}));
            }
            pmVsz.setData(pmVszSteps, 1, 0,
                          null, 0, UnitFormatter::formatPercentPlain, UnitFormatter::formatDegrees);
            plot = pmVsz;
            break;
        case 4:
            SchematicView offsetSchematicView = new SchematicView(av.getContext(), null, false);
            offsetSchematicView.setSchematic(buildOffsetCircuit());
            plot = offsetSchematicView;
            break;
        case 5:
            // Phase margin against closed-loop peaking: x is peaking in dB, y is the margin in
            // degrees, using the same damping-to-margin formula as the overshoot case.
            PlotView pmVswr = new PlotView(av.getContext());
            ArrayList pmVswrSteps = new ArrayList();
            pmVswrSteps.add(new PlotView.Sample(0, new double[]{90}));
            for (double S = 0.005; S <= 20.0; S += 0.005)
            {
                // rho is the peaking as a voltage ratio. The next line needs rho ≥ 1, because rho²
                // - 1 goes under a square root.
                double rho = UnitFormatter.dbVoltageRatio(S);
                // Inverts the resonant peak rho = 1/(2ζ√(1 - ζ²)) to ζ² = 0.5 - √(rho² - 1)/(2
                // rho). For rho = 2, √3/4 ≈ 0.433 and ζ ≈ √0.067 ≈ 0.259, which the next line
                // turns into about 29°.
                double zeta = Math.sqrt(0.5 - Math.sqrt(rho*rho-1)/rho/2);
                double pm = Math.atan(2*zeta/Math.sqrt(-zeta*2*zeta + Math.sqrt(zeta*2*zeta*zeta*2*zeta + 1)));
                pmVswrSteps.add(new PlotView.Sample(S, new double[]{Math.toDegrees(pm)}));
            }
            pmVswr.setData(pmVswrSteps, 1, 0,
                           null, 0, UnitFormatter::formatDb, UnitFormatter::formatDegrees);
            plot = pmVswr;
            break;
        case 6:
            SchematicView feedbackSchematicView = new SchematicView(av.getContext(), null, false);
            feedbackSchematicView.setSchematic(buildFeedbackCircuit());
            plot = feedbackSchematicView;
            break;
        case 7:
        // Position 7 and any unexpected position share the Bode/Nyquist branch, so plot is
        // assigned on every path.
        default:
            SchematicView bodeDiagramView = new SchematicView(av.getContext(), null, false);
            ArrayList schematic = buildBodePlot();
            bodeDiagramView.setSchematic(schematic);
            plot = bodeDiagramView;
            break;
        }
        // Removes whatever sits below the spinner: the placeholder on the first call, and the
        // previous drawing after that.
        container.removeViewAt(container.getChildCount() - 1);
        // Width MATCH_PARENT, height 0 with weight 1, so the drawing takes all the vertical space
        // left under the spinner.
        container.addView(plot, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Leaves the current drawing in place when the selection is cleared.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent)
    {
    }
}
