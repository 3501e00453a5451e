package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.PenAttribute;

import java.io.IOException;

/**
 * This is an abstraction for the WMF standard record; CreatePen.
 */
public class WmfCreatePenIndirect extends WmfRecord {

    /**
     * The same attribute object is updated on every read and returned by getPen.
     */
    private PenAttribute pen = new PenAttribute( );
    
    // ---------------------------------------------------------------------------
    /**
     * constructor for WMF label.
     */
    public WmfCreatePenIndirect() {
        setDescription("CreatePenIndirect");
    }
    
    // ---------------------------------------------------------------------------
    /** parse this record. */
    @Override
    public void read(java.io.DataInput in, WmfRecordHeader header)
            throws java.io.IOException
    {
        // Style and width come first; the order of these reads follows the stream layout.
        short style = in.readShort( ); 
        short width = in.readShort( ); 
        pen.set(style, width);
        // Skips one 16-bit word between the width and the color so the color is read from the
        // right place.
        in.skipBytes(2);
        // The color is read last, after the skipped word.
        readColorAttributes(in, pen);
    }
    
    // ---------------------------------------------------------------------------
    /** calls a records specific method on v passing itself.
     * @param v a record visitor.
     * @throws IOException if this object could not be read properly.
     * @throws InterruptedException if the thread is interrupted. Useful when running a long process in a separate thread.
     */
    
    @Override
    public void accept(RecordVisitor v) throws IOException, InterruptedException {
        // Dispatches to the visitor overload for this exact type.
        v.visit(this);
    }

    // ---------------------------------------------------------------------------
    /** gets the pen for this record. 
     * @return the pens attributes.
     */
    public PenAttribute getPen() {
        return pen;
    }
    
    // ---------------------------------------------------------------------------
    /** gets the rectangle that bounds this record.
     * Records that are not geometric, return null.
     * @return null.
     */ 
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // Creating a pen draws nothing, so there are no bounds.
        return null;
    }
    
    @Override
    public String toString( ) {
    	return super.toString( ) +
         pen;
    }


}
