/*
 * Reads the brush origin of an EMR_SETBRUSHORGEX record as one point and passes the record to the
 * visitor.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_SETBRUSHORGEX: the origin of the brush pattern, in device units.
 */
public class SetBrushOrgExRecord extends NoBoundsRecord
{
	/**
	 * Filled in place by readPoint, so it holds the last record's values.
	 */
	private PAN_CtlPoint origin = new PAN_CtlPoint();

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
