package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This module groups all routines pertinent to numerical formatting and conversion.
 * The base units are determined by the function names themselves.
 */
public abstract class UnitFormatter
{
    private static final DecimalFormat shortFormat    = new DecimalFormat( "0.##" );
    private static final DecimalFormat mediumFormat   = new DecimalFormat( "0.###" );
    private static final DecimalFormat preciseFormat  = new DecimalFormat( "0.######" );
    private static final double [] scales;
    private static final String [] prefixes;
    private static final double  dbmReference;

     static
     {
        // One shared symbol set pins the decimal point to '.' whatever the device locale.
        // Otherwise a locale comma would break parseValue, which reads its input with
        // Double.parseDouble.
        DecimalFormatSymbols symb = DecimalFormatSymbols.getInstance();
        symb.setDecimalSeparator( '.' );
        shortFormat.setDecimalFormatSymbols( symb );
        // With grouping off, large numbers carry no separators that parsing would choke on.
        shortFormat.setGroupingUsed( false ); // never use grouping
        mediumFormat.setDecimalFormatSymbols( symb );
        mediumFormat.setGroupingUsed( false );
        preciseFormat.setDecimalFormatSymbols( symb );
        preciseFormat.setGroupingUsed( false );
        // The scales and prefixes arrays are parallel and index-aligned, ordered from largest to
        // smallest. formatLarge, formatSmall and prefixedUnit all depend on that order and on the
        // unit entry sitting at index 3 with an empty prefix.
        scales = new double [ ] { 1e9, 1e6, 1e3, 1, 1e-3, 1e-6, 1e-9, 1e-12, 1e-15, 1e-18 };
        prefixes = new String [ ] { TheApp.loadString( R.string.LblFG ), TheApp.loadString( R.string.LblFM ),
         TheApp.loadString( R.string.LblFk ), "", TheApp.loadString( R.string.LblFm ), TheApp.loadString( R.string.LblFu ),
          TheApp.loadString( R.string.LblFn ), TheApp.loadString( R.string.LblFp ), TheApp.loadString( R.string.LblFf ), TheApp.loadString( R.string.LblFa )   };
        // sqrt(0.6) V is the voltage that gives 1 mW into 600 ohms (V^2/R = 0.6/600 = 1e-3 W),
        // which is the 0 dBm reference.
        dbmReference = Math.sqrt( 0.6 );
     }

    /**
     * This method never throws.
     * @param value the source inductance value
     * @return internationalized String
     */
    public static String formatHenry( double value )
    {
       // A negative value or infinity is rejected before rounding. NaN passes this test and
       // reaches formatLarge, which falls through to its error label.
       if ( value < 0 || Double.isInfinite( value ) )
          return "NF"; // not finite
       value = roundSignificant( value, 4 );
       final String unit = TheApp.loadString( R.string.LblHenry );
       if ( value < 1.0 )
       {
          // The zero threshold is checked after rounding, so anything that rounds below 1 pH shows
          // as zero.
          if ( value < 1e-12 ) // 1 pH
             return "0\u00A0" + unit;
          return formatSmall( value, unit, true );
       }
       return formatLarge( value, unit, true );
    }

    /**
     * Formats an inductance value like #formatHenry, without a space between the digits and the unit.
     * @param value the source inductance value
     * @return internationalized String
     */
    public static String formatHenryNoSpace( double value )
    {
       if ( value < 0 || Double.isInfinite( value ) )
          return "NF"; // not finite
       value = roundSignificant( value, 4 );
       final String unit = TheApp.loadString( R.string.LblHenry );
       if ( value < 1.0 )
       {
          if ( value < 1e-12 ) // 1 pH
             return "0\u00A0" + unit;
          return formatSmall( value, unit, false );
       }
       return formatLarge( value, unit, false );
    }

    /**
     * This method never throws.
     * @param value the source frequency value
     * @return internationalized String
     */
    public static String formatHertz( double value )
    {
       // There is no zero guard here. Zero rounds to NaN, fails the >= 1 test and is printed by
       // preciseFormat.
       value = roundSignificant( value, 4 );
       final String unit = TheApp.loadString( R.string.LblHertz );
       if ( value >= 1.0 )
          return formatLarge( value, unit, true );
       else
          return preciseFormat.format( value ) + "\u00A0" + unit; 
    }
    
