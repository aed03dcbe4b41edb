/*
 * Builds and immediately shows a dialog with one table row where an element's value can be edited
 * either as a plain ratio or in decibels, each field recomputing the other as the user types. The
 * constructor lays out the views, attaches this object as text, key and editor-action listener to
 * both fields, then creates and shows the dialog. Edits only update savedValue; element.baseValue
 * is overwritten only by applyAndClose, reached through OK, the keyboard's Done action or an
 * Enter-type key. An optional okListener, set after construction, is told of OK or Cancel through
 * the id stamped on linearField.
 */
package widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;

import model.Component;
import model.UnitFormatter;

/**
 * Modal dialog that displays and edits a selected element's value, both as a ratio and in decibels.
 */
final
class ElementDialog extends AlertDialog.Builder
                 implements DialogInterface.OnClickListener, TextWatcher,
                            View.OnKeyListener, TextView.OnEditorActionListener {

  private final Activity activity;
  private final Component element;
  private View.OnClickListener okListener = null;
  private final EditText linearField;
  private final EditText decibelField;
  private final AlertDialog dialog;
  private double savedValue;

  ElementDialog( Activity activity, boolean intermediate, Component element ) {

    super( activity );
    this.activity = activity;
    this.element  = element;
    // Starting from the current value means accepting without any edit writes the same value back.
    savedValue    = element.baseValue;

    ViewGroup.LayoutParams row_params =
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT );

    linearField = UiHelper.createNumberField( activity, 1 );
    // Both fields are filled before the text watchers are attached, so this initial text does not
    // trigger a conversion.
    linearField.setText( UnitFormatter.formatScientific( element.baseValue ) );
    decibelField = UiHelper.createNumberField( activity, 2 );
    decibelField.setText( UnitFormatter.formatScientific(
        UnitFormatter.voltageToDb( element.baseValue ) ) );

    TableRow.LayoutParams cell_params =
        new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT,
                                   TableRow.LayoutParams.MATCH_PARENT );

    TableLayout element_table = new TableLayout( activity );
    element_table.setStretchAllColumns( true );

    TableRow row = new TableRow( activity );
    row.addView( UiHelper.createHeaderView( activity, R.string.ElmHdrName    ), cell_params );
    row.addView( UiHelper.createHeaderView( activity, R.string.ElmHdrValTimes ), cell_params );
    row.addView( UiHelper.createHeaderView( activity, R.string.ElmHdrValDb   ), cell_params );
    element_table.addView( row, row_params );

    row = new TableRow( activity );
    TextView name_vw = new TextView( activity );
    name_vw.setText( element.getLabel() );
    name_vw.setGravity( Gravity.CENTER );
    row.addView( name_vw, cell_params );
    row.addView( linearField, cell_params );
    row.addView( decibelField, cell_params );
    element_table.addView( row, row_params );

    TextView title_vw = new TextView( activity );
    title_vw.setTextAppearance( activity, android.R.style.TextAppearance_DialogWindowTitle );
    String title = ": " + element.getLabel();
    // Type codes -26 and -27 get a title prefix from resources; any other code leaves the title as
    // ": " plus the label.
    switch ( element.typeCode ) {
      case -26:
        title = getContext().getString( R.string.TitleGain ) + title;
        break;
      case -27:
        title = getContext().getString( R.string.TitleAtt ) + title;
        break;
    }
    if ( intermediate ) {
      // A non-breaking space keeps the cascade label and the stage number together on one line.
      title += ", " + activity.getString( R.string.ElmLblCascade ) + "\u00a0" +
          Integer.toString( element.chartType.stage );
    }
    title_vw.setText( title );
    // Zero width with weight 1 lets the title fill the row, so the centered gravity centers it
    // across the dialog.
    title_vw.setLayoutParams( new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f ) );
    title_vw.setGravity( Gravity.CENTER );

    setCustomTitle( title_vw ).setView( element_table )
        .setPositiveButton( R.string.BtnTxtOk, this )
        .setNegativeButton( R.string.BtnTxtCancel, this );

    // Focus matters beyond convenience: afterTextChanged only converts text from the focused
    // field.
    linearField.requestFocus();
    linearField.addTextChangedListener( this );
    linearField.setOnKeyListener( this );
    linearField.setOnEditorActionListener( this );
    decibelField.addTextChangedListener( this );
    decibelField.setOnKeyListener( this );
    decibelField.setOnEditorActionListener( this );

    AlertDialog dialog = create();
    Window window = dialog.getWindow();
    if ( window != null ) {
      // Asks for the soft keyboard to open at once, since focus is already in the ratio field.
      window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
    }
    dialog.show();
    // The field is assigned only after show(), so the dialog is already visible when construction
    // returns.
    this.dialog = dialog;

  } // ElementDialog()

  // The user wants to accept his changes.  Save the updated value, send a message
  // to tell the main program that things are okay, and close this dialog box.
  private
  void applyAndClose() {

    element.baseValue = savedValue;
    if ( okListener != null ) {
      // The listener receives linearField as the clicked view and can tell OK from Cancel by this
      // id.
      linearField.setId( R.string.BtnPropOkId );
      okListener.onClick( linearField );
    }
    dialog.dismiss();
    UiHelper.hideKeyboard( activity );

  }

  @Override
  public
  void afterTextChanged( Editable s ) {

    // The focus test stops ping-pong: setting the other field's text fires this watcher again, but
    // that field is not focused, so the call does nothing.
    if ( s == linearField.getEditableText() && linearField.isFocused() ) {
      try {
        double value = UnitFormatter.parseValue( s.toString() );
        // Only a positive ratio is accepted; for 0 or a negative entry the dB field is blanked and
        // savedValue keeps the last valid value.
        if ( value > 0 ) {
          savedValue = value;
          decibelField.setText( UnitFormatter.formatScientific(
              UnitFormatter.voltageToDb( value ) ) );
        }
        else {
          decibelField.setText( "" );
        }
      }
      catch ( NumberFormatException ex ) {
        decibelField.setText( "" );
      }
    }
    else if ( s == decibelField.getEditableText() && decibelField.isFocused() ) {
      try {
        // Any parseable decibel figure is accepted and converted back to a ratio before it is
        // stored.
        double value = UnitFormatter.dbVoltageRatio(
            UnitFormatter.parseValue( s.toString() ) );
        savedValue = value;
        linearField.setText( UnitFormatter.formatScientific( value ) );
      }
      catch ( NumberFormatException ex ) {
        // On unparseable input the ratio field is cleared, but savedValue still holds the last
        // good value, which OK would apply.
        linearField.setText( "" );
      }
    }

  }

  @Override
  public
  void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

  @Override
  public
  void onClick( DialogInterface dialog, int which ) {

    switch ( which ) {
      case DialogInterface.BUTTON_POSITIVE:

        applyAndClose();
        break;

      case DialogInterface.BUTTON_NEGATIVE:

        // Cancel never copies savedValue into the element, so its value stays as it was when the
        // dialog opened.
        if ( okListener != null ) {
          linearField.setId( R.string.BtnPropCancelId );
          okListener.onClick( linearField );
        }
        UiHelper.hideKeyboard( activity );
        break;

    }

  } // onClick()

  @Override
  public
  boolean onEditorAction( TextView view, int actionId, KeyEvent event ) {

    // Other editor actions return false so the field handles them normally.
    if ( actionId == EditorInfo.IME_ACTION_DONE ) {
      applyAndClose();
      return true;
    }
    else {
      return false;
    }

  }

  @Override // View.OnKeyListener
  public
  boolean onKey( View v, int keyCode, KeyEvent e ) {

    // Reacting only to ACTION_DOWN closes the dialog once per key press rather than again on key
    // release.
    if ( e.getAction() == KeyEvent.ACTION_DOWN &&
         ( keyCode == KeyEvent.KEYCODE_ENTER ||
           keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
           keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ) ) {
      applyAndClose();
      return true;
    }
    else {
      return false;
    }

  }

  @Override
  public
  void onTextChanged( CharSequence s, int start, int before, int count ) {}

  /**
   * Because the constructor already shows the dialog, a listener set here only sees the later OK
   * or Cancel events.
   */
  void setOkListener( View.OnClickListener listener ) {

    okListener = listener;

  }

} // ElementDialog
