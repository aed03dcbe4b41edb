/*
 * Computes skin depth, DC resistance and skin-effect AC resistance of a round wire, and plots skin
 * depth over a frequency range the user sets. onCreateView builds the inputs and unit spinners,
 * loads defaults through resetDefaults, and only then attaches the text and selection listeners.
 * Every text edit, spinner selection, Enter key or Done action leads to updateResults.
 * updateResults rereads all inputs, validates them and rebuilds the plot and its text overlays
 * from scratch. The selected material's spinner position indexes the two parallel property arrays.
 */
package com.garsavio.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.FrequencyUnit;
import model.LengthUnit;
import model.Transform;
import model.UnitFormatter;
import widgets.PlotView;
import widgets.UiHelper;

import java.util.ArrayList;

import static java.lang.Math.PI;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.max;
import static java.lang.Math.sqrt;

/**
 * Calculates skin depth and AC and DC resistance of a wire. Wire's
 * parameters are provided by user.
 */
public final class WireResistanceFragment extends BaseToolFragment implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener, AdapterView.OnItemSelectedListener {
  /** Input for wire's diameter. */
  private EditText diameterField;
  /** Input for minimum frequency. */
  private EditText freqFromField;
  /** Input for maximum frequency. */
  private EditText freqToField;
  /** Resistivities of the listed materials in Ohm * m. */
  private final double[] resistivities = new double[] { 1.68e-8, 1.72e-8, 2.2e-7, 1.59e-8, 2.65e-8, 2.44e-8 };
  /** Relative permeabilities of the listed materials. */
  private final double[] permeabilities = new double[] { 0.999991, 0.999991, 0.999983, 0.99998, 1.00002, 0.99996 };
  /** Chart of skin depth over frequency. */
  private PlotView resultView;
  /** List of conductive materials with predefined values. */
  private Spinner materialSpinner;
  /** Selector for length units of diameter value. */
  private Spinner diameterUnitSpinner;
  /** Selector for units of lower frequency. */
  private Spinner freqFromUnitSpinner;
  /** Selector for units of upper frequency. */
  private Spinner freqToUnitSpinner;

  /**
   * Calculates resistance of the round conductor at AC condition.
   * 
   * @param res
   *          resistivity of the material
   * @param sd
   *          skin depth in micrometers
   * @param diam
   *          diameter of a wire in millimeters
   * @return
   *         result of calculation
   */
  private static double acResistance(double res, double sd, double diam) {
    // The diameter arrives in millimetres, so dividing by 2000 gives the radius in metres; 1 mm
    // gives r = 0.0005 m.
    double r = diam / 2000;
    // Skin depth arrives in micrometres and is converted to metres so it matches r.
    sd /= 1e6;
    // x approaches 1 for a thick wire (r much larger than sd) and approaches r/sd for a thin one.
    // In the thin case the conducting area below shrinks to the full cross-section, so the result
    // tends to the DC value.
    double x = 1 - exp(-r / sd);
    // The denominator is the area of a ring of depth sd*x, pi*(r^2 - (r - sd*x)^2), so the result
    // is resistance per metre. For copper at 1 MHz (sd about 65.2e-6 m) and r = 0.0005 m, x is
    // about 1 and the result is about 0.088 Ohm/m.
    return res / (PI * sd * x * (2 * r - sd * x));
  }

  /**
   * Calculates resistance of the round conductor at DC condition.
   * 
   * @param res
   *          resistivity of the material
   * @param diam
   *          diameter of a wire in millimeters
   * @return
   *         result of calculation
   */
  private static double dcResistance(double res, double diam) {
    // 3.141592653589793e-6 is pi times 1e-6, which turns the mm^2 area into m^2. A 1 mm copper
    // wire gives 1.68e-8 / 7.854e-7, about 0.0214 Ohm per metre.
    return res / (3.141592653589793e-6 * diam * diam / 4);
  }

  /**
   * Calculates skin depth for given material properties and frequency.
   * 
   * @param resistivity
   *          electrical resistivity of the conductive material in Ohm * m
   * @param permeability
   *          relative permeability of the conductive material
   * @param freq
   *          frequency in Hz
   * @return
   *         skin depth in micrometers
   */
  private static double skinDepth(double resistivity, double permeability, double freq) {
    // The final factor 1e6 turns metres into micrometres. For copper (1.68e-8, 0.999991) at 1 MHz
    // this gives about 65.2 um, and depth falls as 1/sqrt(freq).
    return sqrt(resistivity / (permeability * 3.947841763672973e-6 * freq)) * 1e6;
  }

