package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

/**
 * Scales the extent of the window. 
 *  
 */
public class ScaleWindowExtExRecord extends NoBoundsRecord
{
	private PAN_CtlPoint point = new PAN_CtlPoint();

	
	/**
	 * Gets the scale factors (numerator divided by denominator) for x and y.
	 * This method should be invoked after the record has been successfully 
	 * read, else the result is undefined.
	 * 
	 * @return the x and y scale factors.
	 */
	public final PAN_CtlPoint getPoint()
	{
		return point;
	}
	
	
	@Override
	public void read(DataInput in, EmfReadContext context)throws IOException
	{
		// Doubles keep the division fractional, so 3 over 2 gives 1.5 rather than 1. A zero
		// denominator gives an infinite or NaN factor, not an exception.
		double xNum, xDen;
		double yNum, yDen;
		// Stream order: x numerator, x denominator, y numerator, y denominator.
		xNum = in.readInt();
		xDen = in.readInt();
		yNum = in.readInt();
		yDen = in.readInt();
		point.setPoint(xNum / xDen, yNum / yDen);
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
		return "EMF ScaleWindowExtEx: " + point;
	}
}
