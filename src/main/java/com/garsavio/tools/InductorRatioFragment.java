/*
 * Finds pairs of standard-series inductor values whose parallel or series combination comes within
 * a percent tolerance of a wanted inductance, and lists them. Each edit of the value or tolerance
 * field, and each change of series, parses both fields and calls updateResults. That method merges
 * the parallel search (findHighCandidates) with the series search (findLowCandidates) and hands
 * the list to ResultAdapter. The adapter draws one row per Candidate, or a single "no solution"
 * row for a placeholder whose value is negative. The selected series is kept in seriesValues,
 * which both searches read.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;

import model.ESeries;
import model.ESeries.ValueIterator;
import model.InductanceUnit;
import model.UnitFormatter;
import widgets.UiHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Finds pairs of inductors whose resulting parallel or serial inductance
 * is closest matching a given inductance value within a given tolerance.
 */
public final class InductorRatioFragment extends BaseToolFragment implements TextWatcher, AdapterView.OnItemSelectedListener {

   private EditText valueInput;
   private EditText toleranceInput;
   private Spinner unitSpinner;
   private Spinner seriesSpinner;
   private ResultAdapter resultsAdapter;

   /**
    * Values of the selected series that both searches use. It starts as E24 and is replaced by
    * resetDefaults and by a change of the series spinner.
    */
   private double[] seriesValues = ESeries.E24.getValues();

   /**
    * One found combination: the resulting inductance, the two parts and the signed error in
    * percent of the wanted value. isHighSide is true for series pairs and false for parallel
    * pairs.
    */
   private final static class Candidate implements Comparable<Candidate> {
      private final double value;
      private final boolean isHighSide;
      private final double partnerA;
      private final double partnerB;
      private final double errorPercent;

      private Candidate( double val, boolean ratio, double a, double b, double e ) {
         value = val;
         isHighSide = ratio;
         partnerA = a;
         partnerB = b;
         errorPercent = e;
      }

      /**
       * Orders by absolute error, then by the difference between the two parts.
       */
      public final int compareCandidate( Candidate other ) {
         // Compares magnitudes only, so errors of -0.3% and +0.3% count as equal.
         int cm = Double.compare( Math.abs( errorPercent ), Math.abs( other.errorPercent ) );

         if( cm == 0 ) {
            // If errors are same, sort by difference of parts.
            cm = Double.compare( Math.abs( partnerA - partnerB ), Math.abs( other.partnerA - other.partnerB ) );
         }

         return cm;
      } // compareCandidate()

      @Override
      public int compareTo( Candidate other ) {
         return compareCandidate( other );
      }
   } // Candidate

   /**
    * Holds a copy of the current candidates and builds each row in code, without inflating a
    * layout.
    */
   private final static class ResultAdapter extends BaseAdapter {

      private final ArrayList<Candidate> items = new ArrayList<>( 0 );

      private static TextView createLabel( Context ctx, String str ) {
         TextView tv = new TextView( ctx );
         tv.setSingleLine();
         tv.setGravity( Gravity.CENTER_HORIZONTAL );
         tv.setText( str );

         return tv;
      } // createLabel()

      @Override
      public Candidate getItem( int pos ) {
         return items.get( pos );
      }

      @Override
      public int getCount() {
         return items.size();
      }

      @Override
      public long getItemId( int pos ) {
         return pos;
      }

