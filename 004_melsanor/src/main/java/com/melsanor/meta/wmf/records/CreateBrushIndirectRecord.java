/*
 * Reads a brush definition into the BrushAttribute created with the record: a style word, then a
 * packed colour-and-mode value, then a hatch word, in that order.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.BrushAttribute;

import java.io.DataInput;
import java.io.IOException;

public class CreateBrushIndirectRecord
	extends WmfRecord
{
	private BrushAttribute brush = 
		new BrushAttribute();

	public CreateBrushIndirectRecord()
	{
		setDescription("CreateBrushIndirect");
	}
	
	@Override
	public void read(DataInput in, WmfRecordHeader hdr)
	throws IOException
	{
		brush.setStyle(in.readShort());
		readColorAttributes(in, brush);
		brush.setHatch(in.readShort());
	}
	
    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}
	
	public BrushAttribute getBrush()
	{
		return brush;
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle rect)
	{
		// A brush definition has no drawn extent here, so getBounds returns null and leaves rect
		// untouched.
		return null;
	}

	@Override
	public String toString()
	{
		return super.toString() + getBrush();
	}
}
