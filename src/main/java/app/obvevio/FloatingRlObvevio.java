/*
 * Sizes and models a simulated series resistance-plus-inductance built from two mirrored op-amp
 * networks, each with R1, R2 and C1, whose realised inductance is C1·R1·R2. loadProperties stores
 * the target R, L and maximum frequency. computeAll then derives R1, R2 and C1, snaps them to the
 * E-series tables and works out the minimum op-amp GBW. getSamples returns either the ideal R +
 * jωL curve or the finite-GBW response from the current part values, and listElements and
 * listProperties report them. setValue and setSweep let one part or GBW be overridden and rederive
 * the rest, so computeAll must run before them because the part fields start at -1.
 */
package app.obvevio;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;

import math.Complex;

import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Series;
import model.StringPair;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/** float L to gyrate */
final class FloatingRlObvevio extends CircuitElement implements Series
{
	/**
	 * 2π, used to turn Hz into rad/s and, by dividing, rad/s back into Hz for display.
	 */
	private static final double C2PI = 6.283185307179586;

	/**
	 * User targets: resistance in ohms, inductance in henries and the highest frequency of
	 * interest in Hz.
	 */
	private double _r, _ind, _fr;

	public FloatingRlObvevio( final int iD )
	{
		super( ObvevioType.ObvevioFloatingRL, iD );

		final AbstractMap properties = this.getPropertySet();
		properties.put( "R", new Message( 3, R.string.ObvevioInR, "100", 1, 10000 ) );
		// Entered in microhenries; loadProperties scales it by 1e-6.
		properties.put( "Ind", new Message( 3, R.string.ObvevioInIndUh, "10000", 0.001, 1E9 ) );
		properties.put( "Freq", new Message( 3, R.string.ObvevioInMaxFr, "20k", 1, 1E6 ) );
	}

	/**
	 * Draws the inductor on the left with an upper network (U1, R1, R2, C1 at y 50..150) and a
	 * lower copy mirrored about y = 0 (U2 at y -50..-150).
	 */
	static ArrayList buildSymbol()
	{
		final ArrayList items = new ArrayList<>();

		items.add( new CompositeShape( 0, 50, Shape.inductorVertical, "L", 20, -60, 10, -125 ) );

		items.add( new CompositeShape( 300, 175, Shape.opAmp, "U1", 50, 0, 50, -20,
				new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec( TheApp.loadString( R.string.ICMinGBW ), 50, -100 ) } ) );
		items.add( new CompositeShape( 300, -75, Shape.opAmpFlipped, "U2", 50, 0, 50, -20,
				new CompositeShape.PropertySpec[] { new CompositeShape.PropertySpec( TheApp.loadString( R.string.ICMinGBW ), 50, -100 ) } ) );

		items.add( new CompositeShape( 175, 150, Shape.resistorHorizontal, "R1", 0, 40, 0, 20 ) );
		items.add( new CompositeShape( 175, 50, Shape.resistorHorizontal, "R2", -10, -35, 30, -35 ) );
		items.add( new CompositeShape( 175, 100, Shape.capacitorHorizontal, "C1", -30, 10, 25, 10 ) );

		items.add( new CompositeShape( 175, -150, Shape.resistorHorizontal, "R1", 0, -35, 0, -55 ) );
		items.add( new CompositeShape( 175, -50, Shape.resistorHorizontal, "R2", -10, 20, 30, 20 ) );
		items.add( new CompositeShape( 175, -100, Shape.capacitorHorizontal, "C1", -30, -25, 25, -25 ) );

		// Wires from the inductor's two terminals to the upper and lower networks.
		items.add( new Line( new float[] { 0, 150 }, new float[] { 150, 150 } ) );
		items.add( new Line( new float[] { 0, 150 }, new float[] { -150, -150 } ) );

		// left side
		items.add( new Line( new float[] { 100, 100, 150 }, new float[] { 150, -50, -50 } ) );
		items.add( new Line( new float[] { 125, 125, 150 }, new float[] { -150, 50, 50 } ) );

		items.add( new Line( new float[] { 100, 150 }, new float[] { 100, 100 } ) );
		items.add( new Line( new float[] { 125, 150 }, new float[] { -100, -100 } ) );

		// right side
		items.add( new Line( new float[] { 225, 250, 250 }, new float[] { 100, 100, 50 } ) );
		items.add( new Line( new float[] { 225, 250, 250 }, new float[] { -100, -100, -50 } ) );

