/*
 * Marks that the current figure is closed; it adds no fields, and accept hands the record to the
 * visitor's overload for this exact type.
 */
package com.melsanor.meta.emf.records;

/**
 * The EMF CloseFigure record.
 *  
 */
public class  CloseFigureRecord extends NoOpRecord
{
	public CloseFigureRecord()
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
		return "EMF CloseFigure";
	}
}
