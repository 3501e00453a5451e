package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * A polyline with 16-bit coordinates that starts at the current pen 
 * position.
 *  
 */
public class  PolylineTo16Record extends EmfPolygonBaseRecord
{
	/**
	 * Creates a new instance of this record type.
	 */
	public PolylineTo16Record(ScratchBuffers scratch)
	{
		super(scratch);
		return;
	}


	@Override
	public void read(DataInput in, EmfReadContext context)throws IOException
    {
		PAN_Rectangle bounds = getBounds();
    	readRectangle(in, bounds);
    	int count = in.readInt();
    	// When the context's last point is non-null it is prepended, so the polygon holds count +
    	// 1 points starting at the pen position. A negative count throws.
    	readShortPolygon(in, count, getPolygon(), context.getLastPoint());
    	return;
    }
    

    @Override
    public void accept(EmfRecordVisitor visitor)throws InterruptedException
    {
        visitor.visit(this);
    	return;
    }
    
    
    @Override
    public String toString()
    {
		return "EMF PolylineTo16: " + getPolygon();
    }
}
