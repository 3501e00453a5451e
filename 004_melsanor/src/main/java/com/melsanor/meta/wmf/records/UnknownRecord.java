/*
 * Consumes records of any type without decoding them: read skips 2 * (size - 3) bytes, so a header
 * size of 5 words skips 4 bytes. The accessors and toString work only from values and count, which
 * read leaves at null and 0. So they give 0, or just the description.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class UnknownRecord
	extends WmfRecord
{
    private static final boolean DEBUG = false;

	private short[] values = null;
	private int count = 0;

	@Override
	public void read(DataInput in, WmfRecordHeader hdr)
	throws IOException
	{
		// skip the parameters: the size counts words and includes the 3-word header
		in.skipBytes(2 * (hdr.getSize() - 3));
	}
	
    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}
	
	public short getValue(int ind)
	{
		short result = 0;
		// The ind > 0 test excludes index 0. Any index outside 1 to count - 1, or a null array,
		// yields 0.
		if (values != null
			&& ind > 0 && ind < count)
		{
			result = values[ind];
		}
		return result;
	}
	
	public int getCount()
	{
		return (values == null) ? 0 : count;
	}
	
	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle rect)
	{
		return null;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString());
		if (values != null)
		{
			// Arrays of 1024 or more values print only a notice and the first 16 entries.
			if (count < 1024)
			{
				for (int ind = 0; ind < count; ++ind)
				{
					buffer.append("\n[" + ind + "] = 0x" 
						+ Integer.toHexString(values[ind]));
				}
			}
			else
			{
				buffer.append("element too big to print\n");
				for (int ind = 0; ind < 16; ++ind)
				{
					buffer.append("0x" + Integer.toHexString(values[ind]) + " ");
				}
			}
		}
		return buffer.toString();
	}
}
