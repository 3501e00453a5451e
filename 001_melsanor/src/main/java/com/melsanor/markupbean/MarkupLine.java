package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

/**
 * This class handles line entities.
 * PAN-Markup Specific, derived from MarkupPolyline.
 */
class MarkupLine
    extends MarkupPolyline 
{

    /**
     * Constructor.
     */
    public MarkupLine() 
    {
        // A line finishes by itself once it is drawn.
        autoFinish = true;
    }

    /**
     * Copy constructor.
     *
     * @param m The PAN-Markup entity copied.
     */
    public MarkupLine( MarkupLine m ) 
    {
        super( m );
        autoFinish = true;
    }

    /**
     * Constructor with given start and end points
     *
     * @param spec  line specs
     * @param start start point
     * @param end   end point
     */
    public MarkupLine( MarkupEntitySpec spec, PAN_CtlPoint start, PAN_CtlPoint end )
    {
        super( spec );

        polygon.addPoint( start );
        polygon.addPoint( end );

        autoFinish = true;
    }

    public MarkupEntityImpl copyEntity()
    {
        return new MarkupLine( this );
    }

    /**
     * Returns the line type flag.
     *
     * @return The type of line defined by this entity.
     */
    public int getEntityType() 
    {
        // Line entity type.
        return 2;
    }

    /**
     * Loads the entity data from the input stream.
     *
     * @param stream the input stream.
     * @exception IOException if problems arise.
     */
    public void read( ConvertedInputStream stream )
        throws IOException
    {
        // Read in the startpoint and endpoint
        // of the line which directly follow the entity.
        PAN_CtlPoint start = stream.readPoint();
        // The start point is read before the end point. The points are appended to the existing
        // polygon, so this expects an empty polygon.
        PAN_CtlPoint end   = stream.readPoint();
        polygon.addPoint( start );
        polygon.addPoint( end );
    }
        
    /**
     * Writes the entire entity data to the output stream.
     *
     * @param stream The output stream.
     * @exception IOException if problems arise.
     */
    public void write( ConvertedOutputStream stream )
        throws IOException
    {
        // Write the startpoint and the endpoint
        // which directly follows the entity.
        if( polygon.npoints > 0 ) {
            stream.writePoint( polygon.points[0] );
        }
        else {
            // With fewer than two points, the origin is written in place of each missing point, so
            // the record is always two points long.
            stream.writePoint( new PAN_CtlPoint( 0.0, 0.0 ) );
        }
        if( polygon.npoints > 1 ) {
            stream.writePoint( polygon.points[1] );
        }
        else {
            stream.writePoint( new PAN_CtlPoint( 0.0, 0.0 ) );
        }
    }

    /**
     * Returns this entity's full set of current specifications.
     *
     * @returns The full set of entity specifications.
     */
    public MarkupEntitySpec getFullEntitySpec() 
    {
        // Assumes the polygon has at least two points.
        return new LineSpec( getEntitySpec(), polygon.getPoint(0), polygon.getPoint(1) );
    }
}
