/*
 * Calculates microstrip characteristic impedance from trace width, or trace width from impedance,
 * with one closed-form equation. Five length and material values live in double fields, which
 * afterTextChanged updates from the focused input (positive values only) before calling
 * recalculate. recalculate writes whichever quantity the checked arrow toggle marks as the output,
 * and after each toggle event exactly one toggle is checked and its field is read-only. A µm/mil
 * radio group converts the three lengths in place while the updating flag silences the text
 * watcher.
 */
package com.garsavio.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garsavio.circuitcalculator.R;
import model.UnitFormatter;
import drawing.Dimension;
import drawing.RoundRect;
import drawing.Shape;
import drawing.TextLabel;
import widgets.SchematicView;
import widgets.UiHelper;

import java.util.ArrayList;

public final class MicrostripCalculatorFragment extends BaseToolFragment implements TextWatcher,
    CompoundButton.OnCheckedChangeListener,
    RadioGroup.OnCheckedChangeListener {

  private EditText thicknessField;
  private EditText permittivityField;
  private EditText traceThicknessField;
  private EditText impedanceField;
  private EditText widthField;
  private ToggleButton impedanceToggle;
  private ToggleButton widthToggle;

  /**
   * Input type of an editable field, captured in onCreateView and restored on the field that stops
   * being the output.
   */
  private int inputType = InputType.TYPE_NULL;
  private double impedance = 50;
  private double width = 40.63;  // W
  private double thickness = 200;  // d
  private double permittivity = 4.3;  // εr
  private double traceThickness = 35;  // h
  /**
   * Set by the unit handler so that its own setText calls do not feed back into afterTextChanged.
   */
  private boolean updating = false;
  /**
   * Chooses which set of default lengths resetDefaults writes.
   */
  private boolean milUnits = false;

  public MicrostripCalculatorFragment() {
  }

  /**
   * With the defaults W 40.63, d 200, h 35 and εr 4.3, the log argument is 800 / ((32.50 +
   * 35)·2.105) ≈ 5.63. Its log is about 1.728, and times 60/√4.3 ≈ 28.94 that gives about 50.
   * Lengths appear only as a ratio, so any single unit works. The result is zero or negative once
   * the log argument drops to 1 or below.
   */
  private static double impedanceFromWidth(
      double traceThickness, double thickness, double width, double permittivity) {
    // Z = (60 / √(εr)) x ln(4 x d / (0.67 x π x (0.8 x W + h)))
    // d = substrate dielectric thickness
    // W = trace width
    // h = trace thickness
    return Math.log(thickness * 4.0 / ((width * 0.8 + traceThickness) * 2.1048670779051615))
        * 60.0 / Math.sqrt(permittivity);
  }

  /**
   * a is the log's value at the requested impedance. With the defaults, a ≈ 1.728 and e^a ≈ 5.63,
   * so (400000 − 1052.43·35·5.63)/5.63/841.95 ≈ 40.63, the default width. A large trace thickness
   * makes the bracket negative and gives a non-positive width.
   */
  private static double widthFromImpedance(
      double traceThickness, double thickness, double permittivity, double impedance) {
    // Z = (60 / √(εr)) x ln(4 x d / (0.67 x π x (0.8 x W + h))), solved for W
    final double a = impedance * Math.sqrt(permittivity) / 60.0;
    return Math.exp(-a) * (thickness * 2000.0 - traceThickness * 1052.4335389525806 * Math.exp(a))
        / 841.9468311620645;
  }

  /**
   * Writes the output chosen by the checked toggle: impedance from width, or width from impedance.
   * A result is stored back into its field variable only when positive, so the stored value stays
   * the last valid one. Missing or non-positive inputs or results blank the output field, and with
   * neither toggle checked nothing happens.
   */
  private void recalculate() {
    double val = 0;
    if (impedanceToggle.isChecked()) {
      if (width > 0 && thickness > 0 && permittivity > 0 && traceThickness > 0) {
        val = impedanceFromWidth(traceThickness, thickness, width, permittivity);
        if (val > 0) {
          impedance = val;
          impedanceField.setText(UnitFormatter.formatScientific(val));
        } else {
          impedanceField.setText("");
        }
      } else {
        impedanceField.setText("");
      }
    } else if (widthToggle.isChecked()) {
      if (thickness > 0 && permittivity > 0 && traceThickness > 0 && impedance > 0) {
        val = widthFromImpedance(traceThickness, thickness, permittivity, impedance);
        if (val > 0) {
          width = val;
          widthField.setText(UnitFormatter.formatScientific(val));
        } else {
          widthField.setText("");
        }
      } else {
        widthField.setText("");
      }
    }
  }

  /**
   * Reads the field, passes it through UnitFormatter.inchesToMm, writes the converted text back
   * and reselects it if focused. Any exception yields 0, which the positivity checks in
   * recalculate treat as unset.
   */
  private static double parseMetricLength(EditText t) {
    try {
      final double val = UnitFormatter.inchesToMm(UnitFormatter.parseValue(t.getText().toString()));
      t.setText(UnitFormatter.formatScientific(val));
      if (t.isFocused()) { t.selectAll(); }
      return val;
    } catch (Exception e) {}

    return 0;
  }

  /**
   * Same as parseMetricLength, but through UnitFormatter.mmToInches.
   */
  private static double parseImperialLength(EditText t) {
    try {
      final double val = UnitFormatter.mmToInches(UnitFormatter.parseValue(t.getText().toString()));
      t.setText(UnitFormatter.formatScientific(val));
      if (t.isFocused()) { t.selectAll(); }
      return val;
    } catch (Exception e) {}

    return 0;
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Skips edits made while the unit handler rewrites the length fields.
    if (updating) { return; }

    try {
      // Only the focused field counts, so text that recalculate writes into the unfocused output
      // field does not re-enter here. Zero, negative or unparsable input leaves the stored value
      // unchanged and skips recalculation.
      if (s == impedanceField.getEditableText() && impedanceField.isFocused()) {
        final double parsed = UnitFormatter.parseValue(s.toString());
        if (parsed > 0) {
          impedance = parsed;
          recalculate();
        }
      } else if (s == widthField.getEditableText() && widthField.isFocused()) {
        final double parsed = UnitFormatter.parseValue(s.toString());
        if (parsed > 0) {
          width = parsed;
          recalculate();
        }
      } else if (s == thicknessField.getEditableText() && thicknessField.isFocused()) {
        final double parsed = UnitFormatter.parseValue(s.toString());
        if (parsed > 0) {
          thickness = parsed;
          recalculate();
        }
      } else if (s == permittivityField.getEditableText() && permittivityField.isFocused()) {
        final double parsed = UnitFormatter.parseValue(s.toString());
        if (parsed > 0) {
          permittivity = parsed;
          recalculate();
        }
      } else if (s == traceThicknessField.getEditableText() && traceThicknessField.isFocused()) {
        final double parsed = UnitFormatter.parseValue(s.toString());
        if (parsed > 0) {
          traceThickness = parsed;
          recalculate();
        }
      }
    } catch (NumberFormatException e) {}
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  void resetDefaults() {
    impedance = 50;
    permittivity = 4.3;

    // Each mil default is the µm default divided by 25.4, for example 200/25.4 ≈ 7.874.
    if (milUnits) {
      width = 1.6;
      thickness = 7.874;
      traceThickness = 1.378;
    } else {
      width = 40.63;
      thickness = 200;
      traceThickness = 35;
    }

    thicknessField.setText(UnitFormatter.formatScientific(thickness));
    permittivityField.setText(UnitFormatter.formatScientific(permittivity));
    traceThicknessField.setText(UnitFormatter.formatScientific(traceThickness));
    impedanceField.setText(UnitFormatter.formatScientific(impedance));
    widthField.setText(UnitFormatter.formatScientific(width));

    // Makes impedance the output. On the first call from onCreateView the toggle listeners are
    // already attached, so this also locks the impedance field; if impedance is already checked,
    // no listener fires.
    impedanceToggle.setChecked(true);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Listeners are detached because the setChecked calls below would otherwise re-enter this
    // method.
    impedanceToggle.setOnCheckedChangeListener(null);
    widthToggle.setOnCheckedChangeListener(null);

    // The tapped toggle becomes checked and unclickable, and its field loses its key listener, so
    // it becomes the read-only output. The other toggle is unchecked and clickable again, and its
    // field regains the saved input type. Nothing is recalculated here.
    final boolean impedanceFocus = buttonView != impedanceToggle;
    impedanceToggle.setChecked(!impedanceFocus);
    impedanceToggle.setClickable(impedanceFocus);
    if (impedanceFocus) {
      impedanceField.setInputType(inputType);
    } else {
      impedanceField.setKeyListener(null);
    }

    final boolean widthFocus = buttonView != widthToggle;
    widthToggle.setChecked(!widthFocus);
    widthToggle.setClickable(widthFocus);
    if (widthFocus) {
      widthField.setInputType(inputType);
    } else {
      widthField.setKeyListener(null);
    }

    impedanceToggle.setOnCheckedChangeListener(this);
    widthToggle.setOnCheckedChangeListener(this);
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int resIndex) {
    // While updating is set, afterTextChanged ignores the setText calls made by the parse helpers.
    // No recalculation follows: the impedance formula uses only a ratio of lengths, so rescaling
    // all three lengths by one factor leaves the impedance unchanged.
    updating = true;
    switch (resIndex) {
      case R.string.LblMil:
        milUnits = true;
        thickness = parseImperialLength(thicknessField);
        width = parseImperialLength(widthField);
        traceThickness = parseImperialLength(traceThicknessField);
        break;

      case R.string.LblUm:
        milUnits = false;
        thickness = parseMetricLength(thicknessField);
        width = parseMetricLength(widthField);
        traceThickness = parseMetricLength(traceThicknessField);
        break;
    }

    updating = false;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState) {
    final Context ctx = getActivity();

    // *** Initialization ***

    milUnits = false;

    final RadioGroup rgUnits = new RadioGroup(ctx);
    rgUnits.setOrientation(RadioGroup.HORIZONTAL);
    RadioButton rb = new RadioButton(ctx);
    rb.setText(R.string.LblUm);
    rb.setChecked(true);
    // The id is the label's string resource id, so the unit handler can switch on R.string
    // constants.
    rb.setId(R.string.LblUm);
    rgUnits.addView(rb);
    rb = new RadioButton(ctx);
    rb.setText(R.string.LblMil);
    rb.setId(R.string.LblMil);
    rgUnits.addView(rb);

    thicknessField = UiHelper.createInputField(ctx, 1);
    permittivityField = UiHelper.createInputField(ctx, 2);
    // Shown checked and disabled, and kept in no field and given no listener, so nothing reads it.
    final CheckBox useSimpleEqCbx = new CheckBox(ctx);
    useSimpleEqCbx.setText(R.string.CalcLblSimpleEq);
    useSimpleEqCbx.setChecked(true);
    useSimpleEqCbx.setEnabled(false);
    traceThicknessField = UiHelper.createInputField(ctx, 3);
    impedanceField = UiHelper.createInputField(ctx, 4);
    widthField = UiHelper.createInputField(ctx, 5);

    // Captured before any toggle handler removes a key listener, so it holds the editable input
    // type.
    inputType = impedanceField.getInputType();

    impedanceToggle = createArrowToggle(ctx);
    widthToggle = createArrowToggle(ctx);

    // Toggle listeners go on before resetDefaults so that its setChecked locks the impedance
    // field; text watchers go on afterwards so the default texts run no handlers.
    impedanceToggle.setOnCheckedChangeListener(this);
    widthToggle.setOnCheckedChangeListener(this);

    resetDefaults();

    rgUnits.setOnCheckedChangeListener(this);
    thicknessField.addTextChangedListener(this);
    traceThicknessField.addTextChangedListener(this);
    permittivityField.addTextChangedListener(this);
    impedanceField.addTextChangedListener(this);
    widthField.addTextChangedListener(this);

    // *** Layout ***

    final LinearLayout llUnitsAndSimpleEqHoriz = new LinearLayout(ctx);
    llUnitsAndSimpleEqHoriz.addView(rgUnits,
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    llUnitsAndSimpleEqHoriz.addView(useSimpleEqCbx);

    final TableLayout tlVertParams = new TableLayout(ctx);
    final TableRow.LayoutParams tlpWrapContent = new TableRow.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    final int margin = dpToPx(ctx, 2);
    tlpWrapContent.setMargins(margin, 0, margin, 0);
    final TableRow.LayoutParams tlpWeightOne = new TableRow.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

    final TableRow r1 = new TableRow(ctx);
    TextView lbl = new TextView(ctx);
    lbl.setText(R.string.CalcLblImp);
    lbl.setGravity(Gravity.END);
    r1.addView(lbl);
    r1.addView(impedanceToggle, tlpWrapContent);
    r1.addView(impedanceField, tlpWeightOne);
    lbl = new TextView(ctx);
    lbl.setText(R.string.CalcLblDielectricThickness);
    lbl.setGravity(Gravity.END);
    r1.addView(lbl);
    r1.addView(thicknessField, tlpWeightOne);
    tlVertParams.addView(r1);

    final TableRow r2 = new TableRow(ctx);
    lbl = new TextView(ctx);
    lbl.setText(R.string.CalcLblWidthW);
    lbl.setGravity(Gravity.END);
    r2.addView(lbl);
    r2.addView(widthToggle, tlpWrapContent);
    r2.addView(widthField, tlpWeightOne);
    lbl = new TextView(ctx);
    lbl.setText(R.string.CalcLblDielectricConst);
    lbl.setGravity(Gravity.END);
    r2.addView(lbl);
    r2.addView(permittivityField, tlpWeightOne);
    tlVertParams.addView(r2);

    // Three empty labels fill the label, toggle and field columns, so the trace thickness label
    // and field line up under the right-hand columns of the rows above.
    final TableRow r3 = new TableRow(ctx);
    lbl = new TextView(ctx);
    lbl.setGravity(Gravity.END);
    r3.addView(lbl);
    lbl = new TextView(ctx);
    lbl.setGravity(Gravity.END);
    r3.addView(lbl, tlpWrapContent);
    lbl = new TextView(ctx);
    lbl.setGravity(Gravity.END);
    r3.addView(lbl, tlpWeightOne);
    lbl = new TextView(ctx);
    lbl.setText(R.string.CalcLblTraceThickness);
    lbl.setGravity(Gravity.END);
    r3.addView(lbl);
    r3.addView(traceThicknessField, tlpWeightOne);
    tlVertParams.addView(r3);

    final ViewGroup.LayoutParams vlpMatchParentWrapContent = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    final LinearLayout llFormulaElements = new LinearLayout(ctx);
    llFormulaElements.setOrientation(LinearLayout.VERTICAL);
    llFormulaElements.setGravity(Gravity.CENTER_VERTICAL);
    llFormulaElements.addView(llUnitsAndSimpleEqHoriz, vlpMatchParentWrapContent);
    llFormulaElements.addView(tlVertParams, vlpMatchParentWrapContent);

    // Fixed cross-section drawing with four rounded rectangles, dimension markers W, t and h, and
    // three text labels, shown in a view 100 dp tall.
    final SchematicView sch = new SchematicView(ctx, null, false);
    final ArrayList<Shape> shapes = new ArrayList<>();
    shapes.add(new RoundRect(-12619218, -8888832, 3, 0, 0, 350, 90));
    shapes.add(new RoundRect(-3773584, -8502465, 3, 150, 40, 200, 50));
    shapes.add(new RoundRect(-3773584, -8502465, 3, 0, 90, 350, 100));
    shapes.add(new RoundRect(-3773584, -8502465, 3, 0, -10, 350, 0));
    shapes.add(new Dimension(null, 1, "W", 150, 200, 40, 70));
    shapes.add(new Dimension(null, 3, "t", 40, 50, 200, 230));
    shapes.add(new Dimension(null, 3, "h", 0, 90, 350, 380));
    shapes.add(new TextLabel(5, 50, "h > 4 t"));
    shapes.add(new TextLabel(5, 25, "h − t > 2 W"));
    shapes.add(new TextLabel(175, 20, "εr", 2));
    sch.setSchematic(shapes);
    final ViewGroup.LayoutParams peripheryParams = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, ctx.getResources().getDisplayMetrics()));

    llFormulaElements.addView(sch, peripheryParams);

    // The container takes focus at start, so no input field is focused and the watchers stay idle
    // until the user picks one.
    llFormulaElements.setFocusableInTouchMode(true);
    llFormulaElements.requestFocus();

    // The window resizes when the soft keyboard appears.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    return llFormulaElements;
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
}
