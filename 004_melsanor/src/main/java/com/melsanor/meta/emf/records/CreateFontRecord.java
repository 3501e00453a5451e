/*
 * Parses a font-creation record into an object-table handle index and a FontAttribute built from
 * the LOGFONT fields, then hands itself to a visitor for playback.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.FontAttribute;
import com.melsanor.meta.wmf.records.LogFont;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_EXTCREATEFONTINDIRECTW: object handle, then a LOGFONTW (the extended font data that may
 * follow is skipped by the player).
 */
public class CreateFontRecord extends EmfBaseRecord
{
	private int handleIndex;
	private FontAttribute font = new FontAttribute();

	public final int getHandleIndex()
	{
		return handleIndex;
	}

	public final FontAttribute getFont()
	{
		return font;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		handleIndex = in.readInt();
		LogFont logFont = new LogFont();
		logFont.read(in, false);
		// A fresh attribute is made on each read, so a FontAttribute returned by an earlier
		// getFont keeps its values; only face name, height, weight, italic, escapement and charset
		// are copied.
		font = new FontAttribute();
		font.set(logFont.getFaceName(), logFont.getHeight(), logFont.getWeight(), logFont.getItalic());
		font.setEscapement(logFont.getEscapement());
		font.setCharset(logFont.getCharset());
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF CreateFont index: " + handleIndex + ", " + font;
	}
}
