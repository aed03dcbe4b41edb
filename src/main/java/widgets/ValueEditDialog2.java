/*
 * Builds and shows a modal editor for one numeric property of a Component. The current value goes
 * into a text field, the unit is chosen from a spinner or a row of unit buttons, and on
 * confirmation the text is parsed with the selected unit's factor and written to the component's
 * baseValue. showEditor is the entry point: it picks the unit set and formatter from the
 * component's type code, or hands the component to another dialog class. One object serves as the
 * listener for text edits, spinner selection, button taps, keys and the dialog buttons. Edits
 * refresh the nearest E-series values when a series was given, and commit reports back through the
 * listener set by setClickListener, which is attached only after the constructor has already shown
 * the dialog.
 */
package widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.CoulombUnit;
import model.ESeries;
import model.Component;
import model.CurrentUnit;
import model.FaradUnit;
import model.Formatter;
import model.FrequencyUnit;
import model.InductanceUnit;
import model.LengthUnit;
import model.LengthUnit2;
import model.OhmUnit;
import model.PowerUnit;
import model.ResponseMode;
import model.ScaleUnit;
import model.TimeUnit;
import model.UnitFormatter;
import model.UnitScale;
import model.VoltageUnit;

/**
 * Extends AlertDialog.Builder so the constructor can call setView, setCustomTitle and create on
 * itself. The same instance is the listener for every view it builds, and onClick(View) tells the
 * sources apart by view id.
 */
