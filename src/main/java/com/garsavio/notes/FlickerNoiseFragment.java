/*
 * Draws a fixed chart as a list of shapes and returns it inside a SchematicView. The chart has a
 * 500 by 300 unit frame with grid lines and axis labels, and a thick noise curve made of two
 * straight segments joined by a curve. It also has marker circles, vertical markers at fL, fH and
 * a third frequency, and text labels that include the corner-frequency formula. Every coordinate
 * is a literal, so nothing depends on input or state, and getNoteKey and getSubNote both return
 * null.
 */
package com.garsavio.notes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

public final class FlickerNoiseFragment extends NoteFragment {
  @Override
  final String getNoteKey() {
    return null;
  }

  @Override
  final String getSubNote() {
    return null;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final ArrayList<drawing.Shape> shapes = new ArrayList<>();
    shapes.add(new drawing.Line(drawing.Shape.colorFrame, 0.1F, new float[]{100F, 100F, 600F, 600F, 100F}, new float[]{50F, 350F, 350F, 50F, 50F}));
    shapes.add(new drawing.Line(drawing.Shape.colorGrid, 0.1F, new float[]{200F, 200F}, new float[]{50F, 350F}));
    shapes.add(new drawing.Line(drawing.Shape.colorGrid, 0.1F, new float[]{300F, 300F}, new float[]{50F, 350F}));
    shapes.add(new drawing.Line(drawing.Shape.colorGrid, 0.1F, new float[]{400F, 400F}, new float[]{50F, 350F}));
    shapes.add(new drawing.Line(drawing.Shape.colorGrid, 0.1F, new float[]{500F, 500F}, new float[]{50F, 350F}));
    // Horizontal grid lines and their labels: g takes 1, 10 and 100, so three labels and lines are
    // drawn at y = 100, 200 and 300.
    float y = 100F;
    for (double g = 1.0D; g <= 100D; g *= 10D) {
      shapes.add(new drawing.TextLabel(90F, y, model.UnitFormatter.formatScientific(g), 9));
      shapes.add(new drawing.Line(drawing.Shape.colorGrid, 0.1F, new float[]{100F, 600F}, new float[]{y, y}));
      y += 100F;
    }

    shapes.add(new drawing.TextLabel(50F, 200F, TheApp.loadString(R.string.NoteTxtFlickerNoiseScale), 18));

    float x = 100F;
    // Frequency labels along the top: f takes 0.1, 1, 10, 100, 1000 and 10000, giving six labels
    // at x = 100 to 600. That is one label per vertical grid line and frame edge.
    for (double f = 0.1D; f <= 10000D; f *= 10D) {
      shapes.add(new drawing.TextLabel(x, 25F, model.UnitFormatter.formatHertz(f), 2));
      x += 100F;
    }

    // The thick curve has three pieces: a slope ending at (200, 225), a flat run starting at (450,
    // 150), and a curve joining them through (350, 150).
    shapes.add(new drawing.Line(drawing.Shape.colorGrid, 7F, new float[]{100F, 200F}, new float[]{275F, 225F}));
    shapes.add(new drawing.Line(drawing.Shape.colorGrid, 7F, new float[]{450F, 600F}, new float[]{150F, 150F}));
    // bezierPoints gets matching x and y control values (200, 350, 450 and 225, 150, 150), so the
    // curve's ends meet the two straight pieces.
    shapes.add(new drawing.Line(drawing.Shape.colorGrid, 7F, model.UnitFormatter.bezierPoints(10, new float[]{200F, 350F, 450F}), model.UnitFormatter.bezierPoints(10, new float[]{225F, 150F, 150F})));
    shapes.add(new drawing.Line(drawing.Shape.colorBackground, new float[]{100F, 400F}, new float[]{275F, 125F}));
    shapes.add(new drawing.Line(drawing.Shape.colorBackground, new float[]{300F, 600F}, new float[]{150F, 150F}));
    shapes.add(new drawing.Ellipse(150F, 250F, 7F, drawing.Shape.colorBackground));
    shapes.add(new drawing.Ellipse(550F, 150F, 7F, drawing.Shape.colorBackground));
    // The vertical markers at x = 150 and 550 drop from the top labels down to the circles at
    // (150, 250) and (550, 150).
    shapes.add(new drawing.Line(drawing.Shape.colorFrame, 0.1F, new float[]{150F, 150F}, new float[]{25F, 250F}));
    shapes.add(new drawing.Line(drawing.Shape.colorFrame, 0.1F, new float[]{550F, 550F}, new float[]{25F, 150F}));
    shapes.add(new drawing.Line(drawing.Shape.colorFrame, 0.1F, new float[]{350F, 350F}, new float[]{25F, 175F}));

    final drawing.Dimension bandwidth;
    bandwidth = new drawing.Dimension("", 3, "√2 ×", 50F, 167F, 350F, 250F);
    shapes.add(bandwidth);
    shapes.add(new drawing.Dimension("", 3, model.UnitFormatter.formatDb(3D), 150F, 167F, 300F, 450F));
    shapes.add(new drawing.TextLabel(125F, 275F, TheApp.loadString(R.string.NoteTxtFlickerNoise)));
    shapes.add(new drawing.TextLabel(175F, 250F, "enL @ fL"));
    shapes.add(new drawing.TextLabel(550F, 125F, "enH @ fH", 2));
    shapes.add(new drawing.TextLabel(150F, 0.0F, "fL", 2));
    shapes.add(new drawing.TextLabel(550F, 0.0F, "fH", 2));
    shapes.add(new drawing.TextLabel(350F, 0.0F, "fc ≈ fL (enL² / enH² − 1)", 2));

    final widgets.SchematicView schematicView = new widgets.SchematicView(getActivity(), null, false);
    schematicView.setSchematic(shapes);
    return schematicView;
  }
}
