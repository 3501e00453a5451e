package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.FontAttribute;

import java.io.IOException;

/**
 * This is an abstraction for the WMF standard record; CreateFont.
 */
public class WmfCreateFontIndirect extends WmfRecord {

    /**
     * The same attribute object is updated on every read and returned by getFont.
     */
    private FontAttribute font = new FontAttribute( );
    
    // ---------------------------------------------------------------------------
    /**
     * constructor for WMF label.
     */
    public WmfCreateFontIndirect() {
        setDescription("CreateFontIndirect");
    }
    
    // ---------------------------------------------------------------------------
    /** parse this record. */
    @Override
    public void read(java.io.DataInput in, WmfRecordHeader header)
            throws java.io.IOException
    {
        // The font fields are read by LogFont; only face name, height, weight, italic and escapement are
        // kept.
        LogFont writer = new LogFont( );
        // The true argument selects the 16-bit WMF layout of LogFont; this record only relies on the
        // stream being advanced past the font fields.
        writer.read(in, true);
        font.set(writer.getFaceName(),writer.getHeight(), writer.getWeight(),
           writer.getItalic())   ;
        font.setEscapement(writer.getEscapement());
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
    /** gets the font attributes (description) specified for this records.
     * @return the font of this record.
     */
    public FontAttribute getFont() {
        return font;
    }
    
    // ---------------------------------------------------------------------------
    /** gets the rectangle that bounds this record.
     * Records that are not geometric (meta), return null.
     * @return null.
     */ 
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // Creating a font draws nothing, so there are no bounds.
        return null;
    }
    
    @Override
    public String toString( ) {
        return super.toString( ) +
        " font = " + font;
    }


}
