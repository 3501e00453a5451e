/*
 * Marks where a path begins in the record stream; it adds no fields of its own, and accept passes
 * it to the visitor's overload for this type.
 */
package com.melsanor.meta.emf.records;

/**
 * The EMF BeginPath record.
 *  
 */
public class BeginPathRecord extends NoOpRecord
{
	public BeginPathRecord()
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
		return "EMF BeginPath";
	}
}
