package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;

/**
 * Encapsulates <code>PAN_CtlPolygon</code> as a UDE.
 *
 */
public class PolygonDesigner
    implements UDEDesigner
{

    private PAN_CtlPolygon polygon = null;

    private boolean filled = false;

    private Color fillColor = null;

    private MarkupBean bean = null;

    /**
     * Creates a new PolygonDesigner object.
     */
    public PolygonDesigner()
    {
        polygon = new PAN_CtlPolygon();
    }


    /**
     * Creates a new PolygonDesigner object.
     */
    public PolygonDesigner( PolygonDesigner source )
    {
        //deep copy of polygon.
        polygon = new PAN_CtlPolygon( source.polygon );
        filled = source.filled;

        if( source.fillColor != null ) {
            // Copies the colour by its RGB value instead of sharing the source's instance.
            fillColor = new Color( source.fillColor.getRGB() );
        }
    }


    /**
     * Creates a new PolygonDesigner object.
     */
    public PolygonDesigner( PAN_CtlPolygon p )
    {
        //deep copy of polygon.
        polygon = new PAN_CtlPolygon( p );
    }


    /**
     * Returns true if the polygon is filled.
     */
    private boolean isFilled()
    {
        return filled;
    }


    /**
     * Returns the fill color.
     */
    private Color getFillColor()
    {
        return fillColor;
    }


    /**
     * Returns the name of Designer
     */
    public String getName()
    {
        return "Polygon";
    }


    /**
     * Returns true if the MB should send mouse move events
     */
    public boolean handlesMove()
    {
        return false;
    }


    /**
     * Returns true if the mb should edit on mouse click
     */
    public boolean handlesEdit()
    {
        return false;
    }


    /**
     * Sets graphic attributes of this Designer
     */
    public void setGraphicAttributes( MarkupGraphicSpec gs )
    {
        filled = gs.isFilled();
        fillColor = gs.getFillColor();
    }


    /**
     * Sets the spec from which to initialize the designer
     */
    public void setEntitySpec( MarkupEntitySpec ms )
    {
        // ms is dereferenced here, before the null test below, so a null spec throws at this line.
        bean = ms.getMarkupBean();
        setGraphicAttributes( ms );

        if( ms != null ) {

            if( ms instanceof UDEPolygonSpec ) {
                // Shares the spec's polygon instance without copying it, so later edits to either
                // one affect both.
                polygon = ( ( UDEPolygonSpec ) ms ).m_polygon;
            }
        }
    }


    /**
     * Returns a spec for the designer
     */
    public UDESpec getUDESpec()
    {
        UDEPolygonSpec spec = new UDEPolygonSpec( bean );
        // Hands the spec a copy, so changes to the spec do not reach this designer's polygon.
        spec.setPoints( new PAN_CtlPolygon( polygon ) );
        spec.setFilled( filled );
        spec.setFillColor( fillColor );

        return spec;
    }


    /**
     * Called when the designer creates a new entity use in this method the
     * MarkupBean to initialize yourself. The MB will use this method to create a
     * new entity. Call this only once for creating new entities.
     */
    public void initEntity( MarkupEntitySpec entitySpec )
    {

        if( entitySpec == null ) {
            return;
        }

        setEntitySpec( entitySpec );
        // Replaces the polygon taken from the spec with an empty one; both listeners below are
        // given this same instance and fill it in.
        polygon = new PAN_CtlPolygon();
        filled = entitySpec.isFilled();
        fillColor = entitySpec.getFillColor();

        CGraphics2D g = GraphicUtil.getCreationGraphics( entitySpec );

        // The returned layer is not used.
        entitySpec.getMarkupLayer();

        PolygonPreviewListener polygonPreviewListener = new PolygonPreviewListener( entitySpec.
                                                                                   getMarkupBean(),
                                                                                   polygon,
                                                                                   g );
        PolygonCreationListener polygonCreationListener = new PolygonCreationListener( entitySpec.
                                                                                      getMarkupBean(),
                                                                                      polygon,
                                                                                      g );
        // The creation and preview listeners share one polygon, so points the preview moves are
        // the ones creation later fixes.
        entitySpec.getMarkupBean().registerCapturedListeners( polygonCreationListener,
                                                              polygonPreviewListener,
                                                              null );
    }


    /**
     * Deletes the entity
     */
    public void deleteEntity()
    {
        polygon = null;
    }


    /**
     * Tells the world you are xorable
     */
    public boolean isXorable()
    {
        return true;
    }


    /**
     * Draws the object provided
     */
    public void draw( MarkupBean mb,
                      CGraphics2D g )
    {

        if( polygon != null ) {
            // Drawing works on a copy, so the renderer cannot alter the stored points.
            PAN_CtlPolygon poly = new PAN_CtlPolygon( polygon );

            if( isFilled() ) {
                Color c = g.getColor();
                g.setColor( getFillColor() );
                g.fill( poly );
                // Restores the caller's colour so the outline and later drawing are not painted in
                // the fill colour.
                g.setColor( c );
            }

            g.draw( poly );
        }
    }


    /**
     * Returns true if the designer is reached by the bounding box
     */
    public boolean isReached( PAN_CtlRange rect )
    {

        if( polygon != null ) {
            return polygon.intersects( new PAN_Rectangle( rect ) );
        }

        return false;
    }


    /**
     * Returns true if the designer is 'hit' by the device point
     */
    public boolean isHit( PAN_CtlPoint p )
    {

        if( polygon != null ) {
            return polygon.contains( p );
        }

        return false;
    }


    /**
     * Returns false since a polygon can't always be resized using a rectangle.
     */
    public boolean hasRectangularShape()
    {
        return false;
    }


    /**
     * Returns false since a polygon cannot always be resized using a square.
     */
    public boolean hasSquareShape()
    {
        return false;
    }


    /**
     * Returns the bounding rect
     */
    public PAN_CtlRange getBoundingRect()
    {

        if( polygon != null ) {
            // Clears the cached bounds so getBounds recomputes them from the current points.
            polygon.bounds = null;

            return new PAN_CtlRange( polygon.getBounds() );
        }

        return null;
    }


    /**
     * Resizes the object to the supplied rectangle. Called if rectResize is true.
     */
    public void setBoundingRect( PAN_CtlRange rect )
    {

        PAN_CtlRange r = getBoundingRect();

        if( ( r == null ) || ( rect == null ) ) {
            return;
        }

        if( r.isEmpty() ) {
            return;
        }

        if( polygon == null ) {
            return;
        }

        PAN_CtlPoint p = new PAN_CtlPoint();

        double w = rect.getWidth();
        double h = rect.getHeight();

        if( w == 0 ) {
            // A zero target width or height is treated as 1, so the polygon is not collapsed to a
            // line.
            w = 1;
        }

        if( h == 0 ) {
            h = 1;
        }

        // Scale factors per axis; for example, a bounds 10 wide resized to 20 gives p.x = 2.
        p.x = w / r.getWidth();
        p.y = h / r.getHeight();

        for( int i = 0; i < polygon.npoints; i++ ) {

            double x = polygon.points[ i ].x;
            double y = polygon.points[ i ].y;

            x -= r.getMinX();
            y -= r.getMinY();

            // Moves each point relative to the old minimum corner, scales it, then moves it to the
            // new corner.
            polygon.points[ i ].x = ( x * p.x ) + rect.getMinX();
            polygon.points[ i ].y = ( y * p.y ) + rect.getMinY();

            polygon.bounds = null;
        }

    }


    /**
     * Returns the control points for the object
     */
    public PAN_CtlPolygon getControlPoints()
    {
        return new PAN_CtlPolygon( polygon );
    }


    /**
     * Sets the control points for the designer
     */
    public void setControlPoints( PAN_CtlPolygon p )
    {
        polygon = new PAN_CtlPolygon( p );
    }


    /**
     * Creates a deep copy of the entity
     */
    public UDEDesigner copyEntity()
    {
        return new PolygonDesigner( this );
    }


    /**
     * Nothing. Called when the user clicks on the canvas if registerRightButton is
     * set
     */
    public boolean fire()
    {
        return false;
    }


    /**
     * Nothing. Called when the user clicks on an object.
     */
    public boolean edit()
    {
        return false;
    }


    // Streaming Methods

    /**
     * Reads the vertex count followed by the vertices into the polygon.
     *
     * @throws IOException if the stream cannot be read
     */
    public void read( ConvertedInputStream s )
        throws IOException
    {

        // The count is a signed short, so a negative count reads no points and more than 32767
        // points cannot round-trip through write.
        short vertexCount = s.readShort();
        // Resets the count, so the points read replace the existing vertices instead of adding to
        // them.
        polygon.npoints = 0;

        int counter = 0;

        for( int i = 0; i < vertexCount; i++ ) {

            PAN_CtlPoint pt = s.readPoint();
            polygon.addPoint( pt );

        }

    }


    /**
     * Writes the vertex count followed by the vertices of the polygon.
     *
     * @throws IOException if the stream cannot be written
     */
    public void write( ConvertedOutputStream s )
        throws IOException
    {
        // The int count is narrowed to a short to match what read expects.
        s.writeShort( polygon.npoints );

        for( int i = 0; i < polygon.npoints; i++ ) {
            s.writePoint( polygon.points[ i ] );
        }
    }


    /**
     * Returns false if the polygon is NULL.
     */
    public boolean isValid()
    {
        return ( polygon != null ) && ( polygon.isValid() );
    }


    /**
     * Mouse listener for creating the polygon.
     *
     */
    private class PolygonCreationListener
        extends MouseAdapter
    {

        private MarkupBean bean = null;

        private PAN_CtlPolygon polygon = null;

        private CGraphics2D graphics = null;


        /**
         * Creates a new PolygonCreationListener object.
         */
        public PolygonCreationListener( MarkupBean mb,
                                        PAN_CtlPolygon p,
                                        CGraphics2D g )
        {
            bean = mb;
            polygon = p;
            graphics = g;
        }


        /**
         * Mouse listener method for <code>MouseEvent</code>'s.  Adds a point to the
         * polygon for each left click and finishes the polygon on a right click.
         */
        @Override
        public void mouseReleased( MouseEvent mouseEvent )
        {

            if( mouseEvent.isConsumed() ) {
                return;
            }

            PAN_CtlPoint point = new PAN_CtlPoint( mouseEvent.getPoint() );
            bean.deviceToWorld( point );

            if( Util.isRightButtonPressed( mouseEvent ) ) {

                // The last point is the one that follows the cursor, so it is replaced by the
                // click point rather than added.
                if( polygon.npoints > 2 ) {
                    polygon.points[ ( polygon.npoints - 1 ) ] = point;
                    bean.entityCreationSucceeded();
                } else {

                    if( polygon.npoints > 1 ) {
                        // Draws the polyline again over the XOR preview to erase it before the
                        // creation is aborted.
                        graphics.drawPolyline( polygon, null, false, false );
                    }

                    bean.entityCreationAborted();
                }
            } else if( Util.isLeftButtonPressed( mouseEvent ) ) {

                if( polygon.npoints > 0 ) {
                    polygon.points[ ( polygon.npoints - 1 ) ] = point;
                } else {
                    // The first click adds its point twice, giving a fixed vertex plus one that
                    // follows the cursor.
                    polygon.addPoint( point );
                }

                // Appends a new trailing point for the preview to move.
                polygon.addPoint( point );

            }
        }
    }


    /**
     * Mouse Motion listener that previews the polygon while it is being created.
     *
     */
    private class PolygonPreviewListener
        extends MouseMotionAdapter
    {

        private PAN_CtlPolygon polygon = null;

        private CGraphics2D graphics = null;

        private MarkupBean bean = null;


        /**
         * Creates a new PolygonPreviewListener object.
         */
        public PolygonPreviewListener( MarkupBean mb,
                                       PAN_CtlPolygon p,
                                       CGraphics2D g )
        {
            bean = mb;
            polygon = p;
            graphics = g;
        }


        /**
         * Draws a preview of the last segment of the polygon while the user moves
         * the mouse around the screen.
         */
        public void drawPreviewSegment( java.awt.event.MouseEvent mouseEvent )
        {

            if( polygon.npoints > 1 ) {

                final PAN_CtlPoint p1 = polygon.points[ ( polygon.npoints - 2 ) ];
                final PAN_CtlPoint p2 = polygon.points[ ( polygon.npoints - 1 ) ];
                final PAN_CtlPoint p3 = new PAN_CtlPoint( mouseEvent.getX(),
                                                          mouseEvent.getY() );
                bean.deviceToWorld( p3 );

                // With XOR graphics, drawing the old segments a second time erases them before the
                // new segments to the cursor are drawn.
                graphics.drawLine( p1, p2 );
                graphics.drawLine( p1, p3 );

                if( polygon.npoints > 2 ) {
                    final PAN_CtlPoint p = polygon.points[ 0 ];
                    graphics.drawLine( p, p3 );

                    // With three points where the last two are equal, the closing edge to p2 was
                    // not drawn before, so it is not erased now.
                    if( ( polygon.npoints != 3 ) || ( !p1.equals( p2 ) ) ) {
                        graphics.drawLine( p, p2 );
                    }
                }

                // The trailing vertex follows the cursor, and the next move erases the lines drawn
                // from it here.
                polygon.points[ ( polygon.npoints - 1 ) ] = p3;
            }

        }


        /**
         * Previews the polygon while the mouse is moved.
         */
        @Override
        public void mouseMoved( java.awt.event.MouseEvent mouseEvent )
        {

            if( mouseEvent.isConsumed() ) {
                return;
            }

            drawPreviewSegment( mouseEvent );
        }


        /**
         * Previews the polygon while the mouse is dragged.
         */
        @Override
        public void mouseDragged( java.awt.event.MouseEvent mouseEvent )
        {

            if( mouseEvent.isConsumed() ) {
                return;
            }

            drawPreviewSegment( mouseEvent );
        }
    }

}