    /**
     * Formats a signed impedance value, internationalized.
     * @param value in ohms (SI units)
     * @return internationalized label
     */
    public static String formatInductiveReactance( double value )
    {
       if ( value == Double.POSITIVE_INFINITY )
          return "+\u221E";
       if ( value == Double.NEGATIVE_INFINITY )
          return "\u2212\u221E";
       final String unit = TheApp.loadString( R.string.LblOhm );
       value = roundSignificant( value, 4 );
       // The branch tests use the magnitude while the signed value goes to the helpers, so
       // negative reactance keeps its sign.
       final double digits = value < 0 ? - value : value;
       if ( digits >= 1e3 )
          return formatLarge( value, unit, true );
       if ( digits < 1 )
       {
          // The zero threshold comes after rounding, so magnitudes below 1 micro-ohm read as zero,
          // and zero itself arrives here as NaN.
          if ( digits < 1e-6 )    // effectively zero
             return "0\u00A0" + TheApp.loadString( R.string.LblOhmSch );
          return formatSmall( value, unit, true );
       }
       else
          return shortFormat.format( value ) + "\u00A0" + TheApp.loadString( R.string.LblOhmSch ); // 1...999
    }

    /**
     * This method never throws.
     * @param joule the source energy value
     * @return internationalized String
     */
    public static String formatJoule( double joule )
    {
       joule = roundSignificant( joule, 3 );
       final String unit = TheApp.loadString( R.string.LblJoule );
       if ( joule < 1 )
       {
          if ( joule < 1e-18 ) // 1 aJ
             return "0\u00A0" + unit;
          return formatSmall( joule, unit, true );
       }
       else
          return formatLarge( joule, unit, true );
    }

    /**
     * This method never throws.
     * @param value the source resistance value
     * @return internationalized String
     */
    public static String formatResistance( double value )
    {
       if ( value < 0 || value == Double.POSITIVE_INFINITY )
          return "NF"; // not finite
       value = roundSignificant( value, 4 );
       if ( value >= 1e3 )
          return formatLarge( value, TheApp.loadString( R.string.LblOhm ), true );
       // The dangling else below pairs with this outer if. An explicit milli scale replaces
       // formatSmall, so there is no micro or smaller prefix for resistance.
       if ( value < 1 )
          if ( value < 1e-6 )    // effectively zero
             return "0\u00A0" + TheApp.loadString( R.string.LblOhmSch );
          else  // milli 
          {
             return shortFormat.format( value * 1e3 ) + "\u00A0" + TheApp.loadString( R.string.LblFm )
                 + TheApp.loadString( R.string.LblOhm );
          }
       else
          return shortFormat.format( value ) + "\u00A0" + TheApp.loadString( R.string.LblOhmSch ); // 1...999
    }
    
    /** Like formatResistance, but without spaces and without the ohm unit for scaled values. */
    public static String formatResistanceNoUnit( double value )
    {
       if ( value < 0 || value == Double.POSITIVE_INFINITY )
           return "NF"; // not finite
       value = roundSignificant( value, 4 );
       if ( value >= 1e3 )
             return formatLarge( value, "", false );
       else if ( value < 1 )
       {
          if ( value < 1e-6 )    // effectively zero
             return "0" + TheApp.loadString( R.string.LblOhmSch ); 
          else  // milli 
          {
             return shortFormat.format( value * 1e3 ) + TheApp.loadString( R.string.LblFm );
          }
       }
       else     
          return shortFormat.format( value ) + TheApp.loadString( R.string.LblOhmSch ); // 1...999
    }

    public static String formatCoulomb( double coulomb )
    {
       coulomb = roundSignificant( coulomb, 4 );
       final String unit = TheApp.loadString( R.string.LblCoulomb );
       if ( coulomb < 1 )
       {
          if ( coulomb < 1e-15 ) // 1 fC
             return "0\u00A0" + unit;
          return formatSmall( coulomb, unit, true );
       }
       else
          return formatLarge( coulomb, unit, true );
    }

    private static String formatLarge( double value, String baseUnit, boolean padded )
    {
        final double magnitude = value < 0 ? -value : value;

        // The scales run from 1e9 down, so the first one not above the magnitude picks the largest
        // prefix that keeps the coefficient at 1 or more. A magnitude below 1 matches the unit
        // scale only when it is 1 or more, so a smaller value falls through to the error label.
        for ( int index = 0, top = scales.length; index < top; ++index )
           if ( magnitude >= scales[ index ] )  // first scale not above the magnitude
           {
              final double coeff = magnitude / scales[ index ];
              // Only the top scale, giga, can leave a coefficient over 1000. Example: 5e12 / 1e9 =
              // 5000, which goes to scientific notation.
              if ( coeff > 1000 ) // range exceeded, use scientific notation
                 return formatScientific( value );
              // The signed value is divided, not the magnitude, so negative inputs keep their sign
              // in the digits.
              String digits = preciseFormat.format( value / scales[ index ] );
              if ( padded )
                 digits += '\u00A0'; // NBSP
              return digits + prefixes[ index ] + baseUnit;
           }
        return "!Ex<1!";
    }

