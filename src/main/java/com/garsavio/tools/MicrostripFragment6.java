/*
 * Computes a microstrip's characteristic impedance from its trace geometry and dielectric, or
 * solves for the trace width that gives a target impedance. An edit in the focused field updates
 * the matching stored value and calls recalculate. recalculate reads the two toggles to decide
 * whether impedance or width is the output, then writes that result into its field. Width is found
 * by bisecting the impedance formula through the y callback, starting from an exponential
 * estimate. The updating flag and the focus checks in afterTextChanged keep programmatic setText
 * calls from being handled as user edits. The unit radio group converts the three dimension fields
 * in place.
 */
package com.garsavio.tools;

import static java.lang.Math.PI;

import android.content.Context;
import android.content.res.Resources;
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

/**
 * Microstrip impedance and trace width calculator.
 */

public final class MicrostripFragment6 extends BaseToolFragment implements
    TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
    math.RootFinder.UnivariateFunction
{
    private EditText heightField;       // h = dielectric thickness
    private EditText permittivityField; // er = dielectric constant
    private EditText traceThicknessField; // t = conductor thickness
    private EditText impedanceField;    // Z0 = impedance
    private EditText widthField;        // W = conductor width
    private ToggleButton impedanceToggle;   // click to select impedance as target
    private ToggleButton widthToggle;       // click to select width as target

    /**
     * Captured from the impedance field in onCreateView, before any toggle removes its key
     * listener, and used to restore keyboard entry to whichever field becomes editable.
     */
    private int          inputType = InputType.TYPE_NULL;
    private double       impedance = 50.0f;
    private double       widthW    = 170.4;   // trace width
    private double       heightH   = 100.f;   // dielectric height
    private double       epsRel    = 4.3;     // relative permittivity of dielectric substrate
    private double       thickT    = 35.0f;   // thickness of the trace
    private boolean      updating  = false;   // suppresses text change handling while fields are being rewritten
    private boolean      useMils   = false;   // dimensions are in mils instead of microns

    private static final double FREE_SPACE_IMPEDANCE = Math.sqrt(141925.72931376213); // wave impedance of free space, ohms

    /**
     * Returns the impedance in ohms for trace thickness t, height h, width W and relative
     * permittivity eps, or -1 when the thickness-corrected width is not positive. Each length
     * enters only as a ratio (W/t, t/h, t/We, h/We), so any length unit works as long as all three
     * share it. With the defaults t=35, h=100, W=170.4 and eps=4.3 it gives about 50.0 ohms, which
     * matches the default target.
     */
    private static double computeImpedance(double t, double h, double W, double eps)
    {
        // effective width of the trace, corrected for its thickness
        double aterm = 1.0/((W/t + 1.1)*PI);
        double bterm = t/h;
        double cterm = bterm*bterm + aterm*aterm;
        double sqcte = Math.sqrt(cterm);

        // For the defaults, sqcte is about 0.354, cf about 3.42 and corr about 1.233, so the
        // thickness correction adds about 23.5 and We is about 193.9.
        double cf = Math.log(10.87312731383618/sqcte);
        double corr = 1.0 + 1.0/eps;
        double We = W + t/(2*PI)*cf*corr;
        // A non-positive effective width would make dterm infinite or negative; -1 lies below any
        // valid impedance, so recalculate, which accepts only positive results, blanks the field.
        if( We <= 0.0 )
        {
            return -1.0;
        }

        // For the defaults, dterm is about 2.063 and eterm about 2.974.
        double dterm = 4*h/We;
        double eterm = (14.0 + 8.0/eps)*dterm/11.0;

        // For eps 4.3 the free-space impedance divided by this is about 18.42 ohms, and the
        // logarithm below (about 2.715 for the defaults) scales it to about 50.0.
        double denom = Math.sqrt(8)*PI*Math.sqrt(1.0 + eps);

        // 4.934802200544679 = pi^2 / 2
        double result = (FREE_SPACE_IMPEDANCE/denom) * Math.log( 1.0 + dterm*(eterm + Math.sqrt(eterm*eterm + corr*4.934802200544679)));

        return result;
    }

    /**
     * Difference between the formula's impedance at width X and the target, using the current
     * thickT, heightH, epsRel and impedance fields. Widening X enlarges We and shrinks dterm, so y
     * falls as X grows: it is positive for too narrow a trace and negative for too wide a one.
     * RootFinder.bisect looks for the sign change.
     */
    @Override
    public final double y(double X)
    {
        // roots of this function yield appropriate value of width X that produces the target impedance
        return computeImpedance(thickT, heightH, X, epsRel) - impedance;
    }

    // initial estimate of the width for the target impedance
    private static double approximateWidth(double t, double h, double eps, double target_Z0)
    {
        // exponential fit to curves
        double a0 = -8.875e+01;
        double a1 =  7.4625e+00;
        double a2 =  1.4700e+00;

        // Result is in the same length unit as h and t. Worked through for the defaults:
        // sqrt(1.47+4.3) is about 2.402, the exponent 50*2.402/-88.75 is about -1.353, and exp
        // gives about 0.2584. Times 100*7.4625 this is about 192.8; minus 35*1.25=43.75 it leaves
        // about 149.1. A thick trace or a high target can make the result negative, and
        // recalculate handles that case.
        return h*a1*Math.exp(target_Z0*Math.sqrt(a2+eps)/a0) - t*1.25;
    }

    /**
     * Reads a field, converts it with UnitFormatter.inchesToMm, writes the formatted value back
     * and returns it. It is called only from the unit radio handler while updating is true, so the
     * rewrite is not treated as an edit. Any exception during parsing or conversion yields 0,
     * which fails every positivity check in recalculate.
     */
    private static double parseMicrons(EditText textBox)
    {
        try
        {
            String fieldValue = textBox.getText().toString();
            double number = model.UnitFormatter.inchesToMm(model.UnitFormatter.parseValue(fieldValue));
            textBox.setText(model.UnitFormatter.formatScientific(number));
            // Reselecting the rewritten text lets a user who is editing this field overtype the
            // converted value directly.
            if( textBox.isFocused() )
            {
                textBox.selectAll();
            }
            return number;
        }
        catch( Exception ignored )
        {
        }

        return 0;
    }

    /**
     * Same as parseMicrons but converts with UnitFormatter.mmToInches, with the same write-back,
     * reselection and zero-on-failure behaviour.
     */
    private static double parseMils(EditText textBox)
    {
        try
        {
            String fieldValue = textBox.getText().toString();
            double number = model.UnitFormatter.mmToInches(model.UnitFormatter.parseValue(fieldValue));
            textBox.setText(model.UnitFormatter.formatScientific(number));
            if( textBox.isFocused() )
            {
                textBox.selectAll();
            }
            return number;
        }
        catch( Exception ignored )
        {
        }

        return 0;
    }

    /**
     * Impedance mode is tested first, so width is solved only when the impedance toggle is
     * unchecked. On any failure the output field is blanked and the stored value keeps its last
     * good number.
     */
    private void recalculate()
    {
        // the checked toggle selects which value is computed
        if( impedanceToggle.isChecked() )
        {
            // recalculate impedance from the geometry
            if( widthW > 0 && heightH > 0 && epsRel > 0 && thickT > 0 )
            {
                double newImpedance = computeImpedance(thickT, heightH, widthW, epsRel);
                if( newImpedance > 0 )
                {
                    impedance = newImpedance;
                    impedanceField.setText(model.UnitFormatter.formatScientific(impedance));
                    return;
                }
            }
            // A blank field marks that no valid impedance exists for these inputs, while impedance
            // itself is left unchanged.
            impedanceField.setText("");
            return;
        }

        if( widthToggle.isChecked() )
        {
            // recalculate target width W that corresponds to target impedance, subject to other information
            if( heightH > 0 && epsRel > 0 && thickT > 0 && impedance > 0 )
            {
                // For the defaults this estimate is about 149.1, which centres the bracket below.
                double dut = approximateWidth(thickT, heightH, epsRel, impedance);
                if( dut <= 0 )
                {
                    // fall back to the estimate without the thickness term, which stays positive
                    dut = approximateWidth(0, heightH, epsRel, impedance);
                }
                // The bracket spans a factor of 100 either side of the estimate, with a tolerance
                // of 1e-5 of it. For the defaults that is about 1.49 to 14900 with a tolerance of
                // 0.0015. Only a positive root is accepted, and only where the impedance crosses the
                // target inside the bracket, so a target out of reach shows no width.
                double newWidth = y(0.01*dut) * y(100.0*dut) < 0 ? math.RootFinder.bisect(this, 0.01*dut, 100.0*dut, 1E-5*dut, 200) : -1;

                // The -1 used when the bracket shows no sign change fails this test, as would any
                // non-positive root, so the field is blanked and widthW stays as it was.
                if( newWidth > 0 )
                {
                    widthW = newWidth;
                    widthField.setText(model.UnitFormatter.formatScientific(widthW));
                    return;
                }
            }

            widthField.setText("");
        }
    }

    /**
     * Each branch acts only when the edited Editable belongs to a field that has focus, so setText
     * on an unfocused field changes no stored value. Only positive parsed numbers are stored and
     * trigger recalculate. Zero, negative and unparseable partial text leave the previous value in
     * place.
     */
    @Override
    public final void afterTextChanged(Editable s)
    {
        if( updating )
        {
            // ignore changes made while fields are being rewritten
            return;
        }

        try
        {
            // A new target impedance reaches recalculate, which in width mode solves for the
            // matching width.
            if( s == impedanceField.getEditableText() && impedanceField.isFocused() )
            {
                double number = model.UnitFormatter.parseValue(s.toString());
                if( number > 0 )
                {
                    impedance = number;
                    recalculate();
                }
            }
            else if( s == widthField.getEditableText() && widthField.isFocused() )
            {
                double number = model.UnitFormatter.parseValue(s.toString());
                if( number > 0 )
                {
                    widthW = number;
                    recalculate();
                }
            }
            else if( s == heightField.getEditableText() && heightField.isFocused() )
            {
                double number = model.UnitFormatter.parseValue(s.toString());
                if( number > 0 )
                {
                    heightH = number;
                    recalculate();
                }
            }
            else if( s == permittivityField.getEditableText() && permittivityField.isFocused() )
            {
                double number = model.UnitFormatter.parseValue(s.toString());
                if( number > 0 )
                {
                    epsRel = number;
                    recalculate();
                }
            }
            else if( s == traceThicknessField.getEditableText() && traceThicknessField.isFocused() )
            {
                double number = model.UnitFormatter.parseValue(s.toString());
                if( number > 0 )
                {
                    thickT = number;
                    recalculate();
                }
            }
        }
        catch( NumberFormatException ignored )
        {
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // ignored
    }

    /**
     * Restores the defaults in the current unit and rewrites all five fields. In onCreateView this
     * runs before the text watchers are attached, so those rewrites trigger no edit handling.
     * Checking the impedance toggle makes impedance the computed value; the toggle listener runs
     * only if this changes the toggle's state.
     */
    @Override
    final void resetDefaults()
    {
        impedance = 50.0f;
        epsRel    = 4.3;

        if( useMils )
        {
            // same defaults expressed in mils
            widthW  = 6.709;
            heightH = 3.937;
            thickT  = 1.378;
        }
        else
        {
            widthW  = 170.4;    // 170.4 um wide
            heightH = 100.0f;   // 100 um thick
            thickT  = 35.0f;    // trace is 35 um thick
        }

        heightField.setText(model.UnitFormatter.formatScientific(heightH));
        permittivityField.setText(model.UnitFormatter.formatScientific(epsRel));
        traceThicknessField.setText(model.UnitFormatter.formatScientific(thickT));
        impedanceField.setText(model.UnitFormatter.formatScientific(impedance));
        widthField.setText(model.UnitFormatter.formatScientific(widthW));
        impedanceToggle.setChecked(true);
    }

    /**
     * Keeps the two toggles exclusive. The toggle that fired becomes checked and unclickable, and
     * its field loses keyboard input because it now shows a computed value. The other toggle is
     * unchecked and made clickable, and its field gets the saved inputType back. Listeners are
     * detached first so that these setChecked calls do not re-enter this method, then reattached
     * at the end.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // only one toggle can be checked at any given time
        impedanceToggle.setOnCheckedChangeListener(null);
        widthToggle.setOnCheckedChangeListener(null);

        // b is true when the event came from the other toggle; for a widthToggle click it is true,
        // so impedanceToggle ends up unchecked and its field editable.
        boolean b = (buttonView == impedanceToggle) == false;
        impedanceToggle.setChecked(!b);

        // when a toggle is selected/checked, user input to the associated text field is not permitted
        impedanceToggle.setClickable(b);
        if( b )
        {
            // allow keyboard entry into the EditText
            impedanceField.setInputType(inputType);
        }
        else
        {
            // no keyboard input, if toggle box checked
            impedanceField.setKeyListener(null);
        }

        b = (buttonView == widthToggle) == false;
        widthToggle.setChecked(!b);

        widthToggle.setClickable(b);

        if( b )
        {
            widthField.setInputType(inputType);
        }
        else
        {
            widthField.setKeyListener(null);
        }

        impedanceToggle.setOnCheckedChangeListener(this);
        widthToggle.setOnCheckedChangeListener(this);
    }

    /**
     * Converts height, width and thickness in place when the unit changes, with updating set so
     * the rewrites are ignored by afterTextChanged. Impedance and permittivity have no length unit
     * and keep their values. The cases are string resource ids because onCreateView also uses them
     * as the radio buttons' view ids.
     */
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId)
    {
        updating = true;
        switch( checkedId )
        {
            case R.string.LblMil:
                useMils = true;
                heightH = parseMils(heightField);
                widthW  = parseMils(widthField);
                thickT  = parseMils(traceThicknessField);
                break;

            case R.string.LblUm:
                useMils = false;
                heightH = parseMicrons(heightField);
                widthW  = parseMicrons(widthField);
                thickT = parseMicrons(traceThicknessField);
                break;

            default:
                break;
        }
        updating = false;
    }

    /**
     * Listener order matters here. Toggle listeners are attached before resetDefaults, so its
     * setChecked(true) locks the impedance field. The radio and text listeners are attached after
     * it, so writing the default text triggers no handlers.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Context   activity       = getActivity();
        final float     dpLabelMargin  = 2.0f;

        // Matches the micron radio button checked below, so that resetDefaults picks the micron
        // defaults.
        useMils = false;

        final RadioButton rMicrons  = new RadioButton(activity);
        final RadioButton rMils  = new RadioButton(activity);

        // selection between SI units and imperial units
        final RadioGroup rUnitSelect = new RadioGroup(activity);
        rUnitSelect.setOrientation(LinearLayout.HORIZONTAL);
        rMicrons.setText(R.string.LblUm);
        rMicrons.setChecked(true);
        // The string resource id doubles as the view id so the RadioGroup handler can switch on
        // it.
        rMicrons.setId(R.string.LblUm);
        rUnitSelect.addView(rMicrons);
        rMils.setText(R.string.LblMil);
        rMils.setId(R.string.LblMil);
        rUnitSelect.addView(rMils);

        heightField = widgets.UiHelper.createInputField(activity, 1);
        permittivityField = widgets.UiHelper.createInputField(activity, 2);
        traceThicknessField = widgets.UiHelper.createInputField(activity, 3);
        impedanceField = widgets.UiHelper.createInputField(activity, 4);
        widthField = widgets.UiHelper.createInputField(activity, 5);
        // Read here, before any toggle callback clears the impedance field's key listener.
        inputType  = impedanceField.getInputType();

        impedanceToggle = createArrowToggle(activity);
        widthToggle     = createArrowToggle(activity);

        // toggle-buttons are exclusive
        impedanceToggle.setOnCheckedChangeListener(this);
        widthToggle.setOnCheckedChangeListener(this);

        resetDefaults();
        rUnitSelect.setOnCheckedChangeListener(this);

        heightField.addTextChangedListener(this);
        traceThicknessField.addTextChangedListener(this);
        permittivityField.addTextChangedListener(this);
        impedanceField.addTextChangedListener(this);
        widthField.addTextChangedListener(this);

        ViewGroup buttonRow0 = new LinearLayout(activity);
        buttonRow0.addView(rUnitSelect);

        TableLayout layoutTable = new TableLayout(activity);

        ViewGroup.MarginLayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        int margin = dpToPx(activity, dpLabelMargin);
        params.setMargins(margin, 0, margin, 0);

        // Zero width with weight 1 makes the input fields in a row share the leftover row width
        // equally.
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

        // row 1
        TextView textl = new TextView(activity);
        textl.setText(R.string.CalcLblImp);
        textl.setGravity(Gravity.END);

        ViewGroup rowLayout = new TableRow(activity);
        rowLayout.addView(textl);
        rowLayout.addView(impedanceToggle, params);
        rowLayout.addView(impedanceField, rowParams);

        TextView textv = new TextView(activity);
        textv.setText(R.string.CalcLblDielectricThickness);
        textv.setGravity(Gravity.END);

        rowLayout.addView(textv);
        rowLayout.addView(heightField, rowParams);
        layoutTable.addView(rowLayout);    // row1

        // line 2
        textl  = new TextView(activity);   // trace width
        textl.setText(R.string.CalcLblWidthW);
        textl.setGravity(Gravity.END);

        rowLayout = new TableRow(activity);
        rowLayout.addView(textl);
        rowLayout.addView(widthToggle, params);
        rowLayout.addView(widthField, rowParams);

        textv = new TextView(activity);   // dielectric constant
        textv.setText(R.string.CalcLblDielectricConst);
        textv.setGravity(Gravity.END);

        rowLayout.addView(textv);
        rowLayout.addView(permittivityField, rowParams);
        layoutTable.addView(rowLayout);    // row2

        // line 3
        TextView dummy = new TextView(activity);
        dummy.setGravity(Gravity.END);

        rowLayout = new TableRow(activity);
        rowLayout.addView(dummy);

        dummy  = new TextView(activity); 
        dummy.setGravity(Gravity.END);
 
        rowLayout.addView(dummy, params);

        dummy  = new TextView(activity); 
        dummy.setGravity(Gravity.END);
 
        rowLayout.addView(dummy, rowParams);

        textl  = new TextView(activity);
        textl.setText(R.string.CalcLblTraceThickness);
        textl.setGravity(Gravity.END);

        rowLayout.addView(textl);
        rowLayout.addView(traceThicknessField, rowParams);
        layoutTable.addView(rowLayout);   // row3

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams pp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        content.addView(buttonRow0, pp);
        content.addView(layoutTable, pp);

        widgets.SchematicView schematic = new widgets.SchematicView(activity, null, false);
        ArrayList<drawing.Shape> schematicItems = new ArrayList<drawing.Shape>();

        final float strokeWidth = 3;
        // dielectric
        drawing.RoundRect item = new drawing.RoundRect(-12619218, 0xff785e00, strokeWidth, 0.0f, 0.0f, 350.0f, 50.0f);
        schematicItems.add(item);

        // trace
        drawing.RoundRect item2a = new drawing.RoundRect(0xffc66b70, 0xff7e433f, strokeWidth, 150.0f, 50.0f, 200.0f, 60.0f);
        schematicItems.add(item2a);

        // ground plane
        drawing.RoundRect item3a = new drawing.RoundRect(0xffc66b70, 0xff7e433f, strokeWidth, 0.0f, -10.0f, 350.0f, 0.0f);
        schematicItems.add(item3a);
        // dimensions

        drawing.Dimension dim1 = new drawing.Dimension(null, 1, "W", 150.0f, 200.0f, 60.0f, 90.0f);
        schematicItems.add(dim1);

        drawing.Dimension dim2 = new drawing.Dimension(null, 3, "t", 50.0f, 60.0f, 200.0f, 230.0f, 20.0f);
        schematicItems.add(dim2);

        drawing.Dimension dim3 = new drawing.Dimension(null, 3, "h", 0.0f, 50.0f, 350.0f, 380.0f);
        schematicItems.add(dim3);

        // labels
        drawing.TextLabel tl = new drawing.TextLabel(275, 85.0f, "0.1 \u2264 W/h \u2264 10");
        schematicItems.add(tl);

        tl = new drawing.TextLabel(275, 60.0f, "1.0 \u2264 \u03b5r \u2264 18");
        schematicItems.add(tl);

        tl = new drawing.TextLabel(175, 25.0f, "\u03b5r", 2);
        schematicItems.add(tl);

        schematic.setSchematic(schematicItems);

        int dp = 100;
        Resources r = activity.getResources();
        // Converts 100 dp into pixels for the schematic height, e.g. 200 px at a display density
        // of 2.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        content.addView(schematic, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px));
        // Giving the container focus leaves every input field unfocused at start, and
        // afterTextChanged ignores edits to unfocused fields.
        content.setFocusableInTouchMode(true);
        content.requestFocus();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return content;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // ignored
    }
}
