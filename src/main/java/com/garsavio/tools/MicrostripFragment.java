/*
 * Computes one of three linked values for a two-conductor line: the impedance, the diameter d or
 * the spacing D, from the others and the dielectric constant. The checked toggle chooses the
 * unknown. Typing in a focused field goes through afterTextChanged, which parses the value and
 * calls recalculate. recalculate writes the unknown into its field and the gap D − d into
 * resultField. The unit radio group rescales the length fields between mm and mil in place. The
 * shared `updating` flag stops the code's own setText calls from starting another recalculation.
 */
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

import java.util.ArrayList;

import drawing.Dimension;
import drawing.Ellipse;
import drawing.Shape;
import drawing.TextLabel;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;

public class MicrostripFragment extends BaseToolFragment implements TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
{
    /**
     * widthField holds the impedance, not a width; its value lives in `width`.
     */
    private EditText dielectricConstField, widthField, distanceField, condDField;
    private TextView resultField;
    private ToggleButton distanceToggle, impedanceToggle, condDToggle;

    /**
     * Input type captured from an untouched field, used to make a field editable again after
     * setKeyListener(null) made it read-only.
     */
    private int inputType = 0;
    private double width = 75.0, condD = 1.016, distance = 1.221, dielectricConst = 1.0;
    /**
     * `updating` is true only while code writes into the fields, so afterTextChanged ignores those
     * edits; `imperial` selects which default lengths resetDefaults uses.
     */
    private boolean updating = false, imperial = false;
    private static final double IMPEDANCE_SCALE = Math.sqrt(141925.72931376213); // impedance of free space, about 376.73 ohms
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Context context = getActivity();
        imperial = false;

        final RadioGroup unitGroup = new RadioGroup(context);
        unitGroup.setOrientation(LinearLayout.HORIZONTAL);
        final RadioButton rb1 = new RadioButton(context);
        rb1.setText(R.string.LblMm);
        rb1.setChecked(true);
        // The ids are the string resource ids, so the unit handler can switch on the same
        // constants.
        rb1.setId(R.string.LblMm);
        unitGroup.addView(rb1);
        final RadioButton rb2 = new RadioButton(context);
        rb2.setText(R.string.LblMil);
        rb2.setId(R.string.LblMil);
        unitGroup.addView(rb2);

        dielectricConstField = UiHelper.createInputField(context, 1);
        widthField = UiHelper.createInputField(context, 2);
        distanceField = UiHelper.createInputField(context, 3);
        resultField = new TextView(context);
        condDField = UiHelper.createInputField(context, 4);

        inputType = widthField.getInputType();

        // Toggle listeners are attached before resetDefaults, so its setChecked(true) on
        // impedanceToggle runs the toggle handler and makes the impedance field read-only from the
        // start.
        distanceToggle = createArrowToggle(context);
        impedanceToggle = createArrowToggle(context);
        condDToggle = createArrowToggle(context);

        distanceToggle.setOnCheckedChangeListener(this);
        impedanceToggle.setOnCheckedChangeListener(this);
        condDToggle.setOnCheckedChangeListener(this);

        resetDefaults();

        unitGroup.setOnCheckedChangeListener(this); // register unit change

        // Text watchers are attached after the defaults are written; edits are acted on only when
        // the edited field has focus.
        dielectricConstField.addTextChangedListener(this);
        widthField.addTextChangedListener(this);
        distanceField.addTextChangedListener(this);
        condDField.addTextChangedListener(this);

        final ViewGroup.LayoutParams rgLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        final ViewGroup rgLayout = new LinearLayout(context);
        rgLayout.addView(unitGroup, rgLp);

        final TableLayout table = new TableLayout(context);
        final TableRow.LayoutParams lp1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        final int p = dpToPx(context, 2);
        lp1.setMargins(p, 0, p, 0);
        final TableRow.LayoutParams lp3 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        final TableRow row1 = new TableRow(context);
        final TextView lbl11 = new TextView(context);
        lbl11.setText(R.string.CalcLblImp);
        lbl11.setGravity(Gravity.END);
        row1.addView(lbl11);
        row1.addView(impedanceToggle, lp1);
        row1.addView(widthField, lp3);
        final TextView lbl12 = new TextView(context);
        lbl12.setText(R.string.CalcLblDielectricConst);
        lbl12.setGravity(Gravity.END);
        row1.addView(lbl12);
        row1.addView(dielectricConstField, lp3);
        table.addView(row1);

