package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_LINETO: a line from the current position to the given point.
 */
public class LineToRecord extends BoundsRecordBase
{
	private PAN_Line line = new PAN_Line();

	/**
	 * @return the line; p1 is the current position when the record was read
	 */
	public final PAN_Line getLine()
	{
		return line;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		// The start point is copied, so later moves of the current position do not alter this
		// line.
		PAN_CtlPoint from = context.getLastPoint();
		// Without a current position, p1 keeps the value it held before this read.
		if (from != null)
		{
			line.p1.setPoint(from.x, from.y);
		}
		readPoint(in, line.p2);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		// For example, a line from (10,20) to (4,30) gives x 4, y 20, width 6, height 10.
		result.setRectangle(Math.min(line.p1.x, line.p2.x), Math.min(line.p1.y, line.p2.y),
			Math.abs(line.p2.x - line.p1.x), Math.abs(line.p2.y - line.p1.y));
		return result;
	}

	@Override
	public String toString()
	{
		return "EMF LineTo: " + line.p2;
	}
}
