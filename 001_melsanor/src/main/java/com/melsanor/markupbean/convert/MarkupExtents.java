package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.markupbean.PlacementInfo;

import java.io.IOException;
import java.util.Vector;

/**
 * Holds the extents for a markup.
 */
public class MarkupExtents
	extends PlacementInfo
	implements ConvertConstants
{
	/**
	 * Minimum corner of the extents.
	 */
	private PAN_CtlPoint min = null;

	/**
	 * Maximum corner of the extents.
	 */
	private PAN_CtlPoint max = null;

	/**
	 * File title and description lines.
	 */
	private Vector titles = null;
	private Vector descriptions = null;

	/**
	 * Gets the markups extents as a PAN_CtlRange object.
	 * @return PAN_CtlRange The markups extents
	 */
	public PAN_CtlRange getExtents()
	{
		return new PAN_CtlRange(min, max);
	}

	/**
	 * Read the markup extents.
	 * @param in The input stream to read from
	 * @param header The files header
	 * @exception IOException If an I/O error occurs
	 */
	public void read(ConvertedInputStream in, MarkupHeader header)
		throws IOException
	{
		min = header.readCtlPoint(in);
		max = header.readCtlPoint(in);
		calibration = in.readDouble();

		titles = header.readStringVector(in, 12, true);
		descriptions = header.readStringVector(in, 24, true);
		type = header.readOptionalShort(in);

		offset = header.readCtlPoint(in);
		scale = header.readCtlPoint(in);
		dpi = header.readCtlPoint(in);
		rotation = in.readDouble();
		anchor = in.readShort();
	}

	/**
	 * Converts a Vector to an array of Strings including
	 * every String in the Vector
	 * @param lines The Vector of String objects
	 * @return String[] An array with the same data
	 */
	public String[] toStringArray(Vector lines)
	{
		String[] result = new String[lines.size()];

		for (int i = 0; i < lines.size(); i++)
		{
			result[i] = new String((String) lines.elementAt(i));
		}

		return(result);
	}

	/**
	 * Gets the markups title as an array of strings.
	 * @return String[] The title
	 */
	public String[] getTitles()
	{
		return toStringArray(titles);
	}

	/**
	 * Gets the markups description as an array of strings.
	 * @return String[] The description
	 */
	public String[] getDescriptions()
	{
		return toStringArray(descriptions);
	}

	/**
	 * Displays information about the extents from the markup file.
	 */
	public void dump()
	{
		System.out.println("Extents");

		System.out.println("min   =" + min);
		System.out.println("max   =" + max);
		System.out.println("" + calibration);
		System.out.println("Title");
		for (int i = 0; i < titles.size(); i++)
		{
			System.out.println(titles.elementAt(i));
		}

		System.out.println("Description");
		for (int i = 0; i < descriptions.size(); i++)
		{
			System.out.println(descriptions.elementAt(i));
		}

		System.out.println("type    =" + Integer.toHexString(type));
		System.out.println("Offset  =" + offset);
		System.out.println("scale   =" + scale);
		System.out.println("dpi     =" + dpi);
		System.out.println("rotation=" + rotation);
		System.out.println("" + anchor);
		return;
	}
}
