/*
 * Shows one of four notes in a fragment: a spinner picks the sub-note and a SchematicView below it
 * draws a list of shapes built for that choice. onCreateView must run first, since it creates the
 * spinner and view that the other methods read. It attaches the listener before setting the
 * initial selection from the "sub" argument, so that first selection reaches onItemSelected.
 * Position 0 builds a circuit drawing with a sketched response, and positions 1 to 3 each draw
 * three colored response lines above three time curves made by computeResponse and plotted on a
 * grid by addGrid and addCurve.
 */
package com.garsavio.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import drawing.ArrowedLine;
import drawing.CompositeShape;
import drawing.Ellipse;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import widgets.SchematicView;

import java.util.ArrayList;

public final class NotesFragment extends NoteFragment implements AdapterView.OnItemSelectedListener
{
	/**
	 * Stable keys for the sub-notes, indexed by spinner position; their order and count must match
	 * getLocalizedSubNames and the cases in onItemSelected.
	 */
	private static final String[] subNames =
	{
		"info",
		"c1",
		"r1",
		"c2"
	};
	
	/**
	 * Display titles in the same order as subNames, loaded through TheApp on each call; the
	 * spinner's adapter is built from this array.
	 */
	static String[] getLocalizedSubNames()
	{
		return
		new String[]
		{
			TheApp.loadString( R.string.NoteCompIISch ),
			TheApp.loadString( R.string.NoteCompIIEffC1 ),
			TheApp.loadString( R.string.NoteCompIIEffR1 ),
			TheApp.loadString( R.string.NoteCompIIEffC2 )
		};
	}
	
	/**
	 * Set in onCreateView; getNoteKey and getSubNote read it, so they need the view to have been
	 * created.
	 */
	private Spinner spinner = null;
	
	private SchematicView schematicView;
	
	@Override
	public final View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		Activity activity = getActivity();
		
		Spinner spinner = new Spinner( activity );
		this.spinner = spinner;
		
		SafePositionAdapter adapter = new SafePositionAdapter( activity, getLocalizedSubNames() );
		spinner.setAdapter( adapter );
		
		// Created before the listener is attached, because the first selection callback writes
		// into it.
		this.schematicView = new SchematicView( activity, null, false );
		
		final LinearLayout rootView = new LinearLayout( activity );
		rootView.setOrientation( LinearLayout.VERTICAL );
		
