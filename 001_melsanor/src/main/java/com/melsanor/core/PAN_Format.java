package com.melsanor.core;

import java.io.Serializable;

/**
 * A format the server can convert to: name, module, file extension, type, hints, fixed output
 * size (0 if scalable), the color depths it supports and its sub-formats.
 */
public class PAN_Format implements Serializable
{
	static final long serialVersionUID = 4079613419367007651L;

	private String m_name;
	private String m_module;
	private String m_extension;
	private int m_type;
	private int m_hints;
	/**
	 * Both sizes are 0 when the output can be scaled.
	 */
	private int m_fixedWidth;
	private int m_fixedHeight;
	private int[] m_colorDepth;
	private PAN_Format[] m_subFormats;

	public PAN_Format(String name, String module, String extension, int type, int hints,
			int fixedWidth, int fixedHeight, int[] colorDepth, PAN_Format[] subFormats)
	{
		m_name = name;
		m_module = module;
		m_extension = extension;
		m_type = type;
		m_hints = hints;
		m_fixedWidth = fixedWidth;
		m_fixedHeight = fixedHeight;
		m_colorDepth = colorDepth;
		m_subFormats = subFormats;
	}

	/**
	 * @return the index of the format whose module is the given one, 0 if none
	 */
	public static int getFormatID(PAN_Format[] formats, String module)
	{
		// Returns 0 both for a match at index 0 and for no match, a null array or a null module,
		// so the first format acts as the default. Formats with a null module never match.
		for (int i = 0; formats != null && i < formats.length; i++)
			if (formats[i] != null && formats[i].getModule() != null && formats[i].getModule().equals(module))
				return i;
		return 0;
	}

	public String getName() { return m_name; }
	public String getModule() { return m_module; }
	public String getExtension() { return m_extension; }
	public int getType() { return m_type; }
	public int getHints() { return m_hints; }
	public int getFixedWidth() { return m_fixedWidth; }
	public int getFixedHeight() { return m_fixedHeight; }
	public int[] getColorDepth() { return m_colorDepth; }
	public PAN_Format[] getSubFormats() { return m_subFormats; }
}