    private static String formatSmall( double value, String baseUnit, boolean padded )
    {
       final double digits = value >= 0 ? value : - value;
       // The search starts at the second-to-last scale so that the ++index below can still reach
       // the last prefix, atto.
       int index = scales.length - 2;
       // This walks toward larger scales until the magnitude is below one; the next smaller scale
       // then gives a coefficient in [1, 1000). Example: 4.7e-9 is below 1e-6 but not below 1e-9,
       // so the index moves to 1e-9, written "4.7 n" plus the unit.
       while ( index >= 0 && !( digits < scales[ index ] ) )
          --index;
       // An index of -1 means the magnitude was not below 1e9, which callers avoid by testing the
       // value against 1 first.
       if ( index >= 0 )
       {
          ++index;
          final double coeff = digits / scales[ index ];
          // A value far below atto leaves a coefficient under 0.001, which would print as 0 with
          // six decimals, so scientific notation is used instead.
          if ( coeff < 0.001 )
             return formatScientific( value );
          String prec = preciseFormat.format( value / scales[ index ] );
          if ( padded )
             prec += '\u00A0'; // NBSP
           return prec + prefixes[ index ] + baseUnit;
       }
       else
          return "!Ex>1!"; // magnitude not below 1
    }
 
    /**
     * Formats a plain number, using scientific notation for very small or very large magnitudes.
     * @param value the source value
     * @return internationalized String
     */
    public static String formatScientific( double value )
    {
       if ( value == Double.POSITIVE_INFINITY )
          return "+\u221E"; 
       if ( value == Double.NEGATIVE_INFINITY )
          return "\u2212\u221E";
       final double absValue = Math.abs( value );
       // The exclusion of 0 keeps exact zero out of exponent form. The 0.0009995 cutoff means
       // values that would round to 0.001 at 4 digits still print as decimals.
       if ( absValue != 0 && absValue < 0.0009995 )
          return String.format( (Locale) null, "%.2e", value );
       if ( absValue >= 1e7 )
          return String.format( (Locale) null, "%.2e", value );
       // Zero rounds to NaN here, so it is formatted as NaN rather than 0.
       return preciseFormat.format( roundSignificant( value, 4 ) );
    }
    
    /** Produces a signed percent label. */
    public static String formatSignedPercent( double value )
    {
        final double absValue = value < 0 ? -value : value;
        // The negated test also sends NaN to the zero label.
        if ( !( absValue >= 1e-6 ) )
            return "0\u00A0%";
        String pct = mediumFormat.format( roundSignificant( absValue, 3 ) )
              + "\u00A0%";
        if ( value < 0 )
           return '\u2212' + pct;
        else
           return '+' + pct;
    }
    
    /** Produces a signed value label along with the unit, i.e. "0 °C" */
    public static String formatSignedUnit( double value, Transform calcModel )
    {
       value = roundSignificant( value, 5 );
       // Values that round inside plus or minus 0.001 show as unsigned zero, so there is never a
       // "-0" or "+0".
       if ( value < 0.001 && value > -0.001 )
       {
          return "0\u00A0" + calcModel.toString();
       }
       else
       {
          final String name = mediumFormat.format( value ) + '\u00A0' + calcModel.toString();
          // Negative values already carry a minus from the formatter, so only positive ones get a
          // '+'.
          return value > 0 ? '+' + name : name;
       }
   }

    public static String formatSeconds( double value ) 
    {
       // The large branch is not rounded to significant digits; mediumFormat alone limits it to
       // three decimals.
       if ( value < 1 )
       {
          final String unit = TheApp.loadString( R.string.LblSec );
          if ( value < 1e-15 ) // 1 fs
             return "0\u00A0" + unit;
          return formatSmall( roundSignificant( value, 4 ), unit, true );
       }
       else // label does not scale beyond seconds
          return mediumFormat.format( value ) + '\u00A0' + TheApp.loadString( R.string.LblSec );
    }
     
    /** This method never throws. */
    public static String formatFarad( double value )
    {
       // This rejects zero before rounding, so roundSignificant never sees 0 here. NaN still
       // passes.
       if ( value <= 0 )
          return "NF";
       value = roundSignificant( value, 4 );
       String unit = TheApp.loadString( R.string.LblFarade );
       if ( value < 1e0 )
          return formatSmall( value, unit, true );
       else
          return formatLarge( value, unit, true );
    }

    /**
     * Formats a capacitance value like #formatFarad, without a space between the digits and the unit.
     * @param value the source capacitance value
     * @return internationalized String
     */
    public static String formatFaradNoSpace( double value )
    {
       if ( value <= 0 )
          return "NF";
       value = roundSignificant( value, 4 );
       String unit = TheApp.loadString( R.string.LblFarade );
       if ( value < 1 )
          return formatSmall( value, unit, false );
       else
          return formatLarge( value, unit, false );
    }
    
