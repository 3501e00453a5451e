/*
 * Base for records whose only parameter is an object index. read takes one signed word, so raw
 * word values of 0x8000 and above come out negative, and getBounds always returns null.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public abstract class ObjectIndexRecord
	extends WmfRecord
{
	protected int index;

	@Override
	public void read(DataInput in, WmfRecordHeader hdr)
	throws IOException
	{
		index = in.readShort();
	}
	
	public int getIndex()
	{
		return index;
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle rect)
	{
		return null;
	}
	
	@Override
	public String toString()
	{
		return super.toString() + "index = " + index;
	}
}
