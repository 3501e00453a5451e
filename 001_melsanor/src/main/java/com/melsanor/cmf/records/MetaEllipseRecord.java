package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * An ellipse record.   This class knows how to read the fields for :
 * <li>VECMETAREC_ELLIPSE - a meta-ellipse record (ellipse or circle).</li>
 * <br>A MetaEllipseRecord takes the following format :
 * <li>DPoint2 center;</li>
 * <li>byte circular;      // is it a circle?</li>
 * <li> Union</li>
 * <li>{</li>
 * <li>double radius;    // radius of the circle</li>
 * <li>struct</li>
 * <li>	{    // a generic ellipse</li>
 * <li>	DVector2 majorRadius0;</li>
 * <li>	DVector2 minorRadius0;</li>
 * <li> }; </li>
 * <li>byte flags;</li>
 * <li>};</li>
 */
public class MetaEllipseRecord extends MetaRecord {

    private static final byte FLAG_VISIBLE = 0x01;

    private byte flags;
    private boolean circular;
    private PAN_CtlPoint center = new PAN_CtlPoint();
    private PAN_CtlPoint majorAxis = new PAN_CtlPoint();
    private PAN_CtlPoint minorAxis = new PAN_CtlPoint();


    /**
     * Reads a MetaEllipse from metafile.
     */
    public void read(DataInput in, RecordHeader header) throws IOException {
        // Read circle center.
        this.center.x = in.readDouble();
        this.center.y = in.readDouble();

        // Is this a circle or an ellipse?
        this.circular = in.readBoolean();

        // A circle is stored in the same form as an ellipse, with axis vectors (r, 0) and (0, r).
        // Code downstream can then treat both cases alike.
        if (this.circular) {
            // Read the radius;
            double radius = in.readDouble();

            this.majorAxis.x = radius;
            this.majorAxis.y = 0.;
            this.minorAxis.x = 0.;
            this.minorAxis.y = radius;

        } else {
            // Read the major and minor vectors.
            this.majorAxis.x = in.readDouble();
            this.majorAxis.y = in.readDouble();
            this.minorAxis.x = in.readDouble();
            this.minorAxis.y = in.readDouble();
        }

        // The flags byte must be read before super.read, because hasHandle() tests it to decide
        // whether a handle follows.
        this.flags = in.readByte();

        super.read(in, header);
    }

    /**
     * Accepts the visitor, which implements operations based upon the
     * given type of record.
     * @param client the visitor
     * @throws IOException
     * @throws InterruptedException
     */
    public void accept(RecordVisitor client) throws IOException, InterruptedException {
        client.visit(this);
    }

    /**
     * Gets the bounds of the ellipse.
     * @param bounds the bounds
     * @see com.melsanor.core.PAN_Rectangle
     * @return the bounds
     */
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        PAN_CtlPoint major = this.majorAxis;
        PAN_CtlPoint minor = this.minorAxis;

        double rx = 0;
        double ry = 0;

        // For a rotated ellipse, the sum of the absolute axis components gives a box that encloses
        // it. For example, major (3, 4) and minor (-4, 3) give rx = 7 and ry = 7.
        if (isDiagonal()) {
            rx = Math.abs(major.x) + Math.abs(minor.x);
            ry = Math.abs(major.y) + Math.abs(minor.y);
        } else {
            // An axis-aligned ellipse whose major vector lies along Y is swapped, so that rx comes
            // from an X component and ry from a Y component.
            if (Math.abs(major.x) < 1e-09) {
                // Swap if ellipse is rotated 90.
                //
                PAN_CtlPoint tmp = major;
                major = minor;
                minor = tmp;
            }

            // For a circle, both radii come from major.x. After the swap above, that is the
            // nonzero component.
            if (isCircular()) {
                rx = Math.abs(major.x);
                ry = Math.abs(major.x);
            } else {
                rx = Math.abs(major.x);
                ry = Math.abs(minor.y);
            }
        }

        PAN_CtlPoint pt = this.center;

        // The box starts at the center minus the radii. For example, center (10, 5) with rx 3 and
        // ry 2 gives (7, 3) with size 6 by 4.
        bounds.setRectangle(pt.x - rx, pt.y - ry, 2 * rx, 2 * ry);

        return bounds;
    }

    /**
     * @return <tt>true</tt> if this object describes a circle
     */
    public boolean isCircular() {
        return this.circular;
    }


    /**
     * @return <tt>true</tt> if this object is a diagonal ellipse
     */
    public boolean isDiagonal() {
        // A zero-length major axis makes both ratios NaN. The comparisons then fail, so the
        // ellipse is reported as not diagonal.
        double length = majorAxis.norm();
        double xComp = Math.abs(majorAxis.x / length);
        double yComp = Math.abs(majorAxis.y / length);

        return (xComp > 1e-09 && yComp > 1e-09);
    }

    /**
     * True if the record's flags indicate this record has a handle.
     */
    public boolean hasHandle() {
        // Despite its name, FLAG_VISIBLE is the bit that decides whether a handle follows in the
        // stream.
        return ((this.flags & FLAG_VISIBLE) != 0);
    }

    /**
     * @return center
     */
    public PAN_CtlPoint getCenter() {
        return this.center;
    }

    /**
     * @return major
     */
    public PAN_CtlPoint getMajorAxis() {
        return this.majorAxis;
    }

    /**
     * @return minor
     */
    public PAN_CtlPoint getMinorAxis() {
        return this.minorAxis;
    }

    /**
     * @return the norm of the major axis
     */
    public double getMajorLength() {
        return getMajorAxis().norm();
    }

    /**
     * @return the norm of the minor axis
     */
    public double getMinorLength() {
        return getMinorAxis().norm();
    }

    /**
     * @return a decimal expressing the minor length / major length.
     */
    public double getAspectRatio() {
        // A zero-length major axis makes this ratio infinite, or NaN if both axes are zero.
        return getMinorLength() / getMajorLength();
    }

    /**
     * @return the basic string representation of this MetaRecord
     */
    public String toString() {
        return "MetaEllipse: center = " + center + " major = " + majorAxis +
               " minor = " + minorAxis + " flags = " + Integer.toHexString(flags);
    }

}
