package com.melsanor.core;

import java.io.Serializable;

/**
 * Options of a markup file conversion done by the server.
 */
public class MarkupConvertOptions implements Serializable
{
	static final long serialVersionUID = 1523378104932740318L;

	/**
	 * Until set, the target format is 0, the int default.
	 */
	private int targetFormat;

	public int getTargetFormat() { return targetFormat; }
	public void setTargetFormat(int format) { this.targetFormat = format; }
}
