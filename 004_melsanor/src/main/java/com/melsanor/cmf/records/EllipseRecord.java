package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents an ellipse record, given by a center and a major and a minor
 * axis.
 *
 */
public class EllipseRecord extends MetaRecord
{
    /**
     * Bit 0 of the flags byte.
     */
    private static final byte FLAG_FILLED = 1;
    
    private byte flags;

    /**
     * A circle is stored as a single radius instead of two axis vectors.
     */
    private boolean isCircular;
    
    private PAN_CtlPoint center = new PAN_CtlPoint();
    
    private PAN_CtlPoint majorAxis = new PAN_CtlPoint();
    
    private PAN_CtlPoint minorAxis = new PAN_CtlPoint();

    /**
     * Reads the data.
     * 
     * @param dataInStream The data input stream.
     * @param readContext The read context.
     * @exception IOException Thrown if an IO error occurs.
     */
    @Override
    public void read(DataInput dataInStream, ReadContext readContext) 
    throws IOException
    {
        this.center.x = dataInStream.readDouble();
        this.center.y = dataInStream.readDouble();
        isCircular = dataInStream.readBoolean();
        if (isCircular)
        {
            // A circle gets a major axis along x and a minor axis along y, both of length radius.
            // For example, radius 2 gives major (2, 0) and minor (0, 2).
            double radius = dataInStream.readDouble();
            this.majorAxis.x = radius;
            this.majorAxis.y = 0.0d;
            this.minorAxis.x = 0.d;
            this.minorAxis.y = radius;
        }
        else
        {
            this.majorAxis.x = dataInStream.readDouble();
            this.majorAxis.y = dataInStream.readDouble();
            this.minorAxis.x = dataInStream.readDouble();
            this.minorAxis.y = dataInStream.readDouble();
        }
        // The flags byte comes after the geometry, in either form.
        flags = dataInStream.readByte();
        super.read(dataInStream, readContext);
    }

    /**
     * See superclass comment.
     * 
     * @param metaVisitor The caller supplied MetaVisitor.
     * @exception IOException Thrown if a IO error occurs.
     * @exception InterruptedException Thrown if the current Thread is
     * interrupted.
     */
    @Override
    public void accept(MetaVisitor metaVisitor)
    throws IOException, InterruptedException
    {
        metaVisitor.visit(this);
    }

    /**
     * Finds the bounds of this ellipse.  For a rotated ellipse the sum of the
     * absolute axis components is used as half extent.
     *
     * @param dataOutArg The rectangle to store the results in.
     * @return The bounds for this ellipse.
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle dataOutArg)
    {
        PAN_CtlPoint major = majorAxis;
        PAN_CtlPoint minor = minorAxis;
        double halfWidth;
        double halfHeight;
        // When both major-axis components are non-negligible, the half extents are sums of
        // absolute components. For example, major (3, 4) and minor (-2, 1.5) give halfWidth 5 and
        // halfHeight 5.5.
        if (isAxisAligned())
        {
            halfWidth = Math.abs(major.x) + Math.abs(minor.x);
            halfHeight = Math.abs(major.y) + Math.abs(minor.y);
        }
        else
        {
            // Here the major axis lies along x or y. If it lies along y, the axes are swapped so
            // that major is the x-direction one. For example, major (0, 3) and minor (2, 0) give
            // halfWidth 2 and halfHeight 3.
            if (Math.abs(major.x) < 1.0e-9)
            {
                PAN_CtlPoint tmp = major;
                major = minor;
                minor = tmp;
            }
            if (isCircularShape())
            {
                // A circle uses the same extent in both directions.
                halfWidth = Math.abs(major.x);
                halfHeight = Math.abs(major.x);
            }
            else
            {
                halfWidth = Math.abs(major.x);
                halfHeight = Math.abs(minor.y);
            }
        }
        // Takes the lower corner, then the full width and height.
        dataOutArg.setRectangle(
            center.x - halfWidth,
            center.y - halfHeight,
            halfWidth * 2,
            halfHeight * 2);
        return dataOutArg;
    }

    
    /**
     * Returns true if the ellipse was stored as a circle.
     *
     * @return Returns true if this ellipse is a circle.
     */
    public boolean isCircularShape()
    {
        return isCircular;
    }

    /**
     * Returns true if both the x and the y component of the unit major axis
     * are larger than 1e-9, that is, if the major axis is not parallel to the
     * x or y axis.
     *
     * @return True if both components of the major axis are non-negligible.
     */
    public boolean isAxisAligned()
    {
        // A zero-length major axis gives NaN ratios, so both comparisons fail and this returns
        // false.
        double hypotenuse = majorAxis.norm();
        double rx = Math.abs(majorAxis.x / hypotenuse);
        double ry = Math.abs(majorAxis.y / hypotenuse);
        
        return (rx > 1e-9) && (ry > 1e-9);
    }

    /**
     * Returns true if this record fills its area.
     * @return True if the ellipse is filled.
     */
    @Override
    public boolean isFilled()
    {
        return (this.flags & FLAG_FILLED) != 0x0;
    }
    
    /**
     * Returns the center of the ellipse.
     * 
     * @return The center of the ellipse.
     */
    public PAN_CtlPoint getCenter()
    {
        return this.center;
    }

    /**
     * Returns the point representing the major axis of the ellipse.
     * 
     * @return The point representing the major axis of the ellipse.  The
     * coordinates are relative to the ellipse center.
     */
    public PAN_CtlPoint getMajorAxis()
    {
        return this.majorAxis;
    }

    /**
     * Returns the point representing the minor axis of the ellipse.
     * 
     * @return The point representing the minor axis of the ellipse.  The
     * coordinates are relative to the ellipse center.
     */
    public PAN_CtlPoint getMinorAxis()
    {
        return this.minorAxis;
    }
    
    /**
     * Returns the length (semi-diameter) of the major axis of the ellipse.
     *
     * @return The length (semi-diameter) of the major axis of the ellipse.
     */
    public double getMajorLength()
    {
        return getMajorAxis().norm();
    }

    /**
     * Returns the length (semi-diameter) of the minor axis of the ellipse.
     *
     * @return The length (semi-diameter) of the minor axis of the ellipse.
     */
    public double getMinorLength()
    {
        return getMinorAxis().norm();
    }

    /**
     * Returns the ratio of the minor length to the major length.
     *
     * @return The aspect ratio
     */
    public double getAspectRatio()
    {
        // A zero major length gives Infinity, or NaN if the minor length is also zero.
        return getMinorLength() / getMajorLength();
    }

    /**
     * Returns a string representation of this object.
     * 
     * @return The string representation.
     */
    @Override
    public String toString()
    {
        return
            "MetaEllipse: " +
            "center = " + center +
            " major = " + majorAxis +
            " minor = " + minorAxis +
            " flags = " + Integer.toHexString(flags);
    }
}
