/*
 * Works out the largest spacing of PCB stitching vias from a signal frequency and the board's
 * relative permittivity, and shows the results as labels on a drawn sketch. Tapping the labelled
 * "F", "R" or "E" shape opens a value editor. Confirming it updates frequency or permittivity,
 * rebuilds the result labels and redraws the view. Rise time is not stored: it is derived from
 * frequency as 1 / (2f), and an edited rise time is turned back into a frequency the same way.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import app.util.Listener;
import drawing.Dimension;
import drawing.Ellipse;
import drawing.Labeled;
import drawing.Line;
import drawing.RoundRect;
import drawing.Shape;
import drawing.TextLabel;
import model.Component;
import model.CalcException;
import model.LengthUnit;
import model.UnitFormatter;
import widgets.SchematicView;
import widgets.UiHelper;
import widgets.ValueEditDialog2;

import java.util.ArrayList;

/**
 * Calculator for the maximum spacing of PCB stitching vias, from the signal frequency
 * and the relative permittivity of the board.
 */
public final class StitchCalcFragment extends BaseToolFragment implements View.OnClickListener, Listener {

   /**
    * Frequency in hertz and relative permittivity. onEntry copies them into the editor, and
    * onClick writes them back.
    */
   private double frequency;
   private double permittivity;
   private SchematicView schematicView;

   /**
    * Component being edited in the open dialog. onEntry sets it and onClick clears it, so an edit
    * is applied at most once.
    */
   private Component editItem = null;

   /**
    * Draws a via as two concentric circles. The calls in buildSchematic place them at x 125 and
    * 275, the ends of the "D" dimension.
    */
   private static void addMarker( ArrayList<drawing.Shape> shapes, float x, float y ) {
      // brownish
      shapes.add( new Ellipse( x, y, 5, 0, 360, 0xFF60_4000, 10 ) );
      shapes.add( new Ellipse( x, y, 2, 0, 360, 0xFF81_6200, 4 ) );
   }

   /**
    * Maximum length of stitching vias on a PCB with given relative permittivity, at a given
    * excitation signal frequency.
    * @return Length in [mm].
    */
   private double maxLength() {
      // The constant is the speed of light in mm/s, so the result is one eighth of the wavelength
      // in the board. At 1 GHz and permittivity 4: 2.99792458e11 / (1e9 * 2 * 8) = 18.74 mm.
      return 2.99792458E11 / ( frequency * Math.sqrt( permittivity ) * 8 );
   }

   /**
    * The labels "F", "E", "R", "D", "I" must match those placed in buildSchematic(), and "F", "R",
    * "E" must match the cases in onEntry().
    */
   private ArrayList<Component> buildResultItems() {
      ArrayList<Component> shapes = new ArrayList<>();

      shapes.add( new Component( null, "F", -49, TheApp.formatString( R.string.StitchFreq1, UnitFormatter.formatHertz( frequency ) ) ) );
      shapes.add( new Component( null, "E", -49, TheApp.formatString( R.string.StitchEr1, UnitFormatter.formatScientific( permittivity ) ) ) );
      shapes.add( new Component( null, "R", -49, UnitFormatter.formatSeconds( riseTime() ) ) );
      shapes.add( new Component( null, "D", -49, "\u2264 " + UnitFormatter.formatWithUnit( maxLength(), LengthUnit.mm ) ) );
      shapes.add( new Component( null, "I", -49, "\u2264 " + UnitFormatter.formatConverted( maxLength(), LengthUnit.mm, LengthUnit.mil ) ) );

      return shapes;
   }

   private ArrayList<drawing.Shape> buildSchematic() {
      ArrayList<drawing.Shape> shapes = new ArrayList<>();

      shapes.add( new Line( Shape.colorGrid, 3, new float[]{ 0, 50, 100, 200, 250, 300 }, new float[]{ 150, 150, 200, 200, 150, 150 } ) );
      shapes.add( new Dimension( "R", 1, 60, 90, 200, 130, 25 ) );
      shapes.add( new TextLabel( 70, 210, "10%", 1 ) );
      shapes.add( new TextLabel( 80, 210, "90%" ) );
      shapes.add( new TextLabel( "F", 50, 100 ) );

      // Board outline, with two vias whose spacing the "D" dimension marks.
      shapes.add( new RoundRect( 0xFF00_6000, 0, 0, 300, 75 ) );
      addMarker( shapes, 125, 50 );
      addMarker( shapes, 275, 50 );

      shapes.add( new TextLabel( "E", -1, 15, 25 ) );
      shapes.add( new Dimension( "D", 1, -1, "", 125, 275, 50, 20 ) );
      shapes.add( new TextLabel( "I", -1, 200, 5, "", 2 ) );

      return shapes;
   }

   /**
    * Return rise-time of input signal in [s].
    */
   private double riseTime() {
      // At 1 GHz this gives 0.5 ns.
      return 1 / ( 2 * frequency );
   }

   @Override
   public void onClick( View view ) {
      // Only the dialog's OK button applies the edit, and only while an edit is pending. Any other
      // click still clears editItem below.
      if( view.getId() == R.string.BtnPropOkId && editItem != null ) {
         try {
            // A zero or negative entry would make maxLength or the rise-time conversion invalid,
            // so it is rejected and the stored values are kept.
            if( editItem.baseValue <= 0 ) {
               throw new CalcException( TheApp.formatString( R.string.SchExInvalidVal1, editItem.name ) );
            }

            switch( editItem.name ) {
            case "F":
               frequency = editItem.baseValue;
               break;
            case "R":
               // Rise-time change: adjust frequency.
               frequency = 1 / ( 2 * editItem.baseValue );
               break;
            case "E":
               permittivity = editItem.baseValue;
               break;
            default:
            } // switch

            // Rebuilt results show the new values for all five labels, since each depends on
            // frequency or permittivity.
            schematicView.appendToLayer( buildResultItems(), 0 );
            schematicView.invalidate();
         }
         catch( CalcException ex ) {
            UiHelper.showErrorMessage( getActivity(), ex.getMessage() );
         }
      }

      editItem = null;
   }

   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      Activity act = getActivity();

      schematicView = new SchematicView( act, this, true );
      schematicView.setSchematic( buildSchematic() );

      // Must run after schematicView exists, because resetDefaults writes the result labels into
      // it.
      resetDefaults();

      getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING );
      return schematicView;
   }

   @Override
   public void onRemove( int index ) {
      // Nothing to do.
   }

   @Override
   public void onEntry( int layer, drawing.Shape schematicItem ) {
      // Only labelled shapes can be edited. Labels other than "F", "R" and "E" leave editItem
      // unchanged, so no editor opens for them.
      if( schematicItem instanceof Labeled ) {
         String label = ( (Labeled)schematicItem ).getLabel();

         switch( label ) {
         case "F":
            editItem = new Component( null, label, -18, frequency, frequency );
            break;
         case "R":
            editItem = new Component( null, label, TheApp.loadString( R.string.CalcLblRiseTime ), -24, riseTime() );
            break;
         case "E":
            editItem = new Component( null, label, TheApp.loadString( R.string.CalcLblPcbEr ), -41, permittivity, permittivity );
         default:
         } // switch

         if( editItem != null ) {
            ValueEditDialog2.showEditor( getActivity(), this, false, editItem, null, null, null );
         }
      }
   }

   @Override
   void resetDefaults() {
      // With these defaults the labels show a 0.5 ns rise time and a spacing of at most 18.74 mm.
      frequency = 1.0e9;
      permittivity = 4;

      schematicView.appendToLayer( buildResultItems(), 0 );
      schematicView.invalidate();
   }

}
