package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * Sets the drawing direction used for subsequent arcs.
 *  
 */
public class SetArcDirectionRecord extends NoBoundsRecord
{
	/**
	 * Arcs are drawn counter-clockwise.
	 */
	public static final int	AD_COUNTERCLOCKWISE	= 1;
	
	/**
	 * Arcs are drawn clockwise.
	 */
	public static final int	AD_CLOCKWISE = 2;
	
	
	private int direction;
	
	
	/**
	 * Creates a new instance of this record type.
	 */
	public SetArcDirectionRecord()
    {
		return;
    }
	
	
	/**
	 * Gets the direction applied to subsequent arcs, either
	 * {@link #AD_COUNTERCLOCKWISE} or {@link #AD_CLOCKWISE}.
	 * 
	 * @return the direction 
	 */
	public final int getDirection()
	{
		return direction;
	}
	
	
	/**
	 * Gets whether this sets the direction as clock-wise (true)  or
	 * counter-clockwise (false).
	 * 
	 * @return the clock-wise setting
	 */
	public boolean isClockwise()
	{
		// Only the value 2 counts as clockwise; 1 and any other value report counterclockwise.
		return getDirection() == AD_CLOCKWISE;
	}
	
	
	@Override
	public void read(DataInput in, EmfReadContext context)throws IOException
	{
		// Stored as read, with no check against the two known values.
		direction = in.readInt();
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
		// The raw number is printed as well, so values other than 1 or 2 stay visible.
		String dir = isClockwise()? "CW (": "CCW (";
		return "EMF SetArcDirection: " + dir + getDirection() + ")";
	}
}
