package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

/**
 * Defines the origin of the window. 
 */
public class SetWindowOrgExRecord extends NoBoundsRecord
{
	private PAN_CtlPoint point = new PAN_CtlPoint();
	
	
	
	/**
	 * Gets the window origin. This method should be invoked after the record 
	 * has been successfully read, else the result is undefined (most likely 
	 * returning the origin).
	 * 
	 * @return the window origin.
	 */
	public final PAN_CtlPoint getPoint()
	{
		return point;
	}
	
	
	@Override
	public void read(DataInput in, EmfReadContext context)throws IOException
	{
		// Two 32-bit values, x then y, written into the point owned by this record.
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
		return "EMF SetWindowOrgEx: " + point;
	}
}
