/*
 * Reads a palette record as a start value, an entry count checked against the record's parameter
 * size, and then that many colours into a new PaletteAttribute. The palette stays null until read
 * gets past the size check.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.PaletteAttribute;

import java.awt.Color;
import java.io.DataInput;
import java.io.IOException;

public class CreatePaletteRecord
	extends WmfRecord
{
	private int paletteStart = 0;
	private PaletteAttribute palette = null;

	public CreatePaletteRecord()
	{
		setDescription("CreatePalette");
	}
	
	@Override
	public void read(DataInput in, WmfRecordHeader hdr)
	throws IOException
	{
		paletteStart = in.readShort(); // first word of the record
		final short entryCount = in.readShort(); // 2 bytes
		// each entry takes two words after the start and count words
		if (entryCount < 0 || entryCount > (hdr.getParamSize() - 2) / 2)
			throw new IOException("Corrupted record");
		
		// The count has passed the size check. For example, a parameter size of 10 words allows at
		// most (10 - 2) / 2 = 4 entries, and a negative or larger count throws before any
		// allocation.
		palette = new PaletteAttribute(entryCount);
		final Color[] colors = palette.getColors();
		
		for (int index = 0; index < entryCount; ++index)
		{
			colors[index] = readColor(in);
		}
	}
	
    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}
	
	public PaletteAttribute getPalette()
	{
		return palette;
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle rect)
	{
		return null;
	}

	@Override
	public String toString()
	{
		return super.toString() + "\n" + palette;
	}
}
