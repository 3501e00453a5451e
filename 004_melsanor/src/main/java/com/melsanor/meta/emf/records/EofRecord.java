package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_EOF: the last record, with the palette entries that end the metafile.
 */
public class EofRecord extends NoBoundsRecord
{
	private int paletteEntryCount;

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		// The offset is read only to consume its four bytes; only the entry count is kept.
		paletteEntryCount = in.readInt();
		in.readInt(); // offset of the palette entries
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF EOF: palette entries " + paletteEntryCount;
	}
}
