/*
 * Marks where a path ends in the record stream; it adds no fields of its own, and accept passes it
 * to the visitor's overload for this type.
 */
package com.melsanor.meta.emf.records;

/**
 * The EMF EndPath record.
 *  
 */
public class EndPathRecord extends NoOpRecord
{
	public EndPathRecord()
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
		return "EMF EndPath";
	}
}
