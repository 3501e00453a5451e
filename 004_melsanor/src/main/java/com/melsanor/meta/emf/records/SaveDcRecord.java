package com.melsanor.meta.emf.records;

/**
 * EMR_SAVEDC: saves the playback state on the state stack.
 */
public class SaveDcRecord extends NoOpRecord
{
	/**
	 * Carries no parameters, so there is nothing to read; the visitor does the saving.
	 */
	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF SaveDC";
	}
}
