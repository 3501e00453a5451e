package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 *
 * This class represents a weighted point.
 *
 */

public class WeightedPoint extends Primitive
{

    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;

    /** A working buffer to store control points in.
     * Each time <code>getPoints()</code> is called, the
     * array is filled with the control point.
    */
    private PAN_CtlPoint[] pointBuffer;

    /** The control point defining this weighted point. */
    private PAN_CtlPoint point;

    /** The weight of this weighted point; -1.0 until read. */
    private double weight = -1.0;

    /**
     * The flags of the weighted point.
     */
    private int flags;

    /**
     * Constructor.
     * Upon construction, the weighted point is set to null, the
     * weight is -1.0 and all flags are reset.
     */
    public WeightedPoint()
    {
        point    = null;
        pointBuffer = null;
    }

    /**
     * Copy constructor to help with copying.
     *
     * @param    other    the WeightedPoint to copy
     */
    public WeightedPoint(WeightedPoint other)
    {
        super(other);
        // The point is copied, not shared; pointBuffer is left null and flags keep 0, so a copy
        // does not carry over the source flags.
        point = new PAN_CtlPoint(other.point);
        weight = other.weight;
    }

    /**
     * Returns a copy of this WeightedPoint.
     *
     * @return    a copy of this WeightedPoint
     */
    public Primitive copy()
    {
        return new WeightedPoint(this);
    }

    /**
     * Reads the contents of a weighted point from the stream.
     * <p>The format is:</p>
     * <pre>
     * <code>      PAN_CtlPoint    point     // control point defining weighted point
     *        double   weight    // weight
     *        byte  flags     // boolean bit flags
     * </code>
     * </pre>
     * @param    inStream    the stream to read from
     * @return    <CODE>true</CODE> if the read was successful, <CODE>false</CODE> if it failed.
     * @exception IOException    if read error from InputStream
     * @see com.melsanor.io.ConvertedInputStream
     */
    public boolean read(ConvertedInputStream inStream)
        throws IOException
    {
        // The base attributes precede the point; on failure the previous point, weight and flags
        // stay in place.
        if (!super.read(inStream))
        {
            return false;
        }

        // Reuses the existing point object when present; order is point, weight, flags as in the
        // format above.
        point = inStream.readPoint(point);
        weight = inStream.readDouble();
        flags  = inStream.readByte();

        return true;
    }

    /**
     * This method is not supported and will always return 0.
     * @return    0
     */
    public int getDegree()
    {
        return 0;
    }

    /**
     * Each <CODE>WeightedPoint</CODE> object contains only one point.
     * The point defines the location of the object in space.
     * @return 1
     */
    public int getPointCount()
    {
        return 1;
    }

    /**
     * Returns the code corresponding to the type of this geometric primitive.
     * @return    constant value corresponding to the type of this geometric primitive.
     */
    public int getType()
    {
        // Type code 6 identifies a WeightedPoint; it must stay distinct from the codes of the
        // other primitives.
        return 6;
    }

    /**
     * Returns a list of control points. For a <CODE>WeightedPoint</CODE>, this will always
     * be a list containing only one control point.
     * @return    List of control points (only one for <CODE>WeightedPoint</CODE>).
     */
    public PAN_CtlPoint[] getPoints()
    {
        // The one-element buffer is created lazily and reused, so every call returns the same
        // array and a caller keeping it sees later updates.
        if (pointBuffer == null) {
            pointBuffer = new PAN_CtlPoint[1];
        }
        // Refreshed on each call so the buffer always holds the current point, even after a read
        // replaced it.
        pointBuffer[0] = point;
        return pointBuffer;
    }

    /**
     * This method is not supported and will always return a zero-length array
     * WeightedPoint objects do not contain a sequence of knot indices.
     * @return    empty array
     */
    public int[] getIndices()
    {
        return (new int[0]);
    }

    /**
     * This method is not supported and will always return a length of zero.
     * @return  0.0
     */
    public double getLength()
    {
        return 0.0;
    }

    /**
     * Accept a call from a visitor.
     * @param    visitor    the visitor to call
     */
    public void accept(PrimitiveVisitor visitor)
    {
        visitor.visit(this);
    }

    /**
     * A WeightedPoint is never large.
     * @return    false
     */
    public boolean isLarge()
    {
        return false;
    }

    /**
     * Returns the control point defining this <CODE>WeightedPoint</CODE>
     * @return A <CODE>PAN_CtlPoint</CODE> defining this <CODE>WeightedPoint</CODE>.
     */
    public PAN_CtlPoint getPoint()
    {
        return point;
    }

    /**
     * Returns the weight for this <CODE>WeightedPoint</CODE>.
     * @return A <CODE>double</CODE> representing the weight of this <CODE>WeightedPoint</CODE>.
     */
    public double getWeight()
    {
        return weight;
    }

    /**
     * Returns the flags for this <CODE>WeightedPoint</CODE>.
     * @return An <CODE>int</CODE> representing the flags of this <CODE>WeightedPoint</CODE>.
     */
    public int getFlags()
    {
        return flags;
    }

    /**
     * For this geometric primitive in general, returns the start point.
     * <p>For this geometric primitive, this will always be the same value
     * as returned by <CODE>getPoint</CODE>.
     * @param    result    the point in which the result will be stored
     * @return A <CODE>PAN_CtlPoint</CODE> representing the begin point.
     */
    public PAN_CtlPoint getStartPoint(PAN_CtlPoint result)
    {
        // Returns null before any point is read, whatever result was passed.
        if (point == null)
        {
            return null;
        }
        else if (result == null)
        {
            // With no result holder a new point is returned, so the caller never receives the
            // internal point itself.
            return new PAN_CtlPoint(point);
        }
        else
        {
            // The internal point is copied into the caller's holder rather than handed out.
            result.setPoint(point);
            return result;
        }
    }

    /**
     * For this geometric primitive in general, returns the end point.
     * <p>For this geometric primitive, this will always be the same value
     * as returned by <CODE>getPoint</CODE>.
     * @param    result    the point in which the result will be stored
     * @return A <CODE>PAN_CtlPoint</CODE> representing the end point.
     */
    public PAN_CtlPoint getEndPoint(PAN_CtlPoint result)
    {
        // Same rules as getStartPoint: null without a point, a new copy without a holder.
        if (point == null)
        {
            return null;
        }
        else if (result == null)
        {
            return new PAN_CtlPoint(point);
        }
        else
        {
            result.setPoint(point);
            return result;
        }
    }

    /**
     * For this geometric primitive in general, returns the "mid point."
     * <p>For this geometric primitive (which is an atomic point), this will
     * always be the <CODE>PAN_CtlPoint</CODE> defining the point.
     * @param    result    the point in which the result will be stored
     * @return A <CODE>PAN_CtlPoint</CODE> representing the "mid point" (i.e. the point defining this
     * <CODE>WeightedPoint</CODE>).
     */
    public PAN_CtlPoint getMidPoint(PAN_CtlPoint result)
    {
        // A single point has no extent, so start, end and middle are the same location.
        return getStartPoint(result);
    }

}
