package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

/**
 * Sets the extent of the viewport. 
 *  
 */
public class SetViewportExtExRecord extends NoBoundsRecord
{
	private PAN_CtlPoint point = new PAN_CtlPoint();
	
	/**
	 * Creates a new instance of this record type.
	 */
	public SetViewportExtExRecord()
    {
		return;
    }
	
	
	/**
	 * Gets the point to define the dimension relative to the viewport's
	 * origin. This method should be invoked after the record has been 
	 * successfully read, else the result is undefined (most likely returning
	 * the origin).
	 * 
	 * @return the point relative to the viewport's origin.
	 */
	public final PAN_CtlPoint getPoint()
	{
		return point;
	}
	
	
	@Override
	public void read(DataInput in, EmfReadContext context)throws IOException
	{
		// The extent is stored as a point: x holds the width and y holds the height, both 32-bit.
		readPoint(in, point);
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
		return "EMF SetViewportExtEx: " + point;
	}
}
