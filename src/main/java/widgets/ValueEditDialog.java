package widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;

import model.Component;
import model.Transform;
import model.UnitFormatter;

/** Dialog to edit a value and its unit, with buttons to copy the value to or paste it from the clipboard. */
final class ValueEditDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener {
    /** Target value holder */
    private final Component target;
    /** Cached copy of {@link Context} for clipboard access */
    private final Activity activity;
    /** Input field for the value */
    private final EditText input;
    /** Reference to the newly shown dialog */
    private final AlertDialog dialog;
    /** Drop down list for the units */
    private final Spinner unitSpinner;
    /** Listener of the value change */
    private View.OnClickListener resultListener = null;
    /** Last selection to provide an appropriate conversion */
    private Transform selectedUnit;

    /**
     * Creates and shows a dialog to edit a numeric value.
     *
     * @param activity parent {@link Activity}
     * @param what     message to display describing the component type
     * @param cascade  whether to show the cascade level in the title
     * @param target   target component to edit
     * @param units    units to choose from
     */
    ValueEditDialog(Activity activity, String what, boolean cascade, Component target, Transform[] units) {
        super(activity);
        this.activity = activity;
        this.target = target;

        final LinearLayout.LayoutParams
                line = new LinearLayout.LayoutParams(-1, -2),
                field = new LinearLayout.LayoutParams(-2, -1);
        LinearLayout linear;

        unitSpinner = new Spinner(activity);
        unitSpinner.setAdapter(UiHelper.createArrayAdapter(activity, units));

        // The field id 1 is replaced by a result id before the field is passed to the result
        // listener.
        input = UiHelper.createInputField(activity, 1);
        input.setText(UnitFormatter.formatScientific(target.baseValue));

        linear = new LinearLayout(activity);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setLayoutParams(line);
        LinearLayout horizontal = new LinearLayout(activity);
        horizontal.setOrientation(LinearLayout.HORIZONTAL);
        horizontal.addView(UiHelper.
                createRightAlignedText(activity, R.string.ElmLblUsed), field);
        horizontal.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        horizontal.addView(unitSpinner, field);
        linear.addView(horizontal, line);
        TypedValue outValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        final LinearLayout.LayoutParams
                half = new LinearLayout.LayoutParams(0, -1, 1);
        LinearLayout buttonBar = new LinearLayout(activity, null, android.R.attr.buttonBarStyle);
        ImageButton b = UiHelper.createDefaultIconButton(activity, R.drawable.ico_copy, this);
        b.setBackgroundResource(outValue.resourceId);
        buttonBar.addView(b, half);

        b = UiHelper.createDefaultIconButton(activity, R.drawable.ico_paste_top_left, this);
        b.setBackgroundResource(outValue.resourceId);
        buttonBar.addView(b, half);
        linear.addView(buttonBar);

        TextView titleView; // custom title view
        titleView = new TextView(activity);
        titleView.setTextAppearance(activity, android.R.style.TextAppearance_DialogWindowTitle);
        String label = what + ": " + target.getLabel();
        if (cascade) {
            label += ", " + activity.getString(R.string.ElmLblCascade) +
                    "\u00a0" + Integer.toString(target.chartType.stage);
        }
        titleView.setText(label);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        titleView.setGravity(Gravity.CENTER);
        this.setCustomTitle(titleView).setView(linear).setPositiveButton(R.string.BtnTxtOk, this).setNegativeButton(R.string.BtnTxtCancel, this);

        input.requestFocus();
        input.setOnKeyListener(this);
        input.setOnEditorActionListener(this);
        // The extra field must hold the component's current unit as a Transform. Otherwise this
        // cast throws.
        selectedUnit = (Transform) target.extra;
        unitSpinner.setSelected(false);
        // The initial selection is set without animation and before the listener is attached. This
        // makes it less likely that restoring the stored unit converts the value on opening.
        unitSpinner.setSelection(selectedUnit.ordinal(), false);
        unitSpinner.setOnItemSelectedListener(this);
        AlertDialog dialog = this.create();
        Window w = dialog.getWindow();
        // The keyboard is requested to open with the dialog, so the focused input can be typed
        // into at once.
        if (w != null) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // The field is assigned only after show. Callbacks that use dialog must not run earlier
        // than this.
        this.dialog = dialog;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyValue();
            }
        });
    }

    /** Applies the value and unit entered by the user and closes the dialog */
    private void applyValue() {
        try {
            // baseValue is assigned before the unit. If parsing fails, neither changes, and
            // returning here skips the dismiss, so the user can correct the input.
            target.baseValue = UnitFormatter.parseValue(input.getText().toString());
            target.extra = unitSpinner.getSelectedItem(); // selected unit
        } catch (NumberFormatException e) {
            return; // invalid input keeps the dialog open
        }
        if (resultListener != null) {
            // The listener receives the input view, and its id tells OK apart from cancel. The id
            // is overwritten permanently.
            input.setId(R.string.BtnPropOkId); // id is transmitted as parameter
            resultListener.onClick(input);
        }
        // The dialog is dismissed explicitly because the Enter key and the editor action also
        // close it this way, not only the OK button.
        dialog.dismiss();
        UiHelper.hideKeyboard(activity);
    }

    /** Sets the reference to a listener that is notified after the value has been changed or the edit cancelled */
    final void setResultListener(View.OnClickListener resultListener) {
        this.resultListener = resultListener;
    }

    // OnClick --------------------------------------------------------------------------------------------------------

    /** Applies the new value when clicked on the OK button, notifies the listener on cancel */
    public void onClick(DialogInterface _dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                applyValue();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (resultListener != null) {
                    input.setId(R.string.BtnPropCancelId); // id is transmitted as parameter
                    resultListener.onClick(input);
                }
                // The negative button closes the dialog by itself, so only the listener and the
                // keyboard need handling here.
                UiHelper.hideKeyboard(activity);
                break;
        }
    }

    public void onClick(View v) {
        // The button ids equal their icon resources, as set by the icon button helper.
        switch (v.getId()) {
            case R.drawable.ico_copy:
                String s = input.getText().toString();
                if (!s.isEmpty()) {
                    ClipboardManager clipboard = (ClipboardManager)
                            activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, s));
                        UiHelper.showShortMessage(activity, activity.getString(R.string.CalcMsgCopy1, s));
                    }
                }
                break;
            case R.drawable.ico_paste_top_left:
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    ClipDescription description = clipboard.getPrimaryClipDescription();
                    if (description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        ClipData clip = clipboard.getPrimaryClip();
                        if (clip != null) {
                            // Only the first clip item is used. getText can return null for
                            // plain-text clips that carry other content, and such clips are
                            // ignored.
                            CharSequence text = clip.getItemAt(0).getText();
                            if (text != null) {
                                input.setText(text.toString());
                                input.selectAll();
                            }
                        }
                    }
                }
                break;
        }
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyValue();
            return true;
        }
        return false;
    }

    // OnItemSelected -------------------------------------------------------------------------------------------------

    /** Converts the entered value to the newly selected unit */
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        Transform unit = (Transform) parent.getSelectedItem();
        try {
            // The value is converted from the previously selected unit to the new one. Unparsable
            // text clears the field, and the new unit is still recorded.
            double t = unit.apply(UnitFormatter.parseValue(input.getText().toString()), selectedUnit);
            input.setText(UnitFormatter.formatScientific(t));
        } catch (NumberFormatException e) {
            input.setText("");
        }
        input.selectAll();
        selectedUnit = unit;
    }

    public void onNothingSelected(AdapterView parent) {}

    // OnKey ----------------------------------------------------------------------------------------------------------

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down event is handled, so one press applies once. Enter, numpad Enter and
        // media-next all confirm the value.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            applyValue();
            return true;
        }
        return false;
    }
}
