package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.BrushAttributes;

/**
 * Base of the WMF records that set a color.
 */
public abstract class WmfSetColor extends WmfRecord {

    /**
     * The same attribute object is updated on every read and returned by getColor.
     */
    protected BrushAttributes color = new BrushAttributes( );

    // ---------------------------------------------------------------------------
    /**
     * constructor for record are constant for this record instance.
     */
    public WmfSetColor( ) {
        setDescription("SetColor");
    }

    // ---------------------------------------------------------------------------
    /** parse this record. */
    @Override
    public void read(java.io.DataInput in, WmfRecordHeader header)
            throws java.io.IOException {
        // The only parameter of these records is the color.
        readColorAttributes(in, color);

    }

    // ---------------------------------------------------------------------------
    /** gets the brush attributes (color and texture pattern).
     * @return the color of the brush.
     */
    public BrushAttributes getColor() {
        return color;
    }

    // ---------------------------------------------------------------------------
    /**
     * gets the rectangle that bounds this record. Records that are not
     * geometric (meta), return null.
     * 
     * @return null.
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // Setting a color draws nothing, so there are no bounds.
        return null;
    }

    // ---------------------------------------------------------------------------
    /**
     * provides a detailed description of this record.
     */
    @Override
    public String toString() {
        return super.toString() + color;
    }

}
