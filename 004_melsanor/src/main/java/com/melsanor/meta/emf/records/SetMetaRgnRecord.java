package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * The EMF SetMetaRgn record; it carries no data.
 */
public class  SetMetaRgnRecord extends EmfClipRecord 
{
	/**
	 * Creates a new instance of this operation.
	 */
	public SetMetaRgnRecord()
    {
		return;
    }
	
	
    /**
     * Nothing to read, so the stream is left where it was.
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
		return "EMF SetMetaRgn";
	}
}
