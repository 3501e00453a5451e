package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_SETROP2: the binary raster operation of pens and brushes (1 to 16; 13 copies the pen).
 */
public class SetRop2Record extends NoBoundsRecord
{
	private int value;

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		// Stored unchecked; a value outside 1 to 16 reaches the visitor unchanged.
		value = in.readInt();
	}

	public int getRop2()
	{
		return value;
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF SetROP2: " + value;
	}
}
