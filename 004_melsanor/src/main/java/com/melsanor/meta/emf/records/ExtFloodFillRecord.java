/*
 * Reads a flood fill's start point, colour value and mode, in that order. The start point is one
 * object that each read refills in place. As a NoBoundsRecord it reports no drawing bounds of its
 * own here.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_EXTFLOODFILL: start point, colour and fill mode of a flood fill.
 */
public class ExtFloodFillRecord extends NoBoundsRecord
{
	private PAN_CtlPoint start = new PAN_CtlPoint();
	private int colorRef;
	private int mode;

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		readPoint(in, start);
		colorRef = in.readInt();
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
		return "EMF ExtFloodFill: " + start + " color 0x" + Integer.toHexString(colorRef) + " mode " + mode;
	}
}
