package com.garsavio.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import drawing.Dimension;
import drawing.Ellipse;
import drawing.Shape;
import drawing.TextLabel;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;

import java.util.ArrayList;

import static java.lang.Math.PI;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.sqrt;

/**
 * Calculator of characteristic impedance of a coaxial line from shield
 * diameter, inner conductor diameter and dielectric constant.
 */
public class MicrostripFragment2 extends BaseToolFragment implements TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
  /**
   * Defaults describe a coaxial line with PTFE-like dielectric; 2.1 with 1.016 mm and 3.4036 mm
   * gives roughly 50 Ohm from solveImpedance.
   */
  private static final double DEFAULT_DIELECTRIC_CONSTANT = 2.1;
  private static final double DEFAULT_IMPEDANCE = 50;
  /**
   * Millimetre defaults equal the mil defaults used in resetDefaults: 40 mil is 1.016 mm and 134
   * mil is 3.4036 mm.
   */
  private static final double DEFAULT_WIDTH_MM = 1.016;
  private static final double DEFAULT_HEIGHT_MM = 3.4036;
  /** Impedance of free space in Ohm. */
  private static final double SQRT_CONSTANT = sqrt(141925.72931376213);
  /** Input for relative dielectric constant. */
  private EditText dielectricField;
  /** Input for transmission line's impedance. */
  private EditText impedanceField;
  /** Input for shield diameter. */
  private EditText shieldField;
  /** Input for inner conductor diameter. */
  private EditText condDField;
  /** Switch to automatically calculate line impedance from other values. */
  private ToggleButton impedanceToggle;
  /** Switch to automatically calculate shield diameter from other values. */
  private ToggleButton shieldToggle;
  /** Switch to automatically calculate conductor diameter from other values. */
  private ToggleButton condToggle;
  /** Input type restored on fields that become editable again. */
  private int inputType = 0;
  /** Characteristic impedance of transmission line in Ohm. */
  private double impedance = DEFAULT_IMPEDANCE;
  /** Diameter of inner conductor in mm or mil. */
  private double conductorWidth = DEFAULT_WIDTH_MM;
  /** Diameter of shield in mm or mil. */
  private double dielectricHeight = DEFAULT_HEIGHT_MM;
  /** Relative permittivity of dielectric material. */
  private double permittivity = DEFAULT_DIELECTRIC_CONSTANT;
  /** Suppresses text change handling while fields are converted between units. */
  private boolean updating;
  /** True to display results in mil (thousandth part of an inch). */
  private boolean milUnits;

  /** Recalculates impedance based on new values entered by user. */
  private void updateResult() {
    double value;
    // Stays empty when inputs are invalid or the result is not positive, so the computed field is
    // cleared instead of showing a stale value.
    String result = "";
    /* determine what to calculate */
    if (impedanceToggle.isChecked()) {
      /* impedance calculation is requested */
      if (dielectricHeight > 0 && conductorWidth > 0 && permittivity > 0) {
        /* calculate impedance from 3 input values */
        value = solveImpedance(dielectricHeight, conductorWidth, permittivity);
        if (value > 0) {
          impedance = value;
          result = UnitFormatter.formatScientific(value);
        }
      }
      // Written only to the field being computed, whose key listener was removed, so the unfocused
      // check in afterTextChanged keeps this from feeding back.
      impedanceField.setText(result);
    } else if (condToggle.isChecked()) {
      /* calculate diameter of the conductor based on impedance calculation */
      if (dielectricHeight > 0 && permittivity > 0 && impedance > 0) {
        value = solveConductorWidth(impedance, dielectricHeight, permittivity);
        if (value > 0) {
          conductorWidth = value;
          result = UnitFormatter.formatScientific(value);
        }
      }
      condDField.setText(result);
    } else if (shieldToggle.isChecked()) {
      /* calculate diameter of the shield based on impedance calculation */
      if (conductorWidth > 0 && permittivity > 0 && impedance > 0) {
        // The shield diameter is derived from conductorWidth, permittivity and impedance only; a
        // non-positive result clears the field.
        value = solveShieldSpacing(impedance, conductorWidth, permittivity);
        if (value > 0) {
          dielectricHeight = value;
          result = UnitFormatter.formatScientific(value);
        }
      }
      shieldField.setText(result);
    } else {
      // With no toggle checked nothing is computed and no field is rewritten.
      return;
    }
  }

  /**
   * Calculates diameter of the inner conductor based on impedance of the line,
   * shield diameter and permittivity.
   */
  private static double solveConductorWidth(double impedance, double dielectricHeight, double permittivity) {
    // Inverse of solveImpedance: d = D * exp(-2*PI*sqrt(er)*Z / SQRT_CONSTANT); the negative sign
    // keeps d smaller than D.
    return dielectricHeight * exp(sqrt(permittivity) * (-2 * PI) * impedance / SQRT_CONSTANT);
  }

  /**
   * Calculates shield diameter based on impedance of the line, conductor
   * diameter and permittivity.
   */
  private static double solveShieldSpacing(double impedance, double conductorWidth, double permittivity) {
    // Inverse of solveImpedance solved for the outer size: D = d * exp(2*PI*sqrt(er)*Z /
    // SQRT_CONSTANT), always larger than d for positive Z.
    return conductorWidth * exp(sqrt(permittivity) * (2 * PI) * impedance / SQRT_CONSTANT);
  }

  /** Calculates line impedance from shield and conductor diameters and permittivity. */
  private static double solveImpedance(double dielectricHeight, double conductorWidth, double permittivity) {
    // Ratio is unit-free, so the result is the same whether both sizes are in mm or mil; a ratio
    // below 1 gives a negative log and a negative impedance, which updateResult discards.
    // SQRT_CONSTANT / (2*PI*sqrt(er)) is about 60 / sqrt(er); with D/d = 3.35 and er = 2.1 this
    // gives about 50 Ohm.
    return SQRT_CONSTANT * log(dielectricHeight / conductorWidth) / (sqrt(permittivity) * (2 * PI));
  }

  /**
   * Converts field value for display in millimeters, updates UI and returns
   * the converted value.
   */
  private static double readMm(EditText field) {
    // Parse failures and any other exception yield 0, which makes the later positivity checks in
    // updateResult skip the calculation.
    try {
      double result = UnitFormatter.parseValue(field.getText().toString());
      // The name says mm while the conversion is inches-to-metres from UnitFormatter; the value
      // written back replaces the field text.
      result = UnitFormatter.inchesToMetres(result);
      field.setText(UnitFormatter.formatScientific(result));
      // Reselecting keeps the focused field ready for overwriting after its text was replaced
      // programmatically.
      if (field.isFocused()) {
        field.selectAll();
      }
      return result;
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * Converts field value for display in mils, updates UI and returns the
   * converted value.
   */
  private static double readMil(EditText field) {
    try {
      double result = UnitFormatter.parseValue(field.getText().toString());
      result = UnitFormatter.metresToInches(result);
      field.setText(UnitFormatter.formatScientific(result));
      if (field.isFocused()) {
        field.selectAll();
      }
      return result;
    } catch (Exception ex) {
      return 0;
    }
  }

  @Override
  public final void afterTextChanged(Editable s) {
    // Set during unit conversion so rewritten field text is not parsed as user input.
    if (updating) {
      return;
    }
    try {
      // Only the focused field is treated as user input; programmatic setText on other fields also
      // fires this callback but is ignored.
      if (s == impedanceField.getEditableText() && impedanceField.isFocused()) {
        impedance = UnitFormatter.parseValue(s.toString());
        updateResult();
      } else if (s == condDField.getEditableText() && condDField.isFocused()) {
        conductorWidth = UnitFormatter.parseValue(s.toString());
        updateResult();
      } else if (s == shieldField.getEditableText() && shieldField.isFocused()) {
        dielectricHeight = UnitFormatter.parseValue(s.toString());
        updateResult();
      } else if (s == dielectricField.getEditableText() && dielectricField.isFocused()) {
        permittivity = UnitFormatter.parseValue(s.toString());
        updateResult();
      }
    } catch (NumberFormatException ex) {
    }
  }

  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  final void resetDefaults() {
    impedance = DEFAULT_IMPEDANCE;
    permittivity = DEFAULT_DIELECTRIC_CONSTANT;
    // Defaults must match the unit currently selected, because stored sizes are always in the
    // displayed unit.
    if (milUnits) {
      conductorWidth = 40;
      dielectricHeight = 134;
    } else {
      conductorWidth = DEFAULT_WIDTH_MM;
      dielectricHeight = DEFAULT_HEIGHT_MM;
    }
    dielectricField.setText(UnitFormatter.formatScientific(DEFAULT_DIELECTRIC_CONSTANT));
    impedanceField.setText(UnitFormatter.formatScientific(impedance));
    condDField.setText(UnitFormatter.formatScientific(conductorWidth));
    shieldField.setText(UnitFormatter.formatScientific(dielectricHeight));
    // Checking impedance triggers onCheckedChanged, which makes the impedance field read-only and
    // the others editable.
    impedanceToggle.setChecked(true);
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Listeners are detached so the setChecked calls below do not re-enter this method
    // recursively.
    shieldToggle.setOnCheckedChangeListener(null);
    impedanceToggle.setOnCheckedChangeListener(null);
    condToggle.setOnCheckedChangeListener(null);
    /* shield toggle arrow */
    shieldToggle.setChecked(buttonView == shieldToggle);
    // The active toggle cannot be clicked off, so exactly one quantity is always being computed.
    shieldToggle.setClickable(buttonView != shieldToggle);
    if (buttonView != shieldToggle) {
      // Restoring the saved input type reinstates a key listener that setKeyListener(null) removed
      // earlier.
      shieldField.setInputType(inputType);
    } else {
      shieldField.setKeyListener(null);
    }
    /* impedance toggle arrow */
    impedanceToggle.setChecked(buttonView == impedanceToggle);
    impedanceToggle.setClickable(buttonView != impedanceToggle);
    if (buttonView != impedanceToggle) {
      impedanceField.setInputType(inputType);
    } else {
      impedanceField.setKeyListener(null);
    }
    /* conductor toggle arrow */
    condToggle.setChecked(buttonView == condToggle);
    condToggle.setClickable(buttonView != condToggle);
    if (buttonView != condToggle) {
      condDField.setInputType(inputType);
    } else {
      condDField.setKeyListener(null);
    }
    /* attach event listeners back */
    shieldToggle.setOnCheckedChangeListener(this);
    impedanceToggle.setOnCheckedChangeListener(this);
    condToggle.setOnCheckedChangeListener(this);
  }

  /**
   * Recalculates internal variables when user clicks radio button to change
   * distance units between millimeters and mils.
   * 
   * @see RadioGroup.OnCheckedChangeListener#onCheckedChanged(RadioGroup, int)
   */
  @Override
  public final void onCheckedChanged(RadioGroup group, int checkedId) {
    // Blocks afterTextChanged while readMil/readMm rewrite field text.
    updating = true;
    double value;
    switch (checkedId) {
      // Radio button ids are the string resource ids assigned in onCreateView.
      case R.string.LblMil:
        milUnits = true;
        /* recalculate fields to mil */
        value = readMil(shieldField);
        dielectricHeight = value;
        value = readMil(condDField);
        conductorWidth = value;
      break;
      case R.string.LblMm:
        milUnits = false;
        /* recalculate fields to mm */
        value = readMm(shieldField);
        dielectricHeight = value;
        value = readMm(condDField);
        conductorWidth = value;
      break;
    }
    // No recalculation here; results update on the next edit or toggle change.
    updating = false;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Context c = getActivity();
    // Matches the mm radio button checked by default below.
    milUnits = false;
    /* radio group to switch between millimeters and mils */
    RadioGroup uomGroup = new RadioGroup(c);
    uomGroup.setOrientation(RadioGroup.HORIZONTAL);
    /* mm radio button */
    RadioButton unitButton = new RadioButton(c);
    unitButton.setText(R.string.LblMm);
    unitButton.setChecked(true);
    unitButton.setId(R.string.LblMm);
    uomGroup.addView(unitButton);
    /* mil radio button */
    unitButton = new RadioButton(c);
    unitButton.setText(R.string.LblMil);
    unitButton.setId(R.string.LblMil);
    uomGroup.addView(unitButton);
    /* data input fields */
    dielectricField = UiHelper.createInputField(c, 1);
    impedanceField = UiHelper.createInputField(c, 2);
    shieldField = UiHelper.createInputField(c, 3);
    condDField = UiHelper.createInputField(c, 4);
    // Captured before any toggle strips key listeners, so it holds the editable input type.
    inputType = impedanceField.getInputType();
    /* arrow switches */
    shieldToggle = BaseToolFragment.createArrowToggle(c);
    impedanceToggle = BaseToolFragment.createArrowToggle(c);
    condToggle = BaseToolFragment.createArrowToggle(c);
    shieldToggle.setOnCheckedChangeListener(this);
    impedanceToggle.setOnCheckedChangeListener(this);
    condToggle.setOnCheckedChangeListener(this);
    /* set default values */
    resetDefaults();
    /* attach event listeners */
    uomGroup.setOnCheckedChangeListener(this);
    dielectricField.addTextChangedListener(this);
    impedanceField.addTextChangedListener(this);
    shieldField.addTextChangedListener(this);
    condDField.addTextChangedListener(this);
    /* combine all views */
    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, -2, 1);
    LinearLayout upperView = new LinearLayout(c);
    upperView.addView(uomGroup, llp);
    TableLayout contentView = new TableLayout(c);
    /* switch layout parameters */
    TableRow.LayoutParams arrowParams = new TableRow.LayoutParams(-2, -2);
    int btnWidth = BaseToolFragment.dpToPx(c, 2f);
    arrowParams.setMargins(btnWidth, 0, btnWidth, 0);
    /* editor layout parameters */
    TableRow.LayoutParams tableParams = new TableRow.LayoutParams(0, -2, 1);
    /* row for line impedance */
    TableRow tr = new TableRow(c);
    TextView label = new TextView(c);
    label.setText(R.string.CalcLblImp);
    label.setGravity(Gravity.END);
    tr.addView(label);
    tr.addView(impedanceToggle, arrowParams);
    tr.addView(impedanceField, tableParams);
    label = new TextView(c);
    label.setText(R.string.CalcLblDielectricConst);
    label.setGravity(Gravity.END);
    tr.addView(label);
    tr.addView(dielectricField, tableParams);
    contentView.addView(tr);
    /* row for conductor properties */
    tr = new TableRow(c);
    label = new TextView(c);
    label.setText(R.string.CalcLblCondD);
    label.setGravity(Gravity.END);
    tr.addView(label);
    tr.addView(condToggle, arrowParams);
    tr.addView(condDField, tableParams);
    contentView.addView(tr);
    /* row for shield diameter */
    tr = new TableRow(c);
    label = new TextView(c);
    label.setText(R.string.CalcLblShieldD);
    label.setGravity(Gravity.END);
    tr.addView(label);
    tr.addView(shieldToggle, arrowParams);
    tr.addView(shieldField, tableParams);
    contentView.addView(tr);
    /* layout view that would contain all elements */
    LinearLayout mainView = new LinearLayout(c);
    mainView.setOrientation(LinearLayout.VERTICAL);
    mainView.setGravity(Gravity.CENTER_VERTICAL);
    ViewGroup.LayoutParams mainParams = new ViewGroup.LayoutParams(-1, -2);
    mainView.addView(upperView, mainParams);
    mainView.addView(contentView, mainParams);
    /* schematic view */
    SchematicView sv = new SchematicView(c, null, false);
    ArrayList<Shape> data = new ArrayList<Shape>();
    Ellipse el = new Ellipse(50, 50, 50, 50, 0, 360, /* fill */0xffa0a0a0, /* stroke */0xff804000, 7);
    data.add(el);
    el = new Ellipse(50, 50, 25, /* fill */0xff804000);
    data.add(el);
    Dimension di = new Dimension(null, 3, "d", 25, 75, 50, 125);
    data.add(di);
    di = new Dimension(null, 3, "D", 5, 95, 50, 175);
    data.add(di);
    TextLabel txl = new TextLabel(/* stroke */0xff000000, 7, 50, "\u03B5r", 8);
    data.add(txl);
    sv.setSchematic(data);
    mainView.addView(sv, new ViewGroup.LayoutParams(-1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, c.getResources().getDisplayMetrics())));
    // The tag lets code holding only the view find this fragment.
    mainView.setTag(this);
    /* let the layout take the initial focus */
    mainView.setFocusableInTouchMode(true);
    // Taking focus on the layout keeps the fields unfocused, so their initial text is not handled
    // as input.
    mainView.requestFocus();
    /* setup view */
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    return mainView;
  }

  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {
  }

}