      @Override
      public View getView( int pos, View recycleView, ViewGroup parent ) {
         Context ctx = parent.getContext();
         Candidate item = items.get( pos );

         // updateResults adds a value of -1 as its only item when neither search finds anything.
         if( item.value < 0 ) {
            // No solution found.
            return createLabel( ctx, ctx.getString( R.string.CalcMsgNoSolution ) );
         }

         // Weights 1, 2, 1, 1 match those of the header row built in onCreateView, so the columns
         // line up.
         final LinearLayout.LayoutParams tableConfig = new LinearLayout.LayoutParams( 0, LayoutParams.WRAP_CONTENT, 1 );
         final LinearLayout.LayoutParams withRatioConfig = new LinearLayout.LayoutParams( 0, LayoutParams.WRAP_CONTENT, 2 );

         LinearLayout ll = new LinearLayout( ctx );
         ll.addView( createLabel( ctx, UnitFormatter.formatHenryNoSpace( item.value ) ), tableConfig );
         // Series pairs are joined by " -- " and parallel pairs by " || ".
         ll.addView( createLabel( ctx, UnitFormatter.formatHenryNoSpace( item.partnerA ) + ( item.isHighSide ? " -- " : " || " ) + UnitFormatter.formatHenryNoSpace( item.partnerB ) ), withRatioConfig );
         // Ratio column: partnerB / partnerA. Parts of 2 and 15 show 7.5; a part that is not
         // positive shows infinity instead of dividing.
         ll.addView( createLabel( ctx, item.partnerA > 0 ? UnitFormatter.formatScientific( item.partnerB / item.partnerA ) : "\u221e" ), tableConfig );
         ll.addView( createLabel( ctx, UnitFormatter.formatSignedPercent( item.errorPercent ) ), tableConfig );

         return ll;
      } // getView()

      /**
       * Copies the entries into the adapter's own list and then tells the ListView to redraw.
       */
      private void setItems( ArrayList<Candidate> items ) {
         this.items.clear();
         this.items.addAll( items );
         notifyDataSetChanged();
      } // setItems()
   } // ResultAdapter

   /**
    * Finds parallel combinations of two series values, starting at the given inductance and going
    * up to twice its value, whose result lies within the given tolerance.
    *
    * @param inductance wanted inductance
    * @param tolerance allowed deviation in percent
    * @param series values of the selected series
    * @return sorted candidates
    */
   private ArrayList<Candidate> findHighCandidates( double inductance, double tolerance, double[] series ) {
      ArrayList<Candidate> cas = new ArrayList<>( 8 );
      // Tolerance as an absolute inductance. For 1% of 17 it is 0.17, so a total between 16.83 and
      // 17.17 is kept.
      double tol = tolerance * inductance / 100;
      // The search stops once the current value reaches twice the wanted one. The do-while still
      // tests that last value before it checks the limit.
      double upperLimit = inductance * 2;
      double[] values = new double[2];
      ValueIterator iter = ESeries.higherIterator( inductance, series );

      double other;
      int nv;

      do {
         other = iter.next();
         // Partner value that would give the exact inductance in parallel with the current one.
         double ratio = inductance * other / ( other - inductance );
         // Series values closest to the ideal partner; nv is their count.
         nv = ESeries.roundToNearestPair( ratio, series, values );

         // roundToNearestPair fills values[0..nv-1], and each is tested. The loop assumes nv is at
         // least 1.
         do {
            nv--;
            double x = values[nv];
            // Parallel combination. Continuing the example, a partner of 110 gives 20 * 110 / 130
            // = 16.923, an error of -0.077, or -0.45%. This is within a 1% tolerance.
            double tot = other * x / ( other + x );
            double err = tot - inductance;
            if( Math.abs( err ) <= tol ) {
               // partnerA is the value from the iterator and partnerB is the rounded partner.
               cas.add( new Candidate( tot, false, other, x, err / inductance * 100 ) );
            }
         } while( nv > 0 ); // for combinations
      } while( other < upperLimit );

      // Sorting uses compareCandidate: smallest absolute error first, then the pair with the
      // smaller difference between its parts.
      Collections.sort( cas );
      return cas;
   } // findHighCandidates()

