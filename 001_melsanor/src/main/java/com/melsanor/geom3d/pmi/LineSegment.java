package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**

<p>This class represents a geometric primitive with two control points.

 */
public class LineSegment extends Primitive
{
    /** The control points defining the beginning and end of this line segment. */
    private PAN_CtlPoint[] points = new PAN_CtlPoint[2];

    /**
     * Constructs a line segment whose two control points are null.
     */
    public LineSegment()
    {

    }

    /**
     * This constructor allows the user to pass
     * an existing LineSegment as an argument
     * and make a copy of the argument that shares its control points.
     * @param line  The LineSegment to construct a copy of.
     */
    public LineSegment(LineSegment line)
    {
        super(line);

        // The copy shares the same point objects as the source, so changing a point through one
        // segment changes it in the other.
        points[0] = line.getPoints()[0];
        points[1] = line.getPoints()[1];
    }

    /**
     * Returns a copy of this LineSegment.
     *
     * @return    a copy of this LineSegment
     */
    public Primitive copy()
    {
        return new LineSegment(this);
    }

    /**
     * Return the point count for a line segment.  A line segment
     * has 2 control points.
     * @return The point count for a <CODE>LineSegment</CODE> (always 2).
     */
    public int getPointCount()
    {
        // The array is created with length 2 in its declaration, so this returns 2.
        if (points != null)
        {
            return points.length;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Returns the degree for this <CODE>LineSegment</CODE>. This will always be 1.
     * @return The degree for a <CODE>LineSegment</CODE> (always 1).
     */
    public int getDegree()
    {
        return 1;
    }

    /**
     * Returns the sequence of indices for this line segment,
     * which is always a single zero.
     * @return Start index
     *         <BR> (Currently 0)
     */
    public int[] getIndices()
    {
        // A single start index of 0: the segment is one span from the first control point.
        int[] returnList = new int[1];
        returnList[0] = 0;
        return returnList;
    }

    /**
     * Returns an array of control points present in the array
     * <CODE>points</CODE>.
     * @return An array of control points defining this line segment.
     *         <BR> (Currently 2 points)
     */
    public PAN_CtlPoint[] getPoints()
    {
        // The internal array is returned, not a copy, so callers writing into it change this
        // segment.
        return points;
    }

    /**
     * Returns the starting point of this <CODE>LineSegment</CODE>.
     * @param    result    the point in which to store the result
     * @return The starting point as a <CODE>PAN_CtlPoint</CODE>.
     */
    public PAN_CtlPoint getStartPoint(PAN_CtlPoint result)
    {
        result.setPoint(points[0]);
        return result;
    }

    /**
     * Returns the ending point of this <CODE>LineSegment</CODE>.
     * @param    result    the point in which to store the result
     * @return The end point as a <CODE>PAN_CtlPoint</CODE>.
     */
    public PAN_CtlPoint getEndPoint(PAN_CtlPoint result)
    {
        result.setPoint(points[1]);
        return result;
    }

    /**
     * Returns the midpoint of this <CODE>LineSegment</CODE>.
     * @param    result    the point in which to store the result
     * @return The midpoint as a <CODE>PAN_CtlPoint</CODE>.
     */
    public PAN_CtlPoint getMidPoint(PAN_CtlPoint result)
    {
        // Midpoint is (end + start) * 0.5; for example, start (0,0,0) and end (2,4,6) give
        // (1,2,3).
        result.setPoint(points[1]);
        result.translate(points[0]);
        result.scale(0.5);

        return result;
    }

    /**
     * Returns the direction of this <CODE>LineSegment</CODE>.
     * @param    result    the point in which to store the result
     * @return The direction as a <CODE>PAN_CtlPoint</CODE>.
     */
    public PAN_CtlPoint getDirection(PAN_CtlPoint result)
    {
        // Direction is end minus start, normalized; start (1,0,0) and end (3,0,0) give (1,0,0).
        result.setPoint(points[1]);
        result.offset(points[0]);

        // Normalizing a zero-length segment, where start equals end, has no defined direction.
        result.normalize();

        return result;
    }

    /**
     * Returns the unit direction of this <CODE>LineSegment</CODE>.
     * (same as <code>getDirection</code>)
     * @param    result    the point in which to store the result
     * @return The direction as a <CODE>PAN_CtlPoint</CODE>.
     */
    public PAN_CtlPoint getUnitDirection(PAN_CtlPoint result)
    {
        return getDirection(result);
    }

    /**
     * Returns the normal direction of this <CODE>LineSegment</CODE>.
     * (same as <code>getDirection</code>)
     * @param    result    the point in which to store the result
     * @return The direction as a <CODE>PAN_CtlPoint</CODE>.
     */
    public PAN_CtlPoint getNormalDirection(PAN_CtlPoint result)
    {
        return getDirection(result);
    }

    /**
     * Returns the length of this <CODE>LineSegment</CODE>.
     * @return The length of the <CODE>LineSegment</CODE>.
     */
    public double getLength()
    {
        // Throws if a point is still null, as after the no-argument constructor without a read.
        return points[0].distanceFrom(points[1]);
    }

    /**
     * Calls <code>visit</code> on the visitor, with itself as parameter.
     *
     * @param visitor the visitor to call
     * @see com.melsanor.geom3d.pmi.PrimitiveVisitor#visit(LineSegment)
     */
    public void accept(PrimitiveVisitor visitor)
    {
        // A null visitor is silently ignored here, unlike the other primitives in this package.
        if (visitor != null)
        {
            visitor.visit(this);
        }
    }

    /**
     * Line segments are never large.
     *
     * @return  false
     */
    public boolean isLarge()
    {
        return false;
    }

    /**
     * Reads the contents of this <CODE>LineSegment</CODE> from the stream.
     * @param    inStream    the stream to read from
     * @return true if the read was successful, false if it failed.
     * @exception IOException if read error from InputStream.
     */
    public boolean read(ConvertedInputStream inStream)
        throws IOException
    {
        // The base attributes precede the two points in the stream; on failure the points are left
        // as they were.
        if (!super.read(inStream))
        {
            return false;
        }

        // Start and end are read in this order; swapping them would reverse the segment and negate
        // its direction.
        points[0] = inStream.readPoint(points[0]);
        points[1] = inStream.readPoint(points[1]);

        return true;
    }

    /**
     * Returns the code corresponding to the type of this geometric primitive.
     * @return    constant value corresponding to the type of this geometric primitive.
     */
    public int getType()
    {
         return 1;
    }
}
