/*
 * Reads the rectangle to intersect with the clipping region into a rectangle obtained from
 * ScratchBuffers at construction. getClipRect returns that same object, so a visitor sees the
 * latest read. As an EmfClipRecord it reports null bounds.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_INTERSECTCLIPRECT: intersects the clipping region with a rectangle (logical units).
 */
public class IntersectClipRectRecord extends EmfClipRecord
{
	private PAN_Rectangle clipRect;

	public IntersectClipRectRecord(ScratchBuffers scratch)
	{
		clipRect = scratch.getClipRect();
	}

	public final PAN_Rectangle getClipRect()
	{
		return clipRect;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		readRectangle(in, clipRect);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF IntersectClipRect: " + clipRect;
	}
}
