package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;

import java.io.IOException;

/**
 * This is an abstraction for the WMF standard record; PolyPolygon. A polypolygon is made up of one or more polygons.
 * The points of all polygons are kept in one point list; the number of points of each polygon is kept separately.
 */
public class WmfPolyPolygon extends WmfRecord {

    /**
     * Holds the points of every polygon back to back; pointCounts splits them.
     */
    private PAN_CtlPolygon polygon = new PAN_CtlPolygon();
    
    /**
     * Null until read, so toString before read would fail on length.
     */
    private int pointCounts[] = null;
    
    // ---------------------------------------------------------------------------
    /**
     * constructor for WMF label.
     */
    public WmfPolyPolygon() {
        setDescription("PolyPolygon");
    }
    
    // ---------------------------------------------------------------------------
    /** parse this record. */
    @Override
    public void read(java.io.DataInput in, WmfRecordHeader header)
            throws java.io.IOException
    {
        int paramSize = header.getParamSize();
        // readShort is sign extended, so counts of 0x8000 or above become negative and are
        // rejected.
        int cnt = in.readShort();
        // Counts are checked against the parameter size in words so a corrupt record cannot cause
        // a huge allocation.
        if (cnt < 0 || cnt > paramSize) {
            throw new java.io.IOException("PolyPolygon: invalid polygon count " + cnt);
        }
        pointCounts = new int[cnt];
        int ptCnt = 0;
        for (int i=0; i < cnt; i ++) {
            // All per-polygon counts come before any point, so they must all be read first.
            pointCounts[i] = in.readShort();
            if (pointCounts[i] < 0) {
                throw new java.io.IOException("PolyPolygon: invalid point count " + pointCounts[i]);
            }
            // The sum cannot overflow: at most 32767 counts of at most 32767 each stay below int
            // range.
            ptCnt += pointCounts[i];
        }
        // The total is checked too, e.g. counts 4 and 5 need 9 points, more than a 6 word record
        // could hold.
        if (ptCnt > paramSize) {
            throw new java.io.IOException("PolyPolygon: invalid total point count " + ptCnt);
        }
        // One read for all points; the polygons are told apart only through pointCounts.
        polygon = readPolygon(in, ptCnt, polygon);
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
    /** gets the number of points in each polygon of the polypolygon.
     * @return the number of points for each polygon in the polypolygon.
     */
    public int [] getPointCounts() {
        // Returns the internal array, so changing it changes this record.
        return pointCounts;
    }

    // ---------------------------------------------------------------------------
    /** gets the points of all polygons of the polypolygon.
     * @return the polygon of points, in document space,  that determines the bounding line segments.
     */
    public PAN_CtlPolygon getPolygon() {
        return polygon;
    }

    // ---------------------------------------------------------------------------
    /** gets the rectangle that bounds the points of this record.
     */ 
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        return polygon.getBounds(bounds);
    }
    
    @Override
    public String toString( ) {
        StringBuffer s = new StringBuffer(super.toString( ));
        s.append("\n");           
        // Fails if called before read, because pointCounts is still null.
        s.append("number of polygons = " + pointCounts.length);           
        for (int i=0; i < pointCounts.length; i++ ) {
            s.append("\npolygon[" + i + "] =" + pointCounts[i]);           
        }
        return s.toString( );

    }


}
