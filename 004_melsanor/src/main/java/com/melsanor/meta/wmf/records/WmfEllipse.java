package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.IOException;

/**
 * This is an abstraction for the WMF standard record; Ellipse.
 */
public class WmfEllipse extends WmfRecord {

    /**
     * Starts as an empty rectangle so read can pass it in for reuse.
     */
    private PAN_Rectangle bounds = new PAN_Rectangle( );
    
    // ---------------------------------------------------------------------------
    /**
     * constructor for WMF label.
     */
    public WmfEllipse() {
        setDescription("Ellipse");
    }
    
    // ---------------------------------------------------------------------------
    /** parse this record. */
    @Override
    public void read(java.io.DataInput in, WmfRecordHeader header)
            throws java.io.IOException
    {
        // The rectangle read here is the box the ellipse is inscribed in.
        bounds = readPanRectangle(in, bounds);
        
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
    /** gets the bounding box of this ellipse.
     * @return the bounding box for this ellipse.
     */
    public PAN_Rectangle getBounds() {
        // Returns the stored rectangle itself, so changing it changes this record.
        return bounds;
    }
    
    // ---------------------------------------------------------------------------
    /** gets the rectangle that bounds this record by copying the ellipse's bounding box into the given rectangle.
     * @return the given rectangle, set to the shapes bounding rectangle.
     */ 
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle boundingBox) {
        // Copies into the caller's rectangle so the stored bounds are not shared with the caller.
        boundingBox.setRectangle(bounds);
        return boundingBox;
    }
    

    @Override
    public String toString( ) {
        return super.toString( ) +
             bounds;
    }

}
