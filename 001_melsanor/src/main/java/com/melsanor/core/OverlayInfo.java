package com.melsanor.core;

import java.io.Serializable;

/**
 * Describes an overlay of a document: its file, its ID, whether it shows, and its offset and
 * scale on the base document.
 */
public class OverlayInfo implements Serializable
{
	static final long serialVersionUID = 3347705786637342186L;

	public DocID docID;
	public long id;
	public boolean visible = true;
	public double xOffset;
	public double yOffset;
	public double xScale = 1.0;
	public double yScale = 1.0;

	/**
	 * Only the ID is set: docID stays null, and the overlay shows with zero offset and unit scale.
	 */
	public OverlayInfo(long id)
	{
		this.id = id;
	}

	public OverlayInfo(String fileName, double xOffset, double yOffset, double xScale, double yScale)
	{
		this.docID = new DocID(fileName);
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.xScale = xScale;
		this.yScale = yScale;
	}
}
