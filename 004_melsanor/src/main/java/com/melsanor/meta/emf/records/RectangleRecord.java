/*
 * Decodes a rectangle record of four 32-bit edges into the bounds object shared through
 * ScratchBuffers, and reports those bounds from computeBounds.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class RectangleRecord extends BoundsRecordBase
{
    /**
     * Shared with other records built from the same ScratchBuffers, so it holds this record's
     * edges only until another of them is read.
     */
    private PAN_Rectangle bounds;
    
    public RectangleRecord(ScratchBuffers buffers)
    {
        bounds = buffers.getBounds();
    }
    
    public PAN_Rectangle getBounds()
    {
        return bounds;
    }
    
    @Override
    public void read(DataInput dataIn, EmfReadContext context) throws IOException
    {
        int x0 = dataIn.readInt();
        int y0 = dataIn.readInt();
        int x1 = dataIn.readInt();
        int y1 = dataIn.readInt();
        
        // Right and bottom edges count as inside, so edges 10 and 19 give a width of 19 - 10 + 1 =
        // 10.
        bounds.setRectangle(x0, y0, x1-x0+1, y1-y0+1);
    }
    
    @Override
    public void accept(EmfRecordVisitor visitor) throws InterruptedException
    {
        visitor.visit(this);
    }
    
    @Override
    public PAN_Rectangle computeBounds(PAN_Rectangle out)
    {
        out.setRectangle(getBounds());
        return out;
    }

    @Override
    public String toString()
    {
        return "EMF Rectangle: " + getBounds();
    }
}
