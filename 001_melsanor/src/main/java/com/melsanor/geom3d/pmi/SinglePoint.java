package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * The <code>SinglePoint</code> class represents a single PMI point
 * defined by one control point and an integer value.
 */
public class SinglePoint extends Primitive
{
    /**
     * The control point, defining the location of the SinglePoint entity in 3-dimensional space.
     */
    private PAN_CtlPoint controlPoint;
    /**
     * The value of the SinglePoint entity.
     */
    private int value;
    private boolean enabled;

    /**
     * Constructor.
     * Upon construction, the control point is null and the value is 0.
     * By default the point is enabled.
     */
    public SinglePoint()
    {
        // Delegates so both constructors share one place that sets the null point and zero value.
        this(true);
    }

    /**
     * Constructor.
     * Upon construction, the control point is null and the value is 0.
     *
     * @param    enabled    true to enable the point
     * @see            #isEnabled
     */
    public SinglePoint(boolean enabled)
    {
        controlPoint = null;
        value = 0;
        this.enabled = enabled;
    }

    /**
     * Copy constructor.
     *
     * @param    other    the SinglePoint to copy
     */
    public SinglePoint(SinglePoint other)
    {
        super(other);

        // The control point is copied, not shared, so later reads into this copy leave the source
        // point untouched.
        controlPoint = new PAN_CtlPoint(other.controlPoint);
        value = other.value;
        enabled = other.enabled;
    }

    /**
     * Returns a deep copy of this SinglePoint.
     *
     * @return    copy of this SinglePoint
     */
    public Primitive copy()
    {
        return new SinglePoint(this);
    }

    /**
     * Reads the attributes of this PMI SinglePoint entity from the stream.
     *
     * @param    inStream    the stream to read from
     * @return    true if the read is successful, false otherwise
     * @exception    IOException    if the InputStream cannot be read
     * @see     com.melsanor.io.ConvertedInputStream
     */
    public boolean read(ConvertedInputStream inStream)
        throws IOException
    {
        // The base attributes come first in the stream; if they fail, nothing of this entity is
        // read and the fields keep their earlier values.
        if (!super.read(inStream))
        {
            return false;
        }

        // The current point is passed in so the stream can fill it in place; on a fresh instance
        // it is null.
        controlPoint = inStream.readPoint(controlPoint);
        // The value follows the point in the stream, so this read must stay after readPoint.
        value        = inStream.readInt();

        return true;
    }

    /**
     * Returns the control point. The control point defines the location of
     * this PMI point in 3-dimensional space.
     *
     * @return    the control point of this PMI SinglePoint.
     */
    public PAN_CtlPoint getControlPoint()
    {
        return controlPoint;
    }

    /**
     * Returns the value of the SinglePoint entity.
     *
     * @return    value of the SinglePoint entity.
     */
    public int getValue()
    {
        return value;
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
     * This method always returns 0; the control point is available
     * through <code>getControlPoint</code>.
     * @return    0
     */
    public int getPointCount()
    {
        return 0;
    }

    /**
     * Returns the code corresponding to the type of this geometric primitive.
     * @return    constant value corresponding to the type of this geometric primitive.
     */
    public int getType()
    {
        // Type code 7 identifies a SinglePoint; it must stay distinct from the codes of the other
        // primitives.
        return 7;
    }

    /**
     * This method is not supported and will always return a zero-length array
     * PMI SinglePoint entities do not contain a sequence of points.
     *
     * @return  an empty array of points
     */
    public PAN_CtlPoint[] getPoints()
    {
        // A fresh empty array is returned on every call, so callers can never alter shared state
        // through it.
        PAN_CtlPoint[] cplist = new PAN_CtlPoint[0];
        return cplist;
    }

    /**
     * This method is not supported and will always return a zero-length array
     * PMI SinglePoint entities do not contain a sequence of knot indices.
     *
     * @return  zero-length array
     */
    public int[] getIndices()
    {
        return (new int[0]);
    }

    /**
     * This method is not supported and will always return a length of zero.
     * The net length of a PMI SinglePoint entity is zero.
     *
     * @return  0
     */
    public double getLength()
    {
        return 0;
    }

    /**
     * Accept a call from a visitor.
     *
     * @param    v    the visitor to pass the primitive to
     */
    public void accept(PrimitiveVisitor v)
    {
        v.visit(this);
    }

    /**
     * Returns true if the entity is large. PMI SinglePoint entities are never large.
     * @return    false
     */
    public boolean isLarge()
    {
        return false;
    }

    /**
     * Returns true if the point is enabled.
     *
     * @return    true if the point is enabled, false otherwise
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Enables or disables this PMI point.
     *
     * @param    enabled    true to set the point to enabled, false to set it to disabled
     * @see         #isEnabled
     */
    void setEnabled(boolean enabled)
    {
        // Package-private, so only classes in this package can change the enabled state after
        // construction.
        this.enabled = enabled;
    }

}
