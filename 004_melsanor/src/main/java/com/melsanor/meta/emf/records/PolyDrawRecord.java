/*
 * Reads a PolyDraw record into a path: the bounding rectangle, a point count, that many 32-bit
 * points, then one type byte per point. appendPath walks the points and type bytes together,
 * turning each into a move, line, curve or close on the target path. The target is the context's
 * path bracket when one is open, so the segments join that shared path; otherwise the record's own
 * scratch path is reset and filled. The bounds, polygon and path objects all come from the
 * ScratchBuffers passed to the constructor.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

/**
 * Draws a series of line segments and optional Bezier curves. 
 *  
 */
public class PolyDrawRecord extends BoundsRecordBase
{
    /**
     * Type bits for each point; MOVE_FLAG equals LINE_FLAG | CURVE_FLAG, so it has to be tested by
     * equality before the single-bit tests.
     */
    private static final byte CLOSE_FLAG = 1;
    private static final byte LINE_FLAG = 2;
    private static final byte CURVE_FLAG = 4;
    private static final byte MOVE_FLAG = 6;

    private PAN_Rectangle bounds;
    protected PAN_CtlPolygon polygon;
    /**
     * Reused from one read to the next and only grown, so it may be longer than the current point
     * count.
     */
    protected byte flags[];
    private CGeneralPath path;

    /**
     * Creates a new instance of this record type.
     */
    public PolyDrawRecord( ScratchBuffers scratch )
    {
        bounds = scratch.getBounds();
        polygon = scratch.getPolygon();
        path = scratch.getPath();
        return;
    }

    /**
     * Gets the enclosing bounding rectangle containing the drawn 
     *         line segments.
     */
    public final PAN_Rectangle getBounds()
    {
        return bounds;
    }

    /**
     * Gets the record's own path. Sequential <i>Bezier control points</i> 
     * are combined into the appropriate segments. When the read context 
     * supplies a path, the segments are appended there instead.
     * 
     * @return the path.
     */
    public final CGeneralPath getPath()
    {
        return path;
    }

    @Override
    public void read( DataInput in, EmfReadContext context )throws IOException
    {
        readRectangle( in, bounds );
        int count = in.readInt();
        // A negative count is rejected before it can size the flags array or the polygon.
        if ( count < 0 )
        {
            throw new IOException( "Invalid point count: " + count );
        }
        CGeneralPath globalPath = context.getPathBracket();
        CGeneralPath segments;

        // An open bracket keeps the segments already appended to it, while the record's own path
        // is reset so each read starts empty.
        if ( globalPath != null )
        {
            segments = globalPath;
        }
        else
        {
            segments = getPath();
            segments.reset();
        }
        //The polygon points are 32-bit fields (x,y)
        readIntPolygon( in, count, polygon, null );

        byte typeInfo[] = flags;

        // Reallocate only when the buffer is too small; readFully then fills exactly count bytes
        // and leaves any extra slots alone.
        if ( ( typeInfo == null ) || ( typeInfo.length < count ) )
        {
            typeInfo = new byte[count];
            flags = typeInfo;
        }
        in.readFully( typeInfo, 0, count );
        appendPath( segments, count, polygon, typeInfo );
        return;
    }

    protected final void appendPath( CGeneralPath target, int count,
            PAN_CtlPolygon points, byte typeInfo[] )
    {
        PAN_CtlPoint pts[] = points.points;

        for ( int src = 0; src < count; ++src )
        {
            byte flag = typeInfo[src];
            PAN_CtlPoint end = pts[src];

            // Exact match first: a value of 6 also has LINE_FLAG set and would otherwise be drawn
            // as a line.
            if ( flag == MOVE_FLAG )
            {
                target.moveTo( end.x, end.y );
            }
            else if ( ( flag & LINE_FLAG ) != 0 )
            {
                target.lineTo( end.x, end.y );
            }
            else if ( ( flag & CURVE_FLAG ) != 0 )
            {
                // A curve uses this point and the next two as its three points; src += 2 plus the
                // loop step moves past all three, so src 1 goes on to 4.
                PAN_CtlPoint lap1 = pts[src + 1];
                PAN_CtlPoint lap2 = pts[src + 2];
                target.curveTo( end.x, end.y, lap1.x, lap1.y, lap2.x, lap2.y );
                src += 2;
            }

            // Close is a separate bit checked after the segment, so flag 3 (line plus close) gives
            // lineTo followed by closePath.
            if ( ( flag & CLOSE_FLAG ) != 0 )
            {
                target.closePath();
            }
        }
        return;
    }

    @Override
    public void accept( EmfRecordVisitor visitor )throws InterruptedException
    {
        visitor.visit( this );
        return;
    }

    @Override
    public PAN_Rectangle computeBounds( PAN_Rectangle rect )
    {
        // Copies the rectangle read from the record into the caller's rect, rather than measuring
        // the path.
        rect.setRectangle( bounds );
        return rect;
    }

    @Override
    public String toString()
    {
        return "EMF PolyDraw: " + path;
    }
}