   /**
    * Finds series combinations of two series values, starting at the given inductance and going
    * down to half its value, whose result lies within the given tolerance.
    */
   private ArrayList<Candidate> findLowCandidates( double inductance, double tolerance, double[] series ) {
      ArrayList<Candidate> cas = new ArrayList<>( 8 );
      double tol = tolerance * inductance / 100;
      double[] values = new double[2];
      double other;
      ValueIterator iter = ESeries.lowerIterator( inductance, series );

      // The walk downward ends after the first value at or below half the wanted inductance.
      double lowerLimit = inductance * 0.5;

      do {
         other = iter.previous();
         // Remaining inductance needed in series with the current value.
         double ratio = inductance - other;
         int nv = ESeries.roundToNearestPair( ratio, series, values );
         do {
            nv--;
            double x = values[nv];

            // Series combination. A rounded partner of 2 gives 2 + 15 = 17, an error of 0.
            double tot = x + other;
            double err = tot - inductance;
            if( Math.abs( err ) <= tol ) {
               // Here partnerA is the rounded remainder and partnerB is the iterator value, the
               // reverse of the parallel case. The ratio column therefore shows 15 / 2 = 7.5.
               cas.add( new Candidate( tot, true, x, other, err / inductance * 100 ) );
            }
         } while( nv > 0 ); // for combinations
      } while( other > lowerLimit );

      Collections.sort( cas );
      return cas;
   } // findLowCandidates()

   private void updateResults( double inductance, double tol ) {
      // Each list is sorted on its own and the two are joined, so all parallel pairs come before
      // all series pairs.
      ArrayList<Candidate> cas = findHighCandidates( inductance, tol, seriesValues );
      cas.addAll( findLowCandidates( inductance, tol, seriesValues ) );

      if( cas.isEmpty() ) {
         // Placeholder that makes the adapter show the no-solution message. Its infinite error
         // sorts it after any real candidate.
         cas.add( new Candidate( -1, false, -1, -1, Double.POSITIVE_INFINITY ) );
      }

      resultsAdapter.setItems( cas );
   }

   @Override
   public void afterTextChanged( Editable editable ) {
      try {
         // The focus check limits recalculation to edits the user makes in that field. Text set by
         // code while the field is unfocused, for example by resetDefaults, does not trigger a
         // search.
         if( editable == valueInput.getEditableText() && valueInput.isFocused() ) {
            double r = UnitFormatter.parseScaledValue( editable.toString(), ( (InductanceUnit)unitSpinner.getSelectedItem() ).getFactor() );
            // Empty, zero or negative values leave the previous results on screen.
            if( r > 0 ) {
               // A negative tolerance is used as its magnitude.
               double tol = Math.abs( UnitFormatter.parseValue( toleranceInput.getText().toString() ) );
               updateResults( r, tol );
            }
         }
         else if( editable == toleranceInput.getEditableText() && toleranceInput.isFocused() ) {
            double tol = Math.abs( UnitFormatter.parseValue( editable.toString() ) );
            double r = UnitFormatter.parseScaledValue( valueInput.getText().toString(), ( (InductanceUnit)unitSpinner.getSelectedItem() ).getFactor() );
            if( r > 0 ) {
               updateResults( r, tol );
            }
         }
      }
      catch( NumberFormatException ex ) {
         // Incomplete number input - ignored.
      }
   } // afterTextChanged()

