package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * A pair of 32-bit values read as width and height.
 */
public class BitmapSize
{
	private int width;
	private int height;

	public void read(DataInput in) throws IOException
	{
		// Width is read before height. Both are signed and taken as read, so zero or negative
		// values pass through.
		width = in.readInt();
		height = in.readInt();
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	@Override
	public String toString()
	{
		return "\n  size: " + width + ", " + height;
	}
}