    public static String formatVoltPerHertz( double value )
    {
        value = roundSignificant( value, 4 );
        final String unit = TheApp.loadString( R.string.LblVoltHz );
        if ( value < 1.0 )
        {
           if ( value < 1e-18 ) // 1 aV/Hz
              return "0\u00A0" + unit;
           return formatSmall( value, unit, true );
        }
        else
           return formatLarge( value, unit, true );
     }

    public static String formatAmpereHertz( double value )
    {
        value = roundSignificant( value, 4 );
        final String unit = TheApp.loadString( R.string.LblAmperHz );
        if ( value < 1.0 )
        {
           // This zero threshold is lower than the other formatters use.
           if ( value < 1e-21 )
              return "0\u00A0" + unit;
           return formatSmall( value, unit, true );
        }
        else
           return formatLarge( value, unit, true );
     }
    
    public static String formatAmpere( double value )
    {
        value = roundSignificant( value, 3 );
        final double abs = value < 0 ? -value : value;
        final String unit = TheApp.loadString( R.string.LblAmper );
        if ( abs >= 1.0 )
           return formatLarge( value, unit, true );
        if ( abs < 1e-13 )
           return "0\u00A0" + unit;
        return formatSmall( value, unit, true );
     }

    /** This method never throws. */
    public static String formatVolt( double value )
    {
       value = roundSignificant( value, 3 );
       final double abs = value < 0 ? -value : value;
       final String unit = TheApp.loadString( R.string.LblVolt );
       if ( abs >= 1.0 )
          return formatLarge( value, unit, true );
       if ( abs < 1e-13 )
          return "0\u00A0" + unit;
       return formatSmall( value, unit, true );
    }
    /** This method never throws. */
    public static String formatSignedVolt( double value )
    {
       value = roundSignificant( value, 3 );
       final double abs = value < 0 ? -value : value;
       final String unit = TheApp.loadString( R.string.LblVolt );
       if ( abs >= 1.0 )
       {
          // The magnitude is formatted and the sign added here, so the sign is a true minus sign,
          // not the formatter's hyphen.
          final String digits = formatLarge( abs, unit, true ); 
          if ( value > 0 )
             return '+' + digits;
          else
             return  '\u2212' + digits;
       }
       if ( abs < 1e-13 )
          return "0\u00A0" + unit;
       final String digits = formatSmall( abs, unit, true ); 
       if ( value > 0 )
          return '+' + digits;
       else
          return  '\u2212' + digits;
    }
    
    public static String formatSiemens( double value )
    {
       if ( value == Double.POSITIVE_INFINITY )
          return "+\u221E";
       if ( value == Double.NEGATIVE_INFINITY )
          return "\u2212\u221E";
       value = roundSignificant( value, 4 );
       final double abs = value < 0 ? -value : value;
       final String unit = TheApp.loadString( R.string.LblSiemens );
       if ( abs >= 1.0 )
          return formatLarge( value, unit, true );
       return formatSmall( value, unit, true );
    }
    /** This method never throws. */
    public static String formatWatt( double value )
    {
        value = roundSignificant( value, 3 );
        final String unit = TheApp.loadString( R.string.LblWatt );
        if ( value < 1 )
        {
           if ( value < 1e-18 ) // 1 aW
              return "0\u00A0" + unit;
           return formatSmall( value, unit, true );
        }
        else
           return formatLarge( value, unit, true );
     }

    /** This method never throws. */
    public static String formatPpmC( double value )
    {
       final String unit = TheApp.loadString( R.string.LblPpmC );

       value = roundSignificant( value, 3 );
       final double abs = value < 0 ? -value : value;
       String digits;
       if ( abs >= 1.0 )
       {
          digits = mediumFormat.format( abs ) + '\u00A0' + unit;
          // The plus/minus label needs a nonzero value; values under 1e-3 already returned zero
          // above.
          return value > 0 ? '+' + digits : '\u2212' + digits; // minus sign
       }
       if ( abs < 1e-3 )
          return "0\u00A0" + unit;
       
       digits = formatSmall( abs, unit, true );
       return value > 0 ? '+' + digits : '\u2212' + digits;
    }

    public static String formatConverted( double value, Transform metric, Transform imperial )
    {
       value = imperial.apply( value, metric );
       value = roundSignificant( value, 4 );
       return preciseFormat.format( value ) + '\u00A0' + imperial.toString();
    }

    public static String formatDb( double value )
    {
       // Tiny values, including -0.0, are forced to 0 so neither a "-0" nor a spurious plus sign
       // appears.
       if ( Math.abs( value ) < 1e-3 )
          value = 0; // fix minus 0.0
       String name = formatScientific( value ) + '\u00A0' + TheApp.loadString( R.string.LblDb );
       // The upper bound keeps '+' off the "+∞" that formatScientific already signs.
       if ( value > 0 && value < Double.POSITIVE_INFINITY )
          return '+' + name;
      else
         return name;
    }