        final TableRow row3 = new TableRow(context);
        final TextView lbl31 = new TextView(context);
        lbl31.setText(R.string.CalcLblCondD);
        lbl31.setGravity(Gravity.END);
        row3.addView(lbl31);
        row3.addView(condDToggle, lp1);
        row3.addView(condDField, lp3);
        table.addView(row3);

        // row2 is added after row3, so the D row and gap readout appear last.
        final TableRow row2 = new TableRow(context);
        final TextView lbl21 = new TextView(context);
        lbl21.setText(R.string.CalcLblDistanceD);
        lbl21.setGravity(Gravity.END);
        row2.addView(lbl21);
        row2.addView(distanceToggle, lp1);
        row2.addView(distanceField, lp3);
        final TextView lbl22 = new TextView(context);
        lbl22.setText(R.string.CalcLblSpace);
        lbl22.setGravity(Gravity.END);
        row2.addView(lbl22);
        resultField.setGravity(Gravity.CENTER_HORIZONTAL);
        row2.addView(resultField, lp3);
        table.addView(row2);

        final ViewGroup.LayoutParams blp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final LinearLayout lh = new LinearLayout(context);
        lh.setOrientation(LinearLayout.VERTICAL);
        lh.setGravity(Gravity.CENTER_VERTICAL);
        lh.addView(rgLayout, blp);
        lh.addView(table, blp);

        // A static drawing of two circles with their d, D and S dimensions and a dielectric label,
        // kept at least 100 dp tall.
        final SchematicView rView = new SchematicView(context, null, false); // create plain view
        final ArrayList<Shape> shapes = new ArrayList<>();
        shapes.add(new Ellipse(25f, 25f, 25f, 25f, 0f, 360f, 0xFFC66B70, 0xFF7E433F, 3.0f));
        shapes.add(new Ellipse(125f, 25f, 25f, 25f, 0f, 360f, 0xFFC66B70, 0xFF7E433F, 3.0f));

        shapes.add(new Dimension(null, 3, "d", 0f, 50f, 125f, 175f));
        shapes.add(new Dimension(null, 1, "D", 25f, 125f, 50f, 75f));
        shapes.add(new Dimension(null, 1, "S", 50f, 100f, 25f, -25f));
        shapes.add(new TextLabel(75f, 25f, "\u03B5r", 2));

