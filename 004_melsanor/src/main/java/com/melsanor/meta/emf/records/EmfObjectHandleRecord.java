package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * An EMF record that names an object of the object table by its handle (EMR_RESIZEPALETTE, and
 * the base of the other records that start with an object handle); draws nothing.
 */
public class EmfObjectHandleRecord extends EmfBoundedRecord
{
	private int objectHandle;

	public final int getObjectHandle()
	{
		return objectHandle;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		// The handle is kept as read; nothing here checks it against the object table.
		objectHandle = in.readInt();
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		// Null because the record draws nothing and adds no area to the bounds.
		return null;
	}

	@Override
	public String toString()
	{
		return "EMF object handle: 0x" + Integer.toHexString(objectHandle);
	}
}
