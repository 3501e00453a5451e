package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_SETBRUSHORGEX: the origin of the brush pattern, in device units.
 */
public class SetBrushOrgExRecord extends NoBoundsRecord
{
	private PAN_CtlPoint origin = new PAN_CtlPoint();

	public final PAN_CtlPoint getOrigin()
	{
		return origin;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		readPoint(in, origin);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF SetBrushOrgEx: " + origin;
	}
}