   @Override
   public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
      // Nothing to do.
   }

   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      final Activity act = getActivity();

      valueInput = UiHelper.createInputField( act, 1 );
      toleranceInput = UiHelper.createInputField( act, 2 );

      unitSpinner = new Spinner( act );
      unitSpinner.setAdapter( UiHelper.createArrayAdapter( act, InductanceUnit.values() ) );

      seriesSpinner = new Spinner( act );
      seriesSpinner.setAdapter( UiHelper.createArrayAdapter( act, ESeries.values() ) );

      LinearLayout ll = new LinearLayout( act );
      ll.setOrientation( LinearLayout.VERTICAL );

      LinearLayout topLa = new LinearLayout( act );
      LinearLayout.LayoutParams twParam = new LinearLayout.LayoutParams( 0, LayoutParams.MATCH_PARENT, 1.0f );
      final LinearLayout.LayoutParams wParam = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT );
      TextView lbl;

      lbl = new TextView( act );
      lbl.setText( "L:" );
      lbl.setGravity( Gravity.END | Gravity.CENTER_VERTICAL );
      topLa.addView( lbl, wParam );
      topLa.addView( valueInput, twParam );
      topLa.addView( unitSpinner, wParam );

      lbl = new TextView( act );
      lbl.setText( "%:" );
      lbl.setGravity( Gravity.END | Gravity.CENTER_VERTICAL );
      topLa.addView( lbl, wParam );
      topLa.addView( toleranceInput, new LinearLayout.LayoutParams( 0, LayoutParams.MATCH_PARENT, 0.75f ) );

      lbl = new TextView( act );
      lbl.setText( R.string.CalcLblStandard );
      lbl.setGravity( Gravity.END | Gravity.CENTER_VERTICAL );
      topLa.addView( lbl, wParam );
      topLa.addView( seriesSpinner, wParam );

      ll.addView( topLa );

      LinearLayout la = new LinearLayout( act );
      la.addView( UiHelper.createHeaderView( act, "L" ), twParam );
      la.addView( UiHelper.createHeaderView( act, "L1, L2" ), new LinearLayout.LayoutParams( 0, LayoutParams.WRAP_CONTENT, 2 ) );
      la.addView( UiHelper.createHeaderView( act, "L2 / L1" ), twParam );
      la.addView( UiHelper.createHeaderView( act, R.string.CalcHdrError ), twParam );

      ll.addView( la );

      ListView lv = new ListView( act );
      resultsAdapter = new ResultAdapter();
      lv.setAdapter( resultsAdapter );

      ll.addView( lv, new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, 0, 1 ) );

      toleranceInput.setHint( "\u2264" + "5" );
      // Sets the starting value without a search, because the text listeners are attached only
      // further down.
      valueInput.setText( "17" );
      resetDefaults();

      // Listeners are added after every default has been set, so filling the fields does not start
      // a recalculation.
      unitSpinner.setOnItemSelectedListener( this );
      seriesSpinner.setOnItemSelectedListener( this );
      valueInput.addTextChangedListener( this );
      toleranceInput.addTextChangedListener( this );

      // The container takes focus so that no input field is focused at start, which keeps
      // afterTextChanged from reacting until the user taps a field.
      ll.setFocusableInTouchMode( true );
      ll.requestFocus();

      getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING );

      return ll;
   } // onCreateView()

   @Override
   public void onItemSelected( AdapterView<?> spinner, View view, int pos, long id ) {
      if( spinner == unitSpinner ) {
         // A unit change does not recompute here. The value field is focused instead, so the
         // user's next edit there rescales with the new unit.
         focusAndSelectAll( valueInput );
      }
      else if( spinner == seriesSpinner ) {
         // The new series values must be stored before updateResults, which reads them.
         seriesValues = ( (ESeries)spinner.getSelectedItem() ).getValues();

         // Update current result.

         try {
            double r = UnitFormatter.parseScaledValue( valueInput.getText().toString(), ( (InductanceUnit)unitSpinner.getSelectedItem() ).getFactor() );
            if( r > 0 ) {
               double tol = Math.abs( UnitFormatter.parseValue( toleranceInput.getText().toString() ) );
               updateResults( r, tol );
            }
         }
         catch( NumberFormatException ex ) {
            // Incomplete number input - ignored.
         }
      }
   }

   @Override
   public void onNothingSelected( AdapterView<?> parent ) {
      // Do nothing
   }

   @Override
   void resetDefaults() {
      toleranceInput.setText( "1" );
      // With animate set to false, setSelection changes the spinner without an animation. E24 is
      // stored in seriesValues to match the spinner.
      unitSpinner.setSelected( false );
      unitSpinner.setSelection( InductanceUnit.mH.ordinal(), false );
      final ESeries series = ESeries.E24;
      seriesValues = series.getValues();
      seriesSpinner.setSelected( false );
      seriesSpinner.setSelection( series.ordinal(), false );
   }

   @Override
   public void onTextChanged( CharSequence s, int start, int before, int count ) {
      // Handled in afterTextChanged().
   }

}