    public static String formatDbu( double value )
    {
       if ( Math.abs( value ) < 1e-3 )
          value = 0; // fix minus 0.0
       String name = formatScientific( value ) + '\u00A0' + TheApp.loadString( R.string.LblDbu );
       if ( value > 0 && value < Double.POSITIVE_INFINITY )
          return '+' + name;
      else
         return name;
    }
    
    /** Unlike formatDb and formatDbu(), there is no plus sign for antenna gain. */
    public static String formatDbi( double value )
    {
        if ( Math.abs( value ) < 1e-3 )
           value = 0; // fix minus 0.0
       return formatScientific( value ) + '\u00A0' + TheApp.loadString( R.string.LblDbi );
    }
    
    /**
     * Formats a value with the symbol of the given unit.
     * @param value original value
     * @param metric unit 
     * @return double-formatted value with unit symbol
     */
    public static String formatWithUnit( double value, Transform metric )
    {
       value = roundSignificant( value, 4 );
       return preciseFormat.format( value ) + '\u00A0' + metric.toString();
    }

    public static String formatMicroVolt( double uV )
    {
       return preciseFormat.format( roundSignificant( uV / 1e6, 4 ) )
             + '\u00A0' + TheApp.loadString( R.string.LblVoltuS );
    }

    public static String formatMetres( double m )
    {
       final String unit = TheApp.loadString( R.string.LblMetres );
       final double digits = roundSignificant( m, 4 );
       if ( digits < 1.0 )  
       {
          if ( digits < 1e-12 )
             return "0\u00A0" + unit;
          else
             return formatSmall( digits, unit, true );
       } 
       else if ( digits < 1000 )
          return preciseFormat.format( digits ) + '\u00A0' + unit;
       else
       {
          // The kilo value is rounded again, because dividing by 1e3 can bring back binary noise.
          final double kDigits = roundSignificant( digits / 1e3, 4 );
          return preciseFormat.format( kDigits ) + '\u00A0' 
                + TheApp.loadString( R.string.LblFk ) + unit;
       }
    }
    
    public static String formatDegrees( double input )
    {
        input = roundSignificant( input, 4 );
        if ( input < 0.001 && input > -0.001 )
            return  "0\u00B0"; // just zero, no minus sign
        else
           return mediumFormat.format( input ) + '\u00B0';
    }

    /**
     * Picks the table entry at or below the magnitude of the value, for tables sorted in either direction.
     * @param table the entries
     * @param value the value to look up
     * @param digits significant digits to round to first, or 0 for no rounding
     * @return the matching entry, or the first one
     */
    public static UnitScale pickEntry( UnitScale [] table, double value, int digits )
    {
       // Only the magnitude is matched. An empty table throws ArrayIndexOutOfBoundsException here.
       if ( value < 0 )
          value = -value;
       if ( digits > 0 )
          value = roundSignificant( value, digits );
       final double first = table[ 0 ].getFactor();
       final double last = table[ table.length - 1 ].getFactor();
       int index = table.length;
       // The sort direction is inferred from the endpoints. For an ascending table the search runs
       // from the end to find the largest entry not above the value; for a descending one it runs
       // from the start. Either way a value below every entry yields table[0].
       if ( first < last )
       {
          while ( --index >= 0 )
          {
             final UnitScale entry = table[ index ];
             if ( value >= entry.getFactor() )
                return entry;
          }
          return table[ 0 ];
       }
       for ( int k = 0; k < index; ++k )
       {
          final UnitScale entry = table[ k ];
          if ( value >= entry.getFactor() )
             return entry;
       }
       return table[ 0 ];
    }

    /** Thermal noise current density squared, 4kT/R, for the temperature in °C. */
    public static double thermalNoiseCurrentSquared( double resistance, double celsius )
    {
       // 5.522596e-23 is 4 times the Boltzmann constant in J/K, and the offset converts °C to K.
       // Zero resistance gives infinity.
       return ( celsius + 273.15 ) * 5.522596e-23 / resistance;
    }

    /** Thermal noise voltage density squared, 4kTR, for the temperature in °C. */
    public static double thermalNoiseVoltageSquared( double resistance, double celsius )
    {
       return resistance * 5.522596e-23 * ( celsius + 273.15 );
    }

    /** Returns the SI prefix of the given scale factor followed by the unit. */
    public static String prefixedUnit( double scale, String unit )
    {
       int index = scales.length;
       // The search runs from the smallest scale upward and needs an exact double match, so only
       // factors equal to a table entry, such as 1e-6, get a prefix. Anything else returns the
       // bare unit.
       do
       {
          --index;
          if ( scales[ index ] == scale )
             return prefixes[ index ] + unit;
       }
       while ( index > 0 );
       return unit;
    }

