package com.melsanor.meta.emf.records;

/**
 * EMR_DELETEOBJECT: deletes the object of the object table with the given handle.
 */
public class DeleteObjectRecord extends EmfObjectHandleRecord
{
	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		// Handles print in hexadecimal; for example, handle 26 prints as 0x1a.
		return "EMF DeleteObject: 0x" + Integer.toHexString(getObjectHandle());
	}
}
