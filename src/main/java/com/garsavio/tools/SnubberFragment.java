/*
 * Computes a snubber capacitor and resistor from two measured frequencies, a capacitance and a
 * damping factor, and shows them as one line of text. Any edit of the four fields calls
 * recalculate through afterTextChanged. recalculate parses each field with its unit spinner's
 * factor, then either calls showSnubber or clears the result. The unit spinners only move focus to
 * their field, so a unit change takes effect at the next text change. resetDefaults runs after the
 * text listeners are attached, so its writes themselves produce the default result.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import model.FaradUnit;
import model.FrequencyUnit;
import model.UnitFormatter;
import widgets.UiHelper;

public final class SnubberFragment extends BaseToolFragment implements TextWatcher, AdapterView.OnItemSelectedListener {

    /**
     * One line of output, empty whenever the inputs are not usable.
     */
    private TextView resultView;
    private EditText frequencyField;
    private EditText capacitanceField;
    private EditText resonantFrequencyField;
    private EditText dampingField;
    private Spinner frequencyUnitSpinner;
    private Spinner resonantUnitSpinner;
    private Spinner capacitanceUnitSpinner;

    /**
     * A result appears only when both frequencies are positive, the first exceeds the second, and
     * capacitance and damping are positive; parse errors and every other case fall through to
     * clearing the text.
     */
    private void recalculate() {
        try {
            String freqText1 = this.frequencyField.getText().toString();
            FrequencyUnit freqU1 = (FrequencyUnit) this.frequencyUnitSpinner.getSelectedItem();
            double freq1 = UnitFormatter.parseScaledValue(freqText1, freqU1.getFactor());

            String freqText2 = this.resonantFrequencyField.getText().toString();
            FrequencyUnit freqU2 = (FrequencyUnit) this.resonantUnitSpinner.getSelectedItem();
            double freq2 = UnitFormatter.parseScaledValue(freqText2, freqU2.getFactor());

            String capText = this.capacitanceField.getText().toString();
            FaradUnit capU = (FaradUnit) this.capacitanceUnitSpinner.getSelectedItem();
            double cap = UnitFormatter.parseScaledValue(capText, capU.getFactor());

            String dampText = this.dampingField.getText().toString();
            double damp = UnitFormatter.parseValue(dampText);

            // freq1 > freq2 keeps (freq1/freq2)² − 1 positive, so showSnubber divides by a
            // positive number and takes the root of a positive value.
            if (freq2 > 0 && freq1 > freq2 && cap > 0 && damp > 0) {
                this.showSnubber(freq1, cap, freq2, damp);
                return;
            }
        } catch (NumberFormatException ex) {
            // invalid input clears the result below
        }
        this.resultView.setText("");
    }

    /**
     * Defaults traced: 31.25 MHz, 3200 pF, 22.2 MHz and damping 1 give u1 ≈ 1.4077, u2 ≈ 0.9815,
     * cs ≈ 3260 pF, rs ≈ 1.562 Ω halved to 0.781 Ω, and cp ≈ 6.52 nF.
     */
    private void showSnubber(double freq1, double cap1, double freq2, double damping) {
        double u1 = freq1 / freq2;
        double u2 = u1 * u1 - 1;
        double cs = cap1 / u2;
        // Since cap1/u2 is cs, the first quotient equals 1/((2π·freq1)²·cs), the inductance that
        // resonates with cs at freq1; rs is therefore the square root of that inductance over cs.
        double rs = Math.sqrt(u2 / (4 * Math.PI * Math.PI * freq1 * freq1 * cap1) / cs);
        // Divides by twice the damping factor: damping 1 halves the value and damping 2 quarters
        // it.
        rs = rs / (2 * damping);
        // cp is the capacitance whose reactance at freq1 equals rs.
        double cp = 1 / (2 * Math.PI * rs * freq1);
        this.resultView.setText(TheApp.formatString(R.string.CSnubResult,
                UnitFormatter.formatFarad(cp),
                UnitFormatter.formatResistance(rs)));
    }

    @Override
    public final void afterTextChanged(Editable input) {
        // Runs after every text change in any of the four fields.
        this.recalculate();
    }

    @Override
    public final void beforeTextChanged(CharSequence input, int start, int count, int after) {
        // no action
    }

    /**
     * Each setText here triggers recalculate, but the spinner selections do not. The damping text
     * is written last, after every unit is selected, so that final recalculation sees all defaults
     * in place.
     */
    @Override
    final void resetDefaults() {
        this.frequencyField.setText("31.25");
        this.frequencyUnitSpinner.setSelection(FrequencyUnit.MHz.ordinal());
        this.capacitanceField.setText("3200");
        this.capacitanceUnitSpinner.setSelection(FaradUnit.pF.ordinal());
        this.resonantFrequencyField.setText("22.2");
        this.resonantUnitSpinner.setSelection(FrequencyUnit.MHz.ordinal());
        this.dampingField.setText("1");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = this.getActivity();
        // The spinners must exist before resetDefaults selects units in them.
        this.frequencyUnitSpinner = new Spinner(activity);
        this.frequencyUnitSpinner.setAdapter(UiHelper.createArrayAdapter(activity, FrequencyUnit.values()));
        this.resonantUnitSpinner = new Spinner(activity);
        this.resonantUnitSpinner.setAdapter(UiHelper.createArrayAdapter(activity, FrequencyUnit.values()));
        this.capacitanceUnitSpinner = new Spinner(activity);
        this.capacitanceUnitSpinner.setAdapter(UiHelper.createArrayAdapter(activity, FaradUnit.values()));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TextView descText1 = new TextView(activity);
        descText1.setText(R.string.CSnubStep1);
        layout.addView(descText1);
        LinearLayout freqLayout1 = new LinearLayout(activity);
        TextView freqText1 = new TextView(activity);
        freqText1.setText(R.string.CalcLblFreqF);
        freqText1.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        freqLayout1.addView(freqText1, wrapParams);
        this.frequencyField = UiHelper.createInputField(activity, 1);
        freqLayout1.addView(this.frequencyField, fieldParams);
        freqLayout1.addView(this.frequencyUnitSpinner, wrapParams);
        layout.addView(freqLayout1);
        layout.addView(UiHelper.createSeparator(activity));
        TextView descText2 = new TextView(activity);
        descText2.setText(R.string.CSnubStep2);
        layout.addView(descText2);
        LinearLayout freqLayout2 = new LinearLayout(activity);
        TextView freqText2 = new TextView(activity);
        freqText2.setText(R.string.CalcLblCapC);
        freqText2.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        freqLayout2.addView(freqText2, wrapParams);
        this.capacitanceField = UiHelper.createInputField(activity, 2);
        freqLayout2.addView(this.capacitanceField, fieldParams);
        freqLayout2.addView(this.capacitanceUnitSpinner, wrapParams);
        layout.addView(freqLayout2);
        layout.addView(UiHelper.createSeparator(activity));
        TextView descText3 = new TextView(activity);
        descText3.setText(R.string.CSnubStep3);
        layout.addView(descText3);
        LinearLayout freqLayout3 = new LinearLayout(activity);
        TextView freqText3 = new TextView(activity);
        freqText3.setText(R.string.CalcLblFreqF);
        freqText3.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        freqLayout3.addView(freqText3, wrapParams);
        this.resonantFrequencyField = UiHelper.createInputField(activity, 3);
        freqLayout3.addView(this.resonantFrequencyField, fieldParams);
        freqLayout3.addView(this.resonantUnitSpinner, wrapParams);
        layout.addView(freqLayout3);
        layout.addView(UiHelper.createSeparator(activity));
        TextView descText4 = new TextView(activity);
        descText4.setText(R.string.CSnubStep4);
        layout.addView(descText4);
        LinearLayout dampingLayout = new LinearLayout(activity);
        TextView dampingText = new TextView(activity);
        dampingText.setText(R.string.CalcLblDamping);
        dampingText.setGravity(Gravity.END);
        dampingLayout.addView(dampingText);
        this.dampingField = UiHelper.createInputField(activity, 4);
        dampingLayout.addView(this.dampingField, fieldParams);
        layout.addView(dampingLayout);
        layout.addView(UiHelper.createSeparator(activity));
        this.resultView = UiHelper.createHeaderView(activity);
        layout.addView(this.resultView);
        // Listeners are attached before resetDefaults, so the default values produce a result at
        // once.
        this.frequencyUnitSpinner.setOnItemSelectedListener(this);
        this.resonantUnitSpinner.setOnItemSelectedListener(this);
        this.capacitanceUnitSpinner.setOnItemSelectedListener(this);
        this.frequencyField.addTextChangedListener(this);
        this.resonantFrequencyField.addTextChangedListener(this);
        this.capacitanceField.addTextChangedListener(this);
        this.dampingField.addTextChangedListener(this);
        this.resetDefaults();
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.addView(layout);
        // The window resizes for the soft keyboard, and the ScrollView keeps the lower fields
        // reachable.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return scrollView;
    }

    @Override
    public final void onItemSelected(AdapterView adapter, View itemWidget, int index, long id) {
        // Focuses the matching field and selects its text without recomputing, so the new unit
        // applies when that text next changes.
        if (adapter == this.frequencyUnitSpinner) {
            BaseToolFragment.focusAndSelectAll(this.frequencyField);
        } else if (adapter == this.resonantUnitSpinner) {
            BaseToolFragment.focusAndSelectAll(this.resonantFrequencyField);
        } else if (adapter == this.capacitanceUnitSpinner) {
            BaseToolFragment.focusAndSelectAll(this.capacitanceField);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapter) {
        // no action
    }

    @Override
    public final void onTextChanged(CharSequence input, int start, int before, int count) {
        // no action
    }
}
