package com.garsavio.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

import app.util.Listener;
import drawing.Shape;
import drawing.Line;
import drawing.CompositeShape;
import drawing.TextLabel;
import model.CalcException;
import model.Component;
import model.ESeries;
import model.UnitFormatter;
import model.UnitScale;
import model.VoltageUnit;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

/**
 * Fragment to calculate components of an LED current-limiting circuit.
 */
public final class LedResistorFragment extends BaseToolFragment
        implements Listener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Dialog for entering the voltage and count of the circuit's LEDs.
     */
    private static final class PropertiesDialog extends AlertDialog.Builder
            implements View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener {

        /** Build and show the dialog for editing the given component. */
        PropertiesDialog(Activity activity, Component element) {
            super(activity);
            this.activity = activity;  this.element = element;
            final ViewGroup.LayoutParams mainParam = new ViewGroup.LayoutParams(-1,-2);
            final EditText valueInput = UiHelper.createInputField(activity, 1);
            valueInput.setText(UnitFormatter.formatVolt(element.baseValue));
            final EditText countInput = UiHelper.createInputField(activity, 2);
            countInput.setText(UnitFormatter.formatScientific(element.value));
            final Spinner unitSpinner = new Spinner(activity);
            unitSpinner.setAdapter( UiHelper.createArrayAdapter(activity, VoltageUnit.values()) );
            // The voltage unit spinner starts at the unit that pickEntry picks for the current
            // voltage.
            unitSpinner.setSelection( ((Enum) UnitFormatter.pickEntry(VoltageUnit.values(), element.baseValue, 4)).ordinal() );

            final LinearLayout containerLyt = new LinearLayout(activity);
            containerLyt.setOrientation(LinearLayout.VERTICAL);  containerLyt.setLayoutParams(mainParam);
            LinearLayout row = new LinearLayout(activity);  row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(activity);  label.setText(R.string.ElmLblUsed);  row.addView(label);
            row.addView( valueInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1) );
            row.addView(unitSpinner);
            label = new TextView(activity);  label.setText(R.string.CalcLblCount);  row.addView(label);
            row.addView(countInput);
            containerLyt.addView(row, mainParam);

            label = new TextView(activity);
            label.setTextAppearance(activity, android.R.style.TextAppearance_DialogWindowTitle);
            label.setText( activity.getString(R.string.TitleLed) );  label.setLayoutParams( new LinearLayout.LayoutParams(0, -2, 1) );
            label.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            setCustomTitle(label).setView(containerLyt)
                .setPositiveButton(R.string.BtnTxtOk, null).setNegativeButton(R.string.BtnTxtCancel, null);

            valueInput.requestFocus();  valueInput.setOnKeyListener(this);  valueInput.setOnEditorActionListener(this);
            final AlertDialog alert = this.create();
            final Window alertWindow = alert.getWindow();
            if( alertWindow != null )  alertWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.show();

            // The button ids are replaced with the DialogInterface constants so that onClick can
            // switch on them. Installing our own click listeners keeps the dialog open when OK is
            // pressed with invalid input.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setId(DialogInterface.BUTTON_POSITIVE);
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setId(DialogInterface.BUTTON_NEGATIVE);
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(this);

            // Store the views we will need later
            this.valueInput = valueInput;  this.countInput = countInput;  this.unitSpinner = unitSpinner;
            this.dialog = alert;
        }

        /** The activity whose form contains the controls this dialog operates on. */
        private final Activity activity;
        /** The component that this dialog is editing. */
        final Component element;
        /** The dialog instance this object controls behavior for. */
        private final AlertDialog dialog;
        /** The voltage field, which gets keyboard focus when the dialog is shown, and the LED count field. */
        private final EditText valueInput, countInput;
        /** The drop-down to select the unit of measure for the value. */
        private final Spinner unitSpinner;
        /** The OK listener to relay the user's OK click to, if any. */
        private View.OnClickListener okListener = null;

        /** Read the current values of this dialog's elements into the component object, then close the dialog.
         *  Nothing happens if the user did not enter an appropriate value into one of the dialog's text fields. */
        private void saveValues() {
            try {
                element.baseValue = UnitFormatter.parseScaledValue(valueInput.getText().toString(),
                                                                   ((UnitScale) unitSpinner.getSelectedItem()).getFactor());
                // The LED count is truncated to a whole number and never allowed below 1. For
                // example, 2.7 becomes 2 and 0 becomes 1.
                element.value = Math.max( 1, Math.floor( UnitFormatter.parseValue(countInput.getText().toString()) ) );
            }
            catch( NumberFormatException ex ) {  return;  }

            if( okListener != null ) {
                // The listener tells the clicked button by the view's id
                valueInput.setId( R.string.BtnPropOkId );  okListener.onClick(valueInput);
            }
            dialog.dismiss();  UiHelper.hideKeyboard(activity);
        }

        /** {@inheritDoc} */
        @Override public void onClick(View v) {
            switch( v.getId() ) {
            case DialogInterface.BUTTON_NEGATIVE:
                // The listener tells the clicked button by the view's id
                valueInput.setId( R.string.BtnPropCancelId );  okListener.onClick(valueInput);
                dialog.dismiss();  UiHelper.hideKeyboard(activity);
                break;

            case DialogInterface.BUTTON_POSITIVE:  saveValues();  break;
            }
        }

        /** {@inheritDoc} */
        @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
            if( (event.getAction() == KeyEvent.ACTION_DOWN) &&
                ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) ) {
                saveValues();  return true;
            }
            // Only key-down events for the enter-like keys are consumed; all other key events are
            // passed on.
            return false;  // Let others respond to other events like state shift keys going up
        }

        /** {@inheritDoc} */
        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if( actionId == EditorInfo.IME_ACTION_DONE ) {  saveValues();  return true;  }
            return false;
        }

        /**
         * Set a listener whose {@code onClick} method will be called if the dialog is accepted.
         * @param listener The object to receive a callback if the dialog is accepted.  The {@code OnClickListener}
         *   interface of this object must not attempt to close the dialog, since it is already configured to
         *   respond to the user's Ok button click.
         */
        final void setOnOkListener(View.OnClickListener listener) {  okListener = listener;  }
    }


    /** Schematic container that displays the LED calculator's circuit. */
    private SchematicView schematic;
    /** The component that is currently being edited, or {@code null} if none of the editable items is being edited. */
    private Component selectedElement = null;
    /** The drop-down that selects the value series to use for standard resistor values. */
    private Spinner seriesSpinner = null;
    /** The supply voltage, in V. */
    private double supplyVoltage = 5.0;
    /** The LED current, in A. */
    private double ledCurrent = 0.005;
    /** The voltage drop across each LED, in V. */
    private double ledVoltage = 1.5;
    /** The number of LEDs. */
    private double ledCount = 1.0;
    /** The calculated current-limiting resistance, in &Omega;. */
    private double resistance = 700.0;
    /** The standard resistor value nearest to {@link #resistance}, in &Omega;. */
    private double standardResistance = 680.0;


    /**
     * Create a list of circuit components that contain the values of the circuit's nodes, for display on the
     * schematic.
     * @return A list containing representations of each of the component values to display on the schematic.
     */
    private ArrayList buildElements() {
        // Build the circuit schematic
        final ArrayList components = new ArrayList();
        components.add( new Component(null, "A", -12, ledCurrent, ledCurrent) );
        components.add( new Component(null, "V", -11, supplyVoltage, supplyVoltage) );
        components.add( new Component(null, "R", 1, resistance, standardResistance) );
        components.add( new Component(null, "LED", -49, UnitFormatter.formatScientific(ledCount)+" \u00d7 "+UnitFormatter.formatVolt(ledVoltage)) );
        // The current is recomputed from the rounded standard resistor, so it can differ from the
        // requested ledCurrent.
        components.add( new Component(null, "I", -12, (supplyVoltage-(ledCount*ledVoltage))/standardResistance,
                                                      (supplyVoltage-(ledCount*ledVoltage))/standardResistance) );
        // The resistor power is the square of (Vs − n·Vled) divided by R. With the defaults this
        // is (5 − 1.5)² / 680 ≈ 18 mW.
        components.add( new Component(null, "W", -49, UnitFormatter.formatWatt( ((supplyVoltage-(ledCount*ledVoltage)) * (supplyVoltage-(ledCount*ledVoltage))) / standardResistance )) );
        // This label shows the power of each LED as Vled · I, prefixed by the LED count.
        components.add( new Component(null, "P", -49, UnitFormatter.formatScientific(ledCount) + " \u00d7 " + UnitFormatter.formatWatt(ledVoltage * (supplyVoltage - (ledCount * ledVoltage)) / standardResistance)) );
        // This is the total power of all LEDs, n · Vled · I. With the defaults it is 1.5 · 3.5 /
        // 680 ≈ 7.7 mW.
        components.add( new Component(null, "O", -49, UnitFormatter.formatWatt(ledCount * ledVoltage * (supplyVoltage - (ledCount * ledVoltage)) / standardResistance)) );

        return components;
    }

    /** @return The value series currently selected in the user interface. */
    private ESeries selectedSeries() {  return (ESeries) this.seriesSpinner.getSelectedItem();  }

    /**
     * Apply the value entered by the user to the corresponding part of the circuit and re-calculate other circuit
     * values to match.
     * @param property A string designating the value that the user edited.  See the label
     * of {@link CompositeShape}.
     * @param value The new value entered for the property (current, supply voltage, resistance, or LED voltage).
     * @param count The number of LEDs, used when {@code property} is the LED.
     * @param seriesValues The series of standard resistance values to round the resistance to.
     * @throws CalcException The entered value was non-positive or otherwise was not considered valid by this
     * fragment.
     */
    private void applyEdit(String property, double value, double count, double[] seriesValues)
            throws CalcException {
        // Any value of zero or less is rejected first. This keeps every division below free of
        // zero divisors and negative resistances.
        if( value <= 0 ) throw new CalcException( TheApp.formatString(R.string.SchExInvalidVal1, property) );
        // Update the part cues in the main screen
        switch( property ) {
        case "A":
            this.ledCurrent = value;
            // The exact resistance is kept alongside its rounded standard value, so that a later
            // change of series can round it again.
            this.standardResistance = ESeries.roundToNearest( this.resistance = (this.supplyVoltage - (this.ledCount * this.ledVoltage)) / value,
                                                              seriesValues);
            break;

        case "V":
            final double vDrop = this.ledCount * this.ledVoltage;
            // The supply must exceed the total LED drop. Otherwise the resistance would come out
            // zero or negative.
            if( value <= vDrop ) throw new CalcException( TheApp.formatString(R.string.SchExMustGreaterThan1, UnitFormatter.formatVolt(vDrop)) );
            this.supplyVoltage = value;
            this.standardResistance = ESeries.roundToNearest( this.resistance = (value - vDrop) / this.ledCurrent, seriesValues );
            break;

        case "LED":
            if( this.supplyVoltage <= value * count )
                throw new CalcException( TheApp.formatString(R.string.SchExMustLessThan1, UnitFormatter.formatVolt(this.supplyVoltage)) );
            this.ledCount = count;  this.ledVoltage = value;
            this.standardResistance = ESeries.roundToNearest( this.resistance = (this.supplyVoltage - (value * count)) / this.ledCurrent, seriesValues );
            break;

        case "R":
            // Setting R directly keeps the current fixed and derives the supply voltage from it.
            // For example, 680 Ω at 5 mA with a 1.5 V drop gives a supply of 4.9 V.
            this.resistance = this.standardResistance = value;
            this.supplyVoltage = value * this.ledCurrent + (this.ledCount * this.ledVoltage);
            break;

        default:   break;  // ignore
        }
    }

    /** Put the current circuit values into the schematic and redraw it. */
    private void refreshSchematic() {
        schematic.appendToLayer(buildElements(), 0);  schematic.invalidate();
    }

    /** {@inheritDoc} */
    @Override public void onRemove(int componentIndex) { /* ignore */ }

    /** {@inheritDoc} My response is to show the properties dialog for the selected component. */
    @Override public void onEntry(int componentIndex, Shape part) {
        if( part instanceof CompositeShape ) {
            final String property = ((CompositeShape) part).getLabel();
            switch( property ) {
            // For current, voltage source and resistor, use the simple value-edit popup
            case "A":
                this.selectedElement = new Component(null, property, -12, this.ledCurrent, this.ledCurrent);
                break;

            case "V":
                this.selectedElement = new Component(null, property, -11, this.supplyVoltage, this.supplyVoltage);
                break;

            case "R":
                this.selectedElement = new Component(null, property, 1, this.resistance, this.standardResistance);
                break;

            case "LED":
                // For the LED, value holds the count and baseValue holds the voltage. applyEdit
                // later receives them as count and value.
                this.selectedElement = new Component(null, property, -11, this.ledCount, this.ledVoltage);
                // For LED voltage, use custom dialog to handle both voltage and count
                final Activity activity = this.getActivity();
                new PropertiesDialog(activity, selectedElement).setOnOkListener(this);
                // The LED uses its own dialog, so the generic editor below must be skipped.
                return;  // Return from here and avoid the code under the switch()
            }
            // Request that the value editor be shown so the user can edit this dimension
            if( this.selectedElement != null )
                ValueEditDialog2.showEditor(this.getActivity(), this, false, this.selectedElement, selectedSeries(), null, null);
        }
    }


    /* View.OnClickListener interface */

    /**
     * Update the circuit values to reflect the user's dimension edits.
     */
    @Override public void onClick(View v) {
        if( v.getId() == R.string.BtnPropOkId ) {
            if( this.selectedElement != null )
                try {
                    applyEdit(this.selectedElement.name, this.selectedElement.baseValue, this.selectedElement.value,
                              selectedSeries().getValues());
                    refreshSchematic();
                } catch (CalcException ex) {
                    UiHelper.showErrorMessage(this.getActivity(), ex.getMessage());
                }
        }
        // The selection is cleared after both OK and Cancel, so a stale component is never applied
        // twice.
        this.selectedElement = null;
    }


    /* AdapterView.OnItemSelectedListener interface */

    /** {@inheritDoc} */
    @Override public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The series has changed, so re-select the closest standard value for the circuit's resistor
        this.standardResistance = ESeries.roundToNearest(this.resistance, selectedSeries().getValues());
        refreshSchematic();
    }

    /** {@inheritDoc} */
    @Override public void onNothingSelected(AdapterView parent) { /* Ignore */ }


    /* BaseToolFragment overrides */

    /**
     * Initialize each independent value.
     */
    @Override final void resetDefaults() {
        this.supplyVoltage = 5.0;  this.ledCurrent = 0.005;  this.ledVoltage = 1.5;  this.ledCount = 1.0;
        this.resistance = 700.0;  this.standardResistance = 680.0;

        // The spinner must be created before this runs. onCreateView creates it before calling
        // resetDefaults.
        seriesSpinner.setSelected(false);  seriesSpinner.setSelection(ESeries.E24.ordinal(), false);  refreshSchematic();
    }

    /** {@inheritDoc} */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = this.getActivity();

        // Create the schematic display
        final ArrayList dieParts = new ArrayList();
        dieParts.add( new CompositeShape(25, 50, Shape.voltageSymbol, "V", 30,5, 30,-15) );
        dieParts.add( new CompositeShape(75, 100, Shape.ampereSymbolHorizontal, "A", -5,50, 0,30, 2) );
        dieParts.add( new CompositeShape(150, 100, Shape.led, "LED", 60,50, 60,30) );
        dieParts.add( new CompositeShape(200, 75, Shape.resistorHorizontal, "R", 20,-20, 20,-40) );
        dieParts.add( new Line(new float[] {25,25, 200}, new float[] {25,0, 0}) );
        dieParts.add( new Line(new float[] {25,25}, new float[] {75,100}) );
        dieParts.add( new TextLabel("I", 75, 10) );
        dieParts.add( new TextLabel("P", 210, 110) );
        dieParts.add( new TextLabel("O", 210, 90) );
        dieParts.add( new TextLabel("W", 220, 15) );

        // Prepare the standard series control
        final Spinner seriesSpinner = new Spinner(activity);
        seriesSpinner.setAdapter(  UiHelper.createArrayAdapter(activity, ESeries.values())  );
        this.seriesSpinner = seriesSpinner;

        final SchematicView schematic = new SchematicView(activity, this, true);
        this.schematic = schematic;
        schematic.setLayerBounds(dieParts, 0,0, 325, 190);

        // resetDefaults redraws the schematic, so schematic and seriesSpinner must both be
        // assigned before this call.
        resetDefaults();

        // Prepare the display layout, populating with the views
        final LinearLayout outerLyt = new LinearLayout(activity);
        outerLyt.setOrientation(LinearLayout.VERTICAL);
        ViewGroup row = new LinearLayout(activity);
        TextView label = new TextView(activity);
        label.setText(R.string.SchLblResTol);  label.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
        label.setTypeface(null, Typeface.BOLD);  row.addView(label, new LinearLayout.LayoutParams(-2,-1));
        row.addView(seriesSpinner, new LinearLayout.LayoutParams( 0,-1, 1) );
        outerLyt.addView(row, new LinearLayout.LayoutParams(-1, -2));
        outerLyt.addView(schematic, new LinearLayout.LayoutParams(-1, 0, 1));

        seriesSpinner.setOnItemSelectedListener(this);
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return outerLyt;
    }
}
