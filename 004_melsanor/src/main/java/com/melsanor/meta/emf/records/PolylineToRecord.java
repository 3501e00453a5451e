package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * A multiline segment that starts at the current pen position.
 *  
 */
public class  PolylineToRecord extends PolygonRecordBase
{
	/**
	 * Creates a new instance of this record type.
	 */
	public PolylineToRecord(ScratchBuffers scratch)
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
    	// Same as PolylineTo16 but with 32-bit coordinates; a non-null last point is prepended as
    	// the first vertex.
    	readIntPolygon(in, count, getPolygon(), context.getLastPoint());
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
		return "EMF PolylineTo: " + getPolygon();
	}
}
