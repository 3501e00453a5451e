package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_MODIFYWORLDTRANSFORM: a transform and how it changes the world transform (1 identity,
 * 2 applied before it, 3 applied after it, 4 replaces it).
 */
public class ModifyWorldTransformRecord extends TransformRecord
{
	private int mode;

	public final int getMode()
	{
		return mode;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		// The transform comes first in the layout, followed by the mode.
		super.read(in, context);
		// Kept raw; values outside 1 to 4 are not rejected here.
		mode = in.readInt();
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF ModifyWorldTransform: mode " + mode + " " + getTransform();
	}
}
