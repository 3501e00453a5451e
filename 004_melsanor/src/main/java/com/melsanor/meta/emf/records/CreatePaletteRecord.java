/*
 * Parses a palette-creation record into an object-table handle index and a PaletteAttribute whose
 * colour array is filled entry by entry; the entry count is checked against the record size before
 * that array is allocated.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.PaletteAttribute;
import java.awt.Color;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_CREATEPALETTE: object handle, then a LOGPALETTE (version, entry count, entries of red,
 * green, blue and flags bytes).
 */
public class CreatePaletteRecord extends EmfBaseRecord
{
	private int handleIndex;
	private PaletteAttribute palette = new PaletteAttribute();

	public final int getHandleIndex()
	{
		return handleIndex;
	}

	public final PaletteAttribute getPalette()
	{
		return palette;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		handleIndex = in.readInt();
		in.readUnsignedShort(); // version
		int count = in.readUnsignedShort();
		// Sixteen bytes of fixed data (8-byte record header, handle, version, count) precede the
		// entries, each 4 bytes long: a record size of 1040 allows at most 256 entries, and a
		// count of 0 gives an empty palette.
		if (count > (context.getRecordSize() - 16) / 4)
		{
			throw new IOException("Invalid palette entry count: " + count);
		}
		palette = new PaletteAttribute(count);
		Color[] colors = palette.getColors();
		for (int i = 0; i < count; i++)
		{
			int red = in.readUnsignedByte();
			int green = in.readUnsignedByte();
			int blue = in.readUnsignedByte();
			in.readUnsignedByte(); // flags
			// The flags byte is dropped, so every colour is opaque.
			colors[i] = new Color(red, green, blue);
		}
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF CreatePalette index: " + handleIndex + ", " + palette;
	}
}
