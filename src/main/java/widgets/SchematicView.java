package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.util.Listener;

import drawing.Bounds;
import drawing.Shape;

import model.CircuitElement;

import java.util.ArrayList;

/**
 * Widget that displays layers of schematic shapes, with optional pan, zoom and frame selection gestures.
 */

public final
class SchematicView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener,
                                            ScaleGestureDetector.OnScaleGestureListener {

  private final Listener listener;     // Optional, for handling gestures

  // Overall bounding rectangle is stored in rgbBounds[0], and one for each layer starting at [1]
  private final ArrayList<Bounds> rgbBounds = new ArrayList<>( 2 );

  // Layers of shapes, drawn from the last one to the first one
  private final ArrayList<ArrayList<Shape>> rgbLayers = new ArrayList<>( 1 );

  private static final
  class Handle {

    private float left;
    private float right;
    private float bottom;
    private float top;
    private int   kind;

    private
    Handle hitTest( float x, float y ) {

      // y is compared against bottom..top, where bottom is the smaller screen y, since handles are
      // configured in screen pixels.
      return ( x < left || x > right || y < bottom || y > top ) ? null : this;

    }

    private
    void draw( Canvas canvas, Paint scratch, int frameIndex ) {

      scratch.setStyle( Paint.Style.STROKE );
      scratch.setColor( Shape.colorBorder );
      canvas.drawRect( left, bottom, right, top, scratch );
      scratch.setColor( Shape.colorPrimary );

      // The glyph size is a quarter of the shorter side; for example, a 60×40 handle gets a 10
      // pixel half-size.
      float delta  = Math.min( right - left, top - bottom ) * 0.25f;
      float center = ( right + left ) * 0.5f;
      float middle = ( top + bottom ) * 0.5f;
      switch ( kind ) {
        case 0:   //  Show-all option
          canvas.drawRect( center - delta, middle - delta, center + delta, middle + delta, scratch );
          break;
        case 1:   //  Zoom in option: falls through to add the horizontal bar
          canvas.drawLine( center, middle - delta, center, middle + delta, scratch );
        case 2:   //  Zoom out option
          canvas.drawLine( center - delta, middle, center + delta, middle, scratch );
          break;

        case 3:   //  Jump-to-frame option
          canvas.drawCircle( center, middle, delta, scratch );
          // A negative frameIndex marks single-frame views, and 0 marks the overall view; both
          // draw only the circle.
          if ( frameIndex > 0 ) {
            scratch.setStyle( Paint.Style.FILL );
            delta *= 1.5f;
            scratch.setTextSize( delta );
            scratch.setTextAlign( Paint.Align.CENTER );
            canvas.drawText(
                Integer.toString( frameIndex ),
                center, middle - ( scratch.descent() + scratch.ascent() ) * 0.5f, scratch );
          }
          break;
      }

    } // handle.draw()

    private
    void configure( int  kind_,
                    float x, float y, float wid, float hgt ) {

      kind   = kind_;
      left   = x;
      // The edges are inclusive, so a wid-pixel handle spans x..x+wid-1.
      right  = x + wid - 1;
      bottom = y;
      top    = y + hgt - 1;

    }

  } // Handle

  private final Handle[] corner = new Handle[] {
      new Handle(), new Handle(), new Handle(), new Handle() };
  private GestureDetector      gestureDetector = null;
  private ScaleGestureDetector scaleDetector   = null;
  private float      scale       = 1;     // Screen (pixels) / world (points) relationship
  private int        currFrame   = 0;     // Frame currently being displayed
  private float      pxlWidth    = 0;
  private float      pxlHeight   = 0;
  private boolean    touching    = false;
  private boolean    longPressed = false;
  private float      worldLeft;
  private float      worldRight;
  private float      worldTop;
  private float      worldBottom;
  private float      minWindowLeft;
  private float      maxWindowRight;
  private float      minWindowBottom;
  private float      maxWindowTop;

  /**
   * Constructs the widget.
   *
   * @param context   parent context
   * @param listener_ reference to an external callback object if gestures are desired, or null
   * @param gestures_ true to enable touch gestures and the control handles
   */
  public
  SchematicView( Context context, Listener listener_, boolean gestures_ ) {

    super( context );
    listener   = listener_;
    // Entry 0 is the overall bounds; it must exist before any layer is added.
    rgbBounds.add( new Bounds( 0, 0, 0, 0 ) );
    if ( gestures_ ) {
      scaleDetector = new ScaleGestureDetector( context, this );
      gestureDetector = new GestureDetector( context, this );
      // Long presses are detected by the delayed runnable in onDown(), not by GestureDetector.
      gestureDetector.setIsLongpressEnabled( false );
      setOnTouchListener( this );
    }

  } // SchematicView()

  /**
   * Converts a screen x coordinate to world coordinates.
   */
  private
  float getWorldX( float screenX ) { return worldLeft + screenX / scale; }

  /**
   * Converts a screen y coordinate to world coordinates.
   */
  private
  float getWorldY( float screenY ) { return worldBottom + ( getHeight() - screenY ) / scale;  }

  /**
   * Update magnification and center frame in view.
   */
  private
  void fitFrame( Bounds bounds ) {

    if ( bounds == null ) {
      bounds = rgbBounds.get( 0 );
    }
    // Panning may go up to 150 world units past each edge, capped at half the frame size, so some
    // of the frame always stays in view.
    float slop  = 150;
    slop           = Math.min( slop, bounds.width() * .5f );
    minWindowLeft  = bounds.minX + slop;
    maxWindowRight = bounds.maxX - slop;
    slop                 = Math.min( 150, bounds.height() * .5f );
    minWindowBottom      = bounds.minY + slop;
    maxWindowTop         = bounds.maxY - slop;
    float maxX         = getWidth();
    float maxY         = getHeight();
    // 50 world units of margin; the smaller ratio fits both axes. For example, a 950×450 frame in
    // a 1000×1000 view gives a scale of 1.
    scale = Math.min( maxX / ( bounds.width() + 50 ), maxY / ( bounds.height() + 50 ) );
    float mid         = ( bounds.maxX + bounds.minX ) * 0.5f;
    float halfSpan          = maxX * 0.5f / scale;
    worldLeft = mid - halfSpan;
    worldRight = mid + halfSpan;
    mid          = ( bounds.maxY + bounds.minY ) * 0.5f;
    halfSpan                = maxY * 0.5f / scale;
    worldBottom  = mid - halfSpan;
    worldTop     = mid + halfSpan;
    invalidate();

  } // fitFrame()

  /**
   * Adds a layer of graphical objects to the view, shifted to the right of the previous layer,
   * and extends the overall bounding rectangle.
   *
   * @param schematic Objects to append to the existing list of layers.
   */
  public final
  void addLayer( ArrayList<Shape> schematic ) {

    // Each new layer starts at the right edge of the previous one, so frames lie left to right;
    // nearestOf() relies on that.
    float xShift = ( rgbBounds.size() == 1 ) ? 0 : rgbBounds.get( rgbBounds.size() - 1 ).maxX;
    rgbLayers.add( schematic );
    Bounds window = new Bounds();
    for ( Shape sym : schematic ) {
      sym.shift( xShift, 0 );
      sym.paintWith( window );
    }
    rgbBounds.add( window );
    rgbBounds.get( 0 ).extendBounds( window );

  }

  /**
   * Erases any existing graphics frames.
   */
  public final
  void clearLayers() {

    // -1 is clamped to 0 by showFrame(), so the next fit shows the overall bounds.
    currFrame = -1;
    rgbLayers.clear();
    Bounds result = rgbBounds.get( 0 );
    result.reset();
    // The bounds object at entry 0 is reused and not replaced.
    rgbBounds.clear();
    rgbBounds.add( result );

  } // clearLayers()

  /**
   * Zooms view to a given frame.
   */
  public final
  void showFrame( int frameIndex ) {

    if ( frameIndex < 0 ) {
      frameIndex = 0;
    }
    currFrame = ( frameIndex < rgbBounds.size() ) ? frameIndex : 0;
    fitFrame( rgbBounds.get( currFrame ) );

  } // showFrame()

  /**
   * Make an entirely new schematic a part of the display.
   *
   * @param layer  Shapes of the schematic.
   * @param left   Leftmost limit of the schematic in world coordinates.
   * @param bottom Bottom limit of the schematic in world coordinates.
   * @param right  Rightmost limit of the schematic in world coordinates.
   * @param top    Top edge of the schematic in world coordinates.
   */
  public
  void setLayerBounds( ArrayList<Shape> layer,
                       float left, float bottom, float right, float top ) {

    clearLayers();
    rgbLayers.add( layer );
    // The overall bounds object is also added as frame 1's bounds, so both entries change
    // together.
    Bounds window = rgbBounds.get( 0 );
    window.extendRect( left, bottom, right, top );
    rgbBounds.add( window );
    showFrame( -1 );

  }

  /** Modifies a layer of the current schematic. */
  public
  void appendToLayer( ArrayList<?> schematic, int layerIndex ) {

    CircuitElement.applyProperties( rgbLayers.get( layerIndex ), schematic );

  }

  /**
   * Refits the view to show all frames.
   */
  public
  void refresh() {

    showFrame( -1 );

  }

  // Handle OnGestureListener

  @Override
  public
  boolean onDown( MotionEvent e ) {

    touching = true;
    // If the finger is still down after 500 ms, the frame outlines are shown; ACTION_UP or
    // ACTION_CANCEL in onTouch() clears touching.
    postDelayed(
        new Runnable() {
          @Override
          public void run() {
            longPressed = touching;
            invalidate();
          }
        },
        500
    );
    // Returning false does not stop scroll or tap detection.
    return false;

  }  // onDown()

  // Maintains the dimensions of view cells and draws any shapes
  @Override
  protected
  void onDraw( Canvas canvas ) {

    float maxX = getWidth();
    float maxY = getHeight();
    // Handles and the fitted frame are rebuilt only when the view size changes, including the
    // first draw, when pxl sizes are 0.
    if ( pxlWidth != maxX || pxlHeight != maxY ) {

      // Size change: Must re-establish control and bounds rectangles.
      DisplayMetrics dm    = getResources().getDisplayMetrics();
      float messageHeight  = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 40, dm );
      float handleSize     = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 60, dm );
      corner[ 0 ].configure( 0, 1, 1, handleSize, messageHeight );                 // Show-all button: top left
      corner[ 1 ].configure( 1, maxX - handleSize, 1, handleSize, messageHeight );  // Zoom in button: top right
      corner[ 2 ].configure( 2, maxX - handleSize, maxY - messageHeight, // Zoom out button: bottom right
                         handleSize, messageHeight );
      corner[ 3 ].configure( 3, 1, maxY - messageHeight, handleSize, messageHeight );  // Frame button: bottom left
      showFrame( currFrame );
      pxlWidth = maxX;
      pxlHeight = maxY;

    }

    canvas.drawColor( Shape.colorAccent );
    // Offsets that map world to screen: screen x = world x·scale + xMid and screen y = yMid −
    // world y·scale.
    float yMid  = ( maxY + ( worldTop + worldBottom ) * scale ) * 0.5f;
    float xMid = -worldLeft * scale;
    // Iterate backwards so layer 0 is drawn last and is on top.
    for ( int ii = rgbLayers.size(); --ii >= 0; ) {
      for ( Shape sym : rgbLayers.get( ii ) ) {
        sym.draw( canvas, xMid, yMid, scale );
      }
    }

    // scaleDetector is non-null only when gestures are enabled, so handles appear only then.
    if ( scaleDetector != null ) {
      Paint scratch = new Paint();
      // More than two layers means at least two frames plus the sheet.
      boolean multiFrame = rgbLayers.size() > 2;
      for ( Handle b : corner ) {
        b.draw( canvas, scratch, multiFrame ? currFrame : -1 );
      }
      if ( multiFrame && longPressed ) {
        float centerX = getWorldX( maxX * 0.5f );
        for ( int ii = 1, limit = rgbLayers.size(); ii < limit; ++ii ) {
          Bounds bounds = rgbBounds.get( ii );
          // Outline only the frame that spans the view's horizontal centre.
          if ( bounds.minX < centerX && centerX < bounds.maxX ) {
            scratch.setStyle( Paint.Style.STROKE );
            scratch.setStrokeWidth( 1 );
            canvas.drawRect( bounds.minX * scale + xMid, yMid - bounds.maxY * scale,
                             bounds.maxX * scale + xMid, yMid - bounds.minY * scale, scratch );
          }
        }
      }
    }

  } // onDraw()

  // Handle OnGestureListener

  @Override
  public
  boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) { return false; }

  // Handle OnGestureListener

  @Override
  public
  void onLongPress( MotionEvent e ) {}

  @Override
  protected
  void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

    DisplayMetrics dm = getResources().getDisplayMetrics();
    int width  = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 100, dm );
    int height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 50, dm );
    switch ( MeasureSpec.getMode( widthMeasureSpec ) ) {
      case MeasureSpec.EXACTLY:
        // Parent has told us how big to be. So be it.
        width = MeasureSpec.getSize( widthMeasureSpec );
        break;
      case MeasureSpec.AT_MOST:
        // Child can be as big as specified, but no bigger
        width = Math.min( width, MeasureSpec.getSize( widthMeasureSpec ) );
        break;
      case MeasureSpec.UNSPECIFIED:
        // No constraint: keep the default size.
        break;
    }
    switch ( MeasureSpec.getMode( heightMeasureSpec ) ) {
      case MeasureSpec.EXACTLY:
        // Parent has told us how big to be. So be it.
        height = MeasureSpec.getSize( heightMeasureSpec );
        break;
      case MeasureSpec.AT_MOST:
        // Child can be as big as specified, but no bigger
        height = Math.min( height, MeasureSpec.getSize( heightMeasureSpec ) );
        break;
      case MeasureSpec.UNSPECIFIED:
        // No constraint: keep the default size.
        break;
    }

    setMeasuredDimension( width, height );

  } // onMeasure()

  // Handle OnScaleGestureListener
  @Override
  public
  boolean onScale( ScaleGestureDetector detector ) {

    zoomBy( detector.getScaleFactor(), detector );
    return true;

  } // onScale()

  // Handle OnScaleGestureListener

  @Override
  public
  boolean onScaleBegin( ScaleGestureDetector detector ) { return true; }

  // Handle OnScaleGestureListener

  @Override
  public
  void onScaleEnd( ScaleGestureDetector detector ) {}

  // Handle OnGestureListener: Move graphics to new location.

  @Override
  public
  boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {

    float span = worldRight - worldLeft;
    worldLeft += distanceX / scale;
    worldRight = worldLeft + span;
    if ( worldLeft > maxWindowRight ) {
      worldLeft = maxWindowRight;
      worldRight = worldLeft + span;
    }
    if ( worldRight < minWindowLeft ) {
      worldRight = minWindowLeft;
      worldLeft = minWindowLeft - span;
    }
    span               = worldTop - worldBottom;
    worldBottom += -distanceY / scale;
    worldTop = worldBottom + span;
    if ( worldBottom > maxWindowTop ) {
      worldBottom = maxWindowTop;
      worldTop = worldBottom + span;
    }
    if ( worldTop < minWindowBottom ) {
      worldTop = minWindowBottom;
      worldBottom   = minWindowBottom - span;
    }
    invalidate();
    return true;

  } // onScroll()

  // Handle OnGestureListener

  @Override
  public
  void onShowPress( MotionEvent e ) {}

  // Handle OnGestureListener

  @Override
  public
  boolean onSingleTapUp( MotionEvent e ) {

    // Screen touched: If on control button do action, else if on schematic select an element.

    float x1 = e.getX();
    float y1 = e.getY();
    for ( Handle b : corner ) {
      if ( b.hitTest( x1, y1 ) != null ) {
        switch ( b.kind ) {
          case 0:         // Show all frames
            showFrame( -1 );
            if ( listener != null ) {
              listener.onRemove( -1 );
            }
            return true;
          case 1:         // Zoom in 25%
          case 2:         // Zoom out 20%
            // 25 * 0.05f is 1.25, so the two zoom buttons are inverse steps.
            zoomBy(  ( b.kind == 1 ) ? 25 * 0.05f : 1 / 1.25f, null );
            return true;
          case 3:         // Jump to the frame nearest the view center
            // Assign currFrame so later frame-button labels and showFrame() use the chosen frame.
            fitFrame( rgbBounds.get( currFrame = nearestOf( getWorldX( getWidth() * 0.5f ),
                                                            getWorldY( getHeight() * 0.5f ) ) ) );
            if ( listener != null ) {
              listener.onRemove( currFrame );
            }
            return true;
        }

      }
    }

    if ( listener != null ) {

      // Find the shape closest to the tap point.
      int nLayers = rgbLayers.size();
      int layer = 0;
      int bestLayer = 0;
      float   bestDist  = 2.1474836E9f;
      float   atX       = getWorldX( x1 );
      float   atY       = getWorldY( y1 );
      Shape bestSym = null;
      while ( layer < nLayers ) {
        for ( Shape sym : rgbLayers.get( layer ) ) {
          // A null copy means the shape is not a tap candidate.
          Shape modified = sym.offsetCopy( atX, atY );
          if ( modified != null ) {
            float currDist = modified.hitDistance( atX, atY );
            if ( currDist < bestDist ) {
              bestSym = modified;
              bestDist = currDist;
              bestLayer = layer;
            }
          }
        }
        ++layer;
      }
      if ( bestSym != null ) {
        listener.onEntry( bestLayer, bestSym );
      }

    }

    return true;

  } // onSingleTap()

  @Override
  public
  boolean onTouch( View v, MotionEvent event ) {

    // Both detectors are non-null here, because this listener is registered only when gestures are
    // enabled.
    gestureDetector.onTouchEvent( event );
    scaleDetector.onTouchEvent( event );
    if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
      touching = false;
      longPressed = false;
      invalidate();           // Clears the long-press frame highlight
    }
    // Consume every event so the detectors see the whole gesture.
    return true;

  } // onTouch()

  /**
   * Sets up schematic view with a schematic and its associated region bounding rectangle.
   *
   * @param shapes Line drawings that defines schematic.
   */
  public
  void setSchematic( ArrayList<Shape> shapes ) {

    clearLayers();
    rgbLayers.add( shapes );
    Bounds window = rgbBounds.get( 0 );
    for ( Shape sym : shapes ) {
      sym.paintWith( window );
    }
    rgbBounds.add( window );
    showFrame( -1 );

  } // setSchematic()

  /**
   * Changes existing schematic.
   */
  public
  void setSheet( ArrayList<Shape> shapes ) {

    // Bounds here only grow; shapes removed from the sheet do not shrink them, and no refit
    // happens.
    Bounds window = rgbBounds.get( 0 );
    if ( rgbLayers.isEmpty() ) {
      rgbLayers.add( shapes );
    }
    else {
      rgbLayers.set( 0, shapes );
    }
    for ( Shape sym : shapes ) {
      sym.paintWith( window );
    }

  } // setSheet()

  /**
   * Given a point in world coordinates, returns the index of the frame bounding rectangle
   * whose center is closest to the point, or 0 if there is none.
   */
  private
  int nearestOf( float x, float y ) {

    int retval = 0;
    float min  = 2.1474836E9f;
    for ( int test = 1, limit = rgbBounds.size(); test < limit; ++test ) {   // 1-based skips overall boundary
      Bounds win = rgbBounds.get( test );
      float xx    = x - win.centerX();
      float yy    = y - win.centerY();
      float dd    = xx * xx + yy * yy;
      // Stop early once distance increases, which assumes frame centres are ordered left to right.
      if ( dd > min ) {
        break;            // Frames lie left to right, so distances only grow from here
      }
      if ( dd < min ) {
        min = dd;
        retval = test;    // Point is closest to this rectangle so far
      }
    }
    return retval;

  } // nearestOf()

  /**
   * Multiplies the magnification by a factor, keeping the focal point (or the view center) in place.
   *
   * @param factor    Magnification multiplier.
   * @param detector Reference to ScaleGestureDetector instance or null if using magnify buttons.
   */
  private
  void zoomBy( float factor, ScaleGestureDetector detector ) {

    float minimum          = 0.12f;
    // Magnification is clamped to the range 0.12 to 5 screen pixels per world unit.
    float zoomTo = Math.min( Math.max( factor * scale, minimum ), 5.0f );
    float maxX       = getWidth();
    float maxY       = getHeight();
    float focalY;
    float focalX;
    if ( detector != null && detector.isInProgress() ) {
      focalX = detector.getFocusX();
      focalY = detector.getFocusY();
    }
    else {
      focalX = maxX * 0.5f;
      focalY = maxY * 0.5f;
    }
    float focusX   = getWorldX( focalX ); // X value of focus within region
    float focusY   = getWorldY( focalY ); // Y value of focus within region
    // Recompute the window so the world point under the focus stays at the same screen pixel after
    // scaling.
    worldLeft = focusX - focalX / zoomTo;
    worldRight = focusX + ( maxX - focalX ) / zoomTo;
    worldBottom = focusY - ( maxY - focalY ) / zoomTo;
    worldTop = focusY + focalY / zoomTo;
    scale = zoomTo;
    invalidate();

  } // zoomBy()

} // SchematicView
