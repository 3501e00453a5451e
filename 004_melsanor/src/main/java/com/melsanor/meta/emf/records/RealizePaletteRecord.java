package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * No-operation, which accepts the normal EMF record header and data entries. 
 *  
 */
public class RealizePaletteRecord extends NoBoundsRecord
{
	/**
	 * Creates a new instance of this record type.
	 */
	public RealizePaletteRecord()
	{
		return;
	}
	
	
	/**
	 * Reads nothing; the stream is left exactly where the caller positioned it.
	 */
	@Override
	public void read(DataInput in, EmfReadContext context)throws IOException
    {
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
		return "EMF RealizePalette";
	}
}