public class ValueEditDialog2 extends AlertDialog.Builder
                              implements DialogInterface.OnClickListener, TextWatcher,
                                         AdapterView.OnItemSelectedListener, View.OnClickListener,
                                         View.OnKeyListener, TextView.OnEditorActionListener
{
    /**
     * Used for the clipboard service, toast messages and hiding the soft keyboard after commit or
     * cancel.
     */
    private final Activity           activity;
    private final Spinner            unitSpinner;
    /**
     * Component being edited; commit writes only its baseValue, and only after a successful parse.
     */
    private final Component          target;
    private final EditText           input;
    private final AlertDialog        dialog;
    /**
     * Three cells for nearest E-series values; the entries stay null when no series is given,
     * which is why updateResult checks series first.
     */
    private final TextView[]         result;
    /**
     * Null means no E-series table is built and updateResult does nothing.
     */
    private final ESeries            series;
    /**
     * Formats baseValue for the input field, and the component's value and the E-series values for
     * the table cells.
     */
    private final Formatter          formatter;
    /**
     * Stays null until setClickListener; commit and cancel skip the notification while it is null.
     */
    private       View.OnClickListener listener = null;

    /**
     * Single-entry scales such as this one make the constructor take the branch with only copy and
     * paste buttons and no unit row. The label is read from resources when the constant is created
     * during enum initialisation.
     */
    private enum TemperatureUnit implements UnitScale
    {
        C;

        private final String              unit = TheApp.loadString(R.string.LblCelsius);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    /**
     * Factor 1, so the typed number is stored as entered.
     */
    private enum TemperatureRiseUnit implements UnitScale
    {
        CW;

        private final String              unit = TheApp.loadString(R.string.LblCelsiusWatt);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    /**
     * Converts a value entered per microsecond into a per-second value.
     */
    private enum SlewRateUnit implements UnitScale
    {
        Vus;

        private final String              unit = TheApp.loadString(R.string.LblVoltuS);

        @Override
        public double getFactor()
        {
            // One volt per microsecond is 1e6 volts per second, so 2.5 typed here is stored as
            // 2.5e6.
            return 1.0e6;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    /**
     * Unlike the single-entry enums, these three constants give a spinner and a row of three unit
     * buttons, in declaration order pV, nV, uV at positions 0 to 2.
     */
    private enum VoltageHzUnit implements UnitScale
    {
        pV(1.0e-12), nV(1.0e-9), uV(1.0e-6);

        private final String              unit;
        private final double              factor;

        /**
         * The label is derived from the factor and the base label, so each constant shows a
         * prefixed form of the same unit; the factor is kept for getFactor.
         */
        private VoltageHzUnit(double s)
        {
            unit   = UnitFormatter.prefixedUnit(s, TheApp.loadString(R.string.LblVoltHz));
            factor = s;
        }

        @Override
        public double getFactor()
        {
            return factor;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum CurrentHzUnit implements UnitScale
    {
        /**
         * Five constants with factors from 1e-18 to 1e-6; their ordinals 0 to 4 double as spinner
         * positions.
         */
        aA(1.0e-18), fA(1.0e-15), pA(1.0e-12), nA(1.0e-9), uA(1.0e-6);

        private final String              unit;
        private final double              factor;

        private CurrentHzUnit(double s)
        {
            unit   = UnitFormatter.prefixedUnit(s, TheApp.loadString(R.string.LblAmperHz));
            factor = s;
        }

        @Override
        public double getFactor()
        {
            return factor;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum ConductanceUnit implements UnitScale
    {
        /**
         * S has factor 1, so a value typed with the S unit is stored unscaled; mS stores 0.001 per
         * unit typed.
         */
        uS(1.0e-6), mS(1.0e-3), S(1.);

        private final String              unit;
        private final double              factor;

        private ConductanceUnit(double s)
        {
            unit   = UnitFormatter.prefixedUnit(s, TheApp.loadString(R.string.LblSiemens));
            factor = s;
        }

        @Override
        public double getFactor()
        {
            return factor;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    /**
     * Factor 1: a percentage is stored as the number typed, not divided by 100.
     */
    private enum PercentUnit implements UnitScale
    {
        C;

        private final String              unit = TheApp.loadString(R.string.LblPercent);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum DimensionlessUnit implements UnitScale
    {
        Unit;

        private final String              unit = TheApp.loadString(R.string.LblDimensionless);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum FactorUnit implements UnitScale
    {
        CTR;

        private final String              unit = TheApp.loadString(R.string.LblFactor);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum AngleUnit implements UnitScale
    {
        Degrees;

        private final String              unit = TheApp.loadString(R.string.LblDegree);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum DecibelUnit implements UnitScale
    {
        dB;

        private final String              unit = TheApp.loadString(R.string.LblDb);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum DecibelVoltUnit implements UnitScale
    {
        dBu;

        private final String              unit = TheApp.loadString(R.string.LblDbu);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum DecibelMilliwattUnit implements UnitScale
    {
        dBi;

        private final String              unit = TheApp.loadString(R.string.LblDbi);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum TimesUnit implements UnitScale
    {
        H;

        private final String              unit = TheApp.loadString(R.string.LblTimes);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum TurnsUnit implements UnitScale
    {
        T;

        private final String              unit = TheApp.loadString(R.string.LblTurns);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum FractionUnit implements UnitScale
    {
        F;

        private final String              unit = TheApp.loadString(R.string.LblFraction);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum TurnRatioUnit implements UnitScale
    {
        TurnRatio;

        private final String              unit = TheApp.loadString(R.string.LblTurnRatio);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    private enum ErUnit implements UnitScale
    {
        Er;

        /**
         * Shows the same LblTimes label as TimesUnit.
         */
        private final String              unit = TheApp.loadString(R.string.LblTimes);

        @Override
        public double getFactor()
        {
            return 1.0;
        }

        @Override
        public String toString()
        {
            return unit;
        }
    }

    /**
     * Builds the dialog and shows it at once; callers only attach a listener afterwards. ser may
     * be null, and then no E-series table is built. scale must not be empty, because pickEntry and
     * the unit buttons index into it.
     */
    private ValueEditDialog2(Activity sourceActivity, String title, boolean cascade,
                             Component component, ESeries ser, UnitScale[] scale,
                             Formatter formatter_)
    {
        super(sourceActivity);

        activity             = sourceActivity;
        target               = component;
        series               = ser;
        formatter            = formatter_;
        ViewGroup.LayoutParams
                fillWidth    = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams
                expandParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        LinearLayout.LayoutParams
                wrapParams   = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        // Text is set before the watcher is added at the end of the constructor, so this initial
        // setText does not run updateResult.
        input                = UiHelper.createInputField(sourceActivity, 1);
        input.setText(formatter.format(component.baseValue));

        result               = new TextView[3];
        unitSpinner          = new Spinner(sourceActivity);
        unitSpinner.setAdapter(UiHelper.createArrayAdapter(sourceActivity, scale));

        // Set the correct scale for value
        int     scaleIdx     = UnitFormatter.pickEntry(scale, component.baseValue, 4).ordinal();
        // The ordinal is used as the spinner position. This matches because every scale passed
        // from showEditor is an enum's values() array, where each constant's ordinal equals its
        // array index.
        unitSpinner.setSelection(scaleIdx);

        // Add everything together
        LinearLayout
                layoutMain   = new LinearLayout(sourceActivity);

        layoutMain.setOrientation(LinearLayout.VERTICAL);
        layoutMain.setLayoutParams(fillWidth);

        // Add common (element value and nearest E-series) value line
        if (ser != null)
        {
            // The table has a header row (name, value, and a series header) above a value row
            // (component name, current value, three E-series cells).
            TableRow.LayoutParams
                    layout   = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            TableLayout
                    table    = new TableLayout(sourceActivity);

            table.setStretchAllColumns(true);

            TableRow
                    headRow  = new TableRow(sourceActivity);
            headRow.addView(UiHelper.createHeaderView (sourceActivity, R.string.ElmHdrName), layout);
            headRow.addView(UiHelper.createHeaderView (sourceActivity, R.string.ElmHdrVal) , layout);
            TextView
                    standard = UiHelper.createHeaderView(sourceActivity);
            standard.setText(sourceActivity.getString(R.string.ElmHdrStandard1, ser.name()));
            TableRow.LayoutParams
                    layoutSpn= new TableRow.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // The series header spans three columns so it sits over the three result cells; both
            // rows then cover five columns.
            layoutSpn.span = 3;
            headRow.addView(standard, layoutSpn);
            table.addView(headRow, fillWidth);

            TableRow
                    valueRow = new TableRow(sourceActivity);

            TextView labName = new TextView(sourceActivity);

            labName.setText(component.name);
            labName.setTypeface(null, Typeface.BOLD);
            labName.setGravity (Gravity.CENTER);
            valueRow.addView(labName, layout);

            TextView labVal  = new TextView(sourceActivity);

            labVal.setText     (formatter.format(component.value));
            labVal.setGravity  (Gravity.CENTER);
            // Shares the E-series cells' id, so tapping the current value copies it into the input
            // exactly like tapping a series value.
            labVal.setId       (R.string.BtnPropCancelId);
            labVal.setOnClickListener(this);
            valueRow.addView   (labVal , layout);

            // Add values nearest E
            for(int i = 0; i < result.length; i++)
            {
                // Cells start empty and are filled by updateResult; their id routes taps to the
                // branch that copies their text into the input.
                TextView r   = new TextView(sourceActivity);

                r.setGravity(Gravity.CENTER);
                r.setId     (R.string.BtnPropCancelId);
                r.setOnClickListener(this);

                result[i] = r;

                valueRow.addView(r, layout);
            }

            table.addView(valueRow, fillWidth);
            layoutMain.addView(table, fillWidth);
        }

        // Add line with input field and unit spinner
        LinearLayout
                layoutVal    = new LinearLayout(sourceActivity);

        // expandParams has zero width and weight 1, so the input takes whatever width is left
        // between the label and the spinner.
        layoutVal.addView(UiHelper.createRightAlignedText(sourceActivity, R.string.ElmLblUsed), wrapParams);
        layoutVal.addView(input, expandParams);
        layoutVal.addView(unitSpinner, wrapParams);
        layoutMain.addView(layoutVal);

        TypedValue
                outValue     = new TypedValue();
        // Resolves the theme's selectable background so the icon buttons show touch feedback.
        sourceActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        // More than one unit gives copy and paste plus a scrollable row of unit buttons; a single
        // unit gives only copy and paste, each sharing the row's width equally.
        if (scale.length > 1)
        {
            LinearLayout layoutSw
                         = new LinearLayout(sourceActivity, null, android.R.attr.buttonBarStyle);
            LinearLayout layoutButtons
                         = new LinearLayout(sourceActivity, null, android.R.attr.buttonBarStyle);
            View copy =
                    UiHelper.createDefaultIconButton(sourceActivity, R.drawable.ico_copy, this);
            copy.setBackgroundResource(outValue.resourceId);
            layoutButtons.addView(copy);

            View paste=
                    UiHelper.createDefaultIconButton(sourceActivity, R.drawable.ico_paste_top_left, this);
            paste.setBackgroundResource(outValue.resourceId);
            layoutButtons.addView(paste);
            layoutSw.addView(layoutButtons);

            final LinearLayout
                    layoutUnits  = new LinearLayout(sourceActivity, null, android.R.attr.buttonBarStyle);
            layoutUnits.setGravity(Gravity.END);

            final HorizontalScrollView
                    scrollUnits = new HorizontalScrollView(sourceActivity);
            scrollUnits.setFillViewport(true);

            // Counts down, so buttons are added from the last scale entry to the first; the tag
            // keeps each button's index in scale so onClick can move the spinner to it.
            for(int i = scale.length; --i >= 0;)
            {
                Button  b    = UiHelper.createBorderlessButton(sourceActivity, scale[i].toString(),
                               R.string.BtnPropOkId, this);
                b.setTag(i);

                layoutUnits.addView(b);
                if(i == scaleIdx)
                {
                    final Button
                            id   = b; // effective final
                    // Posted so it runs after layout, when getLeft and getWidth hold measured
                    // values. It scrolls to leave one button width before the selected unit: a
                    // button at left 300 and width 120 scrolls the row to 180.
                    scrollUnits.   post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollUnits.smoothScrollTo(id.getLeft() - id.getWidth(), 0);
                        }
                    });
                }
            }
            scrollUnits.addView(layoutUnits);
            layoutSw.addView(scrollUnits, expandParams);

            layoutMain.addView(layoutSw, fillWidth);
        }
        else
        {
            final LinearLayout
                    layoutSw = new LinearLayout(sourceActivity, null, android.R.attr.buttonBarStyle);
            View copy =
                    UiHelper.createDefaultIconButton(sourceActivity, R.drawable.ico_copy, this);
            copy.setBackgroundResource(outValue.resourceId);
            layoutSw.addView(copy, expandParams);

            View paste=
                    UiHelper.createDefaultIconButton(sourceActivity, R.drawable.ico_paste_top_left, this);
            paste.setBackgroundResource(outValue.resourceId);
            layoutSw.addView(paste, expandParams);

            layoutMain.addView(layoutSw);
        }

        // Add title
        TextView
                viewTitle    = new TextView(sourceActivity);

        viewTitle.setTextAppearance(sourceActivity, android.R.style.TextAppearance_DialogWindowTitle);
        // Gives "Title: label" or, with cascade, "Title: label, <cascade text> 2", where a
        // non-breaking space keeps the stage number with its word.
        viewTitle.setText (title + ": " + component.getLabel() + (cascade
        ? (", " + sourceActivity.getString(R.string.ElmLblCascade)+ '\u00A0'
                 + Integer.toString(component.chartType.stage))
        : ""));
        viewTitle.setLayoutParams(expandParams);
        viewTitle.setGravity(Gravity.CENTER);

        // Setup dialog
        setCustomTitle(viewTitle)
        .setView      (layoutMain)
        .setPositiveButton(R.string.BtnTxtOk    , this)
        .setNegativeButton(R.string.BtnTxtCancel, this)
        ;

        // Listeners are attached only after the initial text and selection are set, so building
        // the content does not trigger them through the text watcher.
        input.requestFocus  ();
        input.addTextChangedListener(this);
        input.setOnKeyListener      (this);
        input.setOnEditorActionListener(this);
        unitSpinner.setOnItemSelectedListener(this);

        // create must run before getWindow and show. The positive button can be fetched only after
        // show, because AlertDialog creates its buttons then.
        this.dialog = create();

        Window window = dialog.getWindow();

        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // Replacing the button's handler skips AlertDialog's automatic dismiss. If parsing fails,
        // commit returns early and the dialog stays open with the text; on success commit
        // dismisses it itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                commit();
            }
        });
    }

    /**
     * Used by showEditor for every type that opens this class except the resistor, capacitor and
     * inductor codes, so those dialogs have no E-series table.
     */
    public ValueEditDialog2(Activity sourceActivity, String title, boolean cascade,
                            Component component, UnitScale[] scale, Formatter formatter_)
    {// For cases when there is no nearest E-series value
        this(sourceActivity, title, cascade, component, null, scale, formatter_);
    }

    /**
     * Opens the editor matching parameter.typeCode and wires listener to it; each case returns at
     * once. An unmatched code opens nothing and never calls listener. The three series are used
     * only by their matching codes, and a null series gives a dialog without the table.
     */
    public static void showEditor(Activity parent, View.OnClickListener listener, boolean cascade,  Component parameter,
                                  ESeries RSerie, ESeries CSerie, ESeries LSerie)
    {
        ValueEditDialog2
                dialog_;
        ValueEditDialog
                dialogVal_;
        ElementDialog
                dialogPar_;
        switch(parameter.typeCode)
        {
        default:
            return;
        // These codes open InfoDialogBuilder and attach no listener, so listener is never called
        // for them.
        case -48:
        case  43:
        case  44:
        case  45:
        case  46:
        case  47:
            new InfoDialogBuilder(parent, parameter, cascade);
            return;
        case -42:
            // ValueEditDialog receives the listener through setResultListener instead of
            // setClickListener.
            dialogVal_= new ValueEditDialog(parent, parent.getString(R.
                        string.TitleNoise), cascade, parameter, ScaleUnit.values());
            dialogVal_.       setResultListener(listener);
            return;
        case -41:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleEr),    cascade,parameter, ErUnit             .values(), UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        case -40:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleTurnRatio), cascade,parameter, TurnRatioUnit  .values(), UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        case -39:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleCoupling), cascade,parameter, FractionUnit        .values(), UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        case -38:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleTurns), cascade,parameter, TurnsUnit          .values(), UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        case -37:
            // This case and the next pass false as the cascade flag whatever the caller passed.
            dialogVal_= new ValueEditDialog(parent, parent.getString(R.
                        string.CalcTitleDistance), false, parameter, LengthUnit2.values());
            dialogVal_.       setResultListener(listener);
            return;
        case -36:
            dialogVal_= new ValueEditDialog(parent, parent.getString(R.
                        string.CalcTitleSize), false,parameter, LengthUnit.values());
            dialogVal_.       setResultListener(listener);
            return;
        case -35:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleCTR),   cascade,parameter, FactorUnit         .values(), UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        case -34:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleH21e),  cascade,parameter, TimesUnit          .values(), UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        case -33:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleDb),    cascade,parameter, DecibelMilliwattUnit.values(), UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        case -32:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleDbu),   cascade,parameter, DecibelVoltUnit    .values(), UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        case -31:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleDb),    cascade,parameter, DecibelUnit        .values(), UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        case -30:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleAngle), cascade,parameter, AngleUnit          .values(), UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        // Some types go to ValueEditDialog or ElementDialog, which report through
        // setResultListener or setOkListener and not setClickListener.
        case -29:
            dialogVal_= new ValueEditDialog(parent, parent.getString(R.
                        string.TitleQ), cascade, parameter, ResponseMode.values());
            dialogVal_.       setResultListener(listener);
            return;
        case -28:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleValue), cascade,parameter, DimensionlessUnit  .values(), UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        case -27:
            // Codes -27 and -26 open the same ElementDialog, which reports through setOkListener.
            dialogPar_= new ElementDialog(parent, cascade, parameter);
            dialogPar_.       setOkListener(listener);
            return;
        case -26:
            dialogPar_= new ElementDialog(parent, cascade, parameter);
            dialogPar_.       setOkListener(listener);
            return;
        case -25:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleCharge),cascade, parameter, CoulombUnit       .values(), UnitFormatter::formatCoulomb);
            dialog_.setClickListener(listener);
            return;
        case -24:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleTime),  cascade,parameter, TimeUnit           .values(), UnitFormatter::formatSeconds);
            dialog_.setClickListener(listener);
            return;
        case -23:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitlePercent), cascade,parameter, PercentUnit      .values(), UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        case -22:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleCurrentHz),cascade,parameter,CurrentHzUnit     .values(), UnitFormatter::formatAmpereHertz);
            dialog_.setClickListener(listener);
            return;
        case -21:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleVoltageHz),cascade,parameter,VoltageHzUnit    .values(), UnitFormatter::formatVoltPerHertz);
            dialog_.setClickListener(listener);
            return;
        case -20:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleSlewRate),cascade,parameter, SlewRateUnit     .values(), UnitFormatter::formatMicroVolt);
            dialog_.setClickListener(listener);
            return;
        case -19:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleBandwidth),cascade,parameter,FrequencyUnit    .values(), UnitFormatter::formatHertz);
            dialog_.setClickListener(listener);
            return;
        case -18:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleFreq),  cascade,parameter, FrequencyUnit      .values(), UnitFormatter::formatHertz);
            dialog_.setClickListener(listener);
            return;
        case -17:
            dialog_   = new ValueEditDialog2(parent, parent.
                        getString(R.string.TitleTempRes), cascade,parameter,TemperatureRiseUnit.values(),UnitFormatter::formatScientific);
            dialog_.setClickListener(listener);
            return;
        case -16:
            // model.TemperatureUnit is written in full because the nested TemperatureUnit enum
            // shadows the imported name inside this class; -15 below uses the nested single-entry
            // one.
            dialogVal_= new ValueEditDialog(parent, parent.getString(R.
                        string.TitleTemperature), cascade, parameter, model.TemperatureUnit.values());
            dialogVal_.       setResultListener(listener);
            return;
        case -15:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleTemperature),cascade,parameter,TemperatureUnit.values(),UnitFormatter::formatSignedUnitC);
            dialog_.setClickListener(listener);
            return;
        case -14:
            // Loads the title through TheApp.loadString where the other cases use
            // parent.getString.
            dialog_   = new ValueEditDialog2(parent, TheApp.loadString(R.
                        string.TitleTransconductance), cascade,parameter, ConductanceUnit.values(), UnitFormatter::formatSiemens);
            dialog_.setClickListener(listener);
            return;
        case -13:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitlePower), cascade,parameter, PowerUnit          .values(), UnitFormatter::formatWatt);
            dialog_.setClickListener(listener);
            return;
        case -12:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleCurrent), cascade,parameter, CurrentUnit       .values(), UnitFormatter::formatAmpere);
            dialog_.setClickListener(listener);
            return;
        case -11:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleVoltage),cascade,parameter, VoltageUnit       .values(), UnitFormatter::formatVolt);
            dialog_.setClickListener(listener);
            return;
        case -3:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleImp),   cascade, parameter, OhmUnit           .values(), UnitFormatter::formatResistance);
            dialog_.setClickListener(listener);
            return;
        case 1:
        case 2:
            // Only these three groups pass an E-series, picking the resistor, capacitor or
            // inductor series to match the unit set.
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleRes),   cascade, parameter, RSerie, OhmUnit           .values(), UnitFormatter::formatResistance);
            dialog_.setClickListener(listener);
            return;
        case 4:
        case 5:
        case 6:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleCap),   cascade, parameter, CSerie, FaradUnit        .values(), UnitFormatter::formatFarad);
            dialog_.setClickListener(listener);
            return;
        case 7:
        case 8:
        case 9:
        case 10:
            dialog_   = new ValueEditDialog2(parent, parent.getString(R.
                        string.TitleInd),   cascade, parameter, LSerie, InductanceUnit    .values(), UnitFormatter::formatHenry);
            dialog_.setClickListener(listener);
            return;
        }
    }

    //region [Operation]

    private void updateResult()
    {
        // The result cells exist only when a series was given; without this check result[0] would
        // be null.
        if (series == null)
            return;

        try
        {
            // Parses the same way commit does, so the table shows values for exactly what OK would
            // store.
            double
                    value  = UnitFormatter.parseScaledValue(input.getText().toString(),
                             ((UnitScale)unitSpinner.getSelectedItem()).getFactor());
            // Negative values leave the cells showing their previous text.
            if (value >= 0)
            {
                ESeries.
                    ValueIterator
                            vals   = ESeries.lowerIterator(value, series.getValues());
                // Three reads from the iterator in this order fill the three cells from left to
                // right.
                result[0].  setText(formatter.format(vals.next()));
                result[1].  setText(formatter.format(vals.next()));
                result[2].  setText(formatter.format(vals.current()));
            }
        }
        catch(NumberFormatException exc)
        {// Incomplete input: keep the previous values
        }
    }

    /**
     * Shared by the positive button, the Enter key and the IME Done action. A
     * NumberFormatException skips the assignment, so baseValue keeps its old value and the dialog
     * stays open.
     */
    private void commit()
    {
        try
        {
            target.baseValue = UnitFormatter.parseScaledValue(input.getText().toString(),
                               ((UnitScale)unitSpinner.getSelectedItem()).getFactor());
        }
        catch(NumberFormatException exc)
        {
            return;
        }
        if(listener != null)
        {
            // The input's id tells the listener this was a commit; cancel sets BtnPropCancelId
            // instead. The id stays on the input afterwards.
            input .setId(R.string.BtnPropOkId);
            listener.onClick(input);
        }
        // Dismiss is called explicitly because the positive button's automatic dismiss is replaced
        // by a direct call to commit, and commit is also reached from the keyboard.
        dialog.dismiss();
        // Hides the keyboard after dismissal so it does not stay up over the activity.
        UiHelper.hideKeyboard(activity);
    }

    //endregion

    //region [Get/Set]

    private void setClickListener(View.OnClickListener clickListener)
    {
        listener = clickListener;
    }

    //endregion

    //region [ TextWatcher ]===============================================================================================

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    /**
     * Runs after every change, including setText from unit buttons, paste and table taps, so the
     * E-series cells follow the text.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        updateResult();
    }

    //endregion

    //region [ AdapterView.OnItemSelectedListener ]========================================================================

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // A unit change alters the factor, so the same text gives a new value and the cells are
        // recomputed.
        updateResult();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    //endregion

    //region [ DialogInterface.OnClickListener ]===========================================================================

    /**
     *  Callback method for the OK and Cancel buttons
     */
    @Override
    public void onClick(DialogInterface dialog_, int which)
    {
        // For the negative button AlertDialog dismisses the dialog itself once this returns, so
        // only the listener and the keyboard are handled here.
        switch(which)
        {
        default:
            break;
        case DialogInterface.BUTTON_POSITIVE:
            commit();
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            if(listener != null)
            {
                input .setId(R.string.BtnPropCancelId);
                listener.onClick(input);
            }
            UiHelper.hideKeyboard(activity);
            break;
        }
    }

    //endregion

    //region [ View.OnClickListener ]======================================================================================

    @Override
    public void onClick(View sender)
    {
        // Filled by the paste and E-series branches with the text to put into the input.
        CharSequence seq;

        // The ids set on the views in the constructor act as routing keys; views with any other id
        // are ignored.
        switch(sender.getId())
        {
        default:
            return;
        case  R.string.BtnPropOkId:  // Unit button
            {// Cut the input after its last digit or dot, then append the chosen unit
                String  s = input.getText().toString();
                // Scans from the end for the last digit or dot and cuts after it. "4.7x" with a
                // button labelled "u" becomes "4.7u". Text with no digit or dot is kept whole and
                // gets the label appended.
                for(int i = s.length(); --i >= 0 ;)
                {
                    char   digit = s.charAt(i);
                    if( Character.isDigit(digit) || digit == '.')
                    {
                        s = s.substring(0, i + 1);
                        break;
                    }
                }
                if (!s.isEmpty())
                {
                    s  += ((Button)sender).getText();
                    input.setText(s);
                    input.selectAll();
                    // Moving the spinner runs onItemSelected, so the E-series values are
                    // recomputed with the new unit's factor.
                    Object tag = sender.getTag();
                    if (tag instanceof Integer)
                        unitSpinner.setSelection((Integer)tag);
                }
            }
            return;
        case  R.drawable.ico_copy:   // "Copy" button
            {
                CharSequence
                        val  = input.getText();

                // Empty input leaves the clipboard as it was and shows no message.
                if (val.length() == 0)
                    return;

                ClipboardManager
                        clip = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);

                if (clip != null)
                {
                    clip.setPrimaryClip(ClipData.newPlainText(null, val));
                    UiHelper.showShortMessage(activity, activity.getString(R.string.CalcMsgCopy1, val));
                }
            }
            return;
        case  R.drawable.ico_paste_top_left:   // "Paste" button
            {
                ClipboardManager
                        clip = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);

                if(clip == null || !clip.hasPrimaryClip())
                    return;

                ClipDescription
                        clipDescription
                             = clip.getPrimaryClipDescription();
                // Only clips with a plain-text MIME type are pasted; anything else is ignored.
                if(clipDescription == null || !clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                    return;

                ClipData
                        clipData  = clip.getPrimaryClip();
                if (clipData != null)
                    seq          = clipData.getItemAt(0).getText();
                else
                    return;
                input.setText(seq);
                input.selectAll();
            }
            return;
        case  R.string.BtnPropCancelId: // nearest E series values
            // Copies the tapped cell's text into the input and selects it, so the next keystroke
            // replaces it.
            seq = ((TextView)sender).getText();
            input.setText(seq);
            input.selectAll();
            return;
        }
    }

    //endregion

    //region [ OnKeyListener, TextView.OnEditorActionListener ]============================================================

    @Override
    public boolean        onKey(View v, int keyCode, KeyEvent event)
    {
        // Acting only on ACTION_DOWN makes one press commit once, not once for the down event and
        // again for the up event; returning true consumes the key.
        if(event.getAction() == KeyEvent.ACTION_DOWN && ( keyCode == KeyEvent.KEYCODE_ENTER
        || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT  || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))
        {
            commit();
            return true;
        }
        return false;
    }

    @Override
    public boolean        onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Keyboards that send the Done action rather than an Enter key event commit here.
        if(actionId == EditorInfo.IME_ACTION_DONE)
        {
            commit();
            return true;
        }
        return false;
    }

    //endregion

}
