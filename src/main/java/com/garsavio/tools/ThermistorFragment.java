package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.UnitFormatter;
import widgets.PlotView;
import widgets.UiHelper;

import java.util.ArrayList;

/**
* Implements Steinhart-Hart equation to find coefficients for the polynomial equation used to
* describe thermistor resistance vs temperature curve, and computes a shunt resistor for it.
 */
public final class ThermistorFragment extends BaseToolFragment implements TextWatcher {

   private EditText resistanceInput1;
   private EditText resistanceInput2;
   private EditText resistanceInput3;
   private EditText tempMidInput;
   private EditText tempMinInput;
   private EditText tempMaxInput;
   private PlotView graphView = null;

   /**
    * Shunt resistance computed from the thermistor resistances at the three temperatures.
    */
   private double solveBalanceResistance( double rLow, double rMid, double rHigh ) {

      // This chooses the shunt so that the parallel combination at the middle temperature lies
      // halfway between the low and high values. In a form without the 8 suffixes this is R =
      // (Rm(Rl+Rh) - 2RlRh)/(Rl+Rh-2Rm). The denominator is zero when Rm is exactly the mean of Rl
      // and Rh; the shunt is then infinite, that is, none is needed.
      return ( ( ( rLow + rHigh ) * rMid ) - ( ( rLow + rLow ) * rHigh ) ) / ( ( rLow + rHigh ) - rMid - rMid );
   }

   private void recalculate() {
      try {
         float tLow = (float)UnitFormatter.parseValue( tempMinInput.getText().toString() );
         float tHigh = (float)UnitFormatter.parseValue( tempMaxInput.getText().toString() );
         // The middle temperature is always derived as the midpoint. Example: 0 and 70 give 35.
         // The middle field is disabled and only displays this value.
         float tMid = ( tLow + tHigh ) * 0.5f;
         float rLow = (float)UnitFormatter.parseValue( resistanceInput1.getText().toString() );
         float rMid = (float)UnitFormatter.parseValue( resistanceInput2.getText().toString() );
         float rHigh = (float)UnitFormatter.parseValue( resistanceInput3.getText().toString() );

         // This requires rising temperatures and strictly falling resistances, as an NTC
         // thermistor has. A zero or negative resistance would make Math.log fail in plotCurve().
         if( rHigh <= 0 || tLow >= tHigh || rLow <= rMid || rMid <= rHigh ) {
            // Invalid value combination, e.g. high resistance at high temperature.
            showError();
            return;
         }

         tempMidInput.setText( UnitFormatter.formatScientific( tMid ) );

         if( plotCurve( tLow, tMid, tHigh, rLow, rMid, rHigh ) ) {
            // Curve is plotted, we're done.
            return;
         }

         // Reached when the curve cannot be computed, just fall through.
      }
      catch( NumberFormatException ex ) {
         // Incomplete number input - shown as error.
      }

      showError();
   }

   /**
    * Resistance of two resistors in parallel.
    */
   private double parallelResistance( double a, double b ) {
      // An infinite b (no shunt) leaves a, where a * b / ( a + b ) would be NaN.
      return Double.isInfinite( b ) ? a : ( a * b ) / ( a + b );
   }

   /**
    * Inverse of the Steinhart-Hart equation 1/T = A + B*ln(R) + C*ln(R)^3.
    *
    * @param t temperature in [K]
    * @param a coefficient A
    * @param b coefficient B
    * @param c coefficient C
    * @return resistance, or -1 when the temperature cannot be converted.
    */
   private double steinhartHartResistance( double t, double a, double b, double c ) {

      // Cardano's solution of the cubic C*y^3 + B*y + (A - 1/T) = 0 in y = ln(R). The part under
      // the root is scaled by 27*T^2/... to keep it in one expression.
      final double rad = ( a * 27 * a + 4 * b * b * b / c ) * t * t - 54 * a * t + 27;
      if( rad < 0 ) {
         // Sqrt becomes negative, resistance cannot be calculated.
         return -1;
      }

      final double r = Math.cbrt( Math.sqrt( rad ) / ( Math.sqrt( 27 ) * 2 * c * t ) - ( a * t - 1 ) / ( 2 * c * t ) );

      // Gives y = u - B/(3Cu), then R = e^y.
      return Math.exp( r - b / ( c * 3 * r ) );
   }

