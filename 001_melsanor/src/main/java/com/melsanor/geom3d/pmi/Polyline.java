package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * The attribute definition for a polyline.
 *
 */
public class Polyline extends Primitive
{
    /**
     * Caps the first allocation so a large count from the stream cannot force one huge array
     * before any point is read; it is also the isLarge threshold.
     */
    private static final int MAX_POINT_COUNT = 20000;

    /** The number of control points describing this polyline. */
    private int pointCount = 0;

    /** The control points describing this polyline. */
    private PAN_CtlPoint[] points = null;

    /** Polyline offset. */
    private double offset = -1.0;

    /**
     * Polyline flags.
     */
    private int flags = 0;

    /**
     * Constructor.
     * Upon construction, all the attributes are set to zero or null (except the offset,
     * which is set to -1.0).
     */
    public Polyline()
    {
    }

    /**
     * Copy constructor to help with copying.
     * @param other the other Polyline instance.
     */
    public Polyline(Polyline other)
    {
        super(other);
        // The point array, count, offset and flags are copied; the points themselves are shared
        // with the source.
        this.points = resize(other.getPoints(), other.getPointCount());
        this.pointCount = other.getPointCount();
        this.offset = other.getOffset();
        this.flags = other.getFlags();
    }

    /**
     * Returns a copy of this PMI Polyline.
     *
     * @return    copy of this PMI Polyline
     */
    public Primitive copy()
    {
        return new Polyline(this);
    }

    /**
     * Returns the point count for this <CODE>Polyline</CODE>.
     * @return The point count.
     */
    public int getPointCount()
    {
        return pointCount;
    }

    /**
     * This method is not supported and will always return 0.
     * @return 0
     */
    public int getDegree()
    {
        return 0;
    }

    /**
     * This method is not supported and will always return a zero-length array
     * <CODE>Polyline</CODE> objects do not contain a sequence of knot indices.
     * @return an empty array
     */
    public int[] getIndices()
    {
        return new int[0];
    }

    /**
     * This method is not supported and will always return a length of zero.
     *
     * @return  0.0
     */
    public double getLength()
    {
        return 0.0;
    }

    /**
     * Returns an array of control points present in the array <CODE>points</CODE>.
     * @return An array of control points defining the <CODE>Polyline</CODE> object.
     */
    public PAN_CtlPoint[] getPoints()
    {
        return points;
    }

    /**
     * Returns the array of control points of this <CODE>Polyline</CODE>.
     * @return An array of control points defining the <CODE>Polyline</CODE> object.
     */
    public PAN_CtlPoint[] getControlPoints()
    {
        return points;
    }

    /**
     * Returns the first <CODE>PAN_CtlPoint</CODE> in the array <CODE>points</CODE>.
     * @param    result    ignored
     * @return    <CODE>PAN_CtlPoint</CODE> as defined above.
     */
    public PAN_CtlPoint getStartPoint(PAN_CtlPoint result)
    {
        // Throws when no points have been read, since points is still null.
        return points[0];
    }

    /**
     * Returns the last control point in the array <CODE>points</CODE>.
     * @param    result    ignored
     * @return    A <CODE>PAN_CtlPoint</CODE>.
     */
    public PAN_CtlPoint getEndPoint(PAN_CtlPoint result)
    {
        // With pointCount 0 this indexes -1 and throws.
        return points[pointCount-1];
    }

    /**
     * Returns the offset of this <CODE>Polyline</CODE>.
     * @return The offset.
     */
    public double getOffset()
    {
        return offset;
    }

    /**
     * Returns the flags associated with this <CODE>Polyline</CODE>.
     * @return The flags.
     */
    public int getFlags()
    {
        return flags;
    }

    /**
     * Reads the contents of a polyline from the stream.
     * @param    inStream    the stream to read from
     * @return    <CODE>true</CODE> if the read was successful, <CODE>false</CODE> if it failed.
     * @exception    IOException    if there is a read exception
     */
    public boolean read(ConvertedInputStream inStream)
        throws IOException
    {
        if (!super.read(inStream))
        {
            return false;
        }

        // Read the number of control points.
        int count = inStream.readInt();
        // A negative count is rejected before any allocation; points and pointCount keep their
        // earlier values.
        if (count < 0)
        {
            return false;
        }

        // Grow only when the existing array is too short, so re-reading into the same instance
        // reuses its points.
        if (points == null || points.length < count)
        {
            // Start at no more than MAX_POINT_COUNT; with an existing array, never shrink below
            // its length.
            int capacity = Math.min(count, MAX_POINT_COUNT);
            if (points != null)
            {
                capacity = Math.max(capacity, points.length);
            }
            points = resize(points, capacity);
        }
        // Read the control points
        for (int i = 0; i < count; i++)
        {
            // Past the capped capacity the array doubles, bounded by count; for count 50000 from
            // 20000, it grows to 40000 then 50000.
            if (i == points.length)
            {
                // The long cast keeps length * 2 from overflowing int before the minimum with
                // count.
                points = resize(points, (int) Math.min((long) points.length * 2, count));
            }
            // Existing point objects are filled in place; only null slots get new points.
            points[i] = readPoint(inStream, points[i]);
        }
        // Set only after all points are read; the array may be longer than pointCount, so callers
        // must use the count, not the array length.
        pointCount = count;

        // Offset and flags follow the points in the stream, so they must be read last.
        offset = inStream.readDouble();
        // The flags come from a single stream byte.
        flags = inStream.readByte();

        return true;
    }

    /**
     * Returns an array of the given length holding the points of the source array.
     *
     * @param    source    the array to copy from, may be null
     * @param    length    the length of the new array
     * @return    the new array
     */
    private static PAN_CtlPoint[] resize(PAN_CtlPoint[] source, int length)
    {
        PAN_CtlPoint[] result = new PAN_CtlPoint[length];
        if (source != null)
        {
            // Copies only the overlapping prefix, so a shorter target truncates and a longer one
            // leaves trailing nulls.
            System.arraycopy(source, 0, result, 0, Math.min(source.length, length));
        }
        return result;
    }

    /**
     * Helper method to read a single control point.
     * Caution, the input point may be null.
     *
     * @param    inStream    stream to read from
     * @param    aPoint        <CODE>PAN_CtlPoint</CODE> to store the resulting point or null if
     *                    a new <CODE>PAN_CtlPoint</CODE> should be created
     * @return    The resulting <CODE>PAN_CtlPoint</CODE>.
     */
    private PAN_CtlPoint readPoint(
        ConvertedInputStream    inStream,
        PAN_CtlPoint            aPoint)
        throws IOException
    {
        if (aPoint == null)
        {
            aPoint = new PAN_CtlPoint();
        }
        // Coordinates are three floats in x, y, z order.
        aPoint.x = inStream.readFloat();
        aPoint.y = inStream.readFloat();
        aPoint.z = inStream.readFloat();
        return aPoint;
    }

    /**
     * Calls <code>visit</code> on the visitor, with itself as parameter.
     *
     * @param    visitor    the visitor to call
     */
    public void accept(PrimitiveVisitor visitor)
    {
        visitor.visit(this);
    }

    /**
     * A polyline is large when it has more than MAX_POINT_COUNT points.
     *
     * @return  true if the number of control points > MAX_POINT_COUNT, else false
     */
    public boolean isLarge()
    {
        // Compared against pointCount, not the array length, which may be larger.
        return pointCount > MAX_POINT_COUNT;
    }

     /**
     * Returns the code corresponding to the type of this geometric primitive.
     * @return    constant value corresponding to the type of this geometric primitive.
     */
    public int getType()
    {
            return 12;
    }
}