        rView.setSchematic(shapes);
        int minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
        lh.addView(rView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minHeight));

        // The container takes focus so no input field is focused at first and no edit counts as
        // user input until one is tapped.
        lh.setTag(this);
        lh.setFocusableInTouchMode(true);
        lh.requestFocus();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return lh;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        // Skips edits made by resetDefaults or the unit handler while they hold `updating`.
        if (updating)
            return;
        // A NumberFormatException from parseValue, for example on partial input, is dropped: the
        // stored value stays as it was and nothing is recalculated.
        try
        {
            // Matching on both the Editable and focus means a value that recalculate writes into
            // an unfocused field does not feed back into this method.
            if (s == widthField.getEditableText() && widthField.isFocused())
            {
                width = UnitFormatter.parseValue(s.toString());
                recalculate();
            }
            else if (s == condDField.getEditableText() && condDField.isFocused())
            {
                condD = UnitFormatter.parseValue(s.toString());
                recalculate();
            }
            else if (s == distanceField.getEditableText() && distanceField.isFocused())
            {
                distance = UnitFormatter.parseValue(s.toString());
                recalculate();
            }
            else if (s == dielectricConstField.getEditableText() && dielectricConstField.isFocused())
            {
                dielectricConst = UnitFormatter.parseValue(s.toString());
                recalculate();
            }
        } catch (NumberFormatException ignored)
        {
        }
    }

    /**
     * Restores defaults for the current unit system: impedance 75, dielectric constant 1, and d
     * and D of 1.016 and 1.221 mm, or 40 and 48.07 mil. With these d and D and εr 1,
     * computeImpedance returns about 75.
     */
    @Override
    final void resetDefaults()
    {
        width = 75;
        dielectricConst = 1.0;
        if (imperial)
        {
            condD = 40;
            distance = 48.07;
        }
        else
        {
            condD = 1.016;
            distance = 1.221;
        }
        // The guard keeps the setText calls below from reaching afterTextChanged as user input.
        updating = true;
        dielectricConstField.setText(UnitFormatter.formatScientific(1.0));
        widthField.setText(UnitFormatter.formatScientific(width)); // update component fields
        condDField.setText(UnitFormatter.formatScientific(condD)); // update component fields
        distanceField.setText(UnitFormatter.formatScientific(distance)); // update component fields
        resultField.setText(UnitFormatter.formatScientific(distance - condD));
        // The gap field shows D − d, 1.221 − 1.016 = 0.205 in mm.
        impedanceToggle.setChecked(true);
        updating = false;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Listeners are removed first because the setChecked calls below would otherwise call this
        // method again.
        distanceToggle.setOnCheckedChangeListener(null);
        impedanceToggle.setOnCheckedChangeListener(null);
        condDToggle.setOnCheckedChangeListener(null);
        // Only the pressed toggle ends up checked and unclickable, and its field read-only. The
        // other two are unchecked, clickable and editable. The isChecked argument is not read, so
        // the result depends only on which toggle fired.
        boolean enabled = buttonView != distanceToggle;
        distanceToggle.setChecked(!enabled);
        distanceToggle.setClickable(enabled);
        TextView field = distanceField;
        // The gap readout is locked or unlocked together with the D field.
        if (enabled)
        {
            field.setInputType(inputType);
            resultField.setInputType(inputType);
        }
        else
        {
            field.setKeyListener(null);
            resultField.setKeyListener(null);
        }

        enabled = buttonView != impedanceToggle;
        impedanceToggle.setChecked(!enabled);
        impedanceToggle.setClickable(enabled);
        field = widthField;
        if (enabled)
            field.setInputType(inputType);
        else
            field.setKeyListener(null);

        enabled = buttonView != condDToggle;
        condDToggle.setChecked(!enabled);
        condDToggle.setClickable(enabled);
        field = condDField;
        if (enabled)
            field.setInputType(inputType);
        else
            field.setKeyListener(null);

        distanceToggle.setOnCheckedChangeListener(this);
        impedanceToggle.setOnCheckedChangeListener(this);
        condDToggle.setOnCheckedChangeListener(this);
    }

    /**
     * Changes the unit system and converts the displayed lengths. Impedance and dielectric
     * constant have no unit and are left alone. `updating` is held so the rewritten fields are not
     * treated as input.
     */
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId)   // unit change
    {
        updating = true;
        switch (checkedId)
        {
            case R.string.LblMil:
                imperial = true;
                // A field that fails to parse yields 0.0, so the stored length becomes zero and
                // later recalculations reject it until a new value is typed.
                distance = parseImperial(distanceField);
                // The gap readout is rescaled for display only; its return value is not kept.
                parseImperial(resultField);
                condD = parseImperial(condDField);
                break;

            case R.string.LblMm:
                imperial = false;
                distance = parseMetric(distanceField);
                parseMetric(resultField);
                condD = parseMetric(condDField);
                break;
        }
        updating = false;
    }

    /**
     * Recomputes whichever value the checked toggle marks as unknown, tested in order: impedance,
     * d, then D. On invalid input the unknown field and the gap are cleared. If no toggle is
     * checked, the method returns before touching the gap field.
     */
    private void recalculate()
    {
        String space = "";
        double result;

        if (impedanceToggle.isChecked()) // calculate impedance
        {
            // D must exceed d, so computeImpedance's acosh argument is above 1 and the result is
            // positive.
            if (condD > 0 && distance > condD && dielectricConst > 0
                    && (result = computeImpedance(distance, condD, dielectricConst)) > 0)
            {
                width = result;
                widthField.setText(UnitFormatter.formatScientific(result));
                space = UnitFormatter.formatScientific(distance - condD);
            }
            else
                widthField.setText("");
        }
        else if (condDToggle.isChecked()) // calculate d
        {
            // A solved d must be positive and smaller than D for the gap to be positive.
            if (distance > 0 && dielectricConst > 0 && width > 0
                    && (result = solveWidth(width, distance, dielectricConst)) > 0 && result < distance)
            {
                condD = result;
                condDField.setText(UnitFormatter.formatScientific(result));
                space = UnitFormatter.formatScientific(distance - result);
            }
            else
                condDField.setText("");
        }
        else if (distanceToggle.isChecked()) // calculate D
        {
            // D is only solved when d, εr and the impedance are all positive. The result is then
            // kept only if the gap D − d is positive.
            if (condD > 0 && dielectricConst > 0 && width > 0)
            {
                result = solveDistance(width, condD, dielectricConst);
                // With impedance 75, d 1.016 and εr 1, solveDistance gives about 1.221, so the gap
                // is about 0.205.
                double gap = result - condD;
                if (result > 0 && gap > 0)
                {
                    distance = result;
                    distanceField.setText(UnitFormatter.formatScientific(result));
                    space = UnitFormatter.formatScientific(gap);
                }
                else
                    distanceField.setText("");
            }
            else
                distanceField.setText("");
        }
        else return;

        // `space` is still empty when the chosen branch rejected its inputs, so the gap readout is
        // cleared too.
        resultField.setText(space);
    }

    /**
     * Inverse of computeImpedance for D. The impedance is scaled by 2π√εr / IMPEDANCE_SCALE, and d
     * is multiplied by √((cosh + 1) / 2), which equals cosh of half that argument. For 75 Ω and εr
     * 1 the argument is about 1.251, cosh about 1.889, and the factor about 1.202.
     */
    private static double solveDistance(double w, double s, double er)
    {
        w = 2.0 * Math.PI * Math.sqrt(er) * w;
        return s * Math.sqrt((Math.cosh(w / IMPEDANCE_SCALE) + 1.0) / 2.0);
    }

    /**
     * Inverse of computeImpedance for d: D is divided by the same half-argument cosh that
     * solveDistance multiplies by.
     */
    private static double solveWidth(double w, double dist, double er)
    {
        w = 2.0 * Math.PI * Math.sqrt(er) * w;
        return dist * Math.sqrt(2.0 / (Math.cosh(w / IMPEDANCE_SCALE) + 1.0));
    }

    /**
     * x = (2w² − d²) / d² equals 2(w/d)² − 1, and acosh of that is twice acosh(w/d). So the result
     * is IMPEDANCE_SCALE · acosh(w/d) / (π√εr), with w being D here. For D 1.221, d 1.016 and εr
     * 1: x ≈ 1.889, acosh ≈ 1.250, result ≈ 74.96.
     */
    private static double computeImpedance(double w, double d, double er)
    {
        double x = (w * w + w * w - d * d) / (d * d);
        return IMPEDANCE_SCALE * UnitFormatter.acosh(x) / (2.0 * Math.PI * Math.sqrt(er));
    }

    /**
     * Rewrites the field's parsed value through inchesToMetres and reselects the text if the field
     * is focused. Any exception leaves the field unchanged and returns 0.0.
     */
    private static double parseMetric(final TextView field)
    {
        try
        {
            double ret = UnitFormatter.inchesToMetres(UnitFormatter.parseValue(field.getText().toString()));
            field.setText(UnitFormatter.formatScientific(ret));
            if (field.isFocused() && field instanceof EditText)
                ((EditText) field).selectAll();
            return ret;
        } catch (Exception ignored)
        {
        }
        return 0.0;
    }

    /**
     * Same as parseMetric but through metresToInches.
     */
    private static double parseImperial(final TextView field)
    {
        try
        {
            double ret = UnitFormatter.metresToInches(UnitFormatter.parseValue(field.getText().toString()));
            field.setText(UnitFormatter.formatScientific(ret));
            if (field.isFocused() && field instanceof EditText)
                ((EditText) field).selectAll();
            return ret;
        } catch (Exception ignored)
        {
        }
        return 0.0;
    }
}
