/*
 * Reads an x,y offset for the clipping region into one point owned by the record and refilled by
 * each read. As an EmfClipRecord its computeBounds returns null.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_OFFSETCLIPRGN: moves the clipping region by an offset in logical units.
 */
public class OffsetClipRgnRecord extends EmfClipRecord
{
	private PAN_CtlPoint offset = new PAN_CtlPoint();

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		readPoint(in, offset);
	}

	public PAN_CtlPoint getOffset()
	{
		return offset;
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF OffsetClipRgn: " + offset;
	}
}