    /**
     * Samples a Bezier curve of degree 1 to 3 in one coordinate.
     * @param steps number of intervals
     * @param controls 2, 3 or 4 control values
     * @return steps + 1 points
     */
    public static float [] bezierPoints( int steps, float [] controls )
    {
       final float [] result = new float[ steps + 1 ];
       // steps must be at least 1; with zero, step is Infinity and only t = 0 is produced. t
       // builds up by float addition, so the last sample can land slightly off 1.
       final float step = 1.0f / steps;
       float t = 0;
       if ( controls.length == 2 )
       {
          for ( int k = 0; k <= steps; ++k, t += step )
             result[ k ] = ( 1.0f - t ) * controls[ 0 ] + controls[ 1 ] * t;
          return result;
       }
       if ( controls.length == 3 )
       {
          for ( int k = 0; k <= steps; ++k, t += step )
          {
             final float u = 1.0f - t;
             result[ k ] = u * u * controls[ 0 ] + u * 2.0f * t * controls[ 1 ] + t * t * controls[ 2 ];
          }
          return result;
       }
       // Control counts other than 2, 3 or 4 are rejected only after the two shorter cases have
       // been tried.
       if ( controls.length != 4 )
          throw new IllegalArgumentException();
       for ( int k = 0; k <= steps; ++k, t += step )
       {
          final float u = 1.0f - t;
          final float head = u * u * u * controls[ 0 ];
          // These are the cubic Bernstein terms: u^3, 3u^2t, 3ut^2 and t^3.
          final float u3 = 3.0f * u;
          result[ k ] = head + u * u3 * t * controls[ 1 ] + u3 * t * t * controls[ 2 ] + t * t * t * controls[ 3 ];
       }
       return result;
    }

    /** Power that also yields real odd roots of negative bases. */
    public static double realPow( double base, double exponent )
    {
       final double pow = StrictMath.pow( base, exponent );
       if ( base >= 0 )
          return pow;
       // Math.pow gives NaN for a negative base with a non-integer exponent. Example: base -8 with
       // exponent 1/3 gives -(8^(1/3)) = -2, and (-2)^3 recovers -8, so -2 is returned.
       if ( Double.isNaN( pow ) )
       {
          final double negated = -StrictMath.pow( -base, exponent );
          if ( Double.isNaN( negated ) )
             return pow;
          final double back = StrictMath.pow( negated, 1.0 / exponent );
          if ( Double.isNaN( back ) )
             return pow;
          // This round-trip check accepts only exponents whose inverse is an odd integer.
          // Otherwise the NaN stands.
          if ( StrictMath.abs( back / base - 1.0 ) < 1e-12 ) // the inverse power restores the base
             return negated;
       }
       return pow;
    }

    /** Inches to metres. */
    public static double inchesToMetres( double inches )
    {
       return inches * 0.0254;
    }

    /** Inches to millimetres. */
    public static double inchesToMm( double inches )
    {
       return inches * 25.4;
    }

    /** Mils to micrometres: the same ratio as inches to millimetres. */
    public static double milsToMicrons( double mils )
    {
       return inchesToMm( mils );
    }

    /** Metres to inches. */
    public static double metresToInches( double metres )
    {
       return metres / 0.0254;
    }

    /** Millimetres to inches. */
    public static double mmToInches( double mm )
    {
       return mm / 25.4;
    }

    /** Micrometres to mils: the same ratio as millimetres to inches. */
    public static double micronsToMils( double microns )
    {
       return mmToInches( microns );
    }

    /** Copper weight in ounces from a thickness in micrometres or, if not metric, in mils. */
    public static double copperOunces( double thickness, boolean metric )
    {
       // The divisors are the copper thickness of one ounce per square foot: 34.79 µm, or 1.37
       // mil.
       return thickness / ( metric ? 34.79 : 1.37 );
    }

    /**
     * For noise figure display.
     * @param db the noise figure in dB
     * @return the temperature in Kelvin
     */
    public static double noiseFigureToTemp( double db )
    {
       // 290 K is the standard reference temperature for noise figure.
       return 290.0 * ( Math.pow( 10.0, db / 10.0 ) - 1 );
    }

    /** For noise figure calculation. */
    public static double tempToNoiseFigure( double temp )
    {
       return 10 * Math.log10( temp / 290 + 1 );
    }

    /**
     * Converts Vrms to dBm on a 600 ohm load.
     * @param volt unit in Vrms
     * @return dBm magnitude
     */
    public static double voltsToDbm( double volt )
    {
       return voltageToDb( volt / dbmReference );
    }

