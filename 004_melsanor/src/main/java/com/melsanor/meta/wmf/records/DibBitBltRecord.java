/*
 * Reads a bit-block transfer record: the raster operation, the source origin, an extra word
 * skipped when no bitmap is present, the destination bounds, and an embedded bitmap only when the
 * header flags one.
 */
package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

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
	    initBitmapFlag(hdr);
	}
	
	@Override
	public void read(DataInput in, WmfRecordHeader hdr)
	throws IOException
	{
		// prepare must run first, because both hasBitmap tests below depend on the flag it sets
		// from the header.
		prepare(hdr);
		rasterOperation = in.readInt();
		short ySrc = in.readShort();
		short xSrc = in.readShort();
		if (!hasBitmap())
			in.readShort();	// skip bitmap paramter
		// destRect must be read before sourceRect is set, because the source takes its width and
		// height from it.
		readRectangleBounds(in, destRect);
		// The source has the size of the destination.
		sourceRect.setBounds(xSrc, ySrc, destRect.width, destRect.height);
		if (hasBitmap())
		{
			bitmap.read(in, false);
		}
		finishRead();
	}
	
    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}
}