   private boolean plotCurve( double tLow, double tMid, double tHigh, double rLow, double rMid, double rHigh ) {

      final double rShunt = solveBalanceResistance( rLow, rMid, rHigh );

      // Temperatures in [K].
      final double kLow = tLow + 273.15;
      final double kMid = tMid + 273.15;
      final double kHigh = tHigh + 273.15;

      final double la = Math.log( rLow );
      final double lb = Math.log( rMid );
      final double lt = Math.log( rHigh );

      final double a3 = la * la * la;
      final double b3 = lb * lb * lb;
      final double c3 = lt * lt * lt;

      // Solve for the coefficients A, B, C through the three measured points.
      final double bcTerm = ( b3 * lt * kHigh - lb * c3 * kHigh ) * kMid;
      final double ltHigh = lt * kHigh;
      final double bcDiff = ( lb * kHigh - ltHigh ) * kMid;
      final double c3High = c3 * kHigh;
      final double cbDiff = c3High - b3 * kHigh;

      final double denom = ( bcTerm + kMid * la * cbDiff + a3 * bcDiff ) * kLow;

      final double b3Mid = b3 * kMid;

      // c0, c1 and c2 are A, B and C from Cramer's rule on the three equations 1/T = A + B*ln(R) +
      // C*ln(R)^3. The division by denom carries over the Kelvin factors.
      final double c0 = ( ( ( c3High - b3Mid ) * la + ( lb * kMid - ltHigh ) * a3 ) * kLow + bcTerm ) / denom;

      final double c1 = ( ( a3 * ( kHigh - kMid ) + b3Mid - c3High ) * kLow + cbDiff * kMid ) / denom;

      final double c2 = ( kLow * ( ( lt - la ) * kHigh + ( la - lb ) * kMid ) + bcDiff ) / denom;

      final ArrayList<PlotView.Sample> samples = new ArrayList<>( 200 );
      // 200 samples cover the range inclusively. The 199 steps put the last sample at tHigh,
      // apart from rounding.
      final double deltaT = ( tHigh - tLow ) / ( 200 - 1 );

      double t = tLow;
      for( int n = 0; n < 200; n++ ) {
         // Convert temperature to [Kelvin].
         final double value = steinhartHartResistance( t + 273.15, c0, c1, c2 );

         if( value < 0 ) {
            // Temperature (in kelvins) cannot be converted to resistance - abort.
            return false;
         }

         // Each sample holds two series: the bare thermistor and the thermistor with the shunt in
         // parallel.
         samples.add( new PlotView.Sample( t, new double[]{ value, parallelResistance( value, rShunt ) } ) );
         t += deltaT;
      } // for

      graphView.clearOverlays();
      graphView.addTextBox( 1, TheApp.formatString( R.string.CalcLblTermistorInfo7, UnitFormatter.formatResistance( rShunt ), UnitFormatter.formatResistance( parallelResistance( rLow, rShunt ) ), UnitFormatter.formatSignedUnitC( tLow ), UnitFormatter.formatResistance( parallelResistance( rMid, rShunt ) ), UnitFormatter.formatSignedUnitC( tMid ), UnitFormatter.formatResistance( parallelResistance( rHigh, rShunt ) ), UnitFormatter.formatSignedUnitC( tHigh ) ), 3 );

      final String[] labels = new String[]{ TheApp.loadString( R.string.CalcLblTermistor ), TheApp.loadString( R.string.CalcLblTermistorShunt ) };
      graphView.addLegend( labels, 5 );

      graphView.setData( samples, 2, 0, null, 0.0, UnitFormatter::formatSignedUnitC, UnitFormatter::formatResistance );

      return true;
   }

   private void showError() {
      graphView.clearOverlays();
      graphView.addTextBox( 0, TheApp.loadString( R.string.CalcLblTermistorErr ), 3 );

      ArrayList<PlotView.Sample> samples = new ArrayList<>( 0 );
      graphView.setData( samples, 0, 0, null, 0.0, UnitFormatter::formatSignedUnitC, UnitFormatter::formatResistance );
   }

