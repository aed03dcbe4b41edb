/*
 * Estimates the best reflection reachable when matching a reactive load over a frequency band, and
 * updates the result as the user types. Five number fields hold fmin, f0, fmax and the load's real
 * and imaginary parts, laid out in two tables above one text view. The fragment watches all five
 * fields. Each change reparses them all in updateReflectionInfo and either rewrites the result
 * text or blanks it when the input is unusable.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import model.UnitFormatter;
import widgets.UiHelper;

public class ReflectionInfoFragment extends BaseToolFragment implements TextWatcher
{
    private EditText fminField;
    private EditText fmaxField;
    private EditText f0Field;
    private EditText loadReField;
    private EditText loadImField;
    private TextView infoView;

    @Override
    public final View onCreateView (LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        final Activity act = getActivity();

        fminField = UiHelper.createNumberField(act, 1);
        fmaxField = UiHelper.createNumberField(act, 2);
        f0Field = UiHelper.createNumberField(act, 3);
        loadReField = UiHelper.createNumberField(act, 4);
        loadImField = UiHelper.createNumberField(act, 5);

        infoView = UiHelper.createHeaderView(act);
        // Runs before the text watchers are attached below, so filling in the defaults here
        // triggers only the single explicit update inside resetDefaults.
        resetDefaults();

        ViewGroup.LayoutParams wholeScreen = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
// Top table - frequencies
        TableRow.LayoutParams columnParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        TableLayout freqTable = new TableLayout(act);

        TableRow tr = new TableRow(act);
        tr.addView(UiHelper.createHeaderView(act, R.string.CalcHdrFminM), columnParams);
        tr.addView(UiHelper.createHeaderView(act, R.string.CalcHdrF0M), columnParams);
        tr.addView(UiHelper.createHeaderView(act, R.string.CalcHdrFmaxM), columnParams);
        freqTable.addView(tr, wholeScreen);
        tr = new TableRow(act);
        tr.addView(fminField, columnParams);
        tr.addView(f0Field, columnParams);
        tr.addView(fmaxField, columnParams);
        freqTable.addView(tr, wholeScreen);
        root.addView(freqTable);
// Bottom table - load impedance
        TableLayout loadTable = new TableLayout(act);

        tr = new TableRow(act);
        tr.addView(UiHelper.createHeaderView(act, R.string.CalcHdrLoadRe), columnParams);
        tr.addView(UiHelper.createHeaderView(act, R.string.CalcHdrLoadIm), columnParams);
        loadTable.addView(tr, wholeScreen);
        tr = new TableRow(act);
        tr.addView(loadReField, columnParams);
        tr.addView(loadImField, columnParams);
        loadTable.addView(tr, wholeScreen);
        root.addView(loadTable);
        root.addView(infoView, wholeScreen);
        // ADJUST_RESIZE lets the window shrink for the keyboard, so the fields and results stay
        // reachable while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        fminField.addTextChangedListener(this);
        fmaxField.addTextChangedListener(this);
        f0Field.addTextChangedListener(this);
        loadReField.addTextChangedListener(this);
        loadImField.addTextChangedListener(this);

        return root;
    }

    @Override
    final void resetDefaults()
    {
        // When called after the watchers are attached, each setText also fires afterTextChanged.
        // Mixes of old and new values are therefore computed in between, before the final update
        // settles the text.
        f0Field.setText("1");
        fminField.setText("0.1");
        fmaxField.setText("2");
        loadReField.setText("50");
        loadImField.setText("50");
        updateReflectionInfo();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public final void afterTextChanged(Editable s)
    {
        // An edit in any of the five fields recomputes from all of them.
        updateReflectionInfo();
    }

    private void updateReflectionInfo()
    {
        try
        {
            double f0 = UnitFormatter.parseValue(f0Field.getText().toString());
            double fmin = UnitFormatter.parseValue(fminField.getText().toString());
            double fmax = UnitFormatter.parseValue(fmaxField.getText().toString());
            double re = UnitFormatter.parseValue(loadReField.getText().toString());
            double im = UnitFormatter.parseValue(loadImField.getText().toString());
            // Requires a positive band with f0 inside it. Anything else, or a parse failure, falls
            // through to the blank text.
            if (fmin > 0 && fmin < fmax && fmin <= f0 && f0 <= fmax)
            {
                // q first holds f0 over the bandwidth and is then reused as the reflection
                // coefficient exp(-π·(f0/Δf)/|X/R|). With the defaults (f0 1, band 0.1 to 2, load
                // 50+j50), f0/Δf is about 0.526, which gives a coefficient of about 0.191.
                double q = f0 / (fmax - fmin);
                // A purely resistive load (im equal to 0) gets coefficient 0, which means VSWR 1,
                // mismatch loss 0 and infinite return loss.
                q = (im != 0) ? Math.exp(-Math.PI * q / Math.abs(im / re)) : 0;
                // From the default coefficient of 0.191, VSWR comes out at about 1.47, mismatch
                // loss at about 0.16 dB and return loss at about 14.4 dB.
                double vswr = (1 + q) / (1 - q);
                double mismatchLoss = -10 * Math.log10(1 - q * q);
                double returnLoss = (q != 0) ? -20 * Math.log10(q) : Double.POSITIVE_INFINITY;
                infoView.setText(getString(R.string.CalcLblBestReflectionInfo4,
                        UnitFormatter.formatScientific(q),
                        UnitFormatter.formatScientific(vswr),
                        UnitFormatter.formatScientific(mismatchLoss),
                        UnitFormatter.formatScientific(returnLoss)));
                return;
            }
        }
        catch (Exception e) {}
        infoView.setText("\n\n\n");
    }
}
