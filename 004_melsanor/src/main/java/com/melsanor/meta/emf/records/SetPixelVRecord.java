/*
 * Reads the point and colour of an EMR_SETPIXELV record and reports a one-unit box at that point
 * as its bounds.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.BrushAttributes;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_SETPIXELV: a pixel and its colour.
 */
public class SetPixelVRecord extends BoundsRecordBase
{
	private PAN_CtlPoint point = new PAN_CtlPoint();
	private BrushAttributes color = new BrushAttributes();

	public final PAN_CtlPoint getPoint()
	{
		return point;
	}

	public final BrushAttributes getColor()
	{
		return color;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		readPoint(in, point);
		readColorRef(in, color);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		// A pixel covers one unit, so a point at (5, 7) gives x 5, y 7, width 1, height 1. The
		// caller's rectangle is filled and returned.
		result.setRectangle(point.x, point.y, 1, 1);
		return result;
	}

	@Override
	public String toString()
	{
		return "EMF SetPixelV: " + point + " " + color;
	}
}
