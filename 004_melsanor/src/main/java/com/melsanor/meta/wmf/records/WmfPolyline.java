package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;

import java.io.IOException;

/**
 * This is an abstraction for the WMF standard record; Polyline.
 */
public class WmfPolyline extends WmfRecord {

    
    protected PAN_CtlPolygon polygon = new PAN_CtlPolygon();
    
    // ---------------------------------------------------------------------------
    /**
     * constructor for WMF label.
     */
    public WmfPolyline() {
        setDescription("Polyline");
    }
    
    // ---------------------------------------------------------------------------
    /** parse this record. */
    @Override
    public void read(java.io.DataInput in, WmfRecordHeader header)
            throws java.io.IOException
    {
        // readShort is sign extended, so a count of 0x8000 or above becomes negative and is
        // rejected below.
        int cnt = in.readShort();
        // The count is capped by the parameter size in words, so a corrupt count cannot drive a
        // huge read.
        if (cnt < 0 || cnt > header.getParamSize()) {
            throw new java.io.IOException("Polyline: invalid point count " + cnt);
        }
        // The previous polygon is passed in so readPolygon may reuse it.
        polygon = readPolygon(in, cnt, polygon);
    }
    
    // ---------------------------------------------------------------------------
    /** calls a records specific method on v passing itself.
     * @param v a record visitor.
     * @throws IOException if this object could not be read properly.
     * @throws InterruptedException if the thread is interrupted. Useful when running a long process in a separate thread.
     */
    
    @Override
    public void accept(RecordVisitor v) throws IOException, InterruptedException {
        v.visit(this);
    }
    
    // ---------------------------------------------------------------------------
    /** gets the polygon that defines the connected line segments of the poly line.
     * @return the polygon of points, in document space,  that determines the connected line segments.
     */
    public PAN_CtlPolygon getPolygon() {
        return polygon;
    }
    
    // ---------------------------------------------------------------------------
    /** gets the rectangle that bounds the points of this record.
     * @return the shapes bounding rectangle.
     */ 
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // The bounds come from the points read, so they are only meaningful after read.
        return polygon.getBounds(bounds);
    }
    
    @Override
    public String toString( ) {
        return super.toString( ) +
            polygon;
    }

    
}
