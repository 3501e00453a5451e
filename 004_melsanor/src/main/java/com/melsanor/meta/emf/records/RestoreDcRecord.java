package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_RESTOREDC: restores a saved playback state; the negative value counts back from the last
 * saved state (-1 is the last one).
 */
public class RestoreDcRecord extends NoBoundsRecord
{
	private int savedDc;

	public final int getSavedDc()
	{
		return savedDc;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		// Stored with its sign and without a range check; zero or a positive value is passed to
		// the visitor unchanged.
		savedDc = in.readInt();
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF RestoreDC: " + savedDc;
	}
}
