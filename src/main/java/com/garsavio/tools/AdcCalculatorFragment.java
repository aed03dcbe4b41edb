/*
 * Converts between an analog input voltage and an ADC output code, in both directions. Each edit
 * reaches afterTextChanged, which acts only on the focused field. Bits and SNR convert into each
 * other, and edits to bits, SNR, reference or input voltage recompute the decimal and hex codes
 * through recalculate. Edits to either code rewrite the other code and the input voltage through
 * updateVoltage. Signed mode treats codes as two's complement over the bit width, and onCreateView
 * must run first because it builds every widget and the shared number format.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import model.UnitFormatter;
import model.VoltageUnit;
import widgets.UiHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class AdcCalculatorFragment extends BaseToolFragment implements TextWatcher,
    AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener {

  /**
   * About 6.02 dB of dynamic range per bit; 24 bits give 144.49 dB, and adding OFFSET_DB (about
   * 1.76 dB) gives the default SNR of 146.3.
   */
  private static final double DB_PER_BIT = Math.log10(2.0) * 20.0;
  // Conversion from min SNR to integral bit count requires an offset.
  private static final double OFFSET_DB = Math.log10(Math.sqrt(1.5)) * 20.0;

  /**
   * Lookup table for toHex, indexed by one 4-bit nibble.
   */
  private static final char[] DIGITS =
    {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  private EditText bitsField;
  private EditText snrField;
  private EditText refVoltageField;
  private EditText inputVoltageField;
  private EditText decimalOutputField;
  private EditText hexOutputField;
  private Spinner unitSpinner;
  private CheckBox signedCheckBox;
  /**
   * Built in onCreateView with a space as grouping separator, so 8388 is shown as "8 388"; the
   * code-field handlers strip spaces so such text can be read back.
   */
  private DecimalFormat numberFormat = null;

  public AdcCalculatorFragment() {
  }

  /**
   * Recomputes both code fields from bits, reference and input voltage. A bits argument of zero or
   * less means re-read it from the bits field, capped at 62 so that 1L << bits stays a positive
   * long. Outputs are cleared when bits or the reference is not positive, or when a field fails to
   * parse.
   */
  private void recalculate(int bits) {
    try {
      if (bits <= 0) {
        bits = Math.min(62, (int)UnitFormatter.parseValue(bitsField.getText().toString()));
      }

      final double refVoltage = UnitFormatter.parseValue(refVoltageField.getText().toString());
      // The negated comparison also rejects a NaN reference.
      if (bits <= 0 || !(refVoltage > 0)) {
        decimalOutputField.setText("");
        hexOutputField.setText("");
        return;
      }

      final boolean signed = signedCheckBox.isChecked();
      final double inputVoltage = UnitFormatter.parseScaledValue(
          inputVoltageField.getText().toString(),
          ((VoltageUnit) unitSpinner.getSelectedItem()).getFactor());

      if (!signed) {
        // codeCount is 2^bits and max is the top code; for 8 bits these are 256 and 255.
        final long codeCount = 1L << bits;
        final long max = codeCount - 1;

        // Input is clamped to [0, refVoltage] and scaled to the code range.
        final long code = (long)(codeCount * (
            Math.max(0, Math.min(refVoltage, inputVoltage)) / refVoltage));
        // A full-scale input maps to codeCount, one past the top code, so it is capped. With 8
        // bits and a 5 V reference, a 5 V input gives 256, shown as 255, and 2.5 V gives 128.
        final long clamped = Math.min(max, code);

        decimalOutputField.setText(numberFormat.format(clamped));
        hexOutputField.setText(toHex(clamped, bits));
      } else {
        final long codeCount = 1L << bits;
        // Signed codes span -codeCount/2 to codeCount/2-1, while the input is scaled by the whole
        // codeCount, so ±ref/2 covers the range. With 8 bits and a 5 V reference, 2.5 V gives 128,
        // capped to 127, and -5 V gives -256, raised to -128.
        final long max = codeCount / 2 - 1;
        final long code = (long)(codeCount * (inputVoltage / refVoltage));
        final long clamped = Math.max(-max - 1, Math.min(max, code));

        decimalOutputField.setText(numberFormat.format(clamped));
        // toHex masks a negative code to the bit width, so -1 at 8 bits shows as FF.
        hexOutputField.setText(toHex(clamped, bits));
      }
    } catch (NumberFormatException e) {
      decimalOutputField.setText("");
      hexOutputField.setText("");
    }
  }

  /**
   * Inverse of recalculate: turns a code into code·ref/codeCount and writes it to the input field,
   * clamped to [0, ref] unsigned or [-ref/2, ref/2] signed. It does nothing when bits or the
   * reference is not positive, and both callers run it inside their NumberFormatException
   * handlers.
   */
  private void updateVoltage(int bits, double code) {
    final double refVoltage = UnitFormatter.parseValue(refVoltageField.getText().toString());
    if (bits <= 0 || !(refVoltage > 0)) {
      return;
    }

    final boolean signed = signedCheckBox.isChecked();
    if (!signed) {
      final long codeCount = 1L << bits;
      // Example: 8 bits, a 5 V reference and code 128 give 128·5/256 = 2.5 V.
      inputVoltageField.setText(UnitFormatter.formatVolt(
          Math.max(0, Math.min(refVoltage, (code * refVoltage) / codeCount))));
    } else {
      final long codeCount = 1L << bits;
      inputVoltageField.setText(UnitFormatter.formatVolt(
          Math.max(-refVoltage / 2, Math.min(refVoltage / 2, (code * refVoltage) / codeCount))));
    }
  }

  /**
   * Formats the low bits of v as hex, with digits grouped in pairs from the right. Each pass emits
   * one nibble, and every second pass also puts a space before it; the loop stops once the width
   * is covered. Twelve bits of 0xABC give "A BC", and 24 bits of 8388 give "00 20 C4". The 24-char
   * buffer fits 62 bits exactly: 16 digits plus 8 separators.
   */
  private static String toHex(long v, int bits) {
    // Masking keeps negative codes as two's complement within the width, and the unsigned shift
    // below stops sign bits from refilling v.
    v = v & ((1L << bits) - 1);
    boolean space = false;
    final char[] str = new char[24];
    int shift = 0;
    int i = str.length;
    do {
      --i;
      str[i] = DIGITS[(int)(v & 0xF)];
      if (space) {
        --i;
        str[i] = ' ';
      }
      space = !space;
      shift += 4;
      v >>>= 4;
    } while ((bits - shift) > 0);

    // A leading separator is left out.
    if (str[i] == ' ') { ++i; }
    return new String(str, i, str.length - i);
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Only the focused field's edits are acted on. Text these handlers write into other fields
    // also arrives here but matches no branch, because those fields lack focus, which keeps
    // updates from looping.
    if (s == bitsField.getEditableText() && bitsField.isFocused()) {
      // -1 survives a parse failure, so recalculate re-reads the bits field, fails again and
      // clears the outputs.
      int bits = -1;
      try {
        bits = Math.min(62, (int)UnitFormatter.parseValue(s.toString()));
        // Example: 16 bits give 16·6.02 + 1.76 ≈ 98.09 dB.
        snrField.setText(UnitFormatter.formatScientific((bits * DB_PER_BIT) + OFFSET_DB));
      } catch (NumberFormatException e) {
      }
      recalculate(bits);
    } else if (s == snrField.getEditableText() && snrField.isFocused()) {
      try {
        final double snr = UnitFormatter.parseValue(s.toString());
        // Rounds up to whole bits: an SNR of 100 gives (100 − 1.76)/6.02 ≈ 16.3, so 17 bits.
        bitsField.setText(
            Integer.toString((int)Math.ceil((snr - OFFSET_DB) /DB_PER_BIT)));
      } catch (NumberFormatException e) {
      }
      // bitsField was just rewritten but has no focus, so this call reads the new value from it.
      recalculate(-1);
    } else if (s == refVoltageField.getEditableText() && refVoltageField.isFocused()) {
      recalculate(-1);
    } else if (s == inputVoltageField.getEditableText() && inputVoltageField.isFocused()) {
      recalculate(-1);
    } else if (s == decimalOutputField.getEditableText() && decimalOutputField.isFocused()) {
      try {
        int bits = Math.min(62, (int)UnitFormatter.parseValue(bitsField.getText().toString()));
        // Spaces are stripped so grouped text such as "8 388" parses; the long casts below
        // truncate any fraction toward zero.
        double parsedDec =
            Double.parseDouble(s.toString().replaceAll(" ", ""));
        hexOutputField.setText(toHex((long)parsedDec, bits));
        updateVoltage(bits, parsedDec);
      } catch (NumberFormatException e) {
        // A bad decimal blanks the dependent fields instead of leaving stale values.
        hexOutputField.setText("");
        inputVoltageField.setText("");
      }
    } else if (s == hexOutputField.getEditableText() && hexOutputField.isFocused()) {
      try {
        int bits = Math.min(62, (int)UnitFormatter.parseValue(bitsField.getText().toString()));
        // Group separators inserted by toHex are removed before the base-16 parse.
        long rawHex = Long.parseLong(s.toString().replaceAll(" ", ""), 16);
        // Sign-extends when the top bit of the width is set: with 8 bits, FF gives 255 − 256 = −1.
        if (signedCheckBox.isChecked() && bits > 0 && ((rawHex >>> (bits - 1)) & 1) != 0) {
          rawHex -= 1L << bits;
        }
        double parsedHex = rawHex;
        decimalOutputField.setText(numberFormat.format(parsedHex));
        updateVoltage(bits, parsedHex);
      } catch (NumberFormatException e) {
        decimalOutputField.setText("");
        inputVoltageField.setText("");
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  void resetDefaults() {
    // The defaults agree with one another: 24 bits give 146.3 dB, and 8388 is 0x20C4 in 24-bit
    // grouping.
    bitsField.setText("24");
    snrField.setText("146.3");
    refVoltageField.setText("5");
    inputVoltageField.setText("2.5");
    decimalOutputField.setText("8 388");
    hexOutputField.setText("00 20 C4");
    signedCheckBox.setChecked(false);
    unitSpinner.setSelected(false);
    // The unit spinner starts on mV.
    unitSpinner.setSelection(VoltageUnit.mV.ordinal(), false);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Toggling signed mode recomputes the codes from the current input voltage.
    recalculate(-1);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Activity activity = this.getActivity();

    // *** Initialization ***

    final DecimalFormatSymbols sym = new DecimalFormatSymbols();
    sym.setGroupingSeparator(' ');
    numberFormat = new DecimalFormat("###,##0", sym);
    numberFormat.setGroupingSize(3);

    bitsField = UiHelper.createInputField(activity, 1);
    snrField = UiHelper.createInputField(activity, 2);
    refVoltageField = UiHelper.createInputField(activity, 3);
    inputVoltageField = UiHelper.createInputField(activity, 4);
    decimalOutputField = UiHelper.createInputField(activity, 5);
    hexOutputField = UiHelper.createInputField(activity, 6);
    signedCheckBox = new CheckBox(activity);
    signedCheckBox.setText(R.string.CalcLblSigned);

    unitSpinner = new Spinner(activity);
    unitSpinner.setAdapter(UiHelper.createArrayAdapter(activity, VoltageUnit.values()));

    bitsField.setHint("≤ 62");
    refVoltageField.setHint("> 0");

    // Defaults are written before the text watchers and listeners are attached, so they fire no
    // handlers.
    resetDefaults();

    bitsField.addTextChangedListener(this);
    snrField.addTextChangedListener(this);
    refVoltageField.addTextChangedListener(this);
    inputVoltageField.addTextChangedListener(this);
    decimalOutputField.addTextChangedListener(this);
    hexOutputField.addTextChangedListener(this);

    signedCheckBox.setOnCheckedChangeListener(this);
    unitSpinner.setOnItemSelectedListener(this);

    // *** Layout ***
    final LinearLayout llMain = new LinearLayout(activity);
    llMain.setOrientation(LinearLayout.VERTICAL);

    final LinearLayout.LayoutParams llpWeightOne =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    final ViewGroup.LayoutParams vlpMatchParentWrapContent =
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // Section 1.
    {
      final LinearLayout llGroup1 = new LinearLayout(activity);
      {
        final TextView lblResolution = new TextView(activity);
        lblResolution.setText(R.string.CalcLblResolution);
        lblResolution.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        llGroup1.addView(lblResolution);

        llGroup1.addView(bitsField, llpWeightOne);
        llGroup1.addView(snrField, llpWeightOne);
        llGroup1.addView(signedCheckBox);
      }

      final LinearLayout llGroup2 = new LinearLayout(activity);
      {
        final TextView lblRefV = new TextView(activity);
        lblRefV.setText(R.string.CalcLblRefV);
        lblRefV.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        llGroup2.addView(lblRefV);

        llGroup2.addView(refVoltageField, llpWeightOne);

        final TextView lblInV = new TextView(activity);
        lblInV.setText(R.string.CalcLblInV);
        lblInV.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        llGroup2.addView(lblInV);

        llGroup2.addView(inputVoltageField, llpWeightOne);
        llGroup2.addView(unitSpinner,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
      }

      llMain.addView(llGroup1);
      llMain.addView(llGroup2);
    }

    // Section 2.
    {
      final TableLayout tlGroup3 = new TableLayout(activity);
      tlGroup3.addView(
          labeledRow(activity, R.string.CalcLblDecimal, decimalOutputField),
          vlpMatchParentWrapContent);
      tlGroup3.addView(
          labeledRow(activity, R.string.CalcLblHex, hexOutputField),
          vlpMatchParentWrapContent);

      llMain.addView(tlGroup3);
    }

    final LinearLayout llContent = new LinearLayout(activity);
    llContent.setOrientation(LinearLayout.VERTICAL);
    llContent.setGravity(Gravity.CENTER_VERTICAL);
    llContent.addView(llMain, vlpMatchParentWrapContent);
    // The container takes focus at start, so no input field is focused and the text watchers stay
    // idle until the user picks one.
    llContent.setFocusableInTouchMode(true);
    llContent.requestFocus();

    // The window resizes when the soft keyboard appears.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    return llContent;
  }

  @Override
  public void onItemSelected(AdapterView parent, View view, int position, long id) {
    if (parent == unitSpinner) {
      // A unit change recomputes nothing here; it only moves focus to the input voltage field.
      focusAndSelectAll(inputVoltageField);
    }
  }

  @Override
  public void onNothingSelected(AdapterView adapterView) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

}
