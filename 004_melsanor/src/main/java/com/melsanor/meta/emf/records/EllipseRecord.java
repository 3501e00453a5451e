/*
 * Reads an ellipse's bounding box into a rectangle taken from ScratchBuffers and reports that box
 * as the drawing bounds.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_ELLIPSE: the ellipse inscribed in a box given by its inclusive corners.
 */
public class EllipseRecord extends BoundsRecordBase
{
	private PAN_Rectangle bounds;

	public EllipseRecord(ScratchBuffers scratch)
	{
		bounds = scratch.getBounds();
	}

	public final PAN_Rectangle getBounds()
	{
		return bounds;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		int left = in.readInt();
		int top = in.readInt();
		int right = in.readInt();
		int bottom = in.readInt();
		// The corners are inclusive, so one is added to each extent: left 10 and right 19 give a
		// width of 10.
		bounds.setRectangle(left, top, right - left + 1, bottom - top + 1);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		// Copies into the caller's rectangle instead of handing out the stored one.
		result.setRectangle(bounds);
		return result;
	}

	@Override
	public String toString()
	{
		return "EMF Ellipse: " + bounds;
	}
}
