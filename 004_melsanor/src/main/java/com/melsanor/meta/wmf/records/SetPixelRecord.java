/*
 * Reads a pixel's packed colour-and-mode value first and its point second, replacing PointRecord's
 * read, and dispatches to the visitor.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.meta.attributes.BrushAttributes;

import java.io.DataInput;
import java.io.IOException;

public class SetPixelRecord
	extends PointRecord
{
	protected BrushAttributes pixel =
		new BrushAttributes();

	public SetPixelRecord()
	{
		setDescription("SetPixel");
	}
	
	@Override
	public void read(DataInput in, WmfRecordHeader hdr)
	throws IOException
	{
		// readColorAttributes splits the 32-bit value, taking the low 24 bits as the colour and
		// the top byte as the mode.
		readColorAttributes(in, pixel);
		point = readCtlPoint(in, point);
	}
	
	public BrushAttributes getPixel()
	{
		return pixel;
	}

    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}
}
