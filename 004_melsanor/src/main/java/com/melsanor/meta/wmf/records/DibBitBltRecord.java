package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * DibBitBlt record; the size computed in prepare decides whether a bitmap follows.
 */
public class DibBitBltRecord
	extends DibRecord
{
	public DibBitBltRecord()
	{
		setDescription("DibBitBlt");
	}
	
	@Override
	protected void prepare(WmfRecordHeader hdr) 
	{
	    computeSize(hdr);
	}
	
	@Override
	public void read(DataInput in, WmfRecordHeader hdr)
	throws IOException
	{
		// The size must be computed before hasBitmap() is consulted.
		prepare(hdr);
		readPoint(in, destX);
		readPoint(in, destY);
		if (!hasBitmap())
			in.readShort();	// skip bitmap paramter
		readBitmap(in);
		if (hasBitmap())
		{
			// The bitmap bits are read at the source size.
			destSize.x = srcSize.width;
			destSize.y = srcSize.height;
			dib.readBits(in, destSize, false);
		}
	}
	
    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}
}