		rootView.addView( spinner, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT ) );
		
		// Height 0 with weight 1 gives the schematic all the height left under the spinner.
		rootView.addView( this.schematicView, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			0, 1.0f ) );
		
		spinner.setOnItemSelectedListener( this );
		
		// The listener is already set, so this initial selection is reported to onItemSelected;
		// positionOf turns the "sub" argument into a spinner position.
		spinner.setSelection( adapter.positionOf( this.getArguments().getString( "sub" ) ) );
		
		return rootView;
	}
	
	@Override
	final String getNoteKey()
	{
		// Maps the selected position back to its stable key, e.g. position 2 gives "r1"; it
		// expects a selection in 0..3.
		return subNames[ this.spinner.getSelectedItemPosition() ];
	}
	
	@Override
	final String getSubNote()
	{
		// Returns the localized title shown for the selection; the cast relies on the adapter
		// holding Strings.
		return (String) this.spinner.getSelectedItem();
	}
	
	@Override
	public final void onItemSelected( AdapterView<?> parent, View view, int position, long id )
	{
		final ArrayList shapes;
		final SchematicView target;
		// Each case rebuilds the whole shape list from scratch; any other position returns and
		// leaves the view unchanged.
		switch( position )
		{
		case 0:
			target = this.schematicView;
			shapes = buildSchematic();
			break;
		case 1:
			target = this.schematicView;
			shapes = buildEffectC1();
			break;
		case 2:
			target = this.schematicView;
			shapes = buildEffectR1();
			break;
		case 3:
			target = this.schematicView;
			shapes = buildEffectC2();
			break;
		default:
			return;
		}
		
		target.setSchematic( shapes );
	}
	
	@Override
	public final void onNothingSelected( AdapterView<?> parent )
	{
		// NOP
	}
	
	private static ArrayList buildSchematic()
	{
		final ArrayList shapes = new ArrayList<>();
		
		Object shape;
		
		// Circuit part: amplifier, capacitors, resistors, grounds and wires in the upper area; the
		// colorDanger rectangle drawn below outlines the region from x 175 to 375.
		shape = new CompositeShape( 350f, 225f, Shape.opAmpFlippedMirrored, "A",-75f,-25f, "Gm",-75f,-100f );
		shapes.add( shape );
		
		shape = new Ellipse( 230f, 175f,10f, 0f,360f, Shape.colorOutline );
		shapes.add( shape );
		shape = new Ellipse( 240f, 175f,10f, 0f,360f, Shape.colorOutline );
		shapes.add( shape );
		
		shape = new Line( Shape.colorOutline, new float[] { 150f,200f }, new float[] { 175f,175f } );
		shapes.add( shape );
		
		shape = new CompositeShape(  50f, 150f, Shape.capacitorVertical, "C1",10f,0f, 10f,-40f );
		shapes.add( shape );
		shape = new CompositeShape( 125f, 150f, Shape.capacitorVertical, "C2",10f,0f, 10f,-40f );
		shapes.add( shape );
		
		shape = new CompositeShape(  50f,  75f, Shape.resistorVertical, "R1",20f,-20f, 20f,-40f );
		shapes.add( shape );
		shape = new CompositeShape( 200f, 150f, Shape.resistorVertical, "Ro",20f,-20f, 20f,-40f );
		shapes.add( shape );
		shape = new CompositeShape( 425f, 275f, Shape.resistorVertical, "Rfb1",20f,-50f, 20f,-70f );
		shapes.add( shape );
		shape = new CompositeShape( 425f, 125f, Shape.resistorVertical, "Rfb2",20f,-50f, 20f,-70f );
		shapes.add( shape );
		
		shape = new CompositeShape(  50f,   0f, Shape.chassisGround );
		shapes.add( shape );
		shape = new CompositeShape( 125f, 100f, Shape.chassisGround );
		shapes.add( shape );
		shape = new CompositeShape( 200f,  75f, Shape.chassisGround );
		shapes.add( shape );
		shape = new CompositeShape( 425f,  50f, Shape.chassisGround );
		shapes.add( shape );
		
		shape = new Line( Shape.colorDanger, new float[] { 175f,175f,375f,375f,175f }, new float[] { 25f,235f,235f,25f,25f } );
		shapes.add( shape );
		
		shape = new Line( new float[] { 0f,500f }, new float[] { 300f,300f } );
		shapes.add( shape );
		shape = new Line( new float[] { 0f,150f }, new float[] { 175f,175f } );
		shapes.add( shape );
		shape = new Line( new float[] { 0f,400f,400f }, new float[] { 250f,250f,200f } );
		shapes.add( shape );
		shape = new Line( new float[] { 400f,425f,425f }, new float[] { 150f,150f,200f } );
		shapes.add( shape );
		
		// Junction dots sit on points shared by the wires and parts above, e.g. (425, 150) where
		// the line ending at x 425 meets Rfb2.
		shape = new Junction(  50f, 175f );
		shapes.add( shape );
		shape = new Junction( 125f, 175f );
		shapes.add( shape );
		shape = new Junction( 200f, 175f );
		shapes.add( shape );
		shape = new Junction( 425f, 150f );
		shapes.add( shape );
		shape = new Junction( 425f, 300f );
		shapes.add( shape );
		
		shapes.add( new TextLabel( 0f, 185f, TheApp.loadString( R.string.CtrCompVerr ) ) );
		shapes.add( new TextLabel( 0f, 260f, TheApp.loadString( R.string.SchVref ) ) );
		
		// Axes for the response sketch, one polyline from (25, 575) down to (25, 400) and across
		// to (475, 400); each effect view opens with the same axes.
		shapes.add( new ArrowedLine( Shape.colorFrame, new float[] { 25f,25f,475f }, new float[] { 575f,400f,400f } ).withArrows( 2,2 ) );
		
		// responses
		shapes.add( new Line( Shape.colorGrid, new float[] { 25f,75f,175f,325f,425f }, new float[] { 550f,550f,500f,500f,450f } ) );
		// fp0
		shapes.add( new Line( Shape.colorFrame, 0.1f, new float[] { 75f,75f }, new float[] { 400f,550f } ) );
		// fz1
		shapes.add( new Line( Shape.colorFrame, 0.1f, new float[] { 175f,175f }, new float[] { 400f,500f } ) );
		// fp1
		shapes.add( new Line( Shape.colorFrame, 0.1f, new float[] { 325f,325f }, new float[] { 400f,500f } ) );
		// fcr
		shapes.add( new Line( Shape.colorFrame, 0.1f, new float[] { 275f,275f }, new float[] { 400f,500f } ) );
		// Double arrow at x 250 spanning y 400 to 500, labelled "Gm R1" by the text placed beside
		// it.
		shapes.add( new ArrowedLine( Shape.colorFrame, 0.1f, new float[] { 250f,250f }, new float[] { 400f,500f } ).withArrows( 2,2 ) );
		
		// Marker names go at y 375 under each vertical line, and the component products sit next
		// to the sketch's corners.
		shapes.add( new TextLabel(  75f, 375f, "fp0",  2 ) );
		shapes.add( new TextLabel(  75f, 560f, "Ro C1",2 ) );
		shapes.add( new TextLabel( 175f, 375f, "fz1",  2 ) );
		shapes.add( new TextLabel( 175f, 475f, "R1 C1",2 ) );
		shapes.add( new TextLabel( 325f, 375f, "fp1",  2 ) );
		shapes.add( new TextLabel( 325f, 510f, "R1 C2",2 ) );
		shapes.add( new TextLabel( 275f, 375f, "fcr",  2 ) );
		shapes.add( new TextLabel( 240f, 425f, "Gm R1",1 ) );
		
		shapes.add( new TextLabel( 225f, 550f, "C1 >> C2, Ro >> R1",2 ) );
		
		return shapes;
	}
	
	/**
	 * Shows how C1 shifts the response: three colored variants over the gray baseline, then three
	 * time curves in matching colors.
	 */
	private static ArrayList buildEffectC1()
	{
		final ArrayList shapes = new ArrayList<>();
		
		shapes.add( new ArrowedLine( Shape.colorFrame, new float[] { 25f,25f,475f }, new float[] { 575f,400f,400f } ).withArrows( 2,2 ) );
		
		// responses
		shapes.add( new Line( Shape.colorGrid, new float[] { 25f,75f,175f,325f,425f }, new float[] { 550f,550f,500f,500f,450f } ) );
		
		// Light blue, green and red match the colors of the three curves added below, pairing each
		// shifted line with its time response.
		shapes.add( new Line( 0xff8080ff, new float[] {  75f,100f,200f }, new float[] { 550f,550f,500f } ) );
		shapes.add( new Line( 0xff00c000, new float[] {  50f, 75f,175f,200f }, new float[] { 550f,550f,500f,500f } ) );
		shapes.add( new Line( 0xffc00000, new float[] {  50f,150f,175f }, new float[] { 550f,500f,500f } ) );
		
		shapes.add( new TextLabel(  75f, 375f, "fp0", 2 ) );
		shapes.add( new TextLabel(  75f, 560f, "Ro C1",2 ) );
		shapes.add( new TextLabel( 175f, 375f, "fz1",  2 ) );
		shapes.add( new TextLabel( 175f, 475f, "R1 C1",2 ) );
		
		shapes.add( new TextLabel( 75f, 450f, "<+ C1 \u2212>" ) );
		
		addGrid( shapes, 25f,25f,475f,350f, 50f,50f );
		// Each curve has 100 samples over 70 time units, plotted from (75, 325) at 4 per sample,
		// so x ends at 75 + 99 * 4 = 471, inside the grid edge at 475; a peak of -250 lands near y
		// 75.
		addCurve(
			shapes,
			0xff8080ff,
			computeResponse( 70d,100, -250d, 1d/6d, 0.1639344262295082 ),
			75f, 325f, 4f, 1f );
		addCurve(
			shapes,
			0xff00c000,
			computeResponse( 70d,100, -257d, 2d/9d, 1d/14d ),
			75f, 325f, 4f, 1f );
		addCurve(
			shapes,
			0xffc00000,
			computeResponse( 70d,100, -270d, 5d/16d, 1d/44d ),
			75f, 325f, 4f, 1f );
		
		shapes.add( new TextLabel( 235f, 200f, "<\u2212 C1 +>" ) );
		
		return shapes;
	}
	
	private static ArrayList buildEffectC2()
	{
		// Same layout as buildEffectC1, with lines and curves showing the effect of C2 near the
		// fp1 marker.
		final ArrayList shapes = new ArrayList<>();
		
		shapes.add( new ArrowedLine( Shape.colorFrame, new float[] { 25f,25f,475f }, new float[] { 575f,400f,400f } ).withArrows( 2,2 ) );
		
		// responses
		shapes.add( new Line( Shape.colorGrid, new float[] { 25f,75f,175f,325f,425f }, new float[] { 550f,550f,500f,500f,450f } ) );
		
		shapes.add( new Line( 0xff8080ff, new float[] { 325f,350f,450f }, new float[] { 500f,500f,450f } ) );
		shapes.add( new Line( 0xff00c000, new float[] { 300f,325f,425f }, new float[] { 500f,500f,450f } ) );
		shapes.add( new Line( 0xffc00000, new float[] { 300f,400f }, new float[] { 500f,450f } ) );
		
		shapes.add( new ArrowedLine( Shape.colorFrame, 0.1f, new float[] { 250f,250f }, new float[] { 400f,500f } ).withArrows( 2,2 ) );
		
		shapes.add( new TextLabel( 325f, 375f, "fp1",  2 ) );
		shapes.add( new TextLabel( 325f, 510f, "R1 C2",2 ) );
		shapes.add( new TextLabel( 240f, 425f, "Gm R1",1 ) );
		
		shapes.add( new TextLabel( 275f, 450f, "<+ C2 \u2212>" ) );
		
		addGrid( shapes, 25f,25f,475f,350f, 50f,50f );
		addCurve(
			shapes,
			0xff8080ff,
			computeResponse( 70d,100, -180d, 1d/3d, 1d/22d ),
			75f, 325f, 4f, 1f );
		addCurve(
			shapes,
			0xff00c000,
			computeResponse( 70d,100, -207d, 1d/3d, 1d/20d ),
			75f, 325f, 4f, 1f );
		addCurve(
			shapes,
			0xffc00000,
			computeResponse( 70d,100, -250d, 1d/4d, 1d/17d ),
			75f, 325f, 4f, 1f );
		
		shapes.add( new TextLabel( 150f, 225f, "<+ C2 \u2212>",16 ) );
		
		return shapes;
	}
	
	private static ArrayList buildEffectR1()
	{
		// Same layout as buildEffectC1, with lines and curves showing the effect of R1 between fz1
		// and fp1.
		final ArrayList shapes = new ArrayList<>();
		
		shapes.add( new ArrowedLine( Shape.colorFrame, new float[] { 25f,25f,475f }, new float[] { 575f,400f,400f } ).withArrows( 2,2 ) );
		
		// responses
		shapes.add( new Line( Shape.colorGrid, new float[] { 25f,75f,175f,325f,425f }, new float[] { 550f,550f,500f,500f,450f } ) );
		
		shapes.add( new Line( 0xff8080ff, new float[] { 175f,195f,345f }, new float[] { 500f,490f,490f } ) );
		shapes.add( new Line( 0xff00c000, new float[] { 155f,175f,325f,345f }, new float[] { 510f,500f,500f,490f } ) );
		shapes.add( new Line( 0xffc00000, new float[] { 155f,310f,325f }, new float[] { 510f,510f,500f } ) );
		
		shapes.add( new ArrowedLine( Shape.colorFrame, 0.1f, new float[] { 250f,250f }, new float[] { 400f,500f } ).withArrows( 2,2 ) );
		
		shapes.add( new TextLabel( 175f, 375f, "fz1",  2 ) );
		shapes.add( new TextLabel( 150f, 475f, "R1 C1",2 ) );
		shapes.add( new TextLabel( 325f, 375f, "fp1",  2 ) );
		shapes.add( new TextLabel( 350f, 510f, "R1 C2",2 ) );
		shapes.add( new TextLabel( 240f, 425f, "Gm R1",1 ) );
		
		shapes.add( new TextLabel( 275f, 450f, "<\u2212 R1 +>", 18 ) );
		
		addGrid( shapes, 25f,25f,475f,350f, 50f,50f );
		addCurve(
			shapes,
			0xff8080ff,
			computeResponse( 70d,100, -250d, 1d/7d, 1d/10d ),
			75f, 325f, 4f, 1f );
		addCurve(
			shapes,
			0xff00c000,
			computeResponse( 70d,100, -207d, 5d/17d, 1d/18d ),
			75f, 325f, 4f, 1f );
		addCurve(
			shapes,
			0xffc00000,
			computeResponse( 70d,100, -150d, 10d/23d, 1d/30d ),
			75f, 325f, 4f, 1f );
		
		shapes.add( new TextLabel( 150f, 225f, "<\u2212 R1 +>", 16 ) );
		
		return shapes;
	}
	
	// Difference of two exponentials, scaled so that its extreme equals peak
	private static float[] computeResponse(
		final double range, final int n,
		final double peak, final double p0, final double p1 )
	{
		// Setting the derivative of exp(p0 t) - exp(p1 t) to zero gives t* = ln(p1/p0) / (p0 -
		// p1), so p0 t* equals this k and p1 t* equals (p1/p0) k; p0 and p1 must differ and share
		// a sign for the log to stay finite.
		final double k = Math.log( p1/p0 ) / ( 1d - p1/p0 );
		// Dividing by the curve's value at t* makes the extreme equal peak. With p0 1/4 and p1
		// 1/17: k ≈ -1.892, exp(k) ≈ 0.151, exp(rk) ≈ 0.641, so scale ≈ -250 / -0.490 ≈ 510.
		final double scale = peak / ( Math.exp( k ) - Math.exp( p1/p0 * k ) );
		
		final float[] f = new float[ n ];
		
		// Samples are dt apart, e.g. 70 / 100 = 0.7, so t* ≈ -7.57 falls between samples 10 and 11
		// and the plotted extreme can fall slightly short of peak.
		final double dt = range / (double) n;
		double t = 0d;
		
		for( int i = 0; i < n; i++ )
		{
			f[ i ] = (float) ( scale * ( Math.exp( p0 * t ) - Math.exp( p1 * t ) ) );
			
			// Time steps toward negative values, so with positive p0 and p1 both exponentials
			// shrink: the curve starts at 0 and heads back toward 0 after its extreme.
			t -= dt;
		}
		
		return f;
	}
	
	/**
	 * Draws a frame plus inner lines every dx and dy strictly inside it. For 25..475 with step 50
	 * that gives x 75..425 (8 lines), and for 25..350 it gives y 75..325 (6 lines), since edge
	 * values fail the < test.
	 */
	private static void addGrid(
		final ArrayList shapes,
		final float x0, final float y0,
		final float x1, final float y1,
		final float dx, final float dy )
	{
		shapes.add( new Line( Shape.colorFrame, 0.1f,
			new float[] { x0,x0,x1,x1,x0 }, new float[] { y0,y1,y1,y0,y0 } ) );
		
		for( float x = x0 + dx; x < x1; x += dx )
		{
			shapes.add( new Line( Shape.colorFrame, 0.1f,
				new float[] { x,x }, new float[] { y0,y1 } ) );
		}
		
		for( float y = y0 + dy; y < y1; y += dy )
		{
			shapes.add( new Line( Shape.colorFrame, 0.1f,
				new float[] { x0,x1 }, new float[] { y,y } ) );
		}
	}
	
	/**
	 * Turns samples into a polyline: x starts at x0 and steps by dx, and y is y0 + du * value. It
	 * overwrites u in place and passes that same array to Line as the y coordinates, so the
	 * caller's array no longer holds the raw samples.
	 */
	private static void addCurve(
		final ArrayList shapes,
		final int color, final float[] u,
		final float x0, final float y0, final float dx, final float du )
	{
		final float[] x = new float[ u.length ];
		
		float xx = x0;
		for( int i = 0; i < u.length; i++ )
		{
			u[ i ] = y0 + du * u[ i ];
			x[ i ] = xx;
			
			xx += dx;
		}
		
		shapes.add( new Line( color, x, u ) );
	}
}
