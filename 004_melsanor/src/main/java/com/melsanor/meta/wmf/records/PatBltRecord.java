/*
 * Reads a pattern fill as a 32-bit raster operation followed by a rectangle stored as height,
 * width, y and x. getRasterOp keeps only bits 16 to 23 of the stored value, while toString prints
 * the full value in hex.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class PatBltRecord
	extends WmfRecord
{
	protected int rasterOp = 0;
	protected PAN_Rectangle bounds = new PAN_Rectangle();
		
	public PatBltRecord()
	{
		setDescription("PatBlt");
	}
	
	@Override
	public void read(DataInput in, WmfRecordHeader hdr)
    	throws IOException
	{
		rasterOp = in.readInt();
		bounds = readPanRectangleBounds(in, bounds);
	}
			
    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}
	
    /**
     * @return the raster operation index (bits 16-23 of the ternary raster operation)
     */
    public int getRasterOp()
	{
		// Example: a stored value of 0x00F00021 gives (0x00F00021 >>> 16) & 0xFF = 0xF0.
		return (rasterOp >>> 16) & 0xFF;
	}

    public PAN_Rectangle getBounds()
	{
		return bounds;
	}
	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle rect)
	{
		rect.setRectangle(bounds);
		return rect;
	}

	@Override
	public String toString()
	{
		return super.toString() + " rasterOp=0x" 
			+ Integer.toHexString(rasterOp)
			+ " rect=" + bounds;
	}
	
}
