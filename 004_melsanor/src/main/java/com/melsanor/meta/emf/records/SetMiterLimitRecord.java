package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * Sets the miter limit set by this metafile. 
 *  
 */
public class SetMiterLimitRecord extends NoBoundsRecord
{
	private float limit;
	
	
	/**
	 * Creates a new instance of this record type.
	 */
	public SetMiterLimitRecord()
    {
		return;
    }
	
	
	/**
	 * Gets the limit for determining whether to cut off miter joins when
	 * the angle formed by two lines is too small (miter limit is a ratio
	 * of miter length to line width).
	 * 
	 * @return the limit 
	 */
	public final float getLimit()
	{
		return limit;
	}
	
	
	@Override
	public void read(DataInput in, EmfReadContext context)throws IOException
	{
		// Read as a 32-bit integer and widened to float, so this record never yields a fractional
		// limit.
		limit = in.readInt();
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
		return "EMF SetMiterLimit: " + limit;
	}
}
