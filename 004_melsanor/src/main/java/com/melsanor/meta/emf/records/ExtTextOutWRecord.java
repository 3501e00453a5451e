package com.melsanor.meta.emf.records;

import java.io.UnsupportedEncodingException;

/**
 * EMR_EXTTEXTOUTW: the layout of EMR_EXTTEXTOUTA with a UTF-16 string.
 */
public class ExtTextOutWRecord extends ExtTextOutRecord
{
	public ExtTextOutWRecord(ScratchBuffers scratch)
	{
		super(scratch);
	}

	@Override
	protected int getCharSize()
	{
		// Two bytes per UTF-16 unit, so a charCount of 5 covers 10 bytes of data.
		return 2;
	}

	/**
	 * The string is UTF-16 whatever the font.
	 */
	@Override
	protected String decode(byte[] bytes, int offset, int length, String encoding)
		throws UnsupportedEncodingException
	{
		// The encoding argument is ignored, so every font gives the same text.
		return new String(bytes, offset, length, "UTF-16LE");
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		// getChars(null) decodes again on each call because a null encoding is never cached.
		return "EMF ExtTextOutW: " + new String(getChars(null));
	}
}
