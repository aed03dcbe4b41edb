/*
 * Models three capacitors in parallel, each with its own series resistance and inductance, fed by
 * one current source at a set frequency. onCreateView builds the schematic shapes and the plot,
 * then resetDefaults loads default values. After that, every change goes through two methods:
 * buildParameterList, which computes each branch's impedance, current and dissipated power, and
 * updatePlot, which sweeps the branch currents over frequency. Tapping a labeled part calls
 * onEntry, which stores that part's Component in selectedParam and opens an editor. onClick
 * applies the confirmed value with setParameter and redraws both views. The eleven setting fields
 * are the only model state both computations read.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Labeled;
import drawing.Shape;
import drawing.TextLabel;
import app.util.Listener;
import model.CalcException;
import model.Component;
import model.UnitFormatter;
import widgets.PlotView;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

public final class CapacitorBankFragment extends BaseToolFragment
  implements View.OnClickListener, Listener
{
  private SchematicView schematic = null;
  private PlotView plot = null;
  /**
   * Component being edited: set by onEntry, then read and cleared by onClick.
   */
  private Component selectedParam = null;
  // Settings
  private double frequency = 0;
  /**
   * Settings are in base units (amperes, hertz, farads, ohms, henries), as the formatters and
   * default comments show. They stay zero until resetDefaults runs, and setParameter keeps every
   * later value above zero.
   */
  private double sourceCurrent = 0;
  private double capacitor1 = 0;
  private double capacitor2 = 0;
  private double capacitor3 = 0;
  private double esr1 = 0;
  private double esr2 = 0;
  private double esr3 = 0;
  private double esl1 = 0;
  private double esl2 = 0;
  private double esl3 = 0;

  /**
   * Returns the magnitude of a series R-L-C branch: capacitive reactance -1/(wC) plus inductive
   * reactance wL, combined with esr as sqrt(x²+esr²). At 100 kHz, C1 = 100 nF gives xc ≈ -15.915 Ω
   * and xl ≈ 0.0006 Ω, so |Z1| ≈ 15.915 Ω. w and c must be nonzero or xc is infinite.
   */
  private static double impedance(double w, double c, double esr, double esl)
  {
    double xc = -1 / (w * c);
    double xl = w * esl;
    double x = xc + xl;
    return Math.sqrt(x * x + esr * esr);
  }

  /**
   * Builds the values shown on the schematic, each named after a shape or text label created in
   * onCreateView. C, ESR and ESL carry their numeric values, using the same unit ids onEntry uses.
   * Source, impedances, branch currents and losses are preformatted text entries with id -49.
   */
  private ArrayList buildParameterList()
  {
    ArrayList paramList = new ArrayList();

    String sValue = UnitFormatter.formatAmpere(sourceCurrent);
    sValue = TheApp.formatString(R.string.CalcSchCurrRms1, sValue);
    paramList.add(new Component(null, "I", -49, sValue));
    sValue = UnitFormatter.formatHertz(frequency);
    sValue = TheApp.formatString(R.string.CalcSchF1, sValue);
    paramList.add(new Component(null, "F", -49, sValue));

    paramList.add(new Component(null, "C1", 4, capacitor1, capacitor1));
    paramList.add(new Component(null, "C2", 4, capacitor2, capacitor2));
    paramList.add(new Component(null, "C3", 4, capacitor3, capacitor3));
    paramList.add(new Component(null, "ESR1", 1, esr1, esr1));
    paramList.add(new Component(null, "ESR2", 1, esr2, esr2));
    paramList.add(new Component(null, "ESR3", 1, esr3, esr3));
    paramList.add(new Component(null, "ESL1", 7, esl1, esl1));
    paramList.add(new Component(null, "ESL2", 7, esl2, esl2));
    paramList.add(new Component(null, "ESL3", 7, esl3, esl3));

    // Angular frequency, shared by all three branches.
    double pi2f = 2 * Math.PI * frequency;
    double z1 = impedance(pi2f, capacitor1, esr1, esl1);
    double z2 = impedance(pi2f, capacitor2, esr2, esl2);
    double z3 = impedance(pi2f, capacitor3, esr3, esl3);
    sValue = UnitFormatter.formatResistance(z1);
    paramList.add(new Component(null, "Z1", -49, sValue));
    sValue = UnitFormatter.formatResistance(z2);
    paramList.add(new Component(null, "Z2", -49, sValue));
    sValue = UnitFormatter.formatResistance(z3);
    paramList.add(new Component(null, "Z3", -49, sValue));

    // Current divides by impedance magnitudes against the parallel combination z, so i1+i2+i3
    // equals sourceCurrent. With defaults, |Z| ≈ 15.915, 1.592 and 0.0811 Ω give z ≈ 0.0768 Ω,
    // hence I3 ≈ 0.947 A, I2 ≈ 0.048 A and I1 ≈ 0.005 A.
    double z = 1 / (1 / z1 + 1 / z2 + 1 / z3);
    double i1 = sourceCurrent * (z / z1);
    double i2 = sourceCurrent * (z / z2);
    double i3 = sourceCurrent * (z / z3);
    sValue = UnitFormatter.formatAmpere(i1);
    paramList.add(new Component(null, "I1", -49, sValue));
    sValue = UnitFormatter.formatAmpere(i2);
    paramList.add(new Component(null, "I2", -49, sValue));
    sValue = UnitFormatter.formatAmpere(i3);
    paramList.add(new Component(null, "I3", -49, sValue));

    // Loss per branch is I²·ESR; for C3 with defaults, 0.947² × 0.08 ≈ 0.072 W.
    sValue = UnitFormatter.formatWatt(i1 * i1 * esr1);
    paramList.add(new Component(null, "P1", -49, sValue));
    sValue = UnitFormatter.formatWatt(i2 * i2 * esr2);
    paramList.add(new Component(null, "P2", -49, sValue));
    sValue = UnitFormatter.formatWatt(i3 * i3 * esr3);
    paramList.add(new Component(null, "P3", -49, sValue));

    return paramList;
  }

  /**
   * Samples 512 frequencies spaced evenly on a log scale and stores the three branch currents plus
   * a harmonic series for each sample. It then replaces the plot's overlays, legend and data.
   */
  private void updatePlot()
  {
    // The range runs from a tenth to a thousand times the operating frequency, each end rounded to
    // the nearest power of ten; for 100 kHz that is 10 kHz to 100 MHz. The lower end is held at
    // 0.01 Hz or above.
    double minF = frequency / 10;
    minF = Math.pow(10, Math.round(Math.log10(minF)));
    minF = Math.max(0.01, minF);
    double maxF = frequency * 1000;
    maxF = Math.pow(10, Math.round(Math.log10(maxF)));
    final double log2 = Math.log(2);
    // Endpoints are taken as base-2 logarithms. For 1e4 and 1e8, x1 ≈ 13.29 and x2 ≈ 26.58, so dx
    // ≈ 0.026 and adjacent samples differ by a factor of about 1.018.
    double x2 = Math.log(maxF) / log2;
    double x1 = Math.log(minF) / log2;
    final int count = 512;
    double dx = (x2 - x1) / (count - 1);

    ArrayList data = new ArrayList(count);
    // f is the next odd harmonic frequency not yet marked, and harmonic is its order, starting at
    // the fundamental.
    double f = frequency;
    double harmonic = 1;
    for (int xIndex = 0; xIndex < count; xIndex++)
    {
      // Frequency of the sample on a logarithmic scale
      double fx = Math.exp((xIndex * dx + x1) * log2);
      double w = 2 * Math.PI * fx;
      double z1 = impedance(w, capacitor1, esr1, esl1);
      double z2 = impedance(w, capacitor2, esr2, esl2);
      double z3 = impedance(w, capacitor3, esr3, esl3);

      double z = 1 / (1/z1 + 1/z2 + 1/z3);
      double i1 = sourceCurrent * (z / z1);
      double i2 = sourceCurrent * (z / z2);
      double i3 = sourceCurrent * (z / z3);

      // Calculate amplitude of meander currents (according to Fourier series)
      double i0 = 0;
      // The first sample at or above each odd harmonic gets amplitude sourceCurrent/n (the full
      // source current, then a third, a fifth, and so on). All other samples stay zero, so the
      // series appears as isolated spikes. Each sample advances at most one harmonic.
      if (fx >= f)
      {
        i0 = sourceCurrent / harmonic;
        harmonic += 2;
        f = frequency * harmonic;
      }

      // Series order i1, i2, i3, i0 matches the legend strings below and the colours
      // plot.colorAt(0..2) used for the branch decorations in onCreateView.
      PlotView.Sample s = new PlotView.Sample(fx, new double[] { i1, i2, i3, i0 });
      data.add(s);
    }
    plot.clearOverlays();
    String[] formats = new String[] {
        TheApp.formatString(R.string.CalcLblCurrent1, "C1"),
        TheApp.formatString(R.string.CalcLblCurrent1, "C2"),
        TheApp.formatString(R.string.CalcLblCurrent1, "C3"),
        TheApp.formatString(R.string.CalcLblMeander)
      };
    plot.addLegend(formats, 1);
    plot.setData(data, 4, 1, null, 0, UnitFormatter::formatHertz, UnitFormatter::formatAmpere);
  }

  /**
   * Stores a confirmed value into the field named paramName. Zero and negative values are rejected
   * with a CalcException before any field changes, and names without a case are ignored.
   */
  private void setParameter(String paramName, double value) throws CalcException
  {
    if (value <= 0)
      throw new CalcException(TheApp.formatString(R.string.SchExInvalidVal1, paramName));
    switch (paramName)
    {
      case "I":
        sourceCurrent = value;
        break;
      case "F":
        frequency = value;
        break;
      case "C1":
        capacitor1 = value;
        break;
      case "C2":
        capacitor2 = value;
        break;
      case "C3":
        capacitor3 = value;
        break;
      case "ESR1":
        esr1 = value;
        break;
      case "ESR2":
        esr2 = value;
        break;
      case "ESR3":
        esr3 = value;
        break;
      case "ESL1":
        esl1 = value;
        break;
      case "ESL2":
        esl2 = value;
        break;
      case "ESL3":
        esl3 = value;
        break;
    }
  }

  /**
   * Handles element selection on schematic: shows Edit Parameter Dialog
   * @param element Selected element
   */
  @Override
  public final void onEntry(int indexInLayer, Shape element)
  {
    if (element instanceof Labeled)
    {
      String paramName = ((Labeled)element).getLabel();
      switch (paramName)
      {
        case "I":
          selectedParam = new Component(null, paramName, /*unitId=*/-12, sourceCurrent, sourceCurrent);
          break;
        case "F":
          selectedParam = new Component(null, paramName, /*unitId=*/-18, frequency, frequency);
          break;
        case "C1":
          selectedParam = new Component(null, paramName, 4, capacitor1, capacitor1);
          break;
        case "C2":
          selectedParam = new Component(null, paramName, 4, capacitor2, capacitor2);
          break;
        case "C3":
          selectedParam = new Component(null, paramName, 4, capacitor3, capacitor3);
          break;
        case "ESR1":
          selectedParam = new Component(null, paramName, 1, esr1, esr1);
          break;
        case "ESR2":
          selectedParam = new Component(null, paramName, 1, esr2, esr2);
          break;
        case "ESR3":
          selectedParam = new Component(null, paramName, 1, esr3, esr3);
          break;
        case "ESL1":
          selectedParam = new Component(null, paramName, 7, esl1, esl1);
          break;
        case "ESL2":
          selectedParam = new Component(null, paramName, 7, esl2, esl2);
          break;
        case "ESL3":
          selectedParam = new Component(null, paramName, 7, esl3, esl3);
          break;
      }
      // Any other label leaves selectedParam as it was, and the editor opens only when it is
      // non-null. This fragment is passed along, and its onClick applies the result.
      if (selectedParam != null)
      {
        ValueEditDialog2.showEditor(
            getActivity(),
            this,
            false,
            selectedParam,
            null,
            null,
            null);
      }
    }
  }

  /**
   * The shapes and settings are fixed, so a removal event changes nothing here.
   */
  @Override
  public final void onRemove(int newIdx)
  {
  }

  /**
   * Overwrites every setting, then rebuilds the schematic values and the plot from them.
   */
  @Override
  final void resetDefaults()
  {
    // Set default components' values
    frequency = 100000;
    sourceCurrent = 1;
    capacitor1 = 100e-9;
    capacitor2 = 1e-6;
    capacitor3 = 100e-6;
    esr1 = 100e-3;
    esr2 = 50e-3;
    esr3 = 80e-3;
    esl1 = 1e-9; // 1 nH
    esl2 = 1e-9; // 1 nH
    esl3 = 4e-9; // 4 nH

    // Apply calculated values to the schematic
    schematic.appendToLayer(buildParameterList(), 0);
    schematic.invalidate();
    updatePlot();
  }

  @Override
  public final void onClick(View view)
  {
    // The edit is applied only for the OK button and only while a selection is pending. Any click
    // then clears selectedParam, so a later click cannot apply it again.
    if ((view.getId() == R.string.BtnPropOkId) && (selectedParam != null))
    {
      // Handle Edit Param dialog 'Ok' button
      try
      {
        String paramName = selectedParam.name;
        // If setParameter throws, no field has changed and the views keep their previous values;
        // only the error is shown.
        setParameter(paramName, selectedParam.baseValue);
        // Update current values in the schematic
        schematic.appendToLayer(buildParameterList(), 0);
        schematic.invalidate();
        updatePlot();
      }
      catch (CalcException ex)
      {
        UiHelper.showErrorMessage(getActivity(), ex.getMessage());
      }
    }
    selectedParam = null;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Activity activity = getActivity();
    // The plot is created before the shapes because the branch decorations below take their
    // colours from it.
    plot = new PlotView(activity);
    ArrayList list = new ArrayList();
    // The labels C1 to ESL3 are the names onEntry switches on and buildParameterList fills in.
    list.add(new CompositeShape(125, 175, Shape.capacitorVertical, "C1", 5, 0, 5, -40) );
    list.add(new CompositeShape(300, 175, Shape.capacitorVertical, "C2", 5, 0, 5, -40) );
    list.add(new CompositeShape(475, 175, Shape.capacitorVertical, "C3", 5, 0, 5, -40) );
    list.add(new CompositeShape(50, 125, Shape.resistorHorizontal, "ESR1", 0, 20, 0, -35));
    list.add(new CompositeShape(225, 125, Shape.resistorHorizontal, "ESR2", 0, 20, 0, -35));
    list.add(new CompositeShape(400, 125, Shape.resistorHorizontal, "ESR3", 0, 20, 0, -35));
    list.add(new CompositeShape(50, 50, Shape.inductorHorizontal, "ESL1", -25, -25, 30, -25));
    list.add(new CompositeShape(225, 50, Shape.inductorHorizontal, "ESL2", -25, -25, 30, -25));
    list.add(new CompositeShape(400, 50, Shape.inductorHorizontal, "ESL3", -25, -25, 30, -25));
    // Wires
    list.add(new Line(new float[] { 0, 475 }, new float[] { 200, 200 }));
    list.add(new Line(new float[] { 0, 525, 525 }, new float[] { 0, 0, 50 }));
    list.add(new Line(new float[] { 25, 25 }, new float[] { 50, 125 }));
    list.add(new Line(new float[] { 200, 200 }, new float[] { 50, 125 }));
    list.add(new Line(new float[] { 375, 375 }, new float[] { 50, 125 }));
    list.add(new Line(new float[] { 175, 175 }, new float[] { 0, 50 }));
    list.add(new Line(new float[] { 350, 350 }, new float[] { 0, 50 }));
    // Connection points
    list.add(new Junction(0, 0));
    list.add(new Junction(0, 200));
    list.add(new Junction(175, 0));
    list.add(new Junction(125, 200));
    list.add(new Junction(350, 0));
    list.add(new Junction(300, 200));
    // Decorations: lines in the plot series colors along the capacitor branches
    list.add(new Line(plot.colorAt(0), /*lineWidth=*/7, new float[] { 75, 125 }, new float[] { 10, 10 }));
    list.add(new Line(plot.colorAt(1), /*lineWidth=*/7, new float[] { 250, 300 }, new float[] { 10, 10 }));
    list.add(new Line(plot.colorAt(2), /*lineWidth=*/7, new float[] { 425, 475 }, new float[] { 10, 10 }));
    // Value labels
    list.add(new TextLabel("I",  250, 210, 2));
    list.add(new TextLabel("F",  250, -75, 2));
    list.add(new TextLabel("I1", 110, 175, 1));
    list.add(new TextLabel("I2", 285, 175, 1));
    list.add(new TextLabel("I3", 460, 175, 1));
    list.add(new TextLabel("Z1", 100, -25, 2));
    list.add(new TextLabel("Z2", 275, -25, 2));
    list.add(new TextLabel("Z3", 450, -25, 2));
    list.add(new TextLabel("P1", 100, -50, 2));
    list.add(new TextLabel("P2", 275, -50, 2));
    list.add(new TextLabel("P3", 450, -50, 2));

    schematic = new SchematicView(activity, this, true);
    schematic.setLayerBounds(list, 0, -75, 550, 235);
    // resetDefaults uses both schematic and plot, so it runs only after both exist.
    resetDefaults();

    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    // Both views share these params with weight 1, so they split the height equally.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              0, // Height is zero: real height calculated by 'weight'
              /*weight=*/1);
    layout.addView(schematic, params);
    layout.addView(plot, params);
    // Keeps the window size unchanged when the soft keyboard appears.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    return layout;
  }
}
