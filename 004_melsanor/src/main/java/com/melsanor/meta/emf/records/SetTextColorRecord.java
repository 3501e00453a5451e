/*
 * Reads the text colour of an EMR_SETTEXTCOLOR record into a reused BrushAttributes and passes the
 * record to the visitor.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.BrushAttributes;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_SETTEXTCOLOR: the text colour.
 */
public class SetTextColorRecord extends NoBoundsRecord
{
	/**
	 * Refilled by each read, so an object kept from getColor shows the next text colour once
	 * another record of this type is read.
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
		return "EMF SetTextColor: " + color;
	}
}