  /**
   * Formats the plot's skin-depth axis values, which skinDepth returns in micrometres.
   */
  private static String formatLength(double x) {
    return UnitFormatter.formatWithUnit(x, LengthUnit.um);
  }

  /** Recalculates and displays result of skin effect calculation. */
  private void updateResults() {
    try {
      final double DIAMETER = UnitFormatter.parseValue(diameterField.getText().toString());
      final double HIGH = UnitFormatter.parseScaledValue(freqToField.getText().toString(), ((FrequencyUnit) freqToUnitSpinner.getSelectedItem())
          .getFactor());
      final double LOW = UnitFormatter.parseScaledValue(freqFromField.getText().toString(), ((FrequencyUnit) freqFromUnitSpinner.getSelectedItem())
          .getFactor());
      // LOW == HIGH || LOW > HIGH together reject any range that is not strictly increasing. The
      // exception thrown here is swallowed by the catch at the end, so the plot and its overlays
      // stay as they were.
      if (DIAMETER <= 0 || LOW <= 0 || HIGH <= 0 || LOW == HIGH || LOW > HIGH) {
        throw new NumberFormatException(TheApp.loadString(R.string.CalcMsgInvalidInput));
      }
      double result;
      // The diameter is converted from the selected length unit to the millimetre value that
      // dcResistance and acResistance expect.
      final double DIAM = LengthUnit.mm.apply(DIAMETER, (Transform) diameterUnitSpinner.getSelectedItem());
      ArrayList<PlotView.Sample> data = new ArrayList<PlotView.Sample>();
      // The spinner position indexes both arrays, so their six entries must stay in the same order
      // as the six material labels in onCreateView.
      final double RES = resistivities[materialSpinner.getSelectedItemPosition()];
      final double PERM = permeabilities[materialSpinner.getSelectedItemPosition()];
      final double DC_RES = dcResistance(RES, DIAM);
      // min is the depth at LOW and max the depth at HIGH. Because depth falls with frequency, min
      // holds the larger of the two.
      double min = skinDepth(RES, PERM, LOW);
      double max = skinDepth(RES, PERM, HIGH);
      /* add first sample */
      data.add(new PlotView.Sample(LOW, new double[] { min }));
      /* build overlay */
      resultView.clearOverlays();
      resultView.addTextBox(0, TheApp.formatString(R.string.CalcSkinMaterial3, materialSpinner.getSelectedItem().toString(),
          UnitFormatter.formatScientific(resistivities[materialSpinner.getSelectedItemPosition()]), UnitFormatter.formatScientific(DC_RES)), 0);
      result = acResistance(RES, min, DIAM);
      // The AC value is reported as at least the DC value.
      result = max(result, DC_RES);
      resultView.addTextBox(0, TheApp.formatString(R.string.CalcSkinInfo6, UnitFormatter.formatHertz(LOW), UnitFormatter.formatWithUnit(min,
          LengthUnit.um), UnitFormatter.formatScientific(result), UnitFormatter.formatHertz(HIGH), UnitFormatter.formatWithUnit(max,
          LengthUnit.um), UnitFormatter.formatScientific(max(acResistance(RES, max, DIAM), DC_RES))), 3);
      /* build data for remaining samples at log 2 scale */
      double low = log(LOW) / log(2);
      // The sweep is spaced evenly in log2 of frequency. For 1 kHz to 1 MHz the span is about
      // 9.966 octaves, so the step is about 0.203 and each sample is about 1.151 times the
      // previous one.
      double high = log(HIGH) / log(2);
      final int N = 50;
      double step = (high - low) / (N - 1);
      // The sample at LOW was added above, so the loop adds the other 49. At x = N - 1 it lands on
      // HIGH, up to rounding.
      for (int x = 1; x < N; x++) {
        double freq = low + step * x;
        freq = exp(freq * log(2));
        data.add(new PlotView.Sample(freq, new double[] { skinDepth(RES, PERM, freq) }));
      }
      /* build view */
      resultView.setData(data, 1, 1, null, 0, UnitFormatter::formatHertz, value -> formatLength(value));
    } catch (NumberFormatException ex) {
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Every edit recalculates, so incomplete or invalid text simply leaves the previous result
    // shown.
    updateResults();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  void resetDefaults() {
    materialSpinner.setSelected(false);
    // Passing false to setSelection avoids the animation. Once listeners are attached, these
    // selections and the setText calls below can also trigger recalculation.
    materialSpinner.setSelection(0, false);
    diameterUnitSpinner.setSelected(false);
    diameterUnitSpinner.setSelection(LengthUnit.mm.ordinal(), false);
    freqFromUnitSpinner.setSelected(false);
    freqFromUnitSpinner.setSelection(FrequencyUnit.kHz.ordinal(), false);
    freqToUnitSpinner.setSelected(false);
    freqToUnitSpinner.setSelection(FrequencyUnit.MHz.ordinal(), false);
    // The defaults are a 1 mm diameter and a 1 kHz to 1 MHz range, from the unit selections above.
    diameterField.setText("1");
    freqFromField.setText("1");
    freqToField.setText("1");
    // This explicit call produces the first result during onCreateView, where resetDefaults runs
    // before the text and spinner listeners exist.
    updateResults();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Context c = getActivity();
    int fillParent = ViewGroup.LayoutParams.MATCH_PARENT;
    int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
    diameterField = UiHelper.createInputField(c, 1);
    freqFromField = UiHelper.createInputField(c, 2);
    freqToField = UiHelper.createInputField(c, 3);
    materialSpinner = new Spinner(c);
    materialSpinner.setAdapter(UiHelper.createArrayAdapter(c, new String[] { c.getString(R.string.LblCu), c.getString(R.string.LblAnnCu),
        c.getString(R.string.LblPb), c.getString(R.string.LblAg), c.getString(R.string.LblAl), c.getString(R.string.LblAu) }));
    diameterUnitSpinner = new Spinner(c);
    diameterUnitSpinner.setAdapter(UiHelper.createArrayAdapter(c, LengthUnit.values()));
    freqFromUnitSpinner = new Spinner(c);
    freqFromUnitSpinner.setAdapter(UiHelper.createArrayAdapter(c, FrequencyUnit.values()));
    freqToUnitSpinner = new Spinner(c);
    freqToUnitSpinner.setAdapter(UiHelper.createArrayAdapter(c, FrequencyUnit.values()));
    resultView = new PlotView(c);
    /* combine all views */
    LinearLayout main = new LinearLayout(c);
    main.setOrientation(LinearLayout.VERTICAL);
    // With zero width and weight 1, inputs and spinners on a row share the space left after the
    // wrap-sized labels.
    LinearLayout.LayoutParams llpWeight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(fillParent, wrapContent);
    LinearLayout.LayoutParams llpWrap = new LinearLayout.LayoutParams(wrapContent, -1);
    LinearLayout lineLayout = new LinearLayout(c);
    TextView label = new TextView(c);
    label.setText(R.string.CalcLblMaterial);
    label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    lineLayout.addView(label, llpWrap);
    lineLayout.addView(materialSpinner, llpWeight);
    label = new TextView(c);
    label.setText(R.string.CalcLblDiameter);
    label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    lineLayout.addView(label, llpWrap);
    lineLayout.addView(diameterField, llpWeight);
    lineLayout.addView(diameterUnitSpinner, llpWrap);
    main.addView(lineLayout, llp);
    lineLayout = new LinearLayout(c);
    View header = UiHelper.createHeaderView(c, R.string.ChartHdrFreqFrom);
    lineLayout.addView(header, llpWeight);
    header = UiHelper.createHeaderView(c, R.string.ChartHdrFreqTo);
    lineLayout.addView(header, llpWeight);
    main.addView(lineLayout, llp);
    lineLayout = new LinearLayout(c);
    lineLayout.addView(freqFromField, llpWeight);
    lineLayout.addView(freqFromUnitSpinner, llpWrap);
    lineLayout.addView(freqToField, llpWeight);
    lineLayout.addView(freqToUnitSpinner, llpWrap);
    main.addView(lineLayout, llp);
    // Zero height with weight 1 lets the plot take all vertical space below the input rows.
    main.addView(resultView, new LinearLayout.LayoutParams(fillParent, 0, 1));
    /* attach event listeners */
    freqFromField.setOnKeyListener(this);
    freqToField.setOnKeyListener(this);
    freqFromField.setOnEditorActionListener(this);
    freqToField.setOnEditorActionListener(this);
    /* setup initial state */
    resetDefaults();
    /* attach event listeners */
    materialSpinner.setOnItemSelectedListener(this);
    diameterUnitSpinner.setOnItemSelectedListener(this);
    freqFromUnitSpinner.setOnItemSelectedListener(this);
    freqToUnitSpinner.setOnItemSelectedListener(this);
    diameterField.addTextChangedListener(this);
    freqFromField.addTextChangedListener(this);
    freqToField.addTextChangedListener(this);
    /* setup view */
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    return main;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      updateResults();
    }
    // Returning false leaves the Done action to the default handling after the recalculation.
    return false;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // A change of any spinner recalculates, since each one feeds a value into updateResults.
    updateResults();
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_NUMPAD_ENTER:
          updateResults();
        break;
      }
    }
    // Returning false lets the key reach the field as usual. The recalculation only adds to the
    // normal handling.
    return false;
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

}
