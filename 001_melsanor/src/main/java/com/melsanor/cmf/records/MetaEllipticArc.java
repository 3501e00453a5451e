package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.Maths;
import com.melsanor.util.PointWorkSpace;

import java.io.DataInput;
import java.io.IOException;

/**
 * Elliptic arc records in a meta file.
 */
public class MetaEllipticArc extends MetaRecord {
    /**
     * The sweep direction is unspecified.
     */
    public static final int DIRECTION_NONE = 0;

    /**
     * Sweep direction for a stored direction value of 2.
     */
    public static final int DIRECTION_A = 1;

    /**
     * Sweep direction for a stored direction value of 1.
     */
    public static final int DIRECTION_B = 2;

    private static final byte FLAG_BIT_1 = 0x01;
    private static final byte FLAG_BIT_2 = 0x02;

    // center point
    private PAN_CtlPoint center = new PAN_CtlPoint();
    // start point
    private PAN_CtlPoint start = new PAN_CtlPoint();

    // end point
    private PAN_CtlPoint end = new PAN_CtlPoint();

    // major axis vector
    private PAN_CtlPoint majorAxis = new PAN_CtlPoint();

    // minor axis vector
    private PAN_CtlPoint minor = new PAN_CtlPoint();

    // sweep angle
    private float sweepAngle;

    private boolean circular;

    // direction of sweep
    private byte direction;

    // flags bit 01 has entity handle
    // bit 02 unknown
    private byte flags;

    // cached bounds
    private PAN_CtlRange bounds = new PAN_CtlRange();
    /**
     * Scratch space for getArcBounds, reused on every call.
     */
    private PointWorkSpace workspace = new PointWorkSpace(10);

    /**
     * Reads the record.
     */
    public void read(DataInput dataInput, RecordHeader header) throws IOException {
        center.x = dataInput.readDouble();
        center.y = dataInput.readDouble();
        // The flag picks the layout: a single radius, or two axis vectors of two doubles each.
        circular = dataInput.readBoolean();
        if (circular) {
            // A circle of radius r is stored as major (r,0) and minor (0,r), so both norms are r
            // and the axis ratio is 1.
            double r = dataInput.readDouble();

            majorAxis.x = r;
            majorAxis.y = 0;

            minor.x = 0.0;
            minor.y = r;
        } else {
            majorAxis.x = dataInput.readDouble();
            majorAxis.y = dataInput.readDouble();

            minor.x = dataInput.readDouble();
            minor.y = dataInput.readDouble();
        }

        // Start and end points follow the axis data in both layouts, so this order must match the
        // stream.
        start.x = dataInput.readDouble();
        start.y = dataInput.readDouble();

        end.x = dataInput.readDouble();
        end.y = dataInput.readDouble();

        sweepAngle = dataInput.readFloat();
        // The direction byte is kept raw; getSweepDirection maps it to the public constants.
        direction = dataInput.readByte();
        flags = dataInput.readByte();

        // Base record fields follow the arc data in the stream.
        super.read(dataInput, header);
    }

    /**
     * Accepts the visitor.
     */
    public void accept(RecordVisitor visitor) throws IOException, InterruptedException {
        visitor.visit(this);
    }

    /**
     * Gets the bounds.
     */
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // Circles use 1.0 directly; for ellipses the ratio is minor length over major length.
        double ratio = isCircular() ? 1.0 : ( minor.norm() / majorAxis.norm() );
        // The result is stored back because getArcBounds may return a different range than the
        // cached one; the raw direction byte is passed, not getSweepDirection().
        this.bounds = Maths.getArcBounds(center , majorAxis , ratio , start , end , direction , this.bounds , workspace);
        // Fills the caller's rectangle, which therefore must not be null.
        bounds.setFrameFromDiagonal(this.bounds.min , this.bounds.max);
        return bounds;
    }

    /**
     * <code>true</code> for circular arcs, <code>false</code> for elliptical
     * arcs.
     */
    public boolean isCircular() {
        return circular;
    }

    /**
     * Gets the sweep direction of the arc.
     * 
     * @return one of {@link #DIRECTION_NONE}or{@link #DIRECTION_A} or {@link #DIRECTION_B}.
     */
    public int getSweepDirection() {
        // Stored 1 maps to DIRECTION_B and 2 to DIRECTION_A; any other byte gives DIRECTION_NONE.
        int result = DIRECTION_NONE;
        switch (direction) {
            case 1:
                result = DIRECTION_B;
                break;
            case 2:
                result = DIRECTION_A;
                break;
        }
        return result;
    }

    /**
     * <code>true</code> if the record has an entity handle, <code>false</code>
     * otherwise.
     */
    public boolean hasHandle() {
        return (flags & FLAG_BIT_1) != 0;
    }

    /**
     * <code>true</code> if flag bit 2 is set, <code>false</code> otherwise.
     */
    public boolean isFlagTwo() {
        return (flags & FLAG_BIT_2) != 0;
    }

    /**
     * Returns <code>true</code> if both the x and the y component of the
     * normalized major axis vector are larger than 1.0E-9 in magnitude.
     */
    public boolean isAxisAligned() {
        // Major (3,4) normalizes to (0.6,0.8) and gives true; (5,0) gives false. A zero-length
        // axis yields NaN, and every comparison with NaN is false.
        double norm = majorAxis.norm();
        double x = Math.abs(majorAxis.x / norm);
        double y = Math.abs(majorAxis.y / norm);
        return (x > 1.0E-9 && y > 1.0E-9);
    }
    
    /**
     * Gets the center point.
     */
    public PAN_CtlPoint getCenter() {
        return center;
    }
    
    /**
     * Gets the start point.
     */
    public PAN_CtlPoint getStart() {
        return start;
    }

    /**
     * Gets the end point.
     */
    public PAN_CtlPoint getEnd() {
        return end;
    }
    
    /**
     * Gets the major axis vector.
     */
    public PAN_CtlPoint getMajorAxis() {
        return majorAxis;
    }
    
    /**
     * Gets the minor axis vector.
     */
    public PAN_CtlPoint getMinorAxis() {
        return minor;
    }

    /**
     * Gets the sweep angle.
     */
    public float getSweepAngle() {
        return sweepAngle;
    }

    /**
     * Gets the length of the major axis.
     */
    public double getMajorLength() {
        return getMajorAxis().norm();
    }

    /**
     * Gets the length of the minor axis.
     */
    public double getMinorLength() {
        return getMinorAxis().norm();
    }

    /**
     * Returns the ratio of the minor axis to the major axis.
     */
    public double getAxisRatio() {
        // Not special-cased for circles; their equal axis norms give 1.0 anyway.
        return getMinorLength() / getMajorLength();
    }

    /**
     * Returns a string version of this record.
     */
    public String toString() {
        return new StringBuffer("MetaEllipticArc: ")
                .append("center = ").append(center)
                .append(" ")
                .append("major = ").append(majorAxis)
                .append(" minor = ").append(minor)
                .append(" start = ").append(start)
                .append(" end = ").append(end)
                .append(" sweet = ").append(sweepAngle)
                .append(" flags = ").append(Integer.toHexString(flags))
                .toString();
    }
}