    /**
     * Converts dBm to V, converse of voltsToDbm().
     * @param dbm unit (dB first)
     * @return voltage (Volt)
     */
    public static double dbmToVolts( double dbm )
    {
       return dbmReference * dbVoltageRatio( dbm );
    }

    /**
     * Converts a noise temperature to the noise factor.
     * @param temp the temperature in Kelvin
     * @return noise factor
     */
    public static double tempToNoiseFactor( double temp )
    {
       return 1 + temp / 290;
    }

    /**
     * Converts a noise factor to the noise temperature.
     * @param factor the noise factor
     * @return the temperature in Kelvin
     */
    public static double noiseFactorToTemp( double factor )
    {
       return 290.0 * ( factor - 1 );
    }
    
    /** Inverse hyperbolic cosine. */
    public static double acosh( double value )
    {
       // A NaN argument gets past this check and returns NaN.
       if ( value < 1 )
          throw new IllegalArgumentException();
       return Math.log( value + Math.sqrt( value * value - 1 ) );
    }

    /** Inverse hyperbolic sine. */
    public static double asinh( double value )
    {
       // This is split by sign so that large negative inputs do not cancel to log(0). Zero and NaN
       // are returned as given.
       if ( value > 0 )
          return Math.log( value + Math.sqrt( value * value + 1 ) );
       if ( value < 0 )
          return -Math.log( -value + Math.sqrt( value * value + 1 ) );
       else
          return value;
    }

    /** Rounds the magnitude up to the given number of significant digits. */
    public static double roundUpSignificant( double value, int digits )
    {
       final double absValue = value < 0 ? -value : value;
       // Zero returns 0.0 directly, which avoids the NaN that roundSignificant would produce.
       if ( absValue > 0 )
       {
          final double scale = Math.pow( 10.0, Math.floor( Math.log10( absValue ) ) );
          final double digitsVar = Math.pow( 10.0, digits - 1 );
          final double rounded = Math.ceil( absValue / scale * digitsVar ) / digitsVar * scale;
          return value < 0 ? -rounded : rounded;
       }
       return 0.0;
    }

    /** Rounds to the given number of significant digits. */
    public static double roundSignificant( double value, int digits )
    {
       // Callers depend on this for every label, so its edge cases matter. Zero makes log10 return
       // -Infinity and the scale 0, so the multiply yields NaN; callers that test for zero first
       // never reach it. NaN passes through unchanged. Example: 1234.5 to 3 digits gives scale
       // 1000, then round(1.2345 * 100) / 100 = 1.23, so the result is 1230.
       final double absValue = value < 0 ? -value : value;
       double scale = Math.pow( 10.0, Math.floor( Math.log10( absValue ) ) );
       final double digitsVar = Math.pow( 10.0, digits - 1 );
       // Scale ends up as the leading power of ten times the rounded mantissa. A mantissa that
       // rounds up to 10, as 9.9996 to 4 digits, gives 10 * scale, which is still the right value.
       scale *=  Math.round( absValue / scale * digitsVar ) / digitsVar;
       return value < 0   ?   -scale   :   scale;
    }

    /**
     * Parses the input, applying the scale when no prefix letter or unit follows the number.
     * @param value user input
     * @param scale factor for plain numbers
     * @return the numeric value
     * @throws NumberFormatException class which is a subclass of IllegalArgumentException
     */
    public static double parseScaledValue( String value, double scale )
    {
       value = value.trim();
       double digits = parseValue( value );
       // The check uses the trimmed input, so a plain number like "10" or "10." is scaled, while
       // "10k" or an expression ending in a letter is not. An empty string throws in parseValue
       // before this point.
       final char currentScale = value.charAt( value.length() - 1 );
       if ( Character.isDigit( currentScale ) || currentScale == '.' )
          digits *= scale;
       return digits;
    }

