/*
 * Reads the single 32-bit font mapper flags value of an EMR_SETMAPPERFLAGS record and passes the
 * record to the visitor.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_SETMAPPERFLAGS: the font mapper flags.
 */
public class SetMapperFlagsRecord extends NoBoundsRecord
{
	private int value;

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		// Read signed, so a flag word with its top bit set prints as negative.
		value = in.readInt();
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF SetMapperFlags: " + value;
	}
}
