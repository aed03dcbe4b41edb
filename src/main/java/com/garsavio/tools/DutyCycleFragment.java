/*
 * Computes a square wave's on-time and off-time from its frequency and duty cycle, or the duty
 * cycle and the other time from an edited on-time or off-time, and redraws a two-period preview of
 * the wave. Every text edit reaches afterTextChanged, which acts only for the focused field, so
 * values written back by code start no further recalculation. recalculate and the two time
 * branches read the factors of the two unit spinners, and updateSchematic reshapes the preview by
 * rewriting schematicPoints. onCreateView writes the defaults before it attaches the listeners.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;

import java.util.ArrayList;

import model.FrequencyUnit;
import model.TimeUnit;
import model.UnitFormatter;
import drawing.Line;
import drawing.Shape;
import widgets.SchematicView;
import widgets.UiHelper;

public final class DutyCycleFragment extends BaseToolFragment implements TextWatcher, AdapterView.OnItemSelectedListener {

    private EditText frequencyInput;

    private EditText dutyInput;

    private EditText onTimeInput;

    private EditText offTimeInput;

    private Spinner freqUnitSpinner;

    private Spinner timeUnitSpinner;

    private SchematicView schematicView;

    /**
     * X coordinates of nine points tracing two periods of 200 units each. The matching y array in
     * onCreateView is 0,50,50,0,0,50,50,0,0, so the wave is at the 50 level from the start of each
     * period to its edge. Only indices 2,3 and 6,7 ever move.
     */
    private final float[] schematicPoints = new float[]{0, 0, 100, 100, 200, 200, 300, 300, 400};

    /**
     * Derives on-time and off-time from frequency and duty percent. A parse failure, a frequency
     * of zero or below, or a duty outside (0, 100] blanks both outputs instead.
     */
    private void recalculate() {
        try {
            double freq = UnitFormatter.parseScaledValue(frequencyInput.getText().toString(), ((FrequencyUnit) freqUnitSpinner.getSelectedItem()).getFactor());
            double alpha = UnitFormatter.parseValue(dutyInput.getText().toString());

            if (freq > 0 && alpha > 0 && alpha <= 100) {
                alpha /= 100;
                updateSchematic(alpha);

                // T is the reciprocal of the scaled frequency, and dividing by the time unit's
                // factor expresses the results in that unit. For example, a scaled frequency of
                // 1.6e6 and a factor of 1e-9 give T = 6.25e-7, which at 80 % yields an on-time of
                // 500 and an off-time of 125, the same as resetDefaults.
                double T = 1 / freq;

                double fac = ((TimeUnit) timeUnitSpinner.getSelectedItem()).getFactor();
                onTimeInput.setText(UnitFormatter.formatScientific(T * alpha / fac));
                offTimeInput.setText(UnitFormatter.formatScientific(T * (1.0 - alpha) / fac));
                return;
            }
        } catch (NumberFormatException ignored) {
        }
        onTimeInput.setText("");
        offTimeInput.setText("");
    }

    /**
     * Moves the edge of each period to alpha * 200 within its 200-unit span. With alpha 0.8 the
     * edges land at x 160 and 360. Invalidating the view makes it draw the new shape.
     */
    private void updateSchematic(double alpha) {
        float shX = (float) alpha * 200.0f;

        schematicPoints[2] = schematicPoints[3] = shX;
        schematicPoints[7] = schematicPoints[6] = shX + 200;
        schematicView.invalidate();
    }

    /**
     * Dispatches on which field owns the edited text and whether that field has focus. The focus
     * check stops feedback loops: setText on the other fields fires this method again, but those
     * fields are not focused, so the call is ignored. Frequency and duty edits recompute both
     * times, while a time edit recomputes the other time and the duty.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if ((editable == frequencyInput.getEditableText()) && frequencyInput.isFocused()) {
            recalculate();
        } else if ((editable == dutyInput.getEditableText()) && dutyInput.isFocused()) {
            recalculate();
        } else if ((editable == onTimeInput.getEditableText()) && onTimeInput.isFocused()) {
            // On-time must be positive and shorter than the period, otherwise off-time and duty
            // are blanked. For example, T of 625 and an on-time of 500 in the same unit give an
            // off-time of 125 and a duty of 80.
            try {
                double freq = UnitFormatter.parseScaledValue(frequencyInput.getText().toString(), ((FrequencyUnit) freqUnitSpinner.getSelectedItem()).getFactor());
                double onTime = UnitFormatter.parseScaledValue(onTimeInput.getText().toString(), ((TimeUnit) timeUnitSpinner.getSelectedItem()).getFactor());
                if (freq > 0 && onTime > 0) {
                    double T = 1 / freq;

                    if (onTime < T) {
                        double fac = ((TimeUnit) timeUnitSpinner.getSelectedItem()).getFactor();
                        offTimeInput.setText(UnitFormatter.formatScientific((T - onTime) / fac));
                        double alpha = onTime / T;
                        updateSchematic(alpha);
                        dutyInput.setText(UnitFormatter.formatScientific(alpha * 100.0));
                        return;
                    }
                }
            } catch (NumberFormatException ignored) {
            }
            offTimeInput.setText("");
            dutyInput.setText("");
        } else if ((editable == offTimeInput.getEditableText()) && offTimeInput.isFocused()) {
            // Mirrors the on-time branch: on-time is T minus off-time, and the duty is that share
            // of T. An off-time of zero, one at or beyond T, or text that does not parse blanks
            // both on-time and duty.
            try {
                double freq = UnitFormatter.parseScaledValue(frequencyInput.getText().toString(), ((FrequencyUnit) freqUnitSpinner.getSelectedItem()).getFactor());
                double offTime = UnitFormatter.parseScaledValue(offTimeInput.getText().toString(), ((TimeUnit) timeUnitSpinner.getSelectedItem()).getFactor());
                if (freq > 0 && offTime > 0) {
                    double T = 1 / freq;

                    if (offTime < T) {
                        double fac = ((TimeUnit) timeUnitSpinner.getSelectedItem()).getFactor();
                        onTimeInput.setText(UnitFormatter.formatScientific((T - offTime) / fac));
                        double alpha = (T - offTime) / T;
                        updateSchematic(alpha);
                        dutyInput.setText(UnitFormatter.formatScientific(alpha * 100.0));
                        return;
                    }
                }
            } catch (NumberFormatException ignored) {
            }
            onTimeInput.setText("");
            dutyInput.setText("");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Writes a consistent preset of 80 % with its matching times, moves the spinners without
     * animation and sets the preview to the same 0.8 duty. The text set here triggers no
     * recalculation unless one of the fields is focused.
     */
    @Override
    void resetDefaults() {
        frequencyInput.setText("1600");
        dutyInput.setText("80");
        onTimeInput.setText("500");
        offTimeInput.setText("125");
        freqUnitSpinner.setSelected(false);
        freqUnitSpinner.setSelection(FrequencyUnit.kHz.ordinal(), false);
        timeUnitSpinner.setSelected(false);
        timeUnitSpinner.setSelection(TimeUnit.ns.ordinal(), false);
        updateSchematic(0.8);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();

        frequencyInput = UiHelper.createInputField(activity, 1); //Frequency
        dutyInput = UiHelper.createInputField(activity, 2); //Duty Cycle
        onTimeInput = UiHelper.createInputField(activity, 3); //On-Time
        offTimeInput = UiHelper.createInputField(activity, 4); //Off-Time

        freqUnitSpinner = new Spinner(activity);
        freqUnitSpinner.setAdapter(UiHelper.createArrayAdapter(activity, FrequencyUnit.values()));

        timeUnitSpinner = new Spinner(activity);
        timeUnitSpinner.setAdapter(UiHelper.createArrayAdapter(activity, TimeUnit.values()));

        //Prepare schematic - square-wave preview of the duty cycle.
        schematicView = new SchematicView(activity, null, false);

        ArrayList<Shape> schematic = new ArrayList<>(1);
        // The line takes schematicPoints as its x coordinates and a fixed y array, and is drawn in
        // the grid colour. updateSchematic later edits those x values.
        schematic.add(new Line(Shape.colorGrid, schematicPoints, new float[]{0, 50, 50, 0, 0, 50, 50, 0, 0}));
        schematicView.setSchematic(schematic);

        // Runs before the text watchers are attached, so the presets are written without
        // triggering any recalculation.
        resetDefaults(); //Initialize with preset values.

        //Initialize dependencies: on the 'values' of input fields.
        frequencyInput.addTextChangedListener(this);
        dutyInput.addTextChangedListener(this);
        onTimeInput.addTextChangedListener(this);
        offTimeInput.addTextChangedListener(this);

        freqUnitSpinner.setOnItemSelectedListener(this);
        timeUnitSpinner.setOnItemSelectedListener(this);

        //Arrange layout.
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the weighted fields in a row share that row's spare width
        // equally.
        LinearLayout.LayoutParams weightLayoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);

        ViewGroup.LayoutParams entryGapLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams fillFixedLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        //Block 1. Line 1
        LinearLayout blockLayout = new LinearLayout(activity);
        TextView resultLabel = new TextView(activity);
        resultLabel.setText(R.string.CalcLblFreq);
        resultLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        blockLayout.addView(resultLabel); //On Frequency: Left
        blockLayout.addView(frequencyInput, weightLayoutParams);
        blockLayout.addView(freqUnitSpinner, fillFixedLayoutParams);

        resultLabel = new TextView(activity);
        resultLabel.setText(R.string.CalcLblDuty);
        resultLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        blockLayout.addView(resultLabel); //On Duty: Right
        blockLayout.addView(dutyInput, weightLayoutParams);
        linearLayout.addView(blockLayout);

        //Block 2. Line 2
        blockLayout = new LinearLayout(activity);
        resultLabel = new TextView(activity);
        resultLabel.setText(R.string.CalcLblOnTime);
        resultLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        blockLayout.addView(resultLabel); //On time: Left
        blockLayout.addView(onTimeInput, weightLayoutParams);

        resultLabel = new TextView(activity);
        resultLabel.setText(R.string.CalcLblOffTime);
        resultLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        blockLayout.addView(resultLabel); //Off Time: Right
        blockLayout.addView(offTimeInput, weightLayoutParams);
        blockLayout.addView(timeUnitSpinner, fillFixedLayoutParams);

        linearLayout.addView(blockLayout);

        //Combined two blocks and schematic.
        LinearLayout baseLayout = new LinearLayout(activity);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setGravity(Gravity.CENTER_VERTICAL);
        baseLayout.addView(linearLayout, entryGapLayoutParams);
        // The preview is 50 dp tall, converted to pixels for this display.
        baseLayout.addView(schematicView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())
        ));

        // The container takes focus so that no input field starts focused, because
        // afterTextChanged acts only on focused fields.
        baseLayout.setFocusableInTouchMode(true);
        baseLayout.requestFocus();

        // The window resizes above the soft keyboard instead of being covered by it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return baseLayout;
    }

    /**
     * A frequency-unit change only focuses and selects the frequency field so the user can
     * re-enter it. A time-unit change recalculates at once, so both times are shown again in the
     * new unit, computed from frequency and duty.
     */
    @Override
    public void onItemSelected(AdapterView adapterView, View view, int i, long id) {
        if (adapterView == freqUnitSpinner) {
            focusAndSelectAll(frequencyInput);
        } else if (adapterView == timeUnitSpinner) {
            recalculate();
        }
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
