package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_ROUNDRECT: a box given by its inclusive corners, then the width and height of the ellipse
 * that rounds the corners.
 */
public class RoundRectRecord extends BoundsRecordBase
{
	private PAN_Rectangle bounds;
	private PAN_CtlPoint corner = new PAN_CtlPoint();

	public RoundRectRecord(ScratchBuffers scratch)
	{
		// The box is the shared scratch rectangle, while the corner point belongs to this record.
		bounds = scratch.getBounds();
	}

	public final PAN_Rectangle getBounds()
	{
		return bounds;
	}

	/**
	 * @return the width (x) and height (y) of the corner ellipse
	 */
	public final PAN_CtlPoint getCorner()
	{
		return corner;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		int left = in.readInt();
		int top = in.readInt();
		int right = in.readInt();
		int bottom = in.readInt();
		// The corners are inclusive, so width and height add one: left 10 and right 19 give a
		// width of 10.
		bounds.setRectangle(left, top, right - left + 1, bottom - top + 1);
		readPoint(in, corner);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		result.setRectangle(bounds);
		return result;
	}

	@Override
	public String toString()
	{
		return "EMF RoundRect: " + bounds + " corner " + corner;
	}
}
