package com.melsanor.markupbean.convert;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds the color table for a markup.
 */
public class ColorTable
{
	/**
	 * The list of colors.
	 */
	private Vector colors = null;

	/**
	 * Read the color list from an input stream.
	 * @param in The input stream to read from
	 * @exception IOException If an I/O error occurs
	 */
	public void readColors(ConvertedInputStream in)
		throws IOException
	{
		colors = new Vector();
		short colorEntries = in.readShort();
		for (int i = 0; i < colorEntries; i++)
		{
			int r = in.readUnsignedByte();
			int g = in.readUnsignedByte();
			int b = in.readUnsignedByte();
			int filler = in.readUnsignedByte();
			colors.addElement(new Color(r, g, b));
		}

		return;
	}

	/**
	 * Gets the color at the given index.
	 * @param index The index in the color table
	 * @return Color The color at the given index in the color table
	 */
	public Color getColor(int index)
	{
		return (Color) colors.elementAt(index);
	}

	/**
	 * Log the color table.
	 */
	public void logColors()
	{
		for (int i = 0; i < colors.size(); i++)
		{
			Messages.debugMsg(50, "index " + i + " : " + colors.elementAt(i));
		}
		return;
	}
}
