/*
 * Draws a fixed distortion chart on a SchematicView, building every line and label when the view
 * is created rather than loading stored data. The plot box spans (100,50) to (500,350). The left
 * axis shows distortion in decades, the right axis shows the same levels in decibels, and the top
 * axis carries three decibel marks. There are five colored traces; four are a straight segment
 * joined to a Bezier bend, and one is straight only. The note has no selectable variant, so its
 * key and sub-note are both null.
 */
package com.garsavio.notes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.UnitFormatter;
import widgets.SchematicView;

import java.util.ArrayList;

public final class DistortionChartFragment extends NoteFragment
{
    /**
     * Turns three control values per axis into a bent trace. x and y go through bezierPoints
     * separately with the same n and the same number of values, so the two arrays stay matched
     * point for point, and they become one Line in the given color.
     */
    private static void addCurve(ArrayList handles, int color, int n, float[] vx, float[] vy)
    {
        handles.add(new Line(color, UnitFormatter.bezierPoints(n, vx), UnitFormatter.bezierPoints(n, vy)));
    }

    @Override final String getNoteKey()
    {
        return null;
    }

    @Override final String getSubNote()
    {
        return null;
    }

    /**
     * This method constructs a SchematicView whose content is generated in situ.
     */
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The chart adds 40 shapes, so the initial capacity of 64 avoids regrowth.
        ArrayList<Shape> handles = new ArrayList<>(64);      // All handles for direct drawing
        // Closed outline whose fifth point returns to (100,50). The loops below add x = 200, 300
        // and 400 and y = 100 to 300, so they skip the edges this outline already draws.
        handles.add(new Line(Shape.colorGrid, 0.1f,
                new float[] {100,100,500,500,100}, new float[] {50,350,350,50,50}));
        // Vertical grid
        for (float x = 200; x < 500; x += 100)
            handles.add(new Line(Shape.colorGrid, 0.1f, new float[] {x,x}, new float[] {50,350}));
        // Horizontal grid
        for (float y = 100; y < 350; y += 50)
            handles.add(new Line(Shape.colorGrid, 0.1f, new float[] {100,500}, new float[] {y,y}));
        // Left axis labels
        handles.add(new TextLabel(90,50, "0.0001 %",9));
        handles.add(new TextLabel(90,100, "0.001 %",9));
        handles.add(new TextLabel(90,150, "0.01 %",9));
        handles.add(new TextLabel(90,200, "0.1 %",9));
        handles.add(new TextLabel(90,250, "1 %",9));
        handles.add(new TextLabel(90,300, "10 %",9));
        handles.add(new TextLabel(90,350, "100 %",9));
        // Right axis labels
        handles.add(new TextLabel(510,50, UnitFormatter.formatDb(-120.0),8));
        handles.add(new TextLabel(510,100, UnitFormatter.formatDb(-100.0),8));
        handles.add(new TextLabel(510,150, UnitFormatter.formatDb(-80.0),8));
        handles.add(new TextLabel(510,200, UnitFormatter.formatDb(-60.0),8));
        handles.add(new TextLabel(510,250, UnitFormatter.formatDb(-40.0),8));
        handles.add(new TextLabel(510,300, UnitFormatter.formatDb(-20.0),8));
        handles.add(new TextLabel(510,350, UnitFormatter.formatDb(0.0),8));
        // Top axis labels
        handles.add(new TextLabel(100,25, UnitFormatter.formatDb(40.0),2));
        // The top scale runs from 40 dB at x = 100 to 0 dB at x = 500, which is 10 dB per 100
        // units.
        handles.add(new TextLabel(300,25, UnitFormatter.formatDb(20.0),2));
        handles.add(new TextLabel(500,25, UnitFormatter.formatDb(0.0),2));
        // Curves: straight part followed by a bent part
        handles.add(new Line(-65536, new float[] {100,500}, new float[] {245,290}));
        handles.add(new Line(-65281, new float[] {100,425}, new float[] {155,245}));
        addCurve(handles, -65281, 10, new float[] {425,465,500},
                new float[] {245,250,227.5f});
        handles.add(new Line(-12566273, new float[] {100,375}, new float[] {125,200}));
        addCurve(handles, -12566273, 10, new float[] {375,430,500},
                new float[] {200,215,145});
        handles.add(new Line(-16711936, new float[] {100,375}, new float[] {95,155}));
        addCurve(handles, -16711936, 10, new float[] {375,460,500},
                new float[] {155,162.5f,50});
        handles.add(new Line(-16711681, new float[] {110,350}, new float[] {50,115}));
        addCurve(handles, -16711681, 10, new float[] {350,425,460},
                new float[] {115,125,50});
        // Curve labels
        handles.add(new TextLabel(300,275, "2"));
        // Trace numbers at x = 300, from 2 at y = 275 to 6 at y = 110, each placed beside the
        // trace it names.
        handles.add(new TextLabel(300,225, "3"));
        handles.add(new TextLabel(300,190, "4"));
        handles.add(new TextLabel(300,150, "5"));
        handles.add(new TextLabel(300,110, "6"));
        SchematicView result = new SchematicView(getActivity(), null, false);
        result.setSchematic(handles);
        return result;
    }

}