    /**
     * Parses a number with an optional SI prefix letter or trailing unit, or else an expression.
     * @param raw with optional prefix letter or trailing unit
     * @return the numeric value
     */
    public static double parseValue( String raw )
    {
        raw = raw.trim();
        if ( raw.isEmpty() )
           throw new NumberFormatException( TheApp.loadString( R.string.MsgEmptyStr ) );

        raw = raw.replace( '\u00A0', ' ' ); // treat no-break spaces as plain spaces
        final int limit = raw.length();
        try
        {
            // The first letter or degree sign picks the multiplier; everything before it must
            // parse as a number, or the catch below takes over.
            for ( int k = 0; k < limit ; ++k )
            {
               final char c = raw.charAt( k );
               if ( !Character.isLetter( c ) && '°' != c )
                  continue;

               // Both Latin and Cyrillic prefix letters are accepted.
               if ( "Kk\u041a\u043a".indexOf( c )  >= 0 )
                  return Double.parseDouble( raw.substring( 0, k ) ) * 1e3;
               if ( "M\u041C".indexOf( c ) >= 0 && ! raw.startsWith( "\u041C\u041A", k ) )
                  return Double.parseDouble( raw.substring( 0, k ) ) * 1e6;
               if ( "G\u0413".indexOf( c ) >= 0 )
                  return Double.parseDouble( raw.substring( 0, k ) ) * 1e9;
               if ( "T\u0422".indexOf( c ) >= 0 )
                  return Double.parseDouble( raw.substring( 0, k ) ) * 1e12;
               // The micro test comes before the milli test, so a two-letter Cyrillic micro prefix
               // wins over a single-letter milli prefix that starts with the same letter.
               if ( "Uu\u03BC".indexOf( c ) >= 0   ||   raw.startsWith( "\u043C\u043A", k )
                  ||    raw.startsWith( "\u041C\u041A", k ) )
                  return Double.parseDouble( raw.substring( 0, k ) ) * 1e-6;
               if ( "m\u043C".indexOf( c ) >= 0 )
                  return Double.parseDouble( raw.substring( 0, k ) ) * 1e-3;
               if ( "Nn\u041D\u043D".indexOf( c ) >= 0 )
                  return Double.parseDouble( raw.substring( 0, k ) ) * 1e-9;
               if ( "Pp\u041F\u043F".indexOf( c ) >= 0 )
                  return Double.parseDouble( raw.substring( 0, k ) ) * 1e-12;
               if ( "Ff\u0424\u0444".indexOf( c ) >= 0 )
                  return Double.parseDouble( raw.substring( 0, k ) ) * 1e-15;
               if ( "a\u0430".indexOf( c ) >= 0 )
                  return Double.parseDouble( raw.substring( 0, k ) ) * 1e-18;
               // A lowercase 'e' is read as an exponent, so the whole string is parsed. This is
               // why atto accepts only 'a'.
               if ( 'e' == c )
                  return Double.parseDouble( raw );
               // Any other letter, such as a bare unit, takes the number before it without
               // scaling.
               return Double.parseDouble( raw.substring( 0, k ) );
            }
            return Double.parseDouble( raw );
        }
        catch ( NumberFormatException e )
        {
           // fall back to evaluating the input as an expression
           return new ExpressionParser().evaluate( raw );
       }
    }

    /**
     * Evenly spaced values from min to sup; a negative count spaces them logarithmically.
     */
    public static double[] logSpace( double min, double sup, int cPnts )
    {
       final double log2 = Math.log( 2 );
       // In logarithmic mode min and sup must be positive.
       final boolean logarithmic = cPnts < 0;
       if ( logarithmic )
       {
          cPnts = -cPnts;
          sup = Math.log( sup ) / log2;
          min = Math.log( min ) / log2;
       }
       final double [] result = new double[ cPnts ];
       // A count of 1 divides by zero, and the single point becomes NaN.
       final double step = ( sup - min ) / ( cPnts - 1 );
       for ( int k = 0; k < cPnts; ++k )
       {
          double power = k * step + min;
          if ( logarithmic )
             power = Math.exp( power * log2 );
          result[ k ] = power;
       }
       return result;
    }

    /**
     * Produces a signed value label in °C.
     * @param value the source value
     * @return internationalized String
     */
    public static String formatSignedUnitC( double value )
    {
        return  formatSignedUnit( value, TemperatureUnit.C );
    }

    /**
     * Produces a signed value label in K.
     * @param value the source value
     * @return internationalized String
     */
    public static String formatSignedUnitK( double value )
    {
        return  formatSignedUnit( value, TemperatureUnit.K );
    }

     /** Formats a percentage without a plus sign. */
     public static String formatPercentPlain( double pct )
     {
        pct = roundSignificant( pct, 3 );
        return mediumFormat.format( pct ) + '\u00A0' + '%';
     }
    
    /**
     * Converts a power ratio to dB.
     * @param ratio power ratio
     * @return dB value
     */
    public static double powerRatioToDb( double ratio )
    {
       return 10.0 * Math.log10( ratio );
    }
    
    /**
     * Converts dB to a power ratio.
     * @param db dB value
     * @return ratio
     */
    public static double dbToPowerRatio( double db )
    {
       return Math.pow( 10.0, db / 10.0 );
    }

    /**
     * Converts dB to a voltage ratio.
     * @param db dB value
     * @return ratio
     */
    public static double dbVoltageRatio( double db )
    {
       return Math.pow( 10.0, db / 20.0 );
    }
    
    /**
     * Converts a voltage ratio to dB.
     * @param value voltage ratio
     * @return voltage in dB
     */
    public static double voltageToDb( double value )
    {
        return 20.0 * Math.log10( value );
    }
}
