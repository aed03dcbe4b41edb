package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.Junction;
import drawing.Labeled;
import drawing.Line;
import drawing.CompositeShape;
import drawing.Shape;
import drawing.TextLabel;
import app.util.Listener;
import math.Complex;
import model.CalcException;
import model.Component;
import model.UnitFormatter;
import widgets.ValueEditDialog2;
import widgets.UiHelper;
import widgets.PlotView;
import widgets.SchematicView;

import java.util.ArrayList;

// Computes the classical RL high-pass circuit:
// - schematic input and solution for the cutoff frequency
// - frequency response plot

final public
class CircuitFragment2 extends BaseToolFragment
  implements View.OnClickListener, Listener
{
  /**
   * Upper half of the layout; its label taps arrive in onSelected and edits return through
   * onClick.
   */
  private SchematicView schematicView = null;
  private PlotView graphView = null;

  /**
   * Only set between a label tap and the OK click, which always clears it again.
   */
  private Component selectedProperty = null;

  // Component values:
  private double cutoffFreq, resistance, inductance;
  // AUTOSOLVE parameters: the value edited last (1 = R, 2 = L, 3 = cutoff) and the one edited
  // before it, which is kept when the third value is solved:
  private int lastEdited, solveMode;

  @Override
  final
  public View onCreateView(final LayoutInflater inflater, final ViewGroup cont,
      final Bundle savedInstanceState)
  {
    final Activity act = getActivity();
    final ArrayList<Shape> shapes = new ArrayList<>();

    // source to the left
    shapes.add(new CompositeShape(50, 0, Shape.voltageSource, "", 10, 25, 10, -40));
    // R1 horizontal 75
    shapes.add(new CompositeShape(75, 100, Shape.resistorHorizontal, "R", 0, 20, 0, -35));
    // L1 at 150
    shapes.add(new CompositeShape(150, 75, Shape.inductorHorizontal, "L", 20, -25, 20, -50));
    // output at 275
    shapes.add(new CompositeShape(275, 0, Shape.voltageSymbol, "", 10, 25, 10, -40));
    // ground for source
    shapes.add(new CompositeShape(50, -50, Shape.ground));
    // ground for L1 at 150
    shapes.add(new CompositeShape(150, -50, Shape.ground));
    // ground for the output at 275
    shapes.add(new CompositeShape(275, -50, Shape.ground));

    // Top - input:
    shapes.add(new Line(new float[]{50, 50}, new float[]{50, 100}));
    // Top - output:
    shapes.add(new Line(new float[]{150, 275, 275}, new float[]{100, 100, 50}));
    // Output junction:
    shapes.add(new Junction(150, 100));
    // visual indicators for the variables to be calculated.
    shapes.add(new TextLabel("Z", 170, -45));
    shapes.add(new TextLabel("F", 25, 190));
    shapes.add(new TextLabel("T", 25, 150));

    // Created before resetDefaults because resetDefaults draws into it and into the plot view.
    schematicView = new SchematicView(act, this, true);
    schematicView.setSchematic(shapes);

    graphView = new PlotView(act);

    resetDefaults();

    final LinearLayout lut = new LinearLayout(act);
    lut.setOrientation(LinearLayout.VERTICAL);
    final LinearLayout.LayoutParams layPar = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    lut.addView(schematicView, layPar);
    lut.addView(graphView, layPar);
    // Keep the window size when the soft keyboard is shown:
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    return lut;
  }

  @Override
  final
  void resetDefaults()
  {
    // Zero in both fields means nothing has been edited yet, so the first edit takes the default
    // branches.
    solveMode = 0;
    lastEdited = 0;
    // Defaults give L = 50 / (2π · 1e6) ≈ 7.96 µH.
    cutoffFreq = 1e6;
    resistance = 50;
    solveInductance();
    // Must run after the solve so the labels show the derived inductance.
    schematicView.appendToLayer(buildProperties(), 0);
    schematicView.invalidate();
    plotResponse();
  }

  // Select registered properties from the schematic drawing and return them after they have been
  // changed by the user, so they may be reflected in the controller.
  @Override
  final
  public void onEntry(final int which, final Shape part)
  {
    if (part instanceof Labeled) {
      final String label = ((Labeled) part).getLabel();
      Component setting = null;
      switch (label) {
      case "R":
        setting = new Component(null, label, 1, resistance, resistance);
        break;
      case "L":
        setting = new Component(null, label, 7, inductance, inductance);
        break;
      case "F":
        setting = new Component(null, label, -18, cutoffFreq, cutoffFreq);
        break;
      case "T":
        // Guards the label against a non-positive cutoff; timeConstant itself uses L / R.
        final double timeConstant = cutoffFreq > 0 ? timeConstant() : 1;
        setting = new Component(null, label, -24, timeConstant, timeConstant);
        break;
      }
      if (setting != null) {
        selectedProperty = setting;
      }
      // open the editor for the selected value:
      if (selectedProperty != null) {
        ValueEditDialog2.showEditor(getActivity(), this, false, selectedProperty, null, null, null);
      }
    }
  }

  @Override
  final
  public void onRemove(final int which) {}

  private final
  ArrayList buildProperties()
  {
    final ArrayList list = new ArrayList();
    list.add(new Component(null, "R", 1, resistance, resistance));
    list.add(new Component(null, "L", 7, inductance, inductance));
    // Reactance ωL at the cutoff equals R by construction, e.g. 50 Ω for the defaults.
    final String impedance = "j " + UnitFormatter.formatResistance(cutoffFreq * 6.283185307179586 * inductance);
    list.add(new Component(null, "Z", -49, impedance));
    final String cutoff = TheApp.formatString(R.string.CalcSchCutF1, UnitFormatter.formatHertz(cutoffFreq));
    list.add(new Component(null, "F", -49, cutoff));
    final String tc = TheApp.formatString(R.string.CalcSchTime1, UnitFormatter.formatSeconds(timeConstant()));
    list.add(new Component(null, "T", -49, tc));
    return list;
  }

  /**
   * τ = L / R; for the defaults 7.96 µH / 50 Ω ≈ 159 ns, which is 1 / (2π · 1 MHz).
   */
  private final
  double timeConstant()
  {
    return inductance / resistance;
  }

  private final
  Complex phasorAt(final double freq)
  {
    // Magnitude of the result is 1/√2 where ωL = R, which is the cutoff.
    final double om_l = freq * 6.283185307179586 * inductance;
    // A = jωL / (R + jωL)
    return new Complex(0, om_l).divide(resistance, om_l);
  }

  private final
  void plotResponse()
  {
    // Show two decades on either side of the cutoff frequency.
    final double lowFreq = Math.max(0.01, Math.pow(10, Math.round(Math.log10(cutoffFreq / 100))));
    final double hiFreq = Math.pow(10, Math.round(Math.log10(cutoffFreq * 100)));
    // Linear resolution of display array in octaves from low to hi frequency (logarithmic).
    final double log2 = Math.log(2.0);
    final double log2hi = Math.log(hiFreq) / log2;
    final double log2lo = Math.log(lowFreq) / log2;
    // 199 intervals so that sample 0 lands on lowFreq and sample 199 on hiFreq.
    final double step = (log2hi - log2lo) / 199;
    final ArrayList<PlotView.Sample> samples = new ArrayList<>(200);
    // Be careful with the accumulator not to count up by constant summing because that would add
    // the rounding error of term repeatedly.
    for (int n = 0; n < 200; ++n) {
      // Each frequency is derived from n directly, 2^(log2lo + n·step).
      final double freq = Math.exp((log2lo + n * step) * log2);
      final Complex phasor = phasorAt(freq);
      samples.add(new PlotView.Sample(freq, new double[]{phasor.abs()}));
    }
    graphView.clearOverlays();
    // The filter's -3db point must be at the cutoff frequency:
    graphView.addVerticalLine(-1, cutoffFreq);
    // |A| = 1/√2 ≈ 0.707, which is -3 dB, at the cutoff.
    final double response = 1.0 / Math.sqrt(2.0);
    final String point = TheApp.formatString(R.string.CalcLblFreqPass1,
        UnitFormatter.formatHertz(cutoffFreq));
    graphView.addMarker(0, cutoffFreq, response, point);
    final String[] labels = new String[]{TheApp.loadString(R.string.CalcLblFreqResp)};
    graphView.addLegend(labels, 1);
    graphView.setData(samples, 1, 21, null, Double.NEGATIVE_INFINITY,
        UnitFormatter::formatHertz, UnitFormatter::formatDb);
  }

  private final
  void solveCutoff()
  {
    // f = R / (2πL); all three solvers keep R = 2πfL true.
    cutoffFreq = resistance / (inductance * 6.283185307179586);
  }

  private final
  void solveInductance()
  {
    inductance = resistance / (cutoffFreq * 6.283185307179586);
  }

  private final
  void solveResistance()
  {
    resistance = cutoffFreq * 6.283185307179586 * inductance;
  }

  // Called after the cutoff frequency has been edited:
  private final
  void recalcAfterEdit()
  {
    switch (lastEdited) {
    case 2:
      // L was edited before, so it is kept:
      solveResistance();
      lastEdited = 3;
      solveMode = 2;
      break;
    case 3:
      // Repeated F edits reuse the choice made at the first one; with solveMode 3 nothing is
      // re-solved.
      switch (solveMode) {
      case 1:
        solveInductance();
        break;
      case 2:
        solveResistance();
        break;
      }
      break;
    default:
      // R is kept:
      solveInductance();
      lastEdited = 3;
      solveMode = 1;
      break;
    }
  }

  private final
  void setProperty(String name, final double baseValue)
    throws CalcException
  {
    // Also rejects zero, which would make the solvers divide by zero.
    if (baseValue <= 0) {
      throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, name));
    }
    // Apply the consolidated value:
    boolean update = true;
    switch (name) {
    case "R":
      resistance = baseValue;
      // lastEdited 1 means R was edited twice in a row, so the earlier choice of solved value is
      // kept.
      switch (lastEdited) {
      case 1:
        if (solveMode == 2) {
          solveCutoff();
        } else if (solveMode == 3) {
          solveInductance();
        }
        break;
      // After an F edit a new R keeps F and solves L.
      case 3:
        solveInductance();
        lastEdited = 1;
        solveMode = 3;
        break;
      default:
        solveCutoff();
        lastEdited = 1;
        solveMode = 2;
        break;
      }
      // R and L resolve their dependents here, so recalcAfterEdit must not run for them.
      update = false;
      break;
    case "L":
      inductance = baseValue;
      switch (lastEdited) {
      case 2:
        if (solveMode == 1) {
          solveCutoff();
        } else if (solveMode == 3) {
          solveResistance();
        }
        break;
      case 3:
        solveResistance();
        lastEdited = 2;
        solveMode = 3;
        break;
      default:
        solveCutoff();
        lastEdited = 2;
        solveMode = 1;
        break;
      }
      update = false;
      break;
    case "F":
      cutoffFreq = baseValue;
      break;
    case "T":
      final double tc = baseValue;
      // f = 1 / (2πτ); τ = 159 ns gives about 1 MHz. Then handled like an F edit.
      cutoffFreq = 1.0 / (tc * 6.283185307179586);
      break;
    default:
      update = false;
      break;
    }
    if (update) {
      recalcAfterEdit();
    }
  }

  // Handles the OK button of properties edit dialogs.
  @Override
  final
  public void onClick(final View widget)
  {
    // Other widgets still clear the selection below, so a cancelled dialog leaves nothing pending.
    if (widget.getId() == R.string.BtnPropOkId && selectedProperty != null) {
      final Component comp = selectedProperty;
      try {
        setProperty(comp.name, comp.baseValue);
        schematicView.appendToLayer(buildProperties(), 0);
        schematicView.invalidate();
        plotResponse();
      } catch (final CalcException ex) {
        UiHelper.showErrorMessage(getActivity(), ex.getMessage());
      }
    }
    selectedProperty = null;
  }
}