   /**
    * All six fields lead to the same full recalculation, and only focused fields respond, so text
    * set from code is ignored.
    */
   @Override
   public void afterTextChanged( Editable editable ) {
      // Input changed - reevaluate.
      if( editable == tempMinInput.getEditableText() && tempMinInput.isFocused() ) {
         recalculate();
      }
      else if( editable == tempMidInput.getEditableText() && tempMidInput.isFocused() ) {
         recalculate();
      }
      else if( editable == tempMaxInput.getEditableText() && tempMaxInput.isFocused() ) {
         recalculate();
      }
      else if( editable == resistanceInput1.getEditableText() && resistanceInput1.isFocused() ) {
         recalculate();
      }
      else if( editable == resistanceInput2.getEditableText() && resistanceInput2.isFocused() ) {
         recalculate();
      }
      else if( editable == resistanceInput3.getEditableText() && resistanceInput3.isFocused() ) {
         recalculate();
      }
   } // afterTextChanged()

   @Override
   public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
      // Nothing to do.
   }

   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      final Activity act = getActivity();

      tempMinInput = UiHelper.createInputField( act, 1 );
      tempMidInput = UiHelper.createInputField( act, 2 );
      tempMidInput.setEnabled( false );
      tempMaxInput = UiHelper.createInputField( act, 3 );
      resistanceInput1 = UiHelper.createInputField( act, 4 );
      resistanceInput2 = UiHelper.createInputField( act, 5 );
      resistanceInput3 = UiHelper.createInputField( act, 6 );

      graphView = new PlotView( act );

      // Hook changes after widgets are setup.

      tempMinInput.addTextChangedListener( this );
      tempMidInput.addTextChangedListener( this );
      tempMaxInput.addTextChangedListener( this );
      resistanceInput1.addTextChangedListener( this );
      resistanceInput2.addTextChangedListener( this );
      resistanceInput3.addTextChangedListener( this );

      // Arrange.

      final LinearLayout.LayoutParams wwParam = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
      final TableRow.LayoutParams cwParam = new TableRow.LayoutParams( 0, LayoutParams.MATCH_PARENT, 1 );

      TableLayout tableLa = new TableLayout( act );

      TableRow row = new TableRow( act );
      row.addView( UiHelper.createHeaderView( act, R.string.CalcLblTempMin ), cwParam );
      row.addView( UiHelper.createHeaderView( act, R.string.CalcLblTempMid ), cwParam );
      row.addView( UiHelper.createHeaderView( act, R.string.CalcLblTempMax ), cwParam );
      tableLa.addView( row, wwParam );

      row = new TableRow( act );
      row.addView( tempMinInput, cwParam );
      row.addView( tempMidInput, cwParam );
      row.addView( tempMaxInput, cwParam );
      tableLa.addView( row, wwParam );

      row = new TableRow( act );
      row.addView( resistanceInput1, cwParam );
      row.addView( resistanceInput2, cwParam );
      row.addView( resistanceInput3, cwParam );
      tableLa.addView( row, wwParam );

      row = new TableRow( act );
      row.addView( UiHelper.createHeaderView( act, R.string.CalcLblResistance ), cwParam );
      row.addView( UiHelper.createHeaderView( act, R.string.CalcLblResistance ), cwParam );
      row.addView( UiHelper.createHeaderView( act, R.string.CalcLblResistance ), cwParam );
      tableLa.addView( row, wwParam );

      LinearLayout mainLayout = new LinearLayout( act );
      mainLayout.setOrientation( LinearLayout.VERTICAL );

      mainLayout.addView( tableLa, wwParam );
      mainLayout.addView( graphView, new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, 0, 1 ) );

      mainLayout.setFocusableInTouchMode( true );
      mainLayout.requestFocus();

      resetDefaults();

      getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING );

      return mainLayout;
   }

   @Override
   void resetDefaults() {
      tempMinInput.setText( "0" );
      tempMidInput.setText( "35" );
      tempMaxInput.setText( "70" );

      resistanceInput1.setText( "32650" );
      resistanceInput2.setText( "6532" );
      resistanceInput3.setText( "1752" );

      // setText above does not trigger anything, because no field has focus, so this explicit call
      // draws the initial curve.
      recalculate();
   }

   @Override
   public void onTextChanged( CharSequence s, int start, int before, int count ) {
      // Input changes via afterTextChanged()
   }

}
