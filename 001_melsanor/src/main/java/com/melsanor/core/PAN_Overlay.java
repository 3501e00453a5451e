package com.melsanor.core;

import java.io.Serializable;

/**
 * An overlay of a page as the server describes it: its ID and share ID, its file information,
 * the extents of its source, the transform onto the page, its z-order and flags.
 */
public class PAN_Overlay implements Serializable
{
	/**
	 * Serialized overlays can only be read back by a class with this same value.
	 */
	static final long serialVersionUID = -8050286637233436009L;

	private String m_overlayID;
	private int m_shareID;
	private PAN_CtlFileInfo m_fileInfo;
	private PAN_CtlRange m_srcExtents;
	/**
	 * The getter returns this array itself, so changes a caller makes to it change the overlay.
	 */
	private double[][] m_transform;
	private int m_zOrder;
	private int m_flags;

	public String getOverlayID() { return m_overlayID; }
	public int getShareID() { return m_shareID; }
	public PAN_CtlFileInfo getFileInfo() { return m_fileInfo; }
	public PAN_CtlRange getSrcExtents() { return m_srcExtents; }
	public void setSrcExtents(PAN_CtlRange extents) { m_srcExtents = extents; }

	/** @return the transform onto the page as a 2D matrix */
	public double[][] getTransform() { return m_transform; }
	public int getZOrder() { return m_zOrder; }
	public int getFlags() { return m_flags; }
}
