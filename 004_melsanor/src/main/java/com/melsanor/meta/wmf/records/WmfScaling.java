package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

/**
 * Base of the WMF records that scale by a numerator/denominator pair in x and y.
 */
public abstract class WmfScaling extends WmfRecord {

    /**
     * Defaults to 1.0, meaning no scaling, until a record is read.
     */
    protected double scaleX = 1.0;
    
    protected double scaleY = 1.0;

    // ---------------------------------------------------------------------------
    /**
     * constructor for WMF label.
     */
    public WmfScaling( ) {
        setDescription("Scaling");
    }

    // ---------------------------------------------------------------------------
    /** parse this record. */
    @Override
    public void read(java.io.DataInput in, WmfRecordHeader header)
            throws java.io.IOException {
        // Fields are stored y first and denominator before numerator, so the read order must stay
        // as it is.
        short yDenom = in.readShort();
        short yNum = in.readShort();
        short xDenom = in.readShort();
        short xNum = in.readShort();
        // The cast to double keeps the fraction, e.g. 3/2 gives 1.5 and not 1. A zero denominator
        // gives an infinite or NaN factor instead of an exception.
        scaleY = (double) yNum / yDenom;
        scaleX = (double) xNum / xDenom;
    }

    // ---------------------------------------------------------------------------
    /**
     * scale factor of the x values.
     * 
     * @return scale factor of the x values.
     */

    public double getScaleX() {
        return scaleX;
    }

    // ---------------------------------------------------------------------------
    /**
     * scale factor of the y values.
     * 
     * @return scale factor of the y values.
     */

    public double getScaleY() {
        return scaleY;
    }
    
    /** gets the rectangle that bounds this record. All  geometric records have some shape (geometry)
     * for which this would return some bounding rectangle. Records that are not geometric(meta), return null.
     * If a record overrides the DrawRecord getBounds(bounds) method it should override this method because it can do it more efficiently.
     * @return null.
     */ 
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // Scaling changes the mapping, not geometry, so there are no bounds.
        return null;
    }

    // ---------------------------------------------------------------------------
    /**
     * provides a detailed description of this record.
     */
    @Override
    public String toString() {
        return super.toString() + " x=" + scaleX + ", y=" + scaleY;

    }
}
