package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.PenAttribute;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_CREATEPEN: object handle, then a LOGPEN (style, width as a point whose x is used, colour).
 */
public class CreatePenRecord extends EmfBaseRecord
{
	private int handleIndex;
	private PenAttribute pen = new PenAttribute();

	public final int getHandleIndex()
	{
		return handleIndex;
	}

	public final PenAttribute getPen()
	{
		return pen;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		handleIndex = in.readInt();
		int style = in.readInt();
		int width = in.readInt();
		in.readInt(); // y of the width point, not used
		// The pen object is updated in place, so a pen handed out earlier by getPen sees the new
		// values.
		pen.set(style, width);
		// The colour follows the width point; the read order must match the record layout.
		readColorRef(in, pen);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF CreatePen index: " + handleIndex + ", pen: " + pen;
	}
}
