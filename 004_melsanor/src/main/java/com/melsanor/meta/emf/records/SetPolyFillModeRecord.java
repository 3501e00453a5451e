/*
 * Reads the 4-byte polygon fill mode of a fill-mode record and keeps it as read, without checking
 * it against the two mode constants, for a visitor to apply.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class SetPolyFillModeRecord extends NoBoundsRecord
{
    public static final int ALTERNATE = 1;
    public static final int WINDING = 2;
    
    private int fillMode;

    public final int getFillMode()
    {
        return fillMode;
    }

    //  EMF_SETPOLYFILLMODE rec
    //  {
    //      EMF_RECORD_TYPE     type;               4
    //      INT                 cbRec;              4
    //  
    //      ULONG               iMode;              4
    //  }
    //      total of 12 bytes 
    
    @Override
    public void read(DataInput dataIn, EmfReadContext context) throws IOException
    {
        // Only the mode follows the 8-byte header, so this single read consumes the rest of the
        // 12-byte record.
        this.fillMode = dataIn.readInt();
    }

    @Override
    public void accept(EmfRecordVisitor visitor) throws InterruptedException
    {
        visitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "EMF SetPolyFillMode: " + fillMode;
    }
}
