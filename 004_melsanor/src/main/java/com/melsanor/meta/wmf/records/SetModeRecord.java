/*
 * Base for records that carry one mode value. read chooses the width of the value from the
 * parameter size, and toString appends describe, which subclasses override.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public abstract class SetModeRecord
	extends WmfRecord
{
	private int mode = 0;
	
	public SetModeRecord()
	{
		setDescription("SetMode");
	}
	
	@Override
	public void read(DataInput in, WmfRecordHeader hdr)
    	throws IOException
	{
		// Example: a parameter size of 2 reads a 32-bit int, a size of 0 throws, and any other
		// size reads one signed 16-bit word.
		switch (hdr.getParamSize())
		{
			case 0:
				throw new IOException("Corrupted record");
			case 2:
				mode = in.readInt();
				break;
			default:
				mode = in.readShort();
		}
	}
	
	public int getMode()
	{
		return mode;
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle rect)
	{
		return null;
	}
	
	public String describe()
	{
		return " mode = " + mode;
	}

	@Override
	public String toString()
	{
		return super.toString() + describe();
	}
	
}
