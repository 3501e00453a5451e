/*
 * Reads the bounds that open an EMR_STROKEPATH record and reports them as the record's bounds.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_STROKEPATH: outlines the path with the current pen; the bounds come first.
 */
public class StrokePathRecord extends BoundsRecordBase
{
	private PAN_Rectangle bounds;

	public StrokePathRecord(ScratchBuffers scratch)
	{
		// Taken from the scratch buffers, so each read overwrites it.
		bounds = scratch.getBounds();
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		readRectangle(in, bounds);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		// Copies into the caller's rectangle so no reference to the reused buffer escapes.
		result.setRectangle(bounds);
		return result;
	}

	@Override
	public String toString()
	{
		return "EMF StrokePath: " + bounds;
	}
}
