/*
 * Reads the background colour of an EMR_SETBKCOLOR record into a reused BrushAttributes and passes
 * the record to the visitor.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.BrushAttributes;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_SETBKCOLOR: the background colour.
 */
public class SetBkColorRecord extends NoBoundsRecord
{
	/**
	 * Allocated once and refilled by each read, so the object from getColor changes with the next
	 * record of this type.
	 */
	private BrushAttributes color = new BrushAttributes();

	public final BrushAttributes getColor()
	{
		return color;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		readColorRef(in, color);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF SetBkColor: " + color;
	}
}