		items.add( new Line( new float[] { 250, 250, 450, 450 }, new float[] { 150, 200, 200, 125 } ) );
		items.add( new Line( new float[] { 250, 250, 450, 450 }, new float[] { -150, -200, -200, -125 } ) );

		// Junction dots mark the points where three wires meet.
		items.add( new Junction( 100, 100 ) );
		items.add( new Junction( 100, 150 ) );
		items.add( new Junction( 125, -150 ) );
		items.add( new Junction( 125, -100 ) );

		items.add( new Junction( 250, -100 ) );
		items.add( new Junction( 250, 100 ) );
		items.add( new Junction( 250, -150 ) );
		items.add( new Junction( 250, 150 ) );

		// Placeholders whose text comes from the -49 components named R, F and C in
		// listProperties.
		items.add( new TextLabel( "R", 20, 50 ) );
		items.add( new TextLabel( "F", 50, -225 ) );
		items.add( new TextLabel( "C", 50, -250 ) );

		return items;
	}

	/**
	 * -1 marks part values not yet derived by computeAll; each Init field keeps the exact value
	 * before E-series snapping.
	 */
	private double _r1 = -1, _r2 = -1, _c1 = -1;
	private double _r1Init = -1, _r2Init = -1, _c1Init = -1;

	@Override
	public final String[] getNames()
	{
		// Title line built from _rgen and _indEff, so it follows setValue overrides of R1, R2 or
		// C1.
		return new String[] { TheApp.formatString( R.string.ObvevioImpRL2, UnitFormatter.formatResistance( _rgen ), UnitFormatter.formatHenry( _indEff ) ),
				TheApp.loadString( R.string.ObvevioRLImp ) };
	}

	@Override
	public final int getCount()
	{
		return 2;
	}

	@Override
	public final double[] getValues( final int index )
	{
		// Only series 1 carries a marker value, the maximum frequency; series 0 has none.
		switch( index )
		{
		case 1: // freq.
			return new double[] { _fr };

		default:
			return null;
		}
	}

	@Override
	public final String[] getLabels( final int index )
	{
		if( 1 == index )
		{
			return new String[] { UnitFormatter.formatHertz( _fr ) };
		}
		return null;
	}

	@Override
	public final boolean isVisible( final int index )
	{
		return false;
	}

	@Override
	public final Complex[] getSamples( final int index, final double[] frequencies, final Complex[] field )
	{
		// Series 0 is the ideal impedance and series 1 the one that includes op-amp GBW; any other
		// index gives null.
		switch( index )
		{
		case 0: // resist.
			return resistiveStamps( frequencies, field );

		case 1: // reactive
			return reactiveStamps( frequencies, field );

		default:
			return null;
		}
	}

	private double _gbw;
	/**
	 * Resistance and inductance shown by getNames and used by resistiveStamps; computeAll sets
	 * them to the targets and setValue replaces _indEff with C1·R1·R2.
	 */
	private double _rgen, _indEff;

	/**
	 * Writes into the caller's field array in place, so it must be at least as long as
	 * frequencies.
	 */
	private Complex[] resistiveStamps( final double[] frequencies, final Complex[] field )
	{
		final int n = frequencies.length;
		for( int i = 0; i < n; ++i )
		{
			final double freq = frequencies[ i ];
			final double omega = C2PI * freq;
			field[ i ] = new Complex( _rgen, omega * _indEff );
		}
		return field;
	}

	private double losRes()
	{
		// Inductance the obvevio actually realises from the current C1, R1 and R2.
		return _c1 * _r1 * _r2;
	}

	/** impedance of C1 at the given angular frequency */
	private double losReact( double lo )
	{
		// Magnitude of C1's reactance at angular frequency lo; listProperties calls it at the
		// resonance from losFreq.
		return 1.0 / ( lo * _c1 );
	}

	/** capacitance resonating with the given inductance at the given angular frequency */
	private double losCap( final double omega, final double ind )
	{
		return 1.0 / ( omega * omega * ind );
	}

	/** angular resonance frequency caused by the finite op-amp GBW */
	private double losFreq()
	{
		// Depends on _gbw, so the result is only meaningful after computeAll or an explicit GBW
		// has been set.
		final double t1 = C2PI * _gbw;
		final double t2 = _c1 * t1;
		final double t4 = _r1 + _r1;
		final double t5 = t4 * 4;
		final double t6 = _r2 + t4;

		final double sq1 = Math.sqrt( t6 * ( ( _r2 + t5 ) * t2 + 3 ) * ( t2 * _r2 * ( _r2 - t4 ) + t4 ) );
		final double sq2 = Math.sqrt( t1 * ( sq1 * ( t2 * 2 * _r2 + 2 ) + ( 3 * _r2 * _r2 - ( _r2 + 1 ) * t5 ) * t2 ) );
		return sq2 / Math.sqrt( _c1 * ( t2 * _r2 * _r2 * ( t2 * _r2 * ( _r2 + t5 ) + t6 * 4 ) + t5 * t6 ) );
	}

	private Complex[] reactiveStamps( final double[] frequencies, final Complex[] field )
	{
		// 12.566370614359172 equals 2·C2PI.
		final double gbw = 12.566370614359172 * _gbw;

		// Frequency-independent coefficients are hoisted out of the loop; the loop only forms the
		// omega and omega² terms.
		final double w0 = gbw * _r1;
		final double w1 = ( _c1 * gbw * _r2 + 2.0 ) * _r1;
		final double w2 = ( _r1 + _r1 ) * _c1 * _r2;
		final double w3 = gbw * _c1 * ( _r1 + _r1 ) + 1.0;
		final double w4 = _c1 * ( _r1 * 4.0 + _r2 );

		final int n = frequencies.length;
		for( int i = 0; i < n; ++i )
		{
			final double freq = frequencies[ i ];
			final double omega = C2PI * freq;
			final double om2 = omega * omega;

			final double om3 = omega;

			final double p1 = w0 - w2 * om2;
			final double p2 = w1 * om3;
			final double p3 = gbw - om2 * w4;
			final double p4 = w3 * omega;

			// Impedance of the obvevio with finite op-amp GBW, written as (p1 + j*p2) / (p3 +
			// j*p4). At omega = 0 it reduces to w0/gbw = R1.
			field[ i ] = new Complex( p1, p2 ).divide( p3, p4 );
		}
		return field;
	}

	@Override
	public final double getScale()
	{
		return _fr;
	}

	@Override
	public final ArrayList listChildren( final boolean option )
	{
		return buildSymbol();
	}

	@Override
	public final ArrayList listElements( final boolean option )
	{
		final ArrayList <StringPair> dets = new ArrayList <StringPair>();

		// losL is in henries and f0 in rad/s; f0 is divided by C2PI for display and passed as-is
		// to losCap.
		final double losL = losRes();
		final double f0 = losFreq();

		dets.add( new StringPair( TheApp.loadString( R.string.ObvevioInd ), UnitFormatter.formatHenry( losRes() ) ) );
		dets.add( new StringPair( TheApp.loadString( R.string.ObvevioResonance ), UnitFormatter.formatHertz( f0 / C2PI ) ) );
		// Capacitance that would resonate with losL at f0, found from 1/(ω²L).
		dets.add( new StringPair( TheApp.loadString( R.string.ObvevioCap ), UnitFormatter.formatFarad( losCap( f0, losL ) ) ) );

		dets.add( new StringPair( TheApp.loadString( R.string.AmpGBW ), UnitFormatter.formatHertz( _gbw ) ) );

		return dets;
	}

	@Override
	public final ArrayList <Component> listProperties( final boolean option )
	{
		final ArrayList <Component> comps = new ArrayList <Component>();

		comps.add( new Component( this, "R1", 1, _r1Init, _r1 ) );
		comps.add( new Component( this, "R2", 1, _r2Init, _r2 ) );

		final double losReso = losFreq();

		// Adds C1's reactance at the GBW resonance, with that frequency shown in Hz.
		comps.add( new Component( this, "C1", 4, _c1Init, _c1 ).addDetail( TheApp.loadString( R.string.ICZ ),
					UnitFormatter.formatResistance( losReact( losReso ) ) + " @ " + UnitFormatter.formatHertz( losReso / C2PI ) ) );

		{
			final Component comp = new Component( this, "U1", 47, TheApp.loadString( R.string.LblOA ) );
			comps.add( comp.addDetail( TheApp.loadString( R.string.ICMinGBW ), UnitFormatter.formatHertz( _gbw ) ) );
		}
		{
			final Component comp = new Component( this, "U2", 47, TheApp.loadString( R.string.LblOA ) );
			comps.add( comp.addDetail( TheApp.loadString( R.string.ICMinGBW ), UnitFormatter.formatHertz( _gbw ) ) );
		}

		// Fills the schematic text labels from buildSymbol; R shows R1 without a unit.
		comps.add( new Component( this, "R", -49, UnitFormatter.formatResistanceNoUnit( _r1 ) ) );

		final double losL = losRes();
		comps.add( new Component( this, "L", -49, UnitFormatter.formatHenryNoSpace( losL ) ) );
		comps.add( new Component( this, "F", -49, TheApp.formatString( R.string.ObvevioSchF1, UnitFormatter.formatHertz( losReso / C2PI ) ) ) );
		comps.add( new Component( this, "C", -49, TheApp.formatString( R.string.ObvevioSchC1, UnitFormatter.formatFarad( losCap( losReso, losL ) ) ) ) );

		return comps;
	}

	@Override
	public final void computeAll( final double[] eSR, final double[] eSC, final double[] eSI )
	{
		// Starts the displayed values at the targets; setValue later replaces them with what the
		// parts realise.
		_rgen = _r;
		_indEff = _ind;

		final double rs = _rgen;
		final double w0 = C2PI * _fr;

		// Quality factor at the maximum frequency, ωL/R; e.g. R = 100 Ω, L = 10 mH and f = 20 kHz
		// give b ≈ 12.566.
		final double b = w0 * _indEff / rs;

		_r1Init = _r;
		// R1 tracks the target resistance, because at ω = 0 the GBW model reduces to R1.
		_r1 = ESeries.roundToNearest( _r1Init, eSR );

		// With b ≈ 12.566 and R1 = 100 Ω: 2·R1·(2b·(√(b²+1)+b)+1) ≈ 200·633.65 ≈ 126.7 kΩ, rounded
		// up so R2 never drops below this minimum.
		this._r2Init = ( _r1 + _r1 ) * ( ( b + b ) * ( Math.sqrt( b * b + 1 ) + b ) + 1 );
		this._r2 = ESeries.ceilingValue( this._r2Init, eSR );

		// Chosen so C1·R1·R2 equals L, e.g. 0.01 / (100·126.7k) ≈ 789 pF before rounding.
		this._c1Init = _ind / ( _r1 * _r2 );
		_c1 = ESeries.roundToNearest( this._c1Init, eSC );

		// Must come last because it reads the snapped _c1 and _r2.
		_gbw = losGbwReq();
	}

	@Override
	public final void sweepAll( final double[] eSR, final double[] eSC, final double[] eSI )
	{
		// Re-snaps from the Init values against possibly different tables; unlike computeAll, R2
		// is rounded to nearest rather than up here.
		this._r1 = ESeries.roundToNearest( _r1Init, eSR );
		this._r2 = ESeries.roundToNearest( _r2Init, eSR );
		_c1 = ESeries.roundToNearest( _c1Init, eSC );
	}

	@Override
	public final void loadProperties( final ParamMap store ) throws CalcException
	{
		final double r1 = store.getDouble( "R" );

		this._r = r1;
		this._ind = store.getDouble( "Ind" ) * 1e-6;
		// Frequency falls back to 20 kHz when absent.
		this._fr = store.getDoubleOr( "Freq", 20000 );
	}

	private double losGbwReq()
	{
		final double aMinTh = 100.0;
		final double wMax = 12.566370614359172 * _fr;
		double gbw = multiplyAll( 1.0, _fr, aMinTh );
		// C1·R2 ≈ L/R1, so with the example values the second term is about 251,327 × 20,000 ×
		// 1e-4 ≈ 503 kHz.
		gbw = Math.max( gbw, wMax * _fr * _c1 * _r2 );
		return gbw;
	}

	@Override
	public final Component findProperty( final String name, final boolean sweep )
	{
		final double value;

		// Part names match the schematic labels; U1 and U2 share one GBW value, and unknown names
		// give null.
		switch( name )
		{
		case "R1":
			value = _r1Init;
			return new Component( this, name, 1, value, _r1 );

		case "R2":
			value = _r2Init;
			return new Component( this, name, 1, value, _r2 );

		case "C1":
			value = _c1Init;
			return new Component( this, name, 4, value, _c1 );

		case "U1":
		case "U2":
			return new Component( this, name, -18, _gbw, _gbw );

		default:
			break;
		}
		return null;
	}

	@Override
	public final void setValue( final String name, final double value ) throws CalcException
	{
		// Zero or negative values are rejected for every name before any field changes.
		if( value <= 0 )
		{
			throw new CalcException( TheApp.formatString( R.string.SchExInvalidVal1, name ) );
		}

		switch( name )
		{
		case "R1":
			_r1Init = value;
			_r1 = value;
			_rgen = value;
			break;

		case "R2":
			_r2Init = value;
			_r2 = value;
			break;

		case "C1":
			_c1 = this._c1Init = value;
			break;

		// Returns before the recomputation below, so a GBW change leaves _indEff unchanged.
		case "U1":
		case "U2":
			this._gbw = value;
			return;

		default:
			break;
		}

		// Reached for R1, R2, C1 and unknown names, keeping the displayed inductance equal to what
		// the parts realise.
		this._indEff = _c1 * _r1 * _r2;
	}

	@Override
	public final void setSweep( final String name, final double value, final double[] eSR, final double[] eSC, final double[] eSI ) throws CalcException
	{
		if( value <= 0 )
		{
			throw new CalcException( TheApp.formatString( R.string.SchExInvalidVal1, name ) );
		}

		final double w0 = C2PI * _fr;

		// Uses the targets _ind and _r, not the displayed values, so limits stay the same across
		// overrides.
		final double b = w0 * _ind / _r;

		switch( name )
		{
		case "U1":
		case "U2":
			{
				final double minGBW = losGbwReq();
				// Accepts any GBW down to a tenth of the computed requirement.
				final double gbw = minGBW * 0.1;

				if( value < gbw )
				{
					final String gbwStr = UnitFormatter.formatHertz( gbw );
					throw new CalcException( TheApp.formatString( R.string.SchExMustGreaterThan1, gbwStr ) );
				}

				this._gbw = value;
				return;
			}

		case "R1":
			// R1 must stay within ±20% of the target resistance, e.g. 80–120 Ω for R = 100 Ω.
			if( value < _r * 0.8 )
			{
				final String valueStr = UnitFormatter.formatResistance( value );
				throw new CalcException( TheApp.formatString( R.string.SchExValTooLow2, name, valueStr ) );
			}
			if( value > _r * 1.2 )
			{
				final String valueStr = UnitFormatter.formatResistance( value );
				throw new CalcException( TheApp.formatString( R.string.SchExValTooBig2, name, valueStr ) );
			}
			break;

		case "R2":
			// Same minimum as computeAll uses for R2Init, taken with the current R1.
			final double minVal = ( _r1 + _r1 ) * ( ( b + b ) * ( Math.sqrt( b * b + 1 ) + b ) + 1 );

			if( minVal > value )
			{
				final String valueStr = UnitFormatter.formatResistance( minVal );
				throw new CalcException( TheApp.formatString( R.string.SchExMustNotLessThan1, valueStr ) );
			}
			break;

		case "C1":
			final double maxVal = ( _r1 + _r1 ) * ( ( b + b ) * ( Math.sqrt( b * b + 1 ) + b ) + 1 );
			// Largest C1 that still lets R2 reach its minimum while C1·R1·R2 = L.
			final double mcVal = _ind / ( maxVal * _r1 );

			if( mcVal < value )
			{
				final String valueStr = UnitFormatter.formatFarad( mcVal );
				throw new CalcException( TheApp.formatString( R.string.SchExMustNotGreaterThan1, valueStr ) );
			}
			break;

		default:
			// Unknown names leave all values unchanged.
			return;
		}

		if( "R1".equals( name ) )
		{
			_r1 = value;

			// R1 is derived again from the source resistance
			_r1Init = _r;
			_r1 = ESeries.roundToNearest( _r, eSR );
			// Rebuilds R2 and then C1 in the same order as computeAll, since each depends on the
			// one before.
			_r2 = ESeries.ceilingValue( _r2Init = ( _r1 + _r1 ) * ( ( b + b ) * ( Math.sqrt( b * b + 1 ) + b ) + 1 ), eSR );
			_c1 = ESeries.roundToNearest( _c1Init = _ind / ( _r1 * _r2 ), eSC );
		}
		else if( "C1".equals( name ) )
		{
			// Keeps C1 exactly as given and recomputes R2 so that C1·R1·R2 still equals L,
			// rounding R2 up.
			_r2 = ESeries.ceilingValue( _r2Init = _ind / ( _r1 * value ), eSR );
			_c1 = _c1Init = value;
		}
		else // r2
		{
			_r2 = _r2Init = value;
			// Keeps R2 exactly as given and recomputes C1 from L/(R1·R2), rounding to the nearest
			// table value.
			_c1 = ESeries.roundToNearest( _c1Init = _ind / ( _r1 * _r2 ), eSC );
		}
	}
}
