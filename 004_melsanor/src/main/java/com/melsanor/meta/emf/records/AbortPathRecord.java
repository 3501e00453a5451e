package com.melsanor.meta.emf.records;

/**
 * EMR_ABORTPATH: closes and discards the open path bracket.
 */
public class AbortPathRecord extends NoOpRecord
{
	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		// The visitor overload for AbortPathRecord is chosen here.
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF AbortPath";
	}
}
